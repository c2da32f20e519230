package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import c.GMIDlet;

/**
 * A list of MenuItems that GameCanvas shows. Entries (types 0, 1, 3 and images) are centred on x,
 * text lines (type 2) start at x. The command item sits on the left soft key, the footer on the
 * right one. Up and down move the selection, left and right change a setting, fire chooses: the
 * item's target menu is shown, then the listener is told.
 */
public class Menu {
	/** the canvas that shows the menus */
	public static GameCanvas owner;
	/** the menu shown last */
	public static Menu active;
	public Vector items = new Vector();
	public MenuItem commandItem;
	public MenuItem footer;
	public GameCanvas listener;
	public int flags;
	/** the space kept free above the soft keys */
	public int gap;
	public int x;
	public int y;
	public int width;
	/** negative: the menu reaches down to the bottom of the screen */
	public int height;
	public int selectedIndex;
	/** page arrows of paged text: a page before, a page after */
	public boolean pageBefore;
	public boolean pageAfter;
	public boolean selectable = true;
	private int screenHeight;
	private int scroll;

	public Menu(int width, int screenHeight, int x, int height) {
		this.width = width;
		this.screenHeight = screenHeight;
		this.x = x;
		this.height = height;
	}

	public void addItem(MenuItem item) {
		items.addElement(item);
	}

	/**
	 * Adds the text wrapped to the menu's width less 10, one item of the type per line.
	 */
	public void addText(int type, String text, int lineSpacing) {
		String[] lines = wrapText(text, width - 10, type == 1 || type == 2 ? type : 3);
		for (int i = 0; i < lines.length; i++) {
			MenuItem item = new MenuItem(type, -1, lines[i]);
			item.lineSpacing = lineSpacing;
			addItem(item);
		}
	}

	public void addMessage(int type, String text) {
		addText(type, text, 3);
	}

	public MenuItem addImage(int type, Image image) {
		MenuItem item = new MenuItem(type, -1, image);
		item.lineSpacing = 4;
		addItem(item);
		return item;
	}

	/**
	 * Breaks the text at spaces and line feeds into lines no wider than width in the style.
	 */
	public static String[] wrapText(String text, int width, int style) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != '\n') {
				continue;
			}
			String word = text.substring(start, i);
			start = i + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && TextRenderer.stringWidth(style, joined) > width) {
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			if (c == '\n') {
				lines.addElement(line);
				line = "";
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private MenuItem item(int i) {
		return (MenuItem) items.elementAt(i);
	}

	public MenuItem getSelected() {
		if (!selectable || selectedIndex < 0 || selectedIndex >= items.size() || !item(selectedIndex).isSelectable()) {
			return null;
		}
		return item(selectedIndex);
	}

	/**
	 * Keeps the selection on a selectable item and shows the top of the menu.
	 */
	public void layout() {
		scroll = 0;
		if (getSelected() == null) {
			selectedIndex = 0;
			if (getSelected() == null) {
				move(1);
			}
		}
	}

	public void prepare() {
		active = this;
		layout();
	}

	/**
	 * Moves the selection to the next selectable item in the direction, around the ends.
	 */
	private void move(int direction) {
		int n = items.size();
		for (int i = 1; i <= n; i++) {
			int k = ((selectedIndex + direction * i) % n + n) % n;
			if (item(k).isSelectable()) {
				MenuItem old = getSelected();
				selectedIndex = k;
				if (listener != null) {
					listener.onItemSelected(this, old, item(k));
				}
				return;
			}
		}
	}

	private void activate(MenuItem item) {
		if (item == null) {
			return;
		}
		// an image command confirms the selected item
		if (item.type == 4 && getSelected() != null) {
			item = getSelected();
		}
		if (item.target != null) {
			owner.showMenu(item.target);
		}
		if (listener != null) {
			listener.onItemAction(item, this);
		}
	}

	public void onKey(int key) {
		byte[] keys = GMIDlet.keys;
		if (key == keys[2]) {
			activate(commandItem);
			return;
		}
		if (key == keys[1]) {
			activate(footer);
			return;
		}
		if (!selectable) {
			return;
		}
		MenuItem item = getSelected();
		int step = 0;
		if (key == keys[3] || key == keys[5]) {
			step = -1;
		} else if (key == keys[4] || key == keys[6]) {
			step = 1;
		}
		if (step != 0) {
			if (item != null) {
				move(step);
			} else {
				// text without entries scrolls by a line
				scroll = Math.max(0, scroll + step * TextRenderer.fontHeight(2));
			}
			return;
		}
		if (item != null && item.optionCount() > 0) {
			if (key == keys[9] || key == keys[7]) {
				step = item.optionCount() - 1;
			} else if (key == keys[10] || key == keys[8] || key == keys[0]) {
				step = 1;
			}
			if (step != 0) {
				item.selection = (item.selection + step) % item.optionCount();
				item.state = 1;
				activate(item);
			}
			return;
		}
		if (key == keys[0]) {
			activate(item != null ? item : commandItem != null ? commandItem : footer);
		}
	}

	public void paint(Graphics g) {
		int screenWidth = owner.getWidth();
		int rowHeight = TextRenderer.fontHeight(3) + 2;
		int bottom = screenHeight - gap - (commandItem != null || footer != null ? rowHeight : 0);
		if (height >= 0 && y + height < bottom) {
			bottom = y + height;
		}
		int top = y + 4;
		// the selected item is scrolled into view
		int pos = top;
		for (int i = 0; i < items.size(); i++) {
			if (i == selectedIndex && getSelected() != null) {
				if (pos - scroll < top) {
					scroll = pos - top;
				}
				if (pos + item(i).getHeight() - scroll > bottom) {
					scroll = pos + item(i).getHeight() - bottom;
				}
			}
			pos += item(i).getHeight();
		}
		if (scroll > 0 && pos - scroll < bottom) {
			scroll = Math.max(0, pos - bottom);
		}
		pos = top - scroll;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = item(i);
			int h = item.getHeight();
			if (pos >= top && pos + h <= bottom) {
				int w = item.getWidth();
				int left = item.type == 2 ? x : x - (w >> 1);
				// a centred line that would leave the screen on the left starts at x
				if (left < 2) {
					left = x;
				}
				left = Math.max(2, Math.min(left, screenWidth - 2 - w));
				if (selectable && i == selectedIndex && item.isSelectable()) {
					g.setColor(0xffe070);
					g.fillRect(left - 4, pos - 1, w + 8, h);
					if (GameCanvas.hasSelection) {
						g.drawImage(GMIDlet.images[17], left - GameCanvas.hudX, pos + GameCanvas.hudY, Graphics.LEFT | Graphics.TOP);
					}
				}
				if (item.image != null) {
					g.drawImage(item.image, left, pos, Graphics.LEFT | Graphics.TOP);
				} else {
					TextRenderer.draw(item.style(), item.getText(), left, pos, 0);
				}
			}
			pos += h;
		}
		paintSoftKeys(g, screenWidth, rowHeight);
	}

	private void paintSoftKeys(Graphics g, int screenWidth, int rowHeight) {
		if (commandItem == null && footer == null && !pageBefore && !pageAfter) {
			return;
		}
		int row = screenHeight - rowHeight;
		g.setColor(0xffffff);
		g.fillRect(0, row, screenWidth, rowHeight);
		if (commandItem != null) {
			if (commandItem.image != null) {
				g.drawImage(commandItem.image, 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
			} else {
				TextRenderer.draw(3, commandItem.getText(), 2, row + 1, 0);
			}
		}
		if (footer != null) {
			TextRenderer.draw(3, footer.getText(), screenWidth - 2, row + 1, Graphics.RIGHT | Graphics.TOP);
		}
		if (pageBefore) {
			TextRenderer.draw(3, "<", (screenWidth >> 1) - 12, row + 1, Graphics.LEFT | Graphics.TOP);
		}
		if (pageAfter) {
			TextRenderer.draw(3, ">", (screenWidth >> 1) + 12, row + 1, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
