package app.puzzle;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable object with a position, frame selection and start/stop playback state.
 */
public interface Renderable {
	
	public int getFrame();
	public void setAt( int x, int y, int frame );
	public void setFrame(int frameIndex);
	public void paint(Graphics g);
	
	public void start();
	
	public void stop();
	
	public void reset();
	
	public boolean isDone();
	public boolean isLooping();
	
	public void update();
	
	public int getWidth();
	public int getHeight();

	public int getX();
	public int getY();
	
	
}
