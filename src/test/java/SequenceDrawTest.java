import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SequenceDrawTest {
   private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

   // One animation of one frame: a 4x2 1-bit bitmap (red where set) and, 6 px to its right, a
   // filled blue 3x3 rectangle
   static byte[] sprite() {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int[] bytes = {
         0xDF, 0x03, 0x00, 0x00, 0x00, 0x01, 2, 0,                   // header, flags 0x01000000, 2 modules
         0x00, 4, 2,                                                 // module 0: bitmap 4x2
         0xFE, 0xFF, 0x00, 0x00, 0xFF, 3, 3,                         // module 1: filled rect, ARGB LE
         2, 0, 0, 0, 0, 0, 1, 6, 0, 0,                               // 2 frame-modules
         1, 0, 2, 0, 0, 0, 0, 9, 3,                                  // 1 frame of 2 fms, its rect
         1, 0, 0, 1, 0, 0, 0,                                        // 1 animation frame
         1, 0, 1, 0, 0,                                              // 1 animation
         0x88, 0x88, 1, 2, 0, 0, 0, 0, 0x00, 0x00, 0xFF, 0xFF,       // ARGB palette: clear, red
         0x00, 0x02,                                                 // 1 bit a pixel
         1, 0, 0xC3,                                                 // module 0: 1100 / 0011
         0, 0};                                                      // module 1: no pixels
      for (int v : bytes) {
         b.write(v);
      }
      return b.toByteArray();
   }

   @Test
   public void drawsBitmapAndShapeThroughGameHelpers() throws Exception {
      Phone.start();
      Sequence seq = new Sequence();
      seq.initData(sprite(), 0);
      Image image = Image.createImage(24, 8);
      Graphics g = image.getGraphics();
      g.setColor(WHITE);
      // White background, so any pixel left white was not drawn.
      g.fillRect(0, 0, 24, 8);

      // Animation 0 at (1, 1), unmirrored: bitmap rows 1100 and 0011 land on row 1 at x = 1..2 and
      // row 2 at x = 3..4, and the blue 3x3 on x = 7..9, y = 1..3.
      seq.drawCell(g, 0, 0, 1, 1, 0);
      // Pixels are indexed y * 24 + x, so px[24 + 1] is (1, 1) and px[96 + 9] is (9, 4), just
      // below the rectangle.
      int[] px = new int[24 * 8];
      image.getRGB(px, 0, 24, 0, 0, 24, 8);
      assertEquals(RED, px[24 + 1]);
      assertEquals(RED, px[24 + 2]);
      assertEquals(WHITE, px[24 + 3]);
      assertEquals(RED, px[48 + 4]);
      assertEquals(WHITE, px[48 + 1]);
      assertEquals(BLUE, px[24 + 7]);
      assertEquals(BLUE, px[72 + 9]);
      assertEquals(WHITE, px[96 + 9]);

      // Mirrored about x = 20: the bitmap lands at 16..19 with its rows reversed left to right
      seq.drawCell(g, 0, 0, 20, 4, 1);
      image.getRGB(px, 0, 24, 0, 0, 24, 8);
      // The first row 1100 turns into 0011, so (16, 4) stays white and (19, 4) is red; the second
      // row 0011 puts red at (16, 5).
      assertEquals(WHITE, px[4 * 24 + 16]);
      assertEquals(RED, px[4 * 24 + 19]);
      assertEquals(RED, px[5 * 24 + 16]);
      // The rectangle mirrors from x = 26..28 to 20 - 6 - 3 = 11, spanning 11..13.
      assertEquals(BLUE, px[4 * 24 + 11]);
   }
   // The bitmap turned by effect slot 16 about its top-left corner at (12, 6): the box around its
   // red pixels (x, y, width, height) at angle 0, a quarter and a half turn
   @Test
   public void rotatedBitmapTurnsByItsAngle() throws Exception {
      Phone.start();
      Sequence seq = new Sequence();
      seq.initData(sprite(), 0);
      // A quarter turn swaps the 4x2 box into 2x4 left of the corner, x = 10..11; a half turn puts
      // it up and left, x = 8..11, y = 4..5.
      int[][] boxes = {{12, 6, 4, 2}, {10, 6, 2, 4}, {8, 4, 4, 2}};
      Game.enableEffect(16, true);
      try {
         for (int turn = 0; turn < 3; turn++) {
            // The angle is counted in units of Game.quarterTurn.
            Game.effectSettings[16][0] = turn * Game.quarterTurn;
            Image image = Image.createImage(24, 12);
            seq.drawCell(image.getGraphics(), 0, 0, 12, 6, 0);
            int[] px = new int[24 * 12];
            image.getRGB(px, 0, 24, 0, 0, 24, 12);
            int x0 = 24, y0 = 12, x1 = -1, y1 = -1;
            for (int i = 0; i < px.length; i++) {
               if (px[i] == RED) {
                  x0 = Math.min(x0, i % 24);
                  y0 = Math.min(y0, i / 24);
                  x1 = Math.max(x1, i % 24);
                  y1 = Math.max(y1, i / 24);
               }
            }
            assertArrayEquals("turn " + turn, boxes[turn], new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1});
         }
      } finally {
         // The effect is switched off even when a check fails, as its setting is static and would
         // reach later tests.
         Game.disableEffect(16, true);
      }
   }

   // Lines 2 and 3 of four, wrapped and drawn bottom-anchored at y = 30: the font's 8-high blocks
   // fill rows 12-19 and 22-29, so the shown lines end at y
   @Test
   public void wrappedTextFromALaterLineEndsAtItsAnchor() throws Exception {
      Phone.start();
      String text = "A\nB\nC\nD";
      Image image = Image.createImage(20, 40);
      Graphics g = image.getGraphics();
      // Black background, so only the text's white pixels are counted.
      g.setColor(0);
      g.fillRect(0, 0, 20, 40);
      Game.font.drawWrappedTextFull(g, text, Game.font.wrapText(text, 176, false), 2, 30, 2, 2, 32, -1, false);
      int[] px = new int[20 * 40];
      image.getRGB(px, 0, 20, 0, 0, 20, 40);
      int top = 40, bottom = -1;
      for (int i = 0; i < px.length; i++) {
         if (px[i] == WHITE) {
            top = Math.min(top, i / 20);
            bottom = Math.max(bottom, i / 20);
         }
      }
      assertArrayEquals(new int[] {12, 29}, new int[] {top, bottom});
      // Row 20 lies in the gap between the two lines' blocks, so nothing is drawn there.
      assertFalse(px[20 * 20 + 2] == WHITE);
   }
}
