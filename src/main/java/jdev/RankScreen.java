package jdev;

import javax.microedition.lcdui.Graphics;

final class RankScreen extends BaseScreen {

    RankScreen(GameStage g) {
        super(g);
        config = g.core;
    }

    void update(int key) {
    }

    void paint(Graphics g) {
        game.dirtyFlags = 0;
    }
}
