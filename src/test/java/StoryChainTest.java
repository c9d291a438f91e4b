import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The story from step 6 to the ending roll, through the game's own talks, boss battles and map
 * changes. The story up to step 6 is other tests' path, so a new game's party is set at
 * step 6 beside the elder on 青丘山. From there on it travels as the world map sends it: to the
 * door of the map that the quest marker of the step shows. Map enemies are taken off the maps it
 * crosses (battles are another job); the three bosses are fought with attacks alone.
 */
public class StoryChainTest {
	/**
	 * The quest marker's door is read from tacticInfo under "step" plus the current step, so step
	 * 10 reads "step10".
	 */
	static void toTheMarkedDoor() {
		MapTrip.toDoor(GameCanvasMain.tacticInfo.getInt("step" + GameCanvasMain.storyStep));
		// Clearing the map's enemies keeps random battles from breaking into the story's talks and
		// boss fights.
		Fight.paused(new Runnable() {
			public void run() {
				StageScene.enemies = null;
			}
		});
	}

	/** Waits for the talk, then reads it to its end. */
	static void read(final int talk) {
		GameHarness.waitFor("talk " + talk, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && StageScene.viewMode == StageScene.VIEW_TALK
						&& TalkDialog.talkType == talk;
			}
		}, 20000);
		// At most 20 presses, and it stops as soon as this talk closes or another starts, so the
		// talk that follows is not skipped.
		for (int i = 0; i < 20 && GameCanvasMain.currentScreen == 7 && StageScene.viewMode == StageScene.VIEW_TALK
				&& TalkDialog.talkType == talk; i++)
			GameHarness.press(GameHarness.FIRE);
	}

	static void winTheBossFight(String boss, int talk) throws Exception {
		// The map is kept so the test can wait for the return to it after the battle.
		int map = TileMap.mapId;
		MapTrip.heal(100);
		MapTrip.talkToTheOneBelow(boss, talk);
		Fight.readTalkToBattle();
		assertEquals("the boss alone", 1, BattleController.enemies.length);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("the boss of map " + map + " is beaten", Fight.fightToTheEnd());
		// Up to five presses close the win panels while the battle screen (5) is still up.
		for (int i = 0; i < 5 && GameCanvasMain.currentScreen == 5; i++)
			GameHarness.press(GameHarness.FIRE);
		MapTrip.waitForMap(map);
	}

	@Test
	public void theStoryPlaysFromStepSixToTheEndingRoll() throws Exception {
		MapTrip.newGame();
		Npc elder = MapTrip.npc("长老");
		// Step 6 is set here, and the party stands one tile left of the elder.
		MapTrip.goTo(6, elder.mapId, elder.tileX - 1, elder.tileY);
		MapTrip.talkTo(elder);
		// Talk 3 is the elder's talk at step 6.
		assertEquals(3, TalkDialog.talkType);

		toTheMarkedDoor();
		winTheBossFight("机关人", 4);
		assertEquals(7, GameCanvasMain.storyStep);
		read(10);
		read(11);
		// Talks 10 and 11 end with the party moved to map 38.
		MapTrip.waitForMap(38);
		assertTrue("女英 has joined", GameCanvasMain.teams[2].active);
		read(7);
		assertEquals(10, GameCanvasMain.storyStep);

		toTheMarkedDoor();
		MapTrip.talkToTheOneBelow("渔翁", 14);
		read(14);
		assertEquals(11, GameCanvasMain.storyStep);
		toTheMarkedDoor();
		read(12);
		assertEquals(12, GameCanvasMain.storyStep);
		toTheMarkedDoor();
		read(18);
		assertEquals(13, GameCanvasMain.storyStep);

		toTheMarkedDoor();
		// The marker at step 13 leads to map 1, where the seller and the smith are.
		assertEquals(1, TileMap.mapId);
		Npc seller = MapTrip.npc("白嫂"), smith = MapTrip.npc("贺老");
		MapTrip.walkTo(GameHarness.DOWN, MapTrip.lead().tileX, seller.tileY - 1);
		MapTrip.walkTo(GameHarness.LEFT, seller.tileX, seller.tileY - 1);
		GameHarness.press(GameHarness.FIRE);
		read(19);
		// Walking only left assumes the smith stands on the seller's row, to her left.
		MapTrip.walkTo(GameHarness.LEFT, smith.tileX, smith.tileY - 1);
		GameHarness.press(GameHarness.FIRE);
		read(20);
		read(21);
		read(22);
		MapTrip.waitForMap(9);
		read(23);
		assertEquals(16, GameCanvasMain.storyStep);

		toTheMarkedDoor();
		read(24);
		toTheMarkedDoor();
		read(25);
		toTheMarkedDoor();
		read(26);
		assertEquals(19, GameCanvasMain.storyStep);
		toTheMarkedDoor();
		winTheBossFight("石像", 5);
		read(28);
		assertEquals(21, GameCanvasMain.storyStep);
		toTheMarkedDoor();
		read(32);
		toTheMarkedDoor();
		winTheBossFight("妖蛋", 6);
		assertEquals(23, GameCanvasMain.storyStep);
		read(13);
		read(31);

		// Screen 4 is the ending roll.
		GameHarness.waitForScreen(4, 10000);
		assertEquals(25, GameCanvasMain.storyStep);
		String[] lines = (String[]) GameHarness.field(StoryRollScreen.class, "lines");
		// The roll must show exactly as many lines as rollEnd.sum names.
		assertEquals(GameCanvasMain.talkInfo.getInt("rollEnd.sum"), lines.length);
		// every line fades in to white, holds, and fades out before the next
		final boolean[] white = new boolean[lines.length];
		final int[] last = new int[1];
		GameHarness.waitFor("the main menu", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				if (GameCanvasMain.currentScreen == 4) {
					int line = ((Integer) GameHarness.field(StoryRollScreen.class, "lineIndex")).intValue();
					int fade = ((Integer) GameHarness.field(StoryRollScreen.class, "fadeValue")).intValue();
					// The roll never goes back to an earlier line.
					assertTrue(line >= last[0]);
					last[0] = line;
					// 0xffffff is full white, and each line must reach it at least once.
					white[line] |= fade == 0xffffff;
				}
				// Screen 2, the main menu, ends the wait.
				return GameCanvasMain.currentScreen == 2;
			}
		}, 30000);
		for (int i = 0; i < lines.length; i++)
			assertTrue("line " + i + " shown", white[i]);
	}
}
