/*
 * Hosts the launcher inside a wrapper MIDlet: the first start creates the Menu canvas, shows it
 * and runs it on its own thread. When a launched MIDlet ends without a platform request, or fails,
 * the menu returns to its selection state and is shown again. Resource requests ending in "/lang"
 * are answered from the menu's language list rather than from the JAR.
 */
package app.puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet extends WrapperMIDlet {
	private static Display display;
	private Menu menu;

	protected void startApp() throws MIDletStateChangeException {
		super.startApp();

		// display is static, so the menu is built and its thread started only on the first
		// startApp; later resumes keep the existing menu.
		if(display == null) {
			display = Display.getDisplay(this);

			menu =  new Menu();
			display.setCurrent(menu);
			new Thread(menu).start();
		}
	}

	public void handleNotifyDestroyed() {
		if(!platformRequestCalled()) {
			menu.changeState(Menu.ST_MENU);
			display.setCurrent(menu);
			disposeExecutingMIDlet();
		} else
			super.handleNotifyDestroyed();
	}

	public InputStream handleGetResourceAsStream(Class clazz, String res) {
		try {
			// The language list is generated from the languages found by the menu
			if(res.endsWith("/lang")) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// A short count followed by one writeUTF string per code, readable with
				// DataInputStream; the menu must have loaded its languages first.
				dos.writeShort(menu.lang_num);
				for(int i = 0; i < menu.lang_num; i ++)
					dos.writeUTF(menu.lang_code[i]);

				dos.flush();
				dos.close();
				return new ByteArrayInputStream(baos.toByteArray());
			} else
				return getClass().getResourceAsStream(res);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void executionException(int type, Throwable error) {
		display.setCurrent(menu);
		menu.changeState(Menu.ST_MENU);
		menu.executionException(type, error);
	}
}
