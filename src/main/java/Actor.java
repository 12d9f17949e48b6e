/**
 * An actor whose per-kind handlers take an event code. They return 1 when the event is handled and
 * -1 when it is not. Most shared state is static, so at most one value exists across all actors.
 */
final class Actor implements GameConstants, ActorConstants, ScreenConstants {

    static Actor[] pool = new Actor[4];
    public int flags2;
    public int state;
    public int frame;

    public static int frameCounter;


    public static int cameraY2;


    static Actor selected = null;
    static int viewX, viewY;
    private static int flags;


    static Actor player;
    static Actor cameraActor;


    /** Scratch rectangles [left, top, right, bottom] */
    private static int[] rectA = new int[4];
    private static int[] rectB = new int[4];
    private static int[] rectC = new int[4];


    static Actor[] units = new Actor[96];
    private static Actor[][] actorGrid = new Actor[11][];

    private static int releaseCount = 0;

    private static int[] scratch = new int[4];
    Actor target;
    private Actor owner;

    int kind;
    int lifetime;
    int posX;
    int posY;
    private int angle;

    int velX;
    int velY;

    int accelX;

    int lastPosX;

    int[] stats;
    private int[] bounds; // collision bounding box [left, top, right, bottom]
    Actor[] links;
    Animation animation;

    int[] stats2;


    boolean[] keyStates = new boolean[8];

    static int[] angleTable2;
    private static int actionParam;
    private static int actionParam2;
    private static int rotation;

    public static int guardSlot; // guard link slot on player (player.links[] index)
    public static int allyIndex; // ally link slot on player (player.links[] index)
    private static boolean autoFire;

    static boolean paused;
    static boolean debugDraw;

    static boolean soundEnabled;


    private static byte[] bitmapData;

    static int[] animTable;
    static int[] hitTable;
    static int[] layerTable;
    static int[] leftOffsets;
    static int[] topOffsets;
    static int[] rightOffsets;

    private static int[] currentPage;
    public static final int[] bitMasks;

    private static int attackTimer;
    private static int nearRange;
    private static int nearYRange;
    private static int farRange;

    public static final int[] leftBounds;
    private static int clampMin;
    private static int clampMax;
    public static final int[] leftTable;
    public static byte[] spriteData;

    public static Actor cursorActor;

    public static int[] bottomTable;

    public static final int[] bottomBounds;


    /**
     * Event handler for damageable actors. States 0/3/6 are idle, 1/4/7 are hit and 2/5/8 are
     * finished. The extra flags 1024, 512, 2048, 4096 and 256 choose the animation variant.
     */
    private int handleAction2(int event) {
        // On level 16, an actor outside the view ignores every event, including initialisation.
        if (Game.level == 16 && !overlapsView(this.stats2[1], this.stats2[2], 0, 0, 0)) {
            return -1;
        }

        switch (event) {

            case -1:
            case -2: {
                // Both the maximum and the current attack start from stats2[7].
                this.setMaxAttack(this.stats2[7]);
                this.setAttack(this.stats2[7]);
                if (this.hasExtraFlag(1)) {
                    this.tryFindPath(0);
                    this.setRect(this.bounds);
                }

                if (Game.mode != 4 && Game.mode != 5) {
                    this.animation.pendingFrame = 0;

                    if (this.animation.sequence == Game.sprites[5]) {
                        Game.sprites[5].hasClip(0);
                    }
                } else {
                    this.animation.pendingFrame = 1;
                    if (this.animation.sequence == Game.sprites[5]) {
                        Game.sprites[5].hasClip(1);
                    }
                }

                // The starting sequence and index choose one variant flag and the first state. The
                // first match wins, and if none matches, no variant flag or state is set here.
                if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 0) {
                    this.addExtraFlags(1024);
                    this.angle = 70;
                    this.moveToX(0);
                } else if (this.animation.sequence == Game.sprites[5] && this.animation.sequenceIndex == 20) {
                    this.addExtraFlags(512);
                    this.angle = 70;
                    this.moveToX(0);
                } else if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 7) {
                    this.addExtraFlags(2048);
                    this.angle = 69;
                    this.moveToX(3);
                } else if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 15) {
                    this.addExtraFlags(4096);
                    this.angle = 70;
                    this.moveToX(6);
                } else if (this.animation.sequence == Game.sprites[23] && this.animation.sequenceIndex == 24) {
                    this.addExtraFlags(256);
                    this.angle = 70;
                    this.moveToX(6);
                }
            }
            break;
            case 2:
            case 6:
                break;
            case -4:
                this.cooldowns(this.kind, 2);
                this.cooldowns(this.kind, 11);
                this.setMoveCost(this.kind, 16);
                break;
            case 0:
                if (this.hasExtraFlag(1) && this.state != 5 && this.state != 7 && this.state != 8) {

                    this.resolveCollision(player);

                    for (int idx = 0; idx < units.length; idx++) {
                        // Units with flags2 262144 or in state 0 or 6 are not pushed. With extra
                        // flag 4096, no unit is pushed at all.
                        if (!this.hasExtraFlag(4096) && units[idx] != null && units[idx].flags2 != 262144 && units[idx].state != 6 && units[idx].state != 0) {
                            this.resolveCollision(units[idx]);
                        }
                    }

                    if (this.hasExtraFlag(2048)) {
                        // Java binds + before >> and >> before >, so this compares against the
                        // box's horizontal midpoint. For example, left 100 and right 140 give 240
                        // >> 1 = 120.
                        if (player.posX > this.getAbsLeft() + this.getAbsRight() >> 1 && player.posY < this.getAbsBottom()) {
                            this.angle = 71;
                        } else {
                            this.angle = 69;
                        }
                    }
                }
                // When a hit animation ends, the actor returns to its idle state if attack
                // remains. Otherwise it emits its effects and moves to the finished state.
                switch (this.state) {
                    case 1:
                        if (this.animation.isDone()) {
                            if (this.getAttack() > 0) {
                                this.moveToX(0);
                            } else {
                                if (this.stats2[8] > 0) {
                                    this.spawnParticles(this.stats2[8], this.posX, this.posY, false);
                                }

                                if (this.stats2[9] > 0) {
                                    this.spawnBurst(this.stats2[9], this.posX, this.posY);
                                }

                                this.moveToX(2);
                            }
                        }
                        break;
                    case 4:
                        if (this.animation.isDone()) {
                            if (this.getAttack() > 0) {
                                this.moveToX(3);
                            } else {
                                if (this.stats2[8] > 0) {
                                    this.spawnParticles(this.stats2[8], this.posX, this.posY, false);
                                }

                                if (this.stats2[9] > 0) {
                                    this.spawnBurst(this.stats2[9], this.posX, this.posY);
                                }

                                this.moveToX(5);
                            }
                        }
                        break;
                    case 7:
                        // In state 7 the effects fire at frame 6, not when the animation ends.
                        // They fire on every update while frame stays 6.
                        if (this.frame == 6 && this.getAttack() <= 0) {
                            if (this.stats2[8] > 0) {
                                this.spawnParticles(this.stats2[8], this.posX, this.posY, false);
                            }

                            if (this.stats2[9] > 0) {
                                this.spawnBurst(this.stats2[9], this.posX, this.posY);
                            }
                        }

                        if (this.animation.isDone()) {
                            if (this.getAttack() > 0) {
                                this.moveToX(6);
                            } else {
                                this.moveToX(8);
                            }
                        }
                }
                break;
            case 1:
                if (this.hasExtraFlag(1)) {
                    Game.graphics.setColor(0);
                }

                // stats2[6] must be a valid index into bitMasks. A -1 entry means the actor is not
                // drawn.
                if (bitMasks[this.stats2[6]] != -1) {
                    this.render();
                }
                break;
            case 3:
                switch (this.state) {
                    case 0:
                        // Attack above 40, above 20, or at most 20 selects one of three idle looks
                        // for the variant.
                        if (this.getAttack() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnim(0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnim(20);
                            }
                        } else if (this.getAttack() > 20) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnim(2);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnim(20);
                            }
                        } else if (this.hasExtraFlag(1024)) {
                            this.playAnim(4);
                        } else if (this.hasExtraFlag(512)) {
                            this.playAnim(20);
                        }
                        break;
                    case 1:
                        Game.playSound(23);
                        Game.setOffset(-15, 15);
                        Game.setOffset(-60, -50);
                        if (this.getAttack() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(0, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(20, 0);
                            }
                        } else if (this.getAttack() > 20) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(1, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(21, 0);
                            }
                        } else if (this.getAttack() > 0) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(3, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(21, 0);
                            }
                        } else {
                            if (player.posX > this.posX) {
                                this.setActive(true);
                            }

                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(5, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(22, 0);
                            }
                        }
                        break;
                    case 2:
                    case 5:
                    case 8:
                        // Finished states remove the actor as soon as they are entered.
                        this.markFinished();
                        break;
                    case 3:
                        if (this.getAttack() > 30) {
                            this.playAnim(7);
                        } else if (this.getAttack() > 10) {
                            this.playAnim(9);
                        } else {
                            this.playAnim(11);
                        }
                        break;
                    case 4:
                        Game.playSound(23);
                        Game.setOffset(-45, 5);
                        Game.setOffset(-70, -20);
                        if (this.getAttack() > 30) {
                            this.playAnimWith(8, 3);
                        } else if (this.getAttack() > 10) {
                            this.playAnimWith(10, 3);
                        } else if (this.getAttack() > 0) {
                            this.playAnimWith(12, 3);
                        } else {
                            this.playAnimWith(13, 5);
                        }
                        break;
                    case 6:
                        if (this.getAttack() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.playAnim(15);
                            } else if (this.hasExtraFlag(256)) {
                                this.playAnim(24);
                            }
                        }
                        break;
                    case 7:
                        Game.playSound(23);
                        Game.setOffset(-35, 5);
                        Game.setOffset(-40, -10);
                        if (this.getAttack() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.playAnimWith(15, 6);
                            } else if (this.hasExtraFlag(256)) {
                                this.playAnimWith(24, 6);
                            }
                        } else {
                            if (player.posX > this.posX) {
                                this.setActive(true);
                            }

                            if (this.hasExtraFlag(4096)) {
                                this.playAnimWith(16, 8);
                            } else if (this.hasExtraFlag(256)) {
                                this.playAnimWith(34, 8);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(21, 8);
                            }
                        }
                }
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2012:
            case 2014:
            case 2018:
            case 2019:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2027:
                // While key 0 is held, a hit removes the whole maximum attack. Otherwise it
                // removes actionParam.
                if (!Game.keys[0]) {
                    this.changeAttack(-actionParam);
                } else {
                    this.changeAttack(-this.getMaxAttack());
                }
                // The 1024/512 variants go to hit state 1, variant 2048 to state 4, and the others
                // to state 7. A flag set that matches none of them leaves the state unchanged.
                if (!this.hasExtraFlag(1024) && !this.hasExtraFlag(512)) {
                    if (this.hasExtraFlag(2048)) {
                        this.moveToX(4);
                    } else if (this.hasExtraFlag(4096) || this.hasExtraFlag(256) || this.hasExtraFlag(128) || this.hasExtraFlag(64) || this.hasExtraFlag(32)) {
                        this.moveToX(7);
                    }
                } else {
                    this.moveToX(1);
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /** Pushes an overlapping actor out of this actor's box along the dominant axis. */
    private void resolveCollision(Actor other) {

        if (other == null) {
            return;
        }

        if (other == player) {

            // The player's velocity is replaced by a fixed push of 230 << 8 (58880) only for the
            // overlap test below. It is restored right after, so the only lasting effect is extra
            // flag 33554432.
            var spData = player.velX;

            if (this.posX > player.posX && !player.hasFlag(1)) {
                player.velX = 230 << 8;
            } else if (player.hasFlag(1)) {
                player.velX = -(230 << 8);
            }

            if (this.overlaps(other)) {
                player.addExtraFlags(33554432);
            }

            player.velX = spData;
        }

        if (this.overlaps(other)) {

            int resolved = 0;

            // Velocities are fixed point with 8 fractional bits, so velY >> 8 is the next vertical
            // step in pixels. The vertical axis is used only when vertical speed dominates and
            // that step is passable.
            if (Math.abs(other.velX) < Math.abs(other.velY) && isPassable(other.posX, other.posY + (other.velY >> 8))) {
                // Above the midpoint, a body moving down or at rest lands on top of the box. Below
                // it, a body moving up is put under the box. Exactly on the midpoint, the sign of
                // velY decides.
                if (other.posY < this.getAbsTop() + this.getAbsBottom() >> 1) {
                    if (other.velY >= 0) {
                        other.velY = 0;
                        if (isPassable(other.posX, this.getAbsTop() - 1)) {
                            other.setPosY(this.getAbsTop() - 1);
                            resolved = 1;
                        }
                    }
                } else if (other.posY > this.getAbsTop() + this.getAbsBottom() >> 1) {
                    if (other.velY <= 0) {
                        other.velY = 0;
                        if (isPassable(other.posX, this.getAbsBottom() + 1)) {
                            other.setPosY(this.getAbsBottom() + 1);
                            resolved = 1;
                        }
                    }
                } else if (other.velY >= 0) {
                    other.velY = 0;
                    if (isPassable(other.posX, this.getAbsTop() - 1)) {
                        other.setPosY(this.getAbsTop() - 1);
                        resolved = 1;
                    }
                } else if (other.velY <= 0) {
                    other.velY = 0;
                    if (isPassable(other.posX, this.getAbsBottom() + 1)) {
                        other.setPosY(this.getAbsBottom() + 1);
                        resolved = 1;
                    }
                }

                // If neither vertical snap was possible, the body is pushed out sideways instead.
                // This fallback does not test passability.
                if (resolved == 0) {
                    if (other.velX > 0 && other.posX < this.getAbsLeft() + this.getAbsRight() >> 1) {
                        other.velX = 0;
                        other.setPosX(this.getAbsLeft() - 1);
                    } else if (other.velX < 0 && other.posX > this.getAbsLeft() + this.getAbsRight() >> 1) {
                        other.velX = 0;
                        other.setPosX(this.getAbsRight() + 1);
                    }
                }
            } else {
                if (other.posX < this.getAbsLeft() + this.getAbsRight() >> 1) {
                    if (other.velX >= 0) {
                        other.velX = 0;
                        if (isPassable(this.getAbsLeft() - 1, other.posY)) {
                            other.setPosX(this.getAbsLeft() - 1);
                            resolved = 1;
                        }
                    } else if (isPassable(this.getAbsLeft() - 1, other.posY)) {
                        other.setPosX(this.getAbsLeft() - 1);
                        resolved = 1;
                    }
                } else if (other.posX > this.getAbsLeft() + this.getAbsRight() >> 1) {
                    if (other.velX <= 0) {
                        other.velX = 0;
                        if (isPassable(this.getAbsRight() + 1, other.posY)) {
                            other.setPosX(this.getAbsRight() + 1);
                            resolved = 1;
                        }
                    } else if (isPassable(this.getAbsRight() + 1, other.posY)) {
                        other.setPosX(this.getAbsRight() + 1);
                        resolved = 1;
                    }
                } else if (other.velX >= 0) {
                    other.velX = 0;
                    if (isPassable(this.getAbsLeft() - 1, other.posY)) {
                        other.setPosX(this.getAbsLeft() - 1);
                        resolved = 1;
                    }
                } else if (other.velX <= 0) {
                    other.velX = 0;
                    if (isPassable(this.getAbsRight() + 1, other.posY)) {
                        other.setPosX(this.getAbsRight() + 1);
                        resolved = 1;
                    }
                }

                // This mirrors the vertical fallback: when no horizontal snap fit, the body is
                // pushed out vertically without a passability test.
                if (resolved == 0) {
                    if (other.velY > 0 && other.posY < this.getAbsTop() + this.getAbsBottom() >> 1) {
                        other.velY = 0;
                        other.setPosY(this.getAbsTop() - 1);
                    } else if (other.velY < 0 && other.posY > this.getAbsTop() + this.getAbsBottom() >> 1) {
                        other.velY = 0;
                        other.setPosY(this.getAbsBottom() + 1);
                    }
                }
            }
        }
    }


    /** Keeps this actor and the player from moving into each other while the player is inside it. */
    private void clampToPlayer() {
        if (this.containsAbsPoint(player.posX, player.posY)) {
            // && binds before ||. The first branch handles the actor being left of the player or
            // the two not moving apart. Every branch changes position only where the tile is 0.
            if (player.velX <= 0 && this.velX >= 0 || this.posX <= player.posX) {
                if ((player.velX < 0 || this.velX > 0) && this.posX < player.posX && Game.tileAt(this.posX + this.getOffsetRight(), player.posY) == 0) {
                    // The actor is moved only if the player's previous x was short of the actor's
                    // edge. Otherwise only the player's velocity is cancelled.
                    if (player.lastPosX < this.posX + this.getOffsetRight()) {
                        this.posX = player.posX - this.getOffsetRight();
                    }
                    player.velX = 0;
                }
            } else if (Game.tileAt(this.posX + this.getOffsetLeft(), player.posY) == 0) {
                if (player.lastPosX < this.posX + this.getOffsetLeft()) {
                    this.posX = player.posX - this.getOffsetLeft();
                }
                player.velX = 0;
            }

            if (player.velY <= 0 && this.velY >= 0 || this.posY <= player.posY) {
                if ((player.velY < 0 || this.velY > 0) && this.posY < player.posY && Game.tileAt(player.posX, this.posY + this.getOffsetBottom()) == 0) {
                    if (player.lastPosY < this.posY + this.getOffsetBottom()) {
                        this.posY = player.posY - this.getOffsetBottom();
                    }

                    player.velY = 0;
                }
            } else if (Game.tileAt(player.posX, this.posY + this.getOffsetTop()) == 0) {
                if (player.lastPosY < this.posY + this.getOffsetTop()) {
                    this.posY = player.posY - this.getOffsetTop();
                }
                player.velY = 0;
            }
        }
    }

    /**
     * True only in states 0, 3 and 6.
     */
    private boolean isWalkable() {
        return this.state == 3 || this.state == 0 || this.state == 6;
    }


    /**
     * True in states 2, 5 and 8, or while flag 134217728 is set.
     */
    private boolean isStationary() {
        return this.state == 2 || this.state == 5 || this.state == 8 || this.hasFlag(134217728);
    }


    private boolean isInRange(Actor other) {
        if (other.hasExtraFlag(2048)) {
            // Subtracting -40 adds 40, so actors with extra flag 2048 also count when the point 40
            // right and 40 below their position is hit.
            if (!this.isHit(other.posX, other.posY) && !this.isHit(other.posX - -40, other.posY - -40)) {
                return false;
            }
        } else if (!this.isHit(other.posX, other.posY)) {
            return false;
        }
        return true;
    }


    /**
     * Event handler for actors that draw the player's guard link when near.
     */
    private int handleCombat(int event) {
        Actor targetEntity;
        int distance;
        int distance2;

        switch (event) {
            case -4:
                this.cooldowns(this.kind, 11);
                break;
            case -1:
            case -2:
                this.angle = 70;
                attackTimer = 0;
                this.tryFindPath(0);
                this.setRect(this.bounds);
                this.moveToX(0);
                break;
            case 0:
                if (!player.hasExtraFlag(2)) {
                    this.resolveCollision(player);
                }

                switch (this.state) {
                    case 0:
                        // The player counts as near within nearRange, or within farRange when the
                        // vertical gap is at most nearYRange.
                        if ((distance = distance(this.posX - player.posX, this.posY - player.posY)) <= nearRange || Math.abs(this.posY - player.posY) <= nearYRange && distance <= farRange) {
                            distance2 = distance;
                            targetEntity = this;

                            // When the player is in state 22, the target is cleared without taking
                            // the guard slot, but the link below can still fire.
                            if (player.state == 22) {
                                Game.clearTarget();
                            } else if (attackTimer == 0 && player.links[guardSlot] == null || attackTimer != 0 && player.links[guardSlot] != null && distance2 < attackTimer || Game.pickPending == -1) {
                                player.links[guardSlot] = targetEntity;
                                // attackTimer is static, so every combat actor shares it. It holds
                                // the distance of the current guard target, and only a closer
                                // actor can replace it. Zero means no target.
                                attackTimer = distance2;
                                Game.select(0, 0, 0);
                            }

                            if (autoFire && player.links[guardSlot] == this && (player.state == 1 || player.state == 0)) {
                                int targetX;
                                if (Game.tileAt(targetX = this.posX, this.posY + 1) != 0) {
                                    targetX = this.posX;
                                }

                                player.moveTo2(targetX, this.posY + 1);
                                player.addExtraFlags(2);
                                // A stats2[8] of -1 means there is no linked actor to notify.
                                if (this.stats2[8] != -1) {
                                    findById(this.stats2[8]).notifyEvent(8);
                                }
                            }
                        } else if (player.links[guardSlot] == this) {
                            player.links[guardSlot] = null;
                            attackTimer = 0;
                            Game.clearTarget();
                            this.stopUnits();
                        }
                        break;
                    case 1:
                        if (this.animation.isDone()) {
                            if (this.hasExtraFlag(1)) {
                                this.spawnParticles(this.stats2[6], this.posX, this.posY, false);
                            }

                            if (this.hasExtraFlag(2)) {
                                this.spawnBurst(this.stats2[7], this.posX, this.posY);
                            }

                            this.moveToX(2);
                        }
                        break;
                    case 2:
                        // State 2 lasts 15 frames and then moves to state 3. Entering state 3
                        // removes the actor and clears the guard link if it was held.
                        if (this.frame > 15) {
                            this.moveToX(3);
                        }
                        break;
                    case 3:
                    case 6:
                    case 7:
                    default:
                        break;
                    case 4:
                        // State 4 returns to idle after 5 frames.
                        if (this.frame > 5) {
                            this.moveToX(0);
                        }
                        break;
                    case 5:
                        this.stopUnits();
                }
                break;
            case 1:
                if (this.state == 2) {
                    // After frame 8 the actor is drawn only on even frames, so it blinks before
                    // removal.
                    if (this.frame <= 8) {
                        this.render();
                    } else if (this.frame > 8 && this.frame % 2 == 0) {
                        this.render();
                    }
                } else if (this.state != 5) {
                    this.render();
                }
                break;
            case 2:
                break;
            case 3:
                switch (this.state) {
                    case 0:
                        this.playAnim(0);
                        break;
                    case 1:
                        Game.playSound(18);
                        this.playAnimWith(1, 2);
                        break;
                    case 2:
                        this.playAnim(2);
                        break;
                    case 3:
                        this.stopUnits();
                        this.markFinished();
                        if (player.links[guardSlot] == this) {
                            Game.clearTarget();
                            player.links[guardSlot] = null;
                            attackTimer = 0;
                        }
                        break;
                    case 4:
                        this.playAnim(0);
                        break;
                    case 5:
                        this.stopUnits();
                        this.playAnim(0);
                        this.addFlags(8);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                break;
            default:
                return -1;
        }

        return 1;
    }


    /**
     * Resets the angle of every unit and the player to 70, not only this actor's.
     */
    private void stopUnits() {
        for (int i1 = 0; i1 < units.length; i1++) {
            if (units[i1] != null) {
                units[i1].angle = 70;
            }
        }

        player.angle = 70;
    }


    /**
     * Event handler for actors whose draw priority can be moved in steps by event 1045. stats[1]
     * is the start, stats[2] the end, stats[3] the step, stats[4] the count and stats[5] the
     * progress.
     */
    private int handlePath(int event) {
        switch (event) {
            case -4:
                this.addPairEntry(this.kind, 6, 0);
                this.cooldowns(this.kind, 10);
                break;
            case 2:
            case 3:
                break;
            case -2:
            case -1:
                this.stats[0] = this.stats2[8];
                this.setPriority(this.stats[0]);
                this.angle = this.stats2[7];

                if (Game.mode == 6 || Game.mode == 7) {
                    if (this.animation.sequence == Game.sprites[5]) {
                        this.animation.pendingFrame = 1;
                    }
                }
                break;
            case 0:
                break;
            case 1:
                if (this.stats2[9] > 0) {
                    this.animation.pendingFrame = this.stats2[9];
                }

                if (this.hasExtraFlag(1024)) {
                    // The interpolation advances once per draw event, not per update, so it stalls
                    // while the actor is not drawn.
                    ++this.stats[5];
                    if (this.stats[5] <= this.stats[4]) {
                        this.setPriority(this.stats[1] + this.stats[5] * this.stats[3]);
                    } else {
                        this.clearExtraFlags(1024);
                    }
                }

                // stats2[6] must be a valid index into leftBounds. A -1 entry means the actor is
                // not drawn.
                if (leftBounds[this.stats2[6]] != -1) {
                    this.render();
                }
                break;
            case 6:
                break;
            case 1045:
                // A new 1045 is ignored while an interpolation is running.
                if (!this.hasExtraFlag(1024)) {
                    this.addExtraFlags(1024);
                    this.stats[5] = 0;
                    this.stats[1] = actionParam;
                    this.stats[2] = actionParam2;
                    this.stats[4] = rotation;
                    // Integer division truncates, and rotation must be nonzero or this throws
                    // ArithmeticException. For example, start 0, end 100 and 3 steps give 33 per
                    // step, so the priority runs 33, 66, 99 and never reaches 100.
                    this.stats[3] = (this.stats[2] - this.stats[1]) / this.stats[4];
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /**
     * While its rectangle, of width stats2[6] and height stats2[7], meets the 176 x 220 view, the
     * actor publishes its horizontal span to the static clampMin and clampMax. If several such
     * actors are visible, the last one updated wins.
     */
    private int handleBounds(int event) {
        switch (event) {
            case 0:
                rectC[0] = this.posX;
                rectC[1] = this.posY;
                rectC[2] = this.posX + this.stats2[6];
                rectC[3] = this.posY + this.stats2[7];
                int[] area;
                boolean visible;
                if ((area = rectC) == null) {
                    visible = false;
                } else {
                    // visible screen area, 176 x 220
                    rectB[0] = viewX;
                    rectB[1] = viewY;
                    rectB[2] = rectB[0] + 176;
                    rectB[3] = rectB[1] + 220;
                    visible = this.rectsOverlap(rectB, area);
                }
                if (visible) {
                    clampMin = this.posX;
                    clampMax = this.posX + this.stats2[6];
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /**
     * Event handler for trigger areas. Event 2011 fires the trigger, -1 initialises it, 6 sizes
     * the box, 13 tests rectA, and 0 checks the condition.
     */
    private int handleInteract(int event) {
        if (Game.level == 16 && !overlapsView(this.stats2[1], this.stats2[2], this.stats2[6], this.stats2[7], 0)) {
            return -1;
        }
        if (event == -4) {
            this.addPairEntry(this.kind, 0, 1);
            this.setMoveCost(this.kind, 16);
        } else {
            if (event == 2011) {

                // The ally gets flag 16 only for these lifetime and mode pairs, and only while the
                // player is in state 10.
                if ((this.lifetime == 356 && Game.mode == 0 || this.lifetime == 1876 && Game.mode == 3) && player.state == 10) {

                    if (player.links[allyIndex] != null) {
                        player.links[allyIndex].addFlags(16);
                    }
                }

                // The extra flags configure the trigger: 1 refreshes the view, 2, 4 and 8 are
                // passed to the command, 16 keeps the trigger, and 64 shows the panel.
                var setViewFlag = hasExtraFlag(1);

                var setCamera = hasExtraFlag(2);
                Game.showPanel = this.hasExtraFlag(64);

                if (setViewFlag) {
                    Game.refreshView();
                }

                var svalue = Game.findSprite(this.stats2[9]);
                var servO = hasExtraFlag(4);
                var trigO = !hasExtraFlag(8);
                Game.sendCommand(svalue, setCamera, servO, trigO);

                boolean hasStay = hasExtraFlag(16);

                // A trigger with flag 16 waits in state 2 and re-arms. Without it, the trigger is
                // removed after one use.
                if (hasStay) {
                    this.moveToX(2);
                } else {
                    this.markFinished();
                }
                return 1;
            } else if (event == -1) {

                this.addFlags(16);

                // The watched actor is set once: the actor with id stats2[8] if positive,
                // otherwise the player.
                if (this.links[0] == null) {
                    if (this.stats2[8] > 0) {
                        this.links[0] = findById(this.stats2[8]);
                    } else {
                        this.links[0] = player;
                    }
                }

                addFlags(16);

                if (!this.hasFlag(134217728)) {
                    this.moveToX(0);
                }
                return 1;
            } else if (event == 6) {
                // The box is local: from 0,0 to the size in stats2[6] and stats2[7].
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.stats2[6];
                this.bounds[3] = this.stats2[7];
                return 1;
            } else if (event == 13) {
                // Returns 1 when rectA meets this box or the watched actor's box, and 0 otherwise.
                if (this.rectsOverlap(rectA, this.bounds) || this.links[0] != null && this.rectsOverlap(rectA, this.links[0].bounds)) {
                    return 1;
                }
                return 0;
            }
        }

        // Event -4 also reaches this point after registering, so it reports -1 even though it did
        // work.
        if (event != 0) {
            return -1;
        } else {
            Actor target = this.links[0];
            // With a non-positive stats2[8], the player is watched even if links[0] holds another
            // actor.
            if (this.stats2[8] <= 0) {
                target = player;
            }

            byte calcRes = 0;
            switch (this.state) {
                case 0:
                    // Nothing is checked while Game.isBusy() reports true.
                    if (!Game.isBusy()) {
                        // stats2[3] picks the condition: 0 is box overlap, 1 is a reach test every
                        // 5 frames, 2 is the target's point inside the box, and 3 is overlap with
                        // the camera actor. Other values never fire.
                        switch (this.stats2[3]) {
                            case 0:
                                if (this.rectsOverlap(target.bounds, this.bounds)) {
                                    calcRes = 1;
                                }
                                break;
                            case 1:
                                if (this.frame >= 5) {
                                    calcRes = (byte) (this.canReachTarget(target) ? 1 : 0);
                                    // Resetting the frame makes the reach test run again 5 frames
                                    // later.
                                    this.frame = 0;
                                }
                                break;
                            case 2:
                                // While the player is in state 10, the ally linked on the player
                                // is tested in its place.
                                if (target == player && player.state == 10) {
                                    if (player.links[allyIndex] != null) {
                                        target = player.links[allyIndex];
                                    }
                                }

                                if (pointInRect(target.posX, target.posY, this.bounds)) {
                                    calcRes = 1;
                                }

                                // Extra flag 32 blocks firing unless player.flags2 is exactly
                                // 131072.
                                if (this.hasExtraFlag(32) && player.flags2 != 131072) {
                                    calcRes = 0;
                                }
                                break;
                            case 3:
                                if (this.rectsOverlap(cameraActor.bounds, this.bounds)) {
                                    calcRes = 1;
                                }
                        }

                        if (calcRes != 0) {
                            // The trigger sends 2011 to itself, so firing always goes through the
                            // same path as external events.
                            this.dispatch(2011, 0, 0, 0, this);
                        }
                    }
                    break;
                case 1:
                case 3:
                default:
                    break;
                case 2:
                    // A waiting trigger re-arms only after the target's box has left its own box,
                    // so staying inside fires once.
                    if (!this.rectsOverlap(target.bounds, this.bounds)) {
                        this.moveToX(0);
                    }
            }

            return 1;
        }
    }
}
