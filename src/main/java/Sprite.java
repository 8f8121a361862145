import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * An animated figure read from a sprite resource: named animations of frames, each frame a list
 * of layers, each layer a list of regions copied from one image. Board.draw picks the animation
 * and frame, then reads the frame's regions straight from reader and draws the layers whose flag
 * in flips is on.
 * <p>
 * The resource (big-endian, as DataReader reads it) starts with a table: a short animation count,
 * then per animation its name (a DataReader string), a byte frame count and per frame an int, the
 * absolute offset of the frame's data in the resource, and a byte, its layer count with bit 0x80
 * set for a compact frame. The frame data follows, as Board.draw reads it: per layer a short
 * header (layer &lt;&lt; 10 | region count), then per region source x, source y, width, height in
 * the image and destination x, y from the draw anchor, six signed bytes in a compact frame and
 * six shorts otherwise.
 */
public final class Sprite {

    /** Reader over the sprite resource; draw moves its position to a frame's data. */
    public DataReader reader;
    /** Image the regions are copied from; the caller sets it after loading. */
    public Image imageName;
    /** One flag per layer (layer numbers are 6 bits): a layer is drawn only while its flag is on. */
    public boolean[] flips = new boolean[64];
    /** Byte offset of each frame of the current animation in reader. */
    public int[] frameOffsets;
    /** Layer count of each frame of the current animation; bit 0x80 marks a compact frame. */
    public int[] frameLayers;
    /** Number of frames of the current animation. */
    public int frameCount;
    /** Current frame of the current animation. */
    public int frame;
    /**
     * How advance moves the frame: 1 loops through the animation, 2 holds the frame the caller
     * set (Board.draw sets 2 and then the frame it wants before each advance).
     */
    public int playMode;
    /** Offset added to the draw anchor. */
    public int offsetX;
    public int offsetY;
    /** Clip area Board.draw sets before it draws a frame: the screen, set by BaseCanvas.loadSprite. */
    public Bounds bounds = new Bounds();
    /** False while animation is off: advance then leaves the frame. */
    private boolean enabled;
    /** Per animation name an int[][] {frame offsets, frame layer counts}, read once from the table. */
    private final Hashtable animations = new Hashtable();

    /** Width and height of a clip area. */
    public static final class Bounds {
        public int width;
        public int height;
    }

    /**
     * Creates a sprite over the resource held by reader. x, y, w and h give the frame area
     * (Board and Dialog pass 0, 0, 32, 32) and mode the play mode (they pass 1). x and y become
     * the anchor offset; the frames' own destinations place the figure inside the w by h area.
     * Every layer starts switched on.
     */
    public Sprite(DataReader reader, int x, int y, int w, int h, int mode) {
        this.reader = reader;
        offsetX = x;
        offsetY = y;
        playMode = mode;
        for (int i = 0; i < flips.length; i++) {
            flips[i] = true;
        }
        // The count is read once; a count of 0 or below reads no animations, and every play call
        // then leaves frameOffsets and frameLayers null.
        for (int count = reader.readShort(); count > 0; count--) {
            String name = reader.readString();
            int[] offsets = new int[reader.read()];
            int[] layers = new int[offsets.length];
            // Each frame's int offset and byte layer count are read in turn, as the table
            // interleaves them; the frame count byte just read sizes both arrays.
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = reader.readInt();
                layers[i] = reader.read();
            }
            // A name that occurs twice keeps its later entry.
            animations.put(name, new int[][] {offsets, layers});
        }
    }

    /** Turns animation on or off; Board and Dialog turn it on once after loading. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Selects the named animation and fills frameOffsets, frameLayers and frameCount; an unknown
     * name keeps the current animation. It changes nothing else, so callers may use it to learn an
     * animation's frameCount.
     */
    public void play(String name) {
        int[][] animation = (int[][]) animations.get(name);
        if (animation != null) {
            frameOffsets = animation[0];
            frameLayers = animation[1];
            // frame is left as it was, so after a switch to a shorter animation it can point past
            // frameCount until the caller sets it or advance wraps it.
            frameCount = frameOffsets.length;
        }
    }

    /** Moves to the next frame as playMode says. */
    public void advance() {
        if (enabled && playMode == 1) {
            // Wraps to 0 after the last frame: with frameCount 3 the frames run 0, 1, 2, 0. A
            // frame left at or past frameCount by a longer animation also goes to 0, and with
            // frameCount 0 it stays 0.
            frame = frame + 1 < frameCount ? frame + 1 : 0;
        }
    }
}
