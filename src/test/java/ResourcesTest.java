/*
 * Tests the settings record store, the score table and the sheet recolouring, driving MainMenu
 * frame by frame through TestHost. Each test starts from a deleted store, so the first
 * loadSettings writes the defaults and later calls read back what the menu saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest
{
	@Before
	public void firstRun() throws Exception {
		TestHost.freshStore();
		// menuScroll is static and outlives a test in this JVM, so it is reset here.
		MainMenu.menuScroll = 0;
	}

	@Test
	public void firstRunWritesTheDefaults() {
		MainMenu.init();
		assertTrue(GameCanvas.soundOn);
		assertTrue(GameScene.showTip);
		assertFalse(MainMenu.canContinue);
		assertEquals(1, MainMenu.selectedRow);
		final byte[][] data = Resources.loadSettings();
		// Record [1] byte 0 is the continue flag, and the first run writes it as zero.
		assertEquals(0, data[1][0]);
		// the High scores item
		TestHost.frame(2);
		TestHost.frame(16);
		// The first run writes scoreCount zero scores, each named "AAA" by writeChars.
		assertArrayEquals(new int[Resources.scoreCount], MainMenu.scores);
		assertEquals("AAA", MainMenu.names[Resources.scoreCount - 1]);
	}

	@Test
	public void soundToggleIsSavedAcrossARestart() {
		MainMenu.init();
		// down to Sound, item 4
		for (int i = 0; i < 3; ++i) {
			TestHost.frame(2);
		}
		TestHost.frame(16);
		assertFalse(GameCanvas.soundOn);
		// Record [0] byte 0 holds the sound flag, already saved by the toggle.
		assertEquals(0, Resources.loadSettings()[0][0]);
		GameCanvas.soundOn = true;
		// Setting soundOn back to true first proves that init reads the flag from the store.
		MainMenu.init();
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void submitScorePlacesTheScoreAtItsRankAndDropsTheLowest() throws Exception {
		final byte[][] data = Resources.loadSettings();
		final ByteArrayOutputStream table = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(table);
		// The table ascends from 100 to 1000, each entry an int and three chars, so 10 bytes an
		// entry.
		for (int i = 1; i <= Resources.scoreCount; ++i) {
			out.writeInt(i * 100);
			out.writeChars("ABC");
		}
		data[2] = table.toByteArray();
		Resources.saveSettings(data);
		GameScene.totalScore = 550;
		MainMenu.submitScore();
		assertEquals(10, MainMenu.state);
		// 550 sits between 500 and 600, so it lands at index 4; 100, the lowest, drops off the
		// front.
		assertEquals(4, MainMenu.scoreSlot);
		assertArrayEquals(new int[] { 200, 300, 400, 500, 550, 600, 700, 800, 900, 1000 }, MainMenu.scores);
		GameScene.totalScore = 50;
		MainMenu.submitScore();
		// 50 is below the lowest entry, 200, so there is no name entry and the state is 2.
		assertEquals(2, MainMenu.state);
	}

	@Test
	public void theNameEnteredIsSavedAndReadBackByTheTable() {
		MainMenu.init();
		GameScene.totalScore = 700;
		MainMenu.submitScore();
		final int slot = MainMenu.scoreSlot;
		// These frames edit the name to "BZA"; the zero-key frames release the keys so that the
		// next press counts.
		TestHost.frame(1);
		TestHost.frame(0);
		TestHost.frame(8);
		TestHost.frame(2);
		TestHost.frame(0);
		TestHost.frame(16);
		TestHost.frame(16);
		// the FIRE that saved the name, still held, starts no new game
		TestHost.canvas.paint(TestHost.screen);
		TestHost.canvas.paint(TestHost.screen);
		assertEquals(2, MainMenu.state);
		// a restart, then the High scores item
		MainMenu.init();
		TestHost.frame(2);
		TestHost.frame(16);
		assertEquals(2, MainMenu.state);
		assertEquals("BZA", MainMenu.names[slot]);
		assertEquals(700, MainMenu.scores[slot]);
	}

	@Test
	public void nextFrameAfterAdvanceGivesOtherColours() {
		Resources.openSheet("player.png");
		final Image player = Resources.nextFrame();
		Resources.advance(60, 0, 0);
		final Image rival = Resources.nextFrame();
		final int[] before = new int[120];
		final int[] after = new int[120];
		player.getRGB(before, 0, 120, 0, 0, 120, 1);
		rival.getRGB(after, 0, 120, 0, 0, 120, 1);
		assertFalse(Arrays.equals(before, after));
		// Only red is shifted, so alpha, green and blue must match; the +60 holds only while pixel
		// 0's red is 195 or less.
		assertEquals(before[0] & 0xFF00FFFF, after[0] & 0xFF00FFFF);
		assertEquals(((before[0] >> 16) & 0xFF) + 60, (after[0] >> 16) & 0xFF);
	}
}
