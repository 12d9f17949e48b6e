import org.microemu.app.Headless;

// Starts MicroEmulator's headless phone once for the test run, with the game's MIDlet in it
final class Phone {
   private static boolean started;

   static synchronized void start() throws Exception {
      if (!started) {
         Headless.main(new String[] {"--usesystemclassloader", "GloftTR2M"});
         started = true;
         Thread.sleep(300);
      }
   }
}
