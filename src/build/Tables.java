/*
 * Turns the three text sources into the byte stream of /666 in two passes. read() scans each file
 * in FILES order with a small recursive-descent parser, where skip, word and value share one int[]
 * cursor that they move forward in place. config() then checks the parsed entries one at a time
 * against ORDER by name, type and nesting depth, and writes each with the recursive write(). A
 * parse or layout error becomes an IOException, which config() wraps in a RuntimeException.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The table file /666 read by GameScreen.loadConfig: 61 arrays, from the plain-text sources
 * src/main/packs/config-game2.txt, config-game.txt and config-reel.txt (in that order).
 * <pre>
 *   # comment
 *   byte  name = [1, 2, [3, 4]]      values written as signed bytes (readIntArray/Matrix/Cube/Quad)
 *   short name = [[1000, 2000]]      values written as big-endian s16 (readShortArray/Matrix)
 * </pre>
 * An entry may span lines until its brackets close. Every list is written as a signed-byte length and then
 * its elements LAST-FIRST, which is the order the readers' `while (i-- > 0)` loops fill them in.
 */
public final class Tables {

	/** Directory of the plain-text sources, relative to the repository root (the build's working directory). */
	public static String dir = "src/main/packs";

	/**
	 * Order matters: read() joins the entries of these files in this sequence, and config()
	 * matches the result against ORDER position by position.
	 */
	static final String[] FILES = { "config-game2.txt", "config-game.txt", "config-reel.txt" };

	/** loadConfig's read order: name, "byte"/"short", depth (1 array, 2 matrix, 3 cube, 4 quad). */
	static final Object[][] ORDER = {
		// Game2
		{ "delays", "byte", 1 }, { "offsetsX", "byte", 1 }, { "offsetsY", "byte", 1 },
		{ "dropOffsets", "byte", 1 }, { "spriteImages", "byte", 1 }, { "spriteFrames", "byte", 1 },
		{ "patterns0", "byte", 4 }, { "patterns1", "byte", 4 }, { "patterns2", "byte", 4 },
		{ "patterns3", "byte", 4 },
		// Game
		{ "pieceCounts", "byte", 1 }, { "groupCounts", "byte", 1 }, { "bonusThresholds", "short", 2 },
		{ "slotCounts", "byte", 2 }, { "slotSizes", "byte", 2 }, { "cooldowns", "byte", 3 },
		{ "timeCosts", "byte", 2 }, { "targetCounts", "short", 1 }, { "worldKinds", "byte", 1 },
		{ "scoreGoals", "short", 2 }, { "timeBudgets", "byte", 1 }, { "penalties", "short", 1 },
		{ "clearTargets", "byte", 1 }, { "primaryValues", "byte", 2 }, { "secondaryValues", "byte", 2 },
		{ "slotMasks", "byte", 2 }, { "featureIds", "byte", 2 }, { "limits", "byte", 3 },
		// Reel
		{ "tickImages", "short", 1 }, { "tickTransforms", "byte", 1 }, { "tickX", "byte", 1 },
		{ "tickY", "byte", 1 }, { "atmTransforms", "byte", 1 }, { "atmImages", "short", 1 },
		{ "handX", "byte", 1 }, { "handY", "byte", 1 }, { "frameMirror", "byte", 1 },
		{ "frameImages", "byte", 1 }, { "frameTransforms1", "byte", 1 }, { "frameTransforms2", "byte", 1 },
		{ "frameAnchors1", "byte", 1 }, { "frameAnchors2", "byte", 1 }, { "frameX", "byte", 2 },
		{ "frameY", "byte", 2 }, { "tileImages1", "byte", 2 }, { "tileImages2", "byte", 2 },
		{ "tileX1", "byte", 2 }, { "tileX2", "byte", 2 }, { "tileY1", "byte", 2 }, { "tileY2", "byte", 2 },
		{ "tileAnchor1", "byte", 2 }, { "tileAnchor2", "byte", 2 }, { "tileAnchor4", "byte", 2 },
		{ "tileTransforms1", "byte", 2 }, { "tileTransforms2", "byte", 2 }, { "tileX3", "byte", 2 },
		{ "tileX4", "byte", 2 }, { "tileY3", "byte", 2 }, { "tileY4", "byte", 2 }, { "tileAnchor3", "byte", 2 },
		{ "boardTiles", "byte", 2 },
	};

	private Tables() {
	}

	/** The whole content of /666. */
	public static byte[] config() {
		try {
			List<Object[]> tables = read();
			// The count is checked before the loop, so an extra or missing table in any file fails
			// here rather than in the per-index comparison.
			if (tables.size() != ORDER.length) {
				throw new IOException(tables.size() + " tables in " + dir + "/config*.txt, loadConfig reads "
						+ ORDER.length);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < ORDER.length; i++) {
				Object[] t = tables.get(i);
				if (!t[0].equals(ORDER[i][0]) || !t[1].equals(ORDER[i][1])
						|| depth(t[2]) != (Integer) ORDER[i][2]) {
					throw new IOException("table " + i + " is " + t[1] + " " + t[0] + " of depth " + depth(t[2])
							+ "; loadConfig reads " + ORDER[i][1] + " " + ORDER[i][0] + " of depth " + ORDER[i][2]);
				}
				// Only "short" tables get two-byte values; the name is passed along just for error
				// messages.
				write(out, t[2], t[1].equals("short"), (String) t[0]);
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			// Callers get an unchecked exception, so config() needs no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Parses the text sources into {name, type, value} entries; a value is a List or an Integer. */
	static List<Object[]> read() throws IOException {
		List<Object[]> tables = new ArrayList<>();
		for (String file : FILES) {
			StringBuilder text = new StringBuilder();
			for (String line : Files.readAllLines(Path.of(dir, file))) {
				// Comments are cut per line before joining, so a '#' anywhere ends its line. The
				// appended newline keeps tokens on adjacent lines apart.
				text.append(line.replaceAll("#.*", "")).append('\n');
			}
			String s = text.toString();
			// One-element array used as a mutable cursor that skip, word and value all advance.
			int[] pos = { 0 };
			while (true) {
				skip(s, pos);
				if (pos[0] >= s.length()) {
					break;
				}
				String type = word(s, pos);
				String name = word(s, pos);
				skip(s, pos);
				// Example: "byte delays [1]" fails here because the character after the name is
				// '[' and not '='.
				if (!type.equals("byte") && !type.equals("short") || pos[0] >= s.length() || s.charAt(pos[0]) != '=') {
					throw new IOException(file + ": expected '<byte|short> name = [...]' near '" + type + " " + name + "'");
				}
				pos[0]++;
				// A bare number also parses, as in "byte x = 5", but the check below rejects it
				// because every table must be a list.
				Object value = value(s, pos, file);
				if (!(value instanceof List)) {
					throw new IOException(file + ": " + name + " is not a list");
				}
				tables.add(new Object[] { name, type, value });
			}
		}
		return tables;
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static String word(String s, int[] pos) {
		skip(s, pos);
		int start = pos[0];
		// Only letters, digits and '_' are taken. On any other character the result is an empty
		// string, which the type check in read() then rejects.
		while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_')) {
			pos[0]++;
		}
		return s.substring(start, pos[0]);
	}

	private static Object value(String s, int[] pos, String file) throws IOException {
		skip(s, pos);
		if (pos[0] < s.length() && s.charAt(pos[0]) == '[') {
			pos[0]++;
			List<Object> list = new ArrayList<>();
			skip(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return list;
			}
			while (true) {
				list.add(value(s, pos, file));
				skip(s, pos);
				// At the end of the text c becomes '?', so an unclosed list reports the ',' or ']'
				// error.
				char c = pos[0] < s.length() ? s.charAt(pos[0]) : '?';
				pos[0]++;
				if (c == ']') {
					return list;
				}
				if (c != ',') {
					throw new IOException(file + ": expected ',' or ']' at offset " + (pos[0] - 1));
				}
			}
		}
		int start = pos[0];
		// An optional minus and then digits. If no digits follow, the substring is "" or "-", and
		// Integer.valueOf throws, which is reported with the offset.
		if (pos[0] < s.length() && s.charAt(pos[0]) == '-') {
			pos[0]++;
		}
		while (pos[0] < s.length() && Character.isDigit(s.charAt(pos[0]))) {
			pos[0]++;
		}
		try {
			return Integer.valueOf(s.substring(start, pos[0]));
		} catch (NumberFormatException e) {
			throw new IOException(file + ": expected a number at offset " + start);
		}
	}

	/** Nesting depth of a value; lists of one table must nest evenly. */
	static int depth(Object v) {
		if (!(v instanceof List)) {
			return 0;
		}
		// -1 means no element has been seen yet, so an empty list counts as depth 1. Example:
		// [[1,2],[3]] gives depth 1 for each element and 2 overall, while [1,[2]] mixes 0 and 1
		// and throws.
		int d = -1;
		for (Object e : (List<?>) v) {
			int de = depth(e);
			if (d != -1 && de != d) {
				throw new IllegalArgumentException("uneven nesting");
			}
			d = de;
		}
		return d == -1 ? 1 : d + 1;
	}

	private static void write(DataOutputStream out, Object v, boolean shorts, String name) throws IOException {
		if (v instanceof List) {
			List<?> list = (List<?>) v;
			// The length is written as one signed byte, so 127 is the largest count it can hold.
			if (list.size() > 127) {
				throw new IOException(name + ": a list longer than 127");
			}
			out.writeByte(list.size());
			// Example: [1,2,3] in a byte table is written as 03 03 02 01, and each nested list
			// gets its own length first.
			for (int i = list.size() - 1; i >= 0; i--) {
				write(out, list.get(i), shorts, name);
			}
			return;
		}
		int x = (Integer) v;
		// The range depends on the table type: -128..127 for byte and -32768..32767 for short. For
		// example, 200 in a byte table throws.
		if (shorts ? x < -32768 || x > 32767 : x < -128 || x > 127) {
			throw new IOException(name + ": value " + x + " out of range");
		}
		if (shorts) {
			// DataOutputStream writes big-endian, which matches the s16 format in the class
			// comment.
			out.writeShort(x);
		} else {
			out.writeByte(x);
		}
	}
}
