/*
 * Tests melee and skill combat with the dice fixed at 50 by Arena.play. Each hit is read from the
 * struck unit's popups, a short[] whose [0] is the damage shown and whose [2] is the blow before
 * defence, doubled on a critical. The hero is placed next to a target, and fire or key 1 is
 * pressed through Arena.until or stage.update.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {

    // the hero stands above the wolf king in his den, facing him
    private static Unit kingInReach(GameStage stage) {
        // Warps to scene 13 at (7, 2) and sets the hero at (7, 8) facing down toward the king, who
        // is the first unit of kind 21.
        Arena.warp(stage, 13, 7, 2);
        Arena.place(stage, 7, 8, 0);
        return Arena.unit(stage, 21);
    }

    @Test
    public void fireSwingsCombosWithDamageNumbersKnockBackAndTheBossBar() throws Exception {
        final GameStage stage = Arena.play(50);
        final Unit king = kingInReach(stage);
        // Fire is pressed every fourth frame until a number pops. A blow of 10 less 10% defence
        // gives 9, leaving 141 hp, which the boss bar copies into timerBar[1].
        assertTrue(Arena.until(stage, -5, 4, 20, () -> king.popups.size() > 0) > 0);
        short[] number = (short[]) king.popups.firstElement();
        assertEquals("10 less his 10% defence", 9, number[0]);
        assertEquals("no critical", 10, number[2]);
        assertEquals(141, king.hp[0]);
        assertEquals("the boss bar", "狼王", stage.player.statusText);
        assertTrue(stage.player.effectTimer > 20);
        assertEquals(141, stage.player.timerBar[1]);
        // The scene is painted once with a two-digit value and again with no popups, so the
        // columns that differ span just the number.
        number[0] = 88;
        stage.dirtyFlags |= 1;
        int[] shown = Phone.paint(stage.core);
        king.popups.removeAllElements();
        stage.dirtyFlags |= 1;
        int[] bare = Phone.paint(stage.core);
        int left = 999, right = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != bare[i]) {
                left = Math.min(left, i % GameUtil.screenWidth);
                right = Math.max(right, i % GameUtil.screenWidth);
            }
        }
        assertEquals("the number is drawn, two 8 px digits side by side", 16, right - left + 1);
        final int y = king.attributes[1];
        assertTrue("the third blow of the combo knocks him back",
                Arena.until(stage, -5, 4, 40, () -> stage.player.state[12] == 2 && king.attributes[1] > y + 16) > 0);
        assertEquals("three hits", 3, stage.player.comboHits);
    }

    @Test
    public void theWolfKingsDeathShowsTheEndingPageThenTheMenuThenPlay() throws Exception {
        final GameStage stage = Arena.play(50);
        // At 1 hp the first blow kills him. The ending page shows in state 14, fire clears the
        // page without leaving 14, and the right soft key returns to play.
        kingInReach(stage).hp[0] = 1;
        assertTrue(Arena.until(stage, -5, 4, 100, () -> stage.statValue(0, 0, false) == 14) > 0);
        assertTrue(stage.player.endingA);
        Phone.paint(stage.core);
        stage.update(-5);
        assertFalse(stage.player.endingA);
        assertEquals(14, stage.statValue(0, 0, false));
        stage.update(-7);
        assertEquals(4, stage.statValue(0, 0, false));
    }

    @Test
    public void damageLessDefenceDoublesOnACriticalAndStopsAt9999() throws Exception {
        GameStage stage = Arena.play(50);
        Unit king = kingInReach(stage);
        // Defence 50 halves the 10 to 5. With critChance 100 the blow doubles to 20, so 10 shows
        // and state[45] holds the crit spark. An attack of 20000 with no defence is capped at
        // 9999.
        king.attributes[12] = 50;
        short[] number = blow(stage, king);
        assertEquals(5, number[0]);
        assertEquals(10, number[2]);
        stage.player.critChance = 100;
        number = blow(stage, king);
        assertEquals(10, number[0]);
        assertEquals("a critical", 20, number[2]);
        assertEquals("the crit spark", 4, king.state[45]);
        king.attributes[12] = 0;
        stage.player.attributes[21] = 20000;
        assertEquals(9999, blow(stage, king)[0]);
    }

    // one swing at the king back in front of the hero; the number it leaves
    private static short[] blow(final GameStage stage, final Unit king) {
        // Puts the king back in front, at full hp and without popups, and replaces the hero. Fire
        // is pressed only at frame 0, the sole multiple of 100 under 20, so each call measures
        // exactly one swing.
        stage.combat.handleEvent(2, 2, (byte) 7, (byte) 9);
        king.hp[0] = king.hp[1];
        king.popups.removeAllElements();
        Arena.place(stage, 7, 8, 0);
        assertTrue(Arena.until(stage, -5, 100, 20, () -> king.popups.size() > 0) > 0);
        return (short[]) king.popups.firstElement();
    }

    @Test
    public void keyOneCastsTheBoundSkillForItsEnergyAndItsBurstsStrike() throws Exception {
        final GameStage stage = Arena.play(50);
        final Unit wolf = Arena.unit(stage, 16);
        Arena.place(stage, 14, 8, 0);
        stage.player.equippedSkills[0] = 13;
        // Skill 13 on key 1 (49) costs 20 energy, taking 30 down to 10, and sets state[10] to 23.
        // Its bursts then bring the wolf to 10 hp or less.
        stage.player.attributes[20] = 30;
        stage.update(49);
        assertEquals("the slash", 23, stage.player.state[10]);
        assertEquals(10, stage.player.attributes[20]);
        assertTrue(Arena.until(stage, 0, 1, 10, () -> Arena.projectiles(stage) > 0) >= 0);
        assertTrue("slash and burst", Arena.until(stage, 0, 1, 20, () -> wolf.hp[0] <= 10) >= 0);
    }

    @Test
    public void aSkillIsRefusedWithoutEnergyOrWhileItStillRuns() throws Exception {
        GameStage stage = Arena.play(50);
        stage.player.equippedSkills[0] = 13;
        // An energy of 19 is one short of 20, so nothing runs. With 40, two presses charge only
        // once because the skill is still running, and after 20 frames another press spends the
        // remaining 20.
        stage.player.attributes[20] = 19;
        stage.update(49);
        assertEquals(0, stage.player.state[10]);
        assertEquals(19, stage.player.attributes[20]);
        stage.player.attributes[20] = 40;
        stage.update(49);
        stage.update(49);
        assertEquals(23, stage.player.state[10]);
        assertEquals("charged once", 20, stage.player.attributes[20]);
        Phone.frames(stage.core, 0, 20);
        stage.update(49);
        assertEquals("again once it is over", 0, stage.player.attributes[20]);
    }

    @Test
    public void theStartingSkillSpendsItsStoneThenAsksToBuyOne() throws Exception {
        final GameStage stage = Arena.play(50);
        final Unit wolf = Arena.unit(stage, 16);
        // The opening binds skill 16 and gives one spirit stone (item 33). The cast spends the
        // stone, and the next press raises a hint that takes the fire key and casts nothing.
        assertEquals("bound by the opening", 16, stage.player.equippedSkills[0]);
        assertEquals("one spirit stone", 1, stage.player.itemCounts[33][2]);
        Arena.place(stage, 14, 7, 0);
        stage.update(49);
        assertEquals("the nova", 31, stage.player.state[10]);
        assertEquals(0, stage.player.itemCounts[33][2]);
        assertTrue("it fells the wolf", Arena.until(stage, 0, 1, 20, () -> wolf.hp[0] == 0) >= 0);
        Phone.frames(stage.core, 0, 20);
        Thread hint = Phone.answer(stage.core, new int[]{-5});
        stage.update(49);
        hint.join(2000);
        assertEquals("the hint took the key", 0, stage.core.nextKey());
        assertEquals(0, stage.player.state[10]);
    }
}
