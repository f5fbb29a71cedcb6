package jdev;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: MicroEmulator's headless 240x320 phone, and the game's core running on it. */
final class Phone {
    private static Common emulator;

    static synchronized void boot() throws Exception {
        // Booted once per JVM; synchronized for callers on several threads.
        if (emulator == null) {
            // Set before Headless is built, so no window is made.
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            // The emulator is a private field of Headless, reached by reflection.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(headless);
            ArrayList params = new ArrayList();
            // Records are kept in memory, so nothing persists on disk between runs.
            params.add("--rms");
            params.add("memory");
            emulator.initParams(params, new DeviceEntry("large", null, "org/microemu/device/large/device.xml", true, false),
                    J2SEDevice.class);
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    /** Starts the MIDlet as the phone does and returns the canvas it shows. */
    static GameUtil start(CatMID midlet) throws Exception {
        midlet.startApp();
        // startApp may set the display later, so this waits up to 2 s in 20 ms steps.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return (GameUtil) Display.getDisplay(midlet).getCurrent();
    }

    /** The MIDlet started on a phone with no records, New game picked and its cutscene skipped: play, its loop running. */
    static GameUtil play(CatMID midlet) throws Exception {
        // Called for its record-store cleanup; the GameUtil it returns is not used.
        core();
        return play(start(midlet));
    }

    /** New game picked on the title the loop shows, its cutscene skipped: play. */
    static GameUtil play(GameUtil core) throws Exception {
        // Fire picks New game and the right soft key skips the cutscene. Up to 2 s is allowed for
        // play, 4.
        press(core, -5, -7);
        for (int i = 0; i < 100 && core.stage.statValue(0, 0, false) != 4; i++) {
            Thread.sleep(20);
        }
        return core;
    }

    /** A core with its stage on a phone with no records, without the loop thread: tests call update themselves. */
    static GameUtil core() throws Exception {
        boot();
        // listRecordStores returns null when there are none.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return new GameUtil();
    }

    /** New game from the title, the opening cutscene skipped with the right soft key, until play starts. */
    static GameStage newGame(GameUtil core) {
        GameStage stage = core.stage;
        stage.startGame();
        stage.update(0);
        core.keyPressed(-7);
        core.keyReleased(-7);
        stage.update(-7);
        // At most ten more frames.
        for (int i = 0; i < 10 && stage.statValue(0, 0, false) != 4; i++) {
            stage.update(0);
        }
        return stage;
    }

    /** Presses each key on the phone in turn, each once the game's loop has taken the one before. */
    static void press(GameUtil core, int... keys) throws Exception {
        for (int k = 0; k < keys.length; k++) {
            core.keyPressed(keys[k]);
            core.keyReleased(keys[k]);
            // A non-zero nextKey() means the loop has not taken the key yet. The wait is up to 1
            // s, then 120 ms for the loop to act; once the wait runs out, the next key is pressed
            // anyway.
            for (int i = 0; i < 50 && core.nextKey() != 0; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(120);
        }
    }

    /** Runs n frames of the stage with the key held. */
    static void frames(GameUtil core, int key, int n) {
        for (int i = 0; i < n; i++) {
            core.stage.update(key);
        }
    }

    /** Presses the keys from another thread, each while a dialog, or a screen that a script opened, waits for it. */
    static Thread answer(final GameUtil core, final int[] keys) {
        Thread t = new Thread() {
            public void run() {
                GameStage stage = core.stage;
                MessageBox box = MessageBox.getInstance(stage);
                for (int i = 0; i < keys.length; i++) {
                    // Waits while a key is still pending, or while no dialog shows and no script
                    // selection or action awaits. After up to 10 s it presses regardless.
                    for (int n = 0; n < 1000 && (core.nextKey() != 0 || !box.visible && stage.lastSelected == -1 && stage.lastAction == -1); n++) {
                        GameUtil.sleep(10);
                    }
                    GameUtil.sleep(60);
                    core.keyPressed(keys[i]);
                    core.keyReleased(keys[i]);
                }
            }
        };
        // A daemon, so a thread left waiting does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Runs the action while the keys answer its dialogs one by one: none may be missing or left over. */
    static void answer(GameUtil core, Runnable action, int... keys) throws InterruptedException {
        Thread answers = answer(core, keys);
        action.run();
        answers.join();
        // A key still pending means one answer found nothing waiting for it.
        org.junit.Assert.assertEquals(0, core.nextKey());
    }

    /** The pixels of one frame the core paints. */
    static int[] paint(GameUtil core) {
        Image img = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        core.paint(img.getGraphics());
        int[] rgb = new int[GameUtil.screenWidth * GameUtil.screenHeight];
        // getRGB writes rows screenWidth apart, so index i is column i % width and row i / width.
        img.getRGB(rgb, 0, GameUtil.screenWidth, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        return rgb;
    }

    /** The row of the topmost pixel of the given colour, or -1. */
    static int firstRow(int[] rgb, int colour) {
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off.
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return i / GameUtil.screenWidth;
            }
        }
        return -1;
    }
}
