/*
 * Checks that Phone.newGame ends in mode 10 with stat 0 at 4, the hero at column 10, row 3,
 * state[5] at 1 and hp[0] at 100.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameSkipsTheCutsceneIntoTheFirstMapAtItsEntrance() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        assertEquals(10, stage.mode);
        assertEquals(4, stage.statValue(0, 0, false));
        assertEquals(10, stage.player.state[0]);
        assertEquals(3, stage.player.state[1]);
        assertEquals(1, stage.player.state[5]);
        assertEquals(100, stage.player.hp[0]);
    }
}
