/*
 * Starts the wrapper with a third game entry whose class cannot be loaded, then chooses it from
 * the launcher menu. It checks that the launcher menu comes back holding the creation-step error,
 * and that key 0 then ends the suite's MIDlet.
 */
package app.puzzle;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import wrapper.Host;
import wrapper.WrapperMIDlet;

public class LauncherEndTest {
	@Test
	public void aGameThatFailsToStartIsShownOnTheMenuThenZeroEndsTheSuite() throws Exception {
		WrapperMIDlet midlet = Host.start("Wrapped-3: Broken, app.puzzle.NoSuchGame\n");
		Menu menu = (Menu)Host.field(midlet, "menu");
		assertEquals("Broken", midlet.getName(2));
		Host.key(Canvas.KEY_NUM4, 50);
		Host.key(Canvas.KEY_NUM4, 50);
		Host.key(Canvas.KEY_NUM5, 2600);
		assertSame(menu, Host.display().getCurrent());
		assertEquals(new Integer(Menu.ST_MENU), Host.field(menu, "state"));
		assertEquals(new Integer(WrapperMIDlet.TYPE_CREATE), Host.field(menu, "type"));
		assertTrue(Host.field(menu, "error") instanceof ClassNotFoundException);

		// After key 0, the bridge no longer reports this MIDlet as current.
		Host.key(Canvas.KEY_NUM0, 500);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
