/*
 * Shows a modal message box: show stores the message, button mask and listener and makes it
 * visible, paint redraws it on each call, and handleKey consumes keys while it is visible. Left
 * and right keys move focus between two options, and select reports a result code to the listener
 * and hides the dialog when a code was sent. Text is either drawn centred by the shared TextUtil
 * or wrapped into lines held in a static cache and scrolled upward one pixel per paint when it is
 * taller than the box. The text renderer and the wrap cache are static, so all instances share
 * them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message box drawn at fixed coordinates on a 176x208 screen. It shows wrapped text and up to two
 * option labels chosen by a button bitmask, and reports the chosen option to the DialogListener.
 */
public final class MessageDialog
{

	/**
	 * Passed back to the listener unchanged; showWithDefaultId sets it to -1.
	 */
	private int dialogId;

	private String message;

	/**
	 * Bitmask of the options offered, using the bits 0x1, 0x2, 0x4, 0x8 and 0x10.
	 */
	private int buttons;

	private DialogListener listener;

	private boolean visible;

	/**
	 * Set to contentWidth by show, which puts text at x (176 - 158) / 2 = 9.
	 */
	private int textWidth;

	private Image optionsImage;

	/**
	 * Focused option: 0 is the left one and 1 the right one. show does not reset it, so focus
	 * carries over between messages.
	 */
	private int state = 1;

	private String leftButtonText = null;

	private String rightButtonText = null;

	private static TextUtil textRenderer = null;

	private Image tipsImage;

	private boolean centered;

	/**
	 * Wrap cache shared by all instances: lines are rebuilt only when the message differs from
	 * cachedText, and one scroll position serves every dialog, restarting with each new text.
	 */
	private static int scrollOffset;
	private static String cachedText = "";
	private static String[] wrappedLines;
	private static int lineCount;



	/**
	 * Subtracted from contentHeight to give the height of the scrolling text box.
	 */
	private static int lineHeightOffset = 10 + UiFont.lineHeight;

	private static int contentWidth = 158;

	private static int contentHeight = 77;

	/**
	 * Starts with the left option focused; the no-argument constructor leaves the right one
	 * focused.
	 */
	public MessageDialog(int dialogId){
		this.state = 0;
		loadImages(); 
	}

	public MessageDialog(){
		loadImages();
	}

	public static TextUtil getTextRenderer() {
		// Created on first use and then shared by every dialog.
		if (MessageDialog.textRenderer == null)
			MessageDialog.textRenderer = new TextUtil();
		return MessageDialog.textRenderer;
	}

	private void loadImages() {
		try {
			this.optionsImage = Gfx.createImage("/popmsg_option.png");
			this.tipsImage = Gfx.createImage("/Tips.png");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void show(int dialogId, String msg,
			int buttons, DialogListener listener,boolean centered)
	{
		this.centered = centered;
		this.dialogId = dialogId;
		this.message = msg;
		this.buttons = buttons;
		this.listener = listener;
		this.textWidth = MessageDialog.contentWidth;
		this.visible = true;
	}

	public final void showWithDefaultId(String message, int buttons, DialogListener listener, boolean centered){
		this.show(-1, message, buttons, listener, centered);
	}


	/**
	 * Returns false when hidden so the caller can skip it. Labels are set from the mask on every
	 * paint; the left one is cleared when the mask has no 0x8.
	 */
	public final boolean paint(Graphics g)
	{
		if (!visible) {
			return false;
		}
		final Graphics cg = g;
		final MessageDialog self = this;

		cg.setColor(0xC0D090);
		cg.fillRect(4, 30, 168, 116);

		cg.setColor(0x189078);
		cg.fillRect(7,33,162, 15);
		Gfx.drawImageClipped(cg, 19, 33, self.tipsImage, 0, 0, self.tipsImage.getWidth(), self.tipsImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		cg.setColor(0x70B880);
		cg.fillRect(7,53,162,90);

		cg.setColor(0xC0D090);
		cg.fillRect(9,63,158,78);

		final Graphics canvas = g;
		final MessageDialog messageDialog = self;
		final int textX = (176 - messageDialog.textWidth) / 2;
		final int wrapWidth = MessageDialog.contentWidth;
		final int areaHeight = MessageDialog.contentHeight;
		canvas.setFont(UiFont.font);
		if(self.centered){
			getTextRenderer().drawWhiteText(canvas, messageDialog.message, textX, 50, wrapWidth,
					areaHeight);
		}else{
			final int boxHeight = areaHeight - MessageDialog.lineHeightOffset;
			final int diyWrapWidth = wrapWidth;
			final String diyMessage = messageDialog.message;
			int x = textX + 3;
			
			final Graphics gg = canvas;
			final Font diyFont = UiFont.font;
			final int rowHeight = diyFont.getHeight();
			// Text narrower than the wrap width skips wrapping and is drawn as one centred line
			// below.
			if (diyFont.stringWidth(diyMessage) >= diyWrapWidth)
			{
				gg.setFont(diyFont);
				if (!MessageDialog.cachedText.equals(diyMessage))
				{
					final Vector<String> diyRows = new Vector<String>();
					int i = 0;
					int k = 0;
					int diyY = 0;
					boolean bForceBreakAtNextPos = false;

					// Measures the text from the row start diyY to each end k. Past the width, k
					// steps back one so the row ends before the overflowing character. A newline
					// at k forces a break and diyY skips over it.
					for (; k <= diyMessage.length(); ++k)
					{
						i = diyFont.stringWidth(diyMessage.substring(diyY, k));
						if (i > diyWrapWidth)
							--k;
						if (k < diyMessage.length())
							bForceBreakAtNextPos = diyMessage.substring(k, k + 1).equals("\n");
						if (i >= diyWrapWidth || bForceBreakAtNextPos){
							diyRows.addElement(diyMessage.substring(diyY, k));
							diyY = k;
						}
						if (bForceBreakAtNextPos)
							++diyY;
					}

					// After the loop k is length + 1, so k - 1 is the end of the message and this
					// adds the unfinished last row.
					if (i < diyWrapWidth && k > diyY + 1)
						diyRows.addElement(diyMessage.substring(diyY, k - 1));

					final String[] diyRowsArr = new String[diyRows.size()];
					diyRows.copyInto(diyRowsArr);
					MessageDialog.wrappedLines = diyRowsArr;
					MessageDialog.lineCount = diyRowsArr.length;
					MessageDialog.cachedText = diyMessage;
					MessageDialog.scrollOffset = 0;
				}
				gg.setClip(x, 30, diyWrapWidth, boxHeight);
				// scrollOffset is 0 for new text, so the first line starts a full box height down
				// and scrolls up into view.
				int nTextDrawBaseY = MessageDialog.scrollOffset + boxHeight;
				for (int i = 0; i < MessageDialog.lineCount; ++i)
				{
					// Only rows whose top lies from one row above the box to its bottom edge are
					// drawn.
					if (30 + i * (rowHeight + 1) + nTextDrawBaseY >= 30 - rowHeight && 30 + i * (rowHeight + 1) + nTextDrawBaseY <= 30 + boxHeight)
						gg.drawString(MessageDialog.wrappedLines[i], x, 30 + i * (rowHeight + 1) + nTextDrawBaseY, 20);
				}
				
				final int msgStringWidth = MessageDialog.lineCount * (rowHeight + 1);
				
				// long text scrolls upward, short text is centred vertically
		        if (msgStringWidth > boxHeight){
					// One pixel per paint; once the whole block is above the box top it restarts
					// from the bottom.
					--MessageDialog.scrollOffset;
					if (msgStringWidth + nTextDrawBaseY < 0)
						MessageDialog.scrollOffset = 0;
				}
				else {
					// Makes the base (boxHeight - total) / 2: box 50 with two rows of 13 gives
					// offset 12 - 50 = -38 and base 12. It is set after drawing, so centring shows
					// from the second paint.
					MessageDialog.scrollOffset = (boxHeight - MessageDialog.lineCount * (rowHeight + 1)) / 2 - boxHeight;
				}
				// Resets the clip to the full 176x208 screen.
				gg.setClip(0, 0, 176, 208);

			}else{
				gg.drawString(diyMessage, x + diyWrapWidth / 2 - diyFont.stringWidth(diyMessage) / 2, 30 + boxHeight / 2 - rowHeight / 2, 20);
			}
		}
		
		final int[] w = { 60, 160 };
		final int[] h = { 160, 160 };
		final Graphics cg2 = g;
		final MessageDialog messageDialog2 = self;
		w[0] = 50;
		h[0] = 120;
		w[1] = 120;
		h[1] = 120;
		// The lower half of optionsImage is drawn behind the focused option; the upper half holds
		// the option graphics in quarter-width slices.
		if (messageDialog2.state == 1) {
			Gfx.drawImageClipped(cg2, w[1], h[1], messageDialog2.optionsImage, 0, messageDialog2.optionsImage.getHeight() / 2,
					messageDialog2.optionsImage.getWidth(), messageDialog2.optionsImage.getHeight() / 2, 0x14);
			if (messageDialog2.leftButtonText != null){
				Gfx.drawImageClipped(cg2, w[0], h[0], messageDialog2.optionsImage, messageDialog2.optionsImage.getWidth() / 4 << 1, 0,
						messageDialog2.optionsImage.getWidth() / 4, messageDialog2.optionsImage.getHeight() / 2, 0x18);
			}
			Gfx.drawImageClipped(cg2, w[1], h[1], messageDialog2.optionsImage, messageDialog2.optionsImage.getWidth() / 4, 0,
					messageDialog2.optionsImage.getWidth() / 4, messageDialog2.optionsImage.getHeight() / 2, 0x18);
		}else{
			final Image optionsImage = messageDialog2.optionsImage;
			Gfx.drawImageClipped(cg2, w[0], h[0], optionsImage, 0, messageDialog2.optionsImage.getHeight() / 2, messageDialog2.optionsImage.getWidth(),
					optionsImage.getHeight() / 2, 0x14);
			Gfx.drawImageClipped(cg2, w[0], h[0], messageDialog2.optionsImage, messageDialog2.optionsImage.getWidth() / 4, 0,
					messageDialog2.optionsImage.getWidth() / 4, messageDialog2.optionsImage.getHeight() / 2, 0x18);
			Gfx.drawImageClipped(cg2, w[1], h[1], messageDialog2.optionsImage, messageDialog2.optionsImage.getWidth() / 4 << 1, 0,
					messageDialog2.optionsImage.getWidth() / 4, messageDialog2.optionsImage.getHeight() / 2, 0x18);
		}
		// Later checks override earlier ones, so 0x10 beats 0x4, which beats 0x1, as handleKey
		// reports them.
		if ((messageDialog2.buttons & 0x1) == 0x1) messageDialog2.rightButtonText = "确定";
		messageDialog2.leftButtonText = (messageDialog2.buttons & 0x8) == 0x8 ? "是" : null;
		if ((messageDialog2.buttons & 0x4) == 0x4) messageDialog2.rightButtonText = "返回";
		if ((messageDialog2.buttons & 0x10) == 0x10) messageDialog2.rightButtonText = "否";
		cg2.setColor(0xffffff);
		if (messageDialog2.leftButtonText != null){
			getTextRenderer().drawShadowText(cg2, messageDialog2.leftButtonText, w[0] + 5, h[0], 20, 0, 0xffffff);
		}
		if (messageDialog2.rightButtonText != null){
			getTextRenderer().drawShadowText(cg2, messageDialog2.rightButtonText, w[1] + 5, h[1], 20, 0, 0xffffff);
		}
		return true;
	}

	/**
	 * A visible dialog consumes every key and returns true. -5 and the 5 key select the
	 * focused option.
	 */
	public final boolean handleKey(int key)
	{
		if (!visible) {
			return false;
		}
		switch (key) {
			case -5:
			case Canvas.KEY_NUM5:
			{
				// With the left option focused, or no left option shown, select goes to
				// confirmDefault; otherwise the right option reports 16, 4 or 2, in that priority.
				if (state == 0 || leftButtonText == null) {
					visible = !confirmDefault();
					break;
				}
				boolean called;
				if ((buttons & 0x10) == 0x10) {
					listener.onDialogResult(dialogId, 16);
					called = true;
				}else if ((buttons & 0x4) == 0x4) {
					listener.onDialogResult(dialogId, 4);
					called = true;
				}else if ((buttons & 0x2) == 0x2) {
					listener.onDialogResult(dialogId, 2);
					called = true;
				}else {
					called = false;
				}
				// The dialog stays open when the mask has none of these bits, so no result was
				// sent.
				visible = !called;
				break;
			}
			case -4:
				state = 1;
				break;
			case -3:
				// Focus moves left only while a left label exists, so a single-option dialog keeps
				// focus on the right.
				if (leftButtonText != null)
					state = 0;
				break;
		}
		return true;
	}

	/**
	 * Both 0x8 and 0x1 report 8. The return value tells handleKey whether a result was sent and
	 * the dialog should hide.
	 */
	private boolean confirmDefault() {
		if ((buttons & 0x8) == 0x8) {
			listener.onDialogResult(dialogId, 8);
			return true;
		}
		if ((buttons & 0x1) == 0x1) {
			listener.onDialogResult(dialogId, 8);
			return true;
		}
		return false;
	}
}
