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
        config = g.core;
        layout[2] = 26;
        layout[1] = (byte) ((layout(transition, 2, transition, 4, true) - 8) / layout[2]);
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
        int w = GameUtil.screenWidth;
        drawHeader(g, transition, 0);
        short[] a = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, GameUtil.screenHeight / 2, transition, 2);
        short[] b = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, GameUtil.screenHeight / 2, transition, 3);
        GameUtil.drawFrame(g, a[0], a[1], w - (a[0] << 1), b[1] - a[1], 16771517, 16, 16, 0, 5, 3);
        int first = Math.max(0, selected - layout[1] + 1);
        int rowY = a[1] + 8;
        for (int i = first; i < itemCount && i < first + layout[1]; i++) {
            byte[] quest = game.chapterStates[slots[i]];
            String s = questText(slots[i], 4) + " " + quest[4] + "/" + quest[3];
            GameUtil.drawSprite(g, GameUtil.frameImage, w / 2, rowY, 9, -1, null);
            GameUtil.drawText(s, w / 2 - GameUtil.font.stringWidth(s) / 2, rowY + 3, g, 5912108, 13669736, 20);
            if (i == selected) {
                int bob = game.packedCounters[0] / 2 % 3 + 1;
                GameUtil.drawSprite(g, GameUtil.iconSprite, w / 2 + 40 + bob, rowY + 12 + bob, 5, 2, null);
            }
            rowY += layout[2];
        }
        if (itemCount > 0) {
            a = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, GameUtil.screenHeight / 2, transition, 4);
            b = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, GameUtil.screenHeight / 2, transition, 5);
            GameUtil.drawFrame(g, a[0], a[1], b[0] - a[0], b[1] - a[1], 16771517, 16, 16, 0, 5, 3);
            String[] lines = GameUtil.wrapText(questText(slots[selected], 5), b[0] - a[0] - 16, false, 0, true);
            for (int i = 0; i < lines.length; i++) {
                GameUtil.drawText(lines[i], a[0] + 8, a[1] + 8 + i * GameUtil.lineHeight, g, 5912108, 16771517, 20);
            }
        }
        a = GameUtil.layoutBox(null, GameUtil.frameImage, w / 2, GameUtil.screenHeight / 2, transition, 1);
        drawButton(g, w - a[0], a[1], game.lastSelected != -1 ? 3 : 2);
        game.dirtyFlags = 0;
    }
}
