package jdev;

import java.util.Vector;

final class TurnScheduler {
    Vector reachable = new Vector();
    Vector frontier = new Vector();
    Vector path = new Vector();

    TurnScheduler(GameStage g, byte a, byte b, byte c, byte d, byte[][] dirs, int cols, int rows) {
    }

    void loadMap(int[][] tileMap) {
    }

    void markReachable(int col, int row) {
    }

    void unmarkReachable(int col, int row) {
    }

    void computeRange(int fromCol, int fromRow, int toCol, int toRow, byte[][] dirs) {
    }
}
