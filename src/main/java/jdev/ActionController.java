/*
 * Runs combat and script-driven actions for one GameStage. It keeps a pool of projectiles in
 * pending, sorted by shorts[1], and drops collectible markers that the player can pick up. It
 * toggles the player between airborne and grounded through the static flipped flag, and maps skill
 * codes to unit actions. It also carries out numbered event, command and target operations that
 * script code dispatches here. Several commands block in loops that advance frames with
 * menu.endTurn or data.flush until units or projectiles settle. pending has no initializer and is
 * not set in the constructor, so it must be assigned before queueEntry or insertSorted runs.
 */
package jdev;

import java.util.Vector;

public final class ActionController {
	/**
	 * Same object as game.core; it supplies the frames and attributes tables indexed by tile-set
	 * ids.
	 */
	private GameUtil data;
	private GameStage game;
	/**
	 * Projectile pool kept in ascending shorts[1] order by insertSorted; an entry whose state[3]
	 * is negative counts as finished and is the first one queueEntry reuses.
	 */
	protected Vector pending;
	/**
	 * Each entry is a short[5]: [0] item id, [1] and [2] screen position, and [3] and [4] are
	 * passed to addItem together with [0] on pickup.
	 */
	protected Vector markers = new Vector();
	// Tile offsets tried in order: the tile itself, then its four neighbours
	protected byte[][] offsets = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 },
			{ -1, 0 } };
	/**
	 * When false, the next switchMode lifts the player; when true, it lands them. handleCommand
	 * action 4 with arg2 11 also sets it.
	 */
	static boolean flipped = false;
	static boolean enabled = true;

	public ActionController(GameStage game) {
		this.game = game;
		this.data = game.core;
	}

	/**
	 * Uses the first tile-set-1 entry whose six-bit kind field (bits 4–9) equals kind, or entry 0
	 * if none matches. It then re-initializes the first finished pooled projectile or creates a
	 * new one, and inserts it in sorted order.
	 */
	protected final void queueEntry(int x, int y, int direction, int kind,
			int skillId, Unit target) {
		int index = 0;
		for (int i = 0; i < game.tileSetIds[1].length; i++) {
			short id = game.tileSetIds[1][i];
			int attr;
			// The kind field is (attr >> 4) & 0x3F; for example attr 0x2A3 gives 42.
			if (((attr = data.attributes[id]) >> 4 & 0x3F) == kind) {
				index = i;
				break;
			}
		}
		int found = 0;
		int k = 0;
		while (k < pending.size()) {
			Projectile projectile;
			// A non-negative state[3] means the projectile is still live, so it is skipped.
			if ((projectile = (Projectile) pending.elementAt(k)).state[3] >= 0) {
				k++;
				continue;
			}
			// Reuse the first finished projectile
			pending.removeElementAt(k);
			found = 1;
			short id = game.tileSetIds[1][index];
			projectile.init(x, y, data.frames[id], data.attributes[id], kind,
					direction, skillId, target, k);
			// Re-inserting after init keeps pending ordered by shorts[1].
			insertSorted(projectile, true);
			break;
		}
		// No finished entry exists, so the pool grows by one new Projectile.
		if (found == 0) {
			Projectile projectile = new Projectile(game);
			short id = game.tileSetIds[1][index];
			projectile.init(x, y, data.frames[id], data.attributes[id], kind,
					direction, skillId, target, pending.size() + 1);
			insertSorted(projectile, true);
		}
	}

	/**
	 * Toggles the player between airborne and grounded using step as the facing passed to
	 * setAction; statValue(2, 0, false) runs on every call.
	 */
	public final void switchMode(byte step) {
		game.statValue(2, 0, false);
		// By && and || precedence, the branch runs when mode is outside the listed set, or
		// whenever flipped is true, so landing is never blocked by mode.
		if (game.mode != 2
				&& game.mode != 3
				&& game.mode != 4
				&& game.mode != 5
				&& game.mode != 6
				&& game.mode != 7
				&& game.mode != 8
				&& game.mode != 15
				&& game.mode != 16
				&& game.mode != 17
				&& game.mode != 23
				&& game.mode != 24
				&& game.mode != 25
				&& game.mode != 26
				&& game.mode != 27
				&& game.mode != 28
				&& game.mode != 29
				&& game.mode != 30
				&& game.mode != 31
				&& game.mode != 32
				&& game.mode != 33
				&& game.mode != 38
				&& game.mode != 39
				&& game.mode != 40
				&& game.mode != 41
				&& game.mode != 42
				&& game.mode != 43
				&& game.mode != 44
				&& game.mode != 45
				&& game.mode != 46
				&& game.mode != 47
				&& game.mode != 48 || flipped) {
			// The player's state[10] values 6 and 9 prevent any change; the method then returns
			// with flipped unchanged.
			byte phase = game.player.state[10];
			game.getClass();
			if (phase != 6) {
				byte phase2 = game.player.state[10];
				game.getClass();
				if (phase2 != 9) {
					game.player.state[6] = 0;
					// Landing: the player's tile and state[22]/state[9] are converted to a screen
					// point and tested for collision first.
					if (flipped) {
						short[] pos;
						short px = (pos = game.tileToScreen(
								game.player.attributes[0],
								game.player.attributes[1],
								game.player.state[22], game.player.state[9]))[0];
						short py = pos[1];
						// paused is set only around the collision test and cleared on both exits.
						game.paused = true;
						Unit hit;
						if ((hit = game.resolveCollision(px, py,
								game.player.typeCode >> 16 & 0xff,
								game.player.typeCode >>> 24, game.player, true,
								null, 3)) != null) {
							// A blocking unit cancels the landing; flipped stays true so the next
							// call tries again.
							game.paused = false;
							return;
						}
						game.player.airborne = false;
						game.paused = false;
						// Restores state[22] from state[32] on landing.
						game.player.state[22] = game.player.state[32];
						Unit unit = game.player;
						game.getClass();
						unit.setAction(step, step, 0);
						Object unused = null;
						// Collect markers lying around the landing point
						for (int i = 0; i < markers.size(); i++) {
							short[] marker = (short[]) markers.elementAt(i);
							// A 14-pixel square around the marker; a marker at (100,60) gives the
							// box (93,53,107,67).
							short[] box = { (short) (marker[1] - 7),
									(short) (marker[2] - 7),
									(short) (marker[1] + 7),
									(short) (marker[2] + 7) };
							if (game.player.isInRange(box)
									&& game.player.addItem(marker[0],
											marker[3], marker[4], true)) {
								// Only markers that addItem accepts are removed; i-- compensates
								// for the shift so the next marker is not skipped.
								markers.removeElementAt(i);
								i--;
							}
						}
					} else {
						// Takeoff never checks collision; it sets airborne and starts action 12.
						game.player.airborne = true;
						Unit unit = game.player;
						game.getClass();
						unit.setAction(step, step, 12);
					}
					// Reached only after a completed takeoff or landing.
					flipped = !flipped;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Returns false without acting when the player may not fight or the target is busy; otherwise
	 * maps skill[3] to a target action and returns true.
	 */
	public final boolean castSkill(Unit target, byte[] skill, byte param) {
		if (!game.player.combatAllowed()) {
			return false;
		}
		// Only targets whose state[10] is 0, 1, 4 or 7 can be affected.
		if (target.state[10] != 0 && target.state[10] != 1
				&& target.state[10] != 4 && target.state[10] != 7) {
			return false;
		}
		// For example skill[3] 13 starts action 15. Codes not listed still return true without
		// changing the target.
		switch (skill[3]) {
		case 9:
			target.setAction(param, param, 31);
			break;
		case 10:
			target.setAction(param, param, 26);
			break;
		case 11:
			target.setAction(param, param, 19);
			break;
		case 12:
			target.setAction(param, param, 20);
			break;
		case 13:
			target.setAction(param, param, 15);
			break;
		case 14:
			target.setAction(param, param, 16);
			break;
		case 15:
			target.setAction(param, param, 18);
			break;
		case 16:
			target.setAction(param, param, 22);
			break;
		case 17:
			target.setAction(param, param, 21);
			break;
		case 18:
			target.setAction(param, param, 23);
			break;
		case 19:
			target.setAction(param, param, 27);
			break;
		case 20:
			target.setAction(param, param, 24);
			break;
		case 21:
			target.setAction(param, param, 69);
			break;
		case 22:
			target.setAction(param, param, 6);
			break;
		case 28:
			target.setAction(param, param, 25);
			break;
		}
		return true;
	}

	// Inserts into pending, keeping it ordered by shorts[1]
	private boolean insertSorted(Projectile p, boolean ref) {
		// Finished projectiles are not inserted; the caller gets false.
		if (p.state[3] < 0) {
			return false;
		}
		// An empty list simply takes the projectile as its only element.
		if (pending.size() == 0) {
			pending.addElement(p);
		} else {
			short key = p.shorts[1];
			int lo = 0;
			int hi = pending.size() - 1;
			int mid = (hi + 0) / 2;
			// A key tied with the head goes before it, and a key tied with the tail goes after it.
			if (key <= ((Projectile) pending.elementAt(0)).shorts[1]) {
				pending.insertElementAt(p, 0);
			} else if (key >= ((Projectile) pending.elementAt(hi)).shorts[1]) {
				pending.insertElementAt(p, hi + 1);
			} else {
				// Binary search keeping pending[lo] < key < pending[hi]. For keys [2,5,9] and key
				// 6: mid 1 gives probe 5, so lo becomes 1; hi−lo is 1, so 6 goes in at index 2.
				while (hi - lo > 1) {
					short probe = ((Projectile) pending.elementAt(mid)).shorts[1];
					// On an equal key the new entry goes right after the matching element.
					if (key == probe) {
						lo = mid;
						break;
					}
					if (key > probe) {
						lo = mid;
					} else {
						hi = mid;
					}
					mid = (lo + hi) / 2;
				}
				pending.insertElementAt(p, lo + 1);
			}
		}
		return true;
	}

	/**
	 * Returns 1 for skill codes 0, 3 and 10, and 0 for any other code.
	 */
	static byte isPassive(byte skill) {
		switch (skill) {
		case 0:
		case 3:
		case 10:
			return 1;
		default:
			return 0;
		}
	}

	/**
	 * Tries to drop one collectible marker near entity; the kind and value come from a 0–99 roll
	 * against the entity's drop fields state[14]–state[19].
	 */
	final void spawnMarkers(Unit entity) {
		byte count = 0;
		short[] pos = new short[2];
		if (entity.state[24] != 3) {
			game.randomInt(50);
		}
		// attempt < 1 makes a single pass, and a continue also ends it. With count 0 the only tile
		// tried is offsets[0], the entity's own tile.
		for (int attempt = 0; attempt < 1 && count < 5; attempt++) {
			int roll = game.randomInt(100);
			int tx = (short) entity.state[0] + offsets[count][0];
			int ty = (short) entity.state[1] + offsets[count][1];
			// tileMap is indexed [y][x].
			if (tx >= 0 && tx < game.tileMap[0].length && ty >= 0
					&& ty < game.tileMap.length) {
				// The extracted field is doubled; tileIdx >= 2 needs the field to be at least 1,
				// and the low nibble of tileFlags[tileIdx−1] must be zero.
				int tileIdx = (game.tileMap[ty][tx] >> game.mapParams[1] & game.fieldMasks[0]) << 1;
				int layerId;
				int objAttr;
				// The tile is rejected when its object layer holds an object whose kind field is
				// 10.
				if (((layerId = game.tileMap[ty][tx] >> game.mapParams[2] & game.fieldMasks[1]) <= 0 || ((objAttr = data.attributes[game.tileSetIds[0][layerId - 1]]) >> 4 & 0x3F) != 10)
						&& tileIdx >= 2
						&& (game.tileFlags[tileIdx - 1] & 0xF) == 0) {
					short[] spawn = new short[5];
					// Roll bands: ≤25 uses state[14], up to 40 state[15], up to 45 state[16], up
					// to 85 state[17], up to 95 state[18], otherwise state[19]. A band whose field
					// is ≤0 drops nothing.
					if (roll <= 25) {
						if (entity.state[14] <= 0) {
							continue;
						}
						spawn[3] = 4;
						// Value type 4 scales with the roll: state[14] 3 and roll 20 give 230.
						spawn[0] = (short) ((entity.state[14] + roll) * 10);
					} else if (roll <= 40) {
						if (entity.state[15] <= 0) {
							continue;
						}
						// The stored id is the field minus one; the category is chosen by
						// comparing the field with itemIdBaseAlt+1 and 128.
						if (entity.state[15] < game.player.itemIdBaseAlt + 1) {
							game.randomInt(100);
							spawn[3] = 0;
						} else if (entity.state[15] < 128) {
							spawn[3] = 6;
						} else {
							spawn[3] = 7;
						}
						spawn[0] = (short) (entity.state[15] - 1);
					} else if (roll <= 45) {
						if (entity.state[16] <= 0) {
							continue;
						}
						if (entity.state[16] < game.player.itemIdBaseAlt + 1) {
							game.randomInt(100);
							spawn[3] = 0;
						} else if (entity.state[16] < 128) {
							spawn[3] = 6;
						} else {
							spawn[3] = 7;
						}
						spawn[0] = (short) (entity.state[16] - 1);
					} else if (roll <= 85) {
						if (entity.state[17] <= 0) {
							continue;
						}
						spawn[3] = 5;
						spawn[0] = (short) (entity.state[17] - 1);
					} else if (roll <= 95) {
						if (entity.state[18] <= 0) {
							continue;
						}
						spawn[3] = 5;
						spawn[0] = (short) (entity.state[18] - 1);
					} else {
						if (entity.state[19] <= 0) {
							continue;
						}
						spawn[3] = 5;
						spawn[0] = (short) (entity.state[19] - 1);
					}
					// count advances only when a marker is actually stored.
					count++;
					// Converts the tile to the screen coordinates that switchMode's pickup box
					// tests against.
					game.isoToScreen(tx, ty, pos);
					spawn[1] = pos[0];
					spawn[2] = pos[1];
					spawn[4] = 1;
					markers.addElement(spawn);
				}
			}
		}
	}

	/**
	 * Keeps player.bagUsed as the number of occupied bag slots and reports whether the change
	 * fits.
	 */
	final boolean adjustCounter(int itemId, int kind, int delta, boolean force) {
		// For kind above 7, a slot is taken only when itemCounts[itemId][2] goes up from ≤0, and
		// freed when count plus delta drops to ≤0.
		if (kind > 7) {
			if (delta > 0) {
				if (game.player.itemCounts[itemId][2] <= 0) {
					game.player.bagUsed++;
				}
			} else if (delta < 0 && game.player.itemCounts[itemId][2] + delta <= 0) {
				game.player.bagUsed--;
			}
		} else if (delta > 0) {
			game.player.bagUsed++;
		} else {
			game.player.bagUsed--;
		}
		// Without force, an overflow clamps bagUsed to capacity and returns false. For example,
		// capacity 20 with used 20 and a new item gives 21, clamped to 20. With force, bagUsed may
		// exceed capacity.
		if (game.player.bagUsed > game.player.bagCapacity && !force) {
			game.player.bagUsed = game.player.bagCapacity;
			return false;
		}
		return true;
	}

	/**
	 * Acts only for kind 2.
	 */
	final void sendNotices(int kind) {
		if (kind == 2) {
			GameUtil.readCell(game.core.skillDefs, kind, 8, 0, null, false);
			GameUtil.readCell(game.core.skillDefs, kind, 2, 0, null, false);
		}
	}

	/**
	 * Applies a script event to the player (kind 1) or to the first animated entity whose
	 * state[13] equals kind (kind above 1); other kinds leave unit null.
	 */
	final void handleEvent(int kind, int action, byte arg1, byte arg2) {
		Unit unit = null;
		// Actions 2 and 3 dereference unit, so they need a kind that matches.
		if (kind > 1) {
			for (int n = 0; n < game.entities.size(); n++) {
				if (((Unit) game.entities.elementAt(n)).animations != null
						&& ((Unit) game.entities.elementAt(n)).state[13] == kind) {
					unit = (Unit) game.entities.elementAt(n);
					break;
				}
			}
		} else if (kind == 1) {
			unit = game.player;
		}
		// 0 moves the player, 1 spawns a unit, 2 teleports unit, 3 reloads unit from a template.
		switch (action) {
		case 0: {
			game.player.state[0] = arg1;
			game.player.state[1] = arg2;
			game.isoToScreen(arg1, arg2, game.player.attributes);
			return;
		}
		case 1: {
			Unit newUnit = new Unit(game);
			short id = game.tileSetIds[1][kind];
			int attr = data.attributes[id];
			short[][] frames;
			// The tile-set-1 entry is indexed directly by kind here, not searched by the kind
			// field.
			if ((frames = data.frames[id]) != null
					&& (attr >> 4 & 0x3F) != 50) {
				newUnit.initialize(true);
			} else {
				newUnit.initialize(false);
			}
			newUnit.spawn(0, 0, frames, attr, 0, id);
			game.entities.addElement(newUnit);
			// state[13] = arg1 lets later events and commands find this unit by that kind.
			newUnit.state[8] = arg2;
			newUnit.state[13] = arg1;
			return;
		}
		case 2: {
			// Sets both tile pairs, state[0..1] and state[2..3], to the target tile.
			byte[] st = unit.state;
			unit.state[2] = arg1;
			st[0] = arg1;
			byte[] st1 = unit.state;
			unit.state[3] = arg2;
			st1[1] = arg2;
			game.isoToScreen(arg1, arg2, unit.attributes);
			int kindCode;
			// Units whose kind field is 30–32 start roaming from the new tile.
			if ((kindCode = unit.typeCode >> 4 & 0x3F) >= 30 && kindCode <= 32) {
				unit.roam(kindCode);
				return;
			}
			break;
		}
		case 3:
			unit.loadFromTemplate(arg1, arg2, false);
			unit.setAction(0, 0, 0);
			break;
		}
	}

	/**
	 * Runs a script command on a unit found the same way as in handleEvent. Several actions block
	 * until animations finish.
	 */
	final void handleCommand(int kind, int action, byte arg1, byte arg2) {
		Unit unit = null;
		if (kind > 1) {
			for (int n = 0; n < game.entities.size(); n++) {
				if (((Unit) game.entities.elementAt(n)).animations != null
						&& ((Unit) game.entities.elementAt(n)).state[13] == kind) {
					unit = (Unit) game.entities.elementAt(n);
					break;
				}
			}
		} else if (kind == 1) {
			unit = game.player;
		}
		// 0 route, 1 wait for walkers, 2 play action, 3 projectile, 4 set action, 5 screen
		// effects, 6 presets and quit, 7 selection.
		switch (action) {
		// Sets cutscene and leaves it set; action 1 is what clears it.
		case 0:
			if (unit.state[13] == 1 && unit.state[10] == 12) {
				game.player.mounted = true;
			}
			game.cutscene = true;
			game.menu.routeTo(unit, arg1, arg2);
			return;
		// Every frame increments packedCounters[0] and calls endTurn until no animated entity and
		// not the player has waypoints or state[10] 1.
		case 1:
			game.cutscene = true;
			if (kind > 1) {
				game.skipAllowed = true;
				unit.cameraFollow = true;
			}
			// Run frames until no unit is walking anymore
			while (true) {
				game.packedCounters[0]++;
				int busy = 0;
				for (int j = 0; j < game.entities.size(); j++) {
					Unit other;
					if ((other = (Unit) game.entities.elementAt(j)).animations != null
							&& (other.waypoints.size() != 0 || other.state[10] == 1)) {
						busy = 1;
						break;
					}
				}
				if (game.player.waypoints.size() != 0) {
					busy = 1;
				} else {
					if (game.player.state[10] == 1) {
						busy = 1;
					}
				}
				if (busy == 0) {
					break;
				}
				game.menu.endTurn(false, false);
			}
			// Afterwards camera follow and mounted are cleared, dirty bit 2 is set, and one more
			// frame is flushed before the cutscene ends.
			for (int j = 0; j < game.entities.size(); j++) {
				Unit other;
				if ((other = (Unit) game.entities.elementAt(j)).animations != null) {
					other.cameraFollow = false;
				}
			}
			game.player.cameraFollow = false;
			game.player.mounted = false;
			game.dirtyFlags |= 2;
			GameUtil.sleep(50);
			data.flush();
			game.skipAllowed = false;
			game.cutscene = false;
			return;
		// Plays action arg2 on unit, advancing frames until it ends.
		case 2:
			if (unit != null) {
				game.cutscene = true;
				game.playOnce = true;
				unit.finished = false;
				unit.setAction(arg1, arg1, arg2);
				int busy = 0;
				// busy starts at 0, so the body runs at least once. The loop ends only when the
				// action is over and no live projectile (state[3] not −1) other than type 28
				// remains.
				while (unit.state[10] == arg2 && !unit.finished || busy == 0) {
					busy = 1;
					for (int n = 0; n < pending.size(); n++) {
						if (((Projectile) pending.elementAt(n)).state[3] != -1
								&& ((Projectile) pending.elementAt(n)).state[4] != 28) {
							busy = 0;
							break;
						}
					}
					game.menu.endTurn(true, false);
				}
				game.playOnce = false;
				game.cutscene = false;
				unit.finished = false;
				GameUtil.sleep(20);
				data.flush();
				return;
			}
			break;
		// Fires a projectile from the centre of tile (arg1, arg2) with direction 0 and skill id
		// 80.
		case 3: {
			short[] pos = new short[2];
			game.isoToScreen(arg1, arg2, pos);
			queueEntry(pos[0], pos[1], 0, kind, 80, null);
			return;
		}
		case 4:
			if (unit != null) {
				unit.setAction(arg1, arg1, arg2);
				game.getClass();
				// Action 11 arms flipped, so the next switchMode call performs a landing.
				if (arg2 == 11) {
					flipped = true;
				}
				unit.finished = false;
				// A unit that ends up in state[10] 5 gets state[46] set to 4.
				if (unit.state[10] == 5) {
					unit.state[46] = 4;
					return;
				}
			}
			break;
		// kind selects the effect: 0 shake (arg1 1 starts it for 30000, otherwise stops it), 1
		// blackout, 2 fade.
		case 5:
			if (kind == 0) {
				if (arg1 == 1) {
					game.hud.shakeTime = 30000;
					game.hud.shakeAxes = arg2;
				} else {
					game.hud.shakeTime = 0;
					game.hud.shakeAxes = arg2;
				}
			}
			if (kind == 1) {
				if (arg1 == 1) {
					game.hud.blackout = true;
				} else {
					game.hud.blackout = false;
				}
			}
			// The fade draws ten frames with fadeAlpha 0, 10, …, 90 and then disables fading.
			if (kind == 2 && arg1 == 1) {
				int level = 0;
				game.hud.fadeAlpha = 0;
				while (level < 100) {
					game.hud.fadeAlpha = level;
					MapView.fadeEnabled = true;
					game.dirtyFlags |= 1;
					data.flush();
					level += 10;
				}
				MapView.fadeEnabled = false;
				return;
			}
			break;
		// kind 0 sets sprite and HUD visibility, 1 the in-town flag, 2 an inventory or skill
		// preset chosen by arg1, 3 a return to the menu.
		case 6:
			if (kind == 0) {
				if (arg1 == 1) {
					game.player.spriteHidden = true;
				} else {
					game.player.spriteHidden = false;
				}
				if (arg2 == 1) {
					game.player.hudHidden = true;
				} else {
					game.player.hudHidden = false;
				}
			}
			if (kind == 1) {
				if (arg1 == 1) {
					game.inTown = true;
				} else {
					game.inTown = false;
				}
			}
			// Preset 4 clears all equipped slots and skill levels, then enables skills 16 and 25.
			if (kind == 2) {
				if (arg1 == 0) {
					game.player.addItem(76, 0, -1, false);
					game.player.addItem(77, 0, -1, false);
					game.player.addItem(78, 0, -1, false);
					game.player.addItem(79, 0, -1, false);
					game.player.knownItems[76] = 0;
					game.player.knownItems[77] = 0;
					game.player.knownItems[78] = 0;
					game.player.knownItems[79] = 0;
				} else if (arg1 == 1) {
					game.player.itemSlots[0][4] = 8;
					game.player.addItem(129, 6, -1, false);
				} else if (arg1 == 2) {
					game.player.equippedSkills[0] = 5;
					game.player.equippedSkills[1] = 13;
					game.player.equippedSkills[2] = 9;
					game.player.equippedSkills[3] = 14;
				} else if (arg1 == 3) {
					game.player.equippedSkills[0] = 16;
					game.player.equippedSkills[1] = -1;
					game.player.equippedSkills[2] = -1;
					game.player.equippedSkills[3] = -1;
					game.player.addItem(131, 6, 1, false);
				} else if (arg1 == 4) {
					game.player.equippedSkills[0] = -1;
					game.player.equippedSkills[1] = -1;
					game.player.equippedSkills[2] = -1;
					game.player.equippedSkills[3] = -1;
					for (int n = 0; n < game.player.skillTable.length; n++) {
						game.player.skillTable[n][1] = 0;
					}
					game.player.skillTable[16][1] = 1;
					game.player.skillTable[25][1] = 1;
					game.player.itemSlots[0][4] = 0;
				}
			}
			if (kind == 3) {
				// Leave the running game and go back to the menu
				data.locked = false;
				data.leaveStage(game);
				if (game.hud != null) {
					game.hud = null;
				}
				MessageBox.getInstance(game).close();
				game.player = null;
				// Marks every pooled projectile finished so a later stage can reuse them.
				for (int n = 0; n < game.combat.pending.size(); n++) {
					((Projectile) game.combat.pending.elementAt(n)).state[3] = -1;
				}
				data.returnToMenu();
				System.gc();
				// Resets the current screen and game mode to −1 before the combat and menu screens
				// are shown.
				BaseScreen.current = -1;
				game.mode = -1;
				data.showScreen(4, data.combatScreen, false);
				data.showScreen(1, data.menuScreen, true);
				data.nextScreen = 100;
				data.setSelection(0, -1);
				return;
			}
			break;
		// Converts 1-based script arguments to the 0-based indices setSelection receives.
		case 7:
			data.setSelection(arg1 - 1, arg2 - 1);
			break;
		}
	}

	/**
	 * Applies op to the entities or chapter whose slot matches, using chapterStates[slot] fields
	 * [0] status, [1] type, [2]/[3] parameters, [4] progress.
	 */
	final void updateTargets(Unit unit, int op, int slot, int value, int flag) {
		switch (op) {
		// Gives every animated entity with state[8] == slot frame value of the first kind-53
		// tile-set entry; value 5 or more clears the overlay.
		case 0:
			for (int n = 0; n < game.entities.size(); n++) {
				Unit other;
				if ((other = (Unit) game.entities.elementAt(n)).animations != null
						&& other.state[8] == slot) {
					// Only value below 5 picks a frame; the frame table must hold that index.
					if (value < 5) {
						int setIndex = 0;
						for (int t = 0; t < game.tileSetIds[1].length; t++) {
							short id = game.tileSetIds[1][t];
							int attr;
							if (((attr = game.core.attributes[id]) >> 4 & 0x3F) == 53) {
								setIndex = t;
								break;
							}
						}
						other.overlay = game.core.frames[game.tileSetIds[1][setIndex]][value];
					} else {
						other.overlay = null;
					}
				}
			}
			return;
		// Value 1 opens a rank screen and blocks; any other value is stored as the status, and 6
		// also resets progress.
		case 1:
			if (value == 1) {
				game.lastSelected = (byte) slot;
				game.lastAction = -1;
				data.mode = 4;
				if (game.overlays.size() == 0) {
					BaseScreen.current = 3;
					RankScreen task = new RankScreen(game);
					game.overlays.addElement(task);
				}
				// overlays[0] must be a RankScreen here; keys are fed every 50 ms until
				// lastSelected returns to −1.
				while (game.lastSelected != -1) {
					game.packedCounters[0]++;
					int key = data.nextKey();
					((RankScreen) game.overlays.elementAt(0)).update(key);
					data.flush();
					GameUtil.sleep(50);
				}
				// A second blocking loop feeds keys to the same overlay as a GameScreen until
				// lastAction returns to −1.
				while (game.lastAction != -1) {
					game.packedCounters[0]++;
					int key = data.nextKey();
					((GameScreen) game.overlays.elementAt(0)).onKey(key);
					data.flush();
					GameUtil.sleep(50);
				}
				// Status 1 sets progress from getRank: type 1 ranks [2]+itemIdBase, type 3 ranks
				// [2] with both flags true, other types get 0.
				if (game.chapterStates[slot][0] == 1) {
					if (game.chapterStates[slot][1] == 1) {
						game.chapterStates[slot][4] = game.getRank(
								game.chapterStates[slot][2]
										+ game.player.itemIdBase, false, false);
						game.checkChapter(slot);
					} else if (game.chapterStates[slot][1] == 3) {
						game.chapterStates[slot][4] = game.getRank(
								game.chapterStates[slot][2], true, true);
						game.checkChapter(slot);
					} else {
						game.chapterStates[slot][4] = 0;
					}
					return;
				}
			} else {
				if (value == 6) {
					game.chapterStates[slot][0] = (byte) value;
					game.chapterStates[slot][4] = 0;
					return;
				}
				game.chapterStates[slot][0] = (byte) value;
				return;
			}
			break;
		// Adds value to progress only while status is 1 or 2, then calls checkChapter.
		case 3:
			if (game.chapterStates[slot][0] != 1
					&& game.chapterStates[slot][0] != 2) {
				break;
			}
			game.chapterStates[slot][4] += value;
			game.checkChapter(slot);
			return;
		// Chooses unit's overlay from the kind-53 frames: frame status+2 for types other than 1
		// and 3, otherwise frame 4 when meetsRequirement passes and frame 3 when it fails.
		case 5: {
			if (game.chapterStates[slot][0] != 1
					&& game.chapterStates[slot][0] != 2) {
				break;
			}
			int idx = 0;
			for (int t = 0; t < game.tileSetIds[1].length; t++) {
				short id = game.tileSetIds[1][t];
				int attr;
				if (((attr = game.core.attributes[id]) >> 4 & 0x3F) == 53) {
					idx = t;
					break;
				}
			}
			if (game.chapterStates[slot][1] != 1
					&& game.chapterStates[slot][1] != 3) {
				unit.overlay = game.core.frames[game.tileSetIds[1][idx]][game.chapterStates[slot][0] + 2];
			} else if (game.player.meetsRequirement(flag, value,
					game.chapterStates[slot][3])) {
				unit.overlay = game.core.frames[game.tileSetIds[1][idx]][4];
			} else {
				unit.overlay = game.core.frames[game.tileSetIds[1][idx]][3];
			}
			return;
		}
		case 6:
			if (value == 1) {
				game.chapterStates[slot][0] = 1;
				return;
			}
			game.chapterStates[slot][0] = (byte) value;
			return;
		// Slot 1 targets the player; any other slot targets the first animated entity with
		// state[8] == slot. castFrame is stored as value+1, and flag 1 sets looping.
		case 7: {
			if (slot == 1) {
				game.player.castFrame = (byte) (value + 1);
				if (flag == 1) {
					game.player.looping = true;
				} else {
					game.player.looping = false;
				}
				return;
			}
			for (int n = 0; n < game.entities.size(); n++) {
				Unit other;
				if ((other = (Unit) game.entities.elementAt(n)).animations != null
						&& other.state[8] == slot) {
					other.castFrame = (byte) (value + 1);
					if (flag == 1) {
						other.looping = true;
					} else {
						other.looping = false;
					}
					return;
				}
			}
			break;
		}
		}
	}

	/**
	 * Creates a unit of the first tile-set-1 entry with matching kind field, or entry 0 if none,
	 * and loads template data into it.
	 */
	final void spawnUnit(int kind, int ownerSlot, int side, int x, int y,
			int template, boolean flag) {
		Unit unit = new Unit(game);
		int found = 0;
		for (int t = 0; t < game.tileSetIds[1].length; t++) {
			short id = game.tileSetIds[1][t];
			int attrValue;
			if (((attrValue = game.core.attributes[id]) >> 4 & 0x3F) == kind) {
				found = t;
				break;
			}
		}
		short s = game.tileSetIds[1][found];
		int attr = data.attributes[s];
		short[][] frames;
		if ((frames = data.frames[s]) == null) {
			unit.initialize(false);
		} else {
			unit.initialize(true);
		}
		// The unit is placed two units below the requested y.
		unit.spawn(x, y + 2, frames, attr, 0, s);
		game.entities.addElement(unit);
		// ownerSlot and side set state[8] and state[13], the keys updateTargets and the command
		// lookups match on.
		unit.state[8] = (byte) ownerSlot;
		unit.state[13] = (byte) side;
		unit.loadFromTemplate(1, template, false);
		unit.setAction(unit.state[11], unit.state[11], 62);
		// Sets dirty bits 1 and 2 so the next frame shows the new unit.
		game.dirtyFlags |= 3;
	}
}
