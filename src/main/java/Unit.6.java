final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    private static int[][] markers = new int[10][2];
    private static int sharedCounter;
    private static int facing = 0;
    static Unit selected = null;
    private static int cameraX;
    private static int cameraY;
    private static int focusDuration;
    static int viewX;
    static int viewY;
    private static int baseScale = 256;
    static Unit player;
    private static Unit[] allUnits = new Unit[250];
    private static Unit[] enemies = new Unit[96];
    static Unit[] units = new Unit[96];
    private static short[] angleTable;
    private static short[] distanceTableA;
    static int[] angleTable2;
    private static Unit cachedUnit;
    private static int menuSlot;
    private static int slotIndex;
    public static int guardSlot;
    public static int allyIndex;
    private static int bossSlot;
    private static int targetX;
    private static int targetY;
    static boolean hasTarget;
    private static byte[] byteBuffer1;
    private static int comboCount;
    private static byte[] bitmapData;
    private static byte currentDir;
    public static boolean altMode;
    private static int[] currentPage;
    private static int pendingSlot;
    int kind;
    int posX;
    int posY;
    private int angle;
    int velX;
    int velY;
    boolean[] blockedDirs = new boolean[8];
    int cooldown2;
    int timer;
    Unit target;
    Unit prevActor;
    int[] stats;
    SoundPlayer animation;
    Unit[] links;
    private Unit nextLink;
    private int[] bounds;
    public int flags2;
    public int state;
    public int frame;
    public int delay;
    public static int frameCounter;
    public static int cameraY2;
    private static boolean autoFire;
    static boolean paused;
    private static boolean debug;
    static boolean debugDraw;
    static boolean soundEnabled;
    static long lastActionMillis;
    static int difficulty;
    static int[] cooldowns;
    static int[] costTable;
    static int aimAngle;
    static int[] extraTable;
    static int[] secondaryTable;
    public static byte[] spriteData;
    private static int height;

    // Sends an event to every unit, enemy and breakable object hit by this unit's current bounds.
    private void broadcastToNearby(int eventId, int value) {
        // The scan stops at the first null, so each table must be packed from index 0. Anything
        // stored after a gap is never reached.
        for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
            // Allied units must pass canAttack and must not be this unit. Enemies below are tested
            // with isInRange instead of isHit.
            if (units[idx].canAttack() && units[idx] != this && isHit(units[idx].posX, units[idx].posY)) {
                units[idx].dispatch(eventId, value, 0, 0, this);
            }
        }
        for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
            if (enemies[idx].isWalkable() && isInRange(enemies[idx])) {
                enemies[idx].dispatch(eventId, value, 0, 0, this);
                // Sound 8 plays once for each enemy or object hit, but only for event 2024. Units
                // in the first loop never trigger it.
                if (eventId == 2024) {
                    Game.playSound(8);
                }
            }
        }
        for (int idx = 0; idx < allUnits.length && allUnits[idx] != null; idx++) {
            if (allUnits[idx].kind == 21 || allUnits[idx].kind == 23 || allUnits[idx].kind == 34 || allUnits[idx].kind == 39) {
                if (isHit(allUnits[idx].posX, allUnits[idx].posY)) {
                    allUnits[idx].dispatch(eventId, value, 0, 0, this);
                    if (eventId == 2024) {
                        Game.playSound(8);
                    }
                }
            }
        }
        // Kind 28 objects react only to events 2022 and 2024. Every other event skips them.
        if (2022 == eventId || 2024 == eventId) {
            for (int idx = 0; idx < allUnits.length && allUnits[idx] != null; idx++) {
                if (allUnits[idx].kind != 28 || !isHit(allUnits[idx].posX, allUnits[idx].posY)) continue;
                allUnits[idx].dispatch(eventId, value, 0, 0, this);
                if (eventId != 2024) continue;
                Game.playSound(8);
            }
        }
    }

    /**
     * Per-frame behaviour for the low-numbered states. Each case may leave the state through
     * moveToX, or start animations, spawns and hit events based on animation.sequenceIndex and
     * itemIndex.
     */
    private void updateByState() {
        switch (state) {
            case 0: {
                // The hint is shown on every frame from frame 450 on while extra flag 8 is clear.
                if (!hasExtraFlag(8) && frame >= 450) {
                    Game.showHint(5);
                }
                updateAi();
                break;
            }
            case 1: 
            case 17: {
                if (Game.isKeyPressed(10) || Game.isKeyPressed(12)) {
                    bitmapData[0] = 1;
                }
                if (state != 17) {
                    updateAi();
                }
                if (animation.sequenceIndex == 60) {
                    links[allyIndex].setPos(posX, posY);
                    links[allyIndex].setActive(hasFlag(1));
                    tryFindPath(0);
                    // Equal bounds[0] and bounds[2] mean a zero-width box, so nothing is hit this
                    // frame.
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        // Damage scales with difficulty through integer division. For example,
                        // cooldowns[1] = 20 and difficulty = 3 give 20 + 60 / 10 = 26.
                        this.broadcastToNearby(2019, cooldowns[1] + cooldowns[1] * difficulty / 10);
                    }
                    if (animation.isDone()) {
                        playAnim(4);
                    }
                }
                // State 17 always runs the arrival checks below. State 1 runs them only when the
                // guard link exists, the player has extra flag 2, and that link's kind is 10, 28
                // or 46.
                if (state != 17 && (player.links[guardSlot] == null || !player.hasExtraFlag(2) || player.links[guardSlot].kind != 10 && player.links[guardSlot].kind != 28 && player.links[guardSlot].kind != 46)) break;
                // Arrival uses a 15-unit window on each axis. On an axis with motion, having
                // reached or passed the target counts. On an axis with zero velocity, being within
                // 15 counts.
                if (velX < 0 && posX <= targetX && posX >= targetX - 15) {
                    if (velY < 0 && posY <= targetY) {
                        this.retargetOrIdle();
                    } else if (velY > 0 && posY >= targetY) {
                        this.retargetOrIdle();
                    } else if (velY == 0 && Math.abs(posY - targetY) <= 15) {
                        this.retargetOrIdle();
                    }
                    break;
                }
                if (velX > 0 && posX >= targetX && posX <= targetX + 15) {
                    if (velY < 0 && posY <= targetY) {
                        this.retargetOrIdle();
                    } else if (velY > 0 && posY >= targetY) {
                        this.retargetOrIdle();
                    } else if (velY == 0 && Math.abs(posY - targetY) <= 15) {
                        this.retargetOrIdle();
                    }
                    break;
                }
                if (velX == 0 && Math.abs(posX - targetX) <= 15) {
                    if (velY < 0 && posY <= targetY) {
                        this.retargetOrIdle();
                    } else if (velY > 0 && posY >= targetY) {
                        this.retargetOrIdle();
                    }
                    break;
                }
                // Only state 1 without extra flag 32 refreshes its target when no arrival was
                // detected.
                if (state != 1 || hasExtraFlag(32)) break;
                updateTarget();
                break;
            }
            case 2: {
                if (hasTarget) {
                    // comboCount caps at 3 because byteBuffer1 is read only at indices 0 to 2 for
                    // the three combo steps.
                    if (comboCount < 3) {
                        byteBuffer1[comboCount++] = 1;
                    }
                } else if (paused && Game.isFireHeld(64) && Game.isDirHeld(8) && comboCount < 3) {
                    byteBuffer1[comboCount++] = 2;
                }
                if (animation.sequenceIndex == 0 || animation.sequenceIndex == 1) {
                    if (this.hasFlag(1)) {
                        // Unary minus applies before the shift, and in two's complement the result
                        // is the same as -(costTable[17] << 8). A table value of 3 gives -768.
                        velX = -costTable[17] << 8;
                    } else {
                        velX = costTable[17] << 8;
                    }
                }
                // Restores the normal scale partway through sequence 63, after it was halved to
                // 128 when the chain started.
                if (animation.sequenceIndex == 63 && hasExtraFlag(262144) && animation.itemIndex > 3) {
                    baseScale = 256;
                }
                // Sequence 63 may advance early once itemIndex passes 7, without waiting for
                // isDone.
                if (animation.isDone() || animation.sequenceIndex == 63 && animation.itemIndex > 7) {
                    Unit spawned;
                    if (animation.sequenceIndex == 0) {
                        if (byteBuffer1[0] == 1 || hasExtraFlag(262144)) {
                            animation.play(1, 1);
                            spawned = this.spawnChild(1, posX, posY, 210, Game.spriteIds[10]);
                            spawned.setActive(hasFlag(1));
                            spawned.links[0] = this;
                        } else {
                            // With debugDraw set, the follow-up needs canFollowUp only while
                            // Game.pauseState is 0.
                            if (debugDraw && (Game.pauseState == 0 && canFollowUp() || Game.pauseState != 0)) {
                                animation.play(2, 1);
                            }
                        }
                    } else if (animation.sequenceIndex == 1) {
                        if (hasExtraFlag(262144)) {
                            baseScale = 128;
                            player.stats[15] = 230;
                            // Clears all 10 marker pairs before the sequence 63 finisher starts.
                            for (int idx = 0; idx < markers.length; idx++) {
                                markers[idx][0] = 0;
                                markers[idx][1] = 0;
                            }
                            Game.randomRange(0, 10);
                            animation.play(63, 1);
                        } else if (soundEnabled && System.currentTimeMillis() - lastActionMillis > 100L && Game.isFireHeld(64)) {
                            animation.play(63, 1);
                            this.addExtraFlags(1024);
                        } else if (byteBuffer1[1] == 1) {
                            this.clearExtraFlags(32768);
                            // stats[11] advances by 15 instead of jumping to gameTime. If the gap
                            // was 40, it is still 25 afterwards, so the next check passes again.
                            if (Game.gameTime - stats[11] >= 15) {
                                animation.play(63, 1);
                                this.addExtraFlags(32768);
                                stats[11] += 15;
                            } else {
                                animation.play(62, 1);
                                spawned = this.spawnChild(33, posX, posY, 210, Game.spriteIds[10]);
                                spawned.setActive(hasFlag(1));
                                spawned.links[0] = this;
                            }
                        } else if (byteBuffer1[1] == 2 && Game.isFireHeld(64)) {
                            animation.play(63, 1);
                        }
                    } else if (animation.sequenceIndex == 63) {
                        if (hasExtraFlag(262144)) {
                            this.clearExtraFlags(262144);
                            this.addExtraFlags(1048576);
                            // Values below 5 spawn the type 30 child. Any other value moves to
                            // state 7 instead.
                            if (Game.randomRange(0, 10) < 5) {
                                animation.play(65, 1);
                                spawned = this.spawnChild(30, posX, posY, 210, Game.spriteIds[10]);
                                spawned.setActive(hasFlag(1));
                                setShake(5, 5, false);
                            } else {
                                moveToX(7);
                                this.setShake(5, 5, false);
                            }
                        } else if (hasExtraFlag(32768)) {
                            moveToX(7);
                            setShake(5, 5, false);
                        } else if (byteBuffer1[2] == 1) {
                            Game.resetCombo();
                            animation.play(65, 1);
                            spawned = this.spawnChild(30, posX, posY, 210, Game.spriteIds[10]);
                            spawned.setActive(hasFlag(1));
                            setShake(5, 5, false);
                        } else if (byteBuffer1[2] == 2 && Game.isFireHeld(64)) {
                            Game.resetCombo();
                            moveToX(7);
                            this.setShake(5, 5, false);
                        }
                    } else if (animation.sequenceIndex == 15) {
                        if (hasExtraFlag(512) && Game.isFireHeld(64)) {
                            animation.play(2, 1);
                            spawned = this.spawnChild(2, posX, posY, 211, Game.spriteIds[10]);
                            spawned.setActive(hasFlag(1));
                            spawned.links[0] = this;
                        }
                    } else {
                        moveToX(0);
                    }
                    // Every chain step, whichever branch ran, ends with motion reset and extra
                    // flag 512 cleared.
                    resetMotion();
                    clearExtraFlags(512);
                }
                if (animation.sequenceIndex == 2) {
                    tryFindPath(1);
                    if (bounds[0] != bounds[2]) {
                        this.setShake(bounds[2] - bounds[0], bounds[3] - bounds[1], false);
                    }
                } else if (animation.sequenceIndex == 62) {
                    tryFindPath(1);
                    if (bounds[0] != bounds[2]) {
                        this.setShake(5, 5, false);
                    }
                }
                tryFindPath(0);
                if (bounds[0] != bounds[2]) {
                    this.setRotatedBounds(bounds);
                    for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
                        // A unit takes the hit when isHit covers it, or when it is a tower inside
                        // the forward reach and strictly between the bottom and top offsets. The
                        // forward reach is 7/5 of getRight in the facing direction, so getRight 50
                        // reaches 70. For that second path the unit must also pass canAttack, or
                        // sequence 83 must be playing against a unit that cannot dive.
                        if ((!units[idx].canAttack() && (animation.sequenceIndex != 83 || units[idx].canDive())) || (!units[idx].isTower() || !(this.hasFlag(1) && units[idx].posX > posX - getRight() * 7 / 5 && units[idx].posX < posX - getLeft() || !this.hasFlag(1) && units[idx].posX > posX + getLeft() && units[idx].posX < posX + getRight() * 7 / 5) || units[idx].posY <= posY + getBottom() || units[idx].posY >= posY + getTop()) && !isHit(units[idx].posX, units[idx].posY)) continue;
                        if (animation.sequenceIndex == 0) {
                            units[idx].dispatch(2001, cooldowns[1] + cooldowns[1] * difficulty / 10, 0, 0, this);
                            // A hit from sequence 0 or 1 clears extra flag 32 on the bossSlot link
                            // and gives the player extra flag 262144, but only if that link can
                            // reach its own links[0].
                            if (player.links[bossSlot] != null && player.links[bossSlot].canReachTargetStrict(player.links[bossSlot].links[0])) {
                                player.links[bossSlot].clearExtraFlags(32);
                                player.addExtraFlags(262144);
                            }
                        } else if (animation.sequenceIndex == 1) {
                            units[idx].dispatch(2002, cooldowns[2] + cooldowns[2] * difficulty / 10, 0, 0, this);
                            if (player.links[bossSlot] != null && player.links[bossSlot].canReachTargetStrict(player.links[bossSlot].links[0])) {
                                player.links[bossSlot].clearExtraFlags(32);
                                player.addExtraFlags(262144);
                            }
                        } else if (animation.sequenceIndex == 83) {
                            units[idx].dispatch(2004, cooldowns[5] + cooldowns[5] * difficulty / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 73) {
                            units[idx].dispatch(2022, cooldowns[8] + cooldowns[8] * difficulty / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 2) {
                            units[idx].dispatch(2003, cooldowns[10] + cooldowns[10] * difficulty / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 63) {
                            units[idx].dispatch(2025, cooldowns[4] + cooldowns[4] * difficulty / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 62) {
                            // Landing this hit turns pending flag 262144 into 1048576.
                            if (this.hasExtraFlag(262144)) {
                                this.clearExtraFlags(262144);
                                this.addExtraFlags(1048576);
                            }
                            units[idx].dispatch(2003, cooldowns[3] + cooldowns[3] * difficulty / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 15) {
                            units[idx].dispatch(2003, cooldowns[7] + cooldowns[7] * difficulty / 10, 0, 0, this);
                        } else {
                            if (this.hasExtraFlag(262144)) {
                                this.clearExtraFlags(262144);
                                this.addExtraFlags(1048576);
                            }
                            units[idx].dispatch(2001, cooldowns[1] + cooldowns[1] * difficulty / 10, 0, 0, this);
                        }
                        // Holds only the last unit hit this frame, because each hit overwrites the
                        // slot.
                        links[slotIndex] = units[idx];
                        // Knockback applies only to sequences 0 and 1, and it is reapplied for
                        // each unit hit.
                        if (animation.sequenceIndex != 0 && animation.sequenceIndex != 1) continue;
                        if (this.hasFlag(1)) {
                            velX = -costTable[18] << 8;
                            continue;
                        }
                        velX = costTable[18] << 8;
                    }
                    for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                        if (!enemies[idx].isWalkable() || !isInRange(enemies[idx])) continue;
                        if (animation.sequenceIndex == 0) {
                            enemies[idx].dispatch(2001, cooldowns[1] + cooldowns[1] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 1) {
                            enemies[idx].dispatch(2002, cooldowns[2] + cooldowns[2] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 2) {
                            enemies[idx].dispatch(2022, cooldowns[10] + cooldowns[10] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        enemies[idx].dispatch(2004, cooldowns[5] + cooldowns[5] * difficulty / 10, 0, 0, this);
                    }
                    for (int idx = 0; idx < allUnits.length && allUnits[idx] != null; idx++) {
                        // Kind 42 is included here but not in broadcastToNearby.
                        if ((allUnits[idx].kind != 21 && allUnits[idx].kind != 23 && allUnits[idx].kind != 34 && allUnits[idx].kind != 39 && allUnits[idx].kind != 42) || !isHit(allUnits[idx].posX, allUnits[idx].posY)) continue;
                        if (animation.sequenceIndex == 0) {
                            allUnits[idx].dispatch(2001, cooldowns[1] + cooldowns[1] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 1) {
                            allUnits[idx].dispatch(2002, cooldowns[2] + cooldowns[2] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 2) {
                            allUnits[idx].dispatch(2022, cooldowns[10] + cooldowns[10] * difficulty / 10, 0, 0, this);
                            continue;
                        }
                        allUnits[idx].dispatch(2004, cooldowns[5] + cooldowns[5] * difficulty / 10, 0, 0, this);
                    }
                }
                // The projectile and sound 9 fire while sequence 2 shows item 4 or item 5.
                if (animation.sequenceIndex != 2 || animation.itemIndex != 5 && animation.itemIndex != 4) break;
                Game.playSound(9);
                Unit spawned = this.spawnChild(2, posX, posY, 211, Game.spriteIds[10]);
                spawned.setActive(hasFlag(1));
                spawned.links[0] = this;
                break;
            }
            case 3: {
                tryFindPath(0);
                if (bounds[0] == bounds[2]) break;
                this.setRotatedBounds(bounds);
                this.broadcastToNearby(2022, cooldowns[8] + cooldowns[8] * difficulty / 10);
                break;
            }
            case 7: {
                Unit spawned;
                // The burst spawns only while stats[7] is 0, then stats[7] is bumped, so it fires
                // once per entry.
                if (stats[7] == 0) {
                    tryFindPath(0);
                    currentDir = 0;
                    if (bounds[0] != bounds[2]) {
                        this.setRotatedBounds(bounds);
                        int slot;
                        this.broadcastToNearby(2027, cooldowns[11] + cooldowns[11] * difficulty / 10);
                        if (this.hasExtraFlag(262144)) {
                            this.clearExtraFlags(262144);
                            this.addExtraFlags(1048576);
                        }
                        // A negative result means no free slot, and slot 0 is reused.
                        if ((slot = pickFreeSlot()) < 0) {
                            slot = 0;
                        }
                        // Spawn at the chosen slot's offset and remember that spot relative to the view
                        spawned = this.spawnChild(10, posX + angleTable[slot << 1], posY + angleTable[(slot << 1) + 1], angle, Game.spriteIds[10]);
                        // Stored relative to viewX and viewY so the marker stays attached to the
                        // view rather than to the world.
                        markers[0][0] = posX + angleTable[slot << 1] - viewX;
                        markers[0][1] = posY + angleTable[(slot << 1) + 1] - viewY;
                        spawned.links[0] = null;
                        stats[7]++;
                    }
                }
                // Stays in state 7 until frame exceeds 10 or stats[7] is exactly 5.
                if (stats[7] != 5 && frame <= 10) break;
                playAnimWith(77, 0);
                break;
            }
            case 8: {
                if (frame == 2) {
                    player.links[guardSlot].moveToX(1);
                }
                if (!animation.isDone()) break;
                moveToX(0);
                break;
            }
            case 10: {
                if (animation.sequenceIndex == 30) {
                    tryFindPath(0);
                    if (animation.isDone()) {
                        playAnim(32);
                        // The ally appears 70 units right of and 84 units above this unit.
                        links[allyIndex] = allocActor(-8, posX + 70, posY - 84, 13, 0, Game.spriteIds[10]);
                        links[allyIndex].moveToX(1);
                        links[allyIndex].setPriority(40);
                        links[allyIndex].setActive(this.hasFlag(1));
                        links[allyIndex].setBounds(0, 4, 150, 124);
                        pendingSlot = -1;
                    }
                }
                // The ally exists only after sequence 30 has finished, so earlier frames skip it.
                if (links[allyIndex] == null) break;
                links[allyIndex].markStopped();
                break;
            }
            case 14: {
                if (frame == 2 && player.links[guardSlot] != null) {
                    player.links[guardSlot].moveToX(1);
                }
                if (!animation.isDone()) break;
                this.moveToX(0);
                if (player.links[guardSlot] != null) {
                    player.links[guardSlot].moveToX(2);
                }
                // Restart runs after the guard link has been moved to state 2, and only when the
                // animation is done.
                Game.restartGame();
                break;
            }
            case 15: {
                if (animation.sequenceIndex == 70) {
                    // Both links are written in this state, so allyIndex and menuSlot must already
                    // be filled.
                    links[allyIndex].markStopped();
                    links[menuSlot].markStopped();
                }
                if (animation.sequenceIndex == 71) {
                    links[allyIndex].markStopped();
                    tryFindPath(0);
                    if (bounds[0] != bounds[2]) {
                        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                        this.broadcastToNearby(2023, cooldowns[7] + cooldowns[7] * difficulty / 10);
                    }
                    if (!animation.isDone()) break;
                    this.moveToX(0);
                    break;
                }
                // With debugDraw set, the sequence moves 68, then 69, then 70. It waits 500 ms
                // since lastActionMillis before creating the two links.
                if (debugDraw) {
                    if (animation.sequenceIndex == 68) {
                        if (animation.isDone()) {
                            playAnim(69);
                        }
                    } else if (animation.sequenceIndex == 69 && System.currentTimeMillis() - lastActionMillis > 500L) {
                        playAnim(70);
                        Unit spawned = allocActor(-3, posX, posY, 3, 0, Game.spriteIds[10]);
                        spawned.angle = angle - 1;
                        links[allyIndex] = spawned;
                        links[menuSlot] = allocActor(-3, posX, posY, 38, 0, Game.spriteIds[10]);
                        links[menuSlot].setActive(this.hasFlag(1));
                        links[menuSlot].angle = 210;
                    }
                    break;
                }
                if (animation.sequenceIndex == 70) {
                    Game.resetCombo();
                    animation.play(71, 1);
                    links[allyIndex].animation.play(4, 1);
                    links[allyIndex].angle = angle + 1;
                    break;
                }
                this.moveToX(0);
                break;
            }
            case 16: {
                if (animation.sequenceIndex == 75 || animation.sequenceIndex == 74 || animation.sequenceIndex == 73) {
                    links[allyIndex].markStopped();
                    links[allyIndex].setPos(posX, posY);
                    links[allyIndex].setActive(this.hasFlag(1));
                    links[menuSlot].markStopped();
                    tryFindPath(0);
                    if (bounds[0] != bounds[2]) {
                        this.setRotatedBounds(bounds);
                        this.broadcastToNearby(2024, cooldowns[9] + cooldowns[9] * difficulty / 10);
                    }
                } else {
                    // Sequence 13 does nothing outside stage 16.
                    if (animation.sequenceIndex == 13 && Game.currentStage != 16) break;
                    if (animation.sequenceIndex == 13) {
                        links[allyIndex].markStopped();
                        links[allyIndex].setPos(posX, posY);
                        links[allyIndex].setActive(this.hasFlag(1));
                    }
                    if (soundEnabled) {
                        if (!debug) {
                            if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
                                aimAngle = this.computeAngle(0, -10);
                            } else if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
                                aimAngle = this.computeAngle(0, 10);
                            } else if (Game.isKeyDown(3) || Game.isKeyDown(10)) {
                                aimAngle = this.computeAngle(-10, 0);
                            } else if (Game.isKeyDown(4) || Game.isKeyDown(12)) {
                                aimAngle = this.computeAngle(10, 0);
                            } else {
                                aimAngle = -1;
                                resetMotion();
                            }
                        }
                        // aimAngle is -1 when no direction is held. Any non-negative value is
                        // turned into a velocity of costTable[8] scaled by 256.
                        if (aimAngle >= 0) {
                            int[] vec = this.computeVector(costTable[8] << 8, aimAngle);
                            velX = vec[0];
                            velY = vec[1];
                            if (velX > 0) {
                                setActive(false);
                                // The positive directions use twice the base speed. With walkSpeed
                                // 4, moving right gives 8 and moving left gives -4. The same
                                // applies to jumpSpeed on the vertical axis.
                                targetX = Game.walkSpeed << 1;
                            } else if (velX < 0) {
                                setActive(true);
                                targetX = -Game.walkSpeed;
                            }
                            if (velY < 0) {
                                targetY = -Game.jumpSpeed;
                            } else if (velY > 0) {
                                targetY = Game.jumpSpeed << 1;
                            }
                        }
                        if (velX == 0 && velY == 0) {
                            playAnim(13);
                            // Idle for more than 1200 ms since lastActionMillis switches the ally
                            // to animation 29.
                            if (System.currentTimeMillis() - lastActionMillis > 1200L) {
                                links[allyIndex].playAnim(29);
                            } else {
                                links[allyIndex].playAnim(6);
                            }
                        } else {
                            velX = 0;
                            velY = 0;
                            playAnim(13);
                        }
                    } else {
                        resetMotion();
                        links[menuSlot] = allocActor(-3, posX, posY, 6, 0, Game.spriteIds[10]);
                        links[menuSlot].setActive(this.hasFlag(1));
                        links[menuSlot].angle = 209;
                        // Charge time picks the tier: above 1200 ms plays 75, above 600 ms plays
                        // 74, otherwise 73. Only 75 uses cooldowns[9], and the other two use
                        // cooldowns[8].
                        if (System.currentTimeMillis() - lastActionMillis > 1200L) {
                            playAnimWith(75, 0);
                            links[allyIndex].playAnim(28);
                            links[menuSlot].playAnim(37);
                        } else if (System.currentTimeMillis() - lastActionMillis > 600L) {
                            playAnimWith(74, 0);
                            links[allyIndex].playAnim(27);
                            links[menuSlot].playAnim(36);
                        } else {
                            playAnimWith(73, 0);
                            links[allyIndex].playAnim(26);
                            links[menuSlot].playAnim(35);
                        }
                        tryFindPath(0);
                        if (bounds[0] == bounds[2]) break;
                        this.setRotatedBounds(bounds);
                        if (animation.sequenceIndex == 75) {
                            this.broadcastToNearby(2024, cooldowns[9] + cooldowns[9] * difficulty / 10);
                        } else {
                            this.broadcastToNearby(2024, cooldowns[8] + cooldowns[8] * difficulty / 10);
                        }
                    }
                }
                break;
            }
            case 18: {
                if (frame <= 15) break;
                moveToX(0);
                break;
            }
            case 21: {
                if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
                    aimAngle = this.computeAngle(0, -10);
                } else if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
                    aimAngle = this.computeAngle(0, 10);
                } else if (Game.isKeyDown(3) || Game.isKeyDown(10)) {
                    aimAngle = this.computeAngle(-10, 0);
                } else if (Game.isKeyDown(4) || Game.isKeyDown(12)) {
                    aimAngle = this.computeAngle(10, 0);
                }
                // Sequence 79 restarts unless sequence 80 is still playing.
                if (animation.sequenceIndex != 80 || animation.isDone()) {
                    playAnim(79);
                }
                // Without a key this frame, aimAngle keeps its earlier value. Only a negative
                // value stops motion.
                if (aimAngle >= 0) {
                    int[] vec = this.computeVector(costTable[8] << 8, aimAngle);
                    velX = vec[0];
                    velY = vec[1];
                    break;
                }
                velY = 0;
                velX = 0;
            }
        }
    }

    /**
     * Leaves the approach state. With the guard link present and player extra flag 2 set, depth is
     * updated and only a kind 10 guard sends this unit to state 8. Without them it goes back to
     * state 0.
     */
    private void retargetOrIdle() {
        if (player.links[guardSlot] != null && player.hasExtraFlag(2)) {
            player.updateDepth(player.links[guardSlot]);
            if (player.links[guardSlot].kind == 10) {
                moveToX(8);
            }
        } else {
            this.moveToX(0);
        }
    }

    /**
     * Per-frame behaviour for the 100-range states, several of which are timed against the
     * player's animation item.
     */
    private void updateByStateExtra() {
        switch (state) {
            case 100: {
                // Steps are keyed to the player's frames. Item 9 moves this unit to 58, and item 3
                // later moves it to 96.
                if (animation.sequenceIndex == 57 && player.animation.itemIndex == 9) {
                    resetMotion();
                    setAnimation(58, 131072, 0);
                }
                if (animation.sequenceIndex != 58 || player.animation.itemIndex != 3) break;
                resetMotion();
                setAnimation(96, 131072, 0);
                break;
            }
            case 101: {
                Game.setStatus(1, false);
                if (!animation.isDone()) break;
                Game.playCue(33);
                break;
            }
            case 102: {
                // Waits until posY minus height is more than 220 below viewY. It then switches to
                // state 101 with frame preset to 29.
                if (posY - height <= viewY + 220) break;
                moveToX(101);
                frame = 29;
                break;
            }
            case 103: {
                Unit spawned;
                links[allyIndex].markStopped();
                this.changeAttack(-1);
                // An existing slot unit without flag 134217728 is reused and placed 200 above this
                // unit. Otherwise a new one is created there.
                if ((spawned = getSlot()) != null && !spawned.hasFlag(134217728)) {
                    this.triggerCell();
                    getSlot().setPos(posX, posY - 200);
                    break;
                }
                createUnit(posX, posY - 200, 6, -1);
                int[] playerStats = player.stats;
                // playerStats aliases player.stats, so both entries become 10.
                player.stats[10] = 10;
                playerStats[9] = 10;
                // Integer.MIN_VALUE sets only the top bit, 0x80000000. getSlot must return the
                // unit created just above.
                getSlot().addExtraFlags(Integer.MIN_VALUE);
            }
        }
    }
}
