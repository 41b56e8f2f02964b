package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts midlet.MainMidlet in MicroEmulator without a window, in this JVM, the way the game is
 * started, and presses its keys through GameCanvas as the emulator does.
 */
final class Phone {
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static void start() throws Exception {
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
		Headless.main(new String[] { "--appclassloader", "system", "midlet.MainMidlet" });
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.instance == null || screen() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("MainMidlet did not show a screen");
			}
			Thread.sleep(50);
		}
	}

	/** What the game and the emulator printed to System.err so far. */
	static String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	static Drawable screen() throws Exception {
		return (Drawable) field("screen").get(GameCanvas.instance);
	}

	/** Presses a key and waits until the frame loop has handed it to the screen. */
	static void press(int key) throws Exception {
		GameCanvas.instance.keyPressed(key);
		Field pending = field("pendingKey");
		long end = System.currentTimeMillis() + 5000;
		while (pending.getInt(GameCanvas.instance) != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(150);
	}

	/** Waits for a screen of the class to be shown, and returns it. */
	static Drawable waitFor(Class type, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!type.isInstance(screen())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + type.getName() + " but the screen is " + screen());
			}
			Thread.sleep(50);
		}
		return screen();
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
