/*
 * Base for drawable objects whose position and size live in a Rect; subclasses supply paint. The
 * getters and setters read and write that Rect's fields directly, so a Rect given to the second
 * constructor stays shared with whoever passed it. Both constructors make the sprite visible,
 * while dead, markedForRemoval and facing start as false or 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public Rect position;
    public boolean visible;
    public boolean dead;
    public boolean markedForRemoval;

    protected int facing;

    public Sprite()
    {
        // Starts at (0, 0) with zero size.
        this.position = new Rect(0, 0);
        this.visible = true;
    }

    public Sprite(Rect position)
    {
        this.visible = true;
        this.position = position;
    }

    public abstract void paint(Graphics g);

    public final int getX()
    {
        return this.position.x;
    }
    public final void setX(int x) {
        this.position.x = x;
    }
    public final int getY() {
        return this.position.y;
    }
    public final void setY(int y) {
        this.position.y = y;
    }
    public final int getWidth() {
        return this.position.width;
    }
    public final int getHeight() {
        return this.position.height;
    }
}
