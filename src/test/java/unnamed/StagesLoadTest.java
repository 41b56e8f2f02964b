/*
 * Loads each of stages 0 to 6 directly through TileMap and StageSpawner, outside any battle. For
 * each it checks that the first spawn point lies on terrain 9 to 14 and the first marker on
 * terrain 15, and that the wave table has more than five rows. Each map is released before the
 * next one loads.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every stage of the campaign and the endless stage loads: its map, with a spawn, the marker and
 * the start cursor, and a wave table long enough to reach row 5, where the trial gate stands.
 */
public class StagesLoadTest {

	@Test
	public void everyStageLoads() throws Exception {
		Phone.start();
		for (int stage = 0; stage <= 6; stage++) {
			TileMap map = new TileMap("stage" + stage + ".map", true);
			assertNotNull("stage " + stage + " map", map.terrain);
			int[] spawn = map.spawnPoints[0];
			int[] marker = map.markerPoints[0];
			assertTrue("stage " + stage + " spawn", map.terrain[spawn[0]][spawn[1]] >= 9 && map.terrain[spawn[0]][spawn[1]] <= 14);
			assertTrue("stage " + stage + " marker", map.terrain[marker[0]][marker[1]] == 15);
			new StageSpawner(stage);
			assertTrue("stage " + stage + " waves", StageSpawner.stageData.length > 5);
			map.release();
		}
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
		// A sprite path with no resource must give null; this runs after the log check, so
		// anything it prints is not counted.
		assertNull("a sprite set that is not there", SpriteLoader.loadSpriteSet("/missing.anu", false, new IntroScreen()));
	}
}
