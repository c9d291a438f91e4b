/*
 * Moves a sprite toward a target point with easing and picks its animation state from the movement
 * style flags. Callers set a target with moveTo or send the sprite back with hide, then call
 * update once per frame. Each update steps the animation and halves the remaining gap on each
 * axis; paint draws the sprite unless it sits at its home point.
 */
import javax.microedition.lcdui.Graphics;

// 类：MovingSprite
public class MovingSprite
{

	public MovingSprite(int theX, int theY, SpriteAnimation theSprite, int left, int theTop, int theRight, int theBottom)
	{
		currentX = theX;
		currentY = theY;
		targetX = theX;
		targetY = theY;
		homeX = theX;
		homeY = theY;
		minX = left;
		minY = theTop;
		maxX = theRight;
		maxY = theBottom;
		sprite = theSprite;
	}

	public void setStyle(boolean horizontal, boolean vertical)
	{
		movingHorizontal = horizontal;
		movingVertical = vertical;
	}

	public void paint(Graphics g)
	{
		// The sprite is hidden only while it sits at home; away from it along either axis it draws.
		if(currentX != homeX || currentY != homeY)
			sprite.draw(g, currentX, currentY);
	}

	private void updateAnimation()
	{
		// right is never set to true, so only states 3, 1 and 2 are chosen; with neither flag set,
		// the previous state is kept.
		boolean right = false;
		if(movingHorizontal && movingVertical)
		{
			if(right)
				animState = 7;
			else
				animState = 3;
		} else
		if(movingHorizontal)
		{
			if(right)
				animState = 5;
			else
				animState = 1;
		} else
		if(movingVertical)
			if(right)
				animState = 6;
			else
				animState = 2;
		sprite.setState(animState);
		sprite.advance();
	}

	public void update()
	{
		updateAnimation();
		// Each axis moves half the gap but at least one pixel: from 0 toward a target of 10 the
		// positions are 0, 5, 7, 8, 9, 10.
		int moveX = Math.abs(currentX - targetX) / 2;
		if(moveX < 1)
			moveX = 1;
		if(currentX > targetX)
			currentX -= moveX;
		else
		if(currentX < targetX)
			currentX += moveX;
		int moveY = Math.abs(currentY - targetY) / 2;
		if(moveY < 1)
			moveY = 1;
		if(currentY > targetY)
			currentY -= moveY;
		else
		if(currentY < targetY)
			currentY += moveY;
	}

	public void hide()
	{
		targetX = homeX;
		targetY = homeY;
	}

	/**
	 * Unlike hide, which lets update ease the sprite back home, this snaps it there at once.
	 */
	public void reset()
	{
		currentX = homeX;
		currentY = homeY;
		targetX = homeX;
		targetY = homeY;
	}

	public void moveTo(int theX, int theY)
	{
		targetX = theX;
		targetY = theY;
	}

	public SpriteAnimation sprite;
	public boolean movingHorizontal;
	public boolean movingVertical;
	public int currentX;
	public int currentY;
	public int targetX;
	public int targetY;
	public int homeX;
	public int homeY;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	private int animState;
}
