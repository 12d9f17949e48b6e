// Opens the stored URL on the platform, then closes the MIDlet
final class ExitTask implements Runnable {
   public final void run() {
      try {
         Game.midlet.platformRequest(Game.url);
         // The short sleep gives the platform request time to be handed off before the MIDlet is
         // destroyed.
         Thread.sleep(100L);
      } catch (Exception ignored) {
         ;
      }
      Game.midlet.notifyDestroyed();

   }
}
