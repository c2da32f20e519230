package app.puzzle;

import javax.microedition.lcdui.Graphics;

/**
 * A game of the pack as GameCanvas drives it: opened, given each frame's key, paused, resumed, closed.
 */
public interface Renderable {
	
	public int getMenuMode();
	public void open( int width, int height, int mode );
	public void setKey(int key);
	public void paint(Graphics g);
	
	public void close();
	
	public void pause();
	
	public void resume();
	
	public boolean canPause();
	public boolean isLooping();
	
	public void update();
	
	public int getWidth();
	public int getHeight();

	public int getX();
	public int getY();
	
	
}
