package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screen elements; loadingScreen is one static shared by all of them.
 */
public abstract class Drawable {
	public static LoadingScreen loadingScreen = null;

	public int state = 0;
	

	protected int tickCount;


	abstract void paint(Graphics g);

	abstract boolean handleKey(int key);
	abstract boolean handlePointer(int x, int y);

	abstract void update();
	abstract void reset();
	abstract void release();
	
}
