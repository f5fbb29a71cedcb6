package jdev;

import java.util.Vector;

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

    int moveCursor(int sel, int rowCount, int cols, int lastIndex, int key) {
        return sel;
    }

    void adjustSlot(int itemId, int slotType, int sign) {
    }

    void setSlot(byte[] slot, int sign, int slotIndex) {
    }

    // ---- shop and crafting lists ----
    // Rows are byte[9]: equipment {id, kind, 1, type < 8, enchant, gems, holes} as in the bag;
    // consumables and materials {slot, slot, count, type} by their slot in player.itemCounts.
    // items.txt: column 14 the price in silver, 16 the shop that sells or crafts it, 17 to 21 its
    // recipe (base equipment, material, count, material, count); goods.txt: column 1 the price, 3 the shop.

    // 1 the goods of shop game.phase, 2 the bag to sell from, 3 the equipment crafted at smith game.phase
    void setMode(int list) {
        Vector rows = new Vector();
        if (list == 2) {
            for (int i = 0; i < game.player.inventory.size(); i++) {
                rows.addElement(game.player.inventory.elementAt(i));
            }
            for (int i = 0; i < game.player.itemCounts.length; i++) {
                if (game.player.itemCounts[i][2] > 0) {
                    rows.addElement(stackRow(i, game.player.itemCounts[i][2], game.player.itemCounts[i][3]));
                }
            }
        } else {
            for (int id = 0; id < GameUtil.textTable.size() / 2 - 1; id++) {
                if (GameUtil.readCell(GameUtil.textTable, id, 16, 0, null, false) == game.phase
                        && (list == 1 || GameUtil.readCell(GameUtil.textTable, id, 19, 0, null, false) > 0)) {
                    int type = GameUtil.readCell(GameUtil.textTable, id, 1, 0, null, false);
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
            for (int id = 0; list == 1 && id < GameUtil.tableB.size() / 2 - 1; id++) {
                if (GameUtil.readCell(GameUtil.tableB, id, 3, 0, null, false) == game.phase) {
                    rows.addElement(stackRow(id + game.player.itemIdBase, 1, GameUtil.readCell(GameUtil.tableB, id, 2, 0, null, false)));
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
                game.player.itemCounts[id][2] += delta;
            }
            return;
        }
        for (int i = 0; i < game.player.inventory.size(); i++) {
            byte[] entry = (byte[]) game.player.inventory.elementAt(i);
            if (entry[0] == id && entry[1] == variant) {
                game.player.inventory.removeElementAt(i);
                game.combat.adjustCounter(id, kind, delta, false);
                return;
            }
        }
    }

    int getPrice(byte[] item, int kind) {
        if (item[3] < 8) {
            return GameUtil.readCell(GameUtil.textTable, item[0], 14, 0, null, false);
        }
        if (item[3] >= 13) {
            return GameUtil.readCell(GameUtil.tableB, item[1] - game.player.itemIdBase, 1, 0, null, false);
        }
        return GameUtil.readCell(GameUtil.textTable, item[1] + game.player.itemIdBaseAlt, 14, 0, null, false);
    }

    byte getSlotCount(int itemId, int holes) {
        return (byte) holes;
    }

    // {base equipment, 1, 0, its kind}, then the two materials {goods id, count}
    byte[][] getRecipe(int itemId, int variant) {
        byte[][] recipe = new byte[3][4];
        recipe[0][0] = (byte) GameUtil.readCell(GameUtil.textTable, itemId, 17, 0, null, false);
        recipe[0][1] = 1;
        recipe[0][3] = (byte) variant;
        for (int i = 1; i < 3; i++) {
            recipe[i][0] = (byte) GameUtil.readCell(GameUtil.textTable, itemId, 16 + i * 2, 0, null, false);
            recipe[i][1] = (byte) GameUtil.readCell(GameUtil.textTable, itemId, 17 + i * 2, 0, null, false);
        }
        return recipe;
    }
}
