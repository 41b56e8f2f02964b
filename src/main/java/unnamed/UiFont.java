package unnamed;

import javax.microedition.lcdui.Font;

public final class UiFont {
	/**
	 * Font.getFont(0, 0, 8) is the system face, plain style, small size.
	 */
	public static final Font font = Font.getFont(0, 0, 8);
	public static final int lineHeight;

	static {
		lineHeight = font.getHeight();
	}
}
