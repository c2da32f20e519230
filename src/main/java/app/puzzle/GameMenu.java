/*
 * Runs the menu layer of a puzzle application drawn on a MIDP canvas, covering the language and
 * sound screens, the main menu, one submenu per game, options, credits, the pause menu and confirm
 * dialogs. keyPressed and paint check the same state flags in the same priority, so the screen
 * that is drawn is also the one that takes keys. Selection lives in menuIndex, subIndex and
 * pauseIndex, which moveSelection changes and which are drawn as a carousel: a large centre icon
 * and two small side icons around the animated box sprite. Paged text is held in static pages and
 * pageIndex, built by setText through wrapText and paginate and stepped by scrollPages. Assets
 * load in two stages: init runs loadCoreAssets, and confirming the sound choice runs
 * loadMenuAssets, which also creates the music player.
 */
package app.puzzle;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * The constructor stores the canvas in a static field, so static helpers such as setSoftkeys,
 * repaintNow and stopMusic act on the canvas of the most recently built instance. Every static
 * method that touches gameScreen needs an instance to have been built first.
 */
public final class GameMenu
{

	/**
	 * Stops the menu audio and pauses before playing track, so tracks do not overlap. With sound
	 * off it only stops. Errors while stopping or sleeping are ignored.
	 */
	public static final void playMusic( int track )
	{
		try {
			stopMusic(  );
			// This sleep follows the 100 ms sleep inside stopMusic, so every track change blocks
			// the calling thread for at least 400 ms before the new track starts.
			Thread.sleep( 300L );
		}
		catch ( Exception exception ) {
		}
		if ( null != musicPlayer && GMIDlet.soundOn )
		{
			musicPlayer.playSound( track );
		}

		if ( null == musicPlayer || GMIDlet.soundOn )
		{
			return;
		}

		musicPlayer.closePlayer(  );
	}

	/**
	 * Type 0 draws only the logo, with no title or label. The text box shows whatever the code
	 * that raised showingDialog stored with setText: texts[18][0] for the exit prompt or
	 * texts[19][0] for the statistics reset prompt.
	 */
	private void drawConfirmDialog( Graphics g )
	{
		drawDialog( g, 0, null, null );
		drawTextPage( g );
	}

	/**
	 * Type 1 adds the translucent title band, titled with this menu entry's name from texts[17].
	 * The body comes from the pages set when the link entry was chosen.
	 */
	private void drawLink( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[17][menuIndex], null );
		drawTextPage( g );
	}

	private void handleLinkKey( int c )
	{
		// Paging comes first. Keys 8 and 53 both move a page forward in scrollPages and confirm
		// below, so a confirm is acted on from whatever page is showing.
		scrollPages( c );
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			// The portal request goes through the wrapper. Music and the game loop are then
			// stopped and the link screen closes whether or not the request threw, because both
			// branches do the same three steps.
			try {
				WrapperMIDlet.getInstance().handlePlatformRequest( GMIDlet.portalUrl );

				stopMusic(  );
				gameScreen.stopRunning(  );
				showingLink = false;
			}
			catch ( Exception e ) {
				stopMusic(  );
				gameScreen.stopRunning(  );
				showingLink = false;
			}
		}

		// The right soft key only closes the link screen. Music and the loop keep running.
		if ( c == GameCanvas.keySoftRight )
		{
			showingLink = false;
		}

	}

	/**
	 * Title from texts[9][0] and label from texts[10][pauseIndex]. The icons come from indices 36
	 * and 37.
	 */
	private void drawPauseMenu( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[9][0], GMIDlet.texts[10][pauseIndex] );
		drawPauseIcons( g );
	}

	/**
	 * Submenu icons run from 13 + subIndex, 13 to 19. The lowest reachable icon, pIcon, is 13 with
	 * a save and 14 without one, so the left neighbour of the first reachable entry wraps to 19
	 * and the right neighbour of 19 wraps to pIcon. Example without a save: subIndex 1 gives icon
	 * 14, left 19 and right 15. Icons are drawn only while the box sprite is idle in animation 0,
	 * so during a slide only the box shows.
	 */
	private void drawSolitaireIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int pIcon = hasSave ? 13 : 14;
			int icon = 13 + subIndex;
			int left = icon - 1 < pIcon ? 19 : icon - 1;
			int right = 19 < icon + 1 ? pIcon : icon + 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	/**
	 * Only entries 0 to 3 set inSubMenu in handleMenuKey, so the default case is never reached
	 * from a submenu.
	 */
	private void handleSubMenuKey( int c )
	{
		switch ( menuIndex )
		{
			case 0:
				handleSolitaireMenu( c );
				return;

			case 1:
				handleSudokuMenu( c );
				return;

			case 2:
				handleMahjongMenu( c );
				return;

			case 3:
				handleOptionsKey( c );
				break;

			default:
				break;
		}
	}

	/**
	 * Overlays are checked first (help message, statistics, then the demo link prompt), and each
	 * returns so the selection beneath them cannot move. In statistics, the left soft key raises
	 * the reset prompt, and keyPressed handles its result with resetProgress(menuIndex).
	 */
	private void handleSolitaireMenu( int c )
	{
		if ( showingMessage )
		{
			scrollPages( c );
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingMessage = false;
			}
			return;
		}
		if ( showingStatistics )
		{
			if ( c == GameCanvas.keySoftLeft )
			{
				setSoftkeys( 0, 1 );
				setText( GMIDlet.texts[19][0] );
				showingDialog = true;
			}
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingStatistics = false;
			}
			return;
		}
		if ( showingPlatformLink )
		{
			handlePlatformKey( c );
			return;
		}
		// Key 8, key 53 and the left soft key all act as select on the highlighted entry.
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			switch ( subIndex )
			{
				case 0:
					playing = true;
					showLevel( solitaireId, 0 );
					break;

				// In a demo build, savedFlags[0] allows one start for this game whichever entry is
				// used. Once it is set, a start shows demoMessage instead and opens the link
				// prompt. The left label is shown only when demoUrl is non-empty, and
				// handlePlatformKey applies the same rule to the keys.
				case 1:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[0] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[0] = true;
					}
					playing = true;
					showLevel( solitaireId, 1 );
					// startedLevels[0] is non-zero once a level was started. handleMenuKey reads it
					// as having a save.
					GMIDlet.startedLevels[0] = 1;
					break;

				case 2:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[0] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[0] = true;
					}
					playing = true;
					showLevel( solitaireId, 2 );
					// Entry 2 stores 2 and entry 1 stores 1. Either non-zero value later makes
					// handleMenuKey treat this game as having a save.
					GMIDlet.startedLevels[0] = 2;
					break;

				// Soft keys (10, 1) are the statistics labels that updateSoftkeys restores. The
				// cleared text leaves the text box empty except for what drawSolitaireMenu adds.
				case 3:
					setSoftkeys( 10, 1 );
					showingStatistics = true;
					setText( null );
					break;

				case 4:
					playing = true;
					showingTutorial = true;
					showLevel( solitaireId, 4 );
					break;

				case 5:
					setText( GMIDlet.texts[8][0] );
					setSoftkeys( -1, 1 );
					showingMessage = true;
					break;

				case 6:
					// The submenu used a tinted palette, so palette 0 is reloaded before going
					// back to the main menu.
					loadBackground( 0 );
					setSoftkeys( 0, 3 );
					inSubMenu = false;
					break;

				default:
					break;
			}
		}
		// moveSelection runs after every key but reacts only to keys 2, 5, 52 and 54. A select key
		// therefore leaves the index as it is.
		subIndex = moveSelection( c, subIndex, 7, boxSprite );
		if ( c == GameCanvas.keySoftRight )
		{
			loadBackground( 0 );
			setSoftkeys( 0, 3 );
			inSubMenu = false;
		}
	}

	/**
	 * Same layering as the solitaire submenu, with 8 entries. Entries 1, 2 and 3 store 3, 2 and 1
	 * in startedLevels[1]. All three share savedFlags[1], so a demo build allows one start for
	 * this game in total.
	 */
	private void handleSudokuMenu( int c )
	{
		if ( showingMessage )
		{
			scrollPages( c );
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingMessage = false;
			}
			return;
		}
		if ( showingStatistics )
		{
			if ( c == GameCanvas.keySoftLeft )
			{
				setSoftkeys( 0, 1 );
				setText( GMIDlet.texts[19][0] );
				showingDialog = true;
			}
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingStatistics = false;
			}
			return;
		}
		if ( showingPlatformLink )
		{
			handlePlatformKey( c );
			return;
		}
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			switch ( subIndex )
			{
				case 0:
					playing = true;
					showLevel( sudokuId, 0 );
					break;

				case 1:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[1] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[1] = true;
					}
					playing = true;
					showLevel( sudokuId, 1 );
					GMIDlet.startedLevels[1] = 3;
					break;

				case 2:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[1] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[1] = true;
					}
					playing = true;
					showLevel( sudokuId, 2 );
					GMIDlet.startedLevels[1] = 2;
					break;

				case 3:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[1] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[1] = true;
					}
					playing = true;
					showLevel( sudokuId, 3 );
					GMIDlet.startedLevels[1] = 1;
					break;

				case 4:
					showingStatistics = true;
					setSoftkeys( 10, 1 );
					setText( null );
					break;

				case 5:
					showingTutorial = true;
					playing = true;
					showLevel( sudokuId, 5 );
					break;

				case 6:
					setText( GMIDlet.texts[15][0] );
					setSoftkeys( -1, 1 );
					showingMessage = true;
					break;

				case 7:
					loadBackground( 0 );
					setSoftkeys( 0, 3 );
					inSubMenu = false;
					break;

				default:
					break;
			}
		}
		subIndex = moveSelection( c, subIndex, 8, boxSprite );
		if ( c == GameCanvas.keySoftRight )
		{
			loadBackground( 0 );
			setSoftkeys( 0, 3 );
			inSubMenu = false;
		}
	}

	/**
	 * Recomputes both labels from the state flags in a fixed priority, then restarts the menu
	 * track. A dialog outside a submenu and any submenu both give labels (0, 1). A bare main menu
	 * gives (0, 3).
	 */
	public final void updateSoftkeys(  )
	{
		if ( showingMessage )
		{
			setSoftkeys( -1, 1 );
		}
		else
		if ( showingStatistics )
		{
			setSoftkeys( 10, 1 );
		}
		else
		if ( showingDialog && !inSubMenu )
		{
			setSoftkeys( 0, 1 );
		}
		else
		if ( inSubMenu )
		{
			setSoftkeys( 0, 1 );
		}
		else
		if ( showingCredits )
		{
			setSoftkeys( -1, 1 );
		}
		else
		if ( showingLink )
		{
			setSoftkeys( 0, 1 );
		}
		else
		{
			setSoftkeys( 0, 3 );
		}
		playMusic( menuMusic );
	}

	/**
	 * During play, a tutorial shows only the right label, and otherwise the pause carousel goes
	 * back to its first entry. While the sound screen is still up, isPaused is cleared so the
	 * paused message is not drawn over it. In any other case music stops, and with isPaused set
	 * and not playing, keyPressed and paint route to handleCancel and drawMessage.
	 */
	public final void pause(  )
	{
		if ( playing )
		{
			if ( showingTutorial )
			{
				setSoftkeys( -1, 1 );
				return;
			}
			pauseIndex = 0;
			setSoftkeys( 0, 1 );
			return;
		}
		if ( soundMode )
		{
			gameScreen.isPaused = false;
			return;
		}
		stopMusic(  );
		setSoftkeys( -1, 1 );
	}

	/**
	 * -1 gives an empty label, and any other value indexes texts[1]. paintSoftkeys later matches
	 * the label strings back to these indices to pick the soft key images.
	 */
	public static final void setSoftkeys( int left, int right )
	{
		gameScreen.setSoftLabels( -1 == left ? "" : GMIDlet.texts[1][left], -1 == right ? "" : GMIDlet.texts[1][right] );
	}

	/**
	 * Music stops before the switch, so the game screen starts with no menu track playing.
	 */
	private void showLevel( int id, int mode )
	{
		stopMusic(  );
		gameScreen.switchScreen( id, mode );
	}

	/**
	 * Same layering as the other game submenus, with 8 entries. Entries 1 to 3 store their own
	 * subIndex in startedLevels[2], under the shared demo flag savedFlags[2].
	 */
	private void handleMahjongMenu( int c )
	{
		if ( showingMessage )
		{
			scrollPages( c );
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingMessage = false;
			}
			return;
		}
		if ( showingStatistics )
		{
			if ( c == GameCanvas.keySoftLeft )
			{
				setSoftkeys( 0, 1 );
				setText( GMIDlet.texts[19][0] );
				showingDialog = true;
			}
			if ( c == GameCanvas.keySoftRight )
			{
				setSoftkeys( 0, 1 );
				showingStatistics = false;
			}
			return;
		}
		if ( showingPlatformLink )
		{
			handlePlatformKey( c );
			return;
		}
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			switch ( subIndex )
			{
				case 0:
					playing = true;
					showLevel( mahjongId, 0 );
					break;

				case 1:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[2] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[2] = true;
					}
					playing = true;
					showLevel( mahjongId, 1 );
					GMIDlet.startedLevels[2] = 1;
					break;

				case 2:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[2] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[2] = true;
					}
					playing = true;
					showLevel( mahjongId, 2 );
					GMIDlet.startedLevels[2] = 2;
					break;

				case 3:
					if ( GMIDlet.demo )
					{
						if ( GMIDlet.savedFlags[2] )
						{
							setText( GMIDlet.demoMessage );
							if ( null != GMIDlet.demoUrl && GMIDlet.demoUrl.length(  ) > 0 )
							{
								setSoftkeys( 0, 1 );
							}
							else
							{
								setSoftkeys( -1, 1 );
							}
							showingPlatformLink = true;
							break;
						}
						GMIDlet.savedFlags[2] = true;
					}
					playing = true;
					showLevel( mahjongId, 3 );
					GMIDlet.startedLevels[2] = 3;
					break;

				case 4:
					showingStatistics = true;
					setSoftkeys( 10, 1 );
					setText( null );
					break;

				case 5:
					showingTutorial = true;
					playing = true;
					showLevel( mahjongId, 5 );
					break;

				case 6:
					setText( GMIDlet.texts[16][0] );
					setSoftkeys( -1, 1 );
					showingMessage = true;
					break;

				case 7:
					loadBackground( 0 );
					setSoftkeys( 0, 3 );
					inSubMenu = false;
					break;

				default:
					break;
			}
		}
		subIndex = moveSelection( c, subIndex, 8, boxSprite );
		if ( c == GameCanvas.keySoftRight )
		{
			loadBackground( 0 );
			setSoftkeys( 0, 3 );
			inSubMenu = false;
		}
	}

	private void handleOptionsKey( int c )
	{
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			switch ( subIndex )
			{
				case 0:
					// The toggle is heard at once, because playMusic either starts the menu track
					// or closes the player.
					GMIDlet.soundOn = !GMIDlet.soundOn;
					playMusic( menuMusic );
					break;

				case 1:
					GMIDlet.vibrateOn = !GMIDlet.vibrateOn;
					break;

				case 2:
					// languageIndex is 1-based and cycles through 1 to languageCount. With 3
					// languages it goes 2 → 3 → 4, which becomes 1. Texts are reloaded, and the
					// soft keys are set again because their label strings change with the
					// language.
					GMIDlet.languageIndex++;
					if ( GMIDlet.languageCount < GMIDlet.languageIndex )
					{
						GMIDlet.languageIndex = 1;
					}
					GMIDlet.loadTexts(  );
					setSoftkeys( 0, 1 );
					break;

				case 3:
					setSoftkeys( 0, 3 );
					// Leaving options by this entry or by the right soft key writes record 1, so
					// the toggles are kept.
					GMIDlet.saveRecord( 1 );
					inSubMenu = false;
					break;

				default:
					break;
			}
		}
		subIndex = moveSelection( c, subIndex, 4, boxSprite );
		if ( c == GameCanvas.keySoftRight )
		{
			setSoftkeys( 0, 3 );
			GMIDlet.saveRecord( 1 );
			inSubMenu = false;
		}
	}

	// Moves the highlight up or down, skipping entries that are not available.
	private int moveSelection( int c, int index, int count, Sprite sprite )
	{
		// Down keys 5 and 54 play slide animation 1 once and then return to idle animation 0. The
		// carousel icons stay hidden until it is idle again.
		if ( c == 5 || c == 54 )
		{
			sprite.setAnimation( 1, false );
			sprite.setNextAnimation( 0, true );
			index++;
			// Main menu entry 5, the portal link, is skipped when portalUrl is empty. The skip is
			// checked before the wrap, so moving down from 4 lands on 6, and moving down from 6
			// wraps to 0.
			if ( (null == GMIDlet.portalUrl || GMIDlet.portalUrl.length(  ) <= 0) && !inSubMenu && 5 == index )
			{
				index++;
			}
			if ( count <= index )
			{
				index = 0;
			}
			// Options entry 2, language, is skipped when there is only one language. Moving down
			// from 1 reaches 3.
			if ( GMIDlet.languageCount <= 1 && inSubMenu && menuIndex == 3 && 2 == index )
			{
				index++;
			}
			// The continue entry 0 of a game submenu is skipped without a save. The check comes
			// after the wrap, so moving down from the last entry goes to 0 and then to 1. The
			// isPaused test leaves the pause carousel out, since it also runs here while inSubMenu
			// is still true from the submenu the game was started in.
			if ( !hasSave && inSubMenu && !suppressHint && !gameScreen.isPaused )
			{
				if ( menuIndex == 0 && 0 == index )
				{
					index++;
				}
				if ( menuIndex == 1 && 0 == index )
				{
					index++;
				}
				if ( menuIndex == 2 && 0 == index )
				{
					index++;
				}
			}
		}
		if ( c == 2 || c == 52 )
		{
			sprite.setAnimation( 2, false );
			sprite.setNextAnimation( 0, true );
			// Going up, every skip is applied before the wrap. Example: a game submenu with count
			// 8, no save and index 1 goes to 0, then is skipped to -1, then wraps to 7. Main menu
			// without a portal goes from 6 to 5, which is skipped to 4.
			index--;
			if ( (null == GMIDlet.portalUrl || GMIDlet.portalUrl.length(  ) <= 0) && !inSubMenu && 5 == index )
			{
				index--;
			}
			if ( GMIDlet.languageCount <= 1 && inSubMenu && menuIndex == 3 && 2 == index )
			{
				index--;
			}
			if ( !hasSave && inSubMenu && !suppressHint && !gameScreen.isPaused )
			{
				if ( menuIndex == 0 && 0 == index )
				{
					index--;
				}
				if ( menuIndex == 1 && 0 == index )
				{
					index--;
				}
				if ( menuIndex == 2 && 0 == index )
				{
					index--;
				}
			}
			if ( index < 0 )
			{
				index = count - 1;
			}
		}
		return index;
	}

	/**
	 * Sound and vibrate labels come in on/off pairs from texts[5] at subIndex * 2: sound uses 0 or
	 * 1 and vibrate uses 2 or 3. The return entry uses base - 1, which is 5. The language label
	 * comes from languageNames at the 1-based languageIndex minus 1.
	 */
	private void drawOptionsMenu( Graphics g )
	{
		String t = null;
		int base = subIndex * 2;
		switch ( subIndex )
		{
			case 0:
			{
				int offset = GMIDlet.soundOn ? 0 : 1;
				t = GMIDlet.texts[5][base + offset];
				break;
			}

			case 1:
			{
				int offset = GMIDlet.vibrateOn ? 0 : 1;
				t = GMIDlet.texts[5][base + offset];
				break;
			}

			case 2:
				t = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
				break;

			case 3:
				t = GMIDlet.texts[5][base - 1];
				break;

			default:
				break;
		}
		drawDialog( g, 1, GMIDlet.texts[17][menuIndex], t );
		drawOptionsIcons( g );
	}

	private void handleCreditsKey( int c )
	{
		// Paging first, so long credits can be scrolled. Only the right soft key leaves, restoring
		// the main menu labels.
		scrollPages( c );
		if ( c == GameCanvas.keySoftRight )
		{
			setSoftkeys( 0, 3 );
			showingCredits = false;
		}
	}

	private void drawCredits( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[17][menuIndex], null );
		drawTextPage( g );
	}

	/**
	 * Only two choices exist, so the centre shows the current state (8 on, 9 off) and both sides
	 * show the other one.
	 */
	private void drawSoundIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int pIcon = GMIDlet.soundOn ? 8 : 9;
			int left = GMIDlet.soundOn ? 9 : 8;
			int right = GMIDlet.soundOn ? 9 : 8;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[pIcon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	/**
	 * Only two entries exist, 36 and 37, so both neighbours of the centre icon are the other one.
	 * Example: pauseIndex 0 gives centre 36 and sides 37.
	 */
	private void drawPauseIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int icon = 36 + pauseIndex;
			int left = icon - 1 < 36 ? 37 : icon - 1;
			int right = 37 < icon + 1 ? 36 : icon + 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	private void handleMenuKey( int c )
	{
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			// hasSave is recomputed from startedLevels each time a game submenu is entered. Without
			// a save, selection starts at 1, past the continue entry.
			hasSave = false;
			// Entries 0 to 2 open a game submenu with a background palette of 3, 2 and 1. The
			// start index skips the continue entry without a save, which matches the rule in
			// moveSelection.
			switch ( menuIndex )
			{
				case 0:
					if ( GMIDlet.startedLevels[0] != 0 )
					{
						hasSave = true;
					}
					subIndex = 0;
					if ( !hasSave && 0 == menuIndex && 0 == subIndex )
					{
						subIndex++;
					}
					loadBackground( 3 );
					setSoftkeys( 0, 1 );
					inSubMenu = true;
					break;

				case 1:
					if ( GMIDlet.startedLevels[1] != 0 )
					{
						hasSave = true;
					}
					subIndex = 0;
					if ( !hasSave && 1 == menuIndex && 0 == subIndex )
					{
						subIndex++;
					}
					loadBackground( 2 );
					setSoftkeys( 0, 1 );
					inSubMenu = true;
					break;

				case 2:
					if ( GMIDlet.startedLevels[2] != 0 )
					{
						hasSave = true;
					}
					subIndex = 0;
					if ( !hasSave && 2 == menuIndex && 0 == subIndex )
					{
						subIndex++;
					}
					loadBackground( 1 );
					setSoftkeys( 0, 1 );
					inSubMenu = true;
					break;

				case 3:
					subIndex = 0;
					setSoftkeys( 0, 1 );
					inSubMenu = true;
					break;

				case 4:
					// The credits text has its '%' replaced by the MIDlet-Version application
					// property.
					setText( insertArg( GMIDlet.texts[12][0], WrapperMIDlet.getInstance()
							.handleGetAppProperty( "MIDlet-Version" ) ) );
					setSoftkeys( -1, 1 );
					showingCredits = true;
					break;

				case 5:
					setText( GMIDlet.texts[6][0] );
					setSoftkeys( 0, 1 );
					showingLink = true;
					break;

				case 6:
					setSoftkeys( 0, 1 );
					setText( GMIDlet.texts[18][0] );
					showingDialog = true;
					break;

				default:
					break;
			}
		}
		// The right soft key on the main menu always raises the exit prompt. keyPressed stops the
		// game loop when that prompt is confirmed.
		if ( c == GameCanvas.keySoftRight )
		{
			setSoftkeys( 0, 1 );
			setText( GMIDlet.texts[18][0] );
			showingDialog = true;
		}
		// Seven main menu entries. Entry 5 is skipped inside moveSelection when there is no portal
		// URL.
		menuIndex = moveSelection( c, menuIndex, 7, boxSprite );
	}

	private void loadBackground( int palette )
	{
		byte bgColors[][] = {
			{ -16, -16, -16, -28, -28, -28, -40, -40, -40, -14, -14, -14, -24, -24, -24, -12, -12, -12, -8, -100,
			  121, 53 },
			{ -1, -52, -52, -14, -63, -63, -27, -73, -73, -1, -47, -47, -11, -57, -57, -1,
			  -39, -39, 9, -80, 121, -57 },
			{ -1, -22, -52, -20, -40, -67, -40, -58, -83, -1, -19, -45, -13, -32, -58, -1,
			  -16, -39, 88, -123, 105, 56 },
			{ -36, -36, -1, -47, -47, -14, -58, -58, -27, -32, -32, -1, -42, -42, -11, -27,
			  -27, -1, 74, -29, -16, 123 }
		};
		try
		{
			// Palette 0 loads the plain image. The others pass a colour table from bgColors to
			// GMIDlet.loadImage. If loading fails, the previous image is kept.
			if ( 0 == palette )
			{
				// resources are packed under the /b folder
				String path = "/bg_pattern.png";
				// The path begins with '/', so the loaded resource is "/b/bg_pattern.png".
				backgroundImage = Image.createImage( new StringBuffer( path.startsWith( "/" ) ? "/b" : "/b/" ).append( path ).toString(  ) );
			}
			else
			{
				backgroundImage = GMIDlet.loadImage( "/bg_pattern.png", bgColors[palette] );
			}
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Type 1 draws a translucent band from y 54, lineHeight + 4 tall, edged by black lines, then
	 * falls into type 0 for the two logo halves anchored top-left (20) and top-right (24). The
	 * title is anchored top-centre (17) at y 58, inside the band. The label sits 60 px below the
	 * screen centre, under the carousel.
	 */
	private void drawDialog( Graphics g, int type, String title, String label )
	{
		switch ( type )
		{
			case 1:
				drawTranslucent( g, 0, 54, screenWidth, 4 + font.lineHeight );
				g.setColor( 0 );
				g.drawLine( 0, 54, screenWidth, 54 );
				g.drawLine( 0, 58 + font.lineHeight, screenWidth, 58 + font.lineHeight );
				// falls through to draw the logo as well

			case 0:
				g.drawImage( logoImages[0], 0, 0, 20 );
				g.drawImage( logoImages[1], screenWidth, 0, 24 );
				break;

			default:
				break;
		}
		if ( title != null )
		{
			drawText( font, g, title, screenWidth / 2, 58, 17 );
		}
		if ( label != null )
		{
			drawText( font, g, label, screenWidth / 2, screenHeight / 2 + 12 + 48, 17 );
		}
	}

	/**
	 * Logo plus label texts[20][1] only. It serves both the paused-menu case and the
	 * paused-tutorial case.
	 */
	private void drawMessage( Graphics g )
	{
		drawDialog( g, 0, null, GMIDlet.texts[20][1] );
	}

	private void handleCancel( int c )
	{
		if ( c == GameCanvas.keySoftRight )
		{
			// Only the right soft key resumes. All other keys are ignored while this message is
			// up.
			gameScreen.resumeGame(  );
		}
	}

	/**
	 * Label strings are compared with texts[1][0..10] to find image indices that line up with
	 * softkeyImages. Each match draws the circle and then the icon, anchored bottom-left (36) or
	 * bottom-right (40). An empty label draws nothing unless one of those texts is empty too.
	 */
	private void paintSoftkeys( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		for ( int i = 0; i < 11; i++ )
		{
			if ( gameScreen.leftSoftLabel.compareTo( GMIDlet.texts[1][i] ) == 0 )
			{
				g.drawImage( softkeyCircleImage, 1, screenHeight - 1, 36 );
				g.drawImage( softkeyImages[i], 1, screenHeight - 1, 36 );
			}
			if ( gameScreen.rightSoftLabel.compareTo( GMIDlet.texts[1][i] ) == 0 )
			{
				g.drawImage( softkeyCircleImage, screenWidth - 1, screenHeight - 1, 40 );
				g.drawImage( softkeyImages[i], screenWidth - 1, screenHeight - 1, 40 );
			}
		}
	}

	/**
	 * The carousel is drawn first, then the logo and the current language name as the label.
	 */
	private void drawLanguage( Graphics g )
	{
		drawLanguageSelect( g );
		drawDialog( g, 0, null, GMIDlet.languageNames[GMIDlet.languageIndex - 1] );
	}

	private void handlePauseKey( int c )
	{
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			switch ( pauseIndex )
			{
				case 0:
					gameScreen.resumeGame(  );
					break;

				// Save and quit: play state is cleared and record 1 is written. hasSave becomes
				// true so the continue entry can be reached, subIndex 0 puts the highlight on it,
				// and the game screen closes before the menu track restarts.
				case 1:
					playing = false;
					subIndex = 0;
					showingTutorial = false;
					gameScreen.isPaused = false;
					GMIDlet.saveRecord( 1 );
					hasSave = true;
					gameScreen.closeScreen(  );
					playMusic( menuMusic );
					break;

				default:
					break;
			}
		}
		// Two entries, so moveSelection wraps 0 and 1 into each other.
		pauseIndex = moveSelection( c, pauseIndex, 2, boxSprite );
		if ( c == GameCanvas.keySoftRight )
		{
			gameScreen.resumeGame(  );
		}
	}

	private void drawMainMenu( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[20][0], GMIDlet.texts[0][menuIndex] );
		drawMainMenuIcons( g );
	}

	/**
	 * Entries 4 to 6 never set inSubMenu, so nothing is drawn for them here.
	 */
	private void drawSubMenu( Graphics g )
	{
		switch ( menuIndex )
		{
			case 0:
				drawSolitaireMenu( g );
				return;

			case 1:
				drawSudokuMenu( g );
				return;

			case 2:
				drawMahjongMenu( g );
				return;

			case 3:
				drawOptionsMenu( g );
				break;

			default:
				break;
		}
	}

	/**
	 * Same carousel scheme as solitaire, over icons 20 to 27. pIcon is 20 with a save and 21
	 * without one.
	 */
	private void drawMahjongIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int pIcon = hasSave ? 20 : 21;
			int icon = 20 + subIndex;
			int left = icon - 1 < pIcon ? 27 : icon - 1;
			int right = 27 < icon + 1 ? pIcon : icon + 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	/**
	 * Both arrays are rebuilt, replacing the three icons loadInitialIcons put in. Only one package
	 * is held at a time: the small set is read, cleared, then the large set. Paths are "/small_"
	 * or "/large_" plus the iconNames entry, so the array size of 38 matches iconNames.
	 */
	private void loadIcons(  )
	{
		largeIcons = new Image[38];
		smallIcons = new Image[38];
		try
		{
			Sprite.loadPackage( "sml-icon" );
			for ( int i = 0; i < iconNames.length; i++ )
			{
				smallIcons[i] = Sprite.getPackageImage( new StringBuffer(  ).append( "/small_" ).append( iconNames[i] ).append( ".png" )
						.toString(  ) );
			}

			// Repaints between steps let paint draw the loader while this runs under the loading
			// flag.
			repaintNow(  );
			Sprite.clearPackages(  );
			Sprite.loadPackage( "lrg-icon" );
			for ( int i = 0; i < iconNames.length; i++ )
			{
				largeIcons[i] = Sprite.getPackageImage( new StringBuffer(  ).append( "/large_" ).append( iconNames[i] ).append( ".png" )
						.toString(  ) );
			}

			Sprite.clearPackages(  );
			repaintNow(  );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace(  );
		}
	}

	private void drawSolitaireMenu( Graphics g )
	{
		if ( showingMessage )
		{
			drawDialog( g, 0, GMIDlet.texts[2][5], null );
			drawTextPage( g );
			return;
		}
		if ( showingStatistics )
		{
			drawDialog( g, 0, GMIDlet.texts[13][0], null );
			drawTextPage( g );
			// Maps a 0 to 100 score to an arrow x from 150 down to 20 with integer division. Score
			// 0 gives 150, score 50 gives 20 + 65 = 85, and score 100 gives 20. The captions are
			// drawn 70 px left and right of centre, anchored top-left (20) and top-right (24).
			int pos = 20 + (130 - 130 * GMIDlet.savedScores[0] / 100);
			g.drawImage( rankingArrowImage, pos, 151, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 170, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 170, 24 );
			ratingSprite.paintAt( g, screenWidth / 2, 100 );
			ratingSprite.nextFrame(  );
			return;
		}
		if ( showingPlatformLink )
		{
			drawLinkPrompt( g );
			return;
		}
		else
		{
			drawDialog( g, 1, GMIDlet.texts[17][menuIndex], GMIDlet.texts[2][subIndex] );
			drawSolitaireIcons( g );
			return;
		}
	}

	/**
	 * When demoUrl is empty, the confirm keys are rewritten to 0 so only the right soft key acts,
	 * matching the blank left label. scrollPages has already run, so keys 8 and 53 still turn
	 * pages.
	 */
	private void handlePlatformKey( int c )
	{
		scrollPages( c );
		if ( null == GMIDlet.demoUrl || GMIDlet.demoUrl.length(  ) <= 0 )
		{
			if ( c == GameCanvas.keySoftLeft )
			{
				c = 0;
			}
			if ( c == 8 )
			{
				c = 0;
			}
			if ( c == 53 )
			{
				c = 0;
			}
		}
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			try
			{
				// The request opens demoUrl. Music and the game loop stop, and the prompt closes
				// whether or not the request threw.
				WrapperMIDlet.getInstance().handlePlatformRequest( GMIDlet.demoUrl );
				stopMusic(  );
				gameScreen.stopRunning(  );
				showingPlatformLink = false;
			} catch ( Exception e ) {
				stopMusic(  );
				gameScreen.stopRunning(  );
				showingPlatformLink = false;
			}
		}
		if ( c == GameCanvas.keySoftRight )
		{
			showingPlatformLink = false;
		}
	}

	private void drawLinkPrompt( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[17][menuIndex], null );
		drawTextPage( g );
	}

	private void handleSoundSelectKey( int c )
	{
		// Confirm hides both labels and sets loading so paint shows the loader and keyPressed
		// drops keys. It then loads the menu assets synchronously, saves, and starts music.
		// playMusic must follow loadMenuAssets, because musicPlayer is created there.
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			setSoftkeys( -1, -1 );
			loading = true;
			loadMenuAssets(  );
			GMIDlet.saveRecord( 1 );
			playMusic( menuMusic );
			soundMode = false;
			loading = false;
			setSoftkeys( 0, 3 );
			if ( gameScreen.isPaused )
			{
				gameScreen.resumeGame(  );
			}
		}
		// Up and down both flip the sound setting, since only two choices exist. They differ only
		// in the slide animation played.
		if ( 2 == c || 52 == c )
		{
			GMIDlet.soundOn = !GMIDlet.soundOn;
			boxSprite.setAnimation( 2, false );
			boxSprite.setNextAnimation( 0, true );
		}
		if ( c == 5 || c == 54 )
		{
			GMIDlet.soundOn = !GMIDlet.soundOn;
			boxSprite.setAnimation( 1, false );
			boxSprite.setNextAnimation( 0, true );
		}
	}

	/**
	 * Same carousel scheme over icons 28 to 35. pIcon is 28 with a save and 29 without one.
	 */
	private void drawSudokuIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int pIcon = hasSave ? 28 : 29;
			int icon = 28 + subIndex;
			int left = icon - 1 < pIcon ? 35 : icon - 1;
			int right = 35 < icon + 1 ? pIcon : icon + 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	private void drawMahjongMenu( Graphics g )
	{
		if ( showingMessage )
		{
			drawDialog( g, 0, GMIDlet.texts[2][5], null );
			drawTextPage( g );
			return;
		}
		if ( showingStatistics )
		{
			drawDialog( g, 0, GMIDlet.texts[13][1], null );
			drawTextPage( g );
			// Same mapping as the solitaire statistics, using savedScores[2].
			int pos = 20 + (130 - 130 * GMIDlet.savedScores[2] / 100);
			g.drawImage( rankingArrowImage, pos, 151, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 170, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 170, 24 );
			ratingSprite.paintAt( g, screenWidth / 2, 100 );
			ratingSprite.nextFrame(  );
			return;
		}
		if ( showingPlatformLink )
		{
			drawLinkPrompt( g );
			return;
		}
		else
		{
			drawDialog( g, 1, GMIDlet.texts[17][menuIndex], GMIDlet.texts[4][subIndex] );
			drawMahjongIcons( g );
			return;
		}
	}

	private void drawSudokuMenu( Graphics g )
	{
		if ( showingMessage )
		{
			drawDialog( g, 0, GMIDlet.texts[2][5], null );
			drawTextPage( g );
			return;
		}
		if ( showingStatistics )
		{
			drawDialog( g, 0, GMIDlet.texts[13][2], null );
			drawTextPage( g );
			// Same mapping, using savedScores[1].
			int pos = 20 + (130 - 130 * GMIDlet.savedScores[1] / 100);
			g.drawImage( rankingArrowImage, pos, 151, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][3], screenWidth / 2 - 70, 170, 20 );
			drawText( smallFont, g, GMIDlet.texts[13][4], screenWidth / 2 + 70, 170, 24 );
			ratingSprite.paintAt( g, screenWidth / 2, 100 );
			ratingSprite.nextFrame(  );
			return;
		}
		if ( showingPlatformLink )
		{
			drawLinkPrompt( g );
			return;
		}
		else
		{
			drawDialog( g, 1, GMIDlet.texts[17][menuIndex], GMIDlet.texts[3][subIndex] );
			drawSudokuIcons( g );
			return;
		}
	}

	/**
	 * Icons 8 and 9 show sound, 10 and 11 vibrate, 12 return, and language icons come from the
	 * per-language arrays at languageIndex - 1. With one language, moveSelection never lands on
	 * entry 2, so that branch omits it and entries 1 and 3 neighbour each other.
	 */
	private void drawOptionsIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			int pIcon = GMIDlet.soundOn ? 8 : 9;
			int left = GMIDlet.vibrateOn ? 10 : 11;
			int right = GMIDlet.languageIndex - 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			if ( GMIDlet.languageCount <= 1 )
			{
				switch ( subIndex )
				{
					case 0:
						g.drawImage( largeIcons[pIcon], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[12], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[left], 143, screenHeight / 2 + 12, 3 );
						break;

					case 1:
						g.drawImage( largeIcons[left], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[pIcon], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[12], 143, screenHeight / 2 + 12, 3 );
						break;

					case 3:
						g.drawImage( largeIcons[12], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[pIcon], 143, screenHeight / 2 + 12, 3 );
						break;

					default:
						break;
				}
			}
			else
			{
				switch ( subIndex )
				{
					case 0:
						g.drawImage( largeIcons[pIcon], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[12], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[left], 143, screenHeight / 2 + 12, 3 );
						break;

					case 1:
						g.drawImage( largeIcons[left], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[pIcon], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallLangIcons[right], 143, screenHeight / 2 + 12, 3 );
						break;

					case 2:
						g.drawImage( largeLangIcons[right], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[12], 143, screenHeight / 2 + 12, 3 );
						break;

					case 3:
						g.drawImage( largeIcons[12], screenWidth / 2, screenHeight / 2 + 12, 3 );
						g.drawImage( smallLangIcons[right], 33, screenHeight / 2 + 12, 3 );
						g.drawImage( smallIcons[pIcon], 143, screenHeight / 2 + 12, 3 );
						break;

					default:
						break;
				}
			}
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	/**
	 * While not playing, each call moves both offsets by one pixel, modulo the tile size. With w =
	 * 32, an offset of 31 goes to 0. The pattern picks one of 8 direction combinations. Every
	 * offset lies between -w (or -h) and 0, so the tiling loop, which runs one tile past the
	 * screen edge, leaves no gap.
	 */
	public static final void drawBackground( Graphics g )
	{
		if ( backgroundImage == null )
		{
			return;
		}
		int w = backgroundImage.getWidth(  );
		int h = backgroundImage.getHeight(  );
		if ( !playing )
		{
			backgroundOffsetX = (backgroundOffsetX + 1) % w;
		}
		if ( !playing )
		{
			backgroundOffsetY = (backgroundOffsetY + 1) % h;
		}
		int offsetX = 0;
		int offsetY = 0;
		switch ( backgroundPattern )
		{
			case 0:
				offsetY = -backgroundOffsetY;
				break;

			case 1:
				offsetX = -w + backgroundOffsetX;
				offsetY = -backgroundOffsetY;
				break;

			case 2:
				offsetX = -w + backgroundOffsetX;
				break;

			case 3:
				offsetX = -w + backgroundOffsetX;
				offsetY = -h + backgroundOffsetY;
				break;

			case 4:
				offsetY = -h + backgroundOffsetY;
				break;

			case 5:
				offsetX = -backgroundOffsetX;
				offsetY = -h + backgroundOffsetY;
				break;

			case 6:
				offsetX = -backgroundOffsetX;
				break;

			case 7:
				offsetX = -backgroundOffsetX;
				offsetY = -backgroundOffsetY;
				break;

			default:
				break;
		}
		for ( int y = 0; y < screenHeight + h; y += h )
		{
			for ( int x = 0; x < screenWidth + w; x += w )
			{
				g.drawImage( backgroundImage, x + offsetX, y + offsetY, 20 );
			}
		}
	}

	/**
	 * Uses the text box layout, 160 px wide and 86 px tall.
	 */
	public static final void setText( String text )
	{
		setPagedText( text, false );
	}

	/**
	 * widthDiff and heightDiff are the width and height of the area. Tiles are laid from x and y
	 * to one step past the far edge, so a partial last tile is covered and then cut by the clip.
	 * The full-screen clip is restored afterwards.
	 */
	public static final void drawTranslucent( Graphics g, int x, int y, int widthDiff, int heightDiff )
	{
		g.setClip( x, y, widthDiff, heightDiff );
		int stepX = semiTransImage.getWidth(  );
		int stepY = semiTransImage.getHeight(  );
		int width = x + widthDiff + stepX;
		int height = y + heightDiff + stepY;
		for ( ; y < height; y += stepY )
		{
			for ( int x2 = x; x2 < width; x2 += stepX )
			{
				g.drawImage( semiTransImage, x2, y, 20 );
			}
		}

		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	public final void drawTextPage( Graphics g )
	{
		// The box is built from sprite fragments: a top at y 80, nine middle rows 10 px apart from
		// y 87 to 167, and a bottom at 177. Text lines start at y 85, 8 px from the left, one
		// lineHeight apart.
		textboxSprite.drawFragment( g, 0, 0, 80 );
		for ( int i = 0; i < 9; i++ )
		{
			textboxSprite.drawFragment( g, 1, 0, 87 + i * 10 );
			if ( i == 8 )
			{
				textboxSprite.drawFragment( g, 2, 0, 87 + (i + 1) * 10 );
			}
		}

		g.setClip( 0, 0, screenWidth, screenHeight );
		int h = smallFont.lineHeight;
		if ( null == pages )
		{
			return;
		}
		for ( int i = 0; i < pages[pageIndex].length; i++ )
		{
			drawText( smallFont, g, pages[pageIndex][i], 8, 85 + h * i, 20 );
		}

		if ( 1 < pages.length )
		{
			arrowSprite.paintAt( g, screenWidth / 2, 192 );
			arrowSprite.nextFrame(  );
		}
	}

	/**
	 * translucent picks a height of 6 lines, and otherwise 86 px. Either way the page index goes
	 * back to 0 and the arrow shows the first-page animation 2, the same state scrollPages uses
	 * for page 0.
	 */
	public static final void setPagedText( String text, boolean translucent )
	{
		if ( translucent )
		{
			pages = null == text ? null : paginate( text, 160, smallFont.lineHeight * 6, smallFont );
		}
		else
		{
			pages = null == text ? null : paginate( text, 160, 86, smallFont );
		}
		pageIndex = 0;
		arrowSprite.setAnimation( 2, true );
	}

	public static final void scrollPages( int c )
	{
		if ( null == pages )
		{
			return;
		}
		// Down keys and the select keys 8 and 53 all move forward. The arrow shows animation 2 on
		// the first page, 1 on the last and 0 in between. A single page stays at 0 with animation
		// 2.
		if ( 5 == c || 54 == c || c == 8 || c == 53 )
		{
			if ( pageIndex < pages.length - 1 )
			{
				pageIndex++;
			}
			if ( pages.length <= pageIndex )
			{
				pageIndex = pages.length - 1;
			}
			if ( pageIndex == 0 )
			{
				arrowSprite.setAnimation( 2, true );
			}
			else
			if ( pageIndex == pages.length - 1 )
			{
				arrowSprite.setAnimation( 1, true );
			}
			else
			{
				arrowSprite.setAnimation( 0, true );
			}
		}
		if ( 2 == c || 52 == c )
		{
			if ( 0 < pageIndex )
			{
				pageIndex--;
			}
			if ( pageIndex < 0 )
			{
				pageIndex = 0;
			}
			if ( pageIndex == 0 )
			{
				arrowSprite.setAnimation( 2, true );
			}
			else
			if ( pageIndex == pages.length - 1 )
			{
				arrowSprite.setAnimation( 1, true );
			}
			else
			{
				arrowSprite.setAnimation( 0, true );
			}
		}

		// Final clamps keep pageIndex inside pages for drawTextPage and drawTextBubble.
		if ( pageIndex < 0 )
		{
			pageIndex = 0;
		}
		if ( pages.length <= pageIndex )
		{
			pageIndex = pages.length - 1;
		}
	}

	// Replaces the first '%' in the text with the argument.
	public static final String insertArg( String text, String arg )
	{
		// The text must contain '%'. With none, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int token = text.indexOf( 37 );
		text = new StringBuffer(  ).append( text.substring( 0, token ) ).append( arg ).append( text.substring( token + 1 ) )
				.toString(  );
		return text;
	}

	// Turns spaces into '|' line breaks so that each line fits the width.
	public static final char[] wrapText( String text, int width, BitmapFont font )
	{
		// lineWidth is the pixel width of the current line so far. A space is turned into '|' when the
		// next word would push the line past width.
		int len = text.length(  );
		int lineWidth = 0;
		int spaceWidth = font.charWidth( ' ' );
		char buff[] = text.toCharArray(  );
		// Example with every character 5 px wide and width 20: in "ab cd ef", the first space sees
		// lineWidth 10 plus "cd" 10 plus the space 5, which is 25 > 20, so it becomes '|' and
		// lineWidth resets. The same happens at the next space, giving "ab|cd|ef".
		for ( int j = 0; j < len; j++ )
		{
			if ( buff[j] == ' ' )
			{
				int pos = j + 1;
				int wordLen = 0;
				if ( pos < len )
				{
					do
					{
						// Scanning stops at the next break character or once the word alone has
						// pushed past width, since that is already enough to force a break.
						if ( buff[pos] == ' ' || buff[pos] == '|' || buff[pos] == '\266' || lineWidth + wordLen > width )
						{
							break;
						}
						wordLen += font.charWidth( buff[pos] );
					}
					while ( ++pos < len );
				}
				if ( lineWidth + wordLen + spaceWidth > width )
				{
					buff[j] = '|';
				}
				else
				{
					lineWidth += spaceWidth;
				}
			}
			// Existing '|' and '\266' characters in the input also reset the line width. paginate
			// treats '\266' as a forced page end.
			if ( buff[j] != '|' && buff[j] != '\266' && buff[j] != ' ' )
			{
				lineWidth += font.charWidth( buff[j] );
			}
			else if ( buff[j] == '|' || buff[j] == '\266' )
			{
				lineWidth = 0;
			}
		}

		return buff;
	}

	public static final String[][] paginate( String text, int width, int height, BitmapFont font )
	{
		Vector pageVec = new Vector(  );
		Vector lineVec = new Vector(  );
		StringBuffer str = new StringBuffer(  );
		// h counts down the line breaks left on the page, and a page is closed when it goes below
		// 0, so a page holds height / lineHeight + 1 lines. Example: height 86 and lineHeight 12
		// give h = 7, and the eighth break closes an 8-line page.
		int h = height / font.lineHeight;
		char buff[] = wrapText( text, width, font );
		for ( int i = 0; i < buff.length; i++ )
		{
			if ( buff[i] != '|' && buff[i] != '\266' )
			{
				str.append( buff[i] );
			}
			else
			{
				lineVec.addElement( str.toString(  ) );
				str = new StringBuffer(  );
				h--;
			}
			// '\266' closes the page right after its line, whatever h is.
			if ( h < 0 || buff[i] == '\266' )
			{
				pageVec.addElement( lineVec );
				lineVec = new Vector(  );
				h = height / font.lineHeight;
			}
		}

		// The text after the last break always forms a final line and page. An empty text gives
		// one page holding one empty string.
		lineVec.addElement( str.toString(  ) );
		pageVec.addElement( lineVec );
		String pages[][] = new String[pageVec.size(  )][];
		for ( int i = 0; i < pages.length; i++ )
		{
			Vector vec = (Vector)pageVec.elementAt( i );
			pages[i] = new String[vec.size(  )];
			for ( int j = 0; j < pages[i].length; j++ )
			{
				pages[i][j] = (String)vec.elementAt( j );
			}

		}

		return pages;
	}

	/**
	 * The bubble is 170 px wide, centred, and at least 3 lines plus 10 px tall. Example:
	 * lineHeight 10 with 2 lines gives newH 40. Its bottom edge is at y - h, so the talk arrow,
	 * anchored bottom-left (36) at x, y, hangs below it.
	 */
	public static final void drawTextBubble( Graphics g, int x, int y )
	{
		if ( null == pages )
		{
			return;
		}
		int h = talkArrowImage.getHeight(  );
		int newH;
		if ( pages[pageIndex].length <= 3 )
		{
			newH = smallFont.lineHeight * 3 + 10;
		}
		else
		{
			newH = smallFont.lineHeight * pages[pageIndex].length + 10;
		}
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0xffffff );
		g.fillRoundRect( (screenWidth - 170) / 2, y - (h + newH), 170, newH, 20, 20 );
		g.setColor( 0 );
		g.drawRoundRect( (screenWidth - 170) / 2, y - (h + newH), 170, newH, 20, 20 );
		g.drawImage( talkArrowImage, x, y, 36 );
		for ( int i = 0; i < pages[pageIndex].length; i++ )
		{
			drawText( smallFont, g, pages[pageIndex][i], 8, y - (h + newH) + 5 + smallFont.lineHeight * i, 20 );
		}

		if ( 1 < pages.length )
		{
			arrowSprite.paintAt( g, screenWidth / 2 + 30, y - 5 );
			arrowSprite.nextFrame(  );
		}
	}

	/**
	 * Example: a left cap 6 px wide, middle pieces 4 px wide and widthText 10 px draw pieces at i
	 * = 0, 4 and 8, so left grows from 6 to 18 and the right cap sits at x + 18. The caption is
	 * anchored vertically centred and left (6) at the cap's mid-height.
	 */
	public static final void drawButton( Graphics g, String caption, int x, int y, String widthText, boolean centred )
	{
		int textWidth = smallFont.stringWidth( widthText );
		int stepx = consoleImages[1].getWidth(  );
		int left = consoleImages[0].getWidth(  );
		int textYOffset = consoleImages[0].getHeight(  ) / 2;
		// With centred set, x is treated as the centre and shifted left by half the text width plus
		// the left cap.
		if ( centred )
		{
			x -= textWidth / 2 + consoleImages[0].getWidth(  );
		}
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.drawImage( consoleImages[0], x, y, 20 );
		// Middle pieces are repeated until they cover the width of widthText. The caption is centred
		// over the whole button.
		for ( int i = 0; i < textWidth; i += stepx )
		{
			g.drawImage( consoleImages[1], x + left, y, 20 );
			left += stepx;
		}

		g.drawImage( consoleImages[2], x + left, y, 20 );
		int right = left + consoleImages[2].getWidth(  );
		int center = right / 2;
		drawText( smallFont, g, caption, x + center - textWidth / 2, y + textYOffset + 0, 6 );
	}

	/**
	 * Title texts[7][0] and label texts[7][1] or texts[7][2] for sound on or off.
	 */
	private void drawSoundSelect( Graphics g )
	{
		drawDialog( g, 1, GMIDlet.texts[7][0], GMIDlet.texts[7][GMIDlet.soundOn ? 1 : 2] );
		drawSoundIcons( g );
	}

	private void handleLanguageKey( int c )
	{
		// Confirm leaves the language screen, loads texts for the chosen language and writes
		// record 1. soundMode stays set, so the sound screen follows.
		if ( c == 8 || c == 53 || c == GameCanvas.keySoftLeft )
		{
			languageMode = false;
			GMIDlet.loadTexts(  );
			GMIDlet.saveRecord( 1 );
		}
		// Down steps forward from languageCount to 1, and up steps back from 1 to languageCount.
		if ( c == 5 || c == 54 )
		{
			GMIDlet.languageIndex++;
			if ( GMIDlet.languageCount < GMIDlet.languageIndex )
			{
				GMIDlet.languageIndex = 1;
			}
			boxSprite.setAnimation( 1, false );
			boxSprite.setNextAnimation( 0, true );
		}
		if ( c == 2 || c == 52 )
		{
			GMIDlet.languageIndex--;
			if ( GMIDlet.languageIndex < 1 )
			{
				GMIDlet.languageIndex = GMIDlet.languageCount;
			}
			boxSprite.setAnimation( 2, false );
			boxSprite.setNextAnimation( 0, true );
		}
	}

	private void drawLanguageSelect( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			// languageIndex is 1-based and the icon arrays are 0-based. Example: count 3 and
			// languageIndex 1 give icon 0, left 2 and right 1. With one language all three are 0.
			int icon = GMIDlet.languageIndex - 1;
			int left = icon - 1 < 0 ? GMIDlet.languageCount - 1 : icon - 1;
			int right = GMIDlet.languageCount - 1 < icon + 1 ? 0 : icon + 1;
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeLangIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallLangIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallLangIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	private void drawMainMenuIcons( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( 0 == boxSprite.animIndex )
		{
			// menuIndex 0 to 6 maps to icons 1 to 7, and the neighbours wrap between 1 and 7.
			// Without a portal URL, link icon 6 is replaced by its outer neighbour: on the left it
			// becomes 5 and on the right 7.
			int icon = 1 + menuIndex;
			int left = icon - 1 < 1 ? 7 : icon - 1;
			int right = 7 < icon + 1 ? 1 : icon + 1;
			if ( (null == GMIDlet.portalUrl || GMIDlet.portalUrl.length(  ) <= 0) && !inSubMenu && 6 == left )
			{
				left--;
			}
			if ( (null == GMIDlet.portalUrl || GMIDlet.portalUrl.length(  ) <= 0) && !inSubMenu && 6 == right )
			{
				right++;
			}
			g.drawImage( largeIcons[0], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[0], 143, screenHeight / 2 + 12, 3 );
			g.drawImage( largeIcons[icon], screenWidth / 2, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[left], 33, screenHeight / 2 + 12, 3 );
			g.drawImage( smallIcons[right], 143, screenHeight / 2 + 12, 3 );
		}
		if ( boxSprite != null )
		{
			boxSprite.paintAt( g, screenWidth / 2, screenHeight / 2 + 12 );
			boxSprite.nextFrame(  );
		}
	}

	private void randomizeBackground(  )
	{
		Random random = new Random(  );
		// Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 8, so the
		// remainder is 0 and the pattern is always in 0 to 7. Offsets reset so the new direction
		// starts from an aligned tile.
		backgroundPattern = Math.abs( random.nextInt(  ) ) % 8;
		backgroundOffsetX = 0;
		backgroundOffsetY = 0;
	}

	private void secretCodeEntered(  )
	{
		randomizeBackground(  );
	}

	/**
	 * initialized stays false until the core assets load, so paint and keyPressed do nothing
	 * meanwhile. soundMode set at the end makes the sound screen the first one shown unless
	 * languageMode is set.
	 */
	public final void init( int width, int height )
	{
		initialized = false;
		screenWidth = width;
		screenHeight = height;
		menuIndex = 0;
		randomizeBackground(  );
		loadCoreAssets(  );
		playing = false;
		showingTutorial = false;
		initialized = true;
		soundMode = true;
	}

	/**
	 * softkeyImages indices line up with texts[1], the index setSoftkeys takes and paintSoftkeys
	 * matches. Any exception ends loading at that step, and the catch drops it, leaving later
	 * fields unset. The music player is created last, after all images.
	 */
	public final void loadMenuAssets(  )
	{
		System.gc(  );
		Thread.yield(  );
		repaintNow(  );
		try {
			rankingArrowImage = Sprite.findImage( "/ranking_arrow_down.png" );
			repaintNow(  );
			talkArrowImage = Sprite.findImage( "/talk-arrow.png" );
			repaintNow(  );
			consoleImages = new Image[3];
			consoleImages[0] = Sprite.findImage( "/console_left.png" );
			repaintNow(  );
			consoleImages[1] = Sprite.findImage( "/console_middle.png" );
			consoleImages[2] = Sprite.findImage( "/console_right.png" );
			Sprite.loadPackage( "softkey" );
			repaintNow(  );
			softkeyCircleImage = Sprite.findImage( "/softkey_circle.png" );
			softkeyImages[0] = Sprite.getPackageImage( "/softkey_yes.png" );
			softkeyImages[1] = Sprite.getPackageImage( "/softkey_back.png" );
			softkeyImages[2] = Sprite.getPackageImage( "/softkey_no.png" );
			softkeyImages[3] = Sprite.getPackageImage( "/softkey_no.png" );
			softkeyImages[4] = Sprite.getPackageImage( "/softkey_pause.png" );
			softkeyImages[5] = Sprite.getPackageImage( "/softkey_pencil.png" );
			softkeyImages[6] = Sprite.getPackageImage( "/softkey_pen.png" );
			softkeyImages[7] = Sprite.getPackageImage( "/softkey_pile.png" );
			softkeyImages[8] = Sprite.getPackageImage( "/softkey_pile_turn-one.png" );
			softkeyImages[9] = Sprite.getPackageImage( "/softkey_hint.png" );
			softkeyImages[10] = Sprite.getPackageImage( "/softkey_no.png" );
			Sprite.clearPackages(  );
			loadIcons(  );
			repaintNow(  );
			ratingSprite = new Sprite( "/rating.spr" );
			ratingSprite.setAnimation( 0, true );
			repaintNow(  );
			textboxSprite = new Sprite( "/textbox.fgm" );
			repaintNow(  );
			musicPlayer = new Menu( new String[]
			{
				"/menu", "solitaire", "sudoku", "mahjong"
			});
			System.gc(  );
			repaintNow(  );
			Thread.yield(  );
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Loads only what the language and sound screens need: the background, logo halves, fonts,
	 * box, loader and arrow sprites, the language icons, and icons 0, 8 and 9. A failure is
	 * dropped, leaving later fields unset.
	 */
	public final void loadCoreAssets(  )
	{
		System.gc(  );
		Thread.yield(  );

		try {
			loadBackground( 0 );
			logoImages[0] = Sprite.findImage( "/new_logo_left.png" );
			logoImages[1] = Sprite.findImage( "/new_logo_right.png" );
			semiTransImage = Sprite.findImage( "/semitrans.png" );
			softkeyCircleImage = Sprite.findImage( "/softkey_circle.png" );
			softkeyImages[0] = Sprite.findImage( "/softkey_yes.png" );
			loadLanguageIcons(  );
			loadInitialIcons(  );
			font = new BitmapFont(  );
			font.load( "/font.png", "/font.txt" );
			font.letterSpacing = -1;
			smallFont = new BitmapFont(  );
			smallFont.load( "/sfont.png", "/sfont.txt" );
			smallFont.letterSpacing = -1;
			boxSprite = new Sprite( "/box.spr" );
			boxSprite.setAnimation( 0, true );
			loaderSprite = new Sprite( "/loader.spr" );
			loaderSprite.setAnimation( 0, true );
			repaintNow(  );
			arrowSprite = new Sprite( "/sarrow.spr" );
			arrowSprite.setAnimation( 1, true );
			System.gc(  );
			Thread.yield(  );
		}
		catch ( Exception ex ) {
		}
	}

	public final void keyPressed( int c )
	{
		// initialized is false while init loads assets, and loading is true during
		// loadMenuAssets, so keys are dropped at those times.
		if ( !initialized )
		{
			return;
		}
		if ( loading )
		{
			return;
		}
		if ( languageMode )
		{
			handleLanguageKey( c );
			return;
		}
		if ( soundMode )
		{
			handleSoundSelectKey( c );
			return;
		}
		// Order matters here and mirrors paint. Loading, the language and sound screens, the
		// in-game message, then dialogs all take keys before the menus.
		if ( gameScreen.isPaused && !playing )
		{
			handleCancel( c );
			return;
		}
		// handleResultKey returns 1 for confirm, 2 for cancel and 0 for any other key. Inside a
		// submenu the dialog is the statistics reset: confirm clears that game's progress, and
		// both answers return to statistics with an empty text. Outside a submenu it is the exit
		// prompt: confirm stops music and the game loop.
		if ( showingDialog )
		{
			int result = handleResultKey( c );
			if ( inSubMenu )
			{
				switch ( result )
				{
					case 1:
						switch ( menuIndex )
						{
							case 0:
								GMIDlet.resetProgress( 0 );
								break;

							case 1:
								GMIDlet.resetProgress( 1 );
								break;

							case 2:
								GMIDlet.resetProgress( 2 );
								break;

							default:
								break;
						}
						setSoftkeys( 10, 1 );
						setText( null );
						gameScreen.isPaused = false;
						showingDialog = false;
						break;

					case 2:
						setSoftkeys( 10, 1 );
						setText( null );
						showingDialog = false;
						break;

					default:
						break;
				}
			}
			else
			{
				switch ( result )
				{
					case 1:
						setSoftkeys( 0, 3 );
						stopMusic(  );
						gameScreen.stopRunning(  );
						showingDialog = false;
						break;

					case 2:
						setSoftkeys( 0, 3 );
						showingDialog = false;
						break;

					default:
						break;
				}
			}
			return;
		}
		if ( !playing )
		{
			if ( inSubMenu )
			{
				handleSubMenuKey( c );
				return;
			}
			if ( showingLink )
			{
				handleLinkKey( c );
				return;
			}
			if ( showingCredits )
			{
				handleCreditsKey( c );
				return;
			}
			handleMenuKey( c );
			// follows the hidden key sequence in secretCode
			if ( lastKey != c && 0 != c )
			{
				lastKey = c;
				codeInput[codeIndex] = c;
				if ( codeInput[codeIndex] != secretCode[codeIndex] )
				{
					codeIndex = 0;
					return;
				}
				if ( ++codeIndex >= secretCode.length )
				{
					secretCodeEntered(  );
					codeIndex = 0;
					return;
				}
			}
		}
		else
		{
			if ( gameScreen.isPaused )
			{
				if ( showingTutorial )
				{
					handleCancel( c );
					return;
				}
				handlePauseKey( c );
				return;
			}
			// While the game screen reports it is ready, the right soft key pauses the game and
			// resets the pause carousel. Tutorials cannot be paused this way.
			if ( !showingTutorial && gameScreen.isScreenReady(  ) && c == GameCanvas.keySoftRight )
			{
				gameScreen.pauseGame(  );
				pauseIndex = 0;
				setSoftkeys( 0, 1 );
			}
			// When the game screen sets mode to modeSelect, control returns to the game's submenu.
			// hasSave is recomputed from startedLevels, and without a save the highlight moves to
			// entry 1. After a tutorial the highlight stays on the tutorial entry.
			if ( modeSelect == mode )
			{
				setSoftkeys( 0, 1 );
				playing = false;
				gameScreen.isPaused = false;
				gameScreen.closeScreen(  );
				boolean wasTutorial = showingTutorial;
				showingTutorial = false;
				hasSave = false;
				switch ( menuIndex )
				{
					case 0:
						if ( GMIDlet.startedLevels[0] != 0 )
						{
							hasSave = true;
						}
						break;

					case 1:
						if ( GMIDlet.startedLevels[1] != 0 )
						{
							hasSave = true;
						}
						break;

					case 2:
						if ( GMIDlet.startedLevels[2] != 0 )
						{
							hasSave = true;
						}
						break;

					default:
						break;
				}
				if ( !hasSave && !wasTutorial )
				{
					subIndex = 1;
				}
				playMusic( menuMusic );
			}
		}
	}

	public static final void repaintNow(  )
	{
		gameScreen.repaintNow(  );
	}

	/**
	 * Checks run in the same order as keyPressed. Soft keys are painted last, over every screen
	 * once initialized.
	 */
	public final void paint( Graphics g )
	{
		if ( !initialized )
		{
			return;
		}
		if ( loading )
		{
			drawLoader( g );
		}
		else if ( languageMode )
		{
			drawLanguage( g );
		}
		else if ( soundMode )
		{
			drawSoundSelect( g );
		}
		else if ( gameScreen.isPaused && !playing )
		{
			drawMessage( g );
		}
		else if ( showingDialog )
		{
			drawConfirmDialog( g );
		}
		else if ( !playing )
		{
			if ( inSubMenu )
			{
				drawSubMenu( g );
			}
			else if ( showingLink )
			{
				drawLink( g );
			}
			else if ( showingCredits )
			{
				drawCredits( g );
			}
			else
			{
				drawMainMenu( g );
			}
		}
		else
		{
			// The loader is drawn while the game reports modeLoading. A pause or tutorial message may
			// be drawn over it.
			if ( modeLoading == mode )
			{
				drawLoader( g );
			}
			// A paused tutorial shows the message screen, whose only key is resume. Any other
			// paused game shows the two-entry pause carousel.
			if ( gameScreen.isPaused )
			{
				if ( showingTutorial )
				{
					drawMessage( g );
				}
				else
				{
					drawPauseMenu( g );
				}
			}
		}
		paintSoftkeys( g );
	}

	private void drawLoader( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawDialog( g, 0, null, null );
		loaderSprite.paintAt( g, screenWidth / 2, screenHeight / 2 );
		loaderSprite.nextFrame(  );
	}

	private int handleResultKey( int c )
	{
		// Paging first, so keys 8 and 53 both turn a page and confirm.
		scrollPages( c );
		if ( c == GameCanvas.keySoftLeft || c == 8 || c == 53 )
		{
			return 1;
		}
		if ( c == GameCanvas.keySoftRight )
		{
			return 2;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Both arrays have languageCount entries and are read at languageIndex - 1. Paths become
	 * "/b/small_icons_lang__" or "/b/large_icons_lang__" plus the code plus ".png".
	 */
	private void loadLanguageIcons(  )
	{
		try {
			largeLangIcons = new Image[GMIDlet.languageCount];
			smallLangIcons = new Image[GMIDlet.languageCount];
			for ( int i = 0; i < GMIDlet.languageCount; i++ )
			{
				String code = GMIDlet.languageCodes[i];
				String smallPath = new StringBuffer(  ).append( "/small_icons_lang__" ).append( code ).append( ".png" ).toString(  );
				smallLangIcons[i] = Image.createImage( new StringBuffer( smallPath.startsWith( "/" ) ? "/b" : "/b/" ).append( smallPath ).toString(  ) );
				String largePath = new StringBuffer(  ).append( "/large_icons_lang__" ).append( code ).append( ".png" ).toString(  );
				largeLangIcons[i] = Image.createImage( new StringBuffer( largePath.startsWith( "/" ) ? "/b" : "/b/" ).append( largePath ).toString(  ) );
			}

		} catch ( Exception ex ) {
			ex.printStackTrace(  );
		}
	}

	/**
	 * Only the background and sound on/off icons (0, 8, 9) are loaded, which is all the sound
	 * screen draws. loadIcons later replaces both arrays with the full sets.
	 */
	private void loadInitialIcons(  )
	{
		try {
			largeIcons = new Image[38];
			smallIcons = new Image[38];
			smallIcons[0] = Sprite.findImage( (new StringBuffer( "/small_" )).append( iconNames[0] ).append( ".png" ).toString(  ) );
			smallIcons[8] = Sprite.findImage( (new StringBuffer( "/small_" )).append( iconNames[8] ).append( ".png" ).toString(  ) );
			smallIcons[9] = Sprite.findImage( (new StringBuffer( "/small_" )).append( iconNames[9] ).append( ".png" ).toString(  ) );
			largeIcons[0] = Sprite.findImage( (new StringBuffer( "/large_" )).append( iconNames[0] ).append( ".png" ).toString(  ) );
			largeIcons[8] = Sprite.findImage( (new StringBuffer( "/large_" )).append( iconNames[8] ).append( ".png" ).toString(  ) );
			largeIcons[9] = Sprite.findImage( (new StringBuffer( "/large_" )).append( iconNames[9] ).append( ".png" ).toString(  ) );
		}
		catch ( Exception ex ) {
			ex.printStackTrace(  );
		}
	}

	public static final void stopMusic(  )
	{
		try
		{
			if ( musicPlayer != null )
			{
				musicPlayer.closePlayer(  );
			}
			// The 100 ms sleep runs even without a player, so every stop blocks the caller
			// briefly.
			Thread.sleep( 100L );
		}
		catch ( Exception e )
		{
		}
	}

	public static final void drawText( BitmapFont f, Graphics g1, String text, int x, int y, int anchor )
	{
		f.drawString( g1, text, x, y, anchor );
	}

	public GameMenu( GameCanvas gameScreen )
	{
		GameMenu.gameScreen = gameScreen;
	}

	/**
	 * Shared by the static helpers. It is set by the constructor and replaced by each new
	 * instance.
	 */
	private static GameCanvas gameScreen;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Static, so the static drawBackground can freeze the scroll during play.
	 */
	public static boolean playing = false;
	public boolean initialized = false;
	public boolean languageMode = false;
	/**
	 * True from construction, so the sound screen takes keys until it is confirmed.
	 */
	public boolean soundMode = true;
	public boolean inSubMenu = false;
	/**
	 * Recomputed from startedLevels on each submenu entry and on return from a game. While false,
	 * moveSelection skips the continue entry.
	 */
	public boolean hasSave = false;
	public boolean showingStatistics = false;
	public boolean showingMessage = false;
	public boolean showingTutorial = false;
	/**
	 * When true, moveSelection stops skipping the continue entry.
	 */
	public boolean suppressHint = false;
	public boolean showingLink = false;
	public boolean showingCredits = false;
	public boolean loading = false;
	public boolean showingDialog = false;
	private static Image backgroundImage;
	private Image logoImages[] = new Image[2];
	private Sprite boxSprite;
	private Sprite loaderSprite;
	private Sprite ratingSprite;
	private static Image semiTransImage;
	private static Image talkArrowImage;
	private static Image rankingArrowImage;
	private Image softkeyCircleImage;
	private Image softkeyImages[] = new Image[11];
	/**
	 * Main menu selection, 0 to 6.
	 */
	private int menuIndex = 0;
	/**
	 * Selection inside the current submenu or options. Its range depends on menuIndex: 7 for
	 * solitaire, 8 for sudoku and mahjong, 4 for options.
	 */
	private int subIndex = 0;
	private int pauseIndex = 0;
	private boolean showingPlatformLink = false;
	private static int backgroundOffsetX = 0;
	private static int backgroundOffsetY = 0;
	/**
	 * One of 8 scroll directions used by drawBackground.
	 */
	private static int backgroundPattern;
	public static BitmapFont font;
	public static BitmapFont smallFont;
	/**
	 * Lines of each page from paginate, or null when no text is set. Drawing and paging do nothing
	 * while it is null.
	 */
	private static String pages[][] = null;
	private static int pageIndex = 0;
	/**
	 * Set from outside this class. Compared with modeLoading to draw the loader and with
	 * modeSelect to return to the submenu.
	 */
	public int mode = 0;
	private int codeIndex = 0;
	// key codes of '*' and '#'
	private int secretCode[] = { 42, 35 };
	/**
	 * Holds the keys entered so far, one per position in secretCode, and is compared at codeIndex.
	 */
	private int codeInput[] = new int[secretCode.length];
	/**
	 * Never cleared, so a sequence whose keys alternate, such as '*', '#', '*', '#', matches each
	 * time.
	 */
	private int lastKey = 0;
	private static Image consoleImages[];
	private static Menu musicPlayer = null;
	public static int menuMusic = 0;
	public static int stateLoaded = 1;
	public static int stateSaved = 2;
	public static int stateQuit = 3;
	/**
	 * Screen ids passed to switchScreen with the chosen entry as the mode.
	 */
	public static int solitaireId = 1;
	public static int sudokuId = 2;
	public static int mahjongId = 3;
	public static int modeLoading = 1;
	public static int modeSelect = 5;
	private static Sprite arrowSprite;
	private static Sprite textboxSprite;
	private Image largeLangIcons[] = null;
	private Image smallLangIcons[] = null;
	private Image largeIcons[] = null;
	private Image smallIcons[] = null;
	/**
	 * Index layout: 0 is the carousel background, 1 to 7 the main menu, 8 to 12 options, 13 to 19
	 * solitaire, 20 to 27 mahjong, 28 to 35 sudoku, and 36 to 37 the pause menu. The drawing
	 * methods hard-code these ranges.
	 */
	public final String iconNames[] = {
		"icon_bg", "solitaire", "sudoku", "mahjong", "options", "about", "more_games", "exit", "sound_on", "sound_off",
		"vibra_on", "vibra_off", "return_prev_menu", "solitaire_continue", "solitaire_draw1", "solitaire_draw3", "statistics", "tutorial_solitaire", "help", "return_prev_menu",
		"mahjong_continue", "mahjong_144", "mahjong_108", "mahjong_72", "statistics", "tutorial_mahjong", "help", "return_prev_menu", "sudoku_continue", "sudoku_easy",
		"sudoku_medium", "sudoku_hard", "statistics", "tutorial_sudoku", "help", "return_prev_menu", "return_to_game", "save_and_quit"
	};

}
