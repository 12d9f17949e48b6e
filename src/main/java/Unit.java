import javax.microedition.lcdui.Graphics;
// =====================================================================
// Unit.java — Game entity (player, enemy, projectile, etc.)
//
// Units live in per-layer linked lists headed by Unit.pool[4].
// Units inside their view window are drawn from per-layer sorted draw lists
// headed by Unit.drawListHeads[4].
// =====================================================================
final class Unit implements SpriteIndexTable, CodeTable, TableSizes {

    // =================================================================
    //  Static unit lists
    // =================================================================

    static Unit[] pool         = new Unit[4];  // heads of the per-layer active lists
    private static Unit[] drawListHeads = new Unit[4];  // heads of the per-layer sorted draw lists

    private static int[][]  markers = new int[10][2];
    public int    mode;
    public int    state;
    public int    previousModeAndState;
    public int    frame;
    public int    stateMillis;

    private static int[]    pathCells  = new int[150];

    private static int      cameraTargetX, cameraTargetY, slideSpeed;
    public static int cameraStepX;
    public static int cameraStepY;

    // =================================================================
    //  Combat / AI state
    // =================================================================

    private static int       facing      = 0;
    private static int[]    cameraState  = new int[5];
    static Unit             focusUnit    = null;
    private static int focusStartTick = -1;

    private static int focusOffsetX, focusOffsetY, focusDuration;
    private static int shakeCount;
    private static boolean endlessShake;

    private static int       shakeAmplitude, shakeStartCount;
    static int viewX, viewY, tick;
    private static int baseScale = 256;
    private static int flags;

    static Unit             player;        // player unit
    static Unit             cameraActor;

    // =================================================================
    //  Collision / rendering caches
    // =================================================================

    private static int[]    boundsA    = new int[4];
    private static int[]    scratchRect = new int[4];
    private static int[]    scratchArea = new int[4];

    private static Unit[]   allUnits   = new Unit[250];  // active units collected this frame
    private static Unit[]   breakables = new Unit[96];   // kind 16 units collected this frame
    static Unit[]   enemies    = new Unit[96];
    private static Unit[]   platforms  = new Unit[64];   // kind 24 units collected this frame
    private static Unit[][] actorGrid  = new Unit[11][];
    private static int liveActorCount = 0, actorCount = 0;

    private static int[]    scratch    = new int[4];

    private static short[]  offsetTable;
    private static int      offsetX;
    private static int      offsetY;
    private static int      farBase;
    private static int      nearBase;
    private static int      nearYBase;
    private static int      tileSize;
    private static int      marginX;
    private static int      marginY;
    private static int      stepSize;
    private static int      backOffset;
    private static int      spawnRange;
    private static int      halfWidth;

    // =================================================================
    //  Instance fields
    // =================================================================

    Unit nextActive;     // next unit in the active list
    Unit prevActive;  // previous unit in the active list
    private Unit nextDrawn;     // next unit in the draw list
    private Unit prevDrawn;  // previous unit in the draw list
    int kind;
    int id;

    int posX, posY;
    private int drawOrder;
    private int fixedX;  // posX << 8
    private int fixedY; // posY << 8
    int velX, velY;
    private int drag;
    int accelX, accelY;
    int lastPosX, lastPosY;

    private int deltaX;
    private int deltaY;
    int pendingMove = -86065491;
    private int colorIndex;
    int unitFlags;
    int extraFlags;
    int[] stats;
    private int[]     bounds;
    Unit[]   links;
    SoundPlayer animation;
    int[] params;

    boolean[] freeMeleeSlots = new boolean[8];
    boolean[] freeRangedSlots = new boolean[8];

    // =================================================================
    //  Static helper tables and shared state
    // =================================================================

    private static int[]   columnMasks;
    private static short[] statsOffsets;
    private static short[] linksOffsets;

    private static int         kindBaseCount;
    private static int[]      kindBaseOffsets;
    static int[] angleTable2;
    static Unit   actionSender;

    private static int       lastAction;
    private static int actionParam;
    private static int actionParam2;
    private static int   actionParam3;
    private static int[]      rangeTable;
    static int       scale;

    private static int     maxScale;
    private static boolean     gameSuspended;

    private static int      platformSlot;
    private static int       menuSlot;
    private static int      enemySlot;
    private static int    breakableSlot;
    private static int    spawnerSlot;
    public static int       guardSlot;
    public static int      allyIndex;
    private static int     hostSlot;
    private static int   bossSlot;
    private static int  defaultParam;

    private static int    targetX;
    private static int    targetY;

    static boolean     clamped;
    static boolean     attackTapped;
    private static boolean     autoFire;
    static boolean         paused;
    private static boolean         usingPointer;
    static boolean         attackHeld;
    static boolean     chargeHeld;
    static long lastActionMillis;

    private static byte[]    comboInputs;

    private static int      comboInputCount;

    private static byte[]   bitmapData;

    static int healthBonus;
    static int damageBonus;
    static int[] playerHealthAndDamage;
    static int[] playerParams;

    private static int     swimSpeed;
    private static byte         usedSlotMask;
    public static boolean  altMode;
    static int directionAngle;
    static int prevCursorY;
    static int[] kind35Config;
    static int[] kind1Display;
    static int[] kind31Display;
    static int[] kind1Config;
    static int[] kind31Config;
    static int[] kind35Display;
    static int[] otherKindsDisplay;
    static int[] otherKindsConfig;
    static int[] kind27Config;
    static int[] kind27Display;

    private static int       killCount2;

    private static int[]       healthDropTable;
    public static final int[] breakableSprites;

    private static int     guardTargetDistance;
    private static int       nearRange;
    private static int      nearYRange;

    private static int       farRange;

    public static final int[] scenerySprites;

    private static int     boundLow;
    private static int     boundHigh;
    private static int     projectileBoxTop;
    private static int    projectileBoxRight;
    private static int     projectileBoxBottom;

    private static int     spawnY2;

    public static final int[] checkpointSprites;

    public static byte[]     saveHeader;

    public static Unit   pendingUnit;

    private static boolean returnPass;

    public static int[][]     balanceTable;

    private static int       pendingHitSounds;
    public static int[] bossConfig;

    private static int     height2;

    private static int       largeRadius2;
    private static int     searchX;
    private static int     searchY;

    public static final int[] propSprites;

    static {
        int[] slotY = {90, 90, 90};
        int[] slotX = {160, 185, 210};
        int[] panelX = {277, 553, 553, 187, 187, 400, 603};
        int[] panelY = {375, 435, 435, 150, 150, 150, 355};
        int[] panelFlags = {1, 0, 0, 1, 1, 1, 0};
        offsetTable = new short[]{-47, 0, 85, 0, -18, 33, -46, -44, 90, -26, 150, 23, -115, 28, 88, 22};
        offsetX = -20;
        offsetY = -80;
        int[] slotX2 = {153, 177, 203};
        farBase = 40;
        nearBase = 30;
        nearYBase = 15;
        tileSize = 8;
        marginX = 60;
        marginY = 60;
        stepSize = 5;
        backOffset = -30;
        spawnRange = 150;
        halfWidth = 40;
        columnMasks = null;
        kindBaseCount = 0;
        kindBaseOffsets = null;
        angleTable2 = null;
        actionSender = null;
        rangeTable = new int[]{20, 30, 40, 35, 36, 10};
        scale = 100;
        platformSlot = 1;
        menuSlot = 2;
        enemySlot = 3;
        breakableSlot = 4;
        spawnerSlot = 5;
        guardSlot = 6;
        allyIndex = 7;
        hostSlot = 8;
        bossSlot = 9;
        defaultParam = 10;
        comboInputs = new byte[3];
        bitmapData = new byte[2];
        swimSpeed = tileSize << 8;
        altMode = false;
        directionAngle = -1;
        prevCursorY = -1;
        killCount2 = 0;
        healthDropTable = new int[3];
        breakableSprites = new int[]{6, 5, 23, 26};
        nearRange = nearBase;
        nearYRange = nearYBase;
        farRange = farBase;
        scenerySprites = new int[]{-1, 8, -1, -1, 10, -1, 15, -1, -1, 5, 16, 9, -1, -1, 14, 18, 20, 12, -1, -1, -1, -1, 25, -1, -1};
        projectileBoxTop = -(halfWidth >> 1);
        projectileBoxRight = spawnRange;
        projectileBoxBottom = halfWidth >> 1;
        spawnY2 = -1;
        checkpointSprites = new int[]{-1};
        saveHeader = new byte[64];
        pendingUnit = null;
        pendingHitSounds = 0;
        int[] barStart = {1, 37, 56, 93};
        int[] barWidth = {1, 18, 18, 18};
        int[] barEnd = {1, 56, 75, 93};
        searchX = 58;
        searchY = 30;
        propSprites = new int[]{-1, -1, -1, -1, 18, 23, -1, 24, -1, 26, 5, 7, -1, 6, 20, -1, -1, -1};
    }

    // =================================================================
    //  Static utility — tick all units, maintain layer pools
    // =================================================================

    /**
     * Tick every alive unit:
     *  1. Build the per-frame unit lists (allUnits, enemies, breakables, platforms).
     *  2. Update each live unit and unlink the ones that finished.
     */
    static void tickUnits() {
        int allCount = 0, enemyCount = 0, breakableCount = 0, platformCount = 0;

        // Runs before the per-frame lists are rebuilt below, so it scans the allUnits collected on
        // the previous tick and stops at the first null sentinel slot or the array end.
        if (player.state >= 300 && player.state <= 303) {
            for (int index = 0; index < allUnits.length && allUnits[index] != null; index++) {
                if (allUnits[index] != null
                        && (allUnits[index].kind == 21 && (allUnits[index].isIntact() && !allUnits[index].hasExtraFlag(4)
                                && (allUnits[index].posX > viewX + 17600 / scale + 15
                                    || allUnits[index].posX < viewX - 15
                                    || allUnits[index].posY < viewY - 15
                                    || allUnits[index].posY > viewY + 22000 / scale + 75))
                            || allUnits[index].kind == 28
                                && (allUnits[index].hasExtraFlag(1) && allUnits[index].state == 7 || allUnits[index].state == 0))) {
                    Unit target = allUnits[index];
                    int clampedX = target.posX;
                    int clampedY = target.posY;
                    // visible area, shrunk by the search margins
                    scratchArea[0] = viewX + searchX * 100 / scale + Game.halfTurn;
                    scratchArea[1] = viewY + searchY * 100 / scale;
                    scratchArea[2] = viewX + 17600 / scale - searchX * 100 / scale - Game.quarterTurn;
                    scratchArea[3] = viewY + 22000 / scale - searchY * 100 / scale;
                    // The clamped point sits one unit inside the area, not on its edge, so it
                    // counts as inside.
                    if (target.posX < scratchArea[0]) {
                        clampedX = scratchArea[0] + 1;
                    } else if (target.posX > scratchArea[2]) {
                        clampedX = scratchArea[2] - 1;
                    }
                    if (target.posY < scratchArea[1]) {
                        clampedY = scratchArea[1] + 1;
                    } else if (target.posY > scratchArea[3]) {
                        clampedY = scratchArea[3] - 1;
                    }
                    scratchRect[0] = target.posX;
                    scratchRect[1] = target.posY;
                    scratchRect[2] = clampedX;
                    scratchRect[3] = clampedY;
                    // does the path to the clamped point cross an edge of the area?
                    if (Game.segmentsCross(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], scratchArea[0], scratchArea[1], scratchArea[0], scratchArea[3]) == 1
                            || Game.segmentsCross(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], scratchArea[2], scratchArea[1], scratchArea[2], scratchArea[3]) == 1
                            || Game.segmentsCross(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], scratchArea[0], scratchArea[1], scratchArea[2], scratchArea[1]) == 1
                            || Game.segmentsCross(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], scratchArea[0], scratchArea[3], scratchArea[2], scratchArea[3]) == 1) {
                        int markerX = Game.cursorX;
                        int markerY = Game.cursorY;
                        int theta = computeDirection(markerX, markerY, target.posX, target.posY);
                        // Mirrors the cursor X around the direction to the target. A direction of
                        // exactly Game.quarterTurn or Game.threeQuarterTurn matches no branch and
                        // leaves markerX unchanged.
                        if (theta == 0) {
                            markerX += Game.halfTurn;
                        } else if (theta == Game.halfTurn) {
                            markerX -= Game.halfTurn;
                        } else if (theta > 0 && theta < Game.quarterTurn) {
                            markerX += Game.halfTurn - (theta << 1);
                        } else if (theta > Game.quarterTurn && theta < Game.halfTurn) {
                            markerX -= theta - Game.quarterTurn << 1;
                        } else if (theta > Game.halfTurn && theta < Game.threeQuarterTurn) {
                            markerX += (theta - Game.halfTurn << 1) - Game.halfTurn;
                        } else if (theta > Game.threeQuarterTurn && theta < Game.angleScale) {
                            markerX += theta - Game.threeQuarterTurn << 1;
                        }
                        Unit marker;
                        // Reuses the marker in link slot 2 unless unlink has already flagged it
                        // with 0x8000000. Otherwise a new child is spawned, and the direction is
                        // stored in stats[0] either way.
                        if ((marker = target.getUnitInSlot(2)) != null && !marker.hasFlag(0x8000000)) {
                            marker.setPos(markerX, markerY);
                            marker.keepAlive();
                            marker.stats[0] = theta;
                        } else {
                            target.spawnChild(markerX, markerY, 4, 5, 2).stats[0] = theta;
                        }
                    }
                }
            }
        }

        // Collection pass over layer 1 only. Units flagged 0x08, 0x08000000 or 0x20000000 are not
        // collected, but their last position is still recorded.
        Unit unit = pool[1];
        while (unit != null) {
            if ((unit.unitFlags & 0x08) == 0 && (unit.unitFlags & 0x08000000) == 0 && (unit.unitFlags & 0x20000000) == 0) {
                // Kinds 500 and above are skipped before the last-position update, so lastPosX and
                // lastPosY keep their values from init.
                if (unit.kind >= 500) {
                    unit = unit.nextActive;
                    continue;
                }
                // These kinds are neither collected nor have their last position updated.
                if (unit.kind != 22 && unit.kind != 14 && unit.kind != 7 && unit.kind != 8 && unit.kind != 9 && unit.kind != 3) {
                    allUnits[allCount++] = unit;
                    if (unit.isEnemy()) {
                        enemies[enemyCount++] = unit;
                    }
                    if (unit.kind == 16) {
                        breakables[breakableCount++] = unit;
                    }
                    if (unit.kind == 24) {
                        platforms[platformCount++] = unit;
                    }
                    unit.lastPosX = unit.posX;
                    unit.lastPosY = unit.posY;
                }
                unit = unit.nextActive;
                continue;
            }
            unit.lastPosX = unit.posX;
            unit.lastPosY = unit.posY;
            unit = unit.nextActive;
        }
        // Each list ends at the first null slot. The arrays therefore hold at most length - 1
        // units (249, 95, 95 and 63), and one more throws ArrayIndexOutOfBoundsException.
        platforms[platformCount]  = null;  // sentinel
        enemies[enemyCount]  = null;  // sentinel
        breakables[breakableCount] = null;
        allUnits[allCount] = null;

        for (int i = 0; i < 4; i++) {
            Unit current = pool[i];
            while (current != null) {
                if ((current.unitFlags & 0x08) == 0 && (current.unitFlags & 0x08000000) == 0) {
                    // The next link is read before update, because update or unlink can clear
                    // nextActive.
                    Unit next = current.nextActive;
                    if ((current.unitFlags & 0x100) != 0) {
                        current.setVisible(false);
                        current.handleAction(11, -1, -1);
                    } else {
                        current.update();
                    }
                    // The player's box from its animation frame, for the triggers that watch it (they
                    // are updated after it). The player answers event 6 with the box it holds, so
                    // computeHitBox only places it (turning it once more for a player facing left).
                    if (current == player) {
                        player.loadFrameBox(0);
                        player.computeHitBox();
                    }
                    // 0x40000000 gives one extra tick. The first pass only clears it, and a later
                    // pass may unlink the unit.
                    if ((current.unitFlags & 0x20000000) != 0) {
                        if ((current.unitFlags & 0x40000000) != 0) {
                            current.clearFlags(0x40000000);
                        } else if (0 != current.addFlags(0x8000000)) {
                            current.unlink(1);
                        }
                    }
                    current = next;
                    continue;
                }
                // unlink clears nextActive, so the next link is read first here too.
                Unit next = current.nextActive;
                if ((current.unitFlags & 0x01000000) != 0) {
                    current.unlink(1);
                }
                current = next;
            }
        }

        // This is an exact equality with 0x40000, not a bit test, so any other bit set in mode
        // suppresses the call.
        if (cameraActor != null && player.mode == 262144) {
            cameraActor.handleAction(12, -1, -1);
        }
    }

    /**
     * Insert a unit into the draw list of layer 1, sorted by draw order, then y, then x.
     */
    private static void insertDrawSorted(Unit unit, int layer) {
        Unit prev = null, next;
        next = drawListHeads[1];
        while (next != null) {
            // Packs draw order, y and x into one int. Ordering holds only while posX and posY stay
            // in 0..1023 and drawOrder stays small enough that drawOrder << 20 does not overflow.
            int key = (unit.drawOrder << 20) + (unit.posY << 10) + unit.posX;
            int nextKey = (next.drawOrder << 20) + (next.posY << 10) + next.posX;
            // Using <= puts a new unit before existing units with an equal key.
            if (key <= nextKey) {
                break;
            }
            prev = next;
            next = next.nextDrawn;
        }
        // Both draw links are overwritten here, so stale links from an earlier list do not
        // matter.
        unit.prevDrawn = prev;
        unit.nextDrawn = next;
        if (prev == null) {
            drawListHeads[1] = unit;
        } else {
            prev.nextDrawn = unit;
        }
        if (next != null) {
            next.prevDrawn = unit;
        }
    }

    /**
     * Rebuild the draw list of layer 1 from the units inside their
     * visibility window, then run the listed units of every layer.
     */
    static void drawUnits() {
        // Only layer 1's draw list is rebuilt. The other layers' draw lists are run below
        // unchanged.
        drawListHeads[1] = null;

        for (Unit k = pool[1]; k != null; k = k.nextActive) {
            // A unit flagged 0x10000000 sits out exactly one refresh, because the flag is cleared
            // instead.
            if ((k.unitFlags & 0x10000000) == 0 && (k.unitFlags & 0x08) == 0 && (k.unitFlags & 0x08000000) == 0) {
                if ((k.unitFlags & 0x10) == 0
                        && ((player.extraFlags & 0x0800) == 0 || k.alwaysActive()
                            || k.kind == -4 && k.mode == 8
                            || k.mode == 11
                            || k.kind >= 501 || k.kind == -2)) {
                    // These kind and subtype pairs are always listed, whatever their
                    // position.
                    if (k.kind == 21 && k.params[6] == 0 && k.params[3] == 0) {
                        insertDrawSorted(k, 1);
                    } else if (k.kind == 14 && k.params[6] == 15 && k.params[3] == 4) {
                        insertDrawSorted(k, 1);
                    } else if (k.kind == 22 && k.params[6] == 9 && k.params[3] == 34) {
                        insertDrawSorted(k, 1);
                    } else if (k.kind == 44 && (k.id == 2021 || k.id == 2027) && Game.currentRoom == 7) {
                        insertDrawSorted(k, 1);
                    } else {
                        int drawOrder = k.drawOrder;
                        // init sets drawOrder to 70, so by default the window used is the one for
                        // 30 and above.
                        if (drawOrder > 20 && k.kind != 502 && k.kind != 504 && k.kind != 503) {
                            if (drawOrder < 30) {
                                if (k.animation.sequence == Game.sprites[26]) {
                                    // With scale 100 the window runs from viewX - 264 to viewX +
                                    // 440 and from viewY - 55 to viewY + 495. The integer division
                                    // is done left to right (176 * 3 / 2 = 264, 220 * 9 / 4 =
                                    // 495).
                                    scratchRect[0] = viewX - 17600 / scale * 3 / 2;
                                    scratchRect[1] = viewY - 22000 / scale / 4;
                                    scratchRect[2] = viewX + 17600 / scale + 17600 / scale * 3 / 2;
                                    scratchRect[3] = viewY + 22000 / scale * 9 / 4;
                                } else {
                                    scratchRect[0] = SoundPlayer.layerState[0][13] - 44;
                                    scratchRect[1] = SoundPlayer.getLayerY(0) - 55;
                                    scratchRect[2] = SoundPlayer.layerState[0][13] + Game.SCREEN_WIDTH + 44;
                                    scratchRect[3] = SoundPlayer.getLayerY(0) + Game.SCREEN_HEIGHT + 55;
                                }
                            } else if (k.kind != 24 && k.kind != 42) {
                                // With scale 100 this is a quarter-view margin: x from viewX - 44
                                // to viewX + 220, y from viewY - 55 to viewY + 275.
                                scratchRect[0] = viewX - 17600 / scale / 4;
                                scratchRect[1] = viewY - 22000 / scale / 4;
                                scratchRect[2] = viewX + 17600 / scale + 17600 / scale / 4;
                                scratchRect[3] = viewY + 22000 / scale + 22000 / scale / 4;
                            } else {
                                // Kinds 24 and 42 get half a view of margin horizontally: x from
                                // viewX - 88 to viewX + 264 at scale 100.
                                scratchRect[0] = viewX - 17600 / scale / 2;
                                scratchRect[1] = viewY - 22000 / scale / 4;
                                scratchRect[2] = viewX + 17600 / scale + 17600 / scale / 2;
                                scratchRect[3] = viewY + 22000 / scale + 22000 / scale / 4;
                            }
                        } else {
                            // A fixed 176 by 220 rectangle, not offset by viewX or viewY.
                            scratchRect[0] = 0;
                            scratchRect[1] = 0;
                            scratchRect[2] = Game.SCREEN_WIDTH;
                            scratchRect[3] = Game.SCREEN_HEIGHT;
                        }
                        boolean visible = scratchRect != null
                                && k.posX >= scratchRect[0] && k.posX <= scratchRect[2]
                                && k.posY >= scratchRect[1] && k.posY <= scratchRect[3];
                        if (visible) {
                            k.prevDrawn = null;
                            k.nextDrawn = null;
                            insertDrawSorted(k, 1);
                        } else {
                            advanceAnimation(k, 256);
                        }
                    }
                } else {
                    advanceAnimation(k, 256);
                }
            } else {
                k.clearFlags(0x10000000);
            }
        }

        for (int lyr = 0; lyr < 4; lyr++) {
            for (Unit mv = drawListHeads[lyr]; mv != null; mv = mv.nextDrawn) {
                if (mv.animation != null) {
                    mv.animation.transform = mv.unitFlags & 7;
                }

                // render runs only when handleAction returns -1 for action 1.
                if (-1 == mv.handleAction(1, -1, -1)) {
                    mv.render();
                }

                // Runs once per listed kind 505 unit. Each one takes 10 from player.stats[15]
                // while status 0x100000 is set, and the value bottoms out at 0, which also clears
                // the status. Example: 25 becomes 15, then 5, then 0.
                if (mv.kind == 505 && player.stats[15] != 0) {
                    int cramp = player.stats[15];
                    if (player.hasExtraFlag(0x100000)) {
                        cramp -= 10;
                    }
                    if (cramp <= 0) {
                        player.clearExtraFlags(0x100000);
                        cramp = 0;
                    }
                    player.stats[15] = cramp;
                }
            }
        }
    }

    /** Unlinks every unit of every layer, active and drawn. */
    static void unlinkAll() {
        // Each unlink moves the head to the next unit, so these loops end once the lists are
        // empty. Every unit also gets action 9 through unlink.
        for (int layer = 0; layer < 4; layer++) {
            while (pool[layer] != null) {
                pool[layer].unlink(layer);
            }
            while (drawListHeads[layer] != null) {
                drawListHeads[layer].unlink(layer);
            }
        }
    }

    /**
     * Insert a unit into the active list of layer 1, sorted ascending by sortOrder().
     */
    private static void insertActiveSorted(Unit unit, int layer) {
        Unit prev = null, next;
        next = pool[1];
        while (next != null) {
            // Using <= puts a new unit ahead of existing units with the same sort key, so the
            // newest comes first.
            if (unit.sortOrder() <= next.sortOrder()) {
                break;
            }
            prev = next;
            next = next.nextActive;
        }
        unit.prevActive = prev;
        unit.nextActive = next;
        if (prev == null) {
            pool[1] = unit;
        } else {
            prev.nextActive = unit;
        }
        if (next != null) {
            next.prevActive = unit;
        }
    }

    /** Sort key of this unit's kind in the active list. */
    private int sortOrder() {
        int sortKey;
        // Ascending order in the active list is 500, then 503 and 504, then 7, then 0, then all
        // other kinds, then 8.
        switch (kind) {
            case 0: sortKey = 100; break;
            case 7: sortKey = 20; break;
            case 8: sortKey = 899; break;
            case 500: sortKey = 10; break;
            case 503:
            case 504: sortKey = 15; break;
            default: sortKey = 200; break;
        }
        return sortKey;
    }

    final void remove() {
        unlink(1);
    }

    /** Marks this unit removed and unlinks it from the active and draw lists of a layer. */
    private void unlink(int layer) {
        // Action 9 runs while the unit is still linked and not yet flagged 0x08000000.
        handleAction(9, 0, 0);
        // Only units flagged 0x20000000 with id below -3000 are counted in liveActorCount.
        if (hasFlag(0x20000000) && id < -3000) {
            liveActorCount--;
        }
        // tickUnits and drawUnits skip units carrying this flag.
        unitFlags |= 0x08000000;

        // Detaches from both the active list and the draw list of the given layer, and clears
        // all four links. A unit that was only in one list leaves the other list's head unchanged.
        if (prevActive != null) {
            prevActive.nextActive = nextActive;
        } else if (pool[layer] == this) {
            pool[layer] = nextActive;
        }
        if (nextActive != null) {
            nextActive.prevActive = prevActive;
        }
        nextActive = null;
        prevActive = null;

        if (prevDrawn != null) {
            prevDrawn.nextDrawn = nextDrawn;
        } else if (drawListHeads[layer] == this) {
            drawListHeads[layer] = nextDrawn;
        }
        if (nextDrawn != null) {
            nextDrawn.prevDrawn = prevDrawn;
        }
        nextDrawn = null;
        prevDrawn = null;
    }

    /** Find an active unit of layer 1 by its id. */
    public static Unit findById(int token) {
        // Negative tokens never match. Only layer 1's active list is searched, and the first match
        // wins.
        if (token < 0) return null;
        for (Unit j = pool[1]; j != null; j = j.nextActive) {
            if (j.id == token) {
                return j;
            }
        }
        return null;
    }

    /**
     * The params layout is: 0 id, 1 x, 2 y, 3 animation, 4 unitFlags, 5 extraFlags, 6 and 7
     * subtype indices. The array itself is kept as params, not copied.
     */
    private void init(int kind, int[] params, Sequence seq) {
        this.kind = kind;
        id = params[0];

        lastPosX  = posX  = params[1];
        lastPosY = posY  = params[2];
        // Fixed point with 8 fraction bits, so posX 10 is stored as 2560.
        fixedX  = (posX << 8);
        fixedY = (posY << 8);
        resetMotion();
        unitFlags = params[4];
        extraFlags = params[5];

        // 70 is at least 30, which selects the quarter-view visibility window in
        // drawUnits.
        drawOrder = 70;

        this.params = params;
        bounds     = new int[4];

        int linkCount = getLinksOffset(this.kind, 13);
        int statCount = getStatsOffset(this.kind, 13);
        if (linkCount > 0) links = new Unit[linkCount];
        if (statCount > 0) stats = new int[statCount];

        // Pick the sequence from the sprite index tables when none is given
        Sequence sequence = seq;
        if (seq == null && this.kind > -1 && this.kind < 500) {
            int sid = SpriteIndexTable.spriteIds[this.kind];

            // Subtype indices must fit their tables: 0 to 3 for kind 16, only 0 for kind 12, and
            // below 25 or 18 for kinds 14 and 22. A -1 from the table keeps the default only for
            // kind 14. For kinds 12 and 22 it leaves the unit with no sequence.
            switch (this.kind) {
                case 12:
                    sid = checkpointSprites[this.params[7]];
                    break;
                case 14:
                    if (scenerySprites[this.params[6]] != -1) sid = scenerySprites[this.params[6]];
                    break;
                case 16:
                    sid = breakableSprites[this.params[6]];
                    break;
                case 22:
                    sid = propSprites[this.params[6]];
                    break;
                default:
                    break;
            }

            if (sid != -1) {
                sequence = Game.sprites[sid];
            }
        }
        if (sequence != null) {
            animation = new SoundPlayer(sequence, posX, posY);
            if (animation != null) {
                playAnim(params[3]);

                if (this.kind == -2 && params[3] == 4) {
                    animation.colorIndex = 1;
                }
            }
        }

        computeHitBox();

        switch (this.kind) {
            case -2:
                playAnimWith(animation.sequenceIndex, -1);
                break;

            case 0:
                // Each kind 0 unit created replaces the global player.
                player = this;
                break;

            default:
                break;
        }

        // Kinds 500 and above and negative kinds skip the initial moveTo.
        if (this.kind > -1 && this.kind < 500) {
            moveTo(-1, -1);
        }
    }

    // =================================================================
    //  Update lifecycle
    // =================================================================

    /**
     * Per-frame unit logic. While Game.gameFlags[2] is set only kinds 0 and 500 run.
     */
    final void update() {
        // While Game.gameFlags[2] is set, units of other kinds do nothing at all this tick.
        if (Game.gameFlags[2]) {
            if (kind == 0 || kind == 500) {
                handleAction(0, -1, -1);
                return;
            }
        } else {
            handleAction(0, -1, -1);
        }
    }


    /**
     * eventId 0 is the per-tick update and eventId 1 the draw pass; eventId 3 sets up the current
     * state. The result is 1 when kind handled the event and -1 otherwise; a few paths return 0.
     */
    public final int handleAction(int eventId, int arg1, int arg2) {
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
                stateMillis += Game.frameTime;
            }
        }

        switch (kind) {
            case -9:
                return handlePickupEvent(eventId);
            case -8:
                return handleProjectileEvent(eventId);
            case -6:
                switch (eventId) {
                    case 0:
                        switch (state) {
                            case 1:
                            case 2:
                                if (!animation.isDone()) {
                                    keepAlive();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        posX = 88 + viewX;
                        posY = marginY + viewY;
                        // The bar is shown only while the player's stats[9] and stats[10] differ.
                        // The player's update (eventId 0) copies stats[10] into stats[9] once its
                        // cooldown passes 10, which hides the bar.
                        if (player.stats[9] != player.stats[10]) {
                            int barX = posX - viewX - 60;
                            // Bit 31 of extraFlags keeps the bar at the unit's height and also
                            // suppresses render() below.
                            int barY = posY - viewY - (hasExtraFlag(Integer.MIN_VALUE) ? 0 : 50);
                            Game.sprites[4].drawCell(Game.screenGraphics, 18, 0, barX, barY, 0);
                            // The fill is (10 - cooldown) tenths of (stats[10] - stats[9]) * (130
                            // / stats[10]). With stats[10] = 65, stats[9] = 13 and cooldown 0,
                            // this is 52 * 2 = 104 pixels. Because 130 / stats[10] is integer
                            // division, stats[10] must be nonzero, and values above 130 give an
                            // empty bar.
                            int fill = (10 - player.getCooldown()) * ((player.stats[10] - player.stats[9]) * (130 / player.stats[10])) / 10;
                            Game.setClip(Game.screenGraphics, barX + 8, barY + 3, fill, 8);
                            Game.sprites[4].drawCell(Game.screenGraphics, 19, 0, barX, barY, 0);
                            Game.setClip(Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                        }

                        if (!hasExtraFlag(Integer.MIN_VALUE)) {
                            render();
                        }
                        break;
                    case 3:
                        switch (state) {
                            case 1:
                                moveToState(3);
                                break;
                            case 2:
                                moveToState(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        // Only an idle unit, state 0, reacts to bit 0x8000000 of arg1. It clears
                        // both high flags and is kept alive, and this path alone returns 0
                        // instead of 1.
                        if ((arg1 & 0x8000000) != 0 && state == 0) {
                            clearFlags(134217728);
                            clearFlags(268435456);
                            keepAlive();
                            moveToState(2);
                            return 0;
                        }
                        break;
                    default:
                        return -1;
                }
                return 1;
            case -4:
                return handleTimedEffectEvent(eventId);
            case -3:
                switch (eventId) {
                    case -4:
                        addKindBase(kind, 1, 0);
                        break;
                    case -2:
                    case -1:
                    case 0:
                    case 2:
                    case 3:
                    case 6:
                        break;
                    case 1:
                        if (!Game.pausedGame && Game.gameMode == Game.MODE_PLAY) {
                            // For cell 5 of sprite sheet 4, stats[0] is published through slot 16
                            // only while that slot is locked, so the unlock must follow the draw.
                            // The break skips the generic render().
                            if (animation.sequence == Game.sprites[4] && animation.sequenceIndex == 5) {
                                Game.enableEffect(16, true);
                                Game.effectSettings[16][0] = stats[0];
                                int drawX = posX - viewX;
                                int drawY = posY - viewY;
                                animation.transform = unitFlags & 7;
                                animation.offsetX = drawX;
                                animation.offsetY = drawY;
                                animation.draw();
                                Game.disableEffect(16, true);
                                advanceAnimationInPlay();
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
                return handleEffectEvent(eventId);
            case 0:
                switch (eventId) {
                    case -4:
                        enableColumn(kind, 2);
                        enableColumn(kind, 9);
                        enableColumn(kind, 3);
                        enableColumn(kind, 8);
                        enableColumn(kind, 12);
                        enableColumn(kind, 7);
                        enableColumn(kind, 10);
                        addKindBase(kind, 16, defaultParam);
                        setKindValue(kind, 62);
                        break;
                    case -2: {
                        boolean savedStart = Game.gameMode == Game.MODE_SAVED_START;
                        // Header fields are read from fixed byte offsets of Game.saveBuffer; the
                        // offsets leave gaps between fields. savedCoinCount is read only in mode
                        // 14, and other modes keep its previous value.
                        Game.savedScore = Game.readInt(Game.saveBuffer, 0);
                        Game.savedStage = Game.readShort(Game.saveBuffer, 4);
                        Game.savedArea = Game.readShort(Game.saveBuffer, 7);
                        Game.savedKillCount = Game.readInt(Game.saveBuffer, 11);
                        Game.savedShotCount = Game.readInt(Game.saveBuffer, 15);
                        Game.savedHitCount = Game.readInt(Game.saveBuffer, 19);
                        if (savedStart) {
                            Game.savedCoinCount = Game.readInt(Game.saveBuffer, 23);
                        }

                        Game.savedPlayTime = Game.readInt(Game.saveBuffer, 27);
                        moveTo(131072, 0);

                        for (int node = 0; node < freeMeleeSlots.length; ++node) {
                            freeMeleeSlots[node] = true;
                        }

                        for (int node = 0; node < freeRangedSlots.length; ++node) {
                            freeRangedSlots[node] = true;
                        }

                        followPlayer(3);
                        // In mode 14 the previous health values are kept. Elsewhere health grows
                        // by a quarter of playerHealthAndDamage[0] per hit. With
                        // playerHealthAndDamage[0] = 40 and healthBonus = 2, the result is
                        // 40 + 80 / 4 = 60, and the product is taken before the division.
                        if (Game.gameMode != Game.MODE_SAVED_START) {
                            setMaxHealth(playerHealthAndDamage[0] + playerHealthAndDamage[0] * healthBonus / 4);
                            setHealth(playerHealthAndDamage[0] + playerHealthAndDamage[0] * healthBonus / 4);
                        }

                        stats[1] = getHealth();
                        player.stats[15] = 0;
                        clamped = true;
                        setFacingLeft(false);
                        break;
                    }
                    case -1: {
                        // This unit becomes the shared player before anything below reads player.
                        // The setup for eventId -2 does not reassign it.
                        player = this;
                        moveTo(131072, 0);

                        for (int node = 0; node < freeMeleeSlots.length; ++node) {
                            freeMeleeSlots[node] = true;
                        }

                        for (int node = 0; node < freeRangedSlots.length; ++node) {
                            freeRangedSlots[node] = true;
                        }

                        followPlayer(3);
                        // Here health grows by a tenth of playerHealthAndDamage[0] per hit. With
                        // 40 and healthBonus = 3, the result is 40 + 120 / 10 = 52.
                        setMaxHealth(playerHealthAndDamage[0] + playerHealthAndDamage[0] * healthBonus / 10);
                        setHealth(playerHealthAndDamage[0] + playerHealthAndDamage[0] * healthBonus / 10);
                        stats[0] = 0;
                        stats[1] = getHealth();
                        player.stats[15] = 0;
                        clamped = true;
                        scale = 100;
                        resetAll();
                        // height2 and largeRadius2 are shared statics read once here. The ground
                        // probes in states 301 and 302 depend on height2.
                        height2 = Game.sprites[2].getFrameHeight(2);
                        largeRadius2 = Game.sprites[2].getFrameWidth(61);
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

                            if (state == 15 && Game.getMode() != 11 && Game.getMode() != 5) {
                                attackHeld = false;
                                chargeHeld = false;
                            }

                            // Breaking out of this block skips only input handling. step() and
                            // collision below still run.
                            inputHandling:
                            {
                                // In mode 29 while updateCount is at most 1, scripted action types
                                // consume the whole tick and no player input is read. Types 1 and 8
                                // map subAction 0, 1 and 2 to the same comboInputCount and packet
                                // values.
                                if (Game.gameMode == 29 && Game.updateCount <= 1) {
                                    boolean skip = false;
                                    switch (Game.actionType) {
                                        case 1:
                                            switch (Game.subAction) {
                                                case 0:
                                                    comboInputCount = 0;
                                                    setComboInputs(0, 0);
                                                    break;
                                                case 1:
                                                    comboInputCount = 0;
                                                    setComboInputs(1, 0);
                                                    break;
                                                case 2:
                                                    comboInputCount = 1;
                                                    setComboInputs(1, 1);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            moveToState(2);
                                            skip = true;
                                            break;
                                        case 2: {
                                            player.animation.play(71, 1);
                                            player.links[allyIndex] = allocActor(-3, posX, posY, 4, 0, Game.sprites[10]);
                                            player.links[allyIndex].drawOrder = drawOrder + 1;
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
                                                    player.links[allyIndex] = allocActor(-3, posX, posY, 28, 0, Game.sprites[10]);
                                                    player.links[allyIndex].drawOrder = drawOrder + 1;
                                                    links[menuSlot] = allocActor(-3, posX, posY, 37, 0, Game.sprites[10]);
                                                    links[menuSlot].setFacingLeft(hasFlag(1));
                                                    links[menuSlot].drawOrder = 209;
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
                                                    comboInputCount = 0;
                                                    setComboInputs(0, 0);
                                                    break;
                                                case 1:
                                                    comboInputCount = 0;
                                                    setComboInputs(1, 0);
                                                    break;
                                                case 2:
                                                    comboInputCount = 1;
                                                    setComboInputs(1, 1);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            moveToState(2);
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
                                // and 2 then change to mode 29. Subaction 3 advances only for
                                // type 8 with menuIndex 7.
                                if (Game.gameMode == 29 && (Game.actionType == 1 || Game.actionType == 8) && Game.subAction <= 3 && Game.subAction > 0) {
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
                                    attackTapped = false;
                                    paused = false;
                                    autoFire = false;
                                    clamped = false;
                                    Game.clearInput();
                                    // Keys take priority over the pointer in choosing the input
                                    // mode. Pointer input also marks the unit with extra flag 32.
                                    if (Game.pressedKeys() != 0) {
                                        usingPointer = false;
                                    } else if (Game.pointerPresses() != 0) {
                                        usingPointer = true;
                                        addExtraFlags(32);
                                    }

                                    // Buttons 11 and 5 are treated as the same action. Holding
                                    // either one takes precedence over button 6.
                                    if (!Game.isKeyPressed(11) && !Game.isKeyPressed(5)) {
                                        if (Game.isKeyPressed(6)) {
                                            if (hasExtraFlag(1024)) {
                                                chargeHeld = false;
                                                break inputHandling;
                                            }

                                            chargeHeld = true;
                                            lastActionMillis = System.currentTimeMillis();
                                        } else if (animation.sequenceIndex == 1) {
                                            chargeHeld = false;
                                        }
                                    } else if (!Game.keyLatch) {
                                        if (hasExtraFlag(4)) {
                                            attackHeld = false;
                                            break inputHandling;
                                        }

                                        if (!Game.shootLatch && Game.gameMode == Game.MODE_PLAY) {
                                            attackHeld = true;
                                            lastActionMillis = System.currentTimeMillis();
                                        }
                                    }

                                    if (Game.isKeyReleased(11) || Game.isKeyReleased(5)) {
                                        if (Game.keyLatch) {
                                            autoFire = true;
                                        } else if (Game.shootLatch) {
                                            Game.shootLatch = false;
                                        } else {
                                            attackHeld = false;
                                            attackTapped = true;
                                        }

                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isKeyReleased(6)) {
                                        chargeHeld = false;
                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isKeyReleased(10) || Game.isKeyReleased(12)) {
                                        chargeHeld = false;
                                        Game.inputConsumed = true;
                                    }

                                    if (Game.isKeyReleased(8) && (animation.sequenceIndex == 1 || animation.sequenceIndex == 63)) {
                                        paused = true;
                                    }

                                    // Any consumed button cancels both held actions for this tick.
                                    if (Game.inputConsumed) {
                                        clamped = true;
                                        attackHeld = false;
                                        chargeHeld = false;
                                        if (hasExtraFlag(1028)) {
                                            clearExtraFlags(1028);
                                            break inputHandling;
                                        }
                                    }

                                    if (Game.isKeyReleased(6)) {
                                        paused = true;
                                    } else if (Game.isKeyReleased(6)) {
                                        autoFire = true;
                                    }
                                }
                            }

                            step();
                            // Collision correction is skipped while debugSwitches[2] is set. It is
                            // also skipped in modes 196608 and 262144 and in states 17 and 102.
                            if (!Game.debugSwitches[2]) {
                                if (!isPassable(posX, posY) && mode != 196608 && mode != 262144 && state != 17 && state != 102) {
                                    boolean overlapping = false;
                                    Unit other;

                                    // The scan stops at the first null entry, so platforms must be
                                    // packed from index 0 with no gaps.
                                    for (int index = 0; index < platforms.length && (other = platforms[index]) != null; ++index) {
                                        if (pointInRect(posX, posY, other.bounds)) {
                                            overlapping = true;
                                            // Among all units whose bounds contain the point, the
                                            // one with the smallest posX wins. The current target
                                            // is also replaced when it is null, flagged 134217728,
                                            // or no longer contains the point, so a stale target
                                            // is never kept over an overlapping one.
                                            if (links[platformSlot] == null || links[platformSlot].hasFlag(134217728) || !pointInRect(posX, posY, links[platformSlot].bounds) || links[platformSlot] != null && links[platformSlot].posX > other.posX) {
                                                links[platformSlot] = other;
                                            }
                                        }
                                    }

                                    if (!overlapping) {
                                        if (links[platformSlot] == null) {
                                            // Positions here are 8.8 fixed point, and >> 8
                                            // converts to whole pixels. A deltaX of 768 steps back
                                            // 3 pixels, and the half step is 384 >> 8 = 1 pixel.
                                            // The full step back on x is tried first, then a half
                                            // step on both axes, then a step back on y alone, and
                                            // both axes last.
                                            if (isPassable(posX - (deltaX >> 8), posY)) {
                                                if (velX < 0) {
                                                    if (isPassable(posX - (deltaX / 2 >> 8), (player.fixedY - player.deltaY >> 8) + (deltaX / 2 >> 8))) {
                                                        player.setPosX(posX - (deltaX / 2 >> 8));
                                                        player.setPosY((player.fixedY - player.deltaY >> 8) + (deltaX / 2 >> 8));
                                                    } else {
                                                        player.setPosX(player.fixedX - player.deltaX >> 8);
                                                    }
                                                } else if (velX > 0) {
                                                    if (isPassable(posX - (deltaX / 2 >> 8), (player.fixedY - player.deltaY >> 8) + (deltaX / 2 >> 8))) {
                                                        player.setPosX(posX - (deltaX / 2 >> 8));
                                                        player.setPosY((player.fixedY - player.deltaY >> 8) + (deltaX / 2 >> 8));
                                                    } else {
                                                        player.setPosX(player.fixedX - player.deltaX >> 8);
                                                    }
                                                } else {
                                                    player.setPosX(player.fixedX - player.deltaX >> 8);
                                                }
                                            } else if (isPassable(posX, posY - (deltaY >> 8))) {
                                                player.setPosY(player.fixedY - player.deltaY >> 8);
                                            } else {
                                                player.setPosX(player.fixedX - player.deltaX >> 8);
                                                player.setPosY(player.fixedY - player.deltaY >> 8);
                                            }
                                        } else if (!links[platformSlot].hasFlag(134217728)) {
                                            player.setPosX(player.fixedX - player.deltaX >> 8);
                                            player.setPosY(player.fixedY - player.deltaY >> 8);
                                        } else {
                                            // An overlapping target that carries flag 134217728
                                            // sends this unit to state 102 in mode 65536 and
                                            // releases the target.
                                            moveTo(65536, 102);
                                            links[platformSlot] = null;
                                        }
                                    }
                                } else {
                                    links[platformSlot] = null;
                                }
                            }

                            int range;
                            if ((range = getInvulnerableTicks()) > 0) {
                                setInvulnerableTicks(range - 1);
                            }

                            // mode holds the movement mode in multiples of 65536: 65536, 131072,
                            // 196608 and 262144.
                            switch (mode) {
                                case 65536:
                                    updateHurtMode();
                                    break;
                                case 131072:
                                    updateNormalMode();
                                    break;
                                case 262144:
                                    updateSwimMode();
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
                            applyPendingMove();
                        }
                        break;
                    case 1: {
                        if (Game.gameMode == 29 && Game.actionType == 2 && attackHeld && player.animation.sequenceIndex == 70) {
                            Game.sprites[10].drawCell(Game.screenGraphics, 3, Game.updateCount % Game.sprites[10].getAnimFrameCount(3), player.posX - viewX, player.posY - viewY, 0);
                            Game.sprites[10].drawCell(Game.screenGraphics, 38, Game.updateCount % Game.sprites[10].getAnimFrameCount(38), player.posX - viewX, player.posY - viewY, 0);
                        }

                        if (animation.sequenceIndex != 42 && animation.sequenceIndex != 99 && animation.sequenceIndex != 100) {
                            if (!hasExtraFlag(4096)) {
                                if (mode == 262144) {
                                    // In mode 262144 the shadow stays on the ground line stats[3]
                                    // instead of under the unit, and only over tile 0. The ellipse
                                    // is 37 by 11, offset by -18/-5 to centre it. At scale 100,
                                    // which is 1:1, an unit 50 pixels right of the view puts the
                                    // ellipse at x 32.
                                    if (stats[3] > 0 && Game.tileAt(posX, stats[3]) == 0) {
                                        Game.screenGraphics.setColor(0);
                                        int shadowX = (posX - viewX) * scale / 100 - 18;
                                        int shadowY = (stats[3] - viewY) * scale / 100 - 5;
                                        Game.fillArc(Game.screenGraphics, shadowX, shadowY, 37, 11, 0, 360);
                                    }
                                } else if (animation.sequenceIndex == 83) {
                                    loadFrameBox(1);
                                    // For sequence 83 the shadow is placed under the bounds edge
                                    // picked by flag 1, instead of under posX.
                                    int footX = posX + (hasFlag(1) ? bounds[2] : bounds[0]) - viewX;
                                    Game.screenGraphics.setColor(0);
                                    int shadowX = footX * scale / 100 - 18;
                                    int shadowY = (posY - viewY) * scale / 100 - 5;
                                    Game.fillArc(Game.screenGraphics, shadowX, shadowY, 37, 11, 0, 360);
                                } else if (state != 201) {
                                    Game.screenGraphics.setColor(0);
                                    int shadowX = (posX - viewX) * scale / 100 - 18;
                                    int shadowY = (posY - viewY) * scale / 100 - 5;
                                    Game.fillArc(Game.screenGraphics, shadowX, shadowY, 37, 11, 0, 360);
                                }
                            }

                            drawBody();
                            // This holds only in modes 16 and 29.
                            if ((Game.gameMode == Game.MODE_PLAY || Game.gameMode == 17 || Game.gameMode == 29) && Game.gameMode != 17) {
                                advanceAnimation(this, 256);
                            }

                            if (animation.sequenceIndex == 40 && Game.gameMode == Game.MODE_PLAY) {
                                // Alternates between cells 0 and 1 on every frame.
                                Game.sprites[10].drawCell(Game.screenGraphics, 18, frame % 2, (posX - viewX) * scale / 100, (posY - viewY) * scale / 100, unitFlags);
                            }
                            break;
                        }

                        int drawX = posX - viewX;
                        int drawY = posY - viewY;
                        if (Game.gameMode == Game.MODE_PLAY && animation.sequenceIndex != 100) {
                            Game.sprites[10].drawCell(Game.screenGraphics, 21, frame % 2, drawX, drawY, unitFlags);
                        }

                        animation.transform = unitFlags & 7;
                        animation.offsetX = drawX;
                        animation.offsetY = drawY;
                        animation.draw();
                        if (Game.gameMode == Game.MODE_PLAY && animation.sequenceIndex != 100) {
                            Game.sprites[10].drawCell(Game.screenGraphics, 19, frame % Game.sprites[10].getAnimFrameCount(19), drawX, drawY, unitFlags);
                        }

                        advanceAnimationInPlay();
                        break;
                    }
                    case 2:
                        if (state == 101) {
                            return 0;
                        }
                        break;
                    case 3:
                        switch (mode) {
                            case 65536: {
                                // The hit counters are reset unless actionSender is a kind-35 unit
                                // carrying extra flag 64.
                                if (actionSender == null || actionSender.kind != 35 || !actionSender.hasExtraFlag(64)) {
                                    stats[11] = 0;
                                    Game.spawnCounter = 0;
                                }

                                switch (state) {
                                    case 100: {
                                        resetMotion();
                                        if (lastAction != 2017 && lastAction != 2012 && lastAction != 2018) {
                                            if (lastAction == 2026) {
                                                moveTo(131072, 18);
                                            } else {
                                                setAnimation(7, 131072, 0);
                                            }
                                        } else {
                                            int speed = playerParams[15];
                                            if (lastAction != 2012 && lastAction != 2018) {
                                                setAnimation(19, 131072, 0);
                                            } else {
                                                animation.play(57, 1);
                                                speed = playerParams[16];
                                            }

                                            // While the player's animation is on item 8, the hit
                                            // still plays its animation but does not push the
                                            // unit.
                                            if (player.animation.itemIndex == 8) {
                                                speed = 0;
                                            }

                                            // pushed away from the unit that hit it
                                            int push = actionSender.posX < posX ? speed : -speed;
                                            velX = push << 8;
                                            if (mode != 262144) {
                                                // The facing flag follows the push direction, except
                                                // in mode 262144 where it is left unchanged.
                                                if (push < 0) {
                                                    setFacingLeft(false);
                                                } else {
                                                    setFacingLeft(true);
                                                }
                                            }
                                        }

                                        loadFrameBox(0);
                                        break;
                                    }
                                    case 101:
                                        resetMotion();
                                        animation.play(8, 1);
                                        break;
                                    case 102:
                                        resetMotion();
                                        // 8960 is 35 << 8, which is 35 pixels per tick in 8.8
                                        // fixed point.
                                        velY = 8960;
                                        playAnim(50);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 131072: {
                                switch (state) {
                                    case 0:
                                    case 9:
                                        // Only the high 16 bits of previousModeAndState are
                                        // compared, which hold the same mode values as mode. This
                                        // resumes the game only when the unit is coming back from
                                        // mode 262144.
                                        if ((previousModeAndState & ~0xffff) == 262144) {
                                            gameSuspended = false;
                                            setDrawScale(100);
                                        }

                                        resetMotion();
                                        playAnim(96);
                                        break;
                                    case 1:
                                    case 17:
                                        bitmapData[0] = 0;
                                        // Both paths play animation 4, so the branch changes
                                        // nothing.
                                        if (prevCursorY < 49 && animation.sequenceIndex != 4) {
                                            playAnim(4);
                                            break;
                                        }

                                        playAnim(4);
                                        break;
                                    case 2:
                                    case 3: {
                                        comboInputs[2] = 0;
                                        comboInputs[1] = 0;
                                        comboInputs[0] = 0;
                                        comboInputCount = 0;
                                        resetMotion();
                                        setBounds(playerParams[0], playerParams[1], playerParams[2], playerParams[3]);
                                        updateSlots();
                                        if (state == 3) {
                                            playAnimWith(73, 0);
                                            Unit effect = spawnWithLayer(26, posX, posY, 210, Game.sprites[10]);
                                            effect.setFacingLeft(hasFlag(1));
                                            // Each effect points back to this unit through
                                            // links[0].
                                            effect.links[0] = this;
                                            Unit effect2 = spawnWithLayer(35, posX, posY, 210, Game.sprites[10]);
                                            effect2.setFacingLeft(hasFlag(1));
                                            effect2.links[0] = this;
                                            loadFrameBox(0);
                                            // Bounds with equal left and right edges have no
                                            // width, and then nothing is broadcast. The broadcast
                                            // value is playerHealthAndDamage[8] raised by a tenth
                                            // per damageBonus step. With 20 and damageBonus 5, it
                                            // is 20 + 100 / 10 = 30.
                                            if (bounds[0] != bounds[2]) {
                                                setRotatedBounds(bounds);
                                                broadcastToNearby(2024, playerHealthAndDamage[8] + playerHealthAndDamage[8] * damageBonus / 10);
                                            }
                                            break;
                                        }

                                        playAnimWith(0, 0);
                                        Unit effect = spawnWithLayer(0, posX, posY, 211, Game.sprites[10]);
                                        effect.setFacingLeft(hasFlag(1));
                                        effect.links[0] = this;
                                        break;
                                    }
                                    case 5:
                                        resetMotion();
                                        playAnimWith(5, 0);
                                        spawnWithLayer(3, posX, posY, drawOrder - 1, Game.sprites[10]).links[0] = this;
                                        spawnWithLayer(4, posX, posY, 211, Game.sprites[10]).links[0] = this;
                                        break;
                                    case 6:
                                        resetMotion();
                                        setBounds(playerParams[10], playerParams[11], playerParams[12], playerParams[13]);
                                        updateSlots();
                                        playAnimWith(16, 0);
                                        spawnWithLayer(30, posX, posY, 209, Game.sprites[10]).setFacingLeft(hasFlag(1));
                                        break;
                                    case 7:
                                        stats[7] = 0;
                                        resetMotion();
                                        playAnim(76);
                                        break;
                                    case 8: {
                                        resetMotion();
                                        player.clearExtraFlags(2);
                                        animation.play(11, 1);
                                        // The player's guard link must be set before state 8 is
                                        // entered.
                                        Unit guard = player.links[guardSlot];
                                        player.posX = guard.posX;
                                        break;
                                    }
                                    case 10:
                                        links[allyIndex] = null;
                                        resetMotion();
                                        animation.play(30, 1);
                                        killCount2 = 0;
                                        break;
                                    case 11:
                                        playAnimWith(37, 12);
                                        break;
                                    case 12:
                                        playAnim(44);
                                        break;
                                    case 13:
                                        playAnimWith(38, 0);
                                        break;
                                    case 14:
                                        resetMotion();
                                        player.clearExtraFlags(2);
                                        animation.play(61, 1);
                                        break;
                                    case 15:
                                        resetMotion();
                                        Game.playSound(7);
                                        animation.play(68, 1);
                                        break;
                                    case 16:
                                        Game.playSound(7);
                                        // The ally effect exists only in mode 16, and the later
                                        // access to it has the same guard.
                                        if (Game.gameMode == Game.MODE_PLAY) {
                                            Unit allyEffect = allocActor(-3, posX, posY, 6, 0, Game.sprites[10]);
                                            allyEffect.setFacingLeft(hasFlag(1));
                                            allyEffect.drawOrder = 210;
                                            links[allyIndex] = allyEffect;
                                        }

                                        if (velX == 0 && velY == 0) {
                                            playAnim(13);
                                            if (Game.gameMode == Game.MODE_PLAY) {
                                                links[allyIndex].playAnim(6);
                                            }
                                            break;
                                        }

                                        velX = 0;
                                        velY = 0;
                                        playAnim(13);
                                        break;
                                    case 18:
                                        playAnim(78);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 196608: {
                                switch (state) {
                                    case 200:
                                        resetMotion();
                                        playAnimWith(24, 201);
                                        break;
                                    case 201: {
                                        int targetX = actionSender.params[11];
                                        int targetY = actionSender.params[12];
                                        playAnimWith(25, 202);
                                        int length = animation.getLength(false);
                                        // Spreads the distance to actionSender's params[11]/[12]
                                        // point evenly over the animation, in 8.8 fixed point. A
                                        // target 100 pixels to the right with a length of 20 gives
                                        // (100 << 8) / 20 = 1280, which is 5 pixels per tick. The
                                        // length must be nonzero.
                                        int stepX = (targetX - posX << 8) / length;
                                        int stepY = (targetY - posY << 8) / length;
                                        velX = stepX;
                                        velY = stepY;
                                        // The facing flag is set when moving left and cleared
                                        // otherwise.
                                        if (stepX < 0) {
                                            setFacingLeft(true);
                                            break;
                                        }

                                        setFacingLeft(false);
                                        break;
                                    }
                                    case 202:
                                        resetMotion();
                                        setAnimation(26, 131072, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 262144: {
                                switch (state) {
                                    case 300: {
                                        clearExtraFlags(16384);
                                        resetMotion();
                                        links[allyIndex] = allocActor(-3, posX, posY, 39, 0, Game.sprites[2]);
                                        links[allyIndex].addFlags(16);
                                        player.stats[3] = 0;

                                        for (int index = 0; index < freeMeleeSlots.length; ++index) {
                                            freeMeleeSlots[index] = true;
                                        }

                                        for (int index = 0; index < freeRangedSlots.length; ++index) {
                                            freeRangedSlots[index] = true;
                                        }

                                        // Extra flag 131072 skips the opening animation and enters
                                        // 301 directly.
                                        if (hasExtraFlag(131072)) {
                                            moveToState(301);
                                            break;
                                        }

                                        if (player.hasExtraFlag(8)) {
                                            player.clearExtraFlags(8);
                                        }

                                        animation.play(53, 1);
                                        break;
                                    }
                                    case 301: {
                                        if (Game.gameMode == Game.MODE_PLAY && !hasExtraFlag(16384) && !hasExtraFlag(131072)) {
                                            links[allyIndex].clearFlags(16);
                                        }

                                        // The mask is the 131072 and 16384 bits that are also
                                        // tested separately above.
                                        if (!hasExtraFlag(147456)) {
                                            maxScale = 100;
                                            gameSuspended = true;
                                            playAnim(40);
                                        } else {
                                            playAnim(42);
                                            clearExtraFlags(131072);
                                        }

                                        resetMotion();
                                        int groundY = posY;
                                        // lift the unit out of solid tiles, at most twice
                                        if (Game.tileAt(posX, groundY + height2) != 65535) {
                                            int tries = 0;

                                            do {
                                                groundY -= 15;
                                            } while (++tries <= 1 && Game.tileAt(posX, groundY + height2) != 65535);
                                        }

                                        setPosY(groundY);
                                        break;
                                    }
                                    case 302: {
                                        int[] vec = computeVector(swimSpeed, directionAngle);
                                        velX = vec[0];
                                        velY = vec[1];
                                        if (velX < 0) {
                                            setFacingLeft(true);
                                        } else {
                                            setFacingLeft(false);
                                        }

                                        int probeY = posY;
                                        // When moving down, the probe starts from the bottom edge,
                                        // posY + height2, instead of the top.
                                        if (velY > 0) {
                                            probeY += height2;
                                        }

                                        // Blocking is resolved per axis. Only a component whose
                                        // own move would enter a non-65535 tile is zeroed, so the
                                        // unit can still slide along a wall.
                                        if (Game.tileAt(posX + (velX >> 8), probeY + (velY >> 8)) != 65535) {
                                            if (Game.tileAt(posX + (velX >> 8), posY) != 65535) {
                                                velX = 0;
                                            }

                                            if (Game.tileAt(posX, probeY + (velY >> 8)) != 65535) {
                                                velY = 0;
                                            }
                                        }

                                        playAnim(40);
                                        break;
                                    }
                                    case 303:
                                        Game.playSound(8);
                                        gameSuspended = false;
                                        if (hasExtraFlag(16384)) {
                                            setDrawScale(100);
                                        }

                                        resetMotion();
                                        // Lands on the ground line recorded in stats[3] and clears
                                        // the angle in stats[2].
                                        posY = stats[3];
                                        setAnimation(52, 131072, 0);
                                        setShake(20, 5, false);
                                        stats[2] = 0;
                                        break;
                                    case 304:
                                        resetMotion();
                                        playAnimWith(46, 301);
                                        loadFrameBox(0);
                                        break;
                                    case 305:
                                        if (hasExtraFlag(16384)) {
                                            handleAction(1008, 0, 0, 0, this);
                                            break;
                                        }

                                        velY = 0;
                                        // 256 is one pixel per tick squared in 8.8 fixed point.
                                        accelY = 256;
                                        playAnim(48);
                                        break;
                                    case 306:
                                        resetMotion();
                                        playAnimWith(47, 307);
                                        break;
                                    case 307:
                                        handleAction(1008, 0, 0, 0, this);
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
                        if (mode != 196608) {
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
                        setFacingLeft(false);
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
                            if (player.mode == 131072 && player.state == 0) {
                            }
                            break;
                        }

                        if (player.mode == 131072 && player.state == 0) {
                            SoundPlayer marker = Game.overlays[20];
                            int markerX = (posX - viewX) * scale / 100;
                            // The marker is placed 180 pixels above the unit, scaled in percent.
                            int markerY = (posY - 180 - viewY) * scale / 100;
                            marker.offsetX = markerX;
                            marker.offsetY = markerY;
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
                        if (mode != 262144) {
                            // Bits 1, 2 and 4 of actionParam2 map to extra flags 131072, 4194304
                            // and 8388608. actionParam 1 also sets the draw scale to 80.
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
                                setDrawScale(80);
                            }
                        }

                        // stats[2] is set in every case, even when the mode is not changed.
                        // Rotation 1, 3 and 2 map to 270, 90 and 180 degrees in angleScale units.
                        // With angleScale 256 these are 192, 64 and 128, and any other rotation
                        // gives 0.
                        if (actionParam3 == 1) {
                            stats[2] = 270 * Game.angleScale / 360;
                            break;
                        }

                        if (actionParam3 == 3) {
                            stats[2] = 90 * Game.angleScale / 360;
                            break;
                        }

                        if (actionParam3 == 2) {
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
                        // invulnerability countdown is still running. The exception is when
                        // lastAction, not this eventId, is 2012 or 2017.
                        if (state != 5 && state != 7 && state != 303 && state != 8 && state != 6 && state != 14 && state != 19 && (state != 1 || !player.hasExtraFlag(2)) && !Game.isBusy() && (getInvulnerableTicks() <= 0 || lastAction == 2012 || lastAction == 2017)) {
                            // Damage is taken only when the countdown has expired and
                            // debugSwitches[1] is clear. A hit accepted during the window through
                            // the 2012/2017 exception restarts the window but deals no damage.
                            if (!Game.debugSwitches[1] && getInvulnerableTicks() <= 0) {
                                changeHealth(-actionParam);
                            }

                            // 2012 opens a window twice as long. With playerParams[14] = 10, it
                            // lasts 20 ticks instead of 10, counted down by one per update (eventId
                            // 0).
                            if (eventId == 2012) {
                                setInvulnerableTicks(playerParams[14] << 1);
                            } else {
                                setInvulnerableTicks(playerParams[14]);
                            }

                            // States 2, 3 and 103 only take the damage and the window, unless the
                            // event is 2012. States 15 and 16 skip the per-mode reaction and fall
                            // through to the plain sound and hit state below.
                            if (state != 2 && state != 3 && state != 103 || eventId == 2012) {
                                if (state != 15 && state != 16) {
                                    // In mode 262144, running out of health ends the move with
                                    // state 305. With flag 16384 set, only an animation plays and
                                    // the state is kept. From 301 or 302 the unit switches to 304
                                    // and faces away from actionSender, unless that unit has kind
                                    // 43.
                                    if (mode == 262144) {
                                        if (eventId == 2035 || eventId == 2018) {
                                            Game.playSound(21);
                                        }

                                        if (getHealth() <= 0) {
                                            moveToState(305);
                                            break;
                                        }

                                        if (hasExtraFlag(16384)) {
                                            animation.play(altMode ? 109 : 100, 1);
                                            break;
                                        }

                                        if (state == 302 || state == 301) {
                                            moveToState(304);
                                            if (actionSender.kind != 43) {
                                                setFacingLeft(posX > actionSender.posX);
                                            }
                                        }
                                    } else if (getHealth() <= 0) {
                                        moveTo(65536, 101);
                                    } else if (state == 21) {
                                        animation.play(80, 1);
                                    } else {
                                        moveTo(65536, 100);
                                    }

                                    if (eventId == 2010) {
                                        Game.playSound(22);
                                    } else {
                                        Game.playSound(21);
                                    }

                                    // A kind-28 guard held in state 1 is released back to state 0
                                    // when its owner is hit.
                                    if (player.links[guardSlot] != null && player.links[guardSlot].kind == 28 && player.links[guardSlot].state == 1) {
                                        player.links[guardSlot].moveToState(0);
                                    }
                                    break;
                                }

                                if (eventId == 2010) {
                                    Game.playSound(22);
                                } else {
                                    Game.playSound(21);
                                }

                                if (getHealth() <= 0) {
                                    moveTo(65536, 101);
                                    break;
                                }

                                moveTo(65536, 100);
                                attackTapped = false;
                                paused = false;
                                attackHeld = false;
                                chargeHeld = false;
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
                return handleEnemyEvent(eventId);
            case 3:
                return handlePickupEvent(eventId);
            case 5:
                return handleBounds(eventId);
            case 7:
            case 13:
                return handleZoneEvent(eventId);
            case 8:
                return handleCameraZoneEvent(eventId, arg1);
            case 9:
                return handleTriggerEvent(eventId);
            case 10:
                return handleGuardTargetEvent(eventId);
            case 12:
                return handleCheckpointEvent(eventId);
            case 14:
                return handleSceneryEvent(eventId);
            case 15:
                return handleBossEvent(eventId);
            case 16:
                return handleBreakableEvent(eventId);
            case 19:
                return handleTeleporterEvent(eventId);
            case 21:
                return handleSpawnerEvent(eventId);
            case 22:
                return handlePropEvent(eventId);
            case 23:
                return handleHazardEvent(eventId);
            case 24:
                return handlePlatformEvent(eventId);
            case 26:
                return handleSensorEvent(eventId);
            case 28:
                return handlePuzzleEvent(eventId);
            case 29:
                return handleCrateEvent(eventId);
            case 30:
                return handleBlockEvent(eventId);
            case 34:
                return handleWorkEvent(eventId);
            case 37:
                return handleDarknessEvent(eventId);
            case 39:
                return handleGateEvent(eventId);
            case 43:
                return handleRockEvent(eventId);
            case 46:
                return handleAnchorEvent(eventId);
            default:
                switch (kind) {
                    case 500:
                        if (eventId != 0 && eventId != -1 && eventId != 12) {
                            break;
                        }

                        stepCamera(eventId);
                        break;
                    case 503:
                    case 504:
                        if (eventId != 0 && eventId != 1) {
                            break;
                        }

                        return handleLayerEvent(eventId);
                    default:
                        if (eventId == 0) {
                            // Units of unhandled kinds are only anchored on eventId 0, and the
                            // event is still reported as not handled.
                            int drawX = posX - SoundPlayer.layerState[2][13];
                            int drawY = posY - SoundPlayer.getLayerY(2);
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
	private void setVelX(int velX) {
		this.velX = velX;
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
		fixedX = (posX << 8);
		refreshBounds();
	}

	final void setPosY(int y) {
		if (y == posY) {
			return;
		}
		posY = y;
		lastPosY = posY;
		fixedY = (posY << 8);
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

	public final void setDrawOrder(int order) {
		this.drawOrder = order;
	}

	// Advances the fixed point position by the current velocity and acceleration.
	private void step() {
		// Folds any direct write to posX back into the fixed point value while keeping its
		// fractional 8 bits. The subtraction binds before the shift, so this adds (posX - whole
		// part) << 8.
		fixedX += posX - (fixedX >> 8) << 8;
		fixedY += posY - (fixedY >> 8) << 8;
		// The animation delta stored under flag 33554432 is added to the velocity for this step
		// only. It is subtracted again and the flag cleared after the move.
		if (hasFlag(33554432)) {
			int[] delta = loadAnimDelta();
			velX += delta[0];
			velY += delta[1];
		}
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			deltaX = deltaY = 0;
			return;
		}
		int speed;
		// Caps the rate at 264, four times the base of 66. Rates within 16 of 66 snap to 66, so at
		// the normal rate velocity is applied unscaled.
		if ((speed = Game.frameTime) > 264) {
			speed = 264;
		} else if (Math.abs(speed - Game.FRAME_MS) <= 16) {
			speed = Game.FRAME_MS;
		}
		if (baseScale != 256) {
			speed = baseScale * speed >> 8;
		}
		int accelXStep = accelX * speed / Game.FRAME_MS;
		int accelYStep = accelY * speed / Game.FRAME_MS;
		// The velocity step plus half the acceleration step, both scaled by speed/66. For example,
		// velX 256, accelX 64 and speed 66 give (512 + 64) >> 1 = 288, and velX then becomes 320.
		deltaX = (velX * speed / Game.FRAME_MS << 1) + accelXStep * speed / Game.FRAME_MS >> 1;
		deltaY = (velY * speed / Game.FRAME_MS << 1) + accelYStep * speed / Game.FRAME_MS >> 1;
		fixedX += deltaX;
		fixedY += deltaY;
		velX += accelXStep;
		velY += accelYStep;
		drag = drag;
		posX = fixedX >> 8;
		posY = fixedY >> 8;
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
		int index = 0 + getStatsOffset(kind, 12);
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
		int index = 0 + getStatsOffset(kind, 12);
		stats[index] = dx;
		stats[index + 1] = dy;
		addFlags(33554432);
	}

	private void clearAnimDelta() {
		int index = 0 + getStatsOffset(kind, 12);
		stats[index] = 0;
		stats[index + 1] = 0;
	}

	final boolean moveToState(int newState) {
		return tryMove(mode, newState, -1, -86065491);
	}

	final boolean moveTo(int newMode, int newState) {
		return tryMove(newMode, newState, -1, -86065491);
	}

	private boolean tryMove(int newMode, int newState, int index, int pending) {
		if (mode == newMode && state == newState) {
			return false;
		}
		// Phase 2 can veto the change before anything is modified. Phase 3 runs after the new state
		// is stored, so a zero result there still leaves the new state, frame and stateMillis in
		// place.
		if (0 == handleAction(2, newMode, newState)) {
			return false;
		}
		// Parts that did not change are passed to phase 3 as -1.
		int changedFlags = mode != newMode ? newMode : -1;
		int changedState = state != newState ? newState : -1;
		previousModeAndState = mode + state;
		mode = newMode;
		state = newState;
		pendingMove = -86065491;// cleared; setAnimation may set a pending target
		int result = handleAction(3, changedFlags, changedState);
		frame = 0;
		stateMillis = 0;
		if (result == 0) {
			return false;
		}
		return true;
	}

	private int getPreviousState() {
		// Low 16 bits of the previous mode + state.
		return previousModeAndState & 0xFFFF;
	}

	final void applyPendingMove() {
		if (animation == null || pendingMove == -86065491 || !animation.isDone()) {
			return;
		}
		int saved = pendingMove;
		// If the pending target equals the current state, state is stepped down first. Otherwise
		// tryMove would see no change and return without running the transition.
		if ((pendingMove & 0xFFFF0000) == mode && (pendingMove & 0xFFFF) == state) {
			state--;
		}
		pendingMove = -86065491;
		moveTo(saved & 0xFFFF0000, saved & 0xFFFF);
	}

	public static boolean stepAll(int step) {
		Unit next;
		for (Unit u = pool[1]; u != null; u = next) {
			// The next unit is taken before handling, because handling can unlink u and null its
			// nextActive.
			next = u.nextActive;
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

	final int getAnimSequence() {
		return animation.sequenceIndex;
	}

	public final boolean isAnimationDone() {
		return animation.isDone();
	}

	final void playAnim(int seq) {
		setAnimation(seq, -86065491, -86065491);
	}

	final void restartAnim(int seq) {
		animation.play(-1, -1);
		playAnim(seq);
	}

	private void playAnimWith(int seq, int pendingState) {
		if (pendingState != -86065491) {
			setAnimation(seq, mode, pendingState);
		} else {
			playAnim(seq);
		}
	}

	public final void setAnimation(int seq, int pendingMode, int pendingState) {

		int currentSeq = animation.sequenceIndex;
		int playMode = -1;
		int elapsedSaved = 0, itemSaved = 0;
		boolean wasDone = animation.isDone();
		if (pendingMode != -86065491 && pendingState != -86065491) {
			// For the same sequence, the playback position is saved and restored after play(). A
			// pending target then does not restart the running animation.
			if (currentSeq == seq) {
				animation.play(-1, -1);
				elapsedSaved = animation.elapsed;
				itemSaved = animation.itemIndex;
			}
			pendingMove = pendingMode | (pendingState & 0xFFFF);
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
			animation.update(Game.FRAME_MS);

			refreshBounds();
		}
	}

	private void render() {
		drawBody();
		advanceAnimationInPlay();
	}

	private void drawBody() {
		if (this.animation != null) {
			// scale is a percentage; resetAll sets it to 100.
			int ox = (posX - viewX) * scale / 100;
			int oy = (posY - viewY) * scale / 100;
			this.animation.offsetX = ox;
			this.animation.offsetY = oy;
			this.animation.draw();
		}
		Graphics graphics = Game.screenGraphics;
		if (Game.showUnitBounds == 1) {
			if (kind != 7 && kind != 13) {
				if (kind == 8) {
					graphics.setColor(0xFF00FF00);
				} else {
					graphics.setColor(0xFF00FFFF);
				}
			} else {
				graphics.setColor(0xFF0000FF);
			}
			graphics.drawRect(bounds[0] - viewX, bounds[1] - viewY,
					bounds[2] - bounds[0],
					bounds[3] - bounds[1]);
		}
		if (Game.showDebugRects == 1 && hasColumn(9)
				&& getLeft() != getRight()) {
			graphics.setColor(0xFFFF0000);// red
			if (kind == 15) {
				int screenX = posX - viewX;
				int leftEdge = hasFlag(1) ? -getRight() : getLeft();
				int screenTop = (posY - viewY) + getTop();
				int width = getRight() - getLeft();
				int height = getBottom() - getTop();
				Game.drawRect(Game.screenGraphics, screenX + leftEdge, screenTop, width, height);
			} else {
				int screenX = posX - viewX;
				int leftEdge = hasFlag(1) ? -getRight() : getLeft();
				int screenTop = (posY - viewY) + getTop();
				int width = getRight() - getLeft();
				int height = getBottom() - getTop();
				Game.drawRect(Game.screenGraphics, screenX + leftEdge, screenTop, width, height);
			}
		}
	}

	private void advanceAnimationInPlay() {
		if (Game.gameMode == Game.MODE_PLAY || Game.gameMode == 29) {
			advanceAnimation(this, 256);
		}
	}

	private static void advanceAnimation(Unit unit, int rate) {
		if (baseScale != 256) {
			rate = baseScale;
		}
		if (unit.animation != null) {
			if (Game.frameTime >= 99 || Game.frameTime <= 42) {
				// rate is 8-bit fixed point, so 128 halves the update. Rates from 43 to 98 are
				// treated as 66.
				int scaled = rate == 256 ? Game.frameTime : (Game.frameTime * rate) >> 8;
				unit.animation.update(scaled);
			} else {
				int scaled = rate == 256 ? Game.FRAME_MS : (rate * Game.FRAME_MS) >> 8;
				unit.animation.update(scaled);
			}

		}
	}

	// Lists the 15 pixel cells crossed by a line; entry 0 holds the count,
	// each cell is packed as (column << 16) + row.
	private static int[] buildPath(int x0, int y0, int x1, int y1) {
		// Returns the shared 150-entry pathCells array, so at most 149 cells fit and the next call
		// overwrites the result.
		int[] path = pathCells;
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
		int majorLength = x1 - x0;
		int minorLength = Math.abs(y1 - y0);
		int first;
		if (swapped != 0) {
			// Division truncates toward zero, so negative coordinates share cell 0 with 0..14.
			first = (y0 / 15 << 16) + x0 / 15;
		} else {
			first = (x0 / 15 << 16) + y0 / 15;
		}
		count++;
		path[1] = first;
		path[0] = 1;
		// With no extent on the major axis, only the start cell is listed.
		if (majorLength == 0) {
			return path;
		}
		int toNextCell = 15 - x0 % 15;
		int major = x0 + toNextCell;
		int error0;
		int minorStep = Math.abs((error0 = majorLength / 2 - minorLength * toNextCell) / majorLength);
		if (error0 % majorLength != 0 && minorLength != 0) {
			minorStep++;
		}
		int minor = y0 + (y0 < y1 ? minorStep : -minorStep);
		int error = error0 % majorLength;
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
			int offset = Math.abs(((error -= minorLength * 15) - (majorLength - 1)) / majorLength);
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
			if (Game.tileTypeAt(path[i] >> 16, path[i] & 0xFFFF) != 0) {
				return true;
			}
		}
		return false;
	}

	public static void clearFocus() {
		focusUnit = null;
	}

	public static void setFocus(Unit unit, int offsetX, int offsetY, int duration) {
		// A new focus is ignored while the previous one is still running.
		if (focusUnit != null && focusStartTick + focusDuration >= tick) {
			return;
		}
		focusStartTick = tick;
		focusUnit = unit;
		focusOffsetX = offsetX;
		focusOffsetY = offsetY;
		focusDuration = duration;
		// An offsetX of 0 means a default offset that depends on flag 1, so an exact zero
		// horizontal offset cannot be requested.
		if (focusOffsetX == 0) {
			// Flag 1 selects the other side.
			focusOffsetX = focusUnit.hasFlag(1) ? -132 : -44;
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

	static void setShake(int count, int amplitude, boolean endless) {
		endlessShake = endless;
		shakeAmplitude = amplitude * 180 / 480;
		shakeStartCount = shakeCount = Math.abs(count);
	}

	public static void updateShake() {
		if (shakeCount > 0) {
			// This mode alternates with frame parity and never counts down, so it runs until
			// setShake changes it.
			if (endlessShake) {
				int shift;
				if ((Game.frameIndex % 2 == 1)) {
					shift = shakeAmplitude;
				} else {
					shift = -shakeAmplitude;
				}
				viewY += shift;
			} else {
				// The amplitude decays with the remaining count and the sign alternates.
				// setShake(4, 480, false) gives +180, -135, +90, -45.
				int shift = shakeStartCount == 0 ? shakeAmplitude : shakeAmplitude * shakeCount / shakeStartCount;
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
			viewX = posX;
			viewY = posY;

			cameraState[0] = viewX;
			cameraActor.posX = viewX;
			cameraTargetX = viewX;

			cameraState[1] = viewY;
			cameraActor.posY = viewY;
			cameraTargetY = viewY;
		}
		if (phase == 0 || phase == 12) {
			if (player.state == 10 && player.links[allyIndex] != null) {
				viewX += facing;
			} else {
				if (focusUnit != null) {
					int tx = focusUnit.posX + focusOffsetX;
					int ty = focusUnit.posY + focusOffsetY;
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
					// The target is reloaded only when no unit has focus. Under focus,
					// cameraTargetX and cameraTargetY keep older values for the snap below.
					cameraTargetX = cameraState[0];
					cameraTargetY = cameraState[1];
					slideSpeed = cameraState[2];
					int mode;
					switch (mode = cameraState[3]) {
					case 0:
					case 1:
					case 2:
					    {
        						int speed;
        						if ((speed = Game.frameTime) > 264) {
        							speed = 264;
        						} else if (Math.abs(speed - Game.FRAME_MS) <= 16) {
        							speed = Game.FRAME_MS;
        						}
        						slideSpeed = slideSpeed * speed / Game.FRAME_MS;
        						int ySpeed = speed * 80 / Game.FRAME_MS;
        						// Per-frame movement is limited to ±slideSpeed on x and ±80 scaled
        						// by rate on y. Modes 1 and 2 then snap one axis, and modes 3 and
        						// 4 snap both.
        						cameraStepX = clampTo(cameraTargetX - viewX, slideSpeed);
        						cameraStepY = clampTo(cameraTargetY - viewY, ySpeed);
        						viewX += cameraStepX;
        						viewY += cameraStepY;
        						if (mode == 1) {
        							viewX = cameraTargetX;
        						} else if (mode == 2) {
        							viewY = cameraTargetY;
        						}
					    }
					    break;
					case 3:
					case 4:
					    {
					        viewX = cameraTargetX;
					        viewY = cameraTargetY;
					    }
					    break;
					default:
					}
				}
				if (player.mode == 196608
						|| player.mode == 262144) {
					viewX = cameraTargetX;
					viewY = cameraTargetY;
				}
			}
			int limitX = SoundPlayer.layerState[3][5];
			int limitY = SoundPlayer.layerState[3][6];
			if (viewX < 0) {
				viewX = 0;
				cameraStepX = 0;
			} else if (viewX > limitX - 17600 / scale) {
				viewX = limitX - 17600 / scale;
				cameraStepX = 0;
			}
			if (viewY < 0) {
				viewY = 0;
				cameraStepY = 0;
			} else if (viewY > limitY - 22000 / scale) {
				viewY = limitY - 22000 / scale;
				cameraStepY = 0;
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
		viewY = viewX = cameraTargetY = cameraTargetX = cameraStepY = cameraStepX = slideSpeed = 0;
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
			if (player.mode == 196608) {
				extra = 22;
			}
			// Centres the player: 8800/scale is half the view width.
			int px = player.posX - 8800 / scale + extra;
			int py = player.posY - 11000 / scale;
			int followSpeed;
			// The follow speed ramps up by 3 per call until it reaches 80. It is not scaled below
			// rate 66.
			if (slideSpeed < 80) {
				followSpeed = slideSpeed += 3;
			} else {
				followSpeed = 80;
			}
			int speed;
			if ((speed = Game.frameTime) > 264) {
				speed = 264;
			}
			int scaledSpeed = followSpeed * speed / Game.FRAME_MS;
			if (speed < Game.FRAME_MS) {
				scaledSpeed = followSpeed;
			}
			setCameraTarget(px, py, scaledSpeed, priority);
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
					actorGrid[i][j].markFinished();
				}
			}
		}
		Game.levelLoading = true;
		Game.resetLevelState();
		Game.resetInputState();
		tick = shakeCount = shakeStartCount = shakeAmplitude = 0;
		endlessShake = false;
		baseScale = 256;
		focusUnit = null;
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
						actorGrid[i][j].markFinished();
						unlinkActor(actorGrid[i][j]);
					}
				}
			}
		}
		for (int i = 0; i < allUnits.length; i++) {
			allUnits[i] = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		for (int i = 0; i < breakables.length; i++) {
			breakables[i] = null;
		}
		actionSender = player = null;
		Game.releaseResources();
	}

	public static Unit createActor(int type, int x, int y) {
		return allocActor(type, x, y, 0, 0, null);
	}

	// Reuses a free slot of the type's group when one is marked free, else creates a new unit.
	private static Unit allocActor(int type, int x, int y, int animationId, int extra2,
			Sequence sequence) {
		if (liveActorCount == 0 || actorCount > 1024) {
			actorCount = liveActorCount;
		}
		// Ids count down from -3000. The counter restarts at liveActorCount once it passes 1024 or
		// when nothing has spawned yet.
		int id = -3000 - actorCount;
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
				Unit created = spawnWithDrawer(type, new int[] { id, x, y, animationId, 1610612736, 0 }, sequence);
				actorGrid[group][used] = created;
				result = created;
			} else {
				result = spawnWithDrawer(type, new int[] { id, x, y, animationId, 1610612736, 0 }, sequence);
			}
		} else {
			unlinkActor(found);
			int[] values;
			(values = found.params)[0] = id;
			values[1] = x;
			values[2] = y;
			values[3] = animationId;
			values[4] = 1610612736;
			values[5] = 0;
			found.init(type, values, sequence);
			insertActiveSorted(found, 1);
			result = found;
		}
		liveActorCount++;
		actorCount++;
		return result;
	}

	private static void unlinkActor(Unit u) {
		// Unlinks from two doubly linked lists, prevActive/nextActive and nextDrawn/prevDrawn. It
		// then zeroes motion, state, stats and links so a reused slot starts clean.
		Unit next = u.nextActive;
		Unit prev = u.prevActive;
		u.nextActive = u.prevActive = null;
		if (prev != null) {
			prev.nextActive = next;
		}
		if (next != null) {
			next.prevActive = prev;
		}
		Unit drawNext = u.nextDrawn;
		Unit drawPrev = u.prevDrawn;
		u.nextDrawn = u.prevDrawn = null;
		if (drawPrev != null) {
			drawPrev.nextDrawn = drawNext;
		}
		if (drawNext != null) {
			drawNext.prevDrawn = drawPrev;
		}
		u.drawOrder = 0;
		u.resetMotion();
		u.deltaY = u.deltaX = u.stateMillis = u.frame = u.previousModeAndState = u.state = u.mode = 0;
		u.pendingMove = -86065491;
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
		int index = 0 + getLinksOffset(kind, 8);
		return links[index];
	}
	
	public final void addUnit(Unit object) {
		links[0 + Unit.getLinksOffset(kind, 8)] = object;
	}
	
	private void clearLink() {
		links[0 + Unit.getLinksOffset(kind, 8)] = null;
	}
	
	public final void triggerCell() {
		Unit linked;
		
		if (((linked = getSlot()) != null)
				&& (linked.state == 0)
				&& (linked.hasFlag(134217728) == false))
			linked.keepAlive();
	}
	
	public final void skipTurn() {
		Unit linked;
		
		// The linked unit is stopped first, then moved, and the link is cleared last.
		triggerCell();
		if (((linked = getSlot()) != null)
				&& (linked.state == 0)
				&& (linked.hasFlag(134217728) == false))
			linked.moveToState(1);
		clearLink();
	}
	
	public final void cancelAction() {
		Unit linked;
		
		triggerCell();
		if (((linked = getSlot()) != null)
				&& (linked.state == 0)
				&& (linked.hasFlag(134217728) == false))
			linked.moveToState(2);
		clearLink();
	}
	
	public static boolean isActionKeyDown() {
		if ((Game.isKeyDown(11) == true) || (Game.isKeyDown(5) == true)) {
			return true;
		}
		return false;
	}
	
	public final Unit findUnitAt(int animationId, int mode) { return createUnit(posX, bounds[1], animationId, mode); }
	
	private Unit createUnit(int x, int y, int animationId, int mode) {
		Unit unit;
		
		unit = allocActor(-6, x, y, animationId, 0, Game.sprites[4]);
		unit.addFlags(32);
		unit.mode = mode;
		links[0 + Unit.getLinksOffset(kind, 8)] = unit;
		unit.drawOrder = 500;
		return unit;
	}
	
	// Angle of (dx, dy), found by binary search in the tangent table
	private static int computeAngle(int dx, int dy) {
		if (dx == 0) {
			if (dy >= 0) {
				return Game.quarterTurn;
			}
			return Game.threeQuarterTurn;
		}
		int negativeX = 0;
		int j = dx;
		if (j < 0) {
			j = -j;
			negativeX++;
		}
		int negativeY = 0;
		int l = dy;
		if (l < 0) {
			l = -l;
			negativeY++;
		}
		// Tangent with 8 fractional bits. |dy| must stay below 2^23, or the shift overflows.
		l = (l << 8) / j;
		j = 0;
		int high = Game.quarterTurn;
		// Binary search over [0, angle90]. It relies on Game.tan rising across that range.
		do {
			if (j + 1 >= high) {
				break;
			}
			int middle = j + high >> 1;
			if (l > Game.tan(middle)) {
				j = middle;
			} else {
				high = middle;
			}
		} while (true);
		int found = (l >= Game.tan(high)) ? high : j;
		int result = found;
		// Reflects into the left half-plane. It takes one step further when the tangent fell
		// between two table entries.
		if (negativeX != 0) {
			result = Game.halfTurn - found;
			if (l != Game.tan(found)) {
				result--;
			}
		}
		// Reflects into the lower half-plane, then wraps the result back into range.
		if (negativeY != 0) {
			result = -result;
			if (l != Game.tan(found)) {
				result--;
			}
			result += Game.angleScale;
		}
		return result;
	}
	
	/**
	 * Returns the shared scratch array, so the next call overwrites the result. Copy the values if
	 * they must be kept.
	 */
	private static int[] computeVector(int length, int direction) {
		scratch[0] = length * Game.cos(direction) >> 8;
		// The sine is read as the cosine of the complementary angle.
		scratch[1] = length * Game.cos(Game.quarterTurn - direction) >> 8;
		return scratch;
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
	private static boolean rectsOverlap(int[] rect, int[] otherRect) {
		if ((rect == null) || (otherRect == null)) {
			return false;
		}
		if (rect[0] > otherRect[2]) {
			return false;
		}
		if (rect[2] < otherRect[0]) {
			return false;
		}
		if (rect[1] > otherRect[3]) {
			return false;
		}
		if (rect[3] < otherRect[1]) {
			return false;
		}
		if ((rect[0] == rect[2]) && (rect[1] == rect[3])) {
			return false;
		}
		return (otherRect[0] != otherRect[2]) || (otherRect[1] != otherRect[3]);
	}
	
	private static boolean pointInRect(int x, int y, int[] rect) {
		if (rect == null) {
			return false;
		}
		if (x < rect[0]) {
			return false;
		}
		if (x > rect[2]) {
			return false;
		}
		if (y < rect[1]) {
			return false;
		}
		return y <= rect[3];
	}
	
	/**
	 * The area is 17600/scale by 22000/scale from the view origin, so scale must be non-zero. For
	 * example, scale 100 gives 176 by 220.
	 */
	static boolean isInPlayArea(int x, int y) {
		// Writes the shared scratchRect. The same array is reused by isHit, overlaps and
		// containsAbsPoint.
		scratchRect[0] = viewX;
		scratchRect[1] = viewY;
		scratchRect[2] = scratchRect[0] + 17600 / scale;
		scratchRect[3] = scratchRect[1] + 22000 / scale;
		return pointInRect(x, y, scratchRect);
	}
	
	static Unit spawn(int kind, int[] params) {
		Unit actor = new Unit();
		actor.init(kind, params, null);
		insertActiveSorted(actor, 1);
		return actor;
	}
	
	private static Unit spawnWithDrawer(int kind, int[] params, Sequence sequence) {
		Unit actor = new Unit();
		actor.init(kind, params, sequence);
		insertActiveSorted(actor, 1);
		return actor;
	}
	
	public final boolean hasFlag(int i) {
		if ((unitFlags & i) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only an exact 8 or 134217728 triggers handleAction. A combined mask that contains those bits
	 * only sets them.
	 */
	public final int addFlags(int i) {
		unitFlags |= i;
		if (i == 8) {
			return handleAction(7, i, 0);
		} else if (i == 134217728) {
			return handleAction(7, i, 0);
		}
		return 1;
	}
	
	public final void clearFlags(int i) {
		unitFlags &= ~i;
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
	
	public final boolean isFacingLeft() {
		return hasFlag(1);
	}
	
	public final void setFacingLeft(boolean flag) {
		if (flag) {
			addFlags(1);
		} else {
			clearFlags(1);
		}
	}
	
	/**
	 * Flag 1 is set only when this unit lies strictly right of the other.
	 */
	private void faceToward(Unit other) {
		if (posX <= other.posX) {
			setFacingLeft(false);
		} else {
			setFacingLeft(true);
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
	
	public final void excludeFromDrawing() { addFlags(16); }
	/**
	 * A unit already marked done is not kept alive.
	 */
	public final void keepAlive() {
		if (hasFlag(134217728) == false) {
			addFlags(1073741824);
		}
	}
	
	public final int getHealth() {
		return stats[0 + Unit.getStatsOffset(kind, 2)];
	}
	
	private void setHealth(int value) {
		stats[0 + Unit.getStatsOffset(kind, 2)] = value;
	}

	/**
	 * The stored value is clamped to [0, max]. Increases always count as small changes. Losses of
	 * 20 or more report one fifth, so -50 reports 10.
	 */
	private void changeHealth(int delta) {
		int j = 0 + Unit.getStatsOffset(kind, 2);
		stats[j] += delta;
		if (stats[j] < 0) {
			stats[j] = 0;
		}
		if (stats[j] > getMaxHealth()) {
			stats[j] = getMaxHealth();
		}
		if (-delta < 20) {
			if (this == player) {
				player.stats[1] = player.getHealth();
			} else {
				Game.lastDelta = -delta;
			}
		} else {
			Game.lastDelta = -delta/5;
		}
	}
	
	public final int getMaxHealth() {
		return stats[1 + Unit.getStatsOffset(kind, 2)];
	}
	
	/**
	 * Raising the maximum also refills health to it.
	 */
	private void setMaxHealth(int value) {
		int j = 1 + Unit.getStatsOffset(kind, 2);
		stats[j] = value;
		setHealth(stats[j]);
	}
	
	private int getInvulnerableTicks() {
		return stats[0 + Unit.getStatsOffset(kind, 3)];
	}
	
	private void setInvulnerableTicks(int value) {
		stats[0 + Unit.getStatsOffset(kind, 3)] = value;
	}
	
	private int getCooldown() {
		return stats[0 + Unit.getStatsOffset(kind, 7)];
	}
	
	/**
	 * The argument is ignored, and the counter always returns to 0.
	 */
	private void resetCooldown(int i) {
		stats[0 + Unit.getStatsOffset(kind, 7)] = 0;
	}
	
	private void incrementCooldown(int i) {
		stats[0 + Unit.getStatsOffset(kind, 7)]++;
	}
	
	private void setBounds(int left, int top, int right, int bottom) {
		stats[0 + Unit.getStatsOffset(kind, 9)] = left;
		stats[1 + Unit.getStatsOffset(kind, 9)] = top;
		stats[2 + Unit.getStatsOffset(kind, 9)] = right;
		stats[3 + Unit.getStatsOffset(kind, 9)] = bottom;
	}
	
	/**
	 * With flag 1 set, the box is mirrored horizontally: left becomes -right and right becomes
	 * -left.
	 */
	private void setRotatedBounds(int[] box) {
		if (hasFlag(1)) {
			setBounds(-box[2], box[1], -box[0], box[3]);
		} else {
			setBounds(box[0], box[1], box[2], box[3]);
		}
	}
	
	private int getLeft() { return stats[0 + Unit.getStatsOffset(kind, 9)]; }
	private int getTop() { return stats[1 + Unit.getStatsOffset(kind, 9)]; }
	private int getRight() { return stats[2 + Unit.getStatsOffset(kind, 9)]; }
	private int getBottom() { return stats[3 + Unit.getStatsOffset(kind, 9)]; }
	
	private boolean isHit(int x, int y) {
		// Flag 1 mirrors the box about posX.
		scratchRect[0] = posX + (hasFlag(1) ? -getRight() : getLeft());
		scratchRect[1] = posY + getTop();
		scratchRect[2] = posX + (hasFlag(1) ? -getLeft() : getRight());
		scratchRect[3] = posY + getBottom();
		// Kind 6 with extra flag 32 keeps only the half of the box from posX toward the facing
		// side.
		if ((kind == 6) && hasExtraFlag(32)) {
			scratchRect[0] = posX + (hasFlag(1) ? -getRight() : 0);
			scratchRect[2] = posX + (hasFlag(1) ? 0 : getRight());
		}
		return pointInRect(x, y, scratchRect);
	}
	
	private int getDrawScale() {
		return stats[0 + Unit.getStatsOffset(kind, 10)];
	}
	
	private void setDrawScale(int value) {
		stats[0 + Unit.getStatsOffset(kind, 10)] = value;
	}
	
	private void setRect(int[] rect) {
		stats[0 + Unit.getStatsOffset(kind, 11)] = rect[0];
		stats[1 + Unit.getStatsOffset(kind, 11)] = rect[1];
		stats[2 + Unit.getStatsOffset(kind, 11)] = rect[2];
		stats[3 + Unit.getStatsOffset(kind, 11)] = rect[3];
	}
	
	private int getOffsetLeft() { return stats[0 + Unit.getStatsOffset(kind, 11)]; }
	private int getOffsetTop() { return stats[1 + Unit.getStatsOffset(kind, 11)]; }
	private int getOffsetRight() { return stats[2 + Unit.getStatsOffset(kind, 11)]; }
	private int getOffsetBottom() { return stats[3 + Unit.getStatsOffset(kind, 11)]; }
	private int getAbsLeft() { return posX + getOffsetLeft(); }
	private int getAbsTop() { return posY + getOffsetTop(); }
	private int getAbsRight() { return posX + getOffsetRight(); }
	private int getAbsBottom() { return posY + getOffsetBottom(); }
	
	/**
	 * The other unit is tested as the box it sweeps this frame, from its position to position plus
	 * velocity in whole units. A fast mover that would jump past the box is still caught.
	 */
	private boolean overlaps(Unit object) {
		scratchRect[0] = getAbsLeft();
		scratchRect[1] = getAbsTop();
		scratchRect[2] = getAbsRight();
		scratchRect[3] = getAbsBottom();
		if (object.velX >= 0) {
			scratchArea[0] = object.posX;
			scratchArea[2] = object.posX + Unit.fromFixed(object.velX);
		} else {
			scratchArea[2] = object.posX;
			scratchArea[0] = object.posX + Unit.fromFixed(object.velX);
		}
		if (object.velY >= 0) {
			scratchArea[1] = object.posY;
			scratchArea[3] = object.posY + Unit.fromFixed(object.velY);
		} else {
			scratchArea[3] = object.posY;
			scratchArea[1] = object.posY + Unit.fromFixed(object.velY);
		}
		if (pointInRect(object.posX, object.posY, scratchRect)
				|| rectsOverlap(scratchRect, scratchArea)) {
			return true;
		}
		return false;
	}
	
	private boolean containsAbsPoint(int x, int y) {
		scratchRect[0] = getAbsLeft();
		scratchRect[1] = getAbsTop();
		scratchRect[2] = getAbsRight();
		scratchRect[3] = getAbsBottom();
		return pointInRect(x, y, scratchRect);
	}
	
	private Unit getUnitInSlot(int slot) {
		return links[0 + Unit.getLinksOffset(kind, slot + 4)];
	}
	
	private Unit spawnChild(int x, int y, int spriteId, int animationId, int slot) {
		Unit unit = allocActor(-3, x, y, animationId, 0, Game.sprites[spriteId]);
		links[0 + Unit.getLinksOffset(kind, slot + 4)] = unit;
		unit.drawOrder = 500;
		return unit;
	}
	
	private static Unit spawnWithLayer(int animationId, int x, int y, int drawOrder,
			Sequence sequence) {
		Unit unit = allocActor(-2, x, y, animationId, 0, sequence);
		unit.drawOrder = drawOrder;
		unit.colorIndex = 0;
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
		} else if (!loadFirstFrameBox()) {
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

	private boolean loadFirstFrameBox() {
		return loadFrameBox(0);
	}

	private boolean loadFrameBox(int box) {
		if ((animation != null) && (animation.sequence != null)) {
			Sequence sequence = animation.sequence;
			int sequenceIndex = animation.sequenceIndex;
			int itemIndex = animation.itemIndex;
			if (sequence.getFrameBoxCount(sequence.getCellFrame(sequenceIndex, itemIndex)) <= 0) {
				computeFrameBox(sequence, bounds, sequenceIndex, itemIndex, 1, unitFlags & 7);
			} else {
				computeFrameBox(sequence, bounds, sequenceIndex, itemIndex, box, unitFlags & 7);
			}
			return true;
		}
		return false;
	}

	private void computeFrameBox(Sequence sequence, int[] out, int sequenceIndex, int itemIndex,
			int box, int transform) {
		// A frame whose box count is at most box yields an all-zero box.
		if (sequence.getFrameBoxCount(sequence.getCellFrame(sequenceIndex, itemIndex)) <= box) {
			for (int i1 = 0; i1 < 4; i1++) { 
				out[i1] = 0; 
			}
			return;
		}
		if (box != -1) {
			sequence.getCellBounds(sequenceIndex, itemIndex, box, out, transform);
			int x = out[0];
			int y = out[1];
			int w = out[2];
			int h = out[3];
			int cellFlagBits = sequence.getCellFlags(sequenceIndex, itemIndex);
			int cellOffsetX = sequence.getCellOffsetX(sequenceIndex, itemIndex);
			int cellOffsetY = sequence.getCellOffsetY(sequenceIndex, itemIndex);
			if (hasFlag(1)) {
				cellOffsetX = -cellOffsetX;
			}
			if (hasFlag(2)) {
				cellOffsetY = -cellOffsetY;
			}
			// Cell flag 4 turns the box a quarter turn. Mirroring is then applied about the box's
			// own x and y before the cell offset is added.
			if ((cellFlagBits & 4) != 0) {
				out[0] = x;
				out[2] = x + w;
				out[1] = y;
				out[3] = y + h;
				int i1 = out[3];
				out[3] = out[2];
				out[2] = -out[1];
				out[1] = out[0];
				out[0] = -i1;
				if (hasFlag(1)) {
					int j1 = out[0];
					out[0] = -(out[2] - x) - x;
					out[2] = -(j1 - x) - x;
				}
				if (hasFlag(2)) {
					int k1 = out[1];
					out[1] = -(out[3] - y) - y;
					out[3] = -(k1 - y) - y;
				}
				out[0] += cellOffsetX;
				out[2] += cellOffsetX;
				out[1] += cellOffsetY;
				out[3] += cellOffsetY;
			} else {
				out[0] = x + cellOffsetX;
				out[2] = x + w + cellOffsetX;
				out[1] = y + cellOffsetY;
				out[3] = y + h + cellOffsetY;
			}
		} else {
			sequence.computeBounds(out, sequenceIndex, itemIndex, transform);
		}
	}

	/**
	 * Same row mapping as initTables. Rows past the table always read as not set.
	 */
	private boolean hasColumn(int col) {
		int row = 0;
		
		if (kind >= 0) {
			row = kind;
		} else {
			row = -kind + TableSizes.kindCount;
			--row;
		}
		
		if (row < TableSizes.kindCount + 10) {
			if ((Unit.columnMasks[row] & 1 << col) != 0) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean kindHasColumn(int kind, int col) {
		int r = 0;
		
		if (kind >= 0) {
			r = kind;
		} else {
			r = -kind + TableSizes.kindCount;
			--r;
		}
		
		if (r < TableSizes.kindCount + 10) {
			if ((Unit.columnMasks[r] & 1 << col) != 0) {
				return true;
			}
		}
		return false;
	}
	
	// Builds, per kind, the start offset of each enabled column in the stats and links arrays
	public static void initTables() {
		// Each row holds one start offset per column plus a final total, so a row is one slot
		// longer than the column count.
		int rowSize = (CodeTable.componentSizes.length + 1) / 2 + 1;
		statsOffsets = new short[(TableSizes.kindCount + 10) * rowSize];
		Unit.linksOffsets = new short[(TableSizes.kindCount + 10) * rowSize];
		// Kinds -10..-1 are stored after the non-negative ones: with kindCount 49, kind -1 uses
		// row 49 and kind -10 uses row 58.
		for (int row = -10; row < TableSizes.kindCount; row++) {
			int i = 0;
			if (row >= 0) {
				i = row;
			} else {
				i = -row + TableSizes.kindCount;
				--i;
			}
			int base = 0;
			// kindBaseOffsets holds triplets (kind, stats base, links base). A kind without a
			// triplet starts at 0.
			for (int k = 0; k < kindBaseOffsets.length; k += 3) {
				if (row == kindBaseOffsets[k]) {
					base = 0 + kindBaseOffsets[k + 1];
					break;
				}
			}
			int total = base;
			int colMax = (CodeTable.componentSizes.length + 1) / 2;
			for (int col = 0; col < colMax; col++) {
				if (kindHasColumn(row, col)) {
					total += CodeTable.componentSizes[col << 1];
				}
			}
			int offset = 0;
			// Enabled columns are packed one after another and disabled ones get -1. With base 0
			// and only columns 0 and 2 set, of sizes 2 and 3, the offsets are 0, -1, 2 and the
			// total is 5.
			for (int col = 0; col < colMax; col++) {
				if (kindHasColumn(row, col)) {
					statsOffsets[i * rowSize + col] = (short)(base + offset);
					offset += CodeTable.componentSizes[col << 1];
				} else {
					statsOffsets[i * rowSize + col] = -1;
				}
			}
			statsOffsets[i * rowSize + rowSize - 1] = (short)total;
		}
		// Same layout as above, but sized by the odd entries of componentSizes, for the links
		// array.
		for (int row = -10; row < TableSizes.kindCount; row++) {
			int i = 0;
			if (row >= 0) {
				i = row;
			} else {
				i = -row + TableSizes.kindCount;
				--i;
			}
			int base = 0;
			for (int k = 0; k < kindBaseOffsets.length; k += 3) {
				if (row == kindBaseOffsets[k]) {
					base = kindBaseOffsets[k + 2];
					break;
				}
			}
			int total = base;
			int colMax = (CodeTable.componentSizes.length + 1) / 2;
			for (int col = 0; col < colMax; col++) {
				if (kindHasColumn(row, col)) {
					total += CodeTable.componentSizes[(col << 1) + 1];
				}
			}
			int offset = 0;
			for (int col = 0; col < colMax; col++) {
				if (kindHasColumn(row, col)) {
					Unit.linksOffsets[i * rowSize + col] = (short)(base + offset);
					offset += CodeTable.componentSizes[(col << 1) + 1];
				} else {
					Unit.linksOffsets[i * rowSize + col] = -1;
				}
			}
			Unit.linksOffsets[i * rowSize + rowSize - 1] = (short)total;
		}
	}
	
	/**
	 * Offset into links for the given column of the given kind. A row past the table gives 0, while
	 * a disabled column gives -1.
	 */
	private static int getLinksOffset(int kind, int column) {
		int row = kind >= 0 ? kind : -kind + TableSizes.kindCount - 1;
		int rowSize = (CodeTable.componentSizes.length + 1) / 2 + 1;
		if (row < TableSizes.kindCount + 10) {
			return linksOffsets[row * rowSize + column];
		}
		return 0;
	}
	
	/**
	 * Offset into stats for the given column of the given kind. It uses the same row mapping and
	 * edge values as getLinksOffset.
	 */
	public static int getStatsOffset(int kind, int column) {
		int row = kind >= 0 ? kind : -kind + TableSizes.kindCount - 1;
		int rowSize = (CodeTable.componentSizes.length + 1) / 2 + 1;
		if (row < TableSizes.kindCount + 10) {
			return statsOffsets[row * rowSize + column];
		}
		return 0;
	}
	
	/**
	 * Grows by doubling once the last triplet is used. Id slots start at -86065491, so they match
	 * no real kind until written.
	 */
	private static void addKindBase(int kind, int statsBase, int linksBase) {
		if (kindBaseOffsets == null) {
			kindBaseOffsets = new int[96];
			for (int i = 0; i < kindBaseOffsets.length; i += 3) {
				kindBaseOffsets[i] = -86065491;
			}
		}
		kindBaseOffsets[kindBaseCount * 3] = kind;
		kindBaseOffsets[(kindBaseCount * 3) + 1] = statsBase;
		kindBaseOffsets[(kindBaseCount * 3) + 2] = linksBase;
		kindBaseCount++;
		if (kindBaseCount * 3 == kindBaseOffsets.length) {
			int[] tmp = new int[kindBaseOffsets.length << 1];
			for (int i = 0; i < kindBaseOffsets.length; i += 3) {
				tmp[i] = -86065491;
			}
			System.arraycopy(kindBaseOffsets, 0, tmp, 0, kindBaseOffsets.length);
			kindBaseOffsets = tmp;
		}
	}
	
	/**
	 * col must be below 32 to fit in one int of bits. A set bit enables that column for the row in
	 * initTables.
	 */
	private static void enableColumn(int kind, int col) {
		if (Unit.columnMasks == null) {
			Unit.columnMasks = new int[TableSizes.kindCount + 10];
		}
		int temp = 0;
		if (kind >= 0) {
			temp = kind;
		} else {
			temp = -kind + TableSizes.kindCount;
			--temp;
		}
		Unit.columnMasks[temp] |= 1 << col;
	}

	/**
	 * On first use every non-negative kind defaults to 384. Negative rows are not accepted here.
	 */
	private static void setKindValue(int kind, int value) {
		if (Unit.angleTable2 == null) {
			Unit.angleTable2 = new int[TableSizes.kindCount];
			for (int i = 0; i < angleTable2.length; i++) {
				angleTable2[i] = 384;
			}
		}
		angleTable2[kind] = value;
	}

	/**
	 * One throwaway unit is reused. Only kind changes between calls.
	 */
	static void initCells() {
		Unit unit = new Unit();
		for (int row = -10; row < TableSizes.kindCount; row++) {
			unit.kind = row;
			unit.handleAction(-4, -1, -1);
		}
		for (int row = 500; row < 506; row++) {
			unit.kind = row;
			unit.handleAction(-4, -1, -1);
		}
	}


	private int handleLayerEvent(int eventId) {
		switch (eventId) {
		case 0:
			// rangeTable is indexed by kind - 501, so only kinds from 501 reach this case.
			drawOrder = rangeTable[kind - 501];
			if (kind == 504) {
				// For kind 504, scale is held at or below maxScale while suspended (action 1020),
				// and raised to at least 100 otherwise.
				if (scale > maxScale && gameSuspended) {
					scale = maxScale;
				} else if (scale < 100 && !gameSuspended) {
					scale = 100;
				}
			}
			Game.redrawAll();
			return 1;
		case 1:
			// Extra flag 2048 blanks the whole 176x220 area and skips the layer.
			if (player.hasExtraFlag(2048)) {
					Game.setClip(Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
					Game.screenGraphics.setColor(0);
					Game.fillRect(Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
					return 1;
			}
			if (kind == 503) {
				break;
			}
			int clipX = Game.getClipX(Game.screenGraphics);
			int clipY = Game.getClipY(Game.screenGraphics);
			int clipWidth = Game.getClipWidth(Game.screenGraphics);
			int clipHeight = Game.getClipHeight(Game.screenGraphics);
			// Kind 501 always draws at 100 percent; the others draw at scale percent.
			if (kind == 501) {
				SoundPlayer.layerScalePercent = 100;
			} else {
				SoundPlayer.layerScalePercent = scale;
			}
			if (scale <= 100) {
				// The clip is widened to cover the scaled area. For example, width 176 at 80
				// percent gives 176 * 100 / 80 = 220.
				Game.setClip(Game.screenGraphics, 0, 0, (clipWidth * 100) / SoundPlayer.layerScalePercent, (clipHeight * 100) / SoundPlayer.layerScalePercent);
			}
			SoundPlayer.setLayerPosition(0 + kind - 501, viewX, viewY);
			SoundPlayer.paintLayers(Game.screenGraphics, 0, 0, 0 + kind - 501);
			// restore the previous clip
			Game.setClip(Game.screenGraphics, clipX, clipY, clipWidth, clipHeight);
			return 1;
		default:
			break;
		}
		// Returns 1 when the slot was handled, and -1 for other indexes or kind 503.
		return -1;
	}


	public final int handleAction(int eventId, int arg1, int arg2, int arg3, Unit sender) {
		// The arguments are stored in statics before dispatch, so handleAction and helpers read them
		// from there. Nested calls such as 1011 overwrite them.
		lastAction = eventId;  
		actionParam = arg1;
		actionParam2 = arg2;
		actionParam3 = arg3;
		actionSender = sender;
		switch (eventId) {
		
		case 1001:
			setFacingLeft(!hasFlag(1));
			break;
		case 1002:
			clearFlags(8);
			break;
		case 1003:
			addFlags(8);
			break;
		case 1006:
			// Action 1006 finishes this unit only when handleAction reports -1.
			if (-1 == handleAction(eventId, -1, -1)) {
				markFinished();
			}
			break;
		case 1007:
			Game.playSound(15);
			
			// The menu image is loaded once and reused on later calls.
			if (Game.sprites[0] == null) {
				Game.openArchive("/6");
				Game.sprites[0] = Game.loadSheet(0, 3);
				Game.closeArchive();
			}
			Game.postCommand(Game.MODE_LEVEL_END);

			// sceneLevel stops at 5.
			if (Game.sceneLevel < 5) {
				++Game.sceneLevel;
			}

			Game.refresh();
			Game.flush();
			break;
		case 1008:
			Game.postCommand(Game.MODE_RESTART);
			break;
		case 1009:
			saveGameState();
			break;
		case 1010:
			player.stats[5] = 0;
			Game.setMode(5);
			
			Unit unit;
			// 1010 and 1012 are paired: 1010 clears extra flag 8 and sets stats[5] to 0, while
			// 1012 sets both.
			if (player.hasExtraFlag(8)) {
				player.clearExtraFlags(8);
			}
			
			unit = createActor(-4, 0, 0);
			unit.mode = 2;
			unit.state = 30;
			unit.drawOrder = 1000;
			unit.addExtraFlags(1);
			unit.links[0] = this;
			player.stats[11] = 0;
 
			Game.turnCount = 0;
			
			Game.menuOpen = false;
			break;
		case 1011: 
			if (actionParam == 1) {
				handleAction(1012, actionParam2, 0, 0, this);
			}
			break;
		case 1012:
		  {
			player.stats[5] = 1;
			Unit unit0;
			
			unit0 = createActor(-4, 0, 0);
			unit0.mode = 2;
			unit0.state = 30;
			unit0.drawOrder = 1000;
			if (!player.hasExtraFlag(8)) {
				player.addExtraFlags(8);
			}
			
			Game.tutorialActive = true;
			
			player.stats[11] = 0;

			Game.turnCount = 0;
			Game.moveCount = 0;
			break;
		  }
		case 1013:
			if (actionParam == 1) {
				Game.tutorialActive = true;
				player.stats[6] = actionParam3;
			} else if (actionParam == 0) {
				Game.tutorialActive = false;
			}
			break;
		case 1014:
			Game.screenMode = actionParam;
			Game.screenX = actionParam2;
			Game.screenY = actionParam3;
			if (Game.screenMode == 1) {
				Game.scrollX = 0;
			} else if (Game.screenMode == 6) {
				Game.scrollX = 0;
			} else if (Game.screenMode == 7) {
				Game.scrollX = 0;
			}
			Game.postCommand(29);
			break;
		case 1020:
			if (arg1 == 1) {
				gameSuspended = true;
				maxScale = 100;
				break;
			} else {
				gameSuspended = false;
			}
			break;
		case 1025:
			player.moveTo(131072, 0);
			player.setDrawScale(100);
			break;
		case 1026:
			break;
		case 1027:
			break;
		case 1028:
			if (sender.params[14] == 2) {
				pendingUnit.stats[0] = Game.randomRange(0, 2) == 0 ? -1 : 1;
				pendingUnit.addExtraFlags(4);
			} else {
				pendingUnit.stats[0] = sender.params[14];
				pendingUnit.clearExtraFlags(4);
			}
			
			pendingUnit.stats[1] = actionParam;
			pendingUnit.stats[2] = actionParam2;
			pendingUnit.stats[3] = actionParam3;
			pendingUnit.addExtraFlags(8);
			pendingUnit.stateMillis = 0;
			break;
		case 1029:
			pendingUnit.clearExtraFlags(8);
			pendingUnit.stats[0] = 0;
			break;
		case 1031:
			if (arg1 == 0) {
				Game.setMode(arg2);
			} else {
				Game.setModeAlt(arg2);
			}
			break;
		case 1032:
			break;
		case 1033:
			targetX = actionParam;
			targetY = actionParam2;
			int[] velocity = computeTarget(playerParams[8] << 8, targetX, targetY);
			player.velX = velocity[0];
			player.velY = velocity[1];
			// The facing flips only when the target is to one side; an equal x keeps the current
			// facing.
			if (targetX < player.posX) {
				player.setFacingLeft(true);
			} else if (targetX > player.posX) {
				player.setFacingLeft(false);
			}
			player.moveTo(131072, 17);
			break;
		case 1034:
			changeHealth(arg1);
			if(this == player){
				if(getHealth() <=0)player.handleAction(2007, 0, 0, 0, this);
			}
			break;
		case 1036:
			// The first call seeds the counter stats[9] from actionParam3, and flag 8192 marks a
			// count in progress. The count drops once for each press of key 11 (5). When no free
			// unit is usable, a new unit is created and the count is left unchanged.
			if(!player.hasExtraFlag(8192)){
				player.stats[9] = player.stats[10] = actionParam3;
				player.addExtraFlags(8192);
			}
			int x2 = actionSender.posX + actionSender.params[6]/2;
			int y2 = actionSender.posY + actionSender.params[7]/2;
			Unit unit2 = getSlot();
			if(unit2 == null || unit2.hasFlag(134217728)){
				createUnit(x2, y2, arg1, -1);
				break;
			}
			
			triggerCell();
			getSlot().setPos(x2, y2);
			if(Game.consumePress(11)){
				player.stats[9]--;
				player.resetCooldown(0);
				player.playAnim(actionSender.params[14]);
			}
			
			if(actionSender.params[14] == 2 && player.animation.sequenceIndex == 2 && player.animation.itemIndex == 0){
				Unit parts = spawnWithLayer(2, player.posX, player.posY, 211, Game.sprites[10]);
				parts.setFacingLeft(player.hasFlag(1));
				player.links[allyIndex] = parts;
			}
			
			// When the count reaches 0, the flag and stats[10] are cleared and the unit found by
			// arg2 gets flag 8 cleared.
			if(player.stats[9] == 0){
				player.clearExtraFlags(8192);
				player.stats[10] = 0;
				skipTurn();
				findById(arg2).clearFlags(8);
				
				actionSender.markFinished();
			}
			
			break;
		case 1038:
			pendingUnit = createActor(-4, 0, 0);
			pendingUnit.mode = 7;
			pendingUnit.stats[3] = actionParam3;
			pendingUnit.stats[0] = 0;
			pendingUnit.addExtraFlags(2);
			if (actionParam != 0) {
				pendingUnit.addExtraFlags(64);
			}
			break;
		case 1043:
			Game.cursorX = actionParam - viewX;
			Game.cursorY = arg2 - viewY;
			Game.refreshCursor();
			break;
		case 1048:
			break;
		case 1049:
			markFinished();
			break;
		case 1052:
			// A positive arg3 is a step count, stored once under flag 524288. Each call uses one
			// step, and the last step finishes the sender.
			if(arg3 > 0){
				if(!player.hasExtraFlag(65536 * 8)){
					player.stats[14] = arg3;
					player.addExtraFlags(65536 * 8);
				}
				player.stats[14]--;
				if(player.stats[14] <= 0){
					actionSender.markFinished();
					player.clearExtraFlags(65536 * 8);
				}
			}
			// The player, the view and the camera target all shift by the same offset, so the
			// player stays put on screen. For example, arg1 = 3 adds 3 to posX, viewX and
			// cameraTargetX.
			player.posX += arg1;
			player.posY += arg2;
			player.lastPosX = player.posX;
			player.lastPosY = player.posY;
			viewX += arg1;
			viewY += arg2;
			
			cameraTargetX += arg1;
			cameraTargetY += arg2;
			setCameraTarget(cameraTargetX, cameraTargetY, 0, 3);
			break;
		case 1053:
			// A sound starts only when nothing is sending, waiting or paused. sending then blocks
			// repeat calls until action 1056 clears it.
			if ((!Game.sending) && (!Game.waiting) && (!Game.pausedFlag)) {
				Game.sending = true;
				Game.startSound(arg1, 2 + Game.soundLevel, arg2, arg3);
			}
			break;
		case 1054:
			// Values outside 0 to 3 are ignored.
			if (arg1 >= 0 && arg1 <= 3) {
				Game.difficultyMode = arg1;
			}
			break;
		case 1055:
			followPlayer(3);
			break;
		case 1056:
			Game.channelCounts[0] = 0;
			Game.lastTimes[0] = 0;
			Game.sending = false;
			Game.state = 0;
			break;
		case 1057:
			Game.phase = 1;
			break;
		case 1060:
			player.moveTo(131072, 21);
			player.playAnim(79);
			break;
		case 1061:
			if (actionParam >= 0 && actionParam < 25) {
				// Parameters 0 to 6 set a flag (true when arg2 is 0), 7 to 24 play an effect,
				// and anything else is ignored.
				if (actionParam <= 6) {
					Game.setFlag(actionParam, arg2 == 0);
				} else {
					Game.playSound(actionParam);
				}
			}
			break;
		case 1062:
			facing = actionParam == 0 ? 30 : -30;
			break;
		case 1063:
			Game.scrollOffsetX = 0;
			Game.scrollOffsetY = 0;
			break;
		case 1064:
			player.stats[15] = 220;
			break;
		case 1074:
			Game.soundOn = false;
			break;
		case 1073:
			Game.soundOn = true;
			if(actionParam == 2)altMode = true;
			break;
		default:
			// Codes from 1000 up that are not listed go to handleAction and return its result. Every
			// other path returns -1.
			if (eventId >= 1000) {
				return handleAction(eventId, -1, -1);
			}
			break;
		}

		return -1;
	}
	

	
	private static boolean isPaused() {
		// Bit 0 of stats[13] is the pause bit that pause() sets.
		if ((player.stats[13] & 1) != 0) {
			return true;
		}
		return false;
	}


	public static void pause() {
		player.stats[13] |= 1;
	}


	private void handleInput() {
		
		// these modes ignore input while the busy flag is clear
		if(Game.gameMode == Game.MODE_RESTART || Game.gameMode == 11 || Game.gameMode == Game.MODE_SAVED_START || Game.gameMode == 15){
			if(Game.busyFlag == 0)return;
		}
		
		if(Game.keysDown() == 0  && animation.sequenceIndex != 60){
			Game.clearLatches();
			clearExtraFlags(32);
			resetMotion();
			endApproach();
		}
		if (clamped) {
			if (hasExtraFlag(1028)) {
				clearExtraFlags(1028);
				return;
			}

			if (attackTapped) {
				moveToState(2);
				return;
			}
			if (paused && Game.isAnyKeyDown(64)) {
				moveToState(3);
				return;
			}
			if (autoFire) {
				return;
			}
		} 
		else
		{
			// Both timed branches wait at least 200 ms since lastActionMillis.
			if (attackHeld && System.currentTimeMillis() - lastActionMillis > 200L) {
				if (!hasExtraFlag(4) && (Game.soundLevel == 0 && isPaused() || Game.soundLevel != 0)) {
					moveToState(15);
				}
				return;
			}
			
			if (chargeHeld && System.currentTimeMillis() - lastActionMillis > 200L && Game.isAnyKeyDown(64)) {
				if (!hasExtraFlag(1024)) {
					moveToState(16);
				}

				return;
			}
			
			if (!usingPointer && !player.hasExtraFlag(2)) {
				// eight-way movement from the direction keys
				if ((Game.isKeyDown(1) || Game.isKeyDown(8)) && !Game.isKeyDown(3) && !Game.isKeyDown(10)
						&& !Game.isKeyDown(4) && !Game.isKeyDown(12)) {
					directionAngle = computeAngle(0, -10);
				} else
				if ((Game.isKeyDown(2) || Game.isKeyDown(14)) && !Game.isKeyDown(3)
						&& !Game.isKeyDown(10) && !Game.isKeyDown(4) && !Game.isKeyDown(12)) {
					directionAngle = computeAngle(0, 10);
				} else
				if ((Game.isKeyDown(3) || Game.isKeyDown(10)) && !Game.isKeyDown(1)
						&& !Game.isKeyDown(8) && !Game.isKeyDown(2) && !Game.isKeyDown(14)) {
					directionAngle = computeAngle(-10, 0);
				} else
				if ((Game.isKeyDown(4) || Game.isKeyDown(12)) && !Game.isKeyDown(1)
						&& !Game.isKeyDown(8) && !Game.isKeyDown(2) && !Game.isKeyDown(14)) {
					directionAngle = computeAngle(10, 0);
				} else
				if (Game.isKeyDown(7) || Game.isKeyDown(3) && Game.isKeyDown(1)
						|| Game.isKeyDown(10) && Game.isKeyDown(8)) {
					directionAngle = computeAngle(-10, -10);
				} else
				if (Game.isKeyDown(9) || Game.isKeyDown(4) && Game.isKeyDown(1)
						|| Game.isKeyDown(12) && Game.isKeyDown(8)) {
					directionAngle = computeAngle(10, -10);
				} else
				if (Game.isKeyDown(13) || Game.isKeyDown(3) && Game.isKeyDown(2)
						|| Game.isKeyDown(10) && Game.isKeyDown(14)) {
					directionAngle = computeAngle(-10, 10);
				} else
				if (Game.isKeyDown(15) || Game.isKeyDown(4) && Game.isKeyDown(2)
						|| Game.isKeyDown(12) && Game.isKeyDown(14)) {
					directionAngle = computeAngle(10, 10);
				} else if (Game.isKeyReleased(6)) {
					moveTo(262144, 300);
				} else {

					// directionAngle -1 means no direction is held; the movement block below runs
					// only for 0 and above.
					directionAngle = -1;
					if (animation.sequenceIndex == 60) {
						moveToState(2);
						playAnimWith(2, 0);
						Unit unit;
						unit = spawnWithLayer(2, posX, posY, 211, Game.sprites[10]);
						unit.setFacingLeft(hasFlag(1));
						unit.links[0] = this;
					} else {
						player.moveToState(0);
					}
					
				}
			}
			if (directionAngle >= 0) {
				int speed = playerParams[8] << 8;
				int[] velocity;
				
				if(prevCursorY < 49  && animation.sequenceIndex != 4){
					// (cost << 1) / 4 halves the speed. For example, playerParams[8] = 4 gives
					// 1024, which becomes 512.
					speed = (speed<<1)/4;
				}
				velocity = computeVector(speed, directionAngle);
				
				velX = velocity[0];
				velY = velocity[1];
				if (velX > 0) {
					setFacingLeft(false);
					// The offset ahead is twice the step when moving right or down, and one step
					// when moving left or up.
					targetX = Game.walkSpeed << 1;
				} else if (velX < 0) {
					setFacingLeft(true);
					targetX = -Game.walkSpeed;
				}
				if (velY < 0) {
					targetY = -Game.jumpSpeed;
				} else if (velY > 0) {
					targetY = Game.jumpSpeed << 1;
				}
				
				moveToState(1);
				if (animation.sequenceIndex != 60) {
					playAnim(4);
				}
			}

		}
	}

	private static void setComboInputs(int first, int second) {
		// Values are truncated to a byte, and the third byte is always 0. comboInputs must hold at
		// least 3 bytes.
		comboInputs[0] = (byte) first;
		comboInputs[1] = (byte) second;
		comboInputs[2] = 0;
	}

	// checks whether the point lies on the open side of its 15-pixel tile
	private static boolean isPassable(int x, int y) {
		boolean passable = false;

		if (Game.tileAt(x, y) == 3) {
			if (x - x / 15 * 15 > y - y / 15 * 15) {
				passable = true;
			}
		} else if (Game.tileAt(x, y) == 2) {
			if (x - x / 15 * 15 < y - y / 15 * 15) {
				passable = true;
			}
		} else if (Game.tileAt(x, y) == 6) {
			// Tiles 6 and 5 use the other diagonal, comparing the x offset with 15 minus the y
			// offset. For example, offsets 5 and 2 give 5 against 13.
			if (x - x / 15 * 15 > y / 15 * 15 + 15 - y) {
				passable = true;
			}
		} else if (Game.tileAt(x, y) == 5) {
			if (x - x / 15 * 15 < y / 15 * 15 + 15 - y) {
				passable = true;
			}
		} else if (Game.tileAt(x, y) == 0) {
			passable = true;
		}
		return passable;
	}

	private void updateTarget() {
		// The speed is playerParams[8] << 8, so a table value of 4 gives 1024.
		int[] velArr = computeTarget(playerParams[8] << 8, targetX, targetY);
		velX = velArr[0];
		velY = velArr[1];
	}

	private void walkTo(int x, int y) {
		targetX = x;
		targetY = y;
		updateTarget();
		// An equal x keeps the current facing.
		if (targetX < posX) {
			setFacingLeft(true);
		} else if (targetX > posX) {
			setFacingLeft(false);
		}
		moveTo(131072, 1);
	}

	private int[] computeTarget(int speed, int x, int y) {
		return computeVector(speed, computeDirection(posX, posY, x, y));
	}

	// picks a random passable direction around the player that is not used yet and marks it as used
	private static int pickFreeSlot() {
		int start = Game.randomRange(0, 8);
		if (isPassable(player.posX + offsetTable[start << 1], player.posY + offsetTable[(start << 1) + 1])
				&& (usedSlotMask & 1 << start) == 0) {
			usedSlotMask = (byte) (usedSlotMask | 1 << start);
			return start;
		}
		int found = 0;
		int picked = -1;
		if (start > 3) {
			for (int dir = 0; dir < start; dir++) {
				if (isPassable(player.posX + offsetTable[dir << 1], player.posY + offsetTable[(dir << 1) + 1])
						&& (usedSlotMask & 1 << dir) == 0) {
					found = 1;
					picked = dir;
					break;
				}
			}
			if (found == 0) {
				for (int dir = start - 1; dir >= 0; dir--) {
					if (isPassable(player.posX + offsetTable[dir << 1], player.posY + offsetTable[(dir << 1) + 1])
							&& (usedSlotMask & 1 << dir) == 0) {
						picked = dir;
						break;
					}
				}
			}
		} else {
			for (int dir = start - 1; dir >= 0; dir--) {
				if (isPassable(player.posX + offsetTable[dir << 1], player.posY + offsetTable[(dir << 1) + 1])
						&& (usedSlotMask & 1 << dir) == 0) {
					found = 1;
					picked = dir;
					break;
				}
			}
			if (found == 0) {
				for (int dir = 0; dir < start; dir++) {
					if (isPassable(player.posX + offsetTable[dir << 1], player.posY + offsetTable[(dir << 1) + 1])
							&& (usedSlotMask & 1 << dir) == 0) {
						picked = dir;
						break;
					}
				}
			}
		}
		if (picked == -1) {
			return -1;
		}
		usedSlotMask = (byte) (usedSlotMask | 1 << picked);
		return picked;
	}

	private void updateSlots() {
		// The slot tiers rank enemies, then breakables, then kind-21 units. A lower tier is
		// searched only while every higher slot is empty. A kept link is dropped once it leaves the
		// hit area or can dive.
		if (links[enemySlot] != null && (!isHit(links[enemySlot].posX, links[enemySlot].posY)
				|| links[enemySlot].isDefeated())) {
			links[enemySlot] = null;
		}
		if (links[enemySlot] == null) {
			// The scan stops at the first null, so enemies is expected to be packed from index 0.
			for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
				if (!enemies[idx].isDefeated() && isHit(enemies[idx].posX, enemies[idx].posY)) {
					links[enemySlot] = enemies[idx];
					break;
				}
			}
			if (links[enemySlot] == null) {
				// look the other way as well
				setFacingLeft(!hasFlag(1));
				for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
					if (isHit(enemies[idx].posX, enemies[idx].posY)) {
						links[enemySlot] = enemies[idx];
						break;
					}
				}
				setFacingLeft(!hasFlag(1));
			}
		}
		if (links[enemySlot] != null) {
			faceToward(links[enemySlot]);
		}
		if (links[enemySlot] == null) {
			if (links[breakableSlot] != null
					&& ((links[breakableSlot].hasExtraFlag(2048)
							? (!isHit(links[breakableSlot].posX, links[breakableSlot].posY)
									&& !isHit(links[breakableSlot].posX - 40, links[breakableSlot].posY - 40))
							: !isHit(links[breakableSlot].posX, links[breakableSlot].posY))
							|| links[breakableSlot].isBroken())) {
				links[breakableSlot] = null;
			}
			if (links[breakableSlot] == null) {
				for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
					if (!breakables[idx].isBroken()
							&& (breakables[idx].hasExtraFlag(2048)
									? (isHit(breakables[idx].posX, breakables[idx].posY)
											|| isHit(breakables[idx].posX - 40, breakables[idx].posY - 40))
									: isHit(breakables[idx].posX, breakables[idx].posY))) {
						links[breakableSlot] = breakables[idx];
						break;
					}
				}
				if (links[breakableSlot] == null) {
					setFacingLeft(!hasFlag(1));
					for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
						if (!breakables[idx].isBroken()
								&& (breakables[idx].hasExtraFlag(2048)
										? (isHit(breakables[idx].posX, breakables[idx].posY)
												|| isHit(breakables[idx].posX - 40, breakables[idx].posY - 40))
										: isHit(breakables[idx].posX, breakables[idx].posY))) {
							links[breakableSlot] = breakables[idx];
							break;
						}
					}
					setFacingLeft(!hasFlag(1));
				}
			}
			if (links[breakableSlot] != null) {
				faceToward(links[breakableSlot]);
			}
		}
		if (links[breakableSlot] == null && links[enemySlot] == null) {
			if (links[spawnerSlot] != null
					&& (!isHit(links[spawnerSlot].posX, links[spawnerSlot].posY)
							|| links[spawnerSlot].isDestroyed())) {
				links[spawnerSlot] = null;
			}
			if (links[spawnerSlot] == null) {
				// allUnits ends at its first null like enemies and breakables; the slots after it
				// hold units of an earlier tick.
				for (int i = 0; i < allUnits.length && allUnits[i] != null; i++) {
					if (allUnits[i] != null && allUnits[i].kind == 21 && !allUnits[i].isDestroyed()) {
						if (isHit(allUnits[i].posX, allUnits[i].posY)) {
							links[spawnerSlot] = allUnits[i];
							break;
						}
					}
				}
				if (links[spawnerSlot] == null) {
					setFacingLeft(!hasFlag(1));
					for (int i = 0; i < allUnits.length && allUnits[i] != null; i++) {
						if (allUnits[i] != null && allUnits[i].kind == 21 && !allUnits[i].isDestroyed()) {
							if (isHit(allUnits[i].posX, allUnits[i].posY)) {
								links[spawnerSlot] = allUnits[i];
								break;
							}
						}
					}
					setFacingLeft(!hasFlag(1));
				}
			}
			if (links[spawnerSlot] != null) {
				faceToward(links[spawnerSlot]);
			}
		}
	}

	private static boolean isAlive() {
		// Any state other than 9 counts as alive.
		if (player.state != 9) {
			return true;
		}
		return false;
	}

    // Sends an event to every unit, enemy and breakable object hit by this unit's current bounds.
    private void broadcastToNearby(int eventId, int value) {
        // The scan stops at the first null, so each table must be packed from index 0. Anything
        // stored after a gap is never reached.
        for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
            // Enemies must pass canBeHit and must not be this unit. Breakables below are tested
            // with isInRange instead of isHit.
            if (enemies[idx].canBeHit() && enemies[idx] != this && isHit(enemies[idx].posX, enemies[idx].posY)) {
                enemies[idx].handleAction(eventId, value, 0, 0, this);
            }
        }
        for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
            if (breakables[idx].isInIdleState() && isInRange(breakables[idx])) {
                breakables[idx].handleAction(eventId, value, 0, 0, this);
                // Sound 8 plays once for each breakable hit, but only for event 2024. Units
                // in the first loop never trigger it.
                if (eventId == 2024) {
                    Game.playSound(8);
                }
            }
        }
        for (int idx = 0; idx < allUnits.length && allUnits[idx] != null; idx++) {
            if (allUnits[idx].kind == 21 || allUnits[idx].kind == 23 || allUnits[idx].kind == 34 || allUnits[idx].kind == 39) {
                if (isHit(allUnits[idx].posX, allUnits[idx].posY)) {
                    allUnits[idx].handleAction(eventId, value, 0, 0, this);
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
                allUnits[idx].handleAction(eventId, value, 0, 0, this);
                if (eventId != 2024) continue;
                Game.playSound(8);
            }
        }
    }

    /**
     * Per-frame behaviour for the low-numbered states. Each case may leave the state through
     * moveToState, or start animations, spawns and hit events based on animation.sequenceIndex and
     * itemIndex.
     */
    private void updateNormalMode() {
        switch (state) {
            case 0: {
                // The hint is shown on every frame from frame 450 on while extra flag 8 is clear.
                if (!hasExtraFlag(8) && frame >= 450) {
                    Game.showHint(5);
                }
                handleInput();
                break;
            }
            case 1: 
            case 17: {
                if (Game.isKeyReleased(10) || Game.isKeyReleased(12)) {
                    bitmapData[0] = 1;
                }
                if (state != 17) {
                    handleInput();
                }
                if (animation.sequenceIndex == 60) {
                    links[allyIndex].setPos(posX, posY);
                    links[allyIndex].setFacingLeft(hasFlag(1));
                    loadFrameBox(0);
                    // Equal bounds[0] and bounds[2] mean a zero-width box, so nothing is hit this
                    // frame.
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        // Damage scales with damageBonus through integer division. For example,
                        // playerHealthAndDamage[1] = 20 and damageBonus = 3 give 20 + 60 / 10 = 26.
                        this.broadcastToNearby(2019, playerHealthAndDamage[1] + playerHealthAndDamage[1] * damageBonus / 10);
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
                        this.endApproach();
                    } else if (velY > 0 && posY >= targetY) {
                        this.endApproach();
                    } else if (velY == 0 && Math.abs(posY - targetY) <= 15) {
                        this.endApproach();
                    }
                    break;
                }
                if (velX > 0 && posX >= targetX && posX <= targetX + 15) {
                    if (velY < 0 && posY <= targetY) {
                        this.endApproach();
                    } else if (velY > 0 && posY >= targetY) {
                        this.endApproach();
                    } else if (velY == 0 && Math.abs(posY - targetY) <= 15) {
                        this.endApproach();
                    }
                    break;
                }
                if (velX == 0 && Math.abs(posX - targetX) <= 15) {
                    if (velY < 0 && posY <= targetY) {
                        this.endApproach();
                    } else if (velY > 0 && posY >= targetY) {
                        this.endApproach();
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
                if (attackTapped) {
                    // comboInputCount caps at 3 because comboInputs is read only at indices 0 to 2
                    // for the three combo steps.
                    if (comboInputCount < 3) {
                        comboInputs[comboInputCount++] = 1;
                    }
                } else if (paused && Game.isAnyKeyDown(64) && Game.isAnyKeyDown(8) && comboInputCount < 3) {
                    comboInputs[comboInputCount++] = 2;
                }
                if (animation.sequenceIndex == 0 || animation.sequenceIndex == 1) {
                    if (this.hasFlag(1)) {
                        // Unary minus applies before the shift, and in two's complement the result
                        // is the same as -(playerParams[17] << 8). A table value of 3 gives -768.
                        velX = -playerParams[17] << 8;
                    } else {
                        velX = playerParams[17] << 8;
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
                        if (comboInputs[0] == 1 || hasExtraFlag(262144)) {
                            animation.play(1, 1);
                            spawned = this.spawnWithLayer(1, posX, posY, 210, Game.sprites[10]);
                            spawned.setFacingLeft(hasFlag(1));
                            spawned.links[0] = this;
                        } else {
                            // With attackHeld set, the follow-up needs isPaused only while
                            // Game.pauseState is 0.
                            if (attackHeld && (Game.pauseState == 0 && isPaused() || Game.pauseState != 0)) {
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
                        } else if (chargeHeld && System.currentTimeMillis() - lastActionMillis > 100L && Game.isAnyKeyDown(64)) {
                            animation.play(63, 1);
                            this.addExtraFlags(1024);
                        } else if (comboInputs[1] == 1) {
                            this.clearExtraFlags(32768);
                            // stats[11] advances by 15 instead of jumping to gameTime. If the gap
                            // was 40, it is still 25 afterwards, so the next check passes again.
                            if (Game.gameTime - stats[11] >= 15) {
                                animation.play(63, 1);
                                this.addExtraFlags(32768);
                                stats[11] += 15;
                            } else {
                                animation.play(62, 1);
                                spawned = this.spawnWithLayer(33, posX, posY, 210, Game.sprites[10]);
                                spawned.setFacingLeft(hasFlag(1));
                                spawned.links[0] = this;
                            }
                        } else if (comboInputs[1] == 2 && Game.isAnyKeyDown(64)) {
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
                                spawned = this.spawnWithLayer(30, posX, posY, 210, Game.sprites[10]);
                                spawned.setFacingLeft(hasFlag(1));
                                setShake(5, 5, false);
                            } else {
                                moveToState(7);
                                this.setShake(5, 5, false);
                            }
                        } else if (hasExtraFlag(32768)) {
                            moveToState(7);
                            setShake(5, 5, false);
                        } else if (comboInputs[2] == 1) {
                            Game.resetCombo();
                            animation.play(65, 1);
                            spawned = this.spawnWithLayer(30, posX, posY, 210, Game.sprites[10]);
                            spawned.setFacingLeft(hasFlag(1));
                            setShake(5, 5, false);
                        } else if (comboInputs[2] == 2 && Game.isAnyKeyDown(64)) {
                            Game.resetCombo();
                            moveToState(7);
                            this.setShake(5, 5, false);
                        }
                    } else if (animation.sequenceIndex == 15) {
                        if (hasExtraFlag(512) && Game.isAnyKeyDown(64)) {
                            animation.play(2, 1);
                            spawned = this.spawnWithLayer(2, posX, posY, 211, Game.sprites[10]);
                            spawned.setFacingLeft(hasFlag(1));
                            spawned.links[0] = this;
                        }
                    } else {
                        moveToState(0);
                    }
                    // Every chain step, whichever branch ran, ends with motion reset and extra
                    // flag 512 cleared.
                    resetMotion();
                    clearExtraFlags(512);
                }
                if (animation.sequenceIndex == 2) {
                    loadFrameBox(1);
                    if (bounds[0] != bounds[2]) {
                        this.setShake(bounds[2] - bounds[0], bounds[3] - bounds[1], false);
                    }
                } else if (animation.sequenceIndex == 62) {
                    loadFrameBox(1);
                    if (bounds[0] != bounds[2]) {
                        this.setShake(5, 5, false);
                    }
                }
                loadFrameBox(0);
                if (bounds[0] != bounds[2]) {
                    this.setRotatedBounds(bounds);
                    for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                        // A unit takes the hit when isHit covers it, or when it is a tower inside
                        // the forward reach and strictly between the bottom and top offsets. The
                        // forward reach is 7/5 of getRight in the facing direction, so getRight 50
                        // reaches 70. For that second path the unit must also pass canBeHit, or
                        // sequence 83 must be playing against a unit that cannot dive.
                        if ((!enemies[idx].canBeHit() && (animation.sequenceIndex != 83 || enemies[idx].isDefeated())) || (!enemies[idx].isBoss() || !(this.hasFlag(1) && enemies[idx].posX > posX - getRight() * 7 / 5 && enemies[idx].posX < posX - getLeft() || !this.hasFlag(1) && enemies[idx].posX > posX + getLeft() && enemies[idx].posX < posX + getRight() * 7 / 5) || enemies[idx].posY <= posY + getBottom() || enemies[idx].posY >= posY + getTop()) && !isHit(enemies[idx].posX, enemies[idx].posY)) continue;
                        if (animation.sequenceIndex == 0) {
                            enemies[idx].handleAction(2001, playerHealthAndDamage[1] + playerHealthAndDamage[1] * damageBonus / 10, 0, 0, this);
                            // A hit from sequence 0 or 1 clears extra flag 32 on the bossSlot link
                            // and gives the player extra flag 262144, but only if that link can
                            // reach its own links[0].
                            if (player.links[bossSlot] != null && player.links[bossSlot].isClearedStrict(player.links[bossSlot].links[0])) {
                                player.links[bossSlot].clearExtraFlags(32);
                                player.addExtraFlags(262144);
                            }
                        } else if (animation.sequenceIndex == 1) {
                            enemies[idx].handleAction(2002, playerHealthAndDamage[2] + playerHealthAndDamage[2] * damageBonus / 10, 0, 0, this);
                            if (player.links[bossSlot] != null && player.links[bossSlot].isClearedStrict(player.links[bossSlot].links[0])) {
                                player.links[bossSlot].clearExtraFlags(32);
                                player.addExtraFlags(262144);
                            }
                        } else if (animation.sequenceIndex == 83) {
                            enemies[idx].handleAction(2004, playerHealthAndDamage[5] + playerHealthAndDamage[5] * damageBonus / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 73) {
                            enemies[idx].handleAction(2022, playerHealthAndDamage[8] + playerHealthAndDamage[8] * damageBonus / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 2) {
                            enemies[idx].handleAction(2003, playerHealthAndDamage[10] + playerHealthAndDamage[10] * damageBonus / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 63) {
                            enemies[idx].handleAction(2025, playerHealthAndDamage[4] + playerHealthAndDamage[4] * damageBonus / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 62) {
                            // Landing this hit turns pending flag 262144 into 1048576.
                            if (this.hasExtraFlag(262144)) {
                                this.clearExtraFlags(262144);
                                this.addExtraFlags(1048576);
                            }
                            enemies[idx].handleAction(2003, playerHealthAndDamage[3] + playerHealthAndDamage[3] * damageBonus / 10, 0, 0, this);
                        } else if (animation.sequenceIndex == 15) {
                            enemies[idx].handleAction(2003, playerHealthAndDamage[7] + playerHealthAndDamage[7] * damageBonus / 10, 0, 0, this);
                        } else {
                            if (this.hasExtraFlag(262144)) {
                                this.clearExtraFlags(262144);
                                this.addExtraFlags(1048576);
                            }
                            enemies[idx].handleAction(2001, playerHealthAndDamage[1] + playerHealthAndDamage[1] * damageBonus / 10, 0, 0, this);
                        }
                        // Holds only the last unit hit this frame, because each hit overwrites the
                        // slot.
                        links[enemySlot] = enemies[idx];
                        // Knockback applies only to sequences 0 and 1, and it is reapplied for
                        // each unit hit.
                        if (animation.sequenceIndex != 0 && animation.sequenceIndex != 1) continue;
                        if (this.hasFlag(1)) {
                            velX = -playerParams[18] << 8;
                            continue;
                        }
                        velX = playerParams[18] << 8;
                    }
                    for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
                        if (!breakables[idx].isInIdleState() || !isInRange(breakables[idx])) continue;
                        if (animation.sequenceIndex == 0) {
                            breakables[idx].handleAction(2001, playerHealthAndDamage[1] + playerHealthAndDamage[1] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 1) {
                            breakables[idx].handleAction(2002, playerHealthAndDamage[2] + playerHealthAndDamage[2] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 2) {
                            breakables[idx].handleAction(2022, playerHealthAndDamage[10] + playerHealthAndDamage[10] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        breakables[idx].handleAction(2004, playerHealthAndDamage[5] + playerHealthAndDamage[5] * damageBonus / 10, 0, 0, this);
                    }
                    for (int idx = 0; idx < allUnits.length && allUnits[idx] != null; idx++) {
                        // Kind 42 is included here but not in broadcastToNearby.
                        if ((allUnits[idx].kind != 21 && allUnits[idx].kind != 23 && allUnits[idx].kind != 34 && allUnits[idx].kind != 39 && allUnits[idx].kind != 42) || !isHit(allUnits[idx].posX, allUnits[idx].posY)) continue;
                        if (animation.sequenceIndex == 0) {
                            allUnits[idx].handleAction(2001, playerHealthAndDamage[1] + playerHealthAndDamage[1] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 1) {
                            allUnits[idx].handleAction(2002, playerHealthAndDamage[2] + playerHealthAndDamage[2] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        if (animation.sequenceIndex == 2) {
                            allUnits[idx].handleAction(2022, playerHealthAndDamage[10] + playerHealthAndDamage[10] * damageBonus / 10, 0, 0, this);
                            continue;
                        }
                        allUnits[idx].handleAction(2004, playerHealthAndDamage[5] + playerHealthAndDamage[5] * damageBonus / 10, 0, 0, this);
                    }
                }
                // The projectile and sound 9 fire while sequence 2 shows item 4 or item 5.
                if (animation.sequenceIndex != 2 || animation.itemIndex != 5 && animation.itemIndex != 4) break;
                Game.playSound(9);
                Unit spawned = this.spawnWithLayer(2, posX, posY, 211, Game.sprites[10]);
                spawned.setFacingLeft(hasFlag(1));
                spawned.links[0] = this;
                break;
            }
            case 3: {
                loadFrameBox(0);
                if (bounds[0] == bounds[2]) break;
                this.setRotatedBounds(bounds);
                this.broadcastToNearby(2022, playerHealthAndDamage[8] + playerHealthAndDamage[8] * damageBonus / 10);
                break;
            }
            case 7: {
                Unit spawned;
                // The burst spawns only while stats[7] is 0, then stats[7] is bumped, so it fires
                // once per entry.
                if (stats[7] == 0) {
                    loadFrameBox(0);
                    usedSlotMask = 0;
                    if (bounds[0] != bounds[2]) {
                        this.setRotatedBounds(bounds);
                        int slot;
                        this.broadcastToNearby(2027, playerHealthAndDamage[11] + playerHealthAndDamage[11] * damageBonus / 10);
                        if (this.hasExtraFlag(262144)) {
                            this.clearExtraFlags(262144);
                            this.addExtraFlags(1048576);
                        }
                        // A negative result means no free slot, and slot 0 is reused.
                        if ((slot = pickFreeSlot()) < 0) {
                            slot = 0;
                        }
                        // Spawn at the chosen slot's offset and remember that spot relative to the view
                        spawned = this.spawnWithLayer(10, posX + offsetTable[slot << 1], posY + offsetTable[(slot << 1) + 1], drawOrder, Game.sprites[10]);
                        // Stored relative to viewX and viewY so the marker stays attached to the
                        // view rather than to the world.
                        markers[0][0] = posX + offsetTable[slot << 1] - viewX;
                        markers[0][1] = posY + offsetTable[(slot << 1) + 1] - viewY;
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
                    player.links[guardSlot].moveToState(1);
                }
                if (!animation.isDone()) break;
                moveToState(0);
                break;
            }
            case 10: {
                if (animation.sequenceIndex == 30) {
                    loadFrameBox(0);
                    if (animation.isDone()) {
                        playAnim(32);
                        // The ally appears 70 units right of and 84 units above this unit.
                        links[allyIndex] = allocActor(-8, posX + 70, posY - 84, 13, 0, Game.sprites[10]);
                        links[allyIndex].moveToState(1);
                        links[allyIndex].setDrawScale(40);
                        links[allyIndex].setFacingLeft(this.hasFlag(1));
                        links[allyIndex].setBounds(0, 4, 150, 124);
                        spawnY2 = -1;
                    }
                }
                // The ally exists only after sequence 30 has finished, so earlier frames skip it.
                if (links[allyIndex] == null) break;
                links[allyIndex].keepAlive();
                break;
            }
            case 14: {
                if (frame == 2 && player.links[guardSlot] != null) {
                    player.links[guardSlot].moveToState(1);
                }
                if (!animation.isDone()) break;
                this.moveToState(0);
                if (player.links[guardSlot] != null) {
                    player.links[guardSlot].moveToState(2);
                }
                // Play goes on (Game.resumePlay) after the guard link has been moved to state 2,
                // and only when the animation is done.
                Game.resumePlay();
                break;
            }
            case 15: {
                if (animation.sequenceIndex == 70) {
                    // Both links are written in this state, so allyIndex and menuSlot must already
                    // be filled.
                    links[allyIndex].keepAlive();
                    links[menuSlot].keepAlive();
                }
                if (animation.sequenceIndex == 71) {
                    links[allyIndex].keepAlive();
                    loadFrameBox(0);
                    if (bounds[0] != bounds[2]) {
                        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                        this.broadcastToNearby(2023, playerHealthAndDamage[7] + playerHealthAndDamage[7] * damageBonus / 10);
                    }
                    if (!animation.isDone()) break;
                    this.moveToState(0);
                    break;
                }
                // With attackHeld set, the sequence moves 68, then 69, then 70. It waits 500 ms
                // since lastActionMillis before creating the two links.
                if (attackHeld) {
                    if (animation.sequenceIndex == 68) {
                        if (animation.isDone()) {
                            playAnim(69);
                        }
                    } else if (animation.sequenceIndex == 69 && System.currentTimeMillis() - lastActionMillis > 500L) {
                        playAnim(70);
                        Unit spawned = allocActor(-3, posX, posY, 3, 0, Game.sprites[10]);
                        spawned.drawOrder = drawOrder - 1;
                        links[allyIndex] = spawned;
                        links[menuSlot] = allocActor(-3, posX, posY, 38, 0, Game.sprites[10]);
                        links[menuSlot].setFacingLeft(this.hasFlag(1));
                        links[menuSlot].drawOrder = 210;
                    }
                    break;
                }
                if (animation.sequenceIndex == 70) {
                    Game.resetCombo();
                    animation.play(71, 1);
                    links[allyIndex].animation.play(4, 1);
                    links[allyIndex].drawOrder = drawOrder + 1;
                    break;
                }
                this.moveToState(0);
                break;
            }
            case 16: {
                if (animation.sequenceIndex == 75 || animation.sequenceIndex == 74 || animation.sequenceIndex == 73) {
                    links[allyIndex].keepAlive();
                    links[allyIndex].setPos(posX, posY);
                    links[allyIndex].setFacingLeft(this.hasFlag(1));
                    links[menuSlot].keepAlive();
                    loadFrameBox(0);
                    if (bounds[0] != bounds[2]) {
                        this.setRotatedBounds(bounds);
                        this.broadcastToNearby(2024, playerHealthAndDamage[9] + playerHealthAndDamage[9] * damageBonus / 10);
                    }
                } else {
                    // Sequence 13 does nothing outside mode 16.
                    if (animation.sequenceIndex == 13 && Game.gameMode != Game.MODE_PLAY) break;
                    if (animation.sequenceIndex == 13) {
                        links[allyIndex].keepAlive();
                        links[allyIndex].setPos(posX, posY);
                        links[allyIndex].setFacingLeft(this.hasFlag(1));
                    }
                    if (chargeHeld) {
                        if (!usingPointer) {
                            if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
                                directionAngle = this.computeAngle(0, -10);
                            } else if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
                                directionAngle = this.computeAngle(0, 10);
                            } else if (Game.isKeyDown(3) || Game.isKeyDown(10)) {
                                directionAngle = this.computeAngle(-10, 0);
                            } else if (Game.isKeyDown(4) || Game.isKeyDown(12)) {
                                directionAngle = this.computeAngle(10, 0);
                            } else {
                                directionAngle = -1;
                                resetMotion();
                            }
                        }
                        // directionAngle is -1 when no direction is held. Any non-negative value is
                        // turned into a velocity of playerParams[8] scaled by 256.
                        if (directionAngle >= 0) {
                            int[] vec = this.computeVector(playerParams[8] << 8, directionAngle);
                            velX = vec[0];
                            velY = vec[1];
                            if (velX > 0) {
                                setFacingLeft(false);
                                // The positive directions use twice the base speed. With walkSpeed
                                // 4, moving right gives 8 and moving left gives -4. The same
                                // applies to jumpSpeed on the vertical axis.
                                targetX = Game.walkSpeed << 1;
                            } else if (velX < 0) {
                                setFacingLeft(true);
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
                        links[menuSlot] = allocActor(-3, posX, posY, 6, 0, Game.sprites[10]);
                        links[menuSlot].setFacingLeft(this.hasFlag(1));
                        links[menuSlot].drawOrder = 209;
                        // Charge time picks the tier: above 1200 ms plays 75, above 600 ms plays
                        // 74, otherwise 73. Only 75 uses playerHealthAndDamage[9], and the other
                        // two use playerHealthAndDamage[8].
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
                        loadFrameBox(0);
                        if (bounds[0] == bounds[2]) break;
                        this.setRotatedBounds(bounds);
                        if (animation.sequenceIndex == 75) {
                            this.broadcastToNearby(2024, playerHealthAndDamage[9] + playerHealthAndDamage[9] * damageBonus / 10);
                        } else {
                            this.broadcastToNearby(2024, playerHealthAndDamage[8] + playerHealthAndDamage[8] * damageBonus / 10);
                        }
                    }
                }
                break;
            }
            case 18: {
                if (frame <= 15) break;
                moveToState(0);
                break;
            }
            case 21: {
                if (Game.isKeyDown(1) || Game.isKeyDown(8)) {
                    directionAngle = this.computeAngle(0, -10);
                } else if (Game.isKeyDown(2) || Game.isKeyDown(14)) {
                    directionAngle = this.computeAngle(0, 10);
                } else if (Game.isKeyDown(3) || Game.isKeyDown(10)) {
                    directionAngle = this.computeAngle(-10, 0);
                } else if (Game.isKeyDown(4) || Game.isKeyDown(12)) {
                    directionAngle = this.computeAngle(10, 0);
                }
                // Sequence 79 restarts unless sequence 80 is still playing.
                if (animation.sequenceIndex != 80 || animation.isDone()) {
                    playAnim(79);
                }
                // Without a key this frame, directionAngle keeps its earlier value. Only a negative
                // value stops motion.
                if (directionAngle >= 0) {
                    int[] vec = this.computeVector(playerParams[8] << 8, directionAngle);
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
     * Leaves the approach state. With the guard link present and player extra flag 2 set, the
     * player turns to face it; a kind 10 guard sends this unit to state 8 and a kind 28 puzzle
     * object to state 14, its build. Without them it goes back to state 0.
     */
    private void endApproach() {
        if (player.links[guardSlot] != null && player.hasExtraFlag(2)) {
            player.faceToward(player.links[guardSlot]);
            if (player.links[guardSlot].kind == 10) {
                moveToState(8);
            } else if (player.links[guardSlot].kind == 28) {
                moveToState(14);
            }
        } else {
            this.moveToState(0);
        }
    }

    /**
     * Per-frame behaviour for the 100-range states, several of which are timed against the
     * player's animation item.
     */
    private void updateHurtMode() {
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
                Game.setFlag(1, false);
                if (!animation.isDone()) break;
                Game.playCue(Game.MODE_RESTART);
                break;
            }
            case 102: {
                // Waits until posY minus height2 is more than 220 below viewY. It then switches to
                // state 101 with frame preset to 29.
                if (posY - height2 <= viewY + Game.SCREEN_HEIGHT) break;
                moveToState(101);
                frame = 29;
                break;
            }
            case 103: {
                Unit slotUnit;
                // Held by a kind-20 enemy (2032); nothing sets an ally link on the way in
                if (links[allyIndex] != null) {
                    links[allyIndex].keepAlive();
                }
                this.changeHealth(-1);
                // A 2012 hit frees the held player; once the drain reaches 0 it falls
                if (getHealth() <= 0) {
                    moveTo(65536, 101);
                }
                // An existing slot unit without flag 134217728 is reused and placed 200 above this
                // unit. Otherwise a new one is created there.
                if ((slotUnit = getSlot()) != null && !slotUnit.hasFlag(134217728)) {
                    this.triggerCell();
                    getSlot().setPos(posX, posY - 200);
                    break;
                }
                createUnit(posX, posY - 200, 6, -1);
                player.stats[10] = 10;
                player.stats[9] = 10;
                // Integer.MIN_VALUE sets only the top bit, 0x80000000. getSlot must return the
                // unit created just above.
                getSlot().addExtraFlags(Integer.MIN_VALUE);
            }
        }
    }

    private void updateSwimMode() {
        // Runs before the state switch, so the linked unit takes this unit's position from before
        // this update's movement and shows only while flag 1 is set.
        Unit ally = links[Unit.allyIndex];
        ally.keepAlive();
        ally.posX = this.posX;
        ally.posY = this.posY;
        ally.setFacingLeft(this.hasFlag(1));
        switch(this.state) {
            case 300:
                if(this.animation.sequenceIndex == 53) {
                    if(this.animation.isDone()) {
                        this.playAnim(54);
                        // Velocities carry 8 fractional bits, so this launch is four times the
                        // playerParams[8] speed, upward; negation happens before the shift.
                        this.velY = -Unit.playerParams[8] << 10;
                        this.frame = 0;
                        return;
                    }
                    break;
                }
                // Checks the tile at the head; 65535 is the only value treated as open space
                // throughout this method.
                if(Game.tileAt(this.posX, this.posY - height2 + (deltaY >> 8)) != 65535) {
                    // Subtraction binds before the shift, so this is (fixedY - deltaY) >> 8,
                    // and it moves the player rather than this unit.
                    player.setPosY(player.fixedY - player.deltaY >> 8);
                    this.resetMotion();
                }

                // Leaves the launch state only after the frame counter passes 2.
                if(this.frame > 2) {
                    this.loadFrameBox(0);
                    this.setPosY(this.posY + this.bounds[1]);
                    this.moveToState(301);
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

                // The first matching branch wins, and directionAngle keeps its old value when no
                // branch matches.
                if((Game.isKeyDown(1) || Game.isKeyDown(8)) && !Game.isKeyDown(3) && !Game.isKeyDown(10) && !Game.isKeyDown(4) && !Game.isKeyDown(12)) {
                    directionAngle = computeAngle(0, -10);
                } else if((Game.isKeyDown(2) || Game.isKeyDown(14)) && !Game.isKeyDown(3) && !Game.isKeyDown(10) && !Game.isKeyDown(4) && !Game.isKeyDown(12)) {
                    directionAngle = computeAngle(0, 10);
                } else if((Game.isKeyDown(3) || Game.isKeyDown(10)) && !Game.isKeyDown(1) && !Game.isKeyDown(8) && !Game.isKeyDown(2) && !Game.isKeyDown(14)) {
                    directionAngle = computeAngle(-10, 0);
                } else if((Game.isKeyDown(4) || Game.isKeyDown(12)) && !Game.isKeyDown(1) && !Game.isKeyDown(8) && !Game.isKeyDown(2) && !Game.isKeyDown(14)) {
                    directionAngle = computeAngle(10, 0);
                } else if(Game.isKeyDown(15) || Game.isKeyDown(4) && Game.isKeyDown(2) || Game.isKeyDown(12) && Game.isKeyDown(14)) {
                    directionAngle = computeAngle(10, 10);
                } else if(Game.isKeyDown(9) || Game.isKeyDown(4) && Game.isKeyDown(1) || Game.isKeyDown(12) && Game.isKeyDown(8)) {
                    directionAngle = computeAngle(10, -10);
                } else if(Game.isKeyDown(7) || Game.isKeyDown(3) && Game.isKeyDown(1) || Game.isKeyDown(10) && Game.isKeyDown(8)) {
                    directionAngle = computeAngle(-10, -10);
                } else if(Game.isKeyDown(13) || Game.isKeyDown(3) && Game.isKeyDown(2) || Game.isKeyDown(10) && Game.isKeyDown(14)) {
                    directionAngle = computeAngle(-10, 10);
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
                            // Half of the playerParams[8] speed, upward, in 8.8 fixed point.
                            this.velY = -(playerParams[8] / 2) << 8;
                        }
                    }

                    if(directionAngle >= 0) {
                        int[] vector = computeVector(playerParams[8] << 8, directionAngle);
                        this.velX = vector[0];
                        this.velY = vector[1];
                    } else {
                        this.velX = this.velY = 0;
                    }

                    this.loadFrameBox(0);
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

                    // Probe along the unit's extent, every 15 pixels, for a tile of type 4
                    for(int px = probeX, py = probeY; vertical != 0 ? py <= this.posY + this.bounds[2] * 80 / 100
                            : px <= this.posX + this.bounds[2] * 80 / 100; px += vertical != 0 ? 0 : 15, py += vertical != 0 ? 15 : 0) {
                        if(Game.tileAt(px + (this.velX >> 8), py + (this.velY >> 8)) != 65535 && Game.tileAt(px + (this.velX >> 8), py + (this.velY >> 8)) == 4) {
                            handleAction(2035, 50, 0, 0, this);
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

                    // Running out of health ends free movement in state 306.
                    if(this.getHealth() <= 0) {
                        this.moveToState(306);
                    }
                    return;
                }

                if(directionAngle >= 0) {
                    // The first aimed update only switches 301 to 302; movement begins on the next
                    // update.
                    if(this.state == 301) {
                        this.moveToState(302);
                        return;
                    }

                    int[] vector = computeVector(swimSpeed, directionAngle);
                    // Turns wider than 20 degrees reset stateMillis; differences of 330 or more are
                    // near-full wraps and count as small turns.
                    if(Math.abs(this.stats[2] - directionAngle) > 20 * Game.angleScale / 360 && Math.abs(this.stats[2] - directionAngle) < 330 * Game.angleScale / 360) {
                        this.stateMillis = 0;
                    }

                    this.stats[2] = directionAngle;
                    this.velX = vector[0];
                    this.velY = vector[1];
                    if(this.velX < 0) {
                        // Moving left sets the facing flag; moving right clears it unless
                        // animation 55 is playing.
                        this.setFacingLeft(true);
                    } else if(this.animation.sequenceIndex != 55) {
                        this.setFacingLeft(false);
                    }

                    int probeY = this.posY;
                    if(this.velY > 0) {
                        // Moving down probes from the feet rather than the top.
                        probeY += height2;
                    }

                    int tile = Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8));
                    if(tile != 65535) {
                        if(Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8)) == 4) {
                            this.changeHealth(-50);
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
                            this.stateMillis = 0;
                        }
                    } else if(this.velY > 0 || Game.tileAt(this.posX + (this.velX >> 8), probeY + height2 + (this.velY >> 8)) == 65535) {
                        this.playAnim(40);
                    } else {
                        if(Game.tileAt(this.posX + (this.velX >> 8), probeY + (this.velY >> 8)) == 4) {
                            this.changeHealth(-50);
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
                        this.stateMillis = 0;
                    }

                    // Flag 16 on the linked unit is set while attached in state 303 and cleared
                    // whenever aimed movement resumes.
                    links[Unit.allyIndex].clearFlags(16);
                    return;
                }

                if(this.animation.sequenceIndex == 45) {
                    if(this.animation.isDone()) {
                        this.moveToState(301);
                    }
                    break;
                }

                if(this.state == 302) {
                    this.moveToState(301);
                    return;
                }

                break;
            case 303:
                this.links[Unit.allyIndex].addFlags(16);
                this.loadFrameBox(0);
                // Bounds are rotated and nearby units notified only when bounds[0] and bounds[2]
                // differ.
                if(this.bounds[0] != this.bounds[2]) {
                    this.setRotatedBounds(this.bounds);
                    this.broadcastToNearby(2003, 10);
                }

                handleAction(1013, 1, 0, 127, this);
                break;
            case 305:
                // Falling more than 220 below viewY dispatches 1008 and skips the landing check.
                if(this.posY > viewY + Game.SCREEN_HEIGHT) {
                    handleAction(1008, 0, 0, 0, this);
                    return;
                }

                // A stats[3] of zero or less disables the landing height.
                if(this.stats[3] > 0 && this.posY >= this.stats[3]) {
                    this.moveToState(306);
                }
                break;
            default:
                break;
        }

    }

    final boolean alwaysActive() {
        // These seven kinds are the same set used in isEnemy and canBeHit; keep the lists
        // in step.
        if(this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35) {
            return this.state > 0 || this.hasExtraFlag(1);
        }
        return this.isBoss();
    }

    private boolean isEnemy() {
        return this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35 || this.isBoss();
    }

    private boolean isMeleeEnemy() {
        return this.kind == 1 || this.kind == 20 || this.kind == 31 || this.kind == 32 || this.kind == 35;
    }

    private boolean canBeHit() {
        if(this.kind == 1 || this.kind == 6 || this.kind == 20 || this.kind == 27 || this.kind == 31 || this.kind == 32 || this.kind == 35) {
            // The only refusal is mode equal to 196608 outside state 105.
            return !(this.mode == 196608 && this.state != 105);
        }
        return this.isBoss();
    }

    private boolean isDefeated() {
        if(this.isBoss()) {
            return this.isBossDefeated();
        }
        return this.state == 101 || this.state == 102 || this.hasFlag(134217728);
    }

    private int[] tableForKind() {
        if(this.kind == 1) {
            return kind1Display;
        }
        if(this.kind == 27) {
            return kind27Display;
        }
        if(this.kind == 31) {
            return kind31Display;
        }
        if(this.kind == 35) {
            return kind35Display;
        }
        // Kinds 6, 20, 32 and all others share otherKindsDisplay; keep this mapping paired with
        // statsTableForKind.
        return otherKindsDisplay;
    }

    private int[] statsTableForKind() {
        if(this.kind == 1) {
            return kind1Config;
        }
        if(this.kind == 27) {
            return kind27Config;
        }
        if(this.kind == 31) {
            return kind31Config;
        }
        if(this.kind == 35) {
            return kind35Config;
        }
        return otherKindsConfig;
    }

    // Removes the projectile or effect this unit holds in link 3.
    private void cancelAttack() {
        if (links[3] != null) {
            links[3].remove();
            links[3] = null;
        }
    }

    // Restarts the tick count of the current state.
    private void setCounter(int value) {
        frame = value;
    }

    // A hidden attacker (flag 512) shows no hit effect.
    private boolean isHidden() {
        return !isVisible();
    }

    // The camera drops its focus, unless the focus time still runs, and its slide targets, so
    // that it follows the player from where the player now stands.
    private void dropExpiredFocus() {
        if (focusUnit != null && focusStartTick + focusDuration >= tick) {
            return;
        }
        clearFocus();
        resetCameraTargets();
    }

    // Dispatches an event or action code to this unit; always returns 1.
    private int handleEnemyEvent(int event) {
        dispatch: switch (event) {
            case -4:
                enableColumn(kind, 2);
                enableColumn(kind, 9);
                enableColumn(kind, 11);
                enableColumn(kind, 12);
                addKindBase(kind, 14, 5);
                setKindValue(kind, 62);
                break;
            case -2:
                {
                    // This restores the kind saved at init and clears the per-life fields, without
                    // touching HP.
                    kind = this.stats[9];
                    if (kind == 20) {
                        this.stats[10] = 1;
                    }
                    links[1] = null;
                    this.stats[5] = 0;
                    this.stats[7] = -1;
                    this.stats[8] = 0;
                    this.stats[11] = 0;
                    this.stats[13] = 0;
                    moveTo(65536, 0);
                    break;
                }
            case -1:
                {
                    moveTo(65536, 0);
                    int[] config = statsTableForKind();
                    setBounds(config[6], config[8], config[7], config[9]);
                    // A params[13] of -1 means the maximum HP comes from config[0].
                    if (params[13] != -1) {
                        setMaxHealth(params[13]);
                    } else {
                        setMaxHealth(config[0]);
                    }
                    setHealth(getMaxHealth());
                    this.stats[0] = -1;
                    // stats[9] keeps the original kind so that event -2 can restore it later.
                    this.stats[9] = kind;
                    if (params.length > 12 && params[12] != -1) {
                        links[4] = findById(params[12]);
                    }
                    if (kind == 20) {
                        this.stats[10] = 1;
                    }
                    int[] display = tableForKind();
                    byte[] colour = {(byte) display[0], (byte) display[1], (byte) display[2], (byte) display[3]};
                    // scratchArea is a shared static buffer. The attack box spans 26 pixels to each
                    // side and 7 pixels up and down.
                    scratchArea[0] = -26;
                    scratchArea[1] = -7;
                    scratchArea[2] = 26;
                    scratchArea[3] = 7;
                    setRect(scratchArea);
                    this.stats[5] = 0;
                    this.stats[7] = -1;
                    this.stats[8] = 0;
                    this.stats[11] = 0;
                    this.stats[13] = 0;
                    break;
                }
            case 0:
                if (hasExtraFlag(64) && state != 101) {
                    Game.flashR = 15;
                    Game.flashG = 15;
                    Game.flashB = 15;
                    player.stats[11] = 0;
                    Game.flashMode = 1;
                }
                // clampToPlayer() is skipped while airborne, in states 6 and 101, and when stats[6] is 1.
                // Movement below still runs.
                if (mode != 262144 && state != 6 && state != 101 && this.stats[6] != 1) {
                    if (kind == 20 && hasExtraFlag(2048)) {
                        // A kind 20 unit holding flag 2048 posts event 2032 to the player when it
                        // is within 80 pixels. It gives up 75 ticks after stats[12]. Either way,
                        // the flag and stats[10] are cleared, so this happens only once.
                        if (distance(posX - player.posX, posY - player.posY) <= 80) {
                            player.handleAction(2032, 0, 0, 0, this);
                            clearExtraFlags(2048);
                            this.stats[10] = 0;
                        } else if (tick - this.stats[12] > 75) {
                            clearExtraFlags(2048);
                            this.stats[10] = 0;
                        }
                    }
                    clampToPlayer();
                }
                // Units with flags 1 and 2 skip the whole movement pass while the player is not in
                // state 10, or while they are more than 18 pixels past the right edge of the view.
                // The same happens when the player has flag 2048 and the unit is off screen. In
                // those cases the terrain push, slot release, motion update and animation are all
                // skipped.
                if (hasExtraFlag(1) && hasExtraFlag(2) && (player.state != 10 || viewX + Game.SCREEN_WIDTH + 18 < posX)
                        || player.hasExtraFlag(2048) && !isInPlayArea(posX, posY)) {
                    break;
                }
                step();
                // Push the unit out of solid terrain
                if (mode != 262144 && Game.tileAt(posX, posY) != 0) {
                    // Terrain cells are 15 pixels wide. A remainder above 7 rounds to the next
                    // cell. For example, posX 52 stays in cell 3, while posX 53 leans to cell 4.
                    int roundX = posX % 15 > 7 ? 1 : 0;
                    int roundY = posY % 15 > 7 ? 1 : 0;
                    int cellX = posX / 15;
                    int cellY = posY / 15;
                    // If the whole cell is solid, the unit moves one full cell into the first free
                    // neighbour of the nearest cell. Neighbours are tried in the order right,
                    // left, below, above. If none is free, the unit stays where it is.
                    if (Game.tileTypeAt(cellX, cellY) != 0) {
                        int nearX = cellX + roundX;
                        int nearY = cellY + roundY;
                        if (Game.tileTypeAt(nearX + 1, nearY) == 0) {
                            posX += 15;
                        } else if (Game.tileTypeAt(nearX - 1, nearY) == 0) {
                            posX -= 15;
                        } else if (Game.tileTypeAt(nearX, nearY + 1) == 0) {
                            posY += 15;
                        } else if (Game.tileTypeAt(nearX, nearY - 1) == 0) {
                            posY -= 15;
                        }
                    } else if (Game.tileAt(posX - (deltaX >> 8), posY) == 0) {
                        setPosX(fromFixed(fixedX - deltaX));
                    } else if (Game.tileAt(posX, posY - (deltaY >> 8)) == 0) {
                        setPosY(fromFixed(fixedY - deltaY));
                    } else {
                        setPosX(fromFixed(fixedX - deltaX));
                        setPosY(fromFixed(fixedY - deltaY));
                    }
                    // A push out of terrain cancels the current action and returns the unit to
                    // normal state 1. States 0 and 203 and the hurt motion are left as they are.
                    if (state != 0 && state != 203 && mode != 196608) {
                        moveTo(65536, 1);
                    }
                }
                // Give the slot back to the linked unit once it is out of reach
                if (links[0] != null && !isHit(links[0].posX, links[0].posY) && this.stats[0] != -1 && !isInRange(this.stats[0], links[0])) {
                    // Which array gets the slot back depends on the unit's side. stats[0] must be
                    // reset to -1 together with clearing links[0], so the same slot is never
                    // released twice.
                    if (isMeleeEnemy()) {
                        links[0].freeMeleeSlots[this.stats[0]] = true;
                    } else {
                        links[0].freeRangedSlots[this.stats[0]] = true;
                    }
                    this.stats[0] = -1;
                    links[0] = null;
                }
                switch (mode) {
                    case 65536:
                        updateEnemyState();
                        break;
                    case 131072:
                        updateFireState();
                        break;
                    case 196608:
                        updatePhysics();
                        break;
                    case 262144:
                        {
                            switch (state) {
                                case 200:
                                    // In the airborne motion, stats[2] is the ground y. When the
                                    // unit reaches it, the unit lands there and continues in
                                    // sub-state 201. Event 2013 sets this ground y from
                                    // actionParam3.
                                    if (posY >= stats[2]) {
                                        posY = stats[2];
                                        moveToState(201);
                                    }
                                    break;
                                case 203:
                                    // The unit travels toward (stats[1], stats[2]). It snaps to
                                    // that point and returns to normal state 1 once it passes the
                                    // target on either axis.
                                    if (velX > 0) {
                                        if (posX > stats[1]) {
                                            posX = stats[1];
                                            posY = stats[2];
                                            moveTo(65536, 1);
                                        }
                                    } else if (velX < 0 && posX < stats[1]) {
                                        posX = stats[1];
                                        posY = stats[2];
                                        moveTo(65536, 1);
                                    }
                                    if (velY > 0) {
                                        if (posY > stats[2]) {
                                            posX = stats[1];
                                            posY = stats[2];
                                            moveTo(65536, 1);
                                        }
                                        break;
                                    }
                                    // This check also runs when velY is zero, so a unit above its
                                    // target y snaps as soon as it arrives.
                                    if (posY < stats[2]) {
                                        posX = stats[1];
                                        posY = stats[2];
                                        moveTo(65536, 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
                applyPendingMove();
                break;
            case 1:
                {
                    // An idle unit in state 0 is drawn only in a cutscene, in scenes 17 and 29,
                    // when the player has flag 64, or when the unit itself has flag 1.
                    if (state == 0 && !Game.isBusy() && Game.gameMode != 17 && Game.gameMode != 29 && !player.hasExtraFlag(64) && !hasExtraFlag(1)) {
                        break;
                    }
                    if (state == 23) {
                        // The fade-in effect runs at 10 per tick up to 90 alpha, then holds at
                        // 100. For the first 20 ticks only the effect is drawn, not the unit.
                        int alpha = 100;
                        if (frame < 10) {
                            alpha = frame * 10;
                        }
                        Game.sprites[20].drawScaledCell(Game.screenGraphics, frame % Game.sprites[20].getAnimFrameCount(4), posX - viewX, posY - viewY - 30, alpha);
                        if (frame < 20) {
                            break;
                        }
                    }
                    int[] display = tableForKind();
                    // Health bar
                    if (state != 101 && state != 102 && !Game.isBusy() && player.state != 10) {
                        // scale is a percentage applied to screen coordinates: at 100, positions
                        // are unchanged, and at 50 they are halved.
                        int barX = (posX - (isFacingLeft() ? display[6] : display[7]) - viewX) * scale / 100;
                        int barY = (posY - display[8] - viewY) * scale / 100;
                        Game.sprites[4].drawCell(Game.screenGraphics, 0, 0, barX, barY, 0);
                        int barWidth = Game.sprites[4].getFrameWidth(1);
                        // Integer division can round a low but non-zero HP down to nothing. For
                        // example, HP 1 of 100 on a 40-pixel bar gives 0, so the fill is forced to
                        // 2 pixels. getMaxHealth() is the divisor and must be non-zero while the
                        // bar is drawn.
                        int fill = getHealth() * barWidth / getMaxHealth();
                        if (fill == 0 && state != 101 && state != 102) {
                            fill = 2;
                        }
                        Game.setClip(Game.screenGraphics, barX + 2, barY, fill, Game.barHeight);
                        Game.sprites[4].drawCell(Game.screenGraphics, 1, 0, barX, barY, 0);
                        // This restores the full 176 x 220 clip after clipping the fill.
                        Game.setClip(Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                    }
                    // Shadow
                    if (state != 102 && mode != 262144 && !hasExtraFlag(1024)) {
                        int shadowX = (posX - viewX) * scale / 100;
                        int shadowY = (this.stats[2] - viewY) * scale / 100;
                        if (kind == 32) {
                            shadowX += isFacingLeft() ? 10 : -10;
                        }
                        if (mode == 262144) {
                            Game.screenGraphics.setColor(0);
                            Game.fillArc(Game.screenGraphics, shadowX - 18, shadowY - 5, 37, 11, 0, 360);
                        } else {
                            Game.screenGraphics.setColor(0);
                            // The shadow is a 37 x 11 ellipse, centred on the unit's x and placed
                            // 5 pixels above its feet.
                            int groundY = (posY - viewY) * scale / 100 - 5;
                            Game.fillArc(Game.screenGraphics, shadowX - 18, groundY, 37, 11, 0, 360);
                        }
                    }
                    if (kind == 32) {
                        render();
                        break;
                    }
                    if (kind == 27) {
                        animation.colorIndex = 2;
                        render();
                        break;
                    }
                    if (state != 102) {
                        render();
                    }
                    break;
                }
            case 2:
                switch (state) {
                    case 13:
                        links[3] = null;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (mode) {
                    case 65536:
                        {
                            switch (state) {
                                case 1:
                                    // A kind 20 unit that still has stats[10] set, but no longer
                                    // flag 2048, goes to sub-state 21 instead of idling.
                                    if (kind == 20 && stats[10] == 1 && !hasExtraFlag(2048)) {
                                        moveToState(21);
                                        break dispatch;
                                    }
                                    stats[1] = 0;
                                    stats[2] = 0;
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(22);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(49);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        playAnim(0);
                                        break dispatch;
                                    }
                                    playAnim(0);
                                    break dispatch;
                                case 2:
                                case 10:
                                case 12:
                                    if (kind == 31) {
                                        playAnim(23);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(50);
                                        break dispatch;
                                    }
                                    if (stats[9] != 35) {
                                        playAnim(5);
                                        break dispatch;
                                    }
                                    break;
                                case 6:
                                    stats[11] = 0;
                                    resetMotion();
                                    if (getPreviousState() == 12) {
                                        // At animation frame 12, the target is set 150 pixels
                                        // ahead in the facing direction. Otherwise the unit turns
                                        // toward the player.
                                        int offset = isFacingLeft() ? -150 : 150;
                                        stats[1] = posX + offset;
                                        stats[2] = posY;
                                    } else {
                                        if (posX < player.posX) {
                                            setFacingLeft(false);
                                        } else {
                                            setFacingLeft(true);
                                        }
                                        if (kind == 32) {
                                            stats[13] = 2;
                                        }
                                    }
                                    if (kind == 31) {
                                        if (hasExtraFlag(4) && getPreviousState() != 12) {
                                            stats[1] = stats[1] + (isFacingLeft() ? -30 : 30);
                                            animation.play(32, 1);
                                            break dispatch;
                                        }
                                        animation.play(30, 1);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        animation.play(57, 1);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        animation.play(12, 1);
                                        break dispatch;
                                    }
                                    animation.play(12, 1);
                                    break dispatch;
                                case 7:
                                    {
                                        // Pick a random roaming target near the current position
                                        int left = posX - 50;
                                        int right = posX + 50;
                                        int[] config = statsTableForKind();
                                        // The roaming range is posX ± 50. It is clamped inside the
                                        // view by the config[11] margin, and also by boundLow and
                                        // boundHigh when both are non-zero. For example, with posX
                                        // 100, viewX 0 and a margin of 20, the range is 50 to 150.
                                        if (left < viewX + config[11]) {
                                            left = viewX + config[11];
                                        }
                                        if (right > viewX + Game.SCREEN_WIDTH - config[11]) {
                                            right = viewX + Game.SCREEN_WIDTH - config[11];
                                        }
                                        if (boundLow != 0 && boundHigh != 0) {
                                            if (left < boundLow) {
                                                left = boundLow;
                                            }
                                            if (right > boundHigh) {
                                                right = boundHigh;
                                            }
                                        }
                                        // An empty range means there is no room to roam, so the
                                        // unit idles instead.
                                        if (left >= right) {
                                            playAnim(0);
                                            break dispatch;
                                        }
                                        stats[1] = Game.randomRange(left, right);
                                        stats[2] = posY;
                                        if (stats[1] > posX) {
                                            // 768 is 3 << 8, so the unit roams at 3 pixels per
                                            // tick in 8-bit fixed point.
                                            velX = 768;
                                        } else {
                                            velX = -768;
                                        }
                                        if (kind == 31) {
                                            playAnim(23);
                                            break dispatch;
                                        }
                                        if (kind == 35) {
                                            playAnim(50);
                                            break dispatch;
                                        }
                                        if (kind != 32 && stats[9] != 35) {
                                            playAnim(5);
                                            break dispatch;
                                        }
                                        playAnim(5);
                                        break dispatch;
                                    }
                                case 8:
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(25);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(25);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        playAnim(7);
                                        break dispatch;
                                    }
                                    playAnim(7);
                                    break dispatch;
                                case 9:
                                    velX = -768;
                                    stats[1] = 100;
                                    setFacingLeft(true);
                                    if (kind == 31) {
                                        playAnim(23);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(50);
                                        break dispatch;
                                    }
                                    if (stats[9] != 35) {
                                        playAnim(5);
                                        break dispatch;
                                    }
                                    break;
                                case 13:
                                    links[3] = null;
                                    animation.play(16, 1);
                                    break dispatch;
                                case 14:
                                    {
                                        playAnim(5);
                                        int speed = statsTableForKind()[2] << 8;
                                        if (isFacingLeft()) {
                                            // The speed sign is the opposite of the current
                                            // facing, and the facing is then set from velX. So
                                            // this state turns the unit around and walks it the
                                            // other way.
                                            velX = speed;
                                        } else {
                                            velX = -speed;
                                        }
                                        velY = 0;
                                        if (velX < 0) {
                                            setFacingLeft(true);
                                            break dispatch;
                                        }
                                        setFacingLeft(false);
                                        break dispatch;
                                    }
                                case 15:
                                    {
                                        setAnimation(18, 65536, 1);
                                        // Double the walking speed in 8-bit fixed point: config[2]
                                        // of 3 gives 1536. The unit moves left only when it is
                                        // flipped and left of the view centre (viewX + 88 on a
                                        // 176-wide view). Otherwise it goes right and faces right.
                                        int speed = statsTableForKind()[2] << 1 << 8;
                                        if (isFacingLeft() && posX < viewX + Game.SCREEN_WIDTH / 2) {
                                            velX = -speed;
                                        } else {
                                            velX = speed;
                                        }
                                        if (velX > 0) {
                                            setFacingLeft(false);
                                        }
                                        velY = 0;
                                        break dispatch;
                                    }
                                case 17:
                                    if (links[3] != null) {
                                        links[3].remove();
                                    }
                                    stats[1] = 0;
                                    stats[2] = 0;
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(22);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(49);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        playAnim(0);
                                        break dispatch;
                                    }
                                    playAnim(0);
                                    break dispatch;
                                case 18:
                                    if (velX < 0) {
                                        setFacingLeft(true);
                                    } else {
                                        setFacingLeft(false);
                                    }
                                    if (kind == 31) {
                                        playAnim(23);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(50);
                                        break dispatch;
                                    }
                                    if (stats[9] != 35) {
                                        playAnim(5);
                                        break dispatch;
                                    }
                                    break;
                                case 19:
                                    {
                                        cancelAttack();
                                        if (kind == 31) {
                                            // stats[7] is the tick that opened a 120-tick window,
                                            // and stats[8] counts the dodges inside it. The first
                                            // dodge sets the count to 0 and the next four raise it
                                            // to 4. The sixth dodge within the window switches to
                                            // attack state 16 and sets both fields to -1, which
                                            // starts a new window next time.
                                            if (tick - stats[7] < 120 && stats[7] != -1) {
                                                if (stats[8] < 4) {
                                                    setAnimation(45, 65536, 1);
                                                    stats[8]++;
                                                } else {
                                                    stats[7] = -1;
                                                    stats[8] = -1;
                                                    setAnimation(45, 131072, 16);
                                                }
                                            } else {
                                                stats[7] = tick;
                                                stats[8] = 0;
                                                setAnimation(45, 65536, 1);
                                            }
                                        } else if (kind == 35) {
                                            if (!hasExtraFlag(64) && (lastAction == 2001 || lastAction == 2002 || lastAction == 2003 || lastAction == 2004
                                                    || lastAction == 2025)) {
                                                setAnimation(54, 131072, 16);
                                            } else {
                                                setAnimation(52, 65536, 1);
                                            }
                                        }
                                        int[] config = statsTableForKind();
                                        // The unit moves away from the player at twice config[3],
                                        // and the facing set below keeps it turned toward the
                                        // player while it backs off.
                                        int speed = config[3] << 1 << 8;
                                        if (posX < player.posX) {
                                            velX = -speed;
                                        } else {
                                            velX = speed;
                                        }
                                        if (velX > 0) {
                                            setFacingLeft(true);
                                        } else {
                                            setFacingLeft(false);
                                        }
                                        // Backing off stops once the unit is outside the view
                                        // minus the config[11] margin. Inside the margin, it also
                                        // stops if the terrain cell 15 pixels to the side is
                                        // solid.
                                        if (posX >= viewX + config[11] && posX <= viewX + Game.SCREEN_WIDTH - config[11]) {
                                            if (posX < 0 && Game.tileAt(posX - 15, posY) != 0
                                                    || posX > 0 && Game.tileAt(posX + 15, posY) != 0) {
                                                resetMotion();
                                            }
                                            break dispatch;
                                        }
                                        resetMotion();
                                        break dispatch;
                                    }
                                case 20:
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(47);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(53);
                                    }
                                    break dispatch;
                                case 22:
                                    if (kind == 31) {
                                        playAnim(23);
                                    } else if (kind == 35) {
                                        playAnim(50);
                                    } else {
                                        playAnim(5);
                                    }
                                    // The follow point is 30 pixels behind links[4], or in front
                                    // of it when links[4] has flag 1. links[4] must be non-null
                                    // here; it is set on init from params[12].
                                    stats[1] = links[4].posX + (links[4].isFacingLeft() ? 30 : -30);
                                    stats[2] = links[4].posY;
                                    if (links[4].hasExtraFlag(1)) {
                                        stats[1] = links[4].posX + (links[4].isFacingLeft() ? -30 : 30);
                                    }
                                    break dispatch;
                                case 23:
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(22);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        playAnim(49);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        playAnim(0);
                                        break dispatch;
                                    }
                                    playAnim(0);
                                    break dispatch;
                                case 24:
                                    {
                                        Unit destination;
                                        // This is a two-step lookup through params[8]. The first
                                        // findById result is dereferenced without a check, so it
                                        // must resolve to a unit. Only a missing final destination
                                        // drops back to state 1.
                                        if ((destination = findById(findById(params[8]).params[8])) == null) {
                                            moveToState(1);
                                            break dispatch;
                                        }
                                        stats[1] = destination.posX;
                                        stats[2] = destination.posY;
                                        int[] velocity = computeTarget(toFixed(statsTableForKind()[2]), stats[1], stats[2]);
                                        velX = velocity[0];
                                        velY = velocity[1];
                                        if (velX > 0) {
                                            setFacingLeft(false);
                                        } else if (velX < 0) {
                                            setFacingLeft(true);
                                        }
                                        if (kind == 31) {
                                            playAnim(23);
                                            break dispatch;
                                        }
                                        if (kind == 35) {
                                            playAnim(50);
                                            break dispatch;
                                        }
                                        break;
                                    }
                                default:
                                    break dispatch;
                            }
                            // Any state branch that leaves the inner switch with a plain break,
                            // rather than break dispatch, ends up here and gets animation 5. For
                            // example, state 2 with stats[9] == 35, or state 24 for a kind other
                            // than 31 or 35.
                            playAnim(5);
                            break;
                        }
                    case 131072:
                        {
                            switch (state) {
                                case 5:
                                case 11:
                                case 16:
                                    {
                                        resetMotion();
                                        int nextState = 1;
                                        // The projectile and the shooter link to each other
                                        // through links[0] and links[3]. The hit and kill paths
                                        // use links[3] to remove the projectile when the attack is
                                        // interrupted.
                                        if (kind == 6) {
                                            if (params[6] == 4) {
                                                nextState = 14;
                                            }
                                            setAnimation(11, 65536, nextState);
                                            Unit spawned = spawnWithLayer(0, posX, posY, player.drawOrder + 1, Game.sprites[8]);
                                            spawned.setFacingLeft(isFacingLeft());
                                            spawned.links[0] = this;
                                            links[3] = spawned;
                                            break;
                                        }
                                        if (kind == 27) {
                                            if (params[6] == 4) {
                                                nextState = 14;
                                            }
                                            setAnimation(17, 65536, nextState);
                                            Unit spawned = spawnWithLayer(4, posX, posY, player.drawOrder + 1, Game.sprites[8]);
                                            spawned.setFacingLeft(isFacingLeft());
                                            spawned.colorIndex = 1;
                                            spawned.links[0] = this;
                                            links[3] = spawned;
                                            break;
                                        }
                                        if (kind == 31) {
                                            setAnimation(29, 65536, 1);
                                            break;
                                        }
                                        if (kind == 35) {
                                            if (state == 16) {
                                                // In state 16, a kind 35 unit lunges forward at
                                                // config[3] in its facing direction while the
                                                // animation plays.
                                                int speed = statsTableForKind()[3] << 8;
                                                if (isFacingLeft()) {
                                                    velX = -speed;
                                                } else {
                                                    velX = speed;
                                                }
                                                setAnimation(55, 65536, 1);
                                                break;
                                            }
                                            setAnimation(56, 65536, 1);
                                            break;
                                        }
                                        if (kind != 32 && stats[9] != 35) {
                                            setAnimation(11, 65536, 1);
                                            break;
                                        }
                                        setAnimation(11, 65536, 1);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 196608:
                        {
                            resetMotion();
                            switch (state) {
                                case 100:
                                    {
                                        if (player.state == 2 || player.state == 16 || player.state == 3) {
                                            Game.playSound(8);
                                        }
                                        if (getPreviousState() == 6) {
                                            // baseScale returns to 256 once the hurt animation
                                            // reaches frame 6.
                                            baseScale = 256;
                                        }
                                        if (posX > player.posX) {
                                            setFacingLeft(true);
                                        } else {
                                            setFacingLeft(false);
                                        }
                                        // At frame 13 of the hurt animation, a kind 20 unit
                                        // removes the projectile it owns.
                                        if (kind == 20 && getPreviousState() == 13 && links[3] != null) {
                                            links[3].remove();
                                            links[3] = null;
                                        }
                                        switch (lastAction) {
                                            case 2001:
                                            case 2004:
                                                if (stats[9] == 35) {
                                                    setAnimation(3, 65536, 1);
                                                    break;
                                                }
                                                setAnimation(3, 65536, 1);
                                                break;
                                            case 2002:
                                                if (kind != 32 && stats[9] != 35) {
                                                    setAnimation(4, 65536, 1);
                                                    break;
                                                }
                                                setAnimation(4, 65536, 1);
                                                break;
                                            case 2003:
                                            case 2006:
                                            case 2012:
                                            case 2018:
                                            case 2023:
                                            case 2024:
                                            case 2027:
                                                if (kind == 31) {
                                                    animation.play(41, 1);
                                                    break;
                                                }
                                                if (kind == 35) {
                                                    if (player.state == 10 && player.links[allyIndex] != null) {
                                                        animation.play(62, 1);
                                                        break;
                                                    }
                                                    animation.play(51, 1);
                                                    break;
                                                }
                                                if (stats[9] == 35) {
                                                    animation.play(9, 1);
                                                    break;
                                                }
                                                animation.play(9, 1);
                                                break;
                                            case 2005:
                                            case 2025:
                                                if (kind == 31) {
                                                    animation.play(44, 1);
                                                    break;
                                                }
                                                if (kind == 35) {
                                                    animation.play(51, 1);
                                                    break;
                                                }
                                                if (stats[9] == 35) {
                                                    animation.play(15, 1);
                                                    break;
                                                }
                                                animation.play(15, 1);
                                                break;
                                            case 2016:
                                            case 2022:
                                                if (kind == 31) {
                                                    setAnimation(46, 65536, 1);
                                                    break;
                                                }
                                                if (stats[9] == 35) {
                                                    setAnimation(8, 65536, 1);
                                                    break;
                                                }
                                                setAnimation(8, 65536, 1);
                                                break;
                                            case 2019:
                                                if (kind == 31) {
                                                    animation.play(36, 1);
                                                    break;
                                                }
                                                if (kind == 35) {
                                                    animation.play(51, 1);
                                                    break;
                                                }
                                                animation.play(1, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        // After event 2004, the unit is pushed out to at least 230
                                        // pixels from the attacker, on the side chosen by
                                        // hasFlag(1). For example, with the attacker at x 500,
                                        // the unit is moved to x 270 or 730.
                                        if (lastAction == 2004 && Math.abs(actionSender.posX - posX) < 230) {
                                            if (actionSender.hasFlag(1)) {
                                                setPosX(actionSender.posX - 230);
                                            } else {
                                                setPosX(actionSender.posX + 230);
                                            }
                                        }
                                        setCounter(0);
                                        break;
                                    }
                                case 101:
                                    if (lastAction != 2023) {
                                        Game.playSound(19);
                                    }
                                    if (getPreviousState() == 6) {
                                        baseScale = 256;
                                    }
                                    // On death, the unit frees any slot it holds on links[0] in
                                    // the same way as the out-of-reach release.
                                    if (stats[0] != -1 && links[0] != null) {
                                        if (isMeleeEnemy()) {
                                            links[0].freeMeleeSlots[stats[0]] = true;
                                        } else {
                                            links[0].freeRangedSlots[stats[0]] = true;
                                        }
                                        stats[0] = -1;
                                        links[0] = null;
                                    }
                                    // The unit named by params[11] receives signal 8 when this
                                    // unit dies, provided it still exists.
                                    if (params[11] != -1 && findById(params[11]) != null) {
                                        findById(params[11]).addFlags(8);
                                    }
                                    Game.killCount++;
                                    // This clears the player's grab link, so the player never
                                    // keeps holding a dead unit.
                                    if (player.links[enemySlot] == this) {
                                        player.links[enemySlot] = null;
                                    }
                                    // Death knockback is 7680 (30 << 8) away from the attacker.
                                    // Events 2001, 2002 and 2019 use half of that, 3840.
                                    if (lastAction != 2001 && lastAction != 2002 && lastAction != 2019) {
                                        if (lastAction == 2005) {
                                            animation.play(15, 1);
                                            velX = actionSender.posX > posX ? -7680 : 7680;
                                            break;
                                        }
                                        if (kind != 32 && stats[9] != 35) {
                                            animation.play(9, 1);
                                        } else {
                                            animation.play(9, 1);
                                        }
                                        setVelX(actionSender.posX > posX ? -7680 : 7680);
                                        break;
                                    }
                                    if (kind != 32 && stats[9] != 35) {
                                        animation.play(14, 1);
                                    } else {
                                        animation.play(14, 1);
                                    }
                                    velX = actionSender.posX > posX ? -3840 : 3840;
                                    break;
                                case 102:
                                    Game.missileCount++;
                                    spawnCoins(params[10], posX, posY, true);
                                    break;
                                case 103:
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(38);
                                        break;
                                    }
                                    if (kind == 35) {
                                        playAnim(38);
                                        break;
                                    }
                                    if (stats[9] == 35) {
                                        playAnim(3);
                                        break;
                                    }
                                    playAnim(3);
                                    break;
                                case 104:
                                    resetMotion();
                                    if (kind == 31) {
                                        setAnimation(38, 65536, 17);
                                        break;
                                    }
                                    if (kind == 35) {
                                        setAnimation(38, 65536, 17);
                                        break;
                                    }
                                    if (stats[9] == 35) {
                                        setAnimation(3, 65536, 17);
                                        break;
                                    }
                                    setAnimation(3, 65536, 17);
                                    break;
                                case 105:
                                    resetMotion();
                                    if (kind == 31) {
                                        playAnim(39);
                                        break;
                                    }
                                    if (kind == 35) {
                                        playAnim(39);
                                        break;
                                    }
                                    playAnim(4);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 262144:
                        {
                            switch (state) {
                                case 200:
                                    if (!isMeleeEnemy()) {
                                        playAnim(13);
                                        break dispatch;
                                    }
                                    if (stats[9] != 35) {
                                        playAnim(17);
                                        break dispatch;
                                    }
                                    break;
                                case 201:
                                    resetMotion();
                                    if (!isMeleeEnemy()) {
                                        setAnimation(16, 65536, 1);
                                        break dispatch;
                                    }
                                    if (kind == 31) {
                                        setAnimation(28, 65536, 1);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        setAnimation(28, 65536, 1);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        setAnimation(18, 65536, 1);
                                        break dispatch;
                                    }
                                    setAnimation(18, 65536, 1);
                                    break dispatch;
                                case 202:
                                    if (posX < stats[1]) {
                                        setFacingLeft(true);
                                    } else {
                                        setFacingLeft(false);
                                    }
                                    if (!isMeleeEnemy()) {
                                        setAnimation(12, 262144, 203);
                                        break dispatch;
                                    }
                                    if (kind == 31) {
                                        setAnimation(26, 262144, 203);
                                        break dispatch;
                                    }
                                    if (kind == 35) {
                                        setAnimation(26, 262144, 203);
                                        break dispatch;
                                    }
                                    if (stats[9] == 35) {
                                        setAnimation(16, 262144, 203);
                                        break dispatch;
                                    }
                                    setAnimation(16, 262144, 203);
                                    break dispatch;
                                case 203:
                                    {
                                        resetMotion();
                                        // 20480 is 80 << 8, the fixed-point speed used to travel
                                        // to the point in stats[1] and stats[2].
                                        int[] velocity = computeTarget(20480, stats[1], stats[2]);
                                        velX = velocity[0];
                                        velY = velocity[1];
                                        if (velX > 0) {
                                            setFacingLeft(false);
                                        } else {
                                            setFacingLeft(true);
                                        }
                                        if (!isMeleeEnemy()) {
                                            playAnim(13);
                                            break dispatch;
                                        }
                                        if (kind == 31) {
                                            playAnim(27);
                                            break dispatch;
                                        }
                                        if (kind == 35) {
                                            playAnim(27);
                                            break dispatch;
                                        }
                                        break;
                                    }
                                default:
                                    break dispatch;
                            }
                            // Branches that leave the inner switch with a plain break end up here
                            // and get animation 17. These are state 200 on the left with stats[9]
                            // == 35, and state 203 on the left for kinds other than 31 and 35.
                            playAnim(17);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1035:
                // The push is applied only when the terrain one cell in the push direction is
                // free, and not while stats[6] is 1.
                if (Game.tileAt(posX + (actionParam < 0 ? -1 : 1) * 15, posY) == 0 && this.stats[6] != 1) {
                    storeAnimDelta(toFixed(actionParam), toFixed(actionParam2));
                }
                break;
            case 1039:
                {
                    moveTo(65536, 1);
                    break;
                }
            case 1040:
                addExtraFlags(1024);
                break;
            case 1041:
                clearExtraFlags(1024);
                break;
            case 1042:
                {
                    moveToState(20);
                    break;
                }
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2012:
            case 2016:
            case 2018:
            case 2019:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2027:
                // Hits are ignored while stats[6] is non-zero and in state 105.
                if (this.stats[6] == 0 && state != 105) {
                    if (kind == 31) {
                        // Kind 31 takes damage only in state 16, or in state 8 from events 2001,
                        // 2002 or 2004. Those hits never trigger hurt or knockback; only death at
                        // zero HP.
                        if (state == 16 || state == 8 && (event == 2001 || event == 2002 || event == 2004)) {
                            if (!Game.debugFlags[0]) {
                                changeHealth(-actionParam);
                            } else {
                                changeHealth(-getMaxHealth());
                            }
                            if (getHealth() == 0) {
                                moveTo(196608, 101);
                            }
                            break;
                        }
                        // Outside state 8, these events make kind 31 dodge into state 19 instead
                        // of taking damage, and any projectile it has in flight is dropped. State
                        // 6 is not interrupted.
                        if (state != 8 && (event == 2001 || event == 2002 || event == 2003 || event == 2004 || event == 2025)) {
                            if (mode == 131072 && links[3] != null) {
                                links[3].remove();
                                links[3] = null;
                            }
                            if (state != 6) {
                                moveTo(65536, 19);
                            }
                            break;
                        }
                        // stats[5] records the tick of the first hit that gets through. It is only
                        // written while it is 0, and init and reset clear it.
                        if (this.stats[5] == 0) {
                            this.stats[5] = tick;
                        }
                    } else if (kind == 35) {
                        // While the player is in state 10 with a weapon in allyIndex, a kind 35
                        // unit facing the knock direction blocks event 2001 with sound 12 and
                        // takes no damage. Otherwise the hit is turned into a 2006 hurt with no HP
                        // loss.
                        if (event == 2001 && player.state == 10 && player.links[allyIndex] != null) {
                            if (facing > 0 && hasFlag(1) || facing < 0 && !hasFlag(1)) {
                                Game.playSound(12);
                                break;
                            }
                            Game.showHitEffect(event);
                            lastAction = 2006;
                            moveTo(196608, 100);
                            break;
                        }
                        // Kind 35 is immune to all these events while in state 16.
                        if (state == 16) {
                            break;
                        }
                        // Kind 35 dodges a wider set of events than kind 31. It always drops its
                        // projectile, not only while attacking.
                        if (state != 8 && (event == 2001 || event == 2002 || event == 2003 || event == 2004 || event == 2025
                                || event == 2022 || event == 2024 || event == 2019 || event == 2016)) {
                            if (links[3] != null) {
                                links[3].remove();
                                links[3] = null;
                            }
                            if (state != 6) {
                                moveTo(65536, 19);
                            }
                            break;
                        }
                        if (this.stats[5] == 0) {
                            this.stats[5] = tick;
                        }
                    }
                    // Any other unit that is hit while attacking loses its projectile.
                    if (mode == 131072 && links[3] != null) {
                        links[3].remove();
                        links[3] = null;
                    }
                    // With debugFlags[0] set, every hit removes the full maximum HP.
                    if (!Game.debugFlags[0]) {
                        if (kind == 20 && state == 13) {
                            // A kind 20 unit in state 13 takes an extra tenth from these three
                            // events. For example, actionParam 50 removes 5 + 50 = 55 HP.
                            if (event == 2001 || event == 2002 || event == 2004) {
                                changeHealth(-actionParam / 10);
                            }
                            changeHealth(-actionParam);
                        } else {
                            changeHealth(-actionParam);
                        }
                    } else {
                        changeHealth(-getMaxHealth());
                    }
                    // No hit effect is shown for attackers of kind 38 or for silent attackers.
                    if (actionSender.kind != 38 && !actionSender.isHidden()) {
                        Game.showHitEffect(event);
                    }
                    if (event == 2005) {
                        setShake(4, 20, false);
                    }
                    // Units with params[6] == 4 never enter the hurt state. Any hit that reaches
                    // this point sends them straight to death state 101.
                    if (getHealth() != 0 && params[6] != 4) {
                        // A kind 20 unit in state 13 keeps its state after these hits, so no hurt
                        // reaction or knockback is applied.
                        if (kind == 20 && state == 13 && (event == 2001 || event == 2002 || event == 2004)) {
                            break;
                        }
                        if (state == 100) {
                            // Replay the current animation, then return to the saved motion and state
                            int anim = getAnimSequence();
                            // pendingMove packs a motion in its upper 16 bits and a state in its
                            // lower 16. For example, motion 131072 with state 5 is stored as
                            // 131077 and splits back into 131072 and 5. The field is reset
                            // straight after it is read, so each saved pair is restored only once.
                            int savedMotion = pendingMove & ~0xffff;
                            int savedState = pendingMove & 0xffff;
                            pendingMove = -86065491;
                            playAnim(-1);
                            setAnimation(anim, savedMotion, savedState);
                            cancelAttack();
                        } else {
                            moveTo(196608, 100);
                        }
                        // Hurt knockback away from the attacker, in 8-bit fixed point: 30 pixels
                        // for 2003, 2005 and 2006, 10 for 2019, and 2 otherwise. Kind 35 gets
                        // none.
                        if (kind != 35) {
                            if (event != 2003 && event != 2006 && event != 2005) {
                                if (event == 2019) {
                                    setVelX(actionSender.posX > posX ? -2560 : 2560);
                                    break;
                                }
                                setVelX(actionSender.posX > posX ? -512 : 512);
                                break;
                            }
                            setVelX(actionSender.posX > posX ? -7680 : 7680);
                        }
                        break;
                    }
                    moveTo(196608, 101);
                    cancelAttack();
                }
                break;
            case 2008:
                {
                    moveTo(196608, 103);
                    break;
                }
            case 2009:
                {
                    moveTo(196608, 104);
                    break;
                }
            case 2013:
                {
                    moveTo(262144, 200);
                    // The launch velocity arrives in whole pixels and is shifted into 8-bit fixed
                    // point. The unit faces the way it is thrown.
                    setVelX(actionParam << 8);
                    velY = actionParam2 << 8;
                    if (velX < 0) {
                        setFacingLeft(true);
                    } else {
                        setFacingLeft(false);
                    }
                    this.stats[2] = actionParam3;
                    break;
                }
            case 2014:
                if (mode == 131072 && links[3] != null) {
                    links[3].remove();
                    links[3] = null;
                }
                if (!Game.debugFlags[0]) {
                    changeHealth(-actionParam);
                } else {
                    changeHealth(-getMaxHealth());
                }
                if (getHealth() == 0) {
                    moveTo(196608, 101);
                }
                break;
            case 2028:
                {
                    moveTo(65536, 17);
                    break;
                }
            case 2029:
                {
                    changeHealth(-actionParam);
                    if (getHealth() == 0) {
                        moveTo(196608, 101);
                        break;
                    }
                    // A unit that survives in state 103 goes to state 8 and records the hit tick
                    // in stats[5]. From states 104 and 17 it returns to state 1, and other states
                    // are left unchanged.
                    if (state == 103) {
                        this.stats[5] = tick;
                        moveTo(65536, 8);
                        break;
                    }
                    if (state != 104 && state != 17) {
                        break;
                    }
                    moveTo(65536, 1);
                    break;
                }
            case 2033:
                {
                    if (mode == 131072 && links[3] != null) {
                        links[3].remove();
                        links[3] = null;
                    }
                    // Removing the full maximum HP guarantees death regardless of current HP.
                    changeHealth(-getMaxHealth());
                    moveTo(196608, 101);
                    break;
                }
            default:
                break;
        }
        return 1;
    }


    // Runs one tick of the state-driven behaviour of this unit.
    private void updateEnemyState() {
        switch (state) {
            default:
                break;
            case 0:
                if (hasExtraFlag(1)) {
                    if (hasExtraFlag(2)) {
                        moveToState(9);
                        return;
                    }
                    break;
                }
                if (hasExtraFlag(8)) {
                    if (isInPlayArea(posX, posY))
                        moveToState(1);
                    break;
                }
                // Entry waits until stateMillis exceeds params[7]. params[6] selects the entry
                // mode, and values outside 0 to 7 do nothing.
                if (stateMillis > params[7])
                    if (params[6] == 0) {
                        // The screen width is used as the view width throughout this method, so the
                        // unit enters at viewX or at viewX + Game.SCREEN_WIDTH when flag 1 is set.
                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null)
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
                        int table[] = statsTableForKind();
                        // The walk-in target is 45 units (three tiles) inward from the entry
                        // point.
                        stats[1] = hasFlag(1) ? posX - 45 : posX + 45;
                        // Velocities are 8.8 fixed point, as the velX >> 8 steps in state 10 show.
                        // For example, table[2] = 3 gives 768, or 3 units per tick.
                        int speed = table[2] << 8;
                        velX = posX < stats[1] ? speed : -speed;
                        moveToState(18);
                        return;
                    } else if (params[6] == 1) {
                        moveToState(1);
                        return;
                    } else if (params[6] == 2) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
                            posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                            posY = anchor.posY;
                            for (int step = 0; step <= 88; step += 15)
                                if (Game.tileAt(posX + (hasFlag(1) ? -step : step), posY) == 0) {
                                    posX += hasFlag(1) ? -step : step;
                                    break;
                                }

                            stats[6] = 1;
                            moveToState(12);
                            int speed = statsTableForKind()[2] << 8;
                            velX = posX < anchor.posX ? speed : -speed;
                            return;
                        }
                        for (int step = 0; step <= 88; step += 15)
                            if (Game.tileAt(posX + (hasFlag(1) ? -step * 15 : step * 15), posY) == 0) {
                                posX += hasFlag(1) ? -step * 15 : step * 15;
                                break;
                            }

                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        moveToState(1);
                        return;
                    } else if (params[6] == 3) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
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
                    } else if (params[6] == 4) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
                            stats[6] = 1;
                            posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                            posY = anchor.posY;
                            moveToState(12);
                            int speed = statsTableForKind()[2] << 8;
                            velX = posX < anchor.posX ? speed : -speed;
                            return;
                        }
                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        moveToState(1);
                        return;
                    } else if (params[6] == 5) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
                            stats[6] = 1;
                            stats[1] = anchor.posX;
                            stats[2] = anchor.posY;
                            moveTo(262144, 202);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        moveToState(1);
                        return;
                    } else if (params[6] == 6) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
                            stats[6] = 1;
                            posX = anchor.posX;
                            posY = anchor.posY;
                            if (id >= 5000) {
                                // After id 5000, the spawn point is moved by (randomRange(0,
                                // 6) - 3) whole tiles of 15 units on each axis.
                                posX = anchor.posX + (Game.randomRange(0, 6) - 3) * 15;
                                posY = anchor.posY + (Game.randomRange(0, 6) - 3) * 15;
                            }
                            moveToState(23);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        moveToState(1);
                        return;
                    } else if (params[6] == 7) {
                        Unit anchor;
                        if ((anchor = findById(params[8])) != null) {
                            stats[6] = 1;
                            posX = anchor.posX;
                            posY = anchor.posY;
                            moveToState(24);
                            return;
                        }
                        posX = hasFlag(1) ? viewX + Game.SCREEN_WIDTH : viewX;
                        moveToState(1);
                        return;
                    }
                break;
            case 1: {
                stats[6] = 0;
                int table[] = statsTableForKind();
                // The listed path keys wait until frame reaches table[4], key 11 waits half as
                // long, and key 100 re-rolls a threshold between table[10] / 2 and table[10] every
                // tick. Key 7 with a table longer than 12 ends the tick until frame reaches
                // table[12].
                if (getPreviousState() == 5 || getPreviousState() == 6 || getPreviousState() == 13 || getPreviousState() == 15 || getPreviousState() == 19 || getPreviousState() == 2 || getPreviousState() == 22) {
                    if (frame < table[4])
                        return;
                } else if (getPreviousState() == 11) {
                    if (frame < table[4] / 2)
                        return;
                } else if (getPreviousState() == 100) {
                    if (frame < Game.randomRange(table[10] / 2, table[10]))
                        return;
                } else if (getPreviousState() == 7 && table.length > 12 && frame < table[12])
                    break;
                // With player.mode at 0x40000 the unit stops hunting. It either returns to its
                // home point params[1], params[2], or stays on its leader when extra flag 16 is
                // set.
                if (player.mode == 0x40000) {
                    if (!isMeleeEnemy()) {
                        // Bit 0 of params[4] chooses setFacingLeft(true) or setFacingLeft(false)
                        // once the unit is home.
                        if (params[1] == posX && params[2] == posY) {
                            if ((params[4] & 1) != 0)
                                setFacingLeft(true);
                            else
                                setFacingLeft(false);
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
                        if (distance(posX - params[1], posY - params[2]) < 40) {
                            posX = params[1];
                            posY = params[2];
                            return;
                        }
                        moveToState(10);
                        return;
                    }
                    Unit leader;
                    if ((leader = findById(params[8])) != null && hasExtraFlag(16)) {
                        if (leader.posX != posX || leader.posY != posY) {
                            if (distance(posX - leader.posX, posY - leader.posY) < 40) {
                                posX = leader.posX;
                                posY = leader.posY;
                                return;
                            }
                            moveToState(10);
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
                    moveToState(13);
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
                if (!isMeleeEnemy() && hasExtraFlag(32)) {
                    if (!isPathBlocked(buildPath(posX, posY, aimX, aimY)))
                        if (posX < player.posX)
                            setFacingLeft(false);
                        else
                            setFacingLeft(true);
                }
                // The argument order is 6, 8, 7, 9, not index order.
                setBounds(table[6], table[8], table[7], table[9]);
                if (links[4] != null) {
                    if (isHit(links[4].posX, links[4].posY)) {
                        if (links[4].posX < posX)
                            setFacingLeft(true);
                        else if (links[4].posX > posX)
                            setFacingLeft(false);
                        moveTo(0x20000, 5);
                        return;
                    }
                    if (isHit(player.posX, player.posY)) {
                        if (player.posX < posX)
                            setFacingLeft(true);
                        else if (player.posX > posX)
                            setFacingLeft(false);
                        moveTo(0x20000, 5);
                        return;
                    }
                    moveToState(22);
                    return;
                }
                if ((!isMeleeEnemy() && hasExtraFlag(32) || stats[0] != -1) && canReachTarget()) {
                    if (player.posX < posX)
                        setFacingLeft(true);
                    else if (player.posX > posX)
                        setFacingLeft(false);
                    moveTo(0x20000, 5);
                    return;
                }
                // A unit standing on a non-free tile steps out toward the nearest free tile. It
                // probes 15, 30, then 45 units away, right, left, down, then up, and launches with
                // direction 5, 4, 7 or 6 to match.
                boolean onFreeTile = Game.tileAt(posX, posY) == 0;
                if ((!onFreeTile) && (player.mode != 0x40000)) {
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
                if (player.mode != 0x40000 && distance(posX - player.posX, posY - player.posY) <= 352) {
                    if (!isPathBlocked(buildPath(posX, posY, aimX, aimY)))
                        if (hasExtraFlag(8)) {
                            Unit leader;
                            if ((leader = findById(params[8])) != null && leader.state == 3) {
                                velY = 8960;
                                playAnim(13);
                                // The unit is finished once posY - 56 lies past viewY + 220.
                                if (posY - 56 > viewY + Game.SCREEN_HEIGHT)
                                    markFinished();
                            } else if (player.posX < posX)
                                setFacingLeft(true);
                            else
                                setFacingLeft(false);
                            return;
                        } else {
                            links[0] = player;
                            moveToState(2);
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
                    moveToState(1);
                    if (player.posX < posX)
                        setFacingLeft(true);
                    else
                        setFacingLeft(false);
                    return;
                }
                int table[] = statsTableForKind();
                if (stats[0] != -1 && canReachTarget()) {
                    resetMotion();
                    if (player.posX < posX)
                        setFacingLeft(true);
                    else if (player.posX > posX)
                        setFacingLeft(false);
                    if (kind == 27) {
                        if (distance(player.posX - posX, player.posY - posY) < 37) {
                            moveToState(15);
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
                if (!isMeleeEnemy() && stats[1] != 0 && stats[2] != 0) {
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
                        setFacingLeft(false);
                    else
                        setFacingLeft(true);
                    if (velX == 0 && velY == 0) {
                        posX = stats[1];
                        posY = stats[2];
                        stats[1] = 0;
                        stats[2] = 0;
                        if (stats[0] != -1) {
                            // Releasing a slot sets it back to true, and true marks a slot as
                            // free. This is why the chooser below treats freeRangedSlots (or
                            // freeMeleeSlots for units where isMeleeEnemy() is true) as its
                            // freeSlots array.
                            links[0].freeRangedSlots[stats[0]] = true;
                            stats[0] = -1;
                        }
                    } else if (distance(posX - player.posX, posY - player.posY) <= 15) {
                        stats[1] = 0;
                        stats[2] = 0;
                        if (stats[0] != -1) {
                            links[0].freeRangedSlots[stats[0]] = true;
                            stats[0] = -1;
                        }
                    } else {
                        break;
                    }
                }
                Unit chaseTarget;
                // A new slot is searched for when none is held or the held one can no longer be
                // kept. The held slot is released first, into the same array the search will read.
                if (stats[0] == -1 || !isInRange(stats[0], links[0])) {
                    if (stats[0] != -1) {
                        if (isMeleeEnemy())
                            links[0].freeMeleeSlots[stats[0]] = true;
                        else
                            links[0].freeRangedSlots[stats[0]] = true;
                        stats[0] = -1;
                    }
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
                    if (distance(posX - player.posX, posY - player.posY) <= 352) {
                        if (!isPathBlocked(buildPath(posX, posY, aimX, aimY))) {
                            boolean freeSlots[];
                            if (isMeleeEnemy())
                                freeSlots = player.freeMeleeSlots;
                            else
                                freeSlots = player.freeRangedSlots;
                            boolean slotFound = false;
                            // Near-side slots are tried first: 0 before 1 when this unit is left
                            // of or level with the player, 1 before 0 otherwise. Then comes the
                            // vertical pair on the side this unit is on. For units where
                            // isMeleeEnemy() is true, a slot in that pair is taken only if its
                            // counterpart (2 with 4, 3 with 5) is also free.
                            if (posX <= player.posX) {
                                if (freeSlots[0] && isPathClear(0, player)) {
                                    slotFound = true;
                                    slot = 0;
                                } else if (freeSlots[1] && isPathClear(1, player)) {
                                    slotFound = true;
                                    slot = 1;
                                } else if (posY <= player.posY) {
                                    if (freeSlots[2] && (freeSlots[4] || !isMeleeEnemy()) && isPathClear(2, player)) {
                                        slotFound = true;
                                        slot = 2;
                                    } else if (freeSlots[3] && isPathClear(3, player)) {
                                        slotFound = true;
                                        slot = 3;
                                    }
                                } else if (freeSlots[4] && (freeSlots[2] || !isMeleeEnemy()) && isPathClear(4, player)) {
                                    slotFound = true;
                                    slot = 4;
                                } else if (freeSlots[5] && isPathClear(5, player)) {
                                    slotFound = true;
                                    slot = 5;
                                }
                            } else if (freeSlots[1] && isPathClear(1, player)) {
                                slotFound = true;
                                slot = 1;
                            } else if (freeSlots[0] && isPathClear(0, player)) {
                                slotFound = true;
                                slot = 0;
                            } else if (posY <= player.posY) {
                                if (freeSlots[3] && (freeSlots[5] || !isMeleeEnemy()) && isPathClear(3, player)) {
                                    slotFound = true;
                                    slot = 3;
                                } else if (freeSlots[2] && isPathClear(2, player)) {
                                    slotFound = true;
                                    slot = 2;
                                }
                            } else if (freeSlots[5] && (freeSlots[3] || !isMeleeEnemy()) && isPathClear(5, player)) {
                                slotFound = true;
                                slot = 5;
                            } else if (freeSlots[4] && isPathClear(4, player)) {
                                slotFound = true;
                                slot = 4;
                            }
                            if (slotFound) {
                                found = player;
                                stats[0] = slot;
                            }
                        }
                    }
                    chaseTarget = found;
                } else {
                    chaseTarget = links[0];
                }
                // A null chase target or one with flag 8 cancels the chase. Units where
                // isMeleeEnemy() is false switch state; the rest go back to state 1.
                if ((chaseTarget == null) || (chaseTarget.hasFlag(8))) {
                    links[0] = null;
                    if (!isMeleeEnemy()) {
                        moveTo(0x20000, 5);
                        return;
                    } else {
                        moveToState(1);
                        return;
                    }
                }
                links[0] = chaseTarget;
                if (player.mode == 0x40000) {
                    velX = 0;
                    velY = 0;
                    moveToState(1);
                    return;
                }
                int slot = stats[0];
                int speed = table[3] << 8;
                Unit anchor = chaseTarget;
                // offset points at the shared static scratch array, and dest below is the same
                // array, so the slot position is only valid until the next use of scratch. Writes
                // to dest[0] and dest[1] also overwrite offset.
                int offset[];
                (offset = scratch)[0] = anchor.posX;
                offset[1] = anchor.posY;
                // Even slots sit on one side of the anchor and odd slots on the other. Units where
                // isMeleeEnemy() is true keep getRight() away; the rest keep getLeft() * 3 / 2
                // away, so getLeft() = 10 puts slot 0 at anchor.posX - 15 and slot 1 at
                // anchor.posX + 15.
                if (isMeleeEnemy()) {
                    if (slot % 2 == 0)
                        offset[0] -= getRight();
                    else
                        offset[0] += getRight();
                } else if (slot % 2 == 0)
                    offset[0] -= getLeft() * 3 / 2;
                else
                    offset[0] += getLeft() * 3 / 2;
                // Slots 2 and 3 lift the point by getBottom() and slots 4 and 5 by getTop(). Slots
                // 6 and 7 centre on the anchor horizontally and use twice those amounts.
                if (slot == 2 || slot == 3)
                    offset[1] -= getBottom();
                else if (slot == 4 || slot == 5)
                    offset[1] -= getTop();
                else if (slot == 6) {
                    offset[0] = anchor.posX;
                    offset[1] -= getBottom() << 1;
                } else if (slot == 7) {
                    offset[0] = anchor.posX;
                    offset[1] -= getTop() << 1;
                }
                int dest[] = offset;
                // With slot -1 the offset above is still computed, and Java's -1 % 2 is -1, so the
                // odd branch ran. The result is discarded here.
                if (slot == -1) {
                    moveToState(7);
                    return;
                }
                // When the slot point falls within table[11] of the left view edge, units where
                // isMeleeEnemy() is true give up (state 7). Other units pick a point two getLeft()
                // widths from the player, 30 units above or below, and move there over the next
                // ticks.
                if (dest[0] < viewX + table[11]) {
                    if (isMeleeEnemy()) {
                        moveToState(7);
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
                if (dest[0] > viewX + Game.SCREEN_WIDTH - table[11]) {
                    if (isMeleeEnemy()) {
                        moveToState(7);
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
                        // The scan stops at the first null entry in enemies, so enemies is expected
                        // to be packed from index 0. The loop header also tests this unit's
                        // isMeleeEnemy(), so for a unit where isMeleeEnemy() is false the loop
                        // never runs and noneCharging stays true.
                        for (int idx = 0; idx < enemies.length && (other = enemies[idx]) != null && isMeleeEnemy(); idx++)
                            if (other.isEnemy() && other.state == 6) {
                                noneCharging = false;
                                break;
                            }

                        if (noneCharging) {
                            // The charge end point lies 30 units (two tiles) past the slot
                            // position in the direction flag 1 selects. State 6 then runs until
                            // posX crosses it.
                            stats[1] = dest[0] + (hasFlag(1) ? -30 : 30);
                            stats[2] = dest[1];
                            moveToState(6);
                            return;
                        }
                    }
                launch(speed, direction);
                // After moving, a unit whose slot is not marked free takes it from the first other
                // unit of the same isMeleeEnemy() class holding the same slot index. Only the first
                // such unit is cleared. Units are told apart by id, so two units with equal
                // id are treated as one.
                if (isMeleeEnemy() && stats[0] != -1 && !links[0].freeMeleeSlots[stats[0]]) {
                    for (int idx = 0; idx < enemies.length && (other = enemies[idx]) != null; idx++)
                        if (other.isEnemy() && other.id != id && other.isMeleeEnemy() && other.stats[0] == stats[0]) {
                            other.stats[0] = -1;
                            break;
                        }

                }
                if ((!isMeleeEnemy()) && (stats[0] != -1) && (!links[0].freeRangedSlots[stats[0]])) {
                    for (int idx = 0; (idx < enemies.length) && ((other = enemies[idx]) != null); idx++) {
                        if ((other.isEnemy()) && (other.id != id) && (!other.isMeleeEnemy()) && (other.stats[0] == stats[0])) {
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
                scratchArea[0] = stats[1] - 37;
                scratchArea[1] = stats[2] - 22;
                scratchArea[2] = stats[1] + 37;
                scratchArea[3] = stats[2] + 22;
                if (hasFlag(1))
                    scratchArea[2] = posX;
                else
                    scratchArea[0] = posX;
                // Both branches set the same scale, so the sequence test here has no effect.
                if (animation.sequenceIndex == 13 || animation.sequenceIndex == 31 || animation.sequenceIndex == 58) {
                    baseScale = 256;
                } else {
                    baseScale = 256;
                }
                if (animation.sequenceIndex == 34) {
                    loadFrameBox(0);
                    // A hit counts only when bounds[0] and bounds[2] differ after loadFrameBox,
                    // meaning the box has width. An empty box leaves the charge running.
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        broadcastEvent(0x7dc, kind31Config[13]);
                        baseScale = 256;
                        return;
                    }
                } else if (animation.isDone()) {
                    baseScale = 256;
                    // This parses as (256 * table[2]) << 2, which is four times the walking speed
                    // table[2] << 8. For example, table[2] = 3 gives 3072, or 12 units per tick in
                    // 8.8 fixed point.
                    int speed = 256 * statsTableForKind()[2] << 2;
                    int velocity[] = computeTarget(speed, stats[1], stats[2]);
                    velX = velocity[0];
                    velY = velocity[1];
                    if (velX < 0)
                        setFacingLeft(true);
                    else
                        setFacingLeft(false);
                    if (kind == 31) {
                        if (animation.sequenceIndex == 30)
                            playAnim(31);
                    } else if (kind == 35)
                        playAnim(58);
                    else
                        playAnim(13);
                    return;
                } else if (animation.sequenceIndex == 13 || animation.sequenceIndex == 31 || animation.sequenceIndex == 58) {
                    loadFrameBox(0);
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        broadcastEvent(0x7dc, kind31Config[13]);
                    }
                    // Kind 32 bounces back once it is 60 units past either view edge, and
                    // stats[13] counts the bounces left. When no bounces are left it ends like
                    // other kinds.
                    if (kind == 32 && stats[13] > 0) {
                        if (velX < 0 && posX <= viewX - 60) {
                            setFacingLeft(false);
                            velX = -velX;
                            stats[13]--;
                            return;
                        }
                        if (velX > 0 && posX >= viewX + Game.SCREEN_WIDTH + 60) {
                            setFacingLeft(true);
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
                                if (getPreviousState() == 12) {
                                    moveTo(0x10000, 1);
                                    return;
                                } else {
                                    stats[5] = tick;
                                    moveTo(0x10000, 8);
                                    return;
                                }
                            moveToState(1);
                            return;
                        }
                        if (velX > 0 && posX >= stats[1]) {
                            baseScale = 256;
                            if (animation.sequenceIndex == 31)
                                if (getPreviousState() == 12) {
                                    moveTo(0x10000, 1);
                                    return;
                                } else {
                                    stats[5] = tick;
                                    moveTo(0x10000, 8);
                                    return;
                                }
                            moveToState(1);
                            return;
                        }
                        if (velX == 0) {
                            if (velY < 0 && posY <= stats[2]) {
                                baseScale = 256;
                                if (animation.sequenceIndex == 31)
                                    if (getPreviousState() == 12) {
                                        moveTo(0x10000, 1);
                                        return;
                                    } else {
                                        stats[5] = tick;
                                        moveTo(0x10000, 8);
                                        return;
                                    }
                                moveToState(1);
                                return;
                            }
                            if (velY > 0 && posY >= stats[2]) {
                                baseScale = 256;
                                if (animation.sequenceIndex == 31)
                                    if (getPreviousState() == 12) {
                                        moveTo(0x10000, 1);
                                        return;
                                    } else {
                                        stats[5] = tick;
                                        moveTo(0x10000, 8);
                                        return;
                                    }
                                moveToState(1);
                                return;
                            }
                        }
                    }
                }
                break;
            case 7:
                if (velX > 0 && posX >= stats[1]) {
                    moveToState(1);
                    return;
                }
                if (velX < 0 && posX <= stats[1]) {
                    moveToState(1);
                    return;
                }
                if (velX == 0) {
                    moveToState(1);
                    return;
                }
                break;
            case 8:
                if (kind == 31) {
                    if (tick - stats[5] > 90) {
                        stats[5] = 0;
                        moveToState(1);
                        return;
                    }
                    break;
                }
                if (kind == 35) {
                    if (tick - stats[5] > 90) {
                        stats[5] = 0;
                        moveToState(1);
                        return;
                    }
                    break;
                }
                // State 8 lasts until more than 90 ticks have passed since stats[5].
                if (tick - stats[5] > 90) {
                    stats[5] = 0;
                    moveToState(1);
                    return;
                }
                break;
            case 9:
                if (player.state == 10 && posX < viewX - 18)
                    markFinished();
                break;
            case 10: {
                int dest[] = {
                        params[1], params[2]
                };
                int speed = statsTableForKind()[2] << 8;
                if (isMeleeEnemy()) {
                    Unit leader;
                    // With its leader gone the unit stops returning, as state 1 does then.
                    if ((leader = findById(params[8])) == null) {
                        moveToState(1);
                        return;
                    }
                    dest[0] = leader.posX;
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
                    setFacingLeft(false);
                    if (posX + (velX >> 8) >= dest[0])
                        reachedX = true;
                } else if (posX > dest[0]) {
                    setFacingLeft(true);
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
                    moveToState(1);
                }
                break;
            }
            case 12:
                if (velX > 0 && posX >= stats[1] || velX < 0 && posX <= stats[1]) {
                    resetMotion();
                    if (kind == 20) {
                        moveToState(13);
                        return;
                    }
                    if (isMeleeEnemy()) {
                        moveToState(6);
                        return;
                    }
                    moveTo(0x20000, 5);
                    return;
                }
                break;
            case 13:
                if (links[3] == null) {
                    loadFrameBox(0);
                } else {
                    int table[] = statsTableForKind();
                    links[3].loadFrameBox(0);
                    if (links[3].bounds[0] != links[3].bounds[2]) {
                        links[3].setBounds(links[3].bounds[0], links[3].bounds[1], links[3].bounds[2], links[3].bounds[3]);
                        links[3].broadcastEvent(0x7e1, table[14]);
                    }
                }
                if (animation.isDone()) {
                    moveToState(1);
                    return;
                }
                break;
            case 14:
                if (!isInPlayArea(posX, posY))
                    markFinished();
                break;
            case 15:
                loadFrameBox(0);
                // For kind 27, an effect actor is spawned on every tick the hit box is non-empty,
                // facing the way flag 1 sets.
                if (bounds[0] != bounds[2] && kind == 27) {
                    Unit effect;
                    (effect = allocActor(-8, posX, posY, 2, 0, Game.sprites[16])).moveToState(3);
                    effect.animation.play(0, 1);
                    effect.setFacingLeft(hasFlag(1));
                    effect.keepAlive();
                }
                if (Game.tileAt(posX + (velX > 0 ? 15 : -15), posY) != 0) {
                    resetMotion();
                    return;
                }
                break;
            case 18:
                if (velX > 0 && posX > stats[1] || velX < 0 && posX < stats[1]) {
                    resetMotion();
                    stats[6] = 0;
                    moveToState(1);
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
                int table[] = statsTableForKind();
                setBounds(table[6], table[8], table[7], table[9]);
                // This is the same hit test as in state 1. A unit stays in state 22, steering
                // toward stats[1], stats[2], until links[4] or the player is hit.
                if (isHit(links[4].posX, links[4].posY)) {
                    if (links[4].posX < posX)
                        setFacingLeft(true);
                    else if (links[4].posX > posX)
                        setFacingLeft(false);
                    moveTo(0x20000, 5);
                    return;
                }
                if (isHit(player.posX, player.posY)) {
                    if (player.posX < posX)
                        setFacingLeft(true);
                    else if (player.posX > posX)
                        setFacingLeft(false);
                    moveTo(0x20000, 5);
                    return;
                }
                int velocity[] = computeTarget(table[2] << 8, stats[1], stats[2]);
                velX = velocity[0];
                velY = velocity[1];
                if (velX > 0)
                    setFacingLeft(false);
                else if (velX < 0)
                    setFacingLeft(true);
                break;
            }
            case 23:
                // The spawned unit holds for 30 frames before entering state 1.
                if (frame > 30) {
                    stats[6] = 0;
                    moveToState(1);
                }
                break;
            case 24:
                // Crossing the target on either axis ends the move.
                if (velX > 0 && posX >= stats[1]) {
                    moveToState(1);
                    return;
                }
                if (velX < 0 && posX <= stats[1]) {
                    moveToState(1);
                    return;
                }
                if (velY > 0 && posY >= stats[2]) {
                    moveToState(1);
                    return;
                }
                if (velY < 0 && posY <= stats[2]) {
                    moveToState(1);
                    return;
                }
                break;
        }
    }
  
  private void updateFireState() {
	  // Only states 5, 11 and 16 fire. Every other state leaves here untouched.
	  if ((state != 5) && (state != 11) && (state != 16)) {
		  return;
	  }
	  if (kind == 6)
	    {
	      loadFrameBox(0);
	      // A hit box of zero width after loadFrameBox means this frame does not fire.
	      if (bounds[0] != bounds[2])
	      {
	        // The sound plays only while the shooter is inside the 176 by 220 view.
	        if ((posX > viewX) && (posX < viewX + Game.SCREEN_WIDTH) && (posY > viewY) && (posY < viewY + Game.SCREEN_HEIGHT)) {
	          Game.playSound(13);
	        }
	        Unit e;
	        (e = allocActor(-8, posX + bounds[0], posY, 1, 0, Game.sprites[8])).moveToState(0);
	        
	        e.setFacingLeft(hasFlag(1));
	        // 5120 is 20 pixels per step in the facing direction.
	        e.velX = (hasFlag(1) ? -5120 : 5120);
	        e.links[0] = this;
	        if (player.mode == 262144) {
	          e.setBounds(0, -220, projectileBoxRight, -100);
	        } else {
	          e.setBounds(0, projectileBoxTop, projectileBoxRight, projectileBoxBottom);
	        }
	        e.keepAlive();
	        return;
	      }
	      
	    }
	    else
	    {
	      if (kind == 27)
	      {
	        loadFrameBox(0);
	        if (bounds[0] != bounds[2])
	        {
	          Unit e;
	          (e = allocActor(-8, posX + bounds[0], posY, 2, 0, Game.sprites[16])).moveToState(3);
	          e.animation.play(0, 1);
	          
	          e.setFacingLeft(hasFlag(1));
	          int animLength = e.animation.getLength(false);
	          
	          // aim at the player, spread over the animation length
	          int dx = player.posX - e.posX << 8;
	          int dy = player.posY - e.posY + 2 << 8;
	          dx /= animLength;
	          dy /= animLength;
	          if ((player.hasExtraFlag(16384)) && (player.mode == 262144))
	          {
	            dx <<= 1;
	            dy = (player.posY - e.posY - 60 << 8) / animLength << 1;
	            e.animation.play(3, 1);
	          }
	          else if (player.mode == 262144)
	          {
	            dy = (player.posY + 15 - e.posY + 2 << 8) / animLength;
	          }
	          e.velX = dx;
	          e.velY = dy;
	          e.keepAlive();
	          return;
	        }
	        
	      }
	      else
	      {
	        loadFrameBox(0);
	        if (bounds[0] != bounds[2])
	        {
	          setRotatedBounds(bounds);
	          // State 16 sends event 2012, which broadcastEvent also forwards to idle breakables
	          // in blast range.
	          if (state == 16) {
	            broadcastEvent(2012, kind1Config[1]);
	          } else {
	            broadcastEvent(2007, kind1Config[1]);
	          }
	          if ((links[4] != null) && (isHit(links[4].posX, links[4].posY))) {
	            links[4].handleAction(2007, kind1Config[1], 0, 0, this);
	          }
	        }
	      }
	    }
  }
  
  private boolean canReachTarget() {
    int[] table = statsTableForKind();
    // table[11] is a margin inside each screen edge. Units in that margin never reach.
    if (posX < viewX + table[11]) {
      return false;
    }
    if (posX > viewX + Game.SCREEN_WIDTH - table[11]) {
      return false;
    }
    int offs = 0;
    if (player.animation.sequenceIndex == 83) {
      offs = (player.hasFlag(1) ? -60 : 60);
    }
    if (isHit(player.posX + offs, player.posY))
    {
      if (!isMeleeEnemy()) {
        return true;
      }
      {
        int dir = stats[0];
        int pX = player.posX;
        int pY = player.posY;
        boolean inRangeX = false;
        boolean inRangeY = false;
        if ((dir == 2) || (dir == 3))
        {
          if (posY <= pY - getBottom() / 3) {
            inRangeY = true;
          }
        }
        else if ((dir == 4) || (dir == 5))
        {
          if (posY >= pY - getTop() / 3) {
            inRangeY = true;
          }
        }
        else if ((posY >= pY - getBottom() / 3) && (posY <= pY - getTop() / 3)) {
          inRangeY = true;
        }
        if (dir % 2 == 0)
        {
          if (posX <= pX - getRight() / 3) {
            inRangeX = true;
          }
        }
        else if (posX >= pX + getRight() / 3) {
          inRangeX = true;
        }
        // Reaching clears the player's blocked flag for this direction and records the player in
        // links[1].
        if (inRangeX & inRangeY)
        {
          player.freeMeleeSlots[stats[0]] = false;
          links[1] = player;
          return true;
        }
        // also in range if just close enough regardless of orientation
        if (distance(player.posX - posX, player.posY - posY) < 37) {
          player.freeMeleeSlots[stats[0]] = false;
          links[1] = player;
          return true;
        }
      }
    }
    return false;
  }
  
  private boolean isPathClear(int dir, Unit that) {
    int[] table;
    int px;
    int py;
    px = that.posX;
    py = that.posY;
    table = statsTableForKind();
    if (isMeleeEnemy()) {
      // Even directions test the side at lower X and odd ones higher X. Jumpers look one getRight
      // ahead, and others look one and a half getLeft ahead.
      if (dir % 2 == 0) {
        px -= getRight();
      } else {
        px += getRight();
      }
    } else if (dir % 2 == 0) {
      px -= getLeft() * 3 / 2;
    } else {
      px += getLeft() * 3 / 2;
    }
    if ((dir == 2) || (dir == 3)) {
      py -= getBottom();
    } else if ((dir == 4) || (dir == 5)) {
      py -= getTop();
    } else if (dir == 6) {
      // Directions 6 and 7 test straight above the target's X at twice the offset.
      px = that.posX;
      py -= getBottom() << 1;
    } else if (dir == 7) {
      px = that.posX;
      py -= getTop() << 1;
    }
    // The screen margin only blocks units that can jump.
    if (px < viewX + table[11])
    {
      if (isMeleeEnemy()) {
        return false;
      }
    }
    else if ((px > viewX + Game.SCREEN_WIDTH - table[11]) && (isMeleeEnemy())) {
      return false;
    }
    if (Game.tileAt(px, py) == 0) {
      return true;
    }
    return false;
  }
  
  private boolean isInRange(int dir, Unit that) {
    int[] table = statsTableForKind();
    if (posX < viewX + table[11]) {
      return false;
    }
    if (posX > viewX + Game.SCREEN_WIDTH - table[11]) {
      return false;
    }
    if ((dir == 6) && (posY < that.posY - (getBottom() << 1))) {
      return true;
    }
    // Except for 6 and 7, alignment needs exact Y equality, so one pixel off fails.
    if ((dir == 2) || (dir == 3))
    {
      if (posY == that.posY - getBottom()) {
        return true;
      }
    }
    else if ((dir == 0) || (dir == 1))
    {
      if (posY == that.posY) {
        return true;
      }
    }
    else if ((dir == 4) || (dir == 5))
    {
      if (posY == that.posY - getTop()) {
        return true;
      }
    }
    else if ((dir == 7) && (posY > that.posY - (getTop() << 1))) {
      return true;
    }
    return false;
  }
  
  private int chooseTurnDirection(int x, int y)
  {
    if (posX < player.posX)
    {
      // A 3 pixel dead band keeps the unit from flipping between vertical choices when nearly
      // level.
      if (posY < y - 3)
      {
        if (y - posY > x - posX) {
          return player.posX < x ? 2 : 1;
        }
        return player.posX < x ? 2 : 3;
      }
      if (posY > y + 3)
      {
        if (posY - y > x - posX) {
          return player.posX < x ? 3 : 0;
        }
        return player.posX < x ? 3 : 2;
      }
      if (player.posX < x) {
        return Game.tileAt(player.posX, player.posY - 15) == 0 ? 2 : 3;
      }
      // Once level, Y is snapped to the goal.
      posY = y;
      if (isMeleeEnemy())
      {
        if (stats[0] != -1) {
          player.freeMeleeSlots[stats[0]] = false;
        }
      }
      else
      {
        if (stats[0] != -1) {
          player.freeRangedSlots[stats[0]] = false;
        }
        if (Math.abs(x - posX) < 15)
        {
          if (player.posX < posX) {
            setFacingLeft(true);
          } else {
            setFacingLeft(false);
          }
          // -1 means this method has already started the move itself, so callers must not treat it
          // as a direction.
          moveTo(131072, 5);
          return -1;
        }
        if (posX >= x - 15) {
          return 4;
        }
      }
      return 5;
    }
    if (posX > player.posX)
    {
      if (posY < y - 3)
      {
        if (y - posY > posX - x) {
          return player.posX > x ? 1 : 3;
        }
        return player.posX > x ? 0 : 1;
      }
      if (posY > y + 3)
      {
        if (posY - y > posX - x) {
          return player.posX > x ? 0 : 2;
        }
        return player.posX > x ? 1 : 0;
      }
      if (player.posX > x) {
        return Game.tileAt(player.posX, player.posY - 15) == 0 ? 0 : 1;
      }
      posY = y;
      if (isMeleeEnemy())
      {
        if (stats[0] != -1) {
          player.freeMeleeSlots[stats[0]] = false;
        }
      }
      else
      {
        if (stats[0] != -1) {
          player.freeRangedSlots[stats[0]] = false;
        }
        if (Math.abs(x - posX) < 15)
        {
          if (player.posX < posX) {
            setFacingLeft(true);
          } else {
            setFacingLeft(false);
          }
          moveTo(131072, 5);
          return -1;
        }
        if (posX <= x + 15) {
          return 5;
        }
      }
      return 4;
    }
    if (posX > x) {
      return posY < y ? 1 : 0;
    }
    return posY < y ? 3 : 2;
  }
  
  private void launch(int mag, int dir)
  {
    // Diagonal speeds are mag scaled by this sine over 256. Directions 4 to 7 use mag directly.
    int diagonalSine = Game.cos(Game.quarterTurn - 32);
    if (dir == 0)
    {
      velX = (-mag * diagonalSine / Game.trigScale);
      velY = (-mag * diagonalSine / Game.trigScale);
    }
    else if (dir == 1)
    {
      velX = (-mag * diagonalSine / Game.trigScale);
      velY = (mag * diagonalSine / Game.trigScale);
    }
    else if (dir == 2)
    {
      velX = (mag * diagonalSine / Game.trigScale);
      velY = (-mag * diagonalSine / Game.trigScale);
    }
    else if (dir == 3)
    {
      velX = (mag * diagonalSine / Game.trigScale);
      velY = (mag * diagonalSine / Game.trigScale);
    }
    else if (dir == 4)
    {
      velX = (-mag);
      velY = 0;
    }
    else if (dir == 5)
    {
      velX = mag;
      velY = 0;
    }
    else if (dir == 6)
    {
      velX = 0;
      velY = (-mag);
    }
    else if (dir == 7)
    {
      velX = 0;
      velY = mag;
    }
    if (player.posX < posX) {
      setFacingLeft(true);
    } else if (player.posX > posX) {
      setFacingLeft(false);
    }
    // Vertical speed is dropped only when standing in an empty tile. It is dropped if the next
    // tile is solid or the player is more than 30 pixels away in the direction of travel.
    if (Game.tileAt(posX, posY) == 0) {
      if ((velY < 0) && ((Game.tileAt(posX, posY + (velY >> 8)) != 0) || (player.posY - posY > 30))) {
        velY = 0;
      } else if ((velY > 0) && ((Game.tileAt(posX, posY + (velY >> 8)) != 0) || (posY - player.posY > 30))) {
        velY = 0;
      }
    }
  }
  
  private void updatePhysics()
  {
    int nX;
    if (velX != 0)
    {
      // With scale 100, 17600/scale is 176, the view width used elsewhere.
      if ((posX < viewX) || (posX > viewX + 17600 / scale))
      {
        // On leaving the view or meeting a solid tile, the unit steps back to fixedX minus deltaX
        // and bounces at an eighth of its speed. For example, 2048 becomes -256. If that step back
        // changes nothing, the state handling below is skipped for this frame.
        nX = (fixedX - deltaX >> 8);
        if (nX == posX) {
          return;
        }
        posX = nX;
        lastPosX = posX;
        fixedX = (posX << 8);
        refreshBounds();
        velX = (-(velX >> 3));
      }
      if (Game.tileAt(posX, posY + (velY >> 8)) != 0)
      {
        nX = (fixedX - deltaX >> 8);
        if (nX == posX) {
          return;
        }
        posX = nX;
        lastPosX = posX;
        fixedX = (posX << 8);
        refreshBounds();
        velX = (-(velX >> 3));
      }
    }
    if (animation.sequenceIndex == 9)
    {
      int[] table = tableForKind();
      if (hasFlag(1)) {
        setBounds(-table[2], table[1], -table[0], table[3]);
      } else {
        setBounds(table[0], table[1], table[2], table[3]);
      }
      broadcastToNearby(2016, playerHealthAndDamage[1]);
      loadFrameBox(1);
    }
    switch (state)
    {
    case 103:
      loadFrameBox(0);
      break;
    case 101:
      if (player.hasExtraFlag(262144))
      {
        setHealth(1);
        moveToState(105);
      }
      else if ((player.state == 10) && (animation.isDone()))
      {
        Game.defeatedCount += 1;
        spawnCoins(params[10], posX, posY, true);
        markFinished();
        killCount2 += 1;
      }
      else if (animation.isDone())
      {
        if ((animation.sequenceIndex == 9) || (animation.sequenceIndex == 41) || (animation.sequenceIndex == 51))
        {
          resetMotion();
          if (kind == 31) {
            animation.play(2, 1);
          } else if (stats[9] == 35) {
            animation.play(2, 1);
          } else {
            animation.play(2, 1);
          }
        }
        else
        {
          moveToState(102);
        }
      }
      break;
    case 102:
      if (animation.isDone())
      {
        if (links[2] != null) {
          links[2].stateMillis = 0;
        }
        markFinished();
      }
      break;
    case 100:
      if (animation.isDone())
      {
        resetMotion();
        if ((animation.sequenceIndex == 9) || (animation.sequenceIndex == 15) || (animation.sequenceIndex == 1) || (animation.sequenceIndex == 41) || (animation.sequenceIndex == 44) || (animation.sequenceIndex == 36) || (animation.sequenceIndex == 51) || (animation.sequenceIndex == 62))
        {
          if (kind == 31)
          {
            if (getPreviousState() == 8)
            {
              setAnimation(42, 65536, 1);
              return;
            }
            stats[5] = tick;
            setAnimation(42, 65536, 8);
            return;
          }
          if (kind == 35)
          {
            if ((player.state == 10) && (player.links[allyIndex] != null)) {
              setAnimation(61, 65536, 1);
            } else {
              setAnimation(10, 65536, 1);
            }
            // After this animation the unit continues as kind 1.
            kind = 1;
            return;
          }
          if (kind == 20)
          {
            stats[10] = 1;
            setAnimation(10, 65536, 7);
          }
          else if (stats[9] == 35)
          {
            setAnimation(10, 65536, 1);
          }
          else
          {
            setAnimation(10, 65536, 7);
          }
        }
      }
      break;
    case 104:
      loadFrameBox(0);
      break;
    case 105:
      if (!player.hasExtraFlag(262144))
      {
        moveTo(65536, 1);
        
        // Integer scaling by damageBonus in tenths. For example, playerHealthAndDamage[3] 40 at
        // damageBonus 5 gives 40 + 200/10 = 60.
        int damage = (playerHealthAndDamage[3] + playerHealthAndDamage[3] * damageBonus / 10);
        
        handleAction(2003, damage, 0, 0, player);
      }
      break;
    }
  }
  
  private void broadcastEvent(int event, int data) {
    if (isAlive())
    {
      int offs = 0;
      // While the player shows sequence 83, the hit test aims 60 pixels to the facing side.
      if (player.animation.sequenceIndex == 83) {
        offs = player.hasFlag(1) ? -60 : 60;
      }
      if (isHit(player.posX + offs, player.posY))
      {
        if (kind == 32) {
          if ((animation.itemIndex > 7) || (state == 6)) {
            player.handleAction(2012, data, 0, 0, this);
          } else {
            player.handleAction(2026, data, 0, 0, this);
          }
        } else {
          player.handleAction(event, data, 0, 0, this);
        }
        if (getPreviousState() != 12)
        {
          if ((kind == 31) && (animation.sequenceIndex == 31))
          {
            stats[5] = tick;
            moveTo(65536, 8);
          }
          else if ((kind == 35) && (animation.sequenceIndex == 58))
          {
            moveTo(65536, 1);
          }
          else if ((kind == 1) && (animation.sequenceIndex == 13)) {
            moveTo(65536, 1);
          }
        }
      }
    }
    // The scan stops at the first null, so breakables must stay packed from index 0.
    for (int i = 0; ((i < breakables.length) && (breakables[i] != null)); i++) {
      if ((breakables[i].isInIdleState()) && (event == 2012))
      {
        Unit breakable = breakables[i];
        if (isInRange(breakable)) {
          breakable.handleAction(event, data, 0, 0, this);
        }
      }
    }
  }
  
  private int handlePickupEvent(int event) {
    // In mode 16, actions are ignored while the unit's params position is outside the view. -1
    // means unhandled and 1 means handled.
    if ((Game.gameMode == Game.MODE_PLAY) && (!overlapsView(params[1], params[2], 0, 0, 0))) {
      return -1;
    }
    switch (event)
    {
    case -4:
      addKindBase(kind, 1, 0);
      enableColumn(kind, 9);
      break;
    case 2:
    case 6:
      break;
    case 0:
      if (hasExtraFlag(2048)) {
        animation.colorIndex = 1;
      }
      switch (state)
      {
      case 1:
        setBounds(-75, -190, 75, 25);
        if (isHit(player.posX, player.posY))
        {
          if (hasExtraFlag(2048)) {
            moveToState(4);
          } else {
            moveToState(3);
          }
        }
        break;
      case 3:
        int[] vel;
        if (hasFlag(536870912)) {
          keepAlive();
        }
        // 11520 is 45 pixels per step. Flag 1 raises it to 80.
        int speed = 11520;
        if (hasExtraFlag(1)) {
          speed = 20480;
        }
        if (hasExtraFlag(2048)) {
          vel = computeTarget(speed, player.posX, player.posY);
        } else {
          vel = computeTarget(speed, viewX + Game.hudX, viewY + Game.hudY);
        }
        velX = vel[0];
        velY = vel[1];
        step();
        if (hasExtraFlag(2048))
        {
          // Within 100 pixels of the player or the HUD point, the piece is collected.
          if (distance(posX - player.posX, posY - player.posY) < 100) {
            moveToState(4);
          }
        }
        else if (distance(posX - (viewX + Game.hudX), posY - (viewY + Game.hudY)) < 100) {
          moveToState(4);
        }
        break;
      case 0:
        if ((frame >= 1) && (player.state == 10)) {
          moveToState(3);
        }
        // Frame-driven vertical profile: it rises fast, slows, then falls.
        if (frame == 2) {
          velY = -5632;
        }
        if (frame == 3) {
          velY = -4608;
        }
        if (frame == 4) {
          velY = 0;
        }
        if (frame == 5) {
          velY = 3584;
        }
        if (frame == 6) {
          velY = 4608;
        }
        step();
        if (hasFlag(536870912)) {
          keepAlive();
        }
        // stats[0] holds the Y recorded when the piece was created. The hop lands back there, or
        // ends at frame 8.
        if ((frame >= 8) || (posY >= stats[0]))
        {
          setPosY(stats[0]);
          moveToState(2);
        }
        break;
      case 2:
        if (hasFlag(536870912)) {
          keepAlive();
        }
        if (distance(posX - player.posX, posY - player.posY) <= 100) {
          moveToState(3);
        }
        if (hasExtraFlag(2048))
        {
          // Pieces with flag 2048 expire after 75 frames. The others head for the HUD after 45.
          if (frame >= 75) {
            moveToState(5);
          }
        }
        else if (frame >= 45) {
          moveToState(3);
        }
        break;
      case 4:
        if ((hasExtraFlag(1)) && (frame >= 1)) {
          markFinished();
        }
        if (animation.isDone()) {
          moveToState(5);
        }
        break;
      }
      break;
    case -1:
    case -2:
      if (hasExtraFlag(1))
      {
        if (params[6] == 1)
        {
          animation.colorIndex = 1;
          addExtraFlags(2048);
        }
        if (animation.sequenceIndex == 0) {
          addExtraFlags(1024);
        }
        moveToState(1);
      }
      else
      {
        // This records the landing height for state 0.
        stats[0] = posY;
        moveToState(0);
      }
      drawOrder = 71;
      break;
    case 1:
      if (state == 2) {
        if ((hasExtraFlag(2048)) && (frame >= 45))
        {
          // blink while closing in on the player
          if (frame % 2 == 0) {
            render();
          }
        }
        else {
          render();
        }
      } else {
        render();
      }
      break;
    case 3:
      switch (state)
      {
      case 0:
        if (hasExtraFlag(1024)) {
          playAnim(0);
        } else {
          playAnim(4);
        }
        break;
      case 1:
        playAnim(params[3]);
        break;
      case 2:
        resetMotion();
        drawOrder = 70;
        if (hasExtraFlag(1024)) {
          playAnim(0);
        } else {
          playAnim(4);
        }
        break;
      case 3:
        Game.playSound(11);
        if (hasExtraFlag(1024)) {
          playAnim(1);
        } else {
          playAnim(5);
        }
        break;
      case 4:
        if (hasExtraFlag(2048)) {
          player.addExtraFlags(16);
        }
        if (hasExtraFlag(1024))
        {
          if (hasExtraFlag(2048))
          {
            player.setHealth(player.getHealth() + 50);
            player.stats[1] += 50;
          }
          else
          {
            Game.addCoins(10);
            Game.coinsCollected += 10;
          }
          playAnimWith(0, 5);
        }
        else
        {
          if (hasExtraFlag(2048))
          {
            player.setHealth(player.getHealth() + 10);
            player.stats[1] += 10;
          }
          else
          {
            Game.addCoins(1);
            Game.coinsCollected += 1;
          }
          playAnimWith(4, 5);
        }
        // Health never exceeds the player's maximum after a pickup.
        if (player.getHealth() > player.getMaxHealth()) {
          player.setHealth(player.getMaxHealth());
        }
        resetMotion();
        break;
      case 5:
        markFinished();
        break;
      }
      break;
    default:
      return -1;
    }
    return 1;
  }
  
  private void spawnCoins(int count, int x, int y, boolean dropHealth) {
    if ((dropHealth) && (!Game.dropsDisabled())) {
      rollHealthDrop(x, y);
    }
    int i;
    // Ones digit of count gives small coins and tens give large ones. For example, 23 gives 3
    // small and 2 large.
    for (i = 0; i < count % 10; i++)
    {
      Game.randomRange(-50, 50);
      spawnPickup(x, y + Game.randomRange(0, 30), false, false);
    }
    for (i = 0; i < count / 10; i++)
    {
      Game.randomRange(-50, 50);
      spawnPickup(x, y + Game.randomRange(0, 30), true, false);
    }
  }
  
  private void rollHealthDrop(int x, int y)
  {
    int i;
    // drop table depends on the player's remaining share, in tenths
    switch (player.getHealth() * 100 / player.getMaxHealth() / 10)
    {
    case 1: 
    case 2: 
      healthDropTable[0] = 20;
      healthDropTable[1] = 15;
      healthDropTable[2] = 60;
      break;
    case 3: 
    case 4: 
      healthDropTable[0] = 15;
      healthDropTable[1] = 10;
      healthDropTable[2] = 50;
      break;
    case 5: 
    case 6: 
      healthDropTable[0] = 10;
      healthDropTable[1] = 5;
      healthDropTable[2] = 30;
      break;
    default:
      for (i = 0; i < healthDropTable.length; i++) {
        healthDropTable[i] = 0;
      }
    }
    // healthDropTable[2] acts as a rough percent chance. The burst size is a draw between
    // healthDropTable[1] and healthDropTable[0], times ten. Bucket 3, for example, gives 100 to
    // 150.
    if ((healthDropTable[2] > 0) && 
      (Game.randomRange(0, 100) + 1 <= healthDropTable[2]))
    {
      spawnHealth(Game.randomRange(healthDropTable[1], healthDropTable[0]) * 10, x, y);
      return;
    }
  }
  
  private void spawnHealth(int amount, int x, int y) {
    int i;
    // amount%50/10 gives small pieces and amount/50 gives large ones. For example, 120 gives 2
    // small and 2 large.
    for (i = 0; i < amount % 50 / 10; i++)
    {
      Game.randomRange(-50, 50);
      spawnPickup(x, y + Game.randomRange(0, 30), false, true);
    }
    for (i = 0; i < amount / 50; i++)
    {
      Game.randomRange(-50, 50);
      spawnPickup(x, y + Game.randomRange(0, 30), true, true);
    }
  }
  
  private static void spawnPickup(int x, int y, boolean large, boolean healing)
  {
    Unit actor;
    (actor = allocActor(-9, x, y, large ? 0 : 4, 0, Game.sprites[11])).handleAction(-1, 0, 0);
    actor.velX = Game.randomRange(-1024, 1024);
    // Velocities are 8.8 fixed point, shifted by 8 when applied. -6656 is 26 pixels per step
    // upward.
    actor.velY = -6656;
    if (healing)
    {
      // Flag 2048 makes the piece raise the player's health when collected instead of adding
      // coins. Flag 1024 multiplies the amount.
      actor.addExtraFlags(2048);
      actor.animation.colorIndex = 1;
    }
    if (large) {
      actor.addExtraFlags(1024);
    }
  }


    /**
     * Returns false while the player is in state 101. Without extra flag 4, the result is only
     * the watched unit's flag 0x8000000. Otherwise the result is true only when no active unit of
     * the listed kinds, and no idle kind 21, has its params[1..2] point in bounds. Extra flag 16
     * narrows the check to kind 21.
     */
    private boolean isCleared(Unit watched) {
        if (player.state == 101) {
            return false;
        }
        if (!hasExtraFlag(4)) {
            return watched.hasFlag(0x8000000);
        }
        Unit current = pool[1];
        while (current != null) {
            if (hasExtraFlag(16)) {
                if (current.kind == 21 && !current.isDestroyed() && pointInRect(current.params[1], current.params[2], bounds)) {
                    return false;
                }
                current = current.nextActive;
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
                            if ((current.unitFlags & 0x8000000) == 0 && pointInRect(current.params[1], current.params[2], bounds)) {
                                return false;
                            }

                            break;
                        case 21:
                            if (!current.isDestroyed() && pointInRect(current.params[1], current.params[2], bounds)) {
                                return false;
                            }

                            break;

                }
                current = current.nextActive;
            }
        }
        return true;
    }

    /**
     * Same rules as isCleared, except that a blocker is any enemy (isEnemy) that is active and
     * has a nonzero health, in place of the fixed kind list.
     */
    private boolean isClearedStrict(Unit watched) {
        if (player.state == 101) {
            return false;
        }
        if (!hasExtraFlag(4)) {
            return watched.hasFlag(0x8000000);
        }
        Unit current = pool[1];
        while (current != null) {
            if (hasExtraFlag(16)) {
                if (current.kind == 21 && !current.isDestroyed() && pointInRect(current.params[1], current.params[2], bounds)) {
                    return false;
                }
                current = current.nextActive;
            } else {
                if (current.isEnemy()) {
                    if (!current.hasFlag(0x8000000) && current.getHealth() != 0
                            && pointInRect(current.params[1], current.params[2], bounds)) {
                        return false;
                    }
                } else if (current.kind == 21 && !current.isDestroyed()
                        && pointInRect(current.params[1], current.params[2], bounds)) {
                    return false;
                }
                current = current.nextActive;
            }
        }
        return true;
    }
    private int handleZoneEvent(int event) {

        // In mode 16, units outside the view are skipped and return -1. Types 1 and 4 widen
        // the test vertically by halfWidth.
        if (Game.gameMode == Game.MODE_PLAY) {
            boolean visible;
            if (this.params[3] != 4 && this.params[3] != 1) {
                visible = overlapsView(this.params[1], this.params[2], this.params[6], this.params[7], 0);
            } else {
                visible = overlapsView(this.params[1], this.params[2], this.params[6], this.params[7], halfWidth);
            }
            if (!visible) {
                return -1;
            }
        }

        return switch (event) {
            case -4 -> {
                this.addKindBase(this.kind, 0, 1);
                yield 1;
            }
            case -2, -1 ->
            {
                this.extraFlags = this.params[5];
                if (this.links[0] == null) {
                    if (this.params[8] > 0) {
                        this.links[0] = findById(this.params[8]);
                    } else {
                        this.links[0] = player;
                    }
                }
                if (!this.hasFlag(134217728)) {
                    this.moveToState(0);
                }
                yield 1;
            }
            case 0 ->
            {
                if (this.params[10] == 1024) {
                    // Claims the player's stats[3] when the player is over bounds (within its x
                    // range and above its bottom edge: a swimmer's position is its head) and the
                    // slot is free or holds a value no lower. On leaving, the slot is cleared only
                    // if this unit owns it, so another unit's claim is kept.
                    if (player.posX < this.bounds[2]
                        && player.posX > this.bounds[0]
                        && player.posY < this.bounds[3]
                        && (player.stats[3] >= this.params[12] || player.stats[3] == 0)
                        && player.mode == 262144) {
                        player.stats[3] = this.params[12];
                        player.links[hostSlot] = this;
                    } else if (player.links[hostSlot] == this) {
                        player.stats[3] = 0;
                        player.links[hostSlot] = null;
                    }
                }
                switch (this.state) {
                    case 0 -> {
                        Unit subject = this.links[0];
                        // params[8] of 0 or less makes the player the subject, whatever links[0]
                        // holds.
                        if (this.params[8] <= 0) {
                            subject = player;
                        }

                        boolean success = false;
                        switch (this.params[3]) {
                            case 0, 2 -> {
                                // While the player is in state 10 with an ally, the ally's
                                // position is tested in place of the player's.
                                if (subject == player && player.state == 10 && player.links[allyIndex] != null) {
                                    subject = player.links[allyIndex];
                                }

                                success = pointInRect(subject.posX, subject.posY, this.bounds);
                                if (player.mode == 196608) {
                                    success = false;
                                }

                                // Failing while registered as the player's guard sets status flag
                                // 128 and refreshes the game state.
                                if (!success && player.links[guardSlot] == this) {
                                    player.addExtraFlags(128);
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
                                    success = isCleared(subject);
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

                                for (Unit current = pool[1]; current != null; current = current.nextActive) {
                                    if ((current.unitFlags & 0x8000000) == 0) {
                                        switch (current.kind) {
                                            case 1, 6, 15, 20, 27, 31, 32, 35:
                                                boolean contained = true;
                                                // A null bounds counts no units, so type 4 then
                                                // succeeds for any params[11] of 0 or more.
                                                if (this.bounds == null
                                                    || current.params[1] < this.bounds[0]
                                                    || current.params[1] > this.bounds[2]
                                                    || current.params[2] < this.bounds[1]
                                                    || current.params[2] > this.bounds[3]) {
                                                    contained = false;
                                                }

                                                if (contained) {
                                                    count++;
                                                }
                                        }
                                    }
                                }

                                // Succeeds while at most params[11] listed units remain inside
                                // bounds.
                                if (count <= this.params[11]) {
                                    success = true;
                                }
                            }
                        }

                        if (success) {
                            // A kind-7 trigger with a positive params[14] enters state 1 and fires
                            // only once stateMillis reaches params[14]. Codes 1036 and 1028 always
                            // fire at once.
                            if (this.kind == 7 && this.params[10] != 1036 && this.params[10] != 1028 && this.params[14] > 0) {
                                this.moveToState(1);
                            } else {
                                this.handleAction(2011, 0, 0, 0, this);
                            }

                            if (this.params[3] == 1) {
                                baseScale = 256;
                            }
                        }
                    }
                    case 1 -> {
                        if (this.stateMillis >= this.params[14]) {
                            this.handleAction(2011, 0, 0, 0, this);
                        }
                    }
                }
                yield 1;
            }
            case 6 ->
            {
                // Here bounds is relative, with origin 0,0 and size params[6] by params[7].
                // handleCameraZoneEvent case 6 uses absolute corners instead.
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.params[6];
                this.bounds[3] = this.params[7];
                yield 1;
            }
            case 2011 ->
            {
                // Extra flag 1 re-arms the trigger by returning it to state 0. Without that flag
                // the trigger finishes after one firing.
                if (this.hasExtraFlag(1)) {
                    this.moveToState(0);
                } else {
                    this.markFinished();
                }

                Unit receiver = null;
                if (this.kind == 7) {
                    if (this.params[9] <= 0) {
                        receiver = player;
                    } else {
                        receiver = findById(this.params[9]);
                    }

                    // If id params[9] is not found, the target falls back to links[0], which may
                    // be null.
                    if (receiver == null) {
                        receiver = this.links[0];
                    }
                }

                if (this.kind == 13) {
                    receiver = findById(this.params[9]);
                }

                // Extra flag 8 broadcasts to every active unit whose position lies in bounds and
                // skips the resolved receiver entirely. The payload is always params[10..13].
                if (this.hasExtraFlag(8)) {
                    for (Unit current = pool[1]; current != null; current = current.nextActive) {
                        if (!current.hasFlag(0x8000000) && pointInRect(current.posX, current.posY, this.bounds)) {
                            current.handleAction(this.params[10], this.params[11], this.params[12], this.params[13], this);
                        }
                    }
                    yield 1;
                }
                else
                {
                    if (receiver != null) {
                        receiver.handleAction(this.params[10], this.params[11], this.params[12], this.params[13], this);
                    }

                    if (this.kind == 13) {
                        // For kind 13, params[14..17] hold up to four more unit ids, whereas kind
                        // 7 reads params[14] as a delay.
                        for (int i = 0; i < 4; i++) {
                            Unit extraReceiver;
                            if ((extraReceiver = findById(this.params[i + 14])) != null) {
                                extraReceiver.handleAction(this.params[10], this.params[11], this.params[12], this.params[13], this);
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
        boolean xIn = viewX <= x + w && viewX + Game.SCREEN_WIDTH >= x;
        // The view window is 176 by 220. expandY widens the test by half its value above the view
        // and by its full value below. For example, viewY 100 and expandY 40 accept y + h >= 80
        // and y <= 360.
        boolean yIn = viewY - (expandY >> 1) <= y + h && viewY + Game.SCREEN_HEIGHT + expandY >= y;

        return xIn && yIn;
    }

    private int handleCameraZoneEvent(int event, int addedFlag) {
        // This unit culls with params[8] and params[9] as its width and height.
        if (Game.gameMode == Game.MODE_PLAY && !overlapsView(this.params[1], this.params[2], this.params[8], this.params[9], 0)) {
            return -1;
        }

        switch (event) {
            case -4 -> {
                setKindValue(this.kind, 16);
            }
            case 0 -> {
                boolean snapToBounds = true;
                // With params[10] 0 and extra flag 1, the unit stays in state 0, so no camera
                // ease-in runs.
                if (this.params[10] == 0 && this.hasExtraFlag(1)) {
                    snapToBounds = false;
                }

                if (this.hasExtraFlag(64)) {
                    if (pointInRect(player.posX, player.posY, this.bounds)) {
                        int margin;
                        if (player.hasExtraFlag(16384)) {
                            // margin is half of height2 when the player has flag 16384, and
                            // largeRadius2 otherwise. The player is then clamped inside the view
                            // with that margin.
                            margin = height2 >> 1;
                        } else {
                            margin = largeRadius2;
                        }

                        // params[12] and params[13] offset the camera from the view. A value of 0
                        // means the matching bounds corner is used instead.
                        int camX = viewX + this.params[12];
                        int camY = viewY + this.params[13];
                        if (this.params[13] == 0) {
                            camY = this.bounds[1];
                        }

                        if (this.params[12] == 0) {
                            camX = this.bounds[0];
                        }

                        setCameraTarget(camX, camY, cameraState[2], 3);
                        if (player.hasExtraFlag(16384) || player.state == 21) {
                            player.posX += this.params[12];
                            player.posY += this.params[13];
                        }

                        if (player.posX < camX + margin) {
                            player.posX = camX + margin;
                        } else if (player.posX > camX + Game.SCREEN_WIDTH - margin) {
                            player.posX = camX + Game.SCREEN_WIDTH - margin;
                        }

                        // Only the first matching branch applies, so the state-21 margin takes
                        // precedence over the altMode rules.
                        if (player.state == 21 && player.posY < camY + margin) {
                            player.posY = camY + margin;
                        } else if (player.posY < camY && !altMode) {
                            player.posY = camY;
                        } else if (player.posY < camY + (margin << 1) && altMode) {
                            player.posY = camY + (margin << 1);
                        } else if (player.posY + margin > camY + Game.SCREEN_HEIGHT) {
                            player.posY = camY + Game.SCREEN_HEIGHT - margin;
                        }
                    }
                } else {
                    switch (this.params[10]) {
                        case 0:
                        case 2:
                            // Mode 2 waits, before the first entry, until the view has scrolled to
                            // the left edge of bounds.
                            if (this.params[10] == 2 && !this.hasExtraFlag(1073741824)) {
                                if (viewX < this.bounds[0]) {
                                    return 1;
                                }
                            }
                            // The flag-8 push-back shrinks the left, right and top edges by 30
                            // only for this test and restores them after it, so no return may be
                            // added between. Positions come from fixed minus delta shifted right
                            // 8, which drops eight fractional bits. An edge pushes back only when
                            // its bit in params[11] is set (1 left, 4 right, 2 top, 8 bottom) and
                            // the player moves outward across it.
                            if (this.hasExtraFlag(8)
                                && pointInRect(((player.fixedX - player.deltaX) >> 8), ((player.fixedY - player.deltaY) >> 8), this.bounds)) {
                                this.bounds[0] = this.bounds[0] + 30;
                                this.bounds[2] = this.bounds[2] - 30;
                                this.bounds[1] += 30;
                                if (!pointInRect(player.posX, player.posY, this.bounds)) {
                                    if (player.posX < this.bounds[0] && player.deltaX < 0 && (this.params[11] & 1) != 0
                                        || player.posX > this.bounds[2] && player.deltaX > 0 && (this.params[11] & 4) != 0) {
                                        player.setPosX((player.fixedX - player.deltaX) >> 8);
                                    }

                                    if (player.posY < this.bounds[1] && (this.params[11] & 2) != 0 && player.deltaY < 0
                                        || player.posY > this.bounds[3] && (this.params[11] & 8) != 0 && player.deltaY > 0) {
                                        player.setPosY((player.fixedY - player.deltaY) >> 8);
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
                                if (this.hasExtraFlag(16) && !this.hasExtraFlag(Integer.MIN_VALUE)) {
                                    this.addExtraFlags(Integer.MIN_VALUE);
                                    this.handleAction(1011, 1, this.params[14], 0, this);
                                }

                                Unit target;
                                // In this path params[12] and params[13] are unit ids, while the
                                // flag-64 and case-1 paths read them as camera offsets.
                                if ((target = findById(this.params[12])) != null) {
                                    target.clearFlags(8);
                                }

                                if ((target = findById(this.params[13])) != null) {
                                    target.clearFlags(8);
                                }

                                if (snapToBounds && this.state == 0) {
                                    this.moveToState(1);
                                }

                                int centerX = cameraState[0];
                                int centerY = cameraState[1];
                                int previousType = cameraState[3];
                                int cameraType = previousType;
                                int cameraTypeY = previousType;
                                if ((this.params[11] & 1) != 0) {
                                    centerX = Math.max(cameraState[0], this.bounds[0]);
                                    if (viewX < this.bounds[0]) {
                                        cameraType = 1;
                                    }
                                }

                                if ((this.params[11] & 4) != 0) {
                                    // 17600 / scale and 22000 / scale are the 176 by 220 view size
                                    // at scale 100. For example, scale 200 gives 88 and 110. scale
                                    // must never be zero here.
                                    centerX = Math.min(centerX, this.bounds[2] - 17600 / scale);
                                    if (viewX > this.bounds[2] - 17600 / scale) {
                                        cameraType = 1;
                                    }
                                }

                                if ((this.params[11] & 2) != 0 && player.state != 300 && player.state != 201) {
                                    centerY = Math.max(cameraState[1], this.bounds[1]);
                                    if (viewY < this.bounds[1]) {
                                        cameraTypeY = 2;
                                    }
                                }

                                if ((this.params[11] & 8) != 0) {
                                    centerY = Math.min(centerY, this.bounds[3] - 22000 / scale);
                                    if (viewY > this.bounds[3] - 22000 / scale) {
                                        cameraTypeY = 2;
                                    }
                                }

                                // Merges the new constraint with the previous camera type in
                                // cameraState[3]. 1 means x is constrained, 2 means y is
                                // constrained, and 3 means both; an x and a y constraint from
                                // either source combine to 3.
                                if (cameraType != 3) {
                                    if (cameraType == 1 && cameraTypeY == 2) {
                                        cameraType = 3;
                                    } else if (previousType == 1 && cameraTypeY == 2) {
                                        cameraType = 3;
                                    } else if (previousType == 2 && cameraType == 1) {
                                        cameraType = 3;
                                    } else if (cameraType == 1) {
                                        cameraType = 1;
                                    } else if (cameraTypeY == 2) {
                                        cameraType = 2;
                                    }
                                }


                                if (this.hasExtraFlag(2)) {
                                    cameraType = 3;
                                    // This reduces to player.posX - 88, which centres the 176-wide
                                    // view on the player, clamped so the view stays inside bounds.
                                    centerX = this.bounds[0] + (player.posX - this.bounds[0] - 88);
                                    if (centerX < this.bounds[0]) {
                                        centerX = this.bounds[0];
                                    } else if (centerX > this.bounds[2] - Game.SCREEN_WIDTH) {
                                        centerX = this.bounds[2] - Game.SCREEN_WIDTH;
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
                                        this.moveToState(2);
                                    }
                                }


                                // Extra flag 32 stops the camera from moving left and pulls a
                                // player who is left of the view back to the earlier position.
                                if (this.hasExtraFlag(32) && centerX < viewX) {
                                    centerX = viewX;
                                    if (player.posX < viewX) {
                                        player.setPosX((player.fixedX - player.deltaX) >> 8);
                                    }
                                }

                                setCameraTarget(centerX, centerY, cameraState[2], cameraType);
                            } else if (this.state != 0) {
                                this.moveToState(0);
                            }
                            break;
                        case 1:
                            if (pointInRect(player.posX, player.posY, this.bounds)) {
                                if (this.state == 0) {
                                    this.moveToState(1);
                                }

                                // Follow mode writes cameraState directly as the player position
                                // plus the offset, clamped to bounds. It does not go through
                                // setCameraTarget.
                                cameraState[0] = player.posX + this.params[12];
                                cameraState[1] = player.posY + this.params[13];
                                int x = cameraState[0];
                                int y = cameraState[1];
                                if ((this.params[11] & 1) != 0) {
                                    x = Math.max(cameraState[0], this.bounds[0]);
                                }

                                // This path clamps with the unscaled 176 and 220, unlike the
                                // scaled sizes used in modes 0 and 2.
                                if ((this.params[11] & 4) != 0) {
                                    x = Math.min(x, this.bounds[2] - Game.SCREEN_WIDTH);
                                }

                                if ((this.params[11] & 2) != 0) {
                                    y = Math.max(cameraState[1], this.bounds[1]);
                                }

                                if ((this.params[11] & 8) != 0) {
                                    y = Math.min(y, this.bounds[3] - Game.SCREEN_HEIGHT);
                                }

                                if (this.state == 1) {
                                    if (this.frame <= 15) {
                                        x = viewX + (x - viewX) * this.frame / 15;
                                        y = viewY + (y - viewY) * this.frame / 15;
                                    } else {
                                        this.moveToState(2);
                                    }
                                }

                                cameraState[0] = x;
                                cameraState[1] = y;
                            } else if (this.state != 0) {
                                this.moveToState(0);
                            }
                    }
                }
            }
            case 6 -> {
                this.bounds[0] = this.params[6];
                this.bounds[1] = this.params[7];
                this.bounds[2] = this.params[8];
                this.bounds[3] = this.params[9];
            }
            case 7 -> {
                Unit target;
                // Mode bit 8 plays animation params[3] + 2 on both linked units.
                if ((addedFlag & 8) != 0) {
                    if ((target = findById(this.params[12])) != null) {
                        target.playAnimWith(target.params[3] + 2, -1);
                    }

                    if ((target = findById(this.params[13])) != null) {
                        target.playAnimWith(target.params[3] + 2, -1);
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

    /**
     * Param 0 updates, 1 draws, -4 registers, 6 is accepted with no action; any other value
     * returns -1, and 1 means handled.
     */
    private int handleProjectileEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(kind, 10);
                enableColumn(kind, 9);
                addKindBase(kind, 1, 1);
                break;

            case -2:
            case -1:
                drawOrder = 1001;
                spawnY2 = posY;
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
                                // A player whose mode is 262144 is not hit here; after a hit the
                                // break leaves the state switch, so the owner's target is not also
                                // tested that frame.
                                if (isHit(player.posX + offset, player.posY) && player.mode != 262144) {
                                    player.handleAction(2010, 50, 0, 0, this);
                                    break;
                                }
                            }
                            if (links[0].links[4] != null && isHit(links[0].links[4].posX, links[0].links[4].posY)) {
                                links[0].links[4].handleAction(2010, 50, 0, 0, this);
                                hit = true;
                            }
                            if (!hit && isInPlayArea(posX, posY)) {
                                keepAlive();
                            }
                            break;
                        }

                    case 1:
                        setFacingLeft(facing < 0);
                        if (frame <= 15) {
                            if (frame <= 1) {
                                // This runs on every update while frame is 0 or 1.
                                viewX += 90;
                            }
                            if (frame < 15) {
                                // The draw scale climbs 4 per frame: frame 1 gives 44, frame 14
                                // gives 96, frame 15 gives 100.
                                setDrawScale(100 - 4 * (15 - frame));
                            } else {
                                setDrawScale(100);
                            }
                        }
                        // keep the unit inside its horizontal band of the view
                        if (posX < (facing < 0 ? viewX + 117 : viewX + 22)) {
                            setPosX(facing < 0 ? viewX + 117 : viewX + 22);
                        } else if (posX > (facing < 0 ? viewX + 154 : viewX + 58)) {
                            setPosX(facing < 0 ? viewX + 154 : viewX + 58);
                        }
                        if (Game.tileAt(posX, posY + 50) != 0) {
                            // Subtraction binds tighter than the shift, so this is (fixedY -
                            // deltaY) >> 8, dropping eight fraction bits; 0x1400 - 0x400 is
                            // 0x1000, and 0x1000 >> 8 gives 16.
                            setPosY(fixedY - deltaY >> 8);
                        }
                        broadcastToNearby(2001, 1000000);
                        if (Game.getPressedKey() != 0) {
                            switch (Game.getPressedKey()) {
                                case 1:
                                case 8:
                                    // Keys 1 and 8 lower the target by moveStep + viewY, keys 2
                                    // and 14 raise it by the same amount.
                                    spawnY2 -= Game.moveStep + viewY;
                                    break;

                                case 2:
                                case 14:
                                    spawnY2 += Game.moveStep + viewY;
                                    break;

                                default:
                                    break;
                            }
                        }
                        // Within 10 of the target the target is dropped; -1 means none, which the
                        // check below tests.
                        if (Math.abs(posY - spawnY2) <= 10) {
                            spawnY2 = -1;
                        }
                        if (spawnY2 >= 0) {
                            int[] velocity = computeTarget(playerParams[8] << 8, posX, spawnY2);
                            velX = 0;
                            velY = velocity[1];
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
                                player.handleAction(2010, links[0].hasExtraFlag(8) ? 0 : bossConfig[14], 0, 0, this);
                                break;
                            }
                            // The list is filled from index 0 and the first null ends the scan;
                            // only the first breakable in range is hit.
                            for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
                                if (breakables[idx].isInIdleState() && isInRange(breakables[idx])) {
                                    breakables[idx].handleAction(2012, links[0].hasExtraFlag(8) ? 0 : bossConfig[14], 0, 0, this);
                                    hit = true;
                                    break;
                                }
                            }
                            if (!hit && isInPlayArea(posX, posY)) {
                                keepAlive();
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
                                keepAlive();
                                if (animation.isDone()) {
                                    drawOrder = player.drawOrder + 15;
                                    animation.play(2, 1);
                                }
                                break;
                            }
                            if (animation.sequenceIndex == 2) {
                                loadFrameBox(0);
                                // Equal bounds[0] and bounds[2] mean no hit box this frame, so no
                                // bounds are set and nothing is broadcast.
                                if (bounds[0] != bounds[2]) {
                                    if (player.mode == 262144 && !player.hasExtraFlag(16384)) {
                                        // Only bounds[1] and bounds[2] change, each by 15.
                                        bounds[1] = bounds[1] - 15;
                                        bounds[2] = bounds[2] + 15;
                                    }
                                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                                    broadcastEvent(2012, 100);
                                }
                                if (!animation.isDone()) {
                                    keepAlive();
                                }
                                // Item 1 plays a sound and shakes; items 2 and 4 each spawn one
                                // shot, the second from 15 to 22 above instead of 7 to 15.
                                if (animation.itemIndex == 1) {
                                    Game.playSound(14);
                                    setShake(10, 5, false);
                                } else if (animation.itemIndex == 2) {
                                    Unit shot = spawnWithLayer(2, posX + Game.randomRange(-7, 7), posY - Game.randomRange(7, 15), player.drawOrder + 15, Game.sprites[16]);
                                    shot.colorIndex = 0;
                                    shot.links[0] = this;
                                } else if (animation.itemIndex == 4) {
                                    Unit shot = spawnWithLayer(2, posX + Game.randomRange(-7, 7), posY - Game.randomRange(15, 22), player.drawOrder + 15, Game.sprites[16]);
                                    shot.colorIndex = 0;
                                    shot.links[0] = this;
                                }
                            }
                            break;
                        }
                        keepAlive();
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
                                keepAlive();
                                setPosY(stats[0]);
                                resetMotion();
                                break;
                            }
                            if (isInPlayArea(posX, posY)) {
                                keepAlive();
                            }
                            break;
                        }
                        if (isAlive() && isHit(player.posX, player.posY)) {
                            player.handleAction(2010, bossConfig[15], 0, 0, this);
                            break;
                        }
                        for (int idx = 0; idx < breakables.length && breakables[idx] != null; idx++) {
                            if (breakables[idx].isInIdleState() && isInRange(breakables[idx])) {
                                breakables[idx].handleAction(2012, bossConfig[15], 0, 0, this);
                                break;
                            }
                        }
                        if (!animation.isDone()) {
                            keepAlive();
                        }
                        break;

                    case 8:
                        if (isAlive()) {
                            int offset = 0;
                            if (player.animation.sequenceIndex == 83) {
                                offset = player.hasFlag(1) ? -60 : 60;
                            }
                            if (isHit(player.posX + offset, player.posY)) {
                                player.handleAction(2010, 200, 0, 0, this);
                                break;
                            }
                        }
                        keepAlive();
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

    private int handleEffectEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(kind, 9);
                enableColumn(kind, 10);
                addKindBase(kind, 0, 2);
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
                if (animation.sequence == Game.sprites[17] && animation.sequenceIndex == 0) {
                    int x = player.posX;
                    int y = player.posY;
                    if (player.mode == 262144) {
                        if (player.animation.sequenceIndex == 40) {
                            x = player.posX + (hasFlag(1) ? -7 : 5);
                            y = player.posY + 52;
                        } else {
                            // cos(quarterTurn - directionAngle) is the sine of directionAngle, so
                            // the point lies 41 units from the player along the aim, scaled back
                            // by trigScale.
                            x = player.posX - 41 * Game.cos(directionAngle) / Game.trigScale;
                            y = player.posY - 41 * Game.cos(Game.quarterTurn - directionAngle) / Game.trigScale;
                        }
                    }
                    this.posX = x;
                    this.posY = y;
                }
                if (animation.sequence == Game.sprites[10]) {
                    loadFrameBox(0);
                    if (bounds[0] != bounds[2]) {
                        setRotatedBounds(bounds);
                        if (animation.sequenceIndex == 10) {
                            // Difficulty adds tenths of the base with integer division: base 50 at
                            // damageBonus 3 gives 50 + 15 = 65, while base 5 at damageBonus 1 adds
                            // nothing.
                            broadcastToNearby(2027, playerHealthAndDamage[12] + playerHealthAndDamage[12] * damageBonus / 10);
                        } else {
                            broadcastToNearby(2027, playerHealthAndDamage[11] + playerHealthAndDamage[11] * damageBonus / 10);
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
                                // offsetTable holds x, y pairs, so slot n reads indices 2n and 2n
                                // + 1; slot 2 uses 4 and 5.
                                spawnWithLayer(10, player.posX + offsetTable[slot << 1], player.posY + offsetTable[(slot << 1) + 1], player.drawOrder, Game.sprites[10]).links[0] = null;
                                player.stats[7]++;
                                // A row whose x is 0 counts as free, and rows are stored relative
                                // to viewX and viewY; only the first free row is filled, and with
                                // all ten in use nothing is recorded.
                                for (int idx = 0; idx < markers.length; idx++) {
                                    if (markers[idx][0] == 0) {
                                        markers[idx][0] = player.posX + offsetTable[slot << 1] - viewX;
                                        markers[idx][1] = player.posY + offsetTable[(slot << 1) + 1] - viewY;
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
                    loadFrameBox(1);
                    if (bounds[0] != bounds[2]) {
                        markers[0][0] = this.posX + bounds[0] + 24;
                        markers[0][1] = this.posY;
                    }
                }
                if (animation.sequence == Game.sprites[20] && animation.sequenceIndex == 4) {
                    if (frame <= 20) {
                        keepAlive();
                    }
                    // The owner gets 2015 exactly once, on frame 10, while the unit is kept alive
                    // through frame 20.
                    if (frame == 10) {
                        links[0].handleAction(2015, this.posX, this.posY, 0, this);
                    }
                    break;
                }
                if (animation.sequence == Game.sprites[20] && animation.sequenceIndex == 6) {
                    if (isHit(player.posX, player.posY)) {
                        links[1].clearFlags(8);
                        break;
                    }
                    keepAlive();
                    if (animation.isDone()) {
                        playAnim(6);
                    }
                    break;
                }
                // While paused the unit is not kept alive even if its animation is still running.
                if (!animation.isDone() && !Game.isPaused()) {
                    keepAlive();
                }
                break;

            case 1:
                {
                    if (animation.sequence == Game.sprites[20] && animation.sequenceIndex == 4) {
                        render();
                        break;
                    }
                    // The Sequence comes from Game.sprites and other units draw with it too, so
                    // its colour index is put back after drawing with this unit's colorIndex.
                    Sequence sequence = animation.sequence;
                    int previousColor = sequence.getCurrentColorIndex();
                    sequence.setColorIndex(colorIndex);
                    render();
                    sequence.setColorIndex(previousColor);
                    break;
                }

            default:
                return -1;
        }
        return 1;
    }

    private int handleCheckpointEvent(int event) {
        switch (event) {
            case -2:
            case -1:
                break;

            case 0:
                if (pointInRect(player.posX, player.posY, bounds)) {
                    // params[6] equal to 5 marks a lasting checkpoint that claims
                    // player.links[guardSlot] and saves only when autoFire is set; any other value
                    // saves once and finishes.
                    if (params[6] == 5) {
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
                // A checkpointSprites entry of -1 means nothing is drawn.
                if (checkpointSprites[params[7]] != -1) {
                    render();
                }
                break;

            case 6:
                // params[8] to params[11] are x, y, width and height, turned into left, top,
                // right, bottom; x 10, y 20, width 30, height 40 gives 10, 20, 40, 60.
                bounds[0] = params[8];
                bounds[1] = params[9];
                bounds[2] = params[8] + params[10];
                bounds[3] = params[9] + params[11];
                break;

            default:
                return -1;
        }
        return 1;
    }

    // Shows the save marker and writes the player's and all live units' state into the save buffers.
    private void saveGameState() {
        Game.playSound(24);
        Unit marker = createActor(-4, 0, 0);
        marker.mode = 1;
        marker.state = 15;
        marker.drawOrder = 1000;
        // Each value is cut to 16 bits, so a coordinate of 40000 would be stored as -25536.
        Game.writeShort(saveHeader, 0, (short) id);
        Game.writeShort(saveHeader, 2, (short) player.posX);
        Game.writeShort(saveHeader, 4, (short) player.posY);
        Game.writeShort(saveHeader, 6, (short) player.drawOrder);
        Game.writeShort(saveHeader, 10, (short) (player.hasFlag(1) ? 1 : 0));
        Unit obj = pool[1];
        // prepareSave runs before any write into Game.saveBuffer.
        Game.prepareSave();
        // Fixed offsets: an int at 0 to 3, bytes at 4 and 7, then ints from 11 through 30; bytes
        // 5, 6 and 8 to 10 are not written here, and a stage or area above 127 is stored as a
        // negative byte.
        Game.writeInt(Game.saveBuffer, 0, Game.totalScore);
        Game.writeByte(Game.saveBuffer, 4, (byte) Game.currentStage);
        Game.writeByte(Game.saveBuffer, 7, (byte) Game.currentArea);
        Game.writeInt(Game.saveBuffer, 11, Game.killCount);
        Game.writeInt(Game.saveBuffer, 15, Game.shotCount);
        Game.writeInt(Game.saveBuffer, 19, Game.hitCount);
        Game.writeInt(Game.saveBuffer, 23, Game.coinCount);
        Game.writeInt(Game.saveBuffer, 27, Game.playTime);
        // The walk starts at pool[1] and follows nextActive; only units with positive id and
        // without flag 1024 are saved.
        for (; obj != null; obj = obj.nextActive) {
            if (obj.id > 0 && !obj.hasFlag(1024)) {
                Game.saveUnit(obj);
            }
        }
    }

    private int handleTimedEffectEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(kind, 10);
                addKindBase(kind, 4, 1);
                break;

            case 0:
                switch (mode) {
                    case 1:
                        if (this.frame <= 15) {
                            setPos(viewX + 88, viewY + 110);
                            break;
                        }
                        return 1;

                    case 2:
                        Game.cutsceneActive = true;
                        if (this.frame <= 30) {
                            if (this.frame < 7) {
                                // Frame 0 gives 700, frame 6 gives 100.
                                setDrawScale((7 - this.frame) * 100);
                            } else {
                                setDrawScale(100);
                            }
                            keepAlive();
                        } else if (links[0] != null && hasExtraFlag(1)) {
                            links[0].addFlags(8);
                            saveGameState();
                        }
                        // Without extra flag 1, exit is requested once frame passes 30.
                        if (!hasExtraFlag(1) && this.frame > 30) {
                            Game.exitRequested = true;
                        }
                        return 1;

                    case 3:
                        Game.cutsceneActive = false;
                        if (this.frame > 30) {
                            Game.changeState(Game.MODE_RESTART);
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
                            // gives 10 + 20 + 5, so it is kept alive while frame is below 35 and
                            // released from then on.
                            if (this.frame < first + second + third) {
                                break;
                            }
                            return 1;
                        }

                    // State 0 holds the unit at the view until spawnRange, 1 crosses right then back
                    // left, 2 plays the hit feedback, and -1 does nothing more.
                    case 8:
                        step();
                        if (state == 0) {
                            keepAlive();
                            setPosX(viewX + 10);
                            setPosY(viewY + 110);
                            if (this.frame == 1) {
                                player.addExtraFlags(2048);
                                player.handleAction(1018, 1, 0, 0, this);
                                // Units are packed from index 0, so the first null ends the scan.
                                for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                                    if (enemies[idx].canBeHit() && enemies[idx] != this && isInPlayArea(enemies[idx].posX, enemies[idx].posY)) {
                                        enemies[idx].handleAction(2028, balanceTable[0][4], 0, 0, this);
                                    }
                                }
                            }
                            if (this.frame > spawnRange) {
                                state = 1;
                                this.frame = 0;
                                // 15360 is 60 << 8.
                                velX = 15360;
                                returnPass = false;
                            }
                            return 1;
                        }
                        if (state == 1) {
                            keepAlive();
                            // The shift applies to the whole sum, so the turn point is (viewX +
                            // 176) << 1; with viewX 100 that is 552, not viewX plus 352.
                            if (posX > viewX + 176 << 1) {
                                velX = -15360;
                                setPosY(viewY + Game.SCREEN_HEIGHT + halfWidth);
                                returnPass = true;
                                return 1;
                            }
                            if (posX < viewX) {
                                for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                                    if (enemies[idx].canBeHit() && enemies[idx] != this && isInPlayArea(enemies[idx].posX, enemies[idx].posY)) {
                                        pendingHitSounds++;
                                        enemies[idx].handleAction(2008, 0, 0, 0, this);
                                    }
                                }
                                // At least one sound is queued even when no unit was hit.
                                pendingHitSounds = pendingHitSounds == 0 ? 1 : pendingHitSounds;
                                state = 2;
                                this.frame = 0;
                            }
                            return 1;
                        }
                        if (state == 2) {
                            if (!Game.isPaused()) {
                                keepAlive();
                            }
                            // One sound on every odd frame until the count is used up.
                            if (pendingHitSounds != 0 && (this.frame & 1) == 1) {
                                Game.playSound(20);
                                pendingHitSounds--;
                            }
                            if (this.frame % 6 == 1) {
                                player.addExtraFlags(65536);
                            }
                            // State 2 lasts four times the frame count that sequences[3] reports
                            // for argument 3.
                            if (this.frame > 4 * Game.sprites[3].getAnimFrameCount(3)) {
                                state = -1;
                                player.clearExtraFlags(2048);
                                player.handleAction(1018, 0, 0, 0, this);
                                for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
                                    if (enemies[idx].getHealth() != 0 && isInPlayArea(enemies[idx].posX, enemies[idx].posY)) {
                                        enemies[idx].handleAction(2029, balanceTable[0][4], 0, 0, this);
                                    }
                                }
                                return 1;
                            }
                        }
                        return 1;

                    case 9:
                        if (hasExtraFlag(32) && stateMillis >= 2000) {
                            return 1;
                        }
                        break;

                    default:
                        return 1;
                }
                // Inner cases that break reach this keepAlive call, while cases that return 1
                // skip it, so choosing break or return decides whether the unit is kept alive
                // this frame.
                keepAlive();
                return 1;

            case 1:
                switch (mode) {
                    case 1:
                        // The message blinks, drawn on four frames out of every five.
                        if (this.frame % 5 < 4) {
                            Game.sprites[13].drawFrame(Game.screenGraphics, 8, 88, 55, 0);
                            Game.font.drawText(Game.screenGraphics, Game.getText(201), 88, 55, 3);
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
                            Game.sprites[12].drawCell(Game.screenGraphics, 0, this.frame % Game.sprites[12].getAnimFrameCount(0), posX - viewX, posY - viewY, 0);
                            return 1;
                        }
                        if (state == 1) {
                            int flip = 0;
                            // The return pass is drawn flipped.
                            if (returnPass) {
                                flip = 1;
                            }
                            Game.sprites[12].drawCell(Game.screenGraphics, 0, this.frame % Game.sprites[12].getAnimFrameCount(0), posX - viewX, posY - viewY, flip);
                            return 1;
                        }
                        if (state == 2) {
                            return 1;
                        }
                        return 1;

                    case 9:
                        // Extra flag 128 selects animation 0, otherwise 1.
                        Game.sprites[25].drawCell(Game.screenGraphics, hasExtraFlag(128) ? 0 : 1, this.frame % Game.sprites[25].getAnimFrameCount(hasExtraFlag(128) ? 0 : 1), posX - viewX, posY - viewY, 0);
                        return 1;

                    default:
                        return 1;
                }

            default:
                break;
        }
        return -1;
    }

    private boolean isBoss() {
        if (kind == 15) {
            return true;
        }
        return false;
    }

    private boolean isBossDefeated() {
        if (state == 10) {
            return true;
        }
        return false;
    }

	/**
	 * Returns 1 if the event id is handled, -1 otherwise.
	 */
	private int handleBossEvent( int event )
	{
	switch( event )
	{
	    case -4:
		enableColumn( kind, 2 );
		enableColumn( kind, 9 );
		enableColumn( kind, 7 );
		enableColumn( kind, 10 );

		setKindValue( kind, 62 );
		addKindBase( kind, 6, 2 );
		break;

	    case -2:
	    case -1:
		addExtraFlags( 67108864 );
		addExtraFlags( 536870912 );

		setMaxHealth( bossConfig[ 4 ] );
		if ( hasExtraFlag( 8 ) )
		{
		    moveTo( 0, 1 );
		}
		else
		{
		    moveTo( 0, 0 );
		}

		// stats[3] is always passed to setDrawScale after it changes, so the two stay equal.
		stats[ 3 ] = 175;
		setDrawScale( stats[ 3 ] );

		// -1 means no linked unit.
		if ( params[ 7 ] != -1 )
		{
		    links[ 0 ] = findById( params[ 7 ] );
		}

		if ( params[ 8 ] != -1 )
		{
		    links[ 1 ] = findById( params[ 8 ] );
		}
		break;

	    case 0:
	    {
		step();

		incrementCooldown( 1 );
		switch ( state )
		{
		    case 0:
				if ( getCooldown() > bossConfig[ 7 ] )
				{
			    	moveToState( 1 );
				}
				break;

		    case 1:
		    {
				loadFrameBox( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] && shakeCount <= 0 )
				{
					setShake( 2, 5, false );
				}

				// The speed is shifted left 8, i.e. times 256, e.g. 3 becomes 768.
				final int[] velocity = computeTarget( bossConfig[ 10 ] << 8, player.posX, player.posY );
				velX = velocity[ 0 ];
				velY = velocity[ 1 ];

				faceToward( player );

				final int playerDistance = distance( posX - player.posX, posY - player.posY );

				// Keep approaching while the cooldown runs and the player is not close
				if ( getCooldown() <= bossConfig[ 9 ] && playerDistance >= bossConfig[ 22 ] )
				{
				    	break;
				}
				resetMotion();
				if ( playerDistance < bossConfig[ 6 ] )
				{
					moveToState( 4 );
					break;
				}
				moveToState( 2 );
				break;
		    }

		    case 2:
		    {
				// This targets its own posX, so only the vertical gap to the player closes. Within
				// 20 it switches to mode 5.
				final int[] velocity = computeTarget( bossConfig[ 10 ] << 8, posX, player.posY );
				velX = velocity[ 0 ];
				velY = velocity[ 1 ];

				faceToward( player );

				if ( Math.abs( posY - player.posY ) < 20 )
				{
				    resetMotion();
				    moveToState( 5 );
				}

				break;
		    }

		    case 3:
				loadFrameBox( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
				    setRotatedBounds( bounds );
				    broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bossConfig[ 11 ] );
				}
				else
				{
				    setBounds( 0, 0, 0, 0 );
				}
				if ( frame >= 1 && frame <= 5 && !hasExtraFlag( 8 ) )
				{
					stats[ 3 ] += 25;
					setDrawScale( stats[ 3 ] );
				}
				break;

		    case 4:
				if ( frame == bossConfig[ 16 ] )
				{
				    setShake( bossConfig[ 17 ], 15, false );
				    Game.playSound( 9 );
				}

				if ( hasExtraFlag( 1 ) )
				{
				    loadFrameBox( 0 );
				    if ( bounds[ 0 ] != bounds[ 2 ] )
				    {
						setRotatedBounds( bounds );

						broadcastEvent( 2012, bossConfig[ 12 ] );

						spawnWithLayer( 2, posX, posY, 70, Game.sprites[ 15 ] );
						addExtraFlags( 16777216 );
						resetCooldown( 0 );
				    }

				    // After each spawn, event 2012 keeps being broadcast while the cooldown is
				    // under 5, then the flag is dropped.
				    if ( hasExtraFlag( 16777216 ) )
				    {
						if ( getCooldown() < 5 )
						{
						    loadFrameBox( 0 );
						    if ( bounds[ 0 ] != bounds[ 2 ] )
						    {
								setRotatedBounds( bounds );
						    }

						    broadcastEvent( 2012, bossConfig[ 12 ] );
						    break;
						}
						clearExtraFlags( 16777216 );
				    }
				    break;
				}

				loadFrameBox( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					setRotatedBounds( bounds );
					broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bossConfig[ 12 ] );
				}
				if ( frame >= 12 && frame <= 14 )
				{
					spawnWithLayer( 2, posX + Game.randomRange( bounds[ 0 ], bounds[ 2 ] ), posY + Game.randomRange( bounds[ 1 ], bounds[ 3 ] ), 70, Game.sprites[ 15 ] );
				}
				break;

		    case 5:
				if ( frame == bossConfig[ 18 ] )
				{
				    setShake( bossConfig[ 19 ], 15, false );
				    Game.playSound( 9 );
				}

				if ( hasExtraFlag( 1 ) )
				{
				    loadFrameBox( 0 );
				    if ( bounds[ 0 ] != bounds[ 2 ] )
				    {
						// Screen x is world x * scale / 100, so 17600 / scale is the world width
						// of the 176-pixel view. At scale 100 it is 176; at scale 50 it is 352.
						final Unit spawned = allocActor( -8, viewX + Game.randomRange( 0, 17600 / scale ), viewY, 18, 0, Game.sprites[ 6 ] );
						spawned.playAnim( 18 );
						spawned.moveToState( 5 );
						spawned.velY = 10240;
						spawned.setBounds( 0, projectileBoxTop, projectileBoxRight, projectileBoxBottom );
						spawned.stats[ 0 ] = Game.randomRange( 2440, 2600 );
						spawned.keepAlive();

						// The first one is aimed at the player
						if ( !hasExtraFlag( Integer.MIN_VALUE ) )
						{
							addExtraFlags( Integer.MIN_VALUE );

						    spawned.setPosX( player.posX );
						    spawned.stats[ 0 ] = player.posY;
						}
				    }
				    break;
				}

				loadFrameBox( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					setRotatedBounds( bounds );
					broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bossConfig[ 13 ] );
				}

				loadFrameBox( 1 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					// Three projectiles at posY - 1, posY and posY + 1, moving left or right by
					// flag 1.
					for ( int dy = -1; dy < 2; dy++ )
					{
						final Unit projectile = allocActor( -8, posX + bounds[ 0 ], posY + dy, 1, 0, Game.sprites[ 15 ] );
						projectile.moveToState( 2 );
						projectile.setFacingLeft( hasFlag( 1 ) );
						projectile.velX = hasFlag( 1 ) ? -7680 : 7680;
						projectile.setBounds( 0, projectileBoxTop, projectileBoxRight, projectileBoxBottom );
						projectile.keepAlive();
						projectile.links[ 0 ] = this;
					}
				}
				break;

		    case 6:
				if ( getCooldown() > bossConfig[ 8 ] )
				{
				    moveToState( 7 );
				}
				break;

		    case 9:
				// Last frame of the animation reached
				if ( animation.itemIndex == animation.getItemCount() - 1 )
				{
				    // Flag 1073741824 makes state 11 go to mode 3 instead of picking 3 or 4 at
				    // random.
				    if ( getCooldown() <= bossConfig[ 8 ] )
				    {
						moveToState( 6 );
				    }
				    else
				    {
						addExtraFlags( 1073741824 );
						moveToState( 11 );
				    }
				}

				loadFrameBox( 0 );
				break;

		    case 11:
				if ( frame > bossConfig[ 20 ] )
				{
				    if ( hasExtraFlag( 1073741824 ) )
				    {
					    moveToState( 3 );
					    clearExtraFlags( 1073741824 );
				    }
				    else
				    {
					    moveToState( Game.randomRange( 0, 2 ) == 0 ? 4 : 3 );
				    }
				}
				faceToward( player );
				break;

		    case 14:
				if ( frame < 30 )
				{
				    // This spawns on frames 2, 6, ..., 26, seven times in all, before frame 30
				    // returns to mode 0.
				    if ( frame % 4 == 2 )
				    {
						spawnWithLayer( 2, posX, posY, 70, Game.sprites[ 15 ] );
						addExtraFlags( 16777216 );
						resetCooldown( 0 );
				    }

				    if ( hasExtraFlag( 16777216 ) )
				    {
						if ( getCooldown() < 5 )
						{
						    loadFrameBox( 0 );
						    if ( bounds[ 0 ] != bounds[ 2 ] )
						    {
								setRotatedBounds( bounds );
						    }

						    broadcastEvent( 2012, bossConfig[ 12 ] );
						    break;
						}
						clearExtraFlags( 16777216 );
				    }
				    break;
				}
				moveToState( 0 );
				break;

		    default:
				break;
		}

		// This runs after the state switch, so it overrides any mode chosen above for this tick.
		if ( ( state == 0 || state == 1 || state == 2 || state == 7 ) && getPreviousState() == 100
				&& ( player.state == 2 || player.state == 3 || player.state == 5 || player.state == 6 || player.state == 7 )
				&& player.isHit( posX, posY ) )
		{
		    moveToState( 11 );
		}

		// stats[1] counts up only once set to zero or more, as mode 13 does.
		if ( stats[ 1 ] >= 0 )
		{
		    stats[ 1 ]++;
		}

		applyPendingMove();
		break;
	    }

	    case 1:
	    {
		// Raised after event 1021 in steps of 25 per draw until 175. From 100 that takes three
		// draws (125, 150, 175), and the fourth clears the flag.
		if ( hasExtraFlag( 268435456 ) )
		{
		    if ( stats[ 3 ] < 175 )
		    {
				stats[ 3 ] += 25;
				setDrawScale( stats[ 3 ] );
		    }
		    else
		    {
				clearExtraFlags( 268435456 );
		    }
		}

		// Shadow
		Game.screenGraphics.setColor( 0 );
		// The same world-to-screen mapping applies here. The offsets roughly centre the 37x11
		// ellipse, e.g. posX - viewX = 200 at scale 50 gives 100 - 18 = 82.
		int x = ( posX - viewX ) * scale / 100 - 18;
		int y = ( posY - viewY ) * scale / 100 - 5;
		Game.fillArc( Game.screenGraphics, x, y, 37, 11, 0, 360 );

		if ( stats[ 5 ] > 0 )
		{
		    stats[ 5 ]--;
		}

		render();

		// Health bar
		if ( state != 10 && !Game.isBusy() )
		{
			x = ( posX - viewX ) * scale / 100 - 40;
			y = ( posY - viewY ) * scale / 100 - 95;
			final int cellWidth = Game.sprites[ 4 ].getFrameWidth( 8 );
			// The bar width is proportional to health over its maximum. For example, health 30,
			// maximum 120 and cell width 64 give 16, plus 5 below.
			int fillWidth = getHealth() * cellWidth / getMaxHealth();
			Game.sprites[ 4 ].drawCell( Game.screenGraphics, 10, 0, x, y, 0 );

			if ( stats[ 3 ] > 100 )
			{
			    Game.sprites[ 4 ].setColorIndex( 1 );
			}

			fillWidth += 5;
			Game.setClip( Game.screenGraphics, x, y, fillWidth, 10 );

			Game.sprites[ 4 ].drawCell( Game.screenGraphics, 11, 0, x, y, 0 );

			Game.setClip( Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT );
			Game.sprites[ 4 ].setColorIndex( 0 );
		}
		break;
	    }

	    case 2:
		switch ( state )
		{
		    case 5:
				clearExtraFlags( Integer.MIN_VALUE );
				break;
		    case 14:
				clearExtraFlags( 16777216 );
				break;
		    default:
				break;
		}
		break;

	    case 3:
		switch ( state )
		{
		    case 0:
				playAnim( 0 );
				if ( hasExtraFlag( 8 ) )
				{
				    resetCooldown( 0 );
				    break;
				}
				if ( getPreviousState() == 3 )
				{
				    stats[ 3 ] = 175;
				    setDrawScale( stats[ 3 ] );
				    stats[ 4 ] = bossConfig[ 21 ];
				    break;
				}
				if ( getPreviousState() == 8 )
				{
				    stats[ 3 ] -= 25;
				    setDrawScale( stats[ 3 ] );

				    if ( stats[ 3 ] == 100 )
				    {
					animation.colorIndex = 0;
				    }

				    stats[ 4 ] = bossConfig[ 21 ];
				    stats[ 5 ] = 10;
				    break;
				}
				resetCooldown( 0 );
				break;

		    case 1:
				playAnim( 3 );
				if ( getPreviousState() != 3 )
				{
				    resetCooldown( 0 );
				}
				break;

		    case 2:
				playAnim( 3 );
				break;

		    case 3:
				Game.playSound( 9 );
				playAnimWith( 9, 0 );
				break;

		    case 4:
		    {
				Game.playSound( 9 );

				if ( hasExtraFlag( 67108864 ) )
				{
				    clearExtraFlags( 67108864 );
				}
				else if ( getPreviousState() == 100 )
				{
				    // When getPreviousState() is 100, flag 33554432 flips on each entry and so
				    // selects 13 every other time. Flag 67108864, set at start, skips the first
				    // flip.
				    if ( hasExtraFlag( 33554432 ) )
				    {
						clearExtraFlags( 33554432 );
				    }
				    else
				    {
						addExtraFlags( 33554432 );
				    }
				}

				final int pendingState = hasExtraFlag( 33554432 ) && getPreviousState() == 100 ? 13 : hasExtraFlag( 1 ) ? 14 : 0;

				playAnimWith( Game.randomRange( 0, 5 ) % 2 == 0 ? 7 : 6, pendingState );
				stats[ 0 ] = 0;
				break;
		    }

		    case 5:
		    {
				Game.playSound( 9 );

				if ( hasExtraFlag( 67108864 ) )
				{
				    clearExtraFlags( 67108864 );
				}
				else if ( getPreviousState() == 100 )
				{
				    if ( hasExtraFlag( 33554432 ) )
				    {
						clearExtraFlags( 33554432 );
				    }
				    else
				    {
						addExtraFlags( 33554432 );
				    }
				}

				final int pendingState = hasExtraFlag( 33554432 ) && getPreviousState() == 100 ? 13 : 0;

				playAnimWith( 6, pendingState );
				stats[ 0 ] = 0;
				break;
		    }

		    case 6:
				playAnim( 4 );
				if ( !hasExtraFlag( 8388608 ) )
				{
				    addExtraFlags( 8388608 );
				    if ( !hasExtraFlag( 16 ) && links[ 0 ] != null && links[ 0 ].kind != kind )
				    {
						links[ 0 ].clearFlags( 8 );
				    }
				}
				break;

		    case 7:
				playAnimWith( 10, 11 );
				addExtraFlags( 1073741824 );
				break;

		    case 8:
				Game.playSound( 10 );
				playAnimWith( 2, 0 );
				resetMotion();
				break;

		    case 9:
				Game.playSound( 10 );
				playAnim( 5 );
				break;

		    case 10:
				Game.playSound( 10 );
				playAnimWith( 1, 12 );

				if ( isBossDefeated() )
				{
				    Game.resetWorld();
				    Game.clearWorld();
				}
				break;

		    case 11:
		    {
				Game.playSound( 9 );
				playAnim( 8 );
				faceToward( player );

				final Unit weapon = spawnWithLayer( 0, posX, posY, 209, Game.sprites[ 15 ] );
				weapon.links[ 0 ] = this;
				weapon.setFacingLeft( hasFlag( 1 ) );

				resetMotion();
				stats[ 0 ]++;
				break;
		    }

		    case 12:
				if ( hasExtraFlag( 2 ) )
				{
				    final Unit shockwave = createActor( -4, 0, 0 );
				    shockwave.mode = 9;
				    shockwave.setPos( posX, posY );
				    shockwave.drawOrder = 70;

				    if ( hasExtraFlag( 4 ) )
				    {
						shockwave.addExtraFlags( 32 );
				    }

				    if ( hasExtraFlag( 32 ) )
				    {
						shockwave.addExtraFlags( 128 );
				    }
				}

				if ( hasExtraFlag( 16 ) )
				{
				    final Unit weapon = spawnWithLayer( 6, posX, posY, 70, Game.sprites[ 20 ] );
				    weapon.links[ 1 ] = links[ 0 ];
				    weapon.setBounds( -75, -190, 75, 25 );
				    weapon.setDrawScale( 50 );
				}
				else
				{
				    if ( links[ 0 ] != null && links[ 0 ].kind == kind )
				    {
						links[ 0 ].clearFlags( 8 );
				    }

				    if ( links[ 1 ] != null && links[ 1 ].kind == kind )
				    {
						links[ 1 ].clearFlags( 8 );
				    }
				}
				spawnCoins( params[ 6 ], posX, posY, true );
				markFinished();
				break;

		    case 13:
				playAnimWith( 11, 6 );
				stats[ 1 ] = 0;
				resetCooldown( 0 );
				break;

		    case 14:
				playAnim( 0 );
				break;

		    default:
				break;
		}
		break;

	    case 6:
		break;

	    case 1021:
		addExtraFlags( 268435456 );
		animation.colorIndex = 0;
		stats[ 4 ] = bossConfig[ 21 ];
		break;

	    case 2001:
	    case 2002:
	    case 2003:
	    case 2004:
	    case 2005:
	    case 2006:
	    case 2008:
	    case 2009:
	    case 2022:
	    case 2023:
	    case 2024:
	    case 2025:
	    case 2027:
		// Hits only count in certain states. When getPreviousState() is 100 they apply only in
		// states 13, 6 and 9; otherwise they apply in every state except 8, 4 and 5.
		if ( getPreviousState() == 100 ? state == 13 || state == 6 || state == 9 : state != 8 && state != 4 && state != 5 )
		{
		    if ( event == 2006 )
		    {
				if ( state != 9 && state != 8 )
				{
					if ( Game.debugFlags[ 0 ] )
						changeHealth( -getMaxHealth() );
					Game.showHitEffect( event );

					clearExtraFlags( 134217728 );
					if ( getPreviousState() == 100 )
					{
						// When getPreviousState() is 100, health drops by a quarter of actionParam
						// and stats[4] is untouched. Otherwise stats[4] drops by the full amount
						// and health by half. With actionParam 40 that is 10, versus 40 and 20.
						changeHealth( -( actionParam >> 2 ) );
						moveToState( 9 );
						spawnWithLayer( 3, posX, posY, 209, Game.sprites[ 15 ] ).setFacingLeft( hasFlag( 1 ) );
					}
					else
					{
						stats[ 4 ] -= actionParam;
						changeHealth( -( actionParam >> 1 ) );
						if ( stats[ 4 ] <= 0 )
						{
							moveToState( 8 );
						}
					}
				}
		    }
		    else if ( event == 2003 )
		    {
				// A 2003 hit applies only once while flag 134217728 is set. Every other hit clears
				// that flag, so the next 2003 counts again.
				if ( !hasExtraFlag( 134217728 ) )
				{
					if ( Game.debugFlags[ 0 ] )
						changeHealth( -getMaxHealth() );
					Game.showHitEffect( event );
					addExtraFlags( 134217728 );

					if ( getPreviousState() == 100 )
					{
						changeHealth( -( actionParam >> 2 ) );
						if ( state != 9 )
						{
							moveToState( 9 );
						}
						spawnWithLayer( 3, posX, posY, 209, Game.sprites[ 15 ] ).setFacingLeft( hasFlag( 1 ) );
					}
					else
					{
						stats[ 4 ] -= actionParam;
						changeHealth( -( actionParam >> 1 ) );
						if ( stats[ 4 ] <= 0 )
						{
							moveToState( 8 );
						}
					}
				}
		    }
		    else
		    {
				if ( Game.debugFlags[ 0 ] )
					changeHealth( -getMaxHealth() );
				Game.showHitEffect( event );
				clearExtraFlags( 134217728 );

				if ( getPreviousState() == 100 )
				{
					changeHealth( -( actionParam >> 2 ) );
					if ( state != 9 )
					{
						moveToState( 9 );
					}
					spawnWithLayer( 3, posX, posY, 209, Game.sprites[ 15 ] ).setFacingLeft( hasFlag( 1 ) );
				}
				else
				{
					stats[ 4 ] -= actionParam;
					changeHealth( -( actionParam >> 1 ) );
					if ( stats[ 4 ] <= 0 )
					{
						moveToState( 8 );
					}
				}
		    }

			// Destroyed
			if ( getHealth() <= 0 )
			{
				moveToState( 10 );
			}
		}
		break;

	    case 2029:
		// This applies eight times actionParam with no state check, e.g. 5 becomes 40.
		changeHealth( -( actionParam << 3 ) );
		break;

	    default:
		return -1;
	}
	return 1;
	}

	/**
	 * Returns 1 if the event is handled, -1 otherwise.
	 */
	private int handleTeleporterEvent( int event )
	{
	switch( event )
	{
	case -1:
	case -2:
		clearExtraFlags( Integer.MIN_VALUE );
		moveToState( 0 );
		return 1;

	case 0:
		{
		    final Unit destination = findById( params[ 8 ] );
		    switch( state )
		    {
			case 0:
			    if ( destination != null && pointInRect( player.posX, player.posY, bounds ) && !hasExtraFlag( Integer.MIN_VALUE ) && player.mode == 131072 )
			    {
					addExtraFlags( Integer.MIN_VALUE );
					player.moveTo( 131072, 20 );
					player.stats[ 12 ] = 255;
					break;
				}
				if ( hasExtraFlag( Integer.MIN_VALUE ) )
				{
					// The fade runs 255, 205, 155, 105, 55, 5, then below zero, clamped to 0,
					// which triggers the transfer.
					player.stats[ 12 ] -= 50;
					if ( player.stats[ 12 ] < 0 )
					{
					    player.stats[ 12 ] = 0;
					    moveToState( 1 );

					    player.resetMotion();
					    player.playAnim( 96 );

					    final Unit die = createActor( -4, 0, 0 );
					    die.mode = 4;
					    die.state = 459781;

					    snapCameraToView();

					    clearExtraFlags( Integer.MIN_VALUE );
					}
				}
				break;

			case 1:
			{
				if ( frame == 1 )
				{
				    Game.playSound( 24 );
				}

				final int destX = destination.posX;
				final int destY = destination.posY;

				// For the first six frames only the camera follows; the player is moved on frame
				// 7.
				if ( frame < 7 )
				{
				    snapCameraToView();
				    break;
				}

				// Move the player to the linked unit
				player.setPosX( destX );
				player.setPosY( destY );
				player.setFacingLeft( destination.hasFlag( 1 ) );

				cameraState[ 3 ] = 0;
				followPlayer( 3 );
				cameraActor.dropExpiredFocus();

				moveToState( 0 );

				destination.moveToState( 2 );

				player.resetMotion();

				moveToState( 0 );
				break;
			}

			case 2:
				// The fade back in goes up 50 per tick, capped at 255, before control returns.
				if ( player.stats[ 12 ] < 255 )
				{
				    player.stats[ 12 ] += 50;
				    if ( player.stats[ 12 ] > 255 )
				    {
						player.stats[ 12 ] = 255;
				    }
				    break;
				}

				player.resetMotion();
				player.moveTo( 131072, 0 );

				moveToState( 0 );
				break;

			default:
				break;
		    }
		    return 1;
		}

	case 6:
		// Area the units should stay in
		bounds[ 0 ] = 0;
		bounds[ 1 ] = 0;
		bounds[ 2 ] = params[ 6 ];
		bounds[ 3 ] = params[ 7 ];
		return 1;

	default:
		return -1;
	}
	}

    private int handleSpawnerEvent(final int event) {
        // In mode 16 the spawner skips every action except drawing while the area at params[1],
        // params[2] is out of view, and reports the action as unhandled.
        if (Game.gameMode == Game.MODE_PLAY && event != 1
                && !overlapsView(this.params[1], this.params[2], 0, 0, 0)) {
            return -1;
        }
        switch (event) {
            case -4:
                this.enableColumn(this.kind, 6);
                this.enableColumn(this.kind, 2);
                this.addKindBase(this.kind, 2, 1);
                break;
            case -2:
            case -1:
                this.setMaxHealth(this.params[13]);
                this.setHealth(this.params[13]);
                // stats[0] counts Game.frameTime toward the respawn time params[7]. Starting at
                // params[7] - 500 makes the first respawn come 500 units in, while flag 2 waits
                // the full time.
                this.stats[0] = this.hasExtraFlag(2) ? 0 : this.params[7] - 500;
                this.stats[1] = 0;
                this.moveToState(0);
                break;
            case 0:
                if (!this.hasExtraFlag(1)) {
                    switch (this.state) {
                        case 0:
                        case 1: {
                            // The respawn clock is held while the player carries extra flag 2048.
                            if (!player.hasExtraFlag(2048)) {
                                this.stats[0] += Game.frameTime;
                            }
                            // After the hit reaction ends, the spawner drops to state 2 when
                            // health is used up and otherwise returns to state 0.
                            if (this.state == 1 && this.animation.isDone()) {
                                if (this.getHealth() <= 0) {
                                    this.moveToState(2);
                                } else {
                                    this.moveToState(0);
                                }
                            }
                            // With flag 2 the clock only runs while a linked unit is down. When
                            // none of the five ids resolves, count and alive are both 0, so the
                            // clock stays at 0.
                            if (this.hasExtraFlag(2) && this.getHealth() > 0) {
                                int count = 0;
                                int alive = 0;
                                for (int i = 0; i < 5; ++i) {
                                    Unit other;
                                    if ((other = findById(this.params[i + 8])) != null) {
                                        ++count;
                                    }
                                    if (other != null
                                            && !other.hasFlag(134217728)
                                            && !other.hasFlag(8)) {
                                        ++alive;
                                    }
                                }
                                if (alive == count) {
                                    this.stats[0] = 0;
                                }
                            }
                            // At most one downed linked unit is revived per expiry, and only while
                            // this spawner has health left. The clock restarts only when one is
                            // revived.
                            if (this.stats[0] >= this.params[7]) {
                                for (int i = 0; i < 5; ++i) {
                                    Unit other;
                                    if ((other = findById(this.params[i + 8])) != null
                                            && (other.hasFlag(134217728) || other.hasFlag(8))
                                            && this.getHealth() > 0) {
                                        this.stats[0] = 0;
                                        other.clearFlags(8);
                                        other.clearFlags(134217728);
                                        // params[14] and params[15] must both be non-negative to
                                        // use the fixed spawn point. Otherwise the unit appears 48
                                        // to the right of and 1 below this one.
                                        if (this.params[14] >= 0 && this.params[15] >= 0) {
                                            other.setPos(this.params[14], this.params[15]);
                                        } else {
                                            other.setPos(this.posX + 48, this.posY + 1);
                                        }
                                        Game.playSound(24);
                                        other.moveTo(65536, 0);
                                        final int[] table = other.statsTableForKind();
                                        other.setMaxHealth(table[0]);
                                        other.setHealth(table[0]);
                                        // This back-reference lets the revived unit reach its
                                        // spawner.
                                        other.links[2] = this;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            this.moveToState(3);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (!Game.paused) {
                    if (this.state != 3) {
                        // The effect frame counter only advances while unpaused and not in state
                        // 3.
                        ++stats[1];
                        if (this.params[14] >= 0 && this.params[15] >= 0) {
                            Game.sprites[20].drawCell(Game.screenGraphics, 4,
                                Game.gameMode == Game.MODE_PLAY
                                    ? this.stats[1] % Game.sprites[20].getAnimFrameCount(4)
                                    : 0,
                                this.params[14] - viewX, this.params[15] - viewY, 0);
                        } else {
                            drawEffect(20, 4, this.posX + 48, this.posY - 26,
                                this.stats[1]);
                        }
                    }
                    this.render();
                    if (this.isIntact()) {
                        int x = this.posX - viewX + offsetX;
                        int y = this.posY - viewY + offsetY;
                        Game.sprites[4].setColorIndex(1);
                        Game.sprites[4].drawCell(Game.screenGraphics, 14,
                            this.frame % Game.sprites[4].getAnimFrameCount(14), x, y, 0);
                        int w = Game.sprites[4].getFrameWidth(7) + 4;
                        // This needs max health above zero. Example: a bar frame 20 wide gives w =
                        // 24, and max 240 with health 120 gives fillWidth = 12.
                        int fillWidth = this.getHealth() * w / this.getMaxHealth();
                        int healthPerPixel = this.getMaxHealth() / w;
                        // Any health above zero but below four times healthPerPixel (max / w) draws
                        // at least 3 pixels, so a nearly drained bar stays visible. With max 240
                        // and w 24, health 20 gives fillWidth = 2, which is raised to 3.
                        if (this.getHealth() < (healthPerPixel << 2) && this.getHealth() > 0) {
                            fillWidth = 3;
                        }
                        // clip the health bar to the remaining health
                        Game.setClip(Game.screenGraphics, x, y, fillWidth, 10);
                        Game.sprites[4].drawFrame(Game.screenGraphics, 8, x, y, 0);
                        Game.sprites[4].setColorIndex(0);
                        // This restores the full 176 x 220 screen clip for later drawing.
                        Game.setClip(Game.screenGraphics, 0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
                    }
                }
                break;
            case 3:
                switch (this.state) {
                    case 0: {
                        this.playAnim(0);
                        break;
                    }
                    case 1: {
                        // The hit sound is muted while the player is in state 15.
                        if (player.state != 15) {
                            Game.playSound(8);
                        }
                        if (this.getHealth() <= 0) {
                            // On depletion, every live linked unit is sent 2033 with 9999 before
                            // the spawner plays its break animation.
                            for (int i = 0; i < 5; ++i) {
                                Unit other;
                                if ((other = findById(this.params[i + 8])) != null
                                        && !other.hasFlag(134217728)
                                        && !other.hasFlag(8)
                                        && other.getHealth() > 0) {
                                    other.handleAction(2033, 9999, 0, 0, this);
                                }
                            }
                            Game.playSound(9);
                            this.playAnimWith(2, 2);
                            break;
                        }
                        Game.randomRange(-3, 3);
                        Game.randomRange(-41, -30);
                        this.playAnimWith(1, 0);
                        break;
                    }
                    case 2:
                    case 3: {
                        this.playAnim(3);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1046:
                if (this.hasExtraFlag(1)) {
                    this.clearExtraFlags(1);
                    break;
                }
                break;
            case 1047:
                // actionParam 0 sends 2030 with 11111 to itself, which goes through the damage
                // branch below. actionParam 1 sets flag 8 on every live linked unit.
                if (actionParam == 0) {
                    this.handleAction(2030, 11111, 0, 0, this);
                    break;
                }
                if (actionParam == 1) {
                    for (int i = 0; i < 5; ++i) {
                        Unit other;
                        if ((other = findById(this.params[i + 8])) != null
                                && !other.hasFlag(134217728)
                                && !other.hasFlag(8)
                                && other.getHealth() > 0) {
                            other.addFlags(8);
                        }
                    }
                    break;
                }
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2027:
            case 2030:
                // Damage only lands in state 0, so hits during the reaction are ignored. With
                // Game.debugFlags[0] the full max health is removed first.
                if (this.state == 0) {
                    if (Game.debugFlags[0]) {
                        this.changeHealth(-this.getMaxHealth());
                    }
                    this.changeHealth(-actionParam);
                    this.moveToState(1);
                    break;
                }
                break;
            case 2015:
                // This revives links[0] 18 below the message position, using move mode argument 1
                // where the timed respawn uses 0.
                if (this.links[0] != null) {
                    Unit other;
                    (other = this.links[0]).clearFlags(8);
                    other.clearFlags(134217728);
                    other.setPos(actionParam, actionParam2 + 18);
                    other.moveTo(65536, 1);
                    int[] table = other.statsTableForKind();
                    other.setMaxHealth(table[0]);
                    other.setHealth(table[0]);
                    other.links[2] = this;
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private static void drawEffect(int spriteId, int anim, int cx, int cy, int frameCount) {
        // scale is a percentage applied to the camera-relative position. With scale 50, a point
        // 100 right of viewX lands at x 50.
        int x = (cx - viewX) * scale / 100;
        int y = (cy - viewY) * scale / 100;

        Game.sprites[20].drawCell(Game.screenGraphics, 4, Game.gameMode == Game.MODE_PLAY ? frameCount % Game.sprites[20].getAnimFrameCount(4) : 0, x, y, 0);
    }

    /**
     * isIntact and isDestroyed are exact opposites: states 2 and 3 count as destroyed.
     */
    private boolean isIntact() {
        if (this.state != 3 && this.state != 2) {
            return true;
        }
        return false;
    }

    private boolean isDestroyed() {
        if (this.state != 3 && this.state != 2) {
            return false;
        }
        return true;
    }

    private int handlePropEvent(final int event) {
        switch (event) {
            case -4:
                this.enableColumn(this.kind, 10);
                this.setKindValue(this.kind, 16);
                this.enableColumn(this.kind, 11);
                break;
            case -2:
            case -1:
                // Extra flag 1 forces draw order 11 and flag 2 forces 21; otherwise params[9] is
                // used.
                if (this.hasExtraFlag(1)) {
                    this.drawOrder = 11;
                } else if (this.hasExtraFlag(2)) {
                    this.drawOrder = 21;
                } else {
                    this.drawOrder = this.params[9];
                }
                this.setDrawScale(this.params[8]);
                // A positive params[7] restarts the current animation at setup.
                if (this.params[7] > 0) {
                    this.playAnimWith(this.animation.sequenceIndex, -1);
                }
                if (this.hasExtraFlag(4) || this.hasExtraFlag(8)) {
                    this.loadFrameBox(0);
                    this.setRect(this.bounds);
                }
                // Colour index 1 is set for sprite 5 only in rooms 6 and 7, and for sprite 26 only
                // in room 0.
                if (this.animation.sequence == Game.sprites[5]) {
                    if (Game.currentRoom != 6 && Game.currentRoom != 7) {
                        break;
                    }
                    this.animation.sequence.setColorIndex(1);
                    break;
                } else {
                    if (this.animation.sequence == Game.sprites[26] && Game.currentRoom == 0) {
                        this.animation.sequence.setColorIndex(1);
                        break;
                    }
                    break;
                }
            case 0:
                if (this.hasExtraFlag(4)) {
                    if (player.state == 302 && isInPlayArea(posX, posY)) {
                        // velX and velY carry 8 fraction bits, so >> 8 gives the pixel step; 1280
                        // moves 5 pixels. When falling, the test point moves down by height2 to the
                        // player's lower edge.
                        int testY = player.posY;
                        if (player.velY > 0) {
                            testY += height2;
                        }
                        if (containsAbsPoint(player.posX + (player.velX >> 8), testY + (player.velY >> 8))) {
                            // Each axis is tested alone, so only the blocked component of the
                            // velocity is zeroed.
                            if (containsAbsPoint(player.posX + (player.velX >> 8), player.posY)) {
                                player.velX = 0;
                            }
                            if (containsAbsPoint(player.posX, testY + (player.velY >> 8))) {
                                player.velY = 0;
                            }
                            player.playAnim(40);
                        } else if (player.velY <= 0
                                && containsAbsPoint(player.posX + (player.velX >> 8),
                                testY + height2 + (player.velY >> 8))) {
                            // When rising, the lower edge at posY + height2 is tested. If neither
                            // single-axis step hits, all motion is reset.
                            if (containsAbsPoint(player.posX + (player.velX >> 8), player.posY)) {
                                player.velX = 0;
                            } else if (containsAbsPoint(player.posX, testY + (player.velY >> 8))) {
                                player.velY = 0;
                            } else {
                                player.resetMotion();
                            }
                            player.playAnim(40);
                        } else {
                            player.playAnim(40);
                        }
                    }
                }
                if (this.hasExtraFlag(8)) {
                    this.resolveCollision(player);
                    // Unlike the other loops, this one scans every slot and skips nulls. It also
                    // skips units with mode 262144 and units in states 0 and 6.
                    for (int i = 0; i < enemies.length; ++i) {
                        if (enemies[i] != null && enemies[i].mode != 262144 && enemies[i].state != 6
                                && enemies[i].state != 0) {
                            this.resolveCollision(enemies[i]);
                        }
                    }
                }
                if (this.hasExtraFlag(16)) {
                    this.step();
                    // A stopped unit restarts at params[11] pixels per step, shifted into 8.8
                    // fixed point; a value of 3 gives 768.
                    if (this.velX == 0 && isInPlayArea(this.posX, this.posY)) {
                        this.velX = this.params[11] << 8;
                    }
                }
                // While no animation runs, stateMillis measures the gap, and once it passes
                // params[7], params[3] starts. When that animation finishes, stateMillis resets and
                // the gap begins again.
                if (this.animation.sequenceIndex == -1) {
                    if (this.stateMillis > this.params[7]) {
                        final int i = this.params[3];
                        this.pendingMove = -86065491;
                        playAnim(-1);
                        playAnimWith(i, -1);
                        break;
                    }
                    break;
                } else {
                    if (this.animation.isDone()) {
                        this.stateMillis = 0;
                        this.playAnim(-1);
                        break;
                    }
                    break;
                }
            case 1:
                final boolean scaled = hasColumn(10);
                if (this.animation != null) {
                    int x = this.posX - viewX;
                    int y = this.posY - viewY;
                    // Extra flag 1 draws at world coordinates with no camera offset; flag 2 uses
                    // the offset table instead.
                    if (this.hasExtraFlag(1)) {
                        x = this.posX;
                        y = this.posY;
                    } else if (this.hasExtraFlag(2)) {
                        x = this.posX - SoundPlayer.layerState[0][13];
                        y = this.posY - SoundPlayer.getLayerY(0);
                    } else {
                        // params[10] is a parallax factor in tenths, measured from the screen
                        // centre at 88 (half of 176); 0 and 10 leave x unchanged. Example: factor
                        // 5 with a unit 40 right of centre gives 40 - 20 + 88 = 108. Only x is
                        // shifted.
                        if (this.params[10] != 0 && this.params[10] != 10) {
                            final int ox = viewX + 88;
                            final int dx = this.posX - ox;
                            x = dx - dx * this.params[10] / 10 + 88;
                        }
                        // When column 10 is enabled, the sprite scale combines the global scale
                        // with the draw scale as a percentage; scale 100 and draw scale 50 give 50.
                        // Effect 13 is only turned on when the result differs from 100.
                        if (scaled || scale != 100) {
                            int zoom = scaled ? this.getDrawScale() : 100;
                            int sc = scale;
                            if (zoom > 0 && zoom != 100) {
                                sc = sc * zoom / 100;
                            }
                            if (sc != 100) {
                                Game.enableEffect(13, true);
                                Game.effectSettings[13][1] = sc;
                            }
                            x = x * scale / 100;
                            y = y * scale / 100;
                        }
                    }
                    this.animation.offsetX = x;
                    this.animation.offsetY = y;
                    this.animation.draw();
                }
                // This uses the same condition under which effect 13 could have been turned on, so
                // the zoom does not carry over to later draws.
                if (scaled || scale != 100) {
                    Game.disableEffect(13, true);
                }

                this.advanceAnimationInPlay();
                break;
            case 3:
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handlePlatformEvent(final int event) {
        switch (event) {
            case -4:
                break;
            case -2:
            case -1:
                this.drawOrder = this.params[6];
                this.moveToState(0);
                this.resetMotion();
                break;
            case 0: {
                this.computeHitBox();
                this.step();
                switch (this.state) {
                    case 0: {
                        // The player stands on this platform (its point is off the walkable map
                        // and inside these bounds; see the player's terrain correction).
                        if (player.links[platformSlot] == this) {
                            this.moveToState(1);
                        }
                        return 1;
                    }
                    case 1: {
                        // Once stateMillis passes 1000, the unit starts moving right at 5 pixels
                        // per step.
                        if (this.stateMillis > 1000) {
                            this.moveToState(2);
                            this.velX = 1280;
                        }
                        return 1;
                    }
                    case 2: {
                        // State 2 flips velX every tick, so the unit shakes in place. Once
                        // stateMillis passes 1000 it drops at 35 pixels per step (8960 >> 8).
                        this.velX = -this.velX;
                        if (this.stateMillis > 1000) {
                            this.moveToState(3);
                            this.velX = 0;
                            this.velY = 8960;
                        }
                        return 1;
                    }
                    case 3: {
                        // The unit finishes once bounds[1] passes viewY + 220, the bottom of the
                        // view.
                        if (this.bounds[1] > viewY + Game.SCREEN_HEIGHT) {
                            this.markFinished();
                        }
                        return 1;
                    }
                    default:
                        return 1;
                }
            }
            case 1:
                this.render();
                break;
            case 6:
                this.loadFrameBox(0);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleHazardEvent(final int event) {
        switch (event) {
            case -4: {
                this.enableColumn(this.kind, 10);
                this.enableColumn(this.kind, 9);
                this.enableColumn(this.kind, 4);
                this.enableColumn(this.kind, 7);
                this.setKindValue(this.kind, 62);
                break;
            }
            case -2:
            case -1: {
                // Extra flag 1073741824 marks a start left of params[6]. With it, state 5 runs
                // right, and without it, left, in both cases until past params[6].
                if (this.params[1] < this.params[6]) {
                    this.addExtraFlags(1073741824);
                }
                this.moveTo(0, 5);
                break;
            }
            case 0: {
                // While the player has extra flag 2048, the tick is skipped entirely unless
                // isInPlayArea passes. In that case the unit is marked finished but still runs this
                // tick.
                if (player.hasExtraFlag(2048)) {
                    if (!isInPlayArea(this.posX, this.posY)) {
                        break;
                    }
                    this.markFinished();
                }
                this.step();
                this.incrementCooldown(1);
                switch (this.state) {
                    case 0: {
                        // Every fifth frame picks a random horizontal speed within 10 pixels
                        // either way and faces by its sign; other frames stand still.
                        if (this.frame % 5 == 0) {
                            final int rnd = Game.randomRange(-2560, 2560);
                            this.setFacingLeft(rnd < 0);
                            this.velX = rnd;
                        } else {
                            this.velX = 0;
                        }
                        // Vertical speed is 3 to 5 pixels per step, except on a low random roll
                        // when it stops.
                        this.velY = ((Game.randomRange(0, 10) < 2) ? 0 : Game.randomRange(768, 1280));
                        if (this.posY > this.params[8]) {
                            this.moveToState(1);
                        }
                        // The draw scale follows screen y in tenths and is never below 1.
                        this.setDrawScale(Math.max((this.posY - viewY) / 10, 1));
                        break;
                    }
                    case 1: {
                        this.moveToState(2);
                        break;
                    }
                    case 2: {
                        // State 2 rises until above params[9], raising the draw scale by 2
                        // each tick.
                        if (this.posY < this.params[9]) {
                            this.moveToState(3);
                        }
                        this.setDrawScale(this.getDrawScale() + 2);
                        break;
                    }
                    case 3: {
                        // State 3 falls until 150 below the view bottom, raising the draw scale
                        // by 7 each tick. While its box is non-empty, it sends 2018 with 30 to
                        // anything under it.
                        if (this.posY > viewY + Game.SCREEN_HEIGHT + 150) {
                            this.moveToState(4);
                        }
                        this.setDrawScale(this.getDrawScale() + 7);
                        this.loadFrameBox(0);
                        if (this.bounds[0] != this.bounds[2]) {
                            this.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                            this.notifyNearby(2018, 30);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // After five frames off screen, the unit returns to its start and begins
                        // again.
                        if (this.frame > 5) {
                            this.setPos(this.params[1], this.params[2]);
                            this.moveToState(0);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.frame == 1) {
                            this.setShake(6, 10, false);
                        }
                        this.loadFrameBox(0);
                        if (this.bounds[0] != this.bounds[2]) {
                            this.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                            this.notifyNearby(2018, 30);
                        }
                        // This fires while the unit is within one 176-wide screen beyond the side
                        // it approaches from. The helper is placed 45 in from the near screen
                        // edge, and 40 (flag 1) or 50 above the unit.
                        if ((this.hasExtraFlag(1073741824) && this.posX > viewX - Game.SCREEN_WIDTH && this.posX < viewX) || (!this.hasExtraFlag(1073741824) && this.posX > viewX + Game.SCREEN_WIDTH && this.posX < viewX + 352)) {
                            final Unit other;
                            // Target slot 0 is reused when present and not flagged 134217728;
                            // otherwise a kind 18 child is spawned.
                            if ((other = getUnitInSlot(0)) != null && !other.hasFlag(134217728)) {
                                other.setPos((this.posX < viewX) ? (viewX + 45) : (viewX + Game.SCREEN_WIDTH - 45), this.posY - (this.hasExtraFlag(1) ? 40 : 50));
                                other.setFacingLeft(this.posX > viewX);
                                other.keepAlive();
                            } else {
                                final Unit spawned;
                                (spawned = this.spawnChild((this.posX < viewX) ? (viewX + 45) : (viewX + Game.SCREEN_WIDTH - 45), this.posY - (this.hasExtraFlag(1) ? 40 : 50), 18, 0, 0)).setFacingLeft(this.posX > viewX);
                                spawned.drawOrder = 1000;
                            }
                        }
                        // The unit stops in state 6 once it is past params[6] in its travel
                        // direction.
                        if ((this.hasExtraFlag(1073741824) && this.posX > this.params[6]) || (!this.hasExtraFlag(1073741824) && this.posX < this.params[6])) {
                            this.moveToState(6);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // The top extra flag bit is the one set by message 1044.
                        if (this.hasExtraFlag(Integer.MIN_VALUE)) {
                            this.addFlags(8);
                        }
                        // The unit waits in state 6 until the cooldown exceeds params[7], then
                        // runs again.
                        if (this.getCooldown() > this.params[7]) {
                            this.moveToState(5);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.applyPendingMove();
                break;
            }
            case 1: {
                this.render();
                break;
            }
            case 2:
            case 6:
                break;
            case 3: {
                switch (this.state) {
                    case 0: {
                        this.playAnim(18);
                        this.drawOrder = 33;
                        break;
                    }
                    case 1: {
                        this.resetMotion();
                        this.addFlags(16);
                        break;
                    }
                    case 2: {
                        this.playAnim(0);
                        this.velY = -7680;
                        this.clearFlags(16);
                        break;
                    }
                    case 3: {
                        this.playAnim(18);
                        this.velX = 1280;
                        this.velY = 7680;
                        this.drawOrder = 70;
                        break;
                    }
                    case 4: {
                        this.resetMotion();
                        break;
                    }
                    case 5: {
                        this.playAnim(18);
                        this.velX = (this.hasExtraFlag(1073741824) ? 7680 : -7680);
                        this.clearFlags(16);
                        this.resetCooldown(0);
                        break;
                    }
                    case 6: {
                        this.setPosX(this.params[1]);
                        this.resetMotion();
                        this.addFlags(16);
                        break;
                    }
                    case 7: {
                        this.resetMotion();
                        this.playAnimWith(33, 6);
                        this.setFacingLeft(this.posX < player.posX);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1044: {
                this.addExtraFlags(Integer.MIN_VALUE);
                break;
            }
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            // 2018 is also what this handler sends through notifyNearby in states 3 and 5.
            case 2018:
            case 2022:
            case 2023:
            case 2024:
            case 2025: {
                this.moveToState(7);
                this.rollHealthDrop(this.posX, this.posY);
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

    private void notifyNearby(final int eventId, int value) {
        // During animation 83 the player test point shifts 60 to the side chosen by flag 1. During
        // animation 40 with mode 262144 it shifts down by height2.
        if (isAlive()) {
            int dx = 0;
            int dy = 0;
            if (player.animation.sequenceIndex == 83) {
                dx = (player.hasFlag(1) ? -60 : 60);
            }
            if (player.mode == 262144 && player.animation.sequenceIndex == 40) {
                dy = height2;
            }
            if (this.isHit(player.posX + dx, player.posY + dy)) {
                // Kind 23 raises value to 100 once it hits the player, and the raised value is
                // also sent to enemies and breakables below.
                if (this.kind == 23) {
                    value = 100;
                }
                player.handleAction(eventId, value, 0, 0, this);
            }
        }
        for (int i = 0; i < enemies.length && enemies[i] != null; ++i) {
            if (enemies[i].canBeHit() && enemies[i] != this && this.isHit(enemies[i].posX, enemies[i].posY)) {
                enemies[i].handleAction(eventId, value, 0, 0, this);
            }
        }
        for (int i = 0; i < breakables.length && breakables[i] != null; ++i) {
            // Breakables only receive codes up to 2006.
            if (breakables[i].isInIdleState() && eventId <= 2006 && this.isInRange(breakables[i])) {
                breakables[i].handleAction(eventId, value, 0, 0, this);
            }
        }
    }

    private int handleSensorEvent(final int event) {
        // In mode 16 the trigger is inactive, drawing included, while its box is out of view. The
        // box is offset by params[6], params[7] and sized params[8], params[9].
        if (Game.gameMode == Game.MODE_PLAY
                && !overlapsView(this.params[1] + this.params[6], this.params[2] + this.params[7],
                this.params[8], this.params[9], 0)) {
            return -1;
        }
        switch (event) {
            case -4: {
                this.setKindValue(this.kind, 16);
                break;
            }
            case -2:
            case -1:
            case 2:
            case 3: {
                break;
            }
            case 0: {
                // scratchArea is a shared static scratch rectangle rebuilt every tick, offset by
                // params[10], params[11] and sized params[12], params[13]. Example: posX 100,
                // offset 8 and width 32 give x from 108 to 140.
                scratchArea[0] = this.posX + this.params[10];
                scratchArea[1] = this.posY + this.params[11];
                scratchArea[2] = this.posX + this.params[10] + this.params[12];
                scratchArea[3] = this.posY + this.params[11] + this.params[13];
                // Extra flag 1073741824 means some unit stands in the sensor. While it is set, the
                // trigger neither fires nor draws.
                this.clearExtraFlags(1073741824);
                for (int i = 0; i < enemies.length && enemies[i] != null; ++i) {
                    if (pointInRect(enemies[i].posX, enemies[i].posY, scratchArea)) {
                        this.addExtraFlags(1073741824);
                        break;
                    }
                }
                if (!this.hasExtraFlag(1073741824)) {
                    // The top extra flag bit latches the trigger while the player stays in bounds.
                    // It clears only once the player leaves with mode other than 262144.
                    if (this.hasExtraFlag(Integer.MIN_VALUE)) {
                        if (player.mode != 262144 && !pointInRect(player.posX, player.posY, this.bounds)) {
                            this.clearExtraFlags(Integer.MIN_VALUE);
                            break;
                        }
                        break;
                    } else {
                        // On entry the player gets 1050 with 1 or 0 taken from extra flag 1; then
                        // this unit sends itself 1013 and latches.
                        if (player.mode != 262144 && pointInRect(player.posX, player.posY, this.bounds)) {
                            if (this.hasExtraFlag(1)) {
                                player.handleAction(1050, 1, 0, 0, this);
                            } else {
                                player.handleAction(1050, 0, 0, 0, this);
                            }
                            this.handleAction(1013, 1, 0, 181, this);
                            this.addExtraFlags(Integer.MIN_VALUE);
                            break;
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
            case 1: {
                if ((!this.hasExtraFlag(1073741824)) && (!this.hasExtraFlag(Integer.MIN_VALUE)) && player.mode != 262144) {
                    this.render();
                    break;
                }
                break;
            }
            case 6: {
                // bounds comes from params[6..9], the same values used for the mode 16 view test.
                this.bounds[0] = this.params[6];
                this.bounds[1] = this.params[7];
                this.bounds[2] = this.params[8];
                this.bounds[3] = this.params[9];
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

    /**
     * Events: -4 touches only per-kind tables keyed by this.kind. -1 and -2 set up, resolving
     * links from ids in params, where -1 means none. 0 updates, 1 draws, and 3 follows an ended
     * animation.
     */
    private int handleCrateEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 9);
                enableColumn(this.kind, 11);
                enableColumn(this.kind, 7);
                addKindBase(this.kind, 0, 2);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                if (this.params[7] != -1) {
                    this.links[0] = findById(this.params[7]);
                }
                if (this.params[8] != -1) {
                    this.links[1] = findById(this.params[8]);
                    break;
                }
                break;
            case 0: // update
                step();
                // With a positive params[9], links[1] receives 1030 on every update while the
                // cooldown exceeds it. A negative params[9] uses the trigger in state 7 instead.
                if (this.params[9] > 0 && getCooldown() > this.params[9] && this.links[1] != null) {
                    this.links[1].handleAction(1030, 0, 0, 0, this);
                }
                switch (this.state) {
                    case 0:
                        if (this.frame > 30 && hasExtraFlag(2)) {
                            moveToState(1);
                            if (this.links[0] != null) {
                                this.links[0].handleAction(1030, 0, 0, 0, this);
                                break;
                            }
                        }
                        break;
                    case 1:
                        incrementCooldown(1);
                        if (this.frame > 15) {
                            moveToState(2);
                            break;
                        }
                        break;
                    case 2:
                        incrementCooldown(1);
                        loadFrameBox(0);
                        setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                        if (isAlive()) {
                            int dx = 0;
                            int dy = 0;
                            // Sequence 83 moves the probe point 60 ahead of the player, −60 when
                            // flag 1 is set. mode 262144 with sequence 40 moves it down by
                            // height2. Both offsets apply only to player.
                            if (player.animation.sequenceIndex == 83) {
                                dx = player.hasFlag(1) ? -60 : 60;
                            }
                            if (player.mode == 262144 && player.animation.sequenceIndex == 40) {
                                dy = height2;
                            }
                            // The vertical distance is taken from params[6], the line this unit is
                            // clamped to on landing, not from its current posY. The 15-unit radius
                            // therefore sits around (posX, params[6]). A player with mode 262144
                            // is hit without the radius check.
                            if (isHit(player.posX + dx, player.posY + dy) && (distance(player.posX - this.posX, player.posY - this.params[6]) < 15 || player.mode == 262144)) {
                                player.handleAction(2018, 100, 0, 0, this);
                            }
                        }
                        int i3 = 0;
                        // The loop stops at the first null, so live entries in enemies must be
                        // packed from index 0. handleBlockEvent instead walks the whole array and
                        // skips nulls.
                        while (i3 < enemies.length && enemies[i3] != null) {
                            if (enemies[i3].canBeHit() && enemies[i3] != this && isHit(enemies[i3].posX, enemies[i3].posY) && distance(enemies[i3].posX - this.posX, enemies[i3].posY - this.params[6]) < 15) {
                                enemies[i3].handleAction(2018, 100, 0, 0, this);
                            }
                            i3++;
                        }
                        // Landing: once posY passes params[6], the unit is clamped back to it and
                        // its motion is reset. Extra flag 1 chooses moveToState(3) over
                        // moveToState(8).
                        if (this.posY > this.params[6]) {
                            if (hasExtraFlag(1)) {
                                moveToState(3);
                            } else {
                                moveToState(8);
                            }
                            resetMotion();
                            setPosY(this.params[6]);
                            break;
                        }
                        break;
                    case 3:
                        incrementCooldown(1);
                        break;
                    case 4:
                        incrementCooldown(1);
                        loadFrameBox(0);
                        setRect(this.bounds);
                        resolveCollision(player);
                        break;
                    case 6:
                        // Extra flag 1073741824 is armed by any hit event except 2018. It is
                        // cleared right after spawning, so each armed hit gives at most one child,
                        // and only on frame 1. The child's side and speed sign follow
                        // player's flag 1, not this unit's.
                        if (this.frame == 1 && hasExtraFlag(1073741824)) {
                            Unit child = allocActor(-8, this.posX + (player.hasFlag(1) ? -60 : 60), this.posY - 60, 16, 0, Game.sprites[5]);
                            child.moveToState(4);
                            child.setFacingLeft(player.hasFlag(1));
                            child.velX = player.hasFlag(1) ? -12800 : 12800;
                            child.setBounds(0, projectileBoxTop, projectileBoxRight, projectileBoxBottom);
                            child.keepAlive();
                            clearExtraFlags(1073741824);
                            break;
                        }
                        break;
                    case 7:
                        incrementCooldown(1);
                        if (this.frame > 30) {
                            if (hasExtraFlag(1)) {
                                moveToState(10);
                                break;
                            } else if (hasExtraFlag(4)) {
                                moveToState(10);
                            } else {
                                moveToState(9);
                            }
                            // Reached only on the flag-4 and no-flag paths; the extra-flag-1 path
                            // breaks before it.
                            if (this.params[9] < 0 && this.links[1] != null) {
                                this.links[1].handleAction(1030, 0, 0, 0, this);
                                break;
                            }
                        }
                        break;
                }
                applyPendingMove();
                break;
            case 1: // draw
                excludeFromDrawing();
                // The shadow is drawn on the landing line params[6] in states 0, 1, 2 and 9, 37
                // wide and shifted −18 to centre it. Both branches draw the same arc.
                if (this.state != 0 && this.state != 2 && this.state != 9) {
                    if (this.state == 1) {
                        Game.screenGraphics.setColor(0);
                        Game.fillArc(Game.screenGraphics, ((this.posX - viewX) * scale) / 100 - 18, ((this.params[6] - viewY) * scale) / 100, 37, 11, 0, 360);
                        break;
                    }
                } else {
                    Game.screenGraphics.setColor(0);
                    Game.fillArc(Game.screenGraphics, ((this.posX - viewX) * scale) / 100 - 18, ((this.params[6] - viewY) * scale) / 100, 37, 11, 0, 360);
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
                        spawnCoins(Game.randomRange(1, 20), this.posX, this.params[6], false);
                        break;
                    case 7:
                        playAnim(13);
                        break;
                    case 8:
                        Game.playSound(23);
                        playAnimWith(14, 7);
                        break;
                    case 9:
                        setPos(this.params[1], this.params[2]);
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
                    moveToState(1);
                    if (this.links[0] != null) {
                        this.links[0].handleAction(1030, 0, 0, 0, this);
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
                    moveToState(5);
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
     * Only state 0 is driven here. Its animation is params[3], or params[3] + 1 when the cursor
     * check passes and extra flag 1 is clear.
     */
    private int handleBlockEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 9);
                enableColumn(this.kind, 11);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        loadFrameBox(0);
                        setRect(this.bounds);
                        if (!hasExtraFlag(1)) {
                            resolveCollision(player);
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            // Units with mode 262144, or in state 0 or 6, are not resolved
                            // against. Extra flag 4096 turns these checks off for all units.
                            if (!hasExtraFlag(4096) && enemies[i] != null && enemies[i].mode != 262144 && enemies[i].state != 6 && enemies[i].state != 0) {
                                resolveCollision(enemies[i]);
                            }
                        }
                        if (hasExtraFlag(1)) {
                            notifyNearby(2012, 100);
                        }
                        if (pendingUnit != null && pendingUnit.hasExtraFlag(8) && !pendingUnit.hasExtraFlag(16) && isInPlayArea(this.posX, this.posY)) {
                            if (pendingUnit.stats[0] == -1) {
                                // With pendingUnit.stats[0] of −1, the player is stopped when left
                                // of this unit's box; with 1, when right of it. In both cases this
                                // applies only within the box's vertical span.
                                if (player.posX < getAbsLeft() && player.posY > getAbsTop() && player.posY < getAbsBottom()) {
                                    player.clearAnimDelta();
                                }
                            } else if (pendingUnit.stats[0] == 1 && player.posX > getAbsRight() && player.posY > getAbsTop() && player.posY < getAbsBottom()) {
                                player.clearAnimDelta();
                            }
                            if (!hasExtraFlag(1)) {
                                playAnim(this.params[3] + 1);
                                break;
                            }
                        } else {
                            playAnim(this.params[3]);
                            break;
                        }
                        break;
                }
                break;
            case 1: // draw
                excludeFromDrawing();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(this.params[3]);
                        if (hasExtraFlag(1)) {
                            loadFrameBox(2);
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
     * Three links come from the ids in params[6..8]. Event 2020 drains health by one; at zero it
     * calls moveToState(6) and clears flag 8 on links[2].
     */
    private int handlePuzzleEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 2);
                enableColumn(this.kind, 11);
                enableColumn(this.kind, 6);
                addKindBase(this.kind, 0, 3);
                break;
            case -2:
            case -1:
                if (hasExtraFlag(1)) {
                    moveTo(0, 5);
                } else {
                    moveTo(0, 0);
                }
                if (this.params[6] != -1) {
                    this.links[0] = findById(this.params[6]);
                }
                if (this.params[7] != -1) {
                    this.links[1] = findById(this.params[7]);
                }
                if (this.params[8] != -1) {
                    this.links[2] = findById(this.params[8]);
                }
                if (Game.currentRoom == 6) {
                    this.animation.sequence.setColorIndex(1);
                    break;
                }
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        resolveCollision(player);
                        // Within 60 of the player, this unit takes player.links[guardSlot] if
                        // the slot is empty, and shows the icon at that moment. With autoFire, the
                        // player is then walked to one below this unit's position.
                        if (distance(player.posX - this.posX, player.posY - this.posY) < 60) {
                            if (player.links[guardSlot] == null) {
                                Game.showIcon(5, this.posX - viewX + 20, this.posY - viewY - 280);
                                player.links[guardSlot] = this;
                            }
                        } else if (player.links[guardSlot] != null && player.links[guardSlot] == this) {
                            Game.hideIcon();
                        }
                        if (autoFire && player.links[guardSlot] == this) {
                            player.walkTo(this.posX, this.posY + 1);
                            player.addExtraFlags(2);
                            break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        resolveCollision(player);
                        break;
                    case 5:
                        resolveCollision(player);
                        break;
                    case 6:
                        resolveCollision(player);
                        if (this.frame > 10) {
                            moveToState(7);
                            break;
                        }
                        break;
                    case 7:
                        if (this.params[10] > 0) {
                            Game.timerValue = this.stateMillis / 1000;
                            Game.timerLimit = this.params[10];
                            // The timer shows stateMillis / 1000 against params[10]. It ends, with
                            // both globals reset to -1, once that limit is passed or once the
                            // player is more than 30 to the right of this unit.
                            if (this.stateMillis / 1000 > this.params[10] || player.posX > this.posX + 30) {
                                Game.timerLimit = -1;
                                Game.timerValue = -1;
                                moveToState(8);
                                break;
                            }
                        }
                        break;
                    case 8:
                        resolveCollision(player);
                        if (this.frame > 10) {
                            moveToState(5);
                            break;
                        }
                        break;
                }
                applyPendingMove();
                break;
            case 1: // draw
                excludeFromDrawing();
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
                    Game.sprites[24].drawCell(Game.screenGraphics, 5, (this.frame >> 1) % Game.sprites[24].getAnimFrameCount(5), ((this.posX - viewX) * scale) / 100, ((this.posY - viewY) * scale) / 100, 0);
                }
                if (this.state == 3) {
                    // The scale effect is pushed only when scale differs from 100, but it is
                    // always popped after drawing.
                    if (scale != 100) {
                        Game.enableEffect(13, true);
                        Game.effectSettings[13][1] = scale;
                    }
                    Game.sprites[24].drawCell(Game.screenGraphics, 3, (this.frame >> 1) % Game.sprites[24].getAnimFrameCount(3), ((this.posX - viewX + 20) * scale) / 100, ((this.posY - viewY - 140) * scale) / 100, 0);
                    Game.disableEffect(13, false);
                }
                if (this.state <= 4) {
                    if (scale != 100) {
                        Game.enableEffect(13, true);
                        Game.effectSettings[13][1] = scale;
                    }
                    Game.sprites[23].drawCell(Game.screenGraphics, this.animation.sequenceIndex + 42, this.animation.itemIndex, ((this.posX - viewX) * scale) / 100, ((this.posY - viewY) * scale) / 100, 0);
                    Game.disableEffect(13, false);
                }
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        playAnim(1);
                        loadFrameBox(0);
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
                            this.links[0].handleAction(2020, 0, 0, 0, this);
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
                        loadFrameBox(0);
                        setRect(this.bounds);
                        setMaxHealth(this.params[9]);
                        if (this.links[0] != null) {
                            this.links[0].handleAction(2021, 0, 0, 0, this);
                        }
                        if (this.links[1] != null) {
                            this.links[1].handleAction(2021, 0, 0, 0, this);
                            break;
                        }
                        break;
                }
                break;
            case 1051:
                moveToState(7);
                break;
            case 1058:
                moveToState(2);
                break;
            case 1059:
                moveToState(3);
                break;
            case 2020:
                changeHealth(-1);
                if (getHealth() <= 0) {
                    moveToState(6);
                    if (this.links[2] != null) {
                        this.links[2].clearFlags(8);
                        break;
                    }
                }
                break;
            case 2021:
                moveToState(4);
                break;
            case 2022:
            case 2024:
                if (hasExtraFlag(2) && this.state == 0) {
                    Game.playSound(8);
                    moveToState(1);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Max health comes from params[9], which also sets how many health points one idle-animation
     * step covers.
     */
    private int handleWorkEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 2);
                addKindBase(this.kind, 0, 3);
                break;
            case -2:
            case -1:
                if (Game.currentRoom == 3) {
                    Game.sprites[26].setColorIndex(0);
                }
                setMaxHealth(this.params[9]);
                moveTo(0, 0);
                this.drawOrder = 29;
                if (this.params[6] != -1) {
                    this.links[0] = findById(this.params[6]);
                }
                // links[1] is the unit that state 2 moves down to params[7]; its id is params[10]
                this.links[1] = findById(this.params[10]);
                if (this.params[8] != -1) {
                    this.links[2] = findById(this.params[8]);
                    break;
                }
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        // Requires health equal to its maximum, a frame past 20 and no extra flag
                        // 1.
                        if (getHealth() == getMaxHealth() && this.frame > 20 && !hasExtraFlag(1)) {
                            moveToState(4);
                            break;
                        }
                        break;
                    case 2:
                        // Moves links[1] on each update until its posY reaches params[7], then
                        // moves on.
                        if (this.links[1].posY < this.params[7]) {
                            this.links[1].keepAlive();
                            this.links[1].step();
                            break;
                        } else {
                            moveToState(3);
                            break;
                        }
                    case 3:
                        if (this.frame < 23) {
                            this.links[1].keepAlive();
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
                applyPendingMove();
                break;
            case 1: // draw
                excludeFromDrawing();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        // Additive operators bind tighter than shift, so this is params[3] + 2 ×
                        // (3 − health / (params[9] / 3)). With params[9] = 90 the step is 30:
                        // health 90 gives offset 0, 45 gives 4 and 10 gives 6. params[9] must be
                        // at least 3, or the inner division is by zero.
                        playAnim(this.params[3] + (3 - (getHealth() / (this.params[9] / 3)) << 1));
                        break;
                    case 1:
                        playAnimWith(getPreviousState() == 4 ? this.animation.sequenceIndex + 2 : this.animation.sequenceIndex + 1, getHealth() <= 0 ? 2 : 0);
                        break;
                    case 2:
                        playAnim(this.params[3] + 8);
                        if (this.links[0] != null) {
                            this.links[0].handleAction(2030, 11111, 0, 0, this);
                        }
                        if (this.links[2] != null) {
                            this.links[2].clearFlags(8);
                        }
                        this.links[1].velY = 10240;
                        break;
                    case 3:
                        setShake(5, 10, false);
                        this.links[1].resetMotion();
                        this.links[1].keepAlive();
                        break;
                    case 4:
                        playAnimWith(this.params[3] - 1, 0);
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
                // Game.debugFlags[0] set, one hit removes the whole max health; otherwise it
                // removes actionParam.
                if (!hasExtraFlag(1) && (this.state == 0 || this.state == 4)) {
                    if (!Game.debugFlags[0]) {
                        changeHealth(-actionParam);
                    } else {
                        changeHealth(-getMaxHealth());
                    }
                    moveToState(1);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    /**
     * Handles only the draw event. It paints a params[6] × params[7] mask at this unit with an
     * ellipse cut out around the player.
     */
    private int handleDarknessEvent(int event) {
        switch (event) {
            case 1: // draw
                int width = params[6];
                int height = params[7];
                int[] pixels = Sequence.scratchFor(null);
                int index = 0;
                // The player's offset from this unit's position is the ellipse centre in mask
                // coordinates. If it lies outside the mask, only part of the ellipse is cleared,
                // or none of it.
                int centerX = player.posX - this.posX;
                int centerY = player.posY - this.posY;
                // translucent mask with a clear ellipse around the player
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        // Keeps the pixel clear inside the ellipse dx²/8100 + dy²/900 ≤ 1 around
                        // the player, which is 90 to each side and 30 up and down. For dx = 90 and
                        // dy = 0 the left side is 900 × 8100, exactly the bound, so that pixel is
                        // still cleared. The bound itself is computed in long.
                        if (900L * ((column - centerX) * (column - centerX)) + 8100L * ((row - centerY) * (row - centerY)) <= 8100L * 900L) {
                            pixels[index + 0] = 0;
                        } else {
                            pixels[index + 0] = -1719105400;
                        }
                        index++;
                    }
                }
                Game.drawPixels(Game.screenGraphics, pixels, params[6], this.posX - viewX, this.posY - viewY, params[6], params[7], true, true, 0);
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Max health is params[6], and links[0] comes from the id in params[7]. links[0] loses flag 8
     * when the timer expires or when state 3's animation ends.
     */
    private int handleGateEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 2);
                enableColumn(this.kind, 11);
                addKindBase(this.kind, 0, 1);
                break;
            case -2:
            case -1:
                setMaxHealth(this.params[6]);
                moveTo(0, 0);
                if (this.params[7] != -1) {
                    this.links[0] = findById(this.params[7]);
                }
                break;
            case 0: // update
                resolveCollision(player);
                switch (this.state) {
                    case 0:
                        // Only a positive params[6] starts the timer; the same params[6] is the
                        // max health set at init. On expiry both timer globals return to -1 and
                        // links[0] loses flag 8.
                        if (hasExtraFlag(2) && this.params[6] > 0) {
                            Game.timerValue = this.stateMillis / 1000;
                            Game.timerLimit = this.params[6];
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
                applyPendingMove();
                break;
            case 1: // draw
                excludeFromDrawing();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 0:
                        loadFrameBox(0);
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
                    if (!Game.debugFlags[0]) {
                        changeHealth(-actionParam);
                    } else {
                        changeHealth(-getMaxHealth());
                    }
                    if (getHealth() <= 0) {
                        moveToState(3);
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
     * Moves each update and hits player on contact. It ends with markFinished after state 2's
     * animation.
     */
    private int handleRockEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 9);
                enableColumn(this.kind, 4);
                break;
            case -2:
            case -1:
                moveTo(0, 0);
                loadFrameBox(0);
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
                                spawnChild(this.posX, viewY + 30, 18, 0, 0).drawOrder = 1000;
                            } else {
                                unitInSlot.setPos(this.posX, viewY + 30);
                                unitInSlot.keepAlive();
                            }
                        }
                        if (isHit(player.posX, player.posY)) {
                            player.handleAction(2018, 100, 0, 0, this);
                            moveToState(1);
                        }
                        // With viewY = 100, the unit leaves once posY exceeds 100 + 220 + 30 =
                        // 350.
                        if (this.posY > viewY + Game.SCREEN_HEIGHT + 30) {
                            moveToState(2);
                            break;
                        }
                        break;
                }
                applyPendingMove();
                break;
            case 1: // draw
                excludeFromDrawing();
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
     * Bounds are params[6], params[7] plus the width params[8] and height params[9]. links[0]
     * comes from the id in params[13], and the player's anchor is offset by params[10] and
     * params[11].
     */
    private int handleAnchorEvent(int event) {
        switch (event) {
            case -4:
                enableColumn(this.kind, 8);
                enableColumn(this.kind, 9);
                enableColumn(this.kind, 11);
                enableColumn(this.kind, 10);
                addKindBase(this.kind, 0, 1);
                break;
            case -2:
            case -1:
                setBounds(this.params[6], this.params[7], this.params[6] + this.params[8], this.params[7] + this.params[9]);
                if (this.params[13] != -1) {
                    this.links[0] = findById(this.params[13]);
                }
                moveTo(0, 0);
                setDrawScale(150);
                break;
            case 0: // update
                switch (this.state) {
                    case 0:
                        if (isHit(player.posX, player.posY)) {
                            Unit slot = getSlot();
                            // A slot that is null or whose unit has flag 134217728 counts as free,
                            // so a new unit is created 200 above instead.
                            if (slot == null || slot.hasFlag(134217728)) {
                                createUnit(this.posX, this.posY - 200, 6, -1);
                            } else {
                                triggerCell();
                                if (Game.actionPressed) {
                                    player.links[guardSlot] = this;
                                    player.walkTo(this.posX + this.params[10], this.posY + this.params[11]);
                                    player.addExtraFlags(2);
                                    moveToState(1);
                                }
                            }
                        }
                        break;
                    case 1:
                        // The player counts as arrived within 15 of the anchor (posX + params[10],
                        // posY + params[11]), the same point walkTo sent them to.
                        if (distance(player.posX - (this.posX + this.params[10]), player.posY - (this.posY + this.params[11])) < 15) {
                            player.clearExtraFlags(2);
                            Unit slot2 = getSlot();
                            if (slot2 == null || slot2.hasFlag(134217728)) {
                                createUnit(this.posX, this.posY - 200, 6, -1);
                            } else {
                                triggerCell();
                                getSlot().setPos(this.posX, this.posY - 200);
                                // Completion happens only while player.stats[9] is 0. Both
                                // stats[9] and stats[10] are refilled from params[12] when the
                                // state-1 animation ends.
                                if (player.stats[9] == 0) {
                                    player.stats[10] = 0;
                                    player.playAnim(96);
                                    skipTurn();
                                    moveToState(2);
                                    if (this.links[0] != null) {
                                        this.links[0].clearFlags(8);
                                    }
                                }
                            }
                        } else if (isHit(player.posX, player.posY)) {
                            if (player.state != 1) {
                                moveToState(0);
                            }
                        } else {
                            moveToState(0);
                        }
                        break;
                }
                break;
            case 1: // draw
                excludeFromDrawing();
                break;
            case 2:
            case 6:
                break;
            case 3: // animation finished
                switch (this.state) {
                    case 1:
                        player.stats[9] = player.stats[10] = this.params[12];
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


    /**
     * Event handler for damageable actors. States 0/3/6 are idle, 1/4/7 are hit and 2/5/8 are
     * finished. The extra flags 1024, 512, 2048, 4096 and 256 choose the animation variant.
     */
    private int handleBreakableEvent(int event) {
        // In mode 16, an actor outside the view ignores every event, including initialisation.
        if (Game.gameMode == Game.MODE_PLAY && !overlapsView(this.params[1], this.params[2], 0, 0, 0)) {
            return -1;
        }

        switch (event) {

            case -1:
            case -2: {
                // Both the maximum and the current health start from params[7].
                this.setMaxHealth(this.params[7]);
                this.setHealth(this.params[7]);
                if (this.hasExtraFlag(1)) {
                    this.loadFrameBox(0);
                    this.setRect(this.bounds);
                }

                if (Game.currentRoom != 4 && Game.currentRoom != 5) {
                    this.animation.colorIndex = 0;

                    if (this.animation.sequence == Game.sprites[5]) {
                        Game.sprites[5].setColorIndex(0);
                    }
                } else {
                    this.animation.colorIndex = 1;
                    if (this.animation.sequence == Game.sprites[5]) {
                        Game.sprites[5].setColorIndex(1);
                    }
                }

                // The starting sequence and index choose one variant flag and the first state. The
                // first match wins, and if none matches, no variant flag or state is set here.
                if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 0) {
                    this.addExtraFlags(1024);
                    this.drawOrder = 70;
                    this.moveToState(0);
                } else if (this.animation.sequence == Game.sprites[5] && this.animation.sequenceIndex == 20) {
                    this.addExtraFlags(512);
                    this.drawOrder = 70;
                    this.moveToState(0);
                } else if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 7) {
                    this.addExtraFlags(2048);
                    this.drawOrder = 69;
                    this.moveToState(3);
                } else if (this.animation.sequence == Game.sprites[6] && this.animation.sequenceIndex == 15) {
                    this.addExtraFlags(4096);
                    this.drawOrder = 70;
                    this.moveToState(6);
                } else if (this.animation.sequence == Game.sprites[23] && this.animation.sequenceIndex == 24) {
                    this.addExtraFlags(256);
                    this.drawOrder = 70;
                    this.moveToState(6);
                }
            }
            break;
            case 2:
            case 6:
                break;
            case -4:
                this.enableColumn(this.kind, 2);
                this.enableColumn(this.kind, 11);
                this.setKindValue(this.kind, 16);
                break;
            case 0:
                if (this.hasExtraFlag(1) && this.state != 5 && this.state != 7 && this.state != 8) {

                    this.resolveCollision(player);

                    for (int idx = 0; idx < enemies.length; idx++) {
                        // Units with mode 262144 or in state 0 or 6 are not pushed. With extra
                        // flag 4096, no unit is pushed at all.
                        if (!this.hasExtraFlag(4096) && enemies[idx] != null && enemies[idx].mode != 262144 && enemies[idx].state != 6 && enemies[idx].state != 0) {
                            this.resolveCollision(enemies[idx]);
                        }
                    }

                    if (this.hasExtraFlag(2048)) {
                        // Java binds + before >> and >> before >, so this compares against the
                        // box's horizontal midpoint. For example, left 100 and right 140 give 240
                        // >> 1 = 120.
                        if (player.posX > this.getAbsLeft() + this.getAbsRight() >> 1 && player.posY < this.getAbsBottom()) {
                            this.drawOrder = 71;
                        } else {
                            this.drawOrder = 69;
                        }
                    }
                }
                // When a hit animation ends, the actor returns to its idle state if health
                // remains. Otherwise it emits its effects and moves to the finished state.
                switch (this.state) {
                    case 1:
                        if (this.animation.isDone()) {
                            if (this.getHealth() > 0) {
                                this.moveToState(0);
                            } else {
                                if (this.params[8] > 0) {
                                    this.spawnCoins(this.params[8], this.posX, this.posY, false);
                                }

                                if (this.params[9] > 0) {
                                    this.spawnHealth(this.params[9], this.posX, this.posY);
                                }

                                this.moveToState(2);
                            }
                        }
                        break;
                    case 4:
                        if (this.animation.isDone()) {
                            if (this.getHealth() > 0) {
                                this.moveToState(3);
                            } else {
                                if (this.params[8] > 0) {
                                    this.spawnCoins(this.params[8], this.posX, this.posY, false);
                                }

                                if (this.params[9] > 0) {
                                    this.spawnHealth(this.params[9], this.posX, this.posY);
                                }

                                this.moveToState(5);
                            }
                        }
                        break;
                    case 7:
                        // In state 7 the effects fire at frame 6, not when the animation ends.
                        // They fire on every update while frame stays 6.
                        if (this.frame == 6 && this.getHealth() <= 0) {
                            if (this.params[8] > 0) {
                                this.spawnCoins(this.params[8], this.posX, this.posY, false);
                            }

                            if (this.params[9] > 0) {
                                this.spawnHealth(this.params[9], this.posX, this.posY);
                            }
                        }

                        if (this.animation.isDone()) {
                            if (this.getHealth() > 0) {
                                this.moveToState(6);
                            } else {
                                this.moveToState(8);
                            }
                        }
                }
                break;
            case 1:
                if (this.hasExtraFlag(1)) {
                    Game.screenGraphics.setColor(0);
                }

                // params[6] must be a valid index into breakableSprites. A -1 entry means the actor
                // is not drawn.
                if (breakableSprites[this.params[6]] != -1) {
                    this.render();
                }
                break;
            case 3:
                switch (this.state) {
                    case 0:
                        // Health above 40, above 20, or at most 20 selects one of three idle looks
                        // for the variant.
                        if (this.getHealth() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnim(0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnim(20);
                            }
                        } else if (this.getHealth() > 20) {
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
                        Game.randomRange(-15, 15);
                        Game.randomRange(-60, -50);
                        if (this.getHealth() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(0, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(20, 0);
                            }
                        } else if (this.getHealth() > 20) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(1, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(21, 0);
                            }
                        } else if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(1024)) {
                                this.playAnimWith(3, 0);
                            } else if (this.hasExtraFlag(512)) {
                                this.playAnimWith(21, 0);
                            }
                        } else {
                            if (player.posX > this.posX) {
                                this.setFacingLeft(true);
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
                        if (this.getHealth() > 30) {
                            this.playAnim(7);
                        } else if (this.getHealth() > 10) {
                            this.playAnim(9);
                        } else {
                            this.playAnim(11);
                        }
                        break;
                    case 4:
                        Game.playSound(23);
                        Game.randomRange(-45, 5);
                        Game.randomRange(-70, -20);
                        if (this.getHealth() > 30) {
                            this.playAnimWith(8, 3);
                        } else if (this.getHealth() > 10) {
                            this.playAnimWith(10, 3);
                        } else if (this.getHealth() > 0) {
                            this.playAnimWith(12, 3);
                        } else {
                            this.playAnimWith(13, 5);
                        }
                        break;
                    case 6:
                        if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.playAnim(15);
                            } else if (this.hasExtraFlag(256)) {
                                this.playAnim(24);
                            }
                        }
                        break;
                    case 7:
                        Game.playSound(23);
                        Game.randomRange(-35, 5);
                        Game.randomRange(-40, -10);
                        if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.playAnimWith(15, 6);
                            } else if (this.hasExtraFlag(256)) {
                                this.playAnimWith(24, 6);
                            }
                        } else {
                            if (player.posX > this.posX) {
                                this.setFacingLeft(true);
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
                // While key 0 is held, a hit removes the whole maximum health. Otherwise it
                // removes actionParam.
                if (!Game.debugFlags[0]) {
                    this.changeHealth(-actionParam);
                } else {
                    this.changeHealth(-this.getMaxHealth());
                }
                // The 1024/512 variants go to hit state 1, variant 2048 to state 4, and the others
                // to state 7. A flag set that matches none of them leaves the state unchanged.
                if (!this.hasExtraFlag(1024) && !this.hasExtraFlag(512)) {
                    if (this.hasExtraFlag(2048)) {
                        this.moveToState(4);
                    } else if (this.hasExtraFlag(4096) || this.hasExtraFlag(256) || this.hasExtraFlag(128) || this.hasExtraFlag(64) || this.hasExtraFlag(32)) {
                        this.moveToState(7);
                    }
                } else {
                    this.moveToState(1);
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /** Pushes an overlapping actor out of this actor's box along the dominant axis. */
    private void resolveCollision(Unit other) {

        if (other == null) {
            return;
        }

        if (other == player) {

            // The player's velocity is replaced by a fixed push of 230 << 8 (58880) only for the
            // overlap test below. It is restored right after, so the only lasting effect is extra
            // flag 33554432.
            var savedVelX = player.velX;

            if (this.posX > player.posX && !player.hasFlag(1)) {
                player.velX = 230 << 8;
            } else if (player.hasFlag(1)) {
                player.velX = -(230 << 8);
            }

            if (this.overlaps(other)) {
                player.addExtraFlags(33554432);
            }

            player.velX = savedVelX;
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
    private boolean isInIdleState() {
        return this.state == 3 || this.state == 0 || this.state == 6;
    }


    /**
     * True in states 2, 5 and 8, or while flag 134217728 is set.
     */
    private boolean isBroken() {
        return this.state == 2 || this.state == 5 || this.state == 8 || this.hasFlag(134217728);
    }


    private boolean isInRange(Unit other) {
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
    private int handleGuardTargetEvent(int event) {
        int distance;

        switch (event) {
            case -4:
                this.enableColumn(this.kind, 11);
                break;
            case -1:
            case -2:
                this.drawOrder = 70;
                guardTargetDistance = 0;
                this.loadFrameBox(0);
                this.setRect(this.bounds);
                this.moveToState(0);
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

                            // When the player is in state 22, the target is cleared without taking
                            // the guard slot, but the link below can still fire.
                            if (player.state == 22) {
                                Game.hideIcon();
                            } else if (guardTargetDistance == 0 && player.links[guardSlot] == null || guardTargetDistance != 0 && player.links[guardSlot] != null && distance < guardTargetDistance || Game.pickPending == -1) {
                                player.links[guardSlot] = this;
                                // guardTargetDistance is static, so every combat actor shares it.
                                // It holds the distance of the current guard target, and only a
                                // closer actor can replace it. Zero means no target.
                                guardTargetDistance = distance;
                                Game.showIcon(0, 0, 0);
                            }

                            if (autoFire && player.links[guardSlot] == this && (player.state == 1 || player.state == 0)) {
                                int targetX;
                                if (Game.tileAt(targetX = this.posX, this.posY + 1) != 0) {
                                    targetX = this.posX;
                                }

                                player.walkTo(targetX, this.posY + 1);
                                player.addExtraFlags(2);
                                // A params[8] of -1 means there is no linked actor to notify.
                                if (this.params[8] != -1) {
                                    findById(this.params[8]).addFlags(8);
                                }
                            }
                        } else if (player.links[guardSlot] == this) {
                            player.links[guardSlot] = null;
                            guardTargetDistance = 0;
                            Game.hideIcon();
                            this.resetDrawOrders();
                        }
                        break;
                    case 1:
                        if (this.animation.isDone()) {
                            if (this.hasExtraFlag(1)) {
                                this.spawnCoins(this.params[6], this.posX, this.posY, false);
                            }

                            if (this.hasExtraFlag(2)) {
                                this.spawnHealth(this.params[7], this.posX, this.posY);
                            }

                            this.moveToState(2);
                        }
                        break;
                    case 2:
                        // State 2 lasts 15 frames and then moves to state 3. Entering state 3
                        // removes the actor and clears the guard link if it was held.
                        if (this.frame > 15) {
                            this.moveToState(3);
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
                            this.moveToState(0);
                        }
                        break;
                    case 5:
                        this.resetDrawOrders();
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
                        this.resetDrawOrders();
                        this.markFinished();
                        if (player.links[guardSlot] == this) {
                            Game.hideIcon();
                            player.links[guardSlot] = null;
                            guardTargetDistance = 0;
                        }
                        break;
                    case 4:
                        this.playAnim(0);
                        break;
                    case 5:
                        this.resetDrawOrders();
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
     * Resets the draw order of every enemy and of the player to 70, not only this actor's.
     */
    private void resetDrawOrders() {
        for (int i1 = 0; i1 < enemies.length; i1++) {
            if (enemies[i1] != null) {
                enemies[i1].drawOrder = 70;
            }
        }

        player.drawOrder = 70;
    }


    /**
     * Event handler for actors whose draw scale can be moved in steps by event 1045. stats[1]
     * is the start, stats[2] the end, stats[3] the step, stats[4] the count and stats[5] the
     * progress.
     */
    private int handleSceneryEvent(int event) {
        switch (event) {
            case -4:
                this.addKindBase(this.kind, 6, 0);
                this.enableColumn(this.kind, 10);
                break;
            case 2:
            case 3:
                break;
            case -2:
            case -1:
                this.stats[0] = this.params[8];
                this.setDrawScale(this.stats[0]);
                this.drawOrder = this.params[7];

                if (Game.currentRoom == 6 || Game.currentRoom == 7) {
                    if (this.animation.sequence == Game.sprites[5]) {
                        this.animation.colorIndex = 1;
                    }
                }
                break;
            case 0:
                break;
            case 1:
                if (this.params[9] > 0) {
                    this.animation.colorIndex = this.params[9];
                }

                if (this.hasExtraFlag(1024)) {
                    // The interpolation advances once per draw event, not per update, so it stalls
                    // while the actor is not drawn.
                    ++this.stats[5];
                    if (this.stats[5] <= this.stats[4]) {
                        this.setDrawScale(this.stats[1] + this.stats[5] * this.stats[3]);
                    } else {
                        this.clearExtraFlags(1024);
                    }
                }

                // params[6] must be a valid index into scenerySprites. A -1 entry means the actor
                // is not drawn.
                if (scenerySprites[this.params[6]] != -1) {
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
                    this.stats[4] = actionParam3;
                    // Integer division truncates, and actionParam3 must be nonzero or this throws
                    // ArithmeticException. For example, start 0, end 100 and 3 steps give 33 per
                    // step, so the draw scale runs 33, 66, 99 and never reaches 100.
                    this.stats[3] = (this.stats[2] - this.stats[1]) / this.stats[4];
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /**
     * While its rectangle, of width params[6] and height params[7], meets the 176 x 220 view, the
     * actor publishes its horizontal span to the static boundLow and boundHigh. If several such
     * actors are visible, the last one updated wins.
     */
    private int handleBounds(int event) {
        switch (event) {
            case 0:
                scratchArea[0] = this.posX;
                scratchArea[1] = this.posY;
                scratchArea[2] = this.posX + this.params[6];
                scratchArea[3] = this.posY + this.params[7];
                boolean visible;
                if (scratchArea == null) {
                    visible = false;
                } else {
                    // visible screen area, 176 x 220
                    scratchRect[0] = viewX;
                    scratchRect[1] = viewY;
                    scratchRect[2] = scratchRect[0] + Game.SCREEN_WIDTH;
                    scratchRect[3] = scratchRect[1] + Game.SCREEN_HEIGHT;
                    visible = this.rectsOverlap(scratchRect, scratchArea);
                }
                if (visible) {
                    boundLow = this.posX;
                    boundHigh = this.posX + this.params[6];
                }
                break;
            default:
                return -1;
        }

        return 1;
    }


    /**
     * Event handler for trigger areas. Event 2011 fires the trigger, -1 initialises it, 6 sizes
     * the box, 13 tests boundsA, and 0 checks the condition.
     */
    private int handleTriggerEvent(int event) {
        if (Game.gameMode == Game.MODE_PLAY && !overlapsView(this.params[1], this.params[2], this.params[6], this.params[7], 0)) {
            return -1;
        }
        if (event == -4) {
            this.addKindBase(this.kind, 0, 1);
            this.setKindValue(this.kind, 16);
        } else {
            if (event == 2011) {

                // The ally gets flag 16 only for these id and mode pairs, and only while the
                // player is in state 10.
                if ((this.id == 356 && Game.currentRoom == 0 || this.id == 1876 && Game.currentRoom == 3) && player.state == 10) {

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
                    Game.refresh();
                }

                var script = Game.findScript(this.params[9]);
                var hold = hasExtraFlag(4);
                var once = !hasExtraFlag(8);
                Game.runScript(script, setCamera, hold, once);

                // A trigger with flag 16 waits in state 2 and re-arms. Without it, the trigger is
                // removed after one use.
                if (hasExtraFlag(16)) {
                    this.moveToState(2);
                } else {
                    this.markFinished();
                }
                return 1;
            } else if (event == -1) {

                this.addFlags(16);

                // The watched actor is set once: the actor with id params[8] if positive,
                // otherwise the player.
                if (this.links[0] == null) {
                    if (this.params[8] > 0) {
                        this.links[0] = findById(this.params[8]);
                    } else {
                        this.links[0] = player;
                    }
                }

                addFlags(16);

                if (!this.hasFlag(134217728)) {
                    this.moveToState(0);
                }
                return 1;
            } else if (event == 6) {
                // The box is local: from 0,0 to the size in params[6] and params[7].
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.params[6];
                this.bounds[3] = this.params[7];
                return 1;
            } else if (event == 13) {
                // Returns 1 when boundsA meets this box or the watched actor's box, and 0 otherwise.
                if (this.rectsOverlap(boundsA, this.bounds) || this.links[0] != null && this.rectsOverlap(boundsA, this.links[0].bounds)) {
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
            Unit target = this.links[0];
            // With a non-positive params[8], the player is watched even if links[0] holds another
            // actor.
            if (this.params[8] <= 0) {
                target = player;
            }

            byte success = 0;
            switch (this.state) {
                case 0:
                    // Nothing is checked while Game.isBusy() reports true.
                    if (!Game.isBusy()) {
                        // params[3] picks the condition: 0 is box overlap, 1 is a reach test every
                        // 5 frames, 2 is the target's point inside the box, and 3 is overlap with
                        // the camera actor. Other values never fire.
                        switch (this.params[3]) {
                            case 0:
                                if (this.rectsOverlap(target.bounds, this.bounds)) {
                                    success = 1;
                                }
                                break;
                            case 1:
                                if (this.frame >= 5) {
                                    success = (byte) (this.isCleared(target) ? 1 : 0);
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
                                    success = 1;
                                }

                                // Extra flag 32 blocks firing unless player.mode is exactly
                                // 131072.
                                if (this.hasExtraFlag(32) && player.mode != 131072) {
                                    success = 0;
                                }
                                break;
                            case 3:
                                if (this.rectsOverlap(cameraActor.bounds, this.bounds)) {
                                    success = 1;
                                }
                        }

                        if (success != 0) {
                            // The trigger sends 2011 to itself, so firing always goes through the
                            // same path as external events.
                            this.handleAction(2011, 0, 0, 0, this);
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
                        this.moveToState(0);
                    }
            }

            return 1;
        }
    }
}
