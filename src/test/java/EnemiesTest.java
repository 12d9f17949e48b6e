import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test loads level 2 afresh, so units and the player start from the level file every time.
 */
public class EnemiesTest {
   Game canvas;

   @Before
   public void level() throws Exception {
      canvas = Phone.level("/level2.txt");
   }

   @After
   public void hurtAgain() {
      // The switch array is static, so a test that turns switch 1 on would leave it on for the
      // next test without this.
      Game.debugSwitches[1] = false;
   }

   // Lets the held unit go and keeps the player beside it, tapping FIRE, until it falls; counts
   // the frames in which the unit attacked and in which the player reeled from a hit
   int[] fight(int id, int gap) {
      Unit enemy = Unit.findById(id);
      enemy.handleAction(1002, 0, 0, 0, Unit.player);
      int[] seen = new int[2];
      int fire = canvas.getKeyCode(Canvas.FIRE);
      // At most 1500 frames. If flag 0x8000000 never comes up, the assertion below fails rather
      // than the loop running on.
      for (int i = 0; i < 1500 && !enemy.hasFlag(0x8000000); i++) {
         // The player is moved only in mode 131072 and state 0. In any other mode or state it
         // stays where the game put it.
         if (Unit.player.mode == 131072 && Unit.player.state == 0) {
            boolean right = enemy.posX > Unit.player.posX;
            // Example: with the enemy at x 500, the player at 400 and gap 30, right is true, so
            // the player goes to 470 and faces right, towards the enemy.
            Unit.player.setPos(enemy.posX + (right ? -gap : gap), enemy.posY);
            Unit.player.setFacingLeft(!right);
         }
         // FIRE goes down one frame in 24 and is up for the other 23, so each tap is a new press
         // rather than a held key.
         if (i % 24 == 0) {
            canvas.keyPressed(fire);
         } else {
            canvas.keyReleased(fire);
         }
         LevelTest.frames(1);
         // These count frames spent in each mode, not separate attacks.
         seen[0] += enemy.mode == 131072 ? 1 : 0;
         seen[1] += Unit.player.mode == 65536 ? 1 : 0;
      }
      assertTrue("unit " + id + " falls", enemy.hasFlag(0x8000000) && enemy.getHealth() <= 0);
      return seen;
   }

   @Test
   public void anEnemyOfEachGroupFightsThePlayerAndFalls() {
      // the thrower has watched its five seconds and no longer grabs the player
      LevelTest.frames(100);
      Game.debugSwitches[1] = true;
      // the wave triggers are held: the test lets each enemy go in turn
      Unit.findById(51).handleAction(1003, 0, 0, 0, Unit.player);
      Unit.findById(52).handleAction(1003, 0, 0, 0, Unit.player);
      for (int id : new int[] {20, 21, 22, 23, 24, 25, 26}) {
         int[] seen = fight(id, 30);
         assertTrue("unit " + id + " attacks", seen[0] > 0);
      }
   }

   @Test
   public void aThrowersHoldEnds() {
      // the player comes within 80 pixels of the thrower while its grab is armed
      Unit held = Unit.player, thrower = Unit.findById(21);
      held.setPos(thrower.posX - 60, thrower.posY);
      LevelTest.frames(12);
      // State 103 is what the test takes as being held.
      assertEquals("held", 103, held.state);
      for (int i = 0; i < 400 && Unit.player == held; i++) {
         LevelTest.frames(1);
      }
      assertNotSame("the held player falls and the level begins anew", held, Unit.player);
   }

   @Test
   public void aGunmansShotHurtsThePlayer() {
      // the first wave is held, so that only the gunman deals harm
      Unit.findById(20).handleAction(1003, 0, 0, 0, Unit.player);
      Unit.findById(21).handleAction(1003, 0, 0, 0, Unit.player);
      Unit.findById(22).handleAction(1002, 0, 0, 0, Unit.player);
      int health = Unit.player.getHealth();
      // The loop stops at the first change in health, so only one hit is measured.
      for (int i = 0; i < 300 && Unit.player.getHealth() == health; i++) {
         LevelTest.frames(1);
      }
      assertEquals("one bullet", health - 50, Unit.player.getHealth());
   }

   @Test
   public void aChargeLeftIsNotStoppedByAWallBehindIt() {
      // the view settles on the player past the wall; the charger, left of its centre and facing
      // left, charges left, away from the wall at its back
      Unit.player.setPos(800, 150);
      LevelTest.frames(40);
      Unit charger = Unit.findById(23);
      charger.handleAction(1002, 0, 0, 0, Unit.player);
      charger.setPos(710, 120);
      charger.setFacingLeft(true);
      charger.moveToState(15);
      LevelTest.frames(5);
      // Five frames at four pixels each must carry it from 710 to 690 or further left.
      assertTrue("it charges on, four pixels a frame", charger.posX <= 710 - 5 * 4);
   }

   @Test
   public void theSecondWaveComesThoughTheFirstFallsFarOn() {
      // Played straight through: the thrower falls near the teleporter, and the player goes on
      Game.debugSwitches[1] = true;
      fight(20, 30);
      Unit.findById(21).setPos(680, 150);
      fight(21, 30);
      LevelTest.frames(10);
      assertFalse("wave 2 let go", Unit.findById(22).hasFlag(8));
   }

   @Test
   public void theBossSlamsAPlayerWhoStandsStill() {
      Unit boss = Unit.findById(80);
      Unit.player.setPos(boss.posX - 80, boss.posY);
      boss.handleAction(1002, 0, 0, 0, Unit.player);
      int health = Unit.player.getHealth();
      for (int i = 0; i < 100 && Unit.player.getHealth() == health; i++) {
         LevelTest.frames(1);
      }
      // The expected loss is read from the boss settings rather than fixed in the test.
      assertEquals("a slam", health - Unit.bossConfig[12], Unit.player.getHealth());
   }

   @Test
   public void theBossFightEndsTheLevel() {
      Unit boss = Unit.findById(80);
      Game.debugSwitches[1] = true;
      Unit.player.setPos(boss.posX - 100, boss.posY);
      int[] seen = fight(80, 30);
      assertTrue("the boss strikes", seen[1] > 0);
      LevelTest.frames(30);
      // Once the level reloads, unit 80 is a new object, so the old reference no longer matches.
      assertNotSame("the level begins anew", boss, Unit.findById(80));
   }
}
