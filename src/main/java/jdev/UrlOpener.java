package jdev;

import javax.microedition.midlet.MIDlet;

final class UrlOpener implements Runnable {

    UrlOpener(Display display) {
    }

    public final void run() {
        try {
            ((MIDlet)CatMID.instance).platformRequest(SpriteDrawer.linkUrl);
        } catch (Exception e) {
        }
    }
}
