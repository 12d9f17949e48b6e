/*
 * Plays level 3 frame by frame through LevelTest.frames, after a fresh restart before each test.
 * The player is placed with setPos and driven by key events on the shared canvas. The tests then
 * check unit states, positions, health, the target icon, a pixel on screen and the camera's viewX.
 * The helpers hold and hit wrap the key timing used for walking, swimming and attacking.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// Level 3: its objects, water and camera zones in play
public class Level3Test {
   Game canvas;

   @Before
   public void level() throws Exception {
      Phone.hold();
      canvas = new Game(GloftTR2M.instance, null);
      Game.clearKeys();
      Game.levelName = "/level3.txt";
      Game.frameTime = Game.FRAME_MS;
      // Loaded the way the game restarts a level, out of play mode, so that the units off
      // screen are set up too
      Game.postCommand(Game.MODE_RESTART);
      Game.update();
   }

   /**
    * The key stays down for all n frames. The release comes after the last frame, so the game sees
    * it only on the next frames call.
    */
   void hold(int action, int n) {
      canvas.keyPressed(canvas.getKeyCode(action));
      LevelTest.frames(n);
      canvas.keyReleased(canvas.getKeyCode(action));
   }

   // Attacks from 30 to the left of the unit, FIRE tapped every fourth frame
   void hit(Unit unit, int n) {
      // Stops early once the unit's health reaches 0, so n is only an upper bound.
      for (int i = 0; i < n && unit.getHealth() > 0; i++) {
         // Pressed on frames 0, 4, 8 and so on and released on the other three, so each press is a
         // fresh edge.
         if (i % 4 == 0) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
         } else {
            canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
         }
         // Reset every frame, so movement or knockback never carries the player out of reach.
         Unit.player.setPos(unit.posX - 30, unit.posY);
         Unit.player.setFacingLeft(false);
         LevelTest.frames(1);
      }
      // Leaves FIRE up so the next step does not start with it held.
      canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
   }

   @Test
   public void holdingFireBesideTheGuardTargetWalksThePlayerThereAndOpensIt() {
      Unit guard = Unit.findById(31);
      Unit.player.setPos(185, 230);
      LevelTest.frames(3);
      hold(Canvas.FIRE, 20);
      // The player ends exactly on the guard's x, not merely near it.
      assertEquals("walked to it", guard.posX, Unit.player.posX);
      assertTrue("it opens", guard.state > 0);
   }

   @Test
   public void theTargetIconIsDrawnOnItsObject() {
      Unit guard = Unit.findById(31);
      Unit.player.setPos(185, 230);
      LevelTest.frames(3);
      canvas.paint(LevelTest.screen.getGraphics());
      int[] px = new int[1];
      // World position minus the view origin gives the screen pixel, taken 20 right of and 1 below
      // the guard.
      LevelTest.screen.getRGB(px, 0, 1, guard.posX - Unit.viewX + 20, guard.posY - Unit.viewY + 1, 1, 1);
      // The mask drops the alpha byte before comparing the colour.
      assertEquals("icon 0, the dark bar frame", 0x303030, px[0] & 0xFFFFFF);
   }

   @Test
   public void holdingFireByTheUnbuiltPuzzleObjectWalksThePlayerThereToBuildIt() {
      Unit object = Unit.findById(56);
      Unit.player.setPos(345, 470);
      LevelTest.frames(3);
      assertEquals(0, object.state);
      // The icon index shown beside the unbuilt object; it becomes -1 once the object is built.
      assertEquals(5, Game.iconId);
      hold(Canvas.FIRE, 20);
      // The extra 20 frames let the building finish after FIRE is let go.
      LevelTest.frames(20);
      assertEquals("built", 3, object.state);
      assertEquals("its icon is gone", -1, Game.iconId);
      int x = Unit.player.posX;
      hold(Canvas.LEFT, 5);
      assertTrue("the arrows move the player again", Unit.player.posX < x);
   }

   @Test
   public void aBreakableBreaksUnderHits() {
      Unit crate = Unit.findById(30);
      hit(crate, 200);
      LevelTest.frames(30);
      assertTrue("broken and removed", crate.isDone());
   }

   @Test
   public void emptyingTheWorkObjectLowersItsBlock() {
      Unit block = Unit.findById(39);
      int y = block.posY;
      hit(Unit.findById(37), 300);
      LevelTest.frames(30);
      assertEquals(0, Unit.findById(37).getHealth());
      assertTrue("the block came down", block.posY >= y + 100);
   }

   @Test
   public void thePlatformCollapsesUnderThePlayer() {
      Unit platform = Unit.findById(43);
      Unit.player.setPos(745, 155);
      hold(Canvas.RIGHT, 12);
      assertEquals("over the channel", 65535, Game.tileAt(Unit.player.posX, Unit.player.posY));
      LevelTest.frames(40);
      assertTrue("fell away", platform.isDone());
      // Either of the two states is accepted as falling.
      assertTrue("the player falls", Unit.player.state == 102 || Unit.player.state == 101);
   }

   @Test
   public void theSensorLaunchesThePlayerIntoTheWaterWhereItSwims() {
      Unit.player.setPos(615, 115);
      LevelTest.frames(25);
      assertEquals(262144, Unit.player.mode);
      hold(Canvas.UP, 10);
      int y = Unit.player.posY;
      assertEquals("swims in the water", 65535, Game.tileAt(Unit.player.posX, y + 20));
      hold(Canvas.UP, 5);
      // Five more frames of UP leave y unchanged, so the top of the pool stops the player.
      assertEquals("stopped at the pool's top", y, Unit.player.posY);
      hold(Canvas.DOWN, 10);
      LevelTest.frames(15);
      assertEquals("climbed out onto the shore", 131072, Unit.player.mode);
      // The shore height is read from unit 42's params[12].
      assertEquals(Unit.findById(42).params[12], Unit.player.posY);
   }

   @Test
   public void twoDirectionKeysHeldTogetherSwimDiagonally() {
      Unit.player.setPos(615, 115);
      LevelTest.frames(25);
      int x = Unit.player.posX, y = Unit.player.posY;
      // RIGHT goes down before and up after the DOWN hold, so both keys are held for the same 3
      // frames.
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      hold(Canvas.DOWN, 3);
      canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
      assertTrue("right", Unit.player.posX > x);
      assertTrue("and down", Unit.player.posY > y);
   }

   @Test
   public void pressesOf5AtTheAnchorFinishItsCount() {
      Unit.player.setPos(330, 400);
      hold(Canvas.FIRE, 1);
      LevelTest.frames(10);
      // Twenty presses, each one frame down and two up, take 60 frames in all.
      for (int i = 0; i < 20; i++) {
         canvas.keyPressed(Canvas.KEY_NUM5);
         LevelTest.frames(1);
         canvas.keyReleased(Canvas.KEY_NUM5);
         LevelTest.frames(2);
      }
      assertEquals("standing, not attacking", 0, Unit.player.state);
      assertFalse("the anchor lets its pickup out", Unit.findById(52).hasFlag(8));
   }

   @Test
   public void aCameraZoneHoldsTheCamera() {
      // Over the shaft a free camera would show the map's right end, 990 - 176
      Unit.player.setPos(960, 300);
      LevelTest.frames(40);
      assertEquals("held at the zone's left edge", 790, Unit.viewX);
      Unit.player.setPos(700, 440);
      LevelTest.frames(40);
      // The free camera sits 88 left of the player, half the 176 above: a player at 700 gives a
      // viewX of 612.
      assertEquals("free again outside it", 700 - 88, Unit.viewX);
   }
}
