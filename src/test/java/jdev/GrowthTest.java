/*
 * Tests the hero's growth with the dice at 50: quick potions, the bought auto potion, levels from
 * experience, dying in the trial and in the full version, and the bought light-foot jump.
 * core.states[6] marks the full version, [3] the auto potion and [7] the light foot, and the tests
 * set these directly instead of paying.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class GrowthTest {

    @Test
    public void starAndHashDrinkTheQuickItems() throws Exception {
        GameStage stage = Arena.play(50);
        PlayerState hero = stage.player;
        // Quick slots 4 and 5 (keys '*' 42 and '#' 35) hold indices into itemCounts: 0 is item 98
        // and 3 is item 101. A slot empties to -1 once its last potion is drunk, and the second
        // pill heals 80 only up to 100.
        hero.addItem(98, 6, 2, true);
        hero.addItem(101, 6, 1, true);
        hero.equippedSkills[4] = 0;
        hero.equippedSkills[5] = 3;
        hero.hp[0] = 50;
        stage.update(42);
        assertEquals("small pill: 30 hp", 80, hero.hp[0]);
        assertEquals(1, hero.itemCounts[0][2]);
        stage.update(42);
        assertEquals("no more than the maximum", 100, hero.hp[0]);
        assertEquals(-1, hero.equippedSkills[4]);
        stage.update(35);
        assertEquals("small spirit pill: 30 energy", 30, hero.attributes[20]);
        assertEquals(-1, hero.equippedSkills[5]);
        assertEquals("uses counted for the medicine title", 3, stage.potionUses);
    }

    @Test
    public void theAutoPotionOnceBoughtDrinksTheBestBelowHalfHp() throws Exception {
        GameStage stage = Arena.play(50);
        PlayerState hero = stage.player;
        hero.addItem(98, 6, 1, true);
        hero.addItem(100, 6, 1, true);
        // 49 hp is below half of 100. Once states[3] is set, the best pill (item 100, index 2) is
        // drunk, and at 100 hp the next frame drinks nothing.
        hero.hp[0] = 49;
        stage.update(0);
        assertEquals("not bought", 49, hero.hp[0]);
        stage.core.states[3] = 1;
        stage.update(0);
        assertEquals("the big pill", 100, hero.hp[0]);
        assertEquals(0, hero.itemCounts[2][2]);
        assertEquals(1, hero.itemCounts[0][2]);
        stage.update(0);
        assertEquals(1, hero.itemCounts[0][2]);
    }

    @Test
    public void enoughExpFromAKillRaisesTheLevel() throws Exception {
        GameStage stage = Arena.play(50);
        PlayerState hero = stage.player;
        // Starting from 80 exp, the wolf's 20 reaches the 100 needed. The hero reaches level 2
        // with max hp 110 and full hp, 10 stat points and one skill point, and experience returns
        // to 0.
        hero.experience[0] = 80;
        hero.hp[0] = 70;
        Arena.killWolf(stage);
        assertEquals(2, hero.state[5]);
        assertEquals("max hp +10, healed", 110, hero.hp[1]);
        assertEquals(110, hero.hp[0]);
        assertEquals("stat points", 10, hero.statPoints);
        assertEquals("a skill point", 1, hero.progress);
        assertEquals(0, hero.experience[0]);
    }

    @Test
    public void theLevelRisesAtTheThresholdAndTheNextNeedsMore() throws Exception {
        PlayerState hero = Arena.play(50).player;
        // 99 stays below the threshold of 100, and one more point levels up. At level 2, 209 of
        // the next 210 is still short.
        hero.addExperience(99, false);
        assertEquals(1, hero.state[5]);
        hero.addExperience(1, false);
        assertEquals(2, hero.state[5]);
        assertEquals(210, hero.experience[1]);
        hero.addExperience(209, true);
        assertEquals(2, hero.state[5]);
    }

    // the wolf brings the hero with 1 hp down to 0
    private static GameStage bittenToZero(boolean full) throws Exception {
        // The full-version flag is set before the bite, since the two tests expect different
        // outcomes at 0 hp. The hero stands at (14, 8) facing down, with 1 hp.
        final GameStage stage = Arena.play(50);
        stage.core.states[6] = (byte) (full ? 1 : 0);
        Arena.place(stage, 14, 8, 0);
        stage.player.hp[0] = 1;
        assertTrue(Arena.until(stage, 0, 1, 300, () -> stage.player.hp[0] == 0) >= 0);
        return stage;
    }

    @Test
    public void inTheTrialHpRefillsWithItsNotice() throws Exception {
        GameStage stage = bittenToZero(false);
        // In the trial the notice takes the single fire press, hp refills to 100, and play goes on
        // instead of idling.
        Thread notice = Phone.answer(stage.core, new int[]{-5});
        stage.update(0);
        notice.join(2000);
        assertEquals("the notice took the key", 0, stage.core.nextKey());
        assertEquals(100, stage.player.hp[0]);
        Phone.frames(stage.core, 0, 20);
        assertFalse(stage.idle);
        assertTrue(stage.player.state[10] != 5);
    }

    @Test
    public void theFullVersionOffersTheSmsReviveAndUnpaidGoesBackToTheTitle() throws Exception {
        final GameStage stage = bittenToZero(true);
        final GameUtil core = stage.core;
        int stones = stage.player.itemCounts[33][2];
        // Three fires answer the death, the revive offer and the failed payment. The game then
        // idles at 0 hp, with no stone or gold given.
        Thread answers = Phone.answer(core, new int[]{-5, -5, -5});
        assertTrue("dies, is offered the revive, cannot pay", Arena.until(stage, 0, 1, 100, () -> stage.idle) > 0);
        answers.join();
        assertEquals(0, stage.player.hp[0]);
        assertEquals("no gift", stones, stage.player.itemCounts[33][2]);
        assertEquals(0, stage.player.gold);
        core.refresh();
        // Restarts the core loop on its own thread with a MIDlet instance, waits up to 50 × 20 ms
        // for the yellow title row, then clears the instance and joins the thread.
        CatMID.instance = new CatMID();
        Thread loop = new Thread(core);
        loop.start();
        for (int i = 0; i < 50 && Phone.firstRow(Phone.paint(core), 0xFFFF00) < 0; i++) {
            GameUtil.sleep(20);
        }
        CatMID.instance = null;
        loop.join();
        assertTrue("the title", Phone.firstRow(Phone.paint(core), 0xFFFF00) > 0);
    }

    @Test
    public void lightFootHintsUntilBoughtThenFliesOverWalls() throws Exception {
        final GameStage stage = Arena.play(50);
        final PlayerState hero = stage.player;
        Arena.place(stage, 4, 5, 0);
        // Before states[7] is set, key 0 (48) only shows a hint, and walking down stops at row 6
        // at the wall. Once bought, the same key jumps, the hero passes to row 10, and the next 0
        // lands.
        Thread hint = Phone.answer(stage.core, new int[]{-5});
        stage.update(48);
        hint.join(2000);
        assertEquals("the hint took the key", 0, stage.core.nextKey());
        assertFalse(hero.airborne);
        Phone.frames(stage.core, -2, 30);
        assertEquals("walking, the wall stops him", 6, hero.state[1]);
        stage.core.states[7] = 1;
        stage.update(48);
        assertTrue(hero.airborne);
        assertTrue("over the wall", Arena.until(stage, -2, 1, 30, () -> hero.state[1] == 10) >= 0);
        stage.update(48);
        assertFalse("landed", hero.airborne);
        assertEquals(0, hero.state[10]);
    }

    @Test
    public void landingPicksUpTheDropsUnderHimButNotOnAWall() throws Exception {
        final GameStage stage = Arena.play(50);
        final PlayerState hero = stage.player;
        stage.core.states[7] = 1;
        // After the kill he jumps from two rows above the drop. Flying over it leaves the marker,
        // landing picks up item 41, and a later landing over the border wall is refused.
        Unit wolf = Arena.killWolf(stage);
        final int row = wolf.state[1];
        Arena.place(stage, wolf.state[0], row - 2, 0);
        stage.update(48);
        assertTrue(Arena.until(stage, -2, 1, 30, () -> hero.state[1] == row) >= 0);
        stage.update(0);
        assertEquals("flying over it", 1, stage.combat.markers.size());
        stage.update(48);
        assertEquals(0, stage.combat.markers.size());
        assertEquals(1, hero.itemCounts[41][2]);
        stage.update(48);
        Phone.frames(stage.core, -2, 60);
        stage.update(48);
        assertTrue("the border wall below: he stays up", hero.airborne);
    }
}
