package jdev;

import javax.microedition.lcdui.Graphics;

// the in-game menu: its entries (texts[11]) open states 6..13, go back to play or exit to the title; it
// first shows the ending page (texts[12] lines 0..2) that a script asked for
final class PlayerScreen extends BaseScreen {

    PlayerScreen(GameStage g) {
        super(g);
        config = g.core;
        itemCount = (short) GameUtil.split(GameUtil.texts[11], '\n').length;
    }

    // the ending asked for (endingA/B/C), or -1
    private int ending() {
        return game.player.comboActive ? 0 : game.player.rewardActive ? 1 : game.player.targetLocked ? 2 : -1;
    }

    void update(int key) {
        switch (key) {
            case -2:
            case -1:
            case 50:
            case 56: {
                if (ending() < 0) {
                    selected = (short) GameUtil.clampIndex(selected, itemCount, key, 6);
                }
                config.refresh();
                break;
            }
            case -7: {
                if (ending() < 0) {
                    back();
                    return;
                }
                // the right soft key also closes the ending page
            }
            case -6:
            case -5:
            case 53: {
                if (ending() >= 0) {
                    game.player.comboActive = false;
                    game.player.rewardActive = false;
                    game.player.targetLocked = false;
                } else if (selected < 8) {
                    // skills, bag, status, quests, world map, titles, help, secrets shop
                    game.statValue(0, 6 + selected, true);
                    game.overlays.removeAllElements();
                    game.overlays.trimToSize();
                } else if (selected == 8) {
                    back();
                    return;
                } else if (game.tryExit()) {
                    return;
                }
                config.refresh();
                break;
            }
        }
        transition = 8;
        game.dirtyFlags |= 1;
    }

    void paint(Graphics g) {
        int e = ending();
        if (e >= 0) {
            drawPage(g, GameUtil.split(GameUtil.texts[12], '\n')[e], 3);
        } else {
            drawList(g, GameUtil.split(GameUtil.texts[11], '\n'), false);
        }
        game.dirtyFlags = 0;
    }
}
