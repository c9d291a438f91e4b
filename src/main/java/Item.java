/*
 * Models one inventory item whose byte `kind` picks its behaviour: kinds 0–9 are equipment with
 * rolled effects, an optional extra bonus and socket holes; 10–11 carry an enhance level; 12 is a
 * stone; higher kinds carry only a level. The `init` method reads value ranges from
 * GameCanvasMain.itemInfo, using keys built from typeNames and level, rolls the effect values, and
 * then calls computeValue to set a price. The drawItem, drawDetail and drawSlot methods render the
 * same data into list rows, detail panels and slots, and share static images that load on first
 * use. writeTo and readFrom store a different payload for each kind, and readFrom rebuilds the
 * derived fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Item {
	public byte kind;
	public byte quality;

	/**
	 * Indexed by kind. Each entry begins the itemInfo keys, such as name + (level - 1) + ".name"
	 * or name + ".info".
	 */
	public static final String[] typeNames = { "shield", "sword", "knife", "bow", "stick", "wheel", "accessory", "armor", "leather", "cloth", "hp", "mp", "stone", "home" };
	/**
	 * Indexed by grade. Effect grades reach at most 4, and drawItemFull uses entry 5 only for the
	 * extra-bonus prefix.
	 */
	public static final int[] rarityColors = { 0x00FFFFFF, 0x0000A022, 0x001A1EB3, 0x00B218C0, 0x00BA7600, 0x00DA1B1B };
	public short[][] effects; // [i][0]: value, [i][1]: grade
	public short[][] sockets; // [0]: extra, [1..2]: holes; [i][0]: stone type (-1 = no hole), [i][1]: value, [i][2]: grade
	/**
	 * Lazily created with 66 slots and indexed by kind*5 + level - 1, so that index must stay
	 * below 66 for every non-stone item that is drawn.
	 */
	public static CachedImage[] statusIcons;
	/**
	 * Buying in drawItemFull shows this price, and every other positive mode shows half of it.
	 */
	public int value;
	public byte level;
	public byte enhanceLevel;
	public int effectId;
	/**
	 * Shared by all items. Each image loads on its first draw and is then reused.
	 */
	public static CachedImage itemIcon;
	public static CachedImage equipIcon;
	public static CachedImage holeIcon;
	public static CachedImage holeSmallIcon;
	public static CachedImage talentBackIcon;
	public static CachedImage stoneIcon;

	public Item() {
		effects = new short[3][2];
		sockets = new short[3][3];
	}

	/**
	 * Allocates fresh rows and copies them element by element, so changing effects or sockets on
	 * the copy leaves the source unchanged.
	 */
	public Item(Item other) {
		kind = other.kind;
		quality = other.quality;
		level = other.level;
		effects = new short[3][2];
		sockets = new short[3][3];
		for (int i = 0; i < 3; i++) {
			System.arraycopy(other.effects[i], 0, effects[i], 0, 2);
			System.arraycopy(other.sockets[i], 0, sockets[i], 0, 3);
		}
		value = other.value;
		enhanceLevel = other.enhanceLevel;
		effectId = other.effectId;
	}
	
	/**
	 * Counts only rows 1 and 2. Row 0 is the extra bonus, -1 marks no hole, and 0 or more marks a
	 * hole that is empty or filled, so the result ranges from 0 to 2.
	 */
	public int countSockets(){
		int r = 0;
		for(int i = 1; i < sockets.length; i++){
			if(sockets[i][0] > -1) r++;
		}
		return r;
	}

	/**
	 * The level is the quality's tens bucket: quality 1–10 gives level 1, and quality 25 gives
	 * 24/10 + 1 = 3.
	 */
	public Item(byte type, int quality, boolean weak) {
		init(type, (byte) ((quality - 1) / 10 + 1), quality, weak, false);
	}
	
	public Item(byte type, int quality, boolean weak, boolean max) {
		init(type, (byte) ((quality - 1) / 10 + 1), quality, weak, max);
	}

	public Item(byte type, int level, int quality, boolean weak) {
		init(type, level, quality, weak, false);
	}

	/**
	 * Sets up new arrays so a reused Item keeps no old rolls. computeValue runs last because it
	 * reads the effect grades and enhanceLevel set above, and kinds above 12 get only a value.
	 */
	public void init(byte type, int level, int quality, boolean weak, boolean max) {
		this.kind = type;
		this.quality = (byte) quality;
		this.level = (byte) level;
		effects = new short[3][2];
		sockets = new short[3][3];
		if (type <= 9) {
			initEffects(quality, weak, max);
		} else if (type == 10 || type == 11) {
			enhanceLevel = 1;
			effectId = GameCanvasMain.itemInfo.getInt(typeNames[type] + (level - 1) + ".eff0");
		} else if (type == 12) {
			// For stones, the level argument acts as the stone type stored in sockets[1][0].
			initStoneEffect(level, quality);
		}
		computeValue(max);
	}
	
	/**
	 * Clamps only the upper bound to 10, and a zero or negative input passes through.
	 */
	public void setEnhanceLevel(int value){
		if(value > 10) value = 10;
		this.enhanceLevel = (byte) value;
	}
	
	/**
	 * Returns the first inventory slot matching both kind and level, or null when none matches.
	 */
	public static Item findItem(int type, int level){
		for (int i = 0; i < GameCanvasMain.inventory.length; i++) {
			if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].kind==type && GameCanvasMain.inventory[i].level == level) {
				return GameCanvasMain.inventory[i];
			}
		}
		return null;
	}

	public String getDisplayName() {
		StringBuffer sb = new StringBuffer();
		// A nonzero extra value means sockets[0][0] holds a 1-based index into the "extra" word
		// array.
		if (kind <= 9 && sockets!=null && sockets[0][1] != 0) {
			sb.append(GameCanvasMain.itemInfo.getStringArray("extra")[sockets[0][0] - 1]);
		}
		sb.append(GameCanvasMain.itemInfo.getString(typeNames[kind] + (level - 1) + ".name"));
		switch (kind) {
		case 10:
		case 11:
			sb.append("*");
			sb.append(enhanceLevel);
			break;
		}
		return sb.toString();
	}

	/**
	 * The value grows linearly with quality: for range {10,60} and quality 25 the value is 10 +
	 * 50*25/50 = 35, and gradeByIntRange gives grade 1 because 35 is above the 25 cut and at or
	 * below the 37 cut. Quality above 50 pushes the value past range[1].
	 */
	private void initStoneEffect(int type, int quality) {
		enhanceLevel = 0;
		effects = new short[3][2];
		sockets = new short[3][3];
		sockets[1][0] = (short) type;
		int[] range = GameCanvasMain.itemInfo.getIntArray("stone" + (type - 1) + ".eff0");
		int interval = range[1] - range[0];
		int v = range[0] + interval * quality / 50;
		sockets[1][1] = (short) (v);
		sockets[1][2] = gradeByIntRange((short) v, range);
	}

	public Item(DataInputStream dis) throws IOException {
		readFrom(dis);
	}
	
	/**
	 * Equipment compounds a tenth of the running value per grade point. For quality 20 with grades
	 * 1, 2, 0 the steps are 200 → 220 → 264 → 264, with integer division at each step. The max
	 * flag triples the price and then jitters it to 80–120%.
	 */
	public void computeValue(boolean max) {
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			value = quality * 10;
			for (int i = 0; i < effects.length; i++) {
				value += value * effects[i][1] / 10;
			}
			break;
		case 10:
		case 11:{
			value = quality * 2 * enhanceLevel;
		}break;
		default:
			value = quality * 2;
			break;
		}
		if(max) {
			value *= 3;
			value = GameCanvasMain.randomInRange(value * 80/100, value * 120/100);
		}
	}

	private void initEffects(int quality, boolean weak, boolean max) {
		enhanceLevel = 0;
		effects = new short[3][2];
		sockets = new short[3][3];
		short[] range = GameCanvasMain.itemInfo.getShortArray(typeNames[kind] + (level - 1) + ".eff0");
		// A one-element range in the config means the item has no such effect, and the slot stays
		// 0.
		if (range.length > 1) {
			effects[0][0] = rollEffectValue(range, weak, max);
			effects[0][1] = gradeByRange(effects[0][0], range);
		} else {
			effects[0][0] = 0;
			effects[0][1] = 0;
		}

		range = GameCanvasMain.itemInfo.getShortArray(typeNames[kind] + (level - 1) + ".eff1");
		if (range.length == 1) {
			effects[1][0] = 0;
			effects[1][1] = 0;
		} else {
			effects[1][0] = rollEffectValue(range, weak, max);
			effects[1][1] = gradeByRange(effects[1][0], range);
		}
		
		// The extra bonus needs a percent roll below extraRate, or below 50 when max is set, and
		// weak items never get one. Its value uses the same quality formula as initStoneEffect.
		int randomExtra = 0;
		if(max) randomExtra = 50;
		else randomExtra = GameCanvasMain.itemInfo.getInt("extraRate");
		if (!weak && GameCanvasMain.randomInRange(0, 99) < randomExtra) {
			int type = GameCanvasMain.randomInRange(1, 10);
			sockets[0][0] = (short) (type);
			int[] range2 = GameCanvasMain.itemInfo.getIntArray("stone" + (type - 1) + ".eff0");
			int interval = range2[1] - range2[0];
			int v = range2[0] + interval * quality / 50;
			sockets[0][1] = (short) (v);
			sockets[0][2] = gradeByIntRange((short) v, range2);
		}

		int randomHole = 0;
		if(max) {
			randomHole = 80;
		} else {
			randomHole = GameCanvasMain.itemInfo.getInt("holeRate");
		}
		// With a holeRate of 40, a roll below 20 keeps both holes open (value 0), a roll of 20–39
		// removes hole 2, and a higher roll removes both.
		int hall = GameCanvasMain.randomInRange(0, 99);
		if (hall < randomHole / 2) {

		} else if (hall < randomHole) {
			sockets[2][0] = -1;
		} else {
			sockets[1][0] = -1;
			sockets[2][0] = -1;
		}
	}
	
	public void drawItem(Graphics g, int x, int y, int slotWidth, boolean selected, int mode, boolean drawEquip){
		drawItemName(g, x, y, slotWidth, selected, mode, drawEquip, false);
	}

	public void drawItemName(Graphics g, int x, int y, int slotWidth, boolean selected, int mode, boolean drawEquip, boolean hided) {
		drawItemFull(g, x, y, slotWidth, selected, mode, drawEquip, hided, false);
	}
	
	/**
	 * Quality 0 marks an empty slot and draws nothing. The x value advances past each part in
	 * turn: icon, prefix word, name, hole markers, then the equip mark.
	 */
	public void drawItemFull(Graphics g, int x, int y, int slotWidth, boolean selected, int mode, boolean drawEquip, boolean hided, boolean bag) {
		if (quality == 0)
			return;
		
		int startX = x;

		if (itemIcon == null) {
			itemIcon = CachedImage.load("/itemIconS.png", true);
		}
		// The icon sheet stacks 11-pixel frames vertically. A clip to 11×11 plus an upward offset
		// of 11*frame shows one frame: frame kind for equipment, frame 11 for stones and frame 10
		// otherwise.
		int iconY = y + ScreenMetrics.fontHeight / 2 - 5;
		g.setClip(x, iconY, 11, 11);
		if (kind <= 9) {
			g.drawImage(itemIcon.getImage(), x, iconY - 11 * kind, 0);
		} else if (kind == 12){
			g.drawImage(itemIcon.getImage(), x, iconY - 11 * 11, 0);
		} else {
			g.drawImage(itemIcon.getImage(), x, iconY - 11 * 10, 0);
		}
		x += 12;
		boolean keyWord = false;
		String word = "";
		if(hided){
			keyWord = true;
			word = "??";
		} else if (kind <= 9 && sockets!=null && sockets[0][1] != 0) {
			keyWord = true;
			word = GameCanvasMain.itemInfo.getStringArray("extra")[sockets[0][0] - 1];
		}
		if(keyWord) {
			// The prefix uses the top rarity colour, and an unselected row turns it gray.
			int color = rarityColors[5];
			if(!selected) color = 5789526;
			GameCanvasMain.drawText(g, word, 99, 0, x, y, 0, color, false, 0);
			x += GameCanvasMain.font.stringWidth(word);
		}
		
		StringBuffer sb = new StringBuffer(GameCanvasMain.itemInfo.getString(typeNames[kind]
				+ (level - 1) + ".name"));
		if(hided) sb.append("?");
		switch (kind) {
		case 10:
		case 11:
			sb.append("*");
			sb.append(enhanceLevel);
			break;
		}
		int color = 0;
		// Equipment takes the colour of its best effect grade. The white-to-black swap for bags
		// comes after the gray override, so gray rows stay gray.
		if (kind <= 9) {
			int index = 0;
			for(int i = 0; i < effects.length; i++){
				if(effects[i][1] > index ) index = effects[i][1];
			}
			color = rarityColors[index];
			if(hided) color = 0x00FFFFFF;
		} else if(kind == 12){
			color = rarityColors[sockets[1][2]];
		} else {
			color = 0x00FFFFFF;
		}
		if(!selected) color = 5789526;
		if(color == 0x00FFFFFF && bag) color = 0;
		GameCanvasMain.drawText(g, sb.toString(), 99, 0, x, y, 0, color, false, 0);
		
		if(!hided) {
			x += GameCanvasMain.font.stringWidth(sb.toString())  + 1;
			if(sockets != null && kind <= 9){
				for (int i = 1; i < sockets.length; i++) {
					// Holes stack 5 pixels apart. A hole holding a stone (type > 0) shifts the
					// image left by 4 to show the filled frame.
					if (sockets[i][0] > -1) {
						int dx = 0; 
						if(sockets[i][0] > 0) dx = -4;
						if(holeSmallIcon == null){
							holeSmallIcon = CachedImage.load("holeSmall.png", true);
						}
						g.setClip(x, y + 1 + (i - 1) * 5, 4, 4);
						g.drawImage(holeSmallIcon.getImage(), x + dx, y + 1 + (i - 1) * 5, 0);
					}
				}
			}
			x += 5;
		}
		
		if (drawEquip) {
			if(equipIcon == null) {
				equipIcon = CachedImage.load("/equipingIcon.png", true);
			}
			g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			g.drawImage(equipIcon.getImage(), x, y + ScreenMetrics.fontHeight / 2, 6);
		}
		// Mode 1 shows the full price, in red when gold falls short, and every other positive mode
		// shows half the price.
		if (mode > 0) {
			String price = null;
			color = 0x009400;
			if (mode == 1) {
				if(GameCanvasMain.gold < value) color = 0xC00000;
				price = "" + value;
			} else {
				price = "" + (value / 2);
			}
			GameCanvasMain.drawText(g, price, 99, 24, startX + slotWidth - 12, y, 0, color, false, 0);
			g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			g.drawImage(GameCanvasMain.coinSprite.getImage(), startX + slotWidth, y + ScreenMetrics.fontHeight / 2, 10);
		}		
	}
	
	public void drawDetail(Graphics g, int x, int y,
			boolean drawCursor, int cursor, CachedImage slider, CachedImage number) {
		if (quality == 0)
			return;
		if(stoneIcon == null){
			stoneIcon = CachedImage.load("stone.png", true);
		}
		if(statusIcons == null){
			statusIcons = new CachedImage[66];
		}
		// This index matches the statusIcons layout, and stones skip it because they draw from
		// stoneIcon instead.
		int index = kind*5 + level - 1;
		if (kind != 12 && statusIcons[index] == null) {
			statusIcons[index] = CachedImage.load(
					"/statusIconEquip" + index
					+ ".png", true);
		}
		if(sockets != null && sockets[0][1] > 0){
			if(talentBackIcon == null){
				talentBackIcon = CachedImage.load("talentBack.png", true);
			}
			g.setClip(x + 9, y + 7, 21, 21);
			if(talentBackIcon.getImage()!=null)
			g.drawImage(talentBackIcon.getImage(), x + 9, y + 7 - (sockets[0][0] - 1) * 21,
					0);
		}
		if (kind == 12){
			g.setClip(x + 16, y + 14, 7, 7);
			g.drawImage(stoneIcon.getImage(), x + 16 - (level - 1) * 7, y + 14, 0);
		} else if(statusIcons[index].getImage()!=null){
			g.setClip(x + 9, y + 7, 21, 21);
			g.drawImage(statusIcons[index].getImage(), x + 9, y + 7, 0);
		}
		
		//额外孔
		if(kind <= 9 && sockets!=null){
			if(drawCursor){
				GameCanvasMain.drawFrame(g, x + 8 + cursor * 10, y + 32, 13, 13, 1,
						1, true, false);
			}
			// The hole strip is cropped to 0, 12 or 23 pixels wide for zero, one or two holes.
			// Because of this check order, a missing hole 1 hides the whole strip.
			int w = 0;
			if(sockets[1][0] == -1){
				w = 0;
			} else if(sockets[2][0] == -1){
				w = 12;
			} else {
				w = 23;
			}
			if(holeIcon == null){
				holeIcon = CachedImage.load("hole.png", true);
			}
			g.setClip(x + 8, y + 32, w, 13);
			g.drawImage(holeIcon.getImage(), x + 8, y + 32, 0);
			for (int i = 1; i < sockets.length; i++) {
				if (sockets[i][0] > -1) {
					g.setClip(x + 11 + (i - 1) * 10, y + 35, 7, 7);
					// Stone frames sit 7 pixels apart horizontally, selected by the 1-based stone
					// type.
					g.drawImage(stoneIcon.getImage(), x + 11 + (i - 1) * 10 - (sockets[i][0] - 1) * 7, y + 35, 0);
				}
			}
		}
		
		x += 38;
		drawItem(g, x, y, 130, true, 0, false);
		y += 23;
		
		if (kind <= 9) {
			// Each entry is a config effect type + 1, so 0 means the effect is absent and its
			// column is skipped. Kind 6 reads one effect type per level, and its second entry
			// stays 0.
			int[] idx = new int[3];
			if (kind == 6) {
				idx[0] = GameCanvasMain.itemInfo.getInt(typeNames[6]
						+ (level - 1) + ".eff0Type") + 1;
			} else {
				idx[0] = GameCanvasMain.itemInfo.getInt(typeNames[kind]
						+ ".eff0Type") + 1;
				idx[1] = GameCanvasMain.itemInfo.getInt(typeNames[kind]
						+ ".eff1Type") + 1;
			}
			int x2 = x;
			int interval = 44;
			for (int i = 0; i < idx.length; i++) {
				if (idx[i] == 0)
					continue;
				g.setClip(x2, y, 20, 10);
				// The slider sheet has 20-pixel columns per effect type and 10-pixel rows per
				// grade.
				slider.drawAt(g, x2 - (idx[i] - 1) * 20, y - effects[i][1] * 10, 0);
				Draw.drawNumber(g, number.getImage(), effects[i][0], 0, x2 + 20, y, -1,
						9, effects[i][1], false, null, 0);
				x2 += interval;
			}
			y += 11;
			if (sockets != null) {
				if (drawCursor) {
					GameCanvasMain.drawFrame(g, x - 1 + cursor * interval, y - 1, interval - 4, 11,
							1, 1, false, true);
				}
				x2 = x;
				// Only sockets with a positive value are drawn, packed left, so the columns do not
				// line up with socket rows.
				for (int i = 0; i < sockets.length; i++) {
					if (sockets[i][1] > 0) {
						g.setClip(x2, y, 20, 10);
						slider.drawAt(g, x2 - (sockets[i][0] - 1) * 20, y - sockets[i][2] * 10, 0);
						Draw.drawNumber(g, number.getImage(), sockets[i][1], 0, x2 + 20, y, -1,
								9, sockets[i][2], false, null, 0);
						x2 += interval;
					}
				}
			}
		} else if(kind == 12){
			if(sockets!=null && sockets[1][1] > 0){
				GameCanvasMain.drawText(g,
						GameCanvasMain.itemInfo.getStringArray("extraName")[sockets[1][0] - 1]
								+ sockets[1][1], 99, 0, x, y, 0, rarityColors[sockets[1][2]], false, 0);
			}
		} else if(kind == 13) {
			GameCanvasMain.drawWrappedText(
					g,
					GameCanvasMain.itemInfo.getString(typeNames[kind] + ".info"),
					7, 0, x, y, 0, 0xFFFFFF, false, 0);
		} else {
			String info = GameCanvasMain.itemInfo.getString(typeNames[kind] + ".info");
			GameCanvasMain.drawWrappedText(
				g,
				substituteValue(typeNames[kind] + (level - 1),
						info,
						"eff0"),
				7, 0, x, y, 0, 0xFFFFFF, false, 0);
		}
	}
	
	public void drawSlot(Graphics g, int x, int y, int width, int height,
			boolean drawCursor, int cursor, boolean drawLine, boolean drawBG) {
		if (quality == 0)
			return;
		
		// The slot width holds the 23-pixel icon plus six wide characters, and the height is at
		// least 37 so the icon and the hole strip both fit.
		int slotWidth = 23 + ScreenMetrics.chineseCharWidth * 6 + 6;
		int slotHeight = ScreenMetrics.fontHeight * 3;
		if(slotHeight < 37) slotHeight = 37;
		// One sixth of the spare width is used as the gap between the icon, the divider lines and
		// the text columns.
		int interval = (width - slotWidth) / 6;
		x += interval;
		y += (height - slotHeight)/2;
		
		if(stoneIcon == null){
			stoneIcon = CachedImage.load("stone.png", true);
		}
		if(statusIcons == null){
			statusIcons = new CachedImage[66];
		}
		int index = kind*5+level-1;
		if(kind != 12 && statusIcons[index] == null){
			statusIcons[index] = CachedImage.load("/statusIconEquip"+index+".png", true);
		}
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		if(drawBG){
			g.setColor(5789526);
			g.fillRoundRect(x, y, 23, 23, 2, 2);
		}
		if(sockets != null && sockets[0][1] > 0){
			if(talentBackIcon == null){
				talentBackIcon = CachedImage.load("talentBack.png", true);
			}
			g.setClip(x + 1, y + 1, 21, 21);
			if(talentBackIcon.getImage()!=null)
			g.drawImage(talentBackIcon.getImage(), x, y - (sockets[0][0] - 1) * 21,
					0);
		}
		if (kind == 12){
			g.setClip(x + 8, y + 8, 7, 7);
			g.drawImage(stoneIcon.getImage(), x + 8 - (level - 1) * 7, y + 8, 0);
		} else if(statusIcons[index].getImage()!=null){
			g.drawImage(statusIcons[index].getImage(), x + 1, y + 1, 0);
		}
		
		//额外孔
		if(kind <= 9 && sockets!=null){
			if(drawCursor){
				GameCanvasMain.drawFrame(g, x + cursor * 10, y + 24, 13, 13, 1,
						1, true, false);
			}
			int w = 0;
			if(sockets[1][0] == -1){
				w = 0;
			} else if(sockets[2][0] == -1){
				w = 12;
			} else {
				w = 23;
			}
			if(holeIcon == null){
				holeIcon = CachedImage.load("hole.png", true);
			}
			g.setClip(x, y + 24, w, 13);
			g.drawImage(holeIcon.getImage(), x + 0, y + 24, 0);
			for (int i = 1; i < sockets.length; i++) {
				if (sockets[i][0] > -1) {
					g.setClip(x + 3 + (i - 1) * 10, y + 27, 7, 7);
					g.drawImage(stoneIcon.getImage(), x + 3 + (i - 1) * 10 - (sockets[i][0] - 1) * 7, y + 27, 0);
				}
			}
		}
		
		x += 24 + interval;
		
		if(drawLine){
			GameCanvasMain.drawLine(g, x, y, x, y + slotHeight - 1);
		}
		
		x += 2 + interval;
		
		if (kind <= 9) {
			String[] s = new String[3];
			if (kind == 6) {
				s[0] = GameCanvasMain.itemInfo.getString(typeNames[6]
						+ (level - 1) + ".eff0Name") + effects[0][0];
			} else {
				s[0] = GameCanvasMain.itemInfo.getString(typeNames[kind]
						+ ".eff0Name") + effects[0][0];
				s[1] = GameCanvasMain.itemInfo.getString(typeNames[kind]
						+ ".eff1Name") + effects[1][0];
			}
			int y1 = 0;
			for (int i = 0; i < s.length; i++) {
				// Skips entries left null (kind 6 has one) and strings that start with "null",
				// which is what a missing config name yields after concatenation.
				if (s[i] == null || s[i].startsWith("null"))
					continue;
				GameCanvasMain.drawText(g, s[i], 99, 0, x, y + y1, 0, rarityColors[effects[i][1]], false, 0);
				y1 += ScreenMetrics.fontHeight;
			}
			x += ScreenMetrics.chineseCharWidth * 3 + interval;
			
			if(drawLine){
				GameCanvasMain.drawLine(g, x, y, x, y + slotHeight - 1);
			}
			
			x += 2 + interval;
			if (sockets != null) {
				String[] s2 = new String[3];
				if (drawCursor) {
					GameCanvasMain.drawFrame(g, x - 1, y - 1 + ScreenMetrics.fontHeight + cursor * ScreenMetrics.fontHeight,
							ScreenMetrics.chineseCharWidth * 3, ScreenMetrics.fontHeight,
							1, 1, false, true);
				}
				// Each socket row with a value is drawn on line i, so row 0 (the extra bonus)
				// comes first. The cursor frame starts one line lower, at socket row 1.
				for (int i = 0; i < sockets.length; i++) {
					if (sockets[i][1] > 0) {
						s2[i] = GameCanvasMain.itemInfo.getStringArray("extraName")[sockets[i][0] - 1]
									+ sockets[i][1];
						GameCanvasMain.drawText(g, s2[i], 99, 0, x, y + i
								* ScreenMetrics.fontHeight, 0, rarityColors[sockets[i][2]], false, 0);
					}
				}
			}
		} else if(kind == 12){
			if(sockets!=null && sockets[1][1] > 0){
				GameCanvasMain.drawText(g,
						GameCanvasMain.itemInfo.getStringArray("extraName")[sockets[1][0] - 1]
								+ sockets[1][1], 99, 0, x, y, 0, rarityColors[sockets[1][2]], false, 0);
			}
		} else if(kind == 13) {
			GameCanvasMain.drawWrappedText(
					g,
					GameCanvasMain.itemInfo.getString(typeNames[kind] + ".info"),
					7, 0, x, y, 0, 0xFFFFFF, false, 0);
		} else {
			String info = GameCanvasMain.itemInfo.getString(typeNames[kind] + ".info");
			GameCanvasMain.drawWrappedText(
				g,
				substituteValue(typeNames[kind] + (level - 1),
						info,
						"eff0"),
				7, 0, x, y, 0, 0xFFFFFF, false, 0);
		}
	}

	/**
	 * Replaces only the first occurrence of el with the integer read from key.el. For example, key
	 * "hp0" with text containing "eff0" reads "hp0.eff0" into that spot, and text without el is
	 * returned unchanged.
	 */
	private static String substituteValue(String key, String text, String el) {
		int index = text.indexOf(el);
		String s = null;
		if (index != -1) {
			String s1 = text.substring(0, index);
			int value = GameCanvasMain.itemInfo.getInt(key + "." + el);
			String s2 = text.substring(
					index + el.length(), text.length());
			s = s1 + value + s2;
		} else {
			s = text;
		}
		return s;
	}

	/**
	 * The cut points depend on level, and higher levels reach higher grades: level 1 tops out at
	 * 1, levels 2–3 at 2, level 4 at 3, and levels 5 and up at 4. For level 2 with range
	 * {100,200}, a value of 170 or less gives 0, 190 or less gives 1, and anything higher gives 2.
	 */
	private short gradeByRange(short value, short[] range) {
		int interval = range[1] - range[0];
		switch (level) {
		case 1:
			if (value <= range[0] + interval * 80 / 100) {
				return 0;
			} else {
				return 1;
			}
		case 2:
			if (value <= range[0] + interval * 70 / 100) {
				return 0;
			} else if (value <= range[0] + interval * 90 / 100) {
				return 1;
			} else {
				return 2;
			}
		case 3:
			if (value <= range[0] + interval * 50 / 100) {
				return 0;
			} else if (value <= range[0] + interval * 85 / 100) {
				return 1;
			} else {
				return 2;
			}
		case 4:
			if (value <= range[0] + interval * 20 / 100) {
				return 0;
			} else if (value <= range[0] + interval * 70 / 100) {
				return 1;
			} else if (value <= range[0] + interval * 95 / 100) {
				return 2;
			} else {
				return 3;
			}
		default:
			if (value <= range[0] + interval * 10 / 100) {
				return 0;
			} else if (value <= range[0] + interval * 50 / 100) {
				return 1;
			} else if (value <= range[0] + interval * 80 / 100) {
				return 2;
			} else if (value <= range[0] + interval * 95 / 100) {
				return 3;
			} else {
				return 4;
			}
		}
	}

	/**
	 * The cut points are fixed at 30/55/75/90 percent of the span, whatever the level, and give
	 * grades 0–4.
	 */
	private static short gradeByIntRange(short value, int[] range) {
		int interval = range[1] - range[0];
		if (value <= range[0] + interval * 30 / 100) {
			return 0;
		} else if (value <= range[0] + interval * 55 / 100) {
			return 1;
		} else if (value <= range[0] + interval * 75 / 100) {
			return 2;
		} else if (value <= range[0] + interval * 90 / 100) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * Splits the range into ten bands, and quality % 10 + 1 picks the centre band (quality 25 →
	 * band 6). Weak items take the lower edge of that band with no roll.
	 */
	private short rollEffectValue(short[] range, boolean weak, boolean max) {
		short value = 0;
		int lvl = quality % 10 + 1;
		if (weak) {
			int interval = (range[1] - range[0]) / 10;
			value = (short) (range[0] + interval * (lvl - 1));
		} else {
			byte[] p = null;
			// These are cumulative percent cut points for shifting the band by -2 to +2. The max
			// table lowers every cut point, so more rolls land on the upward shifts.
			if(max) p = new byte[] { 0x05, 0x14, 0x32, 0x50 };
			else p = new byte[] { 0x0A, 0x1E, 0x46, 0x5A };
			int s = GameCanvasMain.randomInRange(0, 99);
			int level = 0;
			if (s < p[0]) {
				level = lvl - 2;
				if (level < 1)
					level = 1;
			} else if (s >= p[0] && s < p[1]) {
				level = lvl - 1;
				if (level < 1)
					level = 1;
			} else if (s >= p[1] && s < p[2]) {
				level = lvl;
			} else if (s >= p[2] && s < p[3]) {
				level = lvl + 1;
				if (level > 10)
					level = 10;
			} else {
				level = lvl + 2;
				if (level > 10)
					level = 10;
			}

			// Example: range {0,100}, band 6 and a roll of 75 with the normal table shift to band
			// 7, so left is 60 and the value is drawn from 60–70. A span under 10 makes interval 0
			// and pins the value to the band's left edge.
			int interval = (range[1] - range[0]) / 10;
			int left = range[0] + interval * (level - 1);
			value = (short) GameCanvasMain
					.randomInRange(left,
							left + interval);
		}
		return value;
	}

	/**
	 * Writes kind and quality, followed by a payload for each kind that readFrom must read in the
	 * same order. Level is not written for kinds 0–11 because readFrom derives it from quality.
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeByte(kind);
		dos.writeByte(quality);
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			for (int i = 0; i < effects.length; i++) {
				for (int j = 0; j < effects[i].length; j++) {
					dos.writeShort(effects[i][j]);
				}
			}
			for (int i = 0; i < sockets.length; i++) {
				for (int j = 0; j < sockets[i].length; j++) {
					dos.writeShort(sockets[i][j]);
				}
			}
			break;
		case 10:
		case 11:{
			dos.writeByte(enhanceLevel);
			break;
		}
		// Stones store their level and only socket row 1, which holds their type, value and grade.
		case 12:
			dos.writeByte(level);
			for (int i = 0; i < sockets[1].length; i++) {
				dos.writeShort(sockets[1][i]);
			}
			break;
		default:
			dos.writeByte(level);
			break;
		}
	}

	/**
	 * Rebuilds arrays and derived fields from the stream. Kinds 10–11 re-read effectId from
	 * config, and the value is always recomputed with computeValue(false), so the random max
	 * multiplier is not restored.
	 */
	private void readFrom(DataInputStream dis) throws IOException {
		kind = dis.readByte();
		quality = dis.readByte();
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			effects = new short[3][2];
			sockets = new short[3][3];
			for (int i = 0; i < effects.length; i++) {
				for (int j = 0; j < effects[i].length; j++) {
					effects[i][j] = dis.readShort();
				}
			}
			for (int i = 0; i < sockets.length; i++) {
				for (int j = 0; j < sockets[i].length; j++) {
					sockets[i][j] = dis.readShort();
				}
			}
			level = (byte) ((quality - 1) / 10 + 1);
			break;
		case 10:
		case 11:
			level = (byte) ((quality - 1) / 10 + 1);
			effects = new short[3][2];
			sockets = new short[3][3];
			enhanceLevel = dis.readByte();
			effectId = GameCanvasMain.itemInfo.getInt(
					typeNames[kind] + (level - 1) + ".eff0");
			level = (byte) ((quality - 1) / 10 + 1);
			break;
		case 12:
			effects = new short[3][2];
			sockets = new short[3][3];
			level = dis.readByte();
			for (int i = 0; i < sockets[1].length; i++) {
				sockets[1][i] = dis.readShort();
			}
			break;
		default:
			level = dis.readByte();
			break;
		}
		computeValue(false);
	}
}
