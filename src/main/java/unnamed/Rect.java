/*
 * Mutable holder for a position, size and elevation. The two-argument form makes a point of zero
 * size, and neither constructor sets elevation, so it starts at 0.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;
  public int elevation;

  public Rect(int x, int y)
  {
    this.width = 0;
    this.height = 0;
    this.x = x;
    this.y = y;
  }

  public Rect(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }
}
