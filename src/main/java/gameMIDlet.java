/*
 * Connects the MIDlet lifecycle to the game canvas. The constructor stores the singleton and
 * creates the canvas; startApp shows it only when nothing is displayed yet; pauseApp pauses the
 * game while the canvas is current; destroyApp and exitIfRequested clear the game thread
 * reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

    public static gameMIDlet instance;
    public static GameCanvasMain gameCanvas;
    public static boolean exitRequested;
    public static Display display;

    public gameMIDlet() {
        gameMIDlet.instance = this;
        gameMIDlet.exitRequested = false;
        gameCanvas = new GameCanvasMain();
    }

    public void destroyApp(final boolean unconditional) {
        GameCanvasMain.gameThread = null;
    }

    public void pauseApp() {
        display = Display.getDisplay(this);
        if (display.getCurrent() == gameMIDlet.gameCanvas) {
            gameMIDlet.gameCanvas.pauseGame();
        }
    }

    public void startApp() {
        display = Display.getDisplay(this);
        if (display.getCurrent() == null) {
            display.setCurrent(gameMIDlet.gameCanvas);
        }
    }

    public static void exitIfRequested() {
        if (exitRequested) {
            GameCanvasMain.gameThread = null;
            System.gc();
            instance.notifyDestroyed();
        }
    }

    public void openUrl(final String s) {
        try {
            this.platformRequest(s);
            // The exit flag is set only when platformRequest returns without throwing;
            // exitIfRequested then ends the MIDlet.
            gameMIDlet.exitRequested = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
