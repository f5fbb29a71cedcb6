/*
 * Builds the full-screen canvas and holds the resources the screens read through its static and
 * instance fields. The constructor reads texts.txt, the tables, and the rect, frame and animation
 * lists, then creates the GameStage last; it must run before any static drawing helper, which
 * reads screenWidth, font, frameImages and frameData. The run loop samples the last key about
 * every 60 ms and sends it to the title menu until running is set, then to the stage, which
 * renders into an off-screen image that paint copies to the display. Tables are Vectors of
 * alternating cell strings and parsed ints, read with readCell.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The core: the full-screen canvas, its game loop and title menu, the resources
 * (texts, tables, animation sets, frames, sheets, scenes) and the drawing and text helpers.
 */
public class GameUtil extends Canvas implements Runnable {
    // animation sets with a fixed role: the two damage fonts and the UI sheets
    static final int DAMAGE_FONT = 0, CRIT_FONT = 1, PANELS = 2, CELLS = 3, ICONS = 4, MARKERS = 5, HUD = 6;
    static final int SCENES = 64;

    static short screenWidth;
    static short screenHeight;
    static Font font;
    /**
     * The font height plus a two-pixel gap; drawLines steps down by it and stops before a line
     * would pass its bottom edge.
     */
    static int lineHeight;
    static String linkUrl;
    /**
     * The sections of texts.txt split at '~', each with one leading and one trailing newline
     * removed: section 0 holds the title menu's items, 1 the title line and the failed-restore
     * message, 3 the script words and 5 the strings.
     */
    static String[] texts;
    // UI sheets: sheet[anim] holds parts as {frame id, dx, dy} triples; a part is also a layout point
    static short[][] panelSheet;
    static short[][] cellSheet;
    static short[][] iconSheet;
    static Vector itemTable;
    static Vector goodsTable;
    short[][] markerSheet;
    short[][] sprites;
    short[][][] frames;
    int[] attributes;
    Vector critFont;
    Vector damageFont;
    Vector unitTable;
    Vector skillDefs;
    Vector bonusDefs;
    Vector chapterTable;
    byte[] states = new byte[16];
    byte[] timers = new byte[16];
    byte[] counters = new byte[16];
    Purchase loader;
    boolean locked;
    /**
     * 1 on the title and 4 while running, as setRunning sets it; showScreen may also set it.
     */
    int mode = 1;
    boolean autoSkip;
    int[] script;
    String[] strings;
    int nextScreen;
    Object combatScreen;
    Object menuScreen;

    GameStage stage;
    private Hashtable images = new Hashtable();
    // per frame id: image, source x, y, width, height, anchor x, y
    private static Image[] frameImages;
    private static short[] frameData;
    private int[] frameInfo;
    private int[] rects;
    private Image screen;
    /**
     * key, held and presses are written by the event thread in keyPressed and keyReleased and read
     * by the run loop, which clears key after one frame unless the key is still held or was
     * pressed again.
     */
    private int key;
    private boolean held;
    private int presses;
    private boolean running;
    private int menuIndex;

    GameUtil() {
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2;
        // getAppProperty gives the MIDlet's MIDlet-Info-URL attribute; with no MIDlet instance the
        // link stays null.
        linkUrl = CatMID.instance == null ? null : CatMID.instance.getAppProperty("MIDlet-Info-URL");
        texts = split(readText("texts"), '~');
        for (int i = 0; i < texts.length; i++) {
            // Example: a section written as "\nA\nB\n" between two '~' marks becomes "A\nB".
            texts[i] = texts[i].substring(texts[i].startsWith("\n") ? 1 : 0, texts[i].length() - (texts[i].endsWith("\n") ? 1 : 0));
        }
        // parseWords gives null for a blank section, so script is null when section 3 is empty.
        script = parseWords(texts[3]);
        strings = split(texts[5], '\n');
        unitTable = loadTable("units");
        skillDefs = loadTable("skills");
        bonusDefs = loadTable("bonus");
        itemTable = loadTable("items");
        goodsTable = loadTable("goods");
        chapterTable = loadTable("quests");
        String[] lines = split(readText("rects"), '\n');
        // Index 0 stays 0 and line i is stored at i + 1, so getFrameRect(0) returns 0.
        rects = new int[lines.length + 1];
        for (int i = 0; i < lines.length; i++) {
            int[] r = parseRow(lines[i], ',');
            // Each of the four values is offset by 128, masked to a byte and packed high to low;
            // for "-2,0,10,5" the bytes are 126, 128, 138, 133, giving 0x7E808A85.
            rects[i + 1] = (r[0] + 128 & 255) << 24 | (r[1] + 128 & 255) << 16 | (r[2] + 128 & 255) << 8 | (r[3] + 128 & 255);
        }
        lines = split(readText("frames"), '\n');
        frameImages = new Image[lines.length];
        frameData = new short[lines.length * 6];
        frameInfo = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] cells = split(lines[i], ',');
            frameImages[i] = image(cells[0]);
            // Cell 0 is the image name, which parseInt turns into 0, so r[k + 1] lines up with
            // cells 1 to 6; each line needs at least ten cells for the reads of r[7] to r[9].
            int[] r = parseRow(lines[i], ',');
            for (int k = 0; k < 6; k++) {
                frameData[i * 6 + k] = (short) r[k + 1];
            }
            // Frames whose cells 7 to 9 are all zero get -1; otherwise, for example, 1, 2, 3 pack
            // as 1 << 26 | 2 << 13 | 3 = 67125251.
            frameInfo[i] = r[7] == 0 && r[8] == 0 && r[9] == 0 ? -1 : r[7] << 26 | r[8] << 13 | r[9];
        }
        lines = split(readText("anims"), '\n');
        frames = new short[lines.length][][];
        attributes = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] cells = split(lines[i], ',');
            attributes[i] = parseInt(cells[0]);
            if (cells.length > 1) {
                // Each comma cell after the first is a space-separated list of frame ids; a line
                // with only its first cell leaves frames[i] null.
                frames[i] = new short[cells.length - 1][];
                for (int k = 1; k < cells.length; k++) {
                    int[] ids = parseRow(cells[k], ' ');
                    frames[i][k - 1] = new short[ids.length];
                    for (int n = 0; n < ids.length; n++) {
                        frames[i][k - 1][n] = (short) ids[n];
                    }
                }
            }
        }
        // Animations 0 and 1 must each have at least two lists: the glyph frames for the digits 0
        // to 9, and the vertical rise per frame that the Vector form of drawText reads.
        damageFont = new Vector();
        damageFont.addElement(frames[DAMAGE_FONT][0]);
        damageFont.addElement(frames[DAMAGE_FONT][1]);
        critFont = new Vector();
        critFont.addElement(frames[CRIT_FONT][0]);
        critFont.addElement(frames[CRIT_FONT][1]);
        panelSheet = frames[PANELS];
        cellSheet = frames[CELLS];
        iconSheet = frames[ICONS];
        markerSheet = frames[MARKERS];
        sprites = frames[HUD];
        // Created last, once every table, frame and sheet is in place.
        stage = new GameStage(this, SCENES);
    }

    protected void keyPressed(int code) {
        key = code;
        held = true;
        // Counting presses lets a tap released before the loop samples it still survive one frame.
        presses++;
    }

    protected void keyReleased(int code) {
        held = false;
    }

    protected void paint(Graphics g) {
        if (!running) {
            paintTitle(g);
        } else {
            // The off-screen image is created on the first running paint and reused after that.
            if (screen == null) {
                screen = Image.createImage(screenWidth, screenHeight);
            }
            stage.render(screen.getGraphics());
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Painted last in both views, so the message box lies over the title or the stage.
        MessageBox.getInstance(stage).paint(g);
    }

    private void paintTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String[] title = split(texts[1], '\n');
        drawText(title[0], screenWidth / 2, screenHeight / 4, g, 0xFFE8BD, 0x5A362C, Graphics.TOP | Graphics.HCENTER);
        String[] items = split(texts[0], '\n');
        for (int i = 0; i < items.length; i++) {
            int y = screenHeight / 2 + i * (lineHeight + 8);
            drawText(items[i], screenWidth / 2, y, g, i == menuIndex ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
            if (i == menuIndex) {
                g.setColor(0xFFFF00);
                g.drawString(">", screenWidth / 2 - font.stringWidth(items[i]) / 2 - 12, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void run() {
        // The loop ends once CatMID.instance becomes null, which destroyApp and the title's exit
        // item both do.
        while (CatMID.instance != null) {
            long start = System.currentTimeMillis();
            int k = key;
            int pressed = presses;
            if (running) {
                // State 4 is play and 14 the in-game menu, as BaseScreen.back and cancel set them;
                // the right soft key during play opens the menu and is swallowed, so the stage
                // gets key 0 this frame.
                if (k == -7 && stage.statValue(0, 0, false) == 4) {
                    stage.statValue(0, 14, true);
                    // Clearing key keeps the same press from being read again on the next frame.
                    refresh();
                    k = 0;
                }
                if (stage.update(k)) {
                    // the stage has stopped (a death not revived, a scene that failed to load): back to the title
                    returnToMenu();
                }
            } else if (k != 0) {
                // The title only redraws after a key, since nothing else repaints it while not
                // running.
                titleKey(k);
                refresh();
                repaint();
            }
            // a tapped key lives one frame, unless it was pressed again meanwhile
            if (!held && presses == pressed) {
                key = 0;
            }
            // A frame that took 45 ms sleeps 15; one that took 80 ms still sleeps the 1 ms minimum
            // of sleep.
            sleep((int) (60 - (System.currentTimeMillis() - start)));
        }
    }

    private void titleKey(int k) {
        String[] items = split(texts[0], '\n');
        switch (k) {
            case -1:
            case 50:
            case -2:
            case 56:
                // Mode 6 is up and down with wrap: with three items, up from index 0 gives (-1 +
                // 3) % 3 = 2.
                menuIndex = clampIndex(menuIndex, items.length, k, 6);
                break;
            case -5:
            case -6:
            case 53:
                if (menuIndex == 0) {
                    stage.startGame();
                } else if (menuIndex == 1) {
                    if (!stage.startGame() || !new Purchase(stage).restore()) {
                        returnToMenu();
                        MessageBox.getInstance(stage).show(split(texts[1], '\n')[1], null, 2);
                    }
                } else if (menuIndex == 2) {
                    new Thread(new UrlOpener(this)).start();
                } else {
                    // Nulling the instance after notifyDestroyed is what stops the run loop.
                    CatMID.instance.notifyDestroyed();
                    CatMID.instance = null;
                }
                break;
        }
    }

    // ---- resources ----

    private static String readText(String name) {
        try {
            // Reads "/name.txt" from the JAR as UTF-8; returns null when the resource is absent or
            // reading fails, and drops one trailing newline.
            InputStream in = GameUtil.class.getResourceAsStream("/" + name + ".txt");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        } catch (IOException e) {
            return null;
        }
    }

    private Image image(String name) {
        // Images are cached by name, so frames that share a sheet load it once; a read failure
        // becomes a RuntimeException carrying the name.
        Image img = (Image) images.get(name);
        if (img == null) {
            try {
                InputStream in = GameUtil.class.getResourceAsStream("/img/" + name + ".png");
                img = Image.createImage(in);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(name);
            }
            images.put(name, img);
        }
        return img;
    }

    private static int parseInt(String s) {
        try {
            s = s.trim();
            // Hex with a "0x" prefix goes through Long so values up to 0xFFFFFFFF fit, then the
            // cast wraps them: "0xFFFFFFFF" gives -1. Any cell that fails to parse, such as a name
            // or an empty cell, gives 0.
            return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int[] parseRow(String line, char sep) {
        // One int per cell, so positions match the cells split from the same line.
        String[] cells = split(line.trim(), sep);
        int[] r = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            r[i] = parseInt(cells[i]);
        }
        return r;
    }

    private static int[] parseWords(String line) {
        return line.trim().length() == 0 ? null : parseRow(line, ' ');
    }

    // a table is {header cells, header values, then cells and values of each row}
    private static Vector loadTable(String name) {
        String[] lines = split(readText(name), '\n');
        Vector table = new Vector();
        for (int i = 0; i < lines.length; i++) {
            table.addElement(split(lines[i], ','));
            table.addElement(parseRow(lines[i], ','));
        }
        return table;
    }

    static int readCell(Vector table, int row, int col, int sub, String[] out, boolean flag) {
        // Row r sits at Vector index (r + 1) * 2, past the header pair: row 0 has its cells at 2
        // and values at 3, which is why callers count size() / 2 - 1 rows. A negative or missing
        // row, or a column past the row's end, yields "" in out and 0.
        int index = (row + 1) * 2;
        String[] cells = row < 0 || index >= table.size() ? new String[0] : (String[]) table.elementAt(index);
        if (out != null) {
            out[0] = col < cells.length ? cells[col] : "";
        }
        return col < cells.length ? ((int[]) table.elementAt(index + 1))[col] : 0;
    }

    /**
     * Loads scene sceneId into the stage: its header (map parameters, field masks, the two
     * set lists, tile flags, the legend of map characters), its map rows and its scripts.
     */
    boolean loadScene(int sceneId, GameStage stage, boolean flag) {
        // Returns false when the scene file is missing, leaving the stage's fields as they were.
        String text = readText("s" + sceneId);
        if (text == null) {
            return false;
        }
        // Section 0 is the header, 1 the map, and each later one a script.
        String[] sections = split(text, '~');
        String[] head = split(sections[0].trim(), '\n');
        int[] p = parseRow(head[0], ',');
        stage.mapParams = new byte[p.length];
        for (int i = 0; i < p.length; i++) {
            stage.mapParams[i] = (byte) p[i];
        }
        stage.fieldMasks = parseRow(head[1], ',');
        for (int i = 0; i < 2; i++) {
            p = parseRow(head[2 + i], ',');
            stage.tileSetIds[i] = new short[p.length];
            for (int k = 0; k < p.length; k++) {
                stage.tileSetIds[i][k] = (short) p[k];
            }
        }
        p = parseRow(head[4], ',');
        stage.tileFlags = new short[p.length];
        for (int i = 0; i < p.length; i++) {
            stage.tileFlags[i] = (short) p[i];
        }
        Hashtable legend = new Hashtable();
        for (int i = 5; i < head.length; i++) {
            p = parseRow(head[i].substring(2), ',');
            // mapParams[1] to [4] are the shift amounts for the four legend values, so each map
            // character stands for one packed int; legend lines read as one character, one
            // separator, then four numbers.
            legend.put(head[i].substring(0, 1), new Integer(p[0] << stage.mapParams[1] | p[1] << stage.mapParams[2]
                    | p[2] << stage.mapParams[3] | p[3] << stage.mapParams[4]));
        }
        String[] rows = split(sections[1].trim(), '\n');
        // Every row is read to the width of the first row, so all rows must be at least that long;
        // characters not in the legend become 0.
        stage.tileMap = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[0].length(); x++) {
                Integer cell = (Integer) legend.get(rows[y].substring(x, x + 1));
                stage.tileMap[y][x] = cell == null ? 0 : cell.intValue();
            }
        }
        // Map size in pixels from the tile size in mapParams[10] and [11]: 20 columns of 16 pixels
        // give 320; viewport[10] and [11] keep the size in tiles.
        stage.viewport[8] = (short) (rows[0].length() * stage.mapParams[10]);
        stage.viewport[9] = (short) (rows.length * stage.mapParams[11]);
        stage.viewport[10] = (short) rows[0].length();
        stage.viewport[11] = (short) rows.length;
        int n = sections.length - 2;
        stage.rewardTable = new int[n][];
        stage.messages = new String[n][];
        for (int i = 0; i < n; i++) {
            // The first character of each script section, the one after '~', is dropped; its first
            // line gives the reward words (null when blank), and each further line is a message
            // with '|' turned into a newline.
            String[] lines = split(sections[i + 2].substring(1), '\n');
            stage.rewardTable[i] = parseWords(lines[0]);
            stage.messages[i] = new String[lines.length - 1];
            for (int k = 1; k < lines.length; k++) {
                stage.messages[i][k - 1] = lines[k].replace('|', '\n');
            }
        }
        return true;
    }

    // ---- text ----

    static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        // Each separator ends a field, so empty fields are kept: "a,,b" gives {"a", "", "b"}, a
        // trailing separator adds a final "", and "" gives {""}.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                parts.addElement(s.substring(from, i));
                from = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    // breaks each line of text, one character at a time, where it grows wider than maxWidthPx
    static String[] wrapText(String text, int maxWidthPx, boolean b1, int i, boolean b2) {
        Vector out = new Vector();
        String[] lines = split(text, '\n');
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            int from = 0;
            for (int k = 1; k <= line.length(); k++) {
                // The width test includes the character at k, so the line is cut before it; every
                // emitted piece has at least one character, even one wider than maxWidthPx.
                if (k == line.length() || font.substringWidth(line, from, k + 1 - from) > maxWidthPx) {
                    out.addElement(line.substring(from, k));
                    from = k;
                }
            }
            // Empty lines are kept as empty entries so blank lines still take up space.
            if (line.length() == 0) {
                out.addElement(line);
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    static String lineAt(String text, int index) {
        String[] lines = split(text, '\n');
        // An index past the last line gives "".
        return index < lines.length ? lines[index] : "";
    }

    String getText(int textId, int line) {
        // Line -1 returns the whole section; any other line must exist.
        return line < 0 ? texts[textId] : split(texts[textId], '\n')[line];
    }

    // text in color with a one-pixel outline around it
    static void drawText(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // cut-scene text over an outline: style 3 subtitles brighten with glow, style 1 the plain label
    static void drawText(String s, int x, int y, Graphics g, int outlineColor, int style, int anchor, boolean flag, int glow) {
        // Grey level for style 3: glow 0 gives 95, 10 gives 175, and 20 or more gives 255; other
        // styles draw white.
        int level = style == 3 ? 95 + 8 * Math.min(glow, 20) : 255;
        drawText(s, x, y, g, level << 16 | level << 8 | level, outlineColor, anchor);
    }

    void drawText(Graphics g, Vector font, int x, int y, int frame, String digits, short[] clip) {
        short[] glyphs = (short[]) font.elementAt(0);
        short[] rise = (short[]) font.elementAt(1);
        // Every digit advances by the width of glyph 0's frame, and the string is centred on x:
        // three digits with an advance of 8 start 12 pixels left.
        int advance = frameData[glyphs[0] * 6 + 2];
        x -= digits.length() * advance / 2;
        // The rise index is clamped into the rise list, so frames past its end keep the last rise.
        y += rise[Math.max(0, Math.min(frame, rise.length - 1))];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            // Characters that are not digits draw nothing but still take one advance.
            if (d >= 0 && d < glyphs.length) {
                drawSprite(g, glyphs[d], x + i * advance, y, clip, 0, screenWidth, screenHeight);
            }
        }
    }

    // digits and signs from an iconSheet animation: 0-9, then / @ + x -
    void drawBitmapText(Graphics g, int x, int y, String text, boolean flag, short[] clip, int fontAnim, int advance) {
        for (int i = 0; i < text.length(); i++) {
            // The glyph is the character's position in this string, so '/' is glyph 10; other
            // characters leave a gap of one advance.
            int glyph = "0123456789/@+x-".indexOf(text.charAt(i));
            if (glyph >= 0) {
                drawSprite(g, iconSheet, x + i * advance, y, fontAnim, glyph, clip);
            }
        }
    }

    // ---- sprites ----

    int getFrameInfo(int frameRef) {
        // -1 for a frame outside the list or one whose info cells were all zero.
        return frameRef < 0 || frameRef >= frameInfo.length ? -1 : frameInfo[frameRef];
    }

    int getFrameRect(int rectIndex) {
        // 0 for an index past the end of rects.
        return rectIndex < rects.length ? rects[rectIndex] : 0;
    }

    void frameBounds(int x, int y, int frameRef, short[] out, int transform) {
        // The corners {left, top, right, bottom} of the frame drawn with its anchor at (x, y), in
        // the form intersects compares: a 16 by 16 frame anchored at (8, 16) drawn at (100, 100)
        // gives {92, 84, 108, 100}.
        int f = frameRef * 6;
        out[0] = (short) (x - frameData[f + 4]);
        out[1] = (short) (y - frameData[f + 5]);
        out[2] = (short) (out[0] + frameData[f + 2]);
        out[3] = (short) (out[1] + frameData[f + 3]);
    }

    // one frame with its anchor at (x, y), inside clip {l, t, r, b}, else inside (0, 0, w, h); the clip is
    // (0, 0, w, h) afterwards, as the screens expect after they clip their map or text boxes
    void drawSprite(Graphics g, int frameRef, int x, int y, short[] clip, int transform, int w, int h) {
        drawPart(g, frameRef, x, y, clip, w, h);
    }

    private static void drawPart(Graphics g, int frameRef, int x, int y, short[] clip, int w, int h) {
        // Frames outside the list are skipped without drawing.
        if (frameRef < 0 || frameRef >= frameImages.length) {
            return;
        }
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        } else {
            g.setClip(0, 0, w, h);
        }
        int f = frameRef * 6;
        g.drawRegion(frameImages[frameRef], frameData[f], frameData[f + 1], frameData[f + 2], frameData[f + 3], 0,
                x - frameData[f + 4], y - frameData[f + 5], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, w, h);
    }

    void drawSprite(Graphics g, short[] anim, int x, int y, int frameIndex, int transform, short[] clip, int w, int h) {
        if (anim != null && anim.length > 0) {
            // The frame index wraps around the animation, with negatives taken as 0: index 5 of
            // three frames draws frame 2.
            drawSprite(g, anim[Math.max(0, frameIndex) % anim.length], x, y, clip, 0, w, h);
        }
    }

    static int frameIndex(int tick, int lastFrame) {
        // Loops the tick over frames 0 to lastFrame: tick 7 with lastFrame 2 gives 1.
        return tick % (lastFrame + 1);
    }

    // part frame of a sheet animation at its offset from (x, y); frame -1 draws every part
    static void drawSprite(Graphics g, short[][] sheet, int x, int y, int anim, int frame, short[] clip) {
        if (sheet == null || anim < 0 || anim >= sheet.length) {
            return;
        }
        short[] parts = sheet[anim];
        // With frame -1 the loop visits every triple; otherwise it starts at frame * 3 and the i
        // == frame * 3 test stops it after that part. A frame past the parts list draws nothing.
        for (int i = frame < 0 ? 0 : frame * 3; i + 2 < parts.length && (frame < 0 || i == frame * 3); i += 3) {
            drawPart(g, parts[i], x + parts[i + 1], y + parts[i + 2], clip, screenWidth, screenHeight);
        }
    }

    /**
     * The offset of part point of the animation, added to the origin; a new array is made when out
     * is null.
     */
    static short[] layoutPoint(short[] out, short[][] sheet, int originX, int originY, int anim, int point) {
        if (out == null) {
            out = new short[2];
        }
        short[] parts = sheet[anim];
        out[0] = (short) (originX + parts[point * 3 + 1]);
        out[1] = (short) (originY + parts[point * 3 + 2]);
        return out;
    }

    // a menu panel: fill, then a border of two lines
    static void drawBox(Graphics g, int x, int y, int w, int h, int fillRgb, int a, int b, int c, int d, int e) {
        g.setColor(fillRgb);
        g.fillRect(x, y, w, h);
        g.setColor(0x5A362C);
        // The outer border is the dark colour and the inner one, inset two pixels, the lighter
        // colour.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xD09568);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static boolean intersects(short[] a, short[] b) {
        // Rectangles are {left, top, right, bottom} with exclusive right and bottom edges, so
        // boxes that only touch, a's right equal to b's left, do not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // key step through count entries: mode bit 1 left/right, bit 2 up/down, bit 4 wraps around
    static int clampIndex(int current, int count, int keyCode, int mode) {
        int step = 0;
        if ((mode & 1) != 0 && (keyCode == -3 || keyCode == 52)) {
            step = -1;
        } else if ((mode & 1) != 0 && (keyCode == -4 || keyCode == 54)) {
            step = 1;
        } else if ((mode & 2) != 0 && (keyCode == -1 || keyCode == 50)) {
            step = -1;
        } else if ((mode & 2) != 0 && (keyCode == -2 || keyCode == 56)) {
            step = 1;
        }
        current += step;
        if ((mode & 4) != 0) {
            return (current + count) % count;
        }
        // Without wrap the index stops at the ends: index 4 of 5 with down stays 4.
        return current < 0 ? 0 : current >= count ? count - 1 : current;
    }

    // ---- save helpers ----

    static Object readArray(DataInputStream in, int n, int type) throws IOException {
        // A length of -1 stands for null, as writeArray writes it; type 1 reads ints, any other
        // type shorts.
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (type == 1) {
            int[] a = new int[length];
            for (int i = 0; i < length; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        short[] a = new short[length];
        for (int i = 0; i < length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (array == null) {
            out.writeInt(-1);
        } else if (type == 1) {
            int[] a = (int[]) array;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else {
            short[] a = (short[]) array;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
    }

    // ---- loop and keys ----

    static void sleep(int ms) {
        try {
            Thread.sleep(Math.max(ms, 1));
        } catch (InterruptedException e) {
        }
    }

    void flush() {
        repaint();
        // serviceRepaints waits until the pending paint has run, so the frame is on screen when
        // flush returns.
        serviceRepaints();
    }

    void refresh() {
        // Clears the pending key so the press just handled is not read again.
        key = 0;
    }

    void tick() {
        refresh();
    }

    int nextKey() {
        return key;
    }

    void setRunning(boolean on) {
        running = on;
        mode = on ? 4 : 1;
    }

    void setSelection(int slot, int id) {
    }

    void leaveStage(GameStage stage) {
        stage.idle = true;
    }

    void returnToMenu() {
        setRunning(false);
        stage.idle = true;
        menuIndex = 0;
        // The repaint is needed because the title loop only redraws after a key.
        repaint();
    }

    void showScreen(int id, Object res, boolean load) {
        if (load) {
            mode = id;
        }
    }
}
