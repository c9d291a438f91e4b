import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A .sprite animation that keeps its own image: the cursor hand and the splash animation. A
 * .sprite file has the .ani layout and is read through AniData. Each state is one sequence of
 * the file, and it loops.
 */
public class SpriteAnimation {
	private Animation animation;
	private Image image;
	/**
	 * Starting at -1 makes the constructor's setState(0) differ and select sequence 0.
	 */
	private int state = -1;
	private boolean visible = true;

	public SpriteAnimation(String path, String imagePath) {
		this(path, CachedImage.load(imagePath, true).getImage());
	}

	public SpriteAnimation(String path, Image image) {
		this.animation = new Animation(path);
		this.image = image;
		setState(0);
	}

	public SpriteAnimation(SpriteAnimation other) {
		// The copy shares the same Image and path, but gets its own Animation starting at state 0.
		this(other.animation.data.path, other.image);
	}

	/**
	 * Drops the parsed .sprite data from AniData's cache. Instances already built keep theirs.
	 */
	public static void clearCache() {
		for (Enumeration keys = AniData.cache.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			// Only keys ending in ".sprite" go; .ani entries stay cached.
			if (key.endsWith(".sprite"))
				AniData.cache.remove(key);
		}
	}

	public void release() {
		// After this, advance, getFrameIndex and getFrameCount throw NullPointerException, and so
		// do draw and tick while visible.
		animation = null;
		image = null;
	}

	/**
	 * Switching to another state restarts it from its first frame; the same state goes on.
	 */
	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			animation.setSequence(state);
		}
	}

	public void advance() {
		animation.tick();
		// -1 means the sequence ended; restarting the current state makes it loop.
		if (animation.sequence == -1)
			animation.setSequence(state);
	}

	/**
	 * The animation runs only while it is visible.
	 */
	public void tick() {
		if (visible)
			advance();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void draw(Graphics g, int x, int y) {
		if (visible)
			animation.drawAt(g, image, x, y);
	}

	/**
	 * The frame reached in the current state: with getFrameCount, the splash screen ends when the
	 * last frame is shown.
	 */
	public int getFrameIndex() {
		return animation.frameIndex;
	}

	/**
	 * The number of frames in the current state.
	 */
	public int getFrameCount() {
		// state indexes frameLimits, so it must be a sequence the file has.
		return animation.data.frameLimits[state];
	}
}
