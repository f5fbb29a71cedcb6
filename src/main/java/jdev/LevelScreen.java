package jdev;

import javax.microedition.lcdui.Graphics;

// the titles (修行) of the eight categories: each row the title earned, or the first one to earn; fire
// wears an earned title (one at a time: ranks[c][1]) or takes the worn one off; category 7's bonus
// goes on and off with it (applyRankBonus) as refreshRank moves it
final class LevelScreen extends BaseScreen {

    LevelScreen(GameStage g) {
        super(g);
        itemCount = 8;
    }

    void fire() {
        int c = selected;
        byte[][] ranks = game.ranks;
        if (ranks[c][0] == 0) {
            MessageBox.getInstance(game).show("尚未获得该修行", null, 2);
            return;
        }
        boolean on = ranks[c][1] == 0;
        for (int i = 0; i < 8; i++) {
            if (ranks[i][1] == 1) {
                ranks[i][1] = 0;
                if (i == 7) {
                    game.applyRankBonus(ranks[7][0], -1);
                }
            }
        }
        if (on) {
            ranks[c][1] = 1;
            if (c == 7) {
                game.applyRankBonus(ranks[7][0], 1);
            }
        }
        if (game.player.hp[0] > game.player.hp[1]) {
            game.player.hp[0] = game.player.hp[1];
        }
    }

    void paint(Graphics g) {
        String[] rows = new String[8];
        for (int c = 0; c < 8; c++) {
            rows[c] = game.ranks[c][0] > 0 ? game.getTitle(c) : game.getNextTitle(c);
        }
        short[] box = drawList(g, rows, true, 3);
        int c = selected;
        StringBuffer sb = new StringBuffer("称号：").append(game.getTitle(c));
        if (game.ranks[c][1] == 1) {
            sb.append("（已佩戴）");
        }
        if (game.ranks[c][0] > 0) {
            sb.append("\n效果：").append(game.getEffect(c));
        }
        if (game.ranks[c][0] < 5) {
            sb.append("\n下一级：").append(game.getNextTitle(c)).append('\n').append(game.getNextEffect(c));
        }
        sb.append("\n条件：").append(game.getAchievement(c));
        drawLines(g, sb.toString(), box[0], box[1] + 5, box[2], box[3]);
        game.dirtyFlags = 0;
    }
}
