/*
 * Key-layout chooser drawn from one animated sprite set. It first plays sequence 0 until the
 * sprite stops being visible; after that, keys switch between layout 1 and 2 by changing the
 * sprite sequence and the static keyMode. The Callback methods resolve the sprite file's parts to
 * PNG images for SpriteLoader.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeySettingScreen implements Callback {

    /**
     * Static and starting at 1, so the last choice stays set after this screen is released.
     */
    public static int keyMode = 1;
    private MovableSprite menu;
    private int frameCounter;
    private int state;
    public int returnState;

    public KeySettingScreen() {
        // Placed at 88,104 on the 176 by 208 screen. Sequence 0 with loopTarget -1 is the opening
        // animation; paint watches menu.visible to tell when it ends.
        this.menu = new MovableSprite(SpriteLoader.loadSpriteSet("/UI_KeySetting.anu", false, this), 88, 104);
        this.menu.setSequence(0);
        this.menu.loopTarget = -1;
    }

    public final void paint(final Graphics graphics) {
        ++this.frameCounter;
        switch (this.state) {
            case 0: {
                this.menu.paintParts(graphics);
                // Once the opening sprite is no longer visible, layout 1 is chosen and its
                // sequence set. That paint call does not advance the sprite.
                if (!this.menu.visible) {
                    this.setState(1);
                    return;
                }
                this.menu.advance();
                return;
            }
            // States 1 and 2 keep painting and advancing the chosen layout's sequence.
            case 1:
            case 2: {
                this.menu.paintParts(graphics);
                this.menu.advance();
            }
        }
    }

    /**
     * Returns true only for the four keys it uses, so callers can pass other keys on. A key
     * pressed while the opening sequence still plays ends state 0 early.
     */
    public final boolean onKeyPressed(final int keyCode) {
        switch (keyCode) {
            // The 6 and 4 keys, together with -4 and -3, pick mode 2 and mode 1.
            case -4:
            case Canvas.KEY_NUM6: {
                this.setState(2);
                return true;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.setState(1);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final void release() {
        this.menu = null;
    }

    private void setState(final int state) {
        switch (state) {
            case 1: {
                this.menu.setSequence(1);
                this.menu.loopTarget = 0;
                KeySettingScreen.keyMode = 1;
                break;
            }
            case 2: {
                this.menu.setSequence(2);
                this.menu.loopTarget = 0;
                KeySettingScreen.keyMode = 2;
                break;
            }
        }
        this.state = state;
    }

    /**
     * Part 0 of the key-setting file is its own PNG and part 1 is the pop-up PNG; anything else
     * resolves to null.
     */
    private static String resolveImagePath(final String s, final int n) {
        String s2 = null;
        if (s.equals("/UI_KeySetting.anu")) {
            switch (n) {
                case 0: {
                    s2 = "/UI_KeySetting.png";
                    break;
                }
                case 1: {
                    s2 = "/UI_PopUp.png";
                    break;
                }
            }
        }
        return s2;
    }

    @Override
    public final Image[] loadImages(final String path, final int part, final int transform) {
        return SpriteLoader.loadImages(resolveImagePath(path, part));
    }

    @Override
    public final Image[] loadImageGrid(final String path, final int part, final int x, final int y, final int width, final int height, final int transform) {
        return SpriteLoader.cropImages(resolveImagePath(path, part), x, y, width, height);
    }
}
