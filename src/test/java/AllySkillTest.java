import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skills aimed at allies, in the prologue battle: 战吼 (all allies) on the empty slot of 精卫, who
 * is not in the party, and the energy it costs; 复苏 (revive) of 女英 on the fallen hero. 女英 is
 * let into the party before the battle, hardy, with energy and 复苏 learned (level 40 is needed
 * for it); the hero is given the energy for his skill. The tests share the one battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AllySkillTest {
	static Fighter kuafu;
	static Fighter nvying;

	@BeforeClass
	public static void toBattle() {
		Fight.newGameToPrologue();
		kuafu = GameCanvasMain.teams[0];
		nvying = GameCanvasMain.teams[2];
		Fight.paused(new Runnable() {
			public void run() {
				nvying.active = true;
				nvying.hp = nvying.maxHp = 2000;
				nvying.mp = nvying.maxMp = 200;
				// Index 17 matches skill 17, 复苏, which test b chooses.
				nvying.stats[17] = 1;
			}
		});
		Fight.readTalkToBattle();
		GameHarness.press(GameHarness.FIRE);
	}

	static void turnOf(Fighter member) {
		// Other actors attack in between; after 10 turns the test fails rather than waiting for
		// ever.
		for (int i = 0; i < 10; i++) {
			assertTrue(Fight.nextTurn());
			if (BattleController.currentActor == member)
				return;
			Fight.attack();
		}
		fail("no turn of " + member.name);
	}

	static int cursor() throws Exception {
		return ((Byte) GameHarness.field(BattleController.class, "skillIndex")).intValue();
	}

	/** From the command ring: the skill list, down to the skill with this index, fire. */
	static void chooseSkill(int skill) throws Exception {
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, BattleController.state);
		// skillIndices maps list rows to skill ids; DOWN moves row by row until the row under the
		// cursor holds the wanted id.
		while (((byte[]) GameHarness.field(BattleController.class, "skillIndices"))[cursor()] != skill)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, BattleController.state);
	}

	@Test
	public void a_aSkillOnAnEmptyAllySlotIsRefusedAndTheCostShownIsTheCostTaken() throws Exception {
		turnOf(kuafu);
		Fight.paused(new Runnable() {
			public void run() {
				kuafu.mp = 100;
			}
		});
		chooseSkill(8);
		// The cost shown on the list row is kept to compare with the energy actually taken.
		int shown = ((short[]) GameHarness.field(BattleController.class, "skillCosts"))[cursor()];
		// DOWN moves to slot 1, 精卫's empty slot; FIRE there must leave the target state 15
		// unchanged.
		GameHarness.press(GameHarness.DOWN);
		assertFalse(GameCanvasMain.teams[1].active);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("refused", 15, BattleController.state);
		GameHarness.press(GameHarness.UP);
		// Read just before the confirming FIRE, so only this skill's cost is measured.
		int mp = kuafu.mp;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the energy taken", new GameHarness.Condition() {
			public boolean holds() {
				return kuafu.mp < 100;
			}
		}, 5000);
		assertEquals(shown, mp - kuafu.mp);
	}

	@Test
	public void b_reviveBringsAFallenMemberBackIntoTheTurnQueue() throws Exception {
		Fight.paused(new Runnable() {
			public void run() {
				kuafu.hp = 0;
			}
		});
		turnOf(nvying);
		// Before the revive the hero counts as fallen: deadState 2 and no place in the queue.
		assertEquals(2, kuafu.deadState);
		assertFalse(BattleController.turnQueue.contains(kuafu));
		chooseSkill(17);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the revive", new GameHarness.Condition() {
			public boolean holds() {
				return kuafu.hp > 0;
			}
		}, 10000);
		// Expected hp is maxHp * effect0 / 100: with maxHp 1200 and effect0 30 that is 360.
		assertEquals(kuafu.maxHp * new SkillDef(nvying, (byte) 2, 17, 1).effect0 / 100, kuafu.hp);
		assertEquals(0, kuafu.deadState);
		assertTrue(BattleController.turnQueue.contains(kuafu));
		// when the turn has passed on, the queue after its head runs in the order of the turns
		assertTrue(Fight.nextTurn());
		java.util.Vector queue = BattleController.turnQueue;
		// Starts at 2 so the head, the unit now acting, is left out of the order check.
		for (int i = 2; i < queue.size(); i++)
			assertTrue(((Unit) queue.elementAt(i - 1)).sortKey <= ((Unit) queue.elementAt(i)).sortKey);
		assertTrue(queue.contains(kuafu));
	}
}
