/*
 * Starts the game with the left soft key at the sound prompt, then checks the main menu, waits up
 * to 3000 ms for its music, and checks that the arrow keys move the cursor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start: logo, sound prompt, splash, scene change, main menu.
 */
public class StartTest {
	@Test
	public void soundOnReachesTheMainMenuWithMusic() throws Exception {
		// The key given here answers the sound prompt; the right soft key leaves sound off.
		GameHarness.startToMainMenu(GameHarness.LEFT_SOFT);
		assertTrue(GameCanvasMain.soundEnabled);
		assertEquals(1, MainMenu.screenState);
		assertEquals(7, GameCanvasMain.systemInfo.getInt("menuRes.menu_Sum"));
		GameHarness.waitFor("menu music", new GameHarness.Condition() {
			public boolean holds() {
				return MainMenu.bgm != null && MainMenu.bgm.playing;
			}
		}, 3000);
		// Starting from index 1, two downs reach index 3 and one up returns to 2.
		GameHarness.press(GameHarness.DOWN, 2);
		assertEquals(3, MainMenu.menuIndex);
		GameHarness.press(GameHarness.UP);
		assertEquals(2, MainMenu.menuIndex);
	}
}
