/*
 * Starts the launcher through Host, presses 4 and then the -6 soft key, and checks that the portal
 * address was requested and a different MIDlet is now current.
 */
package app.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import wrapper.Host;
import wrapper.WrapperMIDlet;

public class MoreGamesTest {
	@Test
	public void moreGamesOpensThePortalAndEndsTheSuite() throws Exception {
		WrapperMIDlet midlet = Host.start();
		Host.key(Canvas.KEY_NUM4, 50);
		Host.key(-6, 600);
		assertEquals("http://127.0.0.1/games", Host.requests.lastElement());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
