/*
 * Sets up and runs one enemy in battle. The constructor picks an enemy kind for a map tile and
 * reads every property from GameCanvasMain.enemyInfo under keys built from spriteNames: animation,
 * battle slot, level-scaled stats, per-team threat scores, and skills with their use rules. Each
 * tick, updateTick advances the battle animation, restarts an idle, dead or casting action once it
 * ends, and retargets the team member with the highest threat; addThreat raises those scores when
 * a fighter hits. act then chooses a skill by its rules and hands the skill, its targets and its
 * cast time to BattleController.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends Unit
{
    /**
     * 1-based index into spriteNames; kind 1 reads keys such as eBat.name.
     */
    public byte kind;
    public static final String[] spriteNames = {
        "Bat", "BatB", "BatR", "Tiger", "TigerW", "Flyer", "Guardian", "Robot", "Lamaster", "LamasterSoul", 
        "BaiWuChang", "HeiWuChang", "Rat", "RatR", "Wolf", "Zheng", "Punisher", "Savior", "Stone", "Egg", 
        "PrologBoss" };
    /**
     * Battle slot index into BattleController.targetPositions; self-ranged skills also use it as
     * their target index.
     */
    public byte variant;
    /**
     * Threat score per team member, indexed like GameCanvasMain.teams; chooseTarget sets the
     * scores of dead members to -1.
     */
    public int[] skillScores;
    public SkillDef[] skills;
    public Fighter target;
    /**
     * Per skill: {rule type, hp percent threshold, chance percent}, read from elements 2 to 4 of
     * each skill entry.
     */
    public byte[][] skillRules;
    
    public Sprite(final int tileId, final byte variant) {
        this.skillScores = new int[3];
        this.load(tileId, randomKind(tileId), variant);
    }
    
    /**
     * Tiles 4, 19, 27 and 36 always give kinds 8, 19, 20 and 21; any other tile picks a random
     * kind from its TileMap.tileLinks row.
     */
    public static byte randomKind(final int idx) {
        final byte kind;
        switch (idx) {
            case 4: kind = 8; break;
            case 19: kind = 19; break;
            case 27: kind = 20; break;
            case 36: kind = 21; break;
            default: {
                final int length = TileMap.tileLinks[idx].length;
                kind = TileMap.tileLinks[idx][GameCanvasMain.randomInRange(0, length - 1)];
            }
        }
        return kind;
    }
    
    private void load(final int tileId, final byte kind, final byte variant) {
        this.kind = kind;
        this.variant = variant;
        // Every enemyInfo key is built as "e" + name + suffix, with kind - 1 because kind is
        // 1-based.
        this.name = GameCanvasMain.enemyInfo.getString(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".name").toString());
        super.initKind((byte)GameCanvasMain.enemyInfo.getInt(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".type").toString()));
        // The .ani and .img keys are optional; without them the path defaults to /e plus the name
        // plus the extension.
        String s = GameCanvasMain.enemyInfo.getString(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".ani").toString());
        if (s == null) {
            s = new StringBuffer().append("/e").append(Sprite.spriteNames[kind - 1]).append(".ani").toString();
        }
        this.battleAnim = new Animation(s);
        this.drawX = BattleController.targetPositions[variant][0];
        this.drawY = BattleController.targetPositions[variant][1];
        this.homeX = BattleController.targetPositions[variant][0];
        this.homeY = BattleController.targetPositions[variant][1];
        // Positions first come from the slot for variant. The switch below moves kind 8 to slot 3
        // for variant 0 and slot 5 for variant 1, and moves kinds 19 and 20 to slot 4.
        this.setAction(0);
        switch (kind) {
            case 8: {
                if (variant == 0) {
                    this.drawX = BattleController.targetPositions[3][0];
                    this.drawY = BattleController.targetPositions[3][1];
                    this.homeX = BattleController.targetPositions[3][0];
                    this.homeY = BattleController.targetPositions[3][1];
                    break;
                }
                if (variant == 1) {
                    this.drawX = BattleController.targetPositions[5][0];
                    this.drawY = BattleController.targetPositions[5][1];
                    this.homeX = BattleController.targetPositions[5][0];
                    this.homeY = BattleController.targetPositions[5][1];
                    break;
                }
                break;
            }
            case 19:
            case 20: {
                this.drawX = BattleController.targetPositions[4][0];
                this.drawY = BattleController.targetPositions[4][1];
                this.homeX = BattleController.targetPositions[4][0];
                this.homeY = BattleController.targetPositions[4][1];
                break;
            }
        }
        // hitFrames and eyeFrames are only read when they are not already set.
        if (this.hitFrames == null) {
            this.hitFrames = GameCanvasMain.enemyInfo.getIntArray(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".hitFrame").toString());
        }
        if (eyeFrames == null) {
            eyeFrames = GameCanvasMain.enemyInfo.getIntArray(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".eye").toString());
        }
        final short[] baseParams = GameCanvasMain.enemyInfo.getShortArray(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".paraB").toString());
        final short[] growthParams = GameCanvasMain.enemyInfo.getShortArray(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".paraM").toString());
        // Stages 33 to 35 take the tactic level and other stages the map level. The level is then
        // moved randomly by -1, 0 or +1 and raised to at least 1, so map level 1 yields 1 or 2.
        switch (StageScene.stageId) {
            case 33:
            case 34:
            case 35: {
                this.level = StageScene.tacticLevel;
                break;
            }
            default: {
                this.level = StageScene.mapLevel;
                break;
            }
        }
        this.level = (byte)GameCanvasMain.randomInRange(this.level - 1, this.level + 1);
        if (this.level <= 0) {
            this.level = 1;
        }
        // Indices 0 and 1 give hp and mp, and indices 2 to 10 give the nine derived stats; hp and
        // mp start full.
        this.hp = (this.maxHp = this.calcStat(baseParams, growthParams, 0));
        this.mp = (this.maxMp = this.calcStat(baseParams, growthParams, 1));
        this.derivedStats[0] = this.calcStat(baseParams, growthParams, 2);
        this.derivedStats[1] = this.calcStat(baseParams, growthParams, 3);
        this.derivedStats[2] = this.calcStat(baseParams, growthParams, 4);
        this.derivedStats[3] = this.calcStat(baseParams, growthParams, 5);
        this.derivedStats[4] = this.calcStat(baseParams, growthParams, 6);
        this.derivedStats[5] = this.calcStat(baseParams, growthParams, 7);
        this.derivedStats[6] = this.calcStat(baseParams, growthParams, 8);
        this.derivedStats[7] = this.calcStat(baseParams, growthParams, 9);
        this.derivedStats[8] = this.calcStat(baseParams, growthParams, 10);
        // currentStats refers to the same array as derivedStats, not a copy, so a change through
        // one shows in the other.
        this.currentStats = this.derivedStats;
        // Every team member starts with threat 1 and one random member with 2. The third member is
        // only eligible when active, and the chosen member becomes the first target.
        for (int j = 0; j < this.skillScores.length; ++j) {
            this.skillScores[j] = 1;
        }
        int chosen;
        if (GameCanvasMain.teams[2].active) {
            chosen = GameCanvasMain.randomInRange(0, 2);
        }
        else {
            chosen = GameCanvasMain.randomInRange(0, 1);
        }
        this.skillScores[chosen] = 2;
        this.target = GameCanvasMain.teams[chosen];
        // At least one skill is built even if .skillSum is missing or not positive. Skill level is
        // level / 5 + 1, so level 12 gives 3.
        int skillCount = GameCanvasMain.enemyInfo.getInt(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".skillSum").toString());
        if (skillCount <= 0) {
            skillCount = 1;
        }
        this.skills = new SkillDef[skillCount];
        this.skillRules = new byte[skillCount][3];
        final int skillLevel = this.level / 5 + 1;
        for (int k = 0; k < this.skills.length; ++k) {
            final int[] intArray = GameCanvasMain.enemyInfo.getIntArray(new StringBuffer().append("e").append(Sprite.spriteNames[kind - 1]).append(".skill").append(k).toString());
            this.skills[k] = new SkillDef(this, (byte)intArray[0], intArray[1], skillLevel);
            this.skillRules[k][0] = (byte)intArray[2];
            this.skillRules[k][1] = (byte)intArray[3];
            this.skillRules[k][2] = (byte)intArray[4];
        }
        this.computeSortKey(0, true);
    }
    
    private short calcStat(final short[] base, final short[] growth, final int i) {
        // Base plus growth times level over ten, in integer math: base 100, growth 25 and level 4
        // give 100 + 100 / 10 = 110.
        return (short)(base[i] + growth[i] * this.level / 10);
    }
    
    public void paint(final Graphics graphics) {
        // At deadState 2 or more only the tomb animation is drawn. It is drawn in every state, but
        // Animation.drawAt draws nothing while its sequence is -1.
        if (this.deadState < 2) {
            GameCanvasMain.drawShadow(graphics, this.drawX, this.drawY);
            // The portrait sheet is loaded on first paint and kept; its key and default path
            // follow the same pattern as the animation.
            if (this.portrait == null) {
                String image = GameCanvasMain.enemyInfo.getString(new StringBuffer().append("e").append(Sprite.spriteNames[this.kind - 1]).append(".img").toString());
                if (image == null) {
                    image = new StringBuffer().append("/e").append(Sprite.spriteNames[this.kind - 1]).append(".png").toString();
                }
                this.portrait = CachedImage.load(image, true);
            }
            this.battleAnim.drawAt(graphics, this.portrait.getImage(), this.drawX, this.drawY);
            if (BattleController.castingImage != null) {
                // castingAnim is drawn whenever BattleController holds a casting sheet.
                this.castingAnim.drawAt(graphics, BattleController.castingImage.getImage(), this.drawX, this.drawY);
            }
            for (int i = 0; i < this.buffs.length; ++i) {
                if (this.buffs[i] != null) {
                    this.buffs[i].paint(graphics);
                }
            }
        }
        this.tombAnim.drawAt(graphics, null, this.drawX, this.drawY);
    }
    
    public void paintAt(final Graphics graphics, final int y) {
        if (this.deadState < 2) {
            int x = this.screenX;
            if (!this.firstIconDrawn) {
                x = this.screenX;
                this.firstIconDrawn = true;
            }
            else {
                x = this.screenY;
            }
            if (BattleController.headIcons == null) {
                BattleController.headIcons = CachedImage.load("/battleHead.png", true);
            }
            // headIcons is one shared strip of 20x19 cells. Kind k uses column 3 + k - 1, so kind
            // 1 is at column 3, and the clip shows only that cell.
            graphics.setClip(x, y, 20, 19);
            graphics.drawImage(BattleController.headIcons.getImage(), x - (3 + this.kind - 1) * 20, y, 0);
            super.drawStatusIcons(graphics, y);
        }
    }
    
    public void updateTick() {
        super.updateTick();
        this.battleAnim.tick();
        // Runs once the current action has finished. With no skill pending and the sprite not
        // acting in state 17, it returns to action 5 if dead or to action 0 otherwise; a pending
        // skill, or being the current actor in state 17, replays action 2.
        if (this.battleAnim.sequence == -1) {
            if (this.skill == null && (BattleController.state != 17 || this != BattleController.currentActor)) {
                if (this.deadState > 0) {
                    this.setAction(5);
                }
                else {
                    this.setAction(0);
                }
            }
            else {
                this.setAction(2);
            }
        }
        this.chooseTarget();
    }
    
    // targets the living team member with the highest score
    private void chooseTarget() {
        for (int i = 0; i < GameCanvasMain.teams.length; ++i) {
            // Active members with no hp left have their score reset to -1 on every call.
            if (GameCanvasMain.teams[i].active && GameCanvasMain.teams[i].hp <= 0) {
                this.skillScores[i] = -1;
            }
        }
        // Only scores above 0 for active, living members count, and ties keep the lower index. If
        // none qualify, the target falls back to team member 0. Example: scores {1, 2, -1} pick
        // member 1.
        int bestScore = 0;
        int bestIndex = 0;
        int j = 0;
        while (j < this.skillScores.length) {
            if (GameCanvasMain.teams[j].active && this.skillScores[j] > bestScore && GameCanvasMain.teams[j].hp > 0) {
                bestScore = this.skillScores[j];
                bestIndex = j;
            }
            ++j;
        }
        this.target = GameCanvasMain.teams[bestIndex];
    }
    
    public void act() {
        // The current target is placed first in playerActors before the skill targets are
        // refreshed.
        BattleController.playerActors[0] = this.target;
        boolean chosen = false;
        // Every affordable skill is tested, and no break leaves the loop, so the last skill whose
        // rule passes wins. Rule 0 passes on a chance roll. Rule 3 also needs hp below the
        // threshold percent of maxHp, for example under 60 for maxHp 200 and threshold 30. Other
        // rule types never pass, and mp is only compared here, not spent.
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.mp >= this.skills[i].cost) {
                switch (this.skillRules[i][0]) {
                    case 0: {
                        if (GameCanvasMain.randomInRange(0, 99) < this.skillRules[i][2]) {
                            chosen = true;
                            BattleController.currentSkill = this.skills[i];
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.hp < this.maxHp * this.skillRules[i][1] / 100 && GameCanvasMain.randomInRange(0, 99) < this.skillRules[i][2]) {
                            chosen = true;
                            BattleController.currentSkill = this.skills[i];
                        }
                        break;
                    }
                }
            }
        }
        if (chosen) {
            // Ranges 1 and 5 aim at this sprite's own slot; other ranges aim at the chosen team
            // member.
            switch (BattleController.currentSkill.range) {
                case 1:
                case 5: {
                    BattleController.targetIndex = this.variant;
                    System.out.println(new StringBuffer().append("\tskill target is ").append(BattleController.enemies[BattleController.targetIndex].name).append(BattleController.targetIndex).toString());
                    break;
                }
                default: {
                    BattleController.targetIndex = this.target.playerIndex;
                    System.out.println(new StringBuffer().append("\tskill target is ").append(GameCanvasMain.teams[BattleController.targetIndex].name).toString());
                    break;
                }
            }
            BattleController.targetRange = BattleController.currentSkill.range;
            BattleController.refreshTargets();
            if (BattleController.playerActors != null) {
                System.out.print("current under act sprite: ");
                for (int j = 0; j < BattleController.playerActors.length; ++j) {
                    if (BattleController.playerActors[j] != null) {
                        System.out.print(new StringBuffer().append(BattleController.playerActors[j].name).append(", ").toString());
                    }
                }
                System.out.println("");
            }
            // A skill with a cast time ends the turn and stores its targets for later, while one
            // without a cast time switches straight to state 17. With no skill chosen, state 11 is
            // set instead.
            if (BattleController.currentSkill.time > 0) {
                this.setCastTime(BattleController.currentSkill.time);
                BattleController.finishTurn(true, BattleController.currentSkill.time);
                this.setSkillTargets(BattleController.currentSkill, BattleController.currentSkill.time, BattleController.playerActors);
            }
            else {
                this.setCastTime(0);
                BattleController.setState((byte)17);
            }
        }
        else {
            this.setCastTime(0);
            BattleController.setState((byte)11);
        }
    }
    
    /**
     * Only Fighter attackers add threat, to their own team slot. Team member 2 with stats[4] above
     * 0 adds less, reduced by effect0 percent of a SkillDef built at that level: amount 50 with
     * effect0 20 adds 40.
     */
    public void addThreat(int amount, final Unit attacker) {
        if (attacker instanceof Fighter) {
            if (((Fighter)attacker).playerIndex == 2 && ((Fighter)attacker).stats[4] > 0) {
                amount -= amount * new SkillDef(attacker, (byte)2, 4, ((Fighter)attacker).stats[4]).effect0 / 100;
            }
            this.skillScores[((Fighter)attacker).playerIndex] += amount;
        }
    }
    
    /**
     * The .throw entry lists the move animation path, the throw image path and the move speed, in
     * that order; nothing is loaded when it has one element or fewer.
     */
    public void loadSpriteSet() {
        final String[] stringArray = GameCanvasMain.enemyInfo.getStringArray(new StringBuffer().append("e").append(Sprite.spriteNames[this.kind - 1]).append(".throw").toString());
        if (stringArray.length > 1) {
            this.moveAnim = new Animation(stringArray[0]);
            this.throwImage = CachedImage.load(stringArray[1], true);
            this.moveSpeed = Integer.parseInt(stringArray[2]);
        }
    }
}
