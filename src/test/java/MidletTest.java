/*
 * Tests the MIDlet's own flow with Phone: the menu on start, New Game and Continue, the result
 * screen, saving on Exit and resuming on the next start, and the settings page. Saves are written
 * as the 13-digit strings that destroyApp produces, so each test can start at a chosen level and
 * score.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The MIDlet's jobs, driven with keys in the emulator. */
public class MidletTest {
   @Test
   public void startShowsTheMenu() throws Exception {
      HeavyForces3D midlet = Phone.start();
      assertSame(midlet.menuScreen, Phone.current());
      assertTrue(midlet.menuScreen.isShown());
   }

   @Test
   public void newGameRunsLevelOne() throws Exception {
      Phone.start();
      GameScreen game = Phone.newGame();
      assertEquals(1, game.level);
      assertEquals(100, Phone.num(game, "health"));
      assertEquals(40, Phone.num(game, "ammo"));
      assertEquals(3, Phone.num(game, "lives"));
      int y = Phone.num(game, "tankY");
      Phone.press(Phone.up);
      Phone.waitFor("the tank to drive", () -> Phone.num(game, "tankY") < y);
      Phone.release(Phone.up);
      Phone.toMenu(game);
   }

   @Test
   public void continueKeepsTheGameInProgress() throws Exception {
      HeavyForces3D midlet = Phone.start();
      GameScreen game = Phone.newGame();
      Phone.press(Phone.up);
      // Waits until the tank leaves row 7, the row where level 1 starts.
      Phone.waitFor("the tank to drive", () -> Phone.num(game, "tankY") < 7 * 1024);
      Phone.release(Phone.up);
      // Waiting out the roll makes y the final position, so Continue can be checked against it.
      Phone.waitFor("the tank to stop", () -> Phone.num(game, "coastTimer") == 0);
      int y = Phone.num(game, "tankY");
      Phone.toMenu(game);
      Phone.choose("Continue");
      assertSame(game, Phone.running(midlet.gameScreen));
      assertEquals(y, Phone.num(game, "tankY"));
      Phone.toMenu(game);
   }

   @Test
   public void rightSoftKeyShowsTheResult() throws Exception {
      // This save sets level 1, health 100, ammo 40, lives 3 and score 150, so the result shows
      // 150 + 1000 = 1150.
      HeavyForces3D midlet = Phone.startWithSave("0110004030150");
      Phone.choose("Continue");
      Phone.running(midlet.gameScreen);
      Phone.tap(Phone.SOFT_RIGHT);
      Phone.waitFor("the result", () -> Phone.current() == midlet.resultScreen);
      assertEquals(1150, Phone.num(midlet.resultScreen, "finalScore"));
      Phone.tap(Phone.fire);
      Phone.waitFor("the menu", () -> Phone.current() == midlet.menuScreen);
      // The game is over: no Continue, and no save for the next start.
      assertEquals(3, Phone.num(midlet.menuScreen, "itemCount"));
      // The restart finds no record in the store, so durdurmakaydi stays "0".
      assertEquals("0", Phone.start().durdurmakaydi);
   }

   @Test
   public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception {
      HeavyForces3D midlet = Phone.startWithSave("0305002520150");
      Phone.choose("Continue");
      GameScreen game = Phone.running(midlet.gameScreen);
      assertEquals(3, game.level);
      assertEquals(50, Phone.num(game, "health"));
      assertEquals(25, Phone.num(game, "ammo"));
      assertEquals(2, Phone.num(game, "lives"));
      assertEquals(150, Phone.num(game, "score"));
      Phone.toMenu(game);
      Phone.choose("Exit");
      // Nothing has changed the start values, so Exit writes back the same save the test began
      // from.
      assertEquals("0305002520150", Phone.savedGame());

      HeavyForces3D next = Phone.start();
      Phone.choose("Continue");
      GameScreen resumed = Phone.running(next.gameScreen);
      assertEquals(3, resumed.level);
      assertEquals(50, Phone.num(resumed, "health"));
      // The resumed game has used up the save, so durdurmakaydi is back to "0".
      assertEquals("0", next.durdurmakaydi);
      Phone.toMenu(resumed);
   }

   @Test
   public void settingsSwitchTheSoundEffects() throws Exception {
      HeavyForces3D midlet = Phone.start();
      // Effects are toggled, not set, so the check compares against the state before the change.
      boolean before = midlet.efektdurumu;
      Phone.choose("Settings");
      Phone.choose("Sound effects");
      assertEquals(!before, midlet.efektdurumu);
      Phone.choose("Back");
      assertEquals(0, midlet.menuScreen.menuPage);
   }
}
