/*
 * Holds a small plain system font for the UI; its line height is read once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiFont {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int lineHeight;

	static {
		lineHeight = font.getHeight();
	}
}
