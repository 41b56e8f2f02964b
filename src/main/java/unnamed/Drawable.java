package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screen elements; context is one static shared by all of them.
 */
public abstract class Drawable {
	public static LoadingScreen context = null;

	public int flags = 0;
	

	protected int zOrder;


	abstract void paint(Graphics g);

	abstract boolean handleKey(int key);
	abstract boolean handlePointer(int x, int y);

	abstract void update();
	abstract void reset();
	abstract void release();
	
}
