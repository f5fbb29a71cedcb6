package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the core canvas once, shows it and starts its loop. */
public class CatMID extends MIDlet {
    static CatMID instance;
    // billing settings: the alternative SMS channel, and a question before each further SMS
    static boolean altBilling;
    static boolean enabled;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            GameUtil core = new GameUtil();
            Display.getDisplay(this).setCurrent(core);
            new Thread(core).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        instance = null;
    }
}
