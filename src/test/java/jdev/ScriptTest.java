/*
 * Tests the map scripts: the hut door switching between modes 10 and 12, the hunter's yes/no
 * question and choice, and the chest that opens only after its unlock is bought. It also tests
 * ScriptRunner.execute on script words built by hand. Scenes are driven with stage.update on the
 * test thread while Phone.answer presses dialog keys from another thread. go and unit are also
 * used by QuestTest and ShopTest.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {

    /** Walks with the key until the player's pixel coordinate (0 x, 1 y) is at. */
    static void go(GameStage stage, int key, int axis, int at) {
        // Stops after 200 frames, so a blocked walk returns without reaching the target.
        for (int i = 0; i < 200 && stage.player.attributes[axis] != at; i++) {
            stage.update(key);
        }
    }

    static Unit unit(GameStage stage, int slot) {
        // Returns the first unit in entities whose state[8] equals the slot, or null if there is
        // none.
        for (int i = 0; i < stage.entities.size(); i++) {
            if (((Unit) stage.entities.elementAt(i)).state[8] == slot) {
                return (Unit) stage.entities.elementAt(i);
            }
        }
        return null;
    }

    static int word(int trigger, int filter, int op, int operands) {
        // Packs a script word: trigger in bits 28 to 31, filter in 24 to 27, op in 20 to 23, and
        // operands in the low bits. For example, word(4, 0, 7, 1 << 14 | 8001) is 0x40700000 |
        // 24385.
        return trigger << 28 | filter << 24 | op << 20 | operands;
    }

    @Test(timeout = 20000)
    public void theDoorLeadsIntoTheHutAndItsExitBackOutside() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        // Walks to x pixel 88 (5 * 16 + 8), then holds -2 until the mode leaves 10, at most 40
        // frames.
        go(stage, -3, 0, 5 * 16 + 8);
        for (int i = 0; i < 40 && stage.mode == 10; i++) {
            stage.update(-2);
        }
        assertEquals(12, stage.mode);
        assertEquals(7, stage.player.state[0]);
        assertEquals(6, stage.player.state[1]);
        // Holding -1 leads back out to mode 10 at (5, 6). Three idle frames then bring stat 0 back
        // to 4.
        for (int i = 0; i < 40 && stage.mode == 12; i++) {
            stage.update(-1);
        }
        assertEquals(10, stage.mode);
        assertEquals(5, stage.player.state[0]);
        assertEquals(6, stage.player.state[1]);
        Phone.frames(core, 0, 3);
        assertEquals(4, stage.statValue(0, 0, false));
    }

    @Test(timeout = 20000)
    public void theHunterTalksAsksYesThenAChoiceAndGivesWhatIsPicked() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        // warpTo(12, 7, 6, 0) puts the hero straight into the hut at (7, 6), the cell that the
        // door test reaches.
        stage.menu.warpTo(12, 7, 6, 0);
        // first the choice taken back with the right soft key: nothing given, he asks again next time
        Thread t = Phone.answer(core, new int[]{-5, -5, -7});
        for (int i = 0; i < 40 && t.isAlive(); i++) {
            stage.update(-2);
        }
        // Backing out of the choice with -7 gives nothing and leaves the hunter's value at 1.
        assertEquals(0, stage.player.gold);
        assertEquals(1, stage.cellValue(-1, 3, 0, false));
        // In the second talk, the -2 before the last -5 changes which choice is taken. The loop
        // stops as soon as the value leaves 1.
        t = Phone.answer(core, new int[]{-5, -5, -2, -5});
        for (int i = 0; i < 10 && stage.cellValue(-1, 3, 0, false) == 1; i++) {
            stage.update(-2);
        }
        assertEquals(100, stage.player.gold);
        assertEquals("the silver's own line next", 3, stage.cellValue(-1, 3, 0, false));
        t.join();
        // "no" to his question: his parting words, and he asks again next time
        stage = Phone.newGame(core);
        stage.menu.warpTo(12, 7, 6, 0);
        // -2 at the question picks "no". The two -5 keys after it go through his parting words.
        t = Phone.answer(core, new int[]{-5, -2, -5, -5});
        for (int i = 0; i < 40 && t.isAlive(); i++) {
            stage.update(-2);
        }
        assertEquals(0, stage.player.gold);
        assertEquals(0, stage.player.inventory.size());
        assertEquals(1, stage.cellValue(-1, 3, 0, false));
    }

    @Test(timeout = 20000)
    public void theChestStaysLockedUntilTheUnlockIsBoughtThenGivesItsLootOnce() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        Unit chest = unit(stage, 5);
        // Walks to y pixel 88, then holds -4 into the chest while the two -5 keys answer its
        // dialogs.
        go(stage, -2, 1, 5 * 16 + 8);
        Thread t = Phone.answer(core, new int[]{-5, -5});
        for (int i = 0; i < 40 && t.isAlive(); i++) {
            stage.update(-4);
        }
        assertEquals(0, stage.player.inventory.size());
        // state[7] stays non-negative while the chest is present. Later it reads -1 once the chest
        // has been opened.
        assertTrue(chest.state[7] >= 0);
        // the unlock, bought for silver in the secrets shop (its eighth row), then back to play
        stage.player.gold = 15000;
        stage.statValue(0, 13, true);
        // Seven frames of -2 from the first row reach the eighth row.
        Phone.frames(core, -2, 7);
        t = Phone.answer(core, new int[]{-5, -5});
        stage.update(-5);
        // join(5000) bounds the wait, so a dialog that never comes fails on the assert rather than
        // on the test timeout.
        t.join(5000);
        assertEquals(1, core.states[4]);
        // owned, the row says so and neither asks nor takes the silver again
        stage.player.gold = 15000;
        // This time only one -5 is needed, because the owned row asks nothing.
        t = Phone.answer(core, new int[]{-5});
        stage.update(-5);
        t.join(5000);
        assertEquals(15000, stage.player.gold);
        // Two -7 presses leave the shop and return to play, with stat 0 at 4.
        stage.update(-7);
        stage.update(-7);
        assertEquals(4, stage.statValue(0, 0, false));
        // At most 10 frames of -4 open the chest: item 45 lands in the bag and state[7] becomes
        // -1.
        for (int i = 0; i < 10 && chest.state[7] >= 0; i++) {
            stage.update(-4);
        }
        assertEquals(1, stage.player.inventory.size());
        assertEquals(45, ((byte[]) stage.player.inventory.elementAt(0))[0]);
        assertEquals(-1, chest.state[7]);
        assertEquals(7, stage.cellValue(-1, 5, 0, false));
        // its script is disabled by progress flag 7: back in the map, the chest does not come back
        stage.menu.warpTo(11, 8, 3, 0);
        stage.menu.warpTo(10, 10, 3, 0);
        Phone.frames(core, 0, 5);
        assertEquals(-1, unit(stage, 5).state[7]);
    }

    @Test
    public void aScriptRunsTheWordsOfItsTriggerAndStateStopsAtAWarpAndRunsNothingAtState7() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        ScriptRunner runner = stage.menu;
        int[] script = {word(4, 0, 7, 1 << 14 | 8001), word(4, 2, 7, 1 << 14 | 8010), word(9, 0, 7, 1 << 14 | 8100),
                word(4, 3, 1, 11 << 14 | 8 << 8 | 3 << 2), word(4, 3, 7, 1 << 14 | 9000)};
        // The asserts trace the script as follows. Trigger 4 with state 1 runs only the filter-0
        // word, taking statPoints to 1. State 2 runs the filter-0 and filter-2 words, bringing it
        // to 12. State 7 and trigger 2 both return false and change nothing. State 3 runs the
        // filter-0 word, reaching 13, and then the op-1 word, which sets mode 11. The test expects
        // 13, not more, after that.
        assertTrue(runner.execute(script, 4, 1, 0, new String[0], null));
        assertEquals(1, stage.player.statPoints);
        assertTrue(runner.execute(script, 4, 2, 0, new String[0], null));
        assertEquals(12, stage.player.statPoints);
        assertFalse(runner.execute(script, 4, 7, 0, new String[0], null));
        assertFalse(runner.execute(script, 2, 1, 0, new String[0], null));
        assertEquals(12, stage.player.statPoints);
        assertTrue(runner.execute(script, 4, 3, 0, new String[0], null));
        assertEquals(11, stage.mode);
        assertEquals(13, stage.player.statPoints);
    }
}
