/**
 * Shared steps of the battle and story tests. A new game from the main menu (entry 1, first slot)
 * reaches the prologue on map 36 with talk 53 open; fire reads it and starts the prologue battle.
 * Field battles start from a map reached with MapTrip. Changes a test makes to a fight's units are
 * made while the game loop waits between two frames.
 */
public class Fight {
	public static void newGameToPrologue() {
		// Screen 7 is the map, and viewMode 1 is the open talk.
		if (GameCanvasMain.instance == null) // else a test has started it with its own sound choice
			GameHarness.startToMainMenu(GameHarness.RIGHT_SOFT);
		// Two fires pick entry 1, then the first slot.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("talk 53 on map 36", new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 7 && TileMap.mapId == 36 && StageScene.viewMode == 1
						&& TalkDialog.talkType == 53;
			}
		}, 20000);
	}

	/**
	 * From talk 53: fire reads it on until the battle's start panel shows.
	 */
	public static void readTalkToBattle() {
		// At most ten reads; the loop stops as soon as the screen leaves the map (7).
		for (int i = 0; i < 10 && GameCanvasMain.currentScreen == 7; i++)
			GameHarness.press(GameHarness.FIRE);
		waitState(0);
	}

	/**
	 * Puts a map enemy on the tile right of the lead and keeps it there (its wandering is put off),
	 * then the lead steps right onto it; waits for the battle's start panel. On a map without
	 * enemies of its own (a boss map) one is made.
	 */
	public static EnemyOnMap encounter() {
		final EnemyOnMap[] touched = new EnemyOnMap[1];
		paused(new Runnable() {
			public void run() {
				if (StageScene.enemies == null)
					StageScene.enemies = new EnemyOnMap[] { new EnemyOnMap(0, 0) };
				EnemyOnMap e = null;
				for (int i = 0; i < StageScene.enemies.length && e == null; i++)
					if (StageScene.enemies[i].visible)
						e = StageScene.enemies[i];
				// At least one enemy must be visible. Otherwise e stays null and the next
				// assignment throws NullPointerException.
				touched[0] = e;
				Fighter lead = GameCanvasMain.teams[0];
				// Tile and target are set equal, so the enemy has nowhere to walk.
				e.tileX = e.targetTileX = lead.tileX + 1;
				e.tileY = e.targetTileY = lead.tileY;
				// Pixel position is the tile's centre: tile 11 gives 11 * 16 + 8 = 184.
				e.pixelX = e.tileX * 16 + 8;
				e.pixelY = e.tileY * 16 + 8;
				try {
					java.lang.reflect.Field f = EnemyOnMap.class.getDeclaredField("lastMoveMs");
					f.setAccessible(true);
					// A lastMoveMs far in the future puts off its wandering. Half of
					// Long.MAX_VALUE leaves room to add a delay without overflowing.
					f.setLong(e, Long.MAX_VALUE / 2);
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
		});
		// Three frames of right are held for the step onto the enemy.
		GameHarness.hold(GameHarness.RIGHT, 3);
		waitState(0);
		return touched[0];
	}

	/**
	 * Runs r while the game thread waits between two frames (it cannot start the next frame
	 * until r is done).
	 */
	public static void paused(Runnable r) {
		for (;;) {
			// Holding the canvas lock keeps the game thread from starting its next frame until r
			// returns.
			synchronized (GameCanvasMain.instance) {
				StackTraceElement[] st = GameCanvasMain.gameThread.getStackTrace();
				int i = 0;
				// Skips the java.* frames at the top of the game thread's stack, such as a sleep.
				while (i < st.length && st[i].getClassName().startsWith("java."))
					i++;
				// i > 0 and GameCanvasMain.run next means the thread waits inside its loop, not in
				// the middle of a frame.
				if (i > 0 && i < st.length && st[i].getClassName().equals("GameCanvasMain")
						&& st[i].getMethodName().equals("run")) {
					r.run();
					return;
				}
			}
			// Otherwise the lock is released and the check repeats after 1 ms.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void waitState(final int s) {
		GameHarness.waitFor("battle state " + s, new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == 5 && BattleController.state == s;
			}
		}, 20000);
	}

	/**
	 * Waits for the command ring of the next member's turn, or for the battle to end (win panel,
	 * defeat panel or another screen). True if it is a member's turn.
	 */
	public static boolean nextTurn() {
		GameHarness.waitFor("a member's turn", new GameHarness.Condition() {
			public boolean holds() {
				// Done on a member's turn (8), the win panel (2) or the defeat panel (22), or when
				// the screen is no longer the battle (5).
				return GameCanvasMain.currentScreen != 5 || BattleController.state == 8 || BattleController.state == 2
						|| BattleController.state == 22;
			}
		}, 30000);
		return GameCanvasMain.currentScreen == 5 && BattleController.state == 8;
	}

	/**
	 * On the command ring: attack (slot 0), move the cursor to a living enemy, fire.
	 */
	public static void attack() {
		GameHarness.press(GameHarness.FIRE);
		// Dead targets are skipped: each press down moves the cursor on, and six tries bound the
		// loop.
		for (int i = 0; i < 6 && BattleController.enemies[BattleController.targetIndex].hp <= 0; i++)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
	}

	/**
	 * Attacks on every member's turn until the battle ends; true if it ended in the win panel.
	 */
	public static boolean fightToTheEnd() {
		// Sixty turns at most; the loop stops as soon as nextTurn finds no member's turn.
		for (int i = 0; i < 60 && nextTurn(); i++)
			attack();
		return GameCanvasMain.currentScreen == 5 && BattleController.state == 2;
	}
}
