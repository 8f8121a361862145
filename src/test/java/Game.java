import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, as the MIDlet does, and
 * drives it with key events.
 */
final class Game {

    private static GameScreen screen;

    static synchronized GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return screen;
    }

    /** Presses and releases a key, then lets the game thread see it. */
    static void key(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        pause(2);
        screen.keyReleased(keyCode);
        pause(2);
    }

    /** Waits up to ten seconds for a condition the game thread makes true. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(1);
        }
        return false;
    }

    static void pause(int frames) {
        try {
            Thread.sleep(frames * BaseCanvas.FRAME_TIME + 10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
