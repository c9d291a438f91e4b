/*
 * The tests read the real resource files. They check InfoFile's lookups and its defaults for
 * absent keys and files, the frame-by-frame timing of an Animation sequence, and SpriteAnimation's
 * visibility, looping and same-state rule. The harness is started once for the class because
 * SpriteAnimation's constructor decodes a PNG.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The readers every job rests on: InfoFile's UTF-16LE key=value lines and arrays, the .ani
 * sequence playback of Animation, and the looping .sprite states of SpriteAnimation.
 */
public class DataFormatsTest {
	@BeforeClass
	public static void start() {
		// Images are decoded by the emulator's display, so it runs.
		GameHarness.start();
	}

	@Test
	public void infoFileReadsTextNumbersAndArraysIgnoringTheKeysCase() {
		InfoFile players = new InfoFile("/player.info");
		assertEquals("夸父", players.getString("player0.name"));
		assertEquals("夸父", players.getString("PLAYER0.Name"));
		short[] stats = players.getShortArray("player0.inParaB");
		assertEquals(5, stats.length);
		assertEquals(15, stats[0]);
		assertEquals(5, stats[4]);
		InfoFile tactic = new InfoFile("/tactic.info");
		assertEquals(5, tactic.getStringArray("tips").length);
		assertEquals("商店可以买到药品和装备", tactic.getStringArray("tips")[2]);
		assertEquals(1, tactic.getInt("enemyPerSquare"));
	}

	@Test
	public void aCharacterWithTheNewlinesByteDoesNotEndTheLine() {
		// 上 is U+4E0A: its low byte is the newline's 10.
		InfoFile lines = new InfoFile("/lines.info");
		assertEquals("上山去", lines.getString("talk"));
		assertEquals(2, lines.getInt("sum"));
	}

	@Test
	public void missingKeysAndFilesGiveTheDefaults() {
		InfoFile players = new InfoFile("/player.info");
		assertNull(players.getString("player9.name"));
		// An absent key gives the defaults: null for a string, -1 for an int, and a one-element
		// array holding -1 or "-1".
		assertEquals(-1, players.getInt("player9.level"));
		assertArrayEquals(new int[] { -1 }, players.getIntArray("player9.hitFrame"));
		assertArrayEquals(new String[] { "-1" }, players.getStringArray("player9.throw"));
		// A missing file gives the same defaults as a missing key.
		assertEquals(-1, new InfoFile("/none.info").getInt("tips"));
	}

	@Test
	public void aSequencePlaysEachFrameForItsDurationThenEnds() {
		Animation loading = new Animation("/loading.ani");
		loading.setSequence(0);
		int frames = loading.data.frameLimits[0];
		int total = 0;
		for (int f = 0; f < frames; f++)
			total += loading.data.frameTargets[0][f][0];
		assertEquals(total, loading.totalTicks);
		int ticks = 0;
		int lastFrame = 0;
		// A sequence of -1 means the sequence has ended; the 1000-tick cap keeps the loop finite
		// if it never ends.
		while (loading.sequence != -1 && ticks < 1000) {
			assertTrue("frames play in order", loading.frameIndex >= lastFrame);
			lastFrame = loading.frameIndex;
			loading.tick();
			ticks++;
		}
		assertEquals(frames - 1, lastFrame);
		// For example, frames of 3, 2 and 4 ticks end after 9 ticks, with frame 2 as the last one
		// shown.
		assertEquals(total, ticks);
	}

	@Test
	public void aSpriteStateLoopsAndRestartsOnlyWhenTheStateChanges() {
		SpriteAnimation splash = new SpriteAnimation("/splashAni.sprite", "/splashAni.png");
		int frames = splash.getFrameCount();
		assertTrue(frames > 1);
		splash.setVisible(false);
		splash.tick();
		assertEquals("a hidden sprite does not run", 0, splash.getFrameIndex());
		splash.setVisible(true);
		for (int i = 0; i < 1000 && splash.getFrameIndex() < frames - 1; i++)
			splash.tick();
		assertEquals(frames - 1, splash.getFrameIndex());
		// When the sequence ends, advance restarts the same state, so the frame index comes back
		// to 0.
		for (int i = 0; i < 1000 && splash.getFrameIndex() != 0; i++)
			splash.tick();
		assertEquals("the state loops", 0, splash.getFrameIndex());
		splash.tick();
		int seen = splash.getFrameIndex();
		assertTrue(seen > 0);
		// setState ignores the state that is already set, so the frame reached is kept.
		splash.setState(0);
		assertEquals("the same state goes on", seen, splash.getFrameIndex());
	}
}
