package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundSettingScreen;

public class MainMidlet extends MIDlet {
	private Display display = Display.getDisplay(this);
	private GameCanvas gameLoop = new GameCanvas(this);

	public MainMidlet() {
		GameCanvas canvas = gameLoop;
		canvas.runMode = 0;
		Thread boot = new Thread(canvas);
		boot.start();
		Thread.yield();

		// A short pause lets the started canvas thread run before instance, the first screen and
		// the display are set.
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		GameCanvas.instance = gameLoop;
		SoundSettingScreen intro = new SoundSettingScreen();
		gameLoop.setScreen(intro);
		display.setCurrent(gameLoop);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
