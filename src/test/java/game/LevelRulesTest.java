/*
 * Checks, without playing, three pieces the game builds on: how GMIDlet packs its settings into
 * one byte, how readFrames rebuilds image frames from a first PNG and per-frame patch lists, and
 * how a Menu lays out wrapped text and moves its selection. All test data is made in memory, the
 * PNGs with ImageIO and the record with DataOutputStream.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import c.GMIDlet;
import wrapper.Host;

/**
 * The rules the level game's jobs rest on: the settings bits, the image records' patch lists and
 * the menus' layout and keys.
 */
public class LevelRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.start();
		TextRenderer.load(LevelRulesTest.class);
		// The same eleven codes GameEngineTest uses, so keys[3], [4], [9] and [10] act as the
		// menu's up, down, left and right.
		System.arraycopy(new byte[] {-5, -7, -6, -1, -2, 50, 56, 52, 54, -3, -4}, 0, GMIDlet.keys, 0, 11);
	}

	@Test
	public void settingsKeepTheirBitsAndTheTwoBitFields() {
		// Worked through: 39 is bits 32, 4, 2 and 1. Clearing bit 4 leaves 35. Any non-zero value
		// for bit 8 stores a 1, giving 43. Field 96 holds 2 as bit 64, giving 75. Clearing field 3
		// leaves 72, with bit 8 still set and bit 16 clear. Clearing field 96 leaves 8.
		GMIDlet.settings = 39;
		GMIDlet.setSetting(4, 0);
		assertEquals(35, GMIDlet.settings);
		GMIDlet.setSetting(8, 5);
		assertEquals(1, GMIDlet.getSetting(8));
		GMIDlet.setSetting(96, 2);
		assertEquals(2, GMIDlet.getSetting(96));
		GMIDlet.setSetting(3, 0);
		assertEquals(0, GMIDlet.getSetting(3));
		assertEquals(1, GMIDlet.getSetting(8));
		assertEquals(0, GMIDlet.getSetting(16));
		GMIDlet.setSetting(96, 0);
		assertEquals(8, GMIDlet.settings);
	}

	static byte[] png(int rgb) throws Exception {
		// A 2×2 indexed image whose one-entry palette is the given colour.
		IndexColorModel palette = new IndexColorModel(8, 1, new byte[] {(byte) (rgb >> 16)}, new byte[] {(byte) (rgb >> 8)},
				new byte[] {(byte) rgb});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, palette), "png", out);
		return out.toByteArray();
	}

	/** A record of three frames: red, then blue and green as patch lists on the red data. */
	static DataInputStream record() throws Exception {
		byte[] red = png(0xff0000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout read back by readFrames: a flags byte, the first PNG's length and bytes, the
		// frame count, then for each later frame a one-byte count of (short offset, byte) patches
		// against the first PNG. 77 marks the end, so a reader that takes too much or too little
		// is caught.
		out.writeByte(2 | 4);
		out.writeShort(red.length);
		out.write(red);
		out.writeShort(3);
		for (int rgb : new int[] {0x0000ff, 0x00ff00}) {
			byte[] other = png(rgb);
			ByteArrayOutputStream patch = new ByteArrayOutputStream();
			DataOutputStream list = new DataOutputStream(patch);
			int n = 0;
			// Compares byte by byte over red's length, so both encodings must be the same length;
			// the count is written as one byte.
			for (int i = 0; i < red.length; i++) {
				if (red[i] != other[i]) {
					list.writeShort(i);
					list.writeByte(other[i]);
					n++;
				}
			}
			out.writeByte(n);
			out.write(patch.toByteArray());
		}
		out.writeByte(77);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Top-left pixel with alpha masked off.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void readFramesPatchesEachFrameFromTheFirstAndCanPickOne() throws Exception {
		Image[] images = new Image[4];
		byte[] flags = new byte[4];
		DataInputStream in = record();
		// Frames are stored from index 1 on, and -1 keeps all three. flags[1] gets 0x80 together
		// with the frame count 3.
		GMIDlet.readFrames(in, images, flags, 1, -1);
		assertEquals(0xff0000, pixel(images[1]));
		assertEquals(0x0000ff, pixel(images[2]));
		assertEquals(0x00ff00, pixel(images[3]));
		assertEquals((byte) (0x80 | 3), flags[1]);
		assertEquals(77, in.readByte());

		images = new Image[4];
		in = record();
		// Picking frame 2 fills only that slot, yet the stream is still read up to the end marker.
		GMIDlet.readFrames(in, images, flags, 0, 2);
		assertNull(images[0]);
		assertEquals(0x00ff00, pixel(images[2]));
		assertEquals(77, in.readByte());
	}

	@Test
	public void menusSkipTextLinesWrapAroundAndChangeSettingsWithLeftAndRight() {
		Menu menu = new Menu(100, 220, 50, -1);
		menu.addText(2, "A line of text that is wrapped", 0);
		int lines = menu.items.size();
		assertTrue(lines > 1);
		MenuItem option = new MenuItem(0, -1, new String[] {"a", "b", "c"});
		menu.addItem(new MenuItem(0, -1, "one"));
		menu.addItem(option);
		menu.layout();
		// layout puts the selection on the first item after the wrapped text lines, which cannot
		// be selected.
		assertEquals(lines, menu.selectedIndex);
		menu.onKey(GMIDlet.keys[4]);
		assertSame(option, menu.getSelected());
		// 56 is keys[6] from boot. From the last item it wraps to the first selectable item,
		// skipping the text lines; UP from there wraps back to option.
		menu.onKey(56);
		assertEquals(lines, menu.selectedIndex);
		menu.onKey(GMIDlet.keys[3]);
		// LEFT from choice 0 wraps to the last (2), RIGHT from 2 wraps to 0, and a change leaves
		// state 1.
		menu.onKey(GMIDlet.keys[9]);
		assertEquals(2, option.selection);
		menu.onKey(GMIDlet.keys[10]);
		assertEquals(0, option.selection);
		assertEquals(1, option.state);
		// Every wrapped line must fit within 90 pixels of font 2 inside the menu's width of 100.
		for (int i = 0; i < lines; i++) {
			assertTrue(TextRenderer.stringWidth(2, ((MenuItem) menu.items.elementAt(i)).getText()) <= 90);
		}
	}
}
