/*
 * Loads a key=value settings resource stored as UTF-16LE into a table and serves typed reads from
 * it. The constructor loads at once, and keys are lowercased both when stored and when looked up,
 * so reads ignore case. getIntArray and getShortArray build on getStringArray, which splits a
 * value at commas. Missing keys give null from getString, -1 from getInt and {"-1"} from
 * getStringArray.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class InfoFile
{
    private Hashtable entries;
    private String path;

    public InfoFile(String path)
    {
        this.path = path;
        int count = 12 - 0;
        this.load(path);
    }

    public String getString(String key)
    {
        String result = this.lookup(key.toLowerCase());
        if (result != null)
        {
            return result;
        }
        return null;
    }

    /**
     * Each value is narrowed to 16 bits, so 70000 becomes 4464.
     */
    public short[] getShortArray(String key)
    {
        int[] vals = this.getIntArray(key);
        short[] result = new short[vals.length];
        for (int i = 0; i < vals.length; i++)
        {
            result[i] = (short)vals[i];
        }
        return result;
    }

    /**
     * Pieces are not trimmed, so "1,2" parses but "1, 2" throws NumberFormatException.
     */
    public int[] getIntArray(String key)
    {
        String[] strs = this.getStringArray(key);
        int[] results = new int[strs.length];
        for (int i = 0; i < strs.length; i++)
        {
            results[i] = Integer.parseInt(strs[i]);
        }
        return results;
    }

    /**
     * The first pass sizes the array as commas plus one; the second cuts at each comma and copies
     * the rest once the last slot is reached. "5,10,15" gives {"5", "10", "15"}; an empty value or
     * one ending in a comma leaves its last slot null.
     */
    public String[] getStringArray(String key)
    {
        String str = this.lookup(key.toLowerCase());
        if (str != null)
        {
            char[] chars = str.toCharArray();
            int commaCount = 1;
            for (int i = 0; i < chars.length; i++)
            {
                if (chars[i] == ',')
                {
                    commaCount++;
                }
            }
            String[] results = new String[commaCount];
            commaCount = 0;
            int lastComma = 0;
            for (int i = 0; i < str.length(); i++)
            {
                if (str.charAt(i) == ',')
                {
                    results[commaCount] = str.substring(lastComma, i);
                    commaCount++;
                    lastComma = i + 1;
                }
                else if (commaCount == results.length - 1)
                {
                    results[commaCount] = str.substring(lastComma, str.length());
                    break;
                }
            }
            return results;
        }
        String[] results = new String[1];
        results[0] = "-1";
        return results;
    }

    /**
     * Reloads only when entries is null; a failed load leaves an empty table, not null, so misses
     * are not retried.
     */
    private String lookup(String key)
    {
        if (this.entries == null)
        {
            this.load(this.path);
        }
        return (String)this.entries.get(key.toLowerCase());
    }

    /**
     * A stored -1 looks the same as a missing key; a non-numeric value throws
     * NumberFormatException.
     */
    public int getInt(String key)
    {
        String value = this.lookup(key.toLowerCase());
        if (value != null)
        {
            return Integer.parseInt(value);
        }
        return -1;
    }

    /**
     * Reads two bytes, one UTF-16LE character, at a time and ends a line at the character 10. A
     * last line with no trailing newline is never stored.
     */
    public void load(String resource)
    {
        // Each load starts a new table, so keys from an earlier load are dropped.
        this.entries = new Hashtable();
        InputStream is = null;
        try
        {
            is = super.getClass().getResourceAsStream(resource);
            boolean done = false;
            byte[] lineBuf = new byte[2];
            StringBuffer lineBuilder = new StringBuffer();
            while (!done)
            {
                // A final odd byte makes the second read fail and ends the loop.
                if (is.read(lineBuf, 0, 1) != -1 && is.read(lineBuf, 1, 1) != -1)
                {
                    if (lineBuf[0] == 10 && lineBuf[1] == 0)
                    {
                        // trim also drops a carriage return and any trailing zero byte.
                        String line = lineBuilder.toString().trim();
                        StringBuffer decoded = new StringBuffer("");
                        char[] chars = new char[line.length()];
                        byte[] bytes = new byte[line.length()];
                        line.getChars(0, line.length(), chars, 0);
                        // The builder holds each raw byte as a char; casting back restores the
                        // byte values for decoding.
                        for (int i = 0; i < chars.length; i++)
                        {
                            bytes[i] = (byte)chars[i];
                        }
                        try
                        {
                            // every pair of bytes forms one little-endian UTF-16 character
                            int byteIdx = 0;
                            while (byteIdx < bytes.length)
                            {
                                int lo = bytes[byteIdx++];
                                if (lo < 0)
                                {
                                    lo += 256;
                                }
                                // trim can leave an odd byte count, since a zero high byte at the
                                // line end is dropped; the high byte is then taken as 0, so a line
                                // ending in '1' still decodes it.
                                int hi = 0;
                                if (byteIdx < bytes.length)
                                {
                                    hi = bytes[byteIdx++];
                                    if (hi < 0)
                                    {
                                        hi += 256;
                                    }
                                }
                                decoded.append((char)(lo + (hi << 8)));
                            }
                            line = null;
                            line = decoded.toString();
                        }
                        catch (Exception e)
                        {
                            System.out.println(e);
                        }
                        // Lines starting with # or of two or fewer characters are skipped; the key
                        // ends at the first '=', so a value may contain '=', and a repeated key
                        // keeps the later value.
                        if (!line.startsWith("#") && decoded.length() > 2 && line.indexOf('=') != -1)
                        {
                            String k = line.substring(0, line.indexOf('=')).trim().toLowerCase();
                            String v = line.substring(line.indexOf('=') + 1).trim();
                            this.entries.put(k, v);
                        }
                        lineBuilder.setLength(0);
                    }
                    else
                    {
                        lineBuilder.append((char)lineBuf[0]);
                        lineBuilder.append((char)lineBuf[1]);
                    }
                }
                else
                {
                    done = true;
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                // If the resource is missing, the first read fails, close fails too and is
                // ignored, and entries stays empty.
                is.close();
            }
            catch (Exception ex)
            {
            }
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
