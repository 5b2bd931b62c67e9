import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the final score of the game that ended; any key goes back to the menu.
 */
public final class ResultScreen extends Canvas {
   private HeavyForces3D midlet;
   private int finalScore;

   public ResultScreen(HeavyForces3D midlet) {
      this.midlet = midlet;
      this.finalScore = 0;
   }

   /**
    * Takes the ended game's score. No game is in progress any more and no save waits, so the menu
    * offers no Continue.
    */
   public void prepareResults() {
      this.finalScore = this.midlet.gameScreen.finalScore;
      this.midlet.oyunoynaniyor = false;
      this.midlet.dropSave();
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      g.drawString("RESULT", this.getWidth() >> 1, 80, 17);
      g.drawString("Score: " + this.finalScore, this.getWidth() >> 1, 120, 17);
      g.drawString("Press any key", this.getWidth() >> 1, 200, 17);
   }

   protected void keyPressed(int key) {
      MenuScreen menu = this.midlet.menuScreen;
      menu.selectedItem = 0;
      menu.menuPage = 0;
      menu.prepareMenu();
      menu.setFullScreenMode(true);
      Display.getDisplay(this.midlet).setCurrent(menu);
      menu.running = true;
   }
}
