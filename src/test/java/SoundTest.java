/*
 * Checks that Game.playSound starts clip 8 on sound channel 0 and that pausing the MIDlet stops
 * it. waitFor polls isPlaying(0) every 40 ms, up to 50 times, and answers whether the wanted state
 * was reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
   static boolean waitFor(boolean playing) throws Exception {
      for (int i = 0; i < 50 && SoundPlayer.isPlaying(0) != playing; i++) {
         Thread.sleep(40);
      }
      return SoundPlayer.isPlaying(0) == playing;
   }

   @Test
   public void soundCallStartsAPlayerForItsClipAndPausingStopsIt() throws Exception {
      Phone.hold();
      waitFor(false);
      Game.soundSuspended = false;
      Game.playSound(8);
      assertTrue(waitFor(true));
      assertEquals(8, SoundPlayer.getCurrentClip());
      GloftTR2M.instance.pauseApp();
      assertTrue(waitFor(false));
   }
}
