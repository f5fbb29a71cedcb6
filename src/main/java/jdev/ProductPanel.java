package jdev;

import javax.microedition.lcdui.Graphics;

public final class ProductPanel extends BaseScreen {
    private static short scroll = 0;
    private short[] prices;
    private short[] levels;
    private byte maxCount;
    private String[] rows;
    private String[] names;
    private boolean autoCraft = false;
    private String[] lines = new String[]{""};

    public ProductPanel(GameStage gameStage) {
        super(gameStage);
        this.core = gameStage.core;
        super.layout[2] = 20;
        super.layout[1] = 2;
        super.layout[0] = 7;
        super.itemCount = stage.playerData.capacity;
        mode = stage.screenMode;
        if (mode == 5) {
            this.rows = Display.wrapText(SpriteDrawer.productData[9], '\n');
            this.names = new String[this.rows.length];
            this.prices = new short[this.rows.length];
            this.levels = new short[this.rows.length];

            for(int i = 0; i < this.rows.length; ++i) {
                this.names[i] = Display.wrapText(this.rows[i], '|')[0];
                this.prices[i] = (short)Integer.parseInt(Display.wrapText(this.rows[i], '|')[1]);
                this.levels[i] = (short)Integer.parseInt(Display.wrapText(this.rows[i], '|')[6]);
            }
        }

    }

    final void drawPanel(Graphics g) {
        short[] coord = null;
        short x1 = 0;
        short y1 = 0;
        int cursorX = -1;
        int cursorY = -1;
        StringBuffer tmp = new StringBuffer();
        byte cellSize = super.layout[2];
        byte columnCount = super.layout[0];
        switch(mode) {
            case 0:
            case 1: {
                int entryCount = 3;
                int offset = 0;
                if (mode == 1) {
                    entryCount = 2;
                    offset = 3;
                }

                x1 = (short)((Display.SCREEN_W - 106) / 2);
                y1 = (short)((Display.SCREEN_H - entryCount * 27 - 12) / 2);
                SpriteDrawer.drawFrame(g, x1, y1, Display.SCREEN_W - (x1 << 1), Display.SCREEN_H - (y1 << 1) + 20, 16771517, 16, 16, 0, 5, 3);

                for(int row = 0; row < entryCount; ++row) {
                    SpriteDrawer.drawSprite(g, SpriteDrawer.frameImage, Display.SCREEN_W / 2, y1 + 8 + row * 27, 7, -1, null);
                    Display.drawText(stage.gameTexts[row + 3 + offset], Display.SCREEN_W / 2 - Display.font.stringWidth(stage.gameTexts[row + 3 + offset]) / 2, y1 + 8 + row * 27 + 3, g, 5912108, 13669736, 20);
                    if (row == super.selected) {
                        cursorX = Display.SCREEN_W / 2 + 8;
                        cursorY = y1 + 8 + row * 27 + 10;
                    }
                }

                this.drawButton(g, x1 + 5, Display.SCREEN_H - y1 + 20, 3);
                break;
            }
            case 2:
            case 3:
            case 4: {
                this.drawHeader(g, transition, 0);
                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 2);
                x1 = coord[0];
                y1 = coord[1];
                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 3);
                SpriteDrawer.drawFrame(g, x1, y1, Display.SCREEN_W - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                int rowCount = this.itemCount / columnCount + (this.itemCount % columnCount + (columnCount - 1)) / columnCount;
                int colOffset = (coord[0] - x1 - cellSize * (columnCount - 1) - 16) / 2;
                int rowOffset = (coord[1] - y1 - cellSize * (super.layout[1] - 1) - 16) / 2 - 10;
                int visibleRows = rowCount;
                if (rowCount > super.layout[1]) {
                    visibleRows = super.layout[1];
                }

                int pageStart = super.selected / (visibleRows * columnCount) * (visibleRows * columnCount);
                int cellY = y1 + rowOffset;
                int itemIndex = 0;

                for(int row = 0; row < visibleRows; ++row) {
                    for(int col = 0; col < columnCount; ++col) {
                        itemIndex = row * columnCount + col + pageStart;
                        int cellX = x1 + col * cellSize + colOffset;
                        if (itemIndex >= this.itemCount) {
                            break;
                        }

                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, cellX + 8, cellY + 8, 4, 4, null);
                        if (super.items != null && itemIndex < super.items.length) {
                            SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, cellX + 1, cellY + 1, 9, super.items[itemIndex][3] - 1, null);
                            if (mode == 3) {
                                if (super.items[itemIndex][2] > 9) {
                                    stage.core.drawText(g, cellX + 6, cellY + 7, tmp.append(super.items[itemIndex][2]).toString(), false, null, 6, 5);
                                    tmp.setLength(0);
                                } else {
                                    stage.core.drawText(g, cellX + 11, cellY + 7, tmp.append(super.items[itemIndex][2]).toString(), false, null, 6, 5);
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

                if (super.selected >= visibleRows * columnCount) {
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, coord[0] - 11, y1 + 13, 4, 2, null);
                }

                if (super.selected < (this.itemCount - 1) / (visibleRows * columnCount) * (visibleRows * columnCount)) {
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, coord[0] - 11, y1 + 34, 4, 3, null);
                }

                if (mode == 2 || mode == 3 || mode == 4) {
                    if (super.items != null && super.selected < super.items.length) {
                        String itemName = this.getItemName(super.selected, 0);
                        int grade = 0;
                        if (super.items[super.selected][3] < 13) {
                            grade = Display.lookupTextIndex(SpriteDrawer.textTable, super.items[super.selected][3] < 8 ? (int) super.items[super.selected][0] : super.items[super.selected][0] + stage.playerData.levelOffset, 15, 0, null, false);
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
                            default:
                                break;
                        }

                        g.drawString(itemName, Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, coord[1] - 25, 20);
                    }

                    SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, Display.SCREEN_W / 2 + 22, coord[1] - 22, 9, 20, null);
                    stage.core.drawText(g, Display.SCREEN_W / 2 + 20 + 17, coord[1] - 22 + 2, tmp.append(stage.playerData.coins).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                }

                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 4);
                x1 = coord[0];
                y1 = coord[1];
                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 5);
                SpriteDrawer.drawFrame(g, x1, y1, Display.SCREEN_W - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                if (mode == 2 || mode == 3) {
                    if (super.items != null && super.selected < super.items.length) {
                        g.setColor(0);
                        int price = this.getPrice(super.items[super.selected], 0);
                        if (mode == 3) {
                            price /= 4;
                        }

                        String priceText;
                        if (price != 1) {
                            priceText = tmp.append("价格：").append(price).append("\n").toString();
                            tmp.setLength(0);
                        } else {
                            priceText = tmp.append("价格：").append(price).append("元\n").toString();
                            tmp.setLength(0);
                        }

                        String extraText = "";
                        if (super.items[super.selected][3] == 1 || super.items[super.selected][3] == 2) {
                            String[] text = new String[]{""};
                            if (super.items[super.selected][4] > 0) {
                                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[super.selected][4] + stage.playerData.levelOffset + 24 - 1, 13, 0, text, false);
                            } else {
                                text[0] = "无";
                            }

                            extraText = tmp.append(extraText).append("\n附魔：").append(text[0]).toString();
                            tmp.setLength(0);
                        }

                        byte slotCount;
                        if (super.items[super.selected][3] < 8 && (slotCount = this.getSlotCount(super.items[super.selected][0], super.items[super.selected][8])) > 0) {
                            for(int hole = 0; hole < slotCount; ++hole) {
                                String[] text = new String[]{""};
                                if (super.items[super.selected][hole + 5] > 0) {
                                    Display.lookupTextIndex(SpriteDrawer.textTable, super.items[super.selected][hole + 5] + stage.playerData.levelOffset + 6 - 1, 13, 0, text, false);
                                } else {
                                    text[0] = "无";
                                }

                                extraText = tmp.append(extraText).append("\n孔").append(hole + 1).append("：").append(text[0]).toString();
                                tmp.setLength(0);
                            }
                        }

                        this.lines = Display.wrapText(tmp.append(priceText).append(this.getItemDesc(super.selected)).append(extraText).toString(), coord[0] - x1 - 10, false, 0, true);
                        tmp.setLength(0);
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        int linesPerPage = coord[1] - y1 - Display.lineHeight / Display.lineHeight;
                        int line1 = y1 + Display.lineHeight + 5;

                        for(int line2 = 0; line2 < linesPerPage && line2 < this.lines.length; ++line2) {
                            Display.drawText(this.lines[line2], Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                            line1 += Display.lineHeight;
                        }
                    }

                    if (super.subMode == 0) {
                        scroll = (short)(scroll + 2);
                        if (scroll > this.lines.length * Display.lineHeight + coord[1] - y1 - 10) {
                            scroll = 0;
                        }
                    }

                    if (cursorX != -1 && cursorY != -1) {
                        int blink = stage.tickCounters[0] / 4 % 2;
                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, cursorX, cursorY, blink + 11, -1, null);
                    }
                }

                if (mode == 4) {
                    if (super.items != null && super.selected < super.items.length) {
                        g.setColor(0);
                        int price = this.getPrice(super.items[super.selected], 0);
                        int fee = price / 2;
                        String costText = tmp.append("合成费用：").append(fee).toString();
                        tmp.setLength(0);
                        byte[][] recipe = this.getRecipe(super.items[super.selected][0], super.items[super.selected][1]);
                        String text = this.getItemName(recipe[0][0], 1);
                        int line1 = y1 + Display.lineHeight + 5;
                        short[] clip = new short[]{(short)(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5), (short)(y1 + 5), (short)(Display.SCREEN_W / 2 + (coord[0] - x1) / 2 - 5), (short)(coord[1] - 5)};
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        Display.drawText(text, Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 + 2 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, x1 + Display.font.stringWidth(text) + 18, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8, 4, 4, clip);
                        int icon = Display.lookupTextIndex(SpriteDrawer.textTable, recipe[0][0], 1, 0, null, false);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, x1 + Display.font.stringWidth(text) + 18 - 7, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 7, 9, icon - 1, clip);
                        String countText = tmp.append(stage.getRank(recipe[0][0], true, true)).append("/").append(recipe[0][1]).toString();
                        tmp.setLength(0);
                        stage.core.drawText(g, x1 + Display.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 5, countText, false, clip, 6, 5);
                        line1 += Display.lineHeight;
                        text = this.getItemName(recipe[1][0], 2);
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        Display.drawText(text, Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, x1 + Display.font.stringWidth(text) + 18, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8, 4, 4, clip);
                        icon = Display.lookupTextIndex(SpriteDrawer.nameTable, recipe[1][0], 2, 0, null, false);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, x1 + Display.font.stringWidth(text) + 18 - 7, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 7, 9, icon - 1, clip);
                        countText = tmp.append(stage.getRank(recipe[1][0] + stage.playerData.idOffset, false, true)).append("/").append(recipe[1][1]).toString();
                        tmp.setLength(0);
                        stage.core.drawText(g, x1 + Display.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 5, countText, false, clip, 6, 5);
                        line1 += Display.lineHeight;
                        text = this.getItemName(recipe[2][0], 2);
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        Display.drawText(text, Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, x1 + Display.font.stringWidth(text) + 18, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8, 4, 4, clip);
                        icon = Display.lookupTextIndex(SpriteDrawer.nameTable, recipe[2][0], 2, 0, null, false);
                        SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, x1 + Display.font.stringWidth(text) + 18 - 7, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 7, 9, icon - 1, clip);
                        countText = tmp.append(stage.getRank(recipe[2][0] + stage.playerData.idOffset, false, true)).append("/").append(recipe[2][1]).toString();
                        tmp.setLength(0);
                        stage.core.drawText(g, x1 + Display.font.stringWidth(text) + 18 - 7 + 20, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll + 8 - 5, countText, false, clip, 6, 5);
                        line1 += Display.lineHeight;
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);
                        Display.drawText(costText, Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                        line1 += Display.lineHeight;
                        String extraText = "";
                        if (super.items[super.selected][3] == 1 || super.items[super.selected][3] == 2) {
                            String[] enchant = new String[]{""};
                            if (super.items[super.selected][4] > 0) {
                                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[super.selected][4] + stage.playerData.levelOffset + 24 - 1, 13, 0, enchant, false);
                            } else {
                                enchant[0] = "无";
                            }

                            extraText = tmp.append(extraText).append("\n附魔：").append(enchant[0]).toString();
                            tmp.setLength(0);
                        }

                        byte slotCount;
                        if (super.items[super.selected][3] < 8 && (slotCount = this.getSlotCount(super.items[super.selected][0], super.items[super.selected][8])) > 0) {
                            for(int hole = 0; hole < slotCount; ++hole) {
                                String[] gem = new String[]{""};
                                if (super.items[super.selected][hole + 5] > 0) {
                                    Display.lookupTextIndex(SpriteDrawer.textTable, super.items[super.selected][hole + 5] + stage.playerData.levelOffset + 6 - 1, 13, 0, gem, false);
                                } else {
                                    gem[0] = "无";
                                }

                                extraText = tmp.append(extraText).append("\n孔").append(hole + 1).append("：").append(gem[0]).toString();
                                tmp.setLength(0);
                            }
                        }

                        this.lines = Display.wrapText(tmp.append(this.getItemDesc(super.selected)).append(extraText).toString(), coord[0] - x1 - 10, false, 0, true);
                        tmp.setLength(0);
                        int linesPerPage = coord[1] - y1 - Display.lineHeight / Display.lineHeight;
                        g.setClip(Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5, y1 + 5, coord[0] - x1 - 10, coord[1] - y1 - 10);

                        for(int line2 = 0; line2 < linesPerPage && line2 < this.lines.length; ++line2) {
                            Display.drawText(this.lines[line2], Display.SCREEN_W / 2 - (coord[0] - x1) / 2 + 5 + 1, coord[1] - y1 - Display.lineHeight - 10 + line1 - scroll, g, 5912108, 13669736, 20);
                            line1 += Display.lineHeight;
                        }
                    }

                    if (super.subMode == 0) {
                        scroll = (short)(scroll + 2);
                        if (scroll > (this.lines.length + 4) * Display.lineHeight + coord[1] - y1 - 10) {
                            scroll = 0;
                        }
                    }

                    if (cursorX != -1 && cursorY != -1) {
                        int blink = stage.tickCounters[0] / 4 % 2;
                        SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, cursorX, cursorY, blink + 11, -1, null);
                    }
                }

                if (super.subMode == 1) {
                    SpriteDrawer.drawFrame(g, Display.SCREEN_W / 2 - 56 - 5, Display.SCREEN_H / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    int iconX = Display.SCREEN_W / 2 - 56 + 25;
                    int iconY = Display.SCREEN_H / 2 - 60 + 28;
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX, iconY, 4, 4, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, iconX - 7, iconY - 7, 9, super.items[super.selected][3] - 1, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, iconX + 15, iconY - 5, 6, 13, null);
                    int bounce = stage.tickCounters[0] / 2 % 3 + 1;
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX + 41 - bounce, iconY, 4, 0, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX + 51 + bounce, iconY, 4, 1, null);
                    if (super.quantity + 1 > 9) {
                        stage.core.drawText(g, iconX + 41, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    } else {
                        stage.core.drawText(g, iconX + 44, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    }

                    Display.drawText("价格：", iconX - 7, iconY + 15, g, 5912108, 13669736, 20);
                    int price = this.getPrice(super.items[super.selected], 0);
                    stage.core.drawText(g, iconX + Display.font.stringWidth("价格：") - 7, iconY + 20, tmp.append(price * (super.quantity + 1)).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    Display.drawText("现金：", iconX - 7, iconY + 40, g, 5912108, 13669736, 20);
                    stage.core.drawText(g, iconX + Display.font.stringWidth("现金：") - 7, iconY + 45, tmp.append(stage.playerData.coins).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    this.drawButton(g, Display.SCREEN_W / 2 - 56, Display.SCREEN_H / 2 + 60, 3);
                }

                if (super.subMode == 2) {
                    SpriteDrawer.drawFrame(g, Display.SCREEN_W / 2 - 56 - 5, Display.SCREEN_H / 2 - 60, 122, 120, 16771517, 16, 16, 0, 5, 3);
                    int iconX = Display.SCREEN_W / 2 - 56 + 25;
                    int iconY = Display.SCREEN_H / 2 - 60 + 28;
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX, iconY, 4, 4, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, iconX - 7, iconY - 7, 9, super.items[super.selected][3] - 1, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, iconX + 15, iconY - 5, 6, 13, null);
                    int bounce = stage.tickCounters[0] / 2 % 3 + 1;
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX + 41 - bounce, iconY, 4, 0, null);
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, iconX + 51 + bounce, iconY, 4, 1, null);
                    if (super.quantity + 1 > 9) {
                        stage.core.drawText(g, iconX + 41, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    } else {
                        stage.core.drawText(g, iconX + 44, iconY - 5, tmp.append(super.quantity + 1).toString(), false, null, 6, 5);
                        tmp.setLength(0);
                    }

                    Display.drawText("价格：", iconX - 7, iconY + 15, g, 5912108, 13669736, 20);
                    int price = this.getPrice(super.items[super.selected], 0);
                    stage.core.drawText(g, iconX + Display.font.stringWidth("价格：") - 7, iconY + 20, tmp.append(price / 4 * (super.quantity + 1)).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    Display.drawText("现金：", iconX - 7, iconY + 40, g, 5912108, 13669736, 20);
                    stage.core.drawText(g, iconX + Display.font.stringWidth("现金：") - 7, iconY + 45, tmp.append(stage.playerData.coins).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    this.drawButton(g, Display.SCREEN_W / 2 - 56, Display.SCREEN_H / 2 + 60, 3);
                }
                break;
            }
            case 5: {
                this.drawHeader(g, transition, 0);
                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 2);
                x1 = coord[0];
                y1 = coord[1];
                coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 5);
                SpriteDrawer.drawFrame(g, x1, y1, Display.SCREEN_W - (x1 << 1), coord[1] - y1, 16771517, 16, 16, 0, 5, 3);
                int first = super.selected >= 3 ? super.selected - 3 + 1 : 0;
                Display.drawText("银两", x1 + 105, y1 + 5, g, 5912108, 13669736, 20);

                for(int row = 0; row < 3; ++row) {
                    Display.drawText(this.names[row + first], x1 + 30, y1 + 22 + row * 44, g, 5912108, 13669736, 20);
                    stage.core.drawText(g, x1 + 112, y1 + 27 + row * 44, tmp.append(this.prices[row + first]).toString(), false, null, 6, 6);
                    tmp.setLength(0);
                    Display.drawText(tmp.append("需求等级：").append(this.levels[row + first]).toString(), x1 + 30, y1 + 22 + 22 + row * 44, g, 5912108, 13669736, 20);
                    tmp.setLength(0);
                }

                SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, x1 + 88, y1 + 23 + 132, 9, 20, null);
                stage.core.drawText(g, x1 + 105, y1 + 26 + 132, tmp.append(stage.playerData.coins).toString(), false, null, 6, 6);
                tmp.setLength(0);
                SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, x1 + 10, y1 + 31 + 44 * (super.selected >= 3 ? (short) 2 : super.selected), 4, 1, null);
                g.setColor(11500362);
                g.drawRoundRect(x1 + 25, y1 + 21 + 44 * (super.selected >= 3 ? (short) 2 : super.selected), 125, 20 + Display.lineHeight, 10, 10);
                if (super.selected >= 3) {
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, (Display.SCREEN_W >> 1) - 4, y1 + 8, 4, 2, null);
                }

                if (super.selected != this.rows.length - 1) {
                    SpriteDrawer.drawSprite(g, SpriteDrawer.cellBuffer, (Display.SCREEN_W >> 1) - 4, coord[1] + 4 - 22, 4, 3, null);
                }
                break;
            }
            default:
                break;
        }

        if (cursorX != -1 && cursorY != -1 && mode < 2) {
            int bounce = stage.tickCounters[0] / 2 % 3 + 1;
            SpriteDrawer.drawSprite(g, SpriteDrawer.iconSprite, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }

        if (mode >= 2) {
            coord = SpriteDrawer.layoutBox(null, SpriteDrawer.frameImage, Display.SCREEN_W / 2, Display.SCREEN_H / 2, transition, 1);
            this.drawButton(g, Display.SCREEN_W - coord[0], coord[1], 3);
        }

        stage.repaintFlags = 0;
    }

    final void handleKey(int key) {
        switch(key) {
            case -7:
                if (super.subMode == 1) {
                    super.subMode = 0;
                    super.quantity = 0;
                } else if (super.subMode == 2) {
                    super.subMode = 0;
                    super.quantity = 0;
                } else {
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
                            stage.repaintFlags |= 1;
                            this.core.redraw();
                            return;
                        case 4:
                            scroll = 0;
                            mode = 1;
                            super.selected = 0;
                            transition = -1;
                            stage.repaintFlags |= 1;
                            this.core.redraw();
                            return;
                        default:
                            break;
                    }
                }

                this.core.redraw();
                break;
            case -6:
            case -5:
            case 53:
                switch(mode) {
                    case 0:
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
                                super.itemCount = stage.playerData.capacity;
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
                            if ((price = this.getPrice(super.items[super.selected], 0)) != 1) {
                                if (super.items[super.selected][3] > 7) {
                                    this.maxCount = (byte)(99 - this.getItemCount(super.items[super.selected][0]));
                                    if (this.maxCount == 0) {
                                        MessageBox.getInstance(stage).show(stage.gameTexts[40] + ",不能购买", null, 2);
                                        break;
                                    }

                                    super.subMode = 1;
                                    break;
                                }

                                if (stage.playerData.coins < price && this.core.counters[1] == 0) {
                                    this.core.counters[1] = 1;
                                    MessageBox.getInstance(stage).show("请到秘籍购买银两礼包", null, 2);
                                }

                                if (stage.playerData.coins >= price) {
                                    if (super.tryPurchase(super.items[super.selected], 1)) {
                                        stage.playerData.coins -= price;
                                        if (super.items[super.selected][3] < 8 && super.items[super.selected][0] < stage.playerData.monsterKilled.length) {
                                            stage.playerData.monsterKilled[super.items[super.selected][0]] = 1;
                                        }

                                        MessageBox.getInstance(stage).show("成功购买" + this.getItemName(super.selected, 0) + "X1", null, 2);
                                    }
                                } else {
                                    MessageBox.getInstance(stage).show(stage.gameTexts[85], null, 2);
                                }
                            }
                        } else if (super.subMode == 1) {
                            int price = this.getPrice(super.items[super.selected], 0);
                            if (stage.playerData.coins < price * (super.quantity + 1) && this.core.counters[1] == 0) {
                                this.core.counters[1] = 1;
                                MessageBox.getInstance(stage).show("请到秘籍购买银两礼包", null, 2);
                            }

                            if (stage.playerData.coins >= price * (super.quantity + 1)) {
                                if (super.tryPurchase(super.items[super.selected], super.quantity + 1)) {
                                    stage.playerData.coins -= price * (super.quantity + 1);
                                    MessageBox.getInstance(stage).show("成功购买" + this.getItemName(super.selected, 0) + "X" + (super.quantity + 1), null, 2);
                                    super.subMode = 0;
                                    super.quantity = 0;
                                }
                            } else {
                                MessageBox.getInstance(stage).show(stage.gameTexts[85], null, 2);
                                super.subMode = 0;
                                super.quantity = 0;
                            }
                        }
                        break;
                    case 3:
                        if (super.subMode == 0) {
                            if (super.items != null && super.selected < super.items.length) {
                                if (super.items[super.selected][3] > 7) {
                                    this.maxCount = this.getItemCount(super.items[super.selected][0]);
                                    super.subMode = 2;
                                    break;
                                }

                                int cost = this.getPrice(super.items[super.selected], 0);
                                stage.playerData.coins += cost / 4;
                                if (stage.playerData.coins > 999999) {
                                    stage.playerData.coins = 999999;
                                }

                                stage.refreshRank(3, true);
                                super.adjustStock(super.items[super.selected][0], super.items[super.selected][3], -1, super.items[super.selected][1]);
                                MessageBox.getInstance(stage).show(stage.gameTexts[86] + cost / 4, null, 2);
                                this.setMode(2);
                                scroll = 0;
                            }
                        } else if (super.subMode == 2) {
                            int cost = this.getPrice(super.items[super.selected], 0);
                            stage.playerData.coins += cost / 4 * (super.quantity + 1);
                            if (stage.playerData.coins > 999999) {
                                stage.playerData.coins = 999999;
                            }

                            stage.refreshRank(3, true);
                            super.adjustStock(super.items[super.selected][0], super.items[super.selected][3], -(super.quantity + 1), super.items[super.selected][1]);
                            MessageBox.getInstance(stage).show(stage.gameTexts[86] + cost / 4 * (super.quantity + 1), null, 2);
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
                            if (stage.playerData.coins >= price / 2 && stage.getRank(recipe[0][0], true, true) >= recipe[0][1] && stage.getRank(recipe[1][0] + stage.playerData.idOffset, false, true) >= recipe[1][1] && stage.getRank(recipe[2][0] + stage.playerData.idOffset, false, true) >= recipe[2][1]) {
                                this.completePurchase(recipe, price);
                            } else {
                                if (stage.playerData.coins < price / 2) {
                                    MessageBox.getInstance(stage).show(stage.gameTexts[85], null, 2);
                                } else {
                                    MessageBox.getInstance(stage).show(stage.gameTexts[87], null, 2);
                                }

                                if (this.core.flags[11] < 2 && MessageBox.getInstance(stage).confirm("是否需要购买合成装备", 0)) {
                                    if (this.core.flags[11] < 1 && stage.requestPurchase(16, " IF17", 1, 11)) {
                                        this.core.flags[11] = 0;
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
                        if (stage.playerData.stats[5] < level) {
                            MessageBox.getInstance(stage).show("等级不够", null, 2);
                            return;
                        }

                        if (stage.playerData.coins < price && this.core.counters[1] == 0) {
                            this.core.counters[1] = 1;
                            if (stage.requestPurchase(9, " IF10", 1, -1)) {
                                stage.playerData.coins += 10000;
                                stage.refreshRank(3, true);
                                if (stage.playerData.coins > 999999) {
                                    stage.playerData.coins = 999999;
                                }
                            }
                        }

                        if (stage.playerData.coins >= price) {
                            stage.playerData.coins -= price;
                            byte[] rowData = new byte[4];

                            for(int i = 0; i < 4; ++i) {
                                rowData[i] = (byte)Integer.parseInt(Display.wrapText(this.rows[super.selected], '|')[i + 2]);
                            }

                            stage.script.warpTo(rowData[0], rowData[1], rowData[2], rowData[3]);
                        } else {
                            MessageBox.getInstance(stage).show(stage.gameTexts[85], null, 2);
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.core.redraw();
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
                        super.selected = (byte)Display.clampIndex(super.selected, 3, key, 2);
                        break;
                    case 1:
                        super.selected = (byte)Display.clampIndex(super.selected, 2, key, 2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (super.subMode == 0) {
                            scroll = 0;
                            int rowCount = this.itemCount / super.layout[0] + (this.itemCount % super.layout[0] + (super.layout[0] - 1)) / super.layout[0];
                            super.selected = (short)super.moveCursor(super.selected, rowCount, super.layout[0], this.itemCount - 1, key);
                        } else if (super.subMode == 1) {
                            super.quantity = (byte)Display.clampIndex(super.quantity, this.maxCount, key, 1);
                        } else if (super.subMode == 2) {
                            super.quantity = (byte)Display.clampIndex(super.quantity, this.maxCount, key, 1);
                        }
                        break;
                    case 5:
                        super.selected = (byte)Display.clampIndex(super.selected, this.rows.length, key, 2);
                        break;
                    default:
                        break;
                }

                this.core.redraw();
                break;
            default:
                break;
        }

        transition = 10;
        stage.repaintFlags |= 1;
    }

    private byte getItemCount(int item) {
        byte count = 0;

        for(int i = 0; i < stage.playerData.table.length; ++i) {
            if (i == item) {
                count = stage.playerData.table[i][2];
            }
        }

        return count;
    }

    private String getItemName(int index, int source) {
        String[] buffer = new String[]{""};
        if (source == 1) {
            Display.lookupTextIndex(SpriteDrawer.textTable, index, 0, 0, buffer, false);
        } else if (source == 2) {
            Display.lookupTextIndex(SpriteDrawer.nameTable, index, 0, 0, buffer, false);
        } else if ((mode == 2 || mode == 3 || mode == 4) && super.items != null && index < super.items.length) {
            if (super.items[index][3] >= 13) {
                Display.lookupTextIndex(SpriteDrawer.nameTable, super.items[index][1] - stage.playerData.idOffset, 0, 0, buffer, false);
            } else if (super.items[index][3] >= 8) {
                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[index][1] + stage.playerData.levelOffset, 0, 0, buffer, false);
            } else {
                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[index][0], 0, 0, buffer, false);
            }
        }

        return buffer[0];
    }

    private String getItemDesc(int index) {
        String[] buffer = new String[]{""};
        if ((mode == 2 || mode == 3 || mode == 4) && super.items != null && index < super.items.length) {
            if (super.items[index][3] >= 13) {
                Display.lookupTextIndex(SpriteDrawer.nameTable, super.items[index][1] - stage.playerData.idOffset, 5, 0, buffer, false);
            } else if (super.items[index][3] >= 8) {
                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[index][1] + stage.playerData.levelOffset, 13, 0, buffer, false);
            } else {
                Display.lookupTextIndex(SpriteDrawer.textTable, super.items[index][0], 13, 0, buffer, false);
            }
        }

        return buffer[0];
    }

    private void completePurchase(byte[][] recipe, int cost) {
        if (!this.autoCraft) {
            stage.playerData.coins -= cost / 2;
        }

        if (stage.playerData.coins < 0) {
            stage.playerData.coins = 0;
        }

        boolean applied = false;
        // Replace an equipped base item directly in its slot
        for(int slot = 0; slot < 6; ++slot) {
            if (recipe[0][0] == stage.playerData.slots[slot][0] - 1 && stage.playerData.slots[slot][1] == super.items[super.selected][1]) {
                super.adjustSlot(stage.playerData.slots[slot][0] - 1, stage.playerData.slots[slot][3], -1);
                if (stage.playerData.slots[slot][3] < 3) {
                    this.core.addEffect(9, super.items[super.selected][0] + 9);
                }

                if (super.items[super.selected][3] < 3) {
                    super.setSlot(stage.playerData.slots[0], 1, 0);
                } else {
                    super.setSlot(stage.playerData.slots[super.items[super.selected][3] - 2], 1, super.items[super.selected][3] - 2);
                }

                stage.playerData.slots[slot][0] = (byte)(super.items[super.selected][0] + 1);
                stage.playerData.slots[slot][1] = super.items[super.selected][1];
                stage.playerData.slots[slot][2] = 1;
                stage.playerData.slots[slot][3] = super.items[super.selected][3];
                stage.playerData.slots[slot][4] = 0;
                stage.playerData.slots[slot][5] = 0;
                stage.playerData.slots[slot][6] = 0;
                stage.playerData.slots[slot][7] = 0;
                stage.playerData.slots[slot][8] = 0;
                stage.playerData.stats[slot + 14] = stage.playerData.slots[slot][0];
                super.adjustSlot(stage.playerData.slots[slot][0] - 1, stage.playerData.slots[slot][3], 1);
                applied = true;
                break;
            }
        }

        if (!this.autoCraft) {
            super.adjustStock(recipe[0][0], 0, -1, recipe[0][3]);
            super.adjustStock(recipe[1][0] + stage.playerData.idOffset, 10, -recipe[1][1], 0);
            super.adjustStock(recipe[2][0] + stage.playerData.idOffset, 10, -recipe[2][1], 0);
        }

        if (applied == false) {
            if (!this.autoCraft) {
                super.adjustStock(recipe[0][0], 0, -1, recipe[0][3]);
            }

            // Inventory full: drop the crafted item next to the player
            if (!super.tryPurchase(super.items[super.selected], 1)) {
                short[] drop = new short[5];
                short[] screenPos = new short[2];
                int tileX = (short)stage.playerData.stats[0] + stage.combat.offsets[0][0];
                int tileY = (short)stage.playerData.stats[1] + stage.combat.offsets[0][1];
                drop[0] = (short)super.items[super.selected][0];
                drop[3] = (short)super.items[super.selected][1];
                drop[4] = 1;
                stage.isoToScreen(tileX, tileY, screenPos);
                drop[1] = screenPos[0];
                drop[2] = screenPos[1];
                stage.combat.pendingList.addElement(drop);
            }
        }

        if (super.items[super.selected][3] < 8 && super.items[super.selected][0] < stage.playerData.monsterKilled.length) {
            stage.playerData.monsterKilled[super.items[super.selected][0]] = 1;
        }

        super.subMode = 0;
        this.setMode(3);
        super.itemCount = (short)super.items.length;
        if (stage.playerData.gold[0] > stage.playerData.gold[1]) {
            stage.playerData.gold[0] = stage.playerData.gold[1];
        }

        MessageBox.getInstance(stage).show(stage.gameTexts[88], null, 2);
    }
}
