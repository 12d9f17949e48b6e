/**
 * Each handler here takes an action code and returns 1 when it handled it and -1 when it did not.
 * Code 1 is always the draw pass.
 */
final class Unit implements UnitConstants, GameConstants, ActionCodes {
    static Unit[] clones = new Unit[4];
    public int flags2;
    public int state;
    public int frame;
    public int delay;
    private static int[] cellFlags = new int[150];
    public static int frameCounter;
    public static int cameraY2;
    private static int[] cameraState = new int[5];
    static Unit selected = null;
    private static boolean paused2;
    static int viewX;
    static int viewY;
    static Unit player;
    private static int[] bounds2 = new int[4];
    private static int[] boundsC = new int[4];
    private static Unit[] enemies = new Unit[96];
    /**
     * units and enemies hold 96 slots. Most loops stop at the first null, so live entries must be
     * packed at the front.
     */
    static Unit[] units = new Unit[96];
    private static Unit[][] actorGrid = new Unit[11][];
    private static int[] scratch = new int[4];
    private static short[] angleTable;
    private static int offsetX;
    private static int offsetY;
    Unit owner;
    int kind;
    int variant;
    int posX;
    int posY;
    private int angle;
    int velX;
    int velY;
    int targetX;
    int targetY;
    int timer;
    int phase;
    /**
     * This is the starting value; handleTick restores it before replaying the idle animation.
     */
    int checksum = -86065491;
    int[] stats;
    private int[] bounds;
    Unit[] links;
    SoundPlayer animation;
    int[] stats2;
    boolean[] activeSlots = new boolean[8];
    private static int[] drawOrder;
    static int[] spawnTable;
    private static int actionParam;
    private static int actionParam2;
    static int scale;
    static boolean frozen;
    static boolean hidden;
    static boolean blocked;
    static boolean locked;
    static long lastTime;
    private static byte[] levelData;
    private static byte[] tileData;
    static int[] spawnX;
    static int[] spawnY;
    static int[] spawnKind;
    static int[] spawnFlags;
    private static int[] triggerTable;
    public static byte[] resourceData;
    private static int height;

    private int handleAction4(final int action) {
        // In mode 16 the spawner skips every action except drawing while the area at stats2[1],
        // stats2[2] is out of view, and reports the action as unhandled.
        if (Game.gameMode == 16 && action != 1
                && !overlapsView(this.stats2[1], this.stats2[2], 0, 0, 0)) {
            return -1;
        }
        switch (action) {
            case -4:
                this.cooldowns(this.kind, 6);
                this.cooldowns(this.kind, 2);
                this.addPairEntry(this.kind, 2, 1);
                break;
            case -2:
            case -1:
                this.setMaxAttack(this.stats2[13]);
                this.setAttack(this.stats2[13]);
                // stats[0] counts tickDelta toward the respawn time stats2[7]. Starting at
                // stats2[7] - 500 makes the first respawn come 500 units in, while flag 2 waits
                // the full time.
                this.stats[0] = this.hasExtraFlag(2) ? 0 : this.stats2[7] - 500;
                this.stats[1] = 0;
                this.moveToX(0);
                break;
            case 0:
                if (!this.hasExtraFlag(1)) {
                    switch (this.state) {
                        case 0:
                        case 1: {
                            // The respawn clock is held while the player carries extra flag 2048.
                            if (!player.hasExtraFlag(2048)) {
                                this.stats[0] += Game.tickDelta;
                            }
                            // After the hit reaction ends, the spawner drops to state 2 when
                            // attack is used up and otherwise returns to state 0.
                            if (this.state == 1 && this.animation.isDone()) {
                                if (this.getAttack() <= 0) {
                                    this.moveToX(2);
                                } else {
                                    this.moveToX(0);
                                }
                            }
                            // With flag 2 the clock only runs while a linked unit is down. When
                            // none of the five ids resolves, count and alive are both 0, so the
                            // clock stays at 0.
                            if (this.hasExtraFlag(2) && this.getAttack() > 0) {
                                int count = 0;
                                int alive = 0;
                                for (int i = 0; i < 5; ++i) {
                                    Unit other;
                                    if ((other = findById(this.stats2[i + 8])) != null) {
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
                            // this spawner has attack left. The clock restarts only when one is
                            // revived.
                            if (this.stats[0] >= this.stats2[7]) {
                                for (int i = 0; i < 5; ++i) {
                                    Unit other;
                                    if ((other = findById(this.stats2[i + 8])) != null
                                            && (other.hasFlag(134217728) || other.hasFlag(8))
                                            && this.getAttack() > 0) {
                                        this.stats[0] = 0;
                                        other.clearFlags(8);
                                        other.clearFlags(134217728);
                                        // stats2[14] and stats2[15] must both be non-negative to
                                        // use the fixed spawn point. Otherwise the unit appears 48
                                        // to the right of and 1 below this one.
                                        if (this.stats2[14] >= 0 && this.stats2[15] >= 0) {
                                            other.setPos(this.stats2[14], this.stats2[15]);
                                        } else {
                                            other.setPos(this.posX + 48, this.posY + 1);
                                        }
                                        Game.playSound(24);
                                        other.setMoveMode(65536, 0);
                                        final int[] table = other.getTableB();
                                        other.setMaxAttack(table[0]);
                                        other.setAttack(table[0]);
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
                            this.moveToX(3);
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
                        final Unit unit = this;
                        // The effect frame counter only advances while unpaused and not in state
                        // 3.
                        ++unit.stats[1];
                        if (this.stats2[14] >= 0 && this.stats2[15] >= 0) {
                            Game.sprites[20].drawFrame(Game.graphics, 4,
                                Game.gameMode == 16
                                    ? this.stats[1] % Game.sprites[20].getFrameCount(4)
                                    : 0,
                                this.stats2[14] - viewX, this.stats2[15] - viewY, 0);
                        } else {
                            drawEffect(20, 4, this.posX + 48, this.posY - 26,
                                this.stats[1]);
                        }
                    }
                    this.render();
                    if (this.isIdle()) {
                        int x = this.posX - viewX + offsetX;
                        int y = this.posY - viewY + offsetY;
                        Game.sprites[4].setColorIndex(1);
                        Game.sprites[4].drawFrame(Game.graphics, 14,
                            this.frame % Game.sprites[4].getFrameCount(14), x, y, 0);
                        int w = Game.sprites[4].getFrameWidth(7) + 4;
                        // This needs max attack above zero. Example: a bar frame 20 wide gives w =
                        // 24, and max 240 with attack 120 gives a = 12.
                        int a = this.getAttack() * w / this.getMaxAttack();
                        int l = this.getMaxAttack() / w;
                        // Any attack above zero but below four times l (max / w) draws at least 3
                        // pixels, so a nearly drained bar stays visible. With max 240 and w 24,
                        // attack 20 gives a = 2, which is raised to 3.
                        if (this.getAttack() < (l << 2) && this.getAttack() > 0) {
                            a = 3;
                        }
                        int bx = x;
                        // clip the health bar to the remaining attack
                        Game.setClip(Game.graphics, bx, y, a, 10);
                        Game.sprites[4].draw(Game.graphics, 8, bx, y, 0);
                        Game.sprites[4].setColorIndex(0);
                        // This restores the full 176 x 220 screen clip for later drawing.
                        Game.setClip(Game.graphics, 0, 0, 176, 220);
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
                        if (this.getAttack() <= 0) {
                            // On depletion, every live linked unit is sent 2033 with 9999 before
                            // the spawner plays its break animation.
                            for (int i = 0; i < 5; ++i) {
                                Unit other;
                                if ((other = findById(this.stats2[i + 8])) != null
                                        && !other.hasFlag(134217728)
                                        && !other.hasFlag(8)
                                        && other.getAttack() > 0) {
                                    other.dispatch(2033, 9999, 0, 0, this);
                                }
                            }
                            Game.playSound(9);
                            this.playAnimWith(2, 2);
                            break;
                        }
                        Game.random(-3, 3);
                        Game.random(-41, -30);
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
                    this.dispatch(2030, 11111, 0, 0, this);
                    break;
                }
                if (actionParam == 1) {
                    for (int i = 0; i < 5; ++i) {
                        Unit other;
                        if ((other = findById(this.stats2[i + 8])) != null
                                && !other.hasFlag(134217728)
                                && !other.hasFlag(8)
                                && other.getAttack() > 0) {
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
                // cheats[0] the full max attack is removed first.
                if (this.state == 0) {
                    if (Game.cheats[0]) {
                        this.changeAttack(-this.getMaxAttack());
                    }
                    this.changeAttack(-actionParam);
                    this.moveToX(1);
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
                    other.setMoveMode(65536, 1);
                    int[] table = other.getTableB();
                    other.setMaxAttack(table[0]);
                    other.setAttack(table[0]);
                    other.links[2] = this;
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }

    private static void drawEffect(int frame, int sprite, int cx, int cy, int off) {
        // scale is a percentage applied to the camera-relative position. With scale 50, a point
        // 100 right of viewX lands at x 50.
        int x = (cx - viewX) * scale / 100;
        int y = (cy - viewY) * scale / 100;

        Game.sprites[20].drawFrame(Game.graphics, 4, Game.gameMode == 16 ? off % Game.sprites[20].getFrameCount(4) : 0, x, y, 0);
    }

    /**
     * isIdle and isBusy are exact opposites: states 2 and 3 count as busy.
     */
    private boolean isIdle() {
        if (this.state != 3 && this.state != 2) {
            return true;
        }
        return false;
    }

    private boolean isBusy() {
        if (this.state != 3 && this.state != 2) {
            return false;
        }
        return true;
    }

    private int handleTick(final int action) {
        switch (action) {
            case -4:
                this.cooldowns(this.kind, 10);
                this.setMoveCost(this.kind, 16);
                this.cooldowns(this.kind, 11);
                break;
            case -2:
            case -1:
                // Extra flag 1 forces angle 11 and flag 2 forces 21; otherwise stats2[9] is used.
                if (this.hasExtraFlag(1)) {
                    this.angle = 11;
                } else if (this.hasExtraFlag(2)) {
                    this.angle = 21;
                } else {
                    this.angle = this.stats2[9];
                }
                this.setPriority(this.stats2[8]);
                // A positive stats2[7] restarts the current animation at setup.
                if (this.stats2[7] > 0) {
                    this.playAnimWith(this.animation.animationId, -1);
                }
                if (this.hasExtraFlag(4) || this.hasExtraFlag(8)) {
                    this.tryFindPath(0);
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
                    Unit other = this;
                    if (player.state == 302 && stats2Check(other.posX, other.posY)) {
                        // velX and velY carry 8 fraction bits, so >> 8 gives the pixel step; 1280
                        // moves 5 pixels. When falling, the test point moves down by height to the
                        // player's lower edge.
                        int n = player.posY;
                        if (player.velY > 0) {
                            n += height;
                        }
                        if (other.containsAbsPoint(player.posX + (player.velX >> 8), n + (player.velY >> 8))) {
                            // Each axis is tested alone, so only the blocked component of the
                            // velocity is zeroed.
                            if (other.containsAbsPoint(player.posX + (player.velX >> 8), player.posY)) {
                                player.velX = 0;
                            }
                            if (other.containsAbsPoint(player.posX, n + (player.velY >> 8))) {
                                player.velY = 0;
                            }
                            player.playAnim(40);
                        } else if (player.velY <= 0
                                && other.containsAbsPoint(player.posX + (player.velX >> 8),
                                n + height + (player.velY >> 8))) {
                            // When rising, the lower edge at posY + height is tested. If neither
                            // single-axis step hits, all motion is reset.
                            if (other.containsAbsPoint(player.posX + (player.velX >> 8), player.posY)) {
                                player.velX = 0;
                            } else if (other.containsAbsPoint(player.posX, n + (player.velY >> 8))) {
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
                    // skips units with flags2 262144 and units in states 0 and 6.
                    for (int i = 0; i < units.length; ++i) {
                        if (units[i] != null && units[i].flags2 != 262144 && units[i].state != 6
                                && units[i].state != 0) {
                            this.resolveCollision(units[i]);
                        }
                    }
                }
                if (this.hasExtraFlag(16)) {
                    this.step();
                    // A stopped unit restarts at stats2[11] pixels per step, shifted into 8.8
                    // fixed point; a value of 3 gives 768.
                    if (this.velX == 0 && stats2Check(this.posX, this.posY)) {
                        this.velX = this.stats2[11] << 8;
                    }
                }
                // While no animation runs, delay measures the gap, and once it passes stats2[7],
                // stats2[3] starts. When that animation finishes, delay resets and the gap begins
                // again.
                if (this.animation.animationId == -1) {
                    if (this.delay > this.stats2[7]) {
                        final int i = this.stats2[3];
                        final Unit other = this;
                        this.checksum = -86065491;
                        other.playAnim(-1);
                        other.playAnimWith(i, -1);
                        break;
                    }
                    break;
                } else {
                    if (this.animation.isDone()) {
                        this.delay = 0;
                        this.playAnim(-1);
                        break;
                    }
                    break;
                }
            case 1:
                final boolean scaled = isSoundEnabled(10);
                if (this.animation != null) {
                    int x = this.posX - viewX;
                    int y = this.posY - viewY;
                    // Extra flag 1 draws at world coordinates with no camera offset; flag 2 uses
                    // the offset table instead.
                    if (this.hasExtraFlag(1)) {
                        x = this.posX;
                        y = this.posY;
                    } else if (this.hasExtraFlag(2)) {
                        x = this.posX - SoundPlayer.offsets[0][13];
                        y = this.posY - SoundPlayer.baseY(0);
                    } else {
                        int px = x;
                        // stats2[10] is a parallax factor in tenths, measured from the screen
                        // centre at 88 (half of 176); 0 and 10 leave x unchanged. Example: factor
                        // 5 with a unit 40 right of centre gives 40 - 20 + 88 = 108. Only x is
                        // shifted.
                        if (this.stats2[10] != 0 && this.stats2[10] != 10) {
                            final int ox = viewX + 88;
                            final int dx = this.posX - ox;
                            px = dx - dx * this.stats2[10] / 10 + 88;
                        }
                        // When sound 10 is enabled, the sprite scale combines the global scale
                        // with the priority as a percentage; scale 100 and priority 50 give 50.
                        // Effect 13 is only turned on when the result differs from 100.
                        if (scaled || scale != 100) {
                            int zoom = scaled ? this.getPriority() : 100;
                            int sc = scale;
                            if (zoom > 0 && zoom != 100) {
                                sc = sc * zoom / 100;
                            }
                            if (sc != 100) {
                                Game.enableEffect(13, true);
                                Game.effectParams[13][1] = sc;
                            }
                            x = px * scale / 100;
                            y = y * scale / 100;
                        }
                    }
                    final SoundPlayer anim = this.animation;
                    final int ty = y;
                    final int tx = x;
                    final SoundPlayer lb = anim;
                    anim.offsetX = tx;
                    lb.offsetY = ty;
                    this.animation.draw();
                }
                // This uses the same condition under which effect 13 could have been turned on, so
                // the zoom does not carry over to later draws.
                if (scaled || scale != 100) {
                    Game.disableEffect(13, true);
                }

                this.applyZoom();
                break;
            case 3:
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleUpdate(final int action) {
        switch (action) {
            case -4:
                break;
            case -2:
            case -1:
                this.angle = this.stats2[6];
                this.moveToX(0);
                this.resetMotion();
                break;
            case 0: {
                this.computeHitBox();
                this.step();
                switch (this.state) {
                    case 1: {
                        // Once delay passes 1000, the unit starts moving right at 5 pixels per
                        // step.
                        if (this.delay > 1000) {
                            this.moveToX(2);
                            this.velX = 1280;
                        }
                        return 1;
                    }
                    case 2: {
                        // State 2 flips velX every tick, so the unit shakes in place. Once delay
                        // passes 1000 it drops at 35 pixels per step (8960 >> 8).
                        this.velX = -this.velX;
                        if (this.delay > 1000) {
                            this.moveToX(3);
                            this.velX = 0;
                            this.velY = 8960;
                        }
                        return 1;
                    }
                    case 3: {
                        // The unit finishes once bounds[1] passes viewY + 220, the bottom of the
                        // view.
                        if (this.bounds[1] > viewY + 220) {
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
                this.tryFindPath(0);
                break;
            default:
                return -1;
        }
        return 1;
    }

    private int handleAi(final int action) {
        switch (action) {
            case -4: {
                this.cooldowns(this.kind, 10);
                this.cooldowns(this.kind, 9);
                this.cooldowns(this.kind, 4);
                this.cooldowns(this.kind, 7);
                this.setMoveCost(this.kind, 62);
                break;
            }
            case -2:
            case -1: {
                // Extra flag 1073741824 marks a start left of stats2[6]. With it, state 5 runs
                // right, and without it, left, in both cases until past stats2[6].
                if (this.stats2[1] < this.stats2[6]) {
                    this.addExtraFlags(1073741824);
                }
                this.setMoveMode(0, 5);
                break;
            }
            case 0: {
                // While the player has extra flag 2048, the tick is skipped entirely unless
                // stats2Check passes. In that case the unit is marked finished but still runs this
                // tick.
                if (player.hasExtraFlag(2048)) {
                    if (!stats2Check(this.posX, this.posY)) {
                        break;
                    }
                    this.markFinished();
                }
                this.step();
                this.clearFlagsTick(1);
                switch (this.state) {
                    case 0: {
                        // Every fifth frame picks a random horizontal speed within 10 pixels
                        // either way and faces by its sign; other frames stand still.
                        if (this.frame % 5 == 0) {
                            final int rnd = Game.random(-2560, 2560);
                            this.setActive(rnd < 0);
                            this.velX = rnd;
                        } else {
                            this.velX = 0;
                        }
                        // Vertical speed is 3 to 5 pixels per step, except on a low random roll
                        // when it stops.
                        this.velY = ((Game.random(0, 10) < 2) ? 0 : Game.random(768, 1280));
                        if (this.posY > this.stats2[8]) {
                            this.moveToX(1);
                        }
                        // Priority follows screen y in tenths and is never below 1.
                        this.setPriority(Math.max((this.posY - viewY) / 10, 1));
                        break;
                    }
                    case 1: {
                        this.moveToX(2);
                        break;
                    }
                    case 2: {
                        // State 2 rises until above stats2[9], raising priority by 2 each tick.
                        if (this.posY < this.stats2[9]) {
                            this.moveToX(3);
                        }
                        this.setPriority(this.getPriority() + 2);
                        break;
                    }
                    case 3: {
                        // State 3 falls until 150 below the view bottom, raising priority by 7
                        // each tick. While its box is non-empty, it sends 2018 with 30 to anything
                        // under it.
                        if (this.posY > viewY + 220 + 150) {
                            this.moveToX(4);
                        }
                        this.setPriority(this.getPriority() + 7);
                        this.tryFindPath(0);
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
                            this.setPos(this.stats2[1], this.stats2[2]);
                            this.moveToX(0);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.frame == 1) {
                            this.setShake(6, 10, false);
                        }
                        this.tryFindPath(0);
                        if (this.bounds[0] != this.bounds[2]) {
                            this.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                            this.notifyNearby(2018, 30);
                        }
                        // This fires while the unit is within one 176-wide screen beyond the side
                        // it approaches from. The helper is placed 45 in from the near screen
                        // edge, and 40 (flag 1) or 50 above the unit.
                        if ((this.hasExtraFlag(1073741824) && this.posX > viewX - 176 && this.posX < viewX) || (!this.hasExtraFlag(1073741824) && this.posX > viewX + 176 && this.posX < viewX + 352)) {
                            final Unit other;
                            // Target slot 0 is reused when present and not flagged 134217728;
                            // otherwise a kind 18 child is spawned.
                            if ((other = findTargetSlot(0)) != null && !other.hasFlag(134217728)) {
                                other.setPos((this.posX < viewX) ? (viewX + 45) : (viewX + 176 - 45), this.posY - (this.hasExtraFlag(1) ? 40 : 50));
                                other.setActive(this.posX > viewX);
                                other.markStopped();
                            } else {
                                final Unit spawned;
                                (spawned = this.spawnChild((this.posX < viewX) ? (viewX + 45) : (viewX + 176 - 45), this.posY - (this.hasExtraFlag(1) ? 40 : 50), 18, 0, 0)).setActive(this.posX > viewX);
                                spawned.angle = 1000;
                            }
                        }
                        // The unit stops in state 6 once it is past stats2[6] in its travel
                        // direction.
                        if ((this.hasExtraFlag(1073741824) && this.posX > this.stats2[6]) || (!this.hasExtraFlag(1073741824) && this.posX < this.stats2[6])) {
                            this.moveToX(6);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // The top extra flag bit is the one set by message 1044.
                        if (this.hasExtraFlag(Integer.MIN_VALUE)) {
                            this.addFlags(8);
                        }
                        // The unit waits in state 6 until the cooldown exceeds stats2[7], then
                        // runs again.
                        if (this.getCooldown() > this.stats2[7]) {
                            this.moveToX(5);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.resetAi();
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
                        this.angle = 33;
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
                        this.angle = 70;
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
                        this.setPending(0);
                        break;
                    }
                    case 6: {
                        this.setPendingState(this.stats2[1]);
                        this.resetMotion();
                        this.addFlags(16);
                        break;
                    }
                    case 7: {
                        this.resetMotion();
                        this.playAnimWith(33, 6);
                        this.setActive(this.posX < player.posX);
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
                this.moveToX(7);
                this.spawnRandomDebris(this.posX, this.posY);
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

    private void notifyNearby(final int code, int param) {
        Unit b41 = player;
        // During animation 83 the player test point shifts 60 to the side chosen by flag 1. During
        // animation 40 with flags2 262144 it shifts down by height.
        if (isPlayerCheck()) {
            int dx = 0;
            int dy = 0;
            if (b41 == player && player.animation.animationId == 83) {
                dx = (player.hasFlag(1) ? -60 : 60);
            }
            if (b41 == player && player.flags2 == 262144 && b41.animation.animationId == 40) {
                dy = height;
            }
            if (this.isHit(b41.posX + dx, b41.posY + dy)) {
                // Kind 23 raises param to 100 once it hits the player, and the raised value is
                // also sent to units and enemies below.
                if (this.kind == 23) {
                    param = 100;
                }
                b41.dispatch(code, param, 0, 0, this);
            }
        }
        for (int i = 0; i < units.length && units[i] != null; ++i) {
            if (units[i].canAttack() && units[i] != this && this.isHit(units[i].posX, units[i].posY)) {
                units[i].dispatch(code, param, 0, 0, this);
            }
        }
        for (int i = 0; i < enemies.length && enemies[i] != null; ++i) {
            // Enemies only receive codes up to 2006.
            if (enemies[i].isWalkable() && code <= 2006 && this.isInRange(enemies[i])) {
                enemies[i].dispatch(code, param, 0, 0, this);
            }
        }
    }

    private int handleMove(final int action) {
        // In mode 16 the trigger is inactive, drawing included, while its box is out of view. The
        // box is offset by stats2[6], stats2[7] and sized stats2[8], stats2[9].
        if (Game.gameMode == 16
                && !overlapsView(this.stats2[1] + this.stats2[6], this.stats2[2] + this.stats2[7],
                this.stats2[8], this.stats2[9], 0)) {
            return -1;
        }
        switch (action) {
            case -4: {
                this.setMoveCost(this.kind, 16);
                break;
            }
            case -2:
            case -1:
            case 2:
            case 3: {
                break;
            }
            case 0: {
                // boundsC is a shared static scratch rectangle rebuilt every tick, offset by
                // stats2[10], stats2[11] and sized stats2[12], stats2[13]. Example: posX 100,
                // offset 8 and width 32 give x from 108 to 140.
                boundsC[0] = this.posX + this.stats2[10];
                boundsC[1] = this.posY + this.stats2[11];
                boundsC[2] = this.posX + this.stats2[10] + this.stats2[12];
                boundsC[3] = this.posY + this.stats2[11] + this.stats2[13];
                // Extra flag 1073741824 means some unit stands in the sensor. While it is set, the
                // trigger neither fires nor draws.
                this.clearExtraFlags(1073741824);
                for (int i = 0; i < units.length && units[i] != null; ++i) {
                    if (pointInRect(units[i].posX, units[i].posY, boundsC)) {
                        this.addExtraFlags(1073741824);
                        break;
                    }
                }
                if (!this.hasExtraFlag(1073741824)) {
                    // The top extra flag bit latches the trigger while the player stays in bounds.
                    // It clears only once the player leaves with flags2 other than 262144.
                    if (this.hasExtraFlag(Integer.MIN_VALUE)) {
                        if (player.flags2 != 262144 && !pointInRect(player.posX, player.posY, this.bounds)) {
                            this.clearExtraFlags(Integer.MIN_VALUE);
                            break;
                        }
                        break;
                    } else {
                        // On entry the player gets 1050 with 1 or 0 taken from extra flag 1; then
                        // this unit sends itself 1013 and latches.
                        if (player.flags2 != 262144 && pointInRect(player.posX, player.posY, this.bounds)) {
                            if (this.hasExtraFlag(1)) {
                                player.dispatch(1050, 1, 0, 0, this);
                            } else {
                                player.dispatch(1050, 0, 0, 0, this);
                            }
                            this.dispatch(1013, 1, 0, 181, this);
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
                if ((!this.hasExtraFlag(1073741824)) && (!this.hasExtraFlag(Integer.MIN_VALUE)) && player.flags2 != 262144) {
                    this.render();
                    break;
                }
                break;
            }
            case 6: {
                // bounds comes from stats2[6..9], the same values used for the mode 16 view test.
                this.bounds[0] = this.stats2[6];
                this.bounds[1] = this.stats2[7];
                this.bounds[2] = this.stats2[8];
                this.bounds[3] = this.stats2[9];
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

}
