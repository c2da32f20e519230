/*
 * Builds the binary resource files the level game reads and writes them into the directory named
 * by the first argument. Each file is assembled in a DataOutputStream over the shared buffer from
 * out() and written by save(), so one file must be finished and saved before the next out() call
 * replaces the buffer. main writes the fixed images and the loading bar file, then calls level(),
 * templates() and tunes(), then writes each language's title sprite, picker label and text file,
 * and finally the OK label and two MIDI tunes. Images are drawn with Java2D, encoded as PNG, and
 * mostly wrapped by record() in a flag byte and a short length.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the level game's data under /a in the formats game.GameCanvas, game.Sprite and
 * game.GameEngine read. Run: java src/main/tools/LevelData.java src/main/resources/a
 */
public class LevelData {
	/**
	 * Set from args[0] at the start of main; every output path is dir + "/" + name, so it must be
	 * set before any write.
	 */
	static String dir;
	/**
	 * Index i picks row i of TEXT, MENU, PAGES, TIPS, DIALOG, BONUS_LINE and TITLE, and names that
	 * language's sp__, lp__ and text__ files; each of those tables has one row per code here.
	 */
	static final String[] LANGS = {"en", "es"};
	/**
	 * LEVELS is the number of maps and tip-count bytes written in level(). MILESTONE is written
	 * right after it and, in map(), is the first level whose goal row also holds a guard. SCENES
	 * is the number of scene records.
	 */
	static final int LEVELS = 55, MILESTONE = 54, SCENES = 63;

	/**
	 * Both rows hold 47 entries at the same positions, with empty strings keeping unused indices
	 * in place. Entry 12, the language's own name, is also rendered into that language's lp__
	 * picker image.
	 */
	static final String[][] TEXT = {{
		"", "Continue", "", "Settings", "Start", "Quit this level?", "Next", "Help", "About", "Expert",
		"", "Language", "English", "Exit", "Back", "", "", "Resume", "Sound", "",
		"???", "On", "Off", "Yes", "No", "Version", "", "", "Level", "",
		"", "Loading...", "", "Speed", "", "Turn sound on?", "Scenes", "Back to the main menu?", "Main menu", "Quit level",
		"Bonuses", "Extras", "", "", "Restart", "Exit the game?", ""}, {
		"", "Continuar", "", "Ajustes", "Empezar", "¿Salir del nivel?", "Seguir", "Ayuda", "Acerca de", "Experto",
		"", "Idioma", "Español", "Salir", "Atrás", "", "", "Reanudar", "Sonido", "",
		"???", "Sí", "No", "Sí", "No", "Versión", "", "", "Nivel", "",
		"", "Cargando...", "", "Velocidad", "", "¿Activar el sonido?", "Escenas", "¿Volver al menú principal?", "Menú principal", "Salir del nivel",
		"Bonos", "Extras", "", "", "Reiniciar", "¿Salir del juego?", ""}};
	// menuStrings: 1..3 the group descriptions of the level select ticker, 7..10 bonus names,
	// 12 awards heading, 13 and 14 the names of the middle and the first group
	static final String[][] MENU = {{
		"", "The hardest levels.", "Levels with guards.", "The first levels.", "", "", "",
		"Golden key", "Silver bell", "Old map", "Red gem", "", "Bonuses found:", "Guards", "First steps"}, {
		"", "Los niveles más difíciles.", "Niveles con guardias.", "Los primeros niveles.", "", "", "",
		"Llave de oro", "Campana de plata", "Mapa antiguo", "Gema roja", "", "Bonos encontrados:", "Guardias", "Primeros pasos"}};
	/**
	 * Three pages of two lines per language; texts() writes them first, each as its own string
	 * list.
	 */
	static final String[][][] PAGES = {{
		{"A game of short levels in three groups.", "Win a level to open the next one."},
		{"Move with the arrow keys or 2, 4, 6 and 8.", "Fire pauses the game."},
		{"Reach the flag. Water and guards lose the level.", "Bonuses are found after some levels."}}, {
		{"Un juego de niveles cortos en tres grupos.", "Gana un nivel para abrir el siguiente."},
		{"Muévete con las flechas o con 2, 4, 6 y 8.", "Fuego pausa el juego."},
		{"Llega a la bandera. El agua y los guardias hacen perder el nivel.", "Tras algunos niveles se encuentran bonos."}}};
	/**
	 * The per-level tip counts written in level(), two for level 0 and one for level 1, add up to
	 * the three lines here.
	 */
	static final String[][] TIPS = {
		{"Walk to the flag with the arrow keys.", "Water and guards lose the level.", "Guards walk faster at a higher speed."},
		{"Camina hasta la bandera con las flechas.", "El agua y los guardias hacen perder el nivel.", "Los guardias andan más rápido a mayor velocidad."}};
	/**
	 * Written after MENU in texts().
	 */
	static final String[][] DIALOG = {{"Level lost", "Goal!", "Fire: go on"}, {"Nivel perdido", "¡Meta!", "Fuego: seguir"}};
	static final String[] BONUS_LINE = {"You found a bonus:", "Has encontrado un bono:"};
	/**
	 * Rendered at size 18 into the 160 x 28 image of each language's sp__ file.
	 */
	static final String[] TITLE = {"Level Game", "Juego de niveles"};

	public static void main(String[] args) throws IOException {
		dir = args[0];
		write("br", record(plain(96, 48, 0x3060c0)));
		// lm holds two image records back to back in one buffer.
		DataOutputStream o = out();
		o.write(record(plain(176, 180, 0xe8f0ff)));
		o.write(record(plain(16, 8, 0x3060c0)));
		save("lm", o);
		// l0: skipped short, key table, image count, spare slots, map, loading bar sprite
		o = out();
		o.writeShort(0);
		// Eleven key codes written as raw signed bytes.
		o.write(new byte[] {-5, -7, -6, -1, -2, 50, 56, 52, 54, -3, -4});
		// Equal to the 25 image slots that level() writes.
		o.writeByte(25);
		o.writeByte(2);
		o.writeShort(0);
		// Twenty loading steps: fragment k of the second file is k * 100 / 19 pixels wide, so step
		// 0 is 0, step 10 is 52 and step 19 the full 100.
		int[][] bar = new int[20][];
		int[][] barFrames = new int[20][];
		for (int k = 0; k < 20; k++) {
			bar[k] = new int[] {0, 0, k * 100 / 19, 8};
			// Each frame has two parts, the full background fragment and fill fragment k, both at
			// x -50, half the bar width, and y -14.
			barFrames[k] = new int[] {0, 0, -50, -14, 1, k, -50, -14};
		}
		// The fragment sizes match the two 100 x 8 images that level() places in slots 0 and 1.
		sprite(o, new int[][] {steps(20)}, barFrames, new int[][][] {{{0, 0, 100, 8}}, bar}, new int[] {0, 1});
		save("l0", o);
		write("ib0", record(plain(176, 220, 0xd8e8f8)));
		write("ib1", record(scene()));
		level();
		templates();
		tunes();
		for (int i = 0; i < LANGS.length; i++) {
			o = out();
			// One animation of one frame showing the whole 160 x 28 fragment; the title image
			// record follows in the same file.
			sprite(o, new int[][] {steps(1)}, new int[][] {{0, 0, 0, 0}}, new int[][][] {{{0, 0, 160, 28}}}, new int[] {0});
			o.write(record(text(160, 28, TITLE[i], 18)));
			save("sp__" + LANGS[i], o);
			o = out();
			// the picker centres its labels at a third of the screen, its marker 16 pixels left of them
			byte[] png = png(text(64, 24, TEXT[i][12], 13));
			// Unlike record(), the picker files hold a bare short length and PNG with no flag
			// byte.
			o.writeShort(png.length);
			o.write(png);
			save("lp__" + LANGS[i], o);
			texts(i);
		}
		o = out();
		// Same bare length and PNG layout as the lp__ files.
		byte[] png = png(text(24, 16, "OK", 12));
		o.writeShort(png.length);
		o.write(png);
		save("lpok", o);
		midi("m0.mid", new int[] {72, 76, 79, 76, 74, 77, 81, 77});
		midi("m1.mid", new int[] {60, 64, 67, 72, 67, 64});
	}

	/** /a/l: the image slots 0..24, then the level tables, maps, animations, scenes and block */
	static void level() throws IOException {
		DataOutputStream o = out();
		// A slot without an image is written as flag 0 and length 0, so every later slot keeps its
		// position among the 25 records.
		for (int slot = 0; slot < 25; slot++) {
			BufferedImage img = null;
			if (slot == 0) img = plain(100, 8, 0x808080);
			if (slot == 1) img = plain(100, 8, 0x30a030);
			if (slot == 2) img = plain(170, 170, 0xf4e6c0);
			if (slot == 3) img = plain(32, 32, 0x6080c0);
			// player and goal: blank, the engine draws the player and the flag under them
			if (slot == 4 || slot == 5) img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			if (slot == 6) img = plain(24, 32, 0xc07040);
			// Slot 7 is the 13 x 14 box from corners().
			if (slot == 7) img = corners();
			if (slot == 17) img = plain(8, 8, 0xe02020);
			// Slot 22 gets the left-pointing arrow and slot 23 the right-pointing one.
			if (slot == 22 || slot == 23) img = arrow(slot == 23);
			if (slot == 24) img = plain(16, 22, 0xfff0c0);
			if (img == null) {
				o.writeByte(0);
				o.writeShort(0);
			} else {
				o.write(record(img));
			}
		}
		o.writeByte(LEVELS);
		o.writeByte(MILESTONE);
		o.write(new byte[] {2, 0, 0, 3, 1});
		o.writeShort(0);
		o.writeShort(0);
		o.writeByte(0);
		// the tips: level 0 two lines, level 1 (the first guard) one line
		o.writeShort(LEVELS);
		// One tip-count byte per level: 2 for level 0, 1 for level 1, 0 for all others.
		for (int i = 0; i < LEVELS; i++) o.writeByte(i == 0 ? 2 : i == 1 ? 1 : 0);
		o.write(new byte[9]);
		o.writeByte(0);
		o.writeByte(1);
		o.writeShort(0);
		o.writeShort(LEVELS);
		// Each map record is a short length of 2 + width * height, a width byte, a height byte,
		// then the rows as bytes; level 0 is 7 x 3, giving 23, and every other level is 8 x 6,
		// giving 50.
		for (int i = 0; i < LEVELS; i++) {
			String[] rows = map(i);
			o.writeShort(2 + rows.length * rows[0].length());
			o.writeByte(rows[0].length());
			o.writeByte(rows.length);
			// writeBytes keeps only the low byte of each char, which holds the map's ASCII
			// characters unchanged; every row must be as long as rows[0], which map() keeps.
			for (int r = 0; r < rows.length; r++) o.writeBytes(rows[r]);
		}
		o.writeShort(0);
		// scenes: 55 start, 56 first group, 61 middle group, 62 bonus found; the others empty;
		// each has one speaker entry, -1 where no sprite speaks
		o.writeShort(SCENES);
		for (int i = 0; i < SCENES; i++) {
			// Only four of the 63 scenes carry entries.
			boolean full = i == 55 || i == 56 || i == 61 || i == 62;
			o.writeByte(full ? 1 : 0);
			o.writeByte(i == 62 ? 0 : -1);
			o.writeShort(1);
			o.writeByte(i == 62 ? 0 : -1);
			// Scene 55 has two entries, the other full scenes one, and empty scenes none.
			int n = !full ? 0 : i == 55 ? 2 : 1;
			o.writeShort(n);
			for (int k = 0; k < n; k++) {
				o.writeByte(4);
				// The first entry takes 60 and the second 120, with 170 as the following short for
				// both.
				o.writeShort(k == 0 ? 60 : 120);
				o.writeShort(170);
				o.writeByte(0);
			}
		}
		o.writeShort(0);
		save("l", o);
	}

	/** the levels: a corridor, then water and guards as the groups go on */
	static String[] map(int i) {
		// Level 0 is a single corridor from S to G without water or guards.
		if (i == 0) return new String[] {"#######", "#S...G#", "#######"};
		// Levels 1 to 3 leave this row empty; from level 4 on it holds a guard.
		String guard = i > 3 ? "#..E...#" : "#......#";
		// Even levels get one water pattern and odd levels the other.
		String water = i % 2 == 0 ? "#.~~~~.#" : "#~~.~~~#";
		String goal = i >= MILESTONE ? "#.E...G#" : "#.....G#";
		// Level 1 swaps its water row for a guard row. For example level 5 gives the rows S,
		// "#~~.~~~#", a guard row and a plain goal row, all eight wide.
		return new String[] {"########", "#S.....#", i == 1 ? "#..E...#" : water, guard, goal, "########"};
	}

	/** /a/spr: 0 panel, 1 board, 2 player, 3 goal, 4 scene figure */
	static void templates() throws IOException {
		DataOutputStream o = out();
		// The count of sprite records that follow: panel, board, player, goal and figure.
		o.writeShort(5);
		int[][] anims = new int[8][];
		int[][] frames = new int[8][];
		int[][] frags = new int[8][];
		// Eight one-step animations, animation k showing frame k.
		for (int k = 0; k < 8; k++) {
			anims[k] = new int[] {1, k};
			if (k < 6) {
				frames[k] = new int[] {0, k, 0, -128};
				// Panel fragments 0 to 5 are 96 wide and 12 + 14 * (k + 1) high, from 26 for k 0
				// to 96 for k 5.
				frags[k] = new int[] {0, 0, 96, 12 + 14 * (k + 1)};
			} else if (k == 6) {
				frames[k] = new int[] {0, k, 0, -124};
				frags[k] = new int[] {0, 0, 120, 160};
			} else {
				frames[k] = new int[] {0, k, -28, -128};
				// All eight fragments fit inside the 170 x 170 image that level() puts in slot 2.
				frags[k] = new int[] {0, 0, 170, 162};
			}
		}
		// the canvas centres menus at 1.5 * panel width - 56 (small) or - 90 (large): 96 and 120 put them mid-screen
		sprite(o, anims, frames, new int[][][] {frags}, new int[] {2});
		int[][] board = new int[12][];
		// Twelve animations, all showing the single frame drawn 16 left and 48 up from its anchor.
		for (int k = 0; k < 12; k++) board[k] = steps(1);
		sprite(o, board, new int[][] {{0, 0, -16, -48}}, new int[][][] {{{0, 0, 32, 32}}}, new int[] {3});
		sprite(o, new int[][] {steps(1)}, new int[][] {{0, 0, 0, 0}}, new int[][][] {{{0, 0, 16, 16}}}, new int[] {4});
		sprite(o, new int[][] {steps(1)}, new int[][] {{0, 0, 0, 0}}, new int[][][] {{{0, 0, 16, 16}}}, new int[] {5});
		int[][] figure = {steps(1), steps(1), steps(1), steps(1)};
		// The 24 x 32 figure is offset by -12 and -32, which centres it across and stands it on
		// its anchor.
		sprite(o, figure, new int[][] {{0, 0, -12, -32}}, new int[][][] {{{0, 0, 24, 32}}}, new int[] {6});
		save("spr", o);
	}

	/** /a/s: 0 won, 1 lost, 2..4 empty, 5..11 the scene tunes (note, milliseconds) */
	static void tunes() throws IOException {
		DataOutputStream o = out();
		o.writeShort(12);
		for (int i = 0; i < 12; i++) {
			int[] t = i == 0 ? new int[] {72, 150, 76, 150, 79, 300} : i == 1 ? new int[] {67, 200, 60, 400}
					: i < 5 ? new int[0] : new int[] {60 + i, 400, 64 + i, 400, 67 + i, 400, 72 + i, 800};
			o.writeShort(t.length * 2);
			for (int k = 0; k < t.length; k++) o.writeShort(t[k]);
		}
		save("s", o);
	}

	/** text__<code>.txt: three text pages, then the string tables and the scene speech lists */
	static void texts(int l) throws IOException {
		DataOutputStream o = out();
		for (int p = 0; p < 3; p++) strings(o, PAGES[l][p]);
		strings(o, TEXT[l]);
		strings(o, TIPS[l]);
		strings(o, new String[0]);
		strings(o, MENU[l]);
		strings(o, DIALOG[l]);
		o.writeShort(1);
		strings(o, new String[] {BONUS_LINE[l]});
		save("text__" + LANGS[l] + ".txt", o);
	}

	static void strings(DataOutputStream o, String[] s) throws IOException {
		o.writeShort(s.length);
		for (int i = 0; i < s.length; i++) o.writeUTF(s[i]);
	}

	/** game.Sprite: animations (steps of duration, frame), frames (file, fragment, x, y ...), fragments, slots */
	static void sprite(DataOutputStream o, int[][] anims, int[][] frames, int[][][] frags, int[] slots) throws IOException {
		// Per animation: a step-count byte, then a duration byte and a frame short for each step.
		o.writeShort(anims.length);
		for (int[] a : anims) {
			o.writeByte(a.length / 2);
			for (int k = 0; k < a.length; k += 2) {
				o.writeByte(a[k]);
				o.writeShort(a[k + 1]);
			}
		}
		o.writeShort(frames.length);
		for (int[] f : frames) {
			// Per frame: a part count byte, then four bytes per part; the first packs the file in
			// its high four bits with the fragment's bits from 8 up, and the second holds the
			// fragment's low byte. For example file 1, fragment 19 gives 0x10 and 19.
			o.writeByte(f.length / 4);
			for (int k = 0; k < f.length; k += 4) {
				o.writeByte(f[k] << 4 | f[k + 1] >> 8);
				o.writeByte(f[k + 1]);
				o.writeByte(f[k + 2]);
				o.writeByte(f[k + 3]);
			}
		}
		o.writeShort(frags.length);
		for (int[][] file : frags) {
			o.writeShort(file.length);
			// Four bytes per fragment; writeByte keeps only the low eight bits, so values above
			// 127 such as 170 come back intact only if read as unsigned.
			for (int[] r : file) for (int v : r) o.writeByte(v);
		}
		// No count is written, so each call passes exactly one slot per fragment file.
		for (int s : slots) o.writeByte(s);
	}

	/** an animation of n steps of one tick, showing frames 0..n-1 */
	static int[] steps(int n) {
		// For example, steps(3) returns {1, 0, 1, 1, 1, 2}.
		int[] a = new int[n * 2];
		for (int k = 0; k < n; k++) {
			a[k * 2] = 1;
			a[k * 2 + 1] = k;
		}
		return a;
	}

	/** an image record of GMIDlet.readFrames: flags, short length, PNG (one frame) */
	static byte[] record(BufferedImage img) throws IOException {
		byte[] png = png(img);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Flag 0 marks the record as holding one frame.
		o.writeByte(0);
		o.writeShort(png.length);
		o.write(png);
		return b.toByteArray();
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	static BufferedImage plain(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return img;
	}

	/** a scene's background: sky over a meadow, as high as the screen */
	static BufferedImage scene() {
		BufferedImage img = plain(176, 220, 0xb0d8f8);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x90c878));
		g.fillRect(0, 120, 176, 100);
		return img;
	}

	static BufferedImage text(int w, int h, String s, int size) {
		BufferedImage img = plain(w, h, 0xffffff);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, w - 1, h - 1);
		g.setFont(new Font("SansSerif", Font.BOLD, size));
		// The text is centred across, with its baseline at (h + size) / 2 - 2; for the 160 x 28
		// title at size 18 that is 21.
		g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, (h + size) / 2 - 2);
		return img;
	}

	/** the speech box corners: a round box of 13 x 14 whose quarters are the four corners */
	static BufferedImage corners() {
		BufferedImage img = new BufferedImage(13, 14, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRoundRect(0, 0, 13, 14, 12, 12);
		g.setColor(Color.BLACK);
		// drawRoundRect covers width + 1 by height + 1 pixels, so 12 x 13 keeps the outline inside
		// the 13 x 14 image.
		g.drawRoundRect(0, 0, 12, 13, 12, 12);
		return img;
	}

	static BufferedImage arrow(boolean right) {
		BufferedImage img = new BufferedImage(12, 9, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// The filled triangle keeps the top edge and has its vertical side at x 11 when pointing
		// right or x 0 when pointing left.
		int[] xs = right ? new int[] {0, 11, 11} : new int[] {0, 11, 0};
		g.setColor(Color.WHITE);
		g.fillPolygon(xs, new int[] {0, 0, 8}, 3);
		g.setColor(Color.BLACK);
		// Only the diagonal and the vertical side are outlined, and the top edge is left
		// unstroked.
		g.drawLine(right ? 0 : 11, 0, right ? 11 : 0, 8);
		g.drawLine(right ? 11 : 0, 0, right ? 11 : 0, 8);
		return img;
	}

	/** a one-track MIDI file playing the notes as eighths */
	static void midi(String name, int[] notes) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Each note is a delta of 0, a note on at velocity 80, a delta of 60 ticks, then the
		// matching note off.
		for (int n : notes) t.write(new byte[] {0, (byte) 0x90, (byte) n, 80, 60, (byte) 0x80, (byte) n, 0});
		// The end-of-track meta event closes the track.
		t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		DataOutputStream o = out();
		o.writeBytes("MThd");
		// The header has length 6, format 0, one track and 96 ticks per quarter note.
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(96);
		o.writeBytes("MTrk");
		// The track length must be the byte count of t, including the end-of-track event.
		o.writeInt(t.size());
		o.write(t.toByteArray());
		save(name, o);
	}

	/**
	 * Shared by out() and save(); save() always writes whatever buffer the latest out() call
	 * created.
	 */
	static ByteArrayOutputStream buf;

	static DataOutputStream out() {
		buf = new ByteArrayOutputStream();
		return new DataOutputStream(buf);
	}

	static void save(String name, DataOutputStream o) throws IOException {
		// Flushing first ensures buffered bytes reach buf before it is copied.
		o.flush();
		write(name, buf.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(dir + "/" + name);
		f.write(data);
		f.close();
	}
}
