package game;

/**
 * The level maps of the level file /a/l, read by GameCanvas for the engine.
 */
public class FrameData {
	/**
	 * One byte array per level, in the form loadLevel reads.
	 */
	public static byte[][] maps;
}
