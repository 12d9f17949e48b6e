final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    static Unit[] pool = new Unit[4];
    /**
     * Rows of view-relative x and y; an x of 0 marks a free row.
     */
    private static int[][] markers = new int[10][2];
    public int flags2;
    public int state;
    public int frame;
    public int delay;
    public static int frameCounter;
    public static int tickCounter;
    private static int facing = 0;
    static Unit selected = null;
    static int viewX;
    static int viewY;
    static Unit player;
    static Unit cameraActor;
    private static int[] scratch = new int[4];
    private static Unit[] enemies = new Unit[96];
    static Unit[] units = new Unit[96];
    private static Unit[][] groups = new Unit[11][];
    private static int activeCount = 0;
    private static int[] bounds2 = new int[4];
    /**
     * x, y pairs indexed by slot.
     */
    private static short[] spawnOffsets;
    private static int maxTicks;
    private static int bonusIndex;
    Unit next;
    int kind;
    int lifetime;
    int posX;
    int posY;
    private int angle;
    private int anchorX2;
    int velX;
    int velY;
    int accelX;
    int lastPosX;
    int lastPosY;
    private int anchorY;
    private int fireMode;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    SoundPlayer animation;
    int[] stats2;
    boolean[] blockedDirs = new boolean[8];
    static int[] levelTable;
    public static int guardSlot;
    public static int allyIndex;
    private static boolean autoFire;
    static boolean soundEnabled;
    private static byte[] bitmapData;
    static int difficulty;
    static int[] cooldowns;
    static int[] costTable;
    private static byte stageIndex;
    static int aimAngle;
    static int[] triggerTable;
    static int[] waveTable;
    /**
     * Target y for the steered unit; -1 means none.
     */
    private static int pendingSlot;
    public static final int[] leftTable;
    public static byte[] spriteData;
    private static boolean enabled;
    public static int[][] balanceTable;
    private static int pendingHits;
    public static int[] bottomTable;

    /**
     * Param 0 updates, 1 draws, -4 registers, 6 is accepted with no action; any other value
     * returns -1, and 1 means handled.
     */
    private int dispatchActionTick(int param) {
        switch (param) {
            case -4:
                markBlocked(kind, 10);
                markBlocked(kind, 9);
                addPairEntry(kind, 1, 1);
                break;

            case -2:
            case -1:
                angle = 1001;
                pendingSlot = posY;
                break;

            case 0:
                step();
                switch (state) {
                    case 0:
                        {
                            boolean hit = false;
                            if (isAlive()) {
                                int offset = 0;
                                // While the player plays sequence 83 the test point moves 60 left
                                // if the player has flag 1, otherwise 60 right.
                                if (player.animation.sequenceIndex == 83) {
                                    offset = player.hasFlag(1) ? -60 : 60;
                                }
                                // A player whose flags2 is 262144 is not hit here; after a hit the
                                // break leaves the state switch, so the owner's target is not also
                                // tested that frame.
                                if (isHit(player.posX + offset, player.posY) && player.flags2 != 262144) {
                                    player.dispatch(2010, 50, 0, 0, this);
                                    break;
                                }
                            }
                            if (links[0].links[4] != null && isHit(links[0].links[4].posX, links[0].links[4].posY)) {
                                links[0].links[4].dispatch(2010, 50, 0, 0, this);
                                hit = true;
                            }
                            if (!hit && isInPlayArea(posX, posY)) {
                                markStopped();
                            }
                            break;
                        }

                    case 1:
                        setActive(facing < 0);
                        if (frame <= 15) {
                            if (frame <= 1) {
                                // This runs on every update while frame is 0 or 1.
                                viewX += 90;
                            }
                            if (frame < 15) {
                                // Priority climbs 4 per frame: frame 1 gives 44, frame 14 gives
                                // 96, frame 15 gives 100.
                                setPriority(100 - 4 * (15 - frame));
                            } else {
                                setPriority(100);
                            }
                        }
                        // keep the unit inside its horizontal band of the view
                        if (posX < (facing < 0 ? viewX + 117 : viewX + 22)) {
                            setPosX(facing < 0 ? viewX + 117 : viewX + 22);
                        } else if (posX > (facing < 0 ? viewX + 154 : viewX + 58)) {
                            setPosX(facing < 0 ? viewX + 154 : viewX + 58);
                        }
                        if (game.getTile(posX, posY + 50) != 0) {
                            // Subtraction binds tighter than the shift, so this is (anchorX2 -
                            // anchorY) >> 8, dropping eight fraction bits; 0x1400 - 0x400 is
                            // 0x1000, and 0x1000 >> 8 gives 16.
                            setPosY(anchorX2 - anchorY >> 8);
                        }
                        broadcastToNearby(2001, 1000000);
                        if (game.getPressedKey() != 0) {
                            switch (game.getPressedKey()) {
                                case 1:
                                case 8:
                                    // Keys 1 and 8 lower the target by moveStep + viewY, keys 2
                                    // and 14 raise it by the same amount.
                                    pendingSlot -= game.moveStep + viewY;
                                    break;

                                case 2:
                                case 14:
                                    pendingSlot += game.moveStep + viewY;
                                    break;

                                default:
                                    break;
                            }
                        }
                        // Within 10 of the target the target is dropped; -1 means none, which the
                        // check below tests.
                        if (Math.abs(posY - pendingSlot) <= 10) {
                            pendingSlot = -1;
                        }
                        if (pendingSlot >= 0) {
                            int[] target = computeTarget(costTable[8] << 8, posX, pendingSlot);
                            velX = 0;
                            velY = target[1];
                            // The arithmetic shift halves toward negative infinity, so -5 becomes
                            // -3.
                            velY >>= 1;
                        } else {
                            velX = 0;
                            velY = 0;
                        }
                        // The horizontal speed ends as facing times 256 whichever branch ran;
                        // facing -1 gives -256.
                        velX = facing << 8;
                        break;

                    case 2:
                        {
                            boolean hit = false;
                            if (isAlive() && isHit(player.posX, player.posY)) {
                                // Damage is 0 while the owner has extra flag 8.
                                player.dispatch(2010, links[0].hasExtraFlag(8) ? 0 : bottomTable[14], 0, 0, this);
                                break;
                            }
                            // The list is filled from index 0 and the first null ends the scan;
                            // only the first enemy in range is hit.
                            for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                                if (enemies[idx].isWalkable() && isInRange(enemies[idx])) {
                                    enemies[idx].dispatch(2012, links[0].hasExtraFlag(8) ? 0 : bottomTable[14], 0, 0, this);
                                    hit = true;
                                    break;
                                }
                            }
                            if (!hit && isInPlayArea(posX, posY)) {
                                markStopped();
                            }
                            break;
                        }

                    case 3:
                        // Sequences 0 and 3 skip to the end below, wait for their animation and
                        // then switch to sequence 1; sequence 1 hands over to sequence 2 when
                        // done.
                        if (animation.sequenceIndex != 0 && animation.sequenceIndex != 3) {
                            if (animation.sequenceIndex == 1) {
                                resetMotion();
                                markStopped();
                                if (animation.isDone()) {
                                    angle = player.angle + 15;
                                    animation.play(2, 1);
                                }
                                break;
                            }
                            if (animation.sequenceIndex == 2) {
                                tryFindPath(0);
                                // Equal bounds[0] and bounds[2] mean no hit box this frame, so no
                                // bounds are set and nothing is broadcast.
                                if (bounds[0] != bounds[2]) {
                                    if (player.flags2 == 262144 && !player.hasExtraFlag(16384)) {
                                        // Only bounds[1] and bounds[2] change, each by 15.
                                        bounds[1] = bounds[1] - 15;
                                        bounds[2] = bounds[2] + 15;
                                    }
                                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                                    broadcastEvent(2012, 100);
                                }
                                if (!animation.isDone()) {
                                    markStopped();
                                }
                                // Item 1 plays a sound and shakes; items 2 and 4 each spawn one
                                // shot, the second from 15 to 22 above instead of 7 to 15.
                                if (animation.itemIndex == 1) {
                                    game.playSound(14);
                                    setShake(10, 5, false);
                                } else if (animation.itemIndex == 2) {
                                    Unit shot = spawnChild(2, posX + game.randomRange(-7, 7), posY - game.randomRange(7, 15), player.angle + 15, game.sequences[16]);
                                    shot.fireMode = 0;
                                    shot.links[0] = this;
                                } else if (animation.itemIndex == 4) {
                                    Unit shot = spawnChild(2, posX + game.randomRange(-7, 7), posY - game.randomRange(15, 22), player.angle + 15, game.sequences[16]);
                                    shot.fireMode = 0;
                                    shot.links[0] = this;
                                }
                            }
                            break;
                        }
                        markStopped();
                        if (animation.isDone()) {
                            resetMotion();
                            animation.play(1, 1);
                        }
                        break;

                    case 5:
                        if (animation.sequenceIndex != 13) {
                            // Passing below stats[0] clamps the unit to that height and starts
                            // sequence 13, the only sequence in this state that deals damage.
                            if (posY > stats[0]) {
                                animation.play(13, 1);
                                markStopped();
                                setPosY(stats[0]);
                                resetMotion();
                                break;
                            }
                            if (isInPlayArea(posX, posY)) {
                                markStopped();
                            }
                            break;
                        }
                        if (isAlive() && isHit(player.posX, player.posY)) {
                            player.dispatch(2010, bottomTable[15], 0, 0, this);
                            break;
                        }
                        for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                            if (enemies[idx].isWalkable() && isInRange(enemies[idx])) {
                                enemies[idx].dispatch(2012, bottomTable[15], 0, 0, this);
                                break;
                            }
                        }
                        if (!animation.isDone()) {
                            markStopped();
                        }
                        break;

                    case 8:
                        if (isAlive()) {
                            int offset = 0;
                            if (player.animation.sequenceIndex == 83) {
                                offset = player.hasFlag(1) ? -60 : 60;
                            }
                            if (isHit(player.posX + offset, player.posY)) {
                                player.dispatch(2010, 200, 0, 0, this);
                                break;
                            }
                        }
                        markStopped();
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                render();
                break;

            case 6:
                break;

            default:
                return -1;
        }
        return 1;
    }

    private int dispatchOrder(int param) {
        switch (param) {
            case -4:
                markBlocked(kind, 9);
                markBlocked(kind, 10);
                addPairEntry(kind, 0, 2);
                break;

            case 0:
                if (links[0] != null) {
                    // && binds before ||, giving three alternatives: owner kind 0 outside states
                    // 2, 3, 5 and 6; kind 6 outside 5 and 11; kind 27 outside 5. In any of them
                    // nothing else runs this frame.
                    if (links[0].kind == 0 && links[0].state != 2 && links[0].state != 3 && links[0].state != 5 && links[0].state != 6
                            || links[0].kind == 6 && links[0].state != 5 && links[0].state != 11 || links[0].kind == 27 && links[0].state != 5) {
                        break;
                    }
                    // An owner of kind 31 is followed only while in state 6; in any other state
                    // this unit finishes.
                    if (links[0].kind == 31) {
                        if (links[0].state == 6) {
                            this.posX = links[0].posX;
                            this.posY = links[0].posY;
                        } else {
                            markFinished();
                        }
                    }
                }
                if (animation.sequence == game.sequences[17] && animation.sequenceIndex == 0) {
                    int x = player.posX;
                    int y = player.posY;
                    if (player.flags2 == 262144) {
                        if (player.animation.sequenceIndex == 40) {
                            x = player.posX + (hasFlag(1) ? -7 : 5);
                            y = player.posY + 52;
                        } else {
                            // sin(quarterTurn - aimAngle) is the cosine of aimAngle, so the point
                            // lies 41 units from the player along the aim, scaled back by
                            // trigScale.
                            x = player.posX - 41 * game.sin(aimAngle) / game.trigScale;
                            y = player.posY - 41 * game.sin(game.quarterTurn - aimAngle) / game.trigScale;
                        }
                    }
                    this.posX = x;
                    this.posY = y;
                }
                if (animation.sequence == game.sequences[10]) {
                    tryFindPath(0);
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        if (animation.sequenceIndex == 10) {
                            // Difficulty adds tenths of the base with integer division: base 50 at
                            // difficulty 3 gives 50 + 15 = 65, while base 5 at difficulty 1 adds
                            // nothing.
                            broadcastToNearby(2027, cooldowns[12] + cooldowns[12] * difficulty / 10);
                        } else {
                            broadcastToNearby(2027, cooldowns[11] + cooldowns[11] * difficulty / 10);
                        }
                    }
                    if (animation.sequenceIndex == 10) {
                        int summoned = player.stats[7];
                        // Integer.MIN_VALUE works as a one-shot latch, so this unit summons at
                        // most once, and player.stats[7] caps the total at six.
                        if (animation.itemIndex >= 2 && !hasExtraFlag(Integer.MIN_VALUE) && summoned < 6) {
                            addExtraFlags(Integer.MIN_VALUE);
                            int slot = pickFreeSlot();
                            if (slot >= 0) {
                                // spawnOffsets holds x, y pairs, so slot n reads indices 2n and 2n
                                // + 1; slot 2 uses 4 and 5.
                                spawnChild(10, player.posX + spawnOffsets[slot << 1], player.posY + spawnOffsets[(slot << 1) + 1], player.angle, game.sequences[10]).links[0] = null;
                                player.stats[7]++;
                                // A row whose x is 0 counts as free, and rows are stored relative
                                // to viewX and viewY; only the first free row is filled, and with
                                // all ten in use nothing is recorded.
                                for (int idx = 0; idx < markers.length; idx++) {
                                    if (markers[idx][0] == 0) {
                                        markers[idx][0] = player.posX + spawnOffsets[slot << 1] - viewX;
                                        markers[idx][1] = player.posY + spawnOffsets[(slot << 1) + 1] - viewY;
                                        break;
                                    }
                                }
                            } else {
                                player.stats[7] = 5;
                            }
                        }
                    }
                }
                if (animation.sequenceIndex == 30) {
                    tryFindPath(1);
                    if (bounds[0] != bounds[2]) {
                        markers[0][0] = this.posX + bounds[0] + 24;
                        markers[0][1] = this.posY;
                    }
                }
                if (animation.sequence == game.sequences[20] && animation.sequenceIndex == 4) {
                    if (frame <= 20) {
                        markStopped();
                    }
                    // The owner gets 2015 exactly once, on frame 10, while the unit stays stopped
                    // through frame 20.
                    if (frame == 10) {
                        links[0].dispatch(2015, this.posX, this.posY, 0, this);
                    }
                    break;
                }
                if (animation.sequence == game.sequences[20] && animation.sequenceIndex == 6) {
                    if (isHit(player.posX, player.posY)) {
                        links[1].clearFlags(8);
                        break;
                    }
                    markStopped();
                    if (animation.isDone()) {
                        playAnim(6);
                    }
                    break;
                }
                // While paused the unit is not stopped even if its animation is still running.
                if (!animation.isDone() && !game.isPaused()) {
                    markStopped();
                }
                break;

            case 1:
                {
                    if (animation.sequence == game.sequences[20] && animation.sequenceIndex == 4) {
                        render();
                        break;
                    }
                    // The Sequence comes from game.sequences and other units draw with it too, so
                    // its colour index is put back after drawing with this unit's fireMode.
                    Sequence sequence = animation.sequence;
                    int previousColor = sequence.getCurrentColorIndex();
                    sequence.setColorIndex(fireMode);
                    render();
                    sequence.setColorIndex(previousColor);
                    break;
                }

            default:
                return -1;
        }
        return 1;
    }

    private int dispatchEvent(int param) {
        switch (param) {
            case -2:
            case -1:
                break;

            case 0:
                if (isBoundsHit(player.posX, player.posY, bounds)) {
                    // stats2[6] equal to 5 marks a lasting checkpoint that claims
                    // player.links[guardSlot] and saves only when autoFire is set; any other value
                    // saves once and finishes.
                    if (stats2[6] == 5) {
                        if (autoFire) {
                            saveGameState();
                        }
                        player.links[guardSlot] = this;
                        break;
                    }
                    saveGameState();
                    markFinished();
                    break;
                }
                // The slot is cleared only while it still points at this unit, so leaving one
                // checkpoint does not release a slot another one holds.
                if (player.links[guardSlot] == this) {
                    player.links[guardSlot] = null;
                }
                break;

            case 1:
                // A leftTable entry of -1 means nothing is drawn.
                if (leftTable[stats2[7]] != -1) {
                    render();
                }
                break;

            case 6:
                // stats2[8] to stats2[11] are x, y, width and height, turned into left, top,
                // right, bottom; x 10, y 20, width 30, height 40 gives 10, 20, 40, 60.
                bounds[0] = stats2[8];
                bounds[1] = stats2[9];
                bounds[2] = stats2[8] + stats2[10];
                bounds[3] = stats2[9] + stats2[11];
                break;

            default:
                return -1;
        }
        return 1;
    }

    // Shows the save marker and writes the player's and all live units' state into the save buffers.
    private void saveGameState() {
        game.playSound(24);
        Unit marker = createActor(-4, 0, 0);
        marker.flags2 = 1;
        marker.state = 15;
        marker.angle = 1000;
        // Each value is cut to 16 bits, so a coordinate of 40000 would be stored as -25536.
        game.writeShort(spriteData, 0, (short) lifetime);
        game.writeShort(spriteData, 2, (short) player.posX);
        game.writeShort(spriteData, 4, (short) player.posY);
        game.writeShort(spriteData, 6, (short) player.angle);
        game.writeShort(spriteData, 10, (short) (player.hasFlag(1) ? 1 : 0));
        Unit obj = pool[1];
        // prepareSave runs before any write into game.saveData.
        game.prepareSave();
        // Fixed offsets: an int at 0 to 3, bytes at 4 and 7, then ints from 11 through 30; bytes
        // 5, 6 and 8 to 10 are not written here, and a stage or area above 127 is stored as a
        // negative byte.
        game.writeInt(game.saveData, 0, game.totalScore);
        game.writeByte(game.saveData, 4, (byte) game.currentStage);
        game.writeByte(game.saveData, 7, (byte) game.currentArea);
        game.writeInt(game.saveData, 11, game.killCount);
        game.writeInt(game.saveData, 15, game.shotCount);
        game.writeInt(game.saveData, 19, game.hitCount);
        game.writeInt(game.saveData, 23, game.coinCount);
        game.writeInt(game.saveData, 27, game.playTime);
        // The walk starts at pool[1] and follows next; only units with positive lifetime and
        // without flag 1024 are saved.
        for (; obj != null; obj = obj.next) {
            if (obj.lifetime > 0 && !obj.hasFlag(1024)) {
                game.saveUnit(obj);
            }
        }
    }

    private int dispatchPhase(int param) {
        switch (param) {
            case -4:
                markBlocked(kind, 10);
                addPairEntry(kind, 4, 1);
                break;

            case 0:
                switch (flags2) {
                    case 1:
                        if (this.frame <= 15) {
                            setPos(viewX + 88, viewY + 110);
                            break;
                        }
                        return 1;

                    case 2:
                        game.cutsceneActive = true;
                        if (this.frame <= 30) {
                            if (this.frame < 7) {
                                // Frame 0 gives 700, frame 6 gives 100.
                                setPriority((7 - this.frame) * 100);
                            } else {
                                setPriority(100);
                            }
                            markStopped();
                        } else if (links[0] != null && hasExtraFlag(1)) {
                            links[0].addFlags(8);
                            saveGameState();
                        }
                        // Without extra flag 1, exit is requested once frame passes 30.
                        if (!hasExtraFlag(1) && this.frame > 30) {
                            game.exitRequested = true;
                        }
                        return 1;

                    case 3:
                        game.cutsceneActive = false;
                        if (this.frame > 30) {
                            game.changeState(33);
                            return 1;
                        }
                        break;

                    case 4:
                        {
                            // three phase lengths packed into the state bytes
                            int first = state >> 16 & 0xff;
                            int second = state >> 8 & 0xff;
                            int third = state & 0xff;
                            // The unit is held for the sum of the three fields; state 0x0A1405
                            // gives 10 + 20 + 5, so it is stopped while frame is below 35 and
                            // released from then on.
                            if (this.frame < first + second + third) {
                                break;
                            }
                            return 1;
                        }

                    // State 0 holds the unit at the view until maxTicks, 1 crosses right then back
                    // left, 2 plays the hit feedback, and -1 does nothing more.
                    case 8:
                        step();
                        if (state == 0) {
                            markStopped();
                            setPosX(viewX + 10);
                            setPosY(viewY + 110);
                            if (this.frame == 1) {
                                player.addExtraFlags(2048);
                                player.dispatch(1018, 1, 0, 0, this);
                                // Units are packed from index 0, so the first null ends the scan.
                                for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
                                    if (units[idx].canAttack() && units[idx] != this && isInPlayArea(units[idx].posX, units[idx].posY)) {
                                        units[idx].dispatch(2028, balanceTable[0][4], 0, 0, this);
                                    }
                                }
                            }
                            if (this.frame > maxTicks) {
                                state = 1;
                                this.frame = 0;
                                // 15360 is 60 << 8.
                                velX = 15360;
                                enabled = false;
                            }
                            return 1;
                        }
                        if (state == 1) {
                            markStopped();
                            // The shift applies to the whole sum, so the turn point is (viewX +
                            // 176) << 1; with viewX 100 that is 552, not viewX plus 352.
                            if (posX > viewX + 176 << 1) {
                                velX = -15360;
                                setPosY(viewY + 220 + bonusIndex);
                                enabled = true;
                                return 1;
                            }
                            if (posX < viewX) {
                                for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
                                    if (units[idx].canAttack() && units[idx] != this && isInPlayArea(units[idx].posX, units[idx].posY)) {
                                        pendingHits++;
                                        units[idx].dispatch(2008, 0, 0, 0, this);
                                    }
                                }
                                // At least one sound is queued even when no unit was hit.
                                pendingHits = pendingHits == 0 ? 1 : pendingHits;
                                state = 2;
                                this.frame = 0;
                            }
                            return 1;
                        }
                        if (state == 2) {
                            if (!game.isPaused()) {
                                markStopped();
                            }
                            // One sound on every odd frame until the count is used up.
                            if (pendingHits != 0 && (this.frame & 1) == 1) {
                                game.playSound(20);
                                pendingHits--;
                            }
                            if (this.frame % 6 == 1) {
                                player.addExtraFlags(65536);
                            }
                            // State 2 lasts four times the frame count that sequences[3] reports
                            // for argument 3.
                            if (this.frame > 4 * game.sequences[3].getFrameCount(3)) {
                                state = -1;
                                player.clearExtraFlags(2048);
                                player.dispatch(1018, 0, 0, 0, this);
                                for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
                                    if (units[idx].getAttack() != 0 && isInPlayArea(units[idx].posX, units[idx].posY)) {
                                        units[idx].dispatch(2029, balanceTable[0][4], 0, 0, this);
                                    }
                                }
                                return 1;
                            }
                        }
                        return 1;

                    case 9:
                        if (hasExtraFlag(32) && delay >= 2000) {
                            return 1;
                        }
                        break;

                    default:
                        return 1;
                }
                // Inner cases that break reach this markStopped call, while cases that return 1
                // skip it, so choosing break or return decides whether the unit is stopped this
                // frame.
                markStopped();
                return 1;

            case 1:
                switch (flags2) {
                    case 1:
                        // The message blinks, drawn on four frames out of every five.
                        if (this.frame % 5 < 4) {
                            game.sequences[13].drawFrame(game.graphics, 8, 88, 55, 0);
                            game.font.drawString(game.graphics, game.getText(201), 88, 55, 3);
                        }
                        return 1;

                    case 4:
                        {
                            int first = state >> 16 & 0xff;
                            int second = state >> 8 & 0xff;
                            int third = state & 0xff;
                            if (this.frame > first && this.frame > second + first && this.frame > third + second + first) {
                                return 1;
                            }
                            return 1;
                        }

                    case 8:
                        if (state == 0) {
                            game.sequences[12].drawAnimFrame(game.graphics, 0, this.frame % game.sequences[12].getFrameCount(0), posX - viewX, posY - viewY, 0);
                            return 1;
                        }
                        if (state == 1) {
                            int flip = 0;
                            // The return pass is drawn flipped.
                            if (enabled) {
                                flip = 1;
                            }
                            game.sequences[12].drawAnimFrame(game.graphics, 0, this.frame % game.sequences[12].getFrameCount(0), posX - viewX, posY - viewY, flip);
                            return 1;
                        }
                        if (state == 2) {
                            return 1;
                        }
                        return 1;

                    case 9:
                        // Extra flag 128 selects animation 0, otherwise 1.
                        game.sequences[25].drawAnimFrame(game.graphics, hasExtraFlag(128) ? 0 : 1, this.frame % game.sequences[25].getFrameCount(hasExtraFlag(128) ? 0 : 1), posX - viewX, posY - viewY, 0);
                        return 1;

                    default:
                        return 1;
                }

            default:
                break;
        }
        return -1;
    }

    private boolean isTower() {
        if (kind == 15) {
            return true;
        }
        return false;
    }

    private boolean isRetreating() {
        if (state == 10) {
            return true;
        }
        return false;
    }
}
