/*
 * Party member logic for two modes. On the map, the Player member steps one tile at a time from
 * direction keys, scrolls the camera and records its target tiles in tileHistory, while Warrior
 * and Mage members walk toward entries of teams[0]'s trail; updateTactic drives direction,
 * movement and the tactic animation each frame. In battle, enterBattle loads the battle sprite and
 * places the member, while paint, paintAt and updateTick draw and advance it. Equipment feeds
 * computeStats, and save and load handle the same field sequence, rebuilding derived stats after a
 * load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Base class for the party characters.
// Unit holds the battle stats; Fighter adds map movement, tactic animation,
// equipment and the trail of tiles the leader has walked.
public abstract class Fighter extends Unit {
    /**
     * When false, drawTactic, paintAt and updateTick do nothing and paint skips the sprite (a tomb
     * animation is still drawn); enterBattle also starts the idle action only for active members.
     */
    public boolean active;
    private Animation tacticAnim;
    public CachedImage tacticImage;
    public byte playerIndex;
    public int pixelX;
    public int pixelY;
    public int targetX;
    public int targetY;
    public byte tileX;
    public byte tileY;
    /**
     * Allocated only for playerIndex 0: ten tile pairs, newest target tile at index 0; entries of
     * -1 mean no step yet, and followers read indices 2 and 4.
     */
    public byte[][] tileHistory;
    public byte direction;
    public static final String[] names = new String[]{"kuafu", "jingwei", "nvying"};
    public short attributePoints;
    public byte skillPoints;
    public Item[] equipment;
    private byte lastDirection;
    /**
     * Twenty point values kept through save and load; subclasses read single entries as
     * multipliers in their bonus hooks.
     */
    public byte[] stats = new byte[20];
    private long elapsedMs;
    private long lastTickMs;
    private byte frameCounter;
    /**
     * Frames per tactic-animation tick; it also divides the pixel step, so 1 gives 8-pixel moves
     * and 2 gives 4.
     */
    public static byte animSpeed = 1;
    /**
     * Shared by every fighter and 0 until a moveTowardTarget call reaches its step branch and sets
     * it to 16, so pixel steps are 0 before then.
     */
    private static int stepSize;
    private static final byte[][] startPositions = {
            {24, 54},
            {27, 49},
            {25, 49}
    };

    public Fighter(byte playerIndex) {
        this.playerIndex = playerIndex;
        this.name = GameCanvasMain.playerInfo.getString("player" + playerIndex + ".name");
        if (hitFrames == null) {
            hitFrames = GameCanvasMain.playerInfo.getIntArray("player" + playerIndex + ".hitFrame");
        }
        if (eyeFrames == null) {
            eyeFrames = GameCanvasMain.playerInfo.getIntArray("player" + playerIndex + ".eye");
        }
        // The three slots start null; initStats or load fill them, and computeStats and save read
        // every slot while enterBattle reads slot 0.
        equipment = new Item[3];
    }

    /**
     * Rebuilds currentStats from derivedStats plus all equipment bonuses; every slot must be
     * non-null or this throws.
     */
    public void computeStats() {
        // One accumulator per derived stat; each item adds up to two effects, indexed by the item
        // table's eff0Type and eff1Type for its kind, plus up to three sockets.
        int[] statDeltas = new int[derivedStats.length];

        for (int slot = 0; slot < equipment.length; ++slot) {
            int effectIdx;
            for (effectIdx = 0; effectIdx < 2; ++effectIdx) {
                int statIdx = GameCanvasMain.itemInfo.getInt(Item.typeNames[equipment[slot].kind] + ".eff" + effectIdx + "Type");
                if (statIdx > -1) {
                    statDeltas[statIdx] += equipment[slot].effects[effectIdx][0];
                }
            }

            for (effectIdx = 0; effectIdx < 3; ++effectIdx) {
                // Socket stat ids are 1-based and 0 marks an empty socket; a socket of {3, 5} adds
                // 5 to statDeltas[2].
                if (equipment[slot].sockets[effectIdx][0] > 0) {
                    statDeltas[equipment[slot].sockets[effectIdx][0] - 1] += equipment[slot].sockets[effectIdx][1];
                }
            }
        }

        // Subclass scaling runs on the summed deltas before they are added, so a percentage bonus
        // multiplies equipment gains only.
        statDeltas = modifyStats(statDeltas);

        // Apply deltas on top of base stats to get final computed stats
        for (int i = 0; i < derivedStats.length; ++i) {
            currentStats[i] = (short) (derivedStats[i] + statDeltas[i]);
        }
    }

    // Hook for subclasses to adjust the equipment stat deltas
    public abstract int[] modifyStats(int[] statDeltas);

    // Applies bonuses from the stats table to the computed stats
    public abstract int applyStatBonus();

    public void setPosition(byte tileX, byte tileY, byte direction) {
        this.tileX = tileX;
        this.tileY = tileY;
        pixelX = tileX * 16 + 8; // 8 = half-tile offset for centering
        pixelY = tileY * 16 + 8;
        targetX = pixelX;
        targetY = pixelY;
        this.direction = direction;

        // Only the first member owns a trail; the four -1 pairs keep the followers' targets
        // unchanged until the leader has stepped far enough to push real tiles into indices 2 and
        // 4, while indices 5 to 9 start as {0, 0}.
        if (playerIndex == 0) {
            tileHistory = new byte[10][2];
            tileHistory[0][0] = tileX;
            tileHistory[0][1] = tileY;
            tileHistory[1] = new byte[]{-1, -1};
            tileHistory[2] = new byte[]{-1, -1};
            tileHistory[3] = new byte[]{-1, -1};
            tileHistory[4] = new byte[]{-1, -1};
        }

        if (tacticAnim == null) {
            tacticAnim = new Animation(names[playerIndex] + "Tactic.ani");
        }

        // The animation takes screen coordinates, so the camera offset is subtracted here and at
        // every later reposition.
        tacticAnim.setPosition(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
    }

    public void releaseResources() {
        if (tacticAnim != null) {
            tacticAnim = Animation.release(tacticAnim);
        }

        if (tacticImage != null) {
            tacticImage = CachedImage.releaseImage(tacticImage);
        }
    }

    public void enterBattle() {
        // getType may rewrite kind from the weapon before initKind uses it; afterwards the Player
        // starts battle with 0 mp and the Warrior with full mp.
        super.initKind(this.getType());
        if (this instanceof Player) {
            mp = 0;
        } else if (this instanceof Warrior) {
            mp = maxMp;
        }

        if (portrait == null) {
            portrait = CachedImage.load(names[playerIndex] + "Battle0.png", true);
        }

        ++GameCanvasMain.unusedCounter;
        SceneManager.tickRepaint();

        switch (equipment[0].kind) {
            case 0:
            case 2:
            case 4: {
                byte level = equipment[0].level;
                int castingFlagVal = -1;
                break;
            }
            default: {
                int castingFlagVal = -1;
                byte level = equipment[0].level;
                break;
            }
        }

        ++GameCanvasMain.unusedCounter;
        SceneManager.tickRepaint();

        battleAnim = new Animation(names[playerIndex] + "Battle.ani");

        // If teams 1 and 2 are both inactive, selectPositions[1] is used instead of this member's
        // own index; home and draw positions start equal.
        byte posIdx = playerIndex;
        if (!GameCanvasMain.teams[1].active && !GameCanvasMain.teams[2].active) {
            posIdx = 1;
        }

        drawX = BattleController.selectPositions[posIdx][0];
        drawY = BattleController.selectPositions[posIdx][1];
        homeX = BattleController.selectPositions[posIdx][0];
        homeY = BattleController.selectPositions[posIdx][1];
        if (active) {
            setAction(0);
        }

        ++GameCanvasMain.unusedCounter;
        SceneManager.tickRepaint();
        computeSortKey(0, true);
    }

    public void calcDerivedStats() {
        super.calcDerivedStats();
        // The recalculation resets mp the same way enterBattle does; other subclasses keep their
        // current mp.
        if (this instanceof Player) {
            mp = 0;
        } else if (this instanceof Warrior) {
            mp = maxMp;
        }
    }

    public abstract byte getType();

    public abstract int initStats();

    public void computeBaseStats() {
        // For example baseStats[2] of 10 at level 3 gives 52 hp; kinds 0 and 1 get a flat 100 mp,
        // kind 2 gets ten per baseStats[3] point, and any other kind keeps the previous baseMp.
        baseHp = (short) (baseStats[2] * 4 + level * 4);
        switch (kind) {
            case 0:
            case 1:
                baseMp = 100;
                break;
            case 2:
                baseMp = (short) (baseStats[3] * 10);
        }
        maxHp = baseHp;
        maxMp = baseMp;
    }

    public void save(DataOutputStream dos) throws IOException {
        // load reads these fields in exactly this order and width, so any change here must be
        // mirrored there.
        dos.writeByte(kind);
        dos.writeByte(level);
        dos.writeBoolean(active);
        dos.writeInt(exp);
        dos.writeShort(hp);
        dos.writeShort(mp);
        for (int i = 0; i < baseStats.length; ++i) {
            dos.writeShort(baseStats[i]);
        }
        dos.writeShort(attributePoints);
        for (int i = 0; i < stats.length; ++i) {
            dos.writeByte(stats[i]);
        }
        dos.writeByte(skillPoints);
        for (int i = 0; i < equipment.length; ++i) {
            equipment[i].writeTo(dos);
        }
    }

    public void load(DataInputStream dis) throws IOException {
        kind = dis.readByte();
        level = dis.readByte();
        active = dis.readBoolean();
        exp = dis.readInt();
        hp = dis.readShort();
        mp = dis.readShort();
        for (int i = 0; i < baseStats.length; ++i) {
            baseStats[i] = dis.readShort();
        }
        attributePoints = dis.readShort();
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = dis.readByte();
        }
        skillPoints = dis.readByte();
        // Items are rebuilt from the stream, so any earlier equipment is replaced.
        if (equipment == null) {
            equipment = new Item[3];
        }
        for (int i = 0; i < equipment.length; ++i) {
            equipment[i] = new Item(dis);
        }
        // Derived stats are recomputed in this order because computeStats reads derivedStats and
        // applyStatBonus reads currentStats.
        computeBaseStats();
        calcDerivedStats();
        computeStats();
        applyStatBonus();
    }

    public void drawTactic(Graphics g) {
        if (active) {
            try {
                // The shadow is dropped only for the Player while viewMode and talkType are both
                // 1, the same case in which updateTactic switches it to sequence 8.
                if (!(this instanceof Player) || StageScene.viewMode != 1 || TalkDialog.talkType != 1) {
                    GameCanvasMain.drawShadow(g, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY + StageScene.scrollOffsetY);
                }

                if (tacticImage == null) {
                    tacticImage = CachedImage.load(names[playerIndex] + "Tactic0.png", true);
                }

                g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                tacticAnim.drawAt(g, tacticImage.getImage(), pixelX - TileMap.cameraX, pixelY - TileMap.cameraY + StageScene.scrollOffsetY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void paint(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        int visible = 1;
        if (!active) {
            visible = 0;
        }

        // During battle states 13 and 16 the Player is hidden when the current skill's fourth file
        // entry parses to 2.
        if (this instanceof Player && (BattleController.state == 13 || BattleController.state == 16) && BattleController.currentSkill != null) {
            if (Integer.parseInt(BattleController.currentSkill.files[3]) == 2) {
                visible = 0;
            }
        }

        if (deadState == 2) {
            visible = 0;
        }

        if (visible != 0) {
            if (portrait == null) {
                portrait = CachedImage.load(names[playerIndex] + "Battle0.png", true);
            }

            if (battleAnim == null) {
                battleAnim = new Animation(names[playerIndex] + "Battle.ani");
            }

            battleAnim.drawAt(g, portrait.getImage(), drawX, drawY);
            if (BattleController.castingImage != null) {
                castingAnim.drawAt(g, BattleController.castingImage.getImage(), drawX, drawY);
            }

            for (int i = 0; i < buffs.length; ++i) {
                if (buffs[i] != null) {
                    buffs[i].paint(g);
                }
            }
        }

        // The tomb is drawn even when the member is hidden, inactive or fully dead.
        if (tombAnim != null) {
            tombAnim.drawAt(g, null, drawX, drawY);
        }

    }

    public void paintAt(Graphics g, int y) {
        if (active) {
            // The first draw in a frame puts the head at screenX, a second one at screenY.
            int baseX;
            if (!firstIconDrawn) {
                baseX = screenX;
                firstIconDrawn = true;
            } else {
                baseX = screenY;
            }

            if (BattleController.headIcons == null) {
                BattleController.headIcons = CachedImage.load("/battleHead.png", true);
            }

            g.setClip(baseX, y, 20, 19);
            // The head strip holds one 20-pixel icon per member; shifting the image left by
            // playerIndex * 20 brings that icon into the clip, e.g. member 2 draws the strip at
            // baseX - 40.
            g.drawImage(BattleController.headIcons.getImage(), baseX - playerIndex * 20, y, 0);
            super.drawStatusIcons(g, y);
        }

    }

    // The direction set here drives movement in moveTowardTarget
    public void readDirectionKeys() {
        // Keys are tested in order without else, so when several are held the last one wins, e.g.
        // keys 3 and 6 give direction 4.
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            direction = 1;
        }
        if (GameCanvasMain.keyPressedState.isPressed(4)) {
            direction = 2;
        }
        if (GameCanvasMain.keyPressedState.isPressed(5)) {
            direction = 3;
        }
        if (GameCanvasMain.keyPressedState.isPressed(6)) {
            direction = 4;
        }
    }

    public void readReleasedDirectionKeys() {
        // Only the first released key counts; directions 5 to 8 are the standing forms of 1 to 4,
        // matching lastDirection + 4 in updateDirection.
        if (GameCanvasMain.keyReleasedState.isPressed(3)) {
            direction = 5;
        } else if (GameCanvasMain.keyReleasedState.isPressed(4)) {
            direction = 6;
        } else if (GameCanvasMain.keyReleasedState.isPressed(5)) {
            direction = 7;
        } else if (GameCanvasMain.keyReleasedState.isPressed(6)) {
            direction = 8;
        }
    }

    public void updateTactic() {
        if (this instanceof Warrior) {
            // Warrior follows the leader's trail entry two steps back, Mage entry four; -1
            // entries leave the target unchanged.
            if (GameCanvasMain.teams[0].tileHistory[2][0] >= 0 && GameCanvasMain.teams[0].tileHistory[2][1] >= 0) {
                targetX = GameCanvasMain.teams[0].tileHistory[2][0] * 16 + 8;
                targetY = GameCanvasMain.teams[0].tileHistory[2][1] * 16 + 8;
            }
        } else if (this instanceof Mage) {
            if (GameCanvasMain.teams[0].tileHistory[4][0] >= 0 && GameCanvasMain.teams[0].tileHistory[4][1] >= 0) {
                targetX = GameCanvasMain.teams[0].tileHistory[4][0] * 16 + 8;
                targetY = GameCanvasMain.teams[0].tileHistory[4][1] * 16 + 8;
            }

            // The first call only starts the timer; then each second adds baseStats[4] / 10 + 1 mp
            // up to maxMp, e.g. 25 gives 3 mp. The timer restarts at the current time, so time
            // past the full second is not carried over.
            if (lastTickMs == 0L) {
                lastTickMs = System.currentTimeMillis();
            }

            elapsedMs = System.currentTimeMillis() - lastTickMs;
            if (elapsedMs >= 1000L) {
                mp += baseStats[4] / 10 + 1;
                if (mp > maxMp) {
                    mp = maxMp;
                }

                elapsedMs -= 1000L;
                lastTickMs = System.currentTimeMillis();
            }
        }

        updateDirection();
        // Movement happens only while currentScreen is 7; direction and the animation still update
        // on other screens.
        if (GameCanvasMain.currentScreen == 7) {
            moveTowardTarget();
        }

        // A finished sequence (-1) falls back to sequence 0 at the current screen position.
        if (tacticAnim.sequence == -1) {
            tacticAnim.setSequenceAndPosition(0, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
        }

        if (this instanceof Player && StageScene.viewMode == 1 && TalkDialog.talkType == 1 && tacticAnim.sequence != 8) {
            tacticAnim.setSequenceAndPosition(8, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
        }
    }

    public void updateTick() {
        if (active) {
            super.updateTick();
            battleAnim.tick();
            // When the battle animation ends, the member returns to idle (0) or its dead action
            // (5), or plays action 2 while it holds a skill or is the current actor in state 17.
            if (battleAnim.sequence == -1) {
                if (skill == null && (BattleController.state != 17 || this != BattleController.currentActor)) {
                    if (deadState > 0) {
                        setAction(5);
                    } else {
                        setAction(0);
                    }
                } else {
                    setAction(2);
                }
            }

        }
    }

    private void recordTrail() {
        // Only a change of target tile is recorded, so calling this every frame adds one entry per
        // step. Entries equal to {0, 0} are not shifted, so unfilled tail slots are simply
        // overwritten by the shift. After a setPosition and one step, index 1 holds the start tile
        // and index 2 is still -1.
        if (targetX / 16 != tileHistory[0][0] || targetY / 16 != tileHistory[0][1]) {
            for (int i = tileHistory.length - 2; i >= 0; --i) {
                if (tileHistory[i][0] != 0 || tileHistory[i][1] != 0) {
                    tileHistory[i + 1][0] = tileHistory[i][0];
                    tileHistory[i + 1][1] = tileHistory[i][1];
                }
            }

            tileHistory[0][0] = (byte) (targetX / 16);
            tileHistory[0][1] = (byte) (targetY / 16);
        }

    }

    private void updateDirection() {
        // Followers derive their facing from the offset to their target, checking X before Y so a
        // diagonal offset shows a horizontal facing; when standing still they face lastDirection +
        // 4, or 5 if they have never moved.
        if (!(this instanceof Player) && StageScene.viewMode != 1) {
            if (targetX > pixelX) {
                direction = 4;
                lastDirection = 4;
            } else if (targetX < pixelX) {
                direction = 3;
                lastDirection = 3;
            } else if (targetY > pixelY) {
                direction = 2;
                lastDirection = 2;
            } else if (targetY < pixelY) {
                direction = 1;
                lastDirection = 1;
            } else if (lastDirection == 0) {
                direction = 5;
            } else {
                direction = (byte) (lastDirection + 4);
            }
        }

    }

    private void moveTowardTarget() {
        if (tacticAnim != null) {
            tileX = (byte) (pixelX / 16);
            tileY = (byte) (pixelY / 16);
            ++frameCounter;
            if (frameCounter >= animSpeed) {
                tacticAnim.setPosition(pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
                tacticAnim.tick();

                // The player only takes a new step once it has reached its target
                if ((pixelX == targetX && pixelY == targetY || !(this instanceof Player)) && direction >= 1) {
                    // Directions 1 to 8 map to animation sequences 0 to 7.
                    if (tacticAnim.sequence != direction - 1) {
                        tacticAnim.setSequenceAndPosition(direction - 1, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
                    }

                    stepSize = 16;
                    switch (direction) {
                        case 1:
                            // Only the Player changes its target here, by one tile and only onto a
                            // walkable pixel; followers enter this branch just to update their
                            // animation.
                            if (this instanceof Player && TileMap.isWalkable(pixelX, pixelY - stepSize)) {
                                targetY = pixelY - stepSize;
                            }
                            break;
                        case 2:
                            if (this instanceof Player && TileMap.isWalkable(pixelX, pixelY + stepSize)) {
                                targetY = pixelY + stepSize;
                            }
                            break;
                        case 3:
                            if (this instanceof Player && TileMap.isWalkable(pixelX - stepSize, pixelY)) {
                                targetX = pixelX - stepSize;
                            }
                            break;
                        case 4:
                            if (this instanceof Player && TileMap.isWalkable(pixelX + stepSize, pixelY)) {
                                targetX = pixelX + stepSize;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (tacticAnim.sequence != direction - 1) {
                                tacticAnim.setSequenceAndPosition(direction - 1, pixelX - TileMap.cameraX, pixelY - TileMap.cameraY);
                            }
                            break;
                        default:
                            break;
                    }
                }

                frameCounter = 0;
            }

            // With stepSize 16 and animSpeed 1 the step is 8, so a tile takes two frames; X and Y
            // move independently.
            byte step = (byte) (stepSize / (animSpeed * 2));
            if (pixelX < targetX) {
                pixelX += step;
                // The camera scrolls by the same step only for the Player, only while it stays
                // within the map, and only when the Player is more than half a screen from the
                // edge it moves away from, e.g. beyond x 88 on a 176-pixel screen.
                if (this instanceof Player && TileMap.cameraX < TileMap.mapPixelWidth - ScreenMetrics.screenWidth && pixelX > ScreenMetrics.screenWidth / 2) {
                    TileMap.cameraX += step;
                    TileMap.offsetX += step;
                }
            } else if (pixelX > targetX) {
                pixelX -= step;
                if (this instanceof Player && TileMap.cameraX > 0 && pixelX < TileMap.mapPixelWidth - ScreenMetrics.screenWidth / 2) {
                    TileMap.cameraX -= step;
                    TileMap.offsetX -= step;
                }
            }

            if (pixelY < targetY) {
                pixelY += step;
                if (this instanceof Player && TileMap.cameraY < TileMap.mapPixelHeight - TileMap.viewHeight && pixelY > TileMap.viewHeight / 2) {
                    TileMap.cameraY += step;
                    TileMap.offsetY += step;
                }
            } else if (pixelY > targetY) {
                pixelY -= step;
                if (this instanceof Player && TileMap.cameraY > 0 && pixelY < TileMap.mapPixelHeight - TileMap.viewHeight / 2) {
                    TileMap.cameraY -= step;
                    TileMap.offsetY -= step;
                }
            }

            if (this instanceof Player) {
                recordTrail();
            }

        }
    }

    public void loadSpriteSet() {
        String[] throwInfo = GameCanvasMain.playerInfo.getStringArray("player" + playerIndex + ".throw");
        // The throw entry is read as animation file, image file and move speed; the Warrior
        // instead picks an arrow image from its weapon level, e.g. level 1 loads arrow0.png.
        if (throwInfo.length > 1) {
            moveAnim = new Animation(throwInfo[0]);
            if (this instanceof Warrior) {
                int arrowIndex = equipment[0].level - 1;
                throwImage = CachedImage.load("arrow" + arrowIndex + ".png", true);
            } else {
                throwImage = CachedImage.load(throwInfo[1], true);
            }

            moveSpeed = Integer.parseInt(throwInfo[2]);
        }

    }
}
