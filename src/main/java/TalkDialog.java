/*
 * Runs a scripted conversation box. start picks a talk type, loads its script and speaker
 * portraits, places the teams and centres the camera. Each frame, update animates the portraits,
 * eases the text scroll and drives the fire effect, render draws them, and handleInput advances
 * the text. All state is static and shared, so one talk runs at a time, and start must come before
 * the other calls because they read the arrays and strings it fills. Once the last part is read,
 * handleInput applies the type's story or tutorial change and may start another scene.
 */
import javax.microedition.lcdui.Graphics;

public class TalkDialog {
    /**
     * Type last passed to start; it selects the fire effect in render and update and the closing
     * action in handleInput.
     */
    public static byte talkType;
    /**
     * Number of script parts, read from the ".sum" entry; partIndex runs from 1 up to this.
     */
    private static int totalSum;
    private static int partIndex;
    private static String text;
    /**
     * Wanted animation sequence for each speaker index, set by loadLine; update sets it again
     * whenever a head's sequence differs.
     */
    private static int[] charFrames;
    /**
     * Side the portrait is drawn on; it toggles each time the speaker changes, so alternating
     * speakers alternate sides.
     */
    private static boolean flipped;
    private static int charsPerLine;
    /**
     * Presses left before the current part is through; set from the line count in loadLine and
     * counted down by handleInput.
     */
    private static int pageTicks;
    /**
     * Scroll distance in pixels the text should reach; scrollOffset eases toward it in update.
     */
    private static int targetScroll;
    private static int scrollOffset;
    /**
     * Counts from 5 down to 0 and wraps, but only while the scroll has settled.
     */
    private static int blinkTimer;
    /**
     * Base key "talk.<type>" from which every script lookup is built.
     */
    private static String talkKey;
    /**
     * Set when handleInput moves to the next part, so the new line loads at the end of the same
     * press.
     */
    private static boolean advancePending;
    /**
     * Speaker of the previous line, compared with charId to decide whether to switch sides.
     */
    private static byte previousChar;
    private static byte charId;
    /**
     * Portrait animation for each speaker index; an entry stays null when the script names no head
     * for it.
     */
    private static Animation[] heads;
    /**
     * Fixed when the class initializes, from the screen width at that moment; later changes to
     * screenWidth don't reach it.
     */
    private static final int textWidth;
    private static final int lineHeight;
    public static Animation fireAnim;
    public static SpriteImage fireImage;
    /**
     * Radius of the expanding circle in the fire effect; it grows by 10 each update and wraps to
     * 0.
     */
    private static int circleRadius;
    /**
     * Portrait y, 64 pixels above the screen bottom, set in start.
     */
    private static int portraitY;
    /**
     * Dialog frame image, loaded by the first start and reused by later talks.
     */
    private static CachedImage frame;
    
    public static void start(byte type) {
        talkType = type;
        final StringBuffer sb = new StringBuffer();
        // Example: type 12 gives the key "talk.12".
        sb.append("talk.").append(type);
        talkKey = sb.toString();
        portraitY = ScreenMetrics.screenHeight - 64;
        if (TalkDialog.frame == null) {
            TalkDialog.frame = CachedImage.load("/talkFrame.png", true);
        }
        loadTalk(TalkDialog.talkKey);
        // Per-type staging. Types 0, 11, 22 and 31 load the fire effect, which render and update
        // draw for exactly those types. Most other listed types set team tile positions and
        // facings, and unlisted types leave the teams where they are.
        switch (type) {
            case 0:
            case 11:
            case 22:
            case 31: {
                TalkDialog.fireAnim = new Animation("/fire.ani");
                TalkDialog.fireImage = new SpriteImage("/fire.png");
                break;
            }
            // No break here: type 10 turns team 0 and places team 1, then falls through to type
            // 1's placements, which place team 1 again and also place team 2.
            case 10: {
                GameCanvasMain.teams[0].direction = 5;
                GameCanvasMain.teams[1].setPosition((byte)14, (byte)5, (byte)5);
            }
            case 1: {
                GameCanvasMain.teams[1].setPosition((byte)14, (byte)13, (byte)5);
                GameCanvasMain.teams[2].setPosition((byte)14, (byte)13, (byte)8);
                break;
            }
            case 18: {
                GameCanvasMain.teams[0].setPosition((byte)21, (byte)28, (byte)8);
                GameCanvasMain.teams[1].setPosition((byte)23, (byte)28, (byte)7);
                GameCanvasMain.teams[2].setPosition((byte)22, (byte)27, (byte)6);
                break;
            }
            case 23: {
                GameCanvasMain.teams[0].setPosition((byte)22, (byte)9, (byte)8);
                GameCanvasMain.teams[1].setPosition((byte)24, (byte)9, (byte)7);
                GameCanvasMain.teams[2].setPosition((byte)23, (byte)8, (byte)6);
                break;
            }
            case 12: {
                GameCanvasMain.teams[0].setPosition((byte)2, (byte)36, (byte)8);
                GameCanvasMain.teams[1].setPosition((byte)3, (byte)36, (byte)7);
                break;
            }
            case 13: {
                GameCanvasMain.teams[0].setPosition((byte)23, (byte)13, (byte)8);
                GameCanvasMain.teams[1].setPosition((byte)25, (byte)13, (byte)7);
                GameCanvasMain.teams[2].setPosition((byte)24, (byte)12, (byte)6);
                break;
            }
            case 25: {
                GameCanvasMain.teams[0].setPosition((byte)34, (byte)33, (byte)5);
                GameCanvasMain.teams[1].setPosition((byte)35, (byte)34, (byte)5);
                GameCanvasMain.teams[2].setPosition((byte)36, (byte)33, (byte)5);
                break;
            }
            case 26: {
                GameCanvasMain.teams[0].setPosition((byte)36, (byte)31, (byte)8);
                GameCanvasMain.teams[1].setPosition((byte)38, (byte)31, (byte)7);
                GameCanvasMain.teams[2].setPosition((byte)37, (byte)30, (byte)6);
                break;
            }
            case 53:
            case 54: {
                GameCanvasMain.teams[0].setPosition((byte)7, (byte)9, (byte)5);
                break;
            }
        }
        // Runs after the placements so the camera centres on team 0 as just placed. The view's
        // top-left is team 0's pixel position minus half the screen width and half the stage clip
        // height.
        TileMap.setCamera(GameCanvasMain.teams[0].pixelX - ScreenMetrics.screenWidth / 2, GameCanvasMain.teams[0].pixelY - StageScene.clipHeight / 2, ScreenMetrics.screenWidth, StageScene.clipHeight);
    }
    
    private static void loadTalk(String key) {
        // Example: a screen width of 176 and a glyph width of 12 give 170 / 12 - 1 = 13, one
        // character fewer than fits.
        TalkDialog.charsPerLine = (ScreenMetrics.screenWidth - 6) / ScreenMetrics.chineseCharWidth - 1;
        final StringBuffer sb = new StringBuffer();
        sb.append(key).append(".sum");
        TalkDialog.totalSum = GameCanvasMain.talkInfo.getInt(sb.toString());
        // Parts are numbered from 1, matching the ".<part>" keys that loadLine reads.
        TalkDialog.partIndex = 1;
        final StringBuffer sb2 = new StringBuffer();
        sb2.append(key).append(".charSum");
        final int charSum = GameCanvasMain.talkInfo.getInt(sb2.toString());
        // Both arrays are sized by ".charSum", so every speaker index in the script must stay
        // below it, or the array access in loadLine throws.
        TalkDialog.heads = new Animation[charSum];
        TalkDialog.charFrames = new int[charSum];
        for (int i = 0; i < charSum; ++i) {
            final StringBuffer sb3 = new StringBuffer();
            sb3.append(key).append(".char").append(i);
            final String text = GameCanvasMain.talkInfo.getString(sb3.toString());
            // A missing name leaves the head null; loadLine, render and update all skip null
            // heads.
            if (text != null) {
                final StringBuffer sb4 = new StringBuffer();
                // For a name "X" this loads "/XHead.ani".
                sb4.append("/").append(text).append("Head.ani");
                TalkDialog.heads[i] = new Animation(sb4.toString());
            }
        }
        // Clears the previous talk's text before part 1 is loaded.
        resetText();
        loadLine(key);
    }
    
    private static void resetText() {
        TalkDialog.text = null;
        TalkDialog.pageTicks = 0;
    }
    
    private static void loadLine(final String key) {
        final StringBuffer sb = new StringBuffer();
        sb.append(key).append(".").append(TalkDialog.partIndex);
        // Entry "talk.<type>.<part>": field 0 is the line and an optional field 1 is the portrait
        // pose.
        final String[] fields = GameCanvasMain.talkInfo.getStringArray(sb.toString());
        TalkDialog.text = fields[0];
        // Saved before charId is replaced, so the speaker-change test below compares the old and
        // new speakers.
        TalkDialog.previousChar = TalkDialog.charId;
        // the first character of a line is the index of the speaking character
        final StringBuffer sb2 = new StringBuffer();
        // Only one character is parsed, so speaker indices range from 0 to 9; a non-digit makes
        // Byte.parseByte throw.
        sb2.append("").append(TalkDialog.text.charAt(0));
        TalkDialog.charId = Byte.parseByte(sb2.toString());
        if (TalkDialog.heads[TalkDialog.charId] != null) {
            // The side flips only when a different speaker takes over, so one speaker's
            // consecutive lines stay on one side.
            if (TalkDialog.previousChar != TalkDialog.charId) {
                TalkDialog.flipped = !TalkDialog.flipped;
            }
            if (fields.length > 1) {
                // Each pose has two sequences, one per side: sequence = pose * 2, plus 1 when not
                // flipped. Example: pose 3 with flipped false gives 7.
                TalkDialog.charFrames[TalkDialog.charId] = Integer.parseInt(fields[1]) * 2 + (TalkDialog.flipped ? 0 : 1);
            }
            else {
                // With no pose field, pose 0 is used: sequence 0 when flipped, 1 otherwise.
                TalkDialog.charFrames[TalkDialog.charId] = 0 + (TalkDialog.flipped ? 0 : 1);
            }
            TalkDialog.heads[TalkDialog.charId].setSequence(TalkDialog.charFrames[TalkDialog.charId]);
        }
        final StringBuffer sb3 = new StringBuffer();
        sb3.append(key).append(".char").append(TalkDialog.charId).append("Name");
        // The shown text becomes the speaker's name from ".char<id>Name", then a separator
        // character, then the line without its leading digit.
        TalkDialog.text = new StringBuffer().append(GameCanvasMain.talkInfo.getString(sb3.toString())).append("\uff1a").append(TalkDialog.text.substring(1)).toString();
        // Presses are counted on the full text including the name. Example: 30 characters at 13
        // per line give 30 / 13 + 1 = 3.
        TalkDialog.pageTicks = TalkDialog.text.length() / TalkDialog.charsPerLine + 1;
        // Each new part starts scrolled back to the top.
        TalkDialog.targetScroll = 0;
        TalkDialog.scrollOffset = 0;
    }
    
    public static void render(final Graphics graphics) {
        // These are the four types that load the fire effect in start; for any other type fireAnim
        // is null or left over from an earlier talk.
        if (TalkDialog.talkType == 0 || TalkDialog.talkType == 11 || TalkDialog.talkType == 22 || TalkDialog.talkType == 31) {
            graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            graphics.setColor(255);
            // In the RGB form of Graphics.setColor, 255 is blue. The circle is centred on the
            // screen with a diameter of twice circleRadius.
            graphics.drawArc(ScreenMetrics.screenWidth / 2 - TalkDialog.circleRadius, ScreenMetrics.screenHeight / 2 - TalkDialog.circleRadius, TalkDialog.circleRadius * 2, TalkDialog.circleRadius * 2, 0, 360);
            TalkDialog.fireAnim.drawAt(graphics, TalkDialog.fireImage.getImage(), ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2);
        }
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        TalkDialog.frame.drawAt(graphics, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight, 33);
        // The text's y is screenHeight - 56 minus scrollOffset, while the other position arguments
        // stay fixed, so a growing offset moves the text up one font line per press.
        Draw.drawText(graphics, TalkDialog.text.toCharArray(), GameCanvasMain.font, ScreenMetrics.fontHeight, 0, ScreenMetrics.screenWidth - 12, 6, ScreenMetrics.screenHeight - 56 - TalkDialog.scrollOffset, 0, 6, ScreenMetrics.screenHeight - 56, ScreenMetrics.screenWidth - 12, 50, 16777215, true, false, 0);
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        // An unflipped speaker is drawn at x = screenWidth and a flipped one at x = 0, both at
        // portraitY.
        if (!TalkDialog.flipped) {
            if (TalkDialog.heads[TalkDialog.charId] != null) {
                TalkDialog.heads[TalkDialog.charId].drawAt(graphics, null, ScreenMetrics.screenWidth, TalkDialog.portraitY);
            }
        }
        else if (TalkDialog.heads[TalkDialog.charId] != null) {
            TalkDialog.heads[TalkDialog.charId].drawAt(graphics, null, 0, TalkDialog.portraitY);
        }
    }
    
    public static void update() {
        // Every loaded head advances a frame. Any head whose sequence no longer matches charFrames
        // gets the wanted one again, so heads not speaking keep their last pose.
        for (int i = 0; i < TalkDialog.heads.length; ++i) {
            if (TalkDialog.heads[i] != null) {
                TalkDialog.heads[i].tick();
                if (TalkDialog.heads[i].sequence != TalkDialog.charFrames[i]) {
                    TalkDialog.heads[i].setSequence(TalkDialog.charFrames[i]);
                }
            }
        }
        // Easing: each tick covers half the remaining gap, at least 1 pixel. Example: from 0
        // toward 16 the offset goes 8, 12, 14, 15, 16.
        if (TalkDialog.scrollOffset < TalkDialog.targetScroll) {
            int difference = (TalkDialog.targetScroll - TalkDialog.scrollOffset) / 2;
            if (difference < 1) {
                difference = 1;
            }
            TalkDialog.scrollOffset += difference;
        }
        else if (TalkDialog.scrollOffset > TalkDialog.targetScroll) {
            // Same halving as the upward case, for an offset above its target.
            int difference2 = (TalkDialog.scrollOffset - TalkDialog.targetScroll) / 2;
            if (difference2 < 1) {
                difference2 = 1;
            }
            TalkDialog.scrollOffset -= difference2;
        }
        else {
            // Runs only once the scroll has settled: 5, 4, ..., 0, then back to 5.
            --TalkDialog.blinkTimer;
            if (TalkDialog.blinkTimer < 0) {
                TalkDialog.blinkTimer = 5;
            }
        }
        if (TalkDialog.talkType == 0 || TalkDialog.talkType == 11 || TalkDialog.talkType == 22 || TalkDialog.talkType == 31) {
            TalkDialog.fireAnim.tick();
            // When fireAnim reports sequence -1, sequence 0 restarts at the screen centre, so the
            // fire plays in a loop.
            if (TalkDialog.fireAnim.sequence == -1) {
                TalkDialog.fireAnim.setSequenceAndPosition(0, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2);
            }
            // The radius goes 0, 10, 20, ... and wraps once it passes screenHeight. Example: with
            // a height of 208, the last radius is 200 and the next is 0.
            TalkDialog.circleRadius += 10;
            if (TalkDialog.circleRadius > ScreenMetrics.screenHeight) {
                TalkDialog.circleRadius = 0;
            }
        }
    }
    
    public static void handleInput() {
        // each press scrolls one line; when the text is through, the next part or the closing action follows
        if (GameCanvasMain.keyPressedState.isPressed(4) || GameCanvasMain.keyPressedState.isPressed(2)) {
            // Each press raises the scroll goal by one font line; update then eases scrollOffset
            // toward it.
            TalkDialog.targetScroll += ScreenMetrics.fontHeight;
            --TalkDialog.pageTicks;
            // Example: a part needing 3 presses is through on the third press.
            if (TalkDialog.pageTicks <= 0) {
                // More parts remain: partIndex moves on, and advancePending makes the next line
                // load after this block.
                if (TalkDialog.partIndex < TalkDialog.totalSum) {
                    ++TalkDialog.partIndex;
                    TalkDialog.advancePending = true;
                }
                else {
                    // The last part is through, so the closing action follows from the talk type.
                    // Cases that break reach viewMode = 0 after the switch. Cases that return have
                    // started another scene or talk, or have set viewMode themselves.
                    switch (TalkDialog.talkType) {
                        // Tutorial talks each set tutorialStep, from 2 for type 35 up to 10 for
                        // type 51. Type 47 also gives teams 0 and 1 five attribute points each,
                        // and type 49 gives them one skill point each.
                        case 47: {
                            GameCanvasMain.teams[0].attributePoints = 5;
                            GameCanvasMain.teams[1].attributePoints = 5;
                            GameCanvasMain.tutorialStep = 8;
                            break;
                        }
                        case 45: {
                            GameCanvasMain.tutorialStep = 7;
                            break;
                        }
                        case 43: {
                            GameCanvasMain.tutorialStep = 6;
                            break;
                        }
                        case 41: {
                            GameCanvasMain.tutorialStep = 5;
                            break;
                        }
                        case 38: {
                            GameCanvasMain.tutorialStep = 4;
                            break;
                        }
                        case 37: {
                            GameCanvasMain.tutorialStep = 3;
                            break;
                        }
                        case 35: {
                            GameCanvasMain.tutorialStep = 2;
                            break;
                        }
                        case 49: {
                            GameCanvasMain.teams[0].skillPoints = 1;
                            GameCanvasMain.teams[1].skillPoints = 1;
                            GameCanvasMain.tutorialStep = 9;
                            break;
                        }
                        case 51: {
                            GameCanvasMain.tutorialStep = 10;
                            break;
                        }
                        case 1: {
                            GameCanvasMain.storyStep = 4;
                            GameCanvasMain.tutorialStep = 1;
                            break;
                        }
                        case 0: {
                            GameCanvasMain.storyStep = 2;
                            SceneManager.startScene(7, (byte)(-1), 4, (byte)(-1));
                            return;
                        }
                        case 11: {
                            GameCanvasMain.teams[2].active = true;
                            GameCanvasMain.storyStep = 9;
                            SceneManager.startScene(7, TileMap.mapId, 7, (byte)38);
                            return;
                        }
                        case 19:
                        // Talks 19 and 20 may finish in either order; each sets its own flag, and
                        // talk 21 starts only once both are set.
                        case 20: {
                            if (TalkDialog.talkType != 19) {
                                GameCanvasMain.talk20Seen = true;
                            }
                            else {
                                GameCanvasMain.talk19Seen = true;
                            }
                            if (GameCanvasMain.talk19Seen && GameCanvasMain.talk20Seen) {
                                StageScene.startTalk((byte)21);
                                return;
                            }
                            break;
                        }
                        case 14: {
                            GameCanvasMain.storyStep = 11;
                            break;
                        }
                        case 18: {
                            GameCanvasMain.storyStep = 13;
                            StageScene.viewMode = 0;
                            // The same check, so finishing talk 18 after both 19 and 20 have been
                            // seen also leads to talk 21.
                            if (GameCanvasMain.talk19Seen && GameCanvasMain.talk20Seen) {
                                StageScene.startTalk((byte)21);
                                return;
                            }
                            break;
                        }
                        case 53: {
                            SceneManager.startSceneTimed(7, TileMap.mapId, 5, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                            return;
                        }
                        case 54: {
                            GameCanvasMain.eventPhase = 3;
                            break;
                        }
                        case 55: {
                            GameCanvasMain.teams[0].setPosition(GameCanvasMain.teams[0].tileX, (byte)(GameCanvasMain.teams[0].tileY + 1), (byte)6);
                            break;
                        }
                        case 32: {
                            GameCanvasMain.storyStep = 22;
                            break;
                        }
                        case 25: {
                            GameCanvasMain.storyStep = 18;
                            break;
                        }
                        case 26: {
                            GameCanvasMain.storyStep = 19;
                            break;
                        }
                        // Types 39 and 42 close with no state change.
                        case 39:
                        case 42: {
                            break;
                        }
                        case 22: {
                            GameCanvasMain.storyStep = 15;
                            SceneManager.startSceneTimed(7, (byte)(-1), 7, (byte)9, GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                            return;
                        }
                        case 21: {
                            GameCanvasMain.storyStep = 14;
                            StageScene.viewMode = 0;
                            SceneManager.startSceneTimed(7, TileMap.mapId, 7, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                            return;
                        }
                        case 28: {
                            GameCanvasMain.storyStep = 21;
                            break;
                        }
                        case 23: {
                            GameCanvasMain.storyStep = 16;
                            break;
                        }
                        case 24: {
                            GameCanvasMain.storyStep = 17;
                            break;
                        }
                        case 31: {
                            GameCanvasMain.storyStep = 25;
                            SceneManager.startScene(7, (byte)(-1), 4, (byte)(-1));
                            return;
                        }
                        default: {
                            // Any other type counts as an NPC conversation, checked in priority
                            // order. A sell list whose first field isn't "-1" opens the shop.
                            // Otherwise a smith flag of 1 opens the smith. Otherwise a battle
                            // entry for the current storyStep with more than one field starts a
                            // battle. Because of the else chain, at most one flag is set.
                            int opensShop = 0;
                            int opensSmith = 0;
                            int startsBattle = 0;
                            if (StageScene.talkingNpc != null) {
                                final StringBuffer sb = new StringBuffer();
                                sb.append("npc").append(StageScene.talkingNpc.id).append(".sell");
                                final String str = GameCanvasMain.tacticInfo.getStringArray(sb.toString())[0];
                                if (!str.equals("-1")) {
                                    opensShop = 1;
                                }
                                else {
                                    final StringBuffer sb3 = new StringBuffer();
                                    sb3.append("npc").append(StageScene.talkingNpc.id).append(".smith");
                                    if (GameCanvasMain.tacticInfo.getInt(sb3.toString()) == 1) {
                                        opensSmith = 1;
                                    }
                                    else {
                                        final StringBuffer sb4 = new StringBuffer();
                                        // Example: NPC 3 at storyStep 7 looks up "npc3.battle7".
                                        sb4.append("npc").append(StageScene.talkingNpc.id).append(".battle").append(GameCanvasMain.storyStep);
                                        if (GameCanvasMain.tacticInfo.getStringArray(sb4.toString()).length > 1) {
                                            startsBattle = 1;
                                        }
                                    }
                                }
                            }
                            if (startsBattle != 0) {
                                StageScene.viewMode = 0;
                                SceneManager.startSceneTimed(7, TileMap.mapId, 5, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                                return;
                            }
                            if (opensShop != 0) {
                                StageScene.viewMode = 0;
                                ShopScreen.setNpc(StageScene.talkingNpc);
                                SceneManager.startSceneTimed(7, TileMap.mapId, 8, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                                return;
                            }
                            if (opensSmith != 0) {
                                StageScene.viewMode = 0;
                                SceneManager.startSceneTimed(7, TileMap.mapId, 9, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                                return;
                            }
                            // With no NPC service, some story steps advance here. Steps 7 to 8 and
                            // 23 to 24 also start a new scene, while 5 to 6 and 9 to 10 only close
                            // the view.
                            StageScene.viewMode = 0;
                            if (GameCanvasMain.storyStep == 7) {
                                GameCanvasMain.storyStep = 8;
                                StageScene.viewMode = 0;
                                SceneManager.startSceneTimed(7, TileMap.mapId, 7, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                                return;
                            }
                            if (GameCanvasMain.storyStep == 5) {
                                GameCanvasMain.storyStep = 6;
                                StageScene.viewMode = 0;
                                return;
                            }
                            if (GameCanvasMain.storyStep == 9) {
                                GameCanvasMain.storyStep = 10;
                                StageScene.viewMode = 0;
                                return;
                            }
                            if (GameCanvasMain.storyStep == 23) {
                                GameCanvasMain.storyStep = 24;
                                StageScene.viewMode = 0;
                                SceneManager.startSceneTimed(7, TileMap.mapId, 7, (byte)(-1), GameCanvasMain.teams[0].tileX, GameCanvasMain.teams[0].tileY);
                                return;
                            }
                            break;
                        }
                    }
                    StageScene.viewMode = 0;
                }
            }
            // Runs after the switch so the next part's line loads on the same press; resetText and
            // loadLine together reset the text, the press count and the scroll.
            if (TalkDialog.advancePending) {
                resetText();
                loadLine(TalkDialog.talkKey);
                TalkDialog.advancePending = false;
            }
        }
    }
    
    static {
        // Computed when the class first initializes, so the screen width and font height must be
        // set before TalkDialog is first used.
        textWidth = ScreenMetrics.screenWidth - 6;
        lineHeight = ScreenMetrics.fontHeight * 2;
    }
}
