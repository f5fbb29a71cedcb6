package jdev;

import javax.microedition.lcdui.Graphics;

// the in-game menu: its entries (texts[11]) open states 6..13, go back to play or exit to the title; it
// first shows the ending page (texts[12] lines 0..2) that a script asked for
final class PlayerScreen extends BaseScreen {

    PlayerScreen(GameStage g) {
        super(g);
        itemCount = (short) GameUtil.split(GameUtil.texts[11], '\n').length;
    }

    // the ending asked for (endingA/B/C), or -1
    private int ending() {
        // When several flags are set, A wins over B, and B over C.
        return game.player.endingA ? 0 : game.player.endingB ? 1 : game.player.endingC ? 2 : -1;
    }

    // the cursor stays behind the ending page
    void update(int key) {
        // The cursor is kept so super.update cannot move it while the ending page covers the list.
        short sel = selected;
        boolean page = ending() >= 0;
        super.update(key);
        if (page) {
            selected = sel;
        }
    }

    void fire() {
        // Clearing all three flags lets the next paint show the list again.
        if (ending() >= 0) {
            game.player.endingA = false;
            game.player.endingB = false;
            game.player.endingC = false;
        } else if (selected < 8) {
            // skills, bag, status, quests, world map, titles, help, secrets shop
            game.statValue(0, 6 + selected, true);
            // The overlays are dropped before the new state shows.
            game.overlays.removeAllElements();
            game.overlays.trimToSize();
        } else if (selected == 8) {
            back();
        } else if (game.tryExit()) {
            // the stage has no player to sort now
            game.dirtyFlags = 0;
        }
    }

    // the right soft key goes back to play, or closes the ending page
    void cancel() {
        if (ending() < 0) {
            back();
        } else {
            fire();
        }
    }

    void paint(Graphics g) {
        int e = ending();
        if (e >= 0) {
            drawPage(g, GameUtil.split(GameUtil.texts[12], '\n')[e], 3);
        } else {
            drawList(g, GameUtil.split(GameUtil.texts[11], '\n'), false, 3);
        }
        // Every paint clears the dirty flags, so only a new change asks for the next paint.
        game.dirtyFlags = 0;
    }
}
