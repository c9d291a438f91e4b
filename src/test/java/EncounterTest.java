import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Getting into a battle on 青丘野外 (map 2, level 1): stepping onto a wandering enemy, and the
 * hunter's battle talk. In the field battle the enemies attack the member with the most threat;
 * flight returns to the map, but not from the boss battle of map 4 (天宫殿, where step 6 of the
 * story sends the party: through its door on the world map, to the boss below it). The tests go
 * on one from another, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EncounterTest {
	/**
	 * Shared between tests. a records the enemy it touched, and c waits for that enemy to vanish.
	 */
	static EnemyOnMap touched;

	@BeforeClass
	public static void toField() {
		MapTrip.newGame();
		MapTrip.goTo(6, 2, 10, 10);
	}

	@Test
	public void a_steppingOntoAMapEnemyStartsABattleWithTheMapsEnemyKinds() {
		assertNotNull(StageScene.enemies);
		assertTrue(StageScene.enemies.length > 0);
		touched = Fight.encounter();
		assertEquals("the touched enemy plays its defeat", 1, touched.animState);
		int n = BattleController.enemies.length;
		assertTrue(n >= 1 && n <= 3);
		for (int i = 0; i < BattleController.enemies.length; i++) {
			boolean listed = false;
			// tileLinks[2] lists the enemy kinds map 2 may field; each battle enemy must be one of
			// them.
			for (int k = 0; k < TileMap.tileLinks[2].length; k++)
				listed |= TileMap.tileLinks[2][k] == BattleController.enemies[i].kind;
			assertTrue(listed);
		}
	}

	@Test
	public void b_enemiesAttackTheMemberWithTheMostThreat() {
		final Fighter jingwei = GameCanvasMain.teams[1];
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < BattleController.enemies.length; i++) {
					Sprite e = BattleController.enemies[i];
					e.skillScores[0] = 1;
					e.skillScores[1] = 1000;
					e.hp = 1000; // and none falls before it has struck
					for (int k = 0; k < e.skillRules.length; k++)
						e.skillRules[k][2] = 0; // no skills: plain attacks
				}
				for (int i = 0; i < 2; i++)
					GameCanvasMain.teams[i].hp = 1000; // nobody falls meanwhile
			}
		});
		GameHarness.press(GameHarness.FIRE);
		final Unit[] attacked = new Unit[1];
		for (int i = 0; i < 10 && attacked[0] == null; i++) {
			GameHarness.waitFor("a turn", new GameHarness.Condition() {
				public boolean holds() {
					// On an enemy's turn, state 7 means it has chosen its target, which sits in
					// playerActors[0].
					if (BattleController.currentActor instanceof Sprite && BattleController.state == 7)
						attacked[0] = BattleController.playerActors[0];
					// State 8 means a member's turn came first. He attacks, and the wait repeats
					// for up to ten turns.
					return attacked[0] != null || BattleController.state == 8;
				}
			}, 20000);
			if (attacked[0] == null)
				Fight.attack();
		}
		assertSame(jingwei, attacked[0]);
	}

	@Test
	public void c_fleeingReturnsToTheEncounterTile() {
		// The battle from b goes on; its next member turn is used to flee.
		assertTrue(Fight.nextTurn());
		// Two presses down move the command ring from attack to flight.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
		assertEquals(2, TileMap.mapId);
		// Back on the tile of the encounter: the enemy stood at (11, 10), one right of (10, 10).
		assertEquals(11, GameCanvasMain.teams[0].tileX);
		assertEquals(10, GameCanvasMain.teams[0].tileY);
		GameHarness.waitFor("the touched enemy gone", new GameHarness.Condition() {
			public boolean holds() {
				return !touched.visible;
			}
		}, 5000);
	}

	@Test
	public void d_theHuntersBattleTalkStartsABattle() {
		Fight.paused(new Runnable() {
			// Hidden enemies cannot start a battle on the walk to the hunter.
			public void run() {
				for (int i = 0; i < StageScene.enemies.length; i++)
					StageScene.enemies[i].visible = false; // out of the way
			}
		});
		MapTrip.walkTo(GameHarness.RIGHT, 15, 10);
		MapTrip.walkTo(GameHarness.DOWN, 15, 14);
		assertEquals("猎户", StageScene.talkingNpc.name);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(StageScene.VIEW_TALK, StageScene.viewMode);
		assertEquals(65, TalkDialog.talkType);
		Fight.readTalkToBattle();
		assertEquals(2, TileMap.mapId);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Fight.nextTurn());
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
		// Flight puts the party back at (15, 14), the tile the talk began on.
		assertEquals(15, GameCanvasMain.teams[0].tileX);
		assertEquals(14, GameCanvasMain.teams[0].tileY);
	}

	@Test
	public void e_fleeIsRefusedOnABossStage() {
		MapTrip.toDoor(4);
		MapTrip.talkToTheOneBelow("机关人", 4); // the boss of 天宫殿, below the door
		Fight.readTalkToBattle();
		assertEquals(1, BattleController.enemies.length);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Fight.nextTurn());
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		// Ten frames after the flight attempt, the battle screen (5) is still up on a member's
		// turn (8).
		GameHarness.frames(10);
		assertEquals(5, GameCanvasMain.currentScreen);
		assertEquals(8, BattleController.state);
	}
}
