/*
 * Runnable that asks the platform to open GameUtil.linkUrl through the running MIDlet, ignoring
 * exceptions.
 */
package jdev;

import javax.microedition.midlet.MIDlet;

final class UrlOpener implements Runnable {

    UrlOpener(GameUtil display) {
    }

    public final void run() {
        try {
            ((MIDlet)CatMID.instance).platformRequest(GameUtil.linkUrl);
        } catch (Exception e) {
        }
    }
}
