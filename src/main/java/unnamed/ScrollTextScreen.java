/*
 * Shows the current stage's story text, then hands off to the next screen. reset forces one paint
 * of the loading message in state 0 and then switches to state 1. In state 1, text at least as
 * wide as the box is wrapped once into the static line cache and scrolls up one pixel per paint,
 * while narrower text is drawn centered and stays until skipped. When scrolling completes or the
 * skip key is pressed, stage 6 goes to the menu and every other stage goes to the battle screen,
 * first creating the shared loading screen if it is missing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Scrolling story/briefing text display with word wrap
public final class ScrollTextScreen extends Drawable {

    private boolean scrollDone; // True when scroll has completed
    /**
     * The wrap cache and offset are static and outlive the screen. The offset resets when a new
     * screen is made, the text changes or scrolling completes.
     */
    private static int scrollOffset; // Current vertical scroll position
    private static String lastText = ""; // Previous text for change detection
    private static String[] wrappedLines = new String[100]; // Word-wrapped lines
    private static int lineCount; // Total number of wrapped lines

    /**
     * Pointer input is consumed and ignored.
     */
    final boolean handlePointer(int x, int y) {
        return true;
    }

    public ScrollTextScreen() {
        this.scrollDone = false;
        scrollOffset = 0;
    }

    // Repaint the loading message, then switch to the text state
    public final void reset() {
        // serviceRepaints paints the state 0 loading message synchronously, before the state
        // changes below.
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        this.state = 1;
    }

    // Render scrolling text with word wrap and fade-out effect
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        switch (this.state) {
            case 0:
                g.setColor(0xFFFFFF);
                g.drawString("装载中……", 88, 104, 17);
                return;
            case 1:
                // The stage number is one-based, so stage 1 reads entry 0 of the story table.
                String text = TowerDefenseData.storyLines[GameManager.loadStage() - 1];
                // scrollDone is set at the end of the previous paint, so the screen switch happens
                // on the paint after scrolling finished.
                if (this.scrollDone) {
                    if (GameManager.loadStage() == 6) {
                        Drawable d = new MenuScreen();
                        GameCanvas.instance.setScreen(d);
                    } else {
                        if (Drawable.loadingScreen == null) {
                            Drawable.loadingScreen = new LoadingScreen();
                        }
                        Drawable d = new BattleScreen();
                        GameCanvas.instance.setScreen(d);
                    }
                } else {
                    int boxHeight = 170;
                    int boxWidth = 156;
                    int boxTop = 20;
                    int boxLeft = 10;
                    Font font = UiFont.font;
                    int lineHeight = font.getHeight();
                    boolean done;
                    if (font.stringWidth(text) >= boxWidth) {
                        g.setFont(font);
                        // The text is wrapped again only when it differs from the cached text, so
                        // a repeated stage reuses the cached lines.
                        if (!lastText.equals(text)) {
                            scrollOffset = 0;
                            int width = 0;
                            int end = 0;
                            int start = 0;
                            int count = 0;
                            boolean newline = false;
                            // end runs up to the text length inclusive. A line is cut when the
                            // next character would overflow the width or is a newline, and start
                            // then skips past the newline.
                            for (; end <= text.length(); end++) {
                                // Stepping end back one makes the line stop before the overflowing
                                // character. That character starts the next line once start moves
                                // to end.
                                if ((width = UiFont.font.stringWidth(text.substring(start, end))) > boxWidth) {
                                    end--;
                                }
                                if (end < text.length()) {
                                    newline = text.substring(end, end + 1).equals("\n");
                                }
                                if (width >= boxWidth || newline) {
                                    wrappedLines[count] = text.substring(start, end);
                                    start = end;
                                    count++;
                                }
                                if (newline) {
                                    start++;
                                }
                            }
                            // After the loop end is the text length plus one, so this emits the
                            // leftover characters from start to the end of the text when at least
                            // one remains.
                            if (width < boxWidth && end > start + 1) {
                                wrappedLines[count] = text.substring(start, end - 1);
                                count++;
                            }
                            lineCount = count;
                            lastText = text;
                        }
                        g.setClip(boxLeft, boxTop, boxWidth, boxHeight);
                        // With the offset at 0 the first line sits at boxTop + 170 = 190, the
                        // bottom of the box. Each paint moves every line up by one pixel.
                        int baseY = scrollOffset + boxHeight;
                        for (int line = 0; line < lineCount; line++) {
                            // Only lines from one line height above the box top down to the box
                            // bottom are drawn.
                            if (boxTop + line * (lineHeight + 1) + baseY >= boxTop - lineHeight
                                    && boxTop + line * (lineHeight + 1) + baseY <= boxTop + boxHeight) {
                                // Lines fade out toward the top and bottom of the box
                                int distance = Math.abs(boxTop + line * (lineHeight + 1) + baseY
                                        - (boxTop + boxHeight / 2));
                                int halfHeight = boxHeight / 2;
                                if (distance > halfHeight) {
                                    distance = halfHeight;
                                }
                                // The level stays at full white until the distance passes about 42
                                // pixels. For example, a distance of 60 gives 512 - 361 = 151, and
                                // a distance of 85 (half the height) gives 0, which is black.
                                int level = 512 - distance * 512 / halfHeight;
                                if (level >= 255) {
                                    level = 255;
                                }
                                // The same level goes into red, green and blue, giving a gray
                                // shade.
                                g.setColor((level << 16) + (level << 8) + level);
                                g.drawString(wrappedLines[line], boxLeft,
                                        boxTop + line * (lineHeight + 1) + baseY, 20);
                            }
                        }
                        --scrollOffset;
                        // This y is just below the last line. Once it is above the box top, every
                        // line has left the box, so scrolling is done and the offset resets.
                        if (lineCount * (lineHeight + 1) + baseY < 0) {
                            scrollOffset = 0;
                            done = true;
                        } else {
                            // Restoring the full clip lets the skip label in the bottom right
                            // corner draw outside the text box.
                            g.setClip(0, 0, 176, 208);
                            done = false;
                        }
                    } else {
                        g.setColor(0xFFFFFF);
                        g.drawString(text, boxLeft + boxWidth / 2, boxTop + boxHeight / 2,
                                Graphics.HCENTER | Graphics.TOP);
                        done = false;
                    }
                    this.scrollDone = done;
                }
                g.setColor(0xFFFFFF);
                TextUtil.drawStringColor(g, "跳过", 176, 208,
                        Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // Skipping works only in the text state and makes the same transition that paint makes
            // when scrolling ends.
            case -7: // skip to the next screen
                if (this.state == 1) {
                    if (GameManager.loadStage() == 6) {
                        Drawable d = new MenuScreen();
                        GameCanvas.instance.setScreen(d);
                        break;
                    }
                    if (Drawable.loadingScreen == null) {
                        Drawable.loadingScreen = new LoadingScreen();
                    }
                    Drawable d = new BattleScreen();
                    GameCanvas.instance.setScreen(d);
                }
                break;
        }

        // Every key is reported as handled, including ones this screen ignores.
        return true;
    }

    public final void release() {
    }

    public final void update() {
    }
}
