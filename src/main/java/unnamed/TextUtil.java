/*
 * Draws strings with a given anchor. drawShadowText paints the text twice: first in shadowColor,
 * one pixel right and down, then in color at the given spot, so the shadow stays behind the text.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TextUtil {
	public Hashtable table;

	public TextUtil() {
		table = new Hashtable();
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawWhiteText(Graphics g, String text, int x, int y, int w, int h) {
		// 16777215 is 0xFFFFFF, which is white in RGB.
		g.setColor(16777215);
		Gfx.drawText(g, x, y, w, h, text);
	}

	public final void drawShadowText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int color) {
		g.setColor(shadowColor);
		drawStringColor(g, text, x + 1, y + 1, anchor);
		g.setColor(color);
		drawStringColor(g, text, x, y, anchor);
	}

	public static void drawStringColor(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}
}
