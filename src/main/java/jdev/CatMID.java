package jdev;

import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    static CatMID instance;
    static boolean altBilling;
    static boolean enabled;

    protected void startApp() {
        instance = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
