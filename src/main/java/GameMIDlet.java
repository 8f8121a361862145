import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: creates GameScreen, makes it current and sets its game thread going.
 */
public final class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause; the null check keeps one screen and one game thread.
        if (screen == null) {
            screen = new GameScreen();
            // Set before the game thread starts, so that start can read them.
            screen.midlet = this;
            screen.version = getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
