/*
 * AnimatedSprite with its own position, no flip, and a visible flag that activate and deactivate
 * switch on and off. drawAt sets the position and alpha scale before painting the current frame,
 * so the movement that advance passes to translate is overwritten on each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovableSprite extends AnimatedSprite
{
  private int posX;
  private int posY;
  public boolean visible;

  public MovableSprite(FrameData frameData, int posX, int posY)
  {
    super(frameData);
    this.posX = posX;
    this.posY = posY;
  }

  public final void activate()
  {
    this.visible = true;
  }

  public final void deactivate()
  {
    this.visible = false;
  }

  public final byte getFlip()
  {
    return 0;
  }

  public final int getX()
  {
    return this.posX;
  }

  public final int getY()
  {
    return this.posY;
  }

  public final void translate(int dx, int dy)
  {
    this.posX = (dx + this.posX);
    this.posY = (dy + this.posY);
  }

  public final void draw(Graphics g, int x, int y)
  {
    drawAt(g, x, y, 0);
  }

  public final void drawAt(Graphics g, int x, int y, int scale)
  {
    this.posX = x;
    this.posY = y;
    this.scale = scale;
    paintParts(g);
  }
}
