/*
 * Runs one screen-wide weather or ambience effect at a time, all held in static state: falling
 * sprites, diagonal streaks with screen flashes, or horizontal lines. start records the type, the
 * spawn box and the view box, then allocates the arrays. update is called each frame; it refreshes
 * the camera offset, then moves, spawns and retires particles. paint draws them for the current
 * type. Each particle is an int row whose slot 0 is zero while the row is free; free rows respawn
 * at random, and a particle that leaves the view box has its row zeroed again.
 */
import javax.microedition.lcdui.Graphics;

// 类：ParticleEffect
public class ParticleEffect
{

	public ParticleEffect()
	{
	}

	/**
	 * zoneSeeded fills the arrays with live particles spread over the view box at once; otherwise
	 * every row starts free and the effect fills in over later updates.
	 */
	public static void start(int theType, int theCount, boolean zoneSeeded, boolean theFollowCamera, int theX, int theY, int theWidth, int theHeight, int theViewX, int theViewY, int theViewWidth, int theViewHeight)
	{
		type = theType;
		count = theCount;
		seeded = zoneSeeded;
		followCamera = theFollowCamera;
		// With followCamera, particle coordinates are world positions shifted by the negated
		// camera position when drawn; without it they are used as screen positions.
		if(followCamera)
		{
// 变量：offsetX 偏移值X offsetY 偏移值Y TileMap.cameraX 区域的cameraX坐标 TileMap.cameraY 区域的cameraY坐标
			offsetX = -TileMap.cameraX;
			offsetY = -TileMap.cameraY;
		} else
		{
			offsetX = 0;
			offsetY = 0;
		}
// 变量：spawnX 固定X坐标 spawnY 固定Y坐标 spawnWidth 固定X坐标加值 spawnHeight 固定Y坐标加值
		spawnX = theX;
		spawnY = theY;
		spawnWidth = theWidth;
		spawnHeight = theHeight;
// 变量：viewX 相机的X坐标 viewY 相机的Y坐标 viewWidth 相机的X坐标加值 viewHeight 相机的Y坐标加值
		viewX = theViewX;
		viewY = theViewY;
		viewWidth = theViewWidth;
		viewHeight = theViewHeight;
		switch(type)
		{
		case 0:
		default:
			break;

		// Through the fall-through, types 1, 3 and 5 end up with sprites, streaks and fast lines
		// allocated, type 2 with streaks and lines, and type 4 with lines only.
		case 1:
		case 3:
		case 5:
			initSprites();
// 贯穿到下面的初始化
		case 2:
			initStreaks();
		case 4:
			initFastLines();
			break;

		// Type 6 uses slow lines painted with brightLineColors, while type 4 uses fast lines
		// painted with dimLineColors.
		case 6:
			initSlowLines();
			break;
		}
	}

	public static void initSlowLines()
	{
		// Line row: [0] color level 1 to 3 (0 means free), [1] x, [2] y, [3] length, [4] leftward
		// speed per update.
		lines = new int[count][5];
		if(seeded)
		{
			for(int i = 0; i < count; i++)
			{
				lines[i][0] = GameCanvasMain.randomInRange(1, 3);
				// Seeded positions are drawn between viewX and viewWidth and between viewY and
				// viewHeight, not from the spawn box.
				lines[i][1] = GameCanvasMain.randomInRange(viewX, viewWidth);
				lines[i][2] = GameCanvasMain.randomInRange(viewY, viewHeight);
				// Length is twice the level plus a draw from 0 to twice the level, minus 3; level
				// 1 with a draw of 0 gives -1, so the line is drawn one pixel leftward.
				lines[i][3] = lines[i][0] * 2 + (GameCanvasMain.randomInRange(0, lines[i][0] * 2) - 3);
				lines[i][4] = 18 + (GameCanvasMain.randomInRange(0, 2) - 1);
			}

		}
	}

	public static void initFastLines()
	{
		lines = new int[count][5];
		if(seeded)
		{
			for(int i = 0; i < count; i++)
			{
				lines[i][0] = GameCanvasMain.randomInRange(1, 3);
				lines[i][1] = GameCanvasMain.randomInRange(viewX, viewWidth);
				lines[i][2] = GameCanvasMain.randomInRange(viewY, viewHeight);
				// Fast lines differ from slow ones only by a wider length draw (up to four times
				// the level) and a base speed of 24 instead of 18.
				lines[i][3] = lines[i][0] * 2 + (GameCanvasMain.randomInRange(0, lines[i][0] * 4) - 3);
				lines[i][4] = 24 + (GameCanvasMain.randomInRange(0, 2) - 1);
			}

		}
	}

	public static void initStreaks()
	{
		// Rows start all zero, so every streak is free until updateStreaks spawns it: [0] level,
		// [1] x, [2] y, [3] length, [4] speed, [5] y limit.
		streaks = new int[count][6];
	}

	public static void initSprites()
	{
		switch(type)
		{
		case 1:
			driftX = -2;
			driftY = 2;
			spawnChance = 10;
			// Leaves and snow get a left-and-down drift, flames a right-and-up drift.
			particleImage = CachedImage.load("/leaf.png", true);
			break;

		case 3:
			driftX = 1;
			driftY = -3;
			spawnChance = 10;
			particleImage = CachedImage.load("/flame.png", true);
			break;

		case 5:
			driftX = -2;
			driftY = 2;
			spawnChance = 10;
			particleImage = CachedImage.load("/snow.png", true);
			break;
		}
		// Sprite row: [0] image cell 1 to 5 (0 means free), [1] x, [2] y, [3] and [4] per-update
		// velocity, which is the drift plus a random offset.
		sprites = new int[count][5];
		if(seeded)
		{
			for(int i = 0; i < count; i++)
			{
				sprites[i][0] = GameCanvasMain.randomInRange(1, 5);
				sprites[i][1] = GameCanvasMain.randomInRange(viewX, viewWidth);
				sprites[i][2] = GameCanvasMain.randomInRange(viewY, viewHeight);
// 变量：driftX 偏移值X driftY 偏移值Y
				sprites[i][3] = driftX + (GameCanvasMain.randomInRange(0, 2) - 1);
				sprites[i][4] = driftY + (GameCanvasMain.randomInRange(0, 2) - 1);
			}

		}
	}

	public static void reset()
	{
		// Only the type is cleared; the arrays stay allocated, but paint and update skip them
		// while the type is 0.
		type = 0;
	}

	public static void paint(Graphics g)
	{
		switch(type)
		{
		case 1:
		case 3:
		case 5:
			paintSprites(g);
			break;

		case 2:
			paintStreaks(g);
			break;

		case 4:
			paintDimLines(g);
			break;

		case 6:
			paintBrightLines(g);
			break;
		}
	}

	private static void paintBrightLines(Graphics g)
	{
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		for(int i = 0; i < count; i++)
			if(lines[i][0] > 0)
			{
				// Level minus one indexes the three-entry palette, so level 1 takes the first
				// color.
				g.setColor(brightLineColors[lines[i][0] - 1]);
				g.drawLine(lines[i][1] + offsetX, lines[i][2] + offsetY, (lines[i][1] + offsetX) + lines[i][3], lines[i][2] + offsetY);
			}

	}

	private static void paintDimLines(Graphics g)
	{
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		for(int i = 0; i < count; i++)
			if(lines[i][0] > 0)
			{
				g.setColor(dimLineColors[lines[i][0] - 1]);
				g.drawLine(lines[i][1] + offsetX, lines[i][2] + offsetY, (lines[i][1] + offsetX) + lines[i][3], lines[i][2] + offsetY);
			}

	}

	private static void paintStreaks(Graphics g)
	{
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		// The screen is whited out on odd flashFrames values, so a flash starting at 3 shows at 3
		// and at 1, with a normal frame between them.
		if(flashFrames > 0 && flashFrames % 2 == 1)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		}
		for(int i = 0; i < count; i++)
			if(streaks[i][0] > 0)
			{
				g.setColor(streakColors[streaks[i][0] - 1]);
				// A streak is drawn from its head up and to the right: half its length across and
				// its full length up.
				g.drawLine(streaks[i][1] + offsetX, streaks[i][2] + offsetY, (streaks[i][1] + offsetX) + streaks[i][3] / 2, (streaks[i][2] + offsetY) - streaks[i][3]);
			}

	}

	private static void paintSprites(Graphics g)
	{
		for(int i = 0; i < count; i++)
		{
// 只绘制完全处于可视区域内的粒子
// 宽:a > viewX   a + 9 < viewX + viewWidth
// 高:b > viewY   b + 9 < viewY + viewHeight
			if(sprites[i][1] <= viewX || sprites[i][1] + 9 >= viewX + viewWidth || sprites[i][2] <= viewY || sprites[i][2] + 9 >= viewY + viewHeight)
				continue;
// 变量：offsetX 偏移值X offsetY 偏移值Y TileMap.cameraX 区域的cameraX坐标平移量 TileMap.cameraY 区域的cameraY坐标平移量
			g.setClip(sprites[i][1] + offsetX, sprites[i][2] + offsetY, 9, 9);
			// The image is a strip of 9-pixel cells; shifting it left by cell*9 under the 9x9 clip
			// shows image columns cell*9 to cell*9+8, so cell 2 shows columns 18 to 26.
			g.drawImage(particleImage.getImage(), sprites[i][1] - sprites[i][0] * 9 + offsetX, sprites[i][2] + offsetY, 0);
		}

	}

	public static void update()
	{
		// The offset is refreshed even after reset, but nothing else runs while the type is 0.
		updateOffset();
		switch(type)
		{
		case 1:
		case 3:
		case 5:
			updateSprites();
			break;

		case 2:
			updateStreaks();
			break;

		case 4:
			updateFastLines();
			break;

		case 6:
			updateSlowLines();
			break;
		}
	}

	private static void updateOffset()
	{
		if(followCamera)
		{
// 变量：TileMap.cameraX 区域的cameraX坐标 TileMap.cameraY 区域的cameraY坐标
			offsetX = -TileMap.cameraX;
			offsetY = -TileMap.cameraY;
		}
	}

	private static void updateSlowLines()
	{
		for(int i = 0; i < count; i++)
			if(lines[i][0] == 0)
			{
				if(GameCanvasMain.randomInRange(0, 99) < 50)
				{
					lines[i][0] = GameCanvasMain.randomInRange(1, 3);
// 变量：spawnX 固定X坐标 spawnY 固定Y坐标 spawnWidth 固定X坐标加值 spawnHeight 固定Y坐标加值
					lines[i][1] = GameCanvasMain.randomInRange(spawnX, spawnX + spawnWidth);
					lines[i][2] = GameCanvasMain.randomInRange(spawnY, spawnY + spawnHeight);
					lines[i][3] = lines[i][0] * 2 + (GameCanvasMain.randomInRange(0, lines[i][0] * 2) - 3);
					lines[i][4] = 18 + (GameCanvasMain.randomInRange(0, 2) - 1);
				}
			} else
			{
				// Lines move left by their speed and are freed once their midpoint passes viewX; a
				// free row respawns inside the spawn box when a draw from 0 to 99 falls below 50.
				lines[i][1] -= lines[i][4];
				if(lines[i][1] + lines[i][3] / 2 < viewX)
				{
					lines[i][0] = 0;
					lines[i][1] = 0;
					lines[i][2] = 0;
					lines[i][3] = 0;
					lines[i][4] = 0;
				}
			}

	}

	private static void updateFastLines()
	{
		for(int i = 0; i < count; i++)
			if(lines[i][0] == 0)
			{
				if(GameCanvasMain.randomInRange(0, 99) < 50)
				{
					lines[i][0] = GameCanvasMain.randomInRange(1, 3);
					lines[i][1] = GameCanvasMain.randomInRange(spawnX, spawnX + spawnWidth);
					lines[i][2] = GameCanvasMain.randomInRange(spawnY, spawnY + spawnHeight);
					lines[i][3] = lines[i][0] * 2 + (GameCanvasMain.randomInRange(0, lines[i][0] * 4) - 3);
					lines[i][4] = 24 + (GameCanvasMain.randomInRange(0, 2) - 1);
				}
			} else
			{
				lines[i][1] -= lines[i][4];
				if(lines[i][1] + lines[i][3] / 2 < viewX)
				{
					lines[i][0] = 0;
					lines[i][1] = 0;
					lines[i][2] = 0;
					lines[i][3] = 0;
					lines[i][4] = 0;
				}
			}

	}

	private static void updateStreaks()
	{
		if(!flashing)
		{
			// Outside a flash, the active streak count drops by an eighth per update (integer
			// division) and goes straight to 0 at 8 or less; a new flash can start only from 0.
			if(activeStreaks > 8)
				activeStreaks -= activeStreaks / 8;
			else
				activeStreaks = 0;
			if(GameCanvasMain.randomInRange(0, 99) < 1 && activeStreaks == 0)
			{
				flashing = true;
				flashFrames = 3;
				flashTime = 0;
				// Flash length is 250 updates shifted by a draw from 0 to 125, minus 62.
				flashDuration = 250 + (GameCanvasMain.randomInRange(0, 125) - 62);
			}
		} else
		{
			// Streaks only start spawning 10 updates into a flash: the count is set to 8 there,
			// since before that 0/8 keeps it at 0. It then grows by an eighth per update, for
			// example 8, 9, … 16, 18, 20, until it reaches count.
			if(flashTime == 10)
				activeStreaks = 8;
			if(activeStreaks < count)
				activeStreaks += activeStreaks / 8;
			else
				activeStreaks = count;
			if(flashTime < flashDuration)
				flashTime++;
			else
			{
				flashTime = 0;
				flashing = false;
				flashFrames = 0;
			}
			// During a flash, a draw below 2 out of 0 to 99 retriggers 1 to 3 flash frames;
			// otherwise the counter runs down and is clamped at 0.
			if(flashFrames == 0 && flashing)
			{
				if(GameCanvasMain.randomInRange(0, 99) < 2)
					flashFrames = GameCanvasMain.randomInRange(1, 3);
			} else
			{
				flashFrames--;
				if(flashFrames < 0)
					flashFrames = 0;
			}
		}
		for(int i = 0; i < count; i++)
			if(streaks[i][0] == 0)
			{
				// Only rows below activeStreaks may spawn, so that count caps how many streaks can
				// come alive.
				if(i < activeStreaks && GameCanvasMain.randomInRange(0, 99) < 50)
				{
					streaks[i][0] = GameCanvasMain.randomInRange(1, 3);
					streaks[i][1] = GameCanvasMain.randomInRange(spawnX, spawnX + spawnWidth);
					streaks[i][2] = GameCanvasMain.randomInRange(spawnY, spawnY + spawnHeight);
					streaks[i][3] = streaks[i][0] * 12 + (GameCanvasMain.randomInRange(0, streaks[i][0] * 4) - 3);
					streaks[i][4] = 24 + (GameCanvasMain.randomInRange(0, 2) - 1);
					// Slot 5 is a random y in the view where this streak stops: once its top end
					// passes it, or its midpoint passes viewX, the row is freed.
					streaks[i][5] = GameCanvasMain.randomInRange(viewY, viewY + viewHeight);
				}
			} else
			{
				// Streaks move down by their speed and left by half of it on each update.
				streaks[i][1] -= streaks[i][4] / 2;
				streaks[i][2] += streaks[i][4];
				if(streaks[i][1] + streaks[i][3] / 2 < viewX || streaks[i][2] - streaks[i][3] > streaks[i][5])
				{
					streaks[i][0] = 0;
					streaks[i][1] = 0;
					streaks[i][2] = 0;
					streaks[i][3] = 0;
					streaks[i][4] = 0;
					streaks[i][5] = 0;
				}
			}

	}

	private static void updateSprites()
	{
		for(int i = 0; i < count; i++)
			if(sprites[i][0] == 0)
			{
// chance
				if(GameCanvasMain.randomInRange(0, 99) < spawnChance)
				{
					sprites[i][0] = GameCanvasMain.randomInRange(1, 5);
					sprites[i][1] = GameCanvasMain.randomInRange(spawnX, spawnX + spawnWidth);
					sprites[i][2] = GameCanvasMain.randomInRange(spawnY, spawnY + spawnHeight);
// 变量：driftX 偏移值X driftY 偏移值Y
					sprites[i][3] = driftX + (GameCanvasMain.randomInRange(0, 2) - 1);
					sprites[i][4] = driftY + (GameCanvasMain.randomInRange(0, 2) - 1);
				}
			} else
			{
				sprites[i][1] += sprites[i][3];
				sprites[i][2] += sprites[i][4];
				boolean movedOutOfView = false;
// 变量：viewX 相机的X坐标 viewY 相机的Y坐标 viewWidth 相机的X坐标加值 viewHeight 相机的Y坐标加值
				switch(type)
				{
				case 1:
				case 5:
					if(sprites[i][1] < viewX || sprites[i][2] > viewY + viewHeight)
						movedOutOfView = true;
					break;

				case 3:
					if(sprites[i][1] > viewX + viewWidth || sprites[i][2] < viewY)
						movedOutOfView = true;
					break;
				}
				if(movedOutOfView)
				{
					sprites[i][0] = 0;
					sprites[i][1] = 0;
					sprites[i][2] = 0;
					sprites[i][3] = 0;
					sprites[i][4] = 0;
				}
			}

	}

	private static int type;
	private static int count;
	private static boolean seeded;
	private static boolean followCamera;
	private static int offsetX;
	private static int offsetY;
	private static int spawnX;
	private static int spawnY;
	private static int spawnWidth;
	private static int spawnHeight;
	/**
	 * The view box is compared against particle positions without the camera offset, so it shares
	 * their coordinate space.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static CachedImage particleImage;
	private static int sprites[][];
	private static int driftX;
	private static int driftY;
	private static int spawnChance;
// streak 流线
	private static boolean flashing;
	private static int flashTime;
	private static int flashDuration;
	private static int activeStreaks;
	private static int streaks[][];
	private static final int streakColors[] = {
		0x798c8a, 0xa2b6b4, 0xc8d9d7
	};
	private static int flashFrames;
// line 直线
	private static int lines[][];
	private static final int dimLineColors[] = {
		0x555555, 0xaaaaaa, 0xffffff
	};
	private static final int brightLineColors[] = {
		0x76401a, 0xe0b16b, 0xf6ebba
	};

}
