/**
 * Event 0 updates the unit for one tick, event 1 draws it, and event 3 sets velocity and animation
 * for the current motion and state. Codes from 1035 upward are actions and hits whose parameters
 * are read from the static fields.
 */
final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
    static Unit[] pool = new Unit[4];
    /**
     * Motion values are multiples of 65536. 65536 runs updateNormal, 131072 updateAttack and
     * 196608 updateHurt. 262144 is airborne and skips think and the terrain push.
     */
    public int motion;
    public int state;
    public int timer;
    public static int globalFlags;
    public static int globalMode;
    private static int knockDirection = 0;
    static Unit selected = null;
    private static int spawnTimer;
    private static int waveIndex;
    static int viewX;
    static int viewY;
    static int tick;
    private static int baseScale = 256;
    private static int enemyCount;
    static Unit player;
    private static int[] scratch = new int[4];
    private static Unit[] allUnits = new Unit[250];
    private static Unit[][] actorGrid = new Unit[11][];
    private static int[] bounds2 = new int[4];
    private static short[] angleTable;
    Unit target;
    int kind;
    int posX;
    int posY;
    private int angle2;
    private int anchorX;
    private int anchorX2;
    int velX;
    int velY;
    int accelX;
    private int deltaX;
    private int anchorY;
    /**
     * This field holds a motion in its upper 16 bits and a state in its lower 16, and is reset to
     * this value after being read.
     */
    int checksum = -86065491;
    private int fireMode;
    /**
     * The code uses these entries as follows. stats[0] is a slot index, with -1 for none. stats[1]
     * and stats[2] are the target x and y, with stats[2] also the ground y. stats[5] is the tick
     * of the first hit. stats[7] and stats[8] are the dodge window and count. stats[9] is the
     * saved kind.
     */
    int[] stats;
    /**
     * links[0] is the unit whose slot this one holds, links[3] is the projectile this unit owns,
     * and links[4] is the unit it follows.
     */
    Unit[] links;
    SoundPlayer animation;
    int[] stats2;
    boolean[] keyStates = new boolean[8];
    boolean[] blockedDirs = new boolean[8];
    private static short[] distanceTableA;
    private static short[] cosTable;
    static int[] angleTable2;
    private static Unit attacker;
    private static int lastAction;
    private static int actionParam;
    private static int actionParam2;
    private static int rotation;
    private static int[] codeTable;
    static int scale;
    private static boolean frozen;
    private static int grabSlot;
    public static int weaponSlot;
    static boolean bossActive;
    static boolean cameraLocked;
    private static byte[] frameData;
    static int areaLeft;
    static int areaTop;
    static int[] comboTable;
    static int areaRight;
    static int areaBottom;
    private static int[] spawnTable;
    private static int minRoamX;
    private static int maxRoamX;
    public static byte[] spriteData;
    private static boolean tutorial;

    // Dispatches an event or action code to this unit; always returns 1.
    private int handleEvent2(int event) {
        dispatch: switch (event) {
            case -4:
                preloadAnimation(kind, 2);
                preloadAnimation(kind, 9);
                preloadAnimation(kind, 11);
                preloadAnimation(kind, 12);
                preloadFrames(kind, 14, 5);
                loadEffect(kind, 62);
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
                    setState(65536, 0);
                    break;
                }
            case -1:
                {
                    setState(65536, 0);
                    int[] config = getConfig();
                    setHitBox(config[6], config[8], config[7], config[9]);
                    // A stats2[13] of -1 means the maximum HP comes from config[0].
                    if (stats2[13] != -1) {
                        setMaxHp(stats2[13]);
                    } else {
                        setMaxHp(config[0]);
                    }
                    setHp(getMaxHp());
                    this.stats[0] = -1;
                    // stats[9] keeps the original kind so that event -2 can restore it later.
                    this.stats[9] = kind;
                    if (stats2.length > 12 && stats2[12] != -1) {
                        links[4] = findById(stats2[12]);
                    }
                    if (kind == 20) {
                        this.stats[10] = 1;
                    }
                    int[] display = getDisplayInfo();
                    byte[] colour = {(byte) display[0], (byte) display[1], (byte) display[2], (byte) display[3]};
                    // scratch is a shared static buffer. The attack box spans 26 pixels to each
                    // side and 7 pixels up and down.
                    scratch[0] = -26;
                    scratch[1] = -7;
                    scratch[2] = 26;
                    scratch[3] = 7;
                    setAttackBox(scratch);
                    this.stats[5] = 0;
                    this.stats[7] = -1;
                    this.stats[8] = 0;
                    this.stats[11] = 0;
                    this.stats[13] = 0;
                    break;
                }
            case 0:
                if (hasFlag(64) && state != 101) {
                    Game.flashR = 15;
                    Game.flashG = 15;
                    Game.flashB = 15;
                    player.stats[11] = 0;
                    Game.flashMode = 1;
                }
                // think() is skipped while airborne, in states 6 and 101, and when stats[6] is 1.
                // Movement below still runs.
                if (motion != 262144 && state != 6 && state != 101 && this.stats[6] != 1) {
                    if (kind == 20 && hasFlag(2048)) {
                        // A kind 20 unit holding flag 2048 posts event 2032 to the player when it
                        // is within 80 pixels. It gives up 75 ticks after stats[12]. Either way,
                        // the flag and stats[10] are cleared, so this happens only once.
                        if (distance(posX - player.posX, posY - player.posY) <= 80) {
                            player.postEvent(2032, 0, 0, 0, this);
                            clearFlag(2048);
                            this.stats[10] = 0;
                        } else if (tick - this.stats[12] > 75) {
                            clearFlag(2048);
                            this.stats[10] = 0;
                        }
                    }
                    think();
                }
                // Units with flags 1 and 2 skip the whole movement pass while the player is not in
                // state 10, or while they are more than 18 pixels past the right edge of the view.
                // The same happens when the player has flag 2048 and the unit is off screen. In
                // those cases the terrain push, slot release, motion update and animation are all
                // skipped.
                if (hasFlag(1) && hasFlag(2) && (player.state != 10 || viewX + 176 + 18 < posX)
                        || player.hasFlag(2048) && !isInView(posX, posY)) {
                    break;
                }
                move();
                // Push the unit out of solid terrain
                if (motion != 262144 && Game.terrainAt(posX, posY) != 0) {
                    // Terrain cells are 15 pixels wide. A remainder above 7 rounds to the next
                    // cell. For example, posX 52 stays in cell 3, while posX 53 leans to cell 4.
                    int roundX = posX % 15 > 7 ? 1 : 0;
                    int roundY = posY % 15 > 7 ? 1 : 0;
                    int cellX = posX / 15;
                    int cellY = posY / 15;
                    // If the whole cell is solid, the unit moves one full cell into the first free
                    // neighbour of the nearest cell. Neighbours are tried in the order right,
                    // left, below, above. If none is free, the unit stays where it is.
                    if (Game.cellAt(cellX, cellY) != 0) {
                        int nearX = cellX + roundX;
                        int nearY = cellY + roundY;
                        if (Game.cellAt(nearX + 1, nearY) == 0) {
                            posX += 15;
                        } else if (Game.cellAt(nearX - 1, nearY) == 0) {
                            posX -= 15;
                        } else if (Game.cellAt(nearX, nearY + 1) == 0) {
                            posY += 15;
                        } else if (Game.cellAt(nearX, nearY - 1) == 0) {
                            posY -= 15;
                        }
                    } else if (Game.terrainAt(posX - (deltaX >> 8), posY) == 0) {
                        setX(fromFixed(anchorX - deltaX));
                    } else if (Game.terrainAt(posX, posY - (anchorY >> 8)) == 0) {
                        setY(fromFixed(anchorX2 - anchorY));
                    } else {
                        setX(fromFixed(anchorX - deltaX));
                        setY(fromFixed(anchorX2 - anchorY));
                    }
                    // A push out of terrain cancels the current action and returns the unit to
                    // normal state 1. States 0 and 203 and the hurt motion are left as they are.
                    if (state != 0 && state != 203 && motion != 196608) {
                        setState(65536, 1);
                    }
                }
                // Give the slot back to the linked unit once it is out of reach
                if (links[0] != null && !isWithinReach(links[0].posX, links[0].posY) && this.stats[0] != -1 && !holdsSlot(this.stats[0], links[0])) {
                    // Which array gets the slot back depends on the unit's side. stats[0] must be
                    // reset to -1 together with clearing links[0], so the same slot is never
                    // released twice.
                    if (isOnLeft()) {
                        links[0].keyStates[this.stats[0]] = true;
                    } else {
                        links[0].blockedDirs[this.stats[0]] = true;
                    }
                    this.stats[0] = -1;
                    links[0] = null;
                }
                switch (motion) {
                    case 65536:
                        updateNormal();
                        break;
                    case 131072:
                        updateAttack();
                        break;
                    case 196608:
                        updateHurt();
                        break;
                    case 262144:
                        {
                            Unit unit = this;
                            switch (state) {
                                case 200:
                                    // In the airborne motion, stats[2] is the ground y. When the
                                    // unit reaches it, the unit lands there and continues in
                                    // sub-state 201. Event 2013 sets this ground y from rotation.
                                    if (unit.posY >= unit.stats[2]) {
                                        unit.posY = unit.stats[2];
                                        unit.setSubState(201);
                                    }
                                    break;
                                case 203:
                                    // The unit travels toward (stats[1], stats[2]). It snaps to
                                    // that point and returns to normal state 1 once it passes the
                                    // target on either axis.
                                    if (unit.velX > 0) {
                                        if (unit.posX > unit.stats[1]) {
                                            unit.posX = unit.stats[1];
                                            unit.posY = unit.stats[2];
                                            unit.setState(65536, 1);
                                        }
                                    } else if (unit.velX < 0 && unit.posX < unit.stats[1]) {
                                        unit.posX = unit.stats[1];
                                        unit.posY = unit.stats[2];
                                        unit.setState(65536, 1);
                                    }
                                    if (unit.velY > 0) {
                                        if (unit.posY > unit.stats[2]) {
                                            unit.posX = unit.stats[1];
                                            unit.posY = unit.stats[2];
                                            unit.setState(65536, 1);
                                        }
                                        break;
                                    }
                                    // This check also runs when velY is zero, so a unit above its
                                    // target y snaps as soon as it arrives.
                                    if (unit.posY < unit.stats[2]) {
                                        unit.posX = unit.stats[1];
                                        unit.posY = unit.stats[2];
                                        unit.setState(65536, 1);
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
                animate();
                break;
            case 1:
                {
                    // An idle unit in state 0 is drawn only in a cutscene, in scenes 17 and 29,
                    // when the player has flag 64, or when the unit itself has flag 1.
                    if (state == 0 && !Game.isCutscene() && Game.sceneId != 17 && Game.sceneId != 29 && !player.hasFlag(64) && !hasFlag(1)) {
                        break;
                    }
                    if (state == 23) {
                        // The fade-in effect runs at 10 per tick up to 90 alpha, then holds at
                        // 100. For the first 20 ticks only the effect is drawn, not the unit.
                        int alpha = 100;
                        if (timer < 10) {
                            alpha = timer * 10;
                        }
                        Game.sprites[20].drawFaded(Game.graphics, timer % Game.sprites[20].getFrameCount(4), posX - viewX, posY - viewY - 30, alpha);
                        if (timer < 20) {
                            break;
                        }
                    }
                    int[] display = getDisplayInfo();
                    // Health bar
                    if (state != 101 && state != 102 && !Game.isCutscene() && player.state != 10) {
                        // scale is a percentage applied to screen coordinates: at 100, positions
                        // are unchanged, and at 50 they are halved.
                        int barX = (posX - (isFlipped() ? display[6] : display[7]) - viewX) * scale / 100;
                        int barY = (posY - display[8] - viewY) * scale / 100;
                        Game.sprites[4].drawFrame(Game.graphics, 0, 0, barX, barY, 0);
                        int barWidth = Game.sprites[4].getFrameWidth(1);
                        // Integer division can round a low but non-zero HP down to nothing. For
                        // example, HP 1 of 100 on a 40-pixel bar gives 0, so the fill is forced to
                        // 2 pixels. getMaxHp() is the divisor and must be non-zero while the bar
                        // is drawn.
                        int fill = getHp() * barWidth / getMaxHp();
                        if (fill == 0 && state != 101 && state != 102) {
                            fill = 2;
                        }
                        int barHeight = Game.barHeight;
                        Game.setClip(Game.graphics, barX + 2, barY, fill, barHeight);
                        Game.sprites[4].drawFrame(Game.graphics, 1, 0, barX, barY, 0);
                        // This restores the full 176 x 220 clip after clipping the fill.
                        Game.setClip(Game.graphics, 0, 0, 176, 220);
                    }
                    // Shadow
                    if (state != 102 && motion != 262144 && !hasFlag(1024)) {
                        int shadowX = (posX - viewX) * scale / 100;
                        int shadowY = (this.stats[2] - viewY) * scale / 100;
                        if (kind == 32) {
                            shadowX += isFlipped() ? 10 : -10;
                        }
                        if (motion == 262144) {
                            Game.graphics.setColor(0);
                            Game.fillArc(Game.graphics, shadowX - 18, shadowY - 5, 37, 11, 0, 360);
                        } else {
                            Game.graphics.setColor(0);
                            // The shadow is a 37 x 11 ellipse, centred on the unit's x and placed
                            // 5 pixels above its feet.
                            int groundY = (posY - viewY) * scale / 100 - 5;
                            Game.fillArc(Game.graphics, shadowX - 18, groundY, 37, 11, 0, 360);
                        }
                    }
                    if (kind == 32) {
                        draw();
                        break;
                    }
                    if (kind == 27) {
                        animation.mode = 2;
                        draw();
                        break;
                    }
                    if (state != 102) {
                        draw();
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
                switch (motion) {
                    case 65536:
                        {
                            Unit unit = this;
                            switch (state) {
                                case 1:
                                    // A kind 20 unit that still has stats[10] set, but no longer
                                    // flag 2048, goes to sub-state 21 instead of idling.
                                    if (unit.kind == 20 && unit.stats[10] == 1 && !unit.hasFlag(2048)) {
                                        unit.setSubState(21);
                                        break dispatch;
                                    }
                                    unit.stats[1] = 0;
                                    unit.stats[2] = 0;
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(22);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(49);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.setAnimation(0);
                                        break dispatch;
                                    }
                                    unit.setAnimation(0);
                                    break dispatch;
                                case 2:
                                case 10:
                                case 12:
                                    if (unit.kind == 31) {
                                        unit.setAnimation(23);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(50);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] != 35) {
                                        unit.setAnimation(5);
                                        break dispatch;
                                    }
                                    break;
                                case 6:
                                    unit.stats[11] = 0;
                                    unit.halt();
                                    if (unit.getAnimFrame() == 12) {
                                        // At animation frame 12, the target is set 150 pixels
                                        // ahead in the facing direction. Otherwise the unit turns
                                        // toward the player.
                                        int offset = unit.isFlipped() ? -150 : 150;
                                        unit.stats[1] = unit.posX + offset;
                                        unit.stats[2] = unit.posY;
                                    } else {
                                        if (unit.posX < player.posX) {
                                            unit.setFlipped(false);
                                        } else {
                                            unit.setFlipped(true);
                                        }
                                        if (unit.kind == 32) {
                                            unit.stats[13] = 2;
                                        }
                                    }
                                    if (unit.kind == 31) {
                                        if (unit.hasFlag(4) && unit.getAnimFrame() != 12) {
                                            unit.stats[1] = unit.stats[1] + (unit.isFlipped() ? -30 : 30);
                                            unit.animation.play(32, 1);
                                            break dispatch;
                                        }
                                        unit.animation.play(30, 1);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.animation.play(57, 1);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.animation.play(12, 1);
                                        break dispatch;
                                    }
                                    unit.animation.play(12, 1);
                                    break dispatch;
                                case 7:
                                    {
                                        // Pick a random roaming target near the current position
                                        int left = unit.posX - 50;
                                        int right = unit.posX + 50;
                                        int[] config = unit.getConfig();
                                        // The roaming range is posX ± 50. It is clamped inside the
                                        // view by the config[11] margin, and also by minRoamX and
                                        // maxRoamX when both are non-zero. For example, with posX
                                        // 100, viewX 0 and a margin of 20, the range is 50 to 150.
                                        if (left < viewX + config[11]) {
                                            left = viewX + config[11];
                                        }
                                        if (right > viewX + 176 - config[11]) {
                                            right = viewX + 176 - config[11];
                                        }
                                        if (minRoamX != 0 && maxRoamX != 0) {
                                            if (left < minRoamX) {
                                                left = minRoamX;
                                            }
                                            if (right > maxRoamX) {
                                                right = maxRoamX;
                                            }
                                        }
                                        // An empty range means there is no room to roam, so the
                                        // unit idles instead.
                                        if (left >= right) {
                                            unit.setAnimation(0);
                                            break dispatch;
                                        }
                                        unit.stats[1] = Game.randomBetween(left, right);
                                        unit.stats[2] = unit.posY;
                                        if (unit.stats[1] > unit.posX) {
                                            // 768 is 3 << 8, so the unit roams at 3 pixels per
                                            // tick in 8-bit fixed point.
                                            unit.velX = 768;
                                        } else {
                                            unit.velX = -768;
                                        }
                                        if (unit.kind == 31) {
                                            unit.setAnimation(23);
                                            break dispatch;
                                        }
                                        if (unit.kind == 35) {
                                            unit.setAnimation(50);
                                            break dispatch;
                                        }
                                        if (unit.kind != 32 && unit.stats[9] != 35) {
                                            unit.setAnimation(5);
                                            break dispatch;
                                        }
                                        unit.setAnimation(5);
                                        break dispatch;
                                    }
                                case 8:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(25);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(25);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.setAnimation(7);
                                        break dispatch;
                                    }
                                    unit.setAnimation(7);
                                    break dispatch;
                                case 9:
                                    unit.velX = -768;
                                    unit.stats[1] = 100;
                                    unit.setFlipped(true);
                                    if (unit.kind == 31) {
                                        unit.setAnimation(23);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(50);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] != 35) {
                                        unit.setAnimation(5);
                                        break dispatch;
                                    }
                                    break;
                                case 13:
                                    unit.links[3] = null;
                                    unit.animation.play(16, 1);
                                    break dispatch;
                                case 14:
                                    {
                                        unit.setAnimation(5);
                                        int speed = unit.getConfig()[2] << 8;
                                        if (unit.isFlipped()) {
                                            // The speed sign is the opposite of the current
                                            // facing, and the facing is then set from velX. So
                                            // this state turns the unit around and walks it the
                                            // other way.
                                            unit.velX = speed;
                                        } else {
                                            unit.velX = -speed;
                                        }
                                        unit.velY = 0;
                                        if (unit.velX < 0) {
                                            unit.setFlipped(true);
                                            break dispatch;
                                        }
                                        unit.setFlipped(false);
                                        break dispatch;
                                    }
                                case 15:
                                    {
                                        unit.playAnimThen(18, 65536, 1);
                                        // Double the walking speed in 8-bit fixed point: config[2]
                                        // of 3 gives 1536. The unit moves left only when it is
                                        // flipped and left of the view centre (viewX + 88 on a
                                        // 176-wide view). Otherwise it goes right and faces right.
                                        int speed = unit.getConfig()[2] << 1 << 8;
                                        if (unit.isFlipped() && unit.posX < viewX + 88) {
                                            unit.velX = -speed;
                                        } else {
                                            unit.velX = speed;
                                        }
                                        if (unit.velX > 0) {
                                            unit.setFlipped(false);
                                        }
                                        unit.velY = 0;
                                        break dispatch;
                                    }
                                case 17:
                                    if (unit.links[3] != null) {
                                        unit.links[3].remove();
                                    }
                                    unit.stats[1] = 0;
                                    unit.stats[2] = 0;
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(22);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(49);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.setAnimation(0);
                                        break dispatch;
                                    }
                                    unit.setAnimation(0);
                                    break dispatch;
                                case 18:
                                    if (unit.velX < 0) {
                                        unit.setFlipped(true);
                                    } else {
                                        unit.setFlipped(false);
                                    }
                                    if (unit.kind == 31) {
                                        unit.setAnimation(23);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(50);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] != 35) {
                                        unit.setAnimation(5);
                                        break dispatch;
                                    }
                                    break;
                                case 19:
                                    {
                                        unit.cancelAttack();
                                        if (unit.kind == 31) {
                                            // stats[7] is the tick that opened a 120-tick window,
                                            // and stats[8] counts the dodges inside it. The first
                                            // dodge sets the count to 0 and the next four raise it
                                            // to 4. The sixth dodge within the window switches to
                                            // attack state 16 and sets both fields to -1, which
                                            // starts a new window next time.
                                            if (tick - unit.stats[7] < 120 && unit.stats[7] != -1) {
                                                if (unit.stats[8] < 4) {
                                                    unit.playAnimThen(45, 65536, 1);
                                                    unit.stats[8]++;
                                                } else {
                                                    unit.stats[7] = -1;
                                                    unit.stats[8] = -1;
                                                    unit.playAnimThen(45, 131072, 16);
                                                }
                                            } else {
                                                unit.stats[7] = tick;
                                                unit.stats[8] = 0;
                                                unit.playAnimThen(45, 65536, 1);
                                            }
                                        } else if (unit.kind == 35) {
                                            if (!unit.hasFlag(64) && (lastAction == 2001 || lastAction == 2002 || lastAction == 2003 || lastAction == 2004
                                                    || lastAction == 2025)) {
                                                unit.playAnimThen(54, 131072, 16);
                                            } else {
                                                unit.playAnimThen(52, 65536, 1);
                                            }
                                        }
                                        int[] config = unit.getConfig();
                                        // The unit moves away from the player at twice config[3],
                                        // and the facing set below keeps it turned toward the
                                        // player while it backs off.
                                        int speed = config[3] << 1 << 8;
                                        if (unit.posX < player.posX) {
                                            unit.velX = -speed;
                                        } else {
                                            unit.velX = speed;
                                        }
                                        if (unit.velX > 0) {
                                            unit.setFlipped(true);
                                        } else {
                                            unit.setFlipped(false);
                                        }
                                        // Backing off stops once the unit is outside the view
                                        // minus the config[11] margin. Inside the margin, it also
                                        // stops if the terrain cell 15 pixels to the side is
                                        // solid.
                                        if (unit.posX >= viewX + config[11] && unit.posX <= viewX + 176 - config[11]) {
                                            if (unit.posX < 0 && Game.terrainAt(unit.posX - 15, unit.posY) != 0
                                                    || unit.posX > 0 && Game.terrainAt(unit.posX + 15, unit.posY) != 0) {
                                                unit.halt();
                                            }
                                            break dispatch;
                                        }
                                        unit.halt();
                                        break dispatch;
                                    }
                                case 20:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(47);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(53);
                                    }
                                    break dispatch;
                                case 22:
                                    if (unit.kind == 31) {
                                        unit.setAnimation(23);
                                    } else if (unit.kind == 35) {
                                        unit.setAnimation(50);
                                    } else {
                                        unit.setAnimation(5);
                                    }
                                    // The follow point is 30 pixels behind links[4], or in front
                                    // of it when links[4] has flag 1. links[4] must be non-null
                                    // here; it is set on init from stats2[12].
                                    unit.stats[1] = unit.links[4].posX + (unit.links[4].isFlipped() ? 30 : -30);
                                    unit.stats[2] = unit.links[4].posY;
                                    if (unit.links[4].hasFlag(1)) {
                                        unit.stats[1] = unit.links[4].posX + (unit.links[4].isFlipped() ? -30 : 30);
                                    }
                                    break dispatch;
                                case 23:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(22);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(49);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.setAnimation(0);
                                        break dispatch;
                                    }
                                    unit.setAnimation(0);
                                    break dispatch;
                                case 24:
                                    {
                                        Unit destination;
                                        // This is a two-step lookup through stats2[8]. The first
                                        // findById result is dereferenced without a check, so it
                                        // must resolve to a unit. Only a missing final destination
                                        // drops back to state 1.
                                        if ((destination = findById(findById(unit.stats2[8]).stats2[8])) == null) {
                                            unit.setSubState(1);
                                            break dispatch;
                                        }
                                        unit.stats[1] = destination.posX;
                                        unit.stats[2] = destination.posY;
                                        int[] velocity = unit.velocityToward(toFixed(unit.getConfig()[2]), unit.stats[1], unit.stats[2]);
                                        unit.velX = velocity[0];
                                        unit.velY = velocity[1];
                                        if (unit.velX > 0) {
                                            unit.setFlipped(false);
                                        } else if (unit.velX < 0) {
                                            unit.setFlipped(true);
                                        }
                                        if (unit.kind == 31) {
                                            unit.setAnimation(23);
                                            break dispatch;
                                        }
                                        if (unit.kind == 35) {
                                            unit.setAnimation(50);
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
                            unit.setAnimation(5);
                            break;
                        }
                    case 131072:
                        {
                            Unit unit = this;
                            switch (state) {
                                case 5:
                                case 11:
                                case 16:
                                    {
                                        unit.halt();
                                        int nextState = 1;
                                        // The projectile and the shooter link to each other
                                        // through links[0] and links[3]. The hit and kill paths
                                        // use links[3] to remove the projectile when the attack is
                                        // interrupted.
                                        if (unit.kind == 6) {
                                            if (unit.stats2[6] == 4) {
                                                nextState = 14;
                                            }
                                            unit.playAnimThen(11, 65536, nextState);
                                            Unit spawned = spawn(0, unit.posX, unit.posY, player.angle2 + 1, Game.sprites[8]);
                                            spawned.setFlipped(unit.isFlipped());
                                            spawned.links[0] = unit;
                                            unit.links[3] = spawned;
                                            break;
                                        }
                                        if (unit.kind == 27) {
                                            if (unit.stats2[6] == 4) {
                                                nextState = 14;
                                            }
                                            unit.playAnimThen(17, 65536, nextState);
                                            Unit spawned = spawn(4, unit.posX, unit.posY, player.angle2 + 1, Game.sprites[8]);
                                            spawned.setFlipped(unit.isFlipped());
                                            spawned.fireMode = 1;
                                            spawned.links[0] = unit;
                                            unit.links[3] = spawned;
                                            break;
                                        }
                                        if (unit.kind == 31) {
                                            unit.playAnimThen(29, 65536, 1);
                                            break;
                                        }
                                        if (unit.kind == 35) {
                                            if (unit.state == 16) {
                                                // In state 16, a kind 35 unit lunges forward at
                                                // config[3] in its facing direction while the
                                                // animation plays.
                                                int speed = unit.getConfig()[3] << 8;
                                                if (unit.isFlipped()) {
                                                    unit.velX = -speed;
                                                } else {
                                                    unit.velX = speed;
                                                }
                                                unit.playAnimThen(55, 65536, 1);
                                                break;
                                            }
                                            unit.playAnimThen(56, 65536, 1);
                                            break;
                                        }
                                        if (unit.kind != 32 && unit.stats[9] != 35) {
                                            unit.playAnimThen(11, 65536, 1);
                                            break;
                                        }
                                        unit.playAnimThen(11, 65536, 1);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 196608:
                        {
                            Unit unit = this;
                            halt();
                            switch (unit.state) {
                                case 100:
                                    {
                                        if (player.state == 2 || player.state == 16 || player.state == 3) {
                                            Game.playSound(8);
                                        }
                                        if (unit.getAnimFrame() == 6) {
                                            // baseScale returns to 256 once the hurt animation
                                            // reaches frame 6.
                                            baseScale = 256;
                                        }
                                        if (unit.posX > player.posX) {
                                            unit.setFlipped(true);
                                        } else {
                                            unit.setFlipped(false);
                                        }
                                        // At frame 13 of the hurt animation, a kind 20 unit
                                        // removes the projectile it owns.
                                        if (unit.kind == 20 && unit.getAnimFrame() == 13 && unit.links[3] != null) {
                                            unit.links[3].remove();
                                            unit.links[3] = null;
                                        }
                                        switch (lastAction) {
                                            case 2001:
                                            case 2004:
                                                if (unit.stats[9] == 35) {
                                                    unit.playAnimThen(3, 65536, 1);
                                                    break;
                                                }
                                                unit.playAnimThen(3, 65536, 1);
                                                break;
                                            case 2002:
                                                if (unit.kind != 32 && unit.stats[9] != 35) {
                                                    unit.playAnimThen(4, 65536, 1);
                                                    break;
                                                }
                                                unit.playAnimThen(4, 65536, 1);
                                                break;
                                            case 2003:
                                            case 2006:
                                            case 2012:
                                            case 2018:
                                            case 2023:
                                            case 2024:
                                            case 2027:
                                                if (unit.kind == 31) {
                                                    unit.animation.play(41, 1);
                                                    break;
                                                }
                                                if (unit.kind == 35) {
                                                    if (player.state == 10 && player.links[weaponSlot] != null) {
                                                        unit.animation.play(62, 1);
                                                        break;
                                                    }
                                                    unit.animation.play(51, 1);
                                                    break;
                                                }
                                                if (unit.stats[9] == 35) {
                                                    unit.animation.play(9, 1);
                                                    break;
                                                }
                                                unit.animation.play(9, 1);
                                                break;
                                            case 2005:
                                            case 2025:
                                                if (unit.kind == 31) {
                                                    unit.animation.play(44, 1);
                                                    break;
                                                }
                                                if (unit.kind == 35) {
                                                    unit.animation.play(51, 1);
                                                    break;
                                                }
                                                if (unit.stats[9] == 35) {
                                                    unit.animation.play(15, 1);
                                                    break;
                                                }
                                                unit.animation.play(15, 1);
                                                break;
                                            case 2016:
                                            case 2022:
                                                if (unit.kind == 31) {
                                                    unit.playAnimThen(46, 65536, 1);
                                                    break;
                                                }
                                                if (unit.stats[9] == 35) {
                                                    unit.playAnimThen(8, 65536, 1);
                                                    break;
                                                }
                                                unit.playAnimThen(8, 65536, 1);
                                                break;
                                            case 2019:
                                                if (unit.kind == 31) {
                                                    unit.animation.play(36, 1);
                                                    break;
                                                }
                                                if (unit.kind == 35) {
                                                    unit.animation.play(51, 1);
                                                    break;
                                                }
                                                unit.animation.play(1, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        // After event 2004, the unit is pushed out to at least 230
                                        // pixels from the attacker, on the side chosen by
                                        // isFacing(1). For example, with the attacker at x 500,
                                        // the unit is moved to x 270 or 730.
                                        if (lastAction == 2004 && Math.abs(attacker.posX - unit.posX) < 230) {
                                            if (attacker.isFacing(1)) {
                                                unit.setX(attacker.posX - 230);
                                            } else {
                                                unit.setX(attacker.posX + 230);
                                            }
                                        }
                                        unit.setCounter(0);
                                        break;
                                    }
                                case 101:
                                    if (lastAction != 2023) {
                                        Game.playSound(19);
                                    }
                                    if (unit.getAnimFrame() == 6) {
                                        baseScale = 256;
                                    }
                                    // On death, the unit frees any slot it holds on links[0] in
                                    // the same way as the out-of-reach release.
                                    if (unit.stats[0] != -1 && unit.links[0] != null) {
                                        if (unit.isOnLeft()) {
                                            unit.links[0].keyStates[unit.stats[0]] = true;
                                        } else {
                                            unit.links[0].blockedDirs[unit.stats[0]] = true;
                                        }
                                        unit.stats[0] = -1;
                                        unit.links[0] = null;
                                    }
                                    // The unit named by stats2[11] receives signal 8 when this
                                    // unit dies, provided it still exists.
                                    if (unit.stats2[11] != -1 && findById(unit.stats2[11]) != null) {
                                        findById(unit.stats2[11]).sendSignal(8);
                                    }
                                    Game.killCount++;
                                    // This clears the player's grab link, so the player never
                                    // keeps holding a dead unit.
                                    if (player.links[grabSlot] == unit) {
                                        player.links[grabSlot] = null;
                                    }
                                    // Death knockback is 7680 (30 << 8) away from the attacker.
                                    // Events 2001, 2002 and 2019 use half of that, 3840.
                                    if (lastAction != 2001 && lastAction != 2002 && lastAction != 2019) {
                                        if (lastAction == 2005) {
                                            unit.animation.play(15, 1);
                                            int knockback = attacker.posX > unit.posX ? -7680 : 7680;
                                            unit.velX = knockback;
                                            break;
                                        }
                                        if (unit.kind != 32 && unit.stats[9] != 35) {
                                            unit.animation.play(9, 1);
                                        } else {
                                            unit.animation.play(9, 1);
                                        }
                                        unit.setVelocityX(attacker.posX > unit.posX ? -7680 : 7680);
                                        break;
                                    }
                                    if (unit.kind != 32 && unit.stats[9] != 35) {
                                        unit.animation.play(14, 1);
                                    } else {
                                        unit.animation.play(14, 1);
                                    }
                                    unit.velX = attacker.posX > unit.posX ? -3840 : 3840;
                                    break;
                                case 102:
                                    Game.missileCount++;
                                    unit.spawnEffect(unit.stats2[10], unit.posX, unit.posY, true);
                                    break;
                                case 103:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(38);
                                        break;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(38);
                                        break;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.setAnimation(3);
                                        break;
                                    }
                                    unit.setAnimation(3);
                                    break;
                                case 104:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.playAnimThen(38, 65536, 17);
                                        break;
                                    }
                                    if (unit.kind == 35) {
                                        unit.playAnimThen(38, 65536, 17);
                                        break;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.playAnimThen(3, 65536, 17);
                                        break;
                                    }
                                    unit.playAnimThen(3, 65536, 17);
                                    break;
                                case 105:
                                    unit.halt();
                                    if (unit.kind == 31) {
                                        unit.setAnimation(39);
                                        break;
                                    }
                                    if (unit.kind == 35) {
                                        unit.setAnimation(39);
                                        break;
                                    }
                                    unit.setAnimation(4);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 262144:
                        {
                            Unit unit = this;
                            switch (state) {
                                case 200:
                                    if (!unit.isOnLeft()) {
                                        unit.setAnimation(13);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] != 35) {
                                        unit.setAnimation(17);
                                        break dispatch;
                                    }
                                    break;
                                case 201:
                                    unit.halt();
                                    if (!unit.isOnLeft()) {
                                        unit.playAnimThen(16, 65536, 1);
                                        break dispatch;
                                    }
                                    if (unit.kind == 31) {
                                        unit.playAnimThen(28, 65536, 1);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.playAnimThen(28, 65536, 1);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.playAnimThen(18, 65536, 1);
                                        break dispatch;
                                    }
                                    unit.playAnimThen(18, 65536, 1);
                                    break dispatch;
                                case 202:
                                    if (unit.posX < unit.stats[1]) {
                                        unit.setFlipped(true);
                                    } else {
                                        unit.setFlipped(false);
                                    }
                                    if (!unit.isOnLeft()) {
                                        unit.playAnimThen(12, 262144, 203);
                                        break dispatch;
                                    }
                                    if (unit.kind == 31) {
                                        unit.playAnimThen(26, 262144, 203);
                                        break dispatch;
                                    }
                                    if (unit.kind == 35) {
                                        unit.playAnimThen(26, 262144, 203);
                                        break dispatch;
                                    }
                                    if (unit.stats[9] == 35) {
                                        unit.playAnimThen(16, 262144, 203);
                                        break dispatch;
                                    }
                                    unit.playAnimThen(16, 262144, 203);
                                    break dispatch;
                                case 203:
                                    {
                                        unit.halt();
                                        // 20480 is 80 << 8, the fixed-point speed used to travel
                                        // to the point in stats[1] and stats[2].
                                        int[] velocity = unit.velocityToward(20480, unit.stats[1], unit.stats[2]);
                                        unit.velX = velocity[0];
                                        unit.velY = velocity[1];
                                        if (unit.velX > 0) {
                                            unit.setFlipped(false);
                                        } else {
                                            unit.setFlipped(true);
                                        }
                                        if (!unit.isOnLeft()) {
                                            unit.setAnimation(13);
                                            break dispatch;
                                        }
                                        if (unit.kind == 31) {
                                            unit.setAnimation(27);
                                            break dispatch;
                                        }
                                        if (unit.kind == 35) {
                                            unit.setAnimation(27);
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
                            unit.setAnimation(17);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1035:
                // The push is applied only when the terrain one cell in the push direction is
                // free, and not while stats[6] is 1.
                if (Game.terrainAt(posX + (actionParam < 0 ? -1 : 1) * 15, posY) == 0 && this.stats[6] != 1) {
                    setVelocity(toFixed(actionParam), toFixed(actionParam2));
                }
                break;
            case 1039:
                {
                    setState(65536, 1);
                    break;
                }
            case 1040:
                setFlag(1024);
                break;
            case 1041:
                clearFlag(1024);
                break;
            case 1042:
                {
                    setSubState(20);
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
                                addHp(-actionParam);
                            } else {
                                addHp(-getMaxHp());
                            }
                            if (getHp() == 0) {
                                setState(196608, 101);
                            }
                            break;
                        }
                        // Outside state 8, these events make kind 31 dodge into state 19 instead
                        // of taking damage, and any projectile it has in flight is dropped. State
                        // 6 is not interrupted.
                        if (state != 8 && (event == 2001 || event == 2002 || event == 2003 || event == 2004 || event == 2025)) {
                            if (motion == 131072 && links[3] != null) {
                                links[3].remove();
                                links[3] = null;
                            }
                            if (state != 6) {
                                setState(65536, 19);
                            }
                            break;
                        }
                        // stats[5] records the tick of the first hit that gets through. It is only
                        // written while it is 0, and init and reset clear it.
                        if (this.stats[5] == 0) {
                            this.stats[5] = tick;
                        }
                    } else if (kind == 35) {
                        // While the player is in state 10 with a weapon in weaponSlot, a kind 35
                        // unit facing the knock direction blocks event 2001 with sound 12 and
                        // takes no damage. Otherwise the hit is turned into a 2006 hurt with no HP
                        // loss.
                        if (event == 2001 && player.state == 10 && player.links[weaponSlot] != null) {
                            if (knockDirection > 0 && isFacing(1) || knockDirection < 0 && !isFacing(1)) {
                                Game.playSound(12);
                                break;
                            }
                            Game.showHitEffect(event);
                            lastAction = 2006;
                            setState(196608, 100);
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
                                setState(65536, 19);
                            }
                            break;
                        }
                        if (this.stats[5] == 0) {
                            this.stats[5] = tick;
                        }
                    }
                    // Any other unit that is hit while attacking loses its projectile.
                    if (motion == 131072 && links[3] != null) {
                        links[3].remove();
                        links[3] = null;
                    }
                    // With debugFlags[0] set, every hit removes the full maximum HP.
                    if (!Game.debugFlags[0]) {
                        if (kind == 20 && state == 13) {
                            // A kind 20 unit in state 13 takes an extra tenth from these three
                            // events. For example, actionParam 50 removes 5 + 50 = 55 HP.
                            if (event == 2001 || event == 2002 || event == 2004) {
                                addHp(-actionParam / 10);
                            }
                            addHp(-actionParam);
                        } else {
                            addHp(-actionParam);
                        }
                    } else {
                        addHp(-getMaxHp());
                    }
                    // No hit effect is shown for attackers of kind 38 or for silent attackers.
                    if (attacker.kind != 38 && !attacker.isSilent()) {
                        Game.showHitEffect(event);
                    }
                    if (event == 2005) {
                        addEffect(4, 20, false);
                    }
                    // Units with stats2[6] == 4 never enter the hurt state. Any hit that reaches
                    // this point sends them straight to death state 101.
                    if (getHp() != 0 && stats2[6] != 4) {
                        // A kind 20 unit in state 13 keeps its state after these hits, so no hurt
                        // reaction or knockback is applied.
                        if (kind == 20 && state == 13 && (event == 2001 || event == 2002 || event == 2004)) {
                            break;
                        }
                        if (state == 100) {
                            // Replay the current animation, then return to the saved motion and state
                            int anim = getAnimation();
                            // checksum packs a motion in its upper 16 bits and a state in its
                            // lower 16. For example, motion 131072 with state 5 is stored as
                            // 131077 and splits back into 131072 and 5. The field is reset
                            // straight after it is read, so each saved pair is restored only once.
                            int savedMotion = checksum & ~0xffff;
                            int savedState = checksum & 0xffff;
                            checksum = -86065491;
                            setAnimation(-1);
                            playAnimThen(anim, savedMotion, savedState);
                            cancelAttack();
                        } else {
                            setState(196608, 100);
                        }
                        // Hurt knockback away from the attacker, in 8-bit fixed point: 30 pixels
                        // for 2003, 2005 and 2006, 10 for 2019, and 2 otherwise. Kind 35 gets
                        // none.
                        if (kind != 35) {
                            if (event != 2003 && event != 2006 && event != 2005) {
                                if (event == 2019) {
                                    setVelocityX(attacker.posX > posX ? -2560 : 2560);
                                    break;
                                }
                                setVelocityX(attacker.posX > posX ? -512 : 512);
                                break;
                            }
                            setVelocityX(attacker.posX > posX ? -7680 : 7680);
                        }
                        break;
                    }
                    setState(196608, 101);
                    cancelAttack();
                }
                break;
            case 2008:
                {
                    setState(196608, 103);
                    break;
                }
            case 2009:
                {
                    setState(196608, 104);
                    break;
                }
            case 2013:
                {
                    setState(262144, 200);
                    // The launch velocity arrives in whole pixels and is shifted into 8-bit fixed
                    // point. The unit faces the way it is thrown.
                    setVelocityX(actionParam << 8);
                    velY = actionParam2 << 8;
                    if (velX < 0) {
                        setFlipped(true);
                    } else {
                        setFlipped(false);
                    }
                    this.stats[2] = rotation;
                    break;
                }
            case 2014:
                if (motion == 131072 && links[3] != null) {
                    links[3].remove();
                    links[3] = null;
                }
                if (!Game.debugFlags[0]) {
                    addHp(-actionParam);
                } else {
                    addHp(-getMaxHp());
                }
                if (getHp() == 0) {
                    setState(196608, 101);
                }
                break;
            case 2028:
                {
                    setState(65536, 17);
                    break;
                }
            case 2029:
                {
                    addHp(-actionParam);
                    if (getHp() == 0) {
                        setState(196608, 101);
                        break;
                    }
                    // A unit that survives in state 103 goes to state 8 and records the hit tick
                    // in stats[5]. From states 104 and 17 it returns to state 1, and other states
                    // are left unchanged.
                    if (state == 103) {
                        this.stats[5] = tick;
                        setState(65536, 8);
                        break;
                    }
                    if (state != 104 && state != 17) {
                        break;
                    }
                    setState(65536, 1);
                    break;
                }
            case 2033:
                {
                    if (motion == 131072 && links[3] != null) {
                        links[3].remove();
                        links[3] = null;
                    }
                    // Removing the full maximum HP guarantees death regardless of current HP.
                    addHp(-getMaxHp());
                    setState(196608, 101);
                    break;
                }
            default:
                break;
        }
        return 1;
    }
}
