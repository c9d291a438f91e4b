import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the fight rests on, in the prologue battle (the level-40 hero against two PrologBoss):
 * damage with dodge and parry, a buff that ticks and expires, a level-up. The
 * chances are made certain by setting the units' dodge, parry and crit between two frames. The
 * tests share the one battle, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
	static Fighter kuafu;

	@BeforeClass
	public static void toBattle() {
		Fight.newGameToPrologue();
		Fight.readTalkToBattle();
		// the bosses are made hardier, so that one still stands after the hits of the first tests
		Fight.paused(new Runnable() {
			public void run() {
				// Doubles maxHp and fills hp to it, so 500 becomes 1000.
				for (int i = 0; i < BattleController.enemies.length; i++)
					BattleController.enemies[i].hp = BattleController.enemies[i].maxHp *= 2;
			}
		});
		GameHarness.press(GameHarness.FIRE);
		kuafu = GameCanvasMain.teams[0];
		assertTrue(Fight.nextTurn());
	}

	static void setChances(final Sprite enemy, final int dodge, final int parry) {
		Fight.paused(new Runnable() {
			public void run() {
				enemy.currentStats[6] = (short) dodge;
				enemy.currentStats[9] = (short) parry;
				// The hero's crit is zeroed so no critical hit changes the expected damage.
				kuafu.currentStats[7] = 0;
			}
		});
	}

	static Sprite living() {
		// Searches from the last enemy, so the higher index wins while both stand.
		for (int i = BattleController.enemies.length - 1; i >= 0; i--)
			if (BattleController.enemies[i].hp > 0)
				return BattleController.enemies[i];
		return null;
	}

	@Test
	public void a_damageWithDodgeAndParry() {
		Sprite enemy = living();
		// With defence 600 and hero level 40: 600 * 75 / 49 / 100 = 9.
		int def = enemy.currentStats[1] * 75 / (kuafu.level + 9) / 100;
		// With attack 500 and def 9: 500 * 91 / 100 / 10 = 45.
		int plain = kuafu.currentStats[0] * (100 - def) / 100 / 10;
		// Needed so a hit, and half a hit, are both told apart from no damage.
		assertTrue(plain > 1);
		// a plain hit
		setChances(enemy, 0, 0);
		int hp = enemy.hp;
		Fight.attack();
		assertTrue(Fight.nextTurn());
		assertEquals(hp - plain, enemy.hp);
		// dodged: no damage
		setChances(enemy, 100, 0);
		hp = enemy.hp;
		Fight.attack();
		assertTrue(Fight.nextTurn());
		assertEquals(hp, enemy.hp);
		// parried: half damage
		setChances(enemy, 0, 100);
		hp = enemy.hp;
		Fight.attack();
		assertTrue(Fight.nextTurn());
		// Halving rounds down: 45 becomes 22.
		assertEquals(hp - plain / 2, enemy.hp);
		// Reset so the following tests are neither dodged nor parried.
		setChances(enemy, 0, 0);
	}

	@Test
	public void b_aBuffTicksOnEachAttackAndExpires() {
		// skill 战吼 (fourth in the hero's list): every ally's crit up for three attacks
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, BattleController.state);
		// Three rows down is the fourth skill, 战吼.
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("an ally skill targets allies", 15, BattleController.state);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(Fight.nextTurn());
		Buff buff = kuafu.buffs[0];
		assertEquals(3, buff.effectId);
		assertEquals(18, buff.amount);
		for (int left = 3; left > 0; left--) {
			assertTrue(buff.active);
			assertEquals(left, buff.remaining);
			// The buff raises crit, so it is zeroed before each attack to keep the hit plain.
			kuafu.currentStats[7] = 0;
			Fight.attack();
			// The battle may end before three attacks; the loop stops then.
			if (!Fight.nextTurn())
				break;
		}
		assertEquals(0, buff.remaining);
		assertFalse(buff.active);
	}

	@Test
	public void c_anEnemyThatUsesItsSkillKeepsItsTurns() {
		final Sprite boss = living();
		Fight.paused(new Runnable() {
			public void run() {
				for (int i = 0; i < boss.skillRules.length; i++)
					boss.skillRules[i][2] = 100;
			}
		});
		// the hero only drinks potions meanwhile, so the boss stays up
		int skillTurns = 0;
		// At most 12 rounds, and it stops at the first skill use.
		for (int i = 0; i < 12 && skillTurns < 1; i++) {
			final SkillDef[] used = new SkillDef[1];
			GameHarness.waitFor("a member's turn", new GameHarness.Condition() {
				public boolean holds() {
					// Polled while the boss acts in state 13, to catch the skill it uses.
					if (BattleController.currentActor == boss && BattleController.state == 13)
						used[0] = BattleController.currentSkill;
					return BattleController.state == 8;
				}
			}, 20000);
			if (used[0] != null) {
				assertSame(boss, used[0].owner);
				assertTrue("the boss has a turn to come", BattleController.turnQueue.contains(boss));
				skillTurns++;
			}
			// Item command, then FIRE to pick the potion, choose the target and confirm.
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(1, skillTurns);
	}

	@Test
	public void d_aWinLevelsUpWhenTheExpReachesLevelTimesExpPlus() {
		int gain = 0;
		for (int i = 0; i < BattleController.enemies.length; i++)
			gain += BattleController.enemies[i].level * 10;
		int needed = kuafu.level * GameCanvasMain.playerInfo.getInt("expPlus");
		// Set 7 above the needed total once the gain lands: with expPlus 100, needed 4000 and gain
		// 400 give a start of 3607.
		final int start = needed - gain + 7;
		Fight.paused(new Runnable() {
			public void run() {
				kuafu.exp = start;
				for (int i = 0; i < BattleController.enemies.length; i++)
					if (BattleController.enemies[i].hp > 1)
						BattleController.enemies[i].hp = 1; // near their end, so the win comes soon
			}
		});
		short points = kuafu.attributePoints;
		byte skillPoints = kuafu.skillPoints;
		assertTrue(Fight.fightToTheEnd());
		assertEquals(40, kuafu.level);
		GameHarness.press(GameHarness.FIRE);
		// The level rises only after FIRE dismisses the result, leaving 7 exp.
		assertEquals(41, kuafu.level);
		assertEquals(7, kuafu.exp);
		assertEquals(points + 5, kuafu.attributePoints);
		assertEquals(skillPoints + 1, kuafu.skillPoints);
	}
}
