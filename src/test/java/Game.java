import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator inside this JVM and drives its canvas by its keys. */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static aRPG midlet;
   static GameCanvas canvas;

   /** Starts the MIDlet, or ends it and starts it again on the same record store, and waits for the title. */
   static void start() throws Exception {
      if (midlet == null) {
         // The first start boots the emulator headless in this JVM. Later starts reuse it.
         Headless.main(new String[]{"--usesystemclassloader", "aRPG"});
      } else {
         set("running", false);
         ((Thread) get("thread")).join(5000);
         // Common.startMidlet is private, so it is called by reflection. The record store survives
         // this restart.
         Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
         startMidlet.setAccessible(true);
         startMidlet.invoke(MIDletBridge.getMicroEmulator(), aRPG.class, null);
      }
      midlet = (aRPG) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.gameScreen;
      // state 0 alone is not enough: the title is ready only after the splash has counted 60
      // ticks.
      waitFor("the title screen", () -> num("state") == 0 && canvas.splashTick >= 60);
   }

   /**
    * Writes record 1 the way syncRecordStore saves it (view x, view y, pixel x, pixel y, map, spell,
    * quest stage, facing, hp, energy) on a new start, then picks continue on the title.
    */
   static void play(int... saved) throws Exception {
      start();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int value : saved) {
         out.writeInt(value);
      }
      RecordStore store = RecordStore.openRecordStore("thisRecord", true);
      // setRecord needs an existing id, and RMS ids start at 1, so the store is padded with
      // one-byte records.
      while (store.getNumRecords() < 3) {
         store.addRecord(new byte[1], 0, 1);
      }
      // Ten ints make 40 bytes.
      store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
      continueGame();
   }

   /** Picks continue on the title and waits for play. */
   static void continueGame() {
      tap(RIGHT);
      tap(FIRE);
      waitFor("the game to continue", () -> num("state") == 1);
   }

   /** Starts a new game from the title and pages through the intro. */
   static void newGame() throws Exception {
      start();
      tap(FIRE);
      waitFor("map 1", () -> num("state") == 1);
      while (flag("gameOver")) {
         tap(FIRE);
      }
   }

   /** Presses a key and releases it once a frame has taken the press and ended. */
   static void tap(int key) {
      // Key codes -1..-7 map to keyStates slots by index -1 - key, e.g. FIRE (-5) -> 6 and
      // RIGHT_SOFT (-7) -> 5.
      int slot = new int[]{0, 1, 2, 3, 6, 4, 5}[-1 - key];
      canvas.keyPressed(key);
      // The game clears the slot when a frame consumes the press. Releasing earlier could drop the
      // key.
      waitFor("key " + key + " to be taken", () -> !((boolean[]) get("keyStates"))[slot]);
      // Lets the frame that took the press finish painting before the release.
      canvas.serviceRepaints();
      canvas.keyReleased(key);
   }

   /**
    * Holds a key down until the condition holds. The condition is tested on the event thread, which
    * paints the frames, so the key is up before the frame after the one that met it.
    */
   static void hold(int key, String what, BooleanSupplier until) {
      Display display = Display.getDisplay(midlet);
      AtomicBoolean held = new AtomicBoolean(true);
      canvas.keyPressed(key);
      display.callSerially(new Runnable() {
         public void run() {
            if (held.get() && until.getAsBoolean()) {
               canvas.keyReleased(key);
               held.set(false);
            } else if (held.get()) {
               // The runnable re-queues itself, so the condition is checked once between frames.
               // The 1 ms park keeps it from spinning.
               LockSupport.parkNanos(1000000);
               display.callSerially(this);
            }
         }
      });
      try {
         waitFor(what, () -> !held.get());
      } finally {
         // After a timeout this both releases the key and stops the re-queued runnable, which does
         // nothing once held is false.
         if (held.getAndSet(false)) {
            canvas.keyReleased(key);
         }
      }
   }

   /** Holds a key down for n frames. */
   static void push(int key, int n) {
      canvas.keyPressed(key);
      frames(n);
      canvas.keyReleased(key);
   }

   /** Waits for n frames of play, counted by the game's own tick. */
   static void frames(int n) {
      int start = num("globalTick");
      waitFor(n + " frames", () -> num("globalTick") >= start + n);
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // A condition that is never met fails the test after 20 s instead of hanging it.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         LockSupport.parkNanos(1000000);
      }
   }

   static Object get(String name) {
      try {
         return field(name).get(canvas);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static void set(String name, Object value) {
      try {
         field(name).set(canvas, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static int num(String name) {
      return ((Number) get(name)).intValue();
   }

   static boolean flag(String name) {
      return (Boolean) get(name);
   }

   private static Field field(String name) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }
}
