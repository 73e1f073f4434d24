/*
 * Runs a tile-based action role-playing game on a full-screen MIDP Canvas. A background thread
 * repaints in a loop, and paint either draws the current screen or runs one game frame, picked by
 * the byte field state. The key handlers only set flags in keyStates, and each frame reads and
 * clears them. In a game frame, updateGame moves the hero and scrolls the view in 16-pixel tiles.
 * It also draws the ground layer through an off-screen buffer, then enemies, spells, the boss
 * projectile, the overlay layer, the HUD and the menus or dialog box. loadMap swaps in the tile
 * layers, enemies, exit triggers, NPCs and dialog strings for one map. Progress is the questStage
 * counter, which dialogs raise and syncRecordStore saves and restores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable for its own game-loop thread, so painting and game logic run in
 * the same place.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Counts paints while on the title state. The splash timing in paint and drawSplash is measured
    * in multiples of stepDelay.
    */
   int splashTick = 0;
   int stepDelay = 10;
   Image splashImage;
   Image introImage;
   private Thread thread;
   private Graphics mapGraphics;
   private Random random;
   private Image tileImage;
   private Image heroImage;
   private Image bossImage;
   private Image monster4Image;
   private Image monster3Image;
   private Image monster2Image;
   private Image monster1Image;
   private Image magicMenuImage;
   private Image magicEffectImage;
   private Image coverImage;
   private Image mapBuffer;
   private Image messageReadyImage;
   private Image magicMenuColorfulImage;
   private Image manStateImage;
   private Image menuPicImage;
   private Image leftUpImage;
   private Image leftDownImage;
   private Image rightUpImage;
   private Image rightDownImage;
   private Image netPointImage;
   private Image magicHealthImage;
   private Image gameOverImage;
   private Image bannerImage;
   /**
    * Stays null if the MIDI resource cannot be opened. Every use of it either checks for null or
    * sits inside a try that swallows the exception.
    */
   private Player music = null;
   /**
    * Used as the modulus for the boss animation frame. A value of 1 pins frame 0, and 2 alternates
    * between two 56-pixel frames.
    */
   private int bossFrameCount = 2;
   // screen states: -1 loads the current map, 0 title, 1 playing, 3 help, 4 info, 5 quit
   private byte loadMapState = -1;
   private byte mainState = 0;
   private byte loadedState = 1;
   private byte helpState = 3;
   private byte infoState = 4;
   private byte quitState = 5;
   private byte state = mainState;
   /**
    * Counts frames of the end message after the boss falls. At 200 the game returns to the title
    * screen and resets.
    */
   private int messageTimer = 0;
   private int menuIndex = 0;
   /**
    * Holds the absolute value of the tile under the enemy being processed. It is written back when
    * that enemy leaves the tile or dies.
    */
   private byte tempTile = 0;
   /**
    * The screen is 240 by 320. playHeight of 220 is the part above the banner that scroll limits,
    * clipping and menus are laid out against.
    */
   private int screenWidth = 240;
   private int playHeight = 220;
   private int screenHeight = 320;
   private int mapRows = 0;
   private int mapCols = 0;
   /**
    * Recomputed every frame from the hero's screen pixel and the view, so it is never set directly
    * except through those fields.
    */
   private int playerTileX;
   private int playerTileY;
   /**
    * The hero's feet position on screen, not on the map. Scrolling keeps it within 20 pixels of
    * the screen centre.
    */
   private int playerPixelX;
   private int playerPixelY;
   private int moveSpeed;
   /**
    * Map tile at the top-left of the view. viewOffsetX and viewOffsetY stay between -16 and 0 and
    * give the sub-tile scroll.
    */
   private int viewTileX;
   private int viewTileY;
   private int viewOffsetX = 0;
   private int viewOffsetY = 0;
   private int hp;
   private int energy;
   private int animFrame = 0;
   private int facing;
   private int globalTick = 0;
   private int enemySpeed = 2;
   private int magicSelect;
   private int magicDirX;
   private int magicDirY;
   private int magicPixelX = 0;
   private int magicPixelY = 0;
   private int magicTimer = 0;
   private int magicTileX = 0;
   private int magicTileY = 0;
   private int magicSpeed = 12;
   private int blinkFrame = 0;
   private int enemyDirX = 0;
   private int enemyDirY = 0;
   private int effectOffsetX = 0;
   private int effectOffsetY = 0;
   private int effectTileX = 0;
   private int effectTileY = 0;
   private boolean magicActive = false;
   private boolean heroFlash = false;
   private boolean magicHit = false;
   private boolean moveRequested = false;
   private boolean scrolling = false;
   private boolean running = true;
   private boolean[] keyStates;
   private boolean inDialog;
   private boolean nearNpc = false;
   private boolean gameOver = false;
   private boolean bossDefeated = false;
   private boolean musicOn = true;
   /**
    * Ground layer indexed [row][column]. A negative value marks a blocked tile, and its absolute
    * value picks the image row. It starts empty until loadMap fills it.
    */
   private byte[][] tileMap = new byte[0][];
   /**
    * Drawn over the hero and enemies. Zero means nothing is drawn in that cell.
    */
   private byte[][] overlayMap = new byte[0][];
   // trigger rows: tile x, tile y, width, height, target map, target view tile x, target view tile y
   private byte[][] triggers = new byte[0][];
   private byte[][] triggers1;
   private byte[][] triggers2;
   private byte[][] triggers3;
   private byte[][] triggers4;
   private byte[][] triggers5;
   private byte[][] triggers6;
   /**
    * One row per map, indexed by currentMap - 1. Entry 0 is the intact left half of a breakable
    * object and entry 2 its intact right half. Entries 1 and 3 replace those halves once broken.
    * Entries 4 to 7 are overlay tiles written to the two rows above: top-left, top-right,
    * middle-left and middle-right.
    */
   private byte[][] magicTiles;
   private int npcTicks = 0;
   private String dialogText = "";
   // enemy rows: tile x, tile y, offset x, offset y, sprite, behaviour, hit points, active, roaming area x, y, width, height
   private int[][] enemies = new int[0][];
   /**
    * Per-map enemy templates. loadMap copies them value by value, so fights change only the copy
    * and re-entering a map restores its enemies.
    */
   private static final int[][] enemyData1;
   private static final int[][] enemyData2;
   private static final int[][] enemyData3;
   private static final int[][] enemyData4;
   private static final int[][] enemyData5;
   private static final int[][] enemyData6;
   /**
    * Raised by finishing NPC conversations and by first entering map 2. It picks each NPC's dialog
    * line and gates waking the boss, which needs stage 7 or more.
    */
   private int questStage;
   private int currentNpc = 0;
   /**
    * NPC rows give tile x, tile y, the quest stage at which talking advances the quest, and the
    * amount added. Values 5 to 10 and 11 to 16 are the two animation frames, each made of two
    * ground tiles and four overlay tiles.
    */
   int[][] npcs1;
   int[][] npcs2;
   int[][] npcs3;
   int[][] npcs4;
   int[][] npcs5;
   int[][] npcs6;
   int[][] currentNpcs = new int[0][];
   /**
    * For each NPC of the current map, a flat list of pairs that map a quest stage to an index into
    * that NPC's row of dialogs.
    */
   int[][] npcDialogIds = new int[0][];
   int[][] npcTable1;
   int[][] npcTable2;
   int[][] npcTable3;
   int[][] npcTable4;
   int[][] npcTable5;
   int[][] npcTable6;
   String[][] dialogs;
   String introText;
   int currentMap;
   aRPG midlet;
   /**
    * Title menu cursor. cursorX slides from 120 back to 65 after each change, and cursorStep is
    * the shrinking slide speed.
    */
   int cursorBaseY;
   int cursorX;
   int titleSelection;
   int cursorStep;
   boolean menuChanged;
   boolean paused;
   /**
    * Index in the dialog string where the current page starts. Fire adds charsDrawn to it to turn
    * the page.
    */
   int dialogOffset;
   int dialogIndex;
   int charsDrawn;
   int lineHeight;
   /**
    * True while the boss projectile is flying. Only one projectile exists at a time.
    */
   boolean effectActive;

   GameCanvas(aRPG midlet) {
      // One flag per key slot, in the order described above keyPressed.
      this.keyStates = new boolean[]{false, false, false, false, false, false, false};
      this.inDialog = false;
      // Example of a trigger row: the first one covers tiles x 27 to 29 and y 4 to 13, because
      // both ends are inclusive. Entering it loads map 2 with the view's top-left tile at (1, 22).
      this.triggers1 = new byte[][]{{27, 4, 2, 9, 2, 1, 22}};
      this.triggers2 = new byte[][]{{10, 0, 12, 2, 6, 6, 26}, {0, 24, 2, 10, 1, 13, 2}, {68, 26, 2, 19, 3, 1, 40}, {68, 56, 2, 7, 4, 1, 24}, {46, 1, 5, 1, 5, 23, 46}};
      this.triggers3 = new byte[][]{{0, 3, 2, 9, 6, 33, 4}, {0, 38, 2, 14, 2, 53, 29}, {27, 58, 4, 2, 4, 13, 1}};
      this.triggers4 = new byte[][]{{18, 0, 3, 2, 3, 20, 45}, {0, 26, 2, 8, 2, 53, 54}};
      this.triggers5 = new byte[][]{{30, 58, 6, 2, 4, 43, 19}};
      this.triggers6 = new byte[][]{{5, 38, 13, 2, 2, 8, 1}, {48, 5, 2, 10, 3, 1, 2}};
      // Six rows, one for each map loadMap knows. checkMagicTile indexes them with currentMap - 1.
      this.magicTiles = new byte[][]{{-24, -27, -34, -37, 25, 35, 26, 36}, {-24, -27, -34, -37, 25, 35, 26, 36}, {-8, -61, -42, -64, 59, 62, 60, 63}, {-8, -61, -42, -64, 59, 62, 60, 63}, {-27, -30, -65, -68, 28, 66, 29, 67}, {-16, -16, -42, -42, 14, 40, 15, 41}};
      this.npcs1 = new int[][]{{16, 39, 0, 1, 0, -14, -19, 18, 11, 15, 10, -12, -16, 18, 11, 17, 13}};
      this.npcs2 = new int[][]{{24, 48, 1, 1, 0, -6, -8, 7, 5, 0, 0, -6, -9, 0, 4, 0, 0}, {63, 8, 2, 1, 0, -6, -8, 7, 5, 0, 0, -6, -9, 0, 4, 0, 0}, {2, 61, 6, 1, 1, -39, -42, 41, 44, 40, 38, -45, -48, 47, 44, 46, 43}};
      this.npcs3 = new int[][]{{30, 33, 4, 1, 0, -27, -32, 31, 26, 30, 25, -27, -32, 34, 29, 33, 28}, {19, 23, 3, 1, 0, -27, -32, 31, 26, 30, 25, -27, -32, 34, 29, 33, 28}};
      this.npcs4 = new int[][]{{8, 7, 3, 1, 0, -27, -32, 31, 26, 30, 25, -27, -32, 34, 29, 33, 28}, {16, 23, 6, 1, 0, -27, -32, 31, 26, 30, 25, -27, -32, 34, 29, 33, 28}};
      this.npcs5 = new int[][]{{11, 31, 7, 0, 0, -33, -37, 36, 32, 35, 31, -33, -38, 34, 32, 35, 31}};
      this.npcs6 = new int[][]{{12, 14, 5, 1, 0, -9, -35, 34, 8, 33, 7, -9, -35, 34, 8, 33, 7}};
      // Read as pairs: stage 0 gives dialog 0, stage 1 gives dialog 0, and stage 2 gives dialog 1
      // for the single NPC of map 1.
      this.npcTable1 = new int[][]{{0, 0, 1, 0, 2, 1}};
      this.npcTable2 = new int[][]{{0, 0, 1, 0}, {2, 0, 7, 1}, {4, 0, 6, 1}};
      this.npcTable3 = new int[][]{{3, 0, 4, 0, 6, 1}, {3, 0, 4, 0, 6, 1}};
      this.npcTable4 = new int[][]{{3, 0, 4, 0, 5, 1, 6, 1, 7, 2}, {3, 0, 4, 0, 5, 0, 6, 0}};
      this.npcTable5 = new int[][]{{7, 0}};
      this.npcTable6 = new int[][]{{5, 0, 6, 1}};
      this.dialogs = new String[0][];
      // Shown page by page on the black screen after choosing a new game, until the last page is
      // passed.
      this.introText = "中古時代,某種邪惡力量突然降臨,從此,平靜的生活變得危機重重,森林裏出現了尸樹,城市被黃沙掩埋,善良的靈魂被邪惡操縱,黑暗水晶被喚醒.....面對生死,面對邪惡.....是堅持信仰,還是.....";
      this.cursorBaseY = 194;
      this.cursorX = 65;
      this.titleSelection = 0;
      this.cursorStep = 12;
      this.menuChanged = false;
      this.paused = false;
      this.dialogOffset = 0;
      this.dialogIndex = 0;
      this.charsDrawn = 0;
      this.lineHeight = 0;
      this.effectActive = false;
      this.midlet = midlet;

      // Any failure is swallowed, and the game then runs without music. The stream is closed only
      // after realize has read it.
      try {
         InputStream stream = this.getClass().getResourceAsStream("/1.mid");
         this.music = Manager.createPlayer(stream, "audio/midi");
         this.music.realize();
         stream.close();
      } catch (Exception e) {
      }

      // Each image comes back null if the PNG cannot be loaded. Drawing a null image later would
      // throw inside paint.
      this.heroImage = loadImage("man");
      this.bossImage = loadImage("boss");
      this.monster4Image = loadImage("cz4");
      this.monster3Image = loadImage("cz3");
      this.monster2Image = loadImage("cz2");
      this.monster1Image = loadImage("cz1");
      this.coverImage = loadImage("cover");
      this.splashImage = loadImage("p2");
      this.introImage = loadImage("p1");
      this.bannerImage = loadImage("banner");
      this.manStateImage = loadImage("manState");
      this.magicMenuImage = loadImage("magicMenu");
      this.magicMenuColorfulImage = loadImage("magicMenuColorful");
      this.magicEffectImage = loadImage("magicEffect");
      this.magicHealthImage = loadImage("magicHealth");
      this.messageReadyImage = loadImage("messageReady");
      this.leftUpImage = loadImage("left_up");
      this.leftDownImage = loadImage("left_down");
      this.rightUpImage = loadImage("right_up");
      this.rightDownImage = loadImage("right_down");
      loadImage("lineX");
      loadImage("lineY");
      this.menuPicImage = loadImage("menuPic");
      this.netPointImage = loadImage("netPoint");
      this.gameOverImage = loadImage("gameOver");
      // Off-screen buffer for the ground layer. Each game frame redraws it fully and then copies
      // it to the screen in one call.
      this.mapBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.mapGraphics = this.mapBuffer.getGraphics();
      this.random = new Random();
      this.initState();
      this.setFullScreenMode(true);
      // The loop starts last, after every image and the initial state exist, because the first
      // paint can run at once.
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * repaint followed by serviceRepaints blocks until paint returns, so frames never overlap. Game
    * speed is one logic step per paint plus about 10 ms of sleep.
    */
   public final void run() {
      while(this.running) {
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      // Reached only after state 5 sets running to false. The MIDlet is then told it is finished.
      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
      }
   }

   /**
    * Game logic runs inside paint, so state changes here take effect on the next frame.
    */
   public final void paint(Graphics graphics) {
      switch (this.state) {
         // Nothing is drawn while a map loads. loadMap sets state 1 on success, and if it throws,
         // state stays -1 and the load is retried on the next paint.
         case -1:
            this.loadMap(this.currentMap);
            return;
         case 0:
            // After 60 paints, which is stepDelay times 6, the counter is pinned so the title
            // screen stays and the counter cannot grow without bound.
            if (this.splashTick >= this.stepDelay * 6) {
               this.splashTick = this.stepDelay * 6;
               this.drawTitleScreen(graphics);
            } else {
               this.drawSplash(graphics);
            }

            ++this.splashTick;
            return;
         case 1:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.updateGame(graphics, this.keyStates);
            return;
         // State 2 only redirects to the map-loading state on the next paint.
         case 2:
            this.state = this.loadMapState;
            return;
         case 3:
            this.drawInfoPage(graphics, 2);
            this.drawArrowRight(graphics, this.screenWidth - 10, this.screenHeight - 6);
            return;
         case 4:
            this.drawInfoPage(graphics, 1);
            this.drawArrowRight(graphics, this.screenWidth - 10, this.screenHeight - 6);
            return;
         // Ends the run loop, which then destroys the MIDlet.
         case 5:
            this.running = false;
         default:
      }
   }

   /**
    * Key releases can be lost while the canvas is hidden. Clearing every flag stops a key from
    * staying held, and pausing opens the in-game menu on return.
    */
   public final void hideNotify() {
      this.paused = true;

      for(int key = 0; key < 7; ++key) {
         this.keyStates[key] = false;
      }

   }

   public final void showNotify() {
   }

   /**
    * Resets position and stats for a fresh game on map 1, with the hero at the screen centre. It
    * does not load the map; the caller sets the loading state for that.
    */
   private void initState() {
      this.viewTileX = 12;
      this.viewTileY = 35;
      this.playerPixelX = this.screenWidth / 2;
      this.playerPixelY = this.screenHeight / 2;
      this.moveSpeed = 6;
      this.currentMap = 1;
      this.magicSelect = 1;
      this.hp = 100;
      this.energy = 100;
      this.questStage = 0;
      this.messageTimer = 0;
      this.bossDefeated = false;
      this.gameOver = false;
      this.facing = 0;
      // facing was just set to 0, so this switch always takes the first case and aims spells
      // upward.
      switch (this.facing) {
         case 0:
            this.magicDirX = 0;
            this.magicDirY = -1;
            return;
         case 1:
            this.magicDirX = 0;
            this.magicDirY = 1;
            return;
         case 2:
            this.magicDirX = -1;
            this.magicDirY = 0;
            return;
         case 3:
            this.magicDirX = 1;
            this.magicDirY = 0;
         default:
      }
   }

   // key slots: 0 up, 1 down, 2 left, 3 right, 4 left soft key, 5 right soft key, 6 fire
   public final void keyPressed(int keyCode) {
      // Once the boss is defeated, new presses are ignored, so the timed end message cannot be
      // skipped or disturbed.
      if (!this.bossDefeated) {
         switch (keyCode) {
            // Several raw codes map to the same two soft-key slots because handsets report soft
            // keys with different codes.
            case -22:
               this.keyStates[5] = true;
               break;
            case -21:
               this.keyStates[4] = true;
               break;
            case -7:
               this.keyStates[5] = true;
               break;
            case -6:
               this.keyStates[4] = true;
               break;
            case 21:
               this.keyStates[4] = true;
               break;
            case 22:
               this.keyStates[5] = true;
               break;
            // These number keys are dropped before getGameAction, so they never reach a game
            // action.
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
               break;
            default:
               switch (this.getGameAction(keyCode)) {
                  case Canvas.UP:
                     this.keyStates[0] = true;
                     break;
                  case Canvas.LEFT:
                     this.keyStates[2] = true;
                     break;
                  case Canvas.RIGHT:
                     this.keyStates[3] = true;
                     break;
                  case Canvas.DOWN:
                     this.keyStates[1] = true;
                     break;
                  case Canvas.FIRE:
                     this.keyStates[6] = true;
               }
         }

      }
   }

   /**
    * Releases are not gated by bossDefeated, so any flag set before the boss fell can still be
    * cleared.
    */
   public final void keyReleased(int keyCode) {
      switch (keyCode) {
         case -22:
            this.keyStates[5] = false;
            break;
         case -21:
            this.keyStates[4] = false;
            break;
         case -7:
            this.keyStates[5] = false;
            break;
         case -6:
            this.keyStates[4] = false;
            break;
         case 21:
            this.keyStates[4] = false;
            break;
         case 22:
            this.keyStates[5] = false;
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
         case Canvas.KEY_NUM0:
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM3:
            break;
         default:
            switch (this.getGameAction(keyCode)) {
               case Canvas.UP:
                  this.keyStates[0] = false;
                  break;
               case Canvas.LEFT:
                  this.keyStates[2] = false;
                  break;
               case Canvas.RIGHT:
                  this.keyStates[3] = false;
                  break;
               case Canvas.DOWN:
                  this.keyStates[1] = false;
                  break;
               case Canvas.FIRE:
                  this.keyStates[6] = false;
            }
      }

   }

   private void drawSplash(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0xFFFFFF);
      // Frames 0 to 29 show the intro image and frames 30 to 59 show the splash image.
      if (this.splashTick < this.stepDelay * 3) {
         graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.splashTick >= this.stepDelay * 3 && this.splashTick < this.stepDelay * 6) {
         graphics.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2 - 160, Graphics.HCENTER | Graphics.TOP);
      } else {
         this.splashImage = null;
         this.introImage = null;
      }

   }

   /**
    * Calls start on every title frame. On a player that is already started, start has no effect,
    * so the music keeps playing.
    */
   private void drawTitleScreen(Graphics graphics) {
      try {
         this.music.start();
      } catch (Exception e) {
      }

      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.coverImage, 0, 0, 0);
      // The clip is a 52 by 14 window. Moving menuPic up by 14 pixels per step shows one of its
      // five rows; selection 2 shifts it 28 pixels up.
      graphics.setClip(65, 194, 52, 14);
      graphics.drawImage(this.menuPicImage, this.cursorX, this.cursorBaseY - this.titleSelection * 14, 0);
      // Left and right choose the entry, and the choice is clamped to 0..4. Each press is consumed
      // so it moves one step.
      if (this.keyStates[2]) {
         this.keyStates[2] = false;
         --this.titleSelection;
         this.menuChanged = true;
         if (this.titleSelection < 0) {
            this.titleSelection = 0;
         }
      }

      if (this.keyStates[3]) {
         this.keyStates[3] = false;
         ++this.titleSelection;
         this.menuChanged = true;
         if (this.titleSelection > 4) {
            this.titleSelection = 4;
         }
      }

      // A change restarts the slide. Per frame x goes 109, 99, 90, 82, 75, 69, then 64, which is
      // clamped to 65, so the cursor settles in seven frames.
      if (this.menuChanged) {
         this.cursorX = 120;
         this.cursorStep = 11;
         this.menuChanged = false;
      }

      this.cursorX -= this.cursorStep;
      --this.cursorStep;
      if (this.cursorX < 65) {
         this.cursorX = 65;
      }

      if (this.cursorStep < 0) {
         this.cursorStep = 0;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawArrowDown(graphics, 120, 198);
      this.drawArrowLeft(graphics, 58, 198);
      // Fire acts on the selection. Entries 0 and 1 set the loading state, so the next paint loads
      // currentMap.
      if (this.keyStates[6]) {
         this.keyStates[6] = false;
         this.paused = false;
         switch (this.titleSelection) {
            // New game: gameOver is set on purpose. With titleSelection 0 and hp above 0,
            // updateGame then shows the intro text instead of play.
            case 0:
               this.coverImage = null;
               this.initState();
               this.gameOver = true;
               this.state = this.loadMapState;
               this.titleSelection = 0;
               return;
            // Load: fields are read from the record store first, so the map that loads is the
            // saved currentMap.
            case 1:
               this.coverImage = null;
               this.syncRecordStore(false);
               this.state = this.loadMapState;
               this.titleSelection = 0;
               return;
            case 2:
               this.state = this.helpState;
               return;
            case 3:
               this.state = this.infoState;
               return;
            case 4:
               this.state = this.quitState;
               return;
         }
      }

   }

   /**
    * blinkFrame only changes in drawArrowLeft, cycling 0, 1, 2. On odd frames each arrow is nudged
    * 2 pixels.
    */
   private void drawArrowRight(Graphics graphics, int x, int y) {
      graphics.setColor(200, 0, 0);
      y += 2 * (this.blinkFrame % 2);
      graphics.drawLine(x, y, x + 4, y);
      graphics.drawLine(x + 1, y + 1, x + 3, y + 1);
      graphics.drawLine(x + 2, y + 2, x + 2, y + 2);
   }

   private void drawArrowDown(Graphics graphics, int x, int y) {
      graphics.setColor(200, 0, 0);
      x += 2 * (this.blinkFrame % 2);
      graphics.drawLine(x, y, x, y + 4);
      graphics.drawLine(x + 1, y + 1, x + 1, y + 3);
      graphics.drawLine(x + 2, y + 2, x + 2, y + 1);
   }

   private void drawArrowLeft(Graphics graphics, int x, int y) {
      ++this.blinkFrame;
      if (this.blinkFrame > 2) {
         this.blinkFrame = 0;
      }

      graphics.setColor(200, 0, 0);
      x -= 2 * (this.blinkFrame % 2);
      graphics.drawLine(x, y, x, y + 4);
      graphics.drawLine(x - 1, y + 1, x - 1, y + 3);
      graphics.drawLine(x - 2, y + 2, x - 2, y + 1);
   }

   /**
    * Page 1 draws four fixed lines of studio text and page 2 the help lines. The right soft key
    * returns to the title.
    */
   private void drawInfoPage(Graphics graphics, int page) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255, 255, 255);
      this.lineHeight = graphics.getFont().getHeight();
      switch (page) {
         case 1:
            graphics.drawString("星光互动", 10, 30, 0);
            graphics.drawString("娱乐工作室", 10, 50, 0);
            graphics.drawString("客服电话:555-0100", 10, 50 + this.lineHeight, 0);
            graphics.drawString("客服邮箱:support@studio.example", 10, 50 + this.lineHeight * 2, 0);
            break;
         case 2:
            graphics.drawString("游戏帮助", 10, 10, 0);
            graphics.drawString("2键与上键：向上移动；", 24, 10 + this.lineHeight, 0);
            graphics.drawString("4键与下键：向下移动；", 24, 10 + this.lineHeight * 2, 0);
            graphics.drawString("6键与左键：向左移动；", 24, 10 + this.lineHeight * 3, 0);
            graphics.drawString("8键与右键：向右移动；", 24, 10 + this.lineHeight * 4, 0);
            graphics.drawString("5键与开火键：确认与攻击；", 10, 10 + this.lineHeight * 5, 0);
            graphics.drawString("左软键选择攻击方式与吃药；", 10, 10 + this.lineHeight * 6, 0);
            graphics.drawString("右软键呼出菜单。", 10, 10 + this.lineHeight * 7, 0);
      }

      if (this.keyStates[5]) {
         this.keyStates[5] = false;
         this.state = this.mainState;
      }

   }

   /**
    * One game frame. keys is the same array as keyStates, so clearing an entry here also clears it
    * for drawTextBox and the menus.
    */
   private void updateGame(Graphics graphics, boolean[] keys) {
      // globalTick advances in drawEnemies once per frame, so energy regenerates by 1 every fifth
      // frame, up to 100.
      if (this.globalTick % 5 == 0) {
         ++this.energy;
         if (this.energy > 100) {
            this.energy = 100;
         }
      }

      // A player is PREFETCHED again after it stops at the end of the track. Starting it there
      // loops the music while it is enabled.
      if (this.musicOn && this.music != null && this.music.getState() == Player.PREFETCHED) {
         try {
            this.music.start();
         } catch (Exception e) {
         }
      }

      // Example: with viewTileX 12, viewOffsetX -8 and playerPixelX 120, the tile is 12 + 128 / 16
      // = 20.
      this.playerTileX = this.viewTileX + (this.playerPixelX - this.viewOffsetX) / 16;
      this.playerTileY = this.viewTileY + (this.playerPixelY - this.viewOffsetY) / 16;
      // NPCs are checked first, so fire near one opens the conversation instead of a spell.
      this.checkNpcs(graphics);

      // Direction keys set facing even during a dialog, but ask for a step only outside it. When
      // several are held, the highest slot in 0..3 wins.
      for(int key = 0; key <= 6; ++key) {
         if (keys[key] && key <= 3 && !this.gameOver && !this.paused) {
            this.facing = key;
            if (!this.inDialog && !this.paused) {
               this.moveRequested = true;
            }
         }

         if (!this.inDialog) {
            // The left soft key cycles the selection 1, 0, 2, 1. Selection 0 heals, 1 damages and
            // 2 stops a non-boss enemy from acting.
            if (keys[4] && !this.magicActive && !this.gameOver) {
               keys[4] = false;
               --this.magicSelect;
               if (this.magicSelect < 0) {
                  this.magicSelect = 2;
               }
            }

            // Casting needs more than 20 energy. Selection 1 costs 15 and selection 2 costs 30 up
            // front. Healing, selection 0, costs nothing here and drains energy while it runs.
            if (keys[6] && !this.magicActive && !this.nearNpc && !this.paused && this.energy > 20 && !this.gameOver) {
               keys[6] = false;
               this.magicTimer = 0;
               this.magicTileX = this.playerTileX - 1;
               this.magicTileY = this.playerTileY - 1;
               switch (this.magicSelect) {
                  case 1:
                     this.energy -= 15;
                     if (this.energy < 0) {
                        this.energy = 0;
                     }

                     switch (this.facing) {
                        case 0:
                           this.magicDirX = 0;
                           this.magicDirY = -1;
                           break;
                        case 1:
                           this.magicDirX = 0;
                           this.magicDirY = 1;
                           break;
                        case 2:
                           this.magicDirX = -1;
                           this.magicDirY = 0;
                           break;
                        case 3:
                           this.magicDirX = 1;
                           this.magicDirY = 0;
                     }
                     break;
                  case 2:
                     this.energy -= 30;
                     if (this.energy < 0) {
                        this.energy = 0;
                     }

                     switch (this.facing) {
                        case 0:
                           this.magicDirX = 0;
                           this.magicDirY = -1;
                           break;
                        case 1:
                           this.magicDirX = 0;
                           this.magicDirY = 1;
                           break;
                        case 2:
                           this.magicDirX = -1;
                           this.magicDirY = 0;
                           break;
                        case 3:
                           this.magicDirX = 1;
                           this.magicDirY = 0;
                     }
                     break;
                  default:
                     break;
               }

               // The spell starts at the hero's screen pixel, 6 pixels above the feet.
               // drawMagicEffect folds the pixel part into whole tiles as it flies.
               this.magicPixelX = this.playerPixelX;
               this.magicPixelY = this.playerPixelY - 6;
               this.magicActive = true;
               this.heroFlash = true;
               this.magicHit = false;
            }

            // The right soft key toggles the pause menu.
            if (keys[5] && !this.gameOver) {
               this.paused = !this.paused;
               keys[5] = false;
            }
         }
      }

      // The hero is two tiles tall. Moving up tests the tile two rows above the feet, moving down
      // tests the row below, and sideways steps test both rows of the target column. Negative
      // tiles block.
      if (this.moveRequested) {
         ++this.animFrame;
         switch (this.facing) {
            case 0:
               if (this.tileMap[this.playerTileY - 2][this.playerTileX] < 0) {
                  break;
               }

               this.playerPixelY -= this.moveSpeed;
               // Inside 20 pixels of the centre the hero walks. Past that, the hero is held at the
               // limit and the view scrolls instead, unless the view is already at the map edge.
               if (this.playerPixelY < this.screenHeight / 2 - 20 && this.viewTileY > 0) {
                  this.playerPixelY = this.screenHeight / 2 - 20;
                  this.scrolling = true;
               }
               break;
            case 1:
               if (this.tileMap[this.playerTileY + 1][this.playerTileX] < 0) {
                  break;
               }

               this.playerPixelY += this.moveSpeed;
               // The last scrollable view row is rows - 220/16 - 2. For the 50-row map 1 this is
               // 35. The same formula with screenWidth applies to columns.
               if (this.playerPixelY > this.screenHeight / 2 + 20 && this.viewTileY < this.tileMap.length - this.playHeight / 16 - 2) {
                  this.playerPixelY = this.screenHeight / 2 + 20;
                  this.scrolling = true;
               }
               break;
            case 2:
               if (this.tileMap[this.playerTileY][this.playerTileX - 1] >= 0 && this.tileMap[this.playerTileY - 1][this.playerTileX - 1] >= 0) {
                  this.playerPixelX -= this.moveSpeed;
                  if (this.playerPixelX < this.screenWidth / 2 - 20 && this.viewTileX > 0) {
                     this.playerPixelX = this.screenWidth / 2 - 20;
                     this.scrolling = true;
                  }
               }
               break;
            case 3:
               if (this.tileMap[this.playerTileY][this.playerTileX + 1] >= 0 && this.tileMap[this.playerTileY - 1][this.playerTileX + 1] >= 0) {
                  this.playerPixelX += this.moveSpeed;
                  if (this.playerPixelX > this.screenWidth / 2 + 20 && this.viewTileX < this.tileMap[0].length - this.screenWidth / 16 - 2) {
                     this.playerPixelX = this.screenWidth / 2 + 20;
                     this.scrolling = true;
                  }
               }
         }

         this.moveRequested = false;
      } else {
         // With no step requested, the hero shows standing frame 1 and any scroll stops.
         this.animFrame = 1;
         this.scrolling = false;
      }

      // The view moves 6 pixels per frame and crosses a tile every three frames. Moving down, the
      // offset goes -6, -12, then -18, which resets to 0 and advances viewTileY. At the map edge
      // moveRequested is set, so the hero keeps walking on the next frame.
      if (this.scrolling) {
         switch (this.facing) {
            case 0:
               this.viewOffsetY += this.moveSpeed;
               if (this.viewOffsetY > 0) {
                  this.viewOffsetY = -16;
                  --this.viewTileY;
                  if (this.viewTileY <= 0) {
                     this.viewTileY = 0;
                     this.moveRequested = true;
                  }
               }
               break;
            case 1:
               this.viewOffsetY -= this.moveSpeed;
               if (this.viewOffsetY < -16) {
                  this.viewOffsetY = 0;
                  ++this.viewTileY;
                  if (this.viewTileY >= this.tileMap.length - this.playHeight / 16 - 2) {
                     this.viewTileY = this.tileMap.length - 2 - this.playHeight / 16;
                     this.moveRequested = true;
                  }
               }
               break;
            case 2:
               this.viewOffsetX += this.moveSpeed;
               if (this.viewOffsetX > 0) {
                  this.viewOffsetX = -16;
                  --this.viewTileX;
                  if (this.viewTileX <= 0) {
                     this.viewTileX = 0;
                     this.moveRequested = true;
                  }
               }
               break;
            case 3:
               this.viewOffsetX -= this.moveSpeed;
               if (this.viewOffsetX < -16) {
                  this.viewOffsetX = 0;
                  ++this.viewTileX;
                  if (this.viewTileX >= this.tileMap[0].length - this.screenWidth / 16 - 2) {
                     this.viewTileX = this.tileMap[0].length - 2 - this.screenWidth / 16;
                     this.moveRequested = true;
                  }
               }
         }

         this.scrolling = false;
      }

      int row;
      int col;
      // Draws 14 rows by 16 columns. The scroll limits keep the last drawn tile at rows - 2 and
      // columns - 2. For example, on the 50-row map the view stops at row 35 and draws up to row
      // 48.
      for(row = 0; row < this.playHeight / 16 + 1; ++row) {
         for(col = 0; col < this.screenWidth / 16 + 1; ++col) {
            this.mapGraphics.setClip(this.viewOffsetX + col * 16, this.viewOffsetY + row * 16, 32, 16);
            // Tile value v uses row v - 1 of the tile strip, since the image is shifted up by that
            // many tiles under a one-cell clip. abs makes blocked tiles look like open ones; a
            // value of -3 shows strip row 2.
            this.mapGraphics.drawImage(this.tileImage, this.viewOffsetX + col * 16, this.viewOffsetY + (row - (Math.abs(this.tileMap[this.viewTileY + row][this.viewTileX + col]) - 1)) * 16, 0);
         }
      }

      this.mapGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.mapBuffer, 0, 0, 0);
      this.drawEnemies(graphics);
      // Facing up, an attack spell is drawn before the hero so the hero covers it. In every other
      // case it is drawn after the hero.
      if (this.magicActive && this.facing == 0 && this.magicSelect != 0) {
         this.drawMagicEffect(graphics);
      }

      // heroFlash is set only on casting and cleared after one draw, so the 35 by 36 casting pose
      // shows for exactly one frame. During gameOver the hero is not drawn.
      if (this.magicActive && this.heroFlash || this.gameOver) {
         if (this.heroFlash && !this.gameOver) {
            graphics.setClip(this.playerPixelX - 17, this.playerPixelY - 34, 35, 36);
            graphics.drawImage(this.heroImage, this.playerPixelX - 17 - 88, this.playerPixelY - 34 - this.facing * 36, 0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.heroFlash = !this.heroFlash;
         }
      } else {
         graphics.setClip(this.playerPixelX - 10, this.playerPixelY - 16, 22, 36);
         // Walking frames are 22 pixels wide and cycle with animFrame % 4. The sheet row is picked
         // by facing, in 36-pixel steps.
         graphics.drawImage(this.heroImage, this.playerPixelX - 10 - this.animFrame % 4 * 22, this.playerPixelY - 16 - this.facing * 36, 0);
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      if (this.magicActive && (this.facing != 0 || this.magicSelect == 0)) {
         this.drawMagicEffect(graphics);
      }

      // boss projectile flying towards the player
      if (this.effectActive) {
         // enemyDir is 5 times the sign of enemy minus hero. Subtracting it moves the shot 5
         // pixels per frame toward the tile the hero held at firing time.
         this.effectOffsetX -= this.enemyDirX;
         if (this.effectOffsetX > 16) {
            this.effectOffsetX = 0;
            ++this.effectTileX;
         } else if (this.effectOffsetX < -16) {
            this.effectOffsetX = 0;
            --this.effectTileX;
         }

         this.effectOffsetY -= this.enemyDirY;
         if (this.effectOffsetY > 16) {
            this.effectOffsetY = 0;
            ++this.effectTileY;
         } else if (this.effectOffsetY < -16) {
            this.effectOffsetY = 0;
            --this.effectTileY;
         }

         // A shot that leaves the visible tile range is cleared.
         if (this.effectTileX > this.viewTileX + this.screenWidth / 16 || this.effectTileX < this.viewTileX || this.effectTileY < this.viewTileY || this.effectTileY > this.viewTileY + this.playHeight / 16) {
            this.effectTileX = 0;
            this.effectTileY = 0;
            this.effectActive = false;
         }

         graphics.setClip(this.viewOffsetX + this.effectOffsetX + (this.effectTileX - this.viewTileX) * 16, this.viewOffsetY + this.effectOffsetY + (this.effectTileY - this.viewTileY) * 16 - 10, 18, 18);
         graphics.drawImage(this.magicEffectImage, this.viewOffsetX + this.effectOffsetX + (this.effectTileX - this.viewTileX) * 16, this.viewOffsetY + this.effectOffsetY + (this.effectTileY - this.viewTileY) * 16 - 10, 0);
         graphics.setClip(0, 0, this.screenWidth, this.playHeight);
         // A hit costs 2 hit points and removes the shot. gameOver is raised when hp reaches 0 or
         // less.
         if (this.effectTileX == this.playerTileX && this.effectTileY == this.playerTileY) {
            this.hp -= 2;
            this.effectActive = false;
            if (this.hp <= 0) {
               this.gameOver = true;
            }
         }
      }

      // The overlay uses the same strip indexing without abs, and zero cells are skipped. When
      // gameOver is set, netPoint is stamped over every cell as well.
      for(row = 0; row < this.playHeight / 16 + 1; ++row) {
         for(col = 0; col < this.screenWidth / 16 + 1; ++col) {
            graphics.setClip(this.viewOffsetX + col * 16, this.viewOffsetY + row * 16, 16, 16);
            if (this.overlayMap[this.viewTileY + row][this.viewTileX + col] != 0) {
               graphics.drawImage(this.tileImage, this.viewOffsetX + col * 16, this.viewOffsetY + (row - (this.overlayMap[this.viewTileY + row][this.viewTileX + col] - 1)) * 16, 0);
            }

            if (this.gameOver) {
               graphics.drawImage(this.netPointImage, this.viewOffsetX + col * 16, this.viewOffsetY + row * 16, 0);
            }
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (!this.gameOver) {
         graphics.drawImage(this.manStateImage, 52, 192, 0);
         graphics.setColor(92, 217, 0);
         // Bars are hp / 2 and energy / 2 pixels wide, so full stats of 100 give 50-pixel bars.
         graphics.fillRect(58, 196, this.hp / 2, 2);
         graphics.setColor(255, 1, 114);
         graphics.fillRect(58, 199, this.energy / 2, 2);
         graphics.drawImage(this.bannerImage, 0, 225, 0);
      }

      // The menu has four 14-pixel rows: 0 closes it, 1 saves, 2 toggles music and 3 returns to
      // the title. The highlight bar follows menuIndex, which up and down clamp to 0..3.
      if (this.paused) {
         this.nearNpc = false;
         graphics.setColor(144, 214, 113);
         graphics.fillRect(this.screenWidth - 68, this.playHeight - 65, 68, 65);
         graphics.setColor(0);
         graphics.drawRect(this.screenWidth - 68, this.playHeight - 65, 68, 65);
         graphics.setColor(211, 221, 221);
         graphics.fillRect(this.screenWidth - 65, this.playHeight - 60 + this.menuIndex * 14, 62, 14);
         graphics.setClip(this.screenWidth - 60, this.playHeight - 60, 52, 64);
         // menuPic is shifted 112 pixels up, eight 14-pixel rows, so the clip shows the lower rows
         // of the same image used by the title menu.
         graphics.drawImage(this.menuPicImage, this.screenWidth - 60, this.playHeight - 172, 0);
         graphics.setClip(0, 0, this.screenWidth, this.playHeight);
         if (keys[0]) {
            keys[0] = false;
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 0;
            }
         } else if (keys[1]) {
            keys[1] = false;
            ++this.menuIndex;
            if (this.menuIndex > 3) {
               this.menuIndex = 3;
            }
         }

         if (keys[6]) {
            keys[6] = false;
            switch (this.menuIndex) {
               case 0:
                  this.paused = false;
                  break;
               case 1:
                  this.syncRecordStore(true);
                  this.paused = false;
                  this.menuIndex = 0;
                  break;
               case 2:
                  this.musicOn = !this.musicOn;
                  if (!this.musicOn) {
                     try {
                        this.music.stop();
                     } catch (Exception e) {
                     }
                  } else if (this.music != null && this.music.getState() == Player.PREFETCHED) {
                     try {
                        this.music.start();
                     } catch (Exception e) {
                     }
                  }

                  this.paused = false;
                  this.menuIndex = 0;
                  break;
               case 3:
                  // The cover was released when the game started, so it is reloaded before the
                  // title screen is shown.
                  this.coverImage = loadImage("cover");
                  this.state = this.mainState;
                  this.paused = false;
                  this.menuIndex = 0;
               default:
            }
         }

         if (keys[5]) {
            keys[5] = false;
            this.paused = !this.paused;
         }
      } else {
         this.drawArrowRight(graphics, this.screenWidth - 10, this.playHeight - 6);
      }

      if (!this.inDialog && !this.gameOver) {
         // Magic icons are 17 pixels apart. A 16 by 17 clip over the coloured copy highlights the
         // selected one, at x 2 + 17 times magicSelect.
         graphics.drawImage(this.magicMenuImage, 2, this.playHeight - this.magicMenuImage.getHeight() - 2, 0);
         graphics.setClip(2 + this.magicSelect * 17, this.playHeight - this.magicMenuImage.getHeight() - 2, 16, 17);
         graphics.drawImage(this.magicMenuColorfulImage, 2, this.playHeight - this.magicMenuImage.getHeight() - 2, 0);
         graphics.setClip(0, 0, this.screenWidth, this.playHeight);
      } else if (!this.gameOver) {
         // While a dialog is open, the text box replaces the magic bar at two thirds of the play
         // height.
         this.drawTextBox(graphics, this.dialogText, 1, this.playHeight * 2 / 3);
      }

      // The black gameOver screen has three uses. With titleSelection 0 and the hero alive before
      // the boss falls, it shows the intro pages. At hp 0 it shows the game-over image, and fire
      // goes to the title. After the boss falls, it shows a timed message for 200 frames and then
      // resets.
      if (this.gameOver) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.titleSelection == 0 && this.hp > 0 && !this.bossDefeated) {
            this.drawTextBox(graphics, this.introText, 5, this.playHeight / 5 + 5);
            if (keys[6]) {
               keys[6] = false;
               this.gameOver = false;
            }
         } else if (this.hp <= 0) {
            graphics.drawImage(this.gameOverImage, this.screenWidth / 2, this.playHeight / 2, Graphics.HCENTER | Graphics.TOP);
            if (keys[6]) {
               keys[6] = false;
               this.gameOver = false;
               this.state = this.mainState;
               this.coverImage = loadImage("cover");
            }
         } else {
            ++this.messageTimer;
            if (this.messageTimer < 50) {
               this.drawTextBox(graphics, "找到水潭出口", 50, this.playHeight / 5 + 50);
            } else if (this.messageTimer < 100) {
               this.drawTextBox(graphics, "找到水潭出口", 50, this.playHeight / 5 + 50);
            } else if (this.messageTimer < 150) {
               this.drawTextBox(graphics, "找到水潭出口", 50, this.playHeight / 5 + 50);
            } else if (this.messageTimer < 200) {
               this.drawTextBox(graphics, "找到水潭出口", 50, this.playHeight / 5 + 50);
            } else {
               this.coverImage = loadImage("cover");
               this.state = this.mainState;
               this.initState();
            }
         }
      }

      // Trigger ranges are inclusive on both ends. The first match sets the loading state, places
      // the view at the target tile with no sub-tile offset, puts the hero at the play-area centre
      // of 120 by 110, and ends the frame.
      for(int i = 0; i < this.triggers.length; ++i) {
         if (this.playerTileX >= this.triggers[i][0] && this.playerTileX <= this.triggers[i][0] + this.triggers[i][2] && this.playerTileY >= this.triggers[i][1] && this.playerTileY <= this.triggers[i][1] + this.triggers[i][3]) {
            this.state = this.loadMapState;
            this.currentMap = this.triggers[i][4];
            this.viewTileX = this.triggers[i][5];
            this.viewTileY = this.triggers[i][6];
            this.viewOffsetX = 0;
            this.viewOffsetY = 0;
            this.playerPixelX = this.screenWidth / 2;
            this.playerPixelY = this.playHeight / 2;
            return;
         }
      }

   }

   /**
    * Draws one page of text starting at dialogOffset and counts the characters it takes in
    * charsDrawn, markup included. Fire turns the page, and the right soft key closes the box.
    */
   private void drawTextBox(Graphics graphics, String text, int x, int y) {
      // lineHeight is taken from the font for all line steps.
      graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.lineHeight = graphics.getFont().getHeight();
      if (!this.gameOver) {
         graphics.setColor(144, 214, 113);
         // The box is inset by x + 3 on both sides and 78 pixels tall. With x 1 it starts at 4 and
         // is 232 wide.
         graphics.fillRect(x + 3, y, this.screenWidth - 2 * (x + 3), this.playHeight - 140 - 2);
         graphics.setColor(0);
         graphics.drawRect(x + 3, y, this.screenWidth - 2 * (x + 3), this.playHeight - 140 - 2);
      }

      graphics.setColor(244, 244, 244);
      // The drawing colour starts light grey.
      this.charsDrawn = 0;
      this.dialogIndex = this.dialogOffset;

      // '<' starts red text and '>' ends it with a line break, '[' and ']' mark blue text, '#' ends the page
      while(this.dialogIndex < text.length()) {
         if (text.charAt(this.dialogIndex) == '<') {
            ++this.charsDrawn;
            graphics.setColor(190, 0, 12);
         } else if (text.charAt(this.dialogIndex) == '>') {
            ++this.charsDrawn;
            y += this.lineHeight;
            graphics.setColor(244, 244, 244);
         } else if (text.charAt(this.dialogIndex) == '[') {
            ++this.charsDrawn;
            graphics.setColor(100, 69, 250);
         } else if (text.charAt(this.dialogIndex) == ']') {
            ++this.charsDrawn;
            graphics.setColor(244, 244, 244);
         } else {
            if (text.charAt(this.dialogIndex) == '#') {
               ++this.charsDrawn;
               break;
            }

            // Characters after a wrap start at x 1, so later lines sit 6 pixels from the left
            // edge. Only the first line uses the x passed in.
            graphics.drawChar(text.charAt(this.dialogIndex), x + 6, y + 2, 0);
            x += graphics.getFont().charWidth(text.charAt(this.dialogIndex));
            ++this.charsDrawn;
            // Wraps once the pen passes 220, which is screenWidth - 20.
            if (x > this.screenWidth - 20) {
               y += this.lineHeight;
               x = 1;
            }

            // The page ends once y passes 190, which is playHeight - 30. That character is already
            // counted, so the next page starts after it.
            if (!text.equals(this.introText) && y > this.playHeight - 10 || y > this.playHeight - 30) {
               break;
            }
         }

         ++this.dialogIndex;
      }

      // A page that ends at '#' has counted it too, so the next page skips the marker. Past the
      // end the dialog closes and gameOver is cleared, which also ends the intro screen.
      if (this.keyStates[6]) {
         this.keyStates[6] = false;
         this.dialogOffset += this.charsDrawn;
         this.charsDrawn = 0;
         if (this.dialogOffset >= text.length()) {
            this.dialogOffset = 0;
            this.dialogIndex = 0;
            this.inDialog = false;
            this.gameOver = false;
            this.charsDrawn = 0;
            // The quest advances only if the NPC's stage column equals the current stage. For
            // example, the third NPC of map 2 lifts stage 6 to 7, the stage at which the boss can
            // be woken.
            if (this.currentNpcs[this.currentNpc][2] == this.questStage && !this.gameOver) {
               this.questStage += this.currentNpcs[this.currentNpc][3];
            }
         }
      } else if (this.keyStates[5]) {
         this.keyStates[5] = false;
         this.dialogOffset = 0;
         this.dialogIndex = 0;
         this.inDialog = false;
         this.gameOver = false;
         this.charsDrawn = 0;
         if (this.currentNpcs[this.currentNpc][2] == this.questStage && !this.gameOver) {
            this.questStage += this.currentNpcs[this.currentNpc][3];
         }
      }

   }

   /**
    * Processes only enemies with at least 1 hit point within two tiles of the view. Defeated
    * enemies are neither moved nor drawn again.
    */
   private void drawEnemies(Graphics graphics) {
      // Wraps before 32767, so globalTick can never overflow.
      ++this.globalTick;
      if (this.globalTick > 32700) {
         this.globalTick = 0;
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i][6] >= 1 && this.enemies[i][0] > this.viewTileX - 2 && this.enemies[i][0] < this.viewTileX + this.screenWidth / 16 + 2 && this.enemies[i][1] > this.viewTileY - 2 && this.enemies[i][1] < this.viewTileY + this.playHeight / 16 + 2) {
            // the tile under a live enemy is marked blocked by negating it
            this.tempTile = (byte)Math.abs(this.tileMap[this.enemies[i][1]][this.enemies[i][0]]);
            // Negating blocks the tile for the hero, whose test is below 0. It also blocks walking
            // enemies, whose test is 0 or less.
            this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = (byte)(-this.tempTile);
            // Only active enemies move, and only while no dialog or menu is open.
            if (this.enemies[i][7] == 1 && !this.inDialog && !this.paused) {
               // Behaviour -2 is the boss, -1 chases the hero inside its area, and 0 to 3 walk up,
               // down, left or right.
               switch (this.enemies[i][5]) {
                  case -2:
                     if (!this.effectActive) {
                        if (this.enemies[i][0] == this.playerTileX) {
                           this.enemyDirX = 0;
                        } else {
                           // Example: an enemy at x 21 and the hero at x 18 give 5 times 3 / 3 =
                           // 5, so the shot moves 5 pixels left per frame.
                           this.enemyDirX = 5 * (this.enemies[i][0] - this.playerTileX) / Math.abs(this.enemies[i][0] - this.playerTileX);
                        }

                        if (this.enemies[i][1] == this.playerTileY) {
                           this.enemyDirY = 0;
                        } else {
                           this.enemyDirY = 5 * (this.enemies[i][1] - this.playerTileY) / Math.abs(this.enemies[i][1] - this.playerTileY);
                        }

                        this.effectTileX = this.enemies[i][0];
                        this.effectTileY = this.enemies[i][1];
                        this.effectActive = true;
                        // No shot is fired when the boss already shares the hero's tile.
                        if (this.enemies[i][0] == this.playerTileX && this.enemies[i][1] == this.playerTileY) {
                           this.effectActive = false;
                        }
                     }

                     // In each 100-tick cycle the boss stands for ticks 0 to 9 and from about 61
                     // to 69, with a random jitter of 0 to 5 at each bound. It retreats from the
                     // hero for the remaining high ticks and approaches between 10 and about 60.
                     if (this.globalTick % 100 > 60 + Math.abs(this.random.nextInt() % 6) || this.globalTick % 100 < 10) {
                        if (this.globalTick % 100 < 70 - Math.abs(this.random.nextInt() % 6)) {
                           this.bossFrameCount = 1;
                           break;
                        }

                        // Retreat step: the offset moves away from the hero by 1 + (distance / 2)
                        // times a random 0..4. Leftward moves need x at least the area's x, and
                        // rightward or downward moves need x or y below the area's far edge.
                        if (this.enemies[i][0] >= this.enemies[i][8] && this.playerTileX - this.enemies[i][0] > 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][2] -= 1 + (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 5);
                        }

                        if (this.enemies[i][0] < this.enemies[i][8] + this.enemies[i][10] && this.playerTileX - this.enemies[i][0] < 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][2] -= 1 + (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 5);
                        }

                        if (this.enemies[i][1] >= this.enemies[i][9] && this.playerTileY - this.enemies[i][1] > 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][3] -= 1 + (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 5);
                        }

                        if (this.enemies[i][1] < this.enemies[i][9] + this.enemies[i][11] && this.playerTileY - this.enemies[i][1] < 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][3] -= 1 + (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 5);
                        }
                     } else {
                        // Approach step: the distance is signed, so an enemy 4 tiles left of the
                        // hero with a random factor of 2 moves 1 + 2 * 2 = 5 pixels right this
                        // frame.
                        if (this.enemies[i][0] >= this.enemies[i][8] && this.playerTileX - this.enemies[i][0] < 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][2] += 1 + (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 6);
                        }

                        if (this.enemies[i][0] < this.enemies[i][8] + this.enemies[i][10] && this.playerTileX - this.enemies[i][0] > 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][2] += 1 + (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 6);
                        }

                        if (this.enemies[i][1] >= this.enemies[i][9] && this.playerTileY - this.enemies[i][1] < 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][3] += 1 + (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 6);
                        }

                        if (this.enemies[i][1] < this.enemies[i][9] + this.enemies[i][11] && this.playerTileY - this.enemies[i][1] > 0) {
                           this.bossFrameCount = 2;
                           this.enemies[i][3] += 1 + (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 6);
                        }
                     }
                     break;
                  case -1:
                     // Chasing steps are (distance / 2) times a random 0..3, so they stop along an
                     // axis once the hero is within one tile on it.
                     if (this.enemies[i][0] >= this.enemies[i][8] && this.playerTileX - this.enemies[i][0] < 0) {
                        this.enemies[i][2] += (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 4);
                     }

                     if (this.enemies[i][0] < this.enemies[i][8] + this.enemies[i][10] && this.playerTileX - this.enemies[i][0] > 0) {
                        this.enemies[i][2] += (this.playerTileX - this.enemies[i][0]) / 2 * Math.abs(this.random.nextInt() % 4);
                     }

                     if (this.enemies[i][1] >= this.enemies[i][9] && this.playerTileY - this.enemies[i][1] < 0) {
                        this.enemies[i][3] += (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 4);
                     }

                     if (this.enemies[i][1] < this.enemies[i][9] + this.enemies[i][11] && this.playerTileY - this.enemies[i][1] > 0) {
                        this.enemies[i][3] += (this.playerTileY - this.enemies[i][1]) / 2 * Math.abs(this.random.nextInt() % 4);
                     }
                     break;
                  case 0:
                     // Walkers pick a new random direction 0..3 when the next tile is blocked or
                     // near the map border, and otherwise slide 2 pixels.
                     if (this.tileMap[this.enemies[i][1] - 1][this.enemies[i][0]] <= 0 || this.enemies[i][1] - 1 <= 1) {
                        this.enemies[i][5] = Math.abs(this.random.nextInt() % 4);
                     } else {
                        this.enemies[i][3] -= this.enemySpeed;
                     }
                     break;
                  case 1:
                     if (this.tileMap[this.enemies[i][1] + 1][this.enemies[i][0]] <= 0 || this.enemies[i][1] + 1 >= this.mapRows - 1) {
                        this.enemies[i][5] = Math.abs(this.random.nextInt() % 4);
                     } else {
                        this.enemies[i][3] += this.enemySpeed;
                     }
                     break;
                  case 2:
                     if (this.tileMap[this.enemies[i][1]][this.enemies[i][0] - 1] <= 0 || this.enemies[i][0] - 1 <= 1) {
                        this.enemies[i][5] = Math.abs(this.random.nextInt() % 4);
                     } else {
                        this.enemies[i][2] -= this.enemySpeed;
                     }
                     break;
                  case 3:
                     if (this.tileMap[this.enemies[i][1]][this.enemies[i][0] + 1] <= 0 || this.enemies[i][0] + 1 >= this.mapCols - 1) {
                        this.enemies[i][5] = Math.abs(this.random.nextInt() % 4);
                     } else {
                        this.enemies[i][2] += this.enemySpeed;
                     }
               }

               // Crossing 16 pixels moves the enemy one tile. The old tile gets its positive value
               // back, and the new one is negated on the next frame.
               if (this.enemies[i][2] > 16) {
                  this.enemies[i][2] = 0;
                  this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = this.tempTile;
                  ++this.enemies[i][0];
               } else if (this.enemies[i][2] < -16) {
                  this.enemies[i][2] = 0;
                  this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = this.tempTile;
                  --this.enemies[i][0];
               }

               if (this.enemies[i][3] > 16) {
                  this.enemies[i][3] = 0;
                  this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = this.tempTile;
                  ++this.enemies[i][1];
               } else if (this.enemies[i][3] < -16) {
                  this.enemies[i][3] = 0;
                  this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = this.tempTile;
                  --this.enemies[i][1];
               }

               // Standing within one tile of an active enemy costs 1 hit point every third tick.
               if (Math.abs(this.enemies[i][0] - this.playerTileX) <= 1 && Math.abs(this.enemies[i][1] - this.playerTileY) <= 1) {
                  if (this.globalTick % 3 == 0) {
                     --this.hp;
                  }

                  if (this.hp <= 0) {
                     this.hp = 0;
                     this.gameOver = true;
                  }
               }
            }

            // The spell and the enemy are compared in map pixels, tile * 16 + offset. Within 8
            // pixels on both axes counts as a hit, unless the spell is already exploding.
            if (Math.abs(this.magicTileX * 16 + this.magicPixelX - (this.enemies[i][0] * 16 + this.enemies[i][2])) <= 8 && Math.abs(this.magicTileY * 16 + this.magicPixelY - (this.enemies[i][1] * 16 + this.enemies[i][3])) <= 8 && !this.magicHit) {
               // Selection 2 makes an active non-boss-sprite enemy inactive and removes the spell
               // without an explosion.
               if (this.magicSelect == 2 && this.enemies[i][7] == 1 && this.enemies[i][4] != 5) {
                  this.enemies[i][7] = 0;
                  this.magicHit = false;
                  this.magicActive = false;
                  this.magicTimer = 0;
                  this.magicTileX = 0;
                  this.magicTileY = 0;
               } else if (this.magicSelect == 1) {
                  // Selection 1 takes one hit point. At 0 the enemy's tile is unblocked, and the
                  // death of behaviour -2 ends the game as won. Walkers also turn in a random
                  // direction.
                  if (this.enemies[i][7] == 1) {
                     --this.enemies[i][6];
                     if (this.enemies[i][6] <= 0) {
                        this.tileMap[this.enemies[i][1]][this.enemies[i][0]] = this.tempTile;
                        if (this.enemies[i][5] == -2) {
                           this.gameOver = true;
                           this.bossDefeated = true;
                        }
                     }

                     if (this.enemies[i][5] >= 0) {
                        this.enemies[i][5] = Math.abs(this.random.nextInt() % 4);
                     }

                     this.magicTimer = 0;
                     this.magicHit = true;
                     this.magicActive = true;
                  } else if (this.enemies[i][7] == 0) {
                     this.magicTimer = 0;
                     if (this.enemies[i][5] != -2) {
                        this.enemies[i][7] = 1;
                     }

                     if (this.questStage >= 7 && this.enemies[i][5] == -2) {
                        this.enemies[i][7] = 1;
                     }

                     this.magicActive = true;
                     this.magicHit = true;
                  }
               }
            }

            // Sprite strips advance by the frame width times a tick counter. Adding i to
            // globalTick in the sprite 1 case puts neighbouring enemies on different frames.
            if (this.enemies[i][7] == 1) {
               switch (this.enemies[i][4]) {
                  case 1:
                     graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 6, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY) * 16 - 4, 20, 20);
                     graphics.drawImage(this.monster1Image, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 6 - (this.globalTick + i) % 4 * 20, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY) * 16 - 4, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.playHeight);
                     break;
                  case 2:
                     graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 10, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16, 33, 30);
                     graphics.drawImage(this.monster2Image, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 10 - this.globalTick % 2 * 33, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.playHeight);
                     break;
                  case 3:
                     graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 3, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, 14, 35);
                     graphics.drawImage(this.monster3Image, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 3 - this.globalTick % 2 * 14, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.playHeight);
                     break;
                  case 4:
                     graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 3, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, 20, 24);
                     graphics.drawImage(this.monster4Image, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 3 - this.globalTick % 2 * 20, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.playHeight);
                     break;
                  case 5:
                     graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 7, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 14, 56, 68);
                     graphics.drawImage(this.bossImage, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 7 - this.globalTick % this.bossFrameCount * 56, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 14, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, this.screenWidth, this.playHeight);
               }
            } else {
               // Inactive enemies are drawn from magicEffectImage shifted 75 pixels left, not from
               // their own sheet.
               graphics.setClip(this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 1, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, 30, 40);
               graphics.drawImage(this.magicEffectImage, this.enemies[i][2] + this.viewOffsetX + (this.enemies[i][0] - this.viewTileX) * 16 - 76, this.enemies[i][3] + this.viewOffsetY + (this.enemies[i][1] - this.viewTileY - 1) * 16 - 1, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(0, 0, this.screenWidth, this.playHeight);
            }
         }
      }

   }

   /**
    * A flying spell moves 12 pixels per frame. Passing 16 resets the offset to 0 and steps one
    * tile, so it advances about a tile every two frames, and each new tile is checked for walls.
    */
   private void drawMagicEffect(Graphics graphics) {
      if (!this.magicHit) {
         ++this.magicTimer;
         if (this.magicTimer > 32700) {
            this.magicTimer = 0;
         }

         this.magicPixelX += this.magicDirX * this.magicSpeed;
         this.magicPixelY += this.magicDirY * this.magicSpeed;
         if (this.magicPixelX > 16) {
            this.magicPixelX = 0;
            ++this.magicTileX;
            this.checkMagicTile();
         } else if (this.magicPixelX < -16) {
            this.magicPixelX = 0;
            --this.magicTileX;
            this.checkMagicTile();
         }

         if (this.magicPixelY > 16) {
            this.magicPixelY = 0;
            ++this.magicTileY;
            this.checkMagicTile();
         } else if (this.magicPixelY < -16) {
            this.magicPixelY = 0;
            --this.magicTileY;
            this.checkMagicTile();
         }

         if (this.magicSelect - 1 >= 0) {
            graphics.setClip(this.viewOffsetX + this.magicPixelX + (this.magicTileX - this.viewTileX) * 16, this.viewOffsetY + this.magicPixelY + (this.magicTileY - this.viewTileY) * 16 - 10, 18, 18);
            // Frames are 18 pixels wide and alternate with magicTimer % 2. Selection 1 uses
            // columns 0 and 18, and selection 2 is shifted by 36 to use columns 36 and 54.
            graphics.drawImage(this.magicEffectImage, this.viewOffsetX + this.magicPixelX + (this.magicTileX - this.viewTileX) * 16 - this.magicTimer % 2 * 18 - (this.magicSelect - 1) * 2 * 18, this.viewOffsetY + this.magicPixelY + (this.magicTileY - this.viewTileY) * 16 - 10, 0);
            graphics.setClip(0, 0, this.screenWidth, this.playHeight);
            return;
         }

         // healing: energy is turned into hit points
         if (this.magicSelect == 0) {
            graphics.setClip(this.playerPixelX - 20, this.playerPixelY - 36, 41, 41);
            graphics.drawImage(this.magicHealthImage, this.playerPixelX - 20 - 41 * (this.magicTimer % 2), this.playerPixelY - 36, 0);
            graphics.setClip(0, 0, this.screenWidth, this.playHeight);
            // Example: from hp 90 and energy 60, hp reaches 100 on the tenth frame and energy ends
            // at 42. The effect stops after the eleventh frame and the selection returns to 1.
            if (this.energy > 0) {
               ++this.hp;
               if (this.hp > 100) {
                  this.hp = 100;
               }
            }

            if (this.hp < 100) {
               this.energy -= 2;
               if (this.energy < 0) {
                  this.energy = 0;
               }
            }

            if (this.magicTimer > 10) {
               this.magicTimer = 0;
               this.magicHit = false;
               this.magicActive = false;
               this.magicSelect = 1;
            }
         }
      } else {
         // The explosion shows 24-pixel frames cycling by (magicTimer - 1) % 3. It ends on the
         // sixth frame, when magicTimer passes 5.
         ++this.magicTimer;
         if (this.magicTimer > 32700) {
            this.magicTimer = 0;
         }

         graphics.setClip(this.viewOffsetX + this.magicPixelX + (this.magicTileX - this.viewTileX) * 16 - 5, this.viewOffsetY + this.magicPixelY + (this.magicTileY - this.viewTileY) * 16 - 3, 24, 29);
         graphics.drawImage(this.magicEffectImage, this.viewOffsetX + this.magicPixelX + (this.magicTileX - this.viewTileX) * 16 - (this.magicTimer - 1) % 3 * 24 - 5, this.viewOffsetY + this.magicPixelY + (this.magicTileY - this.viewTileY - 1) * 16 - 3, 0);
         graphics.setClip(0, 0, this.screenWidth, this.playHeight);
         if (this.magicTimer > 5) {
            this.magicTimer = 0;
            this.magicHit = false;
            this.magicActive = false;
            this.magicTileX = 0;
            this.magicTileY = 0;
         }
      }

   }

   /**
    * Called each time the spell enters a new tile. A spell more than one tile outside the view is
    * cancelled and reset to tile (0, 0).
    */
   private void checkMagicTile() {
      if (this.magicTileX < 0 || this.magicTileX > this.tileMap[0].length || this.magicTileY < 0 || this.magicTileY > this.tileMap.length || this.magicTileX > this.viewTileX + this.screenWidth / 16 + 1 || this.magicTileX < this.viewTileX - 1 || this.magicTileY > this.viewTileY + this.playHeight / 16 + 1 || this.magicTileY < this.viewTileY - 1) {
         this.magicHit = false;
         this.magicActive = false;
         this.magicTimer = 0;
         this.magicTileX = 0;
         this.magicTileY = 0;
      }

      // a hit on a breakable object swaps in its destroyed tiles
      if (this.tileMap[this.magicTileY][this.magicTileX] == this.magicTiles[this.currentMap - 1][0] && this.magicSelect == 1) {
         this.magicHit = true;
         this.magicTimer = 0;
         this.tileMap[this.magicTileY][this.magicTileX] = this.magicTiles[this.currentMap - 1][1];
         this.tileMap[this.magicTileY][this.magicTileX + 1] = this.magicTiles[this.currentMap - 1][3];
         if (this.magicTileX >= 1 && this.magicTileX <= this.tileMap[0].length - 2 && this.magicTileY >= 2) {
            this.overlayMap[this.magicTileY - 1][this.magicTileX + 1] = this.magicTiles[this.currentMap - 1][7];
            this.overlayMap[this.magicTileY - 1][this.magicTileX] = this.magicTiles[this.currentMap - 1][6];
            this.overlayMap[this.magicTileY - 2][this.magicTileX + 1] = this.magicTiles[this.currentMap - 1][5];
            this.overlayMap[this.magicTileY - 2][this.magicTileX] = this.magicTiles[this.currentMap - 1][4];
         }
      } else if (this.tileMap[this.magicTileY][this.magicTileX] == this.magicTiles[this.currentMap - 1][2] && this.magicSelect == 1) {
         this.magicHit = true;
         this.magicTimer = 0;
         this.tileMap[this.magicTileY][this.magicTileX] = this.magicTiles[this.currentMap - 1][3];
         this.tileMap[this.magicTileY][this.magicTileX - 1] = this.magicTiles[this.currentMap - 1][1];
         if (this.magicTileX >= 1 && this.magicTileX <= this.tileMap[0].length - 2 && this.magicTileY >= 2) {
            this.overlayMap[this.magicTileY - 1][this.magicTileX] = this.magicTiles[this.currentMap - 1][7];
            this.overlayMap[this.magicTileY - 1][this.magicTileX - 1] = this.magicTiles[this.currentMap - 1][6];
            this.overlayMap[this.magicTileY - 2][this.magicTileX] = this.magicTiles[this.currentMap - 1][5];
            this.overlayMap[this.magicTileY - 2][this.magicTileX - 1] = this.magicTiles[this.currentMap - 1][4];
         }
      }

   }

   /**
    * NPCs within 3 tiles are examined. Within 2 tiles the hero is near: the NPC animates and fire
    * starts a conversation. At 3 tiles nearNpc is cleared, and farther NPCs leave it unchanged.
    */
   private void checkNpcs(Graphics graphics) {
      for(int i = 0; i <= this.currentNpcs.length - 1; ++i) {
         if (Math.abs(this.playerTileX - this.currentNpcs[i][0]) <= 3 && Math.abs(this.playerTileY - this.currentNpcs[i][1]) <= 3) {
            if (Math.abs(this.playerTileX - this.currentNpcs[i][0]) <= 2 && Math.abs(this.playerTileY - this.currentNpcs[i][1]) <= 2) {
               this.nearNpc = true;
               ++this.npcTicks;
               this.applyNpcTiles(i);
               if (this.keyStates[6] && !this.inDialog && !this.paused) {
                  this.keyStates[6] = false;
                  this.inDialog = true;
                  this.currentNpc = i;

                  // pairs of (quest stage, dialog index)
                  for(int pair = 0; pair <= this.npcDialogIds[this.currentNpc].length - 1; pair += 2) {
                     // Example with map 2's second NPC row {2, 0, 7, 1}: stage 2 picks
                     // dialogs[1][0] and stage 7 picks dialogs[1][1]. Any other stage keeps the
                     // placeholder text.
                     if (this.npcDialogIds[i][pair] == this.questStage) {
                        this.dialogText = this.dialogs[i][this.npcDialogIds[i][pair + 1]];
                        break;
                     }

                     this.dialogText = "<> .......";
                  }
               }
            } else {
               this.nearNpc = false;
            }
         }
      }

   }

   /**
    * npcTicks advances only while the hero is near an NPC, so the frames alternate each frame only
    * then. The writes need the NPC at row 2 or lower and one free column to its right.
    */
   private void applyNpcTiles(int npc) {
      // odd and even ticks show the two animation frames of the NPC
      if ((this.npcTicks | 1) == this.npcTicks) {
         this.tileMap[this.currentNpcs[npc][1]][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][5];
         this.tileMap[this.currentNpcs[npc][1]][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][6];
         this.overlayMap[this.currentNpcs[npc][1] - 1][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][7];
         this.overlayMap[this.currentNpcs[npc][1] - 1][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][8];
         this.overlayMap[this.currentNpcs[npc][1] - 2][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][9];
         this.overlayMap[this.currentNpcs[npc][1] - 2][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][10];
      } else {
         this.tileMap[this.currentNpcs[npc][1]][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][11];
         this.tileMap[this.currentNpcs[npc][1]][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][12];
         this.overlayMap[this.currentNpcs[npc][1] - 1][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][13];
         this.overlayMap[this.currentNpcs[npc][1] - 1][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][14];
         this.overlayMap[this.currentNpcs[npc][1] - 2][this.currentNpcs[npc][0] + 1] = (byte)this.currentNpcs[npc][15];
         this.overlayMap[this.currentNpcs[npc][1] - 2][this.currentNpcs[npc][0]] = (byte)this.currentNpcs[npc][16];
      }

   }

   // saves (true) or loads (false) the game in record 1
   private void syncRecordStore(boolean save) {
      try {
         RecordStore store = RecordStore.openRecordStore("thisRecord", true);
         // Padding to three records makes record ID 1 exist in a new store before setRecord or
         // getRecord uses it.
         while(store.getNumRecords() < 3) {
            store.addRecord(new byte[1], 0, 1);
         }

         if (save) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Ten ints, 40 bytes, in a fixed order that the load branch must read back in the same
            // order. Enemies and tile changes are not saved and come back fresh from loadMap.
            out.writeInt(this.viewTileX);
            out.writeInt(this.viewTileY);
            out.writeInt(this.playerPixelX);
            out.writeInt(this.playerPixelY);
            out.writeInt(this.currentMap);
            out.writeInt(this.magicSelect);
            out.writeInt(this.questStage);
            out.writeInt(this.facing);
            out.writeInt(this.hp);
            out.writeInt(this.energy);
            out.flush();
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            out.close();
            return;
         }

         // getRecord returns a copy, so closing the store before reading is fine. A 1-byte
         // placeholder record makes the first readInt throw, and every field then keeps its
         // current value.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         store.closeRecordStore();
         this.viewTileX = in.readInt();
         this.viewTileY = in.readInt();
         this.playerPixelX = in.readInt();
         this.playerPixelY = in.readInt();
         this.currentMap = in.readInt();
         this.magicSelect = in.readInt();
         this.questStage = in.readInt();
         this.facing = in.readInt();
         this.hp = in.readInt();
         this.energy = in.readInt();
      } catch (Exception e) {
      }

   }

   /**
    * Returns null instead of throwing when the PNG is missing or cannot be decoded.
    */
   private static Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage("/" + name + ".png");
      } catch (Exception e) {
      }

      return image;
   }

   /**
    * Sets up one map, numbered 1 to 6. Map 2 moves quest stage 0 to 1 on entry. Each case sets the
    * map size, tile strip, NPC tables, triggers and a fresh copy of the enemy template. Only after
    * both layers and all dialog strings are read does state become 1.
    */
   private void loadMap(int map) {
      try {
         String underPath = "/map" + map + "under";
         String overPath = "/map" + map + "over";
         String npcPath = "/npc_map" + map;
         this.tileImage = null;
         this.enemies = null;
         this.triggers = null;
         this.dialogs = null;
         this.npcDialogIds = null;
         int col;
         int row;
         switch (map) {
            case 1:
               // The inner dialog length, 2 or 3, must cover the highest dialog index in that
               // map's npcTable.
               this.dialogs = new String[this.npcTable1.length][2];
               this.npcDialogIds = this.npcTable1;
               this.mapRows = 50;
               this.mapCols = 30;
               this.tileImage = loadImage("map1");
               System.out.println("map1" + this.tileImage);
               this.currentNpcs = this.npcs1;
               this.enemies = new int[enemyData1.length][enemyData1[0].length];

               // A copy by value, so movement, hit points and activation in enemies never change
               // enemyData1.
               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData1[row][col];
                  }
               }

               this.triggers = this.triggers1;
               break;
            case 2:
               if (this.questStage == 0) {
                  this.questStage = 1;
               }

               this.dialogs = new String[this.npcTable2.length][3];
               this.npcDialogIds = this.npcTable2;
               this.mapRows = 70;
               this.mapCols = 70;
               this.tileImage = loadImage("map1");
               System.out.println("map1" + this.tileImage);
               this.currentNpcs = this.npcs2;
               this.enemies = new int[enemyData2.length][enemyData2[0].length];

               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData2[row][col];
                  }
               }

               this.triggers = this.triggers2;
               break;
            case 3:
               this.dialogs = new String[this.npcTable3.length][3];
               this.npcDialogIds = this.npcTable3;
               this.mapRows = 60;
               this.mapCols = 40;
               this.tileImage = loadImage("map3");
               this.currentNpcs = this.npcs3;
               this.enemies = new int[enemyData3.length][enemyData3[0].length];

               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData3[row][col];
                  }
               }

               this.triggers = this.triggers3;
               break;
            case 4:
               this.dialogs = new String[this.npcTable4.length][3];
               this.npcDialogIds = this.npcTable4;
               this.mapRows = 40;
               this.mapCols = 70;
               this.tileImage = loadImage("map3");
               this.currentNpcs = this.npcs4;
               this.enemies = new int[enemyData4.length][enemyData4[0].length];

               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData4[row][col];
                  }
               }

               this.triggers = this.triggers4;
               break;
            case 5:
               this.dialogs = new String[this.npcTable5.length][3];
               this.npcDialogIds = this.npcTable5;
               this.mapRows = 60;
               this.mapCols = 40;
               this.tileImage = loadImage("map4");
               this.currentNpcs = this.npcs5;
               this.enemies = new int[enemyData5.length][enemyData5[0].length];

               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData5[row][col];
                  }
               }

               this.triggers = this.triggers5;
               break;
            case 6:
               this.dialogs = new String[this.npcTable6.length][3];
               this.npcDialogIds = this.npcTable6;
               this.mapRows = 40;
               this.mapCols = 50;
               this.tileImage = loadImage("map2");
               this.currentNpcs = this.npcs6;
               this.enemies = new int[enemyData6.length][enemyData6[0].length];

               for(col = 0; col < this.enemies[0].length; ++col) {
                  for(row = 0; row < this.enemies.length; ++row) {
                     this.enemies[row][col] = enemyData6[row][col];
                  }
               }

               this.triggers = this.triggers6;
         }

         // Each layer file holds mapRows * mapCols signed bytes in row order. A short file throws,
         // the load fails and state stays -1.
         InputStream underStream = this.getClass().getResourceAsStream(underPath);
         System.out.println("s1" + underStream);
         DataInputStream underData = new DataInputStream(underStream);
         this.tileMap = new byte[this.mapRows][this.mapCols];

         for(row = 0; row < this.mapRows; ++row) {
            for(col = 0; col < this.mapCols; ++col) {
               this.tileMap[row][col] = underData.readByte();
            }
         }

         this.overlayMap = new byte[this.mapRows][this.mapCols];
         InputStream overStream = this.getClass().getResourceAsStream(overPath);
         DataInputStream overData = new DataInputStream(overStream);

         for(row = 0; row < this.mapRows; ++row) {
            for(col = 0; col < this.mapCols; ++col) {
               this.overlayMap[row][col] = overData.readByte();
            }
         }

         underData.close();
         overData.close();

         InputStream npcStream = this.getClass().getResourceAsStream(npcPath);
         DataInputStream npcData = new DataInputStream(npcStream);
         // Strings are read with readUTF, each behind a two-byte length. The count and order per
         // map must match what the npc_map resource holds.
         switch (map) {
            case 1:
               this.dialogs[0][0] = npcData.readUTF();
               this.dialogs[0][1] = npcData.readUTF();
               break;
            case 2:
               this.dialogs[0][0] = npcData.readUTF();
               this.dialogs[1][0] = npcData.readUTF();
               this.dialogs[1][1] = npcData.readUTF();
               this.dialogs[2][0] = npcData.readUTF();
               this.dialogs[2][1] = npcData.readUTF();
               break;
            case 3:
               this.dialogs[0][0] = npcData.readUTF();
               this.dialogs[0][1] = npcData.readUTF();
               this.dialogs[1][0] = npcData.readUTF();
               this.dialogs[1][1] = npcData.readUTF();
               break;
            case 4:
               this.dialogs[0][0] = npcData.readUTF();
               this.dialogs[0][1] = npcData.readUTF();
               this.dialogs[0][2] = npcData.readUTF();
               this.dialogs[1][0] = npcData.readUTF();
               break;
            case 5:
               this.dialogs[0][0] = npcData.readUTF();
               break;
            case 6:
               this.dialogs[0][0] = npcData.readUTF();
               this.dialogs[0][1] = npcData.readUTF();
         }

         npcData.close();
         this.state = this.loadedState;
      } catch (Exception e) {
      }

   }

   static {
      // Example row: a sprite 1 walker at tile (18, 7) heading down, with 3 hit points, active,
      // and the area (2, 2) 11 by 11. The boss row in enemyData5 has behaviour -2, 49 hit points
      // and starts inactive.
      enemyData1 = new int[][]{{18, 7, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {24, 9, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {24, 11, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {20, 14, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}};
      enemyData2 = new int[][]{{21, 27, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {21, 33, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {50, 33, 0, 0, 1, 3, 3, 1, 2, 2, 11, 11, 0}, {53, 49, 0, 0, 1, 0, 3, 1, 2, 2, 11, 11, 0}, {39, 57, 0, 0, 2, -1, 6, 1, 37, 47, 11, 11, 0}, {19, 7, 0, 0, 2, -1, 6, 1, 17, 5, 6, 5, 0}};
      enemyData3 = new int[][]{{7, 25, 0, 0, 1, 0, 3, 1, 2, 2, 11, 11, 0}, {18, 27, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {16, 23, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {11, 26, 0, 0, 1, 3, 3, 1, 2, 2, 11, 11, 0}, {12, 20, 0, 0, 1, 1, 3, 1, 36, 47, 11, 11, 0}, {16, 46, 0, 0, 3, -1, 6, 1, 8, 44, 12, 6, 0}};
      enemyData4 = new int[][]{{15, 26, 0, 0, 3, -1, 5, 1, 5, 25, 27, 7, 0}, {23, 28, 0, 0, 3, -1, 5, 1, 5, 25, 27, 7, 0}, {36, 9, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {40, 10, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {45, 9, 0, 0, 1, 3, 3, 1, 36, 47, 11, 11, 0}, {49, 10, 0, 0, 1, 3, 3, 1, 17, 5, 6, 5, 0}};
      enemyData5 = new int[][]{{13, 27, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {7, 33, 0, 0, 1, 3, 3, 1, 2, 2, 11, 11, 0}, {28, 26, 0, 0, 1, 1, 3, 1, 2, 2, 11, 11, 0}, {21, 30, 0, 0, 4, -1, 6, 1, 14, 27, 14, 13, 0}, {14, 37, 0, 0, 4, -1, 6, 1, 8, 34, 22, 8, 0}, {21, 9, 0, 0, 5, -2, 49, 0, 16, 8, 13, 3, 0}};
      enemyData6 = new int[][]{{17, 29, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {7, 32, 0, 0, 1, 3, 3, 1, 2, 2, 11, 11, 0}, {44, 5, 0, 0, 1, 2, 3, 1, 2, 2, 11, 11, 0}, {43, 20, 0, 0, 1, 0, 3, 1, 2, 2, 11, 11, 0}, {18, 20, 0, 0, 1, 3, 4, 1, 36, 47, 11, 11, 0}, {29, 12, 0, 0, 1, 1, 4, 1, 17, 5, 6, 5, 0}};
   }
}
