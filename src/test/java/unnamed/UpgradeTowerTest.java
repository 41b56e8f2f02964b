/*
 * Upgrades a tower built beside the start through its panel and checks the price charged and the
 * level gained. It then checks the refusals for too little money and for the top level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: -5 on a tower, option 0: the next level's price is paid and the tower levels up; no money or top level: a message. */
public class UpgradeTowerTest {

	@Test
	public void paysAndLevelsUp() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final Tower tower = Phone.buildBesideStart();
		int money = GameManager.money;
		Phone.press(-5);
		assertEquals(9, battle.state);
		UpgradeScreen panel = GameManager.instance.upgradeScreen;
		Phone.press(-5);
		assertEquals(1, panel.mode);
		Phone.press(-5);
		assertEquals(1, battle.state);
		// levelData[0] is taken as the row of the tower that buildBesideStart places, and cost + 1
		// as the price of level 1.
		assertEquals(money - Tower.levelData[0][Tower.dataOffsetCost + 1], GameManager.money);
		assertEquals(2, tower.state);
		Phone.waitUntil("the upgrade", 10000, new Phone.Condition() {
			public boolean met() {
				return tower.level == 1 && tower.state != 2;
			}
		});
		// without the money for level 2 a message says so and nothing is paid
		GameManager.money = Tower.levelData[0][Tower.dataOffsetCost + 2] - 1;
		Phone.press(-5);
		panel = GameManager.instance.upgradeScreen;
		Phone.press(-5);
		Phone.press(-5);
		assertEquals("您的资金不足", Phone.field(MessageDialog.class, "message").get(panel.popup));
		assertEquals(Tower.levelData[0][Tower.dataOffsetCost + 2] - 1, GameManager.money);
		assertEquals(1, tower.level);
		// at the top level a message says so
		Phone.press(-5);
		Phone.press(-7);
		// Level 4 is set directly, so the next opening of the panel meets the top-level refusal.
		tower.level = 4;
		Phone.press(-5);
		assertEquals("这个建筑已经升到最高级了", Phone.field(MessageDialog.class, "message").get(panel.popup));
		assertEquals(0, panel.mode);
	}
}
