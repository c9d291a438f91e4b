/**
 * Holds shared display flags and screen and view sizes in static fields. Loading the class
 * measures glyph width and line height from GameCanvasMain.font, which must already exist.
 */
public class ScreenMetrics {
    public static boolean fullScreen;
    public static boolean particlesOn;
    public static int screenWidth;
    public static int screenHeight;
    public static int chineseCharWidth;
    public static int fontHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    
    static {
        // Fullscreen and particles both start on.
        ScreenMetrics.fullScreen = true;
        ScreenMetrics.particlesOn = true;
        // TalkDialog divides the usable text width by this to get characters per line.
        ScreenMetrics.chineseCharWidth = GameCanvasMain.font.charWidth('\u4e2d');
        ScreenMetrics.fontHeight = GameCanvasMain.font.getHeight();
    }
}
