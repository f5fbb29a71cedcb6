/*
 * Checks what outlives a session. A save made at the innkeeper is restored by Continue on the
 * title of a newly started MIDlet. Continue with no save only shows a notice. Purchases committed
 * through Purchase survive both a new game and a new GameUtil. Phone.core deletes every record
 * store first, so each test starts with no records. The MIDlet tests run the real loop and destroy
 * the MIDlet in finally.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    @Test(timeout = 60000)
    public void theInnkeeperSavesAndTheTitlesContinueResumesThere() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        PlayerState p = stage.player;
        // Sets state of each kind the save should carry: experience, two items, an equipped skill,
        // stat points, potion uses and a chapter flag.
        p.addExperience(250, true);
        p.addItem(0, 0, 1, false);
        p.addItem(98, 6, 3, false);
        p.equippedSkills[0] = 5;
        p.statPoints = 3;
        stage.potionUses = 9;
        stage.chapterStates[2][0] = 1;
        Phone.frames(core, -4, 24);
        stage.update(0);
        // hp is lowered only after the walk, so the innkeeper's heal back to hp[1] can be seen.
        p.hp[0] = 50;
        p.gold = 1234;
        // Phone.answer returns at once. The frames below run while its thread waits for the dialog
        // and then presses -5.
        Phone.answer(core, new int[] {-5});
        Phone.frames(core, -1, 3);
        stage.update(0);
        assertEquals("the innkeeper healed", p.hp[1], p.hp[0]);
        Phone.frames(core, -3, 8);

        // The new CatMID runs its own loop. The saved records are still there because Phone.core
        // is not called again.
        CatMID midlet = new CatMID();
        try {
            GameUtil phone = Phone.start(midlet);
            // -2 and then -5 pick Continue on the title.
            Phone.press(phone, -2, -5);
            GameStage game = phone.stage;
            // Waits at most 3 s (100 × 30 ms) for mode 10 with stat 0 at 4.
            for (int i = 0; i < 100 && !(game.mode == 10 && game.statValue(0, 0, false) == 4); i++) {
                Thread.sleep(30);
            }
            assertEquals(4, game.statValue(0, 0, false));
            assertEquals(16, game.player.state[0]);
            assertEquals(3, game.player.state[1]);
            p = game.player;
            assertEquals(1234, p.gold);
            assertEquals(2, p.state[5]);
            assertEquals(p.hp[1], p.hp[0]);
            assertEquals(1, p.inventory.size());
            assertEquals(3, p.itemCounts[0][2]);
            assertEquals(5, p.equippedSkills[0]);
            assertEquals(3, p.statPoints);
            assertEquals(9, game.potionUses);
            assertEquals(1, game.chapterStates[2][0]);
        } finally {
            midlet.destroyApp(true);
        }
    }

    @Test(timeout = 30000)
    public void continueWithNoSaveStaysOnTheTitleWithItsNotice() throws Exception {
        Phone.core();
        CatMID midlet = new CatMID();
        try {
            GameUtil phone = Phone.start(midlet);
            Phone.press(phone, -2);
            // This key is pressed directly rather than through press, so the test can watch for
            // the notice straight away.
            phone.keyPressed(-5);
            phone.keyReleased(-5);
            MessageBox box = MessageBox.getInstance(phone.stage);
            for (int i = 0; i < 100 && !box.visible; i++) {
                Thread.sleep(30);
            }
            assertTrue("the notice", box.visible);
            // Yellow pixels (0xFFFF00) show that the notice was painted over the title. The -5
            // after it dismisses the notice before the MIDlet is destroyed.
            assertTrue("over the title", Phone.firstRow(Phone.paint(phone), 0xFFFF00) > 0);
            Phone.press(phone, -5);
        } finally {
            midlet.destroyApp(true);
        }
    }

    @Test
    public void purchasesOutliveNewGameAndARestart() throws Exception {
        GameUtil core = Phone.core();
        Phone.newGame(core);
        // Sets purchase flags in core.states, core.timers and the stage's hitCount, which commit
        // then stores. The new GameUtil and its new game must read all three back.
        core.states[3] = 1;
        core.timers[5] = 1;
        core.stage.hitCount = 1;
        new Purchase(core.stage).commit();

        GameUtil restarted = new GameUtil();
        GameStage stage = Phone.newGame(restarted);
        assertEquals(1, restarted.states[3]);
        assertEquals(1, restarted.timers[5]);
        assertEquals(1, stage.hitCount);
        assertEquals("the SMS title counts the kept SMS", 1, stage.ranks[7][0]);
    }
}
