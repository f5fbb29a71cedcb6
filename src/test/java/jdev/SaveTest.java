package jdev;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    @Test(timeout = 60000)
    public void theInnkeeperSavesAndTheTitlesContinueResumesThere() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        Phone.frames(core, -4, 24);
        stage.update(0);
        stage.player.hp[0] = 50;
        stage.player.gold = 1234;
        Phone.answer(core, new int[] {-5});
        Phone.frames(core, -1, 3);
        stage.update(0);
        assertEquals("the innkeeper healed", 100, stage.player.hp[0]);
        Phone.frames(core, -3, 8);

        CatMID midlet = new CatMID();
        try {
            GameUtil phone = Phone.start(midlet);
            press(phone, -2);
            press(phone, -5);
            GameStage game = phone.stage;
            for (int i = 0; i < 100 && !(game.mode == 10 && game.statValue(0, 0, false) == 4); i++) {
                Thread.sleep(30);
            }
            assertEquals(10, game.mode);
            assertEquals(4, game.statValue(0, 0, false));
            assertEquals(16, game.player.state[0]);
            assertEquals(3, game.player.state[1]);
            assertEquals(100, game.player.hp[0]);
            assertEquals(1234, game.player.gold);
        } finally {
            midlet.destroyApp(true);
        }
    }

    @Test
    public void continueWithNoSaveAnswersFalse() throws Exception {
        GameUtil core = Phone.core();
        assertTrue(core.stage.loadLevel());
        assertFalse(new Purchase(core.stage).restore());
    }

    // what the save point writes, Continue reads back: saving the restored game gives the same record
    @Test
    public void aRestoredGameIsTheSavedGame() throws Exception {
        GameStage stage = Phone.newGame(Phone.core());
        PlayerState p = stage.player;
        p.addExperience(250, true);
        p.gold = 777;
        p.addItem(0, 0, 1, false);
        p.addItem(98, 6, 3, false);
        p.equippedSkills[0] = 5;
        p.statPoints = 3;
        stage.monsterKills = 9;
        stage.chapterStates[2][0] = 1;
        new Purchase(stage).load(true);
        byte[] saved = record("save");

        GameStage again = new GameUtil().stage;
        again.loadLevel();
        assertTrue(new Purchase(again).restore());
        assertEquals(10, again.mode);
        assertEquals(2, again.player.state[5]);
        assertEquals(777, again.player.gold);
        assertEquals(1, again.player.inventory.size());
        new Purchase(again).load(true);
        assertArrayEquals(saved, record("save"));
    }

    @Test
    public void purchasesOutliveNewGameAndARestart() throws Exception {
        GameUtil core = Phone.core();
        Phone.newGame(core);
        core.states[3] = 1;
        core.timers[5] = 1;
        core.stage.hitCount = 1;
        new Purchase(core.stage).commit();

        GameUtil restarted = new GameUtil();
        GameStage stage = Phone.newGame(restarted);
        assertEquals(1, restarted.states[3]);
        assertEquals(1, restarted.timers[5]);
        assertEquals(1, stage.hitCount);
        assertEquals("the SMS title counts the kept SMS", 1, stage.ranks[7][0]);
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void press(GameUtil core, int key) throws Exception {
        core.keyPressed(key);
        core.keyReleased(key);
        for (int i = 0; i < 50 && core.nextKey() != 0; i++) {
            Thread.sleep(20);
        }
    }
}
