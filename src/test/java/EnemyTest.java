import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies: wanderers, map 2's chaser (enemy 4, from (39,57)), bolts, freezes and contact. */
public class EnemyTest {
   private static int[] enemy(int i) {
      return ((int[][]) Game.get("enemies"))[i];
   }

   @Test
   public void aWandererKeepsItsDirectionUntilTheBorderTurnsIt() throws Exception {
      // map 6's enemy 0 walks left from (17,29); the hero stands at (8,22)
      Game.play(1, 20, 120, 40, 6, 1, 0, 0, 100, 100);
      int[] wanderer = enemy(0);
      // Field 5 holds 2 while it walks left; any other value means the border turned it.
      Game.waitFor("the wanderer to turn", () -> wanderer[5] != 2);
      // It turns at column 2, and its row stays at 29 because it only walks sideways.
      assertEquals(2, wanderer[0]);
      assertEquals(29, wanderer[1]);
   }

   @Test
   public void freezeStopsTheChaserAndBoltsWakeItAndKillIt() throws Exception {
      // the hero at (39,43), facing down with freeze; the chaser stops at the top of its area, (39,46)
      Game.play(32, 43, 120, 8, 2, 2, 1, 1, 100, 100);
      int[] chaser = enemy(4);
      // Field 3 at 0 means it rests on row 46 rather than between tiles, so its position below is
      // exact.
      Game.waitFor("the chaser to stop", () -> chaser[1] == 46 && chaser[3] == 0);
      Game.tap(Game.FIRE);
      Game.waitFor("the chaser to freeze", () -> chaser[7] == 0);
      // a live chaser would follow the hero two columns right
      Game.hold(Game.RIGHT, "two steps right", () -> Game.num("playerTileX") == 41);
      Game.frames(30);
      // 39 * 16 = 624: column 39 with no pixel offset, so the frozen chaser did not follow.
      assertEquals(39 * 16, chaser[0] * 16 + chaser[2]);
      Game.hold(Game.LEFT, "two steps back", () -> Game.num("playerTileX") == 39);
      Game.hold(Game.DOWN, "the hero to face down", () -> Game.num("facing") == 1);
      Game.waitFor("the freeze to end", () -> !Game.flag("magicActive"));
      Game.tap(Game.LEFT_SOFT);
      Game.tap(Game.FIRE);
      Game.waitFor("the bolt to wake the chaser", () -> chaser[7] == 1);
      // The chaser starts with 6 hp in field 6.
      assertEquals(6, chaser[6]);
      // Six bolts take hp from 5 down to 0. Each one waits for more than 20 energy, the least a
      // cast needs.
      for (int hp = 5; hp >= 0; --hp) {
         Game.waitFor("energy for a bolt", () -> !Game.flag("magicActive") && Game.num("energy") > 20);
         Game.tap(Game.FIRE);
         int left = hp;
         Game.waitFor("the bolt to hit", () -> chaser[6] == left);
      }
      byte[][] tiles = (byte[][]) Game.get("tileMap");
      // A positive tile value at the chaser's last cell means the cell can be walked again.
      assertTrue("the cell is free again", tiles[chaser[1]][chaser[0]] > 0);
   }

   @Test
   public void contactCostsHpAndHpAtZeroShowsGameOverUntilFireReturnsToTheTitle() throws Exception {
      // the hero at (39,53), the chaser comes up from (39,57)
      Game.play(32, 43, 120, 168, 2, 1, 1, 1, 3, 100);
      // hp starts at 3, and each contact costs 1.
      Game.waitFor("contact", () -> Game.num("hp") == 2);
      Game.waitFor("hp at 0", () -> Game.num("hp") == 0);
      // gameOver is set one frame after hp reaches 0.
      Game.frames(1);
      assertTrue(Game.flag("gameOver"));
      Game.tap(Game.FIRE);
      assertEquals(0, Game.num("state"));
   }
}
