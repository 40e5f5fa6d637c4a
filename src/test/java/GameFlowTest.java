import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The switches between the menu and the race, through GameCanvas.paint as the frame loop calls it.
 */
public class GameFlowTest
{
	private final GameCanvas canvas = TestHost.canvas;

	@Test
	public void newGameFromTheMenuReachesARace() throws Exception {
		TestHost.newGame();
		assertFalse(GameCanvas.menuActive);
		assertTrue(GameCanvas.sceneLoaded);
		assertEquals(0, GameScene.level);
		TestHost.frame(0);
		TestHost.frame(0);
		// the grid is placed and rolls in
		assertEquals(0, GameScene.phase);
	}

	@Test
	public void inRaceMenuFirstChoiceReturnsToTheMainMenu() throws Exception {
		TestHost.newGame();
		// the soft key closes the menu and the race goes on, whichever choice is marked
		TestHost.frame(32);
		TestHost.frame(4);
		TestHost.frame(32);
		TestHost.frame(0);
		assertFalse(GameScene.showingMenu);
		assertFalse(GameCanvas.menuActive);
		assertTrue(GameCanvas.sceneLoaded);
		TestHost.frame(32);
		assertTrue(GameScene.showingMenu);
		TestHost.frame(4);
		assertEquals(0, GameScene.menuSelection);
		TestHost.frame(16);
		TestHost.frame(0);
		assertTrue(GameCanvas.menuActive);
		assertFalse(GameCanvas.sceneLoaded);
		assertEquals(1, MainMenu.state);
	}

	@Test
	public void hideNotifyShowsThePauseBoxAndFireResumes() throws Exception {
		TestHost.newGame();
		TestHost.frame(0);
		canvas.hideNotify();
		assertTrue(GameScene.showingPause);
		TestHost.frame(0);
		assertTrue(GameScene.showingPause);
		TestHost.frame(16);
		assertFalse(GameScene.showingPause);
	}

	@Test
	public void quitOnLevelTwoThenContinueRacesItWithTheSavedScore() throws Exception {
		TestHost.newGame();
		// as after level 1 is won
		GameScene.level = 1;
		GameScene.score = GameScene.totalScore = 2345;
		TestHost.frame(32);
		TestHost.frame(4);
		TestHost.frame(16);
		TestHost.frame(0);
		assertEquals(0, GameScene.level);
		// a restart of the game reads the saved race back
		MainMenu.init();
		assertTrue(MainMenu.canContinue);
		assertEquals(0, MainMenu.selectedRow);
		TestHost.frame(16);
		assertFalse(GameCanvas.menuActive);
		assertEquals(1, GameScene.level);
		assertEquals(2345, GameScene.score);
		assertEquals(2345, GameScene.totalScore);
	}

	@Test
	public void lastPlaceEndsTheGameAndContinueCannotBeSelected() throws Exception {
		TestHost.newGame();
		TestHost.runIntro();
		// every rival ahead of the player, who crosses the finish
		for (int car = 0; car < 7; ++car) {
			GameScene.positions[car] = (GameScene.trackLength * 60 + 500) * 50;
			GameScene.positionsX[car] = GameScene.trackLength * 60 + 500;
		}
		GameScene.cameraPos = (GameScene.trackLength * 60 + 1) * 50;
		GameScene.gameOverDelay = 0;
		for (int frame = 0; frame < 300 && !GameCanvas.menuActive; ++frame) {
			TestHost.frame(0);
		}
		assertEquals(7, GameScene.placeRank);
		assertTrue(GameCanvas.menuActive);
		assertFalse(MainMenu.canContinue);
		// the high-score entry follows; a restart shows Continue greyed
		assertEquals(10, MainMenu.state);
		MainMenu.init();
		assertFalse(MainMenu.canContinue);
		TestHost.frame(1);
		assertEquals(1, MainMenu.selectedRow);
	}
}
