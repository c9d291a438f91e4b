/*
 * Carries the game from one scene to another across several frames, all in static state. A start
 * method stores the leaving scene id, the entering scene type and their arguments, sets
 * GameCanvasMain.currentScreen to 1 and moves to phase 1. Each frame the caller runs update and
 * then render. In phase 1 the band grows over the old scene. In phase 2 the old scene is unloaded
 * and the new one entered inside a single update call, while a background thread only watches the
 * clock. finishLoading moves to phase 3, where the band shrinks over the new scene until
 * currentScreen takes the new scene's value.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drives a scene change in three phases. The scene passed as fromScene is the one closed and
 * unloaded, and toScene is the one entered. While currentScreen is 1, new requests are ignored.
 */
public class SceneManager implements Runnable {
    /**
     * The Runnable handed to the clock-watching thread. initLoading replaces it for each
     * transition.
     */
    public static SceneManager instance;
    public static int sceneId;
    public static int sceneType;
    /**
     * Height in pixels of the black band. slideStep is a sixth of the screen height. On a
     * 320-pixel screen the step is 53, so the band first passes 320 on the seventh phase-1 update
     * (371) and phase 2 begins.
     */
    private static int slideHeight;
    private static byte slideStep;
    public static byte phase;
    /**
     * Counts forced repaints up to 10. While loading, it also picks the loading frame.
     */
    private static int repaintCount = 0;
    private static boolean loadFinished;
    public static int sceneArg1;
    private static byte sceneArg2;
    private static byte sceneArg3;
    /**
     * argX and argY both -1 make enterScene enter the stage at a marker (sceneArg3) instead of at
     * a position.
     */
    public static byte argX;
    public static byte argY;
    private static String[] tips;
    private static int tipIndex;
    private static String tipText;
    private static long startMillis;
    private static long elapsedMillis;
    private static Animation loadingAnim;

    public SceneManager() {
        instance = this;
    }

    /**
     * Resets the band, counters and load flag for a new transition. The tip list and loading
     * animation are loaded once and kept across transitions, while a new tip is drawn from
     * randomInRange(0, tips.length - 1) each time.
     */
    public static void initLoading() {
        instance = new SceneManager();
        phase = 0;
        slideHeight = 0;
        slideStep = (byte) (ScreenMetrics.screenHeight / 6);
        repaintCount = 0;
        loadFinished = false;
        if (tips == null) {
            tips = GameCanvasMain.tacticInfo.getStringArray("tips");
        }
        tipIndex = GameCanvasMain.randomInRange(0, tips.length - 1);
        tipText = tips[tipIndex];
        if (loadingAnim == null) {
            loadingAnim = new Animation("loading.ani");
        }
        startMillis = System.currentTimeMillis();
    }

    /**
     * sceneArg3, argX and argY are not cleared here, so the next transition sees their old values
     * unless its start method sets them.
     */
    public static void resetPhase() {
        phase = 0;
        sceneArg1 = 0;
        sceneArg2 = 0;
    }

    /**
     * Unlike the other start methods, this one leaves argX and argY as they were, and enterScene
     * still reads them for scene types 5 to 9.
     */
    public static void startScene(int fromScene, byte arg1, int toScene, byte arg2) {
        if (GameCanvasMain.currentScreen != 1) {
            GameCanvasMain.currentScreen = 1;
            initLoading();
            sceneId = fromScene;
            sceneArg1 = arg1;
            sceneType = toScene;
            sceneArg2 = arg2;
            phase = 1;
        }
    }

    /**
     * Setting both coordinates to -1 selects the marker branch of enterScene for scene type 7.
     */
    public static void startSceneAtMarker(int fromScene, byte arg1, int toScene, byte arg2, byte arg3) {
        if (GameCanvasMain.currentScreen != 1) {
            sceneArg3 = arg3;
            argX = -1;
            argY = -1;
            GameCanvasMain.currentScreen = 1;
            initLoading();
            sceneId = fromScene;
            sceneArg1 = arg1;
            sceneType = toScene;
            sceneArg2 = arg2;
            phase = 1;
        }
    }

    /**
     * x and y are narrowed to bytes, so values outside -128..127 wrap. Passing -1 for both would
     * pick the marker path, as startSceneAtMarker does.
     */
    public static void startSceneTimed(int fromScene, byte arg1, int toScene, byte arg2, int x, int y) {
        if (GameCanvasMain.currentScreen != 1) {
            argX = (byte) x;
            argY = (byte) y;
            GameCanvasMain.currentScreen = 1;
            initLoading();
            sceneId = fromScene;
            sceneArg1 = arg1;
            sceneType = toScene;
            sceneArg2 = arg2;
            phase = 1;
        }
    }

    // Phase 1 closes a black band over the old scene, phase 2 loads, phase 3 opens it over the new scene.
    public static void render(Graphics g) {
        switch (phase) {
        case 1:
            renderScene(sceneId, g);
            renderSlide(g);
            break;
        case 2:
            renderLoadingAnim(g);
            break;
        case 3:
            renderScene(sceneType, g);
            renderSlide(g);
            break;
        }
    }

    /**
     * The screen is always filled black. For scene type 3 nothing else is drawn.
     */
    private static void renderLoadingAnim(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (sceneType != 3) {
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            if (loadingAnim != null) {
                loadingAnim.drawAt(g, null, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2);
                // The frame follows repaintCount but stops at 7. After 9 forced repaints, frame 7
                // is still shown.
                int frame = repaintCount;
                if (frame > 7) {
                    frame = 7;
                }
                loadingAnim.posX = (short) (ScreenMetrics.screenWidth / 2);
                loadingAnim.posY = (short) (ScreenMetrics.screenHeight / 2);
                loadingAnim.drawFrame(g, null, frame);
            }
            // The wrap width counts Chinese characters: a 240-pixel screen with 12-pixel
            // characters gives 240 / 12 - 2 = 18 per line. The tip is centred at three quarters of
            // the screen height in white (16777215 is 0xFFFFFF).
            GameCanvasMain.drawWrappedText(g, tipText, ScreenMetrics.screenWidth / ScreenMetrics.chineseCharWidth - 2, 17, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight * 3 / 4, 0, 16777215, false, 0);
        }
    }

    /**
     * Ids without a case, including 1 and 3, paint nothing beneath the band.
     */
    private static void renderScene(int id, Graphics g) {
        switch (id) {
        case 7:
            StageScene.paint(g);
            return;
        case 2:
            MainMenu.paint(g);
            return;
        case 5:
            BattleController.paint(g);
            return;
        case 6:
            StatusScreen.paint(g);
            return;
        case 4:
            StoryRollScreen.paint(g);
            return;
        case 0:
            SplashScreen.getInstance().paint(g);
            return;
        case 9:
            SocketingPanel.draw(g);
            return;
        case 8:
            ShopScreen.paint(g);
            return;
        default:
            return;
        }
    }

    private static void renderSlide(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        // The band is centred vertically, with its top at screenHeight / 2 - slideHeight / 2. Once
        // slideHeight exceeds the screen height, it covers everything.
        if (slideHeight > 0) {
            g.setColor(0);
            g.fillRect(0, ScreenMetrics.screenHeight / 2 - slideHeight / 2, ScreenMetrics.screenWidth, slideHeight);
        }
    }

    public static void update() {
        switch (phase) {
        case 1:
            updateScene(sceneId);
            slideHeight += slideStep;
            if (slideHeight > ScreenMetrics.screenHeight)
                phase++;
            break;
        case 2:
            // For scene type 3, enterScene does not call finishLoading, so loadFinished stays
            // false and phase stays 2.
            if (!loadFinished) {
                startMillis = System.currentTimeMillis();
                new Thread(instance).start();
                unloadScene();
                enterScene();
            }
            break;
        case 3:
            updateScene(sceneType);
            slideHeight -= slideStep;
            // Reaching zero or below ends the transition. resetPhase then sets phase 0, so neither
            // update nor render acts until the next start method runs.
            if (slideHeight <= 0) {
                // Storing the entered scene in currentScreen also ends the guard in the startScene
                // methods.
                GameCanvasMain.currentScreen = sceneType;
                resetPhase();
            }
            break;
        }
    }

    /**
     * Only the stage scene (7) keeps updating while the band moves. Every other scene stays still
     * beneath it.
     */
    private static void updateScene(int id) {
        switch (id) {
        case 7:
            StageScene.update();
            return;
        default:
            return;
        }
    }

    /**
     * Chooses by sceneId, the scene being left. Scene 9 has no case here. System.gc runs after
     * every unload.
     */
    private static void unloadScene() {
        switch (sceneId) {
        case 7:
            StageScene.releaseStage();
            break;
        case 2:
            MainMenu.unload();
            break;
        case 5:
            BattleController.dispose();
            break;
        case 6:
            StatusScreen.unload();
            break;
        case 4:
            StoryRollScreen.release();
            break;
        case 0:
            SplashScreen.getInstance().unload();
            break;
        case 8:
            ShopScreen.close();
            break;
        }
        System.gc();
    }

    /**
     * Chooses by sceneType, the scene being entered. The story roll and main menu receive sceneId
     * so they know which scene was left.
     */
    private static void enterScene() {
        switch (sceneType) {
        case 7:
            if (argX == -1 && argY == -1)
                StageScene.enterStage(sceneArg2, sceneArg3);
            else
                StageScene.enterStage(sceneArg2, argX, argY);
            break;
        case 4:
            StoryRollScreen.enter(sceneId);
            break;
        case 5:
            BattleController.enter(argX, argY);
            break;
        case 2:
            MainMenu.enter(sceneId);
            break;
        case 6:
            StatusScreen.open(sceneArg1, argX, argY);
            break;
        case 8:
            ShopScreen.open(sceneArg1, argX, argY);
            break;
        case 9:
            SocketingPanel.open(sceneArg1, argX, argY);
            break;
        case 3:
            gameMIDlet.exitRequested = true;
            break;
        }
        if (sceneType != 3)
            finishLoading();
    }

    /**
     * Each call forces a synchronous repaint until 10 have been made. The count also advances the
     * loading frame.
     */
    public static void tickRepaint() {
        if (repaintCount < 10) {
            repaintCount++;
            GameCanvasMain.instance.repaint();
            GameCanvasMain.instance.serviceRepaints();
        }
    }

    /**
     * Setting repaintCount to 10 stops further tickRepaint calls. loadFinished ends the watcher
     * thread's loop and the phase-2 work, and phase++ moves from 2 to 3.
     */
    public static void finishLoading() {
        repaintCount = 10;
        GameCanvasMain.instance.repaint();
        GameCanvasMain.instance.serviceRepaints();
        loadFinished = true;
        phase++;
    }

    // Replaces the tip with a wait notice once loading has taken longer than five seconds.
    public void run() {
        boolean timeout = false;
        // The loop never sleeps. It polls until loading finishes or the five seconds pass, so the
        // tip is replaced at most once.
        while (!loadFinished) {
            if (timeout)
                break;
            elapsedMillis = System.currentTimeMillis() - startMillis;
            if (elapsedMillis > 5000L) {
                timeout = true;
                tipText = "\u8bfb\u53d6\u65f6\u95f4\u8f83\u957f$\u8bf7\u7a0d\u7b49,\u8c22\u8c22~";
            }
        }
    }
}
