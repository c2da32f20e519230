package game;

import javax.microedition.lcdui.Image;

/**
 * One line of a Menu. Types: 0 entry, 1 heading line, 2 text line, 3 entry in the soft key style,
 * 4 image that confirms the selection. The text is GameCanvas.textTable[textId] unless the item
 * has its own. An item with options is a setting: its label is textTable[kind], then the option
 * at selection, taken from options or from the text ids in optionIds.
 */
public class MenuItem {
	public int type;
	public int textId;
	public String text;
	public Image image;
	/** the menu shown when the item is chosen */
	public Menu target;
	public String[] options;
	public int[] optionIds;
	public int kind;
	public int selection;
	/** 1 once the selection was changed by a key */
	public int state;
	public int value;
	public int lineSpacing;

	public MenuItem(int type, int textId) {
		this(type, textId, null);
	}

	/**
	 * arg: the target Menu, the item's own String, the String[] options or an Image.
	 */
	public MenuItem(int type, int textId, Object arg) {
		this.type = type;
		this.textId = textId;
		// Any other arg, null included, sets none of target, text, options or image.
		if (arg instanceof Menu) {
			target = (Menu) arg;
		} else if (arg instanceof String) {
			text = (String) arg;
		} else if (arg instanceof String[]) {
			options = (String[]) arg;
		} else if (arg instanceof Image) {
			image = (Image) arg;
		}
	}

	public MenuItem(int type, int[] optionIds, Object arg) {
		this(type, -1, arg);
		this.optionIds = optionIds;
	}

	public int optionCount() {
		// options wins when both options and optionIds are set.
		return options != null ? options.length : optionIds != null ? optionIds.length : 0;
	}

	public String getText() {
		// selection must lie in 0..optionCount()-1. Menu.onKey keeps it there by stepping modulo
		// the count.
		if (optionCount() > 0) {
			return GameCanvas.textTable[kind] + ": "
					+ (options != null ? options[selection] : GameCanvas.textTable[optionIds[selection]]);
		}
		// A negative textId with no own text gives an empty string.
		return text != null ? text : textId >= 0 ? GameCanvas.textTable[textId] : "";
	}

	/** the text style: headings 1, text lines 2, entries 3 */
	public int style() {
		return type == 1 || type == 2 ? type : 3;
	}

	public int getWidth() {
		return image != null ? image.getWidth() : TextRenderer.stringWidth(style(), getText());
	}

	public int getHeight() {
		// lineSpacing is part of the height, so Menu's row positions and its scroll include it.
		return (image != null ? image.getHeight() : TextRenderer.fontHeight(style())) + lineSpacing;
	}

	public boolean isSelectable() {
		// Only types 0 and 3 are selectable. Headings, text lines and type 4 images never are.
		return type == 0 || type == 3;
	}
}
