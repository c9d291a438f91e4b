/*
 * Plays and draws frame-based animations described by an AniData loaded for a path. setSequence
 * picks a sequence from data.frameTargets, whose rows pair a tick duration with a frame id. tick
 * counts the current row down, steps to the next row, and sets sequence to -1 after the last row,
 * which stops both drawing and ticking. Drawing a frame draws each of its pieces: a module
 * rectangle from the sheet, placed at posX/posY plus the piece offset, optionally moved across the
 * sheet by pieceRules/extraRules, then drawn with a MIDP transform inside a clip. draw and tick do
 * nothing until setSequence has been called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation
{
    /**
     * Source of all frame tables; obtained through AniData.getOrLoad and removed from
     * AniData.cache by release.
     */
    public AniData data;
    /**
     * -1 means no sequence is playing, and draw, drawAt and tick then do nothing. tick resets it
     * to -1 after the last row, while sequenceId keeps the id.
     */
    public byte sequence = -1;
    /**
     * Sum of the duration column over every row of the chosen sequence, computed by setSequence
     * and stored in a byte.
     */
    public byte totalTicks;
    public byte sequenceId;
    public byte frameIndex;
    public byte elapsedTicks;
    public byte frameId;
    /**
     * Ticks left on the current row; tick advances to the next row once it drops below 1.
     */
    public byte frameTimer;
    public short posX;
    public short posY;
    /**
     * Optional second sheet. When it is set, pieces whose module id appears in overlayFrames are
     * drawn again from it with the same source rect and transform, so overlayFrames must be
     * non-null whenever image is.
     */
    public Image image;
    public byte[] overlayFrames;
    /**
     * Rows of {module id, axis}: axis 0 shifts the source rect right and axis 1 shifts it down by
     * pieceOffset whole module sizes, and a negative pieceOffset hides matching pieces.
     */
    public byte[][] pieceRules;
    public byte pieceOffset;
    /**
     * Same row layout as pieceRules, applied with extraOffset after pieceRules, so both shifts add
     * up.
     */
    public byte[][] extraRules;
    public byte extraOffset;
    public Animation(final String path) {
        this.data = AniData.getOrLoad(path);
    }
    
    /**
     * Releases the data's image through CachedImage.releaseImage and removes the entry for
     * data.path from AniData.cache. It returns null so callers can write anim =
     * Animation.release(anim); a null argument is ignored.
     */
    public static Animation release(final Animation animation) {
        if (animation != null) {
            if (animation.data.image != null) {
                animation.data.image = CachedImage.releaseImage(animation.data.image);
            }
            AniData.cache.remove(animation.data.path);
        }
        return null;
    }
    
    public void setPosition(final int x, final int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }
    
    /**
     * Starts sequence id at its first row. frameTimer starts at the first duration minus one
     * because tick decrements after its test. With a first duration of 3, frame 0 shows after this
     * call and after the next two ticks, and the third tick moves to row 1.
     */
    public void setSequence(final int id) {
        this.sequenceId = (byte)id;
        this.sequence = (byte)id;
        this.frameIndex = 0;
        this.frameTimer = (byte)(this.data.frameTargets[this.sequenceId][this.frameIndex][0] - 1);
        this.elapsedTicks = 0;
        this.totalTicks = 0;
        for (int i = 0; i < this.data.frameTargets[this.sequenceId].length; ++i) {
            this.totalTicks += this.data.frameTargets[this.sequenceId][i][0];
        }
    }
    
    /**
     * Same steps as setSequence, plus setting the position.
     */
    public void setSequenceAndPosition(final int id, final int x, final int y) {
        this.sequenceId = (byte)id;
        this.posX = (short)x;
        this.posY = (short)y;
        this.sequence = (byte)id;
        this.frameIndex = 0;
        this.frameTimer = (byte)(this.data.frameTargets[this.sequenceId][this.frameIndex][0] - 1);
        this.elapsedTicks = 0;
        this.totalTicks = 0;
        for (int i = 0; i < this.data.frameTargets[this.sequenceId].length; ++i) {
            this.totalTicks += this.data.frameTargets[this.sequenceId][i][0];
        }
    }
    
    /**
     * Draws the frame named by the current row's frame id at posX/posY; image is the sheet used
     * only when data has no image of its own.
     */
    public void draw(final Graphics graphics, final Image image) {
        if (this.sequence != -1) {
            this.frameId = this.data.frameTargets[this.sequenceId][this.frameIndex][1];
            this.drawFrame(graphics, image, this.frameId);
        }
    }
    
    public void drawAt(final Graphics graphics, final Image image, final int x, final int y) {
        if (this.sequence != -1) {
            this.setPosition(x, y);
            this.frameId = this.data.frameTargets[this.sequenceId][this.frameIndex][1];
            this.drawFrame(graphics, image, this.frameId);
        }
    }
    
    public void drawFrame(final Graphics graphics, final Image image, final int frame) {
        // data.frameCounts[frame] is the number of pieces in that frame.
        for (int i = 0; i < this.data.frameCounts[frame]; ++i) {
            this.drawPiece(graphics, image, frame, i);
        }
    }
    
    public void drawPiece(final Graphics graphics, final Image sheet, final int frame, final int piece) {
        // frameFlags rows are {module id, transform}, frameValues rows are {x offset, y offset},
        // and frameRects rows are {x, y, width, height} on the sheet.
        final byte module = this.data.frameFlags[frame][piece][0];
        final int destX = this.posX + this.data.frameValues[frame][piece][0];
        final int destY = this.posY + this.data.frameValues[frame][piece][1];
        int srcX = this.data.frameRects[module][0];
        int srcY = this.data.frameRects[module][1];
        final int width = this.data.frameRects[module][2];
        final int height = this.data.frameRects[module][3];
        boolean visible = true;
        if (this.pieceRules != null) {
            for (int i = 0; i < this.pieceRules.length; ++i) {
                // Only the first matching row counts, because of the break below. Example: a
                // module rect with x 16 and width 8, axis 0 and pieceOffset 2 gives srcX 16 + 16 =
                // 32.
                if (module == this.pieceRules[i][0]) {
                    if (this.pieceOffset >= 0) {
                        switch (this.pieceRules[i][1]) {
                            case 0: {
                                srcX += this.pieceOffset * width;
                                break;
                            }
                            case 1: {
                                srcY += this.pieceOffset * height;
                                break;
                            }
                        }
                    }
                    else {
                        visible = false;
                    }
                    break;
                }
            }
        }
        if (this.extraRules != null) {
            for (int i = 0; i < this.extraRules.length; ++i) {
                // There is no break here, so every matching extraRules row applies its shift.
                if (module == this.extraRules[i][0]) {
                    if (this.extraOffset >= 0) {
                        switch (this.extraRules[i][1]) {
                            case 0: {
                                srcX += this.extraOffset * width;
                                break;
                            }
                            case 1: {
                                srcY += this.extraOffset * height;
                                break;
                            }
                        }
                    }
                    else {
                        visible = false;
                    }
                }
            }
        }
        if (visible) {
            final byte transform = this.data.frameFlags[frame][piece][1];
            // rotating transforms swap the clip's width and height
            switch (transform) {
                case 4:
                case 5:
                case 6:
                case 7: {
                    graphics.setClip(destX, destY, height, width);
                    break;
                }
                default: {
                    graphics.setClip(destX, destY, width, height);
                    break;
                }
            }
            // The data's own image takes priority over the sheet passed in.
            if (this.data.image != null) {
                this.drawPart(graphics, this.data.image.getImage(), transform, srcX, srcY, width, height, destX, destY);
            }
            else {
                this.drawPart(graphics, sheet, transform, srcX, srcY, width, height, destX, destY);
            }
            if (this.image != null) {
                // Stops at the first match, so a module is overlaid at most once.
                for (int i = 0; i < this.overlayFrames.length; ++i) {
                    if (module == this.overlayFrames[i]) {
                        this.drawPart(graphics, this.image, transform, srcX, srcY, width, height, destX, destY);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * With transform 0 the image is offset so that the clip set by drawPiece exposes only the
     * source rect, and no bounds check is done. Other transforms use drawRegion, which needs the
     * region to lie inside the image, hence the clamping.
     */
    private void drawPart(final Graphics graphics, final Image image, final int transform, int srcX, int srcY, int width, int height, final int destX, final int destY) {
        if (transform == 0) {
            graphics.drawImage(image, destX - srcX, destY - srcY, 0);
        }
        else {
            // clamp the source region to the image bounds
            if (srcX < 0) {
                // Each out-of-range edge is logged with the animation path and the offending
                // values before it is trimmed.
                System.out.println(new StringBuffer().append("[\u52a8\u753b\u9519\u8bef][").append(this.data.path).append("][module_X<0]").append(srcX).toString());
                final int shift = 0 - srcX;
                srcX += shift;
                width -= shift;
            }
            if (srcY < 0) {
                System.out.println(new StringBuffer().append("[\u52a8\u753b\u9519\u8bef][").append(this.data.path).append("][module_Y<0]").append(srcY).toString());
                final int shift = 0 - srcY;
                srcY += shift;
                height -= shift;
            }
            if (srcX + width > image.getWidth()) {
                System.out.println(new StringBuffer().append("[\u52a8\u753b\u9519\u8bef][").append(this.data.path).append("][module_W>W]").append(srcX).append(",").append(width).toString());
                // Shrinks width by the overhang: with image width 64, srcX 60 and width 8, the
                // width becomes 4.
                width += image.getWidth() - (srcX + width);
            }
            if (srcY + height > image.getHeight()) {
                System.out.println(new StringBuffer().append("[\u52a8\u753b\u9519\u8bef][").append(this.data.path).append("][module_H>H]").append(srcY).append(",").append(height).toString());
                height += image.getHeight() - (srcY + height);
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 0);
        }
    }
    
    public void randomizeFrame() {
        // Jumps to a random row in [0, frameLimits[sequenceId] - 1] without touching frameTimer,
        // so the new row runs out whatever count the old one had left.
        this.frameIndex = (byte)Draw.randomInRange(0, this.data.frameLimits[this.sequenceId] - 1);
    }
    
    public void tick() {
        if (this.sequence != -1) {
            // frameLimits[sequenceId] is the number of rows tick plays; past it the sequence
            // stops, and the decrement below still runs on that tick.
            if (this.frameTimer < 1) {
                ++this.frameIndex;
                if (this.frameIndex < this.data.frameLimits[this.sequenceId]) {
                    this.frameTimer = this.data.frameTargets[this.sequenceId][this.frameIndex][0];
                }
                else {
                    this.sequence = -1;
                }
            }
            --this.frameTimer;
            ++this.elapsedTicks;
        }
    }
}
