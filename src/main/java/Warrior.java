/**
 * Party fighter that starts inactive at level 1 with player1 stats, three fixed items and full hp
 * and mp; its kind is 1 while the slot-0 item is of kind 3, else 0.
 */
public class Warrior extends Fighter {

    public Warrior(byte playerIndex) {
        super(playerIndex);
        job = 1;
    }

    public int initStats() {
        active = false;
        level = 1;
        kind = 1;
        baseStats = GameCanvasMain.playerInfo.getShortArray("player1.inParaB");
        computeBaseStats();
        calcDerivedStats();
        hp = maxHp;
        mp = maxMp;
        equipment = new Item[3];
        equipment[0] = new Item((byte) 3, 1, false);
        equipment[1] = new Item((byte) 8, 1, false);
        equipment[2] = new Item((byte) 6, 1, false);
        computeStats();
        stats[2] = 1;
        return 1;
    }

    public byte getType() {
        switch (equipment[0].kind) {
            case 3:
                kind = 1;
                break;
            default:
                kind = 0;
        }
        return kind;
    }

    public int[] modifyStats(int[] statDeltas) {
        // Scales only the summed equipment delta: stats[11] of 5 adds 10 percent, so 30 becomes
        // 33.
        statDeltas[0] += statDeltas[0] * (stats[11] * 2) / 100;
        return statDeltas;
    }

    public int applyStatBonus() {
        int leaderSpeedBonus = currentStats[5] * (stats[1] * 2) / 100;
        currentStats[5] += leaderSpeedBonus;
        // Flat bonuses of two per point; this runs after computeStats, since it adds to
        // currentStats.
        currentStats[7] += stats[6] * 2;
        currentStats[6] += stats[9] * 2;
        return 1;
    }
}
