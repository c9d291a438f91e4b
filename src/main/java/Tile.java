/*
 * Map cell with four layered sprite slots, where id 0 means empty. preload fills TileMap's shared
 * sprite cache for its slots. draw then paints slots 0 to 3 in order, skipping empty and
 * spawn-marker slots and blacking out the 16x16 cell when the base slot is skipped.
 */
import javax.microedition.lcdui.Graphics;

public class Tile {
    public short slotId;
    public short[] slotIds;
    public InputState animator;

    public Tile(short slotId, short slot0, short slot1, short slot2, short slot3, short animFlag) {
        this.slotId = slotId;
        slotIds = new short[4];
        slotIds[0] = slot0;
        slotIds[1] = slot1;
        slotIds[2] = slot2;
        slotIds[3] = slot3;
        int d = 0;
        if (animFlag == 1)
            d = 1;
        animator = new InputState(d);
    }

    /**
     * draw reads spriteCache without a null check, so this must run before any draw.
     */
    public void preload() {
        for (int i = 0; i < 4; i++) {
            if (slotIds[i] == 0)
                continue;
            if (TileMap.spriteCache[slotIds[i]] == null)
                TileMap.spriteCache[slotIds[i]] = new SpriteImage(slotIds[i]);
        }
    }

    public void draw(Graphics g, int col, int row, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        for (int i = 0; i < 4; i++) {
            boolean visible = true;
            // Slot ids hold marker ids plus one, so a slot equal to a marker id + 1 is a marker.
            if (slotIds[i] == 0)
                visible = false;
            // Slots that hold a spawn marker are not drawn.
            for (int j = 0; j < TileMap.spawnMarkerIds.length; j++)
                if (slotIds[i] == TileMap.spawnMarkerIds[j] + 1) {
                    visible = false;
                    break;
                }
            // Only a hidden base slot gets the black fill. Upper layers just leave the cell as
            // drawn.
            if (i == 0 && !visible) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.setColor(0);
                g.fillRect(x, y, 16, 16);
            }
            // Whenever drawClipped returns true, animator is set with (0, 0).
            if (visible && TileMap.spriteCache[slotIds[i]].drawClipped(g, x, y, clipX, clipY, clipW, clipH)) {
                animator.set(0, 0);
            }
        }
    }

    public short getSlotId() {
        return slotId;
    }
}
