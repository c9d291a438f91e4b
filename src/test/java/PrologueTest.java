import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu: the prologue on map 36, its battle against two PrologBoss, the
 * flash phases, and the intro roll that ends on map 1. The tests follow one another through the
 * story, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrologueTest {
	@Test
	public void a_newGameOnAnEmptySlotReachesThePrologueOnMap36() throws Exception {
		// Every later check in this class starts from the state this call leaves, so the prologue
		// test must run first.
		Fight.newGameToPrologue();
		Fighter kuafu = GameCanvasMain.teams[0];
		assertEquals(7, kuafu.tileX);
		assertEquals(9, kuafu.tileY);
		assertEquals(40, kuafu.level);
		assertTrue(kuafu.active);
		assertFalse(GameCanvasMain.teams[1].active);
		assertFalse(GameCanvasMain.teams[2].active);
		assertEquals(10, GameCanvasMain.inventory[0].kind);
		assertEquals(10, GameCanvasMain.inventory[0].enhanceLevel);
		assertEquals(500, GameCanvasMain.gold);
		assertEquals(1, GameCanvasMain.storyStep);
		assertEquals(1, GameCanvasMain.eventPhase);
		assertNotNull(GameHarness.field(StageScene.class, "jianMuImage"));
		assertNotNull(GameHarness.field(StageScene.class, "bossImage"));
	}

	@Test
	public void b_thePrologueBattleIsWonAndTheIntroRollEndsOnMap1() throws Exception {
		Fight.readTalkToBattle();
		assertEquals(2, BattleController.enemies.length);
		assertEquals("PrologBoss", Sprite.spriteNames[BattleController.enemies[0].kind - 1]);
		GameHarness.press(GameHarness.FIRE);
		// the hero's attack: target, walk-in, damage
		assertTrue(Fight.nextTurn());
		assertSame(GameCanvasMain.teams[0], BattleController.currentActor);
		Sprite target = BattleController.enemies[1];
		int hp = target.hp;
		Fight.attack();
		// The attack leaves its target in playerActors[0], but the damage lands only on the next
		// turn step, so hp is compared after it.
		assertSame(target, BattleController.playerActors[0]);
		assertTrue(Fight.nextTurn());
		assertTrue(target.hp < hp);
		// the rest of the fight (the enemies act in between), the win panel, fire
		assertTrue(Fight.fightToTheEnd());
		assertTrue("the enemies hit back", GameCanvasMain.teams[0].hp < GameCanvasMain.teams[0].maxHp);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("talk 54 on map 36", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && StageScene.viewMode == 1 && TalkDialog.talkType == 54;
			}
		}, 20000);
		assertEquals(36, TileMap.mapId);
		assertEquals(2, GameCanvasMain.eventPhase);
		GameHarness.press(GameHarness.FIRE);
		// Indexed by eventPhase, so phases 0 to 8 fit; a phase above 8 would throw inside the
		// condition.
		final int[] seen = new int[9];
		GameHarness.waitFor("phase 8", new GameHarness.Condition() {
			public boolean holds() {
				seen[GameCanvasMain.eventPhase]++;
				return GameCanvasMain.eventPhase == 8 && StageScene.viewMode == 1;
			}
		}, 10000);
		// Each phase only has to be caught by one poll; phase 4 is not required.
		assertTrue(seen[3] > 0 && seen[5] > 0 && seen[6] > 0 && seen[7] > 0);
		assertEquals(1, GameCanvasMain.teams[0].level);
		assertTrue(GameCanvasMain.teams[1].active);
		assertEquals(0, TalkDialog.talkType);
		// talk 0 read to its end opens the intro roll
		for (int i = 0; i < 6 && GameCanvasMain.currentScreen == 7; i++)
			GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4, 10000);
		assertEquals(2, GameCanvasMain.storyStep);
		// the first line fades in under the picture (still off to the left): drawn off screen here
		GameHarness.waitFor("the first line fading in", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				// The pixel count below looks for any non-black pixel, so the fade must have risen
				// this far first.
				return ((Integer) GameHarness.field(StoryRollScreen.class, "fadeValue")).intValue() >= 0x444444;
			}
		}, 3000);
		// A one-element array, so the Runnable can hand the count back.
		final int[] lit = new int[1];
		Fight.paused(new Runnable() {
			public void run() {
				Image shot = Image.createImage(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
				StoryRollScreen.paint(shot.getGraphics());
				int[] rgb = new int[120 * 20];
				// Reads a 120 by 20 block at (60, 194), with scan length equal to the width: 2400
				// pixels. The mask drops alpha, so only colour counts.
				shot.getRGB(rgb, 0, 120, 60, 194, 120, 20);
				for (int i = 0; i < rgb.length; i++)
					if ((rgb[i] & 0xffffff) != 0)
						lit[0]++;
			}
		});
		assertTrue("the intro line is drawn", lit[0] > 0);
		assertEquals(3, ((Integer) GameHarness.field(StoryRollScreen.class, "scrollSpeed")).intValue());
		// Held down with no release: the speed stays 9 only while fire is down, and the key is
		// released once map 1 is reached.
		GameCanvasMain.instance.keyPressed(GameHarness.FIRE);
		GameHarness.frames(3);
		assertEquals(9, ((Integer) GameHarness.field(StoryRollScreen.class, "scrollSpeed")).intValue());
		GameHarness.waitFor("map 1", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == 1;
			}
		}, 20000);
		GameCanvasMain.instance.keyReleased(GameHarness.FIRE);
		assertEquals(3, GameCanvasMain.storyStep);
		assertEquals(12, GameCanvasMain.teams[0].tileX);
		assertEquals(11, GameCanvasMain.teams[0].tileY);
	}
}
