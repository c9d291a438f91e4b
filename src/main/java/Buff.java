/*
 * Models one status effect that a source unit puts on a target unit. The constructor reads the
 * effect's settings from GameCanvasMain.buffInfo under keys starting with "buff" plus the effect
 * id, then has placeAnimation load its image and animation at the target. Each apply call carries
 * out the effect once, chosen by effectId, and counts turn-based buffs down. update advances the
 * animation and clears active once time runs out, and paint draws the animation.
 */
import javax.microedition.lcdui.Graphics;

public class Buff
{
    public Unit source;
    public Unit target;
    public String name;
    public long startTime;
    /**
     * Read from the .isAlpha key; the value 1 makes placeAnimation load the image through
     * CachedImage.loadCustom instead of CachedImage.load.
     */
    private int alphaMode;
    public byte effectId;
    public boolean visible;
    public String prefix;
    public String aniPath;
    public String imgPath;
    public int[] offset;
    /**
     * With 0, remaining drops by one per apply call; with 1, it drops by 80 per counted update
     * call; with any other value neither method decreases it.
     */
    public byte timeType;
    public Animation animation;
    public CachedImage image;
    public String[] info;
    public int amount;
    public int duration;
    public int remaining;
    public boolean active = true;

    public Buff(byte effectId, Unit source, Unit target, int amount, int duration)
    {
        this.source = source;
        this.target = target;
        this.amount = amount;
        this.duration = duration;
        this.remaining = duration;
        this.effectId = effectId;
        this.prefix = "buff" + effectId;
        // getInt gives -1 for a missing key, so the buff is shown only when .visible is absent or
        // set to -1; any other value, 1 included, hides it.
        if (GameCanvasMain.buffInfo.getInt(this.prefix + ".visible") != -1)
        {
            this.visible = false;
        }
        else
        {
            this.visible = true;
        }
        this.aniPath = GameCanvasMain.buffInfo.getString(this.prefix + ".ani");
        if (this.aniPath == null)
        {
            // Default names come from the prefix, e.g. effect 3 falls back to buff3.ani and
            // buff3.png.
            this.aniPath = this.prefix + ".ani";
        }
        this.imgPath = GameCanvasMain.buffInfo.getString(this.prefix + ".img");
        if (this.imgPath == null)
        {
            this.imgPath = this.prefix + ".png";
        }
        // For visible buffs placeAnimation reads three entries from this array: a flag choosing
        // the eye anchor, then x and y offsets.
        this.offset = GameCanvasMain.buffInfo.getIntArray(this.prefix + ".offset");
        this.timeType = (byte)GameCanvasMain.buffInfo.getInt(this.prefix + ".timeType");
        this.name = GameCanvasMain.buffInfo.getString(this.prefix + ".name");
        this.info = GameCanvasMain.buffInfo.getStringArray(this.prefix + ".info");
        this.alphaMode = GameCanvasMain.buffInfo.getInt(this.prefix + ".isAlpha");
        this.startTime = System.currentTimeMillis();
        this.placeAnimation();
    }

    public void placeAnimation()
    {
        if (this.visible)
        {
            if (this.alphaMode == 1)
            {
                this.image = CachedImage.loadCustom("/" + this.imgPath, true);
            }
            else
            {
                this.image = CachedImage.load("/" + this.imgPath, true);
            }
            this.animation = new Animation("/" + this.aniPath);
            int px = this.target.drawX;
            int py = this.target.drawY;
            // Flag 1 anchors at the target's eye point instead of its draw point. Example: drawX
            // 100, drawY 50, eyeFrames 4 and -20, and offset {1, 0, -8} place the animation at
            // (104, 22).
            if (this.offset[0] == 1)
            {
                px += this.target.eyeFrames[0];
                py += this.target.eyeFrames[1];
            }
            px += this.offset[1];
            py += this.offset[2];
            this.animation.setSequenceAndPosition(0, px, py);
        }
    }

    public void apply()
    {
        int dmg;
        switch (this.effectId)
        {
            case 1:
            case 10:
                // Percent of max hp, truncated, with a floor of 1: amount 10 on maxHp 250 heals
                // 25, and on maxHp 5 it gives 0 and so heals 1.
                dmg = this.amount * this.target.maxHp / 100;
                if (dmg == 0)
                {
                    dmg = 1;
                }
                this.target.hp += dmg;
                if (this.target.hp > this.target.maxHp)
                {
                    this.target.hp = this.target.maxHp;
                }
                BattleController.addDamageRecord(this.target, -dmg, (byte)8);
                break;
            case 7:
                // Damage is amount percent of the source's currentStats[2], at least 1; stat 40
                // and amount 25 deal 10. hp is clamped at 0 only after the record is made, so the
                // record keeps the full amount.
                int spSplash = this.source.currentStats[2] * this.amount / 100;
                if (spSplash == 0)
                {
                    spSplash = 1;
                }
                this.target.hp -= spSplash;
                if (this.target instanceof Sprite)
                {
                    ((Sprite)this.target).addThreat(spSplash, this.source);
                }
                BattleController.addDamageRecord(this.target, spSplash, (byte)8);
                if (this.target.hp < 0)
                {
                    this.target.hp = 0;
                }
                break;
            // Lifts score slot 0 above every slot whose team is active and alive: the highest such
            // score is copied into slot 0, then val is added. Scores {10, 30, 20}, all live, with
            // val 15 leave slot 0 at 45. The target must be a Sprite.
            case 8:
                dmg = 0;
                int val;
                switch (this.source.kind)
                {
                    case 0:
                    case 1:
                        // Kinds 0 and 1 use 30 percent of currentStats[0], e.g. 50 gives 15; other
                        // kinds use three times currentStats[2].
                        val = this.source.currentStats[0] * 3 / 10;
                        break;
                    default:
                        val = this.source.currentStats[2] * 3;
                }
                int highest = 0;
                int highestIdx = 0;
                for (int i = 0; i < ((Sprite)this.target).skillScores.length; i++)
                {
                    if (((Sprite)this.target).skillScores[i] > highest && GameCanvasMain.teams[i].active && GameCanvasMain.teams[i].hp > 0)
                    {
                        highest = ((Sprite)this.target).skillScores[i];
                        highestIdx = i;
                    }
                }
                if (highestIdx != 0)
                {
                    ((Sprite)this.target).skillScores[0] = highest;
                }
                ((Sprite)this.target).skillScores[0] += val;
                break;
            case 14:
                // Revive: a fallen target comes back with amount percent of its max hp (at least
                // 1), out of its dead state and tomb, and back in the turn queue it left.
                if (this.target.hp > 0)
                {
                    break;
                }
                dmg = this.amount * this.target.maxHp / 100;
                if (dmg == 0)
                {
                    dmg = 1;
                }
                // hp is set, not added: amount 30 on maxHp 200 revives with 60.
                this.target.hp = (short)dmg;
                this.target.deadState = 0;
                this.target.tombAnim.sequence = -1;
                this.target.setAction(0);
                this.target.computeSortKey(0, false);
                this.target.setCastTime(0);
                BattleController.addDamageRecord(this.target, -dmg, (byte)8);
                break;
            case 9:
            case 11:
                this.target.mp += this.amount;
                if (this.target.mp > this.target.maxMp)
                {
                    this.target.mp = this.target.maxMp;
                }
                break;
            // Mirrors case 8 on slot 2: the lowest live score is copied into slot 2 and the
            // magnitude subtracted, so scores {10, 30, 20} with magnitude 15 set slot 2 to -5.
            case 15:
                int magVal = 0;
                int magnitude;
                switch (this.source.kind)
                {
                    case 0:
                    case 1:
                        magnitude = this.source.currentStats[0] * 3 / 10;
                        break;
                    default:
                        magnitude = this.source.currentStats[2] * 3;
                }
                int minScore = 99999;
                int minIdx = 0;
                for (int c = 0; c < ((Sprite)this.target).skillScores.length; c++)
                {
                    if (((Sprite)this.target).skillScores[c] < minScore && GameCanvasMain.teams[c].active && GameCanvasMain.teams[c].hp > 0)
                    {
                        minScore = ((Sprite)this.target).skillScores[c];
                        minIdx = c;
                    }
                }
                if (minIdx != 2)
                {
                    ((Sprite)this.target).skillScores[2] = minScore;
                }
                ((Sprite)this.target).skillScores[2] -= magnitude;
        }
        switch (this.timeType)
        {
            case 0:
                // Counted after the effect, so a duration of 3 applies three times before update
                // sees 0 and clears active.
                this.remaining--;
            case 1:
        }
    }

    public void update()
    {
        if (this.animation != null)
        {
            this.animation.tick();
        }
        switch (this.timeType)
        {
            case 0:
                if (this.remaining <= 0)
                {
                    this.active = false;
                }
                break;
            case 1:
                boolean elapsed = true;
                switch (BattleController.state)
                {
                    case 8:
                    case 9:
                    case 10:
                    case 14:
                    case 15:
                        elapsed = false;
                }
                if (!this.active)
                {
                    elapsed = false;
                }
                if (elapsed)
                {
                    // A duration of 400 ends after five counted calls.
                    this.remaining -= 80;
                    if (this.remaining <= 0)
                    {
                        this.remaining = 0;
                        this.active = false;
                    }
                }
        }
    }

    public void paint(Graphics g)
    {
        if (this.animation != null)
        {
            this.animation.draw(g, this.image.getImage());
        }
    }
}
