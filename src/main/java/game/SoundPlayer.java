/*
 * Plays MIDI sound effects and looping background music through a single MMAPI Player. initPlayer
 * reads every listed resource into memory once. Each play with sound on then closes the current
 * player, builds a new one from the chosen buffer, reapplies the stored volume and starts it. The
 * state in playerState is set by play, by close and by the player's listener callback, where
 * playedSE decides whether end of media counts as stopped. The methods that create, start or
 * release the player are synchronized on this instance.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {

	public static String debugString="";
	/**
	 * Set by playSE and cleared by playBGM; at end of media only a sound effect is marked stopped.
	 */
	private boolean playedSE = true;
	private boolean isSoundOn = true;

	/**
	 * Only the slot at index PLAYERSTATE is read or written, and it holds ISCLOSED, ISSTOPPED or
	 * ISPLAYING.
	 */
	public int[] playerState;
	public static int PLAYERMODE = 0;
	public static int PLAYERSTATE = 1;
	/**
	 * Buffer index of the last sound started; it is -1 until the first play succeeds.
	 */
	public int lastPlayingSound = -1;

	/**
	 * Kept apart from the player, so a level set while no player exists is applied by the next
	 * createPlayer.
	 */
	private int volume = 100;
	/**
	 * These values share the numbers of Player.CLOSED, PREFETCHED and STARTED, so getState and
	 * getRealState can be compared directly.
	 */
	public static final int ISCLOSED = 0;
	public static final int ISSTOPPED = 300;
	public static final int ISPLAYING = 400;
	static final int INTERRUPTABLE = 0;
	static final int NOTINTERRUPTABLE = 1;
	public static final int PLAYINIFINIT = -1;	
	private static final String fileExt = ".mid";

	public SoundPlayer() {
	}
	
	public SoundPlayer(String[] soundList) {
		initPlayer(soundList);
	}

	public synchronized boolean initPlayer(String[] soundList) {
		try {
			sourceNames = new String[ soundList.length];
			for (int i = 0; i < soundList.length; i++) {
				// Names without a leading slash get one, and every name gets the extension: "bgm"
				// becomes "/bgm.mid" and "/se/hit" becomes "/se/hit.mid".
				if (soundList[i].indexOf('/') != 0) {
					sourceNames[i] = "/" + soundList[i] + this.fileExt;
				} else {
					sourceNames[i] = soundList[i] + this.fileExt;
				}
				warn("sound player: "+ sourceNames[i]);
			} // for

			playerState = new int[3];

			sourceBuff = new byte[sourceNames.length][];
			for (int i = 0; i < sourceNames.length; i++) {
				sourceBuff[i] = readDataFromJar(sourceNames[i]);
			}
			return true;
		} catch (Exception e) {
			SoundPlayer.this.warn("Error: SoundPlayer, no sources: " + e);
			return false;
		}
	}

	public synchronized boolean createPlayer(int playerNr) {
		warn(	"sound player: create");
		try {
			// An index outside sourceBuff, or a buffer left null by a failed read, throws here and
			// makes the method return false.
			InputStream is = getInputStream(playerNr);
			player = Manager.createPlayer(is, "audio/midi");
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
			try {
				is.close();
			} catch (Exception e) {
			}
			is = null;
			
			setVolume(volume);
			Thread.yield();
			warn(	"sound player: created");
			return true;
		} catch (Exception e) {
			SoundPlayer.this.warn("Error: playerAllocate(" + playerNr
					+ "), no sources: " + e);
			return false;
		}
	}

	private synchronized boolean play(int playerNr, int count) {
		if (!isSoundOn) {
			return true;
		}
		// stop closes any player, so the player is always rebuilt from its buffer before it
		// starts.
		stop();
		warn("sound player: play");
		try {
			if (getState() == ISPLAYING) {
				return false;
			} else if (lastPlayingSound != playerNr) {
				close();
			}

			if (null == player || (ISPLAYING != getState() && ISSTOPPED != getState())) { // if player is closed
				if (!createPlayer(playerNr))
					return false;
			}
			// A count of 1 plays once; PLAYINIFINIT (-1) repeats until stopped.
			player.setLoopCount(count); // -1 loops forever
			player.start();
			playerState[SoundPlayer.PLAYERSTATE] = ISPLAYING;
			lastPlayingSound = playerNr;
			warn("sound player: played");
			return true;
		} catch (Exception e) {
			// Any failure releases the half-built player, so the next play starts from a closed
			// state.
			close();
			SoundPlayer.this.warn("Error: play(): " + e);
			return false;
		}
	}

	public synchronized void stop() {
		close();
	}
	
	public synchronized void close() {
		warn("sound player: close");
		try {
			if (null == player) { // if player is closed
				return;
			} else {
				if (SoundPlayer.this.ISPLAYING == getState()) {
					try {
						player.stop();
					} catch (Exception e) {
					}
				}
			}

			try {
				player.removePlayerListener(this);
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
			playerState[SoundPlayer.PLAYERSTATE] = ISCLOSED;
			// This pause runs while the lock is still held, so other synchronized calls wait for
			// it.
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
			}
			warn("sound player: closed");
		} catch (Exception e) {
			SoundPlayer.this.warn("Error: close(int playerNr): " + e);
		}
	}

	public boolean playLast(int count) {
		// Before any sound has played, index -1 reaches createPlayer and the call returns false.
		return play(this.lastPlayingSound, count);
	}

	/**
	 * Reports the tracked state, not the player's own; with no player it is always ISCLOSED.
	 */
	public int getState() {
		if (null == player) {
			return ISCLOSED;
		} else {
			return playerState[SoundPlayer.PLAYERSTATE];
		}
	}

	public int getRealState() {
		if (null == player) {
			return ISCLOSED;
		} else {
			return player.getState();
		}
	}

	public void setVolume(int trackNr, int level) {
		setVolume(level);
	}

	public synchronized void setVolume( int level) {
		// With no player the getControl call throws and is ignored, but the level is already
		// stored.
		try {
			volume = level;
			VolumeControl volumecontrol = (VolumeControl) player
					.getControl("VolumeControl");
			volumecontrol.setLevel(volume);
		} catch (Exception e) {
		}
	}

	
	public int getVolume() {
		return volume;
	}

	public void setMute(int trackNr, boolean mute) {
		setMute(mute);
	}

	public synchronized void setMute( boolean mute) {
		VolumeControl volumecontrol = (VolumeControl) player
				.getControl("VolumeControl");
		volumecontrol.setMute(mute);
	}
	
	private int bgmNr = 0;
	
	public boolean playSE(int playerNr) {
		if (playerNr < 0) {
			return false;
		}
		playedSE = true;
		return play(playerNr, 1);
	}
	
	
	public void stopSE() {
		close();
	}
	public void closeSE() {
		close();
	}
	
	public int getStateSE() {
		return getState();
	}
	
	public boolean playBGM(int playerNr) {
		if (playerNr < 0) {
			return false;
		}
		bgmNr = playerNr;
		playedSE = false;
		return play(bgmNr,PLAYINIFINIT);
	}
	
	public boolean playBGM() {
		return play(bgmNr,PLAYINIFINIT);
	}
	
	public void stopBGM() {
		close();
	}
	public void closeBGM() {
		close();
	}
	
	public int getStateBGM() {
		return getState();
	}
	
	public void playerUpdate(Player pl, String event, Object eventData) {
		warn(	"event: " + event);
		try {
			// A looping BGM keeps its ISPLAYING state here; only a sound effect is marked stopped.
			if (event == "endOfMedia") {
				if ( playedSE) {
					playerState[ SoundPlayer.PLAYERSTATE] = ISSTOPPED;
				}
				warn(	"sound player: ISSTOPPED");
			}
			// When the audio device is lost, the player is released and the callback waits a
			// second.
			if (event == "deviceUnavailable") {
				try {
					close();
					Thread.sleep(1000L);
					Thread.yield();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			SoundPlayer.this.warn("Error: playerUpdate()");
		}
	}

	private byte[] readDataFromJar( String name) {
		byte[] res = null;
		try {
			InputStream in = this.getClass().getResourceAsStream(name);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Reads one byte at a time until read returns -1. On any failure, such as a missing
			// resource, the warning is logged and null is returned.
			for (int ret = in.read(); ret >= 0; ret = in.read()) {
				bout.write(ret);
			}
			res = bout.toByteArray();
			in.close();
			in = null;
			System.gc();

		} catch (Exception e) {
			warn("Error: readDataFromJar(" + name + "): "
					+ e);
		}
		return res;
	}
	
	private void warn(Object obj) {
		debugString=(String) obj;
		System.out.println(obj);
	}
	
	private InputStream getInputStream(int playerNr) {
		return new ByteArrayInputStream(sourceBuff[playerNr]);
	}
	
	private String[] sourceNames = null;

	private byte[][] sourceBuff = null;
	private Player player;
	/**
	 * Turning sound off stops the current sound, and later play calls succeed silently until it is
	 * turned on again; turning it on starts nothing.
	 */
	public void turn(boolean on) {
		isSoundOn = on;
		if ( !on) {
			stopBGM();
			stopSE();
			try {
				Thread.sleep( 100L);
			} catch (Exception e) {
			}
		}
	} // turn
}
