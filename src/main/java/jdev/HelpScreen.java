package jdev;

import javax.microedition.lcdui.Graphics;

// the help pages: texts[12] from line 3 (lines 0..2 are the ending pages), one a line; the arrows turn them
final class HelpScreen extends BaseScreen {

    HelpScreen(GameStage g) {
        super(g);
        config = g.core;
        itemCount = (short) (GameUtil.split(GameUtil.texts[12], '\n').length - 3);
    }

    // left and right turn the pages too
    void other(int key) {
        selected = (short) GameUtil.clampIndex(selected, itemCount, key, 7);
    }

    void paint(Graphics g) {
        drawPage(g, GameUtil.split(GameUtil.texts[12], '\n')[selected + 3], 2);
        String page = (selected + 1) + "/" + itemCount;
        short[] end = GameUtil.layoutBox(null, GameUtil.frameImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 3);
        GameUtil.drawText(page, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(page) / 2, end[1] - GameUtil.lineHeight - 6, g, 5912108, 13669736, 20);
        game.dirtyFlags = 0;
    }
}
