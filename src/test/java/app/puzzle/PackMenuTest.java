package app.puzzle;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import wrapper.Host;
import wrapper.WrapperMIDlet;

/** The puzzle pack started from the launcher and driven by keys, job by job, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackMenuTest {
	/**
	 * NEXT, PREV and FIRE equal the Canvas codes KEY_NUM6, KEY_NUM4 and KEY_NUM5; LEFT and RIGHT
	 * are the soft key codes, the same -6 and -7 that PackGames assigns to GameCanvas.keySoftLeft
	 * and keySoftRight.
	 */
	private static final int LEFT = -6, RIGHT = -7, NEXT = 54, PREV = 52, FIRE = 53;
	/**
	 * Set once in boot. With canvas and menu, which job01 and startPack set, it is shared by every
	 * job, so a failing job leaves the later jobs starting from the wrong screen.
	 */
	private static WrapperMIDlet midlet;
	private static GameCanvas canvas;
	private static GameMenu menu;

	@BeforeClass
	public static void boot() throws Exception {
		midlet = Host.start();
	}

	/**
	 * Polls done up to 200 times, 50 ms apart, about ten seconds in all. It then calls done once
	 * more inside assertTrue, so a condition that is never met fails the job instead of letting it
	 * run on.
	 */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++)
			Thread.sleep(50);
		assertTrue(done.call());
	}

	/**
	 * f, i and b read a field by name through Host.field; i and b cast the result, so naming a
	 * field of another type throws ClassCastException.
	 */
	static Object f(Object o, String name) throws Exception {
		return Host.field(o, name);
	}

	static int i(Object o, String name) throws Exception {
		return ((Integer)f(o, name)).intValue();
	}

	static boolean b(Object o, String name) throws Exception {
		return ((Boolean)f(o, name)).booleanValue();
	}

	/**
	 * Sends the codes one at a time and never sends the next before the previous one has been
	 * consumed, so a sequence like PREV, PREV, FIRE moves exactly two steps before confirming.
	 */
	static void keys(int... k) throws Exception {
		for (int c : k) {
			Host.key(c, 200);
			// the canvas clears the key once the menu has acted on it
			until(() -> i(canvas, "key_action") == 0);
			Thread.sleep(80);
		}
	}

	/** Starts the pack from the launcher and waits for its menus. */
	static void startPack() throws Exception {
		// Waits for the launcher's own menu to reach ST_MENU before FIRE picks the pack; job11
		// uses this again after exiting back to the launcher.
		Object launcher = f(midlet, "menu");
		until(() -> i(launcher, "state") == Menu.ST_MENU);
		Host.key(FIRE, 0);
		until(() -> Host.display().getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas)Host.display().getCurrent();
		// Waits for running, as job01 does after the splash, then reads the menu; the final sleep
		// gives its first screen time to settle.
		until(() -> b(canvas, "running"));
		menu = (GameMenu)f(canvas, "menu");
		Thread.sleep(200);
	}

	@Test
	public void job01StartShowsSplashLogoLanguageAndSoundScreens() throws Exception {
		Object launcher = f(midlet, "menu");
		until(() -> i(launcher, "state") == Menu.ST_MENU);
		Host.key(FIRE, 0);
		until(() -> Host.display().getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas)Host.display().getCurrent();
		// Times the splash: going from phase 1 to phase 2 takes over 1.5 s, and running turns true
		// more than 3.5 s after phase 1 began.
		until(() -> i(canvas, "splash_drawingPhase") == 1);
		long t = System.currentTimeMillis();
		until(() -> i(canvas, "splash_drawingPhase") == 2);
		assertTrue(System.currentTimeMillis() - t > 1500);
		until(() -> b(canvas, "running"));
		assertTrue(System.currentTimeMillis() - t > 3500);
		menu = (GameMenu)f(canvas, "menu");
		// A first start opens the language screen and then the sound screen.
		assertTrue(menu.languageMode);
		keys(NEXT);
		// NEXT moves languageIndex from 1 to 2, and PREV brings it back to 1 before FIRE, so the
		// first language stays chosen, as the texts[0][0] check below confirms.
		assertEquals(2, GMIDlet.languageIndex);
		keys(PREV, FIRE);
		assertFalse(menu.languageMode);
		assertTrue(menu.soundMode);
		boolean sound = GMIDlet.soundOn;
		keys(NEXT);
		assertEquals(!sound, GMIDlet.soundOn);
		keys(PREV, FIRE);
		until(() -> !menu.soundMode);
		assertEquals("Solitaire", GMIDlet.texts[0][0]);
	}

	@Test
	public void job02TheRingHasSevenEntriesAndSkipsMoreGamesWithoutPortal() throws Exception {
		// After the kth NEXT press menuIndex is k % 7, so the seventh press wraps to 0.
		for (int k = 1; k <= 7; k++) {
			keys(NEXT);
			assertEquals(k % 7, i(menu, "menuIndex"));
		}
		// With portalUrl empty, entry 5 is skipped in both directions: from 0, PREV goes to 6 and
		// then straight to 4, and NEXT from 4 lands on 6.
		GMIDlet.portalUrl = "";
		keys(PREV, PREV);
		assertEquals(4, i(menu, "menuIndex"));
		keys(NEXT);
		assertEquals(6, i(menu, "menuIndex"));
		GMIDlet.portalUrl = "http://127.0.0.1/games";
		// portalUrl is restored so that later jobs find entry 5. NEXT from 6 wraps to 0, and both
		// background offsets must change within 300 ms while the menu sits idle.
		keys(NEXT);
		int x = i(menu, "backgroundOffsetX"), y = i(menu, "backgroundOffsetY");
		Thread.sleep(300);
		assertTrue(x != i(menu, "backgroundOffsetX") && y != i(menu, "backgroundOffsetY"));
	}

	@Test
	public void job03AboutShowsTheVersionAndPages() throws Exception {
		// From 0, three PREV presses reach entry 4, and FIRE there opens the credits pages.
		keys(PREV, PREV, PREV, FIRE);
		assertTrue(menu.showingCredits);
		String[][] pages = (String[][])f(menu, "pages");
		assertTrue(pages.length > 1);
		assertEquals("Version 1.0.0", pages[0][1]);
		keys(NEXT);
		assertEquals(1, i(menu, "pageIndex"));
		// PREV goes back to page 0, then the right soft key closes the credits.
		keys(PREV, RIGHT);
		assertEquals(0, i(menu, "pageIndex"));
		assertFalse(menu.showingCredits);
	}

	@Test
	public void job06OptionsToggleReloadAndSave() throws Exception {
		// From 4, PREV reaches entry 3, the options sub menu. FIRE toggles the selected line and
		// NEXT moves down, so these five keys flip sound, then vibration, then move the language
		// from 1 to 2, which reloads the texts.
		keys(PREV, FIRE);
		assertTrue(menu.inSubMenu);
		boolean sound = GMIDlet.soundOn, vibra = GMIDlet.vibrateOn;
		keys(FIRE, NEXT, FIRE, NEXT, FIRE);
		assertEquals(!sound, GMIDlet.soundOn);
		assertEquals(!vibra, GMIDlet.vibrateOn);
		assertEquals(2, GMIDlet.languageIndex);
		assertEquals("Solitario", GMIDlet.texts[0][0]);
		keys(RIGHT);
		assertFalse(menu.inSubMenu);
		// Leaving options with the right soft key writes record 1 of the store b_<gameName>-1. It
		// is read here as an int language index followed by the sound and vibration booleans.
		RecordStore rs = RecordStore.openRecordStore("b_" + GMIDlet.gameName + "-1", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(2, in.readInt());
		assertEquals(!sound, in.readBoolean());
		assertEquals(!vibra, in.readBoolean());
	}

	@Test
	public void job07SubmenuStatisticsResetHelpAndBack() throws Exception {
		// From 3, three PREV presses reach entry 0, whose sub menu opens on subIndex 1. PREV from
		// 1 wraps to 6 because entry 0 is skipped while hasSave is false.
		keys(PREV, PREV, PREV, FIRE);
		assertTrue(menu.inSubMenu);
		assertEquals(1, i(menu, "subIndex"));
		keys(PREV);
		assertEquals(6, i(menu, "subIndex"));
		// Three more PREV presses reach 3, the statistics. The left soft key asks to reset and
		// FIRE confirms, which puts the score of 80 back to 50.
		keys(PREV, PREV, PREV, FIRE);
		assertTrue(menu.showingStatistics);
		GMIDlet.savedScores[0] = 80;
		keys(LEFT);
		assertTrue(menu.showingDialog);
		keys(FIRE);
		assertFalse(menu.showingDialog);
		assertEquals(50, GMIDlet.savedScores[0]);
		// RIGHT closes the statistics, two NEXT presses reach 5, and FIRE shows a message built
		// from text pages.
		keys(RIGHT, NEXT, NEXT, FIRE);
		assertTrue(menu.showingMessage);
		assertNotNull(f(menu, "pages"));
		keys(RIGHT);
		assertFalse(menu.showingMessage);
	}

	@Test
	public void job08PauseResumesOrSavesAndQuitsToContinue() throws Exception {
		// From 5, NEXT gives 6 and the next NEXT skips 0 to reach 1, so FIRE starts a Solitaire
		// game; the sleep lets the canvas switch screens.
		keys(NEXT, NEXT, FIRE);
		Thread.sleep(500);
		assertTrue(f(canvas, "screen") instanceof Solitaire);
		keys(RIGHT);
		assertTrue(canvas.isPaused);
		keys(FIRE);
		assertFalse(canvas.isPaused);
		// In the pause menu, NEXT then FIRE chooses saving and quitting: the screen is dropped,
		// hasSave turns true, and the sub menu comes back on entry 0.
		keys(RIGHT, NEXT, FIRE);
		assertNull(f(canvas, "screen"));
		assertTrue(menu.hasSave);
		assertEquals(0, i(menu, "subIndex"));
	}

	@Test
	public void job09DemoLimitsEachModeToOneNewGame() throws Exception {
		// In demo mode with savedFlags[0] set, a new game from entry 1 shows the platform link
		// instead. Until demoUrl is set, the left soft label is empty and FIRE leaves the link
		// screen open.
		GMIDlet.demo = true;
		GMIDlet.savedFlags[0] = true;
		GMIDlet.demoMessage = "Demo";
		keys(NEXT, FIRE);
		assertTrue(b(menu, "showingPlatformLink"));
		assertEquals("", canvas.leftSoftLabel);
		keys(FIRE);
		assertTrue(b(menu, "showingPlatformLink"));
		keys(RIGHT);
		// Once demoUrl is set, the same path labels the left soft key with texts[1][0]. Two RIGHT
		// presses back out to the ring before demo is switched off.
		GMIDlet.demoUrl = "http://127.0.0.1/buy";
		keys(NEXT, FIRE);
		assertEquals(GMIDlet.texts[1][0], canvas.leftSoftLabel);
		keys(RIGHT, RIGHT);
		GMIDlet.demo = false;
		assertFalse(menu.inSubMenu);
	}

	@Test
	public void job10StarThenPoundGivesANewScroll() throws Exception {
		// backgroundPattern is a private static field. Forcing it to 99 means any value below 8
		// afterwards shows that star (42) then pound (35), the Canvas KEY_STAR and KEY_POUND
		// codes, picked a new pattern.
		java.lang.reflect.Field p = GameMenu.class.getDeclaredField("backgroundPattern");
		p.setAccessible(true);
		p.setInt(null, 99);
		keys(42, 35);
		assertTrue(p.getInt(null) < 8);
	}

	@Test
	public void job11ExitAsksJob5ThenARestartReadsTheStoresJob12() throws Exception {
		// Extra RIGHT presses at the ring open no dialog. PREV then reaches 6, where the first
		// FIRE asks and the second confirms, returning the display to the launcher Menu.
		keys(RIGHT, RIGHT);
		assertFalse(menu.showingDialog);
		keys(PREV, FIRE, FIRE);
		until(() -> Host.display().getCurrent() instanceof Menu);
		// Scrambles the in-memory options after the exit, so the checks after startPack pass only
		// if the restart reads them back from the stores. A stored language skips the language
		// screen while the sound screen still shows, and the save from job08 keeps
		// startedLevels[0] non-zero.
		boolean sound = GMIDlet.soundOn;
		GMIDlet.soundOn = !sound;
		GMIDlet.languageIndex = 0;
		GMIDlet.startedLevels[0] = 0;
		startPack();
		assertFalse(menu.languageMode);
		assertTrue(menu.soundMode);
		assertEquals(2, GMIDlet.languageIndex);
		assertEquals(sound, GMIDlet.soundOn);
		assertTrue(GMIDlet.startedLevels[0] != 0);
		keys(FIRE);
		until(() -> !menu.soundMode);
	}

	@Test
	public void zJob04MoreGamesOpensThePortalAndQuits() throws Exception {
		// From 0, two PREV presses reach entry 5. The left soft key on its link screen requests
		// portalUrl and hands over to another MIDlet, which is why this job's name makes it run
		// last.
		keys(PREV, PREV, FIRE);
		assertTrue(menu.showingLink);
		keys(LEFT);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertEquals("http://127.0.0.1/games", Host.requests.lastElement());
	}
}
