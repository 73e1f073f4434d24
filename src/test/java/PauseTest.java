/*
 * Pauses play with the right soft key and picks menu entries by counting DOWN presses (0 resume, 2
 * music, 3 title). Checks the MIDI player's state as the music toggles, and shows that hiding the
 * canvas leaves play paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The pause menu: resume, save, music on and off, back to the title; and hiding the canvas. */
public class PauseTest {
   /**
    * pick opens the menu itself, so it must be called while play runs unpaused.
    */
   private static void pick(int entry) {
      Game.tap(Game.RIGHT_SOFT);
      assertTrue(Game.flag("paused"));
      for (int i = 0; i < entry; ++i) {
         Game.tap(Game.DOWN);
      }
      Game.tap(Game.FIRE);
   }

   @Test
   public void theMenuResumesTogglesTheMusicAndReturnsToTheTitle() throws Exception {
      Game.play(12, 35, 120, 160, 1, 1, 0, 0, 100, 100);
      Game.tap(Game.RIGHT_SOFT);
      assertTrue(Game.flag("paused"));
      Game.tap(Game.RIGHT_SOFT);
      assertFalse(Game.flag("paused"));
      pick(0);
      assertFalse(Game.flag("paused"));
      // The fire press that picks resume must not also cast the selected bolt.
      assertFalse("fire resumed without casting", Game.flag("magicActive"));
      Player music = (Player) Game.get("music");
      pick(2);
      assertFalse(Game.flag("musicOn"));
      Game.frames(5);
      // When music is turned off the same player falls back to PREFETCHED; when turned on again it
      // reaches STARTED.
      assertEquals(Player.PREFETCHED, music.getState());
      pick(2);
      assertTrue(Game.flag("musicOn"));
      assertEquals(Player.STARTED, music.getState());
      pick(3);
      assertEquals(0, Game.num("state"));
   }

   @Test
   public void playAndTheMusicToggleGoOnWhenNoMidiPlayerCouldBeMade() throws Exception {
      Game.play(12, 35, 120, 160, 1, 1, 0, 0, 100, 100);
      // With no player, frames and both toggles must still run. Paused being false afterwards
      // shows the second pick completed.
      Game.set("music", null);
      Game.frames(5);
      pick(2);
      pick(2);
      assertTrue(Game.flag("musicOn"));
      assertFalse(Game.flag("paused"));
   }

   @Test
   public void hidingTheCanvasPausesTheGameEvenWithFireHeld() throws Exception {
      // with no energy, fire stays held instead of casting
      Game.play(12, 35, 120, 160, 1, 1, 0, 0, 100, 0);
      Game.canvas.keyPressed(Game.FIRE);
      Game.frames(2);
      Display display = Display.getDisplay(Game.midlet);
      display.setCurrent(new Form("call"));
      Game.waitFor("the canvas to hide", () -> Game.flag("paused"));
      display.setCurrent(Game.canvas);
      Game.waitFor("the canvas to show", () -> Game.canvas.isShown());
      Game.frames(5);
      // Five frames after the canvas returns, the held fire has not resumed play. The key is
      // released last so it does not stay down.
      assertTrue(Game.flag("paused"));
      Game.canvas.keyReleased(Game.FIRE);
   }
}
