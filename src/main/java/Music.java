import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The menu music: one MIDI resource played through MMAPI. A phone without a sound device, or a
 * resource that cannot be played, leaves the game silent instead of stopping it.
 */
public final class Music {

    private final String resource;
    private Player player;

    /**
     * @param resource class-path name of the MIDI file, such as "/MENU.mid"
     */
    public Music(String resource) {
        this.resource = resource;
    }

    /**
     * Starts the music from the beginning; loopCount -1 repeats it until close.
     */
    public void play(int loopCount) {
        // Closes first, so a replay never leaves the previous player running.
        close();
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            // A missing resource gives a null stream, which createPlayer rejects; the catch leaves
            // the game silent.
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /**
     * Stops the music and frees the player.
     */
    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            // Cleared so that a second close does nothing.
            player = null;
        }
    }
}
