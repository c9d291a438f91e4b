/*
 * Runs one turn-based battle between the player's team (GameCanvasMain.teams) and a group of
 * Sprite enemies. enter loads images and music, picks a background, creates the enemies and orders
 * every unit by sortKey into turnQueue. The byte state drives everything: update advances
 * animations and the automatic phases each tick, dispatchState handles keys in the menu phases,
 * paint draws the scene plus a panel for the current state, and setState runs the entry work of a
 * new state. A turn goes from updateTurn through the command, skill, item and target menus into
 * either a walk-and-strike sequence or a star, shot and skill-hit sequence, then buff rolls and
 * finishTurn. The statics currentActor, playerActors (the chosen targets) and the menu indices are
 * shared by all these steps, and dispose frees the battle's resources when it ends.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleController {
    /**
     * Replaced by a new controller on each enter; all other state is static, so only one battle
     * can run at a time.
     */
    public static BattleController instance;
    /**
     * Current battle phase. setState runs entry work for some values. Some code assigns this field
     * directly to change phase without that work, for example returning to the command menu
     * without regaining mp.
     */
    public static byte state;
    /**
     * Command-menu slot 0 to 4. In updateCommandMenu, 0 opens enemy targeting for a plain attack,
     * 1 the skill list, 2 the item list, 3 help and 4 tries to flee. The later targeting code also
     * reads it to know which path it is on.
     */
    private static byte selectedSlot;
    /**
     * Index of the main target, into enemies or into GameCanvasMain.teams depending on
     * targetRange. Moved by moveTargetCursor and read by refreshTargets.
     */
    public static byte targetIndex;
    /**
     * Position within skillIndices, not a skill id. skillScroll is the highlighted row, 0 to 2, of
     * the three visible rows in drawSkillMenu.
     */
    private static byte skillIndex;
    private static byte skillScroll;
    /**
     * Inventory slot under the item cursor, and its row within the visibleRows shown by
     * drawItemMenu.
     */
    private static byte itemIndex;
    private static byte itemScroll;
    /**
     * Recomputed by drawItemMenu on every paint. updateItemList uses it to wrap the scroll row, so
     * it relies on the list having been drawn at least once.
     */
    private static int visibleRows;
    /**
     * Set to 48 by drawHud on every paint; it is the height of the bottom status panel.
     */
    public static byte headerHeight;
    public static final int[][] selectPositions;
    public static final int[][] targetPositions;
    public static byte unitOffset;
    private static byte stageId;
    /**
     * Built by createEnemies with 1 to 5 entries and cleared by dispose. Indices 0 to 2 and 3 to 5
     * are treated as two groups of three by refreshTargets and the cursor code.
     */
    public static Sprite[] enemies;
    public static CachedImage headIcons;
    public static CachedImage costIcon;
    /**
     * Unit whose turn is being played. updateTurn takes it from the head of turnQueue, and
     * finishTurn and dispose release it.
     */
    public static Unit currentActor;
    /**
     * Despite its name, this holds the targets of the current action: six slots, slot 0 always the
     * main target, filled by refreshTargets. Effect animations and damage loops index it in step
     * with effectAnims.
     */
    public static Unit[] playerActors;
    /**
     * Spot a melee attacker walks to beside its target. moveToTarget sets it and updateApproach
     * and updateReturn walk between it and the actor's home position.
     */
    private static int actionX;
    private static int actionY;
    private static int effectX;
    private static int effectY;
    private static CachedImage damageSmallNumbers;
    private static CachedImage damageBigNumbers;
    /**
     * Map position given to enter. leaveAfterWin and fleeing pass it back when switching to the
     * map scene.
     */
    private static int encounterX;
    private static int encounterY;
    /**
     * Parallel arrays built by loadSkillList. skillIndices[i] is the stat index of the i-th usable
     * skill, and the name, cost and time arrays describe that same skill.
     */
    private static byte[] skillIndices;
    private static String[] skillNames;
    private static short[] skillCosts;
    private static short[] skillTimes;
    /**
     * One effect animation per target slot, using the same index as playerActors, or only slot 0
     * when the effect plays once at the caster or at the group's centre.
     */
    private static Animation[] effectAnims;
    private static CachedImage skillImage;
    /**
     * Experience earned per team slot in this battle. startVictory fills it, drawWin shows it and
     * applyExpAndDrop adds it.
     */
    private static short[] expGains;
    /**
     * Drop rolled after a win. lootSlot is the inventory slot it went into, or -1 when no slot was
     * found, which drawLoot shows as a full-inventory message.
     */
    private static Item lootItem;
    private static int lootSlot;
    public static SkillDef currentSkill;
    public static CachedImage castingImage;
    public static Animation starAnim;
    public static CachedImage starImage;
    /**
     * Toggled by key 0 in dispatchState. When on, drawOverlay draws each living enemy's line to
     * its target.
     */
    private static boolean showDebug;
    /**
     * Horizontal position of a 30 pixel wide highlight strip. tickBlink moves it by 6 per tick and
     * wraps it, and drawTargetLine clips the bright lines to it.
     */
    private static int bgScroll;
    /**
     * Unit whose death animation state 19 is waiting on, chosen by checkDeadActor.
     */
    private static Unit deadActor;
    /**
     * Resistance table used by applySkillDamage for magic damage. The target's stat 4 divided by
     * 50 picks a row, capped at row 5, and each row's five entries are the roll limits tested in
     * order for 100, 75, 50 and 25 percent reduction.
     */
    private static final byte[][] damageTable;
    /**
     * Hit result of the latest applyAttack call (1 to 4, or 9 for a shield). updateReturn passes
     * it to applySkillEffect as the trigger type for passive skills.
     */
    private static byte lastHitType;
    private static byte pendingValue;
    /**
     * Units that receive the buff chosen in applySkillEffect. updateBuffEnd waits until all their
     * buff animations have finished.
     */
    public static Unit[] buffTargets;
    /**
     * Both players exist only when sound was enabled at enter. That is why startVictory and
     * dispose check the same flag before using them.
     */
    public static MidiPlayer battleBgm;
    public static MidiPlayer winBgm;
    /**
     * Next entry of currentActor.buffs to examine in the start-of-turn buff scan of nextActorTurn.
     * updateTurn resets it to 0.
     */
    private static int buffIndex;
    /**
     * Buff whose animation state 20 is waiting on.
     */
    private static Buff activeBuff;
    /**
     * Set to true in the static block. updateStarWait reads it to choose between the optional shot
     * animation and going straight to the skill hit.
     */
    private static boolean autoAttack;
    private static Animation shotAnim;
    private static CachedImage shotImage;
    /**
     * Background style chosen by loadBackground: 0 draws the snow image with drifting clouds and
     * particles, 1 and 2 draw the palace image. A map with no listed id keeps the previous value.
     */
    private static int bgStyle;
    private static CachedImage bgImage;
    private static CachedImage cloudImage1;
    private static CachedImage cloudImage2;
    /**
     * Position and size of the two drifting cloud images. They are used only when bgStyle is 0.
     */
    private static int cloudX1;
    private static int cloudY1;
    private static int cloudX2;
    private static int cloudY2;
    private static int cloudW1;
    private static int cloudH1;
    private static int cloudW2;
    private static int cloudH2;
    public static ActionMenu actionMenu;
    /**
     * Units in acting order; the head is the one to act. buildTurnOrder fills it, finishTurn
     * removes the head after a completed turn, and updateDeathWait removes units that have died.
     */
    public static Vector turnQueue;
    public static CachedImage battleUpBack;
    private static CachedImage battleDown;
    private static CachedImage battleHead;
    private static CachedImage lifeBar;
    private static CachedImage magicBar;
    private static CachedImage chooseMainBg;
    private static CachedImage chooseMainHead;
    /**
     * Offsets of the five command-menu slots from the menu centre (120, 160), used to place the
     * cursor. Slots 0 and 1 form the top row, 2 and 3 the middle row, and 4 sits alone at the
     * bottom.
     */
    private static final int[][] menuPositions;
    private static CachedImage itemCompareBg;
    /**
     * Shape of the target set built by refreshTargets: 0 and 1 one enemy, 2 a cross, 3 the same
     * spot in both groups, 4 side neighbours, 5 all enemies, 6 one team member and 7 all active
     * team members.
     */
    public static byte targetRange;

    public BattleController() {
        // Keeps the last created controller reachable through the static instance.
        instance = this;
    }

    public static void enter(int x, int y) {
        // Sets up a battle. The order of steps matters: createEnemies must run before
        // initTurnQueue because buildTurnOrder walks the enemies array. Images loaded behind a
        // null check are kept across battles, while castingImage and starImage are loaded again
        // each time.
        instance = new BattleController();
        // The numbered log messages mark how far setup has got, so a failure can be placed between
        // two markers.
        GameCanvasMain.logMessage("b0");
        stageId = TileMap.mapId;
        encounterX = x;
        encounterY = y;
        if (GameCanvasMain.enemyInfo == null) {
            GameCanvasMain.enemyInfo = new InfoFile("/enemy.info");
        }
        GameCanvasMain.logMessage("b1");
        if (battleUpBack == null) {
            battleUpBack = CachedImage.load("/uiBattleUpBack.png", true);
        }
        if (battleDown == null) {
            battleDown = CachedImage.load("/uiBattleDown.png", true);
        }
        if (battleHead == null) {
            battleHead = CachedImage.load("/uiBattleHead.png", true);
        }
        if (lifeBar == null) {
            lifeBar = CachedImage.load("/uiBattleLifeBar.png", true);
        }
        if (magicBar == null) {
            magicBar = CachedImage.load("/uiBattleMagicBar.png", true);
        }
        GameCanvasMain.logMessage("b2");
        if (chooseMainBg == null) {
            chooseMainBg = CachedImage.load("/uiChooseMain.png", true);
        }
        if (chooseMainHead == null) {
            chooseMainHead = CachedImage.load("/uiChooseMainHead.png", true);
        }
        if (itemCompareBg == null) {
            itemCompareBg = CachedImage.load("/bgItemCompare.png", true);
        }
        GameCanvasMain.logMessage("b3");
        if (GameCanvasMain.soundEnabled) {
            battleBgm = new MidiPlayer("/battleBGM.mid", "audio/midi", true, true);
            winBgm = new MidiPlayer("/battleWin.mid", "audio/midi", true, false);
            battleBgm.play();
        }
        GameCanvasMain.logMessage("b4");
        GameCanvasMain.logMessage("b5");
        GameCanvasMain.logMessage("b6");
        castingImage = CachedImage.load("/casting.png", true);
        GameCanvasMain.logMessage("b7");
        starAnim = new Animation("star.ani");
        starImage = CachedImage.load("/star.png", true);
        GameCanvasMain.logMessage("b8");
        // tickRepaint calls between the heavier steps presumably let the screen redraw during
        // loading.
        BattleController.loadBackground();
        GameCanvasMain.logMessage("b9");
        SceneManager.tickRepaint();
        GameCanvasMain.logMessage("b10");
        BattleController.bgScroll = 0;
        BattleController.initActors();
        GameCanvasMain.logMessage("b11");
        SceneManager.tickRepaint();
        BattleController.createEnemies();
        GameCanvasMain.logMessage("b12");
        actionMenu = new ActionMenu();
        SceneManager.tickRepaint();
        GameCanvasMain.logMessage("b13");
        BattleController.initTurnQueue();
        GameCanvasMain.logMessage("b14");
        // State 0 shows the start message. updateConfirm waits for key 2 and then calls
        // finishTurn(false, 0), which moves to state 1 without removing anyone from the queue.
        BattleController.setState((byte)0);
        SceneManager.tickRepaint();
        GameCanvasMain.logMessage("b15");
        // Clears targets and experience left over from a previous battle.
        playerActors = new Unit[6];
        expGains = new short[3];
        SceneManager.tickRepaint();
        GameCanvasMain.logMessage("b16");
        // Team slot 0 starts every battle with no mp and slot 1 starts with full mp; other slots
        // keep what they had.
        GameCanvasMain.teams[0].mp = 0;
        GameCanvasMain.teams[1].mp = GameCanvasMain.teams[1].maxMp;
    }

    private static void initTurnQueue() {
        // buildTurnOrder creates its own Vector as well, so this first assignment is replaced
        // right away.
        turnQueue = new Vector();
        BattleController.buildTurnOrder();
    }

    /**
     * Selection sort by sortKey. It counts living active team members and all enemies, clears each
     * unit's done flag, and then, once per counted unit, appends the not-yet-picked unit with the
     * lowest key. Example: team keys {5, 3} and enemy keys {3, 1} give the order enemy 1, team 1,
     * enemy 0, team 0.
     */
    private static void buildTurnOrder() {
        turnQueue = new Vector();
        int lowest = 10000;
        Unit next = null;
        int totalUnits = 0;
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (!GameCanvasMain.teams[i].active || GameCanvasMain.teams[i].hp <= 0) continue;
            ++totalUnits;
        }
        for (int i = 0; i < enemies.length; ++i) {
            ++totalUnits;
        }
        // Both loops reset every team member and enemy, including inactive or dead ones, so stale
        // done flags from an earlier sort cannot hide a unit.
        for (int round = 0; round < GameCanvasMain.teams.length; ++round) {
            GameCanvasMain.teams[round].done = false;
        }
        for (int round = 0; round < enemies.length; ++round) {
            enemies[round].done = false;
        }
        for (int round = 0; round < totalUnits; ++round) {
            lowest = 10000;
            // The comparison is strictly less than, and team members are scanned before enemies.
            // On equal keys the earlier team member wins, and an enemy is picked only with a
            // strictly lower key.
            for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                if (GameCanvasMain.teams[i].done || !GameCanvasMain.teams[i].active || GameCanvasMain.teams[i].hp <= 0) continue;
                int order = GameCanvasMain.teams[i].sortKey;
                if (order >= lowest) continue;
                lowest = order;
                next = GameCanvasMain.teams[i];
            }
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].done) continue;
                int order = enemies[i].sortKey;
                if (order >= lowest) continue;
                lowest = order;
                next = enemies[i];
            }
            // The picked unit is marked done so the next round skips it. Then updateSlot and
            // snapToSlot set its place from its new position in the queue.
            next.done = true;
            turnQueue.addElement(next);
            next.updateSlot();
            next.snapToSlot();
        }
    }

    /**
     * Ends a battle: releases battle images, stops and drops the music, releases every enemy and
     * the loot. Any team member at 0 hp or below is brought back to 1 hp with deadState 0, so no
     * one leaves the battle dead.
     */
    public static void dispose() {
        headIcons = CachedImage.releaseImage(headIcons);
        castingImage = CachedImage.releaseImage(castingImage);
        damageBigNumbers = CachedImage.releaseImage(damageBigNumbers);
        damageSmallNumbers = CachedImage.releaseImage(damageSmallNumbers);
        starImage = CachedImage.releaseImage(starImage);
        if (GameCanvasMain.soundEnabled) {
            battleBgm.stop();
            winBgm.stop();
            battleBgm = null;
            winBgm = null;
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].releaseResources();
            enemies[i] = null;
        }
        enemies = null;
        lootItem = null;
        for (int i = 0; i < 3; ++i) {
            // Only team slots 0 to 2 are released and revived here.
            GameCanvasMain.teams[i].releaseResources();
            if (GameCanvasMain.teams[i].hp > 0) continue;
            GameCanvasMain.teams[i].hp = 1;
            GameCanvasMain.teams[i].deadState = 0;
        }
        currentActor = null;
    }

    /**
     * Stores the new state and then runs its entry work. States 0, 1, 12, 18, 20, 21 and 22 have
     * none here; other code sets up their data before the switch.
     */
    public static void setState(byte s) {
        BattleController.state = s;
        switch (state) {
            case 2: {
                BattleController.startVictory();
                break;
            }
            case 8: {
                // Entry to the command menu for a team member: the cursor goes back to slot 0, any
                // cast-time preview is cleared and mp regenerates, 5 for Player and 20 for
                // Warrior, clamped to maxMp. For example a Warrior at 90 of 100 mp rises to 110
                // and is clamped to 100.
                selectedSlot = 0;
                currentActor.setCastTime(0);
                if (currentActor instanceof Player) {
                    currentActor.mp += 5;
                } else if (currentActor instanceof Warrior) {
                    currentActor.mp += 20;
                }
                if (currentActor.mp > currentActor.maxMp) {
                    currentActor.mp = currentActor.maxMp;
                }
                GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
                break;
            }
            case 11: {
                // Approach for a plain attack. Attack 7, star 17 and skill effect 13 each prepare
                // their animation on entry and leave the per-tick work to update.
                BattleController.moveToTarget();
                break;
            }
            case 9: {
                GameCanvasMain.cursor.hide();
                BattleController.loadSkillList();
                break;
            }
            case 13: {
                BattleController.loadSkillEffect();
                break;
            }
            case 17: {
                BattleController.playStarAnim();
                break;
            }
            case 10: {
                GameCanvasMain.cursor.hide();
                BattleController.resetItemCursor();
                break;
            }
            case 19: {
                BattleController.handleDeath();
                break;
            }
            case 14: {
                BattleController.chooseEnemyTargets();
                break;
            }
            case 15: {
                BattleController.chooseAllyTargets();
                break;
            }
            case 7: {
                BattleController.attackState();
                break;
            }
            case 16: {
                BattleController.idleState();
                break;
            }
            case 23: {
                // Help screen: the game is resumed and the cursor hidden while MainMenu draws and
                // handles help.
                GameCanvasMain.onResume();
                GameCanvasMain.cursor.hide();
                break;
            }
            case 3: {
                // Win screen confirmed: experience and loot are applied. There is no break, but
                // this is the last case.
                BattleController.applyExpAndDrop();
            }
        }
    }

    private static void resetItemCursor() {
        // The item list always opens at the first slot with the highlight on the top row.
        itemIndex = 0;
        itemScroll = 0;
    }

    /**
     * Adds each team slot's experience, allowing at most one level gain per battle. Level L needs
     * L times the expPlus value. Example: level 4, expPlus 100, exp 380 plus a gain of 50 gives
     * 430, which is 400 or more, so exp becomes 30, the level becomes 5, and the member gets 5
     * attribute points and 1 skill point.
     */
    private static void applyExpAndDrop() {
        for (int i = 0; i < 3; ++i) {
            short gain = expGains[i];
            GameCanvasMain.teams[i].exp += gain;
            if (GameCanvasMain.teams[i].exp < GameCanvasMain.teams[i].level * GameCanvasMain.playerInfo.getInt("expPlus")) continue;
            GameCanvasMain.teams[i].exp -= GameCanvasMain.teams[i].level * GameCanvasMain.playerInfo.getInt("expPlus");
            GameCanvasMain.teams[i].level++;
            GameCanvasMain.teams[i].attributePoints += 5;
            GameCanvasMain.teams[i].skillPoints++;
        }
        // Stages 33 to 35 drop with a rate of 100 and stage 36 never drops. Elsewhere the rate is
        // the drop value per enemy times the enemy count; for example a drop value of 15 with
        // three enemies gives 45.
        int dropRate = 0;
        switch (StageScene.stageId) {
            case 33: 
            case 34: 
            case 35: {
                dropRate = 100;
                break;
            }
            case 36: {
                dropRate = 0;
                break;
            }
            default: {
                dropRate = GameCanvasMain.playerInfo.getInt("drop") * enemies.length;
            }
        }
        // Rolls whether anything drops. Without a drop the battle ends at once; with one, state 3
        // stays up until updateLootScreen sees a key press.
        if (GameCanvasMain.randomInRange(0, 99) < dropRate) {
            int value;
            byte kind;
            // A 1 in 1000 roll gives kind 13 at value 1. Otherwise the kind is 0 to 12 and the
            // value is within one of the map level, clamped to 1..50.
            if (GameCanvasMain.randomInRange(1, 1000) == 267) {
                kind = 13;
                value = 1;
            } else {
                kind = (byte)GameCanvasMain.randomInRange(0, 12);
                value = GameCanvasMain.randomInRange(StageScene.mapLevel - 1, StageScene.mapLevel + 1);
                if (value < 1) {
                    value = 1;
                } else if (value > 50) {
                    value = 50;
                }
            }
            lootSlot = -1;
            // Kinds 10 and 11 stack. The code looks for an existing item of the same kind whose
            // level matches (value - 1) / 10 + 1 and whose enhanceLevel is below 10. For example
            // value 23 gives level 3.
            if (kind == 10 || kind == 11) {
                for (int i = 0; i < GameCanvasMain.inventory.length; ++i) {
                    if (GameCanvasMain.inventory[i] == null || GameCanvasMain.inventory[i].kind != kind || GameCanvasMain.inventory[i].level != (byte)((value - 1) / 10 + 1) || GameCanvasMain.inventory[i].enhanceLevel >= 10) continue;
                    lootSlot = i;
                    break;
                }
            }
            // With no stack found, the first empty slot is taken, or else the first slot whose
            // item has quality 0 or less, which is then overwritten.
            if (lootSlot == -1) {
                for (int i = 0; i < GameCanvasMain.inventory.length; ++i) {
                    if (GameCanvasMain.inventory[i] == null) {
                        lootSlot = i;
                        break;
                    }
                    if (GameCanvasMain.inventory[i].quality > 0) continue;
                    lootSlot = i;
                    break;
                }
            }
            // Kind 12 items are built with an extra random rank from 1 to 10.
            if (kind == 12) {
                int rank = GameCanvasMain.randomInRange(1, 10);
                lootItem = new Item(kind, rank, value, false);
            } else {
                lootItem = new Item(kind, value, false);
            }
            // When the chosen slot holds a kind 10 or 11 item, its enhanceLevel goes up by one and
            // its value is recomputed instead of replacing it. lootItem is still kept so drawLoot
            // can show what dropped.
            if (lootSlot != -1) {
                boolean merged = false;
                if (GameCanvasMain.inventory[lootSlot] != null && (GameCanvasMain.inventory[lootSlot].kind == 10 || GameCanvasMain.inventory[lootSlot].kind == 11)) {
                    GameCanvasMain.inventory[lootSlot].enhanceLevel++;
                    GameCanvasMain.inventory[lootSlot].computeValue(false);
                    merged = true;
                }
                if (!merged) {
                    GameCanvasMain.inventory[lootSlot] = lootItem;
                }
            }
        } else {
            // No drop means no loot screen, so the battle leaves straight from the win screen.
            BattleController.leaveAfterWin();
        }
    }

    /**
     * Looks up an optional shot animation under the ".shot" key: in playerInfo, keyed by
     * playerIndex, for a Fighter; in enemyInfo, keyed by the sprite name for kind - 1, for
     * anything else. With at least an animation path and an image path it plays centred on screen
     * and sets state 21 directly, because state 21 has no entry work. Otherwise setState(13) loads
     * the skill effect at once.
     */
    private static void openShotEffect() {
        String[] shot;
        if (currentActor instanceof Fighter) {
            shot = GameCanvasMain.playerInfo.getStringArray("player" + ((Fighter)currentActor).playerIndex + ".shot");
        } else {
            shot = GameCanvasMain.enemyInfo.getStringArray("e" + Sprite.spriteNames[((Sprite)currentActor).kind - 1] + ".shot");
        }
        if (shot.length > 1) {
            shotAnim = new Animation(shot[0]);
            shotImage = CachedImage.load(shot[1], true);
            shotAnim.setSequenceAndPosition(0, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2);
            BattleController.state = 21;
        } else {
            BattleController.setState((byte)13);
        }
    }

    /**
     * Switches to the win music. Each team slot with hp above 0 earns ten times the level of every
     * enemy; for example enemies of level 3 and 5 give 80 to each living member.
     */
    private static void startVictory() {
        if (GameCanvasMain.soundEnabled) {
            battleBgm.stop();
            winBgm.play();
        }
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (GameCanvasMain.teams[i].hp <= 0) continue;
            for (int enemy = 0; enemy < enemies.length; ++enemy) {
                int n = i;
                expGains[n] = (short)(expGains[n] + enemies[enemy].level * 10);
            }
        }
    }

    /**
     * Starts the death sequence: death action 4, deadState 1, the tomb animation's first sequence,
     * and any charged skill dropped. updateDeathWait finishes it when that sequence ends.
     */
    private static void handleDeath() {
        deadActor.setAction(4);
        deadActor.deadState = 1;
        deadActor.tombAnim.setSequence(0);
        deadActor.skill = null;
    }

    /**
     * Chooses and applies one buff. skillId 15 means an item was used, 13 means a skill has
     * finished, and 12 means a plain attack has ended and passive skills may trigger on
     * triggerType. buffTargets, buffId and two extra values passed to addEffect are filled, then
     * the state moves to 18 to wait for the buff animations, or the turn simply ends.
     */
    private static void applySkillEffect(byte skillId, int triggerType) {
        boolean addBuff = false;
        byte buffId = 0;
        int total = 0;
        buffTargets = new Unit[6];
        int damageBonus = 0;
        int durationBonus = 0;
        int durationB = 0;
        switch (skillId) {
            case 15: {
                addBuff = true;
                // Items target the team member at targetIndex. Kind 10 gives buff 10, kind 11
                // gives buff 9, and the item's value is passed on. This reads inventory[itemIndex]
                // before the caller uses up the item.
                buffTargets[0] = GameCanvasMain.teams[targetIndex];
                switch (GameCanvasMain.inventory[BattleController.itemIndex].kind) {
                    case 10: {
                        buffId = 10;
                        break;
                    }
                    case 11: {
                        buffId = 9;
                        break;
                    }
                }
                durationBonus = GameCanvasMain.inventory[BattleController.itemIndex].value;
                durationB = 0;
                break;
            }
            case 13: {
                // Layout of causeBuffs for a skill: [0] buff id, [1] "0" for the caster or
                // anything else for the targets, [2] chance in percent, [3] and an optional [4]
                // extra values. Entries [2] to [4] may be "eff0" or "eff1" to take the skill's
                // effect values instead of a literal number.
                if (BattleController.currentSkill.causeBuffs.length > 1) {
                    String buffName = BattleController.currentSkill.causeBuffs[2];
                    if (buffName.equals("eff0")) {
                        damageBonus = BattleController.currentSkill.effect0;
                    } else if (buffName.equals("eff1")) {
                        damageBonus = BattleController.currentSkill.effect1;
                    } else {
                        damageBonus = Integer.parseInt(buffName);
                    }
                }
                // The chance is rolled separately for the caster or for each target. With a chance
                // of 30, a roll of 0 to 29 from randomInRange(0, 99) adds that unit.
                if (BattleController.currentSkill.causeBuffs[1].equals("0")) {
                    if (GameCanvasMain.randomInRange(0, 99) < damageBonus) {
                        addBuff = true;
                        buffTargets[total++] = currentActor;
                    }
                } else {
                    for (int i = 0; i < playerActors.length; ++i) {
                        if (playerActors[i] == null || GameCanvasMain.randomInRange(0, 99) >= damageBonus) continue;
                        addBuff = true;
                        buffTargets[total++] = playerActors[i];
                    }
                }
                // No target passed its roll, so buffId and the extra values are not needed.
                if (!addBuff) break;
                buffId = Byte.parseByte(BattleController.currentSkill.causeBuffs[0]);
                durationB = BattleController.getEffectValue(BattleController.currentSkill, BattleController.currentSkill.causeBuffs[3]);
                if (BattleController.currentSkill.causeBuffs.length <= 4) break;
                durationBonus = BattleController.getEffectValue(BattleController.currentSkill, BattleController.currentSkill.causeBuffs[4]);
                break;
            }
            case 12: {
                // Local holder for one passive candidate: its SkillDef, the buff id and the weight
                // to roll with.
                class BuffRoll {
                    public SkillDef skill;
                    public int damage;
                    public int weight;

                    public BuffRoll(SkillDef def, int dmg, int prob) {
                        this.skill = def;
                        this.damage = dmg;
                        this.weight = prob;
                    }
                }
                Hashtable<Integer, BuffRoll> buffs = new Hashtable<Integer, BuffRoll>();
                int totalBuffs = 0;
                // Collects passive skills from each active team member's learned stats (level
                // above 0). whenBuffs[0] of 0 requires the owner to be the attacker, 1 requires
                // the owner to be the main target, and the rest of whenBuffs lists the hit types
                // that can trigger it.
                for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                    for (int k = 0; k < GameCanvasMain.teams[i].stats.length; ++k) {
                        if (!GameCanvasMain.teams[i].active || GameCanvasMain.teams[i].stats[k] <= 0) continue;
                        SkillDef def = new SkillDef(GameCanvasMain.teams[i], (byte)i, k, GameCanvasMain.teams[i].stats[k]);
                        if (def.whenBuffs.length <= 1) continue;
                        boolean triggerTarget = false;
                        if (def.whenBuffs[0] == 0 && currentActor == GameCanvasMain.teams[i]) {
                            triggerTarget = true;
                        } else if (def.whenBuffs[0] == 1 && playerActors[0] == GameCanvasMain.teams[i]) {
                            triggerTarget = true;
                        }
                        if (triggerTarget) {
                            boolean couldTrigger = false;
                            for (int j = 1; j < def.whenBuffs.length; ++j) {
                                if (triggerType != def.whenBuffs[j]) continue;
                                couldTrigger = true;
                                break;
                            }
                            if (couldTrigger) {
                                BuffRoll roll = new BuffRoll(def, Integer.parseInt(def.causeBuffs[0]), BattleController.getEffectValue(def, def.causeBuffs[2]));
                                buffs.put(new Integer(totalBuffs), roll);
                                ++totalBuffs;
                            }
                        }
                    }
                }
                // Weighted pick. The extra last slot holds the chance of no buff when the weights
                // sum to less than 100. Example: weights 20 and 30 give an extra 50 and a roll of
                // 1 to 100, where 1-20 picks the first, 21-50 the second and 51-100 nothing.
                int[] rolls = new int[buffs.size() + 1];
                int[] buffIndices = new int[buffs.size()];
                SkillDef[] defs = new SkillDef[buffs.size()];
                int probTotal = 0;
                for (int i = 0; i < buffs.size(); ++i) {
                    BuffRoll roll = (BuffRoll)buffs.get(new Integer(i));
                    rolls[i] = roll.weight;
                    buffIndices[i] = roll.damage;
                    defs[i] = roll.skill;
                    probTotal += rolls[i];
                }
                // the last slot holds the chance that nothing triggers
                if (probTotal < 100) {
                    rolls[rolls.length - 1] = 100 - probTotal;
                    probTotal = 100;
                }
                int rand = GameCanvasMain.randomInRange(1, probTotal);
                int selectedRoll = 0;
                int start = 0;
                for (int i = 0; i < rolls.length; ++i) {
                    if (rand <= (start += rolls[i])) {
                        selectedRoll = i;
                        break;
                    }
                }
                // The extra slot was picked, so nothing triggers.
                if (selectedRoll == buffs.size()) break;
                addBuff = true;
                buffId = (byte)buffIndices[selectedRoll];
                // causeBuffs[1] evaluating to 0 puts the buff on the attacker; otherwise it goes
                // on the main target.
                if (BattleController.getEffectValue(defs[selectedRoll], defs[selectedRoll].causeBuffs[1]) == 0) {
                    buffTargets[total++] = currentActor;
                } else {
                    buffTargets[total++] = playerActors[0];
                }
                durationB = BattleController.getEffectValue(defs[selectedRoll], defs[selectedRoll].causeBuffs[3]);
                if (defs[selectedRoll].causeBuffs.length <= 4) break;
                durationBonus = BattleController.getEffectValue(defs[selectedRoll], defs[selectedRoll].causeBuffs[4]);
            }
        }
        // Without a buff the turn ends at once and the queue head is removed.
        if (!addBuff) {
            BattleController.finishTurn(true, 0);
            return;
        }
        // worked keeps the result of the last target handled, and that result alone decides
        // whether to wait in state 18 for buff animations.
        boolean worked = false;
        for (int i = 0; i < buffTargets.length; ++i) {
            if (buffTargets[i] == null) continue;
            System.out.println("BattleRes.initStateBuffing()->" + buffTargets[i].name + " got Buff" + buffId);
            worked = buffTargets[i].addEffect(buffId, currentActor, durationBonus, durationB);
        }
        if (worked) {
            BattleController.state = 18;
        } else {
            BattleController.finishTurn(true, 0);
        }
    }

    /**
     * Turns a causeBuffs entry into a number: "eff0" and "eff1" take the skill's effect values,
     * and any other text is parsed as an integer, which throws NumberFormatException if it is not
     * one.
     */
    private static int getEffectValue(SkillDef sd, String key) {
        int res = 0;
        if (key.equals("eff0")) {
            res = sd.effect0;
        } else if (key.equals("eff1")) {
            res = sd.effect1;
        } else {
            res = Integer.parseInt(key);
        }
        return res;
    }

    private static void playStarAnim() {
        // The star plays 30 pixels above the actor; updateStarWait waits for it to finish.
        starAnim.setSequenceAndPosition(0, currentActor.drawX, currentActor.drawY - 30);
    }

    private static void idleState() {
    }

    /**
     * Starts the strike. Kind 0 swings where it stands after walking up. Kinds 1 and 2 also start
     * the projectile's flight sequence, and updateAttackMove then moves it.
     */
    private static void attackState() {
        switch (currentActor.kind) {
            case 0: {
                currentActor.setAction(1);
                break;
            }
            case 1: 
            case 2: {
                currentActor.setAction(1);
                currentActor.moveAnim.setSequenceAndPosition(1, currentActor.currentX, currentActor.currentY);
            }
        }
    }

    private static void moveToTarget() {
        // The target is the main target in slot 0. A kind 0 attacker stops 30 pixels beside it: to
        // the right for a Fighter and to the left for anything else.
        actionX = playerActors[0].drawX;
        actionY = playerActors[0].drawY;
        switch (currentActor.kind) {
            case 0: {
                if (currentActor instanceof Fighter) {
                    actionX += 30;
                    break;
                }
                actionX -= 30;
                break;
            }
            case 1: {
                // Kinds 1 and 2 stay in place. The projectile starts from an offset of the
                // attacker's own position, recorded in throwStart so stepToward can take even
                // steps from there, and updateApproach waits for this first move sequence to end.
                actionY -= 20;
                currentActor.setAction(1);
                currentActor.throwStartX = currentActor.currentX = currentActor.drawX - 12;
                currentActor.throwStartY = currentActor.currentY = currentActor.drawY - 15;
                currentActor.moveAnim.setSequenceAndPosition(0, currentActor.currentX, currentActor.currentY);
                break;
            }
            case 2: {
                actionY -= 20;
                currentActor.setAction(1);
                currentActor.throwStartX = currentActor.currentX = currentActor.drawX;
                currentActor.throwStartY = currentActor.currentY = currentActor.drawY - 25;
                currentActor.moveAnim.setSequenceAndPosition(0, currentActor.currentX, currentActor.currentY);
            }
        }
    }

    private static void chooseAllyTargets() {
        // Cursor starts on team slot 0. For a skill the range comes from the skill info key built
        // from the class's stat name and the skill's stat index. An item gets range 6, a single
        // ally, and kind 11 items start on slot 2, where updateTargetAlly also locks the cursor.
        targetIndex = 0;
        switch (selectedSlot) {
            case 1: {
                byte skillIndex = skillIndices[BattleController.skillIndex];
                String para = SkillDef.statNames[((Fighter)currentActor).playerIndex] + skillIndex;
                targetRange = (byte)GameCanvasMain.skillInfo.getInt(para + ".range");
                break;
            }
            case 2: {
                targetRange = 6;
                if (BattleController.selectedSlot != 2 || GameCanvasMain.inventory[itemIndex].kind != 11) break;
                targetIndex = 2;
            }
        }
        BattleController.refreshTargets();
    }

    private static void chooseEnemyTargets() {
        // A plain attack uses range 0 for team slot 0 and 1 for everyone else. Both hit a single
        // enemy, but range 0 also limits the cursor in updateTargetEnemy.
        if (selectedSlot == 0) {
            if (currentActor == GameCanvasMain.teams[0]) {
                targetRange = 0;
            } else {
                targetRange = 1;
            }
        } else if (selectedSlot == 1) {
            byte skillIndex = skillIndices[BattleController.skillIndex];
            String para = SkillDef.statNames[((Fighter)currentActor).playerIndex] + skillIndex;
            targetRange = (byte)GameCanvasMain.skillInfo.getInt(para + ".range");
        }
        // The cursor starts on the actor's remembered target. On its first choice, team slot 0
        // starts on the last enemy and others on enemy 0. A remembered index past the end is
        // clamped to the last enemy.
        if (currentActor.lastTarget == -1) {
            if (currentActor == GameCanvasMain.teams[0]) {
                targetIndex = (byte)(enemies.length - 1);
                currentActor.lastTarget = targetIndex;
            } else {
                targetIndex = 0;
                currentActor.lastTarget = targetIndex;
            }
        } else {
            targetIndex = (byte)currentActor.lastTarget;
            if (targetIndex >= enemies.length) {
                targetIndex = (byte)(enemies.length - 1);
            }
        }
        BattleController.refreshTargets();
    }

    /**
     * Start-of-turn buff scan. From buffIndex on, active buffs with effect 1 or 7 are applied one
     * at a time: state 20 waits for each buff's animation, and then updateBuffWait calls back
     * here. Other entries are skipped by recursion, which goes at most as deep as the buffs array
     * is long. After the last buff a Fighter gets the command menu and anyone else acts on its
     * own.
     */
    private static void nextActorTurn() {
        if (buffIndex < currentActor.buffs.length) {
            boolean hasBuff = false;
            if (currentActor.buffs[buffIndex] != null && currentActor.buffs[buffIndex].active) {
                switch (currentActor.buffs[buffIndex].effectId) {
                    case 1: 
                    case 7: {
                        hasBuff = true;
                        break;
                    }
                    default: {
                        hasBuff = false;
                    }
                }
            }
            if (hasBuff) {
                state = 20;
                activeBuff = currentActor.buffs[buffIndex];
                activeBuff.update();
                activeBuff.apply();
                ++buffIndex;
            } else {
                ++buffIndex;
                BattleController.nextActorTurn();
            }
        } else if (currentActor instanceof Fighter) {
            BattleController.setState((byte)8);
        } else {
            ((Sprite)currentActor).act();
        }
    }

    private static void startDefeat() {
        // Set directly, since defeat needs no entry work; updateDefeat handles keys from here.
        state = 22;
    }

    public static void refreshTargets() {
        // Rebuilds the target list from targetRange and targetIndex, with slot 0 always the main
        // target. In shapes 2 and 4, the -1 and +1 neighbours skip index 2 and index 3 so a group
        // of three does not join the next group. The +3 and -3 steps reach the same spot in the
        // other group.
        playerActors = new Unit[6];
        int ptNum = 0;
        switch (targetRange) {
            default: {
                break;
            }
            case 0: 
            case 1: {
                playerActors[ptNum] = enemies[targetIndex];
                break;
            }
            // Example with six enemies and targetIndex 4: slots get 4, 3, 5 and 1, since 7 is out
            // of range. With targetIndex 2 they get 2, 1 and 5, because 3 is skipped and -1 is out
            // of range.
            case 2: {
                playerActors[ptNum++] = enemies[targetIndex];
                if (targetIndex - 1 >= 0 && targetIndex - 1 < enemies.length && targetIndex - 1 != 2) {
                    playerActors[ptNum++] = enemies[targetIndex - 1];
                }
                if (targetIndex + 1 >= 0 && targetIndex + 1 < enemies.length && targetIndex + 1 != 3) {
                    playerActors[ptNum++] = enemies[targetIndex + 1];
                }
                if (targetIndex - 3 >= 0 && targetIndex - 3 < enemies.length) {
                    playerActors[ptNum++] = enemies[targetIndex - 3];
                }
                if (targetIndex + 3 >= 0 && targetIndex + 3 < enemies.length) {
                    playerActors[ptNum++] = enemies[targetIndex + 3];
                }
                break;
            }
            case 3: {
                playerActors[ptNum++] = enemies[targetIndex];
                if (targetIndex - 3 >= 0 && targetIndex - 3 < enemies.length) {
                    playerActors[ptNum++] = enemies[targetIndex - 3];
                }
                if (targetIndex + 3 >= 0 && targetIndex + 3 < enemies.length) {
                    playerActors[ptNum++] = enemies[targetIndex + 3];
                }
                break;
            }
            case 4: {
                playerActors[ptNum++] = enemies[targetIndex];
                if (targetIndex - 1 >= 0 && targetIndex - 1 < enemies.length && targetIndex - 1 != 2) {
                    playerActors[ptNum++] = enemies[targetIndex - 1];
                }
                if (targetIndex + 1 >= 0 && targetIndex + 1 < enemies.length && targetIndex + 1 != 3) {
                    playerActors[ptNum++] = enemies[targetIndex + 1];
                }
                break;
            }
            // All enemies, main target first. With at most five enemies this fits in the six
            // slots.
            case 5: {
                playerActors[ptNum++] = enemies[targetIndex];
                for (int i = 0; i < enemies.length; ++i) {
                    if (i == targetIndex) continue;
                    playerActors[ptNum++] = enemies[i];
                }
                break;
            }
            case 6: {
                playerActors[ptNum] = GameCanvasMain.teams[targetIndex];
                break;
            }
            case 7: {
                // The chosen team member first, then every other active one.
                playerActors[ptNum++] = GameCanvasMain.teams[targetIndex];
                for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                    if (i == targetIndex || !GameCanvasMain.teams[i].active) continue;
                    playerActors[ptNum++] = GameCanvasMain.teams[i];
                }
            }
        }
        actionMenu.setTargets(playerActors);
        // The cursor follows the main target only on a team member's turn; enemies choose their
        // targets without it.
        if (currentActor instanceof Fighter) {
            GameCanvasMain.cursor.moveTo(playerActors[0].drawX, playerActors[0].drawY);
        }
    }

    private static void loadSkillList() {
        // Gathers the stat indices that have a name in the skill info and a level above 0.
        // tempSkills has room for 20 and is then trimmed to the real count.
        skillIndex = 0;
        skillScroll = 0;
        int total = 0;
        byte[] tempSkills = new byte[20];
        int k = 0;
        for (byte i = 0; i < ((Fighter)currentActor).stats.length; i = (byte)(i + 1)) {
            String para = SkillDef.statNames[((Fighter)currentActor).playerIndex] + i;
            if (GameCanvasMain.skillInfo.getString(para + ".name") == null || ((Fighter)currentActor).stats[i] <= 0) continue;
            ++total;
            tempSkills[k] = i;
            ++k;
        }
        BattleController.skillIndices = new byte[total];
        System.arraycopy(tempSkills, 0, skillIndices, 0, skillIndices.length);
        skillNames = new String[skillIndices.length];
        skillCosts = new short[skillIndices.length];
        skillTimes = new short[skillIndices.length];
        for (int i = 0; i < skillIndices.length; ++i) {
            String para = SkillDef.statNames[((Fighter)currentActor).playerIndex] + skillIndices[i];
            skillNames[i] = GameCanvasMain.skillInfo.getString(para + ".name");
            int[] cost = GameCanvasMain.skillInfo.getIntArray(para + ".cost");
            // Example: cost {5, 2} with the skill at level 3 gives 5 + 2 * 2 = 9, as SkillDef charges.
            skillCosts[i] = (short)(cost[0] + cost[1] * (((Fighter)currentActor).stats[skillIndices[i]] - 1));
            // The cast time comes from the skill info. For a Mage it is cut by 5 percent per level
            // of stat 11: a time of 40 with level 2 becomes 40 - 40 * 2 * 5 / 100 = 36. A time of
            // -1 is shown and used as 0.
            int time = GameCanvasMain.skillInfo.getInt(para + ".time");
            if (currentActor instanceof Mage) {
                time -= time * ((Fighter)currentActor).stats[11] * 5 / 100;
            }
            if (time == -1) {
                time = 0;
            }
            skillTimes[i] = (short)time;
        }
        // Shows the cast time of the first skill as soon as the list opens; updateSkillList
        // updates it as the cursor moves.
        currentActor.setCastTime(skillTimes[skillIndex]);
    }

    private static void loadSkillEffect() {
        // Sets up the skill's effect animations. files[0] is the base name of the image and
        // animation, files[1] the sequence to play and files[2] the placement: 0 at the caster, 1
        // on each living target, 2 once at the targets' centre. Other code reads files[3] to
        // decide whether to start the caster's casting animation.
        BattleController.effectAnims = new Animation[6];
        if (currentSkill.files[0].length() > 1) {
            if (BattleController.currentSkill.isAlpha) {
                skillImage = CachedImage.loadCustom("/" + BattleController.currentSkill.files[0] + ".png", true);
            } else {
                skillImage = CachedImage.load("/" + BattleController.currentSkill.files[0] + ".png", true);
            }
            System.out.println("skillImage=" + BattleController.currentSkill.files[0]);
            int seq = Integer.parseInt(BattleController.currentSkill.files[1]);
            switch (Integer.parseInt(BattleController.currentSkill.files[2])) {
                case 0: {
                    effectAnims[0] = new Animation("/" + BattleController.currentSkill.files[0] + ".ani");
                    effectAnims[0].setPosition(currentActor.drawX, currentActor.drawY);
                    break;
                }
                case 1: {
                    for (int i = 0; i < playerActors.length; ++i) {
                        if (playerActors[i] == null || playerActors[i].hp <= 0) continue;
                        effectAnims[i] = new Animation("/" + BattleController.currentSkill.files[0] + ".ani");
                        effectAnims[i].setPosition(playerActors[i].drawX, playerActors[i].drawY);
                    }
                    break;
                }
                case 2: {
                    // Centre of all filled target slots, living or not. For example targets at x
                    // 40 and 80 give 60.
                    int totalX = 0;
                    int totalY = 0;
                    int num = 0;
                    for (int i = 0; i < playerActors.length; ++i) {
                        if (playerActors[i] == null) continue;
                        totalX += playerActors[i].drawX;
                        totalY += playerActors[i].drawY;
                        ++num;
                    }
                    totalX /= num;
                    totalY /= num;
                    effectAnims[0] = new Animation("/" + BattleController.currentSkill.files[0] + ".ani");
                    effectAnims[0].setPosition(totalX, totalY);
                }
            }
            for (int i = 0; i < effectAnims.length; ++i) {
                if (effectAnims[i] == null) continue;
                effectAnims[i].setSequence(seq);
            }
        } else if (currentActor instanceof Player) {
            // A Player skill with no effect file uses the caster's own battle animation, one per
            // living target and placed at the caster. State 16 then moves each one to its target,
            // and reaches state 13 by direct assignment, so this set-up is not repeated.
            for (int i = 0; i < playerActors.length; ++i) {
                if (playerActors[i] == null || playerActors[i].hp <= 0) continue;
                switch (GameCanvasMain.teams[0].equipment[0].kind) {
                    case 0: 
                    case 2: 
                    case 4: {
                        byte level = GameCanvasMain.teams[0].equipment[0].level;
                        int effectIndex = -1;
                        break;
                    }
                    default: {
                        int effectIndex = -1;
                        byte level = GameCanvasMain.teams[0].equipment[0].level;
                    }
                }
                effectAnims[i] = new Animation(currentActor.battleAnim.data.path);
                effectAnims[i].setPosition(currentActor.drawX, currentActor.drawY);
                effectAnims[i].setSequence(0);
            }
            BattleController.setState((byte)16);
        } else {
            // An enemy skill with no effect file borrows the battle animation of team slot 0, 1 or
            // 2, chosen by the skill type, played once at the caster or on each target.
            int seq = Integer.parseInt(BattleController.currentSkill.files[1]);
            int targetType = Integer.parseInt(BattleController.currentSkill.files[2]);
            Unit targetActor = null;
            switch (currentSkill.type) {
                case 0: {
                    targetActor = GameCanvasMain.teams[0];
                    break;
                }
                case 1: {
                    targetActor = GameCanvasMain.teams[1];
                    break;
                }
                case 2: {
                    targetActor = GameCanvasMain.teams[2];
                }
            }
            switch (targetType) {
                case 0: {
                    effectAnims[0] = new Animation(targetActor.battleAnim.data.path);
                    effectAnims[0].setPosition(currentActor.drawX, currentActor.drawY);
                    break;
                }
                case 1: {
                    for (int i = 0; i < playerActors.length; ++i) {
                        if (playerActors[i] == null) continue;
                        effectAnims[i] = new Animation(targetActor.battleAnim.data.path);
                        effectAnims[i].setPosition(playerActors[i].drawX, playerActors[i].drawY);
                    }
                }
            }
            for (int i = 0; i < effectAnims.length; ++i) {
                if (effectAnims[i] == null) continue;
                effectAnims[i].setSequence(seq);
            }
        }
        // The mp cost is paid once the effects are set up. Action 2 keeps the caster in its
        // casting pose; the per-tick state handlers restore it if it changes.
        currentActor.mp -= BattleController.currentSkill.cost;
        currentActor.setAction(2);
    }

    private static void createEnemies() {
        // Stages 4, 19 and 27 have a single enemy and stage 36 has two. Elsewhere the count is
        // rolled from 1 to 3, or from 2 to 5 when team slot 2 is active.
        switch (stageId) {
            default: {
                if (!GameCanvasMain.teams[2].active) {
                    enemies = new Sprite[GameCanvasMain.randomInRange(1, 3)];
                } else {
                    enemies = new Sprite[GameCanvasMain.randomInRange(2, 5)];
                }
                break;
            }
            case 4: 
            case 19: 
            case 27: {
                enemies = new Sprite[1];
                break;
            }
            case 36: {
                enemies = new Sprite[2];
            }
        }
        for (byte i = 0; i < enemies.length; i = (byte)(i + 1)) {
            // Each enemy gets the stage id and its own index in the group.
            enemies[i] = new Sprite(stageId, i);
        }
    }

    private static void initActors() {
        // Every team slot, active or not, is prepared for battle.
        for (byte i = 0; i < GameCanvasMain.teams.length; i = (byte)(i + 1)) {
            GameCanvasMain.teams[i].enterBattle();
        }
    }

    private static void loadBackground() {
        // Picks the background from the map id. Style 0 also starts a particle effect over the
        // play area.
        switch (TileMap.mapId) {
            case 2: 
            case 7: 
            case 8: 
            case 10: 
            case 40: 
            case 41: 
            case 42: {
                bgStyle = 0;
                ParticleEffect.start(5, 120, true, false, 0, 0, 480, 0, 0, 23, 240, 261);
                break;
            }
            case 3: 
            case 4: 
            case 37: 
            case 38: 
            case 39: {
                bgStyle = 1;
                break;
            }
            case 36: {
                bgStyle = 2;
            }
        }
        switch (bgStyle) {
            case 0: {
                bgImage = CachedImage.load("/bgBattleSnow.png", true);
                if (cloudImage1 == null) {
                    cloudImage1 = CachedImage.load("/yun-01.png", true);
                }
                if (cloudImage2 == null) {
                    cloudImage2 = CachedImage.load("/yun-02.png", true);
                }
                // The cloud sizes are cached so updateBackground can tell when a cloud has fully
                // left the screen. Start positions are random, partly off-screen to the left or
                // top.
                cloudW1 = cloudImage1.getImage().getWidth();
                cloudH1 = cloudImage1.getImage().getHeight();
                cloudW2 = cloudImage2.getImage().getWidth();
                cloudH2 = cloudImage2.getImage().getHeight();
                cloudX1 = Draw.randomInRange(0 - cloudW1, 240);
                cloudY1 = Draw.randomInRange(23 - cloudH1, 284);
                cloudX2 = Draw.randomInRange(0 - cloudW2, 240);
                cloudY2 = Draw.randomInRange(23 - cloudH2, 284);
                break;
            }
            case 1: 
            case 2: {
                bgImage = CachedImage.load("/bgBattlePalace.png", true);
            }
        }
    }

    /**
     * Each damageRecords row is {value, age, type}, and a value of 0 marks a free row. The outer
     * loop runs ages from high to low, and each drawn row's age goes up by one. A row handled at
     * age i therefore no longer matches a later, lower age in the same frame, so each row is drawn
     * once per frame.
     */
    private static void drawDamageNumbers(Graphics g, Unit actor) {
        if (damageBigNumbers == null) {
            damageBigNumbers = CachedImage.load("/numDamageBig.png", true);
        }
        if (damageSmallNumbers == null) {
            damageSmallNumbers = CachedImage.load("/numDamageSmall.png", true);
        }
        for (int i = actor.damageRecords.length - 1; i >= 0; --i) {
            for (int k = 0; k < actor.damageRecords.length; ++k) {
                if (actor.damageRecords[k][0] == 0 || actor.damageRecords[k][1] != i) continue;
                switch (actor.damageRecords[k][2]) {
                    case 1: {
                        // Text rises 2 pixels per frame of age, and rows are spaced by their slot
                        // so several numbers on one unit do not overlap.
                        GameCanvasMain.drawText(g, GameCanvasMain.systemInfo.getString("battle.dodge"), 99, 33, actor.drawX, actor.drawY - 20 - actor.damageRecords[k][1] * 2 + k * 8, 0, 16711680, true, 0);
                        break;
                    }
                    case 2: {
                        GameCanvasMain.drawText(g, GameCanvasMain.systemInfo.getString("battle.parry") + "-" + actor.damageRecords[k][0], 99, 33, actor.drawX, actor.drawY - 20 - actor.damageRecords[k][1] * 2 + k * 8, 0, 16711680, true, 0);
                        break;
                    }
                    case 5: {
                        // Types 5 and 9 draw fixed text, and 1 and 2 draw texts from the system
                        // info, with the value added for type 2. All other types draw digits.
                        GameCanvasMain.drawText(g, "\u62b5\u6297", 99, 33, actor.drawX, actor.drawY - 20 - actor.damageRecords[k][1] * 2 + k * 8, 0, 16711680, true, 0);
                        break;
                    }
                    case 9: {
                        GameCanvasMain.drawText(g, "\u76fe", 99, 33, actor.drawX, actor.drawY - 20 - actor.damageRecords[k][1] * 2 + k * 8, 0, 16711680, true, 0);
                        break;
                    }
                    default: {
                        Image img;
                        // Types 3 and 6 use the big digit strip and all others the small one. A
                        // negative value, such as a heal from a negative skill percent, is drawn
                        // from its absolute value with the minus flag set.
                        if (actor.damageRecords[k][2] != 3 && actor.damageRecords[k][2] != 6) {
                            img = damageSmallNumbers.getImage();
                        } else {
                            img = damageBigNumbers.getImage();
                        }
                        int value = actor.damageRecords[k][0];
                        int negative = 0;
                        if (value < 0) {
                            negative = 1;
                            value = -value;
                        }
                        GameCanvasMain.drawNumberDigits(g, img, true, value, 33, actor.drawX, actor.drawY - 20 - actor.damageRecords[k][1] * 2 + k * img.getHeight() / 2, 2, negative);
                    }
                }
                // Ages advance here in paint, so a record lasts 10 painted frames and then its row
                // is freed.
                actor.damageRecords[k][1]++;
                if (actor.damageRecords[k][1] < 10) continue;
                actor.damageRecords[k][0] = 0;
                actor.damageRecords[k][1] = 0;
            }
        }
    }

    /**
     * True once every record is free (value and age both 0). The turn states use it to wait until
     * all numbers on a unit have faded.
     */
    private static boolean damageNumbersDone(Unit player) {
        boolean allDone = true;
        for (int i = 0; i < player.damageRecords.length; ++i) {
            if (player.damageRecords[i][0] == 0 && player.damageRecords[i][1] == 0) continue;
            allDone = false;
            break;
        }
        return allDone;
    }

    /**
     * Resolves one hit of a plain attack on enemy; totalHits is the number of hit frames the
     * damage is split across. The chances are rolled together: with 10, 15 and 20 the sum 45 is
     * raised to 100, and a roll of 1-10 gives result 1, 11-25 result 2, 26-45 result 3 and 46-100
     * result 4. With chances summing over 100, the roll range grows to that sum, so result 4
     * cannot occur.
     */
    private static void applyAttack(Unit enemy, byte totalHits) {
        // chances of dodge, critical and parry, in that order
        int[] hitPara = new int[3];
        int sum = 0;
        hitPara[0] = enemy.currentStats[6];
        int sum1 = sum + hitPara[0];
        hitPara[1] = enemy.currentStats[9];
        int sum2 = sum1 + hitPara[1];
        hitPara[2] = currentActor.currentStats[7];
        // Each active effect-3 buff on the attacker adds its amount to the third chance, and
        // apply() is called on it.
        for (int i = 0; i < currentActor.buffs.length; ++i) {
            if (currentActor.buffs[i] == null || !currentActor.buffs[i].active || currentActor.buffs[i].effectId != 3) continue;
            hitPara[2] += currentActor.buffs[i].amount;
            currentActor.buffs[i].apply();
        }
        int rollTotal = sum2 + hitPara[2];
        if (rollTotal < 100) {
            rollTotal = 100;
        }
        int rand = GameCanvasMain.randomInRange(1, rollTotal);
        byte hitRate = 0;
        int start = 0;
        for (int i = 0; i < hitPara.length; ++i) {
            start += hitPara[i];
            if (rand <= start) {
                hitRate = (byte)(i + 1);
                break;
            }
        }
        if (hitRate == 0) {
            hitRate = 4;
        }
        int realDamage = 1;
        switch (hitRate) {
            case 1: {
                // Result 1 does no damage; the target is nudged and a record of value 1 with type
                // 1 is added below.
                enemy.nudgeDraw();
                break;
            }
            case 2: 
            case 3: 
            case 4: {
                // The first active effect-2 buff on the target absorbs the hit. The buff is
                // applied and updated, no hp is lost, and a record of value 1 with type 9 is
                // shown.
                boolean hasShield = false;
                for (int i = 0; i < enemy.buffs.length; ++i) {
                    if (enemy.buffs[i] == null || !enemy.buffs[i].active || enemy.buffs[i].effectId != 2) continue;
                    hasShield = true;
                    enemy.buffs[i].apply();
                    enemy.buffs[i].update();
                    hitRate = 9;
                    System.out.println("***buff\u751f\u6548: " + enemy.name + "'s Buff Shield Worked" + "***");
                    break;
                }
                if (hasShield) break;
                enemy.setAction(3);
                // Defence percent from the target's stat 1, scaled down as the attacker's level
                // rises and capped at 99. Example: stat 200 against level 11 gives 200 * 75 / 20 /
                // 100 = 7.
                int def = enemy.currentStats[1] * 75 / (currentActor.level + 9) / 100;
                if (def > 99) {
                    def = 99;
                }
                // Continuing the example, attack stat 300 with one hit gives 300 * 93 / 100 / 10 =
                // 27. The order of the integer divisions decides where rounding happens.
                realDamage = currentActor.currentStats[0] * (100 - def) / 100 / 10 / totalHits;
                effectX = enemy.drawX;
                effectY = enemy.drawY - 16;
                if (enemy instanceof Fighter) {
                    int hitBack = 1;
                } else {
                    int hitBack = 0;
                }
                // Result 3 doubles the damage and result 2 halves it. The minimum of 1 then keeps
                // every landed hit visible.
                if (hitRate == 3) {
                    realDamage *= 2;
                } else if (hitRate == 2) {
                    realDamage /= 2;
                }
                if (realDamage == 0) {
                    realDamage = 1;
                }
                // An active effect-6 buff on the target adds its amount in percent; 27 with 20
                // becomes 32.
                boolean hasAmp = false;
                int enhance = 0;
                for (int i = 0; i < enemy.buffs.length; ++i) {
                    if (enemy.buffs[i] == null || !enemy.buffs[i].active || enemy.buffs[i].effectId != 6) continue;
                    hasAmp = true;
                    enhance = enemy.buffs[i].amount;
                    break;
                }
                if (hasAmp) {
                    realDamage = realDamage * (100 + enhance) / 100;
                    System.out.println("***buff\u751f\u6548: " + enemy.name + "\u53d7\u5230\u7784\u51c6\u989d\u5916\u51cf\u5c11\u751f\u547d" + enhance + "%***");
                }
                enemy.hp -= realDamage;
                if (enemy.hp < 0) {
                    enemy.hp = 0;
                }
                // Damage taken by an enemy adds threat against the attacker through
                // Sprite.addThreat.
                if (realDamage > 0 && enemy instanceof Sprite) {
                    ((Sprite)enemy).addThreat(realDamage, currentActor);
                }
                // A Player target regains 5 mp per hit. When the attacker is also a Player, the
                // target's skill 18 gives an effect0 percent chance to send half the damage (at
                // least 1) back to the attacker with the same hit type.
                if (enemy instanceof Player) {
                    enemy.mp += 5;
                    if (enemy.mp > enemy.maxMp) {
                        enemy.mp = enemy.maxMp;
                    }
                    if (currentActor instanceof Player) {
                        SkillDef sd = new SkillDef(enemy, (byte)0, 18, ((Fighter)enemy).stats[18]);
                        if (sd.index > 0 && GameCanvasMain.randomInRange(0, 99) < sd.effect0) {
                            int ampDamage = realDamage * 50 / 100;
                            if (ampDamage < 1) {
                                ampDamage = 1;
                            }
                            currentActor.hp -= ampDamage;
                            if (currentActor.hp < 0) {
                                currentActor.hp = 0;
                            }
                            BattleController.addDamageRecord(currentActor, ampDamage, hitRate);
                        }
                    }
                }
                // A Player attacker gains 10 mp per landed hit, clamped to maxMp.
                if (!(currentActor instanceof Player)) break;
                currentActor.mp += 10;
                if (currentActor.mp <= currentActor.maxMp) break;
                currentActor.mp = currentActor.maxMp;
                break;
            }
            default: {
                break;
            }
        }
        // A record is added for every outcome, dodges included, and the result is kept for passive
        // triggers.
        BattleController.addDamageRecord(enemy, realDamage, hitRate);
        lastHitType = hitRate;
    }

    /**
     * Stores a number to show over actor in the first free row. When all rows are in use the
     * number is dropped, and a damage of 0 would leave the row looking free.
     */
    public static void addDamageRecord(Unit actor, int damage, byte type) {
        for (int i = 0; i < actor.damageRecords.length; ++i) {
            if (actor.damageRecords[i][0] != 0) continue;
            actor.damageRecords[i][0] = (short)damage;
            actor.damageRecords[i][1] = 0;
            actor.damageRecords[i][2] = (short)type;
            break;
        }
    }

    /**
     * Applies one hit frame of a skill to a living target. damageRolls[0] gives a percent ("eff0",
     * "eff1" or a negated form) and damageRolls[1] the base: P_ATK, M_ATK, ALL_LIFE or LEFT_LIFE.
     * A negative percent heals, and hp is then clamped to maxHp.
     */
    private static void applySkillDamage(Unit enemy, int totalHits) {
        if (enemy.hp > 0 && BattleController.currentSkill.damageRolls.length > 1) {
            int percent = 0;
            if (currentSkill.damageRolls[0].equals("eff0")) {
                percent = BattleController.currentSkill.effect0;
            } else if (currentSkill.damageRolls[0].equals("eff1")) {
                percent = BattleController.currentSkill.effect1;
            } else if (currentSkill.damageRolls[0].equals("-eff0")) {
                percent = -BattleController.currentSkill.effect0;
            } else if (currentSkill.damageRolls[0].equals("-eff1")) {
                percent = -BattleController.currentSkill.effect1;
            }
            int dam = 0;
            boolean isCrt = false;
            // Physical base: the same defence formula as a plain attack, before splitting, with
            // stat 7 as the chance to double.
            if (currentSkill.damageRolls[1].equals("P_ATK")) {
                int def = enemy.currentStats[1] * 75 / (currentActor.level + 9) / 100;
                dam = currentActor.currentStats[0] * (100 - def) / 100 / 10;
                if (GameCanvasMain.randomInRange(0, 99) < currentActor.currentStats[7]) {
                    isCrt = true;
                    dam *= 2;
                } else {
                    isCrt = false;
                }
            } else if (currentSkill.damageRolls[1].equals("M_ATK")) {
                int mdef;
                // A level gap of more than 4 decides outright: a much stronger caster ignores
                // resistance, and a much weaker one is fully resisted.
                if (currentActor.level > enemy.level + 4) {
                    mdef = 0;
                } else if (currentActor.level < enemy.level - 4) {
                    mdef = 100;
                } else {
                    short n = enemy.currentStats[4];
                    // n / 50 picks the table row at or below the stat, and maxn is the next row,
                    // both capped at the last row (5). The value is interpolated between the two
                    // rows.
                    int posn = n / 50;
                    // Example: stat 120 gives row 2 and row 3, and each threshold moves 20/50 of
                    // the way from its row-2 value to its row-3 value.
                    int maxn = n / 50 + 1;
                    if (posn > 5) {
                        posn = 5;
                    }
                    if (maxn > 5) {
                        maxn = 5;
                    }
                    // interpolate the resist chances between two table rows
                    byte[] hitRates = new byte[5];
                    for (int i = 0; i < 5; ++i) {
                        int temp = (n - posn * 50) * (damageTable[maxn][i] - damageTable[posn][i]) / 50;
                        hitRates[i] = (byte)(damageTable[posn][i] + temp);
                    }
                    // One roll against the interpolated limits, tested from full reduction down; a
                    // roll above all four means no reduction.
                    int rand = GameCanvasMain.randomInRange(0, 99);
                    if (rand <= hitRates[0]) {
                        mdef = 100;
                    } else if (rand <= hitRates[1]) {
                        mdef = 75;
                    } else if (rand <= hitRates[2]) {
                        mdef = 50;
                    } else if (rand <= hitRates[3]) {
                        mdef = 25;
                    } else {
                        mdef = 0;
                    }
                }
                // Magic base: attacker stat 2 less the reduction, with stat 8 as the chance to
                // double.
                dam = currentActor.currentStats[2] * (100 - mdef) / 100;
                if (GameCanvasMain.randomInRange(0, 99) < currentActor.currentStats[8]) {
                    isCrt = true;
                    dam *= 2;
                } else {
                    isCrt = false;
                }
            } else if (currentSkill.damageRolls[1].equals("ALL_LIFE")) {
                // ALL_LIFE bases the damage on the target's maxHp and LEFT_LIFE on its current hp,
                // both with the stat 8 double chance.
                dam = enemy.maxHp;
                if (GameCanvasMain.randomInRange(0, 99) < currentActor.currentStats[8]) {
                    isCrt = true;
                    dam *= 2;
                } else {
                    isCrt = false;
                }
            } else if (currentSkill.damageRolls[1].equals("LEFT_LIFE")) {
                dam = enemy.hp;
                if (GameCanvasMain.randomInRange(0, 99) < currentActor.currentStats[8]) {
                    isCrt = true;
                    dam *= 2;
                } else {
                    isCrt = false;
                }
            }
            // Example: percent 150, base 40 and 2 hit frames give 150 * 40 / 100 / 2 = 30 per
            // frame.
            int realDamage = percent * dam / 100 / totalHits;
            enemy.hp -= realDamage;
            if (enemy.hp < 0) {
                enemy.hp = 0;
            } else if (enemy.hp > enemy.maxHp) {
                enemy.hp = enemy.maxHp;
            }
            if (realDamage > 0 && enemy instanceof Sprite) {
                ((Sprite)enemy).addThreat(realDamage, currentActor);
            }
            // A zero result is shown as value 1 with type 5, since a value of 0 would mark the
            // record free. A critical shows type 6 in big digits and a normal hit type 7.
            if (realDamage == 0) {
                BattleController.addDamageRecord(enemy, 1, (byte)5);
            } else if (isCrt) {
                enemy.setAction(3);
                BattleController.addDamageRecord(enemy, realDamage, (byte)6);
            } else {
                enemy.setAction(3);
                BattleController.addDamageRecord(enemy, realDamage, (byte)7);
            }
        }
    }

    private static void drawBackground(Graphics g) {
        // Background is centred horizontally with its centre at y 151.
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        bgImage.drawAt(g, ScreenMetrics.screenWidth / 2, 151, 3);
    }

    private static void drawCloud(Graphics g) {
        // Clouds and particles are drawn over the units but clipped to the area between the top
        // bar and the bottom panel.
        g.setClip(0, 23, 240, 261);
        switch (bgStyle) {
            case 0: {
                cloudImage1.drawAt(g, cloudX1, cloudY1, 0);
                cloudImage2.drawAt(g, cloudX2, cloudY2, 0);
            }
        }
        if (ScreenMetrics.particlesOn) {
            ParticleEffect.paint(g);
        }
    }

    public static void paint(Graphics g) {
        // Draws one frame in layers: a white fill, the background, and a black cover while a star,
        // buff, shot or skill effect plays. Then come target markers, enemies, team, the melee
        // actor on top, the projectile, skill effects, the star, clouds, damage numbers and
        // finally the HUD and menus. Any exception is printed and the frame is dropped.
        try {
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            BattleController.drawBackground(g);
            switch (state) {
                case 17: 
                case 18: 
                case 21: 
                case 13: 
                case 16: {
                    g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                }
            }
            BattleController.drawOverlay(g);
            boolean flag = true;
            if (flag) {
                // a melee attacker is drawn last so it stays on top
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; ++i) {
                        boolean skip = false;
                        if (currentActor != null && currentActor.kind == 0 && currentActor == enemies[i]) {
                            skip = true;
                        }
                        if (skip) continue;
                        enemies[i].paint(g);
                    }
                }
                // Inactive team slots are not drawn.
                for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                    boolean skip = false;
                    if (currentActor != null && currentActor.kind == 0 && currentActor == GameCanvasMain.teams[i]) {
                        skip = true;
                    }
                    if (skip || !GameCanvasMain.teams[i].active) continue;
                    GameCanvasMain.teams[i].paint(g);
                }
                if (currentActor != null && currentActor.kind == 0) {
                    currentActor.paint(g);
                }
            }
            // The projectile of a kind 1 or 2 attacker is drawn at its own flight position.
            if (currentActor != null && currentActor.moveAnim != null && currentActor.throwImage != null) {
                currentActor.moveAnim.drawAt(g, currentActor.throwImage.getImage(), currentActor.currentX, currentActor.currentY);
            }
            if (effectAnims != null) {
                for (int i = 0; i < effectAnims.length; ++i) {
                    if (effectAnims[i] == null || currentSkill == null) continue;
                    // Effects with their own file draw with skillImage. Effects without one draw
                    // with the portrait image of the team slot chosen by the skill type.
                    if (BattleController.currentSkill.files[0].length() > 1) {
                        if (skillImage == null) continue;
                        effectAnims[i].draw(g, skillImage.getImage());
                        continue;
                    }
                    Unit refActor = null;
                    switch (currentSkill.type) {
                        default: {
                            break;
                        }
                        case 0: {
                            refActor = GameCanvasMain.teams[0];
                            break;
                        }
                        case 1: {
                            refActor = GameCanvasMain.teams[1];
                            break;
                        }
                        case 2: {
                            refActor = GameCanvasMain.teams[2];
                        }
                    }
                    effectAnims[i].draw(g, refActor.portrait.getImage());
                }
            }
            if (starAnim != null && starImage != null) {
                starAnim.draw(g, starImage.getImage());
            }
            BattleController.drawCloud(g);
            if (flag) {
                // Errors while drawing damage numbers are ignored so that the HUD and menus below
                // are still drawn.
                try {
                    for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                        if (!GameCanvasMain.teams[i].active) continue;
                        BattleController.drawDamageNumbers(g, GameCanvasMain.teams[i]);
                    }
                    for (int i = 0; i < enemies.length; ++i) {
                        BattleController.drawDamageNumbers(g, enemies[i]);
                    }
                }
                catch (Exception exception) {
                }
            }
            BattleController.drawState(g);
        }
        catch (Exception e) {
            System.out.println("---------Battle Bug:------------");
            e.printStackTrace();
            System.out.println("--------------------------------");
        }
    }

    private static void drawOverlay(Graphics g) {
        // Debug target lines are hidden on the start message. Target markers show only while
        // choosing enemy or ally targets.
        if (showDebug && state != 0) {
            BattleController.drawTargetLines(g);
        }
        switch (state) {
            default: {
                break;
            }
            case 14: 
            case 15: {
                BattleController.drawTargetMarkers(g);
            }
        }
    }

    private static void drawTargetLines(Graphics g) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].hp <= 0) continue;
                BattleController.drawTargetLine(g, enemies[i], enemies[i].target);
            }
        }
    }

    /**
     * Draws ellipses at both units and a line between them in dark red. It then draws them again
     * in bright red, clipped to the 30 pixel strip at bgScroll, so a highlight sweeps across as
     * bgScroll moves.
     */
    private static void drawTargetLine(Graphics g, Unit attackActor, Unit target) {
        int rw = 22;
        int rh = 9;
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(6553600);
        g.drawArc(attackActor.drawX - rw / 2, attackActor.drawY - rh / 2, rw, rh, 0, 360);
        g.drawArc(target.drawX - rw / 2, target.drawY - rh / 2, rw, rh, 0, 360);
        g.drawLine(attackActor.drawX, attackActor.drawY, target.drawX, target.drawY);
        g.setClip(bgScroll, 0, 30, ScreenMetrics.screenHeight);
        g.setColor(16711680);
        g.drawArc(attackActor.drawX - rw / 2, attackActor.drawY - rh / 2, rw, rh, 0, 360);
        g.drawArc(target.drawX - rw / 2, target.drawY - rh / 2, rw, rh, 0, 360);
        g.drawLine(attackActor.drawX, attackActor.drawY, target.drawX, target.drawY);
    }

    private static void drawState(Graphics g) {
        // Action menu, HUD and centre soft key are drawn in every state, and the panel for the
        // current state goes on top.
        BattleController.drawActionMenu(g);
        BattleController.drawHud(g);
        GameCanvasMain.drawCenterSoftKey(g);
        switch (state) {
            default: {
                break;
            }
            case 2: {
                BattleController.drawWin(g);
                break;
            }
            case 9: {
                BattleController.drawSkillMenu(g);
                break;
            }
            case 10: {
                BattleController.drawItemMenu(g);
                break;
            }
            case 8: {
                BattleController.drawCommandMenu(g, currentActor);
                break;
            }
            case 11: {
                BattleController.drawNothing(g);
                break;
            }
            case 21: {
                BattleController.drawShot(g);
                break;
            }
            case 3: {
                BattleController.drawLoot(g);
                break;
            }
            case 0: {
                BattleController.drawStartText(g);
                break;
            }
            case 22: {
                BattleController.drawDefeat(g);
                break;
            }
            case 23: {
                MainMenu.paintHelp(g);
                break;
            }
            case 14: 
            case 15: {
                BattleController.drawEmpty(g);
            }
        }
    }

    private static void updateHelp() {
        // Key 1 leaves help by setting state 8 directly, so the command menu's mp gain is not
        // repeated.
        if (GameCanvasMain.keyPressedState.isPressed(1)) {
            GameCanvasMain.onPause();
            BattleController.state = 8;
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
            return;
        }
        MainMenu.handleHelpInput(GameCanvasMain.keyPressedState);
    }

    /**
     * The panel height is one font row for each full line of text plus one, where a line holds
     * (screen width - 32) / char width characters. For example a 30-character message with 13 per
     * line needs 30 / 13 + 1 = 3 rows.
     */
    private static void drawDefeat(Graphics g) {
        String message = "\u5168\u5458\u9635\u4ea1\uff0c\u786e\u5b9a\u952e\u8bfb\u53d6\u6700\u8fd1\u5b58\u6863\uff0c\u53d6\u6d88\u952e\u56de\u5230\u4e3b\u83dc\u5355\u3002";
        int width = ScreenMetrics.screenWidth - 32;
        int height = ScreenMetrics.fontHeight * (message.length() / ((ScreenMetrics.screenWidth - 32) / ScreenMetrics.chineseCharWidth) + 1);
        int x = ScreenMetrics.screenWidth / 2 - width / 2;
        int y = ScreenMetrics.screenHeight / 2 - height / 2;
        GameCanvasMain.drawPanel(g, x - 2, y - 2, width + 4, height + 4);
        GameCanvasMain.drawWrappedText(g, message, width / ScreenMetrics.chineseCharWidth, 0, x, y, 0, 16777215, false, 0);
        GameCanvasMain.drawLeftSoftKey(g);
        GameCanvasMain.drawRightSoftKey(g);
    }

    /**
     * Item picker: a header showing "slot/capacity", a scrolling list and a detail area for the
     * selected item.
     */
    private static void drawItemMenu(Graphics g) {
        int width = 150;
        int height = 230;
        int x = ScreenMetrics.screenWidth / 2 - width / 2;
        int y = ScreenMetrics.screenHeight / 2 - height / 2;
        itemCompareBg.drawRegionClipped(g, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        int panelY = y;
        GameCanvasMain.drawTextFrame(g, x, panelY, width, ScreenMetrics.fontHeight, "");
        GameCanvasMain.drawText(g, itemIndex + 1 + "/" + GameCanvasMain.itemCapacity, 99, 24, x + width - 1, panelY, 0, 16777215, false, 0);
        panelY += ScreenMetrics.fontHeight + 1;
        // Rows that fit in the 230 pixel panel after the header and a three-row detail area. With
        // a 16 pixel font, (230 - 17 - 50) / 16 = 10.
        BattleController.visibleRows = (230 - (panelY - y) - (ScreenMetrics.fontHeight * 3 + 2)) / ScreenMetrics.fontHeight;
        GameCanvasMain.drawTextFrame(g, x, panelY, width - 8, visibleRows * ScreenMetrics.fontHeight, "");
        GameCanvasMain.drawTextFrame(g, x + (width - 7), panelY, 7, visibleRows * ScreenMetrics.fontHeight, "");
        GameCanvasMain.drawVerticalArrows(g, x + (width - 7) + 3, panelY + 2, visibleRows * ScreenMetrics.fontHeight - 4);
        GameCanvasMain.drawFrame(g, x, panelY + itemScroll * ScreenMetrics.fontHeight, width - 8, ScreenMetrics.fontHeight, state, 10, false, true);
        // Row i shows inventory slot itemIndex - itemScroll + i, so the highlighted row matches
        // itemIndex. Kinds 10 and 11 are drawn with the extra flag set.
        for (byte i = 0; i < visibleRows; i = (byte)(i + 1)) {
            if (GameCanvasMain.inventory[i + (itemIndex - itemScroll)] == null) continue;
            boolean isLearnSkill = false;
            switch (GameCanvasMain.inventory[i + (itemIndex - itemScroll)].kind) {
                case 10: 
                case 11: {
                    isLearnSkill = true;
                    break;
                }
                default: {
                    isLearnSkill = false;
                }
            }
            GameCanvasMain.inventory[i + (itemIndex - itemScroll)].drawItem(g, x + 1, panelY + i * ScreenMetrics.fontHeight, 0, isLearnSkill, 0, false);
        }
        int detailY = panelY + (visibleRows * ScreenMetrics.fontHeight + 1);
        GameCanvasMain.drawTextFrame(g, x, detailY, width, height - (detailY - y), "");
        ++detailY;
        if (GameCanvasMain.inventory[itemIndex] != null) {
            GameCanvasMain.inventory[itemIndex].drawSlot(g, x + 1, detailY, width, height - (detailY - y), false, 0, true, false);
        }
    }

    private static void drawShot(Graphics g) {
        // A black 64 by 32 box is drawn behind the shot animation at the centre of the screen.
        if (shotAnim != null) {
            GameCanvasMain.drawPanel(g, ScreenMetrics.screenWidth / 2 - 32, ScreenMetrics.screenHeight / 2 - 16, 64, 32);
            g.setColor(0);
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            g.fillRect(ScreenMetrics.screenWidth / 2 - 32, ScreenMetrics.screenHeight / 2 - 16, 64, 32);
            shotAnim.draw(g, shotImage.getImage());
        }
    }

    private static void drawLoot(Graphics g) {
        if (lootItem != null) {
            int height = ScreenMetrics.fontHeight * 2 + 2;
            int y = ScreenMetrics.screenHeight / 2 - height / 2;
            int width = ScreenMetrics.chineseCharWidth * 8 + 4;
            int x = ScreenMetrics.screenWidth / 2 - width / 2;
            GameCanvasMain.drawPanel(g, x, y, width, height);
            int drawY = y;
            GameCanvasMain.drawText(g, GameCanvasMain.systemInfo.getString("battle.loot"), 99, 17, ScreenMetrics.screenWidth / 2, drawY, 0, 37888, false, 0);
            drawY += ScreenMetrics.fontHeight;
            GameCanvasMain.drawLine(g, x, drawY, x + width - 1, drawY);
            drawY += 2;
            if (lootSlot > -1) {
                // A slot was found, so the dropped item is shown; with lootSlot -1 the
                // full-inventory text is shown instead.
                lootItem.drawItem(g, x + 1, drawY, width - 2, true, 2, false);
            } else {
                GameCanvasMain.drawText(g, GameCanvasMain.systemInfo.getString("battle.itemFull"), 99, 0, x + 1, drawY, 0, 16777215, false, 0);
            }
        }
    }

    /**
     * Lists each active member's experience gain. The level-up note uses the same threshold as
     * applyExpAndDrop, checked before the gain is added, so it predicts what confirming will do.
     */
    private static void drawWin(Graphics g) {
        int height = ScreenMetrics.fontHeight * 4 + 2;
        int y = ScreenMetrics.screenHeight / 2 - height / 2;
        int width = ScreenMetrics.chineseCharWidth * 8 + 4;
        int x = ScreenMetrics.screenWidth / 2 - width / 2;
        GameCanvasMain.drawPanel(g, x, y, width, height);
        int drawY = y;
        GameCanvasMain.drawText(g, new StringBuffer(GameCanvasMain.systemInfo.getString("battle.win")).toString(), 99, 17, ScreenMetrics.screenWidth / 2, drawY, 0, 37888, false, 0);
        drawY += ScreenMetrics.fontHeight;
        GameCanvasMain.drawLine(g, x, drawY, x + width - 1, drawY);
        drawY += 2;
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (!GameCanvasMain.teams[i].active) continue;
            StringBuffer name = new StringBuffer(GameCanvasMain.teams[i].name + " +" + expGains[i]);
            if (GameCanvasMain.teams[i].exp + expGains[i] >= GameCanvasMain.teams[i].level * GameCanvasMain.playerInfo.getInt("expPlus")) {
                name.append(" ");
                name.append(GameCanvasMain.systemInfo.getString("battle.update"));
            }
            GameCanvasMain.drawText(g, name.toString(), 99, 0, x + 1, drawY + i * ScreenMetrics.fontHeight, 0, 16777215, false, 0);
        }
    }

    private static void drawSkillMenu(Graphics g) {
        int height = 230;
        int y = ScreenMetrics.screenHeight / 2 - height / 2;
        int x = ScreenMetrics.screenWidth / 2 - 75;
        int panelY = y;
        itemCompareBg.drawRegionClipped(g, ScreenMetrics.screenWidth / 2, ScreenMetrics.screenHeight / 2, 3, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        GameCanvasMain.drawTextFrame(g, x, panelY, 150, ScreenMetrics.fontHeight * 3, "");
        GameCanvasMain.drawTextFrame(g, x + 143, panelY, 7, ScreenMetrics.fontHeight * 3, "");
        GameCanvasMain.drawVerticalArrows(g, x + 143 + 3, panelY + 2, ScreenMetrics.fontHeight * 3 - 4);
        GameCanvasMain.drawFrame(g, x, panelY + skillScroll * ScreenMetrics.fontHeight, 142, ScreenMetrics.fontHeight, state, 9, false, true);
        // Shows up to three skills from skillIndex - skillScroll onward, with the full description
        // of the highlighted one below.
        for (byte i = 0; i < 3; i = (byte)(i + 1)) {
            if (skillIndices.length <= i) continue;
            BattleController.drawSkillRow(g, i + (skillIndex - skillScroll), x + 1, panelY + i * ScreenMetrics.fontHeight);
        }
        int detailY = panelY + (ScreenMetrics.fontHeight * 3 + 1);
        GameCanvasMain.drawTextFrame(g, x, detailY, 150, height - (detailY - y), "");
        ++detailY;
        if (skillIndices.length > 0) {
            StatusScreen.drawSkillInfo(g, ((Fighter)currentActor).playerIndex, skillIndices[skillIndex], x + 1, detailY, 146);
        }
    }

    /**
     * The cost icon sheet is cut into 7 pixel cells. The cost uses the cell of the actor's
     * playerIndex and the cast time uses the cell starting 21 pixels in. The cost is drawn in the
     * second colour when the actor's mp is below it.
     */
    private static void drawSkillRow(Graphics g, int index, int x, int y) {
        GameCanvasMain.drawText(g, skillNames[index], 99, 0, x, y, 0, 16777215, false, 0);
        x += ScreenMetrics.chineseCharWidth * 7 / 2 - 2;
        if (costIcon == null) {
            costIcon = CachedImage.load("/skillCost.png", true);
        }
        g.setClip(x, y + ScreenMetrics.fontHeight / 2 - 3, 7, 7);
        g.drawImage(costIcon.getImage(), x - ((Fighter)currentActor).playerIndex * 7, y + ScreenMetrics.fontHeight / 2 - 3, 0);
        x += 9;
        short cost = skillCosts[index];
        int costColor;
        if (currentActor.mp >= cost) {
            costColor = 16777215;
        } else {
            costColor = 12582912;
        }
        GameCanvasMain.drawText(g, "" + cost, 99, 0, x, y, 0, costColor, false, 0);
        x += ScreenMetrics.chineseCharWidth * 3 / 2;
        g.setClip(x, y + ScreenMetrics.fontHeight / 2 - 3, 7, 7);
        g.drawImage(costIcon.getImage(), x - 21, y + ScreenMetrics.fontHeight / 2 - 3, 0);
        x += 8;
        short time = skillTimes[index];
        GameCanvasMain.drawText(g, "" + time, 99, 0, x, y, 0, 16777215, false, 0);
    }

    private static void drawNothing(Graphics g) {
    }

    private static void drawEmpty(Graphics g) {
    }

    /**
     * Every target gets a large yellow ring with dark edges; slot 0, the main target, gets a
     * second smaller ring inside it.
     */
    private static void drawTargetMarkers(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        for (int i = 0; i < playerActors.length; ++i) {
            if (playerActors[i] != null) {
                g.setColor(0);
                g.drawArc(playerActors[i].drawX - 22, playerActors[i].drawY - 11, 44, 22, 0, 360);
                g.drawArc(playerActors[i].drawX - 20, playerActors[i].drawY - 9, 40, 18, 0, 360);
                g.setColor(16776960);
                g.drawArc(playerActors[i].drawX - 21, playerActors[i].drawY - 10, 42, 20, 0, 360);
            }
            if (i != 0) continue;
            g.setColor(0);
            g.drawArc(playerActors[i].drawX - 16, playerActors[i].drawY - 7, 32, 14, 0, 360);
            g.drawArc(playerActors[i].drawX - 14, playerActors[i].drawY - 5, 28, 10, 0, 360);
            g.setColor(16776960);
            g.drawArc(playerActors[i].drawX - 15, playerActors[i].drawY - 6, 30, 12, 0, 360);
        }
    }

    private static void drawStartText(Graphics g) {
        StatusScreen.drawMessageBar(g, GameCanvasMain.systemInfo.getString("battle.start"), false, false);
    }

    private static void drawActionMenu(Graphics g) {
        actionMenu.draw(g);
    }

    private static void drawHud(Graphics g) {
        BattleController.headerHeight = (byte)48;
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        int x = 0;
        // The status panel fills the bottom 48 pixels. Each active team slot gets a portrait strip
        // and hp and mp bars 81 pixels apart.
        int y = ScreenMetrics.screenHeight - headerHeight;
        if (battleDown != null) {
            battleDown.drawAt(g, x, y, 0);
        }
        x += 2;
        y += 10;
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (GameCanvasMain.teams[i].active) {
                battleHead.drawRegionClipped(g, x + i * 81 - i * 74, y, 0, 0, x + i * 81, y, 74, 22);
            }
        }
        y += 24;
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (GameCanvasMain.teams[i].active) {
                // Bar width is current over max times 74; for example 30 of 120 hp gives 18
                // pixels.
                lifeBar.drawRegionClipped(g, x + i * 81, y, 0, 0, x + i * 81, y, GameCanvasMain.teams[i].hp * 74 / GameCanvasMain.teams[i].maxHp, 6);
                magicBar.drawRegionClipped(g, x + i * 81, y + 7 - i * 6, 0, 0, x + i * 81, y + 7, GameCanvasMain.teams[i].mp * 74 / GameCanvasMain.teams[i].maxMp, 6);
            }
        }
    }

    /**
     * Cloud 1 drifts left 1 pixel per tick and cloud 2 drifts 2. Once fully past the left edge a
     * cloud restarts at x 240 with a new random height.
     */
    private static void updateBackground() {
        switch (bgStyle) {
            case 0: {
                int speed = 1;
                cloudX1 -= speed;
                if (cloudX1 < 0 - cloudW1) {
                    cloudX1 = 240;
                    cloudY1 = Draw.randomInRange(23 - cloudH1, 284);
                }
                cloudX2 -= speed * 2;
                if (cloudX2 < 0 - cloudW2) {
                    cloudX2 = 240;
                    cloudY2 = Draw.randomInRange(23 - cloudH2, 284);
                }
            }
        }
        if (ScreenMetrics.particlesOn) {
            ParticleEffect.update();
        }
    }

    /**
     * One battle tick: the background, the menu, effect animations and every unit advance first,
     * then the handler for the current state runs. After that the end of battle is checked: all
     * enemies at deadState 2 or more means victory, checked before defeat.
     */
    public static void update() {
        BattleController.updateBackground();
        actionMenu.update();
        if (effectAnims != null) {
            for (int i = 0; i < effectAnims.length; ++i) {
                if (effectAnims[i] == null) continue;
                effectAnims[i].tick();
            }
        }
        boolean refresh = true;
        if (refresh) {
            if (enemies != null) {
                for (int i = 0; i < enemies.length; ++i) {
                    enemies[i].updateTick();
                }
            }
            for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                if (!GameCanvasMain.teams[i].active) continue;
                GameCanvasMain.teams[i].updateTick();
            }
        }
        // States missing here (2, 3, 8 to 10, 14, 15, 22, 23) wait for keys, which dispatchState
        // handles.
        switch (state) {
            case 0: {
                BattleController.updateIdle();
                break;
            }
            case 1: {
                BattleController.updateTurn();
                break;
            }
            case 17: {
                BattleController.updateStarWait();
                break;
            }
            case 7: {
                BattleController.updateAttackMove();
                break;
            }
            case 12: {
                BattleController.updateReturn();
                break;
            }
            case 13: {
                BattleController.updateSkillHit();
                break;
            }
            case 16: {
                BattleController.updateDamageAnim();
                break;
            }
            case 18: {
                BattleController.updateBuffEnd();
                break;
            }
            case 20: {
                BattleController.updateBuffWait();
                break;
            }
            case 19: {
                BattleController.updateDeathWait();
                break;
            }
            case 11: {
                BattleController.updateApproach();
                break;
            }
            case 21: {
                BattleController.updateShotWait();
            }
        }
        BattleController.tickBlink();
        boolean allDead = true;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].deadState >= 2) continue;
                allDead = false;
                break;
            }
        }
        // Victory is entered once; states 2 and 3 are excluded so the win and loot screens are not
        // restarted.
        if (state != 2 && state != 3 && allDead && enemies != null) {
            BattleController.setState((byte)2);
            return;
        }
        if (state != 0) {
            boolean allOut = true;
            for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
                // Defeat counts team members in action 5, not hp, so it waits until every active
                // member has reached that action.
                if (!GameCanvasMain.teams[i].active || GameCanvasMain.teams[i].getAction() == 5) continue;
                allOut = false;
            }
            if (state != 22 && allOut) {
                BattleController.startDefeat();
                return;
            }
        }
    }

    private static void updateIdle() {
    }

    private static void updateShotWait() {
        // Keeps the caster in its casting pose and restarts its casting animation whenever it
        // finishes, if files[3] is 0. The shot's end moves on to the skill effect through setState
        // so loadSkillEffect runs.
        if (currentActor.getAction() != 2) {
            currentActor.setAction(2);
        }
        if (currentActor.castingAnim.sequence == -1 && Integer.parseInt(BattleController.currentSkill.files[3]) == 0) {
            currentActor.castingAnim.setSequence(0);
        }
        if (shotAnim != null) {
            if (shotAnim.sequence == -1) {
                BattleController.setState((byte)13);
            }
            shotAnim.tick();
        }
    }

    private static void updateBuffWait() {
        // Waits for any pending death to be handled, the buff animation to finish and the actor's
        // damage numbers to fade, then returns to the buff scan.
        if (!BattleController.checkDeadActor() && activeBuff != null && activeBuff.animation != null && activeBuff.animation.sequence == -1 && BattleController.damageNumbersDone(currentActor)) {
            BattleController.nextActorTurn();
        }
    }

    private static void updateDeathWait() {
        // When the first tomb sequence ends, the unit reaches deadState 2, which the victory check
        // counts as dead. It leaves the queue, and finishTurn(false, 0) goes back to state 1
        // without removing the queue head.
        if (deadActor.tombAnim.sequence == -1) {
            deadActor.deadState = 2;
            deadActor.tombAnim.setSequence(1);
            turnQueue.removeElement(deadActor);
            BattleController.finishTurn(false, 0);
        }
    }

    private static void tickBlink() {
        // Moves the debug highlight strip 6 pixels per tick and restarts it 30 pixels left of the
        // screen once it passes the right edge.
        bgScroll += 6;
        if (bgScroll > ScreenMetrics.screenWidth) {
            bgScroll = -30;
        }
    }

    /**
     * Once every buff animation on every buff target has finished, buffs with effects 8 to 11, 14
     * and 15 on those units are applied, including ones they held before this action, and the turn
     * ends.
     */
    private static void updateBuffEnd() {
        boolean isEnd = true;
        for (int i = 0; i < buffTargets.length; ++i) {
            if (buffTargets[i] == null) continue;
            for (int k = 0; k < buffTargets[i].buffs.length; ++k) {
                if (buffTargets[i].buffs[k] == null || buffTargets[i].buffs[k].animation == null || buffTargets[i].buffs[k].animation.sequence == -1) continue;
                isEnd = false;
                break;
            }
        }
        if (isEnd) {
            for (int i = 0; i < buffTargets.length; ++i) {
                if (buffTargets[i] == null) continue;
                for (int k = 0; k < buffTargets[i].buffs.length; ++k) {
                    if (buffTargets[i].buffs[k] == null) continue;
                    switch (buffTargets[i].buffs[k].effectId) {
                        case 8: 
                        case 9: 
                        case 10: 
                        case 11: 
                        case 14: 
                        case 15: {
                            buffTargets[i].buffs[k].apply();
                        }
                    }
                }
            }
            BattleController.finishTurn(true, 0);
        }
    }

    private static void updateStarWait() {
        // The star has finished: when autoAttack is set the optional shot plays first, otherwise
        // the skill effect starts.
        if (starAnim.sequence == -1) {
            if (autoAttack) {
                BattleController.openShotEffect();
            } else {
                BattleController.setState((byte)13);
            }
        }
        starAnim.tick();
    }

    /**
     * Moves each effect from the caster's home position to 20 pixels right of its target in even
     * steps, playing sequence 0 on the way. On arrival it plays files[1], or one of sequences 1, 6
     * and 7 at random when that is 0. Once all have arrived, state 13 is set directly so the
     * effects are not loaded again.
     */
    private static void updateDamageAnim() {
        int seq = Integer.parseInt(currentSkill.files[1]);
        boolean allDone = true;
        for (int i = 0; i < effectAnims.length; ++i) {
            if (effectAnims[i] == null || playerActors[i] == null) continue;
            if (moveAnimTo(effectAnims[i], currentActor.homeX, currentActor.homeY, playerActors[i].drawX + 20, playerActors[i].drawY)) {
                if (seq != 0) {
                    effectAnims[i].setSequence(seq);
                    continue;
                }
                switch (GameCanvasMain.randomInRange(0, 2)) {
                    case 0: {
                        effectAnims[i].setSequence(1);
                        break;
                    }
                    case 1: {
                        effectAnims[i].setSequence(6);
                        break;
                    }
                    default: {
                        effectAnims[i].setSequence(7);
                    }
                }
                continue;
            }
            if (effectAnims[i].sequence != 0) {
                effectAnims[i].setSequence(0);
            }
            allDone = false;
        }
        if (allDone) {
            state = 13;
        }
    }

    private static void updateSkillHit() {
        boolean allStop = true;
        for (int i = 0; i < effectAnims.length; ++i) {
            // The skill ends only once every effect animation has stopped (sequence -1). This is
            // checked before damage so the last hit frame and the ending can fall on the same
            // tick.
            if (effectAnims[i] == null || effectAnims[i].sequence == -1) continue;
            allStop = false;
            break;
        }
        // Damage is split across the skill's hit frames. A single hit frame of -1 means the skill
        // deals no damage.
        byte targetTotal = (byte)currentSkill.hitFrames.length;
        for (int i = 0; i < playerActors.length; ++i) {
            if (playerActors[i] == null || playerActors[i].hp <= 0) continue;
            if (currentSkill.hitFrames.length == 1 && currentSkill.hitFrames[0] == -1) continue;
            for (int k = 0; k < currentSkill.hitFrames.length; ++k) {
                int targetNum = 0;
                // A target with no animation of its own is timed by slot 0's animation, which is
                // how effects played once at the caster or centre still hit each target.
                if (effectAnims[i] != null) {
                    targetNum = i;
                }
                if (effectAnims[targetNum].frameId != currentSkill.hitFrames[k]) continue;
                BattleController.applySkillDamage(playerActors[i], targetTotal);
            }
        }
        // A skill with a buff list rolls its buff next; otherwise the turn ends.
        if (allStop) {
            boolean hasBuff = currentSkill.causeBuffs.length > 1;
            if (hasBuff) {
                BattleController.applySkillEffect((byte)13, pendingValue);
            } else {
                BattleController.finishTurn(true, 0);
            }
        }
        if (currentActor.getAction() != 2) {
            currentActor.setAction(2);
        }
        if (currentActor.castingAnim.sequence == -1 && Integer.parseInt(currentSkill.files[3]) == 0) {
            currentActor.castingAnim.setSequence(0);
        }
    }

    private static void updateAttackMove() {
        switch (currentActor.kind) {
            case 0: {
                // Melee applies a hit on each listed hit frame of the swing. When the swing action
                // ends, state 12 walks the attacker back.
                byte targetNum = (byte)currentActor.hitFrames.length;
                for (int i = 0; i < currentActor.hitFrames.length; ++i) {
                    if (currentActor.battleAnim.frameId != currentActor.hitFrames[i]) continue;
                    BattleController.applyAttack(playerActors[0], targetNum);
                }
                if (currentActor.getAction() != 1) {
                    BattleController.setState((byte)12);
                }
                break;
            }
            case 1: 
            case 2: {
                // Kinds 1 and 2 move the projectile to 15 pixels above the main target. On arrival
                // state 12 starts the impact sequence, and the hits are applied there from its
                // frames.
                int tx = playerActors[0].drawX;
                int ty = playerActors[0].drawY - 15;
                currentActor.currentX = stepToward(currentActor.currentX, currentActor.throwStartX, tx, currentActor.moveSpeed);
                currentActor.currentY = stepToward(currentActor.currentY, currentActor.throwStartY, ty, currentActor.moveSpeed);
                if (currentActor.moveAnim.sequence != 1) {
                    currentActor.moveAnim.setSequenceAndPosition(1, currentActor.currentX, currentActor.currentY);
                }
                if (currentActor.getAction() != 1) {
                    currentActor.setAction(1);
                }
                if (currentActor.currentX == tx && currentActor.currentY == ty) {
                    BattleController.setState((byte)12);
                    currentActor.moveAnim.setSequenceAndPosition(2, currentActor.currentX, currentActor.currentY);
                }
            }
        }
    }

    private static void updateReturn() {
        boolean allDone = false;
        switch (currentActor.kind) {
            case 0: {
                // Melee waits until the walk home is done and the target's numbers have faded.
                // Ranged attackers apply hits on the impact animation's hit frames and wait for
                // the numbers. Either way the attack ends with a passive-skill roll using the last
                // hit result.
                if (BattleController.moveActorTo(actionX, actionY, currentActor.homeX, currentActor.homeY) && BattleController.damageNumbersDone(playerActors[0])) {
                    allDone = true;
                }
                break;
            }
            case 1: 
            case 2: {
                byte targetNum = (byte)currentActor.hitFrames.length;
                for (int i = 0; i < currentActor.hitFrames.length; ++i) {
                    if (currentActor.moveAnim.frameId != currentActor.hitFrames[i]) continue;
                    BattleController.applyAttack(playerActors[0], targetNum);
                }
                if (BattleController.damageNumbersDone(playerActors[0])) {
                    allDone = true;
                }
            }
        }
        if (allDone) {
            BattleController.applySkillEffect((byte)12, lastHitType);
        }
    }

    private static void updateApproach() {
        switch (currentActor.kind) {
            case 0: {
                // Melee walks from home to actionX and actionY; ranged attackers wait for the
                // launch sequence to finish. Both then start the strike.
                if (BattleController.moveActorTo(currentActor.homeX, currentActor.homeY, actionX, actionY)) {
                    BattleController.setState((byte)7);
                }
                break;
            }
            case 1: 
            case 2: {
                if (currentActor.getAction() != 1) {
                    currentActor.setAction(1);
                }
                if (currentActor.moveAnim.sequence == -1) {
                    BattleController.setState((byte)7);
                }
            }
        }
    }

    /**
     * Steps the current actor by an eighth of the whole path per tick, so a move takes about eight
     * ticks and ends exactly on the target point, when it returns true.
     */
    private static boolean moveActorTo(int fromX, int fromY, int toX, int toY) {
        currentActor.drawX = stepToward(currentActor.drawX, fromX, toX, 8);
        currentActor.drawY = stepToward(currentActor.drawY, fromY, toY, 8);
        if (currentActor.drawX == toX && currentActor.drawY == toY) {
            return true;
        }
        return false;
    }

    private static boolean moveAnimTo(Animation anim, int fromX, int fromY, int toX, int toY) {
        // Same stepping for an effect animation's position, stored back as shorts.
        anim.posX = (short)stepToward(anim.posX, fromX, toX, 8);
        anim.posY = (short)stepToward(anim.posY, fromY, toY, 8);
        if (anim.posX == toX && anim.posY == toY) {
            return true;
        }
        return false;
    }

    // moves current toward target by a step of the whole distance from targetPos divided by slowness
    private static int stepToward(int current, int targetPos, int target, int slowness) {
        // The step is fixed by the whole path, at least 1, so motion is even. When current is
        // within one step of target it snaps there instead of overshooting. Example: from 40 to
        // 120 with slowness 8, the step is 10, and 115 lies within 110..130 so it snaps to 120.
        int step = Math.abs(target - targetPos) / slowness;
        if (step < 1) {
            step = 1;
        }
        if (current > target - step) {
            if (current < target + step) {
                current = target;
            } else {
                current -= step;
            }
        } else {
            current += step;
        }
        return current;
    }

    private static void updateTurn() {
        // A pending death is always handled before the next actor starts.
        if (BattleController.checkDeadActor()) {
            return;
        }
        currentActor = (Unit)turnQueue.elementAt(0);
        // The head's sortKey is subtracted from every queued unit, the head included, so the head
        // is at 0 and the gaps between units stay the same. Example: keys 12 and 20 become 0 and
        // 8.
        int order = currentActor.sortKey;
        if (order != 0) {
            for (int i = 0; i < turnQueue.size(); ++i) {
                Unit unit = (Unit)turnQueue.elementAt(i);
                if (unit != currentActor || i == 0) {
                    unit.sortKey -= order;
                }
            }
        }
        // An actor with a charged skill casts it now, starting at the star; otherwise its buffs
        // are checked and then it chooses or acts.
        if (currentActor.skill != null) {
            currentActor.startSkill();
            BattleController.setState((byte)17);
        } else {
            buffIndex = 0;
            BattleController.nextActorTurn();
        }
    }

    private static boolean checkDeadActor() {
        // Finds a unit with hp 0 or below that has not started dying. Team members are checked
        // before enemies, and within each group the last match wins.
        Unit target = null;
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            if (!GameCanvasMain.teams[i].active || GameCanvasMain.teams[i].hp > 0 || GameCanvasMain.teams[i].deadState != 0) continue;
            target = GameCanvasMain.teams[i];
        }
        if (target == null && enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].hp > 0 || enemies[i].deadState != 0) continue;
                target = enemies[i];
            }
        }
        if (target != null) {
            deadActor = target;
            BattleController.setState((byte)19);
            return true;
        }
        return false;
    }

    /**
     * Handles keys for the menu states. update runs the animation-driven states.
     */
    public static void dispatchState() {
        switch (state) {
            case 0: {
                BattleController.updateConfirm();
                break;
            }
            case 2: {
                BattleController.updateWinScreen();
                break;
            }
            case 3: {
                BattleController.updateLootScreen();
                break;
            }
            case 8: {
                BattleController.updateCommandMenu();
                break;
            }
            case 9: {
                BattleController.updateSkillList();
                break;
            }
            case 10: {
                BattleController.updateItemList();
                break;
            }
            case 14: {
                BattleController.updateTargetEnemy();
                break;
            }
            case 15: {
                BattleController.updateTargetAlly();
                break;
            }
            case 22: {
                BattleController.updateDefeat();
                break;
            }
            case 23: {
                BattleController.updateHelp();
            }
        }
        // Key 0 toggles the debug lines in every state except defeat, where the same key loads the
        // save.
        if (state != 22 && GameCanvasMain.keyPressedState.isPressed(0)) {
            showDebug = !showDebug;
        }
    }

    private static void updateDefeat() {
        // Key 0 loads the saved game and returns to the map at the saved tile; key 1 goes to the
        // main menu scene.
        if (GameCanvasMain.keyPressedState.isPressed(0)) {
            GameCanvasMain.cursor.hide();
            MainMenu.loadSavedGame();
            SceneManager.startSceneTimed(5, (byte)-1, 7, TileMap.mapId, GameCanvasMain.playerTileX, GameCanvasMain.playerTileY);
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            GameCanvasMain.cursor.hide();
            SceneManager.startScene(5, (byte)-1, 2, (byte)-1);
        }
    }

    private static void updateItemList() {
        // Up and down move over all itemCapacity slots with wrap-around, keeping the highlight row
        // within the visible rows. Wrapping up from the top puts the highlight on the last row.
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            --itemIndex;
            if (itemScroll > 0) {
                --itemScroll;
            }
            if (itemIndex < 0) {
                itemIndex = (byte)(GameCanvasMain.itemCapacity - 1);
                itemScroll = (byte)(visibleRows - 1);
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            ++itemIndex;
            if (itemScroll < visibleRows - 1) {
                ++itemScroll;
            }
            if (itemIndex >= GameCanvasMain.itemCapacity) {
                itemIndex = 0;
                itemScroll = 0;
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(2)) {
            // Only kind 10 and 11 items with quality above 0 can be used in battle, and kind 11
            // also needs team slot 2 to be active.
            boolean valid = false;
            if (GameCanvasMain.inventory[itemIndex] != null) {
                if (GameCanvasMain.inventory[itemIndex].quality > 0 && (GameCanvasMain.inventory[itemIndex].kind == 10 || GameCanvasMain.inventory[itemIndex].kind == 11)) {
                    valid = true;
                }
                if (GameCanvasMain.inventory[itemIndex].kind == 11 && !GameCanvasMain.teams[2].active) {
                    valid = false;
                }
            }
            if (valid) {
                BattleController.setState((byte)15);
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            // Cancel returns to the command menu directly, without the mp gain of setState(8).
            state = 8;
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        }
    }

    private static void updateLootScreen() {
        if (GameCanvasMain.keyPressedState.isPressed(2)) {
            BattleController.leaveAfterWin();
        }
    }

    private static void leaveAfterWin() {
        // Winning on stages 4, 19 and 27 moves the story on, and stage 36 sets an event phase. The
        // game then returns to the map at the encounter position.
        switch (stageId) {
            case 4: {
                GameCanvasMain.storyStep = 7;
                break;
            }
            case 19: {
                GameCanvasMain.storyStep = 20;
                break;
            }
            case 27: {
                GameCanvasMain.storyStep = 23;
                break;
            }
            case 36: {
                GameCanvasMain.eventPhase = 2;
                break;
            }
        }
        GameCanvasMain.cursor.hide();
        SceneManager.startSceneTimed(5, TileMap.mapId, 7, stageId, encounterX, encounterY);
    }

    private static void updateWinScreen() {
        if (GameCanvasMain.keyPressedState.isPressed(2)) {
            BattleController.setState((byte)3);
        }
    }

    public static void setCurrentSkill(SkillDef skillDef) {
        currentSkill = skillDef;
    }

    private static void updateSkillList() {
        // Up and down wrap over the skill list. Wrapping to the last skill puts the highlight on
        // row 2, or on the last row when there are fewer than three skills. Each move also updates
        // the shown cast time.
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            if (skillIndices.length > 0) {
                --skillIndex;
                if (skillScroll > 0) {
                    skillScroll = (byte)(skillScroll - 1);
                }
                if (skillIndex < 0) {
                    skillIndex = (byte)(skillIndices.length - 1);
                    skillScroll = skillIndices.length >= 3 ? (byte)2 : (byte)(skillIndices.length - 1);
                }
                currentActor.setCastTime(skillTimes[skillIndex]);
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            if (skillIndices.length > 0) {
                ++skillIndex;
                if (skillScroll < 2) {
                    skillScroll = (byte)(skillScroll + 1);
                }
                if (skillIndex > skillIndices.length - 1) {
                    skillIndex = 0;
                    skillScroll = 0;
                }
                currentActor.setCastTime(skillTimes[skillIndex]);
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(2)) {
            if (skillIndex < skillIndices.length) {
                // The chosen skill is built from its stat index and current level.
                BattleController.setCurrentSkill(new SkillDef(currentActor, ((Fighter)currentActor).playerIndex, skillIndices[skillIndex], ((Fighter)currentActor).stats[skillIndices[skillIndex]]));
                // Without enough energy, confirming does nothing. Skills below range 6 target
                // enemies (state 14) and the others target allies (state 15).
                if (currentActor.mp >= BattleController.currentSkill.cost) {
                    if (currentSkill.range < 6) {
                        BattleController.setState((byte)14);
                    } else {
                        BattleController.setState((byte)15);
                    }
                }
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            // Cancel clears the cast-time preview and returns to the command menu directly,
            // without regaining mp.
            state = 8;
            currentActor.setCastTime(0);
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        }
    }

    private static void updateTargetEnemy() {
        // Key 2 records the target as remembered even if the confirm is then refused.
        if (GameCanvasMain.keyPressedState.isPressed(2)) {
            currentActor.lastTarget = targetIndex;
        }
        switch (targetRange) {
            default: {
                BattleController.moveTargetCursor(0, enemies.length - 1, enemies);
                break;
            }
            case 0: 
            case 4: {
                // With ranges 0 and 4 and more than three enemies, the cursor is limited to
                // indices 3 and up while any enemy there is alive; once all of them are down, the
                // whole group can be chosen.
                if (enemies.length > 3) {
                    // the back row can only be chosen once the front row is down
                    int backState = 1;
                    for (int i = 3; i < enemies.length; ++i) {
                        if (enemies[i].hp <= 0) continue;
                        backState = 0;
                        break;
                    }
                    if (backState != 0) {
                        BattleController.moveTargetCursor(0, enemies.length - 1, enemies);
                        break;
                    }
                    BattleController.moveTargetCursor(3, enemies.length - 1, enemies);
                    break;
                }
                BattleController.moveTargetCursor(0, enemies.length - 1, enemies);
            }
        }
    }

    private static void updateTargetAlly() {
        if (GameCanvasMain.keyPressedState.isPressed(2)) {
            currentActor.lastTarget = targetIndex;
        }
        // Kind 11 items can only target team slot 2; everything else can target any team slot.
        if (selectedSlot == 2 && GameCanvasMain.inventory[itemIndex].kind == 11) {
            BattleController.moveTargetCursor(2, 2, GameCanvasMain.teams);
        } else {
            BattleController.moveTargetCursor(0, GameCanvasMain.teams.length - 1, GameCanvasMain.teams);
        }
    }

    /**
     * Keys 3 and 4 move the target by one, wrapping within start..end. Keys 5 and 6 jump by three
     * between the two groups, but only when the result stays within the range. Example: start 0
     * and end 4, pressing 3 at index 0 gives 4. Key 2 confirms the action for the current command
     * and key 1 backs out.
     */
    private static void moveTargetCursor(int start, int end, Unit[] array) {
        byte ptNum = (byte)start;
        byte end2 = (byte)end;
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            --targetIndex;
            if (targetIndex < ptNum) {
                targetIndex = end2;
            }
            BattleController.refreshTargets();
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            ++targetIndex;
            if (targetIndex > end2) {
                targetIndex = ptNum;
            }
            BattleController.refreshTargets();
        } else if (GameCanvasMain.keyPressedState.isPressed(5)) {
            if (targetIndex >= ptNum + 3) {
                targetIndex = (byte)(targetIndex - 3);
            }
            BattleController.refreshTargets();
        } else if (GameCanvasMain.keyPressedState.isPressed(6)) {
            if (targetIndex <= end2 - 3) {
                targetIndex = (byte)(targetIndex + 3);
            }
            BattleController.refreshTargets();
        } else if (GameCanvasMain.keyPressedState.isPressed(2)) {
            switch (selectedSlot) {
                case 1: {
                    boolean live = true;
                    boolean canUse = true;
                    // Mage skill 17 needs a fallen target, and every other skill needs a living
                    // one. Inactive Fighters cannot be targeted.
                    if (array[targetIndex].hp <= 0) {
                        live = false;
                    }
                    // skill 17 of this class only works on fallen targets
                    if (currentActor instanceof Mage && skillIndices[skillIndex] == 17) {
                        if (live) {
                            canUse = false;
                        }
                    } else if (!live) {
                        canUse = false;
                    }
                    if (!canUse || array[targetIndex] instanceof Fighter && !((Fighter)array[targetIndex]).active) break;
                    GameCanvasMain.cursor.hide();
                    // A skill with a cast time ends the turn now with that time as the requeue
                    // cost, and stores the skill and targets on the actor. updateTurn then casts
                    // it when the actor comes up again. A skill with no cast time starts at once.
                    if (BattleController.currentSkill.time > 0) {
                        BattleController.finishTurn(true, BattleController.currentSkill.time);
                        SkillDef sd = new SkillDef(currentActor, ((Fighter)currentActor).playerIndex, skillIndices[skillIndex], ((Fighter)currentActor).stats[skillIndices[skillIndex]]);
                        currentActor.setSkillTargets(sd, BattleController.currentSkill.time, playerActors);
                        break;
                    }
                    BattleController.setState((byte)17);
                    break;
                }
                case 2: {
                    // The item's effect is applied before its enhanceLevel goes down, because
                    // applySkillEffect reads the item in that slot. When the count reaches 0 the
                    // slot gets a new empty Item.
                    if (!((Fighter)array[targetIndex]).active || array[targetIndex].hp <= 0) break;
                    GameCanvasMain.cursor.hide();
                    BattleController.applySkillEffect((byte)15, pendingValue);
                    GameCanvasMain.inventory[itemIndex].enhanceLevel--;
                    if (GameCanvasMain.inventory[itemIndex].enhanceLevel > 0) break;
                    GameCanvasMain.inventory[itemIndex] = new Item();
                    break;
                }
                case 0: {
                    // A plain attack needs a living target and starts the approach.
                    if (array[targetIndex].hp <= 0) break;
                    GameCanvasMain.cursor.hide();
                    BattleController.setState((byte)11);
                }
            }
        } else if (GameCanvasMain.keyPressedState.isPressed(1)) {
            // Cancel goes back to the menu the targeting came from by direct assignment, so no
            // entry work repeats, and closes the action menu.
            switch (selectedSlot) {
                case 0: {
                    state = 8;
                    GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
                    break;
                }
                case 1: {
                    state = 9;
                    break;
                }
                case 2: {
                    state = 10;
                }
            }
            actionMenu.close();
        }
    }

    private static void updateCommandMenu() {
        // Up and down move between rows, two slots at a time, with slot 4 as the floor. Left and
        // right move within a row, and right on the bottom slot stays at 4.
        if (GameCanvasMain.keyPressedState.isPressed(3)) {
            if (selectedSlot >= 2) {
                selectedSlot -= 2;
            }
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        } else if (GameCanvasMain.keyPressedState.isPressed(4)) {
            selectedSlot += 2;
            if (selectedSlot > 4) {
                selectedSlot = 4;
            }
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        } else if (GameCanvasMain.keyPressedState.isPressed(5)) {
            if (selectedSlot % 2 == 1) {
                --selectedSlot;
            }
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        } else if (GameCanvasMain.keyPressedState.isPressed(6)) {
            if (selectedSlot % 2 == 0) {
                ++selectedSlot;
            }
            if (selectedSlot > 4) {
                selectedSlot = 4;
            }
            GameCanvasMain.cursor.moveTo(120 + menuPositions[selectedSlot][0], 160 + menuPositions[selectedSlot][1]);
        } else if (GameCanvasMain.keyPressedState.isPressed(2)) {
            switch (selectedSlot) {
                case 0: {
                    BattleController.setState((byte)14);
                    break;
                }
                case 1: {
                    BattleController.setState((byte)9);
                    break;
                }
                case 2: {
                    BattleController.setState((byte)10);
                    break;
                }
                case 3: {
                    BattleController.setState((byte)23);
                    break;
                }
                case 4: {
                    // boss stages cannot be fled from
                    boolean canFlee;
                    switch (stageId) {
                        case 4: 
                        case 19: 
                        case 27: {
                            canFlee = false;
                            break;
                        }
                        default: {
                            canFlee = true;
                        }
                    }
                    if (canFlee) {
                        GameCanvasMain.cursor.hide();
                        SceneManager.startSceneTimed(5, TileMap.mapId, 7, stageId, encounterX, encounterY);
                    }
                }
            }
        }
    }

    private static void updateConfirm() {
        // Key 2 closes the start message and begins the first turn.
        if (GameCanvasMain.keyPressedState.isPressed(2)) {
            BattleController.finishTurn(false, 0);
        }
    }

    /**
     * Always sets state 1 so updateTurn picks the next actor. With flag set the current actor's
     * turn is over: it is removed from the head of the queue, and cost feeds computeSortKey for
     * its next place. The flag is false at the start of battle and after a death, when no turn has
     * ended.
     */
    public static void finishTurn(boolean flag, int cost) {
        BattleController.state = 1;
        actionMenu.close();
        if (flag) {
            turnQueue.removeElementAt(0);
            currentActor.computeSortKey(cost, false);
            currentActor.queued = false;
            currentActor.iconToggle = false;
            currentActor.screenX = currentActor.screenY;
            ((Unit)currentActor).dockX = currentActor.dockY;
        }
    }

    private static void drawCommandMenu(Graphics g, Unit actor) {
        chooseMainBg.drawRegionClipped(g, 120, 160, 3, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        // The portrait is cut from a sheet of 40 by 45 cells, one per playerIndex.
        chooseMainHead.drawRegionClipped(g, 100 - ((Fighter)actor).playerIndex * 40, 130, 0, 0, 100, 130, 40, 45);
    }

    static {
        // Fixed tables set once when the class loads. effectAnims starts as an empty six-slot
        // array so update and paint can loop over it before any skill has been used.
        selectPositions = new int[][]{{210, 120}, {210, 170}, {210, 220}};
        targetPositions = new int[][]{{34, 118}, {34, 168}, {34, 218}, {68, 126}, {68, 176}, {68, 226}};
        unitOffset = (byte)37;
        effectAnims = new Animation[6];
        showDebug = false;
        bgScroll = 0;
        damageTable = new byte[][]{{0, 0, 0, 0, 100}, {0, 2, 13, 46, 100}, {1, 7, 31, 80, 100}, {1, 19, 67, 93, 100}, {11, 45, 85, 99, 100}, {25, 80, 96, 99, 100}};
        autoAttack = true;
        menuPositions = new int[][]{{-34, -43}, {46, -43}, {-54, 23}, {66, 23}, {4, 60}};
    }
}
