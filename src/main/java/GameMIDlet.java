/*
 * Runs the MIDlet start-up sequence. On the first startApp call it shows a SplashScreen and starts
 * its thread, and the static started counter records that this has happened. When the splash
 * finishes, that thread calls initGame and then resumeGame, which create the Display and
 * GameCanvas and then show the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
  
    public Display display;
    public GameCanvas gameScreen;
    public static int started = 0;
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
    public void pauseApp() {}
    
    public void startApp() throws MIDletStateChangeException {
       if(started == 0) {
           new SplashScreen(this).startThread();
           started++;
       }else {
           // Every start after the first one only shows the gameScreen again, using the display
           // and gameScreen that createScreens set when the splash thread called initGame.
           showScreen();
       }
    }
    
    public void createScreens() {
        display = Display.getDisplay(this);
        gameScreen = new GameCanvas(this);
    }
    
    public void showScreen() throws MIDletStateChangeException {
         display.setCurrent(gameScreen);
    }
    
    public void initGame() {
         createScreens();
    }

    public void resumeGame() throws MIDletStateChangeException {
         showScreen();
    }

}
