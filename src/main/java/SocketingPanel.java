/*
 * Screen for putting a stone item into a hole of an equipment item. open collects the stones (kind
 * 12) and the equipment (the three slots of each active team member first, then inventory items of
 * kind 9 or below), keeping only items with quality above 0. mode then steps from 0 (stone list)
 * to 1 (equipment list), 2 (hole choice), 3 (progress bar) and 4 (result). update handles keys in
 * modes 0, 1, 2 and 4, and updateSocketing runs mode 3 and writes the result. draw paints by mode
 * and sets visibleRows, which the list key handlers read. Leaving hands the stored return
 * arguments to SceneManager to go back to scene 7.
 */
import javax.microedition.lcdui.Graphics;

public class SocketingPanel {
    /**
     * 0 stone list, 1 equipment list, 2 hole choice, 3 socketing in progress, 4 result shown.
     */
    public static byte mode;
    /**
     * Given by open and handed back unchanged to SceneManager.startSceneTimed when the screen is
     * left.
     */
    private static int returnIndex;
    private static int returnX;
    private static int returnY;
    /**
     * Written by drawList and read by the scroll code, so it reflects the last drawn list.
     */
    private static int visibleRows;
    /**
     * The scroll values are the highlighted row within the visible window, not the first index
     * shown. The top item is cursor - scroll.
     */
    private static int stoneScroll;
    private static int stoneCursor;
    private static int equipScroll;
    private static int equipCursor;
    /**
     * Only 0 or 1. It picks sockets row holeCursor + 1 of the equipment.
     */
    private static int holeCursor;
    private static Item[] stones;
    private static Item[] equips;
    public static Animation socketAnim;
    public static CachedImage socketImage;
    public static int maxProgress;
    public static int progress;

    /**
     * Each list is built in two passes, a count and then a fill, so the arrays are exactly sized.
     */
    public static void open(int returnIndex, int returnX, int returnY) {
        SocketingPanel.returnIndex = returnIndex;
        SocketingPanel.returnX = returnX;
        SocketingPanel.returnY = returnY;
        mode = 0;
        equipCursor = 0;
        equipScroll = 0;
        holeCursor = 0;
        stoneCursor = 0;
        stoneScroll = 0;
        int count = 0;
        for (int i = 0; i < GameCanvasMain.inventory.length; i++) {
            if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].quality > 0 && GameCanvasMain.inventory[i].kind == 12) {
                count++;
            }
        }
        stones = new Item[count];
        int si = 0;
        for (int i = 0; i < GameCanvasMain.inventory.length; i++) {
            if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].quality > 0 && GameCanvasMain.inventory[i].kind == 12) {
                stones[si] = GameCanvasMain.inventory[i];
                si++;
            }
        }
        count = 0;
        for (int i = 0; i < GameCanvasMain.inventory.length; i++) {
            if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].quality > 0 && GameCanvasMain.inventory[i].kind <= 9) {
                count++;
            }
        }
        // Three entries are reserved per active member whether or not the slot holds an item, so
        // equips can contain nulls, which the list code skips. Two active members and four
        // equipable inventory items give 2 * 3 + 4 = 10 entries, the first six from the team.
        for (int p = 0; p < GameCanvasMain.teams.length; p++) {
            if (GameCanvasMain.teams[p].active) {
                count += 3;
            }
        }
        equips = new Item[count];
        int ei = 0;
        for (int p = 0; p < GameCanvasMain.teams.length; p++) {
            if (GameCanvasMain.teams[p].active) {
                for (int j = 0; j < 3; j++) {
                    equips[ei] = GameCanvasMain.teams[p].equipment[j];
                    ei++;
                }
            }
        }
        for (int i = 0; i < GameCanvasMain.inventory.length; i++) {
            if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].quality > 0 && GameCanvasMain.inventory[i].kind <= 9) {
                equips[ei] = GameCanvasMain.inventory[i];
                ei++;
            }
        }
        // The animation and image are loaded anew on every open.
        socketAnim = new Animation("/socketing.ani");
        socketImage = CachedImage.load("/socketing.png", true);
    }

    /**
     * maxProgress is the number of updateSocketing calls needed to finish. It must be nonzero,
     * since drawProgress divides by it.
     */
    public static void startSocketing(int max) {
        maxProgress = max;
        progress = 0;
        mode = 3;
        socketAnim.setSequence(0);
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(4142126);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        // drawTitle returns the y just below the title, where the list begins.
        int listY = drawTitle(g, ScreenMetrics.viewY);
        switch (mode) {
        case 3:
            drawProgress(g, equips[equipCursor]);
            break;
        case 4:
            drawSuccess(g);
            break;
        case 2:
            drawHoleSelect(g);
            break;
        case 0:
            drawList(g, listY, stones, stoneCursor, stoneScroll);
            break;
        case 1:
            drawList(g, listY, equips, equipCursor, equipScroll);
        }
        GameCanvasMain.drawRightSoftKey(g);
    }

    /**
     * Width fits six Chinese characters plus 29 pixels of margin. With 12-pixel characters it is
     * 23 + 72 + 6 = 101.
     */
    private static void drawSuccess(Graphics g) {
        int w = 23 + ScreenMetrics.chineseCharWidth * 6 + 6;
        int h = 6 + ScreenMetrics.fontHeight * 5;
        int x = ScreenMetrics.screenWidth / 2 - w / 2;
        int y = ScreenMetrics.screenHeight / 2 - h / 2;
        GameCanvasMain.drawPanel(g, x, y, w, h);
        DialogBox.drawDialog(g, equips[equipCursor], x, y, w, "", false, 0, true);
        GameCanvasMain.drawLeftSoftKey(g);
    }

    public static void drawProgress(Graphics g, Item equip) {
        int w = 72;
        int h = 54;
        int x = ScreenMetrics.screenWidth / 2 - w / 2;
        int y = ScreenMetrics.screenHeight / 2 - h / 2;
        GameCanvasMain.drawPanel(g, x, y, w, h);
        socketAnim.drawAt(g, socketImage.getImage(), x + 44, y + 35);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(16777215);
        g.fillRect(x, y + h - 5, w, 4);
        g.setColor(15259839);
        // The filled width scales progress over the 70 inner pixels. Progress 20 of 45 gives 20 *
        // 70 / 45 = 31 pixels.
        g.fillRect(x + 1, y + h - 4, progress * (w - 2) / maxProgress, 2);
        // The name panel sits 8 pixels below the 54-pixel panel. It widens and recentres when the
        // name is wider than 72.
        if (equip != null) {
            int nameY = y + 54 + 8;
            int nameW = 12 + GameCanvasMain.font.stringWidth(equip.getDisplayName()) + 6;
            if (nameW > w) {
                w = nameW;
                x = ScreenMetrics.screenWidth / 2 - w / 2;
            }
            GameCanvasMain.drawPanel(g, x, nameY, w, ScreenMetrics.fontHeight + 2);
            equip.drawItem(g, x, nameY + 2, w, true, 0, false);
        }
    }

    /**
     * Only an existing stone and equipment are shown. y advances by the height drawDialog returns,
     * so the divider and the equipment block follow the stone block.
     */
    private static void drawHoleSelect(Graphics g) {
        int w = 23 + ScreenMetrics.chineseCharWidth * 6 + 6;
        int h = 6 + ScreenMetrics.fontHeight * 10;
        int x = ScreenMetrics.screenWidth / 2 - w / 2;
        int y = ScreenMetrics.screenHeight / 2 - h / 2;
        GameCanvasMain.drawPanel(g, x, y, w, h);
        String notice = "";
        if (stones[stoneCursor] != null) {
            notice = GameCanvasMain.systemInfo.getString("socket.selectedStone");
            y += DialogBox.drawDialog(g, stones[stoneCursor], x, y, w, notice, false, 0, true);
            y += 1;
            GameCanvasMain.drawLine(g, x, y, x + w - 1, y);
            y += 2;
            if (equips[equipCursor] != null) {
                notice = GameCanvasMain.systemInfo.getString("socket.selectedEquip");
                DialogBox.drawDialog(g, equips[equipCursor], x, y, w, notice, true, holeCursor, true);
            }
        }
    }

    private static void drawList(Graphics g, int listY, Item[] items, int idx, int offset) {
        // Rows left after the title and a detail area three lines plus 2 pixels tall. With
        // viewHeight 300, fontHeight 16 and a 22-pixel title, that is (300 - 22 - 50) / 16 = 14
        // rows.
        visibleRows = (ScreenMetrics.viewHeight - (listY - ScreenMetrics.viewY) - (ScreenMetrics.fontHeight * 3 + 2)) / ScreenMetrics.fontHeight;
        GameCanvasMain.drawTextFrame(g, ScreenMetrics.viewX, listY, ScreenMetrics.viewWidth - 8, visibleRows * ScreenMetrics.fontHeight, "");
        GameCanvasMain.drawTextFrame(g, ScreenMetrics.viewX + ScreenMetrics.viewWidth - 7, listY, 7, visibleRows * ScreenMetrics.fontHeight, "");
        GameCanvasMain.drawVerticalArrows(g, ScreenMetrics.viewX + ScreenMetrics.viewWidth - 7 + 3, listY + 2, visibleRows * ScreenMetrics.fontHeight - 4);
        // The highlight frame is drawn at the offset row, where the cursor's item lands.
        GameCanvasMain.drawFrame(g, ScreenMetrics.viewX, listY + offset * ScreenMetrics.fontHeight, ScreenMetrics.viewWidth - 8, ScreenMetrics.fontHeight, mode, 0, false, true);
        if (items.length > 0) {
            // Row t shows items[idx - offset + t]. Slots past the end, null or with quality 0 are
            // left empty.
            for (byte t = 0; t < visibleRows; t = (byte) (t + 1)) {
                if (t + (idx - offset) < items.length && items[t + (idx - offset)] != null && items[t + (idx - offset)].quality > 0) {
                    // This flag is true for every stone. In the equipment list it is true only for
                    // items of kind 9 or below with at least one socket, the same test
                    // updateEquipList uses to allow a choice.
                    boolean selected = false;
                    if (mode == 0)
                        selected = true;
                    if (mode == 1 && items[t + (idx - offset)].kind <= 9 && items[t + (idx - offset)].countSockets() > 0) {
                        selected = true;
                    }
                    // Marks an item held by reference in any active member's equipment array.
                    boolean equipped = false;
                    for (int p = 0; p < GameCanvasMain.teams.length; p++) {
                        if (GameCanvasMain.teams[p].active) {
                            for (int i = 0; i < GameCanvasMain.teams[p].equipment.length; i++) {
                                if (items[t + (idx - offset)] == GameCanvasMain.teams[p].equipment[i]) {
                                    equipped = true;
                                    break;
                                }
                            }
                        }
                    }
                    items[t + (idx - offset)].drawItem(g, ScreenMetrics.viewX + 1, listY + t * ScreenMetrics.fontHeight, ScreenMetrics.viewWidth - 10, selected, 2, equipped);
                }
            }
        }
        // Below the list, a detail frame fills the rest of the view height and shows the item
        // under the cursor.
        listY += visibleRows * ScreenMetrics.fontHeight + 1;
        GameCanvasMain.drawTextFrame(g, ScreenMetrics.viewX, listY, ScreenMetrics.viewWidth, ScreenMetrics.viewHeight - (listY - ScreenMetrics.viewY), "");
        listY += 1;
        if (items.length > 0 && items[idx] != null) {
            items[idx].drawSlot(g, ScreenMetrics.viewX + 1, listY, ScreenMetrics.viewWidth, ScreenMetrics.viewHeight - (listY - ScreenMetrics.viewY), false, 0, true, true);
        }
    }

    private static int drawTitle(Graphics g, int y) {
        GameCanvasMain.drawTextFrame(g, ScreenMetrics.viewX, y, ScreenMetrics.viewWidth, ScreenMetrics.fontHeight, "");
        String title = null;
        switch (mode) {
        case 0:
            title = GameCanvasMain.systemInfo.getString("socket.titleStone");
            break;
        case 1:
            title = GameCanvasMain.systemInfo.getString("socket.titleEquip");
            break;
        case 2:
            title = GameCanvasMain.systemInfo.getString("socket.titleHole");
            break;
        case 3:
            title = GameCanvasMain.systemInfo.getString("socket.titleSocketing");
            break;
        case 4:
            title = GameCanvasMain.systemInfo.getString("socket.titleSuccess");
            break;
        }
        GameCanvasMain.drawText(g, title, 99, 0, ScreenMetrics.viewX + 1, y, 0, 16777215, false, 0);
        // The title takes one font line plus 6 pixels of gap.
        return y + ScreenMetrics.fontHeight + 6;
    }

    public static void update() {
        switch (mode) {
        case 4:
            updateSuccess();
            break;
        case 2:
            updateHoleSelect();
            break;
        case 0:
            updateStoneList();
            break;
        case 1:
            updateEquipList();
        }
    }

    /**
     * Any of keys 2, 0 or 1 leaves the screen. Scene 9 is given as the scene left and 7 as the
     * scene entered.
     */
    private static void updateSuccess() {
        if (GameCanvasMain.keyPressedState.isPressed(2) || GameCanvasMain.keyPressedState.isPressed(0) || GameCanvasMain.keyPressedState.isPressed(1)) {
            SceneManager.startSceneTimed(9, (byte) -1, 7, (byte) returnIndex, returnX, returnY);
        }
    }

    /**
     * Keys 3 and 5 go back and keys 4 and 6 go forward, wrapping between the two holes. Key 2
     * starts socketing only for a hole the item has, so an item with one socket accepts only hole
     * 0.
     */
    private static void updateHoleSelect() {
        if (GameCanvasMain.keyPressedState.isPressed(3) || GameCanvasMain.keyPressedState.isPressed(5)) {
            holeCursor--;
            if (holeCursor < 0) {
                holeCursor = 1;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(4) || GameCanvasMain.keyPressedState.isPressed(6)) {
            holeCursor++;
            if (holeCursor > 1) {
                holeCursor = 0;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(2)) {
            if (holeCursor < equips[equipCursor].countSockets()) {
                // Duration grows with item level. Level 2 needs 15 + 2 * 15 = 45 updates.
                startSocketing(15 + equips[equipCursor].level * 15);
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            mode = 1;
        }
    }

    /**
     * Key 3 moves up and key 4 moves down, with the highlight row moving along within the window.
     * Wrapping up from the first stone puts the cursor on the last stone and the highlight on the
     * last visible row. With 20 stones and 14 rows, the cursor is 19, the scroll 13 and the top
     * item 6.
     */
    private static void updateStoneList() {
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            if (stones.length > 0) {
                stoneCursor--;
                if (stoneScroll > 0) {
                    stoneScroll--;
                }
                if (stoneCursor < 0) {
                    stoneCursor = (byte) (stones.length - 1);
                    if (visibleRows < stones.length) {
                        stoneScroll = (byte) (visibleRows - 1);
                    } else {
                        stoneScroll = (byte) (stones.length - 1);
                    }
                }
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            stoneCursor++;
            if (stoneScroll < visibleRows - 1) {
                stoneScroll++;
            }
            // Moving down past the end returns to the first item at the top row. With no stones,
            // this keeps the cursor at 0.
            if (stoneCursor >= stones.length) {
                stoneCursor = 0;
                stoneScroll = 0;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(0) || GameCanvasMain.keyPressedState.isPressed(2)) {
            // Keys 0 and 2 advance only on a stone that still has quality. Key 1 leaves the
            // screen.
            if (stones.length > 0) {
                if (stones[stoneCursor] != null && stones[stoneCursor].quality > 0) {
                    mode = 1;
                }
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            SceneManager.startSceneTimed(9, (byte) -1, 7, (byte) returnIndex, returnX, returnY);
        }
    }

    /**
     * Same cursor and scroll rules as the stone list. Key 1 goes back to the stone list instead of
     * leaving.
     */
    private static void updateEquipList() {
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            equipCursor--;
            if (equipScroll > 0) {
                equipScroll--;
            }
            if (equipCursor < 0) {
                equipCursor = (byte) (equips.length - 1);
                if (visibleRows < equips.length) {
                    equipScroll = (byte) (visibleRows - 1);
                } else {
                    equipScroll = (byte) (equips.length - 1);
                }
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            equipCursor++;
            if (equipScroll < visibleRows - 1) {
                equipScroll++;
            }
            if (equipCursor >= equips.length) {
                equipCursor = 0;
                equipScroll = 0;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(0) || GameCanvasMain.keyPressedState.isPressed(2)) {
            // Only equipment with at least one socket moves on to hole choice.
            if (equips[equipCursor] != null && equips[equipCursor].quality > 0 && equips[equipCursor].kind <= 9 && equips[equipCursor].countSockets() > 0) {
                mode = 2;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            mode = 0;
        }
    }

    /**
     * Advances the bar while mode is 3. When progress reaches maxProgress, the result is written
     * once and the mode changes to 4, which stops further calls from doing anything.
     */
    public static void updateSocketing() {
        switch (mode) {
        case 3:
            tickSocketing();
            if (progress >= maxProgress) {
                // Copy the stone's data into the chosen hole and use up the stone.
                int index = holeCursor + 1;
                equips[equipCursor].sockets[index][0] = stones[stoneCursor].sockets[1][0];
                equips[equipCursor].sockets[index][1] = stones[stoneCursor].sockets[1][1];
                equips[equipCursor].sockets[index][2] = stones[stoneCursor].sockets[1][2];
                // Quality 0 takes the stone out of every list, since the lists keep only items
                // with quality above 0.
                stones[stoneCursor].quality = 0;
                // Stats are recomputed for team entries 0 to 2 whether active or not, so at least
                // three entries must exist.
                for (byte i = 0; i < 3; i++) {
                    GameCanvasMain.teams[i].calcDerivedStats();
                    GameCanvasMain.teams[i].computeStats();
                    GameCanvasMain.teams[i].applyStatBonus();
                }
                mode = 4;
            }
            break;
        }
    }

    /**
     * One call adds one step of progress and keeps the animation looping.
     */
    public static void tickSocketing() {
        socketAnim.tick();
        if (socketAnim.sequence == -1)
            socketAnim.setSequence(0);
        progress++;
    }

}
