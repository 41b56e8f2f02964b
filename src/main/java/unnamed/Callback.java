/*
 * Image source for sprite loading: one call returns a part's images, the other a rectangle cut
 * from a part, each under a transform.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Supplies the images of a sprite set's parts to SpriteLoader: a whole part, or one module cut
 * out of it.
 */
public interface Callback {
	Image[] loadImages(String path, int part, int transform);

	Image[] loadImageGrid(String path, int part, int x, int y, int width, int height, int transform);
}
