/*
 * Tests drive Mahjong one frame at a time through setKey and update, and read its private fields
 * with Host.field. Each layout row is read as x, y, layer, face and a removed flag. go() steers
 * the cursor, clear() plays hints until the board is empty, and stuck() saves a tiny deadlocked
 * layout as record 4 and reopens it in mode 0. Many of the checked values are static, so each test
 * sets the state it needs first.
 */
package app.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import wrapper.Host;

/** Drives Mahjong as GameCanvas does: open, then each frame setKey(key), getMenuMode, update. */
public class MahjongTest {
	private Mahjong m;

	@BeforeClass
	public static void boot() throws Exception {
		PackGames.boot();
	}

	private void start(int mode) {
		m = new Mahjong();
		m.open(176, 220, mode);
		assertEquals(0, m.getMenuMode());
	}

	private void key(int k) {
		m.setKey(k);
		m.update();
	}

	private int get(String name) throws Exception {
		return ((Integer) Host.field(m, name)).intValue();
	}

	/** Moves the cursor onto piece i with the arrow keys. */
	private void go(int i) throws Exception {
		int x = Mahjong.layout[i][0], y = Mahjong.layout[i][1];
		// An odd layout coordinate is rounded up to the even value the cursor is compared with;
		// for example 7 becomes 8.
		x += x & 1;
		y += y & 1;
		// At most 20 steps on each axis, so a cursor that never arrives fails the assertions below
		// instead of looping.
		for (int n = 0; n < 20 && get("cursorY") != y; n++)
			key(get("cursorY") < y ? Canvas.DOWN : Canvas.UP);
		for (int n = 0; n < 20 && get("cursorX") != x; n++)
			key(get("cursorX") < x ? Canvas.RIGHT : Canvas.LEFT);
		assertEquals(y, get("cursorY"));
		assertEquals(x, get("cursorX"));
	}

	/**
	 * Plays hint after hint, shuffling when asked, until the board is clear; a new game of the
	 * mode when play ended where no shuffle helps.
	 */
	private void clear(int mode) throws Exception {
		for (int n = 0; n < 200 && Mahjong.removedCount() < Mahjong.pieceNumber; n++) {
			// State 3 means play ended, so a fresh game of the same mode is opened.
			if (3 == get("state"))
				start(mode);
			// In state 1 the soft key does its stuck action, and the next round looks again.
			boolean stuck = 1 == get("state");
			key(GameCanvas.keySoftLeft);
			if (stuck)
				continue;
			int a = get("hintA"), b = get("hintB");
			go(a);
			key(Canvas.FIRE);
			go(b);
			key(Canvas.FIRE);
		}
		assertEquals(2, get("state"));
	}

	/** Two stacks of two with crossed faces (or one stack): no free pair, continued from record 4. */
	private void stuck(int pieces) {
		// Pieces 0 and 1 share one spot on layers 0 and 1, and pieces 2 and 3 do the same at x 4
		// with their faces crossed, so no pair is free. With 2 pieces both faces are 0 and the
		// pair lies on itself.
		byte[][] layout = { { 0, 0, 0, 0, 0 }, { 0, 0, 1, (byte) (pieces / 4), 0 }, { 4, 0, 0, 1, 0 }, { 4, 0, 1, 0, 0 } };
		Mahjong.layout = new byte[pieces][];
		System.arraycopy(layout, 0, Mahjong.layout, 0, pieces);
		Mahjong.pieceNumber = pieces;
		Mahjong.shuffles = 0;
		GMIDlet.saveRecord(4);
		start(0);
	}

	@Test
	public void newGamesAreStackedPairsThatCanBeCleared() throws Exception {
		int[] sizes = { 144, 108, 72 };
		for (int mode = 1; mode <= 3; mode++) {
			start(mode);
			assertEquals(sizes[mode - 1], Mahjong.pieceNumber);
			int[] count = new int[36];
			int top = 0;
			for (int i = 0; i < Mahjong.pieceNumber; i++) {
				count[Mahjong.layout[i][3]]++;
				top = Math.max(top, Mahjong.layout[i][2]);
			}
			// Each face in use appears exactly four times; for example 72 pieces use faces 0 to
			// 17.
			for (int f = 0; f < 36; f++)
				assertEquals(f < Mahjong.pieceNumber / 4 ? 4 : 0, count[f]);
			assertTrue(top >= 2);
			clear(mode);
			// Ten points per pair, so 144 pieces score 720.
			assertEquals(Mahjong.pieceNumber / 2 * 10, Mahjong.score);
		}
	}

	@Test
	public void onlyFreeMatchingPairsAreRemoved() throws Exception {
		start(3);
		int covered = 0, a = -1, b = -1;
		// Finds a piece on layer 0 that is not free.
		while (Mahjong.layout[covered][2] != 0 || Mahjong.isFree(covered))
			covered++;
		for (int i = 0; i < 72 && b < 0; i++)
			for (int j = 0; j < 72; j++)
				if (Mahjong.isFree(i) && Mahjong.isFree(j) && Mahjong.layout[i][3] != Mahjong.layout[j][3]) {
					a = i;
					b = j;
					break;
				}
		go(covered);
		key(Canvas.FIRE);
		assertEquals(-1, get("selected"));
		go(a);
		key(Canvas.FIRE);
		assertEquals(a, get("selected"));
		go(b);
		key(Canvas.FIRE);
		// The mismatched piece is refused and the first selection is kept.
		assertEquals(b, get("refused"));
		assertEquals(a, get("selected"));
		go(a);
		key(Canvas.FIRE);
		// Pressing fire on the selected piece again clears the selection.
		assertEquals(-1, get("selected"));
		assertEquals(0, Mahjong.removedCount());
		int[] pair = Mahjong.findPair();
		go(pair[0]);
		key(Canvas.FIRE);
		go(pair[1]);
		key(Canvas.FIRE);
		assertEquals(2, Mahjong.removedCount());
		assertEquals(10, Mahjong.score);
		assertEquals(1, Mahjong.moves);
	}

	@Test
	public void freeMeansUncoveredWithOneSideOpen() {
		// a row of three under one piece lying half across the first two, and one apart
		Mahjong.layout = new byte[][] { { 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 0 }, { 4, 0, 0, 0, 0 }, { 1, 0, 1, 0, 0 },
				{ 7, 1, 0, 0, 0 } };
		Mahjong.pieceNumber = 5;
		boolean[] free = { false, false, true, true, true };
		for (int i = 0; i < 5; i++)
			assertEquals(free[i], Mahjong.isFree(i));
		// Once piece 3 is marked removed, piece 0 has its left side open, piece 1 stays blocked
		// between 0 and 2, and the removed piece counts as not free.
		Mahjong.layout[3][4] = 1;
		assertTrue(Mahjong.isFree(0));
		assertFalse(Mahjong.isFree(1));
		assertFalse(Mahjong.isFree(3));
	}

	@Test
	public void hintShowsAPairAndUndoPutsItBack() throws Exception {
		start(2);
		key(GameCanvas.keySoftLeft);
		int a = get("hintA"), b = get("hintB");
		assertEquals(1, Mahjong.hints);
		assertTrue(Mahjong.isFree(a) && Mahjong.isFree(b));
		assertEquals(Mahjong.layout[a][3], Mahjong.layout[b][3]);
		go(a);
		key(Canvas.FIRE);
		go(b);
		key(Canvas.FIRE);
		assertEquals(2, Mahjong.removedCount());
		key(Canvas.KEY_STAR);
		assertEquals(0, Mahjong.removedCount());
		assertEquals(1, Mahjong.undoCount);
		assertEquals(0, Mahjong.score);
		assertTrue(Mahjong.isFree(a) && Mahjong.isFree(b));
	}

	@Test
	public void shuffleKeepsThePairs() {
		start(1);
		for (int i = 0; i < 10; i++) {
			int[] p = Mahjong.findPair();
			assertTrue(Mahjong.removePair(p[0], p[1]));
		}
		byte[][] before = new byte[144][];
		int[] count = new int[36];
		for (int i = 0; i < 144; i++) {
			before[i] = (byte[]) Mahjong.layout[i].clone();
			// Counts faces over the pieces still on the board only.
			count[before[i][3]] += 1 - before[i][4];
		}
		Mahjong.shuffle();
		assertEquals(1, Mahjong.shuffles);
		for (int i = 0; i < 144; i++) {
			// Removed pieces keep their flag and face, while the remaining faces are only
			// reordered, so every count returns to zero.
			assertEquals(before[i][4], Mahjong.layout[i][4]);
			if (1 == before[i][4])
				assertEquals(before[i][3], Mahjong.layout[i][3]);
			count[Mahjong.layout[i][3]] -= 1 - before[i][4];
		}
		assertArrayEquals(new int[36], count);
		assertNotNull(Mahjong.findPair());
	}

	@Test
	public void noPairLeftShufflesOrLoses() throws Exception {
		stuck(4);
		assertEquals(1, get("state"));
		assertFalse(m.canPause());
		key(GameCanvas.keySoftLeft);
		assertEquals(1, Mahjong.shuffles);
		assertEquals(0, get("state"));
		assertNotNull(Mahjong.findPair());

		// A started level must be cleared when the game ends, so it is set to 3 first.
		GMIDlet.resetProgress(2);
		GMIDlet.startedLevels[2] = 3;
		stuck(4);
		// The right soft key gives up the stuck game: play ends, the score is ranked and saved,
		// and the started level is reset.
		key(GameCanvas.keySoftRight);
		assertEquals(3, get("state"));
		assertTrue(GMIDlet.hasRanking[2]);
		assertTrue(GMIDlet.savedScores[2] > 50);
		assertEquals(0, GMIDlet.startedLevels[2]);
		key(Canvas.FIRE);
		assertEquals(GameMenu.modeSelect, m.getMenuMode());

		// a pair lying on itself: no shuffle frees it
		stuck(2);
		key(GameCanvas.keySoftLeft);
		assertEquals(3, get("state"));
	}

	@Test
	public void clearedBoardWinsRanksAndSaves() throws Exception {
		GMIDlet.resetProgress(2);
		start(3);
		GMIDlet.startedLevels[2] = 3;
		clear(3);
		assertEquals(2, get("state"));
		assertFalse(m.canPause());
		assertEquals(0, GMIDlet.startedLevels[2]);
		int ranking = GMIDlet.savedScores[2];
		assertTrue(ranking > 50);
		GMIDlet.savedScores[2] = 0;
		GMIDlet.startedLevels[2] = 1;
		GMIDlet.loadRecord(1);
		assertEquals(ranking, GMIDlet.savedScores[2]);
		assertEquals(0, GMIDlet.startedLevels[2]);
		key(Canvas.FIRE);
		assertEquals(GameMenu.modeSelect, m.getMenuMode());
	}

	@Test
	public void saveAndQuitThenContinue() throws Exception {
		start(2);
		int[] p = Mahjong.findPair();
		go(p[0]);
		key(Canvas.FIRE);
		go(p[1]);
		key(Canvas.FIRE);
		// The sleep makes at least 30 milliseconds of play time before the pause.
		Thread.sleep(30);
		key(0);
		m.pause();
		key(Canvas.FIRE);
		long elapsed = Mahjong.elapsed;
		assertTrue(elapsed >= 30);
		GMIDlet.saveRecord(1);
		m.close();
		byte[][] layout = Mahjong.layout;
		// Wipes the static game state so the checks below can only pass by restoring record 1.
		Mahjong.layout = new byte[0][5];
		Mahjong.score = Mahjong.moves = Mahjong.pieceNumber = 0;
		Mahjong.elapsed = 0;
		Mahjong.removedPieces = new int[144];
		GMIDlet.loadRecord(1);
		start(0);
		// Mode 2 boards hold 108 pieces.
		assertEquals(108, Mahjong.pieceNumber);
		for (int i = 0; i < 108; i++)
			assertArrayEquals(layout[i], Mahjong.layout[i]);
		assertEquals(10, Mahjong.score);
		assertEquals(1, Mahjong.moves);
		assertEquals(elapsed, Mahjong.elapsed);
		// Undo still works after the restore, putting the saved pair back.
		key(Canvas.KEY_STAR);
		assertEquals(0, Mahjong.removedCount());
	}

	@Test
	public void tutorialWalksThroughItsTextsBackToTheMenu() {
		start(5);
		int n = 0;
		// Fire and the left soft key alternate until the tutorial returns to the menu; the press
		// count must equal the number of its texts.
		for (; n < 20 && 0 == m.getMenuMode(); n++)
			key(0 == n % 2 ? Canvas.FIRE : GameCanvas.keySoftLeft);
		assertEquals(GameMenu.modeSelect, m.getMenuMode());
		assertEquals(GMIDlet.texts[27].length, n);
		assertTrue(Mahjong.removedCount() > 0);
	}
}
