/*
 * Checks a wolf in the arena in three ways. A wolf that sees the hero chases him and bites. Wolves
 * patrolling from the den follow routes of single steps on grass to the route's end. The routes
 * that the script runner plans go around walls and the hero, and come out empty when the target is
 * a wall or walled in. The wolf's grid cell is read from state[0] and state[1], and its mode from
 * state[29].
 */
package jdev;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class MonsterTest {

    @Test
    public void aWolfSeesTheHeroChasesHimAndBites() throws Exception {
        final GameStage stage = Arena.play(50);
        Unit wolf = Arena.unit(stage, 16);
        Arena.place(stage, 14, 5, 0);
        assertTrue("the hero is bitten", Arena.until(stage, 0, 1, 400, () -> stage.player.hp[0] < 100) > 0);
        // The wolf's state[29] reads 1 while patrolling, as the den test shows, and 3 once it
        // fights.
        assertEquals("fighting", 3, wolf.state[29]);
        assertTrue("it came closer", wolf.state[1] < 9);
    }

    @Test
    public void denWolvesPatrolAlongRoutesTheyFind() throws Exception {
        final GameStage stage = Arena.play(50);
        Arena.warp(stage, 13, 7, 2);
        final Unit wolf = Arena.unit(stage, 16);
        assertEquals("patrolling", 1, wolf.state[29]);
        assertTrue(Arena.until(stage, 0, 1, 100, () -> wolf.waypoints.size() > 0) >= 0);
        // A copy is walked, so the check below sees one fixed route even if the wolf's waypoints
        // change in later frames.
        Vector route = (Vector) wolf.waypoints.clone();
        int col = wolf.state[0], row = wolf.state[1];
        for (int i = 0; i < route.size(); i++) {
            byte[] step = (byte[]) route.elementAt(i);
            // Each step must be at a Manhattan distance of exactly 1 from the cell before it,
            // starting at the wolf's own cell. For example, (3,3) to (3,4) passes, but the
            // diagonal (3,3) to (4,4) does not.
            assertEquals("one tile a step", 1, Math.abs(step[0] - col) + Math.abs(step[1] - row));
            // tileMap is indexed by row and then by column. Masking with 255 reads the low byte as
            // unsigned before comparing it with the grass value 1.
            assertEquals("on grass", 1, stage.tileMap[step[1]][step[0]] & 255);
            col = step[0];
            row = step[1];
        }
        // These final copies are needed because the lambda below can only capture effectively
        // final locals.
        final int endCol = col, endRow = row;
        assertTrue("it walks the route to its end",
                Arena.until(stage, 0, 1, 600, () -> wolf.state[0] == endCol && wolf.state[1] == endRow) >= 0);
    }

    @Test
    public void routesGoAroundWallsAndTheHeroAndNoneLeadsIntoAWall() throws Exception {
        GameStage stage = Arena.play(50);
        Arena.warp(stage, 13, 7, 2);
        Unit wolf = Arena.unit(stage, 16);
        // the den's wall bar fills row 4 from col 3 to 12: round its left end
        assertEquals(4, route(stage, wolf, 3, 5).size());
        assertCell(2, 4, wolf.waypoints.elementAt(1));
        assertCell(3, 5, wolf.waypoints.lastElement());
        // the hero standing in the gap: round him
        Arena.place(stage, 2, 4, 0);
        // With the hero on (2,4), the detour widens to column 1 and takes six steps: (2,3), (1,3),
        // (1,4), (1,5), (2,5), (3,5). Its third step is (1,4).
        assertEquals(6, route(stage, wolf, 3, 5).size());
        assertCell(1, 4, wolf.waypoints.elementAt(2));
        assertEquals("a wall tile", 0, route(stage, wolf, 5, 4).size());
        assertEquals("walled in", 0, route(stage, wolf, 7, 14).size());
    }

    // the route a script asks for the wolf from (3, 3)
    private static Vector route(GameStage stage, Unit wolf, int col, int row) {
        // The wolf is reset to (3,3) before every call. The sizes asserted above (4, then 6, then
        // 0) show that each call leaves only the new route in waypoints.
        wolf.state[0] = 3;
        wolf.state[1] = 3;
        stage.menu.routeTo(wolf, (byte) col, (byte) row);
        return wolf.waypoints;
    }

    private static void assertCell(int col, int row, Object cell) {
        // A waypoint is a byte[] holding the column and then the row.
        assertEquals(col, ((byte[]) cell)[0]);
        assertEquals(row, ((byte[]) cell)[1]);
    }
}
