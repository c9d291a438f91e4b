import static org.junit.Assert.*;

/**
 * Reaching a map for the map jobs. A new game from the main menu (entry 1, first slot) reaches the
 * prologue on map 36; the prologue (a battle and its talks) is another test's path, so its outcome
 * is set directly (hero back at level 1, 精卫 joined, prologue over) and the party is sent to a
 * map at a tile with the call the game's own map changes make. Walking is done with held keys.
 */
public class MapTrip {
	public static void newGame() {
		Fight.newGameToPrologue();
		// The hero goes back to level 1, 精卫 joins, and eventPhase 8 marks the prologue over.
		GameCanvasMain.teams[0].initStats();
		GameCanvasMain.teams[1].active = true;
		GameCanvasMain.eventPhase = 8;
	}

	/**
	 * Test setup: the story step is set and the party sent to the map at tile (x, y).
	 */
	public static void goTo(int storyStep, int map, int x, int y) {
		GameCanvasMain.storyStep = (byte) storyStep;
		// viewMode 0 is the plain map view, the one readTalk leaves when a talk closes.
		StageScene.viewMode = 0;
		SceneManager.startSceneTimed(7, (byte) -1, 7, (byte) map, x, y);
		// Screen 1 shows the change has begun; waitForMap then waits for the map screen.
		GameHarness.waitFor("the scene change", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 1;
			}
		}, 5000);
		waitForMap(map);
	}

	/**
	 * Sends the party through the door of the map, as the world map's enter point does.
	 */
	public static void toDoor(int map) {
		// Index 2 of the map's enter array is the marker the party appears at.
		int[] door = GameCanvasMain.tacticInfo.getIntArray("map" + map + ".enter");
		SceneManager.startSceneAtMarker(7, (byte) 0, 7, (byte) map, (byte) door[2]);
		waitForMap(map);
	}

	/**
	 * From the door the lead walks down to the one who stands below it; fire starts the talk.
	 */
	public static void talkToTheOneBelow(String name, int talk) {
		walkUntilStopped(GameHarness.DOWN);
		assertEquals(name, StageScene.talkingNpc.name);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(talk, TalkDialog.talkType);
	}

	/**
	 * On a map, the left soft key opens the status screen; on its bag tab the hp potions of slot
	 * 0 are used on each member whose hp is below the given share of his max hp; then back.
	 */
	public static void heal(int percent) throws Exception {
		boolean hurt = false;
		// Only active members of teams 0 to 2 count. With percent 50 and maxHp 120, hp 59 counts
		// as hurt and 60 does not.
		for (int m = 0; m < 3; m++)
			hurt |= GameCanvasMain.teams[m].active && GameCanvasMain.teams[m].hp * 100 < GameCanvasMain.teams[m].maxHp * percent;
		// Nothing is done unless someone is hurt and slot 0 still holds kind 10 with a quality
		// above 0.
		if (!hurt || GameCanvasMain.inventory[0].kind != 10 || GameCanvasMain.inventory[0].quality <= 0)
			return;
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(6, 10000);
		// tabIndex 2 is the bag tab.
		while (((Byte) GameHarness.field(StatusScreen.class, "tabIndex")).intValue() != 2)
			GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE); // use, on 夸父
		// The loop stops once slot 0 no longer holds kind 10, after the last potion is drunk.
		for (int m = 0; m < 3 && GameCanvasMain.inventory[0].kind == 10; m++) {
			Fighter member = GameCanvasMain.teams[m];
			// At most five potions per member.
			for (int i = 0; i < 5 && member.active && member.hp * 100 < member.maxHp * percent && GameCanvasMain.inventory[0].kind == 10; i++)
				GameHarness.press(GameHarness.FIRE);
			if (GameCanvasMain.inventory[0].kind == 10)
				GameHarness.press(GameHarness.DOWN); // the next member
		}
		// Three right soft presses back out to the map.
		GameHarness.press(GameHarness.RIGHT_SOFT, 3);
		GameHarness.waitForScreen(7, 10000);
	}

	public static void waitForMap(final int map) {
		GameHarness.waitFor("map " + map, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == map;
			}
		}, 20000);
	}

	public static Npc npc(String name) {
		for (int i = 0; i < StageScene.npcs.length; i++)
			if (StageScene.npcs[i].name.equals(name))
				return StageScene.npcs[i];
		throw new AssertionError("no NPC " + name);
	}

	public static Fighter lead() {
		return GameCanvasMain.teams[0];
	}

	/**
	 * Holds the key until the lead has set out for tile (x, y), then lets go; he stops there.
	 */
	public static void walkTo(int key, final int x, final int y) {
		GameCanvasMain.instance.keyPressed(key);
		GameHarness.waitFor("a step towards " + x + "," + y, new GameHarness.Condition() {
			public boolean holds() {
				// The target is in pixels at the tile's centre: tile (15, 10) is (248, 168).
				return lead().targetX == x * 16 + 8 && lead().targetY == y * 16 + 8;
			}
		}, 20000);
		// The key is let go once the last step has begun, so he stops on that tile.
		GameCanvasMain.instance.keyReleased(key);
		waitStill();
	}

	/**
	 * Holds the key until the lead stands still although the key is held, then lets go.
	 */
	public static void walkUntilStopped(int key) {
		GameCanvasMain.instance.keyPressed(key);
		int x = -1, y = -1;
		long end = System.currentTimeMillis() + 20000;
		// The same pixel in two samples four frames apart means he has stopped. x and y start at
		// -1 so the first pass always samples.
		while (x != lead().pixelX || y != lead().pixelY) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the lead never stopped");
			x = lead().pixelX;
			y = lead().pixelY;
			GameHarness.frames(4);
		}
		GameCanvasMain.instance.keyReleased(key);
		GameHarness.frames(3);
	}

	/**
	 * Holds the key until the party has walked off into the given map, then lets go.
	 */
	public static void walkInto(int key, int map) {
		GameCanvasMain.instance.keyPressed(key);
		waitForMap(map);
		GameCanvasMain.instance.keyReleased(key);
		GameHarness.frames(3);
	}

	private static void waitStill() {
		GameHarness.waitFor("the lead to stop", new GameHarness.Condition() {
			public boolean holds() {
				return lead().pixelX == lead().targetX && lead().pixelY == lead().targetY;
			}
		}, 5000);
		GameHarness.frames(3);
	}

	/**
	 * Stands for walking up to an NPC: the party is put on the tile left of it.
	 */
	public static void goNextTo(Npc npc) {
		// The story step stays as it is; only the place changes.
		goTo(GameCanvasMain.storyStep, npc.mapId, npc.tileX - 1, npc.tileY);
	}

	/**
	 * Fire next to an NPC starts its talk, which is read to its end.
	 */
	public static void talkTo(final Npc npc) {
		GameHarness.waitFor("the talk bubble over " + npc.name, new GameHarness.Condition() {
			public boolean holds() {
				return StageScene.talkingNpc == npc;
			}
		}, 3000);
		GameHarness.press(GameHarness.FIRE);
		readTalk();
	}

	/**
	 * Fire reads the open talk on until it closes.
	 */
	public static void readTalk() {
		// Stops after twenty presses, or once the talk closes or the screen leaves the map, as
		// when a battle starts.
		for (int i = 0; i < 20 && StageScene.viewMode == StageScene.VIEW_TALK && GameCanvasMain.currentScreen == 7; i++)
			GameHarness.press(GameHarness.FIRE);
	}
}
