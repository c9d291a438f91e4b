/*
 * Starts a game once and saves it by walking from map 1 into map 2. It then changes the saved
 * values in memory and returns to the title, so continuing must restore them from slot 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A map change saves the game to its slot; continue (main menu entry 2) loads it.
 */
public class SaveContinueTest {
	@BeforeClass
	public static void start() {
		MapTrip.newGame();
	}

	@Test
	public void aMapChangeSavesAndContinueRestoresMapTilePartyBagAndGold() {
		// The first trip loads map 1, so the right exit's centre read next is map 1's.
		MapTrip.goTo(5, 1, 25, 25);
		short[] right = TileMap.centerPositions[3];
		MapTrip.goTo(5, 1, right[0] - 1, right[1]);
		GameCanvasMain.gold = 123;
		// Crossing into map 2 makes the save; this tile, this level and gold 123 are the values
		// the slot must give back.
		MapTrip.walkInto(GameHarness.RIGHT, 2);
		int x = MapTrip.lead().tileX, y = MapTrip.lead().tileY;
		int level = MapTrip.lead().level;

		// Test setup: changes after the save, then back to the title as the Status panel's
		// "return to title" does.
		GameCanvasMain.gold = 1;
		GameCanvasMain.teams[1].active = false;
		GameCanvasMain.inventory[0] = new Item();
		GameCanvasMain.storyStep = 9;
		// Screen 2 is the main menu, which reads each slot's summary into slotData.
		SceneManager.startScene(7, (byte) -1, 2, (byte) -1);
		GameHarness.waitForScreen(2, 20000);
		assertEquals("the slot shows the saved map", 2, MainMenu.slotData[0][0]);
		assertEquals("and the lead's level", level, MainMenu.slotData[0][1]);

		// Down moves to entry 2, then fire opens the slot list.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("menu entry 2 lists the slots", 5, MainMenu.screenState);
		// The second slot is empty, so fire leaves the list open.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("an empty slot does nothing", 2, GameCanvasMain.currentScreen);
		assertEquals(5, MainMenu.screenState);
		// Back up to slot 0, whose load must undo every change, for example gold 1 back to 123 and
		// story step 9 back to 5.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		MapTrip.waitForMap(2);
		assertEquals(x, MapTrip.lead().tileX);
		assertEquals(y, MapTrip.lead().tileY);
		assertEquals(123, GameCanvasMain.gold);
		assertTrue("精卫 is back in the party", GameCanvasMain.teams[1].active);
		assertEquals(level, MapTrip.lead().level);
		assertEquals("the bag's potions", 10, GameCanvasMain.inventory[0].kind);
		assertEquals(10, GameCanvasMain.inventory[0].enhanceLevel);
		assertEquals(5, GameCanvasMain.storyStep);
		assertTrue("the flag of having been to map 1", GameCanvasMain.townFlags.isPressed(0));
	}
}
