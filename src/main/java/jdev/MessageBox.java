package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * The modal dialog. show, confirm and choose run on the game thread and block there, the way
 * ActionController's loops do, until a key answers; the core paints the box over the stage.
 */
final class MessageBox {
    // the speakers' faces, one frame per portrait id from this frame on
    private static final int FACES = 229;
    /**
     * One box is shared by every caller, and each getInstance call rebinds it to the stage passed
     * last, so paint and close act on that stage.
     */
    private static MessageBox instance;
    private GameStage game;
    private GameUtil core;
    byte portrait;
    String speakerName;
    boolean visible;
    private String text;
    private short[] frame;
    private String[] options;
    private int selected;

    static MessageBox getInstance(GameStage g) {
        if (instance == null) {
            instance = new MessageBox();
        }
        instance.game = g;
        instance.core = g.core;
        return instance;
    }

    // style 1 is a villager's line (the right soft key skips the rest of the talk), 2 a notice,
    // 4, 6 and 7 script texts, 5 a cut-scene page (the right soft key stays for the scene to skip)
    void show(String text, short[] frame, int style) {
        this.frame = frame;
        // Style 5 passes takeBack false, so there the right soft key returns -1 at once and skips
        // the final refresh.
        int answer = ask(text, null, style != 5);
        // Only a villager's line turns a -1 answer into game.loaded; other styles ignore the
        // answer.
        if (answer == -1 && style == 1) {
            game.loaded = true;
        }
        // Cleared after every shown text, whatever the answer.
        game.spareFlag = false;
    }

    boolean confirm(String text, int style) {
        // The options are text (1, 2) split at '/'; the first means yes, and -1 from the right
        // soft key reads as no.
        return ask(text, GameUtil.split(core.getText(1, 2), '/'), true) == 0;
    }

    int choose(String title, String[] options) {
        return ask(title, options, true);
    }

    void flush() {
        close();
        speakerName = null;
        portrait = 0;
    }

    void close() {
        visible = false;
        frame = null;
        game.dirtyFlags |= 1;
    }

    // shows the box until fire or the left soft key (the option under the cursor) or the right soft key (-1)
    private int ask(String text, String[] options, boolean takeBack) {
        this.text = text;
        this.options = options;
        selected = 0;
        visible = true;
        core.refresh();
        int answer;
        while (true) {
            // Counts the 50 ms polls; paint halves it to pick the portrait animation frame, one
            // frame each 100 ms.
            game.packedCounters[0]++;
            core.flush();
            GameUtil.sleep(50);
            int key = core.nextKey();
            // With no options selected stays 0, so a plain text answers 0.
            if (key == -6 || key == -5 || key == 53) {
                answer = selected;
                break;
            }
            if (key == -7) {
                answer = -1;
                if (!takeBack) {
                    visible = false;
                    game.dirtyFlags |= 1;
                    return answer;
                }
                break;
            }
            // Keys move the cursor only when there are options; the text alone has nothing to
            // move.
            if (key != 0 && options != null) {
                selected = GameUtil.clampIndex(selected, options.length, key, 7);
            }
            // Each poll flushes, but the box is repainted only after a key.
            if (key != 0) {
                core.refresh();
            }
        }
        visible = false;
        core.refresh();
        game.dirtyFlags |= 1;
        return answer;
    }

    void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int w = GameUtil.screenWidth;
        int lh = GameUtil.lineHeight;
        String[] lines = GameUtil.wrapText(text, w - 28, false, 0, true);
        // Example: 3 wrapped lines, 2 options and a speaker give 6 rows, h = 6 * lh + 16, and the
        // box ends 4 px above the screen's bottom.
        int rows = lines.length + (options == null ? 0 : options.length) + (speakerName == null ? 0 : 1);
        int h = rows * lh + 16;
        int top = GameUtil.screenHeight - h - 4;
        GameUtil.drawBox(g, 4, top, w - 8, h, 16771517, 16, 16, 0, 5, 3);
        int y = top + 8;
        if (frame != null) {
            core.drawSprite(g, frame, 24, top, game.packedCounters[0] / 2, -1, null, w, GameUtil.screenHeight);
        }
        if (speakerName != null) {
            // The portrait id is an offset from FACES.
            core.drawSprite(g, FACES + portrait, 14, y, null, 0, w, GameUtil.screenHeight);
            GameUtil.drawText(speakerName + ":", 18 + lh, y, g, 0x903000, 0xFFE8BD, Graphics.TOP | Graphics.LEFT);
            y += lh;
        }
        for (int i = 0; i < lines.length; i++, y += lh) {
            GameUtil.drawText(lines[i], 14, y, g, 5912108, 16771517, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; options != null && i < options.length; i++, y += lh) {
            GameUtil.drawText((i == selected ? "> " : "  ") + options[i], 20, y, g, i == selected ? 0xC03030 : 5912108,
                    16771517, Graphics.TOP | Graphics.LEFT);
        }
    }
}
