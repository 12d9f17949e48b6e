import org.microemu.app.Headless;

// Starts MicroEmulator's headless phone once for the test run, with the game's MIDlet in it
final class Phone {
   private static boolean started;

   static synchronized void start() throws Exception {
      if (!started) {
         // Nothing is started a second time, since the emulator runs once per JVM.
         Headless.main(new String[] {"--usesystemclassloader", "GloftTR2M"});
         started = true;
         // Waits until the game's own loop has run a few frames before any test holds it.
         while (Game.frameIndex < 3) {
            Thread.sleep(20);
         }
      }
   }

   // Holds the game's loop and loads a level afresh; answers a canvas to send keys to
   static Game level(String name) throws Exception {
      hold();
      Game canvas = new Game(GloftTR2M.instance, null);
      Game.clearKeys();
      Game.levelName = name;
      Game.loadLevel();
      Game.frameTime = Game.FRAME_MS;
      return canvas;
   }

   // Holds the game's own loop, so that the test runs the frames itself
   static void hold() throws Exception {
      start();
      Game.pause();
      // Three frame lengths let a frame already under way finish before the test drives frames
      // itself.
      Thread.sleep(3 * Game.FRAME_MS);
   }
}
