/*
 * -1 wraps from row 0 to the exit row and -5 asks the question (state 2). -7 (否) must return to
 * state 1 with the MIDlet still alive and current. A second -5 asks again, and -6 (是) must destroy
 * the MIDlet and remove it from the emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: menu row 4 asks whether to quit; 否 (-7) stays, 是 (-6) ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		MenuScreen menu = Phone.toMenu();
		MIDlet midlet = GameCanvas.instance.midlet;
		Phone.press(-1);
		Phone.press(-5);
		assertEquals("the exit question", 2, menu.state);
		Phone.press(-7);
		assertEquals("否 goes back to the menu", 1, menu.state);
		assertFalse(destroyed(midlet));
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		Phone.press(-5);
		assertEquals(2, menu.state);
		Phone.press(-6);
		assertTrue("是 calls notifyDestroyed", destroyed(midlet));
		assertNotSame("the emulator no longer runs the game", midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static boolean destroyed(MIDlet midlet) throws Exception {
		// Reads the MIDlet's private destroyed flag by reflection.
		return Phone.field(MIDlet.class, "destroyed").getBoolean(midlet);
	}
}
