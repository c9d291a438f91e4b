/**
 * Keeps up to 16 input flags in one short, one per bit index. setValue keeps only the low 16 bits,
 * and getValue sign-extends them back. set with a zero value clears the bit, and any other value
 * is shifted to the bit index and ORed in.
 */
public class InputState
{

    private short bits;

    public InputState()
    {
        bits = 0;
    }

    public InputState(int value)
    {
        setValue(value);
    }

    public void setValue(int value)
    {
        bits = (short) value;
    }

    public int getValue()
    {
        return bits;
    }

    public boolean isPressed(int bit)
    {
        if((bits >> bit & 1) == 0)
            return false;
        else
            return true;
    }

    public void set(int bit, int value)
    {
        if(value == 0)
            bits = (short)(~(~(value | 0xfffe) << bit) & bits);
        else
            bits = (short)(value << bit | bits);
    }

    public void clear()
    {
        bits = 0;
    }

    public String toString()
    {
        return (new StringBuffer()).append("currentBit:").append(bits).toString();
    }
}
