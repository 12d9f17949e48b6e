// =====================================================================
// Unit.java — Game entity (player, enemy, projectile, etc.)
//
// Units live in per-layer linked lists headed by Unit.pool[4].
// Units outside the view are kept in per-layer sorted dormant lists
// headed by Unit.dormantHeads[4].
// =====================================================================
final class Unit implements SpriteIndexTable, CodeTable, TableSizes {

    // =================================================================
    //  Static unit lists
    // =================================================================

    static Unit[] pool         = new Unit[4];  // heads of the per-layer active lists
    private static Unit[] dormantHeads = new Unit[4];  // heads of the per-layer sorted dormant lists

    private static int[][]  markers = new int[10][2];
    public int    flags2;
    public int    state;
    public int    flags3;
    public int    frame;
    public int    delay;

    private static int[]    cellFlags  = new int[150];

    private static int      idCounter, pendingId, slideSpeed;
    public static int frameCounter;
    public static int cameraY2;

    // =================================================================
    //  Combat / AI state
    // =================================================================

    private static int       facing      = 0;
    private static int[]    cameraState  = new int[5];
    static Unit             selected     = null;
    private static int focusStartTick = -1;

    private static int cameraX, cameraY, focusDuration;
    private static int shakeCount;
    private static boolean paused2;

    private static int       counter, cursorY;
    static int viewX, viewY, tick;
    private static int baseScale = 256;
    private static int flags;

    static Unit             player;        // player unit
    static Unit             cameraActor;

    // =================================================================
    //  Collision / rendering caches
    // =================================================================

    private static int[]    boundsA    = new int[4];
    private static int[]    bounds2    = new int[4];
    private static int[]    boundsC    = new int[4];

    private static Unit[]   allUnits   = new Unit[250];  // active units collected this frame
    private static Unit[]   enemies    = new Unit[96];   // kind 16 units collected this frame
    static Unit[]   units      = new Unit[96];
    private static Unit[]   pool2      = new Unit[64];   // kind 24 units collected this frame
    private static Unit[][] actorGrid  = new Unit[11][];
    private static int staticCount = 0, actorCount = 0;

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

    Unit target;     // next unit in the active list
    Unit prevActor;  // previous unit in the active list
    private Unit owner;     // next unit in the dormant list
    private Unit nextLink;  // previous unit in the dormant list
    int kind;
    int lifetime;

    int posX, posY;
    private int angle;
    private int anchorX;  // posX << 8
    private int anchorX2; // posY << 8
    int velX, velY;
    private int drag;
    int accelX, accelY;
    int lastPosX, cooldown2;

    private int deltaX;
    private int anchorY;
    int checksum = -86065491;
    private int fireMode;
    int facing2;
    int extraFlags;
    int[] stats;
    private int[]     bounds;
    Unit[]   links;
    SoundPlayer animation;
    int[] stats2;

    boolean[] blockedDirs = new boolean[8];
    boolean[] keyStates = new boolean[8];

    // =================================================================
    //  Static helper tables and shared state
    // =================================================================

    private static int[]   cooldownsUnused;
    private static short[] sinTable;
    private static short[] cosTable;

    private static int         scratchCount;
    private static int[]      pathScratch;
    static int[] angleTable2;
    private static Unit   cachedUnit;

    private static int       lastAction;
    private static int actionParam;
    private static int actionParam2;
    private static int   rotation;
    private static int[]      rangeTable;
    static int       scale;

    private static int     cooldown;
    private static boolean     gameSuspended;

    private static int      targetSlot;
    private static int       menuSlot;
    private static int      slotIndex;
    private static int    reserveSlotA;
    private static int    reserveSlotB;
    public static int       guardSlot;
    public static int      allyIndex;
    private static int     hostSlot;
    private static int   bossSlot;
    private static int  defaultParam;

    private static int    targetX;
    private static int    targetY;

    static boolean     clamped;
    static boolean     hasTarget;
    private static boolean     autoFire;
    static boolean         paused;
    private static boolean         debug;
    static boolean         debugDraw;
    static boolean     soundEnabled;
    static long lastActionMillis;

    private static byte[]    byteBuffer1;

    private static int      frameTicks;

    private static byte[]   bitmapData;

    static int markX;
    static int markY;
    static int[] cooldowns;
    static int[] costTable;

    private static int     pathIndex2;
    private static byte         tempByte;
    public static boolean  altMode;
    static int prevCursorX;
    static int prevCursorY;
    static int[] dirTableB;
    static int[] dirTableC;
    static int[] dirTableD;
    static int[] colOffsets;
    static int[] soundIds;
    static int[] dirTableF;
    static int[] dirTableG;
    static int[] dirTableH;
    static int[] columnTable;
    static int[] dirTableJ;

    private static int       killCount2;

    private static int[]       tempValues;
    public static final int[] bitMasks;

    private static int     attackTimer2;
    private static int       nearRange2;
    private static int      nearYRange2;

    private static int       farRange2;

    public static final int[] leftBounds;

    private static int     boundLow;
    private static int     boundHigh;
    private static int     clampMin2;
    private static int    clampMax2;
    private static int     colorR2;

    private static int     spawnY2;

    public static final int[] leftTable;

    public static byte[]     spriteData;

    public static Unit   pendingUnit;

    private static boolean canStepFlag;

    public static int[][]     balanceTable;

    private static int       pendingHits3;
    public static int[] bottomTable;

    private static int     height2;

    private static int       largeRadius2;
    private static int     searchX;
    private static int     searchY;

    public static final int[] bottomBounds;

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
        cooldownsUnused = null;
        scratchCount = 0;
        pathScratch = null;
        angleTable2 = null;
        cachedUnit = null;
        rangeTable = new int[]{20, 30, 40, 35, 36, 10};
        scale = 100;
        targetSlot = 1;
        menuSlot = 2;
        slotIndex = 3;
        reserveSlotA = 4;
        reserveSlotB = 5;
        guardSlot = 6;
        allyIndex = 7;
        hostSlot = 8;
        bossSlot = 9;
        defaultParam = 10;
        byteBuffer1 = new byte[3];
        bitmapData = new byte[2];
        pathIndex2 = tileSize << 8;
        altMode = false;
        prevCursorX = -1;
        prevCursorY = -1;
        killCount2 = 0;
        tempValues = new int[3];
        bitMasks = new int[]{6, 5, 23, 26};
        nearRange2 = nearBase;
        nearYRange2 = nearYBase;
        farRange2 = farBase;
        leftBounds = new int[]{-1, 8, -1, -1, 10, -1, 15, -1, -1, 5, 16, 9, -1, -1, 14, 18, 20, 12, -1, -1, -1, -1, 25, -1, -1};
        clampMin2 = -(halfWidth >> 1);
        clampMax2 = spawnRange;
        colorR2 = halfWidth >> 1;
        spawnY2 = -1;
        leftTable = new int[]{-1};
        spriteData = new byte[64];
        pendingUnit = null;
        pendingHits3 = 0;
        int[] barStart = {1, 37, 56, 93};
        int[] barWidth = {1, 18, 18, 18};
        int[] barEnd = {1, 56, 75, 93};
        searchX = 58;
        searchY = 30;
        bottomBounds = new int[]{-1, -1, -1, -1, 18, 23, -1, 24, -1, 26, 5, 7, -1, 6, 20, -1, -1, -1};
    }

    // =================================================================
    //  Static utility — tick all units, maintain layer pools
    // =================================================================

    /**
     * Tick every alive unit:
     *  1. Build the per-frame unit lists (allUnits, units, enemies, pool2).
     *  2. Update each live unit and unlink the ones that finished.
     */
    static void tickUnits() {
        int oi = 0, nj = 0, pk = 0, fl = 0;

        // Runs before the per-frame lists are rebuilt below, so it scans the allUnits collected on
        // the previous tick and stops at the first null sentinel slot or the array end.
        if (player.state >= 300 && player.state <= 303) {
            for (int index = 0; index < allUnits.length; index++) {
                if (allUnits[index] != null
                        && (allUnits[index].kind == 21 && (allUnits[index].isRoaming() && !allUnits[index].hasStatus(4)
                                && (allUnits[index].posX > viewX + 17600 / scale + 15
                                    || allUnits[index].posX < viewX - 15
                                    || allUnits[index].posY < viewY - 15
                                    || allUnits[index].posY > viewY + 22000 / scale + 75))
                            || allUnits[index].kind == 28
                                && (allUnits[index].hasStatus(1) && allUnits[index].state == 7 || allUnits[index].state == 0))) {
                    Unit target = allUnits[index];
                    int x2 = target.posX;
                    int y2 = target.posY;
                    // visible area, shrunk by the search margins
                    boundsC[0] = viewX + searchX * 100 / scale + Game.halfTurn;
                    boundsC[1] = viewY + searchY * 100 / scale;
                    boundsC[2] = viewX + 17600 / scale - searchX * 100 / scale - Game.quarterTurn;
                    boundsC[3] = viewY + 22000 / scale - searchY * 100 / scale;
                    // The clamped point sits one unit inside the area, not on its edge, so it
                    // counts as inside.
                    if (target.posX < boundsC[0]) {
                        x2 = boundsC[0] + 1;
                    } else if (target.posX > boundsC[2]) {
                        x2 = boundsC[2] - 1;
                    }
                    if (target.posY < boundsC[1]) {
                        y2 = boundsC[1] + 1;
                    } else if (target.posY > boundsC[3]) {
                        y2 = boundsC[3] - 1;
                    }
                    bounds2[0] = target.posX;
                    bounds2[1] = target.posY;
                    bounds2[2] = x2;
                    bounds2[3] = y2;
                    int[] is = boundsC;
                    int[] is1 = bounds2;
                    // does the path to the clamped point cross an edge of the area?
                    if (Game.segmentsCross(is1[0], is1[1], is1[2], is1[3], is[0], is[1], is[0], is[3]) == 1
                            || Game.segmentsCross(is1[0], is1[1], is1[2], is1[3], is[2], is[1], is[2], is[3]) == 1
                            || Game.segmentsCross(is1[0], is1[1], is1[2], is1[3], is[0], is[1], is[2], is[1]) == 1
                            || Game.segmentsCross(is1[0], is1[1], is1[2], is1[3], is[0], is[3], is[2], is[3]) == 1) {
                        int a2 = Game.cursorX;
                        int b2 = Game.cursorY;
                        int theta = computeDirection(a2, b2, target.posX, target.posY);
                        // Mirrors the cursor X around the direction to the target. A direction of
                        // exactly Game.quarterTurn or Game.threeQuarterTurn matches no branch and
                        // leaves a2 unchanged.
                        if (theta == 0) {
                            a2 += Game.halfTurn;
                        } else if (theta == Game.halfTurn) {
                            a2 -= Game.halfTurn;
                        } else if (theta > 0 && theta < Game.quarterTurn) {
                            a2 += Game.halfTurn - (theta << 1);
                        } else if (theta > Game.quarterTurn && theta < Game.halfTurn) {
                            a2 -= theta - Game.quarterTurn << 1;
                        } else if (theta > Game.halfTurn && theta < Game.threeQuarterTurn) {
                            a2 += (theta - Game.halfTurn << 1) - Game.halfTurn;
                        } else if (theta > Game.threeQuarterTurn && theta < Game.fullTurn) {
                            a2 += theta - Game.threeQuarterTurn << 1;
                        }
                        Unit marker;
                        // Reuses the marker in link slot 2 unless unlink has already flagged it
                        // with 0x8000000. Otherwise a new child is spawned, and the direction is
                        // stored in stats[0] either way.
                        if ((marker = target.getLink(2)) != null && !marker.hasFlag(0x8000000)) {
                            marker.setPos(a2, b2);
                            marker.reactivate();
                            marker.stats[0] = theta;
                        } else {
                            target.spawnChild(a2, b2, 4, 5, 2).stats[0] = theta;
                        }
                    }
                }
            }
        }

        // Collection pass over layer 1 only. Units flagged 0x08, 0x08000000 or 0x20000000 are not
        // collected, but their last position is still recorded.
        Unit j = pool[1];
        while (j != null) {
            if ((j.facing2 & 0x08) == 0 && (j.facing2 & 0x08000000) == 0 && (j.facing2 & 0x20000000) == 0) {
                // Kinds 500 and above are skipped before the last-position update, so lastPosX and
                // cooldown2 keep their values from init.
                if (j.kind >= 500) {
                    j = j.target;
                    continue;
                }
                // These kinds are neither collected nor have their last position updated.
                if (j.kind != 22 && j.kind != 14 && j.kind != 7 && j.kind != 8 && j.kind != 9 && j.kind != 3) {
                    allUnits[oi++] = j;
                    if (j.isTargetable()) {
                        units[nj++] = j;
                    }
                    if (j.kind == 16) {
                        enemies[pk++] = j;
                    }
                    if (j.kind == 24) {
                        pool2[fl++] = j;
                    }
                    j.lastPosX = j.posX;
                    j.cooldown2 = j.posY;
                }
                j = j.target;
                continue;
            }
            j.lastPosX = j.posX;
            j.cooldown2 = j.posY;
            j = j.target;
        }
        // Each list ends at the first null slot. The arrays therefore hold at most length - 1
        // units (249, 95, 95 and 63), and one more throws ArrayIndexOutOfBoundsException.
        pool2[fl]  = null;  // sentinel
        units[nj]  = null;  // sentinel
        enemies[pk] = null;
        allUnits[oi] = null;

        for (int i = 0; i < 4; i++) {
            Unit j2 = pool[i];
            while (j2 != null) {
                if ((j2.facing2 & 0x08) == 0 && (j2.facing2 & 0x08000000) == 0) {
                    // The next link is read before update, because update or unlink can clear
                    // target.
                    Unit unit2 = j2.target;
                    if ((j2.facing2 & 0x100) != 0) {
                        j2.setVisible(false);
                        j2.handleAction(11, -1, -1);
                    } else {
                        j2.update();
                    }
                    // 0x40000000 gives one extra tick. The first pass only clears it, and a later
                    // pass may unlink the unit.
                    if ((j2.facing2 & 0x20000000) != 0) {
                        if ((j2.facing2 & 0x40000000) != 0) {
                            j2.clearFlag(0x40000000);
                        } else if (0 != j2.maskFlags(0x8000000)) {
                            j2.unlink(1);
                        }
                    }
                    j2 = unit2;
                    continue;
                }
                if ((j2.facing2 & 0x01000000) != 0) {
                    j2.unlink(1);
                }
                j2 = j2.target;
            }
        }

        // This is an exact equality with 0x40000, not a bit test, so any other bit set in flags2
        // suppresses the call.
        if (cameraActor != null && player.flags2 == 262144) {
            cameraActor.handleAction(12, -1, -1);
        }
    } // end tickUnits

    /**
     * Insert a unit into the dormant list of layer 1, sorted by angle, then y, then x.
     */
    private static void insertDormantSorted(Unit j, int scene) {
        Unit dormantPrev = null, dormantNext;
        dormantNext = dormantHeads[1];
        while (dormantNext != null) {
            // Packs angle, y and x into one int. Ordering holds only while posX and posY stay in
            // 0..1023 and angle stays small enough that angle << 20 does not overflow.
            int key = (j.angle << 20) + (j.posY << 10) + j.posX;
            int nextKey = (dormantNext.angle << 20) + (dormantNext.posY << 10) + dormantNext.posX;
            // Using <= puts a new unit before existing units with an equal key.
            if (key <= nextKey) {
                break;
            }
            dormantPrev = dormantNext;
            dormantNext = dormantNext.owner;
        }
        // Both dormant links are overwritten here, so stale links from an earlier list do not
        // matter.
        j.nextLink = dormantPrev;
        j.owner = dormantNext;
        if (dormantPrev == null) {
            dormantHeads[1] = j;
        } else {
            dormantPrev.owner = j;
        }
        if (dormantNext != null) {
            dormantNext.nextLink = j;
        }
    }

    /**
     * Rebuild the dormant list of layer 1 from the units inside their
     * visibility window, then run the dormant units of every layer.
     */
    static void refreshActiveLists() {
        // Only layer 1's dormant list is rebuilt. The other layers' dormant lists are run below
        // unchanged.
        dormantHeads[1] = null;

        for (Unit k = pool[1]; k != null; k = k.target) {
            // A unit flagged 0x10000000 sits out exactly one refresh, because the flag is cleared
            // instead.
            if ((k.facing2 & 0x10000000) == 0 && (k.facing2 & 0x08) == 0 && (k.facing2 & 0x08000000) == 0) {
                if ((k.facing2 & 0x10) == 0
                        && ((player.extraFlags & 0x0800) == 0 || k.alwaysActive()
                            || k.kind == -4 && k.flags2 == 8
                            || k.flags2 == 11
                            || k.kind >= 501 || k.kind == -2)) {
                    // These kind and subtype pairs are always made dormant, whatever their
                    // position.
                    if (k.kind == 21 && k.stats2[6] == 0 && k.stats2[3] == 0) {
                        insertDormantSorted(k, 1);
                    } else if (k.kind == 14 && k.stats2[6] == 15 && k.stats2[3] == 4) {
                        insertDormantSorted(k, 1);
                    } else if (k.kind == 22 && k.stats2[6] == 9 && k.stats2[3] == 34) {
                        insertDormantSorted(k, 1);
                    } else if (k.kind == 44 && (k.lifetime == 2021 || k.lifetime == 2027) && Game.stage == 7) {
                        insertDormantSorted(k, 1);
                    } else {
                        int aiMode = k.angle;
                        // init sets angle to 70, so by default the window used is the one for 30
                        // and above.
                        if (aiMode > 20 && k.kind != 502 && k.kind != 504 && k.kind != 503) {
                            if (aiMode < 30) {
                                if (k.animation.sequence == Game.sequences[26]) {
                                    // With scale 100 the window runs from viewX - 264 to viewX +
                                    // 440 and from viewY - 55 to viewY + 495. The integer division
                                    // is done left to right (176 * 3 / 2 = 264, 220 * 9 / 4 =
                                    // 495).
                                    bounds2[0] = viewX - 17600 / scale * 3 / 2;
                                    bounds2[1] = viewY - 22000 / scale / 4;
                                    bounds2[2] = viewX + 17600 / scale + 17600 / scale * 3 / 2;
                                    bounds2[3] = viewY + 22000 / scale * 9 / 4;
                                } else {
                                    bounds2[0] = SoundPlayer.spriteState[0][13] - 44;
                                    bounds2[1] = SoundPlayer.getSpriteOffset(0) - 55;
                                    bounds2[2] = SoundPlayer.spriteState[0][13] + 176 + 44;
                                    bounds2[3] = SoundPlayer.getSpriteOffset(0) + 220 + 55;
                                }
                            } else if (k.kind != 24 && k.kind != 42) {
                                // With scale 100 this is a quarter-view margin: x from viewX - 44
                                // to viewX + 220, y from viewY - 55 to viewY + 275.
                                bounds2[0] = viewX - 17600 / scale / 4;
                                bounds2[1] = viewY - 22000 / scale / 4;
                                bounds2[2] = viewX + 17600 / scale + 17600 / scale / 4;
                                bounds2[3] = viewY + 22000 / scale + 22000 / scale / 4;
                            } else {
                                // Kinds 24 and 42 get half a view of margin horizontally: x from
                                // viewX - 88 to viewX + 264 at scale 100.
                                bounds2[0] = viewX - 17600 / scale / 2;
                                bounds2[1] = viewY - 22000 / scale / 4;
                                bounds2[2] = viewX + 17600 / scale + 17600 / scale / 2;
                                bounds2[3] = viewY + 22000 / scale + 22000 / scale / 4;
                            }
                        } else {
                            // A fixed 176 by 220 rectangle, not offset by viewX or viewY.
                            bounds2[0] = 0;
                            bounds2[1] = 0;
                            bounds2[2] = 176;
                            bounds2[3] = 220;
                        }
                        boolean visible = bounds2 != null
                                && k.posX >= bounds2[0] && k.posX <= bounds2[2]
                                && k.posY >= bounds2[1] && k.posY <= bounds2[3];
                        if (visible) {
                            k.nextLink = null;
                            k.owner = null;
                            insertDormantSorted(k, 1);
                        } else {
                            deactivate(k, 256);
                        }
                    }
                } else {
                    deactivate(k, 256);
                }
            } else {
                k.clearFlag(0x10000000);
            }
        }

        for (int lyr = 0; lyr < 4; lyr++) {
            for (Unit mv = dormantHeads[lyr]; mv != null; mv = mv.owner) {
                if (mv.animation != null) {
                    mv.animation.offsetZ = mv.facing2 & 7;
                }

                // handleIdle runs only when handleAction returns -1 for action 1.
                if (-1 == mv.handleAction(1, -1, -1)) {
                    mv.handleIdle();
                }

                // Runs once per dormant kind 505 unit. Each one takes 10 from player.stats[15]
                // while status 0x100000 is set, and the value bottoms out at 0, which also clears
                // the status. Example: 25 becomes 15, then 5, then 0.
                if (mv.kind == 505 && player.stats[15] != 0) {
                    int cramp = player.stats[15];
                    if (player.hasStatus(0x100000)) {
                        cramp -= 10;
                    }
                    if (cramp <= 0) {
                        player.clearStatus(0x100000);
                        cramp = 0;
                    }
                    player.stats[15] = cramp;
                }
            }
        }
    } // end refreshActiveLists

    /** Unlinks every unit of every layer, active and dormant. */
    static void processLayers() {
        // Each unlink moves the head to the next unit, so these loops end once the lists are
        // empty. Every unit also gets action 9 through unlink.
        for (int scene = 0; scene < 4; scene++) {
            while (pool[scene] != null) {
                pool[scene].unlink(scene);
            }
            while (dormantHeads[scene] != null) {
                dormantHeads[scene].unlink(scene);
            }
        }
    }

    /**
     * Insert a unit into the active list of layer 1, sorted ascending by sortOrder().
     */
    private static void insertActiveSorted(Unit j, int scene) {
        Unit uz = null, ut;
        ut = pool[1];
        while (ut != null) {
            // Using <= puts a new unit ahead of existing units with the same sort key, so the
            // newest comes first.
            if (j.sortOrder() <= ut.sortOrder()) {
                break;
            }
            uz = ut;
            ut = ut.target;
        }
        j.prevActor = uz;
        j.target = ut;
        if (uz == null) {
            pool[1] = j;
        } else {
            uz.target = j;
        }
        if (ut != null) {
            ut.prevActor = j;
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

    /** Marks this unit removed and unlinks it from the active and dormant lists of a layer. */
    private void unlink(int scene) {
        // Action 9 runs while the unit is still linked and not yet flagged 0x08000000.
        handleAction(9, 0, 0);
        // Only units flagged 0x20000000 with lifetime below -3000 are counted in staticCount.
        if (hasFlag(0x20000000) && lifetime < -3000) {
            staticCount--;
        }
        // tickUnits and refreshActiveLists skip units carrying this flag.
        facing2 |= 0x08000000;

        // Detaches from both the active list and the dormant list of the given layer, and clears
        // all four links. A unit that was only in one list leaves the other list's head unchanged.
        if (prevActor != null) {
            prevActor.target = target;
        } else {
            pool[scene] = target;
        }
        if (target != null) {
            target.prevActor = prevActor;
        }
        target = null;
        prevActor = null;

        if (nextLink != null) {
            nextLink.owner = owner;
        } else {
            dormantHeads[scene] = owner;
        }
        if (owner != null) {
            owner.nextLink = nextLink;
        }
        owner = null;
        nextLink = null;
    }

    /** Find an active unit of layer 1 by its lifetime token. */
    public static Unit findById(int token) {
        // Negative tokens never match. Only layer 1's active list is searched, and the first match
        // wins.
        if (token < 0) return null;
        for (Unit j = pool[1]; j != null; j = j.target) {
            if (j.lifetime == token) {
                return j;
            }
        }
        return null;
    }

    /**
     * The stats layout is: 0 lifetime, 1 x, 2 y, 3 animation, 4 facing2, 5 extraFlags, 6 and 7
     * subtype indices. The array itself is kept as stats2, not copied.
     */
    private void init(int kind, int[] stats, Sequence seq) {
        this.kind = kind;
        lifetime = stats[0];

        lastPosX  = posX  = stats[1];
        cooldown2 = posY  = stats[2];
        // Fixed point with 8 fraction bits, so posX 10 is stored as 2560.
        anchorX  = (posX << 8);
        anchorX2 = (posY << 8);
        resetMotion();
        facing2 = stats[4];
        extraFlags = stats[5];

        // 70 is at least 30, which selects the quarter-view visibility window in
        // refreshActiveLists.
        angle = 70;

        this.stats2 = stats;
        bounds     = new int[4];

        Unit uj = this;
        int len = getDistanceB(uj.kind, 13);
        int cnt = getDistanceA(uj.kind, 13);
        if (len > 0) uj.links = new Unit[len];
        if (cnt > 0) uj.stats = new int[cnt];

        // Pick the sequence from the sprite index tables when none is given
        Sequence ld1 = seq;
        if (seq == null && uj.kind > -1 && uj.kind < 500) {
            int sid = SpriteIndexTable.indices[uj.kind];

            // Subtype indices must fit their tables: 0 to 3 for kind 16, only 0 for kind 12, and
            // below 25 or 18 for kinds 14 and 22. A -1 from the table keeps the default only for
            // kind 14. For kinds 12 and 22 it leaves the unit with no sequence.
            switch (uj.kind) {
                case 12:
                    sid = leftTable[uj.stats2[7]];
                    break;
                case 14:
                    if (leftBounds[uj.stats2[6]] != -1) sid = leftBounds[uj.stats2[6]];
                    break;
                case 16:
                    sid = bitMasks[uj.stats2[6]];
                    break;
                case 22:
                    sid = bottomBounds[uj.stats2[6]];
                    break;
                default:
                    break;
            }

            if (sid != -1) {
                ld1 = Game.sequences[sid];
            }
        }
        if (ld1 != null) {
            uj.animation = new SoundPlayer(ld1, uj.posX, uj.posY);
            if (uj.animation != null) {
                uj.playAnim(stats[3]);

                if (uj.kind == -2 && stats[3] == 4) {
                    uj.animation.pendingFrame = 1;
                }
            }
        }

        uj.computeBounds();

        switch (uj.kind) {
            case -2:
                uj.playAnimWith(uj.animation.sequenceIndex, -1);
                break;

            case 0:
                // Each kind 0 unit created replaces the global player.
                player = uj;
                break;

            default:
                break;
        }

        // Kinds 500 and above and negative kinds skip the initial moveTo.
        if (uj.kind > -1 && uj.kind < 500) {
            uj.moveTo(-1, -1);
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
}
