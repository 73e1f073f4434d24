/*
 * Walks the hero into every trigger rectangle of maps 1 to 6, restarting from a saved position
 * each time, and checks the map and view that get loaded. ROWS and COLS give each map's size in
 * tiles and are indexed by map minus one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every trigger row of every map, walked into from beside it. */
public class MapExitTest {
   private static final int[] ROWS = {50, 70, 60, 40, 60, 40};
   private static final int[] COLS = {30, 70, 40, 70, 40, 50};

   @Test
   public void everyExitLoadsItsTargetMapAtItsTargetView() throws Exception {
      // Starting once gives Game a canvas, so the trigger tables can be read before the first
      // play.
      Game.start();
      for (int map = 1; map <= 6; ++map) {
         for (byte[] exit : (byte[][]) Game.get("triggers" + map)) {
            exitFrom(map, exit);
         }
      }
   }

   private static void exitFrom(int map, byte[] exit) throws Exception {
      int rows = ROWS[map - 1];
      int cols = COLS[map - 1];
      // the hero stands one tile outside the rectangle, on its side towards the middle of the map
      int x = exit[0] + 1;
      int y = exit[1] + 1;
      int key;
      // The first matching test picks the side: left border, top border, right border, otherwise
      // above the rectangle walking down.
      if (exit[0] <= 1) {
         x = exit[0] + exit[2] + 1;
         key = Game.LEFT;
      } else if (exit[1] <= 1) {
         y = exit[1] + exit[3] + 1;
         key = Game.UP;
      } else if (exit[0] + exit[2] >= cols - 1) {
         x = exit[0] - 1;
         key = Game.RIGHT;
      } else {
         y = exit[1] - 1;
         key = Game.DOWN;
      }
      // The view is 17 by 15 tiles and clamped to the map. On map 1 (30 columns), x = 28 gives
      // min(21, 13) = 13, and (28 − 13) × 16 + 8 = 248 centres the hero in the tile.
      int viewX = Math.max(0, Math.min(x - 7, cols - 17));
      int viewY = Math.max(0, Math.min(y - 10, rows - 15));
      Game.play(viewX, viewY, (x - viewX) * 16 + 8, (y - viewY) * 16 + 8, map, 1, 0, 0, 100, 100);
      Game.hold(key, "the exit of map " + map + " to map " + exit[4], () -> Game.num("currentMap") == exit[4]);
      Game.waitFor("map " + exit[4], () -> Game.num("state") == 1);
      assertEquals(exit[5], Game.num("viewTileX"));
      assertEquals(exit[6], Game.num("viewTileY"));
      Game.frames(5);
   }
}
