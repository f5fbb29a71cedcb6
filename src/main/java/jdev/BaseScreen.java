package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the overlay screens. The static current must hold the new screen's id before the
 * constructor runs: it becomes transition, the panel animation that point() and drawPage draw
 * from.
 */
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
        config = g.core;
        // transition is static, so the screen built last sets the panel animation for every
        // screen.
        transition = current;
        layout = new byte[3];
    }

    // the panel sprite of screen frame, centred on the screen
    void drawHeader(Graphics g, int frame, int sub) {
        GameUtil.drawSprite(g, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, frame, -1, null);
    }

    // soft-key labels at x and screenWidth - x: type 3 OK and back, 2 back only
    void drawSoftKeys(Graphics g, int x, int y, int type) {
        // Mirrors x, so the labels sit at the same inset from both edges whichever side x was
        // measured from. With width 240 and x 200, the left label starts at 40 and the right one
        // ends at 200.
        int left = Math.min(x, GameUtil.screenWidth - x);
        // The text must split on '/' into at least two parts, or labels[1] throws.
        String[] labels = GameUtil.split(config.getText(1, 2), '/');
        if (type == 3) {
            GameUtil.drawText(labels[0], left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.LEFT);
        }
        GameUtil.drawText(labels[1], GameUtil.screenWidth - left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.RIGHT);
    }

    // the distance between two layout points of the panel sprites
    int pointDistance(int frameA, int anchorA, int frameB, int anchorB, boolean vertical) {
        short[] a = GameUtil.layoutPoint(null, GameUtil.panelSheet, 0, 0, frameA, anchorA);
        short[] b = GameUtil.layoutPoint(null, GameUtil.panelSheet, 0, 0, frameB, anchorB);
        // Both points use origin 0, so only their offsets count. The result is positive when B
        // lies right of or below A.
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    // leaves the overlay and goes back to play
    void back() {
        game.overlays.removeAllElements();
        // trimToSize also releases the emptied Vector's storage.
        game.overlays.trimToSize();
        current = -1;
        game.statValue(0, 4, true);
        game.drawn = false;
        // Sets all seven low dirty bits, where update() sets only bit 0.
        game.dirtyFlags = 127;
        // Drops the key that closed the overlay, so play does not act on it on the next frame.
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
                // Example with 3 columns, 3 rows and lastIndex 7: up from 2 gives -1, +9 gives 8,
                // and 8 > 7 gives 5. The wrap needs rowCount * cols > lastIndex.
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
                // Down from 7 gives 10, which lands back in the top row at 10 % 3 = 1.
                return sel > lastIndex ? sel % cols : sel;
        }
        return sel;
    }

    // puts on (sign 1) or takes off (-1) the bonuses of equipment row itemId in the slot of its type
    // (types 1 and 2 the weapon, slot 0; types 3..7 slots 1..5)
    void applyItemBonus(int itemId, int slotType, int sign) {
        // Type 2 goes to slot 0 and type 5 to slot 3.
        addBonus(itemId, slotType < 3 ? 0 : slotType - 2, sign);
    }

    // the gems in the holes of an equipped slot, each with the bonuses of its row (the enchant in slot[4]
    // acts in the fight itself)
    void applyGemBonus(byte[] slot, int sign, int slotIndex) {
        // Holes are slot[5..7], and 0 means empty. Gem g uses row itemIdBaseAlt + 6 + g - 1, so
        // gem 1 is row itemIdBaseAlt + 6.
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
        // The byte cast makes table values signed. Sign 1 adds and -1 subtracts the same amounts,
        // so taking a piece off undoes putting it on.
        p.attributes[12] += sign * (byte) GameUtil.readCell(GameUtil.itemTable, row, 7, 0, null, false);
        if (slot == 0) {
            p.attributes[21] += sign * (short) GameUtil.readCell(GameUtil.itemTable, row, 6, 0, null, false);
        }
        byte mask = (byte) GameUtil.readCell(GameUtil.itemTable, row, 2, 0, null, false);
        // Values are packed: each set mask bit takes the next column from 3 onward. Mask 0b00101
        // reads bit 0 from column 3 and bit 2 from column 4.
        int column = 3;
        for (int bit = 0; bit < 5; bit++) {
            if ((mask >> bit & 1) == 1) {
                int value = sign * (byte) GameUtil.readCell(GameUtil.itemTable, row, column++, 0, null, false);
                p.attributes[bit + 5] += value;
                if (bit == 0) {
                    p.hp[1] += value;
                }
            }
        }
        byte effects = (byte) GameUtil.readCell(GameUtil.itemTable, row, 8, 0, null, false);
        if (effects > 0 && (slot == 0 || slot == 5)) {
            // Effect values are packed the same way, one column per set bit from column 9.
            column = 9;
            for (int bit = 0; bit < 8; bit++) {
                if ((effects >> bit & 1) == 1) {
                    p.effectTimers[bit] += sign * (byte) GameUtil.readCell(GameUtil.itemTable, row, column++, 0, null, false);
                }
            }
        }
    }

    // ---- the in-game menu's screens: a list in the panel, an info box, a page of text ----

    // layout point n of the screen's panel sprite, centred on the screen
    short[] point(int n) {
        return GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, n);
    }

    // the panel and the soft keys (drawSoftKeys's type) as an empty page, the rows that keep the cursor in
    // view (above the info box when boxed), the cursor and arrows when rows are out of view; returns the
    // info box's corners {left, top, right, bottom}
    short[] drawList(Graphics g, String[] rows, boolean boxed, int keys) {
        int w = GameUtil.screenWidth;
        drawPage(g, "", keys);
        short[] top = point(2);
        short[] box = null;
        int bottom = point(3)[1];
        if (boxed) {
            short[] a = point(4);
            short[] b = point(5);
            GameUtil.drawBox(g, a[0], a[1], b[0] - a[0], b[1] - a[1], 16771517, 16, 16, 0, 5, 3);
            box = new short[]{a[0], a[1], b[0], b[1]};
            // With the box, the list ends at the box's top edge.
            bottom = a[1];
        }
        // Rows are 26 px high below an 8 px margin. From y 40 to 200 that gives 152 / 26 = 5 rows.
        int shown = (bottom - top[1] - 8) / 26;
        // Keeps the cursor on the last visible row once it passes the page. With 5 shown and
        // selected 7, rows 3 to 7 are drawn.
        int first = selected - shown + 1;
        if (first < 0) {
            first = 0;
        }
        int y = top[1] + 8;
        for (int i = first; i < first + shown && i < rows.length; i++) {
            GameUtil.drawSprite(g, GameUtil.panelSheet, w / 2, y, 9, -1, null);
            GameUtil.drawText(rows[i], w / 2 - GameUtil.font.stringWidth(rows[i]) / 2, y + 3, g, 5912108, 13669736, 20);
            if (i == selected) {
                // Offset cycles 1, 2, 3, changing every two counts of packedCounters[0].
                int bounce = game.packedCounters[0] / 2 % 3 + 1;
                GameUtil.drawSprite(g, GameUtil.iconSheet, w / 2 + 40 + bounce, y + 12 + bounce, 5, 2, null);
            }
            y += 26;
        }
        if (first > 0) {
            GameUtil.drawSprite(g, GameUtil.cellSheet, w / 2 - 4, top[1] - 2, 4, 2, null);
        }
        if (first + shown < rows.length) {
            GameUtil.drawSprite(g, GameUtil.cellSheet, w / 2 - 4, bottom - 10, 4, 3, null);
        }
        // null when not boxed.
        return box;
    }

    // text broken into the lines that fit between x0 and x1, drawn from y down to y1
    void drawLines(Graphics g, String text, int x0, int y, int x1, int y1) {
        // 10 px less than the span: 5 px of padding on each side.
        String[] lines = GameUtil.wrapText(text, x1 - x0 - 10, false, 0, true);
        // Stops before a line would pass y1. Lines that do not fit are not drawn.
        for (int i = 0; i < lines.length && y + GameUtil.lineHeight <= y1; i++) {
            GameUtil.drawText(lines[i], x0 + 5, y, g, 5912108, 13669736, 20);
            y += GameUtil.lineHeight;
        }
    }

    // the panel with a page of text, '|' breaking its lines, and the soft keys
    void drawPage(Graphics g, String text, int keys) {
        int w = GameUtil.screenWidth;
        drawHeader(g, transition, 0);
        short[] top = point(2);
        short[] end = point(3);
        // The width is symmetric about the centre, top[0] in from each side.
        GameUtil.drawBox(g, top[0], top[1], w - (top[0] << 1), end[1] - top[1], 16771517, 16, 16, 0, 5, 3);
        drawLines(g, text.replace('|', '\n'), top[0] + 4, top[1] + 10, end[0] - 4, end[1] - 8);
        short[] key = point(1);
        drawSoftKeys(g, w - key[0], key[1], keys);
    }

    // the keys of the in-game menu's screens: up and down move the cursor, fire acts on the row, the right
    // soft key cancels; other keys go to other()
    void update(int key) {
        switch (key) {
            case -1:
            case -2:
            case 50:
            case 56:
                // clampIndex with mode 6 (up/down, wrapping) takes a modulo by the count, so an
                // empty list must not reach it.
                if (itemCount > 0) {
                    selected = (short) GameUtil.clampIndex(selected, itemCount, key, 6);
                }
                break;
            case -6:
            case -5:
            case 53:
                fire();
                break;
            case -7:
                cancel();
                break;
            default:
                other(key);
        }
        // Any real key is consumed here, so it acts once.
        if (key != 0) {
            config.refresh();
        }
        game.dirtyFlags |= 1;
    }

    void fire() {
    }

    void other(int key) {
    }

    // back to the in-game menu (state 14), which GameStage opens on the next frame
    void cancel() {
        game.statValue(0, 14, true);
        game.overlays.removeAllElements();
        game.overlays.trimToSize();
        game.drawn = true;
        config.refresh();
    }

    // ---- shop and crafting lists ----
    // Rows are byte[9]: equipment {id, kind, 1, type < 8, enchant, gems, holes} as in the bag;
    // consumables and materials {slot, slot, count, type} by their slot in player.itemCounts.
    // items.txt: column 14 the price in silver, 16 the shop that sells or crafts it, 17 to 21 its
    // recipe (base equipment, material, count, material, count); goods.txt: column 1 the price, 3 the shop.

    // 1 the goods of shop game.shopId, 2 the bag to sell from, 3 the equipment crafted at smith game.shopId
    void setMode(int list) {
        Vector rows = new Vector();
        if (list == 2) {
            // The equipment rows are the inventory's own arrays, so changes to a row change the
            // bag.
            for (int i = 0; i < game.player.inventory.size(); i++) {
                rows.addElement(game.player.inventory.elementAt(i));
            }
            for (int i = 0; i < game.player.itemCounts.length; i++) {
                if (game.player.itemCounts[i][2] > 0) {
                    rows.addElement(stackRow(i, game.player.itemCounts[i][2], game.player.itemCounts[i][3]));
                }
            }
        } else {
            // Two table elements per line after the header pair, so rows = size / 2 - 1. For
            // example, 42 elements give 20 rows.
            for (int id = 0; id < GameUtil.itemTable.size() / 2 - 1; id++) {
                if (GameUtil.readCell(GameUtil.itemTable, id, 16, 0, null, false) == game.shopId
                        && (list == 1 || GameUtil.readCell(GameUtil.itemTable, id, 19, 0, null, false) > 0)) {
                    int type = GameUtil.readCell(GameUtil.itemTable, id, 1, 0, null, false);
                    // Ids below itemIdBaseAlt are equipment. The rest are stacks at slot id -
                    // itemIdBaseAlt.
                    if (id < game.player.itemIdBaseAlt) {
                        byte[] row = new byte[9];
                        row[0] = (byte) id;
                        row[2] = 1;
                        row[3] = (byte) type;
                        rows.addElement(row);
                    } else {
                        rows.addElement(stackRow(id - game.player.itemIdBaseAlt, 1, type));
                    }
                }
            }
            // The list == 1 test ends the goods loop at once for crafting.
            for (int id = 0; list == 1 && id < GameUtil.goodsTable.size() / 2 - 1; id++) {
                if (GameUtil.readCell(GameUtil.goodsTable, id, 3, 0, null, false) == game.shopId) {
                    // A goods row's slot is its id + itemIdBase, which tryPurchase and getPrice
                    // subtract again.
                    rows.addElement(stackRow(id + game.player.itemIdBase, 1, GameUtil.readCell(GameUtil.goodsTable, id, 2, 0, null, false)));
                }
            }
        }
        items = new byte[rows.size()][];
        rows.copyInto(items);
    }

    private static byte[] stackRow(int slot, int count, int type) {
        byte[] row = new byte[9];
        row[0] = (byte) slot;
        row[1] = (byte) slot;
        row[2] = (byte) count;
        row[3] = (byte) type;
        return row;
    }

    // count of the row's item into the bag; false when the bag is full
    boolean tryPurchase(byte[] item, int count) {
        if (item[3] < 8) {
            // Type below 8 is equipment; 13 and above are goods; 8 to 12 are materials. getPrice
            // splits the same way.
            return game.player.addItem(item[0], item[1], count, true);
        }
        if (item[3] >= 13) {
            return game.player.addItem(item[1] - game.player.itemIdBase, 5, count, true);
        }
        return game.player.addItem(item[1] + game.player.itemIdBaseAlt, 6, count, true);
    }

    // takes delta (< 0) of an item out of the bag: equipment id of that kind (variant), or a slot's count
    void adjustStock(int id, int kind, int delta, int variant) {
        if (kind >= 8) {
            if (game.combat.adjustCounter(id, kind, delta, false)) {
                // The slot count changes only when adjustCounter returns true.
                game.player.itemCounts[id][2] += delta;
            }
            return;
        }
        for (int i = 0; i < game.player.inventory.size(); i++) {
            byte[] entry = (byte[]) game.player.inventory.elementAt(i);
            // Only the first entry with this id and variant is removed, whatever delta is.
            if (entry[0] == id && entry[1] == variant) {
                game.player.inventory.removeElementAt(i);
                game.combat.adjustCounter(id, kind, delta, false);
                return;
            }
        }
    }

    int getPrice(byte[] item, int kind) {
        if (item[3] < 8) {
            return GameUtil.readCell(GameUtil.itemTable, item[0], 14, 0, null, false);
        }
        if (item[3] >= 13) {
            return GameUtil.readCell(GameUtil.goodsTable, item[1] - game.player.itemIdBase, 1, 0, null, false);
        }
        return GameUtil.readCell(GameUtil.itemTable, item[1] + game.player.itemIdBaseAlt, 14, 0, null, false);
    }

    // {base equipment, 1, 0, its kind}, then the two materials {goods id, count}
    byte[][] getRecipe(int itemId, int variant) {
        byte[][] recipe = new byte[3][4];
        // recipe[0][2] stays 0.
        recipe[0][0] = (byte) GameUtil.readCell(GameUtil.itemTable, itemId, 17, 0, null, false);
        recipe[0][1] = 1;
        recipe[0][3] = (byte) variant;
        for (int i = 1; i < 3; i++) {
            // Materials come from columns 18 and 19, then 20 and 21.
            recipe[i][0] = (byte) GameUtil.readCell(GameUtil.itemTable, itemId, 16 + i * 2, 0, null, false);
            recipe[i][1] = (byte) GameUtil.readCell(GameUtil.itemTable, itemId, 17 + i * 2, 0, null, false);
        }
        return recipe;
    }
}
