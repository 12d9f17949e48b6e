import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
   @Test
   public void checkpointSavesAndANewStartRestoresPlayerAndCounters() throws Exception {
      Phone.hold();
      try {
         RecordStore.deleteRecordStore("save");
      } catch (Exception none) {
      }
      Game.levelName = "/level1.txt";
      Game.loadLevel();
      Game.frameTime = Game.FRAME_MS;
      assertFalse(Game.readSave());
      Game.killCount = 3;
      Game.totalScore = 42;
      Unit.player.setPos(315, 150);
      LevelTest.frames(3);
      assertTrue("touching the checkpoint saved", Game.readSave());

      Unit.player.setPos(60, 120);
      Game.killCount = 0;
      Game.totalScore = 0;
      Game.loadLevel(Game.readSave());
      assertEquals(315, Unit.player.posX);
      assertEquals(150, Unit.player.posY);
      assertEquals(3, Game.killCount);
      assertEquals(42, Game.totalScore);
      assertNotNull(Unit.findById(20));
   }
}
