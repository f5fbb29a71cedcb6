/*
 * Runs a nine-entry shop menu screen: the constructor sizes the list rows, paint draws the
 * scrolling list with a bouncing cursor and an optional two-choice popup, and handleCommand moves
 * the selection or buys the chosen entry. Entries are paid for either with player gold after a
 * MessageBox confirmation or through game.sendSms, and each purchase records its result in
 * config.states or player fields. Every successful purchase builds a Purchase on game and calls
 * commit on it at once. handleCommand ends by setting BaseScreen.transition and raising a bit in
 * game.dirtyFlags, which paint clears once it has drawn.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen2
extends BaseScreen {
    /**
     * Static, so it is shared by every instance; when non-zero, the back key calls back() and
     * resets it to 0 instead of running the normal exit steps.
     */
    public static int pending = 0;
    /**
     * Holds a Purchase only between its construction and commit in handleCommand; it is set back
     * to null straight afterwards.
     */
    private Purchase task = null;

    public ShopScreen2(GameStage game) {
        super(game);
        // Usable list height: the distance between layout points 2 and 3 of the current
        // transition, less 8 pixels of padding.
        int listHeight = this.pointDistance(BaseScreen.transition, 2, BaseScreen.transition, 3, true) - 8;
        this.itemCount = 9;
        // layout[2] is the row height: the list height shared over all nine entries, but never
        // under 26 pixels. For example, a height of 200 gives 22, which is raised to 26.
        this.layout[2] = (byte)(listHeight / this.itemCount);
        if (this.layout[2] < 26) {
            this.layout[2] = 26;
        }
        // layout[1] is the number of visible rows. Continuing the example, 200 / 26 gives 7 rows;
        // a height of 300 gives rows of 33 and 300 / 33 = 9, so the list fits with no scrolling.
        this.layout[1] = (byte)(listHeight / this.layout[2]);
        // The cap keeps the visible row count from exceeding the nine entries.
        if (this.layout[1] > this.itemCount) {
            this.layout[1] = (byte)this.itemCount;
        }
    }

    final void paint(Graphics graphics) {
        this.drawHeader(graphics, BaseScreen.transition, 0);
        int cursorX = -1;
        int cursorY = -1;
        // The panel's top-left corner comes from layout point 2 and its bottom from point 3, the
        // same points the constructor measured, so the rows fit the box.
        short[] topLeft = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, BaseScreen.transition, 2);
        short left = topLeft[0];
        short top = topLeft[1];
        short[] bottomRight = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, BaseScreen.transition, 3);
        // The box is centred horizontally because its width is the screen width less twice the
        // left margin.
        GameUtil.drawBox(graphics, left, top, GameUtil.screenWidth - (left << 1), bottomRight[1] - top, 16771517, 16, 16, 0, 5, 3);
        byte visibleRows = this.layout[1];
        // first visible row, chosen so the cursor stays on the last visible line
        int first = this.selected - visibleRows + 1;
        // When the selection is within the first screenful, the list starts at entry 0. For
        // example, with 7 visible rows and selection 8, first is 2 and rows show entries 2 to 8.
        if (first < 0) {
            first = 0;
        }
        int rowY = top + 8;
        byte rowHeight = this.layout[2];
        for (int i = 0; i < visibleRows; i++) {
            int entry = (i + first) % this.itemCount;
            GameUtil.drawSprite(graphics, GameUtil.panelSheet, GameUtil.screenWidth / 2, rowY, 9, -1, null);
            // Each label is the entry-th line of texts[2], so that text must hold at least nine
            // newline-separated lines.
            String label = GameUtil.split(GameUtil.texts[2], '\n')[entry];
            GameUtil.drawText(label, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(label) / 2, rowY + 3, graphics, 5912108, 13669736, 20);
            if (entry == this.selected) {
                // The cursor sits 40 pixels right of centre and 12 pixels below the row top; -1 in
                // both coordinates means no selected row was drawn.
                cursorX = GameUtil.screenWidth / 2 + 30 + 10;
                cursorY = rowY + 10 + 2;
            }
            rowY += rowHeight;
        }
        if (cursorX != -1 && cursorY != -1) {
            // The cursor offset cycles through 1, 2 and 3 as packedCounters[0] advances, changing
            // every two counts; for example, a counter of 10 gives 5 % 3 + 1 = 3.
            int bounce = this.game.packedCounters[0] / 2 % 3 + 1;
            // While the popup is open the list cursor stays still, so only the popup cursor
            // appears to move.
            if (this.subMode != 0) {
                bounce = 0;
            }
            GameUtil.drawSprite(graphics, GameUtil.iconSheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // A positive subMode opens a 150 by 96 popup with two rows 30 pixels apart. Its labels
        // come from texts[13 + subMode - 1], so subMode 1 reads texts[13].
        if (this.subMode > 0) {
            GameUtil.drawBox(graphics, GameUtil.screenWidth / 2 - 70 - 5, GameUtil.screenHeight / 2 - 48, 150, 96, 16771517, 16, 16, 0, 5, 3);
            for (int i = 0; i < 2; i++) {
                GameUtil.drawSprite(graphics, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 48 + i * 30 + 15, 9, -1, null);
                String label = GameUtil.split(GameUtil.texts[13 + this.subMode - 1], '\n')[i];
                GameUtil.drawText(label, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(label) / 2, GameUtil.screenHeight / 2 - 48 + i * 30 + 15 + 3, graphics, 5912108, 13669736, 20);
                // Only the row matching quantity moves the cursor; otherwise the cursor keeps its
                // position from the list.
                if (i != this.quantity) continue;
                cursorX = GameUtil.screenWidth / 2 + 30 + 10;
                cursorY = GameUtil.screenHeight / 2 - 48 + i * 30 + 15 + 10 + 2;
            }
            if (cursorX != -1 && cursorY != -1) {
                int bounce = this.game.packedCounters[0] / 2 % 3 + 1;
                GameUtil.drawSprite(graphics, GameUtil.iconSheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
            }
            drawSoftKeys(graphics, GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 + 48, 3);
        }
        GameUtil.drawSprite(graphics, GameUtil.cellSheet, GameUtil.screenWidth / 2 - 4, top - 2, 4, 2, null);
        GameUtil.drawSprite(graphics, GameUtil.cellSheet, GameUtil.screenWidth / 2 - 4, bottomRight[1] - 10, 4, 3, null);
        short[] keyPos = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, BaseScreen.transition, 1);
        drawSoftKeys(graphics, GameUtil.screenWidth - keyPos[0], keyPos[1], 3);
        // Clearing every dirty flag marks the screen as drawn; handleCommand sets bit 1 again to
        // ask for the next repaint.
        this.game.dirtyFlags = 0;
    }

    /**
     * Dispatches one key code: navigation codes move the list or popup index, select codes buy the
     * selected entry, and -7 closes the popup or leaves the screen. Codes not in the switch still
     * reach the transition and repaint steps at the end.
     */
    final void handleCommand(int n) {
        switch (n) {
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: {
                // The same keys move the list selection over nine entries when no popup is open,
                // or the popup choice over two entries when one is.
                if (this.subMode == 0) {
                    this.selected = (byte)GameUtil.clampIndex(this.selected, this.itemCount, n, 6);
                } else {
                    this.quantity = (byte)GameUtil.clampIndex(this.quantity, 2, n, 6);
                }
                this.config.refresh();
                break;
            }
            case -6: 
            case -5: 
            case 53: {
                if (this.subMode == 0) {
                    switch (this.selected) {
                        case 0: {
                            // Gold purchases follow one pattern: do nothing unless not yet owned
                            // and the timer is below 1, ask for confirmation, then deduct the
                            // price and set the state only if gold covers it. For example, 35000
                            // gold leaves 5000; 20000 gold changes nothing and shows a message.
                            if (this.config.states[0] != 2 && this.config.timers[2] < 1) {
                                if (MessageBox.getInstance(this.game).confirm("\u662f\u5426\u9700\u8981\u82b1\u8d3930000\u94f6\u4e24\u8d2d\u4e70\u8d85\u7ea7\u7075\u6c14", (byte)0)) {
                                    if (this.game.player.gold >= 30000) {
                                        this.game.player.gold -= 30000;
                                        this.config.states[0] = 2;
                                        this.task = new Purchase(this.game);
                                        this.task.commit();
                                        this.task = null;
                                        MessageBox.getInstance(this.game).show("\u8d2d\u4e70\u6210\u529f\uff01", null, 2);
                                        break;
                                    }
                                    MessageBox.getInstance(this.game).show("\u94f6\u4e24\u4e0d\u8db3\uff01", null, 2);
                                    break;
                                }
                                break;
                            }
                            if (this.config.states[0] == 2) {
                                MessageBox.getInstance(this.game).show("\u5df2\u7ecf\u8d2d\u4e70\u8d85\u7ea7\u7075\u6c14", null, 2);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // sendSms comes last in the && chain, so it is only called when the
                            // entry is not already at state 4 and timers[0] is below 1.
                            if (this.config.states[1] != 4 && this.config.timers[0] < 1 && this.game.sendSms((byte)2, " IF3", 1, -1)) {
                                this.config.states[1] = 4;
                                this.task = new Purchase(this.game);
                                this.task.commit();
                                this.task = null;
                                break;
                            }
                            if (this.config.states[1] != 4) break;
                            MessageBox.getInstance(this.game).show("\u76ee\u524d\u7ecf\u9a8c\u500d\u6570\u5df2\u4e3a5\u500d", null, 2);
                            break;
                        }
                        case 2: {
                            // A successful send adds 50000 gold. The cap is applied after
                            // refreshRank, so 980000 gold becomes 1030000 and is then cut to
                            // 999999.
                            if (this.config.timers[1] < 1 && this.game.sendSms((byte)8, " IF9", 1, -1)) {
                                this.config.timers[1] = 0;
                                this.task = new Purchase(this.game);
                                this.task.commit();
                                this.task = null;
                                this.game.player.gold += 50000;
                                this.game.refreshRank(3, true);
                                if (this.game.player.gold > 999999) {
                                    this.game.player.gold = 999999;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Only offered below a player state[5] of 99; once it equals 99, a
                            // message is shown in place of the purchase.
                            if (this.game.player.state[5] < 99 && this.config.timers[7] < 1 && this.game.sendSms((byte)7, " IF8", 1, 7)) {
                                this.config.timers[7] = 0;
                                // Each of the five passes recomputes experience[1] -
                                // experience[0], so it reflects whatever addExperience changed in
                                // the previous pass.
                                for (int i = 0; i < 5; ++i) {
                                    this.game.player.addExperience(this.game.player.experience[1] - this.game.player.experience[0], true);
                                }
                                // states[2] counts how many times this entry has been bought.
                                this.config.states[2]++;
                                this.task = new Purchase(this.game);
                                this.task.commit();
                                this.task = null;
                                break;
                            }
                            if (this.game.player.state[5] != 99) break;
                            MessageBox.getInstance(this.game).show("\u7b49\u7ea7\u5df2\u7ecf\u6700\u9ad8", null, 2);
                            break;
                        }
                        case 4: {
                            if (this.config.states[3] == 0 && this.config.timers[10] < 1) {
                                if (MessageBox.getInstance(this.game).confirm("\u662f\u5426\u9700\u8981\u82b1\u8d3930000\u94f6\u4e24\u8d2d\u4e70\u81ea\u52a8\u8865\u8840", (byte)0)) {
                                    if (this.game.player.gold >= 30000) {
                                        this.game.player.gold -= 30000;
                                        this.config.states[3] = 1;
                                        this.task = new Purchase(this.game);
                                        this.task.commit();
                                        this.task = null;
                                        MessageBox.getInstance(this.game).show("\u8d2d\u4e70\u6210\u529f\uff01", null, 2);
                                        break;
                                    }
                                    MessageBox.getInstance(this.game).show("\u94f6\u4e24\u4e0d\u8db3\uff01", null, 2);
                                    break;
                                }
                                break;
                            }
                            if (this.config.states[3] != 1) break;
                            MessageBox.getInstance(this.game).show("\u5df2\u7ecf\u8d2d\u4e70", null, 2);
                            break;
                        }
                        case 5: {
                            // Entries 5 and 6 are only available when player difficulty is above
                            // 1; at lower values a message is shown, except that entry 5 shows
                            // nothing once states[7] is 1.
                            if (this.game.player.difficulty > 1) {
                                if (this.config.timers[8] < 1 && this.game.sendSms((byte)11, " IF12", 1, 8)) {
                                    this.config.states[7] = 1;
                                    this.task = new Purchase(this.game);
                                    this.task.commit();
                                    this.task = null;
                                    MessageBox.getInstance(this.game).show(this.game.hints[104], null, 2);
                                    break;
                                }
                                if (this.config.states[7] != 1) break;
                                MessageBox.getInstance(this.game).show("\u5df2\u8d2d\u4e70\u8f7b\u529f\u5f62\u6001", null, 2);
                                break;
                            }
                            if (this.config.states[7] == 1) break;
                            MessageBox.getInstance(this.game).show("\u6b64\u529f\u80fd\u4f1a\u5728\u5267\u60c5\u5f00\u542f\u540e\u5f00\u653e", null, 2);
                            break;
                        }
                        case 6: {
                            if (this.game.player.difficulty > 1) {
                                if (this.game.sendSms((byte)12, " IF13", 1, -1)) {
                                    // Sums the points across all skills and returns one fewer to
                                    // progress, matching the single point skill 16 keeps
                                    // afterwards. For example, a total of 12 adds 11.
                                    int n3 = 0;
                                    for (int i = 0; i < this.game.player.skillTable.length; ++i) {
                                        n3 += this.game.player.skillTable[i][1];
                                    }
                                    --n3;
                                    this.game.player.progress += n3;
                                    for (int i = 0; i < this.game.player.skillTable.length; ++i) {
                                        this.game.player.skillTable[i][1] = 0;
                                    }
                                    this.game.player.skillTable[16][1] = 1;
                                    // Every equipped slot is emptied to -1 except one holding
                                    // skill 16, the only skill left with points.
                                    for (int i = 0; i < 4; ++i) {
                                        if (this.game.player.equippedSkills[i] == 16) continue;
                                        this.game.player.equippedSkills[i] = -1;
                                    }
                                    MessageBox.getInstance(this.game).show(this.game.hints[90], null, 2);
                                    break;
                                }
                                break;
                            }
                            MessageBox.getInstance(this.game).show("\u6b64\u529f\u80fd\u4f1a\u5728\u5267\u60c5\u5f00\u542f\u540e\u5f00\u653e", null, 2);
                            break;
                        }
                        case 7: {
                            if (this.config.states[4] == 1) {
                                MessageBox.getInstance(this.game).show("\u5df2\u8d2d\u4e70\u5b9d\u7bb1\u89e3\u9501", null, 2);
                                break;
                            }
                            // Unlike entries 0 and 4, this entry has no timer check; only
                            // states[4] == 1 blocks it.
                            if (MessageBox.getInstance(this.game).confirm("\u662f\u5426\u9700\u8981\u82b1\u8d3915000\u94f6\u4e24\u8d2d\u4e70\u5b9d\u7bb1\u89e3\u9501", (byte)0)) {
                                if (this.game.player.gold >= 15000) {
                                    this.game.player.gold -= 15000;
                                    this.config.states[4] = 1;
                                    this.task = new Purchase(this.game);
                                    this.task.commit();
                                    this.task = null;
                                    MessageBox.getInstance(this.game).show("\u8d2d\u4e70\u6210\u529f\uff01", null, 2);
                                } else {
                                    MessageBox.getInstance(this.game).show("\u94f6\u4e24\u4e0d\u8db3\uff01", null, 2);
                                }
                            }
                            break;
                        }
                        case 8: {
                            // This entry can be bought again and again; each purchase costs 15000
                            // gold and gives item 131.
                            if (MessageBox.getInstance(this.game).confirm("\u662f\u5426\u9700\u8981\u82b1\u8d3915000\u94f6\u4e24\u8d2d\u4e701\u4e2a\u805a\u7075\u77f3", (byte)0)) {
                                if (this.game.player.gold >= 15000) {
                                    this.game.player.gold -= 15000;
                                    // no room in the inventory: drop the item on the ground next to the player
                                    if (!this.game.player.addItem(131, 6, 5, true)) {
                                        // A ground marker is five shorts: item id, screen x,
                                        // screen y, then 6 and 5, the same values passed to
                                        // addItem.
                                        short[] sArray = new short[5];
                                        short[] sArray2 = new short[2];
                                        // The drop point is the player's position shifted by the
                                        // first combat offset, converted to screen coordinates by
                                        // isoToScreen into sArray2.
                                        int s = (short)this.game.player.state[0] + this.game.combat.offsets[0][0];
                                        int s2 = (short)this.game.player.state[1] + this.game.combat.offsets[0][1];
                                        sArray[0] = 131;
                                        sArray[3] = 6;
                                        sArray[4] = 5;
                                        this.game.isoToScreen(s, s2, sArray2);
                                        sArray[1] = sArray2[0];
                                        sArray[2] = sArray2[1];
                                        this.game.combat.markers.addElement(sArray);
                                    }
                                    MessageBox.getInstance(this.game).show("\u8d2d\u4e70\u6210\u529f\uff01", null, 2);
                                    break;
                                }
                                MessageBox.getInstance(this.game).show("\u94f6\u4e24\u4e0d\u8db3\uff01", null, 2);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Refresh runs after every select key, even when no purchase was made.
                this.config.refresh();
                break;
            }
            case -7: {
                if (this.subMode == 0) {
                    // With pending set, back() is called and the method returns at once, so
                    // transition and dirtyFlags are left unchanged.
                    if (pending != 0) {
                        this.back();
                        pending = 0;
                        return;
                    }
                    this.game.statValue(0, 14, true);
                    // Leaving the shop clears every overlay and shrinks the vector's capacity
                    // before flagging game.drawn.
                    this.game.overlays.removeAllElements();
                    this.game.overlays.trimToSize();
                    this.game.drawn = true;
                } else {
                    // With the popup open, back only closes it and resets the popup choice to the
                    // first row.
                    this.quantity = 0;
                    this.subMode = 0;
                }
                this.config.refresh();
                break;
            }
        }
        // Reached after every code except the pending back path; bit 1 of dirtyFlags asks for a
        // repaint, which paint then clears.
        BaseScreen.transition = 7;
        this.game.dirtyFlags |= 1;
    }

    /**
     * Returns twice the successor of n; for example, 3 gives 2 * 4 = 8, and 0 gives 2.
     */
    public static int twiceNext(int n) {
        int n2 = 0;
        n2 = 2 * (n + 1);
        return n2;
    }
}
