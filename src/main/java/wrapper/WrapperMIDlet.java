package wrapper;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that holds several wrapped games. Each game is named by an application property
 * "Wrapped-<n>: <name>, <class>" (n from 1); the class implements Wrapped. The games call the
 * handle* methods where a MIDlet would call its own notifyDestroyed, platformRequest,
 * getAppProperty and getResourceAsStream.
 */
public abstract class WrapperMIDlet extends MIDlet {
	public static final int TYPE_CREATE = 1;
	public static final int TYPE_START = 2;

	private static WrapperMIDlet instance;
	private Wrapped executing;
	private boolean platformRequested;

	protected WrapperMIDlet() {
		instance = this;
	}

	public static WrapperMIDlet getInstance() {
		return instance;
	}

	protected void startApp() throws MIDletStateChangeException {
		// Set again on each start, so getInstance returns the MIDlet that was last started.
		instance = this;
		if(executing != null)
			executing.startApp();
	}

	protected void pauseApp() {
		if(executing != null)
			executing.pauseApp();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if(executing != null)
			executing.destroyApp(unconditional);
	}

	private String getEntry(int i, int part) {
		String entry = getAppProperty("Wrapped-" + (i + 1));
		// Split at the last comma, so a name may hold commas: "Two, Three, a.B" gives the name
		// "Two, Three" and the class "a.B". i counts from 0, the property numbers from 1.
		int comma = entry.lastIndexOf(',');
		return (part == 0 ? entry.substring(0, comma) : entry.substring(comma + 1)).trim();
	}

	public int getMIDletCount() {
		int count = 0;
		// Counting stops at the first missing number, so entries after a gap are not counted.
		while(getAppProperty("Wrapped-" + (count + 1)) != null)
			count++;
		return count;
	}

	public String getName(int i) {
		return getEntry(i, 0);
	}

	/**
	 * Creates the i-th game and starts it. A failure is handed to executionException with the
	 * step that failed.
	 */
	public void executeMIDlet(int i) {
		Wrapped midlet;
		try {
			// The class needs a public no-argument constructor. A failure here leaves executing as
			// it was.
			midlet = (Wrapped)Class.forName(getEntry(i, 1)).newInstance();
		} catch(Throwable t) {
			executionException(TYPE_CREATE, t);
			return;
		}
		// Set before startApp so the game is current while it starts; it is cleared again if
		// startApp throws.
		executing = midlet;
		try {
			midlet.startApp();
		} catch(Throwable t) {
			executing = null;
			executionException(TYPE_START, t);
		}
	}

	protected void executionException(int type, Throwable error) {
	}

	/**
	 * Called by a game that exits.
	 */
	public void handleNotifyDestroyed() {
		// Cleared first, so later life cycle calls are no longer passed to the game that exited.
		executing = null;
		notifyDestroyed();
	}

	public boolean handlePlatformRequest(String url) {
		// Set even when the request fails or throws. Any exception is reported as false.
		platformRequested = true;
		try {
			return platformRequest(url);
		} catch(Exception e) {
			return false;
		}
	}

	public boolean platformRequestCalled() {
		return platformRequested;
	}

	public String handleGetAppProperty(String key) {
		return getAppProperty(key);
	}

	public InputStream handleGetResourceAsStream(Class clazz, String name) {
		return clazz.getResourceAsStream(name);
	}

	public void disposeExecutingMIDlet() {
		executing = null;
	}
}
