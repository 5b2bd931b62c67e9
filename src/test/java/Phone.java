import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Drives the MIDlet in MicroEmulator's headless phone, as the tests' player: starts it, presses
 * keys and waits for what the game shows. Game state is only read.
 */
final class Phone {
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static int up, down, left, right, fire;
   private static Common emulator;

   /** Starts the MIDlet, or starts it again in the same emulator (its record store stays). */
   static HeavyForces3D start() throws Exception {
      Object old = MIDletBridge.getCurrentMIDlet();
      if(emulator == null) {
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "HeavyForces3D"});
         Field instance = Common.class.getDeclaredField("instance");
         instance.setAccessible(true);
         emulator = (Common)instance.get(null);
      } else {
         emulator.initMIDlet(true);
      }

      waitFor("the menu", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof HeavyForces3D && current() == midlet().menuScreen);
      Canvas menu = midlet().menuScreen;
      up = menu.getKeyCode(Canvas.UP);
      down = menu.getKeyCode(Canvas.DOWN);
      left = menu.getKeyCode(Canvas.LEFT);
      right = menu.getKeyCode(Canvas.RIGHT);
      fire = menu.getKeyCode(Canvas.FIRE);
      return midlet();
   }

   /** Starts the MIDlet with a saved game waiting in its record store. */
   static HeavyForces3D startWithSave(String save) throws Exception {
      // A fresh MIDlet first: one that ends with a game in progress saves that game.
      start();
      try {
         RecordStore.deleteRecordStore("durdurma");
      } catch(RecordStoreNotFoundException none) {
      }
      RecordStore store = RecordStore.openRecordStore("durdurma", true);
      store.addRecord(save.getBytes(), 0, save.length());
      store.closeRecordStore();
      return start();
   }

   static String savedGame() throws Exception {
      RecordStore store = RecordStore.openRecordStore("durdurma", false);
      String save = new String(store.getRecord(1));
      store.closeRecordStore();
      return save;
   }

   static HeavyForces3D midlet() {
      return (HeavyForces3D)MIDletBridge.getCurrentMIDlet();
   }

   static Displayable current() {
      return Display.getDisplay(midlet()).getCurrent();
   }

   static void press(int key) throws Exception {
      MIDlet sent = MIDletBridge.getCurrentMIDlet();
      Display display = Display.getDisplay(sent);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
      handled(sent, display);
   }

   static void release(int key) throws Exception {
      MIDlet sent = MIDletBridge.getCurrentMIDlet();
      Display display = Display.getDisplay(sent);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      handled(sent, display);
   }

   /**
    * Key events queue up on the phone's event thread: waits until those sent so far are handled.
    * Both are taken before the key is sent, as the MIDlet may end on it.
    */
   private static void handled(MIDlet sent, Display display) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      display.callSerially(done::countDown);
      // A MIDlet that ends on the key handles nothing after it.
      waitFor("the key to be handled", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != sent);
   }

   static void tap(int key) throws Exception {
      MIDlet sent = MIDletBridge.getCurrentMIDlet();
      press(key);
      if(MIDletBridge.getCurrentMIDlet() == sent) {
         release(key);
      }
   }


   /** Moves the menu's selection to the item with that label and chooses it. */
   static void choose(String label) throws Exception {
      MenuScreen menu = midlet().menuScreen;
      Method name = MenuScreen.class.getDeclaredMethod("label", int.class);
      name.setAccessible(true);
      for(int i = 0; i < 8; ++i) {
         int item = ((int[])get(menu, "items"))[menu.selectedItem];
         if(((String)name.invoke(menu, item)).startsWith(label)) {
            tap(fire);
            return;
         }
         tap(down);
      }
      fail("no menu item " + label);
   }

   /** New Game from the menu; returns once the level is loaded and running. */
   static GameScreen newGame() throws Exception {
      choose("New Game");
      return running(midlet().gameScreen);
   }

   static GameScreen running(GameScreen game) throws Exception {
      waitFor("the game to run", () -> current() == game && game.thread != null && !game.loading && get(game, "map") != null && num(game, "frameCounter") >= 0);
      return game;
   }

   /** Leaves the game with the left soft key and waits until its loop has ended. */
   static void toMenu(GameScreen game) throws Exception {
      Thread loop = game.thread;
      tap(SOFT_LEFT);
      waitFor("the menu", () -> current() == midlet().menuScreen);
      loop.join(10000);
   }

   static Object get(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static int num(Object owner, String name) throws Exception {
      return ((Integer)get(owner, name)).intValue();
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition) throws Exception {
      waitFor(what, 60, condition);
   }

   static void waitFor(String what, int seconds, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         Thread.sleep(2);
      }
   }

   /** Turns with taps of LEFT/RIGHT until the heading is within 3 degrees of the angle. */
   static void aim(GameScreen game, int angle) throws Exception {
      for(int i = 0; i < 200; ++i) {
         int heading = num(game, "heading");
         int diff = TrigTable.wrapAngle(angle - heading + 180) - 180;
         if(Math.abs(diff) <= 3) {
            return;
         }
         tap(diff > 0 ? right : left);
         waitFor("a turn", () -> num(game, "heading") != heading);
      }
      fail("could not aim at " + angle);
   }

   /** Waits for the game loop to run that many more frames. */
   static void frames(GameScreen game, int count) throws Exception {
      for(int i = 0; i < count; ++i) {
         int frame = num(game, "frameCounter");
         waitFor("a frame", () -> num(game, "frameCounter") != frame);
      }
   }

   static int[] entity(GameScreen game, int index) throws Exception {
      return ((int[][])get(game, "entities"))[index];
   }

   static int type(GameScreen game, int index) throws Exception {
      return ((int[])get(game, "enemyType"))[index];
   }

   /** As a player would: aims at each living enemy that shoots at the tank and fires until it dies. */
   static void fightBack(GameScreen game) throws Exception {
      for(int index = 0; index < num(game, "entityCount"); ++index) {
         if(entity(game, index)[4] == 1 && ((boolean[])get(game, "threatening"))[index]) {
            aim(game, entity(game, index)[0]);
            frames(game, 2);
            if(((boolean[])get(game, "targetLocked"))[index]) {
               press(fire);
               for(int frame = 0; frame < 10 && entity(game, index)[4] == 1; ++frame) {
                  frames(game, 1);
               }
               release(fire);
            }
         }
      }
   }

   /** Drives to the centre of a tile: aims, drives, lets it roll to a stop, and again. */
   static void driveTo(GameScreen game, int row, int col) throws Exception {
      TrigTable trig = new TrigTable();
      for(int i = 0; i < 60; ++i) {
         int dy = (row << 10) + 512 - num(game, "tankY");
         int dx = (col << 10) + 512 - num(game, "tankX");
         if(TrigTable.magnitude(dx, dy) < 400) {
            return;
         }
         // Fights only on the way: on the exit the tank no longer turns.
         fightBack(game);
         aim(game, trig.angleTo(dy, dx));
         int startX = num(game, "tankX");
         int startY = num(game, "tankY");
         press(up);
         waitFor("the tank to move", () -> TrigTable.magnitude(num(game, "tankX") - startX, num(game, "tankY") - startY) + num(game, "coastTimer") * 64 + 128 >= TrigTable.magnitude(dx, dy) || !(Boolean)get(game, "levelActive"));
         release(up);
         waitFor("the tank to stop", () -> num(game, "coastTimer") == 0);
      }
      fail("could not reach " + row + "," + col);
   }
}
