/*
 * Drives a canvas-based game through integer game states: changeState builds each state, update
 * advances it once per frame from the key flags and the clock, render paints it, and handleKey
 * turns key events into match captions and marks. Startup runs as the splash state 3, then a
 * loader state 1 that reads the profile, font, text table, colors and music one step every third
 * frame before entering state 5. State 200 runs a timed match on a Board with a minute and second
 * clock, breaks at minutes 45, 90, 105 and 120, and a ten-kick deciding stage, with sliding
 * caption bands set up by setOverlay and prepareScroll. Pause menu states 202 to 211 are entered
 * by plain assignment in update, so the Board and its drawHeader backdrop survive them, while
 * other states go to a Dialog. Match progress is packed into stateValues by saveState and unpacked
 * in the same order by restoreState, and all text goes through the bitmap font routines drawText,
 * wrapText and measureText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    /**
     * Music plays only while this is true and soundMode is 1; options state 205 flips both with
     * the left and right keys and stores soundMode in stateValues[2].
     */
    public boolean soundOn;
    public int soundMode;
    /**
     * Index into tracks of the playing track, or -1 for none. It is first set to -1 when loader
     * step 5 builds tracks, so stopMusic and playMusic need that step to have run.
     */
    private int trackIndex;
    private Music[] tracks;
    /**
     * Vertical glyph strip for normal text; drawText picks fontImageAlt, a recolored copy built
     * from the same strip, for font indexes 12 and 20, and index 4 becomes 20 there.
     */
    private Image fontImage;
    private Image fontImageAlt;
    /**
     * Advance width in pixels per character code 0 to 255. Codes the font resource does not list
     * stay 0, so they take no room in measureText, wrapText or drawText; the space code always
     * gets spaceWidth.
     */
    byte[] charWidths;
    private byte spaceWidth;
    public byte lineHeight;
    /**
     * Pixel offset of each glyph inside the strip image. drawText draws the whole strip shifted up
     * by this offset inside a one-line clip, so only the wanted glyph shows; the space gets 8000,
     * which puts the strip far outside the clip.
     */
    private short[] charOffsets;
    private int savedMenuIndex;
    /**
     * Wrapped lines of the text shown by the scrolling text screens 209, 210 and 211; render pages
     * through them with listIndex as the first visible line.
     */
    private String[] endingLines;
    /**
     * Row labels of the statistics list drawn by drawList, wrapped at match start from text 105;
     * drawList gives one row per element and picks the board counts by the row's position.
     */
    private String[] menuLines;
    /**
     * Per text id, the reader position of its string shifted left by 16, joined with two header
     * bytes in the low 16 bits; getText uses only the position. Ids the table never lists stay 0,
     * which makes getText read from position 0.
     */
    private int[] textIndexes;
    private DataReader textReader;
    /**
     * Shared cursor: wrapText and handleResponse reset it to 0; pause menu state 202 keeps the
     * selected entry id 203 to 210 in it, options state 205 keeps 163 or 211, and the text screens
     * keep their first visible line.
     */
    private int listIndex;
    /**
     * Counts update calls since the last reset; states time their waits by it (50 frames of
     * splash, 180 frames of intro, 16 frames before a key counts) and render blinks by its low
     * bits.
     */
    public int frameTimer;
    /**
     * Loader step from 0 to 12; render draws the loading bar as (initStep + 1) twelfths of the
     * width.
     */
    private int initStep;
    /**
     * Texts of the bottom status bar. drawStatusBar shows centerHint alone when it is set,
     * otherwise leftHint at the left and rightHint at the right; an absent hint is the empty
     * literal.
     */
    public String leftHint;
    public String rightHint;
    public String centerHint;
    /**
     * False only when setHints got no id at all, or a center id of -1 with both side ids -1;
     * drawStatusBar then draws no bar.
     */
    private boolean hintsVisible;
    /**
     * When set, changeState does not build the asked state at once: it stores it in returnState,
     * shows the short state 2 for five frames, and builds it on the second call. Several exits set
     * it to force that detour even for the same state.
     */
    public boolean resetPending;
    /**
     * State that the state 2 detour enters when it ends; changeState also treats it as already
     * reached, so asking for it again without resetPending skips the detour.
     */
    private int returnState;
    Dialog dialog;
    private Board board;
    public int level;
    public int difficulty;
    /**
     * Read from stateValues[6] at match start. While it is 0, setOverlay only records the screen
     * for captions other than 302, 303 and 228, and update's timed caption scrolling runs only in
     * scrollMode 2.
     */
    private int overlayActive;
    public int score;
    /**
     * Milestones of the match clock already handled: bit 1 for minute 45, 2 for 90, 4 for 105, 8
     * for 120. Each stage assigns the running total (1, 3, 7, 15), and saveState keeps the byte.
     */
    private int flags;
    private DataReader glyphReader;
    /**
     * Byte offset of each glyph record in the F resource, built by loadFrames. loadFrames keeps
     * this array and glyphReader only when called with -1 and -1; drawGlyph needs both.
     */
    private int[] glyphOffsets;
    /**
     * Two decoded glyphs, index 0 drawn by drawToggle as the on side and 1 as the off side:
     * background color, shape count and parallel per-shape arrays of type, color and up to three
     * points. loadFrames sizes the inner arrays to the larger of the two counts.
     */
    private int[] glyphBackgrounds;
    private int[] glyphCounts;
    private int[][] shapeColors;
    private byte[][] shapeTypes;
    private byte[][] shapeX1;
    private byte[][] shapeY1;
    private byte[][] shapeX2;
    private byte[][] shapeY2;
    private byte[][] shapeX3;
    private byte[][] shapeY3;
    public int minuteCounter;
    public String playerName;
    public String playerInitials;
    /**
     * Glyph index of the profile icon, loaded from stateValues[8] and drawn on the profile screen
     * of dialog mode 120.
     */
    public int playerIcon;
    /**
     * Loaded from stateValues[9] and [10]: A selects the formation drawn on the profile pitch and
     * its name (text 51 plus A), B the text 61 plus B.
     */
    public int upgradeLevelA;
    public int upgradeLevelB;
    /**
     * Loaded from the two halves of stateValues[53]: winPercentA in the low byte, totalCount above
     * it. A won match adds one to both and a lost one to totalCount only; the profile gauge fills
     * winPercentA * 100 / totalCount percent.
     */
    public int winPercentA;
    public int totalCount;
    /**
     * Taken from stateValues[51], -1 when unset; restoreBoard reads three characters from bits 8
     * to 31 when it is not -1.
     */
    public int pendingChoice;
    /**
     * 32-character scratch buffer; the first-boot defaults use its first ten characters, set to
     * spaces, to fill stateValues 12 to 21 and 65 to 74.
     */
    public StringBuffer saveBuffer;
    /**
     * Team indexes of the two sides: they pick the glyph records for loadFrames and the two-byte
     * ST entries compared for choiceA and choiceB, and saveState stores selectedB. selectedA is -1
     * while dialog mode 190 awaits the first pick.
     */
    public int selectedA;
    public int selectedB;
    public int scoreA;
    public int scoreB;
    public String labelA;
    public String labelB;
    /**
     * Side A formation index 0 to 9, cycled by pause entry 207 and stored in stateValues[9]; each
     * formation is 33 bytes in the dialog's formation reader.
     */
    public int tokenA;
    /**
     * Side B formation and tactic style, passed to board.loadFormation for the non-A side;
     * cursorCol moves with the score as the match goes on.
     */
    public int cursorRow;
    /**
     * Side A tactic style 0 to 6, cycled by pause entry 206 and stored in stateValues[10]; its
     * name is text 61 plus the style.
     */
    public int tokenStyle;
    public int cursorCol;
    /**
     * Sizes handed to board.setup; boardSize grows with the level through levelBoardSize, and
     * swapped decides which side gets which.
     */
    public int boardColumn;
    public int boardSize;
    /**
     * 1 or 2 per side, chosen at match start from the ST bytes of the two teams; saveState keeps
     * them in its choice word.
     */
    private int choiceA;
    private int choiceB;
    /**
     * Image of the state in progress: the splash L1 in state 3, L in state 1, and in the match the
     * FACE image, three frames stacked vertically of which the caption band shows frame
     * scrollMode.
     */
    private Image titleImage;
    /**
     * First caption line shown in the band; update advances it and render draws visibleLines lines
     * from it.
     */
    private int scrollIndex;
    /**
     * Frames since the caption text reached its last window; past 2 the caption closes.
     */
    private int scrollTicks;
    /**
     * Caption band animation: slideX is how far the opening lines have run across, slideY the half
     * height the band has opened to; render steps them per painted frame by slideStepX and
     * slideStepY.
     */
    private int slideX;
    private int slideY;
    private int slideStepX;
    private int slideStepY;
    /**
     * Pixels the corner lines of the open band still sit inside it; render lowers it by one on six
     * of every eight frames until it reaches 0.
     */
    private int bounceOffset;
    /**
     * Vertical middle of the caption band; lineSpan is the band height and halfSpan half of it.
     */
    private int centerY;
    private int lineSpan;
    private int halfSpan;
    /**
     * Screen id of the last caption requested through setOverlay or prepareScroll; update's timers
     * and render's band content switch on it.
     */
    private int activeScreen;
    /**
     * Which caption source ran last: 2 for text captions from prepareScroll, otherwise startParity
     * (0 or 1) from setOverlay. render also uses it as the frame of titleImage to show.
     */
    private int scrollMode;
    /**
     * Lines of scrollLines visible at once in the band.
     */
    private int visibleLines;
    /**
     * Top margin that centers the visible lines inside the band.
     */
    private int firstLineY;
    /**
     * Frames since the caption text last advanced; 33 frames pass between lines.
     */
    private int scrollDelay;
    private String headerText;
    private String[] scrollLines;
    /**
     * True while a caption band is open or opening; most key waits in update require it to be
     * false.
     */
    private boolean scrolling;
    /**
     * Title drawn by drawHeader across the top of the pause menu screens.
     */
    private String bannerText;
    public int bottomBarHeight = 16;
    /**
     * Progress of drawFramedPanel's opening animation: blinkX and blinkY are the lengths of the
     * growing edges and blinkCount the phase counter.
     */
    private int blinkY;
    private int blinkX;
    private int blinkCount;
    /**
     * While true drawFramedPanel plays its opening animation instead of the panel, and every
     * caller returns before painting the panel contents.
     */
    public boolean flashing;
    /**
     * Panel geometry last computed by a render path; options state 205 reads panelMargin to set
     * the wrap width of text 201 so it matches the panel.
     */
    private int panelMargin;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Match clock: secondCounter 0 to 59 and hourCounter the minutes, shown as timeText; update
     * compares hourCounter against 45, 90, 105 and 120.
     */
    private int secondCounter;
    private int hourCounter;
    /**
     * Milliseconds per clock second, picked from difficulty 3, 5, 7 or 15; any other difficulty
     * keeps the previous value, 0 before the first match.
     */
    private int tickDelay;
    /**
     * Time the clock last advanced; update steps it by tickDelay for each second counted.
     */
    private long lastTick;
    private long now;
    private String timeText;
    private String scoreText;
    /**
     * Set by handleKey to the pressed flag of each event; update advances the clock only while it
     * is false, and break points set it to true to stop the clock.
     */
    private boolean inputReleased;
    /**
     * Whether the two sides exchange ends: it picks the board.setup argument order, maps results
     * to actions 33 and 34, and restoreBoard inverts it at each change of ends.
     */
    private boolean swapped;
    /**
     * Position of text 108 shown while a button is held, moved at random every 16 frames by render
     * and on each press by handleKey.
     */
    private int titleX;
    private int titleY;
    /**
     * True while key 20 or 21 is down; render then shows text 108 and steps the particle effects.
     */
    private boolean buttonHeld;
    /**
     * Colors read in file order from the C resource at loader step 3, as RGB ints for
     * Graphics.setColor; the skipped reads there keep the order aligned with the file.
     */
    public int colorBackground;
    public int colorAccent;
    public int colorBorder;
    public int colorShade;
    public int colorBoxFill;
    public int colorBoxBorder;
    public int colorText;
    public int colorMark;
    public int colorTextDark;
    public int colorTextLight;
    public int colorTextAlt;
    public int colorDotA;
    public int colorDotB;
    public int colorDotC;
    public int colorDotD;
    public int colorDotOutline;
    public int colorHighlight;
    public int colorHighlightSelected;
    /**
     * Caption band colors: lineColor for its edge lines, fillColor for its body and the banner
     * band; barColor fills the status bar.
     */
    private int lineColor;
    private int fillColor;
    private int barColor;
    /**
     * Frames since the last kick event in stage 220; past 600 the next kick starts anyway.
     * handleKey sets it to 580 on any key in state 139.
     */
    private int idleTicks;
    /**
     * Three nextRandom results ORed together at match start, or the value restored from a save;
     * saveState keeps it in bits 16 to 23 of the marker word.
     */
    private int seedBits;
    /**
     * Kicks taken in the deciding stage and the index of the next marker; reaching 10 ends the
     * round.
     */
    private int stageCount;
    /**
     * Board action of the current kick, alternating 31 and 32; the first kick uses 31 when
     * swapped, else 32.
     */
    private int boardScreen;
    /**
     * Event counts of keys 20 and 21, press and release both counting; at the end of the ten kicks
     * their difference decides the stage.
     */
    private int countA;
    private int countB;
    /**
     * Result of each of the ten kicks for the panel: true after a release of key 20 or 21, false
     * after a press of 22 or 23.
     */
    private boolean[] markers;
    /**
     * Set when a kick key event arrives in stage 220; update then moves to the next kick after 20
     * frames.
     */
    private boolean shotPending;
    /**
     * Match sub-state: 200 play, 26 intro wait, 214 final result list, 216 the break at 45, 221
     * after a tie at 90, 217 the break at 105, 218 and 219 the lead-in to the kicks, 220 the
     * kicks.
     */
    public int screenState;
    /**
     * Added-time countdown in minutes and seconds: set to 1 plus nextRandom(3) minutes when the
     * clock meets targetHour:targetMinute, counted down while alarmSet holds the clock at minute
     * 45 or 90, and shown as shortTimeText.
     */
    private int clockHour;
    private int clockMinute;
    /**
     * Clock time that starts the countdown, or -1 for none; set at match start and at minute 45
     * only on even millisecond counts.
     */
    private int targetHour;
    private int targetMinute;
    private boolean alarmSet;
    private String shortTimeText;
    /**
     * Whether the result list of states 214 and 216 is showing; the first confirming key opens it
     * and the second acts on it.
     */
    private boolean menuOpened;
    /**
     * inPlay flag per player, side A in the first board.playerCount entries and side B after; it
     * carries the flags across board.setup and through saves.
     */
    private boolean[] cellFlags;
    /**
     * 0 or 1 from nextRandom at match start; setOverlay copies it into scrollMode.
     */
    private int startParity;
    /**
     * Board action played after the intro caption 215, 1 at a fresh start; restoreState turns a
     * saved 1 into 2 and anything else into 1.
     */
    private int turnSide;
    /**
     * -1 when idle. Set to 40 when minute 45 arrives while board.mode is not 0; it counts down
     * only while board.mode is 0, 1 or 2, update returns right after the board step while it is
     * above 0, and at 0 the clock still stays stopped.
     */
    private int cooldownTicks;
    /**
     * scrollRow and menuScroll of the pause menu, saved on entering options or statistics and put
     * back on return.
     */
    public int savedPageX;
    public int savedPageY;
    /**
     * Minute of the next tactic prompt: nextPrizeMinute re-arms every 15 minutes and handleKey
     * moves it two minutes ahead of the clock, nextHintMinute fires once and is then set to 0.
     */
    private int nextPrizeMinute;
    private int nextHintMinute;
    /**
     * Minute of the last prompt that changed cursorCol; 0 at each match start.
     */
    private int lastPromptMinute;
    /**
     * Raised when the clock meets a prompt minute; update handles it on a later frame with no
     * caption open.
     */
    private boolean pendingTick;
    /**
     * Running totals of each side's per-minute percentage of board count 2; count 20 is set to 255
     * minus a hundredth of them, and the break at 45 takes 15 percent off.
     */
    private int damageA;
    private int damageB;
    /**
     * Particle set cleared by key 20 and 21 presses and stepped in render while a button is held;
     * changeState drops it.
     */
    private Effects effects;
    /**
     * First visible row: in pause menu state 202 an entry id (203 to 210, never 204), in drawList
     * and dialog mode 160 a row or section number.
     */
    public int menuScroll;
    /**
     * Rows the last drawn list could fit; update's menu scrolling reads the value that render
     * computed.
     */
    public int visibleRows;
    /**
     * Row of the selected entry inside the visible window of the pause menu, 0 to visibleRows - 1.
     */
    private int scrollRow;
    /**
     * Rectangle that clipToViewport clips to, inset by one pixel; changeState resets it to the
     * whole screen.
     */
    public int viewportX;
    public int viewportY;
    public int viewportWidth;
    public int viewportHeight;
    public Controller app;
    /**
     * Not assigned in this class; 502 makes handleResponse parse a name and count list, any other
     * value a single number.
     */
    public int nextScreen;
    /**
     * Filled from stateValues 447 to 457 (labelText) and 442 to 446 (itemText), one character per
     * slot.
     */
    public String labelText;
    /**
     * Point total kept in stateValues[441]: a won match adds 50, a lost one takes 35, then each
     * point of scoreA adds 10 and each of scoreB takes 5, with 0 as the floor.
     */
    public int scoreDisplay;
    public String itemText;
    /**
     * Parallel arrays filled by handleResponse from a name@count list and drawn by dialog mode
     * 503.
     */
    public int[] itemCounts;
    public String[] itemNames;

    public final void start() {
        // The Controller gets this canvas; changeState(3) then shows the splash, which update
        // leaves for the loader after 50 frames.
        app = new Controller(this);
        changeState(3);
    }

    private void loadFonts() {
        // Both strips are drawn with the same offset table below, so they must share one layout.
        fontImage = loadImage("FS1");
        fontImageAlt = loadRecoloredImage("FS1", "FS2");
        DataReader reader = openReader("FS");
        // The FS resource starts with the space width and the line height, then lists the glyphs.
        spaceWidth = reader.readByte();
        lineHeight = reader.readByte();
        charWidths = new byte[256];
        charOffsets = new short[256];
        for (int i = 0; i < 256; i++) {
            charWidths[i] = 0;
        }
        int code = 0;
        int offset = 0;
        byte value;
        // Each record is a code byte and a width byte; a code byte of 0xFF, read as -1, ends the
        // list. Glyphs sit in the strip in record order, so with lineHeight 9 the third record
        // gets offset 18.
        while (code != -1 && (value = reader.readByte()) != -1) {
            code = value & 0xff;
            charWidths[code] = reader.readByte();
            charOffsets[code] = (short) offset;
            offset += lineHeight;
        }
        // The space is set after the loop, so any space record in the file is overridden; 8000
        // pushes the strip out of drawText's clip and draws nothing.
        charWidths[32] = spaceWidth;
        charOffsets[32] = 8000;
    }

    private void loadTextTable(boolean force) {
        // Entries are three header bytes (low byte, id, high byte) followed by the string, so the
        // position stored below is where the string starts.
        textIndexes = new int[256];
        textReader = openReader("T_EN");
        // The count is one unsigned byte, so at most 255 entries; an id listed twice keeps its
        // later entry.
        int count = textReader.readByte() & 0xff;
        for (int i = 0; i < count; i++) {
            int low = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            int high = (textReader.readByte() & 0xff) << 8;
            // The string start is packed above bit 16; getText shifts it back with a
            // sign-extending >> 16, so positions up to 32767 round-trip.
            textIndexes[id] = high | low | textReader.position << 16;
            // Reading the string moves the reader past it to the next entry's header.
            textReader.readString();
        }
    }

    public final String getText(int index) {
        // The reader is shared by all lookups, so each call repositions it before reading.
        textReader.position = textIndexes[index] >> 16;
        String s = textReader.readString();
        // Text 200 is the only one scanned: each <VER> tag becomes a space followed by version,
        // all other characters copy through, so v<VER>! becomes v, a space, version and !.
        if (index == 200) {
            String result = "";
            for (int i = 0; i < s.length(); i++) {
                char ch;
                if ((ch = s.charAt(i)) == '<') {
                    if (s.charAt(i + 1) == 'V' && s.charAt(i + 2) == 'E' && s.charAt(i + 3) == 'R' && s.charAt(i + 4) == '>') {
                        result = result + " " + version;
                        // Skips the rest of the tag; the loop's own increment passes the closing
                        // >.
                        i += 4;
                    } else {
                        result = result + ch;
                    }
                } else {
                    result = result + ch;
                }
            }
            s = result;
        }
        return s;
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int spacing, int fontIndex, int align, int width) {
        // Positions are kept in 20.12 fixed point so per-gap spacing and justify fractions add up
        // without rounding at each step.
        Image image = fontImage;
        byte lh = lineHeight;
        byte[] widths = charWidths;
        short[] offsets = charOffsets;
        int baseY = y;
        int length;
        if ((length = s.length()) <= 0) {
            return;
        }
        // Indexes up to 4 are raised by 16; with the next test, 4, 12 and 20 select the alternate
        // strip and every other index the normal one.
        if (fontIndex <= 4) {
            fontIndex += 16;
        }
        if (fontIndex == 12 || fontIndex == 20) {
            image = fontImageAlt;
        }
        // align 0 draws from x; 1 adds half of width and 2 all of it, so callers pass the free
        // space (area width minus text width) to center or right-align. align 3 spreads width over
        // the gaps: 4 gaps and width 20 add 5 pixels per gap, and a negative total step is raised
        // to 0.
        int step = spacing << 12;
        if (align == 1) {
            x += width >> 1;
        } else if (align == 2) {
            x += width;
        } else if (align == 3 && length > 1 && (step += (width << 12) / (length - 1)) < 0) {
            step = 0;
        }
        int px = x << 12;
        // The clip is a full-width band one line tall at y; it replaces any clip the caller set
        // and is left in place afterwards.
        graphics.setClip(0, y, this.width, lh);
        for (int i = 0; i < length; i++) {
            // Characters are taken modulo 256 to match the 256-entry tables.
            int code = s.charAt(i) & 0xff;
            // The strip is drawn with its top-left (anchor 20) raised by the glyph offset, so that
            // glyph's row lands on y inside the clip.
            graphics.drawImage(image, px >> 12, baseY - offsets[code], 20);
            px += (widths[code] << 12) + step;
        }
    }

    public final String[] wrapText(String s, int maxWidth, int lineLimit) {
        // Resetting listIndex here starts the text screens of states 209 and 210, which get their
        // lines through this call, at their first line.
        listIndex = 0;
        byte[] widths = charWidths;
        int length = s.length();
        int lineWidth = 0;
        int breakAt = -1;
        int breakWidth = 0;
        int pieces = 0;
        // This first pass only counts lines so the array can be sized; the second pass repeats the
        // same decisions to fill it, so a change to one must be made in the other too.
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            byte cw = widths[ch & 0xff];
            boolean forced = false;
            // Spaces are candidate break points. A line may run past maxWidth until the next space
            // or the last character; i then rewinds to the previous candidate and the line ends
            // there. With no earlier space there is no break, so one word wider than maxWidth
            // stays whole.
            if (ch == ' ') {
                if (breakAt != -1) {
                    if (lineWidth > maxWidth) {
                        forced = true;
                        i = breakAt;
                        lineWidth = breakWidth;
                        breakAt = -1;
                    } else {
                        breakAt = i;
                        breakWidth = lineWidth;
                    }
                } else {
                    breakAt = i;
                    breakWidth = lineWidth;
                }
            } else if (i == length - 1) {
                if (breakAt != -1 && lineWidth + cw > maxWidth) {
                    forced = true;
                    i = breakAt;
                    lineWidth = breakWidth;
                    breakAt = -1;
                }
            } else if (ch == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && breakAt != -1) {
                    forced = true;
                    i = breakAt;
                    lineWidth = breakWidth;
                    breakAt = -1;
                } else {
                    forced = true;
                    i++;
                    breakAt = -1;
                }
            }
            // Example with maxWidth 20 and 5-pixel characters, aaa bbb ccc: the second space comes
            // at width 35, so i rewinds to the first space and aaa ends; bbb and ccc end the same
            // way, giving three lines.
            int nextWidth;
            // A forced break or the final character closes a line and the width restarts at 0.
            if (!forced && i != length - 1) {
                nextWidth = lineWidth + cw;
            } else {
                pieces++;
                nextWidth = 0;
                forced = false;
            }
            lineWidth = nextWidth;
        }
        // An empty string counts no pieces and returns an empty array.
        String[] lines = new String[pieces];
        // start and cut track where the current piece began in s; lineStart and outWidth mirror
        // breakWidth and lineWidth of the first pass.
        int start = 0;
        int cut = 0;
        int lineStart = 0;
        int lastBreak = -1;
        int outIndex = 0;
        int outWidth = 0;
        String piece = "";
        int flag = 0;
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            byte cw = widths[ch & 0xff];
            if (ch == ' ') {
                if (lastBreak != -1) {
                    if (outWidth > maxWidth) {
                        flag = 1;
                        int trim = lastBreak - 1;
                        cut = lastBreak + 1;
                        i = lastBreak;
                        outWidth = lineStart;
                        lastBreak = -1;
                        // Keeps the characters from start to just before the earlier space; the
                        // text after that space is read again after the rewind, and the space
                        // itself is dropped.
                        piece = piece.substring(0, trim - start + 1);
                    } else {
                        lastBreak = i;
                        lineStart = outWidth;
                    }
                } else {
                    lastBreak = i;
                    lineStart = outWidth;
                }
            } else if (i == length - 1) {
                if (lastBreak != -1 && outWidth + cw > maxWidth) {
                    flag = 1;
                    int trim = lastBreak - 1;
                    cut = lastBreak + 1;
                    i = lastBreak;
                    outWidth = lineStart;
                    lastBreak = -1;
                    piece = piece.substring(0, trim - start + 1);
                }
            } else if (ch == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
                if (outWidth > maxWidth && lastBreak != -1) {
                    flag = 1;
                    int trim = lastBreak - 1;
                    cut = lastBreak + 1;
                    i = lastBreak;
                    outWidth = lineStart;
                    lastBreak = -1;
                    piece = piece.substring(0, trim - start + 1);
                } else {
                    flag = 1;
                    // The next piece begins after the N; neither the backslash nor the N is
                    // copied.
                    cut = i + 2;
                    i++;
                    lastBreak = -1;
                }
            }
            int nextWidth;
            if (flag == 0 && i != length - 1) {
                piece = piece + ch;
                nextWidth = outWidth + cw;
            } else {
                // The closing character is added only when the line ended naturally at the last
                // character; a break character is left out.
                if (flag == 0) {
                    piece = piece + ch;
                }
                lines[outIndex] = piece;
                outIndex++;
                nextWidth = 0;
                flag = 0;
                start = cut;
                piece = "";
            }
            outWidth = nextWidth;
        }
        return lines;
    }

    public final int measureText(String s, int spacing) {
        int length;
        // Sums the widths plus spacing between characters: ab with widths 4 and 5 and spacing 1
        // gives 10. An empty string gives minus spacing.
        int total = ((length = s.length()) - 1) * spacing;
        for (int i = 0; i < length; i++) {
            total += charWidths[s.charAt(i) & 0xff];
        }
        return total;
    }

    /**
     * Each character costs its width plus unit. Characters are dropped while startX is still
     * negative, then taken until the remaining limit would go below zero; pad is not read.
     */
    public final String clipText(String s, int startX, int unit, int pad, int limit) {
        byte[] widths = charWidths;
        int length;
        if ((length = s.length()) <= 0) {
            return "";
        }
        String result = "";
        // With startX -6, unit 0, 4-pixel characters and limit 10, abcdef drops a and b (startX -6
        // and -2), keeps c and d (limit 6, then 2) and stops at e, returning cd.
        for (int i = 0; i < length; i++) {
            char ch;
            int cw = widths[(ch = s.charAt(i)) & 0xff] + unit;
            if (startX >= 0) {
                if ((limit -= cw) < 0) {
                    return result;
                }
                result = result + ch;
            }
            startX += cw;
        }
        return result;
    }

    /**
     * Stops the playing track, if any; -1 means none is playing.
     */
    public final void stopMusic() {
        if (trackIndex != -1) {
            tracks[trackIndex].close();
            trackIndex = -1;
        }
    }

    /**
     * If track 0 is already playing nothing changes. Otherwise any other track is stopped, and track
     * 0 starts, looping, only while soundOn is true in sound mode 1.
     */
    public final void playMusic(int unused) {
        if (0 == trackIndex) {
            return;
        }
        stopMusic();
        if (trackIndex == -1 && soundMode == 1 && soundOn) {
            tracks[0].play(-1);
            trackIndex = 0;
        }
    }

    /**
     * An id of -1 means no hint. A center hint clears both side hints; without one the bar stays
     * visible only if a side hint is given, and three -1 ids hide it.
     */
    public final void setHints(int leftId, int rightId, int centerId) {
        hintsVisible = true;
        if (centerId == -1) {
            centerHint = "";
            hintsVisible = false;
            if (leftId == -1) {
                leftHint = "";
            } else {
                leftHint = getText(leftId);
                hintsVisible = true;
            }
            if (rightId == -1) {
                rightHint = "";
                return;
            }
            rightHint = getText(rightId);
            hintsVisible = true;
            return;
        }
        centerHint = getText(centerId);
        leftHint = "";
        rightHint = "";
    }

    public final void changeState(int state) {
        // ready is false while the state is built and set again at the end, or when the detour
        // below returns early.
        ready = false;
        gameState = state;
        // References held by the previous state are dropped before the collections below; the
        // dialog survives, only its text arrays go.
        endingLines = null;
        menuLines = null;
        effects = null;
        titleImage = null;
        scrollLines = null;
        cellFlags = null;
        if (dialog != null) {
            dialog.helpLines = null;
            dialog.items = null;
        }
        release();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e1) {
        }
        System.gc();
        // Per-state counters and the clip viewport start fresh for every state.
        frameTimer = 0;
        listIndex = 0;
        initStep = 0;
        viewportX = 0;
        viewportY = 0;
        viewportWidth = width;
        viewportHeight = height;
        // Any new state except the splash (3) and loader (1) detours through state 2:
        // changeState(200) from a menu stores 200 in returnState and shows state 2 with hint 12;
        // after five frames update calls changeState(200) again, which now matches returnState and
        // builds it.
        if (state != returnState && state != 1 && state != 3) {
            resetPending = true;
        }
        if (resetPending) {
            resetPending = false;
            returnState = state;
            gameState = 2;
            setHints(-1, -1, 12);
            ready = true;
            return;
        }
        // If L1 cannot be loaded the splash is skipped; the nested changeState(1) runs fully
        // before this call sets ready.
        if (gameState == 3) {
            titleImage = loadImage("L1");
            if (titleImage == null) {
                changeState(1);
            }
        } else if (gameState == 1) {
            titleImage = loadImage("L");
            loadImage("LEFX");
        } else if (gameState == 200) {
            stopMusic();
            setHints(-1, -1, -1);
            score = stateValues[5];
            overlayActive = stateValues[6];
            difficulty = stateValues[4];
            // Dropping the dialog makes the next non-match changeState build a new one and reload
            // the glyph table that loadFrames drops below.
            dialog = null;
            titleImage = loadImage("FACE");
            markers = new boolean[10];
            scoreA = 0;
            scoreB = 0;
            countA = 0;
            countB = 0;
            hourCounter = 0;
            secondCounter = 0;
            timeText = "00:00";
            shortTimeText = "0:00";
            // now is passed to nextRandom for the side choices below and marks the clock's start.
            now = System.currentTimeMillis();
            lastTick = now;
            inputReleased = true;
            scoreText = "0:0";
            screenState = 200;
            buttonHeld = false;
            scrolling = false;
            swapped = nextRandom((int) now) % 2 != 0;
            startParity = nextRandom((int) now) % 2;
            alarmSet = false;
            menuOpened = false;
            flags = 0;
            targetHour = -1;
            cooldownTicks = -1;
            idleTicks = 0;
            // menuLines is wrapped at full width; its elements become the statistics rows of
            // drawList.
            menuLines = wrapText(getText(105), width, 0);
            // The one-off prompt falls at minute 35 plus nextRandom(5), the first repeating prompt
            // at 15 plus nextRandom(15).
            nextHintMinute = 35 + nextRandom(5);
            nextPrizeMinute = 15 + nextRandom(15);
            lastPromptMinute = 0;
            damageA = 0;
            damageB = 0;
            // A 1 in slot 440 is changed to 2 and fillState is called; otherwise fresh seed bits
            // and choiceA are drawn.
            if (stateValues[440] == 1) {
                stateValues[440] = 2;
                fillState();
            } else {
                // Shift binds looser than plus, so the three random parts are ORed: nextRandom(2)
                // << 4, then 1 + (nextRandom(3) << 2), then nextRandom(4).
                seedBits = nextRandom(2) << 4 | 1 + (nextRandom(3) << 2) | nextRandom(4);
                choiceA = nextRandom((int) now) % 2 + 1;
            }
            level = stateValues[3];
            turnSide = 1;
            // On an even millisecond count a countdown trigger is set at minute 43 plus
            // nextRandom(3); otherwise targetHour stays -1 and the first half gets no added time
            // unless a save restores one.
            if (now % 2L == 0L) {
                targetHour = 43 + nextRandom(3);
                targetMinute = nextRandom(50);
            }
            // With difficulty 5, at 55 ms per clock second, a 45-minute half lasts 2700 * 55 ms,
            // about two and a half minutes of real time.
            switch (difficulty) {
                case 3:
                    tickDelay = 33;
                    break;
                case 5:
                    tickDelay = 55;
                    break;
                case 7:
                    tickDelay = 77;
                    break;
                case 15:
                    tickDelay = 166;
                    break;
                default:
                    break;
            }
            // The board is reused if present; the non-match branch below sets it to null, so
            // matches entered from menus build a new one.
            if (board == null) {
                board = new Board(this);
            }
            effects = new Effects(this);
            // One flag per cell for each of the two sides: the first board.playerCount entries are side
            // A, the rest side B.
            cellFlags = new boolean[board.playerCount << 1];
            for (int i = 0; i < cellFlags.length; i++) {
                cellFlags[i] = true;
            }
            int stateG;
            // stateValues[60] names the save slot: 7 and 144 have none, 141, 145, 146 and 147
            // share slot 420, any other value is itself the slot index. This first restore
            // supplies swapped, screenState, selectedB and the tokens that board.setup and the
            // overlay choice read.
            if ((stateG = stateValues[60]) != 7 && stateG != 144) {
                if (stateG == 141) {
                    stateG = 420;
                } else if (stateG == 146) {
                    stateG = 420;
                } else if (stateG == 147) {
                    stateG = 420;
                } else if (stateG == 145) {
                    stateG = 420;
                }
                if (stateValues[stateG] == 1) {
                    restoreState(stateG);
                }
            }
            // A save taken during the kick lead-in or the kicks (219, 220) resumes at the kick
            // prompt with score 0; otherwise the intro caption 215 runs.
            if (screenState != 220 && screenState != 219) {
                setOverlay(215);
            } else {
                setOverlay(219);
                score = 0;
            }
            // Decodes the two teams' glyphs for drawToggle; the glyph table itself is dropped
            // afterwards.
            loadFrames(selectedA, selectedB);
            int boardSizeLocal = levelBoardSize();
            DataReader reader = openReader("ST");
            // ST holds two bytes per team. choiceA and choiceB come from the first of these
            // comparisons that differs: teams RW and RB share the first byte, but A's first byte
            // differs from B's second, giving 1 and 2.
            reader.position = selectedA << 1;
            char c1 = (char) reader.readByte();
            char c2 = (char) reader.readByte();
            reader.position = selectedB << 1;
            char c3 = (char) reader.readByte();
            char c4 = (char) reader.readByte();
            if (c1 != c3) {
                choiceA = 1;
                choiceB = 1;
            } else if (c1 != c4) {
                choiceA = 1;
                choiceB = 2;
            } else if (c2 != c3) {
                choiceA = 2;
                choiceB = 1;
            } else {
                choiceA = 2;
                choiceB = 2;
            }
            new StringBuffer().append(labelA).append(Integer.toString(choiceA)).toString();
            new StringBuffer().append(labelB).append(Integer.toString(choiceB)).toString();
            // swapped decides which argument gets the level-scaled size and which boardColumn, and
            // is passed on to the board.
            board.setup(26, swapped ? boardColumn : boardSizeLocal,
                    swapped ? boardSizeLocal : boardColumn, swapped);
            // The save is read a second time after board.setup, so the counts restoreState writes
            // into the board are written after the setup.
            if (stateG != 7 && stateG != 144) {
                if (stateValues[stateG] == 1) {
                    restoreState(stateG);
                }
            }
            // Copies cellFlags, all true unless a restore changed them, into the players' inPlay
            // flags.
            for (int i = 0; i < board.playerCount; i++) {
                board.activeTeam[i].inPlay = cellFlags[i];
                board.defendingPlayers[i].inPlay = cellFlags[board.playerCount + i];
            }
            // A resumed kick stage continues with its current kick action; any other start plays
            // action 26.
            if (screenState != 220 && screenState != 219) {
                board.setAction(26);
            } else {
                board.setAction(boardScreen);
            }
            // In mode 144, slot 57 value 8 starts the match straight in the ten kicks, and 9
            // starts it at minute 45 with the score 0:1 and the first half marked done.
            if (stateValues[60] == 144) {
                if (stateValues[57] == 8) {
                    activeScreen = 200;
                    score = 0;
                    screenState = 220;
                    stageCount = 0;
                    countA = 0;
                    countB = 0;
                    boardScreen = swapped ? 31 : 32;
                    for (int i = 0; i < markers.length; i++) {
                        markers[i] = false;
                    }
                    board.setAction(boardScreen);
                } else if (stateValues[57] == 9) {
                    flags = 1;
                    hourCounter = 45;
                    scoreA = 0;
                    scoreB = 1;
                    scoreText = "0:1";
                    targetHour = -1;
                    board.setCount(5, true, scoreA);
                    board.setCount(5, false, scoreB);
                }
            }
            // Formations are loaded last, so token values brought in by a restore are the ones
            // used.
            board.loadFormation(tokenA, tokenStyle, true, false);
            board.loadFormation(cursorRow, cursorCol, false, false);
        } else {
            // Every other state drops the board, creates the Dialog once, loading the glyph table
            // first for drawGlyph, and hands it the state number as its mode.
            board = null;
            if (dialog == null) {
                loadFrames(-1, -1);
                dialog = new Dialog(this);
            }
            dialog.enterMode(gameState);
        }
        ready = true;
    }

    /**
     * Pauses a running match into menu state 202 with entry 203 selected and the panel's opening
     * animation; in any other state it does nothing.
     */
    public final void openMainMenu() {
        if (gameState == 200) {
            gameState = 202;
            listIndex = 203;
            menuScroll = 203;
            scrollRow = 0;
            bannerText = getText(106);
            flashing = true;
            setHints(-1, 27, -1);
        }
    }

    /**
     * Only a running match or its two quit prompts (209, 210) save. Mode 144 stores 302 in slot 64
     * instead of a match, and mode 7 saves nothing.
     */
    public final void saveState() {
        if (gameState == 200 || gameState == 209 || gameState == 210) {
            int slot;
            if ((slot = stateValues[60]) == 144) {
                stateValues[64] = 302;
                fillState();
                return;
            }
            // Writes sixteen ints from the slot, in the order restoreState reads them: a 1 marking
            // the slot used, selectedB, the clock word, the score and token word, the countdown
            // word, the kick word, marker bits with seed and level, three words of board counts,
            // count 2 per side, the two damage totals, the choice word and the player flags.
            if (slot != 7) {
                if (slot == 141) {
                    slot = 420;
                } else if (slot == 145) {
                    slot = 420;
                } else if (slot == 146) {
                    slot = 420;
                } else if (slot == 147) {
                    slot = 420;
                }
                stateValues[slot++] = 1;
                stateValues[slot++] = selectedB;
                // Each word packs byte fields: minute | second << 8 | flags << 16 | swapped << 24,
                // so minute 45, second 10, flags 1 and no swap give 45 + 2560 + 65536 = 68141. The
                // screenState values 200 to 221 fit their byte.
                stateValues[slot++] = (byte) hourCounter | secondCounter << 8 | flags << 16
                        | (swapped ? 1 : 0) << 24;
                stateValues[slot++] = (byte) scoreA | scoreB << 8 | tokenStyle << 16 | tokenA << 24;
                stateValues[slot++] = (byte) clockHour | clockMinute << 8 | screenState << 16
                        | (alarmSet ? 1 : 0) << 24;
                stateValues[slot++] = (byte) stageCount | boardScreen << 8 | countA << 16 | countB << 24;
                // Marker i sets bit i, so all ten kicks fit in bits 0 to 9, below the seed bits at
                // 16.
                int bits = 0;
                for (int i = 0; i < markers.length; i++) {
                    bits |= markers[i] ? 1 << i : 0;
                }
                stateValues[slot++] = bits | seedBits << 16 | level << 24;
                stateValues[slot++] = (byte) board.count(4, true) | board.count(4, false) << 8
                        | board.count(4, true) << 16 | board.count(4, false) << 24;
                stateValues[slot++] = (byte) board.count(7, true) | board.count(7, false) << 8
                        | board.count(8, true) << 16 | board.count(8, false) << 24;
                stateValues[slot++] = (byte) board.count(11, true) | board.count(11, false) << 8
                        | board.count(10, true) << 16 | board.count(10, false) << 24;
                stateValues[slot++] = board.count(2, true);
                stateValues[slot++] = board.count(2, false);
                stateValues[slot++] = damageA;
                stateValues[slot++] = damageB;
                // A negative count 12 is stored as 0 in the low byte of the choice word.
                byte bH = (byte) board.count(12, true);
                stateValues[slot++] = (bH < 0 ? (byte) 0 : bH) | choiceA << 8 | choiceB << 16;
                // Side A sets bits 0 to 15 and side B bits 16 up, so each side fits at most 16
                // flags.
                int flagBits = 0;
                for (int i = 0; i < board.playerCount; i++) {
                    if (board.activeTeam[i].inPlay) {
                        flagBits |= 1 << i;
                    }
                    if (board.defendingPlayers[i].inPlay) {
                        flagBits |= 1 << i + 16;
                    }
                }
                stateValues[slot] = flagBits;
                fillState();
            }
        }
    }

    public final void update() {
        frameTimer++;
        // Splash: after 50 frames the loader starts.
        if (gameState == 3) {
            if (frameTimer > 50) {
                changeState(1);
                return;
            }
        } else if (gameState == 1) {
            // Loader: one step every third frame. Steps 6 to 11 do nothing, which keeps the
            // progress bar moving; step 12 moves on to state 5.
            if (frameTimer > 2) {
                frameTimer = 0;
                if (initStep == 0) {
                    savedMenuIndex = 0;
                    saveBuffer = new StringBuffer("A");
                    saveBuffer.setLength(32);
                    // Slot 0 is 0 until these defaults are written, and this branch sets it to 1:
                    // difficulty 5, level 1, and the zeros, spaces and constants stored slot by
                    // slot, followed by fillState.
                    if (stateValues[0] == 0) {
                        difficulty = 5;
                        level = 1;
                        overlayActive = 0;
                        score = 0;
                        int valueA = 1;
                        int idB = 0;
                        stateValues[idB] = valueA;
                        int zeroB = 0;
                        int idC = 2;
                        stateValues[idC] = zeroB;
                        int diffV = difficulty;
                        int idD = 4;
                        stateValues[idD] = diffV;
                        int levelV = level;
                        int idE = 3;
                        stateValues[idE] = levelV;
                        int scoreV = score;
                        int idF = 5;
                        stateValues[idF] = scoreV;
                        int overlayV = overlayActive;
                        int idG = 6;
                        stateValues[idG] = overlayV;
                        int saveV = savedMenuIndex;
                        int idH = 1;
                        stateValues[idH] = saveV;
                        int zeroC = 0;
                        int idI = 7;
                        stateValues[idI] = zeroC;
                        // 513 is read back on the next boot as totalCount 2 (513 >> 8) and
                        // winPercentA 1 (513 & 0xff).
                        int ver = 513;
                        int idJ = 53;
                        stateValues[idJ] = ver;
                        int minusOne = -1;
                        // -1 in slot 51 is the unset value of pendingChoice that restoreBoard
                        // checks for.
                        int idK = 51;
                        stateValues[idK] = minusOne;
                        int zeroD = 0;
                        int idL = 54;
                        stateValues[idL] = zeroD;
                        int zeroE = 0;
                        int idM = 55;
                        stateValues[idM] = zeroE;
                        int zeroF = 0;
                        int idN = 56;
                        stateValues[idN] = zeroF;
                        int zeroG = 0;
                        int idO = 57;
                        stateValues[idO] = zeroG;
                        int zeroH = 0;
                        int idP = 58;
                        stateValues[idP] = zeroH;
                        int sixteen = 16;
                        int idQ = 75;
                        stateValues[idQ] = sixteen;
                        int eight = 8;
                        int idR = 76;
                        stateValues[idR] = eight;
                        int zeroI = 0;
                        int idS = 440;
                        stateValues[idS] = zeroI;
                        int one = 1;
                        int idT = 80;
                        stateValues[idT] = one;
                        int zeroJ = 0;
                        // A 0 in slot 420 makes restoreState skip the shared save slot.
                        int idU = 420;
                        stateValues[idU] = zeroJ;
                        // Slot 11 holds the name length: ten characters, which the next loops fill
                        // with spaces in slots 12 to 21 and 65 to 74.
                        int ten = 10;
                        int idV = 11;
                        stateValues[idV] = ten;
                        for (int i = 0; i < 10; i++) {
                            saveBuffer.setCharAt(i, ' ');
                            char ch = saveBuffer.charAt(i);
                            int idW = i + 12;
                            stateValues[idW] = ch;
                        }
                        for (int i = 0; i < 10; i++) {
                            saveBuffer.setCharAt(i, ' ');
                            char ch = saveBuffer.charAt(i);
                            int idX = i + 65;
                            stateValues[idX] = ch;
                        }
                        playerName = "";
                        int idY = 51;
                        pendingChoice = stateValues[idY];
                        labelText = "";
                        itemText = "";
                        scoreDisplay = 0;
                        int zeroK = 0;
                        int idZ = 441;
                        stateValues[idZ] = zeroK;
                        // The nickname (slots 442 to 446) and the phone number (447 to 457) start
                        // as spaces.
                        for (int i = 0; i < 5; i++) {
                            int space = 32;
                            int idAa = i + 442;
                            stateValues[idAa] = space;
                        }
                        for (int i = 0; i < 11; i++) {
                            int space = 32;
                            int idAb = i + 447;
                            stateValues[idAb] = space;
                        }
                        fillState();
                    } else {
                        int zeroL = 0;
                        int idAc = 2;
                        stateValues[idAc] = zeroL;
                        int idAd = 1;
                        savedMenuIndex = stateValues[idAd];
                        fillState();
                        int idAe = 8;
                        playerIcon = stateValues[idAe];
                        int idAf = 51;
                        pendingChoice = stateValues[idAf];
                        int idAg = 9;
                        upgradeLevelA = stateValues[idAg];
                        int idAh = 10;
                        upgradeLevelB = stateValues[idAh];
                        int idAi = 53;
                        totalCount = stateValues[idAi] >> 8;
                        int idAj = 53;
                        winPercentA = stateValues[idAj] & 0xff;
                        int idAk = 11;
                        int nameLen = stateValues[idAk];
                        playerName = "";
                        for (int i = 0; i < nameLen; i++) {
                            StringBuffer buffer = new StringBuffer().append(playerName);
                            int idAl = i + 12;
                            playerName = buffer.append((char) stateValues[idAl]).toString();
                        }
                        playerInitials = "";
                        for (int i = 0; i < 3; i++) {
                            StringBuffer buffer = new StringBuffer().append(playerInitials);
                            int idAm = i + 48;
                            playerInitials = buffer.append((char) stateValues[idAm]).toString();
                        }
                        itemText = "";
                        for (int i = 0; i < 5; i++) {
                            StringBuffer buffer = new StringBuffer().append(itemText);
                            int idAn = i + 442;
                            itemText = buffer.append((char) stateValues[idAn]).toString();
                        }
                        labelText = "";
                        for (int i = 0; i < 11; i++) {
                            StringBuffer buffer = new StringBuffer().append(labelText);
                            int idAo = i + 447;
                            labelText = buffer.append((char) stateValues[idAo]).toString();
                        }
                    }
                }
                // The font tables exist only from step 1 and the text table from step 2, so
                // nothing earlier may call measureText or getText.
                if (initStep == 1) {
                    loadFonts();
                }
                if (initStep == 2) {
                    loadTextTable(true);
                }
                if (initStep == 3) {
                    // The C resource is a run of ints read in a fixed order; the discarded reads
                    // keep later colors at their positions.
                    DataReader reader = openReader("C");
                    reader.readInt();
                    colorBackground = reader.readInt();
                    colorAccent = reader.readInt();
                    reader.readInt();
                    colorBorder = reader.readInt();
                    colorShade = reader.readInt();
                    colorBoxFill = reader.readInt();
                    colorBoxBorder = reader.readInt();
                    colorText = reader.readInt();
                    colorMark = reader.readInt();
                    reader.readInt();
                    colorTextDark = reader.readInt();
                    colorTextLight = reader.readInt();
                    colorTextAlt = reader.readInt();
                    colorDotA = reader.readInt();
                    colorDotB = reader.readInt();
                    colorDotC = reader.readInt();
                    colorDotD = reader.readInt();
                    colorDotOutline = reader.readInt();
                    colorHighlight = reader.readInt();
                    colorHighlightSelected = reader.readInt();
                    lineColor = reader.readInt();
                    fillColor = reader.readInt();
                    reader.readInt();
                    barColor = reader.readInt();
                }
                if (initStep == 4) {
                    blinkX = 0;
                    blinkY = 0;
                    blinkCount = 0;
                }
                if (initStep == 5) {
                    // A single track; trackIndex -1 marks it stopped.
                    tracks = new Music[1];
                    tracks[0] = loadMusic("MENU");
                    trackIndex = -1;
                }
                if (initStep == 12) {
                    changeState(5);
                }
                initStep++;
                return;
            }
        } else if (gameState == 2) {
            // The detour screen lasts five frames, then builds the state it stands in for.
            if (frameTimer > 4) {
                changeState(returnState);
                return;
            }
        } else if (gameState == 200) {
            // Confirm pauses the match the same way openMainMenu does.
            if (confirmPressed) {
                release();
                gameState = 202;
                listIndex = 203;
                menuScroll = 203;
                scrollRow = 0;
                bannerText = getText(106);
                flashing = true;
                setHints(-1, 27, -1);
            }
            // Timed captions advance one line every 33 frames once the band is fully open; after
            // the last window, three overflowing frames close it. With 5 lines and 2 visible the
            // index becomes 1, 2 and 3 at frames 33, 66 and 99, and frames 132 to 134 end it.
            // Caption 302 is left to the select key.
            if ((overlayActive != 0 || scrollMode == 2) && scrolling && activeScreen != 302) {
                int scrollStep;
                if (scrolling && slideY >= halfSpan) {
                    scrollDelay++;
                    if (scrollDelay > 32) {
                        scrollIndex++;
                        if (scrollIndex > scrollLines.length - visibleLines) {
                            scrollIndex = scrollLines.length - visibleLines;
                            scrollStep = 1;
                        } else {
                            scrollDelay = 0;
                            scrollStep = 0;
                        }
                    } else {
                        scrollStep = 0;
                    }
                } else {
                    scrollStep = 0;
                }
                if (scrollStep == 1) {
                    scrollTicks++;
                    if (scrollTicks > 2) {
                        scrolling = false;
                    }
                }
            }
            // With no caption open, a text screen 16 to 19 left by a setOverlay caption gets its
            // text through prepareScroll, and after a text caption any other pending screen is
            // offered to setOverlay again.
            if (!scrolling) {
                if (scrollMode != 2) {
                    if (activeScreen == 16 || activeScreen == 17 || activeScreen == 18 || activeScreen == 19) {
                        prepareScroll(activeScreen);
                    }
                } else if (activeScreen != 16 && activeScreen != 17 && activeScreen != 18 && activeScreen != 19) {
                    setOverlay(activeScreen);
                }
            }
            // Per-caption waits: 212 and 215 end after 180 frames, on fire once the caption has
            // closed, or on select, and then start play with the score caption 303 or the team
            // caption 302. 213, 217 and 218 hand over after 16 frames once closed; 302 and 303
            // close early on select after 16 frames.
            switch (activeScreen) {
                case 212:
                    if (frameTimer <= 180 && (scrolling || !firePressed) && !selectPressed && !selectHeld) {
                        break;
                    }
                    release();
                    board.setAction(1);
                    setOverlay(303);
                    break;
                case 213:
                    if (!scrolling && frameTimer > 16) {
                        setOverlay(221);
                    }
                    break;
                case 215:
                    if (frameTimer <= 180 && (scrolling || !firePressed) && !selectPressed && !selectHeld) {
                        break;
                    }
                    release();
                    // turnSide, 1 or the flipped saved value, picks the board action play opens
                    // with.
                    board.setAction(turnSide);
                    setOverlay(302);
                    break;
                case 217:
                    if (!scrolling && frameTimer > 16) {
                        setOverlay(222);
                    }
                    break;
                case 218:
                    if (!scrolling && frameTimer > 16) {
                        setOverlay(219);
                        screenState = 219;
                        frameTimer = 0;
                        release();
                    }
                    break;
                case 302:
                    if (!selectPressed && !selectHeld || !scrolling || frameTimer <= 16) {
                        break;
                    }
                    scrolling = false;
                    break;
                case 303:
                    if (!selectPressed && !selectHeld || !scrolling || frameTimer <= 16) {
                        break;
                    }
                    scrolling = false;
                    break;
                default:
                    break;
            }
            switch (screenState) {
                case 26:
                    // Intro wait: after 180 frames play starts with board action 2.
                    if (frameTimer > 180) {
                        screenState = 200;
                        board.setAction(2);
                    }
                    break;
                case 214:
                    // Result: at frame 90 the board plays action 27 and the caption closes.
                    if (frameTimer == 90) {
                        board.setAction(27);
                        scrolling = false;
                        menuOpened = false;
                    }
                    // The first key opens the result list; the second books the result and leaves.
                    if (frameTimer > 16 && !scrolling && (selectPressed || selectHeld || firePressed)) {
                        release();
                        if (!menuOpened) {
                            menuOpened = true;
                            menuScroll = 0;
                            setHints(93, -1, -1);
                            return;
                        }
                        int stateBv;
                        if ((stateBv = stateValues[60]) != 7 && stateBv != 144) {
                            if (stateBv == 141) {
                                stateBv = 420;
                            } else if (stateBv == 146) {
                                stateBv = 420;
                            } else if (stateBv == 147) {
                                stateBv = 420;
                            } else if (stateBv == 145) {
                                stateBv = 420;
                            }
                            // Points: a win adds 50, a loss takes 35, a draw nothing; then scoreA
                            // * 10 is added and scoreB * 5 taken, floored at 0, so winning 3:1
                            // from 100 gives 150, 180, then 175. totalCount counts only decided
                            // matches.
                            if (scoreA > scoreB) {
                                scoreDisplay = stateValues[441] + 50;
                                stateValues[441] = scoreDisplay;
                                totalCount++;
                                winPercentA++;
                            } else if (scoreA < scoreB) {
                                scoreDisplay = stateValues[441] - 35;
                                stateValues[441] = scoreDisplay;
                                totalCount++;
                            }
                            scoreDisplay = stateValues[441] + scoreA * 10;
                            stateValues[441] = scoreDisplay;
                            scoreDisplay = stateValues[441] - scoreB * 5;
                            stateValues[441] = scoreDisplay;
                            stateValues[441] = scoreDisplay < 0 ? 0 : scoreDisplay;
                            stateValues[53] = totalCount << 8 | winPercentA;
                            // The save slot is marked unused so a later match start does not
                            // resume this finished one.
                            stateValues[stateBv] = 0;
                            fillState();
                        }
                        // Forces the detour back to the mode state held in stateValues[60].
                        resetPending = true;
                        changeState(stateValues[60]);
                        return;
                    }
                    // Without a key the list opens by itself after 90 frames.
                    if (!menuOpened && !scrolling && frameTimer > 90) {
                        menuOpened = true;
                        menuScroll = 0;
                        scrollRow = 0;
                        scrolling = false;
                        setHints(93, -1, -1);
                    }
                    break;
                case 216:
                    // Break at 45: the first key (or 90 frames) opens the list, the second changes
                    // ends through restoreBoard, starts play with caption 212, and takes 15
                    // percent off each damage total, so 2000 becomes 1700 and count 20 becomes 255
                    // - 17 = 238.
                    if (frameTimer > 16 && !scrolling && (selectPressed || selectHeld || firePressed)) {
                        release();
                        if (!menuOpened) {
                            menuScroll = 0;
                            scrollRow = 0;
                            menuOpened = true;
                            setHints(93, -1, -1);
                            return;
                        }
                        restoreBoard(26);
                        frameTimer = 0;
                        screenState = 200;
                        menuOpened = false;
                        setOverlay(212);
                        setHints(-1, -1, -1);
                        damageA -= damageA * 15 / 100;
                        damageB -= damageB * 15 / 100;
                        board.setCount(20, true, 255 - damageA / 100);
                        board.setCount(20, false, 255 - damageB / 100);
                        return;
                    }
                    if (!menuOpened && frameTimer > 90) {
                        scrolling = false;
                        menuOpened = true;
                        menuScroll = 0;
                        scrollRow = 0;
                        setHints(93, -1, -1);
                    }
                    break;
                case 217:
                    // After caption 222 of the break at 105, a key changes ends and resumes play
                    // with action 2.
                    if (activeScreen == 222 && (selectPressed || selectHeld || firePressed)) {
                        frameTimer = 0;
                        screenState = 200;
                        restoreBoard(2);
                        return;
                    }
                    break;
                case 219:
                    inputReleased = true;
                    // Kick lead-in: after 32 frames and no caption, a key clears the kick counters
                    // and markers and starts the first kick.
                    if (!scrolling && frameTimer > 32 && (selectPressed || selectHeld || firePressed)) {
                        release();
                        screenState = 220;
                        stageCount = 0;
                        countA = 0;
                        countB = 0;
                        frameTimer = 0;
                        idleTicks = 0;
                        shotPending = false;
                        board.flagged = false;
                        board.setCount(5, true, 0);
                        board.setCount(5, false, 0);
                        boardScreen = swapped ? 31 : 32;
                        score = 0;
                        for (int i = 0; i < markers.length; i++) {
                            markers[i] = false;
                        }
                        board.setAction(boardScreen);
                        setHints(-1, -1, -1);
                        return;
                    }
                    release();
                    break;
                case 220:
                    inputReleased = true;
                    idleTicks++;
                    // After ten kicks mode 144 leaves at once. Different counts end the match with
                    // action 33 when countA is higher, 34 otherwise; equal counts rewind to kick 8
                    // with cleared counts and markers, so two more kicks decide again.
                    if (stageCount == 10) {
                        if (stateValues[60] == 144) {
                            resetPending = true;
                            changeState(stateValues[60]);
                            return;
                        }
                        if (countA != countB) {
                            frameTimer = 0;
                            idleTicks = 0;
                            menuScroll = 0;
                            scoreA = board.count(5, true);
                            scoreB = board.count(5, false);
                            if (countA > countB) {
                                board.setAction(33);
                            } else {
                                board.setAction(34);
                            }
                            screenState = 214;
                            setOverlay(214);
                            return;
                        }
                        countA = 0;
                        countB = 0;
                        stageCount = 8;
                        idleTicks = 0;
                        board.setCount(5, true, 0);
                        board.setCount(5, false, 0);
                        for (int i = 0; i < markers.length; i++) {
                            markers[i] = false;
                        }
                    }
                    // The next kick starts 20 frames after a kick key event, when the board sets
                    // flagged, or after 600 idle frames; boardScreen alternates between 31 and 32.
                    if (frameTimer > 20 && (shotPending || board.flagged || idleTicks > 600) && !scrolling) {
                        release();
                        stageCount++;
                        boardScreen = boardScreen == 31 ? 32 : 31;
                        board.setAction(boardScreen);
                        idleTicks = 0;
                        shotPending = false;
                        buttonHeld = false;
                        board.flagged = false;
                    }
                    break;
                case 221:
                    // After the tie at 90, a key resumes play; nextRandom decides between changing
                    // ends through restoreBoard(1) and going on with action 1.
                    if (activeScreen == 221 && (selectPressed || selectHeld || firePressed)) {
                        frameTimer = 0;
                        screenState = 200;
                        if (nextRandom(100) % 2 == 0) {
                            restoreBoard(1);
                            break;
                        }
                        board.setAction(1);
                    }
                    break;
                default:
                    break;
            }
            if (!board.stepFrame()) {
                release();
            }
            // While the cooldown is above 0 nothing below runs, neither prompt nor clock; it only
            // counts down in board modes 0 to 2.
            if (cooldownTicks > 0) {
                if (board.mode == 0 || board.mode == 1 || board.mode == 2) {
                    cooldownTicks--;
                }
                return;
            }
            // A pending prompt within 5 minutes of the last one is dropped. Otherwise cursorCol,
            // the opponent's tactic style, moves by one toward the side that leads, skipping 1 on
            // the way up and held to 0 to 6. From screen state 217 on (the breaks of extra time,
            // the shoot-out, the resume after 90) it waits, as their captions lead on.
            if (pendingTick && !scrolling && screenState < 217) {
                if (hourCounter - lastPromptMinute < 5) {
                    pendingTick = false;
                } else {
                    // Ties count as side A leading: at 1:1 with cursorCol 0 the value goes to 1
                    // and then skips on to 2.
                    int sideFlag = 1;
                    if (scoreA < scoreB) {
                        sideFlag = 0;
                    }
                    if (scoreA >= scoreB) {
                        sideFlag = 1;
                    }
                    pendingTick = false;
                    int newX;
                    if (sideFlag != 0) {
                        cursorCol = newX = cursorCol + 1;
                    } else {
                        cursorCol = newX = cursorCol - 1;
                    }
                    cursorCol = newX;
                    int clampX;
                    if (sideFlag != 0 && cursorCol == 1) {
                        cursorCol = clampX = cursorCol + 1;
                    } else {
                        clampX = cursorCol;
                    }
                    cursorCol = clampX;
                    // When the step had to be clamped no caption is shown and lastPromptMinute
                    // keeps its old value, so the next prompt is not held back.
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    } else if (cursorCol > 6) {
                        cursorCol = 6;
                    } else {
                        lastPromptMinute = hourCounter;
                        setOverlay(230);
                        board.loadFormation(cursorRow, cursorCol, false, false);
                    }
                }
            }
            now = System.currentTimeMillis();
            // The clock advances one match second per tickDelay ms, and only while no key is held
            // (inputReleased false). 60 seconds make one hourCounter step.
            // Several seconds can fall into one frame; after a pause at most one frame is caught up.
            while (!inputReleased && now - lastTick > tickDelay) {
                lastTick = now - lastTick > tickDelay + FRAME_TIME ? now - FRAME_TIME : lastTick + tickDelay;
                // A cooldown of 0 or more freezes the clock; at 0 the check at minute 45 below no
                // longer waits for the board.
                if (cooldownTicks < 0) {
                    // At minute 45 or 90 with a countdown running the clock stays put and the
                    // countdown ticks instead.
                    if (hourCounter != 45 && hourCounter != 90 || !alarmSet) {
                        secondCounter++;
                        if (secondCounter > 59) {
                            hourCounter++;
                            secondCounter = 0;
                        }
                    } else {
                        clockMinute--;
                        if (clockMinute < 0) {
                            clockHour--;
                            clockMinute = 59;
                        }
                    }
                }
                // Reaching the trigger starts a countdown of 1 plus nextRandom(3) minutes and
                // clears the trigger.
                if (hourCounter == targetHour && secondCounter == targetMinute) {
                    clockHour = 1 + nextRandom(3);
                    clockMinute = 0;
                    alarmSet = true;
                    targetHour = -1;
                }
                // timeText is zero-padded minutes:seconds such as 07:05; past 99 minutes it has
                // three minute digits, for which render reserves the width of 000:00.
                if (hourCounter < 10) {
                    timeText = new StringBuffer().append("0").append(Integer.toString(hourCounter)).toString();
                } else {
                    timeText = Integer.toString(hourCounter);
                }
                timeText = new StringBuffer().append(timeText).append(":").toString();
                if (secondCounter < 10) {
                    timeText = new StringBuffer().append(timeText).append("0").append(Integer.toString(secondCounter)).toString();
                } else {
                    timeText = new StringBuffer().append(timeText).append(Integer.toString(secondCounter)).toString();
                }
                if (clockHour < 10) {
                    shortTimeText = new StringBuffer().append("0").append(Integer.toString(clockHour)).toString();
                } else {
                    shortTimeText = Integer.toString(clockHour);
                }
                shortTimeText = new StringBuffer().append(shortTimeText).append(":").toString();
                if (clockMinute < 10) {
                    shortTimeText = new StringBuffer().append(shortTimeText).append("0").append(Integer.toString(clockMinute)).toString();
                } else {
                    shortTimeText = new StringBuffer().append(shortTimeText).append(Integer.toString(clockMinute)).toString();
                }
                // The one-off prompt is cleared once it fires; the repeating one re-arms 15
                // minutes later.
                if (hourCounter == nextHintMinute) {
                    pendingTick = true;
                    nextHintMinute = 0;
                } else if (hourCounter == nextPrizeMinute) {
                    pendingTick = true;
                    nextPrizeMinute += 15;
                }
                // Once a minute, at second 59, each side's share of count 2 is added to its damage
                // total: counts 30 and 10 give 75 and 25. If A's share is 0 but B has a count, B
                // gets 100; both 0 give 0 and 0.
                if (secondCounter == 59) {
                    int countTotal;
                    int pctA;
                    int pctB;
                    if ((pctB = (pctA = (countTotal = board.count(2, true) + board.count(2, false)) > 0 ? board.count(2, true) * 100 / countTotal : 0) > 0 ? 100 - pctA : 0) == 0 && board.count(2, false) != 0) {
                        pctB = 100;
                    }
                    damageA += pctA;
                    damageB += pctB;
                    board.setCount(20, true, 255 - damageA / 100);
                    board.setCount(20, false, 255 - damageB / 100);
                }
                // Minute 45 waits for the countdown to reach 0:00, returning until it does, and
                // once for a busy board via a 40-frame cooldown. It then stops the clock, sets
                // flags to 1, enters state 216 with caption 303, and schedules the second half's
                // prompts and countdown trigger.
                if (hourCounter == 45 && (flags & 1) == 0) {
                    if (clockHour != 0 || clockMinute != 0) {
                        return;
                    }
                    if (board.mode != 0 && cooldownTicks < 0) {
                        cooldownTicks = 40;
                        return;
                    }
                    secondCounter = 0;
                    flags = 1;
                    inputReleased = true;
                    frameTimer = 0;
                    cooldownTicks = -1;
                    screenState = 216;
                    alarmSet = false;
                    targetHour = -1;
                    nextHintMinute = 80 + nextRandom(5);
                    nextPrizeMinute = 45 + nextRandom(15);
                    if (now % 2L == 0L) {
                        targetHour = 87 + nextRandom(3);
                        targetMinute = nextRandom(60);
                    }
                    board.setAction(27);
                    setOverlay(303);
                }
                // Minute 90 also waits for the countdown. A tie in modes 141 and 147 goes on when
                // stateValues[77] is 4 to 7; otherwise the leader gets action 33 or 34, mapped
                // through swapped, and result state 214 follows.
                if (hourCounter == 90 && (flags & 2) == 0) {
                    if (clockHour != 0 || clockMinute != 0) {
                        return;
                    }
                    secondCounter = 0;
                    flags = 3;
                    inputReleased = true;
                    frameTimer = 0;
                    alarmSet = false;
                    nextHintMinute = 95 + nextRandom(5);
                    int extraTime = 0;
                    if (scoreA == scoreB) {
                        int mode;
                        // extraTime first holds the slot index 77 and is then reused for the 0 or
                        // 1 decision.
                        if ((mode = stateValues[60]) == 141) {
                            extraTime = 77;
                        } else if (mode == 147) {
                            extraTime = 77;
                        }
                        switch (mode) {
                            case 141:
                            case 147:
                                switch (stateValues[extraTime]) {
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        extraTime = 1;
                                        break;
                                    default:
                                        extraTime = 0;
                                        break;
                                }
                                break;
                            default:
                                extraTime = 0;
                                break;
                        }
                    }
                    if (extraTime == 1) {
                        board.setAction(27);
                        screenState = 221;
                        setOverlay(213);
                    } else {
                        if (scoreA > scoreB) {
                            board.setAction(swapped ? 33 : 34);
                        } else if (scoreA < scoreB) {
                            board.setAction(swapped ? 34 : 33);
                        } else {
                            board.setAction(27);
                        }
                        screenState = 214;
                        setOverlay(214);
                    }
                }
                // Minute 105: a break in state 217 with caption 217.
                if (hourCounter == 105 && (flags & 4) == 0) {
                    flags = 7;
                    secondCounter = 0;
                    inputReleased = true;
                    frameTimer = 0;
                    screenState = 217;
                    nextHintMinute = 110 + nextRandom(5);
                    board.setAction(27);
                    setOverlay(217);
                }
                // Minute 120: a leader ends the match in state 214; a tie leads to the kicks
                // through state 218.
                if (hourCounter == 120 && (flags & 8) == 0) {
                    flags = 15;
                    secondCounter = 0;
                    inputReleased = true;
                    frameTimer = 0;
                    if (scoreA != scoreB) {
                        if (scoreA > scoreB) {
                            board.setAction(swapped ? 33 : 34);
                        } else {
                            board.setAction(swapped ? 34 : 33);
                        }
                        setOverlay(214);
                        screenState = 214;
                        return;
                    }
                    screenState = 218;
                    board.setAction(27);
                    setOverlay(218);
                    return;
                }
            }
        } else {
            // Pause menu: entries 203 and 205 to 210; id 204 is always skipped.
            if (gameState == 202) {
                // Confirm resumes play and reloads side A's formation, which entries 206 and 207
                // may have changed.
                if (confirmPressed) {
                    release();
                    gameState = 200;
                    menuScroll = 0;
                    board.loadFormation(tokenA, tokenStyle, true, false);
                    setHints(-1, -1, -1);
                    return;
                }
                if (!upPressed && !upHeld) {
                    // Down moves to the next id, wrapping after 210 to 203 with the window at the
                    // top. scrollRow rises to visibleRows - 1, then menuScroll moves instead, also
                    // skipping 204: with 3 rows, going down from 203 gives 205, 206, then 207 with
                    // the window starting at 205.
                    if (downPressed || downHeld) {
                        downPressed = false;
                        downHeld = false;
                        listIndex++;
                        if (listIndex == 204) {
                            listIndex++;
                        }
                        scrollRow++;
                        menuScroll = scrollRow > visibleRows - 1 ? menuScroll + 1 : menuScroll;
                        scrollRow = scrollRow > visibleRows - 1 ? visibleRows - 1 : scrollRow;
                        menuScroll = menuScroll == 204 ? menuScroll + 1 : menuScroll;
                        if (listIndex > 210) {
                            listIndex = 203;
                            menuScroll = 203;
                            scrollRow = 0;
                        }
                        if (listIndex == 203) {
                            bannerText = getText(106);
                        }
                        if (listIndex == 204) {
                            bannerText = getText(83);
                        }
                        if (listIndex == 205) {
                            bannerText = getText(8);
                        }
                        if (listIndex == 206) {
                            bannerText = getText(48);
                        }
                        if (listIndex == 207) {
                            bannerText = getText(47);
                        }
                        if (listIndex == 208) {
                            bannerText = getText(104);
                        }
                        if (listIndex == 209) {
                            bannerText = getText(102);
                        }
                        if (listIndex == 210) {
                            bannerText = getText(103);
                        }
                    }
                } else {
                    // Up mirrors down; below 203 it wraps to 210 with the window at the bottom,
                    // starting at 210 - visibleRows + 1.
                    upPressed = false;
                    upHeld = false;
                    listIndex--;
                    if (listIndex == 204) {
                        listIndex--;
                    }
                    scrollRow--;
                    menuScroll = scrollRow < 0 ? menuScroll - 1 : menuScroll;
                    scrollRow = scrollRow < 0 ? 0 : scrollRow;
                    if (listIndex < 203) {
                        listIndex = 210;
                        scrollRow = visibleRows - 1;
                        menuScroll = 210 - visibleRows + 1;
                    }
                    menuScroll = menuScroll == 204 ? menuScroll - 1 : menuScroll;
                    bannerText = getText(106);
                    if (listIndex == 203) {
                        bannerText = getText(106);
                    }
                    if (listIndex == 204) {
                        bannerText = getText(83);
                    }
                    if (listIndex == 205) {
                        bannerText = getText(8);
                    }
                    if (listIndex == 206) {
                        bannerText = getText(48);
                    }
                    if (listIndex == 207) {
                        bannerText = getText(47);
                    }
                    if (listIndex == 208) {
                        bannerText = getText(104);
                    }
                    if (listIndex == 209) {
                        bannerText = getText(102);
                    }
                    if (listIndex == 210) {
                        bannerText = getText(103);
                    }
                }
                // Entry actions: 203 resumes, 205 opens options at entry 163, 206 and 207 cycle
                // side A's style and formation with left and right and store them, 208 shows
                // statistics, and 209 and 210 open confirmation texts 228 and 202 with hints 1 and
                // 2.
                switch (listIndex) {
                    case 203:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        release();
                        menuScroll = 0;
                        gameState = 200;
                        board.loadFormation(tokenA, tokenStyle, true, false);
                        setHints(-1, -1, -1);
                        return;
                    case 205:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        release();
                        // flashing replays the panel's opening animation for the new screen; the
                        // window position is saved for the way back.
                        flashing = true;
                        bannerText = getText(8);
                        savedPageX = scrollRow;
                        savedPageY = menuScroll;
                        gameState = 205;
                        listIndex = 163;
                        return;
                    case 206:
                        if (!leftPressed && !leftHeld) {
                            if (!rightPressed && !rightHeld) {
                                break;
                            }
                            rightHeld = false;
                            rightPressed = false;
                            tokenStyle++;
                            if (tokenStyle > 6) {
                                tokenStyle = 0;
                            }
                            stateValues[10] = tokenStyle;
                            return;
                        }
                        leftHeld = false;
                        leftPressed = false;
                        tokenStyle--;
                        if (tokenStyle < 0) {
                            tokenStyle = 6;
                        }
                        stateValues[10] = tokenStyle;
                        return;
                    case 207:
                        if (!leftPressed && !leftHeld) {
                            if (!rightPressed && !rightHeld) {
                                break;
                            }
                            rightHeld = false;
                            rightPressed = false;
                            tokenA++;
                            if (tokenA > 9) {
                                tokenA = 0;
                            }
                            stateValues[9] = tokenA;
                            return;
                        }
                        leftHeld = false;
                        leftPressed = false;
                        tokenA--;
                        if (tokenA < 0) {
                            tokenA = 9;
                        }
                        stateValues[9] = tokenA;
                        return;
                    case 208:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        release();
                        flashing = true;
                        savedPageX = scrollRow;
                        savedPageY = menuScroll;
                        menuScroll = 0;
                        bannerText = getText(104);
                        gameState = 208;
                        return;
                    case 209:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        release();
                        gameState = 209;
                        endingLines = wrapText(getText(228), width - 8, 0);
                        bannerText = getText(106);
                        setHints(1, 2, -1);
                        return;
                    case 210:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        release();
                        gameState = 210;
                        endingLines = wrapText(getText(202), width - 8, 0);
                        bannerText = getText(106);
                        setHints(1, 2, -1);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Options: up and down toggle between the sound entry 163 and entry 211.
            if (gameState == 205) {
                if (!upPressed && !upHeld) {
                    if (!downPressed && !downHeld) {
                        if (confirmPressed) {
                            release();
                            gameState = 202;
                            listIndex = 205;
                            bannerText = getText(8);
                            menuScroll = savedPageY;
                            scrollRow = savedPageX;
                            return;
                        }
                    } else {
                        downPressed = false;
                        downHeld = false;
                        switch (listIndex) {
                            case 163:
                                listIndex = 211;
                                break;
                            case 211:
                                listIndex = 163;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    upPressed = false;
                    upHeld = false;
                    switch (listIndex) {
                        case 163:
                            listIndex = 211;
                            break;
                        case 211:
                            listIndex = 163;
                            break;
                        default:
                            break;
                    }
                }
                switch (listIndex) {
                    case 163:
                        if (!leftPressed && !leftHeld) {
                            if (!rightPressed && !rightHeld) {
                                break;
                            }
                            rightHeld = false;
                            rightPressed = false;
                            // Right turns sound on in mode 1 when off and off otherwise; left
                            // turns it off when on in mode 1 and on otherwise. Either way
                            // soundMode ends at 1 and is stored in slot 2.
                            if (!soundOn) {
                                soundOn = true;
                                soundMode = 1;
                            } else if (soundMode == 1) {
                                stopMusic();
                                soundMode = 1;
                                soundOn = false;
                            } else {
                                soundOn = false;
                                soundMode = 1;
                            }
                            stateValues[2] = soundMode;
                            fillState();
                            return;
                        }
                        leftHeld = false;
                        leftPressed = false;
                        if (soundOn && soundMode == 1) {
                            soundOn = false;
                            stopMusic();
                        } else {
                            soundOn = true;
                            soundMode = 1;
                        }
                        stateValues[2] = soundMode;
                        fillState();
                        return;
                    case 211:
                        if (!firePressed && !selectPressed && !selectHeld) {
                            break;
                        }
                        // Entry 211 opens text 201 wrapped to the inner width of the options
                        // panel.
                        release();
                        listIndex = 0;
                        gameState = 211;
                        endingLines = wrapText(getText(201), width - (panelMargin << 1) - 12, 0);
                        bannerText = getText(14);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Statistics: confirm goes back to the pause menu at entry 208 with the saved window.
            if (gameState == 208) {
                if (confirmPressed) {
                    release();
                    gameState = 202;
                    listIndex = 208;
                    bannerText = getText(104);
                    menuScroll = savedPageY;
                    scrollRow = savedPageX;
                    return;
                }
            } else if (gameState == 211) {
                if (confirmPressed) {
                    release();
                    gameState = 205;
                    listIndex = 211;
                    bannerText = getText(8);
                    return;
                }
            } else if (gameState == 209) {
                // Fire saves the match and detours to state 7; confirm goes back to entry 209.
                if (firePressed) {
                    release();
                    saveState();
                    resetPending = true;
                    changeState(7);
                    return;
                }
                if (confirmPressed) {
                    release();
                    listIndex = gameState;
                    gameState = 202;
                    bannerText = getText(102);
                    setHints(-1, 27, -1);
                    return;
                }
            } else if (gameState == 210) {
                // Fire saves and ends the MIDlet through notifyDestroyed; confirm goes back to
                // entry 210.
                if (firePressed) {
                    saveState();
                    midlet.notifyDestroyed();
                    return;
                }
                if (confirmPressed) {
                    release();
                    listIndex = gameState;
                    gameState = 202;
                    bannerText = getText(103);
                    setHints(-1, 27, -1);
                    return;
                }
            } else {
                // Every other state belongs to the dialog.
                dialog.update();
            }
        }
    }

    /**
     * Adds 15 percent of boardSize, rounded down first, for each level above 1: boardSize 40 at
     * level 3 gives 40 + 6 * 2 = 52. Level 1 or lower gives boardSize itself.
     */
    private int levelBoardSize() {
        return boardSize + boardSize * 15 / 100 * (level - 1 < 0 ? 0 : level - 1);
    }

    /**
     * Changes ends while keeping the match: the board's counts and player flags are read before
     * board.setup and written back after it, so nothing set up by setup replaces them.
     */
    private void restoreBoard(int screen) {
        int score1 = board.count(5, true);
        int score2 = board.count(5, false);
        int score3 = board.count(4, true);
        int score4 = board.count(4, false);
        int score5 = board.count(4, true);
        int score6 = board.count(4, false);
        int score7 = board.count(7, true);
        int score8 = board.count(7, false);
        int score9 = board.count(8, true);
        int score10 = board.count(8, false);
        int score11 = board.count(11, true);
        int score12 = board.count(11, false);
        int score13 = board.count(2, true);
        int score14 = board.count(2, false);
        int score15 = board.count(10, true);
        int score16 = board.count(10, false);
        int score17 = board.count(20, true);
        int score18 = board.count(20, false);
        for (int i = 0; i < board.playerCount; i++) {
            cellFlags[i] = board.activeTeam[i].inPlay;
            cellFlags[board.playerCount + i] = board.defendingPlayers[i].inPlay;
        }
        // Inverting swapped before board.setup gives each side the other size and end.
        swapped = !swapped;
        new StringBuffer().append(labelA).append(Integer.toString(choiceA)).toString();
        if (pendingChoice != -1) {
            choiceA = 1;
            new StringBuffer().append("").append((char) (pendingChoice >> 8 & 0xff)).append((char) (pendingChoice >> 16 & 0xff)).append((char) (pendingChoice >>> 24)).append(Integer.toString(choiceA)).toString();
        }
        new StringBuffer().append(labelB).append(Integer.toString(choiceB)).toString();
        board.setup(screen, swapped ? boardColumn : levelBoardSize(), swapped ? levelBoardSize() : boardColumn, swapped);
        for (int i = 0; i < board.playerCount; i++) {
            board.activeTeam[i].inPlay = cellFlags[i];
            board.defendingPlayers[i].inPlay = cellFlags[board.playerCount + i];
        }
        board.setAction(screen);
        board.setCount(5, true, score1);
        board.setCount(5, false, score2);
        board.setCount(4, true, score3);
        board.setCount(4, false, score4);
        board.setCount(4, true, score5);
        board.setCount(4, false, score6);
        board.setCount(7, true, score7);
        board.setCount(7, false, score8);
        board.setCount(8, true, score9);
        board.setCount(8, false, score10);
        board.setCount(11, true, score11);
        board.setCount(11, false, score12);
        board.setCount(2, true, score13);
        board.setCount(2, false, score14);
        board.setCount(10, true, score15);
        board.setCount(10, false, score16);
        board.setCount(20, true, score17);
        board.setCount(20, false, score18);
    }

    /**
     * Fills a triangle by scanlines: three compare-swaps order the vertices by y, then one long
     * edge from the top to the bottom vertex is walked against the two short edges in turn.
     */
    private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y2) {
            int tx = x2;
            int ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        if (y2 > y3) {
            int tx = x3;
            int ty = y3;
            x3 = x2;
            y3 = y2;
            x2 = tx;
            y2 = ty;
        }
        if (y1 > y2) {
            int tx = x2;
            int ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        // Edge x positions and slopes are 16.16 fixed point; an edge of zero height gets slope 0.
        int dxTop = x2 - x1 << 16;
        int dxMid = x3 - x1 << 16;
        int dxBot = x3 - x2 << 16;
        int hTop = y2 - y1;
        int hMid = y3 - y1;
        int hBot = y3 - y2;
        // 16.16 fixed point edge positions
        int xLong = x1 << 16;
        int slopeTop;
        int xShort;
        // A flat top (y1 == y2) starts the short edge at x2. For (0,0), (10,0), (0,10), rows 0 to
        // 9 fill widths 10, 9 down to 1; the bottom row y3 is never drawn and a span of width 0
        // draws nothing.
        if (hTop != 0) {
            slopeTop = dxTop / hTop;
            xShort = xLong;
        } else {
            slopeTop = 0;
            xShort = x2 << 16;
        }
        int slopeLong;
        if (hMid != 0) {
            slopeLong = dxMid / hMid;
        } else {
            slopeLong = 0;
        }
        int slopeBottom;
        if (hBot != 0) {
            slopeBottom = dxBot / hBot;
        } else {
            slopeBottom = 0;
        }
        // Upper part: rows y1 to y2 - 1 between the long edge and the first short edge.
        while (hTop > 0) {
            int xa = xLong >> 16;
            int xb;
            if ((xb = xShort >> 16) > xa) {
                graphics.fillRect(xa, y1, xb - xa, 1);
            } else {
                graphics.fillRect(xb, y1, xa - xb, 1);
            }
            xLong += slopeLong;
            xShort += slopeTop;
            hTop--;
            y1++;
        }
        // Lower part continues from y2 with the second short edge, using the long edge where the
        // upper part left it.
        while (hBot > 0) {
            int xa = xLong >> 16;
            int xb;
            if ((xb = xShort >> 16) > xa) {
                graphics.fillRect(xa, y1, xb - xa, 1);
            } else {
                graphics.fillRect(xb, y1, xa - xb, 1);
            }
            xLong += slopeLong;
            xShort += slopeBottom;
            hBot--;
            y1++;
        }
    }

    public final void handleKey(int keyCode, boolean pressed) {
        // States 139, 223 and 132 accept only keys 20 and 21; in 139 any nonzero key also pushes
        // idleTicks to 580.
        if (gameState == 139) {
            if (0 != keyCode) {
                idleTicks = 580;
            }
            if (keyCode != 20 && keyCode != 21) {
                return;
            }
        }
        if (gameState == 223 && keyCode != 20 && keyCode != 21) {
            return;
        }
        if (gameState == 132 && keyCode != 20 && keyCode != 21) {
            return;
        }
        // Every accepted event sets this to its pressed flag, so the clock runs after a release
        // and stops while a key is down; keys 22, 23 and 35 below set it back to false.
        inputReleased = pressed;
        switch (keyCode) {
            // Presses of these keys, like 7 to 10, 13, 14, 24, 25, 29 and 30, open a text caption
            // through prepareScroll; their releases do nothing more.
            case 3:
            case 4:
            case 5:
            case 6:
                if (pressed) {
                    prepareScroll(keyCode);
                    return;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                if (pressed) {
                    prepareScroll(keyCode);
                    return;
                }
                break;
            case 13:
            case 14:
                if (pressed) {
                    prepareScroll(keyCode);
                    return;
                }
                break;
            // Releases of 16 to 19 go through setOverlay.
            case 16:
            case 17:
                if (!pressed) {
                    setOverlay(keyCode);
                    return;
                }
                break;
            case 18:
            case 19:
                if (!pressed) {
                    setOverlay(keyCode);
                    return;
                }
                break;
            case 20:
                // Key 20 counts press and release alike in countA. A press clears the particles,
                // moves text 108 and refreshes scoreText from the board; a release in the kick
                // stage marks the current kick true, otherwise it requests its caption and brings
                // the repeating prompt to two minutes from now.
                buttonHeld = pressed;
                countA++;
                if (pressed) {
                    effects.clear();
                    titleX = nextRandom(width - measureText(getText(108), 0));
                    titleY = (height >> 2) + nextRandom(height - lineHeight >> 2);
                    scoreA = board.count(5, true);
                    scoreB = board.count(5, false);
                    scoreText = new StringBuffer().append(Integer.toString(scoreA)).append(":").append(Integer.toString(scoreB)).toString();
                    return;
                }
                if (gameState != 223 && gameState != 132) {
                    inputReleased = true;
                    if (screenState == 220) {
                        frameTimer = 0;
                        idleTicks = 0;
                        shotPending = true;
                        markers[stageCount] = true;
                        return;
                    }
                    setOverlay(keyCode);
                    nextPrizeMinute = hourCounter + 2;
                    return;
                }
                return;
            case 21:
                // Key 21 does the same with countB, and its press also sets frameTimer to 15.
                buttonHeld = pressed;
                countB++;
                if (pressed) {
                    effects.clear();
                    frameTimer = 15;
                    titleX = nextRandom(width - measureText(getText(108), 0));
                    titleY = (height >> 2) + nextRandom(height - lineHeight >> 2);
                    scoreA = board.count(5, true);
                    scoreB = board.count(5, false);
                    scoreText = new StringBuffer().append(Integer.toString(scoreA)).append(":").append(Integer.toString(scoreB)).toString();
                    return;
                }
                if (gameState != 223 && gameState != 132) {
                    inputReleased = true;
                    if (screenState == 220) {
                        frameTimer = 0;
                        idleTicks = 0;
                        shotPending = true;
                        markers[stageCount] = true;
                        return;
                    }
                    setOverlay(keyCode);
                    nextPrizeMinute = hourCounter + 2;
                    return;
                }
                return;
            case 22:
            // A press of 22 or 23 keeps the clock running; in the kick stage it marks the current
            // kick false, otherwise it requests its caption.
            case 23:
                inputReleased = false;
                if (pressed) {
                    if (screenState == 220) {
                        frameTimer = 0;
                        idleTicks = 0;
                        shotPending = true;
                        markers[stageCount] = false;
                    }
                    if (screenState == 220) {
                        return;
                    }
                    setOverlay(keyCode);
                    return;
                }
                break;
            case 24:
            case 25:
                if (pressed) {
                    prepareScroll(keyCode);
                }
                break;
            case 29:
            case 30:
                if (pressed) {
                    prepareScroll(keyCode);
                    return;
                }
                break;
            case 35:
                // Key 35 only restarts the clock.
                inputReleased = false;
                return;
            default:
                break;
        }
    }

    private void loadFrames(int indexA, int indexB) {
        this.glyphReader = openReader("F");
        // F starts with a glyph count; each record is a background int, a piece count byte, and
        // pieces of a type byte plus a color int and 4, 4, 2 or 6 coordinate bytes for types 0 to
        // 3.
        byte count = glyphReader.readByte();
        glyphOffsets = new int[count];
        // Offsets come from those sizes, so this arithmetic must match the reads: a record with
        // pieces of types 0 and 2 takes 5 + 9 + 7 = 21 bytes, so after a record at offset 1 the
        // next starts at 22.
        int offset = 1;
        for (int i = 0; i < count; i++) {
            glyphOffsets[i] = offset;
            // Only each record's size matters in this pass; the background color is read and
            // dropped.
            glyphReader.readInt();
            offset += 4;
            byte pieces = glyphReader.readByte();
            offset++;
            for (int j = 0; j < pieces; j++) {
                offset++;
                switch (glyphReader.readByte()) {
                    case 0:
                        offset += 8;
                        glyphReader.skip(8);
                        break;
                    case 1:
                        offset += 8;
                        glyphReader.skip(8);
                        break;
                    case 2:
                        offset += 6;
                        glyphReader.skip(6);
                        break;
                    case 3:
                        offset += 10;
                        glyphReader.skip(10);
                        break;
                    default:
                        break;
                }
            }
        }
        // With two team indexes their records are decoded into the side 0 and side 1 arrays and
        // the table is dropped; -1 and -1 keep the table and reader for drawGlyph instead.
        if (indexA != -1 && indexB != -1) {
            glyphCounts = new int[2];
            glyphBackgrounds = new int[2];
            glyphReader.position = 0;
            glyphReader.skip(glyphOffsets[indexA]);
            glyphBackgrounds[0] = glyphReader.readInt();
            glyphCounts[0] = glyphReader.readByte();
            glyphReader.position = 0;
            glyphReader.skip(glyphOffsets[indexB]);
            glyphBackgrounds[1] = glyphReader.readInt();
            glyphCounts[1] = glyphReader.readByte();
            // Both sides' arrays share the larger count so one bound serves both.
            int maxCount = glyphCounts[0] > glyphCounts[1] ? glyphCounts[0] : glyphCounts[1];
            shapeTypes = new byte[2][maxCount];
            shapeColors = new int[2][maxCount];
            shapeX1 = new byte[2][maxCount];
            shapeY1 = new byte[2][maxCount];
            shapeX2 = new byte[2][maxCount];
            shapeY2 = new byte[2][maxCount];
            shapeX3 = new byte[2][maxCount];
            shapeY3 = new byte[2][maxCount];
            // The second pass re-reads each record past its background and count; coordinates a
            // type does not use stay 0.
            for (int side = 0; side < 2; side++) {
                glyphReader.position = 0;
                glyphReader.skip(glyphOffsets[side == 0 ? indexA : indexB]);
                glyphReader.readInt();
                glyphReader.readByte();
                for (int k = 0; k < glyphCounts[side]; k++) {
                    shapeTypes[side][k] = glyphReader.readByte();
                    shapeColors[side][k] = glyphReader.readInt();
                    switch (shapeTypes[side][k]) {
                        case 0:
                            shapeX1[side][k] = glyphReader.readByte();
                            shapeY1[side][k] = glyphReader.readByte();
                            shapeX2[side][k] = glyphReader.readByte();
                            shapeY2[side][k] = glyphReader.readByte();
                            break;
                        case 1:
                            shapeX1[side][k] = glyphReader.readByte();
                            shapeY1[side][k] = glyphReader.readByte();
                            shapeX2[side][k] = glyphReader.readByte();
                            shapeY2[side][k] = glyphReader.readByte();
                            break;
                        case 2:
                            shapeX1[side][k] = glyphReader.readByte();
                            shapeY1[side][k] = glyphReader.readByte();
                            break;
                        case 3:
                            shapeX1[side][k] = glyphReader.readByte();
                            shapeY1[side][k] = glyphReader.readByte();
                            shapeX2[side][k] = glyphReader.readByte();
                            shapeY2[side][k] = glyphReader.readByte();
                            shapeX3[side][k] = glyphReader.readByte();
                            shapeY3[side][k] = glyphReader.readByte();
                            break;
                        default:
                            break;
                    }
                }
            }
            glyphReader = null;
            glyphOffsets = null;
            return;
        }
    }

    /**
     * Draws one side's decoded glyph (on: 0, off: 1) as a 12 by 10 box at x, y with a black shadow
     * one pixel left and down; w and h are not read. The second clip keeps the shapes inside the
     * box.
     */
    private void drawToggle(Graphics graphics, int x, int y, int w, int h, boolean on) {
        int side = on ? 0 : 1;
        graphics.setClip(x - 1, y, 13, 11);
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + 1, 12, 10);
        graphics.setClip(x, y, 12, 10);
        graphics.setColor(glyphBackgrounds[side]);
        graphics.fillRect(x, y, 12, 10);
        for (int k = 0; k < glyphCounts[side]; k++) {
            graphics.setColor(shapeColors[side][k]);
            switch (shapeTypes[side][k]) {
                case 0:
                    graphics.fillRect(x + shapeX1[side][k], y + shapeY1[side][k], shapeX2[side][k], shapeY2[side][k]);
                    break;
                case 1:
                    graphics.drawLine(x + shapeX1[side][k], y + shapeY1[side][k], x + shapeX2[side][k], y + shapeY2[side][k]);
                    break;
                case 2:
                    graphics.fillRect(x + shapeX1[side][k], y + shapeY1[side][k], 1, 1);
                    break;
                case 3:
                    drawTriangle(graphics, x + shapeX1[side][k], y + shapeY1[side][k], x + shapeX2[side][k], y + shapeY2[side][k], x + shapeX3[side][k], y + shapeY3[side][k]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replays glyph record index straight from the table, so loadFrames must have kept it by being
     * called with -1 and -1; drawGlyph and drawToggle draw the same shape types.
     */
    public final void drawGlyph(Graphics graphics, int x, int y, int w, int h, int index) {
        if (index >= glyphOffsets.length) {
            return;
        }
        int mode = 0;
        int palette = 16777215;
        // a negative index draws the glyph dimmed
        if (index < 0) {
            index = -index;
            mode = 1;
            palette = 8355711;
        }
        // Seeks by rewinding and skipping to the record's offset.
        glyphReader.position = 0;
        glyphReader.skip(glyphOffsets[index]);
        clipToViewport(graphics, x - 1, y, 13, 11);
        graphics.setColor(0);
        graphics.fillRect(x - 1, y + 1, 12, 10);
        // Colors are shifted right by mode and masked by palette: mode 0 keeps the color, the
        // dimmed mode halves each 8-bit channel, the mask dropping the bit each channel would take
        // from the one above.
        graphics.setColor(glyphReader.readInt() >> mode & palette);
        graphics.fillRect(x, y, 12, 10);
        byte pieces = glyphReader.readByte();
        for (int k = 0; k < pieces; k++) {
            // Java evaluates arguments left to right, so the bytes are read in file order: x, y,
            // then width and height or the second point.
            switch (glyphReader.readByte()) {
                case 0:
                    graphics.setColor(glyphReader.readInt() >> mode & palette);
                    graphics.fillRect(x + glyphReader.readByte(), y + glyphReader.readByte(), glyphReader.readByte(), glyphReader.readByte());
                    break;
                case 1:
                    graphics.setColor(glyphReader.readInt() >> mode & palette);
                    graphics.drawLine(x + glyphReader.readByte(), y + glyphReader.readByte(), x + glyphReader.readByte(), y + glyphReader.readByte());
                    break;
                case 2:
                    graphics.setColor(glyphReader.readInt() >> mode & palette);
                    graphics.fillRect(x + glyphReader.readByte(), y + glyphReader.readByte(), 1, 1);
                    break;
                case 3:
                    graphics.setColor(glyphReader.readInt() >> mode & palette);
                    drawTriangle(graphics, x + glyphReader.readByte(), y + glyphReader.readByte(), x + glyphReader.readByte(), y + glyphReader.readByte(), x + glyphReader.readByte(), y + glyphReader.readByte());
                    break;
                default:
                    break;
            }
        }
    }

    public final void render(Graphics graphics) {
        // Painting sits in a labeled block: break paintBlock leaves the state-specific painting
        // early but still reaches drawStatusBar, while a plain return, used when a panel is still
        // animating, skips it.
        graphics.setClip(0, 0, width, height);
        paintBlock:
        {
            if (gameState == 3) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                // Splash image centered on black; anchor 20 is top-left.
                graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, height - titleImage.getHeight() >> 1, 20);
            } else if (gameState == 1) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                int imageY = height - titleImage.getHeight() >> 1;
                graphics.drawImage(titleImage, width - titleImage.getWidth() >> 1, imageY, 20);
                graphics.setColor(16711680);
                int stepsDone;
                // Loading bar of (initStep + 1) twelfths, capped at the full width, so at step 5
                // it fills half.
                if ((stepsDone = initStep + 1) > 12) {
                    stepsDone = 12;
                }
                graphics.fillRect(0, height - 4, width * stepsDone / 12, 4);
            } else if (gameState == 2) {
                graphics.setClip(0, 0, width, height);
                // The detour screen blacks out only when returning to the match or states 223, 132
                // and 139, and always draws the bottom bar.
                if (returnState == 200 || returnState == 223 || returnState == 132 || returnState == 139) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                }
                graphics.setColor(14079702);
                graphics.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
                graphics.setColor(0);
                graphics.fillRect(0, height - bottomBarHeight - 1, width, 1);
            } else if (gameState == 200) {
                // Match: the board first, then the display, effects, caption band and result list
                // on top.
                board.draw(graphics);
                if (screenState == 220) {
                    // Kick panel: a toggle and label per side, then one X or O column per pair of
                    // kicks; kick i goes in row i % 2 and the column advances at each even kick
                    // from 2, so kick 5 lands in row 1, column 2.
                    panelWidth = 28 + measureText("WWW", 0) + 5 * (measureText("X", 0) + 4);
                    panelMargin = 4;
                    panelHeight = 32;
                    panelY = 4;
                    int rowY = panelY + 1;
                    int rowX = panelMargin + 4;
                    drawFramedPanel(graphics, panelMargin, panelY, panelWidth, panelHeight);
                    // While the panel animates render returns here; drawFramedPanel has already
                    // drawn the status bar.
                    if (flashing) {
                        return;
                    }
                    drawToggle(graphics, rowX, rowY - 2 + 3, 12, 10, true);
                    drawToggle(graphics, rowX, rowY - 2 + 3 + 16, 12, 10, false);
                    rowX += 16;
                    drawText(graphics, labelA, rowX, rowY + (16 - lineHeight >> 1), 0, 16, 0, 0);
                    drawText(graphics, labelB, rowX, rowY + (16 - lineHeight >> 1) + 16, 0, 16, 0, 0);
                    int markX = rowX + (measureText("WWW", 0) + 4);
                    for (int i = 0; i < stageCount; i++) {
                        markX += i > 1 && i % 2 == 0 ? measureText("X", 0) + 4 : 0;
                        drawText(graphics, markers[i] ? "X" : "O", markX, rowY + (16 - lineHeight >> 1) + (i % 2 != 0 ? 16 : 0), 0, 16, 0, 0);
                    }
                } else {
                    // Clock at the top right with room for 000:00; while a countdown runs,
                    // shortTimeText sits under it.
                    int timeX = width - measureText("000:00", 0) - 2;
                    drawText(graphics, timeText, timeX, 2, 0, 16, 0, 0);
                    if (alarmSet) {
                        int shortY = 2 + lineHeight;
                        drawText(graphics, shortTimeText, timeX + (measureText("00:00", 0) - measureText("00:00", 0)), shortY, 0, 20, 0, 0);
                    }
                    int homeX = 2;
                    // Screens wider than 132 also show the team labels, and the bars under them
                    // widen to match.
                    if (width > 132) {
                        drawText(graphics, labelA, 2, 3 + (lineHeight - lineHeight - 1), 0, 16, 0, 0);
                        homeX = 2 + (measureText(labelA, 0) + 2);
                    }
                    drawToggle(graphics, homeX, 3 + (lineHeight - 10 >> 1), 12, 10, true);
                    homeX += 14;
                    int barW = 16 + (width > 132 ? measureText(labelA, 0) + 2 - 4 : 0);
                    int barH = lineHeight >> 1;
                    int barLeft = homeX - 2 - barW + (width > 132 ? 0 : 4);
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(16711680);
                    graphics.fillRect(barLeft, 14, barW, barH);
                    graphics.setColor(0);
                    graphics.drawRect(barLeft - 1, 13, barW, barH + 1);
                    // The bar shows count 20 above 128 as a share of barW, (c - 128) * 100 >> 7
                    // percent: 255 gives 99 and 192 gives 50. Below 128 the width goes negative.
                    int fillA = ((board.count(20, true) - 128) * 100 >> 7) * barW / 100;
                    graphics.setColor(65280);
                    graphics.fillRect(barLeft, 14, fillA, barH);
                    drawText(graphics, scoreText, homeX, 3, 0, 16, 0, 0);
                    int slotX = homeX + (measureText(scoreText, 0) + 2);
                    drawToggle(graphics, slotX, 3 + (lineHeight - 10 >> 1), 12, 10, false);
                    int barXb = slotX - 4;
                    if (width > 132) {
                        slotX += 14;
                        drawText(graphics, labelB, slotX, 3 + (lineHeight - lineHeight - 1), 0, 16, 0, 0);
                        barXb = slotX - 12 - 2;
                    }
                    int barW2 = 16 + (width > 132 ? measureText(labelB, 0) + 2 - 4 : 0);
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(16711680);
                    graphics.fillRect(barXb, 14, barW2, barH);
                    graphics.setColor(0);
                    graphics.drawRect(barXb - 1, 13, barW2, barH + 1);
                    int fillB = ((board.count(20, false) - 128) * 100 >> 7) * barW2 / 100;
                    graphics.setColor(65280);
                    graphics.fillRect(barXb, 14, fillB, barH);
                }
                // While key 20 or 21 is held, text 108 alternates between the two font strips
                // every four frames (index 4 becomes 20 in drawText) and moves every 16 frames.
                if (buttonHeld) {
                    int blinkStep;
                    if ((frameTimer & 7) > 3) {
                        blinkStep = 4;
                    } else {
                        blinkStep = 0;
                    }
                    if ((frameTimer & 0xf) == 1) {
                        titleX = nextRandom(width - measureText(getText(108), 0));
                        titleY = (height >> 2) + nextRandom(height - lineHeight >> 2);
                    }
                    drawText(graphics, getText(108), titleX, titleY, 0, blinkStep + 0, 0, 0);
                    // Particles are stepped here, once per paint: each swings its width between
                    // minWidth and maxWidth by rate, stays centered on centerX, falls by speedY,
                    // and is removed once it passes limitY.
                    Effects fx = effects;
                    for (int i = 0; i < fx.count; i++) {
                        if (fx.particles[i] != null) {
                            Particle pB = fx.particles[i];
                            if (pB.posY <= pB.limitY) {
                                graphics.setClip(pB.posX, pB.posY, pB.width, pB.height);
                                graphics.setColor(pB.color);
                                graphics.fillRect(pB.posX, pB.posY, pB.width, pB.height);
                            }
                            Particle pD = fx.particles[i];
                            int zeroP = 0;
                            if (pD.posY <= pD.limitY) {
                                pD.tick++;
                                pD.tick = 0;
                                if (pD.growing) {
                                    pD.width -= pD.rate;
                                    if (pD.width < pD.minWidth) {
                                        pD.width = pD.minWidth;
                                        pD.growing = !pD.growing;
                                    }
                                } else {
                                    pD.width += pD.rate;
                                    if (pD.width > pD.maxWidth) {
                                        pD.width = pD.maxWidth;
                                        pD.growing = !pD.growing;
                                    }
                                }
                                pD.posX = pD.centerX - (pD.width >> 1);
                                pD.posY += pD.speedY;
                                if (pD.posY > pD.limitY) {
                                    if (zeroP != 0) {
                                        pD.posY = -pD.height;
                                    } else {
                                        pD.expired = true;
                                    }
                                }
                            }
                            if (fx.particles[i].expired) {
                                fx.particles[i] = null;
                            }
                        }
                    }
                }
                // Caption band, one step per painted frame: while open, two lines run in from
                // opposite sides, then the band opens from the center by slideStepY, then its
                // content is drawn; after scrolling ends the band closes by slideStepY and a
                // center line shrinks by twice slideStepX.
                if (overlayActive != 0 || scrollMode == 2 || activeScreen == 302 || activeScreen == 303 || activeScreen == 228) {
                    graphics.setClip(0, 0, width, height);
                    if (scrolling) {
                        if (slideX < width) {
                            graphics.setColor(lineColor);
                            graphics.drawLine(0, centerY - halfSpan, slideX, centerY - halfSpan);
                            graphics.drawLine(width - slideX, centerY + halfSpan, width, centerY + halfSpan);
                            slideX += slideStepX;
                        } else if (slideY < halfSpan) {
                            graphics.setColor(fillColor);
                            graphics.fillRect(0, centerY - slideY, width, slideY << 1);
                            graphics.setColor(lineColor);
                            graphics.drawLine(0, centerY - slideY, width, centerY - slideY);
                            graphics.drawLine(0, centerY + slideY, width, centerY + slideY);
                            slideY += slideStepY;
                        } else {
                            // Full band: the corner lines settle in by bounceOffset, the body
                            // fills lineSpan, and the content depends on the caption.
                            slideY = halfSpan;
                            if ((frameTimer & 7) > 1) {
                                bounceOffset--;
                                bounceOffset = bounceOffset < 0 ? 0 : bounceOffset;
                            }
                            int barLineY = centerY - slideY + bounceOffset;
                            graphics.setColor(lineColor);
                            graphics.drawLine(0, barLineY - 1, width >> 2, barLineY - 1);
                            graphics.drawLine(0, barLineY - 2, (width >> 2) - 1, barLineY - 2);
                            int barLineY2 = centerY + slideY - bounceOffset;
                            graphics.drawLine(width - (width >> 2), barLineY2 + 1, width, barLineY2 + 1);
                            graphics.drawLine(width - (width >> 2) + 1, barLineY2 + 2, width, barLineY2 + 2);
                            graphics.setClip(0, 0, width, height);
                            graphics.setColor(fillColor);
                            graphics.fillRect(0, centerY - slideY, width, lineSpan);
                            graphics.setColor(lineColor);
                            graphics.drawLine(0, centerY - slideY, width, centerY - slideY);
                            graphics.drawLine(0, centerY + slideY, width, centerY + slideY);
                            switch (activeScreen) {
                                case 302:
                                case 303: {
                                    // Team caption 302 or score caption 303: the two toggles sit
                                    // symmetric about the center at half the free width, with the
                                    // header centered between them and the labels at the edges.
                                    int iconX = (width >> 1) - 12 - measureText("WWW", 0) >> 1;
                                    drawToggle(graphics, (width >> 1) - iconX - 12, centerY - 5, 12, 10, true);
                                    drawToggle(graphics, (width >> 1) + iconX, centerY - 5, 12, 10, false);
                                    int textY = centerY - (lineHeight >> 1);
                                    drawText(graphics, headerText, width - measureText(headerText, 0) >> 1, textY, 0, 20, 0, 0);
                                    drawText(graphics, labelA, 8, textY, 0, 16, 0, 0);
                                    int labelBX = width - measureText(labelB, 0) - 8;
                                    drawText(graphics, labelB, labelBX, textY, 0, 16, 0, 0);
                                    break;
                                }
                                default: {
                                    // Text caption: with an image, its frame scrollMode shows at
                                    // the left and the text sits to its right; without one the
                                    // text starts at x 4.
                                    if (titleImage != null) {
                                        int frameH = titleImage.getHeight() / 3;
                                        graphics.setClip(8, centerY - (frameH >> 1), titleImage.getWidth(), frameH);
                                        graphics.drawImage(titleImage, 8, centerY - (frameH >> 1) - scrollMode * frameH, 20);
                                        for (int i = 0; i < visibleLines; i++) {
                                            drawText(graphics, scrollLines[scrollIndex + i], titleImage.getWidth() + 16, centerY - halfSpan + firstLineY + (lineHeight + 2) * i, 0, 16, 0, 0);
                                        }
                                        break;
                                    }
                                    for (int i = 0; i < visibleLines; i++) {
                                        drawText(graphics, scrollLines[scrollIndex + i], 4, centerY - halfSpan + firstLineY + (lineHeight + 2) * i, 0, 16, 0, 0);
                                    }
                                    break;
                                }
                            }
                        }
                    } else if (slideY > 0) {
                        graphics.setColor(fillColor);
                        graphics.fillRect(0, centerY - slideY, width, slideY << 1);
                        graphics.setColor(lineColor);
                        graphics.drawLine(0, centerY - slideY, width, centerY - slideY);
                        graphics.drawLine(0, centerY + slideY, width, centerY + slideY);
                        slideY -= slideStepY;
                    } else if (slideX > 0) {
                        graphics.setColor(lineColor);
                        graphics.fillRect(width - slideX >> 1, centerY, slideX, 1);
                        slideX -= slideStepX << 1;
                    }
                }
                // The result list shows over the board in states 214 and 216 once opened.
                switch (screenState) {
                    case 214:
                    case 216:
                        if (menuOpened) {
                            drawList(graphics);
                        }
                        break;
                    default:
                        break;
                }
            } else if (gameState == 202) {
                // Pause menu panel: 144 pixels, seven 16-pixel rows with one margin row above and
                // below. A short screen shrinks it to the room under the header and above the bar:
                // height 160 with lineHeight 8 gives 122, then 5 rows and a 112-pixel panel at y
                // 24.
                drawHeader(graphics);
                panelMargin = 8;
                panelWidth = width - (panelMargin << 1);
                panelHeight = 144;
                panelY = height - panelHeight >> 1;
                int headerH = lineHeight + 8;
                visibleRows = panelHeight / 16 - 2;
                if (panelY < headerH || panelHeight > height - headerH - 16 - 6) {
                    panelHeight = height - headerH - 16 - 6;
                    visibleRows = panelHeight / 16 - 2;
                    visibleRows = visibleRows < 0 ? 1 : visibleRows;
                    panelHeight = visibleRows + 2 << 4;
                    panelY = height - panelHeight >> 1;
                }
                drawFramedPanel(graphics, panelMargin, panelY, panelWidth, panelHeight);
                if (flashing) {
                    return;
                }
                byte rowLineH = lineHeight;
                int rowTextY = panelY + 1 + 16 + (16 - rowLineH >> 1);
                int rowStep = 0;
                int remain = visibleRows;
                // Walks entry ids from menuScroll, drawing one row per known id and skipping 204
                // without using a row.
                while (remain > 0) {
                    if (menuScroll + rowStep == 203) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "<>", getText(101), listIndex == 203, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 205) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "<>", getText(8), listIndex == 205, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 206) {
                        // Entries 206 and 207 show the names of side A's style and formation as
                        // their values.
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "", getText(61 + tokenStyle), listIndex == 206, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 207) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "", getText(51 + tokenA), listIndex == 207, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 208) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "<>", getText(104), listIndex == 208, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 209) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "<>", getText(102), listIndex == 209, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else if (menuScroll + rowStep == 210) {
                        drawRow(graphics, 0, rowTextY, width, rowLineH, "<>", getText(103), listIndex == 210, 16);
                        rowTextY += 16;
                        remain--;
                        rowStep++;
                    } else {
                        rowStep++;
                    }
                }
                // Scroll arrows are drawn only when the window holds fewer than the seven entries.
                if (visibleRows < 7) {
                    drawText(graphics, "{", 0, panelY + 1 + (16 - rowLineH >> 1), 0, 16, 1, width - measureText("{", 0));
                    drawText(graphics, "}", 0, rowTextY, 0, 16, 1, width - measureText("}", 0));
                }
            } else if (gameState == 205) {
                // Options panel: the sound row shows text 19 when off, 21 in mode 1 and 20
                // otherwise, above the row of text 14.
                drawHeader(graphics);
                panelMargin = 4;
                panelWidth = width - (panelMargin << 1);
                panelHeight = 64;
                panelY = height - panelHeight >> 1;
                drawFramedPanel(graphics, panelMargin, panelY, panelWidth, panelHeight);
                if (flashing) {
                    return;
                }
                int colX = panelMargin << 1;
                byte rowH = lineHeight;
                int rowYa = panelY + 16 + (16 - rowH >> 1);
                String s = !soundOn ? getText(19) : soundMode == 1 ? getText(21) : getText(20);
                drawRow(graphics, colX, rowYa, width - (colX << 1), rowH, getText(22), s, listIndex == 163, 16);
                rowYa += 16;
                drawRow(graphics, colX, rowYa, width - (colX << 1), rowH, getText(14), "", listIndex == 211, 16);
            } else if (gameState == 208) {
                drawHeader(graphics);
                drawList(graphics);
            } else if (gameState == 211 || gameState == 209 || gameState == 210) {
                drawHeader(graphics);
                int lineStep = lineHeight + 3;
                int length;
                // Scrolling text: when the lines are taller than the space left, a window of
                // listTop / lineStep lines is shown. Up and down move it, held between 0 and length
                // minus visible.
                int totalH = (length = endingLines.length) * lineStep - 3;
                int bottomLimit = height - 32 - 6;
                int listTop;
                int listBase;
                // Example: height 160 and lineHeight 8 give lineStep 11 and a limit of 122; 20
                // lines measure 217, so listTop is 100, nine lines show, and the window base is
                // 28. Shorter text is centered vertically.
                if (totalH > bottomLimit) {
                    listTop = height - 32 - 6 - (lineStep << 1);
                    listBase = (height - listTop / lineStep * lineStep - lineStep >> 1) + 3;
                } else {
                    listBase = (listTop = height) - totalH - lineStep >> 1;
                }
                int rowMid = listBase + (lineStep >> 1);
                int firstIdx;
                if (totalH > listTop) {
                    // Scrolling is read from the key flags here, during painting.
                    if (upPressed || upHeld) {
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = 0;
                        }
                    }
                    int visCount = listTop / lineStep;
                    if (downPressed || downHeld) {
                        listIndex++;
                        if (listIndex >= endingLines.length - visCount) {
                            listIndex = endingLines.length - visCount;
                        }
                    }
                    length = visCount + listIndex;
                    firstIdx = listIndex;
                } else {
                    firstIdx = 0;
                    listIndex = 0;
                }
                panelMargin = 8;
                panelWidth = width - (panelMargin << 1);
                // The panel is two lines taller than the lines shown; the arrows mark text above
                // or below the window.
                panelHeight = lineStep * (length - firstIdx + 2);
                panelY = height - panelHeight >> 1;
                drawFramedPanel(graphics, panelMargin, panelY, panelWidth, panelHeight);
                if (flashing) {
                    return;
                }
                if (listIndex > 0) {
                    drawText(graphics, "{", 0, rowMid - lineStep + 3, 0, 16, 1, width - measureText("{", 0));
                }
                for (; firstIdx < length; firstIdx++) {
                    drawText(graphics, endingLines[firstIdx], 0, rowMid, 0, 16, 1, width - measureText(endingLines[firstIdx], 0));
                    rowMid += lineStep;
                }
                if (firstIdx != endingLines.length) {
                    drawText(graphics, "}", 0, rowMid - 3, 0, 16, 1, width - measureText("}", 0));
                }
            } else {
                // Dialog states: a busy or active dialog, or mode 8, gets the generic backdrop,
                // panel and items (the else below); otherwise the mode picks its own screen.
                Dialog dialogRef = dialog;
                GameScreen screen = dialogRef.canvas;
                if (dialogRef.mode != 8 && !dialogRef.busy && !dialogRef.active) {
                    graphics.setClip(0, 0, screen.width, screen.height);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screen.width, screen.height);
                    if (dialogRef.mode == 5) {
                        dialogRef.drawScreen(graphics);
                    } else if (dialogRef.mode == 6) {
                        graphics.setClip(0, 0, screen.width, screen.height);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screen.width, screen.height);
                        dialogRef.drawItems(graphics, 0, true);
                    } else if (dialogRef.mode == 7) {
                        dialogRef.drawScreen(graphics);
                    } else if (dialogRef.mode == 504) {
                        dialogRef.drawBackdrop(graphics);
                    } else if (dialogRef.mode == 500) {
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawScreen(graphics);
                        // In mode 500 the left hint is hidden while scoreDisplay is 0 and command
                        // 501 is current.
                        if (screen.scoreDisplay == 0 && dialogRef.commands[dialogRef.commandIndex] == 501) {
                            screen.leftHint = "";
                        } else {
                            screen.leftHint = screen.getText(93);
                        }
                        dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, false);
                        if (!screen.flashing) {
                            dialogRef.drawRow(graphics, dialogRef.boxX, dialogRef.boxY - 1 + screen.lineHeight, dialogRef.boxWidth2, screen.lineHeight, "<>", screen.getText(198), true, 16);
                            dialogRef.drawRow(graphics, dialogRef.boxX, dialogRef.boxY + 1 + dialogRef.boxHeight - (screen.lineHeight << 1), dialogRef.boxWidth2, screen.lineHeight, "<>", Integer.toString(screen.scoreDisplay), true, 16);
                        }
                    } else if (dialogRef.mode == 503) {
                        dialogRef.drawPitch(graphics);
                        int listY;
                        // Mode 503 lists up to eight name and count entries from handleResponse,
                        // starting at 30/128 of the height or just below the dialog's bottom; up
                        // and down, read here, move the first row, and a short list leaves through
                        // break paintBlock.
                        if ((listY = 30 * screen.height >> 7) < dialogRef.bottom + screen.lineHeight) {
                            listY = dialogRef.bottom + screen.lineHeight + 2;
                        }
                        int rowStep = 2 + screen.lineHeight;
                        int listBottom = screen.height - 30;
                        int sideGap = 10 * screen.height >> 7;
                        int listWidth = screen.width - sideGap;
                        graphics.setClip(0, 21, screen.width, screen.height);
                        graphics.setColor(0);
                        int listX = screen.width - listWidth >> 1;
                        if (dialogRef.cursor > 0) {
                            if (screen.upPressed) {
                                screen.upPressed = false;
                                dialogRef.cursor--;
                            }
                            screen.drawText(graphics, "{", 0, listY, 0, 20, 1, screen.width - screen.measureText("{", 0));
                        }
                        int rowY = listY + rowStep;
                        listX += 10;
                        int row;
                        for (row = dialogRef.cursor; row < 8; row++) {
                            if (row >= screen.itemNames.length) {
                                break paintBlock;
                            }
                            // Rank numbers are right-aligned to listX + 10, names follow at listX
                            // + 12, and counts end at width - listX.
                            String s = new StringBuffer().append(Integer.toString(row + 1)).append(".").toString();
                            screen.drawText(graphics, s, listX + 10 - screen.measureText(s, 0), rowY, 0, 16, 0, 0);
                            screen.drawText(graphics, screen.itemNames[row], listX + 12, rowY, 0, 16, 0, 0);
                            String s1 = Integer.toString(screen.itemCounts[row]);
                            screen.drawText(graphics, s1, screen.width - listX - screen.measureText(s1, 0), rowY, 0, 16, 0, 0);
                            if ((rowY += rowStep) >= listBottom) {
                                break;
                            }
                        }
                        // The down arrow shows while entries remain below the last row drawn; down
                        // moves the window one row.
                        if (++row < 8) {
                            if (screen.downPressed) {
                                screen.downPressed = false;
                                dialogRef.cursor++;
                            }
                            screen.drawText(graphics, "}", 0, rowY - 2, 0, 20, 1, screen.width - screen.measureText("}", 0));
                        }
                    } else if (dialogRef.mode == 506) {
                        dialogRef.drawBackdrop(graphics);
                        dialogRef.drawBand(graphics, 0, screen.height, 11);
                        // Help lines are centered, one per lineHeight + 2 pixels from y 2.
                        for (int i = 0; i < dialogRef.helpLines.length; i++) {
                            screen.drawText(graphics, dialogRef.helpLines[i], 0, 2 + i * (screen.lineHeight + 2), 0, 16, 1,
                                    screen.width - screen.measureText(dialogRef.helpLines[i], 0));
                        }
                    } else if (dialogRef.mode == 507) {
                        dialogRef.drawBackdrop(graphics);
                        dialogRef.drawBand(graphics, 0, screen.height, 5);
                        for (int i = 0; i < dialogRef.helpLines.length; i++) {
                            screen.drawText(graphics, dialogRef.helpLines[i], 0, 2 + i * (screen.lineHeight + 2), 0, 16, 1,
                                    screen.width - screen.measureText(dialogRef.helpLines[i], 0));
                        }
                    } else if (dialogRef.mode == 120) {
                        // Profile screen: icon and name, a small pitch sized by screen height, the
                        // formation's dots, the formation and style rows, and, when stateValues[7]
                        // is not -1, a record box with a gauge and a button.
                        if (dialogRef.nextMode == 120) {
                            dialogRef.drawPitch(graphics);
                            int flagX = dialogRef.boxX + dialogRef.padding;
                            int rowY = dialogRef.boxY - 4;
                            int pitchW;
                            int pitchH;
                            // The pitch is 54 by 32 above 160 pixels of height, 46 by 32 above
                            // 130, 34 by 16 otherwise; dots get outlines only on pitches at least
                            // 46 wide.
                            if (screen.height > 160) {
                                pitchW = 54;
                                pitchH = 32;
                            } else if (screen.height > 130) {
                                pitchW = 46;
                                pitchH = 32;
                            } else {
                                pitchW = 34;
                                pitchH = 16;
                            }
                            dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY - 5, dialogRef.boxWidth2, dialogRef.boxHeight, true);
                            if (!screen.flashing) {
                                dialogRef.textBaseline = dialogRef.itemHeight - screen.lineHeight >> 1;
                                screen.drawGlyph(graphics, flagX, rowY + (dialogRef.itemHeight - 10 >> 1), 12, 10, screen.playerIcon);
                                screen.drawText(graphics, screen.playerName, flagX + 12 + dialogRef.padding, rowY + dialogRef.textBaseline, 0, 16, 0, 0);
                                int pitchY = rowY + dialogRef.itemHeight;
                                int pitchX = dialogRef.boxX + (dialogRef.boxWidth2 - pitchW >> 1);
                                graphics.setClip(0, 0, screen.width, screen.height);
                                graphics.setColor(7652392);
                                graphics.fillRect(pitchX, pitchY, pitchW, pitchH);
                                graphics.setColor(16777215);
                                graphics.drawRect(pitchX, pitchY, pitchW - 1, pitchH - 1);
                                graphics.drawLine(pitchX + (pitchW >> 1), pitchY, pitchX + (pitchW >> 1), pitchY + pitchH - 1);
                                // each formation is 11 players of 3 bytes
                                dialogRef.formationReader.position = 33 * screen.upgradeLevelA;
                                for (int dot = 0; dot < 11; dot++) {
                                    // Dot coordinates are percentages of the pitch, so a byte of
                                    // 50 on a 32-pixel pitch is y 16. The third byte picks one of
                                    // four dot colors; any other value keeps the previous color.
                                    int dotY = dialogRef.formationReader.readByte() * pitchH / 100;
                                    int dotX = dialogRef.formationReader.readByte() * pitchW / 100;
                                    switch (dialogRef.formationReader.readByte()) {
                                        case 0:
                                            graphics.setColor(screen.colorDotA);
                                            break;
                                        case 1:
                                            graphics.setColor(screen.colorDotB);
                                            break;
                                        case 2:
                                            graphics.setColor(screen.colorDotC);
                                            break;
                                        case 3:
                                            graphics.setColor(screen.colorDotD);
                                            break;
                                        default:
                                            break;
                                    }
                                    dotX += 2;
                                    graphics.fillRect(pitchX + dotX - 1, pitchY + dotY - 1, 2, 2);
                                    if (pitchW >= 46) {
                                        graphics.setColor(screen.colorDotOutline);
                                        graphics.fillRect(pitchX + dotX - 1, pitchY + dotY - 2, 2, 1);
                                        graphics.fillRect(pitchX + dotX - 1, pitchY + dotY + 1, 2, 1);
                                        graphics.fillRect(pitchX + dotX - 2, pitchY + dotY - 1, 1, 2);
                                        graphics.fillRect(pitchX + dotX + 1, pitchY + dotY - 1, 1, 2);
                                    }
                                }
                                int boxW = dialogRef.boxWidth2;
                                int optionY = pitchY + ((dialogRef.itemHeight << 1) + dialogRef.textBaseline);
                                if (pitchW < 46) {
                                    optionY -= dialogRef.itemHeight;
                                }
                                dialogRef.drawRow(graphics, dialogRef.boxX, optionY + 2, dialogRef.boxWidth2, screen.lineHeight, "", screen.getText(51 + screen.upgradeLevelA),
                                        dialogRef.commands[dialogRef.commandIndex] == 125, 16);
                                int tacticY = optionY + dialogRef.itemHeight;
                                dialogRef.drawRow(graphics, dialogRef.boxX, tacticY, dialogRef.boxWidth2, screen.lineHeight, "", screen.getText(61 + screen.upgradeLevelB),
                                        dialogRef.commands[dialogRef.commandIndex] == 126, 16);
                                int statsY = tacticY + (screen.lineHeight << 1);
                                if (screen.stateValues[7] != -1) {
                                    int boxH = screen.lineHeight + 4;
                                    int boxX = dialogRef.boxX;
                                    int gap = 2;
                                    if (screen.height <= 160) {
                                        statsY--;
                                        gap = 1;
                                    }
                                    int buttonY = statsY + ((boxH << 1) + gap);
                                    screen.fillBox(graphics, boxX, buttonY, boxW, boxH, screen.colorBoxFill);
                                    graphics.setColor(screen.colorBoxBorder);
                                    graphics.drawRect(boxX, buttonY, boxW - 1, boxH - 1);
                                    dialogRef.drawRow(graphics, dialogRef.boxX + (boxW - screen.measureText(screen.getText(50), 0) >> 1), buttonY + 2, dialogRef.boxWidth2,
                                            screen.lineHeight, screen.getText(50), "", dialogRef.commands[dialogRef.commandIndex] == 127, 16);
                                    int recordY = buttonY - ((boxH << 1) + gap);
                                    graphics.setClip(boxX, recordY, boxW, boxH << 1);
                                    screen.fillBox(graphics, boxX, recordY, boxW, boxH << 1, screen.colorBoxFill);
                                    graphics.drawRect(boxX, recordY, boxW - 1, (boxH << 1) - 1);
                                    dialogRef.drawRow(graphics, dialogRef.boxX + (boxW - screen.measureText(screen.getText(94), 0) >> 1), recordY + 2, dialogRef.boxWidth2,
                                            screen.lineHeight, screen.getText(94), "", false, 16);
                                    int gaugeY = recordY + boxH + ((boxH >> 2) + 1);
                                    int gaugeH = boxH >> 1;
                                    int gaugeW = boxW >> 1;
                                    int gaugeX = boxX + (boxW - gaugeW >> 1);
                                    graphics.setClip(gaugeX, gaugeY, boxW, gaugeH << 1);
                                    graphics.setColor(16711680);
                                    graphics.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                                    graphics.setColor(65280);
                                    // The gauge fill is the win share of totalCount: 3 wins of 4
                                    // matches fill 75 percent of gaugeW.
                                    graphics.fillRect(gaugeX, gaugeY, screen.winPercentA * 100 / screen.totalCount * gaugeW / 100, gaugeH);
                                    graphics.setClip(gaugeX, gaugeY, boxW, gaugeH);
                                    graphics.setColor(0);
                                    graphics.drawRect(gaugeX, gaugeY, gaugeW - 1, gaugeH - 1);
                                    int labelY = gaugeY + (gaugeH - screen.lineHeight >> 1);
                                    screen.drawText(graphics, "0%", gaugeX - 1 - screen.measureText("0%", 0), labelY, 0, 16, 0, 0);
                                    screen.drawText(graphics, "100%", gaugeX + gaugeW + 1, labelY, 0, 16, 0, 0);
                                }
                            }
                        }
                    } else if (dialogRef.mode == 128) {
                        if (dialogRef.nextMode == 128) {
                            dialogRef.drawPitch(graphics);
                            // Team browser: a preview box shows the team under the cursor with its
                            // formation name and glyph.
                            dialogRef.paintGrid(graphics);
                            if (!screen.flashing) {
                                int o = dialogRef.previewX;
                                int p = dialogRef.previewY;
                                int q = dialogRef.previewWidth;
                                int r = dialogRef.previewHeight;
                                screen.fillBox(graphics, o, p, q, r, screen.colorBoxFill);
                                graphics.setColor(screen.colorBoxBorder);
                                graphics.drawRect(o, p, q - 1, r - 1);
                                screen.drawText(graphics, dialogRef.teamNames[dialogRef.cursor], o + (dialogRef.padding << 1) + 12, p + dialogRef.lineGap, 0, 16, 0, 0);
                                screen.drawText(graphics, screen.getText(51 + dialogRef.teamFormations[dialogRef.cursor]), o + (dialogRef.padding << 1) + 12,
                                        p + r - dialogRef.lineGap - screen.lineHeight, 0, 16, 0, 0);
                                screen.drawGlyph(graphics, o + dialogRef.padding, p + (r - 10 >> 1), 12, 10, dialogRef.cursor);
                            }
                        }
                    } else if (dialogRef.mode == 127) {
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, true);
                        if (!screen.flashing) {
                            // Help lines are centered in the box; side arrows blink when there is
                            // more than one column.
                            int textTop = dialogRef.boxY + (dialogRef.boxHeight - (screen.lineHeight + 2) * dialogRef.helpLines.length >> 1);
                            for (int i = 0; i < dialogRef.helpLines.length; i++) {
                                screen.drawText(graphics, dialogRef.helpLines[i], dialogRef.boxX + (dialogRef.boxWidth2 - screen.measureText(dialogRef.helpLines[i], 0) >> 1),
                                        textTop + (screen.lineHeight + 2) * i, 0, 20, 0, 0);
                            }
                            if (dialogRef.columns > 1 && (screen.frameTimer & 7) > 3) {
                                screen.drawText(graphics, ">", dialogRef.boxX - 2 + dialogRef.boxWidth2 - screen.measureText(">", 0), textTop, 0, 16, 0, 0);
                                screen.drawText(graphics, "<", dialogRef.boxX + 2, textTop, 0, 16, 0, 0);
                            }
                        }
                    } else if (dialogRef.mode == 140) {
                        dialogRef.drawScreen(graphics);
                    } else if (dialogRef.mode == 141) {
                        dialogRef.drawTable(graphics);
                    } else if (dialogRef.mode == 150) {
                        // The dialog's bottom is lowered by 2 just for this drawItems call and
                        // restored after.
                        int savedTop = dialogRef.bottom;
                        dialogRef.bottom = savedTop - 2;
                        dialogRef.drawBackdrop(graphics);
                        dialogRef.drawItems(graphics, 0, true);
                        dialogRef.bottom = savedTop;
                    } else if (dialogRef.mode == 152 || dialogRef.mode == 166) {
                        int savedTop = dialogRef.bottom;
                        dialogRef.bottom = savedTop - 2;
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawItems(graphics, 0, true);
                        dialogRef.bottom = savedTop;
                    } else if (dialogRef.mode == 160) {
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, true);
                        if (!screen.flashing) {
                            int rowX = dialogRef.boxX + dialogRef.padding;
                            int rowW = dialogRef.boxWidth2 - (dialogRef.padding << 1);
                            dialogRef.textBaseline = dialogRef.itemHeight - screen.lineHeight >> 1;
                            // Settings on screens narrower than 176 put each label and value on
                            // two rows and skip the sections before menuScroll; each row is drawn
                            // only if it fits the box, and the first that does not ends the
                            // painting through break paintBlock. Wider screens put label and value
                            // on one row.
                            if (screen.width < 176) {
                                if (screen.menuScroll > 0) {
                                    screen.drawText(graphics, "{", 0, dialogRef.boxY + (16 - screen.lineHeight >> 1), 0, 16, 1,
                                            screen.width - screen.measureText("{", 0));
                                }
                                if (screen.menuScroll < dialogRef.columns - (screen.visibleRows >> 1) - 1) {
                                    screen.drawText(graphics, "}", 0, dialogRef.boxY + (16 - screen.lineHeight >> 1) + dialogRef.boxHeight - 16, 0, 16,
                                            1, screen.width - screen.measureText("}", 0));
                                }
                                dialogRef.textBaseline += dialogRef.itemHeight;
                                if (screen.menuScroll <= 0) {
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight,
                                            new StringBuffer().append(screen.getText(70)).append(":").toString(), "",
                                            dialogRef.commands[dialogRef.commandIndex] == 161, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, "",
                                            screen.getText(23 + screen.level), dialogRef.commands[dialogRef.commandIndex] == 161, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                }
                                if (screen.menuScroll <= 1) {
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight,
                                            new StringBuffer().append(screen.getText(26)).append(":").toString(), "",
                                            dialogRef.commands[dialogRef.commandIndex] == 162, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, "",
                                            Integer.toString(screen.difficulty), dialogRef.commands[dialogRef.commandIndex] == 162, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                }
                                if (screen.menuScroll <= 2) {
                                    String s = !screen.soundOn ? screen.getText(19)
                                            : screen.soundMode == 1 ? screen.getText(21) : screen.getText(20);
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight,
                                            new StringBuffer().append(screen.getText(22)).append(":").toString(), "",
                                            dialogRef.commands[dialogRef.commandIndex] == 163, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                    if (dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight > dialogRef.boxY + dialogRef.boxHeight) {
                                        break paintBlock;
                                    }
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, "", s,
                                            dialogRef.commands[dialogRef.commandIndex] == 163, 16);
                                    dialogRef.textBaseline += dialogRef.itemHeight;
                                }
                                if (screen.menuScroll <= 7 && dialogRef.boxY + dialogRef.textBaseline + dialogRef.itemHeight <= dialogRef.boxY + dialogRef.boxHeight) {
                                    dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, screen.getText(14), "",
                                            dialogRef.commands[dialogRef.commandIndex] == 166, 16);
                                }
                            } else {
                                dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, screen.getText(70),
                                        screen.getText(23 + screen.level), dialogRef.commands[dialogRef.commandIndex] == 161, 16);
                                dialogRef.textBaseline += dialogRef.itemHeight;
                                dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, screen.getText(26),
                                        Integer.toString(screen.difficulty), dialogRef.commands[dialogRef.commandIndex] == 162, 16);
                                dialogRef.textBaseline += dialogRef.itemHeight;
                                String s = !screen.soundOn ? screen.getText(19)
                                        : screen.soundMode == 1 ? screen.getText(21) : screen.getText(20);
                                dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, screen.getText(22), s,
                                        dialogRef.commands[dialogRef.commandIndex] == 163, 16);
                                dialogRef.textBaseline += dialogRef.itemHeight;
                                int optionWidth = screen.measureText(screen.getText(76), 0);
                                if (screen.measureText(screen.getText(75), 0) > optionWidth) {
                                    screen.measureText(screen.getText(75), 0);
                                }
                                if (screen.stateValues[80] != 0) {
                                    screen.getText(76);
                                } else {
                                    screen.getText(75);
                                }
                                dialogRef.drawRow(graphics, rowX, dialogRef.boxY + dialogRef.textBaseline, rowW, screen.lineHeight, screen.getText(14), "",
                                        dialogRef.commands[dialogRef.commandIndex] == 166, 16);
                            }
                        }
                    } else if (dialogRef.mode == 170) {
                        dialogRef.drawBackdrop(graphics);
                        dialogRef.drawItems(graphics, 0, true);
                    } else if (dialogRef.mode == 190) {
                        dialogRef.drawPitch(graphics);
                        dialogRef.paintGrid(graphics);
                        if (!screen.flashing) {
                            int o = dialogRef.previewX;
                            int p = dialogRef.previewY;
                            int q = dialogRef.previewWidth;
                            int r = dialogRef.previewHeight;
                            // Team selection: until side A is picked the box shows the cursor team
                            // with a blinking highlight; afterwards side A stays in the first box
                            // and the cursor team fills a second one below text 88.
                            int teamA = screen.selectedA == -1 ? dialogRef.cursor : screen.selectedA;
                            // Screens under 182 pixels tall grow the first box by a line so text
                            // 86 fits inside it.
                            int extraA = screen.height < 182 && screen.selectedA == -1 ? screen.lineHeight + dialogRef.lineGap : 0;
                            screen.fillBox(graphics, o, p, q, r + extraA, screen.colorBoxFill);
                            graphics.setColor(screen.colorBoxBorder);
                            graphics.drawRect(o, p, q - 1, r + extraA - 1);
                            screen.drawText(graphics, dialogRef.teamNames[teamA], o + (dialogRef.padding << 1) + 12, p + dialogRef.lineGap, 0, 16, 0, 0);
                            screen.drawText(graphics, screen.getText(51 + dialogRef.teamFormations[teamA]), o + (dialogRef.padding << 1) + 12,
                                    p + r - dialogRef.lineGap - screen.lineHeight, 0, 16, 0, 0);
                            screen.drawGlyph(graphics, o + dialogRef.padding, p + (r - 10 >> 1), 12, 10, teamA);
                            if (screen.height >= 182 || extraA != 0) {
                                screen.drawText(graphics, screen.getText(86),
                                        o + q - dialogRef.padding - screen.measureText(screen.getText(86), 0),
                                        p + r + extraA - dialogRef.lineGap - screen.lineHeight, 0, 16, 0, 0);
                            }
                            if (screen.selectedA == -1) {
                                if ((screen.frameTimer & 7) > 3) {
                                    graphics.setColor(screen.colorHighlight);
                                    graphics.setClip(o, p, q, r + extraA);
                                    graphics.drawRect(o, p, q - 1, r + extraA - 1);
                                }
                            } else {
                                int vsY = p + r;
                                screen.drawText(graphics, screen.getText(88),
                                        screen.width - screen.measureText(screen.getText(88), 0) >> 1, vsY + 2, 0, 16, 0, 0);
                                int boxBY = vsY + (screen.lineHeight + 4);
                                int extraB = screen.height < 240 ? screen.lineHeight + dialogRef.lineGap : 0;
                                // The second box moves up to previewY when it would reach into the
                                // bottom 16 pixels.
                                if (boxBY + r + extraB > screen.height - 16) {
                                    boxBY = dialogRef.previewY;
                                }
                                screen.fillBox(graphics, o, boxBY, q, r + extraB, screen.colorBoxFill);
                                graphics.setColor(screen.colorBoxBorder);
                                graphics.drawRect(o, boxBY, q - 1, r + extraB - 1);
                                int teamB = screen.selectedA != -1 ? dialogRef.cursor : screen.selectedB;
                                screen.drawText(graphics, dialogRef.teamNames[teamB], o + (dialogRef.padding << 1) + 12, boxBY + dialogRef.lineGap, 0, 16, 0, 0);
                                screen.drawText(graphics, screen.getText(51 + dialogRef.teamFormations[teamB]), o + (dialogRef.padding << 1) + 12,
                                        boxBY + r - dialogRef.lineGap - screen.lineHeight, 0, 16, 0, 0);
                                screen.drawGlyph(graphics, o + dialogRef.padding, boxBY + (r - 10 >> 1), 12, 10, teamB);
                                int hintX;
                                int labelX = (hintX = o + q - dialogRef.padding - screen.measureText(screen.getText(87), 0)) <= o
                                        ? o + (q - screen.measureText(screen.getText(87), 0) >> 1) : hintX;
                                screen.drawText(graphics, screen.getText(87), labelX, boxBY + r + extraB - dialogRef.lineGap - screen.lineHeight, 0,
                                        16, 0, 0);
                                // Pointing at the team already picked for side A uses the other
                                // highlight color and hides the left hint.
                                if (screen.selectedA != -1 && (screen.frameTimer & 7) > 3) {
                                    if (dialogRef.cursor != screen.selectedA) {
                                        graphics.setColor(screen.colorHighlight);
                                    } else {
                                        graphics.setColor(screen.colorHighlightSelected);
                                    }
                                    graphics.setClip(o, boxBY, q, r + extraB);
                                    graphics.drawRect(o, boxBY, q - 1, r + extraB - 1);
                                }
                                if (screen.selectedA != -1) {
                                    if (dialogRef.cursor != screen.selectedA) {
                                        screen.leftHint = screen.getText(93);
                                    } else {
                                        screen.leftHint = "";
                                    }
                                }
                            }
                        }
                    } else if (dialogRef.mode == 191) {
                        // Match setup summary: side A with its pitch and the formation and style
                        // rows, and on screens taller than 182 a box for side B when it ends above
                        // the status bar.
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, true);
                        if (!screen.flashing) {
                            screen.drawText(graphics, screen.getText(100), dialogRef.boxX, dialogRef.boxY - screen.lineHeight - 4, 0, 16, 0, 0);
                            dialogRef.textBaseline = dialogRef.itemHeight - screen.lineHeight >> 1;
                            int flagX = dialogRef.boxX + dialogRef.padding;
                            int top = dialogRef.boxY;
                            int pitchW;
                            int pitchH;
                            if (screen.height > 160) {
                                pitchW = 54;
                                pitchH = 32;
                            } else if (screen.height > 130) {
                                pitchW = 46;
                                pitchH = 32;
                            } else {
                                pitchW = 34;
                                pitchH = 16;
                            }
                            screen.drawGlyph(graphics, flagX, top + (dialogRef.itemHeight - 10 >> 1), 12, 10, screen.selectedA);
                            screen.drawText(graphics, dialogRef.teamNames[screen.selectedA], flagX + 12 + dialogRef.padding, top + dialogRef.textBaseline, 0, 16, 0, 0);
                            int pitchY = top + dialogRef.itemHeight;
                            int pitchX = dialogRef.boxX + (dialogRef.boxWidth2 - pitchW >> 1);
                            graphics.setClip(0, 0, screen.width, screen.height);
                            graphics.setColor(7652392);
                            graphics.fillRect(pitchX, pitchY, pitchW, pitchH);
                            graphics.setColor(16777215);
                            graphics.drawRect(pitchX, pitchY, pitchW - 1, pitchH - 1);
                            graphics.drawLine(pitchX + (pitchW >> 1), pitchY, pitchX + (pitchW >> 1), pitchY + pitchH - 1);
                            dialogRef.formationReader.position = 33 * screen.tokenA;
                            for (int dot = 0; dot < 11; dot++) {
                                int dotY = dialogRef.formationReader.readByte() * pitchH / 100;
                                int dotX = dialogRef.formationReader.readByte() * pitchW / 100;
                                switch (dialogRef.formationReader.readByte()) {
                                    case 0:
                                        graphics.setColor(screen.colorDotA);
                                        break;
                                    case 1:
                                        graphics.setColor(screen.colorDotB);
                                        break;
                                    case 2:
                                        graphics.setColor(screen.colorDotC);
                                        break;
                                    case 3:
                                        graphics.setColor(screen.colorDotD);
                                        break;
                                    default:
                                        break;
                                }
                                dotX += 2;
                                graphics.fillRect(pitchX + dotX - 1, pitchY + dotY - 1, 2, 2);
                                if (pitchW >= 46) {
                                    graphics.setColor(screen.colorDotOutline);
                                    graphics.fillRect(pitchX + dotX - 1, pitchY + dotY - 2, 2, 1);
                                    graphics.fillRect(pitchX + dotX - 1, pitchY + dotY + 1, 2, 1);
                                    graphics.fillRect(pitchX + dotX - 2, pitchY + dotY - 1, 1, 2);
                                    graphics.fillRect(pitchX + dotX + 1, pitchY + dotY - 1, 1, 2);
                                }
                            }
                            int optionY = pitchY + ((dialogRef.itemHeight << 1) + dialogRef.textBaseline);
                            if (pitchW < 46) {
                                optionY -= dialogRef.itemHeight;
                            }
                            dialogRef.drawRow(graphics, dialogRef.boxX, optionY + 2, dialogRef.boxWidth2, screen.lineHeight, "",
                                    screen.getText(51 + screen.tokenA), dialogRef.commands[dialogRef.commandIndex] == 125, 16);
                            int tacticY = optionY + dialogRef.itemHeight;
                            dialogRef.drawRow(graphics, dialogRef.boxX, tacticY, dialogRef.boxWidth2, screen.lineHeight, "", screen.getText(61 + screen.tokenStyle),
                                    dialogRef.commands[dialogRef.commandIndex] == 126, 16);
                            int nameWidth;
                            // The side B box is as wide as the longer of its team name and its
                            // style name, plus the glyph and padding.
                            int textW = (nameWidth = screen.measureText(dialogRef.teamNames[screen.selectedB], 0))
                                    < screen.measureText(screen.getText(61 + screen.cursorCol), 0)
                                    ? screen.measureText(screen.getText(61 + screen.cursorCol), 0) : nameWidth;
                            int boxW = (dialogRef.padding << 1) + 12 + dialogRef.padding + textW;
                            int boxY = tacticY + dialogRef.itemHeight;
                            int innerX = dialogRef.boxX + dialogRef.padding;
                            int boxH = dialogRef.itemHeight * 3;
                            if (screen.height > 182 && boxY + boxH < screen.height - screen.bottomBarHeight) {
                                screen.fillBox(graphics, dialogRef.boxX, boxY, boxW, boxH, screen.colorBoxFill);
                                graphics.setColor(screen.colorBoxBorder);
                                graphics.drawRect(dialogRef.boxX, boxY, boxW - 1, boxH - 1);
                                screen.drawGlyph(graphics, innerX, boxY + (dialogRef.itemHeight - 10 >> 1), 12, 10, screen.selectedB);
                                screen.drawText(graphics, dialogRef.teamNames[screen.selectedB], innerX + 12 + dialogRef.padding, boxY + dialogRef.textBaseline, 0, 16,
                                        0, 0);
                                int lineY = boxY + dialogRef.itemHeight;
                                dialogRef.drawRow(graphics, innerX, lineY + 2, dialogRef.boxWidth2, screen.lineHeight, screen.getText(51 + screen.cursorRow),
                                        "", false, 16);
                                dialogRef.drawRow(graphics, innerX, lineY + dialogRef.itemHeight, dialogRef.boxWidth2, screen.lineHeight,
                                        screen.getText(61 + screen.cursorCol), "", false, 16);
                            }
                        }
                    } else if (dialogRef.mode == 231) {
                        // Opponent screen: title text 87 at the box's x, or centered when it would
                        // run off the screen from there.
                        dialogRef.drawPitch(graphics);
                        dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, true);
                        int titleWidth = screen.measureText(screen.getText(87), 0);
                        if (dialogRef.boxX + titleWidth >= screen.width) {
                            screen.drawText(graphics, screen.getText(87), screen.width - titleWidth >> 1, dialogRef.boxY - screen.lineHeight - 4,
                                    0, 16, 0, 0);
                        } else {
                            screen.drawText(graphics, screen.getText(87), dialogRef.boxX, dialogRef.boxY - screen.lineHeight - 4, 0, 16, 0, 0);
                        }
                        int top = dialogRef.boxY;
                        int bottom = dialogRef.boxHeight;
                        int nameWidth;
                        if ((nameWidth = screen.measureText(dialogRef.teamNames[screen.selectedB], 0)) < screen.measureText(screen.getText(61 + screen.cursorCol), 0)) {
                            screen.measureText(screen.getText(61 + screen.cursorCol), 0);
                        }
                        int innerX = dialogRef.boxX + dialogRef.padding;
                        if (top + bottom < screen.height - screen.bottomBarHeight) {
                            screen.drawGlyph(graphics, innerX, top + (dialogRef.itemHeight - 10 >> 1), 12, 10, screen.selectedB);
                            screen.drawText(graphics, dialogRef.teamNames[screen.selectedB], innerX + 12 + dialogRef.padding, top + dialogRef.textBaseline, 0, 16, 0, 0);
                            int lineY = top + dialogRef.itemHeight;
                            dialogRef.drawRow(graphics, dialogRef.boxX + (dialogRef.boxWidth2 - screen.measureText(screen.getText(51 + screen.cursorRow), 0) >> 1),
                                    lineY + 2, dialogRef.boxWidth2, screen.lineHeight, screen.getText(51 + screen.cursorRow), "", false, 16);
                            int lineY2 = lineY + dialogRef.itemHeight;
                            dialogRef.drawRow(graphics, dialogRef.boxX + (dialogRef.boxWidth2 - screen.measureText(screen.getText(61 + screen.cursorCol), 0) >> 1), lineY2,
                                    dialogRef.boxWidth2, screen.lineHeight, screen.getText(61 + screen.cursorCol), "", false, 16);
                        }
                    }
                } else {
                    // Generic dialog screen: backdrop, panel, then the items once the panel has
                    // finished opening.
                    dialogRef.drawBackdrop(graphics);
                    dialogRef.drawPanel(graphics, dialogRef.boxX, dialogRef.boxY, dialogRef.boxWidth2, dialogRef.boxHeight, false);
                    if (!screen.flashing) {
                        dialogRef.drawItems(graphics, 1, false);
                    }
                }
            }
        }
        drawStatusBar(graphics);
    }

    private void drawStatusBar(Graphics graphics) {
        if (!hintsVisible) {
            return;
        }
        // The bar fills the bottom bottomBarHeight pixels with a black line above it and
        // vertically centered text; a center hint replaces both side hints.
        int barTop = height - bottomBarHeight;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(barColor);
        graphics.fillRect(0, barTop, width, bottomBarHeight);
        graphics.setColor(0);
        graphics.fillRect(0, barTop - 1, width, 1);
        int textY2 = barTop + (bottomBarHeight - lineHeight >> 1);
        // These tests compare references: setHints and render store the literal "" for an absent
        // hint, which is what they detect.
        if (centerHint != "") {
            drawText(graphics, centerHint, width - measureText(centerHint, 0) >> 1, textY2, 0, 16, 0, 0);
            return;
        }
        if (leftHint != "") {
            drawText(graphics, leftHint, 2, textY2, 0, 16, 0, 0);
        }
        if (rightHint != "") {
            drawText(graphics, rightHint, width - measureText(rightHint, 0) - 2, textY2, 0, 16, 0, 0);
        }
    }

    private void drawList(Graphics graphics) {
        // Statistics list: menuLines rows with side A values in the left third and side B values
        // in the right third, under the two team toggles.
        panelMargin = width < 132 ? 4 : 8;
        panelWidth = width - (panelMargin << 1);
        // The panel holds all rows plus three 16-pixel rows of margin, or shrinks like the pause
        // menu when the screen is too short, in which case the list scrolls.
        panelHeight = 16 * (menuLines.length + 3);
        panelY = height - 16 - panelHeight >> 1;
        visibleRows = menuLines.length;
        // narrow screens use two rows per entry
        int step = width < 176 ? 1 : 0;
        if (panelHeight > height - 16 - 6) {
            panelHeight = height - 16 - 6;
            visibleRows = panelHeight / 16 - 2;
            visibleRows = visibleRows < 0 ? 1 : visibleRows;
            panelHeight = visibleRows + 2 << 4;
            panelY = (height - panelHeight >> 1) - 3;
        }
        drawFramedPanel(graphics, panelMargin, panelY, panelWidth, panelHeight);
        if (flashing) {
            return;
        }
        int firstRowY = visibleRows == menuLines.length ? panelY + 16 : panelY;
        int iconX = width / 3 - 12 >> 1;
        drawToggle(graphics, iconX, firstRowY + 3, 12, 10, true);
        drawToggle(graphics, width - width / 3 + iconX, firstRowY + 3, 12, 10, false);
        int valA = 0;
        int valB = 0;
        int rowTextY = firstRowY + ((16 - lineHeight >> 1) + 1);
        // Each entry takes 1 << step rows: on narrow screens the label row is followed by a values
        // row, so rows 0 and 1 show entry menuScroll and rows 2 and 3 the next.
        for (int row = 0; row < visibleRows; row++) {
            rowTextY += 16;
            int rowIdx;
            if ((rowIdx = menuScroll + (row >> step)) < menuLines.length) {
                drawRow(graphics, 0, rowTextY, width, 16, "<>", menuLines[rowIdx], false, 16);
                rowTextY += step << 4;
                row += step;
                if (rowTextY <= panelY + panelHeight - 16) {
                    // Row positions map to board counts: 0 count 5, 1 and 2 count 4, 3 count 7, 4
                    // count 8, 5 count 11, 6 the sides' shares of count 2 as in update's minute
                    // step, 7 count 10; rows 6 and 7 get a percent sign.
                    switch (rowIdx) {
                        case 0:
                            valA = board.count(5, true);
                            valB = board.count(5, false);
                            break;
                        case 1:
                            valA = board.count(4, true);
                            valB = board.count(4, false);
                            break;
                        case 2:
                            valA = board.count(4, true);
                            valB = board.count(4, false);
                            break;
                        case 3:
                            valA = board.count(7, true);
                            valB = board.count(7, false);
                            break;
                        case 4:
                            valA = board.count(8, true);
                            valB = board.count(8, false);
                            break;
                        case 5:
                            valA = board.count(11, true);
                            valB = board.count(11, false);
                            break;
                        case 6: {
                            int totalP;
                            if ((valB = (valA = (totalP = board.count(2, true) + board.count(2, false)) > 0 ? board.count(2, true) * 100 / totalP : 0) > 0 ? 100 - valA : 0) == 0 && board.count(2, false) != 0) {
                                valB = 100;
                            }
                            break;
                        }
                        case 7:
                            valA = board.count(10, true);
                            valB = board.count(10, false);
                            break;
                        default:
                            break;
                    }
                    String valStrA = new StringBuffer().append(Integer.toString(valA)).append(rowIdx != 6 && rowIdx != 7 ? "" : "%").toString();
                    drawText(graphics, valStrA, width / 3 - measureText(valStrA, 0) >> 1, rowTextY, 0, 20, 0, 0);
                    String valStrB = new StringBuffer().append(Integer.toString(valB)).append(rowIdx != 6 && rowIdx != 7 ? "" : "%").toString();
                    int valXb = width / 3 - measureText(valStrB, 0) >> 1;
                    drawText(graphics, valStrB, width - width / 3 + valXb, rowTextY, 0, 20, 0, 0);
                }
            }
        }
        // Up and down scroll the list only when it was shortened, read here during painting; the
        // last window starts at menuLines.length minus the entries shown.
        if (visibleRows != menuLines.length) {
            if (upPressed || upHeld) {
                upHeld = false;
                upPressed = false;
                menuScroll--;
                if (menuScroll < 0) {
                    menuScroll = 0;
                }
            }
            if (downPressed || downHeld) {
                downHeld = false;
                downPressed = false;
                menuScroll++;
                if (menuScroll > menuLines.length - (visibleRows >> step)) {
                    menuScroll = menuLines.length - (visibleRows >> step);
                }
            }
            if (menuScroll > 0) {
                drawText(graphics, "{", 0, panelY + 5, 0, 16, 1, width - measureText("{", 0));
            }
            if (menuScroll < menuLines.length - (visibleRows >> step)) {
                drawText(graphics, "}", 0, panelY + 5 + panelHeight - 16, 0, 16, 1, width - measureText("}", 0));
            }
        }
    }

    private void setOverlay(int screen) {
        activeScreen = screen;
        // activeScreen is always recorded; the band itself runs only with overlays on or for 302,
        // 303 and 228.
        if (overlayActive == 0 && screen != 302 && screen != 303 && screen != 228) {
            return;
        }
        slideX = 0;
        slideY = 0;
        // Fast band steps (64 and 8) and scrollMode from startParity, unlike prepareScroll's 16
        // and 4 with mode 2.
        slideStepX = 64;
        slideStepY = 8;
        bounceOffset = 8;
        scrolling = true;
        scrollTicks = 0;
        scrollIndex = 0;
        scrollMode = startParity;
        scrollDelay = 0;
        // Only 302 and 303 open a band here; every other screen, 13 and 14 included whichever way
        // board.dropping is set, turns scrolling back off.
        switch (activeScreen) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 24:
            case 25:
                scrolling = false;
                return;
            case 13:
            case 14:
                if (board.dropping) {
                    scrolling = false;
                    return;
                }
            default:
                scrolling = false;
                break;
            case 302:
                headerText = getText(88);
                lineSpan = 20;
                break;
            case 303:
                headerText = new StringBuffer().append(Integer.toString(scoreA)).append(" : ").append(Integer.toString(scoreB)).toString();
                lineSpan = 20;
                break;
        }
        halfSpan = lineSpan >> 1;
        // The band sits two band heights above the bottom, or lineSpan + 8 above it on screens
        // under 208 tall: height 176 with lineSpan 20 puts its center at 148.
        centerY = height - (lineSpan << 1);
        if (height < 208) {
            centerY = height - lineSpan - 8;
        }
    }

    private void prepareScroll(int screen) {
        // Text captions run only in the match and never during the kicks.
        if (gameState != 200 || gameState == 200 && screenState == 220) {
            return;
        }
        activeScreen = screen;
        slideX = 0;
        slideY = 0;
        slideStepX = 16;
        slideStepY = 4;
        bounceOffset = 4;
        scrolling = true;
        scrollTicks = 0;
        scrollIndex = 0;
        scrollMode = 2;
        scrollDelay = 0;
        String s;
        // Screens come in groups sharing one text; unknown screens cancel the band.
        switch (screen) {
            case 3:
            case 4:
            case 5:
            case 6:
                s = getText(250);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                s = getText(252);
                break;
            case 13:
            case 14:
                s = getText(126);
                break;
            case 16:
            case 17:
                s = getText(247);
                break;
            case 18:
            case 19:
                s = getText(248);
                break;
            case 24:
            case 25:
                s = getText(249);
                break;
            case 29:
            case 30:
                s = getText(251);
                break;
            default:
                scrolling = false;
                return;
        }
        // Text wraps beside the image (its width plus 24) or at width - 8 without one; the band is
        // one image frame tall, or 30 pixels.
        scrollLines = wrapText(s, width - (titleImage == null ? 8 : titleImage.getWidth() + 24), 0);
        lineSpan = titleImage == null ? 30 : titleImage.getHeight() / 3;
        // The band holds lineSpan / (lineHeight + 2) lines, one less when the text fills them so
        // it scrolls, else all of it. lineSpan 30 and lineHeight 8 hold 3: five lines show 2 at a
        // time, two lines show both, and firstLineY becomes (30 - 20 + 2) >> 1 = 6.
        visibleLines = lineSpan / (lineHeight + 2);
        visibleLines = scrollLines.length >= visibleLines && scrollLines.length != 1 ? visibleLines - 1 : scrollLines.length;
        firstLineY = lineSpan - (lineHeight + 2) * visibleLines + 2 >> 1;
        halfSpan = lineSpan >> 1;
        centerY = height - (lineSpan << 1);
        if (height < 208) {
            centerY = height - lineSpan - 8;
        }
    }

    public final void drawRow(Graphics graphics, int x, int y, int w, int h, String left, String right, boolean selected, int fontIndex) {
        int textX = x + 2;
        int baseY = y;
        int c, yOff;
        // Selected rows use font 20, the alternate strip, when the font index is above 8, or font
        // 0 (drawn as 16) otherwise; text sits at y and the blinking arrows at y centered in h.
        if (fontIndex > 8) {
            c = selected ? 20 : fontIndex;
            yOff = y + (h - lineHeight >> 1);
        } else {
            c = selected ? 0 : fontIndex;
            yOff = y + (h - lineHeight >> 1);
        }
        graphics.setClip(0, 0, width, height);
        // Layouts are chosen by reference compares with the literals "", "<>" and ">", so callers
        // must pass those literals: left alone is drawn after room for <, "<>" centers right, ">"
        // right-aligns it, both put left at x and right at the end, right alone is centered.
        // Arrows show on four of every eight frames.
        if (left != "" && right == "") {
            drawText(graphics, left, textX + measureText("<", 0), baseY, 0, c, 0, 0);
            if (selected && (frameTimer & 7) > 3) {
                drawText(graphics, "<", x, yOff, 0, c, 0, 0);
                drawText(graphics, ">", textX + measureText("<", 0) + measureText(left, 0) + 2, yOff, 0, c, 0, 0);
            }
        } else if (right != "" && left == "<>") {
            int rightX;
            drawText(graphics, right, rightX = x + (w - measureText(right, 0) >> 1), baseY, 0, c, 0, 0);
        } else if (right != "" && left == ">") {
            int rightX = x + w - 2 - measureText(new StringBuffer().append(right).append(">").toString(), 0);
            drawText(graphics, right, rightX, baseY, 0, c, 0, 0);
        } else if (left != "" && right != "") {
            drawText(graphics, left, x, baseY, 0, c, 0, 0);
            int rightX2 = x + w - 2 - measureText(new StringBuffer().append(right).append(">").toString(), 0);
            drawText(graphics, right, rightX2, baseY, 0, c, 0, 0);
            if (selected && (frameTimer & 7) > 3) {
                drawText(graphics, "<", rightX2 - (2 + measureText("<", 0)), yOff, 0, c, 0, 0);
                drawText(graphics, ">", x + w - measureText(">", 0), yOff, 0, c, 0, 0);
            }
        } else if (right != "") {
            int rightX3;
            int rightX4 = rightX3 = x + (w - measureText(right, 0) >> 1);
            drawText(graphics, right, rightX4, baseY, 0, c, 0, 0);
            if (selected && (frameTimer & 7) > 3) {
                drawText(graphics, "<", rightX4 - (2 + measureText("<", 0)), yOff, 0, c, 0, 0);
                drawText(graphics, ">", rightX3 + measureText(right, 0) + 2, yOff, 0, c, 0, 0);
            }
        } else {
            drawText(graphics, left, x, baseY, 0, c, 0, 0);
        }
    }

    /**
     * Draws the board behind the menu and, except in statistics state 208, a banner band at the
     * top with bannerText centered.
     */
    private void drawHeader(Graphics graphics) {
        board.draw(graphics);
        if (gameState == 208) {
            return;
        }
        byte lh = lineHeight;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 2, width, lh + 4);
        graphics.setColor(fillColor);
        graphics.fillRect(0, 3, width, lh + 2);
        drawRow(graphics, 0, 4, width, lh, "<>", bannerText, false, 0);
    }

    public final void drawFramedPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(colorBorder);
        // Opening animation, one step per call: edges grow from the top-left and bottom-right
        // corners by 32 pixels across and 16 down until they reach the panel size; the panel then
        // flashes filled at blinkCount 2 and 4, and flashing clears at 5.
        if (flashing) {
            if (blinkCount > 1) {
                if (blinkCount % 2 == 0) {
                    graphics.setColor(colorAccent);
                    graphics.fillRect(x, y, w, h);
                    graphics.setColor(colorBorder);
                    graphics.drawRect(x, y, w - 1, h - 1);
                }
                if (blinkCount++ > 4) {
                    blinkCount = 0;
                    blinkY = 0;
                    blinkX = 0;
                    flashing = false;
                }
                // render returns early while flashing, so the status bar is drawn from here.
                drawStatusBar(graphics);
                return;
            }
            graphics.drawLine(x, y, x + blinkX, y);
            graphics.drawLine(x, y, x, y + blinkY);
            graphics.drawLine(x + w, y + h, x + w - blinkX, y + h);
            graphics.drawLine(x + w, y + h, x + w, y + h - blinkY);
            blinkY += 16;
            blinkX += 32;
            if (blinkY > h) {
                blinkY = h;
                blinkCount = 1;
            }
            if (blinkX > w) {
                blinkX = w;
                blinkCount++;
            }
            drawStatusBar(graphics);
            return;
        }
        // Settled panel: an accent fill two pixels wider on each side, then the border.
        fillBox(graphics, x - 2, y - 2, w + 4, h + 4, colorAccent);
        graphics.setColor(colorBorder);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    private void restoreState(int slot) {
        // A 0 in the first slot means nothing saved. Fields come back in saveState's order, each
        // byte masked with 0xff.
        if (stateValues[slot++] == 0) {
            return;
        }
        selectedB = stateValues[slot++];
        int packed = stateValues[slot++];
        hourCounter = packed & 0xff;
        secondCounter = packed >> 8 & 0xff;
        flags = packed >> 16 & 0xff;
        // >>> 24 takes the top byte without sign extension, so swapped is true only for a stored
        // 1.
        swapped = packed >>> 24 == 1;
        int packed2 = stateValues[slot++];
        scoreA = packed2 & 0xff;
        scoreB = packed2 >> 8 & 0xff;
        tokenStyle = packed2 >> 16 & 0xff;
        tokenA = packed2 >>> 24;
        int packed3 = stateValues[slot++];
        clockHour = packed3 & 0xff;
        clockMinute = packed3 >> 8 & 0xff;
        screenState = packed3 >> 16 & 0xff;
        alarmSet = packed3 >>> 24 == 1;
        int packed4 = stateValues[slot++];
        stageCount = packed4 & 0xff;
        boardScreen = packed4 >> 8 & 0xff;
        countA = packed4 >> 16 & 0xff;
        countB = packed4 >>> 24;
        int packed5 = stateValues[slot++];
        for (int i = 0; i < markers.length; i++) {
            markers[i] = (packed5 >> i & 1) == 1;
        }
        seedBits = packed5 >> 16 & 0xff;
        level = packed5 >>> 24;
        int packed6 = stateValues[slot++];
        board.setCount(4, true, packed6 & 0xff);
        board.setCount(4, false, packed6 >> 8 & 0xff);
        board.setCount(4, true, packed6 >> 16 & 0xff);
        board.setCount(4, false, packed6 >>> 24);
        int packed7 = stateValues[slot++];
        board.setCount(7, true, packed7 & 0xff);
        board.setCount(7, false, packed7 >> 8 & 0xff);
        board.setCount(8, true, packed7 >> 16 & 0xff);
        board.setCount(8, false, packed7 >>> 24);
        int packed8 = stateValues[slot++];
        board.setCount(11, true, packed8 & 0xff);
        board.setCount(11, false, packed8 >> 8 & 0xff);
        board.setCount(10, true, packed8 >> 16 & 0xff);
        board.setCount(10, false, packed8 >>> 24);
        board.setCount(2, true, stateValues[slot++]);
        board.setCount(2, false, stateValues[slot++]);
        damageA = stateValues[slot++];
        damageB = stateValues[slot++];
        board.setCount(20, true, 255 - damageA / 100);
        board.setCount(20, false, 255 - damageB / 100);
        // The low byte, written from board count 12, comes back as turnSide and is flipped: 1
        // becomes 2, anything else 1.
        int packed9 = stateValues[slot++];
        turnSide = packed9 & 0xff;
        choiceA = packed9 >> 8 & 0xff;
        choiceB = packed9 >> 16 & 0xff;
        if (turnSide == 1) {
            turnSide = 2;
        } else {
            turnSide = 1;
        }
        int flagBits = stateValues[slot];
        for (int i = 0; i < board.playerCount; i++) {
            cellFlags[i] = (flagBits >> i & 1) == 1;
            cellFlags[board.playerCount + i] = (flagBits >> i + 16 & 1) == 1;
        }
        // Count 5 is set from the restored scores and the clock texts are rebuilt so the display
        // matches before the next tick.
        board.setCount(5, true, scoreA);
        board.setCount(5, false, scoreB);
        scoreText = new StringBuffer().append(Integer.toString(scoreA)).append(":").append(Integer.toString(scoreB)).toString();
        if (hourCounter < 10) {
            timeText = new StringBuffer().append("0").append(Integer.toString(hourCounter)).toString();
        } else {
            timeText = Integer.toString(hourCounter);
        }
        timeText = new StringBuffer().append(timeText).append(":").toString();
        if (secondCounter < 10) {
            timeText = new StringBuffer().append(timeText).append("0").append(Integer.toString(secondCounter)).toString();
        } else {
            timeText = new StringBuffer().append(timeText).append(Integer.toString(secondCounter)).toString();
        }
        if (clockHour < 10) {
            shortTimeText = new StringBuffer().append("0").append(Integer.toString(clockHour)).toString();
        } else {
            shortTimeText = Integer.toString(clockHour);
        }
        shortTimeText = new StringBuffer().append(shortTimeText).append(":").toString();
        if (clockMinute < 10) {
            shortTimeText = new StringBuffer().append(shortTimeText).append("0").append(Integer.toString(clockMinute)).toString();
            return;
        }
        shortTimeText = new StringBuffer().append(shortTimeText).append(Integer.toString(clockMinute)).toString();
    }

    /**
     * Clips to the rectangle's overlap with the viewport inset by one pixel, right edge at
     * viewportX + viewportWidth - 1: with viewport 0, 0, 176, 208, x -3 and width 13 become x 1
     * and width 9. A rectangle starting right of or below that area gets an empty clip.
     */
    public final void clipToViewport(Graphics graphics, int x, int y, int w, int h) {
        int left = viewportX + 1;
        int top = viewportY + 1;
        int right = viewportWidth - 2;
        int bottom = viewportHeight - 2;
        if (x <= left + right && y <= top + bottom) {
            if (x < left) {
                w -= left - x;
                x = left;
            }
            int clipW = x + w > left + right ? left + right - x : w;
            if (y < top) {
                h -= top - y;
                y = top;
            }
            graphics.setClip(x, y, clipW, y + h > top + bottom ? top + bottom - y : h);
            return;
        }
        graphics.setClip(0, 0, 0, 0);
    }

    public final void handleResponse(String s) {
        // The reply is parsed for the dialog: mode 502 expects a name and count list, any other
        // value a number.
        setHints(93, 27, -1);
        if (nextScreen == 502) {
            try {
                // entries come as name@count@name@count...
                int maxWidth = width;
                listIndex = 0;
                byte[] widths = charWidths;
                int length = s.length();
                int lineWidth = 0;
                int breakAt = -1;
                int breakWidth = 0;
                int pieces = 0;
                int forced = 0;
                // The counting pass reuses wrapText's rules with @ as the forced break, at full
                // screen width.
                for (int i = 0; i < length; i++) {
                    char ch = s.charAt(i);
                    byte cw = widths[ch & 0xff];
                    if (ch == ' ') {
                        if (breakAt != -1) {
                            if (lineWidth > maxWidth) {
                                forced = 1;
                                i = breakAt;
                                lineWidth = breakWidth;
                                breakAt = -1;
                            } else {
                                breakAt = i;
                                breakWidth = lineWidth;
                            }
                        } else {
                            breakAt = i;
                            breakWidth = lineWidth;
                        }
                    } else if (i == length - 1) {
                        if (breakAt != -1 && lineWidth + cw > maxWidth) {
                            forced = 1;
                            i = breakAt;
                            lineWidth = breakWidth;
                            breakAt = -1;
                        }
                    } else if (ch == '@' && i < length - 1) {
                        if (lineWidth > maxWidth && breakAt != -1) {
                            forced = 1;
                            i = breakAt;
                            lineWidth = breakWidth;
                            breakAt = -1;
                        } else {
                            forced = 1;
                            breakAt = -1;
                        }
                    }
                    int nextWidth;
                    if (forced == 0 && i != length - 1) {
                        nextWidth = lineWidth + cw;
                    } else {
                        pieces++;
                        nextWidth = 0;
                        forced = 0;
                    }
                    lineWidth = nextWidth;
                }
                String[] fields = new String[pieces];
                int fieldIndex = 0;
                String field = "";
                int separator = 0;
                // The filling pass cuts only at @, which is left out, and the last character
                // closes the last field: Ann@120@Bob@95 gives Ann, 120, Bob, 95, so names Ann and
                // Bob with counts 120 and 95.
                for (int i = 0; i < length; i++) {
                    char ch = s.charAt(i);
                    if (i != length - 1 && ch == '@' && i < length - 1) {
                        separator = 1;
                    }
                    if (separator == 0 && i != length - 1) {
                        field = field + ch;
                    } else {
                        if (separator == 0) {
                            field = field + ch;
                        }
                        fields[fieldIndex] = field;
                        fieldIndex++;
                        separator = 0;
                        field = "";
                    }
                }
                int count = fields.length;
                itemCounts = null;
                itemNames = null;
                itemCounts = new int[count >> 1];
                itemNames = new String[count >> 1];
                int index = 0;
                int entry = 0;
                while (index < count) {
                    itemCounts[entry] = Integer.parseInt(fields[index + 1]);
                    itemNames[entry] = fields[index];
                    index += 2;
                    entry++;
                }
            } catch (Exception e1) {
                dialog.enterMode(500);
                return;
            }
            dialog.enterMode(503);
            return;
        }
        try {
            // A number reply becomes text 140 followed by the number; a reply that does not parse
            // sends the dialog to mode 500.
            dialog.mode = 500;
            dialog.layoutMessage(new StringBuffer().append(getText(140)).append(" ").append(Integer.parseInt(s)).toString(), false);
            return;
        } catch (Exception e1) {
            dialog.enterMode(500);
            return;
        }
    }

    /**
     * The clip is left on the box, so following draws are limited to it; drawRect with width - 1
     * and height - 1 stays inside.
     */
    public final void fillBox(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
}
