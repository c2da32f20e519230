package wrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the suite's launcher in MicroEmulator without a window, in this JVM (record
 * stores in memory), and drives it as a user would: keys in, the painted screen out.
 */
public final class Host {
	/** The URLs the MIDlets asked the platform to open. */
	public static final Vector requests = new Vector();

	/**
	 * Null until the first start. After that, every call only waits.
	 */
	private static Common common;

	/**
	 * Starts the launcher once per JVM (each test class runs in a JVM of its own) from the suite's
	 * JAD, with any extra JAD lines, and waits for its menu.
	 */
	public static synchronized WrapperMIDlet start(String extraJadLines) throws Exception {
		if(common == null) {
			File jad = File.createTempFile("games", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			// The extra lines are appended as is, so they need their own line breaks. They only
			// count on the first call in a JVM.
			out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/games.jad")), "UTF-8") + extraJadLines);
			out.close();
			EmulatorContext context = new EmulatorContext() {
				private DisplayComponent component = new NoUiDisplayComponent();
				private InputMethod input = new J2SEInputMethod();
				private DeviceDisplay display = new J2SEDeviceDisplay(this);
				private FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				// The leading slash resolves names from the classpath root, not this package.
				public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream("/" + name); }
				// Returning false tells the MIDlet it need not exit for the request.
				public boolean platformRequest(String url) { requests.addElement(url); return false; }
			};
			common = new Common(context);
			common.initParams(new Vector(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", jad.getPath(), "app.puzzle.MainMIDlet"})),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			common.initMIDlet(true);
		}
		// Polls for up to 100 × 50 ms = 5 s and returns anyway, possibly with null.
		for(int i = 0; i < 100 && (WrapperMIDlet.getInstance() == null || display().getCurrent() == null); i++)
			Thread.sleep(50);
		// Gives the first screen time to finish showing.
		Thread.sleep(300);
		return WrapperMIDlet.getInstance();
	}

	public static WrapperMIDlet start() throws Exception {
		return start("");
	}

	/** A private field of an object, for a test to see a state that nothing else shows. */
	public static Object field(Object object, String name) throws Exception {
		// Looks only on the runtime class, so inherited fields are not found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(WrapperMIDlet.getInstance()).getDisplayAccess();
	}

	/** Presses and releases a key on what is on screen, then waits for the MIDlet to act. */
	public static void key(int keyCode, int waitMillis) throws InterruptedException {
		// Press and release arrive back to back. The wait is the MIDlet's only chance to react
		// before the test goes on.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		Thread.sleep(waitMillis);
	}

	/** Paints what is on screen into an image and returns its pixels (0xRRGGBB). */
	public static int[] screen() {
		Display display = display().getDisplay();
		// Needs a current displayable.
		int w = display.getCurrent().getWidth(), h = display.getCurrent().getHeight();
		Image image = Image.createImage(w, h);
		display().paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for(int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
