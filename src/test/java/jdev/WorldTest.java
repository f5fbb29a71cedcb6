package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

    private static int centre(GameUtil core) {
        // At 240 × 320 this index is 38400 + 120, the pixel at row 160, column 120. The mask drops
        // alpha.
        return Phone.paint(core)[GameUtil.screenWidth * GameUtil.screenHeight / 2 + GameUtil.screenWidth / 2] & 0xFFFFFF;
    }

    @Test
    public void cutscenePlaysPictureThenPagesAndTheRightSoftKeySkipsIt() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = core.stage;
        stage.startGame();
        stage.update(0);
        assertEquals(3, stage.mode);
        assertEquals(15, stage.statValue(0, 0, false));
        assertEquals(0x203060, centre(core));
        Thread pages = Phone.answer(core, new int[] {-5, -5});
        // Twenty-two frames while the other thread answers the first picture's two pages.
        Phone.frames(core, 0, 22);
        pages.join(5000);
        assertEquals("the second picture follows the first one's pages", 0x603040, centre(core));
        assertEquals(3, stage.mode);
        // skipped while a subtitle box shows, through the loop as the phone runs it: play, not the menu
        CatMID midlet = new CatMID();
        try {
            core = Phone.start(midlet);
            Phone.press(core, -5);
            for (int i = 0; i < 500 && !MessageBox.getInstance(core.stage).visible; i++) {
                GameUtil.sleep(10);
            }
            // The key is held for 200 ms so the phone's own loop sees it, then 800 ms are allowed
            // for the skip to land in play.
            core.keyPressed(-7);
            GameUtil.sleep(200);
            core.keyReleased(-7);
            GameUtil.sleep(800);
        } finally {
            midlet.destroyApp(true);
        }
        stage = core.stage;
        assertEquals(10, stage.mode);
        assertEquals(4, stage.statValue(0, 0, false));
    }

    @Test
    public void theHeroWalksTheCameraFollowsAndAWallStopsHim() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        PlayerState hero = stage.player;
        // Key 52 is the keypad 4 (left). Sixty frames are more than enough to reach the wall.
        Phone.frames(core, 52, 60);
        assertEquals("the wall column stops him", 1, hero.state[0]);
        assertEquals(3, hero.state[1]);
        Phone.frames(core, -2, 40);
        assertTrue(hero.state[1] > 10);
        assertTrue("the view scrolled down", stage.viewport[7] < 0);
        assertEquals(100, hero.hp[0]);
    }

    @Test
    public void aLoadedSceneUnpacksItsCellsAndQuarterFlagsBlock() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        int cell = stage.tileMap[2][3];
        assertEquals("ground", 1, cell >> stage.mapParams[1] & stage.fieldMasks[0]);
        assertEquals("villager set", 3, cell >> stage.mapParams[3] & stage.fieldMasks[2]);
        assertEquals("villager script", 3, cell >> stage.mapParams[4] & stage.fieldMasks[3]);
        assertEquals(20, stage.viewport[10]);
        // 24 tiles of 16 pixels gives 384.
        assertEquals(24 * 16, stage.viewport[9]);
        PlayerState hero = stage.player;
        // grass at (5,10): free; then only its top-left quarter blocked
        assertNull(stage.resolveCollision(5 * 16 + 4, 10 * 16 + 4, 0, 0, hero, false, null, 2));
        stage.tileFlags[1] = (short) (31 << 4 | 31 << 10 | 1);
        // (5 * 16 + 4, 10 * 16 + 4) lies in the tile's top-left quarter. The next probe, at +12,
        // lies in the bottom-right quarter.
        assertSame(hero, stage.resolveCollision(5 * 16 + 4, 10 * 16 + 4, 0, 0, hero, false, null, 2));
        assertNull(stage.resolveCollision(5 * 16 + 12, 10 * 16 + 12, 0, 0, hero, false, null, 2));
    }
}
