/**
 * Integer math helpers: a power by repeated multiplication, a decimal digit count, and a 91-entry
 * lookup table built once when the class loads.
 */
public class MathUtil
{
    /**
     * Indices 0 to 90 are valid; entry 0 keeps its default 0 and entry 90 is 16384. The values are
     * 16384 times the sine of the index in degrees, rounded to the nearest integer: index 30 holds
     * 8192 and index 45 holds 11585. Callers must map other angles into 0..90, or the lookup
     * throws ArrayIndexOutOfBoundsException. The array is public and shared, so a write changes it
     * for every user.
     */
    public static int[] SINE_TABLE;

    /**
     * Multiplies base into 1 exp times, so exp 0 or below gives 1 and power(3, 4) gives 81.
     * Results past the int range wrap: power(2, 31) is Integer.MIN_VALUE.
     */
    public static int power(int base, int exp)
    {
        int result = 1;
        for (int i = 0; i < exp; i++)
        {
            result *= base;
        }
        return result;
    }

    /**
     * Counts how often n can be divided by 10 before reaching 0: 1000 goes 100, 10, 1, 0 and gives
     * 4. Zero and every negative number skip the loop and give 1, so -45 gives 1.
     */
    public static int digitCount(int n)
    {
        int count = 0;
        int num = n;
        while (num > 0)
        {
            num /= 10;
            count++;
        }
        if (count <= 0)
        {
            count = 1;
        }
        return count;
    }

    /**
     * Fills a local array and assigns SINE_TABLE only at the end, so the field does not point to a
     * half-filled table during the fill.
     */
    static
    {
        // Length 91 makes index 90 valid; index 0 is not written here and stays 0.
        int[] table = new int[90 + 1];
        int index1 = 1;
        table[index1] = 286;
        index1 = 2;
        table[index1] = 572;
        index1 = 3;
        table[index1] = 857;
        index1 = 4;
        table[index1] = 1143;
        index1 = 5;
        table[index1] = 1428;
        index1 = 6;
        table[index1] = 1713;
        index1 = 7;
        table[index1] = 1997;
        index1 = 8;
        table[index1] = 2280;
        index1 = 9;
        table[index1] = 2563;
        index1 = 10;
        table[index1] = 2845;
        index1 = 11;
        table[index1] = 3126;
        index1 = 12;
        table[index1] = 3406;
        index1 = 13;
        table[index1] = 3686;
        index1 = 14;
        table[index1] = 3964;
        index1 = 15;
        table[index1] = 4240;
        index1 = 16;
        table[index1] = 4516;
        index1 = 17;
        table[index1] = 4790;
        index1 = 18;
        table[index1] = 5063;
        index1 = 19;
        table[index1] = 5334;
        index1 = 20;
        table[index1] = 5604;
        index1 = 21;
        table[index1] = 5872;
        index1 = 22;
        table[index1] = 6138;
        index1 = 23;
        table[index1] = 6402;
        index1 = 24;
        table[index1] = 6664;
        index1 = 25;
        table[index1] = 6924;
        index1 = 26;
        table[index1] = 7182;
        index1 = 27;
        table[index1] = 7438;
        index1 = 28;
        table[index1] = 7692;
        index1 = 29;
        table[index1] = 7943;
        index1 = 30;
        table[index1] = 8192;
        index1 = 31;
        table[index1] = 8438;
        index1 = 32;
        table[index1] = 8682;
        index1 = 33;
        table[index1] = 8923;
        index1 = 34;
        table[index1] = 9162;
        index1 = 35;
        table[index1] = 9397;
        index1 = 36;
        table[index1] = 9630;
        index1 = 37;
        table[index1] = 9860;
        index1 = 38;
        table[index1] = 10087;
        index1 = 39;
        table[index1] = 10311;
        index1 = 40;
        table[index1] = 10531;
        index1 = 41;
        table[index1] = 10749;
        index1 = 42;
        table[index1] = 10963;
        index1 = 43;
        table[index1] = 11174;
        index1 = 44;
        table[index1] = 11381;
        index1 = 45;
        table[index1] = 11585;
        index1 = 46;
        table[index1] = 11786;
        index1 = 47;
        table[index1] = 11982;
        index1 = 48;
        table[index1] = 12176;
        index1 = 49;
        table[index1] = 12365;
        index1 = 50;
        table[index1] = 12551;
        index1 = 51;
        table[index1] = 12733;
        index1 = 52;
        table[index1] = 12911;
        index1 = 53;
        table[index1] = 13085;
        index1 = 54;
        table[index1] = 13255;
        index1 = 55;
        table[index1] = 13421;
        index1 = 56;
        table[index1] = 13583;
        index1 = 57;
        table[index1] = 13741;
        index1 = 58;
        table[index1] = 13894;
        index1 = 59;
        table[index1] = 14044;
        index1 = 60;
        table[index1] = 14189;
        index1 = 61;
        table[index1] = 14330;
        index1 = 62;
        table[index1] = 14466;
        index1 = 63;
        table[index1] = 14598;
        index1 = 64;
        table[index1] = 14726;
        index1 = 65;
        table[index1] = 14849;
        index1 = 66;
        table[index1] = 14968;
        index1 = 67;
        table[index1] = 15082;
        index1 = 68;
        table[index1] = 15191;
        index1 = 69;
        table[index1] = 15296;
        index1 = 70;
        table[index1] = 15396;
        index1 = 71;
        table[index1] = 15491;
        index1 = 72;
        table[index1] = 15582;
        index1 = 73;
        table[index1] = 15668;
        index1 = 74;
        table[index1] = 15749;
        index1 = 75;
        table[index1] = 15826;
        index1 = 76;
        table[index1] = 15897;
        index1 = 77;
        table[index1] = 15964;
        index1 = 78;
        table[index1] = 16026;
        index1 = 79;
        table[index1] = 16083;
        index1 = 80;
        table[index1] = 16135;
        index1 = 81;
        table[index1] = 16182;
        index1 = 82;
        table[index1] = 16225;
        index1 = 83;
        table[index1] = 16262;
        index1 = 84;
        table[index1] = 16294;
        index1 = 85;
        table[index1] = 16322;
        index1 = 86;
        table[index1] = 16344;
        index1 = 87;
        table[index1] = 16362;
        index1 = 88;
        table[index1] = 16374;
        index1 = 89;
        table[index1] = 16382;
        index1 = 90;
        table[index1] = 16384;
        SINE_TABLE = table;
    }
}
