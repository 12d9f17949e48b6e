/**
 * Trigger and camera-zone logic. Live units form a list starting at pool[1] and linked through
 * target.
 */
final class Unit implements SpriteIndexTable, CodeTable, TableSizes {

    static Unit[] pool = new Unit[4];
    public int flags2;


    public int state;

    public int frame;
    public int delay;
    public static int cycleCount;
    public static int tickCount;
    private static int[] cameraPos = new int[5];
    static Unit focusUnit = null;
    static int viewX;
    static int viewY;
    private static int baseScale = 256;
    static Unit player;
    static Unit cameraActor;
    private static int defense;


    Unit target;
    int kind;
    int posX;
    int posY;
    private int anchorX;
    private int anchorX2;
    int accelX;
    private int deltaX;
    private int anchorY;
    int facing2;
    int extraFlags;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    int[] stats2;
    boolean[] keyStates = new boolean[8];
    static int[] angleTable2;
    static int scale;
    public static int guardSlot;
    public static int allyIndex;
    private static int hostSlot;
    private static int bossSlot;
    static long lastActionMillis;
    public static boolean altMode;
    static int[] dirTableB;

    private static int[] currentPage;
    private static boolean enabled;
    private static int largeRadius;
    private static int height;


    /**
     * Returns false while the player is in state 101. Without extra flag 4, the result is only
     * targetAlly's flag 0x8000000. Otherwise the result is true only when no active unit of the
     * listed kinds, and no idle kind 21, has its stats2[1..2] point in bounds. Extra flag 16
     * narrows the check to kind 21.
     */
    private boolean canReachTarget(Unit targetAlly) {
        if (player.state == 101) {
            return false;
        }
        if (!hasExtraFlag(4)) {
            return targetAlly.hasFlag(0x8000000);
        }
        Unit current = pool[1];
        while (current != null) {
            if (hasExtraFlag(16)) {
                if (current.kind == 21 && !current.isBusy() && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                    return false;
                }
                current = current.target;
            } else {
                    switch (current.kind) {
                        case 1:
                        case 6:
                        case 15:
                        case 20:
                        case 27:
                        case 31:
                        case 32:
                        case 35:
                            if ((current.facing2 & 0x8000000) == 0 && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                                return false;
                            }

                            break;
                        case 21:
                            if (!current.isBusy() && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                                return false;
                            }

                            break;

                }
                current = current.target;
            }
        }
        return true;
    }

    /**
     * Same rules as canReachTarget, except that a blocker is any unit that can step, is active and
     * has a nonzero attack, in place of the fixed kind list.
     */
    private boolean canReachTargetStrict(Unit targetAlly) {
        if (player.state == 101) {
            return false;
        }
        if (!hasExtraFlag(4)) {
            return targetAlly.hasFlag(0x8000000);
        }
        Unit current = pool[1];
        while (current != null) {
            if (hasExtraFlag(16)) {
                if (current.kind == 21 && !current.isBusy() && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                    return false;
                }
                current = current.target;
            } else {
                if (current.canStep()) {
                    if (!current.hasFlag(0x8000000) && current.getAttack() != 0
                            && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                        return false;
                    }
                } else if (current.kind == 21 && !current.isBusy()
                        && pointInRect(current.stats2[1], current.stats2[2], bounds)) {
                    return false;
                }
                current = current.target;
            }
        }
        return true;
    }
    private int handleAction3(int param) {

        // In screen mode 16, units outside the view are skipped and return -1. Types 1 and 4 widen
        // the test vertically by defense.
        if (Game.screenMode == 16) {
            boolean visible;
            if (this.stats2[3] != 4 && this.stats2[3] != 1) {
                visible = overlapsView(this.stats2[1], this.stats2[2], this.stats2[6], this.stats2[7], 0);
            } else {
                visible = overlapsView(this.stats2[1], this.stats2[2], this.stats2[6], this.stats2[7], defense);
            }
            if (!visible) {
                return -1;
            }
        }

        return switch (param) {
            case -4 -> {
                this.addPairEntry(this.kind, 0, 1);
                yield 1;
            }
            case -2, -1 ->
            {
                this.extraFlags = this.stats2[5];
                if (this.links[0] == null) {
                    if (this.stats2[8] > 0) {
                        this.links[0] = findById(this.stats2[8]);
                    } else {
                        this.links[0] = player;
                    }
                }
                if (!this.hasFlag(134217728)) {
                    this.moveToX(0);
                }
                yield 1;
            }
            case 0 ->
            {
                if (this.stats2[10] == 1024) {
                    // Claims the player's stats[3] when the player stands in bounds and the slot
                    // is free or holds a value no lower. On leaving, the slot is cleared only if
                    // this unit owns it, so another unit's claim is kept.
                    if (player.posX < this.bounds[2]
                        && player.posX > this.bounds[0]
                        && player.posY < this.bounds[3]
                        && (player.stats[3] >= this.stats2[12] || player.stats[3] == 0)
                        && player.flags2 == 262144) {
                        player.stats[3] = this.stats2[12];
                        player.links[hostSlot] = this;
                    } else if (player.links[hostSlot] == this) {
                        player.stats[3] = 0;
                        player.links[hostSlot] = null;
                    }
                }
                switch (this.state) {
                    case 0 -> {
                        Unit subject = this.links[0];
                        // stats2[8] of 0 or less makes the player the subject, whatever links[0]
                        // holds.
                        if (this.stats2[8] <= 0) {
                            subject = player;
                        }

                        boolean success = false;
                        switch (this.stats2[3]) {
                            case 0, 2 -> {
                                // While the player is in state 10 with an ally, the ally's
                                // position is tested in place of the player's.
                                if (subject == player && player.state == 10 && player.links[allyIndex] != null) {
                                    subject = player.links[allyIndex];
                                }

                                success = pointInRect(subject.posX, subject.posY, this.bounds);
                                if (player.flags2 == 196608) {
                                    success = false;
                                }

                                // Failing while registered as the player's guard sets status flag
                                // 128 and refreshes the game state.
                                if (!success && player.links[guardSlot] == this) {
                                    player.setStatusFlag(128);
                                    Game.refreshState();
                                }
                            }
                            case 1 -> {
                                if (this.hasExtraFlag(32)) {
                                    player.links[bossSlot] = this;
                                }

                                // The check runs only every 5 frames, and frame is reset after
                                // each check.
                                if (this.frame >= 5) {
                                    success = canReachTarget(subject);
                                    this.frame = 0;
                                }
                            }
                            case 3 -> {
                                if (rectsOverlap(cameraActor.bounds, this.bounds)) {
                                    success = true;
                                }
                            }
                            case 4 -> {
                                int count = 0;

                                for (Unit current = pool[1]; current != null; current = current.target) {
                                    if ((current.facing2 & 0x8000000) == 0) {
                                        switch (current.kind) {
                                            case 1, 6, 15, 20, 27, 31, 32, 35:
                                                boolean contained = true;
                                                // A null bounds counts no units, so type 4 then
                                                // succeeds for any stats2[11] of 0 or more.
                                                if (this.bounds == null
                                                    || current.stats2[1] < this.bounds[0]
                                                    || current.stats2[1] > this.bounds[2]
                                                    || current.stats2[2] < this.bounds[1]
                                                    || current.stats2[2] > this.bounds[3]) {
                                                    contained = false;
                                                }

                                                if (contained) {
                                                    count++;
                                                }
                                        }
                                    }
                                }

                                // Succeeds while at most stats2[11] listed units remain inside
                                // bounds.
                                if (count <= this.stats2[11]) {
                                    success = true;
                                }
                            }
                        }

                        if (success) {
                            // A kind-7 trigger with a positive stats2[14] enters state 1 and fires
                            // only once delay reaches stats2[14]. Codes 1036 and 1028 always fire
                            // at once.
                            if (this.kind == 7 && this.stats2[10] != 1036 && this.stats2[10] != 1028 && this.stats2[14] > 0) {
                                this.moveToX(1);
                            } else {
                                this.dispatch(2011, 0, 0, 0, this);
                            }

                            if (this.stats2[3] == 1) {
                                baseScale = 256;
                            }
                        }
                    }
                    case 1 -> {
                        if (this.delay >= this.stats2[14]) {
                            this.dispatch(2011, 0, 0, 0, this);
                        }
                    }
                }
                yield 1;
            }
            case 6 ->
            {
                // Here bounds is relative, with origin 0,0 and size stats2[6] by stats2[7].
                // handleCommand case 6 uses absolute corners instead.
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.stats2[6];
                this.bounds[3] = this.stats2[7];
                yield 1;
            }
            case 2011 ->
            {
                // Extra flag 1 re-arms the trigger by returning it to state 0. Without that flag
                // the trigger finishes after one firing.
                if (this.hasExtraFlag(1)) {
                    this.moveToX(0);
                } else {
                    this.markFinished();
                }

                Unit targetAlly = null;
                if (this.kind == 7) {
                    if (this.stats2[9] <= 0) {
                        targetAlly = player;
                    } else {
                        targetAlly = findById(this.stats2[9]);
                    }

                    // If id stats2[9] is not found, the target falls back to links[0], which may
                    // be null.
                    if (targetAlly == null) {
                        targetAlly = this.links[0];
                    }
                }

                if (this.kind == 13) {
                    targetAlly = findById(this.stats2[9]);
                }

                // Extra flag 8 broadcasts to every active unit whose position lies in bounds and
                // skips the resolved targetAlly entirely. The payload is always stats2[10..13].
                if (this.hasExtraFlag(8)) {
                    for (Unit current = pool[1]; current != null; current = current.target) {
                        if (!current.hasFlag(0x8000000) && pointInRect(current.posX, current.posY, this.bounds)) {
                            current.dispatch(this.stats2[10], this.stats2[11], this.stats2[12], this.stats2[13], this);
                        }
                    }
                    yield 1;
                }
                else
                {
                    if (targetAlly != null) {
                        targetAlly.dispatch(this.stats2[10], this.stats2[11], this.stats2[12], this.stats2[13], this);
                    }

                    if (this.kind == 13) {
                        // For kind 13, stats2[14..17] hold up to four more unit ids, whereas kind
                        // 7 reads stats2[14] as a delay.
                        for (int i = 0; i < 4; i++) {
                            Unit targetGroup;
                            if ((targetGroup = findById(this.stats2[i + 14])) != null) {
                                targetGroup.dispatch(this.stats2[10], this.stats2[11], this.stats2[12], this.stats2[13], this);
                            }
                        }
                    }

                    yield 1;
                }
            }
            default -> -1;
        };
    }

    private static boolean overlapsView(int x, int y, int w, int h, int expandY) {
        boolean xIn = viewX <= x + w && viewX + 176 >= x;
        // The view window is 176 by 220. expandY widens the test by half its value above the view
        // and by its full value below. For example, viewY 100 and expandY 40 accept y + h >= 80
        // and y <= 360.
        boolean yIn = viewY - (expandY >> 1) <= y + h && viewY + 220 + expandY >= y;

        return xIn && yIn;
    }

    private int handleCommand(int param, int mode) {
        // This unit culls with stats2[8] and stats2[9] as its width and height.
        if (Game.screenMode == 16 && !overlapsView(this.stats2[1], this.stats2[2], this.stats2[8], this.stats2[9], 0)) {
            return -1;
        }

        switch (param) {
            case -4 -> {
                setMoveCost(this.kind, 16);
            }
            case 0 -> {
                boolean snapToBounds = true;
                // With stats2[10] 0 and extra flag 1, the unit stays in state 0, so no camera
                // ease-in runs.
                if (this.stats2[10] == 0 && this.hasExtraFlag(1)) {
                    snapToBounds = false;
                }

                if (this.hasExtraFlag(64)) {
                    if (pointInRect(player.posX, player.posY, this.bounds)) {
                        int marginX;
                        if (player.hasExtraFlag(16384)) {
                            // marginX is half of height when the player has flag 16384, and
                            // largeRadius otherwise. The player is then clamped inside the view
                            // with that margin.
                            marginX = height >> 1;
                        } else {
                            marginX = largeRadius;
                        }

                        // stats2[12] and stats2[13] offset the camera from the view. A value of 0
                        // means the matching bounds corner is used instead.
                        int camX = viewX + this.stats2[12];
                        int camY = viewY + this.stats2[13];
                        if (this.stats2[13] == 0) {
                            camY = this.bounds[1];
                        }

                        if (this.stats2[12] == 0) {
                            camX = this.bounds[0];
                        }

                        setCameraTarget(camX, camY, cameraPos[2], 3);
                        if (player.hasExtraFlag(16384) || player.state == 21) {
                            player.posX += this.stats2[12];
                            player.posY += this.stats2[13];
                        }

                        if (player.posX < camX + marginX) {
                            player.posX = camX + marginX;
                        } else if (player.posX > camX + 176 - marginX) {
                            player.posX = camX + 176 - marginX;
                        }

                        // Only the first matching branch applies, so the state-21 margin takes
                        // precedence over the altMode rules.
                        if (player.state == 21 && player.posY < camY + marginX) {
                            player.posY = camY + marginX;
                        } else if (player.posY < camY && !altMode) {
                            player.posY = camY;
                        } else if (player.posY < camY + (marginX << 1) && altMode) {
                            player.posY = camY + (marginX << 1);
                        } else if (player.posY + marginX > camY + 220) {
                            player.posY = camY + 220 - marginX;
                        }
                    }
                } else {
                    switch (this.stats2[10]) {
                        case 0:
                        case 2:
                            // Mode 2 waits, before the first entry, until the view has scrolled to
                            // the left edge of bounds.
                            if (this.stats2[10] == 2 && !this.hasExtraFlag(1073741824)) {
                                if (viewX < this.bounds[0]) {
                                    return 1;
                                }
                            }
                            // The flag-8 push-back shrinks the left, right and top edges by 30
                            // only for this test and restores them at 416, so no return may be
                            // added between. Positions come from anchor minus delta shifted right
                            // 8, which drops eight fractional bits. An edge pushes back only when
                            // its bit in stats2[11] is set (1 left, 4 right, 2 top, 8 bottom) and
                            // the player moves outward across it.
                            if (this.hasExtraFlag(8)
                                && pointInRect(((player.anchorX - player.deltaX) >> 8), ((player.anchorX2 - player.anchorY) >> 8), this.bounds)) {
                                this.bounds[0] = this.bounds[0] + 30;
                                this.bounds[2] = this.bounds[2] - 30;
                                this.bounds[1] += 30;
                                if (!pointInRect(player.posX, player.posY, this.bounds)) {
                                    if (player.posX < this.bounds[0] && player.deltaX < 0 && (this.stats2[11] & 1) != 0
                                        || player.posX > this.bounds[2] && player.deltaX > 0 && (this.stats2[11] & 4) != 0) {
                                        player.nudgeX((player.anchorX - player.deltaX) >> 8);
                                    }

                                    if (player.posY < this.bounds[1] && (this.stats2[11] & 2) != 0 && player.anchorY < 0
                                        || player.posY > this.bounds[3] && (this.stats2[11] & 8) != 0 && player.anchorY > 0) {
                                        player.setPosY((player.anchorX2 - player.anchorY) >> 8);
                                    }
                                }
                                this.bounds[0] -= 30;
                                this.bounds[2] += 30;
                                this.bounds[1] -= 30;
                            }


                            if (pointInRect(player.posX, player.posY, this.bounds)) {
                                this.addExtraFlags(1073741824);
                                // The sign-bit flag guards the 1011 dispatch, so it is sent only
                                // once per unit. Flag 1073741824 records that the player has
                                // entered at least once.
                                if (this.hasExtraFlag(16) && !this.hasExtraFlag(-2147483648)) {
                                    this.addExtraFlags(-2147483648);
                                    this.dispatch(1011, 1, this.stats2[14], 0, this);
                                }

                                Unit target;
                                // In this path stats2[12] and stats2[13] are unit ids, while the
                                // flag-64 and case-1 paths read them as camera offsets.
                                if ((target = findById(this.stats2[12])) != null) {
                                    target.clearFlags(8);
                                }

                                if ((target = findById(this.stats2[13])) != null) {
                                    target.clearFlags(8);
                                }

                                if (snapToBounds && this.state == 0) {
                                    this.moveToX(1);
                                }

                                int centerX = cameraPos[0];
                                int centerY = cameraPos[1];
                                int type = cameraPos[3];
                                int cmd = type;
                                int edge = type;
                                if ((this.stats2[11] & 1) != 0) {
                                    centerX = Math.max(cameraPos[0], this.bounds[0]);
                                    if (viewX < this.bounds[0]) {
                                        cmd = 1;
                                    }
                                }

                                if ((this.stats2[11] & 4) != 0) {
                                    // 17600 / scale and 22000 / scale are the 176 by 220 view size
                                    // at scale 100. For example, scale 200 gives 88 and 110. scale
                                    // must never be zero here.
                                    centerX = Math.min(centerX, this.bounds[2] - 17600 / scale);
                                    if (viewX > this.bounds[2] - 17600 / scale) {
                                        cmd = 1;
                                    }
                                }

                                if ((this.stats2[11] & 2) != 0 && player.state != 300 && player.state != 201) {
                                    centerY = Math.max(cameraPos[1], this.bounds[1]);
                                    if (viewY < this.bounds[1]) {
                                        edge = 2;
                                    }
                                }

                                if ((this.stats2[11] & 8) != 0) {
                                    centerY = Math.min(centerY, this.bounds[3] - 22000 / scale);
                                    if (viewY > this.bounds[3] - 22000 / scale) {
                                        edge = 2;
                                    }
                                }

                                // Merges the new constraint with the previous camera type in
                                // cameraPos[3]. 1 means x is constrained, 2 means y is
                                // constrained, and 3 means both; an x and a y constraint from
                                // either source combine to 3.
                                if (cmd != 3) {
                                    if (cmd == 1 && edge == 2) {
                                        cmd = 3;
                                    } else if (type == 1 && edge == 2) {
                                        cmd = 3;
                                    } else if (type == 2 && cmd == 1) {
                                        cmd = 3;
                                    } else if (cmd == 1) {
                                        cmd = 1;
                                    } else if (edge == 2) {
                                        cmd = 2;
                                    }
                                }


                                if (this.hasExtraFlag(2)) {
                                    cmd = 3;
                                    int xx = player.posX;
                                    // This reduces to player.posX - 88, which centres the 176-wide
                                    // view on the player, clamped so the view stays inside bounds.
                                    centerX = this.bounds[0] + (xx - this.bounds[0] - 88);
                                    if (centerX < this.bounds[0]) {
                                        centerX = this.bounds[0];
                                    } else if (centerX > this.bounds[2] - 176) {
                                        centerX = this.bounds[2] - 176;
                                    }
                                }

                                if (this.state == 1) {
                                    if (this.frame <= 15) {
                                        // Linear ease over 15 frames from the current view to the
                                        // target. For example, viewX 0, target 150 and frame 5
                                        // give 50. After frame 15 the unit moves to state 2 and
                                        // the target is used directly.
                                        centerX = viewX + (centerX - viewX) * this.frame / 15;
                                        centerY = viewY + (centerY - viewY) * this.frame / 15;
                                    } else {
                                        this.moveToX(2);
                                    }
                                }


                                // Extra flag 32 stops the camera from moving left and pulls a
                                // player who is left of the view back to the earlier position.
                                if (this.hasExtraFlag(32) && centerX < viewX) {
                                    centerX = viewX;
                                    if (player.posX < viewX) {
                                        player.nudgeX((player.anchorX - player.deltaX) >> 8);
                                    }
                                }

                                setCameraTarget(centerX, centerY, cameraPos[2], cmd);
                            } else if (this.state != 0) {
                                this.moveToX(0);
                            }
                            break;
                        case 1:
                            if (pointInRect(player.posX, player.posY, this.bounds)) {
                                if (this.state == 0) {
                                    this.moveToX(1);
                                }

                                // Follow mode writes cameraPos directly as the player position
                                // plus the offset, clamped to bounds. It does not go through
                                // setCameraTarget.
                                cameraPos[0] = player.posX + this.stats2[12];
                                cameraPos[1] = player.posY + this.stats2[13];
                                int x = cameraPos[0];
                                int y = cameraPos[1];
                                if ((this.stats2[11] & 1) != 0) {
                                    x = Math.max(cameraPos[0], this.bounds[0]);
                                }

                                // This path clamps with the unscaled 176 and 220, unlike the
                                // scaled sizes used in modes 0 and 2.
                                if ((this.stats2[11] & 4) != 0) {
                                    x = Math.min(x, this.bounds[2] - 176);
                                }

                                if ((this.stats2[11] & 2) != 0) {
                                    y = Math.max(cameraPos[1], this.bounds[1]);
                                }

                                if ((this.stats2[11] & 8) != 0) {
                                    y = Math.min(y, this.bounds[3] - 220);
                                }

                                if (this.state == 1) {
                                    if (this.frame <= 15) {
                                        x = viewX + (x - viewX) * this.frame / 15;
                                        y = viewY + (y - viewY) * this.frame / 15;
                                    } else {
                                        this.moveToX(2);
                                    }
                                }

                                cameraPos[0] = x;
                                cameraPos[1] = y;
                            } else if (this.state != 0) {
                                this.moveToX(0);
                            }
                    }
                }
            }
            case 6 -> {
                this.bounds[0] = this.stats2[6];
                this.bounds[1] = this.stats2[7];
                this.bounds[2] = this.stats2[8];
                this.bounds[3] = this.stats2[9];
            }
            case 7 -> {
                Unit target;
                // Mode bit 8 plays animation stats2[3] + 2 on both linked units.
                if ((mode & 8) != 0) {
                    if ((target = findById(this.stats2[12])) != null) {
                        target.playAnimWith(target.stats2[3] + 2, -1);
                    }

                    if ((target = findById(this.stats2[13])) != null) {
                        target.playAnimWith(target.stats2[3] + 2, -1);
                    }
                }
            }
            default -> {
                return -1;
            }
        }

        // 1 means the command was handled, and -1 means it was unknown or culled.
        return 1;
    }

}
