/*
 * A daemon watcher samples the running game every 10 ms while Phone.toPlay drives it to play at
 * stage 1. It appends each new BattleScreen state to states and keeps the highest loading progress
 * seen. The test then checks that the bar reached 100 and that the states came in exactly the
 * expected order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: loading to 100%, camera tour, story, mission briefing, banner, play (stage 1). */
public class BattleStartTest {
	private static final StringBuffer states = new StringBuffer();
	private static int progress;

	@Test
	public void passesThroughTheStartOfABattle() throws Exception {
		Thread watch = new Thread() {
			public void run() {
				int last = -1;
				while (true) {
					try {
						// Phone.screen is asked only once GameCanvas exists; any exception ends
						// the watcher quietly.
						Drawable screen = GameCanvas.instance == null ? null : Phone.screen();
						if (screen instanceof BattleScreen && screen.state != last) {
							last = screen.state;
							states.append(' ').append(last);
						}
						LoadingScreen loading = Drawable.loadingScreen;
						if (loading != null) {
							progress = Math.max(progress, Phone.field(LoadingScreen.class, "progress").getInt(loading));
						}
						Thread.sleep(10);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
		Phone.toPlay(1);
		assertEquals(100, progress);
		// 0 loading, 12 camera tour, 10 story, 7 mission briefing, 6 banner, 1 play
		assertEquals(" 0 12 10 7 6 1", states.toString());
	}
}
