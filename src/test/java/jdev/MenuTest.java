package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    // New game, then the menu as the right soft key opens it in play (GameUtil.run: state 14)
    private static GameStage menu(GameUtil core) {
        GameStage stage = Phone.newGame(core);
        stage.statValue(0, 14, true);
        stage.update(0);
        return stage;
    }

    // a tap: the key latched, then the frame that takes it and its paint, as the loop runs them
    private static void press(GameUtil core, int key, int times) {
        for (int i = 0; i < times; i++) {
            core.keyPressed(key);
            core.keyReleased(key);
            core.stage.update(key);
            Phone.paint(core);
        }
    }

    // menu entry n (down n times, fire), then the frame that opens its screen
    private static void open(GameUtil core, int n) {
        press(core, -2, n);
        press(core, -5, 1);
        press(core, 0, 1);
    }

    // the notice a refused action shows, answered
    private static void refused(GameUtil core, int key) throws Exception {
        Thread t = Phone.answer(core, new int[]{-5});
        press(core, key, 1);
        t.join(3000);
    }

    private static int state(GameStage stage) {
        return stage.statValue(0, 0, false);
    }

    @Test
    public void menuOpensEveryScreenAndBackShowsTheEndingAndExitsToTheTitle() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        assertEquals(8, BaseScreen.current);
        Phone.paint(core);
        // skills, bag, status, (quests are issue 4's), world map, titles, help, secrets shop; -7 back to the menu
        int[] entries = {0, 1, 2, 4, 5, 6, 7};
        for (int i = 0; i < entries.length; i++) {
            open(core, entries[i]);
            assertEquals(6 + entries[i], state(stage));
            assertEquals(entries[i], BaseScreen.current);
            press(core, -7, 1);
            stage.update(0);
            assertEquals(14, state(stage));
            assertEquals(8, BaseScreen.current);
        }
        open(core, 8);
        assertEquals(4, state(stage));
        assertEquals(-1, BaseScreen.current);

        // the wolf king's death runs ending A: the page first, then the menu, then play
        Arena.warp(stage, 13, 7, 2);
        Arena.place(stage, 7, 8, 0);
        Arena.unit(stage, 21).hp[0] = 1;
        assertTrue(Arena.until(stage, -5, 4, 100, () -> state(stage) == 14) > 0);
        assertTrue(stage.player.comboActive);
        Phone.paint(core);
        press(core, -5, 1);
        assertFalse(stage.player.comboActive);
        assertEquals(14, state(stage));
        press(core, -7, 1);
        assertEquals(4, state(stage));

        // exit: the confirmation answered, back at the title
        stage.statValue(0, 14, true);
        stage.update(0);
        press(core, -2, 9);
        refused(core, -5);
        assertNull(stage.player);
        assertEquals(1, core.mode);
    }

    @Test
    public void helpPagesTurnWithTheArrowsAndWrapAround() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        open(core, 6);
        HelpScreen help = (HelpScreen) stage.overlays.elementAt(0);
        assertTrue(help.itemCount > 1);
        press(core, -4, 1);
        assertEquals(1, help.selected);
        press(core, -3, 2);
        assertEquals(help.itemCount - 1, help.selected);
        press(core, -7, 1);
        assertEquals(14, state(stage));
    }

    // a skill row {name, kind, res, cost, cooldown, 0, 0, 0, growth} for this core (skills.txt is issue 5's)
    private static void skill(GameUtil core, int id, String name, int kind) {
        core.skillDefs.setElementAt(new String[]{name, "" + kind, "0", "10", "5", "0", "0", "0", "20"}, (id + 1) * 2);
        core.skillDefs.setElementAt(new int[]{0, kind, 0, 10, 5, 0, 0, 0, 20}, (id + 1) * 2 + 1);
    }

    // the skill screen's row of skill id: the named skills before it
    private static int row(GameUtil core, int id) {
        int n = 0;
        String[] name = {""};
        for (int i = 0; i < id; i++) {
            GameUtil.readCell(core.skillDefs, i, 0, 0, name, false);
            n += name[0].length() > 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void skillsAreLearnedWithSkillPointsAndOnlyLearnedActiveOnesBindToTheKeys() throws Exception {
        GameUtil core = Phone.core();
        skill(core, 3, "\u62a4\u4f53", 0);
        skill(core, 5, "\u5251\u6c14", 9);
        GameStage stage = menu(core);
        PlayerState p = stage.player;
        p.addExperience(p.experience[1] - p.experience[0], true);
        assertEquals(1, p.progress);
        open(core, 0);
        press(core, -2, row(core, 5));
        int key1 = p.equippedSkills[0];
        refused(core, 49);
        assertEquals(key1, p.equippedSkills[0]);
        press(core, -5, 1);
        assertEquals(0, p.progress);
        assertEquals(1, p.skillTable[5][1]);
        assertEquals(9, p.skillTable[5][3]);
        assertEquals(5, p.skillTable[5][2]);
        press(core, 49, 1);
        assertEquals(5, p.equippedSkills[0]);
        refused(core, -5);
        assertEquals(1, p.skillTable[5][1]);

        // a passive skill (3) is learned but takes no key
        p.progress = 1;
        press(core, -1, row(core, 5) - row(core, 3));
        press(core, -5, 1);
        assertEquals(1, p.skillTable[3][1]);
        refused(core, 51);
        assertEquals(-1, p.equippedSkills[1]);
    }

    @Test
    public void bagWearsPiecesWithTheirBonusesOverTheWornOneTakesThemOffAndUsesPotions() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        PlayerState p = stage.player;
        p.addItem(50, 0, 1, false);
        p.addItem(52, 0, 1, false);
        p.addItem(51, 0, 1, false);
        p.addItem(98, 6, 2, false);
        int strength = p.attributes[7];
        int stamina = p.attributes[9];
        int maxHp = p.hp[1];
        // rows: the six worn slots, then 50, 52, 51, then the potions
        open(core, 1);
        press(core, -2, 6);
        press(core, -5, 1);
        assertEquals(51, p.itemSlots[0][0]);
        assertEquals(51, p.state[14]);
        assertEquals(12, p.attributes[21]);
        assertEquals(strength + 5, p.attributes[7]);
        press(core, -5, 1);
        assertEquals(53, p.itemSlots[2][0]);
        assertEquals(maxHp + 20, p.hp[1]);
        assertEquals(stamina + 3, p.attributes[9]);
        assertEquals(5, p.attributes[12]);
        // over the worn sword: its bonuses off, the new one's on, the old one back in the bag
        press(core, -5, 1);
        assertEquals(52, p.itemSlots[0][0]);
        assertEquals(20, p.attributes[21]);
        assertEquals(strength + 10, p.attributes[7]);
        assertEquals(1, p.inventory.size());
        assertEquals(50, ((byte[]) p.inventory.elementAt(0))[0]);
        // off again
        press(core, -1, 6);
        press(core, -5, 1);
        assertEquals(0, p.itemSlots[0][0]);
        assertEquals(0, p.state[14]);
        assertEquals(0, p.attributes[21]);
        assertEquals(strength, p.attributes[7]);
        assertEquals(2, p.inventory.size());
        // the potion, on '*' and drunk: rows 6, 7 the swords, 8 the potions
        p.hp[0] = 10;
        press(core, -2, 8);
        press(core, 42, 1);
        assertEquals(0, p.equippedSkills[4]);
        press(core, -5, 1);
        assertEquals(1, p.itemCounts[0][2]);
        assertEquals(Math.min(p.hp[1], 10 + 10 * GameUtil.readCell(GameUtil.textTable, 98, 3, 0, null, false)), p.hp[0]);
        // bag cells: two swords, the potions and the opening's spirit stone
        assertEquals(4, p.tickCounter);
    }

    @Test
    public void statusSpendsTheLevelsStatPointsOneAPressAndNoneWhenNoneAreLeft() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        PlayerState p = stage.player;
        p.addExperience(p.experience[1] - p.experience[0], true);
        assertEquals(10, p.statPoints);
        int strength = p.attributes[7];
        int stamina = p.attributes[9];
        int maxHp = p.hp[1];
        open(core, 2);
        press(core, -5, 1);
        assertEquals(strength + 1, p.attributes[7]);
        press(core, -2, 2);
        press(core, -5, 1);
        assertEquals(stamina + 1, p.attributes[9]);
        assertEquals(maxHp + 12, p.hp[1]);
        assertEquals(8, p.statPoints);
        p.statPoints = 0;
        refused(core, -5);
        assertEquals(stamina + 1, p.attributes[9]);
        assertEquals(0, p.statPoints);
    }

    @Test
    public void titlesAreWornOnlyOnceEarnedOneAtATimeWithTheSmsTitlesBonus() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = menu(core);
        PlayerState p = stage.player;
        p.gold = 1000;
        stage.refreshRank(3, false);
        stage.hitCount = 1;
        stage.refreshRank(7, false);
        int strength = p.attributes[7];
        int maxHp = p.hp[1];
        open(core, 5);
        refused(core, -5);
        assertEquals(0, stage.ranks[0][1]);
        press(core, -2, 3);
        press(core, -5, 1);
        assertEquals(1, stage.ranks[3][1]);
        press(core, -2, 4);
        press(core, -5, 1);
        assertEquals(1, stage.ranks[7][1]);
        assertEquals(0, stage.ranks[3][1]);
        assertEquals(strength + 2, p.attributes[7]);
        assertEquals(maxHp + 24, p.hp[1]);
        press(core, -5, 1);
        assertEquals(0, stage.ranks[7][1]);
        assertEquals(strength, p.attributes[7]);
        assertEquals(maxHp, p.hp[1]);
    }
}
