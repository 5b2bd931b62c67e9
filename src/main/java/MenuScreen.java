/*
 * Draws and runs the two-page menu. prepareMenu fills items with the ids of the current page,
 * paint draws their labels, and keyPressed moves selectedItem through them and passes the chosen
 * id to choose. Choosing toggles the MIDlet's settings, switches page, or hands the display to a
 * GameScreen through startGame. startGame also clears running, so keys stop reaching the menu
 * until running is set again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu (page 0) and the settings (page 1). UP and DOWN move the selection, FIRE chooses.
 */
public final class MenuScreen extends Canvas {
   /**
    * These are the item ids stored in items, and label and choose switch on them. Their order here
    * does not decide the order shown on screen.
    */
   private static final int CONTINUE = 0;
   private static final int NEW_GAME = 1;
   private static final int SETTINGS = 2;
   private static final int EXIT = 3;
   private static final int EFFECTS = 4;
   private static final int MUSIC = 5;
   private static final int BACK = 6;

   private HeavyForces3D midlet;
   public int selectedItem;
   public int menuPage;
   // Keys are taken only while this is set.
   public boolean running;
   /**
    * Holds the ids of the current page in display order. Four slots fit the largest page, which is
    * Continue plus three other items.
    */
   private int[] items;
   private int itemCount;

   public MenuScreen(HeavyForces3D midlet) {
      this.midlet = midlet;
      this.selectedItem = 0;
      this.menuPage = 0;
      this.running = true;
      this.items = new int[4];
   }

   /**
    * Builds the items of menuPage. Continue is offered only while a game is in progress or a saved
    * game waits.
    */
   public void prepareMenu() {
      this.itemCount = 0;
      if(this.menuPage == 0) {
         if(this.midlet.oyunoynaniyor || this.midlet.durdurmakaydi.equals("1")) {
            this.items[this.itemCount++] = CONTINUE;
         }

         this.items[this.itemCount++] = NEW_GAME;
         this.items[this.itemCount++] = SETTINGS;
         this.items[this.itemCount++] = EXIT;
      } else {
         this.items[this.itemCount++] = EFFECTS;
         this.items[this.itemCount++] = MUSIC;
         this.items[this.itemCount++] = BACK;
      }

      this.repaint();
   }

   private String label(int item) {
      switch(item) {
      case CONTINUE:
         return "Continue";
      case NEW_GAME:
         return "New Game";
      case SETTINGS:
         return "Settings";
      case EXIT:
         return "Exit";
      case EFFECTS:
         return "Sound effects: " + (this.midlet.efektdurumu ? "On" : "Off");
      case MUSIC:
         return "Music: " + (this.midlet.muzikdurumu ? "On" : "Off");
      default:
         return "Back";
      }
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      // Anchor 17 is HCENTER | TOP, so each string is centred on half the width. Items stand 30
      // pixels apart, starting at y 120.
      g.drawString(this.menuPage == 0 ? "HEAVY FORCES 3D" : "SETTINGS", this.getWidth() >> 1, 60, 17);

      for(int i = 0; i < this.itemCount; ++i) {
         if(i == this.selectedItem) {
            g.setColor(16763904);
            g.drawString("> " + this.label(this.items[i]) + " <", this.getWidth() >> 1, 120 + i * 30, 17);
         } else {
            g.setColor(16777215);
            g.drawString(this.label(this.items[i]), this.getWidth() >> 1, 120 + i * 30, 17);
         }
      }

   }

   protected void keyPressed(int key) {
      if(!this.running) {
         return;
      }

      // getGameAction maps the phone's key code to a game action, so any key other than UP, DOWN
      // or FIRE only causes a repaint.
      int action = this.getGameAction(key);
      if(action == UP) {
         // Adding itemCount keeps the sum non-negative before the %. With four items, UP on item 0
         // gives (0 + 4 - 1) % 4 = 3, the last item.
         this.selectedItem = (this.selectedItem + this.itemCount - 1) % this.itemCount;
      } else if(action == DOWN) {
         this.selectedItem = (this.selectedItem + 1) % this.itemCount;
      } else if(action == FIRE) {
         this.choose(this.items[this.selectedItem]);
      }

      this.repaint();
   }

   private void choose(int item) {
      if(item == NEW_GAME) {
         // The save is dropped first so that the new GameScreen finds durdurmakaydi at "0" and
         // does not apply the saved game.
         this.midlet.dropSave();
         this.startGame(new GameScreen(this.midlet));
      } else if(item == CONTINUE) {
         // The game in progress goes on with its level state; otherwise a new one applies the save.
         if(this.midlet.oyunoynaniyor && this.midlet.gameScreen != null) {
            this.midlet.gameScreen.paused = false;
            this.startGame(this.midlet.gameScreen);
         } else {
            this.startGame(new GameScreen(this.midlet));
         }

         if(this.midlet.muzikdurumu) {
            this.midlet.startMusic();
         }
      } else if(item == SETTINGS || item == BACK) {
         this.menuPage = item == SETTINGS ? 1 : 0;
         // The selection is reset because the pages differ in length. With Continue shown, page 0
         // has four items, and index 3 would fall past the three items on page 1.
         this.selectedItem = 0;
         this.prepareMenu();
      } else if(item == EFFECTS) {
         // There is no repaint here because keyPressed repaints after choose returns, and label
         // reads the flag at the time it is drawn.
         this.midlet.efektdurumu = !this.midlet.efektdurumu;
      } else if(item == MUSIC) {
         this.midlet.muzikdurumu = !this.midlet.muzikdurumu;
         if(this.midlet.muzikdurumu) {
            this.midlet.startMusic();
         } else {
            try {
               // This is inside a try because musicPlayer stays null if the player could not be
               // created.
               this.midlet.musicPlayer.stop();
            } catch (Exception ex) {}
         }
      } else if(item == EXIT) {
         // running is cleared first so that no key reaches the menu while destroyApp saves any
         // game in progress and the MIDlet ends.
         this.running = false;
         this.midlet.destroyApp(true);
         this.midlet.notifyDestroyed();
      }

   }

   private void startGame(GameScreen game) {
      this.running = false;
      // The game is set here before it is shown, so that pauseApp, destroyApp and ResultScreen
      // reach this game.
      this.midlet.gameScreen = game;
      Display.getDisplay(this.midlet).setCurrent(game);
      game.start();
   }
}
