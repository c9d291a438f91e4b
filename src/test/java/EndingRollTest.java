import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The ending: at story step 6 the elder (长老) on 青丘山 (map 3) gives talk 31, whose end sets the
 * story step to 25 and opens the ending roll; its lines fade in and out one after another, then
 * the main menu follows. The story up to step 6 is other issues' path, so the step is set and the
 * party sent to map 3 beside the elder.
 */
public class EndingRollTest {
	@Test
	public void talk31OpensTheEndingRollWhichReturnsToTheMainMenu() throws Exception {
		MapTrip.newGame();
		GameCanvasMain.storyStep = 6;
		Npc elder = MapTrip.npc("长老");
		MapTrip.goNextTo(elder);
		MapTrip.talkTo(elder);
		assertEquals(31, TalkDialog.talkType);
		GameHarness.waitForScreen(4, 10000);
		assertEquals(25, GameCanvasMain.storyStep);
		String[] lines = (String[]) GameHarness.field(StoryRollScreen.class, "lines");
		assertEquals(GameCanvasMain.talkInfo.getInt("rollEnd.sum"), lines.length);
		// every line fades in to white, holds, and fades out before the next
		final boolean[] white = new boolean[lines.length];
		final int[] last = new int[1];
		GameHarness.waitFor("the main menu", new GameHarness.Condition() {
			public boolean holds() throws Exception {
				if (GameCanvasMain.currentScreen == 4) {
					int line = ((Integer) GameHarness.field(StoryRollScreen.class, "lineIndex")).intValue();
					int fade = ((Integer) GameHarness.field(StoryRollScreen.class, "fadeValue")).intValue();
					assertTrue(line >= last[0]);
					last[0] = line;
					white[line] |= fade == 0xffffff;
				}
				return GameCanvasMain.currentScreen == 2;
			}
		}, 30000);
		for (int i = 0; i < lines.length; i++)
			assertTrue("line " + i + " shown", white[i]);
	}
}
