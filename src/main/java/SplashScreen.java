/*
 * Runs the opening splash as a singleton state machine. load must run before tick, paint or
 * handleInput, because those read the images, animation and music it creates, and unload frees
 * them. tick keeps the logo up for a fixed count, then moves to a sound prompt. handleInput
 * records the player's sound choice there and switches to the animation. Once the animation
 * reaches its last frame, tick starts the next scene through SceneManager. paint clears to black
 * and draws whatever the current state needs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SplashScreen
{
    private static SplashScreen instance;

    private CachedImage[] images;

    private int timer;

    private int centerX;

    /**
     * 0 shows the logo, 1 shows the logo plus the sound prompt, and 2 plays the animation.
     */
    private byte state;

    private CachedImage soundLineImage;
    private CachedImage soundIconImage;

    private LazyView splashAnim;

    private MidiPlayer splashMusic;

    private SplashScreen()
    {
    }

    public static SplashScreen getInstance()
    {
        if(instance == null)
            instance = new SplashScreen();
        return instance;
    }

    public void load(Vector list)
    {
        images = new CachedImage[4];
        soundLineImage = CachedImage.load("/soundLine.png", true);
        soundIconImage = CachedImage.load("/soundIcon.png", true);
        images[0] = CachedImage.load("/splashLogo0.png", true);
        images[1] = CachedImage.load("/splashBBX.png", true);
        images[2] = CachedImage.load("/splashBG.png", true);
        images[3] = CachedImage.load("/splashStar.png", true);
        // Stays hidden until a sound choice is made in checkSoundChoice.
        splashAnim = new LazyView("/splashAni.sprite", "/splashAni.png", true);
        splashAnim.setVisible(false);
        centerX = ScreenMetrics.screenWidth + images[2].getImage().getWidth() / 2;
        timer = 0;
        // Created here for every load but played only if the player turns sound on.
        splashMusic = new MidiPlayer("/sound.mid", "audio/midi", true, false);
    }

    public void unload()
    {
        soundLineImage = CachedImage.releaseImage(soundLineImage);
        soundIconImage = CachedImage.releaseImage(soundIconImage);
        for(int i = 0; i < images.length; i++)
            if(images[i] != null)
                images[i] = CachedImage.releaseImage(images[i]);

        images = null;
        // The animation is disposed before the shared sprite cache is cleared.
        splashAnim.dispose();
        SpriteAnimation.clearCache();
        splashAnim = null;
        timer = 0;
        splashMusic.release();
        splashMusic = null;
    }

    public void paint(Graphics graphics)
    {
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        switch(state)
        {
        case 0:
            drawLogoScreen(graphics);
            break;

        case 1:
            drawLogoScreen(graphics);
            drawSoundPrompt(graphics);
            break;

        case 2:
            drawAnimScreen(graphics);
            break;
        }
    }

    private void drawSoundPrompt(Graphics graphics)
    {
        int bottomY = ScreenMetrics.screenHeight - 1;

        drawLeftIcon(graphics, soundIconImage);
        drawRightIcon(graphics, soundIconImage);
        // Places the divider 3 px above the icon row: with a screen height of 320 and icon height
        // of 20, bottomY is 319 and lineY is 296.
        int lineY = bottomY - (soundIconImage.getImage().getHeight() + 3);
        // Resets the full-screen clip that the icon helpers narrowed.
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        // Anchor 33 is HCENTER|BOTTOM, so the line's bottom edge sits at lineY.
        graphics.drawImage(soundLineImage.getImage(), ScreenMetrics.screenWidth / 2, lineY, 33);
        lineY -= 5;
        // Centres the prompt by subtracting half of its measured width in the current font.
        int textX = ScreenMetrics.screenWidth / 2 - GameCanvasMain.font.stringWidth("\u662F\u5426\u5F00\u542F\u97F3\u6548") / 2;
        Draw.drawText(graphics, "\u662F\u5426\u5F00\u542F\u97F3\u6548".toCharArray(), GameCanvasMain.font, ScreenMetrics.fontHeight, 0, 512, textX, lineY - ScreenMetrics.fontHeight, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 0xffffff, true, false, 0);
    }

    /**
     * Clips to the image's left half, so a strip holding two icons side by side shows only its
     * left icon in the bottom-left corner, 1 px in from the edges.
     */
    public void drawLeftIcon(Graphics graphics, CachedImage image)
    {
        int halfWidth = image.getImage().getWidth() / 2;
        int height = image.getImage().getHeight();
        graphics.setClip(1, ScreenMetrics.screenHeight - 1 - height, halfWidth, height);
        graphics.drawImage(image.getImage(), 1, ScreenMetrics.screenHeight - 1 - height, 0);
    }

    /**
     * Draws the image shifted left so that only its right half lands in the clip: at screen width
     * 240 and image width 40, the clip starts at x 219 and the image is drawn at x 199.
     */
    public void drawRightIcon(Graphics graphics, CachedImage image)
    {
        int halfWidth = image.getImage().getWidth() / 2;
        int height = image.getImage().getHeight();
        graphics.setClip(ScreenMetrics.screenWidth - 1 - halfWidth, ScreenMetrics.screenHeight - 1 - height, halfWidth, height);
        graphics.drawImage(image.getImage(), ScreenMetrics.screenWidth - 1 - halfWidth * 2, ScreenMetrics.screenHeight - 1 - height, 0);
    }

    private void drawLogoScreen(Graphics graphics)
    {
        int y = 76;
        // Anchor 17 is HCENTER|TOP, so the logo is centred with its top at y 76.
        graphics.drawImage(images[0].getImage(), ScreenMetrics.screenWidth / 2, y, 17);
        // The next image goes 8 px below the logo's bottom edge.
        y += images[0].getImage().getHeight() + 8;
        int rowWidth = images[1].getImage().getWidth() + 4 + images[3].getImage().getWidth() / 2 * 5 + 8;
        int rowX = (ScreenMetrics.screenWidth - rowWidth) / 2;
        graphics.drawImage(images[1].getImage(), ScreenMetrics.screenWidth / 2 - images[1].getImage().getWidth() / 2, y, 0);
        rowX += images[1].getImage().getWidth() + 4;
        y += 6;
    }

    private void drawAnimScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        graphics.drawImage(images[2].getImage(), ScreenMetrics.screenWidth / 2, 76, 17);
        splashAnim.draw(graphics, ScreenMetrics.screenWidth / 2, 180);
    }

    /**
     * The animation is ticked on every call, even while hidden in states 0 and 1.
     */
    public void tick()
    {
        timer++;
        // After 12 ticks in state 0, the prompt appears and the timer restarts.
        if(state == 0 && timer >= 12)
        {
            state = 1;
            timer = 0;
        }
        splashAnim.tick();
        if(state == 2 && splashAnim.getFrameIndex() >= splashAnim.getFrameCount() - 1)
            SceneManager.startScene(0, (byte)-1, 2, (byte)-1);
    }

    public void handleInput(InputState input)
    {
        switch(state)
        {
        case 1:
            checkSoundChoice(input);
            break;
        }
    }

    /**
     * Bit 0 is tested first, so if both bits are down sound is turned on. With neither bit pressed
     * the state stays at 1.
     */
    private void checkSoundChoice(InputState input)
    {
        boolean chosen = false;
        if(input.isPressed(0))
        {
            GameCanvasMain.soundEnabled = true;
            splashMusic.play();
            chosen = true;
        } else
        if(input.isPressed(1))
        {
            GameCanvasMain.soundEnabled = false;
            chosen = true;
        }
        if(chosen)
        {
            state = 2;
            timer = 0;
            splashAnim.setVisible(true);
        }
    }
}
