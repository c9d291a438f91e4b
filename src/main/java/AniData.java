/*
 * Loads animation data from a binary resource and keeps one instance per resource path in a shared
 * table. getOrLoad normalizes the path and then returns the cached instance or builds a new one.
 * The constructor parses the whole stream in a fixed section order into public arrays: an image
 * name, frame rectangles, per-frame counts with flag and value pairs, and per-frame limits with
 * target pairs. Callers read those public fields directly after loading.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// 类：AniData
public class AniData
{

	private AniData(String p)
	{
		readFile(p);
	}

	public static AniData getOrLoad(String p)
	{
		// Recreates the table if the public static field has been cleared.
		if(cache == null)
			cache = new Hashtable();
		// Normalizes to a leading slash, so "anim/a.ani" and "/anim/a.ani" share one cache entry
		// and both resolve from the classpath root.
		if(!p.startsWith("/"))
			p = "/" + p;
		AniData conts = (AniData)cache.get(p);
		if(conts == null)
		{
			// A parse that fails still completes the constructor and gets cached, so the partly
			// filled instance is returned on every later call for that path.
			cache.put(p, new AniData(p));
			conts = (AniData)cache.get(p);
		}
		return conts;
	}

	private void readFile(String p)
	{
		if(!p.startsWith("/"))
			p = "/" + p;
		path = p;
		InputStream is = getClass().getResourceAsStream(p);
		DataInputStream dis = new DataInputStream(is);
		try
		{
			int t = 0;
			byte temp = dis.readByte();
			name = "";
			// The name is a signed byte length followed by that many two-byte chars; the literal
			// name "null" means no image is loaded.
			for(t = 0; t < temp; t++)
				name = name + dis.readChar();

			if(name.equals("null"))
			{
				image = null;
			} else
			{ 
				image = CachedImage.load(name, true);
			}

			t = 0;
			temp = dis.readByte();
			// Counts are signed bytes throughout, and each rectangle is four ints narrowed to
			// short.
			frameRects = new short[temp][4];
			for(t = 0; t < temp; t++)
			{
				for(int u = 0; u < 4; u++)
					frameRects[t][u] = (short)dis.readInt();

			}

			t = 0;
			temp = dis.readByte();
			// These blocks of eight ints are read only to advance the stream past them.
			for(t = 0; t < temp; t++)
			{
				for(int u = 0; u < 8; u++)
					dis.readInt();

			}

			// 帧数沿用上面读到的个数
			t = 0;
			frameCounts = new byte[temp];
			for(t = 0; t < temp; t++)
				frameCounts[t] = dis.readByte();

			t = 0;
			temp = dis.readByte();
			byte elementCount = temp;
			// Both tables are sized to the shared element count, but a frame only consumes stream
			// data for elements below its own frameCounts entry, and the rest stay zero; per
			// element the two flag bytes come before the two value ints.
			frameValues = new byte[frameCounts.length][elementCount][2];
			frameFlags = new byte[frameCounts.length][elementCount][2];
			for(int frame = 0; frame < frameCounts.length; frame++)
			{
				for(int element = 0; element < frameValues[frame].length; element++)
				{
					for(int subEle = 0; subEle < frameFlags[frame][element].length; subEle++)
						if(element < frameCounts[frame])
							frameFlags[frame][element][subEle] = dis.readByte();

					for(int subEle = 0; subEle < frameValues[frame][element].length; subEle++)
						if(element < frameCounts[frame])
							frameValues[frame][element][subEle] = (byte)dis.readInt();

				}

			}

			t = 0;
			temp = dis.readByte();
			frameLimits = new byte[temp];
			for(t = 0; t < temp; t++)
				frameLimits[t] = dis.readByte();

			t = 0;
			temp = dis.readByte();
			elementCount = temp;
			// Only the first two of the three slots per element are read from the stream; the
			// third stays zero.
			frameTargets = new byte[frameLimits.length][elementCount][3];
			for(int frame = 0; frame < frameLimits.length; frame++)
			{
				for(int element = 0; element < elementCount; element++)
				{
					for(int subEle = 0; subEle < 2; subEle++)
						if(element < frameLimits[frame])
							frameTargets[frame][element][subEle] = (byte)dis.readInt();

				}

			}

		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, leaving whichever fields were set before the
			// failure.
			System.out.println("loadANI error: " + p);
			System.out.println(e);
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	public String path;
	public String name;
	public CachedImage image;
	public short frameRects[][];
	public byte frameCounts[];
	public byte frameValues[][][];
	public byte frameFlags[][][];
	public byte frameLimits[];
	public byte frameTargets[][][];
	public static Hashtable cache = new Hashtable();

}
