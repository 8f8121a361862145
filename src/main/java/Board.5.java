import javax.microedition.lcdui.Graphics;

// Ball object: isometric projection, movement with bounce and curve,
// boundary clamping, spin bounce height and rendering.
public final class Board {

    // -----------------------------------------------------------------
    public GameScreen screen;
    int mapWidth;
    int mapHeight;

    // Projection origins: world space (centerX/centerY) and screen space (rotMatrix1/rotMatrix2)
    private int centerX;
    private int centerY;
    private int rotMatrix1;
    private int rotMatrix2;

    public int action;

    private int lastCommand;

    public int screenX;
    public int screenY;

    public Sprite frameSetA;

    public int ballX;
    public int ballY;

    private int drawFlags;

    public int extraDelay;

    public boolean grounded;

    public int velX;
    public int velY;

    public int accelX;
    public int accelY;

    private int impulseX;
    private int impulseY;

    public int drawOffsetX;
    public int drawOffsetY;

    private int shadowWidth;
    private int shadowHeight;

    // Current height of the ball above the ground
    public int distance;

    // Spin angle in 8.8 fixed-point degrees, its step per frame (-1 = inactive) and amplitude
    private int spinAngle;
    private int spinStep;
    private int spinAmplitude;

    private int bounceTimer;

    private int bounceDuration;
    private int bounceAmp;

    private boolean exited;

    private int alpha;

    private Player currentPlayer;

    public Player attached;

    private Player activeSprite;

    private int cooldown;

    // Team arrays compared against the attached player's team
    public Player[] teamA;
    public Player[] teamB;
    public Player[] activeTeam;

    // Last detected map-edge contact type (0=none,1=left,2=right)
    public int contactType;
    public int contactX;
    public int contactY;

    // =================================================================
    // Projection / coordinate helpers
    // =================================================================
    // Project world (x,y) to screen coords. Two modes:
    //  flip=false → world to screen (isometric)
    //  flip=true  → screen to world (reverse isometric)
    public final void projectPoint(int x, int y, boolean flip) {
        int outX, outY;
        if (!flip) {
            int dx = x - centerX;
            int dy = y - centerY;
            // 181/256 is about 0.707, the cosine of 45 degrees. With dx=100 and dy=0, rx=70, so
            // the point lands 70 right and 23 up of the screen origin.
            int rx = (dx * 181) >> 8;
            int ry = (dy * 181) >> 8;
            outX = rx + ry + rotMatrix1;
            // Dividing by 3 flattens the rotated vertical axis into the isometric view.
            outY = (ry - rx) / 3 + rotMatrix2;
        } else {
            int dx = x - rotMatrix1;
            int dy = y - rotMatrix2;
            // This multiplies by 3 to undo the division by 3 in the forward branch before rotating
            // back by 45 degrees.
            int dyS = dy * 3;
            int rx = (dx * 181) >> 8;
            int ry = (dyS * 181) >> 8;
            outX = rx - ry + centerX;
            outY = ry + rx + centerY;
        }
        screenX = outX;
        screenY = outY;
    }

    // =================================================================
    // Physics update
    // =================================================================
    private void update(boolean inputActive) {
        extraDelay = 0;
        grounded = false;
        if (cooldown > 0) cooldown--;

        // -------- bounce / knockdown arc --------
        if (bounceTimer > 0) {
            // The arc is centred on half the duration, where scale is exactly 0x110. With duration
            // 20, amp 64 and timer 20, scale is 10*64/20+272 = 304.
            int scale = (bounceTimer - (bounceDuration >> 1)) * bounceAmp / bounceDuration + 0x110;
            // A negative scale would reverse the velocity, so it is floored at zero.
            if (scale < 0) scale = 0;
            velX = (accelX * scale) >> 8;
            velY = (accelY * scale) >> 8;
            ballX += velX;
            ballY += velY;
            bounceTimer--;
            // Only a quarter of the impulse applies while bouncing. Once the velocity reaches the
            // impulse's sign, both are zeroed, so the impulse brakes to a stop but never pushes
            // back.
            velX += impulseX >> 2;
            if (impulseX > 0 && velX > 0)      { impulseX = 0; velX = 0; }
            else if (impulseX < 0 && velX < 0) { impulseX = 0; velX = 0; }
            velY += impulseY >> 2;
            if (impulseY > 0 && velY > 0)      { impulseY = 0; velY = 0; }
            else if (impulseY < 0 && velY < 0) { impulseY = 0; velY = 0; }

            // Contact check at left/right edges when moving horizontally
            contactType = 0;
            if (velX != 0) {
                if (velX < 0) {
                    contactX = 0;
                    contactType = 1;
                    // The left-edge contact is dropped when the attached player's frameSetA is
                    // teamA.
                    if (attached != null && attached.frameSetA == teamA) contactType = 0;
                } else {
                    contactX = mapWidth << 8;
                    contactType = 2;
                    if (attached != null && attached.frameSetA == teamB) contactType = 0;
                }
                int gap = contactX - ballX;
                // This extrapolates along the current direction to where the path meets the edge.
                // The velX != 0 guard above prevents a division by zero.
                contactY = ballY + gap * velY / velX;
            }
        } else {
            velX += impulseX;
            if (impulseX > 0 && velX > 0)       { impulseX = 0; velX = 0; }
            else if (impulseX < 0 && velX < 0)  { impulseX = 0; velX = 0; }
            velY += impulseY;
            if (impulseY > 0 && velY > 0)       { impulseY = 0; velY = 0; }
            else if (impulseY < 0 && velY < 0)  { impulseY = 0; velY = 0; }
            ballX += velX;
            ballY += velY;
        }

        // -------- left/right hold spin --------
        if (attached != null && attached.frameSetA == activeTeam) {
            if (screen.leftPressed && inputActive && alpha >= 0x7F) {
                if (lastCommand == 0xD || lastCommand == 0xE) {
                    // This adds a sideways push at right angles to the velocity. Commands 0xD and
                    // 0xE curve more strongly, by a quarter instead of a sixth.
                    ballX -= velY / 4; ballY += velX / 4;
                } else { ballX -= velY / 6; ballY += velX / 6; }
                // alpha stays within 0..255. Each key only acts while alpha is on its own side of
                // 0x7F.
                alpha += 6; if (alpha > 0xFF) alpha = 0xFF;
            }
            if (screen.rightPressed && inputActive && alpha <= 0x7F) {
                if (lastCommand == 0xD || lastCommand == 0xE) {
                    ballX += velY / 4; ballY -= velX / 4;
                } else { ballX += velY / 6; ballY -= velX / 6; }
                alpha -= 6; if (alpha < 0) alpha = 0;
            }
        }

        // -------- boundary clamping --------
        if (!exited) {
            // Left
            if (ballX < -15360) { ballX = -15360; velX = 0; velY >>= 3; accelX = 0; accelY >>= 3; }
            // Top
            if (ballY < -10880) { ballY = -10880; velX >>= 3; velY = -(velY >> 3); accelX >>= 3; accelY = -(accelY >> 3); }
            // Right
            int limit = 15360 + (mapWidth << 8);
            // Bottom
            int bottom = 10880 + (mapHeight << 8);
            if (ballX > limit)  { ballX = limit; velX = 0; velY >>= 3; accelX = 0; accelY >>= 3; }
            if (ballY > bottom) { ballY = bottom; velX >>= 3; velY = -(velY >> 3); accelX >>= 3; accelY = -(accelY >> 3); }
        } else {
            // The half-width (mapWidth << 7) picks which side's limit applies.
            if (ballX < (mapWidth << 7)) {
                if (ballX < -3840) { ballX = -3840; velX = 0; accelX = 0; distance = 0; }
            } else {
                int limit = (mapWidth << 8) + 3840;
                if (ballX > limit) { ballX = limit; velX = 0; accelX = 0; distance = 0; }
            }
            int middle = mapHeight << 7;
            // Y is held within 24 units of the vertical middle.
            if (ballY < middle - 6144)      { ballY = middle - 6144; velY = 0; accelY = 0; }
            else if (ballY > middle + 6144) { ballY = middle + 6144; velY = 0; accelY = 0; }
        }

        // -------- spin bounce height --------
        if (spinStep != -1) {
            // The angle advances faster after each half turn (46080 = 180 degrees)
            spinAngle += spinStep;
            if (spinAngle > 46080) spinAngle += spinStep;
            if (spinAngle > 92160) spinAngle += spinStep;
            if (spinAngle > 138240) spinAngle += spinStep;
            // The spin ends after 720 degrees and resets the height.
            if (spinAngle > 184320) { spinStep = -1; distance = 0; return; }

            // Reduce the angle to -90..90 degrees for the sine series
            int degrees = spinAngle >> 8;
            int offset = 0;
            int wrapped = degrees % 360;
            int original = wrapped;
            int reduced = wrapped;
            if (wrapped >= 90) {
                if (reduced < 180) {
                    offset = 180;
                    reduced = -reduced;
                } else if (reduced < 270) {
                    offset = -180;
                } else {
                    offset = 360;
                    reduced = -reduced;
                }
            }
            // Degrees to radians in 12-bit fixed point, then a Taylor series for sine
            int radians = (offset + reduced) * 71;
            int square = radians * radians >> 12;
            int cube = radians * square >> 12;
            int fifth = cube * square >> 12;
            int seventh = fifth * square >> 12;
            // The shift by 4 turns 12-bit into 8-bit fixed point. The peak at 90 degrees is 255.
            int sine = (radians - cube / 6 + fifth / 121 - seventh / 5040) >> 4;
            // The sign is discarded just below, so only the absolute sine is used.
            int magnitude = original < 180 ? sine : -sine;
            if (magnitude < 0) {
                magnitude = -magnitude;
            }
            // Each later half turn bounces lower
            int amplitude;
            if (spinAngle < 46080) {
                amplitude = spinAmplitude;
            } else if (spinAngle < 92160) {
                // Each half turn quarters the amplitude of the bounce.
                amplitude = spinAmplitude >> 2;
            } else if (spinAngle < 138240) {
                amplitude = spinAmplitude >> 4;
            } else {
                amplitude = spinAmplitude >> 6;
            }
            // At the sine peak of 255, distance is about twice the amplitude.
            distance = magnitude * amplitude >> 7;
        }
    }

    // =================================================================
    // Rendering
    // =================================================================
    private void drawShadow(Graphics g, int ox, int oy) {
        int worldX = (ballX >> 8) + drawOffsetX;
        int worldY = (ballY >> 8) + drawOffsetY;
        int height = distance;
        int df = drawFlags;
        // lift is half the height, still in 8.8 form. It is shifted by 8 where it is applied to
        // pixel coordinates.
        int lift = height >> 1;
        projectPoint(worldX, worldY, false);
        int sx = screenX - ox;
        int sy = screenY - oy;
        int left = sx - (shadowWidth >> 1);
        int top = sy - (shadowHeight >> 1);
        // Flag 0x100 draws a black shape first. When airborne it stays on the ground as a shadow;
        // otherwise it sits one pixel lower as an outline.
        if ((df & 0x100) != 0) {
            g.setColor(0);
            if (lift > 0) {
                g.setClip(left, top, shadowWidth, shadowHeight);
                g.fillRoundRect(left, top, shadowWidth, shadowHeight, 3, 3);
                top -= lift >> 8;
            } else {
                g.setClip(left, top + 1, shadowWidth, shadowHeight);
                g.fillRoundRect(left, top + 1, shadowWidth, shadowHeight, 3, 3);
            }
        } else if (lift > 0) {
            top -= lift >> 8;
        }
        // Each fill resets the clip, and this leaves the clip set to the final rectangle.
        g.setClip(left, top, shadowWidth, shadowHeight);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(left, top, shadowWidth, shadowHeight, 3, 3);
    }
}
