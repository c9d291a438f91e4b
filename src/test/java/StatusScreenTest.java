import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The status screen (screen 6), opened with the left soft key on a map: spending an attribute
 * point, equipping an item, using a potion and the town scroll, discarding, raising a skill, and
 * the system tab's help, options and return to title. The last test leaves the game, so the
 * tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusScreenTest {
	/**
	 * Shared by all the tests, which run on one game in order.
	 */
	static Fighter kuafu;
	static Fighter jingwei;

	@BeforeClass
	public static void toTown() {
		MapTrip.newGame();
		MapTrip.goTo(5, 1, 14, 20);
		kuafu = GameCanvasMain.teams[0];
		jingwei = GameCanvasMain.teams[1];
	}

	static int tab() throws Exception {
		return ((Byte) GameHarness.field(StatusScreen.class, "tabIndex")).intValue();
	}

	static int subState() throws Exception {
		return ((Byte) GameHarness.field(StatusScreen.class, "subState")).intValue();
	}

	/**
	 * From the map the left soft key opens the screen; then 6 until the tab is reached. The tests
	 * stay on the screen, at the top level of a tab, unless they are about leaving it.
	 */
	static void openTab(int tab) throws Exception {
		if (GameCanvasMain.currentScreen == 7) {
			GameHarness.press(GameHarness.LEFT_SOFT);
			GameHarness.waitForScreen(6, 10000);
		}
		assertEquals(6, GameCanvasMain.currentScreen);
		// Five tabs, so at most five presses reach any of them.
		for (int i = 0; i < 5 && tab() != tab; i++)
			GameHarness.press(GameHarness.RIGHT);
		assertEquals(tab, tab());
	}

	/**
	 * Right soft key at the top level of a tab: back to the map, at the same tile.
	 */
	static void leave() {
		// Recorded before leaving so the tile can be compared after.
		int x = kuafu.tileX, y = kuafu.tileY, map = TileMap.mapId;
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(7, 10000);
		assertEquals(map, TileMap.mapId);
		assertEquals(x, kuafu.tileX);
		assertEquals(y, kuafu.tileY);
	}

	static void putInBag(int slot, Item item) {
		GameCanvasMain.inventory[slot] = item;
	}

	/** Moves the bag cursor from slot 0 to the slot. */
	static void toSlot(int slot) throws Exception {
		// A precondition, so each bag test moves the cursor back to slot 0 before it ends.
		assertEquals(0, ((Byte) GameHarness.field(StatusScreen.class, "itemIndex")).intValue());
		GameHarness.press(GameHarness.DOWN, slot);
	}

	@Test
	public void a0_theLeftSoftKeyOpensTheScreenAndTheRightSoftKeyReturnsToTheSameTile() throws Exception {
		openTab(0);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, tab());
		// Left wraps around: from tab 1 to 0, then to 4.
		GameHarness.press(GameHarness.LEFT, 2);
		assertEquals(4, tab());
		leave();
	}

	@Test
	public void a_spendingAnAttributePointRaisesItAndRecomputesTheStats() throws Exception {
		// Points come from a level-up (a won battle); here the lead is given one.
		kuafu.attributePoints = 1;
		int strength = kuafu.baseStats[0];
		int attack = kuafu.currentStats[0];
		openTab(0);
		GameHarness.press(GameHarness.FIRE);
		// the cursor is on the first row each time the detail view opens
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "playerPanelMode")).intValue());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(strength + 1, kuafu.baseStats[0]);
		assertEquals(0, kuafu.attributePoints);
		assertTrue("attack follows strength", kuafu.currentStats[0] > attack);

		// with no point left, fire changes nothing
		GameHarness.press(GameHarness.FIRE);
		assertEquals(strength + 1, kuafu.baseStats[0]);
		assertEquals(0, kuafu.attributePoints);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void b0_equippingAnItemSwapsItWithTheWornOne() throws Exception {
		Item sword = new Item((byte) 1, 11, true);
		// With no random bonus, the attack rises by exactly the sword's first effect.
		Item worn = new Item((byte) 0, 1, true); // plain: no random extra bonus
		kuafu.equipment[0] = worn;
		// Recomputed so the attack read next matches the worn item alone.
		kuafu.computeStats();
		int attack = kuafu.currentStats[0];
		putInBag(1, sword);
		openTab(2);
		toSlot(1);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, subState());
		GameHarness.press(GameHarness.FIRE); // equip
		assertEquals(2, subState());
		GameHarness.press(GameHarness.FIRE); // 夸父
		assertSame(sword, kuafu.equipment[0]);
		assertSame(worn, GameCanvasMain.inventory[1]);
		assertEquals(attack + sword.effects[0][0], kuafu.currentStats[0]);
		assertEquals(0, subState());
		// Back to slot 0 for toSlot.
		GameHarness.press(GameHarness.UP);
	}

	@Test
	public void b_theEquipmentTabShowsEachActiveMember() throws Exception {
		openTab(1);
		assertEquals(0, ((Byte) GameHarness.field(StatusScreen.class, "menuPlayerIndex")).intValue());
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "menuPlayerIndex")).intValue());
		// Only two members are active, so down wraps back to the first.
		GameHarness.press(GameHarness.DOWN); // 女英 has not joined yet
		assertEquals(0, ((Byte) GameHarness.field(StatusScreen.class, "menuPlayerIndex")).intValue());
	}

	@Test
	public void c_anItemFitsOnlyTheMemberWhoCanWearIt() throws Exception {
		Item bow = new Item((byte) 3, 1, true);
		Item jingweisWeapon = jingwei.equipment[0];
		Item kuafusWeapon = kuafu.equipment[0];
		putInBag(1, bow);
		openTab(2);
		toSlot(1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN); // use: not offered for a bow
		// Fire on a choice not offered keeps the item menu open.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, subState());
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, subState());
		GameHarness.press(GameHarness.FIRE); // 夸父 cannot draw a bow
		assertSame(kuafusWeapon, kuafu.equipment[0]);
		assertSame(bow, GameCanvasMain.inventory[1]);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE); // 精卫 can
		assertSame(bow, jingwei.equipment[0]);
		assertSame(jingweisWeapon, GameCanvasMain.inventory[1]);
		GameHarness.press(GameHarness.UP);
	}

	@Test
	public void d_usingAPotionRestoresHpAndUsesOneCharge() throws Exception {
		Item potion = GameCanvasMain.inventory[0];
		assertEquals(10, potion.kind);
		int charges = potion.enhanceLevel;
		// A battle would have hurt the lead.
		kuafu.hp = 1;
		openTab(2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE); // equip: not offered for a potion
		assertEquals(1, subState());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE); // use
		assertEquals(2, subState());
		GameHarness.press(GameHarness.FIRE); // on 夸父
		// Healing is capped at maxHp. For example, effectId 50 with maxHp 30 leaves hp at 30.
		assertEquals(Math.min(kuafu.maxHp, 1 + potion.effectId), kuafu.hp);
		assertEquals(charges - 1, potion.enhanceLevel);

		// the last charge empties the slot
		potion.enhanceLevel = 1;
		// The member choice stays open after a use, so one fire uses the potion again.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, subState());
		assertEquals(0, GameCanvasMain.inventory[0].quality);
		// The potion and its charges are put back for the later tests.
		putInBag(0, potion);
		potion.enhanceLevel = (byte) charges;
	}

	@Test
	public void e_discardingAsksFirst() throws Exception {
		Item junk = new Item((byte) 0, 1, true);
		putInBag(2, junk);
		openTab(2);
		toSlot(2);
		GameHarness.press(GameHarness.FIRE);
		// From the first choice, up reaches discard.
		GameHarness.press(GameHarness.UP); // discard
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, subState());
		// Cancelling the prompt keeps the item.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertSame(junk, GameCanvasMain.inventory[2]);
		assertEquals(0, subState());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, subState());
		assertEquals(0, GameCanvasMain.inventory[2].quality);
		// Back to slot 0 for toSlot.
		GameHarness.press(GameHarness.UP, 2);
	}

	@Test
	public void f_theTownScrollTravelsToAVisitedTown() throws Exception {
		assertTrue("arriving in 青丘镇 marks it visited", GameCanvasMain.townFlags.isPressed(0));
		// A scroll is loot; here it is put in the bag.
		putInBag(3, new Item((byte) 13, 1, false));
		openTab(2);
		toSlot(3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN); // use
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, subState());
		// Only 青丘镇 has been visited, so the list has one town.
		assertEquals(1, ((Integer) GameHarness.field(StatusScreen.class, "townCount")).intValue());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 10000);
		assertEquals(1, TileMap.mapId);
		assertEquals(TileMap.markerPositions[1][0], kuafu.tileX);
		assertEquals(TileMap.markerPositions[1][1], kuafu.tileY);
		// isWalkable takes pixels, 16 per tile: tile 14 is x 224.
		assertTrue(TileMap.isWalkable(kuafu.tileX * 16, kuafu.tileY * 16));
		// Empties the scroll's slot, whether or not the use consumed it.
		GameCanvasMain.inventory[3] = new Item();
	}

	@Test
	public void g_raisingASkillSpendsASkillPointWithinTheRules() throws Exception {
		// Skill points come from a level-up; here the lead is given two.
		kuafu.skillPoints = 2;
		openTab(3);
		GameHarness.press(GameHarness.FIRE);
		// Moves the cursor to cell 1 from wherever the last visit left it.
		GameHarness.press(GameHarness.DOWN, 1 - ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		int before = kuafu.stats[1];
		GameHarness.press(GameHarness.FIRE);
		assertEquals(before + 1, kuafu.stats[1]);
		assertEquals(1, kuafu.skillPoints);

		// cell 5 (second column) needs level 10
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(5, ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		assertNotNull(GameCanvasMain.skillInfo.getString("power5.info"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, kuafu.stats[5]);
		assertEquals(1, kuafu.skillPoints);

		// 4/6 reach all five columns of the grid and wrap
		int[] columns = { 9, 13, 17, 1 };
		for (int i = 0; i < columns.length; i++) {
			GameHarness.press(GameHarness.RIGHT);
			assertEquals(columns[i], ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		}
		GameHarness.press(GameHarness.LEFT);
		assertEquals(17, ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		// Leaves the cursor on cell 5, where test h starts.
		GameHarness.press(GameHarness.RIGHT, 2);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void h_raisingOneMembersSkillLeavesTheOthersStatsAlone() throws Exception {
		short[] kuafus = (short[]) kuafu.currentStats.clone();
		jingwei.skillPoints = 1;
		openTab(3);
		// The skill grid's cursor is shared between members, so 精卫's grid opens on cell 5.
		GameHarness.press(GameHarness.DOWN); // 精卫
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "skillIndex")).intValue());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT); // from cell 5 to cell 1
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "skillCell")).intValue());
		assertNotNull(GameCanvasMain.skillInfo.getString("speed1.info"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, jingwei.stats[1]);
		// Raising 精卫's skill must not recompute 夸父's stats.
		assertArrayEquals(kuafus, kuafu.currentStats);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Back to the first member.
		GameHarness.press(GameHarness.UP);
	}

	@Test
	public void i_theSystemTabOpensHelpAndOptions() throws Exception {
		openTab(4);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, ((Byte) GameHarness.field(StatusScreen.class, "systemMode")).intValue());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, ((Byte) GameHarness.field(StatusScreen.class, "systemMode")).intValue());
		boolean sound = GameCanvasMain.soundEnabled;
		// Each fire toggles the sound.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!sound, GameCanvasMain.soundEnabled);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(sound, GameCanvasMain.soundEnabled);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Back to the top of the system list.
		GameHarness.press(GameHarness.UP, 2);
	}

	@Test
	public void j_returningToTitleAsksAndThenShowsTheMainMenu() throws Exception {
		openTab(4);
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, ((Byte) GameHarness.field(StatusScreen.class, "systemMode")).intValue());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, ((Byte) GameHarness.field(StatusScreen.class, "systemMode")).intValue());
		assertEquals(6, GameCanvasMain.currentScreen);
		// Fire opens the prompt again, and the left soft key confirms it.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(2, 10000);
		assertEquals(1, MainMenu.screenState);
		// continued, the game's first status screen opens on the system list, not on the prompt
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(7, 20000);
		openTab(4);
		assertEquals(0, ((Byte) GameHarness.field(StatusScreen.class, "systemMode")).intValue());
		// On this status screen the left soft key does not leave it.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.frames(10);
		assertEquals(6, GameCanvasMain.currentScreen);
	}
}
