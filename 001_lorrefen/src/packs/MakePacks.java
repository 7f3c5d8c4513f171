import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from the readable sources beside this file into the suite's classes
 * folder: /sintbl, and the packs listed in packs.txt, menu.txt and lang/. A pack is an int count,
 * then per entry a UTF key, an int length and the bytes (see ResourceCache.loadEntries).
 * Run by the build: java MakePacks.java <this folder> <classes folder>
 */
public class MakePacks {
	private static final Map<String, Map<String, byte[]>> packs = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		ByteArrayOutputStream sin = new ByteArrayOutputStream();
		DataOutputStream sinOut = new DataOutputStream(sin);
		for (int i = 0; i <= 256; i++) {
			sinOut.writeInt((int) Math.round(Math.sin(i * Math.PI / 512) * 65536));
		}
		Files.write(new File(out, "sintbl").toPath(), sin.toByteArray());
		for (String[] t : lines(new File(src, "packs.txt"))) {
			byte[] data;
			if (t[2].equals("png")) {
				data = png(Integer.parseInt(t[3]), Integer.parseInt(t[4]), t[5]);
			} else if (t[2].equals("font")) {
				data = font(t[1], t[3]);
			} else if (t[2].equals("amr")) {
				// AMR header, then one NO_DATA frame byte per 20 ms of silence.
				data = new byte[6 + 25];
				System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
				java.util.Arrays.fill(data, 6, data.length, (byte) 0x7C);
			} else {
				data = midi(Integer.parseInt(t[3]));
			}
			put(t[0], t[1], data);
		}
		put("/datamenu", "menu", menus(lines(new File(src, "menu.txt"))));
		for (String code : new String[] {"eng", "fra", "ita", "ger", "spa"}) {
			put("/datalang", code, strings(new File(src, "lang/" + code + ".txt")));
		}
		for (Map.Entry<String, Map<String, byte[]>> pack : packs.entrySet()) {
			DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, pack.getKey().substring(1))));
			o.writeInt(pack.getValue().size());
			for (Map.Entry<String, byte[]> e : pack.getValue().entrySet()) {
				o.writeUTF(e.getKey());
				o.writeInt(e.getValue().length);
				o.write(e.getValue());
			}
			o.close();
		}
	}

	private static void put(String pack, String key, byte[] data) {
		packs.computeIfAbsent(pack, k -> new LinkedHashMap<>()).put(key, data);
	}

	/** The words of each line, comments after '#' and blank lines left out. */
	private static List<String[]> lines(File f) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			if (!line.isEmpty()) {
				result.add(line.split("\\s+"));
			}
		}
		return result;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static byte[] png(int w, int h, String colour) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(colour, 16)));
		g.fillRect(0, 0, w, h);
		return png(image);
	}

	/**
	 * A glyph sheet of 5 rows of 32 cells in one colour: rows 0-2 hold characters 32-127, rows 3
	 * and 4 hold 192-255, with inverted ! and ? in the cells of the multiplication and division
	 * signs (FixedMath.selectGlyphLow). Its metrics go under the image name plus "metrycs": per
	 * cell a short x, a short y and a byte advance.
	 */
	private static byte[] font(String name, String colour) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		int cellWidth = fm.getMaxAdvance() > 0 ? fm.getMaxAdvance() : 16, cellHeight = fm.getHeight();
		BufferedImage sheet = new BufferedImage(32 * cellWidth, 5 * cellHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setFont(font);
		g.setColor(new Color(Integer.parseInt(colour, 16)));
		ByteArrayOutputStream metrics = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(metrics);
		for (int row = 0; row < 5; row++) {
			for (int column = 0; column < 32; column++) {
				char c = (char) ((row < 3 ? 32 + 32 * row : 192 + 32 * (row - 3)) + column);
				if (c == 215 || c == 247) {
					c = c == 215 ? (char) 161 : (char) 191;
				}
				if (c != 127) {
					g.drawString(String.valueOf(c), column * cellWidth, row * cellHeight + fm.getAscent());
				}
				m.writeShort(column * cellWidth);
				m.writeShort(row * cellHeight);
				m.writeByte(fm.charWidth(c == 127 ? ' ' : c));
			}
		}
		put("/datamenu", name + "metrycs", metrics.toByteArray());
		return png(sheet);
	}

	/** A MIDI file with no notes: one track that ends after the given number of seconds. */
	private static byte[] midi(int seconds) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		int ticks = seconds * 192; // 96 ticks a beat at the default 120 beats a minute
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(96);
		o.writeBytes("MTrk");
		o.writeInt(6);
		o.writeByte(0x80 | (ticks >> 14));
		o.writeByte(0x80 | ((ticks >> 7) & 0x7F));
		o.writeByte(ticks & 0x7F);
		o.write(new byte[] {(byte) 0xFF, 0x2F, 0});
		return bytes.toByteArray();
	}

	/** The strings of a language, one "index text" a line; a missing index stays empty. */
	private static byte[] strings(File f) throws IOException {
		List<String> strings = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			int index = Integer.parseInt(line.substring(0, space));
			while (strings.size() <= index) {
				strings.add("");
			}
			strings.set(index, line.substring(space + 1));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(strings.size());
		for (String s : strings) {
			o.writeUTF(s);
		}
		return bytes.toByteArray();
	}

	/** The menu records in Menu.loadMenu and MenuItem.readFrom order; see menu.txt for the words. */
	private static byte[] menus(List<String[]> lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt((int) lines.stream().filter(t -> t[0].equals("menu")).count());
		double[] bounds = null;
		int[] icons = null;
		for (int n = 0; n < lines.size(); n++) {
			String[] t = lines.get(n);
			if (t[0].equals("bounds")) {
				bounds = new double[] {d(t[1]), d(t[2]), d(t[3]), d(t[4])};
			} else if (t[0].equals("icons")) {
				icons = new int[] {i(t[1]), i(t[2]), i(t[3])};
			} else if (t[0].equals("menu")) {
				for (double b : bounds) {
					o.writeInt((int) Math.round(b * 65536));
				}
				o.writeByte(0);
				o.writeInt(0);
				o.writeInt(0); // text colour: the glyph sheets hold their own colours
				o.writeInt(0); // highlight colour
				o.writeByte(0);
				o.writeByte(0);
				o.writeByte(i(t[1])); // menuType: the menu's own index
				for (int icon : icons) {
					o.writeByte(icon);
				}
				int count = 0;
				while (n + 1 + count < lines.size() && PLACEMENTS.contains(lines.get(n + 1 + count)[0])) {
					count++;
				}
				o.writeInt(count);
			} else {
				item(o, t);
			}
		}
		return bytes.toByteArray();
	}

	private static final List<String> PLACEMENTS = List.of("header", "item", "footer");
	private static final List<String> MODES = List.of("text", "option", "goto", "back", "select", "action");

	private static void item(DataOutputStream o, String[] t) throws IOException {
		boolean header = t[0].equals("header");
		int mode = header ? 0 : MODES.indexOf(t[1]), next = header ? 1 : 2;
		o.writeByte(PLACEMENTS.indexOf(t[0]));
		o.writeByte(mode);
		if (mode == 2) {
			o.writeByte(i(t[next++]));
		}
		o.writeInt(i(t[next++]));
		List<String> words = List.of(t);
		o.writeByte(words.contains("left") ? 1 : words.contains("right") ? 100 : 50); // anchor
		o.writeByte(50); // align: centred
		o.writeByte(-1); // icon
		o.writeInt(-1);
		o.writeInt(-1);
		o.writeBoolean(true); // visible
		o.writeBoolean(words.contains("wrap"));
		if (mode == 1) {
			int values = words.indexOf("values");
			o.writeInt(i(t[words.indexOf("slot") + 1]));
			o.writeInt(t.length - values - 1);
			for (int v = values + 1; v < t.length; v++) {
				o.writeInt(i(t[v]));
			}
		}
	}

	private static int i(String s) {
		return Integer.parseInt(s);
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}
}
