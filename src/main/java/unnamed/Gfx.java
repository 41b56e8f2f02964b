/*
 * Static drawing and resource helpers for a fixed 176x208 screen: clipped and transformed image
 * drawing, centred or scrolling wrapped text, digit strips, scroll bars, alpha and colour-key
 * image edits, string splitting and raw resource reading. drawTransformedImage and drawWrappedText
 * reset the clip to the full screen instead of restoring the caller's clip. drawWrappedText keeps
 * one shared cache of the last wrapped text and its scroll position in static fields. Calling it
 * each frame with the same string moves the scroll by one pixel; a different string is split again
 * and the scroll restarts.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
{
    /**
     * Wrapper for the Graphics of the latest drawTransformedImage call, fetched anew on each call.
     */
    private static DirectGraphics directGraphics;
    /**
     * Transform codes compared against the transform argument of drawTransformedImage; their
     * values are set in the static block.
     */
    public static int TRANS_NONE;
    private static int TRANS_ROT90;
    private static int TRANS_ROT180;
    private static int TRANS_ROT270;
    public static int TRANS_MIRROR ;
    public static int TRANS_MIRROR_ROT180;
    /**
     * Vertical scroll state of drawWrappedText in pixels; for tall text it drops by one per call,
     * and for short text it holds a centring value.
     */
    public static int scrollOffset;
    /**
     * Text the cached lines were split from; each drawWrappedText call compares against it to
     * decide whether to split again.
     */
    private static String cachedText;
    private static String[] cachedLines;
    private static int cachedLineCount;

    /**
     * Draws the width x height region at (srcX, srcY) of image by narrowing the clip to its
     * intersection with the caller's clip. The anchor may hold VCENTER, BOTTOM, HCENTER and RIGHT.
     * The caller's clip is restored.
     */
    public static void drawImageClipped(final Graphics graphics, int x, int y, final Image image, final int srcX, final int srcY, final int width, final int height, final int anchor) {
        if (image == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The anchor bits move (x, y) to the region's top-left corner: HCENTER | BOTTOM with a
        // 20x10 region at (50, 100) gives (40, 90).
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= height;
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= width;
        }
        // Intersection of the caller's clip with the target rectangle.
        final int left = (clipX > x) ? clipX : x;
        final int top = (clipY > y) ? clipY : y;
        graphics.setClip(left, top, ((clipX + clipWidth < x + width) ? (clipX + clipWidth) : (x + width)) - left, ((clipY + clipHeight < y + height) ? (clipY + clipHeight) : (y + height)) - top);
        // Offsetting by the source origin puts pixel (srcX, srcY) at (x, y), and the clip hides
        // the rest of the image.
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Nokia DirectGraphics draws the flips and rotations. A transform matching no branch draws
     * nothing. The clip is always reset to the
     * full 176x208 screen, not restored.
     */
    public static void drawTransformedImage(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        Gfx.directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (transform == Gfx.TRANS_MIRROR) {
            graphics.setClip(x, y, width, height);
            // After a horizontal flip the region's left edge lies image width - srcX - width from
            // the image's left: a 100 px image with srcX 10 and width 20 is drawn at x - 70.
            Gfx.directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        else if (transform == Gfx.TRANS_ROT270) {
            // Quarter turns swap the width and height of the clip on screen.
            graphics.setClip(x, y, height, width);
            Gfx.directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), 0, 90);
        }
        else if (transform == Gfx.TRANS_ROT90) {
            graphics.setClip(x, y, height, width);
            Gfx.directGraphics.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, 0, 270);
        }
        else if (transform == Gfx.TRANS_ROT180) {
            graphics.setClip(x, y, width, height);
            Gfx.directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, 180);
        }
        else if (transform == Gfx.TRANS_MIRROR_ROT180) {
            graphics.setClip(x, y, width, height);
            Gfx.directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Prints the trace and returns null if the image cannot be created.
     */
    public static Image createImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Integer division rounded up for positive divisors: 7 / 2 gives 3 and 3 * 2 < 7, so the
     * result is 4, while 6 / 2 stays 3.
     */
    public static int ceilDiv(final int dividend, final int divisor) {
        int quotient = dividend / divisor;
        if (quotient * divisor < dividend) {
            ++quotient;
        }
        return quotient;
    }

    /**
     * Flag 0x3 leaves bits 0x4 and 0x10 clear, so single-line text is centred both ways.
     */
    public static int drawText(final Graphics graphics, final int x, final int y, final int width, final int height, final String text) {
        return drawWrappedText(graphics, x, y, width, height, text, 0x3);
    }

    /**
     * Draws text in the box (n, n2, n3, n4). Text narrower than the box is one line, centred
     * horizontally unless flag 0x4 is set and vertically unless 0x10 is set, and the font height
     * is returned. Wider text is wrapped by character and drawn inside a clip set to the box with
     * a line pitch of height + 1, and the total height of the lines is returned.
     */
    public static int drawWrappedText(final Graphics graphics, int n, int n2, final int n3, final int n4, final String s, final int n5) {
        final Font font = UiFont.font;
        final int height = font.getHeight();
        if (font.stringWidth(s) < n3) {
            if ((n5 & 0x4) == 0x0) {
                n += n3 / 2 - font.stringWidth(s) / 2;
            }
            if ((n5 & 0x10) == 0x0) {
                n2 += n4 / 2 - height / 2;
            }
            // Anchor 20 is TOP | LEFT.
            graphics.drawString(s, n, n2, 20);
            return font.getHeight();
        }
        graphics.setFont(font);
        // split the text into lines only when it differs from the cached one
        if (!Gfx.cachedText.equals(s)) {
            final int n7 = n3;
            final String s2 = s;
            final Vector vector = new Vector();
            int n8 = 0;
            int n9 = 0;
            int substring = 0;
            boolean equals = false;
            // Moves the candidate end n9 forward one character at a time. When the piece
            // overflows, it steps back one character and ends the line there; a newline also ends
            // a line and is skipped.
            while (n9 <= s2.length()) {
                n8 = UiFont.font.stringWidth(s2.substring(substring, n9));
                if (n8 > n7) {
                    --n9;
                }
                if (n9 < s2.length()) {
                    equals = s2.substring(n9, n9 + 1).equals("\n");
                }
                if (n8 >= n7 || equals) {
                    vector.addElement(s2.substring(substring, n9));
                    substring = n9;
                }
                if (equals) {
                    ++substring;
                }
                ++n9;
            }
            // Adds the tail left after the last break when that tail is not empty and is narrower
            // than the box.
            if (n8 < n7 && n9 > substring + 1) {
                vector.addElement(s2.substring(substring, n9 - 1));
            }
            final String[] cachedLines = new String[vector.size()];
            vector.copyInto(cachedLines);
            Gfx.cachedLines = cachedLines;
            Gfx.cachedLineCount = cachedLines.length;
            Gfx.cachedText = s;
            Gfx.scrollOffset = 0;
        }
        graphics.setClip(n, n2, n3, n4);
        // Line i is drawn at n2 + i * (height + 1) + n10, so with scrollOffset 0 the first line
        // starts at the bottom of the box.
        final int n10 = Gfx.scrollOffset + n4;
        for (int i = 0; i < Gfx.cachedLineCount; ++i) {
            // Only lines from one line above the box top down to its bottom edge are drawn.
            if (n2 + i * (height + 1) + n10 >= n2 - height && n2 + i * (height + 1) + n10 <= n2 + n4) {
                graphics.drawString(Gfx.cachedLines[i], n, n2 + i * (height + 1) + n10, 20);
            }
        }
        // text taller than the box scrolls up and restarts; shorter text is centred
        if (Gfx.cachedLineCount * (height + 1) > n4) {
            --Gfx.scrollOffset;
            // Once the lines have moved above the box top, the scroll restarts from the bottom.
            if (Gfx.cachedLineCount * (height + 1) + n10 < 0) {
                Gfx.scrollOffset = 0;
            }
        }
        else {
            // From the next call on, n10 equals half the spare height: a 60 px box with 3 lines of
            // pitch 14 gives 9 - 60 = -51, so the lines start 9 px down.
            Gfx.scrollOffset = (n4 - Gfx.cachedLineCount * (height + 1)) / 2 - n4;
        }
        graphics.setClip(0, 0, 176, 208);
        return Gfx.cachedLineCount * (height + 1);
    }

    /**
     * Draws a string of digits from an image strip of ten equal cells, 0 to 9 from left to right,
     * placing the cells side by side from (n, n2). A 100 px strip gives 10 px cells, and '7' takes
     * the cell at srcX 70.
     */
    public static void drawDigits(final Graphics graphics, final Image image, final String s, final int n, final int n2, final int n3) {
        if (image == null || s == null) {
            return;
        }
        final int n4 = image.getWidth() / 10;
        final int height = image.getHeight();
        for (int i = 0; i < s.length(); ++i) {
            drawImageClipped(graphics, n + n4 * i, n2, image, (s.charAt(i) - '0') * n4, 0, n4, height, 20);
        }
    }

    /**
     * Splits on c and keeps empty fields: "a,,b" gives a, an empty string and b, "a,b," ends with
     * an empty string, and an empty input gives one empty string. The indexOf-or-length condition
     * never fails, so a piece with no delimiter is taken whole and ends the loop.
     */
    public static String[] splitString(String substring, final char c) {
        final ObjectList objectList = new ObjectList();
        int n;
        while ((n = substring.indexOf(c)) != -1 || (n = substring.length()) != -1) {
            objectList.add(substring.substring(0, n));
            if (n == substring.length()) {
                break;
            }
            substring = substring.substring(n + 1);
            if (substring.equals("")) {
                objectList.add("");
                break;
            }
        }
        final String[] array = new String[objectList.size];
        System.arraycopy(objectList.items, 0, array, 0, objectList.size);
        return array;
    }

    /**
     * Each pass rescans from the start. target must be non-empty and must not occur in
     * replacement, otherwise the loop never ends.
     */
    public static String replaceAll(String text, final String target, final String replacement) {
        for (int i = text.indexOf(target); i != -1; i = text.indexOf(target)) {
            text = new StringBuffer().append(text.substring(0, i)).append(replacement).append(text.substring(i + target.length())).toString();
        }
        return text;
    }

    /**
     * The bounds are strict, so a point on any edge, such as px == x, counts as outside.
     */
    public static boolean isInsideRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        return px > x && px < x + width && py > y && py < y + height;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, up, right and down, then
     * once in color on top.
     */
    public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int outlineColor, final int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a track at (n - 1, n2) of size n3 x n4 and, for position n6 of n5 steps, a thumb that
     * reaches one pixel past the track on each side. Nothing is drawn when n5 is 1 or less.
     */
    public static void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n5 <= 1) {
            return;
        }
        final int n8 = 6724095;
        final int n9 = 16746496;
        int n10;
        // Thumb length is n4 / n5, so a height of 100 with 5 steps gives 20.
        if ((n10 = n4 / n5) > n4) {
            n10 = n4;
        }
        int n11 = n2;
        if (n5 - 1 > 0) {
            // Spreads the remaining track over positions 0 to n5 - 1: index 2 of 5 gives n2 + 80 *
            // 2 / 4 = n2 + 40, and the last index touches the bottom.
            n11 += (n4 - n10) * n6 / (n5 - 1);
        }
        graphics.setColor(n8);
        graphics.fillRect(n - 1, n2, n3, n4);
        graphics.setColor(n9);
        graphics.fillRect(n - 2, n11, n3 + 2, n10);
    }

    /**
     * Reads a class-path resource into a byte array sized by available(), or 22528 bytes when that
     * reports nothing, then trims it to the bytes read. A missing resource or any exception,
     * including a stream longer than the buffer, prints the trace and returns null.
     */
    public static byte[] readResource(final Object o, final String name) {
        try {
            final InputStream resourceAsStream = o.getClass().getResourceAsStream(name);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            int available;
            if ((available = dataInputStream.available()) <= 0) {
                available = 22528;
            }
            final byte[] array = new byte[available];
            int i = 0;
            int n = 0;
            while (true) {
                i = dataInputStream.read();
                if (i == -1) {
                    break;
                }
                array[n++] = (byte)i;
            }
            dataInputStream.close();
            if (available != n) {
                final byte[] array2 = new byte[n];
                System.arraycopy(array, 0, array2, 0, n);
                return array2;
            }
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a row count and a column count with readLittleEndian(2) each, then rows * columns
     * values with readLittleEndian(4), in row-major order.
     */
    public static int[][] readIntGrid(final Object o, final String s, final int n) {
        final ByteReader byteReader = new ByteReader(readResource(o, s));
        final int littleEndian = byteReader.readLittleEndian(2);
        final int littleEndian2 = byteReader.readLittleEndian(2);
        final int[][] array = new int[littleEndian][littleEndian2];
        for (int i = 0; i < littleEndian; ++i) {
            for (int j = 0; j < littleEndian2; ++j) {
                array[i][j] = byteReader.readLittleEndian(4);
            }
        }
        return array;
    }

    /**
     * Returns a new image in which every pixel whose RGB equals n2 is fully transparent and every
     * other pixel keeps its alpha.
     */
    public static Image recolor(final Image image, final int n, final int n2) {
        final int[] array = new int[image.getWidth() * image.getHeight()];
        image.getRGB(array, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < array.length; ++i) {
            // pixels of the key colour become fully transparent
            if ((array[i] & 0xFFFFFF) == n2) {
                // Clears the alpha byte and keeps the colour bits.
                array[i] = 0x0 | array[i] & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(array, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Covers a full-width band of n4 rows starting at y = n2 with black whose alpha byte is n5, so
     * 128 darkens the band by about half.
     */
    public static void fillAlphaBand(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int[] array = new int[n4 * 176];
        for (int i = 0; i < array.length; ++i) {
            array[i] = n5 << 24;
        }
        graphics.drawRGB(array, 0, 176, 0, n2, 176, n4, true);
    }

    /**
     * Covers the whole 176x208 screen with copies of the image set one image width and one image
     * height apart, whatever rectangle is passed, then restores the caller's clip.
     */
    public static void tileImage(final Graphics graphics, final int x, final int y, final int width, final int height, final Image image) {
        if (image == null) {
            return;
        }
        final int x2 = graphics.getClipX();
        final int y2 = graphics.getClipY();
        final int width2 = graphics.getClipWidth();
        final int height2 = graphics.getClipHeight();
        graphics.setClip(0, 0, 176, 208);
        for (int n = 0; n < 176; n += image.getWidth() - 1, n++) {
            for (int n2 = 0; n2 < 208; n2 += image.getHeight() - 1, n2++) {
                graphics.drawImage(image, n, n2, 20);
            }
        }
        graphics.setClip(x2, y2, width2, height2);
    }

    /**
     * Treats n as a transparency percent, clamps the opacity 100 - n to 0..100 and ANDs each
     * pixel's alpha byte with that opacity scaled to 0..255. Transparency 40 gives 60 * 255 / 100
     * = 153, so an opaque pixel's alpha becomes 153; partly transparent pixels get a bitwise AND,
     * not a product. A null image returns null.
     */
    public static Image withAlpha(final Image image, final int n) {
        final int n2 = 100 - n;
        if (image == null) {
            return null;
        }
        int n3;
        if (n2 < 0) {
            n3 = 0;
        }
        else if (n2 > 100) {
            n3 = 100;
        }
        else {
            n3 = n2;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        final int n4 = n3 * 255 / 100 << 24 | 0xFFFFFF;
        for (int i = 0; i < array.length; ++i) {
            array[i] &= n4;
        }
        return Image.createRGBImage(array, width, height, true);
    }

    /**
     * Builds a new faded copy on each call and draws it with its top-left corner at (x, y); a null
     * image draws nothing.
     */
    public static void drawImageAlpha(final Graphics graphics, final int x, final int y, final Image image, final int transparency, final int anchor) {
        final Image alpha = withAlpha(image, transparency);
        if (alpha != null) {
            graphics.drawImage(alpha, x, y, 20);
        }
    }

    static {
        Gfx.TRANS_NONE = 0;
        Gfx.TRANS_ROT90 = 5;
        Gfx.TRANS_ROT180 = 3;
        Gfx.TRANS_ROT270 = 6;
        Gfx.TRANS_MIRROR = 2;
        Gfx.TRANS_MIRROR_ROT180 = 1;
        // Starts non-null so cachedText.equals works on the first drawWrappedText call.
        Gfx.cachedText = "";
    }
}
