/*
 * Tests a TrigTable of per-degree sine and cosine tables. The tests cover wrapping angles into
 * 0..359, where the tables hold exact zeros, angleTo turning an offset into a heading that agrees
 * with the tables, integer vector length, and a seven-degree crosshair test built on
 * relativeAngle.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrigTableTest {
   private final TrigTable trig = new TrigTable();

   @Test
   public void wrapsAnyAngleIntoOneTurn() {
      assertEquals(330, TrigTable.wrapAngle(-30));
      assertEquals(0, TrigTable.wrapAngle(-360));
      // -721 plus two turns is -1, which wraps to 359.
      assertEquals(359, TrigTable.wrapAngle(-721));
      assertEquals(0, TrigTable.wrapAngle(360));
      assertEquals(5, TrigTable.wrapAngle(725));
   }

   @Test
   public void tablesAreExactOnTheAxesOnly() {
      for(int angle = 0; angle < 360; ++angle) {
         // Each table holds zero at exactly two degrees, and every other entry must be nonzero.
         assertEquals(angle % 180 == 0, this.trig.sin[angle] == 0);
         assertEquals(angle % 180 == 90, this.trig.cos[angle] == 0);
      }
   }

   @Test
   public void angleToFollowsTheCompassAndTheTables() {
      assertEquals(0, this.trig.angleTo(-5000, 0));
      assertEquals(90, this.trig.angleTo(0, 5000));
      assertEquals(180, this.trig.angleTo(5000, 0));
      assertEquals(270, this.trig.angleTo(0, -5000));
      // One point in each quadrant, then every whole degree at tile distance: the angle found
      // points back along (sin, -cos) within a degree.
      assertEquals(45, this.trig.angleTo(-3000, 3000));
      assertEquals(135, this.trig.angleTo(3000, 3000));
      assertEquals(225, this.trig.angleTo(3000, -3000));
      assertEquals(315, this.trig.angleTo(-3000, -3000));
      for(int angle = 0; angle < 360; ++angle) {
         // The offset (-cos, sin) is scaled by four, so angleTo should recover the angle it came
         // from.
         int found = this.trig.angleTo(-this.trig.cos[angle] * 4, this.trig.sin[angle] * 4);
         // This gives the circular distance: found 359 for angle 0 yields wrap(179) - 180 = -1, so
         // the error is 1.
         int error = Math.abs(TrigTable.wrapAngle(found - angle + 180) - 180);
         assertTrue(angle + " gave " + found, error <= 1);
      }
   }

   @Test
   public void magnitudeIsTheLength() {
      assertEquals(5, TrigTable.magnitude(3, -4));
      assertEquals(256, TrigTable.magnitude(0, 256));
   }

   @Test
   public void crosshairHoldsWithinSevenDegreesAcrossTheSeam() {
      // Each row holds the entity angle, the heading, and 1 when they are within seven degrees.
      // For example, 356 and 2 lie six apart across the seam, while 352 and 0 lie eight apart.
      int[][] entityHeadingInside = {{0, 355, 1}, {356, 2, 1}, {358, 4, 1}, {352, 0, 0}, {10, 357, 0}, {0, 8, 0}, {180, 0, 0}, {90, 95, 1}};
      for(int i = 0; i < entityHeadingInside.length; ++i) {
         int entity = entityHeadingInside[i][0];
         int heading = entityHeadingInside[i][1];
         // The heading counts as inside when its relative angle from the lower edge is below 90
         // and from the upper edge is above 90.
         boolean inside = 90 > this.trig.relativeAngle(entity - 7, 90 - heading) && 90 < this.trig.relativeAngle(TrigTable.wrapAngle(entity + 7), 90 - heading);
         assertEquals(entity + " from " + heading, entityHeadingInside[i][2] == 1, inside);
      }
   }
}
