/*
 * Reads the static selectedItem and extendedMode by reflection while pressing keys. The main rows
 * are 0 to 4 and wrap both ways. -5 on row 0 switches to the campaign rows, numbered 5 to 7, which
 * wrap among themselves. 返回 drops back to row 0 in state 1 on the same screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: five rows (campaign, zombie mode, help, about, exit); -1/-2 move and wrap, -5 on the
 * campaign opens its rows (新游戏, 继续游戏, 返回), which wrap too, and 返回 comes back.
 */
public class MenuTest {

	@Test
	public void upAndDownWrapAndSelectOpensTheCampaign() throws Exception {
		MenuScreen menu = Phone.toMenu();
		assertEquals(0, row());
		Phone.press(-1);
		assertEquals("up from the first row wraps to exit", 4, row());
		Phone.press(-2);
		assertEquals("down from exit wraps to the campaign", 0, row());
		Phone.press(-2);
		Phone.press(-2);
		assertEquals(2, row());
		// Two ups return to row 0 so that -5 opens the campaign.
		Phone.press(-1);
		Phone.press(-1);
		Phone.press(-5);
		assertTrue("the campaign rows", extended());
		assertEquals("新游戏", 5, row());
		Phone.press(-1);
		assertEquals("返回 (wrapped)", 7, row());
		// From 7 the first down wraps to 5 and the second reaches 6.
		Phone.press(-2);
		Phone.press(-2);
		assertEquals("继续游戏", 6, row());
		Phone.press(-2);
		Phone.press(-5);
		assertFalse("返回 leaves the campaign rows", extended());
		assertEquals(0, row());
		assertEquals(1, menu.state);
		assertSame(menu, Phone.screen());
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}

	private static int row() throws Exception {
		// Both fields are static, hence the null target.
		return Phone.field(MenuScreen.class, "selectedItem").getInt(null);
	}

	private static boolean extended() throws Exception {
		return Phone.field(MenuScreen.class, "extendedMode").getBoolean(null);
	}
}
