/*
 * Holds a sprite sheet and a name, and builds the SpriteAnimation for them only when it is first
 * needed. Every drawing and query method goes through getView, which creates the view on demand.
 * The constructor sets mode 2, which builds from the name and image, and with loadNow both the
 * image and the view are created at once. dispose releases the image and the view.
 */
import javax.microedition.lcdui.Graphics;

public class LazyView
{
    private SpriteAnimation view;
    private String name;
    private CachedImage resource;
    private SpriteAnimation fallbackView;
    private int mode;
    
    public LazyView(final String name, final String imagePath, final boolean loadNow) {
        // With loadNow false, loading is left to CachedImage, and getImage is only called once the
        // view is built.
        this.resource = CachedImage.load(imagePath, loadNow);
        this.name = name;
        this.mode = 2;
        if (loadNow) {
            this.ensureView();
        }
    }
    
    private void ensureView() {
        if (this.view == null) {
            // mode 1 copies the fallback view, mode 2 builds one from the name and image
            switch (this.mode) {
                case 1: {
                    this.view = new SpriteAnimation(this.fallbackView);
                    break;
                }
                case 2: {
                    this.view = new SpriteAnimation(this.name, this.resource.getImage());
                    break;
                }
            }
        }
    }
    
    public SpriteAnimation getView() {
        this.ensureView();
        return this.view;
    }
    
    public void dispose() {
        if (this.resource != null) {
            this.resource = CachedImage.releaseImage(this.resource);
        }
        this.clearView();
    }
    
    private void clearView() {
        if (this.view != null) {
            this.view.release();
            this.view = null;
        }
    }
    
    public void draw(final Graphics graphics, final int x, final int y) {
        this.getView().draw(graphics, x, y);
    }
    
    public void tick() {
        this.getView().tick();
    }
    
    public void setVisible(final boolean visible) {
        this.getView().setVisible(visible);
    }
    
    public int getFrameIndex() {
        return this.getView().getFrameIndex();
    }
    
    public int getFrameCount() {
        return this.getView().getFrameCount();
    }
}
