/*
 * Runs a shop-like panel whose behaviour depends on the shared `mode` value. Mode 0 is a
 * three-entry menu and mode 1 a two-entry menu. Modes 2, 3 and 4 show item grids with a scrolling
 * detail box for buying, selling and crafting. Mode 5 is a paid warp list built from text 9.
 * drawPanel renders whatever the current mode, sub-mode, selection and static scroll describe.
 * handleKey changes those values and the player's gold and stock, then sets `transition` and bit 0
 * of `game.dirtyFlags` so the next frame is redrawn; drawPanel clears those flags when it
 * finishes. Item rows in `super.items` are byte arrays: columns 0 and 1 hold ids, column 3 is a
 * type code that chooses the lookup table, column 4 is an enchant, columns 5 onward hold sockets,
 * and column 8 is the socket count.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no game data of its own beyond the mode 5 warp table and the quantity limit; everything
 * else is read from or written to `game` and the BaseScreen fields.
 */
public final class ProductPanel extends BaseScreen {
    /**
     * Static, so the value is shared by every instance and survives between panels. It is the
     * upward pixel offset of the auto-scrolling detail text. It grows by 2 each frame while no
     * quantity dialog is open and is reset to 0 on navigation, on cancel and after a sale.
     */
    private static short scroll = 0;
    /**
     * The next four arrays are filled only when the panel is built in mode 5 and stay null in any
     * other mode. Mode 5 drawing and key handling index them by `selected`.
     */
    private short[] prices;
    private short[] levels;
    /**
     * Upper bound handed to clampIndex for `quantity` in the two quantity dialogs. When buying it
     * is 99 minus the owned count; when selling it is the owned count.
     */
    private byte maxCount;
    private String[] rows;
    private String[] names;
    /**
     * True only for the span of one completePurchase call made after a successful SMS request.
     * While it is true that call skips the gold fee and the consumption of ingredients and base
     * item.
     */
    private boolean autoCraft = false;
    /**
     * Keeps the wrapped detail lines from the last frame. Its length sets the scroll wrap-around
     * limit, so it starts as one empty line rather than null.
     */
    private String[] lines = new String[]{""};

    public ProductPanel(GameStage gameStage) {
        super(gameStage);
        // The grid layout is read elsewhere as layout[0] columns, layout[1] rows visible per page
        // and layout[2] cell size in pixels. Here that gives 7 columns, 2 visible rows and
        // 20-pixel cells.
        super.layout[2] = 20;
        super.layout[1] = 2;
        super.layout[0] = 7;
        // This is a provisional grid size. The mode switches in handleKey overwrite itemCount when
        // a grid is opened.
        super.itemCount = game.player.bagCapacity;
        mode = game.panelMode;
        // Only the warp list needs precomputed data. Each line of text 9 is a '|' record: field 0
        // is the name, 1 the price, 2 to 5 the warpTo arguments, and 6 the required level. For
        // example, "A|500|1|2|3|4|10" gives name A, price 500, level 10 and warp arguments 1, 2,
        // 3, 4.
        if (mode == 5) {
            this.rows = GameUtil.split(GameUtil.texts[9], '\n');
            this.names = new String[this.rows.length];
            this.prices = new short[this.rows.length];
            this.levels = new short[this.rows.length];

            for(int i = 0; i < this.rows.length; ++i) {
                this.names[i] = GameUtil.split(this.rows[i], '|')[0];
                // parseInt throws NumberFormatException on a non-numeric field, and the cast to
                // short wraps any value above 32767.
                this.prices[i] = (short)Integer.parseInt(GameUtil.split(this.rows[i], '|')[1]);
                this.levels[i] = (short)Integer.parseInt(GameUtil.split(this.rows[i], '|')[6]);
            }
        }

    }

    /**
     * Draws one frame for the current mode and then the shared cursor and soft keys. It reads the
     * layout points from panelSheet using `transition`, so the boxes follow whatever transition
     * value handleKey set.
     */
    final void drawPanel(Graphics g) {
        short[] coord = null;
        short x1 = 0;
        short y1 = 0;
        int cursorX = -1;
        int cursorY = -1;
        // One buffer is reused for every formatted number and string in this method. Each use is
        // followed by setLength(0); without that, the next append would be concatenated onto the
        // previous text.
        StringBuffer tmp = new StringBuffer();
        byte cellSize = super.layout[2];
        byte columnCount = super.layout[0];
        switch(mode) {
            case 0:
            case 1: {
                // Modes 0 and 1 share this code. Mode 0 shows hints 3 to 5, and mode 1 shows hints
                // 6 and 7 because each row reads hint row + 3 + offset.
                int entryCount = 3;
                int offset = 0;
                if (mode == 1) {
                    entryCount = 2;
                    offset = 3;
                }

                // Centres a box 106 pixels wide and entryCount * 27 + 12 pixels tall, then draws
                // it 20 pixels taller. For example, with a screen height of 320 and three entries,
                // y1 = (320 - 81 - 12) / 2 = 113 and the box height is 320 - 226 + 20 = 114.
                x1 = (short)((GameUtil.screenWidth - 106) / 2);
                y1 = (short)((GameUtil.screenHeight - entryCount * 27 - 12) / 2);
                GameUtil.drawBox(g, x1, y1, GameUtil.screenWidth - (x1 << 1), GameUtil.screenHeight - (y1 << 1) + 20, 16771517, 16, 16, 0, 5, 3);

                for(int row = 0; row < entryCount; ++row) {
                    GameUtil.drawSprite(g, GameUtil.panelSheet, GameUtil.screenWidth / 2, y1 + 8 + row * 27, 7, -1, null);
                    GameUtil.drawText(game.hints[row + 3 + offset], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(game.hints[row + 3 + offset]) / 2, y1 + 8 + row * 27 + 3, g, 5912108, 13669736, 20);
                    // Only the selected row records cursor coordinates. The bouncing pointer for
                    // these two modes is drawn after the switch, where mode is below 2.
                    if (row == super.selected) {
                        cursorX = GameUtil.screenWidth / 2 + 8;
                        cursorY = y1 + 8 + row * 27 + 10;
                    }
                }

                this.drawSoftKeys(g, x1 + 5, GameUtil.screenHeight - y1 + 20, 3);
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Grid modes use two boxes. The upper grid box runs from layout point 2 to point
                // 3, and the lower detail box from point 4 to point 5.
                this.drawHeader(g, transition, 0);
                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 2);
                x1 = coord[0];
                y1 = coord[1];
                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 3);
                GameUtil.drawBox(g, x1, y1, GameUtil.screenWidth - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                // Computes the ceiling of itemCount / columnCount. With 30 items and 7 columns
                // this is 30 / 7 = 4 plus (2 + 6) / 7 = 1, giving 5 rows. With 28 items the
                // remainder is 0, so (0 + 6) / 7 adds nothing and the result is 4.
                int rowCount = this.itemCount / columnCount + (this.itemCount % columnCount + (columnCount - 1)) / columnCount;
                // These offsets centre the grid horizontally and vertically inside the box; the
                // vertical offset is then lifted by 10 pixels.
                int colOffset = (coord[0] - x1 - cellSize * (columnCount - 1) - 16) / 2;
                int rowOffset = (coord[1] - y1 - cellSize * (super.layout[1] - 1) - 16) / 2 - 10;
                int visibleRows = rowCount;
                if (rowCount > super.layout[1]) {
                    visibleRows = super.layout[1];
                }

                // Rounds the selection down to the first index of its page. With 2 visible rows of
                // 7 the page holds 14, so selection 20 gives a page start of 14.
                int pageStart = super.selected / (visibleRows * columnCount) * (visibleRows * columnCount);
                int cellY = y1 + rowOffset;
                int itemIndex = 0;

                for(int row = 0; row < visibleRows; ++row) {
                    for(int col = 0; col < columnCount; ++col) {
                        itemIndex = row * columnCount + col + pageStart;
                        int cellX = x1 + col * cellSize + colOffset;
                        // This break leaves only the column loop. The same test after the loop
                        // then stops the row loop.
                        if (itemIndex >= this.itemCount) {
                            break;
                        }

                        GameUtil.drawSprite(g, GameUtil.cellSheet, cellX + 8, cellY + 8, 4, 4, null);
                        // Every slot up to itemCount gets a background cell, but an icon is drawn
                        // only where items has a row, so slots beyond items.length stay empty. The
                        // icon frame is the type code minus 1.
                        if (super.items != null && itemIndex < super.items.length) {
                            GameUtil.drawSprite(g, GameUtil.iconSheet, cellX + 1, cellY + 1, 9, super.items[itemIndex][3] - 1, null);
                            if (mode == 3) {
                                // In the sell grid, a two-digit count starts 5 pixels further left
                                // than a one-digit count so the digits end near the same edge.
                                if (super.items[itemIndex][2] > 9) {
                                    game.core.drawBitmapText(g, cellX + 6, cellY + 7, tmp.append(super.items[itemIndex][2]).toString(), false, null, 6, 5);
                                    tmp.setLength(0);
                                } else {
                                    game.core.drawBitmapText(g, cellX + 11, cellY + 7, tmp.append(super.items[itemIndex][2]).toString(), false, null, 6, 5);
                                    tmp.setLength(0);
                                }
                            }
                        }

                        if (itemIndex == super.selected) {
                            cursorX = cellX + 8;
                            cursorY = cellY + 8;
                        }
                    }

                    if (itemIndex >= this.itemCount) {
                        break;
                    }

                    cellY += cellSize;
                }

                // An up arrow appears once the selection is past the first page. A down arrow
                // appears while the selection is before the last page's start. With 30 items and
                // 14 per page the last page starts at 29 / 14 * 14 = 28, so the down arrow shows
                // for selections 0 to 27.
                if (super.selected >= visibleRows * columnCount) {
                    GameUtil.drawSprite(g, GameUtil.cellSheet, coord[0] - 11, y1 + 13, 4, 2, null);
                }

                if (super.selected < (this.itemCount - 1) / (visibleRows * columnCount) * (visibleRows * columnCount)) {
                    GameUtil.drawSprite(g, GameUtil.cellSheet, coord[0] - 11, y1 + 34, 4, 3, null);
                }

                if (mode == 2 || mode == 3 || mode == 4) {
                    if (super.items != null && super.selected < super.items.length) {
                        String itemName = this.getItemName(super.selected, 0);
                        int grade = 0;
                        // The grade is read from column 15 only for type codes below 13. Codes 8
                        // to 12 use a row offset by itemIdBaseAlt, and codes 13 and up keep grade
                        // 0.
                        if (super.items[super.selected][3] < 13) {
                            grade = GameUtil.readCell(GameUtil.itemTable, super.items[super.selected][3] < 8 ? super.items[super.selected][0] : super.items[super.selected][0] + game.player.itemIdBaseAlt, 15, 0, null, false);
                        }

                        // Name colour follows the item grade
                        switch(grade) {
                            case 0:
                            case 1:
                                g.setColor(7829367);
                                break;
                            case 2:
                                g.setColor(444697);
                                break;
                            case 3:
                                g.setColor(1312457);
                                break;
                            case 4:
                                g.setColor(12648664);
                                break;
                            case 5:
                                g.setColor(16339479);
                                break;
                            case 6:
                                g.setColor(16711680);
                                break;
                            // A grade outside 0 to 6 sets no colour, so the name keeps whatever
                            // colour the Graphics already held.
                            default:
                                break;
                        }

                        g.drawString(itemName, GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, coord[1] - 25, 20);
                    }

                    // The player's gold is drawn beside icon frame 20 under the grid in all three
                    // grid modes.
                    GameUtil.drawSprite(g, GameUtil.iconSheet, GameUtil.screenWidth / 2 + 22, coord[1] - 22, 9, 20, null);
                    game.core.drawBitmapText(g, GameUtil.screenWidth / 2 + 20 + 17, coord[1] - 22 + 2, tmp.append(game.player.gold).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                }

                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 4);
                x1 = coord[0];
                y1 = coord[1];
                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 5);
                GameUtil.drawBox(g, x1, y1, GameUtil.screenWidth - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                if (mode == 2 || mode == 3) {
                    if (super.items != null && super.selected < super.items.length) {
                        g.setColor(0);
                        int price = this.getPrice(super.items[super.selected], 0);
                        // The sell price is a quarter of the price, rounded down, so a price of 7
                        // shows 1. The sale code in handleKey pays the same cost / 4.
                        if (mode == 3) {
                            price /= 4;
                        }

                        String priceText;
                        // The suffix "元" is appended only when the price is exactly 1.
                        if (price != 1) {
                            priceText = tmp.append("价格：").append(price).append("\n").toString();
                            tmp.setLength(0);
                        } else {
                            priceText = tmp.append("价格：").append(price).append("元\n").toString();
                            tmp.setLength(0);
                        }

                        String extraText = "";
                        // Type codes 1 and 2 get an enchant line. An enchant id above 0 reads
                        // itemTable row id + itemIdBaseAlt + 23, column 13; otherwise the line
                        // shows "无".
                        if (super.items[super.selected][3] == 1 || super.items[super.selected][3] == 2) {
                            String[] text = new String[]{""};
                            if (super.items[super.selected][4] > 0) {
                                GameUtil.readCell(GameUtil.itemTable, super.items[super.selected][4] + game.player.itemIdBaseAlt + 24 - 1, 13, 0, text, false);
                            } else {
                                text[0] = "无";
                            }

                            extraText = tmp.append(extraText).append("\n附魔：").append(text[0]).toString();
                            tmp.setLength(0);
                        }

                        byte slotCount;
                        // Type codes below 8 that have a positive socket count in column 8 list
                        // one line per socket. Socket ids start at column 5, and each id above 0
                        // is looked up at row id + itemIdBaseAlt + 5.
                        if (super.items[super.selected][3] < 8 && (slotCount = super.items[super.selected][8]) > 0) {
                            for(int hole = 0; hole < slotCount; ++hole) {
                                String[] text = new String[]{""};
                                if (super.items[super.selected][hole + 5] > 0) {
                                    GameUtil.readCell(GameUtil.itemTable, super.items[super.selected][hole + 5] + game.player.itemIdBaseAlt + 6 - 1, 13, 0, text, false);
                                } else {
                                    text[0] = "无";
                                }

                                extraText = tmp.append(extraText).append("\n孔").append(hole + 1).append("：").append(text[0]).toString();
                                tmp.setLength(0);
                            }
                        }

                        // The detail text is the price line, then the description, then the
                        // enchant and socket lines, wrapped to the box width minus 10.
                        this.lines = GameUtil.wrapText(tmp.append(priceText).append(this.getItemDesc(super.selected)).append(extraText).toString(), coord[0] - x1 - 10, false, 0, true);
                        tmp.setLength(0);
                        // The clip keeps the scrolling text inside the detail box with a 5-pixel
                        // margin on each side.
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        int linesPerPage = coord[1] - y1 - GameUtil.lineHeight / GameUtil.lineHeight;
                        int lineY = y1 + GameUtil.lineHeight + 5;

                        for(int line2 = 0; line2 < linesPerPage && line2 < this.lines.length; ++line2) {
                            // The y position works out to coord[1] - 5 - scroll plus the line's
                            // offset. At scroll 0 the first line sits exactly at the clip's bottom
                            // edge, so the text rises into view from below as scroll grows.
                            GameUtil.drawText(this.lines[line2], GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                            lineY += GameUtil.lineHeight;
                        }
                    }

                    if (super.subMode == 0) {
                        // Scrolling advances only while no quantity dialog is open. It wraps once
                        // the last line has passed the clip top, which happens when scroll exceeds
                        // lines.length * lineHeight plus the box height minus 10.
                        scroll = (short)(scroll + 2);
                        if (scroll > this.lines.length * GameUtil.lineHeight + coord[1] - y1 - 10) {
                            scroll = 0;
                        }
                    }

                    if (cursorX != -1 && cursorY != -1) {
                        // The cursor alternates between frames 11 and 12 every 4 ticks of
                        // packedCounters[0].
                        int blink = game.packedCounters[0] / 4 % 2;
                        GameUtil.drawSprite(g, GameUtil.cellSheet, cursorX, cursorY, blink + 11, -1, null);
                    }
                }

                // The crafting detail lists three components with owned/required counts, then the
                // fee line, then the description and extras, all in the same scrolling clip. The
                // first component's name and icon come from itemTable; the other two come from
                // goodsTable.
                if (mode == 4) {
                    if (super.items != null && super.selected < super.items.length) {
                        g.setColor(0);
                        int price = this.getPrice(super.items[super.selected], 0);
                        // The crafting fee is half the price, rounded down, matching the price / 2
                        // checks in handleKey and the deduction in completePurchase.
                        int fee = price / 2;
                        String costText = tmp.append("合成费用：").append(fee).toString();
                        tmp.setLength(0);
                        byte[][] recipe = this.getRecipe(super.items[super.selected][0], super.items[super.selected][1]);
                        String text = this.getItemName(recipe[0][0], 1);
                        int lineY = y1 + GameUtil.lineHeight + 5;
                        // This bounds array holds left, top, right and bottom edges, unlike
                        // setClip, which takes a width and a height. The sprite and bitmap-text
                        // calls that follow receive it.
                        short[] clip = new short[]{(short)(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5), (short)(y1 + 5), (short)(GameUtil.screenWidth / 2 + (coord[0] - x1) / 2 - 5), (short)(coord[1] - 5)};
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        GameUtil.drawText(text, GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 + 2 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                        GameUtil.drawSprite(g, GameUtil.cellSheet, x1 + GameUtil.font.stringWidth(text) + 18, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8, 4, 4, clip);
                        int icon = GameUtil.readCell(GameUtil.itemTable, recipe[0][0], 1, 0, null, false);
                        GameUtil.drawSprite(g, GameUtil.iconSheet, x1 + GameUtil.font.stringWidth(text) + 18 - 7, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 7, 9, icon - 1, clip);
                        // The base component's owned count uses getRank with its raw id and true.
                        // The other two components use id + itemIdBase and false, the same forms
                        // the craft check in handleKey uses.
                        String countText = tmp.append(game.getRank(recipe[0][0], true, true)).append("/").append(recipe[0][1]).toString();
                        tmp.setLength(0);
                        game.core.drawBitmapText(g, x1 + GameUtil.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 5, countText, false, clip, 6, 5);
                        lineY += GameUtil.lineHeight;
                        text = this.getItemName(recipe[1][0], 2);
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        GameUtil.drawText(text, GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                        GameUtil.drawSprite(g, GameUtil.cellSheet, x1 + GameUtil.font.stringWidth(text) + 18, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8, 4, 4, clip);
                        icon = GameUtil.readCell(GameUtil.goodsTable, recipe[1][0], 2, 0, null, false);
                        GameUtil.drawSprite(g, GameUtil.iconSheet, x1 + GameUtil.font.stringWidth(text) + 18 - 7, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 7, 9, icon - 1, clip);
                        countText = tmp.append(game.getRank(recipe[1][0] + game.player.itemIdBase, false, true)).append("/").append(recipe[1][1]).toString();
                        tmp.setLength(0);
                        game.core.drawBitmapText(g, x1 + GameUtil.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 5, countText, false, clip, 6, 5);
                        lineY += GameUtil.lineHeight;
                        text = this.getItemName(recipe[2][0], 2);
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        GameUtil.drawText(text, GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                        GameUtil.drawSprite(g, GameUtil.cellSheet, x1 + GameUtil.font.stringWidth(text) + 18, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8, 4, 4, clip);
                        icon = GameUtil.readCell(GameUtil.goodsTable, recipe[2][0], 2, 0, null, false);
                        GameUtil.drawSprite(g, GameUtil.iconSheet, x1 + GameUtil.font.stringWidth(text) + 18 - 7, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 7, 9, icon - 1, clip);
                        countText = tmp.append(game.getRank(recipe[2][0] + game.player.itemIdBase, false, true)).append("/").append(recipe[2][1]).toString();
                        tmp.setLength(0);
                        game.core.drawBitmapText(g, x1 + GameUtil.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll + 8 - 5, countText, false, clip, 6, 5);
                        lineY += GameUtil.lineHeight;
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        // The fee line follows the three component lines; lineY is advanced each
                        // time so the description starts below it.
                        GameUtil.drawText(costText, GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                        lineY += GameUtil.lineHeight;
                        String extraText = "";
                        if (super.items[super.selected][3] == 1 || super.items[super.selected][3] == 2) {
                            String[] enchant = new String[]{""};
                            if (super.items[super.selected][4] > 0) {
                                GameUtil.readCell(GameUtil.itemTable, super.items[super.selected][4] + game.player.itemIdBaseAlt + 24 - 1, 13, 0, enchant, false);
                            } else {
                                enchant[0] = "无";
                            }

                            extraText = tmp.append(extraText).append("\n附魔：").append(enchant[0]).toString();
                            tmp.setLength(0);
                        }

                        byte slotCount;
                        if (super.items[super.selected][3] < 8 && (slotCount = super.items[super.selected][8]) > 0) {
                            for(int hole = 0; hole < slotCount; ++hole) {
                                String[] gem = new String[]{""};
                                if (super.items[super.selected][hole + 5] > 0) {
                                    GameUtil.readCell(GameUtil.itemTable, super.items[super.selected][hole + 5] + game.player.itemIdBaseAlt + 6 - 1, 13, 0, gem, false);
                                } else {
                                    gem[0] = "无";
                                }

                                extraText = tmp.append(extraText).append("\n孔").append(hole + 1).append("：").append(gem[0]).toString();
                                tmp.setLength(0);
                            }
                        }

                        this.lines = GameUtil.wrapText(tmp.append(this.getItemDesc(super.selected)).append(extraText).toString(), coord[0] - x1 - 10, false, 0, true);
                        tmp.setLength(0);
                        int linesPerPage = coord[1] - y1 - GameUtil.lineHeight / GameUtil.lineHeight;
                        g.setClip(GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);

                        for(int line2 = 0; line2 < linesPerPage && line2 < this.lines.length; ++line2) {
                            GameUtil.drawText(this.lines[line2], GameUtil.screenWidth / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - GameUtil.lineHeight - 10 + lineY - scroll, g, 5912108, 13669736, 20);
                            lineY += GameUtil.lineHeight;
                        }
                    }

                    if (super.subMode == 0) {
                        scroll = (short)(scroll + 2);
                        // The wrap limit adds 4 lines to the description height to account for the
                        // three component rows and the fee line drawn above it.
                        if (scroll > (this.lines.length + 4) * GameUtil.lineHeight + coord[1] - y1 - 10) {
                            scroll = 0;
                        }
                    }

                    if (cursorX != -1 && cursorY != -1) {
                        int blink = game.packedCounters[0] / 4 % 2;
                        GameUtil.drawSprite(g, GameUtil.cellSheet, cursorX, cursorY, blink + 11, -1, null);
                    }
                }

                // The buy quantity dialog shows quantity + 1 because quantity is zero-based. It
                // also shows a total of price * (quantity + 1) and the current gold.
                if (super.subMode == 1) {
                    GameUtil.drawBox(g, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    int iconX = GameUtil.screenWidth / 2 - 56 + 25;
                    int iconY = GameUtil.screenHeight / 2 - 60 + 28;
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX, iconY, 4, 4, null);
                    GameUtil.drawSprite(g, GameUtil.iconSheet, iconX - 7, iconY - 7, 9, super.items[super.selected][3] - 1, null);
                    GameUtil.drawSprite(g, GameUtil.iconSheet, iconX + 15, iconY - 5, 6, 13, null);
                    // `bounce` cycles through 1 to 3 every 2 ticks and pushes the two arrows apart
                    // and back together.
                    int bounce = game.packedCounters[0] / 2 % 3 + 1;
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX + 41 - bounce, iconY, 4, 0, null);
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX + 51 + bounce, iconY, 4, 1, null);
                    // A count of two or more digits starts 3 pixels further left than a single
                    // digit.
                    if (super.quantity + 1 > 9) {
                        game.core.drawBitmapText(g, iconX + 41, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    } else {
                        game.core.drawBitmapText(g, iconX + 44, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    }

                    GameUtil.drawText("价格：", iconX - 7, iconY + 15, g, 5912108, 13669736, 20);
                    int price = this.getPrice(super.items[super.selected], 0);
                    game.core.drawBitmapText(g, iconX + GameUtil.font.stringWidth("价格：") - 7, iconY + 20, tmp.append(price * (super.quantity + 1)).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    GameUtil.drawText("现金：", iconX - 7, iconY + 40, g, 5912108, 13669736, 20);
                    game.core.drawBitmapText(g, iconX + GameUtil.font.stringWidth("现金：") - 7, iconY + 45, tmp.append(game.player.gold).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    this.drawSoftKeys(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
                }

                // The sell dialog total rounds the quarter price down before multiplying, so price
                // 7 with quantity 2 (three units) shows 1 * 3 = 3. This matches the payout in
                // handleKey.
                if (super.subMode == 2) {
                    GameUtil.drawBox(g, GameUtil.screenWidth / 2 - 56 - 5, GameUtil.screenHeight / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    int iconX = GameUtil.screenWidth / 2 - 56 + 25;
                    int iconY = GameUtil.screenHeight / 2 - 60 + 28;
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX, iconY, 4, 4, null);
                    GameUtil.drawSprite(g, GameUtil.iconSheet, iconX - 7, iconY - 7, 9, super.items[super.selected][3] - 1, null);
                    GameUtil.drawSprite(g, GameUtil.iconSheet, iconX + 15, iconY - 5, 6, 13, null);
                    int bounce = game.packedCounters[0] / 2 % 3 + 1;
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX + 41 - bounce, iconY, 4, 0, null);
                    GameUtil.drawSprite(g, GameUtil.cellSheet, iconX + 51 + bounce, iconY, 4, 1, null);
                    if (super.quantity + 1 > 9) {
                        game.core.drawBitmapText(g, iconX + 41, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    } else {
                        game.core.drawBitmapText(g, iconX + 44, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    }

                    GameUtil.drawText("价格：", iconX - 7, iconY + 15, g, 5912108, 13669736, 20);
                    int price = this.getPrice(super.items[super.selected], 0);
                    game.core.drawBitmapText(g, iconX + GameUtil.font.stringWidth("价格：") - 7, iconY + 20, tmp.append(price / 4 * (super.quantity + 1)).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    GameUtil.drawText("现金：", iconX - 7, iconY + 40, g, 5912108, 13669736, 20);
                    game.core.drawBitmapText(g, iconX + GameUtil.font.stringWidth("现金：") - 7, iconY + 45, tmp.append(game.player.gold).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    this.drawSoftKeys(g, GameUtil.screenWidth / 2 - 56, GameUtil.screenHeight / 2 + 60, 3);
                }
                break;
            }
            case 5: {
                this.drawHeader(g, transition, 0);
                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 2);
                x1 = coord[0];
                y1 = coord[1];
                coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 5);
                GameUtil.drawBox(g, x1, y1, GameUtil.screenWidth - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                // Three rows of the warp list are visible, and the selection stays on the bottom
                // row once it passes 2. Selections 0 to 2 give first = 0; selection 5 gives first
                // = 3, showing entries 3 to 5.
                int first = super.selected >= 3 ? super.selected - 3 + 1 : 0;
                GameUtil.drawText("银两", x1 + 105, y1 + 5, g, 5912108, 13669736, 20);

                for(int row = 0; row < 3; ++row) {
                    // Each row takes 44 pixels: the name and price on top, and the required level
                    // 22 pixels below.
                    GameUtil.drawText(this.names[row + first], x1 + 30, y1 + 22 + row * 44, g, 5912108, 13669736, 20);
                    game.core.drawBitmapText(g, x1 + 112, y1 + 27 + row * 44, tmp.append(this.prices[row + first]).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    GameUtil.drawText(tmp.append("需求等级：").append(this.levels[row + first]).toString(), x1 + 30, y1 + 22 + 22 + row * 44, g, 5912108, 13669736, 20);
                    tmp.setLength(0);
                }

                GameUtil.drawSprite(g, GameUtil.iconSheet, x1 + 88, y1 + 23 + 132, 9, 20, null);
                game.core.drawBitmapText(g, x1 + 105, y1 + 26 + 132, tmp.append(game.player.gold).toString(), false, null, 6, 6);
                tmp.setLength(0);
                // The marker and rounded frame sit on row min(selected, 2), which is where the
                // selection is drawn.
                GameUtil.drawSprite(g, GameUtil.cellSheet, x1 + 10, y1 + 31 + 44 * (super.selected >= 3 ? 2 : super.selected), 4, 1, null);
                g.setColor(11500362);
                g.drawRoundRect(x1 + 25, y1 + 21 + 44 * (super.selected >= 3 ? 2 : super.selected), 125, 20 + GameUtil.lineHeight, 10, 10);
                if (super.selected >= 3) {
                    GameUtil.drawSprite(g, GameUtil.cellSheet, (GameUtil.screenWidth >> 1) - 4, y1 + 8, 4, 2, null);
                }

                // The down arrow is hidden only on the last entry; the up arrow shows once the
                // list has scrolled.
                if (super.selected != this.rows.length - 1) {
                    GameUtil.drawSprite(g, GameUtil.cellSheet, (GameUtil.screenWidth >> 1) - 4, coord[1] + 4 - 22, 4, 3, null);
                }
                break;
            }
            default:
                break;
        }

        // Only the small menus draw this bouncing pointer here. The grid modes have already drawn
        // their blinking cursor inside their own branch.
        if (cursorX != -1 && cursorY != -1 && mode < 2) {
            int bounce = game.packedCounters[0] / 2 % 3 + 1;
            GameUtil.drawSprite(g, GameUtil.iconSheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }

        // For every mode from 2 up, soft keys go at layout point 1, mirrored horizontally.
        if (mode >= 2) {
            coord = GameUtil.layoutPoint(null, GameUtil.panelSheet, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, transition, 1);
            this.drawSoftKeys(g, GameUtil.screenWidth - coord[0], coord[1], 3);
        }

        // Clearing the flags marks the frame as drawn. handleKey sets bit 0 again after each key.
        game.dirtyFlags = 0;
    }

    /**
     * Key -7 closes a quantity dialog or steps back a level. Keys -6, -5 and 53 confirm. Keys -1
     * to -4 and the digits '2', '4', '6' and '8' (50, 52, 54, 56) move the selection or change the
     * quantity.
     */
    final void handleKey(int key) {
        switch(key) {
            case -7:
                // Closing either dialog resets quantity to 0, so the next dialog opens showing 1.
                if (super.subMode == 1) {
                    super.subMode = 0;
                    super.quantity = 0;
                } else if (super.subMode == 2) {
                    super.subMode = 0;
                    super.quantity = 0;
                } else {
                    // Back from buy or sell returns to menu 0, and back from crafting returns to
                    // menu 1. These returns skip the tail of the method, so transition stays -1
                    // instead of becoming 10.
                    switch(mode) {
                        case 0:
                        case 1:
                        case 5:
                            this.back();
                            return;
                        case 2:
                        case 3:
                            scroll = 0;
                            mode = 0;
                            super.selected = 0;
                            transition = -1;
                            game.dirtyFlags |= 1;
                            this.config.refresh();
                            return;
                        case 4:
                            scroll = 0;
                            mode = 1;
                            super.selected = 0;
                            transition = -1;
                            game.dirtyFlags |= 1;
                            this.config.refresh();
                            return;
                        default:
                            break;
                    }
                }

                // This is reached after a dialog has been closed, or when the mode has no back
                // action.
                this.config.refresh();
                break;
            case -6:
            case -5:
            case 53:
                switch(mode) {
                    case 0:
                        // In menu 0, entry 0 opens the buy grid, sized by items.length; entry 1
                        // opens the sell grid, sized by bag capacity; entry 2 leaves. In each case
                        // itemCount is set after setMode.
                        switch(super.selected) {
                            case 0:
                                mode = 2;
                                super.selected = 0;
                                this.setMode(1);
                                super.itemCount = (short)super.items.length;
                                break;
                            case 1:
                                mode = 3;
                                super.selected = 0;
                                this.setMode(2);
                                super.itemCount = game.player.bagCapacity;
                                break;
                            case 2:
                                this.back();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch(super.selected) {
                            case 0:
                                mode = 4;
                                super.selected = 0;
                                this.setMode(3);
                                super.itemCount = (short)super.items.length;
                                break;
                            case 1:
                                this.back();
                                return;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (super.subMode == 0) {
                            int price;
                            // Items priced exactly 1 do nothing here. Type codes above 7 open the
                            // quantity dialog instead of buying at once, with a limit of 99 minus
                            // the owned count. When that limit is 0, a message is shown instead.
                            if ((price = this.getPrice(super.items[super.selected], 0)) != 1) {
                                if (super.items[super.selected][3] > 7) {
                                    this.maxCount = (byte)(99 - this.getItemCount(super.items[super.selected][0]));
                                    if (this.maxCount == 0) {
                                        MessageBox.getInstance(game).show(game.hints[40] + ",不能购买", null, 2);
                                        break;
                                    }

                                    super.subMode = 1;
                                    break;
                                }

                                // The gift-pack hint appears only once, because counters[1] is set
                                // to 1 the first time gold falls short.
                                if (game.player.gold < price && this.config.counters[1] == 0) {
                                    this.config.counters[1] = 1;
                                    MessageBox.getInstance(game).show("请到秘籍购买银两礼包", null, 2);
                                }

                                if (game.player.gold >= price) {
                                    // Gold is deducted only when tryPurchase accepts the item; on
                                    // refusal, nothing changes.
                                    if (super.tryPurchase(super.items[super.selected], 1)) {
                                        game.player.gold -= price;
                                        // Buying marks an item id as known only for type codes
                                        // below 8 and only while the id is inside knownItems.
                                        if (super.items[super.selected][3] < 8 && super.items[super.selected][0] < game.player.knownItems.length) {
                                            game.player.knownItems[super.items[super.selected][0]] = 1;
                                        }

                                        MessageBox.getInstance(game).show("成功购买" + this.getItemName(super.selected, 0) + "X1", null, 2);
                                    }
                                } else {
                                    MessageBox.getInstance(game).show(game.hints[85], null, 2);
                                }
                            }
                        } else if (super.subMode == 1) {
                            int price = this.getPrice(super.items[super.selected], 0);
                            // The dialog buys quantity + 1 units at once. A gold shortfall closes
                            // the dialog with a message, while a refused tryPurchase leaves it
                            // open.
                            if (game.player.gold < price * (super.quantity + 1) && this.config.counters[1] == 0) {
                                this.config.counters[1] = 1;
                                MessageBox.getInstance(game).show("请到秘籍购买银两礼包", null, 2);
                            }

                            if (game.player.gold >= price * (super.quantity + 1)) {
                                if (super.tryPurchase(super.items[super.selected], super.quantity + 1)) {
                                    game.player.gold -= price * (super.quantity + 1);
                                    MessageBox.getInstance(game).show("成功购买" + this.getItemName(super.selected, 0) + "X" + (super.quantity + 1), null, 2);
                                    super.subMode = 0;
                                    super.quantity = 0;
                                }
                            } else {
                                MessageBox.getInstance(game).show(game.hints[85], null, 2);
                                super.subMode = 0;
                                super.quantity = 0;
                            }
                        }
                        break;
                    case 3:
                        if (super.subMode == 0) {
                            if (super.items != null && super.selected < super.items.length) {
                                // Type codes above 7 open the sell dialog with the owned count as
                                // the limit. Anything else sells one unit straight away for cost /
                                // 4 gold, capped at 999999.
                                if (super.items[super.selected][3] > 7) {
                                    this.maxCount = this.getItemCount(super.items[super.selected][0]);
                                    super.subMode = 2;
                                    break;
                                }

                                int cost = this.getPrice(super.items[super.selected], 0);
                                game.player.gold += cost / 4;
                                if (game.player.gold > 999999) {
                                    game.player.gold = 999999;
                                }

                                game.refreshRank(3, true);
                                // The bag loses one unit. setMode(2) then rebuilds the sell grid
                                // and scroll restarts for whichever item is now selected.
                                super.adjustStock(super.items[super.selected][0], super.items[super.selected][3], -1, super.items[super.selected][1]);
                                MessageBox.getInstance(game).show(game.hints[86] + cost / 4, null, 2);
                                this.setMode(2);
                                scroll = 0;
                            }
                        } else if (super.subMode == 2) {
                            int cost = this.getPrice(super.items[super.selected], 0);
                            // The payout is cost / 4 * (quantity + 1), the same value the sell
                            // dialog showed, and gold is capped at 999999.
                            game.player.gold += cost / 4 * (super.quantity + 1);
                            if (game.player.gold > 999999) {
                                game.player.gold = 999999;
                            }

                            game.refreshRank(3, true);
                            super.adjustStock(super.items[super.selected][0], super.items[super.selected][3], -(super.quantity + 1), super.items[super.selected][1]);
                            MessageBox.getInstance(game).show(game.hints[86] + cost / 4 * (super.quantity + 1), null, 2);
                            this.setMode(2);
                            scroll = 0;
                            super.subMode = 0;
                            super.quantity = 0;
                        }
                        break;
                    case 4:
                        if (super.items != null && super.selected < super.items.length) {
                            int price = this.getPrice(super.items[super.selected], 0);
                            byte[][] recipe = this.getRecipe(super.items[super.selected][0], super.items[super.selected][1]);
                            // Crafting needs gold of at least half the price and at least the
                            // required count of every component, using the same getRank calls the
                            // detail box shows.
                            if (game.player.gold >= price / 2 && game.getRank(recipe[0][0], true, true) >= recipe[0][1] && game.getRank(recipe[1][0] + game.player.itemIdBase, false, true) >= recipe[1][1] && game.getRank(recipe[2][0] + game.player.itemIdBase, false, true) >= recipe[2][1]) {
                                this.completePurchase(recipe, price);
                            } else {
                                // When both conditions fail, the gold shortfall message wins over
                                // the missing-materials message.
                                if (game.player.gold < price / 2) {
                                    MessageBox.getInstance(game).show(game.hints[85], null, 2);
                                } else {
                                    MessageBox.getInstance(game).show(game.hints[87], null, 2);
                                }

                                // The confirm prompt is offered while timers[11] is below 2, but
                                // the SMS request is made only while it is below 1. On success,
                                // the craft runs with autoCraft set, which skips the fee and the
                                // ingredient consumption, and the flag is cleared straight after.
                                if (this.config.timers[11] < 2 && MessageBox.getInstance(game).confirm("是否需要购买合成装备", 0)) {
                                    if (this.config.timers[11] < 1 && game.sendSms(16, " IF17", 1, 11)) {
                                        this.config.timers[11] = 0;
                                        this.autoCraft = true;
                                        this.completePurchase(recipe, price);
                                        this.autoCraft = false;
                                    }
                                }
                            }
                        }
                        break;
                    case 5: {
                        short price = this.prices[super.selected];
                        short level = this.levels[super.selected];
                        // state[5] is compared with the level field of the record. A shortfall
                        // returns before config.refresh and skips the transition update at the
                        // end.
                        if (game.player.state[5] < level) {
                            MessageBox.getInstance(game).show("等级不够", null, 2);
                            return;
                        }

                        // Only on the first shortfall, when counters[1] is still 0, a successful
                        // sendSms(9, ...) adds 10000 gold, capped at 999999, before the price
                        // check below.
                        if (game.player.gold < price && this.config.counters[1] == 0) {
                            this.config.counters[1] = 1;
                            if (game.sendSms(9, " IF10", 1, -1)) {
                                game.player.gold += 10000;
                                game.refreshRank(3, true);
                                if (game.player.gold > 999999) {
                                    game.player.gold = 999999;
                                }
                            }
                        }

                        if (game.player.gold >= price) {
                            game.player.gold -= price;
                            // Fields 2 to 5 of the selected record are parsed again and cast to
                            // byte, so values above 127 wrap before they reach warpTo.
                            byte[] rowData = new byte[4];

                            for(int i = 0; i < 4; ++i) {
                                rowData[i] = (byte)Integer.parseInt(GameUtil.split(this.rows[super.selected], '|')[i + 2]);
                            }

                            game.menu.warpTo(rowData[0], rowData[1], rowData[2], rowData[3]);
                        } else {
                            MessageBox.getInstance(game).show(game.hints[85], null, 2);
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.config.refresh();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                switch(mode) {
                    case 0:
                        super.selected = (byte)GameUtil.clampIndex(super.selected, 3, key, 2);
                        break;
                    case 1:
                        super.selected = (byte)GameUtil.clampIndex(super.selected, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (super.subMode == 0) {
                            // Any move resets scroll so the newly selected item's text starts
                            // again from the bottom of the box.
                            scroll = 0;
                            // This is the same ceiling row count drawPanel uses; moveCursor also
                            // gets the column count and the last valid index.
                            int rowCount = this.itemCount / super.layout[0] + (this.itemCount % super.layout[0] + (super.layout[0] - 1)) / super.layout[0];
                            super.selected = (short)super.moveCursor(super.selected, rowCount, super.layout[0], this.itemCount - 1, key);
                        } else if (super.subMode == 1) {
                            // Both dialogs bound the quantity with maxCount, which was set when
                            // the dialog opened.
                            super.quantity = (byte)GameUtil.clampIndex(super.quantity, this.maxCount, key, 1);
                        } else if (super.subMode == 2) {
                            super.quantity = (byte)GameUtil.clampIndex(super.quantity, this.maxCount, key, 1);
                        }
                        break;
                    case 5:
                        super.selected = (byte)GameUtil.clampIndex(super.selected, this.rows.length, key, 2);
                        break;
                    default:
                        break;
                }

                this.config.refresh();
                break;
            default:
                break;
        }

        // Every key that reaches this point, including unhandled ones, sets transition to 10 and
        // marks the screen dirty.
        transition = 10;
        game.dirtyFlags |= 1;
    }

    /**
     * Returns column 2 of row `item` in itemCounts, or 0 when item is negative or past the last
     * row. The loop visits every row, but only the row whose index equals item is read.
     */
    private byte getItemCount(int item) {
        byte count = 0;

        for(int i = 0; i < game.player.itemCounts.length; ++i) {
            if (i == item) {
                count = game.player.itemCounts[i][2];
            }
        }

        return count;
    }

    /**
     * Source 1 reads the name from itemTable, and source 2 from goodsTable, using index as the
     * row. Source 0 treats index as a position in items and picks the table by type code. Codes 13
     * and up read goodsTable row column1 - itemIdBase; codes 8 to 12 read itemTable row column1 +
     * itemIdBaseAlt; lower codes read itemTable row column0. For example, code 13 with column 1 =
     * itemIdBase + 4 reads goodsTable row 4. An empty string comes back when no branch reads a
     * cell.
     */
    private String getItemName(int index, int source) {
        String[] buffer = new String[]{""};
        if (source == 1) {
            GameUtil.readCell(GameUtil.itemTable, index, 0, 0, buffer, false);
        } else if (source == 2) {
            GameUtil.readCell(GameUtil.goodsTable, index, 0, 0, buffer, false);
        } else if ((mode == 2 || mode == 3 || mode == 4) && super.items != null && index < super.items.length) {
            if (super.items[index][3] >= 13) {
                GameUtil.readCell(GameUtil.goodsTable, super.items[index][1] - game.player.itemIdBase, 0, 0, buffer, false);
            } else if (super.items[index][3] >= 8) {
                GameUtil.readCell(GameUtil.itemTable, super.items[index][1] + game.player.itemIdBaseAlt, 0, 0, buffer, false);
            } else {
                GameUtil.readCell(GameUtil.itemTable, super.items[index][0], 0, 0, buffer, false);
            }
        }

        return buffer[0];
    }

    /**
     * Chooses the row the same way getItemName does for source 0, but reads the description
     * column: column 13 in itemTable or column 5 in goodsTable. An empty string comes back outside
     * the grid modes or past the end of items.
     */
    private String getItemDesc(int index) {
        String[] buffer = new String[]{""};
        if ((mode == 2 || mode == 3 || mode == 4) && super.items != null && index < super.items.length) {
            if (super.items[index][3] >= 13) {
                GameUtil.readCell(GameUtil.goodsTable, super.items[index][1] - game.player.itemIdBase, 5, 0, buffer, false);
            } else if (super.items[index][3] >= 8) {
                GameUtil.readCell(GameUtil.itemTable, super.items[index][1] + game.player.itemIdBaseAlt, 13, 0, buffer, false);
            } else {
                GameUtil.readCell(GameUtil.itemTable, super.items[index][0], 13, 0, buffer, false);
            }
        }

        return buffer[0];
    }

    /**
     * Charges half the cost unless autoCraft is set, and raises gold back to 0 if it went
     * negative.
     */
    private void completePurchase(byte[][] recipe, int cost) {
        if (!this.autoCraft) {
            game.player.gold -= cost / 2;
        }

        if (game.player.gold < 0) {
            game.player.gold = 0;
        }

        boolean applied = false;
        // Replace an equipped base item directly in its slot
        for(int slot = 0; slot < 6; ++slot) {
            // Each equipment slot stores id + 1 in column 0, so the base component matches when
            // recipe[0][0] equals that minus 1 and column 1 equals the crafted item's column 1.
            // Only the first matching slot among the six is replaced.
            if (recipe[0][0] == game.player.itemSlots[slot][0] - 1 && game.player.itemSlots[slot][1] == super.items[super.selected][1]) {
                // The old item's bonus is removed with -1 before the slot is overwritten, and the
                // new item's bonus is added with +1 once the slot holds its data. Doing this out
                // of order would remove or add the wrong item's bonus.
                super.applyItemBonus(game.player.itemSlots[slot][0] - 1, game.player.itemSlots[slot][3], -1);
                // Selection 9 is updated only when the replaced item's type code is below 3.
                if (game.player.itemSlots[slot][3] < 3) {
                    this.config.setSelection(9, super.items[super.selected][0] + 9);
                }

                // The gem bonus call uses slot 0 for crafted type codes below 3, and slot type - 2
                // for other codes.
                if (super.items[super.selected][3] < 3) {
                    super.applyGemBonus(game.player.itemSlots[0], 1, 0);
                } else {
                    super.applyGemBonus(game.player.itemSlots[super.items[super.selected][3] - 2], 1, super.items[super.selected][3] - 2);
                }

                // The new slot keeps the id + 1 convention, records the crafted item's type, and
                // clears columns 4 to 8, so enchant and sockets start empty. state[slot + 14]
                // mirrors the stored id.
                game.player.itemSlots[slot][0] = (byte)(super.items[super.selected][0] + 1);
                game.player.itemSlots[slot][1] = super.items[super.selected][1];
                game.player.itemSlots[slot][2] = 1;
                game.player.itemSlots[slot][3] = super.items[super.selected][3];
                game.player.itemSlots[slot][4] = 0;
                game.player.itemSlots[slot][5] = 0;
                game.player.itemSlots[slot][6] = 0;
                game.player.itemSlots[slot][7] = 0;
                game.player.itemSlots[slot][8] = 0;
                game.player.state[slot + 14] = game.player.itemSlots[slot][0];
                super.applyItemBonus(game.player.itemSlots[slot][0] - 1, game.player.itemSlots[slot][3], 1);
                applied = true;
                break;
            }
        }

        // The two goods components are removed from stock with type 10 and their required counts,
        // unless autoCraft is set.
        if (!this.autoCraft) {
            super.adjustStock(recipe[1][0] + game.player.itemIdBase, 10, -recipe[1][1], 0);
            super.adjustStock(recipe[2][0] + game.player.itemIdBase, 10, -recipe[2][1], 0);
        }

        if (applied == false) {
            if (!this.autoCraft) {
                // The base item is taken from the bag only when it was not equipped, because an
                // equipped base was already replaced in its slot.
                super.adjustStock(recipe[0][0], 0, -1, recipe[0][3]);
            }

            // Inventory full: drop the crafted item next to the player
            if (!super.tryPurchase(super.items[super.selected], 1)) {
                // The dropped marker holds the item id at 0, screen x and y at 1 and 2, column 1
                // at 3, and a count of 1 at 4. The position comes from the player's tile plus the
                // first combat offset, converted with isoToScreen.
                short[] drop = new short[5];
                short[] screenPos = new short[2];
                int tileX = game.player.state[0] + game.combat.offsets[0][0];
                int tileY = game.player.state[1] + game.combat.offsets[0][1];
                drop[0] = (short)super.items[super.selected][0];
                drop[3] = (short)super.items[super.selected][1];
                drop[4] = 1;
                game.isoToScreen(tileX, tileY, screenPos);
                drop[1] = screenPos[0];
                drop[2] = screenPos[1];
                game.combat.markers.addElement(drop);
            }
        }

        // Crafting marks the result as known under the same rule a purchase uses.
        if (super.items[super.selected][3] < 8 && super.items[super.selected][0] < game.player.knownItems.length) {
            game.player.knownItems[super.items[super.selected][0]] = 1;
        }

        super.subMode = 0;
        // The crafting grid is rebuilt and resized to items.length after the stock changes.
        this.setMode(3);
        super.itemCount = (short)super.items.length;
        // Current hp is capped at the maximum after the bonus changes above.
        if (game.player.hp[0] > game.player.hp[1]) {
            game.player.hp[0] = game.player.hp[1];
        }

        MessageBox.getInstance(game).show(game.hints[88], null, 2);
    }
}
