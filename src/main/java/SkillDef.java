/**
 * Loads one skill's data from skillInfo in its constructor, under the key statNames[type] + index.
 * Per-rank values follow base + (rank - 1) * step, which needs at least two numbers. A Sprite
 * owner with type 0 to 2 has its range values 0 to 7 remapped. A negative range skips the cost,
 * time, file, hit-frame and damage data, leaving those fields at 0 or null.
 */
public class SkillDef {

	public byte type;
	public static final String[] statNames = { "power", "speed", "magic",
			"melee", "range", "element" };
	public Unit owner;
	public int index;
	public String key;
	public byte rank;
	public byte range;
	public int cost;
	public int time;
	public int effect0;
	public int effect1;
	public String[] files;
	public int[] hitFrames;
	public String[] causeBuffs;
	public String[] damageRolls;
	public int[] whenBuffs;
	public boolean isAlpha;


	/**
	 * The key is the stat name plus the index, so type must be an index from 0 to 5 into
	 * statNames.
	 */
	public SkillDef(Unit owner, byte type, int index, int rank) {
		this.owner = owner;
		this.type = type;
		this.rank = (byte) rank;
		this.index = index;
		this.key = statNames[type] + index;
		if (GameCanvasMain.skillInfo.getInt(key + ".isAlpha") == 1) {
			isAlpha = true;
		} else {
			isAlpha = false;
		}
		// For Sprite owners with type 0 to 2, range values 0, 1 and 3 become 6; 2, 4 and 5 become
		// 7; 6 becomes 1; 7 becomes 5; any other value is kept.
		range = (byte) GameCanvasMain.skillInfo.getInt(key + ".range");
		if (owner instanceof Sprite) {
			if (type == 0 || type == 1 || type == 2) {
				switch (range) {
				case 0:
					range = 6;
					break;
				case 1:
					range = 6;
					break;
				case 2:
					range = 7;
					break;
				case 3:
					range = 6;
					break;
				case 4:
					range = 7;
					break;
				case 5:
					range = 7;
					break;
				case 6:
					range = 1;
					break;
				case 7:
					range = 5;
				}
			}
		}
		int[] tmp = GameCanvasMain.skillInfo.getIntArray(key + ".eff0");
		if (tmp.length > 1) {
			// For example, eff0 = [10, 4] at rank 3 gives 10 + 12 - 4 = 18; with fewer than two
			// values the effect is 0.
			effect0 = tmp[0] + rank * tmp[1] - tmp[1];
		} else {
			effect0 = 0;
		}
		tmp = GameCanvasMain.skillInfo.getIntArray(key + ".eff1");
		if (tmp.length > 1) {
			effect1 = tmp[0] + rank * tmp[1] - tmp[1];
		} else {
			effect1 = 0;
		}

		causeBuffs = GameCanvasMain.skillInfo.getStringArray(key + ".causeBuff");
		whenBuffs = GameCanvasMain.skillInfo.getIntArray(key + ".whenBuff");
		if (range >= 0) {
			tmp = GameCanvasMain.skillInfo.getIntArray(key + ".cost");
			// Uses the same formula as the effects, but with no length check, so cost needs at
			// least two values.
			cost = tmp[0] + tmp[1] * rank - tmp[1];
			time = GameCanvasMain.skillInfo.getInt(key + ".time");

			// the mage casts faster by 5% per point of stat 11
			if (this.owner instanceof Mage) {
				// For example, time 100 and stat 3 gives 100 * 3 * 5 / 100 = 15, so time becomes
				// 85; a stat of 20 or more would make time negative, which the clamp below turns
				// into 0.
				int reduction = time * ((Fighter) this.owner).stats[11] * 5 / 100;
				time -= reduction;
			}

			if (time < 0)
				time = 0;

			files = GameCanvasMain.skillInfo.getStringArray(key + ".file");

			hitFrames = GameCanvasMain.skillInfo.getIntArray(key + ".hitFrame");
			
			damageRolls = GameCanvasMain.skillInfo.getStringArray(key + ".damage");

		}
	}
}
