package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game that runs inside the WrapperMIDlet: the wrapper creates it and passes its own life cycle
 * calls on to it.
 */
public interface Wrapped {

	public void startApp() throws MIDletStateChangeException;

	public void pauseApp();

	/**
	 * Reached through WrapperMIDlet.destroyApp with the same flag.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
