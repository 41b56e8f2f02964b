/*
 * Story intro built from CG sprites and two caption tables: paint both draws the sequence and
 * advances it. reset, run on the thread setScreen starts, waits out the loading screen and then
 * moves to the scrolling text. Either the end of the scroll or the -7 key replaces this screen
 * with a new BattleScreen through GameCanvas.instance.setScreen. The Callback methods map the two
 * CG animation files to their PNG parts for SpriteLoader.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro sequence driven by super.state: 0 paints through super.loadingScreen, 1 plays two CG stages
 * with fading captions, 2 scrolls the story text and then opens BattleScreen. Timing uses
 * super.tickCount, which GameCanvas increments once per loop tick.
 */
public final class IntroScreen extends Drawable implements DialogListener, Callback {

	private MessageDialog touchTarget;
	private MovableSprite[] sprites;
	private int stage;
	private int lineIndex;
	private int fadeTimer;
	private boolean finished;
	/**
	 * scrollOffset, lastText, wrappedLines and lineCount are static, so the wrapped text and
	 * scroll position are shared by all instances. Wrapping reruns only when the text differs from
	 * lastText.
	 */
	private static int scrollOffset;
	private static String lastText;
	private static String[] wrappedLines;
	private static int lineCount;
	private static final String[][] introTexts;

	public IntroScreen() {
		sprites = new MovableSprite[2];
		finished = false;
	}

	static {
		lastText = "";
		// At most 100 wrapped lines fit.
		wrappedLines = new String[100];
		introTexts = new String[][] { { "这是人类历史上最伟大的一次远征", "东方人征服欧洲大陆" }, { "纵马驰骋，快意恩仇", "20万铁骑踏平5000万平方公里", "和成吉思汗一起征服世界吧！" } };
	}

	public final void paint(final Graphics graphics) {
		// fadeTimer counts paints, not ticks, and restarts at each new caption line.
		++this.fadeTimer;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		switch (super.state) {
		case 0: {
			super.loadingScreen.paint(graphics);
			return;
		}
		case 1: {
			this.sprites[this.stage].paintParts(graphics);
			// The sprite is painted on every paint, but its frame advances only on even ticks.
			if (super.tickCount % 2 == 0) {
				this.sprites[this.stage].advance();
			}
			if (this.stage == 0) {
				drawFadeIn(graphics, 14, 4, 14, super.tickCount);
				// Stage 0 lasts 32 ticks (fade window 14 + 4 + 14); setState(1) zeroes tickCount
				// and lineIndex before the caption below is drawn.
				if (super.tickCount >= 32) {
					++this.stage;
					this.setState(1);
				}
				graphics.setColor(16777215);
				Gfx.drawText(graphics, 0, 240, 176, 80, IntroScreen.introTexts[this.stage][this.lineIndex]);
				// A new caption line every 16 ticks, so each stage needs at least
				// tickCount / 16 + 1 lines: two for 32 ticks, three for 48.
				if (super.tickCount != 0 && super.tickCount % 16 == 0) {
					++this.lineIndex;
					this.fadeTimer = 0;
				}
				// drawLineFade example: fadeTimer 3 gives alpha 128, 8 gives 0 and 13 gives 127.
				drawLineFade(graphics, 6, 4, 6, this.fadeTimer);
			} else if (this.stage == 1) {
				drawFadeIn(graphics, 21, 6, 21, super.tickCount);
				// Stage 1 lasts 48 ticks (21 + 6 + 21). The move to state 2 does not zero
				// tickCount.
				if (super.tickCount >= 48) {
					this.setState(2);
				}
				graphics.setColor(16777215);
				Gfx.drawText(graphics, 0, 240, 176, 80, IntroScreen.introTexts[this.stage][this.lineIndex]);
				if (super.tickCount != 0 && super.tickCount % 16 == 0) {
					++this.lineIndex;
					this.fadeTimer = 0;
				}
				drawLineFade(graphics, 6, 4, 6, this.fadeTimer);
			}
			graphics.setColor(16777215);
			TextUtil.drawStringColor(graphics, "跳过", 176, 208, 40);
			return;
		}
		case 2: {
			final int n = 170;
			final int n2 = 20;
			final int n3 = 10;
			final String text = "公元1219年，成吉思汗率领大将哲别、郭靖还有女儿华筝公主等人，集结20万蒙古铁骑，准备与花剌子模国为首的西亚军团决一死战。\n\n作为曾经的世界征服者，花剌子模国国王摩诃末和他的儿子扎兰丁，面对成吉思汗的军队，依仗自己兵多将广，不退反进……\n\n一场惊天动地的世界大战即将打响。";
			// finished is set on the paint where the text has scrolled off the top, so the paint
			// after that opens BattleScreen.
			if (this.finished) {
				final BattleScreen instance = new BattleScreen();
				GameCanvas.instance.setScreen(instance);
			} else {
				boolean b;
				final int n4 = 1;
				final String s = text;
				final int n5 = n;
				final int n6 = 156;
				final int n7 = n2;
				final int n8 = n3;
				final Graphics graphics2 = graphics;
				final Font font = UiFont.font;
				final int height = font.getHeight();
				// Text narrower than 156 pixels is drawn once, centered, and never marks the
				// scroll finished.
				if (font.stringWidth(s) < n6) {
					graphics2.drawString(s, n8 + n6 / 2, n7 + n5 / 2, 17);
					b = false;
				} else {
					graphics2.setFont(font);
					// Wrapping grows the substring j..i one character at a time. Once it is wider
					// than 156, i steps back one so the line ends at the last character that fit.
					// A newline also ends a line, and j is moved past it so it is not drawn.
					if (!IntroScreen.lastText.equals(s)) {
						IntroScreen.scrollOffset = 0;
						int stringWidth = 0;
						boolean b2 = false;
						int i = 0;
						int j = 0;
						int n9 = 0;
						for (; i <= s.length(); ++i) {
							if ((stringWidth = UiFont.font.stringWidth(s.substring(j, i))) > n6) {
								--i;
							}
							if (i < s.length()) {
								b2 = s.substring(i, i + 1).equals("\n");
							}
							if (stringWidth >= n6 || b2) {
								IntroScreen.wrappedLines[n9] = s.substring(j, i);
								j = i;
								++n9;
							}
							if (b2) {
								++j;
							}
						}
						// The loop leaves i at length + 1, so i - 1 is the end of the string. The
						// remaining tail is kept only if it holds at least one character.
						if (stringWidth < n6 && i > j + n4) {
							IntroScreen.wrappedLines[n9] = s.substring(j, i - 1);
							++n9;
						}
						IntroScreen.lineCount = n9;
						IntroScreen.lastText = s;
					}
					graphics2.setClip(n8, n7, n6, n5);
					// Line k is drawn at y = 20 + k*(height+1) + scrollOffset + 170. With offset 0
					// the first line starts at the clip's bottom edge, and each paint moves the
					// whole block up one pixel.
					final int n10 = IntroScreen.scrollOffset + n5;
					for (int k = 0; k < IntroScreen.lineCount; ++k) {
						if (n7 + k * (height + 1) + n10 >= n7 - height && n7 + k * (height + 1) + n10 <= n7 + n5) {
							// Brightness depends on the distance d from the clip's middle at y
							// 105, with d capped at 85. The value 512 - d*512/85 clamps to 255 up
							// to d 42; d 50 gives 211 and d 85 gives 0. Lines are therefore white
							// through the middle and fade toward the black background at the
							// edges, with the same value used for red, green and blue.
							int minOffset = Math.abs(n7 + k * (height + 1) + n10 - (n7 + n5 / 2));
							final int n11 = n5 / 2;
							if (minOffset > n11) {
								minOffset = n11;
							}
							int minOffset2;
							if ((minOffset2 = 512 - minOffset * 512 / n11) >= 255) {
								minOffset2 = 255;
							}
							graphics2.setColor((minOffset2 << 16) + (minOffset2 << 8) + minOffset2);
							graphics2.drawString(IntroScreen.wrappedLines[k], n8, n7 + k * (height + 1) + n10, 20);
						}
					}
					--IntroScreen.scrollOffset;
					// The scroll ends once the whole block is above the clip's top. scrollOffset
					// goes back to 0 for a later run.
					if (IntroScreen.lineCount * (height + 1) + n10 < 0) {
						IntroScreen.scrollOffset = 0;
						b = true;
					} else {
						graphics2.setClip(0, 0, 176, 208);
						b = false;
					}
				}
				this.finished = b;
			}
			graphics.setColor(16777215);
			TextUtil.drawStringColor(graphics, "跳过", 176, 208, 40);
			break;
		}
		}
	}

	/**
	 * Alpha falls from 255 to 0 over the first n ticks, stays 0 for n2 ticks, then climbs back
	 * over the next n3 ticks, scaled by n (both callers pass n equal to n3); beyond that it is 0.
	 * Example with 14, 4, 14: tick 7 gives 128 and tick 25 gives 127.
	 */
	private static void drawFadeIn(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		int alpha = 0;
		if (n4 <= n) {
			alpha = 255 - n4 * 255 / n;
		} else if (n4 <= n + n2) {
			alpha = 0;
		} else if (n4 <= n + n2 + n3) {
			alpha = (n4 - n - n2) * 255 / n;
		}
		Gfx.fillAlphaBand(graphics, 0, 0, 176, 240, alpha);
	}

	/**
	 * Uses the same curve as drawFadeIn but with fixed bounds 6, 4, 6, the values both callers
	 * pass. It is applied to the caption band rather than the picture area.
	 */
	private static void drawLineFade(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		int alpha = 0;
		if (n4 <= 6) {
			alpha = 255 - n4 * 255 / 6;
		} else if (n4 <= 10) {
			alpha = 0;
		} else if (n4 <= 16) {
			alpha = (n4 - 6 - 4) * 255 / 6;
		}
		Gfx.fillAlphaBand(graphics, 0, 240, 176, 80, alpha);
	}

	/**
	 * In state 0 any key goes to super.loadingScreen.resetForNextTip. In states 1 and 2 only -7
	 * skips straight to BattleScreen. Every path returns false.
	 */
	final boolean handleKey(final int n) {
		switch (super.state) {
		case 0: {
			super.loadingScreen.resetForNextTip();
			break;
		}
		case 1:
		case 2: {
			if (n == -7) {
				final BattleScreen instance = new BattleScreen();
				GameCanvas.instance.setScreen(instance);
			}
			return false;
		}
		}
		return false;
	}

	public final void update() {
	}

	/**
	 * Runs on the separate thread that setScreen starts. It paints once, waits one second, then
	 * waits for super.loadingScreen.busy to clear before showing the story text.
	 */
	public final void reset() {
		super.loadingScreen.ready = false;
		super.loadingScreen.setTargetProgress(20);
		// The forced repaint and serviceRepaints draw the loading screen at progress 20 before
		// this thread sleeps.
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
		try {
			Thread.yield();
			Thread.sleep(1000L);
			Thread.yield();
			super.loadingScreen.setTargetProgress(100);
			// Polls every 100 ms; state 2 is not set until busy clears.
			while (super.loadingScreen.busy) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.setState(2);
	}

	public final void release() {
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = null;
		}
		MusicPlayer.getInstance().stop();
	}

	/**
	 * Only state 1 restarts tickCount, lineIndex and fadeTimer, so state 2 inherits the running
	 * tickCount.
	 */
	private void setState(final int state) {
		switch (state) {
		case 1: {
			super.tickCount = 0;
			this.lineIndex = 0;
			this.fadeTimer = 0;
			break;
		}
		}
		super.state = state;
	}

	@Override
	final boolean handlePointer(final int n, final int n2) {
		// Taps are accepted but do nothing. Taps in the soft-key band still reach handleKey,
		// because GameCanvas turns them into keys -6 and -7.
		return true;
	}

	public final void onDialogResult(final int dialogId, final int button) {
		this.touchTarget = null;
	}

	/**
	 * Maps an animation file and part index to its PNG. Any other file or index gives null, which
	 * is passed on to SpriteLoader.
	 */
	private static String resolveCgPath(final String s, final int n) {
		String s2 = null;
		if (s.equals("/OpenCG0.anu")) {
			switch (n) {
			case 0: {
				s2 = "/CG_history0.png";
				break;
			}
			case 1: {
				s2 = "/CG_Arrow.png";
				break;
			}
			}
		} else if (s.equals("/OpenCG1.anu")) {
			switch (n) {
			case 0: {
				s2 = "/CG_fire.png";
				break;
			}
			case 1: {
				s2 = "/CG_history3.png";
				break;
			}
			}
		}
		return s2;
	}

	@Override
	public final Image[] loadImages(final String s, final int n, final int n2) {
		return SpriteLoader.loadImages(resolveCgPath(s, n));
	}

	@Override
	public final Image[] loadImageGrid(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		return SpriteLoader.cropImages(resolveCgPath(s, n), n2, n3, n4, n5);
	}
}
