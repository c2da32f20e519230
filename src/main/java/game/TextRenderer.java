package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game's three styles: 1 headings, 2 body text, 3 menu entries and labels. The
 * game ships no font data, so the device's own fonts are used.
 */
public class TextRenderer {
	public static Graphics graphics;
	private static Font[] fonts;

	/**
	 * Takes the fonts for the current language; called again after a language change.
	 */
	public static void load(Class cls) {
		// Index 0 stays unused, so style must be 1, 2 or 3. load must run before any other method
		// here.
		fonts = new Font[] {null,
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
	}

	public static int fontHeight(int style) {
		return fonts[style].getHeight();
	}

	public static int stringWidth(int style, String text) {
		return fonts[style].stringWidth(text);
	}

	public static void draw(int style, String text, int x, int y, int anchor) {
		graphics.setFont(fonts[style]);
		graphics.setColor(0);
		// Anchor 0 means LEFT | TOP. The text is always drawn black.
		graphics.drawString(text, x, y, anchor == 0 ? Graphics.LEFT | Graphics.TOP : anchor);
	}
}
