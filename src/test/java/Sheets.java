import java.io.ByteArrayOutputStream;

// Builds blank sprite sheets in Sequence's format for the tests
final class Sheets {
   // anims animations of one frame each: a filled 20 x 40 rectangle standing on the origin, with
   // that rectangle as its collision box
   static Sequence blank(int anims) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int[] head = {0xDF, 0x03, 0x00, 0x80, 0x00, 0x00, 1, 0,   // flags 0x8000: collision boxes
         0xFE, 0xFF, 0x80, 0x80, 0xFF, 20, 40,                   // filled rect 20 x 40
         1, 0, 0, 0xF6, 0xD8, 0,                                  // 1 fm at (-10, -40)
         1, 0, 0xF6, 0xD8, 20, 40,                                // 1 collision box
         1, 0, 1, 0, 0, 1, 0xF6, 0xD8, 20, 40,                    // 1 frame, 1 fm, 1 box; its rect
         1, 0, 0, 1, 0, 0, 0};                                    // 1 animation frame
      for (int v : head) {
         b.write(v);
      }
      b.write(anims & 255);
      b.write(anims >> 8);
      for (int i = 0; i < anims; i++) {
         b.write(1);
         b.write(0);
         b.write(0);
      }
      Sequence s = new Sequence();
      s.initData(b.toByteArray(), 0);
      return s;
   }
}
