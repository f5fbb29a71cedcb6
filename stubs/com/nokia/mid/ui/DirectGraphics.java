/*
 * Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.DirectGraphics),
 * which no registry serves. Only what MapView calls: fillPolygon, which fills the
 * polygon with a translucent ARGB colour, one scan line at a time with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int dx, int[] ys, int dy, int n, int argb) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[dy + i]);
            bottom = Math.max(bottom, ys[dy + i]);
        }
        int[] row = new int[0];
        for (int y = top; y < bottom; y++) {
            // crossings of the scan line through the pixel centres, even-odd rule
            int[] cross = new int[n];
            int c = 0;
            for (int i = 0; i < n; i++) {
                int x1 = xs[dx + i], y1 = ys[dy + i];
                int x2 = xs[dx + (i + 1) % n], y2 = ys[dy + (i + 1) % n];
                if ((y1 <= y) != (y2 <= y)) {
                    cross[c++] = x1 + (int) ((long) (y - y1) * (x2 - x1) / (y2 - y1));
                }
            }
            java.util.Arrays.sort(cross, 0, c);
            for (int k = 0; k + 1 < c; k += 2) {
                int w = cross[k + 1] - cross[k];
                if (w <= 0) {
                    continue;
                }
                if (row.length < w) {
                    row = new int[w];
                }
                for (int i = 0; i < w; i++) {
                    row[i] = argb;
                }
                g.drawRGB(row, 0, w, cross[k], y, w, 1, true);
            }
        }
    }
}
