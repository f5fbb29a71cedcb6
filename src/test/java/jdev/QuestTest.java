/*
 * Plays the elder's kill quest through and checks the world map's cursor. The stage is driven
 * frame by frame on the test thread, while Phone.answer presses keys from another thread each time
 * a dialog waits. Quest progress is read from chapterStates[4]: index 0 steps through 0, 1, 2 and
 * 6 as the quest is turned down, taken, completed and rewarded, and index 4 counts kills. A second
 * thread paints frames to find the portrait's colour while the elder speaks.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {

    @Test(timeout = 30000)
    public void theEldersQuestIsOfferedTakenCountedByKillsAndRewarded() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        // quest refers to the game's own array, so the asserts below see the values the game
        // writes into it.
        byte[] quest = stage.chapterStates[4];
        Unit elder = ScriptTest.unit(stage, 3);
        assertNotNull(elder.overlay);
        // Walks until the player's y pixel is 40 (2 * 16 + 8).
        ScriptTest.go(stage, -1, 1, 2 * 16 + 8);
        // three pages, the offer turned down with the right soft key, his parting words
        Thread t = Phone.answer(core, new int[]{-5, -5, -5, -7, -5});
        // his face (portrait 0) beside his name while he speaks
        final int[] face = {-1};
        Thread look = new Thread(() -> {
            // Polls every 10 ms, at most 300 times, and paints only while the message box is
            // visible. firstRow returns -1 until the portrait colour shows, which keeps the loop
            // running.
            for (int n = 0; n < 300 && face[0] < 0; n++, GameUtil.sleep(10)) {
                face[0] = MessageBox.getInstance(stage).visible ? Phone.firstRow(Phone.paint(core), 0xC06890) : -1;
            }
        });
        look.start();
        // Holds -3 for at most 40 frames, stopping as soon as the answer thread has pressed all
        // five keys.
        for (int i = 0; i < 40 && t.isAlive(); i++) {
            stage.update(-3);
        }
        look.join();
        assertTrue(face[0] > 0);
        assertEquals(0, quest[0]);
        // The value staying at 1 is what lets the second talk below loop until it changes.
        assertEquals(1, stage.cellValue(-1, 3, 0, false));
        // three pages, taken on the quest screen, the world map shown, the elder's answer
        t = Phone.answer(core, new int[]{-5, -5, -5, -5, -5, -5});
        for (int i = 0; i < 10 && stage.cellValue(-1, 3, 0, false) == 1; i++) {
            stage.update(-3);
        }
        t.join();
        assertEquals(1, quest[0]);
        assertEquals(-1, BaseScreen.current);
        assertNull(elder.overlay);
        // statValue(0, 9, true) followed by one update puts a RankScreen first among the overlays,
        // listing the one quest taken.
        stage.statValue(0, 9, true);
        stage.update(0);
        RankScreen list = (RankScreen) stage.overlays.elementAt(0);
        assertEquals(1, list.itemCount);
        Phone.paint(core);
        stage.update(-7);
        // -7 leaves the list, and stat 0 reads 14.
        assertEquals(14, stage.statValue(0, 0, false));
        list.back();
        // each wolf's death counts: the third completes it
        Unit wolf = ScriptTest.unit(stage, 4);
        // Each wolf.update() here counts one kill. The quest stays at 1 before each of the three
        // and turns to 2 when the count reaches 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, quest[0]);
            wolf.update();
        }
        assertEquals(2, quest[0]);
        assertEquals(3, quest[4]);
        t = Phone.answer(core, new int[]{-5});
        for (int i = 0; i < 10 && stage.cellValue(-1, 3, 0, false) == 2; i++) {
            stage.update(-3);
        }
        // The reward is 500 silver, with the hero's state[5] going from 1 to 2 and the quest
        // moving to 6.
        assertEquals(500, stage.player.gold);
        assertEquals(2, stage.player.state[5]);
        assertEquals(6, quest[0]);
        // Once the quest is done, one more kill sets the count in quest[4] to 0 instead of raising
        // it to 4.
        wolf.update();
        assertEquals(0, quest[4]);
    }

    @Test
    public void theWorldMapsArrowsMoveTheCursorAndItsCaption() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        // statValue(0, 10, true) and one update open the world map. Its caption must change after
        // -2 and come back after -1.
        stage.statValue(0, 10, true);
        stage.update(0);
        int here = captionPixels(core);
        stage.update(-2);
        int below = captionPixels(core);
        stage.update(-1);
        assertTrue(here > 0 && below > 0 && below != here);
        // Equal pixel counts after -1 show that the caption returned to the first one.
        assertEquals(here, captionPixels(core));
        stage.update(-7);
        assertEquals(14, stage.statValue(0, 0, false));
    }

    // dark pixels in the caption line under the map
    private static int captionPixels(GameUtil core) {
        int[] rgb = Phone.paint(core);
        int n = 0;
        // Counts the pixels in x 40 to 199 and y 272 to 291 whose red, green and blue channels all
        // have the top bit clear, that is, each channel is below 128.
        for (int y = 272; y < 292; y++) {
            for (int x = 40; x < 200; x++) {
                n += (rgb[y * GameUtil.screenWidth + x] & 0x808080) == 0 ? 1 : 0;
            }
        }
        return n;
    }
}
