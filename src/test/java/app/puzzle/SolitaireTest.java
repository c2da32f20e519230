/*
 * Plays Solitaire through the same calls the canvas makes, after PackGames.boot has loaded texts
 * and assets into static state. Most tests open a game and then overwrite all thirteen piles with
 * lay, building an exact position before pressing keys. A card is an int: suit times 16 plus rank
 * 1 to 13, with the face-up bit U above the low six bits that lay uses as the card's identity.
 * GMIDlet's scores carry over between tests, so the tests that rank a game reset progress first.
 */
package app.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Solitaire as GameCanvas does: open, then each frame setKey(key), getMenuMode, update. */
public class SolitaireTest {
	/**
	 * S, H, C and D are the suit numbers for c(); U is Solitaire's face-up bit, and & ~U gives a
	 * face-down card.
	 */
	private static final int U = Solitaire.UP, S = 0, H = 1, C = 2, D = 3;
	/**
	 * Read by the label checks, since the game writes its soft key labels to the canvas.
	 */
	private static GameCanvas canvas;
	private Solitaire s;

	@BeforeClass
	public static void boot() throws Exception {
		canvas = PackGames.boot();
	}

	private void start(int mode) {
		s = new Solitaire();
		s.open(176, 208, mode);
		assertEquals(0, s.getMenuMode());
	}

	private void key(int k) {
		s.setKey(k);
		s.update();
	}

	private static int c(int suit, int rank) {
		// * and + bind before |, so this is (suit * 16 + rank) | U; for example, c(H, 8) is 24
		// with U set.
		return suit * 16 + rank | U;
	}

	/** Lays the given piles; the cards left go face down to the stock, or under the tableau when a stock is given. */
	private void lay(int[][] piles) {
		// used is indexed by card & 63, which drops U, so face-up and face-down copies of one card
		// count as the same card.
		boolean[] used = new boolean[64];
		for (int p = 0; p < 13; p++) {
			// Piles beyond the given array, or given as null, are emptied. The 13 indices follow
			// the game's own: 0 to 6 tableau, 7 to 10 foundations, then stock and waste.
			int[] cards = p < piles.length && piles[p] != null ? piles[p] : new int[0];
			s.size[p] = cards.length;
			for (int i = 0; i < cards.length; i++)
				used[(s.pile[p][i] = cards[i]) & 63] = true;
		}
		boolean stock = piles.length > Solitaire.STOCK && piles[Solitaire.STOCK] != null;
		// Walks all 64 codes and keeps those with rank 1 to 13 that are not yet laid, so each of
		// the 52 cards appears exactly once; left-over cards are added without U, face down.
		for (int card = 1, p = 0; card < 64; card++)
			if ((card & 15) >= 1 && (card & 15) <= 13 && !used[card]) {
				if (!stock) {
					s.pile[Solitaire.STOCK][s.size[Solitaire.STOCK]++] = card;
					continue;
				}
				// When a stock is given, each left-over card is slid under the next non-empty
				// tableau pile in turn, so at least one tableau pile must be non-empty or this
				// loop never ends.
				while (s.size[p] == 0)
					p = (p + 1) % 7;
				System.arraycopy(s.pile[p], 0, s.pile[p], 1, s.size[p]++);
				s.pile[p][0] = card;
				p = (p + 1) % 7;
			}
	}

	/**
	 * Builds the foundations: all four suits up to the king, except hearts, which stop at top;
	 * suitsUpTo(12) leaves only the king of hearts outside.
	 */
	private static int[][] suitsUpTo(int top) {
		int[][] f = new int[4][];
		for (int suit = 0; suit < 4; suit++) {
			f[suit] = new int[suit == H ? top : 13];
			for (int r = 0; r < f[suit].length; r++)
				f[suit][r] = c(suit, r + 1);
		}
		return f;
	}

	@Test
	public void drawOneAndThreeDealKlondikeAndTakeOnlyLegalDrops() {
		// Mode 1 sets up drawing one card and mode 2 drawing three. Both deal 1 to 7 cards with
		// only the top one face up, leaving 24 in the stock.
		for (int mode = 1; mode <= 2; mode++) {
			start(mode);
			assertEquals(mode == 1 ? 1 : 3, s.draw);
			for (int p = 0; p < 7; p++) {
				assertEquals(p + 1, s.size[p]);
				assertTrue((s.pile[p][p] & U) != 0);
				assertTrue(p == 0 || (s.pile[p][p - 1] & U) == 0);
			}
			assertEquals(24, s.size[Solitaire.STOCK]);
			// UP moves the cursor to the stock and FIRE turns it, putting draw cards on the waste.
			key(Canvas.UP);
			key(Canvas.FIRE);
			assertEquals(s.draw, s.size[Solitaire.WASTE]);
		}
		// The face-down D2 under S7 checks that moving S7 onto H8 turns the card it uncovers face
		// up.
		lay(new int[][] { { c(H, 8) }, { c(D, 2) & ~U, c(S, 7) }, { c(H, 7) } });
		key(Canvas.DOWN);
		key(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		assertEquals(c(S, 7), s.pile[0][s.size[0] - 1]);
		assertEquals(c(D, 2), s.pile[1][s.size[1] - 1]);
		int before = s.size[0];
		// H7 is picked up from pile 2 and dropped on pile 0, where S7 now lies. Being the same
		// rank, it is refused: held returns to -1 and H7 goes back to pile 2.
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals(2, s.held);
		key(Canvas.LEFT);
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		assertEquals(-1, s.held);
		assertEquals(before, s.size[0]);
		assertEquals(c(H, 7), s.pile[2][s.size[2] - 1]);
	}

	@Test
	public void movesTimeAndHintsCount() throws Exception {
		start(1);
		lay(new int[][] { { c(H, 8) }, { c(C, 9) }, { c(S, 3) } });
		// The left soft key (-6) asks for a hint, which points from H8 on pile 0 to C9 on pile 1.
		key(-6);
		assertEquals(1, Solitaire.hintCount);
		assertEquals(0, s.hintSrc);
		assertEquals(1, s.hintDst);
		key(Canvas.FIRE);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals(1, Solitaire.moves);
		long t = Solitaire.elapsedTime;
		Thread.sleep(60);
		// key(0) passes a frame with no key, and the elapsed time still grows with the wall clock.
		key(0);
		assertTrue(Solitaire.elapsedTime >= t + 50);
	}

	@Test
	public void allCardsHomeWinsScoresAndReturnsToTheMenu() {
		GMIDlet.resetProgress(0);
		start(1);
		int[][] f = suitsUpTo(12);
		// Every card except the king of hearts is on the foundations, so two FIRE presses finish
		// the game.
		lay(new int[][] { { c(H, 13) }, null, null, null, null, null, null, f[0], f[1], f[2], f[3] });
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		assertEquals(Solitaire.WON, s.state);
		assertTrue(Solitaire.finished);
		assertTrue(GMIDlet.hasRanking[0]);
		// A win clears the saved-game marker startedLevels[0] and stores the new score in record
		// 1, as the reload below confirms.
		assertEquals(0, GMIDlet.startedLevels[0]);
		assertFalse(s.canPause());
		int score = GMIDlet.savedScores[0];
		assertTrue(score > 50);
		key(Canvas.FIRE);
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
		GMIDlet.savedScores[0] = 0;
		GMIDlet.loadRecord(1);
		assertEquals(score, GMIDlet.savedScores[0]);
	}

	@Test
	public void aGameWithNoMoveLeftIsLost() {
		GMIDlet.resetProgress(0);
		start(1);
		// Black twos to fives alternate on the tableau, and the stock holds one face-down S6.
		// Turning it leaves no legal move, which ends the game as LOST and ranks it.
		lay(new int[][] { { c(S, 2) }, { c(C, 2) }, { c(S, 3) }, { c(C, 3) }, { c(S, 4) }, { c(C, 4) }, { c(S, 5) },
				null, null, null, null, { c(S, 6) & ~U } });
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals(Solitaire.LOST, s.state);
		assertTrue(GMIDlet.hasRanking[0]);
		assertTrue(GMIDlet.savedScores[0] != 50);
		key(-6);
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
	}

	@Test
	public void saveAndQuitThenContinueRestoresTheGame() {
		// A draw-three game is played for two moves, then paused and closed. The static counters
		// are then zeroed, so the values read after start(0), the continue mode, must come from
		// what close stored.
		GMIDlet.startedLevels[0] = 2;
		start(2);
		key(Canvas.UP);
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		Solitaire.elapsedTime = 65000;
		s.pause();
		s.close();
		Solitaire old = s;
		Solitaire.moves = 0;
		Solitaire.elapsedTime = 0;
		start(0);
		assertEquals(2, Solitaire.moves);
		assertEquals(65000, Solitaire.elapsedTime);
		assertEquals(3, s.draw);
		for (int p = 0; p < 13; p++) {
			assertEquals(old.size[p], s.size[p]);
			for (int i = 0; i < s.size[p]; i++)
				assertEquals(old.pile[p][i], s.pile[p][i]);
		}
	}

	@Test
	public void tutorialWalksItsTextsAndReturns() {
		// Mode 4 opens the tutorial: one FIRE per page of texts[14] after the first, then a final
		// FIRE returns to game selection.
		start(4);
		assertEquals(Solitaire.TUTORIAL, s.state);
		for (int i = 1; i < GMIDlet.texts[14].length; i++) {
			key(Canvas.FIRE);
			assertEquals(0, s.getMenuMode());
		}
		key(Canvas.FIRE);
		assertEquals(GameMenu.modeSelect, s.getMenuMode());
		assertFalse(s.canPause());
	}

	@Test
	public void rightSoftKeyPausesOnlyWithNoCardsHeldAndLabelsFollowTheKeys() {
		// Labels follow the state: holding a card changes the right label from texts[1][4] to
		// texts[1][1] and blocks pausing until -7 lets the card go. With the cursor on the stock,
		// the left soft key turns it; once the game is paused, FIRE changes nothing.
		start(1);
		assertTrue(s.canPause());
		assertEquals(GMIDlet.texts[1][9], canvas.leftSoftLabel);
		assertEquals(GMIDlet.texts[1][4], canvas.rightSoftLabel);
		key(Canvas.FIRE);
		assertFalse(s.canPause());
		assertEquals(GMIDlet.texts[1][1], canvas.rightSoftLabel);
		key(-7);
		assertTrue(s.canPause());
		key(Canvas.UP);
		assertEquals(GMIDlet.texts[1][8], canvas.leftSoftLabel);
		key(-6);
		assertEquals(1, s.size[Solitaire.WASTE]);
		s.pause();
		key(Canvas.FIRE);
		assertEquals(1, s.size[Solitaire.WASTE]);
	}

	@Test
	public void legalMovesFollowKlondikeRules() {
		start(1);
		lay(new int[][] { { c(H, 8) }, { c(S, 7), c(D, 6) }, { c(D, 7) }, { c(H, 13) }, { c(D, 1) & ~U, c(C, 12) }, null, null,
				{ c(S, 1) }, null, null, null, null, { c(S, 2) } });
		// canMove(src, index, dst) moves the cards of src from index upward. S7 with D6 may go on
		// H8, but D6 alone or D7 may not. Only a king may fill the empty pile 5, a face-down card
		// may not move, and the waste's S2 may go only to the foundation holding S1.
		assertTrue(s.canMove(1, 0, 0));
		assertFalse(s.canMove(2, 0, 0));
		assertFalse(s.canMove(1, 1, 0));
		assertTrue(s.canMove(3, 0, 5));
		assertFalse(s.canMove(4, 1, 5));
		assertFalse(s.canMove(4, 0, 3));
		assertTrue(s.canMove(12, 0, 7));
		assertFalse(s.canMove(12, 0, 8));
		assertFalse(s.canMove(1, 0, 7));
		assertTrue(s.canMove(4, 1, 3));
		// Moving the queen uncovers D1, which the move turns face up.
		s.move(4, 1, 3);
		assertEquals(c(D, 1), s.pile[4][0]);
	}

	@Test
	public void theStockTurnsOneOrThreeAndTurnsOverWhenEmpty() {
		start(1);
		// Runs once for draw 1 and once for draw 3, each time on four face-down spades with S4 on
		// top.
		for (s.draw = 1; s.draw <= 3; s.draw += 2) {
			int[] stock = { c(S, 1) & ~U, c(S, 2) & ~U, c(S, 3) & ~U, c(S, 4) & ~U };
			lay(new int[][] { { c(H, 13) }, null, null, null, null, null, null, null, null, null, null, stock.clone() });
			s.turn();
			assertEquals(s.draw, s.size[Solitaire.WASTE]);
			assertEquals(c(S, 4), s.pile[Solitaire.WASTE][0]);
			while (s.size[Solitaire.STOCK] > 0)
				s.turn();
			// Once the stock is empty the waste holds all four cards. Turning the empty stock then
			// moves them back face down in their original order.
			assertEquals(c(S, 1), s.pile[Solitaire.WASTE][3]);
			s.turn();
			assertEquals(0, s.size[Solitaire.WASTE]);
			for (int i = 0; i < 4; i++)
				assertEquals(stock[i], s.pile[Solitaire.STOCK][i]);
		}
	}
}
