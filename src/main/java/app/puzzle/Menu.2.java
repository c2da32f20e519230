package app.puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI clips held in memory through a single Player. slots holds the volume and the state
 * code.
 */
public final class Menu implements PlayerListener

{
	private boolean keepPlaying = true;
	public static int VOLUME_SLOT = 1;
	public static int STATE_SLOT = 2;
	public int currentSound = -1;
	public int[] slots;
	private int requestedSound = 0;

	private String[] midPaths = null;
	private byte[][] midData = null;

	private Player player;

	public Menu(String[] midSource) {
		setSources(midSource);
	}

	public Menu() {
	}

	/**
	 * "title" becomes "/title.mid" and is read from "/b/title.mid". slots is created here, so an
	 * instance made without sources needs this call before playing.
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
	 * Failures in realize, prefetch and listener setup are ignored and show up at start. The
	 * volume is reset to 100 on every allocation.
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
	 * Refuses while anything is playing. Another sound closes the player, while the same sound in
	 * state 300 restarts without reallocating. A loopCount of -1 loops indefinitely.
	 */
	private synchronized boolean play2(int sound, int loopCount) {
		try {
			if (getState() == 400) {
				return false;
			}
			if (currentSound != sound) {
				closePlayer();
			}
			if (null == player || 400 != getState() && 300 != getState()) {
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

	public final synchronized void closePlayer() {
		try {
			if (null == player || 400 != getState() && 300 != getState()) {
				return;
			}

			// Only a playing player needs stopping before it is released.
			if (400 == getState()) {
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
	public final int getState() {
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
			vc = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			vc.setLevel(slots[VOLUME_SLOT]);
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing keepPlaying means END_OF_MEDIA no longer sets state 300.
	 */
	public final boolean playSound(int sound) {
		requestedSound = sound;
		keepPlaying = false;
		return play2(requestedSound, -1);
	}

	public final boolean replay() {
		return play2(requestedSound, -1);
	}

	public final void playerUpdate(Player player, String event, Object eventData)

	{
		try {
			if (event == PlayerListener.END_OF_MEDIA) {
				if (keepPlaying) {
					slots[STATE_SLOT] = 300;
				}
			}
			// Waits 3 seconds on the listener thread, then replays the last requested sound.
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
	 * Returns null on failure, which leaves that clip's slot null.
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

	private InputStream openSound(int soundNr) {
		return new ByteArrayInputStream(midData[soundNr]);
	}
}
