/*
 * Keeps two records in the phone's record store. "buy" holds the core's states and timers plus
 * hitCount; "save" holds the scene mode, the player and the stage's progress. saveGame and restore
 * write and read the same fields in the same order, so a field added to one must go in the same
 * place in the other. Each non-private method catches its own exceptions: load and commit drop the
 * failure, saveGame shows a notice, and restore answers false.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The phone's record store: "buy" keeps the purchase flags and SMS counters across games,
 * "save" the game stored at a save point, which the title's Continue restores.
 */
final class Purchase {
    private GameStage game;

    Purchase(GameStage g) {
        game = g;
    }

    // New game: the purchases come back from the record store
    void load() {
        try {
            DataInputStream in = read("buy");
            in.read(game.core.states);
            // in.read fills at most each array's current length, so states and timers must already
            // have their stored sizes.
            in.read(game.core.timers);
            game.hitCount = in.readShort();
            // Runs only after hitCount is read, so the refresh sees the stored count.
            game.refreshRank(7, false);
        } catch (Exception e) {
        }
    }

    // the save point (ScriptRunner passes true once the player said yes): the scene, the player
    // and the stage's progress
    void saveGame(boolean confirm) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PlayerState p = game.player;
            // The scene goes first because restore needs it for the final warp, after everything
            // else is read.
            out.writeByte(game.mode);
            p.writeState(out);
            out.writeInt(p.gold);
            out.writeInt(p.experience[0]);
            out.writeInt(p.experience[1]);
            out.writeShort(p.progress);
            out.writeShort(p.statPoints);
            out.writeShort(p.difficulty);
            out.writeShort(p.bagUsed);
            out.write(p.equippedSkills);
            out.write(p.knownItems);
            for (int i = 0; i < p.itemSlots.length; i++) {
                out.write(p.itemSlots[i]);
            }
            for (int i = 0; i < p.itemCounts.length; i++) {
                out.write(p.itemCounts[i]);
            }
            // The count goes before the entries because restore reads it to know how many entries
            // follow. restore reads each entry into a 9-byte array, so every inventory entry must
            // be 9 bytes long.
            out.writeShort(p.inventory.size());
            for (int i = 0; i < p.inventory.size(); i++) {
                out.write((byte[]) p.inventory.elementAt(i));
            }
            for (int i = 0; i < game.progressFlags.length; i++) {
                if (game.progressFlags[i] == null) {
                    // A missing flag array is stored as length -1, which restore turns back into
                    // null. Length 0 comes back as an empty array.
                    out.writeShort(-1);
                } else {
                    out.writeShort(game.progressFlags[i].length);
                    out.write(game.progressFlags[i]);
                }
            }
            for (int i = 0; i < game.chapterStates.length; i++) {
                out.write(game.chapterStates[i]);
            }
            for (int i = 0; i < game.ranks.length; i++) {
                out.write(game.ranks[i]);
            }
            out.write(game.bestRanks);
            out.writeShort(game.monsterKills);
            out.writeShort(game.dragonKills);
            out.writeShort(game.bossKills);
            out.writeShort(game.guardKills);
            out.writeShort(game.potionUses);
            write("save", bytes);
        } catch (Exception e) {
            // Any failure while writing, including opening the store, ends up here. Nothing is
            // half-written to the store, because write runs only after the whole buffer is built.
            MessageBox.getInstance(game).show("保存失败", null, 2);
        }
    }

    // after each purchase
    void commit() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(game.core.states);
            out.write(game.core.timers);
            out.writeShort(game.hitCount);
            write("buy", bytes);
        } catch (Exception e) {
        }
    }

    // Continue, after New game set the stage up: false when there is no saved game
    boolean restore() {
        try {
            DataInputStream in = read("save");
            PlayerState p = game.player;
            int scene = in.readByte();
            p.readState(in);
            p.gold = in.readInt();
            p.experience[0] = in.readInt();
            p.experience[1] = in.readInt();
            p.progress = in.readShort();
            p.statPoints = in.readShort();
            p.difficulty = in.readShort();
            p.bagUsed = in.readShort();
            // The player's arrays must already have their saved sizes, which the New game setup
            // before Continue provides.
            in.read(p.equippedSkills);
            in.read(p.knownItems);
            for (int i = 0; i < p.itemSlots.length; i++) {
                in.read(p.itemSlots[i]);
            }
            for (int i = 0; i < p.itemCounts.length; i++) {
                in.read(p.itemCounts[i]);
            }
            // Clears the bag first so the restored entries replace the current ones instead of
            // adding to them. A stored count of 0 leaves it empty.
            p.inventory.removeAllElements();
            for (int i = in.readShort(); i > 0; i--) {
                byte[] entry = new byte[9];
                in.read(entry);
                p.inventory.addElement(entry);
            }
            for (int i = 0; i < game.progressFlags.length; i++) {
                int n = in.readShort();
                // For example, n = -1 gives null, n = 0 gives an empty array with nothing to read,
                // and n = 3 reads three bytes.
                game.progressFlags[i] = n < 0 ? null : new byte[n];
                if (n > 0) {
                    in.read(game.progressFlags[i]);
                }
            }
            for (int i = 0; i < game.chapterStates.length; i++) {
                in.read(game.chapterStates[i]);
            }
            for (int i = 0; i < game.ranks.length; i++) {
                in.read(game.ranks[i]);
            }
            in.read(game.bestRanks);
            game.monsterKills = in.readShort();
            game.dragonKills = in.readShort();
            game.bossKills = in.readShort();
            game.guardKills = in.readShort();
            game.potionUses = in.readShort();
            // Runs last so the warp sees the fully restored player, at position state[0], state[1]
            // and state[9].
            game.menu.warpTo(scene, p.state[0], p.state[1], p.state[9]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void write(String name, ByteArrayOutputStream bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] data = bytes.toByteArray();
        // A new store gets its first record as id 1. Later writes overwrite that record, so each
        // store holds one record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static DataInputStream read(String name) throws Exception {
        // false means a missing store is not created and openRecordStore throws. That is how
        // restore learns there is no saved game.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        // getRecord returns its own byte array, so closing the store before parsing is fine.
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
