/*
 * Checks the per-frame key edges that Game.update derives from raw canvas events. A press shows as
 * pressed and down in its first frame and as down only while held. Letting go gives released for
 * exactly one frame. The KEY_NUM5 event reads back as index 11. Also checks segmentsCross on three
 * segment pairs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InputAndGeometryTest {
   @Test
   public void keyDownInItsFirstFrameHeldUntilReleasedAndHitWhenLetGo() throws Exception {
      Phone.start();
      Game canvas = new Game(GloftTR2M.instance, null);
      Game.pause();
      Game.clearKeys();
      canvas.keyPressed(Canvas.KEY_NUM5);
      Game.update();
      assertTrue(Game.isKeyDown(11));
      assertTrue(Game.isKeyPressed(11));
      assertEquals(11, Game.getPressedKey());
      Game.update();
      assertTrue("still held", Game.isKeyDown(11));
      assertFalse("down only in the first frame", Game.isKeyPressed(11));
      assertFalse(Game.isKeyReleased(11));
      canvas.keyReleased(Canvas.KEY_NUM5);
      Game.update();
      assertFalse(Game.isKeyDown(11));
      assertTrue("a hit when let go", Game.isKeyReleased(11));
      Game.update();
      assertFalse(Game.isKeyReleased(11));
   }

   @Test
   public void segmentsCrossOnlyWhenTheyIntersect() {
      assertEquals(1, Game.segmentsCross(0, 0, 10, 10, 0, 10, 10, 0));
      // Parallel horizontal segments, at y 0 and y 5, never meet.
      assertEquals(0, Game.segmentsCross(0, 0, 10, 0, 0, 5, 10, 5));
      // The lines meet at (6,6), but that lies past the first segment's end at (4,4), so the
      // result is 0.
      assertEquals(0, Game.segmentsCross(0, 0, 4, 4, 6, 6, 10, 0));
   }
}
