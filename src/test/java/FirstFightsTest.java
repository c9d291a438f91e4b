import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A new party's first fights: from a new game down 山脚's cave entrance into the trial
 * cave (map 33, whose enemies are of the lead's level), ten battles fought with attacks alone.
 * Between them the party drinks its hp potions on the status screen when a member is below half
 * his hp. It wins most of them, and they cost it hp. A defeat's panel reloads the last save.
 */
public class FirstFightsTest {
	@Test
	public void aNewPartyThatAttacksWinsMostOfItsFightsInTheTrialCave() throws Exception {
		MapTrip.newGame();
		int wins = 0, cost = 0;
		for (int fight = 0; fight < 10; fight++) {
			// Goes back into the cave when its enemies are all used up, or after a reload has put
			// the party elsewhere.
			if (!anEnemyInSight())
				intoTheCave();
			MapTrip.heal(50);
			Fighter[] party = GameCanvasMain.teams; // a reload makes new ones
			// Hp is counted after healing, so cost holds only what the battle took.
			int hp = party[0].hp + party[1].hp;
			Fight.encounter();
			GameHarness.press(GameHarness.FIRE);
			if (Fight.fightToTheEnd()) {
				wins++;
				cost += hp - party[0].hp - party[1].hp;
				GameHarness.press(GameHarness.FIRE); // the exp panel
				GameHarness.press(GameHarness.FIRE); // the loot panel
			} else {
				assertEquals(22, BattleController.state);
				GameHarness.press(GameHarness.LEFT_SOFT);
			}
			GameHarness.waitForScreen(7, 10000);
		}
		System.out.println("won " + wins + " of 10, at a cost of " + cost + " hp");
		assertTrue("won " + wins + " of 10", wins >= 6);
		// The won fights must cost at least 5 hp each on average.
		assertTrue("the won fights cost " + cost + " hp", cost >= wins * 5);
	}

	static boolean anEnemyInSight() {
		for (int i = 0; TileMap.mapId == 33 && StageScene.enemies != null && i < StageScene.enemies.length; i++)
			if (StageScene.enemies[i].visible)
				return true;
		return false;
	}

	/**
	 * From 山脚 (map 32) down the cave's entrance into map 33, at the lead's level.
	 */
	static void intoTheCave() {
		MapTrip.goTo(5, 32, 10, 10);
		short[] down = TileMap.centerPositions[1];
		// One tile above the down exit's centre; walking down enters map 33.
		MapTrip.goTo(5, 32, down[0], down[1] - 1);
		MapTrip.walkInto(GameHarness.DOWN, 33);
		// The cave's level follows the lead's level.
		assertEquals(MapTrip.lead().level, StageScene.tacticLevel);
	}
}
