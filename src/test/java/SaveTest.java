/*
 * Checks saving at a checkpoint and restoring from the record store named "save". level() holds
 * the game's loop, deletes any earlier save and loads level 1, then asserts that readSave finds
 * nothing. touchCheckpoint puts the player at (315, 150) and runs three frames, after which
 * readSave must answer true. The tests then either reload with loadLevel(readSave()) or post a
 * restart, and compare the player, the counters and which units exist.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
   // Level 1 afresh, with no save yet
   static void level() throws Exception {
      Phone.hold();
      try {
         // deleteRecordStore throws when no store by that name exists, and the empty catch treats
         // that case as already fresh.
         RecordStore.deleteRecordStore("save");
      } catch (Exception none) {
      }
      Game.levelName = "/level1.txt";
      Game.loadLevel();
      Game.frameTime = Game.FRAME_MS;
      assertFalse(Game.readSave());
   }

   // The player walks into the checkpoint, which saves the game
   static void touchCheckpoint() {
      Unit.player.setPos(315, 150);
      LevelTest.frames(3);
      assertTrue("touching the checkpoint saved", Game.readSave());
   }

   @Test
   public void checkpointSavesAndANewStartRestoresPlayerAndCounters() throws Exception {
      level();
      Game.killCount = 3;
      Game.totalScore = 42;
      Game.coinCount = 7;
      touchCheckpoint();

      // The player is moved and the counters zeroed, so the assertions below can pass only if the
      // values come back from the save.
      Unit.player.setPos(60, 120);
      Game.killCount = 0;
      Game.totalScore = 0;
      Game.coinCount = 0;
      Game.loadLevel(Game.readSave());
      assertEquals(315, Unit.player.posX);
      assertEquals(150, Unit.player.posY);
      assertEquals(3, Game.killCount);
      assertEquals(42, Game.totalScore);
      assertEquals("a start from the save reads the coins back", 7, Game.coinCount);
      Unit enemy = Unit.findById(20);
      assertEquals("the enemy is its kind again", 1, enemy.kind);
      assertTrue("with its hit points", enemy.getHealth() > 0);
   }

   @Test
   public void aRestartAfterDeathLeavesTheFallenEnemyAndTheBrokenCrateGone() throws Exception {
      level();
      for (int id : new int[] {20, 30}) {
         Unit unit = Unit.findById(id);
         // Each round sends action 2001 with 50 and runs a frame, until the unit is done or 100
         // rounds pass.
         for (int i = 0; i < 100 && !unit.isDone(); i++) {
            unit.handleAction(2001, 50, 0, 0, Unit.player);
            LevelTest.frames(1);
         }
      }
      // the timer lets the held enemy go
      Unit.findById(23).handleAction(1002, 0, 0, 0, Unit.findById(70));
      touchCheckpoint();

      // The restart is only posted; the frame after it is what carries it out.
      Game.postCommand(Game.MODE_RESTART);
      LevelTest.frames(1);
      assertEquals(315, Unit.player.posX);
      assertNull(Unit.findById(20));
      assertNull(Unit.findById(30));
      // Crate 31 was never hit, so it must survive the restart while units 20 and 30 stay gone.
      assertNotNull(Unit.findById(31));
      assertFalse("the enemy let go is not held again", Unit.findById(23).hasFlag(8));
   }
}
