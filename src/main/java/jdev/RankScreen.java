package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * The quest screen (Task in ActionController). From the menu (state 9) it lists the quests taken or
 * complete with their progress; while game.lastSelected holds a quest it offers that one: fire takes it
 * and hands over to the world map, which shows where it lies; the right soft key turns it down.
 */
final class RankScreen extends BaseScreen {
    private byte[] slots;

    RankScreen(GameStage g) {
        super(g);
        slots = new byte[game.chapterStates.length];
        if (game.lastSelected != -1) {
            slots[itemCount++] = game.lastSelected;
        } else {
            for (int i = 0; i < slots.length; i++) {
                if (game.chapterStates[i][0] == 1 || game.chapterStates[i][0] == 2) {
                    slots[itemCount++] = (byte) i;
                }
            }
        }
    }

    // the quest table's cell of quest slot: column 4 its name, 5 its description
    private String questText(int slot, int col) {
        String[] out = new String[]{""};
        for (int k = 0; k <= config.chapterTable.size() / 2 - 2; k++) {
            if (GameUtil.readCell(config.chapterTable, k, 0, 0, null, false) == slot) {
                GameUtil.readCell(config.chapterTable, k, col, 0, out, false);
            }
        }
        return out[0];
    }

    void fire() {
        if (game.lastSelected != -1) {
            game.chapterStates[game.lastSelected][0] = 1;
            game.lastAction = game.lastSelected;
            game.lastSelected = -1;
            current = 4;
            game.overlays.setElementAt(new GameScreen(game), 0);
        }
    }

    void cancel() {
        if (game.lastSelected != -1) {
            game.lastSelected = -1;
            back();
        } else {
            super.cancel();
        }
    }

    void paint(Graphics g) {
        String[] rows = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            byte[] quest = game.chapterStates[slots[i]];
            rows[i] = questText(slots[i], 4) + " " + quest[4] + "/" + quest[3];
        }
        short[] box = drawList(g, rows, itemCount > 0, game.lastSelected != -1 ? 3 : 2);
        if (itemCount > 0) {
            String[] lines = GameUtil.wrapText(questText(slots[selected], 5), box[2] - box[0] - 16, false, 0, true);
            for (int i = 0; i < lines.length; i++) {
                GameUtil.drawText(lines[i], box[0] + 8, box[1] + 8 + i * GameUtil.lineHeight, g, 5912108, 16771517, 20);
            }
        }
        game.dirtyFlags = 0;
    }
}
