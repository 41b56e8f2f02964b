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
    // The -1 values are always overwritten; width and height stay 0 here.
    this.x = -1;
    this.y = -1;
    this.width = 0;
    this.height = 0;
    this.x = x;
    this.y = y;
  }

  public Rect(int x, int y, int w, int h) {
    this.x = -1;
    this.y = -1;
    this.width = 0;
    this.height = 0;
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }
}
