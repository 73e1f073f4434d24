/*
 * Talks to map 1's NPC from a saved position. Checks which text opens for a quest stage, how fire
 * and the right soft key page and close it, and when closing advances questStage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Conversations with map 1's NPC at (16,39); the hero stands at (17,41). */
public class NpcTest {
   /**
    * The # splits the text into two pages; the first fire press moves dialogOffset onto the
    * second.
    */
   private static final String FIRST = "Map 1, NPC 1, text 1.#Map 1, NPC 1, text 1, page 2.";

   private static void talk(int stage) throws Exception {
      // The pixel position (88,104) falls in tile (5,6) of the view at (12,35); spell 1 is the
      // bolt.
      Game.play(12, 35, 88, 104, 1, 1, stage, 0, 100, 100);
      Game.tap(Game.FIRE);
      assertTrue(Game.flag("inDialog"));
   }

   @Test
   public void firePagesAndClosesTheTextAndTheStageAdvancesWhereColumnTwoEqualsIt() throws Exception {
      talk(0);
      assertEquals(FIRST, Game.get("dialogText"));
      Game.tap(Game.FIRE);
      assertTrue(Game.num("dialogOffset") > 0);
      assertTrue(Game.flag("inDialog"));
      Game.tap(Game.FIRE);
      assertFalse(Game.flag("inDialog"));
      assertEquals(1, Game.num("questStage"));
      // Energy still at 100 shows that fire opened the dialog and did not cast.
      assertEquals(100, Game.num("energy"));
      // At stage 1 the same text opens, but closing it leaves the stage at 1.
      Game.tap(Game.FIRE);
      assertEquals(FIRST, Game.get("dialogText"));
      Game.tap(Game.FIRE);
      Game.tap(Game.FIRE);
      assertFalse(Game.flag("inDialog"));
      assertEquals(1, Game.num("questStage"));
   }

   @Test
   public void theRightSoftKeyClosesTheTextAndAdvancesTheStageToo() throws Exception {
      talk(0);
      Game.tap(Game.RIGHT_SOFT);
      assertFalse(Game.flag("inDialog"));
      assertFalse(Game.flag("paused"));
      assertEquals(1, Game.num("questStage"));
   }

   @Test
   public void theTextFollowsTheQuestStage() throws Exception {
      talk(2);
      assertEquals("Map 1, NPC 1, text 2.", Game.get("dialogText"));
      talk(5);
      assertEquals("<> .......", Game.get("dialogText"));
   }

   @Test
   public void fireAwayFromAnyNpcStillCasts() throws Exception {
      // From the start tile (19,45), away from the NPC, fire casts the bolt, which takes 15 of the
      // 100 energy.
      Game.play(12, 35, 120, 160, 1, 1, 0, 0, 100, 100);
      Game.tap(Game.FIRE);
      assertTrue(Game.flag("magicActive"));
      assertEquals(85, Game.num("energy"));
   }
}
