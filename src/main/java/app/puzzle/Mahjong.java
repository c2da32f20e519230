package app.puzzle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Solitaire mahjong: stacked tiles cleared in pairs of the same face, two at a time, each free
 * (nothing on it and its left or right side open). GameCanvas.switchScreen creates it for the
 * Mahjong menu; open mode 0 continues the saved game, 1, 2 and 3 deal 144, 108 and 72 tiles, 5
 * is the tutorial.
 */
public final class Mahjong implements Renderable {

// Saved as record 4 by GMIDlet
	public static int score, moves, hints, pieceNumber, undoCount, shuffles;
	public static long elapsed;
	// One row per piece: column and row in half tiles, layer, face, 1 once removed.
	public static byte[][] layout = new byte[0][5];
// Saved with record 1: the pieces in the order they were removed, read back by undo.
	public static int[] removedPieces = new int[144];

	// Layouts of 144, 108 and 72 tiles as blocks { layer, column, row, columns, rows } in half
	// tiles, so a block can sit half a tile across the ones below.
	private static final byte[][][] shapes = {
		{ { 0, 2, 0, 12, 1 }, { 0, 6, 2, 8, 1 }, { 0, 4, 4, 10, 1 }, { 0, 2, 6, 12, 1 }, { 0, 2, 8, 12, 1 },
		  { 0, 4, 10, 10, 1 }, { 0, 6, 12, 8, 1 }, { 0, 2, 14, 12, 1 }, { 0, 0, 7, 1, 1 }, { 0, 26, 7, 2, 1 },
		  { 1, 8, 2, 6, 6 }, { 2, 10, 4, 4, 4 }, { 3, 12, 6, 2, 2 }, { 4, 13, 7, 1, 1 } },
		{ { 0, 0, 0, 10, 6 }, { 1, 2, 2, 8, 4 }, { 2, 4, 4, 6, 2 }, { 3, 6, 5, 4, 1 } },
		{ { 0, 0, 0, 8, 5 }, { 1, 2, 1, 6, 4 }, { 2, 4, 3, 4, 2 } }
	};

	// Faces 0-26 are three suits of 1 to 9, 27-30 the winds, 31-33 the dragons, 34 flower, 35
	// season. A layout uses the first pieces/4 faces, four of each.
	private static final String winds = "ESWN";
	private static final int[] suitColors = { 0xd02020, 0x108010, 0x2040d0 };
	private static final int[] suitFaces = { 0xffc0c0, 0xc0f0c0, 0xc0d0ff };

	// states
	private static final int PLAY = 0, STUCK = 1, WON = 2, LOST = 3, TUTORIAL = 4;
	private static final int pairScore = 10;

	private static final Random random = new Random();

	private int width, height;
	private int state;
	private int menuMode;
	private boolean paused;
	private long lastTime;
	private int ticks;

	// board geometry in pixels and half tiles
	private int tileW, tileH, depth, originX, originY, spanX, spanY;
	private int[] order;

	// cursor cell in half tiles (even values), selected piece, hint pair and refused piece
	private int cursorX, cursorY;
	private int selected = -1;
	private int hintA = -1, hintB = -1, hintTicks;
	private int refused = -1, refusedTicks;

	// tutorial: the text of texts[27] shown and the page of it
	private int step, page, pageCount;

	public int getMenuMode() {
		return menuMode;
	}

	/** mode is the menu entry (0 continue, 1-3 tiles, 5 tutorial). */
	public void open(int width, int height, int mode) {
		this.width = width;
		this.height = height;
		menuMode = 0;
		if (5 == mode) {
			newGame(3);
			build();
			state = TUTORIAL;
			step = -1;
			nextStep();
			GameMenu.setSoftkeys(0, 1);
		} else {
			if (0 != mode || !GMIDlet.loadRecord(4) || 0 == pieceNumber)
				newGame(0 == mode ? GMIDlet.startedLevels[2] : mode);
			build();
			state = PLAY;
			checkStuck();
		}
		GameMenu.playMusic(3);
		lastTime = System.currentTimeMillis();
	}

	/** Deals a new game of variant 1 (144 tiles), 2 (108) or 3 (72). */
	private void newGame(int variant) {
		// A variant outside 1-3, such as a 0 from startedLevels[2], deals the 144-tile layout.
		byte[][] shape = shapes[variant < 1 || variant > 3 ? 0 : variant - 1];
		int n = 0;
		for (int i = 0; i < shape.length; i++)
			n += shape[i][3] * shape[i][4];
		pieceNumber = n;
		layout = new byte[n][5];
		n = 0;
		for (int i = 0; i < shape.length; i++)
			for (int r = 0; r < shape[i][4]; r++)
				for (int c = 0; c < shape[i][3]; c++, n++) {
					layout[n][0] = (byte) (shape[i][1] + 2 * c);
					layout[n][1] = (byte) (shape[i][2] + 2 * r);
					layout[n][2] = shape[i][0];
					// n / 4 gives each face to four pieces in a row; deal spreads them, so only
					// the counts matter here.
					layout[n][3] = (byte) (n / 4);
				}
		score = moves = hints = undoCount = shuffles = 0;
		elapsed = 0;
		deal();
	}

	/**
	 * Gives the pieces on the board their faces, pair by pair, in an order in which they can all
	 * be removed: two free pieces are taken off at a time and get the next pair of faces, taken
	 * from those on the board.
	 */
	private static void deal() {
		// Only pieces on the board are dealt, so removed pieces keep their faces and undo after a
		// shuffle still puts back a matching pair.
		int n = 0;
		int[] faces = new int[pieceNumber];
		for (int i = 0; i < pieceNumber; i++)
			if (0 == layout[i][4])
				faces[n++] = layout[i][3];
		// sorted faces give pairs; the pairs are shuffled
		for (int i = 1; i < n; i++)
			for (int j = i; j > 0 && faces[j - 1] > faces[j]; j--) {
				int t = faces[j]; faces[j] = faces[j - 1]; faces[j - 1] = t;
			}
		// Pairs removed leave each face an even number of times, so after sorting, entries 2k and
		// 2k + 1 match. The pairs move as units: the even entries are swapped and each odd one is
		// copied from its partner.
		for (int i = n / 2 - 1; i > 0; i--) {
			int j = Math.abs(random.nextInt()) % (i + 1);
			int t = faces[2 * i]; faces[2 * i] = faces[2 * j]; faces[2 * j] = t;
			faces[2 * i + 1] = faces[2 * i];
			faces[2 * j + 1] = faces[2 * j];
		}
		int[] free = new int[pieceNumber];
		// Each try takes random free pairs off, marks them 2 and gives them the next pair of
		// faces, so playing the pairs in that order clears the board. A try stops early when fewer
		// than two pieces are free.
		for (int tries = 0; tries < 100; tries++) {
			int k = 0;
			for (; k < n; k += 2) {
				int f = 0;
				for (int i = 0; i < pieceNumber; i++)
					if (isFree(i))
						free[f++] = i;
				if (f < 2)
					break;
				int a = Math.abs(random.nextInt()) % f;
				// b comes from the other f - 1 indices: with f = 5 and a = 2, b = 2 maps to
				// free[3], so the two pieces always differ.
				int b = Math.abs(random.nextInt()) % (f - 1);
				b = free[b < a ? b : b + 1];
				a = free[a];
				layout[a][3] = layout[b][3] = (byte) faces[k];
				layout[a][4] = layout[b][4] = 2;
			}
			for (int i = 0; i < pieceNumber; i++)
				if (2 == layout[i][4])
					layout[i][4] = 0;
			// Pieces marked 2 are back on the board either way; after a failed try the next one
			// overwrites the faces given.
			if (k >= n)
				return;
		}
		// no order found: the faces are only mixed
		int k = 0;
		for (int i = 0; i < pieceNumber; i++)
			if (0 == layout[i][4])
				layout[i][3] = (byte) faces[k++];
	}

	/** A piece is free when it is on the board, nothing lies on it and its left or right is open. */
	static boolean isFree(int i) {
		byte[] p = layout[i];
		if (0 != p[4])
			return false;
		boolean left = false, right = false;
		for (int j = 0; j < pieceNumber; j++) {
			byte[] q = layout[j];
			// Coordinates are in half tiles and a tile is two each way, so pieces two or more rows
			// apart never touch. Pieces that deal marked 2 count as gone.
			if (j == i || 0 != q[4] || Math.abs(q[1] - p[1]) >= 2)
				continue;
			int dx = q[0] - p[0];
			// A higher piece overlapping by only half a tile still covers this one. A piece on the
			// same layer is a side neighbour only at exactly two half tiles, even when it is half
			// a row up or down.
			if (q[2] > p[2] && Math.abs(dx) < 2)
				return false;
			if (q[2] == p[2]) {
				left |= -2 == dx;
				right |= 2 == dx;
			}
		}
		return !(left && right);
	}

	/** A free pair of the same face as { a, b }, or null. */
	static int[] findPair() {
		for (int i = 0; i < pieceNumber; i++)
			if (isFree(i))
				for (int j = i + 1; j < pieceNumber; j++)
					if (layout[j][3] == layout[i][3] && isFree(j))
						return new int[] { i, j };
		return null;
	}

	/**
	 * Holds outside deal, where the mark is 0 or 1; the count is always even and is the next slot
	 * in removedPieces.
	 */
	static int removedCount() {
		int r = 0;
		for (int i = 0; i < pieceNumber; i++)
			r += layout[i][4];
		return r;
	}

	/** Takes a free matching pair off the board; anything else is refused with false. */
	static boolean removePair(int a, int b) {
		if (a == b || layout[a][3] != layout[b][3] || !isFree(a) || !isFree(b))
			return false;
		int r = removedCount();
		removedPieces[r] = a;
		removedPieces[r + 1] = b;
		layout[a][4] = layout[b][4] = 1;
		score += pairScore;
		moves++;
		return true;
	}

	/** Puts the last removed pair back. */
	static boolean undo() {
		int r = removedCount();
		if (r < 2)
			return false;
		// Moves are not taken back, only the score.
		layout[removedPieces[r - 1]][4] = layout[removedPieces[r - 2]][4] = 0;
		score -= pairScore;
		undoCount++;
		return true;
	}

	/** Deals the faces on the board again, keeping the pairs. */
	static void shuffle() {
		deal();
		shuffles++;
	}

	// Works out the board geometry and drawing order from layout and puts the cursor on top.
	private void build() {
		int maxZ = 0, top = 0;
		spanX = spanY = 0;
		for (int i = 0; i < pieceNumber; i++) {
			spanX = Math.max(spanX, layout[i][0] + 2);
			spanY = Math.max(spanY, layout[i][1] + 2);
			maxZ = Math.max(maxZ, layout[i][2]);
			// top ends as the first on-board piece of the highest layer, or stays 0 when no piece
			// is on the board.
			if (0 == layout[i][4] && (0 != layout[top][4] || layout[i][2] > layout[top][2]))
				top = i;
		}
		depth = 2;
		// Each layer draws depth pixels up and to the left. With width 176 and the 144-tile layout
		// (spanX 30, maxZ 4): (176 - 2 - 10) * 2 / 30 = 10 pixels a tile, and originX = (176 - 150
		// - 10) / 2 + 8 = 16, which leaves room for the top layer's shift.
		tileW = Math.min(18, (width - 2 - depth * (maxZ + 1)) * 2 / spanX);
		tileH = Math.min(tileW * 3 / 2 + 4, (height - 40 - depth * maxZ) * 2 / spanY);
		originX = (width - tileW * spanX / 2 - depth * (maxZ + 1)) / 2 + depth * maxZ;
		originY = 15 + depth * maxZ;
		// drawn from the lowest layer up, top to bottom, left to right
		order = new int[pieceNumber];
		for (int i = 0; i < pieceNumber; i++) {
			int j = i;
			// Layer, row and column are small non-negative bytes, so the keys order by layer, then
			// row, then column. A tile's edge reaches into the places right of and below it, and
			// the tiles there are drawn later and cover it.
			for (; j > 0 && orderKey(order[j - 1]) > orderKey(i); j--)
				order[j] = order[j - 1];
			order[j] = i;
		}
		// The cursor moves on even cells. An odd coordinate rounds up and stays inside the tile:
		// the top piece of the 144-tile layout at 13, 7 gives 14, 8.
		cursorX = layout[top][0] + (layout[top][0] & 1);
		cursorY = layout[top][1] + (layout[top][1] & 1);
		selected = hintA = hintB = refused = -1;
	}

	private static int orderKey(int i) {
		return (layout[i][2] << 16) + (layout[i][1] << 8) + layout[i][0];
	}

	/** The highest piece on the board covering the cell, or -1. */
	private int topAt(int x, int y) {
		int t = -1;
		for (int i = 0; i < pieceNumber; i++) {
			byte[] p = layout[i];
			if (0 == p[4] && p[0] <= x && x < p[0] + 2 && p[1] <= y && y < p[1] + 2 && (t < 0 || p[2] > layout[t][2]))
				t = i;
		}
		return t;
	}

	// Moves the cursor to the next cell with a piece; up and down take the nearest one in the row.
	private void moveCursor(int dx, int dy) {
		int x = cursorX + dx, y = cursorY + dy;
		for (; 0 <= x && x < spanX && 0 <= y && y < spanY; x += dx, y += dy) {
			// Up and down search the row sideways, d = 0, 2, 4..., left before right; left and
			// right test only the cell itself. With nothing found before the edge, the cursor
			// stays.
			for (int d = 0; d < (0 == dx ? spanX : 1); d += 2) {
				if (0 <= topAt(x - d, y)) {
					cursorX = x - d; cursorY = y;
					return;
				}
				if (0 <= topAt(x + d, y)) {
					cursorX = x + d; cursorY = y;
					return;
				}
			}
		}
	}

	// Selects the piece under the cursor, or removes it with the selected one.
	private void pick() {
		int t = topAt(cursorX, cursorY);
		if (t < 0)
			return;
		// Picking the selected piece again clears the selection; a free piece that does not match
		// is refused and the selection is kept.
		if (t == selected) {
			selected = -1;
		} else if (!isFree(t)) {
			refuse(t);
		} else if (selected < 0) {
			selected = t;
		} else if (removePair(selected, t)) {
			selected = hintA = hintB = -1;
			if (removedCount() == pieceNumber)
				finish(true);
			else
				checkStuck();
		} else {
			refuse(t);
		}
	}

	private void refuse(int t) {
		refused = t;
		refusedTicks = 6;
		GMIDlet.vibrate(true);
	}

	// Without a free pair the player is asked whether to shuffle.
	private void checkStuck() {
		if (removedCount() < pieceNumber && null == findPair()) {
			state = STUCK;
			selected = -1;
			GameMenu.setPagedText(GMIDlet.texts[11][7], true);
			GameMenu.setSoftkeys(0, 2);
		} else {
			state = PLAY;
			GameMenu.setSoftkeys(9, 4);
		}
	}

	// Ends the game: the ranking is updated and record 1 saved; no game is left to continue.
	private void finish(boolean won) {
		state = won ? WON : LOST;
		GMIDlet.updateProgress(2, won, elapsed);
		GMIDlet.startedLevels[2] = 0;
		GMIDlet.saveRecord(1);
		String[] info = GMIDlet.texts[11];
		GameMenu.setPagedText((won ? GMIDlet.texts[22][0] : GMIDlet.texts[25][0]) + "|" + info[0] + " " + time() + "|"
				+ info[3] + " " + score + "|" + info[5] + " " + shuffles, true);
		GameMenu.setSoftkeys(0, -1);
	}

	private void nextStep() {
		// While the text has pages left, the key only turns the page.
		if (pageCount > 0 && ++page < pageCount) {
			GameMenu.scrollPages(Canvas.FIRE);
			return;
		}
		// each text after the first shows a free pair, the one after removes it
		if (step >= 0 && null != findPair()) {
			if (hintA < 0) {
				int[] pair = findPair();
				hintA = pair[0];
				hintB = pair[1];
				// Integer.MAX_VALUE keeps update from clearing this hint; the next step removes
				// the pair.
				hintTicks = Integer.MAX_VALUE;
			} else {
				// taken off without a move, so the saved game's undo list stays as it is
				layout[hintA][4] = layout[hintB][4] = 1;
				hintA = hintB = -1;
			}
		}
		if (++step >= GMIDlet.texts[27].length) {
			menuMode = GameMenu.modeSelect;
			return;
		}
		String text = GMIDlet.texts[27][step];
		pageCount = GameMenu.paginate(text, 160, GameMenu.smallFont.lineHeight * 6, GameMenu.smallFont).length;
		page = 0;
		GameMenu.setPagedText(text, true);
	}

	public void setKey(int key) {
		if (paused || 0 == key)
			return;
		boolean ok = Canvas.FIRE == key || Canvas.KEY_NUM5 == key;
		switch (state) {
			case PLAY:
				if (Canvas.UP == key || Canvas.KEY_NUM2 == key)
					moveCursor(0, -2);
				if (Canvas.DOWN == key || Canvas.KEY_NUM8 == key)
					moveCursor(0, 2);
				if (Canvas.LEFT == key || Canvas.KEY_NUM4 == key)
					moveCursor(-2, 0);
				if (Canvas.RIGHT == key || Canvas.KEY_NUM6 == key)
					moveCursor(2, 0);
				if (ok)
					pick();
				if (GameCanvas.keySoftLeft == key) {
					int[] pair = findPair();
					if (null != pair) {
						hintA = pair[0];
						hintB = pair[1];
						hintTicks = 30;
						hints++;
					}
				}
				// the pair put back was free and matching, so play goes on
				if (Canvas.KEY_STAR == key && undo())
					selected = hintA = hintB = -1;
				break;
			case STUCK:
				if (ok || GameCanvas.keySoftLeft == key) {
					shuffle();
					checkStuck();
					// no deal gives a free pair, as with the last two of a face on each other
					if (STUCK == state)
						finish(false);
				} else if (GameCanvas.keySoftRight == key) {
					finish(false);
				}
				break;
			case TUTORIAL:
				if (ok || Canvas.RIGHT == key || Canvas.KEY_NUM6 == key || Canvas.DOWN == key || Canvas.KEY_NUM8 == key || GameCanvas.keySoftLeft == key)
					nextStep();
				if (GameCanvas.keySoftRight == key)
					menuMode = GameMenu.modeSelect;
				break;
			default:
				if (ok || GameCanvas.keySoftLeft == key)
					menuMode = GameMenu.modeSelect;
				break;
		}
	}


	public void update() {
		long now = System.currentTimeMillis();
		// lastTime moves on even while paused or not playing, so that time is never added later.
		if (!paused && PLAY == state)
			elapsed += now - lastTime;
		lastTime = now;
		ticks++;
		if (hintTicks > 0 && 0 == --hintTicks)
			hintA = hintB = -1;
		if (refusedTicks > 0 && 0 == --refusedTicks)
			refused = -1;
		GMIDlet.vibrate(false);
	}

	private static String time() {
		long s = elapsed / 1000;
		// 125000 ms gives "2:05".
		return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
	}

	public void paint(Graphics g) {
		GameMenu.drawBackground(g);
		for (int k = 0; k < pieceNumber; k++) {
			int i = order[k];
			if (0 == layout[i][4])
				drawTile(g, i);
		}
		// cursor frame on the piece under it, or on the empty cell
		int t = topAt(cursorX, cursorY);
		int z = t < 0 ? 0 : layout[t][2];
		// This is the same shift drawTile uses, so the frame sits on the piece.
		int x = originX + (t < 0 ? cursorX : layout[t][0]) * tileW / 2 - z * depth;
		int y = originY + (t < 0 ? cursorY : layout[t][1]) * tileH / 2 - z * depth;
		if (TUTORIAL != state) {
			g.setColor(ticks / 4 % 2 == 0 ? 0x0000ff : 0x00c0ff);
			g.drawRect(x - 1, y - 1, tileW, tileH);
			g.drawRect(x - 2, y - 2, tileW + 2, tileH + 2);
		}
		// status: score, moves, pieces left and time
		BitmapFont f = GameMenu.smallFont;
		GameMenu.drawTranslucent(g, 0, 0, width, f.lineHeight + 1);
		String[] info = GMIDlet.texts[11];
		GameMenu.drawText(f, g, info[3] + " " + score + "  " + info[1] + " " + moves, 2, 0, Graphics.TOP | Graphics.LEFT);
		GameMenu.drawText(f, g, time(), width - 2, 0, Graphics.TOP | Graphics.RIGHT);
		if (PLAY != state)
			GameMenu.drawTextBubble(g, width / 2, height - 22);
	}

	private void drawTile(Graphics g, int i) {
		byte[] p = layout[i];
		int x = originX + p[0] * tileW / 2 - p[2] * depth;
		int y = originY + p[1] * tileH / 2 - p[2] * depth;
		int w = tileW - 1, h = tileH - 1, cx = x + w / 2;
		int face = p[3];
		g.setColor(0x8c6a3c);
		// The brown block, one pixel lower right and depth larger, shows as the tile's edge along
		// the right and bottom.
		g.fillRect(x + 1, y + 1, w + depth, h + depth);
		int back = face < 27 ? suitFaces[face / 9] : 0xfff8e8;
		// Later checks win: red for a refused piece shows over a hint, and a hint over the
		// selection. The hint blinks every three updates.
		if (i == selected)
			back = 0xffd020;
		if ((i == hintA || i == hintB) && ticks / 3 % 2 == 0)
			back = 0x40ff40;
		if (i == refused)
			back = 0xff4040;
		g.setColor(back);
		g.fillRect(x, y, w, h);
		g.setColor(0x303030);
		g.drawRect(x, y, w, h);
		BitmapFont f = GameMenu.smallFont;
		// the mark sits under the digit or letter, or in the middle of a plain tile
		int my = y + f.lineHeight - 1;
		int m = Math.min(Math.min(w - 4, w / 2 + 1), y + h - 2 - my);
		if (face < 27) {
			GameMenu.drawText(f, g, String.valueOf(face % 9 + 1), cx + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(suitColors[face / 9]);
			switch (face / 9) {
				case 0:
					g.fillArc(cx - m / 2, my, m, m, 0, 360);
					break;
				case 1:
					g.fillRect(cx - m / 4 - 1, my, m / 2 + 1, m);
					break;
				default:
					g.fillRect(cx - m / 2, my + m / 4, m, m / 2 + 1);
					g.fillRect(cx - m / 4, my, m / 2 + 1, m);
					break;
			}
		} else if (face < 31) {
			GameMenu.drawText(f, g, winds.substring(face - 27, face - 26), cx + 1, y + (h - f.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
		} else {
			m = Math.min(w - 4, h - 6);
			my = y + (h - m) / 2;
			switch (face) {
				case 31:
					g.setColor(0xd02020);
					g.fillRect(cx - m / 2, my, m, m);
					break;
				case 32:
					g.setColor(0x108010);
					g.fillRect(cx - m / 2, my, m, m);
					break;
				case 33:
					g.setColor(0x2040d0);
					g.drawRect(cx - m / 2, my, m - 1, m - 1);
					g.drawRect(cx - m / 2 + 2, my + 2, m - 5, m - 5);
					break;
				case 34:
					g.setColor(0xd020d0);
					g.fillArc(cx - m / 2, my, m, m, 0, 360);
					break;
				default:
					g.setColor(0xf08000);
					g.fillTriangle(cx, my, cx - m / 2, my + m, cx + m / 2, my + m);
					break;
			}
		}
	}

	/** Called when the screen is closed: a game still in play is kept as record 4 for continue. */
	public void close() {
		// A stuck, won or lost game is not saved here.
		if (PLAY == state)
			GMIDlet.saveRecord(4);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		lastTime = System.currentTimeMillis();
		if (TUTORIAL == state)
			GameMenu.setSoftkeys(0, 1);
		else if (PLAY == state)
			GameMenu.setSoftkeys(9, 4);
		else
			GameMenu.setSoftkeys(0, STUCK == state ? 2 : -1);
	}

	/** The game can be paused while it is played. */
	public boolean canPause() {
		return PLAY == state;
	}

	public boolean isLooping() {
		return true;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return 0;
	}

	public int getY() {
		return 0;
	}
}
