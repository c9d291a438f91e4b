/*
 * Checks walking and map changes on map 1 in one game that start() creates once for the whole
 * class. The tests share that game's static state, so each one first places the party with
 * MapTrip.goTo, which also sets the story step to 4 or 5. Moves are raw key presses and holds.
 * Results are read back from the lead Fighter, TileMap's camera and exit tables, StageScene's view
 * mode and TalkDialog.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On a map: walk, change maps by an exit, travel the world map, talk to an NPC.
 * Map 1 (青丘镇, 50x50, walls round the edge) has exits up (world map), right (map 2) and down.
 */
public class FieldMapTest {
	@BeforeClass
	public static void start() {
		MapTrip.newGame();
	}

	@Test
	public void holdingAKeyWalksTheLeadUntilAWallWithCameraAndFollower() {
		// Column 30 lies far enough right that the camera has already scrolled, which the camera >
		// 0 check relies on.
		MapTrip.goTo(5, 1, 30, 20);
		Fighter lead = MapTrip.lead();
		int camera = TileMap.cameraX;
		// The key stays held until the lead's pixel position is unchanged across four frames, so
		// the stop comes from the wall and not from a release.
		MapTrip.walkUntilStopped(GameHarness.LEFT);
		assertEquals("the wall at column 0 stops him", 1, lead.tileX);
		assertEquals(20, lead.tileY);
		assertEquals("released, he stands facing left", 7, lead.direction);
		assertTrue(camera > 0);
		assertEquals("the camera followed him to the map's edge", 0, TileMap.cameraX);
		// Four more frames let the follower finish its step: the lead on column 1 plus two steps
		// gives column 3.
		GameHarness.frames(4);
		assertEquals("精卫 trails two steps behind", 3, GameCanvasMain.teams[1].tileX);
		assertEquals(20, GameCanvasMain.teams[1].tileY);
	}

	@Test
	public void anNpcStopsTheWalk() {
		Npc npc = MapTrip.npc("白嫂");
		// Starting three tiles left of the NPC on its row means walking right passes two free
		// tiles before the NPC blocks.
		MapTrip.goTo(5, 1, npc.tileX - 3, npc.tileY);
		MapTrip.walkUntilStopped(GameHarness.RIGHT);
		assertEquals("he stops before 白嫂", npc.tileX - 1, MapTrip.lead().tileX);
	}

	@Test
	public void anExitEntersTheLinkedMapAtTheSpawnMarkerOfThatSide() throws Exception {
		// The first trip loads map 1, so the exit names and centre positions read next are map
		// 1's.
		MapTrip.goTo(5, 1, 25, 25);
		String[] labels = (String[]) GameHarness.field(StageScene.class, "exitNames");
		InfoFile info = GameCanvasMain.tacticInfo;
		assertArrayEquals("up leads to the world map, down to map 32, right to map 2",
				new String[] { info.getString("map0.name"), info.getString("map32.name"), null, info.getString("map2.name") }, labels);
		// Index 3 of the exit tables is the right side, matching the fourth label; the party
		// starts one tile short of its centre.
		short[] right = TileMap.centerPositions[3];
		MapTrip.goTo(5, 1, right[0] - 1, right[1]);
		MapTrip.walkInto(GameHarness.RIGHT, 2);
		// These are read after the change, so they are map 2's marker for the same side.
		assertEquals(TileMap.markerPositions[3][0], MapTrip.lead().tileX);
		assertEquals(TileMap.markerPositions[3][1], MapTrip.lead().tileY);
	}

	@Test
	public void theWorldMapTakesTenGoldAndItsEnterPointLeadsBack() {
		MapTrip.goTo(4, 1, 25, 25);
		short[] up = TileMap.centerPositions[0];
		MapTrip.goTo(4, 1, up[0], up[1] + 1);
		// One gold short of the ten the crossing takes.
		GameCanvasMain.gold = 9;
		// The key is pressed directly and kept down while the game brings up talk 55, then
		// released.
		GameCanvasMain.instance.keyPressed(GameHarness.UP);
		GameHarness.waitFor("talk 55", new GameHarness.Condition() {
			public boolean holds() {
				return StageScene.viewMode == StageScene.VIEW_TALK && TalkDialog.talkType == 55;
			}
		}, 5000);
		GameCanvasMain.instance.keyReleased(GameHarness.UP);
		MapTrip.readTalk();
		assertEquals(1, TileMap.mapId);
		assertEquals("talk 55 steps him back off the exit", up[1] + 1, MapTrip.lead().tileY);

		// With enough gold, holding up crosses onto the world map, map 0.
		GameCanvasMain.gold = 10;
		MapTrip.walkInto(GameHarness.UP, 0);
		assertEquals(8, MapTrip.lead().tileX);
		assertEquals(10, MapTrip.lead().tileY);
		// 8 * 16 + 8 = 136, the middle pixel of tile 8 on 16-pixel tiles.
		assertEquals("the quest marker shows map 1's enter point (step 4)", 8 * 16 + 8, StageScene.questScreenX);
		assertEquals(8 * 16 + 8, StageScene.questScreenY);
		// From tile (8, 10), holding up reaches the enter point and lands on map 1; marker 1 is
		// read after the change, so it is map 1's.
		MapTrip.walkInto(GameHarness.UP, 1);
		assertEquals(TileMap.markerPositions[1][0], MapTrip.lead().tileX);
		assertEquals(TileMap.markerPositions[1][1], MapTrip.lead().tileY);
	}

	@Test
	public void fireNearAnNpcOpensItsTalkAndItsEndActionRuns() throws Exception {
		final Npc npc = MapTrip.npc("村长");
		MapTrip.goTo(5, 1, npc.tileX - 1, npc.tileY);
		// Fire is pressed only once the bubble names 村长 as the NPC in reach.
		GameHarness.waitFor("the talk bubble over 村长", new GameHarness.Condition() {
			public boolean holds() {
				return StageScene.talkingNpc == npc;
			}
		}, 3000);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(StageScene.VIEW_TALK, StageScene.viewMode);
		assertEquals("his talk0", 63, TalkDialog.talkType);
		assertTrue(((String) GameHarness.field(TalkDialog.class, "text")).startsWith("村长："));
		// Each fire press shows the next part; the loop ends at the first text not spoken by 村长.
		while (((String) GameHarness.field(TalkDialog.class, "text")).startsWith("村长："))
			GameHarness.press(GameHarness.FIRE);
		assertTrue("fire reads on to the next part", ((String) GameHarness.field(TalkDialog.class, "text")).startsWith("夸父："));
		// heads is indexed by the speaker's charId, so a non-null entry there means the portrait
		// is loaded.
		Animation[] heads = (Animation[]) GameHarness.field(TalkDialog.class, "heads");
		assertNotNull("with 夸父's portrait", heads[((Byte) GameHarness.field(TalkDialog.class, "charId")).byteValue()]);
		// readTalk presses fire at most twenty times while the talk view stays open.
		MapTrip.readTalk();
		assertEquals(0, StageScene.viewMode);
		assertEquals("a plain talk at story step 5 moves the story on", 6, GameCanvasMain.storyStep);
	}
}
