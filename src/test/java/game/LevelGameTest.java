/*
 * Plays the game through the emulated launcher the way a user would, with key presses, typed key
 * sequences and repeated screen paints, and checks the canvas's static state after each step. The
 * tests run in name order and share one running game, so each one starts where the previous one
 * stopped: t1 starts the game, t2 exits it, and t3 and t5 start it again. Later tests rely on the
 * levels won and the settings saved before them. Saved data is read back from the a_op record
 * store.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import c.GMIDlet;
import wrapper.Host;

/**
 * The level game's jobs, started from the launcher and played with keys, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelGameTest {
	/**
	 * Indexes into GMIDlet.keys, not key codes; key looks up the code at press time.
	 */
	static final int FIRE = 0, BACK = 1, OK = 2, UP = 3, DOWN = 4, LEFT = 9, RIGHT = 10;

	@BeforeClass
	public static void boot() throws Exception {
		Host.start();
	}

	/** Waits, painting the screen as the device would, until done. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 300 rounds of 50 ms, about 15 s, painting the screen each round. The final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Host.screen();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	static void key(int index) throws Exception {
		Host.key(GMIDlet.keys[index], 200);
		Host.screen();
	}

	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// Each character's code is sent as a key code, for example '#' as 35. The # … *
			// sequences are the cheats that t4 to t8 use.
			Host.key(keys.charAt(i), 60);
		}
		Thread.sleep(200);
	}

	static String text(Menu menu) {
		String text = "";
		for (int i = 0; i < menu.items.size(); i++) {
			text += (i > 0 ? " " : "") + ((MenuItem) menu.items.elementAt(i)).getText();
		}
		return text;
	}

	static String stores() {
		return java.util.Arrays.toString(RecordStore.listRecordStores());
	}

	static void pause() throws Exception {
		waitFor(() -> GameCanvas.gameState == 5);
		// FIRE is pressed every 300 ms until the pause menu is current. Item 5 is then chosen and
		// confirmed with OK, after which t5 and t7 find the main menu in use.
		while (GameCanvas.currentMenu != canvas().pauseMenu) {
			Host.key(GMIDlet.keys[FIRE], 300);
		}
		choose(canvas().pauseMenu, 5);
		key(OK);
	}

	static GameCanvas canvas() {
		return Menu.owner;
	}

	static void choose(Menu menu, int index) throws Exception {
		// Only DOWN is pressed, so the index must be reachable going down with wraparound, or the
		// loop does not end.
		while (menu.selectedIndex != index) {
			key(DOWN);
		}
		key(FIRE);
	}

	static byte[] record() throws Exception {
		// Opened without create, so the game must have saved already. Byte 1 is the settings byte
		// and byte 3 + i the unlock state of level i, as t4 and t5 check.
		RecordStore store = RecordStore.openRecordStore("a_op", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void startFromLauncher() throws Exception {
		// Key 5 on the launcher starts the game, using the selection t1 moved with key 6. The game
		// counts as started once the canvas exists and reaches gameState 3.
		Host.key(Canvas.KEY_NUM5, 100);
		waitFor(() -> canvas() != null && GameCanvas.gameState == 3);
	}

	@Test
	public void t1_job1_splashLoadingLanguagePickerAndSoundQuestion() throws Exception {
		// Key 6 moves the launcher's selection and key 5 opens it. screenState -1 is the loading
		// screen, whose bar frame must advance before gameState 3.
		Host.key(Canvas.KEY_NUM6, 50);
		Host.key(Canvas.KEY_NUM5, 100);
		waitFor(() -> canvas() != null && canvas().screenState == -1);
		int frame = GameCanvas.loadingBar.frame;
		waitFor(() -> GameCanvas.gameState == 3);
		assertTrue(GameCanvas.loadingBar.frame > frame);
		Menu picker = GameCanvas.currentMenu;
		// The first menu is the language picker, with both flag bits 0x400 and 0x10 set and two
		// entries. Picking the second switches the text table at once.
		assertEquals(0x410, picker.flags & 0x410);
		assertEquals(2, picker.items.size());
		choose(picker, 1);
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("Empezar", GameCanvas.textTable[4]);
		// Next comes a menu with flags 1. OK answers it, after which the sound level follows
		// setting 3 and the main menu is current.
		assertEquals(1, GameCanvas.currentMenu.flags);
		key(OK);
		waitFor(() -> GMIDlet.getSetting(3) == GameCanvas.soundLevel);
		assertSame(canvas().mainMenu, GameCanvas.currentMenu);
	}

	@Test
	public void t2_job2_helpPagesAboutExtrasAndExit() throws Exception {
		Menu main = canvas().mainMenu;
		assertEquals(6, main.items.size());
		// Main menu indexes as this test and later ones use them: 0 level select, 1 settings, 2
		// help, 3 about, 4 extras, 5 exit.
		choose(main, 2);
		Menu help = GameCanvas.currentMenu;
		Object page1 = help.items;
		// RIGHT swaps the help items for the next page and LEFT swaps them back. The page flags
		// then show a page before and none after.
		key(RIGHT);
		assertNotSame(page1, help.items);
		assertTrue(help.pageBefore && !help.pageAfter);
		key(LEFT);
		assertSame(page1, help.items);
		key(BACK);
		choose(main, 3);
		Menu about = GameCanvas.currentMenu;
		assertEquals("Versión: 1.0.0", ((MenuItem) about.items.lastElement()).getText());
		key(BACK);
		choose(main, 4);
		assertEquals(5, GameCanvas.currentMenu.items.size());
		key(BACK);
		choose(main, 5);
		assertSame(canvas().exitMenu, GameCanvas.currentMenu);
		key(BACK);
		assertSame(main, GameCanvas.currentMenu);
		choose(main, 5);
		// OK on the exit menu returns to the launcher and leaves gameState at -1.
		key(OK);
		waitFor(() -> Host.display().getCurrent() instanceof app.puzzle.Menu);
		assertEquals(-1, GameCanvas.gameState);
	}

	@Test
	public void t3_job7_job3_startAgainThenLevelSelectLockedLevelAndPlay() throws Exception {
		startFromLauncher();
		// The flags-1 question comes again on each start; FIRE answers it.
		assertEquals(1, GameCanvas.currentMenu.flags);
		key(FIRE);
		GameCanvas game = canvas();
		choose(game.mainMenu, 0);
		assertSame(game.levelSelectMenu, GameCanvas.currentMenu);
		assertEquals(3, game.levelSelectMenu.items.size());
		choose(game.levelSelectMenu, 2);
		Menu group = game.sectionMenuA;
		assertSame(group, GameCanvas.currentMenu);
		// Group A lists 41 levels. Level 6 is still locked, so choosing it leaves the menu as it
		// is, and the test goes back up to the first level.
		assertEquals(41, group.items.size());
		assertEquals("Nivel 6", ((MenuItem) group.items.elementAt(5)).getText());
		choose(group, 5);
		assertSame(group, GameCanvas.currentMenu);
		while (group.selectedIndex != 0) {
			key(UP);
		}
		key(FIRE);
		waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.engine != null);
		assertEquals(0, GameCanvas.levelIndex);
	}

	@Test
	public void t4_job5_aWonLevelUnlocksTheNextOfItsGroupAndIsSaved() throws Exception {
		// Winning level 0 sets its unlock to 2, leaves level 5 at 1 and level 14 at 0, then starts
		// level 1. The save holds the same values from byte 3 on, and the group menu's selection
		// follows to the new level.
		type("#56*");
		waitFor(() -> GameCanvas.levelUnlocks[0] == 2);
		assertEquals(1, GameCanvas.levelUnlocks[5]);
		assertEquals(0, GameCanvas.levelUnlocks[14]);
		waitFor(() -> GameCanvas.levelIndex == 1 && GameCanvas.engine != null);
		byte[] saved = record();
		assertEquals(2, saved[3]);
		assertEquals(1, saved[3 + 5]);
		assertEquals(0, GameCanvas.counters[0]);
		assertEquals(1, canvas().sectionMenuA.selectedIndex);
	}

	@Test
	public void t5_job4_settingsAreSavedOnLeavingAndReadAtTheNextStart() throws Exception {
		pause();
		choose(canvas().mainMenu, 1);
		Menu settings = GameCanvas.currentMenu;
		assertEquals(5, settings.items.size());
		// Walk over the settings rows. RIGHT on the first row turns the language back to the first
		// one; the rows below get one LEFT and three RIGHTs. The asserts give the resulting
		// fields.
		key(RIGHT);
		key(DOWN);
		key(LEFT);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		assertEquals("Start", GameCanvas.textTable[4]);
		assertEquals(3, GMIDlet.getSetting(3));
		assertEquals(0, GMIDlet.getSetting(96));
		assertEquals(1, GMIDlet.getSetting(8));
		assertEquals(1, GMIDlet.getSetting(16));
		// BACK leaves the settings and writes the settings byte as byte 1 of the record.
		key(BACK);
		assertEquals(GMIDlet.settings, record()[1]);
		byte kept = GMIDlet.settings;
		choose(canvas().mainMenu, 5);
		key(OK);
		waitFor(() -> Host.display().getCurrent() instanceof app.puzzle.Menu);
		// The in-memory values are scrambled before the restart, so the asserts after it pass only
		// if the saved values are read back. The two low bits, field 3, are left out; OK on the
		// start question then sets that field to 3.
		GMIDlet.settings = 39;
		GameCanvas.languageIndex = 1;
		GameCanvas.soundLevel = 1;
		startFromLauncher();
		assertEquals(kept & ~3, GMIDlet.settings & ~3);
		assertEquals(0, GameCanvas.languageIndex);
		key(OK);
		waitFor(() -> GMIDlet.getSetting(3) == 3);
	}

	@Test
	public void t6_job6_cheatsLanguageUnlockAndClearing() throws Exception {
		// #59* switches to the second language; the long code sets every level's unlock to 2.
		type("#59*");
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("Empezar", GameCanvas.textTable[4]);
		type("#865625255*");
		for (int i = 0; i < GameCanvas.levelCount; i++) {
			assertEquals(2, GameCanvas.levelUnlocks[i]);
		}
	}

	@Test
	public void t7_job3_job5_scenesThenABonusAfterLevelTenListedInExtras() throws Exception {
		GameCanvas game = canvas();
		choose(game.mainMenu, 0);
		// Level select first shows a menu with flags 64, which gives way to the level select on
		// its own.
		assertEquals(64, GameCanvas.currentMenu.flags);
		waitFor(() -> GameCanvas.currentMenu == game.levelSelectMenu);
		choose(game.levelSelectMenu, 2);
		waitFor(() -> GameCanvas.currentMenu == game.sectionMenuA);
		// Index 9 is group A's tenth level. Winning it sets levelFlags[0] and shows a menu whose
		// flags add 0x200 and whose items are the first choice text and menu string 7; OK then
		// starts level index 10.
		choose(game.sectionMenuA, 9);
		waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.levelIndex == 9 && GameCanvas.engine != null);
		type("#56*");
		waitFor(() -> GameCanvas.levelFlags[0] == 1 && GameCanvas.currentMenu.flags == (64 ^ 0x200));
		assertEquals(GameCanvas.choiceLists[0][0] + " " + GameCanvas.menuStrings[7], text(GameCanvas.currentMenu));
		key(OK);
		waitFor(() -> GameCanvas.levelIndex == 10 && GameCanvas.engine != null);
		pause();
		choose(game.mainMenu, 4);
		// Extras now lists menu string 7 as its second item.
		assertEquals(GameCanvas.menuStrings[7], ((MenuItem) GameCanvas.currentMenu.items.elementAt(1)).getText());
		key(BACK);

		// An a_le store is made so #57* can be shown to remove a_op while keeping a_le, and #58*
		// to remove a_le.
		RecordStore.openRecordStore("a_le", true).closeRecordStore();
		type("#57*");
		assertTrue(stores().indexOf("a_le") > 0 && stores().indexOf("a_op") < 0);
		type("#58*");
		assertTrue(stores().indexOf("a_le") < 0);
	}

	@Test
	public void t8_job3_theMiddleGroupsLastLevelPlaysItsSceneThenTheNextLevel() throws Exception {
		GameCanvas game = canvas();
		// All levels are unlocked so that group C's item 12, level index 53, can be chosen.
		type("#865625255*");
		choose(game.mainMenu, 0);
		waitFor(() -> GameCanvas.currentMenu == game.levelSelectMenu);
		choose(game.levelSelectMenu, 1);
		waitFor(() -> GameCanvas.currentMenu == game.sectionMenuC);
		choose(game.sectionMenuC, 12);
		waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.levelIndex == 53 && GameCanvas.engine != null);
		// The device only prints what paint throws, so its output is read for a throw in the game.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// System.err is captured during the win and the change to the next level, and restored in
		// finally even if the wait fails.
		System.setErr(new PrintStream(output, true));
		try {
			type("#56*");
			waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.levelIndex != 53 && GameCanvas.engine != null);
		} finally {
			System.setErr(err);
		}
		// Fails on any exception text followed by a stack line in package game, with the captured
		// output as the message.
		assertFalse(output.toString(), Pattern.compile("Exception.*\\R\\s+at game\\.").matcher(output.toString()).find());
	}
}
