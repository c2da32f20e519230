/*
 * Plays Sudoku through the calls the canvas makes: after open the game reports modeLoading until
 * its first update, then takes one key per update. board and givens are static arrays of 81 cells,
 * row by row. Each cell holds a digit 1 to 9, 0 for empty, or note bits 1 << (digit + 3). The test
 * tracks the cursor itself in pos, starting from the centre cell 40, and go() moves it with DOWN
 * and RIGHT presses. Static level, hints, elapsed time and scores carry over between tests.
 */
package app.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Sudoku as GameCanvas does: open, then each frame setKey(key), getMenuMode, update. */
public class SudokuTest {
	private Sudoku s;
	private int pos;

	@BeforeClass
	public static void boot() throws Exception {
		PackGames.boot();
	}

	/**
	 * Modes 1 to 3 start a level, 0 continues the saved game and 5 opens the tutorial; the first
	 * update after open ends the loading state.
	 */
	private void start(int mode) {
		s = new Sudoku();
		s.open(176, 208, mode);
		assertEquals(GameMenu.modeLoading, s.getMenuMode());
		s.update();
		assertEquals(0, s.getMenuMode());
		pos = 40;
	}

	private void key(int k) {
		s.setKey(k);
		s.update();
	}

	/**
	 * DOWN adds 9 modulo 81, and RIGHT steps along the row, wrapping from column 8 to column 0.
	 * From 40, cell 0 is therefore reached with five DOWN and five RIGHT presses.
	 */
	private void go(int cell) {
		while (pos / 9 != cell / 9) {
			key(Canvas.DOWN);
			pos = (pos + 9) % 81;
		}
		for (; pos != cell; pos = pos / 9 * 9 + (pos + 1) % 9)
			key(Canvas.RIGHT);
	}

	/**
	 * solve(grid, limit, flag) returns how many solutions it found, up to limit. A result of 1
	 * with limit 2 shows the givens have exactly one solution, and the second call on a fresh copy
	 * leaves that solution written into t.
	 */
	private int[] solution() {
		int[] t = (int[]) Sudoku.givens.clone();
		assertEquals(1, s.solve(t, 2, false));
		assertEquals(1, s.solve(t = (int[]) Sudoku.givens.clone(), 1, false));
		return t;
	}

	/** Writes the solution in every open cell, the last one wrong when lose. */
	private void fill(boolean lose) {
		int[] sol = solution();
		// last is the final open cell, the only one written wrong when lose is set; sol[i] % 9 + 1
		// always differs from sol[i], for example 9 becomes 1.
		int last = 80;
		while (0 != Sudoku.board[last])
			last--;
		for (int i = 0; i <= last; i++)
			if (0 == Sudoku.board[i]) {
				go(i);
				key(Canvas.KEY_NUM0 + (lose && i == last ? sol[i] % 9 + 1 : sol[i]));
			}
	}

	private int count(int[] g) {
		int n = 0;
		for (int i = 0; i < 81; i++)
			n += 0 != g[i] ? 1 : 0;
		return n;
	}

	@Test
	public void levelsStartValidPuzzlesWithFixedGivens() {
		// 82 is above any count for an 81-cell grid, so level 1 always passes this check. Each
		// later level must have fewer givens than the one before, and every puzzle must have
		// exactly one solution and start with the board equal to its givens.
		int before = 82;
		for (int level = 1; level <= 3; level++) {
			start(level);
			assertEquals(level, Sudoku.level);
			solution();
			assertArrayEquals(Sudoku.givens, Sudoku.board);
			assertTrue(count(Sudoku.givens) < before);
			before = count(Sudoku.givens);
		}
		int given = 0;
		while (0 == Sudoku.givens[given])
			given++;
		// A given cell keeps its digit through a different digit, a clear (0), pound, and the
		// different digit again.
		go(given);
		int v = Sudoku.board[given];
		key(Canvas.KEY_NUM0 + v % 9 + 1);
		key(Canvas.KEY_NUM0);
		key(Canvas.KEY_POUND);
		key(Canvas.KEY_NUM0 + v % 9 + 1);
		assertEquals(v, Sudoku.board[given]);
	}

	@Test
	public void keysMoveWriteClearAndShowClashes() {
		start(1);
		int[] sol = solution();
		int open = 0;
		// Finds an open cell whose right-hand neighbour in the same row is filled; writing that
		// neighbour's digit then makes a row clash.
		while (0 != Sudoku.board[open] || open % 9 == 8 || 0 == Sudoku.board[open + 1])
			open++;
		go(open);
		key(Canvas.KEY_NUM0 + Sudoku.board[open + 1]);
		assertEquals(Sudoku.board[open + 1], Sudoku.board[open]);
		assertTrue(Sudoku.clashes(Sudoku.board, open));
		key(Canvas.KEY_NUM0);
		assertEquals(0, Sudoku.board[open]);
		key(Canvas.KEY_NUM0 + sol[open]);
		assertEquals(sol[open], Sudoku.board[open]);
		assertFalse(Sudoku.clashes(Sudoku.board, open));
		key(Canvas.KEY_NUM0);
		// The left soft key switches to notes, so 3 and 7 set bits 1 << 6 and 1 << 10 on the
		// cleared cell.
		key(GameCanvas.keySoftLeft);
		key(Canvas.KEY_NUM3);
		key(Canvas.KEY_NUM7);
		assertEquals(1 << 6 | 1 << 10, Sudoku.board[open]);
	}

	@Test
	public void hintFillsOrCorrectsOneCellAndCounts() {
		start(2);
		int[] sol = solution();
		int open = 0;
		while (0 != Sudoku.board[open])
			open++;
		go(open);
		// The cell first gets a wrong digit. The first hint corrects it without changing how many
		// cells are filled, the second fills one more cell, and afterwards every filled cell
		// matches the solution.
		key(Canvas.KEY_NUM0 + sol[open] % 9 + 1);
		int filled = count(Sudoku.board);
		key(Canvas.KEY_STAR);
		assertEquals(sol[open], Sudoku.board[open]);
		assertEquals(1, Sudoku.hints);
		key(Canvas.KEY_STAR);
		assertEquals(filled + 1, count(Sudoku.board));
		assertEquals(2, Sudoku.hints);
		for (int i = 0; i < 81; i++)
			assertTrue(0 == Sudoku.board[i] || sol[i] == Sudoku.board[i]);
	}

	@Test
	public void fullRightGridWinsAndRanks() {
		GMIDlet.resetProgress(1);
		start(3);
		// startedLevels[1] is set as if a game were saved. Finishing clears it, and the level-3
		// win scores 85, which is written to record 1 as the reload shows.
		GMIDlet.startedLevels[1] = 1;
		fill(false);
		assertTrue(Sudoku.completed);
		assertEquals(0, GMIDlet.startedLevels[1]);
		assertEquals(85, GMIDlet.savedScores[1]);
		assertFalse(s.canPause());
		GMIDlet.savedScores[1] = 0;
		GMIDlet.loadRecord(1);
		assertEquals(85, GMIDlet.savedScores[1]);
		key(GameCanvas.keySoftLeft);
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
	}

	@Test
	public void fullWrongGridIsLost() {
		GMIDlet.resetProgress(1);
		start(1);
		GMIDlet.startedLevels[1] = 3;
		fill(true);
		assertTrue(Sudoku.completed);
		assertEquals(0, GMIDlet.startedLevels[1]);
		// A full grid with one wrong cell still counts as completed. It scores 57 from a fresh
		// start and clears the saved-game marker.
		assertEquals(57, GMIDlet.savedScores[1]);
		key(Canvas.FIRE);
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
	}

	@Test
	public void saveAndQuitThenContinue() throws Exception {
		start(2);
		int open = 80, given = 0;
		while (0 != Sudoku.board[open])
			open--;
		while (0 == Sudoku.givens[given])
			given++;
		// In notes mode the 5 at the open cell is stored as note bit 1 << 8. The star pressed on a
		// given cell counts as one hint, the value read back below.
		key(GameCanvas.keySoftLeft);
		go(open);
		key(Canvas.KEY_NUM5);
		go(given);
		key(Canvas.KEY_STAR);
		Thread.sleep(30);
		// The sleep followed by an empty frame makes elapsed at least 30 ms.
		key(0);
		// pause: keys do nothing, then save and quit keeps record 1 and the game
		s.pause();
		key(Canvas.KEY_NUM4);
		assertEquals(1 << 8, Sudoku.board[open]);
		GMIDlet.saveRecord(1);
		s.close();
		// board keeps the old array and the statics are zeroed, so whatever start(0) shows after
		// loadRecord(1) must come from the stores.
		int[] board = Sudoku.board, givens = (int[]) Sudoku.givens.clone();
		long elapsed = Sudoku.elapsed;
		assertTrue(elapsed >= 30);
		Sudoku.level = Sudoku.hints = 0;
		Sudoku.elapsed = 0;
		Sudoku.board = new int[81];
		java.util.Arrays.fill(Sudoku.givens, 0);
		GMIDlet.loadRecord(1);
		start(0);
		assertArrayEquals(board, Sudoku.board);
		assertArrayEquals(givens, Sudoku.givens);
		assertEquals(2, Sudoku.level);
		assertEquals(1, Sudoku.hints);
		assertEquals(elapsed, Sudoku.elapsed);
		assertTrue(s.canPause());
	}

	@Test
	public void tutorialWalksThroughItsTextsAndKeepsTheSavedGame() {
		start(2);
		int[] board = Sudoku.board, givens = (int[]) Sudoku.givens.clone();
		// In mode 5 the tutorial pages through texts[28] with the left soft key and then returns
		// to selection. It leaves the board array, the givens and level 2 of the game opened
		// before it unchanged.
		start(5);
		assertFalse(s.canPause());
		for (int i = 0; i < GMIDlet.texts[28].length; i++) {
			assertEquals(0, s.getMenuMode());
			key(GameCanvas.keySoftLeft);
		}
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
		s.close();
		assertSame(board, Sudoku.board);
		assertArrayEquals(givens, Sudoku.givens);
		assertEquals(2, Sudoku.level);
	}

	@Test
	public void clashesInRowColumnAndBoxOnly() {
		// Cell 80 shares no row, column or box with cell 0, so its 5 does not clash. Cells 8, 72
		// and 20 share 0's row, column and box in turn: a digit 5 there clashes in both
		// directions, while the note bit for 5 does not.
		int[] g = new int[81];
		g[0] = 5;
		g[80] = 5 | 1 << 8;
		assertFalse(Sudoku.clashes(g, 0));
		for (int j : new int[] { 8, 72, 20 }) {
			g[j] = 5;
			assertTrue(Sudoku.clashes(g, 0));
			assertTrue(Sudoku.clashes(g, j));
			g[j] = 1 << 8;
			assertFalse(Sudoku.clashes(g, 0));
		}
	}

	@Test
	public void solverCountsSolutions() {
		// With the flag true and limit 2, an empty grid yields two solutions, and limit 1 fills it
		// completely; that full grid then has exactly one. Clearing cells 0 to 2 and copying cell
		// 2's digit into cell 9 puts that digit twice in row 1, so no solution remains.
		Sudoku game = new Sudoku();
		int[] g = new int[81];
		assertEquals(2, game.solve(g, 2, true));
		assertEquals(1, game.solve(g = new int[81], 1, true));
		assertEquals(1, game.solve(g.clone(), 2, false));
		g[0] = 0;
		g[1] = 0;
		int v = g[2];
		g[2] = 0;
		g[9] = v;
		assertEquals(0, game.solve(g, 2, false));
	}

	@Test
	public void record3RoundTrip() {
		// Record 3 stores Sudoku's level, hints, completed flag, elapsed time and board, notes
		// included; each value is set, saved, zeroed and loaded back.
		Sudoku.level = 3;
		Sudoku.hints = 7;
		Sudoku.completed = true;
		Sudoku.elapsed = 123456789L;
		Sudoku.board = new int[81];
		Sudoku.board[5] = 9;
		Sudoku.board[80] = 1 << 4 | 1 << 12;
		int[] board = Sudoku.board;
		assertTrue(GMIDlet.saveRecord(3));
		Sudoku.level = Sudoku.hints = 0;
		Sudoku.completed = false;
		Sudoku.elapsed = 0;
		Sudoku.board = new int[81];
		assertTrue(GMIDlet.loadRecord(3));
		assertEquals(3, Sudoku.level);
		assertEquals(7, Sudoku.hints);
		assertTrue(Sudoku.completed);
		assertEquals(123456789L, Sudoku.elapsed);
		assertArrayEquals(board, Sudoku.board);
	}
}
