import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas (176x220) and its frame loop, with the shared drawing, effect,
 * resource and timing helpers that Sequence, SoundPlayer and Unit call.
 */
final class Game extends Canvas implements Runnable, CommandListener {
   static final int SCREEN_WIDTH = 176;
   static final int SCREEN_HEIGHT = 220;
   // Milliseconds per frame; SoundPlayer's animations count the same 66 ms tick.
   static final int FRAME_MS = 66;

   static MIDlet midlet;
   static String url;
   // Game state; -1 stops the frame loop.
   static int state;
   static boolean paused;
   static int frameIndex;
   // Milliseconds the last frame took.
   static int frameTime;
   // The screen's Graphics during paint.
   static Graphics screenGraphics;

   static Thread thread;
   private final Display display;
   // Ends the game, on the way out through the operator's URL (the Exit-URL property) if it is set
   final Command exit = new Command("Exit", Command.EXIT, 1);
   // The phone's soft keys
   private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
   private static final Random rng = new Random();

   // ---------------------------------------------------------------------------------------------
   //  Angles: a full turn is 256 units, sines are fixed point with 1.0 = 256
   // ---------------------------------------------------------------------------------------------
   static final int angleScale = 256;
   static final int angleStep = 256;
   static final int quarterTurn = 64;
   static final int halfTurn = 128;
   static final int threeQuarterTurn = 192;
   static final int trigScale = 256;
   private static final short[] sinTable = new short[65];

   // ---------------------------------------------------------------------------------------------
   //  Effects: bit (1 << slot) of effectFlags is set while that slot is on; effectSettings[slot][]
   //  holds the slot's parameters (12: alpha, 13: scale % and angle, 14: flat colour, 16: rotation)
   // ---------------------------------------------------------------------------------------------
   static int effectFlags;
   static int[][] effectSettings = new int[20][7];
   static boolean pixelEffectsEnabled;
   static int effectX, effectY, effectWidth, effectHeight;
   static boolean effectHasAlpha;
   private static int fillColor;
   private static int[] fillPixels = new int[SCREEN_WIDTH];
   // Pixel effects that change the pixels themselves (slots 5-10, 12-19).
   static final int PIXEL_EFFECTS = 0xFF7E0;

   // ---------------------------------------------------------------------------------------------
   //  Resource pack and sound
   // ---------------------------------------------------------------------------------------------
   static int entryType;
   static boolean soundSuspended;
   private static String archiveName;
   private static byte[] archive;

   // ---------------------------------------------------------------------------------------------
   //  Game state: gameMode is the mode the loop and the units act on (14 a start from the save,
   //  16 normal play, 29 scripted steps, 33 restart from the last save after the player's death,
   //  34 level ended); pendingMode is applied next frame
   // ---------------------------------------------------------------------------------------------
   static final int MODE_SAVED_START = 14;
   static final int MODE_PLAY = 16;
   static final int MODE_RESTART = 33;
   static final int MODE_LEVEL_END = 34;
   static int gameMode;
   private static int pendingMode = -1;
   static int gameTime, updateCount;
   static int busyFlag, phase, pauseState;
   static boolean cutsceneActive, exitRequested, levelLoading, pausedGame, pausedFlag;
   static boolean menuOpen, tutorialActive, timerActive;
   static int actionType, subAction, menuIndex, moveCount, turnCount, sceneLevel, difficultyMode;
   static int screenMode, screenX, screenY, scrollX, scrollOffsetX, scrollOffsetY;
   static int currentRoom, currentStage, currentArea;
   // Script flags 0-6 (action 1061); 2 holds every unit but the player and the camera
   static boolean[] gameFlags = new boolean[7];
   // Debug switch: [0] one hit kills
   static boolean[] debugFlags = new boolean[3];
   // Debug switches: [1] the player takes no damage, [2] no terrain correction
   static boolean[] debugSwitches = new boolean[3];
   static int showDebugRects, showUnitBounds;

   // Sprite sheets by id, the font sheet, the level's texts and scripts
   static Sequence[] sprites = new Sequence[28];
   static String levelName, nextLevel;
   static Sequence font;
   static String[] texts = new String[0];
   static int[][] scripts = new int[0][];
   // The held script: sent again each frame until the unit that started it is finished
   private static int[] heldScript;
   private static Unit heldSender;
   private static boolean heldOnce;
   // The units a script turns the camera to, shown in turn from tour[tourNext], each for
   // FOCUS_TIME frames from tourTick; after the last one the camera follows the player again
   private static final int FOCUS_TIME = 30;
   private static Unit[] tour = new Unit[0];
   private static int tourCount, tourNext, tourTick;
   // Animation overlays drawn over the level; [20] is the marker over an interactive unit
   static SoundPlayer[] overlays = new SoundPlayer[21];

   // Counters kept in the save
   static int totalScore, killCount, shotCount, hitCount, coinCount, playTime;
   static int coinsCollected, defeatedCount, missileCount, lastDelta, lastHitUnitId;
   static int hitCounter, comboCount, spawnCounter;
   // Save buffer: the counters (score, stage, area, kills, shots, hits, coins, play time in ms),
   // then the saved units
   static byte[] saveBuffer = new byte[1024];
   private static int savePos;
   private static boolean saving;
   private static final String SAVE_STORE = "save";
   // The saved units follow the counters: their number at 31, then 20 bytes each from 33
   private static final int SAVED_UNITS = 33;
   static int savedScore, savedStage, savedArea, savedKillCount, savedShotCount, savedHitCount,
         savedCoinCount, savedPlayTime;

   // HUD: timer (-1 hidden), screen flash, target icon, hint, the point pickups fly to
   static int timerValue = -1, timerLimit = -1;
   static int flashMode, flashR, flashG, flashB;
   static int iconId = -1, hintId = -1, hintTime;
   static int hudX = 160, hudY = 12, barHeight = 6;
   static boolean showPanel;
   static int cursorX, cursorY, pendingX, pendingY, pickPending = -1;
   static int walkSpeed = 8, jumpSpeed = 8, moveStep = 2;

   // Sound requests (action 1053 starts one, 1056 clears it)
   static boolean soundOn = true, sending, waiting;
   static int soundLevel;
   static int[] channelCounts = new int[1];
   static long[] lastTimes = new long[1];

   // ---------------------------------------------------------------------------------------------
   //  Keys: code 1-4 up, down, left, right, 5 fire, 6-15 the digits 0-9; bit (1 << code) of
   //  keyHeld is set while the key is down, of keyHit in the frame it went down, of keyUp in the
   //  frame it came up
   // ---------------------------------------------------------------------------------------------
   private static int keyHeld, keyQueue, keyHit, keyUpQueue, keyUp, pointerQueue, pointerHit;
   private static boolean mirrored;
   static boolean inputConsumed, keyLatch, shootLatch, actionPressed;

   // Collision map of the level: cells of 15 x 15 pixels, 0 free
   static int mapColumns, mapRows;
   static int[] collisionMap;
   // Map characters and their collision values: '.' free, '#' wall, '~' water (the only open
   // space while the player swims, 65535), '^' a hazard cell in the water (4); the background
   // layer draws a cell with the tile of its character's place here
   static final String MAP_CELLS = ".#~^";
   static final int[] MAP_VALUES = {0, 1, 65535, 4};

   static {
      for (int i = 0; i <= quarterTurn; i++) {
         // The table holds only a quarter wave, steps 0-64 inclusive (65 entries), rounded to the
         // nearest whole number. Step 32 is sin(45°) * 256 = 181.02, which rounds to 181. cos()
         // folds the other three quarters onto these entries.
         sinTable[i] = (short)Math.floor(Math.sin(Math.PI * i / halfTurn) * trigScale + 0.5);
      }
      effectSettings[13][1] = 100;
   }

   Game(MIDlet m, Display d) {
      midlet = m;
      display = d;
      setFullScreenMode(true);
      addCommand(exit);
      setCommandListener(this);
   }

   // First start: shows the canvas and starts the frame loop
   final void init() {
      state = 0;
      loadSprites();
      loadSounds();
      initUnits();
      url = midlet.getAppProperty("Exit-URL");
      String level = midlet.getAppProperty("Level");
      levelName = level != null ? level : "/level1.txt";
      // The Level property only sets the default. A save that readSave finds overwrites levelName
      // before the level is read.
      loadLevel(readSave());
      display.setCurrent(this);
      thread = new Thread(this);
      thread.start();
   }

   // One-time set-up of the units: their data tables, the tile layers, and each kind's components
   static void initUnits() {
      loadTables("/tables.txt");
      loadTexts("/texts.txt");
      SoundPlayer.initLayers();
      Unit.initCells();
      Unit.initTables();
   }

   // Starts the sound engine with its clips from the sound pack (entry index = sound id)
   static void loadSounds() {
      SoundPlayer.initialize(0);
      // Clips 0-24 are loaded, and a clip's sound id is its entry index.
      for (int id = 0; id < 25; id++) {
         SoundPlayer.loadClip("/sounds", id, false);
      }
      closeArchive();
   }

   // Sprite sheets 0-27 and the font from the sprite pack
   static void loadSprites() {
      openArchive("/sprites");
      for (int i = 0; i < sprites.length; i++) {
         sprites[i] = loadSheet(i, 0);
      }
      // The font is entry 28, directly after the 28 sheets, and its character map is entry 29.
      font = loadSheet(sprites.length, 0);
      // The font's character map (Sequence.setFontData) is the entry after the font
      byte[] map = readEntry(sprites.length + 1);
      if (font != null && map != null) {
         // The map is read as 16-bit values; an odd trailing byte is ignored.
         short[] table = new short[map.length / 2];
         for (int i = 0; i < table.length; i++) {
            table[i] = (short)readShort(map, 2 * i);
         }
         font.setFontData(table);
      }
      closeArchive();
   }

   /**
    * Loads the level file: "map" then its rows (MAP_CELLS: '.' free, '#' wall, '~' water, '^'
    * hazard; a cell is 15 x 15 pixels),
    * "unit" lines (kind, then the unit's values: id, x, y, animation, flags, extra flags,
    * subtypes and the kind's own values), "script" lines (id, then commands of five values) and
    * a "next" line naming the level that follows this one.
    */
   static void loadLevel() {
      loadLevel(false);
   }

   // With restore set the level starts from the save that readSave read back
   static void loadLevel(boolean restore) {
      // Out of play while the units are set up: in play, kinds 3, 8, 9 and 16 off the view skip
      // their events, event -1 too. A start from the save is mode 14, in which the player's event
      // -2 reads the coins back; a restart after death (33) keeps the coins of the life it ends
      gameMode = restore && gameMode != MODE_RESTART ? MODE_SAVED_START : 0;
      Unit.unlinkAll();
      Unit.releaseAll();
      String[][] lines = readLines(levelName);
      int rows = 0;
      for (String[] line : lines) {
         // The first character sorts the lines. readLines drops only a lone "#" or a line starting
         // "# ", so a map row may begin with '#' as long as it is more than one cell wide.
         if (MAP_CELLS.indexOf(line[0].charAt(0)) >= 0) {
            rows++;
         }
      }
      mapColumns = 0;
      mapRows = rows;
      int row = 0;
      scripts = new int[0][];
      heldScript = null;
      tourCount = tourNext = 0;
      Unit.clearFocus();
      nextLevel = null;
      for (String[] line : lines) {
         char c = line[0].charAt(0);
         if (MAP_CELLS.indexOf(c) >= 0) {
            if (collisionMap == null) {
               // The width comes from the first map row read while no map is held. Every later row
               // must be at least that long, or charAt throws.
               mapColumns = line[0].length();
               collisionMap = new int[mapColumns * rows];
            }
            for (int col = 0; col < mapColumns; col++) {
               // A character that is not in MAP_CELLS (indexOf -1) becomes a free cell.
               collisionMap[row * mapColumns + col] = MAP_VALUES[Math.max(MAP_CELLS.indexOf(line[0].charAt(col)), 0)];
            }
            row++;
         } else if (line[0].equals("unit")) {
            int[] values = numbers(line, 2);
            int[] params = new int[24];
            // A unit takes at most 24 values after its kind; more make arraycopy throw. Unused
            // places stay 0.
            System.arraycopy(values, 0, params, 0, values.length);
            Unit.spawn(Integer.parseInt(line[1]), params);
         } else if (line[0].equals("next")) {
            nextLevel = line[1];
         } else if (line[0].equals("script")) {
            int id = Integer.parseInt(line[1]);
            // The array grows to fit the highest script id. Ids that are skipped stay null, and
            // findScript answers null for them.
            if (id >= scripts.length) {
               int[][] grown = new int[id + 1][];
               System.arraycopy(scripts, 0, grown, 0, scripts.length);
               scripts = grown;
            }
            scripts[id] = numbers(line, 2);
         }
      }
      // The background layer: one tile a cell, floor, wall, water or hazard
      byte[] header = new byte[4];
      writeShort(header, 0, (short)mapColumns);
      writeShort(header, 2, (short)mapRows);
      byte[] cells = new byte[mapColumns * mapRows * 2];
      for (int i = 0; i < mapColumns * mapRows; i++) {
         // This is a reverse lookup from collision value to tile index. A value with no match ends
         // at tile 0, the floor.
         int tile = MAP_VALUES.length - 1;
         while (tile > 0 && MAP_VALUES[tile] != collisionMap[i]) {
            tile--;
         }
         writeShort(cells, 2 * i, (short)tile);
      }
      SoundPlayer.createBufferedLayer(header, cells, new byte[mapColumns * mapRows], sprites[1]);
      if (restore) {
         startSavedUnits();
      } else {
         Unit.stepAll(0);
      }
      gameMode = MODE_PLAY;
      levelLoading = false;
   }

   final void resume() {
      paused = false;
      soundSuspended = false;
      display.setCurrent(this);
   }

   // Holds the updates and stops the sound
   static void pause() {
      paused = true;
      soundSuspended = true;
      SoundPlayer.stopChannel(0, false);
   }

   public final void commandAction(Command c, Displayable d) {
      // The loop is stopped before the exit, so no further frames are updated while the MIDlet is
      // being destroyed.
      state = -1;
      if (url != null) {
         new Thread(new ExitTask()).start();
      } else {
         midlet.notifyDestroyed();
      }
   }

   public final void run() {
      long last = System.currentTimeMillis();
      while (state != -1) {
         long start = System.currentTimeMillis();
         frameTime = (int)(start - last);
         last = start;
         if (!paused) {
            update();
            repaint();
            serviceRepaints();
         }
         // The loop sleeps at least 1 ms even when a frame overruns, so other threads still get to
         // run. A 50 ms frame sleeps 16 ms.
         long wait = FRAME_MS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException ignored) {
         }
      }
   }

   // Update and paint take turns: the draw pass also moves the units' animations
   static synchronized void update() {
      frameIndex++;
      gameTime++;
      updateCount++;
      // Presses and releases that arrive between frames are queued and become this frame's hits.
      // keyHit therefore holds each press for exactly one update.
      keyHit = keyQueue;
      keyQueue = 0;
      keyUp = keyUpQueue;
      keyUpQueue = 0;
      // FIRE (or 5) is the action key: it starts an object's interaction, and while a target
      // icon is up it is latched to walking to that object instead of an attack. Latched, it
      // has no hold action to wait for, so its press is a hit too: the walk starts with FIRE
      // still down and goes on while a key is held (a frame with none ends it, at the object)
      actionPressed = isKeyReleased(5) || isKeyReleased(11);
      keyLatch = iconId != -1;
      if (keyLatch) {
         keyUp |= keyHit & (1 << 5 | 1 << 11);
      }
      pointerHit = pointerQueue;
      pointerQueue = 0;
      if (pendingMode != -1) {
         gameMode = pendingMode;
         pendingMode = -1;
      }
      // The next level's name is set before the reload below, so mode 34 loads it. Without a
      // "next" line the same level loads again.
      if (gameMode == MODE_LEVEL_END && nextLevel != null) {
         levelName = nextLevel;
      }
      if (gameMode == MODE_RESTART) {
         // If no save can be read, the restart loads the level afresh.
         loadLevel(readSave());
      } else if (gameMode == MODE_LEVEL_END) {
         loadLevel(false);
      }
      if (Unit.player != null) {
         Unit.tick++;
         if (heldScript != null) {
            sendHeld();
         }
         stepTour();
         Unit.tickUnits();
         playTime += frameTime;
      }
      // This runs after the units' tick, so the store receives what saveUnit wrote in this same
      // frame.
      if (saving) {
         saving = false;
         storeSave();
      }
      // A hint lasts 30 frames, about 2 s at 66 ms a frame.
      if (hintTime > 0 && --hintTime == 0) {
         hintId = -1;
      }
   }

   protected final void paint(Graphics g) {
      synchronized (Game.class) {
         paintFrame(g);
      }
   }

   private static void paintFrame(Graphics g) {
      screenGraphics = g;
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if (Unit.player != null) {
         Unit.drawUnits();
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         paintHud(g);
      }
   }

   // The screen flash, then the HUD: the player's health bar, the timer, the coin count, the
   // icon and the hint
   private static void paintHud(Graphics g) {
      if (flashMode != 0) {
         // One frame in the colour of the 4-bit levels flashR, flashG, flashB, half see-through
         setFillColor(0x80000000 | flashR * 17 << 16 | flashG * 17 << 8 | flashB * 17);
         fillRectAlpha(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         // The flash is cleared once drawn, so it shows for a single painted frame.
         flashMode = 0;
      }
      // The maximum is at least 1 to avoid a division by zero. 5 health out of 10 draws 30 of the
      // 60 pixels.
      int max = Math.max(Unit.player.getMaxHealth(), 1);
      g.setColor(0x303030);
      g.fillRect(4, 4, 62, 6);
      g.setColor(0xE03030);
      g.fillRect(5, 5, 60 * Math.max(Unit.player.getHealth(), 0) / max, 4);
      if (timerLimit >= 0) {
         // The seconds left, as a shrinking bar and a number
         int left = Math.max(timerLimit - timerValue, 0);
         g.setColor(0x303030);
         g.fillRect(70, 4, 36, 6);
         g.setColor(0xF0F040);
         // With limit 0 the divisor becomes 1. A limit of 20 with 5 seconds left draws 34 * 5 / 20
         // = 8 pixels.
         g.fillRect(71, 5, 34 * left / Math.max(timerLimit, 1), 4);
         font.drawText(g, String.valueOf(left), 88, 17, 3);
      }
      // The coin count beside a coin at the point that pickups fly to
      sprites[11].drawCell(g, 4, 0, hudX, hudY + 5, 0);
      font.drawText(g, String.valueOf(coinCount), hudX - 8, hudY, 10);
      Unit target = Unit.player.links[Unit.guardSlot];
      if (iconId >= 0 && target != null) {
         sprites[4].drawFrame(g, iconId, target.posX - Unit.viewX, target.posY - Unit.viewY, 0);
      }
      if (hintId >= 0) {
         font.drawText(g, getText(hintId), SCREEN_WIDTH / 2, 205, 3);
      }
   }

   // ---------------------------------------------------------------------------------------------
   //  Keys
   // ---------------------------------------------------------------------------------------------
   protected final void keyPressed(int keyCode) {
      // In full screen the soft keys come here instead of choosing the commands
      if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
         commandAction(exit, this);
         return;
      }
      int bit = keyBit(keyCode);
      keyHeld |= bit;
      keyQueue |= bit;
   }

   // Letting go of FIRE or 5 ends the player's held attack, of 0 the charge
   protected final void keyReleased(int keyCode) {
      int bit = keyBit(keyCode);
      // Only keys recorded as held report a release, so a release with no press behind it is
      // ignored.
      keyUpQueue |= keyHeld & bit;
      keyHeld &= ~bit;
   }

   // The phone's digit keys give codes 6-15; the others by their game action
   private int keyBit(int keyCode) {
      int code = 0;
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         code = 6 + keyCode - KEY_NUM0;
      } else {
         // getGameAction throws IllegalArgumentException for a code that is not a valid key. That
         // key then gets code 0 and no bit.
         try {
            switch (getGameAction(keyCode)) {
            case UP: code = 1; break;
            case DOWN: code = 2; break;
            case LEFT: code = mirrored ? 4 : 3; break;
            case RIGHT: code = mirrored ? 3 : 4; break;
            case FIRE: code = 5; break;
            default: break;
            }
         } catch (IllegalArgumentException ignored) {
         }
      }
      return code == 0 ? 0 : 1 << code;
   }

   // Held now (or pressed and let go within this frame)
   static boolean isKeyDown(int code) {
      // keyHit is OR-ed in, so a key pressed and let go between two updates still counts as down
      // for one frame.
      return ((keyHeld | keyHit) & 1 << code) != 0;
   }

   // Pressed in this frame
   static boolean isKeyPressed(int code) {
      return (keyHit & 1 << code) != 0;
   }

   // Let go in this frame: a hit, press and release, is complete
   static boolean isKeyReleased(int code) {
      return (keyUp & 1 << code) != 0;
   }

   // Pressed in this frame for a count of presses (the mash at an anchor): the press is spent
   // there, so the hit that completes it neither attacks nor starts the held action
   static boolean consumePress(int code) {
      shootLatch |= isKeyPressed(code);
      return isKeyPressed(code);
   }

   // Any of the keys in the mask (bits 1 << code) held
   static boolean isAnyKeyDown(int mask) {
      return ((keyHeld | keyHit) & mask) != 0;
   }

   // Keys pressed in this frame
   static int pressedKeys() {
      return keyHit;
   }

   // Pointer presses and drags in this frame
   static int pointerPresses() {
      return pointerHit;
   }

   protected final void pointerPressed(int x, int y) {
      // A drag counts as another press at the new point.
      pointerQueue++;
      cursorX = x;
      cursorY = y;
   }

   protected final void pointerDragged(int x, int y) {
      pointerPressed(x, y);
   }

   // Code of the lowest key pressed in this frame, 0 for none
   static int getPressedKey() {
      for (int code = 1; code < 16; code++) {
         if (isKeyPressed(code)) {
            return code;
         }
      }
      return 0;
   }

   static int pendingKeys() {
      return keyHit | keyQueue;
   }

   static void clearKeys() {
      keyHit = keyQueue = keyUp = keyUpQueue = 0;
   }

   // Starts the player's input tick: no key is used yet
   static void clearInput() {
      inputConsumed = false;
   }

   static void resetInputState() {
      clearKeys();
      inputConsumed = keyLatch = shootLatch = actionPressed = false;
   }

   // Keys active now; 0 when the player lets go of every key
   static int keysDown() {
      return keyHeld | keyHit;
   }

   // With no key down the fire latches open again
   static void clearLatches() {
      keyLatch = shootLatch = false;
   }

   // Swaps left and right (scripted steps)
   static void setMirror(boolean on) {
      mirrored = on;
   }

   // ---------------------------------------------------------------------------------------------
   //  Game state
   // ---------------------------------------------------------------------------------------------
   static int getMode() {
      return gameMode;
   }

   static void setMode(int mode) {
      gameMode = mode;
   }

   static void setScreen(int mode) {
      gameMode = mode;
   }

   // A dodging enemy (state 19) asks for scene 12 on its third frame; the game has no screen of
   // its own for it, so the scene lasts that frame and play goes on from the next
   static void setScene(int mode) {
      gameMode = mode;
      pendingMode = MODE_PLAY;
   }

   static void changeState(int mode) {
      gameMode = mode;
   }

   // Changes the mode at the start of the next frame
   static void postCommand(int mode) {
      pendingMode = mode;
   }

   static void setModeAlt(int mode) {
      postCommand(mode);
   }

   static void playCue(int mode) {
      postCommand(mode);
   }

   // Its one caller ends a puzzle object's build (the player's state 14), which has just put the
   // player back to state 0 and the object on to its next build state, so play goes on here: the
   // object's target icon goes, as a guard target's does when it opens (kind 28 takes its own
   // down only while unbuilt), and FIRE attacks again instead of walking to it
   static void resumePlay() {
      hideIcon();
   }

   // Applies a pending mode change now
   static void refreshState() {
      if (pendingMode != -1) {
         gameMode = pendingMode;
         pendingMode = -1;
      }
   }

   static boolean isBusy() {
      return cutsceneActive;
   }

   static boolean isPaused() {
      return paused || pausedGame;
   }

   static void setFlag(int id, boolean on) {
      gameFlags[id] = on;
   }

   // No pickups drop while script flag 3 is set
   static boolean dropsDisabled() {
      return gameFlags[3];
   }

   static void resetLevelState() {
      timerValue = timerLimit = -1;
      flashMode = 0;
      hideIcon();
      hintId = -1;
      coinsCollected = 0;
      cutsceneActive = false;
      for (int i = 0; i < gameFlags.length; i++) {
         gameFlags[i] = false;
      }
   }

   // Drops the level's map and tile layers
   static void releaseResources() {
      collisionMap = null;
      mapColumns = mapRows = 0;
      // Five layer slots are reset, and only once the layers exist.
      for (int slot = 0; slot < 5 && SoundPlayer.layerState != null; slot++) {
         SoundPlayer.resetLayer(slot);
      }
   }

   // Makes every tile layer draw all its tiles again: the whole cached tile window (columns 9
   // and 11, rows 10 and 12) is forgotten, as when a layer is set up; forgetting only its first
   // column left the column coming in on the left undrawn when the view moved left
   static void redrawAll() {
      for (int slot = 0; slot < 5 && SoundPlayer.layerState != null; slot++) {
         if (SoundPlayer.layerState[slot] != null) {
            for (int i = 9; i <= 12; i++) {
               SoundPlayer.layerState[slot][i] = -1;
            }
         }
      }
   }

   // Takes the marker overlay off the screen and redraws the layers
   static void refresh() {
      if (overlays[20] != null) {
         // The marker moves a screen width to the left, so it is out of view.
         overlays[20].offsetX = -SCREEN_WIDTH;
      }
      redrawAll();
   }

   static void flush() {
      clearKeys();
   }

   // The boss gave up: the camera lets go and the held units move again
   static void resetWorld() {
      Unit.clearFocus();
      Unit.unfreeze();
   }

   static void clearWorld() {
      gameFlags[2] = false;
   }

   static void resetCombo() {
      comboCount = hitCounter = 0;
   }

   static void refreshCursor() {
      // The cursor is clamped to 0-176 and 0-220, both bounds included.
      cursorX = Math.max(0, Math.min(SCREEN_WIDTH, cursorX));
      cursorY = Math.max(0, Math.min(SCREEN_HEIGHT, cursorY));
   }

   // ---------------------------------------------------------------------------------------------
   //  HUD requests
   // ---------------------------------------------------------------------------------------------
   static void addCoins(int n) {
      coinCount += n;
      totalScore += n;
   }

   // The target icon (a frame of sheet 4) is drawn on the player's guard target, which both
   // callers set as they call this; neither x, y is a place by it (kind 10 passes 0, 0, kind 28 a
   // point 280 above itself, off the screen)
   static void showIcon(int icon, int x, int y) {
      iconId = icon;
   }

   static void hideIcon() {
      iconId = -1;
   }

   static void showHint(int id) {
      hintId = id;
      hintTime = 30;
   }

   // A hit flashes the screen red for a moment
   static void showHitEffect(int event) {
      flashR = 15;
      flashG = flashB = 0;
      flashMode = 1;
   }

   static String getText(int id) {
      return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
   }

   // ---------------------------------------------------------------------------------------------
   //  Scripts: a script is a list of commands of five values (unit id, message, three values),
   //  sent to the units as messages from the unit that started the script (a trigger)
   // ---------------------------------------------------------------------------------------------
   static int[] findScript(int id) {
      return id >= 0 && id < scripts.length ? scripts[id] : null;
   }

   /**
    * Runs a script for the unit whose message is being handled (Unit.actionSender, the trigger that
    * fires it). With camera the camera shows the units it names in turn, then follows the player
    * again; with hold it is sent now and again each frame until that unit is finished (messages
    * that count steps, 1036 and 1052, finish it); once takes it off the level's scripts when it
    * has run.
    */
   static void runScript(int[] script, boolean camera, boolean hold, boolean once) {
      if (script == null) {
         return;
      }
      Unit sender = Unit.actionSender;
      send(script, sender, camera);
      // Without a sender nothing can mark the script finished, so hold is ignored and the script
      // is handled like a one-off send.
      if (hold && sender != null) {
         // Sent again from the next frame on (a trigger that fires again only holds it again)
         heldScript = script;
         heldSender = sender;
         heldOnce = once;
      } else if (once) {
         dropScript(script);
      }
   }

   private static void send(int[] script, Unit sender, boolean camera) {
      if (camera) {
         // Room on the tour for each unit the script names
         Unit[] grown = new Unit[tourCount + script.length / 5];
         System.arraycopy(tour, 0, grown, 0, tourCount);
         tour = grown;
      }
      // A trailing command with fewer than five values is never sent.
      for (int i = 0; i + 4 < script.length; i += 5) {
         Unit unit = Unit.findById(script[i]);
         if (unit != null) {
            if (camera) {
               tour[tourCount++] = unit;
            }
            unit.handleAction(script[i + 1], script[i + 2], script[i + 3], script[i + 4], sender);
         }
      }
      stepTour();
   }

   // Turns the camera to the next unit of the tour when the focus on the one before has had its
   // time (Unit.setFocus takes no new unit before then), and back to the player after the last
   private static void stepTour() {
      // The && binds tighter than the ||. The first unit of a tour (tourNext 0) is shown at once.
      // Each later one waits until the tick passes tourTick + FOCUS_TIME: a unit shown at tick 100
      // is followed at tick 131.
      if (tourCount == 0 || tourNext > 0 && Unit.tick <= tourTick + FOCUS_TIME) {
         return;
      }
      if (tourNext < tourCount) {
         Unit.setFocus(tour[tourNext++], 0, -SCREEN_HEIGHT / 2, FOCUS_TIME);
         tourTick = Unit.tick;
      } else {
         Unit.clearFocus();
         tourCount = tourNext = 0;
      }
   }

   // A held script turned the camera when it was first sent, not again each frame
   private static void sendHeld() {
      if (heldSender.isDone()) {
         if (heldOnce) {
            dropScript(heldScript);
         }
         heldScript = null;
         heldSender = null;
      } else {
         send(heldScript, heldSender, false);
      }
   }

   private static void dropScript(int[] script) {
      for (int i = 0; i < scripts.length; i++) {
         // Scripts are matched by reference, so every slot that holds this same array is cleared.
         if (scripts[i] == script) {
            scripts[i] = null;
         }
      }
   }

   // ---------------------------------------------------------------------------------------------
   //  Sound
   // ---------------------------------------------------------------------------------------------
   static void playSound(int id) {
      if (soundOn) {
         SoundPlayer.queueEvent(id, 1, 1);
      }
   }

   static void startSound(int clip, int priority, int loops, int unused) {
      if (soundOn) {
         SoundPlayer.queueEvent(clip, loops, priority);
      }
   }

   // ---------------------------------------------------------------------------------------------
   //  Map queries
   // ---------------------------------------------------------------------------------------------
   // Collision value of the cell under pixel (x, y); 0 is free
   static int tileAt(int x, int y) {
      // Negative pixels go to cell -1 explicitly. Integer division truncates towards zero, so
      // without this x = -7 would land in column 0.
      return tileTypeAt(x < 0 ? -1 : x / 15, y < 0 ? -1 : y / 15);
   }

   // Collision value of cell (column, row); outside the map is solid
   static int tileTypeAt(int column, int row) {
      // With no map loaded every cell is free. With a map, anything outside it reads as 1, a wall.
      if (collisionMap == null) {
         return 0;
      }
      if (column < 0 || row < 0 || column >= mapColumns || row >= mapRows) {
         return 1;
      }
      return collisionMap[row * mapColumns + column];
   }

   // 1 when segment (x1, y1)-(x2, y2) crosses segment (x3, y3)-(x4, y4), else 0
   static int segmentsCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      long d1 = side(x3, y3, x4, y4, x1, y1);
      long d2 = side(x3, y3, x4, y4, x2, y2);
      long d3 = side(x1, y1, x2, y2, x3, y3);
      long d4 = side(x1, y1, x2, y2, x4, y4);
      // The signs must be strictly opposite, so segments that only touch at an end, or that lie on
      // one line, count as not crossing.
      return (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0) ? 1 : 0;
   }

   private static long side(int ax, int ay, int bx, int by, int px, int py) {
      // The cross product is taken in long because a product of two int differences can overflow
      // an int.
      return (long)(bx - ax) * (py - ay) - (long)(by - ay) * (px - ax);
   }

   // Tangent with 8 fraction bits, rising over 0 to a quarter turn
   static int tan(int angle) {
      int x = cos(angle);
      // A cosine of 0 (a quarter or three-quarter turn) answers Integer.MAX_VALUE instead of
      // dividing by zero. At angle 32 both parts are 181, so the result is (181 << 8) / 181 = 256,
      // that is 1.0.
      return x == 0 ? Integer.MAX_VALUE : (cos(quarterTurn - angle) << 8) / x;
   }

   // ---------------------------------------------------------------------------------------------
   //  Save buffer (little-endian, as readShort)
   // ---------------------------------------------------------------------------------------------
   static void prepareSave() {
      for (int i = 0; i < saveBuffer.length; i++) {
         saveBuffer[i] = 0;
      }
      // Units are written from SAVED_UNITS on. The counters before it are left zero here for the
      // player's unit to fill.
      savePos = SAVED_UNITS;
      saving = true;
   }

   // Appends a unit: its id, position, facing and state; a finished unit (a fallen enemy, a
   // broken crate) is left out, so that the restore takes it off the level
   static void saveUnit(Unit unit) {
      if (unit.isDone()) {
         return;
      }
      writeInt(saveBuffer, savePos, unit.params[0]);
      writeInt(saveBuffer, savePos + 4, unit.posX);
      writeInt(saveBuffer, savePos + 8, unit.posY);
      writeInt(saveBuffer, savePos + 12, unit.unitFlags);
      // Mode and state are stored OR-ed together in one int.
      writeInt(saveBuffer, savePos + 16, unit.mode | unit.state);
      savePos += 20;
      // The count at offset 31 is rewritten after every unit, so the buffer is complete whenever
      // storeSave runs. With 20 bytes per unit from offset 33, a 1024-byte buffer holds at most 49
      // units.
      writeShort(saveBuffer, SAVED_UNITS - 2, (short)((savePos - SAVED_UNITS) / 20));
   }

   // Keeps the save that the units wrote this frame in the record store: the level's name, Unit's
   // save header and the save buffer
   private static void storeSave() {
      try {
         RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
         byte[][] records = {levelName.getBytes(), Unit.saveHeader, saveBuffer};
         for (int i = 0; i < records.length; i++) {
            // Records 1-3 are overwritten when present; otherwise they are added in order, so a
            // new store gets ids 1, 2 and 3.
            if (store.getNumRecords() > i) {
               store.setRecord(i + 1, records[i], 0, records[i].length);
            } else {
               store.addRecord(records[i], 0, records[i].length);
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
         saving = false;
      }
   }

   // Reads the save back; false when there is none
   static boolean readSave() {
      try {
         RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
         levelName = new String(store.getRecord(1));
         Unit.saveHeader = store.getRecord(2);
         // The buffer becomes the stored record itself, with the length it had when it was stored.
         saveBuffer = store.getRecord(3);
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   // The saved units get their set-up (event -1), take their saved place and facing and get
   // event -2; the units the save lacks were gone when it was made; the others start afresh with
   // event -1
   private static void startSavedUnits() {
      // The unit count sits just before the first saved unit, at offset 31.
      int count = readShort(saveBuffer, SAVED_UNITS - 2);
      Unit next;
      // The next unit is read first, so the walk goes on even when remove or an event changes
      // unit.nextActive.
      for (Unit unit = Unit.pool[1]; unit != null; unit = next) {
         next = unit.nextActive;
         try {
            // Units with id 0 or less, or with flag 1024, are not looked up in the save and always
            // start afresh.
            if (unit.id > 0 && !unit.hasFlag(1024)) {
               int at = SAVED_UNITS;
               // Units are matched by params[0], the id from the level file, with a linear search
               // of the 20-byte records.
               while (at < SAVED_UNITS + count * 20 && readInt(saveBuffer, at) != unit.params[0]) {
                  at += 20;
               }
               if (at == SAVED_UNITS + count * 20) {
                  unit.remove();
                  continue;
               }
               unit.handleAction(-1, 0, 0);
               unit.setPos(readInt(saveBuffer, at + 4), readInt(saveBuffer, at + 8));
               unit.setFacingLeft((readInt(saveBuffer, at + 12) & 1) != 0);
               // A held unit (flag 8) that was let go before the save is not held again
               if ((readInt(saveBuffer, at + 12) & 8) == 0) {
                  unit.clearFlags(8);
               }
               unit.handleAction(-2, 0, 0);
            } else {
               unit.handleAction(-1, 0, 0);
            }
         } catch (Exception ignored) {
         }
      }
      // The player's event -2 has read the counters back (savedCoinCount only in mode 14)
      totalScore = savedScore;
      currentStage = savedStage;
      currentArea = savedArea;
      killCount = savedKillCount;
      shotCount = savedShotCount;
      hitCount = savedHitCount;
      if (gameMode == MODE_SAVED_START) {
         coinCount = savedCoinCount;
      }
      playTime = savedPlayTime;
   }

   static void writeInt(byte[] data, int offset, int value) {
      // The low 16 bits go first, then the high 16, giving the same little-endian layout that
      // readInt reads back.
      writeShort(data, offset, (short)value);
      writeShort(data, offset + 2, (short)(value >> 16));
   }

   static void writeShort(byte[] data, int offset, short value) {
      data[offset] = (byte)value;
      data[offset + 1] = (byte)(value >> 8);
   }

   static void writeByte(byte[] data, int offset, byte value) {
      data[offset] = value;
   }

   static int readInt(byte[] data, int offset) {
      // The low half is masked to 16 bits so that its sign does not spread into the high half.
      // Only the high short carries the sign. Bytes FF FF 00 00 read as 65535.
      return readShort(data, offset) & 65535 | readShort(data, offset + 2) << 16;
   }

   // ---------------------------------------------------------------------------------------------
   //  Numbers
   // ---------------------------------------------------------------------------------------------
   // Angle 0 points right and a quarter turn points down the screen: cos(a) is the x part (the
   // cosine) and cos(quarterTurn - a) the y part (the sine) of the unit vector at angle a, 256 long
   static int cos(int angle) {
      // The addition comes before the mask, so this is (angle + 64) & 255 and any angle, negative
      // ones too, wraps into 0-255. Angle 0 gives sinTable[64] = 256, a quarter turn gives
      // sinTable[0] = 0, and a half turn gives -256.
      angle = angle + quarterTurn & 255;
      if (angle <= quarterTurn) {
         return sinTable[angle];
      } else if (angle <= halfTurn) {
         return sinTable[halfTurn - angle];
      } else if (angle <= threeQuarterTurn) {
         return -sinTable[angle - halfTurn];
      }
      return -sinTable[angleScale - angle];
   }

   // Size of the box around a w x h rectangle turned by the angle whose sine and cosine are given
   static void rotatedSize(int sin, int cos, int w, int h, int[] out) {
      // The shift binds looser than the sum, so both products are added before the 8 fraction bits
      // drop. Turning a 10 x 4 box a quarter turn (sin 256, cos 0) gives 4 x 10.
      out[0] = Math.abs(w * cos) + Math.abs(h * sin) >> 8;
      out[1] = Math.abs(w * sin) + Math.abs(h * cos) >> 8;
   }

   // The vector (dx, dy) turned by the angle whose sine and cosine are given
   static void rotateVector(int sin, int cos, int dx, int dy, int[] out) {
      out[0] = dx * cos - dy * sin >> 8;
      out[1] = dx * sin + dy * cos >> 8;
   }

   // Random int from min up to, not including, max
   static int randomRange(int min, int max) {
      // When max is not above min, the answer is min.
      return max > min ? min + rng.nextInt(max - min) : min;
   }

   static int readShort(byte[] data, int offset) {
      // The cast sign-extends, so bytes FF 7F read as 32767 and FF FF read as -1.
      return (short)(data[offset] & 255 | data[offset + 1] << 8);
   }

   // ---------------------------------------------------------------------------------------------
   //  Effects
   // ---------------------------------------------------------------------------------------------
   // Turns a slot on; with pixels set, bitmaps are also run through the pixel effects
   static void enableEffect(int slot, boolean pixels) {
      effectFlags |= 1 << slot;
      if (pixels) {
         pixelEffectsEnabled = true;
      }
   }

   static void disableEffect(int slot, boolean pixels) {
      effectFlags &= ~(1 << slot);
      // pixelEffectsEnabled clears only once no slot in PIXEL_EFFECTS is on; the pixels argument
      // is not used here.
      if ((effectFlags & PIXEL_EFFECTS) == 0) {
         pixelEffectsEnabled = false;
      }
   }

   // Scale percent of slot 13
   static void setScalePercent(int percent) {
      effectSettings[13][1] = percent;
   }

   static void setPixelEffects(boolean on) {
      pixelEffectsEnabled = on;
   }

   static int getScaleX() {
      return effectSettings[13][1];
   }

   static int getScaleY() {
      return effectSettings[13][1];
   }

   // Slot 9: tints the colour towards effectSettings[9][0] by effectSettings[9][1] / 256
   static int mapColor(int argb) {
      int tint = effectSettings[9][0];
      int amount = effectSettings[9][1];
      int result = argb & 0xFF000000;
      for (int shift = 0; shift < 24; shift += 8) {
         int c = argb >> shift & 255;
         // Each colour channel moves towards the tint by amount / 256, while alpha is kept as it
         // was. Channel 0 with tint 200 and amount 128 becomes 100.
         c += ((tint >> shift & 255) - c) * amount >> 8;
         result |= (c & 255) << shift;
      }
      return result;
   }

   /**
    * Runs a block of ARGB pixels through the effects that are on: the transform (when drawing),
    * scale (13), rotation (16, or 13 with an angle), colour map (9), alpha (12) and flat colour
    * (14). Answers the new pixels and sets effectX/Y/Width/Height/HasAlpha, or null when nothing
    * is left to draw.
    */
   static int[] applyPixelEffects(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean hasAlpha, boolean partialAlpha, boolean drawing) {
      int[] src = argb;
      if (drawing && (transform & 7) != 0) {
         // Transform bit 4 swaps width and height.
         int outW = (transform & 4) != 0 ? h : w;
         int outH = (transform & 4) != 0 ? w : h;
         src = Sequence.transformPixels(argb, outW, outH, transform, null);
         w = outW;
         h = outH;
      }
      int[] px = new int[w * h];
      System.arraycopy(src, 0, px, 0, w * h);
      if ((effectFlags & 8192) != 0 && effectSettings[13][1] != 100) {
         int sw = w * getScaleX() / 100;
         int sh = h * getScaleY() / 100;
         if (sw <= 0 || sh <= 0) {
            return null;
         }
         int[] scaled = new int[sw * sh];
         for (int j = 0; j < sh; j++) {
            for (int i = 0; i < sw; i++) {
               // This is nearest-neighbour sampling. At 50 % a 10-wide row becomes 5 wide, and
               // column i reads source column 2 * i. The row index is ((j * h) / sh) * w.
               scaled[j * sw + i] = px[j * h / sh * w + i * w / sw];
            }
         }
         px = scaled;
         w = sw;
         h = sh;
      }
      // Slot 13 rotates only when its angle is not a whole number of turns; % keeps the sign, so
      // negative angles still count.
      boolean rotate = (effectFlags & 65536) != 0 || (effectFlags & 8192) != 0 && effectSettings[13][6] % angleStep != 0;
      if (rotate) {
         int angle = (effectFlags & 8192) != 0 ? effectSettings[13][6] : effectSettings[16][0];
         int cos = cos(angle);
         int sn = cos(quarterTurn - angle);
         int[] box = new int[2];
         rotatedSize(sn, cos, w, h, box);
         int rw = Math.max(box[0], 1);
         int rh = Math.max(box[1], 1);
         int[] turned = new int[rw * rh];
         for (int j = 0; j < rh; j++) {
            for (int i = 0; i < rw; i++) {
               // Back-rotates the destination pixel's offset from the centre into the source
               int dx = 2 * i + 1 - rw;
               int dy = 2 * j + 1 - rh;
               // The addition happens before the shift, so this is ((rotated >> 8) + w) >> 1. That
               // both halves the doubled offset and moves it from the centre back to the source's
               // corner.
               int sx = (dx * cos + dy * sn >> 8) + w >> 1;
               int sy = (dy * cos - dx * sn >> 8) + h >> 1;
               if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
                  turned[j * rw + i] = px[sy * w + sx];
               }
            }
         }
         px = turned;
         w = rw;
         h = rh;
         // Destination corners that fall outside the source stay 0, which is fully transparent, so
         // the rotated block always needs alpha.
         hasAlpha = true;
      }
      boolean mapped = (effectFlags & 512) != 0;
      boolean faded = (effectFlags & 4096) != 0;
      boolean flat = (effectFlags & 16384) != 0;
      if (mapped || faded || flat) {
         int alpha = effectSettings[12][1];
         for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = c >>> 24;
            // Fully transparent pixels are left alone, so the flat colour and the tint never fill
            // the background.
            if (a == 0) {
               continue;
            }
            if (flat) {
               c = effectSettings[14][0];
            } else if (mapped) {
               c = mapColor(c);
            }
            if (faded) {
               // The alpha setting scales each pixel's own alpha: 200 with a setting of 128 gives
               // 100.
               a = a * alpha / 255;
            }
            px[i] = a << 24 | c & 0xFFFFFF;
         }
         if (faded) {
            // A setting of 0 or less leaves nothing visible, so there is nothing to draw.
            if (alpha <= 0) {
               return null;
            }
            hasAlpha = true;
         }
      }
      effectX = x;
      effectY = y;
      effectWidth = w;
      effectHeight = h;
      effectHasAlpha = hasAlpha;
      return px;
   }

   // ---------------------------------------------------------------------------------------------
   //  Drawing
   // ---------------------------------------------------------------------------------------------
   static int getClipX(Graphics g) {
      return g.getClipX();
   }

   static int getClipY(Graphics g) {
      return g.getClipY();
   }

   static int getClipWidth(Graphics g) {
      return g.getClipWidth();
   }

   static int getClipHeight(Graphics g) {
      return g.getClipHeight();
   }

   static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   static void drawRect(Graphics g, int x, int y, int w, int h) {
      g.drawRect(x, y, w, h);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
      g.drawArc(x, y, w, h, start, arc);
   }

   static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
      g.fillArc(x, y, w, h, start, arc);
   }

   static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean filled) {
      if (filled) {
         g.fillTriangle(x1, y1, x2, y2, x3, y3);
      } else {
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x2, y2, x3, y3);
         g.drawLine(x3, y3, x1, y1);
      }
   }

   static void setFillColor(int argb) {
      fillColor = argb;
   }

   // Translucent fill in the colour given to setFillColor
   static void fillRectAlpha(Graphics g, int x, int y, int w, int h) {
      if (w <= 0 || h <= 0) {
         return;
      }
      // The buffer grows to the largest fill requested and is never made smaller.
      if (fillPixels.length < w * h) {
         fillPixels = new int[w * h];
      }
      for (int i = 0; i < w * h; i++) {
         fillPixels[i] = fillColor;
      }
      drawRGB(g, fillPixels, x, y, w, h, true);
   }

   // Translucent outline covering w + 1 by h + 1 pixels, as Graphics.drawRect does
   static void drawRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
      setFillColor(argb);
      fillRectAlpha(g, x, y, w + 1, 1);
      fillRectAlpha(g, x, y + h, w + 1, 1);
      // The sides stop short of the top and bottom rows, so no corner pixel is blended twice. With
      // w 10 and h 5 they cover rows y + 1 to y + 4.
      fillRectAlpha(g, x, y + 1, 1, h - 1);
      fillRectAlpha(g, x + w, y + 1, 1, h - 1);
   }

   // Linear gradient; side 4, 8, 16 or 32 puts the start colour at the left, right, top or bottom
   static void fillGradient(Graphics g, int x, int y, int w, int h, int start, int end, int side) {
      boolean across = side == 4 || side == 8;
      int steps = across ? w : h;
      for (int i = 0; i < steps; i++) {
         // Sides 8 and 32 run the same ramp from the far edge.
         int pos = side == 8 || side == 32 ? steps - 1 - i : i;
         g.setColor(blend(start, end, i, steps));
         if (across) {
            g.drawLine(x + pos, y, x + pos, y + h - 1);
         } else {
            g.drawLine(x, y + pos, x + w - 1, y + pos);
         }
      }
   }

   static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int start, int end, int side) {
      boolean across = side == 4 || side == 8;
      int steps = across ? w : h;
      for (int i = 0; i < steps; i++) {
         int pos = side == 8 || side == 32 ? steps - 1 - i : i;
         setFillColor(blend(start, end, i, steps));
         if (across) {
            fillRectAlpha(g, x + pos, y, 1, h);
         } else {
            fillRectAlpha(g, x, y + pos, w, 1);
         }
      }
   }

   private static int blend(int from, int to, int step, int steps) {
      int result = 0;
      for (int shift = 0; shift < 32; shift += 8) {
         int a = from >>> shift & 255;
         int b = to >>> shift & 255;
         // Alpha is blended along with the colours. Dividing by steps - 1 makes the last line
         // exactly the end colour: with 5 steps, step 4 gives the full end colour.
         result |= (a + (b - a) * step / Math.max(steps - 1, 1) & 255) << shift;
      }
      return result;
   }

   // Draws ARGB pixels given in module orientation (w x h), flipped or turned by the transform
   static void drawPixels(Graphics g, int[] argb, int scan, int x, int y, int w, int h, boolean processAlpha, boolean opaqueCopy, int transform) {
      // createRGBImage needs rows packed without padding, so rows with a wider scan are copied
      // tight first.
      if (scan != w) {
         int[] packed = new int[w * h];
         for (int j = 0; j < h; j++) {
            System.arraycopy(argb, j * scan, packed, j * w, w);
         }
         argb = packed;
      }
      int outW = (transform & 4) != 0 ? h : w;
      int outH = (transform & 4) != 0 ? w : h;
      drawRGB(g, Sequence.transformPixels(argb, outW, outH, transform, null), x, y, outW, outH, processAlpha);
   }

   // Blends w x h pixels onto g within its clip (the host's own drawRGB writes them unblended)
   private static void drawRGB(Graphics g, int[] argb, int x, int y, int w, int h, boolean processAlpha) {
      g.drawImage(Image.createRGBImage(argb, w, h, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void copyImagePixels(ImageHolder img, int[] out, int scan, int w, int h) {
      img.image.getRGB(out, 0, scan, 0, 0, w, h);
   }

   static void drawImage(Graphics g, ImageHolder img, int x, int y) {
      g.drawImage(img.image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawRegion(Graphics g, ImageHolder img, int sx, int sy, int w, int h, int transform, int x, int y) {
      g.drawRegion(img.image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // ---------------------------------------------------------------------------------------------
   //  Resource pack: a resource file holding a count (16 bits) then, for each entry, its type
   //  (byte), its length (32 bits) and its bytes; all little-endian
   // ---------------------------------------------------------------------------------------------
   static void openArchive(String name) {
      // Asking for the same pack again does not read it again; closeArchive forgets it.
      if (name.equals(archiveName)) {
         return;
      }
      archiveName = name;
      archive = readResource(name);
   }

   // Bytes of entry index of the open pack, or null when it has none; sets entryType
   static byte[] readEntry(int index) {
      if (archive == null || index < 0 || index >= readShort(archive, 0)) {
         return null;
      }
      int pos = 2;
      for (int i = 0; i < index; i++) {
         // Each entry takes 5 header bytes (the type byte and a 32-bit length) plus its bytes. The
         // walk starts again from the count at offset 2 on every call, so reading entry n costs n
         // skips.
         pos += 5 + readInt(archive, pos + 1);
      }
      entryType = archive[pos];
      byte[] entry = new byte[readInt(archive, pos + 1)];
      System.arraycopy(archive, pos + 5, entry, 0, entry.length);
      return entry;
   }

   static byte[] readResource(String name) {
      try {
         InputStream in = Game.class.getResourceAsStream(name);
         if (in == null) {
            return null;
         }
         ByteArrayOutputStream all = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) > 0) {
            all.write(buffer, 0, n);
         }
         in.close();
         return all.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   // Lines of a text resource, less blank lines and comments (# and a space), split at white space
   static String[][] readLines(String name) {
      byte[] data = readResource(name);
      if (data == null) {
         return new String[0][];
      }
      // Splitting on "\n" leaves any "\r" at the end of a line, and trim removes it.
      String[] lines = new String(data).split("\n");
      int n = 0;
      String[][] out = new String[lines.length][];
      for (String line : lines) {
         line = line.trim();
         if (line.length() > 0 && !(line.charAt(0) == '#' && (line.length() == 1 || line.charAt(1) == ' '))) {
            out[n++] = line.split("\\s+");
         }
      }
      String[][] fitted = new String[n][];
      System.arraycopy(out, 0, fitted, 0, n);
      return fitted;
   }

   // The texts that getText answers, a line each: the id, then the text
   static void loadTexts(String name) {
      String[][] lines = readLines(name);
      int count = 0;
      for (String[] line : lines) {
         // texts is sized to the highest id plus 1. Ids that are missing stay null, and getText
         // answers "" for them.
         count = Math.max(count, Integer.parseInt(line[0]) + 1);
      }
      texts = new String[count];
      for (String[] line : lines) {
         StringBuffer text = new StringBuffer();
         for (int i = 1; i < line.length; i++) {
            // Words are joined again with single spaces, so runs of white space inside a text
            // become one space.
            text.append(i > 1 ? " " : "").append(line[i]);
         }
         texts[Integer.parseInt(line[0])] = text.toString();
      }
   }

   static int[] numbers(String[] words, int from) {
      // from must not exceed words.length, or the array size is negative and this throws.
      int[] values = new int[words.length - from];
      for (int i = 0; i < values.length; i++) {
         values[i] = Integer.parseInt(words[from + i]);
      }
      return values;
   }

   // Unit's data tables, each a line of its name and values
   static void loadTables(String name) {
      for (String[] line : readLines(name)) {
         int[] v = numbers(line, 1);
         // Lines with names not listed here are ignored.
         switch (line[0]) {
         case "playerHealthAndDamage" -> Unit.playerHealthAndDamage = v;
         case "playerParams" -> Unit.playerParams = v;
         case "kind35Config" -> Unit.kind35Config = v;
         case "kind1Display" -> Unit.kind1Display = v;
         case "kind31Display" -> Unit.kind31Display = v;
         case "kind1Config" -> Unit.kind1Config = v;
         case "kind31Config" -> Unit.kind31Config = v;
         case "kind35Display" -> Unit.kind35Display = v;
         case "otherKindsDisplay" -> Unit.otherKindsDisplay = v;
         case "otherKindsConfig" -> Unit.otherKindsConfig = v;
         case "kind27Config" -> Unit.kind27Config = v;
         case "kind27Display" -> Unit.kind27Display = v;
         case "bossConfig" -> Unit.bossConfig = v;
         // The balance table gets a single row.
         case "balanceTable" -> Unit.balanceTable = new int[][] {v};
         case "healthBonus" -> Unit.healthBonus = v[0];
         case "damageBonus" -> Unit.damageBonus = v[0];
         default -> { }
         }
      }
   }

   // A sprite sheet from an entry of the open pack
   static Sequence loadSheet(int entry, int flags) {
      byte[] data = readEntry(entry);
      // An empty or missing entry gives no sheet, so sprites[i] may be null.
      if (data == null || data.length == 0) {
         return null;
      }
      Sequence sheet = new Sequence();
      sheet.initData(data, flags);
      return sheet;
   }

   // Lets go of the open pack once its sheets are built
   static void closeArchive() {
      archive = null;
      archiveName = null;
   }

   // MIME type of a pack entry type, for Manager.createPlayer
   static String getContentType(int type) {
      // Type 1 is WAV and every other type is MIDI.
      return type == 1 ? "audio/x-wav" : "audio/midi";
   }
}
