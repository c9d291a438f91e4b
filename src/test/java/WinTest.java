import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Winning a battle in the trial cave (map 33, where every won battle drops an item): the win panel
 * with each member's experience, fire applies it, the loot goes into the bag (or the panel says the
 * bag is full), and fire returns to the map at the encounter tile. The fight itself is the
 * commands test's, so the enemies are left at 1 hp and fall to one blow each.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinTest {
	@BeforeClass
	public static void toCave() {
		MapTrip.newGame();
		MapTrip.goTo(6, 33, 10, 10);
	}

	static void winFight() {
		Fight.encounter();
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < BattleController.enemies.length; i++) {
					BattleController.enemies[i].hp = 1;
					BattleController.enemies[i].currentStats[6] = 0;
				}
			}
		});
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Fight.fightToTheEnd());
	}

	@Test
	public void a_aWinGivesExpAndLootAndReturnsToTheEncounterTile() throws Exception {
		winFight();
		short[] gains = (short[]) GameHarness.field(BattleController.class, "expGains");
		int[] exp = new int[3];
		for (int i = 0; i < 3; i++) {
			Fighter f = GameCanvasMain.teams[i];
			int expected = 0;
			// Only living members gain experience, 10 per enemy level: two level-3 enemies give
			// 60.
			if (f.hp > 0)
				for (int k = 0; k < BattleController.enemies.length; k++)
					expected += BattleController.enemies[k].level * 10;
			assertEquals(expected, gains[i]);
			exp[i] = f.exp;
		}
		GameHarness.press(GameHarness.FIRE);
		// The first fire applies the experience and leaves the battle in state 3.
		assertEquals(3, BattleController.state);
		for (int i = 0; i < 2; i++) {
			Fighter f = GameCanvasMain.teams[i];
			// A member that reached level 2 may have its exp reset by the level-up, so either case
			// passes.
			assertTrue(f.level == 2 || f.exp == exp[i] + gains[i]);
		}
		Item loot = (Item) GameHarness.field(BattleController.class, "lootItem");
		int slot = ((Integer) GameHarness.field(BattleController.class, "lootSlot")).intValue();
		assertNotNull(loot);
		assertTrue(slot >= 0);
		Item inBag = GameCanvasMain.inventory[slot];
		// Kinds 10 and 11 may stack onto an item already in that slot.
		assertTrue(inBag == loot || inBag.kind == loot.kind && (loot.kind == 10 || loot.kind == 11));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
		assertEquals(33, TileMap.mapId);
		// The party returns to (11, 10), the tile where the encounter began.
		assertEquals(11, GameCanvasMain.teams[0].tileX);
		assertEquals(10, GameCanvasMain.teams[0].tileY);
	}

	@Test
	public void b_withTheBagFullTheLootPanelSaysSo() throws Exception {
		// Each bag slot is kept so the test can check by identity that none was replaced.
		final Item[] bag = new Item[GameCanvasMain.inventory.length];
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < bag.length; i++)
					GameCanvasMain.inventory[i] = bag[i] = new Item((byte) 0, 1, false);
			}
		});
		winFight();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, BattleController.state);
		// A loot slot of -1 means the bag had no room.
		assertEquals(-1, ((Integer) GameHarness.field(BattleController.class, "lootSlot")).intValue());
		for (int i = 0; i < bag.length; i++)
			assertSame(bag[i], GameCanvasMain.inventory[i]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
	}
}
