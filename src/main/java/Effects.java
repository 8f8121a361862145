/**
 * The confetti shown after a goal. clear() throws a new set of pieces from above the top of the
 * screen; GameScreen's render moves them and drops each one that has fallen past the bottom.
 */
public final class Effects {

    /** Number of slots in particles. */
    public int count = 40;
    /** The pieces; a slot is null once its piece has fallen out of sight. */
    public Particle[] particles = new Particle[count];
    private final GameScreen screen;

    public Effects(GameScreen screen) {
        this.screen = screen;
        // Every slot holds a piece from the start.
        clear();
    }

    /**
     * Replaces every slot with a fresh piece at a random place above the screen.
     */
    public void clear() {
        for (int i = 0; i < count; i++) {
            Particle p = new Particle();
            // Widths 3 to 6 and heights 2 to 4; speeds below are 2 to 5 per frame.
            p.maxWidth = 3 + screen.nextRandom(4);
            p.minWidth = 1;
            p.width = p.maxWidth;
            p.height = 2 + screen.nextRandom(3);
            p.rate = 1;
            p.centerX = screen.nextRandom(screen.width);
            p.posX = p.centerX - (p.width >> 1);
            // Starts up to half a screen above the top, so the pieces come into sight at different
            // times.
            p.posY = -p.height - screen.nextRandom(screen.height >> 1);
            p.speedY = 2 + screen.nextRandom(4);
            p.limitY = screen.height;
            // The OR raises each channel to at least 0x40, so no piece is near black.
            p.color = 0x404040 | screen.nextRandom(0x1000000);
            p.growing = screen.nextRandom(2) == 0;
            particles[i] = p;
        }
    }
}
