/*
 * Checks level 1's scripted units, camera focus, pickups and the restart that follows the player's
 * death. Before each test the loop is held, and level 1 is loaded by posting MODE_RESTART and
 * running one frame, the same way a restart loads it. The tests place the player at set spots, run
 * frames and read flags, focusUnit, viewX and the counters in Game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
   @Before
   public void level() throws Exception {
      Phone.hold();
      Game.levelName = "/level1.txt";
      Game.frameTime = Game.FRAME_MS;
      // Loaded as a restart loads it, so the units are set up outside play
      Game.postCommand(Game.MODE_RESTART);
      LevelTest.frames(1);
   }

   @Test
   public void triggerRunsItsScriptOnTheUnitsItNames() {
      Unit timer = Unit.findById(70);
      Unit coin = Unit.findById(42);
      // Before the player walks in, both the timer and the coin have flag 8 set.
      assertTrue(timer.hasFlag(8) && coin.hasFlag(8));
      Unit.player.setPos(110, 150);
      LevelTest.frames(3);
      assertFalse("the timer is released", timer.hasFlag(8));
      assertFalse("the coin is released", coin.hasFlag(8));
      assertEquals(10, Game.timerLimit);
   }

   @Test
   public void cameraShowsTheScriptsUnitsInTurnThenFollowsThePlayerAgain() {
      java.util.List<Unit> shown = new java.util.ArrayList<>();
      Unit.player.setPos(110, 150);
      // Over 120 frames each new Unit.focusUnit is recorded, in the order it first appears.
      for (int i = 0; i < 120; i++) {
         LevelTest.frames(1);
         if (Unit.focusUnit != null && !shown.contains(Unit.focusUnit)) {
            shown.add(Unit.focusUnit);
         }
      }
      // The camera visits the timer first, then the coin, then the player, and no other unit.
      assertEquals(java.util.Arrays.asList(Unit.findById(70), Unit.findById(42), Unit.player), shown);
      assertNull("the camera lets go", Unit.focusUnit);
      Unit.player.setPos(300, 150);
      LevelTest.frames(20);
      // Once the focus is released, viewX puts the player's x in the middle of the screen; for
      // example, x 300 on a 176-wide screen gives 212.
      assertEquals("it follows the player", 300 - Game.SCREEN_WIDTH / 2, Unit.viewX);
   }

   @Test
   public void triggerThatMayRunAgainRunsOnceEachTimeThePlayerWalksIn() throws Exception {
      // Loads rerun.txt over the level 1 that the setup loaded.
      Phone.level("/rerun.txt");
      Unit crate = Unit.findById(30);
      // Walking back to x 40 between passes takes the player out of the trigger, so the second
      // pass fires again: the crate goes from 50 to 40 and then to 30.
      for (int pass = 1; pass <= 2; pass++) {
         Unit.player.setPos(110, 150);
         LevelTest.frames(10);
         assertEquals(50 - 10 * pass, crate.getHealth());
         Unit.player.setPos(40, 150);
         LevelTest.frames(3);
      }
   }

   @Test
   public void pickupTakenRaisesTheCoinCount() {
      int coins = Game.coinCount;
      Unit.player.setPos(200, 180);
      LevelTest.frames(20);
      assertEquals(coins + 1, Game.coinCount);
   }

   @Test
   public void playersDeathRestartsTheLevel() throws Exception {
      try {
         // With no save left, the restart goes back to the level's own start.
         javax.microedition.rms.RecordStore.deleteRecordStore("save");
      } catch (Exception none) {
      }
      Unit dead = Unit.player;
      dead.setPos(250, 150);
      dead.handleAction(2007, 1000, 0, 0, Unit.findById(20));
      LevelTest.frames(40);
      // The restart makes a new player unit at x 40 with full health, not the one that died.
      assertNotSame(dead, Unit.player);
      assertEquals(40, Unit.player.posX);
      assertEquals(Unit.player.getMaxHealth(), Unit.player.getHealth());
   }
}
