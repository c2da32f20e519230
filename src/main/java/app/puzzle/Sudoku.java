package app.puzzle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Sudoku game of the pack. GMIDlet keeps the running game in the static fields: level,
 * hints, completed, elapsed and board in record 3, givens (the puzzle's given numbers, 0 for an
 * open cell) in record 1. A board cell holds its number in bits 0-3 and the pencil notes for 1..9
 * in bits 4-12.
 */
public final class Sudoku implements Renderable {
	public static int level, hints;
	public static boolean completed;
	public static long elapsed;
	public static int[] board = new int[81];
	public static int[] givens = new int[81];

	// given cells of a new puzzle for easy, medium and hard
	private static final int[] CLUES = { 0, 38, 32, 26 };

	private static final int LOADING = 0, PLAYING = 1, WON = 2, LOST = 3, TUTORIAL = 4;

	private int phase, mode, menuMode;
	private int width, height;
	/**
	 * 40 is the middle cell, row 4 and column 4.
	 */
	private int cursor = 40;
	private int step;
	private boolean pencil, paused;
	private long lastTick;
	private int[] grid, clue, solution;
	private final Random random = new Random();

	public int getMenuMode() { return menuMode; }

	/** mode is the Sudoku menu entry: 0 continue, 1 easy, 2 medium, 3 hard, 5 tutorial. */
	public void open(int width, int height, int mode) {
		this.width = width;
		this.height = height;
		this.mode = mode;
		phase = LOADING;
		// the pack shows its loader while the puzzle is made in the first update
		menuMode = GameMenu.modeLoading;
	}

	/** Takes this frame's key, as GameCanvas passes it. */
	public void setKey(int key) {
		if (0 == key || paused || LOADING == phase)
			return;
		if (PLAYING == phase) {
			play(key);
			return;
		}
		GameMenu.scrollPages(key);
		// fire confirms a text as the left soft key does, as in the other two games
		boolean ok = key == GameCanvas.keySoftLeft || key == Canvas.FIRE;
		if (TUTORIAL == phase && ok && ++step < GMIDlet.texts[28].length) {
			showStep();
		}
		else if (ok || (TUTORIAL == phase && key == GameCanvas.keySoftRight)) {
			menuMode = GameMenu.modeSelect;
		}
	}

	/**
	 * The arrows wrap around: up from the top row lands on the bottom row of the same column, and
	 * left from the first column lands on the last column of the same row.
	 */
	private void play(int key) {
		if (key == Canvas.UP)
			cursor = (cursor + 72) % 81;
		else if (key == Canvas.DOWN)
			cursor = (cursor + 9) % 81;
		else if (key == Canvas.LEFT)
			cursor = cursor / 9 * 9 + (cursor + 8) % 9;
		else if (key == Canvas.RIGHT)
			cursor = cursor / 9 * 9 + (cursor + 1) % 9;
		else if (key == GameCanvas.keySoftLeft || key == Canvas.KEY_POUND) {
			pencil = !pencil;
			softkeys();
		}
		else if (key == Canvas.KEY_STAR)
			hint();
		else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
			enter(key - Canvas.KEY_NUM0);
	}

	/** Writes d (0 clears) in the cursor cell, or with the pencil toggles the note d. */
	private void enter(int d) {
		// Given cells never change.
		if (0 != clue[cursor])
			return;
		if (0 == d)
			grid[cursor] = 0;
		else if (pencil) {
			// Notes go only into a cell without a number; note d is bit 3 + d, so note 1 is bit 4
			// and note 9 is bit 12.
			if (0 == (grid[cursor] & 15))
				grid[cursor] ^= 1 << (3 + d);
		}
		else {
			// The plain number replaces the whole cell, so the cell's notes are dropped.
			grid[cursor] = d;
			if (clashes(grid, cursor))
				GMIDlet.vibrate(true);
			checkEnd();
		}
	}

	/** Fills or corrects one cell: the cursor cell if it is open or wrong, else the first wrong, else the first open. */
	private void hint() {
		int i = cursor;
		// An open cursor cell has 0 in its low bits, which never equals its solution, so it is the
		// one that gets filled.
		if ((grid[i] & 15) == solution[i]) {
			// Stops at the first cell that holds a wrong number; open cells are passed over.
			for (i = 0; i < 81 && (0 == (grid[i] & 15) || (grid[i] & 15) == solution[i]); i++);
			if (81 == i)
				for (i = 0; i < 81 && 0 != (grid[i] & 15); i++);
		}
		// Every cell is filled and right, so there is nothing to hint.
		if (81 == i)
			return;
		// Writing the solution also drops any notes the cell had.
		grid[i] = solution[i];
		cursor = i;
		hints++;
		checkEnd();
	}

	/** A full grid ends the game: won without a clash, lost with one. */
	private void checkEnd() {
		boolean won = true;
		for (int i = 0; i < 81; i++) {
			// Any open cell means the game goes on.
			if (0 == (grid[i] & 15))
				return;
			// The grid counts as won when nothing clashes, even if it differs from the stored
			// solution.
			won &= !clashes(grid, i);
		}
		// The tutorial grid is never scored or saved.
		if (TUTORIAL == phase)
			return;
		completed = true;
		GMIDlet.updateProgress(1, won, elapsed);
		GMIDlet.startedLevels[1] = 0;
		GMIDlet.saveRecord(1);
		phase = won ? WON : LOST;
		GameMenu.setPagedText(GMIDlet.texts[won ? 23 : 26][0], true);
		GameMenu.setSoftkeys(0, -1);
	}

	/** True when the number in cell i is also in its row, column or box. */
	static boolean clashes(int[] g, int i) {
		// Only the number counts; note bits are masked off.
		int d = g[i] & 15;
		if (0 == d)
			return false;
		// r is the row's first cell, c the column, and b the box's top-left cell. For i = 50 that
		// gives r = 45, c = 5 and b = 30.
		int r = i / 9 * 9, c = i % 9, b = i / 27 * 27 + c / 3 * 3;
		for (int k = 0; k < 9; k++) {
			// j3 walks the 3 by 3 box from b, three cells per row.
			int j = r + k, j2 = k * 9 + c, j3 = b + k / 3 * 9 + k % 3;
			if ((j != i && (g[j] & 15) == d) || (j2 != i && (g[j2] & 15) == d) || (j3 != i && (g[j3] & 15) == d))
				return true;
		}
		return false;
	}

	/**
	 * Counts the solutions of g (0 for an open cell) up to limit, trying the most constrained cell
	 * first. When the limit is reached g is left holding the last solution found. With shuffle
	 * the numbers are tried from a random start, which makes a random full grid of an empty one.
	 */
	int solve(int[] g, int limit, boolean shuffle) {
		// g must hold only numbers from 0 to 9 with no note bits, because each value is used as a
		// shift count below.
		int best = -1, bestFree = 0, bestCount = 10;
		// The scan stops early at a cell with one candidate or none, since no cell can be more
		// constrained.
		for (int i = 0; i < 81 && bestCount > 1; i++) {
			if (0 != g[i])
				continue;
			// Bits 1 to 9 are set. An open neighbour clears only bit 0, which is never read.
			int free = 0x3FE;
			int r = i / 9 * 9, c = i % 9, b = i / 27 * 27 + c / 3 * 3;
			for (int k = 0; k < 9; k++)
				free &= ~(1 << g[r + k] | 1 << g[k * 9 + c] | 1 << g[b + k / 3 * 9 + k % 3]);
			int n = 0;
			for (int d = 1; d <= 9; d++)
				n += free >> d & 1;
			if (n < bestCount) {
				best = i;
				bestFree = free;
				bestCount = n;
			}
		}
		// With no open cell left, the grid is one solution. It is not checked for clashes.
		if (best < 0)
			return 1;
		int found = 0;
		int start = shuffle ? random.nextInt(9) : 0;
		for (int k = 0; k < 9; k++) {
			// The numbers are tried from start + 1 with wrap-around, so start 4 tries 5 to 9 and
			// then 1 to 4.
			int d = (start + k) % 9 + 1;
			if (0 == (bestFree >> d & 1))
				continue;
			g[best] = d;
			// Only the part of the limit still unused is passed down.
			found += solve(g, limit - found, shuffle);
			// Returns before the cell is cleared, so g keeps the solution found.
			if (found >= limit)
				return found;
		}
		// The cell is opened again on backtrack, so a grid that fails the limit comes back as it
		// was passed in.
		g[best] = 0;
		return found;
	}

	/** A new puzzle in clue and grid with one solution and, where cells can be opened, count given cells. */
	private void newPuzzle(int count) {
		solution = new int[81];
		// Filling an empty grid with shuffled numbers gives a random full solution.
		solve(solution, 1, true);
		System.arraycopy(solution, 0, clue, 0, 81);
		int[] order = new int[81];
		for (int i = 0; i < 81; i++)
			order[i] = i;
		// opens the cells in a random order, keeping a cell whose opening allows a second solution
		for (int n = 81, left = 81; n > 0 && left > count; n--) {
			int k = random.nextInt(n), i = order[k];
			// The last unvisited cell takes the picked one's place, so each cell is tried once.
			order[k] = order[n - 1];
			clue[i] = 0;
			// solve can leave its grid filled when it reaches the limit, so it works on a copy and
			// clue stays untouched.
			int[] t = new int[81];
			System.arraycopy(clue, 0, t, 0, 81);
			if (1 == solve(t, 2, false))
				left--;
			else
				clue[i] = solution[i];
		}
		System.arraycopy(clue, 0, grid, 0, 81);
	}

	/** The first update makes the puzzle (new, continued or the tutorial's) behind the loader. */
	public void update() {
		GMIDlet.vibrate(false);
		if (LOADING == phase) {
			// Tutorial: it uses its own grid and clue arrays and the easy clue count.
			if (5 == mode) {
				// the saved game is read back from record 3 on continue, so only board and givens must stay
				hints = 0;
				elapsed = 0;
				grid = new int[81];
				clue = new int[81];
				newPuzzle(CLUES[1]);
				phase = TUTORIAL;
				showStep();
			}
			else {
				if (0 == mode) {
					GMIDlet.loadRecord(3);
					// grid and clue are the static arrays themselves, so play writes straight into
					// what close() saves.
					grid = board;
					clue = givens;
					solution = new int[81];
					System.arraycopy(clue, 0, solution, 0, 81);
					// Puzzles are made with one solution, so solving the givens gives back that
					// solution.
					solve(solution, 1, false);
				}
				else {
					level = mode;
					hints = 0;
					completed = false;
					elapsed = 0;
					// board and grid are one array, and newPuzzle writes the new givens into
					// givens.
					board = grid = new int[81];
					clue = givens;
					newPuzzle(CLUES[level]);
				}
				phase = PLAYING;
				softkeys();
			}
			menuMode = 0;
			GameMenu.playMusic(2);
			// The time spent making the puzzle is not counted in elapsed.
			lastTick = System.currentTimeMillis();
			return;
		}
		tick();
	}

	private void tick() {
		long now = System.currentTimeMillis();
		if (PLAYING == phase && !paused)
			elapsed += now - lastTick;
		// lastTick always moves forward, so paused or non-playing time is never added later.
		lastTick = now;
	}

	private void softkeys() {
		GameMenu.setSoftkeys(pencil ? 5 : 6, 4);
	}

	/** Shows tutorial text step and plays on the demo grid what it tells of. */
	private void showStep() {
		GameMenu.setPagedText(GMIDlet.texts[28][step], true);
		GameMenu.setSoftkeys(0, 1);
		switch (step) {
			case 1:
				// The demo starts at the first open cell.
				for (cursor = 0; 0 != grid[cursor]; cursor++);
				break;
			case 2:
				enter(solution[cursor]);
				break;
			case 3:
				for (cursor++; 0 != grid[cursor]; cursor++);
				// the first number that clashes in this cell
				int d = 0;
				// The numbers are tried from 1 until one clashes; if none does, 9 is entered.
				do
					grid[cursor] = ++d;
				while (!clashes(grid, cursor) && d < 9);
				grid[cursor] = 0;
				enter(d);
				break;
			case 4:
				for (cursor++; 0 != grid[cursor]; cursor++);
				pencil = true;
				enter(solution[cursor]);
				// The second note is the next number, with 9 wrapping round to 1.
				enter(solution[cursor] % 9 + 1);
				pencil = false;
				break;
			case 5:
				// The cursor cell holds only notes here, so the hint fills it.
				hint();
				break;
		}
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		GameMenu.drawBackground(g);
		if (LOADING == phase)
			return;
		BitmapFont font = GameMenu.font, small = GameMenu.smallFont;
		int top = small.lineHeight + 4;
		// The cell size fits nine cells across the width and into the height below the status
		// line, leaving 24 pixels for the notes line. At 176 by 208 with top 14 that is min(19,
		// 18) = 18.
		int cs = Math.min((width - 2) / 9, (height - top - 24) / 9);
		int gx = (width - 9 * cs) / 2, gy = top;

		// status line: level, time, hints
		GameMenu.drawTranslucent(g, 0, 0, width, top - 1);
		long s = elapsed / 1000;
		// For example, 125 s shows as 2:05.
		String time = s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
		GameMenu.drawText(small, g, GMIDlet.texts[3][TUTORIAL == phase ? 5 : level], 2, 2, Graphics.TOP | Graphics.LEFT);
		GameMenu.drawText(small, g, time, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
		GameMenu.drawText(small, g, GMIDlet.texts[11][2] + " " + hints, width - 2, 2, Graphics.TOP | Graphics.RIGHT);

		for (int i = 0; i < 81; i++) {
			int x = gx + i % 9 * cs, y = gy + i / 9 * cs;
			int d = grid[i] & 15;
			// Given cells are grey, clashing cells red and the other cells white.
			g.setColor(0 != clue[i] ? 0xD8D8D8 : clashes(grid, i) ? 0xFF8080 : 0xFFFFFF);
			g.fillRect(x, y, cs, cs);
			if (0 != d)
				GameMenu.drawText(font, g, String.valueOf(d), x + cs / 2 + 1, y + (cs - font.lineHeight) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
			else {
				g.setColor(0x404040);
				for (d = 1; d <= 9; d++)
					if (0 != (grid[i] >> (3 + d) & 1))
						g.fillRect(x + 2 + (d - 1) % 3 * (cs - 3) / 3 + (cs - 3) / 6 - 1, y + 2 + (d - 1) / 3 * (cs - 3) / 3 + (cs - 3) / 6 - 1, 2, 2);
			}
		}
		for (int k = 0; k <= 9; k++) {
			// Every third line is black and drawn twice as thick to mark the boxes.
			g.setColor(0 == k % 3 ? 0x000000 : 0x909090);
			g.drawLine(gx + k * cs, gy, gx + k * cs, gy + 9 * cs);
			g.drawLine(gx, gy + k * cs, gx + 9 * cs, gy + k * cs);
			if (0 == k % 3) {
				g.drawLine(gx + k * cs + 1, gy, gx + k * cs + 1, gy + 9 * cs);
				g.drawLine(gx, gy + k * cs + 1, gx + 9 * cs, gy + k * cs + 1);
			}
		}
		int cx = gx + cursor % 9 * cs, cy = gy + cursor / 9 * cs;
		g.setColor(0xFF9900);
		g.drawRect(cx, cy, cs, cs);
		g.drawRect(cx + 1, cy + 1, cs - 2, cs - 2);

		// the notes of the cursor cell, written out below the grid
		StringBuffer notes = new StringBuffer();
		for (int d = 1; d <= 9; d++)
			if (0 != (grid[cursor] >> (3 + d) & 1))
				notes.append(d).append(' ');
		GameMenu.drawText(small, g, notes.toString(), width / 2, gy + 9 * cs + 4, Graphics.TOP | Graphics.HCENTER);

		// the bubble points at the cursor cell when it is in the lower half, else sits at the bottom
		if (PLAYING != phase)
			GameMenu.drawTextBubble(g, cy > height / 2 ? cx + cs / 2 : width / 2, cy > height / 2 ? cy : height - 4);
	}

	/** Keeps a running game for continue; the tutorial keeps nothing. */
	public void close() {
		if (5 != mode && LOADING != phase)
			GMIDlet.saveRecord(3);
	}

	public void pause() {
		// The time up to the pause still counts.
		tick();
		paused = true;
	}

	public void resume() {
		paused = false;
		// Restarting from now leaves the paused time out of elapsed.
		lastTick = System.currentTimeMillis();
		if (PLAYING == phase)
			softkeys();
	}

	public boolean canPause() { return PLAYING == phase; }
	public boolean isLooping() { return true; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getX() { return 0; }
	public int getY() { return 0; }
}
