/*
 * Draws an item panel (optional label, a centred one-line frame holding the item or its name, then
 * a slot area three font heights tall) and returns the height used, so callers can stack the next
 * element below it.
 */
import javax.microedition.lcdui.Graphics;

public class DialogBox {

    private static byte mode;

    public static int drawDialog(Graphics g, Item item, int drawX, int drawY, int maxWidth, String label, boolean showSelected, int slotIndex, boolean compact) {
        int originX = drawX;
        int originY = drawY;
        // With chineseCharWidth 12 the frame is 90 pixels wide; in a maxWidth of 176 it starts 43
        // pixels in.
        int frameWidth = 12 + ScreenMetrics.chineseCharWidth * 6 + 6;
        int frameX = drawX + (maxWidth - frameWidth) / 2;

        if (label != null) {
            GameCanvasMain.drawText(g, label, 99, 0, frameX, drawY, 0, 0xFFFFFF, false, 0);
        }

        int innerY = drawY + ScreenMetrics.fontHeight;
        GameCanvasMain.drawTextFrame(g, frameX, innerY, frameWidth, ScreenMetrics.fontHeight, "");
        innerY += 1;
        frameX += 1;

        if (compact || mode != 1) {
            item.drawItem(g, frameX, innerY, maxWidth, true, 0, false);
        } else {
            item.drawItemName(g, frameX, innerY, maxWidth, true, 0, false, true);
        }

        drawY = innerY + ScreenMetrics.fontHeight + 1;
        if (compact || mode != 1) {
            item.drawSlot(g, originX, drawY, maxWidth, ScreenMetrics.fontHeight * 3, showSelected, slotIndex, true, true);
        }

        drawY += ScreenMetrics.fontHeight * 3;
        // The result is always 5 * fontHeight + 2, whether or not a label was drawn.
        return drawY - originY;
    }
}
