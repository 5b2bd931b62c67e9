/*
 * Runs the game's lifecycle and holds the state that the screens share. startApp reads any saved
 * game from the record store, sets up a looping MIDI player and shows the menu, from which
 * MenuScreen starts a GameScreen. The public flags are read and written by the screens:
 * oyunoynaniyor marks a game in progress, durdurmakaydi and alinandurdurmaverisi carry the save,
 * and efektdurumu and muzikdurumu hold the settings. destroyApp writes a game in progress back as
 * a digit string, and dropSave deletes it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: keeps the settings, the saved game and the screens, and plays the music.
 */
public final class HeavyForces3D extends MIDlet {
   /**
    * This is the record store that holds the save, and record 1 is the only record read from it.
    */
   private static final String SAVE_STORE = "durdurma";

   public boolean oyunoynaniyor;
   public boolean yenioyunbasladi;
   // "1" while alinandurdurmaverisi holds a saved game that the next game applies.
   public String durdurmakaydi;
   public String alinandurdurmaverisi;
   public boolean efektdurumu;
   public boolean muzikdurumu;
   public Player musicPlayer;
   public MenuScreen menuScreen;
   public ResultScreen resultScreen;
   public GameScreen gameScreen;

   public HeavyForces3D() {
      this.oyunoynaniyor = false;
      this.yenioyunbasladi = false;
      this.durdurmakaydi = "0";
      this.alinandurdurmaverisi = "";
      this.efektdurumu = true;
      this.muzikdurumu = true;
   }

   /**
    * Runs on the first start and again after pauseApp. The save is read before the menu is built
    * so that prepareMenu can offer Continue.
    */
   protected void startApp() {
      Display display = Display.getDisplay(this);
      // After pauseApp, what was showing comes back.
      if(this.menuScreen != null) {
         display.setCurrent(display.getCurrent());
         return;
      }

      try {
         // With false the store is not created, so on a first start this throws and the catch
         // records that there is no save.
         RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
         this.alinandurdurmaverisi = new String(store.getRecord(1));
         this.durdurmakaydi = "1";
         store.closeRecordStore();
      } catch (Exception ex) {
         this.durdurmakaydi = "0";
      }

      try {
         InputStream stream = this.getClass().getResourceAsStream("/sesler/muzik.mid");
         this.musicPlayer = Manager.createPlayer(stream, "audio/midi");
         // A loop count of -1 repeats the music until it is stopped. If the resource or the player
         // fails, musicPlayer stays null and the catch in startMusic absorbs later calls.
         this.musicPlayer.setLoopCount(-1);
      } catch (Exception ex) {}

      if(this.muzikdurumu) {
         this.startMusic();
      }

      this.menuScreen = new MenuScreen(this);
      this.resultScreen = new ResultScreen(this);
      this.menuScreen.prepareMenu();
      this.menuScreen.setFullScreenMode(true);
      display.setCurrent(this.menuScreen);
   }

   protected void pauseApp() {
      if(this.oyunoynaniyor && this.gameScreen != null) {
         this.gameScreen.paused = true;
      }

   }

   /**
    * A game in progress is saved with the values a death would restore, as 13 digits: level 2,
    * health 3, ammo 3, lives 1, score 4.
    */
   protected void destroyApp(boolean unconditional) {
      if(this.oyunoynaniyor && this.gameScreen != null) {
         GameScreen game = this.gameScreen;
         // For example, level 3, health 50, ammo 25, lives 2 and score 150 give 03, 050, 025, 2
         // and 0150, so the save is 0305002520150.
         String save = pad(game.level, 2) + pad(game.startHealth, 3) + pad(game.startAmmo, 3) + pad(game.startLives, 1) + pad(game.startScore, 4);
         // The store is deleted first so that the new record gets id 1 in a fresh store, which is
         // the id startApp reads.
         this.dropSave();
         try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            store.addRecord(save.getBytes(), 0, save.length());
            store.closeRecordStore();
         } catch (Exception ex) {}

         this.oyunoynaniyor = false;
      }

      try {
         this.musicPlayer.stop();
      } catch (Exception ex) {}

   }

   public void startMusic() {
      try {
         this.musicPlayer.start();
      } catch (Exception ex) {}

   }

   /**
    * Forgets the saved game, in memory and in the record store.
    */
   public void dropSave() {
      this.durdurmakaydi = "0";
      try {
         RecordStore.deleteRecordStore(SAVE_STORE);
      } catch (Exception ex) {}

   }

   /**
    * Left-pads with zeros to width, so pad(7, 3) is 007. A value that is already as wide or wider,
    * such as pad(1234, 3), comes back unchanged.
    */
   private static String pad(int value, int width) {
      String text = String.valueOf(value);
      while(text.length() < width) {
         text = "0" + text;
      }

      return text;
   }
}
