/*
 * Opens the build panel once for the whole class (state 2, play paused), then tests tower rules by
 * building Tower and Soldier objects directly on stage 1's map instead of through play. After each
 * test the tower and soldier lists are emptied and money is set back to 800, so every test starts
 * from the same field. Only the build panel test presses keys. Tiles are addressed by row and
 * column on a staggered grid, where the neighbour above or below shifts its column by the row's
 * parity.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tower placement and prices, and targeting, on stage 1 with the build panel open (play paused). */
public class TowerRulesTest {
	/**
	 * Shared by all tests and set once in openTheBuildPanel.
	 */
	private static BattleScreen battle;
	private static GameManager game;

	@BeforeClass
	public static void openTheBuildPanel() throws Exception {
		battle = Phone.toPlay(1);
		game = GameManager.instance;
		Phone.press(-5);
		assertEquals(2, battle.state);
	}

	@After
	public void clearTheField() {
		// Always removes the first item until none are left, since each removal changes the list.
		while (game.towers.count > 0) {
			game.towers.remove(game.towers.get(0));
		}
		while (game.soldiers.count > 0) {
			game.soldiers.remove(game.soldiers.get(0));
		}
		GameManager.money = 800;
	}

	@Test
	public void placementNeedsFreeBuildingGroundUnderTheWholeFootprint() {
		TileMap map = game.stageMap;
		// a building tile whose up-left neighbour is path
		int r = 2, c = 1;
		// Scans from row 2, column 1 for a terrain-1 tile whose up-left neighbour, at column c -
		// r%2 on the row above, is terrain 2 to 8; the column wraps before the last one. Example:
		// at r = 3, c = 4 the neighbour is row 2, column 3; at r = 2, c = 4 it is row 1, column 4.
		while (map.getTerrain(r, c) != 1 || map.getTerrain(r - 1, c - r % 2) < 2 || map.getTerrain(r - 1, c - r % 2) > 8) {
			if (++c == map.terrain[0].length - 1) {
				c = 1;
				r++;
			}
		}
		// Type 0 fits on the building tile but not on the path tile beside it.
		assertTrue(placeable(0, r, c));
		assertFalse(placeable(0, r - 1, c - r % 2));
		// 落雷塔 covers two tiles (TowerDefenseData.towerTileCounts): the second one is on the path
		assertFalse(placeable(3, r, c));
		stand(0, r, c);
		// The same tile is refused once a tower stands on it.
		assertFalse(placeable(0, r, c));
		clearTheField();
		// a tower standing just below blocks, unless it is an 弓箭塔 (type 0)
		stand(4, r + 1, c + (r + 1) % 2);
		assertFalse(placeable(0, r, c));
		clearTheField();
		stand(0, r + 1, c + (r + 1) % 2);
		assertTrue(placeable(0, r, c));
	}

	@Test
	public void buildPanelRefusesLockedTypesAndTooLittleMoney() throws Exception {
		byte[] unlocked = GameManager.loadSlot2();
		int locked = 0;
		// Finds the lowest type missing from the unlocked list. Whenever an entry equals the
		// candidate, the candidate goes up and the scan restarts at index 0 (i = -1 before i++).
		// The last byte, the count, is skipped. With types 0, 1 and 2 unlocked, the loop ends at
		// 3.
		for (int i = 0; i < unlocked.length - 1; i++) {
			if (unlocked[i] == locked) {
				locked++;
				i = -1;
			}
		}
		select(locked);
		Phone.press(-5);
		assertEquals("该建筑尚未激活。", panelMessage());
		// This -5 closes the message before the next step.
		Phone.press(-5);
		select(0);
		int price = Tower.levelData[0][Tower.dataOffsetCost];
		// At one less than the price, the refusal names both sums. With exactly the price, -5
		// moves on to state 3, and -7 then goes back to the panel.
		GameManager.money = price - 1;
		Phone.press(-5);
		assertEquals("金钱不足：需要" + price + "，您拥有" + (price - 1), panelMessage());
		Phone.press(-5);
		assertEquals(2, battle.state);
		GameManager.money = price;
		Phone.press(-5);
		assertEquals(3, battle.state);
		Phone.press(-7);
		assertEquals(2, battle.state);
	}

	@Test
	public void nearestStrongestAndWeakestSkipHiddenFarAndImmuneSoldiers() {
		int[] at = game.stageMap.startPoint;
		Tower tower = tower(0, at[0], at[1]);
		// A hidden soldier on the tower's own tile and one five columns away with 9999 health must
		// both be ignored, so each method chooses among near (200), strong (500) and weak (100).
		soldier(0, at[0], at[1], 1).spriteHidden = true;
		Soldier near = soldier(0, at[0], at[1] + 1, 200);
		Soldier strong = soldier(0, at[0] + 2, at[1] + 1, 500);
		Soldier weak = soldier(0, at[0], at[1] + 2, 100);
		soldier(0, at[0], at[1] + 5, 9999);
		tower.acquireNearestTarget();
		assertSame(near, tower.target);
		tower.target = null;
		tower.acquireStrongestTarget();
		assertSame(strong, tower.target);
		tower.target = null;
		tower.acquireWeakestTarget();
		assertSame(weak, tower.target);
		// nearest also skips what the tower cannot hurt: 投石车 against flying (mode 2)
		clearTheField();
		Tower catapult = tower(2, at[0], at[1]);
		// Type 2 does 0 damage against mode 2, so the nearer flying soldier is passed over for the
		// walking one.
		soldier(2, at[0], at[1] + 1, 100).mode = 2;
		assertEquals(0, Tower.levelData[2][Tower.dataOffsetModeDamage + 2]);
		Soldier walking = soldier(0, at[0], at[1] + 2, 100);
		catapult.acquireNearestTarget();
		assertSame(walking, catapult.target);
	}

	@Test
	public void towersWithManyTargetsTakeTheirKindOfSoldier() throws Exception {
		int[] at = game.stageMap.startPoint;
		Soldier seen = soldier(0, at[0], at[1] + 1, 100);
		// Two soldiers share a tile and one is hidden; the soldier five columns away is out of
		// range for all three towers.
		Soldier hidden = soldier(0, at[0], at[1] + 1, 100);
		hidden.spriteHidden = true;
		Soldier big = soldier(2, at[0], at[1] + 1, 100);
		soldier(0, at[0], at[1] + 5, 100);
		// 天龙图腾 the visible ones, 鹰眼塔 only the hidden, 火油塔 the visible but type 2
		assertEquals(Arrays.asList(new Soldier[] { seen, big }), targets(1, at));
		assertEquals(Arrays.asList(new Soldier[] { hidden }), targets(4, at));
		assertEquals(Arrays.asList(new Soldier[] { seen }), targets(5, at));
	}

	@Test
	public void aBulletTwoStepsRightOfAndOneBelowItsTargetArrives() throws Exception {
		int[] at = game.stageMap.startPoint;
		Tower tower = tower(0, at[0], at[1]);
		tower.level = 0;
		Soldier target = soldier(0, at[0], at[1] + 2, 100);
		// The bullet starts two speed steps right of and one below its target, so a single run
		// must set arrived.
		Bullet bullet = new Bullet(tower, target, 10);
		int speed = Tower.levelData[0][Tower.dataOffsetBulletSpeed];
		bullet.setX(target.getX() + 2 * speed);
		bullet.setY(target.getY() + speed);
		bullet.run();
		assertTrue(Phone.field(Bullet.class, "arrived").getBoolean(bullet));
	}

	@Test
	public void theCursorAndTheWalkersStopAtTheMapsEdges() {
		TileMap map = game.stageMap;
		int[] start = map.getCursorTile();
		// getNeighbor gives -1 for a step that leaves the map: direction 1 from the last column
		// and direction 2 from column 0.
		assertEquals("past the right edge", -1, map.getNeighbor(2, map.terrain[0].length - 1, 1));
		assertEquals("past the left edge", -1, map.getNeighbor(3, 0, 2));
		map.moveCursorTo(0, 5);
		map.handleKeyInput(-1);
		assertArrayEquals("up from the first row", new int[] { 0, 5 }, map.getCursorTile());
		map.moveCursorTo(3, 0);
		// The down-left key depends on KeySettingScreen.keyMode: -2 in mode 1, -3 otherwise.
		map.handleKeyInput(KeySettingScreen.keyMode == 1 ? -2 : -3);
		assertArrayEquals("down-left from the first column", new int[] { 3, 0 }, map.getCursorTile());
		// The cursor is put back where play left it, so later tests that read it start from there.
		map.moveCursorTo(start[0], start[1]);
	}

	private static List targets(int type, int[] at) throws Exception {
		Tower tower = tower(type, at[0], at[1]);
		tower.acquireNearestTarget();
		ObjectList list = (ObjectList) Phone.field(Tower.class, "targetList").get(tower);
		// Only the first size entries of items are in use, in the order the tower collected them,
		// which follows the order the soldiers were added.
		return Arrays.asList(list.items).subList(0, list.size);
	}

	private static Tower tower(int type, int row, int col) {
		Tower tower = new Tower(new Rect(0, 0), type);
		tower.setTilePosition(row, col);
		return tower;
	}

	private static boolean placeable(int type, int row, int col) {
		Tower tower = tower(type, row, col);
		tower.placed = true;
		return tower.isPlaceable();
	}

	private static void stand(int type, int row, int col) {
		// The tower goes straight into the game's list, with no price or placement check.
		game.towers.add(tower(type, row, col));
	}

	private static Soldier soldier(int type, int row, int col, int health) {
		int[] at = game.stageMap.tileToPixel(row, col);
		Soldier s = new Soldier(new Rect(at[0], at[1]), type);
		s.health = s.maxHealth = health;
		game.soldiers.add(s);
		return s;
	}

	private static void select(final int index) throws Exception {
		final TowerBuildPanel panel = game.buildPanel;
		// Each -4 turns the carousel one step, with 300 ms for it to turn; after at most 7 tries
		// the assert fails if the index was never reached.
		for (int i = 0; i < 7 && Phone.field(TowerBuildPanel.class, "selectedIndex").getInt(panel) != index; i++) {
			Phone.press(-4);
			Thread.sleep(300);
		}
		assertEquals(index, Phone.field(TowerBuildPanel.class, "selectedIndex").getInt(panel));
	}

	private static String panelMessage() throws Exception {
		// dialog must be set here, or the second get throws a NullPointerException on the instance
		// field.
		Object dialog = Phone.field(TowerBuildPanel.class, "dialog").get(game.buildPanel);
		return (String) Phone.field(MessageDialog.class, "message").get(dialog);
	}
}
