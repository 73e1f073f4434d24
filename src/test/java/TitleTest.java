/*
 * Restarts the MIDlet before every test and drives the title screen. The splash hands over to the
 * title with music playing, and LEFT and RIGHT move titleSelection within 0 to 4. FIRE opens entry
 * 2 as state 3 and entry 3 as state 4, and entry 4 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the title menu, help, about and quit. */
public class TitleTest {
   @Before
   public void start() throws Exception {
      Game.start();
   }

   @Test
   public void theSplashRunsIntoTheTitleWhichStartsTheMusic() {
      assertTrue(Game.canvas.isShown());
      Game.waitFor("the music", () -> ((Player) Game.get("music")).getState() == Player.STARTED);
   }

   @Test
   public void leftAndRightMoveTheSelectionAndStopAtTheEnds() {
      Game.tap(Game.LEFT);
      assertEquals(0, Game.num("titleSelection"));
      for (int entry = 1; entry <= 4; ++entry) {
         Game.tap(Game.RIGHT);
         assertEquals(entry, Game.num("titleSelection"));
      }
      Game.tap(Game.RIGHT);
      assertEquals(4, Game.num("titleSelection"));
      Game.tap(Game.LEFT);
      assertEquals(3, Game.num("titleSelection"));
   }

   @Test
   public void helpAndAboutReturnToTheTitleOnTheRightSoftKey() {
      Game.tap(Game.RIGHT);
      Game.tap(Game.RIGHT);
      Game.tap(Game.FIRE);
      assertEquals(3, Game.num("state"));
      Game.tap(Game.RIGHT_SOFT);
      assertEquals(0, Game.num("state"));
      // The selection survives the trip to help, so one RIGHT from entry 2 reaches entry 3.
      Game.tap(Game.RIGHT);
      Game.tap(Game.FIRE);
      assertEquals(4, Game.num("state"));
      Game.tap(Game.RIGHT_SOFT);
      assertEquals(0, Game.num("state"));
   }

   @Test
   public void quitEndsTheMidlet() throws Exception {
      for (int entry = 1; entry <= 4; ++entry) {
         Game.tap(Game.RIGHT);
      }
      Game.tap(Game.FIRE);
      // Quitting must end the game's thread within 10 seconds and make MIDletBridge report a
      // different current MIDlet.
      Thread thread = (Thread) Game.get("thread");
      thread.join(10000);
      assertFalse(thread.isAlive());
      Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
   }
}
