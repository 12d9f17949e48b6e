/*
 * Checks that the exit command asks the host to open Game.url and then ends the MIDlet, in that
 * order. The nested Host wraps whatever emulator MIDletBridge held when it was built. It passes
 * record stores, the launcher, properties, resources, permissions and context teardown through to
 * that emulator, and only logs platformRequest and notifyDestroyed. The test installs it, sets the
 * URL, fires canvas.exit and compares the log and Game.state.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
   // The host, with its platform requests and exits written down instead of carried out
   static class Host implements MicroEmulator {
      /**
       * Read once at construction, so the Host must be built before setMicroEmulator installs it,
       * or it would wrap itself.
       */
      final MicroEmulator host = MIDletBridge.getMicroEmulator();
      final List<String> calls = new ArrayList<>();

      public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
      public Launcher getLauncher() { return host.getLauncher(); }
      public String getAppProperty(String name) { return host.getAppProperty(name); }
      public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
      public void notifyDestroyed(MIDletContext context) { calls.add("notifyDestroyed"); }
      public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
      public int checkPermission(String permission) { return host.checkPermission(permission); }
      /**
       * The request is only logged, and false goes back to the caller.
       */
      public boolean platformRequest(String url) { calls.add("platformRequest " + url); return false; }
   }

   @Test
   public void exitOpensTheUrlThenEndsTheMidlet() throws Exception {
      Phone.hold();
      Host host = new Host();
      MIDletBridge.setMicroEmulator(host);
      Game.url = "http://localhost/exit";
      Game canvas = new Game(GloftTR2M.instance, null);
      canvas.commandAction(canvas.exit, canvas);
      // Gives the exit work half a second before the log is read.
      Thread.sleep(500);
      // The list equality also checks order: the URL request must come before the destroy notice.
      assertEquals(List.of("platformRequest http://localhost/exit", "notifyDestroyed"), host.calls);
      assertEquals(-1, Game.state);
   }
}
