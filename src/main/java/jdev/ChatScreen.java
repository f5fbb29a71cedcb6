package jdev;

import javax.microedition.lcdui.Graphics;

// the status: strength, agility and stamina take the stat points (10 a level), one a press, a point of
// stamina also 12 max HP as applyRankBonus counts it; the info box shows the other values
final class ChatScreen extends BaseScreen {

    ChatScreen(GameStage g) {
        super(g);
        itemCount = 3;
    }

    void fire() {
        PlayerState p = game.player;
        if (p.statPoints > 0) {
            p.statPoints--;
            p.attributes[7 + selected]++;
            if (selected == 2) {
                p.hp[1] += 12;
            }
        } else {
            MessageBox.getInstance(game).show("属性点不足", null, 2);
        }
    }

    void paint(Graphics g) {
        PlayerState p = game.player;
        short[] box = drawList(g, new String[]{"力量 " + p.attributes[7], "敏捷 " + p.attributes[8], "体力 " + p.attributes[9]}, true, 3);
        StringBuffer sb = new StringBuffer("等级 ").append(p.state[5]).append("  银两 ").append(p.gold);
        sb.append("\n生命 ").append(p.hp[0]).append('/').append(p.hp[1]);
        sb.append("  灵气 ").append(p.attributes[20]).append('/').append(config.states[0] == 0 ? 100 : 200);
        sb.append("\n经验 ").append(p.experience[0]).append('/').append(p.experience[1]);
        // a melee hit's range as Unit.strikeInArea reckons it from the weapon's attack and strength
        sb.append("\n攻击 ").append(p.attributes[21] / 2 + p.attributes[21] * p.attributes[7] / 1300 + p.attributes[7] / 3);
        sb.append('-').append(p.attributes[21] / 2 + p.attributes[21] + p.attributes[7] / 3);
        sb.append("  防御 ").append(p.attributes[12]);
        sb.append("\n属性点 ").append(p.statPoints);
        drawLines(g, sb.toString(), box[0], box[1] + 5, box[2], box[3]);
        game.dirtyFlags = 0;
    }
}
