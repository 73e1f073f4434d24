/*
 * Casts from map 1's start and checks that the left soft key cycles bolt, heal, freeze. Also
 * checks that a cast needs more than 20 energy, what each spell costs, and that heal trades energy
 * for hp capped at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Spells on map 1, cast from the hero's start at (19,45). */
public class SpellTest {
   /** Holds fire from an energy of 20 or less until the spell is cast. */
   private static void castAtTwentyOne() {
      Game.canvas.keyPressed(Game.FIRE);
      // Ten frames with nothing cast show the threshold holds. Regeneration then brings energy to
      // 21, where the held key casts.
      Game.frames(10);
      assertFalse(Game.flag("magicActive"));
      Game.waitFor("the spell", () -> Game.flag("magicActive"));
      Game.canvas.keyReleased(Game.FIRE);
   }

   @Test
   public void theLeftSoftKeyCyclesSpellsAndFireCastsOnlyOverTwentyEnergy() throws Exception {
      Game.play(12, 35, 120, 160, 1, 1, 0, 1, 100, 10);
      Game.tap(Game.LEFT_SOFT);
      assertEquals("heal", 0, Game.num("magicSelect"));
      Game.tap(Game.LEFT_SOFT);
      assertEquals("freeze", 2, Game.num("magicSelect"));
      castAtTwentyOne();
      assertEquals("freeze costs 30, floored at 0", 0, Game.num("energy"));
      Game.waitFor("the freeze to end", () -> !Game.flag("magicActive"));
      Game.tap(Game.LEFT_SOFT);
      assertEquals("bolt", 1, Game.num("magicSelect"));
      castAtTwentyOne();
      // Cast at 21, a bolt leaves 21 − 15 = 6; the freeze above left max(0, 21 − 30) = 0.
      assertEquals("a bolt costs 15", 6, Game.num("energy"));
   }

   @Test
   public void healTurnsEnergyIntoHpUpToAHundredAndEnergyRegenerates() throws Exception {
      Game.play(12, 35, 120, 160, 1, 0, 0, 0, 95, 100);
      Game.tap(Game.FIRE);
      Game.waitFor("the heal to end", () -> !Game.flag("magicActive"));
      assertEquals(100, Game.num("hp"));
      int energy = Game.num("energy");
      assertTrue("four frames of healing cost 8 energy: " + energy, energy >= 92 && energy <= 95);
      Game.waitFor("energy to regenerate", () -> Game.num("energy") == 100);
      Game.frames(10);
      // Ten more frames still at 100 show regeneration stops at the cap.
      assertEquals(100, Game.num("energy"));
   }
}
