/*
 * Drives the in-game menu on the emulator. A new game is started, the right soft key opens the
 * menu (state 14, BaseScreen.current 8), and key codes are pressed as a player would: -1 up, -2
 * down, -3 left, -4 right, -5 fire, -7 back. Menu entries 0 to 7 open states 6 to 13, entry 8
 * returns to play, and each test reads the PlayerState fields the screen changes.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private final CatMID midlet = new CatMID();
    private GameUtil core;

    // New game on the phone, then the menu as the right soft key opens it in play
    private PlayerState menu() throws Exception {
        core = Phone.play(midlet);
        Phone.press(core, -7);
        return core.stage.player;
    }

    /**
     * destroyApp ends the MIDlet that menu() started, after each test.
     */
    @After
    public void quit() {
        midlet.destroyApp(true);
    }

    // menu entry n: down n times, fire
    private void open(int n) throws Exception {
        // Counts from the top row, so each call expects the cursor back on the first entry.
        for (int i = 0; i < n; i++) {
            Phone.press(core, -2);
        }
        Phone.press(core, -5);
    }

    private int state() {
        return core.stage.statValue(0, 0, false);
    }

    @Test(timeout = 60000)
    public void theRightSoftKeyOpensTheMenuAndItOpensEveryScreenAndGoesBackToPlay() throws Exception {
        menu();
        assertEquals(14, state());
        assertEquals(8, BaseScreen.current);
        // skills, bag, status, quests, world map, titles, help, secrets shop; -7 back to the menu
        for (int i = 0; i < 8; i++) {
            open(i);
            assertEquals(6 + i, state());
            assertEquals(i, BaseScreen.current);
            Phone.paint(core);
            Phone.press(core, -7);
            assertEquals(14, state());
            assertEquals(8, BaseScreen.current);
        }
        // Entry 8 leaves the menu: play resumes (4) with no screen current (-1).
        open(8);
        assertEquals(4, state());
        assertEquals(-1, BaseScreen.current);
    }

    @Test(timeout = 30000)
    public void helpPagesTurnWithTheArrowsAndWrapAround() throws Exception {
        menu();
        open(6);
        HelpScreen help = (HelpScreen) core.stage.overlays.elementAt(0);
        // Right from page 0 goes to page 1. Left twice then moves below the first page and wraps
        // to the last page, itemCount - 1.
        Phone.press(core, -4);
        assertEquals(1, help.selected);
        Phone.press(core, -3, -3);
        assertEquals(help.itemCount - 1, help.selected);
    }

    @Test(timeout = 30000)
    public void skillsAreLearnedWithSkillPointsAndOnlyLearnedActiveOnesBindToTheKeys() throws Exception {
        PlayerState p = menu();
        // Levelling up gives the one skill point that learning needs.
        p.addExperience(p.experience[1] - p.experience[0], true);
        assertEquals(1, p.progress);
        open(0);
        // the rows: 护体 (0), 剑意 (3), 凝神 (10), 烈焰斩 (13), 聚灵诀 (16); 1 refused for 烈焰斩 not yet learned
        int key1 = p.equippedSkills[0];
        // Three downs reach skill 13. Key 1 (49) leaves the binding unchanged while the skill is
        // unlearned; fire learns it for the point, setting skillTable[13][1] to 1, and only then
        // does 49 bind it.
        Phone.press(core, -2, -2, -2, 49, -5);
        assertEquals(key1, p.equippedSkills[0]);
        Phone.press(core, -5);
        assertEquals(0, p.progress);
        assertEquals(1, p.skillTable[13][1]);
        assertEquals(18, p.skillTable[13][3]);
        assertEquals(3, p.skillTable[13][2]);
        Phone.press(core, 49);
        assertEquals(13, p.equippedSkills[0]);
        // no skill point left: refused
        Phone.press(core, -5, -5);
        assertEquals(1, p.skillTable[13][1]);

        // a passive skill (凝神) is learned but takes no key
        p.progress = 1;
        // One row up is skill 10, learned with a point set by hand. Because it is passive, key 3
        // (51) leaves equippedSkills[1] at -1.
        Phone.press(core, -1, -5);
        assertEquals(1, p.skillTable[10][1]);
        Phone.press(core, 51, -5);
        assertEquals(-1, p.equippedSkills[1]);
    }

    @Test(timeout = 30000)
    public void bagWearsPiecesWithTheirBonusesOverTheWornOneTakesThemOffAndUsesPotions() throws Exception {
        PlayerState p = menu();
        GameStage stage = core.stage;
        p.addItem(50, 0, 1, false);
        p.addItem(52, 0, 1, false);
        p.addItem(51, 0, 1, false);
        p.addItem(98, 6, 2, false);
        int strength = p.attributes[7];
        int stamina = p.attributes[9];
        int maxHp = p.hp[1];
        // rows: the six worn slots, then 50, 52, 51, then the potions
        open(1);
        // Worn slots store the item id plus one, with 0 meaning empty. Wearing row 6 (item 50)
        // shows 51, with attack 12 and +5 strength. Each wear removes the piece from the bag, so
        // fire on row 6 next wears 52 as armour (53: +20 hp, +3 stamina, defence 5), then wears 51
        // over the worn sword (52, attack 20), returning 50 to the bag.
        Phone.press(core, -2, -2, -2, -2, -2, -2, -5);
        assertEquals(51, p.itemSlots[0][0]);
        assertEquals(51, p.state[14]);
        assertEquals(12, p.attributes[21]);
        assertEquals(strength + 5, p.attributes[7]);
        Phone.press(core, -5);
        assertEquals(53, p.itemSlots[2][0]);
        assertEquals(maxHp + 20, p.hp[1]);
        assertEquals(stamina + 3, p.attributes[9]);
        assertEquals(5, p.attributes[12]);
        // over the worn sword: its bonuses off, the new one's on, the old one back in the bag
        Phone.press(core, -5);
        assertEquals(52, p.itemSlots[0][0]);
        assertEquals(20, p.attributes[21]);
        assertEquals(strength + 10, p.attributes[7]);
        assertEquals(1, p.inventory.size());
        assertEquals(50, ((byte[]) p.inventory.elementAt(0))[0]);
        // off again
        Phone.press(core, -1, -1, -1, -1, -1, -1, -5);
        // Six ups reach the weapon slot. Taking the sword off zeroes the slot and the attack and
        // puts the sword back, leaving two pieces in the bag.
        assertEquals(0, p.itemSlots[0][0]);
        assertEquals(0, p.state[14]);
        assertEquals(0, p.attributes[21]);
        assertEquals(strength, p.attributes[7]);
        assertEquals(2, p.inventory.size());
        // the potion, on '*' and drunk: rows 6, 7 the swords, 8 the potions
        p.hp[0] = 10;
        // Eight downs reach the potions. '*' (42) puts item index 0 in quick slot 4, and fire
        // drinks one, healing from 10 hp by ten times the itemTable value for 98, capped at max
        // hp.
        Phone.press(core, -2, -2, -2, -2, -2, -2, -2, -2, 42);
        assertEquals(0, p.equippedSkills[4]);
        Phone.press(core, -5);
        assertEquals(1, p.itemCounts[0][2]);
        assertEquals(Math.min(p.hp[1], 10 + 10 * GameUtil.readCell(GameUtil.itemTable, 98, 3, 0, null, false)), p.hp[0]);
        // bag cells: two swords, the potions and the opening's spirit stone
        assertEquals(4, p.bagUsed);
    }

    @Test(timeout = 30000)
    public void statusSpendsTheLevelsStatPointsOneAPressAndNoneWhenNoneAreLeft() throws Exception {
        PlayerState p = menu();
        // A level up grants 10 stat points.
        p.addExperience(p.experience[1] - p.experience[0], true);
        assertEquals(10, p.statPoints);
        int strength = p.attributes[7];
        int stamina = p.attributes[9];
        int maxHp = p.hp[1];
        open(2);
        // Fire on row 0 raises strength, and row 2 raises stamina, adding 12 max hp. Each press
        // spends one point, and with none left fire changes nothing.
        Phone.press(core, -5);
        assertEquals(strength + 1, p.attributes[7]);
        Phone.press(core, -2, -2, -5);
        assertEquals(stamina + 1, p.attributes[9]);
        assertEquals(maxHp + 12, p.hp[1]);
        assertEquals(8, p.statPoints);
        p.statPoints = 0;
        Phone.press(core, -5, -5);
        assertEquals(stamina + 1, p.attributes[9]);
        assertEquals(0, p.statPoints);
    }

    @Test(timeout = 30000)
    public void titlesAreWornOnlyOnceEarnedOneAtATimeWithTheSmsTitlesBonus() throws Exception {
        PlayerState p = menu();
        GameStage stage = core.stage;
        // Setting the gold and one SMS, then calling refreshRank, makes titles 3 and 7 count as
        // earned before the screen opens.
        p.gold = 1000;
        stage.refreshRank(3, false);
        stage.hitCount = 1;
        stage.refreshRank(7, false);
        int strength = p.attributes[7];
        int maxHp = p.hp[1];
        open(5);
        // Row 0 is not earned, so two fires leave it off. Row 3 gets worn, and wearing row 7 takes
        // 3 off while adding +2 strength and +24 max hp; fire on row 7 again removes it.
        Phone.press(core, -5, -5);
        assertEquals(0, stage.ranks[0][1]);
        Phone.press(core, -2, -2, -2, -5);
        assertEquals(1, stage.ranks[3][1]);
        Phone.press(core, -2, -2, -2, -2, -5);
        assertEquals(1, stage.ranks[7][1]);
        assertEquals(0, stage.ranks[3][1]);
        assertEquals(strength + 2, p.attributes[7]);
        assertEquals(maxHp + 24, p.hp[1]);
        Phone.press(core, -5);
        assertEquals(0, stage.ranks[7][1]);
        assertEquals(strength, p.attributes[7]);
        assertEquals(maxHp, p.hp[1]);
    }
}
