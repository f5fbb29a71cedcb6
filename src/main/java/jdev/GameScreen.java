/*
 * Draws a scrollable node map: each node sits on a grid cell, links are drawn as lines between
 * nodes, and the view is centred on the node held in cursor. The constructor and step both
 * recompute originX/originY from the cursor's cell, and paint reads only those offsets, so a move
 * shows on the next paint. onKey turns direction keys into step calls through the transitions
 * table. Every key that does not leave through back() ends by setting transition to 4 and bit 0 of
 * game.dirtyFlags, and paint resets dirtyFlags to 0.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

    // grid column/row of each map node
    private byte[][] cellPositions = {
        {6,4},{6,4},{6,4},{1,1},{1,1},{1,1},{1,3},{2,2},{2,1},{3,3},{3,4},{3,5},{3,5},{3,5},{3,5},{3,5},
        {3,6},{3,6},{3,7},{3,8},{4,9},{5,9},{6,8},{6,7},{6,6},{7,7},{4,7},{8,7},{6,5},{4,6},{4,6},{4,6},{4,6},{4,6},
        {6,9},{6,10},{7,9},{7,10},{5,10},{8,7},{8,7},{8,7},{8,7},{8,7},{8,7},{8,7},{8,7},{8,7},{8,7}
    };

    // connection links: {fromNode, toNode, line style}
    private byte[][] links = {
        {8,7,0},{7,6,2},{7,9,3},{9,10,0},{10,11,0},{11,16,0},{16,18,0},{18,19,0},{19,20,3},{20,21,1},
        {22,21,2},{23,22,0},{24,23,0},{28,24,0},{23,25,1},{25,27,1},{26,23,1},{29,26,0},{22,34,0},{34,36,1},
        {34,35,0},{36,37,0},{35,37,1},{38,35,1}
    };

    // transitions[currentCell][direction] => nextCell
    // direction: 0=down, 1=right, 2=up, 3=left
    private byte[][] transitions = {
        {28,0,0,0},{1,1,1,1},{2,2,2,2},{0,0,0,0},{0,0,0,0},{0,0,0,0},{6,7,6,6},{9,7,8,6},{7,8,8,8},{10,9,7,9},
        {11,10,9,10},{16,11,10,11},{16,12,10,12},{16,13,10,13},{16,14,10,14},{16,15,10,15},{18,16,11,16},{18,17,11,17},
        {19,18,16,18},{20,19,18,19},{20,21,19,20},{21,22,21,20},{34,22,23,21},{22,25,24,26},{23,24,28,24},{25,27,25,23},
        {26,23,29,26},{27,27,27,25},{24,28,0,28},{26,29,29,29},{26,30,30,30},{26,31,31,31},{26,32,32,32},{26,33,33,33},
        {35,36,22,34},{35,37,34,38},{37,36,36,34},{37,37,36,35},{38,35,38,38},{39,39,39,25},{40,40,40,25},{41,41,41,25},
        {42,42,42,25},{43,43,43,25},{44,44,44,25},{45,45,45,25},{46,46,46,25},{47,47,47,25},{48,48,48,25}
    };

    /**
     * Node the view is centred on and whose title is shown; it starts at game.mode and changes
     * only through step.
     */
    private byte cursor;
    private byte cellSize;
    /**
     * Pixel inset used both to offset cell sprites and to pull link endpoints back from node
     * centres.
     */
    private byte pad;
    /**
     * Node index per chapter, read in paint for chapters whose state is 1 or 2; a -1 entry would
     * suppress that chapter's marker.
     */
    private short[] markers;
    /**
     * Screen offset that, added to a node's grid position, places the cursor node at screen
     * centre.
     */
    private short originX;
    private short originY;

    public GameScreen(GameStage game) {
        super(game);
        markers = new short[]{ 0, 0, 7, 8, 11, 11, 27, 29, 29, 38, 38, 38, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27 };
        cellSize = 30;
        pad = 10;
        // With a 240-pixel width and column 6: 6*30-15 = 165, so originX = 120-165 = -45 and the
        // node draws at 165-45 = 120, the centre.
        originX = (short)(GameUtil.screenWidth / 2 - (cellPositions[game.mode][0] * cellSize - cellSize / 2));
        originY = (short)(GameUtil.screenHeight / 2 - (cellPositions[game.mode][1] * cellSize - cellSize / 2));
        cursor = game.mode;
        pendingAction = game.lastAction;
    }

    // direction: 0=down, 1=right, 2=up, 3=left
    private void step(int direction) {
        // Row = current node, column = direction; cellPositions and transitions have one row each
        // (49), so any result is a valid index. For node 7 ({9,7,8,6}) down gives 9, up gives 8,
        // and right returns 7, so the view stays put.
        cursor = transitions[cursor][direction];
        originX = (short)(GameUtil.screenWidth / 2 - (cellPositions[cursor][0] * cellSize - cellSize / 2));
        originY = (short)(GameUtil.screenHeight / 2 - (cellPositions[cursor][1] * cellSize - cellSize / 2));
    }

    final void paint(Graphics g) {
        drawHeader(g, transition, 0);
        // Index 2 yields the panel's top-left corner and index 3 below its bottom-right corner,
        // used as left/top and right/bottom.
        short[] pos = config.layoutPoint(null, config.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 2);
        short left = pos[0];
        short top = pos[1];
        short[] dims = config.layoutPoint(null, config.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 3);
        // Width screenWidth - 2*left makes the box symmetric about the screen centre.
        config.drawBox(g, left, top, GameUtil.screenWidth - (left << 1), dims[1] - top, 16771517, 16, 16, 0, 5, 3);
        // The bottom 25 pixels of the panel are left out of the map area; the title is drawn
        // there.
        g.setClip(pos[0] + 4, pos[1] + 4, (dims[0] - pos[0]) - 7, ((dims[1] - pos[1]) - 8) - 25);
        // Same rectangle as the clip above but as {left, top, right, bottom} corners, for
        // drawSprite.
        short[] clip = {
            (short)(pos[0] + 4), (short)(pos[1] + 4),
            (short)((dims[0] - pos[0]) - 7 + pos[0] + 4), (short)((dims[1] - pos[1]) - 8 + pos[1] + 4 - 25)
        };
        for (int i = 0; i < cellPositions.length; i++) {
            // Nodes 3, 4 and 5 get no cell sprite; their transitions rows only lead back to node
            // 0.
            if (i != 3 && i != 4 && i != 5) {
                int px = cellPositions[i][0] * cellSize - cellSize / 2 + originX;
                int py = cellPositions[i][1] * cellSize - cellSize / 2 + originY;
                config.drawSprite(g, config.cellSheet, px - pad, py - pad, 15, 0, clip);
            }
        }
        // The lines below are clipped only by the Graphics clip, not the clip array, so it is set
        // again.
        g.setClip(pos[0] + 4, pos[1] + 4, (dims[0] - pos[0]) - 7, ((dims[1] - pos[1]) - 8) - 25);
        for (int i = 0; i < links.length; i++) {
            g.setColor(0);
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            // Each style moves the endpoints by pad so the line starts and ends at the node
            // sprite's edge rather than its centre.
            switch (links[i][2]) {
                case 0: // vertical
                    x1 = cellPositions[links[i][0]][0] * cellSize - cellSize / 2 + originX;
                    y1 = cellPositions[links[i][0]][1] * cellSize - cellSize / 2 + originY + pad;
                    x2 = cellPositions[links[i][1]][0] * cellSize - cellSize / 2 + originX;
                    y2 = cellPositions[links[i][1]][1] * cellSize - cellSize / 2 + originY - pad;
                    break;
                case 1: // horizontal
                    x1 = cellPositions[links[i][0]][0] * cellSize - cellSize / 2 + originX + pad;
                    y1 = cellPositions[links[i][0]][1] * cellSize - cellSize / 2 + originY;
                    x2 = cellPositions[links[i][1]][0] * cellSize - cellSize / 2 + originX - pad;
                    y2 = cellPositions[links[i][1]][1] * cellSize - cellSize / 2 + originY;
                    break;
                case 2: // diagonal toward lower left
                    x1 = cellPositions[links[i][0]][0] * cellSize - cellSize / 2 + originX - pad;
                    y1 = cellPositions[links[i][0]][1] * cellSize - cellSize / 2 + originY + pad;
                    x2 = cellPositions[links[i][1]][0] * cellSize - cellSize / 2 + originX + pad;
                    y2 = cellPositions[links[i][1]][1] * cellSize - cellSize / 2 + originY - pad;
                    break;
                case 3: // diagonal toward lower right
                    x1 = cellPositions[links[i][0]][0] * cellSize - cellSize / 2 + originX + pad;
                    y1 = cellPositions[links[i][0]][1] * cellSize - cellSize / 2 + originY + pad;
                    x2 = cellPositions[links[i][1]][0] * cellSize - cellSize / 2 + originX - pad;
                    y2 = cellPositions[links[i][1]][1] * cellSize - cellSize / 2 + originY - pad;
                    break;
            }
            g.drawLine(x1, y1, x2, y2);
        }
        for (int i = 0; i < game.chapterStates.length; i++) {
            // Only chapters with state 1 or 2 get a frame-1 marker at their node.
            if ((game.chapterStates[i][0] == 1 || game.chapterStates[i][0] == 2) && markers[i] != -1) {
                int mx = cellPositions[markers[i]][0] * cellSize - cellSize / 2 + originX;
                int my = cellPositions[markers[i]][1] * cellSize - cellSize / 2 + originY;
                config.drawSprite(g, config.markerSheet, mx, my, 15, 1, clip);
            }
        }
        // The frame-0 marker marks game.mode, not cursor, so it stays on the current node while
        // the view scrolls.
        int cx = cellPositions[game.mode][0] * cellSize - cellSize / 2 + originX;
        int cy = cellPositions[game.mode][1] * cellSize - cellSize / 2 + originY;
        config.drawSprite(g, config.markerSheet, cx, cy, 15, 0, clip);
        // Alternates 0 and 1 every four counter ticks, flipping the centre sprite between frames
        // 13 and 14.
        int blink = (game.packedCounters[0] / 4) % 2;
        config.drawSprite(g, config.cellSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, blink + 13, -1, clip);
        g.setColor(0);
        // Title is the cursor's line from text block 7, so it follows the scrolled view.
        String title = GameUtil.lineAt(config.texts[7], cursor);
        dims = config.layoutPoint(null, config.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 3);
        // Anchor 20 is Graphics.TOP|LEFT; x is offset by half the string width to centre it.
        g.drawString(title, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(title) / 2, dims[1] - 25, 20);
        // Cycles 1, 2, 3 every two ticks, making the four edge arrows bob outward.
        int arrowOffset = game.packedCounters[0] / 2 % 3 + 1;
        config.drawSprite(g, config.cellSheet, GameUtil.screenWidth / 2 - 4, dims[1] + arrowOffset, 4, 3, null);
        config.drawSprite(g, config.cellSheet, GameUtil.screenWidth / 2 - 4, top - 7 - arrowOffset, 4, 2, null);
        config.drawSprite(g, config.cellSheet, dims[0] + arrowOffset, (dims[1] + top) / 2, 4, 1, null);
        config.drawSprite(g, config.cellSheet, left - arrowOffset, (dims[1] + top) / 2, 4, 0, null);
        pos = config.layoutPoint(null, config.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 1);
        // With a pending action the soft-key set is 3 instead of 2.
        if (pendingAction != -1) {
            drawSoftKeys(g, GameUtil.screenWidth - pos[0], pos[1], 3);
        } else {
            drawSoftKeys(g, GameUtil.screenWidth - pos[0], pos[1], 2);
        }
        game.dirtyFlags = 0;
    }

    final void onKey(int key) {
        switch (key) {
            // With a pending action, keys -7, -6, -5 and 53 clear game.lastAction and leave via
            // back(), returning before the repaint request below.
            case -7:
                if (pendingAction != -1) {
                    game.lastAction = -1;
                    back();
                    return;
                } else {
                    game.statValue(0, 14, true);
                    game.overlays.removeAllElements();
                    game.overlays.trimToSize();
                    game.drawn = true;
                    config.refresh();
                }
                break;
            case -6:
            case -5:
            case 53:
                if (pendingAction != -1) {
                    game.lastAction = -1;
                    back();
                    return;
                } else {
                    config.refresh();
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // Both the arrow codes and the digit codes (50, 52, 54, 56 are '2', '4', '6', '8')
                // move one step; each key matches just one of the tests.
                if (key == -2 || key == 56) {
                    step(0); // down
                }
                if (key == -1 || key == 50) {
                    step(2); // up
                }
                if (key == -4 || key == 54) {
                    step(1); // right
                }
                if (key == -3 || key == 52) {
                    step(3); // left
                }
                config.refresh();
                break;
        }
        // Reached for unlisted keys too, so every such key forces a repaint.
        transition = 4;
        game.dirtyFlags |= 1;
    }
}
