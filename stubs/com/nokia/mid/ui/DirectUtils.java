/*
 * Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.DirectUtils),
 * which no registry serves. Only what MapView calls: getDirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
