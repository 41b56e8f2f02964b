/*
 * Runs the game's one active screen: a thread in run() with runMode 0 loops forever. Each pass
 * takes the latest key or tap stored by the input callbacks and hands it to the screen under
 * screenLock, calls update, repaints and paces the tick to about 70 ms. setScreen swaps the screen
 * under the same lock, releases the old one, and starts another thread with runMode 1 that only
 * calls the new screen's reset. showNotify moves gameState from 1 to 2, which shows a fixed notice
 * until key -5 sets it back to 0.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import midlet.MainMidlet;

public final class GameCanvas extends FullCanvas implements Runnable {

	private Drawable screen;
	public static GameCanvas instance;
	/**
	 * Only the latest key is kept, and 0 means none. A press or repeat overwrites a key the loop
	 * has not yet consumed.
	 */
	private int pendingKey;
	/**
	 * -1 in either coordinate means no tap is waiting.
	 */
	private int pointerX = -1;
	private int pointerY = -1;
	MainMidlet midlet;
	private boolean paused = false;
	private boolean flushEachFrame = true;
	private boolean switching = false;
	// Held while a screen is switched, painted or handed its keys and tick, so a released screen
	// is no longer in use.
	private final Object screenLock = new Object();
	public int runMode;
	public TextUtil textRenderer;
	private int gameState;
	private int frameTime;
	public boolean quitRequested = false;

	public GameCanvas(final MainMidlet midlet) {
		this.flushEachFrame = false;
		this.midlet = midlet;
		this.textRenderer = new TextUtil();
	}

	public static GameCanvas getInstance() {
		return GameCanvas.instance;
	}

	protected final void paint(final Graphics graphics) {
		// In gameState 2 the screen is not painted at all; a fixed notice on black replaces it
		// until the loop sees key -5.
		if (this.gameState == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(-1);
			Gfx.drawWrappedText(graphics, 0, 0, 176, 208, "通信结束后，请按中键返回游戏", 20);
		} else {
			graphics.setFont(UiFont.font);
			try {
				synchronized (this.screenLock) {
					if (this.screen != null) {
						this.screen.paint(graphics);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			graphics.setColor(-1);
		}
	}

	protected final void keyRepeated(final int keyCode) {
		this.pendingKey = keyCode;
	}

	protected final void keyPressed(final int keyCode) {
		this.pendingKey = keyCode;
	}

	protected final void keyReleased(final int keyCode) {
	}

	/**
	 * Taps in the band at y 178 act as soft keys: the left 88 pixels give -6 and the right 88 give
	 * -7. Any other point is stored for the loop to pass to handlePointer.
	 */
	protected final void pointerPressed(final int x, final int y) {
		int softKey;
		if (Gfx.isInsideRect(x, y, 0, 178, 88, 30)) {
			softKey = -6;
		} else if (!Gfx.isInsideRect(x, y, 88, 178, 88, 30)) {
			this.pointerX = x;
			this.pointerY = y;
			return;
		} else {
			softKey = -7;
		}
		this.pendingKey = softKey;
	}

	@Override
	public final void run() {
		switch (this.runMode) {
		case 0: {
			while (true) {
				try {
					// Key -5 is consumed here while the notice shows and never reaches the screen.
					if (this.pendingKey == -5 && this.gameState == 2) {
						this.gameState = 0;
						this.pendingKey = 0;
					} else if (this.screen == null) {
						sleep(70);
					} else {
						final int frameStart = (int) System.currentTimeMillis();
						synchronized (this.screenLock) {
							if (this.pendingKey != 0) {
								// Taken before it is handled, so a key whose handling fails is not
								// handed over again on every tick.
								final int key = this.pendingKey;
								this.pendingKey = 0;
								this.screen.handleKey(key);
							}
							if (this.pointerX != -1 && this.pointerY != -1) {
								this.screen.handlePointer(this.pointerX, this.pointerY);
								this.pointerX = -1;
								this.pointerY = -1;
							}
							if (this.screen != null) {
								this.screen.update();
							}
						}
						final MusicPlayer music;
						// Every 100 ticks, restarts the current track if the player is neither
						// closed nor started.
						if (this.screen.tickCount % 100 == 0 && (music = MusicPlayer.getInstance()).player != null
								&& music.player.getState() > Player.CLOSED && music.player.getState() < Player.STARTED) {
							if (music.trackName != null) {
								music.play(music.trackName);
							}
						}
						repaint();
						// The constructor sets flushEachFrame to false, so repaint is only queued
						// and the loop does not wait for the paint to finish.
						if (this.flushEachFrame) {
							serviceRepaints();
						}
						++this.screen.tickCount;
						// Example: a tick taking 25 ms sleeps 45 ms. One taking 90 ms still sleeps
						// 1 ms so other threads get to run.
						this.frameTime = (int) System.currentTimeMillis() - frameStart;
						if (this.frameTime < 70) {
							sleep(70 - this.frameTime);
						} else {
							sleep(1);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached only on a thread started by setScreen, so a slow reset blocks that thread and
		// not the looping one.
		case 1: {
			this.screen.reset();
		}
		default:
		}
	}

	public final void setScreen(final Drawable screen) {
		synchronized (this.screenLock) {
			this.switching = false;
			this.pendingKey = 0;
			final Drawable oldScreen = this.screen;
			this.screen = screen;
			if (oldScreen != null) {
				oldScreen.release();
			}
			// The new thread reads runMode when it reaches run, so the mode must be set before
			// start. The looping thread is unaffected because it never re-reads runMode once
			// inside case 0.
			this.runMode = 1;
			final Thread thread = new Thread(this);
			thread.start();
		}
	}

	private static void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	@Override
	public final void showNotify() {
		// Only a return from gameState 1 switches to the notice state.
		if (this.gameState == 1) {
			this.gameState = 2;
		}
	}

	@Override
	public final void hideNotify() {
	}
}
