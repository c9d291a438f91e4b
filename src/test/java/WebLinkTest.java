import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The web link entry, and the quit screen's left soft key: the link goes to the platform, then
 * the game exits.
 */
public class WebLinkTest {
	@Test
	public void webLinkOpensTheLinkAndExits() {
		// Started with the right soft key, the game must have sound off.
		GameHarness.startToMainMenu(GameHarness.RIGHT_SOFT);
		assertFalse(GameCanvasMain.soundEnabled);
		MainMenuTest.choose(3);
		GameHarness.waitFor("the exit", new GameHarness.Condition() {
			public boolean holds() {
				// The exit counts only once the game thread has stopped as well.
				return gameMIDlet.exitRequested && GameCanvasMain.gameThread == null;
			}
		}, 3000);
	}
}
