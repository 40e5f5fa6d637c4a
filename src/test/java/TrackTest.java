import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest
{
	@Test
	public void everyLevelLoadsWithTheSizesTheRaceReads() {
		for (int level = 0; level < 10; ++level) {
			final byte[][] track = Resources.loadTrack(level);
			assertEquals(Resources.trackBlocks * 4, GameScene.trackLength);
			// checkTrackEvents reads the block after trackBlocks * 4
			assertEquals(Resources.trackBlocks * 4 + 2, track.length);
			final boolean[] seen = new boolean[11];
			for (int block = 0; block < track.length; ++block) {
				int junk = 0;
				for (int row = 0; row < 4; ++row) {
					final int cell = track[block][row];
					assertTrue("level " + level + " block " + block, cell >= 0 && cell != 7 && cell != 9);
					seen[cell] = true;
					junk += cell == 10 ? 1 : 0;
				}
				assertTrue(junk < 4);
			}
			for (int cell = 1; cell <= 10; ++cell) {
				assertTrue("level " + level + " cell " + cell, seen[cell] || cell == 7 || cell == 9);
			}
		}
		// the in-race tips reach block 62 of level 0
		assertTrue(Resources.loadTrack(0).length > 62 + 4);
	}

	@Test
	public void level0WithGasHeldReachesTheFinishAndMovesToLevel1() throws Exception {
		// this grid puts the player in row 0, the row of level 0 with no junk
		GameScene.randomSeed = 3;
		TestHost.newGame();
		TestHost.runIntro();
		assertEquals(0, GameScene.lanes[7]);
		for (int frame = 0; frame < 3000 && GameScene.level == 0; ++frame) {
			TestHost.frame(8);
		}
		assertTrue(GameScene.placeRank < 7);
		assertEquals(1, GameScene.level);
		assertTrue(GameCanvas.sceneLoaded);
	}

	/** A race of level 0 under way, the player at full speed in the row and at the distance given. */
	private static void raceFrom(final int row, final int distance) throws Exception {
		TestHost.newGame();
		TestHost.runIntro();
		GameScene.playerY = GameScene.laneY[row];
		GameScene.lanes[7] = row;
		GameScene.distance = distance;
		GameScene.cameraPos = distance * 50;
		GameScene.speed = 512;
	}

	@Test
	public void ridingIntoJunkCrashesTheBike() throws Exception {
		// row 3 of level 0 has junk at block 16
		raceFrom(3, 16 * 60 - 20);
		TestHost.frame(8);
		assertEquals(1, GameScene.hitCount);
		assertEquals(6, GameScene.playerState);
	}

	@Test
	public void steeringFromABackGridSlotMovesTheBikeOn() throws Exception {
		// this grid puts the player in a back slot of row 1, at distance 0
		GameScene.randomSeed = 6;
		TestHost.newGame();
		TestHost.runIntro();
		TestHost.frame(8);
		assertEquals(0, GameScene.distance);
		assertTrue(GameScene.speed > 0);
		final int startY = GameScene.playerY;
		for (int frame = 0; frame < 5; ++frame) {
			TestHost.frame(1 | 8);
		}
		assertTrue(GameScene.playerY < startY);
		assertTrue(GameScene.distance > 0);
	}

	@Test
	public void twoRivalsTouchingLeaveTheSteeringPlayerInHisRow() throws Exception {
		raceFrom(1, 4 * 60);
		// every rival side by side in row 3, 300 px ahead
		for (int car = 0; car < 7; ++car) {
			GameScene.positions[car] = (GameScene.distance + 300) * 50;
			GameScene.positionsX[car] = GameScene.distance + 300;
			GameScene.positionsY[car] = GameScene.laneY[3];
		}
		TestHost.frame(1 | 8);
		assertEquals(GameScene.laneY[1] - 3, GameScene.playerY);
	}
}
