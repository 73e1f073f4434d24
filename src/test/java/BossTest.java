/*
 * Drives map 5's boss from a saved position: a bolt wakes it only at quest stage 7, its projectile
 * then costs 2 hp, freeze leaves it awake, and a killing bolt sets bossDefeated, after which key
 * presses are dropped until the title returns at least 199 ticks later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 5's boss (enemy 5, asleep at (21,9)), the win message and the way back to the title. */
public class BossTest {
   private static int[] boss() {
      return ((int[][]) Game.get("enemies"))[5];
   }

   private static void boltTheBoss(int stage) throws Exception {
      // the hero at (21,15), facing the boss
      Game.play(14, 5, 120, 168, 5, 1, stage, 0, 100, 100);
      Game.tap(Game.FIRE);
      Game.waitFor("the bolt to hit", () -> Game.flag("magicHit"));
   }

   @Test
   public void aBoltWakesTheBossOnlyAtStageSevenAndKillingItWinsTheGame() throws Exception {
      boltTheBoss(6);
      Game.frames(5);
      assertEquals("asleep below stage 7", 0, boss()[7]);
      boltTheBoss(7);
      int[] boss = boss();
      Game.waitFor("the boss to wake", () -> boss[7] == 1);
      Game.waitFor("a projectile", () -> Game.num("hp") < 100);
      assertEquals(98, Game.num("hp"));
      Game.waitFor("the bolt to end", () -> !Game.flag("magicActive"));
      // Starting from the bolt (1), two left soft presses step to heal (0) and then to freeze (2).
      Game.tap(Game.LEFT_SOFT);
      Game.tap(Game.LEFT_SOFT);
      Game.tap(Game.FIRE);
      Game.waitFor("the freeze to end", () -> !Game.flag("magicActive"));
      assertEquals("freeze leaves the boss awake", 1, boss[7]);
      Game.tap(Game.LEFT_SOFT);
      // Slot 6 holds the boss's hp; at 1, one bolt kills it. The single left soft press above
      // reselected the bolt from freeze.
      boss[6] = 1;
      Game.tap(Game.FIRE);
      Game.waitFor("the win", () -> Game.flag("bossDefeated"));
      int won = Game.num("globalTick");
      Game.canvas.keyPressed(Game.RIGHT_SOFT);
      // Game.tap maps RIGHT_SOFT (-7) to slot 5 of keyStates.
      assertFalse("keys are ignored", ((boolean[]) Game.get("keyStates"))[5]);
      Game.canvas.keyReleased(Game.RIGHT_SOFT);
      assertTrue(Game.flag("gameOver"));
      Game.waitFor("the title", () -> Game.num("state") == 0);
      assertTrue(Game.num("globalTick") - won >= 199);
   }
}
