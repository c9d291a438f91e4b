/*
 * Runs the game's title screen as a state machine: a sound on/off prompt with a bar-and-fade
 * animation, a sliding main menu, and options, help, about, load-slot, new-game-slot and quit
 * screens. screenState picks the screen, and paint, update and processInput each dispatch on it.
 * enter must run before paint or update, because those read the background, cloud images and
 * splash animation that enter creates; unload releases them again. Help and about scrolling read
 * the text end position that the previous paint stored. Picking a slot either builds a fresh party
 * and inventory or loads a saved record, then hands control to SceneManager.startSceneTimed.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu {
    /**
     * Screen dispatched on by paint, update and processInput: 0 sound prompt, 1 main menu, 2
     * options, 3 help, 4 about, 5 load slot, 6 new-game slot with overwrite confirmation, 7 quit.
     */
    public static int screenState = 0;
    /**
     * Read only by the slot screen (state 6): 0 while choosing a slot, 1 while the overwrite
     * confirmation is open.
     */
    private static int subState = 0;
    /**
     * Step of the sound-prompt transition, 0 to 6: the bar widens, grows taller, the text fades
     * in, the screen waits for a key, the text fades out, then the bar shrinks in height and in
     * width. updateTransition advances it one tick at a time.
     */
    private static int animPhase = 0;
    /**
     * Size of the black bar centred on screen during the sound prompt; barHeight rests at 1 rather
     * than 0 when collapsed.
     */
    private static int barWidth = 0;
    private static int barHeight;
    /**
     * Grey level of the prompt text as an RGB int whose three channels move together between 0
     * (black) and 0xFFFFFF (white).
     */
    private static int fadeColor = 0;
    private static CachedImage background;
    private static int helpX;
    private static int helpY;
    private static int helpWidth;
    private static int helpHeight;
    /**
     * helpBaseY is the current top y of the help text and never goes above the unscrolled start in
     * helpMaxBaseY; scrolling down subtracts one line height from it.
     */
    private static int helpBaseY;
    private static int helpMaxBaseY;
    /**
     * Bottom y reached by the help text during the last paint; handleHelpInput compares it to
     * decide whether more text lies below the visible area.
     */
    private static int helpDrawY;
    private static int helpPage;
    private static int helpPageCount;
    private static int aboutX;
    private static int aboutY;
    private static int aboutWidth;
    private static int aboutHeight;
    /**
     * The about fields follow the same base, maximum and drawn-bottom scheme as the help fields.
     */
    private static int aboutBaseY;
    private static int aboutMaxBaseY;
    private static int aboutDrawY;
    public static int menuIndex = 0;
    /**
     * menuTargetY is where the list should rest and menuScrollY is where it is drawn now;
     * scrollMenu eases the second toward the first on each update, which makes the list slide.
     */
    private static int menuTargetY;
    private static int menuScrollY;
    /**
     * Resting y of the selected menu entry. Each move changes menuIndex by one and menuTargetY by
     * one row the opposite way, so the selected row's target stays here. For a 320-pixel-high
     * screen with a 16-pixel font this is 320 - 4 - 2 * 14 = 288.
     */
    private static final int menuBottomY = ScreenMetrics.screenHeight - 4 - 2 * (ScreenMetrics.fontHeight - 2);
    private static final int titleX = ScreenMetrics.screenWidth / 2 - 49;
    private static final int titleY = ScreenMetrics.screenHeight / 2 - 55;
    private static final int iconX = ScreenMetrics.screenWidth / 2 - 15;
    private static final int subtitleY = titleY + 8;
    /**
     * slotIndex wraps over the three slots 0 to 2; confirmIndex is clamped to 0 (overwrite) or 1
     * (cancel) with no wrap; optionIndex wraps over optionCount.
     */
    private static byte slotIndex;
    private static byte confirmIndex;
    private static byte optionIndex;
    private static byte optionCount;
    public static MidiPlayer bgm;
    /**
     * One row per save slot; enter calls GameCanvasMain.loadSlotPreview once per row. Byte 0
     * selects the map name key and byte 1, when positive, marks a used slot and is printed after
     * that name.
     */
    public static byte[][] slotData = new byte[3][10];
    private static CachedImage[] slotImages = new CachedImage[3];
    private static CachedImage overlayImage;
    private static Animation splashAnim;
    private static CachedImage[] cloudImages;
    /**
     * Starting x,y of each cloud, copied into cloudPositions on the first enter. Even rows use
     * cloud0.png and odd rows use cloud1.png.
     */
    private static final int[][] cloudSeeds = {
        {-20, 138}, {88, 180}, {0, 76}, {97, 257}, {-30, 180}, {55, 92}
    };
    private static int[][] cloudPositions;
    /**
     * update reads index 1 as the leftward stop: an odd cloud keeps moving only while its x is
     * above -326.
     */
    private static final int[] cloudLimits = {238, 326};
    /**
     * 0 shows the exit confirmation and 1 the screen that follows it; paintQuit loads quitImages
     * lazily on first use.
     */
    private static byte quitState;
    private static CachedImage[] quitImages;

    private MainMenu() {}

    /**
     * Every value of state takes the default branch, so entering always goes straight to the main
     * menu (screenState 1) with entry 1 selected and skips the sound prompt. Clouds and the splash
     * animation are created only while their fields are null, so cloud positions carry over from
     * one entry to the next.
     */
    public static void enter(int state) {
        background = CachedImage.load("/menuBG.png", true);
        SceneManager.tickRepaint();
        // Both values start equal, so the list appears already settled and does not slide in.
        menuTargetY = menuBottomY;
        menuScrollY = menuBottomY;
        if (cloudImages == null) {
            cloudImages = new CachedImage[cloudSeeds.length];
            cloudPositions = new int[cloudSeeds.length][2];
            for (int i = 0; i < cloudImages.length; i++) {
                cloudImages[i] = CachedImage.load(
                        new StringBuffer().append("/cloud").append(i % 2).append(".png").toString(), true);
                cloudPositions[i][0] = cloudSeeds[i][0];
                cloudPositions[i][1] = cloudSeeds[i][1];
            }
        }
        if (splashAnim == null) {
            splashAnim = new Animation("/ying.ani");
            splashAnim.setSequence(0);
        }
        SceneManager.tickRepaint();
        switch (state) {
            default:
                screenState = 1;
                if (GameCanvasMain.soundEnabled) {
                    bgm = new MidiPlayer("/menuBGM.mid", "audio/midi", true, true);
                    bgm.play();
                }
                // Requests a preview for each slot so that paintSlots can label used and empty
                // slots.
                for (byte slot = 0; slot < slotData.length; slot++) {
                    GameCanvasMain.loadSlotPreview(slot);
                    SceneManager.tickRepaint();
                }
                animPhase = 0;
                barWidth = 0;
                barHeight = 1;
                fadeColor = 0;
                menuIndex = 1;
                SceneManager.tickRepaint();
                // The help area is the screen less 8-pixel side margins. For 240x320 it is 224
                // wide and 320 - 58 = 262 tall, starting at y 60.
                helpWidth = ScreenMetrics.screenWidth - 16;
                helpHeight = ScreenMetrics.screenHeight - 16 - 12 - 30;
                helpX = ScreenMetrics.screenWidth / 2 - helpWidth / 2;
                helpY = 60;
                // The unscrolled text start sits two text lines plus 2 pixels below the area top.
                // With a 16-pixel font this is 60 + 34 = 94.
                helpMaxBaseY = helpY + ScreenMetrics.fontHeight * 2 + 2;
                helpBaseY = helpMaxBaseY;
                // handleHelpInput keeps helpPage between 0 and this count minus 1.
                helpPageCount = GameCanvasMain.systemInfo.getInt("help.sum");
                optionCount = (byte) GameCanvasMain.systemInfo.getInt("menuRes.optionSum");
                aboutWidth = ScreenMetrics.screenWidth - 16;
                aboutHeight = ScreenMetrics.screenHeight - 16 - 12;
                aboutX = ScreenMetrics.screenWidth / 2 - aboutWidth / 2;
                // The about area is centred vertically, whereas the help area uses a fixed y of
                // 60.
                aboutY = ScreenMetrics.screenHeight / 2 - aboutHeight / 2;
                aboutMaxBaseY = aboutY + ScreenMetrics.fontHeight * 2 + 2;
                aboutBaseY = aboutMaxBaseY;
                // Particles run only when this flag is set; paint and update check the same flag
                // before drawing or advancing them.
                if (ScreenMetrics.particlesOn) {
                    ParticleEffect.start(5, 100, true, false, 0, 0,
                            ScreenMetrics.screenWidth * 2, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                }
                SceneManager.tickRepaint();
                // The story text is loaded only once and then kept in GameCanvasMain across later
                // entries.
                if (GameCanvasMain.talkInfo == null) {
                    GameCanvasMain.talkInfo = new InfoFile("/story.txt");
                }
                SceneManager.tickRepaint();
                return;
        }
    }

    /**
     * The music is stopped only when sound is on; this relies on bgm having been created
     * whenever soundEnabled is true.
     */
    public static void unload() {
        ParticleEffect.reset();
        background = CachedImage.releaseImage(background);
        for (int i = 0; i < slotImages.length; i++) {
            slotImages[i] = CachedImage.releaseImage(slotImages[i]);
        }
        overlayImage = CachedImage.releaseImage(overlayImage);
        if (GameCanvasMain.soundEnabled) {
            bgm.stop();
            bgm = null;
        }
        for (int i = 0; i < cloudImages.length; i++) {
            cloudImages[i] = CachedImage.releaseImage(cloudImages[i]);
        }
        splashAnim = Animation.release(splashAnim);
    }

    /**
     * Draws from back to front: a black fill, the background centred (anchor 3 centres on both
     * axes), the splash animation at (205, 20), the clouds, the particles, and last the view for
     * screenState on top.
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.drawImage(background.getImage(), ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3);
        splashAnim.drawAt(g, null, 205, 20);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        for (int i = 0; i < cloudSeeds.length; i++) {
            cloudImages[i].drawAt(g, cloudPositions[i][0], cloudPositions[i][1], 0);
        }
        if (ScreenMetrics.particlesOn) {
            ParticleEffect.paint(g);
        }
        switch (screenState) {
            case 0:
                paintSound(g);
                break;
            case 1:
                paintMenu(g);
                break;
            case 2:
                paintOptions(g);
                break;
            case 3:
                paintHelp(g);
                break;
            case 4:
                paintAbout(g);
                break;
            case 5:
                paintLoad(g);
                break;
            case 6:
                paintSave(g);
                break;
            case 7:
                paintQuit(g);
            default:
                break;
        }
    }

    /**
     * Clears to black, then draws either the centred confirmation text (quitState 0) or the exit
     * image top-centred at y 50 (quitState 1), each with its own soft-key icons. The line image
     * always goes at the bottom.
     */
    private static void paintQuit(Graphics g) {
        if (quitImages == null) {
            quitImages = new CachedImage[4];
        }
        if (quitImages[0] == null) {
            quitImages[0] = CachedImage.load("/quitIcon0.png", true);
        }
        if (quitImages[1] == null) {
            quitImages[1] = CachedImage.load("/quitIcon.png", true);
        }
        if (quitImages[2] == null) {
            quitImages[2] = CachedImage.load("/soundLine.png", true);
        }
        if (quitImages[3] == null) {
            quitImages[3] = CachedImage.load("/quit.png", true);
        }
        int imgY;
        int imgX;
        int i;
        String txt;
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        switch (quitState) {
            case 0:
                {
                    txt = "\u786e\u8ba4\u9000\u51fa";
                    // Centres the text horizontally with half the screen width minus half the
                    // string width. The y value puts the text's middle on the screen centre line.
                    i = ScreenMetrics.screenWidth / 2 - GameCanvasMain.font.stringWidth(txt) / 2;
                    Draw.drawText(g, txt, GameCanvasMain.font, ScreenMetrics.fontHeight,
                            i, ScreenMetrics.screenHeight / 2 - ScreenMetrics.fontHeight / 2, 16777215);
                    SplashScreen.getInstance().drawLeftIcon(g, quitImages[0]);
                    SplashScreen.getInstance().drawRightIcon(g, quitImages[0]);
                    break;
                }
            case 1:
                {
                    imgX = 0;
                    imgY = 50;
                    g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                    g.drawImage(quitImages[3].getImage(),
                            ScreenMetrics.screenWidth / 2, imgY, 17);
                    SplashScreen.getInstance().drawLeftIcon(g, quitImages[1]);
                    SplashScreen.getInstance().drawRightIcon(g, quitImages[1]);
                    break;
                }
            default:
                break;
        }
        // Anchor 33 is BOTTOM|HCENTER, so the line image's bottom edge sits 4 pixels plus one icon
        // height above the screen bottom.
        imgY = ScreenMetrics.screenHeight - 1 - quitImages[0].getImage().getHeight() - 3;
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.drawImage(quitImages[2].getImage(), ScreenMetrics.screenWidth / 2, imgY, 33);
    }

    /**
     * Builds a single entry from the option0 label, a space, the on or off string for the current
     * sound setting and a closing bracket, and passes optionIndex as the selection.
     */
    public static void paintOptions(Graphics g) {
        GameCanvasMain.drawFrame(g, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "\u6e38\u620f\u9009\u9879");
        String soundLabel;
        if (GameCanvasMain.soundEnabled) {
            soundLabel = GameCanvasMain.systemInfo.getString("MenuRes.on");
        } else {
            soundLabel = GameCanvasMain.systemInfo.getString("MenuRes.off");
        }
        StatusScreen.drawOptionList(g, new String[]{
            new StringBuffer().append(GameCanvasMain.systemInfo.getString("menuRes.option0")).append(" ").append(soundLabel).append("]").toString()
        }, new boolean[]{true}, optionIndex, screenState, 2, true);
        GameCanvasMain.drawRightSoftKey(g);
    }

    /**
     * Redraws the help text from helpBaseY on each frame, clipped to the help area. It wraps at
     * helpWidth / chineseCharWidth - 1 characters per line, which is 224 / 16 - 1 = 13 on a
     * 240-wide screen with 16-pixel characters.
     */
    public static void paintHelp(Graphics g) {
        GameCanvasMain.drawFrame(g, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "\u6e38\u620f\u5e2e\u52a9");
        helpDrawY = helpBaseY;
        int linesDrawn = GameCanvasMain.drawLinesByCharClipped(g, GameCanvasMain.systemInfo.getString("help.txt"),
                helpWidth / ScreenMetrics.chineseCharWidth - 1, 0, helpX + 1, helpDrawY, 1,
                helpX, helpY, helpWidth, helpHeight, 16777215, false, 0);
        // Records the text bottom as one line of fontHeight + 1 pixels per drawn line plus one
        // more. For example, 20 lines with a 16-pixel font add 17 * 21 = 357 to the start y.
        helpDrawY += (ScreenMetrics.fontHeight + 1) * (1 + linesDrawn);
        GameCanvasMain.drawRightSoftKey(g);
    }

    /**
     * Uses the same draw-and-record scheme as paintHelp, with the about.1 text and the about area.
     */
    private static void paintAbout(Graphics g) {
        GameCanvasMain.drawFrame(g, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "\u5173\u4e8e\u6211\u4eec");
        aboutDrawY = aboutBaseY;
        int lines = GameCanvasMain.drawLinesByCharClipped(g, GameCanvasMain.systemInfo.getString("about.1"),
                aboutWidth / ScreenMetrics.chineseCharWidth - 1, 0, aboutX + 1, aboutDrawY, 1,
                aboutX, aboutY, aboutWidth, aboutHeight, 16777215, false, 0);
        aboutDrawY += (ScreenMetrics.fontHeight + 1) * (1 + lines);
        GameCanvasMain.drawRightSoftKey(g);
    }

    private static void paintSlots(Graphics g, int backState) {
        GameCanvasMain.drawFrame(g, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, "\u9009\u62e9\u4e00\u4e2a\u5b58\u6863\u4f4d");
        String[] labels = new String[3];
        boolean[] enabled = new boolean[3];
        for (int i = 0; i < labels.length; i++) {
            StringBuffer sb = new StringBuffer();
            // A slot counts as used when byte 1 is positive. A row starting {4, 12} is labelled
            // "[" + the map4.name string + "]12" plus a fixed suffix character and is enabled. An
            // unused slot shows menuRes.noData and is disabled.
            if (slotData[i][1] > 0) {
                sb.append('[');
                sb.append(GameCanvasMain.tacticInfo.getString(new StringBuffer().append("map").append(slotData[i][0]).append(".name").toString()));
                sb.append(']');
                sb.append(slotData[i][1]);
                sb.append('\u7ea7');
                labels[i] = sb.toString();
                enabled[i] = true;
            } else {
                sb.append(GameCanvasMain.systemInfo.getString("menuRes.noData"));
                labels[i] = sb.toString();
                enabled[i] = false;
            }
        }
        // The last argument is true only when GameCanvasMain.currentScreen is 2.
        StatusScreen.drawOptionList(g, labels, enabled, slotIndex, screenState, backState, GameCanvasMain.currentScreen == 2);
    }

    /**
     * The slot list stays drawn underneath while the overwrite confirmation is painted over it.
     */
    private static void paintSave(Graphics g) {
        paintSlots(g, 6);
        switch (subState) {
            case 1:
                paintSaveConfirm(g);
                break;
            default:
                break;
        }
        GameCanvasMain.drawRightSoftKey(g);
    }

    private static void paintSaveConfirm(Graphics g) {
        StatusScreen.drawOptionList(g, new String[]{
            GameCanvasMain.systemInfo.getString("menuRes.reSave"),
            GameCanvasMain.systemInfo.getString("menuRes.cancel")
        }, new boolean[]{true, true}, confirmIndex, subState, 1, GameCanvasMain.currentScreen == 2);
        GameCanvasMain.drawRightSoftKey(g);
    }

    private static void paintLoad(Graphics g) {
        paintSlots(g, 5);
        GameCanvasMain.drawRightSoftKey(g);
    }

    /**
     * Draws the bar centred on screen. The prompt text shows from fade-in through fade-out (phases
     * 2 to 4), and the soft keys show only in phase 3, the only phase whose keys handleSoundInput
     * acts on.
     */
    private static void paintSound(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(ScreenMetrics.screenWidth / 2 - barWidth / 2,
                ScreenMetrics.screenHeight / 2 - barHeight / 2, barWidth, barHeight);
        if (animPhase >= 2 && animPhase <= 4) {
            GameCanvasMain.drawText(g, GameCanvasMain.systemInfo.getString("MenuRes.soundTxt"), 20, 17,
                    ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2 - ScreenMetrics.fontHeight / 2,
                    1, fadeColor, false, 0);
        }
        if (animPhase == 3) {
            GameCanvasMain.drawLeftSoftKey(g);
            GameCanvasMain.drawRightSoftKey(g);
        }
    }

    /**
     * Paints a 5-pixel black band across the middle of the row where the selected entry rests
     * (menuBottomY + fontHeight / 2 - 3), then draws the entries near the selection.
     */
    private static void paintMenu(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, ScreenMetrics.screenHeight - 4 - 2 * (ScreenMetrics.fontHeight - 2) + ScreenMetrics.fontHeight / 2 - 3,
                ScreenMetrics.screenWidth, 5);
        int defaultColor = 16777215;
        // Draws up to two entries above and below the selected one; entry 3 is shown in red.
        for (int i = -2; i <= 2; i++) {
            int color;
            if (menuIndex + i == 3) {
                color = 16711680;
            } else {
                color = 16777215;
            }
            if (menuIndex + i > 0 && menuIndex + i <= GameCanvasMain.systemInfo.getInt("MenuRes.menu_Sum")) {
                // Entry n is drawn at menuScrollY plus n - 1 rows of fontHeight - 1 pixels. The
                // clip starts one row above the selected entry's resting place and is three rows
                // tall, so once settled it shows the previous, selected and next entries. With
                // menuIndex 3, a 16-pixel font and menuTargetY 288 - 30 = 258, the clip starts at
                // 273 and entry 3 rests at 288.
                GameCanvasMain.drawTextLinesClipped(g, GameCanvasMain.systemInfo.getString(
                        new StringBuffer().append("MenuRes.menu_Txt_").append(menuIndex + i).toString()), 10, 17,
                        ScreenMetrics.screenWidth / 2 + 1,
                        menuScrollY + (i + menuIndex - 1) * (ScreenMetrics.fontHeight - 1),
                        1, 0, menuTargetY + (menuIndex - 2) * (ScreenMetrics.fontHeight - 1),
                        ScreenMetrics.screenWidth, (ScreenMetrics.fontHeight - 1) * 3, color, true, 0);
            }
        }
    }

    /**
     * Moves menuScrollY half of the remaining gap per call, with at least 1 pixel. Going from 80
     * to 100 gives 90, 95, 97, 98, 99, 100. It never overshoots, because each step is at most half
     * the gap or exactly 1.
     */
    private static void scrollMenu() {
        if (menuScrollY < menuTargetY) {
            int step = (menuTargetY - menuScrollY) / 2;
            if (step < 1) {
                step = 1;
            }
            menuScrollY += step;
        }
        if (menuScrollY > menuTargetY) {
            int step = (menuScrollY - menuTargetY) / 2;
            if (step < 1) {
                step = 1;
            }
            menuScrollY -= step;
        }
    }

    /**
     * Phase 3 does nothing here: it waits for handleSoundInput to move to phase 4.
     */
    private static void updateTransition() {
        switch (animPhase) {
            case 0:
                expandBarWidth();
                break;
            case 1:
                expandBarHeight();
                break;
            case 2:
                fadeIn();
                break;
            case 3:
                break;
            case 4:
                fadeOut();
                break;
            case 5:
                collapseBarHeight();
                break;
            case 6:
                collapseBarWidth();
                break;
        }
    }

    /**
     * Adds a quarter of the screen width per tick and clamps at the full width before moving to
     * phase 1. A 240-wide screen takes 60, 120, 180, 240.
     */
    private static void expandBarWidth() {
        barWidth += ScreenMetrics.screenWidth / 4;
        if (barWidth >= ScreenMetrics.screenWidth) {
            barWidth = ScreenMetrics.screenWidth;
            animPhase = 1;
        }
    }

    /**
     * Grows by a quarter of fontHeight + 8 per tick. With a 16-pixel font the step is 6, giving 7,
     * 13, 19, then 25 clamped to 24, and phase 2 follows.
     */
    private static void expandBarHeight() {
        barHeight += (ScreenMetrics.fontHeight + 8) / 4;
        if (barHeight >= ScreenMetrics.fontHeight + 8) {
            barHeight = ScreenMetrics.fontHeight + 8;
            animPhase = 2;
        }
    }

    private static void fadeIn() {
        // 0x444444 per step brightens all three colour channels together
        fadeColor += 4473924;
        // Four steps reach the limit: 0x444444, 0x888888, 0xCCCCCC, then 0x1111110 passes white
        // and is clamped before phase 3 begins.
        if (fadeColor >= 16777215) {
            fadeColor = 16777215;
            animPhase = 3;
        }
    }

    /**
     * Starting from white it gives 0xBBBBBB, 0x777777, 0x333333, then a negative value clamped to
     * 0, after which phase 5 begins.
     */
    private static void fadeOut() {
        fadeColor -= 4473924;
        if (fadeColor <= 0) {
            fadeColor = 0;
            animPhase = 5;
        }
    }

    /**
     * The final phase of the transition: when the width reaches 0 it switches to the main menu.
     * From 240 wide this takes 180, 120, 60, 0.
     */
    private static void collapseBarWidth() {
        barWidth -= ScreenMetrics.screenWidth / 4;
        if (barWidth <= 0) {
            barWidth = 0;
            screenState = 1;
        }
    }

    /**
     * Stops at 1, the same value enter gives barHeight. A 24-pixel bar takes 18, 12, 6, then 0
     * raised to 1, and phase 6 follows.
     */
    private static void collapseBarHeight() {
        barHeight -= (ScreenMetrics.fontHeight + 8) / 4;
        if (barHeight <= 1) {
            barHeight = 1;
            animPhase = 6;
        }
    }

    /**
     * The splash animation and clouds animate on every screen except the sound prompt. The
     * transition or menu scroll then advances by one tick, and particles update when enabled.
     */
    public static void update() {
        if (screenState != 0) {
            splashAnim.tick();
            // If a tick moved the animation off sequence 0, it is set back, so only the first
            // sequence plays.
            if (splashAnim.sequence != 0) {
                splashAnim.setSequence(0);
            }
            // Even clouds drift right, odd clouds drift left
            for (int i = 0; i < cloudPositions.length; i++) {
                // Clouds 0 to 5 move 4, 5, 6, 4, 5, 6 pixels per update. They do not wrap around:
                // an even cloud stops once x reaches screenWidth, and an odd cloud stops at -326
                // or below.
                if (i % 2 == 0) {
                    if (cloudPositions[i][0] < ScreenMetrics.screenWidth) {
                        cloudPositions[i][0] += 4 + i % 3;
                    }
                } else if (cloudPositions[i][0] > -cloudLimits[1]) {
                    cloudPositions[i][0] -= 4 + i % 3;
                }
            }
        }
        switch (screenState) {
            case 0:
                updateTransition();
                break;
            case 1:
                scrollMenu();
                break;
            default:
                break;
        }
        if (ScreenMetrics.particlesOn) {
            ParticleEffect.update();
        }
    }

    /**
     * Passes the frame's key state to the handler for the current screen.
     */
    public static void processInput() {
        switch (screenState) {
            case 0:
                handleSoundInput(GameCanvasMain.keyPressedState);
                break;
            case 1:
                handleMenuInput(GameCanvasMain.keyPressedState);
                break;
            case 2:
                handleOptionsInput(GameCanvasMain.keyPressedState);
                break;
            case 3:
                handleHelpInput(GameCanvasMain.keyPressedState);
                break;
            case 4:
                handleAboutInput(GameCanvasMain.keyPressedState);
                break;
            case 5:
                handleLoadSlotInput(GameCanvasMain.keyPressedState);
                break;
            case 6:
                handleSaveInput(GameCanvasMain.keyPressedState);
                break;
            case 7:
                handleQuitInput(GameCanvasMain.keyPressedState);
            default:
                break;
        }
    }

    /**
     * In quitState 0, key 0 returns to the main menu and key 1 moves on to quitState 1. In
     * quitState 1, key 1 sets the exit flag, while key 0 first asks the MIDlet to open a web page
     * and then sets the exit flag.
     */
    private static void handleQuitInput(InputState input) {
        switch (quitState) {
            case 0:
                if (input.isPressed(0)) {
                    screenState = 1;
                } else if (input.isPressed(1)) {
                    quitState = 1;
                }
                break;
            case 1:
                if (input.isPressed(1)) {
                    gameMIDlet.exitRequested = true;
                } else if (input.isPressed(0)) {
                    gameMIDlet.instance.openUrl("http://games.example");
                    gameMIDlet.exitRequested = true;
                }
            default:
                break;
        }
    }

    /**
     * Keys 3 and 4 wrap optionIndex, so with optionCount 1 both keep it at 0. Key 1 resets the
     * cursor and returns to the main menu.
     */
    public static void handleOptionsInput(InputState input) {
        if (input.isPressed(3)) {
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = (byte) (optionCount - 1);
            }
        } else if (input.isPressed(4)) {
            optionIndex++;
            if (optionIndex > optionCount - 1) {
                optionIndex = 0;
            }
        } else if (input.isPressed(1)) {
            GameCanvasMain.cursor.reset();
            screenState = 1;
            GameCanvasMain.onPause();
        } else if (input.isPressed(2)) {
            // Option 0 toggles sound. Turning it on creates and starts a new player only when
            // currentScreen is 2. Turning it off stops the player only if one exists and is
            // playing, and leaves bgm set.
            switch (optionIndex) {
                case 0:
                    GameCanvasMain.soundEnabled = !GameCanvasMain.soundEnabled;
                    if (GameCanvasMain.soundEnabled) {
                        if (GameCanvasMain.currentScreen == 2) {
                            bgm = new MidiPlayer("/menuBGM.mid", "audio/midi", true, false);
                            bgm.play();
                        }
                    } else if (bgm != null && bgm.playing) {
                        bgm.stop();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Key 3 scrolls back up one line only while below the start. Key 4 scrolls down while the last
     * drawn bottom is past aboutMaxBaseY + aboutHeight - 18. On a 240x320 screen with a 16-pixel
     * font that limit is 48 + 292 - 18 = 322.
     */
    private static void handleAboutInput(InputState input) {
        if (input.isPressed(3)) {
            if (aboutBaseY < aboutMaxBaseY) {
                aboutBaseY += ScreenMetrics.fontHeight + 1;
            }
        } else if (input.isPressed(4)) {
            if (aboutDrawY > aboutMaxBaseY + aboutHeight - 18) {
                aboutBaseY -= ScreenMetrics.fontHeight + 1;
            }
        } else if (input.isPressed(1)) {
            GameCanvasMain.onPause();
            screenState = 1;
            GameCanvasMain.onPause();
        }
    }

    /**
     * Key 3 and key 4 scroll as on the about screen; here the limit is 94 + 262 - 18 = 338 on a
     * 240x320 screen. Keys 5 and 6 change the page within 0 to helpPageCount - 1, and each page
     * change returns the text to its unscrolled start.
     */
    public static void handleHelpInput(InputState input) {
        if (input.isPressed(3)) {
            if (helpBaseY < helpMaxBaseY) {
                helpBaseY += ScreenMetrics.fontHeight + 1;
            }
        } else if (input.isPressed(4)) {
            if (helpDrawY > helpMaxBaseY + helpHeight - 18) {
                helpBaseY -= ScreenMetrics.fontHeight + 1;
            }
        } else if (input.isPressed(5)) {
            if (helpPage > 0) {
                helpPage--;
                helpBaseY = helpMaxBaseY;
            }
        } else if (input.isPressed(6)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
                helpBaseY = helpMaxBaseY;
            }
        } else if (input.isPressed(1)) {
            screenState = 1;
            GameCanvasMain.onPause();
        }
    }

    /**
     * The keys are checked in separate ifs, so every pressed key is handled in the same call.
     * Confirming works only on a used slot, and the record is loaded before the scene starts. The
     * scene is then started with the values in TileMap.mapId and the GameCanvasMain player tile
     * fields as they stand after loadGameRecord.
     */
    private static void handleLoadSlotInput(InputState input) {
        if (input.isPressed(1)) {
            GameCanvasMain.cursor.reset();
            screenState = 1;
            GameCanvasMain.onPause();
        }
        if (input.isPressed(3)) {
            slotIndex--;
            if (slotIndex < 0) {
                slotIndex = 2;
            }
        }
        if (input.isPressed(4)) {
            slotIndex++;
            if (slotIndex > 2) {
                slotIndex = 0;
            }
        }
        if (input.isPressed(2)) {
            if (slotData[slotIndex][1] > 0) {
                GameCanvasMain.onPause();
                GameCanvasMain.cursor.reset();
                GameCanvasMain.saveSlot = slotIndex;
                loadSavedGame();
                SceneManager.startSceneTimed(2, (byte) -1, 7, TileMap.mapId,
                        GameCanvasMain.playerTileX, GameCanvasMain.playerTileY);
            }
        }
    }

    private static void handleSaveInput(InputState input) {
        switch (subState) {
            case 0:
                handleNewGameSlotInput(input);
                break;
            case 1:
                handleSaveConfirmInput(input);
                break;
            default:
                break;
        }
    }

    /**
     * confirmIndex is clamped to 0 or 1. Option 0 overwrites the slot by starting a new game in
     * it. Option 1 or key 1 closes the confirmation and goes back to slot choice.
     */
    private static void handleSaveConfirmInput(InputState input) {
        if (input.isPressed(1)) {
            GameCanvasMain.cursor.reset();
            subState = 0;
        }
        if (input.isPressed(3) && confirmIndex > 0) {
            confirmIndex--;
        }
        if (input.isPressed(4) && confirmIndex < 1) {
            confirmIndex++;
        }
        if (input.isPressed(2)) {
            GameCanvasMain.cursor.reset();
            switch (confirmIndex) {
                case 0:
                    GameCanvasMain.onPause();
                    GameCanvasMain.cursor.reset();
                    beginGame();
                    break;
                case 1:
                    subState = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Confirming an empty slot (byte 1 equal to 0) starts a new game right away. A used slot first
     * opens the overwrite confirmation by setting subState to 1.
     */
    private static void handleNewGameSlotInput(InputState input) {
        if (input.isPressed(1)) {
            GameCanvasMain.cursor.reset();
            GameCanvasMain.onPause();
            screenState = 1;
        }
        if (input.isPressed(3)) {
            slotIndex--;
            if (slotIndex < 0) {
                slotIndex = 2;
            }
        }
        if (input.isPressed(4)) {
            slotIndex++;
            if (slotIndex > 2) {
                slotIndex = 0;
            }
        }
        if (input.isPressed(2)) {
            GameCanvasMain.cursor.reset();
            if (slotData[slotIndex][1] == 0) {
                beginGame();
            } else {
                GameCanvasMain.onPause();
                subState = 1;
            }
        }
    }

    /**
     * Records the chosen slot, builds a fresh party and inventory, and sets storyStep to 1. It
     * then starts the scene with fixed values in the argument positions that handleLoadSlotInput
     * fills from the loaded record.
     */
    private static void beginGame() {
        GameCanvasMain.saveSlot = slotIndex;
        initGameState();
        GameCanvasMain.storyStep = 1;
        SceneManager.startSceneTimed(2, (byte) -1, 7, (byte) 36, 7, 9);
    }

    /**
     * Builds the party in the order Player, Warrior, Mage with ids 0 to 2. initStats runs on all
     * three before initPrologueStats runs on the player. Gold is set to 0 first but ends at 500.
     */
    private static void initGameState() {
        GameCanvasMain.gold = 0;
        GameCanvasMain.eventPhase = 1;
        GameCanvasMain.teams = new Fighter[3];
        GameCanvasMain.teams[0] = new Player((byte) 0);
        GameCanvasMain.teams[1] = new Warrior((byte) 1);
        GameCanvasMain.teams[2] = new Mage((byte) 2);
        GameCanvasMain.townFlags = new InputState();
        for (int i = 0; i < GameCanvasMain.teams.length; i++) {
            GameCanvasMain.teams[i].initStats();
        }
        ((Player) GameCanvasMain.teams[0]).initPrologueStats();
        // Every inventory slot first gets an empty Item, so no entry is left null.
        GameCanvasMain.inventory = new Item[GameCanvasMain.itemCapacity];
        for (int i = 0; i < GameCanvasMain.itemCapacity; i++) {
            GameCanvasMain.inventory[i] = new Item();
        }
        // Slot 0 replaces its empty placeholder with Item(10, 1, false) at enhance level 10.
        GameCanvasMain.inventory[0] = new Item((byte) 10, 1, false);
        GameCanvasMain.inventory[0].setEnhanceLevel(10);
        GameCanvasMain.gold = 500;
    }

    /**
     * Builds the same three-member party, but the inventory array starts with null entries, unlike
     * in initGameState. The record is read for slotIndex, so callers set slotIndex before calling.
     */
    public static void loadSavedGame() {
        GameCanvasMain.teams = new Fighter[3];
        GameCanvasMain.teams[0] = new Player((byte) 0);
        GameCanvasMain.teams[1] = new Warrior((byte) 1);
        GameCanvasMain.teams[2] = new Mage((byte) 2);
        GameCanvasMain.inventory = new Item[GameCanvasMain.itemCapacity];
        GameCanvasMain.loadGameRecord(slotIndex);
    }

    /**
     * menuIndex stays between 1 and 7. Each move shifts menuTargetY one row the opposite way, so
     * the selection rests at menuBottomY. Entries go as follows: 1 to the new-game slot screen, 2
     * to load, 3 opens a web page and stays on the menu, 4 to help, 5 to options, 6 to about, 7 to
     * quit.
     */
    private static void handleMenuInput(InputState input) {
        if (input.isPressed(3) && menuIndex > 1) {
            menuIndex--;
            menuTargetY += ScreenMetrics.fontHeight - 1;
        }
        if (input.isPressed(4) && menuIndex < 7) {
            menuIndex++;
            menuTargetY -= ScreenMetrics.fontHeight - 1;
        }
        if (input.isPressed(2)) {
            switch (menuIndex) {
                case 1:
                    screenState = 6;
                    subState = 0;
                    GameCanvasMain.onResume();
                    break;
                case 2:
                    screenState = 5;
                    GameCanvasMain.onResume();
                    break;
                case 3:
                    gameMIDlet.instance.openUrl("http://games.example");
                    break;
                case 4:
                    screenState = 3;
                    GameCanvasMain.onResume();
                    break;
                case 5:
                    screenState = 2;
                    GameCanvasMain.onResume();
                    break;
                case 6:
                    GameCanvasMain.onResume();
                    screenState = 4;
                    GameCanvasMain.onResume();
                    break;
                case 7:
                    screenState = 7;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only phase 3 reacts to keys. Key 0 enables sound and starts the music, key 1 disables sound.
     * Both start the fade-out (phase 4), and update then finishes the collapse and switches to the
     * main menu.
     */
    private static void handleSoundInput(InputState input) {
        switch (animPhase) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                if (input.isPressed(0)) {
                    GameCanvasMain.soundEnabled = true;
                    bgm = new MidiPlayer("/menuBGM.mid", "audio/midi", true, false);
                    bgm.play();
                    animPhase = 4;
                } else if (input.isPressed(1)) {
                    GameCanvasMain.soundEnabled = false;
                    animPhase = 4;
                }
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
        }
    }
}
