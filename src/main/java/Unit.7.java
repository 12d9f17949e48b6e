final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    static Unit selected;
    private static int shakeCount;
    static int viewY;
    static Unit player;
    private static Unit[] pool2 = new Unit[64];
    private static Unit[][] actorGrid = new Unit[11][];
    SoundPlayer animation;
    int posX;
    int posY;
    Unit target;
    int kind;
    private int anchorY;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    boolean[] keyStates = new boolean[8];
    public static int allyIndex;
    private static int hostSlot;
    public static boolean altMode;
    static int[] colOffsets;
    static int[] soundIds;
    static int[] dirTableB;
    static int[] dirTableC;
    static int[] dirTableD;
    static int[] dirTableF;
    static int[] dirTableG;
    static int[] dirTableH;
    static int[] columnTable;
    static int[] dirTableJ;
    public static int frameCounter;
    public static int cameraY2;
    private static boolean enabled;
    public int state;
    private static int height;
    int velX;
    int velY;
    public int frame;
    public int delay;
    public int flags2;
    static int[] angleTable2;
    static int[] costTable;
    private static int pathIndex;
    static boolean soundEnabled;
    static int aimAngle;

    private void updateMode() {
        // Runs before the state switch, so the linked unit takes this unit's position from before
        // this update's movement and shows only while flag 1 is set.
        Unit ally = links[Unit.allyIndex];
        ally.markStopped();
        ally.posX = this.posX;
        ally.posY = this.posY;
        ally.setActive(this.hasFlag(1));
        switch(this.state) {
            case 300:
                if(this.animation.sequenceIndex == 53) {
                    if(this.animation.isDone()) {
                        this.playAnim(54);
                        // Velocities carry 8 fractional bits, so this launch is four times the
                        // costTable[8] speed, upward; negation happens before the shift.
                        this.velY = -Unit.costTable[8] << 10;
                        this.frame = 0;
                        return;
                    }
                    break;
                }
                // Checks the tile at the head; 65535 is the only value treated as open space
                // throughout this method.
                int direction = Game.tileAt(this.posX, this.posY - height + (anchorY >> 8));
                if(direction != 65535) {
                    // Subtraction binds before the shift, so this is (anchorX2 - anchorY) >> 8,
                    // and it moves the player rather than this unit.
                    player.setPosY(player.anchorX2 - player.anchorY >> 8);
                    this.resetMotion();
                }

                // Leaves the launch state only after the frame counter passes 2.
                if(this.frame > 2) {
                    this.tryFindPath(0);
                    this.setPosY(this.posY + this.bounds[1]);
                    this.moveToX(301);
                    return;
                }
                break;
            case 301:
            case 302:
                // Any pending key drops the queued keys, extra flag 32 and the current motion
                // before aiming is read.
                if(Game.pendingKeys() != 0) {
                    Game.clearKeys();
                    clearExtraFlags(32);
                    resetMotion();
                }

                // The first matching branch wins, and aimAngle keeps its old value when no branch
                // matches.
                if(Game.isKeyDown(1) || Game.isKeyDown(8)) {
                    aimAngle = computeAngle(0, -10);
                } else if(Game.isKeyDown(2) || Game.isKeyDown(14)) {
                    aimAngle = computeAngle(0, 10);
                } else if(Game.isKeyDown(3) || Game.isKeyDown(10)) {
                    aimAngle = computeAngle(-10, 0);
                } else if(Game.isKeyDown(4) || Game.isKeyDown(12)) {
                    aimAngle = computeAngle(10, 0);
                } else if(Game.isKeyDown(15) || Game.isKeyDown(4) && Game.isKeyDown(2) || Game.isKeyDown(12) && Game.isKeyDown(14)) {
                    aimAngle = computeAngle(10, 10);
                } else if(Game.isKeyDown(9) || Game.isKeyDown(4) && Game.isKeyDown(1) || Game.isKeyDown(12) && Game.isKeyDown(8)) {
                    aimAngle = computeAngle(10, -10);
                } else if(Game.isKeyDown(7) || Game.isKeyDown(3) && Game.isKeyDown(1) || Game.isKeyDown(10) && Game.isKeyDown(8)) {
                    aimAngle = computeAngle(-10, -10);
                } else if(Game.isKeyDown(13) || Game.isKeyDown(3) && Game.isKeyDown(2) || Game.isKeyDown(10) && Game.isKeyDown(14)) {
                    aimAngle = computeAngle(-10, 10);
                }

                // Extra flag 16384 selects free movement; animation 100 plays to its end before 99
                // or 109 takes over.
                if(this.hasExtraFlag(16384)) {
                    if(this.animation.sequenceIndex == 100) {
                        if(this.animation.isDone()) {
                            this.playAnim((altMode ? 109 : 99));
                        }
                    } else {
                        this.playAnim((altMode ? 109 : 99));
                    }

                    if(this.hasExtraFlag(4194304) || this.hasExtraFlag(8388608)) {
                        if(this.hasExtraFlag(4194304)) {
                            this.velX = 0;
                        }

                        if(this.hasExtraFlag(8388608)) {
                            // Half of the costTable[8] speed, upward, in 8.8 fixed point.
                            this.velY = -(costTable[8] / 2) << 8;
                        }
                    }

                    if(aimAngle >= 0) {
                        int[] vector = computeVector(costTable[8] << 8, aimAngle);
                        this.velX = vector[0];
                        this.velY = vector[1];
                    } else {
                        this.velX = this.velY = 0;
                    }

                    this.tryFindPath(0);
                    int probeY = this.posY;
                    int probeX = this.posX;
                    int vertical = 0;
                    // Facing straight up (270 degrees in angleScale units) makes the probe run
                    // vertically; any other heading probes horizontally.
                    if(this.stats[2] == 270 * Game.angleScale / 360) {
                        probeY = this.posY + this.bounds[0] * 80 / 100;
                        vertical = 1;
                    } else {
                        probeX = this.posX + this.bounds[0] * 80 / 100;
                    }

                    // Probe along the unit's extent for a tile of type 4
                    for(int step = 0; vertical != 0 ? (probeY += step * 15) <= this.posY + this.bounds[2] * 80 / 100
                            : (probeX += step * 15) <= this.posX + this.bounds[2] * 80 / 100; ++step) {
                        if(Game.tileAt(probeX + (this.velX >> 8), probeY + (this.velY >> 8)) != 65535 && Game.tileAt(probeX + (this.velX >> 8), probeY + (this.velY >> 8)) == 4) {
                            dispatch(2035, 50, 0, 0, this);
                            break;
                        }
                    }

                    int tile = Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8));
                    // Type 4 tiles are handled by the probe above, so they never block movement
                    // here.
                    if(tile != 65535 && tile != 4) {
                        // Moving down into the host's bounds attaches to the host through state
                        // 303 instead of stopping.
                        if(this.velY > 0 && this.links[hostSlot] != null && pointInRect(this.posX, probeY, this.links[hostSlot].bounds)) {
                            this.moveTo(262144, 303);
                        } else {
                            // Blocked axes are zeroed separately so the unit can slide along a
                            // wall.
                            tile = Game.tileAt(this.posX + (this.velX >> 8), this.posY);
                            if(tile != 65535) {
                                this.velX = 0;
                            }

                            tile = Game.tileAt(this.posX, probeY + (this.velY >> 8));
                            if(tile != 65535) {
                                this.velY = 0;
                            }
                        }
                    }

                    // Running out of attack ends free movement in state 306.
                    if(this.getAttack() <= 0) {
                        this.moveToX(306);
                    }
                    return;
                }

                if(aimAngle >= 0) {
                    // The first aimed update only switches 301 to 302; movement begins on the next
                    // update.
                    if(this.state == 301) {
                        this.moveToX(302);
                        return;
                    }

                    int[] vector = computeVector(pathIndex, aimAngle);
                    // Turns wider than 20 degrees reset the delay; differences of 330 or more are
                    // near-full wraps and count as small turns.
                    if(Math.abs(this.stats[2] - aimAngle) > 20 * Game.angleScale / 360 && Math.abs(this.stats[2] - aimAngle) < 330 * Game.angleScale / 360) {
                        this.delay = 0;
                    }

                    this.stats[2] = aimAngle;
                    this.velX = vector[0];
                    this.velY = vector[1];
                    if(this.velX < 0) {
                        // Moving left sets the facing flag; moving right clears it unless
                        // animation 55 is playing.
                        this.setActive(true);
                    } else if(this.animation.sequenceIndex != 55) {
                        this.setActive(false);
                    }

                    int probeY = this.posY;
                    if(this.velY > 0) {
                        // Moving down probes from the feet rather than the top.
                        probeY += height;
                    }

                    int tile = Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8));
                    if(tile != 65535) {
                        if(Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8)) == 4) {
                            this.changeAttack(-50);
                        }

                        if(this.velY > 0 && this.links[hostSlot] != null && pointInRect(this.posX, probeY, this.links[hostSlot].bounds)) {
                            this.moveTo(262144, 303);
                        } else {
                            tile = Game.tileAt(this.posX + (this.velX >> 8), this.posY);
                            if(tile != 65535) {
                                this.velX = 0;
                            }

                            tile = Game.tileAt(this.posX, probeY + (this.velY >> 8));
                            if(tile != 65535) {
                                this.velY = 0;
                            }

                            this.playAnim(40);
                            this.delay = 0;
                        }
                    } else if(this.velY > 0 || Game.tileAt(this.posX + (this.velX >> 8), probeY + height + (this.velY >> 8)) == 65535) {
                        this.playAnim(40);
                    } else {
                        if(Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8)) == 4) {
                            this.changeAttack(-50);
                        }

                        tile = Game.tileAt(this.posX + (this.velX >> 8), this.posY);
                        if(tile != 65535) {
                            this.velX = 0;
                        } else {
                            tile = Game.tileAt(this.posX, probeY + (this.velY >> 8));
                            if(tile != 65535) {
                                this.velY = 0;
                            } else {
                                this.resetMotion();
                            }
                        }

                        this.playAnim(40);
                        this.delay = 0;
                    }

                    // Flag 16 on the linked unit is set while attached in state 303 and cleared
                    // whenever aimed movement resumes.
                    links[Unit.allyIndex].clearFlags(16);
                    return;
                }

                if(this.animation.sequenceIndex == 45) {
                    if(this.animation.isDone()) {
                        this.moveToX(301);
                    }
                    break;
                }

                if(this.state == 302) {
                    this.moveToX(301);
                    return;
                }

                break;
            case 303:
                this.links[Unit.allyIndex].addFlags(16);
                this.tryFindPath(0);
                // Bounds are rotated and nearby units notified only when bounds[0] and bounds[2]
                // differ.
                if(this.bounds[0] != this.bounds[2]) {
                    this.setRotatedBounds(this.bounds);
                    this.broadcastToNearby(2003, 10);
                }

                dispatch(1013, 1, 0, 127, this);
                break;
            case 305:
                // Falling more than 220 below viewY dispatches 1008 and skips the landing check.
                if(this.posY > viewY + 220) {
                    dispatch(1008, 0, 0, 0, this);
                    return;
                }

                // A stats[3] of zero or less disables the landing height.
                if(this.stats[3] > 0 && this.posY >= this.stats[3]) {
                    this.moveToX(306);
                }
                break;
            default:
                break;
        }

    }

    final boolean isBusy() {
        // These seven kinds are the same set used in isControllableKind and canAct; keep the lists
        // in step.
        if(this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35) {
            return this.state > 0 || this.hasExtraFlag(1);
        }
        return this.isSpecialKind();
    }

    private boolean isControllableKind() {
        return this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35 || this.isSpecialKind();
    }

    private boolean isPrimaryKind() {
        return this.kind == 1 || this.kind == 20 || this.kind == 31 || this.kind == 32 || this.kind == 35;
    }

    private boolean canAct() {
        if(this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35) {
            // The only refusal is flags2 equal to 196608 outside state 105.
            return !(this.flags2 == 196608 && this.state != 105);
        }
        return this.isSpecialKind();
    }

    private boolean isInAction() {
        if(this.isSpecialKind()) {
            return this.isSpecialKindBusy();
        }
        return this.state == 101 || this.state == 102 || this.hasFlag(134217728);
    }

    private int[] tableForKind() {
        if(this.kind == 1) {
            return dirTableC;
        }
        if(this.kind == 27) {
            return dirTableJ;
        }
        if(this.kind == 31) {
            return dirTableD;
        }
        if(this.kind == 35) {
            return dirTableF;
        }
        // Kinds 6, 20, 32 and all others share dirTableG; keep this mapping paired with
        // altTableForKind.
        return dirTableG;
    }

    private int[] altTableForKind() {
        if(this.kind == 1) {
            return colOffsets;
        }
        if(this.kind == 27) {
            return columnTable;
        }
        if(this.kind == 31) {
            return soundIds;
        }
        if(this.kind == 35) {
            return dirTableB;
        }
        return dirTableH;
    }
}
