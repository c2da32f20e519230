/*
 * Drives the launcher screen as a canvas whose run loop moves through load, menu, selected-game
 * and empty states until exit, then asks the wrapper to destroy the app. Loading reads the images
 * from one bundle, the bitmap font, the language list and localized strings, then builds a
 * carousel of wrapped MIDlet names plus a trailing more-games entry that opens the portal URL.
 * Keys change the selection on the UI thread while the run thread advances a scroll offset and
 * repaints, so state, selected and scrollingPosition are shared by both. A separate section
 * manages one MIDI Player over preloaded resource bytes.
 */
package app.puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import wrapper.WrapperMIDlet;

public class Menu extends Canvas implements Runnable, PlayerListener {
	final int SOFTKEY_LEFT = -6;
	final int SOFTKEY_RIGHT = -7;
	private Image splash, icon;
	private byte[][] palettes = new byte[][]{
		null,
		// two colours, then the PLTE chunk's CRC, which the host's PNG decoder checks
		new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0, (byte)0, (byte)0, (byte)0x55, (byte)0xC2, (byte)0xD3, (byte)0x7E },
	};
	/**
	 * Palette indexes for font.setPalette; they index the palettes array given to the font, so
	 * FONT_WHITE selects its second entry.
	 */
	private final int FONT_GRAY 	= 0;
	private final int FONT_WHITE 	= 1;
	private BitmapFont font = new BitmapFont(palettes);
	/**
	 * Index into names; the last index is the more-games entry, and lower ones are wrapped MIDlet
	 * indexes.
	 */
	private int selected;
	private String[] names;
	private int type;
	/**
	 * Set by executionException; once non-null, paintMenu shows error text instead of the
	 * carousel, and nothing here resets it.
	 */
	private Throwable error;
	/**
	 * Read by paint on the UI thread and by run on the menu thread; written through changeState.
	 */
	private int state;
	private static final int ST_LOAD = 0;
	private static final int ST_SPLASH = 1;
	public static final int ST_MENU = 2;
	public static final int ST_SELECTED_GAME = 3;
	private static final int ST_EXIT = 100;
	private static final int ST_EMPTY = 200;
	private static final int COL_WHITE = 0xFFFFFF;
	private static final int COL_BLACK = 0x000000;
	private static final int 
		SOFTKEY_HPAD = 3, SOFTKEY_VPAD = 3;	
	private int softkeyHeight;
	private String lsk, rsk;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private static final int SPLASH_DELAY = 3000;

	/**
	 * Pixel offset of the scrolling name; handleMenu adds 4 per tick and wraps it past 1.5 times
	 * the name width, and any selection change resets it.
	 */
	private int scrollingPosition = 0;
	private static final int
		LB = Graphics.BOTTOM | Graphics.LEFT,
		RB = Graphics.BOTTOM | Graphics.RIGHT;
	
	static final int
		IMAGE_LOGO 			= 0,
		IMAGE_DEMO_LOGO 	= 1,
		IMAGE_BG 			= 2,
		IMAGE_ARROW_LEFT 	= 3,
		IMAGE_ARROW_RIGHT 	= 4,
		IMAGE_BOX_LEFT		= 5,
		IMAGE_BOX_MID 		= 6,
		IMAGE_BOX_RIGHT		= 7,
		MAX_IMAGE			= 8;

	/**
	 * Filled by load in the order of the IMAGE_ constants; if loading stops early, later entries
	 * stay null.
	 */
	private Image images[] = null;

	/**
	 * Set by readSpecialFeatures from the portal= entry of lang.txt, and opened when the last menu
	 * entry is chosen.
	 */
	static String portalURL;
	static String portalText;

	public Menu() {
		// In full-screen mode the canvas covers the soft-key area, so paintSoftkeys draws the
		// labels itself.
		setFullScreenMode(true);
	}

	public void keyPressed(int keyCode) {
		// Keys are handled only in ST_MENU; during loading, the launch pause and the empty state
		// they are ignored.
		switch(state) {
		case ST_MENU:
			if(isAction(keyCode)) {
				// The last entry is more-games; startBrowser ends the app instead of changing
				// state.
				if(names.length - 1 == selected) {
					startBrowser(portalURL);					
				}else {
					changeState(Menu.ST_SELECTED_GAME);
				}
			} else if(isLeft(keyCode)) {
				// Selection wraps: left from 0 goes to the last entry, right from the last goes to
				// 0, and the scroll restarts for the new name.
				selected--;
				if(selected < 0)
					selected = names.length - 1;
				scrollingPosition = 0;
			} else if(isRight(keyCode)) {
				selected++;
				if(selected >= names.length)
					selected = 0;
				scrollingPosition = 0;
			}
			// Checked after the selection keys, so key 0 or the right soft key always exits;
			// ST_EXIT ends the run loop.
			if (keyCode == Canvas.KEY_NUM0 || keyCode == SOFTKEY_RIGHT) {
				changeState(ST_EXIT);
			}
			repaint();
			break;
		}
	}

	/**
	 * Accepts key 5, the left soft key or any key mapped to FIRE; getGameAction throws
	 * IllegalArgumentException for invalid key codes, which counts as no match.
	 */
	private boolean isAction(int keyCode) {
		if(keyCode == Canvas.KEY_NUM5 || keyCode == SOFTKEY_LEFT) return true;

		try {
                        return (getGameAction(keyCode) == Canvas.FIRE);
	        } catch (Exception ex) {
			return false;
        	}
	}
	
	private boolean isUp(int keyCode) {
		if(keyCode == Canvas.KEY_NUM2) return true;

		try {
			return (getGameAction(keyCode) == Canvas.UP);
		} catch (Exception ex) {
			return false;
	    }
	}

	private boolean isDown(int keyCode) {
		if(keyCode == Canvas.KEY_NUM8) return true;
		
		try {
			return (getGameAction(keyCode) == Canvas.DOWN);
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Same pattern as isAction, with key 4 and LEFT; isRight uses key 6 and RIGHT.
	 */
	private boolean isLeft(int keyCode) {
		if(keyCode == Canvas.KEY_NUM4) return true;
		
		try {
			return (getGameAction(keyCode) == Canvas.LEFT);
		} catch (Exception ex) {
			return false;
		}
	}
	
	private boolean isRight(int keyCode) {
		if(keyCode == Canvas.KEY_NUM6) return true;

		try {
			return (getGameAction(keyCode) == Canvas.RIGHT);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Stores the failure so later paints take the error branch; serviceRepaints draws it before
	 * returning.
	 */
	protected void executionException(int type, Throwable error) {
		this.type = type;
		this.error = error;
		repaint();
		serviceRepaints();
	}

	/**
	 * Each pass handles the current state; the ST_MENU and ST_EMPTY handlers sleep about 100 ms,
	 * so the loop works as a frame timer.
	 */
	public void run() {
		// Sampled once, so paint code using these fields does not follow later size changes.
		screenWidth = getWidth();
		screenHeight = getHeight();
		while(state != ST_EXIT) {
			switch(state) {
			case ST_LOAD:
				load();				
				font.load("/font.png", "/font.xft");
				// Example: with a 12-pixel line, 6 scales to 6*10000/136/100 = 4, giving 16.
				softkeyHeight = font.lineHeight + changeScaleValueFromQVGA(6);
				
				isLanguagesSelector = false;
				isMultiLanguages = false;
				// With several languages and none chosen, isInitializedLanguages picks one from
				// the locale; lang_sel must be at least 1 here, as loadStrings indexes
				// lang_code[lang_sel-1].
				if(!isInitializedLanguages()) {
					isLanguagesSelector = true;
					if(lang_sel == 0)	lang_sel = 1;
								
					loadStrings();
				}else {
					loadStrings();
				}
				
				
				WrapperMIDlet wrapper = WrapperMIDlet.getInstance();
				int count = wrapper.getMIDletCount();

				// One slot per wrapped MIDlet plus the more-games entry; with no wrapped MIDlets
				// three test names are used, giving 4 entries.
				names = new String[(count > 0 ? count : 3) + 1];
				for(int i = 0; i < names.length - 1; i++)
					names[i] = (count > 0 ?
							wrapper.getName(i) : "Test MIDlet " + i
					);
				// Relies on loadStrings having filled texts[TEXT_MENU].
				names[names.length - 1] = texts[TEXT_MENU][TEXT_MENU_MORE_GAMES]; 
				
				if(1 < lang_num) isMultiLanguages = true;
				if(1 < lang_num && isLanguagesSelector) {
					changeState(ST_MENU);
				}else {
					changeState(ST_MENU);
				}
			break;

			case ST_SPLASH:
				try {
					Thread.sleep(SPLASH_DELAY);
				} catch(InterruptedException ie) {
				}
				changeState(ST_MENU);
				break;

			case ST_MENU:
				handleMenu();
				break;

			// Paints once more (paintMenu shows the launch message in this state), waits two
			// seconds, then blanks the screen via ST_EMPTY before the wrapper starts the chosen
			// MIDlet.
			case ST_SELECTED_GAME:
				handleMenu();
				try {
					Thread.sleep(2000);
				} catch(Exception e) {
				}
				changeState(ST_EMPTY);
				// Here selected is always a wrapper index, since the more-games index never
				// reaches ST_SELECTED_GAME.
				WrapperMIDlet.getInstance().executeMIDlet(selected);
				break;

			case ST_EMPTY:
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(100);
				} catch(Exception e) {
				}
				break;
			}
		}

		WrapperMIDlet.getInstance().notifyDestroyed();
	}

	/**
	 * Called from the UI thread, the run thread and the MIDlet; sets soft-key labels for the new
	 * state and repaints synchronously. Other states keep the previous labels.
	 */
	public void changeState(int newState) {
		state = newState;
		
		switch(state) {
		case ST_MENU:	
			// The right label is the exit text, matching the exit keys handled in keyPressed.
			setSoftkeys(texts[TEXT_SOFTKEY][SOFTKEY_OK], texts[TEXT_SOFTKEY][SOFTKEY_EXIT]);
		break;

		case ST_SELECTED_GAME:
		case ST_EMPTY:
			setSoftkeys(null, null);
		break;
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Empty strings become null so paintSoftkeys skips them.
	 */
	private void setSoftkeys(String lsk, String rsk) {
		if(lsk != null && lsk.length() > 0)		this.lsk = lsk;
		else	this.lsk = null;

		if(rsk != null && rsk.length() > 0)		this.rsk = rsk;
		else	this.rsk = null;
	}

	/**
	 * ST_EXIT matches no case, so nothing is drawn then.
	 */
	protected void paint(Graphics g) {
		switch(state) {
			case ST_LOAD:		paintLoading(g); break;
			case ST_SPLASH: 	paintSplash(g); break;
			case ST_MENU: 		paintMenu(g); break;
			case ST_SELECTED_GAME: paintMenu(g); break;
			case ST_EMPTY:
				g.setColor(COL_WHITE);
				g.fillRect(0, 0, screenWidth, screenHeight);
			break;
		}
	}

	private void paintLoading(Graphics g) {
	}

	private void paintSplash(Graphics g) {
		g.setColor(COL_WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(splash != null) {
			g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | 
				Graphics.HCENTER);
		}
	}

	// Scales a value given for QVGA screens by 100/136
	private int changeScaleValueFromQVGA(int n) {
		// Truncates at each step: 180 gives 1800000/136 = 13235, then /100 = 132; n above about
		// 214748 overflows n*10000.
		return n * 10000 / 136 /100;
	}
	

	/**
	 * Layout: tiled background, logo near the top, demo logo at ypos1, and below it either the
	 * launch message, the arrow carousel with the scrolling name, or error lines.
	 */
	private void paintMenu(Graphics g) {
		int ypos1 = changeScaleValueFromQVGA(180);
		// Midway between ypos1 and the bottom edge; used only for the launch message.
		int ypos2 = ypos1 + (screenHeight - ypos1) / 2;
		int iw = images[IMAGE_BG].getWidth();
		for(int i = 0; i < screenWidth; i+=iw) {
			g.drawImage(images[IMAGE_BG], i, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		g.drawImage(images[IMAGE_LOGO], screenWidth / 2, changeScaleValueFromQVGA(36), Graphics.HCENTER | Graphics.TOP);
		g.drawImage(images[IMAGE_DEMO_LOGO], screenWidth / 2, ypos1, Graphics.HCENTER | Graphics.TOP);
		
		if(state == ST_SELECTED_GAME) {
			font.setPalette(FONT_WHITE);
			font.drawString(g, texts[TEXT_MENU][1],
							(screenWidth / 2),
							ypos2, Graphics.VCENTER | Graphics.HCENTER);
			font.setPalette(FONT_GRAY);
		}
		
		if(state != ST_SELECTED_GAME) {
			if(error == null) {
				// Centres the arrow row between the demo logo and the soft-key bar. Example:
				// height 320, softkeyHeight 16, ypos1 132, logo 40, arrow 20 gives 172 +
				// (320-16-172-20)/2 = 228.
				int y = ypos1 + images[IMAGE_DEMO_LOGO].getHeight() + (
						(
						screenHeight 
						- softkeyHeight 
						- (
							ypos1 
							+ images[IMAGE_DEMO_LOGO].getHeight()
						) 
						- images[IMAGE_ARROW_LEFT].getHeight()
						) / 2);
				int ty = changeScaleValueFromQVGA(8);
								
				g.drawImage(images[IMAGE_ARROW_LEFT], changeScaleValueFromQVGA(8), y, Graphics.LEFT | Graphics.TOP);				
				g.drawImage(images[IMAGE_ARROW_RIGHT], screenWidth - changeScaleValueFromQVGA(8), y, Graphics.RIGHT | Graphics.TOP);

				drawLabelBox(g, changeScaleValueFromQVGA(57), y, changeScaleValueFromQVGA(126));
				
				// The clip to the box interior hides name copies that fall outside it.
				g.setClip(changeScaleValueFromQVGA(57), (y+ty), changeScaleValueFromQVGA(126), font.lineHeight);
				// Copies sit tw apart (1.5 times the text width, leaving a gap) at -tw, 0, +tw and
				// +2tw from the scrolled centre; when the offset wraps from about tw to 0, the
				// picture shifts by one spacing, so the loop looks seamless.
				int tw = font.stringWidth(names[selected]) * 3 / 2; 
				font.drawString(g, names[selected],
							(screenWidth / 2) - (scrollingPosition + tw),
							(y + ty), 
							Graphics.HCENTER | Graphics.TOP);
				
				font.drawString(g, names[selected],
						(screenWidth / 2) - scrollingPosition,
						(y + ty), 
						Graphics.HCENTER | Graphics.TOP);
				
				font.drawString(g, names[selected],
						(screenWidth / 2) - (scrollingPosition - tw),
						(y + ty), 
						Graphics.HCENTER | Graphics.TOP);
				
				font.drawString(g, names[selected],
						(screenWidth / 2) - (scrollingPosition - (tw * 2)),
						(y + ty), 
						Graphics.HCENTER | Graphics.TOP);
				
				// Restored so the soft keys drawn next are not clipped.
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				// Error view: type, class name and message stack upward from near the bottom,
				// while toString goes near the top.
				error.printStackTrace();

				int y = getHeight() - 2 - font.lineHeight + font.lineHeight;
				font.drawString(g, "Type: " + type, 2, y - 2 * font.lineHeight, LB);
				font.drawString(g, error.getClass().getName(), 2, y - font.lineHeight, LB);
				font.drawString(g, error.getMessage(), 2, y, LB);
				font.drawString(g, error.toString(), 2, 2 + font.lineHeight, LB);
			}
			// Skipped in ST_SELECTED_GAME, where changeState has also cleared the labels.
			paintSoftkeys(g);
		}
	}
	
	/**
	 * One animation tick: advance 4 pixels, wrap once past tw, repaint synchronously and sleep 100
	 * ms. Example: a name 60 wide gives tw 90, so the offset runs 4, 8, … 88, then 92 exceeds 90
	 * and becomes 0.
	 */
	private void handleMenu() {
		scrollingPosition+=4;
		int tw = font.stringWidth(names[selected]) * 3 / 2;
		if(tw < scrollingPosition)
			scrollingPosition = 0;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(100);
		} catch(Exception e) {
		}
	}

	/**
	 * Labels sit a scaled SOFTKEY_VPAD above the bottom, each over a label box starting one font
	 * line plus padding higher; the left box starts at x=-16, so its left cap lies off screen.
	 */
	private void paintSoftkeys(Graphics g) {
		if(lsk != null || rsk != null) {
			int y = screenHeight - changeScaleValueFromQVGA(SOFTKEY_VPAD);
			if(lsk != null) {
				drawLabelBox(g, -16, y - font.lineHeight - changeScaleValueFromQVGA(SOFTKEY_VPAD), 
						font.stringWidth(lsk) + (16 * 1) + SOFTKEY_HPAD);
				font.drawString(g, lsk, SOFTKEY_HPAD, y, LB);
			}
			if(rsk != null) {
				drawLabelBox(g, (getWidth() -  font.stringWidth(rsk)) - SOFTKEY_HPAD, 
						y - font.lineHeight - changeScaleValueFromQVGA(SOFTKEY_VPAD), 
						font.stringWidth(rsk) + (16 * 1) + SOFTKEY_HPAD);
				font.drawString(g, rsk, getWidth() - SOFTKEY_HPAD, y, RB);
			}
		}
	}

	/**
	 * Left cap ends at x, right cap starts at x+len, middle tiles fill whole tile widths from x,
	 * and a last middle tile ending at x+len covers the remainder. Example: len 126, tile 8: tiles
	 * cover x..x+120, the last x+118..x+126.
	 */
	private void drawLabelBox(Graphics g, int x, int y, int len) {
		int iw = images[IMAGE_BOX_MID].getWidth();
		
		g.drawImage(images[IMAGE_BOX_LEFT], x, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(images[IMAGE_BOX_RIGHT], x + len, y, Graphics.TOP | Graphics.LEFT);
		
		for(int i = 0; i < (len / iw) * iw; i+=iw) {
			g.drawImage(images[IMAGE_BOX_MID], x + (i), y, Graphics.TOP | Graphics.LEFT);
		}
		 
		g.drawImage(images[IMAGE_BOX_MID], x + len, y, Graphics.TOP | Graphics.RIGHT);
	}
	
	/**
	 * The bundle as read here is one skipped int, then records of an int byte count followed by
	 * that many bytes. A missing resource gives a null stream, so the first read throws; callers
	 * close with closeImageFromBNDL.
	 */
	public DataInputStream initializeImageFromBNDL(String resource) throws Exception{
		DataInputStream in = null; 
		in = new DataInputStream(this.getClass().getResourceAsStream(resource));
		in.readInt();
		return in;
	}
	
	/**
	 * The stream must sit at a record's length int; createImage throws if the bytes are not a
	 * supported image.
	 */
	public Image loadImageFromBNDL(DataInputStream in) throws Exception{
		Image img = null;
		int numBytes = in.readInt();
		byte b[] = new byte[numBytes];
		in.readFully(b);
		
		img = Image.createImage(b, 0, numBytes);
		b = null;
		return img;
	}

	/**
	 * Moves past one record without decoding, keeping the stream aligned on the next length int.
	 */
	public void skipImageFromBNDL(DataInputStream in) throws Exception {
		int numBytes = in.readInt();
		in.skipBytes(numBytes);		
	}
	
	/**
	 * Accepts null so it can run from finally when opening failed.
	 */
	public void closeImageFromBNDL(DataInputStream in) throws Exception {
		if(null != in) {
			in.close();
		}
		in = null;
	}
	
	/**
	 * An exception stops the loop and leaves the remaining images null; the stream is closed
	 * either way.
	 */
	public void load() {
    	DataInputStream in = null;
    	try {
			images = new Image[MAX_IMAGE];
			in = initializeImageFromBNDL("/menu.bin");
			for(int i = 0; i < images.length; i++) {
				images[i] = loadImageFromBNDL(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeImageFromBNDL(in);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Passes urlName to platformRequest unless it is null, swallows any exception, then always
	 * terminates.
	 */
	public void startBrowser(final String urlName) {
		System.out.println("platformRequest: " + urlName);
		try {
			if(null != urlName) {
				Thread.sleep(100);
				WrapperMIDlet.getInstance().platformRequest(urlName);
			}
		} catch (Exception ex) {}
		terminate();
	}

	public void terminate() {
		try {
			WrapperMIDlet.getInstance().notifyDestroyed();
		} catch (Exception e) {
		}
	}


	
	/**
	 * Row indexes into texts and column indexes within rows; paintMenu uses column 1 of the menu
	 * row as the launch message.
	 */
	private int TEXT_MENU = 0;	
	private int TEXT_SOFTKEY = 1;
	private int TEXT_MOREGAMES = 2;	
	private int MAX_TEXT = 3;	
	private int TEXT_MENU_MORE_GAMES = 0;	
	private int SOFTKEY_OK = 0;
	private int SOFTKEY_BACK = 1;
	private int SOFTKEY_EXIT = 2;
	
	/**
	 * Rebuilt by loadStrings; a row stays null when its bundle fails to load.
	 */
	public static String[][] texts;

	/**
	 * Loads softkeys and menu from /text__<code>.txt and portal from /portal__<code>.txt for the
	 * 1-based lang_sel. A failure in the first file skips the portal file, but readSpecialFeatures
	 * still runs.
	 */
	private void loadStrings() {
		try {
			String lang= lang_code[lang_sel-1] ;
			Bundle b = null;
			try {				
					
				texts = new String[MAX_TEXT][];
				b = new Bundle("/text__" + lang + ".txt");
				
				texts[TEXT_SOFTKEY] = b.getArray("softkeys");
				texts[TEXT_MENU] = b.getArray("menu");
								
				b = null;
				b = new Bundle("/portal__" + lang + ".txt");
				texts[TEXT_MOREGAMES] = b.getArray("portal");
				b = null;
								
			} catch (Exception e) {
				System.out.println("loadStrings "+e);
			}
			readSpecialFeatures(lang_sel-1);
			
		}catch (Exception e) {
			System.out.println("loadStrings "+e);
		}
	}

	
	
	static Bundle bundle = null;
	/**
	 * sel is 0-based, unlike lang_sel. portalURL comes from the last urls entry starting with
	 * "portal=", and portalText from the first portal entry of the language file. If lang.txt
	 * cannot be opened, both keep their previous values.
	 */
	public static void readSpecialFeatures(int sel){
		
		System.out.println(" readSpecialFeatures ");
		
		try {
			bundle = new Bundle("lang.txt");
		} catch (Exception e) {
			System.out.println("file lang.txt not found");
			return;
		}
		portalURL = null;
		
		try {
			String[] urls = null;
			urls = bundle.getArray("urls");
			if (urls != null) {
				for (int i = 0; i < urls.length; i++) {
					if (urls[i].indexOf("portal=") == 0) {
						portalURL = getPropertyURL(getKeyValue(urls[i]));
					}
				}
			}
		} catch (Exception e) {
			System.out.println("portal / url not found");
		}
		
		cleanBundle();
		
		String langCode = lang_code[sel];
		try {
			bundle = new Bundle("portal__"+langCode+".txt");
			portalText = bundle.getArray("portal")[0];
		} catch (Exception e) {
			System.out.println("file portal__"+langCode+".txt not found");
			return;
		}
		
		cleanBundle();
	}
	
	/**
	 * Empties the bundle's sections, drops the shared reference and requests garbage collection.
	 */
	public static void cleanBundle(){
		if (bundle != null) {
			bundle.sections.clear();
			bundle = null;
			System.gc();
		}
	}
	
	/**
	 * Values not starting with "jad:" are returned unchanged. Otherwise the form is
	 * jad:<property>|<url> and '|' must be present: a missing property returns the url part, and a
	 * found one is appended as &url=<value>. If the result exceeds 128 characters, the property
	 * value alone is returned. Example: "jad:P|base?a=1" with P = "v" gives "base?a=1&url=v".
	 */
	public static String getPropertyURL (String value) {
        
        int pos = value.indexOf("jad:");
        if (pos != 0) {
            return value;
        }
        
        int pos2 = value.indexOf('|');
        String tag = value.substring(pos + "jad:".length(), pos2);
        value = value.substring(pos2 + 1);
        String valJAD = null;
        valJAD = WrapperMIDlet.getInstance().getAppProperty(tag);
        if (valJAD == null) return value;
        value+="&url="+valJAD;
        if (value.length() > 128) return valJAD;
        
        return value;
    }
	
	/**
	 * Returns the text after the first '='; with no '=', indexOf gives -1 and the whole string is
	 * returned.
	 */
	public static String getKeyValue(String str){
		return str.substring(str.indexOf("=")+1, str.length());
	}
	
	
	/**
	 * 1-based index into lang_code; 0 means none chosen yet, so isInitializedLanguages picks one
	 * from the locale.
	 */
	public static int lang_sel = 0;
	public static int lang_num;
	public static String[] lang_code = null;
	public static String[] lang_name = null; 
	
	private static boolean isLanguagesSelector = false;
	private static boolean isMultiLanguages = false;
	
	public static boolean isDemo = false;

	/**
	 * True when no choice is needed (at most one language, forced to 1) or one was already made;
	 * false right after picking from the locale, which run marks as needing the selector.
	 */
	private boolean isInitializedLanguages() {			
		loadLanguageInfo();
		if(lang_num <= 1) {
			lang_sel = 1;
			return true;
		}
		
		if(lang_sel == 0) {			
			initializeLanguages();
			return false;
		}else {
			return true;
		}		
	}
	
    /**
     * Parses lang entries of the form code,name and keeps only languages whose /text__<code>.txt
     * opens. A skipped entry's slot is reused, so kept codes are packed at the front of lang_code,
     * and lang_name is rebuilt from the kept names; both line up below lang_num. If lang.txt
     * cannot be read, the arrays and lang_num stay as they were.
     */
    private void loadLanguageInfo() {
    	
    	Bundle b = null;
    	try {
			try{
			 	b = new Bundle("lang.txt");
			}catch(Exception e){ 		    
			    System.out.println("file lang.txt not found");
			}
		    String [] content = b.getArray("lang");
			b = null;
						
			lang_code = new String[content.length];
			lang_name = new String[content.length];
		    
			int next_lang = 0;
		    InputStream test = null;
		    Vector langVec = new Vector();
			for(int i=0; i < content.length ; i++) {
				int pos = content[i].indexOf(",");			
				lang_code[next_lang] = content[i].substring(0, pos);
				lang_name[next_lang] = content[i].substring(pos+1, content[i].length());
				
				try {
					// A missing file gives a null stream, so close throws and the language is
					// skipped.
					test = new DataInputStream(this.getClass().getResourceAsStream("/text__" + lang_code[next_lang] + ".txt"));
					test.close();
					test = null;
				} catch(Exception e) {
					System.out.println("/text__" + lang_code[next_lang] + ".txt NOT FOUND");
					continue;
				}
				System.out.println("/text__" + lang_code[next_lang] + ".txt FOUND");
				langVec.addElement(lang_name[next_lang]);
				next_lang++;
			}
			
			lang_num = next_lang;
			lang_name = new String[lang_num];
		    
			int count = 0;
			Enumeration e = langVec.elements();
			while(e.hasMoreElements()) {
				lang_name[count] = (String)e.nextElement();
				count++;
			}
			content = null;    
		}catch (Exception e){
		}
    }
    
	/**
	 * Picks the first language whose code prefixes microedition.locale. Example: locale "de-DE"
	 * with codes en, de gives 2; with no match the loop stops at lang_num+1 and resets to 1.
	 */
	private void initializeLanguages(){
		String property = System.getProperty("microedition.locale");
		
		if (property == null) {
		    lang_sel = 1;
		}else {
			
		    lang_sel = 1;
		    while((lang_sel <= lang_num) && (!property.startsWith(lang_code[lang_sel-1])))  {
		    	lang_sel++;
		    }
		    if(lang_sel >= lang_num+1) {
		    	lang_sel = 1;
		    }
		}
	}

	/**
	 * When false, END_OF_MEDIA no longer marks the player finished.
	 */
	private boolean keepPlaying = true;
	public static int VOLUME_SLOT = 1;
	public static int STATE_SLOT = 2;
	public int currentSound = -1;
	/**
	 * Holds the volume at VOLUME_SLOT and the play state at STATE_SLOT; created by setSources,
	 * which must run before the player methods.
	 */
	public int[] slots;
	private int requestedSound = 0;

	private String[] midPaths = null;
	private byte[][] midData = null;

	private Player player;

	/**
	 * Only loads sound sources; unlike the default constructor, it does not enter full-screen
	 * mode.
	 */
	public Menu(String[] midSource) {
		setSources(midSource);
	}

	/**
	 * Adds a leading '/' and .mid if missing, and readResource looks under /b, so "theme" is read
	 * from /b/theme.mid. A failed read leaves a null entry rather than returning false.
	 */
	public final synchronized boolean setSources(String[] midSources) {
		try {
			midPaths = new String[midSources.length];
			for (int i = 0; i < midSources.length; i++) {
				if (midSources[i].indexOf('/') != 0) {
					midPaths[i] = "/" + midSources[i] + ".mid";
				} else {
					midPaths[i] = midSources[i] + ".mid";
				}
				("sound player: " + midPaths[i]).toString();
			}
			slots = new int[3];
			midData = new byte[midPaths.length][];
			for (int i = 0; i < midPaths.length; i++) {
				midData[i] = readResource(midPaths[i]);
			}
		} catch (Exception e) {
			("Error: SoundPlayer, no sources: " + e.toString()).toString();
			return false;
		}
		return true;
	}

	/**
	 * Builds a MIDI player over the preloaded bytes, ignores realize or prefetch failures,
	 * registers this as listener, closes the stream and sets volume 100; false if creation fails.
	 */
	public final synchronized boolean allocatePlayer(int sound) {
		try {
			InputStream stream = openSound(sound);
			player = Manager.createPlayer(stream, "audio/midi");
			try {
				player.realize();
			} catch (Exception e) {
			}
			try {
				player.prefetch();
			} catch (Exception e) {
			}
			try {
				player.addPlayerListener(this);
			} catch (Exception e) {
			}

			slots[VOLUME_SLOT] = 100;
			try {
				stream.close();
			} catch (Exception e) {
			}
			setVolume(slots[VOLUME_SLOT]);
			Thread.yield();
		} catch (Exception e) {
			("Error: playerAllocate(" + sound
					+ "), no sources: " + e.toString()).toString();
			return false;
		}
		return true;
	}

	/**
	 * Refuses while playing. A different sound closes the current player; a new one is allocated
	 * unless the existing player is finished, which is restarted. On success STATE_SLOT becomes
	 * 400 and currentSound is updated.
	 */
	private synchronized boolean play(int sound, int loopCount) {
		try {
			if (getPlayerState() == 400) {
				return false;
			}
			if (currentSound != sound) {
				closePlayer();
			}
			if (null == player || 400 != getPlayerState() && 300 != getPlayerState()) {
				if (false == allocatePlayer(sound)) {
					return false;
				}
			}
			player.setLoopCount(loopCount);
			player.start();
			slots[STATE_SLOT] = 400;
			currentSound = sound;
		} catch (Exception e) {
			closePlayer();
			("Error: play(): " + e.toString()).toString();
			return false;
		}
		return true;
	}

	/**
	 * Stops only when marked playing, then removes the listener, deallocates and closes, each step
	 * guarded so one failure doesn't skip the rest.
	 */
	public final synchronized void closePlayer() {
		try {
			if (null == player) {
				return;
			}

			if (400 == getPlayerState()) {
				try {
					player.stop();
				} catch (Exception ignored) {
				}
			}
			try {
				player.removePlayerListener(this);
			} catch (Exception ignored) {
			}
			try {
				player.deallocate();
			} catch (Exception ignored) {
			}
			try {
				player.close();
			} catch (Exception ignored) {
			}
			player = null;
			slots[STATE_SLOT] = 0;
		} catch (Exception e) {
			("Error: close(int playerNr): " + e.toString()).toString();
		}
	}

	/**
	 * State codes: 0 no player, 300 finished, 400 playing.
	 */
	public final int getPlayerState() {
		if (null == player) {
			return 0;
		}
		return slots[STATE_SLOT];
	}

	/**
	 * 
	 * @param volume
	 *            percent
	 */

	public final synchronized void setVolume(int volume) {
		try {
			slots[VOLUME_SLOT] = volume;
			VolumeControl vc;
			vc = (VolumeControl) player
					.getControl("VolumeControl");
			vc.setLevel(slots[VOLUME_SLOT]);
		} catch (Exception e) {
		}
	}

	/**
	 * Clears keepPlaying, so END_OF_MEDIA won't mark this sound finished, and loops it with count
	 * -1.
	 */
	public final boolean playSound(int sound) {
		requestedSound = sound;
		keepPlaying = false;
		return play(requestedSound, -1);
	}

	public final boolean replay() {
		return play(requestedSound, -1);
	}

	/**
	 * Events are compared by identity with the PlayerListener constants; on DEVICE_UNAVAILABLE the
	 * player is closed, and after three seconds the requested sound starts again.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)

	{
		try {
			if (event == PlayerListener.END_OF_MEDIA) {
				if (keepPlaying) {
					slots[STATE_SLOT] = 300;
				}
			}
			if (event == PlayerListener.DEVICE_UNAVAILABLE) {
				try {
					closePlayer();
					Thread.yield();
					Thread.sleep(3000);
					replay();
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads one byte at a time until -1; returns null if the resource is missing or reading fails.
	 */
	private byte[] readResource(String resourceName) {
		byte[] sound = null;
		try {
			InputStream is = this.getClass().getResourceAsStream(
					resourceName.startsWith("/") ? "/b"
							+ resourceName
							: "/b/" + resourceName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b = is.read();
			while (b >= 0) {
				baos.write(b);
				b = is.read();
			}
			sound = baos.toByteArray();
			is.close();
			System.gc();
		} catch (Exception e) {
			("Error: readDataFromJar(" + resourceName
					+ "): " + e.toString()).toString();
		}
		return sound;
	}

	/**
	 * A null entry from a failed read throws here, which allocatePlayer turns into false.
	 */
	private InputStream openSound(int soundNr) {
		return new ByteArrayInputStream(midData[soundNr]);
	}
}
