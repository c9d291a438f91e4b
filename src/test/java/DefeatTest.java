import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Losing a battle on map 2: the defeat panel; the left soft key reloads the last save (made when
 * the party came to map 2) and its map, the right soft key returns to the main menu, where New game
 * on the now used slot asks first to overwrite it. The party is left at 1 hp (and cannot dodge or
 * parry) against enemies that cannot fall, so the enemies win.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
	@BeforeClass
	public static void toField() {
		MapTrip.newGame();
		MapTrip.goTo(6, 2, 10, 10);
	}

	/**
	 * Fights one battle to the defeat panel, state 22. Members keep 1 hp and enemies get 30000, so
	 * no enemy falls.
	 */
	static void lose() {
		Fight.encounter();
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					Fighter f = GameCanvasMain.teams[i];
					f.hp = 1;
					f.currentStats[6] = 0;
					f.currentStats[9] = 0;
				}
				for (int i = 0; i < BattleController.enemies.length; i++)
					BattleController.enemies[i].hp = 30000;
			}
		});
		// Fire closes the start panel, and the fighting begins.
		GameHarness.press(GameHarness.FIRE);
		assertFalse(Fight.fightToTheEnd());
		assertEquals(22, BattleController.state);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("fire does nothing on the defeat panel", 22, BattleController.state);
	}

	@Test
	public void a_leftSoftReloadsTheLastSaveAndItsMap() {
		lose();
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(7, 10000);
		// The reload brings back the save made on coming to map 2: tile (10, 10), full hp, story
		// step 6.
		assertEquals(2, TileMap.mapId);
		Fighter kuafu = GameCanvasMain.teams[0];
		assertEquals(10, kuafu.tileX);
		assertEquals(10, kuafu.tileY);
		assertEquals(kuafu.maxHp, kuafu.hp);
		assertTrue(GameCanvasMain.teams[1].active);
		assertEquals(6, GameCanvasMain.storyStep);
	}

	@Test
	public void b_rightSoftReturnsToTheMainMenu() {
		lose();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2, 10000);
	}

	/**
	 * Runs after b and relies on the main menu that b left open.
	 */
	@Test
	public void c_newGameOnTheUsedSlotAsksToOverwrite() throws Exception {
		// Six presses up put the cursor on the top entry, New game, wherever it was.
		GameHarness.press(GameHarness.UP, 6);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(6, MainMenu.screenState);
		GameHarness.press(GameHarness.FIRE);
		// The first slot is used now, so the menu stays on screen 2 with its overwrite question,
		// subState 1.
		assertEquals(1, ((Number) GameHarness.field(MainMenu.class, "subState")).intValue());
		assertEquals(2, GameCanvasMain.currentScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("talk 53 on map 36", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == 36 && TalkDialog.talkType == 53;
			}
		}, 20000);
		assertEquals(40, GameCanvasMain.teams[0].level);
	}
}
