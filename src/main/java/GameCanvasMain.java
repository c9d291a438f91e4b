/*
 * Runs the game as one full-screen canvas. The constructor loads shared data files and sprites,
 * then starts a thread that, every 80 ms, updates the current screen, hands it the buffered key
 * flags and repaints. Key callbacks on the system thread only set flags in keyPressedState and
 * keyReleasedState; the game thread passes them to the screen chosen by currentScreen and then
 * clears them, both sides holding the canvas's lock. Static fields hold state shared with the
 * other screens, such as the party, inventory, gold and story progress, along with drawing helpers
 * for frames, soft keys, digit strips and wrapped text. Save slots and a system record live in
 * record stores, and the save and load methods follow one write order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvasMain extends FullCanvas implements Runnable {
	/**
	 * Set by pauseGame and cleared by resumeFromPause; while true, updateGame returns at once and
	 * paint draws only the pause page.
	 */
	public static boolean paused; 
	public static boolean soundEnabled = true; 
	/**
	 * Set at the start of each paint so static helpers and screens can draw without being passed
	 * the Graphics.
	 */
	public static Graphics graphics; 
	public static Font font; 
	/**
	 * Milliseconds the last frame took; run sleeps for the rest of the 80 ms frame.
	 */
	private static long frameTime; 
	public static InfoFile systemInfo; 
	public static InfoFile skillInfo; 
	public static InfoFile talkInfo; 
	public static InfoFile tacticInfo; 
	public static InfoFile mapInfo; 
	public static InfoFile tileInfo; 
	public static InfoFile buffInfo; 
	public static InfoFile itemInfo; 
	public static InfoFile playerInfo; 
	public static InfoFile enemyInfo;
	public static int spareInt = 0; 
	public static Animation selectAnimation; 
	public static CachedImage selectSprite; 
	public static CachedImage arrowsSprite; 
	private static CachedImage softKeySprite; 
	public static CachedImage shadowSprite; 
	public static CachedImage coinSprite; 
	public static Thread gameThread; 
	private static Random random; 
	public static GameCanvasMain instance; 
	/**
	 * Chooses which screen's update, input and paint code runs: 0 splash, 1 scene manager, 2 main
	 * menu, 4 story roll, 5 battle, 6 status, 7 stage, 8 shop, 9 socketing, going by the classes
	 * the switches call.
	 */
	public static int currentScreen; 
	public static int lastKeyCode; 
	public static int gameAction; 
	/**
	 * Flags for keys pressed since the last frame. keyPressed sets them on the event thread, the
	 * current screen reads them, and dispatchKeyPresses clears them once per frame.
	 */
	public static InputState keyPressedState; 
	/**
	 * Release flags, set by keyReleased and cleared by dispatchKeyReleases each frame.
	 */
	public static InputState keyReleasedState; 
	public static Fighter[] teams; 
	public static Item[] inventory; 
	public static int itemCapacity; 
	public static int gold; 
	public static byte saveSlot; 
	public static byte eventPhase; 
	public static byte tutorialStep; 

	public static final int[][] taskPositions = { new int[] { 0, 0 }, 
			new int[] { 43, 29 }, 
			new int[] { 43, 29 }, 
			new int[] { 43, 29 }, 
			new int[] { 48, 48 }, 
			new int[] { 17, 40 }, 
			new int[] { 17, 40 }, 
			new int[] { 17, 11 }, 
			new int[] { 17, 11 }, 
			new int[] { 0, 0 } }; 
	public static byte storyStep; 
	/**
	 * Filled by loadGameRecord. saveGameRecord writes the first team member's tileX and tileY into
	 * this position instead.
	 */
	public static int playerTileX; 
	public static int playerTileY; 
	public static boolean talk19Seen = false; 
	public static boolean talk20Seen = false;
	/**
	 * Bit flags packed in one int: saveGameRecord writes getValue() and loadGameRecord rebuilds
	 * the object from that int.
	 */
	public static InputState townFlags = new InputState(); 
	/**
	 * Drawn at the top left on every paint, over both the screens and the pause page.
	 */
	private static String message = ""; 
	public static MovingSprite cursor; 
	public static int unusedCounter; 

	/**
	 * 构造器
	 */
	public GameCanvasMain() {
		instance = this;
		itemCapacity = 18;

		keyPressedState = new InputState();
		keyReleasedState = new InputState();

		random = new Random();

		// MIDP system face, plain style, small size.
		font = Font.getFont(0, 0, 8);
		systemInfo = new InfoFile("/system.info");

		tacticInfo = new InfoFile("/tactic.info");
		playerInfo = new InfoFile("/player.info");
		buffInfo = new InfoFile("/buff.info");
		itemInfo = new InfoFile("/item.info");

		selectSprite = CachedImage.load("/selectTri.png", true);
		selectAnimation = new Animation("/selectTri.ani");

		coinSprite = CachedImage.load("/coinSilver.png", true);

		// The layout assumes a fixed 240x320 screen. viewX and viewY are 8-pixel margins, and
		// viewWidth and viewHeight the screen's size less both margins, for example 240 - 16 = 224.
		ScreenMetrics.screenWidth = 240;
		ScreenMetrics.screenHeight = 320;
		ScreenMetrics.viewX = 8;
		ScreenMetrics.viewY = 8;
		ScreenMetrics.viewWidth = ScreenMetrics.screenWidth - 16;
		ScreenMetrics.viewHeight = ScreenMetrics.screenHeight - 16;

		currentScreen = 0;

		// Together with currentScreen 0 above, this makes the first frames show the splash screen.
		SplashScreen.getInstance().load(null);

		loadSystemRecord();

		SpriteAnimation cursorHandAni = new SpriteAnimation(
				"/cursorHand.sprite", "/cursorHand.png");

		cursor = new MovingSprite(ScreenMetrics.screenWidth / 2,
				ScreenMetrics.screenHeight, cursorHandAni, 32, 32, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);

		// Started last, so run finds every field above already set. run keeps looping only while
		// gameThread still refers to this thread.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Marks the game paused and stops the current screen's music: the menu, stage and story
	 * tracks, and both battle tracks.
	 */
	public void pauseGame() {
		boolean touchEnabled = false;
		onResume();
		if (!touchEnabled) {
			paused = true;
			if (soundEnabled)
				switch (currentScreen) {
				case 2:
					if (MainMenu.bgm != null && MainMenu.bgm.playing) {
						MainMenu.bgm.stop();
					}
					break;
				case 7:
					if (StageScene.bgm != null && StageScene.bgm.playing) {
						StageScene.bgm.stop();
					}
					break;
				case 5:
					if (BattleController.battleBgm != null
							&& BattleController.battleBgm.playing) {
						BattleController.battleBgm.stop();
					}
					if (BattleController.winBgm != null
							&& BattleController.winBgm.playing) {
						BattleController.winBgm.stop();
					}
					break;
				case 4:
					if (StoryRollScreen.bgm != null && StoryRollScreen.bgm.playing) {
						StoryRollScreen.bgm.stop();
					}
					break;
				}
				// Runs whether or not sound is on, because the if above covers only the switch. It
				// shows the pause page.
				repaint();
		}
	}

	public void showNotify() {
	}

	/**
	 * MIDP calls this when the canvas leaves the display, so losing the screen always pauses the
	 * game.
	 */
	public void hideNotify() {
		pauseGame();
	}

	/**
	 * Draws either the pause page or the current screen followed by the cursor, then the message
	 * line on top in both cases.
	 */
	public void paint(Graphics graphics) {
		GameCanvasMain.graphics = graphics;
		GameCanvasMain.graphics.setFont(font);

		if (paused) {
			drawPausedScreen(GameCanvasMain.graphics);
		} else {
			switch (currentScreen) {
			case 0:
				SplashScreen.getInstance().paint(GameCanvasMain.graphics);
				break;
			case 1:
				SceneManager.render(GameCanvasMain.graphics);
				break;
			case 2:
				MainMenu.paint(GameCanvasMain.graphics);
				break;
			case 7:
				StageScene.paint(GameCanvasMain.graphics);
				break;
			case 5:
				BattleController.paint(GameCanvasMain.graphics);
				break;
			case 4:
				StoryRollScreen.paint(GameCanvasMain.graphics);
				break;
			case 8:
				ShopScreen.paint(GameCanvasMain.graphics);
				break;
			case 9:
				SocketingPanel.draw(GameCanvasMain.graphics);
				break;
			case 6:
				StatusScreen.paint(GameCanvasMain.graphics);
				break;
			}

			// Screens may leave a narrower clip. The full-screen clip is restored here so the
			// cursor is not cut off, and again below for the message.
			GameCanvasMain.graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
			cursor.paint(GameCanvasMain.graphics);
		}

		GameCanvasMain.graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		Draw.drawText(GameCanvasMain.graphics, message, font, ScreenMetrics.fontHeight, 2, 30, 16777215);
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void logMessage(String msg) {
	}

	private static void drawPausedScreen(Graphics graphics) {
		drawFrame(graphics, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "游戏暂停");
		StatusScreen.drawMessageBar(graphics, "确认键恢复", false, false);
	}

	private static void updateGame() {
		if (paused) {
			return;
		}

		cursor.update();
		selectAnimation.tick();
		// Restarts the shared select marker at sequence 0 whenever its sequence reads -1, so the
		// marker keeps animating on every screen.
		if (selectAnimation.sequence == -1)
			selectAnimation.setSequence(0);
		switch (currentScreen) {
		case 0:
			SplashScreen.getInstance().tick();
			break;
		case 2:
			MainMenu.update();
			return;
		case 1:
			break;
		case 7:
			StageScene.update();
			return;
		case 5:
			BattleController.update();
			return;
		case 4:
			StoryRollScreen.update();
			return;
		case 8:
			ShopScreen.updateAnims();
			return;
		case 9:
			SocketingPanel.updateSocketing();
			return;
		case 6:
			StatusScreen.updateAnimations();
			return;
		default:
			return;
		}

		// screens 0 and 1 also advance the scene manager
		SceneManager.update();
	}

	/**
	 * Runs on the event thread while holding the canvas lock, so it cannot interleave with the
	 * game thread's dispatch. Game actions and digit keys map to the same flags: up or 2 to flag
	 * 3, down or 8 to flag 4, left or 4 to flag 5, right or 6 to flag 6, fire or 5 to flag 2.
	 */
	public synchronized void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		gameAction = getGameAction(keyCode);
		// While paused, presses set no flags. Only fire or the 5 key resumes the game.
		if (paused) {
			switch (gameAction) {
			case 8:
				resumeFromPause();
			}

			switch (keyCode) {
			case 53:
				resumeFromPause();
			}
		} else {
			switch (gameAction) {
			case 1:
				keyPressedState.set(3, 1);
				break;
			case 6:
				keyPressedState.set(4, 1);
				break;
			case 5:
				keyPressedState.set(6, 1);
				break;
			case 2:
				keyPressedState.set(5, 1);
				break;
			case 8:
				keyPressedState.set(2, 1);
			}

			switch (keyCode) {
			case 50:
				keyPressedState.set(3, 1);
				break;
			case 56:
				keyPressedState.set(4, 1);
				break;
			case 54:
				keyPressedState.set(6, 1);
				break;
			case 52:
				keyPressedState.set(5, 1);
				break;
			case 53:
				keyPressedState.set(2, 1);
				break;
			// These two negative key codes map to flags 1 and 0, which no game action sets.
			case -7:
				keyPressedState.set(1, 1);
				break;
			case -6:
				keyPressedState.set(0, 1);
			}
		}
	}

	/**
	 * Only screens 2, 7 and 4 resume their music. Battle music paused in pauseGame stays paused
	 * here.
	 */
	private void resumeFromPause() {
		if (soundEnabled) {
			switch (currentScreen) {
			case 2:
				if (!MainMenu.bgm.playing) {
					MainMenu.bgm.play();
				}
				break;
			case 7:
				if (!StageScene.bgm.playing) {
					StageScene.bgm.play();
				}
				break;
			case 4:
				if (!StoryRollScreen.bgm.playing) {
					StoryRollScreen.bgm.play();
				}
				break;
			}
		}

		// Cleared after the music restarts, so the next frame updates the screen again.
		paused = false;

		onPause();
	}

	/**
	 * Uses the same key-to-flag mapping as keyPressed, writing into keyReleasedState. It has no
	 * paused check, so releases are recorded during a pause too.
	 */
	public synchronized void keyReleased(int keyCode) {
		lastKeyCode = keyCode;
		gameAction = getGameAction(keyCode);

		switch (gameAction) {
		case 1:
			keyReleasedState.set(3, 1);
			break;
		case 6:
			keyReleasedState.set(4, 1);
			break;
		case 5:
			keyReleasedState.set(6, 1);
			break;
		case 2:
			keyReleasedState.set(5, 1);
			break;
		case 8:
			keyReleasedState.set(2, 1);
		}

		switch (keyCode) {
		case 50:
			keyReleasedState.set(3, 1);
			break;
		case 56:
			keyReleasedState.set(4, 1);
			break;
		case 54:
			keyReleasedState.set(6, 1);
			break;
		case 52:
			keyReleasedState.set(5, 1);
			break;
		case 53:
			keyReleasedState.set(2, 1);
			break;
		case -7:
			keyReleasedState.set(1, 1);
			break;
		case -6:
			keyReleasedState.set(0, 1);
		}
	}

	/**
	 * Each screen reads keyPressedState itself; only the splash is passed it. Clearing afterwards
	 * means each press is handled in exactly one frame.
	 */
	private void dispatchKeyPresses() {
		switch (currentScreen) {
		case 0:
			SplashScreen.getInstance().handleInput(keyPressedState);
			break;
		case 2:
			MainMenu.processInput();
			break;
		case 7:
			StageScene.handleInput();
			break;
		case 5:
			BattleController.dispatchState();
			break;
		case 4:
			StoryRollScreen.checkSpeedUp();
			break;
		case 8:
			ShopScreen.update();
			break;
		case 9:
			SocketingPanel.update();
			break;
		case 6:
			StatusScreen.updateInput();
		}

		keyPressedState.clear();
	}

	/**
	 * Only the stage and story roll screens react to releases. The flags are cleared on every
	 * screen, so a release on any other screen is dropped.
	 */
	private void dispatchKeyReleases() {
		switch (currentScreen) {
		case 7:
			StageScene.handleKeyRelease();
			break;
		case 4:
			StoryRollScreen.checkSpeedRelease();
		}

		keyReleasedState.clear();
	}

	/**
	 * 游戏线程
	 */
	public void run() {
		// If an exit is already requested, the thread ends before its first frame.
		if (gameMIDlet.exitRequested) {
			return;
		}
		Thread thread = Thread.currentThread();
		try {
			// Each frame runs update, then press handling, then release handling, then paint.
			// serviceRepaints blocks until paint finishes, so the game state is not changed during
			// drawing. Nothing updates while the canvas is hidden. A key event that comes while the
			// screens read and clear the key bits waits for them, so it is seen in the next frame.
			while (thread == gameThread) {
				long startTime = System.currentTimeMillis();
				if (isShown()) {
					updateGame();
					synchronized (this) {
						dispatchKeyPresses();
						dispatchKeyReleases();
					}
					repaint();
					serviceRepaints();
				}
				frameTime = (System.currentTimeMillis() - startTime);
				// Example: a frame that took 30 ms waits 50 ms, which caps the rate at 12.5 frames
				// a second. A frame longer than 80 ms starts the next one at once.
				if (frameTime < 80L) {
					synchronized (this) {
						// wait releases the canvas lock, so the key callbacks can run during the
						// gap between frames. An interrupt here ends the thread through the catch
						// below.
						wait(80L - frameTime);
					}
				}
				gameMIDlet.exitIfRequested();
			}
		} catch (InterruptedException localInterruptedException) {
		}
	}

	/**
	 * Needs min <= max. Example: min 3, max 7 gives abs(n) % 5 + 3, which ranges from 3 to 7
	 * inclusive.
	 */
	public static int randomInRange(int min, int max) {
		if (min != max) {
			return Math.abs(random.nextInt()) % (max - min + 1) + min;
		}
		return min;
	}

	// approximate distance using shifts instead of a square root
	public static int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min;
		int max;
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		// The shifts add up to (246 * max + 102 * min) >> 8, roughly 0.96 max + 0.40 min. Example:
		// dx 3, dy 4 gives (984 + 306) >> 8 = 5.
		return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7)
				- (min << 5) + (min << 3) - (min << 1) >> 8;
	}

	public static void drawSelectMarker(Graphics graphics, int cx, int cy,
			int direction) {
		// All markers share one Animation, so the direction set here stays for later draws.
		// drawFrame uses 2 for left, 3 for right, 0 for above and 1 for below.
		int oldDir = selectAnimation.sequenceId;
		if (oldDir != direction)
			selectAnimation.sequenceId = (byte) direction;
		selectAnimation.drawAt(graphics, selectSprite.getImage(), cx, cy);
	}

	public static void drawVerticalArrows(Graphics graphics, int cx, int top,
			int height) {
		// The clip shows only the top 7 rows of arrows.png at the top end. The second clip below
		// shows its bottom 7 rows ending at top + height, and a line joins the two.
		graphics.setClip(cx - 2, top, 5, 7);
		if (arrowsSprite == null) {
			arrowsSprite = CachedImage.load("/arrows.png", true);
		}
		// Anchor 17 is TOP | HCENTER, so the image is centered on cx. Anchor 33 below is BOTTOM |
		// HCENTER.
		graphics.drawImage(arrowsSprite.getImage(), cx, top, 17);

		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		graphics.setColor(9468515);
		graphics.drawLine(cx, top, cx, top + height - 1);

		graphics.setClip(cx - 2, top + height - 7, 5, 7);
		graphics.drawImage(arrowsSprite.getImage(), cx, top + height, 33);
	}

	public static void drawLine(Graphics graphics, int x1, int y1, int x2,
			int y2) {
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		graphics.setColor(5789526);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void drawTextFrame(Graphics graphics, int x, int y, int w,
			int h, String text) {
		boolean hasText = !text.equals("");
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		graphics.setColor(5789526);
		// Four one-pixel lines surround the box at y - 1, y + h, x - 1 and x + w. Each line
		// overshoots by two pixels, so the lines cross at the corners.
		graphics.drawLine(x - 3, y - 1, x + w + 2, y - 1);
		graphics.drawLine(x - 3, y + h, x + w + 2, y + h);
		graphics.drawLine(x - 1, y - 3, x - 1, y + h + 2);
		graphics.drawLine(x + w, y - 3, x + w, y + h + 2);
	}

	/**
	 * softKey.png is a strip of 16-pixel icons, and each soft key method shows one cell through a
	 * 16x16 clip. Here the image sits at 0 and the clip starts at 1, showing columns 1 to 16.
	 */
	public static void drawLeftSoftKey(Graphics graphics) {
		if (softKeySprite == null) {
			softKeySprite = CachedImage.load("/softKey.png", true);
		}
		graphics.setClip(1, ScreenMetrics.screenHeight - 16, 16, 16);
		graphics.drawImage(softKeySprite.getImage(), 0,
				ScreenMetrics.screenHeight - 16, 0);
	}

	public static void drawCenterSoftKey(Graphics graphics) {
		if (softKeySprite == null) {
			softKeySprite = CachedImage.load("/softKey.png", true);
		}
		graphics.setClip(1, ScreenMetrics.screenHeight - 16
				- BattleController.headerHeight - 6, 16, 16);
		// Offset -64 with the clip at x 1 shows image columns 65 to 80. The icon is raised above
		// the bottom by the battle header height plus 6.
		graphics.drawImage(softKeySprite.getImage(), -64, ScreenMetrics.screenHeight - 16
				- BattleController.headerHeight - 6, 0);
	}

	public static void drawRightSoftKey(Graphics graphics) {
		if (softKeySprite == null) {
			softKeySprite = CachedImage.load("/softKey.png", true);
		}
		graphics.setClip(ScreenMetrics.screenWidth - 16, ScreenMetrics.screenHeight - 16, 16, 16);
		// With a 240-wide screen, the clip starts at 224 and the image at 208, showing image
		// columns 16 to 31.
		graphics.drawImage(softKeySprite.getImage(), ScreenMetrics.screenWidth - 16 - 16,
				ScreenMetrics.screenHeight - 16, 0);
	}

	public static void drawBottomSoftKey(Graphics graphics) {
		if (softKeySprite == null) {
			softKeySprite = CachedImage.load("/softKey.png", true);
		}
		graphics.setClip(1, ScreenMetrics.screenHeight - 17, 16, 16);
		// Offset -47 with the clip at x 1 shows columns 48 to 63, one pixel higher than the left
		// key.
		graphics.drawImage(softKeySprite.getImage(), -47, ScreenMetrics.screenHeight - 17, 0);
	}

	public static void drawShadow(Graphics graphics, int x, int y) {
		if (shadowSprite == null) {
			shadowSprite = CachedImage.load("/shadow.png", true);
		}
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		// Anchor 3 is HCENTER | VCENTER, so the shadow is centered on x, y.
		graphics.drawImage(shadowSprite.getImage(), x, y, 3);
	}

	/**
	 * Draws value with a digit sheet that has ten columns (digits 0 to 9) and totalFrames rows,
	 * using row frameIndex. Returns the number of digits drawn.
	 */
	public static int drawNumberDigits(Graphics graphics, Image source,
			boolean rightAlign, int value, int flags, int x, int y,
			int totalFrames, int frameIndex) {
		int frameWidth = source.getWidth() / 10;
		int frameHeight = source.getHeight() / totalFrames;
		// Digits are spaced frameWidth + step apart, one pixel tighter when rightAlign is true and
		// one pixel looser otherwise.
		int step = rightAlign ? -1 : 1;

		int digitCount = 0;
		int temp = value;
		while (temp > 0) {
			temp /= 10;
			digitCount++;
		}
		// A value of 0 or less counts as one digit.
		if (digitCount <= 0) {
			digitCount = 1;
		}
		// Flag 0 centers the number horizontally and flag 3 right-aligns it to x. Flag 1 centers
		// it vertically and flag 5 bottom-aligns it to y.
		InputState posFlags = new InputState(flags);
		if (posFlags.isPressed(0)) {
			x -= digitCount * (frameWidth + step) / 2;
		}
		if (posFlags.isPressed(1)) {
			y -= frameHeight / 2;
		}
		if (posFlags.isPressed(3)) {
			x -= digitCount * (frameWidth + step);
		}
		if (posFlags.isPressed(5)) {
			y -= frameHeight;
		}
		int digitIndex = 0;
		int divisor = 0;
		// Position 1 is the ones digit, drawn rightmost. Example: 305 with pitch 9 draws 5 at x +
		// 18, 0 at x + 9 and 3 at x.
		for (int pos = 1; pos <= digitCount; pos++) {
			divisor = power(10, pos);
			digitIndex = value % divisor / (divisor / 10);
			drawDigit(graphics, source, digitIndex, x
					+ (digitCount - pos) * (frameWidth + step), y,
					totalFrames, frameIndex);
		}
		return digitCount;
	}

	private static int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; i++) {
			result *= base;
		}
		return result;
	}

	/**
	 * Clips to one cell at dx, dy and shifts the sheet so that column index and row frameIndex
	 * fall inside the clip.
	 */
	private static void drawDigit(Graphics graphics, Image source, int index,
			int dx, int dy, int rows, int frameIndex) {
		int cellWidth = source.getWidth() / 10;
		int cellHeight = source.getHeight() / rows;
		graphics.setClip(dx, dy, cellWidth, cellHeight);
		graphics.drawImage(source, dx - index * cellWidth, dy - frameIndex * cellHeight, 0);
	}

	/**
	 * Fills the box. Only when selected equals index does it add markers, 6 pixels left and 5
	 * pixels right of the vertical middle, and 5 pixels above and 6 below the horizontal middle.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int w,
			int h, int selected, int index, boolean drawSides,
			boolean drawCorners) {
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		graphics.setColor(6245957);
		graphics.fillRect(x, y, w, h);
		if (selected == index) {
			if (drawSides) {
				drawSelectMarker(graphics, x - 6, y + h / 2, 2);
				drawSelectMarker(graphics, x + w + 5, y + h / 2, 3);
			}
			if (drawCorners) {
				drawSelectMarker(graphics, x + w / 2, y - 5, 0);
				drawSelectMarker(graphics, x + w / 2, y + h + 6, 1);
			}
		}
	}

	/**
	 * Loads the two backgrounds on first use into StatusScreen's and ShopScreen's own fields, so
	 * those screens reuse the same images.
	 */
	public static void drawFrame(Graphics graphics, int width, int height, String title) {
		if (StatusScreen.bgStatusSystem == null) {
			StatusScreen.bgStatusSystem = CachedImage.load("/bgStatusSystem.png", true);
		}
		if (ShopScreen.background == null) {
			ShopScreen.background = CachedImage.load("/bgTradeUp.png", true);
		}

		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		// The trade background is drawn at the top, with the status background overlaid from y 64
		// down.
		ShopScreen.background.drawAt(graphics, 0, 0, 0);
		StatusScreen.bgStatusSystem.drawAt(graphics, 0, 64, 0);

		if (title != null) {
			Draw.drawText(graphics, title.toCharArray(), font, ScreenMetrics.fontHeight, 0, ScreenMetrics.screenWidth, 36,
					45 - ScreenMetrics.fontHeight / 2, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 16777215, true, false, 0);
		}
	}

	/**
	 * The fill and the outline share one rounded rectangle that reaches 3 pixels left of and above
	 * x, y and 2 pixels past the right and bottom edges.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w,
			int h) {
		graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		graphics.setColor(3222569);
		graphics.fillRoundRect(x - 3, y - 3, w + 5, h + 5, 8, 8);
		graphics.setColor(7236971);
		graphics.drawRoundRect(x - 3, y - 3, w + 5, h + 5, 8, 8);
	}

	/**
	 * Uses the whole screen as the clip.
	 */
	public static int drawText(Graphics graphics, String s,
			int charsPerLine, int align, int x, int y, int lineGap,
			int borderColor, boolean centered, int textColor) {
		return drawTextLinesClipped(graphics, s, charsPerLine, align, x, y,
				lineGap, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, borderColor, centered, textColor);
	}

	/**
	 * Splits s into chunks of charsPerLine characters, one per text line, and returns the line
	 * count. Example: 25 characters at 10 per line give 3 lines of 10, 10 and 5.
	 */
	public static int drawTextLinesClipped(Graphics graphics, String s,
			int charsPerLine, int align, int x, int y, int lineGap,
			int clipX, int clipY, int clipW, int clipH, int borderColor,
			boolean centered, int textColor) {
		graphics.setClip(clipX, clipY, clipW, clipH);
		// The count is always length / charsPerLine + 1, so a length that is an exact multiple
		// ends with an empty last chunk.
		for (int i = 0; i < s.length() / charsPerLine + 1; i++) {
			// A line is skipped when x falls outside the clip horizontally, or when the line lies
			// more than one font height above or below the clip.
			if (x >= clipX
					&& x <= clipX + clipW
					&& y + i * (ScreenMetrics.fontHeight + lineGap) >= clipY - ScreenMetrics.fontHeight
					&& y + i * (ScreenMetrics.fontHeight + lineGap) <= clipY + clipH
							+ ScreenMetrics.fontHeight) {
				if (i < s.length() / charsPerLine) {
					// When centered is true, the chunk is first drawn four times one pixel off in
					// textColor, making an outline under the main pass.
					if (centered) {
						graphics.setColor(textColor);
						graphics.drawSubstring(s, i * charsPerLine,
								charsPerLine, x - 1, y + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								charsPerLine, x + 1, y + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								charsPerLine, x, y - 1 + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								charsPerLine, x, y + 1 + i
										* (ScreenMetrics.fontHeight + lineGap), align);
					}
					// The main pass is drawn in place in borderColor.
					graphics.setColor(borderColor);
					graphics.drawSubstring(s, i * charsPerLine,
							charsPerLine, x, y + i
									* (ScreenMetrics.fontHeight + lineGap), align);
				} else {
					// The last chunk takes whatever characters remain.
					if (centered) {
						graphics.setColor(textColor);
						graphics.drawSubstring(s, i * charsPerLine,
								s.length() - i * charsPerLine, x - 1, y + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								s.length() - i * charsPerLine, x + 1, y + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								s.length() - i * charsPerLine, x, y - 1 + i
										* (ScreenMetrics.fontHeight + lineGap), align);
						graphics.drawSubstring(s, i * charsPerLine,
								s.length() - i * charsPerLine, x, y + 1 + i
										* (ScreenMetrics.fontHeight + lineGap), align);
					}
					graphics.setColor(borderColor);
					graphics.drawSubstring(s, i * charsPerLine, s
							.length()
							- i * charsPerLine, x, y + i
							* (ScreenMetrics.fontHeight + lineGap), align);
				}
			}
		}
		return s.length() / charsPerLine + 1;
	}

	/**
	 * Uses the whole screen as the clip.
	 */
	public static int drawWrappedText(Graphics graphics, String s, int maxW,
			int align, int x, int y, int lineGap, int borderColor,
			boolean centered, int textColor) {
		return drawLinesByCharClipped(graphics, s, maxW, align, x, y, lineGap,
				0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, borderColor, centered, textColor);
	}

	/**
	 * Wraps s by pixel width rather than by character count and draws only the lines that overlap
	 * the clip vertically. Returns the number of lines produced.
	 */
	public static int drawLinesByCharClipped(Graphics graphics, String s,
			int maxW, int align, int x, int y, int lineGap, int clipX,
			int clipY, int clipW, int clipH, int borderColor,
			boolean centered, int textColor) {
		// The line limit in pixels is maxW times chineseCharWidth.
		int border = maxW * ScreenMetrics.chineseCharWidth;
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		int n6 = font.stringWidth(s) / border + 1;
		int n7 = 0;
		StringBuffer sb = new StringBuffer();
		graphics.setClip(clipX, clipY, clipW, clipH);
		while (n3 < s.length()) {
			char ch = s.charAt(n3++);
			// '$' forces a line break
			if (ch == '$') {
				// Flushes even an empty buffer, so "$$" leaves a blank line.
				if ((y + n5 + ScreenMetrics.fontHeight > clipY)
						&& (y + n5 < clipY + clipH)) {
					if (centered) {
						graphics.setColor(textColor);
						graphics.drawString(sb.toString(), x - 1, y + n5, align);
						graphics.drawString(sb.toString(), x + 1, y + n5, align);
						graphics.drawString(sb.toString(), x, y - 1 + n5, align);
						graphics.drawString(sb.toString(), x, y + 1 + n5, align);
					}
					graphics.setColor(borderColor);
					graphics.drawString(sb.toString(), x, y + n5, align);
				}
				sb.delete(0, sb.length());
				n4 = 0;
				n5 += ScreenMetrics.fontHeight + lineGap;
				n7++;
				n6++;
			} else {
				n4 += font.charWidth(ch);
				sb.append(ch);
				// Example: with a limit of 120 and 12-pixel characters, the 10th character brings
				// the width to 120, so the else below ends that line with 10 characters.
				if (n4 < border) {
					// At the end of the string, a partial line is drawn here. A line that filled
					// up on its last character was already drawn by the else.
					if (n3 == s.length()) {
						if ((y + n5 + ScreenMetrics.fontHeight > clipY)
								&& (y + n5 < clipY + clipH)) {
							if (centered) {
								graphics.setColor(textColor);
								graphics.drawString(sb.toString(), x - 1,
										y + n5, align);
								graphics.drawString(sb.toString(), x + 1,
										y + n5, align);
								graphics.drawString(sb.toString(), x, y - 1
										+ n5, align);
								graphics.drawString(sb.toString(), x, y + 1
										+ n5, align);
							}
							graphics.setColor(borderColor);
							graphics.drawString(sb.toString(), x, y + n5, align);
						}
						sb.delete(0, sb.length());
						n7++;
					}
				} else {
					// The character that reached the limit stays on the line being drawn, so a
					// line can exceed the limit by part of one character.
					if ((y + n5 + ScreenMetrics.fontHeight > clipY)
							&& (y + n5 < clipY + clipH)) {
						if (centered) {
							graphics.setColor(textColor);
							graphics.drawString(sb.toString(), x - 1, y + n5,
									align);
							graphics.drawString(sb.toString(), x + 1, y + n5,
									align);
							graphics.drawString(sb.toString(), x, y - 1 + n5,
									align);
							graphics.drawString(sb.toString(), x, y + 1 + n5,
									align);
						}
						graphics.setColor(borderColor);
						graphics.drawString(sb.toString(), x, y + n5, align);
					}
					sb.delete(0, sb.length());
					n4 = 0;
					n5 += ScreenMetrics.fontHeight + lineGap;
					n7++;
				}
			}
		}
		// An empty string runs no loop and returns 0.
		return n7;
	}

	/**
	 * Keeps one record, a single boolean, in its own store, which is created on first save.
	 */
	public static void saveSystemRecord() {
		RecordStore rs = null;
		ByteArrayOutputStream bo = null;
		DataOutputStream od = null;
		try {
			rs = RecordStore.openRecordStore("SystemKuafu2", true);
			bo = new ByteArrayOutputStream();
			od = new DataOutputStream(bo);

			od.writeBoolean(true);

			byte[] arrayOfByte = bo.toByteArray();
			// A new store gives the first added record the ID 1, so later saves overwrite record
			// 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(arrayOfByte, 0, arrayOfByte.length);
			} else
				rs.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
		} catch (RecordStoreNotOpenException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		} finally {
			if (od != null)
				try {
					od.close();
				} catch (IOException e) {
				}
			if (bo != null)
				try {
					bo.close();
				} catch (IOException e) {
				}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}

	/**
	 * Reads the boolean and discards it. If the store does not exist yet, opening it throws, and
	 * the error is printed and ignored.
	 */
	public static void loadSystemRecord() {
		RecordStore rs = null;
		ByteArrayInputStream bi = null;
		DataInputStream is = null;
		try {
			rs = RecordStore.openRecordStore("SystemKuafu2", false);

			byte[] arrayOfByte = rs.getRecord(1);

			bi = new ByteArrayInputStream(arrayOfByte);
			is = new DataInputStream(bi);

			is.readBoolean();
		} catch (IOException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (bi != null)
				try {
					bi.close();
				} catch (IOException e) {
				}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}

	/**
	 * Needs every entry of teams and inventory to exist. Any record store or I/O failure is
	 * printed, and the slot keeps its previous contents.
	 */
	public static void saveGameRecord(byte slot) {
		RecordStore rs = null;
		ByteArrayOutputStream bo = null;
		DataOutputStream od = null;
		try {
			// Each slot has its own store, named by appending the slot number. The write order
			// here is the file format that loadGameRecord and loadSlotPreview read back field by
			// field. Adding or moving a field means changing all three methods in step.
			rs = RecordStore.openRecordStore("GameKuafu2" + slot, true);
			bo = new ByteArrayOutputStream();
			od = new DataOutputStream(bo);

			od.writeByte(storyStep);

			od.writeByte(tutorialStep);

			od.writeByte(TileMap.mapId);

			od.writeByte(StageScene.tacticLevel);

			od.writeInt(teams[0].tileX);

			od.writeInt(teams[0].tileY);

			// This per-member header (type, second skill cost, active flag) is what loadSlotPreview
			// reads for the slot preview without loading full members.
			for (int i = 0; i < teams.length; i++) {
				// The header fields are actually the level, the kind of the equipment in slot 1,
				// and the active flag, in that order.
				od.writeByte(teams[i].level);
				od.writeByte(teams[i].equipment[1].kind);

				od.writeBoolean(teams[i].active);
			}

			// Full member data follows the headers for all members.
			for (int i = 0; i < teams.length; i++) {
				teams[i].save(od);
			}

			od.writeInt(gold);

			od.writeBoolean(talk19Seen);
			od.writeBoolean(talk20Seen);

			od.writeInt(townFlags.getValue());

			for (int i = 0; i < inventory.length; i++) {
				inventory[i].writeTo(od);
			}

			byte[] arrayOfByte = bo.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(arrayOfByte, 0, arrayOfByte.length);
			} else
				rs.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
		} catch (RecordStoreNotOpenException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		} finally {
			if (od != null)
				try {
					od.close();
				} catch (IOException e) {
				}
			if (bo != null)
				try {
					bo.close();
				} catch (IOException e) {
				}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException localRecordStoreException2) {
				}
		}
	}

	/**
	 * Loads into the three team members already built in teams and into inventory, so both must
	 * exist first. If a read fails partway, fields read before it keep their new values.
	 */
	public static void loadGameRecord(byte slot) {
		RecordStore rs = null;
		ByteArrayInputStream bi = null;
		DataInputStream is = null;
		try {
			rs = RecordStore.openRecordStore("GameKuafu2" + slot, false);

			byte[] arrayOfByte = rs.getRecord(1);

			bi = new ByteArrayInputStream(arrayOfByte);
			is = new DataInputStream(bi);

			storyStep = is.readByte();

			tutorialStep = is.readByte();

			TileMap.mapId = is.readByte();

			StageScene.tacticLevel = is.readByte();

			// The saved position goes to playerTileX and playerTileY, not back into teams[0].
			playerTileX = is.readInt();
			playerTileY = is.readInt();

			// Skips the three member headers that loadSlotPreview uses, to reach the full member
			// data.
			for (int i = 0; i < 3; i++) {
				is.readByte();
				is.readByte();

				is.readBoolean();
			}

			for (int i = 0; i < 3; i++) {
				teams[i].load(is);
			}

			gold = is.readInt();

			talk19Seen = is.readBoolean();
			talk20Seen = is.readBoolean();

			townFlags = new InputState(is.readInt());

			// Items are rebuilt from the stream, so inventory must already be sized to the saved
			// count.
			for (int i = 0; i < inventory.length; i++) {
				inventory[i] = new Item(is);
			}
		} catch (IOException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (bi != null)
				try {
					bi.close();
				} catch (IOException e) {
				}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}

	/**
	 * Fills MainMenu.slotData[slot] from the start of a save: entry 0 is the map ID, followed by
	 * three entries per member. A missing slot leaves the row unchanged.
	 */
	public static void loadSlotPreview(byte slot) {
		RecordStore rs = null;
		ByteArrayInputStream bi = null;
		DataInputStream is = null;
		try {
			rs = RecordStore.openRecordStore("GameKuafu2" + slot, false);

			byte[] arrayOfByte = rs.getRecord(1);

			bi = new ByteArrayInputStream(arrayOfByte);
			is = new DataInputStream(bi);

			// Fields this preview does not need are still read, to keep the stream in step with
			// the write order.
			is.readByte();

			is.readByte();

			MainMenu.slotData[slot][0] = is.readByte();

			is.readByte();

			is.readInt();
			is.readInt();

			for (int i = 0; i < 3; i++) {
				// Member i fills entries 1 + 3i to 3 + 3i: level, equipment kind, then 1 or 0 for
				// active. Member 2 uses entries 7 to 9, so each row needs at least 10 entries.
				MainMenu.slotData[slot][1 + i * 3] = is.readByte();
				MainMenu.slotData[slot][1 + i * 3 + 1] = is.readByte();

				MainMenu.slotData[slot][1 + i * 3 + 2] = (byte) (is.readBoolean() ? 1
						: 0);
			}
		} catch (IOException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (bi != null)
				try {
					bi.close();
				} catch (IOException e) {
				}
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}
}
