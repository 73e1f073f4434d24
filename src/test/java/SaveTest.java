import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The pause menu's save and the title's continue, across a new start of the MIDlet. */
public class SaveTest {
   private static final String[] SAVED = {"currentMap", "viewTileX", "viewTileY", "playerPixelX", "playerPixelY", "facing", "magicSelect", "questStage", "hp", "energy"};

   private static int[] saved() {
      int[] values = new int[SAVED.length];
      for (int i = 0; i < values.length; ++i) {
         values[i] = Game.num(SAVED[i]);
      }
      return values;
   }

   @Test
   public void continueStartsAtTheBeginningUntilSavedThenLoadsTheSaveAfterANewStart() throws Exception {
      Game.start();
      Game.continueGame();
      // Before any save, continue gives the start of map 1 with the hero at tile (19,45).
      assertArrayEquals(new int[]{1, 12, 35, 120, 160, 0, 1, 0, 100, 100}, saved());
      // the hero at (30,45) on map 3, facing down with freeze
      Game.play(23, 35, 120, 168, 3, 2, 4, 1, 57, 100);
      Game.hold(Game.LEFT, "a step left", () -> Game.num("viewTileX") < 23);
      // Freeze (2) cycles to bolt (1) so the saved spell differs from the one loaded. Then pause,
      // entry 1, save.
      Game.tap(Game.LEFT_SOFT);
      Game.tap(Game.RIGHT_SOFT);
      Game.tap(Game.DOWN);
      Game.tap(Game.FIRE);
      int[] values = saved();
      // The restart keeps the record store, so continue must read back what was saved.
      Game.start();
      Game.continueGame();
      assertArrayEquals(values, saved());
   }
}
