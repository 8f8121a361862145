import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode. start() starts it as the MIDlet does; fresh()
 * and restart() make a GameScreen of their own whose frames the test advances itself.
 */
final class Game {

    /**
     * Shared by every test in the run: the emulator and its MIDlet are started once and never
     * stopped.
     */
    private static GameScreen started;
    private static Graphics graphics;

    /** The MIDlet's own GameScreen, running on its game thread. */
    static synchronized GameScreen start() {
        if (started == null) {
            // Runs only on the first call; start() is synchronized so two callers cannot launch
            // the emulator twice.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDlet"});
            // The screen is read only after the MIDlet has set a current displayable; before that
            // getCurrent() gives nothing to cast.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            started = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // An off-screen 176x220 image that frames() renders into, so screens made here draw
            // without the display.
            graphics = Image.createImage(176, 220).getGraphics();
        }
        return started;
    }

    /** A new GameScreen on an empty record store. */
    static GameScreen fresh() {
        start();
        try {
            // Clears the shared store, so the sound question and default options come back as on a
            // first start.
            RecordStore.deleteRecordStore(BaseCanvas.STORE_NAME);
        } catch (Exception e) {
            // nothing stored yet
        }
        return restart();
    }

    /** A new GameScreen on the record store as it is, as when the game is started again. */
    static GameScreen restart() {
        start();
        GameScreen screen = new GameScreen();
        // The new screen uses the running MIDlet, and so the same record store and game.jad
        // properties, and these are set before begin().
        screen.midlet = MIDletBridge.getCurrentMIDlet();
        screen.version = screen.midlet.getAppProperty("MIDlet-Version");
        screen.begin();
        return screen;
    }

    /** Runs frames of a screen made by fresh() or restart(), as the game thread does. */
    static void frames(GameScreen screen, int count) {
        for (int i = 0; i < count; i++) {
            screen.update();
            screen.repeatKeys();
            // Rendering is skipped until the screen reports ready, as on the game thread.
            if (screen.ready) {
                screen.render(graphics);
            }
        }
    }

    /** Presses and releases a key on a screen made by fresh() or restart(). */
    static void press(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        frames(screen, 1);
        screen.keyReleased(keyCode);
        frames(screen, 1);
    }

    /** Runs frames until the condition holds; false after a minute of game time. */
    static boolean until(GameScreen screen, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frames(screen, 1);
        }
        return false;
    }

    /** From a fresh start, answers the sound question with no and runs on to the main menu. */
    static GameScreen toMainMenu() {
        GameScreen screen = fresh();
        until(screen, () -> screen.gameState == 5 && screen.dialog != null && screen.dialog.mode == 8);
        press(screen, -7);
        until(screen, () -> screen.gameState == 7 && screen.ready);
        return screen;
    }

    /** Presses and releases a key of the MIDlet's screen, then lets its game thread see it. */
    static void key(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        // The MIDlet's screen runs its own frames, so the test waits in real time instead of
        // calling frames().
        pause(2);
        screen.keyReleased(keyCode);
        pause(2);
    }

    /** Waits up to thirty seconds for a condition the game thread makes true. */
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
            // Sleeps the given number of frame times plus 10 ms of margin, so the game thread has
            // run at least that many frames.
            Thread.sleep(frames * BaseCanvas.FRAME_TIME + 10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** In a list screen, waits for the list to slide in, moves the cursor to the entry that leads to command and selects it. */
    static void choose(GameScreen screen, int command) {
        frames(screen, 40);
        int at = 0;
        // command must be in the list; otherwise the index runs past the end and throws.
        while (screen.dialog.commands[at] != command) {
            at++;
        }
        while (screen.dialog.commandIndex != at) {
            // '8' moves the cursor one entry down and '2' one up, until it reaches the entry.
            press(screen, screen.dialog.commandIndex < at ? '8' : '2');
        }
        press(screen, '5');
    }

    /** A private field of the game's state that no accessor shows. */
    static Object field(Object owner, String name) {
        try {
            return declared(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field declared(Object owner, String name) throws NoSuchFieldException {
        // Only fields declared on the owner's own class are found, not inherited ones; a wrong
        // name surfaces as an AssertionError.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
