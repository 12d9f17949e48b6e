/**
 * A game object whose behaviour is split into per-kind event handlers. Each handler returns 1 for
 * an event it handled and -1 for any other.
 */
final class Unit implements
    SpriteIndexTable,
    CodeTable,
    TableSizes
{
    static Unit[] pool = new Unit[4];
    public int flags2;
    public int state;
    public int frame;
    public int delay;
    private static int idCounter;
    public static int cameraX;
    public static int cameraY2;
    static Unit focusedUnit = null;
    private static boolean debugFlag;
    static int viewX;
    static int viewY;
    static Unit localPlayer;
    private static int[] tmpX = new int[4];
    private static int[] tmpY = new int[4];
    private static int[] tmpZ = new int[4];
    private static Unit[] allUnits = new Unit[250];
    static Unit[] units = new Unit[96];
    private static Unit[][] actorGrid = new Unit[11][];
    private static int[] scratch = new int[4];
    Unit target;
    private Unit owner;
    int kind;
    int lifetime;
    int posX;
    int posY;
    private int angle;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int lastPosX;
    int cooldown2;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    SoundPlayer animation;
    int[] stats2;
    boolean[] keyStates = new boolean[8];
    private static int[] blockedBits;
    private static int[] pairTable;
    static int[] angleTable2;
    private static int actionParam;
    static int scale;
    public static int guardSlot;
    static boolean hasTarget;
    private static boolean autoFire;
    static boolean paused;
    static boolean soundEnabled;
    private static byte[] bitmapData;
    static int[] cooldowns;
    static int[] colOffsets;
    public static final int[] leftBounds;
    private static int colorR;
    private static int spawnY;
    private static int colorB;
    public static final int[] leftTable;
    public static byte[] spriteData;
    public static Unit cursorActor;
    public static int[] bottomTable;
    private static int height;
    public static final int[] bottomBounds;

    /**
     * Events: -4 touches only per-kind tables keyed by this.kind. -1 and -2 set up, resolving
     * links from ids in stats2, where -1 means none. 0 updates, 1 draws, and 3 follows an ended
     * animation.
     */
    private int handleIdleEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 9);
                markBlocked(this.kind, 11);
                markBlocked(this.kind, 7);
                addPairEntry(this.kind, 0, 2);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                if (this.stats2[7] != -1) {
                    this.links[0] = findById(this.stats2[7]);
                }
                if (this.stats2[8] != -1) {
                    this.links[1] = findById(this.stats2[8]);
                    break;
                }
                break;
            case 0: // update
                step();
                // With a positive stats2[9], links[1] receives 1030 on every update while the
                // cooldown exceeds it. A negative stats2[9] uses the trigger in state 7 instead.
                if (this.stats2[9] > 0 && getCooldown() > this.stats2[9] && this.links[1] != null) {
                    this.links[1].dispatch(1030, 0, 0, 0, this);
                }
                switch (this.state) {
                    case 0:
                        if (this.frame > 30 && hasExtraFlag(2)) {
                            moveToX(1);
                            if (this.links[0] != null) {
                                this.links[0].dispatch(1030, 0, 0, 0, this);
                                break;
                            }
                        }
                        break;
                    case 1:
                        incrementCooldown(1);
                        if (this.frame > 15) {
                            moveToX(2);
                            break;
                        }
                        break;
                    case 2:
                        incrementCooldown(1);
                        tryFindPath(0);
                        setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                        Unit unit = localPlayer;
                        if (isAlive()) {
                            int i = 0;
                            int i2 = 0;
                            // Sequence 83 moves the probe point 60 ahead of the player, −60 when
                            // flag 1 is set. flags2 262144 with sequence 40 moves it down by
                            // height. Both offsets apply only to localPlayer.
                            if (unit == localPlayer && localPlayer.animation.sequenceIndex == 83) {
                                i = localPlayer.hasFlag(1) ? -60 : 60;
                            }
                            if (unit == localPlayer && localPlayer.flags2 == 262144 && unit.animation.sequenceIndex == 40) {
                                i2 = height;
                            }
                            // The vertical distance is taken from stats2[6], the line this unit is
                            // clamped to on landing, not from its current posY. The 15-unit radius
                            // therefore sits around (posX, stats2[6]). A player with flags2 262144
                            // is hit without the radius check.
                            if (isHit(unit.posX + i, unit.posY + i2) && (distance(unit.posX - this.posX, unit.posY - this.stats2[6]) < 15 || localPlayer.flags2 == 262144)) {
                                unit.dispatch(2018, 100, 0, 0, this);
                            }
                        }
                        int i3 = 0;
                        // The loop stops at the first null, so live entries in units must be
                        // packed from index 0. handleRunEvent instead walks the whole array and
                        // skips nulls.
                        while (i3 < units.length && units[i3] != null) {
                            if (units[i3].canAttack() && units[i3] != this && isHit(units[i3].posX, units[i3].posY) && distance(units[i3].posX - this.posX, units[i3].posY - this.stats2[6]) < 15) {
                                units[i3].dispatch(2018, 100, 0, 0, this);
                            }
                            i3++;
                        }
                        // Landing: once posY passes stats2[6], the unit is clamped back to it and
                        // its motion is reset. Extra flag 1 chooses moveToX(3) over moveToX(8).
                        if (this.posY > this.stats2[6]) {
                            if (hasExtraFlag(1)) {
                                moveToX(3);
                            } else {
                                moveToX(8);
                            }
                            resetMotion();
                            setPosY(this.stats2[6]);
                            break;
                        }
                        break;
                    case 3:
                        incrementCooldown(1);
                        break;
                    case 4:
                        incrementCooldown(1);
                        tryFindPath(0);
                        setRect(this.bounds);
                        resolveCollision(localPlayer);
                        break;
                    case 6:
                        // Extra flag 1073741824 is armed by any hit event except 2018. It is
                        // cleared right after spawning, so each armed hit gives at most one child,
                        // and only on frame 1. The child's side and speed sign follow
                        // localPlayer's flag 1, not this unit's.
                        if (this.frame == 1 && hasExtraFlag(1073741824)) {
                            Unit child = allocActor(-8, this.posX + (localPlayer.hasFlag(1) ? -60 : 60), this.posY - 60, 16, 0, Game.sprites[5]);
                            child.moveToX(4);
                            child.setActive(localPlayer.hasFlag(1));
                            child.velX = localPlayer.hasFlag(1) ? -12800 : 12800;
                            child.setBounds(0, colorR, spawnY, colorB);
                            child.markStopped();
                            clearExtraFlags(1073741824);
                            break;
                        }
                        break;
                    case 7:
                        incrementCooldown(1);
                        if (this.frame > 30) {
                            if (hasExtraFlag(1)) {
                                moveToX(10);
                                break;
                            } else if (hasExtraFlag(4)) {
                                moveToX(10);
                            } else {
                                moveToX(9);
                            }
                            // Reached only on the flag-4 and no-flag paths; the extra-flag-1 path
                            // breaks before it.
                            if (this.stats2[9] < 0 && this.links[1] != null) {
                                this.links[1].dispatch(1030, 0, 0, 0, this);
                                break;
                            }
                        }
                        break;
                }
                cancelPending();
                break;
            case 1: // draw
                markFocused();
                // The shadow is drawn on the landing line stats2[6] in states 0, 1, 2 and 9, 37
                // wide and shifted −18 to centre it. Both branches draw the same arc.
                if (this.state != 0 && this.state != 2 && this.state != 9) {
                    if (this.state == 1) {
                        Game.graphics.setColor(0);
                        Game.fillArc(Game.graphics, ((this.posX - viewX) * scale) / 100 - 18, this.stats2[6] - viewY, 37, 11, 0, 360);
                        break;
                    }
                } else {
                    Game.graphics.setColor(0);
                    Game.fillArc(Game.graphics, ((this.posX - viewX) * scale) / 100 - 18, this.stats2[6] - viewY, 37, 11, 0, 360);
                    break;
                }
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(7);
                        break;
                    case 1:
                        playAnim(8);
                        resetCooldown(0);
                        break;
                    case 2:
                        playAnim(7);
                        this.velY = 10240;
                        break;
                    case 3:
                        playAnimWith(9, 4);
                        break;
                    case 4:
                        playAnim(10);
                        break;
                    case 5:
                        playAnimWith(11, 6);
                        break;
                    case 6:
                        playAnimWith(12, 7);
                        spawnParticles(Game.randomBetween(1, 20), this.posX, this.stats2[8], false);
                        break;
                    case 7:
                        playAnim(13);
                        break;
                    case 8:
                        Game.playSound(23);
                        playAnimWith(14, 7);
                        break;
                    case 9:
                        setPos(this.stats2[1], this.stats2[2]);
                        playAnimWith(15, 0);
                        break;
                    case 10:
                        markFinished();
                        break;
                }
                break;
            case 1030:
                if (!hasExtraFlag(2)) {
                    // The flag is set before forwarding. A chain of links[0] that loops back here
                    // therefore stops after one pass instead of recursing without end.
                    addExtraFlags(2);
                    moveToX(1);
                    if (this.links[0] != null) {
                        this.links[0].dispatch(1030, 0, 0, 0, this);
                        break;
                    }
                }
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2018:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
                if (this.state == 4) {
                    moveToX(5);
                }
                // Event 2018 does not arm the spawn flag; every other listed hit event does.
                if (event != 2018) {
                    addExtraFlags(1073741824);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Only state 0 is driven here. Its animation is stats2[3], or stats2[3] + 1 when the cursor
     * check passes and extra flag 1 is clear.
     */
    private int handleRunEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 9);
                markBlocked(this.kind, 11);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        tryFindPath(0);
                        setRect(this.bounds);
                        if (!hasExtraFlag(1)) {
                            resolveCollision(localPlayer);
                        }
                        for (int i = 0; i < units.length; i++) {
                            // Units with flags2 262144, or in state 0 or 6, are not resolved
                            // against. Extra flag 4096 turns these checks off for all units.
                            if (!hasExtraFlag(4096) && units[i] != null && units[i].flags2 != 262144 && units[i].state != 6 && units[i].state != 0) {
                                resolveCollision(units[i]);
                            }
                        }
                        if (hasExtraFlag(1)) {
                            notifyNearby(2012, 100);
                        }
                        if (cursorActor != null && cursorActor.hasExtraFlag(8) && !cursorActor.hasExtraFlag(16) && isInPlayArea(this.posX, this.posY)) {
                            if (cursorActor.stats[0] == -1) {
                                // With cursorActor.stats[0] of −1, the player is stopped when left
                                // of this unit's box; with 1, when right of it. In both cases this
                                // applies only within the box's vertical span.
                                if (localPlayer.posX < getAbsLeft() && localPlayer.posY > getAbsTop() && localPlayer.posY < getAbsBottom()) {
                                    localPlayer.clearAnimDelta();
                                }
                            } else if (cursorActor.stats[0] == 1 && localPlayer.posX > getAbsRight() && localPlayer.posY > getAbsTop() && localPlayer.posY < getAbsBottom()) {
                                localPlayer.clearAnimDelta();
                            }
                            if (!hasExtraFlag(1)) {
                                playAnim(this.stats2[3] + 1);
                                break;
                            }
                        } else {
                            playAnim(this.stats2[3]);
                            break;
                        }
                        break;
                }
                break;
            case 1: // draw
                markFocused();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(this.stats2[3]);
                        if (hasExtraFlag(1)) {
                            tryFindPath(2);
                            setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                            break;
                        }
                        break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Three links come from the ids in stats2[6..8]. Event 2020 drains attack by one; at zero it
     * calls moveToX(6) and clears flag 8 on links[2].
     */
    private int handleBuildEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 2);
                markBlocked(this.kind, 11);
                markBlocked(this.kind, 6);
                addPairEntry(this.kind, 0, 3);
                break;
            case -2:
            case -1:
                if (hasExtraFlag(1)) {
                    moveTo(0, 5);
                } else {
                    moveTo(0, 0);
                }
                if (this.stats2[6] != -1) {
                    this.links[0] = findById(this.stats2[6]);
                }
                if (this.stats2[7] != -1) {
                    this.links[1] = findById(this.stats2[7]);
                }
                if (this.stats2[8] != -1) {
                    this.links[2] = findById(this.stats2[8]);
                }
                if (Game.stage == 6) {
                    this.animation.sequence.setColorIndex(1);
                    break;
                }
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        resolveCollision(localPlayer);
                        // Within 60 of the player, this unit takes localPlayer.links[guardSlot] if
                        // the slot is empty, and shows the icon at that moment. With autoFire, the
                        // player is then walked to one below this unit's position.
                        if (distance(localPlayer.posX - this.posX, localPlayer.posY - this.posY) < 60) {
                            if (localPlayer.links[guardSlot] == null) {
                                Game.showIcon(5, this.posX - viewX + 20, this.posY - viewY - 280);
                                localPlayer.links[guardSlot] = this;
                            }
                        } else if (localPlayer.links[guardSlot] != null && localPlayer.links[guardSlot] == this) {
                            Game.hideIcon();
                        }
                        if (autoFire && localPlayer.links[guardSlot] == this) {
                            localPlayer.moveTo2(this.posX, this.posY + 1);
                            localPlayer.addExtraFlags(2);
                            break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        resolveCollision(localPlayer);
                        break;
                    case 5:
                        resolveCollision(localPlayer);
                        break;
                    case 6:
                        resolveCollision(localPlayer);
                        if (this.frame > 10) {
                            moveToX(7);
                            break;
                        }
                        break;
                    case 7:
                        if (this.stats2[10] > 0) {
                            Game.timerValue = this.delay / 1000;
                            Game.timerLimit = this.stats2[10];
                            // The timer shows delay / 1000 against stats2[10]. It ends, with both
                            // globals reset to -1, once that limit is passed or once the player is
                            // more than 30 to the right of this unit.
                            if (this.delay / 1000 > this.stats2[10] || localPlayer.posX > this.posX + 30) {
                                Game.timerLimit = -1;
                                Game.timerValue = -1;
                                moveToX(8);
                                break;
                            }
                        }
                        break;
                    case 8:
                        resolveCollision(localPlayer);
                        if (this.frame > 10) {
                            moveToX(5);
                            break;
                        }
                        break;
                }
                cancelPending();
                break;
            case 1: // draw
                markFocused();
                if (this.state == 5 || this.state == 6 || this.state == 8) {
                    // sprites[20] is shared, so its colour index is set to 1 for this draw only
                    // and put back to 0 afterwards.
                    Game.sprites[20].setColorIndex(1);
                    drawEffect(20, 4, this.posX, this.posY - 70, this.frame);
                    Game.sprites[20].setColorIndex(0);
                }
                if (this.state == 0) {
                    // (frame >> 1) advances the sprite one frame every two updates and wraps on
                    // the sequence's frame count. Positions are scaled as a percentage: with posX
                    // − viewX = 200 and scale 150, the sprite is drawn at 300.
                    Game.sprites[24].drawFrame(Game.graphics, 5, (this.frame >> 1) % Game.sprites[24].frameCount(5), ((this.posX - viewX) * scale) / 100, ((this.posY - viewY) * scale) / 100, 0);
                }
                if (this.state == 3) {
                    // The scale effect is pushed only when scale differs from 100, but it is
                    // always popped after drawing.
                    if (scale != 100) {
                        Game.pushEffect(13, true);
                        Game.effectParams[13][1] = scale;
                    }
                    Game.sprites[24].drawFrame(Game.graphics, 3, (this.frame >> 1) % Game.sprites[24].frameCount(3), ((this.posX - viewX + 20) * scale) / 100, ((this.posY - viewY - 140) * scale) / 100, 0);
                    Game.popEffect(13, false);
                }
                if (this.state <= 4) {
                    if (scale != 100) {
                        Game.pushEffect(13, true);
                        Game.effectParams[13][1] = scale;
                    }
                    Game.sprites[23].drawFrame(Game.graphics, this.animation.sequenceIndex + 42, this.animation.itemIndex, ((this.posX - viewX) * scale) / 100, ((this.posY - viewY) * scale) / 100, 0);
                    Game.popEffect(13, false);
                }
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(1);
                        tryFindPath(0);
                        setRect(this.bounds);
                        break;
                    case 1:
                        playAnimWith(2, 2);
                        break;
                    case 2:
                        playAnimWith(3, 3);
                        break;
                    case 3:
                        playAnim(4);
                        if (this.links[0] != null) {
                            this.links[0].dispatch(2020, 0, 0, 0, this);
                        }
                        if (this.links[2] != null) {
                            this.links[2].clearFlags(8);
                            break;
                        }
                        break;
                    case 4:
                        playAnimWith(7, 0);
                        break;
                    case 5:
                        playAnim(5);
                        tryFindPath(0);
                        setRect(this.bounds);
                        setMaxAttack(this.stats2[9]);
                        if (this.links[0] != null) {
                            this.links[0].dispatch(2021, 0, 0, 0, this);
                        }
                        if (this.links[1] != null) {
                            this.links[1].dispatch(2021, 0, 0, 0, this);
                            break;
                        }
                        break;
                }
                break;
            case 1051:
                moveToX(7);
                break;
            case 1058:
                moveToX(2);
                break;
            case 1059:
                moveToX(3);
                break;
            case 2020:
                changeAttack(-1);
                if (getAttack() <= 0) {
                    moveToX(6);
                    if (this.links[2] != null) {
                        this.links[2].clearFlags(8);
                        break;
                    }
                }
                break;
            case 2021:
                moveToX(4);
                break;
            case 2022:
            case 2024:
                if (hasExtraFlag(2) && this.state == 0) {
                    Game.playSound(8);
                    moveToX(1);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Max attack comes from stats2[9], which also sets how many attack points one idle-animation
     * step covers.
     */
    private int handleWorkEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 2);
                addPairEntry(this.kind, 0, 3);
                break;
            case -2:
            case -1:
                if (Game.stage == 3) {
                    Game.sprites[26].setColorIndex(0);
                }
                setMaxAttack(this.stats2[9]);
                moveTo(0, 0);
                this.angle = 29;
                if (this.stats2[6] != -1) {
                    this.links[0] = findById(this.stats2[6]);
                }
                if (this.stats2[8] != -1) {
                    this.links[2] = findById(this.stats2[8]);
                    break;
                }
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        // Requires attack equal to its maximum, a frame past 20 and no extra flag
                        // 1.
                        if (getAttack() == getMaxAttack() && this.frame > 20 && !hasExtraFlag(1)) {
                            moveToX(4);
                            break;
                        }
                        break;
                    case 2:
                        // Moves links[1] on each update until its posY reaches stats2[7], then
                        // moves on.
                        if (this.links[1].posY < this.stats2[7]) {
                            this.links[1].markStopped();
                            this.links[1].step();
                            break;
                        } else {
                            moveToX(3);
                            break;
                        }
                    case 3:
                        if (this.frame < 23) {
                            this.links[1].markStopped();
                            if (this.frame > 13) {
                                // Between frames 14 and 22, flag 16 on links[1] is set on even
                                // frames and cleared on odd ones. Frame 22 is even, so the flag is
                                // left set when the toggling stops at frame 23.
                                if (this.frame % 2 == 0) {
                                    this.links[1].addFlags(16);
                                    break;
                                } else {
                                    this.links[1].clearFlags(16);
                                    break;
                                }
                            }
                        }
                        break;
                }
                cancelPending();
                break;
            case 1: // draw
                markFocused();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        // Additive operators bind tighter than shift, so this is stats2[3] + 2 ×
                        // (3 − attack / (stats2[9] / 3)). With stats2[9] = 90 the step is 30:
                        // attack 90 gives offset 0, 45 gives 4 and 10 gives 6. stats2[9] must be
                        // at least 3, or the inner division is by zero.
                        playAnim(this.stats2[3] + (3 - (getAttack() / (this.stats2[9] / 3)) << 1));
                        break;
                    case 1:
                        playAnimWith(getPathKeyLow() == 4 ? this.animation.sequenceIndex + 2 : this.animation.sequenceIndex + 1, getAttack() <= 0 ? 2 : 0);
                        break;
                    case 2:
                        playAnim(this.stats2[3] + 8);
                        if (this.links[0] != null) {
                            this.links[0].dispatch(2030, 11111, 0, 0, this);
                        }
                        if (this.links[2] != null) {
                            this.links[2].clearFlags(8);
                        }
                        this.links[1].velY = 10240;
                        break;
                    case 3:
                        setShake(5, 10, false);
                        this.links[1].resetMotion();
                        this.links[1].markStopped();
                        break;
                    case 4:
                        playAnimWith(this.stats2[3] - 1, 0);
                        break;
                }
                break;
            case 1046:
                // Clearing extra flag 1 lets the damage events below take effect again.
                clearExtraFlags(1);
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2018:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
                // Damage applies only without extra flag 1 and in state 0 or 4. With
                // Game.options[0] set, one hit removes the whole max attack; otherwise it removes
                // actionParam.
                if (!hasExtraFlag(1) && (this.state == 0 || this.state == 4)) {
                    if (!Game.options[0]) {
                        changeAttack(-actionParam);
                    } else {
                        changeAttack(-getMaxAttack());
                    }
                    moveToX(1);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Handles only the draw event. It paints a stats2[6] × stats2[7] mask at this unit with an
     * ellipse cut out around the player.
     */
    private int handlePlanEvent(int event) {
        switch (event) {
            case 1: // draw
                int i = stats2[6];
                int i2 = stats2[7];
                int[] scratchFor = Sequence.scratchFor((int[])null);
                int i3 = 0;
                // The player's offset from this unit's position is the ellipse centre in mask
                // coordinates. If it lies outside the mask, only part of the ellipse is cleared,
                // or none of it.
                int i4 = localPlayer.posX - this.posX;
                int i5 = localPlayer.posY - this.posY;
                // translucent mask with a clear ellipse around the player
                for (int i6 = 0; i6 < i2; i6++) {
                    for (int i7 = 0; i7 < i; i7++) {
                        // Keeps the pixel clear inside the ellipse dx²/8100 + dy²/900 ≤ 1 around
                        // the player, which is 90 to each side and 30 up and down. For dx = 90 and
                        // dy = 0 the left side is 900 × 8100, exactly the bound, so that pixel is
                        // still cleared. The bound itself is computed in long.
                        if (900L * ((i7 - i4) * (i7 - i4)) + 8100L * ((i6 - i5) * (i6 - i5)) <= 8100L * 900L) {
                            scratchFor[i3 + 0] = 0;
                        } else {
                            scratchFor[i3 + 0] = -1719105400;
                        }
                        i3++;
                    }
                }
                Game.drawRgb(Game.graphics, scratchFor, stats2[6], this.posX - viewX, this.posY - viewY, stats2[6], stats2[7], true, true, 0);
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Max attack is stats2[6], and links[0] comes from the id in stats2[7]. links[0] loses flag 8
     * when the timer expires or when state 3's animation ends.
     */
    private int handleHomeEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 2);
                markBlocked(this.kind, 11);
                addPairEntry(this.kind, 0, 1);
                break;
            case -2:
            case -1:
                setMaxAttack(this.stats2[6]);
                moveTo(0, 0);
                if (this.stats2[7] != -1) {
                    this.links[0] = findById(this.stats2[7]);
                }
                break;
            case 0: // update
                resolveCollision(localPlayer);
                switch (this.state) {
                    case 0:
                        // Only a positive stats2[6] starts the timer; the same stats2[6] is the
                        // max attack set at init. On expiry both timer globals return to -1 and
                        // links[0] loses flag 8.
                        if (hasExtraFlag(2) && this.stats2[6] > 0) {
                            Game.timerValue = this.delay / 1000;
                            Game.timerLimit = this.stats2[6];
                            if (Game.timerValue > Game.timerLimit) {
                                Game.timerLimit = -1;
                                Game.timerValue = -1;
                                if (this.links[0] != null) {
                                    this.links[0].clearFlags(8);
                                    break;
                                }
                            }
                        }
                        break;
                }
                cancelPending();
                break;
            case 1: // draw
                markFocused();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        tryFindPath(0);
                        setRect(this.bounds);
                        return 1;
                    case 3:
                        if (this.links[0] != null) {
                            this.links[0].clearFlags(8);
                            return 1;
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2018:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2031:
                // This reduces to hasExtraFlag(1) && event != 2031. While extra flag 1 is set,
                // only event 2031 reaches the damage code below; without the flag, every listed
                // event does.
                if (hasExtraFlag(1) && (!hasExtraFlag(1) || event != 2031)) {
                    break;
                }
                if (this.state == 0) {
                    if (!Game.options[0]) {
                        changeAttack(-actionParam);
                    } else {
                        changeAttack(-getMaxAttack());
                    }
                    if (getAttack() <= 0) {
                        moveToX(3);
                        break;
                    }
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Moves each update and hits localPlayer on contact. It ends with markFinished after state 2's
     * animation.
     */
    private int handleMarchEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 9);
                markBlocked(this.kind, 4);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                tryFindPath(0);
                setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                break;
            case 0: // update
                step();
                switch (this.state) {
                    case 0:
                        // Once this unit is more than 30 above viewY, the slot-0 unit is placed at
                        // viewY + 30. A new child is spawned instead when the slot is empty or its
                        // unit has flag 134217728.
                        if (this.posY < viewY - 30) {
                            Unit unitInSlot = getUnitInSlot(0);
                            if (unitInSlot == null || unitInSlot.hasFlag(134217728)) {
                                spawnChild(this.posX, viewY + 30, 18, 0, 0).angle = 1000;
                            } else {
                                unitInSlot.setPos(this.posX, viewY + 30);
                                unitInSlot.markStopped();
                            }
                        }
                        if (isHit(localPlayer.posX, localPlayer.posY)) {
                            localPlayer.dispatch(2018, 100, 0, 0, this);
                            moveToX(1);
                        }
                        // With viewY = 100, the unit leaves once posY exceeds 100 + 220 + 30 =
                        // 350.
                        if (this.posY > viewY + 220 + 30) {
                            moveToX(2);
                            break;
                        }
                        break;
                }
                cancelPending();
                break;
            case 1: // draw
                markFocused();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(5);
                        this.velY = 3840;
                        return 1;
                    case 1:
                        playAnimWith(6, 2);
                        this.velY = 0;
                        return 1;
                    case 2:
                        markFinished();
                        return 1;
                    default:
                        return 1;
                }
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Bounds are stats2[6], stats2[7] plus the width stats2[8] and height stats2[9]. links[0]
     * comes from the id in stats2[13], and the player's anchor is offset by stats2[10] and
     * stats2[11].
     */
    private int handleTargetEvent(int event) {
        switch (event) {
            case -4:
                markBlocked(this.kind, 8);
                markBlocked(this.kind, 9);
                markBlocked(this.kind, 11);
                markBlocked(this.kind, 10);
                addPairEntry(this.kind, 0, 1);
                break;
            case -2:
            case -1:
                setBounds(this.stats2[6], this.stats2[7], this.stats2[6] + this.stats2[8], this.stats2[7] + this.stats2[9]);
                if (this.stats2[13] != -1) {
                    this.links[0] = findById(this.stats2[13]);
                }
                moveTo(0, 0);
                setPriority(150);
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        if (isHit(localPlayer.posX, localPlayer.posY)) {
                            Unit slot = getSlot();
                            // A slot that is null or whose unit has flag 134217728 counts as free,
                            // so a new unit is created 200 above instead.
                            if (slot == null || slot.hasFlag(134217728)) {
                                createUnit(this.posX, this.posY - 200, 6, -1);
                            } else {
                                consumeSlot();
                                if (Game.actionPressed) {
                                    localPlayer.links[guardSlot] = this;
                                    localPlayer.moveTo2(this.posX + this.stats2[10], this.posY + this.stats2[11]);
                                    localPlayer.addExtraFlags(2);
                                    moveToX(1);
                                }
                            }
                        }
                        break;
                    case 1:
                        // The player counts as arrived within 15 of the anchor (posX + stats2[10],
                        // posY + stats2[11]), the same point moveTo2 sent them to.
                        if (distance(localPlayer.posX - (this.posX + this.stats2[10]), localPlayer.posY - (this.posY + this.stats2[11])) < 15) {
                            localPlayer.clearExtraFlags(2);
                            Unit slot2 = getSlot();
                            if (slot2 == null || slot2.hasFlag(134217728)) {
                                createUnit(this.posX, this.posY - 200, 6, -1);
                            } else {
                                consumeSlot();
                                getSlot().setPos(this.posX, this.posY - 200);
                                // Completion happens only while localPlayer.stats[9] is 0. Both
                                // stats[9] and stats[10] are refilled from stats2[12] when the
                                // state-1 animation ends.
                                if (localPlayer.stats[9] == 0) {
                                    localPlayer.stats[10] = 0;
                                    localPlayer.playAnim(96);
                                    skipTurn();
                                    moveToX(2);
                                    if (this.links[0] != null) {
                                        this.links[0].clearFlags(8);
                                    }
                                }
                            }
                        } else if (isHit(localPlayer.posX, localPlayer.posY)) {
                            if (localPlayer.state != 1) {
                                moveToX(0);
                            }
                        } else {
                            moveToX(0);
                        }
                        break;
                }
                break;
            case 1: // draw
                markFocused();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 1:
                        localPlayer.stats[9] = localPlayer.stats[10] = this.stats2[12];
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

}
