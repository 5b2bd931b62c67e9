/*
 * Checks each of the nine maps against the shape the game needs. A map must be rectangular and at
 * most 12 by 12, use only known tile codes, have walls all round the edge and floor beside each
 * open tile, and hold exactly one start, key and exit. LevelLoader.entityCount must also match the
 * number of entity tiles.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelLoaderTest {
   /** The rules GameScreen's comments set for every map; a broken one kills the game thread. */
   @Test
   public void everyLevelKeepsTheRulesTheGameRestsOn() {
      for(int level = 1; level <= 9; ++level) {
         int[][] map = LevelLoader.loadMap(level);
         int rows = map.length;
         int cols = map[0].length;
         assertTrue(level + ": size", rows <= 12 && cols <= 12);
         // Indexed by tile code, and 50 slots cover the largest code, 41.
         int[] counts = new int[50];
         for(int row = 0; row < rows; ++row) {
            assertEquals(level + ": row length", cols, map[row].length);
            for(int col = 0; col < cols; ++col) {
               int code = map[row][col];
               assertTrue(level + ": code " + code, code == 10 || code == 11 || code == 20 || code == 21 || code >= 30 && code <= 33 || code == 40 || code == 41);
               ++counts[code];
               if(row == 0 || col == 0 || row == rows - 1 || col == cols - 1) {
                  assertTrue(level + ": border " + row + "," + col, code >= 40);
               } else if(code < 40) {
                  boolean floorBeside = false;
                  for(int dy = -1; dy <= 1; ++dy) {
                     for(int dx = -1; dx <= 1; ++dx) {
                        floorBeside |= (dy != 0 || dx != 0) && map[row + dy][col + dx] == 11;
                     }
                  }
                  assertTrue(level + ": no floor beside " + row + "," + col, floorBeside);
               }
            }
         }
         assertEquals(level + ": starts", 1, counts[10]);
         assertEquals(level + ": keys", 1, counts[32]);
         assertEquals(level + ": exits", 1, counts[33]);
         // Codes 20, 21 and 30 to 33 are counted as entities, while start (10), floor (11) and
         // walls (40 and 41) are not.
         int entities = counts[20] + counts[21] + counts[30] + counts[31] + counts[32] + counts[33];
         assertEquals(level + ": entityCount", entities, LevelLoader.entityCount(level));
         assertTrue(level + ": entities", entities <= 5);
      }
   }
}
