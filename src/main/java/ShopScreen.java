/*
 * A static two-tab shop screen. Tab 0 buys from a stock list that open() builds from the npc's
 * "sell" entry, and tab 1 sells from GameCanvasMain.inventory. setNpc must run before open,
 * because open reads npc.id. update() sends input by tab to a small state machine (buyState 0 to
 * 4, sellState 0 to 1), and paint() switches on the same fields so the overlay drawn always
 * matches the current step. close() releases the coin sound, and pressing key 1 while browsing
 * starts a timed scene change using the values stored by open.
 */
import javax.microedition.lcdui.Graphics;

public class ShopScreen {
	// 1 when the npc sells randomly generated items ("bet"), 0 otherwise
	private static byte mode;
	/**
	 * Active tab: 0 is the buy list, 1 is the sell list; updateTabs wraps it between the two.
	 */
	private static byte tab;

	/**
	 * Buy flow: 0 browsing, 1 comparison panel shown, 2 buy confirmation, 3 inventory-full
	 * message, 4 not-enough-gold message; paintBuyList and updateBuy both switch on it.
	 */
	private static byte buyState;
	/**
	 * Sell flow: 0 browsing, 1 sell confirmation.
	 */
	private static byte sellState;
	private static int returnIndex;
	private static int returnX;
	private static int returnY;

	private static CachedImage shopIcon;

	private static Npc npc;

	/**
	 * Buy-tab stock, rebuilt on each open; an entry stays null when its name in the sell list
	 * matches no Item.typeNames entry.
	 */
	private static Item[] items;
	/**
	 * itemCursor indexes items, while itemScroll is the screen row (0 to visibleRows - 1) the
	 * cursor sits on, so the first drawn entry is itemCursor - itemScroll.
	 */
	private static byte itemCursor;
	private static byte itemScroll;
	/**
	 * Same cursor and row pair for the sell tab, indexing GameCanvasMain.inventory.
	 */
	private static byte equipCursor;
	private static byte equipScroll;

	private static int visibleRows = 6;

	private static MidiPlayer coinSound;

	public static CachedImage background;
	public static CachedImage statusBg;
	public static CachedImage titleIcon;
	private static CachedImage numberPara;
	private static CachedImage itemParaName;
	private static CachedImage itemCompareBg;

	private static Animation leftStatusAnim;
	private static Animation rightStatusAnim;
	/**
	 * Row 0 of a list starts at cursorOrigin and rows are 19 pixels apart; the on-screen cursor
	 * adds cursorOffset, so row 2 puts it at (34 + 172, 112 + 11 + 38) = (206, 161).
	 */
	private static final int[] cursorOrigin = { 34, 112 };
	private static final int[] cursorOffset = { 172, 11 };

	/**
	 * opens the shop screen
	 * @param returnIndex	passed on to the screen change when the shop is left
	 * @param returnX	passed on to the screen change when the shop is left
	 * @param returnY	passed on to the screen change when the shop is left
	 */
	public static void open(int returnIndex, int returnX, int returnY) {
		GameCanvasMain.onResume();
		ShopScreen.returnIndex = returnIndex;
		ShopScreen.returnX = returnX;
		ShopScreen.returnY = returnY;
		// Only cursors and scroll rows are reset here; tab, buyState and sellState keep whatever
		// values they had when the shop was last left.
		itemCursor = 0;
		itemScroll = 0;
		equipCursor = 0;
		equipScroll = 0;
		SceneManager.tickRepaint();
		SceneManager.tickRepaint();
		GameCanvasMain.cursor.reset();
		GameCanvasMain.cursor.setStyle(false, true);
		GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0], cursorOrigin[1]
				+ cursorOffset[1] + itemScroll * 19);

		// background and the images and animations below it are loaded once and then kept, while
		// statusBg, titleIcon and shopIcon are reloaded on every open.
		if (background == null) {
			background = CachedImage.load("/bgTradeUp.png", true);
		}
		statusBg = CachedImage.load("/bgStatusItem.png", true);
		titleIcon = CachedImage.load("/titleIconTrade.png", true);
		shopIcon = CachedImage.load("/shopIcon.png", true);
		SceneManager.tickRepaint();
		if (numberPara == null) {
			numberPara = CachedImage.load("/numPlayerPara.png", true);
		}
		if (itemParaName == null) {
			itemParaName = CachedImage.load("/itemParaName.png", true);
		}
		if (itemCompareBg == null) {
			itemCompareBg = CachedImage.load("/bgItemCompare.png", true);
		}
		if (leftStatusAnim == null) {
			leftStatusAnim = new Animation("/triStatusMainL.ani");
		}
		if (rightStatusAnim == null) {
			rightStatusAnim = new Animation("/triStatusMainR.ani");
		}

		// Reads the list "npc<id>.sell", so npc must already be set; a first entry of "bet"
		// switches to randomly generated stock and ignores the rest.
		String[] sellList = GameCanvasMain.tacticInfo.getStringArray("npc" + npc.id + ".sell");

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

		// The coin sound is created only while sound is on; close() releases it, and every
		// play call checks for null.
		if (GameCanvasMain.soundEnabled) {
			coinSound = new MidiPlayer("/coin_2.wav", "audio/x-wav", true, false);
		}
	}

	/**
	 * Fills 12 slots with a random kind from randomInRange(0, 9) and a level between the first
	 * member's level and that level plus 20, capped at 50; for example, a leader at level 35 gives
	 * levels 35 to 50.
	 */
	private static void buildBetItems() {
		items = new Item[12];

		byte minLevel = GameCanvasMain.teams[0].level;
		byte maxLevel = (byte) (GameCanvasMain.teams[0].level + 20);
		if (maxLevel > 50) {
			maxLevel = 50;
		}

		for (int i = 0; i < items.length; i++) {
			byte kind = (byte) GameCanvasMain.randomInRange(0, 9);
			byte level = (byte) GameCanvasMain.randomInRange(minLevel, maxLevel);
			items[i] = new Item(kind, level, false, true);
		}
	}

	/**
	 * Each name is matched against Item.typeNames and its index becomes the item's kind. The level
	 * comes from the member whose kinds it covers: 0, 1, 7 use teams[0]; 2, 3, 8 use teams[1]; 4,
	 * 5, 9 use teams[2]; any other kind uses teams[0].
	 */
	private static void loadItemsFromNames(String[] names) {
		items = new Item[names.length];
		for (int i = 0; i < names.length; i++) {
			for (byte k = 0; k < Item.typeNames.length; k++) {
				if (names[i].equals(Item.typeNames[k])) {
					switch (k) {
					case 0:
					case 1:
					case 7:
						items[i] = new Item(k, GameCanvasMain.teams[0].level, true);
						break;
					case 2:
					case 3:
					case 8:
						items[i] = new Item(k, GameCanvasMain.teams[1].level, true);
						break;
					case 4:
					case 5:
					case 9:
						items[i] = new Item(k, GameCanvasMain.teams[2].level, true);
						break;
					default:
						items[i] = new Item(k, GameCanvasMain.teams[0].level, true);
						break;
					}
					// Stops at the first matching type name, so a duplicate in typeNames never
					// overrides an earlier match.
					break;
				}
			}
		}

	}

	public static void setNpc(Npc npc) {
		ShopScreen.npc = npc;
	}

	public static void close() {
		GameCanvasMain.onPause();
		if (coinSound != null) {
			coinSound.release();
			coinSound = null;
		}
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		background.drawAt(g, 0, 0, 0);
		statusBg.drawAt(g, 0, ScreenMetrics.screenHeight, 36);

		// For i = 1 the first x is 37 + 54 - 44 = 47 and the region x is 91; the header of the
		// active tab uses y 35 - 20 = 15, the other y 35.
		for (int i = 0; i < 2; i++) {
			titleIcon.drawRegionClipped(g, 37 + i * 54 - i * 44, 35
					- (tab == i ? 20 : 0), 0, 0, 37 + i * 54, 35, 44, 20);
		}
		// The status arrows follow the active tab: x 35 and 83 on tab 0, 89 and 137 on tab 1.
		leftStatusAnim.drawAt(g,null, (37 + (tab == 0 ? 0 : 1) * 54) - 2, 46);
		rightStatusAnim.drawAt(g, null, (81 + (tab == 0 ? 0 : 1) * 54) + 2, 46);

		// Both lists add 31 to this y, giving 95 for the gold and position line, then add 151,
		// giving 246 for the detail of the selected entry.
		int y = 110 - 46;
		switch (tab) {
		case 0:
			paintBuyList(g, y);
			break;
		case 1:
			paintSellList(g, y);
			break;
		}

		GameCanvasMain.drawRightSoftKey(g);
	}

	private static void paintBuyList(Graphics g, int y) {
		y += 31;
		Draw.drawNumber(g, numberPara.getImage(), GameCanvasMain.gold, 0, 45, y,
				-1, 9, 6, false, null, 0);
		// The position indicator is built from itemCursor + 1 and items.length, so the first entry
		// reads as 1.
		Draw.drawScale(g, numberPara, 9, itemCursor + 1, 6, items.length, 6, 24,
				207, y, -1, 0);
		// Row i shows entry i + itemCursor - itemScroll; with itemCursor 8 and itemScroll 5, rows
		// 0 to 5 show entries 3 to 8 and the cursor sits on row 5. Indices past the end and null
		// entries leave their rows blank.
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

		// States 1 to 4 all draw the comparison panel, and states 2 to 4 also lay a message bar
		// over it.
		switch (buyState) {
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
				GameCanvasMain.systemInfo.getString("shop.poor"),
				true, false);
	}

	private static void paintFullMsg(Graphics g) {
		StatusScreen.drawMessageBar(g,
				GameCanvasMain.systemInfo.getString("shop.full"),
				true, false);
	}

	private static void paintBuyConfirm(Graphics g) {
		StatusScreen.drawMessageBar(g,
				GameCanvasMain.systemInfo.getString("shop.buyConfirm"),
				true, true);
	}

	/**
	 * Sizes a panel from font metrics: 29 pixels plus 7 character widths wide and 10 lines plus 6
	 * high. It shows the selected stock item and, below a separator, the item the matching member
	 * has equipped in that slot.
	 */
	private static void paintSelectedDetail(Graphics g) {
		int slotWidth = 23 + 7 * ScreenMetrics.chineseCharWidth + 6;
		int slotHeight = 10 * ScreenMetrics.fontHeight + 6;

		int slotX = ScreenMetrics.screenWidth / 2 - slotWidth / 2;
		int slotY = ScreenMetrics.screenHeight / 2 - slotHeight / 2;

		itemCompareBg.drawRegionClipped(g, ScreenMetrics.screenWidth / 2, slotY, 17, 0, 0, 0,
				ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);

		// Pushes the content down by half the difference between the background image height and
		// slotHeight, centring the text block inside the drawn background.
		slotY += (itemCompareBg.getImage().getHeight() - slotHeight) / 2;

		if (items[itemCursor] != null) {
			Object equip = null;
			String title = null;
			title = GameCanvasMain.systemInfo.getString("shop.selectedEquip");
			// paintItemInfo returns the height it used, so adding it places the equipped item's
			// block just below the selected one.
			slotY += paintItemInfo(g, items[itemCursor], slotX, slotY,
					slotWidth, title, false, 0, false);

			// item currently equipped in the slot the selected item would go to
			Item current = null;
			// Kinds 0 to 5 compare against equipment[0] and kinds 7 to 9 against equipment[1] of the
			// matching member; any other kind shows no comparison.
			switch (items[itemCursor].kind) {
			case 0:
			case 1:
				current = GameCanvasMain.teams[0].equipment[0];
				break;
			case 2:
			case 3:
				current = GameCanvasMain.teams[1].equipment[0];
				break;
			case 4:
			case 5:
				current = GameCanvasMain.teams[2].equipment[0];
				break;
			case 7:
				current = GameCanvasMain.teams[0].equipment[1];
				break;
			case 8:
				current = GameCanvasMain.teams[1].equipment[1];
				break;
			case 9:
				current = GameCanvasMain.teams[2].equipment[1];
				break;
			}

			// Leaves one pixel, draws a separator across the panel width, then leaves two more
			// pixels before the equipped item.
			slotY++;
			GameCanvasMain.drawLine(g, slotX, slotY, slotX + slotWidth - 1, slotY);
			slotY += 2;

			// The equipped block appears only when that slot holds an item, and its title is the
			// member's name followed by the "shop.currentEquip" text.
			if (current != null) {
				Fighter player = null;
				switch (items[itemCursor].kind) {
				case 0:
				case 1:
				case 7:
					player = GameCanvasMain.teams[0];
					break;
				case 2:
				case 3:
				case 8:
					player = GameCanvasMain.teams[1];
					break;
				case 4:
				case 5:
				case 9:
					player = GameCanvasMain.teams[2];
					break;
				}
				if (player != null) {
					title = player.name
							+ GameCanvasMain.systemInfo
									.getString("shop.currentEquip");
				}
				paintItemInfo(g, current, slotX, slotY, slotWidth,
						title, false, 0, true);
			}
		}

		GameCanvasMain.drawLeftSoftKey(g);
	}

	/**
	 * Draws a title line, one item line and a three-line stat slot, and returns the height used: 5
	 * * fontHeight + 2 (62 when fontHeight is 12). The stat-slot space is counted even when the
	 * slot is not drawn.
	 */
	public static int paintItemInfo(Graphics g, Item item, int x, int y, int width,
			String title, boolean isBuy, int statType, boolean isCompare) {
		int oldX = x;
		int oldY = y;

		// Centres a column 18 pixels plus 6 character widths wide within width; the stat slot
		// below still uses the unshifted oldX.
		x = x + (width - (12 + 6 * ScreenMetrics.chineseCharWidth + 6)) / 2;
		if (title != null) {
			GameCanvasMain.drawText(g, title, 99, 0, x, y, 0, 16777215,
					false, 0);
		}
		y += ScreenMetrics.fontHeight;
		y++;
		x++;
		// In paintSelectedDetail, isCompare is true only for the equipped item, so randomly
		// generated stock (mode 1) shows just its name and no stat slot, while the equipped item
		// is always shown in full.
		if (isCompare || mode != 1) {
			item.drawItem(g, x, y, width, true, 0, false);
		} else {
			item.drawItemName(g, x, y, width, true, 0, false, true);
		}
		y += (1 + ScreenMetrics.fontHeight);

		if (isCompare || mode != 1) {
			item.drawSlot(g, oldX, y, width, 3 * ScreenMetrics.fontHeight,
					isBuy, statType, false, false);
		}
		y += 3 * ScreenMetrics.fontHeight;

		return y - oldY;

	}

	/**
	 * Mirrors paintBuyList, but over GameCanvasMain.inventory with equipCursor and equipScroll.
	 */
	private static void paintSellList(Graphics g, int y) {
		y += 31;
		Draw.drawNumber(g, numberPara.getImage(), GameCanvasMain.gold, 0, 45, y,
				-1, 9, 6, false, null, 0);
		Draw.drawScale(g, numberPara, 9, equipCursor + 1, 6, GameCanvasMain.inventory.length, 6, 24,
				207, y, -1, 0);
		for (byte i = 0; i < visibleRows; i++) {
			if (i + (equipCursor - equipScroll) >= GameCanvasMain.inventory.length) {
				continue;
			}
			if (GameCanvasMain.inventory[i + (equipCursor - equipScroll)] != null) {
				GameCanvasMain.inventory[i + (equipCursor - equipScroll)].drawItemFull(g,
						cursorOrigin[0], cursorOrigin[1] + i * 19, 173, true, 2,
						false, false, true);
			}
		}

		y += 151;
		if (GameCanvasMain.inventory[equipCursor] != null) {
			GameCanvasMain.inventory[equipCursor].drawDetail(g, 35, y, false, 0, itemParaName,
					numberPara);
		}

		switch (sellState) {
		case 0:
			break;
		case 1:
			paintSellConfirm(g);
			break;
		}

	}

	private static void paintSellConfirm(Graphics g) {
		StatusScreen.drawMessageBar(g,
				GameCanvasMain.systemInfo.getString("shop.sellConfirm"),
				true, true);
	}

	/**
	 * Each frame advances the two tab arrows and forces them back to sequence 0, and keeps the
	 * quest marker, when present, on sequence 1.
	 */
	public static void updateAnims() {
		leftStatusAnim.tick();
		if (leftStatusAnim.sequence != 0)
			leftStatusAnim.setSequence(0);
		rightStatusAnim.tick();
		if (rightStatusAnim.sequence != 0)
			rightStatusAnim.setSequence(0);

		if (StageScene.questPosAnim != null) {
			StageScene.questPosAnim.tick();
			if (StageScene.questPosAnim.sequence != 1)
				StageScene.questPosAnim.setSequence(1);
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
		switch (buyState) {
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

	private static void updatePoor() {
		// Any of keys 0, 1 or 2 dismisses the message and returns to the comparison panel.
		if (GameCanvasMain.keyPressedState.isPressed(1) || GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			buyState = 1;
		}
	}

	private static void updateFull() {
		if (GameCanvasMain.keyPressedState.isPressed(1) || GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			buyState = 1;
		}
	}

	/**
	 * Key 1 backs out to the comparison panel; key 0 or 2 looks for an inventory slot and
	 * completes the purchase, or shows the full message (state 3) when none is found.
	 */
	private static void updateBuyConfirm() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			buyState = 1;
		} else if (GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			int index = -1;
			// kinds 10 and 11 stack onto an existing matching entry
			if (items[itemCursor].kind == 10
					|| items[itemCursor].kind == 11) {
				for (int k = 0; k < GameCanvasMain.inventory.length; k++) {
					if (GameCanvasMain.inventory[k] == null) {
						continue;
					}
					if (GameCanvasMain.inventory[k].kind == items[itemCursor].kind
							&& GameCanvasMain.inventory[k].level == items[itemCursor].level
							&& GameCanvasMain.inventory[k].enhanceLevel < 10) {
						index = k;
						break;
					}
				}
			}

			if (index == -1) {
				// Otherwise the first slot that is null or holds an item of quality <= 0 is taken.
				for (int k = 0; k < GameCanvasMain.inventory.length; k++) {
					if (GameCanvasMain.inventory[k] == null) {
						index = k;
						break;
					} else {
						if (GameCanvasMain.inventory[k].quality <= 0) {
							index = k;
							break;
						}
					}
				}
			}
			if (index == -1) {
				buyState = 3;
			} else {
				boolean enhanced = false;
				// When the target slot already holds a kind 10 or 11 entry, the purchase raises
				// its enhanceLevel by one and recomputes its value instead of adding a new item.
				if (GameCanvasMain.inventory[index] != null
						&& (GameCanvasMain.inventory[index].kind == 10 || GameCanvasMain.inventory[index].kind == 11)) {
					GameCanvasMain.inventory[index].enhanceLevel++;
					GameCanvasMain.inventory[index].computeValue(false);
					enhanced = true;
				}
				if (!enhanced) {
					GameCanvasMain.inventory[index] = new Item(items[itemCursor]);
				}
				// Gold is taken from the stock item's value; updateItemConfirm only enters state 2
				// when gold is at least that value.
				GameCanvasMain.gold -= items[itemCursor].value;
				// For randomly generated stock, the bought copy's value is recomputed after it is
				// stored.
				if (mode == 1) {
					GameCanvasMain.inventory[index].computeValue(false);
				}
				if (GameCanvasMain.soundEnabled && coinSound != null) {
					coinSound.play();
				}
				buyState = 0;
			}
		}
	}

	/**
	 * Runs updateTabs first, so switching tabs and leaving the shop are only possible while
	 * browsing. Keys 3 and 4 move the cursor up and down with wrap-around, and key 0 or 2 opens
	 * the comparison panel.
	 */
	private static void updateItemSelect() {
		updateTabs();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			itemCursor--;
			// Moving up from row 0 keeps the row at 0 and shifts the list instead.
			if (itemScroll > 0) {
				itemScroll--;
			}
			// Wrapping from the top goes to the last entry on the bottom row: with 12 entries, the
			// cursor becomes 11 on row 5, so rows show entries 6 to 11; with 4 entries, the cursor
			// and row both become 3.
			if (itemCursor < 0) {
				itemCursor = (byte) (items.length - 1);
				if (visibleRows < items.length) {
					itemScroll = (byte) (visibleRows - 1);
				} else {
					itemScroll = (byte) (items.length - 1);
				}
			}
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			itemCursor++;
			if (itemScroll < visibleRows - 1) {
				itemScroll++;
			}
			if (itemCursor >= items.length) {
				itemCursor = 0;
				itemScroll = 0;
			}
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			// Null slots and items of quality <= 0 cannot be selected.
			if (items[itemCursor] == null || items[itemCursor].quality <= 0) {
				return;
			}
			buyState = 1;
		}
	}

	/**
	 * Uses the same up and down navigation as updateItemSelect, so the open panel follows the
	 * cursor. Key 1 closes the panel, and confirming goes to state 2 when gold covers the value,
	 * otherwise to state 4.
	 */
	private static void updateItemConfirm() {
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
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
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			itemCursor++;
			if (itemScroll < visibleRows - 1) {
				itemScroll++;
			}
			if (itemCursor >= items.length) {
				itemCursor = 0;
				itemScroll = 0;
			}
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			buyState = 0;
		} else if (GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			// As in updateItemSelect, empty slots and items of quality <= 0 cannot be chosen.
			if (items[itemCursor] == null || items[itemCursor].quality <= 0) {
				return;
			}
			if (GameCanvasMain.gold >= items[itemCursor].value) {
				buyState = 2;
			} else {
				buyState = 4;
			}
		}
	}

	private static void updateSell() {
		switch (sellState) {
		case 0:
			updateSellSelect();
			break;
		case 1:
			updateSellConfirm();
			break;
		}
	}

	/**
	 * Mirrors updateItemSelect over GameCanvasMain.inventory, opening the sell confirmation
	 * instead of the comparison panel.
	 */
	private static void updateSellSelect() {
		updateTabs();
		if (GameCanvasMain.keyPressedState.isPressed(3)) {
			equipCursor--;
			if (equipScroll > 0) {
				equipScroll--;
			}
			if (equipCursor < 0) {
				equipCursor = (byte) (GameCanvasMain.inventory.length - 1);
				if (visibleRows < GameCanvasMain.inventory.length) {
					equipScroll = (byte) (visibleRows - 1);
				} else {
					equipScroll = (byte) (GameCanvasMain.inventory.length - 1);
				}
			}
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(4)) {
			equipCursor++;
			if (equipScroll < visibleRows - 1) {
				equipScroll++;
			}
			if (equipCursor >= GameCanvasMain.inventory.length) {
				equipCursor = 0;
				equipScroll = 0;
			}
			GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
					cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
		} else if (GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			if (GameCanvasMain.inventory[equipCursor] == null
					|| GameCanvasMain.inventory[equipCursor].quality <= 0) {
				return;
			}
			sellState = 1;
		}
	}

	/**
	 * Key 1 cancels. Confirming pays half the item's value using integer division (a value of 75
	 * pays 37) and replaces the slot with a new Item().
	 */
	private static void updateSellConfirm() {
		if (GameCanvasMain.keyPressedState.isPressed(1)) {
			sellState = 0;
		} else if (GameCanvasMain.keyPressedState.isPressed(0)
				|| GameCanvasMain.keyPressedState.isPressed(2)) {
			GameCanvasMain.gold += (GameCanvasMain.inventory[equipCursor].value / 2);
			GameCanvasMain.inventory[equipCursor] = null;
			GameCanvasMain.inventory[equipCursor] = new Item();
			// coinSound is null unless sound was on at open, so this null check alone decides
			// whether the sound plays.
			if (coinSound != null) {
				coinSound.play();
			}
			sellState = 0;
		}
	}

	private static void updateTabs() {
		// Keys 5 and 6 cycle between the two tabs and move the cursor to the row saved for the
		// newly active tab.
		if (GameCanvasMain.keyPressedState.isPressed(5)) {
			tab--;
			if (tab < 0) {
				tab = 1;
			}
			if (tab == 0) {
				GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
			} else {
				GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
			}

		} else if (GameCanvasMain.keyPressedState.isPressed(6)) {
			tab++;
			if (tab > 1) {
				tab = 0;
			}
			if (tab == 0) {
				GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + itemScroll * 19);
			} else {
				GameCanvasMain.cursor.moveTo(cursorOrigin[0] + cursorOffset[0],
						cursorOrigin[1] + cursorOffset[1] + equipScroll * 19);
			}
		} else if (GameCanvasMain.keyPressedState.isPressed(1)) {
			// Key 1 hides the cursor and starts a timed scene change that carries the return
			// values stored by open.
			GameCanvasMain.cursor.hide();
			SceneManager.startSceneTimed(
					8,
					(byte) -1,
					7,
					(byte) returnIndex, returnX, returnY);
		}
	}
}
