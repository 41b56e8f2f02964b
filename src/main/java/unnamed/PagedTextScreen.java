/*
 * Wraps a string once, in the constructor, into at most 200 lines fitting beside a one-pixel
 * scroll bar. It then shows them through a 168 px window that pages by whole lines. paint draws
 * only the lines under the window at scrollY. handleKey moves scrollY and scrollIndex together by
 * one page, so the bar and the text agree.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged text viewer with a title, a line-wrapped body and a scroll bar; -7 returns to MenuScreen.
 */
public final class PagedTextScreen extends Drawable {

	private int bottomBarHeight;
	private int scrollBarWidth;
	private int textAreaHeight;
	private int textTop;
	private String[] lines;
	private int scrollY;
	private Font font;
	private int lineHeight;
	private int lineCount;
	private int scrollIndex;
	private String title;
	private int scrollStep;
	private boolean playMusic;

	public PagedTextScreen(final String title, final String s, final boolean playMusic) {
		this.bottomBarHeight = 20;
		this.scrollBarWidth = 1;
		this.textTop = 20;
		// 208 - 20 - 20 = 168 px of text area.
		this.textAreaHeight = 208 - this.bottomBarHeight - this.textTop;
		this.font = UiFont.font;
		this.lineHeight = this.font.getHeight();
		this.playMusic = playMusic;
		this.title = title;
		// At most 200 lines are kept; wrapping stops once the array is full.
		this.lines = new String[200];
		// Wrap width is the screen minus the scroll bar column: 176 - 1 = 175 px.
		final int n = 176 - this.scrollBarWidth;
		boolean b = false;
		final String[] lines = this.lines;
		int n2 = n;
		final String text = s;
		int n3 = 0;
		int i = 0;
		int j = 0;
		int stringWidth = 0;
		// j is where the current line starts and i where the candidate substring ends; each pass
		// grows the candidate by one character.
		while (true) {
			// Past the end, the remainder from j is the last line. i is one past the length, so i
			// - 1 is the end. For "ab" the loop ends with i = 3 and stores substring(0, 2).
			if (i > text.length() || i < 0) {
				if (stringWidth < n2 && i > j + 1) {
					lines[n3] = text.substring(j, i - 1);
					++n3;
				}
				break;
			}
			String s2 = text.substring(j, i);
			// Carriage returns are drawn as spaces.
			s2 = s2.replace('\r', ' ');
			if ((stringWidth = this.font.stringWidth(s2)) > n2) {
				// The last character pushed the line past the width, so it moves to the next line.
				--i;
				s2 = s2.substring(0, s2.length() - 1);
			}
			if (i < text.length()) {
				b = text.substring(i, i + 1).equals("\n");
			}
			// After the trim, stringWidth still holds the over-wide measure, so the trimmed line
			// is stored and the next line starts at the moved-back i.
			if (stringWidth >= n2 || b) {
				lines[n3] = s2;
				j = i;
				++n3;
			}
			// Skips the newline itself so it starts no line.
			if (b) {
				++j;
				++i;
			}
			if (n3 >= lines.length) {
				break;
			}
			++i;
		}
		this.lineCount = n3;
		// One page is the text area rounded down to whole lines: with a 16 px font, 168 / 16 = 10
		// lines, or 160 px.
		this.scrollStep = this.textAreaHeight / this.font.getHeight() * this.font.getHeight();
	}

	@Override
	final void paint(final Graphics graphics) {
		graphics.setFont(this.font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(6724095);
		graphics.drawString(this.title, 88, 0, 17);
		graphics.setColor(11184810);
		graphics.drawLine(0, this.textTop + this.textAreaHeight, 176, this.textTop + this.textAreaHeight);
		// The clip keeps partly visible lines inside the text area and off the scroll bar column
		// until it is reset for the footer.
		graphics.setClip(0, this.textTop, 176 - this.scrollBarWidth, this.textAreaHeight);
		for (int i = 0; i < this.lineCount; ++i) {
			// Draws only lines that intersect the visible window.
			if (i * this.lineHeight + this.lineHeight >= this.scrollY) {
				if (i * this.lineHeight > this.textAreaHeight + this.scrollY) {
					break;
				}
				graphics.setColor(16777215);
				graphics.drawString(this.lines[i], 0, this.textTop + i * this.lineHeight - this.scrollY, 20);
			}
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(11184810);
		graphics.drawLine(0, this.textTop + this.textAreaHeight, 176, this.textTop + this.textAreaHeight);
		graphics.setColor(6724095);
		graphics.drawString("返回", 176, 208, 40);
		// Page count for the scroll bar: total text height divided by the page step, rounded up.
		final int ceilDiv = Gfx.ceilDiv(this.lineCount * this.lineHeight, this.scrollStep);
		final int n = 176 - this.scrollBarWidth;
		final int textTop = this.textTop;
		final int scrollBarWidth = this.scrollBarWidth;
		final int n2 = 208 - this.textTop - this.bottomBarHeight;
		// The bar fills the right-hand column beside the 168 px text area, one step per page, with
		// scrollIndex marking the page shown.
		Gfx.drawScrollBar(graphics, n, textTop, scrollBarWidth, n2, ceilDiv, this.scrollIndex, 1);
	}

	@Override
	final boolean handleKey(final int n) {
		switch (n) {
		case -7: {
			final MenuScreen instance = new MenuScreen();
			GameCanvas.instance.setScreen(instance);
			break;
		}
		case -2: {
			// Pages down only while another page starts before the end of the text; scrollIndex
			// tracks the page shown.
			if (this.scrollY + this.scrollStep < this.lineCount * this.lineHeight) {
				// With 25 lines of 16 px (400 px) and a 160 px step, scrollY goes 0, 160, 320 and
				// stops, because 480 is not below 400. That gives scrollIndex 0 to 2, matching
				// ceilDiv(400, 160) = 3 pages.
				this.scrollY += this.scrollStep;
				++this.scrollIndex;
			}
			return true;
		}
		case -1: {
			// scrollY only ever moves in whole steps from 0, so paging up lands exactly back on 0.
			if (this.scrollY > 0) {
				this.scrollY -= this.scrollStep;
				--this.scrollIndex;
			}
			return true;
		}
		}
		return true;
	}

	@Override
	final boolean handlePointer(final int n, final int n2) {
		// Taps below mid-screen (104) page down, and taps above it page up.
		if (n2 > 104) {
			this.handleKey(-2);
		} else {
			this.handleKey(-1);
		}
		return true;
	}

	@Override
	final void update() {
	}

	@Override
	final void reset() {
		// Music plays only for screens built with playMusic true; update and release do nothing.
		if (this.playMusic) {
			MusicPlayer.getInstance().play("splash.mid");
		}
	}

	@Override
	final void release() {
	}

}
