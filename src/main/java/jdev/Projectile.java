/*
 * Runs one projectile or skill effect spawned by a unit: it animates, moves along a direction or a
 * straight line, detects units in its hit box or on its path, and applies damage, criticals, hit
 * reactions and damage popups. init must run before update or draw: it copies the owner's skill
 * level and damage range into the byte and short state arrays, picks the behaviour from the kind
 * code and places the effect. Each update advances the animation clock, then either checks the
 * current frame's hit box (range 0) or steps the position and asks the stage for a collision. A
 * negative animation index in state[3] marks the object as finished, and update, draw and the
 * stage's dirty flags all check it.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * One instance is reused across shots: the constructor only allocates the arrays and init resets
 * every slot it reads.
 */
public final class Projectile {
  private GameStage stage = null;
  /**
   * Byte slots: 0-1 map cell, 2 step size, 3 animation index (-1 ends it), 4 kind, 5 frame, 8
   * direction, 10 owner skill level, 12 side flag, 13 hit id, 14 hit box enabled.
   */
  protected byte[] state = null;
  /**
   * Low 4 bits hold the frame delay, bits 10-15 the step size, and bits 16-23 and 24-31 two values
   * passed to resolveCollision.
   */
  private int packed = 0;
  /**
   * One row of frame ids per animation, indexed by state[3] and state[5].
   */
  private short[][] frames = null;
  /**
   * The unit that supplies the damage range and skill levels; it is passed as the attacker and is
   * never hit by its own projectile.
   */
  private Unit target = null;
  /**
   * Slots: 0-1 position, 2 travel range (0 means it stays in place and uses frame hit boxes), 3
   * distance travelled, 4 base damage.
   */
  protected short[] shorts = null;
  private int fromX = 0, fromY = 0, toX = 0, toY = 0;
  /**
   * Hit box corners relative to the position, filled by loadFrame mode 1.
   */
  private byte[] offsets = null;
  protected byte[] bytes = null;
  private byte tick = 0;
  /**
   * Per-frame multiplier on the delay in packed, read from the frame data by loadFrame mode 0.
   */
  private byte speed = 0;
  
  public Projectile(GameStage stage) {
    this.stage = stage;
    this.state = new byte[15];
    // Starts finished, so update and draw do nothing before init.
    this.state[3] = -1;
    this.speed = 1;
    this.offsets = new byte[4];
    this.bytes = new byte[4];
    this.shorts = new short[5];
  }
  
  final void init(int x, int y, short[][] frames, int packed, int kind, int direction, int skillId, Unit target, int hitId) {
    this.packed = packed;
    this.frames = frames;
    this.target = target;
    this.shorts[3] = 0;
    this.shorts[0] = (short)x;
    this.shorts[1] = (short)y;
    if (this.target != null) {
      // The owner's level in this skill feeds no formula here but is kept with the state.
      this.state[10] = this.target.skillTable[skillId][1];
    }
    this.state[2] = (byte)(this.packed >> 10 & 63);
    // The initial animation index equals the direction; the kinds that use a single animation
    // reset it to 0 below.
    this.state[8] = this.state[3] = (byte)direction;
    if (skillId == 80) {
      this.state[4] = 80;
    } else {
      this.state[4] = (byte)kind;
    }
    this.state[5] = 0;
    this.state[6] = 0;
    this.state[9] = 1;
    this.state[7] = 0;
    this.state[11] = 0;
    this.state[12] = 0;
    this.tick = 0;
    this.speed = 1;
    this.bytes[0] = 0;
    this.bytes[1] = 0;
    this.bytes[2] = 0;
    this.bytes[3] = 0;
    this.state[13] = (byte)hitId;
    this.state[14] = 1;
    this.shorts[4] = 0;
    // Mode 2 fills bytes from frame 0 of animation 0, before any kind-specific animation choice.
    loadFrame(0, 0, 2);
    // The side flag is compared with each unit's state[13] so the hit box only damages the other
    // side.
    if (this.target != null && this.target.state[13] == 1) {
      this.state[12] = 1;
    }
    GameUtil.readCell(this.stage.core.skillDefs, skillId, 2, 0, null, false);
    switch (this.state[4]) {
      case 22:
        // Doubles the owner's roll: with a range 10..20 the damage falls between 20 and 40.
        this.shorts[4] = (short)((this.target.attributes[10] << 1) + (this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10] + 1) << 1));
        this.shorts[2] = 72;
        this.state[2] = 8;
        this.state[7] = 0;
        // Odd directions also lift the start point by a third of the owner's height offset.
        if (this.state[8] % 2 != 0) {
          this.shorts[1] = (short)(this.shorts[1] - this.target.heightOffset / 3);
        }
        // Moves the start half a unit width (and, unless direction 0, half the height offset)
        // along the direction, so the shot begins at the owner's edge.
        this.shorts[0] = (short)(this.shorts[0] + (GameStage.DIRECTIONS[this.state[8]][0] * this.target.width / 2));
        if (this.state[8] != 0) {
          this.shorts[1] = (short)(this.shorts[1] + (GameStage.DIRECTIONS[this.state[8]][1] * this.target.heightOffset / 2));
        }
        this.state[3] = 0;
        this.state[11] = 1;
        break;
      case 23:
        this.shorts[4] = (short)(this.target.attributes[10] + this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10] + 1));
        this.shorts[2] = 1200;
        this.state[7] = 0;
        this.fromX = this.shorts[0];
        this.fromY = this.shorts[1];
        // Kind 23 flies toward the player's position captured here; later player movement does not
        // steer it.
        this.toX = this.stage.player.attributes[0];
        this.toY = this.stage.player.attributes[1];
        this.state[3] = 0;
        this.state[2] = 6;
        this.state[11] = 1;
        break;
      case 25:
        if (this.target == this.stage.player) {
          // Before rolling, the player's damage range is recomputed from attributes 21 and 7.
          this.target.attributes[10] = (short)(this.target.attributes[21] / 2 + this.target.attributes[21] * this.target.attributes[7] / 1300 + this.target.attributes[7] / 3);
          this.target.attributes[11] = (short)(this.target.attributes[21] / 2 + this.target.attributes[21] + this.target.attributes[7] / 3);
          // Example: roll 15 with skill level 5 gives 15 * 10 / 5 = 30; attribute 8 of 400 then
          // adds 30 * 400 / 4000 = 3, giving 33.
          this.shorts[4] = (short)((this.target.attributes[10] + this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10] + 1)) * (5 + this.stage.player.skillTable[13][1]) / 5);
          this.shorts[4] = (short)(this.shorts[4] + this.shorts[4] * this.stage.player.attributes[8] / 4000);
        } else {
          // Other owners get their maximum plus twice a roll bounded by the range width.
          this.shorts[4] = (short)(this.target.attributes[11] + (this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10]) << 1));
        } 
        this.shorts[2] = 0;
        this.state[7] = 0;
        this.state[3] = 0;
        this.state[11] = 0;
        break;
      case 28:
        this.target.attributes[10] = (short)(this.target.attributes[21] / 2 + this.target.attributes[21] * this.target.attributes[7] / 1300 + this.target.attributes[7] / 3);
        this.target.attributes[11] = (short)(this.target.attributes[21] / 2 + this.target.attributes[21] + this.target.attributes[7] / 3);
        this.shorts[2] = 1200;
        this.state[7] = 0;
        this.state[11] = 0;
        if (this.target == this.stage.player) {
          // Roll times (40 + skill level) halved; the next line doubles that and adds the
          // attribute 8 share.
          this.shorts[4] = (short)((this.target.attributes[10] + this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10] + 1)) * (40 + this.stage.player.skillTable[2][1]) / 2);
          this.shorts[4] = (short)((this.shorts[4] << 1) + this.shorts[4] * this.stage.player.attributes[8] / 4000);
        } else {
          // Kind 28 keeps its direction-based animation and range 1200, but a non-player owner
          // gets a fixed 100 damage.
          this.shorts[4] = 100;
        } 
        break;
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
        // Kinds 36 to 40 stay in place on animation 0 and deal an ordinary roll from the owner's
        // range.
        this.shorts[2] = 0;
        this.state[7] = 0;
        this.state[3] = 0;
        this.state[11] = 0;
        this.shorts[4] = (short)(this.target.attributes[10] + this.stage.randomInt(this.target.attributes[11] - this.target.attributes[10] + 1));
        break;
      case 80:
        this.shorts[2] = 0;
        this.state[7] = 0;
        // Kind 80 draws and animates but its hit box is never tested.
        this.state[14] = 0;
        break;
      default:
        break;
    } 
    // The map cell is cached in state[0] and state[1] and refreshed after each move.
    short[] screen = this.stage.screenToMap(this.shorts[0], this.shorts[1], null, true);
    this.state[0] = (byte)screen[0];
    this.state[1] = (byte)screen[1];
  }
  
  final void update() {
    // A finished projectile drops its owner reference and asks the stage to redraw.
    if (this.state[3] == -1) {
      this.target = null;
      this.stage.dirtyFlags |= 0x2;
      return;
    } 
    boolean finished;
    finished = false;
    if (this.state[3] >= 0 && this.frames != null) {
      this.tick++;
      // The tick wraps below 126 so the byte never overflows.
      this.tick = (byte)(this.tick % '~');
      int delay;
      // A delay under 2 advances every call; otherwise, e.g. delay 3 with speed 2, the frame
      // changes every 6 calls.
      if ((delay = this.packed & 15) < 2 || this.tick % (delay * this.speed) == 0) {
        this.tick = 0;
        int frameCount = this.frames[this.state[3]].length;
        // Wrapping past the last frame resets to 0 and marks the loop as finished, which drives
        // the removal checks below.
        if (this.state[5] + 1 < frameCount) {
          this.state[5] = (byte)(this.state[5] + 1);
        } else {
          this.state[5] = 0;
          finished = true;
        } 
        loadFrame(this.state[3], this.state[5], 0);
        this.stage.dirtyFlags |= 0x1;
      } 
    } 
    // On the last animation with state[7] set, the object only plays out the loop and then ends,
    // skipping movement and hits.
    if (this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
      if (finished) {
        this.stage.dirtyFlags |= 0x2;
        this.state[3] = -1;
      } 
      return;
    } 
    if (this.shorts[2] == 0) {
      if (finished) {
        // At loop end an owner with queued repeats spends one and queues another combat entry at
        // its own position.
        if (this.target != null && this.target.state[42] > 0) {
          this.target.state[42] = (byte)(this.target.state[42] - 1);
          this.stage.combat.queueEntry(
              this.target.attributes[0], 
              this.target.attributes[1], 
              this.target.state[9], 
              this.target.skillTable[this.target.state[44]][3], 1, 
              this.target);
        } 
        // Clearing every unit's active flag lets units marked by kind 27 be hit again in the next
        // loop.
        for (int i = 0; i < this.stage.sortedEntities.size(); i++) {
          Unit unit = (Unit)this.stage.sortedEntities.elementAt(i);
          unit.active = false;
        } 
        // Kind 28 keeps looping; other stationary kinds end after one loop.
        if (this.state[4] != 28) {
          this.stage.dirtyFlags |= 0x2;
          this.state[3] = -1;
        } 
      } else {
        // Screen shake is tied to specific frames of kinds 13 and 11.
        if (this.state[4] == 13 && this.state[5] == 7) {
          this.stage.hud.shakeAxes = 1;
          this.stage.hud.shakeTime = 4;
        } else if (this.state[4] == 11 && this.state[5] == 1) {
          this.stage.hud.shakeAxes = 1;
          this.stage.hud.shakeTime = 6;
        } 
        // the frame carries a hit box: damage every opposing unit inside it once per hit id
        if (this.state[4] != 80 && this.state[14] == 1 && (loadFrame(this.state[3], this.state[5], 1) >> 1 & 0x1) == 1) {
          // Hit box offsets are converted to absolute coordinates by adding the current position.
          short[] hitBox = { (short)(this.offsets[0] + this.shorts[0]), 
            (short)(this.offsets[1] + this.shorts[1]), 
            (short)(this.offsets[2] + this.shorts[0]), 
            (short)(this.offsets[3] + this.shorts[1]) };
          for (int i = 0; i < this.stage.sortedEntities.size(); i++) {
            Unit unit = (Unit)this.stage.sortedEntities.elementAt(i);
            // A unit is struck only if it is on the other side and its state[41] does not already
            // hold this hit id, so each unit takes at most one hit per hit id.
            if (unit.inRange && !unit.isInactive(true) && (unit.state[13] == 1 ? 1 : 0) != this.state[12]
                && unit.state[41] != this.state[13] && unit.isInRange(hitBox) && unit.animations != null) {
              hit(unit, this.target);
              unit.state[41] = this.state[13];
            } 
          } 
        } 
      } 
    } else {
      Unit unit;
      short[] next;
      // Only kind 23 adds to the travelled distance below, so it ends after 1200 / 6 = 200 steps.
      if (this.shorts[3] >= this.shorts[2]) {
        this.state[3] = -1;
        return;
      } 
      int mode = 3;
      if (this.state[4] == 23) {
        next = Unit.nextPointShort(this.fromX, this.fromY, this.toX, this.toY, this.shorts[0], this.shorts[1], 8);
        mode = 1;
        this.shorts[3] += this.state[2];
      } else {
        next = this.stage.tileToScreen(this.shorts[0], this.shorts[1], this.state[2], this.state[8]);
      } 
      // Mode 3 asks for a step from the tile path; kind 23 uses mode 1 with a point on its
      // straight line.
      unit = this.stage.resolveCollision(next[0], next[1], this.packed >> 16 & 255, this.packed >>> 24, this.target, true, this, mode);
      // Hitting another unit leaves the position unchanged; running into the owner ends the
      // projectile.
      if (unit != null && unit != this.target) {
        hit(unit, this.target);
      } else if (unit != null) {
        this.state[3] = -1;
      } 
      // Only a free step moves the projectile and recomputes its map cell.
      if (unit == null) {
        this.shorts[0] = next[0];
        this.shorts[1] = next[1];
        next = this.stage.screenToMap(this.shorts[0], this.shorts[1], null, true);
        this.state[0] = (byte)next[0];
        this.state[1] = (byte)next[1];
        this.stage.dirtyFlags |= 0x2;
      } 
    } 
  }
  
  /**
   * Filters out units that cannot be hit right now, then applies damage according to the kind and
   * decides whether the projectile ends.
   */
  private void hit(Unit victim, Unit attacker) {
    if (victim == null)
      return; 
    // While player.reserved is positive the player cannot be hit.
    if (this.stage.player.reserved > 0 && victim == this.stage.player)
      return; 
    // Victims in any of these action states are skipped; state 16 blocks only non-player units.
    if (victim.state[10] == 17 || (victim
      .state[10] == 16 && victim != this.stage.player) || victim.state[10] == 11 || victim
      .state[10] == 12 || victim.state[10] == 31 || victim
      .state[10] == 27 || victim
      .state[10] == 28 || victim.state[10] == 34 || victim
      .state[10] == 47 || victim.state[10] == 48 || victim
      .state[10] == 67 || victim.state[10] == 71)
      return; 
    // A unit flagged active by kind 27 is immune until the stationary loop clears the flag.
    if (victim.active)
      return; 
    // The hit direction is measured from the owner's position and passed on as the knockback
    // direction.
    byte[] direction = new byte[5];
    victim.computeDirection(direction, this.target.attributes[0], this.target.attributes[1]);
    // Kinds 21, 25 and 36-39 pierce: they stay alive after a hit; 22, 23, 27, 28 and 80 end on
    // first contact; other kinds do nothing.
    switch (this.state[4]) {
      case 21:
      case 25:
      case 36:
      case 37:
      case 38:
      case 39:
        if (victim.airborne)
          return; 
        applyDamage(victim, direction[4], (short)0, attacker);
        return;
      case 22:
      case 23:
      case 28:
        if (victim.airborne)
          return; 
        applyDamage(victim, direction[4], (short)0, attacker);
        this.state[3] = -1;
        return;
      // Kind 40 also strikes airborne units.
      case 40:
        applyDamage(victim, direction[4], (short)0, attacker);
        return;
      case 27:
        // Kind 27 uses damage mode 1, which skips the percentage reduction for player attacks.
        victim.active = true;
        applyDamage(victim, direction[4], (short)1, attacker);
        this.state[3] = -1;
        return;
      case 80:
        this.state[3] = -1;
        return;
    } 
    return;
  }
  
  /**
   * Draws at the world position shifted by the viewport offsets in slots 6 and 7.
   */
  final void draw(Graphics g, short[] clip) {
    if (this.state[3] < 0)
      return; 
    int screenX, screenY;
    screenX = this.shorts[0] + this.stage.viewport[6];
    screenY = this.shorts[1] + this.stage.viewport[7];
    GameUtil display;
    short[] animation;
    int frame;
    display = this.stage.core;
    animation = this.frames[this.state[3]];
    // The frame index is taken with the last frame index as the bound.
    frame = GameUtil.frameIndex(this.state[5], this.frames[this.state[3]].length - 1);
    display.drawSprite(g, animation, screenX, screenY, frame, -1, clip, GameUtil.screenWidth, GameUtil.screenHeight);
  }
  
  /**
   * Reads frame data and returns a bit: 1 for the speed read, 2 if a hit box was found, 4 if the
   * mode 2 rectangle was found, or 0 if the frame has no info.
   */
  private int loadFrame(int anim, int frame, int mode) {
    this.offsets[3] = 0;
    this.offsets[2] = 0;
    this.offsets[1] = 0;
    this.offsets[0] = 0;
    // Offsets and speed are cleared first so a frame without data leaves no stale hit box or
    // delay.
    this.speed = 1;
    int info;
    if ((info = this.stage.core.getFrameInfo(this.frames[anim][frame])) != -1) {
      int result = 0;
      int rect;
      switch (mode) {
        case 0:
          // Bits 26-29 of the frame info hold the speed.
          this.speed = (byte)(info >> 26 & 0xF);
          result = 1;
          break;
        case 1:
          if ((rect = this.stage.core.getFrameRect(info >> 13 & 0x1FFF)) != 0) {
            // Each packed byte is stored plus 128: byte 0x90 gives 144 - 128 = 16 and 0x70 gives
            // -16.
            this.offsets[0] = (byte)((byte)(rect >>> 24) - 128);
            this.offsets[1] = (byte)((byte)(rect >> 16) - 128);
            this.offsets[2] = (byte)((byte)(rect >> 8) - 128);
            this.offsets[3] = (byte)((byte)rect - 128);
            result = 2;
          } 
          break;
        case 2:
          // The low 13 bits index a second rectangle, stored in bytes instead of the hit box.
          if ((rect = this.stage.core.getFrameRect(info & 0x1FFF)) != 0) {
            this.bytes[0] = (byte)((byte)(rect >>> 24) - 128);
            this.bytes[1] = (byte)((byte)(rect >> 16) - 128);
            this.bytes[2] = (byte)((byte)(rect >> 8) - 128);
            this.bytes[3] = (byte)((byte)rect - 128);
            result = 4;
          } 
          break;
        default:
          break;
      }
      return result;
    } 
    return 0;
  }
  
  /**
   * Computes the damage number, rolls a critical, shows a popup, subtracts hit points and triggers
   * hit reactions and the target bar.
   */
  private void applyDamage(Unit victim, byte direction, short mode, Unit attacker) {
    // Records the hit id so the hit box loop in update skips this victim until a new hit id
    // arrives.
    victim.state[41] = this.state[13];
    int multiplier = 10;
    int roll = this.stage.randomInt(100);
    int critBonus = 0;
    // Player item level 6 (a positive multiple of 3) gives (6 / 3 + 1) * 5 = 15 extra critical
    // chance against others.
    if (victim != this.stage.player && this.stage.player.itemSlots[0][4] % 3 == 0
        && this.stage.player.itemSlots[0][4] > 0) {
      critBonus = (this.stage.player.itemSlots[0][4] / 3 + 1) * 5;
    } 
    // a critical hit doubles the damage
    if (roll < attacker.critChance + attacker.attributes[8] / 20 + attacker.effectTimers[0] + critBonus)
      multiplier = 20; 
    victim.effectTimers[11] = 0;
    // Damage on the player: 100 base against attribute 9 of 50 gives 90, attributes 8 + 12 of 100
    // cut 9 to 81, and skill level 5 removes 162 * 5 / 100 = 8, leaving 73.
    if (attacker != this.stage.player) {
      victim.attributes[13] = (short)(this.shorts[4] - victim.attributes[9] / 5
          - (this.shorts[4] - victim.attributes[9] / 5) * (victim.attributes[8] + victim.attributes[12]) / 1000);
      victim.attributes[13] = (short)(victim.attributes[13] - (victim.attributes[13] << 1) * this.stage.player.skillTable[0][1] / 100);
    } else {
      if (mode != 1) {
        // The player's attacks lose attribute 12 percent unless mode 1.
        victim.attributes[13] = (short)(this.shorts[4] - this.shorts[4] * victim.attributes[12] / 100);
      } else {
        victim.attributes[13] = this.shorts[4];
      } 
      // Each bonus below adds twice the percentage read from a skill level, item level or rank
      // value.
      victim.attributes[13] = (short)(victim.attributes[13] + (victim.attributes[13] << 1) * this.stage.player.skillTable[3][1] / 100);
      // Item level remainder 1 instead adds (level / 3 + 2) * 5 percent.
      if (this.stage.player.itemSlots[0][4] % 3 == 1) {
        int effectLevel = this.stage.player.itemSlots[0][4] / 3;
        victim.attributes[13] += (short)(victim.attributes[13] * (effectLevel + 2) * 5 / 100);
      } 
      // Rank bonuses depend on the victim type in bits 4-9 of typeCode and, for some, the stage
      // mode; rank 4 applies to every victim.
      if (this.stage.ranks[0][1] == 1
          && ((victim.typeCode >> 4 & 0x3f) == 20 || this.stage.mode == 1 && (victim.typeCode >> 4 & 0x3f) >= 30
              && (victim.typeCode >> 4 & 0x3f) <= 32)) {
        victim.attributes[13] += (short)((victim.attributes[13] << 1) * this.stage.ranks[0][0] / 100);
      } 
      if (this.stage.ranks[1][1] == 1 && (this.stage.mode == 15 && (victim.typeCode >> 4 & 0x3f) == 8
          || this.stage.mode == 38 && ((victim.typeCode >> 4 & 0x3f) == 9 || (victim.typeCode >> 4 & 0x3f) == 18)
          || this.stage.mode == 46 && (victim.typeCode >> 4 & 0x3f) == 9
          || this.stage.mode == 47 && (victim.typeCode >> 4 & 0x3f) == 18
          || this.stage.mode == 48 && (victim.typeCode >> 4 & 0x3f) >= 30 && (victim.typeCode >> 4 & 0x3f) <= 32)) {
        victim.attributes[13] += (short)((victim.attributes[13] << 1) * this.stage.ranks[1][0] / 100);
      } 
      if (this.stage.ranks[2][1] == 1 && ((victim.typeCode >> 4 & 0x3f) == 2 || (victim.typeCode >> 4 & 0x3f) == 6
          || (victim.typeCode >> 4 & 0x3f) == 7)) {
        victim.attributes[13] += (short)((victim.attributes[13] << 1) * this.stage.ranks[2][0] / 100);
      } 
      if (this.stage.ranks[4][1] == 1) {
        victim.attributes[13] += (short)((victim.attributes[13] << 1) * this.stage.ranks[4][0] / 100);
      } 
    } 
    // Multiplier 20 doubles the total; the displayed and subtracted amount is capped at 9999.
    victim.attributes[13] = (short)(victim.attributes[13] * multiplier / 10);
    if (victim.attributes[13] > 9999)
      victim.attributes[13] = 9999; 
    // Popup entry: amount, length of element 1 of the chosen font, and the multiplier that selects
    // the critical style.
    short[] popup = { victim.attributes[13], 
      (multiplier > 10) ? (short)((short[])this.stage.core.critFont
        .elementAt(1)).length : 
      (short)((short[])this.stage.core.damageFont
        .elementAt(1)).length, 
      (short)multiplier };
    victim.popups.addElement(popup);
    // A victim in action state 11 copies slots 31-32 into 21-22.
    if (victim.state[10] == 11) {
      victim.state[21] = victim.state[31];
      victim.state[22] = victim.state[32];
    } 
    // Only hits on other units extend the player's combo, resetting its timer to 20.
    if (victim != this.stage.player) {
      this.stage.player.comboHits++;
      this.stage.player.comboTimer = 20;
    } 
    // Units in any of these action states keep their action; others switch to action 8 facing the
    // hit direction and lose queued repeats.
    if (victim
      .state[10] != 18 && victim.state[10] != 19 && victim.state[10] != 20 && 
      victim
      .state[10] != 21 && victim.state[10] != 22 && victim.state[10] != 23 && 
      victim
      .state[10] != 24 && victim.state[10] != 25 && victim.state[10] != 70 && 
      victim
      .state[10] != 69 && victim.state[10] != 26 && victim.state[10] != 35 && 
      victim
      .state[10] != 36 && victim.state[10] != 37 && victim.state[10] != 38 && 
      victim
      .state[10] != 75 && victim.state[10] != 46 && victim.state[10] != 49 && 
      victim
      .state[10] != 50 && victim.state[10] != 53 && victim.state[10] != 51 && 
      victim
      .state[10] != 55 && victim.state[10] != 74) {
      victim.setAction(direction, direction, 8);
      victim.state[42] = 0;
    } 
    // State 39 moves from 1 to 2 on any hit.
    if (victim.state[39] == 1)
      victim.state[39] = 2; 
    victim.hp[0] -= victim.attributes[13];
    // Hit points clamp at 0 and a fatal hit forces action 8 even for the states excluded above.
    if (victim.hp[0] <= 0) {
      victim.hp[0] = 0;
      victim.state[42] = 0;
      victim.setAction(direction, direction, 8);
    } 
    // Criticals set longer reaction values in slots 43 and 45.
    if (multiplier > 10) {
      victim.state[43] = 6;
      victim.state[45] = 4;
    } else {
      victim.state[43] = 5;
      victim.state[45] = 0;
    } 
    // For victims with state[13] above 1, the first hit fills the target bar with max and current
    // hp, slots 5, 13 and 24, and the unit name.
    if (victim.state[13] > 1) {
      if (!this.stage.targetBarShown) {
        this.stage.targetBarShown = true;
        this.stage.player.effectTimer = 30;
        this.stage.player.timerBar[0] = victim.hp[1];
        this.stage.player.timerBar[1] = victim.hp[0];
        this.stage.player.timerBar[2] = victim.state[5];
        this.stage.player.timerBar[3] = victim.state[13];
        this.stage.player.timerBar[4] = victim.state[24];
        String[] name = new String[1];
        name[0] = "";
        GameUtil.readCell(this.stage.core.unitTable, victim.templateId, 0, 0, name, false);
        this.stage.player.statusText = name[0];
        return;
      } 
      // Later hits refresh the bar only when the victim's state[13] matches the one shown.
      if (victim.state[13] == this.stage.player.timerBar[3]) {
        this.stage.player.effectTimer = 30;
        this.stage.player.timerBar[1] = victim.hp[0];
      } 
    } 
  }
}
