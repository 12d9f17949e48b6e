/*
 * MIDlet lifecycle hooks drive one shared Game: startApp creates it if needed and resumes it,
 * pauseApp pauses it, destroyApp sets Game.state to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTR2M extends MIDlet {
   private static Game game;
   public static GloftTR2M instance;
   public GloftTR2M() {
      instance = this;
   }

   public final void startApp() {
      // startApp also runs again after each pause, so the Game is built and initialized only once.
      if (game == null) {
         game = new Game(this, Display.getDisplay(this));
         game.init();
      }

      game.resume();
   }

   public final void pauseApp() {
      Game.pause();
   }

   public final void destroyApp(boolean unconditional) {
      // Signals the game loop to stop
      if (game != null) {
         Game.state = -1;
      }

   }

}
