/*
 * Plays a story scroll entirely from static state. enter picks a page by the story step, loads the
 * page's image and text lines, and starts background music when sound is on. update is called each
 * frame. In phase 0 it scrolls the image in from the left and starts the next timed scene once the
 * image reaches x 0. Every frame it also steps the current text line through fade-in, hold and
 * fade-out. paint draws the image with the current line tinted by the fade colour, and release
 * frees what enter loaded.
 */
import javax.microedition.lcdui.Graphics;

public class StoryRollScreen
{
    private static int phase;

    private static int step;
    private static int lineIndex;

    private static CachedImage bgImage;
    private static String[] lines;

    /**
     * A packed RGB grey used as the text colour. Each step moves every channel by 0x22, so a full
     * fade in or out takes 8 steps before it is clamped.
     */
    private static int fadeValue;
    private static int holdTicks;

    public static MidiPlayer bgm;
    private static int imageX;
    private static int scrollSpeed;

    public static void enter(int mode)
    {
        step = 0;
        lineIndex = 0;
        GameCanvasMain.talkInfo = new InfoFile("/storyRoll.txt");
        // Step 2 loads the opening scroll page and step 25 loads the ending page. Any other step
        // loads no page.
        if(GameCanvasMain.storyStep == 2)
        {
            scrollSpeed = 3;
            phase = 0;
            loadStoryPage("rollStart");
            SceneManager.tickRepaint();
        }
        else
        if(GameCanvasMain.storyStep == 25)
        {
            phase = 1;
            loadStoryPage("rollEnd");
            SceneManager.tickRepaint();
        }
        if(GameCanvasMain.soundEnabled)
        {
            bgm = new MidiPlayer("/rollBGM.mid", "audio/midi", true, false);
            bgm.play();
        }
        SceneManager.tickRepaint();
    }

    private static void loadStoryPage(String prefix)
    {
        bgImage = CachedImage.load((new StringBuffer()).append("/").append(prefix).append(".png").toString(), true);
        if(phase == 0)
            imageX = -bgImage.getImage().getWidth();
        // The line count is read from the key "<prefix>.sum", and the lines themselves come from
        // the 1-based keys "<prefix>1" through "<prefix>N".
        lines = new String[GameCanvasMain.talkInfo.getInt((new StringBuffer()).append(prefix).append(".sum").toString())];
        for(int index = 0; index < lines.length; index++)
            lines[index] = GameCanvasMain.talkInfo.getString((new StringBuffer()).append(prefix).append(index + 1).toString());

    }

    public static void release()
    {
        bgImage = CachedImage.releaseImage(bgImage);
        lines = null;
        // bgm is created only when sound was on at enter, and this check matches that.
        if(GameCanvasMain.soundEnabled)
        {
            bgm.release();
            bgm = null;
        }
        GameCanvasMain.talkInfo = null;
    }

    public static void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        int textY;
        if(phase == 0)
        {
            if(bgImage != null)
                graphics.drawImage(bgImage.getImage(), imageX, ScreenMetrics.screenHeight / 2, 6);
            textY = 194;
        } else
        {
            if(bgImage != null)
                graphics.drawImage(bgImage.getImage(), 0, 60, 0);
            textY = 194;
        }
        // Wraps the line at as many wide characters as fit across the screen, and draws it
        // top-centred at textY in the fade colour.
        GameCanvasMain.drawWrappedText(graphics, lines[lineIndex], ScreenMetrics.screenWidth / ScreenMetrics.chineseCharWidth, 17, ScreenMetrics.screenWidth / 2, textY, 1, fadeValue, false, 0);
    }

    public static void update()
    {
        // The check is imageX < 0, so a step that overshoots past 0 still ends the scroll on the
        // next update.
        if(phase == 0)
            if(imageX < 0)
                imageX += scrollSpeed;
            else
            {
                GameCanvasMain.storyStep = 3;
                SceneManager.startSceneTimed(4, (byte)-1, 7, (byte)1, 12, 11);
            }
        switch(step)
        {
        case 0:
            fadeIn();
            break;

        case 1:
            holdTick();
            break;

        case 2:
            fadeOut();
            break;
        }
    }

    private static void fadeIn()
    {
        fadeValue += 0x222222;
        if(fadeValue >= 0xffffff)
        {
            fadeValue = 0xffffff;
            holdTicks = 0;
            step = 1;
        }
    }

    private static void holdTick()
    {
        holdTicks++;
        if(holdTicks >= 30)
            step = 2;
    }

    private static void fadeOut()
    {
        fadeValue -= 0x222222;
        if(fadeValue <= 0)
        {
            fadeValue = 0;
            step = 0;
            // On the last line, phase 1 moves on to scene 4. In phase 0 the last line keeps fading
            // in and out until the scroll finishes.
            if(lineIndex < lines.length - 1)
                lineIndex++;
            else
                switch(phase)
                {
                case 1:
                    SceneManager.startScene(4, (byte)-1, 2, (byte)-1);
                    break;
                }
        }
    }

    public static void checkSpeedUp()
    {
        // Bit 2 held speeds up the scroll. Its release, checked in checkSpeedRelease, restores speed
        // 3.
        if(GameCanvasMain.keyPressedState.isPressed(2))
            scrollSpeed = 9;
    }

    /**
     * Also advances the tile map's animation on every call.
     */
    public static void checkSpeedRelease()
    {
        TileMap.updateAnimation();
        if(GameCanvasMain.keyReleasedState.isPressed(2))
            scrollSpeed = 3;
    }
}
