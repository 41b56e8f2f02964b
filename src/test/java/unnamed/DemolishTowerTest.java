/*
 * Builds a tower beside the start and opens its panel with -5 (state 9). -3 and -5 choose option
 * 1, whose dialog must quote half of type 0's level-0 cost. -3 and -5 then answer 是. The tower
 * list empties asynchronously, so the test waits before checking the tile and the refund.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 15: -5 on a tower, option 1, 是: the tower goes and half its value comes back. */
public class DemolishTowerTest {

	@Test
	public void demolishesAndRefundsHalf() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		Tower tower = Phone.buildBesideStart();
		int money = GameManager.money;
		Phone.press(-5);
		assertEquals(9, battle.state);
		UpgradeScreen panel = GameManager.instance.upgradeScreen;
		Phone.press(-3);
		Phone.press(-5);
		// Integer division: an odd cost rounds the refund down.
		int refund = Tower.levelData[0][Tower.dataOffsetCost] / 2;
		assertEquals("您将获得" + refund + "个金币，是否拆除？", Phone.field(MessageDialog.class, "message").get(panel.popup));
		Phone.press(-3);
		Phone.press(-5);
		assertEquals(1, battle.state);
		Phone.waitUntil("the tower to go", 2000, new Phone.Condition() {
			public boolean met() {
				return GameManager.instance.towers.count == 0;
			}
		});
		assertNull(TileMap.findUnitAtCursor());
		assertEquals(money + refund, GameManager.money);
	}
}
