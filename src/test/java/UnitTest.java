/*
 * Tests units on their own, without a level file. Setup holds the loop, loads the sprites, clears
 * the unit list, spawns the player as id 1 at (100, 200) plus a unit from Unit.spawn(500, ...),
 * and sets MODE_PLAY. Each tick() adds one to Unit.tick and runs tickUnits once, without drawing.
 * Most tests call stepAll(0) once after spawning, then tick and read positions, states, health or
 * the active list.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UnitTest {
   /**
    * Builds the 20-slot parameter array for Unit.spawn: slot 0 is the id, slots 1 and 2 are x and
    * y, slot 13 is -1 and every other slot is 0.
    */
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
      Unit.unlinkAll();
      player = Unit.spawn(0, params(1, 100, 200));
      Unit.spawn(500, params(2, 0, 0));
      Game.gameMode = Game.MODE_PLAY;
      Game.frameTime = Game.FRAME_MS;
   }

   @Test
   public void spawnedUnitMovesByItsVelocity() {
      Unit enemy = Unit.spawn(1, params(3, 160, 200));
      // stepAll(0) runs once before the first tick.
      Unit.stepAll(0);
      tick();
      int x = enemy.posX;
      int velocity = enemy.velX;
      assertTrue(velocity != 0);
      tick();
      // Position moves by velocity shifted right 8 bits on each tick; for example, velX 512 moves
      // the unit 2 px.
      assertEquals(x + (velocity >> 8), enemy.posX);
   }

   @Test
   public void aUnitUnlinkedInTheTickLeavesTheNextOnesMoving() {
      Unit enemy = Unit.spawn(1, params(3, 160, 200));
      Unit.stepAll(0);
      tick();
      int x = enemy.posX;
      // held, and unlinked by the tick; it comes before the enemy in the list
      int[] held = params(4, 300, 200);
      held[4] = 0x01000008;
      Unit.spawn(1, held);
      tick();
      // The enemy still moves by its full velocity on the tick in which the held unit leaves the
      // list.
      assertEquals(x + (enemy.velX >> 8), enemy.posX);
   }

   static int markers() {
      int n = 0;
      // Walks the active list from pool[1] along nextActive and counts the units whose kind is -3.
      for (Unit u = Unit.pool[1]; u != null; u = u.nextActive) {
         n += u.kind == -3 ? 1 : 0;
      }
      return n;
   }

   @Test
   public void removedObjectsGetNoMoreMarkersWhileThePlayerSwims() {
      Unit first = Unit.spawn(28, params(3, 600, 200));
      Unit second = Unit.spawn(28, params(4, 600, 300));
      // off screen, each puzzle object gets a marker while the player swims
      Unit.stepAll(0);
      // Two ticks after this move let the markers appear before they are counted.
      player.moveTo(262144, 300);
      tick();
      tick();
      int before = markers();
      first.remove();
      second.remove();
      for (int i = 0; i < 4; i++) {
         tick();
      }
      // Each of the two removed objects must lose its marker, so the count drops by exactly 2.
      assertEquals(before - 2, markers());
   }

   @Test
   public void anEnemyGoingBackToItsRemovedLeaderStops() {
      Unit leader = Unit.spawn(1, params(4, 300, 200));
      // extra flag 16: it keeps to its leader, unit 4, while the player swims
      int[] p = params(3, 160, 200);
      p[5] = 16;
      p[6] = 1;
      p[8] = 4;
      Unit enemy = Unit.spawn(1, p);
      Unit.stepAll(0);
      player.moveTo(262144, 300);
      tick();
      tick();
      // After two ticks the enemy is in state 10; once its leader is removed, a single tick must
      // return it to state 1.
      assertEquals(10, enemy.state);
      leader.remove();
      tick();
      assertEquals(1, enemy.state);
   }

   @Test
   public void hitLowersTheOthersHealth() {
      Unit enemy = Unit.spawn(1, params(3, 120, 200));
      Unit.stepAll(0);
      // A new kind-1 unit starts with kind1Config[0] health, and action 2001 with 25 takes exactly
      // 25 from it.
      assertEquals(Unit.kind1Config[0], enemy.getHealth());
      enemy.handleAction(2001, 25, 0, 0, player);
      assertEquals(Unit.kind1Config[0] - 25, enemy.getHealth());
   }
}
