import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
   @Test
   public void soundCallStartsAPlayerForItsClipAndPausingStopsIt() throws Exception {
      Phone.hold();
      Game.soundSuspended = false;
      Game.playSound(8);
      Thread.sleep(300);
      assertEquals(8, SoundPlayer.getCurrentClip());
      assertTrue(SoundPlayer.isPlaying(0));
      GloftTR2M.instance.pauseApp();
      Thread.sleep(300);
      assertFalse(SoundPlayer.isPlaying(0));
   }
}
