/*
 * Drives level 1 through the game's own update and drawing code, with the test stepping each frame
 * instead of the game's loop. Each test gets a freshly loaded level and a canvas from Phone.level.
 * Keys go to that canvas through keyPressed and keyReleased around batches of frames(n). Each
 * frame runs Game.update and then draws the units, so drawing code runs on every frame as well.
 * The assertions read unit positions, health and tiles from the shared static state in Game and
 * Unit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
   /**
    * Created on the first call to frames and then kept for the whole run; SaveTest and ScriptTest
    * also step frames through here, so they share the same image.
    */
   static Image screen;
   Game canvas;

   @Before
   public void level() throws Exception {
      canvas = Phone.level("/level1.txt");
   }

   /**
    * Runs n whole frames, each an update followed by a draw into the off-screen image; n of zero
    * runs nothing.
    */
   static void frames(int n) {
      if (screen == null) {
         screen = Image.createImage(Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
      }
      for (int i = 0; i < n; i++) {
         // the held loop still times its frames, so each test frame is set to the full 66 ms
         Game.frameTime = Game.FRAME_MS;
         Game.update();
         // Points Game.screenGraphics at the off-screen image again before each drawUnits call.
         Game.screenGraphics = screen.getGraphics();
         Unit.drawUnits();
      }
   }

   @Test
   public void levelLoadsWithItsUnits() {
      assertNotNull(Unit.player);
      assertSame(Unit.player, Unit.findById(10));
      for (int id : new int[] {20, 21, 22, 30, 31, 40, 41, 50, 60}) {
         assertNotNull("unit " + id, Unit.findById(id));
      }
      // Level 1's tile at (100, 30) is non-zero while the one at (100, 150) is 0; the movement
      // tests treat 0 as open floor.
      assertNotEquals(0, Game.tileAt(100, 30));
      assertEquals(0, Game.tileAt(100, 150));
   }

   @Test
   public void heldKeyMovesThePlayerAndWallsStopIt() {
      int x = Unit.player.posX;
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      frames(5);
      canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
      assertTrue(Unit.player.posX > x);
      canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
      frames(40);
      canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
      // Forty frames of UP with the player ending at y 75 or lower on the screen shows the wall
      // stopped the climb.
      assertTrue("stopped below the top wall", Unit.player.posY >= 75);
      assertEquals(0, Game.tileAt(Unit.player.posX, Unit.player.posY));
   }

   @Test
   public void theStepBackFromAWallLeavesThePlayerOutsideIt() {
      canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
      frames(20);
      canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
      assertEquals(0, Game.tileAt(Unit.player.posX, Unit.player.posY));
   }

   @Test
   public void attacksLowerAnEnemysHealthUntilItDies() {
      Unit enemy = Unit.findById(20);
      Unit.player.setPos(enemy.posX - 30, enemy.posY);
      int health = enemy.getHealth();
      int lowest = health;
      // Fire is pressed on every fourth frame and released on the other three, so each press
      // starts anew. The position and facing are reset every frame so the enemy stays 30 px to the
      // right of the player, whatever the last frame did. The loop ends at 400 frames or as soon
      // as the enemy's health reaches 0.
      for (int i = 0; i < 400 && enemy.getHealth() > 0; i++) {
         int key = canvas.getKeyCode(Canvas.FIRE);
         if (i % 4 == 0) {
            canvas.keyPressed(key);
         } else {
            canvas.keyReleased(key);
         }
         Unit.player.setPos(enemy.posX - 30, enemy.posY);
         Unit.player.setFacingLeft(false);
         frames(1);
         lowest = Math.min(lowest, enemy.getHealth());
      }
      assertTrue(lowest < health);
      assertTrue("the enemy falls", enemy.getHealth() <= 0);
   }

   @Test
   public void aShortChargeTakesItsOwnDamage() throws Exception {
      Unit crate = Unit.findById(30);
      Unit.player.setPos(crate.posX - 30, crate.posY);
      Unit.player.setFacingLeft(false);
      // KEY_NUM0 is passed as a key code directly, without going through getKeyCode.
      canvas.keyPressed(Canvas.KEY_NUM0);
      frames(1);
      // charging starts after 200 ms; let go before 600 ms it is the short charge
      Thread.sleep(300);
      frames(1);
      canvas.keyReleased(Canvas.KEY_NUM0);
      frames(10);
      // The crate starts at 50 health and must lose exactly Unit.playerHealthAndDamage[8].
      assertEquals(50 - Unit.playerHealthAndDamage[8], crate.getHealth());
   }
}
