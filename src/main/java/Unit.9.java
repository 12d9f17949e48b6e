final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    public int flags2;
    public int state;
    public int frame;
    public int delay;
    public static int frameCounter;
    public static int cameraY2;
    static Unit selected = null;
    private static int counter;
    static int viewX;
    static int viewY;
    static int tick;
    private static int baseScale = 256;
    static Unit player;
    private static int[] rect = new int[4];
    private static Unit[] allUnits = new Unit[250];
    static Unit[] units = new Unit[96];

    private static Unit[] pool2 = new Unit[64];
    private static Unit[][] actorGrid = new Unit[11][];

    private static int[] scratch = new int[4];
    Unit target;

    private Unit nextLink;

    int kind;
    int lifetime;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;

    int cooldown2;
    int[] stats;

    private int[] bounds;
    Unit[] links;

    SoundPlayer animation;

    int[] stats2;

    boolean[] blockedDirs = new boolean[8];

    boolean[] keyStates = new boolean[8];

    static int[] angleTable2;

    private static Unit cachedUnit;

    static boolean clamped;

    private static boolean debug;

    static boolean soundEnabled;

    private static byte[] bitmapData;
    static int[] soundIds;

    static int[] dirTableF;

    public static byte[] spriteData;


    // Runs one tick of the state-driven behaviour of this unit.
    private void updateState() {
        switch (state) {
            default:
                break;
            case 0:
                if (hasExtraFlag(1)) {
                    if (hasExtraFlag(2)) {
                        moveToX(9);
                        return;
                    }
                    break;
                }
                if (hasExtraFlag(8)) {
                    if (isInPlayArea(posX, posY))
                        moveToX(1);
                    break;
                }
                // Entry waits until delay exceeds stats2[7]. stats2[6] selects the entry mode, and
                // values outside 0 to 7 do nothing.
                if (delay > stats2[7])
                    if (stats2[6] == 0) {
                        // 176 is used as the view width throughout this method, so the unit enters
                        // at viewX or at viewX + 176 when flag 1 is set.
                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null)
                            posY = anchor.posY;
                        // The entry point is searched inward from the edge in 15-unit tile steps:
                        // 0, 15, 30, 45, 60, 75 (90 exceeds 88). The first free tile (tileAt == 0)
                        // is taken; if none is free, posX stays on the edge.
                        for (int step = 0; step <= 88; step += 15)
                            if (Game.tileAt(posX + (hasFlag(1) ? -step : step), posY) == 0) {
                                posX += hasFlag(1) ? -step : step;
                                break;
                            }

                        stats[6] = 1;
                        int table[] = getTableB();
                        // The walk-in target is 45 units (three tiles) inward from the entry
                        // point.
                        stats[1] = hasFlag(1) ? posX - 45 : posX + 45;
                        int baseSpeed = table[2];
                        // Velocities are 8.8 fixed point, as the velX >> 8 steps in state 10 show.
                        // For example, table[2] = 3 gives 768, or 3 units per tick.
                        int speed = baseSpeed << 8;
                        velX = posX < stats[1] ? speed : -speed;
                        moveToX(18);
                        return;
                    } else if (stats2[6] == 1) {
                        moveToX(1);
                        return;
                    } else if (stats2[6] == 2) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            posX = hasFlag(1) ? viewX + 176 : viewX;
                            posY = anchor.posY;
                            for (int step = 0; step <= 88; step += 15)
                                if (Game.tileAt(posX + (hasFlag(1) ? -step : step), posY) == 0) {
                                    posX += hasFlag(1) ? -step : step;
                                    break;
                                }

                            stats[6] = 1;
                            moveToX(12);
                            int table[] = getTableB();
                            int baseSpeed = table[2];
                            int speed = baseSpeed << 8;
                            velX = posX < anchor.posX ? speed : -speed;
                            return;
                        }
                        for (int step = 0; step <= 88; step += 15)
                            if (Game.tileAt(posX + (hasFlag(1) ? -step * 15 : step * 15), posY) == 0) {
                                posX += hasFlag(1) ? -step * 15 : step * 15;
                                break;
                            }

                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        moveToX(1);
                        return;
                    } else if (stats2[6] == 3) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            stats[6] = 1;
                            moveTo(262144, 200);
                            posY = viewY;
                            velX = 0;
                            // 10240 is 40 << 8, so the unit drops 40 units per tick from the top
                            // of the view.
                            velY = 10240;
                            stats[2] = anchor.posY;
                        }
                        return;
                    } else if (stats2[6] == 4) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            stats[6] = 1;
                            posX = hasFlag(1) ? viewX + 176 : viewX;
                            posY = anchor.posY;
                            moveToX(12);
                            int table[] = getTableB();
                            int baseSpeed = table[2];
                            int speed = baseSpeed << 8;
                            velX = posX < anchor.posX ? speed : -speed;
                            return;
                        }
                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        moveToX(1);
                        return;
                    } else if (stats2[6] == 5) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            stats[6] = 1;
                            stats[1] = anchor.posX;
                            stats[2] = anchor.posY;
                            moveTo(262144, 202);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        moveToX(1);
                        return;
                    } else if (stats2[6] == 6) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            stats[6] = 1;
                            posX = anchor.posX;
                            posY = anchor.posY;
                            if (lifetime >= 5000) {
                                // After lifetime 5000, the spawn point is moved by (randomInt(0,
                                // 6) - 3) whole tiles of 15 units on each axis.
                                posX = anchor.posX + (Game.randomInt(0, 6) - 3) * 15;
                                posY = anchor.posY + (Game.randomInt(0, 6) - 3) * 15;
                            }
                            moveToX(23);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        moveToX(1);
                        return;
                    } else if (stats2[6] == 7) {
                        Unit anchor;
                        if ((anchor = findById(stats2[8])) != null) {
                            stats[6] = 1;
                            posX = anchor.posX;
                            posY = anchor.posY;
                            moveToX(24);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + 176 : viewX;
                        moveToX(1);
                        return;
                    }
                break;
            case 1: {
                stats[6] = 0;
                int table[] = getTableB();
                // The listed path keys wait until frame reaches table[4], key 11 waits half as
                // long, and key 100 re-rolls a threshold between table[10] / 2 and table[10] every
                // tick. Key 7 with a table longer than 12 ends the tick until frame reaches
                // table[12].
                if (getPathKeyLow() == 5 || getPathKeyLow() == 6 || getPathKeyLow() == 13 || getPathKeyLow() == 15 || getPathKeyLow() == 19 || getPathKeyLow() == 2 || getPathKeyLow() == 22) {
                    if (frame < table[4])
                        return;
                } else if (getPathKeyLow() == 11) {
                    if (frame < table[4] / 2)
                        return;
                } else if (getPathKeyLow() == 100) {
                    if (frame < Game.randomInt(table[10] / 2, table[10]))
                        return;
                } else if (getPathKeyLow() == 7 && table.length > 12 && frame < table[12])
                    break;
                // With player.flags2 at 0x40000 the unit stops hunting. It either returns to its
                // home point stats2[1], stats2[2], or stays on its leader when extra flag 16 is
                // set.
                if (player.flags2 == 0x40000) {
                    if (!canJump()) {
                        // Bit 0 of stats2[4] chooses setActive(true) or setActive(false) once the
                        // unit is home.
                        if (stats2[1] == posX && stats2[2] == posY) {
                            if ((stats2[4] & 1) != 0)
                                setActive(true);
                            else
                                setActive(false);
                            if (kind == 27) {
                                // Kind 27 changes state only while the player is within 176 units
                                // horizontally and 90 vertically. The vertical range is 150 when
                                // the player has extra flag 0x4000.
                                if (Math.abs(posX - player.posX) < 176 && (Math.abs(posY - player.posY) < 90 || player.hasExtraFlag(0x4000) && Math.abs(posY - player.posY) < 150)) {
                                    moveTo(0x20000, 11);
                                    return;
                                }
                                break;
                            }
                            moveTo(0x20000, 11);
                            return;
                        }
                        // Within 40 units the unit snaps onto the point, so it cannot overshoot
                        // back and forth.
                        if (distance(posX - stats2[1], posY - stats2[2]) < 40) {
                            posX = stats2[1];
                            posY = stats2[2];
                            return;
                        }
                        moveToX(10);
                        return;
                    }
                    Unit leader;
                    if ((leader = findById(stats2[8])) != null && hasExtraFlag(16)) {
                        if (leader.posX != posX || leader.posY != posY) {
                            if (distance(posX - leader.posX, posY - leader.posY) < 40) {
                                posX = leader.posX;
                                posY = leader.posY;
                                return;
                            }
                            moveToX(10);
                            return;
                        }
                        return;
                    }
                    break;
                }
                int speed = table[3] << 8;
                // A links[1] that has flag 8 is dropped instead of triggering the state change.
                if (links[1] != null && isHit(links[1].posX, links[1].posY))
                    if (!links[1].hasFlag(8)) {
                        moveTo(0x20000, 5);
                        return;
                    } else {
                        links[1] = null;
                    }
                // Kind 20 switches to state 13 only at a player distance from 75 to 150.
                if (kind == 20 && distance(posX - player.posX, posY - player.posY) >= 75 && distance(posX - player.posX, posY - player.posY) <= 150) {
                    moveToX(13);
                    return;
                }
                // Aim at a free neighbouring tile when the player stands on a blocking one.
                int tileX = player.posX / 15;
                // Tiles are 15 units. Tile types 2, 3, 5 and 6 make the aim move to the first free
                // neighbour, tried right, left, down, then up.
                int tileY = player.posY / 15;
                int aimX;
                int aimY;
                if (Game.tileTypeAt(tileX, tileY) == 2 || Game.tileTypeAt(tileX, tileY) == 3 || Game.tileTypeAt(tileX, tileY) == 5 || Game.tileTypeAt(tileX, tileY) == 6) {
                    if (Game.tileTypeAt(tileX + 1, tileY) == 0) {
                        aimX = player.posX + 15;
                        aimY = player.posY;
                    } else if (Game.tileTypeAt(tileX - 1, tileY) == 0) {
                        aimX = player.posX - 15;
                        aimY = player.posY;
                    } else if (Game.tileTypeAt(tileX, tileY + 1) == 0) {
                        aimX = player.posX;
                        aimY = player.posY + 15;
                    } else if (Game.tileTypeAt(tileX, tileY - 1) == 0) {
                        aimX = player.posX;
                        aimY = player.posY - 15;
                    } else {
                        aimX = player.posX;
                        aimY = player.posY;
                    }
                } else {
                    aimX = player.posX;
                    aimY = player.posY;
                }
                if (!canJump() && hasExtraFlag(32)) {
                    int path[] = buildPath(posX, posY, aimX, aimY);
                    if (!isPathBlocked(path))
                        if (posX < player.posX)
                            setActive(false);
                        else
                            setActive(true);
                }
                // The argument order is 6, 8, 7, 9, not index order.
                setBounds(table[6], table[8], table[7], table[9]);
                if (links[4] != null) {
                    if (isHit(links[4].posX, links[4].posY)) {
                        if (links[4].posX < posX)
                            setActive(true);
                        else if (links[4].posX > posX)
                            setActive(false);
                        moveTo(0x20000, 5);
                        return;
                    }
                    if (isHit(player.posX, player.posY)) {
                        if (player.posX < posX)
                            setActive(true);
                        else if (player.posX > posX)
                            setActive(false);
                        moveTo(0x20000, 5);
                        return;
                    }
                    moveToX(22);
                    return;
                }
                if ((!canJump() && hasExtraFlag(32) || stats[0] != -1) && canReachTarget()) {
                    if (player.posX < posX)
                        setActive(true);
                    else if (player.posX > posX)
                        setActive(false);
                    moveTo(0x20000, 5);
                    return;
                }
                // A unit standing on a non-free tile steps out toward the nearest free tile. It
                // probes 15, 30, then 45 units away, right, left, down, then up, and launches with
                // direction 5, 4, 7 or 6 to match.
                boolean onFreeTile = Game.tileAt(posX, posY) == 0;
                if ((!onFreeTile) && (player.flags2 != 0x40000)) {
                    if (Game.tileAt(posX + 15, posY) == 0) {
                        launch(speed, 5);
                        return;
                    }
                    if (Game.tileAt(posX - 15, posY) == 0) {
                        launch(speed, 4);
                        return;
                    }
                    if (Game.tileAt(posX, posY + 15) == 0) {
                        launch(speed, 7);
                        return;
                    }
                    if (Game.tileAt(posX, posY - 15) == 0) {
                        launch(speed, 6);
                        return;
                    }
                    if (Game.tileAt(posX + 30, posY) == 0) {
                        launch(speed, 5);
                        return;
                    }
                    if (Game.tileAt(posX - 30, posY) == 0) {
                        launch(speed, 4);
                        return;
                    }
                    if (Game.tileAt(posX, posY + 30) == 0) {
                        launch(speed, 7);
                        return;
                    }
                    if (Game.tileAt(posX, posY - 30) == 0) {
                        launch(speed, 6);
                        return;
                    }
                    if (Game.tileAt(posX + 45, posY) == 0) {
                        launch(speed, 5);
                        return;
                    }
                    if (Game.tileAt(posX - 45, posY) == 0) {
                        launch(speed, 4);
                        return;
                    }
                    if (Game.tileAt(posX, posY + 45) == 0) {
                        launch(speed, 7);
                        return;
                    }
                    if (Game.tileAt(posX, posY - 45) == 0) {
                        launch(speed, 6);
                        return;
                    }
                }
                // 352 is twice the 176 view width.
                if (player.flags2 != 0x40000 && distance(posX - player.posX, posY - player.posY) <= 352) {
                    int path[] = buildPath(posX, posY, aimX, aimY);
                    if (!isPathBlocked(path))
                        if (hasExtraFlag(8)) {
                            Unit leader;
                            if ((leader = findById(stats2[8])) != null && leader.state == 3) {
                                velY = 8960;
                                playAnim(13);
                                // The unit is finished once posY - 56 lies past viewY + 220.
                                if (posY - 56 > viewY + 220)
                                    markFinished();
                            } else if (player.posX < posX)
                                setActive(true);
                            else
                                setActive(false);
                            return;
                        } else {
                            links[0] = player;
                            moveToX(2);
                            return;
                        }
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Each chase attempt lasts at most 20 frames before falling back to state 1.
                if (frame > 20) {
                    moveToX(1);
                    if (player.posX < posX)
                        setActive(true);
                    else
                        setActive(false);
                    return;
                }
                int table[] = getTableB();
                if (stats[0] != -1 && canReachTarget()) {
                    resetMotion();
                    if (player.posX < posX)
                        setActive(true);
                    else if (player.posX > posX)
                        setActive(false);
                    if (kind == 27) {
                        if (distance(player.posX - posX, player.posY - posY) < 37) {
                            moveToX(15);
                            return;
                        } else {
                            moveTo(0x20000, 5);
                            return;
                        }
                    } else {
                        moveTo(0x20000, 5);
                        return;
                    }
                }
                // A pending reposition point is kept in stats[1] and stats[2], with 0 meaning
                // none. A point where either coordinate is exactly 0 is treated as no point at
                // all.
                if (!canJump() && stats[1] != 0 && stats[2] != 0) {
                    if (velX < 0 && posX < stats[1]) {
                        velX = 0;
                        if (Game.tileAt(stats[1], posY) == 0)
                            posX = stats[1];
                    } else if (velX > 0 && posX > stats[1]) {
                        velX = 0;
                        if (Game.tileAt(stats[1], posY) == 0)
                            posX = stats[1];
                    }
                    // Vertical motion also stops early when the next tile in that direction is not
                    // free.
                    if (velY < 0 && (posY < stats[2] || Game.tileAt(posX, posY - 15) != 0)) {
                        velY = 0;
                        if (Game.tileAt(posX, stats[2]) == 0)
                            posY = stats[2];
                    } else if (velY > 0 && (posY > stats[2] || Game.tileAt(posX, posY + 15) != 0)) {
                        velY = 0;
                        if (Game.tileAt(posX, stats[2]) == 0)
                            posY = stats[2];
                    }
                    if (velX > 0)
                        setActive(false);
                    else
                        setActive(true);
                    if (velX == 0 && velY == 0) {
                        posX = stats[1];
                        posY = stats[2];
                        stats[1] = 0;
                        stats[2] = 0;
                        if (stats[0] != -1) {
                            // Releasing a slot sets it back to true, and true marks a slot as
                            // free. This is why the chooser below treats keyStates (or blockedDirs
                            // for units where canJump() is true) as its freeSlots array.
                            links[0].keyStates[stats[0]] = true;
                            stats[0] = -1;
                        }
                    } else if (distance(posX - player.posX, posY - player.posY) <= 15) {
                        stats[1] = 0;
                        stats[2] = 0;
                        if (stats[0] != -1) {
                            links[0].keyStates[stats[0]] = true;
                            stats[0] = -1;
                        }
                    } else {
                        break;
                    }
                }
                Unit chaseTarget;
                // A new slot is searched for when none is held or the held one can no longer be
                // kept. The held slot is released first, into the same array the search will read.
                if (stats[0] == -1 || !canKeepSlot(stats[0], links[0])) {
                    if (stats[0] != -1) {
                        if (canJump())
                            links[0].blockedDirs[stats[0]] = true;
                        else
                            links[0].keyStates[stats[0]] = true;
                        stats[0] = -1;
                    }
                    Unit self = this;
                    Unit found = null;
                    int slot = -1;
                    int tileX = player.posX / 15;
                    int tileY = player.posY / 15;
                    int aimX;
                    int aimY;
                    if (Game.tileTypeAt(tileX, tileY) == 2 || Game.tileTypeAt(tileX, tileY) == 3 || Game.tileTypeAt(tileX, tileY) == 5 || Game.tileTypeAt(tileX, tileY) == 6) {
                        if (Game.tileTypeAt(tileX + 1, tileY) == 0) {
                            aimX = player.posX + 15;
                            aimY = player.posY;
                        } else if (Game.tileTypeAt(tileX - 1, tileY) == 0) {
                            aimX = player.posX - 15;
                            aimY = player.posY;
                        } else if (Game.tileTypeAt(tileX, tileY + 1) == 0) {
                            aimX = player.posX;
                            aimY = player.posY + 15;
                        } else if (Game.tileTypeAt(tileX, tileY - 1) == 0) {
                            aimX = player.posX;
                            aimY = player.posY - 15;
                        } else {
                            aimX = player.posX;
                            aimY = player.posY;
                        }
                    } else {
                        aimX = player.posX;
                        aimY = player.posY;
                    }
                    if (distance(self.posX - player.posX, self.posY - player.posY) <= 352) {
                        int path[] = buildPath(self.posX, self.posY, aimX, aimY);
                        if (!isPathBlocked(path)) {
                            boolean freeSlots[];
                            if (self.canJump())
                                freeSlots = player.blockedDirs;
                            else
                                freeSlots = player.keyStates;
                            boolean slotFound = false;
                            // Near-side slots are tried first: 0 before 1 when this unit is left
                            // of or level with the player, 1 before 0 otherwise. Then comes the
                            // vertical pair on the side this unit is on. For units where canJump()
                            // is true, a slot in that pair is taken only if its counterpart (2
                            // with 4, 3 with 5) is also free.
                            if (self.posX <= player.posX) {
                                if (freeSlots[0] && self.isPathClear(0, player)) {
                                    slotFound = true;
                                    slot = 0;
                                } else if (freeSlots[1] && self.isPathClear(1, player)) {
                                    slotFound = true;
                                    slot = 1;
                                } else if (self.posY <= player.posY) {
                                    if (freeSlots[2] && (freeSlots[4] || !self.canJump()) && self.isPathClear(2, player)) {
                                        slotFound = true;
                                        slot = 2;
                                    } else if (freeSlots[3] && self.isPathClear(3, player)) {
                                        slotFound = true;
                                        slot = 3;
                                    }
                                } else if (freeSlots[4] && (freeSlots[2] || !self.canJump()) && self.isPathClear(4, player)) {
                                    slotFound = true;
                                    slot = 4;
                                } else if (freeSlots[5] && self.isPathClear(5, player)) {
                                    slotFound = true;
                                    slot = 5;
                                }
                            } else if (freeSlots[1] && self.isPathClear(1, player)) {
                                slotFound = true;
                                slot = 1;
                            } else if (freeSlots[0] && self.isPathClear(0, player)) {
                                slotFound = true;
                                slot = 0;
                            } else if (self.posY <= player.posY) {
                                if (freeSlots[3] && (freeSlots[5] || !self.canJump()) && self.isPathClear(3, player)) {
                                    slotFound = true;
                                    slot = 3;
                                } else if (freeSlots[2] && self.isPathClear(2, player)) {
                                    slotFound = true;
                                    slot = 2;
                                }
                            } else if (freeSlots[5] && (freeSlots[3] || !self.canJump()) && self.isPathClear(5, player)) {
                                slotFound = true;
                                slot = 5;
                            } else if (freeSlots[4] && self.isPathClear(4, player)) {
                                slotFound = true;
                                slot = 4;
                            }
                            if (slotFound) {
                                found = player;
                                self.stats[0] = slot;
                            }
                        }
                    }
                    chaseTarget = found;
                } else {
                    chaseTarget = links[0];
                }
                // A null chase target or one with flag 8 cancels the chase. Units where canJump()
                // is false switch state; the rest go back to state 1.
                if ((chaseTarget == null) || (chaseTarget.hasFlag(8))) {
                    links[0] = null;
                    if (!canJump()) {
                        moveTo(0x20000, 5);
                        return;
                    } else {
                        moveToX(1);
                        return;
                    }
                }
                links[0] = chaseTarget;
                if (player.flags2 == 0x40000) {
                    velX = 0;
                    velY = 0;
                    moveToX(1);
                    return;
                }
                int slotIndex = stats[0];
                int baseSpeed = table[3];
                int speed = baseSpeed << 8;
                Unit anchor = chaseTarget;
                int slot = slotIndex;
                Unit self = this;
                // offset points at the shared static scratch array, and dest below is the same
                // array, so the slot position is only valid until the next use of scratch. Writes
                // to dest[0] and dest[1] also overwrite offset.
                int offset[];
                (offset = scratch)[0] = anchor.posX;
                offset[1] = anchor.posY;
                // Even slots sit on one side of the anchor and odd slots on the other. Units where
                // canJump() is true keep getRight() away; the rest keep getLeft() * 3 / 2 away, so
                // getLeft() = 10 puts slot 0 at anchor.posX - 15 and slot 1 at anchor.posX + 15.
                if (self.canJump()) {
                    if (slot % 2 == 0)
                        offset[0] -= self.getRight();
                    else
                        offset[0] += self.getRight();
                } else if (slot % 2 == 0)
                    offset[0] -= self.getLeft() * 3 / 2;
                else
                    offset[0] += self.getLeft() * 3 / 2;
                // Slots 2 and 3 lift the point by getBottom() and slots 4 and 5 by getTop(). Slots
                // 6 and 7 centre on the anchor horizontally and use twice those amounts.
                if (slot == 2 || slot == 3)
                    offset[1] -= self.getBottom();
                else if (slot == 4 || slot == 5)
                    offset[1] -= self.getTop();
                else if (slot == 6) {
                    offset[0] = anchor.posX;
                    offset[1] -= self.getBottom() << 1;
                } else if (slot == 7) {
                    offset[0] = anchor.posX;
                    offset[1] -= self.getTop() << 1;
                }
                int dest[] = offset;
                // With slot -1 the offset above is still computed, and Java's -1 % 2 is -1, so the
                // odd branch ran. The result is discarded here.
                if (slotIndex == -1) {
                    moveToX(7);
                    return;
                }
                // When the slot point falls within table[11] of the left view edge, units where
                // canJump() is true give up (state 7). Other units pick a point two getLeft()
                // widths from the player, 30 units above or below, and move there over the next
                // ticks.
                if (dest[0] < viewX + table[11]) {
                    if (canJump()) {
                        moveToX(7);
                        return;
                    }
                    dest[0] = player.posX + (getLeft() << 1);
                    if (posY < player.posY)
                        dest[1] = player.posY - 30;
                    else
                        dest[1] = player.posY + 30;
                    // A blocked point is mirrored across the player's row. For example,
                    // player.posY = 100 and dest[1] = 70 gives 130.
                    if (Game.tileAt(dest[0], dest[1]) != 0)
                        dest[1] = (player.posY << 1) - dest[1];
                    stats[1] = dest[0];
                    stats[2] = dest[1];
                    // Each axis gets the full speed separately, so a diagonal move covers more
                    // ground per tick than a straight one. break (not return) leaves stats[1] and
                    // stats[2] set for the pending-point branch above on the next tick.
                    if (posX < dest[0])
                        velX = speed;
                    else if (posX > dest[0])
                        velX = -speed;
                    if (posY < dest[1])
                        velY = speed;
                    else if (posY > dest[1])
                        velY = -speed;
                    break;
                }
                if (dest[0] > viewX + 176 - table[11]) {
                    if (canJump()) {
                        moveToX(7);
                        return;
                    }
                    dest[0] = player.posX - (getLeft() << 1);
                    if (posY < player.posY)
                        dest[1] = player.posY - 30;
                    else
                        dest[1] = player.posY + 30;
                    if (Game.tileAt(dest[0], dest[1]) != 0)
                        dest[1] = (player.posY << 1) - dest[1];
                    stats[1] = dest[0];
                    stats[2] = dest[1];
                    if (posX < dest[0])
                        velX = speed;
                    else if (posX > dest[0])
                        velX = -speed;
                    if (posY < dest[1])
                        velY = speed;
                    else if (posY > dest[1])
                        velY = -speed;
                    break;
                }
                int direction = chooseTurnDirection(dest[0], dest[1]);
                Unit other;
                if (direction == 4 || direction == 5)
                    if (hasExtraFlag(4) && distance(posX - dest[0], posY - dest[1]) >= 75 && distance(posX - dest[0], posY - dest[1]) <= 187 || kind == 31 && distance(posX - dest[0], posY - dest[1]) >= 75 && distance(posX - dest[0], posY - dest[1]) <= 187 || kind == 35 && !hasExtraFlag(64) && distance(posX - dest[0], posY - dest[1]) >= 75 && distance(posX - dest[0], posY - dest[1]) <= 187) {
                        boolean noneCharging = true;
                        // The scan stops at the first null entry in units, so units is expected to
                        // be packed from index 0. The loop header also tests this unit's
                        // canJump(), so for a unit where canJump() is false the loop never runs
                        // and noneCharging stays true.
                        for (int idx = 0; idx < units.length && (other = units[idx]) != null && canJump(); idx++)
                            if (other.canTurn() && other.state == 6) {
                                noneCharging = false;
                                break;
                            }

                        if (noneCharging) {
                            // The charge end point lies 30 units (two tiles) past the slot
                            // position in the direction flag 1 selects. State 6 then runs until
                            // posX crosses it.
                            stats[1] = dest[0] + (hasFlag(1) ? -30 : 30);
                            stats[2] = dest[1];
                            moveToX(6);
                            return;
                        }
                    }
                launch(speed, direction);
                // After moving, a unit whose slot is not marked free takes it from the first other
                // unit of the same canJump() class holding the same slot index. Only the first
                // such unit is cleared. Units are told apart by lifetime, so two units with equal
                // lifetime are treated as one.
                if (canJump() && stats[0] != -1 && !links[0].blockedDirs[stats[0]]) {
                    for (int idx = 0; idx < units.length && (other = units[idx]) != null; idx++)
                        if (other.canTurn() && other.lifetime != lifetime && other.canJump() && other.stats[0] == stats[0]) {
                            other.stats[0] = -1;
                            break;
                        }

                }
                if ((!canJump()) && (stats[0] != -1) && (!links[0].keyStates[stats[0]])) {
                    for (int idx = 0; (idx < units.length) && ((other = units[idx]) != null); idx++) {
                        if ((other.canTurn()) && (other.lifetime != lifetime) && (!other.canJump()) && (other.stats[0] == stats[0])) {
                            other.stats[0] = -1;
                            return;
                        }
                    }
                }
                return;
            }
            case 6:
                // The hit box is 74 by 44 units centred on the charge end point. The edge behind
                // the unit is then cut back to the current posX, so the box covers only the space
                // still ahead.
                rect[0] = stats[1] - 37;
                rect[1] = stats[2] - 22;
                rect[2] = stats[1] + 37;
                rect[3] = stats[2] + 22;
                if (hasFlag(1))
                    rect[2] = posX;
                else
                    rect[0] = posX;
                // Both branches set the same scale, so the sequence test here has no effect.
                if (animation.sequenceIndex == 13 || animation.sequenceIndex == 31 || animation.sequenceIndex == 58) {
                    baseScale = 256;
                } else {
                    baseScale = 256;
                }
                if (animation.sequenceIndex == 34) {
                    tryFindPath(0);
                    // A hit counts only when bounds[0] and bounds[2] differ after tryFindPath,
                    // meaning the box has width. An empty box leaves the charge running.
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        broadcastEvent(0x7dc, soundIds[13]);
                        baseScale = 256;
                        return;
                    }
                } else if (animation.isDone()) {
                    baseScale = 256;
                    // This parses as (256 * table[2]) << 2, which is four times the walking speed
                    // table[2] << 8. For example, table[2] = 3 gives 3072, or 12 units per tick in
                    // 8.8 fixed point.
                    int speed = 256 * getTableB()[2] << 2;
                    int velocity[] = computeTarget(speed, stats[1], stats[2]);
                    velX = velocity[0];
                    velY = velocity[1];
                    if (velX < 0)
                        setActive(true);
                    else
                        setActive(false);
                    if (kind == 31) {
                        if (animation.sequenceIndex == 30)
                            playAnim(31);
                    } else if (kind == 35)
                        playAnim(58);
                    else
                        playAnim(13);
                    return;
                } else if (animation.sequenceIndex == 13 || animation.sequenceIndex == 31 || animation.sequenceIndex == 58) {
                    tryFindPath(0);
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        broadcastEvent(0x7dc, soundIds[13]);
                    }
                    // Kind 32 bounces back once it is 60 units past either view edge, and
                    // stats[13] counts the bounces left. When no bounces are left it ends like
                    // other kinds.
                    if (kind == 32 && stats[13] > 0) {
                        if (velX < 0 && posX <= viewX - 60) {
                            setActive(false);
                            velX = -velX;
                            stats[13]--;
                            return;
                        }
                        if (velX > 0 && posX >= viewX + 176 + 60) {
                            setActive(true);
                            velX = -velX;
                            stats[13]--;
                            return;
                        }
                    } else {
                        // Arrival is judged on x alone unless velX is 0, and only then on y.
                        // Sequence 31 ends in state 1 for path key 12, otherwise in state 8 with
                        // the current tick stored.
                        if (velX < 0 && posX <= stats[1]) {
                            baseScale = 256;
                            if (animation.sequenceIndex == 31)
                                if (getPathKeyLow() == 12) {
                                    moveTo(0x10000, 1);
                                    return;
                                } else {
                                    stats[5] = tick;
                                    moveTo(0x10000, 8);
                                    return;
                                }
                            moveToX(1);
                            return;
                        }
                        if (velX > 0 && posX >= stats[1]) {
                            baseScale = 256;
                            if (animation.sequenceIndex == 31)
                                if (getPathKeyLow() == 12) {
                                    moveTo(0x10000, 1);
                                    return;
                                } else {
                                    stats[5] = tick;
                                    moveTo(0x10000, 8);
                                    return;
                                }
                            moveToX(1);
                            return;
                        }
                        if (velX == 0) {
                            if (velY < 0 && posY <= stats[2]) {
                                baseScale = 256;
                                if (animation.sequenceIndex == 31)
                                    if (getPathKeyLow() == 12) {
                                        moveTo(0x10000, 1);
                                        return;
                                    } else {
                                        stats[5] = tick;
                                        moveTo(0x10000, 8);
                                        return;
                                    }
                                moveToX(1);
                                return;
                            }
                            if (velY > 0 && posY >= stats[2]) {
                                baseScale = 256;
                                if (animation.sequenceIndex == 31)
                                    if (getPathKeyLow() == 12) {
                                        moveTo(0x10000, 1);
                                        return;
                                    } else {
                                        stats[5] = tick;
                                        moveTo(0x10000, 8);
                                        return;
                                    }
                                moveToX(1);
                                return;
                            }
                        }
                    }
                }
                break;
            case 7:
                if (velX > 0 && posX >= stats[1]) {
                    moveToX(1);
                    return;
                }
                if (velX < 0 && posX <= stats[1]) {
                    moveToX(1);
                    return;
                }
                if (velX == 0) {
                    moveToX(1);
                    return;
                }
                break;
            case 8:
                if (kind == 31) {
                    if (tick - stats[5] > 90) {
                        stats[5] = 0;
                        moveToX(1);
                        return;
                    }
                    break;
                }
                if (kind == 35) {
                    if (tick - stats[5] > 90) {
                        stats[5] = 0;
                        moveToX(1);
                        return;
                    }
                    break;
                }
                // State 8 lasts until more than 90 ticks have passed since stats[5].
                if (tick - stats[5] > 90) {
                    stats[5] = 0;
                    moveToX(1);
                    return;
                }
                break;
            case 9:
                if (player.state == 10 && posX < viewX - 18)
                    markFinished();
                break;
            case 10: {
                int dest[] = {
                        stats2[1], stats2[2]
                };
                int speed = getTableB()[2] << 8;
                if (canJump()) {
                    Unit leader;
                    // The findById result is used without a null test here.
                    dest[0] = (leader = findById(stats2[8])).posX;
                    dest[1] = leader.posY;
                }
                int velocity[] = computeTarget(speed, dest[0], dest[1]);
                velX = velocity[0];
                velY = velocity[1];
                boolean reachedX = false;
                boolean reachedY = false;
                // velX >> 8 is the whole-unit step for this tick, floored for negative values. An
                // axis snaps to the destination once the next step would reach or pass it. The
                // state ends only when both axes have snapped.
                if (posX <= dest[0]) {
                    setActive(false);
                    if (posX + (velX >> 8) >= dest[0])
                        reachedX = true;
                } else if (posX > dest[0]) {
                    setActive(true);
                    if (posX + (velX >> 8) <= dest[0])
                        reachedX = true;
                }
                if (reachedX) {
                    velX = 0;
                    posX = dest[0];
                }
                if (posY <= dest[1]) {
                    if (posY + (velY >> 8) >= dest[1])
                        reachedY = true;
                } else if (posY > dest[1] && posY + (velY >> 8) <= dest[1])
                    reachedY = true;
                if (reachedY) {
                    velY = 0;
                    posY = dest[1];
                }
                if (reachedX && reachedY) {
                    posX = dest[0];
                    posY = dest[1];
                    moveToX(1);
                }
                break;
            }
            case 12:
                if (velX > 0 && posX >= stats[1] || velX < 0 && posX <= stats[1]) {
                    resetMotion();
                    if (kind == 20) {
                        moveToX(13);
                        return;
                    }
                    if (canJump()) {
                        moveToX(6);
                        return;
                    }
                    moveTo(0x20000, 5);
                    return;
                }
                break;
            case 13:
                if (links[3] == null) {
                    tryFindPath(0);
                } else {
                    int table[] = getTableB();
                    links[3].tryFindPath(0);
                    if (links[3].bounds[0] != links[3].bounds[2]) {
                        links[3].setBounds(links[3].bounds[0], links[3].bounds[1], links[3].bounds[2], links[3].bounds[3]);
                        links[3].broadcastEvent(0x7e1, table[14]);
                    }
                }
                if (animation.isDone()) {
                    moveToX(1);
                    return;
                }
                break;
            case 14:
                if (!isInPlayArea(posX, posY))
                    markFinished();
                break;
            case 15:
                tryFindPath(0);
                // For kind 27, an effect actor is spawned on every tick the hit box is non-empty,
                // facing the way flag 1 sets.
                if (bounds[0] != bounds[2] && kind == 27) {
                    Unit effect;
                    (effect = allocActor(-8, posX, posY, 2, 0, Game.frameData[16])).moveToX(3);
                    effect.animation.play(0, 1);
                    effect.setActive(hasFlag(1));
                    effect.markStopped();
                }
                if (Game.tileAt(posX + (posX > 0 ? 15 : -15), posY) != 0) {
                    resetMotion();
                    return;
                }
                break;
            case 18:
                if (velX > 0 && posX > stats[1] || velX < 0 && posX < stats[1]) {
                    resetMotion();
                    stats[6] = 0;
                    moveToX(1);
                    return;
                }
                break;
            case 19:
                if (frame > 1)
                    resetMotion();
                // Motion stops from frame 2 on, and the scene switches on exactly frame 3.
                if (frame == 3) {
                    Game.setScene(12);
                    return;
                }
                break;
            case 21:
                // The timestamp and flag are set only on the tick where frame equals exactly 10.
                if (frame == 10) {
                    stats[12] = tick;
                    addExtraFlags(2048);
                }
                break;
            case 22: {
                int table[] = getTableB();
                setBounds(table[6], table[8], table[7], table[9]);
                // This is the same hit test as in state 1. A unit stays in state 22, steering
                // toward stats[1], stats[2], until links[4] or the player is hit.
                if (isHit(links[4].posX, links[4].posY)) {
                    if (links[4].posX < posX)
                        setActive(true);
                    else if (links[4].posX > posX)
                        setActive(false);
                    moveTo(0x20000, 5);
                    return;
                }
                if (isHit(player.posX, player.posY)) {
                    if (player.posX < posX)
                        setActive(true);
                    else if (player.posX > posX)
                        setActive(false);
                    moveTo(0x20000, 5);
                    return;
                }
                int velocity[] = computeTarget(table[2] << 8, stats[1], stats[2]);
                velX = velocity[0];
                velY = velocity[1];
                if (velX > 0)
                    setActive(false);
                else if (velX < 0)
                    setActive(true);
                break;
            }
            case 23:
                // The spawned unit holds for 30 frames before entering state 1.
                if (frame > 30) {
                    stats[6] = 0;
                    moveToX(1);
                }
                break;
            case 24:
                // Crossing the target on either axis ends the move.
                if (velX > 0 && posX >= stats[1]) {
                    moveToX(1);
                    return;
                }
                if (velX < 0 && posX <= stats[1]) {
                    moveToX(1);
                    return;
                }
                if (velY > 0 && posY >= stats[2]) {
                    moveToX(1);
                    return;
                }
                if (velY < 0 && posY <= stats[2]) {
                    moveToX(1);
                    return;
                }
                break;
        }
    }

}
