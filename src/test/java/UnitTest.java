import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UnitTest {
   static int[] params(int id, int x, int y) {
      int[] p = new int[20];
      p[0] = id;
      p[1] = x;
      p[2] = y;
      p[13] = -1;
      return p;
   }

   static void tick() {
      Unit.tick++;
      Unit.tickUnits();
   }

   Unit player;

   @Before
   public void level() throws Exception {
      Phone.hold();
      Game.loadSprites();
      Unit.processLayers();
      player = Unit.spawn(0, params(1, 100, 200));
      Unit.spawn(500, params(2, 0, 0));
      Game.gameMode = Game.MODE_PLAY;
      Game.frameTime = Game.FRAME_MS;
   }

   @Test
   public void spawnedUnitMovesByItsVelocity() {
      Unit enemy = Unit.spawn(1, params(3, 160, 200));
      Unit.stepAll(0);
      tick();
      int x = enemy.posX;
      int velocity = enemy.velX;
      assertTrue(velocity != 0);
      tick();
      assertEquals(x + (velocity >> 8), enemy.posX);
   }

   @Test
   public void hitLowersTheOthersAttackValue() {
      Unit enemy = Unit.spawn(1, params(3, 120, 200));
      Unit.stepAll(0);
      assertEquals(Unit.colOffsets[0], enemy.getAttack());
      enemy.handleAction(2001, 25, 0, 0, player);
      assertEquals(Unit.colOffsets[0] - 25, enemy.getAttack());
   }
}
