/*
 * Starts the midlet on the phone harness, checks its shown 240 by 320 screen, then sends key code
 * -2 and expects the first row painted in the highlight colour to move lower.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

    @Test
    public void midletStartsOnTheTitleMenuAndTheArrowsMoveItsCursor() throws Exception {
        Phone.boot();
        CatMID midlet = new CatMID();
        try {
            GameUtil core = Phone.start(midlet);
            assertTrue(core.isShown());
            assertEquals(240, GameUtil.screenWidth);
            assertEquals(320, GameUtil.screenHeight);
            int first = Phone.firstRow(Phone.paint(core), 0xFFFF00);
            assertTrue("the highlighted entry is drawn", first > 0);
            core.keyPressed(-2);
            core.keyReleased(-2);
            // Polls at most 50 times, 20 ms apart (about one second), until nextKey returns 0, so
            // the key is handled before repainting.
            for (int i = 0; i < 50 && core.nextKey() != 0; i++) {
                Thread.sleep(20);
            }
            int second = Phone.firstRow(Phone.paint(core), 0xFFFF00);
            assertTrue("the highlight moved down one entry", second > first);
        } finally {
            // Runs even when an assertion fails, so the midlet is always destroyed.
            midlet.destroyApp(true);
        }
    }
}
