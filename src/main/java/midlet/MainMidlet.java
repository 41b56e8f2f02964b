/*
 * Builds the game on construction: it runs the canvas on its own thread, then sets it as the
 * shared instance, gives it a sound-setting screen and shows it.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundSettingScreen;

public class MainMidlet extends MIDlet {
	private Display display = Display.getDisplay(this);
	private GameCanvas gameCanvas = new GameCanvas(this);

	public MainMidlet() {
		gameCanvas.runMode = 0;
		Thread boot = new Thread(gameCanvas);
		boot.start();
		Thread.yield();

		try {
			// The thread gets a 100 ms head start before GameCanvas.instance is set, and an
			// interrupted sleep is ignored.
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		GameCanvas.instance = gameCanvas;
		gameCanvas.setScreen(new SoundSettingScreen());
		display.setCurrent(gameCanvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
