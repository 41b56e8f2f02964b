/*
 * Test harness that boots the game in headless MicroEmulator inside the test JVM and then drives
 * it only by handing key codes to GameCanvas. It reads private game fields through reflection.
 * start copies System.err into an in-memory log that tests later search for exceptions. toMenu,
 * toPlay, continueCampaign and the build helpers chain press with waitFor or waitUntil, polling
 * the current screen's state instead of sleeping for fixed times. Every helper assumes start has
 * already run in this JVM, so GameCanvas.instance and GameManager.instance are live.
 */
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
	/**
	 * Holds everything written to System.err since start; emulator threads write to it while the
	 * test thread reads it, so every access locks on it.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static void start() throws Exception {
		final PrintStream err = System.err;
		// Each byte still goes to the previous err stream and is also copied into log; the
		// PrintStream is built with autoflush on.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
		// The system class loader makes the midlet run on the same classes the tests load, so the
		// static fields the tests read and set are the running game's own.
		Headless.main(new String[] { "--appclassloader", "system", "midlet.MainMidlet" });
		long end = System.currentTimeMillis() + 10000;
		// Headless.main returns before the game is ready, so this polls every 50 ms, for up to ten
		// seconds, until the canvas exists and shows a screen.
		while (GameCanvas.instance == null || screen() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("MainMidlet did not show a screen");
			}
			Thread.sleep(50);
		}
	}

	/** Starts the game and goes from the logo and the volume prompt (volume 0) to the main menu. */
	static MenuScreen toMenu() throws Exception {
		start();
		// The first screen is the volume prompt; its state 1 means the logo is over and the prompt
		// takes -5 with the volume left unchanged.
		final SoundSettingScreen prompt = (SoundSettingScreen) waitFor(SoundSettingScreen.class, 5000);
		waitUntil("the volume prompt", 8000, new Condition() {
			public boolean met() {
				return prompt.state == 1;
			}
		});
		press(-5);
		final Drawable title = waitFor(CharacterSelectScreen.class, 5000);
		waitUntil("the title screen", 8000, new Condition() {
			public boolean met() {
				return title.state == 2;
			}
		});
		press(-5);
		final MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class, 5000);
		waitUntil("the main menu", 8000, new Condition() {
			public boolean met() {
				return menu.state == 1;
			}
		});
		return menu;
	}

	/**
	 * Saves the stage, continues the campaign from the menu and goes through the battle's start
	 * (loading, camera tour, story, mission briefing; on stage 0 the key layout, and 否 to the
	 * tutorial) until play runs.
	 */
	static BattleScreen toPlay(int stage) throws Exception {
		toMenu();
		// The record store is opened and the wanted stage saved before continuing, so the campaign
		// resumes on that stage.
		GameManager.initRecordStore();
		GameManager.saveStage(stage);
		final BattleScreen battle = continueCampaign();
		long end = System.currentTimeMillis() + 60000;
		// Loops until play runs (state 1) and no tutorial is active, except one at stage 99, which
		// counts as finished. Each pass presses the key that moves the current state on: -5 in
		// states 0 and 10, -6 in 7 and 14. In 13 it presses -4 first if the tutorial shows a
		// popup, then -5. Any other state is left to run by itself, and the 300 ms sleep lets the
		// screen react before the state is read again.
		while (battle.state != 1 || GameManager.instance.tutorial != null && GameManager.instance.tutorial.stage != 99) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the battle did not start, state " + battle.state);
			}
			switch (battle.state) {
			case 0:
			case 10:
				press(-5);
				break;
			case 7:
			case 14:
				press(-6);
				break;
			case 13:
				TutorialScreen tutorial = GameManager.instance.tutorial;
				if (tutorial != null && tutorial.stage != 99) {
					if (field(TutorialScreen.class, "popup").get(tutorial) != null) {
						press(-4);
					}
					press(-5);
				}
				break;
			}
			Thread.sleep(300);
		}
		return battle;
	}

	/** From the main menu: campaign, 继续游戏; returns the battle that opens. */
	static BattleScreen continueCampaign() throws Exception {
		press(-5);
		press(-2);
		press(-5);
		return (BattleScreen) waitFor(BattleScreen.class, 5000);
	}

	/** In play: builds the carousel's first tower one tile right of the start cursor. */
	static Tower buildBesideStart() throws Exception {
		// One -4, then three -5 presses; the tower is then looked up under the cursor, and null
		// means no tower was built there.
		press(-4);
		press(-5);
		press(-5);
		press(-5);
		Tower tower = TileMap.findUnitAtCursor();
		if (tower == null) {
			throw new AssertionError("no tower was built");
		}
		return tower;
	}

	/** In play: moves the cursor down-right to the path, then one step back beside it. */
	static void toPathSide() throws Exception {
		TileMap map = GameManager.instance.stageMap;
		int[] tile;
		// Steps with -4 until the cursor's tile is no longer terrain 1, then one -3 steps back
		// onto the last terrain-1 tile.
		do {
			press(-4);
			tile = map.getCursorTile();
		} while (map.getTerrain(tile[0], tile[1]) == 1);
		press(-3);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitUntil(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before any sleep, so one that is already met returns at once; an
		// exception thrown by the condition ends the wait with that exception.
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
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
		// keyPressed only stores the key in pendingKey, and the frame loop sets it back to 0 once
		// the key reaches the screen. The method waits for that for up to five seconds, without
		// failing on timeout, then sleeps 150 ms more so the screen has acted before the caller
		// reads its state.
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
		// screen() is read again for the error text and for the result, so the returned object is
		// whatever is shown at that moment.
		while (!type.isInstance(screen())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + type.getName() + " but the screen is " + screen());
			}
			Thread.sleep(50);
		}
		return screen();
	}

	private static Field field(String name) throws Exception {
		return field(GameCanvas.class, name);
	}

	static Field field(Class type, String name) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones;
		// setAccessible lets tests read and write private fields.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
