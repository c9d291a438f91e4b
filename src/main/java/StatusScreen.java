/*
 * Runs the in-game status menu, a five-tab screen whose tab is held in tabIndex: party cards with
 * an attribute detail view (0), one member's equipment (1), the inventory with an action menu (2),
 * a skill grid (3) and a system menu (4). open loads the artwork lazily and places the cursor,
 * updateInput reads keyPressedState and changes state, updateAnimations advances the header
 * arrows, and paint draws whatever the state fields select. All state is static, so the chosen
 * tab, member and item survive between openings. Each tab's inner level lives in playerPanelMode,
 * subState, skillPanelMode or systemMode, and paint and updateInput switch on the same values, so
 * a new level must be added to both.
 */
import javax.microedition.lcdui.Graphics;

public class StatusScreen {
	public StatusScreen self = this;
	private static CachedImage bgStatusUp;
	private static CachedImage iconMainSelected;
	private static CachedImage bgStatusPlayer;
	private static CachedImage[] statusPlayers;
	private static CachedImage statusIcon;
	private static CachedImage numPlayerPara;
	private static CachedImage numLevel;
	private static CachedImage bgStatusPlayerDetail;
	private static CachedImage lifeBar;
	private static CachedImage bgStatusItem;
	private static CachedImage magicBar;
	private static CachedImage addIcon;
	private static CachedImage bgStatusSkill;
	private static CachedImage skillBack;
	private static CachedImage playerMagicName;
	private static CachedImage statusHead;
	private static CachedImage selectionBar;
	private static CachedImage bgStatusEquip;
	private static CachedImage itemParaName;
	public static CachedImage bgStatusSystem;

	private static Animation namePlayerDetailAni;
	private static Animation triStatusMainLAni;
	private static Animation triStatusMainRAni;

	/**
	 * Current tab, 0 to 4. updateTabInput wraps it, and it also indexes slotPositions when the
	 * header is drawn.
	 */
	private static byte tabIndex;
	private static byte playerPanelMode;
	/**
	 * Inventory-tab level: 0 is the item list, 1 the action menu, 2 the member choice, 3 the
	 * discard confirmation and 4 the town list. paint and updateEquipPanel map each value to the
	 * matching draw and input method.
	 */
	private static byte subState;
	private static byte skillPanelMode;
	private static byte systemMode;
	private static byte townIndex;
	/**
	 * Member shown in tab 0, 0 to 2. It indexes teams and playerCardPositions and sets the name
	 * animation's sequence.
	 */
	private static byte playerIndex;
	private static byte talentRow;
	private static byte skillIndex;
	/**
	 * Skill grid cell, 0 to 19. cell / 4 is the column and cell % 4 the row, so cell 9 sits in
	 * column 2, row 1.
	 */
	private static byte skillCell;
	private static byte menuPlayerIndex;
	private static byte systemIndex;
	private static byte itemIndex;
	/**
	 * Row of the cursor inside the visible inventory window, 0 to visibleRows - 1. The first row
	 * shown is inventory[itemIndex - scrollOffset].
	 */
	private static byte scrollOffset;
	private static byte itemDetailIndex;
	private static byte equipPlayerIndex;
	/**
	 * Enable flags rebuilt by setSubState. In sub-state 1 they refer to the three action entries,
	 * and in sub-state 2 to the three party members.
	 */
	private static boolean[] itemEnabled;
	/**
	 * Rows shown in the inventory list. paint resets it to 6 every frame, and updateEquipSlots
	 * uses it to clamp scrollOffset.
	 */
	private static int visibleRows;
	/**
	 * Scene index and position saved by open, handed to startSceneTimed whenever the player leaves
	 * the menu.
	 */
	private static int returnIndex;
	private static int returnX;
	private static int returnY;
	private static CachedImage[] talentImages;
	private static CachedImage talentN;
	private static CachedImage numSkillLevel;

	private static boolean needsInit = true;
	/**
	 * Number of town entries listed, counted by buildTownList from the first four townFlags bits.
	 */
	private static int townCount;
	private static boolean[] townEnabled;

	/**
	 * Top-left corner of each tab's icon in the header, indexed by tabIndex. slotSize gives each
	 * icon cell's width and height.
	 */
	private static final int[][] slotPositions = new int[][] { { 5, 14 }, { 48, 35 }, { 98, 41 }, { 148, 35 }, { 191, 14 } };
	private static final int[] slotSize = new int[] { 44, 20 };
	/**
	 * Top-left corners of the three member cards in tab 0. The cursor sits 177 px right and 42 px
	 * down from the selected one.
	 */
	private static final int[][] playerCardPositions = new int[][] { { 25, 82 }, { 25, 153 }, { 25, 224 } };
	private static final int[] statsOrigin = new int[] { 62, 178 };
	private static final int[] talentCursorOffset = new int[] { 15, 8 };
	private static final int[] playerListOrigin = new int[] { 6, 119 };
	/**
	 * Added to playerListOrigin to place the cursor beside a portrait; further rows sit 44 px
	 * lower.
	 */
	private static final int[] cursorOffset = new int[] { 27, 34 };
	private static final int[] equipListOrigin = new int[] { 34, 112 };
	/**
	 * Added to equipListOrigin to place the cursor at the right end of an inventory row; rows are
	 * 19 px apart.
	 */
	private static final int[] equipOffset = new int[] { 172, 11 };
	private static final int[] skillPanelOrigin = new int[] { 90, 90 };
	private static final int[] skillCursorOffset = new int[] { 25, 17 };
	/**
	 * Width and height of one skill cell. drawSkillGrid and the cursor code both step by these
	 * values.
	 */
	private static final int[] skillCellSize = new int[] { 33, 25 };

	/**
	 * Stores the return scene and position, then resets the cursor and places it on the member in
	 * playerIndex, which keeps its value from the last visit. Every resource is loaded only while
	 * its field is null, so reopening reuses what is cached. The exceptions are the talent sheets
	 * and talentN, which unload releases.
	 */
	public static void open(int returnIndex, int returnX, int returnY) {
		GameCanvasMain.onResume();
		StatusScreen.returnIndex = returnIndex;
		StatusScreen.returnX = returnX;
		StatusScreen.returnY = returnY;
		GameCanvasMain.cursor.reset();
		GameCanvasMain.cursor.setStyle(false, true);
		placeCursorOnPlayer();
		SceneManager.tickRepaint();

		if (bgStatusUp == null) {
			bgStatusUp = CachedImage.load("/bgStatusUp.png", true);
		}
		if (iconMainSelected == null) {
			iconMainSelected = CachedImage.load("/iconMainSelected.png", true);
		}
		if (bgStatusPlayer == null) {
			bgStatusPlayer = CachedImage.load("/bgStatusPlayer.png", true);
		}
		if (bgStatusItem == null) {
			bgStatusItem = CachedImage.load("/bgStatusItem.png", true);
		}
		if (statusPlayers == null) {
			// One card image per character, picked by fighter.playerIndex in drawPlayerCard.
			statusPlayers = new CachedImage[3];
			for (int i = 0; i < statusPlayers.length; i++) {
				statusPlayers[i] = CachedImage.load("/statusPlayer" + i + ".png", true);
			}
		}
		if (numPlayerPara == null) {
			numPlayerPara = CachedImage.load("/numPlayerPara.png", true);
		}
		if (numLevel == null) {
			numLevel = CachedImage.load("/numLevel.png", true);
		}
		if (bgStatusPlayerDetail == null) {
			bgStatusPlayerDetail = CachedImage.load("/bgStatusPlayerDetail.png", true);
		}
		if (playerMagicName == null) {
			playerMagicName = CachedImage.load("/playerMagicName.png", true);
		}
		if (lifeBar == null) {
			lifeBar = CachedImage.load("/lifeBar.png", true);
		}
		if (magicBar == null) {
			magicBar = CachedImage.load("/magicBar.png", true);
		}
		if (addIcon == null) {
			addIcon = CachedImage.load("/add.png", true);
		}
		if (bgStatusSkill == null) {
			bgStatusSkill = CachedImage.load("/bgStatusSkill.png", true);
		}
		if (skillBack == null) {
			skillBack = CachedImage.load("/skillBack.png", true);
		}
		if (bgStatusSystem == null) {
			bgStatusSystem = CachedImage.load("/bgStatusSystem.png", true);
		}
		if (namePlayerDetailAni == null) {
			namePlayerDetailAni = new Animation("/namePlayerDetail.ani");
		}
		if (triStatusMainLAni == null) {
			triStatusMainLAni = new Animation("/triStatusMainL.ani");
		}
		if (triStatusMainRAni == null) {
			triStatusMainRAni = new Animation("/triStatusMainR.ani");
		}
		if (statusIcon == null) {
			statusIcon = CachedImage.load("/statusIcon.png", true);
		}
		// The three slots stay null here; drawSkillCell loads each member's sheet the first time
		// that member's grid is drawn.
		if (talentImages == null) {
			talentImages = new CachedImage[3];
		}
		if (talentN == null) {
			talentN = CachedImage.load("/talentN.png", true);
		}
		if (bgStatusEquip == null) {
			bgStatusEquip = CachedImage.load("/bgStatusEquip.png", true);
		}
		if (statusHead == null) {
			statusHead = CachedImage.load("/statusHead.png", true);
		}
		if (itemParaName == null) {
			itemParaName = CachedImage.load("/itemParaName.png", true);
		}
		SceneManager.tickRepaint();
	}

	/**
	 * For playerIndex 1 the cursor goes to (25 + 177, 153 + 42) = (202, 195).
	 */
	private static void placeCursorOnPlayer() {
		GameCanvasMain.cursor.moveTo(playerCardPositions[playerIndex][0] + 177, playerCardPositions[playerIndex][1] + 42);
	}

	/**
	 * Puts tab 1 back on the first member, next to the top portrait at (33, 153).
	 */
	private static void selectFirstPlayer() {
		menuPlayerIndex = 0;
		GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1]);
	}

	/**
	 * Puts the cursor beside skillIndex's portrait. For skillIndex 2 that is (33, 153 + 88) = (33,
	 * 241).
	 */
	private static void placeCursorOnSkillMember() {
		GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1] + skillIndex * 44);
	}

	/**
	 * Returns the inventory tab to its list level and puts the cursor on row scrollOffset. For
	 * scrollOffset 3 that is (206, 112 + 11 + 57) = (206, 180).
	 */
	private static void enterEquipPanel() {
		tabIndex = 2;
		subState = 0;
		GameCanvasMain.cursor.moveTo(equipListOrigin[0] + equipOffset[0], equipListOrigin[1] + equipOffset[1] + scrollOffset * 19);
	}

	/**
	 * Only the count of set flags matters, so the list always shows the first townCount names. A
	 * position then maps to a destination in updateTownList. Every listed town is enabled, and the
	 * screen switches to sub-state 4.
	 */
	private static void buildTownList() {
		townIndex = 0;
		townCount = 0;
		for (int i = 0; i < 4; i++) {
			if (GameCanvasMain.townFlags.isPressed(i)) {
				townCount++;
			}
		}
		townEnabled = new boolean[townCount];
		for (int i = 0; i < townCount; i++) {
			townEnabled[i] = true;
		}
		subState = 4;
	}

	/**
	 * Releases the per-member talent sheets and talentN and drops the array. open recreates the
	 * array, and the sheets reload lazily.
	 */
	public static void unload() {
		GameCanvasMain.onPause();
		if (talentImages != null) {
			for (int i = 0; i < talentImages.length; i++) {
				if (talentImages[i] != null) {
					talentImages[i] = CachedImage.releaseImage(talentImages[i]);
				}
			}
			talentImages = null;
		}
		talentN = CachedImage.releaseImage(talentN);
	}

	/**
	 * Resets the clip, draws the shared header background and then the active tab. The right soft
	 * key is drawn last so it sits above every panel. visibleRows is set here before any update
	 * uses it.
	 */
	public static void paint(Graphics graphics) {
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusUp.drawAt(graphics, ScreenMetrics.screenWidth / 2, 0, 17);
		int baseY = 64;
		visibleRows = 6;
		switch (tabIndex) {
		// Tab 0 shows the detail view when playerPanelMode is 1 and the card list otherwise.
		case 0:
			if (playerPanelMode == 1) {
				drawPlayerDetail(graphics, baseY);
				break;
			}
			drawPlayerStatus(graphics, baseY);
			break;
		case 1:
			drawPlayerPanel(graphics, baseY);
			break;
		case 2:
			drawEquipPanel(graphics, baseY);
			break;
		case 3:
			drawSkillPanel(graphics, baseY);
			break;
		case 4:
			drawSystemPanel(graphics, baseY);
			break;
		}
		GameCanvasMain.drawRightSoftKey(graphics);
	}

	/**
	 * Clips to the selected tab's slot and shifts the icon strip up by tabIndex * 20, so only that
	 * tab's row shows. For tab 2 the strip is drawn at y = 41 - 40 = 1, and rows 40 to 59 fall
	 * inside the slot. The side arrows appear only when current equals target, which callers use
	 * to mean the panel is at its top level.
	 */
	private static void drawTabHeader(Graphics graphics, int baseY, int current, int target) {
		graphics.setClip(slotPositions[tabIndex][0], slotPositions[tabIndex][1], slotSize[0], slotSize[1]);
		iconMainSelected.drawAt(graphics, slotPositions[tabIndex][0], slotPositions[tabIndex][1] - tabIndex * slotSize[1], 0);
		if (current == target) {
			triStatusMainLAni.drawAt(graphics, null, slotPositions[tabIndex][0] - 2, slotPositions[tabIndex][1] + 11);
			triStatusMainRAni.drawAt(graphics, null, slotPositions[tabIndex][0] + slotSize[0] + 2, slotPositions[tabIndex][1] + 11);
		}
	}

	private static void drawSystemPanel(Graphics graphics, int baseY) {
		switch (systemMode) {
		case 0:
			drawTabHeader(graphics, baseY, systemMode, 0);
			drawSystemMenu(graphics, baseY);
			break;
		case 1:
			MainMenu.paintHelp(graphics);
			break;
		case 2:
			MainMenu.paintOptions(graphics);
			break;
		case 3:
			// Level 3 is the return-to-title confirmation; both soft keys are drawn for confirm
			// and back.
			GameCanvasMain.drawFrame(graphics, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "\u786e\u8ba4\u653e\u5f03?");
			GameCanvasMain.drawLeftSoftKey(graphics);
			GameCanvasMain.drawRightSoftKey(graphics);
			break;
		}
	}

	private static void drawSystemMenu(Graphics graphics, int baseY) {
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusSystem.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);
		// All four system entries are enabled. The cursor is placed only when currentScreen is 6.
		drawOptionList(graphics, GameCanvasMain.systemInfo.getStringArray("status.system"), new boolean[] { true, true, true, true }, systemIndex, tabIndex, 4, GameCanvasMain.currentScreen == 6);
	}

	private static void drawPartyPortraits(Graphics graphics, int selected) {
		for (int idx = 0; idx < GameCanvasMain.teams.length; idx++) {
			if (GameCanvasMain.teams[idx].active) {
				// Each portrait is clipped to a 42×42 cell, and cells are 44 px apart.
				graphics.setClip(playerListOrigin[0], playerListOrigin[1] + idx * 44, 42, 42);
				// Selected portrait uses the left column of the sheet
				statusHead.drawAt(graphics, playerListOrigin[0] - (idx == selected ? 0 : 42), playerListOrigin[1] + idx * 44 - idx * 42, 0);
			}
		}
	}

	/**
	 * Tab 1 shows the three equipment pieces of menuPlayerIndex, stacked 77 px apart from y 99.
	 */
	private static void drawPlayerPanel(Graphics graphics, int baseY) {
		drawTabHeader(graphics, baseY, 0, 0);
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusEquip.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);
		drawPartyPortraits(graphics, menuPlayerIndex);
		for (int idx = 0; idx < 3; idx++) {
			GameCanvasMain.teams[menuPlayerIndex].equipment[idx].drawDetail(graphics, 58, 99 + idx * 77, false, 0, itemParaName, numPlayerPara);
		}
	}

	private static void drawEquipPanel(Graphics graphics, int baseY) {
		drawTabHeader(graphics, baseY, subState, 0);
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusItem.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);

		baseY += 31;
		// Shows the gold total, then the highlighted position as itemIndex + 1 out of
		// itemCapacity.
		Draw.drawNumber(graphics, numPlayerPara.getImage(), GameCanvasMain.gold, 0, 45, baseY, -1, 9, 6, false, null, 0);
		Draw.drawScale(graphics, numPlayerPara, 9, itemIndex + 1, 6, GameCanvasMain.itemCapacity, 6, 24, 207, baseY, -1, 0);

		// The window starts at itemIndex - scrollOffset. With itemIndex 8 and scrollOffset 5 it
		// shows slots 3 to 8. Slots past the array end or holding null are left blank.
		for (byte slot = 0; slot < visibleRows; slot++) {
			if (slot + (itemIndex - scrollOffset) < GameCanvasMain.inventory.length && GameCanvasMain.inventory[slot + (itemIndex - scrollOffset)] != null) {
				GameCanvasMain.inventory[slot + (itemIndex - scrollOffset)].drawItemFull(graphics, equipListOrigin[0], equipListOrigin[1] + slot * 19, 173, true, 2, false, false, true);
			}
		}

		// baseY is now 64 + 31 + 151 = 246, where the highlighted item's details are drawn.
		baseY += 151;
		if (GameCanvasMain.inventory[itemIndex] != null) {
			GameCanvasMain.inventory[itemIndex].drawDetail(graphics, 35, baseY, false, 0, itemParaName, numPlayerPara);
		}
		// Overlays for the deeper levels are drawn on top of the list.
		switch (subState) {
		case 1:
			drawItemDetail(graphics);
			break;
		case 2:
			drawItemList(graphics);
			break;
		case 3:
			drawAbandonConfirm(graphics);
			break;
		case 4:
			drawTownList(graphics);
			break;
		}
	}

	private static void drawTownList(Graphics graphics) {
		// System.arraycopy throws IndexOutOfBoundsException if the configured array has fewer than
		// townCount names.
		String[] towns = GameCanvasMain.systemInfo.getStringArray("status.towns");
		String[] townNames = new String[townCount];
		System.arraycopy(towns, 0, townNames, 0, townCount);
		drawOptionList(graphics, townNames, townEnabled, townIndex, subState, 4, GameCanvasMain.currentScreen == 6);
	}

	private static void drawAbandonConfirm(Graphics graphics) {
		// Builds a centred box five Chinese character widths wide and one font line tall for the
		// prompt.
		int width = ScreenMetrics.chineseCharWidth * 5;
		int height = ScreenMetrics.fontHeight;
		int x = ScreenMetrics.screenWidth / 2 - width / 2;
		int y = ScreenMetrics.screenHeight / 2 - height / 2;
		GameCanvasMain.drawPanel(graphics, x, y, width, height);
		GameCanvasMain.drawWrappedText(graphics, GameCanvasMain.systemInfo.getString("status.abandonConfirm"), 99, 0, x, y, 0, 12582912, false, 0);
		GameCanvasMain.drawLeftSoftKey(graphics);
	}

	/**
	 * Draws one centred 29 px bar with text centred inside it, with optional soft keys. It shares
	 * the lazily loaded selectionBar with drawOptionList.
	 */
	public static void drawMessageBar(Graphics graphics, String text, boolean showLeft, boolean showRight) {
		if (selectionBar == null) {
			selectionBar = CachedImage.load("selectionBar.png", true);
		}
		int height = 29;
		int y = ScreenMetrics.screenHeight / 2 - height / 2;
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		selectionBar.drawAt(graphics, ScreenMetrics.screenWidth / 2, y, 17);
		int x = ScreenMetrics.screenWidth / 2 - GameCanvasMain.font.stringWidth(text) / 2;
		int textY = y + height / 2 - ScreenMetrics.fontHeight / 2;
		Draw.drawText(graphics, text.toCharArray(), GameCanvasMain.font, ScreenMetrics.fontHeight, 0, ScreenMetrics.screenWidth, x, textY, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 16777215, true, false, 0);
		if (showLeft) {
			GameCanvasMain.drawLeftSoftKey(graphics);
		}
		if (showRight) {
			GameCanvasMain.drawRightSoftKey(graphics);
		}
	}

	/**
	 * Stacks options in 29 px rows centred on the screen. The expression options.length *
	 * rowHeight / 2 multiplies first, so three options put top 43 px above the middle. enabled
	 * needs at least options.length entries. The cursor is moved beside row selected only when
	 * current equals target and showCursor is set. Callers therefore pass their own state and the
	 * state their list belongs to, so a list drawn under another overlay does not pull the cursor.
	 */
	public static void drawOptionList(Graphics graphics, String[] options, boolean[] enabled, int selected, int current, int target, boolean showCursor) {
		if (selectionBar == null) {
			selectionBar = CachedImage.load("selectionBar.png", true);
		}
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		int rowHeight = 29;
		int top = ScreenMetrics.screenHeight / 2 - options.length * rowHeight / 2;
		for (int i = 0; i < options.length; i++) {
			selectionBar.drawAt(graphics, ScreenMetrics.screenWidth / 2, top + i * rowHeight, 17);
		}
		int enabledColor = 16777215;
		int disabledColor = 8224125;
		for (int i = 0; i < options.length; i++) {
			// Each label is centred horizontally on its own measured width.
			int x = ScreenMetrics.screenWidth / 2 - GameCanvasMain.font.stringWidth(options[i]) / 2;
			int y = top + i * rowHeight + rowHeight / 2 - ScreenMetrics.fontHeight / 2;
			Draw.drawText(graphics, options[i].toCharArray(), GameCanvasMain.font, ScreenMetrics.fontHeight, 0, ScreenMetrics.screenWidth, x, y, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, enabled[i] ? enabledColor : disabledColor, true, false, 0);
		}
		if (current == target && showCursor) {
			GameCanvasMain.cursor.moveTo(ScreenMetrics.screenWidth / 2 + 50, top + 16 + selected * rowHeight);
		}
	}

	private static void drawItemList(Graphics graphics) {
		// Labels are the three member names. Kind 10 appends every member's hp/maxHp, and kind 11
		// appends mp/maxMp only to the third member, the only one setSubState enables for that
		// kind.
		String[] labels = new String[] { GameCanvasMain.teams[0].name, GameCanvasMain.teams[1].name, GameCanvasMain.teams[2].name };
		switch (GameCanvasMain.inventory[itemIndex].kind) {
		case 10:
			for (int i = 0; i < labels.length; i++) {
				labels[i] = labels[i] + " " + GameCanvasMain.teams[i].hp + "/" + GameCanvasMain.teams[i].maxHp;
			}
			break;
		case 11:
			labels[2] = labels[2] + " " + GameCanvasMain.teams[2].mp + "/" + GameCanvasMain.teams[2].maxMp;
			break;
		}
		// Enable flags come from setSubState(2), so members that are inactive or do not fit the
		// item are greyed out.
		drawOptionList(graphics, labels, itemEnabled, equipPlayerIndex, subState, 2, GameCanvasMain.currentScreen == 6);
	}

	private static void drawItemDetail(Graphics graphics) {
		drawOptionList(graphics, GameCanvasMain.systemInfo.getStringArray("status.itemDetail"), itemEnabled, itemDetailIndex, subState, 1, GameCanvasMain.currentScreen == 6);
	}

	/**
	 * Shows the portraits, the chosen member's skill points and skill grid, and either the text
	 * for the highlighted cell in mode 1 or the general hint text in mode 0.
	 */
	private static void drawSkillPanel(Graphics graphics, int baseY) {
		drawTabHeader(graphics, baseY, skillPanelMode, 0);
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusSkill.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);
		drawPartyPortraits(graphics, skillIndex);
		Fighter fighter = GameCanvasMain.teams[skillIndex];
		if (GameCanvasMain.teams[skillIndex].active) {
			Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.skillPoints, 0, 131, baseY + 9, -1, 9, 0, false, null, 0);
		}
		if (GameCanvasMain.teams[skillIndex].active) {
			drawSkillGrid(graphics, skillPanelOrigin[0], skillPanelOrigin[1]);
		}
		if (skillPanelMode == 1) {
			if (GameCanvasMain.teams[skillIndex].active) {
				drawSkillInfo(graphics, skillIndex, skillCell, 56, 195, 164);
			}
		} else {
			Draw.drawText(graphics, GameCanvasMain.systemInfo.getString("status.skillInfo").toCharArray(), GameCanvasMain.font, ScreenMetrics.fontHeight, 0, 164, 56, 195, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 16777215, true, false, 0);
		}
	}

	/**
	 * The lookup key is statNames[index] followed by the cell number passed as level; the name
	 * line is drawn first, then the info text. The value returned by drawWrappedText is multiplied
	 * by fontHeight, so it is used as a line count for placing the requirement text. Cell 6 has
	 * tier 6 / 4 = 1, so a member below level 10 gets the requirement line ending in 10.
	 */
	public static void drawSkillInfo(Graphics graphics, int index, int level, int x, int y, int width) {
		String key = SkillDef.statNames[index] + level;
		String name = GameCanvasMain.skillInfo.getString(key + ".name");
		if (name != null) {
			// Characters per line come from width / chineseCharWidth; 164 px gives 164 /
			// chineseCharWidth characters.
			GameCanvasMain.drawWrappedText(graphics, name, width / ScreenMetrics.chineseCharWidth, 0, x, y, 0, 37888, false, 0);
			y += ScreenMetrics.fontHeight;
		}
		String info = getSkillInfoText(key);
		if (info != null) {
			int lineEnd = y + ScreenMetrics.fontHeight * GameCanvasMain.drawWrappedText(graphics, info, width / ScreenMetrics.chineseCharWidth, 0, x, y, 0, 16777215, false, 0);
			int tier = level / 4;
			// Each row of four skills needs ten more levels
			if (GameCanvasMain.teams[index].level < tier * 10) {
				String[] need = GameCanvasMain.systemInfo.getStringArray("status.skillNeed");
				GameCanvasMain.drawWrappedText(graphics, need[0] + GameCanvasMain.teams[index].name + need[1] + tier * 10, width / ScreenMetrics.chineseCharWidth, 0, x, lineEnd, 0, 13172736, false, 0);
			}
		}
	}

	/**
	 * Substitutes eff0 and then eff1 into the info text; a missing entry comes back as null.
	 */
	private static String getSkillInfoText(String key) {
		String info = GameCanvasMain.skillInfo.getString(key + ".info");
		if (info != null) {
			info = replaceEffectTag(key, replaceEffectTag(key, info, "eff0"), "eff1");
		}
		return info;
	}

	// Replaces the first occurrence of the tag with base value plus per-level value times the skill level
	private static String replaceEffectTag(String key, String text, String tag) {
		int indexOf = text.indexOf(tag);
		if (indexOf != -1) {
			String before = text.substring(0, indexOf);
			// values[0] is the base and values[1] the step. For text "Deals eff0", values {5, 3}
			// and a stat of 4, the result is "Deals 17". Only the first occurrence is replaced.
			int[] values = GameCanvasMain.skillInfo.getIntArray(key + "." + tag);
			int value = values[0] + values[1] * GameCanvasMain.teams[skillIndex].stats[skillCell];
			String after = text.substring(indexOf + tag.length(), text.length());
			return before + value + after;
		}
		return text;
	}

	/**
	 * Twenty cells in five columns of four. Cell 9 lands at (90 + 66, 90 + 25) = (156, 115).
	 */
	private static void drawSkillGrid(Graphics graphics, int x, int y) {
		for (int cell = 0; cell < 20; cell++) {
			drawSkillCell(graphics, cell, x + skillCellSize[0] * (cell / 4), y + skillCellSize[1] * (cell % 4));
		}
	}

	/**
	 * Draws only cells that have an info entry. The icon is cut from the member's talent sheet,
	 * whose rows are 18 px tall, and shows only once the stat is non-zero. The level number
	 * appears only when the member's level reaches tier * 10. A cap read as -1 falls back to 10,
	 * and the last drawNumberDigits argument becomes 1 once the value reaches the cap.
	 */
	private static void drawSkillCell(Graphics graphics, int cell, int x, int y) {
		if (GameCanvasMain.skillInfo.getString(SkillDef.statNames[GameCanvasMain.teams[skillIndex].playerIndex] + cell + ".info") != null) {
			if (talentImages[skillIndex] == null) {
				talentImages[skillIndex] = CachedImage.load("talent" + skillIndex + ".png", true);
			}
			graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			skillBack.drawAt(graphics, x, y, 0);
			graphics.setClip(x + 2, y + 2, 26, 18);
			if (GameCanvasMain.teams[skillIndex].stats[cell] != 0) {
				// Drawing the sheet cell * 18 px higher under the 26×18 clip shows that cell's
				// icon.
				graphics.drawImage(talentImages[skillIndex].getImage(), x + 2, y + 2 - cell * 18, 0);
			}
			int tier = cell / 4;
			if (GameCanvasMain.teams[skillIndex].level >= tier * 10) {
				if (numSkillLevel == null) {
					numSkillLevel = CachedImage.load("/numSkillLevel.png", true);
				}
				byte statValue = GameCanvasMain.teams[skillIndex].stats[cell];
				int cap = GameCanvasMain.skillInfo.getInt(SkillDef.statNames[GameCanvasMain.teams[skillIndex].playerIndex] + cell + ".cap");
				if (cap == -1) {
					cap = 10;
				}
				int overflow = 0;
				if (statValue >= cap) {
					overflow = 1;
				}
				GameCanvasMain.drawNumberDigits(graphics, numSkillLevel.getImage(), true, statValue, 24, x + 9, y + 13, 2, overflow);
			}
		}
	}

	/**
	 * Inactive members leave their card empty. The second number is level * expPlus, and the base
	 * stats are listed 11 px apart with style 1 + i.
	 */
	private static void drawPlayerCard(Graphics graphics, Fighter fighter, int x, int y) {
		if (fighter.active) {
			graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			statusPlayers[fighter.playerIndex].drawAt(graphics, x, y, 0);
			Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.exp, 0, x + 79, y + 35, -1, 9, 7, false, null, 0);
			Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.level * GameCanvasMain.playerInfo.getInt("expPlus"), 0, x + 79, y + 47, -1, 9, 8, false, null, 0);
			int statX = x + 147;
			int statY = y + 3;
			for (int i = 0; i < fighter.baseStats.length; i++) {
				Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.baseStats[i], 0, statX, statY + i * 11, -1, 9, 1 + i, false, null, 0);
			}
			Draw.drawNumber(graphics, numLevel.getImage(), fighter.level, 0, x + 88, y + 8, -2, 1, 0, false, null, 2);
		}
	}

	private static void drawPlayerStatus(Graphics graphics, int baseY) {
		drawTabHeader(graphics, baseY, playerPanelMode, 0);
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusPlayer.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);
		// The loop runs over statusPlayers.length, which is 3, so teams needs at least three
		// entries.
		for (int idx = 0; idx < statusPlayers.length; idx++) {
			drawPlayerCard(graphics, GameCanvasMain.teams[idx], playerCardPositions[idx][0], playerCardPositions[idx][1]);
		}
	}

	private static void drawPlayerDetail(Graphics graphics, int baseY) {
		drawTabHeader(graphics, baseY, playerPanelMode, 0);
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		bgStatusPlayerDetail.drawAt(graphics, ScreenMetrics.screenWidth / 2, baseY, 17);
		namePlayerDetailAni.drawAt(graphics, null, ScreenMetrics.screenWidth / 2, baseY + 34);
		// maxHp and maxMp must be non-zero because they divide the bar widths.
		Fighter fighter = GameCanvasMain.teams[playerIndex];
		// Bars are clipped to the current/max ratio
		graphics.setClip(85, baseY + 55, fighter.hp * 92 / fighter.maxHp, 12);
		lifeBar.drawAt(graphics, 85, baseY + 55, 0);
		Draw.drawScale(graphics, numPlayerPara, 9, fighter.hp, 0, fighter.maxHp, 0, 0, 100, baseY + 56, -1, 16777215);
		graphics.setClip(69, baseY + 68, 16, 11);
		// The label sheet has one 16 px column per member, and magicBar has one 12 px row per
		// member, both chosen by playerIndex.
		playerMagicName.drawAt(graphics, 69 - playerIndex * 16, baseY + 68, 0);
		graphics.setClip(85, baseY + 68, fighter.mp * 92 / fighter.maxMp, 12);
		magicBar.drawAt(graphics, 85, baseY + 68 - playerIndex * 12, 0);
		Draw.drawScale(graphics, numPlayerPara, 9, fighter.mp, 0, fighter.maxMp, 0, 0, 100, baseY + 69, -1, 16777215);
		int statX = statsOrigin[0];
		int statY = statsOrigin[1];
		for (int i = 0; i < fighter.baseStats.length; i++) {
			Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.baseStats[i], 0, statX, statY + i * 12, -1, 9, 6, false, null, 0);
		}
		// Unspent attribute points are drawn on the row below the stats.
		Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.attributePoints, 0, statX, baseY + 178, -1, 9, 3, false, null, 0);
		int labelX = 149;
		// The return of drawNumber is multiplied by one digit's width, the image width / 10, so it
		// is used as a digit count to find where the value ends. If the image were 90 px wide,
		// three digits end 27 px right of x 149. addIcon is drawn there, and the bonus
		// currentStats - derivedStats follows 6 px later.
		for (byte row = 0; row < 9; row = (byte) (row + 1)) {
			int valueEnd = labelX + Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.derivedStats[row], 0, labelX, baseY + 102 + row * 12, -1, 9, 6, false, null, 0) * (numPlayerPara.getImage().getWidth() / 10);
			graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			graphics.drawImage(addIcon.getImage(), valueEnd, baseY + 104 + row * 12, 0);
			valueEnd += 6;
			Draw.drawNumber(graphics, numPlayerPara.getImage(), fighter.currentStats[row] - fighter.derivedStats[row], 0, valueEnd, baseY + 102 + row * 12, -1, 9, 1, false, null, 0);
		}
	}

	/**
	 * Advances the header arrows and snaps them back to sequence 0 whenever a tick moves them off
	 * it. The name banner ticks only in tab 0's detail view and follows playerIndex. The quest
	 * marker, when present, is held on sequence 1.
	 */
	public static void updateAnimations() {
		triStatusMainLAni.tick();
		if (triStatusMainLAni.sequence != 0) {
			triStatusMainLAni.setSequence(0);
		}
		triStatusMainRAni.tick();
		if (triStatusMainRAni.sequence != 0) {
			triStatusMainRAni.setSequence(0);
		}
		if (tabIndex == 0 && playerPanelMode == 1) {
			namePlayerDetailAni.tick();
			if (namePlayerDetailAni.sequence != playerIndex) {
				namePlayerDetailAni.setSequence(playerIndex);
			}
		}
		if (StageScene.questPosAnim != null) {
			StageScene.questPosAnim.tick();
			if (StageScene.questPosAnim.sequence != 1) {
				StageScene.questPosAnim.setSequence(1);
			}
		}
	}

	/**
	 * Hands this frame's keys to the current tab's handler.
	 */
	public static void updateInput() {
		switch (tabIndex) {
		case 0:
			updateRoster();
			break;
		case 1:
			updateMenuSelection();
			break;
		case 2:
			updateEquipPanel();
			break;
		case 3:
			updateSkillPanel();
			break;
		case 4:
			updateSystemPanel();
			break;
		}
	}

	private static void updateRoster() {
		switch (playerPanelMode) {
		case 0:
			updatePlayerSelect();
			break;
		case 1:
			updateAttributeUpgrade();
			break;
		}
	}

	private static void updateSkillPanel() {
		switch (skillPanelMode) {
		case 0:
			updateSkillList();
			break;
		case 1:
			updateSkillUpgrade();
			break;
		}
	}

	/**
	 * Tab keys are handled first. Keys 3 and 4 cycle skillIndex, and the do-while skips inactive
	 * members, so at least one member must be active or the loop does not end. Key 2 enters the
	 * grid on the last skillCell used.
	 */
	private static void updateSkillList() {
		updateTabInput();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			do {
				skillIndex--;
				if (skillIndex < 0) {
					skillIndex = 2;
				}
			} while (!GameCanvasMain.teams[skillIndex].active);
			GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1] + skillIndex * 44);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			do {
				skillIndex++;
				if (skillIndex > 2) {
					skillIndex = 0;
				}
			} while (!GameCanvasMain.teams[skillIndex].active);
			GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1] + skillIndex * 44);
		} else if (GameCanvasMain.keyPressedState.isPressed(2) && GameCanvasMain.teams[skillIndex].active) {
			skillPanelMode = 1;
			GameCanvasMain.cursor.setStyle(true, true);
			GameCanvasMain.cursor.moveTo(skillPanelOrigin[0] + skillCursorOffset[0] + skillCellSize[0] * (skillCell / 4), skillPanelOrigin[1] + skillCursorOffset[1] + skillCellSize[1] * (skillCell % 4));
		}
	}

	/**
	 * Keys 3 and 4 move within a column and wrap: cell 4 with key 3 becomes 7, and cell 7 with key
	 * 4 becomes 4.
	 */
	private static void updateSkillUpgrade() {
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			if (skillCell % 4 == 0) {
				skillCell += 3;
			} else {
				skillCell--;
			}
			GameCanvasMain.cursor.moveTo(skillPanelOrigin[0] + skillCursorOffset[0] + skillCellSize[0] * (skillCell / 4), skillPanelOrigin[1] + skillCursorOffset[1] + skillCellSize[1] * (skillCell % 4));
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			if (skillCell % 4 == 3) {
				skillCell -= 3;
			} else {
				skillCell++;
			}
			GameCanvasMain.cursor.moveTo(skillPanelOrigin[0] + skillCursorOffset[0] + skillCellSize[0] * (skillCell / 4), skillPanelOrigin[1] + skillCursorOffset[1] + skillCellSize[1] * (skillCell % 4));
		} else if (GameCanvasMain.keyPressedState.isPressed(5)) {
			// Up and down move by a whole column of four and wrap over all twenty cells.
			// From cell 1, up goes to 17.
			if (skillCell < 4) {
				skillCell += 16;
			} else {
				skillCell -= 4;
			}
			GameCanvasMain.cursor.moveTo(skillPanelOrigin[0] + skillCursorOffset[0] + skillCellSize[0] * (skillCell / 4), skillPanelOrigin[1] + skillCursorOffset[1] + skillCellSize[1] * (skillCell % 4));
		} else if (GameCanvasMain.keyPressedState.isPressed(6)) {
			// Mirror of the branch above: cell 18 becomes 2.
			if (skillCell > 15) {
				skillCell -= 16;
			} else {
				skillCell += 4;
			}
			GameCanvasMain.cursor.moveTo(skillPanelOrigin[0] + skillCursorOffset[0] + skillCellSize[0] * (skillCell / 4), skillPanelOrigin[1] + skillCursorOffset[1] + skillCellSize[1] * (skillCell % 4));
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
			// Cells without an info entry ignore the confirm key.
			if (GameCanvasMain.skillInfo.getString(SkillDef.statNames[GameCanvasMain.teams[skillIndex].playerIndex] + skillCell + ".info") != null) {
				int row = skillCell / 4;
				byte value = GameCanvasMain.teams[skillIndex].stats[skillCell];
				int cap = GameCanvasMain.skillInfo.getInt(SkillDef.statNames[GameCanvasMain.teams[skillIndex].playerIndex] + skillCell + ".cap");
				if (cap == -1) {
					cap = 10;
				}
				// A point is spent only if the tier is unlocked, the level is below the cap and
				// the member has skill points left. Stats are recomputed either way.
				if (GameCanvasMain.teams[skillIndex].level >= row * 10 && value < cap && GameCanvasMain.teams[skillIndex].skillPoints > 0) {
					GameCanvasMain.teams[skillIndex].stats[skillCell]++;
					GameCanvasMain.teams[skillIndex].skillPoints--;
				}
				// The four recomputations run in this order after every stat change in this
				// screen.
				GameCanvasMain.teams[skillIndex].computeBaseStats();
				GameCanvasMain.teams[skillIndex].calcDerivedStats();
				GameCanvasMain.teams[skillIndex].computeStats();
				GameCanvasMain.teams[skillIndex].applyStatBonus();
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			// Back restores the list cursor style and position.
			skillPanelMode = 0;
			GameCanvasMain.cursor.setStyle(false, true);
			placeCursorOnSkillMember();
		}
	}

	/**
	 * talentRow picks one of five base stats, in 12 px rows, wrapping at both ends. Keys 5 and 6
	 * switch members without moving the cursor, and updateAnimations keeps the name banner in
	 * step. Confirm spends one attribute point on baseStats[talentRow] and recomputes.
	 */
	private static void updateAttributeUpgrade() {
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			talentRow--;
			if (talentRow < 0) {
				talentRow = 4;
			}
			GameCanvasMain.cursor.moveTo(statsOrigin[0] + talentCursorOffset[0], statsOrigin[1] + talentCursorOffset[1] + talentRow * 12);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			talentRow++;
			if (talentRow > 4) {
				talentRow = 0;
			}
			GameCanvasMain.cursor.moveTo(statsOrigin[0] + talentCursorOffset[0], statsOrigin[1] + talentCursorOffset[1] + talentRow * 12);
		} else if (GameCanvasMain.keyPressedState.isPressed(5)) {
			do {
				playerIndex--;
				if (playerIndex < 0) {
					playerIndex = 2;
				}
			} while (!GameCanvasMain.teams[playerIndex].active);
		} else if (GameCanvasMain.keyPressedState.isPressed(6)) {
			do {
				playerIndex++;
				if (playerIndex > 2) {
					playerIndex = 0;
				}
			} while (!GameCanvasMain.teams[playerIndex].active);
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
			if (GameCanvasMain.teams[playerIndex].active && GameCanvasMain.teams[playerIndex].attributePoints > 0) {
				GameCanvasMain.teams[playerIndex].baseStats[talentRow]++;
				GameCanvasMain.teams[playerIndex].attributePoints--;
				GameCanvasMain.teams[playerIndex].computeBaseStats();
				GameCanvasMain.teams[playerIndex].calcDerivedStats();
				GameCanvasMain.teams[playerIndex].computeStats();
				GameCanvasMain.teams[playerIndex].applyStatBonus();
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			playerPanelMode = 0;
			placeCursorOnPlayer();
		}
	}

	/**
	 * The same do-while skipping applies here. Confirm opens the detail view with the first stat
	 * row selected.
	 */
	private static void updatePlayerSelect() {
		updateTabInput();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			do {
				playerIndex--;
				if (playerIndex < 0) {
					playerIndex = 2;
				}
			} while (!GameCanvasMain.teams[playerIndex].active);
			GameCanvasMain.cursor.moveTo(playerCardPositions[playerIndex][0] + 177, playerCardPositions[playerIndex][1] + 42);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			do {
				playerIndex++;
				if (playerIndex > 2) {
					playerIndex = 0;
				}
			} while (!GameCanvasMain.teams[playerIndex].active);
			GameCanvasMain.cursor.moveTo(playerCardPositions[playerIndex][0] + 177, playerCardPositions[playerIndex][1] + 42);
		} else if (GameCanvasMain.keyPressedState.isPressed(2) && GameCanvasMain.teams[playerIndex].active) {
			playerPanelMode = 1;
			talentRow = 0;
			GameCanvasMain.cursor.moveTo(statsOrigin[0] + talentCursorOffset[0], statsOrigin[1] + talentCursorOffset[1]);
		}
	}

	/**
	 * Cycles the member shown in tab 1, skipping inactive ones.
	 */
	private static void updateMenuSelection() {
		updateTabInput();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			do {
				menuPlayerIndex--;
				if (menuPlayerIndex < 0) {
					menuPlayerIndex = 2;
				}
			} while (!GameCanvasMain.teams[menuPlayerIndex].active);
			GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1] + menuPlayerIndex * 44);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			do {
				menuPlayerIndex++;
				if (menuPlayerIndex > 2) {
					menuPlayerIndex = 0;
				}
			} while (!GameCanvasMain.teams[menuPlayerIndex].active);
			GameCanvasMain.cursor.moveTo(playerListOrigin[0] + cursorOffset[0], playerListOrigin[1] + cursorOffset[1] + menuPlayerIndex * 44);
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
		}
	}

	private static void updateEquipPanel() {
		switch (subState) {
		case 0:
			updateEquipSlots();
			break;
		case 1:
			updateItemList();
			break;
		case 2:
			updateEquipSwap();
			break;
		case 3:
			updateEquipReplace();
			break;
		case 4:
			updateTownList();
			break;
		}
	}

	/**
	 * townIndex wraps inside townCount. On confirm its position picks the marker and stage: 0
	 * gives (1, 1), 1 gives (12, 2), 2 gives (20, 3) and 3 gives (23, 3). The inventory tab is
	 * reset to its list and the cursor hidden before the new scene starts.
	 */
	private static void updateTownList() {
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			townIndex--;
			if (townIndex < 0) {
				townIndex = (byte) (townCount - 1);
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			townIndex++;
			if (townIndex > townCount - 1) {
				townIndex = 0;
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			setSubState(1);
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
			int target = 0;
			int stage = 0;
			switch (townIndex) {
			case 0:
				target = 1;
				stage = 1;
				break;
			case 1:
				target = 12;
				stage = 2;
				break;
			case 2:
				target = 20;
				stage = 3;
				break;
			case 3:
				target = 23;
				stage = 3;
				break;
			}
			if (target > 0) {
				enterEquipPanel();
				GameCanvasMain.cursor.hide();
				SceneManager.startSceneAtMarker(7, (byte) 0, 7, (byte) target, (byte) stage);
			}
		}
	}

	/**
	 * Back cancels. Key 0 or key 2 empties the slot with a new Item rather than null and returns
	 * to the list.
	 */
	private static void updateEquipReplace() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			enterEquipPanel();
		} else if (GameCanvasMain.keyPressedState.isPressed(0) || GameCanvasMain.keyPressedState.isPressed(2)) {
			GameCanvasMain.inventory[itemIndex] = null;
			GameCanvasMain.inventory[itemIndex] = new Item();
			enterEquipPanel();
		}
	}

	/**
	 * The cursor row follows the key until it reaches the window's edge, after which the window
	 * scrolls instead. From itemIndex 0, key 3 gives -1, which wraps to itemCapacity - 1 with
	 * scrollOffset 5, so the last six slots show. Confirm opens the action menu only for a
	 * non-null item whose quality is above 0.
	 */
	private static void updateEquipSlots() {
		updateTabInput();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			itemIndex--;
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			if (itemIndex < 0) {
				itemIndex = (byte) (GameCanvasMain.itemCapacity - 1);
				scrollOffset = (byte) (visibleRows - 1);
			}
			GameCanvasMain.cursor.moveTo(equipListOrigin[0] + equipOffset[0], equipListOrigin[1] + equipOffset[1] + scrollOffset * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			itemIndex++;
			if (scrollOffset < visibleRows - 1) {
				scrollOffset++;
			}
			if (itemIndex >= GameCanvasMain.itemCapacity) {
				itemIndex = 0;
				scrollOffset = 0;
			}
			GameCanvasMain.cursor.moveTo(equipListOrigin[0] + equipOffset[0], equipListOrigin[1] + equipOffset[1] + scrollOffset * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(2) && GameCanvasMain.inventory[itemIndex] != null && GameCanvasMain.inventory[itemIndex].quality > 0) {
			setSubState(1);
		}
	}

	private static void updateItemList() {
		// The entry count comes from the configured strings, so index wrapping follows their
		// number.
		int count = GameCanvasMain.systemInfo.getStringArray("status.itemDetail").length;
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			itemDetailIndex--;
			if (itemDetailIndex < 0) {
				itemDetailIndex = (byte) (count - 1);
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			itemDetailIndex++;
			if (itemDetailIndex > count - 1) {
				itemDetailIndex = 0;
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			enterEquipPanel();
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
			// Disabled entries ignore confirm. Entry 0 goes to the member choice. Entry 1 opens
			// the town list for kind 13 and the member choice otherwise. Entry 2 asks for discard
			// confirmation.
			switch (itemDetailIndex) {
			case 0:
				if (itemEnabled[0]) {
					setSubState(2);
					return;
				}
				break;
			case 1:
				if (itemEnabled[1]) {
					if (GameCanvasMain.inventory[itemIndex].kind == 13) {
						buildTownList();
					} else {
						setSubState(2);
					}
				}
				break;
			case 2:
				if (itemEnabled[2]) {
					setSubState(3);
					return;
				}
				break;
			}
		}
	}

	/**
	 * The member choice covers only the first two members when the third is inactive. Confirm
	 * needs the member enabled in itemEnabled. With action 0 the item swaps places with the
	 * matching equipment slot, the old piece returning to the same inventory slot: kinds 0 to 5
	 * use slot 0, 7 to 9 use slot 1 and 6 uses slot 2.
	 */
	private static void updateEquipSwap() {
		int count = 3;
		if (!GameCanvasMain.teams[2].active) {
			count = 2;
		}
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			equipPlayerIndex--;
			if (equipPlayerIndex < 0) {
				equipPlayerIndex = (byte) (count - 1);
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			equipPlayerIndex++;
			if (equipPlayerIndex > count - 1) {
				equipPlayerIndex = 0;
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			setSubState(1);
		} else if (GameCanvasMain.keyPressedState.isPressed(2) && itemEnabled[equipPlayerIndex]) {
			Item item = GameCanvasMain.inventory[itemIndex];
			switch (itemDetailIndex) {
			case 0:
				// Swap the item with the fitting equipment slot of the chosen player
				switch (GameCanvasMain.inventory[itemIndex].kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					GameCanvasMain.inventory[itemIndex] = GameCanvasMain.teams[equipPlayerIndex].equipment[0];
					GameCanvasMain.teams[equipPlayerIndex].equipment[0] = item;
					break;
				case 6:
					GameCanvasMain.inventory[itemIndex] = GameCanvasMain.teams[equipPlayerIndex].equipment[2];
					GameCanvasMain.teams[equipPlayerIndex].equipment[2] = item;
					break;
				case 7:
				case 8:
				case 9:
					GameCanvasMain.inventory[itemIndex] = GameCanvasMain.teams[equipPlayerIndex].equipment[1];
					GameCanvasMain.teams[equipPlayerIndex].equipment[1] = item;
					break;
				}
				GameCanvasMain.teams[equipPlayerIndex].computeBaseStats();
				GameCanvasMain.teams[equipPlayerIndex].calcDerivedStats();
				GameCanvasMain.teams[equipPlayerIndex].computeStats();
				GameCanvasMain.teams[equipPlayerIndex].applyStatBonus();
				GameCanvasMain.teams[equipPlayerIndex].getType();
				enterEquipPanel();
				return;
			// Consumables add effectId to hp (kind 10) or mp (kind 11), clamped at the maximum.
			// enhanceLevel counts remaining uses. At 0 the slot is emptied and the list returns;
			// otherwise the member choice stays open for another use. An enhanceLevel of 3 allows
			// three uses.
			case 1:
                switch (GameCanvasMain.inventory[itemIndex].kind) {
                case 10:
                    GameCanvasMain.teams[equipPlayerIndex].hp += item.effectId;
                    if (GameCanvasMain.teams[equipPlayerIndex].hp > GameCanvasMain.teams[equipPlayerIndex].maxHp) {
                        GameCanvasMain.teams[equipPlayerIndex].hp = GameCanvasMain.teams[equipPlayerIndex].maxHp;
                        break;
                    }
                    break;
                case 11:
                    GameCanvasMain.teams[equipPlayerIndex].mp += item.effectId;
                    if (GameCanvasMain.teams[equipPlayerIndex].mp > GameCanvasMain.teams[equipPlayerIndex].maxMp) {
                        GameCanvasMain.teams[equipPlayerIndex].mp = GameCanvasMain.teams[equipPlayerIndex].maxMp;
                        break;
                    }
                    break;
                }
                item.enhanceLevel--;
                if (item.enhanceLevel <= 0) {
                    setSubState(0);
                    GameCanvasMain.inventory[itemIndex] = new Item();
                    return;
                }
                break;
			}
		}
	}

	/**
	 * Enters an inventory level and rebuilds itemEnabled for it. Mode 1 enables entry 0 for kinds
	 * up to 9 and entry 1 for higher kinds, with entry 2 always on. Mode 2 enables one member per
	 * kind group, all three for kinds 6 and 10, and only the third for kind 11, then clears
	 * inactive members. Kind 8 enables member 1 alone. Kinds not listed leave every member
	 * disabled. The clearing loop needs teams to have no more than three entries.
	 */
	private static void setSubState(int mode) {
		switch (mode) {
		case 0:
			enterEquipPanel();
			break;
		case 1:
			subState = 1;
			itemDetailIndex = 0;
			itemEnabled = new boolean[3];
			if (GameCanvasMain.inventory[itemIndex].kind <= 9) {
				itemEnabled[0] = true;
			} else {
				itemEnabled[1] = true;
			}
			itemEnabled[2] = true;
			break;
		case 2:
			subState = 2;
			equipPlayerIndex = 0;
			itemEnabled = new boolean[3];
			switch (GameCanvasMain.inventory[itemIndex].kind) {
			case 0:
			case 1:
			case 7:
				itemEnabled[0] = true;
				break;
			case 2:
			case 3:
			case 8:
				itemEnabled[1] = true;
				break;
			case 4:
			case 5:
			case 9:
				itemEnabled[2] = true;
				break;
			case 6:
			case 10:
				itemEnabled[0] = true;
				itemEnabled[1] = true;
				itemEnabled[2] = true;
				break;
			case 11:
				itemEnabled[2] = true;
				break;
			}
			for (int idx = 0; idx < GameCanvasMain.teams.length; idx++) {
				if (!GameCanvasMain.teams[idx].active) {
					itemEnabled[idx] = false;
				}
			}
			break;
		case 3:
			subState = 3;
			break;
		}
	}

	/**
	 * System tab levels: 0 menu, 1 help, 2 options, 3 return-to-title confirmation.
	 */
	private static void updateSystemPanel() {
		switch (systemMode) {
		case 0:
			updateSystemMenu();
			break;
		case 1:
			updateHelp();
			break;
		case 2:
			updateOptionDialog();
			break;
		case 3:
			updateReturnToTitle();
			break;
		}
	}

	/**
	 * Back returns to the menu; every other key goes to the shared help handler.
	 */
	private static void updateHelp() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			systemMode = 0;
			return;
		}
		MainMenu.handleHelpInput(GameCanvasMain.keyPressedState);
	}

	/**
	 * The entry count comes from status.systemSum. Entry 0 leaves the menu for the saved return
	 * scene; entries 1 to 3 open help, options or the confirmation, and each hides the cursor.
	 */
	private static void updateSystemMenu() {
		updateTabInput();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			systemIndex--;
			if (systemIndex < 0) {
				systemIndex = (byte) (GameCanvasMain.systemInfo.getInt("status.systemSum") - 1);
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			systemIndex++;
			if (systemIndex > (byte) (GameCanvasMain.systemInfo.getInt("status.systemSum") - 1)) {
				systemIndex = 0;
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(2)) {
			switch (systemIndex) {
			case 0:
				GameCanvasMain.cursor.hide();
				SceneManager.startSceneTimed(6, (byte) -1, 7, (byte) returnIndex, returnX, returnY);
				break;
			case 1:
				systemMode = 1;
				GameCanvasMain.cursor.hide();
				break;
			case 2:
				systemMode = 2;
				GameCanvasMain.cursor.hide();
				break;
			case 3:
				systemMode = 3;
				GameCanvasMain.cursor.hide();
				break;
			}
		}
	}

	/**
	 * Back cancels. Key 0 saves both records, releases the stage and every member's resources and
	 * starts scene 2. Each phase sits in its own try so an exception in one still lets the later
	 * phases run; exceptions are discarded.
	 */
	private static void updateReturnToTitle() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			systemMode = 0;
			return;
		}
		if (GameCanvasMain.keyPressedState.isPressed(0)) {
			GameCanvasMain.cursor.hide();
			systemMode = 0;
			try {
				System.gc();
				GameCanvasMain.saveSystemRecord();
				GameCanvasMain.saveGameRecord(GameCanvasMain.saveSlot);
			} catch (Exception e) {
			}
			try {
				SceneManager.sceneType = 2;
				StageScene.releaseStage();
				for (int i = 0; i < 3; i++) {
					GameCanvasMain.teams[i].releaseResources();
				}
			} catch (Exception e) {
			}
			try {
				SceneManager.startScene(6, (byte) -1, 2, (byte) -1);
			} catch (Exception ex) {
			}
		}
	}

	private static void updateOptionDialog() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			systemMode = 0;
			return;
		}
		MainMenu.handleOptionsInput(GameCanvasMain.keyPressedState);
	}

	/**
	 * Tab 4 places no cursor here; drawOptionList positions it while the system menu is painted.
	 */
	private static void refreshCursor() {
		if (tabIndex == 0) {
			placeCursorOnPlayer();
		} else if (tabIndex == 1) {
			selectFirstPlayer();
		} else if (tabIndex == 2) {
			enterEquipPanel();
		} else if (tabIndex == 3) {
			placeCursorOnSkillMember();
		}
	}

	/**
	 * Keys 5 and 6 step the tab with wraparound, hide the cursor and let refreshCursor place it
	 * for the new tab. Entering tab 2 this way also resets subState to 0. Key 1 leaves the status
	 * screen for the scene saved by open.
	 */
	private static void updateTabInput() {
		if (GameCanvasMain.keyPressedState.isPressed(5)) {
			tabIndex--;
			if (tabIndex < 0) {
				tabIndex = 4;
			}
			GameCanvasMain.cursor.hide();
			refreshCursor();
		} else if (GameCanvasMain.keyPressedState.isPressed(6)) {
			tabIndex++;
			if (tabIndex > 4) {
				tabIndex = 0;
			}
			GameCanvasMain.cursor.hide();
			refreshCursor();
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			GameCanvasMain.cursor.hide();
			SceneManager.startSceneTimed(6, (byte) -1, 7, (byte) returnIndex, returnX, returnY);
		}
	}
}
