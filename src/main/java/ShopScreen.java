import javax.microedition.lcdui.Graphics;

public class ShopScreen {
	// 1 when the npc sells randomly generated items ("bet"), 0 otherwise
	private static byte mode;
	private static byte tab;

	private static byte sellMode;
	private static byte sellTab;
	private static int returnIndex;
	private static int returnX;
	private static int returnY;

	private static GameImage shopIcon;

	private static Npc npc;

	private static Item[] items;
	private static byte itemCursor;
	private static byte itemScroll;
	private static byte equipCursor;
	private static byte equipScroll;

	private static int visibleRows = 6;

	private static SoundPlayer coinSound;

	public static GameImage background;
	public static GameImage statusBg;
	public static GameImage titleIcon;
	private static GameImage numberPara;
	private static GameImage itemParaName;
	private static GameImage itemCompareBg;

	private static Animation leftStatusAnim;
	private static Animation rightStatusAnim;
	private static final int[] cursorOrigin = { 34, 112 };
	private static final int[] cursorOffset = { 172, 11 };

	/**
	 * opens the shop screen
	 * @param returnIndex	passed on to the screen change when the shop is left
	 * @param returnX	passed on to the screen change when the shop is left
	 * @param returnY	passed on to the screen change when the shop is left
	 */
	public static void open(int returnIndex, int returnX, int returnY) {
		Game.onResume();
		ShopScreen.returnIndex = returnIndex;
		ShopScreen.returnX = returnX;
		ShopScreen.returnY = returnY;
		itemCursor = 0;
		itemScroll = 0;
		equipCursor = 0;
		equipScroll = 0;
		ScreenManager.cleanUp();
		// The cleanup runs again after the images are loaded, so it happens both before and after
		// the large allocations.
		ScreenManager.cleanUp();
		Game.cursor.reset();
		Game.cursor.setMode(false, true);
		// The row offset is 19 pixels per visible row; with itemScroll just reset to 0 this puts
		// the cursor on the first row.
		Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0], cursorOrigin[1]
				+ cursorOffset[1] + itemScroll * 19);

		// The null-checked resources are loaded once and kept across visits, while statusBg,
		// titleIcon and shopIcon are reloaded on every open.
		if (background == null) {
			background = GameImage.load("/bgTradeUp.png", true);
		}
		statusBg = GameImage.load("/bgStatusItem.png", true);
		titleIcon = GameImage.load("/titleIconTrade.png", true);
		shopIcon = GameImage.load("/shopIcon.png", true);
		ScreenManager.cleanUp();
		if (numberPara == null) {
			numberPara = GameImage.load("/numPlayerPara.png", true);
		}
		if (itemParaName == null) {
			itemParaName = GameImage.load("/itemParaName.png", true);
		}
		if (itemCompareBg == null) {
			itemCompareBg = GameImage.load("/bgItemCompare.png", true);
		}
		if (leftStatusAnim == null) {
			leftStatusAnim = new Animation("/triStatusMainL.ani");
		}
		if (rightStatusAnim == null) {
			rightStatusAnim = new Animation("/triStatusMainR.ani");
		}

		// The first entry decides the mode, so an empty sell list for this npc fails here; setNpc
		// must be called before open.
		String[] sellList = Game.npcData.getStrings("npc" + npc.id + ".sell");

		if (sellList[0].equals("bet")) {
			mode = 1;
		} else {
			mode = 0;
		}

		switch (mode) {
		case 0:
			loadItemsFromNames(sellList);
			break;
		case 1:
			buildBetItems();
			break;
		}

		// The coin sound is created only while the game is active; close() releases it, and every
		// play call checks for null.
		if (Game.active) {
			coinSound = new SoundPlayer("/coin_2.wav", "audio/x-wav", true, false);
		}
	}

	/**
	 * Fills twelve random items whose level runs from the first team member's level up to 20 above
	 * it, capped at 50; a level of 40 gives 40..50.
	 */
	private static void buildBetItems() {
		items = new Item[12];

		byte minLevel = Game.teams[0].level;
		byte maxLevel = (byte) (Game.teams[0].level + 20);
		// When the member's level is already above 50, maxLevel ends up below minLevel, and
		// randomInRange gets a reversed range.
		if (maxLevel > 50) {
			maxLevel = 50;
		}

		for (int i = 0; i < items.length; i++) {
			byte kind = (byte) Game.randomInRange(0, 9);
			byte level = (byte) Game.randomInRange(minLevel, maxLevel);
			items[i] = new Item(kind, level, false, true);
		}
	}

	/**
	 * Names that match no entry in Item.typeNames leave a null slot, which the paint and select
	 * code skip.
	 */
	private static void loadItemsFromNames(String[] names) {
		items = new Item[names.length];
		for (int i = 0; i < names.length; i++) {
			for (byte k = 0; k < Item.typeNames.length; k++) {
				if (names[i].equals(Item.typeNames[k])) {
					// Kinds 0, 1 and 7 take the level of team member 0, kinds 2, 3 and 8 member 1,
					// and kinds 4, 5 and 9 member 2; every other kind uses member 0.
					switch (k) {
					case 0:
					case 1:
					case 7:
						items[i] = new Item(k, Game.teams[0].level, true);
						break;
					case 2:
					case 3:
					case 8:
						items[i] = new Item(k, Game.teams[1].level, true);
						break;
					case 4:
					case 5:
					case 9:
						items[i] = new Item(k, Game.teams[2].level, true);
						break;
					default:
						items[i] = new Item(k, Game.teams[0].level, true);
						break;
					}
					// Stops at the first matching type name, so a repeated name in typeNames never
					// replaces the item.
					break;
				}
			}
		}

	}

	public static void setNpc(Npc npc) {
		ShopScreen.npc = npc;
	}

	public static void close() {
		Game.onPause();
		if (coinSound != null) {
			coinSound.close();
			coinSound = null;
		}
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
		background.drawAt(g, 0, 0, 0);
		statusBg.drawAt(g, 0, ScreenInfo.screenHeight, 36);

		for (int i = 0; i < 2; i++) {
			// Tab i is cut from x 37+54i and drawn at 37+10i; the selected tab's source row shifts
			// up 20 pixels to its other frame.
			titleIcon.drawRegion(g, 37 + i * 54 - i * 44, 35
					- (tab == i ? 20 : 0), 0, 0, 37 + i * 54, 35, 44, 20);
		}
		leftStatusAnim.drawAt(g,null, (37 + (tab == 0 ? 0 : 1) * 54) - 2, 46);
		rightStatusAnim.drawAt(g, null, (81 + (tab == 0 ? 0 : 1) * 54) + 2, 46);

		int y = 110 - 46;
		switch (tab) {
		case 0:
			paintBuyList(g, y);
			break;
		case 1:
			paintSellList(g, y);
			break;
		}

		Game.drawRightSoftKey(g);
	}

	/**
	 * The list shows visibleRows rows starting at itemCursor - itemScroll, so itemScroll is also
	 * the cursor's row on screen.
	 */
	private static void paintBuyList(Graphics g, int y) {
		y += 31;
		Draw.drawNumber(g, numberPara.getImage(), Game.money, 0, 45, y,
				-1, 9, 6, false, null, 0);
		Draw.drawScale(g, numberPara, 9, itemCursor + 1, 6, items.length, 6, 24,
				207, y, -1, 0);
		for (byte i = 0; i < visibleRows; i++) {
			if (i + (itemCursor - itemScroll) >= items.length) {
				continue;
			}
			if (items[i + (itemCursor - itemScroll)] != null) {
				items[i + (itemCursor - itemScroll)].drawItemFull(g,
						cursorOrigin[0], cursorOrigin[1] + i * 19, 173, true, 1,
						false, false, true);
			}
		}

		y += 151;

		if (items[itemCursor] != null) {
			items[itemCursor].drawDetail(g, 35, y, false, 0, itemParaName,
					numberPara);
		}

		// States 2 to 4 draw the detail panel under their message bar, so the panel is always
		// drawn first.
		switch (sellMode) {
		case 0:
			break;
		case 1:
			paintSelectedDetail(g);
			break;
		case 2:
			paintSelectedDetail(g);
			paintBuyConfirm(g);
			break;
		case 3:
			paintSelectedDetail(g);
			paintFullMsg(g);
			break;
		case 4:
			paintSelectedDetail(g);
			paintPoorMsg(g);
			break;
		}
	}

	private static void paintPoorMsg(Graphics g) {
		StatusScreen.drawMessageBar(g,
				Game.systemInfo.getText("shop.poor"),
				true, false);
	}

	private static void paintFullMsg(Graphics g) {
		StatusScreen.drawMessageBar(g,
				Game.systemInfo.getText("shop.full"),
				true, false);
	}

	private static void paintBuyConfirm(Graphics g) {
		StatusScreen.drawMessageBar(g,
				Game.systemInfo.getText("shop.buyConfirm"),
				true, true);
	}

	private static void paintSelectedDetail(Graphics g) {
		int slotWidth = 23 + 7 * ScreenInfo.chineseCharWidth + 6;
		int slotHeight = 10 * ScreenInfo.fontHeight + 6;

		int slotX = ScreenInfo.screenWidth / 2 - slotWidth / 2;
		int slotY = ScreenInfo.screenHeight / 2 - slotHeight / 2;

		// Anchor 17 is HCENTER|TOP in MIDP, which centres the compare background on the screen
		// width.
		itemCompareBg.drawRegion(g, ScreenInfo.screenWidth / 2, slotY, 17, 0, 0, 0,
				ScreenInfo.screenWidth, ScreenInfo.screenHeight);

		// Centres the slot block vertically inside the compare background image.
		slotY += (itemCompareBg.getImage().getHeight() - slotHeight) / 2;

		if (items[itemCursor] != null) {
			Object equip = null;
			String title = null;
			title = Game.systemInfo.getText("shop.selectedEquip");
			slotY += paintItemInfo(g, items[itemCursor], slotX, slotY,
					slotWidth, title, false, 0, false);

			// item currently equipped in the slot the selected item would go to
			Item current = null;
			// Kinds 0 to 5 compare against skills[0] and kinds 7 to 9 against skills[1] of the
			// matching member; any other kind shows no comparison.
			switch (items[itemCursor].kind) {
			case 0:
			case 1:
				current = Game.teams[0].skills[0];
				break;
			case 2:
			case 3:
				current = Game.teams[1].skills[0];
				break;
			case 4:
			case 5:
				current = Game.teams[2].skills[0];
				break;
			case 7:
				current = Game.teams[0].skills[1];
				break;
			case 8:
				current = Game.teams[1].skills[1];
				break;
			case 9:
				current = Game.teams[2].skills[1];
				break;
			}

			slotY++;
			Game.drawLine(g, slotX, slotY, slotX + slotWidth - 1, slotY);
			slotY += 2;

			if (current != null) {
				Fighter player = null;
				switch (items[itemCursor].kind) {
				case 0:
				case 1:
				case 7:
					player = Game.teams[0];
					break;
				case 2:
				case 3:
				case 8:
					player = Game.teams[1];
					break;
				case 4:
				case 5:
				case 9:
					player = Game.teams[2];
					break;
				}
				if (player != null) {
					title = player.name
							+ Game.systemInfo
									.getText("shop.currentEquip");
				}
				paintItemInfo(g, current, slotX, slotY, slotWidth,
						title, false, 0, true);
			}
		}

		Game.drawLeftSoftKey(g);
	}

	/**
	 * Returns the height used: a title line, one pixel, the item line, one pixel and three stat
	 * lines, which is 5*fontHeight+2.
	 */
	public static int paintItemInfo(Graphics g, Item item, int x, int y, int width,
			String title, boolean isBuy, int statType, boolean isCompare) {
		int oldX = x;
		int oldY = y;

		x = x + (width - (12 + 6 * ScreenInfo.chineseCharWidth + 6)) / 2;
		if (title != null) {
			Game.drawString(g, title, 99, 0, x, y, 0, 16777215,
					false, 0);
		}
		y += ScreenInfo.fontHeight;
		y++;
		x++;
		// In bet mode an item being bought shows only its name, with no stat slot; compare entries
		// always show full stats.
		if (isCompare || mode != 1) {
			item.drawItem(g, x, y, width, true, 0, false);
		} else {
			item.drawItemName(g, x, y, width, true, 0, false, true);
		}
		y += (1 + ScreenInfo.fontHeight);

		if (isCompare || mode != 1) {
			item.drawSlot(g, oldX, y, width, 3 * ScreenInfo.fontHeight,
					isBuy, statType, false, false);
		}
		y += 3 * ScreenInfo.fontHeight;

		return y - oldY;

	}

	private static void paintSellList(Graphics g, int y) {
		y += 31;
		Draw.drawNumber(g, numberPara.getImage(), Game.money, 0, 45, y,
				-1, 9, 6, false, null, 0);
		Draw.drawScale(g, numberPara, 9, equipCursor + 1, 6, Game.players.length, 6, 24,
				207, y, -1, 0);
		for (byte i = 0; i < visibleRows; i++) {
			if (i + (equipCursor - equipScroll) >= Game.players.length) {
				continue;
			}
			if (Game.players[i + (equipCursor - equipScroll)] != null) {
				Game.players[i + (equipCursor - equipScroll)].drawItemFull(g,
						cursorOrigin[0], cursorOrigin[1] + i * 19, 173, true, 2,
						false, false, true);
			}
		}

		y += 151;
		if (Game.players[equipCursor] != null) {
			Game.players[equipCursor].drawDetail(g, 35, y, false, 0, itemParaName,
					numberPara);
		}

		switch (sellTab) {
		case 0:
			break;
		case 1:
			paintSellConfirm(g);
			break;
		}

	}

	private static void paintSellConfirm(Graphics g) {
		StatusScreen.drawMessageBar(g,
				Game.systemInfo.getText("shop.sellConfirm"),
				true, true);
	}

	public static void updateAnims() {
		leftStatusAnim.tick();
		if (leftStatusAnim.sequence != 0)
			leftStatusAnim.setSequence(0);
		rightStatusAnim.tick();
		if (rightStatusAnim.sequence != 0)
			rightStatusAnim.setSequence(0);

		if (QuestScreen.questPosAnim != null) {
			QuestScreen.questPosAnim.tick();
			if (QuestScreen.questPosAnim.sequence != 1)
				QuestScreen.questPosAnim.setSequence(1);
		}
	}

	public static void update() {
		switch (tab) {
		case 0:
			updateBuy();
			break;
		case 1:
			updateSell();
			break;
		}
	}

	private static void updateBuy() {
		switch (sellMode) {
		case 0:
			updateItemSelect();
			break;
		case 1:
			updateItemConfirm();
			break;
		case 2:
			updateBuyConfirm();
			break;
		case 3:
			updateFull();
			break;
		case 4:
			updatePoor();
			break;
		}
	}

	/**
	 * Any of keys 0, 1 or 2 dismisses the message and returns to the detail view.
	 */
	private static void updatePoor() {
		if (Game.keyPressedState.isPressed(1) || Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			sellMode = 1;
		}
	}

	private static void updateFull() {
		if (Game.keyPressedState.isPressed(1) || Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			sellMode = 1;
		}
	}

	private static void updateBuyConfirm() {
		if (Game.keyPressedState.isPressed(1)) {
			sellMode = 1;
		} else if (Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			// Stackable kinds go onto an owned item of the same kind and level whose enhanceLevel
			// is below 10; otherwise they take the first null slot or slot with quality <= 0.
			int index = -1;
			// kinds 10 and 11 stack onto an existing matching entry
			if (items[itemCursor].kind == 10
					|| items[itemCursor].kind == 11) {
				for (int k = 0; k < Game.players.length; k++) {
					if (Game.players[k] == null) {
						continue;
					}
					if (Game.players[k].kind == items[itemCursor].kind
							&& Game.players[k].level == items[itemCursor].level
							&& Game.players[k].enhanceLevel < 10) {
						index = k;
						break;
					}
				}
			}

			if (index == -1) {
				for (int k = 0; k < Game.players.length; k++) {
					if (Game.players[k] == null) {
						index = k;
						break;
					} else {
						if (Game.players[k].quality <= 0) {
							index = k;
							break;
						}
					}
				}
			}
			// With no slot free, the "full" message is shown and no money is taken.
			if (index == -1) {
				sellMode = 3;
			} else {
				boolean enhanced = false;
				// A found slot holding kind 10 or 11 always has the same kind and level as the
				// bought item, because only the stacking search can return one.
				if (Game.players[index] != null
						&& (Game.players[index].kind == 10 || Game.players[index].kind == 11)) {
					Game.players[index].enhanceLevel++;
					Game.players[index].computeValue(false);
					enhanced = true;
				}
				if (!enhanced) {
					Game.players[index] = new Item(items[itemCursor]);
				}
				Game.money -= items[itemCursor].value;
				// Items built in bet mode get their value recomputed after they are copied into
				// the inventory.
				if (mode == 1) {
					Game.players[index].computeValue(false);
				}
				if (Game.active && coinSound != null) {
					coinSound.play();
				}
				sellMode = 0;
			}
		}
	}

	/**
	 * The cursor wraps at both ends; itemScroll stays within 0..visibleRows-1 so the highlight
	 * stays on a visible row.
	 */
	private static void updateItemSelect() {
		updateTabs();
		if (Game.keyPressedState.isPressed(3)) {
			itemCursor--;
			if (itemScroll > 0) {
				itemScroll--;
			}
			if (itemCursor < 0) {
				// Wrapping to the last item puts the highlight on the bottom row, or on the last
				// row when the list is shorter than the screen.
				itemCursor = (byte) (items.length - 1);
				if (visibleRows < items.length) {
					itemScroll = (byte) (visibleRows - 1);
				} else {
					itemScroll = (byte) (items.length - 1);
				}
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (Game.keyPressedState.isPressed(4)) {
			itemCursor++;
			if (itemScroll < visibleRows - 1) {
				itemScroll++;
			}
			if (itemCursor >= items.length) {
				itemCursor = 0;
				itemScroll = 0;
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			// Empty slots and items of quality <= 0 cannot be chosen.
			if (items[itemCursor] == null || items[itemCursor].quality <= 0) {
				return;
			}
			sellMode = 1;
		}
	}

	private static void updateItemConfirm() {
		if (Game.keyPressedState.isPressed(3)) {
			itemCursor--;
			if (itemScroll > 0) {
				itemScroll--;
			}
			if (itemCursor < 0) {
				itemCursor = (byte) (items.length - 1);
				if (visibleRows < items.length) {
					itemScroll = (byte) (visibleRows - 1);
				} else {
					itemScroll = (byte) (items.length - 1);
				}
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (Game.keyPressedState.isPressed(4)) {
			itemCursor++;
			if (itemScroll < visibleRows - 1) {
				itemScroll++;
			}
			if (itemCursor >= items.length) {
				itemCursor = 0;
				itemScroll = 0;
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (Game.keyPressedState.isPressed(1)) {
			sellMode = 0;
		} else if (Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			// Checking the money here is what keeps the subtraction in updateBuyConfirm from going
			// below zero.
			if (Game.money >= items[itemCursor].value) {
				sellMode = 2;
			} else {
				sellMode = 4;
			}
		}
	}

	private static void updateSell() {
		switch (sellTab) {
		case 0:
			updateSellSelect();
			break;
		case 1:
			updateSellConfirm();
			break;
		}
	}

	private static void updateSellSelect() {
		updateTabs();
		if (Game.keyPressedState.isPressed(3)) {
			equipCursor--;
			if (equipScroll > 0) {
				equipScroll--;
			}
			if (equipCursor < 0) {
				equipCursor = (byte) (Game.players.length - 1);
				if (visibleRows < Game.players.length) {
					equipScroll = (byte) (visibleRows - 1);
				} else {
					equipScroll = (byte) (Game.players.length - 1);
				}
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
		} else if (Game.keyPressedState.isPressed(4)) {
			equipCursor++;
			if (equipScroll < visibleRows - 1) {
				equipScroll++;
			}
			if (equipCursor >= Game.players.length) {
				equipCursor = 0;
				equipScroll = 0;
			}
			Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
		} else if (Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			if (Game.players[equipCursor] == null
					|| Game.players[equipCursor].quality <= 0) {
				return;
			}
			sellTab = 1;
		}
	}

	private static void updateSellConfirm() {
		if (Game.keyPressedState.isPressed(1)) {
			sellTab = 0;
		} else if (Game.keyPressedState.isPressed(0)
				|| Game.keyPressedState.isPressed(2)) {
			// Selling pays half the item's value, rounded down by integer division, and leaves a
			// default Item in the slot, not null.
			Game.money += (Game.players[equipCursor].value / 2);
			Game.players[equipCursor] = null;
			Game.players[equipCursor] = new Item();
			if (coinSound != null) {
				coinSound.play();
			}
			sellTab = 0;
		}
	}

	/**
	 * Keys 5 and 6 switch tabs with wraparound and move the cursor to the row kept for that tab.
	 */
	private static void updateTabs() {
		if (Game.keyPressedState.isPressed(5)) {
			tab--;
			if (tab < 0) {
				tab = 1;
			}
			if (tab == 0) {
				Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
			} else {
				Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
			}

		} else if (Game.keyPressedState.isPressed(6)) {
			tab++;
			if (tab > 1) {
				tab = 0;
			}
			if (tab == 0) {
				Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
			} else {
				Game.cursor.setPosition(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
			}
		} else if (Game.keyPressedState.isPressed(1)) {
			// Key 1 leaves the shop, passing on the return values that open() stored.
			Game.cursor.hide();
			ScreenManager.changeScreen(
					8,
					(byte) -1,
					7,
					(byte) returnIndex, returnX, returnY);
		}
	}
}
