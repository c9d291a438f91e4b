/*
 * Keeps one image handle per resource path in a static table, so repeated calls with the same path
 * return the same object. Each handle records its path and which loader to use. Decoding happens
 * either at creation when preload is set, or later on the first draw or getImage through
 * ensureLoaded. releaseImage drops the decoded image but leaves the handle cached, so the next
 * draw reloads it. The static mirrored flag switches draw between a transformed region copy and a
 * plain drawImage.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CachedImage {
   private Image image;
   private String path;
   private boolean useAsm;
   /**
    * Shared by load and loadCustom, so a path first cached by one is returned unchanged by the
    * other, keeping its original useAsm value.
    */
   public static Hashtable cache = new Hashtable();
   public static boolean mirrored;


   public static CachedImage load(String path, boolean preload) {
      if (cache == null) {
         cache = new Hashtable();
      }

      // Normalises the key, so "a.png" and "/a.png" become "/a.png" and share one cache entry.
      if (!path.startsWith("/")) {
         path = new StringBuffer("/").append(path).toString();
      }

      Object key = cache.get(path);
      if (key == null) {
         cache.put(path, createFromPath(path, preload));
         key = cache.get(path);
      }

      return (CachedImage)key;
   }

   public static CachedImage releaseImage(CachedImage file) {
      if (file != null) {
         file.image = null;
      }

      return file;
   }

   private static CachedImage createFromPath(String path, boolean preload) {
      CachedImage file = new CachedImage();
      try {
         file.path = path;
         file.useAsm = false;
         if (preload) {
            // Requests a collection before decoding whenever free heap is at or below 50000 bytes.
            if (Runtime.getRuntime().freeMemory() <= 50000L) {
               System.gc();
            }
            file.image = Image.createImage(path);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return file;
   }

   public static CachedImage loadCustom(String path, boolean preload) {
      if (cache == null) {
         cache = new Hashtable();
      }

      if (!path.startsWith("/")) {
         path = new StringBuffer("/").append(path).toString();
      }

      CachedImage file = (CachedImage)cache.get(path);
      if (file == null) {
         cache.put(path, createCustom(path, preload));
         file = (CachedImage)cache.get(path);
      }

      return file;
   }

   private static CachedImage createCustom(String path, boolean preload) {
      CachedImage file = new CachedImage();
      
      try {
    	file.path = path;
        file.useAsm = true;
        if (preload) {
           if (Runtime.getRuntime().freeMemory() <= 50000L) {
              System.gc();
           }

           file.image = ImageLoader.load(path);
        }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return file;
   }

   /**
    * The clip stays set on dst after the call, so later drawing on the same Graphics is clipped
    * until the caller resets it.
    */
   public void drawRegionClipped(Graphics dst, int x, int y, int anchor, int transform, int clipX, int clipY, int clipWidth, int clipHeight) {
      dst.setClip(clipX, clipY, clipWidth, clipHeight);
      this.draw(dst, x, y, anchor, transform);
   }

   /**
    * Lazily decodes with the loader chosen at creation; the image stays null if that fails.
    */
   private void ensureLoaded() {
      if (this.image == null) {
         if (this.useAsm) {
            this.image = ImageLoader.load(this.path);
         } else {
            try {
               this.image = Image.createImage(this.path);
            } catch (Exception e) {
            	e.printStackTrace();
            }
         }
      }

   }

   /**
    * The transform is applied only when mirrored is set; otherwise it is ignored and the whole
    * image is drawn as is.
    */
   public void draw(Graphics dst, int x, int y, int anchor, int transform) {
      this.ensureLoaded();
      if (mirrored) {
         dst.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, x, y, anchor);
      } else {
         dst.drawImage(this.image, x, y, anchor);
      }
   }

   public void drawAt(Graphics dst, int x, int y, int anchor) {
      this.ensureLoaded();
      this.draw(dst, x, y, anchor, 0);
   }

   public Image getImage() {
      this.ensureLoaded();
      return this.image;
   }
}
