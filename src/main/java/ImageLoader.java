import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The decoder behind CachedImage.loadCustom. The images it is asked for ship as plain PNG
 * resources, so it decodes them as such. A failed load is logged and gives null, as in
 * CachedImage.
 */
public class ImageLoader {
	/**
	 * Returns null when the resource cannot be read, after printing the stack trace.
	 */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
