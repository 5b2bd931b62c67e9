/**
 * Fixed-point sine and cosine, 1024 = 1.0, one entry per whole degree. Angles are compass-style:
 * 0 points up the map (smaller y) and 90 to the right (larger x).
 */
public final class TrigTable {
   public int[] sin = new int[360];
   public int[] cos = new int[360];

   public TrigTable() {
      for(int angle = 0; angle < 360; ++angle) {
         // Rounded to the nearest unit, so the axes come out exactly 0 and 1024.
         this.sin[angle] = (int)Math.floor(Math.sin(Math.toRadians(angle)) * 1024.0D + 0.5D);
         this.cos[angle] = (int)Math.floor(Math.cos(Math.toRadians(angle)) * 1024.0D + 0.5D);
      }

   }

   public static int wrapAngle(int angle) {
      angle %= 360;
      if(angle < 0) {
         angle += 360;
      }

      return angle;
   }

   /**
    * The whole degree whose direction (sin, -cos) lies nearest to (dx, dy): of the angles ahead of
    * it, the one with the smallest sideways offset. CLDC has no atan, so the table is searched.
    */
   public int angleTo(int dy, int dx) {
      int best = 0;
      int bestOffset = Integer.MAX_VALUE;

      for(int angle = 0; angle < 360; ++angle) {
         int offset = Math.abs(dx * this.cos[angle] + dy * this.sin[angle]);
         if(dx * this.sin[angle] - dy * this.cos[angle] > 0 && offset < bestOffset) {
            bestOffset = offset;
            best = angle;
         }
      }

      return best;
   }

   public static int magnitude(int a, int b) {
      return (int)Math.sqrt((double)a * (double)a + (double)b * (double)b);
   }

   /**
    * The angle turned by offset, wrapped into 0..359. With offset 90 - heading the heading itself
    * lands on 90, so smaller results lie left of it and larger ones right.
    */
   public int relativeAngle(int angle, int offset) {
      return wrapAngle(angle + offset);
   }
}
