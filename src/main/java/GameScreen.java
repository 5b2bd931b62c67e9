/*
 * Renders and runs a first-person tank game on a GameCanvas. A thread started by start executes
 * run, which loads images and sounds, builds the level from LevelLoader and then loops once per
 * frame. Each frame, handleInput moves and turns the tank, and checkPickups and the occasional
 * spawnEnemy update the world. castRays then paints sky, walls and floor into the int buffer
 * screenBuf and decides which entities are visible or can see the tank; updateTargeting resolves
 * shots and damage, drawEnemies animates and overlays sprites, and render blits the buffer with
 * the HUD and drives the death and level-clear sequences. World positions are fixed point with
 * 1024 per tile, angles are whole degrees kept in range by TrigTable.wrapAngle, and keyPressed and
 * hideNotify end the loop by clearing running.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   private Graphics graphics;
   private Display display;
   private HeavyForces3D midlet = null;
   /**
    * Four MIDI players indexed by sound: playSound(0) on any pickup, 1 when the exit is taken, 2
    * when a non-looping animation starts, 3 for the tank's fire and for an enemy's first firing
    * frame.
    */
   private Player[] players = new Player[4];

   /**
    * Screen geometry is static and set once in the constructor: a fixed 240 by 280 view whose
    * centre row is the horizon, placed inside the real canvas at originX and originY.
    */
   private static int screenWidth;
   private static int screenHeight;
   private int fovWidth;
   private static int originX;
   private static int originY;
   private static int centerX;
   private static int centerY;
   /**
    * Index of the centre pixel in screenBuf; drawEnemies writes it last each frame so no sprite
    * can cover the crosshair dot.
    */
   private static int crosshairIndex;
   private static int skyColor;
   private int digitWidth;
   private int digitHeight;
   /**
    * Row bound for walls and floor: lower wall pixels are written while lowerPixel <= renderLimit
    * * screenWidth, and floor rows run up to renderLimit - 1.
    */
   private int renderLimit;

   private TrigTable trig;

   /**
    * Per-frame motion vector taken from the trig tables for the current heading; handleInput tests
    * a quarter of it ahead for walls but moves only an eighth.
    */
   private int dx;
   private int dy;
   private int turnSpeed;
   private int bobOffset;
   private int bobStep;
   /**
    * Horizontal sky shift kept in 0..175, changed by 4 per turning frame so the horizon image pans
    * as the tank turns.
    */
   private int scrollOffset;
   /**
    * coastX and coastY keep the last driving vector, and coastTimer the number of frames the tank
    * will keep rolling after the key is released.
    */
   private int coastX;
   private int coastY;
   private int coastTimer;

   /**
    * ARGB frame with screenWidth pixels per row: castRays fills sky, walls and floor, drawEnemies
    * overlays sprites and the crosshair dot, and render blits it.
    */
   private int[] screenBuf;
   /**
    * Upper half of the frame (centerY rows) holding the sky colour with the column image pasted at
    * its bottom; castRays copies it into screenBuf each frame with a horizontal wrap.
    */
   private int[] skyBuf;
   private int[] floorTexture;
   /**
    * Floor depth per screen row below the horizon, built in loadTextures and used by castRays only
    * as a ratio against the depth of the wall's bottom row.
    */
   private int[] perspectiveRows;
   /**
    * Two 64x64 wall textures; a wall tile t reads textures[t - 40], so map code 40 uses the first
    * and 41 the second.
    */
   private int[][] textures;
   private static Image imgLevelClear;
   private static Image imgNextLevel;
   private static Image imgGameOver;
   private static Image imgMissionDone;
   private static Image imgBigDigits;
   private static Image imgClockDigits;
   private static Image imgBottomBar;
   private static Image imgTankTop;
   private static Image imgFaTexture;
   private static Image imgMlsTexture;
   private static Image imgColumns;
   private static Image imgFloorTexture;
   private static Image imgRadar;
   private static Image imgAlarms;
   private static Image imgTankFire;
   private static Image imgRedFilter;
   private static Image[] sprites = new Image[13];

   private int[] enemyType;
   // per entity: [0] angle from tank, [1] distance, [2] y, [3] x (fixed point, 1024 per tile),
   // [4] alive, [5] animation set, [6] animation frame
   private int[][] entities;
   /**
    * Frame count per animation set 0..5; animLoops says whether a set wraps back to frame 0 or
    * holds its last frame and deactivates the entity.
    */
   private int[] animFrames = new int[6];
   private boolean[] animLoops = new boolean[6];
   /**
    * Milliseconds slept after every frame; run adds no timing correction, so the frame rate falls
    * as frames get costlier.
    */
   private int frameDelay;

   private long frameStartMillis;
   public Thread thread;
   private boolean running;
   private boolean needsInit;
   /**
    * Cycles 0..7 in drawEnemies, where looping animations advance only when it is 1, once every 8
    * frames; starting at -1 makes the first frame see 0.
    */
   private int frameCounter;
   /**
    * Frames spent in the death or level-clear sequence; render shows its message from 40 and acts
    * at 80, then resets it to 0.
    */
   private int stateTimer;
   private int tankX;
   private int tankY;
   private int tileX;
   private int tileY;
   private int fovStart;
   private int heading;
   private int ammo;
   private int health;
   /**
    * Entity hit by the current shot, or -1; reset every active frame by updateTargeting and shown
    * as an alarm icon by render.
    */
   private int targetIndex;
   private int targetDistance;
   private int score;
   public int level;
   /**
    * Number of used entity slots; spawnEnemy appends at this index and drawEnemies removes a
    * finished spawned enemy by decrementing it, so the code treats slot entityCount - 1 as the
    * spawned enemy while spawnedCount > 0.
    */
   private int entityCount;
   private int keyCount;
   private int lives;
   /**
    * spawnEnemy runs only while spawnedCount is below maxSpawn, and loadLevel reserves maxSpawn
    * spare entity slots for it.
    */
   private int spawnedCount;
   private int maxSpawn;
   public boolean loading;
   public boolean paused;
   private boolean levelActive;
   private boolean exitRequested;
   private boolean firing;
   private boolean underFire;
   private boolean levelCleared;
   private boolean enemyNearby;

   /**
    * Tile codes read by this class: 10 tank start, 11 spawn point, 20 and 21 enemies, 30 to 33
    * items, 40 to 49 walls. Indexed [row][col]; a world coordinate shifted right by 10 gives its
    * tile.
    */
   private int[][] map;
   /**
    * Entity index per tile, filled by loadLevel and spawnEnemy; tiles without an entity keep the
    * default 0, so a lookup there lands on entity 0.
    */
   private int[][] entityGrid;
   /**
    * targetLocked means visible this frame (both edges seen before the wall); threatening means
    * the entity can see the tank; active lets its animation advance; collectible marks an item
    * still lying on the map.
    */
   private boolean[] targetLocked;
   private boolean[] wasHit;
   private boolean[] threatening;
   private boolean[] active;
   private boolean[] collectible;

   /**
    * Player values at the start of the current level; loadLevel copies them in, so a lost life
    * restarts the level with them.
    */
   public int startScore;
   public int startHealth;
   public int startAmmo;
   public int startLives;
   public int finalScore;

   /**
    * Key codes for the two soft keys, found by detectSoftKeys; keyPressed compares raw codes
    * against them.
    */
   private int softKeyMenu;
   private int softKeyResults;
   private Random random;
   private int frameIndex;

   public GameScreen(HeavyForces3D midlet) {
      super(false);
      this.frameIndex = 0;
      this.random = new Random();
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      // The game draws on the whole screen. Full screen first, since a GameCanvas may make a new
      // buffer when its size changes, and the Graphics kept here must draw into the final one.
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.trig = new TrigTable();
      this.frameDelay = 10;
      // The view size is fixed rather than taken from the canvas; run centres this view inside
      // whatever the canvas size is.
      screenWidth = 240;
      screenHeight = 280;
      this.fovWidth = 60;
      this.renderLimit = 220;
      // With 240 by 280 the centre is (120, 140), so crosshairIndex is 140 * 240 + 120 = 33720.
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      crosshairIndex = centerY * screenWidth + centerX;
      this.screenBuf = new int[screenHeight * screenWidth];
      // The sky buffer covers the top centerY rows only, 140 * 240 = 33600 ints, which is also
      // where the lower half of screenBuf begins.
      this.skyBuf = new int[centerY * screenWidth];
      skyColor = -3412751;
      this.digitWidth = 9;
      this.digitHeight = 17;

      // Fill the sky once; loadTextures later overlays the opaque pixels of the column image onto
      // its bottom rows.
      for(int y = 0; y < centerY; ++y) {
         for(int x = 0; x < screenWidth; ++x) {
            this.skyBuf[y * screenWidth + x] = skyColor;
         }
      }

      this.textures = new int[2][4096];
      this.floorTexture = new int[4096];
      // bobOffset 0 with step -1 makes the first driving frame flip the step to +1, so the bob
      // starts downward.
      this.bobOffset = 0;
      this.bobStep = -1;
      this.running = true;
      this.frameCounter = -1;
      // Sets 1, 2 and 4 are the firing loops of the three enemy kinds, and sets 0, 3 and 5 their
      // one-shot hit sequences, as assigned by drawEnemies and updateTargeting.
      this.animFrames[0] = 4;
      this.animLoops[0] = false;
      this.animFrames[1] = 2;
      this.animLoops[1] = true;
      this.animFrames[2] = 2;
      this.animLoops[2] = true;
      this.animFrames[3] = 4;
      this.animLoops[3] = false;
      this.animFrames[4] = 2;
      this.animLoops[4] = true;
      this.animFrames[5] = 3;
      this.animLoops[5] = false;
      this.stateTimer = 0;
      this.startScore = 0;
      // Starting values of a new game; run may replace them from saved data before loadLevel
      // copies them into the live fields.
      this.startAmmo = 40;
      this.startHealth = 100;
      this.startLives = 3;
      this.finalScore = 0;
      this.level = 1;
      this.lives = 3;
      this.needsInit = true;
      this.frameStartMillis = 0L;
      this.scrollOffset = 0;
      this.coastTimer = 0;
      this.spawnedCount = 0;
      // Only one spawned enemy may exist at a time, and loadLevel sizes the entity arrays with
      // this many spare slots.
      this.maxSpawn = 1;
   }

   /**
    * Re-entering play: loading makes run reload the images that hideNotify dropped, and a new
    * thread runs the loop. The two midlet flags are raised before the thread starts.
    */
   public final void start() {
      this.loading = true;
      this.detectSoftKeys();
      this.running = true;
      this.midlet.oyunoynaniyor = true;
      this.midlet.yenioyunbasladi = true;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void run() {
      // Saved data is a fixed-width digit string: 2 digits level, 3 health, 3 ammo, 1 lives, 4
      // score. For example "0110004030000" gives level 1, health 100, ammo 40, lives 3, score 0.
      // Resetting the flag makes it apply only once.
      if(this.midlet.durdurmakaydi.equals("1")) {
         this.level = Integer.parseInt(this.midlet.alinandurdurmaverisi.substring(0, 2));
         this.startHealth = Integer.parseInt(this.midlet.alinandurdurmaverisi.substring(2, 5));
         this.startAmmo = Integer.parseInt(this.midlet.alinandurdurmaverisi.substring(5, 8));
         this.startLives = Integer.parseInt(this.midlet.alinandurdurmaverisi.substring(8, 9));
         this.startScore = Integer.parseInt(this.midlet.alinandurdurmaverisi.substring(9, 13));
         this.midlet.durdurmakaydi = "0";
      }

      // Resources are loaded on each start, since hideNotify releases them; images must exist
      // before originY can read the bottom bar height.
      if(this.loading) {
         this.loadTextures();
         this.loadImages();
         // Subtraction binds before the shift, so this is (canvas width - 240) / 2; on a 240-wide
         // canvas originX is 0, and a narrower canvas clamps to 0.
         originX = this.getWidth() - screenWidth >> 1;
         if(originX < 0) {
            originX = 0;
         }

         // Vertically centres the view in the space left above the bottom bar, clamped at 0 when
         // the canvas is too short.
         originY = this.getHeight() - imgBottomBar.getHeight() - screenHeight >> 1;
         if(originY < 0) {
            originY = 0;
         }
      }

      // Only the first run builds the level; a later start after hideNotify resumes with the
      // existing map, entities and counters.
      if(this.needsInit) {
         this.loadLevel();
         this.needsInit = false;
      }

      // Order matters: castRays computes the distances and the visibility flags that
      // updateTargeting and drawEnemies read, and drawEnemies draws over the walls already in
      // screenBuf before render blits it.
      while(this.running) {
         this.frameStartMillis = System.currentTimeMillis();
         this.handleInput();
         this.checkPickups();
         // Roughly one frame in 500 tries to spawn an enemy, and only while fewer than maxSpawn
         // spawned enemies exist.
         if(Math.abs(this.random.nextInt() % 500) == 0 && this.spawnedCount < this.maxSpawn) {
            this.spawnEnemy();
         }

         this.castRays();
         this.updateTargeting();
         this.drawEnemies();
         this.render(this.graphics);
         this.flushGraphics();
         ++this.frameIndex;
         if(this.frameIndex >= 20) {
            this.frameIndex = 0;
         }

         // frameIndex cycles 0..19, so a garbage collection is requested every 20 frames.
         if(this.frameIndex == 0) {
            Runtime.getRuntime().gc();
         }

         try {
            // A fixed pause after each frame also gives other threads time to run.
            Thread.sleep(this.frameDelay);
         } catch (InterruptedException ex) {}
      }

   }

   /**
    * Loads every HUD image, the sprite strips and the four sounds; any failure shows an error
    * alert, skips the resources after it and still marks loading as finished.
    */
   private void loadImages() {
      try {
         imgLevelClear = Image.createImage("/resimler/seviyebitti.png");
         imgNextLevel = Image.createImage("/resimler/yeniseviye.png");
         imgGameOver = Image.createImage("/resimler/oyunbitti.png");
         imgMissionDone = Image.createImage("/resimler/gorevbitti.png");
         imgBigDigits = Image.createImage("/resimler/rakamlarbuyuk.png");
         imgClockDigits = Image.createImage("/resimler/saatrakamlar.png");
         imgBottomBar = Image.createImage("/resimler/altcubuk.png");
         imgRadar = Image.createImage("/resimler/radar.png");
         imgTankTop = Image.createImage("/resimler/tank_ust240b.png");
         imgAlarms = Image.createImage("/resimler/alarmlar.png");
         imgTankFire = Image.createImage("/resimler/tankatesi.png");
         sprites[0] = Image.createImage("/resimler/tank.png");
         sprites[1] = Image.createImage("/resimler/asker.png");
         sprites[2] = Image.createImage("/resimler/kutu_ozel.png");
         sprites[3] = Image.createImage("/resimler/kutu_sistem.png");
         sprites[4] = Image.createImage("/resimler/kutu_anahtar.png");
         sprites[5] = Image.createImage("/resimler/sonraki.png");
         sprites[6] = Image.createImage("/resimler/vurusanimasyonu.png");
         sprites[7] = Image.createImage("/resimler/atesanimasyonu.png");
         sprites[8] = Image.createImage("/resimler/tank7b.png");
         sprites[9] = Image.createImage("/resimler/tank2_patlama.png");
         sprites[10] = Image.createImage("/resimler/apache.png");
         sprites[11] = Image.createImage("/resimler/helikopteratesanimasyonu2.png");
         sprites[12] = Image.createImage("/resimler/helikoptervurusanimasyonu2.png");
         imgRedFilter = Image.createImage("/resimler/kirmizifiltre.png");
         InputStream[] streams = new InputStream[4];
         streams[0] = this.getClass().getResourceAsStream("/sesler/nesnealma.mid");
         streams[1] = this.getClass().getResourceAsStream("/sesler/fanfarebitis.mid");
         streams[2] = this.getClass().getResourceAsStream("/sesler/taiko4b.mid");
         streams[3] = this.getClass().getResourceAsStream("/sesler/ates.mid");

         // Existing players are closed before being replaced, since each start reloads the sounds;
         // prefetching here lets playSound start them without a long delay.
         for(int i = 0; i < 4; ++i) {
            if(this.players[i] != null) {
               this.players[i].close();
            }

            this.players[i] = Manager.createPlayer(streams[i], "audio/midi");
            this.players[i].prefetch();
            streams[i] = null;
         }
      } catch (Exception e) {
         Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
         alert.setTimeout(Alert.FOREVER);
         this.display.setCurrent(alert);
      }

      // Clearing loading lets a later start know the resources must be reloaded only because start
      // sets it again.
      this.levelActive = true;
      this.loading = false;
   }

   /**
    * Draws one frame on the canvas and advances the death and level-clear sequences, which also
    * call loadLevel or showResults when their timers reach 80.
    */
   private void render(Graphics g) {
      // Clears the whole canvas, so margins outside the 240 by 280 view stay black.
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(skyColor);
      // bobOffset >> 1 rows of sky are painted above, and the buffer is drawn that much lower.
      // Only screenHeight - 32 rows of the buffer are shown.
      g.fillRect(originX, originY, screenWidth, this.bobOffset >> 1);
      // Only screenHeight - 32 rows of the buffer are shown, so the bottom 32 rows of the frame
      // are never displayed.
      g.drawRGB(this.screenBuf, 0, screenWidth, originX, originY + (this.bobOffset >> 1), screenWidth, screenHeight - 32, false);
      g.setColor(0);
      if(this.firing) {
         // Anchor 17 is HCENTER | TOP; the muzzle flash is drawn only while firing, just above the
         // tank image.
         g.drawImage(imgTankFire, centerX - 4, screenHeight - 113, 17);
      }

      // Anchor 33 is HCENTER | BOTTOM, so the tank top sits on the bottom edge of the view.
      g.drawImage(imgTankTop, centerX, screenHeight, 33);
      g.setColor(0);
      // Crosshair: black arms offset by one pixel act as a shadow under the white arms drawn next,
      // leaving a 10-pixel gap around the centre.
      g.drawLine(centerX - 19, centerY + 1, centerX - 10, centerY + 1);
      g.drawLine(centerX + 19, centerY + 1, centerX + 10, centerY + 1);
      g.drawLine(centerX + 1, centerY - 19, centerX + 1, centerY - 10);
      g.drawLine(centerX + 1, centerY + 19, centerX + 1, centerY + 10);
      g.setColor(16777215);
      g.drawLine(centerX - 20, centerY, centerX - 10, centerY);
      g.drawLine(centerX + 20, centerY, centerX + 10, centerY);
      g.drawLine(centerX, centerY - 20, centerX, centerY - 10);
      g.drawLine(centerX, centerY + 20, centerX, centerY + 10);
      if(this.underFire) {
         // Anchor 20 is TOP | LEFT; the red overlay flashes for the frame in which updateTargeting
         // applied damage.
         g.drawImage(imgRedFilter, 0, 0, 20);
      }

      // Health reaches exactly 0 because every damage path clamps there. Frames 40..79 show the
      // message, and at frame 80 a life is spent. With lives left, the level restarts from
      // the values saved at its start.
      if(this.health == 0) {
         this.levelActive = false;
         g.drawImage(imgRedFilter, 0, 0, 20);
         ++this.stateTimer;
         if(this.stateTimer >= 40) {
            // With more than one life left the level number is shown again, because the same level
            // will restart.
            if(this.lives > 1) {
               g.drawImage(imgNextLevel, centerX,  50, 17);
               // Each glyph is a tenth of the digit strip's width. The tens glyph is
               // right-anchored (24) and the ones glyph left-anchored (20) at centerX, so they
               // meet in the middle: level 7 shows glyphs 0 and 7.
               g.drawRegion(imgBigDigits, (this.level - this.level % 10) / 10 * (imgBigDigits.getWidth() / 10), 0, imgBigDigits.getWidth() / 10, imgBigDigits.getHeight(), 0, centerX,  75, 24);
               g.drawRegion(imgBigDigits, this.level % 10 * (imgBigDigits.getWidth() / 10), 0, imgBigDigits.getWidth() / 10, imgBigDigits.getHeight(), 0, centerX,  75, 20);
            } else {
               g.drawImage(imgGameOver, centerX,  50, 17);
            }
         }

         if(this.stateTimer >= 80) {
            // Lives drop only once, since stateTimer is reset by the restart or the loop stops
            // when none are left.
            --this.lives;
            if(this.lives > 0) {
               this.score = this.startScore;
               this.ammo = this.startAmmo;
               this.health = this.startHealth;
               // loadLevel copies startLives into lives, so startLives must hold the reduced count
               // first.
               this.startLives = this.lives;
               this.loadLevel();
               this.stateTimer = 0;
               // The restart rebuilds the entity arrays without the spawned enemy, so its count
               // goes down with it.
               if(this.spawnedCount > 0) {
                  --this.spawnedCount;
               }
            } else {
               this.running = false;
               this.levelActive = false;
               this.showResults();
            }
         }
      }

      if(this.levelCleared) {
         ++this.stateTimer;
         if(this.stateTimer < 40) {
            g.drawImage(imgLevelClear, centerX,  50, 17);
         }

         if(this.stateTimer >= 40) {
            // Levels run up to 9; clearing level 9 shows the final message and then the results
            // instead of loading another level.
            if(this.level < 9) {
               g.drawImage(imgNextLevel, centerX,  50, 17);
               // Same two-glyph layout as above, for the next level number: clearing level 3 shows
               // 0 and 4.
               g.drawRegion(imgBigDigits, (this.level + 1 - (this.level + 1) % 10) / 10 * (imgBigDigits.getWidth() / 10), 0, imgBigDigits.getWidth() / 10, imgBigDigits.getHeight(), 0, centerX,  75, 24);
               g.drawRegion(imgBigDigits, (this.level + 1) % 10 * (imgBigDigits.getWidth() / 10), 0, imgBigDigits.getWidth() / 10, imgBigDigits.getHeight(), 0, centerX,  75, 20);
            } else {
               g.drawImage(imgMissionDone, centerX,  50, 17);
            }
         }

         if(this.stateTimer >= 80) {
            if(this.level < 9) {
               ++this.level;
               // Clearing a level awards 250 points, and the new values become the snapshot a lost
               // life on the next level returns to.
               this.score += 250;
               this.startScore = this.score;
               this.startAmmo = this.ammo;
               this.startHealth = this.health;
               this.startLives = this.lives;
               this.loadLevel();
               this.stateTimer = 0;
               this.levelCleared = false;
               // loadLevel rebuilt the entity arrays without any spawned enemy, so the count must
               // go back to 0.
               if(this.spawnedCount > 0) {
                  this.spawnedCount = 0;
               }
            } else {
               this.running = false;
               this.levelActive = false;
               this.showResults();
            }
         }
      }

      // Anchor 36 is BOTTOM | LEFT, so the bar hugs the canvas bottom; the radar is centred on it
      // with anchor 33.
      g.drawImage(imgBottomBar, 0, this.getHeight(), 36);
      g.drawImage(imgRadar, centerX, this.getHeight(), 33);
      int radarX = centerX;
      int radarY = this.getHeight() - (imgRadar.getHeight() >> 1);
      // Shifting right by 7 shortens the direction vector from the table to needle length in
      // pixels; y is subtracted because screen y grows downward.
      int needleY = this.trig.cos[this.heading] >> 7;
      int needleX = this.trig.sin[this.heading] >> 7;
      g.setColor(4473924);
      g.drawLine(radarX, radarY, radarX + needleX, radarY - needleY);
      g.setColor(34816);

      int entity;
      for(entity = 0; entity < this.entityCount; ++entity) {
         if(this.entities[entity][4] == 1) {
            // Shifting right by 9 maps half a tile to one radar pixel, so the 22-pixel limit shows
            // alive entities within about 11 tiles on each axis.
            int offsetY = this.entities[entity][2] - this.tankY >> 9;
            int offsetX = this.entities[entity][3] - this.tankX >> 9;
            if(Math.abs(offsetY) < 22 && Math.abs(offsetX) < 22) {
               g.drawLine(radarX + offsetX, radarY + offsetY, radarX + offsetX + 1, radarY + offsetY);
            }
         }
      }

      // Four 8-pixel icons from the alarm strip: spawned enemy present, enemy nearby, target hit
      // this frame, key held.
      if(this.spawnedCount > 0) {
         g.drawRegion(imgAlarms, 24, 0, 8, 8, 0, 197, this.getHeight() - 27, 36);
      }

      if(this.enemyNearby) {
         g.drawRegion(imgAlarms, 16, 0, 8, 8, 0, 185, this.getHeight() - 27, 36);
      }

      if(this.targetIndex != -1) {
         g.drawRegion(imgAlarms, 8, 0, 8, 8, 0, 173, this.getHeight() - 27, 36);
      }

      if(this.keyCount > 0) {
         g.drawRegion(imgAlarms, 0, 0, 8, 8, 0, 161, this.getHeight() - 27, 36);
      }

      // Score shows four digits right-anchored (40 is RIGHT|BOTTOM), so only its last four digits
      // appear. lives and level are single glyphs and must stay 0..9. Ammo and health show three
      // digits each.
      g.drawRegion(imgClockDigits, this.score % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 217, this.getHeight() - 4, 40);
      // Each digit is (value - value % 10^k) / 10^k % 10, drawn further left by one glyph width
      // per place: score 1234 gives 4, 3, 2, 1 from right to left.
      g.drawRegion(imgClockDigits, (this.score - this.score % 10) / 10 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 217 - this.digitWidth, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, (this.score - this.score % 100) / 100 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 217 - 2 * this.digitWidth, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, (this.score - this.score % 1000) / 1000 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 217 - 3 * this.digitWidth, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, this.lives * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 173, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, this.ammo % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, (this.ammo - this.ammo % 10) / 10 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78 - this.digitWidth, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, (this.ammo - this.ammo % 100) / 100 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78 - 2 * this.digitWidth, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, this.level * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 24, this.getHeight() - 4, 40);
      g.drawRegion(imgClockDigits, this.health % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78, this.getHeight() - 22, 40);
      g.drawRegion(imgClockDigits, (this.health - this.health % 10) / 10 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78 - this.digitWidth, this.getHeight() - 22, 40);
      g.drawRegion(imgClockDigits, (this.health - this.health % 100) / 100 % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 0, 78 - 2 * this.digitWidth, this.getHeight() - 22, 40);
   }

   /**
    * Reads the held keys once per frame, then applies firing, driving, turning, coasting, the
    * follower step and the tile update, in that order.
    */
   private void handleInput() {
      int keyStates = this.getKeyStates();
      // All player control is ignored while the level is inactive (death, clear, loading), but
      // coasting and the follower still run below.
      if(this.levelActive && keyStates >= 0) {
         // Firing starts only with ammo left; releasing the key stops it, and updateTargeting also
         // clears it when ammo runs out.
         if((keyStates & FIRE_PRESSED) != 0) {
            if(this.ammo > 0) {
               this.firing = true;
            }
         } else {
            this.firing = false;
         }

         if((keyStates & UP_PRESSED) != 0) {
            // bobOffset bounces between 0 and 8 one unit per frame while driving, and render bobs
            // the view by half of it. Starting at 0 with step -1, the first frame flips the step
            // to +1. Stopping resets both.
            if(this.bobOffset >= 8 || this.bobOffset <= 0) {
               this.bobStep = -this.bobStep;
            }

            // Heading 0 drives toward decreasing y. The vector is stored for coasting so the tank
            // rolls on in the last driven direction.
            this.bobOffset += this.bobStep;
            this.dx = this.trig.sin[this.heading];
            this.dy = -this.trig.cos[this.heading];
            this.coastX = this.dx;
            this.coastY = this.dy;
            // coastTimer grows by one per driving frame, up to 16. After release the tank keeps
            // rolling for that many frames at half the step (>> 4).
            if(this.coastTimer <= 15) {
               ++this.coastTimer;
            }
         } else if((keyStates & DOWN_PRESSED) != 0) {
            if(this.bobOffset >= 8 || this.bobOffset <= 0) {
               this.bobStep = -this.bobStep;
            }

            this.bobOffset += this.bobStep;
            this.dx = -this.trig.sin[this.heading];
            this.dy = this.trig.cos[this.heading];
            this.coastX = this.dx;
            this.coastY = this.dy;
            if(this.coastTimer <= 15) {
               ++this.coastTimer;
            }
         } else {
            // Without a movement key the tank stops, except for coasting, and the bob resets to
            // the same starting state as in the constructor.
            this.dx = 0;
            this.dy = 0;
            this.bobOffset = 0;
            this.bobStep = -1;
         }

         if((keyStates & LEFT_PRESSED) != 0) {
            // Turning is 6 degrees per frame; the sky shifts 4 pixels in the same direction and
            // wraps within 0..175.
            this.turnSpeed = -6;
            this.scrollOffset -= 4;
            if(this.scrollOffset < 0) {
               this.scrollOffset = 175;
            }
         } else if((keyStates & RIGHT_PRESSED) != 0) {
            this.turnSpeed = 6;
            this.scrollOffset += 4;
            if(this.scrollOffset > 175) {
               this.scrollOffset = 0;
            }
         } else {
            this.turnSpeed = 0;
         }

         // tiles 40..49 are walls
         if(this.map[this.tankY >> 10][this.tankX + (this.dx >> 2) >> 10] < 40 || this.map[this.tankY >> 10][this.tankX + (this.dx >> 2) >> 10] > 49) {
            // Each axis is tested and moved on its own, so against a wall the tank still slides
            // along the free axis. The probe looks a quarter of the vector ahead, and the move is
            // an eighth of it.
            this.tankX += this.dx >> 3;
         }

         if(this.map[this.tankY + (this.dy >> 2) >> 10][this.tankX >> 10] < 40 || this.map[this.tankY + (this.dy >> 2) >> 10][this.tankX >> 10] > 49) {
            this.tankY += this.dy >> 3;
         }

         // The heading is turned after moving, so this frame's movement used the previous heading.
         this.heading = TrigTable.wrapAngle(this.heading + this.turnSpeed);
      }

      // keep rolling for a while after the movement key is released
      if((keyStates & UP_PRESSED) == 0 && (keyStates & DOWN_PRESSED) == 0 && this.coastTimer > 0) {
         // Coasting moves a sixteenth of the stored vector, half the driving step, with the same
         // per-axis wall test, once per frame until coastTimer reaches 0.
         if(this.map[this.tankY >> 10][this.tankX + (this.coastX >> 2) >> 10] < 40 || this.map[this.tankY >> 10][this.tankX + (this.coastX >> 2) >> 10] > 49) {
            this.tankX += this.coastX >> 4;
         }

         if(this.map[this.tankY + (this.coastY >> 2) >> 10][this.tankX >> 10] < 40 || this.map[this.tankY + (this.coastY >> 2) >> 10][this.tankX >> 10] > 49) {
            this.tankY += this.coastY >> 4;
         }

         --this.coastTimer;
      }

      // a spawned enemy follows the tank
      if(this.spawnedCount > 0) {
         // Only when the follower is more than one tile away on either axis does it step 128 units
         // (an eighth of a tile) per axis toward the tank; |d| / d gives the sign, so a row gap of
         // -3 moves y by -128.
         if(Math.abs((this.tankY >> 10) - (this.entities[this.entityCount - 1][2] >> 10)) > 1 || Math.abs((this.tankX >> 10) - (this.entities[this.entityCount - 1][3] >> 10)) > 1) {
            int rowDelta = (this.tankY >> 10) - (this.entities[this.entityCount - 1][2] >> 10);
            int colDelta = (this.tankX >> 10) - (this.entities[this.entityCount - 1][3] >> 10);
            if(rowDelta != 0) {
               this.entities[this.entityCount - 1][2] += Math.abs(rowDelta) / rowDelta * 128;
            }

            if(colDelta != 0) {
               this.entities[this.entityCount - 1][3] += Math.abs(colDelta) / colDelta * 128;
            }
         }
      }

      // The tile indices are refreshed last because checkPickups and spawnEnemy read them in the
      // same frame.
      this.tileX = this.tankX >> 10;
      this.tileY = this.tankY >> 10;
   }

   /**
    * Collects an item on the tank's tile through entityGrid: type 2 heals, 3 adds ammo, 4 adds a
    * key and 5 is the exit. A taken item gets type -1, which every later pass skips.
    */
   private void checkPickups() {
      if(this.enemyType[this.entityGrid[this.tileY][this.tileX]] >= 2 && this.enemyType[this.entityGrid[this.tileY][this.tileX]] <= 5) {
         if(this.enemyType[this.entityGrid[this.tileY][this.tileX]] == 2) {
            // The map-code comparison requires the tile under the tank to carry the same code as
            // the entity's own tile; this matters where the grid default 0 points at entity 0.
            if(this.collectible[this.entityGrid[this.tileY][this.tileX]] && this.map[this.tileY][this.tileX] == this.map[this.entities[this.entityGrid[this.tileY][this.tileX]][2] >> 10][this.entities[this.entityGrid[this.tileY][this.tileX]][3] >> 10]) {
               // Health is only picked up when below 100, so the item stays on the map at full
               // health. It adds 40, capped at 100: health 80 becomes 100.
               if(this.health < 100) {
                  this.health += 40;
                  if(this.health > 100) {
                     this.health = 100;
                  }

                  this.collectible[this.entityGrid[this.tileY][this.tileX]] = false;
                  this.enemyType[this.entityGrid[this.tileY][this.tileX]] = -1;
                  if(this.midlet.efektdurumu) {
                     this.playSound(0);
                  }
               }
            }
         }

         if(this.enemyType[this.entityGrid[this.tileY][this.tileX]] == 3) {
            if(this.collectible[this.entityGrid[this.tileY][this.tileX]] && this.map[this.tileY][this.tileX] == this.map[this.entities[this.entityGrid[this.tileY][this.tileX]][2] >> 10][this.entities[this.entityGrid[this.tileY][this.tileX]][3] >> 10]) {
               // Ammo has no cap, and any amount beyond 999 is not fully shown, since the HUD
               // shows three digits.
               this.ammo += 20;
               this.collectible[this.entityGrid[this.tileY][this.tileX]] = false;
               this.enemyType[this.entityGrid[this.tileY][this.tileX]] = -1;
               if(this.midlet.efektdurumu) {
                  this.playSound(0);
               }
            }
         }

         if(this.enemyType[this.entityGrid[this.tileY][this.tileX]] == 4) {
            if(this.collectible[this.entityGrid[this.tileY][this.tileX]] && this.map[this.tileY][this.tileX] == this.map[this.entities[this.entityGrid[this.tileY][this.tileX]][2] >> 10][this.entities[this.entityGrid[this.tileY][this.tileX]][3] >> 10]) {
               ++this.keyCount;
               this.collectible[this.entityGrid[this.tileY][this.tileX]] = false;
               this.enemyType[this.entityGrid[this.tileY][this.tileX]] = -1;
               if(this.midlet.efektdurumu) {
                  this.playSound(0);
               }
            }
         }

         if(this.enemyType[this.entityGrid[this.tileY][this.tileX]] == 5) {
            // The exit works only with exactly one key held, adds 100 points and starts the
            // level-clear sequence in render by setting levelCleared.
            if(this.collectible[this.entityGrid[this.tileY][this.tileX]] && this.map[this.tileY][this.tileX] == this.map[this.entities[this.entityGrid[this.tileY][this.tileX]][2] >> 10][this.entities[this.entityGrid[this.tileY][this.tileX]][3] >> 10] && this.keyCount == 1) {
               this.score += 100;
               this.collectible[this.entityGrid[this.tileY][this.tileX]] = false;
               this.enemyType[this.entityGrid[this.tileY][this.tileX]] = -1;
               this.levelCleared = true;
               this.levelActive = false;
               if(this.midlet.efektdurumu) {
                  this.playSound(1);
               }
            }
         }
      }

   }

   /**
    * Places one enemy of type 10 at a random spawn tile next to the tank; drawEnemies turns it
    * into type 11 once it can see the tank.
    */
   private void spawnEnemy() {
      int slot = 0;
      // A 3x3 neighbourhood minus the tank's own tile has at most 8 cells, which bounds the
      // candidate list.
      int[][] candidates = new int[8][2];

      // spawn tiles (11) around the tank
      for(int row = this.tileY - 1; row < this.tileY + 2; ++row) {
         for(int col = this.tileX - 1; col < this.tileX + 2; ++col) {
            // The scan reads rows and columns one either side of the tank, so spawn tiles must not
            // lie on the map's outer edge.
            if(this.map[row][col] == 11 && (row != this.tileY || col != this.tileX)) {
               candidates[slot][0] = row;
               candidates[slot][1] = col;
               ++slot;
            }
         }
      }

      slot = Math.abs(this.random.nextInt()) % slot;
      // The new enemy is appended at entityCount, in a spare slot reserved by loadLevel. It starts
      // as type 10, alive, with idle set -1.
      this.entityGrid[candidates[slot][0]][candidates[slot][1]] = this.entityCount;
      // Adding 512 places the enemy at the centre of its tile, the same as loadLevel does.
      this.entities[this.entityCount][2] = (candidates[slot][0] << 10) + 512;
      this.entities[this.entityCount][3] = (candidates[slot][1] << 10) + 512;
      this.active[this.entityCount] = true;
      this.collectible[this.entityCount] = false;
      this.entities[this.entityCount][4] = 1;
      this.entities[this.entityCount][5] = -1;
      this.entities[this.entityCount][6] = 0;
      this.wasHit[this.entityCount] = false;
      this.enemyType[this.entityCount] = 10;
      ++this.entityCount;
      ++this.spawnedCount;
   }

   /**
    * Per frame: pastes the scrolled sky, computes each entity's bearing and distance and its line
    * of sight, then casts rays every third column to draw walls, mark entity edges, and draw the
    * floor under each wall.
    */
   private void castRays() {
      // Edge flags are fresh every frame; an entity becomes visible only if both of its edge
      // angles are reached by rays in this frame.
      boolean[] leftEdgeSeen = new boolean[this.entityCount];
      boolean[] rightEdgeSeen = new boolean[this.entityCount];
      this.underFire = false;
      // The field of view is 60 degrees centred on the heading, so the leftmost column looks 30
      // degrees left of it.
      this.fovStart = TrigTable.wrapAngle(this.heading - (this.fovWidth >> 1));

      // scrolling sky background
      for(int row = 0; row < this.skyBuf.length / screenWidth; ++row) {
         // Each row is rotated left by scrollOffset: with offset 4, sky columns 4..239 fill screen
         // columns 0..235 and columns 0..3 fill 236..239.
         System.arraycopy(this.skyBuf, row * screenWidth + this.scrollOffset, this.screenBuf, row * screenWidth, screenWidth - this.scrollOffset);
         System.arraycopy(this.skyBuf, row * screenWidth, this.screenBuf, row * screenWidth + (screenWidth - this.scrollOffset), this.scrollOffset);
      }

      for(int entity = 0; entity < this.entityCount; ++entity) {
         if(this.enemyType[entity] > -1) {
            this.targetLocked[entity] = false;
            leftEdgeSeen[entity] = false;
            rightEdgeSeen[entity] = false;
            this.entities[entity][0] = this.trig.angleTo(this.entities[entity][2] - this.tankY, this.entities[entity][3] - this.tankX);
            // For bearings within 45 degrees of the y axis the distance comes from the y offset,
            // otherwise from the x offset, so the divisor is the larger trig component and never
            // near zero.
            if((this.entities[entity][0] < 45 || this.entities[entity][0] > 135) && (this.entities[entity][0] < 225 || this.entities[entity][0] > 315)) {
               this.entities[entity][1] = Math.abs((this.tankY - this.entities[entity][2] << 10) / this.trig.sin[TrigTable.wrapAngle(90 - this.entities[entity][0])]);
            } else {
               this.entities[entity][1] = Math.abs((this.tankX - this.entities[entity][3] << 10) / this.trig.cos[TrigTable.wrapAngle(90 - this.entities[entity][0])]);
            }

            // An alive entity within 9216 units (9 tiles) starts out threatening; the
            // line-of-sight test below can clear it again.
            if(this.entities[entity][4] == 1 && this.entities[entity][1] < 9216) {
               this.threatening[entity] = true;
            }
         }

         // The sight rays fan out 2 degrees either side of the bearing within 2 tiles, and 1
         // degree beyond.
         int spread = 2;
         if(this.entities[entity][1] > 2048) {
            spread = 1;
         }

         // line of sight: two rays towards the entity, blocked by any wall
         if(this.threatening[entity]) {
            int leftSin = this.trig.sin[TrigTable.wrapAngle(this.entities[entity][0] - spread)] >> 2;
            int leftCos = this.trig.cos[TrigTable.wrapAngle(this.entities[entity][0] - spread)] >> 2;
            int rightSin = this.trig.sin[TrigTable.wrapAngle(this.entities[entity][0] + spread)] >> 2;
            int rightCos = this.trig.cos[TrigTable.wrapAngle(this.entities[entity][0] + spread)] >> 2;
            // Both rays advance in steps of a quarter of the table vector, and the step count is
            // the distance divided by the step length, rounded to nearest.
            int stepLength = TrigTable.magnitude(leftSin, leftCos);
            int step = 0;

            while(step < (Math.abs(this.entities[entity][1]) + (stepLength >> 1)) / stepLength) {
               int leftX = this.tankX + step * leftSin;
               int leftY = this.tankY - step * leftCos;
               int rightX = this.tankX + step * rightSin;
               int rightY = this.tankY - step * rightCos;
               // Each step samples the map on both rays; a wall code on either one blocks sight,
               // clears threatening and rewinds the entity's animation frame.
               if((this.map[leftY >> 10][leftX >> 10] < 40 || this.map[leftY >> 10][leftX >> 10] > 49) && (this.map[rightY >> 10][rightX >> 10] < 40 || this.map[rightY >> 10][rightX >> 10] > 49)) {
                  ++step;
               } else {
                  this.threatening[entity] = false;
                  this.entities[entity][6] = 0;
                  break;
               }
            }
         }

         // Multiplying by the cosine of the angle off the heading gives the perpendicular
         // distance, the same correction the walls use, so sprites and walls compare and scale
         // alike.
         this.entities[entity][1] = this.entities[entity][1] * this.trig.cos[TrigTable.wrapAngle(Math.abs(this.entities[entity][0] - this.heading))] >> 10;
      }

      // one ray per three screen columns
      for(int column = 0; column < screenWidth; column += 3) {
         // Column c looks at fovStart + c / 4 degrees in whole degrees, so column 120 looks
         // straight along the heading and several columns share an angle.
         int angle = TrigTable.wrapAngle(this.fovStart + column * this.fovWidth / screenWidth);
         int hitRow = 0;
         int hitCol = 0;
         int hitY = 0;
         int hitX = 0;
         // 99999 marks no hit; wallHeight is then tiny and no wall lines are drawn.
         int wallDistance = 99999;
         int rayDistance = 99999;
         int textureColumn = -1;
         int nearestDistance = 99999;
         // Angles strictly between 0 and 180 move toward increasing x, so this branch walks
         // vertical grid lines to the right; 0 and 180 are skipped because the slope divides by
         // the sine.
         if(angle > 0 && angle < 180) {
            for(int col = this.tileX + 1; col < this.map[0].length; ++col) {
               // crossY is where the ray meets the vertical line x = col * 1024, from the ray's
               // slope cos / sin.
               int crossY = this.tankY + (this.tankX - (col << 10)) * this.trig.cos[angle] / this.trig.sin[angle];
               if(crossY > 0 && crossY < this.map.length << 10) {
                  // The distance along the ray is the x gap divided by the cosine of the angle
                  // from the x axis.
                  rayDistance = (Math.abs(this.tankX - (col << 10)) << 10) / this.trig.cos[Math.abs(90 - angle)];
                  int row = crossY >> 10;
                  // A crossing within 2 units above a row boundary while the ray rises is counted
                  // in the row above, so the ray does not slip through where two wall tiles meet
                  // at a corner.
                  if(angle <= 90 && crossY % 1024 < 2) {
                     row = (crossY >> 10) - 1;
                  }

                  // An index outside the map ends the scan for this direction instead of failing
                  // the frame.
                  try {
                     if(this.map[row][col] >= 40 && this.map[row][col] <= 49 && rayDistance < nearestDistance) {
                        hitCol = col;
                        hitRow = row;
                        nearestDistance = rayDistance;
                        wallDistance = rayDistance * this.trig.cos[TrigTable.wrapAngle(Math.abs(angle - this.heading))] >> 10;
                        // The position within the tile, 0..1023, is shifted right by 4 to give
                        // texture column 0..63.
                        textureColumn = crossY % 1024 >> 4;
                        hitX = col << 10;
                        hitY = crossY;
                        break;
                     }
                  } catch (Exception ex) {
                     break;
                  }
               }
            }
         } else if(angle > 180 && angle < 360) {
            // Rays going toward decreasing x start at the tank's own tile's left edge and test the
            // tile to the left of each line, col - 1.
            for(int col = this.tileX; col > 0; --col) {
               int crossY = this.tankY + (this.tankX - (col << 10)) * this.trig.cos[angle] / this.trig.sin[angle];
               if(crossY > 0 && crossY < this.map.length << 10) {
                  rayDistance = (Math.abs(this.tankX - (col << 10)) << 10) / this.trig.cos[Math.abs(270 - angle)];
                  int row = crossY >> 10;
                  if(angle >= 270 && crossY % 1024 < 2) {
                     row = (crossY >> 10) - 1;
                  }

                  try {
                     if(this.map[row][col - 1] >= 40 && this.map[row][col - 1] <= 49 && rayDistance < nearestDistance) {
                        hitCol = col - 1;
                        hitRow = row;
                        nearestDistance = rayDistance;
                        wallDistance = rayDistance = rayDistance * this.trig.cos[TrigTable.wrapAngle(Math.abs(angle - this.heading))] >> 10;
                        // Faces seen from the other side are sampled mirrored (1024 minus the
                        // offset), so the texture reads the same way on opposite faces.
                        textureColumn = 1024 - crossY % 1024 >> 4;
                        hitX = col << 10;
                        hitY = crossY;
                        break;
                     }
                  } catch (Exception ex) {
                     break;
                  }
               }
            }
         }

         // The second pass walks horizontal grid lines (rows below, then rows above) and keeps its
         // hit only if it is nearer than the vertical hit.
         if(angle > 90 && angle < 270) {
            for(int row = this.tileY + 1; row < this.map.length; ++row) {
               int crossX = this.tankX + (this.tankY - (row << 10)) * this.trig.sin[angle] / this.trig.cos[angle];
               if(crossX > 0 && crossX < this.map[0].length << 10) {
                  // The distance here is the y gap divided by the cosine of the angle from the y
                  // axis.
                  int rowDistance = (Math.abs(this.tankY - (row << 10)) << 10) / this.trig.cos[Math.abs(180 - angle)];
                  int col = crossX >> 10;

                  try {
                     if(this.map[row][col] >= 40 && this.map[row][col] <= 49 && rowDistance < nearestDistance) {
                        hitCol = col;
                        hitRow = row;
                        wallDistance = rowDistance * this.trig.cos[TrigTable.wrapAngle(Math.abs(angle - this.heading))] >> 10;
                        textureColumn = 1024 - crossX % 1024 >> 4;
                        hitX = crossX;
                        hitY = row << 10;
                        break;
                     }
                  } catch (Exception ex) {
                     break;
                  }
               }
            }
         } else if((angle >= 0 && angle < 90) || angle > 270 && angle <= 360) {
            // Rays going toward decreasing y test the tile above each line, row - 1, mirroring the
            // left-going vertical case.
            for(int row = this.tileY; row > 0; --row) {
               int crossX = this.tankX + (this.tankY - (row << 10)) * this.trig.sin[angle] / this.trig.cos[angle];
               if(crossX > 0 && crossX < this.map[0].length << 10) {
                  // Angle 0 and angles above 270 use separate cosine lookups so the index stays
                  // within 0..90 for both halves.
                  if(angle >= 0 && angle < 90) {
                     rayDistance = Math.abs(this.tankY - (row << 10)) * 1024 / this.trig.cos[angle];
                  }

                  if(angle > 270 && angle < 360) {
                     rayDistance = Math.abs(this.tankY - (row << 10)) * 1024 / this.trig.cos[360 - angle];
                  }

                  int col = crossX >> 10;

                  try {
                     if(this.map[row - 1][col] >= 40 && this.map[row - 1][col] <= 49 && rayDistance < nearestDistance) {
                        hitCol = col;
                        hitRow = row - 1;
                        wallDistance = rayDistance * this.trig.cos[TrigTable.wrapAngle(Math.abs(angle - this.heading))] >> 10;
                        textureColumn = crossX % 1024 >> 4;
                        hitX = crossX;
                        hitY = row << 10;
                        break;
                     }
                  } catch (Exception ex) {
                     break;
                  }
               }
            }
         }

         // an entity is visible once both of its edges are hit by rays before the wall
         for(int target = 0; target < this.entityCount; ++target) {
            // Only entities between half a tile and 9 tiles away can be marked visible; type -1
            // (taken items) is skipped.
            if(this.enemyType[target] > -1 && this.entities[target][1] > 512 && this.entities[target][1] <= 9216) {
               // The half-width in degrees is 7, or 10 for type 6, shrinking to 4 beyond 2 tiles.
               // The edge tests also accept one degree more, since rays fall on whole degrees.
               int halfWidth = 7;
               if(this.enemyType[target] == 6) {
                  halfWidth = 10;
               }

               if(this.entities[target][1] > 2048) {
                  halfWidth = 4;
               }

               // An edge counts only when the entity is nearer than the wall this ray hit, so
               // entities behind walls never become visible.
               if((angle == TrigTable.wrapAngle(this.entities[target][0] - halfWidth - 1) || angle == TrigTable.wrapAngle(this.entities[target][0] - halfWidth)) && this.entities[target][1] < wallDistance) {
                  leftEdgeSeen[target] = true;
               }

               if((angle == TrigTable.wrapAngle(this.entities[target][0] + halfWidth + 1) || angle == TrigTable.wrapAngle(this.entities[target][0] + halfWidth)) && this.entities[target][1] < wallDistance) {
                  rightEdgeSeen[target] = true;
               }

               // Both edges seen makes the entity drawable and targetable for this frame, and an
               // alive one can shoot back.
               if(leftEdgeSeen[target] && rightEdgeSeen[target]) {
                  this.targetLocked[target] = true;
                  if(this.entities[target][4] == 1) {
                     this.threatening[target] = true;
                  }
               }
            }
         }

         // Height is 2^20 / distance: a wall one tile away (1024) gives 1024, so wallHeight >> 5 =
         // 32 lines drawn each way from the horizon, 64 pixels in all.
         int wallHeight = 1048576 / wallDistance;
         // lowerPixel starts on the horizon row and moves down; upperPixel starts one row above
         // and moves up, so the wall grows symmetrically.
         int lowerPixel = this.screenBuf.length / 2 + column;
         int upperPixel = this.screenBuf.length / 2 + column - screenWidth;

         for(int line = 0; line < wallHeight >> 5; ++line) {
            try {
               int color;
               if(lowerPixel <= this.renderLimit * screenWidth) {
                  // Texture rows run from 31 down to 62 for the lower half and 31 up to 0 for the
                  // upper half. Only pixels with the alpha top bit set (negative ints) are
                  // written, and each ray fills three columns.
                  if((color = this.textures[this.map[hitRow][hitCol] - 40][(31 + 31 * line / ((wallHeight >> 5) - 1) << 6) + textureColumn]) < 0) {
                     this.screenBuf[lowerPixel] = color;
                     if(column < screenWidth - 1) {
                        this.screenBuf[lowerPixel + 1] = color;
                     }

                     if(column < screenWidth - 2) {
                        this.screenBuf[lowerPixel + 2] = color;
                     }
                  }

                  lowerPixel += screenWidth;
               }

               if(upperPixel >= 0) {
                  if((color = this.textures[this.map[hitRow][hitCol] - 40][(31 - 31 * line / ((wallHeight >> 5) - 1) << 6) + textureColumn]) < 0) {
                     this.screenBuf[upperPixel] = color;
                     if(column < screenWidth - 1) {
                        this.screenBuf[upperPixel + 1] = color;
                     }

                     if(column < screenWidth - 2) {
                        this.screenBuf[upperPixel + 2] = color;
                     }
                  }

                  upperPixel -= screenWidth;
               }
            } catch (Exception ex) {
               // The catch also ends the column when only one line is drawn, because the
               // texture-row divisor (wallHeight >> 5) - 1 is then zero.
               break;
            }
         }

         // floor below the wall, interpolated between the tank and the hit point
         int floorRow;
         // floorRow is the first row below the wall; the floor is filled from there down to
         // renderLimit.
         if((floorRow = (lowerPixel - column) / screenWidth) < this.renderLimit) {
            int rowBase = centerY + 1;
            // The world hit point lies at depth hitDepth. Each lower row's point is the tank
            // position plus the tank-to-hit vector scaled by depth / hitDepth, so the table's
            // scale cancels out.
            int hitDepth = this.perspectiveRows[floorRow - rowBase];

            for(int screenRow = floorRow; screenRow < this.renderLimit; ++screenRow) {
               int depth = this.perspectiveRows[screenRow - rowBase];
               int floorX = this.tankX + depth * (hitX - this.tankX) / hitDepth;
               int floorY = this.tankY + depth * (hitY - this.tankY) / hitDepth;
               // Shifting right by 4 gives 64 texels per tile and % 64 wraps them, so the floor
               // texture repeats once per tile.
               int texX = (floorX >> 4) % 64;
               int texY = (floorY >> 4) % 64;
               int pixel = screenRow * screenWidth + column;
               this.screenBuf[pixel] = this.floorTexture[(texY << 6) + texX];
               if(column < screenWidth - 1) {
                  this.screenBuf[pixel + 1] = this.screenBuf[pixel];
               }

               if(column < screenWidth - 2) {
                  this.screenBuf[pixel + 2] = this.screenBuf[pixel];
               }
            }
         }
      }

   }

   /**
    * While the level is active: picks the nearest visible alive entity under the crosshair as this
    * frame's target when firing, rolls enemy fire against the tank, spends ammo and applies a
    * kill.
    */
   private void updateTargeting() {
      if(this.levelActive) {
         this.targetIndex = -1;
         this.targetDistance = 99999;

         int entity;
         for(entity = 0; entity < this.entityCount; ++entity) {
            // A candidate must be visible and alive, with its 14-degree span placed by the two
            // relativeAngle tests around the heading, and be nearer than any earlier candidate.
            if(this.firing && this.targetLocked[entity] && this.entities[entity][4] > 0 && this.entities[entity][1] < this.targetDistance && 90 > this.trig.relativeAngle(this.entities[entity][0] - 7, 90 - this.heading) && 90 < this.trig.relativeAngle(TrigTable.wrapAngle(this.entities[entity][0] + 7), 90 - this.heading) && (this.targetIndex == -1 || this.targetIndex != -1 && this.entities[entity][1] < this.entities[this.targetIndex][1])) {
               this.targetIndex = entity;
               this.targetDistance = this.entities[entity][1];
            }

            if(this.threatening[entity]) {
               // Enemies in a firing animation (sets 1, 2, 4) hit about once per 40 frames each
               // for 5 damage. Health is clamped at exactly 0, which the death check in render
               // needs.
               if((this.entities[entity][5] == 1 || this.entities[entity][5] == 2 || this.entities[entity][5] == 4) && Math.abs(this.random.nextInt() % 40) == 0) {
                  this.underFire = true;
                  this.health -= 5;
                  if(this.health < 0) {
                     this.health = 0;
                  }
               }
            }
         }

         // Firing spends one round per frame and plays the firing sound each frame; dropping below
         // 0 clamps to 0 and stops firing.
         if(this.firing) {
            --this.ammo;
            if(this.ammo < 0) {
               this.ammo = 0;
               this.firing = false;
            }

            if(this.midlet.efektdurumu) {
               this.playSound(3);
            }
         }

         if(this.firing && this.targetIndex != -1) {
            // A hit marks the entity dead and switches it to its one-shot hit animation: type 7 to
            // set 0, 8 to set 3, 11 to set 5. Frame -1 makes the next advance start at frame 0.
            this.entities[this.targetIndex][4] = 0;
            if(this.enemyType[this.targetIndex] == 7) {
               this.entities[this.targetIndex][5] = 0;
            }

            if(this.enemyType[this.targetIndex] == 8) {
               this.entities[this.targetIndex][5] = 3;
            }

            if(this.enemyType[this.targetIndex] == 11) {
               this.entities[this.targetIndex][5] = 5;
            }

            this.entities[this.targetIndex][6] = -1;
            // The new type selects the hit sprite strip, since enemyType doubles as the sprite
            // index: 7 becomes 6, 8 becomes 9, 11 becomes 12.
            if(this.enemyType[this.targetIndex] == 7) {
               this.enemyType[this.targetIndex] = 6;
            }

            if(this.enemyType[this.targetIndex] == 8) {
               this.enemyType[this.targetIndex] = 9;
            }

            if(this.enemyType[this.targetIndex] == 11) {
               this.enemyType[this.targetIndex] = 12;
            }

            this.wasHit[this.targetIndex] = false;
            this.threatening[this.targetIndex] = false;
            // Each kill is worth 25 points.
            this.score += 25;
         }

      }
   }

   /**
    * Advances animations, draws visible entities from farthest to nearest into screenBuf, then
    * switches idle enemies that can see the tank into their firing kind and drops a finished
    * spawned enemy.
    */
   private void drawEnemies() {
      // At most six visible entities can be ordered and drawn in one frame.
      int[] drawOrder = new int[6];
      int lastVisible = -1;
      ++this.frameCounter;
      if(this.frameCounter == 8) {
         this.frameCounter = 0;
      }

      this.enemyNearby = false;

      int entity;
      for(entity = 0; entity < this.entityCount; ++entity) {
         // The slot at entityCount - 1 does not count toward the nearby alarm; render shows a
         // spawned enemy through spawnedCount instead.
         if(this.threatening[entity] && entity != this.entityCount - 1) {
            this.enemyNearby = true;
         }

         // visible entities are kept sorted from farthest to nearest
         if(this.enemyType[entity] > -1 && this.targetLocked[entity]) {
            if(++lastVisible == 0) {
               drawOrder[lastVisible] = entity;
            } else {
               int slot = lastVisible;

               // The list is kept in descending distance, so slot ends on the first entry nearer
               // than the new one. Distances [5000, 3000] plus 4000 give slot 1 and the order
               // [5000, 4000, 3000].
               for(int k = lastVisible - 1; k >= 0; --k) {
                  if(this.entities[entity][1] > this.entities[drawOrder[k]][1]) {
                     slot = k;
                  }
               }

               if(slot < lastVisible) {
                  for(int k = lastVisible - 1; k >= slot; --k) {
                     drawOrder[k + 1] = drawOrder[k];
                  }
               }

               drawOrder[slot] = entity;
            }
         }

         // Looping firing sets advance once per 8 frames and one-shot hit sets every frame; idle
         // entities (set -1) and finished ones do not advance.
         if(this.levelActive && this.active[entity] && (this.frameCounter == 1 && (this.entities[entity][5] == 1 || this.entities[entity][5] == 2 || this.entities[entity][5] == 4) || this.entities[entity][5] == 0 || this.entities[entity][5] == 3 || this.entities[entity][5] == 5)) {
            ++this.entities[entity][6];
            // An enemy that can see the tank plays the firing sound on frame 1 of each loop.
            if(this.threatening[entity] && (this.entities[entity][5] == 1 || this.entities[entity][5] == 2 || this.entities[entity][5] == 4) && this.entities[entity][6] == 1 && this.midlet.efektdurumu) {
               this.playSound(3);
            }

            // The first frame of a one-shot sequence plays sound 2 and vibrates for 250 ms.
            if(this.entities[entity][6] == 1 && !this.animLoops[this.entities[entity][5]]) {
               if(this.midlet.efektdurumu) {
                  this.playSound(2);
               }

               Display.getDisplay(this.midlet).vibrate(250);
            }

            // When a one-shot sequence ends, the last frame is kept and the entity is deactivated
            // so it stays on that frame; resetting the set to 0 stops it matching the firing sets.
            if(this.entities[entity][6] == this.animFrames[this.entities[entity][5]] && !this.animLoops[this.entities[entity][5]]) {
               this.entities[entity][6] = this.animFrames[this.entities[entity][5]] - 1;
               this.entities[entity][5] = 0;
               this.active[entity] = false;
            }

            if(this.entities[entity][6] == this.animFrames[this.entities[entity][5]] && this.animLoops[this.entities[entity][5]]) {
               this.entities[entity][6] = 0;
            }
         }
      }

      for(int order = 0; order < lastVisible + 1; ++order) {
         int index = drawOrder[order];
         if(this.enemyType[index] > -1 && this.targetLocked[index]) {
            // Frame n is the 64x64 square at y = 64n in the sprite strip, copied per entity into
            // this buffer.
            int[] pixels = new int[4096];
            // Frame n is the 64x64 square at y = 64n in the sprite strip. enemyType doubles as the
            // index into sprites.
            sprites[this.enemyType[index]].getRGB(pixels, 0, 64, 0, this.entities[index][6] * 64, 64, 64);
            // Size is 2^21 / distance: at one tile (1024) it is 2048, giving size >> 5 = 64 rows
            // and size >> 6 = 32 columns each side, a 64 by 64 sprite.
            int size = 2097152 / this.entities[index][1];
            // Each degree right of fovStart moves the sprite 240 / 60 = 4 pixels, matching the
            // rays' mapping of columns to angles.
            int screenX = TrigTable.wrapAngle(this.entities[index][0] - this.fovStart) * screenWidth / this.fovWidth;
            // Drawing starts at the sprite's bottom row, below the horizon by half its height, and
            // moves up one row per line.
            int screenY = centerY + (size >> 6);
            int line = 0;

            // sprite is drawn mirrored outwards from its middle column
            do {
               int rightPixel = screenY * screenWidth + screenX;
               int leftPixel = screenY * screenWidth + screenX - 1;
               int offset = 0;

               do {
                  try {
                     // Texture rows go from 63 at the bottom upward. Columns spread out from the
                     // middle pair 31 and 32, scaled by 64 / (size >> 5) texels per pixel.
                     int rightColor = pixels[(63 - (line << 6) / (size >> 5)) * 64 + 32 + (offset << 6) / (size >> 5)];
                     int leftColor = pixels[(63 - (line << 6) / (size >> 5)) * 64 + 31 - (offset << 6) / (size >> 5)];
                     // Horizontal clipping keeps each half inside the current row, and only opaque
                     // pixels (negative ints) are written.
                     if(rightColor < 0 && rightPixel - screenY * screenWidth < screenWidth) {
                        this.screenBuf[rightPixel] = rightColor;
                     }

                     if(leftColor < 0 && leftPixel - screenY * screenWidth >= 0) {
                        this.screenBuf[leftPixel] = leftColor;
                     }
                  } catch (Exception ex) {
                     // An index outside the buffers, such as a sprite reaching past the frame's
                     // top or bottom, ends the current row.
                     break;
                  }

                  ++rightPixel;
                  --leftPixel;
                  ++offset;
               } while(offset < size >> 6);

               --screenY;
               ++line;
            } while(line < size >> 5);
         }
      }

      for(entity = 0; entity < this.entityCount; ++entity) {
         if(this.threatening[entity]) {
            // An entity that has just started seeing the tank from idle begins its animation at
            // frame 0.
            if(this.entities[entity][5] == -1) {
               this.entities[entity][6] = 0;
            }

            // Idle kinds 0, 1 and 10 become firing kinds 7, 8 and 11 with looping sets 1, 2 and 4,
            // which is how enemies start shooting.
            if(this.enemyType[entity] == 0) {
               this.enemyType[entity] = 7;
               this.entities[entity][5] = 1;
               this.active[entity] = true;
            }

            if(this.enemyType[entity] == 1) {
               this.enemyType[entity] = 8;
               this.entities[entity][5] = 2;
               this.active[entity] = true;
            }

            if(this.enemyType[entity] == 10) {
               this.enemyType[entity] = 11;
               this.entities[entity][5] = 4;
               this.active[entity] = true;
            }
         }

         // A spawned enemy whose hit animation has finished is dropped by shrinking entityCount.
         // This relies on it occupying the last slot.
         if(this.enemyType[entity] == 12 && !this.active[entity]) {
            // Shrinking entityCount frees the spare slot loadLevel reserved, so spawnEnemy can
            // reuse it.
            --this.entityCount;
            --this.spawnedCount;
         }
      }

      // -65536 is opaque pure red in ARGB, a dot at the screen centre drawn after all sprites.
      this.screenBuf[crosshairIndex] = -65536;
   }

   /**
    * Both keys clear running, so run finishes its current frame and the thread ends; exitRequested
    * tells hideNotify to leave the music playing.
    */
   public final void keyPressed(int key) {
      // The left soft key or * opens the menu at its first page and item.
      if(key == this.softKeyMenu || key == KEY_STAR) {
         this.running = false;
         this.levelActive = false;
         this.exitRequested = true;
         this.midlet.menuScreen.selectedItem = 0;
         this.midlet.menuScreen.menuPage = 0;
         this.midlet.menuScreen.prepareMenu();
         this.midlet.menuScreen.setFullScreenMode(true);
         Display.getDisplay(this.midlet).setCurrent(this.midlet.menuScreen);
         this.midlet.menuScreen.running = true;
      }

      // The right soft key or # ends the game and shows the results with the current score.
      if(key == this.softKeyResults || key == KEY_POUND) {
         this.running = false;
         this.levelActive = false;
         this.showResults();
      }

   }

   /**
    * Rebuilds the map, the entity arrays and the player values for the current level; entities are
    * numbered in row-major scan order of their tiles.
    */
   private void loadLevel() {
      this.heading = 0;
      this.map = LevelLoader.loadMap(this.level);
      this.entityCount = LevelLoader.entityCount(this.level);
      // LevelLoader's entity count must cover every tile coded 20, 21 or 30 to 33; maxSpawn extra
      // slots follow for spawnEnemy.
      int capacity = this.entityCount + this.maxSpawn;
      // A fresh grid defaults to 0 in every cell, the value checkPickups then meets on tiles
      // without an entity.
      this.entityGrid = new int[this.map.length][this.map[0].length];
      this.entities = new int[capacity][7];
      this.targetLocked = new boolean[capacity];
      this.wasHit = new boolean[capacity];
      this.threatening = new boolean[capacity];
      this.active = new boolean[capacity];
      this.collectible = new boolean[capacity];
      this.enemyType = new int[capacity];
      // The live values come from the start snapshot, which the caller updates beforehand on a
      // restart or a level change.
      this.score = this.startScore;
      this.ammo = this.startAmmo;
      this.health = this.startHealth;
      this.lives = this.startLives;
      this.keyCount = 0;
      this.firing = false;
      this.underFire = false;
      this.levelCleared = false;
      this.levelActive = true;
      int entity = -1;

      for(int row = 0; row < this.map.length; ++row) {
         for(int col = 0; col < this.map[row].length; ++col) {
            // Enemies start alive and active with idle set -1; items start not alive and inactive,
            // but collectible.
            if(this.map[row][col] == 20) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = true;
               this.collectible[entity] = false;
               this.entities[entity][4] = 1;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 0;
            } else if(this.map[row][col] == 21) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = true;
               this.collectible[entity] = false;
               this.entities[entity][4] = 1;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 1;
            } else if(this.map[row][col] == 30) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = false;
               this.collectible[entity] = true;
               this.entities[entity][4] = 0;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 2;
            } else if(this.map[row][col] == 31) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = false;
               this.collectible[entity] = true;
               this.entities[entity][4] = 0;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 3;
            } else if(this.map[row][col] == 32) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = false;
               this.collectible[entity] = true;
               this.entities[entity][4] = 0;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 4;
            } else if(this.map[row][col] == 33) {
               ++entity;
               this.entityGrid[row][col] = entity;
               this.entities[entity][2] = (row << 10) + 512;
               this.entities[entity][3] = (col << 10) + 512;
               this.active[entity] = false;
               this.collectible[entity] = true;
               this.entities[entity][4] = 0;
               this.entities[entity][5] = -1;
               this.entities[entity][6] = 0;
               this.wasHit[entity] = false;
               this.enemyType[entity] = 5;
            } else if(this.map[row][col] == 10) {
               this.tankX = (col << 10) + 512;
               this.tankY = (row << 10) + 512;
               this.tileX = this.tankX >> 10;
               this.tileY = this.tankY >> 10;
            }
         }
      }

   }

   /**
    * Builds the pixel data castRays needs: the column image pasted into the sky, both wall
    * textures, the floor texture, and the floor depth table. Each Image is dropped after its
    * pixels are copied.
    */
   private void loadTextures() {
      try {
         imgFaTexture = Image.createImage("/resimler/fa1.png");
         imgMlsTexture = Image.createImage("/resimler/MLS.png");
         imgColumns = Image.createImage("/resimler/col2.png");
         imgFloorTexture = Image.createImage("/resimler/fl1.png");
      } catch (Exception ex) {}

      int[] columnPixels = new int[imgColumns.getWidth() * imgColumns.getHeight()];
      imgColumns.getRGB(columnPixels, 0, imgColumns.getWidth(), 0, 0, imgColumns.getWidth(), imgColumns.getHeight());
      // The image is placed to end exactly at the horizon, so it must be screenWidth wide for its
      // rows to line up and no taller than centerY rows.
      int start = this.screenBuf.length / 2 - columnPixels.length;

      int i;
      for(i = 0; i < columnPixels.length; ++i) {
         // Only opaque pixels are copied, so the sky colour shows through the image's transparent
         // parts.
         if(columnPixels[i] < 0) {
            this.skyBuf[start + i] = columnPixels[i];
         }
      }

      imgColumns = null;
      imgFaTexture.getRGB(this.textures[0], 0, 64, 0, 0, 64, 64);
      imgFaTexture = null;
      imgMlsTexture.getRGB(this.textures[1], 0, 64, 0, 0, 64, 64);
      imgMlsTexture = null;
      imgFloorTexture.getRGB(this.floorTexture, 0, 64, 0, 0, 64, 64);
      imgFloorTexture = null;
      this.perspectiveRows = new int[centerY];

      // floor depth for each screen row below the horizon
      for(i = 0; i < centerY; ++i) {
         // The depth for row r below the horizon is (280 * 64) / (2r - 280): the first row (141)
         // gives 17920 / 2 = 8960, and row 219 gives 17920 / 158 = 113.
         this.perspectiveRows[i] = (screenHeight << 6) / (2 * (i + centerY + 1) - screenHeight);
      }

   }

   /**
    * Restarts a sound from the beginning for one play; deallocating first lets a sound already
    * playing start again at once. Errors are ignored so sound problems never stop the game.
    */
   private void playSound(int soundId) {
      try {
         this.players[soundId].deallocate();
         this.players[soundId].prefetch();
         this.players[soundId].setLoopCount(1);
         this.players[soundId].start();
      } catch (Exception ex) {}
   }

   /**
    * Finds the soft key codes by asking the platform for key names: a name containing "SOFT" and
    * "1" is the menu key, one with "2" the results key; -6 and -7 remain if none match.
    */
   private void detectSoftKeys() {
      this.softKeyMenu = -6;
      this.softKeyResults = -7;

      for(int code = -127; code < 127; ++code) {
         boolean hasName = true;
         // getKeyName throws IllegalArgumentException for codes with no key, which marks the code
         // as having no name.
         try {
            this.getKeyName(code);
         } catch (Exception ex) {
            hasName = false;
         }

         // A later matching code overwrites an earlier one, so the last match in the scan wins.
         if(hasName && this.getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
            if(this.getKeyName(code).indexOf("1") >= 0) {
               this.softKeyMenu = code;
            } else if(this.getKeyName(code).indexOf("2") >= 0) {
               this.softKeyResults = code;
            }
         }
      }

   }

   /**
    * When the screen reappears while paused, the midlet's music is stopped; otherwise the canvas
    * is repainted.
    */
   public final void showNotify() {
      if(this.paused) {
         try {
            this.midlet.musicPlayer.stop();
         } catch (Exception ex) {}
      }

      if(!this.paused) {
         this.repaint();
      }

   }

   /**
    * Leaving the screen ends the loop and drops the images. start sets loading so run reloads
    * them.
    */
   public final void hideNotify() {
      this.running = false;
      this.levelActive = false;
      // Music stops only when leaving the game by other means; exits through the menu or results
      // set exitRequested and keep it playing.
      if(this.midlet.muzikdurumu && !this.exitRequested) {
         try {
            this.midlet.musicPlayer.stop();
         } catch (Exception ex) {}
      }

      // Only these images are released here, and start must set loading again before run, since
      // run reloads them only when loading is true.
      imgLevelClear = null;
      imgNextLevel = null;
      imgTankTop = null;
      imgFaTexture = null;
      imgMlsTexture = null;
      imgTankFire = null;
      imgAlarms = null;
      imgRadar = null;
      sprites[0] = null;
      sprites[1] = null;
      sprites[2] = null;
      sprites[3] = null;
      sprites[4] = null;
      sprites[5] = null;
      sprites[6] = null;
      sprites[7] = null;
      sprites[8] = null;
      sprites[9] = null;
      sprites[10] = null;
      sprites[11] = null;
      sprites[12] = null;
      imgMissionDone = null;
      imgGameOver = null;
      imgBigDigits = null;
      imgClockDigits = null;
      imgBottomBar = null;
      // Clearing the flag lets the next departure from the screen stop the music again.
      this.exitRequested = false;
      this.thread = null;
   }

   /**
    * Converts the score to the result value and switches to the result screen; the caller must
    * already have cleared running.
    */
   private void showResults() {
      this.exitRequested = true;
      // The result is 1000 plus the score, clamped to 1000..9999: score 250 gives 1250, and score
      // 9500 gives 9999.
      this.finalScore = 1000 + this.score;
      if(this.finalScore < 1000) {
         this.finalScore = 1000;
      }

      if(this.finalScore > 9999) {
         this.finalScore = 9999;
      }

      this.midlet.resultScreen.prepareResults();
      this.midlet.resultScreen.setFullScreenMode(true);
      Display.getDisplay(this.midlet).setCurrent(this.midlet.resultScreen);
   }
}
