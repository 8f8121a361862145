import javax.microedition.lcdui.Image;

public final class Board
{
    private int spriteWidth;
    private int baseStrength;
    public GameScreen screen;
    private int scrollMaxX;
    private int scrollMaxY;
    int mapWidth;
    int mapHeight;
    private int centerX;
    private int centerY;
    private int boundaryRight;
    private int boundaryBottom;
    public int action;
    private int aimX;
    private int aimY;
    private int frameCounter;
    private DataReader dataReader;
    public int screenX;
    public int screenY;
    public int mode;
    public Sprite frameSetA;
    public Sprite awayRunSprite;
    public Sprite effectSprite;
    private Image hudImage;
    private Image rightArrowImage;
    private boolean active;
    private boolean facingFlagB;
    private int bobX;
    private int bobAmplitudeX;
    private boolean bobDirX;
    private int bobY;
    private int bobAmplitudeY;
    private boolean bobDirY;
    public int aiPlanA;
    public int aiPlanB;
    private int cooldownA;
    private int cooldownB;
    private int baseRow;
    public boolean isFoulCalled;
    private int clampedX;
    private int clampedY;
    public int pendingAction;
    public boolean faceAllies;
    public int homeGoals;
    public int awayGoals;
    public int matchTime;
    public int period;
    private int cameraX;
    private int cameraY;
    public int selectedIndex;
    public int selectedSide;
    private int homeTactic;
    private int awayTactic;
    public int lastGameMode;
    private int aiDelay;
    public int attackCount;
    private int contactType;
    private int contactX;
    private int contactY;
    private int drawFlags;
    private int baseCost;
    private int peakCost;
    private int minDistance;
    private int maxDistance;
    private int velX;
    private int velY;
    private int accelX;
    private boolean kickoffPending;
    private int accelY;
    public int ballX;
    public int ballY;
    private int refereeTimer;
    private int foulTimer;
    public int ballZ;
    private Player defender;
    private int energy;
    private int rangeLimit;
    private boolean isGoalScored;
    public Player activeUnit;
    public Player attached;
    public Player receiver;
    private Player lastTouch;
    private int lastCommand;
    public int actionCode;
    public boolean alerted;
    private int shotCount;
    public int cursorX;
    public int cursorY;
    public int cursorTimer;
    public int cursorState;
    public int playerCount;
    public Player[] teamA;
    public Player[] teamB;
    public Player[] activeTeam;
    public Player[] defendingPlayers;
    private Player[] allPlayers;
    private int[] sortKeys;
    public Player[] passCandidates;
    public int passCandidateCount;
    public int targetIndex;
    public int homeMarkerType;
    public int homeMarkerX;
    public int homeMarkerY;
    public int awayMarkerType;
    private int awayMarkerIndex;
    private int homeRating;
    public int kickTargetX;
    public int kickTargetY;
    public int kickTargetZ;
    public int kickTimer;
    private int homeCountA;
    private int homeCountB;
    private int flankCountA;
    private int homeCountD;
    private int homeCountE;
    private int homeCountF;
    private int homeCountG;
    private int homeCountH;
    private int homeCountI;
    protected int homeColor;
    protected int awayColor;
    public int homeRowA;
    public int homeRowB;
    public int homeRowC;
    public int clampY;
    private int clampX;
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
    private int leftBound;
    private int bottomBound;
    private boolean goalFlash;
    private int goalTimer;
    private int goalSide;
    private int lineCount;
    private int[] lineCoords;
    public boolean isHalfTime;
    private int currentFrame;
    public int kickerIndex;
    public int nextKickerIndex;
    public boolean isPenalty;
    public boolean isFreeKick;
    private int ballSpeed;
    private boolean ballInAir;
    public boolean isOffside;
    private int possessionTimer;
    private Player previousOwner;
    private int aiTimer;
    public int penaltyX;
    public int penaltyY;
    public int penaltyRadius;
    public int boundaryX;
    public int boundaryYMin;
    public int boundaryYMax;
    public boolean showRadar;
    public boolean usePrevious;
    public int baseSpeed;

    /**
     * Reads the PLINES table: a line count, then four ints per line. Each value is halved when
     * stored, so 3 lines read 12 values.
     */
    Board(final GameScreen gameScreen) {
        this.screen = gameScreen;
        this.playerCount = 11;
        this.baseSpeed = 30;
        this.spriteWidth = 32;
        this.baseStrength = 32;
        final DataReader lineReader = this.screen.openData("PLINES");
        this.lineCount = lineReader.readInt();
        this.lineCoords = new int[this.lineCount << 2];
        for (int i = 0; i < this.lineCount << 2; ++i) {
            this.lineCoords[i] = lineReader.readInt() >> 1;
        }
    }

    /**
     * Builds both teams and places them on formation 7. isKickoff decides which team is activeTeam
     * and which gets the PLAYER1 images.
     */
    public final void setupMatch(int startAction, final int homeSkill, final int awaySkill, final boolean isKickoff) {
        // Skill maps linearly onto 50 to 80 for skill 0 to 100, with integer division: skill 55
        // gives 50 + 16 = 66.
        this.homeRating = 50 + homeSkill * 30 / 100;
        this.awayRating = 50 + awaySkill * 30 / 100;
        this.usePrevious = false;
        this.homeColor = 255;
        this.awayColor = 255;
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
        this.frameSetA = this.screen.createSprite("P_RUN", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.frameSetA.setAnimated(true);
        this.awayRunSprite = this.screen.createSprite("P_RUN", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.awayRunSprite.setAnimated(true);
        this.effectSprite = this.screen.createSprite("G_WALK", 0, 0, this.spriteWidth, this.baseStrength, 1);
        this.effectSprite.setAnimated(true);
        if (isKickoff) {
            this.frameSetA.image = this.screen.loadVariantImage("PLAYER", "PLAYER1");
            this.awayRunSprite.image = this.screen.loadVariantImage("PLAYER", "PLAYER2");
            this.effectSprite.image = this.screen.loadImage("GOALKEEPER");
        }
        else {
            this.awayRunSprite.image = this.screen.loadVariantImage("PLAYER", "PLAYER1");
            this.frameSetA.image = this.screen.loadVariantImage("PLAYER", "PLAYER2");
            this.effectSprite.image = this.screen.loadImage("GOALKEEPER");
        }
        this.currentFrame = 5;
        this.kickerIndex = 0;
        this.nextKickerIndex = 10;
        // Exactly one frame, currentFrame (5), is left enabled on each sprite. This needs
        // frameEnabled to hold at least 11 entries.
        for (int j = 0; j < 11; ++j) {
            this.frameSetA.frameEnabled[j] = false;
            this.awayRunSprite.frameEnabled[j] = false;
            this.effectSprite.frameEnabled[j] = false;
        }
        this.frameSetA.frameEnabled[this.currentFrame] = true;
        this.awayRunSprite.frameEnabled[this.currentFrame] = true;
        this.effectSprite.frameEnabled[this.currentFrame] = true;
        this.hudImage = this.screen.loadImage("GL");
        this.rightArrowImage = this.screen.loadImage("GR");
        this.homeTactic = 3;
        this.awayTactic = 3;
        this.mapWidth = 950;
        this.mapHeight = 611;
        this.boundaryRight = 575;
        this.boundaryBottom = 222;
        // The shift binds after the subtraction: (305 - 40) << 8 = 67840, and the bottom bound is
        // 345 << 8 = 88320. Coordinates are in 8-bit fixed point.
        this.leftBound = (this.mapHeight >> 1) - 40 << 8;
        this.bottomBound = (this.mapHeight >> 1) + 40 << 8;
        this.boundaryX = 137;
        this.boundaryYMin = 135;
        this.boundaryYMax = 476;
        this.ballSpeed = 23040;
        this.baseCost = 6;
        this.peakCost = 10;
        this.minDistance = 22;
        this.maxDistance = 768;
        this.centerX = this.mapWidth >> 1;
        this.centerY = this.mapHeight >> 1;
        this.dataReader = this.screen.openData("P");
        this.aiDelay = 20;
        // The shift applies to the difference, so this is half of (mapWidth - runTimer) in 8-bit
        // fixed point.
        this.scrollMaxX = this.mapWidth - this.screen.runTimer << 7;
        this.scrollMaxY = this.mapHeight - this.screen.startMenuLabel << 7;
        this.allPlayers = new Player[this.playerCount << 1];
        this.sortKeys = new int[this.playerCount << 1];
        this.teamA = new Player[this.playerCount];
        this.teamB = new Player[this.playerCount];
        this.passCandidates = new Player[this.playerCount];
        for (int k = 0; k < this.playerCount; ++k) {
            int isGoalie = 0;
            if (k == 0) {
                isGoalie = 1;
            }
            this.teamA[k] = new Player(this, this.teamA, isGoalie, this.homeRating, k);
            this.teamB[k] = new Player(this, this.teamB, isGoalie, this.awayRating, k);
        }
        // mapWidth << 7 equals the pitch centre in 8-bit fixed point: 950 << 7 = 475 << 8 =
        // 121600.
        this.clear(this.mapWidth << 7, this.mapHeight << 7);
        // The team arrays must be assigned before loadFormation, which picks the side through
        // activeTeam and defendingPlayers.
        if (isKickoff) {
            this.activeTeam = this.teamA;
            this.defendingPlayers = this.teamB;
        }
        else {
            this.activeTeam = this.teamB;
            this.defendingPlayers = this.teamA;
        }
        // Both calls read from dataReader, opened on "P" above, and place players on their home
        // spots.
        this.loadFormation(7, 0, true, true);
        this.loadFormation(7, 0, false, true);
        for (int l = 0; l < this.playerCount; ++l) {
            this.teamA[l].setState(0);
            this.teamB[l].setState(0);
        }
        this.clampedX = this.mapWidth << 7;
        this.setAction(startAction);
    }

    /**
     * own true reads the side held in activeTeam and false the side in defendingPlayers. Each side
     * is then matched to the home or away fields by comparing against teamA, so the result depends
     * on which team kicked off. An unknown stat id returns 0.
     */
    public final int getStat(final int stat, final boolean own) {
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
                            // Example: counts 3 and 4 give 75. With a stored rating of 85, the
                            // result is (75 + 85) >> 1 = 80. When the division truncates to 0, for
                            // example 1 * 100 / 200, the stored rating is used alone.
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
            case 12 -> {
                // Returns -1 when neither activeUnit nor attached is set, else 0 for team A and 1
                // for team B. activeUnit takes precedence over attached.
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
                    value = this.homeColor;
                }
                else {
                    value = this.awayColor;
                }
            }
        }
        return value;
    }

    /**
     * Mirrors getStat's id-to-field mapping and always returns 0. Id 12 and unknown ids are
     * ignored.
     */
    public final int setStat(final int stat, final boolean own, final int value) {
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
            // Id 10 stores only the rating half. A later getStat(10) may return its average with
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
                    this.homeColor = value;
                }
                else {
                    this.awayColor = value;
                }
            }
        }
        return 0;
    }

    // Returns the opposite of the given direction.
    public static int mirrorDirection(final int direction) {
        // Pairs follow getDirection's numbering: 0/3, 1/5, 2/4, 6/7. Values outside 0 to 7 are
        // returned unchanged, and applying this twice gives back the input.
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
        // Doubling lets a single compare apply a 2:1 ratio. A side is pure horizontal when |dx| >=
        // 2|dy|, pure vertical when |dy| >= 2|dx|, and diagonal otherwise. Example: (10, 4) gives
        // 3 and (10, 6) gives 5. Positive dy is down, and (0, 0) gives 3.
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
            // In this quadrant the tests are strict, so an exact 2:1 ratio gives the diagonal 1
            // rather than 0 or 6.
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
        // Compared by reference, so only the exact activeUnit object is limited to the single
        // opposite direction.
        final boolean isOther = player != this.activeUnit;
        // A facing outside 0 to 7 always gives false.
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
        // Only the parity of frameCounter matters here.
        if ((this.frameCounter & 0x1) == 0x0) {
            return desired;
        }
        // On odd frames the result is the neighbour of desired on the shorter way round, one
        // 45-degree step short of it. A desired value already adjacent to current, equal to it, or
        // a 6/7 reversal is not listed, so current is kept until the next even frame. Example:
        // current 0, desired 3 gives 4, and the next even frame gives 3.
        switch (current) {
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
     * Squares overflow int once a component reaches 46341. chooseTarget shifts coordinates right
     * by 10 before calling this.
     */
    public final int distance(final int dx, final int dy) {
        return GameScreen.sqrt(dx * dx + dy * dy);
    }

    /**
     * Fills passCandidates from teammates of player, skipping index 0, the player itself and any
     * that are not available. At most 10 entries are used.
     */
    private void chooseTarget(final int range, final Player[] team, final Player player) {
        int count = 0;
        // Keys are distances in coordinate units shifted right by 10. Example: range 400 gives a
        // limit of 100.
        final int limit = range >> 2;
        for (int i = 1; i < this.playerCount; ++i) {
            if (team[i] != player && team[i].available) {
                final int dx = team[i].targetX - player.x >> 10;
                this.sortKeys[count] = this.distance(dx, team[i].targetY - player.y >> 10);
                // A team B teammate with dx > 0, or a team A teammate with dx <= 0, that is inside
                // the limit gets key limit - 1. Such teammates still qualify but rank after nearer
                // ones on the other side.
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
        this.sortCandidates(count);
        // The first entry after sortCandidates is always taken, even when its key is at or above
        // the limit. Later entries are added only when under the limit.
        this.passCandidates[0] = this.allPlayers[0];
        this.passCandidateCount = 1;
        for (int j = 1; j < count; ++j) {
            if (this.sortKeys[j] < limit) {
                this.passCandidates[this.passCandidateCount++] = this.allPlayers[j];
            }
        }
        // The player turns toward the first candidate, and targetIndex is reset to -1 so no
        // candidate is selected yet.
        player.direction = getDirection(this.passCandidates[0].x - player.x, this.passCandidates[0].y - player.y);
        player.updateFacing();
        this.targetIndex = -1;
    }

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
        // A style outside 0 to 6 leaves the triple at 0, 0, 0. Styles 4 and 5 give identical
        // values.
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
        if (array == this.teamB) {
            // team B plays from the opposite side, so x is mirrored
            originX = this.mapWidth;
            sign = -1;
            // Which set of marker fields gets the style, formation and triple depends on the
            // physical team, not on ownTeam. The same call therefore writes different fields
            // depending on which team kicked off.
            this.clampY = style;
            this.clampX = formation;
            this.homeRowA = homeMarkerType;
            this.homeRowB = homeMarkerX;
            this.homeRowC = homeMarkerY;
        }
        else {
            this.awayMarkerType = style;
            this.awayMarkerIndex = formation;
            this.homeMarkerType = homeMarkerType;
            this.homeMarkerX = homeMarkerX;
            this.homeMarkerY = homeMarkerY;
        }
        // The record is read in three passes over the 11 players: 3 bytes each for home (y, x,
        // role), then 2 for attack, then 2 for defend. That is 33 + 22 + 22 = 77 bytes, matching
        // the record size, so the read order here must match the table layout.
        for (int i = 0; i < this.playerCount; ++i) {
            final byte yPercent = this.dataReader.readByte();
            final byte xPercent = this.dataReader.readByte();
            final byte role = this.dataReader.readByte();
            // Example: yPercent 50 gives 50 * 611 / 100 = 305, stored as 305 << 8 = 78080. Bytes
            // are signed, so table values above 127 would read as negative.
            array[i].homeY = yPercent * this.mapHeight / 100 << 8;
            // Example: xPercent 10 gives 95 << 8 for team A and (950 - 95) << 8 = 855 << 8 for
            // team B. The x and y bytes are read in y-then-x order.
            array[i].homeX = originX + sign * xPercent * this.mapWidth / 100 << 8;
            if (i == 0) {
                final Player player = array[i];
                // The keeper is nudged by mapWidth / 300 = 3 units in the direction of sign. For
                // team B, -950 / 300 truncates to -3.
                player.homeX += sign * this.mapWidth / 300 << 8;
            }
            array[i].role = role;
            // With placePlayers false, only the home spot, role and offsets change, and players
            // keep their current x and y.
            if (placePlayers) {
                array[i].x = array[i].homeX;
                array[i].y = array[i].homeY;
            }
        }
        for (int j = 0; j < this.playerCount; ++j) {
            array[j].attackOffsetY = this.dataReader.readByte() * this.mapHeight / 100 << 8;
            array[j].attackOffsetX = originX + sign * this.dataReader.readByte() * this.mapWidth / 100 << 8;
            final Player player4 = array[j];
            // Attack and defend targets are stored relative to the home spot. The keeper's home
            // already includes the nudge, so home plus offset lands exactly on the table's point.
            player4.attackOffsetX -= array[j].homeX;
            final Player player5 = array[j];
            player5.attackOffsetY -= array[j].homeY;
        }
        for (int k = 0; k < this.playerCount; ++k) {
            array[k].defendOffsetY = this.dataReader.readByte() * this.mapHeight / 100 << 8;
            array[k].defendOffsetX = originX + sign * this.dataReader.readByte() * this.mapWidth / 100 << 8;
            final Player player6 = array[k];
            player6.defendOffsetX -= array[k].homeX;
            final Player player7 = array[k];
            player7.defendOffsetY -= array[k].homeY;
        }
    }
}
