/*
 * Runs a football match on an isometric pitch, holding both eleven-unit teams, the ball's
 * fixed-point position and flight, the camera and per-side tallies. setup builds everything and
 * calls setAction, which switches among numbered play states (centre and edge restarts, free kicks
 * with walls, penalties, timed stoppages) and hands the ball to a taker through tryMove. stepFrame
 * runs each frame: camera and aim rows, the queued kick in stepMovement, chasers and pass targets,
 * the controlled side's keys from GameScreen, ball physics in update, and edge checks that route
 * back into setAction. draw renders it all through projectPoint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{
    /**
     * Frame width handed to loadSprite for all three player sprites (32).
     */
    private int spriteWidth;
    /**
     * Frame height handed to loadSprite. stepMovement also shifts it left by 6 to get the height
     * amplitude of kind-3 kicks: 32 << 6 = 2048.
     */
    private int baseStrength;
    /**
     * Owning screen. It supplies the key flags, random numbers, resources, screen size and event
     * reporting through handleKey.
     */
    public GameScreen canvas;
    private int scrollMaxX;
    private int scrollMaxY;
    /**
     * Pitch size in map units, 950 by 611 after setup. Ball and unit positions are these units
     * shifted left by 8, so the far end line is at mapWidth << 8 = 243200 and mid-height at
     * mapHeight << 7.
     */
    int mapWidth;
    int mapHeight;
    private int centerX;
    private int centerY;
    // Projection origins: world space (centerX/centerY) and screen space (rotMatrix1/rotMatrix2)
    private int rotMatrix1;
    private int rotMatrix2;
    /**
     * Current play state id. setAction switches it and resets the per-state fields, and stepFrame
     * branches on it each frame. stepMovement drops any value from 1 to 49 back to 0 when a kick
     * launches, so restart states end once the ball is played.
     */
    public int action;
    /**
     * Camera target that stepFrame eases toward the ball and then projects, after >> 8, to get
     * cameraX and cameraY.
     */
    private int aimX;
    private int aimY;
    /**
     * Frames since the last setAction. Its parity drives adjustDirection, and its count times out
     * the wait states in stepFrame after 2, 22, 50, 90 or 250 frames.
     */
    private int frameCounter;
    /**
     * Reader over the formation resource. loadFormation seeks it to 77 bytes per formation before
     * reading.
     */
    private DataReader dataReader;
    /**
     * Output of the last projectPoint call. Callers read it straight after the call, because any
     * later projectPoint overwrites it, including the calls draw makes for every unit.
     */
    public int screenX;
    public int screenY;
    /**
     * Decides which side's nearest units chase the ball in stepFrame: 1 lets only team A's units
     * chase, 2 only team B's, 3 both and 0 neither. Every launch in stepMovement sets it to 3.
     */
    public int mode;
    /**
     * Sprites shared by all team A units, all team B units and both goalkeepers (units whose kind
     * is 1). draw calls play and sets the frame on the shared sprite just before each unit is
     * drawn. The layer flags are set only for some animations, so the other animations draw with
     * the flags set last.
     */
    public Sprite frameSetA;
    public Sprite awayRunSprite;
    public Sprite effectSprite;
    /**
     * Goal images at fixed pitch positions. rightGoalImage is drawn in two clipped passes around
     * the pitch lines, while leftGoalImage is drawn once after all units.
     */
    private Image leftGoalImage;
    private Image rightGoalImage;
    /**
     * Set by every setAction. draw shows the aim markers and aim bars only while it is set.
     */
    private boolean active;
    /**
     * When set, draw shows the kick power bar. stepFrame sets it when a charge starts, and
     * setAction, beginTurn and tryMove clear it.
     */
    private boolean facingFlagB;
    /**
     * Aim row, in map units, for kicks toward x = 0. It swings about mid-height within
     * bobAmplitudeX while select is not held, and bobDirX says whether it is currently rising.
     */
    private int bobX;
    private int bobAmplitudeX;
    private boolean bobDirX;
    private int bobY;
    private int bobAmplitudeY;
    private boolean bobDirY;
    /**
     * Target of the current kick in fixed-point world coordinates. setTarget sets it and
     * stepMovement reads it at launch; a special move may overwrite it with a candidate's
     * position.
     */
    public int aiPlanA;
    public int aiPlanB;
    /**
     * Kick speed and kind stored by setTarget for stepMovement. Speed 256 sends the ball the full
     * distance to the target before the length caps. The kind (0 to 3) picks the height profile
     * and the flight-time factor.
     */
    private int cooldownA;
    private int cooldownB;
    /**
     * Aim row, in map units, for kicks toward x = mapWidth. It swings like bobX, but within
     * bobAmplitudeY.
     */
    private int baseRow;
    /**
     * While set, stepFrame keeps the camera still. The penalty setup sets it, and the penalty wait
     * clears it when the run-up starts.
     */
    public boolean isFoulCalled;
    /**
     * Restart spot in fixed point, clamped into the pitch by setAction(15) and by the edge and
     * fault checks in stepFrame. Later restarts put the taker or the ball there.
     */
    private int clampedX;
    private int clampedY;
    /**
     * Cleared at the start of each stepFrame. When unit code sets it during the frame, stepFrame
     * turns it into a free kick or penalty at the ball: 2 is charged to team B, and any other
     * nonzero value to team A.
     */
    public int pendingAction;
    public boolean faceAllies;
    public int homeGoals;
    public int awayGoals;
    public int matchTime;
    public int period;
    /**
     * Camera offset that draw subtracts from every projected position. stepFrame sets it to the
     * projected aim point each frame, and some setAction branches set it directly.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Index of the unit used by states 16 to 19 and 28 and by the pendingAction handling. In state
     * 28, selectedSide 1 picks team A and any other value picks team B.
     */
    public int selectedIndex;
    public int selectedSide;
    private int homeTactic;
    private int awayTactic;
    public int lastGameMode;
    /**
     * Frames a non-controlled holder keeps the ball in open play before it kicks (20). The limit
     * grows 16-fold when there is no pass target and drops to 1 at random inside the shooting
     * zone.
     */
    private int shotDelay;
    /**
     * Frames of the current possession in mode 3. tryMove and stepMovement copy it into homeCountE
     * or awayCountE when it beats the stored best, then reset it to 0.
     */
    public int attackCount;
    // Last detected map-edge contact type (0=none,1=left,2=right)
    public int contactType;
    /**
     * Point on the end line that the current kick's path will cross, worked out in update while
     * the launch arc runs.
     */
    public int contactX;
    public int contactY;
    /**
     * Ball draw flags built at the end of stepFrame. Bits 2-3 and 0-1 hold wrapping counters of x
     * and y movement, and bit 8 (256) asks drawShadow for a ground shadow.
     */
    private int drawFlags;
    /**
     * Map units the ball covers per frame at launch: baseCost (6) at minDistance (22) rising
     * linearly to peakCost (10) at maxDistance (768). stepMovement divides the kick length by it
     * to get the flight frames, so 768 units take 76 frames and 22 units take 3.
     */
    private int baseCost;
    private int peakCost;
    private int minDistance;
    private int maxDistance;
    /**
     * Per-frame ball velocity in fixed point. During the launch arc, update recomputes it from
     * accelX/accelY; afterward drag is added to it each frame until each axis stops.
     */
    public int velX;
    public int velY;
    /**
     * Launch vector per frame, set once by stepMovement and scaled by the arc factor in update.
     */
    public int accelX;
    private boolean kickoffPending;
    public int accelY;
    /**
     * Ball position in fixed point. While a unit holds the ball, stepFrame pins it to that unit
     * unless ballInFlight is set.
     */
    public int ballX;
    public int ballY;
    /**
     * During a penalty, holds the aim row (fixed point) copied when the run-up starts; it is the y
     * of the shot.
     */
    private int refereeTimer;
    /**
     * Penalty phase: 0 while the taker waits, 1 once the run-up has started.
     */
    private int foulTimer;
    public int ballZ;
    private Player defender;
    public int energy;
    // Spin angle in 8.8 fixed-point degrees, its step per frame (-1 = inactive) and amplitude
  private int            shotCountA;
  private int            rangeLimit;
  private int            attackPower;
    public boolean isGoalScored;
    /**
     * Unit holding the ball, or null while the ball is loose or in flight. tryMove sets it and
     * stepMovement clears it at launch.
     */
    public Player activeUnit;
    /**
     * Last unit to have held or deflected the ball. While cooldown runs, tryMove refuses it unless
     * forced. The edge checks use its team when no unit holds the ball, so it must be set whenever
     * the ball can leave the pitch loose.
     */
    public Player attached;
    public Player receiver;
    private Player lastTouch;
    /**
     * Action before the last setAction, or -1 after a capture or deflection. tryMove exempts
     * receptions from the forward check while it is 3 to 10, and update curves the ball harder
     * while it is 13 or 14.
     */
    private int lastCommand;
    /**
     * Action to start when the current stoppage (action 15) ends. setAction(15) also reads it to
     * pick animations and tallies, and stepFrame reports it through handleKey at both ends of the
     * stoppage.
     */
    public int actionCode;
    public boolean alerted;
    private int shotCount;
    public int cursorX;
    public int cursorY;
    public int cursorTimer;
    public int cursorState;
    /**
     * Units per side (11). teamA, teamB and waypoints have this many entries; allPlayers and
     * sortKeys have twice as many.
     */
    public int playerCount;
    // Team arrays compared against the attached player's team
    public Player[] teamA;
    public Player[] teamB;
    /**
     * Side whose holder obeys the select and direction keys in stepFrame. defendingPlayers is the
     * other side, which kicks by the random timing rules instead.
     */
    public Player[] activeTeam;
    public Player[] defendingPlayers;
    /**
     * Scratch array for sortUnits. chooseTarget, the chaser picks, the pass rating and draw's
     * depth sort all refill it, so its contents only hold between a fill and the reads that
     * follow.
     */
    private Player[] allPlayers;
    /**
     * These depth keys run parallel to allPlayers, with y - offY for each unit.
     */
    private int[] sortKeys;
    /**
     * Pass candidates filled by chooseTarget, nearest first. passCandidateCount of them are valid,
     * and targetIndex picks one, with -1 meaning none.
     */
    public Player[] waypoints;
    public int passCandidateCount;
    public int targetIndex;
    /**
     * Marker values that loadFormation stores from team A's style. homeRowA to homeRowC hold the
     * same three values for team B.
     */
    public int homeMarkerType;
    public int homeMarkerX;
    public int homeMarkerY;
    public int teamAStyle;
    /**
     * Formation ids last loaded for team A and team B (styles in teamAStyle and teamBStyle).
     */
    private int teamAFormation;
    /**
     * Skill ratings passed to every Player constructor: 50 plus 30% of the skill argument, so
     * skill 100 gives 80 and skill 0 gives 50.
     */
    private int homeRating;
    public int kickTargetX;
    public int kickTargetY;
    public int kickTargetZ;
    public int kickTimer;
    /**
     * Per-side tallies read and written by count and setCount. setAction, tryMove and stepFrame
     * raise them during play, and setup clears them.
     */
    private int homeCountA;
    private int homeCountB;
    private int flankCountA;
    private int homeCountD;
    private int homeCountE;
    private int homeCountF;
    private int homeCountG;
    private int homeCountH;
    private int homeCountI;
    /**
     * Multiplier out of 256 on the kick speed of that side's holders in setTarget. setup starts
     * both at 255, so a fresh side kicks at 255/256 of the asked speed.
     */
    protected int homeStamina;
    protected int awayStamina;
    public int homeRowA;
    public int homeRowB;
    public int homeRowC;
    public int teamBStyle;
    private int teamBFormation;
    private int awayRating;
    private int awayCountA;
    private int awayCountB;
    private int awayCountC;
    private int awayCountD;
    private int awayCountE;
    private int awayCountF;
    private int awayCountG;
    private int awayCountH;
    private int awayCountI;
    private int homeStatA;
    private int awayStatA;
    private int homeStatB;
    private int awayStatB;
    private int homeStatC;
    private int awayStatC;
    private boolean isPaused;
    /**
     * The goal posts' y, the same at both ends: the goal mouth runs from goalPostYMin to
     * goalPostYMax.
     */
    private int goalPostYMin;
    private int goalPostYMax;
    private boolean goalFlash;
    private int goalTimer;
    private int goalSide;
    private int lineCount;
    /**
     * Pitch line segments, four ints per line (x1, y1, x2, y2), halved when read. draw only
     * subtracts the camera offset from them, so they are stored in screen pixels of the pitch
     * image.
     */
    private int[] lineCoords;
    public boolean isHalfTime;
    public int flipIndex;
    public int kickerIndex;
    public int nextKickerIndex;
    public boolean isPenalty;
    public boolean isFreeKick;
    /**
     * How far the penalty spot lies in from either goal line: 23040 = 90 map units.
     */
    private int spotDistance;
    private boolean ballInAir;
    public boolean isOffside;
    private int possessionTimer;
    private Player previousOwner;
    private int aiTimer;
    public int penaltyX;
    public int penaltyY;
    public int penaltyRadius;
    /**
     * Box at each end, in map units, that decides between a penalty and a free kick: x within
     * boundaryX (137) of the end line and y strictly between boundaryYMin and boundaryYMax.
     */
    public int boundaryX;
    public int boundaryYMin;
    public int boundaryYMax;
    public boolean showRadar;
    public boolean usePrevious;
    /**
     * Base aim swing in map units. setAction sets both amplitudes to three times it, stepFrame
     * recomputes them from it, and draw colours the aim marker green within baseSpeed of
     * mid-height.
     */
    public int baseSpeed;
    public int extraDelay;
    public boolean grounded;
    public int fatigue;
  /**
   * Frames the current holder has had the ball. It is reset on capture and by the timeouts that
   * trigger automatic kicks or distribution.
   */
  public int damageDealt;
    // Current height of the ball above the ground
    public int distance;
    /**
     * Set when the ball enters a goal mouth low enough to count. update then keeps the ball inside
     * the goal instead of within the wider pitch bounds.
     */
    private boolean exited;
  public int animId;
    /**
     * Passer of a return-eligible pass, stored by setTarget with keepCurrent. When the receiver is
     * its teammate, tryMove may send the ball straight back. stepFrame drops it once select is no
     * longer pressed.
     */
    private Player currentPlayer;
    /**
     * Kick charge: barValue counts up to barMax while select is held, and the released kick's
     * speed and reach scale by barValue / barMax.
     */
    private int barValue;
    private int barMax;
    /**
     * Best pass target picked by stepFrame for the current holder, or null to kick forward or
     * shoot.
     */
    public Player aimTarget;
    /**
     * Unit the camera follows during goal stoppages: the holder when the ball went in, or the last
     * toucher if nobody held it.
     */
    private Player activeSprite;
    /**
     * Frames left after a launch or deflection (15) during which tryMove ignores the attached unit
     * unless forced. update counts it down.
     */
    private int cooldown;
  /**
   * Steering ramp for the holder. Each stepFrame adds 1 while a direction key is pressed and
   * subtracts 1 otherwise, kept within 0 to 150.
   */
  public int direction;
  /**
   * Set by a quick re-press of a direction within five frames of letting it go, or after more than
   * 50 frames of direction input. Cleared once all four direction timers reach 0.
   */
  public boolean hidden;
  /**
   * Frames of continuous direction input, for the 50-frame rule on hidden.
   */
  private int animFrame;
	/**
	 * Per-direction hold timers for up, down, left and right. Each is 6 while its direction is
	 * pressed and then counts down to 0.
	 */
	public int cooldownA2;
	public int cooldownB2;
	public int cooldownC;
	public int cooldownD;
  private int difficulty;
  private int pressure;
  public boolean flagged;
  /**
   * Set during free-kick setups 13 and 14 when the ball lies in the taker's own half. While those
   * actions last, it blocks the select charge and the shooting zone.
   */
  public boolean dropping;
  /**
   * Penalty taker set by setAction(29/30). stepFrame walks this unit to the spot and then shoots.
   */
  private Player deathUnit;
    /**
     * Set by the corner restarts and the free kicks 13 and 14. While it is set, stepMovement's
     * countdown does nothing but put the holder in state 21 at step 40.
     */
    public boolean marked;
  /**
   * While set, tryMove hands the ball only to units with role 1, and stepMovement holds a role-1
   * holder's countdown. Actions 31 and 32 set it.
   */
  public boolean attacking;
  /**
   * Drag added to the velocity each frame: an eighth of the launch velocity, opposite in sign and
   * at least one unit in size.
   */
  private int            impulseX, impulseY;
  private int            dribbleRange;
    private int costFactor;
  /**
   * Launch arc timers: bounceTimer counts frames left, bounceDuration is the total, and bounceAmp
   * sets how much faster the ball starts than it ends.
   */
  private int            bounceTimer, bounceDuration, bounceAmp;
    /**
     * Curve state from 0 to 255, with 127 meaning none. update moves it by 6 per curved frame, and
     * draw places the curve marker on the power bar by it.
     */
    private int alpha;
  public int             homeScore;
  public int             awayScore;
  /**
   * Set on every capture and cleared when the ball bounces off a post. tryMove runs the forward
   * check only while it is set.
   */
  private boolean        isKickoff;
	/**
	 * Ball position at the start of the frame, kept for the movement counters in drawFlags.
	 */
	private int ballXLast;
	private int ballYLast;
	/**
	 * Set at the start of each frame. stepFrame adds the ground-shadow bit only while it stays set
	 * and the action is not 3 to 6.
	 */
	public boolean showSprite;
	/**
	 * Set by stepFrame when the holder is close enough to the attacked end to shoot instead of
	 * pass.
	 */
	private boolean inShootingZone;
	/**
	 * While set, stepFrame leaves the ball where physics puts it even though a unit holds it.
	 */
	public boolean ballInFlight;
    /**
     * Pixel offset added to the ball's map position when drawShadow projects it.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    private int shadowWidth;
    private int shadowHeight;
    public boolean enabled;
    public int stage;
    private boolean engaged;
    public int timer;

    /**
     * Stores the screen and reads the pitch lines once from the "PLINES" resource: a count, then
     * four ints per line, each halved. Every draw reuses them.
     */
    Board(final GameScreen gameScreen) {
        this.canvas = gameScreen;
        this.playerCount = 11;
        this.baseSpeed = 30;
        this.spriteWidth = 32;
        this.baseStrength = 32;
        final DataReader lineReader = this.canvas.openReader("PLINES");
        this.lineCount = lineReader.readInt();
        // Four coordinates per line. A count of 0 leaves an empty array, and draw then draws no
        // lines.
        this.lineCoords = new int[this.lineCount << 2];
        for (int i = 0; i < this.lineCount << 2; ++i) {
            this.lineCoords[i] = lineReader.readInt() >> 1;
        }
    }

    /**
     * Builds a match: ratings from the skills, full stamina, cleared tallies, sprites and goal
     * images, fixed pitch geometry, two new teams placed in formation 7 with style 0, and finally
     * setAction(startAction). isKickoff picks which side is activeTeam and which recoloured image
     * each run sprite gets.
     */
    public final void setup(int startAction, final int homeSkill, final int awaySkill, final boolean isKickoff) {
        this.homeRating = 50 + homeSkill * 30 / 100;
        this.awayRating = 50 + awaySkill * 30 / 100;
        this.usePrevious = false;
        this.homeStamina = 255;
        this.awayStamina = 255;
        this.homeCountA = 0;
        this.homeCountB = 0;
        this.flankCountA = 0;
        this.homeCountD = 0;
        this.homeCountE = 0;
        this.homeCountF = 0;
        this.homeCountG = 0;
        this.homeCountH = 0;
        this.homeCountI = 0;
        this.awayCountA = 0;
        this.awayCountB = 0;
        this.awayCountC = 0;
        this.awayCountD = 0;
        this.awayCountE = 0;
        this.awayCountF = 0;
        this.awayCountG = 0;
        this.awayCountH = 0;
        this.awayCountI = 0;
        this.homeStatA = 0;
        this.homeStatB = 0;
        this.homeStatC = 0;
        this.awayStatA = 0;
        this.awayStatB = 0;
        this.awayStatC = 0;
        // All three sprites are 32×32 frames loaded from the same run sheet; the branch below
        // replaces their images.
        this.frameSetA = this.canvas.loadSprite("P_RUN", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.frameSetA.setEnabled(true);
        this.awayRunSprite = this.canvas.loadSprite("P_RUN", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.awayRunSprite.setEnabled(true);
        this.effectSprite = this.canvas.loadSprite("G_WALK", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.effectSprite.setEnabled(true);
        // frameSetA always draws team A, so with isKickoff false team A takes the PLAYER2 recolour
        // and team B the PLAYER1 one. Goalkeepers share one image either way.
        if (isKickoff) {
            this.frameSetA.imageName = this.canvas.loadRecoloredImage("PLAYER", "PLAYER1");
            this.awayRunSprite.imageName = this.canvas.loadRecoloredImage("PLAYER", "PLAYER2");
            this.effectSprite.imageName = this.canvas.loadImage("GOALKEEPER");
        }
        else {
            this.awayRunSprite.imageName = this.canvas.loadRecoloredImage("PLAYER", "PLAYER1");
            this.frameSetA.imageName = this.canvas.loadRecoloredImage("PLAYER", "PLAYER2");
            this.effectSprite.imageName = this.canvas.loadImage("GOALKEEPER");
        }
        this.flipIndex = 5;
        this.kickerIndex = 0;
        this.nextKickerIndex = 10;
        // Exactly one frame, flipIndex (5), is left enabled on each sprite. This needs
        // flips to hold at least 11 entries.
        for (int j = 0; j < 11; ++j) {
            this.frameSetA.flips[j] = false;
            this.awayRunSprite.flips[j] = false;
            this.effectSprite.flips[j] = false;
        }
        this.frameSetA.flips[this.flipIndex] = true;
        this.awayRunSprite.flips[this.flipIndex] = true;
        this.effectSprite.flips[this.flipIndex] = true;
        this.leftGoalImage = this.canvas.loadImage("GL");
        this.rightGoalImage = this.canvas.loadImage("GR");
        // The ball is drawn as a shadowWidth x shadowHeight round rectangle.
        this.shadowWidth = this.shadowHeight = 4;
        this.homeTactic = 3;
        this.awayTactic = 3;
        // Pitch geometry in map units: 950 by 611, with the pitch centre projecting to screen
        // (575, 222).
        this.mapWidth = 950;
        this.mapHeight = 611;
        this.rotMatrix1 = 575;
        this.rotMatrix2 = 222;
        // The shift binds after the subtraction: (305 - 40) << 8 = 67840, and goalPostYMax is
        // 345 << 8 = 88320. Coordinates are in 8-bit fixed point.
        this.goalPostYMin = (this.mapHeight >> 1) - 40 << 8;
        this.goalPostYMax = (this.mapHeight >> 1) + 40 << 8;
        // Penalty box bounds in map units: within 137 of an end line and between rows 135 and 476.
        this.boundaryX = 137;
        this.boundaryYMin = 135;
        this.boundaryYMax = 476;
        this.spotDistance = 23040;
        // Flight-time factors for stepMovement: 6 map units per frame for kicks of 22 units or
        // less, rising to 10 at 768 units, the longest kick.
        this.baseCost = 6;
        this.peakCost = 10;
        this.minDistance = 22;
        this.maxDistance = 768;
        // World centre used by projectPoint: (475, 305) in map units.
        this.centerX = this.mapWidth >> 1;
        this.centerY = this.mapHeight >> 1;
        this.dataReader = this.canvas.openReader("P");
        this.shotDelay = 20;
        // The shift applies to the difference, so this is half of (mapWidth - width) in 8-bit
        // fixed point.
        this.scrollMaxX = this.mapWidth - this.canvas.width << 7;
        this.scrollMaxY = this.mapHeight - this.canvas.height << 7;
        // allPlayers and sortKeys hold both teams (22 entries) for draw's depth sort; smaller
        // sorts use only the front of them.
        this.allPlayers = new Player[this.playerCount << 1];
        this.sortKeys = new int[this.playerCount << 1];
        this.teamA = new Player[this.playerCount];
        this.teamB = new Player[this.playerCount];
        this.waypoints = new Player[this.playerCount];
        // Slot 0 of each team is built as the goalkeeper (isGoalie 1). Later code treats slot 0
        // specially in chaser picks, wall building and restarts.
        for (int k = 0; k < this.playerCount; ++k) {
            int isGoalie = 0;
            if (k == 0) {
                isGoalie = 1;
            }
            this.teamA[k] = new Player(this, this.teamA, isGoalie, this.homeRating, k);
            this.teamB[k] = new Player(this, this.teamB, isGoalie, this.awayRating, k);
        }
        // Ball to the pitch centre. This must come after the teams exist, because beginTurn writes
        // teamA[0] and teamB[0].
        this.beginTurn(this.mapWidth << 7, this.mapHeight << 7);
        // activeTeam must be set before loadFormation, which picks the array to fill from it.
        if (isKickoff) {
            this.activeTeam = this.teamA;
            this.defendingPlayers = this.teamB;
        }
        else {
            this.activeTeam = this.teamB;
            this.defendingPlayers = this.teamA;
        }
        // Formation 7 with style 0 for both sides, units placed at home. Later restarts reload
        // whatever formation each side last had.
        this.loadFormation(7, 0, true, true);
        this.loadFormation(7, 0, false, true);
        // Every unit starts in state 0 before the first action.
        for (int l = 0; l < this.playerCount; ++l) {
            this.teamA[l].setState(0);
            this.teamB[l].setState(0);
        }
        // The restart x defaults to mid-pitch until an edge or fault records a real spot.
        this.clampedX = this.mapWidth << 7;
        this.setAction(startAction);
    }

    /**
     * Reads a statistic for one side by id. own picks activeTeam, otherwise defendingPlayers, and
     * whether that array is teamA picks the home or away field. Ids: 2 open-play possession
     * frames, 3 longest such run, 4 goal-directed kicks, 5 balls into the far goal mouth (right
     * for team A, left for team B), 7 faults charged through pendingAction, 8 restarts from the
     * opponents' end corners, 9 top or bottom edge restarts, 11 actions 24 or 25, 20 stamina. Ids
     * 0, 1 and 6 are stored values. Unknown ids give 0.
     */
    public final int count(final int stat, final boolean own) {
        int value = 0;
        Player[] team = this.activeTeam;
        if (!own) {
            team = this.defendingPlayers;
        }
        switch (stat) {
            case 0 -> {
                if (team == this.teamA) {
                    value += this.homeStatA;
                }
                else {
                    value += this.awayStatA;
                }
            }
            case 1 -> {
                if (team == this.teamA) {
                    value += this.homeStatB;
                }
                else {
                    value += this.awayStatB;
                }
            }
            case 2 -> {
                if (team == this.teamA) {
                    value = this.homeCountD;
                }
                else {
                    value = this.awayCountD;
                }
            }
            case 3 -> {
                if (team == this.teamA) {
                    value = this.homeCountE;
                }
                else {
                    value = this.awayCountE;
                }
            }
            case 4 -> {
                if (team == this.teamA) {
                    value = this.flankCountA;
                }
                else {
                    value = this.awayCountC;
                }
            }
            case 5 -> {
                if (team == this.teamA) {
                    value = this.homeCountA;
                }
                else {
                    value = this.awayCountA;
                }
            }
            case 6 -> {
                if (team == this.teamA) {
                    value = this.homeCountB;
                }
                else {
                    value = this.awayCountB;
                }
            }
            case 7 -> {
                if (team == this.teamA) {
                    value = this.homeCountF;
                }
                else {
                    value = this.awayCountF;
                }
            }
            case 8 -> {
                if (team == this.teamA) {
                    value = this.homeCountG;
                }
                else {
                    value = this.awayCountG;
                }
            }
            case 9 -> {
                if (team == this.teamA) {
                    value = this.homeCountH;
                }
                else {
                    value = this.awayCountH;
                }
            }
            case 10 -> {
                // percentage, capped at 100, averaged with the stored rating when both are set
                if (team == this.teamA) {
                    // Example: homeCountA 3 and flankCountA 4 give 300 / 4 = 75. A zero in either
                    // count skips the division and leaves 0.
                    if (this.flankCountA > 0 && this.homeCountA > 0) {
                        if ((value = this.homeCountA * 100 / this.flankCountA) > 100) {
                            value = 100;
                        }
                    }
                }
                else if (this.awayCountC > 0 && this.awayCountA > 0) {
                    if ((value = this.awayCountA * 100 / this.awayCountC) > 100) {
                        value = 100;
                    }
                }
                if (team == this.teamA) {
                    if (this.homeStatC > 0) {
                        if (value == 0) {
                            value = this.homeStatC;
                        }
                        else {
                            // The shift binds after the sum, so this is the mean rounded down.
                            // Example: (75 + 85) >> 1 = 80.
                            value = (value + this.homeStatC >> 1);
                        }
                    }
                }
                else if (this.awayStatC > 0) {
                    if (value == 0) {
                        value = this.awayStatC;
                    }
                    else {
                        value = (value + this.awayStatC >> 1);
                    }
                }
            }
            case 11 -> {
                if (team == this.teamA) {
                    value = this.homeCountI;
                }
                else {
                    value = this.awayCountI;
                }
            }
            // Id 12 ignores own: it gives 0 when the ball is held by team A, or, with no holder,
            // last touched by team A, 1 for team B, and -1 when neither field is set.
            case 12 -> {
                value = -1;
                if (this.activeUnit != null) {
                    if (this.activeUnit.team == this.teamA) {
                        value = 0;
                    }
                    else {
                        value = 1;
                    }
                }
                else if (this.attached != null) {
                    if (this.attached.team == this.teamA) {
                        value = 0;
                    }
                    else {
                        value = 1;
                    }
                }
            }
            case 20 -> {
                if (team == this.teamA) {
                    value = this.homeStamina;
                }
                else {
                    value = this.awayStamina;
                }
            }
        }
        return value;
    }

    /**
     * Mirrors count's id-to-field mapping and always returns 0. Id 12 and unknown ids are
     * ignored.
     */
    public final int setCount(final int stat, final boolean own, final int value) {
        Player[] team = this.activeTeam;
        if (!own) {
            team = this.defendingPlayers;
        }
        switch (stat) {
            case 0 -> {
                if (team == this.teamA) {
                    this.homeStatA = value;
                }
                else {
                    this.awayStatA = value;
                }
            }
            case 1 -> {
                if (team == this.teamA) {
                    this.homeStatB = value;
                }
                else {
                    this.awayStatB = value;
                }
            }
            case 2 -> {
                if (team == this.teamA) {
                    this.homeCountD = value;
                }
                else {
                    this.awayCountD = value;
                }
            }
            case 3 -> {
                if (team == this.teamA) {
                    this.homeCountE = value;
                }
                else {
                    this.awayCountE = value;
                }
            }
            case 4 -> {
                if (team == this.teamA) {
                    this.flankCountA = value;
                }
                else {
                    this.awayCountC = value;
                }
            }
            case 5 -> {
                if (team == this.teamA) {
                    this.homeCountA = value;
                }
                else {
                    this.awayCountA = value;
                }
            }
            case 6 -> {
                if (team == this.teamA) {
                    this.homeCountB = value;
                }
                else {
                    this.awayCountB = value;
                }
            }
            case 7 -> {
                if (team == this.teamA) {
                    this.homeCountF = value;
                }
                else {
                    this.awayCountF = value;
                }
            }
            case 8 -> {
                if (team == this.teamA) {
                    this.homeCountG = value;
                }
                else {
                    this.awayCountG = value;
                }
            }
            case 9 -> {
                if (team == this.teamA) {
                    this.homeCountH = value;
                }
                else {
                    this.awayCountH = value;
                }
            }
            // Id 10 stores only the rating half. A later count(10) may return its average with
            // the computed percentage instead of this value.
            case 10 -> {
                if (team == this.teamA) {
                    this.homeStatC = value;
                }
                else {
                    this.awayStatC = value;
                }
            }
            case 11 -> {
                if (team == this.teamA) {
                    this.homeCountI = value;
                }
                else {
                    this.awayCountI = value;
                }
            }
            case 20 -> {
                if (team == this.teamA) {
                    this.homeStamina = value;
                }
                else {
                    this.awayStamina = value;
                }
            }
        }
        return 0;
    }

    // Returns the opposite of the given direction.
    public static int mirrorDirection(final int direction) {
        // Pairs 0-3, 1-5, 2-4 and 6-7 under getDirection's numbering. Any other value is returned
        // unchanged, and applying the method twice gives the input back.
        int result = direction;
        if (direction == 0) {
            result = 3;
        }
        else if (direction == 1) {
            result = 5;
        }
        else if (direction == 2) {
            result = 4;
        }
        else if (direction == 3) {
            result = 0;
        }
        else if (direction == 4) {
            result = 2;
        }
        else if (direction == 5) {
            result = 1;
        }
        else if (direction == 6) {
            result = 7;
        }
        else if (direction == 7) {
            result = 6;
        }
        return result;
    }

    // Maps a vector to one of eight directions: 0 left, 1 up-left, 2 down-left, 3 right,
    // 4 up-right, 5 down-right, 6 up, 7 down.
    public static int getDirection(final int dx, final int dy) {
        // Doubling the components puts the sector edges at slopes 1/2 and 2, about 26.6 and 63.4
        // degrees. Example: (10, 3) gives 3 because 10 >= 6, (3, 10) gives 7, (5, 4) gives 5, and
        // (0, 0) gives 3.
        final int dx2 = dx << 1;
        final int dy2 = dy << 1;
        if (dx >= 0) {
            if (dy >= 0) {
                if (dx >= dy2) {
                    return 3;
                }
                if (dy >= dx2) {
                    return 7;
                }
                return 5;
            }
            else {
                if (dx >= -dy2) {
                    return 3;
                }
                if (-dy >= dx2) {
                    return 6;
                }
                return 4;
            }
        }
        else if (dy >= 0) {
            if (-dx >= dy2) {
                return 0;
            }
            if (dy >= -dx2) {
                return 7;
            }
            return 2;
        }
        else {
            // Both components are negative here, so dx < dy2 means |dx| > 2|dy|. These tests are
            // strict, so an exact edge such as (-4, -2) goes to the diagonal 1, while (4, 2) goes
            // to 3 in the positive quadrant.
            if (dx < dy2) {
                return 0;
            }
            if (dy < dx2) {
                return 6;
            }
            return 1;
        }
    }

    // True when direction points against facing; players other than the active unit
    // also accept the two neighbouring directions.
    public final boolean canPassTo(final int direction, final int facing, final Player player) {
        // Example: facing 0 accepts direction 3 from any unit, and 4 or 5 only from a unit other
        // than activeUnit. A facing outside 0 to 7 gives false.
        final boolean isOther = player != this.activeUnit;
        switch (facing) {
            case 0 -> {
                if (direction == 3) {
                    return true;
                }
                if (isOther) {
                    if (direction == 4) {
                        return true;
                    }
                    if (direction == 5) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 1 -> {
                if (direction == 5) {
                    return true;
                }
                if (isOther) {
                    if (direction == 3) {
                        return true;
                    }
                    if (direction == 7) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 2 -> {
                if (direction == 4) {
                    return true;
                }
                if (isOther) {
                    if (direction == 3) {
                        return true;
                    }
                    if (direction == 6) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 3 -> {
                if (direction == 0) {
                    return true;
                }
                if (isOther) {
                    if (direction == 1) {
                        return true;
                    }
                    if (direction == 2) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 4 -> {
                if (direction == 2) {
                    return true;
                }
                if (isOther) {
                    if (direction == 0) {
                        return true;
                    }
                    if (direction == 7) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 5 -> {
                if (direction == 1) {
                    return true;
                }
                if (isOther) {
                    if (direction == 6) {
                        return true;
                    }
                    if (direction == 0) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 6 -> {
                if (direction == 7) {
                    return true;
                }
                if (isOther) {
                    if (direction == 2) {
                        return true;
                    }
                    if (direction == 5) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case 7 -> {
                if (direction == 6) {
                    return true;
                }
                if (isOther) {
                    if (direction == 4) {
                        return true;
                    }
                    if (direction == 1) {
                        return true;
                    }
                    break;
                }
                break;
            }
        }
        return false;
    }

    // On odd frames, turns only part of the way from the current to the desired direction.
    public final int adjustDirection(int current, final int desired) {
        // Even frames return desired at once. On odd frames only the listed pairs move current. A
        // desired equal to current, or next to it, is not listed, so current is kept: current 0
        // with desired 1 or 2 stays 0.
        if ((this.frameCounter & 0x1) == 0x0) {
            return desired;
        }
        switch (current) {
            // Example: from 0 (left), desired 3 (right) gives 4 and desired 5 gives 7, so a
            // reversal passes through an upward or downward direction first.
            case 0 -> {
                if (desired == 6) {
                    current = 1;
                    break;
                }
                if (desired == 4) {
                    current = 6;
                    break;
                }
                if (desired == 3) {
                    current = 4;
                    break;
                }
                if (desired == 5) {
                    current = 7;
                    break;
                }
                if (desired == 7) {
                    current = 2;
                    break;
                }
                break;
            }
            case 1 -> {
                if (desired == 4) {
                    current = 6;
                    break;
                }
                if (desired == 3) {
                    current = 4;
                    break;
                }
                if (desired == 5) {
                    current = 3;
                    break;
                }
                if (desired == 7) {
                    current = 2;
                    break;
                }
                if (desired == 2) {
                    current = 0;
                    break;
                }
                break;
            }
            case 2 -> {
                if (desired == 1) {
                    current = 0;
                    break;
                }
                if (desired == 6) {
                    current = 1;
                    break;
                }
                if (desired == 4) {
                    current = 6;
                    break;
                }
                if (desired == 3) {
                    current = 5;
                    break;
                }
                if (desired == 5) {
                    current = 7;
                    break;
                }
                break;
            }
            case 3 -> {
                if (desired == 6) {
                    current = 4;
                    break;
                }
                if (desired == 1) {
                    current = 6;
                    break;
                }
                if (desired == 0) {
                    current = 1;
                    break;
                }
                if (desired == 2) {
                    current = 7;
                    break;
                }
                if (desired == 7) {
                    current = 5;
                    break;
                }
                break;
            }
            case 4 -> {
                if (desired == 5) {
                    current = 3;
                    break;
                }
                if (desired == 7) {
                    current = 5;
                    break;
                }
                if (desired == 2) {
                    current = 7;
                    break;
                }
                if (desired == 0) {
                    current = 1;
                    break;
                }
                if (desired == 1) {
                    current = 6;
                    break;
                }
                break;
            }
            case 5 -> {
                if (desired == 2) {
                    current = 7;
                    break;
                }
                if (desired == 0) {
                    current = 2;
                    break;
                }
                if (desired == 1) {
                    current = 0;
                    break;
                }
                if (desired == 6) {
                    current = 4;
                    break;
                }
                if (desired == 4) {
                    current = 3;
                    break;
                }
                break;
            }
            case 6 -> {
                if (desired == 3) {
                    current = 4;
                    break;
                }
                if (desired == 5) {
                    current = 3;
                    break;
                }
                if (desired == 7) {
                    current = 5;
                    break;
                }
                if (desired == 2) {
                    current = 0;
                    break;
                }
                if (desired == 0) {
                    current = 1;
                    break;
                }
                break;
            }
            case 7 -> {
                if (desired == 0) {
                    current = 2;
                    break;
                }
                if (desired == 1) {
                    current = 0;
                    break;
                }
                if (desired == 6) {
                    current = 1;
                    break;
                }
                if (desired == 4) {
                    current = 3;
                    break;
                }
                if (desired == 3) {
                    current = 5;
                    break;
                }
                break;
            }
        }
        return current;
    }

    /**
     * Length of (dx, dy) from GameScreen.isqrt of the squared sum. Callers shift fixed-point
     * differences down by 8 to 12 bits first, because a full pitch width of 243200 would overflow
     * int when squared.
     */
    public final int distanceBetween(final int dx, final int dy) {
        return GameScreen.isqrt(dx * dx + dy * dy);
    }

    /**
     * Fills waypoints from teammates of player, skipping index 0, the player itself and any
     * that are not available. At most 10 entries are used.
     */
    private void chooseTarget(final int range, final Player[] team, final Player player) {
        int count = 0;
        // range is in map units. The keys below are in steps of 1024 fixed-point units, four map
        // units each, so range >> 2 compares like with like. With range 916 (mapHeight * 3 >> 1)
        // the limit is 229 keys, about 916 map units.
        final int limit = range >> 2;
        for (int i = 1; i < this.playerCount; ++i) {
            if (team[i] != player && team[i].inPlay) {
                // The distance runs from the teammate's targetX/targetY to the player's current
                // x/y, in 4-map-unit steps.
                final int dx = team[i].targetX - player.x >> 10;
                this.sortKeys[count] = this.distanceBetween(dx, team[i].targetY - player.y >> 10);
                // A teammate at or behind the player's x for team A, or ahead of it for team B,
                // lies on the side away from the end that team attacks. Its key, if under the
                // limit, is raised to limit - 1, so it stays a candidate but sorts after every
                // nearer teammate.
                if (dx > 0) {
                    if (team == this.teamB && this.sortKeys[count] < limit) {
                        this.sortKeys[count] = limit - 1;
                    }
                }
                else if (team == this.teamA && this.sortKeys[count] < limit) {
                    this.sortKeys[count] = limit - 1;
                }
                this.allPlayers[count] = team[i];
                ++count;
            }
        }
        this.sortUnits(count);
        // The first entry after sortUnits is always taken, even when its key is at or above
        // the limit. Later entries are added only when under the limit.
        this.waypoints[0] = this.allPlayers[0];
        // The method expects at least one teammate from index 1 to be in play; with none,
        // waypoints[0] would take whatever allPlayers[0] held from its last use.
        this.passCandidateCount = 1;
        for (int j = 1; j < count; ++j) {
            if (this.sortKeys[j] < limit) {
                this.waypoints[this.passCandidateCount++] = this.allPlayers[j];
            }
        }
        // The player turns toward the first candidate's actual position, not its target point.
        // targetIndex -1 leaves no candidate picked yet.
        player.direction = getDirection(this.waypoints[0].x - player.x, this.waypoints[0].y - player.y);
        player.updateFacing();
        this.targetIndex = -1;
    }

    /**
     * Places one side from formation record formation in the "P" data, with style style. ownTeam
     * chooses activeTeam or defendingPlayers; whether that is teamA or teamB decides the mirroring
     * and which marker fields get written. A record is 11 × 7 = 77 bytes: 11 triples (y %, x %,
     * role), then 11 attacking (y %, x %) pairs, then 11 defending pairs. placePlayers also moves
     * each unit to its home.
     */
    public final void loadFormation(final int formation, final int style, final boolean ownTeam, final boolean placePlayers) {
        Player[] array;
        if (ownTeam) {
            array = this.activeTeam;
        }
        else {
            array = this.defendingPlayers;
        }
        final DataReader dataReader = this.dataReader;
        // each formation record is 77 bytes
        dataReader.position = formation * 77;
        int originX = 0;
        int sign = 1;
        int homeMarkerType = 0;
        int homeMarkerX = 0;
        int homeMarkerY = 0;
        // Styles 0 to 6 set the three marker values; any other style leaves them at 0.
        if (style == 2) {
            homeMarkerType = 96;
            homeMarkerX = 160;
            homeMarkerY = 160;
        }
        if (style == 1) {
            homeMarkerType = -64;
            homeMarkerX = 128;
            homeMarkerY = 0;
        }
        if (style == 0) {
            homeMarkerType = 21;
            homeMarkerX = 80;
            homeMarkerY = 80;
        }
        if (style == 3) {
            homeMarkerType = 32;
            homeMarkerX = 0;
            homeMarkerY = 16;
        }
        if (style == 4) {
            homeMarkerType = 32;
            homeMarkerX = 0;
            homeMarkerY = 32;
        }
        if (style == 5) {
            homeMarkerType = 32;
            homeMarkerX = 0;
            homeMarkerY = 32;
        }
        if (style == 6) {
            homeMarkerType = 64;
            homeMarkerX = 128;
            homeMarkerY = 255;
        }
        // Style and formation are remembered per side, so setAction can reload them for the
        // line-up and the centre restart.
        if (array == this.teamB) {
            // team B plays from the opposite side, so x is mirrored
            originX = this.mapWidth;
            sign = -1;
            this.teamBStyle = style;
            this.teamBFormation = formation;
            this.homeRowA = homeMarkerType;
            this.homeRowB = homeMarkerX;
            this.homeRowC = homeMarkerY;
        }
        else {
            this.teamAStyle = style;
            this.teamAFormation = formation;
            this.homeMarkerType = homeMarkerType;
            this.homeMarkerX = homeMarkerX;
            this.homeMarkerY = homeMarkerY;
        }
        for (int i = 0; i < this.playerCount; ++i) {
            // Each value is read as a Java byte, so a record holds values from -128 to 127.
            final byte yPercent = this.dataReader.readByte();
            final byte xPercent = this.dataReader.readByte();
            final byte role = this.dataReader.readByte();
            // Percentages become map units and then fixed point; the shift applies after the whole
            // sum. Example for xPercent 10: team A gets 95 << 8 = 24320, and team B gets (950 -
            // 95) << 8 = 218880.
            array[i].homeY = yPercent * this.mapHeight / 100 << 8;
            array[i].homeX = originX + sign * xPercent * this.mapWidth / 100 << 8;
            // Slot 0 moves mapWidth / 300 = 3 map units (768 fixed) toward the pitch centre, on
            // both sides.
            if (i == 0) {
                final Player player = array[i];
                player.homeX += sign * this.mapWidth / 300 << 8;
            }
            // Role from the record. Role 1 is the one tryMove, stepMovement and stepFrame treat
            // specially.
            array[i].role = role;
            if (placePlayers) {
                array[i].x = array[i].homeX;
                array[i].y = array[i].homeY;
            }
        }
        for (int j = 0; j < this.playerCount; ++j) {
            // These bytes are absolute positions, like the home ones. Subtracting homeX/homeY
            // turns them into offsets, so the home loop must run before these two loops.
            array[j].attackOffsetY = this.dataReader.readByte() * this.mapHeight / 100 << 8;
            array[j].attackOffsetX = originX + sign * this.dataReader.readByte() * this.mapWidth / 100 << 8;
            array[j].attackOffsetX -= array[j].homeX;
            array[j].attackOffsetY -= array[j].homeY;
        }
        for (int k = 0; k < this.playerCount; ++k) {
            array[k].defendOffsetY = this.dataReader.readByte() * this.mapHeight / 100 << 8;
            array[k].defendOffsetX = originX + sign * this.dataReader.readByte() * this.mapWidth / 100 << 8;
            array[k].defendOffsetX -= array[k].homeX;
            array[k].defendOffsetY -= array[k].homeY;
        }
    }

  /**
   * Switches play to newAction and sets the pitch up for it. It first resets the per-state fields
   * (frame count, aim swing, key timers, charge bar, flags), then runs the branch for the new id.
   * Some branches move the ball with beginTurn and re-place units, some hand the ball to a taker
   * with a forced tryMove, and 31, 32 and 36 to 38 call setAction again to chain into 29, 30, 13
   * or 14. Ids without a branch only get the reset.
   */
  public final void setAction(final int newAction) {
    // lastCommand keeps the outgoing action, which tryMove and update read.
    lastCommand = action;
    action = newAction;
    // frameCounter restarts here, so stepFrame's timeouts count from this switch.
    frameCounter = 0;

    // Both swing amplitudes restart at baseSpeed * 3 less a percentage: with baseSpeed 30 that is
    // 90 at 0 and 75 at 50. Both aim rows restart at mid-height (305 map units) and rising.
    bobAmplitudeX = baseSpeed * 3 - (baseSpeed * pressure) / 100;
    bobX = mapHeight >> 1;
    bobDirX = true;

    bobAmplitudeY = baseSpeed * 3 - (baseSpeed * difficulty) / 100;
    baseRow = mapHeight >> 1;
    bobDirY = true;

    cooldownA2 = 0;
    cooldownB2 = 0;
    cooldownC = 0;
    cooldownD = 0;
    extraDelay = 0;
    grounded = false;
    marked = false;
    active = true;
    hidden = false;

    animFrame = 0;
    direction = 0;
    cooldown = 0;
    isFoulCalled = false;
    flagged = false;
    barValue = 0;
    currentPlayer = null;
    this.facingFlagB = false;
    isGoalScored = false;

    // States 16 to 21, 24 and 25 only set mode 0 here, and 24 and 25 also add to a tally. Their
    // work happens in stepFrame.
    if (action == 18 || action == 19 || action == 16 || action == 17) {
      mode = 0;
    } else {
      if (action == 24 || action == 25) {
        if (action == 25) {
          awayCountI++;
        } else {
          homeCountI++;
        }
        mode = 0;
      } else if (action == 20) {
        mode = 0;
      } else if (action == 21) {
        mode = 0;
      } else if (action == 34 || action == 33) {
        mode = 0;
        beginTurn(ballX, ballY);
        this.activeUnit = null;
        this.attached = null;
        if (action == 33) {
          for (int index = 1; index < playerCount; ++index) {
            this.teamB[index].setAnim(8);
            this.teamA[index].setAnim(9);
          }

          this.teamB[0].setAnim(8);
        } else {
          for (int index = 1; index < playerCount; ++index) {
            this.teamA[index].setAnim(8);
            this.teamB[index].setAnim(9);
          }

          this.teamA[0].setAnim(8);
        }
      } else if (action == 15) {
        // Stoppage: the ball's spot, clamped into the pitch, becomes the restart spot, and
        // actionCode is the action stepFrame starts when the stoppage times out.
        mode = 0;
        clampedX = ballX;
        clampedY = ballY;
        if (clampedX < 0) {
          clampedX = 0;
        }

        if (clampedX > mapWidth << 8) {
          clampedX = mapWidth << 8;
        }

        if (clampedY < 0) {
          clampedY = 0;
        }

        if (clampedY > mapHeight << 8) {
          clampedY = mapHeight << 8;
        }

        // Codes 20 and 21 are the right and left goal-mouth codes from stepFrame, and each adds to
        // one side's tally.
        if (actionCode == 20) {
          ++homeCountA;
        } else if (actionCode == 21) {
          ++awayCountA;
        }

        canvas.handleKey(actionCode, true);
        // A held ball is stopped and released. The camera follows the holder, or the last toucher
        // when nobody held it.
        if (activeUnit != null) {
          activeSprite = activeUnit;
          beginTurn(ballX, ballY);
          this.activeUnit = null;
          this.attached = null;
        } else {
          activeSprite = attached;
        }

        int index;
        if (actionCode == 20) {
          for (index = 1; index < playerCount; ++index) {
            this.teamB[index].setAnim(8);
            this.teamA[index].setAnim(9);
          }

          this.teamB[0].setAnim(8);
        }

        if (actionCode == 21) {
          for (index = 1; index < playerCount; ++index) {
            this.teamA[index].setAnim(8);
            this.teamB[index].setAnim(9);
          }

          this.teamA[0].setAnim(8);
        }

        // For goal codes the camera target jumps to the followed unit, converted through both
        // projections; stepFrame repeats this every frame of the stoppage.
        if ((actionCode == 20 || actionCode == 21)
            && activeSprite != null) {
          aimX = activeSprite.x;
          aimY = activeSprite.y;
          projectPoint(aimX, aimY, false);
          projectPoint(screenX - (canvas.width << 7),
                       screenY - (canvas.height << 7), true);
          aimX = screenX;
          aimY = screenY;
        }
      } else if (action == 11 || action == 12) {
        exited = false;
        Player[] side = null;
        if (action == 11) {
          side = teamA;
        } else {
          side = teamB;
        }

        side[0].y = mapHeight << 7;
        if (action == 11) {
          side[0].x = (mapWidth << 8) / 75;
        } else {
          side[0].x = (mapWidth << 8) - (mapWidth << 8) / 75;
        }

        // The ball is reset at the centre first, so the forced tryMove starts from zero velocity
        // and height. Its x is moved next to the goalkeeper afterward.
        beginTurn(mapWidth << 7, mapHeight << 7);
        this.activeUnit = null;
        this.attached = null;
        side[0].setAnim(0);
        tryMove(side[0], true);
        if (action == 11) {
          ballX = (mapWidth << 8) / 20;
        } else {
          ballX = (mapWidth << 8) - (mapWidth << 8) / 20;
        }

        grounded = true;
        // Uses this.activeUnit, which the forced tryMove has just set to side[0]; that unit must
        // be in play.
        chooseTarget((mapHeight * 3) >> 1, this.activeUnit.team,
               this.activeUnit);
      } else if (action == 9 || action == 10) {
        exited = false;
        attacking = false;
        ++awayCountG;

        // Every unit stops and stands before the restart.
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        mode = 1;
        int margin = (mapWidth << 8) / 40;
        if (action == 9) {
          beginTurn(0, -margin);
        } else {
          beginTurn(0, margin + (mapHeight << 8));
        }

        // syncUnits runs after beginTurn: everyone goes back home, and then the taker is moved.
        syncUnits();

        int slot;
        // Scans down from the last slot to the last unit still in play; at least one must be.
        for (slot = playerCount - 1; !this.teamB[slot].inPlay; --slot) {}

        this.teamB[slot].x = 0;
        if (action == 9) {
          this.teamB[slot].y = -margin;
        } else {
          this.teamB[slot].y = margin + (mapHeight << 8);
        }

        this.attached = null;
        this.activeUnit = null;
        this.teamB[slot].setAnim(0);
        // A forced tryMove hands the ball to the taker whatever the ball's height or speed.
        tryMove(this.teamB[slot], true);
        chooseTarget((mapHeight * 3) >> 1, this.teamB,
               this.teamB[slot]);
        // Facing 7 (down) on the top edge and 6 (up) on the bottom edge point the taker into the
        // pitch.
        if (action == 9) {
          ballY += margin;
          this.teamB[slot].facing = 7;
        } else {
          ballY -= margin;
          this.teamB[slot].facing = 6;
        }

        this.teamB[slot].applyMotion();
        marked = true;
      } else if (action == 7 || action == 8) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        ++homeCountG;
        mode = 1;
        int margin = (mapWidth << 8) / 40;
        if (action == 7) {
          beginTurn(mapWidth << 8, -margin);
        } else {
          beginTurn((mapWidth << 8), margin + (mapHeight << 8));
        }

        syncUnits();

        int slot;
        for (slot = playerCount - 1; !this.teamA[slot].inPlay;
             --slot) {}

        this.teamA[slot].x = mapWidth << 8;
        if (action == 7) {
          this.teamA[slot].y = -margin;
        } else {
          this.teamA[slot].y = margin + (mapHeight << 8);
        }

        this.attached = null;
        this.activeUnit = null;
        tryMove(this.teamA[slot], true);
        this.teamA[slot].setAnim(0);
        this.teamA[slot].applyMotion();
        chooseTarget((mapHeight * 3) >> 1, this.teamA,
               this.teamA[slot]);
        if (action == 7) {
          ballY += margin;
          this.teamA[slot].facing = 7;
        } else {
          ballY -= margin;
          this.teamA[slot].facing = 6;
        }

        marked = true;
      } else if (action == 6 || action == 5) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        mode = 1;
        Player[] side = null;
        if (action == 6) {
          side = teamB;
          ++awayCountH;
          mode = 2;
        } else {
          side = teamA;
          ++homeCountH;
        }

        int slot;
        for (slot = playerCount - 1; !side[slot].inPlay;
             --slot) {}

        // The taker stands on the bottom line at the stored restart x.
        side[slot].x = clampedX;
        side[slot].y = mapHeight << 8;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[slot], true);
        side[slot].setAnim(4);
        // The smaller range, mapHeight >> 1 = 305 map units, keeps pass candidates near the taker.
        chooseTarget(mapHeight >> 1, side,
               side[slot]);
      } else if (action == 3 || action == 4) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        mode = 1;
        Player[] side = null;
        if (action == 4) {
          side = teamB;
          ++awayCountH;
          mode = 2;
        } else {
          side = teamA;
          ++homeCountH;
        }

        int slot;
        for (slot = playerCount - 1; !side[slot].inPlay;
             --slot) {}

        side[slot].x = clampedX;
        side[slot].y = 0;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[slot], true);
        side[slot].setAnim(4);
        chooseTarget(mapHeight >> 1, side,
               side[slot]);
      } else if (action == 28) {
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        mode = 0;
        if (selectedSide == 1) {
          teamA[selectedIndex].setAnim(11);
        } else {
          teamB[selectedIndex].setAnim(11);
        }
      } else if (action == 27) {
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        mode = 0;

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].activeSprite = true;
          this.teamB[index].activeSprite = true;
          this.teamA[index].setAnim(11);
          this.teamB[index].setAnim(11);
        }
      } else if (action == 26) {
        isGoalScored = true;
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        boolean teamAActive = false;
        if (teamA == activeTeam) {
          teamAActive = true;
        }

        loadFormation(teamAFormation, teamAStyle, teamAActive, true);
        loadFormation(teamBFormation, teamBStyle, !teamAActive, true);
        mode = 0;
        projectPoint(mapWidth >> 1, 0, false);
        projectPoint(screenX - (canvas.width >> 1),
                     screenY - (canvas.height >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        int centerX = mapWidth << 7;
        int rowY = -12800;

        // Both teams line up in columns above the pitch, one row per player
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].activeSprite = true;
          this.teamB[index].activeSprite = true;
          this.teamA[index].x = centerX - 1024;
          this.teamB[index].x = centerX + 1024;
          this.teamA[index].y = rowY;
          this.teamB[index].y = rowY;
          this.teamA[index].step = canvas.nextRandom(8);
          this.teamB[index].step = canvas.nextRandom(8);
          this.teamA[index].setAnim(10);
          this.teamB[index].setAnim(10);
          rowY -= 2560;
        }

        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 1 || action == 2) {
        int index;
        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        boolean teamAActive = false;
        if (teamA == activeTeam) {
          teamAActive = true;
        }

        loadFormation(teamAFormation, teamAStyle, teamAActive, true);
        loadFormation(teamBFormation, teamBStyle, !teamAActive, true);
        projectPoint(mapWidth >> 1, mapHeight >> 1, false);
        projectPoint(screenX - (canvas.width >> 1), screenY - (canvas.height >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        int fieldWidth = mapWidth << 8;
        int limitA = (fieldWidth >> 1) - fieldWidth / 40;
        int limitB = (fieldWidth >> 1) + fieldWidth / 40;

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].activeSprite = false;
          this.teamB[index].activeSprite = false;
          this.teamA[index].x = (this.teamA[index].x * 13) / 16;
          if (this.teamA[index].x > limitA) {
            this.teamA[index].x = limitA;
          }

          this.teamB[index].x = fieldWidth
                                 - ((fieldWidth - this.teamB[index].x) * 13) / 16;
          if (this.teamB[index].x < limitB) {
            this.teamB[index].x = limitB;
          }

          this.teamA[index].step = this.teamB[index].step = 0;
          this.teamA[index].facing = getDirection(ballX
                                                        - this.teamA[index].x,
                                                 ballY
                                                        - this.teamA[index].y);
          this.teamB[index].facing = getDirection(ballX
                                                        - this.teamB[index].x,
                                                 ballY
                                                        - this.teamB[index].y);
        }

        index = playerCount - 1;
        if (action == 2) {
          while (!this.teamB[index].inPlay) {
            --index;
          }

          this.teamB[index].x = (mapWidth + mapWidth / 160) << 7;
          this.teamB[index].y = (mapHeight - mapWidth / 90)
                                 << 7;
        } else {
          while (!this.teamA[index].inPlay) {
            --index;
          }

          this.teamA[index].x = (mapWidth - mapWidth / 120) << 7;
          this.teamA[index].y = (mapHeight + mapWidth / 50)
                                 << 7;
        }

        this.attached = null;
        this.activeUnit = null;
        if (action == 2) {
          tryMove(this.teamB[index], true);
        } else {
          tryMove(this.teamA[index], true);
        }

        if (action == 2) {
          this.teamB[index].facing = 7;
        } else {
          this.teamA[index].facing = 6;
        }

        Player[] side = action == 2 ? this.teamB : this.teamA;
        do {
          --index;
        } while (!side[index].inPlay);

        this.aimTarget = side[index];
        if (action == 2) {
          this.aimTarget.x = mapWidth << 7;
          this.aimTarget.y = (mapHeight + mapWidth / 35)
                               << 7;
          this.aimTarget.facing = 1;
        } else {
          this.aimTarget.x = (mapWidth - mapWidth / 80)
                               << 7;
          this.aimTarget.y = (mapHeight - mapWidth / 35)
                               << 7;
          this.aimTarget.facing = 7;
        }

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }

        mode = 3;
        isFoulCalled = false;
        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 31) {
        setAction(29);
        attacking = true;
      } else if (action == 32) {
        setAction(30);
        attacking = true;
      } else if (action == 29 || action == 30) {
        attacking = exited = false;
        isGoalScored = true;
        // The restart row is the horizontal middle. startX sits spotDistance in from the right end
        // for 29 and from the left end for 30.
        int rowY = mapHeight << 7;
        int startX;
        if (action == 29) {
          startX = (mapWidth << 8) - spotDistance;
        } else {
          startX = spotDistance;
        }

        beginTurn(startX, rowY);
        syncUnits();
        // Outfield players (slot 0 excluded) lying past edgeX, a further spotDistance from startX,
        // are moved back by a random amount up to 3 * spotDistance. Afterward none of them stands
        // nearer that end than edgeX.
        int edgeX = startX;
        if (action == 29) {
          edgeX -= spotDistance;
        } else if (action == 29) {
          edgeX -= spotDistance;
        } else {
          edgeX += spotDistance;
        }

        int index;
        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].activeSprite = false;
          this.teamB[index].activeSprite = false;
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
          if (index > 0) {
            if (action == 29) {
              if (this.teamA[index].x > edgeX) {
                this.teamA[index].x = edgeX - canvas.nextRandom(3
                                                                   * spotDistance);
              }

              if (this.teamB[index].x > edgeX) {
                this.teamB[index].x = edgeX - canvas.nextRandom(3
                                                                   * spotDistance);
              }
            } else {
              if (this.teamA[index].x < edgeX) {
                this.teamA[index].x = edgeX
                                       + canvas.nextRandom(3
                                                                     * spotDistance);
              }

              if (this.teamB[index].x < edgeX) {
                this.teamB[index].x = edgeX
                                       + canvas.nextRandom(3
                                                                     * spotDistance);
              }
            }
          }

          this.teamA[index].step = this.teamB[index].step = 0;
          this.teamA[index].facing = getDirection(ballX
                                                        - this.teamA[index].x,
                                                 ballY
                                                        - this.teamA[index].y);
          this.teamB[index].facing = getDirection(ballX
                                                        - this.teamB[index].x,
                                                 ballY
                                                        - this.teamB[index].y);
        }

        Player[] side = this.teamA;
        if (action == 30) {
          side = this.teamB;
        }

        int leader;
        for (leader = playerCount - 1; !side[leader].inPlay; --leader) {}

        int leaderX;
        if (action == 29) {
          side[leader].facing = 3;
          // The taker stands a quarter of spotDistance from the spot toward the centre. It gets
          // facing 3 for 29 and 0 for 30.
          leaderX = startX - (spotDistance >> 2);
        } else {
          side[leader].facing = 0;
          leaderX = startX + (spotDistance >> 2);
        }

        side[leader].x = leaderX;
        side[leader].y = rowY;
        deathUnit = side[leader];
        projectPoint(leaderX >> 8, rowY >> 8, false);
        if (action == 29) {
          screenX += (canvas.width >> 1)
                       - (canvas.width >> 4);
          screenY -= canvas.height >> 4;
          this.teamB[0].setAnim(33);
        } else {
          screenX += -(canvas.width >> 1)
                       + (canvas.width >> 4);
          screenY += canvas.height >> 4;
          this.teamA[0].setAnim(33);
        }

        projectPoint(screenX - (canvas.width >> 1),
                     screenY - (canvas.height >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[leader], true);

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }

        this.teamA[0].phase = this.teamB[0].phase = 1;
        mode = 3;
        isFoulCalled = true;
        foulTimer = 0;
        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 0) {
        mode = 3;
        exited = false;
        this.activeUnit = null;
        this.attached = null;
        this.aimTarget = null;
        isFoulCalled = false;
      } else if (action == 38) {
        dropping = false;

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        // The spot's y is nextRandom(3H/4) plus H/8, which keeps it in the middle three quarters
        // of the height. For example, mapHeight 200 gives 25 plus 0 up to about 150.
        clampedY = (canvas.nextRandom(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        if (activeTeam == teamA) {
          clampedX = (halfWidth + canvas.nextRandom(halfWidth / 6)
                        + (halfWidth >> 2)) << 8;
          setAction(13);
        } else {
          clampedX = (halfWidth - canvas.nextRandom(halfWidth / 6)
                        - (halfWidth >> 2)) << 8;
          setAction(14);
        }

        dropping = false;
      } else if (action == 36) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        clampedY = (canvas.nextRandom(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        if (activeTeam == teamA) {
          clampedX = (halfWidth + canvas.nextRandom(halfWidth >> 1)
                        + (halfWidth >> 4)) << 8;
          setAction(13);
        } else {
          clampedX = (halfWidth - canvas.nextRandom(halfWidth >> 1)
                        - (halfWidth >> 4)) << 8;
          setAction(14);
        }
      } else if (action == 37) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        clampedY = (canvas.nextRandom(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        if (activeTeam == teamA) {
          clampedX = (halfWidth - canvas.nextRandom(halfWidth >> 1)
                        - (halfWidth >> 4)) << 8;
          setAction(14);
        } else {
          clampedX = (halfWidth + canvas.nextRandom(halfWidth >> 1)
                        + (halfWidth >> 4)) << 8;
          setAction(13);
        }
      } else if (action == 13) {
        for (int index = 0; index < playerCount; ++index) {
          if (this.teamA[index].animId == 20) {
            this.teamA[index].setAnim(0);
          }

          if (this.teamB[index].animId == 20) {
            this.teamB[index].setAnim(0);
          }
        }

        this.attacking = exited = false;
        mode = 1;
        clampedX -= (mapWidth << 8) / 40;
        beginTurn(clampedX, clampedY);
        syncUnits();
        if (ballX < mapWidth << 7) {
          dropping = true;
        }

        if (ballX > (2 * mapWidth / 3) << 8) {
          int dx = (mapWidth << 8) - ballX;
          int dy = (mapHeight << 7) - ballY;
          dx >>= 1;
          dy >>= 1;
          int lengthSq = dx * (dx >> 8) + dy * (dy >> 8);
          int scale = GameScreen.isqrt(lengthSq);
          // scale the half-offset to a fixed length for the wall spacing
          if (scale != 0) {
            scale = 4351 / scale;
          }

          int normX = (dx * scale) >> 7;
          int normY = (dy * scale) >> 7;
          int midX = dx + ballX;
          int midY = dy + ballY;
          // lineEnd is nextRandom(3) + 4, held below playerCount. Slots 2 to lineEnd - 1 form the
          // wall, so slots 0 and 1 never join it. With 3 or fewer players there is no wall at all.
          int lineEnd = this.canvas.nextRandom(3) + 4;
          if (lineEnd >= playerCount) {
            lineEnd = playerCount - 1;
          }

          int lineX = midX + ((normY * (lineEnd - 4)) >> 1);
          int lineY = midY - ((normX * (lineEnd - 4)) >> 1);
          int lineFacing = getDirection(-normX, -normY);

          for (int slot = 2; slot < lineEnd; ++slot) {
            this.teamB[slot].follower = true;
            this.teamB[slot].startX = lineX;
            this.teamB[slot].startY = lineY;
            this.teamB[slot].wallFacing = lineFacing;
            this.teamB[slot].x = lineX;
            this.teamB[slot].y = lineY;
            this.teamB[slot].facing = lineFacing;
            this.teamB[slot].blockedA = false;
            this.teamB[slot].blockedB = false;
            this.teamB[slot].blockedC = false;
            this.teamB[slot].setAnim(0);
            this.teamA[slot].setAnim(0);
            lineX -= normY;
            lineY += normX;
          }
        }

        int leader;
        for (leader = playerCount - 1; !this.teamA[leader].inPlay;
             --leader) {}

        this.teamA[leader].x = clampedX;
        this.teamA[leader].y = clampedY;
        this.attached = null;
        tryMove(this.teamA[leader], true);
        ballX += (mapWidth << 8) / 40;
        marked = true;
        chooseTarget((mapHeight * 3) >> 1, this.teamA,
               this.teamA[leader]);
        this.teamA[leader].facing = 3;
        this.teamA[leader].setAnim(0);

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }
      } else if (action == 14) {
        for (int index = 0; index < playerCount; ++index) {
          if (this.teamA[index].animId == 20) {
            this.teamA[index].setAnim(0);
          }

          if (this.teamB[index].animId == 20) {
            this.teamB[index].setAnim(0);
          }
        }

        this.attacking = exited = false;
        mode = 2;
        clampedX += (mapWidth << 8) / 40;
        beginTurn(clampedX, clampedY);
        syncUnits();
        if (ballX > mapWidth << 7) {
          dropping = true;
        }

        if (ballX < (mapWidth / 3) << 8) {
          int dx = -ballX;
          int dy = (mapHeight << 7) - ballY;
          dx >>= 1;
          dy >>= 1;
          int lengthSq = dx * (dx >> 8) + dy * (dy >> 8);
          int scale = GameScreen.isqrt(lengthSq);
          // scale the half-offset to a fixed length for the wall spacing
          if (scale != 0) {
            scale = 4351 / scale;
          }

          int normX = (dx * scale) >> 7;
          int normY = (dy * scale) >> 7;
          int midX = dx + ballX;
          int midY = dy + ballY;
          int lineEnd = this.canvas.nextRandom(3) + 4;
          if (lineEnd >= playerCount) {
            lineEnd = playerCount - 1;
          }

          int lineX = midX + ((normY * (lineEnd - 4)) >> 1);
          int lineY = midY - ((normX * (lineEnd - 4)) >> 1);
          int lineFacing = getDirection(-normX, -normY);

          for (int slot = 2; slot < lineEnd; ++slot) {
            this.teamA[slot].follower = true;
            this.teamA[slot].startX = lineX;
            this.teamA[slot].startY = lineY;
            this.teamA[slot].wallFacing = lineFacing;
            this.teamA[slot].x = lineX;
            this.teamA[slot].y = lineY;
            this.teamA[slot].facing = lineFacing;
            this.teamA[slot].blockedA = false;
            this.teamA[slot].blockedB = false;
            this.teamA[slot].blockedC = false;
            this.teamA[slot].setAnim(0);
            this.teamB[slot].setAnim(0);
            lineX -= normY;
            lineY += normX;
          }
        }

        int leader;
        for (leader = playerCount - 1; !this.teamB[leader].inPlay;
             --leader) {}

        this.teamB[leader].x = clampedX;
        this.teamB[leader].y = clampedY;
        this.attached = null;
        tryMove(this.teamB[leader], true);
        ballX -= (mapWidth << 8) / 40;
        marked = true;
        chooseTarget((mapHeight * 3) >> 1, this.teamB,
               this.teamB[leader]);
        this.teamB[leader].facing = 0;
        this.teamB[leader].setAnim(0);

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }
      }
    }
  }

  private void syncUnits()
  {
    for (int i = 0; i < playerCount; i++) 
    {
      teamA[i].reset();
      teamA[i].x = teamA[i].homeX;
      teamA[i].prevX = teamA[i].homeX;
      teamA[i].y = teamA[i].homeY;
      teamA[i].prevY = teamA[i].homeY;
      teamB[i].reset();
      teamB[i].x = teamB[i].homeX;
      teamB[i].prevX = teamB[i].homeX;
      teamB[i].y = teamB[i].homeY;
      teamB[i].prevY = teamB[i].homeY;
    }
  }

  public final boolean tryMove(Player target, boolean force)
  {
    if (!target.inPlay) 
    {
      return false;
    }
    if (target == attached && cooldown > 0 && !force) 
    {
      return false;
    } 
    else if (attacking && target.role != 1) 
    {
      return false;
    } 
    else 
    {
      int dist = distance;
      if (activeUnit != null) 
      {
        if (activeUnit.team == teamA) 
        {
          if (attackCount > homeCountE) 
          {
            homeCountE = attackCount;
          }
        } 
        else if (attackCount > awayCountE) 
        {
          awayCountE = attackCount;
        }
      }
      attackCount = 0;
      if (!force && dist > 16640) 
      {
        if (dist < 532480) 
        {
          target.setState(18);
        }
        return false;
      } 
      else 
      {
        alpha = 127;
        int cell = distanceBetween(velX >> 10, velY >> 10);
        animId = -1;
        facingFlagB = false;
        marked = false;
        if (cell > 7 && !force) 
        {
          if (target.role == 1) 
          {
            if (target.team == teamA) 
            {
              if (attached != null && attached.team == teamB) 
              {
                alerted = false;
                canvas.handleKey(22, true);
              }
            } 
            else if (attached != null && attached.team == teamA) 
            {
              alerted = false;
              canvas.handleKey(23, true);
            }
          }
          if (cell > 9) 
          {
            accelX = -accelX >> 3;
            accelY = -accelY >> 3;
            velX = -velX >> 3;
            velY = -velY >> 3;
            impulseX = -impulseX >> 3;
            impulseY = -impulseY >> 3;
          } 
          else 
          {
            accelX >>= 1;
            accelY >>= 1;
            velX >>= 1;
            velY >>= 1;
            impulseX >>= 1;
            impulseY >>= 1;
          }
          attached = target;
          cooldown = 15;
          lastCommand = -1;
          return false;
        } 
        else 
        {
          for (int i = 0; i < playerCount; i++) 
          {
            teamA[i].targeted = false;
            teamB[i].targeted = false;
          }
          int pass = 0;
          if (action == 0 && attached != target && isKickoff) 
          {
            pass = 1;
            if (attached != null && attached.team != target.team) 
            {
              pass = 0;
            }
            if (lastCommand >= 3 && lastCommand <= 10)
            {
              pass = 0;
            }
          }
          lastCommand = -1;
          if (activeUnit != null) 
          {
            activeUnit.holdTime = 0;
          }
          damageDealt = 0;
          dribbleRange = 30 + canvas.nextRandom(30) - (100 - target.skill) * 28 / 100;
          Player previousTarget = attached;
          attached = activeUnit;
          activeUnit = target;
          cooldown = 0;
          shotCountA = 184320;
          distance = 0;
          direction = 0;
          hidden = false;
          animFrame = 0;
          isFoulCalled = false;
          barValue = 0;
          if (activeUnit.role == 1) 
          {
            frameCounter = 0;
            damageDealt = 0;
            if (activeUnit.team == teamA) 
            {
              mode = 1;
              action = 11;
              if (previousTarget != null && previousTarget.team == teamB) 
              {
                alerted = true;
                canvas.handleKey(22, true);
              }
            } 
            else 
            {
              mode = 2;
              action = 12;
              if (previousTarget != null && previousTarget.team == teamA) 
              {
                alerted = true;
                canvas.handleKey(23, true);
              }
            }
            if (activeUnit.moveType == 32) 
            {
              activeUnit.holdMode = 2;
            } 
            else 
            {
              activeUnit.holdMode = 1;
            }
            chooseTarget(mapHeight * 3 >> 1, activeUnit.team, activeUnit);
            isKickoff = true;
            contactType = 0;
            return true;
          } 
          else 
          {
            contactType = 0;
            int j;
            if (pass == 1) 
            {
              if (activeUnit.team == teamA) 
              {
                int ballXNow = ballX;
                int limit = mapWidth - boundaryX << 8;
                if (ballXNow > limit) 
                {
                  pass = 0;
                  for (j = 1; j < playerCount; j++)
                  {
                    if (teamA[j].x > activeUnit.x) 
                    {
                      if (teamA[j] != activeUnit) 
                      {
                        pass = 1;
                        break;
                      }
                    }
                    if (teamB[j].x > activeUnit.x) 
                    {
                      pass = 1;
                      break;
                    }
                  }
                  if (pass == 0) 
                  {
                    actionCode = 24;
                    setAction(15);
                    return false;
                  }
                }
              } 
              else if (ballX < boundaryX << 8) 
              {
                pass = 0;
                for (j = 1; j < playerCount; j++)
                {
                  if (teamB[j].x < activeUnit.x) 
                  {
                    if (teamB[j] != activeUnit) 
                    {
                      pass = 1;
                      break;
                    }
                  }
                  if (teamA[j].x < activeUnit.x) 
                  {
                    pass = 1;
                    break;
                  }
                }
                if (pass == 0) 
                {
                  actionCode = 25;
                  setAction(15);
                  return false;
                }
              }
            }
            if (dist >= 6400) 
            {
              if (dist >= 9216) 
              {
                aimAtGoal:
                {
                  if (target.team == teamA) 
                  {
                    int ballXNow = ballX;
                    int limitX = mapWidth << 8;
                    if (ballXNow > limitX - (mapWidth << 6)) 
                    {
                      flankCountA++;
                      setTarget(mapWidth << 8, baseRow << 8, 544, 3, 0, false);
                      setTarget(mapWidth << 8, baseRow << 8, 544, 3, 2, false);
                      break aimAtGoal;
                    }
                  }

                  if (target.team == teamB) 
                  {
                    int ballXNow = ballX;
                    if (ballXNow < mapWidth << 6) 
                    {
                      awayCountC++;
                      setTarget(0, bobX << 8, 544, 3, 0, false);
                      setTarget(0, bobX << 8, 544, 3, 2, false);
                      break aimAtGoal;
                    }
                  }

                  chooseTarget(mapHeight, target.team, target);
                  setTarget(waypoints[0].x, waypoints[0].y, 272, 3, 0, false);
                  setTarget(waypoints[0].x, waypoints[0].y, 272, 3, 2, false);
                }

                target.direction = getDirection(aiPlanA - target.x, aiPlanB - target.y);
                if (canvas.nextRandom(100) < 50) 
                {
                  target.setState(18);
                } 
                else 
                {
                  target.setState(19);
                }
              } 
              else 
              {
                target.direction = getDirection(-velX, -velY);
                target.setState(2);
              }
            } 
            else if (currentPlayer != null) 
            {
              int pass_strength;
              if (currentPlayer.team == activeUnit.team) 
              {
                if (currentPlayer.team == activeTeam) 
                {
                  if (canvas.passPending) 
                  {
                    currentPlayer.targeted = true;
                    setTarget(currentPlayer.x, currentPlayer.y, 384, 0, 0, false);
                    canvas.passPending = false;
                  }
                } 
                else 
                {
                  pass_strength = canvas.nextRandom(256);
                  if (pass_strength < 60) 
                  {
                    currentPlayer.targeted = true;
                    setTarget(currentPlayer.x, currentPlayer.y, 384, 0, 0, false);
                  }
                }
              }
              currentPlayer = null;
            } 
            else if (action == 0) 
            {
              if (target.team == teamA) 
              {
                target.direction = 3;
              } 
              else 
              {
                target.direction = 0;
              }
              target.facing = target.direction;
              target.setState(6);
            }
            isKickoff = true;
            return true;
          }
        }
      }
    }
  }

  private void beginTurn(int x, int y)
  {
    this.ballX = x;
    ballY = y;
    rangeLimit = -1;
    distance = 0;
    bounceTimer = 0;
    bounceDuration = 0;
    impulseX = 0;
    velX = 0;
    impulseY = 0;
    velY = 0;
    alpha = 127;
    animId = -1;
    facingFlagB = false;
    teamA[0].holdMode = 0;
    teamB[0].holdMode = 0;
    contactType = 0;
    faceAllies = false;
  }

  public final void setTarget(int targetX, int targetY, int speed, int kind, int animType, boolean keepCurrent)
  {
    if (activeUnit != null)
    {
      int scale;
      if (activeUnit.role == 1) 
      {
        // Role 1 gets a third more before team scaling. Example: 384 becomes 512, and with
        // homeStamina 192 that gives 512*192>>8 = 384.
        speed += speed / 3;
      }
      if (activeUnit.team == teamA) 
      {
        scale = speed * homeStamina;
      } 
      else 
      {
        scale = speed * awayStamina;
      }
      speed = scale >> 8;
    }
    aiPlanA = targetX;
    aiPlanB = targetY;
    cooldownA = speed;
    cooldownB = kind;
    animId = animType;
    if (keepCurrent) 
    {
      currentPlayer = activeUnit;
    } 
    else 
    {
      currentPlayer = null;
    }
    stepMovement();
  }

  private void stepMovement()
  {
    if (animId > 0) 
    {
      if (attacking && activeUnit.role == 1) 
      {
        return;
      } 
      else 
      {
        animId--;
        if (activeUnit != null) 
        {
          if (marked)
          {
            if (animId == 40) 
            {
              activeUnit.setState(21);
              return;
            }
          } 
          else 
          {
            if (activeUnit.role == 1 && animId == 9) 
            {
              activeUnit.setState(1);
            }
            if (activeUnit.role == 1 && animId == 1) 
            {
              int cell = distanceBetween(aiPlanA - ballX >> 10, aiPlanB - ballY >> 10);
              int limit = mapWidth >> 4;
              if (activeUnit.holdMode == 2) 
              {
                if (cell < limit) 
                {
                  activeUnit.setState(31);
                  return;
                }
              }
              activeUnit.setState(5);
            }
          }
        }
      }
    } 
    else 
    {
      if (animId != 0) 
      {
        return;
      }
      if (action != 0 && action < 50) 
      {
        action = 0;
      }
      animId = -1;
      marked = false;
      int speed = cooldownA;
      int kind = cooldownB;
      boolean special = false;
      if (activeUnit != null) 
      {
        activeUnit.holdTime = 0;
        if (activeUnit.moveType == 4) 
        {
          special = true;
          if (speed > 256) 
          {
            speed = 256;
          }
          if (targetIndex != -1 && targetIndex < waypoints.length) 
          {
            waypoints[targetIndex].targeted = true;
            aiPlanA = waypoints[targetIndex].x;
            aiPlanB = waypoints[targetIndex].y;
          }
        }
      }
      if (activeUnit != null) 
      {
        if (activeUnit.team == teamA) 
        {
          if (attackCount > homeCountE) 
          {
            homeCountE = attackCount;
          }
        } 
        else if (attackCount > awayCountE) 
        {
          awayCountE = attackCount;
        }
      }
      attackCount = 0;
      alpha = 127;
      teamA[0].holdMode = 0;
      teamB[0].holdMode = 0;
      int dx = aiPlanA - ballX;
      int dy = aiPlanB - ballY;
      int scaledX = dx * speed;
      int scaledY = dy * speed;
      int dx2 = scaledX >> 8;
      int dy2 = scaledY >> 8;
      int fx = dx2 >> 8;
      int fy = dy2 >> 8;
      cooldown = 15;
      for (int cnt = 0; cnt < playerCount; ++cnt) 
      {
        teamA[cnt].contacted = false;
        teamB[cnt].contacted = false;
      }
      int lengthSq = fx * fx + fy * fy;
      int quarterSq = lengthSq >> 2;
      // length of the move vector, from the square root of a quarter of its square
      int dist2 = GameScreen.isqrt(quarterSq) << 1;
      if (dist2 == 0) 
      {
        dist2 = 1;
      }
      costFactor = baseCost;
      if (dist2 > minDistance) 
      {
        if (dist2 >= maxDistance) 
        {
          if (dist2 >= maxDistance && kind != 0 && !special) 
          {
            costFactor = peakCost + baseCost >> 1;
          } 
          else 
          {
            costFactor = peakCost;
          }
          if (dist2 >= maxDistance) 
          {
            dx2 = dx2 * maxDistance / dist2;
            dy2 = dy2 * maxDistance / dist2;
            dist2 = maxDistance;
          }
        } 
        else 
        {
          int over = dist2 - minDistance;
          costFactor += (peakCost - baseCost) * over / (maxDistance - minDistance);
        }
      } 
      else 
      {
        dx2 = dx2 * minDistance / dist2;
        dy2 = dy2 * minDistance / dist2;
        dist2 = minDistance;
      }
      bounceTimer = dist2 / costFactor;
      if (bounceTimer < 1) 
      {
        bounceTimer = 1;
      }
      bounceDuration = bounceTimer;
      int unitX = dx2 / bounceTimer;
      int unitY = dy2 / bounceTimer;
      velX = unitX;
      velY = unitY;
      accelX = unitX;
      accelY = unitY;
      impulseX = -velX >> 3;
      if (impulseX == 0) 
      {
        if (velX > 0) 
        {
          impulseX = -1;
        } 
        else 
        {
          impulseX = 1;
        }
      }

      impulseY = -velY >> 3;
      if (impulseY == 0) 
      {
        if (velY > 0) 
        {
          impulseY = -1;
        } 
        else 
        {
          impulseY = 1;
        }
      }

      if (kind == 3) 
      {
        attackPower = baseStrength << 6;
        bounceAmp = 32;
        shotCountA = 23040;
        rangeLimit = 102400 / bounceTimer;
      } 
      else if (kind == 0) 
      {
        bounceAmp = 128 + (dist2 << 8) / maxDistance;
        attackPower = dist2 << 1;
        shotCountA = 2560;
        rangeLimit = 102400 / bounceTimer;
      }
      else
      {
        if (kind == 1) 
        {
          attackPower = dist2 * 10;
        } 
        else 
        {
          attackPower = dist2 << 4;
        }
        bounceAmp = 32;
        shotCountA = 2560;
        rangeLimit = 102400 / bounceTimer;
        if (dist2 >= maxDistance) 
        {
          rangeLimit = 97280 / bounceTimer;
          bounceAmp = 32;
          attackPower += attackPower >> 2;
          rangeLimit += rangeLimit >> 2;
          shotCountA += shotCountA >> 2;
        }
        if (dist2 < maxDistance / 4) 
        {
          attackPower >>= 1;
        }
        if (dist2 < maxDistance / 3) 
        {
          attackPower >>= 1;
        }
      }
      barValue = 0;
      mode = 3;
      if (activeUnit != null && activeUnit.moveType == 0) 
      {
        activeUnit.direction = getDirection(unitX, unitY);
        if (activeUnit.role != 1) 
        {
          activeUnit.setState(5);
        }
      }
      if (special) 
      {
        activeUnit.specialMove = true;
        activeUnit.direction = getDirection(unitX, unitY);
        activeUnit.startSpecialMove();
        rangeLimit = 92160 / bounceTimer;
        if (dist2 < maxDistance / 3) 
        {
          attackPower = 5120;
          shotCountA = 10240;
        } 
        else 
        {
          attackPower = 12800;
          shotCountA = 5120;
        }
      }
      attached = activeUnit;
      activeUnit = null;
    }
  }

  private void sortUnits(int count)
  {
    for (int outer = count - 2; outer >= 0; --outer) 
    {
      int inner = outer;
      int key = sortKeys[outer];
      Player player = allPlayers[outer];
      for (; inner < count - 1 && key > sortKeys[inner + 1]; ++inner) 
      {
        sortKeys[inner] = sortKeys[inner + 1];
        allPlayers[inner] = allPlayers[inner + 1];
      }
      sortKeys[inner] = key;
      allPlayers[inner] = player;
    }
  }

	public final boolean stepFrame()
	{
	    boolean result = true;
	    ballXLast = ballX;
	    ballYLast = ballY;
	    showSprite = true;
	    pendingAction = 0;
	    if(currentPlayer != null && !canvas.selectPressed)
	        currentPlayer = null;
	    frameCounter++;
	    energy = 0;
	    fatigue = 0;
	    projectPoint(aimX, aimY, false);
	    projectPoint(screenX + (canvas.width << 7), screenY + (canvas.height << 7), true);
	    int curCamX = screenX;
	    int curCamY = screenY;
	    int camMoveX = ballX - curCamX;
	    int camMoveY = ballY - curCamY;
	    if(activeUnit != null)
	    {
	        int attackProg = ((mapWidth << 8) - ballX) / mapWidth;
	        if(attackProg < 0)
	            attackProg = 0;
	        if(attackProg > 255)
	            attackProg = 255;
	        int wideControl = attackProg - 128;
	        if(wideControl < 0)
	            wideControl = 0;
	        wideControl = 128 - wideControl;
	        wideControl -= 32;
	        if(wideControl < 0)
	            wideControl = 0;
	        // Swing amplitude of bobX, the aim row for kicks at x = 0. It never drops below
	        // baseSpeed and grows with difficulty while the ball is far from that end. With
	        // baseSpeed 10, difficulty 50 and wideControl 96 the result is 10 + (10 * 768 >> 8) =
	        // 40.
	        bobAmplitudeX = baseSpeed + (baseSpeed * difficulty / 50 * (wideControl << 3) >> 8);
	        if(attackProg > 128)
	            attackProg = 128;
	        attackProg -= 32;
	        if(attackProg < 0)
	            attackProg = 0;
	        bobAmplitudeY = baseSpeed + (baseSpeed * difficulty / 50 * (attackProg << 3) >> 8);
	    }
	    // During actions 13 and 14 while dropping, canvas.selectHeld is cleared.
	    if((action == 13 || action == 14) && canvas.selectHeld && dropping)
	    {
	        canvas.selectHeld = false;
	    }
	    if(!canvas.selectHeld)
	    {
	        // Swing the aim points up and down around the middle of the goal
	        int restX = mapHeight >> 1;
	        // Each frame moves the row by a twelfth of the amplitude, turns it around once past a
	        // bound and then clamps it into mid-height ± amplitude. An amplitude below 12 gives a
	        // step of 0, so the row stands still. The swing runs only while canvas.selectHeld is
	        // false.
	        if(bobDirX)
	        {
	            bobX += bobAmplitudeX / 12;
	            if(bobX > restX + bobAmplitudeX)
	                bobDirX = false;
	        } else
	        {
	            bobX -= bobAmplitudeX / 12;
	            if(bobX < restX - bobAmplitudeX)
	                bobDirX = true;
	        }
	        if(bobX > restX + bobAmplitudeX)
	            bobX = restX + bobAmplitudeX;
	        if(bobX < restX - bobAmplitudeX)
	            bobX = restX - bobAmplitudeX;
	        int restY = mapHeight >> 1;
	        if(bobDirY)
	        {
	            baseRow += bobAmplitudeY / 12;
	            if(baseRow > restY + bobAmplitudeY)
	                bobDirY = false;
	        } else
	        {
	            baseRow -= bobAmplitudeY / 12;
	            if(baseRow < restY - bobAmplitudeY)
	                bobDirY = true;
	        }
	        if(baseRow > restY + bobAmplitudeY)
	            baseRow = restY + bobAmplitudeY;
	        if(baseRow < restY - bobAmplitudeY)
	            baseRow = restY - bobAmplitudeY;
	    }
	    if((mode == 1 || mode == 2) && activeUnit != null && activeUnit.team == activeTeam && barValue == 0)
	    {
	        if(targetIndex != -1)
	        {
	            if(aimTarget != null && animId == -1)
	            {
	                int camMoveX2 = aimTarget.x;
	                int camMoveY2 = aimTarget.y;
	                camMoveX2 -= curCamX;
	                camMoveY2 -= curCamY;
	                camMoveX = camMoveX2 >> 2;
	                camMoveY = camMoveY2 >> 2;
	            }
	        } else
	        if(canvas.selectPressed)
	        {
	            canvas.selectPressed = false;
	            targetIndex = 0;
	        }
	    }
	    for(int i = 0; i < playerCount; i++)
	    {
	        teamA[i].marked = false;
	        teamB[i].marked = false;
	    }
	    if(action == 28)
	    {
	        int camMoveSX = 0;
	        int camMoveSY = 0;
	        if(selectedSide == 1)
	        {
	            camMoveSX = teamA[selectedIndex].x;
	            camMoveSY = teamA[selectedIndex].y;
	        } else
	        {
	            camMoveSX = teamB[selectedIndex].x;
	            camMoveSY = teamB[selectedIndex].y;
	        }
	        camMoveSX -= curCamX;
	        camMoveSY -= curCamY;
	        camMoveX = camMoveSX >> 1;
	        camMoveY = camMoveSY >> 1;
	    } else
	    if(action == 27)
	    {
	        int toMidX = mapWidth << 7;
	        int toMidY = 0;
	        toMidX -= curCamX;
	        toMidY -= curCamY;
	        camMoveX = toMidX >> 4;
	        camMoveY = toMidY >> 4;
	    } else
	    if(isFoulCalled)
	    {
	        camMoveX = 0;
	        camMoveY = 0;
	    }
	    if(camMoveX > 16)
	        aimX += camMoveX >> 1;
	    else
	    if(camMoveX < -16)
	        aimX += camMoveX >> 1;
	    if(camMoveY > 16)
	        aimY += camMoveY >> 1;
	    else
	    if(camMoveY < -16)
	        aimY += camMoveY >> 1;
	    projectPoint(aimX >> 8, aimY >> 8, false);
	    int camLimitX = screenX;
	    int camLimitY = screenY;
	    cameraX += camLimitX - cameraX;
	    cameraY += camLimitY - cameraY;
	    stepMovement();
	    if(action == 22 || action == 23 || action == 24 || action == 25)
	    {
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        if(frameCounter > 2 && canvas.screenState != 220)
	        {
	            dropping = false;
	            if(action == 22)
	                setAction(11);
	            else
	            if(action == 23)
	                setAction(12);
	            else
	            if(action == 24)
	                setAction(14);
	            else
	            if(action == 25)
	                setAction(13);
	        }
	    } else
	    if(action == 20 || action == 21)
	    {
	        if(activeSprite != null)
	        {
	            // Recentre the view on the followed player
	            aimX = activeSprite.x;
	            aimY = activeSprite.y;
	            projectPoint(aimX, aimY, false);
	            projectPoint(screenX - (canvas.width << 7), screenY - (canvas.height << 7), true);
	            aimX = screenX;
	            aimY = screenY;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        if(frameCounter > 22 && canvas.screenState != 220)
	        {
	            if(action == 20)
	                setAction(2);
	            if(action == 21)
	                setAction(1);
	        }
	    } else
	    if(action == 1 || action == 2)
	    {
	        if(canvas.selectPressed)
	        {
	            result = false;
	            aimTarget.targeted = true;
	            setTarget(aimTarget.x, aimTarget.y, 256, 0, 0, false);
	            canvas.handleKey(35, true);
	        }
	    } else
	    if(action == 29 || action == 30)
	    {
	        aimTarget = null;
	        if(foulTimer == 0)
	        {
	            if(action == 29)
	                teamB[0].stopMoving();
	            else
	                teamA[0].stopMoving();
	            if(deathUnit.team == activeTeam)
	            {
	                if(canvas.selectPressed || frameCounter > 250)
	                {
	                    result = false;
	                    isFoulCalled = false;
	                    foulTimer = 1;
	                    if(action == 29)
	                        refereeTimer = baseRow << 8;
	                    else
	                        refereeTimer = bobX << 8;
	                }
	            } else
	            if(frameCounter > 30 + canvas.nextRandom(20))
	            {
	                isFoulCalled = false;
	                foulTimer = 1;
	                if(action == 29)
	                    refereeTimer = baseRow << 8;
	                else
	                    refereeTimer = bobX << 8;
	            }
	        } else
	        {
	            // Second phase: deathUnit walks toward x = mapWidth << 8 (direction 3) for 29, or
	            // toward x = 0 (direction 0) for 30, until it is within spotDistance of that end.
	            boolean takerAtSpot = false;
	            if(action == 29)
	            {
	                deathUnit.direction = 3;
	                if(deathUnit.x >= (mapWidth << 8) - spotDistance)
	                    takerAtSpot = true;
	            } else
	            {
	                deathUnit.direction = 0;
	                if(deathUnit.x <= spotDistance)
	                    takerAtSpot = true;
	            }
	            if(takerAtSpot)
	            {
	                int shotY = refereeTimer;
	                int goalLineX;
	                if(action == 29)
	                    goalLineX = mapWidth << 8;
	                else
	                    goalLineX = 0;
	                action = 0;
	                if(activeUnit.team == teamA)
	                    flankCountA++;
	                else
	                    awayCountC++;
	                int tactic = 1;
	                if(canvas.nextRandom(256) < 132)
	                    tactic = 0;
	                setTarget(goalLineX, shotY, 1056, tactic, 0, false);
	            } else
	            {
	                deathUnit.stepCount++;
	                deathUnit.step();
	                deathUnit.clearFlags();
	            }
	        }
	    } else
	    if(action == 28 || action == 16 || action == 17 || action == 18 || action == 19)
	    {
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        if(action == 28)
	        {
	            if(selectedSide == 1)
	            {
	                if(teamA[selectedIndex].y < -12800 || canvas.selectPressed)
	                {
	                    teamA[selectedIndex].inPlay = false;
	                    teamA[selectedIndex].setAction(0);
	                    result = false;
	                    if(clampedX < boundaryX << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                    {
	                        canvas.handleKey(30, true);
	                        setAction(30);
	                    } else
	                    {
	                        ballX = clampedX;
	                        ballY = clampedY;
	                        setAction(14);
	                    }
	                }
	            } else
	            if(teamB[selectedIndex].y < -12800 || canvas.selectPressed)
	            {
	                teamB[selectedIndex].inPlay = false;
	                teamB[selectedIndex].setAction(0);
	                result = false;
	                if(clampedX > (mapWidth - boundaryX) << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(29, true);
	                    setAction(29);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(13);
	                }
	            }
	        } else
	        if(action == 16)
	        {
	            if(frameCounter > 50)
	            {
	                if(teamB[selectedIndex].energy >= 2)
	                {
	                    actionCode = 18;
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(15);
	                } else
	                if(clampedX > (mapWidth - boundaryX) << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(29, true);
	                    setAction(29);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(13);
	                }
	            }
	        } else
	        if(action == 17)
	        {
	            if(frameCounter > 50)
	            {
	                if(teamA[selectedIndex].energy >= 2)
	                {
	                    actionCode = 19;
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(15);
	                } else
	                if(clampedX < boundaryX << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(30, true);
	                    setAction(30);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(14);
	                }
	            }
	        } else
	        if((action == 18 || action == 19) && frameCounter > 50)
	        {
	            setAction(28);
	        }
	    } else
	    if(action == 33 || action == 34)
	    {
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	    } else
	    if(action == 15)
	    {
	        if((actionCode == 20 || actionCode == 21) && activeSprite != null)
	        {
	            aimX = activeSprite.x;
	            aimY = activeSprite.y;
	            projectPoint(aimX, aimY, false);
	            projectPoint(screenX - (canvas.width << 7), screenY - (canvas.height << 7), true);
	            aimX = screenX;
	            aimY = screenY;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        int limit = 90;
	        if(actionCode == 3 || actionCode == 4 || actionCode == 5 || actionCode == 6)
	            limit = 22;
	        if(frameCounter > limit)
	        {
	            canvas.handleKey(actionCode, false);
	            setAction(actionCode);
	        }
	    } else
	    {
	        boolean switchDirection = false;
	        if(activeUnit == null)
	            switchDirection = true;
	        else
	        {
	            if(canvas.screenState == 220 && activeUnit.role == 1)
	            {
	                canvas.selectPressed = false;
	                canvas.selectHeld = false;
	            }
	            damageDealt++;
	            if(mode == 3)
	            {
	                if(canvas.pendingAttention)
	                {
	                    canvas.pendingAttention = false;
	                    activeUnit.setAction(17);
	                }
	                attackCount++;
	                if(activeUnit.team == teamA)
	                {
	                    homeCountD++;
	                } else
	                {
	                    awayCountD++;
	                }
	            }
	            if(activeUnit.team != teamA && activeUnit.role != 1)
	                switchDirection = true;
	        }
	        if(action >= 3 && action <= 14)
	            switchDirection = false;
	        if(switchDirection && (mode == 3 || mode == 1))
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                sortKeys[i] = distanceBetween(ballX - teamA[i].ballX >> 10, ballY - teamA[i].ballY >> 10);
	                if(ballX - teamA[i].ballX < 0 || i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamA[i];
	                if(!allPlayers[i].inPlay)
	                    sortKeys[i] += mapWidth << 4;
	                allPlayers[i].chosen = false;
	            }
	            sortUnits(playerCount);
	            for(int i = 0; i < 1; i++)
	                allPlayers[i].leader = true;
	            for(int i = 1; i < playerCount; i++)
	                allPlayers[i].leader = false;
	            for(int i = 0; i < playerCount; i++)
	            {
	                sortKeys[i] = distanceBetween(ballX - teamA[i].x >> 10, ballY - teamA[i].y >> 10);
	                if(i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamA[i];
	                if(!allPlayers[i].inPlay)
	                    sortKeys[i] += mapWidth << 4;
	            }
	            sortUnits(playerCount);
	            // The nearest player is passed over for the second while it is the attached player
	            // and cooldown is running, or during actions 14 and 15. The second is chosen
	            // only if it is not such an attached player either.
	            if(allPlayers[0] == attached && cooldown != 0 || action == 15 || action == 14)
	            {
	                if(allPlayers.length > 1 && (allPlayers[1] != attached || cooldown == 0))
	                    allPlayers[1].chosen = true;
	            } else
	            {
	                allPlayers[0].chosen = true;
	            }
	            sortKeys[0] = distanceBetween(ballX - allPlayers[0].x >> 8, ballY - allPlayers[0].y >> 8);
	            if(sortKeys[0] <= 12 && activeUnit == null)
	            {
	                tryMove(allPlayers[0], false);
	            } else
	            if(sortKeys[0] < 25 && activeUnit != null && activeUnit.team != allPlayers[0].team && allPlayers[0].animId == 0)
	            {
	                if(allPlayers[0].team == activeTeam)
	                    allPlayers[0].marked = true;
	                if(allPlayers[0].team == defendingPlayers || canvas.selectPressed && allPlayers[0].team == activeTeam)
	                    allPlayers[0].setAction(3);
	            }
	        } else
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                teamA[i].chosen = false;
	                teamA[i].leader = false;
	            }
	        }
	        switchDirection = false;
	        if(activeUnit == null)
	            switchDirection = true;
	        else
	        if(activeUnit.team != teamB && activeUnit.role != 1)
	            switchDirection = true;
	        if(action >= 3 && action <= 14)
	            switchDirection = false;
	        if(switchDirection && (mode == 3 || mode == 2))
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                sortKeys[i] = distanceBetween(ballX - teamB[i].ballX >> 10, ballY - teamB[i].ballY >> 10);
	                if(ballX - teamB[i].ballX > 0 || i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamB[i];
	                if(!allPlayers[i].inPlay)
	                    sortKeys[i] += mapWidth << 4;
	                allPlayers[i].chosen = false;
	            }
	            sortUnits(playerCount);
	            for(int i = 0; i < 1; i++)
	                allPlayers[i].leader = true;
	            for(int i = 1; i < playerCount; i++)
	                allPlayers[i].leader = false;
	            for(int i = 0; i < playerCount; i++)
	            {
	                sortKeys[i] = distanceBetween(ballX - teamB[i].x >> 10, ballY - teamB[i].y >> 10);
	                if(i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamB[i];
	                if(!allPlayers[i].inPlay)
	                    sortKeys[i] += mapWidth << 4;
	            }
	            sortUnits(playerCount);
	            if(allPlayers[0] == attached && cooldown != 0 || action == 15 || action == 14)
	            {
	                if(allPlayers.length > 1 && (allPlayers[1] != attached || cooldown == 0))
	                    allPlayers[1].chosen = true;
	            } else
	            {
	                allPlayers[0].chosen = true;
	            }
	            sortKeys[0] = distanceBetween(ballX - allPlayers[0].x >> 8, ballY - allPlayers[0].y >> 8);
	            if(sortKeys[0] <= 12 && activeUnit == null)
	            {
	                tryMove(allPlayers[0], false);
	            } else
	            if(sortKeys[0] < 25 && activeUnit != null && activeUnit.team != allPlayers[0].team && allPlayers[0].animId == 0)
	            {
	                if(allPlayers[0].team == activeTeam)
	                    allPlayers[0].marked = true;
	                if(allPlayers[0].team == defendingPlayers || canvas.selectPressed && allPlayers[0].team == activeTeam)
	                    allPlayers[0].setAction(3);
	            }
	        } else
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                teamB[i].leader = false;
	                teamB[i].chosen = false;
	            }
	        }
	        if(activeUnit != null && mode != 0)
	        {
	            Player attPlayers[] = activeUnit.team;
	            if(barValue == 0)
	            {
	                int aRow = activeUnit.x;
	                int aCol = activeUnit.y;
	                int aFld = activeUnit.direction;
	                int targetSelCnt = 0;
	                int sortOff = mapHeight << 7;
	                int dRow;
	                if(attPlayers == teamB)
	                    dRow = 0;
	                else
	                    dRow = mapWidth << 8;
	                // Rate team mates lying in the carrier's facing direction as pass targets
	                for(int i = 0; i < playerCount; i++)
	                {
	                    if(attPlayers[i] == activeUnit || !attPlayers[i].inPlay || action == 14 || action == 15)
	                        continue;
	                    camMoveX = attPlayers[i].x - aRow;
	                    int dir = getDirection(camMoveX, attPlayers[i].y - aCol);
	                    int w = 0;
	                    if(aFld == dir)
	                        w = 3;
	                    else
	                    if(aFld == 0)
	                    {
	                        if(attPlayers == teamA && (dir == 6 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 1 || dir == 2)
	                            w = 2;
	                        else
	                        if(dir == 6 || dir == 7)
	                            w = 1;
	                    } else
	                    if(aFld == 1)
	                    {
	                        if(attPlayers == teamA && (dir == 6 || dir == 4))
	                            w = 3;
	                        else
	                        if(dir == 6 || dir == 0)
	                            w = 2;
	                        else
	                        if(dir == 2 || dir == 4)
	                            w = 1;
	                    } else
	                    if(aFld == 2)
	                    {
	                        if(attPlayers == teamA && (dir == 5 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 0 || dir == 7)
	                            w = 2;
	                        else
	                        if(dir == 1 || dir == 5)
	                            w = 1;
	                    } else
	                    if(aFld == 3)
	                    {
	                        if(attPlayers == teamB && (dir == 6 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 5 || dir == 4)
	                            w = 2;
	                        else
	                        if(dir == 6 || dir == 7)
	                            w = 1;
	                    } else
	                    if(aFld == 4)
	                    {
	                        if(attPlayers == teamB && (dir == 1 || dir == 6))
	                            w = 3;
	                        else
	                        if(dir == 3 || dir == 6)
	                            w = 2;
	                        else
	                        if(dir == 1 || dir == 5)
	                            w = 1;
	                    } else
	                    if(aFld == 5)
	                    {
	                        if(attPlayers == teamB && (dir == 2 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 7 || dir == 3)
	                            w = 2;
	                        else
	                        if(dir == 4 || dir == 2)
	                            w = 1;
	                    } else
	                    if(aFld == 6)
	                    {
	                        if(attPlayers == teamA && (dir == 4 || dir == 3))
	                            w = 3;
	                        else
	                        if(attPlayers == teamB && (dir == 1 || dir == 0))
	                            w = 3;
	                        else
	                        if(dir == 4 || dir == 1)
	                            w = 2;
	                        else
	                        if(dir == 0 || dir == 3)
	                            w = 1;
	                    } else
	                    if(aFld == 7)
	                    {
	                        if(attPlayers == teamA && (dir == 4 || dir == 3))
	                            w = 3;
	                        else
	                        if(attPlayers == teamB && (dir == 1 || dir == 0))
	                            w = 3;
	                        else
	                        if(dir == 2 || dir == 5)
	                            w = 2;
	                        else
	                        if(dir == 0 || dir == 3)
	                            w = 1;
	                    }
	                    if(w <= 0)
	                        continue;
	                    int nearDist = distanceBetween(aRow - attPlayers[i].x >> 11, aCol - attPlayers[i].y >> 11);
	                    int goalDist = distanceBetween(dRow - attPlayers[i].x >> 12, sortOff - attPlayers[i].y >> 12);
	                    sortKeys[targetSelCnt] = nearDist + goalDist / w;
	                    allPlayers[targetSelCnt] = attPlayers[i];
	                    targetSelCnt++;
	                }
	                if(targetSelCnt > 0)
	                {
	                    sortUnits(targetSelCnt);
	                    aimTarget = allPlayers[0];
	                } else
	                {
	                    aimTarget = null;
	                }
	                if(targetIndex != -1 && (mode == 1 || mode == 2))
	                    aimTarget = waypoints[targetIndex];
	                inShootingZone = false;
	                int passDist = (mapWidth << 8) / 4 + (mapWidth << 8) / 16;
	                if(attPlayers == defendingPlayers)
	                    passDist >>= 1;
	                if(!(action == 13 || action == 14) || !dropping)
	                {
	                    if(attPlayers == teamA)
	                    {
	                        if(ballX > (mapWidth << 8) - passDist)
	                        {
	                            if(action < 3 || action > 14)
	                            {
	                                if(ballY < mapHeight << 7)
	                                {
	                                    if(aFld == 3 || aFld == 5 || aFld == 4 || aFld == 7)
	                                        aimTarget = null;
	                                    if(attPlayers == defendingPlayers)
	                                        aimTarget = null;
	                                    inShootingZone = true;
	                                } else
	                                {
	                                    if(aFld == 3 || aFld == 5 || aFld == 4 || aFld == 6)
	                                        aimTarget = null;
	                                    if(attPlayers == defendingPlayers)
	                                        aimTarget = null;
	                                    inShootingZone = true;
	                                }
	                            } else
	                            if(action >= 13 && targetIndex == -1)
	                                inShootingZone = true;
	                        }
	                    } else
	                    if(ballX < passDist)
	                    {
	                        if(action < 3 || action > 14)
	                        {
	                            if(ballY < mapHeight << 7)
	                            {
	                                if(aFld == 0 || aFld == 1 || aFld == 2 || aFld == 7)
	                                    aimTarget = null;
	                                if(attPlayers == defendingPlayers)
	                                    aimTarget = null;
	                                inShootingZone = true;
	                            } else
	                            {
	                                if(aFld == 0 || aFld == 1 || aFld == 2 || aFld == 6)
	                                    aimTarget = null;
	                                if(attPlayers == defendingPlayers)
	                                    aimTarget = null;
	                                inShootingZone = true;
	                            }
	                        } else
	                        if(action >= 13 && targetIndex == -1)
	                            inShootingZone = true;
	                    }
	                }
	                if(!inShootingZone)
	                    canvas.selectHeld = false;
	                if(activeUnit.team == activeTeam)
	                {
	                    if(mode != 3 && damageDealt > 250)
	                    {
	                        if(targetIndex == -1)
	                        {
	                            targetIndex = 0;
	                            if(mode == 1 || mode == 2)
	                                aimTarget = waypoints[targetIndex];
	                            animId = -1;
	                        } else
	                        {
	                            canvas.selectPressed = true;
	                        }
	                        damageDealt = 0;
	                    }
	                    if(!canvas.selectHeld && !canvas.selectPressed && damageDealt <= 250 || activeUnit.role != 1 || mode != 3 || inShootingZone)
	                    {
	                        if(canvas.selectPressed)
	                        {
	                            int passType = 2;
	                            int passSpeed = 288;
	                            int rndA = canvas.nextRandom(256);
	                            if(rndA < 76)
	                                passType = 0;
	                            else
	                            if(rndA < 156)
	                                passType = 1;
	                            int destX;
	                            int destY;
	                            if(aimTarget != null)
	                            {
	                                if(action < 3 || action > 14)
	                                    aimTarget.targeted = true;
	                                destX = aimTarget.x;
	                                destY = aimTarget.y;
	                            } else
	                            if(!inShootingZone)
	                            {
	                                // Kick ahead of the carrier in the direction it faces
	                                int passDist2 = ((mapWidth + mapHeight << 8) / 3) * (4 + canvas.nextRandom(4)) / 20;
	                                int passDist3 = passDist2 * 7 / 10;
	                                destX = aRow;
	                                destY = aCol;
	                                if(aFld == 0)
	                                    destX -= passDist2;
	                                else
	                                if(aFld == 1)
	                                {
	                                    destX -= passDist3;
	                                    destY -= passDist3;
	                                } else
	                                if(aFld == 2)
	                                {
	                                    destX -= passDist3;
	                                    destY += passDist3;
	                                } else
	                                if(aFld == 3)
	                                    destX += passDist2;
	                                else
	                                if(aFld == 4)
	                                {
	                                    destX += passDist3;
	                                    destY -= passDist3;
	                                } else
	                                if(aFld == 5)
	                                {
	                                    destX += passDist3;
	                                    destY += passDist3;
	                                } else
	                                if(aFld == 6)
	                                    destY -= passDist2;
	                                else
	                                if(aFld == 7)
	                                    destY += passDist2;
	                            } else
	                            {
	                                if(attPlayers == teamA)
	                                {
	                                    destX = mapWidth << 8;
	                                    destY = baseRow << 8;
	                                } else
	                                {
	                                    destX = 0;
	                                    destY = bobX << 8;
	                                }
	                                passSpeed = 384;
	                                if(canvas.nextRandom(256) < 152)
	                                    passType = 0;
	                                if(activeUnit.team == teamA)
	                                    flankCountA++;
	                                else
	                                    awayCountC++;
	                            }
	                            if(action >= 7 && action <= 14)
	                            {
	                                passType = 2;
	                                if(canvas.nextRandom(256) < 80)
	                                    passType = 1;
	                                passSpeed = 512;
	                            }
	                            if(activeUnit.role == 1)
	                            {
	                                passType = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(destX > (mapWidth << 8) / 3)
	                                        passType = 2;
	                                } else
	                                if(destX < (mapWidth << 9) / 3)
	                                    passType = 2;
	                                passSpeed = 416;
	                            }
	                            if(action >= 3 && action <= 14)
	                            {
	                                if(animId < 0)
	                                    setTarget(destX, destY, passSpeed, passType, 60, false);
	                                canvas.selectPressed = false;
	                                canvas.selectHeld = false;
	                            } else
	                            {
	                                setTarget(destX, destY, passSpeed, passType, 0, true);
	                            }
	                        } else
	                        if(canvas.selectHeld || canvas.selectPressed)
	                        {
	                            // Reached only with canvas.selectHeld set and canvas.selectPressed clear.
	                            // Both flags are set, and if animId is -1 a 12-step charge starts
	                            // at 1.
	                            canvas.selectHeld = true;
	                            canvas.selectPressed = true;
	                            if(animId == -1)
	                            {
	                                barValue = 1;
	                                facingFlagB = true;
	                                barMax = 12;
	                            }
	                        }
	                    } else
	                    {
	                        damageDealt = 0;
	                        canvas.selectHeld = false;
	                        canvas.selectPressed = false;
	                        if(activeUnit.team == teamA)
	                            mode = 1;
	                        else
	                            mode = 2;
	                        chooseTarget(mapHeight * 3 >> 1, activeUnit.team, activeUnit);
	                    }
	                } else
	                {
	                    int kickGoal = 0;
	                    int shootPower = 0;
	                    if(mode != 3 && damageDealt > 60)
	                        kickGoal = 1;
	                    if(mode == 3)
	                    {
	                        int thrDis = shotDelay;
	                        if(inShootingZone)
	                        {
	                            if(canvas.nextRandom(256) < 50)
	                                thrDis = 1;
	                        } else
	                        if(aimTarget == null)
	                            thrDis <<= 4;
	                        if(damageDealt > thrDis)
	                        {
	                            if(!inShootingZone)
	                                kickGoal = 1;
	                            else
	                                shootPower = 1;
	                        }
	                    }
	                    if(kickGoal != 1 && shootPower != 1 && damageDealt <= 60 || activeUnit.role != 1 || mode != 3)
	                    {
	                        if(kickGoal == 1 && aimTarget != null)
	                        {
	                            int passType4 = 2;
	                            int passSpeed3 = 288;
	                            int rndC = canvas.nextRandom(256);
	                            if(rndC < 96)
	                                passType4 = 0;
	                            else
	                            if(rndC < 186)
	                                passType4 = 1;
	                            if(action >= 7 && action <= 14)
	                            {
	                                passType4 = 2;
	                                if(canvas.nextRandom(256) < 80)
	                                    passType4 = 1;
	                                passSpeed3 = 512;
	                            }
	                            int passMode = 0;
	                            if(activeUnit.role == 1)
	                            {
	                                passType4 = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(aimTarget.x > (mapWidth << 8) / 3)
	                                        passType4 = 2;
	                                } else
	                                if(aimTarget.x < (mapWidth << 9) / 3)
	                                    passType4 = 2;
	                                passMode = 60;
	                                passSpeed3 = 416;
	                            }
	                            if(action >= 3 && action <= 14)
	                                passMode = 60;
	                            if(animId < 0)
	                            {
	                                if(passMode == 0)
	                                    aimTarget.targeted = true;
	                                setTarget(aimTarget.x, aimTarget.y, passSpeed3, passType4, passMode, true);
	                            }
	                        } else
	                        if(kickGoal == 1 || shootPower == 1)
	                        {
	                            int passSpeed2 = 288;
	                            int destX;
	                            int destY;
	                            if(!inShootingZone)
	                            {
	                                int passDist4 = ((mapWidth + mapHeight << 8) / 3) * (4 + canvas.nextRandom(4)) / 20;
	                                int passDist5 = passDist4 * 7 / 10;
	                                destX = aRow;
	                                destY = aCol;
	                                if(aFld == 0)
	                                    destX -= passDist4;
	                                else
	                                if(aFld == 1)
	                                {
	                                    destX -= passDist5;
	                                    destY -= passDist5;
	                                } else
	                                if(aFld == 2)
	                                {
	                                    destX -= passDist5;
	                                    destY += passDist5;
	                                } else
	                                if(aFld == 3)
	                                    destX += passDist4;
	                                else
	                                if(aFld == 4)
	                                {
	                                    destX += passDist5;
	                                    destY -= passDist5;
	                                } else
	                                if(aFld == 5)
	                                {
	                                    destX += passDist5;
	                                    destY += passDist5;
	                                } else
	                                if(aFld == 6)
	                                    destY -= passDist4;
	                                else
	                                if(aFld == 7)
	                                    destY += passDist4;
	                            } else
	                            {
	                                if(attPlayers == teamA)
	                                {
	                                    destX = mapWidth << 8;
	                                    destY = baseRow << 8;
	                                } else
	                                {
	                                    destX = 0;
	                                    destY = bobX << 8;
	                                }
	                                passSpeed2 = 640;
	                                if(activeUnit.team == teamA)
	                                    flankCountA++;
	                                else
	                                    awayCountC++;
	                            }
	                            int passType3 = 0;
	                            if(canvas.nextRandom(256) < 96)
	                                passType3 = 2;
	                            if(inShootingZone)
	                            {
	                                if(canvas.nextRandom(256) < 128)
	                                    passType3 = 0;
	                                else
	                                    passType3 = 1;
	                            }
	                            int passMode = 0;
	                            if(activeUnit.role == 1)
	                            {
	                                passType3 = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(destX > (mapWidth << 8) / 3)
	                                        passType3 = 2;
	                                } else
	                                if(destX < (mapWidth << 9) / 3)
	                                    passType3 = 2;
	                                passMode = 60;
	                            }
	                            if(animId < 0)
	                                setTarget(destX, destY, passSpeed2, passType3, passMode, false);
	                            barValue = 0;
	                        }
	                    } else
	                    {
	                        damageDealt = 0;
	                        if(activeUnit.team == teamA)
	                            mode = 1;
	                        else
	                            mode = 2;
	                    }
	                }
	            } else
	            if(canvas.selectHeld && canvas.selectPressed && barValue < barMax)
	            {
	                barValue++;
	            } else
	            {
	                // Release the charged kick
	                int aim = 544 * barValue / barMax;
	                int destX;
	                int destY;
	                if(!inShootingZone)
	                {
	                    int dft = activeUnit.direction;
	                    int div2 = (mapWidth + mapHeight << 8) / 3;
	                    int minReach = div2 / 3;
	                    int div1 = div2 * barValue / barMax;
	                    if(div1 < minReach)
	                        div1 = minReach;
	                    int diag = div1 * 7 / 10;
	                    int offX = 0;
	                    int offY = 0;
	                    if(dft == 0)
	                        offX = -div1;
	                    else
	                    if(dft == 1)
	                    {
	                        offX = -diag;
	                        offY = -diag;
	                    } else
	                    if(dft == 2)
	                    {
	                        offX = -diag;
	                        offY = diag;
	                    } else
	                    if(dft == 3)
	                        offX = div1;
	                    else
	                    if(dft == 4)
	                    {
	                        offX = diag;
	                        offY = -diag;
	                    } else
	                    if(dft == 5)
	                    {
	                        offX = diag;
	                        offY = diag;
	                    } else
	                    if(dft == 6)
	                        offY = -div1;
	                    else
	                    if(dft == 7)
	                        offY = div1;
	                    destX = offX + ballX;
	                    destY = offY + ballY;
	                } else
	                {
	                    if(attPlayers == teamA)
	                    {
	                        destX = mapWidth << 8;
	                        destY = baseRow << 8;
	                    } else
	                    {
	                        destX = 0;
	                        destY = bobX << 8;
	                    }
	                    aim += 288;
	                    if(activeUnit.team == teamA)
	                        flankCountA++;
	                    else
	                        awayCountC++;
	                }
	                int rndH = 1;
	                if(canvas.nextRandom(256) < 132)
	                    rndH = 0;
	                int sg2 = 0;
	                if(activeUnit.role == 1)
	                {
	                    rndH = 1;
	                    if(activeUnit.team == teamA)
	                    {
	                        if(destX > (mapWidth << 8) / 3)
	                            rndH = 2;
	                    } else
	                    if(destX < (mapWidth << 9) / 3)
	                        rndH = 2;
	                    sg2 = 60;
	                }
	                if(action >= 3 && action <= 6)
	                    barValue >>= 1;
	                if(action >= 3 && action <= 14)
	                    sg2 = 60;
	                if(animId < 0)
	                    setTarget(destX, destY, aim, rndH, sg2, false);
	                canvas.selectPressed = false;
	                canvas.selectHeld = false;
	            }
	        } else
	        {
	            aimTarget = null;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        if(mode == 0)
	        {
	            cooldownA2 = 0;
	            cooldownB2 = 0;
	            cooldownC = 0;
	            cooldownD = 0;
	        } else
	        {
	            if(canvas.upPressed || canvas.keyUpLeft || canvas.upHeld || canvas.keyUpRight)
	            {
	                if(cooldownA2 > 0 && cooldownA2 < 6 && !hidden)
	                    hidden = true;
	                cooldownA2 = 6;
	            } else
	            {
	                cooldownA2--;
	                if(cooldownA2 < 0)
	                    cooldownA2 = 0;
	            }
	            if(canvas.downPressed || canvas.keyDownLeft || canvas.downHeld || canvas.keyDownRight)
	            {
	                if(cooldownB2 > 0 && cooldownB2 < 6 && !hidden)
	                    hidden = true;
	                cooldownB2 = 6;
	            } else
	            {
	                cooldownB2--;
	                if(cooldownB2 < 0)
	                    cooldownB2 = 0;
	            }
	            if(canvas.leftPressed || canvas.keyUpLeft || canvas.leftHeld || canvas.keyDownLeft)
	            {
	                if(cooldownC > 0 && cooldownC < 6 && !hidden)
	                    hidden = true;
	                cooldownC = 6;
	            } else
	            {
	                cooldownC--;
	                if(cooldownC < 0)
	                    cooldownC = 0;
	            }
	            if(canvas.rightPressed || canvas.keyUpRight || canvas.rightHeld || canvas.keyDownRight)
	            {
	                if(cooldownD > 0 && cooldownD < 6 && !hidden)
	                    hidden = true;
	                cooldownD = 6;
	            } else
	            {
	                cooldownD--;
	                if(cooldownD < 0)
	                    cooldownD = 0;
	            }
	            if(cooldownD == 0 && cooldownC == 0 && cooldownA2 == 0 && cooldownB2 == 0)
	            {
	                hidden = false;
	                animFrame = 0;
	            } else
	            {
	                animFrame++;
	                if(animFrame > 50)
	                    hidden = true;
	            }
	        }
	        if(activeUnit != null)
	        {
	            if(mode != 0)
	            {
	                if(!canvas.upPressed && !canvas.downPressed && !canvas.leftPressed && !canvas.rightPressed)
	                {
	                    direction--;
	                    if(direction < 0)
	                        direction = 0;
	                } else
	                {
	                    direction++;
	                    if(direction > 150)
	                        direction = 150;
	                }
	            }
	            if(!ballInFlight)
	            {
	                ballX = activeUnit.x;
	                ballY = activeUnit.y;
	            }
	        } else
	        {
	            update(true);
	        }
	        if(action == 0)
	        {
	            if(ballX < 0)
	            {
	                // Within 512 of goalPostYMin or goalPostYMax the ball bounces off x = 0. x
	                // velocity and acceleration are reversed and quartered, y ones quartered.
	                if(ballY >= goalPostYMin - 512 && ballY <= goalPostYMin + 512)
	                {
	                    ballX = 0;
	                    velY >>= 2;
	                    velX = -velX >> 2;
	                    accelY >>= 2;
	                    accelX = -accelX >> 2;
	                    isKickoff = false;
	                } else
	                if(ballY >= goalPostYMax - 512 && ballY <= goalPostYMax + 512)
	                {
	                    ballX = 0;
	                    velY >>= 2;
	                    velX = -velX >> 2;
	                    accelY >>= 2;
	                    accelX = -accelX >> 2;
	                    isKickoff = false;
	                } else
	                if(ballY <= goalPostYMin || ballY >= goalPostYMax)
	                {
	                    actionCode = 22;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 9;
	                            else
	                                actionCode = 10;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamA)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 9;
	                        else
	                            actionCode = 10;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                if(distance < 12800)
	                {
	                    exited = true;
	                    actionCode = 21;
	                    isGoalScored = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                            isGoalScored = true;
	                    } else
	                    if(attached != null && attached.team == teamA)
	                        isGoalScored = true;
	                    setAction(15);
	                    return false;
	                } else
	                if(distance >= 12800)
	                {
	                    alerted = false;
	                    actionCode = 22;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 9;
	                            else
	                                actionCode = 10;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamA)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 9;
	                        else
	                            actionCode = 10;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                {
	                    ballX = 0;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                }
	            } else
	            if(ballX > mapWidth << 8)
	            {
	                if(ballY >= goalPostYMin - 512 && ballY <= goalPostYMin + 512)
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                } else
	                if(ballY >= goalPostYMax - 512 && ballY <= goalPostYMax + 512)
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                } else
	                if(ballY <= goalPostYMin || ballY >= goalPostYMax)
	                {
	                    actionCode = 23;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 7;
	                            else
	                                actionCode = 8;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamB)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 7;
	                        else
	                            actionCode = 8;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                if(distance < 12800)
	                {
	                    exited = true;
	                    actionCode = 20;
	                    isGoalScored = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                            isGoalScored = true;
	                    } else
	                    if(attached != null && attached.team == teamB)
	                        isGoalScored = true;
	                    setAction(15);
	                    return false;
	                } else
	                if(distance >= 12800)
	                {
	                    actionCode = 23;
	                    alerted = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 7;
	                            else
	                                actionCode = 8;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamB)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 7;
	                        else
	                            actionCode = 8;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                }
	            } else
	            if(ballY <= 0)
	            {
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                if(activeUnit != null)
	                {
	                    if(activeUnit.team == teamA)
	                        actionCode = 4;
	                    else
	                        actionCode = 3;
	                } else
	                if(attached.team == teamA)
	                    actionCode = 4;
	                else
	                    actionCode = 3;
	                setAction(15);
	            } else
	            if(ballY >= mapHeight << 8)
	            {
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                if(activeUnit != null)
	                {
	                    if(activeUnit.team == teamA)
	                        actionCode = 6;
	                    else
	                        actionCode = 5;
	                } else
	                if(attached.team == teamA)
	                    actionCode = 6;
	                else
	                    actionCode = 5;
	                setAction(15);
	            }
	            if(pendingAction != 0)
	            {
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                if(pendingAction == 2)
	                {
	                    awayCountF++;
	                    if(canvas.nextRandom(256) < 48)
	                    {
	                        teamB[selectedIndex].energy++;
	                        teamB[selectedIndex].setAction(20);
	                        if(canvas.nextRandom(256) < 24)
	                            actionCode = 18;
	                        else
	                            actionCode = 16;
	                    } else
	                    if(ballX > (mapWidth - boundaryX) << 8 && ballY > boundaryYMin << 8 && ballY < boundaryYMax << 8)
	                        actionCode = 29;
	                    else
	                        actionCode = 13;
	                } else
	                {
	                    homeCountF++;
	                    if(canvas.nextRandom(256) < 48)
	                    {
	                        teamA[selectedIndex].energy++;
	                        teamA[selectedIndex].setAction(20);
	                        if(canvas.nextRandom(256) < 24)
	                            actionCode = 19;
	                        else
	                            actionCode = 17;
	                    } else
	                    if(ballX < boundaryX << 8 && ballY > boundaryYMin << 8 && ballY < boundaryYMax << 8)
	                        actionCode = 30;
	                    else
	                        actionCode = 14;
	                }
	                setAction(15);
	                return false;
	            }
	        }
	    }
	    // Pack the clamped per-frame ball movement into the draw flags
	    int dx = ballX - ballXLast;
	    dx = dx >> 9;
	    if(dx > 2)
	        dx = 2;
	    if(dx < -2)
	        dx = -2;
	    dx += drawFlags >> 2 & 3;
	    drawFlags &= 3;
	    drawFlags |= (dx << 2) & 0xc;
	    dx = ballY - ballYLast;
	    dx = dx >> 10;
	    if(dx > 2)
	        dx = 2;
	    if(dx < -2)
	        dx = -2;
	    dx += drawFlags & 3;
	    drawFlags &= 0xc;
	    drawFlags |= dx & 3;
	    drawFlags &= 255;
	    if((action < 3 || action > 6) && showSprite)
	        drawFlags |= 256;
	    return result;
	}

// Ball object: isometric projection, movement with bounce and curve,
// boundary clamping, spin bounce height and rendering.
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
            int rx = (dx * 181) >> 8;
            int ry = (dy * 181) >> 8;
            outX = rx + ry + rotMatrix1;
            outY = (ry - rx) / 3 + rotMatrix2;
        } else {
            int dx = x - rotMatrix1;
            int dy = y - rotMatrix2;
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
            int scale = (bounceTimer - (bounceDuration >> 1)) * bounceAmp / bounceDuration + 0x110;
            if (scale < 0) scale = 0;
            velX = (accelX * scale) >> 8;
            velY = (accelY * scale) >> 8;
            ballX += velX;
            ballY += velY;
            bounceTimer--;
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
                    if (attached != null && attached.team == teamA) contactType = 0;
                } else {
                    contactX = mapWidth << 8;
                    contactType = 2;
                    if (attached != null && attached.team == teamB) contactType = 0;
                }
                int gap = contactX - ballX;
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
        if (attached != null && attached.team == activeTeam) {
            if (canvas.leftPressed && inputActive && alpha >= 0x7F) {
                if (lastCommand == 0xD || lastCommand == 0xE) {
                    ballX -= velY / 4; ballY += velX / 4;
                } else { ballX -= velY / 6; ballY += velX / 6; }
                alpha += 6; if (alpha > 0xFF) alpha = 0xFF;
            }
            if (canvas.rightPressed && inputActive && alpha <= 0x7F) {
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
            if (ballX < (mapWidth << 7)) {
                if (ballX < -3840) { ballX = -3840; velX = 0; accelX = 0; distance = 0; }
            } else {
                int limit = (mapWidth << 8) + 3840;
                if (ballX > limit) { ballX = limit; velX = 0; accelX = 0; distance = 0; }
            }
            int middle = mapHeight << 7;
            if (ballY < middle - 6144)      { ballY = middle - 6144; velY = 0; accelY = 0; }
            else if (ballY > middle + 6144) { ballY = middle + 6144; velY = 0; accelY = 0; }
        }

        // -------- spin bounce height --------
        if (rangeLimit != -1) {
            // The angle advances faster after each half turn (46080 = 180 degrees)
            shotCountA += rangeLimit;
            if (shotCountA > 46080) shotCountA += rangeLimit;
            if (shotCountA > 92160) shotCountA += rangeLimit;
            if (shotCountA > 138240) shotCountA += rangeLimit;
            if (shotCountA > 184320) { rangeLimit = -1; distance = 0; return; }

            // Reduce the angle to -90..90 degrees for the sine series
            int degrees = shotCountA >> 8;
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
            int sine = (radians - cube / 6 + fifth / 121 - seventh / 5040) >> 4;
            int magnitude = original < 180 ? sine : -sine;
            if (magnitude < 0) {
                magnitude = -magnitude;
            }
            // Each later half turn bounces lower
            int amplitude;
            if (shotCountA < 46080) {
                amplitude = attackPower;
            } else if (shotCountA < 92160) {
                amplitude = attackPower >> 2;
            } else if (shotCountA < 138240) {
                amplitude = attackPower >> 4;
            } else {
                amplitude = attackPower >> 6;
            }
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
        int lift = height >> 1;
        projectPoint(worldX, worldY, false);
        int sx = screenX - ox;
        int sy = screenY - oy;
        int left = sx - (shadowWidth >> 1);
        int top = sy - (shadowHeight >> 1);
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
        g.setClip(left, top, shadowWidth, shadowHeight);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(left, top, shadowWidth, shadowHeight, 3, 3);
    }

    public final void draw(Graphics g) {
        int shadowY;
        int mapLeft;
        int mapTop;
        boolean shadowDrawn;
        int numShown;

        g.setClip(0, 0, canvas.width, canvas.height);
        numShown = 0;
        shadowDrawn = false;
        shadowY = fatigue + ballY;
        mapLeft = cameraX;
        mapTop = cameraY;
        projectPoint(0, 0, false);
        int originX = mapLeft + screenX;
        int originY = mapTop + screenY;
        projectPoint(0, 0, false);
        originX -= screenX;
        originY -= screenY;
        shadowY += 3;
        g.setColor(0x419700);
        g.setClip(0, 0, canvas.width, canvas.height);
        g.fillRect(0, 0, canvas.width, canvas.height);
        // The goal image is drawn in two parts. Its first 50 columns go here, under the pitch
        // lines. The rest goes after the lines and any off-pitch shadow, so that part covers them.
        int arRight = 881 - mapLeft;
        int arBot = 75 - mapTop;
        g.setClip(arRight, 0, 50, canvas.height);
        g.drawImage(rightGoalImage, arRight, arBot, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.width, canvas.height);
        int byteIdx = 0;
        g.setColor(0xffffff);
        int number = 0;
        while (number < lineCount) {
            g.drawLine(lineCoords[byteIdx++] - mapLeft, lineCoords[byteIdx++] - mapTop, lineCoords[byteIdx++] - mapLeft, lineCoords[byteIdx++] - mapTop);
            number++;
        }

        int duration = 0;
        numShown = playerCount << 1;
        for (int j = 0; j < playerCount; j++) {
            allPlayers[duration] = teamA[j];
            sortKeys[duration++] = teamA[j].y - teamA[j].offY;
            allPlayers[duration] = teamB[j];
            sortKeys[duration++] = teamB[j].y - teamB[j].offY;
        }

        sortUnits(numShown);
        int defensiveX;
        int attackingX;
        if ((activeUnit != null) && active && (activeUnit.team == activeTeam)) {
            defensiveX = (mapWidth << 8) / 4;
            attackingX = defensiveX + ((mapWidth << 8) / 16);
            g.setColor(255, 0, 0);
            if ((teamB == activeTeam) && (ballX < attackingX) && (aimTarget == null)) {
                projectPoint(0, bobX, false);
                int x1 = screenX - mapLeft + 1;
                int y1 = screenY - mapTop - 3 - 1;
                g.setClip(x1, y1, 3, 3);
                g.fillRect(x1, y1, 3, 3);
            }
            if ((teamA == activeTeam) && (ballX > (mapWidth << 8) - attackingX) && (aimTarget == null)) {
                projectPoint(mapWidth, baseRow, false);
                int x2 = screenX - mapLeft - 3 - 6;
                int y2 = screenY - mapTop + 2;
                g.setClip(x2, y2, 3, 3);
                g.fillRect(x2, y2, 3, 3);
            }
        }
        // A ball past the right edge gets its shadow before the goal's remainder and all units, so
        // they cover it.
        if (ballX > (mapWidth << 8)) {
            shadowDrawn = true;
            drawShadow(g, originX, originY);
        }
        int numbers = 881 - mapLeft;
        duration = 75 - mapTop;
        g.setClip(numbers + 50, 0, rightGoalImage.getWidth() - 50, canvas.height);
        g.drawImage(rightGoalImage, numbers, duration, Graphics.TOP | Graphics.LEFT);

        for (int idx = 0; idx < numShown; idx++) {
            if (allPlayers[idx].inPlay) {
                if ((!shadowDrawn) && ((allPlayers[idx].y - allPlayers[idx].offY) > shadowY)) {
                    shadowDrawn = true;
                    drawShadow(g, originX, originY);
                }
                g.setClip(0, 0, canvas.width, canvas.height);
                int partId;
                int undPartId;
                if (allPlayers[idx].inPlay) {
                    final Player t = allPlayers[idx];
                    defensiveX = (t.x - t.offX) >> 8;
                    attackingX = (t.y - t.offY) >> 8;
                    partId = t.packed;
                    undPartId = t.animId;

                    int posX = 0;
                    if (attackingX >= -376) {
                        t.board.projectPoint(defensiveX, attackingX, false);
                        int posY = t.board.screenX - originX;
                        defensiveX = t.board.screenY - originY;
                        if (((t.marked) || (t.board.activeUnit == t) || (t.board.aimTarget == t)) && (t.team == t.board.activeTeam)) {
                            if ((t.board.activeUnit != t) && (!t.marked)) {
                                g.setColor(255, 0, 0);
                            } else {
                                g.setColor(255, 255, 0);
                            }
                            g.fillRect(posY - 2, defensiveX - 27, 4, 2);
                        }
                        if ((posY > -16) && (defensiveX > -8) && (posY < (t.board.canvas.width + 16)) && (defensiveX < (t.board.canvas.height + 24))) {
                            Sprite frameSet;
                            posX = partId & 0xff;
                            int fromSrc = partId >> 8;
                            if (t.kind == 1) {
                                frameSet = t.board.effectSprite;
                                if (undPartId == 0) {
                                    frameSet.play("G_WALK");
                                } else if (undPartId == 17) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_RAD");
                                    } else {
                                        frameSet.play("GR_RAD");
                                    }
                                } else if (undPartId == 9) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_SAD");
                                    } else {
                                        frameSet.play("GR_SAD");
                                    }
                                } else if (undPartId == 18) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_GO");
                                    } else {
                                        frameSet.play("GR_GO");
                                    }
                                } else if (undPartId == 24) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_ROZG");
                                    } else {
                                        frameSet.play("GR_ROZG");
                                    }
                                } else if (undPartId == 5) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_WYKOP");
                                    } else {
                                        frameSet.play("GR_WYKOP");
                                    }
                                } else if (undPartId == 19) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_WYRZUT");
                                    } else {
                                        frameSet.play("GR_WYRZUT");
                                    }
                                } else if (undPartId == 20) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_JUMP");
                                    } else {
                                        frameSet.play("GR_JUMP");
                                    }
                                } else if (undPartId == 21) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_JUMPD");
                                    } else {
                                        frameSet.play("GR_JUMPD");
                                    }
                                } else if (undPartId == 22) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_JUMPF");
                                    } else {
                                        frameSet.play("GR_JUMPF");
                                    }
                                } else if (undPartId == 23) {
                                    if (t.team == t.board.teamA) {
                                        frameSet.play("GL_JUMPU");
                                    } else {
                                        frameSet.play("GR_JUMPU");
                                    }
                                }
                                if (fromSrc == 2) {
                                    int baseLayer = 0;
                                    boolean shown = true;
                                    frameSet.flips[baseLayer] = shown;
                                    frameSet.flips[t.board.flipIndex] = shown;
                                } else {
                                    int baseLayer = 0;
                                    boolean shown = false;
                                    frameSet.flips[baseLayer] = shown;
                                    frameSet.flips[t.board.flipIndex] = shown;
                                }
                            } else {
                                if (t.team == t.board.teamA) {
                                    frameSet = t.board.frameSetA;
                                } else {
                                    frameSet = t.board.awayRunSprite;
                                }
                                if (undPartId == 0) {
                                    frameSet.play("P_WALK");
                                } else if (undPartId == 1) {
                                    frameSet.play("P_RUN");
                                } else if (undPartId == 2) {
                                    frameSet.play("P_THORAX");
                                    if (fromSrc == 1) {
                                        int baseLayer = 0;
                                        boolean shown = true;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    } else {
                                        int baseLayer = 0;
                                        boolean shown = false;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    }
                                } else if (undPartId == 3) {
                                    frameSet.play("P_WSLIZG");
                                } else if (undPartId == 4) {
                                    frameSet.play("P_AUT");
                                    if (fromSrc == 1) {
                                        int baseLayer = 0;
                                        boolean shown = true;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    } else {
                                        int baseLayer = 0;
                                        boolean shown = false;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    }
                                } else if (undPartId == 5) {
                                    frameSet.play("P_KICK");
                                } else if (undPartId == 7) {
                                    frameSet.play("P_NAWP");
                                    if (fromSrc == 1) {
                                        int baseLayer = 0;
                                        boolean shown = true;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    } else {
                                        int baseLayer = 0;
                                        boolean shown = false;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    }
                                } else if (undPartId == 8) {
                                    frameSet.play("P_NIEJA");
                                } else if (undPartId == 9) {
                                    frameSet.play("P_SAD1");
                                } else if (undPartId == 10) {
                                    frameSet.play("P_SAD2");
                                } else if (undPartId == 11) {
                                    frameSet.play("P_RAD1");
                                } else if (undPartId == 12) {
                                    frameSet.play("P_RAD2");
                                } else if (undPartId == 13) {
                                    frameSet.play("P_DRYB");
                                    if (fromSrc == 1) {
                                        int baseLayer = 0;
                                        boolean shown = true;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    } else {
                                        int baseLayer = 0;
                                        boolean shown = false;
                                        frameSet.flips[baseLayer] = shown;
                                        frameSet.flips[t.board.flipIndex] = shown;
                                    }
                                } else if (undPartId == 14) {
                                    frameSet.play("P_GLOW");
                                } else if (undPartId == 15) {
                                    frameSet.play("P_PRZE");
                                } else if (undPartId == 16) {
                                    frameSet.play("P_UPADEK");
                                }
                            }
                            if (posX >= frameSet.frameCount) {
                                posX = frameSet.frameCount - 1;
                            }
                            frameSet.frame = posX;
                            frameSet.playMode = 2;
                            frameSet.advance();
                            posY -= 16;
                            defensiveX -= 24;
                            int drawX = posY + frameSet.offsetX;
                            int drawY = defensiveX + frameSet.offsetY;
                            frameSet.reader.position = frameSet.frameOffsets[frameSet.frame];
                            int layerCount = frameSet.frameLayers[frameSet.frame];
                            g.setClip(0, 0, frameSet.bounds.width, frameSet.bounds.height);
                            // Bit 0x80 marks a compact frame whose regions take six bytes instead of twelve
                            if ((layerCount & 0x80) != 0) {
                                int compactCount = layerCount & 0x7f;
                                while (compactCount-- > 0) {
                                    short header = frameSet.reader.readShort();
                                    int layer = header >> 10 & 0x3f;
                                    int regions = header & 0x3ff;
                                    if (frameSet.flips[layer]) {
                                        while (regions-- > 0) {
                                            g.drawRegion(frameSet.imageName, frameSet.reader.readByte(), frameSet.reader.readByte(), frameSet.reader.readByte(),
                                                    frameSet.reader.readByte(), 0, frameSet.reader.readByte() + drawX, frameSet.reader.readByte() + drawY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else {
                                        frameSet.reader.skip(regions * 6);
                                    }
                                }
                                continue;
                            }
                            while (layerCount-- > 0) {
                                short header = frameSet.reader.readShort();
                                int layer = header >> 10 & 0x3f;
                                int regions = header & 0x3ff;
                                if (frameSet.flips[layer]) {
                                    while (regions-- > 0) {
                                        short srcX = frameSet.reader.readShort();
                                        short srcY = frameSet.reader.readShort();
                                        short width = frameSet.reader.readShort();
                                        short height = frameSet.reader.readShort();
                                        int destX = frameSet.reader.readShort() + drawX;
                                        int destY = frameSet.reader.readShort() + drawY;
                                        g.drawRegion(frameSet.imageName, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    frameSet.reader.skip(regions * 12);
                                }
                            }
                        }
                    }
                }
            }
        }
        boolean showBars = true;
        if (((action == 13) || (action == 14)) && (!engaged)) {
            showBars = false;
        }

        if ((action >= 7) && (action <= 10)) {
            showBars = false;
        }

        if ((activeUnit != null) && active && showBars && (activeUnit.team == activeTeam)) {
            duration = (mapWidth << 8) / 4;
            int playX = duration + ((mapWidth << 8) / 16);
            if ((teamB == activeTeam) && (ballX < playX)) {
                projectPoint(activeUnit.x - activeUnit.offX >> 8, activeUnit.y - activeUnit.offY >> 8, false);
                duration = screenX - mapLeft;
                int yBase = screenY - mapTop;

                duration -= 6;
                yBase += 6;

                g.setClip(0, 0, canvas.width, canvas.height);
                g.setColor(0);
                g.drawRect(duration - 1, yBase - 1, 13, 3);
                g.setColor(0x5f5f5f);
                g.fillRect(duration, yBase, 12, 2);
                defensiveX = bobX - (mapHeight >> 1);
                attackingX = duration + (8 * (defensiveX + bobAmplitudeX) / (bobAmplitudeX << 1) + 1);
                if ((defensiveX <= baseSpeed) && (defensiveX >= -baseSpeed)) {
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 0, 0);
                }

                g.fillRect(attackingX - 1, yBase, 2 * 2, 2);
            }
            if ((teamA == activeTeam) && (ballX > (mapWidth << 8) - playX)) {
                projectPoint((activeUnit.x - activeUnit.offX) >> 8, (activeUnit.y - activeUnit.offY) >> 8, false);
                duration = screenX - mapLeft;
                int yBase = screenY - mapTop;
                duration -= 6;
                yBase += 6;

                g.setClip(0, 0, canvas.width, canvas.height);
                g.setColor(0);
                g.drawRect(duration - 1, yBase - 1, 1 + 3 * 4, 3);
                g.setColor(0x5f5f5f);
                g.fillRect(duration, yBase, 3 * 4, 2);
                defensiveX = baseRow - (mapHeight >> 1);
                attackingX = duration + (8 * (defensiveX + bobAmplitudeY) / (bobAmplitudeY << 1) + 1);
                if ((defensiveX <= baseSpeed) && (defensiveX >= -baseSpeed)) {
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 0, 0);
                }

                g.fillRect(attackingX - 1, yBase, 2 * 2, 2);
            }
        }

        if (!shadowDrawn) {
            drawShadow(g, originX, originY);
        }


        g.setClip(0, 0, canvas.width, canvas.height);
        // The goal image sits at fixed world coordinates and is drawn after the units, so it covers
        // them.
        g.drawImage(leftGoalImage, 198 - mapLeft, 302 - mapTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.width, canvas.height);

        mapLeft = 80 * canvas.height / 320;
        mapTop = 50 * canvas.height / 320;
        int boxWidth = mapLeft >> 3;
        int boxInset = mapTop >> 2;
        int markSz = 16 * canvas.height / 280;
        int mapX = canvas.width - mapLeft - 1 - 4 * canvas.height / 320;
        int mapY = canvas.height - mapTop - 1 - 4 * canvas.height / 320;
        if ((canvas.score != 0)) {
            g.setColor(4940288);

            g.drawRect(mapX - 1, mapY - 1, mapLeft + 2, mapTop + 2);
            g.setColor(0xffffff);
            g.drawRect(mapX, mapY, mapLeft, mapTop);
            g.drawRect(mapX, mapY, mapLeft >> 1, mapTop);
            g.drawRect(mapX, mapY + boxInset, boxWidth, mapTop - (boxInset << 1));
            g.drawRect((mapX + mapLeft) - boxWidth, mapY + boxInset, boxWidth, mapTop - (boxInset << 1));
            g.drawRoundRect(mapX + (mapLeft - markSz >> 1), mapY + (mapTop - markSz >> 1), markSz, markSz, 15, 15);
            for (int i = 0; i < playerCount; i++) {
                if (defendingPlayers[i].inPlay && (defendingPlayers[i].y >= 0)) {
                    // Multiplying before the shift keeps precision. With mapLeft 80, mapWidth 320
                    // and x 160 << 8, 80 * 40960 >> 8 is 12800, and dividing by 320 gives 40,
                    // the map's middle. Units with a negative y are left off.
                    int px1 = mapX + ((mapLeft * defendingPlayers[i].x) >> 8) / mapWidth;
                    int py1 = mapY + ((mapTop * defendingPlayers[i].y) >> 8) / mapHeight;
                    g.setColor(0);
                    g.drawRect(px1 - 1, py1 - 1, 3, 3);
                    g.setColor(255, 0, 0);
                    g.fillRect(px1, py1, 2, 2);
                    if (defendingPlayers[i] == activeUnit) {
                        g.setColor(255, 255, 255);
                        g.drawRect(px1 - 2, py1 - 2, 5, 5);
                    }
                }
            }
            Player targetTile = aimTarget;
            if ((mode != 3) && (targetIndex == -1)) {
                targetTile = null;
            }
            for (int i = 0; i < playerCount; i++) {
                if (activeTeam[i].inPlay && (activeTeam[i].y >= 0)) {
                    int px2 = mapX + ((mapLeft * activeTeam[i].x) >> 8) / mapWidth;
                    int py2 = mapY + ((mapTop * activeTeam[i].y) >> 8) / mapHeight;
                    g.setColor(0);
                    g.drawRect(px2 - 1, py2 - 1, 3, 3);
                    g.setColor(0, 255, 0);
                    g.fillRect(px2, py2, 2, 2);
                    if (activeTeam[i] == targetTile) {
                        g.setColor(255, 255, 0);
                        g.drawRect(px2 - 2, py2 - 2, 5, 5);
                    }
                    if (activeTeam[i] == activeUnit) {
                        g.setColor(255, 255, 255);
                        g.drawRect(px2 - 2, py2 - 2, 5, 5);
                    }
                }
            }
            if ((ballX >= 0) && (ballY >= 0) && (ballX <= (mapWidth << 8)) && (ballY <= (mapHeight << 8))) {
                int ballMapX = mapX + ((mapLeft * ballX) >> 8) / mapWidth;
                int ballMapY = mapY + ((mapTop * ballY) >> 8) / mapHeight;
                g.setColor(16777215);
                g.drawRect(ballMapX - 2, ballMapY - 2, 5, 5);
            }
        }



        if (facingFlagB) {
            g.setClip(0, 0, canvas.width, canvas.height);
            g.setColor(0);
            mapLeft = canvas.width >> 2;
            mapTop = canvas.height - 4 - 5;
            if ((action >= 50)) {
                mapTop -= 15;
            }


            g.drawRect(4, mapTop, mapLeft, 5);
            if (barValue > 0) {
                g.setColor(255, 0, 0);
                g.fillRect(5, mapTop + 1, ((mapLeft - 2) * barValue) / barMax, 4);
            }
            g.setClip(0, 0, canvas.width, canvas.height);
            mapLeft = 4 + ((mapLeft - 2 - 5) * alpha >> 8);

            mapLeft++;
            g.setColor(0);
            g.fillRect(mapLeft, mapTop - 2, 5, 1);
            g.fillRect(mapLeft - 1, mapTop - 1, 1, 1);
            g.fillRect(mapLeft + 5, mapTop - 1, 1, 1);
            g.fillRect(mapLeft, mapTop + 5 + 1, 5, 1);
            g.fillRect(mapLeft - 1, mapTop + 5, 1, 1);
            g.fillRect(mapLeft + 5, mapTop + 5, 1, 1);
            g.setColor(0xffffff);
            g.fillRect(mapLeft, mapTop - 1, 5, 1);
            g.fillRect(mapLeft, mapTop + 5, 5, 1);
            g.fillRect(mapLeft + 1, mapTop + 2, 3, 1);
            g.fillRect(mapLeft + 2, mapTop + 1, 1, 3);
        }
    }
}
