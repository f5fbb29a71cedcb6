package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// the bag: the six worn pieces, then the bag's equipment, then its stacks of consumables and materials;
// fire takes a worn piece off, wears a piece of the bag in the slot of its type (the worn one goes back
// into the bag) or uses a potion, '*' and '#' put a potion in the quick slots
final class ShopScreen extends BaseScreen {
    private static final String[] SLOTS = {"武器", "头部", "身体", "手部", "脚部", "饰品"};

    ShopScreen(GameStage g) {
        super(g);
        fill();
    }

    // items[0..5] are the worn slots (id + 1), then the bag's equipment (id), then itemCounts rows (index)
    private void fill() {
        PlayerState p = game.player;
        Vector rows = new Vector();
        for (int i = 0; i < 6; i++) {
            rows.addElement(p.itemSlots[i]);
        }
        for (int i = 0; i < p.inventory.size(); i++) {
            rows.addElement(p.inventory.elementAt(i));
        }
        for (int i = 0; i < p.itemCounts.length; i++) {
            if (p.itemCounts[i][2] > 0) {
                rows.addElement(p.itemCounts[i]);
            }
        }
        items = new byte[rows.size()][];
        rows.copyInto(items);
        itemCount = (short) items.length;
        // There are always at least the six worn rows, so the clamp never goes below 5.
        if (selected >= itemCount) {
            selected = (short) (itemCount - 1);
        }
    }

    // potions are the consumables of types 8 and 9, whose icons the HUD's quick slots show
    private boolean potion(byte[] e) {
        // Rows of length 4 are itemCounts rows; the worn rows are excluded by index.
        return selected >= 6 && e.length == 4 && (e[3] == 8 || e[3] == 9);
    }

    void fire() {
        byte[] e = items[selected];
        if (selected < 6) {
            if (e[0] > 0) {
                // When adjustCounter refuses, the piece stays worn and hint 39 is shown.
                if (game.combat.adjustCounter(e[0] - 1, e[3], 1, false)) {
                    takeOff(selected);
                } else {
                    MessageBox.getInstance(game).show(game.hints[39], null, 2);
                }
            }
        } else if (e.length == 9) {
            wear(e);
        } else if (potion(e)) {
            use(e[0]);
        }
        // Every action may change the bag or the counts, so the rows are rebuilt and the cursor
        // clamped.
        fill();
    }

    void other(int key) {
        byte[] e = items[selected];
        if ((key == 42 || key == 35) && potion(e)) {
            // '*' (42) sets quick slot 4 and '#' (35) quick slot 5.
            game.player.equippedSkills[key == 42 ? 4 : 5] = e[0];
        }
    }

    // the piece worn in slot goes into the bag, its bonuses off
    private void takeOff(int slot) {
        PlayerState p = game.player;
        byte[] worn = p.itemSlots[slot];
        // Worn rows keep id + 1, so 0 means an empty slot.
        applyItemBonus(worn[0] - 1, worn[3], -1);
        applyGemBonus(worn, -1, slot);
        byte[] e = new byte[9];
        System.arraycopy(worn, 0, e, 0, 9);
        // Bag entries keep the bare id.
        e[0]--;
        p.inventory.addElement(e);
        for (int i = 0; i < 9; i++) {
            worn[i] = 0;
        }
        p.state[14 + slot] = 0;
        // Removing the bonus may lower the maximum HP below the current HP.
        if (p.hp[0] > p.hp[1]) {
            p.hp[0] = p.hp[1];
        }
    }

    // the bag's piece e worn in the slot of its type, over the piece worn there
    private void wear(byte[] e) {
        PlayerState p = game.player;
        // Types 0 to 2 share the weapon slot; types 3 to 7 map to slots 1 to 5, so type 5 goes to
        // slot 3.
        int slot = e[3] < 3 ? 0 : e[3] - 2;
        byte[] worn = p.itemSlots[slot];
        // The entry leaves the bag first; takeOff then copies the old piece into a new bag entry
        // before its bytes are overwritten.
        p.inventory.removeElement(e);
        if (worn[0] > 0) {
            takeOff(slot);
        } else {
            // adjustCounter is called here only when the slot was empty.
            game.combat.adjustCounter(e[0], e[3], -1, false);
        }
        System.arraycopy(e, 0, worn, 0, 9);
        worn[0]++;
        p.state[14 + slot] = worn[0];
        applyItemBonus(e[0], e[3], 1);
        applyGemBonus(worn, 1, slot);
        if (slot == 0) {
            config.setSelection(9, e[0] + 9);
        }
    }

    // a potion drunk as the quick keys drink it
    private void use(int slot) {
        PlayerState p = game.player;
        p.applyItemEffect(slot);
        game.combat.adjustCounter(slot, 8, -1, false);
        p.itemCounts[slot][2]--;
        if (p.itemCounts[slot][2] <= 0) {
            // An emptied stack frees every quick slot that pointed at it; -1 means none.
            if (p.equippedSkills[4] == slot) {
                p.equippedSkills[4] = -1;
            }
            if (p.equippedSkills[5] == slot) {
                p.equippedSkills[5] = -1;
            }
        }
    }

    // the name (cell 0) or the description of row i
    private String text(int i, boolean desc) {
        byte[] e = items[i];
        String[] out = {""};
        if (i < 6) {
            GameUtil.readCell(GameUtil.itemTable, e[0] - 1, desc ? 13 : 0, 0, out, false);
        } else if (e.length == 9) {
            GameUtil.readCell(GameUtil.itemTable, e[0], desc ? 13 : 0, 0, out, false);
        } else if (e[0] < game.player.itemIdBase) {
            GameUtil.readCell(GameUtil.itemTable, e[0] + game.player.itemIdBaseAlt, desc ? 13 : 0, 0, out, false);
        } else {
            GameUtil.readCell(GameUtil.goodsTable, e[0] - game.player.itemIdBase, desc ? 5 : 0, 0, out, false);
        }
        return out[0];
    }

    void paint(Graphics g) {
        String[] rows = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            if (i < 6) {
                rows[i] = SLOTS[i] + "：" + (items[i][0] > 0 ? text(i, false) : "无");
            } else {
                rows[i] = text(i, false) + (items[i].length == 4 ? " x" + items[i][2] : "");
            }
        }
        short[] box = drawList(g, rows, true, 3);
        byte[] e = items[selected];
        String hint = "";
        if (selected < 6) {
            hint = e[0] > 0 ? "\n确定键卸下" : "";
        } else if (e.length == 9) {
            hint = "\n确定键装备";
        } else if (e[3] == 8 || e[3] == 9) {
            hint = "\n确定键使用，*/#键设为快捷物品";
        }
        drawLines(g, text(selected, true) + hint, box[0], box[1] + 5, box[2], box[3]);
        game.dirtyFlags = 0;
    }
}
