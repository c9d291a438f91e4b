/*
 * Static drawing and number helpers for MIDP Graphics. drawText lays out a char array line by
 * line, breaking on width, '\n' or '$'. drawNumber and drawScale draw integers from a digit sheet
 * cut into 10 columns and a given number of rows, clipping to one cell per digit. approach steps a
 * value toward a target, and the random helpers share one Random created in the static
 * initializer.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw
{
    private static Random random;
    
    static {
        Draw.random = new Random();
    }
    
    /**
     * Walks text from start, adding character widths until the next character would pass maxWidth
     * measured from x, or a '\n' or '$' ends the line. It then draws that line if its y lies
     * inside the clip and moves down by lineHeight + lineSpacing; a '\n' or '$' that ended the
     * line is skipped. With outline set, each line is first drawn four times in outlineColor, one
     * pixel left, up, right and down. Returns how many characters were consumed.
     */
    public static int drawText(final Graphics graphics, final char[] text, final Font font, final int lineHeight, final int start, final int maxWidth, final int x, final int y, final int lineSpacing, final int clipX, final int clipY, final int clipWidth, int clipHeight, final int color, final boolean partialLines, final boolean outline, final int outlineColor) {
        graphics.setFont(font);
        if (!partialLines) {
            // only whole lines fit into the clip
            clipHeight = clipHeight / (lineHeight + lineSpacing) * (lineHeight + lineSpacing);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int cursorX = x;
        int cursorY = y;
        int lineStart = start;
        int pos = start;
        while (pos >= 0 && pos < text.length) {
            final int charWidth = font.charWidth(text[pos]);
            if (cursorX + charWidth - x <= maxWidth && pos >= 0 && pos < text.length && text[pos] != '\n' && text[pos] != '$') {
                cursorX += charWidth;
                ++pos;
            }
            else {
                // line is full or broken by '\n' / '$'
                int length;
                if (text[pos] == '\n') {
                    length = pos - lineStart - 1;
                }
                else {
                    length = pos - lineStart;
                }
                if (cursorY >= clipY && cursorY < clipY + clipHeight) {
                    if (outline) {
                        graphics.setColor(outlineColor);
                        graphics.drawChars(text, lineStart, length, x - 1, cursorY, 0);
                        graphics.drawChars(text, lineStart, length, x, cursorY - 1, 0);
                        graphics.drawChars(text, lineStart, length, x + 1, cursorY, 0);
                        graphics.drawChars(text, lineStart, length, x, cursorY + 1, 0);
                    }
                    graphics.setColor(color);
                    graphics.drawChars(text, lineStart, length, x, cursorY, 0);
                }
                cursorX = x;
                cursorY += lineHeight + lineSpacing;
                if (text[pos] == '\n' || text[pos] == '$') {
                    ++pos;
                }
                lineStart = pos;
            }
            // The last line has no break character, so it is drawn here once pos reaches the end
            // of text; until then the loop keeps scanning.
            if (pos != text.length && pos != -1 || cursorY < clipY || cursorY >= clipY + clipHeight) {
                continue;
            }
            if (outline) {
                graphics.setColor(outlineColor);
                graphics.drawChars(text, lineStart, pos - lineStart, x - 1, cursorY, 0);
                graphics.drawChars(text, lineStart, pos - lineStart, x, cursorY - 1, 0);
                graphics.drawChars(text, lineStart, pos - lineStart, x + 1, cursorY, 0);
                graphics.drawChars(text, lineStart, pos - lineStart, x, cursorY + 1, 0);
            }
            graphics.setColor(color);
            graphics.drawChars(text, lineStart, pos - lineStart, x, cursorY, 0);
        }
        return pos - start;
    }
    
    public static int drawText(final Graphics graphics, final String s, final Font font, final int lineHeight, final int x, final int y, final int color) {
        // Draws a whole string from index 0 with a 1024-pixel width and a 1024x1024 clip at the
        // origin, with no spacing and no outline.
        return drawText(graphics, s.toCharArray(), font, lineHeight, 0, 1024, x, y, 0, 0, 0, 1024, 1024, color, true, false, 0);
    }
    
    /**
     * Draws the numerator, a slash and the denominator. Anchor bit 8 right-aligns the group so the
     * denominator ends at x; otherwise the numerator starts at x. The gap for the slash is one
     * digit-cell height wide. Example: with 6x8 cells and spacing 1, 25 over 100 left-aligned puts
     * the denominator at x + 2*7 + 8 = x + 22.
     */
    public static void drawScale(final Graphics graphics, final CachedImage cachedImage, final int rows, final int numerator, final int numeratorRow, final int denominator, final int denominatorRow, final int anchor, final int x, final int y, final int spacing, final int color) {
        final int width = cachedImage.getImage().getWidth() / 10;
        final int height = cachedImage.getImage().getHeight() / rows;
        final int denominatorDigits = MathUtil.digitCount(denominator);
        final int numeratorDigits = MathUtil.digitCount(numerator);
        int denominatorX;
        int numeratorX;
        if ((anchor | 0x8) == anchor) {
            denominatorX = x - denominatorDigits * (width + spacing);
            numeratorX = denominatorX - height - numeratorDigits * (width + spacing);
        }
        else {
            numeratorX = x;
            denominatorX = x + numeratorDigits * (width + spacing) + height;
        }
        drawNumber(graphics, cachedImage.getImage(), denominator, 0, denominatorX, y, spacing, rows, denominatorRow, false, null, 0);
        // drawNumber leaves the clip on its last digit cell, so the clip is widened to a 200x200
        // box around x, y before the slash is drawn.
        graphics.setClip(x - 100, y - 100, 200, 200);
        graphics.setColor(color);
        // slash between the two numbers
        graphics.drawLine(denominatorX, y, denominatorX - height + 1, y + cachedImage.getImage().getHeight() / rows - 1);
        drawNumber(graphics, cachedImage.getImage(), numerator, 0, numeratorX, y, spacing, rows, numeratorRow, false, null, 0);
    }
    
    /**
     * Anchor bits match MIDP Graphics constants: 1 centres horizontally, 2 centres vertically, 8
     * right-aligns and 0x20 bottom-aligns. The sign of value is dropped. Offsets use the real
     * digit count, so padding from minDigits extends to the right of the aligned position. Returns
     * the number of digit cells drawn.
     */
    public static int drawNumber(final Graphics graphics, final Image image, final int value, final int anchor, int x, int y, final int spacing, final int rows, final int row, final boolean showUnit, final Image unitImage, final int minDigits) {
        final int digitWidth = image.getWidth() / 10;
        final int digitHeight = image.getHeight() / rows;
        final int absValue = Math.abs(value);
        int digits = MathUtil.digitCount(absValue);
        if ((anchor & 0x1) == 0x1) {
            x -= digits * (digitWidth + spacing) / 2;
        }
        if ((anchor & 0x2) == 0x2) {
            y -= digitHeight / 2;
        }
        if ((anchor & 0x8) == 0x8) {
            x -= digits * (digitWidth + spacing);
        }
        if ((anchor & 0x20) == 0x20) {
            y -= digitHeight;
        }
        if (digits < minDigits) {
            digits = minDigits;
        }
        for (int i = 1; i <= digits; ++i) {
            final int power = MathUtil.power(10, i);
            // i = 1 is the units digit, drawn in the rightmost cell. Example: 307 with i = 2 gives
            // 307 % 100 / 10 = 0.
            drawDigit(graphics, image, absValue % power / (power / 10), x + (digits - i) * (digitWidth + spacing), y, rows, row);
        }
        if (showUnit) {
            // The unit image is cut into 7x15 cells, one per row, and drawn 3 pixels right of the
            // last digit.
            graphics.setClip(x + digits * (digitWidth + spacing) + 3, y, 7, 15);
            graphics.drawImage(unitImage, x + digits * (digitWidth + spacing) + 3, y - row * 15, 0);
        }
        return digits;
    }
    
    private static void drawDigit(final Graphics graphics, final Image image, final int digit, final int x, final int y, final int rows, final int row) {
        final int width = image.getWidth() / 10;
        final int height = image.getHeight() / rows;
        // Clips to one cell and shifts the whole sheet so that column digit of row row lands at x,
        // y.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - digit * width, y - row * height, 0);
    }
    
    /**
     * Moves value toward target by the distance divided by divisor, with a minimum step of 1.
     * Example: 0 toward 100 with divisor 4 gives 25, and 97 toward 100 gives 3 / 4 = 0, raised to
     * 1. A divisor of 1 or more never overshoots, since the step is then at most the distance.
     */
    public static int approach(int value, final int target, final int divisor) {
        if (target != value) {
            int step = Math.abs(target - value) / divisor;
            if (step < 1) {
                step = 1;
            }
            if (value > target) {
                value -= step;
            }
            else if (value < target) {
                value += step;
            }
        }
        return value;
    }
    
    public static int randomInRange(final int min, final int max) {
        if (min != max) {
            // Returns a value in [min, max] inclusive; when min equals max, no random number is
            // drawn.
            return Math.abs(Draw.random.nextInt()) % (max - min + 1) + min;
        }
        return min;
    }
    
    /**
     * Draws from [min, max] until the value is not in excluded, so at least one value in the range
     * must stay out of excluded for the loop to end. When min equals max, min is returned even if
     * it is excluded.
     */
    public static int randomExcluding(final int min, final int max, final int[] excluded) {
        if (min != max) {
            while (true) {
                final int candidate = Math.abs(Draw.random.nextInt()) % (max - min + 1) + min;
                boolean found = false;
                for (int i = 0; i < excluded.length; ++i) {
                    if (candidate == excluded[i]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return candidate;
                }
            }
        }
        return min;
    }
}
