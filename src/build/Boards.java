import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Board data (type-1 resources 58, 65, 72, 83, 84, 91, 98, 102, 107, 131) in the format Reel.load reads:
 * <pre>
 *   byte phaseCount, stateCount, frameCount, indexCount
 *   per frame: byte count, then per cell: byte x, byte y, byte code (ring << 4 | sector)
 *              (frame 0 also: boolean fixed, 4 x boolean visible)
 *   per cell (frame-0 order): byte linkCount, then per link: byte target, byte (kind << 4 | state)
 * </pre>
 * The geometry is computed here from the plain-text description src/main/packs/boards.txt: a disc of cells on a
 * hexagonal grid, cut into `phaseCount` sectors; one "ring" index is an orbit of `phaseCount` cells 360/phaseCount
 * degrees apart; cells are listed ring by ring, or as boards.txt's `order` says. Cell (ring r, sector s) sits
 * at angle a_r - s * 360/P and turns clockwise by 360/(P*F) per frame, so that frame F of phase p is frame 0
 * of phase p+1 (Sprite.getX/getY: tileIds[frame][ring][(sector + phase) % P]).
 * x/y are the cell centre relative to the reel centre (screen y grows downwards). Links join every pair of cells
 * that touch on the grid, kind 0 in both directions: gravity ("lower") is decided by the cells' y after the turn.
 */
public final class Boards {

	/** Directory of the plain-text sources, relative to the repository root (the build's working directory). */
	public static String dir = "src/main/packs";

	private Boards() {
	}

	/** One board: its counts and the orbits (rings) it holds. */
	private static final class Spec {
		/**
		 * Every field is filled from boards.txt lines that follow a board line.
		 */
		int phases, states, frames;
		double spacing;
		boolean[] visible = { true, true, true, true };
		int[] order; // cell index -> ring * phases + sector (null: that order itself)
		final List<double[]> rings = new ArrayList<>(); // {angle in degrees (maths: 0 = right, 90 = up), radius in cells}
		final List<double[]> shared = new ArrayList<>(); // orbits whose cells link to the partner reel
	}

	/** The type-1 board resource for a board id. */
	public static byte[] board(int id) {
		try {
			Spec spec = specs().get(id);
			if (spec == null) {
				throw new IllegalArgumentException("no board " + id + " in " + dir + "/boards.txt");
			}
			return build(spec);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Ids described by boards.txt. */
	public static int[] ids() throws IOException {
		return specs().keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	private static Map<Integer, Spec> specs() throws IOException {
		Map<String, double[]> orbits = new TreeMap<>();
		Map<Integer, Spec> boards = new TreeMap<>();
		Spec current = null;
		List<Integer> currentIds = new ArrayList<>();
		int n = 0;
		for (String raw : Files.readAllLines(Path.of(dir, "boards.txt"))) {
			n++;
			// Everything from # to the end of the line is a comment, so a line that holds only a
			// comment is skipped as empty.
			String line = raw.replaceAll("#.*", "").trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] w = line.split("\\s+");
			switch (w[0]) {
			case "orbit": // orbit NAME angle radius
				orbits.put(w[1], new double[] { Double.parseDouble(w[2]), Double.parseDouble(w[3]) });
				break;
			case "board": // board ID [ID...]
				// All ids on one board line share this single Spec, so the lines after it set up
				// every one of those boards at once.
				current = new Spec();
				currentIds.clear();
				for (int i = 1; i < w.length; i++) {
					boards.put(Integer.parseInt(w[i]), current);
				}
				break;
			case "counts": // counts phases states frames
				// Every directive except orbit needs a board line before it, or current is still
				// null.
				current.phases = Integer.parseInt(w[1]);
				current.states = Integer.parseInt(w[2]);
				current.frames = Integer.parseInt(w[3]);
				break;
			case "order": // order N... (the ring * P + sector of cell 0, 1, ...)
				current.order = new int[w.length - 1];
				for (int i = 1; i < w.length; i++) {
					current.order[i - 1] = Integer.parseInt(w[i]);
				}
				break;
			case "spacing":
				current.spacing = Double.parseDouble(w[1]);
				break;
			case "visible": // visible c0 c1 c2 c3 (0/1)
				for (int i = 0; i < 4; i++) {
					current.visible[i] = w[i + 1].equals("1");
				}
				break;
			case "rings": // rings NAME... (ring index = position in this list)
			case "shared": // shared NAME... (cells of these orbits touch the partner reel's shared cells of the same slot)
				for (int i = 1; i < w.length; i++) {
					// An orbit must be declared before a rings or shared line names it. The same
					// array is stored, so shared can later match rings by identity.
					double[] o = orbits.get(w[i]);
					if (o == null) {
						throw new IOException("boards.txt:" + n + ": unknown orbit " + w[i]);
					}
					(w[0].equals("rings") ? current.rings : current.shared).add(o);
				}
				break;
			default:
				throw new IOException("boards.txt:" + n + ": cannot read '" + raw + "'");
			}
		}
		return boards;
	}

	private static byte[] build(Spec b) {
		int rings = b.rings.size();
		int cells = rings * b.phases;
		if (rings < 1 || rings > 8 || b.phases < 1 || b.phases > 15 || b.frames < 1
				|| b.frames % b.states != 0) {
			throw new IllegalArgumentException("bad board counts");
		}
		// The order must be a permutation of 0..cells-1: the right length, no duplicates and
		// nothing out of range.
		if (b.order != null && (b.order.length != cells
				|| java.util.Arrays.stream(b.order).distinct().count() != cells
				|| java.util.Arrays.stream(b.order).anyMatch(v -> v < 0 || v >= cells))) {
			throw new IllegalArgumentException("order must list each of the " + cells + " cells once");
		}
		int[] order = new int[cells];
		for (int j = 0; j < cells; j++) {
			order[j] = b.order == null ? j : b.order[j];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write(int) keeps only the low eight bits, and build's range check keeps every count
		// within a byte.
		out.write(b.phases);
		out.write(b.states);
		out.write(b.frames);
		out.write(rings);
		// For example P = 6 and F = 4 gives 60 degrees per sector and 15 per frame. Frame 3 is
		// turned 45 degrees, and a further step of 60 lands on frame 0 of the next phase.
		double sector = 360.0 / b.phases;
		double step = sector / b.frames;
		for (int f = 0; f < b.frames; f++) {
			// Only frame 0 carries the extra partner-reel cell, and only when the board has shared
			// orbits.
			boolean portal = f == 0 && !b.shared.isEmpty();
			out.write(cells + (portal ? 1 : 0));
			for (int j = 0; j < cells; j++) {
				int r = order[j] / b.phases, s = order[j] % b.phases;
				double[] xy = position(b, r, s, f * step);
				// Offsets are rounded to whole pixels and must stay within -128..127, so radius
				// times spacing bounds the disc size.
				out.write(toByte(Math.round(xy[0])));
				out.write(toByte(Math.round(xy[1])));
				out.write((r << 4) | s);
				if (f == 0) {
					out.write(0); // fixed
					for (int k = 0; k < 4; k++) {
						out.write(b.visible[k] ? 1 : 0);
					}
				}
			}
			if (portal) { // cell `cells`: ring -2, the partner reel's side (Reel.getNeighbors); x, y, code, fixed, visible
				out.write(new byte[] { 0, 0, (byte) 0xE0, 0, 1, 1, 1, 1 }, 0, 8);
			}
		}
		// Links come from the frame-0 positions and compare every pair of cells, which is
		// quadratic in the cell count.
		for (int j = 0; j < cells; j++) {
			double[] p = position(b, order[j] / b.phases, order[j] % b.phases, 0);
			List<Integer> near = new ArrayList<>();
			for (int k = 0; k < cells; k++) {
				double[] q = position(b, order[k] / b.phases, order[k] % b.phases, 0);
				// Touching hex cells sit exactly one spacing apart, and the next nearest sit about
				// 1.73 spacings apart. The 1.1 factor takes only the touching ones and tolerates
				// floating-point error.
				if (k != j && Math.hypot(p[0] - q[0], p[1] - q[1]) < b.spacing * 1.1) {
					near.add(k);
				}
			}
			// double[] has identity equality, so a cell counts as shared only when its ring is the
			// same orbit object a shared line named.
			if (b.shared.contains(b.rings.get(order[j] / b.phases))) {
				near.add(cells); // the -2 cell
			}
			out.write(near.size());
			for (int k : near) {
				// The target is a frame-0 cell index, and index `cells` is the extra partner-reel
				// cell.
				out.write(k);
				out.write(0 << 4 | 0); // kind 0 (always usable), state 0
			}
		}
		if (!b.shared.isEmpty()) {
			// The extra cell needs its own link list so the number of link lists matches frame 0's
			// cell count.
			out.write(0); // the -2 cell links to nothing
		}
		return out.toByteArray();
	}

	/** Centre of cell (ring r, sector s) turned clockwise by `turn` degrees, in screen pixels from the reel centre. */
	private static double[] position(Spec b, int r, int s, double turn) {
		double[] o = b.rings.get(r);
		// Subtracting turns clockwise in maths angles: a higher sector and a later frame both mean
		// a smaller angle.
		double a = Math.toRadians(o[0] - s * 360.0 / b.phases - turn);
		double radius = o[1] * b.spacing;
		// Sine is negated because screen y grows downwards while maths angles have y pointing up.
		return new double[] { radius * Math.cos(a), -radius * Math.sin(a) };
	}

	private static int toByte(long v) {
		if (v < -128 || v > 127) {
			throw new IllegalArgumentException("offset out of byte range: " + v);
		}
		// Negative offsets become their two's-complement byte, for example -3 becomes 253.
		return (int) v & 0xff;
	}
}
