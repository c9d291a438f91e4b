/**
 * Reaching 青丘镇 (map 1) for the town jobs: a new game from the main menu (entry 1, first slot)
 * reaches the prologue on map 36; the prologue and the tutorial (a battle and many talks) are
 * another issue's path, so their outcome is set directly (hero back at level 1, 精卫 joined,
 * story step 5, tutorial done) and the party is sent to map 1 as a map change does.
 */
public class Town {
	public static void newGameInTown(int soundKey, int x, int y) {
		toPrologue(soundKey);
		GameCanvasMain.teams[0].initStats();
		GameCanvasMain.teams[1].active = true;
		GameCanvasMain.eventPhase = 8;
		GameCanvasMain.storyStep = 5;
		GameCanvasMain.tutorialStep = 10;
		StageScene.viewMode = 0;
		SceneManager.startSceneTimed(7, (byte) 36, 7, (byte) 1, x, y);
		waitForTown();
	}

	/**
	 * As newGameInTown, arriving on the tile left of the named NPC.
	 */
	public static Npc newGameNextTo(int soundKey, String name) {
		toPrologue(soundKey);
		Npc npc = npc(name);
		newGameInTown(soundKey, npc.tileX - 1, npc.tileY);
		return npc;
	}

	static void toPrologue(int soundKey) {
		if (GameCanvasMain.currentScreen == 7 && TileMap.mapId == 36)
			return;
		GameHarness.startToMainMenu(soundKey);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the prologue map", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == 36;
			}
		}, 20000);
	}

	/**
	 * Stands for walking up to an NPC of the town: the party is put on the tile left of it.
	 */
	public static void goNextTo(Npc npc) {
		SceneManager.startSceneTimed(7, (byte) 1, 7, (byte) 1, npc.tileX - 1, npc.tileY);
		GameHarness.waitForScreen(1, 3000);
		waitForTown();
	}

	public static void waitForTown() {
		GameHarness.waitFor("青丘镇", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == 1;
			}
		}, 20000);
	}

	/**
	 * The NPC of map 1 with this name.
	 */
	public static Npc npc(String name) {
		for (int i = 0; i < StageScene.npcs.length; i++)
			if (StageScene.npcs[i].mapId == 1 && name.equals(StageScene.npcs[i].name))
				return StageScene.npcs[i];
		throw new AssertionError("no " + name + " on map 1");
	}

	/**
	 * Fire next to an NPC starts its talk; fire and 8 read it to its end.
	 */
	public static void talkTo(final Npc npc) {
		GameHarness.waitFor("the talk bubble over " + npc.name, new GameHarness.Condition() {
			public boolean holds() {
				return StageScene.talkingNpc == npc;
			}
		}, 3000);
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 20 && GameCanvasMain.currentScreen == 7 && StageScene.viewMode != 0; i++)
			GameHarness.press(GameHarness.FIRE);
	}
}
