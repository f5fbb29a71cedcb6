/*
 * Tracks the player character's progression, possessions and on-screen status on top of Unit:
 * experience and level-ups, gold, stacked goods and consumables in itemCounts, equipment entries
 * in inventory, and six equip slots (four skills, two quick-use items). addItem and addExperience
 * change this state and queue messages through addFloatingText into floatingTexts. onAction is the
 * per-tick handler: it counts down timers, refills skill cooldowns, scrolls and expires those
 * messages, applies damage over time, and then turns a key code into movement, attacks, skill
 * casts or item use. paintHud draws hit points, energy, the experience bar, timers, combo count,
 * slots and the queued messages from the same fields. update runs the revival dialogue and gift
 * choice.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerState extends Unit {

    /**
     * Copy of game.core, set in the constructor; it supplies the goods and item tables, the
     * sprites, layout points and the states array read below.
     */
    private GameUtil gameMap;
    /**
     * One row per skill slot; column 0 holds the System.currentTimeMillis() value from that slot's
     * last cast, which onAction compares with the skill's cooldown to refill its ready value.
     */
    private long[][] skillCooldownStarts = new long[5][2];
    /**
     * Six entries created by resetState, where -1 means empty. Entries 0-3 are skill ids into
     * skillTable, fired by keys 1, 3, 7 and 9. Entries 4 and 5 are itemCounts rows, used by the
     * '*' and '#' keys.
     */
    protected byte[] equippedSkills;
    /**
     * When set, the next attack press late in the attack animation advances the combo step in
     * state[12]; onAction clears it after use.
     */
    protected boolean stepPending;
    /**
     * Equipment entries, each a byte[9]: [0] item id, [1] kind, [2] always 1 when added, [3] the
     * item table's column 1 value, the rest zero.
     */
    protected Vector inventory = new Vector();
    protected byte[][] itemSlots = new byte[6][9];
    /**
     * Rows of {row id, 0, count, table value}. Goods use row id + itemIdBase and consumables use
     * row id - itemIdBaseAlt; addItem caps each count at 99.
     */
    protected byte[][] itemCounts = new byte[95][4];
    protected byte[][] extraTable;
    protected byte extraByte;
    protected byte[][] auxTable;
    protected byte auxByte;
    protected byte[][] reserveTable;
    protected byte reserveByte;
    /**
     * Goods offset: goods id 3 lands in itemCounts row 44. Row itemIdBase - 8 (33) holds the
     * stones that skill 16 uses up.
     */
    protected byte itemIdBase = 41;
    /**
     * Consumable ids start here: item 100 lands in itemCounts row 2, and applyItemEffect adds the
     * offset back to read that item's table row.
     */
    protected byte itemIdBaseAlt = 98;
    protected short bagCapacity;
    protected short bagUsed = 0;
    /**
     * One flag per item id below 104; addItem sets it when a new equipment entry goes into
     * inventory.
     */
    protected byte[] knownItems = new byte[104];
    /**
     * [0] is the experience gathered toward the next level and [1] is the amount that level needs.
     * It starts at 0 of 100.
     */
    protected int[] experience;
    // Stored as pairs: the text, then an int[] {y, color}
    private Vector floatingTexts;
    /**
     * Capped at 999999 both by addItem and by the revival gift.
     */
    protected int gold;
    protected short progress;
    /**
     * [0] is the full length and [1] the amount left. While effectTimer is positive, paintHud
     * draws a bar 61 * [1] / [0] pixels wide, so 5 of 10 gives 30 px.
     */
    protected int[] timerBar;
    /**
     * Label drawn centred above the timer bar.
     */
    protected String statusText;
    /**
     * onAction lowers it by one per call. When it reaches zero, game.targetBarShown is cleared;
     * while it is positive, paintHud shows the timer bar.
     */
    protected byte effectTimer;
    protected byte slideDirection;
    protected byte stance;
    protected byte selectedIndex;
    protected short lastSkill;
    protected boolean spriteHidden;
    protected boolean hudHidden;
    /**
     * Drawn at the right of the HUD with an "@" glyph whenever it is above zero.
     */
    protected short comboHits;
    protected byte pickupMode;
    /**
     * The mode-switch key compares it with 1, and paintHud compares it with 2 to decide whether
     * the mode slot is greyed.
     */
    protected short difficulty;
    protected boolean endingA;
    protected short comboCount;
    protected boolean endingB;
    protected short rewardCount;
    protected boolean endingC;
    protected short lastTarget;
    /**
     * Cleared when the revival sequence in update starts.
     */
    private boolean awaitingRevive;
    protected byte lootLeft;
    /**
     * giveLoot reads it as two digits. The tens digit must equal the tens digit of a goods item's
     * level. A ones digit of 0 accepts any ones digit; any other ones digit must match exactly.
     */
    protected short lootLevel;
    protected byte menuIndex;
    /**
     * Rows whose column 0 is an id matched by selectSkillRow, which also sets column 3 of the
     * matched row to 1.
     */
    protected byte[][] skillTable2;
    /**
     * Makes the mode-switch hint appear at most once per PlayerState.
     */
    private boolean hintShown;
    /**
     * Makes the stone-purchase hint in getSkillCost appear at most once per PlayerState.
     */
    private boolean stoneHintPending;
    /**
     * Attack presses counted while effect 11 is active; the eighth press ends the effect.
     */
    protected byte shakeCount;
    
    /**
     * Sets every field to its starting value and calls Unit's initialize only at the end, so that
     * code runs with this class's fields already filled in.
     */
    public PlayerState(GameStage game) {
        super(game);
        int[] initialExperience = new int[2];
        // A new character needs 100 experience for the first level-up.
        initialExperience[1] = 100;
        this.experience = initialExperience;
        this.floatingTexts = new Vector();
        this.gold = 0;
        this.progress = 0;
        this.timerBar = new int[5];
        this.effectTimer = 0;
        this.slideDirection = -1;
        this.stance = 0;
        this.selectedIndex = 0;
        this.lastSkill = 0;
        this.spriteHidden = false;
        this.hudHidden = false;
        this.comboHits = 0;
        this.pickupMode = 0;
        this.difficulty = 0;
        this.endingA = false;
        this.comboCount = 0;
        this.endingB = false;
        this.rewardCount = 0;
        this.endingC = false;
        this.lastTarget = 0;
        this.awaitingRevive = false;
        byte[][] statLayout = new byte[][]{{30, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
        this.menuIndex = (byte)0;
        byte[][] rows = new byte[2][];
        rows[0] = new byte[]{1, 5, 28, 2};
        byte[] secondRow = new byte[4];
        secondRow[0] = 12;
        secondRow[1] = 18;
        secondRow[2] = 13;
        rows[1] = secondRow;
        this.skillTable2 = rows;
        this.hintShown = false;
        this.stoneHintPending = true;
        this.shakeCount = (byte)0;
        // gameMap is only a shortcut to game.core; many methods below read through it.
        this.gameMap = game.core;
        this.bagCapacity = (short)42;
        this.initialize(true);
    }

    /**
     * With raw false the amount is scaled first: amount * (states[1] + 1), plus amount *
     * effectTimers[5] / 100, plus 2 * amount * rank / 100 while rank 6 is active. For example, 50
     * with states[1] = 0, effectTimers[5] = 20 and rank 6 at level 3 gives 50 + 10 + 3 = 63. With
     * raw true the amount is added as is.
     */
    final void addExperience(int amount, boolean raw) {
        if(!raw) {
            int[] exp = this.experience;
            int current = exp[0];
            this.gameMap.getClass();
            exp[0] = current + (amount * (this.gameMap.states[1] + 1) + amount * this.effectTimers[5] / 100 + (this.game.ranks[6][1] == 1?(amount << 1) * this.game.ranks[6][0] / 100:0));
        } else {
            this.experience[0] += amount;
        }

        // A large gain can pass several thresholds, so the loop repeats until the remainder is
        // below the current need.
        while(this.experience[0] >= this.experience[1]) {
            // At level 99 the experience is held one point below the threshold, so the bar stays
            // almost full and no further level-up happens.
            if(this.state[5] >= 99) {
                this.experience[0] = this.experience[1] - 1;
                break;
            }

            // Carries the surplus into the next level. With need 100, 130 experience and level 1,
            // the value becomes 30 and the need rises by 1 * 10 + 100 to 210.
            this.experience[0] -= this.experience[1];
            this.experience[1] = this.experience[1] + (this.state[5] * 10 + 100);
            // Loads the stats for the next level from the template. The message below reads
            // state[5] after this call, so it shows the level the template load left in place.
            this.loadFromTemplate(this.state[5] + 1, 1, true);
            this.state[47] = 17;
            this.game.player.progress += 1;
            this.addFloatingText((new StringBuffer(String.valueOf(this.game.hints[99]))).append((int)this.state[5]).append(this.game.hints[100]).toString());
        }

    }

    /**
     * Returns the character to a fresh level-1 start: new timer bar, every equip slot empty (-1),
     * no bag usage and first menu row selected. Experience, gold and itemCounts are not touched
     * here.
     */
    final void resetState() {
        this.equippedSkills = new byte[6];
        this.timerBar = new int[5];
        this.state[13] = (byte)1;
        this.loadFromTemplate(1, 0, false);
        this.bagUsed = (short)0;
        this.equippedSkills[0] = -1;
        this.equippedSkills[1] = -1;
        this.equippedSkills[2] = -1;
        this.equippedSkills[3] = -1;
        this.equippedSkills[4] = -1;
        this.equippedSkills[5] = -1;
        this.selectedIndex = 0;
    }

    /**
     * Only the first row whose id matches is flagged and selected. If no row matches,
     * selectedIndex keeps its old value.
     */
    final void selectSkillRow(int id) {
        for(int row = 0; row < this.skillTable2.length; ++row) {
            if(id == this.skillTable2[row][0]) {
                this.skillTable2[row][3] = 1;
                this.selectedIndex = (byte)row;
                break;
            }
        }

    }

    /**
     * Revival sequence: it shows a scripted dialogue, then offers a gift choice. The revive only
     * happens if the player picks a gift and game.sendSms returns true. Otherwise game.idle is set
     * and the player stays down.
     */
    final void update() {
        this.awaitingRevive = false;
        this.game.skipAllowed = true;
        this.gameMap.locked = true;
        // Script lines are split on newline characters. Only lines starting with '@' or '^' are
        // shown; any other line is skipped.
        String[] lines = GameUtil.split("@021$1凡人,你的死对我来说是那么微不足道.但偏偏我对你的命运又充满好奇.所以,我决定让你复活,并且还送你些小礼物.作为欣赏你命运的小小回报", (char)10);

        // Stops showing lines as soon as game.loaded becomes true. That flag is cleared after the
        // loop so it does not affect later dialogues.
        for(int line = 0; line < lines.length && !this.game.loaded; ++line) {
            Object image = null;
            char marker;
            if(((marker = lines[line].charAt(0)) == 64 || marker == 94)) {
                lines[line] = lines[line].substring(1);
                int portrait = 0;
                // An '@' header is two portrait digits followed by one more digit. With this
                // script, "@021" sets portrait 2 and strips all three digits.
                if(marker == 64) {
                    portrait = Integer.parseInt(lines[line].substring(0, 2));
                    lines[line] = lines[line].substring(2);
                    Integer.parseInt(lines[line].substring(0, 1));
                    MessageBox.getInstance(this.game).portrait = (byte)portrait;
                    lines[line] = lines[line].substring(1);
                }

                // A '$' tag carries a number of one or two digits. A two-digit parse is tried
                // first, and a NumberFormatException falls back to stripping one digit. Here "$1"
                // is followed by text, so the fallback removes just the "1".
                if(lines[line].charAt(0) == 36) {
                    lines[line] = lines[line].substring(1);
                    String prefix = lines[line].substring(0, 2);

                    try {
                        Integer.parseInt(prefix);
                        lines[line] = lines[line].substring(2);
                    } catch (Exception e) {
                        Integer.parseInt(lines[line].substring(0, 1));
                        lines[line] = lines[line].substring(1);
                    }
                }

                // Text before the first ':' becomes the speaker name. If there is no ':', the
                // previous speakerName stays in place.
                for(int pos = 0; pos < lines[line].length(); ++pos) {
                    if(lines[line].charAt(pos) == 58) {
                        MessageBox.getInstance(this.game).speakerName = lines[line].substring(0, pos);
                        lines[line] = lines[line].substring(pos + 1);
                        break;
                    }
                }

                this.game.spareFlag = true;
                MessageBox.getInstance(this.game).show(lines[line], null, 1);
            }
        }

        this.game.loaded = false;
        int choice = 0;
        String[] options;
        // The first line is the prompt and the rest are the options. choose returns the picked
        // index, or -1 when the player cancels.
        if((options = GameUtil.split("请选择复活后获得的礼物吧.\n1个聚灵石.\n2000银两.", (char)10)).length > 1) {
            String title = options[0];
            String[] entries = new String[options.length - 1];

            for(int index = 0; index < entries.length; ++index) {
                entries[index] = options[index + 1];
            }

            choice = MessageBox.getInstance(this.game).choose(title, entries);
        }

        if(choice == -1) {
            this.game.idle = true;
        } else {
            this.gameMap.getClass();
            // The revive itself happens only inside this branch, after sendSms reports success.
            if(this.game.sendSms(10, " IF11", 1, -1)) {
                this.gameMap.locked = false;
                this.setAction(this.state[9], this.state[11], 0);
                this.game.skipAllowed = false;
                this.game.player.reserved = 500;
                this.popups.removeAllElements();

                // Zeroes effect timers 8 through 13. This includes the stun-like effect 11, the
                // reversed-controls effect 12 and the damage effect 13 that onAction checks.
                for(int index = 0; index < 6; ++index) {
                    this.effectTimers[index + 8] = 0;
                }

                this.state[43] = 0;
                this.state[21] = this.state[31];
                this.state[22] = this.state[32];
                this.hp[0] = this.hp[1];
                // Energy is refilled to the cap used everywhere in this class: 100 when
                // core.states[0] is 0, otherwise 200.
                this.attributes[20] = (short)(this.game.core.states[0] == 0?100:200);
                this.game.combat.castSkill(this, this.skillTable[16], this.state[9]);
                // Option 0 is item 131 of kind 6. addItem stores that in itemCounts row 131 - 98 =
                // 33, the same row skill 16 draws stones from.
                if(choice == 0) {
                    // No room in the bag: drop the item on the ground instead
                    if(!this.game.player.addItem(131, 6, 1, true)) {
                        // Drop markers hold {id, screen x, screen y, kind, count}. The map tile is
                        // the player's tile shifted by combat.offsets[0], converted to screen
                        // coordinates by isoToScreen.
                        short[] dropEntry = new short[5];
                        short[] screenPos = new short[2];
                        int dropX = (short)this.game.player.state[0] + this.game.combat.offsets[0][0];
                        int dropY = (short)this.game.player.state[1] + this.game.combat.offsets[0][1];
                        dropEntry[0] = 131;
                        dropEntry[3] = 6;
                        dropEntry[4] = 1;
                        this.game.isoToScreen(dropX, dropY, screenPos);
                        dropEntry[1] = screenPos[0];
                        dropEntry[2] = screenPos[1];
                        this.game.combat.markers.addElement(dropEntry);
                    }
                } else {
                    // Any other option gives 2000 gold, refreshes rank 3 and then applies the
                    // usual 999999 cap.
                    this.game.player.gold += 2000;
                    this.game.refreshRank(3, true);
                    if(this.game.player.gold > 999999) {
                        this.game.player.gold = 999999;
                    }
                }

            } else {
                this.game.idle = true;
            }
        }
    }

    /**
     * Adds (or, with a negative count, removes) something by kind: 4 is gold, 5 is goods, 6 is
     * consumables, and every other kind is equipment. It returns false only when
     * combat.adjustCounter refuses the change, in which case the bag-full hint is queued when
     * announce is set.
     */
    final boolean addItem(int id, int kind, int count, boolean announce) {
        String[] itemName = new String[]{""};
        if(kind == 4) {
            // For gold, id is the amount. While rank 3 is active, rank * id / 10 is added, so 200
            // at rank 2 becomes 240.
            if(this.game.ranks[3][1] == 1) {
                id += id * this.game.ranks[3][0] / 10;
            }

            this.gold += id;
            if(this.gold > 999999) {
                this.gold = 999999;
            }

            if(announce) {
                this.addFloatingText((new StringBuffer(String.valueOf(this.game.hints[41]))).append(id).toString());
            }

            this.game.refreshRank(3, true);
        } else if(kind == 5) {
            // If the stack would pass 99 it is set to exactly 99 and the full-stack hint is
            // queued. adjustCounter is not called on this path, and the method still returns true.
            if(this.itemCounts[id + this.game.player.itemIdBase][2] + count > 99) {
                this.itemCounts[id + this.game.player.itemIdBase][2] = 99;
                if(announce) {
                    this.addFloatingText(this.game.hints[40]);
                }
            } else {
                // Asks the combat side to account for the change, passing the goods table's column
                // 2 value for this id. Only after it agrees are the row's fields written.
                if(!this.game.combat.adjustCounter(id + this.game.player.itemIdBase, GameUtil.readCell(this.gameMap.goodsTable, id, 2, 0, null, false), count, false)) {
                    if(announce) {
                        this.addFloatingText(this.game.hints[39]);
                    }

                    return false;
                }

                this.itemCounts[id + this.game.player.itemIdBase][0] = (byte)(id + this.game.player.itemIdBase);
                this.itemCounts[id + this.game.player.itemIdBase][1] = 0;
                this.itemCounts[id + this.game.player.itemIdBase][2] += count;
                this.itemCounts[id + this.game.player.itemIdBase][3] = (byte)GameUtil.readCell(this.gameMap.goodsTable, id, 2, 0, null, false);
                GameUtil.readCell(this.game.core.goodsTable, id, 0, 0, itemName, false);
                // A negative count shows "name-N". A positive count also feeds countQuestItem, so
                // collection quests advance only on gains of goods.
                if(count < 0) {
                    if(announce) {
                        this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append(count).toString());
                    }
                } else {
                    this.countQuestItem(id, count);
                    if(announce) {
                        this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append("+").append(count).toString());
                    }
                }
            }
        } else if(kind == 6) {
            // Consumables follow the same 99 cap and accounting as goods, but the row is id minus
            // itemIdBaseAlt, the data comes from itemTable, and quests are not counted.
            if(this.itemCounts[id - this.game.player.itemIdBaseAlt][2] + count > 99) {
                this.itemCounts[id - this.game.player.itemIdBaseAlt][2] = 99;
                if(announce) {
                    this.addFloatingText(this.game.hints[40]);
                }
            } else {
                if(!this.game.combat.adjustCounter(id - this.game.player.itemIdBaseAlt, GameUtil.readCell(this.gameMap.itemTable, id, 1, 0, null, false), count, false)) {
                    if(announce) {
                        this.addFloatingText(this.game.hints[39]);
                    }

                    return false;
                }

                this.itemCounts[id - this.game.player.itemIdBaseAlt][0] = (byte)(id - this.game.player.itemIdBaseAlt);
                this.itemCounts[id - this.game.player.itemIdBaseAlt][1] = 0;
                this.itemCounts[id - this.game.player.itemIdBaseAlt][2] += count;
                this.itemCounts[id - this.game.player.itemIdBaseAlt][3] = (byte)GameUtil.readCell(this.gameMap.itemTable, id, 1, 0, null, false);
                GameUtil.readCell(this.game.core.itemTable, id, 0, 0, itemName, false);
                if(count < 0) {
                    if(announce) {
                        this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append(count).toString());
                    }
                } else if(announce) {
                    this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append("+").append(count).toString());
                }
            }
        } else {
            // Equipment is counted as one unit per change, whatever the count.
            if(!this.game.combat.adjustCounter(id, 1, count, false)) {
                if(announce) {
                    this.addFloatingText(this.game.hints[39]);
                }

                return false;
            }

            GameUtil.readCell(this.game.core.itemTable, id, 0, 0, itemName, false);
            // A removal drops the first inventory entry whose id and kind both match. If none
            // matches, only the message is shown.
            if(count < 0) {
                for(int index = 0; index < this.inventory.size(); ++index) {
                    byte[] entry;
                    if(id == (entry = (byte[])this.inventory.elementAt(index))[0] && kind == entry[1]) {
                        this.inventory.removeElementAt(index);
                        break;
                    }
                }

                if(announce) {
                    this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append(count).toString());
                }

                return true;
            }

            byte[] newEntry;
            (newEntry = new byte[9])[0] = (byte)id;
            newEntry[1] = (byte)kind;
            newEntry[2] = 1;
            newEntry[3] = (byte)GameUtil.readCell(this.gameMap.itemTable, id, 1, 0, null, false);
            newEntry[4] = 0;
            newEntry[5] = 0;
            newEntry[6] = 0;
            newEntry[7] = 0;
            newEntry[8] = 0;
            if(id < this.knownItems.length) {
                this.knownItems[id] = 1;
            }

            this.inventory.addElement(newEntry);
            if(announce) {
                this.addFloatingText((new StringBuffer(String.valueOf(itemName[0]))).append("+").append(count).toString());
            }
        }

        return true;
    }

    private void addFloatingText(String text) {
        // Skip if the previous message was the "bag full" hint
        if(this.floatingTexts.size() <= 1 || !this.game.hints[39].equals(this.floatingTexts.elementAt(this.floatingTexts.size() - 2).toString())) {
            int[] placement;
            (placement = new int[2])[0] = GameUtil.screenHeight - 30 + this.floatingTexts.size() / 2 * GameUtil.lineHeight;
            placement[1] = 16777215;
            this.floatingTexts.addElement(text);
            this.floatingTexts.addElement(placement);
        }
    }

    /**
     * slot is an itemCounts row. Column 3 of the item's table row (slot + 98) gives the base
     * value, which is scaled by 10. Rows 0-2 restore hit points up to hp[1]; other rows restore
     * energy up to 100 or 200.
     */
    final void applyItemEffect(int slot) {
        int amount = GameUtil.readCell(this.game.core.itemTable, slot + this.game.player.itemIdBaseAlt, 3, 0, null, false);
        if(slot < 3) {
            amount *= 10;
            if(this.game.ranks[5][1] == 1) {
                // While rank 5 is active the bonus is amount * 10 * (2 * rank - 1) / 100. Base 5
                // becomes 50, and at rank 2 that is 50 * 10 * 3 / 100 = 15 more, for a total of
                // 65.
                amount += amount * 10 * ((this.game.ranks[5][0] << 1) - 1) / 100;
            }

            this.hp[0] += amount;
            if(this.hp[0] > this.hp[1]) {
                this.hp[0] = this.hp[1];
            }
        } else {
            amount *= 10;
            if(this.game.ranks[5][1] == 1) {
                amount += amount * 10 * ((this.game.ranks[5][0] << 1) - 1) / 100;
            }

            this.attributes[20] += amount;
            if(this.game.core.states[0] == 0) {
                if(this.attributes[20] >= 100) {
                    this.attributes[20] = 100;
                }
            } else if(this.attributes[20] >= 200) {
                this.attributes[20] = 200;
            }
        }

        ++this.game.potionUses;
        this.game.refreshRank(5, true);
    }

    /**
     * Type 0 compares gold with required * 100, so a requirement of 5 needs 500 gold. Types 1 and
     * 2 compare game.getRank of id with different flags. Any other type looks up the goods row id
     * + itemIdBase.
     */
    final boolean meetsRequirement(int type, int id, int required) {
        if(type == 0) {
            if(this.game.player.gold >= required * 100) {
                return true;
            }
        } else if(type == 1) {
            if(this.game.getRank(id, true, true) >= required) {
                return true;
            }
        } else if(type == 2) {
            if(this.game.getRank(id, false, false) >= required) {
                return true;
            }
        } else if(this.game.getRank(id + this.game.player.itemIdBase, false, false) >= required) {
            return true;
        }

        return false;
    }

    /**
     * Called every tick with the pressed key code, or 0 when no key is pressed. The timer,
     * cooldown, message and damage-over-time work runs first, even if the key is then ignored.
     */
    final void onAction(int key, boolean resetIdle) {
        if(this.effectTimer > 0) {
            --this.effectTimer;
            if(this.effectTimer <= 0) {
                this.game.targetBarShown = false;
            }
        }

        for(int slot = 0; slot < 5; ++slot) {
            // A slot is refilled when its ready value [4] is below the cooldown [2] and [2]
            // seconds have passed since the cast. Casting sets [4] back to 0.
            if(this.equippedSkills[slot] >= 0 && this.skillTable[this.equippedSkills[slot]][4] < this.skillTable[this.equippedSkills[slot]][2] && System.currentTimeMillis() - this.skillCooldownStarts[slot][0] >= (long)(this.skillTable[this.equippedSkills[slot]][2] * 1000)) {
                this.skillTable[this.equippedSkills[slot]][4] = this.skillTable[this.equippedSkills[slot]][2];
            }
        }

        // Messages rise until they reach screenHeight - 80 and are then removed.
        int fadeLimit = GameUtil.screenHeight - 30 - 50;

        for(int index = 0; index < this.floatingTexts.size() / 2; ++index) {
            this.game.dirtyFlags |= 1;
            int[] placement;
            // Pairs are read from index * 2; the second element of each pair is the {y, colour}
            // array.
            if((placement = (int[])this.floatingTexts.elementAt((index << 1) + 1))[0] > fadeLimit) {
                placement[0] -= 2;
                if(placement[0] < GameUtil.screenHeight - 60) {
                    // Below screenHeight - 60, the colour is recomputed from the distance left to
                    // fadeLimit, scaled over 30 px.
                    placement[1] = 255 * (placement[0] - fadeLimit) / 30 + 140;
                }
            } else {
                // Removing the same index twice drops both the text and its placement. The index
                // is then decremented so the pair that moved into this place is not skipped.
                this.floatingTexts.removeElementAt(index << 1);
                this.floatingTexts.removeElementAt(index << 1);
                --index;
            }
        }

        // Every 20th tick, effects 11 and 13 each remove 2% of max hit points. With 500 max that
        // is 10 each, and neither can lower hit points below 1.
        if(this.game.packedCounters[0] % 20 == 0) {
            if(this.effectTimers[11] > 0) {
                this.hp[0] -= (this.hp[1] << 1) / 100;
                if(this.hp[0] <= 0) {
                    this.hp[0] = 1;
                }
            }

            if(this.effectTimers[13] > 0) {
                this.hp[0] -= (this.hp[1] << 1) / 100;
                if(this.hp[0] <= 0) {
                    this.hp[0] = 1;
                }
            }
        }

        if(key == 0) {
            this.game.dirtyFlags |= 1;
            // With no key pressed, any action other than the two idle stances (0, and 12 in the
            // flipped form) returns to idle when resetIdle is set.
            if(resetIdle && this.state[10] != 0 && this.state[10] != 12) {
                if(ActionController.flipped) {
                    this.setAction(this.state[9], this.state[11], 12);
                } else {
                    this.setAction(this.state[9], this.state[11], 0);
                }
            }

            if(this.state[10] == 11) {
                this.hidden = true;
            }
        } else if(this.state[10] != 8 && this.state[10] != 5) {
            int direction = -1;
            switch(key) {
                // Fire or '5'. While effect 11 is active, each press only counts toward breaking
                // free.
                case -5:
                case 53:
                    if(this.effectTimers[11] > 0) {
                        ++this.shakeCount;
                        if(this.shakeCount >= 8) {
                            this.effectTimers[11] = 0;
                            this.shakeCount = 0;
                        }

                        this.gameMap.refresh();
                        break;
                    }

                    if(this.combatAllowed()) {
                        switch(this.state[10]) {
                            // From standing or walking, the attack starts with the combo step and
                            // state[42] reset.
                            case 0:
                            case 1:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                this.setAction(this.state[9], this.state[11], 3);
                                break;
                            case 3:
                                // In the last three frames of the attack animation, a pending step
                                // advances state[12], wrapping to 0 after 4.
                                if(this.state[6] > this.animations[this.state[7]].length - 4) {
                                    if(this.stepPending) {
                                        ++this.state[12];
                                        this.stepPending = false;
                                    }

                                    if(this.state[12] > 4) {
                                        this.state[12] = 0;
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                this.setAction(this.state[9], this.state[11], 12);
                        }

                        this.game.dirtyFlags |= 1;
                    }

                    this.gameMap.refresh();
                    break;
                // Direction keys accept both negative device codes and the number keys 6, 4, 8 and
                // 2. While effect 12 is active, each direction is swapped for its opposite (1 with
                // 3, 0 with 2).
                case -4:
                case 54:
                    if(this.isIdleState(this.state[10])) {
                        if(this.effectTimers[12] <= 0) {
                            direction = 1;
                        } else {
                            direction = 3;
                        }
                    }
                    break;
                case -3:
                case 52:
                    if(this.isIdleState(this.state[10])) {
                        if(this.effectTimers[12] <= 0) {
                            direction = 3;
                        } else {
                            direction = 1;
                        }
                    }
                    break;
                case -2:
                case 56:
                    if(this.isIdleState(this.state[10])) {
                        if(this.effectTimers[12] <= 0) {
                            direction = 0;
                        } else {
                            direction = 2;
                        }
                    }
                    break;
                case -1:
                case 50:
                    if(this.isIdleState(this.state[10])) {
                        if(this.effectTimers[12] <= 0) {
                            direction = 2;
                        } else {
                            direction = 0;
                        }
                    }
                    break;
                // '#' uses the item in quick slot 5. The item is applied, its counter is reduced
                // through combat, and its stack shrinks; at zero the slot is emptied.
                case 35:
                    if(this.equippedSkills[5] != -1) {
                        this.applyItemEffect(this.equippedSkills[5]);
                        this.game.combat.adjustCounter(this.equippedSkills[5], 9, -1, false);
                        this.itemCounts[this.equippedSkills[5]][2]--;
                        if(this.itemCounts[this.equippedSkills[5]][2] <= 0) {
                            this.equippedSkills[5] = -1;
                        }
                    }

                    this.game.dirtyFlags |= 1;
                    this.gameMap.refresh();
                    break;
                // '*' does the same for quick slot 4.
                case 42:
                    if(this.equippedSkills[4] != -1) {
                        this.applyItemEffect(this.equippedSkills[4]);
                        this.game.combat.adjustCounter(this.equippedSkills[4], 8, -1, false);
                        this.itemCounts[this.equippedSkills[4]][2]--;
                        if(this.itemCounts[this.equippedSkills[4]][2] <= 0) {
                            this.equippedSkills[4] = -1;
                        }
                    }

                    this.game.dirtyFlags |= 1;
                    this.gameMap.refresh();
                    break;
                // '0' switches mode, but only from an idle action. When gameMap.states[7] is 1 it
                // always switches. Otherwise it needs the flipped form, or difficulty 1 together
                // with game mode 1; if neither holds, the purchase hint is shown once.
                case 48:
                    if(this.isIdleState(this.state[10])) {
                        this.gameMap.getClass();
                        if(this.gameMap.states[7] != 1) {
                            this.game.getClass();
                            if(!ActionController.flipped && (this.difficulty != 1 || this.game.mode != 1)) {
                                if(!this.hintShown) {
                                    MessageBox.getInstance(this.game).show("请到秘籍购买轻功形态", null, 2);
                                    this.hintShown = true;
                                }
                            } else {
                                this.game.combat.switchMode(this.state[9]);
                            }
                        } else {
                            this.game.combat.switchMode(this.state[9]);
                        }

                        this.game.dirtyFlags |= 1;
                        this.gameMap.refresh();
                    }
                    break;
                // Keys 1, 3, 7 and 9 cast the skills in slots 0-3, and none of them works while
                // effect 11 is active. A cast needs a filled slot, enough energy and
                // combat.castSkill returning true; only then is the cost paid and the cooldown
                // started.
                case 49:
                    if(this.effectTimers[11] <= 0) {
                        if(this.equippedSkills[0] >= 0 && this.attributes[20] >= this.getSkillCost(this.equippedSkills[0], true) && this.game.combat.castSkill(this, this.skillTable[this.equippedSkills[0]], this.state[9])) {
                            this.state[44] = this.equippedSkills[0];
                            this.attributes[20] -= this.getSkillCost(this.equippedSkills[0], true);
                            // Skill 15 also costs a fifth of max hit points.
                            if(this.equippedSkills[0] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                            }

                            // Outside game modes 1 and 2, skill 16 uses up one stone from row 33.
                            // getSkillCost made it free only because that stack was above zero.
                            if(this.equippedSkills[0] == 16 && this.game.mode != 1 && this.game.mode != 2) {
                                this.game.combat.adjustCounter(this.itemIdBase - 1 - 7, 12, -1, false);
                                this.itemCounts[this.itemIdBase - 8][2]--;
                            }

                            this.skillCooldownStarts[0][0] = System.currentTimeMillis();
                            this.skillTable[this.equippedSkills[0]][4] = 0;
                        }

                        this.game.dirtyFlags |= 1;
                        this.gameMap.refresh();
                    }
                    break;
                case 51:
                    if(this.effectTimers[11] <= 0) {
                        if(this.equippedSkills[1] >= 0 && this.attributes[20] >= this.getSkillCost(this.equippedSkills[1], true) && this.game.combat.castSkill(this, this.skillTable[this.equippedSkills[1]], this.state[9])) {
                            this.state[44] = this.equippedSkills[1];
                            this.attributes[20] -= this.getSkillCost(this.equippedSkills[1], true);
                            if(this.equippedSkills[1] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                            }

                            if(this.equippedSkills[1] == 16 && this.game.mode != 1 && this.game.mode != 2) {
                                this.game.combat.adjustCounter(this.itemIdBase - 1 - 7, 12, -1, false);
                                this.itemCounts[this.itemIdBase - 8][2]--;
                            }

                            this.skillCooldownStarts[1][0] = System.currentTimeMillis();
                            this.skillTable[this.equippedSkills[1]][4] = 0;
                        }

                        this.game.dirtyFlags |= 1;
                        this.gameMap.refresh();
                    }
                    break;
                case 55:
                    if(this.effectTimers[11] <= 0) {
                        if(this.equippedSkills[2] >= 0 && this.attributes[20] >= this.getSkillCost(this.equippedSkills[2], true) && this.game.combat.castSkill(this, this.skillTable[this.equippedSkills[2]], this.state[9])) {
                            this.state[44] = this.equippedSkills[2];
                            this.attributes[20] -= this.getSkillCost(this.equippedSkills[2], true);
                            if(this.equippedSkills[2] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                            }

                            if(this.equippedSkills[2] == 16 && this.game.mode != 1 && this.game.mode != 2) {
                                this.game.combat.adjustCounter(this.itemIdBase - 1 - 7, 12, -1, false);
                                this.itemCounts[this.itemIdBase - 8][2]--;
                            }

                            this.skillCooldownStarts[2][0] = System.currentTimeMillis();
                            this.skillTable[this.equippedSkills[2]][4] = 0;
                        }

                        this.game.dirtyFlags |= 1;
                        this.gameMap.refresh();
                    }
                    break;
                case 57:
                    if(this.effectTimers[11] <= 0) {
                        if(this.equippedSkills[3] >= 0 && this.attributes[20] >= this.getSkillCost(this.equippedSkills[3], true) && this.game.combat.castSkill(this, this.skillTable[this.equippedSkills[3]], this.state[9])) {
                            this.state[44] = this.equippedSkills[3];
                            this.attributes[20] -= this.getSkillCost(this.equippedSkills[3], true);
                            if(this.equippedSkills[3] == 15) {
                                this.hp[0] -= this.hp[1] / 5;
                            }

                            if(this.equippedSkills[3] == 16 && this.game.mode != 1 && this.game.mode != 2) {
                                this.game.combat.adjustCounter(this.itemIdBase - 1 - 7, 12, -1, false);
                                this.itemCounts[this.itemIdBase - 8][2]--;
                            }

                            this.skillCooldownStarts[3][0] = System.currentTimeMillis();
                            this.skillTable[this.equippedSkills[3]][4] = 0;
                        }

                        this.game.dirtyFlags |= 1;
                        this.gameMap.refresh();
                    }
                    break;
                default:
                    break;
            }

            // If the character faces another way, it only turns and keeps its current action. If
            // it already faces that way and is not walking, it starts walking (11 when flipped,
            // else 1) from frame 1.
            if(direction >= 0) {
                this.hidden = false;
                if(this.state[9] != direction) {
                    this.setAction(direction, direction, this.state[10]);
                } else if(this.state[10] != 1 && this.state[10] != 11) {
                    if(ActionController.flipped) {
                        this.setAction(direction, direction, 11);
                    } else {
                        this.setAction(direction, direction, 1);
                    }

                    this.state[6] = 1;
                    this.game.dirtyFlags |= 1;
                }
            }
        }

    }

    /**
     * True only for the standing and walking actions 0, 1, 11 and 12, and false for these too
     * while effect 11 is active.
     */
    private boolean isIdleState(byte action) {
        if(action == 0 || action == 1 || action == 11 || action == 12) {
            if(this.effectTimers[11] > 0) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Tries one step in the facing direction, twice state[22] long (0 while hidden). A unit with
     * no animations never blocks. It returns true only in mode 1, when the blocker has no
     * animations or its tryAct(4, 0) succeeds; in every other case, including a successful move,
     * it returns false.
     */
    final boolean canAct(int mode) {
        byte step = (byte)(this.state[22] << 1);
        if(this.hidden) {
            step = 0;
        }

        short[] target;
        short targetX = (target = this.game.tileToScreen(this.attributes[0], this.attributes[1], step, this.state[9]))[0];
        short targetY = target[1];
        Unit blocker;
        if((blocker = this.game.resolveCollision(targetX, targetY, this.typeCode >> 16 & 255, this.typeCode >>> 24, this, true, null, 3)) != null && blocker != this) {
            if(mode == 1) {
                if(blocker.animations == null) {
                    return true;
                }

                if(blocker.tryAct(4, 0)) {
                    return true;
                }
            }

            if(blocker.animations == null) {
                blocker = null;
            }
        }

        // Only an unblocked step moves the character: screen position and map tile are updated and
        // dirty flag 2 is raised.
        if(blocker == null) {
            this.attributes[0] = targetX;
            this.attributes[1] = targetY;
            short[] cell = this.game.screenToMap(this.attributes[0], this.attributes[1], null, true);
            this.state[0] = (byte)cell[0];
            this.state[1] = (byte)cell[1];
            this.game.dirtyFlags |= 2;
        }

        return false;
    }

    /**
     * Draws nothing when the unit has no animations or the HUD is hidden. Positions come from
     * gameMap.layoutPoint, using layout points 4-13 around the screen centre.
     */
    final void paintHud(Graphics graphics) {
        if(this.animations != null) {
            if(!this.hudHidden) {
                Object caption = null;
                graphics.setColor(4670015);
                short[] hpPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 4);
                // Negative hit points are stored back as 0, not just displayed as 0.
                if(this.hp[0] < 0) {
                    this.hp[0] = 0;
                }

                this.game.core.drawBitmapText(graphics, hpPos[0], hpPos[1] - 3, (new StringBuffer()).append(this.hp[0]).toString(), false, null, 11, 10);
                // The "/max" part is shifted 10 px per digit of the current value, so 250 hit
                // points puts it 30 px to the right.
                if(this.hp[0] < 10) {
                    this.game.core.drawBitmapText(graphics, hpPos[0] + 10, hpPos[1], (new StringBuffer("/")).append(this.hp[1]).toString(), false, null, 13, 10);
                } else if(this.hp[0] < 100) {
                    this.game.core.drawBitmapText(graphics, hpPos[0] + 20, hpPos[1], (new StringBuffer("/")).append(this.hp[1]).toString(), false, null, 13, 10);
                } else if(this.hp[0] < 1000) {
                    this.game.core.drawBitmapText(graphics, hpPos[0] + 30, hpPos[1], (new StringBuffer("/")).append(this.hp[1]).toString(), false, null, 13, 10);
                } else if(this.hp[0] < 10000) {
                    this.game.core.drawBitmapText(graphics, hpPos[0] + 40, hpPos[1], (new StringBuffer("/")).append(this.hp[1]).toString(), false, null, 13, 10);
                } else {
                    this.game.core.drawBitmapText(graphics, hpPos[0] + 50, hpPos[1], (new StringBuffer("/")).append(this.hp[1]).toString(), false, null, 13, 10);
                }

                short[] energyPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 5);
                this.game.core.drawBitmapText(graphics, energyPos[0], energyPos[1] - 3, (new StringBuffer()).append(this.attributes[20]).toString(), false, null, 11, 10);
                if(this.attributes[20] < 10) {
                    this.game.core.drawBitmapText(graphics, energyPos[0] + 10, energyPos[1], (new StringBuffer("/")).append(this.game.core.states[0] == 0?100:200).toString(), false, null, 13, 10);
                } else if(this.attributes[20] < 100) {
                    this.game.core.drawBitmapText(graphics, energyPos[0] + 20, energyPos[1], (new StringBuffer("/")).append(this.game.core.states[0] == 0?100:200).toString(), false, null, 13, 10);
                } else {
                    this.game.core.drawBitmapText(graphics, energyPos[0] + 30, energyPos[1], (new StringBuffer("/")).append(this.game.core.states[0] == 0?100:200).toString(), false, null, 13, 10);
                }

                short[] expPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 6);
                graphics.fillRect(expPos[0], expPos[1], 54, 2);
                // Filled width scales to the bar's 54 px: 105 of 210 fills 27 px. The sprite is
                // clipped to that width.
                int filled = 54 * this.experience[0] / this.experience[1];
                short[] expClip = new short[]{expPos[0], expPos[1], (short)(filled + expPos[0]), (short)(expPos[1] + 2)};
                this.gameMap.drawSprite(graphics, this.gameMap.sprites, expPos[0], expPos[1], 1, 2, expClip);
                graphics.setColor(1827328);
                if(this.cooldown > 0) {
                    // A full cooldown of 400 gives a 20 px bar.
                    int cooldownWidth = 20 * this.cooldown / 400;
                    this.gameMap.drawSprite(graphics, this.gameMap.sprites, 2, 55, 8, 18, null);
                    graphics.fillRect(22, 62, cooldownWidth, 3);
                }

                int fontHeight = GameUtil.font.getHeight();
                int barX = GameUtil.screenWidth - 61 - 30;
                if(this.effectTimer > 0) {
                    int barWidth = 61 * this.timerBar[1] / this.timerBar[0];
                    // When the bar would be 0 or 1 px wide but some time is still left, it is
                    // drawn 1 px wide. For example, 1 of 100 would be 0 px and shows as 1.
                    if(this.timerBar[1] % this.timerBar[0] > 0 && barWidth >= 0 && barWidth <= 1) {
                        barWidth = 1;
                    }

                    this.game.core.drawSprite(graphics, this.game.core.sprites, barX - 5, 5, 14, 0, null);
                    graphics.setColor(16777215);
                    graphics.setFont(GameUtil.font);
                    graphics.drawString(this.statusText, barX + 40, 8, 17);
                    short[] barClip = new short[]{(short)barX, (short)(fontHeight + 5 + 7), (short)(barX + 10 + barWidth), (short)(fontHeight + 5 + 12)};
                    this.game.core.drawSprite(graphics, this.game.core.sprites, barX + 10, fontHeight + 5 + 7, 1, 0, barClip);
                }

                if(this.comboHits > 0) {
                    this.game.core.drawBitmapText(graphics, GameUtil.screenWidth - 53, fontHeight + 65, "@", false, null, 7, 13);
                    // Each extra digit moves the number 13 px left, so it always ends just before
                    // the "@" glyph.
                    if(this.comboHits < 10) {
                        this.game.core.drawBitmapText(graphics, GameUtil.screenWidth - 53 - 13, fontHeight + 65, (new StringBuffer()).append(this.comboHits).toString(), false, null, 7, 13);
                    } else if(this.comboHits < 100) {
                        this.game.core.drawBitmapText(graphics, GameUtil.screenWidth - 53 - 26, fontHeight + 65, (new StringBuffer()).append(this.comboHits).toString(), false, null, 7, 13);
                    } else if(this.comboHits < 1000) {
                        this.game.core.drawBitmapText(graphics, GameUtil.screenWidth - 53 - 39, fontHeight + 65, (new StringBuffer()).append(this.comboHits).toString(), false, null, 7, 13);
                    } else {
                        this.game.core.drawBitmapText(graphics, GameUtil.screenWidth - 53 - 52, fontHeight + 65, (new StringBuffer()).append(this.comboHits).toString(), false, null, 7, 13);
                    }
                }

                short[] slotPos;
                int slot;
                // Quick-use item slots
                for(slot = 0; slot < 2; ++slot) {
                    slotPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, slot + 11);
                    this.gameMap.drawSprite(graphics, this.gameMap.sprites, slotPos[0], slotPos[1], 8, 20, null);
                    if(this.equippedSkills[slot + 4] >= 0) {
                        // Icon 7 marks rows 0-2, the hit-point items in applyItemEffect, and icon
                        // 8 marks the energy items. Two-digit counts start 4 px further left.
                        this.gameMap.drawSprite(graphics, this.gameMap.sprites, slotPos[0] - 7, slotPos[1] - 8, 9, this.equippedSkills[slot + 4] < 3?7:8, null);
                        if(this.itemCounts[this.equippedSkills[slot + 4]][2] > 9) {
                            this.game.core.drawBitmapText(graphics, slotPos[0] - 4, slotPos[1] - 2, (new StringBuffer()).append((int)this.itemCounts[this.equippedSkills[slot + 4]][2]).toString(), false, null, 6, 5);
                        } else {
                            this.game.core.drawBitmapText(graphics, slotPos[0], slotPos[1] - 2, (new StringBuffer()).append((int)this.itemCounts[this.equippedSkills[slot + 4]][2]).toString(), false, null, 6, 5);
                        }
                    }
                }

                // Skill slots, greyed out when energy is too low
                for(slot = 0; slot < 4; ++slot) {
                    slotPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, slot + 7);
                    this.game.core.drawSprite(graphics, this.game.core.sprites, slotPos[0], slotPos[1], 8, 20, null);
                    if(this.equippedSkills[slot] >= 0) {
                        this.game.core.drawSprite(graphics, this.game.core.sprites, slotPos[0], slotPos[1], 8, this.equippedSkills[slot], null);
                        // Cost is checked without the hint (chargeMsg false), so drawing never
                        // opens a message. Skill 16 is never greyed even though its cost can be
                        // 10000.
                        if(this.attributes[20] < this.getSkillCost(this.equippedSkills[slot], false) && this.equippedSkills[slot] != 16) {
                            this.game.core.drawSprite(graphics, this.game.core.sprites, slotPos[0], slotPos[1], 8, 19, null);
                        }
                    }
                }

                this.gameMap.drawSprite(graphics, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, -1, null);
                slotPos = this.gameMap.layoutPoint(null, this.gameMap.sprites, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 13);
                this.gameMap.getClass();
                // The mode slot is greyed when gameMap.states[7] is 0, unless difficulty is 2 and
                // ActionController.enabled is false.
                if(this.gameMap.states[7] == 0) {
                    if(this.difficulty != 2) {
                        this.game.core.drawSprite(graphics, this.game.core.sprites, slotPos[0], slotPos[1], 8, 19, null);
                    } else if(ActionController.enabled) {
                        this.game.core.drawSprite(graphics, this.game.core.sprites, slotPos[0], slotPos[1], 8, 19, null);
                    }
                }

                for(slot = 0; slot < this.floatingTexts.size() / 2; ++slot) {
                    int[] placement;
                    // A message is drawn only once it has risen to screenHeight - 30 or above, so
                    // queued messages stay hidden below that line until they scroll up.
                    if((placement = (int[])this.floatingTexts.elementAt((slot << 1) + 1))[0] <= GameUtil.screenHeight - 30) {
                        graphics.setColor(23295);
                        graphics.setColor(0);
                        GameUtil.drawText(this.floatingTexts.elementAt(slot << 1).toString(), GameUtil.screenWidth / 2, placement[0], graphics, 0, 16777215, 17);
                    }
                }

                // Leaves the clip covering the whole screen when the HUD has been drawn.
                graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            }
        }
    }

    /**
     * Attacks are blocked in scene 7, scenes 16-17 and scenes 23 through 33, using the value from
     * game.statValue(2, 0, false).
     */
    final boolean combatAllowed() {
        int scene;
        return (scene = this.game.statValue(2, 0, false)) != 7 && scene != 16 && scene != 17 && scene != 23 && scene != 24 && scene != 25 && scene != 26 && scene != 27 && scene != 28 && scene != 29 && scene != 30 && scene != 31 && scene != 32 && scene != 33;
    }

    /**
     * Gives one random goods item that matches lootLevel. For example, 30 accepts any goods item
     * with level 30-39, while 32 accepts only level 32. If nothing matches, nothing is given.
     */
    final void giveLoot() {
        Vector candidates = new Vector();

        // Scans goods indices from 0 up to goodsTable.size() / 2 - 2 inclusive. Matches are stored
        // as strings and parsed back before the call to addItem.
        for(int index = 0; index <= this.gameMap.goodsTable.size() / 2 - 2; ++index) {
            int level;
            if((level = GameUtil.readCell(this.gameMap.goodsTable, index, 4, 0, null, false)) / 10 == this.lootLevel / 10) {
                if(this.lootLevel % 10 == 0) {
                    candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
                } else if(level % 10 == this.lootLevel % 10) {
                    candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
                }
            }
        }

        if(candidates.size() > 0) {
            this.addItem((byte)Integer.parseInt(candidates.elementAt((byte)this.game.randomInt(candidates.size())).toString()), 5, 1, true);
        }

    }

    /**
     * Quest rows 11-15 of chapterStates hold: [0] state (1 active, 2 done), [2] item id, [3]
     * target and [4] progress. Only the first active quest for this item is advanced. Finishing it
     * raises notice 9 only if no other notice is pending.
     */
    private void countQuestItem(int itemId, int amount) {
        for(int quest = 0; quest < 5; ++quest) {
            if(this.game.chapterStates[quest + 11][0] == 1 && itemId == this.game.chapterStates[quest + 11][2]) {
                this.game.chapterStates[quest + 11][4] += amount;
                if(this.game.chapterStates[quest + 11][4] >= this.game.chapterStates[quest + 11][3]) {
                    this.game.chapterStates[quest + 11][0] = 2;
                    if(this.game.notice == 0) {
                        this.game.notice = 9;
                    }
                }
                break;
            }
        }

    }

    /**
     * Returns the energy cost from column 3 of skillDefs. Skill 16 instead costs 0 while row 33
     * (itemIdBase - 8) holds stones. Without stones it costs 10000, which is above the 100 or 200
     * energy cap, so the cast check fails. With chargeMsg set, the purchase hint is shown the
     * first time this happens.
     */
    private short getSkillCost(int itemSlot, boolean chargeMsg) {
        byte cost = (byte) GameUtil.readCell(this.game.core.skillDefs, itemSlot, 3, 0, null, false);
        if (itemSlot == 16) {
            if (this.game.player.itemCounts[this.itemIdBase - 1 - 7][2] > 0) {
                return (short) 0;
            }
            if (chargeMsg && this.stoneHintPending) {
                MessageBox.getInstance(this.game).show("请到秘籍购买聚灵石", null, 2);
                this.stoneHintPending = false;
            }
            return (short) 10000;
        } else {
            return (short) cost;
        }
    }

    // critical-hit banner and combo timers, unspent stat points
    protected byte overlayTimer;
    protected byte comboTimer;
    protected short statPoints;
}
