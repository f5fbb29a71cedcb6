/*
 * Checks what killing a wolf yields and what happens to the drop. The kill gives 20 experience,
 * one drop marker at the wolf's screen position, and a kill count that reaches a title at twenty.
 * Walking onto the drop puts it in the bag unless the bag is full. Drops are kept in
 * stage.combat.markers as short arrays: item, screen x, screen y and a fourth value, which is 5
 * for the hide.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class RewardTest {

    @Test
    public void aKillGivesExpADropOnTheGroundAndCountsTowardsATitle() throws Exception {
        GameStage stage = Arena.play(50);
        // Starting at 19 makes this kill the twentieth. The answer thread dismisses the notice
        // that the title brings.
        stage.monsterKills = 19;
        Thread notice = Phone.answer(stage.core, new int[]{-5});
        Unit wolf = Arena.killWolf(stage);
        notice.join();
        assertEquals(20, stage.player.experience[0]);
        assertEquals(1, stage.combat.markers.size());
        short[] drop = (short[]) stage.combat.markers.firstElement();
        assertEquals("wolf hide, a material", 0, drop[0]);
        assertEquals(5, drop[3]);
        // The drop sits at the wolf's grid cell converted by isoToScreen, so its x and y must
        // match both fields.
        short[] at = stage.isoToScreen(wolf.state[0], wolf.state[1], new short[2]);
        assertEquals(at[0], drop[1]);
        assertEquals(at[1], drop[2]);
        assertEquals(20, stage.monsterKills);
        assertEquals("修真者 for twenty kills", 1, stage.ranks[4][0]);
        assertEquals(1, stage.bestRanks[4]);
    }

    @Test
    public void walkingOverADropPutsItInTheBag() throws Exception {
        final GameStage stage = walkToTheDrop(0);
        assertEquals(0, stage.combat.markers.size());
        // Material 0 is counted at index 0 + 41. bagUsed reaches 2 because the stone was already
        // in the bag.
        assertEquals("one wolf hide", 1, stage.player.itemCounts[0 + 41][2]);
        assertEquals("the stone and the hide", 2, stage.player.bagUsed);
    }

    @Test
    public void aFullBagLeavesTheDropOnTheGround() throws Exception {
        // With 42 slots used, the pickup does not happen: the marker stays on the ground and
        // bagUsed is unchanged.
        GameStage stage = walkToTheDrop(42);
        assertEquals(1, stage.combat.markers.size());
        assertEquals(0, stage.player.itemCounts[41][2]);
        assertEquals(42, stage.player.bagUsed);
    }

    // a wolf killed, the hero two tiles above its drop (with the bag slots used set, if any), walking down onto it
    private static GameStage walkToTheDrop(int used) throws Exception {
        final GameStage stage = Arena.play(50);
        Unit wolf = Arena.killWolf(stage);
        final int col = wolf.state[0], row = wolf.state[1];
        Arena.place(stage, col, row - 2, 0);
        if (used > 0) {
            stage.player.bagUsed = (short) used;
        }
        // Waits at most 60 frames for the hero's row to reach the wolf's row, then runs two more
        // frames so the pickup is handled.
        assertTrue(Arena.until(stage, -2, 1, 60, () -> stage.player.state[1] == row) >= 0);
        Phone.frames(stage.core, 0, 2);
        return stage;
    }
}
