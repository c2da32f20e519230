package c;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDletStateChangeException;

import game.GameCanvas;
import game.SoundPlayer;
import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Wrapped
{
	public static final byte[] buffer = new byte[15];
	public static GMIDlet instance;
	public static Graphics graphics;
	public static Display display;
	
	private static GameCanvas screen;
	
	public static Image[] images;
	public static byte[] imageFlags;
	
	public static Image[] spareImages;
	
	public static byte[] spareBytes;
	public static byte settings = 39;
	
	/** key table from /a/l0: 0 fire, 1 right soft, 2 left soft, 3 up, 4 down, 5..8 digits 2, 8, 4, 6, 9 left, 10 right */
	public static final byte[] keys = new byte[11];
	public static byte[] map;
	public static byte[] block;
	public static long tickTime;
	
	// music 0 plays in the menus, 1 during play
	private static final SoundPlayer sound = new SoundPlayer(new String[] {"/a/m0", "/a/m1"});
	private static int music;
	
	public final void startApp() throws MIDletStateChangeException {
		
		instance = this;
			
		if (display == null) // first start only
		 {
			display = Display.getDisplay(WrapperMIDlet.getInstance()); // wrapped, use WrapperMIDlet
		    	  
			screen = new GameCanvas(this);
			
			screen.setFullScreenMode(true);
		    // the canvas makes itself current when it starts: a second setCurrent here would be
		    // followed by a late hideNotify, and the canvas would wait to be shown again
		    screen.start();
		 }
	}

	public final void pauseApp() {
		
		if (screen != null)
			screen.hideNotify(); // notify canvas that it's pausing
	}
	
	public final void destroyApp(boolean unconditional) {
		
		screen.stop();
	}
	
	/**
	 * The confirmed exit: the canvas's loop ends and hands the exit to the wrapper. The next start
	 * of the game is a first start again.
	 */
	public final void exit() {
		display = null;
		screen.stop();
	}
	
	public static final void initImages(int count, int spare) {
		allocateImages(count + spare);
	}
	
	public static final void loadMap(DataInputStream in) throws IOException {
		map = new byte[in.readShort()];
		in.readFully(map);
	}
	
	public static final void loadBlock(DataInputStream in) throws IOException {
		block = new byte[in.readShort()];
		in.readFully(block);
	}
	
	/**
	 * Reads one image record into slot, or with slot -1 into no slot; returns its first frame.
	 */
	public static final Image loadImage(DataInputStream in, int slot) throws IOException {
		
		if (slot < 0) {
			Image[] one = new Image[1];
			readFrames(in, one, new byte[1], 0, 0);
			return one[0];
		}
		readFrames(in, images, imageFlags, slot, -1);
		return images[slot];
	}
	
	public static final String[] loadStrings(DataInputStream in) throws IOException {
		
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		return strings;
	}
	
	public static final void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}
	
	public static final void drawSlot(int slot, int x, int y, int anchor) {
		graphics.drawImage(images[slot], x, y, anchor);
	}
	
	public static final int imageHeight(int slot) {
		return images[slot].getHeight();
	}
	
	public static final void resetTicks() {
		tickTime = System.currentTimeMillis();
	}
	
	/**
	 * Plays music 0 (menu) or 1 (play) at the sound level of setting 3; level 0 or a negative
	 * music stops it.
	 */
	public static final void playMusic(int music) {
		
		GMIDlet.music = music;
		if (music < 0 || getSetting(3) == 0) {
			sound.stopBGM();
			return;
		}
		sound.setVolume(getSetting(3) * 33);
		if (sound.lastPlayingSound != music || sound.getStateBGM() != SoundPlayer.ISPLAYING)
			sound.playBGM(music);
	}
	
	public static final void allocateImages(int count) {
		
		images = new Image[count];
		imageFlags = new byte[images.length];
	}
	
	
	public static final void readFrames(DataInputStream in, Image[] imageTable, byte[] flagTable, int offset, int onlyFrame) throws IOException {
		
		short toHit = 0;
		
		byte flags = in.readByte();
		short dataLength = in.readShort();
		
		// bit 1 clear: a single frame without patch lists
		boolean singleFrame;
		
		// Clearing bit 1 forces onlyFrame to 0, because no frame count or patch lists follow the
		// data.
		if ((flags&2) == 0) {
			singleFrame = true;	
			onlyFrame = 0;
		} else
			singleFrame = false;
		
		if (dataLength == 0) return;
		
		byte[] data = new byte[dataLength];
		
		in.readFully(data);
		
		short frames;
		
		if (!singleFrame)
			frames = in.readShort();
		else
			frames = 1;
		
		if (onlyFrame < 0) {
			// load every frame, each one patched from the base image data
			
			int index = offset;
			
			byte[] tmp = new byte[data.length];
			
			for (int i = 0; i < frames; i++) {
				
				// Bit 8+i falls outside the byte stored in flagTable, so it has no effect on the
				// entry written below.
				toHit |= 1<<8+i;
				
				System.arraycopy(data, 0, tmp, 0, data.length);
				
				if (i > 0) {
				
					int length = in.readUnsignedByte();
					// A zero length byte means a short length follows, for patch lists longer than
					// 255 entries.
					if (length == 0) length = in.readShort();
					
					for (int k = 0; k < length; k++)
						tmp[in.readShort()] = in.readByte(); // patch byte at index
				}
				
				if (imageTable[index] == null) {
					imageTable[index] = Image.createImage(tmp, 0, tmp.length);
					try {Thread.sleep(50);} catch (InterruptedException ie) {};
				}
				index++;
			}
			
		} else {
			
			int current = 0;
			
			if (onlyFrame > 0) {
				
				// skip the patch lists of the frames before the requested one
				
				while (++current < onlyFrame) {
					
					int length = in.readUnsignedByte();
					if (length == 0) length = in.readShort();
					// Each patch entry is a short index plus a byte value, 3 bytes in all.
					in.skipBytes(length*3); // short index + byte value per entry
				}
				
				int length = in.readUnsignedByte();
				if (length == 0) length = in.readShort();
					
				for (int k = 0; k < length; k++)
					data[in.readShort()] = in.readByte(); // patch byte at index
			}

			toHit = (short)(1<<8+onlyFrame);
			
			if (imageTable[offset+onlyFrame] == null) {
				Image img = Image.createImage(data, 0, data.length);
				try {Thread.sleep(50);} catch (InterruptedException ie) {};
				imageTable[offset+onlyFrame] = img;
			}
			
			// The remaining patch lists are skipped, so the stream ends up positioned after this
			// image's record.
			while (++current < frames) {
				int length = in.readUnsignedByte();
				if (length == 0) length = in.readShort();
				in.skipBytes(length*3); // short index + byte value per entry
			}
		}
		
		// The low bits hold the frame count, so a count above 127 would reach the high bit set
		// below.
		flagTable[offset] = (byte)(frames);
		flagTable[offset] |= toHit;
		
		// header bit 2 sets the high bit of the table entry
		
		if ((flags&4) != 0)
			flagTable[offset] |= 1<<7;
	}
	
	public static final void setSetting(int mask, int state) {
 		
		// Key 3 is a 2-bit field that takes its state value directly, key 96 the 2-bit speed field
		// in bits 5 and 6; every other key is a bit mask, turned on by any nonzero state.
		if (mask == 96)
			state <<= 5;
		else if (mask != 3 && state != 0)
			state = -1;
		
		// Only the bits in mask are replaced. Example: settings 39 with key 4 and state 0 gives
		// 35.
		settings = (byte)((settings&~mask)|((mask&state)));
		
		if (mask == 3)
			playMusic(music);
	}
	
	public static final int getSetting(int mask) {
 		
		if (mask == 3)
			return settings&3;
		if (mask == 96)
			return (settings&96)>>5;
		
 		if ((mask&settings) > 0) // true if the bit is on
 			return 1;
 		else
 			return 0;
	}
	
	public static final void vibrate(int millis) {
		
		// Bit 4 of settings turns vibration on.
		if ((settings&4) != 0)
			display.vibrate(millis);
	}
	
	public static final void playBeep() {
	
		try {
			Manager.playTone(69, 500, 100);
		} catch (Exception e) {};
	}
}
