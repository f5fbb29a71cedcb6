package jdev;

import java.lang.reflect.Field;
import java.util.Random;

/** Test helper for the combat tests: a new game with a fixed dice, the hero placed, units found, dialogs answered. */
final class Arena {
    /** New game into scene 10, where every dice roll gives roll. */
    static GameStage play(int roll) throws Exception {
        GameStage stage = Phone.newGame(Phone.core());
        // rng is private, so it is swapped in by reflection.
        Field rng = GameStage.class.getDeclaredField("rng");
        rng.setAccessible(true);
        final int value = roll;
        // Only nextInt() is fixed; Random's bounded nextInt(int) goes through next(), so it still
        // varies.
        rng.set(stage, new Random() {
            public int nextInt() {
                return value;
            }
        });
        return stage;
    }

    /** Warps as a script does and runs the frames until play resumes. */
    static void warp(GameStage stage, int scene, int col, int row) {
        stage.menu.warpTo(scene, col, row, 0);
        // At most 10 frames; the loop stops silently if state 4 never comes.
        for (int i = 0; i < 10 && stage.statValue(0, 0, false) != 4; i++) {
            stage.update(0);
        }
    }

    /** Puts the hero on a tile facing dir (0 down, 1 right, 2 up, 3 left), as script op 13 mode 0 does. */
    static void place(GameStage stage, int col, int row, int dir) {
        stage.combat.handleEvent(1, 0, (byte) col, (byte) row);
        stage.player.setAction(dir, dir, 0);
    }

    /** The first unit with animations of the given kind. */
    static Unit unit(GameStage stage, int kind) {
        for (int i = 0; i < stage.entities.size(); i++) {
            Unit u = (Unit) stage.entities.elementAt(i);
            // The kind is bits 4 to 9 of typeCode: 0x105 gives 16, the wolf.
            if (u.animations != null && (u.typeCode >> 4 & 63) == kind) {
                return u;
            }
        }
        return null;
    }

    /** The hero, placed above the wolf of scene 10, strikes until it is gone; the wolf it was. */
    static Unit killWolf(final GameStage stage) {
        final Unit wolf = unit(stage, 16);
        // One row above the wolf, facing down toward it.
        place(stage, wolf.state[0], wolf.state[1] - 1, 0);
        // Strikes on every fourth frame, for at most 200 frames. A negative state[7] is taken as
        // the wolf being gone.
        if (until(stage, -5, 4, 200, () -> wolf.state[7] < 0) < 0) {
            throw new AssertionError("the wolf still stands");
        }
        return wolf;
    }

    /** Frames with the key pressed every few frames, until the test holds. */
    static int until(GameStage stage, int key, int every, int max, Check check) {
        for (int f = 0; f < max; f++) {
            // Tested before each frame: 0 when it already holds, -1 after max frames.
            if (check.holds()) {
                return f;
            }
            stage.update(f % every == 0 ? key : 0);
        }
        return -1;
    }

    interface Check {
        boolean holds();
    }

    /** The projectiles flying or bursting now. */
    static int projectiles(GameStage stage) {
        int n = 0;
        for (int i = 0; i < stage.combat.pending.size(); i++) {
            // A negative state[3] is a projectile that has ended.
            if (((Projectile) stage.combat.pending.elementAt(i)).state[3] >= 0) {
                n++;
            }
        }
        return n;
    }
}
