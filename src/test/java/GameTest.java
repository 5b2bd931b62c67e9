/*
 * Plays whole game scenarios through Phone. Each test starts the MIDlet, often with a save string
 * that puts the game at a chosen level, health, ammo, lives and score. It then presses keys and
 * waits on GameScreen's private fields, which are read by reflection. Positions are fixed-point
 * with 1024 units per tile, so a value shifted right by 10 is a row or a column. Most tests leave
 * through Phone.toMenu, which waits for the game loop to end.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** GameScreen's jobs, played through the MIDlet in the emulator. Level 1 has one enemy tank. */
public class GameTest {
   /**
    * Returns the index of the first entity whose slot 4 is 1, the mark that the kill test sees
    * drop to 0. If there is no such entity, the loop runs until entity indexes past the array and
    * the test fails with that exception.
    */
   private static int enemy(GameScreen game) throws Exception {
      for(int index = 0; ; ++index) {
         if(Phone.entity(game, index)[4] == 1) {
            return index;
         }
      }
   }

   @Test
   public void drivesTurnsStopsAtWallsAndRollsOn() throws Exception {
      Phone.start();
      GameScreen game = Phone.newGame();
      Phone.tap(Phone.right);
      Phone.waitFor("a turn", () -> Phone.num(game, "heading") != 0);
      // A tap turns the heading by a multiple of 6 degrees.
      assertEquals(0, Phone.num(game, "heading") % 6);
      Phone.aim(game, 0);
      int[][] map = (int[][])Phone.get(game, "map");
      int startY = Phone.num(game, "tankY");
      Phone.press(Phone.up);
      Phone.waitFor("two tiles up", () -> Phone.num(game, "tankY") <= startY - 2048);
      Phone.release(Phone.up);
      int releasedY = Phone.num(game, "tankY");
      // coastTimer counts down after the key is released. During that time the tank rolls on up
      // the map, but by at most one tile plus 128 units.
      Phone.waitFor("the roll to end", () -> Phone.num(game, "coastTimer") == 0);
      assertTrue(Phone.num(game, "tankY") < releasedY);
      assertTrue(Phone.num(game, "tankY") >= releasedY - 1024 - 128);

      Phone.aim(game, 90);
      int y = Phone.num(game, "tankY");
      Phone.press(Phone.up);
      int x = -1;
      // Keeps driving right until tankX is unchanged after three frames, which means the tank has
      // stopped.
      while(x != Phone.num(game, "tankX")) {
         x = Phone.num(game, "tankX");
         Phone.frames(game, 3);
      }
      // Codes of 40 and above are walls. The tile a quarter tile (256 units) to the right of the
      // tank is a wall, its own tile is not, and tankY has not changed.
      assertTrue(map[y >> 10][(x + 256) >> 10] >= 40);
      assertTrue(map[y >> 10][x >> 10] < 40);
      assertEquals(y, Phone.num(game, "tankY"));
      // Turned a little towards the wall, the tank slides along it.
      Phone.tap(Phone.left);
      Phone.waitFor("a slide", () -> Phone.num(game, "tankY") < y - 64);
      Phone.release(Phone.up);
      assertEquals(x >> 10, Phone.num(game, "tankX") >> 10);
      Phone.toMenu(game);
   }

   @Test
   public void firingSpendsRoundsAndKillsTheEnemyInTheCrosshair() throws Exception {
      Phone.start();
      GameScreen game = Phone.newGame();
      int enemy = enemy(game);
      // Waits until the enemy's type is 7. Slot 0 of the enemy is then passed to aim as the
      // heading to turn to.
      Phone.waitFor("the enemy to shoot", () -> Phone.type(game, enemy) == 7);
      Phone.aim(game, Phone.entity(game, enemy)[0]);
      Phone.waitFor("the enemy in sight", () -> ((boolean[])Phone.get(game, "targetLocked"))[enemy]);
      Phone.tap(Phone.fire);
      Phone.waitFor("a shot", () -> Phone.num(game, "ammo") < 40);
      Phone.frames(game, 3);
      // A tap is one frame of fire, or two when the key is read twice before its release.
      assertTrue(Phone.num(game, "ammo") >= 38);
      // A single hit kills the enemy: slot 4 goes to 0, the score gains 25 and the type becomes 6.
      assertEquals(0, Phone.entity(game, enemy)[4]);
      assertEquals(25, Phone.num(game, "score"));
      assertEquals(6, Phone.type(game, enemy));
      Phone.waitFor("the hit animation", () -> !((boolean[])Phone.get(game, "active"))[enemy]);
      assertEquals(3, Phone.entity(game, enemy)[6]);
      assertFalse(((boolean[])Phone.get(game, "threatening"))[enemy]);

      // Holding fire empties the ammo. At 0 ammo, firing stays false and the score stays at 25.
      Phone.press(Phone.fire);
      Phone.waitFor("no ammo", () -> Phone.num(game, "ammo") == 0);
      Phone.frames(game, 3);
      assertEquals(0, Phone.num(game, "ammo"));
      assertFalse((Boolean)Phone.get(game, "firing"));
      assertEquals(25, Phone.num(game, "score"));
      Phone.release(Phone.fire);
      Phone.toMenu(game);
   }

   @Test
   public void enemyInSightShootsInStepsOfFive() throws Exception {
      Phone.start();
      GameScreen game = Phone.newGame();
      int[] health = {100};
      // Every reading is checked: health never rises and always stays a multiple of 5. The wait
      // ends at 80, which takes at least four hits.
      Phone.waitFor("hits", () -> {
         int now = Phone.num(game, "health");
         assertTrue(now + " after " + health[0], now <= health[0] && now % 5 == 0);
         health[0] = now;
         return now <= 80;
      });
      int enemy = enemy(game);
      assertTrue(((boolean[])Phone.get(game, "threatening"))[enemy]);
      assertEquals(1, Phone.entity(game, enemy)[5]);
      Phone.toMenu(game);
   }

   @Test
   public void pickupsKeyAndExitClearTheLevelAndTheNextOneStarts() throws Exception {
      Phone.start();
      GameScreen game = Phone.newGame();
      // Straight up from the start: ammo, the key, then the exit.
      Phone.press(Phone.up);
      Phone.waitFor("the ammo", () -> Phone.num(game, "ammo") == 60);
      Phone.waitFor("the key", () -> Phone.num(game, "keyCount") == 1);
      Phone.waitFor("the exit", () -> (Boolean)Phone.get(game, "levelCleared"));
      Phone.release(Phone.up);
      assertEquals(100, Phone.num(game, "score"));
      int health = Phone.num(game, "health");
      Phone.waitFor("level 2", () -> game.level == 2);
      Phone.frames(game, 2);
      // Starting level 2 adds 250 to the 100 held at the exit. The start values then take the new
      // score, the ammo and health held at that moment, and 3 lives.
      assertEquals(350, Phone.num(game, "score"));
      assertEquals(350, game.startScore);
      assertEquals(60, game.startAmmo);
      assertEquals(health, game.startHealth);
      assertEquals(3, game.startLives);
      assertEquals(0, Phone.num(game, "keyCount"));
      assertEquals(LevelLoader.entityCount(2), Phone.num(game, "entityCount"));
      Phone.toMenu(game);
   }

   @Test
   public void healthAddsFortyUpToAHundredAndStaysAtFullHealth() throws Exception {
      // Level 4 starts just below a health box, out of the enemies' sight.
      String[] saves = {"0410004030000", "0403004030000", "0408004030000"};
      // Each save sets level 4, 40 ammo, 3 lives and score 0, with a different health. At 100
      // health the health stays 100 and the box is left behind, 30 gains 40 to reach 70, and 80 is
      // capped at 100.
      int[] after = {100, 70, 100};
      for(int i = 0; i < saves.length; ++i) {
         HeavyForces3D midlet = Phone.startWithSave(saves[i]);
         Phone.choose("Continue");
         GameScreen game = Phone.running(midlet.gameScreen);
         int box = 0;
         // Entity type 2 is the health box.
         while(Phone.type(game, box) != 2) {
            ++box;
         }
         Phone.driveTo(game, Phone.entity(game, box)[2] >> 10, Phone.entity(game, box)[3] >> 10);
         Phone.frames(game, 2);
         assertEquals(saves[i], after[i], Phone.num(game, "health"));
         assertEquals(saves[i], i == 0, ((boolean[])Phone.get(game, "collectible"))[box]);
         Phone.toMenu(game);
      }
   }

   @Test
   public void clearingLevelNineEndsTheGame() throws Exception {
      HeavyForces3D midlet = Phone.startWithSave("0910004030000");
      Phone.choose("Continue");
      GameScreen game = Phone.running(midlet.gameScreen);
      int[][] route = {{10, 3}, {5, 3}, {3, 3}, {3, 6}, {1, 6}, {1, 10}, {1, 6}, {3, 6}, {3, 4}, {1, 4}, {1, 1}};
      for(int i = 0; i < route.length; ++i) {
         Phone.driveTo(game, route[i][0], route[i][1]);
      }
      Phone.waitFor("the result", () -> Phone.current() == midlet.resultScreen);
      assertEquals(1, Phone.num(game, "keyCount"));
      // The result adds 1000 to the score held at the end, and this route earns at least 100
      // points on top of that.
      assertEquals(1000 + Phone.num(game, "score"), game.finalScore);
      assertTrue(game.finalScore >= 1100);
   }

   @Test
   public void noHealthCostsALifeAndTheLastOneEndsTheGame() throws Exception {
      // This save sets level 1, health 10, ammo 40, lives 3 and score 0, so the enemy's hits soon
      // use up the health.
      HeavyForces3D midlet = Phone.startWithSave("0101004030000");
      Phone.choose("Continue");
      GameScreen game = Phone.running(midlet.gameScreen);
      Phone.press(Phone.up);
      Phone.waitFor("the ammo", () -> Phone.num(game, "ammo") == 60);
      Phone.release(Phone.up);
      int[] health = {0};
      Phone.waitFor("a life lost", () -> {
         health[0] = Phone.num(game, "health");
         assertTrue(health[0] >= 0);
         return health[0] > 0 && Phone.num(game, "lives") < 3;
      });
      // Read as the level restarts: its enemy may hit again two frames on.
      assertEquals(10, health[0]);
      Phone.frames(game, 2);
      assertEquals(2, Phone.num(game, "lives"));
      // The restart puts back the start values: the ammo that was picked up is lost, and the tank
      // returns to row 7, column 4.
      assertEquals(40, Phone.num(game, "ammo"));
      assertEquals(1, game.level);
      assertEquals(7, Phone.num(game, "tankY") >> 10);
      assertEquals(4, Phone.num(game, "tankX") >> 10);
      assertEquals(LevelLoader.entityCount(1), Phone.num(game, "entityCount"));
      Phone.toMenu(game);

      // With health 5 and one life, hits end the game, and the result is 1000 because the score is
      // 0.
      HeavyForces3D last = Phone.startWithSave("0100504010000");
      Phone.choose("Continue");
      GameScreen lastGame = Phone.running(last.gameScreen);
      Phone.waitFor("the result", () -> Phone.current() == last.resultScreen);
      assertEquals(0, Phone.num(lastGame, "lives"));
      assertEquals(1000, lastGame.finalScore);
   }

   @Test
   public void helicopterSpawnsBesideTheTankAndClosesIn() throws Exception {
      HeavyForces3D midlet = Phone.startWithSave("0410004030000");
      Phone.choose("Continue");
      GameScreen game = Phone.running(midlet.gameScreen);
      int[][] map = (int[][])Phone.get(game, "map");
      // One frame in 500 tries a spawn.
      Phone.waitFor("a helicopter", 300, () -> Phone.num(game, "spawnedCount") == 1);
      int helicopter = Phone.num(game, "entityCount") - 1;
      int row = Phone.entity(game, helicopter)[2] >> 10;
      int col = Phone.entity(game, helicopter)[3] >> 10;
      // The helicopter appears on floor (code 11) within one tile of the tank's start at row 10,
      // column 1, but never on that tile itself. row * 16 + col names each tile uniquely because
      // maps are at most 12 columns wide.
      assertEquals(11, map[row][col]);
      assertTrue(Math.abs(row - 10) <= 1 && Math.abs(col - 1) <= 1);
      assertNotEquals(10 * 16 + 1, row * 16 + col);

      // Up the map, away from it; it follows to within a tile.
      Phone.press(Phone.up);
      Phone.waitFor("the tank three tiles on", () -> Phone.num(game, "tankY") >> 10 == 7);
      Phone.release(Phone.up);
      Phone.waitFor("the helicopter beside the tank", () -> Math.abs((Phone.entity(game, helicopter)[2] >> 10) - 7) <= 1 && Math.abs((Phone.entity(game, helicopter)[3] >> 10) - 1) <= 1);
      // The helicopter followed the tank, since its row is now smaller than the row where it
      // spawned.
      assertTrue(Phone.entity(game, helicopter)[2] >> 10 < row);
      Phone.toMenu(game);
   }
}
