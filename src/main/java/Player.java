/**
 * One unit on the pitch, owned by a Board. Board reads and writes these fields directly while it
 * runs the match and draws it; the methods are the unit's own steps, which Board calls by name.
 * Positions and offsets carry 8 fractional bits, like the ball's, and directions are 0 to 7 as in
 * Board.getDirection.
 */
public final class Player {

    /** The board this unit plays on. */
    public Board board;
    /** The array of this unit's own team: Board.teamA or Board.teamB. */
    public Player[] team;
    /** 1 for the unit drawn with the goalkeeper sprite (slot 0 of each team). */
    public int kind;
    /** Rating 0 to 100; Board passes the team's 50 to 80 rating at construction. */
    public int skill;
    /** Formation role byte from the "P" table; role 1 plays as goalkeeper. */
    public int role;

    /** Position. */
    public int x;
    public int y;
    /** Position before the last move. */
    public int prevX;
    public int prevY;
    /** Draw offset subtracted from the position before projection and depth sorting. */
    public int offX;
    public int offY;
    /** Formation home spot. */
    public int homeX;
    public int homeY;
    /** Spot to run to when the team attacks, relative to the home spot. */
    public int attackOffsetX;
    public int attackOffsetY;
    /** Spot to run to when the team defends, relative to the home spot. */
    public int defendOffsetX;
    public int defendOffsetY;
    /** Spot a teammate passes toward when Board ranks pass candidates. */
    public int targetX;
    public int targetY;
    /** Reference point Board compares with the ball when it ranks the leader of a team. */
    public int ballX;
    public int ballY;

    /** Direction the unit moves or turns to, 0 to 7. */
    public int direction;
    /** Direction the unit faces, 0 to 7. */
    public int facing;
    /** Kind of the current move; Board tests it against 0, 4 and 32. */
    public int moveType;
    /** How a goalkeeper holds the ball: 0 not held, 1 or 2 held. */
    public int holdMode;
    /** Frames the ball has been held; Board resets it to 0. */
    public int holdTime;
    /** Set once startSpecialMove has been called for the current move. */
    public boolean specialMove;

    /**
     * True while the unit is on the pitch. A sent-off unit is set false; only units on the pitch
     * take set pieces, get ranked and are drawn. GameScreen saves it per unit across half time.
     */
    public boolean inPlay = true;
    /** The unit a pass or kick is aimed at. */
    public boolean targeted;
    /** Set when the unit has touched the ball in the current contact. */
    public boolean contacted;
    /** Picked by the per-frame ranking as the unit that goes for the ball. */
    public boolean chosen;
    /** First of its team in the per-frame ranking on ballX/ballY. */
    public boolean leader;
    /**
     * Per-frame highlight, cleared every frame: set on the human side's chosen unit while it is
     * close enough to tackle the carrier, and drawn with a yellow bar.
     */
    public boolean marked;
    /** True while the unit takes part in a walk-on or celebration line-up (actions 26 and 27). */
    public boolean activeSprite;
    /** Per-action flags that Board clears when it lays out a set piece. */
    public boolean blockedA;
    public boolean blockedB;
    public boolean blockedC;
    /** Member of a free-kick wall. */
    public boolean follower;

    /** Current animation id; Board.draw maps it to an animation name. */
    public int animId;
    /** Bits 0 to 7: frame index of the animation; the bits above select the layer set. */
    public int packed;
    /** Wall position for a free kick. */
    public int startX;
    public int startY;
    /** Direction a wall member faces. */
    public int startDist;
    /** 1 for a goalkeeper facing a penalty. */
    public int phase;
    /** Animation step counter. */
    public int step;
    /** Steps taken by a penalty taker on the way to the ball. */
    public int stepCount;
    /** Bookings; two lead to a sending-off. */
    public int energy;

    /**
     * Creates a unit of team. isGoalie is 1 for slot 0 and 0 otherwise; rating is 50 to 80;
     * index is the unit's slot in team.
     */
    public Player(Board board, Player[] team, int isGoalie, int rating, int index) {
        this.board = board;
        this.team = team;
        this.kind = isGoalie;
        this.skill = rating;
    }

    /** Switches the unit into the given state (0 standing, 18 and 19 ball too high, and so on). */
    public void setState(int state) {
    }

    /** Starts the animation with the given id. */
    public void setAnim(int anim) {
    }

    /** Starts an action of the unit: 3 tackle, 17 and 20 fouls, 0 none. */
    public void setAction(int action) {
    }

    /** Turns facing toward direction. */
    public void updateFacing() {
    }

    /** Drops any pending motion before a set piece is laid out. */
    public void clearMotion() {
    }

    /** Applies the motion set up for a set piece. */
    public void applyMotion() {
    }

    /** Puts the unit back into its starting state; Board then places it on its home spot. */
    public void reset() {
    }

    /** Starts the special move of the unit's current move. */
    public void startSpecialMove() {
    }

    /** Stops the unit where it stands. */
    public void stopMoving() {
    }

    /** Advances the unit by one step. */
    public void step() {
    }

    /** Clears the unit's per-step flags. */
    public void clearFlags() {
    }
}
