/*
 * Starts new games on map 1. While gameOver is set, the intro holds the hero still until fire
 * pages it away. The view and then the hero stop at each edge of the 30 by 50 tile map, and a bolt
 * swaps in the breakable object's broken tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game on map 1: the intro, walking and the breakable object. */
public class PlayTest {
   @Test
   public void newGameShowsTheIntroAndFireStartsPlayOnMapOne() throws Exception {
      Game.start();
      Game.tap(Game.FIRE);
      Game.waitFor("map 1", () -> Game.num("state") == 1);
      assertEquals(1, Game.num("currentMap"));
      assertTrue("the intro shows", Game.flag("gameOver"));
      Game.push(Game.RIGHT, 5);
      // Five frames of RIGHT leave the hero on the start column 19 while the intro shows.
      assertEquals(19, Game.num("playerTileX"));
      while (Game.flag("gameOver")) {
         Game.tap(Game.FIRE);
      }
      assertFalse(Game.flag("inDialog"));
      Game.hold(Game.RIGHT, "a step right", () -> Game.num("playerTileX") == 20);
   }

   @Test
   public void walkingScrollsTheViewUpToTheMapEdgeAndTheRingStopsTheHero() throws Exception {
      Game.newGame();
      // Each edge takes two holds: first the view stops scrolling, then the hero walks to the last
      // free tile. Ten more frames prove the hero stays there.
      Game.hold(Game.LEFT, "the left edge of the view", () -> Game.num("viewTileX") == 0);
      Game.hold(Game.LEFT, "the ring", () -> Game.num("playerTileX") == 1);
      Game.push(Game.LEFT, 10);
      assertEquals(1, Game.num("playerTileX"));
      Game.hold(Game.UP, "the top edge of the view", () -> Game.num("viewTileY") == 0);
      Game.hold(Game.UP, "the ring", () -> Game.num("playerTileY") == 2);
      Game.push(Game.UP, 10);
      assertEquals(2, Game.num("playerTileY"));
      // 50 − 15 = 35 and 30 − 17 = 13 are the largest view origins on map 1 for a view 17 tiles
      // wide and 15 high.
      Game.hold(Game.DOWN, "the bottom edge of the view", () -> Game.num("viewTileY") == 50 - 15);
      Game.hold(Game.DOWN, "the ring", () -> Game.num("playerTileY") == 48);
      Game.push(Game.DOWN, 10);
      assertEquals(48, Game.num("playerTileY"));
      assertTrue("the hero stays in the play area", Game.num("playerPixelY") < 220);
      Game.hold(Game.RIGHT, "the right edge of the view", () -> Game.num("viewTileX") == 30 - 17);
      Game.hold(Game.RIGHT, "the ring", () -> Game.num("playerTileX") == 28);
      Game.push(Game.RIGHT, 10);
      assertEquals(28, Game.num("playerTileX"));
   }

   @Test
   public void aBoltSwapsInTheBrokenTilesOfTheBreakableObject() throws Exception {
      Game.newGame();
      // the hero faces up from (19,45); the object stands at (19,38) and (20,38)
      byte[][] tiles = (byte[][]) Game.get("tileMap");
      byte[][] over = (byte[][]) Game.get("overlayMap");
      // Row 0 of magicTiles pairs each cell's whole tile with its broken one: 0 and 1 at (19,38),
      // 2 and 3 at (20,38). Entries 4 to 7 fill overlay rows 36 and 37.
      byte[] broken = ((byte[][]) Game.get("magicTiles"))[0];
      assertEquals(broken[0], tiles[38][19]);
      assertEquals(broken[2], tiles[38][20]);
      Game.tap(Game.FIRE);
      Game.waitFor("the broken tiles", () -> tiles[38][19] == broken[1] && tiles[38][20] == broken[3]);
      assertEquals(broken[6], over[37][19]);
      assertEquals(broken[7], over[37][20]);
      assertEquals(broken[4], over[36][19]);
      assertEquals(broken[5], over[36][20]);
   }
}
