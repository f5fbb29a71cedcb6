/*
 * Runs the game's event scripts and drives the per-tick behaviour of non-player units. `execute`
 * scans an array of packed ints and runs every word whose trigger and optional context match. It
 * shows dialogue through the shared `MessageBox`, warps, edits stats, items and flags, and
 * branches by calling itself again with trigger 9 or 10, or with 11 for menu picks. Blocking
 * effects such as camera pans, waits and letterbox slides loop over `endTurn`, which draws one
 * frame and sleeps. `updateAi` is a state machine keyed on `unit.state[29]`; it picks attack
 * patterns into `hitQueue`, which `processQueue` pops one step per call. Movement targets are set
 * in `state[27]`/`state[28]` or as waypoints from the director's path search.
 */
package jdev;

import java.util.Vector;

public final class ScriptRunner {
    /**
     * Shared game core taken from `game.core`. It holds the main script and strings, the UI
     * `mode`, timers and purchase `states`.
     */
    private GameUtil vars;
    private GameStage game;
    /**
     * Holds a `Purchase` only while `commit` runs. It is set back to null straight after each use.
     */
    private Purchase subMenu;
    /**
     * Makes the unlock hint for a locked chest appear at most once for this runner, no matter how
     * many times the chest command runs.
     */
    private boolean unlockHintShown = false;

    /**
     * Reads `game.core` once here, so the core must already be set on the stage when the runner is
     * built.
     */
    public ScriptRunner(GameStage game) {
        this.game = game;
        this.vars = game.core;
    }

    /**
     * Returns true only when a warp ran, or when a word with trigger 4 matched. A warp stops the
     * scan, so words after it are not run. A context of 7 runs nothing, and so does a null script.
     * `choice` is passed through to nested calls unchanged. Example word 0x40200064: trigger 4,
     * filter 0 (any context), command 2, amount 100.
     */
    final boolean execute(int[] script, int trigger, int context, int choice, String[] texts, Unit unit) {
        if (script == null || context == 7) {
            return false;
        } else {
            boolean handled = false;

            for (int i = 0; i < script.length; ++i) {
                // A filter of 0 matches every context. A filter of 1 to 15 matches only that exact
                // context value, so context 0 runs only unfiltered words.
                int filter;
                // bits 28-31 hold the trigger, bits 24-27 an optional context filter, bits 20-23 the command
                if ((script[i] >> 28 & 15) == trigger && ((filter = script[i] >> 24 & 15) == 0 || filter == context)) {
                    // For each matching trigger-4 word, the player is first put back into an idle
                    // action, unless it still has waypoints or its `state[10]` is 2. Then the core
                    // ticks once. This happens once per matching word, not once per call.
                    if (trigger == 4) {
                        if (this.game.player.waypoints.size() == 0 && this.game.player.state[10] != 2) {
                            if (ActionController.flipped) {
                                this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 12);
                            } else {
                                this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 0);
                            }
                        }

                        this.vars.tick();
                        handled = true;
                    }

                    // Bits 20 to 23 select one of 15 commands (0 to 14). Each case reads its own
                    // operands from the low 20 bits, and unknown codes do nothing.
                    switch (script[i] >> 20 & 15) {
                        case 0: {
                            // Text index, 6 bits (0 to 63), into `texts`. Mode, 4 bits, chooses
                            // how the lines are shown.
                            int textIndex = script[i] >> 14 & 63;
                            int mode = script[i] >> 10 & 15;
                            // Each newline-separated line becomes its own message box.
                            String[] lines = GameUtil.split(texts[textIndex], '\n');
                            switch (mode) {
                                case 1:
                                case 2:
                                case 6:
                                    // In modes 1, 2 and 6, only marked lines are shown. In mode 1
                                    // with `game.loaded` set, the loop runs zero times, so that
                                    // dialogue is skipped once; `loaded` is cleared afterwards
                                    // either way.
                                    for (int line = 0; line < lines.length && (!this.game.loaded || mode != 1); ++line) {
                                        short[] frames = null;
                                        char marker = lines[line].charAt(0);
                                        // Only lines beginning with '@' or '^' are shown; any
                                        // other line is passed over.
                                        if (marker != '@' && marker != '^') {
                                            continue;
                                        }

                                        lines[line] = lines[line].substring(1);
                                        // Format '@' + two-digit portrait + one-digit frame +
                                        // text. Example "@031Guard:Halt" sets portrait 3, frame 1,
                                        // and leaves "Guard:Halt".
                                        if (marker == '@') {
                                            int face = Integer.parseInt(lines[line].substring(0, 2));
                                            lines[line] = lines[line].substring(2);
                                            int frame = Integer.parseInt(lines[line].substring(0, 1));
                                            MessageBox.getInstance(this.game).portrait = (byte) face;
                                            lines[line] = lines[line].substring(1);
                                            // Frame 0 leaves `frames` null. For 1 or more, it
                                            // searches `tileSetIds[1]` for the first tile whose
                                            // attribute bits 4 to 9 equal 51, falling back to
                                            // index 0, and takes frame list `frame - 1` of that
                                            // tile.
                                            if (frame > 0) {
                                                int tileSet = 0;

                                                for (int k = 0; k < this.game.tileSetIds[1].length; ++k) {
                                                    short tileId = this.game.tileSetIds[1][k];
                                                    if ((this.vars.attributes[tileId] >> 4 & 63) == 51) {
                                                        tileSet = k;
                                                        break;
                                                    }
                                                }

                                                frames = this.vars.frames[this.game.tileSetIds[1][tileSet]][frame - 1];
                                            }
                                        }

                                        // A '$' prefix pans the camera before the line is shown.
                                        // The id is read as two digits when they parse, otherwise
                                        // as one: "$12Hi" gives 12 and "Hi", while "$1:Hi" fails
                                        // on "1:" and gives 1 and ":Hi".
                                        if (lines[line].charAt(0) == '$') {
                                            lines[line] = lines[line].substring(1);
                                            byte targetId;
                                            String idText = lines[line].substring(0, 2);

                                            try {
                                                targetId = (byte) Integer.parseInt(idText);
                                                lines[line] = lines[line].substring(2);
                                            } catch (Exception e) {
                                                targetId = (byte) Integer.parseInt(lines[line].substring(0, 1));
                                                lines[line] = lines[line].substring(1);
                                            }

                                            // Id 1 pans to the player. Any other id pans to the
                                            // first entity whose `state[13]` equals it. Id 0
                                            // matches nothing, so the camera stays put.
                                            if (targetId != 1) {
                                                for (int k = 0; k < this.game.entities.size(); ++k) {
                                                    Unit other = (Unit) this.game.entities.elementAt(k);
                                                    if (targetId != 0 && other.state[13] == targetId) {
                                                        this.moveStepwise(this.game.stageIndex, this.game.stageLevel, other.attributes[0], other.attributes[1], 8);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                this.moveStepwise(this.game.stageIndex, this.game.stageLevel, this.game.player.attributes[0], this.game.player.attributes[1], 8);
                                            }
                                        }

                                        // The text before the first ':' becomes the speaker name.
                                        // A line with no colon keeps whatever name the singleton
                                        // already held.
                                        for (int k = 0; k < lines[line].length(); ++k) {
                                            if (lines[line].charAt(k) == ':') {
                                                MessageBox.getInstance(this.game).speakerName = lines[line].substring(0, k);
                                                lines[line] = lines[line].substring(k + 1);
                                                break;
                                            }
                                        }

                                        // `spareFlag` is set before every shown line, not once per
                                        // command.
                                        this.game.spareFlag = true;
                                        MessageBox.getInstance(this.game).show(lines[line], frames, mode);
                                    }

                                    this.game.loaded = false;
                                    break;
                                // Modes 3 and 4 show every line as it stands, with no markers
                                // parsed, in box styles 4 and 7. Other modes show nothing.
                                case 3:
                                    for (int k = 0; k < lines.length; ++k) {
                                        MessageBox.getInstance(this.game).show(lines[k], null, 4);
                                    }
                                    break;
                                case 4:
                                    for (int k = 0; k < lines.length; ++k) {
                                        MessageBox.getInstance(this.game).show(lines[k], null, 7);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Flushed after every dialogue command, including unknown modes, so
                            // queued boxes are displayed before the next word runs.
                            MessageBox.getInstance(this.game).flush();
                            break;
                        }
                        case 1:
                            // Operands are map (6 bits), column (6 bits), row (6 bits) and facing
                            // (2 bits). Returning here ends the scan, because the stage has just
                            // changed under the script.
                            this.warpTo(script[i] >> 14 & 63, script[i] >> 8 & 63, script[i] >> 2 & 63, script[i] & 3);
                            return true;
                        case 2: {
                            // Takes the low 20 bits, 0 to 1048575. Stored into a unit it is cast
                            // to short, so values above 32767 wrap.
                            int amount = script[i] & 1048575;
                            if (unit != null) {
                                unit.attributes[2] = (short) amount;
                                break;
                            }

                            // Compares by reference, not by content: only the exact array at
                            // `rewardTable[0]` writes stat 5; every other script writes stat 4.
                            if (script == this.game.rewardTable[0]) {
                                this.game.statValue(5, amount, true);
                            } else {
                                this.game.statValue(4, amount, true);
                            }
                            break;
                        }
                        case 3: {
                            // Row 8 bits, column 8 bits, value 4 bits (0 to 15), written through
                            // `cellValue`.
                            int row = script[i] >> 12 & 255;
                            int col = script[i] >> 4 & 255;
                            int value = script[i] & 15;
                            this.game.cellValue(row, col, value, true);
                            break;
                        }
                        case 4: {
                            // Sub-operands: action 3 bits (0 to 7), param 5 bits, x and y 6 bits
                            // each. Not every sub-action reads all of them.
                            int action = script[i] >> 17 & 7;
                            int param = script[i] >> 12 & 31;
                            int x = script[i] >> 6 & 63;
                            int y = script[i] & 63;
                            switch (action) {
                                case 0: {
                                    // Loads patrol points from text lines into `unit.buffer`, one
                                    // byte per line, read as (column, row) pairs. Setting
                                    // `state[29]` to 1 puts the unit into the patrol branch of
                                    // `updateAi`. This branch dereferences `unit`, so it needs a
                                    // non-null unit.
                                    String[] values = GameUtil.split(texts[param], '\n');
                                    unit.buffer = new byte[values.length];

                                    for (int k = 0; k < unit.buffer.length; ++k) {
                                        unit.buffer[k] = (byte) Integer.parseInt(values[k]);
                                    }

                                    unit.state[29] = 1;
                                    break;
                                }
                                case 1:
                                    // Opens a shop panel: x is the shop id and param the panel
                                    // mode. Overlays are dropped and the core switches to mode 4.
                                    this.game.statValue(0, 16, true);
                                    this.game.shopId = (byte) x;
                                    this.game.panelMode = (byte) param;
                                    this.game.overlays.removeAllElements();
                                    this.game.overlays.trimToSize();
                                    this.vars.mode = 4;
                                    break;
                                case 2:
                                    if (param == 1) {
                                        this.vars.autoSkip = true;
                                    } else {
                                        this.vars.autoSkip = false;
                                    }
                                    break;
                                case 3:
                                    // `states[4]` 0 means locked and shows a fixed message. A
                                    // value of 1 runs the trigger-9 words of this script. Any
                                    // other value runs neither.
                                    if (this.vars.states[4] == 0) {
                                        MessageBox.getInstance(this.game).show("宝箱已锁", null, 2);
                                    } else if (this.vars.states[4] == 1) {
                                        this.execute(script, 9, context, choice, texts, unit);
                                    }

                                    if (!this.unlockHintShown && this.vars.states[4] == 0) {
                                        MessageBox.getInstance(this.game).show("请到秘籍购买宝箱解锁", null, 2);
                                        this.unlockHintShown = true;
                                    }
                                    break;
                                case 4:
                                    // The level purchase needs level (`state[5]`) below 99,
                                    // `timers[7]` below 2, and a successful `sendSms`. Each loop
                                    // pass adds exactly the experience still missing to the next
                                    // level. The pass count comes from `ShopScreen2.twiceNext` of
                                    // the purchase count in `states[2]`, which is then raised by
                                    // one.
                                    if (param == 0) {
                                        if (this.game.player.state[5] < 99 && this.vars.timers[7] < 2 && this.game.sendSms(7, " IF8", 2, 7)) {
                                            this.vars.timers[7] = 0;

                                            for (int k = 0; k < ShopScreen2.twiceNext(this.vars.states[2]); ++k) {
                                                this.game.player.addExperience(this.game.player.experience[1] - this.game.player.experience[0], true);
                                            }

                                            ++this.vars.states[2];
                                            this.subMenu = new Purchase(this.game);
                                            this.subMenu.commit();
                                            this.subMenu = null;
                                        } else if (this.game.player.state[5] == 99) {
                                            MessageBox.getInstance(this.game).show("等级已经最高", null, 2);
                                        }
                                    } else if (param == 1) {
                                        // Branches on whether `states[6]` has been bought: trigger
                                        // 9 if so, trigger 10 if not.
                                        if (this.vars.states[6] > 0) {
                                            this.execute(script, 9, context, choice, texts, unit);
                                        } else {
                                            this.execute(script, 10, context, choice, texts, unit);
                                        }
                                    } else if (param == 2) {
                                        // Buys `states[6]` only while it is 0, `timers[3]` is
                                        // below 2 and the send succeeds. It then commits the
                                        // purchase and runs the trigger-9 words.
                                        if (this.vars.states[6] == 0 && this.vars.timers[3] < 2 && this.game.sendSms(6, " IF7", 2, 3)) {
                                            this.vars.states[6] = 1;
                                            this.subMenu = new Purchase(this.game);
                                            this.subMenu.commit();
                                            this.subMenu = null;
                                            this.execute(script, 9, context, choice, texts, unit);
                                        }
                                    } else {
                                        boolean paid;
                                        if (param == 3) {
                                            paid = false;
                                            if (this.vars.states[6] == 0) {
                                                // Sends with count `timers[5] + 1`. When
                                                // `CatMID.enabled` is set, it keeps prompting for
                                                // another message while the last send succeeded and
                                                // `timers[5]` is exactly 1. Declining sets `paid`
                                                // false and ends the loop.
                                                paid = this.game.sendSms(17, " IF19", this.vars.timers[5] + 1, 5);
                                                if (CatMID.enabled) {
                                                    while (paid && this.vars.timers[5] > 0 && this.vars.timers[5] < 2) {
                                                        if (MessageBox.getInstance(this.game).confirm("是否发送第" + (this.vars.timers[5] + 1) + "条短信", 0)) {
                                                            paid = this.game.sendSms(17, " IF19", this.vars.timers[5] + 1, 5);
                                                        } else {
                                                            paid = false;
                                                        }
                                                    }
                                                }
                                            }

                                            if (paid) {
                                                this.vars.states[6] = 1;
                                                // `refreshRank` runs before the cap, so it sees the
                                                // uncapped gold. Example: 990000 plus 15000 is
                                                // 1005000, which is then clamped to 999999.
                                                this.game.player.gold += 15000;
                                                this.game.refreshRank(3, true);
                                                if (this.game.player.gold > 999999) {
                                                    this.game.player.gold = 999999;
                                                }

                                                this.game.player.statPoints += 14;
                                                this.game.player.addItem(131, 6, 5, true);
                                                this.game.player.addItem(40, 0, 1, true);
                                                this.game.player.addItem(41, 0, 1, true);
                                                this.game.player.addItem(42, 0, 1, true);
                                                this.game.player.addItem(43, 0, 1, true);
                                                this.subMenu = new Purchase(this.game);
                                                this.subMenu.commit();
                                                this.subMenu = null;
                                                this.execute(script, 9, context, choice, texts, unit);
                                            }
                                        } else if (param == 6) {
                                            // Params 6, 7 and 8 each set one ending flag, then do
                                            // the same stat write, overlay clear and switch to
                                            // mode 4.
                                            this.game.player.endingA = true;
                                            this.game.statValue(0, 14, true);
                                            this.game.overlays.removeAllElements();
                                            this.game.overlays.trimToSize();
                                            this.vars.mode = 4;
                                        } else if (param == 7) {
                                            this.game.player.endingB = true;
                                            this.game.statValue(0, 14, true);
                                            this.game.overlays.removeAllElements();
                                            this.game.overlays.trimToSize();
                                            this.vars.mode = 4;
                                        } else if (param == 8) {
                                            this.game.player.endingC = true;
                                            this.game.statValue(0, 14, true);
                                            this.game.overlays.removeAllElements();
                                            this.game.overlays.trimToSize();
                                            this.vars.mode = 4;
                                        } else if (param == 10) {
                                            this.game.player.difficulty = 1;
                                        }
                                    }
                                    break;
                                case 5: {
                                    // Pans to tile (x, y). `cutscene` is true only during the pan,
                                    // so `updateAi` holds units still for those frames.
                                    short[] target = new short[2];
                                    this.game.isoToScreen(x, y, target);
                                    this.game.cutscene = true;
                                    this.moveStepwise(this.game.stageIndex, this.game.stageLevel, target[0], target[1], 8);
                                    this.game.cutscene = false;
                                    break;
                                }
                                case 6:
                                    if (param == 2) {
                                        // Waits x times 10 frames, each ending in a 50 ms sleep.
                                        // Example: x = 3 gives 30 frames, about 1.5 s plus drawing
                                        // time.
                                        for (int step = 0; step < x * 10; ++step) {
                                            this.endTurn(true, true);
                                        }
                                    } else if (param == 1) {
                                        // Letterbox in: copies `state[31]` into `state[21]`, hides
                                        // the HUD and starts the bar height at 0. With x nonzero
                                        // it draws frames until `letterboxHeight` reaches 40 or
                                        // `hud.frozen` is set; with x = 0 it returns at once.
                                        this.game.player.state[21] = this.game.player.state[31];
                                        this.game.player.hudHidden = true;
                                        this.game.hud.letterbox = true;
                                        this.game.hud.letterboxHeight = 0;
                                        this.game.hud.frozen = false;
                                        if (x != 0) {
                                            while (this.game.hud.letterboxHeight < 40 && !this.game.hud.frozen) {
                                                this.endTurn(true, true);
                                            }
                                        }
                                    } else {
                                        // Letterbox out: with x nonzero it keeps drawing frames
                                        // until `letterboxHeight` is back to 0.
                                        this.game.player.hudHidden = false;
                                        this.game.hud.letterbox = false;
                                        if (x != 0) {
                                            while (this.game.hud.letterboxHeight > 0) {
                                                this.endTurn(true, true);
                                            }
                                        }
                                    }
                                    break;
                                case 7:
                                    // Restores hp and `attributes[4]` to their maxima and sets
                                    // `state[48]` to 5, then asks with core text (4, 9). On yes it
                                    // switches to mode 4 and saves through a `Purchase` parked in
                                    // `vars.loader` for the call.
                                    this.game.player.hp[0] = this.game.player.hp[1];
                                    this.game.player.attributes[4] = this.game.player.attributes[6];
                                    this.game.player.state[48] = 5;
                                    if (MessageBox.getInstance(this.game).confirm(this.vars.getText(4, 9), 0)) {
                                        this.vars.mode = 4;
                                        this.vars.loader = new Purchase(this.game);
                                        this.vars.loader.saveGame(true);
                                        this.vars.loader = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 5:
                            // Rebuilds the given unit: id into `state[13]`, then level and
                            // template load, then an idle pose facing `direction`. Without a unit
                            // nothing happens.
                            if (unit != null) {
                                int id = script[i] >> 14 & 63;
                                int level = script[i] >> 8 & 63;
                                int template = script[i] >> 2 & 63;
                                int direction = script[i] & 3;
                                unit.state[13] = (byte) id;
                                unit.loadFromTemplate(level, template, false);
                                unit.setAction(direction, direction, 0);
                            }
                            break;
                        case 6: {
                            // Effect 8 bits, amount 9 bits minus 255 (range -255 to 256), kind 3
                            // bits. Example: an amount field of 265 gives 10; with kind 4 the
                            // effect becomes 100.
                            int effect = script[i] >> 12 & 255;
                            int amount = (script[i] >> 3 & 511) - 255;
                            int kind;
                            if ((kind = script[i] & 7) == 4) {
                                effect = amount * 10;
                            }

                            // When `addItem` refuses, a pickup marker is dropped instead, at the
                            // player's tile shifted by `combat.offsets[0]`. Its layout is {effect,
                            // screenX, screenY, kind, amount}.
                            if (!this.game.player.addItem(effect, kind, amount, true)) {
                                short[] marker = new short[5];
                                short[] screen = new short[2];
                                int col = (short) this.game.player.state[0] + this.game.combat.offsets[0][0];
                                int row = (short) this.game.player.state[1] + this.game.combat.offsets[0][1];
                                marker[0] = (short) effect;
                                marker[3] = (short) kind;
                                marker[4] = (short) amount;
                                this.game.isoToScreen(col, row, screen);
                                marker[1] = screen[0];
                                marker[2] = screen[1];
                                this.game.combat.markers.addElement(marker);
                            }
                            break;
                        }
                        case 7: {
                            int stat = script[i] >> 14 & 63;
                            // Low 14 bits minus 8000, so the range is -8000 to 8383. Example: 8100
                            // gives +100. Stat 0 adds experience and stat 1 adds stat points;
                            // other stats are ignored.
                            int amount = (script[i] & '\u3fff') - 8000;
                            if (stat == 0) {
                                this.game.player.addExperience(amount, false);
                            } else if (stat == 1) {
                                this.game.player.statPoints += amount;
                            }
                            break;
                        }
                        case 8: {
                            // Stage 8 bits, value 4 bits, flag 8 bits. A null flag array for the
                            // stage skips the whole command. A value of 0 leaves the flag as it
                            // is, yet still retires matching units.
                            int current = this.game.statValue(2, 0, false);
                            int stage = script[i] >> 12 & 255;
                            int flag = script[i] & 255;
                            int value = script[i] >> 8 & 15;
                            if (this.game.progressFlags[stage] != null) {
                                if (value > 0) {
                                    this.game.progressFlags[stage][flag] = (byte) value;
                                }

                                // Only on the current stage, every entity whose `state[8]` equals
                                // the flag gets `state[7] = -1`. `updateAi` and `routeTo` pass
                                // over such units.
                                if (stage == current) {
                                    for (int k = 0; k < this.game.entities.size(); ++k) {
                                        Unit other;
                                        if ((other = (Unit) this.game.entities.elementAt(k)).state[8] == flag) {
                                            other.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9: {
                            // Group 5 bits, mode 3 bits, x and y 6 bits each, handed to the combat
                            // handler.
                            int group = script[i] >> 15 & 31;
                            int mode = script[i] >> 12 & 7;
                            int x = script[i] >> 6 & 63;
                            int y = script[i] & 63;
                            this.game.combat.handleCommand(group, mode, (byte) x, (byte) y);
                            break;
                        }
                        case 10: {
                            // Check 4 bits, chapter 5 bits, value 8 bits, kind 3 bits. Checks 2
                            // and 4 branch to trigger 9 or 10; any other check goes to
                            // `combat.updateTargets`.
                            int check = script[i] >> 16 & 15;
                            int chapter = script[i] >> 11 & 31;
                            int value = script[i] >> 3 & 255;
                            int kind = script[i] & 7;
                            switch (check) {
                                // For value 1, chapter state 1 or 2 both count as a match; other
                                // values need an exact match. A match is run through `game.menu`'s
                                // `execute` with trigger 9, a miss through this runner with
                                // trigger 10.
                                case 2:
                                    if (value == 1) {
                                        if (this.game.chapterStates[chapter][0] == value || this.game.chapterStates[chapter][0] == 2) {
                                            this.game.menu.execute(script, 9, context, choice, texts, unit);
                                            break;
                                        }

                                        this.execute(script, 10, context, choice, texts, unit);
                                        break;
                                    }

                                    if (this.game.chapterStates[chapter][0] == value) {
                                        this.game.menu.execute(script, 9, context, choice, texts, unit);
                                    } else {
                                        this.execute(script, 10, context, choice, texts, unit);
                                    }
                                    break;
                                case 4:
                                    // When chapter entry 1 is neither 1 nor 3, it branches on
                                    // entry 4 having reached entry 3. Otherwise the player's
                                    // `meetsRequirement` decides against entry 3.
                                    if (this.game.chapterStates[chapter][1] != 1) {
                                        if (this.game.chapterStates[chapter][1] != 3) {
                                            if (this.game.chapterStates[chapter][4] < this.game.chapterStates[chapter][3]) {
                                                this.execute(script, 10, context, choice, texts, unit);
                                            } else {
                                                this.execute(script, 9, context, choice, texts, unit);
                                            }
                                            break;
                                        }
                                    }

                                    if (this.game.player.meetsRequirement(kind, value, this.game.chapterStates[chapter][3])) {
                                        this.execute(script, 9, context, choice, texts, unit);
                                    } else {
                                        this.execute(script, 10, context, choice, texts, unit);
                                    }
                                    break;
                                default:
                                    this.game.combat.updateTargets(unit, check, chapter, value, kind);
                            }
                            break;
                        }
                        case 11: {
                            // Text 5 bits, kind 3 bits, value 7 bits, required 5 bits. With
                            // required above 0 and unmet, the short-circuit skips the prompt and
                            // goes straight to trigger 10; required 0 always prompts.
                            int textIndex = script[i] >> 15 & 31;
                            int kind = script[i] >> 12 & 7;
                            int value = script[i] >> 5 & 127;
                            int required;
                            if (((required = script[i] & 31) <= 0 || this.game.player.meetsRequirement(kind, value, required)) && MessageBox.getInstance(this.game).confirm(texts[textIndex], 0)) {
                                this.execute(script, 9, context, choice, texts, unit);
                            } else {
                                this.execute(script, 10, context, choice, texts, unit);
                            }
                            break;
                        }
                        case 12: {
                            // Text 6 bits, item 6 bits, amount 8 bits. A positive amount is
                            // granted first, and the menu is dropped when `addItem` refuses. The
                            // text needs a title line plus at least one option line.
                            int textIndex = script[i] >> 14 & 63;
                            int effect = script[i] >> 8 & 63;
                            int amount;
                            String[] options;
                            if ((amount = script[i] & 255) > 0 && !this.game.player.addItem(effect, 0, amount, true)
                                    || (options = GameUtil.split(texts[textIndex], '\n')).length <= 1) {
                                break;
                            }

                            String title = options[0];
                            String[] choices = new String[options.length - 1];

                            for (int k = 0; k < choices.length; ++k) {
                                choices[k] = options[k + 1];
                            }

                            int picked;
                            // Option k reruns the script with trigger 11 and context k + 2, so
                            // words filtered to that context form the branch. Picking the second
                            // option runs filter-3 words. Unfiltered trigger-11 words run for
                            // every pick. A negative result runs nothing, and index 5 maps to
                            // context 7, which runs nothing.
                            if ((picked = MessageBox.getInstance(this.game).choose(title, choices)) >= 0) {
                                this.execute(script, 11, picked + 2, picked, texts, unit);
                            }
                            break;
                        }
                        case 13: {
                            // Group 6 bits, mode 2 bits, x and y 6 bits each, sent to the combat
                            // event handler.
                            int group = script[i] >> 14 & 63;
                            int mode = script[i] >> 12 & 3;
                            int x = script[i] >> 6 & 63;
                            int y = script[i] & 63;
                            this.game.combat.handleEvent(group, mode, (byte) x, (byte) y);
                            break;
                        }
                        case 14: {
                            // A count of 7 retires the unit (`state[7] = -1`). Otherwise the
                            // player turns toward it and starts action 2 with `lootLeft` set to
                            // `randomInt(count + 1) + 3` and `lootLevel` set to the 12-bit value.
                            int count = script[i] >> 17 & 7;
                            int sprite = script[i] >> 5 & 4095;
                            if (count == 7) {
                                unit.state[7] = -1;
                            } else {
                                byte[] direction = new byte[5];
                                this.game.player.computeDirection(direction, unit.attributes[0], unit.attributes[1]);
                                this.game.player.lootLeft = (byte) (this.game.randomInt(count + 1) + 3);
                                this.game.player.lootLevel = (short) sprite;
                                this.game.player.setAction(direction[0], direction[0], 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            return handled;
        }
    }

    /**
     * The stage number from `statValue(1, …)` becomes the context of the main script, so its words
     * filtered to that stage run, and stage 7 runs nothing. The reward-table branch instead uses
     * `cellValue(-1, 0, 0, false)` as context and `messages[0]` as texts, and does nothing without
     * a table.
     */
    public final void enterLevel(int trigger, boolean fromRewards) {
        int stage = this.game.statValue(1, 0, false);
        if (fromRewards) {
            if (this.game.rewardTable != null) {
                this.execute(this.game.rewardTable[0], trigger, this.game.cellValue(-1, 0, 0, false), stage, this.game.messages[0], null);
            }
        } else {
            this.execute(this.vars.script, trigger, stage, stage, this.vars.strings, null);
        }
    }

    /**
     * Order matters. Trigger-3 words of the current reward table and entity event 3 run before
     * `enterStage` replaces the stage. Then the camera is centred one tile ahead of the player's
     * facing. The draw list is rebuilt with only the player, and `dirtyFlags` 127 sets all seven
     * low bits to force a full redraw.
     */
    final void warpTo(int mapId, int col, int row, int facing) {
        this.enterLevel(3, true);
        this.game.notifyEntitiesAt(3, 0);
        this.game.pendingReset = true;
        this.game.enterStage(mapId, col, row, facing, false);
        short[] screen = new short[2];
        this.game.isoToScreen(col + GameStage.DIRECTIONS[this.game.player.state[9]][0], row + GameStage.DIRECTIONS[this.game.player.state[9]][1], screen);
        this.game.stageIndex = screen[0];
        this.game.stageLevel = screen[1];
        this.game.updateCamera(this.game.stageIndex, this.game.stageLevel, false, false);
        this.game.sortedEntities.removeAllElements();
        this.game.addEntity(this.game.player);
        this.game.dirtyFlags = 127;
    }

    /**
     * Draws one blocking frame, and every scripted wait or pan is a loop over this call. The
     * player's combo and effect counters are cleared and it gets one act. Entity and projectile
     * updates run only when `skipGuards` is false. The draw list is rebuilt player first, then the
     * frame counter is bumped, the screen flushed, and the thread slept for 50 ms.
     */
    final void endTurn(boolean moveCamera, boolean skipGuards) {
        this.game.player.comboHits = 0;
        this.game.player.effectTimer = 0;
        this.game.targetBarShown = false;
        this.game.player.tryAct(-1, 0);
        if (!skipGuards) {
            this.game.notifyEntitiesAt(-1, 0);
            this.game.updateProjectiles();
        }

        // With `moveCamera` the view goes to `stageIndex`/`stageLevel`. Otherwise the HUD follows
        // the player, unless `skipAllowed` is set.
        if (moveCamera) {
            this.game.updateCamera(this.game.stageIndex, this.game.stageLevel, false, false);
        } else if (!this.game.skipAllowed) {
            this.game.hud.followTarget(this.game.player);
        }

        this.game.sortedEntities.removeAllElements();
        this.game.addEntity(this.game.player);

        for (int k = 0; k < this.game.entities.size(); ++k) {
            this.game.addEntity((Unit) this.game.entities.elementAt(k));
        }

        ++this.game.packedCounters[0];
        this.vars.flush();
        GameUtil.sleep(50);
    }

    private void moveStepwise(short fromX, short fromY, short toX, short toY, int speed) {
        // moves the camera 8 pixels per frame along each axis until the target is reached
        int stepX = Math.abs(toX - fromX) > 0 ? (toX - fromX) / Math.abs(toX - fromX) << 3 : 0;
        // Each axis step is the sign of the delta times 8, or 0 when that axis does not move.
        int stepY = Math.abs(toY - fromY) > 0 ? (toY - fromY) / Math.abs(toY - fromY) << 3 : 0;
        int x = fromX;
        int y = fromY;

        // Example: from (0, 0) to (16, -4) the steps are +8 and -8. Frame 1 moves to (8, -4),
        // snapping y because 4 is less than 8. Frame 2 reaches (16, -4), and both axes then fail
        // the test, so the loop ends after two frames.
        while (Math.abs(x - toX) >= Math.abs(stepX) && stepX != 0 || Math.abs(y - toY) >= Math.abs(stepY) && stepY != 0) {
            if (Math.abs(x - toX) >= Math.abs(stepX)) {
                x += stepX;
            } else {
                x = toX;
            }

            if (Math.abs(y - toY) >= Math.abs(stepY)) {
                y += stepY;
            } else {
                y = toY;
            }

            this.game.stageIndex = (short) x;
            this.game.stageLevel = (short) y;
            this.endTurn(true, true);
        }

        // Flushes and holds for 200 ms after arriving, so the pan settles before the next line is
        // shown.
        this.vars.flush();
        GameUtil.sleep(200);
    }

    public final void updateAi(Unit unit, int event, int flags, int action) {
        // Units without a stage, units doing actions 48 to 50, and retired units (`state[7]` below
        // 0) are left untouched. An `action` of 0 just resets the unit to idle.
        if (unit.game != null && action != 50 && action != 49 && action != 48 && unit.state[7] >= 0) {
            byte[] direction = new byte[5];
            if (action != 0) {
                // During a scripted pan every unit is frozen. Only when flag bit 0 is set is its
                // target and path cleared and an idle pose given.
                if (this.game.cutscene) {
                    if ((flags & 1) != 0) {
                        unit.state[27] = -1;
                        unit.state[28] = -1;
                        unit.waypoints.removeAllElements();
                        unit.setAction(unit.state[9], unit.state[11], 0);
                    }

                    return;
                }

                if (!unit.inRange || unit.effectTimers[9] > 0 || unit.effectTimers[11] > 0) {
                    return;
                }

                // Manhattan distance in tiles from the unit to the player. It is forced to 50, out
                // of every range, while the player's `state[10]` is 11 or 12 or `reserved` is
                // positive.
                int distance = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1]));
                if (this.game.player.state[10] == 11 || this.game.player.state[10] == 12 || this.game.player.reserved > 0) {
                    distance = 50;
                }

                // `state[38]` is the delay left over from the last queued step, counted down one
                // per call. While it runs, actions 30 to 32 roam. A roll of 6 or more on
                // `randomInt(10)` idles, and otherwise the unit only moves if within range plus
                // one.
                if (unit.state[38] > 0) {
                    --unit.state[38];
                    if (action >= 30 && action <= 32) {
                        unit.setRoamArea(action, 0);
                        return;
                    }

                    if (this.game.randomInt(10) >= 6) {
                        unit.setAction(unit.state[11], unit.state[11], 0);
                        return;
                    }

                    if (distance < unit.state[20] + 1) {
                        this.planMove(unit, distance, 0);
                    }

                    return;
                }

                switch (unit.state[29]) {
                    case 0:
                        // Mode 0 uses `state[20]` as sight range and needs `state[39]` of at least
                        // 2. Strictly inside range it switches to attack mode 3. At exactly the
                        // range (`distance == state[20]`) it enters countdown mode 2 with
                        // `state[4]` taken from `state[30]`, unless the action is 30 to 32.
                        if (distance < unit.state[20] && unit.state[39] >= 2) {
                            unit.state[29] = 3;
                            clearPath(unit);
                            return;
                        }

                        if (distance < unit.state[20] + 1 && unit.state[39] >= 2 && (action < 30 || action > 32)) {
                            unit.state[29] = 2;
                            unit.state[4] = unit.state[30];
                            unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                            unit.setAction(direction[4], direction[4], 4);
                            clearPath(unit);
                            return;
                        }

                        if (action >= 30 && action <= 32) {
                            unit.setRoamArea(action, 0);
                            return;
                        }

                        // With `state[4]` run out and event 0 or 7, the unit wanders. Unless
                        // `state[23]` is 3, it first moves `state[21]`/`state[22]` one off
                        // `state[31]`/`state[32]`. The target is its home (`state[2]`, `state[3]`)
                        // shifted by `randomInt` of twice `state[20]` minus `state[20]` on each
                        // axis.
                        if (unit.state[4] < 1 && (event == 0 || event == 7)) {
                            if (unit.state[23] != 3) {
                                unit.state[21] = (byte) (unit.state[31] + 1);
                                unit.state[22] = (byte) (unit.state[32] - 1);
                            }

                            // wander to a random tile around the home position
                            unit.state[27] = (byte) (this.game.randomInt(unit.state[20] << 1) + unit.state[2] - unit.state[20]);
                            unit.state[28] = (byte) (this.game.randomInt(unit.state[20] << 1) + unit.state[3] - unit.state[20]);
                            // A target outside the tile map is dropped. The unit then idles with a
                            // new wait of `randomInt(5) + 5`.
                            if (unit.state[27] >= 0 && unit.state[27] < this.game.tileMap[0].length - 1 && unit.state[28] >= 0
                                    && unit.state[28] < this.game.tileMap.length - 1) {
                                // Keeps only the axis with the larger offset, so the unit walks in
                                // a straight line.
                                if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                                    unit.state[28] = unit.state[1];
                                } else {
                                    unit.state[27] = unit.state[0];
                                }

                                this.setPathTo(unit, unit.state[27], unit.state[28]);
                                return;
                            }

                            unit.state[4] = (byte) (this.game.randomInt(5) + 5);
                            unit.setAction(unit.state[9], unit.state[11], 0);
                            return;
                        }

                        // On event 0, a roll of 2 or less turns the unit one step clockwise, or
                        // with a second roll of 5 or more one step back. Example: facing 3 goes to
                        // 4 and is used as 4 % 4 = 0. Facing 0 goes to 1, then back to -1, which
                        // is stored as 3.
                        if (event == 0) {
                            if (this.game.randomInt(10) <= 2 && unit.state[23] != 3) {
                                ++unit.state[11];
                                if (this.game.randomInt(10) >= 5) {
                                    unit.state[11] -= 2;
                                    if (unit.state[11] == -1) {
                                        unit.state[11] = 3;
                                    }
                                }

                                unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                return;
                            }
                            break;
                        }

                        // Event 1 with flag bits 0 or 1 drops the target and idles for
                        // `randomInt(10) + 5` before the next wander.
                        if (event == 1 && (flags & 3) != 0) {
                            unit.state[27] = -1;
                            unit.state[28] = -1;
                            unit.state[4] = (byte) (this.game.randomInt(10) + 5);
                            unit.setAction(unit.state[11], unit.state[11], 0);
                            return;
                        }
                        break;
                    case 1:
                        // Mode 1 detects the player as mode 0 does, but enters countdown even for
                        // actions 30 to 32.
                        if (distance < unit.state[20] && unit.state[39] >= 2) {
                            unit.state[29] = 3;
                            clearPath(unit);
                            return;
                        }

                        if (distance < unit.state[20] + 1 && unit.state[39] >= 2) {
                            unit.state[29] = 2;
                            unit.state[4] = unit.state[30];
                            unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                            unit.setAction(direction[4], direction[4], 4);
                            clearPath(unit);
                            return;
                        }

                        if (unit.state[4] < 1 && (event == 0 || event == 7)) {
                            if (unit.buffer != null) {
                                // pick a random patrol point; units of the same group share it
                                unit.state[37] = (byte) this.game.randomInt(unit.buffer.length / 2);
                                if (unit.state[36] != 0) {
                                    for (int k = 0; k < this.game.entities.size(); ++k) {
                                        Unit other;
                                        if ((other = (Unit) this.game.entities.elementAt(k)).state[36] == unit.state[36]) {
                                            other.state[37] = unit.state[37];
                                        }
                                    }
                                }

                                // `buffer` holds (column, row) pairs, so point k is read at
                                // indices 2k and 2k+1 and then routed to with path search. A null
                                // buffer leaves the unit where it is.
                                this.routeTo(unit, unit.buffer[unit.state[37] << 1], unit.buffer[(unit.state[37] << 1) + 1]);
                                return;
                            }
                            break;
                        }

                        if (event == 0) {
                            if (this.game.randomInt(10) <= 2 && unit.state[23] != 3) {
                                ++unit.state[11];
                                if (this.game.randomInt(10) >= 5) {
                                    unit.state[11] -= 2;
                                    if (unit.state[11] == -1) {
                                        unit.state[11] = 3;
                                    }
                                }

                                unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                                return;
                            }
                            break;
                        }

                        // A blocked patrol clears its waypoints and waits `randomInt(10) + 5`
                        // before picking a new point.
                        if (event == 1 && (flags & 3) != 0) {
                            unit.waypoints.removeAllElements();
                            unit.state[4] = (byte) (this.game.randomInt(10) + 5);
                            unit.setAction(unit.state[9], unit.state[11], 0);
                            return;
                        }
                        break;
                    case 2:
                        // Countdown mode. Strictly inside range it attacks; at exactly the range
                        // it counts `state[4]` down; beyond the range it resets. Example: with
                        // `state[30]` 3, four calls at the edge give 2, 1, 0, -1, and the fourth
                        // switches to attack.
                        unit.state[21] = unit.state[31];
                        unit.state[22] = unit.state[32];
                        if (distance < unit.state[20]) {
                            unit.state[29] = 3;
                            clearPath(unit);
                            return;
                        }

                        if (distance < unit.state[20] + 1) {
                            --unit.state[4];
                            if (unit.state[4] < 0) {
                                unit.state[29] = 3;
                                clearPath(unit);
                                return;
                            }
                        } else {
                            resetAi(unit);
                        }
                        break;
                    case 3:
                        // Runs the next queued step before anything else, so a chosen pattern
                        // plays one step per call.
                        this.processQueue(unit);
                        if (distance < unit.state[20] + 1) {
                            // Flag bits 0 or 1 clear `state[40]`, which allows pattern choice on
                            // this very call.
                            if ((flags & 3) != 0) {
                                unit.state[40] = 0;
                            }

                            // A new pattern is chosen only once the queue is empty. A `state[40]`
                            // of 1, or a delay set by the step just run, skips the choice and
                            // falls through to `planMove` with mode 0.
                            if (unit.hitQueue != null && unit.hitQueue.size() == 0) {
                                int bestScore = 0;
                                int best = -1;
                                int roll = this.game.randomInt(10);
                                if (unit.state[40] != 1) {
                                    if (unit.state[38] <= 0) {
                                        // choose the usable attack pattern with the highest score
                                        for (int k = 0; k < unit.bonusTable.length; ++k) {
                                            int score;
                                            // `bonusTable[k][0]` is the roll limit and `[1]` the
                                            // pattern type, each with its own distance window. The
                                            // score is a type weight plus the row length, so
                                            // longer patterns win, and ties keep the earlier row.
                                            // Example: row {6, 3, 10, 0, 5} at distance 2 with
                                            // roll 4 scores 3 + 5 = 8.
                                            switch (unit.bonusTable[k][1]) {
                                                case 1:
                                                case 15:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 1 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 2:
                                                case 10:
                                                case 16:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 3:
                                                case 5:
                                                case 17:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 3 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 4:
                                                case 6:
                                                    if (distance <= 4 && roll <= unit.bonusTable[k][0]
                                                            && (score = 4 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 7:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 5 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 8:
                                                    if (distance >= 3 && distance <= 6 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 9:
                                                    if (distance <= 2 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 11:
                                                    if (distance <= 8 && this.game.player.summonCount < 10 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 12:
                                                    if (distance >= 2 && distance <= 6 && roll <= unit.bonusTable[k][0]
                                                            && (score = 5 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 13:
                                                case 14:
                                                    if (distance <= 4 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 18:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 4 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 25:
                                                    if (distance <= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 6 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 27:
                                                    // Type 27 also needs the unit to be within 20 pixels
                                                    // of the player on at least one screen axis.
                                                    if (!(Math.abs(unit.attributes[0] - this.game.player.attributes[0]) > 20
                                                            && Math.abs(unit.attributes[1] - this.game.player.attributes[1]) > 20)
                                                            && distance >= 3 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 28:
                                                    if (distance >= 1 && distance <= 10 && roll <= unit.bonusTable[k][0]
                                                            && (score = 3 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 29:
                                                    if (distance >= 1 && distance <= 4 && roll <= unit.bonusTable[k][0]
                                                            && (score = 4 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                case 30:
                                                    if (distance >= 1 && distance <= 5 && roll <= unit.bonusTable[k][0]
                                                            && (score = 2 + unit.bonusTable[k].length) > bestScore) {
                                                        best = k;
                                                        bestScore = score;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    int chance;
                                    // `chance` is the highest `randomInt(10)` roll that still
                                    // starts the pattern: 9 by default. Units with `state[25]` 2
                                    // use 5, the distance or 7 on event 8, and 9, 3 or 8
                                    // otherwise. Event 8 also clears `state[40]`.
                                    switch (event) {
                                        case 8:
                                            chance = 9;
                                            unit.state[40] = 0;
                                            if (unit.state[25] == 2) {
                                                if (unit.state[26] == 1) {
                                                    chance = 5;
                                                } else if (distance <= 2) {
                                                    chance = distance;
                                                } else {
                                                    chance = 7;
                                                }
                                            }
                                            break;
                                        default:
                                            chance = 9;
                                            if (unit.state[25] == 2) {
                                                if (unit.state[26] == 1) {
                                                    chance = 9;
                                                } else if (distance <= 1) {
                                                    chance = 3;
                                                } else {
                                                    chance = 8;
                                                }
                                            }
                                            break;
                                    }

                                    // On a failed roll the unit moves instead (`planMove` mode 1).
                                    // When no row qualified, control falls through to `planMove`
                                    // mode 0 below.
                                    if (best >= 0) {
                                        if (this.game.randomInt(10) <= chance) {
                                            // queue the pattern's (action, delay) pairs
                                            for (int k = 0; k < unit.bonusTable[best].length / 2; ++k) {
                                                // The pairs start at index 1, so the pattern type in
                                                // `[1]` doubles as the first step's action. Example:
                                                // {6, 3, 10, 0, 5} queues (3, 10) and (0, 5), and an
                                                // odd fifth entry is dropped by the division.
                                                byte[] step = new byte[2];
                                                step[0] = unit.bonusTable[best][(k << 1) + 1];
                                                step[1] = unit.bonusTable[best][(k << 1) + 1 + 1];
                                                unit.hitQueue.addElement(step);
                                            }

                                            this.processQueue(unit);
                                            break;
                                        }

                                        this.planMove(unit, distance, 1);
                                        break;
                                    }
                                }

                                this.planMove(unit, distance, 0);
                                return;
                            }
                        } else {
                            // Losing the player from range drops the queued pattern and path and
                            // returns the unit to its idle mode.
                            resetAi(unit);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // An `action` of 0 only sets the unit idle in its current facing.
                unit.setAction(unit.state[9], unit.state[11], 0);
            }

        }
    }

    /**
     * Clears the waypoints and resets the tile target to -1, -1, the value `updateAi` treats as no
     * target.
     */
    private static void clearPath(Unit unit) {
        unit.waypoints.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
    }

    /**
     * Chooses where a hostile unit walks next and sets `state[27]`/`state[28]` plus walk state 1.
     * Type bits 30 to 32 roam instead, and `state[23]` 4 never moves. Mode 1, used after a failed
     * attack roll, disables the random sidestep branches.
     */
    private void planMove(Unit unit, int distance, int mode) {
        byte[] direction = new byte[5];
        int tile;
        if ((tile = unit.typeCode >> 4 & 63) >= 30 && tile <= 32) {
            unit.setRoamArea(tile, 0);
        } else {
            if (unit.state[23] != 4) {
                // `state[25]` 2 with `state[26]` 2 keeps its distance. Within 2 tiles, a roll of 8
                // or less steps 1 to 2 tiles directly away. Otherwise it may sidestep, or approach
                // when at least 2 tiles off. `state[40]` set to 1 blocks further plans until
                // cleared.
                if (unit.state[25] == 2) {
                    if (unit.state[26] == 2) {
                        if (unit.state[40] == 0) {
                            if (distance <= 2 && this.game.randomInt(10) <= 8) {
                                unit.state[40] = 1;
                                byte[] facing = new byte[5];
                                unit.computeDirection(facing, this.game.player.attributes[0], this.game.player.attributes[1]);
                                // retreat in the direction opposite to the player
                                byte away = facing[0] % 4 + 2 > 3 ? (byte) (facing[0] % 4 - 2) : (byte) (facing[0] % 4 + 2);
                                // The target is clamped to the tile map on each axis, so a unit at
                                // an edge retreats along the border rather than off the map.
                                unit.state[27] = (byte) (unit.state[0] + GameStage.DIRECTIONS[away][0] * (this.game.randomInt(2) + 1));
                                unit.state[28] = (byte) (unit.state[1] + GameStage.DIRECTIONS[away][1] * (this.game.randomInt(2) + 1));
                                if (unit.state[27] < 0) {
                                    unit.state[27] = 0;
                                } else if (unit.state[27] > this.game.tileMap[0].length - 1) {
                                    unit.state[27] = (byte) (this.game.tileMap[0].length - 1);
                                }

                                if (unit.state[28] < 0) {
                                    unit.state[28] = 0;
                                } else if (unit.state[28] > this.game.tileMap.length - 1) {
                                    unit.state[28] = (byte) (this.game.tileMap.length - 1);
                                }

                                if (unit.state[10] != 1) {
                                    unit.setAction(away, away, 1);
                                }
                            } else if (mode == 0 && this.game.randomInt(10) < 3) {
                                unit.state[40] = 1;
                                this.planRandomMove(unit, 2, true);
                            } else if (distance >= 2 && this.game.randomInt(10) < 7) {
                                unit.state[27] = this.game.player.state[0];
                                unit.state[28] = this.game.player.state[1];
                                if (unit.state[10] != 1) {
                                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                                    unit.setAction(direction[0], direction[4], 1);
                                    unit.state[7] = (byte) (direction[4] + 4);
                                }
                            }
                        }
                    } else if (unit.waypoints.size() == 0 && unit.state[40] == 0) {
                        if (mode == 0 && this.game.randomInt(10) < 2) {
                            unit.state[40] = 1;
                            this.planRandomMove(unit, 1, true);
                        } else if (this.game.randomInt(10) < 7) {
                            unit.state[27] = this.game.player.state[0];
                            unit.state[28] = this.game.player.state[1];
                            if (unit.state[10] != 1) {
                                unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                                unit.setAction(direction[0], direction[4], 1);
                                unit.state[7] = (byte) (direction[4] + 4);
                            }
                        }
                    }
                } else {
                    // `state[25]` 3 turns into 2 once `state[3]` falls below a third of
                    // `state[5]`. After that it uses the branch above.
                    if (unit.state[25] == 3 && unit.state[3] < unit.state[5] / 3) {
                        unit.state[25] = 2;
                    }

                    unit.state[27] = this.game.player.state[0];
                    unit.state[28] = this.game.player.state[1];
                    if (unit.state[10] != 1) {
                        unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                        unit.setAction(direction[0], direction[4], 1);
                        unit.state[7] = (byte) (direction[4] + 4);
                    }
                }

                // Like the wander target, this keeps only the larger axis so each plan is a
                // straight run.
                if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                    unit.state[28] = unit.state[1];
                } else {
                    unit.state[27] = unit.state[0];
                }

                if (unit.state[10] != 1) {
                    unit.state[10] = 1;
                }

            }
        }
    }

    /**
     * Picks a tile near the player for a sidestep. Each axis gets -1 to 1 plus or minus 1 to 2,
     * both in the same direction. Then the axis matching the unit's facing toward the player is
     * forced to the unit's own side by at least `reach`. The result is added to the player's tile
     * and clamped to the map.
     */
    private void planRandomMove(Unit unit, int reach, boolean unused) {
        byte baseX = (byte) (this.game.randomInt(3) - 1);
        byte baseY = (byte) (this.game.randomInt(3) - 1);
        byte dx;
        byte dy;
        if (this.game.randomInt(2) == 1) {
            dx = (byte) (baseX + (this.game.randomInt(2) + 1));
            dy = (byte) (baseY + (this.game.randomInt(2) + 1));
        } else {
            dx = (byte) (baseX - (this.game.randomInt(2) + 1));
            dy = (byte) (baseY - (this.game.randomInt(2) + 1));
        }

        byte[] facing = new byte[5];
        unit.computeDirection(facing, this.game.player.attributes[0], this.game.player.attributes[1]);
        // Facing 0 forces dy negative and facing 1 forces dx negative. Facing 2 forces dy
        // positive, and any other facing forces dx positive.
        if (facing[0] == 0) {
            if (dy >= 0) {
                dy = (byte) (-(this.game.randomInt(2) + reach));
            }
        } else if (facing[0] == 1) {
            if (dx >= 0) {
                dx = (byte) (-(this.game.randomInt(2) + reach));
            }
        } else if (facing[0] == 2) {
            if (dy <= 0) {
                dy = (byte) (this.game.randomInt(2) + reach);
            }
        } else if (dx <= 0) {
            dx = (byte) (this.game.randomInt(2) + reach);
        }

        dx = (byte) (dx + this.game.player.state[0]);
        dy = (byte) (dy + this.game.player.state[1]);
        if (dx < 0) {
            dx = 0;
        } else if (dx > this.game.tileMap[0].length - 1) {
            dx = (byte) (this.game.tileMap[0].length - 1);
        }

        if (dy < 0) {
            dy = 0;
        } else if (dy > this.game.tileMap.length - 1) {
            dy = (byte) (this.game.tileMap.length - 1);
        }

        unit.state[27] = dx;
        unit.state[28] = dy;
        if (unit.state[10] != 1) {
            unit.state[10] = 1;
        }

    }

    /**
     * Pops only the head step, whatever its code. `step[0]` picks an animation played toward the
     * player, and `step[1]` becomes the `state[38]` delay that `updateAi` counts down before the
     * next step. Unknown codes are removed without any effect.
     */
    private void processQueue(Unit unit) {
        if (unit.hitQueue != null && unit.hitQueue.size() > 0) {
            byte[] direction = new byte[5];
            byte facing;
            byte[] step;
            switch ((step = (byte[]) unit.hitQueue.firstElement())[0]) {
                // Code 0 is a pause: idle in place for the step's delay.
                case 0:
                    unit.setAction(unit.state[9], unit.state[11], 0);
                    unit.state[38] = step[1];
                    break;
                case 1:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.state[12] = 0;
                    unit.setAction(facing, facing, 3);
                    unit.state[38] = step[1];
                    break;
                case 2:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 19);
                    unit.state[38] = step[1];
                    break;
                case 3:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 21);
                    unit.state[38] = step[1];
                    break;
                case 4:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 25);
                    unit.state[38] = step[1];
                    break;
                case 5:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 20);
                    unit.state[38] = step[1];
                    break;
                case 6:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 22);
                    unit.state[38] = step[1];
                    break;
                case 7:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 69);
                    unit.state[38] = step[1];
                    break;
                case 8:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 58);
                    unit.state[38] = step[1];
                    break;
                case 9:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 63);
                    unit.state[38] = step[1];
                    break;
                case 10:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 45);
                    unit.state[38] = step[1];
                    break;
                case 11:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 61);
                    unit.state[38] = step[1];
                    break;
                case 12:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    // Code 12 casts `skillTable[23]` in the 4-way facing. The delay and
                    // `state[44]` are set only when the cast succeeds, but the step is popped
                    // either way.
                    if (this.game.combat.castSkill(unit, unit.skillTable[23], direction[0])) {
                        unit.state[44] = 23;
                        unit.state[38] = step[1];
                    }
                    break;
                case 13:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 55);
                    unit.state[38] = step[1];
                    break;
                case 14:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 73);
                    unit.state[38] = step[1];
                    break;
                case 15:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    // Codes 15 and 18 also write a value to the player (`bonusSkill` 80 or
                    // `bonusHits` 200) before the unit's animation starts.
                    this.game.player.bonusSkill = 80;
                    facing = direction[4];
                    unit.setAction(facing, facing, 53);
                    unit.state[38] = step[1];
                    break;
                case 16:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 47);
                    unit.state[38] = step[1];
                    break;
                case 17:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 49);
                    unit.state[38] = step[1];
                    break;
                case 18:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    this.game.player.bonusHits = 200;
                    facing = direction[4];
                    unit.setAction(facing, facing, 51);
                    unit.state[38] = step[1];
                    break;
                case 25:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 67);
                    unit.state[38] = step[1];
                    break;
                case 27:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 34);
                    unit.state[38] = step[1];
                    break;
                case 28:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 37);
                    unit.state[38] = step[1];
                    break;
                case 29:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 74);
                    unit.state[38] = step[1];
                    break;
                case 30:
                    unit.computeDirection(direction, this.game.player.attributes[0], this.game.player.attributes[1]);
                    facing = direction[4];
                    unit.setAction(facing, facing, 75);
                    unit.state[38] = step[1];
                    break;
                default:
                    break;
            }

            unit.hitQueue.removeElementAt(0);
        }
    }

    /**
     * Returns a unit to its idle mode. It empties the queue and the path, clears the cooldown and
     * `state[40]`, and restores `state[39]` from `state[24]`. Units with a patrol buffer go back
     * to mode 1 with `state[21]`/`state[22]` from `state[31]`/`state[32]`; others go back to mode
     * 0 with the same one-tile offset used when wandering.
     */
    private static void resetAi(Unit unit) {
        unit.state[38] = 0;
        unit.hitQueue.removeAllElements();
        unit.waypoints.removeAllElements();
        unit.state[27] = -1;
        unit.state[28] = -1;
        unit.state[39] = unit.state[24];
        unit.state[40] = 0;
        if (unit.buffer != null) {
            unit.state[29] = 1;
            unit.state[21] = unit.state[31];
            unit.state[22] = unit.state[32];
        } else {
            unit.state[29] = 0;
            if (unit.state[23] != 3) {
                unit.state[21] = (byte) (unit.state[31] + 1);
                unit.state[22] = (byte) (unit.state[32] - 1);
            }
        }

        unit.setAction(unit.state[11], unit.state[11], 0);
    }

    /**
     * `state[33]` counts consecutive calls in which the unit's tile has not changed since the
     * previous call. On the tenth it resets the unit's AI. `state[34]`/`state[35]` store the last
     * tile and are refreshed on every call.
     */
    final void checkStuck(Unit unit) {
        if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
            ++unit.state[33];
        } else {
            unit.state[33] = 0;
        }

        if (unit.state[33] >= 10) {
            resetAi(unit);
            unit.state[40] = 0;
            unit.state[33] = 0;
        }

        unit.state[34] = unit.state[0];
        unit.state[35] = unit.state[1];
    }

    /**
     * Faces the screen position of tile (col, row), starts walk action 1 and stores the facing
     * plus 4 in `state[7]`. Units with `state[23]` 4 ignore the call.
     */
    private void setPathTo(Unit unit, byte col, byte row) {
        if (unit.state[23] != 4) {
            byte[] direction = new byte[5];
            short[] screen = new short[2];
            this.game.isoToScreen(col, row, screen);
            unit.computeDirection(direction, screen[0], screen[1]);
            unit.setAction(direction[0], direction[4], 1);
            unit.state[7] = (byte) (direction[4] + 4);
        }
    }

    /**
     * Does nothing without a director. For the player, every active entity's tile is marked
     * occupied during the search; for any other unit, only the player's tile is. The same set is
     * unmarked afterwards, so the two loops must stay mirror images.
     */
    final void routeTo(Unit unit, byte col, byte row) {
        if (this.game.director != null) {
            if (unit == this.game.player) {
                for (int k = 0; k < this.game.entities.size(); ++k) {
                    Unit other;
                    if ((other = (Unit) this.game.entities.elementAt(k)).game != null && other.state[7] != -1) {
                        this.game.director.markOccupied(other.state[0], other.state[1]);
                    }
                }
            } else {
                this.game.director.markOccupied(this.game.player.state[0], this.game.player.state[1]);
            }

            this.game.director.findPath(unit.state[0], unit.state[1], col, row, GameStage.DIRECTIONS);
            // A new `Vector` is filled element by element, because the director's `path` is
            // emptied just below and must not be shared with the unit.
            unit.waypoints = new Vector<>();

            for (int k = 0; k < this.game.director.path.size(); ++k) {
                unit.waypoints.addElement(this.game.director.path.elementAt(k));
            }

            TurnScheduler finder = this.game.director;
            // The director's scratch lists are cleared and trimmed after each search, so they do
            // not carry old state into the next call.
            finder.reachable.removeAllElements();
            finder.reachable.trimToSize();
            finder.frontier.removeAllElements();
            finder.frontier.trimToSize();
            finder.path.removeAllElements();
            finder.path.trimToSize();
            if (unit == this.game.player) {
                for (int k = 0; k < this.game.entities.size(); ++k) {
                    Unit other;
                    if ((other = (Unit) this.game.entities.elementAt(k)).game != null && other.state[7] != -1) {
                        this.game.director.unmarkOccupied(other.state[0], other.state[1]);
                    }
                }
            } else {
                this.game.director.unmarkOccupied(this.game.player.state[0], this.game.player.state[1]);
            }

            // Starts walking toward the first waypoint. When no path was found, the unit idles in
            // its current facing.
            if (unit.waypoints.size() != 0) {
                this.setPathTo(unit, ((byte[]) unit.waypoints.firstElement())[0], ((byte[]) unit.waypoints.firstElement())[1]);
            } else {
                unit.setAction(unit.state[9], unit.state[11], 0);
            }

        }
    }
}
