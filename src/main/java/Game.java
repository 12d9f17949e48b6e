import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas (176x220) and its frame loop, with the shared drawing, effect,
 * resource and timing helpers that Sequence, SoundPlayer and Unit call.
 */
final class Game extends Canvas implements Runnable {
   static final int SCREEN_WIDTH = 176;
   static final int SCREEN_HEIGHT = 220;
   // Milliseconds per frame; SoundPlayer's animations count the same 66 ms tick.
   static final int FRAME_MS = 66;

   static MIDlet midlet;
   static String url;
   // Game state; -1 stops the frame loop.
   static int state;
   static boolean paused;
   static int frameIndex;
   // Milliseconds the last frame took.
   static int frameTime;
   // The screen's Graphics during paint.
   static Graphics screenGraphics;

   private static Display display;
   static Thread thread;
   private static final Random rng = new Random();

   // ---------------------------------------------------------------------------------------------
   //  Angles: a full turn is 256 units, sines are fixed point with 1.0 = 256
   // ---------------------------------------------------------------------------------------------
   static final int angleScale = 256;
   static final int angleStep = 256;
   static final int quarterTurn = 64;
   private static final short[] sinTable = new short[65];

   // ---------------------------------------------------------------------------------------------
   //  Effects: bit (1 << slot) of transformFlags is set while that slot is on; matrix[slot][] holds
   //  the slot's parameters (12: alpha, 13: scale % and angle, 14: flat colour, 16: rotation)
   // ---------------------------------------------------------------------------------------------
   static int transformFlags;
   static int[][] matrix = new int[20][7];
   static boolean pixelEffectsEnabled;
   static int effectX, effectY, effectWidth, effectHeight;
   static boolean effectHasAlpha;
   private static int fillColor;
   private static int[] fillRow = new int[SCREEN_WIDTH];
   // Pixel effects that change the pixels themselves (slots 5-10, 12-19).
   private static final int PIXEL_EFFECTS = 0xFF7E0;

   // ---------------------------------------------------------------------------------------------
   //  Resource pack and sound
   // ---------------------------------------------------------------------------------------------
   static int entryType;
   static boolean soundSuspended;
   private static String archiveName;
   private static byte[] archive;

   static {
      for (int i = 0; i <= 64; i++) {
         sinTable[i] = (short)Math.floor(Math.sin(Math.PI * i / 128) * 256 + 0.5);
      }
      matrix[13][1] = 100;
   }

   Game(MIDlet m, Display d) {
      midlet = m;
      display = d;
      setFullScreenMode(true);
   }

   // First start: shows the canvas and starts the frame loop
   final void init() {
      state = 0;
      display.setCurrent(this);
      thread = new Thread(this);
      thread.start();
   }

   final void resume() {
      paused = false;
      soundSuspended = false;
      display.setCurrent(this);
   }

   static void pause() {
      paused = true;
      soundSuspended = true;
   }

   public final void run() {
      long last = System.currentTimeMillis();
      while (state != -1) {
         long start = System.currentTimeMillis();
         frameTime = (int)(start - last);
         last = start;
         if (!paused) {
            update();
            repaint();
            serviceRepaints();
         }
         long wait = FRAME_MS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         } catch (InterruptedException ignored) {
         }
      }
   }

   private void update() {
      frameIndex++;
   }

   protected final void paint(Graphics g) {
      screenGraphics = g;
      g.setColor(0);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   // ---------------------------------------------------------------------------------------------
   //  Numbers
   // ---------------------------------------------------------------------------------------------
   static int sin(int angle) {
      angle &= 255;
      if (angle <= 64) {
         return sinTable[angle];
      } else if (angle <= 128) {
         return sinTable[128 - angle];
      } else if (angle <= 192) {
         return -sinTable[angle - 128];
      }
      return -sinTable[256 - angle];
   }

   // Size of the box around a w x h rectangle turned by the angle whose cosine and sine are given
   static void rotateOffset(int cos, int sin, int w, int h, int[] out) {
      out[0] = Math.abs(w * cos) + Math.abs(h * sin) >> 8;
      out[1] = Math.abs(w * sin) + Math.abs(h * cos) >> 8;
   }

   // The vector (dx, dy) turned by the angle whose cosine and sine are given
   static void rotateOffsetAbs(int cos, int sin, int dx, int dy, int[] out) {
      out[0] = dx * cos - dy * sin >> 8;
      out[1] = dx * sin + dy * cos >> 8;
   }

   // Random int from min up to, not including, max
   static int randomRange(int min, int max) {
      return max > min ? min + rng.nextInt(max - min) : min;
   }

   static int readShort(byte[] data, int offset) {
      return (short)(data[offset] & 255 | data[offset + 1] << 8);
   }

   // ---------------------------------------------------------------------------------------------
   //  Effects
   // ---------------------------------------------------------------------------------------------
   // Turns a slot on; with pixels set, bitmaps are also run through the pixel effects
   static void enableEffect(int slot, boolean pixels) {
      transformFlags |= 1 << slot;
      if (pixels) {
         pixelEffectsEnabled = true;
      }
   }

   static void disableEffect(int slot, boolean pixels) {
      transformFlags &= ~(1 << slot);
      if ((transformFlags & PIXEL_EFFECTS) == 0) {
         pixelEffectsEnabled = false;
      }
   }

   // Scale percent of slot 13
   static void setEffectLevel(int percent) {
      matrix[13][1] = percent;
   }

   static void applyEffects(boolean on) {
      pixelEffectsEnabled = on;
   }

   static int getScaleX() {
      return matrix[13][1];
   }

   static int getScaleY() {
      return matrix[13][1];
   }

   // Slot 9: tints the colour towards matrix[9][0] by matrix[9][1] / 256
   static int mapColor(int argb) {
      int tint = matrix[9][0];
      int amount = matrix[9][1];
      int result = argb & 0xFF000000;
      for (int shift = 0; shift < 24; shift += 8) {
         int c = argb >> shift & 255;
         c += ((tint >> shift & 255) - c) * amount >> 8;
         result |= (c & 255) << shift;
      }
      return result;
   }

   /**
    * Runs a block of ARGB pixels through the effects that are on: the transform (when drawing),
    * scale (13), rotation (16, or 13 with an angle), colour map (9), alpha (12) and flat colour
    * (14). Answers the new pixels and sets effectX/Y/Width/Height/HasAlpha, or null when nothing
    * is left to draw.
    */
   static int[] applyPixelEffects(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean hasAlpha, boolean partialAlpha, boolean drawing) {
      int[] src = argb;
      if (drawing && (transform & 7) != 0) {
         int outW = (transform & 4) != 0 ? h : w;
         int outH = (transform & 4) != 0 ? w : h;
         src = Sequence.transformPixels(argb, outW, outH, transform, null);
         w = outW;
         h = outH;
      }
      int[] px = new int[w * h];
      System.arraycopy(src, 0, px, 0, w * h);
      if ((transformFlags & 8192) != 0 && matrix[13][1] != 100) {
         int sw = w * getScaleX() / 100;
         int sh = h * getScaleY() / 100;
         if (sw <= 0 || sh <= 0) {
            return null;
         }
         int[] scaled = new int[sw * sh];
         for (int j = 0; j < sh; j++) {
            for (int i = 0; i < sw; i++) {
               scaled[j * sw + i] = px[j * h / sh * w + i * w / sw];
            }
         }
         px = scaled;
         w = sw;
         h = sh;
      }
      boolean rotate = (transformFlags & 65536) != 0 || (transformFlags & 8192) != 0 && matrix[13][6] % angleStep != 0;
      if (rotate) {
         int angle = (transformFlags & 8192) != 0 ? matrix[13][6] : matrix[16][0];
         int cos = sin(quarterTurn - angle);
         int sn = sin(angle);
         int[] box = new int[2];
         rotateOffset(cos, sn, w, h, box);
         int rw = Math.max(box[0], 1);
         int rh = Math.max(box[1], 1);
         int[] turned = new int[rw * rh];
         for (int j = 0; j < rh; j++) {
            for (int i = 0; i < rw; i++) {
               // Back-rotates the destination pixel's offset from the centre into the source
               int dx = 2 * i + 1 - rw;
               int dy = 2 * j + 1 - rh;
               int sx = (dx * cos + dy * sn >> 8) + w >> 1;
               int sy = (dy * cos - dx * sn >> 8) + h >> 1;
               if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
                  turned[j * rw + i] = px[sy * w + sx];
               }
            }
         }
         px = turned;
         w = rw;
         h = rh;
         hasAlpha = true;
      }
      boolean mapped = (transformFlags & 512) != 0;
      boolean faded = (transformFlags & 4096) != 0;
      boolean flat = (transformFlags & 16384) != 0;
      if (mapped || faded || flat) {
         int alpha = matrix[12][1];
         for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = c >>> 24;
            if (a == 0) {
               continue;
            }
            if (flat) {
               c = matrix[14][0];
            } else if (mapped) {
               c = mapColor(c);
            }
            if (faded) {
               a = a * alpha / 255;
            }
            px[i] = a << 24 | c & 0xFFFFFF;
         }
         if (faded) {
            if (alpha <= 0) {
               return null;
            }
            hasAlpha = true;
         }
      }
      effectX = x;
      effectY = y;
      effectWidth = w;
      effectHeight = h;
      effectHasAlpha = hasAlpha;
      return px;
   }

   // ---------------------------------------------------------------------------------------------
   //  Drawing
   // ---------------------------------------------------------------------------------------------
   static int getClipX(Graphics g) {
      return g.getClipX();
   }

   static int getClipY(Graphics g) {
      return g.getClipY();
   }

   static int getClipWidth(Graphics g) {
      return g.getClipWidth();
   }

   static int getClipHeight(Graphics g) {
      return g.getClipHeight();
   }

   static void setClip(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
   }

   static void drawRect(Graphics g, int x, int y, int w, int h) {
      g.drawRect(x, y, w, h);
   }

   static void fillRect(Graphics g, int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
   }

   static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
      g.drawArc(x, y, w, h, start, arc);
   }

   static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
      g.fillArc(x, y, w, h, start, arc);
   }

   static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean filled) {
      if (filled) {
         g.fillTriangle(x1, y1, x2, y2, x3, y3);
      } else {
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x2, y2, x3, y3);
         g.drawLine(x3, y3, x1, y1);
      }
   }

   static void setFillColor(int argb) {
      fillColor = argb;
   }

   // Translucent fill in the colour given to setFillColor
   static void fillRectAlpha(Graphics g, int x, int y, int w, int h) {
      if (w <= 0 || h <= 0) {
         return;
      }
      if (fillRow.length < w * h) {
         fillRow = new int[w * h];
      }
      for (int i = 0; i < w * h; i++) {
         fillRow[i] = fillColor;
      }
      drawRGB(g, fillRow, x, y, w, h, true);
   }

   // Translucent outline covering w + 1 by h + 1 pixels, as Graphics.drawRect does
   static void drawRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
      setFillColor(argb);
      fillRectAlpha(g, x, y, w + 1, 1);
      fillRectAlpha(g, x, y + h, w + 1, 1);
      fillRectAlpha(g, x, y + 1, 1, h - 1);
      fillRectAlpha(g, x + w, y + 1, 1, h - 1);
   }

   // Linear gradient; side 4, 8, 16 or 32 puts the start colour at the left, right, top or bottom
   static void fillGradient(Graphics g, int x, int y, int w, int h, int start, int end, int side) {
      boolean across = side == 4 || side == 8;
      int steps = across ? w : h;
      for (int i = 0; i < steps; i++) {
         int pos = side == 8 || side == 32 ? steps - 1 - i : i;
         g.setColor(blend(start, end, i, steps));
         if (across) {
            g.drawLine(x + pos, y, x + pos, y + h - 1);
         } else {
            g.drawLine(x, y + pos, x + w - 1, y + pos);
         }
      }
   }

   static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int start, int end, int side) {
      boolean across = side == 4 || side == 8;
      int steps = across ? w : h;
      for (int i = 0; i < steps; i++) {
         int pos = side == 8 || side == 32 ? steps - 1 - i : i;
         setFillColor(blend(start, end, i, steps));
         if (across) {
            fillRectAlpha(g, x + pos, y, 1, h);
         } else {
            fillRectAlpha(g, x, y + pos, w, 1);
         }
      }
   }

   private static int blend(int from, int to, int step, int steps) {
      int result = 0;
      for (int shift = 0; shift < 32; shift += 8) {
         int a = from >>> shift & 255;
         int b = to >>> shift & 255;
         result |= (a + (b - a) * step / Math.max(steps - 1, 1) & 255) << shift;
      }
      return result;
   }

   // Draws ARGB pixels given in module orientation (w x h), flipped or turned by the transform
   static void drawPixels(Graphics g, int[] argb, int scan, int x, int y, int w, int h, boolean processAlpha, boolean opaqueCopy, int transform) {
      if (scan != w) {
         int[] packed = new int[w * h];
         for (int j = 0; j < h; j++) {
            System.arraycopy(argb, j * scan, packed, j * w, w);
         }
         argb = packed;
      }
      int outW = (transform & 4) != 0 ? h : w;
      int outH = (transform & 4) != 0 ? w : h;
      drawRGB(g, Sequence.transformPixels(argb, outW, outH, transform, null), x, y, outW, outH, processAlpha);
   }

   // Blends w x h pixels onto g within its clip (the host's own drawRGB writes them unblended)
   private static void drawRGB(Graphics g, int[] argb, int x, int y, int w, int h, boolean processAlpha) {
      g.drawImage(Image.createRGBImage(argb, w, h, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void copyImagePixels(ImageHolder img, int[] out, int scan, int w, int h) {
      img.image.getRGB(out, 0, scan, 0, 0, w, h);
   }

   static void drawImage(Graphics g, ImageHolder img, int x, int y) {
      g.drawImage(img.image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawRegion(Graphics g, ImageHolder img, int sx, int sy, int w, int h, int transform, int x, int y) {
      g.drawRegion(img.image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // ---------------------------------------------------------------------------------------------
   //  Resource pack: a resource file holding a count (16 bits) then, for each entry, its type
   //  (byte), its length (32 bits) and its bytes; all little-endian
   // ---------------------------------------------------------------------------------------------
   static void openArchive(String name) {
      if (name.equals(archiveName)) {
         return;
      }
      archiveName = name;
      archive = loadResource(name);
   }

   // Bytes of entry index of the open pack, or null when it has none; sets entryType
   static byte[] readEntry(int index) {
      if (archive == null || index < 0 || index >= readShort(archive, 0)) {
         return null;
      }
      int pos = 2;
      for (int i = 0; i < index; i++) {
         pos += 5 + readInt(archive, pos + 1);
      }
      entryType = archive[pos];
      byte[] entry = new byte[readInt(archive, pos + 1)];
      System.arraycopy(archive, pos + 5, entry, 0, entry.length);
      return entry;
   }

   private static int readInt(byte[] data, int offset) {
      return readShort(data, offset) & 65535 | readShort(data, offset + 2) << 16;
   }

   static byte[] loadResource(String name) {
      try {
         InputStream in = Game.class.getResourceAsStream(name);
         if (in == null) {
            return null;
         }
         ByteArrayOutputStream all = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int n;
         while ((n = in.read(buffer)) > 0) {
            all.write(buffer, 0, n);
         }
         in.close();
         return all.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   // MIME type of a pack entry type, for Manager.createPlayer
   static String getContentType(int type) {
      return type == 1 ? "audio/x-wav" : "audio/midi";
   }
}
