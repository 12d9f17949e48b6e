final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
	public	int						tag;
	public	int						state;
	public	int						delay;
	private static int[]	cellFlags		= new int[150];
	private static int		globalCounter;
	public static int 		frameCounter;
	public static int		cameraY;
	static Unit				listHead		= null;
	private static boolean	paused2;
	static int				viewX;
	static int				viewY;
	static Unit				player;
	static Unit				cameraActor;
	private static int[]	bounds2			= new int[4];
	private static int[]	boundsC			= new int[4];
	private static Unit[]	enemies			= new Unit[96];
	private static int[]	scratch			= new int[4];
	private static short[]	angleTable;
			Unit			target;
			Unit			prevActor;
	private	Unit			parent;
			int				kind;
			int				posX;
			int				posY;
	private	int				angle;
			int				velX;
			int				velY;
			int				accelX;
			int				accelY;
			int				lastPosX;
			int				cooldown;
			int				refId			= -86065491;
	private	int				fireMode;
			int				flags;
			int				extraFlags;
			int[]			stats;
	private	int[]			bounds;
			Unit[]			links;
			SoundPlayer		animation;
			int[]			stats2;
			boolean[]		toggles			= new boolean[8];
	private static int[]	blockedBits;
	private static short[]	distanceTableA;
	private static short[]	cosTable;
	private static int		dataCount;
	private static int[]	pairTable;
	static int[]			angleTable2;
	private static Unit		cachedUnit;
	static int				scale;
	private static boolean	busy;
	static boolean			enabled;
	static boolean			visibleAll;
	private static boolean	locked;
	static boolean			frozen;
	static boolean			blocked;
	private static byte[]	scratchBytes;
	private static byte[]	dataBytes;
	static int[]			orderTable;
	static int[]			valueTable;
	public static boolean	debugMode;
	static int[]			frameTable;
	static int[]			spawnTable;
	static int[]			dropTable;
	static int[]			speedTable;
	static int[]			rangeTable;
	static int[]			costTable;
	public static final int[]	BASE_VALUES;
	public static final int[]	STEP_VALUES;
	public static final int[]	LIMIT_VALUES;
	public static byte[]	levelBytes;
	public static int[][]	levelGrid;
	public static int[]		scoreTable;
	public static final int[]	DEFAULT_VALUES;
	
	public final void addUnit(Unit object) {
		int slot = 0 + Unit.getDistanceB(kind, 8);
		links[slot] = object;
	}
	
	private void clearLink() {
		int slot = 0 + Unit.getDistanceB(kind, 8);
		links[slot] = null;
	}
	
	public final void triggerCell() {
		Unit player;
		
		if (((player = getSlot()) != null)
				&& (player.state == 0)
				&& (player.hasFlag(134217728) == false))
			player.markStopped();
	}
	
	public final void skipTurn() {
		Unit player;
		
		// The linked unit is stopped first, then moved, and the link is cleared last.
		triggerCell();
		if (((player = getSlot()) != null)
				&& (player.state == 0)
				&& (player.hasFlag(134217728) == false))
			player.moveToX(1);
		clearLink();
	}
	
	public final void cancelAction() {
		Unit player;
		
		triggerCell();
		if (((player = getSlot()) != null)
				&& (player.state == 0)
				&& (player.hasFlag(134217728) == false))
			player.moveToX(2);
		clearLink();
	}
	
	public static boolean hasSpareSlots() {
		if ((Game.isSet(11) == true) || (Game.isSet(5) == true)) {
			return true;
		}
		return false;
	}
	
	public final Unit findUnitAt(int i, int j) { return createUnit(posX, bounds[1], i, j); }
	
	private Unit createUnit(int i, int j, int k, int l) {
		Unit unit;
		
		unit = allocActor(-6, i, j, k, 0, Game.sequences[4]);
		unit.addFlags(32);
		unit.tag = l;
		links[0 + Unit.getDistanceB(kind, 8)] = unit;
		unit.angle = 500;
		return unit;
	}
	
	// Angle of (dx, dy), found by binary search in the tangent table
	private static int computeAngle(int dx, int dy) {
		if (dx == 0) {
			if (dy >= 0) {
				return Game.angle90;
			}
			return Game.angle270;
		}
		int i = 0;
		int j = dx;
		if (j < 0) {
			j = -j;
			i++;
		}
		int k = 0;
		int l = dy;
		if (l < 0) {
			l = -l;
			k++;
		}
		// Tangent with 8 fractional bits. |dy| must stay below 2^23, or the shift overflows.
		l = (l << 8) / j;
		j = 0;
		int i1 = Game.angle90;
		// Binary search over [0, angle90]. It relies on Game.tan rising across that range.
		do {
			if (j + 1 >= i1) {
				break;
			}
			int j1 = j + i1 >> 1;
			if (l > Game.tan(j1)) {
				j = j1;
			} else {
				i1 = j1;
			}
		} while (true);
		int found = (l >= Game.tan(i1)) ? i1 : j;
		int k1 = found;
		// Reflects into the left half-plane. It takes one step further when the tangent fell
		// between two table entries.
		if (i != 0) {
			k1 = Game.angle180 - found;
			if (l != Game.tan(found)) {
				k1--;
			}
		}
		// Reflects into the lower half-plane, then wraps the result back into range.
		if (k != 0) {
			k1 = -k1;
			if (l != Game.tan(found)) {
				k1--;
			}
			k1 += Game.angle360;
		}
		return k1;
	}
	
	/**
	 * Returns the shared scratch array, so the next call overwrites the result. Copy the values if
	 * they must be kept.
	 */
	private static int[] computeVector(int i, int j) {
		int ai[] = scratch;
		
		int k = i * Game.sin(j) >> 8;
		// The cosine is read as the sine of the complementary angle.
		int l = i * Game.sin(Game.angle90 - j) >> 8;
		ai[0] = k;
		ai[1] = l;
		return ai;
	}
	
	private static int computeDirection(int x1, int y1, int x2, int y2) {
		return computeAngle(x2 - x1, y2 - y1);
	}
	
	/**
	 * Positions carry 8 fractional bits, so 640 becomes 2. The arithmetic shift rounds toward
	 * negative infinity, so -1 stays -1.
	 */
	private static int fromFixed(int value) {
		return value >> 8;
	}
	
	private static int toFixed(int value) {
		return value << 8;
	}
	
	// Fast approximation of sqrt(dx * dx + dy * dy)
	private static int distance(int dx, int dy) {
		int i = dx;
		if (i < 0) {
			i = -i;
		}
		int j = dy;
		if (j < 0) {
			j = -j;
		}
		int k;
		if (i < j) {
			k = i;
			i = j;
		} else {
			k = j;
		}
		return (i << 8) + (i << 3) - (i << 4) - (i << 1)
				+ (k << 7) - (k << 5) + (k << 3) - (k << 1) >> 8;
	}
	
	/**
	 * Edges are inclusive. A rectangle shrunk to a single point never overlaps anything.
	 */
	private static boolean rectsOverlap(int[] ai, int[] ai1) {
		if ((ai == null) || (ai1 == null)) {
			return false;
		}
		if (ai[0] > ai1[2]) {
			return false;
		}
		if (ai[2] < ai1[0]) {
			return false;
		}
		if (ai[1] > ai1[3]) {
			return false;
		}
		if (ai[3] < ai1[1]) {
			return false;
		}
		if ((ai[0] == ai[2]) && (ai[1] == ai[3])) {
			return false;
		}
		return (ai1[0] != ai1[2]) || (ai1[1] != ai1[3]);
	}
	
	private static boolean pointInRect(int x, int y, int[] ai) {
		if (ai == null) {
			return false;
		}
		if (x < ai[0]) {
			return false;
		}
		if (x > ai[2]) {
			return false;
		}
		if (y < ai[1]) {
			return false;
		}
		return y <= ai[3];
	}
	
	/**
	 * The area is 17600/scale by 22000/scale from the view origin, so scale must be non-zero. For
	 * example, scale 100 gives 176 by 220.
	 */
	static boolean isInPlayArea(int x, int y) {
		// Writes the shared bounds2. The same array is reused by isHit, overlaps and
		// containsAbsPoint.
		bounds2[0] = viewX;
		bounds2[1] = viewY;
		bounds2[2] = bounds2[0] + 17600 / scale;
		bounds2[3] = bounds2[1] + 22000 / scale;
		return pointInRect(x, y, bounds2);
	}
	
	static Unit spawn(int i, int[] ai) {
		Unit actor = new Unit();
		actor.init(i, ai, null);
		insertActiveSorted(actor, 1);
		return actor;
	}
	
	private static Unit spawnWithDrawer(int i, int[] ai, Sequence soundDrawer) {
		Unit actor = new Unit();
		actor.init(i, ai, soundDrawer);
		insertActiveSorted(actor, 1);
		return actor;
	}
	
	public final boolean hasFlag(int i) {
		if ((flags & i) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only an exact 8 or 134217728 triggers handleAction. A combined mask that contains those bits
	 * only sets them.
	 */
	public final int addFlags(int i) {
		flags |= i;
		if (i == 8) {
			return handleAction(7, i, 0);
		} else if (i == 134217728) {
			return handleAction(7, i, 0);
		}
		return 1;
	}
	
	public final void clearFlags(int i) {
		flags &= ~i;
	}
	
	public final boolean hasExtraFlag(int i) {
		if ((extraFlags & i) != 0) {
			return true;
		}
		return false;
	}
	
	public final void addExtraFlags(int i) {
		extraFlags |= i;
	}
	
	public final void clearExtraFlags(int i) {
		extraFlags &= ~i;
	}
	
	public final boolean isActive() {
		return hasFlag(1);
	}
	
	public final void setActive(boolean flag) {
		if (flag) {
			addFlags(1);
		} else {
			clearFlags(1);
		}
	}
	
	/**
	 * Flag 1 is set only when this unit lies strictly right of the other.
	 */
	private void updateDepth(Unit object) {
		if (posX <= object.posX) {
			setActive(false);
		} else {
			setActive(true);
		}
	}
	
	public final void setVisible(boolean flag) {
		if (flag) {
			addFlags(256);
		} else {
			clearFlags(256);
		}
	}
	
	public final boolean isDone() {
		return hasFlag(134217728);
	}
	
	/**
	 * Two separate calls, so handleAction runs for 134217728 on its own.
	 */
	public final void markFinished() {
		addFlags(134217728);
		addFlags(268435456);
	}
	
	public final void markHidden() {
		addFlags(512);
	}
	
	public final boolean isVisible() {
		if (!hasFlag(512)) return true;
		else return false;
	}
	
	public final void markFocused() { addFlags(16); }
	/**
	 * A unit already marked done is not marked stopped.
	 */
	public final void markStopped() {
		if (hasFlag(134217728) == false) {
			addFlags(1073741824);
		}
	}
	
	public final int getAttack() {
		int i = 0 + Unit.getDistanceA(kind, 2);
		return stats[i];
	}
	
	private void setAttack(int i) {
		int j = 0 + Unit.getDistanceA(kind, 2);
		stats[j] = i;
	}

	/**
	 * The stored value is clamped to [0, max]. Increases always count as small changes. Losses of
	 * 20 or more report one fifth, so -50 reports 10.
	 */
	private void changeAttack(int i) {
		int j = 0 + Unit.getDistanceA(kind, 2);
		stats[j] += i;
		if (stats[j] < 0) {
			stats[j] = 0;
		}
		if (stats[j] > getMaxAttack()) {
			stats[j] = getMaxAttack();
		}
		if (-i < 20) {
			if (this == player) {
				player.stats[1] = player.getAttack();
			} else {
				Game.lastDelta = -i;
			}
		} else {
			Game.lastDelta = -i/5;
		}
	}
	
	public final int getMaxAttack() {
		int i = 1 + Unit.getDistanceA(kind, 2);
		return stats[i];
	}
	
	/**
	 * Raising the maximum also refills attack to it.
	 */
	private void setMaxAttack(int i) {
		int j = 1 + Unit.getDistanceA(kind, 2);
		stats[j] = i;
		setAttack(stats[j]);
	}
	
	private int getRange() {
		int i = 0 + Unit.getDistanceA(kind, 3);
		return stats[i];
	}
	
	private void setRange(int i) {
		int j = 0 + Unit.getDistanceA(kind, 3);
		stats[j] = i;
	}
	
	private int getCooldown() {
		int i = 0 + Unit.getDistanceA(kind, 7);
		return stats[i];
	}
	
	/**
	 * The argument is ignored, and the counter always returns to 0.
	 */
	private void resetCooldown(int i) {
		int j = 0 + Unit.getDistanceA(kind, 7);
		stats[j] = 0;
	}
	
	private void incrementCooldown(int i) {
		int j = 0 + Unit.getDistanceA(kind, 7);
		stats[j]++;
	}
	
	private void setBounds(int i, int j, int k, int l) {
		stats[0 + Unit.getDistanceA(kind, 9)] = i;
		stats[1 + Unit.getDistanceA(kind, 9)] = j;
		stats[2 + Unit.getDistanceA(kind, 9)] = k;
		stats[3 + Unit.getDistanceA(kind, 9)] = l;
	}
	
	/**
	 * With flag 1 set, the box is mirrored horizontally: left becomes -right and right becomes
	 * -left.
	 */
	private void setRotatedBounds(int[] ai) {
		if (hasFlag(1)) {
			setBounds(-ai[2], ai[1], -ai[0], ai[3]);
		} else {
			setBounds(ai[0], ai[1], ai[2], ai[3]);
		}
	}
	
	private int getLeft() { return stats[0 + Unit.getDistanceA(kind, 9)]; }
	private int getTop() { return stats[1 + Unit.getDistanceA(kind, 9)]; }
	private int getRight() { return stats[2 + Unit.getDistanceA(kind, 9)]; }
	private int getBottom() { return stats[3 + Unit.getDistanceA(kind, 9)]; }
	
	private boolean isHit(int x, int y) {
		// Flag 1 mirrors the box about posX.
		bounds2[0] = posX + (hasFlag(1) ? -getRight() : getLeft());
		bounds2[1] = posY + getTop();
		bounds2[2] = posX + (hasFlag(1) ? -getLeft() : getRight());
		bounds2[3] = posY + getBottom();
		// Kind 6 with extra flag 32 keeps only the half of the box from posX toward the facing
		// side.
		if ((kind == 6) && hasExtraFlag(32)) {
			bounds2[0] = posX + (hasFlag(1) ? -getRight() : 0);
			bounds2[2] = posX + (hasFlag(1) ? 0 : getRight());
		}
		return pointInRect(x, y, bounds2);
	}
	
	private int getPriority() {
		int i = 0 + Unit.getDistanceA(kind, 10);
		return stats[i];
	}
	
	private void setPriority(int i) {
		int j = 0 + Unit.getDistanceA(kind, 10);
		stats[j] = i;
	}
	
	private void setRect(int[] ai) {
		stats[0 + Unit.getDistanceA(kind, 11)] = ai[0];
		stats[1 + Unit.getDistanceA(kind, 11)] = ai[1];
		stats[2 + Unit.getDistanceA(kind, 11)] = ai[2];
		stats[3 + Unit.getDistanceA(kind, 11)] = ai[3];
	}
	
	private int getOffsetLeft() { return stats[0 + Unit.getDistanceA(kind, 11)]; }
	private int getOffsetTop() { return stats[1 + Unit.getDistanceA(kind, 11)]; }
	private int getOffsetRight() { return stats[2 + Unit.getDistanceA(kind, 11)]; }
	private int getOffsetBottom() { return stats[3 + Unit.getDistanceA(kind, 11)]; }
	private int getAbsLeft() { return posX + getOffsetLeft(); }
	private int getAbsTop() { return posY + getOffsetTop(); }
	private int getAbsRight() { return posX + getOffsetRight(); }
	private int getAbsBottom() { return posY + getOffsetBottom(); }
	
	/**
	 * The other unit is tested as the box it sweeps this frame, from its position to position plus
	 * velocity in whole units. A fast mover that would jump past the box is still caught.
	 */
	private boolean overlaps(Unit object) {
		bounds2[0] = getAbsLeft();
		bounds2[1] = getAbsTop();
		bounds2[2] = getAbsRight();
		bounds2[3] = getAbsBottom();
		if (object.velX >= 0) {
			boundsC[0] = object.posX;
			boundsC[2] = object.posX + Unit.fromFixed(object.velX);
		} else {
			boundsC[2] = object.posX;
			boundsC[0] = object.posX + Unit.fromFixed(object.velX);
		}
		if (object.velY >= 0) {
			boundsC[1] = object.posY;
			boundsC[3] = object.posY + Unit.fromFixed(object.velY);
		} else {
			boundsC[3] = object.posY;
			boundsC[1] = object.posY + Unit.fromFixed(object.velY);
		}
		if (pointInRect(object.posX, object.posY, bounds2)
				|| rectsOverlap(bounds2, boundsC)) {
			return true;
		}
		return false;
	}
	
	private boolean containsAbsPoint(int x, int y) {
		bounds2[0] = getAbsLeft();
		bounds2[1] = getAbsTop();
		bounds2[2] = getAbsRight();
		bounds2[3] = getAbsBottom();
		return pointInRect(x, y, bounds2);
	}
	
	private Unit getUnitInSlot(int i) {
		int j = 0 + Unit.getDistanceB(kind, i + 4);
		return links[j];
	}
	
	private Unit spawnChild(int i, int j, int k, int l, int i1) {
		Unit unit = allocActor(-3, i, j, l, 0, Game.sequences[k]);
		Unit unit2 = unit;
		int j1 = i1;
		Unit actor = this;
		int k1 = 0 + Unit.getDistanceB(actor.kind, j1 + 4);
		actor.links[k1] = unit2;
		unit.angle = 500;
		return unit;
	}
	
	private static Unit spawnWithLayer(int i, int j, int k, int l,
			Sequence soundDrawer) {
		Unit unit = allocActor(-2, j, k, i, 0, soundDrawer);
		unit.angle = l;
		unit.fireMode = 0;
		return unit;
	}
	
	/**
	 * Returns the shared bounds array in world coordinates with min before max. It returns null
	 * when handleAction gives -1 and there is no animation frame.
	 */
	private int[] computeHitBox() {
		int i = handleAction(6, -1, -1);
		if (-1 != i) {
			// Only result 1 mirrors horizontally. Flag 2 mirrors vertically in either case.
			if ((1 == i) && hasFlag(1)) {
				int temp = bounds[0];
				bounds[0] = -bounds[2];
				bounds[2] = -temp;
			}
			if (hasFlag(2)) {
				int temp = bounds[1];
				bounds[1] = -bounds[3];
				bounds[3] = -temp;
			}
		} else if (!tryPathfind()) {
			return null;
		}
		// Translated before sorting, so mirrored boxes come out with min before max.
		bounds[0] += posX;
		bounds[1] += posY;
		bounds[2] += posX;
		bounds[3] += posY;
		if (bounds[0] > bounds[2]) {
			int temp = bounds[0];
			bounds[0] = bounds[2];
			bounds[2] = temp;
		}
		if (bounds[1] > bounds[3]) {
			int temp = bounds[1];
			bounds[1] = bounds[3];
			bounds[3] = temp;
		}
		return bounds;
	}

	private boolean tryPathfind() {
		return tryFindPath(0);
	}

	private boolean tryFindPath(int i) {
		if ((animation != null) && (animation.sequence != null)) {
			Sequence soundDrawer = animation.sequence;
			int i1 = animation.sequenceIndex;
			int j1 = animation.itemIndex;
			if (soundDrawer.getFrameWidth(soundDrawer.getCellDataValue(i1, j1)) <= 0) {
				computePath(soundDrawer, bounds, i1, j1, 1, flags & 7);
			} else {
				computePath(soundDrawer, bounds, i1, j1, i, flags & 7);
			}
			return true;
		}
		return false;
	}

	private void computePath(Sequence soundDrawer, int[] ai, int i, int j,
			int k, int l) {
		int tmpValue = -1;
		// A frame narrower than or equal to k yields an all-zero box.
		if (soundDrawer.getFrameWidth(soundDrawer.getCellDataValue(i, j)) <= k) {
			for (int i1 = 0; i1 < 4; i1++) { 
				ai[i1] = 0; 
			}
			return;
		}
		if (k != tmpValue) {
			soundDrawer.computeBounds(i, j, k, ai, l);
			int x = ai[0];
			int y = ai[1];
			int w = ai[2];
			int h = ai[3];
			int b1 = soundDrawer.getCellFlags(i, j);
			int c1 = soundDrawer.getCellOffsetX(i, j);
			int d1 = soundDrawer.getCellOffsetY(i, j);
			if (hasFlag(1)) {
				c1 = -c1;
			}
			if (hasFlag(2)) {
				d1 = -d1;
			}
			// Cell flag 4 turns the box a quarter turn. Mirroring is then applied about the box's
			// own x and y before the cell offset is added.
			if ((b1 & 4) != 0) {
				ai[0] = x;
				ai[2] = x + w;
				ai[1] = y;
				ai[3] = y + h;
				int i1 = ai[3];
				ai[3] = ai[2];
				ai[2] = -ai[1];
				ai[1] = ai[0];
				ai[0] = -i1;
				if (hasFlag(1)) {
					int j1 = ai[0];
					ai[0] = -(ai[2] - x) - x;
					ai[2] = -(j1 - x) - x;
				}
				if (hasFlag(2)) {
					int k1 = ai[1];
					ai[1] = -(ai[3] - y) - y;
					ai[3] = -(k1 - y) - y;
				}
				ai[0] += c1;
				ai[2] += c1;
				ai[1] += d1;
				ai[3] += d1;
			} else {
				ai[0] = x + c1;
				ai[2] = x + w + c1;
				ai[1] = y + d1;
				ai[3] = y + h + d1;
			}
		} else {
			soundDrawer.computeBounds(ai, i, j, l);
		}
	}

	/**
	 * Same row mapping as initTables. Rows past the table always read as not set.
	 */
	private boolean isBlockedAt(int i) {
		int j = 0;
		
		if (kind >= 0) {
			j = kind;
		} else {
			j = -kind + TableSizes.tableLength;
			--j;
		}
		
		if (j < TableSizes.tableLength + 10) {
			if ((Unit.blockedBits[j] & 1 << i) != 0) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isBlockedEntry(int row, int col) {
		int r = 0;
		
		if (row >= 0) {
			r = row;
		} else {
			r = -row + TableSizes.tableLength;
			--r;
		}
		
		if (r < TableSizes.tableLength + 10) {
			if ((Unit.blockedBits[r] & 1 << col) != 0) {
				return true;
			}
		}
		return false;
	}
	
	// Builds, per kind, the start offset of each enabled column in the stats and links arrays
	public static void initTables() {
		// Each row holds one start offset per column plus a final total, so a row is one slot
		// longer than the column count.
		int rowSize = (CodeTable.codes.length + 1) / 2 + 1;
		distanceTableA = new short[(TableSizes.tableLength + 10) * rowSize];
		Unit.cosTable = new short[(TableSizes.tableLength + 10) * rowSize];
		// Kinds -10..-1 are stored after the non-negative ones: with tableLength 50, kind -1 uses
		// row 50 and kind -10 uses row 59.
		for (int row = -10; row < TableSizes.tableLength; row++) {
			int i = 0;
			if (row >= 0) {
				i = row;
			} else {
				i = -row + TableSizes.tableLength;
				--i;
			}
			int base = 0;
			// pairTable holds triplets (kind, stats base, links base). A kind without a triplet
			// starts at 0.
			for (int k = 0; k < pairTable.length; k += 3) {
				if (row == pairTable[k]) {
					base = 0 + pairTable[k + 1];
					break;
				}
			}
			int val = base;
			int colMax = (CodeTable.codes.length + 1) / 2;
			for (int col = 0; col < colMax; col++) {
				if (isBlockedEntry(row, col)) {
					val += CodeTable.codes[col << 1];
				}
			}
			int temp = 0;
			// Enabled columns are packed one after another and disabled ones get -1. With base 0
			// and only columns 0 and 2 set, of sizes 2 and 3, the offsets are 0, -1, 2 and the
			// total is 5.
			for (int col = 0; col < colMax; col++) {
				if (isBlockedEntry(row, col)) {
					distanceTableA[i * rowSize + col] = (short)(base + temp);
					temp += CodeTable.codes[col << 1];
				} else {
					distanceTableA[i * rowSize + col] = -1;
				}
			}
			distanceTableA[i * rowSize + rowSize - 1] = (short)val;
		}
		// Same layout as above, but sized by the odd entries of codes, for the links array.
		for (int row = -10; row < TableSizes.tableLength; row++) {
			int i = 0;
			if (row >= 0) {
				i = row;
			} else {
				i = -row + TableSizes.tableLength;
				--i;
			}
			int base = 0;
			for (int k = 0; k < pairTable.length; k += 3) {
				if (row == pairTable[k]) {
					base = pairTable[k + 2];
					break;
				}
			}
			int val = base;
			int colMax = (CodeTable.codes.length + 1) / 2;
			for (int col = 0; col < colMax; col++) {
				if (isBlockedEntry(row, col)) {
					val += CodeTable.codes[(col << 1) + 1];
				}
			}
			int temp = 0;
			for (int col = 0; col < colMax; col++) {
				if (isBlockedEntry(row, col)) {
					Unit.cosTable[i * rowSize + col] = (short)(base + temp);
					temp += CodeTable.codes[(col << 1) + 1];
				} else {
					Unit.cosTable[i * rowSize + col] = -1;
				}
			}
			Unit.cosTable[i * rowSize + rowSize - 1] = (short)val;
		}
	}
	
	/**
	 * Offset into links for column tableB of the given kind. A row past the table gives 0, while a
	 * disabled column gives -1.
	 */
	private static int getDistanceB(int tableA, int tableB) {
		int row = tableA >= 0 ? tableA : -tableA + TableSizes.tableLength - 1;
		int rowSize = (CodeTable.codes.length + 1) / 2 + 1;
		if (row < TableSizes.tableLength + 10) {
			return cosTable[row * rowSize + tableB];
		}
		return 0;
	}
	
	/**
	 * Offset into stats for column tableA of the given kind. It uses the same row mapping and edge
	 * values as getDistanceB.
	 */
	public static int getDistanceA(int lastAction, int tableA) {
		int row = lastAction >= 0 ? lastAction : -lastAction + TableSizes.tableLength - 1;
		int rowSize = (CodeTable.codes.length + 1) / 2 + 1;
		if (row < TableSizes.tableLength + 10) {
			return distanceTableA[row * rowSize + tableA];
		}
		return 0;
	}
	
	/**
	 * Grows by doubling once the last triplet is used. Id slots start at -86065491, so they match
	 * no real kind until written.
	 */
	private static void addPairEntry(int id, int index, int index2) {
		if (pairTable == null) {
			pairTable = new int[96];
			for (int i = 0; i < pairTable.length; i += 3) {
				pairTable[i] = -86065491;
			}
		}
		pairTable[dataCount * 3] = id;
		pairTable[(dataCount * 3) + 1] = index;
		pairTable[(dataCount * 3) + 2] = index2;
		dataCount++;
		if (dataCount * 3 == pairTable.length) {
			int[] tmp = new int[pairTable.length << 1];
			for (int i = 0; i < pairTable.length; i += 3) {
				tmp[i] = -86065491;
			}
			System.arraycopy(pairTable, 0, tmp, 0, pairTable.length);
			pairTable = tmp;
		}
	}
	
	/**
	 * col must be below 32 to fit in one int of bits. A set bit enables that column for the row in
	 * initTables.
	 */
	private static void markBlocked(int row, int col) {
		if (Unit.blockedBits == null) {
			Unit.blockedBits = new int[TableSizes.tableLength + 10];
		}
		int temp = 0;
		if (row >= 0) {
			temp = row;
		} else {
			temp = -row + TableSizes.tableLength;
			--temp;
		}
		Unit.blockedBits[temp] |= 1 << col;
	}

	/**
	 * On first use every non-negative kind defaults to 384. Negative rows are not accepted here.
	 */
	private static void setMoveCost(int row, int col) {
		if (Unit.angleTable2 == null) {
			Unit.angleTable2 = new int[TableSizes.tableLength];
			for (int i = 0; i < angleTable2.length; i++) {
				angleTable2[i] = 384;
			}
		}
		angleTable2[row] = col;
	}

	/**
	 * One throwaway unit is reused. Only kind changes between calls.
	 */
	static void initCells() {
		Unit unit = new Unit();
		for (int row = -10; row < TableSizes.tableLength; row++) {
			unit.kind = row;
			unit.handleAction(-4, -1, -1);
		}
		for (int row = 500; row < 506; row++) {
			unit.kind = row;
			unit.handleAction(-4, -1, -1);
		}
	}

}
