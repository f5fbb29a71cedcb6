package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    // New game, then the menu as the right soft key opens it in play (GameUtil.run: state 14)
    private static GameStage menu(GameUtil core) {
        GameStage stage = Phone.newGame(core);
        stage.statValue(0, 14, true);
        stage.update(0);
        return stage;
    }

    // a tap: the key latched, then the frame that takes it and its paint, as the loop runs them
    private static void press(GameUtil core, int key, int times) {
        for (int i = 0; i < times; i++) {
            core.keyPressed(key);
            core.keyReleased(key);
            core.stage.update(key);
            Phone.paint(core);
        }
    }

    // menu entry n (down n times, fire), then the frame that opens its screen
    private static void open(GameUtil core, int n) {
        press(core, -2, n);
        press(core, -5, 1);
        press(core, 0, 1);
    }

    // the notice a refused action shows, answered
    private static void refused(GameUtil core, int key) throws Exception {
        Thread t = Phone.answer(core, new int[]{-5});
        press(core, key, 1);
        t.join(3000);
    }

    private static int state(GameStage stage) {
        return stage.statValue(0, 0, false);
    }

    @Test
    public void menuOpensEveryScreenAndBackShowsTheEndingAndExitsToTheTitle() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        assertEquals(8, BaseScreen.current);
        Phone.paint(core);
        // skills, bag, status, (quests are issue 4's), world map, titles, help, secrets shop; -7 back to the menu
        int[] entries = {0, 1, 2, 4, 5, 6, 7};
        for (int i = 0; i < entries.length; i++) {
            open(core, entries[i]);
            assertEquals(6 + entries[i], state(stage));
            assertEquals(entries[i], BaseScreen.current);
            press(core, -7, 1);
            stage.update(0);
            assertEquals(14, state(stage));
            assertEquals(8, BaseScreen.current);
        }
        open(core, 8);
        assertEquals(4, state(stage));
        assertEquals(-1, BaseScreen.current);

        // a script asks for ending A (op 4, sub 4, param 6): the page first, then the menu, then play
        stage.menu.execute(new int[]{0x486000}, 0, 0, 0, null, null);
        stage.update(0);
        assertEquals(14, state(stage));
        assertTrue(stage.player.comboActive);
        Phone.paint(core);
        press(core, -5, 1);
        assertFalse(stage.player.comboActive);
        assertEquals(14, state(stage));
        press(core, -7, 1);
        assertEquals(4, state(stage));

        // exit: the confirmation answered, back at the title
        stage.statValue(0, 14, true);
        stage.update(0);
        press(core, -2, 9);
        refused(core, -5);
        assertNull(stage.player);
        assertEquals(1, core.mode);
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndWrapAround() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        open(core, 6);
        HelpScreen help = (HelpScreen) stage.overlays.elementAt(0);
        assertTrue(help.itemCount > 1);
        press(core, -4, 1);
        assertEquals(1, help.selected);
        press(core, -3, 2);
        assertEquals(help.itemCount - 1, help.selected);
        press(core, -7, 1);
        assertEquals(14, state(stage));
    }
}
