/**
 * A fighter with job 2 and kind 2. initStats resets it to an inactive level 1 unit with base stats
 * from player2.inParaB, full hp and mp and three starting items, recomputes stats, then sets
 * stats[1] and stats[2] to 1. modifyStats returns its input unchanged.
 */
public class Mage extends Fighter
{
    public static final byte[] presetIds = new byte[]
    {
        1, 5, 8, 30, 31};
    public static final byte[][] presetPairs = new byte[][]
    {
        {
            2, 1
        }
    };
    public static final byte[][] defaultPairs = new byte[][]
    {
        {
            0, 1
        }
    };

    public Mage(byte id)
    {
        super(id);
        this.job = 2;
    }

    public int initStats()
    {
        this.active = false;
        this.level = 1;
        this.kind = 2;
        this.baseStats = GameCanvasMain.playerInfo.getShortArray("player2.inParaB");
        computeBaseStats();
        calcDerivedStats();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.equipment = new Item[3];
        this.equipment[0] = new Item((byte)4, 1, false);
        this.equipment[1] = new Item((byte)9, 1, false);
        this.equipment[2] = new Item((byte)6, 1, false);
        computeStats();
        this.stats[1] = 1;
        this.stats[2] = 1;
        return 1;
    }

    public byte getType()
    {
        return 2;
    }

    public int[] modifyStats(int[] baseStats)
    {
        return baseStats;
    }

    public int applyStatBonus()
    {
        // Raises currentStats[2] by stats[3] times 2 percent, truncated: 50 with stats[3] of 5
        // gains 5.
        int crit = this.currentStats[2] * (this.stats[3] * 2) / 100;
        this.currentStats[2] += crit;
        return 1;
    }
}
