package jdev;

import java.util.Vector;

/**
 * The path finder over the tile map: a breadth-first search through the free tiles,
 * four directions a step. The caller clears the three lists after each route.
 */
final class TurnScheduler {
    // cells reached so far, as {col, row, index of the cell it was reached from, own index}
    Vector reachable = new Vector();
    // reached cells whose neighbours are still to be tried, oldest first
    Vector frontier = new Vector();
    // the route found: byte[] {col, row} for each step after the start, the goal last
    Vector path = new Vector();
    private GameStage game;
    // per tile [row][col]: 1 where the ground blocks, plus 2 for each unit marked standing there
    private byte[][] blocked;

    TurnScheduler(GameStage g, byte a, byte b, byte c, byte d, byte[][] dirs, int cols, int rows) {
        this.game = g;
        this.blocked = new byte[rows][cols];
    }

    // a tile can be walked when it has ground and no blocked quarter
    void loadMap(int[][] tileMap) {
        for (int row = 0; row < this.blocked.length; ++row) {
            for (int col = 0; col < this.blocked[row].length; ++col) {
                int ground = tileMap[row][col] >> this.game.mapParams[1] & this.game.fieldMasks[0];
                // Ground g is read at tileFlags[2g - 1]; for ground 3 that is tileFlags[5]. Ground
                // 0 always blocks.
                this.blocked[row][col] = (byte)(ground == 0 || (this.game.tileFlags[(ground << 1) - 1] & 15) != 0 ? 1 : 0);
            }
        }
    }

    void markOccupied(int col, int row) {
        if (this.inMap(col, row)) {
            // Marks add up per unit, so every mark needs its own unmark or the tile stays blocked.
            this.blocked[row][col] += 2;
        }
    }

    void unmarkOccupied(int col, int row) {
        if (this.inMap(col, row)) {
            this.blocked[row][col] -= 2;
        }
    }

    void findPath(int fromCol, int fromRow, int toCol, int toRow, byte[][] dirs) {
        // The goal must be free, even of units. The start is not tested, so a unit standing on it
        // can still search.
        if (!this.free(toCol, toRow)) {
            return;
        }
        // The map is assumed rectangular.
        byte[][] seen = new byte[this.blocked.length][this.blocked[0].length];
        seen[fromRow][fromCol] = 1;
        int[] cell = new int[]{fromCol, fromRow, -1, 0};
        this.reachable.addElement(cell);
        this.frontier.addElement(cell);
        while (this.frontier.size() > 0) {
            cell = (int[])this.frontier.firstElement();
            this.frontier.removeElementAt(0);
            // The goal is tested when a cell is taken, so the route has the fewest steps, with
            // ties going to the earlier direction in dirs.
            if (cell[0] == toCol && cell[1] == toRow) {
                // The start has no parent and is left out. A route to the start itself and no
                // route both leave path empty.
                for (; cell[2] >= 0; cell = (int[])this.reachable.elementAt(cell[2])) {
                    this.path.insertElementAt(new byte[]{(byte)cell[0], (byte)cell[1]}, 0);
                }
                return;
            }
            for (int k = 0; k < dirs.length; ++k) {
                int col = cell[0] + dirs[k][0];
                int row = cell[1] + dirs[k][1];
                if (this.free(col, row) && seen[row][col] == 0) {
                    seen[row][col] = 1;
                    // The own index is the position in reachable. The start is fixed at 0, which
                    // is why reachable must be empty before each search.
                    int[] next = new int[]{col, row, cell[3], this.reachable.size()};
                    this.reachable.addElement(next);
                    this.frontier.addElement(next);
                }
            }
        }
    }

    private boolean inMap(int col, int row) {
        return row >= 0 && row < this.blocked.length && col >= 0 && col < this.blocked[row].length;
    }

    private boolean free(int col, int row) {
        return this.inMap(col, row) && this.blocked[row][col] == 0;
    }
}
