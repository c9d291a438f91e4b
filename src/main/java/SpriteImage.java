/*
 * Wraps a loaded image, either a numbered block tile or one at a given path, and draws it inside a
 * clip rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage
{
    public int index;
    public Image image;
    private static final int[] BLOCK_IDS = new int[]
    {
        19, 100, 110, 120, 130, 131, 103, 113, 123, 397, 415, 418, 419, 420, 426, 427, 428, 429, 430, 431
    };

    public SpriteImage(int index)
    {
        this.index = index;
        int blockRef = index;
        try
        {
            // Index n loads /block(n-1).png, e.g. 5 loads /block4.png; a failed load leaves image
            // null silently.
            this.image = Image.createImage("/block" + (blockRef - 1) + ".png");
        }
        catch (Exception e)
        {
        }
    }

    public SpriteImage(String path)
    {
        try
        {
            this.image = Image.createImage(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean drawClipped(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
        // The clip stays set on g afterwards; true is returned only when there is no image to
        // draw.
        g.setClip(clipX, clipY, clipW, clipH);
        if (this.image != null)
        {
            g.drawImage(this.image, x, y, 0);
            return false;
        }
        return true;
    }

    public Image getImage()
    {
        return this.image;
    }
}
