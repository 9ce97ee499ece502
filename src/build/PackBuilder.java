import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource packs /0 ... /17 and the table file /666.
 *
 * Usage: java PackBuilder <source dir> <output dir>   (source dir = src/main/packs)
 *
 * The source dir holds resources.txt (the pack layout: "pack N" headers, then one
 * line per resource id) and the string tables as text. A pack file is
 * [u8 count, u8 firstId] then per resource [u8 type, u16 BE length, payload].
 * Types: 1 byte[] (boards), 2 indexed PNG sprite sheet, 3 BitmapFont,
 * 4 StringTable, 6 frame table, 7 sound. The board data and /666 come from
 * Boards.board(id) and Tables.config().
 */
public class PackBuilder {

	/** Loading progress totals in the code: {total, packs loaded under it} (a pack of the
	 *  wrong size leaves the loading screen up): GameScreen.onStart, Game.endGame, Game.setLevel. */
	static final int[][] PROGRESS = {{30, 3, 4, 5}, {24, 0, 4, 5}, {77, 0, 16, 17}, {7, 6}, {7, 7}, {7, 8},
			{11, 9, 10}, {11, 9, 11}, {7, 12}, {7, 13}, {13, 14}, {20, 15}};

	static File src;
	/** frame tables by id: [frame][colour] = 0xRRGGBB */
	static Map<Integer, int[][]> palettes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		Map<Integer, List<String[]>> packs = new TreeMap<>();
		List<String[]> current = null;
		for (String line : Files.readAllLines(new File(src, "resources.txt").toPath(), StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty()) continue;
			String[] f = line.split("\\s+");
			if (f[0].equals("pack")) packs.put(Integer.parseInt(f[1]), current = new ArrayList<>());
			else current.add(f);
		}
		for (int[] total : PROGRESS) {
			int sum = 0;
			for (int i = 1; i < total.length; i++) sum += packs.get(total[i]).size();
			if (sum != total[0]) throw new IOException("packs " + Arrays.toString(total) + " hold " + sum + " resources");
		}
		for (Map.Entry<Integer, List<String[]>> p : packs.entrySet()) {
			List<String[]> res = p.getValue();
			palettes.clear(); // a sheet or font uses a frame table loaded before it in its own pack
			int first = Integer.parseInt(res.get(0)[0]);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(res.size());
			bytes.write(first);
			for (int i = 0; i < res.size(); i++) {
				String[] f = res.get(i);
				int id = Integer.parseInt(f[0]);
				if (id != first + i) throw new IOException("pack " + p.getKey() + ": id " + id + " out of order");
				byte[] data = resource(id, f);
				if (data.length > 0xFFFF) throw new IOException("resource " + id + " too big");
				bytes.write(type(f[1]));
				bytes.write(data.length >> 8);
				bytes.write(data.length);
				bytes.write(data);
			}
			write(new File(out, "" + p.getKey()), bytes.toByteArray());
		}
		write(new File(out, "666"), Tables.config());
	}

	static int type(String kind) {
		switch (kind) {
			case "board": return 1;
			case "sheet": return 2;
			case "font": return 3;
			case "strings": return 4;
			case "palette": return 6;
			case "sound": return 7;
		}
		throw new IllegalArgumentException("unknown kind " + kind);
	}

	static byte[] resource(int id, String[] f) throws IOException {
		Map<String, String> opt = new HashMap<>();
		for (int i = 2; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			opt.put(eq < 0 ? f[i] : f[i].substring(0, eq), eq < 0 ? "" : f[i].substring(eq + 1));
		}
		switch (f[1]) {
			case "palette": return palette(id, f);
			case "board": return Boards.board(id);
			case "sheet": return sheet(f[2], opt);
			case "font": return font(Integer.parseInt(f[2]), opt);
			case "strings": return strings(f[2]);
			case "sound": return sound(Integer.parseInt(f[2]));
		}
		throw new IllegalArgumentException("unknown kind " + f[1]);
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream o = new FileOutputStream(file)) {
			o.write(data);
		}
	}

	// ---- frame tables: "id palette RRGGBB,RRGGBB | RRGGBB,RRGGBB | ..." one group per frame ----

	static byte[] palette(int id, String[] f) {
		String[] frames = String.join(" ", Arrays.copyOfRange(f, 2, f.length)).split("\\|");
		int[][] table = new int[frames.length][];
		for (int i = 0; i < frames.length; i++) {
			String[] c = frames[i].trim().split(",");
			table[i] = new int[c.length];
			for (int j = 0; j < c.length; j++) table[i][j] = Integer.parseInt(c[j].trim(), 16);
			if (c.length != table[0].length) throw new IllegalArgumentException("palette " + id + ": frames differ in size");
			if (Arrays.stream(table[i]).distinct().count() != c.length)
				throw new IllegalArgumentException("palette " + id + ": colours within a frame must differ");
		}
		palettes.put(id, table);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(table.length);
		b.write(table[0].length);
		for (int[] frame : table)
			for (int c : frame) {
				b.write(c >> 16);
				b.write(c >> 8);
				b.write(c);
			}
		return b.toByteArray();
	}

	/** the frame table named by palette=T; it must load before its user, earlier in the same pack */
	static int[][] table(Map<String, String> opt) {
		int[][] t = palettes.get(Integer.parseInt(opt.get("palette")));
		if (t == null) throw new IllegalArgumentException("palette " + opt.get("palette") + " must come earlier in the same pack");
		return t;
	}

	// ---- sprite sheets: "id sheet WxH [palette=T] [colour=RRGGBB] [shape=...] [cells=CWxCH]" ----

	static byte[] sheet(String size, Map<String, String> opt) throws IOException {
		int w = Integer.parseInt(size.split("x")[0]), h = Integer.parseInt(size.split("x")[1]);
		// palette index 0 is transparent; 1 the fill, 2 the outline
		int fill, line;
		if (opt.containsKey("palette")) {
			int[] frame0 = table(opt)[0];
			fill = frame0[0];
			line = frame0.length > 1 ? frame0[1] : darker(fill);
		} else {
			fill = Integer.parseInt(opt.getOrDefault("colour", "808080"), 16);
			line = darker(fill);
		}
		// shape=S for all cells, or shape=S0,S1,... one per column of cells
		String[] shapes = opt.getOrDefault("shape", "box").split(",");
		int cw = w, ch = h;
		if (opt.containsKey("cells")) {
			cw = Integer.parseInt(opt.get("cells").split("x")[0]);
			ch = Integer.parseInt(opt.get("cells").split("x")[1]);
		}
		// cellcolours: the fill of cell column k is palette index 3 + k
		String[] cellColours = opt.containsKey("cellcolours") ? opt.get("cellcolours").split(",") : new String[0];
		int[] colours = new int[3 + cellColours.length];
		colours[0] = 0xFF00FF;
		colours[1] = fill;
		colours[2] = line;
		for (int k = 0; k < cellColours.length; k++) colours[3 + k] = Integer.parseInt(cellColours[k], 16);
		byte[][] px = new byte[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int p = pixel(shapes[Math.min(x / cw, shapes.length - 1)], x % cw, y % ch, cw, ch);
				if (p == 1 && x / cw < cellColours.length) p = 3 + x / cw;
				px[y][x] = (byte) p;
			}
		return png(px, colours);
	}

	static int darker(int c) {
		return ((c >> 17 & 0x7F) << 16) | ((c >> 9 & 0x7F) << 8) | (c >> 1 & 0x7F);
	}

	/**
	 * Palette index (0 clear, 1 fill, 2 outline) of pixel x,y in a cell of cw x ch. A shape name
	 * may end in a size in percent of the cell (disc40); dot1-dot3 are discs with 1-3 dots,
	 * bar a disc with a band across, ring an outline circle, cross an X; split: top half fill, bottom
	 * half outline colour; band: the middle half of the height filled, the rest clear.
	 */
	static int pixel(String shape, int x, int y, int cw, int ch) {
		String name = shape.replaceAll("[0-9]+$", "");
		double size = name.length() < shape.length() && !name.equals("dot") ? Integer.parseInt(shape.substring(name.length())) / 100.0 : 1;
		double ux = (x + 0.5) / cw, uy = (y + 0.5) / ch;
		// half: left half of a disc centred on the right edge; quarter / lowquarter: its top-left /
		// bottom-left quarter; rhalf / rquarter: right half, top-right quarter (the code mirrors
		// these around the centre)
		boolean part = name.endsWith("half") || name.endsWith("quarter"), right = part && name.startsWith("r");
		double dx = (right ? ux : part ? ux - 1 : ux * 2 - 1) / size;
		double dy = (name.equals("lowquarter") ? uy : name.endsWith("quarter") ? uy - 1 : uy * 2 - 1) / size;
		double r = Math.sqrt(dx * dx + dy * dy);
		boolean edge = x == 0 || y == 0 || x == cw - 1 || y == ch - 1;
		double pixel = (part ? 1.0 : 2.0) / (cw * size); // one pixel in disc units
		int disc = r > 1 ? 0 : r > 1 - 2 * pixel ? 2 : 1; // a 2 px outline
		switch (name) {
			case "rect": return 1;
			case "blank": return 0;
			case "frame": return edge ? 2 : 0;
			case "split": return y < ch / 2 ? 1 : 2;
			case "band": return y >= ch / 4 && y < ch - ch / 4 ? 1 : 0;
			case "disc": case "half": case "quarter": case "lowquarter": case "rhalf": case "rquarter": return disc;
			case "ring": return r > 1 || r < 0.65 ? 0 : 1;
			case "diamond": return Math.abs(dx) + Math.abs(dy) > 1 ? 0 : Math.abs(dx) + Math.abs(dy) > 0.8 ? 2 : 1;
			case "cross": return Math.max(Math.abs(dx), Math.abs(dy)) < 0.8 && Math.min(Math.abs(dx - dy), Math.abs(dx + dy)) < 0.3 ? 1 : 0;
			case "bar": return disc == 1 && Math.abs(dy) < 0.25 ? 2 : disc;
			case "dot": {
				int n = Integer.parseInt(shape.substring(3));
				for (int i = 0; i < n; i++) {
					double cx = n == 1 ? 0 : -0.45 + 0.9 * i / (n - 1);
					if (disc == 1 && (dx - cx) * (dx - cx) + dy * dy < 0.04) return 2;
				}
				return disc;
			}
			default: // box
				return Math.max(Math.abs(dx), Math.abs(dy)) > 1 ? 0 : edge || Math.max(Math.abs(dx), Math.abs(dy)) > 1 - 2.0 / Math.min(cw, ch) / size ? 2 : 1;
		}
	}

	/** An indexed PNG (colour type 3, 8 bit) with PLTE, tRNS (index 0 clear) and IDAT. */
	static byte[] png(byte[][] px, int[] colours) throws IOException {
		int h = px.length, w = px[0].length;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(c);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 3, 0, 0, 0});
		chunk(b, "IHDR", c.toByteArray());
		c.reset();
		for (int col : colours) {
			c.write(col >> 16);
			c.write(col >> 8);
			c.write(col);
		}
		chunk(b, "PLTE", c.toByteArray());
		chunk(b, "tRNS", new byte[] {0});
		c.reset();
		for (byte[] row : px) {
			c.write(0);
			c.write(row);
		}
		Deflater z = new Deflater(9);
		z.setInput(c.toByteArray());
		z.finish();
		byte[] buf = new byte[c.size() + 1024];
		int n = z.deflate(buf);
		z.end();
		chunk(b, "IDAT", Arrays.copyOf(buf, n));
		chunk(b, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static void chunk(ByteArrayOutputStream b, String name, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(data.length);
		byte[] all = new byte[4 + data.length];
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, all, 0, 4);
		System.arraycopy(data, 0, all, 4, data.length);
		d.write(all);
		CRC32 crc = new CRC32();
		crc.update(all);
		d.writeInt((int) crc.getValue());
	}

	// ---- fonts: "id font SIZE [bold] [palette=T] [colour=RRGGBB]", ASCII 32-126 ----

	static byte[] font(int size, Map<String, String> opt) throws IOException {
		Font font = new Font("DejaVu Sans", opt.containsKey("bold") ? Font.BOLD : Font.PLAIN, size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(font);
		int height = fm.getAscent() + fm.getDescent(), perRow = 16, first = 32, count = 95;
		int rows = (count + perRow - 1) / perRow, atlasW = 0;
		int[] adv = new int[count];
		for (int i = 0; i < count; i++) adv[i] = Math.max(1, fm.charWidth((char) (first + i)));
		for (int r = 0; r < rows; r++) {
			int rowW = 0;
			for (int i = r * perRow; i < Math.min(count, (r + 1) * perRow); i++) rowW += adv[i];
			atlasW = Math.max(atlasW, rowW);
		}
		BufferedImage img = new BufferedImage(atlasW, height * rows, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		for (int r = 0, i = 0; r < rows; r++)
			for (int x = 0; i < Math.min(count, (r + 1) * perRow); x += adv[i++])
				g.drawString(String.valueOf((char) (first + i)), x, r * height + fm.getAscent());
		g.dispose();
		byte[][] px = new byte[img.getHeight()][img.getWidth()];
		for (int y = 0; y < px.length; y++)
			for (int x = 0; x < px[0].length; x++)
				px[y][x] = (byte) ((img.getRGB(x, y) & 0xFF) > 127 ? 1 : 0);
		int ink = opt.containsKey("palette") ? table(opt)[0][0]
				: Integer.parseInt(opt.getOrDefault("colour", "FFFFFF"), 16);
		byte[] image = png(px, new int[] {ink == 0 ? 0x010101 : 0, ink});

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[4]);
		b.write(height);
		b.write(0); // baseline: drawClipped draws at y - baseline, text is anchored at its top
		b.write(0); // spacing
		b.write(rows);
		for (int r = 0; r < rows; r++) {
			b.write(height);
			b.write(Math.min(perRow, count - r * perRow));
		}
		b.write(count);
		b.write(count >> 8);
		for (int i = 0; i < count; i++) {
			b.write(adv[i]);
			b.write(0); // y offset
		}
		b.write(1); // one range: first char 32, 95 glyphs
		b.write(0);
		b.write(first);
		b.write(first >> 8);
		b.write(count);
		b.write(image.length >> 8);
		b.write(image.length);
		b.write(image);
		return b.toByteArray();
	}

	// ---- string tables: text file, one "id<TAB>text" per line, "\n" for a line break ----

	static byte[] strings(String file) throws IOException {
		TreeMap<Integer, String> table = new TreeMap<>();
		for (String line : Files.readAllLines(new File(src, file).toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			int tab = line.indexOf('\t');
			table.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\n", "\n"));
		}
		int count = table.lastKey() + 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(count);
		for (int i = 0; i < count; i++) d.writeUTF(table.getOrDefault(i, ""));
		return b.toByteArray();
	}

	// ---- sounds: "id sound MS": mime index 0 (audio/x-wav), MS of silence, inline data ----

	static byte[] sound(int ms) throws IOException {
		int rate = 8000, n = rate * ms / 1000;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		d.writeInt(ms);
		d.writeBoolean(false);
		d.writeBytes("RIFF");
		d.writeInt(Integer.reverseBytes(36 + n));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short) 1)); // PCM
		d.writeShort(Short.reverseBytes((short) 1)); // mono
		d.writeInt(Integer.reverseBytes(rate));
		d.writeInt(Integer.reverseBytes(rate)); // bytes per second
		d.writeShort(Short.reverseBytes((short) 1)); // block align
		d.writeShort(Short.reverseBytes((short) 8)); // bits per sample
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++) d.writeByte(0x80); // 8-bit silence
		return b.toByteArray();
	}
}
