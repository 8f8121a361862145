import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas GameScreen extends. It runs the game thread (start once, then update,
 * a repaint and render each frame), turns key events into the flags the screens read, keeps
 * stateValues in the record store and loads images, data, sprites and music from the JAR.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Length of one frame in milliseconds. */
    static final int FRAME_TIME = 60;
    /** Frames a key must stay down before its Held flag is first set. */
    static final int REPEAT_DELAY = 8;
    /** Frames between two Held flags while a key stays down. */
    static final int REPEAT_RATE = 3;
    /** Number of entries in stateValues: one more than the highest index the code uses. */
    static final int STATE_SIZE = 458;
    /**
     * Record store name; its record 1 holds stateValues as big-endian ints, 4 bytes each.
     */
    static final String STORE_NAME = "state";

    public int width;
    public int height;
    public int gameState;
    /** False while a screen is being rebuilt; render is skipped until it is true. */
    public boolean ready;
    /** The saved settings, profile and progress, one record in the record store. */
    public int[] stateValues;
    public MIDlet midlet;
    public String version;

    /** Right soft key: back, no, pause. */
    public boolean confirmPressed;
    /** Left soft key: OK, yes. */
    public boolean firePressed;
    /** FIRE or 5. */
    public boolean selectPressed;
    public boolean selectHeld;
    public boolean upPressed;
    public boolean upHeld;
    public boolean downPressed;
    public boolean downHeld;
    public boolean leftPressed;
    public boolean leftHeld;
    public boolean rightPressed;
    public boolean rightHeld;
    public boolean key0;
    public boolean key1;
    public boolean key2;
    public boolean key3;
    public boolean key4;
    public boolean key5;
    public boolean key6;
    public boolean key7;
    public boolean key8;
    public boolean key9;
    /** Keys 1, 3, 7 and 9: the diagonals of the match. */
    public boolean keyUpLeft;
    public boolean keyUpRight;
    public boolean keyDownLeft;
    public boolean keyDownRight;
    public boolean passPending;
    public boolean pendingAttention;

    private final Random random = new Random();
    private final Hashtable images = new Hashtable();
    /** Serialises update and render, which share readers and state. */
    final Object frameLock = new Object();
    /** The key that is down, or 0; it drives the Held flags. */
    private int downKey;
    /**
     * Frames downKey has been down, counted by repeatKeys; keyReleased compares it with
     * REPEAT_DELAY to tell a tap from a hold.
     */
    private int downFrames;
    /** A key released before any update saw its press; its flags are cleared after the next update. */
    private int releasedKey;

    public abstract void start();

    public abstract void update();

    public abstract void render(Graphics g);

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The game thread: reads the record store, calls start once, then runs one frame per
     * FRAME_TIME milliseconds.
     */
    public void run() {
        begin();
        while (true) {
            // Taken before update so that the sleep covers the frame's own work: a frame that took
            // 45 ms sleeps 15.
            long frameStart = System.currentTimeMillis();
            synchronized (frameLock) {
                update();
                repeatKeys();
            }
            // Outside frameLock: serviceRepaints waits for paint, and paint takes frameLock
            // itself.
            repaint();
            serviceRepaints();
            long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            try {
                // At least 1 ms, so an overlong frame still lets the key and paint threads in.
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread for good.
                return;
            }
        }
    }

    /**
     * Takes the screen size, reads the record store and calls start.
     */
    void begin() {
        width = getWidth();
        height = getHeight();
        // Before start, so that start sees the saved values.
        loadState();
        synchronized (frameLock) {
            start();
        }
    }

    protected void paint(Graphics g) {
        synchronized (frameLock) {
            if (ready) {
                render(g);
            }
        }
    }

    /** Key events come on another thread: they wait for the frame, so that no update misses a tap. */
    protected void keyPressed(int keyCode) {
        synchronized (frameLock) {
            downKey = keyCode;
            // A new press restarts the repeat delay; a second key pressed while one is down takes
            // over the Held flags.
            downFrames = 0;
            setKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (frameLock) {
            // Only the release of the tracked key stops the repeat; releasing an earlier key
            // leaves the later one repeating.
            if (keyCode == downKey) {
                downKey = 0;
            }
            // A release no update has seen yet is cleared now, so only one key waits at a time.
            if (releasedKey != 0) {
                setKey(releasedKey, false);
            }
            // Its flags stay set until after the next update, so a tap shorter than a frame is
            // still seen.
            releasedKey = keyCode;
            // In a match FIRE or 5 acts on release: a tap is a press (pass), a hold the charge of a shot.
            if (gameState == 200 && action(keyCode) == FIRE && downFrames < REPEAT_DELAY) {
                selectPressed = true;
            }
        }
    }

    /**
     * After an update: clears the flags of a released key, and sets the Held flag of the key that
     * is down every REPEAT_RATE frames once it has been down REPEAT_DELAY frames.
     */
    void repeatKeys() {
        if (releasedKey != 0) {
            setKey(releasedKey, false);
            releasedKey = 0;
        }
        // ++downFrames runs only while a key is down. With delay 8 and rate 3, Held is set on
        // frames 8, 11, 14 and so on.
        if (downKey != 0 && ++downFrames >= REPEAT_DELAY && (downFrames - REPEAT_DELAY) % REPEAT_RATE == 0) {
            setHeld(downKey);
        }
    }

    /**
     * Sets or clears the Pressed and digit flags of one key.
     */
    private void setKey(int keyCode, boolean down) {
        // The soft keys set only their own flag and never a game action.
        if (keyCode == -6) {
            firePressed = down;
            return;
        }
        if (keyCode == -7) {
            confirmPressed = down;
            return;
        }
        switch (keyCode) {
            case KEY_NUM0: key0 = down; return;
            // The diagonal digits return here and never reach the game-action switch.
            case KEY_NUM1: key1 = down; keyUpLeft = down; return;
            case KEY_NUM2: key2 = down; break;
            case KEY_NUM3: key3 = down; keyUpRight = down; return;
            case KEY_NUM4: key4 = down; break;
            case KEY_NUM5: key5 = down; break;
            case KEY_NUM6: key6 = down; break;
            case KEY_NUM7: key7 = down; keyDownLeft = down; return;
            case KEY_NUM8: key8 = down; break;
            case KEY_NUM9: key9 = down; keyDownRight = down; return;
            default: break;
        }
        switch (action(keyCode)) {
            // A release clears the Held flag; a press leaves it as it is until repeatKeys sets it.
            case UP: upPressed = down; upHeld &= down; break;
            case DOWN: downPressed = down; downHeld &= down; break;
            case LEFT: leftPressed = down; leftHeld &= down; break;
            case RIGHT: rightPressed = down; rightHeld &= down; break;
            // In a match a FIRE press never sets selectPressed; keyReleased sets it for a tap.
            case FIRE: selectPressed = down && gameState != 200; selectHeld &= down; break;
            default: break;
        }
    }

    private void setHeld(int keyCode) {
        // The diagonals have no Held flag: they are set again, as release() may have dropped them.
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
            setKey(keyCode, true);
        }
        switch (action(keyCode)) {
            case UP: upHeld = true; break;
            case DOWN: downHeld = true; break;
            case LEFT: leftHeld = true; break;
            case RIGHT: rightHeld = true; break;
            case FIRE: selectHeld = true; break;
            default: break;
        }
    }

    /**
     * The game action of a key; 2, 4, 5, 6 and 8 count as the directions and FIRE.
     */
    private int action(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM5: return FIRE;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            default: break;
        }
        // getGameAction throws for codes that are not keys; 0 stands for no action.
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Drops every pending key flag, so that one press neither acts twice nor reaches the next
     * screen.
     */
    public void release() {
        confirmPressed = firePressed = selectPressed = selectHeld = false;
        upPressed = upHeld = downPressed = downHeld = false;
        leftPressed = leftHeld = rightPressed = rightHeld = false;
        key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
        keyUpLeft = keyUpRight = keyDownLeft = keyDownRight = false;
        passPending = pendingAttention = false;
    }

    /**
     * Reads stateValues from the record store; all zeros when nothing was saved yet.
     */
    private void loadState() {
        // A fresh array each time. Values a short or missing record does not cover stay 0.
        stateValues = new int[STATE_SIZE];
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] bytes = store.getRecord(1);
                DataReader in = new DataReader(bytes);
                // Only whole ints present are read: a 400-byte record fills entries 0 to 99. Bytes
                // past STATE_SIZE ints are ignored.
                for (int i = 0; i < STATE_SIZE && i < bytes.length >> 2; i++) {
                    stateValues[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole of stateValues to its record.
     */
    public void fillState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is always 4 * STATE_SIZE bytes, 1832.
            for (int i = 0; i < stateValues.length; i++) {
                out.writeInt(stateValues[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first addRecord in a new store gets id 1, the id loadState reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A random number from 0 to |bound| - 1; 0 when bound is 0.
     */
    public int nextRandom(int bound) {
        // >>> 1 clears the sign bit, so the remainder is never negative; bound -5 still gives 0 to
        // 4.
        return bound == 0 ? 0 : (random.nextInt() >>> 1) % bound;
    }

    /**
     * The integer square root: the largest r with r * r <= value (0 for negative values).
     */
    public static int isqrt(int value) {
        int root = 0;
        // One bit at a time from the top. For value 10, 2 is kept (4 <= 10), then 3 (9 <= 10), so
        // the result is 3.
        for (int bit = 1 << 15; bit != 0; bit >>= 1) {
            int next = root | bit;
            // next * next > 0 rejects squares that wrapped past the int range: 46341 * 46341 and
            // 49152 * 49152 both turn negative.
            if (next * next <= value && next * next > 0) {
                root = next;
            }
        }
        return root;
    }

    /**
     * The image /NAME.png, loaded once and kept; null when it does not exist.
     */
    public Image loadImage(String name) {
        // Only images that load are cached, so a missing name is looked up again on every call.
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                images.put(name, image);
            } catch (IOException e) {
                return null;
            }
        }
        return image;
    }

    /**
     * The palette image /BASE.png with its PLTE chunk replaced by the bytes of the resource
     * PALETTE (3 bytes per colour); null when either is missing.
     */
    public Image loadRecoloredImage(String base, String palette) {
        // The key "base/palette" keeps recolourings apart from the plain images in the same table.
        String key = base + "/" + palette;
        Image image = (Image) images.get(key);
        if (image != null) {
            return image;
        }
        byte[] png = readResource("/" + base + ".png");
        byte[] colors = readResource("/" + palette);
        if (png == null || colors == null) {
            return null;
        }
        DataReader chunks = new DataReader(png);
        // Skips the 8-byte PNG signature. Each chunk is length (4), type (4), data and CRC (4),
        // hence length + 12 below.
        int at = 8;
        while (at + 8 <= png.length) {
            chunks.position = at;
            int length = chunks.readInt();
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                // The chunk length is kept. A shorter palette leaves the rest of the old colours;
                // a longer one is cut off.
                System.arraycopy(colors, 0, png, at + 8, Math.min(length, colors.length));
                // The chunk CRC covers the type and the data but not the length.
                int crc = crc(png, at + 4, length + 4);
                for (int i = 0; i < 4; i++) {
                    // The CRC is written big-endian right after the data: shifts of 24, 16, 8 and
                    // 0.
                    png[at + 8 + length + i] = (byte) (crc >>> 24 - 8 * i);
                }
                // Only the first PLTE chunk is changed.
                break;
            }
            at += length + 12;
        }
        // Without a PLTE chunk the bytes are decoded unchanged.
        image = Image.createImage(png, 0, png.length);
        images.put(key, image);
        return image;
    }

    /**
     * The CRC-32 of a PNG chunk's type and data.
     */
    private static int crc(byte[] bytes, int offset, int length) {
        // The CRC-32 that PNG uses: reflected polynomial 0xedb88320, started at all ones and
        // inverted at the end.
        int c = -1;
        for (int i = offset; i < offset + length; i++) {
            c ^= bytes[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            }
        }
        return ~c;
    }

    /**
     * A reader at position 0 over the whole resource /NAME; null when it does not exist.
     */
    public DataReader openReader(String name) {
        byte[] bytes = readResource("/" + name);
        return bytes == null ? null : new DataReader(bytes);
    }

    /**
     * An animated sprite whose frame data is the resource /NAME, clipped to the screen.
     */
    public Sprite loadSprite(String name, int x, int y, int frameWidth, int frameHeight, int mode) {
        Sprite sprite = new Sprite(openReader(name), x, y, frameWidth, frameHeight, mode);
        // Set after construction; the sprite is clipped to the whole screen.
        sprite.bounds.width = width;
        sprite.bounds.height = height;
        return sprite;
    }

    /**
     * The music /NAME.mid.
     */
    public Music loadMusic(String name) {
        return new Music("/" + name + ".mid");
    }

    private byte[] readResource(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops when read returns -1 at the end, or 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
