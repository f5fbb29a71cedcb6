/*
 * Represents one entity on the stage map: its tile and screen position, its animation state, its
 * stats and skills, and its combat timers, held mostly in fixed-index arrays. A GameStage
 * constructs it, initialize sizes those arrays (a full set for units with health and skills, a
 * small one otherwise), spawn places it on a tile, and loadFromTemplate fills its stats from
 * game.core.unitTable. Each frame, tryAct with a negative command steps the animation through
 * loadFrameData and then runs the branch for the action code in state[10]. Every change of action
 * goes through setAction, which maps the action and facing to an animation row in state[7]. Attack
 * branches call strikeInArea, which computes damage for each target inside the hit box, subtracts
 * it from the target's health and queues a damage popup; readState and writeState save and restore
 * the same fields in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
  /**
   * Script that tryAct passes to game.menu.execute when the unit has no script index of its own
   * (state[8] not positive); the values are used as they stand.
   */
  private static int[] keys = {273678753, 689963808, -1991245422};
  /**
   * hp[0] is current health and hp[1] is maximum health; only initialize(true) and readState
   * allocate it, so small units have none.
   */
  protected int[] hp;
  /**
   * Fixed slots: screen position in [0] and [1], a reset countdown in [2], a copy of [6] in [4],
   * stats in [5] to [9], damage range in [10] and [11], defence percent in [12], the last damage
   * taken in [13], experience reward in [14], charge in [20], weapon attack in [21] and a saved
   * position in [22] and [23]; full units get 24 slots and small ones get 3.
   */
  protected short[] attributes;
  /**
   * Byte state by slot: tile in [0] and [1], home tile in [2] and [3], level in [5], frame in [6],
   * animation row in [7] (negative means not drawn), script in [8], direction in [9], action in
   * [10], facing in [11], combo step in [12], frame delay and step size in [21] and [22] with
   * their base values in [31] and [32]. Full units get 49 slots and others 14, which is why code
   * tests state.length > 14 before using higher slots.
   */
  protected byte[] state;

  /**
   * Repeats of action 17 so far; tryAct keeps restarting that action until this reaches 3.
   */
  private byte strikeCount = 0;
  /**
   * Set on this unit by an attacker's strikeInArea and consumed once in action 8: 1 shoves the
   * unit 10 pixels five times, 2 shoves it 8 pixels five times and also sets skillReady.
   */
  private byte pendingEffect = 0;
  /**
   * Direction for the pendingEffect shove, taken from the attacker's animation row minus a base
   * row.
   */
  private byte effectParam = 0;
  /**
   * Set by a skill-23 hit or a type-2 shove; while another unit runs action 23 it queues a
   * skill-25 effect at each unit with this flag and then clears it.
   */
  private boolean skillReady = false;
  /**
   * Set when a skill-15, 16 or 23 hit lands. While it is set, strikeInArea skips a target whose
   * state[41] already equals this unit's state[13], and action 16 of the player chains into action
   * 17; setAction clears it on full units.
   */
  private boolean skillFlag = false;
  protected boolean active = false;
  /**
   * Counter stepped by tryAct modulo 126 and compared with the frame delay; it returns to 0 each
   * time the animation advances.
   */
  private byte tick;

  protected GameStage game;
  /**
   * Same object as game.menu; walking, idle, attack and hit branches report to it through
   * updateAi.
   */
  private ScriptRunner aiController;
  /**
   * Same object as game.combat; used to queue skill effects, spawn markers and send notices.
   */
  private ActionController effects;

  /**
   * Last result of updateInRange; only a change sets bit 2 of game.dirtyFlags.
   */
  protected boolean inRange;
  /**
   * Animation rows indexed by state[7], each a list of frame ids; null means the unit has no
   * sprite, which changes range, visibility and walking.
   */
  protected short[][] animations;
  /**
   * Extra frame list drawn by drawOverlay; when it is longer than the current row it sets the
   * frame count used for stepping.
   */
  protected short[] overlay;
  /**
   * Packed type: bits 0 to 3 the default frame delay, bits 4 to 9 the type read everywhere as
   * typeCode >> 4 & 63, and the byte at bits 16 to 23 and the top byte both passed to
   * game.resolveCollision.
   */
  protected int typeCode;
  /**
   * One six-byte row per skill: [0] passive flag, [1] level, [2] and [4] the level-scaled value,
   * [3] the effect id passed to queueEntry and [5] the growth percent; loadFromTemplate and
   * fillSkill fill it.
   */
  protected byte[][] skillTable;
  /**
   * One row per template bonus: [0] the bonus value, then stat id and amount pairs taken from
   * game.core.bonusDefs.
   */
  protected byte[][] bonusTable;
  /**
   * Row of game.core.unitTable this unit was loaded from; strikeInArea reads column 0 of it for
   * the target bar name.
   */
  protected short templateId;
  protected Vector hitQueue;
  /**
   * Damage numbers to draw, each {amount, remaining count, scale}; tryAct counts [1] down and
   * removes entries that reach zero.
   */
  protected Vector popups;
  protected byte[] buffer;
  /**
   * Queue of byte {tileX, tileY} targets that the walk action follows before it falls back to the
   * AI target tile in state[27] and state[28].
   */
  protected Vector waypoints;
  /**
   * Multiplier on the frame delay, read from the current frame's data by loadFrameData mode 0;
   * setAction resets it to 1.
   */
  private byte frameStep;

  /**
   * Strike rectangle relative to the unit, refilled by loadFrameData mode 1 and zeroed on every
   * call to it.
   */
  private byte[] hitBox;
  /**
   * Body rectangle relative to the unit, loaded in spawn through loadFrameData mode 2; isInRange
   * tests against it.
   */
  protected byte[] attackRange;
  /**
   * Height of the first frame's bounds; popups, overlays and cast effects are raised by it to the
   * top of the sprite.
   */
  protected short heightOffset;
  protected short width;

  /**
   * Fourteen effect values: entries 0 to 7 are summed from equipped item effect bits (crit bonus
   * in [0], block chance in [1], proc chances in [2], [3] and [6], health drain in [4]); entries 8
   * to 13 are countdowns that tryAct decrements every other frame and drawBody shows as sprites.
   */
  protected byte[] effectTimers;

  /**
   * Base percent chance of a double-damage hit, from unitTable column 24.
   */
  protected byte critChance;
  /**
   * Set when an animation ends: after a loop for idle, attack, hit and death, or on the last frame
   * when game.playOnce holds.
   */
  protected boolean finished;
  /**
   * While set and game.skipAllowed holds, a walking AI unit has game.hud follow it.
   */
  protected boolean cameraFollow;
  protected boolean hidden;
  /**
   * Id given to spawn; stays -1 for units spawned without frames.
   */
  protected int idIndex;

  /**
   * True when the unit has the full-size arrays; writeState writes it first so readState can call
   * initialize with the right size before reading.
   */
  private boolean isMonster;

  /**
   * Creates a new Unit.
   *
   * @param stage the owning game stage
   */
  public Unit(GameStage stage) {
    game = stage;
    aiController = stage.menu;
    effects = stage.combat;
    waypoints = new Vector();
    // Both rectangles are allocated once here and refilled in place by loadFrameData.
    hitBox = new byte[4];
    attackRange = new byte[4];
    frameStep = 1;
  }

  /**
   * Initializes the unit's arrays.
   *
   * @param full whether to perform a full initialization.
   */
  final void initialize( boolean full ) {
    // The full form adds health, a 26-skill table, 24 attribute slots, 49 state slots, the hit and
    // popup queues and effect timers; code that touches hp, popups or effectTimers needs it.
    if (full) {
      hp = new int[2];
      skillTable = new byte[26][6];
      attributes = new short[24];
      state = new byte[49];
      hitQueue = new Vector();
      popups = new Vector();
      effectTimers = new byte[14];
    }
    else {
      attributes = new short[3];
      state = new byte[14];
    }
    // A negative animation row keeps the unit undrawn and inactive until spawn or setAction picks
    // a row.
    state[7] = -1;
  }

  /**
   * Checks if the unit is currently inactive based on its state.
   *
   * @param checkType whether types 40 and above also count as inactive.
   * @return true if inactive, false otherwise.
   */
  final boolean isInactive(boolean checkType) {
    // Inactive means no animation row, action 5 (entered once health reaches zero), or, when
    // checkType is true, a type of 40 or more; strikeInArea passes true so such types are never
    // struck.
    if (state[7] < 0) {
      return true;
    }
    if (state[10] == 5) {
      return true;
    }
    int type;
    if (checkType && (type = typeCode >> 4 & 63) >= 40) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether the unit's bounds intersect with the given rectangle.
   *
   * @param rect the rectangle bounds to check against.
   * @return true if within range, false otherwise.
   */
  final boolean isInRange( short[] rect ) {
    // Offsets of the body rectangle loaded in spawn.
    int left = attackRange[0];
    int top = attackRange[1];
    int right = attackRange[2];
    int bottom = attackRange[3];
    // Units without animations use a box of half the map cell size in mapParams[10] and [11] plus
    // 2 on each side; a value of 32 gives -18 to 18.
    if (animations == null) {
      left = -((game.mapParams[10] >> 1) + 2);
      top = -((game.mapParams[11] >> 1) + 2);
      right = (game.mapParams[10] >> 1) + 2;
      bottom = (game.mapParams[11] >> 1) + 2;
    }
    else if (isInactive(false)) {
      return false;
    }
    // The offsets are added to the point game.screenToMap returns for the unit's screen position,
    // then cut to short before the intersection test.
    short[] screen = game.screenToMap(attributes[0], attributes[1], null, false);
    return GameUtil.intersects(rect,
                                       new short[] {(short) (screen[0] + left),
                                                    (short) (screen[1] + top),
                                                    (short) (screen[0] + right),
                                                    (short) (screen[1] +
                                                         bottom)});
  }

  /**
   * Sets the unit's current animation and action.
   *
   * @param direction the direction.
   * @param facing the facing.
   * @param action the action code.
   */
  final void setAction(int direction, int facing, int action) {
    // Direction, action and facing are stored even when no animation row can be chosen.
    state[9] = (byte) direction;
    state[10] = (byte) action;
    state[11] = (byte) facing;

    // Only full units have slot 41, the state[13] of the last attacker, which strikeInArea
    // compares while skillFlag is set.
    if (state.length > 14) {
      state[41] = -1;
      skillFlag = false;
    }
    frameStep = 1;
    // Units without animations stay undrawn whatever the action.
    if (animations == null) {
      state[7] = -1;
      return;
    }
    // Each action picks a row as a base plus facing, rows coming in blocks of four; many actions
    // use another base when state[13] is 1, and some use a fixed row. For example action 1 with
    // facing 2 gives 2 + (1 << 2) = 6, and action 3 with combo step 1, facing 3 and state[13] not
    // 1 gives 3 + 12 + 4 = 19. Most cases restart the frame at 0.
    switch (state[10]) {
      // Idle and action 7 also clear the combo step.
      case 0:
      case 7:
        state[12] = 0;
        state[6] = 0;
        state[7] = (byte) facing;
        return;
      case 1:
        state[6] = 0;
        state[7] = (byte) (facing + (state[10] << 2));
        return;
      case 2:
        state[6] = 0;
        state[7] = (byte) (facing + 60);
        return;
      case 3:
        state[6] = 0;
        // For state[13] 1 this sets game.player.stepPending, which the action-3 branch of tryAct
        // reads when the attack loops to choose between another attack and idle.
        if (state[13] == 1) {
          game.player.stepPending = true;
          state[7] = (byte) (facing + 16 + (state[12] << 2));
          return;
        }
        state[7] = (byte) (facing + 12 + (state[12] << 2));
        return;
      case 5:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 12);
          return;
        }
        state[7] = (byte) (facing + 8);
        return;
      case 6:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 16);
          return;
        }
        state[7] = (byte) (facing + 20);
        return;
      case 8:
        state[6] = 0;
        state[7] = (byte) (facing + 8);
        return;
      case 9:
        state[6] = 0;
        state[7] = (byte) (facing + 12);
        return;
      case 10:
        state[6] = 0;
        state[7] = (byte) (facing + 101);
        return;
      // Actions 11, 12, 29 and 70 keep the current frame index instead of restarting.
      case 11:
        state[7] = (byte) (facing + 40);
        return;
      case 12:
        state[7] = (byte) (facing + 36);
        return;
      case 15:
        state[6] = 0;
        state[7] = (byte) (facing + 48);
        return;
      case 16:
        state[6] = 0;
        state[7] = (byte) (facing + 52);
        return;
      case 17:
        state[6] = 0;
        state[7] = (byte) (facing + 56);
        return;
      case 18:
        state[6] = 0;
        state[7] = (byte) (facing + 64);
        return;
      case 19:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 68);
          return;
        }
        state[7] = (byte) (facing + 16);
        return;
      case 20:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 72);
          return;
        }
        state[7] = (byte) (facing + 20);
        return;
      case 21:
      case 23:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 76);
          return;
        }
        state[7] = (byte) (facing + 24);
        return;
      case 22:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 80);
          return;
        }
        state[7] = (byte) (facing + 24);
        return;
      case 24:
      case 69:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 92);
          return;
        }
        state[7] = (byte) (facing + 32);
        return;
      case 25:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 84);
          return;
        }
        state[7] = (byte) (facing + 28);
        return;
      case 26:
        state[6] = 0;
        state[7] = (byte) (facing + 88);
        return;
      case 27:
        state[6] = 0;
        state[7] = 100;
        return;
      case 28:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 44);
          return;
        }
        state[7] = (byte) (facing + 20);
        return;
      case 29:
        state[7] = (byte) (facing + 32);
        return;
      case 30:
        state[6] = 0;
        if (state[13] == 1) {
          state[7] = (byte) (facing + 36);
          return;
        }
        state[7] = (byte) (facing + 16);
        return;
      case 31:
        state[6] = 0;
        state[7] = (byte) (facing + 96);
        return;
      case 34:
        state[6] = 0;
        state[7] = 12;
        return;
      case 35:
        state[6] = 0;
        state[7] = 13;
        return;
      case 36:
        state[6] = 0;
        state[7] = 14;
        return;
      case 37:
        state[6] = 0;
        state[7] = 15;
        return;
      case 38:
        state[6] = 0;
        state[7] = 16;
        return;
      case 45:
        state[6] = 0;
        state[7] = (byte) (facing + 24);
        return;
      case 46:
        state[6] = 0;
        state[7] = (byte) (facing + 16);
        return;
      case 47:
        state[6] = 0;
        state[7] = 13;
        return;
      case 48:
        state[6] = 0;
        state[7] = 14;
        return;
      case 49:
        state[6] = 0;
        state[7] = 15;
        return;
      case 50:
      case 53:
        state[6] = 0;
        state[7] = 16;
        return;
      case 51:
        state[6] = 0;
        state[7] = 17;
        return;
      case 55:
        state[6] = 0;
        state[7] = (byte) (facing + 16);
        return;
      case 57:
        state[6] = 0;
        state[7] = (byte) (facing + 102);
        return;
      case 58:
        state[6] = 0;
        state[7] = (byte) (facing + 20);
        return;
      case 61:
        state[6] = 0;
        state[7] = 12;
        return;
      case 62:
        state[6] = 0;
        state[7] = 16;
        return;
      case 63:
        state[6] = 0;
        state[7] = (byte) (facing + 12);
        return;
      case 65:
        state[6] = 0;
        state[7] = (byte) (facing + 12);
        return;
      case 67:
        state[6] = 0;
        state[7] = (byte) (facing + 20);
        return;
      case 70:
        state[7] = (byte) (facing + 28);
        return;
      case 71:
        state[6] = 0;
        state[7] = 28;
        return;
      case 73:
        state[6] = 0;
        state[7] = (byte) (facing + 16);
        return;
      case 74:
        state[6] = 0;
        state[7] = 24;
        return;
      case 75:
        state[6] = 0;
        state[7] = (byte) (facing + 16);
        return;
    }
    // Any action without a case starts the facing row from frame 0 and clears the combo step, as
    // idle does.
    state[12] = 0;
    state[6] = 0;
    state[7] = (byte) facing;
  }

  /**
   * Loads unit stats and attributes from a template, or applies a level-up.
   *
   * @param newLevel the level to set.
   * @param template the template row.
   * @param levelUp whether this is a level-up of an existing unit.
   */
  final void loadFromTemplate( int newLevel, int template, boolean levelUp ) {
    // Unanimated units and type 50 get no stats.
    if (animations == null || (typeCode >> 4 & 63) == 50) {
      return;
    }

    state[5] = (byte) newLevel;
    // A level-up above 99 only clamps the level. Otherwise it raises maximum health by 10, refills
    // health and attributes[4] from attributes[6], and gives the player 10 stat points.
    if (levelUp) {
      if (state[5] > 99) {
        state[5] = 99;
        return;
      }
      game.refreshRank(6, true);
      if (state[5] <= 99) {
        hp[1] += 10;
      }
      hp[0] = hp[1];
      attributes[4] = attributes[6];
      game.player.statPoints += 10;
      return;
    }
    // A level of 0 or less is taken from the player: the player's level plus game.randomInt(5)
    // minus 1, then clamped to 1..99. A player at level 10 with a roll of 3 gives 12.
    if (state[5] <= 0) {
      state[5] = game.player.state[5];
      state[5] += game.randomInt(5) - 1;
      if (state[5] < 1) {
        state[5] = 1;
      }
      // capped at 99
      else if (state[5] > 99) {
        state[5] = 99;
      }
    }
    templateId = (short) template;
    // Columns 10 to 12 go to slots 20 to 22; slots 21 and 22 are also copied to 31 and 32 so
    // effect timers and resetState can restore the frame delay and step size.
    state[20] = (byte) GameUtil.readCell(game.core.unitTable, template, 10, 0, null, false);
    state[21] = (byte) GameUtil.readCell(game.core.unitTable, template, 11, 0, null, false);
    state[31] = state[21];
    state[22] = (byte) GameUtil.readCell(game.core.unitTable, template, 12, 0, null, false);
    state[32] = state[22];
    state[30] = (byte) GameUtil.readCell(game.core.unitTable, template, 21, 0, null, false);
    // Columns 13 to 18 fill the six item slots state[14] to state[19].
    for (int slot = 0; slot < 6; ++slot) {
      state[slot + 14] = (byte) GameUtil.
          readCell(game.core.unitTable, template, slot + 13, 0, null, false);
    }
    // four decimal digits packed into one cell
    short packed = (short) GameUtil.readCell(game.core.unitTable, template, 1, 0, null, false);
    // Digits are taken from the most significant down: 1234 gives 1, 2, 3 and 4 in state[23] to
    // state[26] as packed loses each digit's share.
    int divisor = 1000;
    for (int digit = 0; digit < 4; ++digit) {
      state[digit + 23] = (byte) (packed / divisor);
      packed -= state[digit + 23] * divisor;
      divisor /= 10;
    }
    // The second digit also starts state[39], which strikeInArea moves from 1 to 2 on the first
    // hit.
    state[39] = state[24];
    // Column 20 has the form ids%values, each side split on '/'. Each id's bonusDefs row gives
    // '/'-separated stat ids and amounts, stored as the value followed by stat and amount pairs,
    // so a bonus with two stats takes 1 + 4 = 5 bytes.
    String[] cell = {""};
    GameUtil.readCell(game.core.unitTable, template, 20, 0, cell, false);
    if (!cell[0].equals("")) {
      cell = GameUtil.split(cell[0], '%');
      String[] bonusIds = GameUtil.split(cell[0], '/');
      String[] bonusValues = GameUtil.split(cell[1], '/');
      String[] stats = {""};
      String[] amounts = {""};
      bonusTable = new byte[bonusIds.length][];
      for (int bonus = 0; bonus < bonusIds.length; ++bonus) {
        GameUtil.
            readCell(game.core.bonusDefs, Integer.parseInt(bonusIds[bonus]), 0, 0, stats, false);
        GameUtil.
            readCell(game.core.bonusDefs, Integer.parseInt(bonusIds[bonus]), 1, 0, amounts, false);
        stats = GameUtil.split(stats[0], '/');
        amounts = GameUtil.split(amounts[0], '/');
        bonusTable[bonus] = new byte[1 + (stats.length << 1)];
        bonusTable[bonus][0] = (byte) Integer.parseInt(bonusValues[bonus]);
        for (int entry = 0; entry < stats.length; ++entry) {
          bonusTable[bonus][1 + (entry << 1)] = (byte) Integer.parseInt(stats[entry]);
          bonusTable[bonus][1 + (entry << 1) + 1] = (byte) Integer.parseInt(amounts[entry]);
        }
      }
    }
    cell[0] = "";

    // Column 22 lists skills the same way as ids%levels; each skill gets its level, its derived
    // values from fillSkill and a sendNotices call.
    GameUtil.readCell(game.core.unitTable, template, 22, 0, cell, false);
    if (!cell[0].equals("")) {
      String[] parts = GameUtil.split(cell[0], '%');
      String[] skillIds = GameUtil.split(parts[0], '/');
      String[] skillLevels = GameUtil.split(parts[1], '/');
      for (int entry = 0; entry < skillIds.length; ++entry) {
        byte skill = (byte) Integer.parseInt(skillIds[entry]);
        skillTable[skill][1] = (byte) Integer.parseInt(skillLevels[entry]);
        fillSkill(skill);
        effects.sendNotices((int) skill);
      }
    }
    // Column 23 equal to 1 makes the unit airborne, which decides whether strikeInArea target
    // modes 0 and 1 can hit it.
    byte flying;
    if ( (flying = (byte) GameUtil.readCell(game.core.unitTable, template, 23, 0, null, false)) ==
        1) {
      airborne = true;
    }
    // Columns 2 to 6: the first is maximum health and the rest fill attributes[6] to
    // attributes[9].
    for (int stat = 0; stat < 5; stat++) {
      if (stat == 0) {
        hp[1] = GameUtil.readCell(game.core.unitTable, template, stat + 2, 0, null, false);
      }
      else {
        attributes[stat + 5] = (short) GameUtil.
            readCell(game.core.unitTable, template, stat + 2, 0, null, false);
      }
    }
    // Column 7 is the minimum damage and column 9 the defence percent; units whose state[13] is
    // not 1 read their maximum damage from column 8 further down.
    attributes[10] = (short) GameUtil.readCell(game.core.unitTable, template, 7, 0, null, false);
    attributes[12] = (short) GameUtil.readCell(game.core.unitTable, template, 9, 0, null, false);
    // For state[13] 1 the equipment in state[14] to state[19] is applied instead: the player's
    // itemSlots rows are reset from it, then each item adds defence, attack, stat bonuses and
    // effect values.
    if (state[13] == 1) {
      for (int slot = 0; slot < game.player.itemSlots.length; ++slot) {
        game.player.itemSlots[slot][0] = game.player.state[slot + 14];
        game.player.itemSlots[slot][1] = 0;
        game.player.itemSlots[slot][2] = 1;
        // Item ids are 1-based, so the table row is id - 1.
        game.player.itemSlots[slot][3] =
            (byte) GameUtil.
            readCell(game.core.itemTable, game.player.state[slot + 14] -
                     1, 1, 0, null, false);
        game.player.itemSlots[slot][4] = 0;
        game.player.itemSlots[slot][5] = 0;
        game.player.itemSlots[slot][6] = 0;
        game.player.itemSlots[slot][7] = 0;
        game.player.itemSlots[slot][8] = 0;
        // Each equipped item is marked known; the bounds check skips ids outside knownItems.
        if (game.player.state[slot + 14] > 0 && game.player.state[slot + 14] - 1 < game.player.knownItems.length) {
          game.player.knownItems[game.player.state[slot + 14] -
                           1] = 1;
        }
      }
      // The set bonus needs state[15] to be non-empty and state[15] to state[18] to share the same
      // positive set id; it only serves as a flag that lets effect bits of slots 1 to 4 count.
      int setBonus = 0;
      if (state[15] != 0 && game.getSetId(state[15]) > 0 && game.getSetId(state[15]) == game.getSetId(state[16]) &&
          game.
          getSetId(state[15]) == game.getSetId(state[17]) &&
          game.
          getSetId(state[15]) == game.getSetId(state[18])) {
        setBonus = 25;
      }
      for (int slot = 0; slot < 6; slot++) {
        if (state[slot + 14] == 0) {
          continue;
        }
        byte statMask = (byte) GameUtil.
            readCell(game.core.itemTable, state[slot + 14] - 1, 2, 0, null, false);
        byte defense = (byte) GameUtil.
            readCell(game.core.itemTable, state[slot + 14] - 1, 7, 0, null, false);
        attributes[12] += defense;
        // Only slot 0 adds attack, from column 6, to attributes[21].
        if (slot == 0) {
          short attack = (short) GameUtil.
              readCell(game.core.itemTable, state[slot + 14] - 1, 6, 0, null, false);
          attributes[21] += attack;
        }
        // Each set bit n of statMask adds the next value column, starting at 3, to attributes[5 +
        // n], and bit 0 also raises maximum health. Mask 5 reads column 3 into attributes[5] and
        // hp[1], then column 4 into attributes[7].
        byte column = 0;
        if (statMask > 0) {
          for (int bit = 0; bit < 5; bit++) {
            if ( (statMask >> bit & 1) == 1) {
              byte value = (byte) GameUtil.
                  readCell(game.core.itemTable, state[slot + 14] - 1, column + 3, 0, null, false);
              attributes[bit + 5] += value;
              if (bit == 0) {
                hp[1] += value;
              }
              column++;
            }
          }
        }
        // Effect bits read values from column 9 onward in the same packed way and add them to
        // effectTimers[0] to [7]; only slots 0 and 5 count unless the set bonus is active.
        byte effectMask;
        if ( (effectMask = (byte) GameUtil.
              readCell(game.core.itemTable, state[slot + 14] - 1, 8, 0, null, false)) > 0 &&
            (slot == 0 || slot == 5 || setBonus > 0)) {
          byte effectColumn = 0;
          for (int bit = 0; bit < 8; bit++) {
            if ( (effectMask >> bit & 1) == 1) {
              byte value = (byte) GameUtil.
                  readCell(game.core.itemTable, state[slot + 14] - 1, effectColumn + 9, 0, null, false);
              effectTimers[bit] += value;
              effectColumn++;
            }
          }
        }
      }
    }
    else {
      attributes[11] = (short) GameUtil.
          readCell(game.core.unitTable, template, 8, 0, null, false);
    }
    // Column 19 is the experience given to the player when this unit dies.
    attributes[14] = (short) GameUtil.readCell(game.core.unitTable, template, 19, 0, null, false);
    critChance = (byte) GameUtil.readCell(game.core.unitTable, template, 24, 0, null, false);
    // The unit starts at full health and attributes[4], with no charge.
    hp[0] = hp[1];
    attributes[4] = attributes[6];
    attributes[20] = 0;
  }

  // the row of a skill at the level in skillTable[skill][1] (also the skills screen's)
  final void fillSkill(byte skill) {
    // Values [2] and [4] grow with the level: base + base * (level - 1) * growth / 2 / 100 in
    // integer steps. Base 20 at level 3 with growth 50 gives 20 + 2000 / 2 / 100 = 30.
    skillTable[skill][0] = ActionController.isPassive(skill);
    skillTable[skill][3] = (byte) GameUtil.
        readCell(game.core.skillDefs, skill, 1, 0, null, false);
    skillTable[skill][5] = (byte) GameUtil.
        readCell(game.core.skillDefs, skill, 8, 0, null, false);
    byte base =
        (byte) GameUtil.readCell(game.core.skillDefs, skill, 4, 0, null, false);
    skillTable[skill][4] = skillTable[skill][2] =
        (byte) (base + base * (skillTable[skill][1] - 1) * skillTable[skill][5] / 2 /
                100);
  }

  /**
   * Spawns the unit at a tile position.
   *
   * @param tileX tile x coordinate.
   * @param tileY tile y coordinate.
   * @param frames animation keyframes array.
   * @param code the packed type code.
   * @param scriptId the script index.
   * @param id the unit id.
   */
  final void spawn( int tileX, int tileY, short[][] frames, int code, int scriptId, int id ) {
    // Current and home tile start equal.
    state[0] = state[2] = (byte) tileX;
    state[1] = state[3] = (byte) tileY;
    // Full units clear their AI target tile and are flagged isMonster, which writeState saves.
    if (state.length > 14) {
      state[27] = -1;
      state[28] = -1;
      isMonster = true;
    }
    else {
      isMonster = false;
    }
    inRange = false;
    // The screen position in attributes[0] and [1] is derived from the tile by game.isoToScreen.
    game.isoToScreen(state[2], state[3], attributes);
    state[8] = (byte) scriptId;
    state[7] = -1;
    idIndex = -1;
    // Only units with frames get a type, an id, a body rectangle from frame 0 of row 0 and a size
    // from the first frame's bounds.
    if (frames != null) {
      typeCode = code;
      animations = frames;
      idIndex = id;
      loadFrameData(0, 0, 2);
      short[] bounds = new short[4];
      short[] first = animations[0];
      game.core.frameBounds(tileX, tileY, first[0], bounds, -1);
      width = (short) (bounds[2] - bounds[0]);
      heightOffset = (short) (bounds[3] - bounds[1]);
    }
    // A zero attributes[2] means no reset countdown is running.
    attributes[2] = 0;
    finished = false;
    cameraFollow = false;
    hidden = false;
  }

  /**
   * Retrieves the unit's y position or its draw order key.
   *
   * @param kind values below 2 return the y position.
   * @return the value.
   */
  final int drawOrder( int kind ) {
    // A kind of 2 or more sorts by tile as row * 100 + 100 - column, so tile (3, 5) gives 597 and
    // larger columns sort earlier within a row.
    if (kind < 2) {
      return attributes[1];
    }
    else {
      return state[1] * 100 + 100 - state[0];
    }
  }

  /**
   * Updates whether the unit is within the drawn viewport bounds.
   *
   * @param clip the bounds to check.
   * @return true if visible.
   */
  final boolean updateInRange( short[] clip ) {
    boolean visible;
    // Animated units without an animation row are never visible; unanimated units always go on to
    // the tile test.
    if (visible = state[7] >= 0 || animations == null) {
      if (animations == null) {
        // Without animations, test the tile position against the viewport's tile range:
        visible = state[0] >= game.viewport[2] - 1 &&
            state[0] < game.viewport[4] + 1 && state[1] >= game.viewport[3] - 1 &&
            state[1] < game.viewport[5] + 1;
      }
      else {
        // Checks for intersection:
        short[] bounds = new short[4];
        // The drawing point adds the viewport offset in viewport[6] and [7], and frameIndex picks
        // the current frame from state[6].
        int screenX = attributes[0] + game.viewport[6],
            screenY = attributes[1] + game.viewport[7], frame;
        short[] frames = animations[state[7]];
        frame = GameUtil.frameIndex(state[6], frames.length - 1);
        game.core.frameBounds(screenX, screenY, frames[frame], bounds, -1);
        visible = GameUtil.intersects(clip, bounds);
      }
    }
    // Only a change of visibility sets bit 2 of dirtyFlags.
    if (inRange != visible) {
      game.dirtyFlags |= 2;
      inRange = visible;
    }
    return visible;
  }

  /**
   * Draws the unit's animation frame and its status effects.
   *
   * @param g the graphics context.
   * @param clip the clip rectangle.
   */
  final void drawBody( Graphics g, short[] clip ) {
    // A negative row means nothing to draw, including the status overlays.
    if (state[7] < 0) {
      return;
    }
    int screenX = attributes[0] + game.viewport[6];
    int screenY = attributes[1] + game.viewport[7];
    // During action 5 only units with state[13] 1 keep drawing their body.
    if (state[10] != 5 || state[13] == 1) {
      // Types 4 and 5 set needsRedraw only while their drawSprite call runs.
      if ( (typeCode >> 4 & 63) == 4 || (typeCode >> 4 & 63) == 5) {
        game.needsRedraw = true;
      }
      game.core.drawSprite(g, animations[state[7]], screenX, screenY,
                      GameUtil.frameIndex(state[6],
                                                  animations[
                                                  state[7]].length - 1), -1, clip,
                      GameUtil.screenWidth, GameUtil.screenHeight);
      game.needsRedraw = false;
    }
    // The overlays below read slots and timers that only full units have.
    if (state.length > 14) {
      // state[43] counts down the hit flash that strikeInArea sets, 6 for critical and 5
      // otherwise; state[45] values 4 and 5 pick row 0 or 1 of set 1, and the frame shown is the
      // row length minus the counter.
      if (state[43] > 0) {
        int set = 0;
        int row = 0;
        if (state[45] == 4) {
          set = 1;
          row = 0;
        }
        else if (state[45] == 5) {
          set = 1;
          row = 1;
        }
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[0][set]][row], screenX,
                        screenY - 5,
                        game.core.frames[game.tileSetIds[0][set]][row].
                        length -
                        state[43], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
        // A set-1 flash at count 5 on any unit but the player sets the player's overlayTimer to
        // 10.
        if (set == 1 && this != game.player && state[43] == 5) {
          game.player.overlayTimer = 10;
        }
      }
      // A popup whose scale entry is 20 is a critical and uses critFont; the remaining count in
      // popup[1] is passed as 8 - popup[1] or 12 - popup[1], so that argument grows as the popup
      // ages.
      if (popups != null) {
        for (int index = 0; index < popups.size(); index++) {
          short[] popup;
          if ( (popup = (short[]) popups.elementAt(index))[2] == 20) {
            game.core.drawText(g, game.core.critFont, screenX, screenY - heightOffset, 8 - popup[1],
                          String.
                          valueOf(popup[0]), clip);
          }
          else {
            // Types 30 to 32 draw normal damage at the unit's base rather than above its height.
            if ( (typeCode >> 4 & 63) >= 30 && (typeCode >> 4 & 63) <= 32) {
              game.core.drawText(g, game.core.damageFont, screenX, screenY, 12 - popup[1],
                            String.
                            valueOf(popup[0]), clip);
            }
            else {
              game.core.drawText(g, game.core.damageFont, screenX, screenY - heightOffset, 12 - popup[1],
                            String.
                            valueOf(popup[0]), clip);
            }
          }
        }
      }
      // state[46] is the death marker countdown started at 4 when health reaches zero; the sprite
      // comes from the first tile set in tileSetIds[1] of type 27, or index 0 if none matches, and
      // is not drawn for state[13] 1.
      if (state[46] > 0) {
        int found = 0;
        for (int index = 0; index < game.tileSetIds[1].length; index++) {
          short tileSet = game.tileSetIds[1][index];
          if ( (game.core.attributes[tileSet] >> 4 & 63) == 27) {
            found = index;
            break;
          }
        }
        if (state[13] != 1) {
          game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX,
                          screenY,
                          4 - state[46], -1, clip,
                          GameUtil.screenWidth, GameUtil.screenHeight);
        }
      }
      if (state[47] > 0) {
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[0][1]][1], screenX, screenY,
                        17 - state[47], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
      }
      // Effect timers 9, 11, 12 and 13 each show a sprite from the first tile set of type 54, 59,
      // 60 or 61, animated by game.packedCounters[0].
      if (effectTimers != null && effectTimers[9] > 0) {
        int found = 0;
        for (int index = 0; index < game.tileSetIds[1].length; index++) {
          short tileSet = game.tileSetIds[1][index];
          if ( (game.core.attributes[tileSet] >> 4 & 63) == 54) {
            found = index;
            break;
          }
        }
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX,
                        screenY - heightOffset,
                        game.packedCounters[0], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
      }
      if (effectTimers != null && effectTimers[11] > 0) {
        int found = 0;
        for (int index = 0; index < game.tileSetIds[1].length; index++) {
          short tileSet = game.tileSetIds[1][index];
          if ( (game.core.attributes[tileSet] >> 4 & 63) == 59) {
            found = index;
            break;
          }
        }
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX, screenY,
                        game.packedCounters[0], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
      }
      if (effectTimers != null && effectTimers[12] > 0) {
        int found = 0;
        for (int index = 0; index < game.tileSetIds[1].length; index++) {
          short tileSet = game.tileSetIds[1][index];
          if ( (game.core.attributes[tileSet] >> 4 & 63) == 60) {
            found = index;
            break;
          }
        }
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX,
                        screenY - heightOffset,
                        game.packedCounters[0], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
      }
      if (effectTimers != null && effectTimers[13] > 0) {
        int found = 0;
        for (int index = 0; index < game.tileSetIds[1].length; index++) {
          short tileSet = game.tileSetIds[1][index];
          if ( (game.core.attributes[tileSet] >> 4 & 63) == 61) {
            found = index;
            break;
          }
        }
        game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX, screenY,
                        game.packedCounters[0], -1, clip,
                        GameUtil.screenWidth, GameUtil.screenHeight);
        return;
      }
    }
  }

  /**
   * Draws the unit's overlay animation.
   *
   * @param g graphics context.
   * @param clip clip bounds.
   */
  final void drawOverlay( Graphics g, short[] clip ) {
    if (overlay == null) {
      return;
    }
    // Placed above the unit by heightOffset, lowered by half a tile height, and stepped by the
    // body's frame counter.
    game.core.drawSprite(g, overlay,
                    attributes[0] + game.viewport[6],
                    attributes[1] + game.viewport[7] -
                    heightOffset + game.tileSize[1] / 2,
                    GameUtil.frameIndex(state[6],
                                                overlay.length - 1), -1, clip,
                    GameUtil.screenWidth, GameUtil.screenHeight);
  }

  /**
   * Draws the unit's casting sequence.
   *
   * @param g graphics context.
   */
  final void drawCast( Graphics g ) {
    // castFrame is a 1-based row in the tile set of type 52, and 0 means no cast. subFrame
    // advances once per draw; at the row's end a non-looping cast clears castFrame and a looping
    // one starts again at 0.
    if (castFrame > 0) {
      int found = 0;
      for (int index = 0; index < game.tileSetIds[1].length; index++) {
        short tileSet = game.tileSetIds[1][index];
        if ( (game.core.attributes[tileSet] >> 4 & 63) == 52) {
          found = index;
          break;
        }
      }
      game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][castFrame -
                      1], attributes[0] +
                      game.viewport[6],
                      attributes[1] + game.viewport[7] - heightOffset,
                      subFrame, -1, null,
                      GameUtil.screenWidth, GameUtil.screenHeight);
      ++subFrame;
      if ( !looping &&
          subFrame >
          game.core.frames[game.tileSetIds[1][found]][castFrame - 1].length -
          1) {
        subFrame = 0;
        castFrame = 0;
      }
      else if (looping &&
               subFrame >
               game.core.frames[game.tileSetIds[1][found]][castFrame - 1].length -
               1) {
        subFrame = 0;
      }
    }
  }

  /**
   * Draws the player's active aura overlay.
   *
   * @param g graphics context.
   */
  final void drawAura( Graphics g ) {
    // Drawn only for state[13] 1 with a positive itemSlots[0][4], and only in actions 0, 1, 2, 8,
    // 11 or 12.
    if (game.player.itemSlots[0][4] <= 0 || state[13] != 1 ||
          (state[10] != 0 && state[10] != 1 &&
           state[10] != 8 &&
           state[10] != 11 && state[10] != 12)) {
      return;
    }
    int auraLevel;
    // The level cycles 1, 2, 3 with itemSlots[0][4], with a zero remainder mapped to 3: 4 gives 1
    // and 6 gives 3. The tile set chosen is the one of type 54 + level.
    if ( (auraLevel = game.player.itemSlots[0][4] % 3) == 0) {
      auraLevel = 3;
    }
    int found = 0;
    for (int index = 0; index < game.tileSetIds[1].length; index++) {
      short tileSet = game.tileSetIds[1][index];
      if ( (game.core.attributes[tileSet] >> 4 & 63) == auraLevel + 55 - 1) {
        found = index;
        break;
      }
    }
    // Rows come in blocks of four directions; the action picks the block and state[9] the row
    // within it, so action 8 with direction 3 uses row 3 + 2 * 4 = 11. Walking uses block 1, or
    // block 6 while mounted.
    int row = 0;
    switch (state[10]) {
      case 0:
        row = 0;
        break;
      case 1:
        if (!game.player.mounted) {
          row = 1;
        }
        else {
          row = 6;
        }
        break;
      case 2:
        row = 4;
        break;
      case 8:
        row = 2;
        break;
      case 12:
        row = 5;
        break;
      case 11:
        row = 6;
        break;
    }
    // The aura is drawn at the player's position, whichever unit calls this.
    game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][state[9] + row * 4],
                    game.player.
                    attributes[0] + game.viewport[6],
                    game.player.attributes[1] +
                    game.viewport[7],
                    game.packedCounters[0] / 2, -1, null,
                    GameUtil.screenWidth, GameUtil.screenHeight);
    return;
  }

  /**
   * Each call moves the projectile a third of the remaining distance on each axis, so it slows
   * near the target: from 0 toward 90 it goes to 30, 50, 63 and so on. Once both axes are within 3
   * pixels it shakes the hud, sets skill 25, queues that effect at the target and stops moving.
   */
  private void stepMove() {
    if (moving) {
      int diffX = targetX - stepX;
      int diffY = targetY - stepY;
      stepX += diffX / 3;
      stepY += diffY / 3;
      if (Math.abs(targetX - stepX) < 3 &&
          Math.abs(targetY - stepY) < 3) {
        game.hud.shakeAxes = 1;
        game.hud.shakeTime = 15;
        state[44] = 25;
        game.combat.queueEntry(targetX, targetY, 0, skillTable[state[44]][3],
                               state[44], this);
        stepX = -1;
        stepY = -1;
        moving = false;
      }
    }
  }

  /**
   * Draws the moving projectile marker while active.
   *
   * @param g graphics context
   */
  final void drawMoveTarget(Graphics g) {
    // The marker is the first frame list of the tile set of type 24, drawn at the projectile point
    // stepMove updates.
    if (moving) {
      int found = 0;
      for (int index = 0; index < game.tileSetIds[1].length; index++) {
        short tileSet = game.tileSetIds[1][index];
        if ( (game.core.attributes[tileSet] >> 4 &
              63) == 24) {
          found = index;
          break;
        }
      }
      int screenX = stepX + game.viewport[6];
      int screenY = stepY + game.viewport[7];
      game.core.drawSprite(g, game.core.frames[game.tileSetIds[1][found]][0], screenX, screenY,
                      game.packedCounters[0] / 2,
                      -1, game.viewBounds,
                      GameUtil.screenWidth, GameUtil.screenHeight);
    }
  }

  /**
   * Per-frame hook for subclasses; does nothing here.
   *
   * @param param the value passed to tryAct.
   * @param stepped whether the animation advanced this frame.
   */
  void onAction(int param, boolean stepped){}

  /**
   * Hook for subclasses; always false here.
   *
   * @param type the unit type.
   * @return true to stop the update.
   */
  boolean canAct(int type) { return false; }

  /** Runs the unit's script, stops its animation and, in mode 2, flags units of the same type. */
  void update() {
    // A unit with a script runs it with command 2 before it is hidden.
    if (state[8] > 0) {
      ScriptRunner menu = game.menu;
      int[] script = game.rewardTable[state[8]];
      menu.execute(script, 2, game.cellValue(-1, state[8], 0, false),
                    game.cellValue(-1, 0, 0, false),
                    game.messages[state[8]], this);
    }
    // Going idle and then forcing the row to -1 leaves the unit undrawn and inactive.
    setAction(this.state[9], this.state[11], 0);
    state[7] = -1;
    int type = typeCode >> 4 & 63;
    // In mode 2, when a unit of type 3, 17 or 19 goes through here, every unit of that type gets
    // readyFlag, which resetState checks before it moves types 14 and 15, 4 or 5 back to their
    // start.
    if (game.mode == 2 &&
        (type == 3 ||
         type == 17 || type == 19)) {
      for (int index = 0; index < game.entities.size(); index++) {
        Unit other;
        if ( ( (other = (Unit) game.entities.elementAt(index)).typeCode >> 4 & 63) ==
            type) {
          other.readyFlag = true;
        }
      }
      return;
    }
  }

  /**
   * State reader.
   */
  final void readState( DataInputStream in ) throws IOException {
    // The field order mirrors writeState exactly, so any change must be made to both.
    isMonster = in.readBoolean();
    // The flag chooses the array sizes before their contents are read.
    initialize( isMonster);
    hp = (int[]) GameUtil.readArray(in, 0, 1);
    attributes = (short[]) GameUtil.readArray(in, 0, 2);
    overlay = (short[]) GameUtil.readArray(in, 0, 2);

    in.read(state);
    in.read(hitBox);
    in.read(attackRange);

    heightOffset = in.readShort();
    width = in.readShort();
    idIndex = in.readInt();
    typeCode = in.readInt();
    if (state.length > 14) {
      templateId = in.readShort();
      // Units whose state[13] is not 1 come back at full health.
      if (state[13] != 1) {
        hp[0] = hp[1];
      }
      in.read(effectTimers);
      // Skill and bonus tables are length-prefixed; a bonus count of 0 leaves bonusTable as it
      // was.
      int skillCount = in.readInt();
      skillTable = new byte[skillCount][6];
      for (int index = 0; index < skillCount; index++) {
        in.read(skillTable[index]);
      }
      byte bonusCount;
      if ( (bonusCount = in.readByte()) != 0) {
        bonusTable = new byte[bonusCount][];
        for (int index = 0; index < bonusCount; index++) {
          byte length = in.readByte();
          bonusTable[index] = new byte[length];
          in.read(bonusTable[index]);
        }
      }
      // The trailing cast, bonus, summon and cooldown fields complete the full-unit record.
      castFrame = in.readByte();
      subFrame = in.readByte();
      looping = in.readBoolean();
      variant = in.readByte();
      bonusHits = in.readShort();
      bonusSkill = in.readShort();
      spawnDone = in.readBoolean();
      summonCount = in.readByte();
      cooldown = in.readShort();
    }
  }

  /**
   * State writer.
   */
  final void writeState( DataOutputStream out ) throws IOException {
    out.writeBoolean(isMonster);
    GameUtil.writeArray(out, hp, 1);
    GameUtil.writeArray(out, attributes, 2);
    GameUtil.writeArray(out, overlay, 2);

    out.write(state);
    out.write(hitBox);
    out.write(attackRange);

    out.writeShort(heightOffset);
    out.writeShort(width);
    out.writeInt(idIndex);
    out.writeInt(typeCode);
    if (state.length > 14) {
      out.writeShort(templateId);
      out.write(effectTimers);
      out.writeInt(skillTable.length);
      for (int index = 0; index < skillTable.length; index++) {
        out.write(skillTable[index]);
      }
      // A null bonus table is written as count 0, which readState reads back as no bonuses.
      if (bonusTable != null) {
        out.writeByte(bonusTable.length);
        for (int index = 0; index < bonusTable.length; index++) {
          out.writeByte(bonusTable[index].length);
          out.write(bonusTable[index]);
        }
      }
      else {
        out.writeByte(0);
      }
      out.writeByte(castFrame);
      out.writeByte(subFrame);
      out.writeBoolean(looping);
      out.writeByte(variant);
      out.writeShort(bonusHits);
      out.writeShort(bonusSkill);
      out.writeBoolean(spawnDone);
      out.writeByte(summonCount);
      out.writeShort(cooldown);
    }
  }

/**
 * Computes the direction and facing values towards a target position.
 * @param out output array for direction and facing.
 * @param destX destination x coordinate.
 * @param destY destination y coordinate.
 */
  final void computeDirection(byte[] out, int destX, int destY) {
    // The target's offset from the unit is scaled by 10 before conversion to a tile, so even a
    // small screen difference gives a non-zero tile delta.
    short[] tile = game.screenToMap( (destX - attributes[0]) *
                                               10 + attributes[0],
                                               (destY - attributes[1]) * 10 +
                                              attributes[1], null, true);
    int dx = tile[0] - state[0], dy = tile[1] - state[1];

    // The larger axis sets out[0] (0 for +y, 2 for -y, 1 for +x, 3 for -x) and out[3] its
    // opposite; the other axis sets out[1] and its opposite out[2]; out[4] starts equal to out[0].
    // Ties go to the x branch and zero deltas count as negative. With dx 1 and dy 4 the result is
    // {0, 1, 3, 2, 0}.
    if (Math.abs(dy) > Math.abs(dx)) {
      // Up/down
      if (dy > 0) {
        out[0] = 0;
        out[4] = 0;
        out[3] = 2;
      }
      else {
        out[0] = 2;
        out[4] = 2;
        out[3] = 0;
      }
      if (dx > 0) {
        out[1] = 1;
        out[2] = 3;
        // With state[23] 3, a -y move with a +x offset sets out[4] to 1, and a +y move with a -x
        // offset sets it to 3.
        if (state[23] != 2 && state[23] == 3) {
          if (out[0] == 2) {
            out[4] = 1;
          }
        }
      }
      else {
        out[1] = 3;
        out[2] = 1;
        // With state[23] 2 the method returns and out[4] stays equal to out[0].
        if (state[23] == 2) {
          if (out[0] == 0) {
            return;
          }
        }
        else if (state[23] == 3) {
          if (out[0] == 0) {
            out[4] = 3;
          }
        }
      }
    }
    else {
      // Left or right
      if (dx > 0) {
        out[0] = 1;
        out[4] = 1;
        out[3] = 3;
      }
      else {
        out[0] = 3;
        out[4] = 3;
        out[3] = 1;
      }
      if (dy > 0) {
        out[1] = 0;
        out[2] = 2;
      }
      else {
        out[1] = 2;
        out[2] = 0;
      }
    }
  }

  /**
   * Types 2 to 44 are side 1 and types 0, 1 and 45 or more are side 0; strikes and the action-26
   * push only reach units on the other side.
   */
  private int getSide() {
    int type;
    if ( (type = typeCode >> 4 & 63) > 1 && type < 45) {
      return 1;
    }
    return 0;
  }

  /**
   * Runs a script command, or advances the unit by one frame when the command is negative.
   * @param command the script command, or a negative value for a frame update.
   * @param param the value passed on to onAction.
   */
  final boolean tryAct(int command, int param){
    // Returns true only when a script command succeeds, when a player walk is stopped by a
    // blocker, or when canAct ends action 11; a frame update otherwise returns false.
    int type = typeCode >> 4 & 63;
    /* Script command */
    if (command >= 0) {
      // Script commands are ignored for animated units of type 0 or below.
      if (type <= 0 && animations != null) {
        return false;
      }
      // A unit with its own script runs rewardTable[state[8]] with that script's cell and message;
      // otherwise the shared keys script runs with 1 in place of the cell and message 0.
      if (state[8] > 0) {
        return game.menu.execute(game.rewardTable[state[8]], command,
                                  game.cellValue(-1, state[8], 0, false),
                                  game.cellValue(-1, 0, 0, false),
                                  game.messages[state[8]], this);
      }
      return game.menu.execute(keys, command, 1, game.cellValue(-1, 0, 0, false), game.messages[0],
                                this);
    }
    // stepped tells onAction whether a frame advanced; looped marks that the animation wrapped
    // this call, which most actions use as their end signal.
    boolean stepped = false;
    int looped = 0;
    if (state[7] >= 0 && animations != null) {
      /* Animation step counter */
      tick++;
      // tick wraps at 126 so it stays within a byte.
      tick %= 126;
      // The default delay is the low four bits of typeCode; for every type but 50 it is replaced
      // below by state[21] * frameStep.
      int delay = typeCode & 15;
      if (type != 50) {
        if (state[43] > 0) {
          --state[43];
          // A critical flash (kind 4) shakes the screen briefly when its counter reaches 3.
          if (state[45] == 4 && state[43] == 3) {
            game.hud.shakeTime = 3;
            game.hud.shakeAxes = 0;
          }
        }
        if (state[47] > 0) {
          --state[47];
        }
        if (state[48] > 0) {
          --state[48];
        }
        // Timers 8 to 13 tick on even values of game.packedCounters[0]. While timer 8 runs the
        // frame delay is half the base, while timer 10 runs it is double, and any timer reaching
        // zero restores base delay and speed; a base of 6 gives 3 or 12.
        if (game.packedCounters[0] % 2 == 0) {
          for (int k = 0; k < 6; k++) {
            if (effectTimers[k + 8] > 0) {
              if (k == 0) {
                state[21] = (byte) (state[31] / 2);
                state[22] = state[32];
              }
              else if (k == 2) {
                state[21] = (byte) (state[31] << 1);
                state[22] = state[32];
              }
              --effectTimers[k + 8];
              if (effectTimers[k + 8] <= 0) {
                state[21] = state[31];
                state[22] = state[32];
              }
            }
          }
          // The projectile from stepMove advances at the same every-other-frame rate.
          stepMove();
        }
        // Popups first count down, then those at zero are removed; j-- keeps the index on the
        // element that slid into the removed place.
        if (popups != null && popups.size() != 0) {
          for (int j = 0; j < popups.size(); j++) {
            short[] popup;
            if ( (popup = (short[]) popups.elementAt(j))[1] > 0) {
              popup[1]--;
            }
          }
          for (int j = 0; j < popups.size(); j++) {
            if ( ( (short[]) popups.elementAt(j))[1] <= 0) {
              popups.removeElementAt(j);
              j--;
            }
          }
        }
        delay = state[21] * frameStep;
      }
      /* Animation frame step */
      if (delay < 2 || tick % delay == 0) {
        // Reached when the delay is below 2 or tick is a multiple of it; resetting tick here means
        // a delay of 3 advances the frame every third call.
        tick = 0;
        // The frame count is the longer of the body row and the overlay, so an overlay can carry
        // the animation past the row's last frame; frame data is only loaded while the index is
        // inside the row.
        int counter = animations[state[7]].length;
        if (overlay != null && counter < overlay.length) {
          counter = overlay.length;
        }
        if (state[6] + 1 < counter) {
          state[6]++;
          if (overlay != null && state[6] == (overlay.length << 1) / 3) {;
          }
        }
        else if (!game.playOnce) {
          state[6] = 0;
          looped = 1;
        }
        else {
          finished = true;
        }
        if (state[6] < animations[state[7]].length) {
          loadFrameData(state[7], state[6], 0);
        }
        // Bit 1 of dirtyFlags asks for a redraw of the new frame.
        game.dirtyFlags |= 1;
        stepped = true;
      }
    }
    /* Run action type; a plain break falls through to the reset to idle */
    actions: {
      switch (state[10]) {
        /* Idle */
        case 0:
          // state[4] is a countdown decremented while idle or in action 7.
          if (state[4] > 0) {
            --state[4];
          }
          // After each idle loop, AI units get updateAi with event 0.
          if (looped != 0) {
            if (type > 1) {
              aiController.updateAi(this, 0, 0, type);
            }
            finished = true;
          }
          break actions;

        /* Walking */
        case 1:
          // Walking follows waypoints first; a waypoint counts as reached when both axes are
          // within the step size state[22] of its screen point.
          if (animations != null) {
            byte moveFlags = 0;
            byte[] dirs = new byte[5];
            short[] target = new short[2];
            int notified = 0;
            if (waypoints != null && waypoints.size() > 0) {
              byte[] waypoint = (byte[]) waypoints.firstElement();
              game.isoToScreen(waypoint[0], waypoint[1], target);
              if (Math.abs(attributes[0] - target[0]) <= state[22] && Math.abs(attributes[1] - target[1]) <= state[22]) {
                waypoints.removeElement(waypoint);
              }
              else {
                computeDirection(dirs, target[0], target[1]);
                state[9] = dirs[0];
                // Mounted walking uses rows 28 to 31, otherwise rows 4 to 7, and facing is the row
                // modulo 4.
                if (mounted) {
                  state[7] = (byte) (dirs[4] + 28);
                }
                else {
                  state[7] = (byte) (dirs[4] + 4);
                }
                state[11] = (byte) (state[7] % 4);
                game.menu.checkStuck(this);
              }
              // When the last waypoint is reached the player dismounts through action 12 or goes
              // idle, and moveFlags bit 1 tells the AI the walk ended.
              if (waypoints.size() == 0) {
                if (type == 1) {
                  if (mounted) {
                    mounted = false;
                    setAction(state[9], state[11], 12);
                  }
                  else {
                    setAction(state[9] % 4, state[11], 0);
                  }
                }
                moveFlags = 1;
                state[40] = 0;
              }
            }
            else if (type > 1) {
              // AI units without a target tile go idle, report event 1 with flags 1 and return at
              // once, skipping the movement and timer steps below.
              if (state[27] == -1 || state[28] == -1) {
                setAction(state[9] % 4, state[11], 0);
                aiController.updateAi(this, 1, 1, type);
                game.dirtyFlags |= 2;
                return false;
              }
              game.isoToScreen(state[27], state[28], target);
              if (Math.abs(attributes[0] - target[0]) <= state[22] && Math.abs(attributes[1] - target[1]) <= state[22]) {
                if (type > 1) {
                  state[27] = -1;
                  state[28] = -1;
                  moveFlags = 1;
                  state[40] = 0;
                }
              }
              else {
                computeDirection(dirs, target[0], target[1]);
                state[9] = dirs[0];
                // Type 10 switches to action 61 instead of walking toward its target.
                if ( (typeCode >> 4 & 63) == 10) {
                  state[10] = 61;
                }
                else {
                  state[7] = (byte) (dirs[4] + 4);
                  state[11] = (byte) (state[7] % 4);
                  game.menu.checkStuck(this);
                }
              }
            }
            // The candidate position is one step of state[22] pixels in direction state[9];
            // collision is checked only when no waypoints remain.
            short[] next = game.tileToScreen(attributes[0], attributes[1], state[22], state[9]);
            short nextX = next[0];
            short nextY = next[1];
            Unit blocker = null;
            if (waypoints == null || waypoints.size() <= 0) {
              blocker = game.resolveCollision(nextX, nextY, typeCode >> 16 & 255,
                                              typeCode >>> 24, this, true, null, 3);
            }
            // For the player, an unanimated blocker or a blocker whose tryAct(4, 0) script command
            // returns true ends the update with true. AI units report an animated blocker with
            // flag 2; an unanimated blocker is then ignored and the move goes ahead.
            if (blocker != null && blocker != this) {
              if (type == 1) {
                if (blocker.animations == null) {
                  return true;
                }
                if (blocker.tryAct(4, 0)) {
                  return true;
                }
              }
              else if (blocker.animations != null) {
                moveFlags |= 2;
                notified = 1;
                aiController.updateAi(this, 1, moveFlags, type);
              }
              if (blocker.animations == null) {
                blocker = null;
              }
            }
            else if (blocker != null) {
              // A blocker equal to this unit makes AI units report a blocked move; for the player
              // a set slideDirection shifts it by half a step once and is cleared.
              if (type > 1) {
                moveFlags |= 2;
                notified = 1;
                aiController.updateAi(this, 1, moveFlags, type);
              }
              else if (game.player.slideDirection >= 0) {
                relocate(state[22] / 2, game.player.slideDirection);
                game.player.slideDirection = -1;
              }
            }
            // A free move updates the screen and tile position and marks the scene dirty.
            if (blocker == null) {
              attributes[0] = nextX;
              attributes[1] = nextY;
              short[] tile = game.screenToMap(attributes[0], attributes[1], null, true);
              state[0] = (byte) tile[0];
              state[1] = (byte) tile[1];
              game.dirtyFlags |= 2;
            }
            if (type > 1) {
              if (cameraFollow && game.skipAllowed) {
                game.hud.followTarget(this);
              }
              // AI units are asked to decide again on every even frame unless they were already
              // notified this call.
              if (state[6] % 2 == 0 && notified == 0) {
                aiController.updateAi(this, 1, moveFlags, type);
              }
            }
          }
          break actions;

        case 2:
          stepped = false;
          // Each loop gives one loot while the player's lootLeft is positive and restarts the
          // action; when none is left the plain break returns to idle.
          if (looped != 0) {
            if (game.player.lootLeft <= 0) {
              break;
            }
            game.player.lootLeft--;
            game.player.giveLoot();
            setAction(state[9], state[11], 2);
          }
          break actions;

        /* Attacking */
        case 3:
          stepped = false;
          // A strike lands only on frames whose loadFrameData mode 1 result has bit 1 set, meaning
          // a hit rectangle was found, and only on frame-step ticks; the box is hitBox moved to
          // the unit's position.
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 3, 0);
              }
            }
          }
          if (looped != 0) {
            if (type > 1) {
              aiController.updateAi(this, 3, 0, type);
            }
            else {
              // Rows 44 to 47 end the combo: the step request is cleared and the combo step set to
              // 4.
              if (state[7] >= 44 && state[7] <= 47) {
                game.player.stepPending = false;
                state[12] = 4;
              }
              // Another attack follows only while a combo step is set and no step request is
              // pending; otherwise the unit goes idle.
              if (state[12] != 0 && !game.player.stepPending) {
                setAction(state[9], state[11], 3);
              }
              else {
                setAction(state[9], state[11], 0);
              }
            }
            finished = true;
          }
          break actions;

        case 4:
          if (looped != 0 && type > 1) {
            aiController.updateAi(this, 4, 0, type);
          }
          break actions;

        /* Death */
        case 5:
          stepped = false;
          // The death marker counts down once per call.
          --state[46];
          if (looped != 0) {
            // Types 30 to 32 also clear their path, shake the screen and queue effect 53 at x
            // minX, y 176.
            if (type >= 30 && type <= 32) {
              path = null;
              game.hud.shakeAxes = 1;
              game.hud.shakeTime = 15;
              game.combat.queueEntry(minX, 176, 0, 53, 80, null);
            }
            // A unit with state[13] 1 stays on frame 4.
            if (state[13] == 1) {
              state[6] = 4;
            }
            effectTimers[9] = 0;
            effectTimers[11] = 0;
            // update runs the death script and hides the unit.
            update();
            // Deaths of units other than state[13] 1 outside cutscenes drop markers and give
            // attributes[14] as experience. Types 11 to 13 free a summon slot, and dragon, boss
            // and guard kills bump their counters and ranks by type and mode; mode 139 does not
            // count monster kills.
            if (state[13] != 1 && !game.cutscene) {
              effects.spawnMarkers(this);
              short experience = attributes[14];
              game.player.addExperience(experience, false);
              if ( (typeCode >> 4 & 63) == 11 ||
                  (typeCode >> 4 & 63) == 12 ||
                  (typeCode >> 4 & 63) == 13) {
                game.player.summonCount--;
              }
              state[46] = 0;
              if ( (typeCode >> 4 & 63) == 20 ||
                  game.mode == 1 &&
                  (typeCode >> 4 & 63) >= 30 &&
                  (typeCode >> 4 & 63) <= 32) {
                game.dragonKills++;
                game.refreshRank(0, true);
              }
              if ( (game.mode == 15 &&
                    (typeCode >> 4 & 63) == 8) ||
                  ( (game.mode == 38) &&
                   ( ( (typeCode >> 4 & 63) == 9) ||
                    ( (typeCode >> 4 & 63) == 18))) ||
                  ( (game.mode == 46) &&
                   ( (typeCode >> 4 & 63) == 9)) ||
                  ( (game.mode == 47) &&
                   ( (typeCode >> 4 & 63) == 18)) ||
                  ( (game.mode == 48) &&
                   ( ( (typeCode >> 4 & 63) >= 30) &&
                    ( (typeCode >> 4 & 63) <= 32)))) {
                game.bossKills++;
                game.refreshRank(1, true);
              }
              if ( ( (typeCode >> 4 & 63) == 2) ||
                  ( (typeCode >> 4 & 63) == 6) ||
                  ( (typeCode >> 4 & 63) == 7)) {
                game.guardKills++;
                game.refreshRank(2, true);
              }
              if (game.mode != 139) {
                game.monsterKills++;
              }
              game.refreshRank(4, true);
            }
            finished = true;
          }
          break actions;

        case 6:
          stepped = false;
          if (looped != 0) {
            // When the cast animation ends the skill in state[44] is queued at the unit, and a
            // positive state[42] chains into action 9.
            effects.queueEntry(attributes[0], attributes[1], state[9],
                               skillTable[state[44]][3], state[44], this);
            if (state[42] > 0) {
              setAction(state[9], state[11], 9);
            }
            else {
              setAction(state[9], state[11], 0);
            }
          }
          break actions;

        case 7:
          if (state[4] > 0) {
            --state[4];
          }
          if (looped != 0 && type > 1) {
            aiController.updateAi(this, 7, 0, type);
          }
          break actions;

        /* Hit reaction */
        case 8:
          stepped = false;
          // A pending shove from the attacker is applied once, on a fresh frame before the hit
          // animation ends.
          if (state[6] != 0 && looped == 0 && tick == 0) {
            if (pendingEffect > 0) {
              switch (pendingEffect) {
                case 1:
                  for (int k = 0; k < 5; k++) {
                    relocate(10, effectParam);
                  }
                  break;
                case 2:
                  skillReady = true;
                  for (int k = 0; k < 5; k++) {
                    relocate(8, effectParam);
                  }
                  break;
                default:
                  break;
              }
              pendingEffect = 0;
            }
          }
          if (looped != 0) {
            // At the end, zero health starts death with a four-step marker; otherwise the unit
            // goes idle, and AI units also get event 8 unless effectTimers[9] is running.
            if (hp[0] <= 0) {
              hp[0] = 0;
              state[46] = 4;
              setAction(state[9], state[11], 5);
            }
            else if (effectTimers[9] <= 0) {
              setAction(state[9], state[11], 0);
              if (type > 1) {
                aiController.updateAi(this, 8, 0, type);
              }
            }
            else {
              setAction(state[9], state[11], 0);
            }
            finished = true;
          }
          break actions;

        case 9:
          stepped = false;
          // Action 9 holds until it loops with state[42] at zero or below; then the plain break
          // returns to idle.
          if (looped != 0 && state[42] <= 0) {
            break;
          }
          break actions;

        case 10:
          stepped = false;
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 11:
          stepped = true;
          // canAct is the subclass hook; returning true ends the update early.
          if (canAct(type)) {
            return true;
          }
          break actions;

        case 12:
          stepped = false;
          break actions;

        case 15:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              // Action 15 also pushes the unit 10 pixels forward in its direction on each hit
              // frame before the box is built.
              relocate(10, state[9]);
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 15, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 16:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              relocate(10, state[9]);
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 16, 0);
              }
              if (type != 1) {
                game.hud.shakeAxes = 1;
                game.hud.shakeTime = 10;
              }
              // For the player a landed skill hit starts action 17: the frame delay becomes 0,
              // blackout is set, the strike count is reset and the start position saved in
              // attributes[22] and [23].
              if (skillFlag && type == 1) {
                state[21] = 0;
                game.hud.blackout = true;
                strikeCount = 0;
                attributes[22] = attributes[0];
                attributes[23] = attributes[1];
                setAction(state[9], state[11], 17);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        /* 3 strike combo */
        case 17:
          stepped = false;
          // Frame 1 queues effect 26 at the player.
          if (state[6] == 1) {
            effects.queueEntry(game.player.attributes[0],
                               game.player.attributes[1], 0,
                               26, 80, null);
          }
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 17, 0);
              }
            }
          }
          if (looped != 0) {
            // The combo restarts until strikeCount reaches 3, four runs in all counting the one
            // started from action 16, then restores the frame delay and ends blackout before going
            // idle.
            if (strikeCount >= 3) {
              game.hud.blackout = false;
              state[21] = state[31];
              break;
            }
            strikeCount++;
            setAction(state[9], state[11], 17);
          }
          break actions;

        case 18:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 18, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 19:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 19, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 20:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 20, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 21:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 21, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 22:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 22, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 23:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 23, 0);
              }
            }
            // On each frame after the first, every unit with skillReady gets a skill-25 effect
            // queued at its position and the flag cleared.
            for (int k = 0; k < game.entities.size(); k++) {
              Unit other;
              if ( (other = (Unit) game.entities.elementAt(k)).skillReady) {
                state[44] = 25;
                game.combat.queueEntry(other.attributes[0],
                                       other.attributes[1], 0,
                                       skillTable[state[44]][3], state[44], this);
                other.skillReady = false;
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 24:
          stepped = false;
          // At the end the player's charge is raised by a full 100 through gainCharge, then the
          // plain break returns to idle.
          if (looped != 0) {
            ((Unit) game.player).gainCharge((short) 0, true);
            break;
          }
          break actions;

        case 25:
          stepped = false;
          if (looped != 0) {
            // Units other than the player always use skill 2; the effect is queued when the
            // animation ends, then idle follows.
            if (type != 1) {
              state[44] = 2;
            }
            effects.queueEntry(attributes[0], attributes[1], 0,
                               skillTable[state[44]][3], state[44], this);
            break;
          }
          break actions;

        case 26:
          {
            stepped = false;
            int delay;
            // On frame-step ticks, each sorted unit within 8 tiles in x and 10 in y, on the other
            // side and passing isMeleeType is made idle if its row is not 0, gets effectTimers[9]
            // set to 10 and is shoved 8 pixels per axis, direction 1 or 3 by x and 0 or 2 by y.
            if (state[6] != 0 && ( (delay = state[21] * frameStep) < 2 || tick % delay == 0)) {
              for (int k = 0; k < game.sortedEntities.size(); k++) {
                Unit other;
                if (Math.abs(
                    (other = (Unit) game.sortedEntities.elementAt(k)).state[0] - state[0]) <
                    8 &&
                    Math.abs(other.state[1] - state[1]) < 10 &&
                    getSide() != other.getSide() && isMeleeType(other)) {
                  if (other.state[7] != 0) {
                    other.setAction(other.state[9], other.state[11], 0);
                  }
                  other.effectTimers[9] = 10;
                  if (other.state[0] - state[0] < 0) {
                    other.relocate(8, 1);
                  }
                  else if (other.state[0] - state[0] > 0) {
                    other.relocate(8, 3);
                  }
                  if (other.state[1] - state[1] < 0) {
                    other.relocate(8, 0);
                  }
                  else if (other.state[1] - state[1] > 0) {
                    other.relocate(8, 2);
                  }
                }
              }
            }
            if (looped != 0) {
              setAction(state[9], state[11], 0);
            }
            break actions;
          }

        case 27:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 27, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 28:
          stepped = false;
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 29:
          stepped = false;
          // alert is static and so shared by all units; it stays set while chargeTimer is positive
          // and this action keeps restarting, and strikeInArea uses it to let targets with bounces
          // left deflect hits.
          alert = true;
          if (chargeTimer > 0) {
            setAction(state[9], state[11], 29);
            break actions;
          }
          alert = false;
          break;

        case 30:
          stepped = false;
          // The player leaves this action at once when chargeTimer is 0; otherwise each loop
          // returns to action 29 until bounces runs out.
          if (type == 1 && chargeTimer == 0) {
            alert = false;
            setAction(state[9], state[11], 0);
          }
          if (looped != 0) {
            if (bounces == 0) {
              alert = false;
              break;
            }
            setAction(state[9], state[11], 29);
          }
          break actions;

        case 31:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                // Mode 2 skips both airborne filters, so ground and airborne targets are hit.
                strikeInArea(box, 31, 2);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 34:
          stepped = false;
          if (looped != 0) {
            setAction(state[9], state[11], 35);
          }
          break actions;

        case 35:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              // Each hit frame moves the unit 24 pixels down while it is above 120, then rebuilds
              // the six-point path toward the anchor.
              if (attributes[1] < 120) {
                attributes[1] += 24;
              }
              path = new int[pathLength][2];
              for (int j = 0; j < path.length; j++) {
                for (int k = 0; k < path[j].length; k++) {
                  path[j][k] = 0;
                }
              }
              byte steps = stepsToTarget();
              for (int j = 0; j < 6; j++) {
                int[] point;
                if (j == 0) {
                  point = computeNextPoint(attributes[0], attributes[1],
                                        anchorX, anchorY,
                                        attributes[0], attributes[1], steps);
                }
                else {
                  point = computeNextPoint(attributes[0], attributes[1],
                                        anchorX, anchorY,
                                        path[j - 1][0], path[j - 1][1], steps);
                }
                path[j][0] = point[0];
                path[j][1] = point[1];
              }
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 35, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 36);
          }
          break actions;

        case 36:
          stepped = false;
          if (state[6] != 0) {
            // Each frame moves the unit 12 pixels up while it is below maxX + 12 and rebuilds the
            // path.
            if (attributes[1] > maxX + 12) {
              attributes[1] -= 12;
            }
            path = new int[pathLength][2];
            for (int j = 0; j < path.length; j++) {
              for (int k = 0; k < path[j].length; k++) {
                path[j][k] = 0;
              }
            }
            byte steps = stepsToTarget();
            for (int j = 0; j < 6; j++) {
              int[] point;
              if (j == 0) {
                point = computeNextPoint(attributes[0], attributes[1],
                                      anchorX, anchorY,
                                      attributes[0], attributes[1], steps);
              }
              else {
                point = computeNextPoint(attributes[0], attributes[1],
                                      anchorX, anchorY,
                                      path[j - 1][0], path[j - 1][1], steps);
              }
              path[j][0] = point[0];
              path[j][1] = point[1];
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 37:
          stepped = false;
          if (looped != 0) {
            setAction(state[9], state[11], 38);
          }
          break actions;

        case 38:
          stepped = false;
          if (looped != 0) {
            // The projectile starts 5 pixels above the unit and heads for the player's current
            // position; stepMove then carries it.
            stepX = attributes[0];
            stepY = (short) (attributes[1] - 5);
            targetX = game.player.attributes[0];
            targetY = game.player.attributes[1];
            moving = true;
            break;
          }
          break actions;

        case 45:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 45, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 46:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 46, 0);
              }
            }
          }
          if (looped != 0) {
            game.hud.shakeAxes = 1;
            game.hud.shakeTime = 20;
            break;
          }
          break actions;

        case 47:
          stepped = false;
          if (looped != 0) {
            // The unit jumps to the player's x, 20 pixels below the player when the player's y is
            // at most 192, otherwise 20 above, then attacks with action 48.
            attributes[0] = game.player.attributes[0];
            if (game.player.attributes[1] <= 192) {
              attributes[1] = (short) (game.player.attributes[1] + 20);
            }
            else {
              attributes[1] = (short) (game.player.attributes[1] - 20);
            }
            setAction(state[9], state[11], 48);
          }
          break actions;

        case 48:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 48, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 49:
          stepped = false;
          if (looped != 0) {
            // Sets the player's variant to 30 and the skill to 19 before action 50.
            game.player.variant = 30;
            state[44] = 19;
            setAction(state[9], state[11], 50);
          }
          break actions;

        case 50:
          stepped = false;
          // While the player's variant stays positive the unit holds; when it reads 29, skills 19
          // and 20 are queued once each. At zero the unit goes idle.
          if (game.player.variant > 0) {
            if (game.player.variant == 29) {
              for (int j = 0; j < 2; j++) {
                effects.queueEntry(attributes[0], attributes[1], state[9],
                                   skillTable[state[44] + j][3],
                                   state[44] + j, this);
              }
            }
            break actions;
          }
          setAction(state[9], state[11], 0);
          break actions;

        case 51:
          stepped = false;
          // While the player's bonusHits is positive, every multiple of 5 queues two skill-21
          // effects at random offsets of randomInt(400) - 200 on each axis around the player; when
          // it runs out, airborne is cleared and the plain break returns to idle.
          airborne = true;
          state[44] = 21;
          if (game.player.bonusHits > 0) {
            if (game.player.bonusHits % 5 == 0) {
              for (int j = 0; j < 2; j++) {
                effects.queueEntry(game.player.attributes[0] +
                                   game.randomInt(400) - 200,
                                   game.player.attributes[1] +
                                   game.randomInt(400) - 200, state[9],
                                   skillTable[state[44]][3],
                                   state[44], this);
              }
            }
            break actions;
          }
          airborne = false;
          break;

        case 53:
          stepped = false;
          state[44] = 22;
          // Skill 22 is queued above and left of the unit when the player's bonusSkill reads 50,
          // 30 or 10; at zero the unit goes idle.
          if (game.player.bonusSkill > 0) {
            if (game.player.bonusSkill == 50) {
              effects.queueEntry(attributes[0] - 30, attributes[1] - 89,
                                 state[9], skillTable[state[44]][3], state[44],
                        this);
            }
            if (game.player.bonusSkill == 30) {
              effects.queueEntry(attributes[0] - 30, attributes[1] - 89,
                                 state[9], skillTable[state[44]][3], state[44],
                        this);
            }
            if (game.player.bonusSkill == 10) {
              effects.queueEntry(attributes[0] - 30, attributes[1] - 89,
                                 state[9], skillTable[state[44]][3], state[44],
                        this);
            }
            break actions;
          }
          setAction(state[9], state[11], 0);
          break actions;

        case 55:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 55, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 57:
          stepped = false;
          break actions;

        case 58:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 58, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 61:
          stepped = false;
          if (looped != 0) {
            int roll;
            // A roll of game.randomInt(10) below 3, below 6, or otherwise picks one of three
            // summons; the player's summonCount rises here and falls when types 11 to 13 die.
            if ( (roll = game.randomInt(10)) < 3) {
              game.combat.spawnUnit(11, 9, 9, state[0], state[1], 15, true);
            }
            else if (roll < 6) {
              game.combat.spawnUnit(12, 10, 10, state[0], state[1], 16,
                                    true);
            }
            else {
              game.combat.spawnUnit(13, 11, 11, state[0], state[1], 17,
                                    true);
            }
            game.player.summonCount++;
            break;
          }
          break actions;

        case 62:
          stepped = false;
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 63:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 63, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 5);
          }
          break actions;

        case 65:
          stepped = false;
          if (looped != 0) {
            stepX = attributes[0];
            stepY = (short) (attributes[1] - 5);
            targetX = game.player.attributes[0];
            targetY = game.player.attributes[1];
            moving = true;
            break;
          }
          break actions;

        case 67:
          stepped = false;
          state[44] = 22;
          // On frame 4, three skill-22 effects are queued in a line toward the facing side, at 39,
          // 30 and 21 pixels out and 4, 8 and 12 pixels up.
          if (state[6] == 4) {
            short[] box = new short[4];
            box[0] = (short) (hitBox[0] + attributes[0]);
            box[1] = (short) (hitBox[1] + attributes[1]);
            box[2] = (short) (hitBox[2] + attributes[0]);
            box[3] = (short) (hitBox[3] + attributes[1]);
            int delay;
            if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
              if (state[9] == 0 || state[9] == 3) {
                effects.queueEntry(attributes[0] - 39, attributes[1] - 4,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
                effects.queueEntry(attributes[0] - 30, attributes[1] - 8,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
                effects.queueEntry(attributes[0] - 21, attributes[1] - 12,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
              }
              else {
                effects.queueEntry(attributes[0] + 39, attributes[1] - 4,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
                effects.queueEntry(attributes[0] + 30, attributes[1] - 8,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
                effects.queueEntry(attributes[0] + 21, attributes[1] - 12,
                                   state[9], skillTable[state[44]][3],
                                   state[44], this);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 69:
          stepped = false;
          if (looped != 0) {
            // The player gets a block cooldown of 400 and other units altCooldown 500, which
            // strikeInArea reads for types 1 and 4.
            if (type == 1) {
              cooldown = 400;
            }
            else {
              altCooldown = 500;
            }
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 70:
          stepped = false;
          if (looped != 0) {
            effects.queueEntry(game.player.attributes[0],
                               game.player.attributes[1], 0,
                               skillTable[state[44]][3], state[44], this);
            break;
          }
          break actions;

        case 71:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 71, 0);
              }
            }
          }
          if (looped != 0) {
            // Clears spawnDone and moves into the death action.
            spawnDone = false;
            setAction(state[9], state[11], 5);
          }
          break actions;

        case 72:
          stepped = false;
          effects.queueEntry(game.player.attributes[0], game.player.attributes[1],
                             0, 25, 80, null);
          break actions;

        case 73:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 73, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 74:
          stepped = false;
          if (state[6] != 0) {
            if ( (loadFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
              short[] box = new short[4];
              box[0] = (short) (hitBox[0] + attributes[0]);
              box[1] = (short) (hitBox[1] + attributes[1]);
              box[2] = (short) (hitBox[2] + attributes[0]);
              box[3] = (short) (hitBox[3] + attributes[1]);
              int delay;
              if ( (delay = state[21] * frameStep) < 2 || tick % delay == 0) {
                strikeInArea(box, 74, 0);
              }
            }
          }
          if (looped != 0) {
            setAction(state[9], state[11], 0);
          }
          break actions;

        case 75:
          stepped = false;
          if (looped != 0) {
            stepX = attributes[0];
            stepY = (short) (attributes[1] - 5);
            targetX = game.player.attributes[0];
            targetY = game.player.attributes[1];
            moving = true;
            break;
          }
          break actions;

        default:
          break actions;
      }

      /* Back to idle */
      setAction(state[9], state[11], 0);
    }

    // onAction runs for state[13] 1 only outside cutscenes and while effectTimers[9] is not
    // running.
    if (state[13] == 1 && !game.cutscene && effectTimers[9] <= 0) {
      onAction(param, stepped);
    }
    // attributes[2] is a countdown; when it reaches zero the unit is reset to full health and
    // idle.
    if (attributes[2] > 0) {
      --attributes[2];
      if (attributes[2] <= 0) {
        resetState();
      }
    }
    return false;
  }

  private void gainCharge(short damage, boolean fill) {
    // Gain is 4 plus damage over (player level + 1) * 6: at level 9 a 150-damage hit gives 4 + 150
    // / 60 = 6. Player skill 10 adds a 2 * level + 5 percent chance of one more, states[0] 2
    // doubles the gain, and fill adds 100 instead.
    short gain = (short)(4 + damage / ((game.player.state[5] + 1) * 6));
    if (game.player.skillTable[10][1] > 0) {
      byte chance = (byte) ( (game.player.skillTable[10][1] << 1) + 5);
      if (game.randomInt(100) < chance) {
        ++gain;
      }
    }

    if (game.core.states[0] == 2) {
      gain <<= 1;
    }
    if (fill) {
      gain = 100;
    }
    attributes[20] += gain;
    // The charge is capped at 100 when states[0] is 0 and at 200 otherwise.
    if (game.core.states[0] == 0) {
      if (attributes[20] >= 100) {
        attributes[20] = 100;
        return;
      }
    }
    else if (attributes[20] >= 200) {
      attributes[20] = 200;
    }
  }

  private void strikeInArea( short[] area, int skill, int targetMode ) {
    byte[] dirs = new byte[5];

    // A target must be active, on the other side, inside the area and not in one of the listed
    // special actions. Non-player attackers are held off while game.player.reserved is positive,
    // target mode 0 hits only ground units and 1 only airborne ones, and while skillFlag is set a
    // target already hit by this state[13] is skipped.
    for (int index = 0; index < game.sortedEntities.size(); index++) {
      int type = typeCode >> 4 & 63;
      Unit target;
      if (!(target = (Unit) game.sortedEntities.elementAt(index)).isInactive(true) &&
          getSide() != target.getSide() &&
          (type == 1 || game.player.reserved <= 0) &&
          (!skillFlag || target.state[41] != state[13]) &&
          (targetMode != 0 || !target.airborne) && (targetMode != 1 || target.airborne) &&
          target.state[10] != 17 &&
          (target.state[10] != 16 || type != 1) &&
          target.state[10] != 11 &&
          target.state[10] != 12 &&
          target.state[10] != 31 &&
          target.state[10] != 27 &&
          target.state[10] != 28 &&
          target.state[10] != 34 && target.state[10] != 47 && target.state[10] != 48 && target.state[10] != 67 &&
          target.state[10] != 71 &&
          target.isInRange(area)) {
        // The multiplier is in tenths: 10 is a normal hit and 20 a critical double.
        int multiplier = 10;
        int roll = game.randomInt(100);
        target.effectTimers[11] = 0;
        int auraBonus = 0;
        // When the player's itemSlots[0][4] is a positive multiple of 3, non-player targets add (n
        // / 3 + 1) * 5 percent crit chance; 6 gives 15.
        if (target != game.player && game.player.itemSlots[0][4] % 3 == 0 && game.player.itemSlots[0][4] > 0) {
          auraBonus = (game.player.itemSlots[0][4] / 3 + 1) * 5;
        }
        // Crit chance in percent is critChance + attributes[8] / 20 + effectTimers[0] + auraBonus,
        // so 5 + 100 / 20 + 0 + 15 = 25.
        if (roll < critChance + attributes[8] / 20 + effectTimers[0] + auraBonus) {
          multiplier = 20;
        }
        int hitScale = multiplier;
        // The player's damage range comes from weapon attack attributes[21] and attributes[7]:
        // with 40 and 90 the minimum is 20 + 3600 / 1300 + 30 = 52 and the maximum 20 + 40 + 30 =
        // 90.
        if (type == 1) {
          attributes[10] = (short) (attributes[21] / 2 +
                        attributes[21] *
                        attributes[7] / 1300 +
                        attributes[7] / 3);
          attributes[11] = (short) (attributes[21] / 2 +
                        attributes[21] +
                        attributes[7] / 3);
          short damage =
              (short) (attributes[10] +
                       game.randomInt(attributes[11] -
                                          attributes[10] +
                                          1));
          // Target defence attributes[12] removes that percent, then player skill 3 adds twice its
          // level in percent: 90 against 20 defence gives 72, and skill level 5 adds 144 * 5 / 100
          // = 7 for 79.
          target.attributes[13] = (short) (damage - damage * target.attributes[12] / 100);
          target.attributes[13] = (short) (target.attributes[13] +
              (target.attributes[13] << 1) * game.player.skillTable[3][1] / 100);
          // An aura remainder of 1 adds (n / 3 + 2) * 5 percent.
          if (game.player.itemSlots[0][4] % 3 == 1) {
            int auraLevel = game.player.itemSlots[0][4] / 3;
            target.attributes[13] += (short) (target.attributes[13] * (auraLevel + 2) * 5 / 100);
          }
          // Each rank with ranks[n][1] equal to 1 adds 2 * ranks[n][0] percent against its target
          // group, using the same type and mode tests as the kill counters in tryAct; rank 4
          // applies to every target.
          if (game.ranks[0][1] == 1 && ( (target.typeCode >> 4 & 63) == 20 || game.mode == 1 &&
              (target.typeCode >> 4 & 63) >= 30 &&
              (target.typeCode >> 4 & 63) <= 32)) {
            target.attributes[13] += (short) ( (target.attributes[13] << 1) * game.ranks[0][0] / 100);
          }
          if (game.ranks[1][1] == 1 && ( (game.mode == 15 &&
                (target.typeCode >> 4 & 63) == 8) ||
              (game.mode == 38 &&
               ( (target.typeCode >> 4 & 63) == 9 || (target.typeCode >> 4 & 63) == 18)) ||
              (game.mode == 46 &&
               (target.typeCode >> 4 & 63) == 9) ||
              (game.mode == 47 &&
               (target.typeCode >> 4 & 63) == 18) ||
              (game.mode == 48 &&
               (target.typeCode >> 4 & 63) >= 30 &&
               (target.typeCode >> 4 & 63) <= 32))) {
            target.attributes[13] += (short) ( (target.attributes[13] << 1) * game.ranks[1][0] / 100);
          }
          if (game.ranks[2][1] == 1 && ( (target.typeCode >> 4 & 63) == 2 || (target.typeCode >> 4 & 63) == 6 ||
              (target.typeCode >> 4 & 63) == 7)) {
            target.attributes[13] += (short) ( (target.attributes[13] << 1) * game.ranks[2][0] / 100);
          }
          if (game.ranks[4][1] == 1) {
            target.attributes[13] += (short) ( (target.attributes[13] << 1) * game.ranks[4][0] / 100);
          }
          if (game.mode == 139) {
            target.attributes[13] *= 200;
          }
          // Scaling by the multiplier in tenths doubles a critical; a negative result becomes 0.
          target.attributes[13] = (short) (target.attributes[13] * hitScale / 10);
          if (target.attributes[13] < 0) {
            target.attributes[13] = 0;
          }
        }
        else {
          // Other attackers roll between attributes[10] and attributes[11]. The target's
          // attributes[9] / 5 is subtracted and the rest cut by (attributes[8] + attributes[12])
          // per mille, then player skill 0 removes twice its level in percent: 50 against 25, 30
          // and 20 gives 45 - 2 = 43, and skill level 3 leaves 41.
          short damage =
              (short) (attributes[10] +
                       game.randomInt(attributes[11] -
                                          attributes[10] +
                                          1));
          target.attributes[13] =
              (short) (damage -
                       target.attributes[9] / 5 -
                       (damage - target.attributes[9] / 5) *
                        (target.attributes[8] +
                         target.attributes[12]) / 1000);
          target.attributes[13] =
              (short) (target.attributes[13] - (target.attributes[13] << 1) * game.player.skillTable[0][1] /
                              100);
          target.attributes[13] = (short) (target.attributes[13] * hitScale / 10);
          if (target.attributes[13] < 0) {
            target.attributes[13] = 0;
          }
        }
        // A basic attack by the player builds charge from the damage, and hits from rows 24 to 27
        // give melee targets a shove in direction row - 24; effectTimers[4] returns that percent
        // of the damage as health, up to the maximum.
        if (skill == 3) {
          if (type == 1) {
            gainCharge(target.attributes[13], false);
            if (state[7] >= 24 && state[7] <= 27 && isMeleeType(target)) {
              target.pendingEffect = 1;
              target.effectParam = (byte) (state[7] - 24);
            }
          }
          if (effectTimers[4] > 0) {
            hp[0] += target.attributes[13] * effectTimers[4] / 100;
            if (hp[0] > hp[1]) {
              hp[0] = hp[1];
            }
          }
        }
        else if (skill == 15) {
          skillFlag = true;
          target.attributes[13] =
              (short) (target.attributes[13] * (10 + game.player.skillTable[1][1]) / 20);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
        }
        else if (skill == 16) {
          skillFlag = true;
          target.attributes[13] =
              (short) (target.attributes[13] * (4 + game.player.skillTable[5][1]) / 20);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
        }
        else if (skill == 17) {
          target.attributes[13] =
              (short) (target.attributes[13] * (4 + game.player.skillTable[5][1]) / 20);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
        }
        else if (skill == 18) {
          target.attributes[13] =
              (short) (target.attributes[13] * (4 + game.player.skillTable[8][1]) / 20);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          if (isMeleeType(target)) {
            target.effectTimers[9] = (byte) (2 + 3 * game.player.skillTable[8][1]);
          }
        }
        else if (skill == 19) {
          if (type == 1) {
            target.attributes[13] =
                (short) (target.attributes[13] * (10 + game.player.skillTable[6][1]) / 20);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
          else {
            target.attributes[13] =
                (short) (target.attributes[13] * (10 + game.player.skillTable[6][1]) / 10);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
        }
        else if (skill == 20) {
          if (type == 1) {
            target.attributes[13] =
                (short) (target.attributes[13] * (10 + game.player.skillTable[7][1]) / 10);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
          else {
            target.attributes[13] =
                (short) (target.attributes[13] * (10 + game.player.skillTable[7][1]) / 10);
            target.attributes[13] = (short) (
                (target.attributes[13] << 1) +
                target.attributes[13] * game.player.attributes[8] / 4000);
          }
          // A melee target gets effectTimers[11] at 50 with chance 20 + 2 * level percent.
          if (game.randomInt(100) < 20 + (game.player.skillTable[7][1] << 1) && isMeleeType(target)) {
            target.effectTimers[11] = 50;
          }
        }
        else if (skill == 21) {
          if (type == 1) {
            target.attributes[13] =
                (short) (target.attributes[13] * (8 + game.player.skillTable[11][1]) / 5);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
          else {
            target.attributes[13] =
                (short) (target.attributes[13] * (8 + game.player.skillTable[11][1]) / 2);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
          // Melee targets are shoved along the attacker's row, counted from base 76 for the player
          // and 24 for others.
          if (isMeleeType(target)) {
            target.pendingEffect = 1;
            if (type == 1) {
              target.effectParam = (byte) (state[7] - 76);
            }
            else {
              target.effectParam = (byte) (state[7] - 24);
            }
          }
        }
        else if (skill == 22) {
          if (type == 1) {
            target.attributes[13] =
                (short) (target.attributes[13] * (6 + game.player.skillTable[9][1]) / 10);
            target.attributes[13] =
                (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          }
          else {
            target.attributes[13] =
                (short) (target.attributes[13] * (6 + game.player.skillTable[9][1]) / 10);
            target.attributes[13] = (short) (
                (target.attributes[13] << 1) +
                target.attributes[13] * game.player.attributes[8] / 4000);
          }
          // A melee target gets effectTimers[11] at 50 with chance 30 + 10 * level percent.
          if (game.randomInt(100) < 30 + game.player.skillTable[9][1] * 10 && isMeleeType(target)) {
            target.effectTimers[11] = 50;
          }
        }
        else if (skill == 23) {
          // Damage rises by 15 percent per level; the target is marked skillReady for action 23,
          // and melee targets get shove type 2.
          target.attributes[13] =
              (short) (target.attributes[13] * (100 + 15 * game.player.skillTable[13][1]) / 100);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
          skillFlag = true;
          target.skillReady = true;
          if (isMeleeType(target)) {
            target.pendingEffect = 2;
            target.effectParam = (byte) (state[7] - 76);
          }
        }
        else if (skill == 26) {
          // Skill 26 deals no damage; the -1 is clamped to 0 below, but the hit reaction and popup
          // still happen.
          target.attributes[13] = -1;
        }
        else if (skill == 27) {
          target.attributes[13] =
              (short) (target.attributes[13] * (3 + 2 * game.player.skillTable[14][1]) / 10);
          target.attributes[13] =
              (short) (target.attributes[13] + target.attributes[13] * game.player.attributes[8] / 4000);
        }
        else if (skill == 31) {
          // A fixed 500 + 10 * player level, and hitScale goes back to 10 so the popup and flash
          // show a normal hit.
          target.attributes[13] = (short) (500 + 10 * game.player.state[5]);
          hitScale = 10;
        }
        else if (skill == 35) {
          // The shove direction is set only when the player attacks; other attackers leave the
          // target's last effectParam.
          target.pendingEffect = 1;
          if (type == 1) {
            target.effectParam = (byte) (state[7] - 12);
          }
        }
        else if (skill == 45) {
          target.pendingEffect = 1;
          target.attributes[13] = (short) (target.attributes[13] << 1);
          target.effectParam = (byte) (state[7] - 24);
          target.effectTimers[9] = 20;
        }
        else if (skill == 73) {
          ;
        }
        else if (skill == 74) {
          target.attributes[13] = (short) (target.attributes[13] << 2);
          target.effectTimers[11] = 120;
        }
        else if (skill == 46) {
          target.attributes[13] =
              (short) (target.attributes[13] * 3 / 2);
          target.effectTimers[9] = 30;
        }
        else if (skill == 48) {
          target.effectTimers[9] = 30;
        }
        else if (skill == 55) {
          target.effectTimers[9] = 20;
        }
        else if (skill == 58) {
          ;
        }
        else if (skill == 71) {
          ;
        }
        else if (skill == 63) {
          // The attacker's type decides the effect: type 12 sets timer 13, type 13 resets the
          // player's shakeCount and sets timer 11, type 15 sets timer 12.
          if ( (typeCode >> 4 & 63) == 12) {
            target.effectTimers[13] = 80;
          }
          if ( (typeCode >> 4 & 63) == 13) {
            game.player.shakeCount = 0;
            target.effectTimers[11] = 100;
          }
          if ( (typeCode >> 4 & 63) == 15) {
            target.effectTimers[12] = 80;
          }
        }
        // A type-1 target with a cooldown or block chance may block a basic attack, with chance 30
        // + effectTimers[1] while cooldown runs and effectTimers[1] alone otherwise. A block turns
        // the target to the attacker in action 28 and returns, so no later unit in the list is
        // struck.
        if ( (target.typeCode >> 4 & 63) == 1 && (target.cooldown > 0 || target.effectTimers[1] > 0) &&
            game.randomInt(100) <
            (target.cooldown > 0 ? 30 + target.effectTimers[1] : (int) target.effectTimers[1]) &&
            skill == 3) {
          target.computeDirection(dirs, attributes[0], attributes[1]);
          target.setAction(dirs[4], dirs[4], 28);
          return;
        }
        // Type 4 blocks the same way, using altCooldown instead of cooldown.
        if ( (target.typeCode >> 4 & 63) == 4 && (target.altCooldown > 0 || target.effectTimers[1] > 0) &&
            game.randomInt(100) <
            (target.altCooldown > 0 ? 30 + target.effectTimers[1] : (int) target.effectTimers[1]) &&
            skill == 3) {
          target.computeDirection(dirs, attributes[0], attributes[1]);
          target.setAction(dirs[4], dirs[4], 28);
          return;
        }
        // While alert is set, a target with bounces left deflects any hit: it uses one bounce,
        // steps 10 pixels opposite its facing and enters action 30, ending the strike. Types 6 and
        // 7 instead block basic attacks whose direction matches their opposite facing, with chance
        // 30 or 40 percent.
        if (alert && target.bounces > 0 ||
            (target.typeCode >> 4 & 63) == 6 || (target.typeCode >> 4 & 63) == 7) {
          if ( (target.typeCode >> 4 & 63) != 6 && (target.typeCode >> 4 & 63) != 7) {
            --target.bounces;
            target.computeDirection(dirs, attributes[0], attributes[1]);
            target.relocate(10, target.state[11] % 4 + 2 > 3 ? (int) (byte) (target.state[11] % 4 - 2)
                : (int) (byte) (target.state[11] % 4 + 2));
            target.setAction(dirs[4], dirs[4], 30);
            return;
          }
          // The opposite of facing f is (f % 4 + 2) wrapped to 0..3: facing 1 gives 3 and facing 2
          // gives 0.
          byte opposite = target.state[11] % 4 + 2 > 3 ? (byte) (target.state[11] % 4 - 2) : (byte) (target.state[11] % 4 + 2);
          int blockChance;
          if ( (target.typeCode >> 4 & 63) == 6) {
            blockChance = 30;
          }
          else {
            blockChance = 40;
          }
          if (game.randomInt(100) < blockChance && skill == 3 && state[9] == opposite) {
            target.computeDirection(dirs, attributes[0], attributes[1]);
            target.relocate(10, opposite);
            target.setAction(dirs[4], dirs[4], 30);
            return;
          }
        }

        // Each player hit extends the combo count and sets its timer to 20.
        if (type == 1) {
          game.player.comboHits++;
          game.player.comboTimer = 20;
        }
        // An aura remainder of 2 heals the player by ((n / 3) + 1) * 2 percent of the damage, at
        // least 1; n = 5 gives 4 percent.
        if (type == 1 && game.player.itemSlots[0][4] % 3 == 2 && skill == 3) {
          int percent = game.player.itemSlots[0][4] / 3 + 1 << 1;
          short heal;
          if ( (heal = (short) (target.attributes[13] * percent / 100)) < 1) {
            heal = 1;
          }
          game.player.hp[0] += heal;
          if (game.player.hp[0] > game.player.hp[1]) {
            game.player.hp[0] = game.player.hp[1];
          }
        }
        // Damage is clamped to 0..9999 before it is applied.
        if (target.attributes[13] < 0) {
          target.attributes[13] = 0;
        }
        if (target.attributes[13] > 9999) {
          target.attributes[13] = 9999;
        }

        if (target.state[39] == 1) {
          target.state[39] = 2;
        }

        // Targets in the listed special actions keep their action. All others turn toward the
        // attacker in hit action 8, may get status timers from the attacker's item effects in
        // effectTimers[2], [3] and [6], and have state[42] cleared.
        if (target.state[10] != 18 && target.state[10] != 19 && target.state[10] != 20 &&
            target.state[10] != 21 && target.state[10] != 22 && target.state[10] != 23 &&
            target.state[10] != 24 && target.state[10] != 25 && target.state[10] != 70 &&
            target.state[10] != 26 && target.state[10] != 69 && target.state[10] != 35 &&
            target.state[10] != 36 && target.state[10] != 37 && target.state[10] != 38 &&
            target.state[10] != 75 && target.state[10] != 46 && target.state[10] != 49 &&
            target.state[10] != 50 && target.state[10] != 53 && target.state[10] != 51 &&
            target.state[10] != 55 && target.state[10] != 74) {
          target.computeDirection(dirs, attributes[0], attributes[1]);
          target.setAction(dirs[4], dirs[4], 8);
          if (effectTimers[2] > 0 && game.randomInt(100) < effectTimers[2] && isMeleeType(target)) {
            target.effectTimers[9] = game.effectDurations[2];
          }
          if (effectTimers[3] > 0 && game.randomInt(100) < effectTimers[3] && isMeleeType(target)) {
            target.effectTimers[11] = game.effectDurations[0];
          }
          if (effectTimers[6] > 0 && game.randomInt(100) < effectTimers[6] && isMeleeType(target)) {
            target.effectTimers[10] = game.effectDurations[0];
          }
          target.state[42] = 0;
        }
        // Zero health forces action 8 even during special actions, so the end of that action can
        // start death.
        target.hp[0] -= target.attributes[13];
        if (target.hp[0] <= 0) {
          target.hp[0] = 0;
          target.state[42] = 0;
          target.setAction(dirs[4], dirs[4], 8);
        }

        // Targets with state[13] above 1 feed the target bar: the first hit fills it with maximum
        // and current health, level, id, state[24] and the name from column 0, and later hits on
        // the same id only refresh current health.
        if (target.state[13] > 1) {
          if (!game.targetBarShown) {
            game.targetBarShown = true;
            game.player.effectTimer = 30;
            game.player.timerBar[0] = target.hp[1];
            game.player.timerBar[1] = target.hp[0];
            game.player.timerBar[2] = target.state[5];
            game.player.timerBar[3] = target.state[13];
            game.player.timerBar[4] = target.state[24];
            String[] name = {""};
            GameUtil.readCell(game.core.unitTable, target.templateId, 0, 0, name, false);
            game.player.statusText = name[0];
          }
          else if (target.state[13] == game.player.timerBar[3]) {
            game.player.effectTimer = 30;
            game.player.timerBar[1] = target.hp[0];
          }
        }
        // Recording the attacker's state[13] lets skillFlag skip this target on repeat hits.
        target.state[41] = state[13];

        // The popup's countdown starts at the length of the font's second element, critFont for
        // criticals and damageFont otherwise.
        short[] popup = {
                          target.attributes[13],
                          hitScale > 10 ? (short)
                          ((short[]) game.core.critFont.elementAt(1)).length : (short)
                          ((short[]) game.core.damageFont.elementAt(1)).length,
                          (short) hitScale
            };

        target.popups.addElement(popup);
        // A critical sets a 6-step flash of kind 4 and a normal hit a 5-step flash of kind 0, both
        // drawn by drawBody.
        if (hitScale > 10) {
          target.state[43] = 6;
          target.state[45] = 4;
        }
        else {
          target.state[43] = 5;
          target.state[45] = 0;
        }
      }
    }
  }

  private int loadFrameData( int anim, int frame, int mode ) {
    // hitBox is cleared first so a frame without data never keeps the previous strike rectangle.
    hitBox[3] = hitBox[2] = hitBox[1] = hitBox[0] = 0;
    int ref;
    // A -1 from getFrameInfo means the frame has no data, and 0 is returned.
    if ( (ref = game.core.getFrameInfo(animations[anim][frame])) == -1) {
      return 0;
    }
    int result = 0;
    // The packed info holds frameStep in bits 26 to 29, a hit-rectangle index in bits 13 to 25 and
    // a body-rectangle index in bits 0 to 12; the modes return 1, 2 or 4, and 0 when no rectangle
    // is found.
    switch (mode) {
      case 0:
        frameStep = (byte) ( (ref >> 26) & 15);
        result = 1;
        break;
      case 1:
        {
          int rect;
          if ( (rect = game.core.getFrameRect( (ref >> 13) & 8191)) != 0) {
            // Each rectangle byte is stored offset by 128, so a stored 120 gives -8 and 140 gives
            // 12.
            hitBox[0] = (byte) ( (byte) (rect >>> 24) - 128);
            hitBox[1] = (byte) ( (byte) (rect >> 16) - 128);
            hitBox[2] = (byte) ( (byte) (rect >> 8) - 128);
            hitBox[3] = (byte) ( (byte) (rect) - 128);
            result = 2;
          }
          break;
        }
      case 2:
        {
          int rect;
          if ( (rect = game.core.getFrameRect(ref & 8191)) != 0) {
            attackRange[0] = (byte) ( (byte) (rect >>> 24) - 128);
            attackRange[1] = (byte) ( (byte) (rect >> 16) - 128);
            attackRange[2] = (byte) ( (byte) (rect >> 8) - 128);
            attackRange[3] = (byte) ( (byte) (rect) - 128);
            result = 4;
          }
          break;
        }
      default:
        break;
    }
    return result;
  }

  private void relocate( int distance, int direction ) {
    // The unit moves distance pixels in direction only when resolveCollision finds no blocker;
    // otherwise it stays where it is.
    short[] next = game.tileToScreen(attributes[0],
                                              attributes[1], distance, direction);
    short nextX = next[0];
    short nextY = next[1];
    Unit blocker;
    if ( (blocker = game.resolveCollision(nextX, nextY, typeCode >> 16 & 255,
                                        typeCode >>> 24, this, true, null, 3)) ==
        null) {
      attributes[0] = nextX;
      attributes[1] = nextY;
      short[] tile = game.screenToMap(attributes[0], attributes[1], null, true);
      state[0] = (byte) tile[0];
      state[1] = (byte) tile[1];
    }
  }

  /**
   * Resets the unit's health, queues and effects and returns it to idle.
   */
  void resetState() {
    // In mode 2, types 4, 5, 14 and 15 are moved back to fixed tiles with effect 53 queued at a
    // fixed point, unless a unit of the linked type 17, 19 or 3 has readyFlag set, in which case
    // the reset stops before anything else changes.
    int type = typeCode >> 4 & 63;
    if (game.mode == 2) {
      if (type == 4) {
        for (int index = 0; index < game.entities.size(); index++) {
          Unit other;
          if ( ( (other = (Unit) game.entities.elementAt(index)).typeCode >> 4 & 63) == 17 && other.readyFlag) {
            return;
          }
        }
        short[] position = new short[2];
        game.isoToScreen(5, 9, position);
        game.combat.queueEntry(position[0], position[1], 0, 53,
                               80, null);
        state[0] = 7;
        state[1] = 10;
        game.isoToScreen(state[0], state[1], attributes);
      }
      else if (type == 5) {
        for (int index = 0; index < game.entities.size(); index++) {
          Unit other;
          if ( ( (other = (Unit) game.entities.elementAt(index)).typeCode >> 4 & 63) == 19 && other.readyFlag) {
            return;
          }
        }
        short[] position = new short[2];
        game.isoToScreen(21, 9, position);
        game.combat.queueEntry(position[0], position[1], 0, 53,
                               80, null);
        state[0] = 19;
        state[1] = 10;
        game.isoToScreen(state[0], state[1], attributes);
      }
      else if (type == 14 || type == 15) {
        for (int index = 0; index < game.entities.size(); index++) {
          Unit other;
          if ( ( (other = (Unit) game.entities.elementAt(index)).typeCode >> 4 & 63) == 3 && other.readyFlag) {
            return;
          }
        }
        short[] position = new short[2];
        game.isoToScreen(13, 8, position);
        game.combat.queueEntry(position[0], position[1], 0, 53,
                               80, null);
        if (type == 14) {
          state[0] = 11;
          state[1] = 9;
          game.isoToScreen(state[0], state[1], attributes);
        }
        else if (type == 15) {
          state[0] = 15;
          state[1] = 9;
          game.isoToScreen(state[0], state[1], attributes);
        }
      }
    }
    // Restores health and attributes[4], base delay and speed, clears the queues, timers 8 to 13
    // and the flash, then returns to idle.
    hp[0] = hp[1];
    attributes[4] = attributes[6];
    cameraFollow = false;
    waypoints.removeAllElements();
    hitQueue.removeAllElements();
    popups.removeAllElements();
    for (int slot = 0; slot < 6; slot++) {
      effectTimers[slot + 8] = 0;
    }
    state[43] = 0;
    state[21] = state[31];
    state[22] = state[32];
    setAction(state[9], state[11], 0);
    game.dirtyFlags |= 2;
  }

  protected final void setRoamArea( int area, int unused ) {
    roam(area);
  }

  /**
   * Six {x, y} points toward the roam anchor, rebuilt by roam and by actions 35 and 36; death of
   * types 30 to 32 clears it.
   */
  public int[][] path;
  /**
   * Number of points in path; stepsToTarget divides the distance by it.
   */
  static short pathLength = 6;

  /**
   * Set from template column 23 or by action 51; strikeInArea target mode 0 skips airborne targets
   * and mode 1 skips the rest.
   */
  protected boolean airborne = false;
  /**
   * Chooses the mounted walking rows; reaching the last waypoint dismounts the player through
   * action 12.
   */
  protected boolean mounted = false;

  /**
   * 1-based cast row drawn by drawCast, with 0 meaning none.
   */
  protected byte castFrame = 0;
  private byte subFrame = 0;
  protected boolean looping = false;
  /**
   * While positive on the player, units of other types cannot strike.
   */
  protected int reserved = 0;
  protected byte variant = 0;
  protected short bonusHits = 0;
  protected short bonusSkill = 0;
  /**
   * While positive on a type-1 target it adds 30 to the block chance against basic attacks; action
   * 69 sets it to 400.
   */
  protected short cooldown = 0;
  protected short altCooldown = 0;
  private boolean spawnDone = false;
  byte summonCount = 0;
  /**
   * While positive, action 29 keeps restarting with alert set.
   */
  protected byte chargeTimer = 0;
  /**
   * Deflections left for this unit while alert is set; each one sends it into action 30.
   */
  private byte bounces = 0;
  /**
   * Static, so one unit's charge action makes every unit's strikes check target bounces.
   */
  private static boolean alert;
  /**
   * Projectile point moved by stepMove; -1 when none is flying.
   */
  private short stepX = -1, stepY = -1;
  private short targetX, targetY;
  private boolean moving = false;

  /**
   * Set in mode 2 by update; resetState skips the respawn of linked types while any unit of the
   * linked type has it.
   */
  private boolean readyFlag = false;

  /** Random drift shared by roaming units. */
  private static int driftX, driftY, driftTimer;
  /**
   * Per unit, while the drift values it controls are static and shared by every roaming unit.
   */
  private boolean driftStarted = false;

  /** The point the roaming unit's path leads to. */
  private short anchorX, anchorY;
  /** Roaming bounds. */
  private short minX, maxX;
  /**
   * The four bounds are compared as written in roam: x against minX and maxY, y against maxX and
   * minY.
   */
  private short maxY, minY;

  /**
   * Areas 30 to 32 each set an anchor and bounds; any other area keeps the previous ones.
   */
  public final void roam(int area) {
    switch (area) {
      case 30:
        anchorX = 96;
        anchorY = 8;
        minX = 100;
        maxY = 120;
        maxX = 48;
        minY = 68;
        break;

      case 31:
        anchorX = 176;
        anchorY = 8;
        minX = 176;
        maxY = 196;
        maxX = 64;
        minY = 84;
        break;

      case 32:
        anchorX = 256;
        anchorY = 8;
        minX = 266;
        maxY = 286;
        maxX = 48;
        minY = 68;
        break;

      default:
        break;
    }

    // A new Random is made on each call.
    Random random = new Random();

    // Starting a drift picks a timer of 0 to 9 and a step of -2 to 2 per axis; the timer then
    // counts down and at zero the next call picks again.
    if (! (driftStarted)) {
      driftStarted = true;
      driftTimer = (byte) Math.abs(random.nextInt() % 10);
      driftX = (random.nextInt() % 3);
      driftY = (random.nextInt() % 3);
    }
    else {
      if (driftTimer > 0) {
        --driftTimer;
      }
      else {
        driftStarted = false;
      }
    }

    // A drift that points further out of bounds is reversed and grown by 1: -2 becomes 3 and 2
    // becomes -3.
    if (attributes[0] < minX) {
      if (driftX < 0) {
        driftX = ( -driftX + 1);
      }
    }
    else if (attributes[0] > maxY) {
      if (driftX > 0) {
        driftX = ( -driftX - 1);
      }
    }
    if (attributes[1] < maxX) {
      if (driftY < 0) {
        driftY = ( -driftY + 1);
      }
    }
    else if (attributes[1] > minY) {
      if (driftY > 0) {
        driftY = ( -driftY - 1);
      }
    }

    attributes[0] += driftX;
    attributes[1] += driftY;

    // The path is rebuilt on each call: six points, each one step of stepsToTarget past the
    // previous along the line to the anchor.
    path = new int[pathLength][2];
    for (int row = 0; row < path.length; row++) {
      for (int column = 0; column < path[row].length; column++) {
        path[row][column] = 0;
      }
    }
    byte steps = stepsToTarget();
    for (int row = 0; row < pathLength; row++) {
      int[] point;
      if (row == 0) {
        point = computeNextPoint(attributes[0], attributes[1],
                              anchorX, anchorY,
                              attributes[0], attributes[1], steps);
      }
      else {
        point = computeNextPoint(attributes[0], attributes[1],
                              anchorX, anchorY,
                              path[row - 1][0], path[row - 1][1], steps);
      }
      path[row][0] = point[0];
      path[row][1] = point[1];
    }
  }

  private byte stepsToTarget() {
    // Returns the distance to the anchor divided by pathLength, so six steps cover it: an offset
    // of (30, 40) gives 2500, root 50 and 50 / 6 = 8 steps.
    int distanceSq =
        (attributes[0] - anchorX) * (attributes[0] - anchorX) +
         (attributes[1] - anchorY) * (attributes[1] - anchorY);
    int root;
    if (distanceSq < 0) {
      root = 0;
    }
    else if (distanceSq >= 3) {
      // iterative integer square root
      int value = distanceSq - 1;
      // Integer Newton steps with rounding on one less than the square: for 2499 the guesses run
      // 1250, 626, 315, 161, 88, 58, 51, 50 and stop when a guess repeats.
      int guess = value;
      for (int previous = 0; guess != previous; previous = guess, guess = (guess + value / previous + 1) / 2) {
      }
      root = guess;
    }
    else {
      // Squares of 1 or 2 give root 1, which divides down to 0 steps.
      root = 1;
    }
    return (byte) (root / pathLength);
  }

  private static int[] computeNextPoint(int fromX, int fromY,
                                        int toX, int toY,
                                        int lastX, int lastY,
                                        int step) {
    // Steps from the last point along the larger axis of the from-to line, snapping to the target
    // once within one step, and derives the other coordinate by linear interpolation scaled by
    // 100. From (0, 0) to (60, 30) with step 10 the next point is x 10 and y (150000 / -60 + 3000)
    // / 100 = 5.
    int nextX, nextY;
    if (Math.abs(toY - fromY) < Math.abs(toX - fromX)) {
      if (Math.abs(toX - lastX) < step) {
        nextX = toX;
        nextY = toY;
      }
      else {
        if (toX < fromX) {
          step = -step;
        }
        nextX = lastX + step;
        if (fromY != toY) {
          nextY = (100 * (nextX - toX) * (fromY - toY) / (fromX - toX) + toY * 100) / 100;
        }
        else {
          nextY = fromY;
        }
      }
    }
    else {
      if (Math.abs(toY - lastY) < step) {
        nextX = toX;
        nextY = toY;
      }
      else {
        if (toY < fromY) {
          step = -step;
        }
        nextY = lastY + step;
        if (fromX != toX) {
          nextX = 100 * (nextY - toY) * (fromX - toX) / (fromY - toY) / 100 + toX;
        }
        else {
          nextX = fromX;
        }
      }
    }
    return new int[] {nextX, nextY};
  }

  public static short[] nextPointShort(int fromX, int fromY,
                                       int toX, int toY,
                                       int lastX, int lastY, int step) {
    // Same line-following as computeNextPoint, without the snap to the target; a step toward
    // smaller coordinates is always -8 whatever step was given, and the result is cut to short.
    int nextX, nextY;
    if (Math.abs(toY - fromY) < Math.abs(toX - fromX)) {
      if (toX < fromX) {
        step = -8;
      }
      nextX = lastX + step;
      if (fromY != toY) {
        nextY = (100 * (nextX - toX) * (fromY - toY) / (fromX - toX) + toY * 100) / 100;
      }
      else {
        nextY = fromY;
      }
    }
    else {
      if (toY < fromY) {
        step = -8;
      }
      nextY = lastY + step;
      if (fromX != toX) {
        nextX = 100 * (nextY - toY) * (fromX - toX) / (fromY - toY) / 100 + toX;
      }
      else {
        nextX = fromX;
      }
    }
    return new short[] {
               (short)
               nextX,
               (short)
               nextY};
  }

  /**
   * Returns false for types 8, 9, 18 and 30 to 32, the same types counted as bosses in tryAct, and
   * true for every other type; hits only shove or add status timers when it is true.
   */
  private static boolean isMeleeType(Unit other) {
    if ( (other.typeCode >> 4 & 63) != 8 &&
        (other.typeCode >> 4 & 63) != 9 &&
        (other.typeCode >> 4 & 63) != 18 &&
        (other.typeCode >> 4 & 63) != 30 &&
        (other.typeCode >> 4 & 63) != 31 &&
        (other.typeCode >> 4 & 63) != 32) {
      return true;
    }
    return false;
  }
}
