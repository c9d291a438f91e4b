// 类：Player
public class Player extends Fighter
{

	public Player(byte playerIndex)
	{
		super(playerIndex);
		job = 0;
	}

	/**
	 * Sets up a fresh level 1 character. computeBaseStats must run after paramInfo is set. The
	 * stats array is rebuilt here, so initPrologueStats relies on this method having run first.
	 */
	public int initStats()
	{
		active = true;
		level = 1;
		exp = 0;
		// hp is filled to maxHp only after computeBaseStats and calcDerivedStats have both
		// recomputed from these base stats.
		baseStats = GameCanvasMain.playerInfo.getShortArray("player0.inParaB");
		computeBaseStats();
		calcDerivedStats();
		hp = maxHp;
		GameCanvasMain.gold = 0;
		// Starting equipment uses the same three item ids as the prologue setup, passing 1 where
		// the prologue passes 5.
		equipment[0] = new Item((byte)0, 1, false);
		equipment[1] = new Item((byte)7, 1, false);
		equipment[2] = new Item((byte)6, 1, false);
		computeStats();
		// A fresh array of 20 zeros, with only entry 3 set to 1.
		stats = new byte[20];
		stats[3] = 1;
		return 1;
	}

	public void initPrologueStats()
	{
		active = true;
		level = 40;
		exp = 0;
		baseStats = GameCanvasMain.playerInfo.getShortArray("player0.inParaBProlog");
		computeBaseStats();
		calcDerivedStats();
		hp = maxHp;
		GameCanvasMain.gold = 0;
		equipment[0] = new Item((byte)0, 5, false);
		equipment[1] = new Item((byte)7, 5, false);
		equipment[2] = new Item((byte)6, 5, false);
		computeStats();
		// Fifteen entries are raised to 5, leaving 0, 4, 11, 16 and 19 as they were; gold, zeroed
		// above, ends at 500.
		stats[1] = 5;
		stats[2] = 5;
		stats[3] = 5;
		stats[5] = 5;
		stats[6] = 5;
		stats[7] = 5;
		stats[8] = 5;
		stats[9] = 5;
		stats[10] = 5;
		stats[12] = 5;
		stats[13] = 5;
		stats[14] = 5;
		stats[15] = 5;
		stats[17] = 5;
		stats[18] = 5;
		GameCanvasMain.gold = 500;
	}

	public byte getType()
	{
		return 0;
	}

	public int[] modifyStats(int baseStats[])
	{
		// Percent bonuses of twice the stat value are applied in place to the caller's array,
		// which is then returned; stats[12] of 5 turns 200 into 220, and stats[15] boosts both
		// entries 1 and 4.
		baseStats[0] += baseStats[0] * (stats[12] * 2) / 100;
		baseStats[1] += baseStats[1] * (stats[15] * 2) / 100;
		baseStats[4] += baseStats[4] * (stats[15] * 2) / 100;
		return baseStats;
	}
// 属性加成
	public int applyStatBonus()
	{
		// The two currentStats entries are added to rather than set, so each call stacks onto what
		// they held. maxHp gets a percent bonus: baseHp 300 with stats[2] of 5 gives 330. maxMp
		// gets a flat 2 per point of stats[13].
		currentStats[7] += stats[1] * 2;
		int increase = baseHp * (stats[2] * 2) / 100;
// 攻击力
		maxHp = (short)(baseHp + increase);
		currentStats[9] += stats[6] * 2;
		increase = stats[13] * 2;
// 防御力
		maxMp = (short)(baseMp + increase);
		return 1;
	}

	public static final byte validIds[] = {
		2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 
		12, 17, 18
	};
	public static final byte stepTable[][] = {
		{
			0, 0
		}, {
			13, 0
		}
	};
	public static final byte initialStepTable[][] = {
		{
			1, 0
		}
	};

}
