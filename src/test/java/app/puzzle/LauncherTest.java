/*
 * Launcher tests share one started wrapper whose menu is read through reflection by Host.field.
 * Together they cover the game names and the on-screen layout of the name box, wrapping selection,
 * the language files, locale choice, portal property expansion and Bundle section reading.
 */
package app.puzzle;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import wrapper.Host;
import wrapper.WrapperMIDlet;

public class LauncherTest {
	private static WrapperMIDlet midlet;
	private static Menu menu;

	@BeforeClass
	public static void start() throws Exception {
		// The locale must be set before Host.start so the menu picks Spanish texts at start-up.
		System.setProperty("microedition.locale", "es-ES");
		midlet = Host.start();
		menu = (Menu)Host.field(midlet, "menu");
	}

	private static int selected() throws Exception {
		return ((Integer)Host.field(menu, "selected")).intValue();
	}

	@Test
	public void showsTheGamesAndMoreGamesWithTheNameInsideItsBox() throws Exception {
		String[] names = (String[])Host.field(menu, "names");
		assertArrayEquals(new String[] {"Puzzle Pack", "Level Game", "Más juegos"}, names);
		assertSame(menu, Host.display().getCurrent());
		int[] screen = Host.screen();
		int w = menu.getWidth(), box = 0, inside = 0, outside = 0;
		// The first row between 140 and 200 where the centre column has the box colour marks the
		// top of the name box.
		for(int y = 140; y < 200; y++)
			if(screen[y * w + w / 2] == 0xE8E8E8 && box == 0)
				box = y;
		// Every dark text pixel in the box's 24 rows must lie from x 41 to 132.
		for(int y = box; y < box + 24; y++)
			for(int x = 0; x < w; x++)
				if(screen[y * w + x] == 0x202020) {
					if(x >= 41 && x < 133) inside++;
					else outside++;
				}
		assertTrue(inside > 20);
		assertEquals(0, outside);
		assertEquals("OK", Host.field(menu, "lsk"));
		assertEquals("Salir", Host.field(menu, "rsk"));
	}

	@Test
	public void leftAndRightWrapAtBothEnds() throws Exception {
		int start = selected();
		Host.key(Canvas.KEY_NUM4, 50);
		// With three entries, left from start lands on (start + 2) % 3; for example start 0 goes
		// to 2.
		assertEquals((start + 2) % 3, selected());
		Host.key(Canvas.KEY_NUM6, 50);
		Host.key(Canvas.KEY_NUM6, 50);
		// Two rights from there land on (start + 1) % 3, so the wrap works at both ends.
		assertEquals((start + 1) % 3, selected());
	}

	@Test
	public void theLanguageListGoesToTheGames() throws Exception {
		DataInputStream in = new DataInputStream(midlet.handleGetResourceAsStream(getClass(), "/a/lang"));
		assertEquals(2, in.readShort());
		assertEquals("en", in.readUTF());
		assertEquals("es", in.readUTF());
		assertNotNull(midlet.handleGetResourceAsStream(getClass(), "/menu.bin"));
	}

	@Test
	public void takesTheLocaleLanguageAndSkipsOneWithoutTexts() {
		// the test resources' lang.txt adds a third language that has no text file
		assertEquals(2, Menu.lang_num);
		assertArrayEquals(new String[] {"English", "Español"}, Menu.lang_name);
		assertEquals(2, Menu.lang_sel);
		assertEquals("Más juegos", Menu.texts[0][0]);
		assertEquals("Más juegos en nuestro portal", Menu.portalText);
	}

	@Test
	public void expandsAJadPortalURL() {
		assertEquals("http://127.0.0.1/p", Menu.getPropertyURL("http://127.0.0.1/p"));
		// A jad: value names a property before the bar. An existing property yields the address
		// plus an url parameter, and a missing one falls back to the text after the bar.
		assertEquals("http://127.0.0.1/p&url=Games", Menu.getPropertyURL("jad:MIDlet-Vendor|http://127.0.0.1/p"));
		assertEquals("http://127.0.0.1/p", Menu.getPropertyURL("jad:No-Such-Property|http://127.0.0.1/p"));
	}

	@Test
	public void bundleReadsSectionsAtTheJarRoot() throws Exception {
		Bundle bundle = new Bundle("lang.txt");
		assertArrayEquals(new String[] {"en,English", "de,Deutsch", "es,Español"}, bundle.getArray("lang"));
		// A missing section gives null, while a missing file makes the constructor throw
		// IOException.
		assertNull(bundle.getArray("demo"));
		try {
			new Bundle("/no-such-file.txt");
			fail();
		} catch(java.io.IOException e) {
		}
	}
}
