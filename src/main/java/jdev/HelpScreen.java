package jdev;

import javax.microedition.lcdui.Graphics;

// the help pages: texts[12] from line 3 (lines 0..2 are the ending pages), one a line; the arrows turn them
final class HelpScreen extends BaseScreen {

    HelpScreen(GameStage g) {
        super(g);
        itemCount = (short) (GameUtil.split(GameUtil.texts[12], '\n').length - 3);
    }

    // left and right turn the pages too
    void other(int key) {
        selected = (short) GameUtil.clampIndex(selected, itemCount, key, 7);
    }

    void paint(Graphics g) {
        drawPage(g, GameUtil.split(GameUtil.texts[12], '\n')[selected + 3], 2);
        game.dirtyFlags = 0;
    }
}
