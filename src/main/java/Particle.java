/**
 * One piece of confetti of the goal celebration. Effects places it; GameScreen's render draws
 * it as a rectangle and moves it down while its width swings between minWidth and maxWidth.
 */
public final class Particle {

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int color;
    /** The piece expires once posY passes this line. */
    public int limitY;
    public int tick;
    /** Width change per frame. */
    public int rate;
    public int minWidth;
    public int maxWidth;
    /**
     * Middle of the piece across; Effects sets posX to centerX minus half the width.
     */
    public int centerX;
    public int speedY;
    /**
     * Which way the width changes; Effects picks either at random.
     */
    public boolean growing;
    public boolean expired;
}
