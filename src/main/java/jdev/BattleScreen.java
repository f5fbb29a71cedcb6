package jdev;

import javax.microedition.lcdui.Graphics;

// the skills: the player's skills (0..17, the ones the HUD has icons for) that skills.txt names; fire learns
// or raises the selected one with a skill point, 1/3/7/9 bind a learned active skill to that key
final class BattleScreen extends BaseScreen {
    private byte[] ids = new byte[18];

    BattleScreen(GameStage g) {
        super(g);
        String[] name = {""};
        for (int i = 0; i < ids.length; i++) {
            GameUtil.readCell(config.skillDefs, i, 0, 0, name, false);
            if (name[0].length() > 0) {
                ids[itemCount++] = (byte) i;
            }
        }
    }

    // one level more for a skill point, the skill's row filled as Unit.loadFromTemplate fills it
    void fire() {
        if (itemCount == 0) {
            return;
        }
        byte id = ids[selected];
        PlayerState p = game.player;
        if (p.progress <= 0) {
            MessageBox.getInstance(game).show("技能点不足", null, 2);
            return;
        }
        p.progress--;
        p.skillTable[id][1]++;
        p.fillSkill(id);
    }

    // keys 1/3/7/9 are equippedSkills[0..3]; passive skills (0, 3, 10) act without a key
    void other(int key) {
        int slot = "1379".indexOf(key);
        if (slot < 0 || itemCount == 0) {
            return;
        }
        int id = ids[selected];
        PlayerState p = game.player;
        if (p.skillTable[id][1] <= 0) {
            MessageBox.getInstance(game).show("尚未学会该技能", null, 2);
        } else if (p.skillTable[id][0] == 1) {
            MessageBox.getInstance(game).show("被动技能无需设置快捷键", null, 2);
        } else {
            p.equippedSkills[slot] = (byte) id;
        }
    }

    void paint(Graphics g) {
        PlayerState p = game.player;
        String[] rows = new String[itemCount];
        String[] name = {""};
        for (int i = 0; i < itemCount; i++) {
            GameUtil.readCell(config.skillDefs, ids[i], 0, 0, name, false);
            rows[i] = name[0];
        }
        short[] box = drawList(g, rows, true, 3);
        StringBuffer sb = new StringBuffer("技能点 ").append(p.progress);
        if (itemCount > 0) {
            int id = ids[selected];
            String bound = "无";
            for (int i = 0; i < 4; i++) {
                if (p.equippedSkills[i] == id) {
                    bound = "1379".substring(i, i + 1);
                }
            }
            sb.append("  等级 ").append(p.skillTable[id][1]);
            sb.append("\n灵气消耗 ").append(GameUtil.readCell(config.skillDefs, id, 3, 0, null, false));
            sb.append("\n快捷键 ").append(bound);
            sb.append("\n确定键学习或升级，1/3/7/9键设为快捷键");
        }
        drawLines(g, sb.toString(), box[0], box[1] + 5, box[2], box[3]);
        game.dirtyFlags = 0;
    }
}
