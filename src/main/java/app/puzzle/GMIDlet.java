/*
 * Runs the game's application lifecycle and holds most of its shared state as public statics:
 * startApp creates the canvas, shows it and starts its thread once. Settings and the three games'
 * saved states go to four record stores, and loadRecord and saveRecord must read and write each
 * record's fields in the same order. Languages come from the "lang" section of lang.txt, and
 * localized texts from per-language resources, with the device locale choosing the default. After
 * each game, a 24-int statistics array is updated and mixed into a 0-100 score per game; vibration
 * timing and palette-patched image loading are also handled here.
 */
package app.puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The three per-game arrays below are indexed 0 for Solitaire, 1 for Sudoku and 2 for Mahjong, as
 * updateProgress dispatches.
 */
public final class GMIDlet implements Wrapped {
	
// Fields	
	public static GMIDlet instance = null;

	private static GameCanvas canvas = null;
	private static Display display = null;
	
	public static String portalUrl = "";
	public static String demoUrl = "";
	public static String demoMessage = "";
	public static boolean demo = false;
	/**
	 * Record stores are named "b_" + gameName + "-" + record number; checkDemo appends "_demo", so
	 * demo and full builds never share stores.
	 */
	public static String gameName = "Acme_3n1_Pack";
	
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	/**
	 * A game without a ranking keeps savedScores at 50, the value resetProgress writes.
	 */
	public static boolean[] hasRanking = new boolean[3];
	public static int[] startedLevels = new int[3];
	public static int[] savedScores = new int[3]; 
	public static boolean[] savedFlags = new boolean[3];
	
	/**
	 * Filled by loadTexts with one section per textKeys entry, in the same order, so the indexes
	 * here and there must stay aligned.
	 */
	public static String[][] texts;
	private static final String textKeys[] = {
		"menu", "softkey", "solitaire-menu", "sudoku-menu", "mahjong-menu", 
		"main-options", "more-games", "select-sound", "solitaire-help", "in-game",          
		"in-game-pause", "infomation-in-game", "about", "highscores", "solitaire-tutorial",
		"sudoku-help", "mahjong-help", "sub-menu-title", "exit-message", "reset-message",
		"menu-title", "solitaire-win", "mahjong-win", "sudoku-win", "solitaire-lost",        
		"mahjong-lost", "sudoku-lost", "mahjong-tutorial","sudoku-tutorial" };		
	
	/**
	 * One-based index into languageCodes; 0 means no choice has been stored yet, which makes
	 * initLanguage pick one from the locale.
	 */
	public static int languageIndex = 0;
	public static int languageCount;
	public static String[] languageCodes = null;
	public static String[] languageNames = null;

	/**
	 * Countdown of vibrate(false) calls left before the running vibration is stopped.
	 */
	private static int vibrateTicks = 0;
	
	/**
	 * Three blocks of eight: Solitaire 0-7, Mahjong 8-15, Sudoku 16-23. Each block holds the
	 * accumulated win bonus, accumulated loss bonus, win percent score, fixed loss score, wins,
	 * timed wins, losses and timed losses.
	 */
	private static int[] difficultyStats = new int[24]; 

/** MIDlet startup */
	public final void startApp ()
	throws MIDletStateChangeException {		
		// A later startApp call, for example after a pause, reuses the existing canvas and does
		// not start a second thread.
		if (null == instance) {
			instance = this;
			canvas = new GameCanvas ();
			
			display = Display.getDisplay (WrapperMIDlet.getInstance ());
			display.setCurrent (canvas);
			Thread t = new Thread (canvas); 
			t.start ();
		}
	}
	public final void pauseApp ()  {}
	public final void destroyApp (boolean unconditional) {}
	public static final void exitGame () {
		// A later start from the launcher runs startApp on a new instance, which must start again.
		instance = null;
		WrapperMIDlet.getInstance ().handleNotifyDestroyed ();
	}	
	
	/**
	 * Reads record id 1 of the numbered store into the matching static fields. If the store or
	 * record is missing or empty, 2048 zero bytes stand in, so each read yields 0 or false as long
	 * as the layout fits in that buffer. For record 1 the two booleans are then skipped and forced
	 * true; since every byte is zero, this shift changes no later value. Returns false if decoding
	 * throws.
	 */
	public static final boolean loadRecord(int recordNumber) {
		try {
			byte data[] = null;
			boolean defaultData = false;
			try {
				String recordName = gameName + "-" + recordNumber;
				RecordStore rs = RecordStore.openRecordStore ("b_" + recordName, true);
				try {
					data = rs.getRecord (1);
					if (null == data || data.length == 0)
						throw new IllegalStateException ();
				}
				catch (Exception e) { 
					defaultData = true;
					data = new byte[2048];
				}
				rs.closeRecordStore ();
				System.gc ();
			} catch (Exception e) { }

			try {
				DataInputStream dis = new DataInputStream (new ByteArrayInputStream (data));
				// Each case must mirror the matching case in saveRecord field by field; the record
				// stores no lengths or tags.
				switch (recordNumber) {
					case 1:	// Save opts
						languageIndex = dis.readInt();
						if (defaultData) {
							soundOn = true;
							vibrateOn = true;
						}
						else {
							soundOn = dis.readBoolean();
							vibrateOn = dis.readBoolean();
						}
						startedLevels[0] = dis.readInt();
						startedLevels[1] = dis.readInt();
						startedLevels[2] = dis.readInt();
						// The counts come from the current array lengths, so changing
						// Sudoku.givens or Mahjong.removedPieces sizes misaligns every later field
						// of a stored record.
						for (int i=0; i<Sudoku.givens.length; i++) {
							Sudoku.givens[i] = dis.readInt(); 
						}
						for (int i=0; i<Mahjong.removedPieces.length; i++) {
							Mahjong.removedPieces[i] = dis.readInt(); 
						}

						// Reads the 24 statistics ints in index order, so the blocks arrive
						// Solitaire, Mahjong, Sudoku.
						for (int i=0; i<difficultyStats.length; i++)
							difficultyStats[i] = dis.readInt();
						
						// same order as written by saveRecord
						hasRanking[0] = dis.readBoolean();
						// hasRanking is stored in the order 0, 2, 1, not by index. Changing either
						// side alone swaps the Sudoku and Mahjong flags.
						hasRanking[2] = dis.readBoolean();
						hasRanking[1] = dis.readBoolean();
						
						// When no ranking exists the stored score is discarded, but the int is still
						// read so the stream stays aligned for the demo flags that follow.
						// resetProgress writes record 1 back, so it runs once the whole record is read.
						if (hasRanking[0]) {
							savedScores[0] = dis.readInt();
						} else { 
							savedScores[0] = 50;
							dis.readInt();
						}
						if (hasRanking[1]) {
							savedScores[1] = dis.readInt();
						} else {
							savedScores[1] = 50;
							dis.readInt();
						}
						if (hasRanking[2]) {
							savedScores[2] = dis.readInt();
						} else {
							savedScores[2] = 50;
							dis.readInt();
						}
						
						// These three flags exist only in demo records; because demo records live
						// in "_demo" stores, checkDemo must run before this so the right store and
						// layout are used.
						if (demo) {
							savedFlags[0] = dis.readBoolean();
							savedFlags[2] = dis.readBoolean();
							savedFlags[1] = dis.readBoolean();
						}
						// Each game still without a ranking is reset here, and each reset saves
						// record 1 again, so a load can write the record up to three times.
						for (int i=0; i<hasRanking.length; i++) {
							if (!hasRanking[i])
								resetProgress(i);
						}
						break;
					case 2:	// Save Solitaire
						Solitaire.finished = dis.readBoolean();
						Solitaire.moves = dis.readInt();
						Solitaire.hintCount = dis.readInt();
						Solitaire.elapsedTime = dis.readLong();
						for (int i=0; i<Solitaire.ranks.length; i++) {
							Solitaire.ranks[i] = dis.readInt(); 
						}
						for (int i=0; i<Solitaire.suits.length; i++) {
							Solitaire.suits[i] = dis.readByte(); 
						}
						for (int i=0; i<Solitaire.pileSizes.length; i++) {
							Solitaire.pileSizes[i] = dis.readInt(); 
						}
						break;
					case 3:	// Save Sudoku
						Sudoku.level = dis.readInt();
						Sudoku.hints = dis.readInt();
						Sudoku.completed = dis.readBoolean();
						Sudoku.elapsed = dis.readLong();
						// The board is reallocated as 81 cells before reading, while saveRecord
						// writes whatever length Sudoku.board has then.
						Sudoku.board = new int[81];
						for (int i=0; i<Sudoku.board.length; i++) {
							Sudoku.board[i] = dis.readInt(); 
						}
						break;
					case 4: // Save Mahjong
						Mahjong.score = dis.readInt();
						Mahjong.moves = dis.readInt();
						Mahjong.hints = dis.readInt();
						Mahjong.pieceNumber = dis.readInt();
						Mahjong.undoCount = dis.readInt();
						Mahjong.shuffles = dis.readInt();
						Mahjong.elapsed = dis.readLong();
						// The rows are sized from pieceNumber read just above, five bytes each;
						// saveRecord writes layout.length rows, so pieceNumber must equal
						// layout.length at save time for the reload to line up.
						Mahjong.layout = new byte [Mahjong.pieceNumber][5];
						for (int i=0; i<Mahjong.layout.length; i++)
							for (int j=0; j<Mahjong.layout[i].length; j++)
								Mahjong.layout[i][j] = dis.readByte();
						break;
				}
				dis.close ();
				dis = null;
				data = null;
				System.gc ();
				return true;
			} catch (Exception e) { e.printStackTrace(); return false; }
		} catch (Exception e2) { return false; }
	}
	/**
	 * which selects the game: 0 uses the score tables at difficultyStats 0-7, 1 uses 16-23, 2 uses
	 * 8-15. elapsed is the time in milliseconds, or -1 when no time is known; it is cast to
	 * int.
	 */
	public static final void updateProgress (int which, boolean victory, long elapsed) {
		// Any which outside 0-2 changes nothing; otherwise the score is recomputed and the game
		// counts as ranked from then on.
		switch (which) {
			case 0:
				savedScores[which] = updateSolitaireScore (victory, (int)elapsed);
				hasRanking[which] = true;
				break;
			case 1:
				savedScores[which] = updateSudokuScore (victory, (int)elapsed);
				hasRanking[which] = true;
				break;
			case 2:
				savedScores[which] = updateMahjongScore (victory, (int)elapsed, Mahjong.shuffles);
				hasRanking[which] = true;
				break;
		}
	}

	/**
	 * Puts a game's eight statistics back to their starting values (both mixed inputs at 50,
	 * counters and bonuses at 0), sets its score to 50 and clears its ranking. Record 1 is saved
	 * immediately, so the reset persists even without a later save.
	 */
	public static final void resetProgress (int which) {
		switch (which) {
			case 0:
				difficultyStats[0] = 0;
				difficultyStats[1] = 0;
				difficultyStats[2] = 50;
				difficultyStats[3] = 50;
				difficultyStats[4] = 0;
				difficultyStats[5] = 0;
				difficultyStats[6] = 0;
				difficultyStats[7] = 0;
				break;
			case 1:
				difficultyStats[16] = 0;
				difficultyStats[17] = 0;
				difficultyStats[18] = 50;
				difficultyStats[19] = 50;
				difficultyStats[20] = 0;
				difficultyStats[21] = 0;
				difficultyStats[22] = 0;
				difficultyStats[23] = 0;
				
				break;
			case 2:
				difficultyStats[8] = 0;
				difficultyStats[9] = 0;
				difficultyStats[10] = 50;
				difficultyStats[11] = 50;
				difficultyStats[12] = 0;
				difficultyStats[13] = 0;
				difficultyStats[14] = 0;
				difficultyStats[15] = 0;
				break;
		}
		savedScores[which] = 50;
		hasRanking[which] = false;
		saveRecord (1);
	}
	
	/**
	 * Serializes the chosen record in memory and stores it as record id 1. On a new, empty store
	 * setRecord throws InvalidRecordIDException and addRecord creates the first record, which gets
	 * id 1 in a fresh store. Returns false on any failure.
	 */
	public static final boolean saveRecord (int recordNumber) {
		try {
			String recordName = gameName + "-" + recordNumber;
			RecordStore rs = RecordStore.openRecordStore ("b_" + recordName, true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (bos);
			byte data[] = null;
			try {
				switch (recordNumber) {
					case 1:	// Save opts
						dos.writeInt (languageIndex);
						dos.writeBoolean (soundOn);
						dos.writeBoolean (vibrateOn);
						dos.writeInt (startedLevels[0]);
						dos.writeInt (startedLevels[1]);
						dos.writeInt (startedLevels[2]);
						for (int i=0; i<Sudoku.givens.length; i++) {
							dos.writeInt (Sudoku.givens[i]); 
						}
						for (int i=0; i<Mahjong.removedPieces.length; i++) {
							dos.writeInt (Mahjong.removedPieces[i]); 
						}

						for (int i=0; i<difficultyStats.length; i++)
							dos.writeInt (difficultyStats[i]);
						
						// The ranking flags go out in the order 0, 2, 1, matching loadRecord.
						dos.writeBoolean (hasRanking[0]);
						dos.writeBoolean (hasRanking[2]);
						dos.writeBoolean (hasRanking[1]);
						// Scores, unlike the flags, are written in index order 0, 1, 2.
						dos.writeInt (savedScores[0]);
						dos.writeInt (savedScores[1]);
						dos.writeInt (savedScores[2]);
						
						if (demo) {
							dos.writeBoolean (savedFlags[0]);
							dos.writeBoolean (savedFlags[2]);
							dos.writeBoolean (savedFlags[1]);
						}
						break;
					case 2:	// Save Solitaire
						dos.writeBoolean (Solitaire.finished);
						dos.writeInt (Solitaire.moves);
						dos.writeInt (Solitaire.hintCount);
						dos.writeLong (Solitaire.elapsedTime);
						for (int i=0; i<Solitaire.ranks.length; i++) {
							dos.writeInt (Solitaire.ranks[i]); 
						}
						for (int i=0; i<Solitaire.suits.length; i++) {
							dos.writeByte (Solitaire.suits[i]); 
						}
						for (int i=0; i<Solitaire.pileSizes.length; i++) {
							dos.writeInt (Solitaire.pileSizes[i]); 
						}
						break;
					case 3:	// Save Sudoku
						dos.writeInt (Sudoku.level);
						dos.writeInt (Sudoku.hints);
						dos.writeBoolean (Sudoku.completed);
						dos.writeLong (Sudoku.elapsed);
						for (int i=0; i<Sudoku.board.length; i++) {
							dos.writeInt (Sudoku.board[i]); 
						}
						break;
					case 4: // Save Mahjong
						// Console trace of the piece count written for the layout rows.
						System.out.println ("  save Mahjong.pieceNumber " + Mahjong.pieceNumber);
						dos.writeInt (Mahjong.score);
						dos.writeInt (Mahjong.moves);
						dos.writeInt (Mahjong.hints);
						dos.writeInt (Mahjong.pieceNumber);
						dos.writeInt (Mahjong.undoCount);
						dos.writeInt (Mahjong.shuffles);
						dos.writeLong (Mahjong.elapsed);
						for (int i=0; i<Mahjong.layout.length; i++)
						for (int j=0; j<Mahjong.layout[i].length; j++)
							dos.writeByte (Mahjong.layout[i][j]);
						break;
				}
				dos.flush ();
				data = bos.toByteArray ();
				try {
				   rs.setRecord (1, data, 0, data.length);
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
					rs.addRecord (data, 0, data.length);
				}
				rs.closeRecordStore ();
				dos.close ();
				dos = null;
				bos.close ();
				bos = null;
				data = null;
				System.gc ();
				return true;
			} catch (Exception e) {
				// An exception while building the bytes happens before setRecord, so the stored
				// record stays as it was.
				try { rs.closeRecordStore (); } catch (Exception e3) { }
				return false;
			}
		} catch (Exception e2) { return false; }
	}
	
	/**
	 * Needs languageCodes loaded and languageIndex of at least 1, as initLanguage leaves them. Any
	 * exception is swallowed, which can leave texts partly filled or the URL fields unchanged.
	 */
	public static final void loadTexts () {
		try {
			String langCode = languageCodes[languageIndex-1];
			ConfigReader cfg = new ConfigReader ("/text__" + langCode + ".txt");
			// 29 is the number of textKeys entries.
			texts = new String[29][];
			for (int i=0; i< texts.length; i++) {
				texts[i] = cfg.getSection (textKeys[i]);
				
				// antepone el nombre del juego al texto "about",
				// con el sufijo Demo en la version demo
				if (12 == i) {
					if (demo) {
						texts[i][0] = "Acme's 3'n1 Puzzle Pack Demo" + texts[i][0];
					} else {
						texts[i][0] = "Acme's 3'n1 Puzzle Pack" + texts[i][0];
					}
				}								
			}
			cfg.clear ();
			cfg = new ConfigReader ("lang.txt");
			
			// obtiene la url de portal de lang.txt
			String[] urlLines = (cfg.getSection ("urls"));
			portalUrl = "";
			for (int x=0; x<urlLines.length; x++) {
				// indexOf returning 0 means the line begins with the key; if several lines match,
				// the last one wins. For example, a line "portal=abc" yields portalUrl "abc".
				if (0 == urlLines[x].indexOf("portal=")) {
					portalUrl = urlLines[x].substring("portal=".length());
				}
			}
			// obtiene el mensaje y la url de demo de lang.txt
			String[] demoLines = (cfg.getSection ("demo"));
			demoMessage = "";
			demoUrl = "";
			for (int x=0; null != demoLines && x<demoLines.length; x++) {
				// The keys carry the current language code, so with code "en" the lines must start
				// with "msg__en=" and "url__en=".
				if (0 == demoLines[x].indexOf("msg__" + langCode + "=")) {
					demoMessage = demoLines[x].substring(("msg__" + langCode + "=").length());
				}
				if (0 == demoLines[x].indexOf("url__" + langCode + "=")) {
					demoUrl = demoLines[x].substring(("url__" + langCode + "=").length());
				}
			}
			cfg.clear ();			
		}
		catch (Exception e) { }
	}
	/**
	 * Loads the available languages, then settles languageIndex. With at most one language it
	 * forces index 1; with several and a stored index it keeps that index. It returns false only
	 * when it had to pick a language from the locale itself, because languageIndex was still 0
	 * from loadRecord(1) or its initial value.
	 */
	public static final boolean initLanguage () {
		loadLanguages ();
		if (languageCount <= 1) {
			languageIndex = 1;
			return true;
		}
		else {
			if (languageIndex == 0) {
				selectLanguage();
				return false;
			}
			else
				return true;
		}
	}
	
	/**
	 * demo becomes true exactly when lang.txt yields a non-null "demo" section. This changes
	 * gameName, so it must run before any record is loaded or saved; the endsWith check keeps
	 * repeated calls from adding the suffix twice.
	 */
	public static final void checkDemo () {
		demo = false;
		try {
			ConfigReader cfg = new ConfigReader ("lang.txt");
			
			if ( null != (cfg.getSection ("demo")) ) {
				demo = true;
				
				// cambia el RMS de instalación para version DEMO! 
				if (!gameName.endsWith ("_demo"))
					gameName = gameName + "_demo";
			}
			
			cfg.clear ();
			cfg = null;
			System.gc ();
		} catch (Exception e) { }
	}
	
	
	/**
	 * Parses each "code,name" line of the "lang" section and keeps only languages whose text
	 * resource can be opened. Codes are compacted in place through j, while names are gathered in
	 * the vector and copied into a right-sized array. Only the first languageCount codes are
	 * meaningful. For example, lines "en,English" and "xx,Other" with only the "en" file present
	 * give languageCount 1 and languageCodes[0] "en".
	 */
	private static void loadLanguages() {
		ConfigReader cfg = null;
		try {
			try {
				cfg = new ConfigReader ("lang.txt");
			} catch (Exception e) { }
	
			String langLines[] = cfg.getSection ("lang");
			cfg.clear ();
			cfg = null;
			System.gc ();
			languageCodes = new String[langLines.length];
			languageNames = new String[langLines.length];
			int i, j = 0;
			DataInputStream dis = null;
			Vector v = new Vector ();
			
			for (i=0; i<langLines.length; i++) {
				int idx = langLines[i].indexOf(",");
				languageCodes[j] = langLines[i].substring(0, idx);
				languageNames[j] = langLines[i].substring(idx+1, langLines[i].length());
	
				try {
					Class c = instance.getClass ();
					String name = "/text__" + languageCodes[j] + ".txt";
					// A missing resource makes getResourceAsStream return null; closing the
					// wrapper then throws, and the catch skips that language without advancing j.
					dis = new DataInputStream (c.getResourceAsStream (name.startsWith ("/") ? "/b" + name : "/b/" + name));
					dis.close ();
					dis = null;
					System.gc ();
				} catch (Exception e) {
					System.out.println ("/text__" + languageCodes[j] + ".txt" + " NOT FOUND");
					continue;
				}
				System.out.println ("/text__" + languageCodes[j] + ".txt" + " FOUND");
				
				v.addElement (languageNames[j]);
				j++;
			}
			languageCount = j;
			languageNames = new String[languageCount];
			j = 0;
			for (Enumeration e = v.elements (); e.hasMoreElements (); j++) {
				languageNames[j] = (String)e.nextElement ();
			}
			System.gc ();
		} catch (Exception e) { }
	}
	
	private static void selectLanguage () {
		// The locale may be null, and that case falls back to the first language.
		String locale = System.getProperty ("microedition.locale");
		if (locale == null) {
			languageIndex = 1;
			return;
		}
		// Picks the first code that prefixes the locale; for example, locale "en-US" matches code
		// "en". If none matches, the loop ends at languageCount + 1 and the index is reset to 1.
		for (languageIndex = 1; languageIndex <= languageCount; languageIndex++)
			if (locale.startsWith (languageCodes[languageIndex-1]))
				break;
		if (languageIndex >= languageCount + 1)
			languageIndex = 1;
	}
	
	/**
	 * A call with once=true starts a 150 ms vibration and sets 3 ticks. Later calls with
	 * once=false count down 3 to 2, then 2 to 1, and the third call stops the vibration with
	 * vibrate(0). With vibration turned off, a pending vibration is stopped once and further calls
	 * do nothing.
	 */
	public static final void vibrate (boolean once) {
		if (false == vibrateOn) {
			if (0 == vibrateTicks)
				return;
			else {
				display.vibrate (0);
				vibrateTicks = 0;
				return;
			}
		}
		
		if (once) {
			vibrateTicks = 3;
			display.vibrate (150);
			return;
		}
		else {
			if (0 == vibrateTicks)
				return;
			else if (1 == vibrateTicks) {
				display.vibrate (0);
				vibrateTicks--;
			}
			else
				vibrateTicks--;
		}
	}
	
	/**
	 * Returns null when the resource cannot be read or the patched bytes do not decode, since both
	 * failures are caught.
	 */
	public static final Image loadImage (String resName, byte[] joinData) {
		byte[] data;
		Image img = null;
		try {
			data = readResource (resName);
			img = joinImage (data, joinData);
		} catch (Exception e) { }
		return img;
	}

	/**
	 * The bytes of joinData overwrite the image starting just past the first "PLTE" tag, keeping
	 * the original length. If no tag is found, paletteStart stays 0 and the start of the image is
	 * overwritten. Returns null if the image cannot be built.
	 */
	private static Image joinImage (byte[] imgData, byte[] joinData) {
		try {
			// find the end of the PLTE chunk tag
			int paletteStart = 0;
			// Compares the four bytes ending at i, so paletteStart is set to the first byte after
			// the tag's final 'E'.
			for (int i=16; i<imgData.length; i++)
				if (imgData[i-3] == 'P' && imgData[i-2] == 'L' && imgData[i-1] == 'T' && imgData[i-0] == 'E') {
					paletteStart = i+1;
					break;
				}
			// overwrite the data after the tag
			byte[] dataFull = new byte[imgData.length];
			System.arraycopy (imgData, 0, dataFull, 0, imgData.length);
			// If joinData is longer than the bytes after paletteStart, arraycopy throws and the
			// method returns null.
			System.arraycopy (joinData, 0, dataFull, paletteStart, joinData.length);
			return Image.createImage (dataFull, 0, dataFull.length);
		} catch (Exception ex) { return null; }
	}
	/**
	 * Resource names are redirected under "/b": both "/tiles.png" and "tiles.png" open
	 * "/b/tiles.png". The whole stream is read in 2048-byte chunks into one array.
	 */
	private static byte[] readResource (String fname) throws IOException {
		Class c = instance.getClass ();
		InputStream is = c.getResourceAsStream (fname.startsWith ("/") ? "/b" + fname : "/b/" + fname);
		ByteArrayOutputStream bos = new ByteArrayOutputStream ();
		byte[] buffer = new byte[2048];
		int count = 0;
		while (-1 != (count = is.read (buffer))) {
			bos.write (buffer, 0, count);
		}
		is.close ();
		return bos.toByteArray ();
	}
	
//////////////////////////////////////////////////////////////////////////////
	private static final int addSolitaireWin (int score, int elapsed) {
		if (elapsed > -1) {
			if (elapsed < 5*60*1000)
				score += 8;
			else if (elapsed < 10*60*1000)
				score += 4;
			else if (elapsed < 15*60*1000)
				score += 0;
			else
				score -= 3;
		}
		else
			score--;
		return score;				
	}
	/**
	 * Losses add to the loss bonus, more for quick ones: 3 minutes adds 24, while more than 15
	 * minutes adds only 1. An unknown time (-1) subtracts 2.
	 */
	private static final int addSolitaireLoss (int score, int elapsed) {
		if (elapsed > -1) {
			if (elapsed < 5*60*1000)
				score += 24;
			else if (elapsed < 10*60*1000)
				score += 12;
			else if (elapsed < 15*60*1000)
				score += 6;
			else
				score++;
		}
		else
			score -= 2;
		return score;				
	}

	/**
	 * Sudoku uses wider bands: under 20 minutes adds 2, and only 30 minutes or more subtracts 3.
	 */
	private static final int addSudokuWin (int score, int elapsed) {
		if (elapsed > -1) {
			if (elapsed < 5*60*1000)
				score += 8;
			else if (elapsed < 10*60*1000)
				score += 4;
			else if (elapsed < 20*60*1000)
				score += 2;
			else if (elapsed < 30*60*1000)
				score += 0;
			else
				score -= 3;
		}
		else
			score--;
		return score;				
	}
	
	/**
	 * A Sudoku loss under 20 minutes adds 24; each later band, up to one hour, adds less.
	 */
	private static final int addSudokuLoss (int score, int elapsed) {
		if (elapsed > -1) {
			if (elapsed < 20*60*1000)
				score += 24;
			else if (elapsed < 30*60*1000)
				score += 16;
			else if (elapsed < 50*60*1000)
				score += 8;
			else if (elapsed < 60*60*1000)
				score += 4;
			else
				score++;
		}
		else
			score -= 2;
		return score;				
	}

	/**
	 * Each shuffle costs 2 points, but only when the time is known; for example, a 12-minute win
	 * with 2 shuffles gives +2 - 4 = -2.
	 */
	private static final int addMahjongWin (int score, int elapsed, int shuffles) {
		if (elapsed > -1) {
			if (elapsed < 5*60*1000)
				score += 8;
			else if (elapsed < 10*60*1000)
				score += 4;
			else if (elapsed < 15*60*1000)
				score += 2;
			else
				score -= 3;
			score -= shuffles*2;
		}
		else
			score--;
		return score;				
	}
	/**
	 * Each shuffle costs 1 point, applied only when the time is known.
	 */
	private static final int addMahjongLoss (int score, int elapsed, int shuffles) {
		if (elapsed > -1) {
			if (elapsed < 5*60*1000)
				score += 24;
			else if (elapsed < 10*60*1000)
				score += 12;
			else if (elapsed < 15*60*1000)
				score += 6;
			else
				score++;
			score -= shuffles;
		}
		else
			score -= 2;
		return score;				
	}
	// recalculate percent
	private static final int percentScore (int score, int scount, int tcount) {
		score = tcount*100 / scount + score;
		score = Math.max (0, Math.min (100, score));
		return score;
	}
	/**
	 * Shifts the accumulated loss bonus around 50 and clamps it; for example, a bonus of 24 gives
	 * 74. The counts are not used.
	 */
	private static final int fixedScore (int score, int scount, int tcount) {
		score = 50 + score;
		score = Math.max (0, Math.min (100, score));
		return score;
	}
	/**
	 * Weights 70% to 30%: percent 55 and fixed 74 give (3850 + 2220) / 100 = 60 after integer
	 * division.
	 */
	private static final int mixScore (int percent, int moves) {
		int score = (70*percent + 30*moves) / 100;
		score = Math.max (0, Math.min (100, score));
		return score;
	}
	/**
	 * Loads the Solitaire block, updates only the win side or the loss side, and writes all eight
	 * values back; the other mixed input keeps its stored value. Example: a first win in 4 minutes
	 * gives bonus 8, percent 100 (100 + 8, clamped) and score (7000 + 1500) / 100 = 85. The
	 * changes stay in memory until saveRecord(1).
	 */
	private static final int updateSolitaireScore (boolean state, int elapsed) {
		int wTime = difficultyStats[0];
		int wMoves = difficultyStats[1];
		int wPercent = difficultyStats[2];
		int wFixed = difficultyStats[3];

		int fin = difficultyStats[4];
		int finTime = difficultyStats[5];
		int uns = difficultyStats[6];
		int unsTime = difficultyStats[7];

		int score;
		
		if (state) {
			fin++;
			if (elapsed > -1)
				finTime++;
			wTime = addSolitaireWin (wTime, elapsed);
			wPercent = percentScore (wTime, fin, finTime);
		}
		else {
			uns++;
			if (elapsed > -1)
				unsTime++;
			wMoves = addSolitaireLoss (wMoves, elapsed);
			wFixed = fixedScore (wMoves, uns, unsTime);
		}
		difficultyStats[0] = wTime;
		difficultyStats[1] = wMoves;
		difficultyStats[2] = wPercent;
		difficultyStats[3] = wFixed;

		difficultyStats[4] = fin;
		difficultyStats[5] = finTime;
		difficultyStats[6] = uns;
		difficultyStats[7] = unsTime;

		score = mixScore (wPercent, wFixed);
		
		return score;
	}

	/**
	 * Same flow as the Solitaire update, but on the Sudoku block at 16-23 with the Sudoku time
	 * bands.
	 */
	private static final int updateSudokuScore  (boolean state, int elapsed) {
		int wTime = difficultyStats[16];
		int wMoves = difficultyStats[17];
		int wPercent = difficultyStats[18];
		int wFixed = difficultyStats[19];

		int fin = difficultyStats[20];
		int finTime = difficultyStats[21];
		int uns = difficultyStats[22];
		int unsTime = difficultyStats[23];

		int score;
				
		if (state) {
			fin++;
			if (elapsed > -1)
				finTime++;
			wTime = addSudokuWin (wTime, elapsed);
			wPercent = percentScore (wTime, fin, finTime);
		}
		else {
			uns++;
			if (elapsed > -1)
				unsTime++;
			wMoves = addSudokuLoss (wMoves, elapsed);
			wFixed = fixedScore (wMoves, uns, unsTime);
		}
		difficultyStats[16] = wTime;
		difficultyStats[17] = wMoves;
		difficultyStats[18] = wPercent;
		difficultyStats[19] = wFixed;

		difficultyStats[20] = fin;
		difficultyStats[21] = finTime;
		difficultyStats[22] = uns;
		difficultyStats[23] = unsTime;

		score = mixScore (wPercent, wFixed);
		
		return score;		
	}

	/**
	 * Same flow on the Mahjong block at 8-15, with the shuffle count lowering the win or loss
	 * bonus.
	 */
	private static final int updateMahjongScore (boolean state, int elapsed, int shuffles) {
		int wTime = difficultyStats[8];
		int wMoves = difficultyStats[9];
		int wPercent = difficultyStats[10];
		int wFixed = difficultyStats[11];

		int fin = difficultyStats[12];
		int finTime = difficultyStats[13];
		int uns = difficultyStats[14];
		int unsTime = difficultyStats[15];

		int score;
		
		if (state) {
			fin++;
			if (elapsed > -1)
				finTime++;
			wTime = addMahjongWin (wTime, elapsed, shuffles);
			wPercent = percentScore (wTime, fin, finTime);
		}
		else {
			uns++;
			if (elapsed > -1)
				unsTime++;
			wMoves = addMahjongLoss (wMoves, elapsed, shuffles);
			wFixed = fixedScore (wMoves, uns, unsTime);
		}
		difficultyStats[8] = wTime;
		difficultyStats[9] = wMoves;
		difficultyStats[10] = wPercent;
		difficultyStats[11] = wFixed;

		difficultyStats[12] = fin;
		difficultyStats[13] = finTime;
		difficultyStats[14] = uns;
		difficultyStats[15] = unsTime;
		
		score = mixScore (wPercent, wFixed);
		return score;
	}	
}
