import javax.microedition.lcdui.Image;

/**
 * An animated figure read from a sprite resource: named animations of frames, each frame a list
 * of layers, each layer a list of regions copied from one image. Board.draw picks the animation
 * and frame, then reads the frame's regions straight from reader and draws the layers whose flag
 * in flips is on.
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
    /** How advance moves the frame; Board.draw sets 2 before each advance. */
    public int playMode;
    /** Offset added to the draw anchor. */
    public int offsetX;
    public int offsetY;
    /** Clip area Board.draw sets before it draws a frame. */
    public Bounds bounds = new Bounds();

    /** Width and height of a clip area. */
    public static final class Bounds {
        public int width;
        public int height;
    }

    /**
     * Creates a sprite over the resource held by reader. x, y, w and h give the frame area
     * (Board and Dialog pass 0, 0, 32, 32) and mode the play mode (they pass 1).
     */
    public Sprite(DataReader reader, int x, int y, int w, int h, int mode) {
        this.reader = reader;
    }

    /** Turns animation on or off; Board and Dialog turn it on once after loading. */
    public void setEnabled(boolean enabled) {
    }

    /** Selects the named animation and fills frameOffsets, frameLayers and frameCount. */
    public void play(String name) {
    }

    /** Moves to the next frame as playMode says. */
    public void advance() {
    }
}
