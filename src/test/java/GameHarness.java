import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the game in headless MicroEmulator inside the test's JVM, as a player runs it: the MIDlet
 * starts from the classpath (so the test sees the game's static state), keys reach the canvas,
 * and the game loop goes on in its own thread. Surefire gives each test class a fresh JVM, so
 * each class starts the game once.
 */
public class GameHarness {
	/**
	 * Soft keys are negative, as in MIDP. The rest are keypad codes: '5' for fire, and '2', '8',
	 * '4', '6' for up, down, left and right.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = 53;
	public static final int UP = 50;
	public static final int DOWN = 56;
	public static final int LEFT = 52;
	public static final int RIGHT = 54;
	/**
	 * Milliseconds per game frame, the unit of every sleep below.
	 */
	public static final long FRAME = 80;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void start() {
		if (GameCanvasMain.instance != null)
			return;
		System.setProperty("java.awt.headless", "true");
		// --usesystemclassloader loads the MIDlet from the test's own classpath, so the tests read
		// the same static fields the game writes. The screen is 240x320.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "gameMIDlet" });
		waitFor("the canvas is shown", new Condition() {
			public boolean holds() {
				return GameCanvasMain.instance != null && GameCanvasMain.instance.isShown();
			}
		}, 10000);
	}

	/**
	 * From a fresh start to the main menu: the sound prompt is answered with the given soft key.
	 */
	public static void startToMainMenu(int soundKey) {
		start();
		waitFor("the sound prompt", new Condition() {
			public boolean holds() throws Exception {
				// Splash state 1 is the sound prompt.
				return ((Byte) field(SplashScreen.getInstance(), "state")).byteValue() == 1;
			}
		}, 10000);
		press(soundKey);
		waitForScreen(2, 20000);
	}

	public static void waitForScreen(final int screen, long timeout) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return GameCanvasMain.currentScreen == screen;
			}
		}, timeout);
	}

	public static void waitFor(String what, Condition condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		Exception last = null;
		// An exception from the condition counts as not yet; the last one is reported on timeout.
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds())
					return;
			} catch (Exception e) {
				last = e;
			}
			sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
	}

	/**
	 * A press is seen by the game for one frame; the key is then released.
	 */
	public static void press(int key) {
		GameCanvasMain.instance.keyPressed(key);
		// Two frames down so that at least one frame sees the press, then one frame for the
		// release to land.
		sleep(2 * FRAME);
		GameCanvasMain.instance.keyReleased(key);
		sleep(FRAME);
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/**
	 * Holds a key down for the given number of frames, then releases it.
	 */
	public static void hold(int key, int frames) {
		GameCanvasMain.instance.keyPressed(key);
		sleep(frames * FRAME);
		GameCanvasMain.instance.keyReleased(key);
		sleep(2 * FRAME);
	}

	public static void frames(int n) {
		sleep(n * FRAME);
	}

	/**
	 * Reads a field the game keeps private.
	 */
	public static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		// For a Class owner, the field is read as static with a null instance.
		return f.get(owner instanceof Class ? null : owner);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
