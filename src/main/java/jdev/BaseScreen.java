package jdev;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
    static byte current = -1;
    static byte transition;
    GameStage game;
    GameUtil config;
    byte[] layout;
    short itemCount;
    short selected;
    byte quantity;
    byte subMode;
    byte[][] items;
    byte pendingAction;
    byte mode;

    BaseScreen(GameStage g) {
        game = g;
        transition = current;
        layout = new byte[3];
    }

    // the panel sprite of screen frame, centred on the screen
    void drawHeader(Graphics g, int frame, int sub) {
        GameUtil.drawSprite(g, GameUtil.frameImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, frame, -1, null);
    }

    // soft-key labels at x and screenWidth - x: type 3 OK and back, 2 back only
    void drawButton(Graphics g, int x, int y, int type) {
        int left = Math.min(x, GameUtil.screenWidth - x);
        String[] labels = GameUtil.split(config.getText(1, 2), '/');
        if (type == 3) {
            GameUtil.drawText(labels[0], left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.LEFT);
        }
        GameUtil.drawText(labels[1], GameUtil.screenWidth - left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.RIGHT);
    }

    // the distance between two layout points of the panel sprites
    int layout(int frameA, int anchorA, int frameB, int anchorB, boolean vertical) {
        short[] a = GameUtil.layoutBox(null, GameUtil.frameImage, 0, 0, frameA, anchorA);
        short[] b = GameUtil.layoutBox(null, GameUtil.frameImage, 0, 0, frameB, anchorB);
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    // leaves the overlay and goes back to play
    void back() {
        game.overlays.removeAllElements();
        game.overlays.trimToSize();
        current = -1;
        game.statValue(0, 4, true);
        game.drawn = false;
        game.dirtyFlags = 127;
        config.refresh();
    }

    // grid cursor over cells 0..lastIndex in rows of cols: left and right step a cell, up and down a row,
    // each wrapping around (up from the first row to the last row that has the column)
    int moveCursor(int sel, int rowCount, int cols, int lastIndex, int key) {
        switch (key) {
            case -3:
            case 52:
                return sel > 0 ? sel - 1 : lastIndex;
            case -4:
            case 54:
                return sel < lastIndex ? sel + 1 : 0;
            case -1:
            case 50:
                sel -= cols;
                if (sel < 0) {
                    sel += rowCount * cols;
                    while (sel > lastIndex) {
                        sel -= cols;
                    }
                }
                return sel;
            case -2:
            case 56:
                sel += cols;
                return sel > lastIndex ? sel % cols : sel;
        }
        return sel;
    }

    // puts on (sign 1) or takes off (-1) the bonuses of equipment row itemId in the slot of its type
    // (types 1 and 2 the weapon, slot 0; types 3..7 slots 1..5)
    void adjustSlot(int itemId, int slotType, int sign) {
        addBonus(itemId, slotType < 3 ? 0 : slotType - 2, sign);
    }

    // the gems in the holes of an equipped slot, each with the bonuses of its row (the enchant in slot[4]
    // acts in the fight itself)
    void setSlot(byte[] slot, int sign, int slotIndex) {
        for (int i = 5; i < 8; i++) {
            if (slot[i] > 0) {
                addBonus(slot[i] + game.player.itemIdBaseAlt + 6 - 1, slotIndex, sign);
            }
        }
    }

    // an item row's bonuses as Unit.loadFromTemplate counts a worn piece: defence, the weapon's attack,
    // the stats of its stat mask (the first also max HP) and, in slots 0 and 5, the effects of its effect mask
    private void addBonus(int row, int slot, int sign) {
        PlayerState p = game.player;
        p.attributes[12] += sign * (byte) GameUtil.readCell(GameUtil.textTable, row, 7, 0, null, false);
        if (slot == 0) {
            p.attributes[21] += sign * (short) GameUtil.readCell(GameUtil.textTable, row, 6, 0, null, false);
        }
        byte mask = (byte) GameUtil.readCell(GameUtil.textTable, row, 2, 0, null, false);
        int column = 3;
        for (int bit = 0; bit < 5; bit++) {
            if ((mask >> bit & 1) == 1) {
                int value = sign * (byte) GameUtil.readCell(GameUtil.textTable, row, column++, 0, null, false);
                p.attributes[bit + 5] += value;
                if (bit == 0) {
                    p.hp[1] += value;
                }
            }
        }
        byte effects = (byte) GameUtil.readCell(GameUtil.textTable, row, 8, 0, null, false);
        if (effects > 0 && (slot == 0 || slot == 5)) {
            column = 9;
            for (int bit = 0; bit < 8; bit++) {
                if ((effects >> bit & 1) == 1) {
                    p.effectTimers[bit] += sign * (byte) GameUtil.readCell(GameUtil.textTable, row, column++, 0, null, false);
                }
            }
        }
    }

    // ---- the in-game menu's screens: a list in the panel, an info box, a page of text ----

    // the panel, the rows that keep the cursor in view (above the info box when boxed), the cursor, arrows
    // when rows are out of view and the soft keys; returns the info box's corners {left, top, right, bottom}
    short[] drawList(Graphics g, String[] rows, boolean boxed) {
        int w = GameUtil.screenWidth;
        int h = GameUtil.screenHeight;
        drawHeader(g, transition, 0);
        short[] top = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 2);
        short[] end = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 3);
        GameUtil.drawFrame(g, top[0], top[1], w - (top[0] << 1), end[1] - top[1], 16771517, 16, 16, 0, 5, 3);
        short[] box = null;
        int bottom = end[1];
        if (boxed) {
            short[] a = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 4);
            short[] b = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 5);
            GameUtil.drawFrame(g, a[0], a[1], b[0] - a[0], b[1] - a[1], 16771517, 16, 16, 0, 5, 3);
            box = new short[]{a[0], a[1], b[0], b[1]};
            bottom = a[1];
        }
        int shown = (bottom - top[1] - 8) / 26;
        int first = selected - shown + 1;
        if (first < 0) {
            first = 0;
        }
        int y = top[1] + 8;
        for (int i = first; i < first + shown && i < rows.length; i++) {
            GameUtil.drawSprite(g, GameUtil.frameImage, w / 2, y, 9, -1, null);
            GameUtil.drawText(rows[i], w / 2 - GameUtil.font.stringWidth(rows[i]) / 2, y + 3, g, 5912108, 13669736, 20);
            if (i == selected) {
                int bounce = game.packedCounters[0] / 2 % 3 + 1;
                GameUtil.drawSprite(g, GameUtil.iconSprite, w / 2 + 40 + bounce, y + 12 + bounce, 5, 2, null);
            }
            y += 26;
        }
        if (first > 0) {
            GameUtil.drawSprite(g, GameUtil.cellBuffer, w / 2 - 4, top[1] - 2, 4, 2, null);
        }
        if (first + shown < rows.length) {
            GameUtil.drawSprite(g, GameUtil.cellBuffer, w / 2 - 4, bottom - 10, 4, 3, null);
        }
        short[] key = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 1);
        drawButton(g, w - key[0], key[1], 3);
        return box;
    }

    // text broken into the lines that fit between x0 and x1, drawn from y down to y1
    void drawLines(Graphics g, String text, int x0, int y, int x1, int y1) {
        String[] lines = GameUtil.wrapText(text, x1 - x0 - 10, false, 0, true);
        for (int i = 0; i < lines.length && y + GameUtil.lineHeight <= y1; i++) {
            GameUtil.drawText(lines[i], x0 + 5, y, g, 5912108, 13669736, 20);
            y += GameUtil.lineHeight;
        }
    }

    // the panel with a page of text, '|' breaking its lines, and the soft keys
    void drawPage(Graphics g, String text, int keys) {
        int w = GameUtil.screenWidth;
        int h = GameUtil.screenHeight;
        drawHeader(g, transition, 0);
        short[] top = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 2);
        short[] end = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 3);
        GameUtil.drawFrame(g, top[0], top[1], w - (top[0] << 1), end[1] - top[1], 16771517, 16, 16, 0, 5, 3);
        drawLines(g, text.replace('|', '\n'), top[0] + 4, top[1] + 10, end[0] - 4, end[1] - 8);
        short[] key = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, h / 2, transition, 1);
        drawButton(g, w - key[0], key[1], keys);
    }

    // back to the in-game menu (state 14), which GameStage opens on the next frame
    void toMenu() {
        game.statValue(0, 14, true);
        game.overlays.removeAllElements();
        game.overlays.trimToSize();
        game.drawn = true;
        config.refresh();
    }

    // ---- shop and crafting lists ----

    void setMode(int list) {
    }

    boolean tryPurchase(byte[] item, int count) {
        return false;
    }

    void adjustStock(int id, int kind, int delta, int variant) {
    }

    int getPrice(byte[] item, int kind) {
        return 0;
    }

    byte getSlotCount(int itemId, int holes) {
        return 0;
    }

    byte[][] getRecipe(int itemId, int variant) {
        return null;
    }
}
