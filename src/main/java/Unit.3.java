import javax.microedition.lcdui.Graphics;

// A game unit, together with the shared camera state and the pooled unit slots.
final class Unit implements CodeTable, SpriteIndexTable, TableSizes {

	static Unit[] pool = new Unit[4];

	public int flags2;
	public int state;
	public int flags3;

	public int frame;
	public int delay;

	private static int[] cellFlags = new int[150];
	private static int idCounter;
	private static int pendingId;
	private static int slideSpeed;

	public static int frameCounter;
	public static int cameraY2;
	private static int facing = 0;
	/**
	 * Entries hold target x, target y, slide speed and priority.
	 */
	private static int[] cameraState = new int[5];
	static Unit selected = null;

	private static int focusStartTick = -1;
	private static int cameraX;
	private static int cameraY;
	private static int focusDuration;

	private static int shakeCount;
	private static boolean paused2;
	private static int counter;
	private static int cursorY;
	static int viewX;
	static int viewY;
	static int tick;
	/**
	 * The motion rate multiplier in 8-bit fixed point; 256 means unchanged.
	 */
	private static int baseScale = 256;
	private static int flags;

	static Unit player;
	static Unit cameraActor;

	private static int[] boundsA = new int[4];
	private static int[] bounds2 = new int[4];
	private static int[] boundsC = new int[4];

	private static Unit[] allUnits = new Unit[250];
	private static Unit[] enemies = new Unit[96];
	static Unit[] units = new Unit[96];
	private static Unit[][] actorGrid = new Unit[11][];
	private static int spawnCount = 0;
	private static int createdSince = 0;
	private static int[] scratch = new int[4];
	Unit target;
	Unit prevActor;
	private Unit owner;
	private Unit nextLink;

	int kind;

	int lifetime;

	int posX;
	int posY;
	private int angle;

	// position at 8 bit fixed point
	private int anchorX;
	private int anchorX2;

	int velX;

	int velY;

	private int drag;

	int accelX;
	int accelY;

	int lastPosX;
	int cooldown2;
	private int deltaX;

	private int anchorY;
	/**
	 * -86065491 means no pending target. Otherwise the value packs flags in the high 16 bits and
	 * state in the low 16 bits.
	 */
	int checksum = -86065491;
	int[] stats;
	private int[] bounds;
	Unit[] links;
	SoundPlayer animation;
	int[] stats2;
	boolean[] blockedDirs = new boolean[8];
	private static int[] blockedBits;

	private static int[] pairTable;
	static int[] angleTable2;
	private static Unit cachedUnit;

	static int scale;

	private static boolean gameSuspended;

	public static int allyIndex;
	static boolean clamped;
	private static boolean debug;
	static long lastActionMillis;

	private static byte[] byteBuffer1;

	static int[] costTable;

	private static byte currentDir;

	static int[] soundIds;

	static int[] dirTableF;

	static int[] dirTableG;

	static int[] dirTableH;

	public static byte[] spriteData;
	private void setVelX(int o) {
		this.velX = o;
	}

	public final void resetMotion() {
		drag = 0;
		velX = velY = accelX = accelY = 0;
	}

	final void setPosX(int x) {
		// An unchanged value returns early, which keeps the fractional part. A new value drops the
		// fraction and refreshes bounds.
		if (x == posX) {
			return;
		}
		posX = x;
		lastPosX = posX;
		anchorX = (posX << 8);
		refreshBounds();
	}

	final void setPosY(int y) {
		if (y == posY) {
			return;
		}
		posY = y;
		cooldown2 = posY;
		anchorX2 = (posY << 8);
		refreshBounds();
	}

	final void setPos(int x, int y) {
		if (x == posX && y == posY) {
			return;
		}
		setPosX(x);
		setPosY(y);
	}

	private void refreshBounds() {
		if (bounds == null) {
			return;
		}
		computeHitBox();
	}

	public final void setMoveMode(int angle) {
		this.angle = angle;
	}

	// Advances the fixed point position by the current velocity and acceleration.
	private void step() {
		// Folds any direct write to posX back into the fixed point value while keeping its
		// fractional 8 bits. The subtraction binds before the shift, so this adds (posX - whole
		// part) << 8.
		anchorX += posX - (anchorX >> 8) << 8;
		anchorX2 += posY - (anchorX2 >> 8) << 8;
		// The animation delta stored under flag 33554432 is added to the velocity for this step
		// only. It is subtracted again and the flag cleared after the move.
		if (hasFlag(33554432)) {
			int[] delta = loadAnimDelta();
			velX += delta[0];
			velY += delta[1];
		}
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			deltaX = anchorY = 0;
			return;
		}
		int speed;
		// Caps the rate at 264, four times the base of 66. Rates within 16 of 66 snap to 66, so at
		// the normal rate velocity is applied unscaled.
		if ((speed = Game.cameraScale) > 264) {
			speed = 264;
		} else if (Math.abs(speed - 66) <= 16) {
			speed = 66;
		}
		if (baseScale != 256) {
			speed = baseScale * speed >> 8;
		}
		int accelXStep = accelX * speed / 66;
		int accelYStep = accelY * speed / 66;
		// The velocity step plus half the acceleration step, both scaled by speed/66. For example,
		// velX 256, accelX 64 and speed 66 give (512 + 64) >> 1 = 288, and velX then becomes 320.
		deltaX = (velX * speed / 66 << 1) + accelXStep * speed / 66 >> 1;
		anchorY = (velY * speed / 66 << 1) + accelYStep * speed / 66 >> 1;
		anchorX += deltaX;
		anchorX2 += anchorY;
		velX += accelXStep;
		velY += accelYStep;
		drag = drag;
		posX = anchorX >> 8;
		posY = anchorX2 >> 8;
		if (hasFlag(33554432)) {
			int[] delta = loadAnimDelta();
			velX -= delta[0];
			velY -= delta[1];
			clearFlags(33554432);
		}
	}

	private int[] loadAnimDelta() {
		// Returns the shared scratch array, which the next call overwrites. Read both entries
		// before calling again.
		int[] out = scratch;
		int index = 0 + getDistanceA(kind, 12);
		out[0] = stats[index];
		out[1] = stats[index + 1];
		return out;
	}

	private void storeAnimDelta(int dx, int dy) {
		// Adds to a delta that is still pending instead of replacing it.
		if (hasFlag(33554432)) {
			dx += loadAnimDelta()[0];
			dy += loadAnimDelta()[1];
		}
		int index = 0 + getDistanceA(kind, 12);
		stats[index] = dx;
		stats[index + 1] = dy;
		addFlags(33554432);
	}

	private void clearAnimDelta() {
		int index = 0 + getDistanceA(kind, 12);
		stats[index] = 0;
		stats[index + 1] = 0;
	}

	final boolean moveToX(int newState) {
		return tryMove(flags2, newState, -1, -86065491);
	}

	final boolean moveTo(int newFlags, int newState) {
		return tryMove(newFlags, newState, -1, -86065491);
	}

	private boolean tryMove(int nx, int ny, int index, int pending) {
		if (flags2 == nx && state == ny) {
			return false;
		}
		// Phase 2 can veto the change before anything is modified. Phase 3 runs after the new
		// state is stored, so a zero result there still leaves the new state, frame and delay in
		// place.
		if (0 == handleAction(2, nx, ny)) {
			return false;
		}
		// Parts that did not change are passed to phase 3 as -1.
		int changedFlags = flags2 != nx ? nx : -1;
		int changedState = state != ny ? ny : -1;
		flags3 = flags2 + state;
		flags2 = nx;
		state = ny;
		checksum = -86065491;// cleared; setAnimation may set a pending target
		int result = handleAction(3, changedFlags, changedState);
		frame = 0;
		delay = 0;
		if (result == 0) {
			return false;
		}
		return true;
	}

	private int getPathKeyLow() {
		// Low 16 bits of the previous flags2 + state.
		return flags3 & 0xFFFF;
	}

	final void cancelPending() {
		if (animation == null || checksum == -86065491 || !animation.isDone()) {
			return;
		}
		int saved = checksum;
		// If the pending target equals the current state, state is stepped down first. Otherwise
		// tryMove would see no change and return without running the transition.
		if ((checksum & 0xFFFF0000) == flags2 && (checksum & 0xFFFF) == state) {
			state--;
		}
		checksum = -86065491;
		moveTo(saved & 0xFFFF0000, saved & 0xFFFF);
	}

	public static boolean stepAll(int step) {
		Unit next;
		for (Unit u = pool[1]; u != null; u = next) {
			// The next unit is taken before handling, because handling can unlink u and null its
			// prevActor.
			next = u.prevActor;
			// Units carrying 134217728 are free pool slots and are skipped. An exception in one
			// unit is swallowed so the rest still run.
			if (!u.hasFlag(134217728)) {
				try {
					u.handleAction(-1, 0, 0);
				} catch (Exception e) {
					continue;
				}
			}
		}
		return true;
	}

	final int getAnimFrame() {
		return animation.sequenceIndex;
	}

	public final boolean isAnimating() {
		return animation.isDone();
	}

	final void playAnim(int seq) {
		setAnimation(seq, -86065491, -86065491);
	}

	final void stopAnim(int seq) {
		animation.play(-1, -1);
		playAnim(seq);
	}

	private void playAnimWith(int seq, int pendingState) {
		if (pendingState != -86065491) {
			setAnimation(seq, flags2, pendingState);
		} else {
			playAnim(seq);
		}
	}

	public final void setAnimation(int seq, int pendingFlags, int pendingState) {

		int currentSeq = animation.sequenceIndex;
		int playMode = -1;
		int elapsedSaved = 0, itemSaved = 0;
		boolean wasDone = animation.isDone();
		if (pendingFlags != -86065491 && pendingState != -86065491) {
			// For the same sequence, the playback position is saved and restored after play(). A
			// pending target then does not restart the running animation.
			if (currentSeq == seq) {
				animation.play(-1, -1);
				elapsedSaved = animation.elapsed;
				itemSaved = animation.itemIndex;
			}
			checksum = pendingFlags | (pendingState & 0xFFFF);
			playMode = 1;
		}

		if (currentSeq == seq && !hasFlag(128) && playMode == -1) {
			animation.play(-1, -1);
		}
		if (playMode == -1) {
			addFlags(128);
		} else {
			clearFlags(128);
		}
		animation.play(seq, playMode);
		if (currentSeq == seq && playMode == 1) {
			animation.seek(itemSaved);
			animation.elapsed = elapsedSaved;
		}

		// Advances one unscaled 66 step only when the sequence changed or the previous one had
		// finished.
		if (seq != -1 && (wasDone || currentSeq != seq)) {
			animation.update(66);

			refreshBounds();
		}
	}

	private void render() {
		drawBody();
		applyZoom();
	}

	private void drawBody() {
		if (this.animation != null) {
			// scale is a percentage; resetAll sets it to 100.
			int ox = (posX - viewX) * scale / 100;
			int oy = (posY - viewY) * scale / 100;
			SoundPlayer anim;
			(anim = this.animation).offsetX = ox;
			anim.offsetY = oy;
			this.animation.draw();
		}
		Graphics graphics = Game.graphics;
		Unit unit = this;
		if (Game.showUnitBounds == 1) {
			if (unit.kind != 7 && unit.kind != 13) {
				if (unit.kind == 8) {
					graphics.setColor(0xFF00FF00);
				} else {
					graphics.setColor(0xFF00FFFF);
				}
			} else {
				graphics.setColor(0xFF0000FF);
			}
			graphics.drawRect(unit.bounds[0] - viewX, unit.bounds[1] - viewY,
					unit.bounds[2] - unit.bounds[0],
					unit.bounds[3] - unit.bounds[1]);
		}
		if (Game.showDebugRects == 1 && unit.isBlockedAt(9)
				&& unit.getLeft() != unit.getRight()) {
			graphics.setColor(0xFFFF0000);// red
			if (unit.kind == 15) {
				int dx = unit.posX - viewX;
				int dy = unit.hasFlag(1) ? -unit.getRight() : unit.getLeft();
				int dh = (unit.posY - viewY) + unit.getTop();
				int dw = unit.getRight() - unit.getLeft();
				int dr = unit.getBottom() - unit.getTop();
				Game.drawDebugRect(Game.graphics, dx + dy, dh, dw, dr);
			} else {
				int dx = unit.posX - viewX;
				int dy = unit.hasFlag(1) ? -unit.getRight() : unit.getLeft();
				int dh = (unit.posY - viewY) + unit.getTop();
				int dw = unit.getRight() - unit.getLeft();
				int dr = unit.getBottom() - unit.getTop();
				Game.drawDebugRect(Game.graphics, dx + dy, dh, dw, dr);
			}
		}
	}

	private void applyZoom() {
		if (Game.screenId == 16 || Game.screenId == 29) {
			applyScale(this, 256);
		}
	}

	private static void applyScale(Unit unit, int rate) {
		if (baseScale != 256) {
			rate = baseScale;
		}
		if (unit.animation != null) {
			if (Game.cameraScale >= 99 || Game.cameraScale <= 42) {
				// rate is 8-bit fixed point, so 128 halves the update. Rates from 43 to 98 are
				// treated as 66.
				int scaled = rate == 256 ? Game.cameraScale : (Game.cameraScale * rate) >> 8;
				unit.animation.update(scaled);
			} else {
				int scaled = rate == 256 ? 66 : (rate * 66) >> 8;
				unit.animation.update(scaled);
			}

		}
	}

	// Lists the 15 pixel cells crossed by a line; entry 0 holds the count,
	// each cell is packed as (column << 16) + row.
	private static int[] buildPath(int x0, int y0, int x1, int y1) {
		// Returns the shared 150-entry cellFlags array, so at most 149 cells fit and the next call
		// overwrites the result.
		int[] path = cellFlags;
		path[0] = 0;
		int count = 1;
		// Steep lines swap axes so x is always the major axis. Packing swaps back, so the column
		// is always the original x.
		int swapped = Math.abs(y1 - y0) > Math.abs(x1 - x0) ? 1 : 0;
		if (swapped != 0) {
			int t1 = x0;
			x0 = y0;
			y0 = t1;
			int t2 = x1;
			x1 = y1;
			y1 = t2;
		}
		int reversed = x0 > x1 ? 1 : 0;
		// Walks left to right. The list is reversed at the end so it still starts at the original
		// first point.
		if (reversed != 0) {
			int t1 = x0;
			x0 = x1;
			x1 = t1;
			int t2 = y0;
			y0 = y1;
			y1 = t2;
		}
		int t1 = x1 - x0;
		int abs = Math.abs(y1 - y0);
		int t2 = y0;
		int first;
		if (swapped != 0) {
			// Division truncates toward zero, so negative coordinates share cell 0 with 0..14.
			first = (t2 / 15 << 16) + x0 / 15;
		} else {
			first = (x0 / 15 << 16) + t2 / 15;
		}
		count++;
		path[1] = first;
		path[0] = 1;
		// With no extent on the major axis, only the start cell is listed.
		if (t1 == 0) {
			return path;
		}
		int toNextCell = 15 - x0 % 15;
		int major = x0 + toNextCell;
		int error0;
		int minorStep = Math.abs((error0 = t1 / 2 - abs * toNextCell) / t1);
		if (error0 % t1 != 0 && abs != 0) {
			minorStep++;
		}
		int minor = t2 + (y0 < y1 ? minorStep : -minorStep);
		int error = error0 % t1;
		int minorCell = minor / 15;
		int minorStart = minor;
		// For (0,0) to (30,0) this lists cells 0, 1 and 2 on row 0, and path[0] is 3.
		for (; major <= x1; major += 15) {
			int cell;
			if (swapped != 0) {
				cell = (minor / 15 << 16) + major / 15;
			} else {
				cell = (major / 15 << 16) + minor / 15;
			}
			path[count++] = cell;
			path[0] = count - 1;
			int offset = Math.abs(((error -= abs * 15) - (t1 - 1)) / t1);
			if ((minor = minorStart + (y0 < y1 ? offset : -offset)) / 15 != minorCell && minor >= Math.min(y0, y1)
					&& minor <= Math.max(y0, y1)) {
				if (!(y0 < y1 ? minor % 15 != 0 : Math.abs(minor % 15) != 14)) {
				} else {
					int extraCell;
					if (swapped != 0) {
						extraCell = (minor / 15 << 16) + major / 15;
					} else {
						extraCell = (major / 15 << 16) + minor / 15;
					}
					path[count++] = extraCell;
					path[0] = count - 1;
				}
				minorCell = minor / 15;
			}
		}
		if (reversed != 0) {
			int last = path[0];
			int len = path[0];
			for (int k = 1; k < 1 + len / 2; k++) {
				int tmp = path[k];
				path[k] = path[last + 1 - k];
				path[last + 1 - k] = tmp;
			}
		}
		return path;
	}

	private static boolean isPathBlocked(int[] path) {
		// Entry 1 is the cell of the first point and is never tested.
		for (int i = 2; i <= path[0]; i++) {
			if (Game.cellBlocked(path[i] >> 16, path[i] & 0xFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	public static void clearFocus() {
		selected = null;
	}

	public static void setFocus(Unit unit, int offsetX, int offsetY, int duration) {
		// A new focus is ignored while the previous one is still running.
		if (selected != null && focusStartTick + focusDuration >= tick) {
			return;
		}
		focusStartTick = tick;
		selected = unit;
		cameraX = offsetX;
		cameraY = offsetY;
		focusDuration = duration;
		// An offsetX of 0 means a default offset that depends on flag 1, so an exact zero
		// horizontal offset cannot be requested.
		if (cameraX == 0) {
			// Flag 1 selects the other side.
			cameraX = selected.hasFlag(1) ? -132 : -44;
		}
	}

	private static int clampTo(int v, int limit) {
		if (v > limit) {
			v = limit;
		} else if (v < -limit) {
			v = -limit;
		}
		return v;
	}

	private static void snapCameraToView() {
		setCameraTarget(viewX, viewY, 0, 4);
	}

	static void setShake(int count, int amplitude, boolean paused) {
		paused2 = paused;
		counter = amplitude * 180 / 480;
		cursorY = shakeCount = Math.abs(count);
	}

	public static void updateShake() {
		if (shakeCount > 0) {
			// This mode alternates with frame parity and never counts down, so it runs until
			// setShake changes it.
			if (paused2) {
				int shift;
				if ((Game.frameIndex % 2 == 1)) {
					shift = counter;
				} else {
					shift = -counter;
				}
				viewY += shift;
			} else {
				// The amplitude decays with the remaining count and the sign alternates.
				// setShake(4, 480, false) gives +180, -135, +90, -45.
				int shift = cursorY == 0 ? counter : counter * shakeCount / cursorY;
				if ((shakeCount & 1) != 0) {
					shift = -shift;
				}
				viewY += shift;
				shakeCount--;
			}
		}
	}

	private void stepCamera(int phase) {
		if (phase == -1) {
			cameraActor = this;
			if (bounds == null) {
				bounds = new int[4];
			}
			int startX = posX;
			int startY = posY;

			Unit xActor;
			Unit yActor;
			viewX = startX;
			viewY = startY;

			xActor = Unit.cameraActor;
			int[] targetsX;

			targetsX = cameraState;
			int vx = viewX;

			targetsX[0] = vx;
			xActor.posX = vx;
			idCounter = vx;

			yActor = Unit.cameraActor;
			int[] targetsY;

			targetsY = cameraState;
			int vy = viewY;

			targetsY[1] = vy;
			yActor.posY = vy;
			pendingId = vy;
		}
		if (phase == 0 || phase == 12) {
			if (player.state == 10 && player.links[allyIndex] != null) {
				viewX += facing;
			} else {
				if (selected != null) {
					int tx = selected.posX + cameraX;
					int ty = selected.posY + cameraY;
					if (focusDuration > 0
							&& focusStartTick + focusDuration >= tick) {
						// Each tick moves a growing fraction of the remaining gap, not the
						// original one. With duration 10 and a gap of 100, the first ticks move
						// 10, then 18.
						viewX += (tx - viewX) * (tick - focusStartTick) / focusDuration;
						viewY += (ty - viewY) * (tick - focusStartTick) / focusDuration;
					} else {
						viewX = tx;
						viewY = ty;
					}
				} else {
					// The target is reloaded only when no unit has focus. Under focus, idCounter
					// and pendingId keep older values for the snap below.
					idCounter = cameraState[0];
					pendingId = cameraState[1];
					slideSpeed = cameraState[2];
					int mode;
					switch (mode = cameraState[3]) {
					case 0:
					case 1:
					case 2:
					    {
        						int speed;
        						if ((speed = Game.cameraScale) > 264) {
        							speed = 264;
        						} else if (Math.abs(speed - 66) <= 16) {
        							speed = 66;
        						}
        						slideSpeed = slideSpeed * speed / 66;
        						int ySpeed = speed * 80 / 66;
        						// Per-frame movement is limited to ±slideSpeed on x and ±80 scaled
        						// by rate on y. Modes 1 and 2 then snap one axis, and modes 3 and
        						// 4 snap both.
        						frameCounter = clampTo(idCounter - viewX, slideSpeed);
        						cameraY2 = clampTo(pendingId - viewY, ySpeed);
        						viewX += frameCounter;
        						viewY += cameraY2;
        						if (mode == 1) {
        							viewX = idCounter;
        						} else if (mode == 2) {
        							viewY = pendingId;
        						}
					    }
					    break;
					case 3:
					case 4:
					    {
					        viewX = idCounter;
					        viewY = pendingId;
					    }
					    break;
					default:
					}
				}
				if (player.flags2 == 196608
						|| player.flags2 == 262144) {
					viewX = idCounter;
					viewY = pendingId;
				}
			}
			int limitX = SoundPlayer.spriteState[3][5];
			int limitY = SoundPlayer.spriteState[3][6];
			if (viewX < 0) {
				viewX = 0;
				frameCounter = 0;
			} else if (viewX > limitX - 17600 / scale) {
				viewX = limitX - 17600 / scale;
				frameCounter = 0;
			}
			if (viewY < 0) {
				viewY = 0;
				cameraY2 = 0;
			} else if (viewY > limitY - 22000 / scale) {
				viewY = limitY - 22000 / scale;
				cameraY2 = 0;
			}
			// The shake is applied after the edge clamp, so it can push viewY past the limits.
			updateShake();
			bounds[0] = viewX;
			bounds[1] = viewY;
			bounds[2] = viewX + 17600 / scale;
			bounds[3] = viewY + 22000 / scale;
			posX = viewX;
			posY = viewY;
			// Targets last one step only. The priority drops back to 0 and the target to the
			// current view.
			resetCameraTargets();
		}
	}

	public static void setCameraTarget(int x, int y, int speed, int priority) {
		// Lower priorities lose to a request already made this step, and equal ones replace it.
		if (priority < cameraState[3]) {
			return;
		}
		cameraState[0] = x;
		cameraState[1] = y;
		cameraState[2] = speed;
		cameraState[3] = priority;
	}

	private static void resetCameraTargets() {
		cameraState[0] = viewX;
		cameraState[1] = viewY;
		cameraState[2] = 12;
		cameraState[3] = 0;
	}

	public static void resetCamera() {
		viewY = viewX = pendingId = idCounter = cameraY2 = frameCounter = slideSpeed = 0;
		cameraActor.clearExtraFlags(Integer.MIN_VALUE);
		resetCameraTargets();
	}

	private static void followPlayer(int priority) {
		if (cameraActor != null) {
			if (player.state == 102
					|| player.state == 101) {
				return;
			}
			int extra = 0;
			if (player.flags2 == 196608) {
				extra = 22;
			}
			// Centres the player: 8800/scale is half the view width.
			int px = player.posX - 8800 / scale + extra;
			int py = player.posY - 11000 / scale;
			int sy;
			// The follow speed ramps up by 3 per call until it reaches 80. It is not scaled below
			// rate 66.
			if (slideSpeed < 80) {
				sy = slideSpeed += 3;
			} else {
				sy = 80;
			}
			int speed;
			if ((speed = Game.cameraScale) > 264) {
				speed = 264;
			}
			int sx = sy;
			int sw = sy * speed / 66;
			if (speed < 66) {
				sw = sx;
			}
			setCameraTarget(px, py, sw, priority);
		}
	}

	public static boolean isFrozen() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}

	public static void unfreeze() {
		flags &= ~1;
	}

	static void resetAll() {
		for (int i = 0; i < actorGrid.length; i++) {
			if (actorGrid[i] == null) {
				continue;
			}
			for (int j = 0; j < actorGrid[i].length; j++) {
				if (actorGrid[i][j] != null) {
					actorGrid[i][j].dispose();
				}
			}
		}
		Game.levelLoading = true;
		Game.resetLevelState();
		Game.resetInputState();
		tick = shakeCount = cursorY = counter = 0;
		paused2 = false;
		baseScale = 256;
		selected = null;
		Game.timerActive = false;
		gameSuspended = false;
		scale = 100;
		Game.pendingX = Game.pendingY = 0;
		Game.lastHitUnitId = -1;
		Game.hitCounter = Game.comboCount = 0;
		player.moveTo(131072, 0);
		player.links[allyIndex] = null;
	}

	static void releaseAll() {
		for (int i = 0; i < actorGrid.length; i++) {
			if (actorGrid[i] != null) {
				for (int j = 0; j < actorGrid[i].length; j++) {
					if (actorGrid[i][j] != null) {
						actorGrid[i][j].dispose();
						unlinkActor(actorGrid[i][j]);
					}
				}
			}
		}
		for (int i = 0; i < allUnits.length; i++) {
			allUnits[i] = null;
		}
		for (int i = 0; i < units.length; i++) {
			units[i] = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		cachedUnit = player = null;
		Game.releaseResources();
	}

	public static Unit createActor(int type, int x, int y) {
		return allocActor(type, x, y, 0, 0, null);
	}

	// Reuses a free slot of the type's group when one is marked free, else creates a new unit.
	private static Unit allocActor(int type, int x, int y, int extra, int extra2,
			Sequence sequence) {
		if (spawnCount == 0 || createdSince > 1024) {
			createdSince = spawnCount;
		}
		// Ids count down from -3000. The counter restarts at spawnCount once it passes 1024 or
		// when nothing has spawned yet.
		int id = -3000 - createdSince;
		// Type must lie in -10..0 to index actorGrid.
		int group = -type;
		if (actorGrid[group] == null) {
			actorGrid[group] = new Unit[30];
		}
		Unit found = null;
		int used = 0;
		for (int slot = 0; slot < 30; slot++) {
			if (actorGrid[group][slot] != null) {
				used++;
				if (actorGrid[group][slot].hasFlag(134217728)) {
					found = actorGrid[group][slot];
					break;
				}
			}
		}
		Unit result;
		if (found == null) {
			// Slots fill from 0 without gaps, so the count of used slots is the next empty index.
			// Past 30, units are created but not pooled.
			if (used < 30) {
				Unit created = spawnWithDrawer(type, new int[] { id, x, y, extra, 1610612736, 0 }, sequence);
				actorGrid[group][used] = created;
				result = created;
			} else {
				result = spawnWithDrawer(type, new int[] { id, x, y, extra, 1610612736, 0 }, sequence);
			}
		} else {
			unlinkActor(found);
			int[] values;
			(values = found.stats2)[0] = id;
			values[1] = x;
			values[2] = y;
			values[3] = extra;
			values[4] = 1610612736;
			values[5] = 0;
			found.init(type, values, sequence);
			linkActor(found, 1);
			result = found;
		}
		spawnCount++;
		createdSince++;
		return result;
	}

	private static void unlinkActor(Unit u) {
		// Unlinks from two doubly linked lists, target/prevActor and owner/nextLink. It then
		// zeroes motion, state, stats and links so a reused slot starts clean.
		Unit next = u.prevActor;
		Unit prev = u.target;
		u.prevActor = u.target = null;
		if (prev != null) {
			prev.prevActor = next;
		}
		if (next != null) {
			next.target = prev;
		}
		Unit owner = u.owner;
		Unit link = u.nextLink;
		u.owner = u.nextLink = null;
		if (link != null) {
			link.owner = owner;
		}
		if (owner != null) {
			owner.nextLink = link;
		}
		u.angle = 0;
		u.resetMotion();
		u.anchorY = u.deltaX = u.delay = u.frame = u.flags3 = u.state = u.flags2 = 0;
		u.checksum = -86065491;
		if (u.stats != null) {
			for (int i = 0; i < u.stats.length; i++) {
				u.stats[i] = 0;
			}
		}
		if (u.links != null) {
			for (int i = 0; i < u.links.length; i++) {
				u.links[i] = null;
			}
		}
		if (u.animation != null) {
			u.animation.reset();
		}
	}

	public final Unit getSlot() {
		int index = 0 + getDistanceB(kind, 8);
		return links[index];
	}

}
