/*
 * Holds a battle unit's stats, effects, animations and place in the shared turn queue. Subclasses
 * supply loadSpriteSet, paint and paintAt. initKind must run before updateTick, because it creates
 * the casting and tomb animations that updateTick ticks. calcDerivedStats rebuilds the current
 * stats from level, kind and base stats. setCastTime places the unit in
 * BattleController.turnQueue, ordered by sortKey. updateTick runs once per frame: it slides the
 * unit's queue icons toward their dock slots, ticks buffs and animations, and undoes hit recoil.
 * setSkillTargets stores a pending skill, and startSkill later hands it and its targets to
 * BattleController.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Unit
{
    public byte level;
    public int exp;
    public String name;
    public byte job;
    /**
     * calcDerivedStats reads only indexes 0, 1, 3 and 4 of these.
     */
    public short[] baseStats = new short[5];

    public short[] derivedStats = new short[10];

    /**
     * A working copy of derivedStats that calcDerivedStats overwrites. Index 5 is the speed read
     * by getEffectiveSpeed.
     */
    public short[] currentStats = new short[10];
    public byte kind;

    /**
     * Per-kind bonuses for derived stats 6 to 8, indexed by kind 0 to 2 in the static block.
     */
    public static final byte[] dodgeBonus;
    public static final byte[] critBonus;
    public static final byte[] magicCritBonus;
    public static final byte[][] levelChanceTable = {
        {
            0, 1, 1, 11, 25
        }, {
            2, 7, 19, 45, 80
        }, {
            13, 31, 67, 85, 96
        }, {
            46, 80, 93, 99, 99
        }, {
            100, 100, 100, 100, 100
        }
    };
    public short baseHp;
    public short baseMp;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short[][] damageRecords;
    public byte lastTarget;
    public Animation battleAnim;
    public CachedImage portrait;
    public Animation castingAnim;
    public int drawX;
    public int drawY;
    public int homeX;
    public int homeY;
    public int screenX;
    public int screenY;
    public int dockX;
    public int dockY;
    public int sortKey;
    public int[] hitFrames;
    public boolean firstIconDrawn;
    public static final int[][] colorPairs = {
        {
            0xff0000, 0x980000
        }, {
            0xffde00, 0x635600
        }, {
            0x5d5dff, 0x1015a
        }
    };

    public Buff[] buffs;

    public SkillDef skill;

    private Unit skillTargets[];

    public int[] eyeFrames;

    /**
     * A value of 2 switches the tomb animation to sequence 1 in updateTick.
     */
    public byte deadState;
    /**
     * 0 means idle. nudgeDraw sets it to 1, and updateTick counts it up and restores the home
     * position once it passes 5.
     */
    private byte hitTimer;

    public Animation moveAnim;

    public CachedImage throwImage;

    public int moveSpeed;
    public int currentX;
    public int currentY;
    public int throwStartX;
    public int throwStartY;

    public Animation tombAnim;

    public boolean done;

    /**
     * Set once setCastTime has put this unit into the turn queue.
     */
    public boolean queued;

    /**
     * Flips on each drawStatusIcons call, so a queued unit alternates between two icons frame by
     * frame.
     */
    public boolean iconToggle;

    public Unit()
    {
        buffs = new Buff[4];
        deadState = 0;
    }

    /**
     * Level must be nonzero, because stats 6 to 8 divide by level * 2. For example, kind 0 at
     * level 10 with base stat 30 gets stat 0 = (30 + 60 - 20) * 8 = 560. Kind 1 at level 5 with
     * base stat 1 of 20 gets stat 6 = 5 + 100 / 10 = 15.
     */
    public void calcDerivedStats()
    {
        switch(kind)
        {
        case 0:
            derivedStats[0] = (short)((level * 3 + baseStats[0] * 2 - 20) * 8);
            break;

        case 1:
            derivedStats[0] = (short)((level * 2 + baseStats[0] + baseStats[1] - 20) * 6);
            break;

        case 2:
            derivedStats[0] = (short)((baseStats[0] - 20) * 10);
            break;
        }
        derivedStats[1] = (short)(baseStats[1] * 2);
        derivedStats[2] = (short)(baseStats[3] * 2);
        derivedStats[3] = (short)(baseStats[3] * 2);
        derivedStats[4] = baseStats[4];
        derivedStats[5] = (short)(100 + level + baseStats[1] * 4);
        derivedStats[6] = (short)(dodgeBonus[kind] + baseStats[1] * 5 / (level * 2));
        derivedStats[7] = (short)(critBonus[kind] + baseStats[1] * 5 / (level * 2));
        derivedStats[8] = (short)(magicCritBonus[kind] + baseStats[1] * 5 / (level * 2));
        // Copies every slot, which discards any in-battle changes to currentStats.
        for(int i = 0; i < derivedStats.length; i++)
            currentStats[i] = derivedStats[i];

    }

    /**
     * Resets the buffs, the last target (-1) and the 10x3 damage records. The casting animation is
     * created only once and reused, but the tomb animation is rebuilt on every call.
     */
    public void initKind(byte newKind)
    {
        kind = newKind;
        buffs = new Buff[4];
        lastTarget = -1;
        damageRecords = new short[10][3];
        if(castingAnim == null)
            castingAnim = new Animation("casting.ani");
        loadSpriteSet();
        tombAnim = new Animation("/tomb.ani");
    }

    public abstract void loadSpriteSet();

    public void releaseResources()
    {
        throwImage = CachedImage.releaseImage(throwImage);
        portrait = CachedImage.releaseImage(portrait);
        tombAnim = Animation.release(tombAnim);
    }

    /**
     * Fighters have two sequences per action, and weapon kinds 1, 3 and 5 use the odd one. So
     * action 2 with weapon kind 3 becomes sequence 5, and getAction maps 5 back to 2.
     */
    public void setAction(int sequence)
    {
        if(this instanceof Fighter)
        {
            sequence *= 2;
            switch(((Fighter)this).equipment[0].kind)
            {
            case 1:
            case 3:
            case 5:
                sequence++;
                break;
            }
        }
        battleAnim.setSequenceAndPosition(sequence, drawX, drawY);
    }

    public int getAction()
    {
        int frame = battleAnim.sequence;
        if(this instanceof Fighter)
            frame /= 2;
        return frame;
    }

    public abstract void paint(Graphics graphics);

    public abstract void paintAt(Graphics graphics, int y);

    public void drawStatusIcons(Graphics graphics, int y)
    {
        boolean selected = false;
        // The target arrow is drawn only on a living unit listed in the action menu's units.
        if(BattleController.actionMenu.units != null)
        {
            for(int i = 0; i < BattleController.actionMenu.units.length; i++)
                if(this == BattleController.actionMenu.units[i] && hp > 0)
                {
                    selected = true;
                    break;
                }
        }
        if(selected)
            BattleController.actionMenu.selectTargetAnim.drawAt(graphics, null, screenX + 10, y + 10);
        if(!queued)
            return;
        if(!iconToggle)
        {
            if(BattleController.actionMenu.battleUpInAnim != null)
                BattleController.actionMenu.battleUpInAnim.drawAt(graphics, null, screenX + 10, y + 18);
            iconToggle = true;
        } else
        {
            if(BattleController.actionMenu.battleUpOutAnim != null)
                BattleController.actionMenu.battleUpOutAnim.drawAt(graphics, null, screenY + 10, y + 18);
            iconToggle = false;
        }
    }

    /**
     * The sort key comes from the current battle skill's time, not from newSkill. Each non-null
     * target is copied to the same index after matching it against the teams and then the enemies,
     * so at most 6 entries fit.
     */
    public void setSkillTargets(SkillDef newSkill, int targetMode, Unit[] targets)
    {
        skill = newSkill;
        computeSortKey(BattleController.currentSkill.time, false);
        skillTargets = new Unit[6];
            for(int i = 0; i < targets.length; i++)
            {
                if(targets[i] == null)
                    continue;
                for(int j = 0; j < GameCanvasMain.teams.length; j++)
                    if(targets[i] == GameCanvasMain.teams[j])
                    {
                        skillTargets[i] = GameCanvasMain.teams[j];
                        break;
                    }

                for(int j = 0; j < BattleController.enemies.length; j++)
                    if(targets[i] == BattleController.enemies[j])
                    {
                        skillTargets[i] = BattleController.enemies[j];
                        break;
                    }

            }

        if(targets != null)
        {
            System.out.print("set SkillTarget: ");
            for(int i = 0; i < targets.length; i++)
            {
                if(targets[i] == null)
                    continue;
                System.out.print((new StringBuffer()).append(targets[i].name).append(", ").toString());
            }

        }
    }

    /**
     * Requeues the unit with its speed-based key before handing over the skill and targets.
     * Clearing skill stops updateTick from restarting the casting animation for it.
     */
    public void startSkill()
    {
        setCastTime(0);
        BattleController.setCurrentSkill(skill);
        BattleController.playerActors = skillTargets;
        skill = null;
        if(skillTargets != null)
        {
            System.out.print("start Skilling: ");
            for(int i = 0; i < skillTargets.length; i++)
            {
                if(skillTargets[i] == null)
                    continue;
                System.out.print((new StringBuffer()).append(skillTargets[i].name).append(", ").toString());
            }

        }
    }

    /**
     * A unit can sit in the queue twice: its first slot sets dockX and its second sets dockY. Slot
     * 0 docks at screen width minus 22, and slot n docks at width minus 53 minus (n - 1) * 21. At
     * width 240 that gives 218, 187, 166 and so on.
     */
    public void updateSlot()
    {
        int firstSlot = -1;
        int secondSlot = -1;
        for(int i = 0; i < BattleController.turnQueue.size(); i++)
            if(this == (Unit)BattleController.turnQueue.elementAt(i))
                if(firstSlot == -1)
                    firstSlot = i;
                else
                    secondSlot = i;

        if(firstSlot != -1)
            if(firstSlot == 0)
                dockX = ScreenMetrics.screenWidth - 22;
            else
                dockX = (ScreenMetrics.screenWidth - 53) - (firstSlot - 1) * 21;
        if(secondSlot != -1)
            if(secondSlot == 0)
                dockY = ScreenMetrics.screenWidth - 22;
            else
                dockY = (ScreenMetrics.screenWidth - 53) - (secondSlot - 1) * 21;
        // Moves the icons toward the dock targets in steps of 3 through Draw.approach, rather than
        // jumping as snapToSlot does.
        screenX = Draw.approach(screenX, dockX, 3);
        screenY = Draw.approach(screenY, dockY, 3);
    }

    public void snapToSlot()
    {
        screenX = dockX;
        screenY = dockY;
    }

    public void updateTick()
    {
        updateSlot();
        switch(BattleController.state)
        {
        case 1:
            checkDeath();
            break;
        }
        castingAnim.tick();
        // The casting animation starts only when it is idle (sequence -1). That happens when a
        // skill is pending, or when this unit is the current actor in battle state 17.
        if((skill != null || BattleController.state == 17 && this == BattleController.currentActor) && castingAnim.sequence == -1)
            castingAnim.setSequence(0);
        for(int i = 0; i < buffs.length; i++)
            if(buffs[i] != null)
                buffs[i].update();

        if(hitTimer > 0)
        {
            hitTimer++;
            if(hitTimer > 5)
            {
                hitTimer = 0;
                drawX = homeX;
                drawY = homeY;
            }
        }
        if(moveAnim != null)
            moveAnim.tick();
        tombAnim.tick();
        if(deadState == 2 && tombAnim.sequence != 1)
            tombAnim.setSequence(1);
    }

    /**
     * A zero key derives the key from speed, so speed 125 gives 10000 / 125 = 80, and a faster
     * unit gets a smaller key. randomize replaces the key with Draw.randomInRange(0, sortKey).
     */
    public int computeSortKey(int key, boolean randomize)
    {
        if(key == 0)
            sortKey = 10000 / getEffectiveSpeed();
        else
            sortKey = key;
        if(randomize)
            sortKey = Draw.randomInRange(0, sortKey);
        return sortKey;
    }

    public void setCastTime(int key)
    {
        // If the unit is already queued, later occurrences are removed and the first one is kept.
        if(queued)
        {
            boolean found = false;
            for(int i = 0; i < BattleController.turnQueue.size(); i++)
                if(this == (Unit)BattleController.turnQueue.elementAt(i))
                    if(!found)
                        found = true;
                    else
                        BattleController.turnQueue.removeElementAt(i);

        }
        int value = computeSortKey(key, false);
        // Index 0 is never displaced. The unit goes after the last entry with a smaller key: with
        // keys 50, 80 and 120 at indexes 1 to 3, a key of 90 is inserted at index 3.
        int insertAt = 1;
        for(int i = 1; i < BattleController.turnQueue.size(); i++)
        {
            Unit other = (Unit)BattleController.turnQueue.elementAt(i);
            if(value > other.sortKey)
                insertAt = i + 1;
        }

        if(insertAt >= BattleController.turnQueue.size())
            BattleController.turnQueue.addElement(this);
        else
            {
                // Shifts the tail right by one by appending a copy of the last element, moving
                // each element up, then writing this unit into the gap.
                BattleController.turnQueue.addElement(BattleController.turnQueue.elementAt(BattleController.turnQueue.size() - 1));
                for(int i = BattleController.turnQueue.size() - 2; i > insertAt; i--)
                    BattleController.turnQueue.setElementAt(BattleController.turnQueue.elementAt(i - 1), i);

                BattleController.turnQueue.setElementAt(this, insertAt);
            }
        queued = true;
    }

    /**
     * Effect 4 drops speed to 0, and then the floor makes it 1. Effect 12 adds amount percent of
     * base speed, so 100 with 20 becomes 120. Effect 13 subtracts the same way. The final floor of
     * 1 keeps the 10000 / speed in computeSortKey from dividing by zero.
     */
    public int getEffectiveSpeed()
    {
        int result = currentStats[5];
        for(int i = 0; i < buffs.length; i++)
            if(buffs[i] != null && buffs[i].active)
                switch(buffs[i].effectId)
                {
                case 4:
                    result = 0;
                    break;

                case 12:
                    result+=currentStats[5]*buffs[i].amount/100;
                    break;

                case 13:
                    result -=currentStats[5]*buffs[i].amount/100;
                    if(result<=0)result=1;
                    break;
                }

        if(result <=0)
            result=1;
        return result;
    }

    private void checkDeath()
    {
        if(hp > 0);
    }

    /**
     * Takes the first empty or inactive slot. Otherwise it takes the occupied slot with the
     * earliest startTime, falling back to slot 0 if none started before now. It returns true in
     * every case.
     */
    public boolean addEffect(byte effectType, Unit source, int amount, int duration)
    {
        int slot = 0;
        long oldest = System.currentTimeMillis();
        for(int i = 0; i < buffs.length; i++)
            if(buffs[i] == null || buffs[i] != null && !buffs[i].active)
            {
                slot = i;
                oldest = System.currentTimeMillis();
                break;
            }
            else
            if(buffs[i].startTime < oldest)
            {
                slot = i;
                oldest = buffs[i].startTime;
            }

        buffs[slot] = new Buff(effectType, source, this, amount, duration);
        return true;

    }

    /**
     * Fighters recoil right and other units left, 5 px each, plus 5 px down. updateTick puts them
     * back a few ticks later through hitTimer.
     */
    public void nudgeDraw()
    {
        drawY += 5;
        if(this instanceof Fighter)
            drawX += 5;
        else
            drawX -= 5;
        hitTimer = 1;
    }

    static
    {
        dodgeBonus = (new byte[] {
            0, 5, 2
        });
        critBonus = (new byte[] {
            2, 3, 2
        });
        magicCritBonus = (new byte[] {
            2, 2, 5
        });
    }
}
