/**
 * 单位类. 用于表示游戏中的单位.
 */
final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    static Unit[] unitSlots = new Unit[4];
    public int flags3;
    public int state;
    public int lastCombinedState;
    public int frame;
    public int delay;
    private static int[] cellFlags = new int[150];
    private static int counter;
    public static int frameCounter;
    public static int cameraY2;
    private static int facing = 0;
    private static int[] cameraState = new int[5];
    static Unit activeUnit = null;
    private static int focusStartTick = -1;
    private static int focusDuration;
    private static int storedX;
    private static int storedY;
    private static boolean paused2;
    static int viewX;
    static int viewY;
    static int tick;
    private static int baseScale = 256;
    static Unit player;
    static Unit focusUnit;
    private static int[] boundsA = new int[4];
    private static int[] bounds2 = new int[4];
    private static int[] boundsC = new int[4];
    private static Unit[] pool2 = new Unit[64];
    private static Unit[][] unitGroups = new Unit[11][];
    private static int[] scratch = new int[4];
    private static short[] angleTable;
    private static int spawnOffset;
    Unit target;
    private Unit owner;
    int kind;
    int lifetime;
    int posX;
    int posY;
    private int angle;
    private int anchorX;
    private int anchorX2;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int lastPosX;
    int cooldown2;
    private int deltaX;
    private int anchorY;
    int checksum = -86065491;
    int facing2;
    int extraFlags;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    SpriteState animation;
    int[] stats2;
    boolean[] blockedDirs = new boolean[8];
    boolean[] keyStates = new boolean[8];
    private static int[] offsetTable;
    private static short[] shortBuffer;
    private static short[] shortBuffer2;
    private static int[] valueTable;
    static int[] sharedValues;
    private static Unit cachedUnit;
    private static int lastAction;
    private static int actionParam;
    private static int actionParam2;
    private static int rotation;
    static int scale;
    private static int cooldown;
    private static boolean gameSuspended;
    private static int targetSlot;
    private static int menuSlot;
    public static int guardSlot;
    public static int allyIndex;
    private static int bossSlot;
    private static int defaultParam;
    static boolean clamped;
    static boolean hasTarget;
    private static boolean autoFire;
    static boolean paused;
    private static boolean debug;
    static boolean debugDraw;
    static boolean soundEnabled;
    static long lastActionMillis;
    private static byte[] byteBuffer1;
    private static int comboCount;
    private static byte[] byteArray;
    static int hitCount;
    static int difficulty;
    static int[] cooldowns;
    static int[] costTable;
    private static int pathIndex;
    private static byte modeByte;
    public static boolean altMode;
    static int aimAngle;
    static int targetIndexY;
    static int[] extraValues;
    static int[] bonusValues;
    static int[] levelValues;
    static int[] stageValues;
    static int[] rankValues;
    private static int killCount;
    private static int[] workBuffer;
    public static byte[] spriteData;
    public static Unit sharedUnit;
    public static int[][] valueGrid;
    private static int height;
    private static int largeRadius;

    /**
     * eventId 0 is the per-tick update and eventId 1 the draw pass; eventId 3 sets up the current
     * state. The result is 1 when kind handled the event and -1 otherwise; a few paths return 0.
     */
    public final int handleAction(int eventId, int x, int y) {
        if (eventId == 0) {
            int step;
            // Frames advance only on ticks that are a multiple of 256 / baseScale. 256 advances
            // every tick, 128 every second tick, 64 every fourth tick. A baseScale of 0 is
            // rewritten to 1 in the static field and then gives a step of 256. Values above 256
            // make the quotient 0, which the modulo below cannot take.
            if (baseScale != 256) {
                if (baseScale == 0) {
                    baseScale = 1;
                }

                step = 256 / baseScale;
            } else {
                step = 1;
            }

            if (tick % step == 0) {
                ++frame;
                delay += Game.frameStep;
            }
        }

        switch (kind) {
            case -9:
                return handleGenericEvent(eventId);
            case -8:
                return dispatchActionTick(eventId);
            case -6:
                switch (eventId) {
                    case 0:
                        switch (state) {
                            case 1:
                            case 2:
                                if (!animation.isDone()) {
                                    markStopped();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        posX = 88 + viewX;
                        posY = spawnOffset + viewY;
                        // The bar is shown only while the player's stats[9] and stats[10] differ.
                        // The player update at line 315 copies stats[10] into stats[9] once its
                        // cooldown passes 10, which hides the bar.
                        if (player.stats[9] != player.stats[10]) {
                            int barX = posX - viewX - 60;
                            // Bit 31 of extraFlags keeps the bar at the unit's height and also
                            // suppresses render() below.
                            int barY = posY - viewY - (hasExtraFlag(Integer.MIN_VALUE) ? 0 : 50);
                            Game.sprites[4].drawCell(Game.graphics, 18, 0, barX, barY, 0);
                            // The fill is (10 - cooldown) tenths of (stats[10] - stats[9]) * (130
                            // / stats[10]). With stats[10] = 65, stats[9] = 13 and cooldown 0,
                            // this is 52 * 2 = 104 pixels. Because 130 / stats[10] is integer
                            // division, stats[10] must be nonzero, and values above 130 give an
                            // empty bar.
                            int fill = (10 - player.getCooldown()) * ((player.stats[10] - player.stats[9]) * (130 / player.stats[10])) / 10;
                            Game.fillRect(Game.graphics, barX + 8, barY + 3, fill, 8);
                            Game.sprites[4].drawCell(Game.graphics, 19, 0, barX, barY, 0);
                            Game.fillRect(Game.graphics, 0, 0, 176, 220);
                        }

                        if (!hasExtraFlag(Integer.MIN_VALUE)) {
                            render();
                        }
                        break;
                    case 3:
                        switch (state) {
                            case 1:
                                moveToX(3);
                                break;
                            case 2:
                                moveToX(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        // Only an idle unit, state 0, reacts to bit 0x8000000 of x. It clears both
                        // high flags and stops, and this path alone returns 0 instead of 1.
                        if ((x & 0x8000000) != 0 && state == 0) {
                            clearFlags(134217728);
                            clearFlags(268435456);
                            markStopped();
                            moveToX(2);
                            return 0;
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case -4:
                return dispatchPhase(eventId);
            case -3:
                switch (eventId) {
                    case -4:
                        addPairEntry(kind, 1, 0);
                        break;
                    case -2:
                    case -1:
                    case 0:
                    case 2:
                    case 3:
                    case 6:
                        break;
                    case 1:
                        if (!Game.pausedGame && Game.screen == 16) {
                            // For cell 5 of sprite sheet 4, stats[0] is published through slot 16
                            // only while that slot is locked, so the unlock must follow the draw.
                            // The break skips the generic render().
                            if (animation.sequence == Game.sprites[4] && animation.sequenceIndex == 5) {
                                Game.lockSlot(16, true);
                                int value = stats[0];
                                Game.cellValues[16][0] = value;
                                int drawX = posX - viewX;
                                int drawY = posY - viewY;
                                animation.offsetZ = facing2 & 7;
                                animation.offsetX = drawX;
                                animation.offsetY = drawY;
                                animation.draw();
                                Game.unlockSlot(16, true);
                                applyZoom();
                                break;
                            }

                            render();
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case -2:
                return dispatchOrder(eventId);
            case 0:
                switch (eventId) {
                    case -4:
                        markBlocked(kind, 2);
                        markBlocked(kind, 9);
                        markBlocked(kind, 3);
                        markBlocked(kind, 8);
                        markBlocked(kind, 12);
                        markBlocked(kind, 7);
                        markBlocked(kind, 10);
                        addPairEntry(kind, 16, defaultParam);
                        setMoveCost(kind, 62);
                        break;
                    case -2: {
                        boolean level14 = Game.level == 14;
                        // Header fields are read from fixed byte offsets of Game.dataBytes; the
                        // offsets leave gaps between fields. valueG is read only on level 14, and
                        // other levels keep its previous value.
                        Game.valueA = Game.readInt(Game.dataBytes, 0);
                        Game.valueB = Game.readShort(Game.dataBytes, 4);
                        Game.valueC = Game.readShort(Game.dataBytes, 7);
                        Game.valueD = Game.readInt(Game.dataBytes, 11);
                        Game.valueE = Game.readInt(Game.dataBytes, 15);
                        Game.valueF = Game.readInt(Game.dataBytes, 19);
                        if (level14) {
                            Game.valueG = Game.readInt(Game.dataBytes, 23);
                        }

                        Game.valueH = Game.readInt(Game.dataBytes, 27);
                        moveTo(131072, 0);

                        for (int node = 0; node < blockedDirs.length; ++node) {
                            blockedDirs[node] = true;
                        }

                        for (int node = 0; node < keyStates.length; ++node) {
                            keyStates[node] = true;
                        }

                        followPlayer(3);
                        // On level 14 the previous attack values are kept. Elsewhere attack grows
                        // by a quarter of cooldowns[0] per hit. With cooldowns[0] = 40 and
                        // hitCount = 2, the result is 40 + 80 / 4 = 60, and the product is taken
                        // before the division.
                        if (Game.level != 14) {
                            setMaxAttack(cooldowns[0] + cooldowns[0] * hitCount / 4);
                            setAttack(cooldowns[0] + cooldowns[0] * hitCount / 4);
                        }

                        stats[1] = getAttack();
                        player.stats[15] = 0;
                        clamped = true;
                        setActive(false);
                        break;
                    }
                    case -1: {
                        // This unit becomes the shared player before anything below reads player.
                        // The setup for eventId -2 does not reassign it.
                        player = this;
                        moveTo(131072, 0);

                        for (int node = 0; node < blockedDirs.length; ++node) {
                            blockedDirs[node] = true;
                        }

                        for (int node = 0; node < keyStates.length; ++node) {
                            keyStates[node] = true;
                        }

                        followPlayer(3);
                        // Here attack grows by a tenth of cooldowns[0] per hit. With 40 and
                        // hitCount = 3, the result is 40 + 120 / 10 = 52.
                        setMaxAttack(cooldowns[0] + cooldowns[0] * hitCount / 10);
                        setAttack(cooldowns[0] + cooldowns[0] * hitCount / 10);
                        stats[0] = 0;
                        stats[1] = getAttack();
                        player.stats[15] = 0;
                        clamped = true;
                        scale = 100;
                        resetAll();
                        // height and largeRadius are shared statics read once here. The ground
                        // probes in states 301 and 302 depend on height.
                        height = Game.sprites[2].getFrameCellB(2);
                        largeRadius = Game.sprites[2].getFrameCellA(61);
                        break;
                    }
                    case 0:
                        if (state != 9) {
                            // The cooldown counts up by one per tick only while the player's
                            // stats[10] is positive. Once past 10, stats[9] is refilled on every
                            // tick. The idle animation and the ally's finish are triggered only in
                            // state 0.
                            if (player.stats[10] > 0) {
                                incrementCooldown(1);
                                if (getCooldown() > 10) {
                                    stats[9] = player.stats[10];
                                    if (state == 0) {
                                        player.playAnim(96);
                                        if (player.links[allyIndex] != null) {
                                            player.links[allyIndex].markFinished();
                                        }
                                    }
                                }
                            }

                            // Extra flag 0x10 is a one-shot request, cleared right after the
                            // effect is spawned at the player.
                            if ((extraFlags & 0x10) != 0) {
                                spawnWithLayer(0, player.posX, player.posY, 211, Game.sprites[17]);
                                clearExtraFlags(16);
                            }

                            Unit instance = this;
                            if (state == 15 && Game.getState() != 11 && Game.getState() != 5) {
                                debugDraw = false;
                                soundEnabled = false;
                            }

                            // Breaking out of this block skips only input handling. step() and
                            // collision below still run.
                            inputHandling:
                            {
                                // On level 29 at stage 1 or below, scripted action types consume
                                // the whole tick and no player input is read. Types 1 and 8 map
                                // subAction 0, 1 and 2 to the same comboCount and packet values.
                                if (Game.level == 29 && Game.stageNum <= 1) {
                                    boolean skip = false;
                                    switch (Game.actionType) {
                                        case 1:
                                            switch (Game.subAction) {
                                                case 0:
                                                    comboCount = 0;
                                                    setPacket(0, 0);
                                                    break;
                                                case 1:
                                                    comboCount = 0;
                                                    setPacket(1, 0);
                                                    break;
                                                case 2:
                                                    comboCount = 1;
                                                    setPacket(1, 1);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            instance.moveToX(2);
                                            skip = true;
                                            break;
                                        case 2: {
                                            player.animation.play(71, 1);
                                            Unit spawned = allocActor(-3, instance.posX, instance.posY, 4, 0, Game.sprites[10]);
                                            player.links[allyIndex] = spawned;
                                            player.links[allyIndex].angle = instance.angle + 1;
                                            skip = true;
                                            break;
                                        }
                                        case 3:
                                            Game.setMirror(true);
                                            skip = true;
                                            break;
                                        case 4:
                                            Game.setMirror(false);
                                            skip = true;
                                            break;
                                        case 6:
                                            switch (Game.subAction) {
                                                case 1:
                                                    player.playAnimWith(75, 0);
                                                    player.links[allyIndex] = allocActor(-3, instance.posX, instance.posY, 28, 0, Game.sprites[10]);
                                                    player.links[allyIndex].angle = instance.angle + 1;
                                                    instance.links[menuSlot] = allocActor(-3, instance.posX, instance.posY, 37, 0, Game.sprites[10]);
                                                    instance.links[menuSlot].setActive(instance.hasFlag(1));
                                                    instance.links[menuSlot].angle = 209;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            skip = true;
                                            break;
                                        case 7:
                                            skip = true;
                                            break;
                                        case 8:
                                            switch (Game.subAction) {
                                                case 0:
                                                    comboCount = 0;
                                                    setPacket(0, 0);
                                                    break;
                                                case 1:
                                                    comboCount = 0;
                                                    setPacket(1, 0);
                                                    break;
                                                case 2:
                                                    comboCount = 1;
                                                    setPacket(1, 1);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            instance.moveToX(2);
                                            skip = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (skip) {
                                        break inputHandling;
                                    }
                                }

                                // Scripted subActions 1 to 3 of types 1 and 8 wait until the
                                // player's animation reaches its second-to-last item. Subactions 1
                                // and 2 then change to screen 29. Subaction 3 advances only for
                                // type 8 with menuIndex 7.
                                if (Game.level == 29 && (Game.actionType == 1 || Game.actionType == 8) && Game.subAction <= 3 && Game.subAction > 0) {
                                    if (player.animation.itemIndex == player.animation.getItemCount() - 2) {
                                        if (Game.subAction <= 2) {
                                            Game.setScreen(29);
                                        } else if (Game.actionType == 8 && Game.menuIndex == 7) {
                                            ++Game.subAction;
                                            findById(2463).clearFlags(8);
                                        }
                                    }
                                } else {
                                    // These latches are rebuilt from scratch on every tick, so
                                    // each one is true only for the tick in which its input was
                                    // seen.
                                    hasTarget = false;
                                    paused = false;
                                    autoFire = false;
                                    clamped = false;
                                    Game.clearInput();
                                    // Buttons take priority over the axis in choosing the input
                                    // mode. Axis input also marks the unit with extra flag 32.
                                    if (Game.readButtons() != 0) {
                                        debug = false;
                                    } else if (Game.readAxis() != 0) {
                                        debug = true;
                                        instance.addExtraFlags(32);
                                    }

                                    // Buttons 11 and 5 are treated as the same action. Holding
                                    // either one takes precedence over button 6.
                                    if (!Game.isButtonDown(11) && !Game.isButtonDown(5)) {
                                        if (Game.isButtonDown(6)) {
                                            if (instance.hasExtraFlag(1024)) {
                                                soundEnabled = false;
                                                break inputHandling;
                                            }

                                            soundEnabled = true;
                                            lastActionMillis = System.currentTimeMillis();
                                        } else if (instance.animation.sequenceIndex == 1) {
                                            soundEnabled = false;
                                        }
                                    } else if (!Game.keyLatch) {
                                        if (instance.hasExtraFlag(4)) {
                                            debugDraw = false;
                                            break inputHandling;
                                        }

                                        if (!Game.shootLatch && Game.screen == 16) {
                                            debugDraw = true;
                                            lastActionMillis = System.currentTimeMillis();
                                        }
                                    }

                                    if (Game.isButtonHit(11) || Game.isButtonHit(5)) {
                                        if (Game.keyLatch) {
                                            autoFire = true;
                                        } else if (Game.shootLatch) {
                                            Game.shootLatch = false;
                                        } else {
                                            debugDraw = false;
                                            hasTarget = true;
                                        }

                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isButtonHit(6)) {
                                        soundEnabled = false;
                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isButtonHit(10) || Game.isButtonHit(12)) {
                                        soundEnabled = false;
                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isButtonHit(8) && (instance.animation.sequenceIndex == 1 || instance.animation.sequenceIndex == 63)) {
                                        paused = true;
                                    }

                                    // Any consumed button cancels both held actions for this tick.
                                    if (Game.inputConsumed) {
                                        clamped = true;
                                        debugDraw = false;
                                        soundEnabled = false;
                                        if (instance.hasExtraFlag(1028)) {
                                            instance.clearExtraFlags(1028);
                                            break inputHandling;
                                        }
                                    }

                                    if (Game.isButtonHit(6)) {
                                        paused = true;
                                    } else if (Game.isButtonHit(6)) {
                                        autoFire = true;
                                    }
                                }
                            }

                            step();
                            // Collision correction is skipped while keysHeld[2] is down. It is
                            // also skipped in modes 196608 and 262144 and in states 17 and 102.
                            if (!Game.keysHeld[2]) {
                                if (!isPassable(posX, posY) && flags3 != 196608 && flags3 != 262144 && state != 17 && state != 102) {
                                    boolean overlapping = false;
                                    Unit other;

                                    // The scan stops at the first null entry, so pool2 must be
                                    // packed from index 0 with no gaps.
                                    for (int index = 0; index < pool2.length && (other = pool2[index]) != null; ++index) {
                                        if (pointInRect(posX, posY, other.bounds)) {
                                            overlapping = true;
                                            // Among all units whose bounds contain the point, the
                                            // one with the smallest posX wins. The current target
                                            // is also replaced when it is null, flagged 134217728,
                                            // or no longer contains the point, so a stale target
                                            // is never kept over an overlapping one.
                                            if (links[targetSlot] == null || links[targetSlot].hasFlag(134217728) || !pointInRect(posX, posY, links[targetSlot].bounds) || links[targetSlot] != null && links[targetSlot].posX > other.posX) {
                                                links[targetSlot] = other;
                                            }
                                        }
                                    }

                                    if (!overlapping) {
                                        if (links[targetSlot] == null) {
                                            // Positions here are 8.8 fixed point, and >> 8
                                            // converts to whole pixels. A deltaX of 768 steps back
                                            // 3 pixels, and the half step is 384 >> 8 = 1 pixel.
                                            // The full step back on x is tried first, then a half
                                            // step on both axes, then a step back on y alone, and
                                            // both axes last.
                                            if (isPassable(posX - (deltaX >> 8), posY)) {
                                                if (velX < 0) {
                                                    if (isPassable(posX - (deltaX / 2 >> 8), (player.anchorX2 - player.anchorY >> 8) + (deltaX / 2 >> 8))) {
                                                        player.setPosX(player.anchorX - player.deltaX / 2 >> 8);
                                                        player.setPosY((player.anchorX2 - player.anchorY >> 8) + (deltaX / 2 >> 8));
                                                    } else {
                                                        player.setPosX(player.anchorX - player.deltaX >> 8);
                                                    }
                                                } else if (velX > 0) {
                                                    if (isPassable(posX - (deltaX / 2 >> 8), (player.anchorX2 - player.anchorY >> 8) + (deltaX / 2 >> 8))) {
                                                        player.setPosX(player.anchorX - player.deltaX / 2 >> 8);
                                                        player.setPosY((player.anchorX2 - player.anchorY >> 8) + (deltaX / 2 >> 8));
                                                    } else {
                                                        player.setPosX(player.anchorX - player.deltaX >> 8);
                                                    }
                                                } else {
                                                    player.setPosX(player.anchorX - player.deltaX >> 8);
                                                }
                                            } else if (isPassable(posX, posY - (anchorY >> 8))) {
                                                player.setPosY(player.anchorX2 - player.anchorY >> 8);
                                            } else {
                                                player.setPosX(player.anchorX - player.deltaX >> 8);
                                                player.setPosY(player.anchorX2 - player.anchorY >> 8);
                                            }
                                        } else if (!links[targetSlot].hasFlag(134217728)) {
                                            player.setPosX(player.anchorX - player.deltaX >> 8);
                                            player.setPosY(player.anchorX2 - player.anchorY >> 8);
                                        } else {
                                            // An overlapping target that carries flag 134217728
                                            // sends this unit to state 102 in mode 65536 and
                                            // releases the target.
                                            moveTo(65536, 102);
                                            links[targetSlot] = null;
                                        }
                                    }
                                } else {
                                    links[targetSlot] = null;
                                }
                            }

                            int range;
                            if ((range = getRange()) > 0) {
                                setRange(range - 1);
                            }

                            // flags3 holds the movement mode in multiples of 65536: 65536, 131072,
                            // 196608 and 262144.
                            switch (flags3) {
                                case 65536:
                                    updateByStateExtra();
                                    break;
                                case 131072:
                                    updateByState();
                                    break;
                                case 262144:
                                    updateMode();
                                    break;
                                default:
                                    break;
                            }

                            // State 305 is a free fall, so the unit does not re-align with the
                            // player while in it.
                            if (state != 305) {
                                followPlayer(0);
                            }

                            // The boss link is cleared on every update, so it must be set again in
                            // each tick where it is needed.
                            player.links[bossSlot] = null;
                            cancelPending();
                        }
                        break;
                    case 1: {
                        if (Game.screen == 29 && Game.actionType == 2 && debugDraw && player.animation.sequenceIndex == 70) {
                            Game.sprites[10].drawCell(Game.graphics, 3, Game.stageNum % Game.sprites[10].getTileAttr(3), player.posX - viewX, player.posY - viewY, 0);
                            Game.sprites[10].drawCell(Game.graphics, 38, Game.stageNum % Game.sprites[10].getTileAttr(38), player.posX - viewX, player.posY - viewY, 0);
                        }

                        if (animation.sequenceIndex != 42 && animation.sequenceIndex != 99 && animation.sequenceIndex != 100) {
                            if (!hasExtraFlag(4096)) {
                                if (flags3 == 262144) {
                                    // In mode 262144 the shadow stays on the ground line stats[3]
                                    // instead of under the unit, and only over tile 0. The ellipse
                                    // is 37 by 11, offset by -18/-5 to centre it. At scale 100,
                                    // which is 1:1, an unit 50 pixels right of the view puts the
                                    // ellipse at x 32.
                                    if (stats[3] > 0 && Game.tileAt(posX, stats[3]) == 0) {
                                        Game.graphics.setColor(0);
                                        int shadowX = (posX - viewX) * scale / 100 - 18;
                                        int shadowY = (stats[3] - viewY) * scale / 100 - 5;
                                        Game.drawArc(Game.graphics, shadowX, shadowY, 37, 11, 0, 360);
                                    }
                                } else if (animation.sequenceIndex == 83) {
                                    tryFindPath(1);
                                    // For sequence 83 the shadow is placed under the bounds edge
                                    // picked by flag 1, instead of under posX.
                                    int footX = posX + (hasFlag(1) ? bounds[2] : bounds[0]) - viewX;
                                    Game.graphics.setColor(0);
                                    int shadowX = footX * scale / 100 - 18;
                                    int shadowY = (posY - viewY) * scale / 100 - 5;
                                    Game.drawArc(Game.graphics, shadowX, shadowY, 37, 11, 0, 360);
                                } else if (state != 201) {
                                    Game.graphics.setColor(0);
                                    int shadowX = (posX - viewX) * scale / 100 - 18;
                                    int shadowY = (posY - viewY) * scale / 100 - 5;
                                    Game.drawArc(Game.graphics, shadowX, shadowY, 37, 11, 0, 360);
                                }
                            }

                            drawBody();
                            // This holds only on screens 16 and 29.
                            if ((Game.screen == 16 || Game.screen == 17 || Game.screen == 29) && Game.screen != 17) {
                                applyScale(this, 256);
                            }

                            if (animation.sequenceIndex == 40 && Game.screen == 16) {
                                // Alternates between cells 0 and 1 on every frame.
                                Game.sprites[10].drawCell(Game.graphics, 18, frame % 2, (posX - viewX) * scale / 100, (posY - viewY) * scale / 100, facing2);
                            }
                            break;
                        }

                        int drawX = posX - viewX;
                        int drawY = posY - viewY;
                        if (Game.screen == 16 && animation.sequenceIndex != 100) {
                            Game.sprites[10].drawCell(Game.graphics, 21, frame % 2, drawX, drawY, facing2);
                        }

                        animation.offsetZ = facing2 & 7;
                        animation.offsetX = drawX;
                        animation.offsetY = drawY;
                        animation.draw();
                        if (Game.screen == 16 && animation.sequenceIndex != 100) {
                            Game.sprites[10].drawCell(Game.graphics, 19, frame % Game.sprites[10].getTileAttr(19), drawX, drawY, facing2);
                        }

                        applyZoom();
                        break;
                    }
                    case 2:
                        if (state == 101) {
                            return 0;
                        }
                        break;
                    case 3:
                        switch (flags3) {
                            case 65536: {
                                Unit instance = this;
                                // The hit counters are reset unless cachedUnit is a kind-35 unit
                                // carrying extra flag 64.
                                if (cachedUnit == null || cachedUnit.kind != 35 || !cachedUnit.hasExtraFlag(64)) {
                                    instance.stats[11] = 0;
                                    Game.spawnCounter = 0;
                                }

                                switch (instance.state) {
                                    case 100: {
                                        instance.resetMotion();
                                        if (lastAction != 2017 && lastAction != 2012 && lastAction != 2018) {
                                            if (lastAction == 2026) {
                                                instance.moveTo(131072, 18);
                                            } else {
                                                instance.setAnimation(7, 131072, 0);
                                            }
                                        } else {
                                            int speed = costTable[15];
                                            if (lastAction != 2012 && lastAction != 2018) {
                                                instance.setAnimation(19, 131072, 0);
                                            } else {
                                                instance.animation.play(57, 1);
                                                speed = costTable[16];
                                            }

                                            // While the player's animation is on item 8, the hit
                                            // still plays its animation but does not push the
                                            // unit.
                                            if (player.animation.itemIndex == 8) {
                                                speed = 0;
                                            }

                                            // pushed away from the unit that hit it
                                            int push = cachedUnit.posX < instance.posX ? speed : -speed;
                                            instance.velX = push << 8;
                                            if (instance.flags3 != 262144) {
                                                // The facing flag follows the push direction, except
                                                // in mode 262144 where it is left unchanged.
                                                if (push < 0) {
                                                    instance.setActive(false);
                                                } else {
                                                    instance.setActive(true);
                                                }
                                            }
                                        }

                                        instance.tryFindPath(0);
                                        break;
                                    }
                                    case 101:
                                        instance.resetMotion();
                                        instance.animation.play(8, 1);
                                        break;
                                    case 102:
                                        instance.resetMotion();
                                        // 8960 is 35 << 8, which is 35 pixels per tick in 8.8
                                        // fixed point.
                                        instance.velY = 8960;
                                        instance.playAnim(50);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 131072: {
                                Unit instance = this;
                                switch (state) {
                                    case 0:
                                    case 9:
                                        // Only the high 16 bits of lastCombinedState are compared,
                                        // which hold the same mode values as flags3. This resumes
                                        // the game only when the unit is coming back from mode
                                        // 262144.
                                        if ((instance.lastCombinedState & ~0xffff) == 262144) {
                                            gameSuspended = false;
                                            instance.setPriority(100);
                                        }

                                        instance.resetMotion();
                                        instance.playAnim(96);
                                        break;
                                    case 1:
                                    case 17:
                                        byteArray[0] = 0;
                                        // Both paths play animation 4, so the branch changes
                                        // nothing.
                                        if (targetIndexY < 49 && instance.animation.sequenceIndex != 4) {
                                            instance.playAnim(4);
                                            break;
                                        }

                                        instance.playAnim(4);
                                        break;
                                    case 2:
                                    case 3: {
                                        byteBuffer1[2] = 0;
                                        byteBuffer1[1] = 0;
                                        byteBuffer1[0] = 0;
                                        comboCount = 0;
                                        instance.resetMotion();
                                        instance.setBounds(costTable[0], costTable[1], costTable[2], costTable[3]);
                                        instance.updateSlots();
                                        if (instance.state == 3) {
                                            instance.playAnimWith(73, 0);
                                            Unit effect = spawnWithLayer(26, instance.posX, instance.posY, 210, Game.sprites[10]);
                                            effect.setActive(instance.hasFlag(1));
                                            // Each effect points back to this unit through
                                            // links[0].
                                            effect.links[0] = instance;
                                            Unit effect2 = spawnWithLayer(35, instance.posX, instance.posY, 210, Game.sprites[10]);
                                            effect2.setActive(instance.hasFlag(1));
                                            effect2.links[0] = instance;
                                            instance.tryFindPath(0);
                                            // Bounds with equal left and right edges have no
                                            // width, and then nothing is broadcast. The broadcast
                                            // value is cooldowns[8] raised by a tenth per
                                            // difficulty step. With 20 and difficulty 5, it is 20
                                            // + 100 / 10 = 30.
                                            if (instance.bounds[0] != instance.bounds[2]) {
                                                instance.setRotatedBounds(instance.bounds);
                                                instance.broadcastToNearby(2024, cooldowns[8] + cooldowns[8] * difficulty / 10);
                                            }
                                            break;
                                        }

                                        instance.playAnimWith(0, 0);
                                        Unit effect = spawnWithLayer(0, instance.posX, instance.posY, 211, Game.sprites[10]);
                                        effect.setActive(instance.hasFlag(1));
                                        effect.links[0] = instance;
                                        break;
                                    }
                                    case 5:
                                        instance.resetMotion();
                                        instance.playAnimWith(5, 0);
                                        spawnWithLayer(3, instance.posX, instance.posY, instance.angle - 1, Game.sprites[10]).links[0] = instance;
                                        spawnWithLayer(4, instance.posX, instance.posY, 211, Game.sprites[10]).links[0] = instance;
                                        break;
                                    case 6:
                                        instance.resetMotion();
                                        instance.setBounds(costTable[10], costTable[11], costTable[12], costTable[13]);
                                        instance.updateSlots();
                                        instance.playAnimWith(16, 0);
                                        spawnWithLayer(30, instance.posX, instance.posY, 209, Game.sprites[10]).setActive(instance.hasFlag(1));
                                        break;
                                    case 7:
                                        instance.stats[7] = 0;
                                        instance.resetMotion();
                                        instance.playAnim(76);
                                        break;
                                    case 8: {
                                        instance.resetMotion();
                                        player.clearExtraFlags(2);
                                        instance.animation.play(11, 1);
                                        // The player's guard link must be set before state 8 is
                                        // entered.
                                        Unit guard = player.links[guardSlot];
                                        player.posX = guard.posX;
                                        break;
                                    }
                                    case 10:
                                        instance.links[allyIndex] = null;
                                        instance.resetMotion();
                                        instance.animation.play(30, 1);
                                        killCount = 0;
                                        break;
                                    case 11:
                                        instance.playAnimWith(37, 12);
                                        break;
                                    case 12:
                                        instance.playAnim(44);
                                        break;
                                    case 13:
                                        instance.playAnimWith(38, 0);
                                        break;
                                    case 14:
                                        instance.resetMotion();
                                        player.clearExtraFlags(2);
                                        instance.animation.play(61, 1);
                                        break;
                                    case 15:
                                        instance.resetMotion();
                                        Game.playSfx(7);
                                        instance.animation.play(68, 1);
                                        break;
                                    case 16:
                                        Game.playSfx(7);
                                        // The ally effect exists only on screen 16, and the later
                                        // access to it has the same guard.
                                        if (Game.screen == 16) {
                                            Unit instance3 = allocActor(-3, instance.posX, instance.posY, 6, 0, Game.sprites[10]);
                                            instance3.setActive(instance.hasFlag(1));
                                            instance3.angle = 210;
                                            instance.links[allyIndex] = instance3;
                                        }

                                        if (instance.velX == 0 && instance.velY == 0) {
                                            instance.playAnim(13);
                                            if (Game.screen == 16) {
                                                instance.links[allyIndex].playAnim(6);
                                            }
                                            break;
                                        }

                                        instance.velX = 0;
                                        instance.velY = 0;
                                        instance.playAnim(13);
                                        break;
                                    case 18:
                                        instance.playAnim(78);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 196608: {
                                Unit instance = this;
                                switch (state) {
                                    case 200:
                                        instance.resetMotion();
                                        instance.playAnimWith(24, 201);
                                        break;
                                    case 201: {
                                        int targetX = cachedUnit.stats2[11];
                                        int targetY = cachedUnit.stats2[12];
                                        instance.playAnimWith(25, 202);
                                        int length = instance.animation.getLength(false);
                                        // Spreads the distance to cachedUnit's stats2[11]/[12]
                                        // point evenly over the animation, in 8.8 fixed point. A
                                        // target 100 pixels to the right with a length of 20 gives
                                        // (100 << 8) / 20 = 1280, which is 5 pixels per tick. The
                                        // length must be nonzero.
                                        int stepX = (targetX - instance.posX << 8) / length;
                                        int stepY = (targetY - instance.posY << 8) / length;
                                        instance.velX = stepX;
                                        instance.velY = stepY;
                                        // The facing flag is set when moving left and cleared
                                        // otherwise.
                                        if (stepX < 0) {
                                            instance.setActive(true);
                                            break;
                                        }

                                        instance.setActive(false);
                                        break;
                                    }
                                    case 202:
                                        instance.resetMotion();
                                        instance.setAnimation(26, 131072, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 262144: {
                                Unit instance = this;
                                switch (state) {
                                    case 300: {
                                        instance.clearExtraFlags(16384);
                                        instance.resetMotion();
                                        instance.links[allyIndex] = allocActor(-3, instance.posX, instance.posY, 39, 0, Game.sprites[2]);
                                        instance.links[allyIndex].addFlags(16);
                                        player.stats[3] = 0;

                                        for (int index = 0; index < instance.blockedDirs.length; ++index) {
                                            instance.blockedDirs[index] = true;
                                        }

                                        for (int index = 0; index < instance.keyStates.length; ++index) {
                                            instance.keyStates[index] = true;
                                        }

                                        // Extra flag 131072 skips the opening animation and enters
                                        // 301 directly.
                                        if (instance.hasExtraFlag(131072)) {
                                            instance.moveToX(301);
                                            break;
                                        }

                                        if (player.hasExtraFlag(8)) {
                                            player.clearExtraFlags(8);
                                        }

                                        instance.animation.play(53, 1);
                                        break;
                                    }
                                    case 301: {
                                        if (Game.screen == 16 && !instance.hasExtraFlag(16384) && !instance.hasExtraFlag(131072)) {
                                            instance.links[allyIndex].clearFlags(16);
                                        }

                                        // The mask is the 131072 and 16384 bits that are also
                                        // tested separately above.
                                        if (!instance.hasExtraFlag(147456)) {
                                            cooldown = 100;
                                            gameSuspended = true;
                                            instance.playAnim(40);
                                        } else {
                                            instance.playAnim(42);
                                            instance.clearExtraFlags(131072);
                                        }

                                        instance.resetMotion();
                                        int groundY = instance.posY;
                                        // lift the unit out of solid tiles, at most twice
                                        if (Game.tileAt(instance.posX, groundY + height) != 65535) {
                                            int tries = 0;

                                            do {
                                                groundY -= 15;
                                            } while (++tries <= 1 && Game.tileAt(instance.posX, groundY + height) != 65535);
                                        }

                                        instance.setPosY(groundY);
                                        break;
                                    }
                                    case 302: {
                                        int[] vec = computeVector(pathIndex, aimAngle);
                                        instance.velX = vec[0];
                                        instance.velY = vec[1];
                                        if (instance.velX < 0) {
                                            instance.setActive(true);
                                        } else {
                                            instance.setActive(false);
                                        }

                                        int probeY = instance.posY;
                                        // When moving down, the probe starts from the bottom edge,
                                        // posY + height, instead of the top.
                                        if (instance.velY > 0) {
                                            probeY += height;
                                        }

                                        // Blocking is resolved per axis. Only a component whose
                                        // own move would enter a non-65535 tile is zeroed, so the
                                        // unit can still slide along a wall.
                                        if (Game.tileAt(instance.posX + (instance.velX >> 8), probeY + (instance.velY >> 8)) != 65535) {
                                            if (Game.tileAt(instance.posX + (instance.velX >> 8), instance.posY) != 65535) {
                                                instance.velX = 0;
                                            }

                                            if (Game.tileAt(instance.posX, probeY + (instance.velY >> 8)) != 65535) {
                                                instance.velY = 0;
                                            }
                                        }

                                        instance.playAnim(40);
                                        break;
                                    }
                                    case 303:
                                        Game.playSfx(8);
                                        gameSuspended = false;
                                        if (instance.hasExtraFlag(16384)) {
                                            instance.setPriority(100);
                                        }

                                        instance.resetMotion();
                                        // Lands on the ground line recorded in stats[3] and clears
                                        // the angle in stats[2].
                                        instance.posY = instance.stats[3];
                                        instance.setAnimation(52, 131072, 0);
                                        setShake(20, 5, false);
                                        instance.stats[2] = 0;
                                        break;
                                    case 304:
                                        instance.resetMotion();
                                        instance.playAnimWith(46, 301);
                                        instance.tryFindPath(0);
                                        break;
                                    case 305:
                                        if (instance.hasExtraFlag(16384)) {
                                            instance.dispatch(1008, 0, 0, 0, instance);
                                            break;
                                        }

                                        instance.velY = 0;
                                        // 256 is one pixel per tick squared in 8.8 fixed point.
                                        instance.accelY = 256;
                                        instance.playAnim(48);
                                        break;
                                    case 306:
                                        instance.resetMotion();
                                        instance.playAnimWith(47, 307);
                                        break;
                                    case 307:
                                        instance.dispatch(1008, 0, 0, 0, instance);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1015:
                        // Mode 196608 is entered only once. Repeating the event while in that mode
                        // does not restart state 200.
                        if (flags3 != 196608) {
                            moveTo(196608, 200);
                        }
                        break;
                    case 1017:
                        if (actionParam == 1) {
                            moveTo(131072, 10);
                            // Facing is a shared static, so this affects every reader of facing.
                            facing = actionParam2 == 0 ? 30 : -30;
                            break;
                        }

                        moveTo(131072, 0);
                        links[allyIndex] = null;
                        break;
                    case 1018:
                        setActive(false);
                        if (actionParam == 1) {
                            moveTo(131072, 9);
                            break;
                        }

                        moveTo(131072, 0);
                        break;
                    case 1023:
                        if (player.state == 10 && player.links[allyIndex] != null) {
                            if (actionParam != 0) {
                                player.links[allyIndex].clearFlags(16);
                                break;
                            }

                            player.links[allyIndex].addFlags(16);
                        }
                        break;
                    case 1024:
                        if (!hasExtraFlag(128)) {
                            if (player.flags3 == 131072 && player.state == 0) {
                            }
                            break;
                        }

                        if (player.flags3 == 131072 && player.state == 0) {
                            SpriteState marker = Game.overlays[20];
                            int markX = (posX - viewX) * scale / 100;
                            // The marker is placed 180 pixels above the unit, scaled in percent.
                            int markY = (posY - 180 - viewY) * scale / 100;
                            marker.offsetX = markX;
                            marker.offsetY = markY;
                            break;
                        }

                        clearExtraFlags(128);
                        Game.refresh();
                        break;
                    case 1035:
                        if (player.state != 103 && player.state != 15) {
                            // Parameters are given in whole pixels and shifted into 8.8 fixed
                            // point.
                            storeAnimDelta(actionParam << 8, actionParam2 << 8);
                        }
                        break;
                    case 1040:
                        addExtraFlags(4096);
                        break;
                    case 1041:
                        clearExtraFlags(4096);
                        break;
                    case 1050:
                        if (flags3 != 262144) {
                            // Bits 1, 2 and 4 of actionParam2 map to extra flags 131072, 4194304
                            // and 8388608. actionParam 1 also raises the priority to 80.
                            if ((actionParam2 & 1) != 0) {
                                addExtraFlags(131072);
                            }

                            if ((actionParam2 & 2) != 0) {
                                addExtraFlags(4194304);
                            }

                            if ((actionParam2 & 4) != 0) {
                                addExtraFlags(8388608);
                            }

                            player.moveTo(262144, 300);
                            if (actionParam == 1) {
                                addExtraFlags(16384);
                                setPriority(80);
                            }
                        }

                        // stats[2] is set in every case, even when the mode is not changed.
                        // Rotation 1, 3 and 2 map to 270, 90 and 180 degrees in angleScale units.
                        // With angleScale 256 these are 192, 64 and 128, and any other rotation
                        // gives 0.
                        if (rotation == 1) {
                            stats[2] = 270 * Game.angleScale / 360;
                            break;
                        }

                        if (rotation == 3) {
                            stats[2] = 90 * Game.angleScale / 360;
                            break;
                        }

                        if (rotation == 2) {
                            stats[2] = 180 * Game.angleScale / 360;
                            break;
                        }

                        stats[2] = 0 * Game.angleScale / 360;
                        break;
                    case 2007:
                    case 2010:
                    case 2012:
                    case 2017:
                    case 2018:
                    case 2026:
                    case 2035:
                        // Hits are ignored in the listed states, while Game is busy, and while the
                        // range countdown is still running. The exception is when lastAction, not
                        // this eventId, is 2012 or 2017.
                        if (state != 5 && state != 7 && state != 303 && state != 8 && state != 6 && state != 14 && state != 19 && (state != 1 || !player.hasExtraFlag(2)) && !Game.isBusy() && (getRange() <= 0 || lastAction == 2012 || lastAction == 2017)) {
                            // Damage is taken only when the countdown has expired and keysHeld[1]
                            // is up. A hit accepted during the window through the 2012/2017
                            // exception restarts the window but deals no damage.
                            if (!Game.keysHeld[1] && getRange() <= 0) {
                                changeAttack(-actionParam);
                            }

                            // 2012 opens a window twice as long. With costTable[14] = 10, it lasts
                            // 20 ticks instead of 10, counted down by one per update at line 572.
                            if (eventId == 2012) {
                                setRange(costTable[14] << 1);
                            } else {
                                setRange(costTable[14]);
                            }

                            // States 2, 3 and 103 only take the damage and the window, unless the
                            // event is 2012. States 15 and 16 skip the per-mode reaction and fall
                            // through to the plain sound and hit state below.
                            if (state != 2 && state != 3 && state != 103 || eventId == 2012) {
                                if (state != 15 && state != 16) {
                                    // In mode 262144, running out of attack ends the move with
                                    // state 305. With flag 16384 set, only an animation plays and
                                    // the state is kept. From 301 or 302 the unit switches to 304
                                    // and faces away from cachedUnit, unless that unit has kind
                                    // 43.
                                    if (flags3 == 262144) {
                                        if (eventId == 2035 || eventId == 2018) {
                                            Game.playSfx(21);
                                        }

                                        if (getAttack() <= 0) {
                                            moveToX(305);
                                            break;
                                        }

                                        if (hasExtraFlag(16384)) {
                                            animation.play(altMode ? 109 : 100, 1);
                                            break;
                                        }

                                        if (state == 302 || state == 301) {
                                            moveToX(304);
                                            if (cachedUnit.kind != 43) {
                                                setActive(posX > cachedUnit.posX);
                                            }
                                        }
                                    } else if (getAttack() <= 0) {
                                        moveTo(65536, 101);
                                    } else if (state == 21) {
                                        animation.play(80, 1);
                                    } else {
                                        moveTo(65536, 100);
                                    }

                                    if (eventId == 2010) {
                                        Game.playSfx(22);
                                    } else {
                                        Game.playSfx(21);
                                    }

                                    // A kind-28 guard held in state 1 is released back to state 0
                                    // when its owner is hit.
                                    if (player.links[guardSlot] != null && player.links[guardSlot].kind == 28 && player.links[guardSlot].state == 1) {
                                        player.links[guardSlot].moveToX(0);
                                    }
                                    break;
                                }

                                if (eventId == 2010) {
                                    Game.playSfx(22);
                                } else {
                                    Game.playSfx(21);
                                }

                                if (getAttack() <= 0) {
                                    moveTo(65536, 101);
                                    break;
                                }

                                moveTo(65536, 100);
                                hasTarget = false;
                                paused = false;
                                debugDraw = false;
                                soundEnabled = false;
                            }
                        }
                        break;
                    case 2032:
                        moveTo(65536, 103);
                        break;
                    default:
                        break;
                }
                return 1;
            case 1:
            case 6:
            case 20:
            case 27:
            case 31:
            case 32:
            case 35:
                return handleEvent(eventId);
            case 3:
                return handleGenericEvent(eventId);
            case 5:
                return handleBounds(eventId);
            case 7:
            case 13:
                return handleAction3(eventId);
            case 8:
                return handleCommand(eventId, x);
            case 9:
                return handleInteract(eventId);
            case 10:
                return handleCombat(eventId);
            case 12:
                return dispatchEvent(eventId);
            case 14:
                return handlePath(eventId);
            case 15:
                return runEvent(eventId);
            case 16:
                return handleAction2(eventId);
            case 19:
                return runPress(eventId);
            case 21:
                return handleAction4(eventId);
            case 22:
                return handleTick(eventId);
            case 23:
                return handleAi(eventId);
            case 24:
                return handleUpdate(eventId);
            case 26:
                return handleMove(eventId);
            case 28:
                return handleBuildEvent(eventId);
            case 29:
                return handleIdleEvent(eventId);
            case 30:
                return handleRunEvent(eventId);
            case 34:
                return handleWorkEvent(eventId);
            case 37:
                return handlePlanEvent(eventId);
            case 39:
                return handleHomeEvent(eventId);
            case 43:
                return handleMarchEvent(eventId);
            case 46:
                return handleTargetEvent(eventId);
            default:
                switch (kind) {
                    case 500:
                        if (eventId != 0 && eventId != -1 && eventId != 12) {
                            break;
                        }

                        handleWidgetEvent(eventId);
                        break;
                    case 503:
                    case 504:
                        if (eventId != 0 && eventId != 1) {
                            break;
                        }

                        return handleWidgetInput(eventId);
                    default:
                        if (eventId == 0) {
                            // Units of unhandled kinds are only anchored on eventId 0, and the
                            // event is still reported as not handled.
                            int drawX = posX - SpriteState.anchorTable[2][13];
                            int drawY = posY - SpriteState.anchorY(2);
                            if (animation != null) {
                                animation.offsetX = drawX;
                                animation.offsetY = drawY;
                            }
                            return -1;
                        }
                        break;
                }
                return -1;
        }
    }
}
