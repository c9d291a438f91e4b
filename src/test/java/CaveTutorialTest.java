/*
 * Both tests run in the one new game that MapTrip starts before them, and each begins by placing
 * the lead with goTo. The first test walks from map 32 into the cave maps 33 and 34 and back up to
 * 33, checking StageScene.tacticLevel and the exit labels on the way. The second reads the arrival
 * talk of story step 3 and follows the task marker to 教头. His talks then move tutorialStep on only
 * once its task is done.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trial cave's level and the tutorial tasks.
 */
public class CaveTutorialTest {
	@BeforeClass
	public static void start() {
		MapTrip.newGame();
	}

	@Test
	public void theTrialCaveStartsAtTheLeadsLevelAndRisesWithEachCaveMap() throws Exception {
		MapTrip.goTo(5, 32, 10, 10);
		// The lead is placed one tile above this exit of map 32, so one step down enters map 33.
		short[] down = TileMap.centerPositions[1];
		MapTrip.goTo(5, 32, down[0], down[1] - 1);
		MapTrip.lead().level = 7; // test setup: a lead who has grown
		MapTrip.walkInto(GameHarness.DOWN, 33);
		assertEquals("entered from outside: the lead's level", 7, StageScene.tacticLevel);
		String[] labels = (String[]) GameHarness.field(StageScene.class, "exitNames");
		assertEquals(GameCanvasMain.tacticInfo.getString("map32.name"), labels[0]);
		// The label shows the level of the next cave map: the lead's 7 plus one.
		assertEquals("the way on shows the next level", "试炼窟(Lv.8)", labels[1]);

		StageScene.enemies = null; // test setup: no map enemy on the way (battles are another job)
		MapTrip.walkInto(GameHarness.DOWN, 34);
		assertEquals(8, StageScene.tacticLevel);
		StageScene.enemies = null;
		MapTrip.walkInto(GameHarness.UP, 33);
		// Every cave map entered adds one, up or down: 7 on 33, 8 on 34, then 9 back on 33.
		assertEquals("going back up counts too", 9, StageScene.tacticLevel);
	}

	@Test
	public void theTaskMarkerLeadsToTheDrillMasterWhoseTalksMoveTheTutorialOn() {
		MapTrip.goTo(3, 1, 12, 11);
		assertEquals("the arrival talk of story step 3", 1, TalkDialog.talkType);
		MapTrip.readTalk();
		assertEquals(4, GameCanvasMain.storyStep);
		assertEquals(1, GameCanvasMain.tutorialStep);
		Npc master = MapTrip.npc("教头");
		assertEquals("the task marker points at 教头", master.tileX, GameCanvasMain.taskPositions[1][0]);
		assertEquals(master.tileY, GameCanvasMain.taskPositions[1][1]);

		MapTrip.walkTo(GameHarness.DOWN, 12, master.tileY);
		// His hit box blocks the walk, so the lead stops on the tile just left of him.
		MapTrip.walkUntilStopped(GameHarness.RIGHT);
		assertEquals(master.tileX - 1, MapTrip.lead().tileX);
		assertSame(master, StageScene.talkingNpc);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(35, TalkDialog.talkType);
		MapTrip.readTalk();
		assertEquals(2, GameCanvasMain.tutorialStep);

		GameHarness.press(GameHarness.FIRE);
		// FIRE on the same NPC replays his talk for the current step, which stays 2 while the task
		// is undone.
		assertEquals("task 2 (own a sword) is not done yet", 36, TalkDialog.talkType);
		MapTrip.readTalk();
		assertEquals(2, GameCanvasMain.tutorialStep);
		GameCanvasMain.inventory[1] = new Item((byte) 1, 1, false); // test setup: buying it is the shop's job
		GameHarness.press(GameHarness.FIRE);
		assertEquals("its done-talk", 37, TalkDialog.talkType);
		MapTrip.readTalk();
		assertEquals(3, GameCanvasMain.tutorialStep);
	}
}
