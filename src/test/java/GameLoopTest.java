/*
 * Drives the MIDlet lifecycle through MIDletAccess and uses Game.frameIndex to tell whether the
 * loop thread runs. Frames must rise after startApp, stay fixed while paused, and rise again on
 * resume. After destroyApp, Game.thread must end within two seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameLoopTest {
   @Test
   public void loopRunsPausesResumesAndEndsOnDestroy() throws Exception {
      Phone.start();
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      access.startApp();
      assertSame(GloftTR2M.instance, Game.midlet);
      int before = Game.frameIndex;
      Thread.sleep(400);
      assertTrue("frames advance", Game.frameIndex > before);

      access.pauseApp();
      // The short wait lets a frame already under way settle before the count is sampled.
      Thread.sleep(150);
      int held = Game.frameIndex;
      Thread.sleep(400);
      assertEquals("no updates while paused", held, Game.frameIndex);

      access.startApp();
      Thread.sleep(400);
      assertTrue("frames advance after resume", Game.frameIndex > held);

      access.destroyApp(true);
      Game.thread.join(2000);
      assertFalse("loop ended", Game.thread.isAlive());
   }
}
