/*
 * Draws a GameStage's map and its screen effects. renderView keeps a wrapping off-screen tile
 * cache, redraws only the tile strips that scroll into view, and copies the cache to the screen in
 * up to four pieces. drawWorld walks the isometric grid row by row, with columns descending, and
 * draws map objects, depth-sorted units and pending projectiles interleaved cell by cell, then a
 * player overlay and an optional fade. followTarget moves the stage camera toward a point one tile
 * ahead of a unit. Shake, flash, blackout and letterbox are per-frame effects driven by protected
 * counters and flags, which reset clears.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    private GameStage	stage;
    /**
     * Last value of stage.statValue(2, 0, false) seen during a full redraw; it starts at -1, so
     * the first full redraw records it.
     */
    private int	lastStatValue = -1;
	/**
	 * The scroll and drawn-range fields are static, so every MapView shares them; calling reset on
	 * any instance makes the next renderView of all instances redraw fully.
	 */
	private static int	lastScrollX = 0;
	private static int	lastScrollY = 0;
	private static int	scrollX = 0;
	private static int	scrollY = 0;
	private Image	buffer = null;
	private Graphics	bufferGraphics = null;
	private int	bufferWidth = 0;
	private int	bufferHeight = 0;
	private short	viewWidth = 0;
	private short	viewHeight = 0;
	/**
	 * Inclusive tile range, in 16-pixel columns and rows, that the buffer currently holds;
	 * renderView compares it with the visible range to find the strips to redraw.
	 */
	private static int	drawnColStart;
	private static int	drawnColEnd;
	private static int	drawnRowStart;
	private static int	drawnRowEnd;
	private static boolean	needsFullRedraw = true;
	private static int	counter = 0;
    /**
     * Effect state read each frame by applyShake, drawFlash, drawBlackout, drawLetterbox and
     * drawWorld.
     */
    protected short shakeTime;
	/**
	 * Bit 0 keeps shakeX and bit 1 keeps shakeY at their last value instead of rolling a new one.
	 */
	protected byte shakeAxes;
	protected byte shakeX;
	protected byte shakeY;
	protected byte flashTime;
	protected boolean blackout;
	protected static boolean fadeEnabled;
	protected int fadeAlpha;
	protected boolean frozen = false;
	protected boolean letterbox;
	protected short letterboxHeight;

    public MapView(GameStage stage) {
        this.stage = stage;
        this.viewWidth = GameUtil.screenWidth;
        // The view spans the full screen width but is only as tall as viewBounds[3].
        this.viewHeight = this.stage.viewBounds[3];
    }

	/**
	 * Clears the transient effects and makes the next renderView rebuild the whole tile cache;
	 * fadeEnabled, fadeAlpha and frozen are left unchanged.
	 */
	public final void reset() {
		needsFullRedraw = true;
		this.flashTime = 0;
		this.blackout = false;
		this.shakeTime = 0;
		this.shakeAxes = 0;
		this.shakeY = 0;
		this.shakeX = 0;
		this.letterbox = false;
		this.letterboxHeight = 0;
	}

    public final void followTarget(Unit unit) {
        final short oldX = this.stage.stageIndex;
        final short oldY = this.stage.stageLevel;
        int maxStep;
        int stepX;
        // maxStep is twice state[22], and stepX and stepY are maxStep halved, so the camera moves
        // state[22] pixels per call near the target and twice that when it is far away.
        int stepY = stepX = (maxStep = unit.state[22] << 1) / 2;
        int targetX;
        // The target is one tile ahead of the unit in its facing direction. With tileSize 16 and
        // state[22] 4: a target 40 pixels away is beyond two tiles, so the camera moves 8; at 20
        // away it moves 4; at 3 away it snaps the last 3.
        if ((targetX = unit.attributes[0] + GameStage.DIRECTIONS[unit.state[9]][0] * this.stage.tileSize[0]) > this.stage.stageIndex) {
            if (targetX - this.stage.stageIndex > this.stage.tileSize[0] << 1) {
                this.stage.stageIndex += maxStep;
            }
            else if (stepX > targetX - this.stage.stageIndex) {
                this.stage.stageIndex += targetX - this.stage.stageIndex;
            }
            else {
                this.stage.stageIndex += stepX;
            }
        }
        else if (targetX < this.stage.stageIndex) {
            // -tileSize << 1 is -2 * tileSize, which mirrors the two-tile test used when the
            // target is ahead.
            if (targetX - this.stage.stageIndex < -this.stage.tileSize[0] << 1) {
                this.stage.stageIndex -= maxStep;
            }
            else if (stepX > this.stage.stageIndex - targetX) {
                this.stage.stageIndex -= this.stage.stageIndex - targetX;
            }
            else {
                this.stage.stageIndex -= stepX;
            }
        }
		int targetY;
        if ((targetY = unit.attributes[1] + GameStage.DIRECTIONS[unit.state[9]][1] * this.stage.tileSize[1]) > this.stage.stageLevel) {
            if (targetY - this.stage.stageLevel > this.stage.tileSize[1] << 1) {
                this.stage.stageLevel += maxStep;
            }
            else if (stepY > targetY - this.stage.stageLevel) {
                this.stage.stageLevel += targetY - this.stage.stageLevel;
            }
            else {
                this.stage.stageLevel += stepY;
            }
        }
        else if (targetY < this.stage.stageLevel) {
            if (targetY - this.stage.stageLevel < -this.stage.tileSize[1] << 1) {
                this.stage.stageLevel -= maxStep;
            }
            else if (stepY > this.stage.stageLevel - targetY) {
                this.stage.stageLevel -= this.stage.stageLevel - targetY;
            }
            else {
                this.stage.stageLevel -= stepY;
            }
        }
        // The target, not the new position, is compared with the position before the step;
        // whenever they differ, the camera is pushed to the stage and dirty bit 0x2 is set.
        if (targetY != oldY || targetX != oldX) {
            this.stage.updateCamera(this.stage.stageIndex, this.stage.stageLevel, false, false);
            this.stage.dirtyFlags |= 0x2;
        }
    }

    public final synchronized void renderView(final Graphics graphics) {
		scrollX = -this.stage.viewport[6];
		scrollY = -this.stage.viewport[7];
		// The off-screen buffer is a wrapping tile cache one tile larger than the view on each side
		if (this.buffer == null) {
			// The + binds tighter than <<, so viewWidth 176 gives (11 + 2) * 16 = 208 pixels.
			this.bufferWidth = this.viewWidth / 16 + 2 << 4;
			this.bufferHeight = this.viewHeight / 16 + 2 << 4;
			this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
			this.bufferGraphics = this.buffer.getGraphics();
		}
		if (needsFullRedraw) {
			// During a full redraw, the current statValue is recorded and the last-scroll values
			// are synced to the current scroll.
			final int statValue = this.stage.statValue(2, 0, false);
			if (this.lastStatValue != statValue) {
				this.lastStatValue = statValue;
				scrollX = -this.stage.viewport[6];
				scrollY = -this.stage.viewport[7];
			}
			lastScrollX = scrollX;
			lastScrollY = scrollY;
		}
		if (lastScrollX != scrollX || lastScrollY != scrollY) {
			lastScrollX = scrollX;
			lastScrollY = scrollY;
		}
		final int x = scrollX;
		final int y = scrollY;
		int colStart;
		// Visible range in 16-pixel tiles; the extra column and row cover a partial tile at the
		// far edge.
		final int colEnd = (colStart = x / 16) + this.viewWidth / 16 + 1;
		int rowStart;
		final int rowEnd = (rowStart = y / 16) + this.viewHeight / 16 + 1;
		// A full redraw fills the whole visible range and records it as drawn, so the strip checks
		// below find nothing to do in the same frame.
		if (needsFullRedraw) {
			needsFullRedraw = false;
			this.drawTiles(this.bufferGraphics, colStart, rowStart, colEnd, rowEnd);
			drawnColStart = colStart;
			drawnRowStart = rowStart;
			drawnColEnd = colEnd;
			drawnRowEnd = rowEnd;
		}
		// Only the columns and rows that scrolled into view are redrawn
		if (drawnColStart != colStart) {
			int from;
			int to;
            // Scrolling right draws from just past the old end to the new end; scrolling left
            // draws from the new start to just before the old start. The strip spans the new row
            // range.
            if (drawnColStart < colStart) {
				from = drawnColEnd + 1;
				to = colEnd;
            }
            else {
				from = colStart;
				to = drawnColStart - 1;
            }
			this.drawTiles(this.bufferGraphics, from, rowStart, to, rowEnd);
			drawnColStart = colStart;
			drawnColEnd = colEnd;
		}
		if (drawnRowStart != rowStart) {
			int from;
			int to;
			// The row strip spans the new column range, which already includes any newly exposed
			// columns, so a diagonal move fills its corner as well.
			if (drawnRowStart < rowStart) {
				from = drawnRowEnd + 1;
				to = rowEnd;
			}
			else {
				from = rowStart;
				to = drawnRowStart - 1;
			}
			this.drawTiles(this.bufferGraphics, colStart, from, colEnd, to);
			drawnRowStart = rowStart;
			drawnRowEnd = rowEnd;
		}
		// Positions in the cache are scroll offsets modulo the buffer size, matching where
		// drawTiles wrote each tile.
		final int srcX = x % this.bufferWidth;
		final int srcY = y % this.bufferHeight;
		final int endX = (x + this.viewWidth) % this.bufferWidth;
		final int endY = (y + this.viewHeight) % this.bufferHeight;
		// With bufferWidth 208, viewWidth 176 and x 100, srcX is 100 and endX is 68, so the view
		// wraps: 108 columns come from buffer x 100 to 207, and 68 columns from buffer x 0 to 67
		// land at screen x 108.
		if (endX > srcX) {
			if (endY > srcY) {
				this.blitRegion(graphics, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
			}
			else {
				this.blitRegion(graphics, srcX, srcY, this.viewWidth, this.viewHeight - endY, 0, 0);
				this.blitRegion(graphics, srcX, 0, this.viewWidth, endY, 0, this.viewHeight - endY);
			}
		}
		else if (endY > srcY) {
			this.blitRegion(graphics, srcX, srcY, this.viewWidth - endX, this.viewHeight, 0, 0);
			this.blitRegion(graphics, 0, srcY, endX, this.viewHeight, this.viewWidth - endX, 0);
		}
		else {
			this.blitRegion(graphics, srcX, srcY, this.viewWidth - endX, this.viewHeight - endY, 0, 0);
			this.blitRegion(graphics, srcX, 0, this.viewWidth - endX, endY, 0, this.viewHeight - endY);
			this.blitRegion(graphics, 0, srcY, endX, this.viewHeight - endY, this.viewWidth - endX, 0);
			this.blitRegion(graphics, 0, 0, endX, endY, this.viewWidth - endX, this.viewHeight - endY);
		}
		// Leaves the clip at the view rectangle after the piecewise clips set by blitRegion.
		graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted by dest minus src, so
	 * only the width-by-height area starting at (srcX, srcY) shows.
	 */
	private void blitRegion(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
	}

    /**
     * Paints map tiles for an inclusive column and row range into the buffer, after clamping the
     * range to the map; each tile goes at its column and row times 16, modulo the buffer size, so
     * the cache wraps around.
     */
    private void drawTiles(final Graphics graphics, int colStart, int rowStart, int colEnd, int rowEnd) {
		if (rowStart < 0) {
			rowStart = 0;
		}
		if (rowEnd > this.stage.tileMap.length - 1) {
			rowEnd = this.stage.tileMap.length - 1;
		}
		if (colStart < 0) {
			colStart = 0;
		}
		if (colEnd > this.stage.tileMap[0].length - 1) {
			colEnd = this.stage.tileMap[0].length - 1;
		}
		int tileY = (rowStart << 4) % this.bufferHeight;
		int row = rowStart;
		while (row <= rowEnd) {
			int tileX = (colStart << 4) % this.bufferWidth;
			int col = colStart;
			while (col <= colEnd) {
				int tile;
				// The tile field is shifted, masked and doubled, then used as tileFlags[tile - 2]:
				// a field value of 3 gives tile 6 and entry 4. A field value of 0 or an
				// out-of-range value paints black instead.
				if ((tile = (this.stage.tileMap[row][col] >> this.stage.mapParams[1] & this.stage.fieldMasks[0]) << 1) > 0 && tile <= this.stage.tileFlags.length) {
					// The sprite is centred 8 pixels into the cell, with the buffer dimensions
					// passed as the drawing area.
					this.stage.core.drawSprite(graphics, this.stage.tileFlags[tile - 2], tileX + 8, tileY + 8, null, 0, this.bufferWidth, this.bufferHeight);
				}
				else {
					// Painting empty cells black stops tiles left over from an earlier wrap
					// position from showing through.
					graphics.setClip(tileX, tileY, 16, 16);
					graphics.setColor(0);
					graphics.fillRect(tileX, tileY, 16, 16);
				}
				++col;
				// The write position wraps back to the buffer start, so no modulo is needed for
				// each tile.
				if ((tileX += 16) >= this.bufferWidth) {
					tileX -= this.bufferWidth;
				}
			}
			++row;
			if ((tileY += 16) >= this.bufferHeight) {
				tileY -= this.bufferHeight;
			}
		}
    }

    public final void drawWorld(final Graphics graphics) {
        if (this.stage.tileMap == null) {
            return;
        }
		int colStart;
		// Columns are walked from high to low, starting three past viewport[4] and ending three
		// before viewport[2], both clamped to the map.
		if ((colStart = this.stage.viewport[4] + 3) > this.stage.tileMap[0].length - 1) {
			colStart = this.stage.tileMap[0].length - 1;
		}
        // The lines below read the start cell's screen position from viewport[0] and viewport[1]
        // and add the scroll offsets held in viewport[6] and viewport[7].
        this.stage.isoToScreen(colStart, this.stage.viewport[3], this.stage.viewport);
        int rowX = this.stage.viewport[0] + this.stage.viewport[6];
        int rowY = this.stage.viewport[1] + this.stage.viewport[7];
        int entityIndex = 0;
        final int halfTileWidth = this.stage.mapParams[10] >> 1;
        final int halfTileHeight = this.stage.mapParams[11] >> 1;
        int projectileIndex = 0;
        final short firstRow = this.stage.viewport[3];
        int rowEnd;
        if ((rowEnd = this.stage.viewport[5] + 5) > this.stage.tileMap.length) {
            rowEnd = this.stage.tileMap.length;
        }
        int colEnd;
        if ((colEnd = this.stage.viewport[2] - 3) < 0) {
            colEnd = 0;
        }
        int rowOffset = 0;
        // When the first visible row is not row 0, one earlier row is drawn too, and every object
        // sprite is then lifted by one tile height, mapParams[11].
        if (firstRow > 0) {
            rowOffset = 1;
        }
        for (int row = firstRow - rowOffset; row < rowEnd; ++row) {
            int x = rowX;
            int y = rowY;
            for (int col = colStart; col >= colEnd; --col) {
                boolean visible = false;
                boolean visible2 = false;
                // A cell counts as visible if its half-tile box meets viewBounds widened by 72
                // pixels on each side and 120 pixels below.
                if (x + halfTileWidth > this.stage.viewBounds[0] - 72 && y + halfTileHeight > this.stage.viewBounds[1] && x - halfTileWidth < this.stage.viewBounds[2] + 72 && y - halfTileHeight < this.stage.viewBounds[3] + 120) {
                    visible = true;
                    visible2 = true;
                    int object;
                    // Objects are hidden during blackout and on even flash frames, when drawFlash
                    // fills the view white.
                    if ((object = this.stage.tileMap[row][col] >> this.stage.mapParams[2] & this.stage.fieldMasks[1]) > 0 && !this.blackout && (this.flashTime == 0 || this.flashTime % 2 == 1)) {
                        final short[] animation = this.stage.core.frames[this.stage.tileSetIds[0][object - 1]][0];
                        final int spriteY = y - rowOffset * this.stage.mapParams[11];
						// The object animation frame advances once every two steps of
						// packedCounters[0].
						final int frame = this.stage.packedCounters[0] / 2;
                        final short[] viewBounds = this.stage.viewBounds;
                        this.stage.core.drawSprite(graphics, animation, x, spriteY, frame, -1, viewBounds, GameUtil.screenWidth, GameUtil.screenHeight);
                    }
                }
                Unit unit;
                // Units are taken from the sorted list in order while they stand on an earlier
                // row, or on this row at this column or a higher one. Because columns count down,
                // each unit is drawn right after its own cell. The index advances even for cells
                // that are not visible, so hidden units are skipped rather than delayed.
                while (entityIndex < this.stage.sortedEntities.size() && ((unit = (Unit)this.stage.sortedEntities.elementAt(entityIndex)).state[1] <= row && (unit.state[1] != row || unit.state[0] >= col))) {
                    if (visible) {
                        if (unit == this.stage.player) {
                            if (!this.stage.player.spriteHidden) {
                                unit.drawAura(graphics);
                                unit.drawBody(graphics, this.stage.viewBounds);
                                unit.drawOverlay(graphics, this.stage.viewBounds);
                                unit.drawCast(graphics);
                            }
                        }
                        else {
                            // Units whose typeCode bits 4 to 9 equal 30, 31 or 32 draw a trail
                            // sprite at each stored path point, using frame 0, 1 or 2 of
                            // tileSetIds[1][4], from the last point to the first.
                            if ((unit.typeCode >> 4 & 0x3F) == 30 || (unit.typeCode >> 4 & 0x3F) == 31 || (unit.typeCode >> 4 & 0x3F) == 32) {
								for (int m = Unit.pathLength - 1; m >= 0; --m) {
                                    if (unit.path != null) {
                                        int frame = 0;
                                        switch (unit.typeCode >> 4 & 0x3F) {
                                            case 30: {
                                                frame = 0;
                                                break;
                                            }
                                            case 31: {
                                                frame = 1;
                                                break;
                                            }
                                            case 32: {
                                                frame = 2;
                                                break;
                                            }
                                        }
                                        if (unit.path != null) {
                                            final short[] trail = this.stage.core.frames[this.stage.tileSetIds[1][4]][frame];
                                            final int trailX = unit.path[m][0] + this.stage.viewport[6];
                                            final int trailY = unit.path[m][1] + this.stage.viewport[7];
                                            this.stage.core.drawSprite(graphics, trail, trailX, trailY, 0, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
                                        }
                                    }
                                }
                            }
                            unit.drawMoveTarget(graphics);
                            unit.drawBody(graphics, this.stage.viewBounds);
                            unit.drawOverlay(graphics, this.stage.viewBounds);
                            unit.drawCast(graphics);
                        }
                    }
                    ++entityIndex;
                }
                Projectile projectile = null;
                // Pending projectiles are consumed in the same cell order. An entry with state[3]
                // of -1 is stepped over and ends the walk for this cell; a projectile lying past
                // this cell stops the walk until a later cell.
                while (projectileIndex < this.stage.combat.pending.size()) {
                    projectile = (Projectile)this.stage.combat.pending.elementAt(projectileIndex);
                    if (projectile.state[3] == -1) {
                        ++projectileIndex;
                        break;
                    }
                    if (projectile.state[1] > row || (projectile.state[1] == row && projectile.state[0] < col)) {
                        break;
                    }
                    if (visible2) {
                        projectile.draw(graphics, this.stage.viewBounds);
                    }
                    ++projectileIndex;
                }
                // Moves to the next column on screen; each new row starts further along by
                // mapParams[9] and mapParams[8].
                x -= this.stage.mapParams[6];
                y += this.stage.mapParams[7];
            }
            rowX += this.stage.mapParams[9];
            rowY += this.stage.mapParams[8];
        }
		// When player state[10] is 11 or 12, the aura and body are drawn again after the whole
		// grid, so they appear above every tile and unit.
		final byte b = this.stage.player.state[10];
		if (b != 11) {
			final byte b2 = this.stage.player.state[10];
			if (b2 == 12) {
				this.stage.player.drawAura(graphics);
				this.stage.player.drawBody(graphics, this.stage.viewBounds);
			}
        }
        else {
			this.stage.player.drawAura(graphics);
			this.stage.player.drawBody(graphics, this.stage.viewBounds);
        }
        if (MapView.fadeEnabled) {
			final short width = GameUtil.screenWidth;
			final short height = GameUtil.screenHeight;
            // fadeAlpha is a percentage, turned into the alpha byte of an ARGB color
            final int color = this.fadeAlpha * 255 / 100 << 24;
			// DirectGraphics fillPolygon takes an ARGB color. For example, fadeAlpha 50 gives 127
			// << 24, a half-transparent black over the whole screen.
			final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.fillPolygon(new int[] { 0, width, width, 0 }, 0, new int[] { 0, 0, height, height }, 0, 4, color);
        }
    }

    /**
     * Counts shakeTime down once per call and offsets all later drawing by a small random amount
     * until it runs out; once shakeTime is at or below 0 on entry, shakeAxes is cleared and
     * nothing is translated.
     */
    protected final void applyShake(final Graphics graphics) {
		if (this.shakeTime <= 0) {
			this.shakeAxes = 0;
			return;
		}
		if (this.shakeTime > 0) {
			--this.shakeTime;
		}
		// Bits in shakeAxes hold an axis still
		if ((this.shakeAxes & 0x1) == 0x0) {
			// (randomInt(3) - 1) * 3 yields -3, 0 or 3 when randomInt(3) returns 0 to 2.
			this.shakeX = (byte)((this.stage.randomInt(3) - 1) * 3);
		}
		if ((this.shakeAxes & 0x2) == 0x0) {
			this.shakeY = (byte)((this.stage.randomInt(3) - 1) * 3);
		}
		// On the final frame the offsets are zeroed, so the view ends unshifted.
		if (this.shakeTime <= 0) {
			this.shakeY = 0;
			this.shakeX = 0;
		}
		// translate shifts every later draw on this Graphics, so the caller's drawing after this
		// call is offset too.
		graphics.translate(this.shakeX, this.shakeY);
	}

	/**
	 * An even flashTime fills the view white and returns true; an odd flashTime returns false, and
	 * drawWorld shows objects on those frames. flashTime is never decremented here.
	 */
	final boolean drawFlash(final Graphics graphics) {
		if (this.flashTime <= 0) {
			return false;
		}
		if (this.flashTime % 2 == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			return true;
		}
		return false;
	}

	/**
	 * Returns true after covering the view in black, matching drawFlash's result convention.
	 */
	final boolean drawBlackout(final Graphics graphics) {
		if (this.blackout) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
			return true;
		}
		return false;
	}

	/**
	 * While letterbox is set, the bars grow 4 pixels per call up to 40, which takes ten calls from
	 * 0; after it clears, they shrink 4 pixels per call.
	 */
	final void drawLetterbox(final Graphics graphics) {
		if (this.letterbox) {
			if (this.letterboxHeight < 40) {
				this.letterboxHeight += 4;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
			// The bottom bar starts letterboxHeight above the screen bottom; its height of
			// screenHeight extends below the screen edge.
			graphics.fillRect(0, GameUtil.screenHeight - this.letterboxHeight, this.viewWidth, GameUtil.screenHeight);
		}
		else if (this.letterboxHeight > 0) {
			// The height is reduced before drawing, so the call that reaches 0 draws empty bars.
			this.letterboxHeight -= 4;
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
			graphics.fillRect(0, GameUtil.screenHeight - this.letterboxHeight, this.viewWidth, GameUtil.screenHeight);
		}
    }
}
