/*
 * Tests the secrets shop sold for silver, and the shop, smith and carter in the second map's camp.
 * camp warps a new game into the camp. open makes the NPC at a slot act and checks that its panel
 * shows, with stat 0 at 16 and a BaseScreen of the expected mode first among the overlays. owns
 * checks the bag through getRank. Purchases go through Phone.answer, which presses the confirming
 * keys while the main thread runs the update that asks.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

/** The shops: the secrets shop, and the shop, smith and carter of the second map's camp. */
public class ShopTest {

    /** A new game, warped into the camp of the second map. */
    static GameStage camp(GameUtil core) {
        GameStage stage = Phone.newGame(core);
        // Five idle frames after warpTo(11, 8, 3, 0) bring the map into play, with stat 0 at 4.
        stage.menu.warpTo(11, 8, 3, 0);
        Phone.frames(core, 0, 5);
        assertEquals(4, stage.statValue(0, 0, false));
        return stage;
    }

    /** Walks into the NPC of the slot: its panel opens with the menu or list of its mode. */
    static void open(GameStage stage, int slot, int mode) {
        // tryAct(4, 0) is open's way of walking into the NPC, and one update then shows its panel.
        ScriptTest.unit(stage, slot).tryAct(4, 0);
        stage.update(0);
        assertEquals(16, stage.statValue(0, 0, false));
        // The panel's mode tells the screens apart as the tests pass them: 0 for the shop, 1 for
        // the smith, 5 for the carter.
        assertEquals(mode, ((BaseScreen) stage.overlays.elementAt(0)).mode);
    }

    static boolean owns(GameStage stage, int id) {
        // Ownership is a getRank(id, true, false) above 0. Material counts are read with
        // getRank(id + 41, false, false) instead.
        return stage.getRank(id, true, false) > 0;
    }

    @Test(timeout = 30000)
    public void secretsShopSellsForSilver() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        stage.player.gold = 40000;
        stage.statValue(0, 13, true);
        stage.update(0);
        // The two -5 answers confirm the purchase, which costs 30000 silver (40000 down to 10000)
        // and sets core.states[0] to 2.
        Phone.answer(core, () -> stage.update(-5), -5, -5);
        assertEquals(2, core.states[0]);
        assertEquals(10000, stage.player.gold);
    }

    @Test(timeout = 30000)
    public void shopkeeperSellsGoodsAndBuysThemBackForAQuarter() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = camp(core);
        stage.player.gold = 1000;
        open(stage, 5, 0);
        stage.update(-5);
        Phone.answer(core, () -> stage.update(-5), -5);
        // Buying item 10 costs 300 silver (1000 down to 700).
        assertEquals(700, stage.player.gold);
        assertTrue(owns(stage, 10));
        stage.update(-7);
        // -7 goes back, and -2 then -5 pick the next entry, where the item is sold back.
        stage.update(-2);
        stage.update(-5);
        Phone.answer(core, () -> stage.update(-5), -5);
        // Selling returns a quarter of the 300 price: 700 + 75 = 775.
        assertEquals(775, stage.player.gold);
        assertFalse(owns(stage, 10));
        stage.update(-7);
        stage.update(-7);
        assertEquals(4, stage.statValue(0, 0, false));
    }

    @Test(timeout = 30000)
    public void smithCraftsEquipmentFromTheBaseAndMaterialsForAFee() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = camp(core);
        stage.player.gold = 1000;
        // The bag gets two base swords, two of material 10 and one of material 11. Crafting item
        // 20 takes one sword, all three materials and 600 silver (1000 down to 400), which leaves
        // two inventory entries.
        stage.player.addItem(10, 0, 1, false);
        stage.player.addItem(10, 0, 1, false);
        stage.player.addItem(10, 5, 2, false);
        stage.player.addItem(11, 5, 1, false);
        open(stage, 6, 1);
        stage.update(-5);
        Phone.answer(core, () -> stage.update(-5), -5);
        assertTrue(owns(stage, 20));
        assertTrue("one base sword of two taken", owns(stage, 10));
        assertEquals(2, stage.player.inventory.size());
        assertEquals(0, stage.getRank(10 + 41, false, false));
        assertEquals(0, stage.getRank(11 + 41, false, false));
        assertEquals(400, stage.player.gold);
    }

    @Test(timeout = 30000)
    public void carterTakesThePlayerToTheVillageForSilver() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = camp(core);
        stage.player.gold = 500;
        open(stage, 7, 5);
        // One -5 takes the ride: mode 10 at (10, 3), the new game's entrance, for 100 silver (500
        // down to 400).
        stage.update(-5);
        assertEquals(10, stage.mode);
        assertEquals(10, stage.player.state[0]);
        assertEquals(3, stage.player.state[1]);
        assertEquals(400, stage.player.gold);
    }

    @Test(timeout = 30000)
    public void shopRefusesWithoutSilverOrRoomAndSmithWithoutMaterials() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = camp(core);
        stage.player.gold = 100;
        open(stage, 5, 0);
        stage.update(-5);
        // With 100 silver the 300 price is refused. The two -5 keys answer the dialogs, yet the
        // gold and the bag stay unchanged.
        Phone.answer(core, () -> stage.update(-5), -5, -5);
        assertEquals(100, stage.player.gold);
        assertFalse(owns(stage, 10));
        stage.player.gold = 1000;
        // Room is checked on its own: with bagUsed at bagCapacity the buy changes nothing even
        // with enough silver, and no dialog waits for an answer.
        stage.player.bagUsed = stage.player.bagCapacity;
        stage.update(-5);
        assertEquals(1000, stage.player.gold);
        assertFalse(owns(stage, 10));
        stage.update(-7);
        stage.update(-7);

        stage.player.bagUsed = 0;
        // Only one sword and one material 10 are added now, fewer than the recipe above used.
        stage.player.addItem(10, 0, 1, false);
        stage.player.addItem(10, 5, 1, false);
        open(stage, 6, 1);
        stage.update(-5);
        // Three -5 keys answer the dialogs, and nothing is taken: the sword and the material stay,
        // the gold stays at 1000 and core.timers[11] stays 0.
        Phone.answer(core, () -> stage.update(-5), -5, -5, -5);
        assertTrue(owns(stage, 10));
        assertFalse(owns(stage, 20));
        assertEquals(1, stage.getRank(10 + 41, false, false));
        assertEquals(1000, stage.player.gold);
        assertEquals(0, core.timers[11]);
    }
}
