/*
 * Drives the main menu of one game started once in toMenu, where the left soft key answers the
 * sound prompt so that sound starts on. The tests share that menu: choose first leaves any
 * sub-screen with the right soft key, then moves the cursor. The first three tests end on
 * screenState 1, the menu list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's own jobs: options, help, about, and pause and resume.
 */
public class MainMenuTest {
	@BeforeClass
	public static void toMenu() {
		GameHarness.startToMainMenu(GameHarness.LEFT_SOFT);
	}

	static void choose(int entry) {
		if (MainMenu.screenState != 1)
			GameHarness.press(GameHarness.RIGHT_SOFT);
		// Six up presses cover the distance from entry 7 to entry 1; entry - 1 down presses then
		// reach the entry, for example three for choose(4).
		GameHarness.press(GameHarness.UP, 6);
		GameHarness.press(GameHarness.DOWN, entry - 1);
		assertEquals(entry, MainMenu.menuIndex);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void optionsToggleTheSoundAndTheMenuMusicFollows() {
		choose(5);
		assertEquals(2, MainMenu.screenState);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCanvasMain.soundEnabled);
		// The menu music stops and starts together with the sound flag.
		assertFalse(MainMenu.bgm.playing);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameCanvasMain.soundEnabled);
		assertTrue(MainMenu.bgm.playing);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, MainMenu.screenState);
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		choose(4);
		assertEquals(3, MainMenu.screenState);
		// helpBaseY is private, so it is read by reflection; down scrolls the text up, which
		// lowers the value.
		int top = ((Integer) GameHarness.field(MainMenu.class, "helpBaseY")).intValue();
		GameHarness.press(GameHarness.DOWN);
		assertTrue(((Integer) GameHarness.field(MainMenu.class, "helpBaseY")).intValue() < top);
		GameHarness.press(GameHarness.UP);
		assertEquals(top, ((Integer) GameHarness.field(MainMenu.class, "helpBaseY")).intValue());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, MainMenu.screenState);
	}

	@Test
	public void aboutScrollsAndGoesBack() throws Exception {
		choose(6);
		assertEquals(4, MainMenu.screenState);
		int top = ((Integer) GameHarness.field(MainMenu.class, "aboutBaseY")).intValue();
		GameHarness.press(GameHarness.DOWN);
		assertTrue(((Integer) GameHarness.field(MainMenu.class, "aboutBaseY")).intValue() < top);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, MainMenu.screenState);
	}

	@Test
	public void hidingTheCanvasPausesTheGameAndItsMusicUntilFire() {
		Display display = Display.getDisplay(gameMIDlet.instance);
		// Showing another Displayable hides the canvas, and that is what pauses the game.
		display.setCurrent(new Form("call"));
		GameHarness.waitFor("the pause", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.paused;
			}
		}, 3000);
		assertFalse(MainMenu.bgm.playing);
		display.setCurrent(gameMIDlet.gameCanvas);
		// The game stays paused after the canvas returns; only fire resumes it.
		GameHarness.frames(3);
		GameHarness.press(GameHarness.DOWN);
		assertTrue("keys other than fire do nothing while paused", GameCanvasMain.paused);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(GameCanvasMain.paused);
		assertTrue(MainMenu.bgm.playing);
	}
}
