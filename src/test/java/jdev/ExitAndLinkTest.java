/*
 * Checks the ways out of the game: exit from the in-game menu, and the title's exit and more-games
 * entries. The title tests swap the emulator for a proxy that answers MIDlet-Info-URL, records
 * platformRequest and notifyDestroyed, and passes every other call to the real emulator, which the
 * finally block restores.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ExitAndLinkTest {

    @Test(timeout = 30000)
    public void menuExitAsksThenGoesBackToTheTitleWhereANewGameStartsAgain() throws Exception {
        CatMID midlet = new CatMID();
        try {
            GameUtil core = Phone.play(midlet);
            GameStage stage = core.stage;
            // The right soft key opens the menu. Nine downs pass its eight screens and the
            // back-to-play entry to reach exit; fire asks, and the right soft key declines,
            // staying in the menu (14).
            Phone.press(core, -7, -2, -2, -2, -2, -2, -2, -2, -2, -2, -5, -7);
            assertEquals("taken back: the menu", 14, stage.statValue(0, 0, false));
            // Asked again and confirmed, exit drops the player and paints the title with its
            // yellow row.
            Phone.press(core, -5, -5);
            assertNull(stage.player);
            assertTrue("the title", Phone.firstRow(Phone.paint(core), 0xFFFF00) > 0);
            // A new game from the title starts play (4) with mode 10.
            Phone.play(core);
            assertEquals(4, stage.statValue(0, 0, false));
            assertEquals(10, stage.mode);
        } finally {
            midlet.destroyApp(true);
        }
    }

    @Test(timeout = 30000)
    public void titleExitEndsTheMidlet() throws Exception {
        Vector calls = titleEntry(3);
        assertTrue(calls.contains("notifyDestroyed"));
    }

    @Test(timeout = 30000)
    public void moreGamesAsksThePhoneToOpenTheInfoUrl() throws Exception {
        Vector calls = titleEntry(2);
        assertTrue(calls.contains("platformRequest http://games.example/"));
    }

    // starts the MIDlet on a phone that answers MIDlet-Info-URL and notes what it is asked, then picks a title entry
    private static Vector titleEntry(int entry) throws Exception {
        Phone.boot();
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        final Vector calls = new Vector();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("getAppProperty") && "MIDlet-Info-URL".equals(args[0])) {
                            return "http://games.example/";
                        } else if (m.getName().equals("platformRequest")) {
                            calls.addElement("platformRequest " + args[0]);
                            return Boolean.FALSE;
                        } else if (m.getName().equals("notifyDestroyed")) {
                            calls.addElement("notifyDestroyed");
                            return null;
                        }
                        return m.invoke(phone, args);
                    }
                }));
        CatMID midlet = new CatMID();
        try {
            GameUtil core = Phone.start(midlet);
            // Entry n is reached with n down presses and then fire. The loop afterwards waits up
            // to 50 × 20 ms for the proxy to record a call.
            for (int i = 0; i < entry; i++) {
                Phone.press(core, -2);
            }
            Phone.press(core, -5);
            for (int i = 0; i < 50 && calls.size() == 0; i++) {
                Thread.sleep(20);
            }
        } finally {
            midlet.destroyApp(true);
            MIDletBridge.setMicroEmulator(phone);
        }
        return calls;
    }
}
