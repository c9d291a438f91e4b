/*
 * Walks the quit path from a fresh main menu: it cancels once, then confirms through both screens
 * until the MIDlet flags its exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quit: the confirm screen, the quit screen, then the right soft key exits.
 */
public class QuitTest {
	@Test
	public void quitAsksThenExits() {
		GameHarness.startToMainMenu(GameHarness.RIGHT_SOFT);
		MainMenuTest.choose(7);
		assertEquals(7, MainMenu.screenState);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals("left soft key goes back to the menu", 1, MainMenu.screenState);
		MainMenuTest.choose(7);
		// The first right soft key only moves from the confirm screen to the quit screen, so no
		// exit is flagged yet.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertFalse(gameMIDlet.exitRequested);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the exit", new GameHarness.Condition() {
			public boolean holds() {
				// A null game thread shows the game loop has ended.
				return gameMIDlet.exitRequested && GameCanvasMain.gameThread == null;
			}
		}, 3000);
	}
}
