import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A fight (screen 5) and its command ring, in the prologue battle where the level-40 hero has his
 * skills: the start panel, turn order by speed, attack, help, the hp and mp items, a cast-time
 * skill, flee. For the mp item 女英 is let into the party before the battle (made hardy so the
 * bosses cannot fell her, and with her energy spent), with an mp potion in the bag; on her own
 * turns she attacks.
 */
public class BattleCommandsTest {
	/**
	 * Static so the anonymous Condition classes can set them; captured locals would have to be
	 * final.
	 */
	static boolean walkedIn;
	static boolean damageShown;
	static Fighter kuafu;

	static boolean thrownHit;

	static int enemyHp() {
		int sum = 0;
		for (int i = 0; i < BattleController.enemies.length; i++)
			sum += BattleController.enemies[i].hp;
		return sum;
	}

	/**
	 * Turns of 女英 in between: she attacks (her magic ball flies to the target).
	 */
	static void kuafusTurn() {
		for (int i = 0; i < 10; i++) {
			assertTrue(Fight.nextTurn());
			if (BattleController.currentActor == kuafu)
				return;
			int hp = enemyHp();
			Fight.attack();
			assertTrue(Fight.nextTurn());
			// |= keeps it true once any of 女英's attacks lowered the enemies' total hp.
			thrownHit |= enemyHp() < hp;
			if (BattleController.currentActor == kuafu)
				return;
		}
		fail("no turn of the hero");
	}

	@Test
	public void everyCommandOfTheRingWorks() throws Exception {
		Fight.newGameToPrologue();
		kuafu = GameCanvasMain.teams[0];
		final Fighter nvying = GameCanvasMain.teams[2];
		// Kept to check that fleeing puts the hero back on the encounter tile.
		final int tileX = kuafu.tileX, tileY = kuafu.tileY;
		Fight.paused(new Runnable() {
			public void run() {
				nvying.active = true;
				nvying.hp = nvying.maxHp = 2000;
				nvying.mp = 0;
				GameCanvasMain.inventory[1] = new Item((byte) 11, 1, false);
				// enhanceLevel works as the stack count here: 3 before, 2 after 女英 drinks one.
				GameCanvasMain.inventory[1].setEnhanceLevel(3);
			}
		});
		Fight.readTalkToBattle();
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < BattleController.enemies.length; i++)
					BattleController.enemies[i].currentStats[6] = 0; // no dodge: every blow lands
			}
		});
		// the start panel; the queue is ordered by speed (sortKey), the head icon in the first slot
		for (int i = 1; i < BattleController.turnQueue.size(); i++)
			assertTrue(((Unit) BattleController.turnQueue.elementAt(i - 1)).sortKey <= ((Unit) BattleController.turnQueue
					.elementAt(i)).sortKey);
		Unit head = (Unit) BattleController.turnQueue.elementAt(0);
		// The head icon sits 22px in from the right edge: 218 on a 240px screen.
		assertEquals(ScreenMetrics.screenWidth - 22, head.screenX);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Fight.nextTurn());
		assertSame(BattleController.turnQueue.elementAt(0), BattleController.currentActor);
		kuafusTurn();

		// attack: the hero walks in, the damage number shows, energy +5 for the turn and +10 for the hit
		final Sprite target = BattleController.enemies[1];
		int hp = target.hp;
		int mp = kuafu.mp;
		GameHarness.press(GameHarness.FIRE);
		// Two enemies, so one DOWN reaches the target if the cursor is not on it.
		if (BattleController.playerActors[0] != target)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the hit", new GameHarness.Condition() {
			public boolean holds() {
				// The condition is polled repeatedly, so walkedIn and damageShown record anything
				// seen during the wait.
				walkedIn |= kuafu.drawX < kuafu.homeX - 30;
				for (int i = 0; i < target.damageRecords.length; i++)
					damageShown |= target.damageRecords[i][0] > 0;
				// States 11 and 7 are still part of the attack, so the wait goes on through them.
				return damageShown && BattleController.state != 11 && BattleController.state != 7;
			}
		}, 10000);
		assertTrue(walkedIn);
		assertTrue(target.hp < hp);
		kuafusTurn();
		// At least, since more energy may come in the turns kuafusTurn passes.
		assertTrue(kuafu.mp >= mp + 10 + 5);

		// help: the help text, right soft key back to the ring
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(23, BattleController.state);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(8, BattleController.state);

		// item: the hp potion on the hero, a heal buff, one potion used
		final int wounded = kuafu.maxHp - 50;
		Fight.paused(new Runnable() {
			public void run() {
				kuafu.hp = (short) wounded;
			}
		});
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(10, BattleController.state);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, BattleController.state);
		assertSame(kuafu, BattleController.playerActors[0]);
		GameHarness.press(GameHarness.FIRE);
		// One hp potion used, leaving 9 in slot 0.
		assertEquals(9, GameCanvasMain.inventory[0].enhanceLevel);
		assertEquals(10, kuafu.buffs[0].effectId);
		GameHarness.waitFor("the heal", new GameHarness.Condition() {
			public boolean holds() {
				return kuafu.hp > wounded;
			}
		}, 5000);

		// the mp potion goes to 女英 only, as an mp buff
		kuafusTurn();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, BattleController.state);
		assertSame(nvying, BattleController.playerActors[0]);
		GameHarness.press(GameHarness.UP);
		// UP does not move the target: the mp potion can go only to 女英.
		assertSame(nvying, BattleController.playerActors[0]);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameCanvasMain.inventory[1].enhanceLevel);
		GameHarness.waitFor("the energy", new GameHarness.Condition() {
			public boolean holds() {
				return nvying.mp > 0;
			}
		}, 5000);

		// skill with a cast time: 怒斩 (last in the list) is queued, the turn ends at once, and it
		// goes off on a later turn; its energy is taken then. Energy is set here so the skill need
		// not wait for many turns.
		kuafusTurn();
		Fight.paused(new Runnable() {
			public void run() {
				kuafu.mp = 100;
			}
		});
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, BattleController.state);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(14, BattleController.state);
		if (BattleController.playerActors[0] != target)
			GameHarness.press(GameHarness.DOWN);
		assertSame(target, BattleController.playerActors[0]);
		final int before = target.hp;
		// keyPressed alone holds the key down, so the queued state is checked before keyReleased.
		GameCanvasMain.instance.keyPressed(GameHarness.FIRE);
		GameHarness.waitFor("the skill queued", new GameHarness.Condition() {
			public boolean holds() {
				return kuafu.skill != null;
			}
		}, 2000);
		// The skill is queued, not cast: unchanged mp and target hp show nothing has gone off yet.
		assertEquals(40, kuafu.sortKey);
		assertEquals(100, kuafu.mp);
		assertEquals(before, target.hp);
		GameCanvasMain.instance.keyReleased(GameHarness.FIRE);
		// Up to 10 rounds: each waits for the cast or for menu state 8, where 女英 attacks if the
		// skill is still pending.
		for (int i = 0; i < 10 && kuafu.skill != null; i++) {
			GameHarness.waitFor("the hero's turn", new GameHarness.Condition() {
				public boolean holds() {
					return kuafu.skill == null || BattleController.state == 8;
				}
			}, 20000);
			if (kuafu.skill != null)
				Fight.attack(); // 女英's turn
		}
		GameHarness.waitFor("the skill", new GameHarness.Condition() {
			public boolean holds() {
				return target.hp < before;
			}
		}, 20000);
		// The energy is taken only when the skill goes off.
		assertTrue(kuafu.mp < 100);

		// flee: back to map 36 at the encounter tile (the prologue then plays talk 53 again)
		kuafusTurn();
		// Two rows down is flee.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
		assertEquals(36, TileMap.mapId);
		assertEquals(tileX, kuafu.tileX);
		assertEquals(tileY, kuafu.tileY);
		assertTrue("女英's thrown attack hit", thrownHit);
	}
}
