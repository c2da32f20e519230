package app.puzzle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Klondike, drawn with Graphics and the pack's small font. Piles 0-6 are the tableau, 7-10 the
 * foundations, 11 the stock and 12 the waste. A card is suit * 16 + rank (1..13), plus UP while
 * it lies face up; suits 1 and 3 are red.
 */
public final class Solitaire implements Renderable
{
	// Record 2 (GMIDlet.saveRecord/loadRecord): the ranks of the 52 cards pile by pile, negative
	// when face down, their suits, then the thirteen pile sizes and the cards a turn deals.
	public static boolean finished;
	public static int moves, hintCount;
	public static long elapsedTime;
	public static int[] ranks = new int[52];
	public static byte[] suits = new byte[52];
	public static int[] pileSizes = new int[14];

	/**
	 * UP lies above suit and rank: rank is c & 15, suit (c >> 4) & 3, and c & 63 is the card
	 * without UP. Bit 16 set means red.
	 */
	static final int UP = 64;
	static final int STOCK = 11, WASTE = 12;
	static final int PLAY = 0, WON = 1, LOST = 2, TUTORIAL = 3;
	private static final int CW = 23, CH = 30, TOP = 15, TABLEAU = 49;
	private static final String RANKS[] = { "", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
	private static final int SUITS[][] = {
		{ 0x08, 0x1c, 0x3e, 0x7f, 0x6b, 0x08, 0x1c }, { 0x36, 0x7f, 0x7f, 0x3e, 0x1c, 0x08, 0x00 },
		{ 0x1c, 0x1c, 0x6b, 0x7f, 0x6b, 0x08, 0x1c }, { 0x08, 0x1c, 0x3e, 0x7f, 0x3e, 0x1c, 0x08 }
	};
	// cursor row and column for each tutorial text: a foundation, the tableau, a column, the stock
	private static final int TUTOR[][] = { { 0, 3 }, { 1, 3 }, { 1, 6 }, { 0, 0 } };

	final int pile[][] = new int[13][52];
	final int size[] = new int[13];
	int draw = 1;
	int state = PLAY;
	int held = -1;
	int hintSrc, hintDst;
	private int row = 1, col = 0, idx = 0;
	private int heldIdx, hintIdx, hintTicks;
	private int menuMode = 0;
	private int key = 0;
	private int step = 0;
	private int width, height;
	private boolean paused = false;
	private long last;

	public int getMenuMode()
	{
		return menuMode;
	}

	// mode is the submenu entry: 0 continue, 1 draw one, 2 draw three, 4 tutorial.
	public void open( int width, int height, int mode )
	{
		this.width = width;
		this.height = height;
		GameMenu.playMusic( 1 );
		// A save is used only on continue, and only when record 2 loads, its game was not finished
		// and its cards add up.
		if ( 0 != mode || !GMIDlet.loadRecord( 2 ) || finished || !restore() )
		{
			// a continue without a usable save deals the variant last started
			draw = 2 == mode || ( 0 == mode && 2 == GMIDlet.startedLevels[0] ) ? 3 : 1;
			deal();
		}
		idx = size[0] - 1;
		if ( 4 == mode )
		{
			state = TUTORIAL;
			tutor( 0 );
		}
		last = System.currentTimeMillis();
		updateSoftkeys();
	}

	public void setKey( int key )
	{
		this.key = key;
	}

	private void deal()
	{
		int deck[] = new int[52];
		Random random = new Random();
		for ( int i = 0; i < 52; i++ )
		{
			deck[i] = ( i / 13 ) * 16 + i % 13 + 1;
		}
		for ( int i = 51; 0 < i; i-- )
		{
			int j = ( random.nextInt() >>> 1 ) % ( i + 1 );
			int c = deck[i];
			deck[i] = deck[j];
			deck[j] = c;
		}
		int n = 0;
		for ( int p = 0; p < 13; p++ )
		{
			size[p] = 0;
		}
		for ( int p = 0; p < 7; p++ )
		{
			for ( int i = 0; i <= p; i++ )
			{
				// Pile p gets p + 1 cards with only the last face up: 28 go to the tableau and the
				// other 24 lie face down in the stock.
				pile[p][size[p]++] = deck[n++] | ( i == p ? UP : 0 );
			}
		}
		while ( n < 52 )
		{
			pile[STOCK][size[STOCK]++] = deck[n++];
		}
		moves = 0;
		hintCount = 0;
		elapsedTime = 0;
		finished = false;
	}

	// Takes the position from the record 2 fields; false when they do not hold 52 cards.
	private boolean restore()
	{
		int n = 0;
		for ( int p = 0; p < 13; p++ )
		{
			n += pileSizes[p];
		}
		// Only the pile sizes and the draw count are checked, not which cards the piles hold.
		if ( 52 != n || ( 1 != pileSizes[13] && 3 != pileSizes[13] ) )
		{
			return false;
		}
		n = 0;
		for ( int p = 0; p < 13; p++ )
		{
			size[p] = pileSizes[p];
			for ( int i = 0; i < size[p]; i++, n++ )
			{
				// A stored rank is positive when the card is face up and negative when it is face
				// down.
				pile[p][i] = suits[n] * 16 + Math.abs( ranks[n] ) + ( 0 < ranks[n] ? UP : 0 );
			}
		}
		draw = pileSizes[13];
		return true;
	}

	private void store()
	{
		int n = 0;
		for ( int p = 0; p < 13; p++ )
		{
			pileSizes[p] = size[p];
			for ( int i = 0; i < size[p]; i++, n++ )
			{
				int c = pile[p][i];
				ranks[n] = 0 != ( c & UP ) ? c & 15 : -( c & 15 );
				suits[n] = (byte)( ( c >> 4 ) & 3 );
			}
		}
		pileSizes[13] = draw;
	}

	// True when card c may be laid on pile dst; a foundation takes single cards only.
	private boolean fits( int c, int dst, boolean single )
	{
		int n = size[dst];
		int t = 0 < n ? pile[dst][n - 1] : 0;
		if ( dst < 7 )
		{
			// An empty tableau pile takes only a king; otherwise the rank must be one below the
			// top card and bit 16 (red) must differ.
			return 0 == n ? 13 == ( c & 15 ) : ( t & 15 ) == ( c & 15 ) + 1 && 0 != ( ( t ^ c ) & 16 );
		}
		// Foundations (7-10) take an ace when empty, then the next rank of the same suit. The two
		// of hearts is 18 and the three is 19, so (t & 63) + 1 == (c & 63). Ranks stay below 16,
		// so no carry reaches the suit.
		return dst < STOCK && single && ( 0 == n ? 1 == ( c & 15 ) : ( t & 63 ) + 1 == ( c & 63 ) );
	}

	// True when the face-up cards from card i of pile src up may be laid on pile dst.
	boolean canMove( int src, int i, int dst )
	{
		// Face-down cards never move; from foundations, stock and waste only the top card does.
		if ( src == dst || i < 0 || size[src] <= i || 0 == ( pile[src][i] & UP ) || ( 6 < src && i != size[src] - 1 ) )
		{
			return false;
		}
		return fits( pile[src][i], dst, i == size[src] - 1 );
	}

	void move( int src, int i, int dst )
	{
		for ( int j = i; j < size[src]; j++ )
		{
			pile[dst][size[dst]++] = pile[src][j];
		}
		size[src] = i;
		if ( src < 7 && 0 < i )
		{
			pile[src][i - 1] |= UP;
		}
		moves++;
	}

	// Deals one or three cards from the stock onto the waste, or turns the waste over when the
	// stock is empty.
	void turn()
	{
		if ( 0 == size[STOCK] + size[WASTE] )
		{
			return;
		}
		if ( 0 == size[STOCK] )
		{
			// Taking the waste from the top reverses it, so the next pass deals the cards in the
			// same order.
			while ( 0 < size[WASTE] )
			{
				pile[STOCK][size[STOCK]++] = pile[WASTE][--size[WASTE]] & ~UP;
			}
		}
		else
		{
			for ( int j = 0; j < draw && 0 < size[STOCK]; j++ )
			{
				pile[WASTE][size[WASTE]++] = pile[STOCK][--size[STOCK]] | UP;
			}
		}
		moves++;
	}

	private boolean hint( int src, int i, int dst )
	{
		hintSrc = src;
		hintIdx = i;
		hintDst = dst;
		return true;
	}

	/**
	 * Looks for a move that takes the game further and keeps it in hintSrc/hintIdx/hintDst: a
	 * card to a foundation, a run that uncovers a card, the waste to the tableau, or the stock
	 * (hintSrc STOCK) when turning it brings up a card that can be laid. False when none is left.
	 */
	boolean findMove()
	{
		for ( int s = 0; s < 13; s++ )
		{
			if ( 0 == size[s] || ( 6 < s && s < WASTE ) )
			{
				continue;
			}
			int top = size[s] - 1;
			int first = top;
			while ( s < 7 && 0 < first && 0 != ( pile[s][first - 1] & UP ) )
			{
				first--;
			}
			for ( int d = 0; d < STOCK; d++ )
			{
				if ( 6 < d || WASTE == s )
				{
					if ( canMove( s, top, d ) )
					{
						return hint( s, top, d );
					}
					continue;
				}
				// a king that already lies at the bottom of its pile gains nothing by moving
				if ( ( 0 < first || 13 != ( pile[s][0] & 15 ) ) && canMove( s, first, d ) )
				{
					return hint( s, first, d );
				}
				// Splitting a run only helps when the card it leaves on top can then go to a
				// foundation.
				for ( int i = first + 1; i <= top; i++ )
				{
					for ( int f = 7; f < STOCK; f++ )
					{
						if ( canMove( s, i, d ) && fits( pile[s][i - 1], f, true ) )
						{
							return hint( s, i, d );
						}
					}
				}
			}
		}
		// turns the stock through twice on copies, trying every card that comes up
		int st[] = new int[52];
		int ws[] = new int[52];
		int ns = size[STOCK];
		int nw = size[WASTE];
		System.arraycopy( pile[STOCK], 0, st, 0, ns );
		System.arraycopy( pile[WASTE], 0, ws, 0, nw );
		for ( int k = 0; k < 2 * ( ns + nw + 1 ); k++ )
		{
			if ( 0 == ns )
			{
				while ( 0 < nw )
				{
					st[ns++] = ws[--nw];
				}
			}
			else
			{
				for ( int j = 0; j < draw && 0 < ns; j++ )
				{
					ws[nw++] = st[--ns];
				}
			}
			for ( int d = 0; d < STOCK && 0 < nw; d++ )
			{
				if ( fits( ws[nw - 1], d, true ) )
				{
					return hint( STOCK, 0, d );
				}
			}
		}
		return false;
	}

	private void checkEnd()
	{
		// Won when the foundations hold all 52 cards, lost when findMove finds nothing; fire runs
		// this after every turn and move.
		if ( 52 == size[7] + size[8] + size[9] + size[10] )
		{
			end( WON, 21 );
		}
		else if ( !findMove() )
		{
			end( LOST, 24 );
		}
	}

	private void end( int s, int text )
	{
		state = s;
		finished = true;
		held = -1;
		GMIDlet.updateProgress( 0, WON == s, elapsedTime );
		// nothing is left to continue
		GMIDlet.startedLevels[0] = 0;
		GMIDlet.saveRecord( 1 );
		GMIDlet.vibrate( true );
		GameMenu.setText( GMIDlet.texts[text][0] );
	}

	private void tutor( int i )
	{
		step = i;
		GameMenu.setText( GMIDlet.texts[14][i] );
		if ( i < TUTOR.length )
		{
			row = TUTOR[i][0];
			col = TUTOR[i][1];
		}
		idx = size[col] - 1;
	}

	private int cursorPile()
	{
		// Row 0 has the stock at column 0, the waste at 1, nothing at 2 and foundations 7-10 at
		// columns 3-6.
		return 1 == row ? col : 0 == col ? STOCK : 1 == col ? WASTE : col + 4;
	}

	private void fire()
	{
		int p = cursorPile();
		if ( held < 0 )
		{
			if ( STOCK == p )
			{
				turn();
				checkEnd();
			}
			else if ( 0 < size[p] )
			{
				int i = p < 7 ? idx : size[p] - 1;
				if ( 0 != ( pile[p][i] & UP ) )
				{
					held = p;
					heldIdx = i;
				}
			}
		}
		else
		{
			int s = held;
			int d = p;
			held = -1;
			// dropped where it was taken: a single card goes to its foundation if it can
			for ( int f = 7; s == p && d == p && f < STOCK; f++ )
			{
				if ( canMove( s, heldIdx, f ) )
				{
					d = f;
				}
			}
			if ( canMove( s, heldIdx, d ) )
			{
				move( s, heldIdx, d );
				checkEnd();
			}
			else if ( s != p )
			{
				GMIDlet.vibrate( true );
			}
		}
		hintTicks = 0;
	}

	public void update()
	{
		GMIDlet.vibrate( false );
		long now = System.currentTimeMillis();
		if ( !paused && PLAY == state )
		{
			elapsedTime += now - last;
		}
		last = now;
		if ( 0 < hintTicks )
		{
			hintTicks--;
		}
		// Only the last key set since the previous update is handled, and only once.
		int c = key;
		key = 0;
		if ( paused || 0 == c )
		{
			return;
		}
		// digits 2, 4, 6, 8 and 5 act as up, left, right, down and fire
		int a = Canvas.KEY_NUM2 == c ? Canvas.UP : Canvas.KEY_NUM4 == c ? Canvas.LEFT : Canvas.KEY_NUM6 == c ? Canvas.RIGHT : Canvas.KEY_NUM8 == c ? Canvas.DOWN : Canvas.KEY_NUM5 == c ? Canvas.FIRE : c;
		if ( PLAY != state )
		{
			// FIRE is not passed on as a page key; it moves to the next text or back to the menu.
			GameMenu.scrollPages( Canvas.FIRE == a ? 0 : a );
			if ( Canvas.FIRE == a || c == GameCanvas.keySoftLeft )
			{
				if ( TUTORIAL == state && step + 1 < GMIDlet.texts[14].length )
				{
					tutor( step + 1 );
				}
				else
				{
					menuMode = GameMenu.modeSelect;
				}
			}
			if ( TUTORIAL == state && c == GameCanvas.keySoftRight )
			{
				menuMode = GameMenu.modeSelect;
			}
			return;
		}
		// the left soft key turns the stock when the cursor is on it, and gives a hint elsewhere
		if ( c == GameCanvas.keySoftLeft && onStock() )
		{
			a = Canvas.FIRE;
		}
		else if ( c == GameCanvas.keySoftLeft && findMove() )
		{
			hintCount++;
			hintTicks = 30;
			held = -1;
			row = hintSrc < 7 ? 1 : 0;
			col = hintSrc < 7 ? hintSrc : STOCK == hintSrc ? 0 : 1;
			idx = hintIdx;
		}
		// the right soft key puts back the cards held; without cards it pauses (canPause)
		if ( c == GameCanvas.keySoftRight )
		{
			held = -1;
		}
		if ( Canvas.LEFT == a || Canvas.RIGHT == a )
		{
			do
			{
				// Adding 6 is one step left modulo 7; the empty column 2 of the top row is
				// skipped.
				col = ( col + ( Canvas.RIGHT == a ? 1 : 6 ) ) % 7;
			}
			while ( 0 == row && 2 == col );
			idx = size[col] - 1;
		}
		if ( Canvas.UP == a )
		{
			// While nothing is held, up walks the face-up cards of a tableau pile. Otherwise it
			// goes to the top row, where column 2 becomes the waste.
			if ( 1 == row && held < 0 && 0 < idx && 0 != ( pile[col][idx - 1] & UP ) )
			{
				idx--;
			}
			else
			{
				row = 0;
				col = 2 == col ? 1 : col;
			}
		}
		if ( Canvas.DOWN == a )
		{
			if ( 1 == row && idx < size[col] - 1 )
			{
				idx++;
			}
			else if ( 0 == row )
			{
				row = 1;
				idx = size[col] - 1;
			}
		}
		if ( Canvas.FIRE == a )
		{
			fire();
			// The cursor returns to the top card unless cards are held from this column.
			if ( 1 == row && ( held < 0 || held != col ) )
			{
				idx = size[col] - 1;
			}
		}
		updateSoftkeys();
	}

	private boolean onStock()
	{
		return 0 == row && 0 == col && held < 0;
	}

	private void updateSoftkeys()
	{
		if ( TUTORIAL == state )
		{
			GameMenu.setSoftkeys( 0, 1 );
		}
		else if ( PLAY != state )
		{
			GameMenu.setSoftkeys( 0, -1 );
		}
		else
		{
			GameMenu.setSoftkeys( !onStock() ? 9 : 1 == draw ? 8 : 7, held < 0 ? 4 : 1 );
		}
	}

	// Where card i of pile p lies; i == size[p] gives where the next card would go.
	private int cardX( int p, int i )
	{
		if ( WASTE == p )
		{
			int shown = Math.min( draw, size[p] );
			// The waste fans out its last turn, up to draw cards 9 pixels apart. With draw 3 and 5
			// cards, cards 2, 3 and 4 sit at 27, 36 and 45, and i = 5 also gives 45.
			return 27 + 9 * Math.max( 0, Math.min( i - size[p] + shown, shown - 1 ) );
		}
		return 2 + 25 * ( p < 7 ? p : STOCK == p ? 0 : p - 4 );
	}

	private int cardY( int p, int i )
	{
		if ( 6 < p )
		{
			return TOP;
		}
		int down = 0;
		while ( down < size[p] && 0 == ( pile[p][down] & UP ) )
		{
			down++;
		}
		// face-up cards close up when the pile would run off the screen
		int step = 13;
		if ( 1 < size[p] - down )
		{
			// Face-down cards are 4 pixels apart and face-up ones 13, closed up to no less than 6.
			// With height 208, 3 face-down and 10 face-up cards: (208 - 3 - 49 - 30 - 12) / 9 =
			// 12.
			step = Math.max( 6, Math.min( 13, ( height - 3 - TABLEAU - CH - 4 * down ) / ( size[p] - down - 1 ) ) );
		}
		return TABLEAU + 4 * Math.min( i, down ) + step * Math.max( 0, i - down );
	}

	private void drawCard( Graphics g, int c, int x, int y )
	{
		g.setColor( 0 != ( c & UP ) ? 0xffffff : 0x1c3f94 );
		g.fillRoundRect( x, y, CW, CH, 5, 5 );
		g.setColor( 0 );
		g.drawRoundRect( x, y, CW - 1, CH - 1, 5, 5 );
		if ( 0 == ( c & UP ) )
		{
			g.setColor( 0x8fa8e0 );
			g.drawRoundRect( x + 2, y + 2, CW - 5, CH - 5, 3, 3 );
			return;
		}
		GameMenu.smallFont.drawString( g, RANKS[c & 15], x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
		drawSuit( g, ( c >> 4 ) & 3, x + CW - 8, y + 3, 1 );
		drawSuit( g, ( c >> 4 ) & 3, x + 4, y + 13, 2 );
	}

	// Draws suit s as a 7 by 7 picture (spade, heart, club, diamond), each dot n pixels wide.
	private static void drawSuit( Graphics g, int s, int x, int y, int n )
	{
		g.setColor( 0 != ( s & 1 ) ? 0xd00000 : 0 );
		for ( int i = 0; i < 49; i++ )
		{
			if ( 0 != ( SUITS[s][i / 7] & ( 64 >> i % 7 ) ) )
			{
				g.fillRect( x + i % 7 * n, y + i / 7 * n, n, n );
			}
		}
	}

	private void frameCard( Graphics g, int color, int p, int i, int last )
	{
		int y = cardY( p, Math.max( 0, i ) );
		g.setColor( color );
		g.drawRoundRect( cardX( p, i ) - 1, y - 1, CW + 1, cardY( p, Math.max( 0, last ) ) - y + CH + 1, 5, 5 );
		g.drawRoundRect( cardX( p, i ) - 2, y - 2, CW + 3, cardY( p, Math.max( 0, last ) ) - y + CH + 3, 6, 6 );
	}

	public void paint( Graphics g )
	{
		g.setClip( 0, 0, width, height );
		g.setColor( 0x1f7a3a );
		g.fillRect( 0, 0, width, height );
		g.setColor( 0xe4f2e4 );
		g.fillRect( 0, 0, width, 13 );
		long t = elapsedTime / 1000;
		BitmapFont f = GameMenu.smallFont;
		String info[] = GMIDlet.texts[11];
		String m = info[1] + " " + moves;
		String h = info[2] + " " + hintCount;
		String s = info[0] + " " + t / 60 + ( t % 60 < 10 ? ":0" : ":" ) + t % 60;
		f.drawString( g, m, 2, 0, Graphics.TOP | Graphics.LEFT );
		f.drawString( g, s, width - 2, 0, Graphics.TOP | Graphics.RIGHT );
		// the hints show between the two when there is room
		if ( f.stringWidth( m ) + f.stringWidth( h ) + f.stringWidth( s ) + 16 < width )
		{
			f.drawString( g, h, ( width + f.stringWidth( m ) - f.stringWidth( s ) ) / 2, 0, Graphics.TOP | Graphics.HCENTER );
		}
		for ( int p = 0; p < 13; p++ )
		{
			int n = held == p ? heldIdx : size[p];
			if ( 0 == n || WASTE == p )
			{
				// an empty place: a ring marks the stock
				g.setColor( 0x66b07a );
				g.drawRoundRect( cardX( p, 0 ), cardY( p, 0 ), CW - 1, CH - 1, 5, 5 );
				if ( STOCK == p )
				{
					g.drawArc( cardX( p, 0 ) + 5, TOP + 9, 11, 11, 0, 360 );
				}
			}
			// the stock and the foundations show their top card, the waste its last turn
			int from = p < 7 ? 0 : WASTE == p ? Math.max( 0, n - draw ) : n - 1;
			for ( int i = Math.max( 0, from ); i < n; i++ )
			{
				drawCard( g, pile[p][i], cardX( p, i ), cardY( p, i ) );
			}
		}
		int p = cursorPile();
		if ( 0 <= held )
		{
			// the cards held hang over the place the cursor points at
			int x = cardX( p, size[p] ) + 3;
			// Over a non-empty tableau pile, the held cards hang at the next card's place;
			// anywhere else they sit 5 pixels below the pile's first place.
			int y = cardY( p, 1 == row ? size[p] : 0 ) + ( 1 == row && 0 < size[p] ? 0 : 5 );
			int y0 = y;
			for ( int i = heldIdx; i < size[held]; i++, y += 13 )
			{
				drawCard( g, pile[held][i], x, y );
			}
			g.setColor( 0xff9900 );
			g.drawRoundRect( x - 1, y0 - 1, CW + 1, y - y0 - 13 + CH + 1, 5, 5 );
			g.drawRoundRect( x - 2, y0 - 2, CW + 3, y - y0 - 13 + CH + 3, 6, 6 );
		}
		else if ( PLAY == state || TUTORIAL == state )
		{
			frameCard( g, 0xff9900, p, 1 == row ? idx : size[p] - 1, size[p] - 1 );
		}
		if ( 0 < hintTicks )
		{
			frameCard( g, 0x00e0ff, hintSrc, hintIdx, hintSrc < 7 ? size[hintSrc] - 1 : hintIdx );
			frameCard( g, 0x00e0ff, hintDst, size[hintDst] - 1, size[hintDst] - 1 );
		}
		if ( PLAY != state )
		{
			GameMenu.drawTextBubble( g, width / 2, height - 24 );
		}
	}

	// closeScreen: a game still going is kept in record 2 for continue
	public void close()
	{
		// The tutorial never overwrites the save. A won or lost game is stored as finished, so
		// continue deals a new one.
		if ( TUTORIAL != state )
		{
			finished = PLAY != state;
			store();
			GMIDlet.saveRecord( 2 );
		}
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		// the key that resumed the game is the pause menu's, not a move
		key = 0;
		paused = false;
		last = System.currentTimeMillis();
		updateSoftkeys();
	}

	// The right soft key pauses only during play with no cards held.
	public boolean canPause()
	{
		return PLAY == state && held < 0;
	}

	public boolean isLooping()
	{
		return true;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getX()
	{
		return 0;
	}

	public int getY()
	{
		return 0;
	}
}
