import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops (screen 8) of 白嫂 (named goods) and 货郎 ("bet": random goods) and the smith
 * (screen 9) 贺老 in 白水村 (map 1): buying with enough and with too little gold, potions
 * stacking, a full bag, selling, leaving, and socketing a stone into a hole. The tests run in
 * name order: the first shop's tests share one visit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	/**
	 * Looked up by name with MapTrip.npc, so they must match the NPC data exactly.
	 */
	static final String SELLER = "白嫂";
	static final String PEDLAR = "货郎";
	static final String SMITH = "贺老";
	/**
	 * Static: the tests share one visit and one party, so each test starts where the one before
	 * left off.
	 */
	static Fighter kuafu;
	static Npc seller;

	@BeforeClass
	public static void toTheShop() {
		// Sound on: the coin sound (/coin_2.wav) needs an audio line, which the headless host
		// lacks (MicroEmulator's wav player then throws on creation); the shop opens without it.
		GameHarness.startToMainMenu(GameHarness.LEFT_SOFT);
		MapTrip.newGame();
		seller = MapTrip.npc(SELLER);
		MapTrip.goTo(5, seller.mapId, seller.tileX - 1, seller.tileY);
		kuafu = GameCanvasMain.teams[0];
		MapTrip.talkTo(seller);
		GameHarness.waitForScreen(8, 10000);
	}

	/**
	 * Reads private fields by reflection; the casts fail if a field's type changes from byte.
	 */
	static int buyState() throws Exception {
		return ((Byte) GameHarness.field(ShopScreen.class, "buyState")).intValue();
	}

	static Item[] goods() throws Exception {
		return (Item[]) GameHarness.field(ShopScreen.class, "items");
	}

	static int cursor() throws Exception {
		return ((Byte) GameHarness.field(ShopScreen.class, "itemCursor")).intValue();
	}

	/** Moves the buy cursor to the first goods of this kind. */
	static Item toGoods(int kind) throws Exception {
		Item[] goods = goods();
		for (int i = 0; i < goods.length; i++)
			if (goods[i] != null && goods[i].kind == kind) {
				int moves = i - cursor();
				GameHarness.press(moves > 0 ? GameHarness.DOWN : GameHarness.UP, Math.abs(moves));
				assertEquals(i, cursor());
				return goods[i];
			}
		throw new AssertionError("no goods of kind " + kind);
	}

	/**
	 * Counts slots, not potion charges; quality 0 marks an empty slot.
	 */
	static int count(int kind) {
		int n = 0;
		for (int i = 0; i < GameCanvasMain.inventory.length; i++)
			if (GameCanvasMain.inventory[i] != null && GameCanvasMain.inventory[i].quality > 0
					&& GameCanvasMain.inventory[i].kind == kind)
				n++;
		return n;
	}

	@Test
	public void a_theShopListsTheSellersGoods() throws Exception {
		assertEquals(8, GameCanvasMain.currentScreen);
		String[] names = GameCanvasMain.tacticInfo.getStringArray("npc" + seller.id + ".sell");
		Item[] goods = goods();
		assertEquals(names.length, goods.length);
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], Item.typeNames[goods[i].kind]);
	}

	@Test
	public void b_buyingWithEnoughGoldTakesThePrice() throws Exception {
		// Gold is earned in battles; here the party is given some.
		GameCanvasMain.gold = 1000;
		Item sword = toGoods(1);
		int swords = count(1);
		// A buy takes three fires: detail, confirm prompt, purchase.
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the detail", 1, buyState());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("asks to confirm", 2, buyState());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, buyState());
		assertEquals(1000 - sword.value, GameCanvasMain.gold);
		assertEquals(swords + 1, count(1));
		// the bought sword is a copy: socketing it leaves the goods' holes as they are
		Item bought = Item.findItem(1, sword.level);
		short hole = sword.sockets[1][0];
		bought.sockets[1][0] = 9;
		assertEquals(hole, sword.sockets[1][0]);
	}

	@Test
	public void c_buyingWithTooLittleGoldIsRefused() throws Exception {
		Item sword = toGoods(1);
		// One gold short of the price.
		GameCanvasMain.gold = sword.value - 1;
		int swords = count(1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("shop.poor", 4, buyState());
		GameHarness.press(GameHarness.FIRE);
		assertEquals("back to the detail", 1, buyState());
		assertEquals(sword.value - 1, GameCanvasMain.gold);
		assertEquals(swords, count(1));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, buyState());
	}

	@Test
	public void d_potionsStackAndAFullBagTakesNoMore() throws Exception {
		GameCanvasMain.gold = 1000;
		Item hp = toGoods(10);
		int stacks = count(10);
		// Two full three-fire buys.
		for (int i = 0; i < 2; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals("the first buy takes a slot, the second joins it", stacks + 1, count(10));
		Item stack = null;
		for (int i = 0; i < GameCanvasMain.inventory.length; i++)
			if (GameCanvasMain.inventory[i].kind == 10 && GameCanvasMain.inventory[i].enhanceLevel == 2)
				stack = GameCanvasMain.inventory[i];
		assertNotNull(stack);
		assertEquals(1000 - 2 * hp.value, GameCanvasMain.gold);

		// A shallow copy: the Item objects are shared, so the potion stack changed below is still
		// in the restored bag.
		Item[] bag = (Item[]) GameCanvasMain.inventory.clone();
		// Fills every empty slot, so no slot is free for a sword.
		for (int i = 0; i < bag.length; i++)
			if (bag[i].quality <= 0)
				GameCanvasMain.inventory[i] = new Item((byte) 13, 1, false);
		int gold = GameCanvasMain.gold;
		toGoods(1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("shop.full", 3, buyState());
		assertEquals(gold, GameCanvasMain.gold);
		// Backs out to the goods list so toGoods can move the cursor.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// a potion still joins its stack in a full bag
		toGoods(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, buyState());
		assertEquals(3, stack.enhanceLevel);
		// Puts the bag back as it was for the later tests.
		GameCanvasMain.inventory = bag;
	}

	@Test
	public void e_sellingPaysHalfTheValue() throws Exception {
		int slot = -1;
		// The sword bought in test b.
		for (int i = 0; i < GameCanvasMain.inventory.length && slot < 0; i++)
			if (GameCanvasMain.inventory[i].kind == 1 && GameCanvasMain.inventory[i].quality > 0)
				slot = i;
		Item sword = GameCanvasMain.inventory[slot];
		int gold = GameCanvasMain.gold;
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, ((Byte) GameHarness.field(ShopScreen.class, "tab")).intValue());
		// The bag cursor starts at slot 0.
		GameHarness.press(GameHarness.DOWN, slot);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("shop.sellConfirm", 1, ((Byte) GameHarness.field(ShopScreen.class, "sellState")).intValue());
		// Cancelling the confirm prompt must leave the sword in place.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertSame(sword, GameCanvasMain.inventory[slot]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		// Integer division: a value of 15 sells for 7.
		assertEquals(gold + sword.value / 2, GameCanvasMain.gold);
		assertEquals(0, GameCanvasMain.inventory[slot].quality);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, ((Byte) GameHarness.field(ShopScreen.class, "tab")).intValue());
	}

	@Test
	public void f_theRightSoftKeyLeavesToTheSameTile() throws Exception {
		GameHarness.press(GameHarness.RIGHT_SOFT);
		MapTrip.waitForMap(1);
		// The lead is left on the tile it walked to before talking to the seller.
		assertEquals(seller.tileX - 1, kuafu.tileX);
		assertEquals(seller.tileY, kuafu.tileY);
	}

	@Test
	public void g0_thePedlarSellsTwelveRandomItemsAroundTheLeadsLevel() throws Exception {
		// The lead has grown to level 5 in battles.
		kuafu.level = 5;
		Npc pedlar = MapTrip.npc(PEDLAR);
		MapTrip.goNextTo(pedlar);
		MapTrip.talkTo(pedlar);
		GameHarness.waitForScreen(8, 10000);
		Item[] goods = goods();
		assertEquals(12, goods.length);
		for (int i = 0; i < goods.length; i++) {
			assertTrue(goods[i].kind >= 0 && goods[i].kind <= 9);
			assertTrue(goods[i].quality >= 5 && goods[i].quality <= 25);
		}
		// Enough for any of the twelve prices.
		GameCanvasMain.gold = 100000;
		Item first = goods[cursor()];
		Item[] bag = (Item[]) GameCanvasMain.inventory.clone();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(100000 - first.value, GameCanvasMain.gold);
		Item bought = null;
		for (int i = 0; i < GameCanvasMain.inventory.length; i++)
			if (GameCanvasMain.inventory[i] != bag[i])
				bought = GameCanvasMain.inventory[i];
		assertEquals(first.kind, bought.kind);
		// the bag's copy is worth its plain value, not the shop's price
		int price = bought.value;
		// Recomputes the plain value; if it still equals the stored value, the copy did not keep
		// the shop's price.
		bought.computeValue(false);
		assertEquals(bought.value, price);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		MapTrip.waitForMap(1);
		kuafu.level = 1;
	}

	@Test
	public void g_socketingAStoneIntoAHole() throws Exception {
		// Stones are loot and holes are random; here a stone is put in the bag and the lead's
		// weapon gets two open holes.
		Item stone = new Item((byte) 12, 3, 25, false);
		GameCanvasMain.inventory[5] = stone;
		Item weapon = kuafu.equipment[0];
		// 0 marks an open hole and -1 no hole, as test h relies on.
		weapon.sockets[1][0] = 0;
		weapon.sockets[2][0] = 0;
		// The stone's sockets[1][0] counts stats from 1 and currentStats from 0, and sockets[1][1]
		// is the amount (see the check after socketing). For example, a row {3, 7} raises
		// currentStats[2] by 7.
		int stat = stone.sockets[1][0] - 1;
		// the stats as a full recompute leaves them
		kuafu.calcDerivedStats();
		kuafu.computeStats();
		kuafu.applyStatBonus();
		short[] others = (short[]) kuafu.currentStats.clone();
		int before = kuafu.currentStats[stat];
		Npc smith = MapTrip.npc(SMITH);
		MapTrip.goNextTo(smith);
		MapTrip.talkTo(smith);
		GameHarness.waitForScreen(9, 10000);
		assertEquals("the stone list", 0, SocketingPanel.mode);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the item list, the lead's weapon first", 1, SocketingPanel.mode);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the hole list", 2, SocketingPanel.mode);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the socketing to end", new GameHarness.Condition() {
			public boolean holds() {
				return SocketingPanel.mode == 4;
			}
		}, 10000);
		// The stone's row fills the first hole; the second stays open.
		assertArrayEquals(stone.sockets[1], weapon.sockets[1]);
		assertEquals(0, weapon.sockets[2][0]);
		assertEquals("the stone is used", 0, stone.quality);
		assertEquals("the lead's stats are recomputed", before + stone.sockets[1][1], kuafu.currentStats[stat]);
		// Every stat other than the stone's must be unchanged.
		others[stat] = kuafu.currentStats[stat];
		assertArrayEquals(others, kuafu.currentStats);
		GameHarness.press(GameHarness.FIRE);
		MapTrip.waitForMap(1);
	}

	@Test
	public void h_theSmithTakesOnlyAnItemWithAFreeHoleChosen() throws Exception {
		GameCanvasMain.inventory[5] = new Item((byte) 12, 3, 25, false);
		Item weapon = new Item((byte) 0, 1, true);
		kuafu.equipment[0] = weapon;
		Item armor = kuafu.equipment[1];
		armor.sockets[1][0] = -1;
		armor.sockets[2][0] = -1;
		weapon.sockets[1][0] = 0;
		weapon.sockets[2][0] = -1;
		short[] hole = (short[]) weapon.sockets[1].clone();
		Npc smith = MapTrip.npc(SMITH);
		// No walk: the lead is still next to the smith from test g.
		MapTrip.talkTo(smith);
		GameHarness.waitForScreen(9, 10000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN); // the armor: no hole
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, SocketingPanel.mode);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, SocketingPanel.mode);
		GameHarness.press(GameHarness.DOWN); // the second hole, which the weapon lacks
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, SocketingPanel.mode);
		assertArrayEquals(hole, weapon.sockets[1]);
		// the right soft key steps back, and from the stone list leaves
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, SocketingPanel.mode);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(0, SocketingPanel.mode);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		MapTrip.waitForMap(1);
		// The tile goNextTo chose in test g: one left of the smith.
		assertEquals(smith.tileX - 1, kuafu.tileX);
	}
}
