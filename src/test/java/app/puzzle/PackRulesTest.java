/*
 * Checks the rules the menus rest on one call at a time, with no key loop. boot builds one
 * GameMenu on a fresh GameCanvas and reaches its private moveSelection by reflection, and each
 * test sets GMIDlet's static options, scores and flags by hand before checking. The last three
 * tests load ConfigReader, BitmapFont and GMIDlet again through a child-first class loader that
 * serves text resources from a map. That way each of those classes gets its own static state and
 * reads the given texts instead of the jar's.
 */
package app.puzzle;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import wrapper.Host;

/** The rules the pack's menus rest on: selection skips, text pages, rankings, record 1, its files. */
public class PackRulesTest {
	private static GameMenu menu;
	/**
	 * moveSelection(key, index, count, sprite), made accessible once in boot and invoked through
	 * the move helper.
	 */
	private static Method move;

	@BeforeClass
	public static void boot() throws Exception {
		Host.start();
		GMIDlet.instance = new GMIDlet();
		menu = new GameMenu(new GameCanvas());
		move = GameMenu.class.getDeclaredMethod("moveSelection", int.class, int.class, int.class, Sprite.class);
		move.setAccessible(true);
	}

	private static int move(int key, int index, int count) throws Exception {
		// Returns the index moveSelection picks when key is pressed at index in a list of count
		// entries; each call passes a new Sprite with an empty name.
		return ((Integer)move.invoke(menu, key, index, count, new Sprite(""))).intValue();
	}

	@Test
	public void moveSelectionSkipsWhatIsNotOffered() throws Exception {
		// menuIndex is set by reflection because, once inSubMenu is true, the entries skipped
		// depend on it: with 3, entry 2 is skipped while languageCount is 1; with 0, entry 0 is
		// skipped while hasSave is false.
		Field menuIndex = GameMenu.class.getDeclaredField("menuIndex");
		menuIndex.setAccessible(true);
		// In the ring, an empty portalUrl makes 54 (NEXT) from 4 jump to 6 and 52 (PREV) from 6 go
		// back to 4, while NEXT from 6 still wraps to 0.
		GMIDlet.portalUrl = "";
		assertEquals(6, move(54, 4, 7));
		assertEquals(4, move(52, 6, 7));
		assertEquals(0, move(54, 6, 7));
		GMIDlet.portalUrl = "http://127.0.0.1/games";
		assertEquals(5, move(54, 4, 7));
		menu.inSubMenu = true;
		menuIndex.setInt(menu, 3);
		// With one language, entry 2 is passed over in both directions; with two, it is offered
		// again.
		GMIDlet.languageCount = 1;
		assertEquals(3, move(54, 1, 4));
		assertEquals(1, move(52, 3, 4));
		GMIDlet.languageCount = 2;
		assertEquals(2, move(54, 1, 4));
		menuIndex.setInt(menu, 0);
		assertEquals(1, move(54, 6, 7));
		assertEquals(6, move(52, 1, 7));
		// hasSave makes entry 0 available, so NEXT from 6 now wraps to 0 instead of 1.
		menu.hasSave = true;
		assertEquals(0, move(54, 6, 7));
	}

	@Test
	public void wrapTextBreaksWhereTheWidthEndsAndPaginateClosesPages() {
		BitmapFont f = new BitmapFont();
		f.load("/sfont.png", "/sfont.txt");
		f.letterSpacing = -1;
		// fits is the sum of charWidth over the letters of "aaa bbb". At that width the text stays
		// on one line; one pixel less breaks it at the space, which wrapText marks with '|'.
		int fits = 3 * f.charWidth('a') + f.charWidth(' ') + 3 * f.charWidth('b');
		assertEquals("aaa bbb", new String(GameMenu.wrapText("aaa bbb", fits, f)));
		assertEquals("aaa|bbb", new String(GameMenu.wrapText("aaa bbb", fits - 1, f)));
		String[][] pages = GameMenu.paginate("aaa bbb|ccc\u00b6ddd", 160, 86, f);
		assertEquals(2, pages.length);
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, pages[0]);
		assertArrayEquals(new String[] { "ddd" }, pages[1]);
		// 86 pixels of 12-pixel lines: a page holds eight lines
		pages = GameMenu.paginate("1|2|3|4|5|6|7|8|9", 160, 86, f);
		assertEquals(8, pages[0].length);
		assertArrayEquals(new String[] { "9" }, pages[1]);
	}

	@Test
	public void updateProgressMixesWinsAndLossesIntoTheRanking() {
		// Each updateProgress call folds one result into the running score of game 0, 1 or 2, so
		// every figure depends on the calls before it. resetProgress starts each game's sequence
		// from a fresh score; a win passed with time -1 still changes the score, from 84 to 54.
		GMIDlet.resetProgress(0);
		GMIDlet.updateProgress(0, true, 4 * 60000);
		assertEquals(85, GMIDlet.savedScores[0]);
		GMIDlet.updateProgress(0, false, -1);
		assertEquals(84, GMIDlet.savedScores[0]);
		GMIDlet.updateProgress(0, true, -1);
		assertEquals(54, GMIDlet.savedScores[0]);
		GMIDlet.resetProgress(1);
		GMIDlet.updateProgress(1, false, 25 * 60000);
		assertEquals(54, GMIDlet.savedScores[1]);
		GMIDlet.resetProgress(2);
		// Mahjong.shuffles is set to 2 before game 2's results; the win and then the loss give 85
		// and 84 and turn hasRanking[2] on.
		Mahjong.shuffles = 2;
		GMIDlet.updateProgress(2, true, 6 * 60000);
		assertEquals(85, GMIDlet.savedScores[2]);
		GMIDlet.updateProgress(2, false, 16 * 60000);
		assertEquals(84, GMIDlet.savedScores[2]);
		assertTrue(GMIDlet.hasRanking[2]);
	}

	@Test
	public void record1KeepsOptionsAndScoresAndStartsWithDefaults() {
		// Sets every kind of value record 1 holds, saves it, overwrites the values in memory, then
		// loads. Each check therefore shows the value came from the store; with hasRanking[1]
		// false, savedScores[1] comes back as 50 instead of its in-memory value.
		GMIDlet.languageIndex = 2;
		GMIDlet.soundOn = false;
		GMIDlet.startedLevels[2] = 3;
		GMIDlet.hasRanking[0] = true;
		GMIDlet.hasRanking[1] = false;
		GMIDlet.hasRanking[2] = true;
		GMIDlet.savedScores[0] = 70;
		GMIDlet.savedScores[2] = 30;
		assertTrue(GMIDlet.saveRecord(1));
		GMIDlet.languageIndex = 0;
		GMIDlet.soundOn = true;
		GMIDlet.startedLevels[2] = 0;
		GMIDlet.hasRanking[2] = false;
		GMIDlet.savedScores[0] = GMIDlet.savedScores[2] = 0;
		assertTrue(GMIDlet.loadRecord(1));
		assertEquals(2, GMIDlet.languageIndex);
		assertFalse(GMIDlet.soundOn);
		assertEquals(3, GMIDlet.startedLevels[2]);
		assertTrue(GMIDlet.hasRanking[0] && !GMIDlet.hasRanking[1] && GMIDlet.hasRanking[2]);
		assertArrayEquals(new int[] { 70, 50, 30 }, GMIDlet.savedScores);
		// the load resets Sudoku's statistics and stores record 1 again, with Mahjong's score
		GMIDlet.savedScores[2] = 0;
		assertTrue(GMIDlet.loadRecord(1));
		assertEquals(30, GMIDlet.savedScores[2]);

		// A gameName with no stores yet still loads successfully and gives the defaults. The real
		// name is put back before the checks, so later tests keep using their own store even if a
		// check fails.
		String name = GMIDlet.gameName;
		GMIDlet.gameName = "fresh";
		assertTrue(GMIDlet.loadRecord(1));
		GMIDlet.gameName = name;
		assertEquals(0, GMIDlet.languageIndex);
		assertTrue(GMIDlet.soundOn && GMIDlet.vibrateOn);
		assertArrayEquals(new int[] { 50, 50, 50 }, GMIDlet.savedScores);
	}

	/** Loads the named pack class anew, from a loader that serves the given files in place of the jar's. */
	private static Class<?> withFiles(String name, final Map<String, String> files) throws Exception {
		// Child-first for app.puzzle classes: their bytes are read from the parent and defined
		// here. The class then gets static fields separate from the copy the other tests use, and
		// package classes it touches load here too; every other name goes to the parent.
		return new ClassLoader(PackRulesTest.class.getClassLoader()) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.startsWith("app.puzzle."))
					return super.loadClass(n, resolve);
				// A class this loader has already defined is returned as it is, since defining the
				// same name twice in one loader throws LinkageError.
				Class<?> c = findLoadedClass(n);
				if (c != null)
					return c;
				try {
					InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					for (int b; (b = in.read()) >= 0;)
						out.write(b);
					return defineClass(n, out.toByteArray(), 0, out.size());
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(n, e);
				}
			}

			// Names found in the map are served from its UTF-8 text; every other name falls
			// through to the parent, so images such as the font's png still come from the jar.
			public InputStream getResourceAsStream(String n) {
				String text = files.get(n);
				return text == null ? getParent().getResourceAsStream(n) : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
			}
		}.loadClass(name);
	}

	@Test
	public void configReaderKeepsNonEmptySectionsOfCrLfLines() throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// The text starts with a byte order mark and uses CRLF lines. The checks show that the
		// blank line in [a] is dropped while the spaces around two are kept, a section with no
		// lines gives null, a repeated [b] keeps only its last body, and the final line is read
		// without a trailing CRLF.
		files.put("b/t.txt", "\ufeff[a]\r\none\r\n\r\n two \r\n[empty]\r\n[b]\r\nx\r\n[b]\r\ny\r\n[last]\r\nz");
		Class<?> c = withFiles("app.puzzle.ConfigReader", files);
		Object reader = c.getConstructor(String.class).newInstance("t.txt");
		Method get = c.getMethod("getSection", String.class);
		assertArrayEquals(new String[] { "one", " two " }, (Object[])get.invoke(reader, "a"));
		assertNull(get.invoke(reader, "empty"));
		assertArrayEquals(new String[] { "y" }, (Object[])get.invoke(reader, "b"));
		assertArrayEquals(new String[] { "z" }, (Object[])get.invoke(reader, "last"));
	}

	@Test
	public void bitmapFontMeasuresWhatItDrawsOnEveryImageRow() throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// glyphs 3 and 4 stand on the image's second row; d draws glyph 1 two pixels right of glyph 2
		files.put("b/t.txt", "[height]\r\n10,\r\n[blank_char]\r\n4,\r\n[row]\r\n2,\r\n[width]\r\n8,6,7,5,\r\n"
				+ "[char]\r\na 3\r\nb 4\r\nd 1 2 -1 1\r\n");
		Class<?> c = withFiles("app.puzzle.BitmapFont", files);
		Object font = c.newInstance();
		c.getMethod("load", String.class, String.class).invoke(font, "/font.png", "/t.txt");
		Method width = c.getMethod("charWidth", char.class);
		// The [width] list covers glyphs 1 to 4 in order, so b, mapped to glyph 4, is 5 pixels
		// wide. drawChar must return the same 10 that charWidth gives for d.
		assertEquals(5, width.invoke(font, 'b'));
		assertEquals(10, width.invoke(font, 'd'));
		Graphics g = Image.createImage(20, 20).getGraphics();
		assertEquals(10, c.getMethod("drawChar", Graphics.class, char.class, int.class, int.class).invoke(font, g, 'd', 0, 0));
	}

	@Test
	public void languagesWithoutTextsAreSkippedAndADemoSectionNamesItsStoresOnce() throws Exception {
		Map<String, String> files = new HashMap<String, String>();
		// Three languages are listed but only two are counted, since languages without texts are
		// skipped; initLanguage returns false for this set.
		files.put("b/lang.txt", "[lang]\r\nen,English\r\nde,Deutsch\r\nes,Espa\u00f1ol\r\n[urls]\r\nportal=http://127.0.0.1/games\r\n"
				+ "[demo]\r\nmsg__en=Demo\r\nurl__en=http://127.0.0.1/buy\r\n");
		Class<?> g = withFiles("app.puzzle.GMIDlet", files);
		g.getField("instance").set(null, g.newInstance());
		assertEquals(Boolean.FALSE, g.getMethod("initLanguage").invoke(null));
		assertEquals(2, g.getField("languageCount").getInt(null));
		assertArrayEquals(new String[] { "English", "Espa\u00f1ol" }, (Object[])g.getField("languageNames").get(null));
		assertEquals("es", ((String[])g.getField("languageCodes").get(null))[1]);
		// checkDemo runs twice, yet the [demo] section appends _demo to gameName only once.
		g.getMethod("checkDemo").invoke(null);
		g.getMethod("checkDemo").invoke(null);
		assertTrue(g.getField("demo").getBoolean(null));
		assertEquals(GMIDlet.gameName + "_demo", g.getField("gameName").get(null));
		// languageIndex counts from 1 here: 1 selects languageCodes[0], en, so loadTexts takes
		// msg__en and url__en as the demo message and link.
		g.getField("languageIndex").setInt(null, 1);
		g.getMethod("loadTexts").invoke(null);
		assertEquals("Demo", g.getField("demoMessage").get(null));
		assertEquals("http://127.0.0.1/buy", g.getField("demoUrl").get(null));
	}
}
