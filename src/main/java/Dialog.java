/*
 * Runs the menus, message boxes and a simulated tournament for a canvas-based game. enterMode
 * builds the layout, hints, title and item list for a numbered mode, and update reads the canvas
 * key flags for the current mode and moves to another mode or canvas state. drawScreen, drawItems,
 * drawTable, paintGrid and drawBand then paint from the fields those two leave set. The tournament
 * keeps a standings table, a per-group order and a knockout bracket; advanceStage plays one round
 * per call through resolveMatch, and pack and setup save and restore it in canvas.stateValues. A
 * message box is mode 8: it remembers the mode that opened it and returns there once the answer
 * flag busy or active is set, and since handlers clear the key flags they consume, the order of
 * the checks in update decides what a press does.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Dialog {

	/**
	* Reference to the main Game object
	*/
	GameScreen canvas;
	/**
	 * General index whose meaning depends on the mode: scroll offset in drawItems, character
	 * position in the editors, entrant under the grid cursor in modes 128 and 190, flag bit in
	 * mode 127, and group index or first bracket slot of a page in mode 141.
	 */
	int cursor;
	/**
	* Current mode of the dialog.
	*/
	public int mode;
	/**
	 * Command value behind each list row, looked up by commandIndex in update and converted back
	 * into a row by selectByValue. Sixteen entries are allocated, so one mode can offer at most
	 * sixteen commands, and entries left by an earlier mode stay in place past the current rows.
	 */
	int[] commands;
	/**
	 * Holds a row index after selectByValue but a mode number after selectCurrent or mode 128, and
	 * is passed to setItems as the starting row. enterMode resolves it with selectByValue before
	 * every setItems call, except in the constructor.
	 */
	private int defaultSel;
	/**
	* The mode in effect before the current message was shown.
	*/
	private int modeBeforeMessage;
    /**
     * Mode that mode 191 re-enters when it is backed out of with selectCurrent: 190 for a free
     * match, 141 for a tournament match.
     */
    private int returnState;
    /**
     * Copy of the justification argument of layoutMessage, read by case 8 of update when the
     * message is answered.
     */
    private boolean keepMode;
	/**
	 * Sub-state of the current mode. In 141 it picks the tournament screen (300 to 304, 10, 11 or
	 * -1) and is mirrored in stateValues[79]; in 120 and 128 it tells the picker page apart from
	 * the answer handling. layout and drawTable branch on it.
	 */
	int nextMode;
    /**
     * Answer flag set in mode 8 when fire, select or key 5 is consumed. The mode that opened the
     * message reads it and clears it.
     */
    boolean busy;
    /**
     * Answer flag set in mode 8 when confirmPressed is consumed; read and cleared like busy.
     */
    boolean active;
	/**
	 * Wrapped lines of the text block on show, drawn by drawItems and by drawTable's winner
	 * screen. It is replaced whenever a mode wraps new text.
	 */
	String[] helpLines;
	DataReader formationReader;
	private int playerDefault;
	
	/* Data tables */
	/**
	* Rating of each entrant, used to draw its match forecast.
	*/
	private byte[] cellValues;
	/**
	 * One value per entrant drawn with nextRandom(9) in loadTables. It is not saved, and mode 191
	 * copies the opponent's value into canvas.cursorRow.
	 */
	public byte[] teamFormations;
	/**
	 * Entrant names from resource "TM_EN" in entrant order. Mode 128 saves the chosen one as a
	 * length in slot 11 and its characters from slot 12 on.
	 */
	public String[] teamNames;
    /**
     * Read from resource "T" and indexed by entrant id. The recolour key of the player image is
     * built from it, and mode 128 copies the chosen label into the slots from 48 on.
     */
    private String[] cellHints; // label of each cell
	/**
	* Standings, one row per entrant: entrant, wins, draws, losses, scored, conceded, points.
	*/
	private short[][] cells;
	/**
	* Entrants of each group, ordered by standing; column 3 keeps knockout winners.
	*/
	private byte[][] cellMap;
	/**
	* Score of each entrant in its last match.
	*/
	private byte[] assignments;
	/**
	* Slots of the knockout bracket; 126 marks an empty slot.
	*/
	private byte[] data;
	/**
	* Number of groups.
	*/
	private int codeLength;
	/**
	* Rows per group in the standings.
	*/
	private int columnCount;
	/**
	 * Entrants in the group stage, set to 16 by setup. pack and setup save and restore exactly
	 * this many standings rows.
	 */
	private int cellCount;
    /**
     * Number of entrants read from resource "T". It sizes every per-entrant table and bounds the
     * grid cursor in handleKeys.
     */
    private int entryCount;     // number of cells
	/**
	 * Round on show in mode 141: 1 to 3 are the group rounds and 4 to 7 the knockout rounds. setup
	 * and the fire handler of screen 303 copy it from the stage value in stateValues[77].
	 */
	private int awayKind;
    private int selectedPage;       // page (groups of 8) holding the selected cell
	/**
	 * Score strings of the form " a : b " built by drawTable for screen 303 from assignments,
	 * drawn as the centre text of the two choice rows.
	 */
	private String leftText;
	private String rightText;
	/**
	 * Title text drawn by drawPitch. setTitle sets it, and mode 191 overwrites it according to
	 * stateValues[60].
	 */
	private String subtitle;
	
	/* Layout state */
	/**
	* Horizontal padding between the box edge and the text.
	*/
	int padding;
	/**
	* Line spacing.
	*/
	int lineGap;
	/**
	 * Reused per mode: grid columns in 128 and 190, picker rows in 120, 160 and 191, and the
	 * number of unlocked items in 127.
	 */
	int columns;
	/**
	 * Grid rows in modes 128 and 190; handleKeys moves the cursor by a whole column of this many
	 * cells.
	 */
	int rows;
	/**
	 * Grid column of the cursor in modes 128 and 190, kept from 0 to columns - 1. In the bracket,
	 * layout sets it to 10 and computeLeftX uses it as the step between rounds.
	 */
	private int colScroll;
	/**
	 * Reused: the cursor's row within a grid column in handleKeys, the number of visible standings
	 * rows in screen 300, and the row pitch of 20 in screen 301.
	 */
	int itemHeight;
    /**
     * Moves by whole columns (rows cells) when handleKeys scrolls the grid page.
     */
    private int firstVisibleCell;  // index of the first visible cell
	/**
	* Upper limit of the area in which the box is placed.
	*/
	int bottom;
	/**
	* How many blank pixels to leave at the bottom of the window.
	*/
	private int bottomMargin;
    private int titleType;     // title type
    private int availableHeight;          // height available for the panel
	/**
	 * Width of the entrant-name column of the standings, set in layout for screen 300; the points
	 * column uses the same width.
	 */
	private int labelWidth;
	/**
	 * Width of each of the five number columns of the standings. On screens narrower than 176,
	 * drawTable recomputes it for every column from the header text.
	 */
	private int columnWidth;
	/**
	 * Used as a row height, not a width: 16 in screen 300 and 32 in screens 302 and 303. Table
	 * rows, the second choice row and the footer box all step by it.
	 */
	private int boxWidth;
	/**
	 * Vertical offset of text inside a row, derived in layout from the row height and
	 * canvas.lineHeight.
	 */
	int textBaseline;
	/**
	 * Row count of the table panel: standings rows plus the header row in 300, the eight
	 * first-round rows of the bracket in 301, and the choice rows in 302 and 303.
	 */
	private int labelWidth2;
	/**
	 * Position of the selected entrant's glyph found during the last drawTable pass. The blinking
	 * mark at the end of drawTable uses it while hasHit is set, and the input handlers clear
	 * hasHit whenever the view changes.
	 */
	private int hitX;
	private int hitY;
	/**
	 * Standings row of the selected entrant, used for the blinking label drawn on narrow screens
	 * in screen 300.
	 */
	private int markedRow;
	private boolean hasHit;
	/**
	 * Sprites loaded in modes 120 and 191; enterMode sets both to null on every mode change.
	 */
	Sprite runSprite;
	Sprite keeperSprite;
	/**
	 * First standings row shown in screen 300. Up and down move it by itemHeight rows, and layout
	 * resets it to 0.
	 */
	private int listTop;
	/**
	 * Horizontal pan of the bracket in screen 301, kept from viewportWidth - boxWidth2 up to 0 and
	 * added to every bracket x.
	 */
	private int bracketScrollX;
    private int bracketScrollY;  // half the overflow of the panel over the viewport
	/**
	 * Sixteen entrant ids that setup copies into cellMap when stateValues[58] is 147.
	 */
	private byte[] formationRow;
	/**
	 * Highlighted row of the item list and of the 120, 160 and 191 pickers; commands[commandIndex]
	 * is its command.
	 */
	public int commandIndex;

    /** 数字输入后自动移到下一位的计时 */
    private int digitDelay;

    // --- item list state ---
    private int listLeft;
    /**
     * Geometry of the sliding item list, filled by setItems and read by updateSelection,
     * drawScreen and the sound-label update of mode 7.
     */
    private int listY;
    private int listWidth;
    private int listHeight;
    private int visibleCount;   // number of items shown at once
    private int firstVisible;   // index of the first visible item
    private int firstItemY;        // y of the first visible item
    private int linePitch;      // vertical distance between two items
    private int listOffset;
    /**
     * Sixth drawText argument used for the selected list row; the other rows pass fontHeight.
     */
    private int selectedFontHeight;
    private int fontHeight;
    private int itemSpacing;
    /**
     * 1 centres item text, 2 right-aligns it and any other value left-aligns it at listLeft +
     * hintHeight. setItems always sets 1.
     */
    private int alignMode;
    /**
     * Horizontal inset used in every item-width test and x position. setItems first sets it to
     * defaultWidth and then to 0.
     */
    private int hintHeight;
    /**
     * Set to canvas.lineHeight by setItems. It is kept free above and below the rows for the "{"
     * and "}" scroll marks.
     */
    private int hintGap;

    // width in pixels of each item
    private int[] textWidths;
    // x position of each item's text
    private int[] itemX;
    // the item strings
    String[] items;

    // list animation state (items slide in from the right)
    private boolean animating;
    /**
     * Used by drawPitch to place the title right-aligned, and as a starting value of hintHeight in
     * setItems.
     */
    private int defaultWidth = 36;
    private int firstRow = 0;
    private int lastRow;        // ticks since the marquee last started or turned
    /**
     * Width of "W", measured in setItems. It is kept free at the end of a scrolling item, so the
     * marquee turns back a little before the text's end reaches the edge.
     */
    private int marqueeStart;
    /**
     * Current marquee step, pulseStep or its negative; its sign gives the scroll direction.
     */
    private int scrollStep;
    private int pulseTick;      // marquee scroll offset of the selected item
    /**
     * Pixels the marquee moves per update.
     */
    private int pulseStep = 2;
    /**
     * Updates to wait at each end before the marquee moves again.
     */
    private int pauseLimit = 12;

    private int animFrames;     // index of the item currently sliding in
    /**
     * x offset of the item sliding in. It starts at the screen width and drops by animSpeed on
     * each update.
     */
    private int animPos;
    private int animSpeed = 80;
	private int frameCount;
	
	/* More layout state */
	int boxX;
	int boxY;
	int boxWidth2;
	int boxHeight;
	/**
	 * Second rectangle under the panel, kept for a preview area in modes 120, 128 and 190.
	 */
	int previewX;
	int previewY;
	int previewWidth;
	int previewHeight;

	/**
	 * Allocates fixed tables: 56 standings rows of 7 values, a score per row, 30 bracket slots and
	 * 16 formation ids. loadTables must run before any mode reads entryCount or the per-entrant
	 * tables.
	 */
	public Dialog(GameScreen screen) {
		canvas = screen;
		commands = new int[16];
		cells = new short[56][7];
		assignments = new byte[56];
		data = new byte[30];
		formationRow = new byte[16];
		// The bottom bar height set here feeds bottomMargin through setTitle.
		canvas.bottomBarHeight = 16;
		frameCount = 0;
		loadTables();
		int i = screen.width;
		int j = screen.height;
		int k = defaultSel;
		// The list bar images are loaded before every setItems call.
		screen.loadImage("MBAR");
		screen.loadImage("MSEL");
		// With null items, setItems only resets the geometry and the slide-in state.
		setItems(0, 0, i, j, null, 4, 0, 0, 4, k, 0);
	}

	/**
	 * Switches to mode i and builds its screen. It first resets the cursor, the answer flags, the
	 * viewport, the bracket pan, the sprites, the hints and the title, then runs the set-up for
	 * that mode. Most branches return early; modes 500, 140 and 191 can reach setHints(93, 27, -1)
	 * at the end.
	 */
	public final void enterMode(int i) {
		mode = i;
		cursor = 0;
		active = false;
		busy = false;
		hasHit = false;
		// The canvas width and height serve as the full screen size for the viewport and
		// every layout below.
		canvas.viewportX = 0;
		canvas.viewportY = 0;
		canvas.viewportWidth = canvas.width;
		canvas.viewportHeight = canvas.height;
		bracketScrollX = 0;
		bracketScrollY = 0;
		int j = 0;
		// A tenth of the screen width, taken off the list width in the menu modes.
		int k = canvas.width * 10 / 100;
		runSprite = null;
		keeperSprite = null;
		canvas.setHints(-1, -1, -1);
		setTitle(0, "");
		// Mode 3 hands over to canvas state 5 at once, with no layout.
		if (mode == 3) {
			canvas.changeState(5);
			return;
		}
		// Sound choice on the first start: stateValues[2] keeps the chosen sound mode, and update
		// case 5 writes it.
		if (mode == 5) {
			// A stored sound mode of 0 means none has been chosen yet, so 1 is used and text 0 is
			// shown.
			if (canvas.stateValues[2] == 0) {
				canvas.soundMode = 1;
				canvas.setHints(1, 2, -1);
				showText(0, true);
			} else {
			canvas.soundMode = canvas.stateValues[2];
			canvas.setHints(-1, 27, -1);
			}
		} else if (mode == 6)
			helpLines = canvas.wrapText(canvas.getText(127), canvas.width - 8, 0);	  
		
		// Main menu. One label and one command per row; the row for command 500 appears only when
		// stateValues[7] is not 0.
		if (mode == 7) {
			canvas.playMusic(0);
			// k1 counts the rows: 3, plus 1, plus 1 when slot 7 is set, plus 3, which gives 7 or
			// 8, matching the labels filled below.
			int k1 = 3;
			k1++;
			if (canvas.stateValues[7] != 0)
				k1++;
			k1++;
			k1++;
			k1++;
			int i2;
			String labels[] = new String[k1];
			int l1 = 0;
			labels[l1] = canvas.getText(3);
			commands[l1] = 190;
			l1++;
			labels[l1] = canvas.getText(6);
			commands[l1++] = 140;
			labels[l1] = canvas.getText(4);
			commands[l1++] = 120;
			if (canvas.stateValues[7] != 0) {
				labels[l1] = canvas.getText(195);
				commands[l1++] = 500;
			}
			labels[l1] = canvas.getText(7);
			commands[l1++] = 150;
			labels[l1] = canvas.getText(8);
			commands[l1++] = 160;
			labels[l1] = canvas.getText(9);
			commands[l1++] = 170;
			labels[l1] = canvas.getText(10);
			// The last row is written without advancing l1.
			commands[l1] = 180;
			// savedPageY is the scroll that mode 160 restores; opening the main menu resets it.
			canvas.savedPageY = 0;
			// Turns the remembered command into its row, so setItems starts on it; 0 when no row
			// carries that command.
			selectByValue(defaultSel);
			i2 = canvas.width - k;
			int height = canvas.height;
			int j2 = defaultSel;
			canvas.loadImage("MBAR");
			canvas.loadImage("MSEL");
			setItems(0, 0, i2, height, labels, 4, 0, 0, 4, j2, 0);
			return;
		} else
		if (mode == 500) {
			// Score menu: shows the score saved in slot 441 and offers commands 501 and 502 under
			// a box of four text lines.
			canvas.scoreDisplay = canvas.stateValues[441];
			int k1 = 2;
			String labels[] = new String[k1];
			int i3 = 0;
			labels[i3] = canvas.getText(197);
			commands[i3] = 501;
			i3++;
			labels[i3] = canvas.getText(196);
			commands[i3++] = 502;
			
			setTitle(1, canvas.getText(195));
			boxX = 16;
			boxWidth2 = canvas.width - (boxX << 1);
			boxHeight = canvas.lineHeight << 2;
			// Centres the four-line box together with room for four list rows below it, clamped so
			// it never starts above bottom.
			boxY = bottom + (canvas.height - bottom - boxHeight - (linePitch << 2) >> 1);
			boxY = boxY >= bottom ? boxY : bottom;
			selectByValue(defaultSel); 
			
			// Up to a height of 160, the list sits below the box, above the bottom bar. Taller
			// screens give the list all the height below the box.
			if (canvas.height <= 160) {
				int wb = canvas.width - (k);
				int hb = canvas.height - boxY - boxHeight - canvas.bottomBarHeight;
				int niu = defaultSel;
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, boxY + boxHeight, wb, hb, labels, 4, 0, 0, 4, niu, 0);	
			} else {
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, boxY + boxHeight, canvas.width - (k), canvas.height - boxY - boxHeight, labels, 4, 0, 0, 4, defaultSel,
					0);
			}
			// On screens 120 high or less, the hints stay cleared as they were set at the top of
			// enterMode.
			if (canvas.height <= 120)
				return;
		} else if (mode == 503) {
			// Screen for a fetched list, with a title and one hint only.
			setTitle(1, canvas.getText(195));
			canvas.setHints(-1, 27, -1);
			cursor = 0;
			return;
		} else if (mode == 507) {
			// Name editor: blanks saveBuffer, then copies the stored itemText over its start so
			// editing resumes from the saved name. saveBuffer must be at least as long as
			// itemText, or setCharAt throws.
			cursor = 0;  
			
			for (int i5 = 0; i5 < canvas.saveBuffer.length(); i5++) 
				canvas.saveBuffer.setCharAt(i5, ' '); 
			
			for (int i6 = 0; i6 < canvas.itemText.length(); i6++) {
				canvas.saveBuffer.setCharAt(i6, canvas.itemText.charAt(i6)); 
			} 
			
			helpLines = canvas.wrapText(canvas.getText(230), canvas.width - 16, 0);
			canvas.setHints(-1, 27, -1);
			return;
		}
		
		else if (mode == 506) {
			// Number editor, prepared like the name editor from labelText; cursor starts at
			// position 0.
			cursor = "".length();

			helpLines = canvas.wrapText(canvas.getText(194), canvas.width - 16, 0);

			for (int i12 = 0; i12 < canvas.saveBuffer.length(); i12++) 
				canvas.saveBuffer.setCharAt(i12, ' '); 
			
			for (int i13 = 0; i13 < canvas.labelText.length(); i13++) {
				canvas.saveBuffer.setCharAt(i13, canvas.labelText.charAt(i13)); 
			} 

			canvas.setHints(-1, 27, -1);
			return;
		}
		
		else if (mode == 120) {
			// Profile screen: loads the stored profile values from stateValues, then sets up a
			// picker whose rows run commands 125, 126 and 127.
			int k2 = 0;
			canvas.minuteCounter = canvas.stateValues[7];
			canvas.playerIcon = canvas.stateValues[8];
			canvas.pendingChoice = canvas.stateValues[51];
			canvas.upgradeLevelA = canvas.stateValues[9];
			canvas.upgradeLevelB = canvas.stateValues[10];
			// Slot 53 packs two values: the bits above 8 give totalCount and the low byte gives
			// winPercentA. Mode 128 resets it to 513, which gives 2 and 1.
			canvas.totalCount = canvas.stateValues[53] >> 8;
			canvas.winPercentA = canvas.stateValues[53] & 0xff;
			formationReader = canvas.openReader("PM");
			// Slot 11 holds the name length and the slots from 12 on hold its characters, as mode
			// 128 wrote them.
			int l3 = canvas.stateValues[11];
			
			canvas.playerName = "";
			for (int j4 = 0; j4 < l3; j4++){
				canvas.playerName += (char)canvas.stateValues[j4 + 12];
			}
			
			canvas.playerInitials = "";
			// Three characters from slot 48 on form the initials that mode 128 copied from
			// cellHints.
			int i4 = 48;
			for (int l5 = 0; l5 < 3; l5++){
				canvas.playerInitials += (char)canvas.stateValues[l5 + i4];
			}
			// nextMode 120 selects the picker handling in update case 120; nextMode 121 is set
			// below when no profile exists yet.
			nextMode = 120;
			commands[k2++] = 125;
			commands[k2++] = 126;
			commands[k2++] = 127;
			selectByValue(defaultSel);
			canvas.setHints(-1, 27, -1);

			if (canvas.height <= 130)
				canvas.setHints(-1, -1, -1);
			// Slot 7 at -1, set by mode 128 for a new profile, hides the third row by dropping k2
			// to 2 and shows hints 245 and 246. update waits for firePressed in that state.
			if (canvas.stateValues[7] == -1) {
				canvas.setHints(245, 246, -1);
				k2--;
			}
			setTitle(1, canvas.getText(4));
			// The box is 80 high, or 64 on short screens, and is centred with room for four
			// 16-pixel rows below it, then clamped to bottom.
			availableHeight = canvas.height - bottom - bottomMargin;
			padding = canvas.width >= 132 ? 8 : 4;
			lineGap = 8;
			itemHeight = 16;
			columns = k2;
			boxX = canvas.width >= 132 ? 16 : 10;
			boxWidth2 = canvas.width - (boxX << 1);
			boxHeight = 80;
			if (canvas.height <= 130)
				boxHeight = 64;
			previewHeight = 0;
			boxY = bottom + (availableHeight - boxHeight - previewHeight - (itemHeight << 2) >> 1);
			boxY = boxY >= bottom ? boxY : bottom;
			if (canvas.height <= 120)
				boxY -= 3;
			// Keeps the remembered row only if it is one of the columns rows; otherwise the first
			// row is selected.
			commandIndex = defaultSel >= columns ? 0 : defaultSel;
			canvas.flashing = true;
			// minuteCounter is slot 7; at 0 there is no profile yet, so saveBuffer is prepared for
			// a name starting with 'A', a preview area is laid out and nextMode becomes 121.
			if (canvas.minuteCounter == 0) {
				
				for (int i10 = 0; i10 < canvas.saveBuffer.length(); i10++) {
					canvas.saveBuffer.setCharAt(i10, ' ');  
				}
				canvas.saveBuffer.setCharAt(0, 'A'); 
				
				canvas.playerIcon = playerDefault; 
				cursor = 0;
				nextMode = 121;
				// Box of one line plus two gaps, and a preview 10 + 2 * lineGap high, centred
				// together; screens below 176 high get a fixed 32-pixel box centred alone.
				boxHeight = 0 + (canvas.lineHeight + 4) + (lineGap << 1);
				previewHeight = 10 + (lineGap << 1);
				boxY = bottom + -4 + (availableHeight - boxHeight - previewHeight - 16 - (lineGap << 1) - (canvas.lineHeight << 1) >> 1);
				if (canvas.height < 176) {
					boxHeight = 32;
					boxY = (bottom + (availableHeight - boxHeight >> 1));
				}
				boxY = boxY >= bottom + canvas.lineHeight ? boxY : bottom + canvas.lineHeight;
				previewX = boxX;
				previewWidth = boxWidth2;
				canvas.setHints(93, 27, -1);
				runSprite = canvas.loadSprite("P_RUN", 0, 0, 32, 32, 1);
				runSprite.setEnabled(true);
				keeperSprite = canvas.loadSprite("G_WALK", 0, 0, 32, 32, 1);
				keeperSprite.setEnabled(true);
				// The player image is recoloured with a key made from the first entrant's label
				// plus "1"; when that gives null, the key "PLAYER1" is used.
				runSprite.imageName = canvas.loadRecoloredImage("PLAYER", cellHints[0] + "1");
				if (runSprite.imageName == null)
					runSprite.imageName = canvas.loadRecoloredImage("PLAYER", "PLAYER1");
				keeperSprite.imageName = canvas.loadImage("GOALKEEPER");
			} else {
				String s1;
				// pendingChoice packs three characters in bits 8 to 15, 16 to 23 and 24 to 31.
				// When it is not -1 they form the recolour key; otherwise the stored initials are
				// used.
				if (canvas.pendingChoice != -1)
					s1 = "" + (char)(canvas.pendingChoice >> 8 & 0xff) + (char)(canvas.pendingChoice >> 16 & 0xff) + (char)(canvas.pendingChoice >>> 24) + "";
				else
					s1 = canvas.playerInitials;
				
				runSprite = canvas.loadSprite("P_RUN", 0, 0, 32, 32, 1);
				runSprite.setEnabled(true);
				keeperSprite = canvas.loadSprite("G_WALK", 0, 0, 32, 32, 1);
				keeperSprite.setEnabled(true);
				runSprite.imageName = canvas.loadRecoloredImage("PLAYER", s1 + "1");
				if (runSprite.imageName == null)
					runSprite.imageName = canvas.loadRecoloredImage("PLAYER", "PLAYER1");
				keeperSprite.imageName = canvas.loadImage("GOALKEEPER");
			}
			return;
		} else {
			// New game: resets slots 7, 51 to 58 and 441, sets the name slots 442 to 457 to 32,
			// the code of a space, and saves. Only when nextMode is 128 is the entrant grid laid
			// out afterwards.
			if (mode == 128) {
				canvas.setHints(93, 27, -1);
				canvas.stateValues[7] = 0;
				canvas.stateValues[54] = 0;
				canvas.stateValues[55] = 0;
				canvas.stateValues[56] = 0;
				canvas.stateValues[57] = 0;
				canvas.stateValues[53] = 513;
				canvas.stateValues[52] = 0;
				canvas.stateValues[58] = 0;
				canvas.stateValues[51] = -1;
				canvas.itemText = "";
				canvas.labelText = "";
				canvas.scoreDisplay = 0;
				canvas.stateValues[441] = 0;
				for (int l2 = 0; l2 < 5; l2++)
					canvas.stateValues[l2 + 442] = 32;
				for (int i3 = 0; i3 < 11; i3++)
					canvas.stateValues[i3 + 447] = 32;
				canvas.fillState();
				// nextMode 128 means the grid is wanted now. Otherwise 120 is kept, and any other
				// value becomes -1, so update asks with text 206.
				if (nextMode == 128) {
					setTitle(1, canvas.getText(69));
					padding = 6;
					lineGap = 5;
					boxX = canvas.width >= 132 ? 16 : 10;
					boxWidth2 = canvas.width - (boxX << 1);
					// The shift applies to the whole sum: (width of ">" + padding) * 2, room for
					// one page arrow on each side.
					int arrowWidth = canvas.measureText(">", 0) + padding << 1;
					// Each grid column takes 12 pixels for the glyph plus padding. With boxWidth2
					// 144, padding 6 and an arrow 6 wide, arrowWidth is 24 and columns is (144 -
					// 24) / 18 = 6.
					columns = (boxWidth2 - arrowWidth) / (12 + padding);
					rows = canvas.height < 160 ? 2 : 4;
					// Each grid row is 10 pixels plus lineGap, with one lineGap above the first
					// row.
					boxHeight = lineGap + rows * (10 + lineGap);
					availableHeight = canvas.height - bottom - bottomMargin;
					previewX = boxX;
					previewWidth = boxWidth2;
					previewHeight = (canvas.lineHeight + lineGap) << 1;
					previewHeight += 2;
					// Box and preview are centred together; on screens below 120 high both move up
					// slightly.
					boxY = bottom + (availableHeight - boxHeight - previewHeight >> 1);
					boxY = canvas.height >= 120 ? boxY : boxY - 4;
					previewY = boxY + boxHeight + lineGap;
					previewY = canvas.height >= 120 ? previewY : previewY - 2;
					canvas.flashing = true;
					cursor = 0;
					colScroll = 0;
					itemHeight = 0;
					firstVisibleCell = 0;
				} else {
					if (nextMode == 120)
						return;
					nextMode = -1;
				}
				return;
			} else
			if (mode == 127) {
				// Unlock viewer: columns counts the set bits among the low four bits of slot 52,
				// and cursor starts at the lowest set bit. The search needs at least one bit set;
				// mode 120 enters this mode only when slot 52 is above 0.
				cursor = 0;
				columns = 0;
				for (int i1 = 0; i1 < 4; i1++){
					if ((canvas.stateValues[52] & 1 << i1) != 0){
						columns++;
					}
				}
				while ((canvas.stateValues[52] & 1 << cursor) == 0){
					cursor++;
				}
				setTitle(1, canvas.getText(50));
				availableHeight = canvas.height - bottom - bottomMargin;
				padding = canvas.width <= 132 ? 4 : 8;
				lineGap = canvas.height >= 160 ? 8 : 2;
				boxX = canvas.width <= 132 ? 10 : 16;
				boxWidth2 = canvas.width - (boxX << 1);
				// Text 72 + cursor describes the item at that bit; update rewraps it when the
				// cursor moves.
				helpLines = canvas.wrapText(canvas.getText(72 + cursor), boxWidth2 - 16, 0);
				// Room for the text plus one extra line, and eight gaps.
				boxHeight = (canvas.lineHeight + 2) * (helpLines.length + 1) + (lineGap << 3) - 2;
				boxY = bottom + (availableHeight - boxHeight >> 1);
				canvas.flashing = true;
				canvas.setHints(-1, 27, -1);
				return;
			} else
			if (mode == 140) {
				// Tournament menu with a single row for command 141. selectedA is the player's
				// entrant stored in slot 8.
				canvas.playMusic(0);
				canvas.selectedA = canvas.stateValues[8];
				int i5 = 1;
				String labels[] = new String[i5];
				int i9 = 0;
				labels[i9] = canvas.getText(29);
				commands[i9++] = 141;
				selectByValue(defaultSel);
				int j9 = canvas.width - k;
				int height = canvas.height - canvas.bottomBarHeight;
				int k10 = defaultSel;
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, 0, j9, height, labels, 4, 0, 0, 4, k10, 0);
			} else
			
			if (mode == 141) {
				// Tournament view. Slot 60 is set to 141 so that mode 191 picks its subtitle and
				// save slot, and slot 79 gives the screen to resume.
				canvas.playMusic(0);
				setTitle(1, canvas.getText(29));
				canvas.stateValues[60] = 141;
				canvas.fillState();
				nextMode = canvas.stateValues[79];
				// A stored pairing screen (302 or 303) is replaced by the screen for the current
				// round, the bracket after round 3 and the standings otherwise, unless defaultSel
				// is 191, which selectCurrent leaves after mode 191 has run.
				if (defaultSel != 191 && (nextMode == 302 || nextMode == 303)) {
					if (awayKind > 3)
						nextMode = 301;
					else
						nextMode = 300;
				}
				// Slot 79 at 200 is written by mode 191 when a match starts, so this branch runs
				// after the match returns.
				if (nextMode == 200) {
					// When slot 420 is 1, the same pairing goes straight back to canvas state 200
					// with its labels and ratings.
					if (canvas.stateValues[420] == 1) {
						canvas.labelA = cellHints[canvas.selectedA];
						canvas.boardColumn = cellValues[canvas.selectedA];
						canvas.selectedB = canvas.stateValues[421];
						canvas.labelB = cellHints[canvas.selectedB];
						canvas.boardSize = cellValues[canvas.selectedB];
						canvas.resetPending = true;
						canvas.changeState(200);
						return;
					}
					// Otherwise the saved tournament is restored, the screen to resume is set to
					// the results (303) and saved, advanceStage plays the round using the match
					// score held in canvas.scoreA and canvas.scoreB, and pack saves the outcome.
					boolean flag = false;
					setup(77, 59, flag);
					canvas.stateValues[79] = 303;
					canvas.fillState();
					advanceStage(77);
					pack();
					cursor = 0;
					if (nextMode != 301) {
						// Finds the group holding selectedA. cursor ends as the group index (i >>
						// 2) of the first matching cellMap entry, or 3 when none matches.
						for (int i9 = 0; i9 < 16; i9++) {
							cursor = i9 >> 2;
							if (canvas.selectedA == cellMap[cursor][i9 % 4])
								break;
						}
					}

					nextMode = canvas.stateValues[79];
					// In the knockout rounds the cursor becomes the first slot of the block of
					// four that holds selectedA, counted from slot 16 (24 with two groups). For
					// example, selectedA in data[22] gives 6, rounded down to 4.
					if (awayKind >= 4 && nextMode == 303) {
						cursor = 0;
						int j2 = 0;
						if (codeLength == 2)
							j2 = 24;
						else
						if (codeLength == 4)
							j2 = 16;
						for (cursor = 0; j2 + cursor < data.length; cursor++){
							if (canvas.selectedA == data[j2 + cursor]){
								break;
							}
						}

						// round down to the first entry of its group of four
						cursor >>= 2;
						cursor <<= 2;
					}
					// Lays out the table for the screen now in nextMode, with flashing set so only
					// the frame shows at first.
					layout(nextMode, true);
					canvas.setHints(93, -1, -1);
					return;
				}
				cursor = 0;
				// Same group search as above, for returns that are not from a match.
				for (int i6 = 0; i6 < 16; i6++) {
					cursor = i6 >> 2;
					if (canvas.selectedA == cellMap[cursor][i6 % 4])
						break;
				}
				if (awayKind >= 4 && nextMode == 302) {
					cursor = 0;
					int j2 = 0;
					if (codeLength == 2)
						j2 = 24;
					else
					if (codeLength == 4)
						j2 = 16;
					for (cursor = 0; j2 + cursor < data.length; cursor++){
						if (canvas.selectedA == data[j2 + cursor]){
							break;
						}
					}

					// round down to the first entry of its group of four
					cursor >>= 2;
					cursor <<= 2;
				}
				canvas.setHints(93, 27, -1);
				layout(nextMode, true);
				return;
			} else {
				if (mode == 150) {
					setTitle(2, "");
					// About text 201, wrapped for drawItems.
					helpLines = canvas.wrapText(canvas.getText(201), canvas.width - 24 - (boxX << 1), 0);
					canvas.setHints(-1, 27, -1);
					return;
				} else
				if (mode == 152 || mode == 166) {

					int i6 = 0;
					setTitle(1, canvas.getText(14));
					// Shows text 201 again, with title 14 and a narrower wrap.
					helpLines = canvas.wrapText(canvas.getText(201), canvas.width - 24 - (boxX << 1), 0);
					canvas.setHints(-1, 27, -1);
					return;
				} else if (mode == 151){
					return;
				} else
				if (mode == 160) {
					int j6 = 0;
					// Settings: loads level, difficulty and sound mode from slots 3, 4 and 2, and
					// lists commands 161, 162, 163 and 166.
					canvas.level = canvas.stateValues[3];
					canvas.difficulty = canvas.stateValues[4];
					canvas.soundMode = canvas.stateValues[2];
					commands[j6++] = 161;
					commands[j6++] = 162;
					commands[j6++] = 163;
					commands[j6++] = 166;
					selectByValue(defaultSel);
					setTitle(1, canvas.getText(8));
					padding = 8;
					itemHeight = 16;
					boxX = canvas.width >= 176 ? 16 : 10;
					columns = 4;
					boxWidth2 = canvas.width - (boxX << 1);
					// The box starts as four 16-pixel rows.
					boxHeight = itemHeight * columns;
					canvas.flashing = true;
					cursor = 0;
					canvas.menuScroll = defaultSel == 7 ? 0 : canvas.savedPageY;
					commandIndex = defaultSel >= columns ? 0 : defaultSel;
					// visibleRows is the box height in 16-pixel rows minus two, and never below 2.
					// When the box is taller than the free height minus 6, it shrinks to
					// (visibleRows + 2) * 16; for example a free height of 70 gives 64 / 16 - 2 =
					// 2 rows and a 64-pixel box.
					canvas.visibleRows = boxHeight / 16 - 2;
					canvas.visibleRows = canvas.visibleRows >= 2 ? canvas.visibleRows : 2;
					if (boxHeight > canvas.height - bottom - bottomMargin - 6) {
						boxHeight = canvas.height - bottom - bottomMargin - 6;
						canvas.visibleRows = boxHeight / 16 - 2;
						canvas.visibleRows = canvas.visibleRows >= 2 ? canvas.visibleRows : 2;
						boxHeight = canvas.visibleRows + 2 << 4;
						boxY = (canvas.height - boxHeight >> 1) - 3;
					}
					// Centres the box in the free height between the title and the bottom margin.
					boxY = bottom + (canvas.height - bottom - bottomMargin - boxHeight >> 1);
					canvas.setHints(-1, 27, -1);
					return;
				} else
				if (mode == 170) {
					helpLines = canvas.wrapText(canvas.getText(200), canvas.width - 8, 0);
					setTitle(2, "");
					canvas.setHints(-1, 27, -1);
					return;
				} else
				if (mode == 180) {
					setTitle(2, "");
					showText(202, true);
					return;
				} else
				if (mode == 190) {
					// Free match: selectedA at -1 means the first pick is still to be made,
					// selectedB starts as a random entrant, and both scores are reset.
					canvas.selectedA = -1;
					canvas.selectedB = canvas.nextRandom(playerDefault + 1);
					canvas.scoreA = 0;
					canvas.scoreB = 0;
					setTitle(1, canvas.getText(69));
					padding = 6;
					lineGap = 5;
					boxX = canvas.width < 176 ? 10 : 12;
					boxWidth2 = canvas.width - (boxX << 1);
					// Same grid geometry as mode 128: arrows on both sides and 12 + padding pixels
					// per column.
					int arrowWidth = canvas.measureText(">", 0) + padding << 1;
					columns = (boxWidth2 - arrowWidth) / (12 + padding);
					rows = canvas.height < 182 ? 2 : 4;
					boxHeight = lineGap + rows * (10 + lineGap);
					availableHeight = canvas.height - bottom - bottomMargin;
					previewX = boxX;
					previewWidth = boxWidth2;
					// Screens 182 high or more get four grid rows, and the preview 8 pixels below
					// the box; shorter screens get two rows, with the box clamped near bottom.
					if (canvas.height >= 182) {
						previewHeight = (canvas.lineHeight + lineGap) << 1;
						previewHeight += 2;
						boxY = bottom + (availableHeight - boxHeight - 16 - (previewHeight << 1) - canvas.lineHeight - 4 >> 1);
						previewY = boxY + boxHeight + 8;
					} else {
						previewHeight = (canvas.lineHeight + lineGap) << 1;
						previewHeight += 2;
						boxY = bottom + (availableHeight - boxHeight - 16 - (previewHeight << 1) - canvas.lineHeight - 4 >> 1);
						boxY = boxY > bottom ? boxY : bottom - 2;
						previewY = boxY + boxHeight + 2 + 1;
					}
					canvas.flashing = true;
					cursor = 0;
					colScroll = 0;
					itemHeight = 0;
					firstVisibleCell = 0;
					canvas.setHints(93, 27, -1);
					if (canvas.height < 120)
						canvas.setHints(-1, -1, -1);
					return;
				} else if (mode == 191) {
					// Match set-up: loads the running sprite, takes the opponent's formation into
					// cursorRow and a random value into cursorCol, and offers the two pickers 125
					// and 126.
					runSprite = canvas.loadSprite("P_RUN", 0, 0, 32, 32, 1);
					runSprite.setEnabled(true);
					runSprite.imageName = canvas.loadImage("PLAYER");
					canvas.cursorRow = teamFormations[canvas.selectedB];
					canvas.cursorCol = canvas.nextRandom(7);
					formationReader = canvas.openReader("PM");
					commands[0] = 125;
					commands[1] = 126;
					columns = 2;
					// The subtitle follows the state that led here, stored in slot 60.
					switch(canvas.stateValues[60]) {
					case 147: 
						subtitle = canvas.getText(29);
						break;
					
					case 141:
						subtitle = canvas.getText(29);
						break;

					case 143:
						subtitle = canvas.getText(31);
						break;

					case 144:
						subtitle = canvas.getText(32);
						break;

					case 146:
						subtitle = canvas.getText(30);
						break;

					case 145:
						subtitle = null;
						break;
				 
					// An unknown origin shows text 3 and rewrites slot 60 to 7, so the start of
					// the match in update saves nothing.
					default: 
						subtitle = canvas.getText(3);
						canvas.stateValues[60] = 7;
						break; 
					}
					setTitle(1, subtitle);
					availableHeight = canvas.height - bottom - bottomMargin;
					padding = canvas.width >= 132 ? 8 : 4;
					lineGap = 8;
					itemHeight = 16;
					boxX = canvas.width >= 132 ? 16 : 10;
					boxWidth2 = canvas.width - (boxX << 1);
					boxHeight = 80;
					if (canvas.height <= 130)
						boxHeight = 64;
					// Leaves room for four 16-pixel rows under the box; if that would reach the
					// bottom bar, the box is centred alone.
					boxY = bottom + (availableHeight - boxHeight - (itemHeight << 2) >> 1) + 2;
					boxY = boxY + boxHeight + (itemHeight << 2) <= (canvas.height - canvas.bottomBarHeight) ? boxY
							: (bottom + (availableHeight - boxHeight >> 1)) + 2;
					canvas.flashing = true;
					commandIndex = 0;
					// On screens below 120 high the hints stay cleared and the box moves down one
					// line.
					if (canvas.height < 120) {
						canvas.setHints(-1, -1, -1);
						boxY += canvas.lineHeight;
						return;
					}
				} else {
					return;
				}
			}
		}
		canvas.setHints(93, 27, -1);
	}

    /**
     * 绘制可上下滚动的列表
     *
     * @param offsetX   为 0 且屏幕较矮时压缩边框
     * @param drawFrame 绘制边框
     */
    public final void drawItems(Graphics g, int offsetX, boolean drawFrame) {
        // Each help line takes lineHeight + 2; the total drops the 2-pixel gap after the last
        // line.
        int listHeight = this.canvas.lineHeight + 2;
        int endIndex;
        int listTrueHeight = (endIndex = this.helpLines.length) * listHeight - 2;
        // Free height, less one line of padding, the title area and the bottom margin.
        int height = this.canvas.height - listHeight - this.bottom - this.bottomMargin;
        int boxOffsetY;
        int clipHeight;
        if (listTrueHeight > height) {
            // Centers a whole number of rows. Example: height 208, bottom and bottomMargin 20,
            // lineHeight 14 gives listHeight 16, height 152 (9 rows = 144), centeredY
            // 20+(168-144>>1) = 32.
            int centeredY = this.bottom + (this.canvas.height - this.bottom - this.bottomMargin - height / listHeight * listHeight >> 1);
            // The box never starts above bottom.
            boxOffsetY = centeredY < this.bottom ? this.bottom + 2 : centeredY;
            boxOffsetY += 2;
            clipHeight = height;
            if (this.canvas.height <= 160 && offsetX == 0) {
                boxOffsetY -= this.bottomMargin >> 1;
                clipHeight += 8;
            }
        } else {
            // When the text fits, it is centred, with half a line of padding above and below.
            boxOffsetY = this.bottom + (height - listTrueHeight >> 1);
            clipHeight = listTrueHeight + listHeight;
        }
        // The frame spans the screen width less 5 pixels on each side.
        if (drawFrame) {
            this.canvas.fillBox(g, 5, boxOffsetY, this.canvas.width - 10,
                    clipHeight, this.canvas.colorAccent);
            g.setColor(this.canvas.colorBorder);
            g.drawRect(5, boxOffsetY, this.canvas.width - 10 - 1, clipHeight - 1);
        }
        // First text line sits one full line below the box top when scrolling, leaving room for
        // the up mark, and half a line below otherwise.
        int listTop = boxOffsetY + (listTrueHeight > height ? listHeight + 1 : (listHeight >> 1) + 1);
        // 列表过长时留出上下箭头的位置
        int endY = height - (listTrueHeight > height ? (listHeight << 1) : 0);
        int index;
        // Scrolling is active only when the text is taller than the space left after the two arrow
        // lines; up and down then move cursor by one line and are consumed.
        if (listTrueHeight > endY) {
            // 向上滚动
            if (this.canvas.upPressed || this.canvas.key2) {
                this.canvas.upPressed = this.canvas.key2 = false;
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            }
            // Lines per page; for example endY 120 with lineHeight 14 (a 16-pixel pitch) gives 7.
            int visibleCount = endY / listHeight;
            // 向下滚动
            if (this.canvas.downPressed || this.canvas.key8) {
                this.canvas.downPressed = this.canvas.key8 = false;
                this.cursor++;
                // Clamps cursor, the scroll offset here, so the last page stays full.
                if (this.cursor >= this.helpLines.length - visibleCount) {
                    this.cursor = this.helpLines.length - visibleCount;
                }
            }
            // Draws the page from cursor to cursor + visibleCount - 1.
            endIndex = visibleCount + this.cursor;
            index = this.cursor;
        } else {
            // Without scrolling, every line is drawn from 0 and the offset is reset.
            index = 0;
            this.cursor = 0;
        }
        // "{" marks hidden lines above; "}" is drawn after the loop when it stopped before the
        // last line.
        if (this.cursor > 0) {
            this.canvas.drawText(g, "{", 0, listTop - listHeight + 3, 0, 16, 1, this.canvas.width - this.canvas.measureText("{", 0));
        }
        for (; index < endIndex; index++) {
            this.canvas.drawText(g, this.helpLines[index], 0, listTop, 0, 16, 1, this.canvas.width - this.canvas.measureText(this.helpLines[index], 0));
            listTop += listHeight;
        }
        if (index != this.helpLines.length) {
            this.canvas.drawText(g, "}", 0, listTop - 2, 0, 16, 1, this.canvas.width - this.canvas.measureText("}", 0));
        }
    }

    /**
     * Reports and consumes one press of fire, select or key 5. It returns false with no side
     * effect when none is set; otherwise it calls canvas.release and clears all three flags, so
     * one press acts only once.
     */
    private boolean consumeUpdate() {
        if (!this.canvas.firePressed && !this.canvas.selectPressed && !this.canvas.key5) {
            return false;
        }
        this.canvas.release();
        this.canvas.firePressed = false;
        this.canvas.selectPressed = false;
        this.canvas.key5 = false;
        return true;
    }

    /**
     * 是否选择当前选项
     */
    private boolean selectCurrent() {
        // Records mode on every call, selected or not.
        this.defaultSel = this.mode;
        // Consumes confirmPressed, so it is true once per press. Most modes use it to leave to the
        // screen they came from.
        if (this.canvas.confirmPressed) {
            this.canvas.confirmPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Converts a command value into its row: the first index whose command equals it, or 0. All
     * sixteen entries are searched, including those left from an earlier mode past the current
     * rows.
     */
    private void selectByValue(int newValue) {
        for (int i = 0; i < this.commands.length; ++i) {
            if (this.commands[i] == newValue) {
                this.defaultSel = i;
                return;
            }
        }
        this.defaultSel = 0;
    }

    private void editCharacter(int firstEditableIndex, int lastEditableIndex, boolean numberOnly) {
        // Digit keys write a digit at cursor. Keys 0 to 3 form one else-if chain; 4 to 9 are
        // separate ifs, so several flags set in the same call all write, and the last one stays.
        if (numberOnly) {
            if (this.canvas.key0) {
                this.canvas.key0 = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '0');
            } else if (this.canvas.key1) {
                this.canvas.key1 = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '1');
            } else if (this.canvas.key2) {
                // Keys 2, 4, 5, 6 and 8 double as directions, so their direction flags are cleared
                // too; otherwise the same press would also move the cursor or step the character
                // below.
                this.canvas.key2 = this.canvas.upPressed = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '2');
            } else if (this.canvas.key3) {
                this.canvas.key3 = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '3');
            }
            if (this.canvas.key4) {
                this.canvas.key4 = this.canvas.leftPressed = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '4');
            }
            if (this.canvas.key5) {
                this.canvas.key5 = this.canvas.selectPressed = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '5');
            }
            if (this.canvas.key6) {
                this.canvas.key6 = this.canvas.rightPressed = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '6');
            }
            if (this.canvas.key7) {
                this.canvas.key7 = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '7');
            }
            if (this.canvas.key8) {
                this.canvas.key8 = this.canvas.downPressed = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '8');
            }
            if (this.canvas.key9) {
                this.canvas.key9 = false;
                this.digitDelay = 1;
                this.canvas.saveBuffer.setCharAt(this.cursor, '9');
            }
            // 输入数字后稍等片刻自动移到下一位
            if (this.digitDelay > 0 && this.digitDelay++ > 8) {
                this.canvas.rightPressed = true;
                this.digitDelay = 0;
            }
        }
        // Left moves within firstEditableIndex up to, but not including, lastEditableIndex, and
        // wraps from the first to the last position.
        if (this.canvas.leftPressed) {
            this.canvas.leftPressed = false;
            // 前一项
            if (numberOnly && this.canvas.saveBuffer.charAt(this.cursor - 1 < 0 ? lastEditableIndex - 1 : this.cursor - 1) == ' ') {
                return;
            }
            this.cursor--;
            if (this.cursor < firstEditableIndex) {
                this.cursor = lastEditableIndex - 1;
            }
        }
        if (this.canvas.rightPressed) {
            this.canvas.rightPressed = false;
            // 后一项
            if (numberOnly && this.canvas.saveBuffer.charAt(this.cursor) == ' ') {
                return;
            }
            this.cursor++;
            if (this.cursor >= lastEditableIndex) {
                this.cursor = firstEditableIndex;
            }
        }
        // Up and down step the character through 'A' to 'Z', or '0' to '9' in numeric mode, with a
        // space beyond either end.
        char currentChar = this.canvas.saveBuffer.charAt(this.cursor);
        char lowestChar = 'A';
        char highestChar = 'Z';
        if (numberOnly) {
            lowestChar = '0';
            highestChar = '9';
        }
        // A blank becomes the lowest character. Going past the highest wraps to the lowest at
        // position 0, or in numeric mode when the next digit is filled; otherwise it becomes a
        // blank. For example, 'Z' at position 3 of a name becomes ' '.
        if (this.canvas.upPressed) {
            this.canvas.upPressed = false;
            // 字符加一
            if (currentChar == ' ') {
                currentChar = lowestChar;
            } else if (++currentChar > highestChar) {
                if (this.cursor == 0) {
                    currentChar = lowestChar;
                } else if (numberOnly && this.cursor + 1 < lastEditableIndex
                        && this.canvas.saveBuffer.charAt(this.cursor + 1) != ' ') {
                    currentChar = lowestChar;
                } else {
                    currentChar = ' ';
                }
            }
        }
        // Mirror of up: a blank becomes the highest character, and going below the lowest wraps or
        // blanks by the same rules.
        if (this.canvas.downPressed) {
            this.canvas.downPressed = false;
            // 字符减一
            if (currentChar == ' ') {
                currentChar = highestChar;
            } else if (--currentChar < lowestChar) {
                if (this.cursor == 0) {
                    currentChar = highestChar;
                } else if (numberOnly && this.cursor + 1 < lastEditableIndex
                        && this.canvas.saveBuffer.charAt(this.cursor + 1) != ' ') {
                    currentChar = highestChar;
                } else {
                    currentChar = ' ';
                }
            }
        }
        // The character is written back even when no key changed it.
        this.canvas.saveBuffer.setCharAt(this.cursor, currentChar);
    }

    /**
     * Draws the first charCount characters of saveBuffer spread evenly across the screen, with "{"
     * above and "}" below the cursor position. Blanks show as a short yellow underline.
     */
    void drawBand(Graphics g, int offsetY, int itemHeight, int charCount) {
        int y = offsetY + (itemHeight - this.canvas.lineHeight >> 1);
        // Positions are 8.8 fixed point: 8192 is 32 px. With width 176 and 8 characters, xStep
        // is (112<<8)/7 = 4096 (16 px), so characters sit at x = 32, 48, …, 144. A single
        // character divides by 1 instead of 0.
        int xOffset = 8192, xStep = (this.canvas.width - 64) << 8;
        xStep /= charCount > 1 ? charCount - 1 : 1;
        char charToDraw;
        int textX;
        // The x position advances in 8.8 fixed point, so rounding errors don't add up across
        // characters.
        for (int i = 0; i < charCount; xOffset += xStep, ++i) {
            charToDraw = this.canvas.saveBuffer.charAt(i);
            textX = xOffset >> 8;
            if (i == this.cursor) {
                this.canvas.drawText(g, "{", textX - (this.canvas.measureText("{", 0) >> 1), y - 7, 0, 16, 0, 0);
                this.canvas.drawText(g, "}", textX - (this.canvas.measureText("}", 0) >> 1), y + 9, 0, 16, 0, 0);
                // 当前位闪烁
                if ((this.canvas.frameTimer & 7) < 3) {
                    // -1 marks the cursor character as hidden for this frame, which makes it
                    // blink.
                    textX = -1;
                }
            }
            if (textX != -1) {
                if (charToDraw == ' ') {
                    g.setClip(0, 0, this.canvas.width, this.canvas.height);
                    g.setColor(0xffff00);
                    g.fillRect(textX - 4 + 1, y + this.canvas.lineHeight - 2 + 1, 7, 1);
                } else {
                    String s = "" + charToDraw;
                    textX -= this.canvas.measureText(s, 0) >> 1;
                    this.canvas.drawText(g, s, textX, y, 0, 16, 0, 0);
                }
            }
        }
    }

    /**
     * Paints the tournament screen chosen by nextMode: 302 pairings without scores, 303 pairings
     * with results, 300 standings, 301 bracket and 304 the winner's text. While drawing it sets
     * hitX, hitY and hasHit, which the blinking mark at the end uses.
     */
    void drawTable(Graphics graphics) {
        // drawPitch clears the screen and draws the title before the panel.
        drawPitch(graphics);
        int width = boxWidth2;
        int height = boxHeight;
        int y = boxY;
        // The panel is clamped to the viewport; only a panel too tall moves up to viewportY.
        if (boxWidth2 > canvas.viewportWidth) {
            width = canvas.viewportWidth;
        }
        if (boxHeight > canvas.viewportHeight) {
            height = canvas.viewportHeight;
            y = canvas.viewportY;
        }
        drawPanel(graphics, boxX, y, width, height, true);
        // While canvas.flashing is set, only the empty panel is drawn.
        if (canvas.flashing) {
            return;
        }

        boolean flag = false;
        boolean flag1 = false;
        String s = "";
        // Heading: text 84 plus the group letter ('A' + cursor) in the group rounds, and texts 95
        // to 98 for rounds 4 to 7.
        switch (awayKind) {
            default:
                break;

            case 1:
                /* fall through */
            case 2:
                /* fall through */
            case 3:
                s = (new StringBuffer().append(canvas.getText(84))).append(" ").append((char)(65 + cursor)).toString();
                break;

            case 4:
                s = canvas.getText(95);
                break;

            case 5:
                s = canvas.getText(96);
                break;

            case 6:
                s = canvas.getText(97);
                break;

            case 7:
                s = canvas.getText(98);
                break;
        }
        // The clamped panel position and height are written back into boxY and boxHeight.
        if (nextMode == 302) {
            boxY = y;
            boxHeight = height;
            canvas.drawText(graphics, s, boxX + padding, boxY - canvas.lineHeight - 4, 0, 16, 0, 0);
            // Rows start 3 pixels below the frame. When height exceeds 128 they start 16
            // more below, which leaves room for text 109.
            int i = (boxY + 3) + (canvas.height <= 128 ? 0 : 16);
            // Group rounds pair the four rows of group cursor as 0-1 and 2-3, then 1-2 and 3-0,
            // then 0-2 and 1-3, the same order in which advanceStage plays them.
            switch (awayKind) {
                default:
                    break;

                case 7:
                    // In round 7 the second row shows the two semi-final losers: whichever of
                    // slots 24 and 25 (26 and 27) does not match the finalist in slot 28 (29).
                    byte byte0 = data[24];
                    if (data[28] == data[24]) byte0 = data[25];
                    byte byte1 = data[26];
                    if (data[29] == data[26]) byte1 = data[27];
                    // The final's row changes its sixth drawText value between 16 and 20 every
                    // four frames.
                    paintChoiceRow(graphics, i, data[28], data[29], canvas.getText(88), (canvas.frameTimer & 7) > 3 ? 16 : 20);
                    paintChoiceRow(graphics, i + boxWidth, byte0, byte1, canvas.getText(88), 16);
                    // Text 109 appears above the rows only on screens taller than 128; text 99
                    // goes between the two rows.
                    if (canvas.height > 128)
                        canvas.drawText(graphics, canvas.getText(109), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(109), 0)) >> 1), (i + textBaseline) - 16, 0, 20, 0, 0);
                    canvas.drawText(graphics, canvas.getText(99), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(99), 0)) >> 1), (i + (boxWidth >> 1)) - -textBaseline, 0, 16, 0, 0);
                    break;

                case 1:
                    flag1 = true;
                    paintChoiceRow(graphics, i, cells[cursor * columnCount + 0][0], cells[cursor * columnCount + 1][0], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, cells[cursor * columnCount + 2][0], cells[cursor * columnCount + 3][0], canvas.getText(88), 16);
                    break;

                case 2:
                    flag1 = true;
                    paintChoiceRow(graphics, i, cells[cursor * columnCount + 1][0], cells[cursor * columnCount + 2][0], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, cells[cursor * columnCount + 3][0], cells[cursor * columnCount + 0][0], canvas.getText(88), 16);
                    break;

                case 3:
                    flag1 = true;
                    paintChoiceRow(graphics, i, cells[cursor * columnCount + 0][0], cells[cursor * columnCount + 2][0], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, cells[cursor * columnCount + 1][0], cells[cursor * columnCount + 3][0], canvas.getText(88), 16);
                    break;

                // Round 4 lists four slots per page, from slot 16 with four groups or 24 with two;
                // flag1 allows the page marks except with two groups.
                case 4:
                    byte byte2 = 0;
                    flag1 = true;
                    if (codeLength == 2) {
                        byte2 = 24;
                        flag1 = false;
                    } else if (codeLength == 4) byte2 = 16;
                    paintChoiceRow(graphics, i, data[byte2 + cursor], data[byte2 + cursor + 1], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, data[byte2 + cursor + 2], data[byte2 + cursor + 3], canvas.getText(88), 16);
                    break;

                case 5:
                    // Round 5: with four groups it is already the semi-final in slots 24 to 27;
                    // otherwise it pages through slots 16 to 23.
                    if (codeLength == 4) {
                        paintChoiceRow(graphics, i, data[24], data[25], canvas.getText(88), 16);
                        paintChoiceRow(graphics, i + boxWidth, data[26], data[27], canvas.getText(88), 16);
                        break;
                    }
                    flag1 = true;
                    paintChoiceRow(graphics, i, data[16 + cursor], data[17 + cursor], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, data[16 + cursor + 2], data[16 + cursor + 3], canvas.getText(88), 16);
                    break;

                case 6:
                    paintChoiceRow(graphics, i, data[24], data[25], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, data[26], data[27], canvas.getText(88), 16);
                    break;
            }
            // "<" and ">" blink as page marks in the rounds that have several pages.
            if ((canvas.frameTimer & 7) > 3 && flag1) {
                int k = boxY + (boxHeight - canvas.lineHeight >> 1);
                canvas.drawText(graphics, "<", boxX + (padding << 2), k, 0, 20, 0, 0);
                canvas.drawText(graphics, ">", (boxX + boxWidth2 - (padding << 2)) - canvas.measureText(">", 0), k, 0, 20, 0, 0);
            }
        } else if (nextMode == 303) {
            boxY = y;
            boxHeight = height;
            // If the combined title would reach canvas.width from boxX+padding, only text 90 is
            // shown.
            int l = canvas.measureText((new StringBuffer().append(s).append(" ").append(canvas.getText(90))).toString(), 0);
            String s1 = ((boxX + padding) + l >= canvas.width) ? canvas.getText(90) : (new StringBuffer()).append(s).append(" ").append(canvas.getText(90)).toString();
            canvas.drawText(graphics, s1, boxX + padding, boxY - canvas.lineHeight - 4, 0, 16, 0, 0);
            int j1 = (boxY + 3) + (canvas.height <= 128 ? 0 : 16);
            switch (awayKind) {
                default:
                    break;

                case 7:
                    byte byte3 = data[24];
                    if (data[28] == data[24]) byte3 = data[25];
                    byte byte5 = data[26];
                    if (data[29] == data[26]) byte5 = data[27];
                    // assignments holds each entrant's latest score, written by recordPairing.
                    leftText = (new StringBuffer()).append(" ").append(assignments[data[28]]).append(" : ").append(assignments[data[29]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[byte3]).append(" : ").append(assignments[byte5]).append(" ").toString();
                    paintChoiceRow(graphics, j1, data[28], data[29], leftText, (canvas.frameTimer & 7) > 3 ? 16 : 20);
                    paintChoiceRow(graphics, j1 + boxWidth, byte3, byte5, rightText, 16);
                    if (canvas.height > 128)
                        canvas.drawText(graphics, canvas.getText(109), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(109), 0)) >> 1), (j1 + textBaseline) - 16, 0, 20, 0, 0);
                    canvas.drawText(graphics, canvas.getText(99), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(99), 0)) >> 1), (j1 + (boxWidth >> 1)) - -textBaseline, 0, 16, 0, 0);
                    break;

                case 1:
                    flag1 = true;
                    leftText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 0][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 1][0]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 2][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 3][0]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, cells[cursor * columnCount + 0][0], cells[cursor * columnCount + 1][0], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, cells[cursor * columnCount + 2][0], cells[cursor * columnCount + 3][0], rightText, 16);
                    break;

                case 2:
                    flag1 = true;
                    leftText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 1][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 2][0]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 3][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 0][0]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, cells[cursor * columnCount + 1][0], cells[cursor * columnCount + 2][0], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, cells[cursor * columnCount + 3][0], cells[cursor * columnCount + 0][0], rightText, 16);
                    break;

                case 3:
                    flag1 = true;
                    leftText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 0][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 2][0]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[cells[cursor * columnCount + 1][0]]).append(" : ").append(assignments[cells[cursor * columnCount + 3][0]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, cells[cursor * columnCount + 0][0], cells[cursor * columnCount + 2][0], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, cells[cursor * columnCount + 1][0], cells[cursor * columnCount + 3][0], rightText, 16);
                    break;

                case 4:
                    byte byte6 = 0;
                    flag1 = true;
                    if (codeLength == 2) {
                        byte6 = 24;
                        flag1 = false;
                    } else if (codeLength == 4) byte6 = 16;
                    leftText = (new StringBuffer()).append(" ").append(assignments[data[byte6 + cursor]]).append(" : ").append(assignments[data[byte6 + cursor + 1]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[data[byte6 + cursor + 2]]).append(" : ").append(assignments[data[byte6 + cursor + 3]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, data[byte6 + cursor], data[byte6 + cursor + 1], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, data[byte6 + cursor + 2], data[byte6 + cursor + 3], rightText, 16);
                    break;

                case 5:
                    if (codeLength == 4) {
                        leftText = (new StringBuffer()).append(" ").append(assignments[data[24]]).append(" : ").append(assignments[data[25]]).append(" ").toString();
                        rightText = (new StringBuffer()).append(" ").append(assignments[data[26]]).append(" : ").append(assignments[data[27]]).append(" ").toString();
                        paintChoiceRow(graphics, j1, data[24], data[25], leftText, 16);
                        paintChoiceRow(graphics, j1 + boxWidth, data[26], data[27], rightText, 16);
                        break;
                    }
                    flag1 = true;
                    leftText = (new StringBuffer()).append(" ").append(assignments[data[16 + cursor]]).append(" : ").append(assignments[data[17 + cursor]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[data[16 + cursor + 2]]).append(" : ").append(assignments[data[16 + cursor + 3]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, data[16 + cursor], data[16 + cursor + 1], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, data[16 + cursor + 2], data[16 + cursor + 3], rightText, 16);
                    break;

                case 6:
                    leftText = (new StringBuffer()).append(" ").append(assignments[data[24]]).append(" : ").append(assignments[data[25]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[data[26]]).append(" : ").append(assignments[data[27]]).append(" ").toString();
                    paintChoiceRow(graphics, j1, data[24], data[25], leftText, 16);
                    paintChoiceRow(graphics, j1 + boxWidth, data[26], data[27], rightText, 16);
                    break;
            }
            if ((canvas.frameTimer & 7) > 3 && flag1) {
                int l1 = boxY + (boxHeight - canvas.lineHeight >> 1);
                canvas.drawText(graphics, "<", boxX + (padding << 2), l1, 0, 20, 0, 0);
                canvas.drawText(graphics, ">", (boxX + boxWidth2 - (padding << 2)) - canvas.measureText(">", 0), l1, 0, 20, 0, 0);
            }
        } else if (nextMode == 300) {
            // Stage 100 means the selected entrant is out, and the standings are not drawn.
            if (canvas.stateValues[77] == 100) return;
            boxY = y;
            boxHeight = height;
            int i1 = 0;
            int j2 = 0;
            int i3 = 0;
            // Visible body rows: the panel's rows less the header row.
            itemHeight = labelWidth2 - 1;
            int k4 = boxX;
            int k5 = boxX + labelWidth;
            int i6 = boxY;
            // Header: five number columns titled with texts 77 to 81, each with a divider line on
            // its left.
            for (int j6 = 0; j6 < 5; j6++) {
                graphics.setColor(canvas.colorShade);
                graphics.setClip(0, 0, canvas.width, canvas.height);
                graphics.drawLine(k5, i6, k5, (i6 + boxHeight) - 1);
                // When width is below 176, each column is as wide as its header text plus 3.
                // Otherwise every column is columnWidth wide and its text is centred.
                if (canvas.width < 176) {
                    canvas.drawText(graphics, canvas.getText(j6 + 77), k5 + 2, i6 + textBaseline, 0, 16, 0, 0);
                    k5 += canvas.measureText(canvas.getText(j6 + 77), 0) + 3;
                } else {
                    canvas.drawText(graphics, canvas.getText(j6 + 77), k5 + 1 + (columnWidth - canvas.measureText(canvas.getText(j6 + 77), 0) >> 1), i6 + textBaseline, 0, 16, 0, 0);
                    k5 += columnWidth;
                }
            }

            graphics.setClip(0, 0, canvas.width, canvas.height);
            graphics.drawLine(k5, i6, k5, (i6 + boxHeight) - 1);
            // Points column header, text 82, centred in the space up to the panel's right edge.
            canvas.drawText(graphics, canvas.getText(82), k5 + (((boxX + boxWidth2) - k5 - canvas.measureText(canvas.getText(82), 0)) >> 1), i6 + textBaseline, 0, 16, 0, 0);
            // Body row k6 shows the entrant at group position listTop + k6 - 1 in the order of
            // cellMap, then looks up its standings row.
            for (int k6 = 1; k6 < labelWidth2; k6++) {
                int byte11 = findPairIndex(cellMap[cursor][((k6 - 1) + listTop)]);
                int k8 = i6 + boxWidth * k6;
                int i9 = k4 + padding + 2;
                // Remembers where the selected entrant is drawn, for the blinking mark.
                if (cells[byte11][0] == canvas.selectedA) {
                    markedRow = byte11;
                    hitX = i9;
                    hitY = k8 + lineGap;
                    hasHit = true;
                }
                // Narrow screens print the label without a glyph and size each number column from
                // its header text.
                if (canvas.width < 176) {
                    canvas.drawText(graphics, cellHints[cells[byte11][0]], i9 - 1, k8 + textBaseline, 0, 20, 0, 0);
                    i9 = boxX + labelWidth;
                    for (int byte8 = 1; byte8 < 6; byte8++) {
                        columnWidth = canvas.measureText(canvas.getText((byte8 + 77 - 1)), 0) + 2;
                        canvas.drawText(graphics, Integer.toString(cells[byte11][byte8]), i9 + byte8 + (columnWidth - canvas.measureText(Integer.toString(cells[byte11][byte8]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                        i9 += columnWidth;
                    }

                    // The points column starts 6 pixels after the last number column and is
                    // centred in what is left of the panel.
                    i9 += 6;
                    canvas.drawText(graphics, Integer.toString(cells[byte11][6]), i9 + (((boxX + boxWidth2) - i9 - canvas.measureText(Integer.toString(cells[byte11][6]), 0)) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                } else {
                    // Wide screens draw the glyph with the label and centre each number in a
                    // columnWidth slot.
                    canvas.drawGlyph(graphics, i9, k8 + lineGap, 12, 10, cells[byte11][0]);
                    canvas.drawText(graphics, cellHints[cells[byte11][0]], i9 + 12 + 2, k8 + textBaseline, 0, 16, 0, 0);
                    for (int byte9 = 1; byte9 < 6; byte9++) {
                        int i11 = (boxX + labelWidth) + columnWidth * (byte9 - 1);
                        canvas.drawText(graphics, Integer.toString(cells[byte11][byte9]), (i11 + 1) - 0 + (columnWidth - canvas.measureText(Integer.toString(cells[byte11][byte9]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                    }

                    // The points column follows the five number columns and is centred in a
                    // labelWidth slot.
                    int j11 = boxX + labelWidth + columnWidth * 5;
                    canvas.drawText(graphics, Integer.toString(cells[byte11][6]), (j11 + 0) - 0 + (labelWidth - canvas.measureText(Integer.toString(cells[byte11][6]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                }
            }

            // "{" and "}" blink when standings rows are hidden above or below.
            int byte7 = boxX + (boxWidth2 - canvas.measureText("{", 0) >> 1);
            if ((canvas.frameTimer & 7) > 3) {
                if (listTop > 0) canvas.drawText(graphics, "{", byte7, boxY - canvas.lineHeight, 0, 20, 0, 0);
                if (listTop + itemHeight <= cellMap[0].length - 1) canvas.drawText(graphics, "}", byte7, boxY + boxHeight, 0, 20, 0, 0);
            }
            int byte10 = boxX;
            // On screens with height below 160 the footer is pushed down by a further
            // lineHeight-1.
            int k11 = boxY + boxHeight + lineGap + (canvas.height >= 160 ? 0 : canvas.lineHeight - 1);
            // Footer box, one row high, under the table, naming the group.
            canvas.fillBox(graphics, byte10, k11, boxWidth2, boxWidth, canvas.colorBoxFill);
            graphics.setColor(canvas.colorBoxBorder);
            graphics.drawRect(byte10, k11, boxWidth2 - 1, boxWidth - 1);
            drawRow(graphics, byte10, k11 + (boxWidth - canvas.lineHeight >> 1), boxWidth2, canvas.lineHeight, "", (new StringBuffer()).append(canvas.getText(84)).append(" ").append((char) (65 + cursor)).toString(), true, 16);
        } else if (nextMode == 301) {
            // Bracket: the heading is drawn above the unclamped y.
            canvas.drawText(graphics, s, boxX + padding, y - canvas.lineHeight - 4, 0, 16, 0, 0);
            // Centres eight rows of itemHeight plus a lineGap in the panel; with layout's values
            // (rows of 20, boxHeight 170, lineGap 10) it is 0.
            int y2 = (boxHeight - itemHeight * 8) - lineGap >> 1;
            // byte1 to byte4 bound the innermost round drawn: 8 to 15 by default, 20 to 23 with
            // four groups and 26 to 27 with two. A right stub is drawn outside that range and a
            // left stub from byte1 on.
            int byte1 = 8;
            int byte4 = 15;
            int byte12 = 0;
            if (codeLength == 4) {
                byte1 = 20;
                byte4 = 23;
            } else if (codeLength == 2) {
                byte1 = 26;
                byte4 = 27;
            }
            int k9 = 0;
            int l9 = 0;
            // Walks all 30 slots. 127, the value setup fills in, marks a slot that is not used and
            // skips it entirely; 126 gets its box and lines but no glyph.
            for (int k10 = 0; k10 < data.length; k10++) {
                if (data[k10] == 127) continue;
                // bracketScrollX is added to every x and bracketScrollY to every y, so the whole bracket shifts
                // together.
                int i7 = computeLeftX(k10) + bracketScrollX;
                int j8 = computeTopY(k10) + bracketScrollY;
                // slot of the previous round that this entry is shown against
                byte byte2 = 126;
                // Picks which of the two slots that fed this one holds the other entrant, the
                // loser of that match. For example, slot 24 is fed by 16 and 17; if data[24]
                // equals data[16], the loser's slot is 17.
                if (k10 >= 29) {
                    if (data[k10] == data[k10 - 3]) {
                        byte2 = (byte) (k10 - 2);
                    } else {
                        byte2 = (byte) (k10 - 3);
                    }
                } else if (k10 >= 28) {
                    if (data[k10] == data[k10 - 4]) {
                        byte2 = (byte) (k10 - 3);
                    } else {
                        byte2 = (byte) (k10 - 4);
                    }
                } else if (k10 >= 26) {
                    if (data[k10] == data[(k10 - 6) + (k10 - 26)]) {
                        byte2 = (byte) ((k10 - 5) + (k10 - 26));
                    } else {
                        byte2 = (byte) ((k10 - 6) + (k10 - 26));
                    }
                } else if (k10 >= 24) {
                    if (data[k10] == data[(k10 - 8) + (k10 - 24)]) {
                        byte2 = (byte) ((k10 - 7) + (k10 - 24));
                    } else {
                        byte2 = (byte) ((k10 - 8) + (k10 - 24));
                    }
                } else if (k10 >= 20) {
                    if (data[k10] == data[(k10 - 12) + (k10 - 20)]) {
                        byte2 = (byte) ((k10 - 11) + (k10 - 20));
                    } else {
                        byte2 = (byte) ((k10 - 12) + (k10 - 20));
                    }
                } else if (k10 >= 16) {
                    if (data[k10] == data[(k10 - 16) + (k10 - 16)]) {
                        byte2 = (byte) ((k10 - 15) + (k10 - 16));
                    } else {
                        byte2 = (byte) ((k10 - 16) + (k10 - 16));
                    }
                }
                graphics.setColor(canvas.colorText);
                canvas.clipToViewport(graphics, 0, 0, canvas.width, canvas.height);
                // The box is 12 by 10, the size of a glyph.
                graphics.drawRect(i7, j8 + y2, 11, 9);
                if (k10 < byte1 || k10 > byte4) graphics.drawLine(i7 + 12, (j8 + y2) - 0 + 5, i7 + 12 + padding, (j8 + y2) - 0 + 5);
                if (k10 > byte1 - 1) graphics.drawLine(i7 - padding, (j8 + y2) - 0 + 5, i7, (j8 + y2) - 0 + 5);
                // The two finalists, slots 28 and 29, are joined to the middle of the panel.
                if (k10 == 28) graphics.drawLine(i7 + 12, (j8 + y2) - 0 + 5, (bracketScrollX + boxX) - 0 + (boxWidth2 >> 1), (j8 + y2) - 0 + 5);
                if (k10 == 29) graphics.drawLine((bracketScrollX + boxX) - 0 + (boxWidth2 >> 1), (j8 + y2) - 0 + 5, i7, (j8 + y2) - 0 + 5);
                // On every even slot a vertical line runs down to its pair, one row pitch long in
                // the first round, two in the second and four in the third. Right-half rounds (8
                // to 15, 20 to 23, 26 to 27) draw it at their left stub, the others at their right
                // stub.
                if (k10 >= 8 && k10 < 16) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 - padding, (j8 + y2) - 0 + 5, i7 - padding, ((j8 + y2) - 0 + 5) + (10 + lineGap));
                } else if (k10 >= 20 && k10 < 24) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 - padding, (j8 + y2) - 0 + 5, i7 - padding, ((j8 + y2) - 0 + 5) + ((10 + lineGap) << 1));
                } else if (k10 >= 26 && k10 < 28) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 - padding, (j8 + y2) - 0 + 5, i7 - padding, ((j8 + y2) - 0 + 5) + ((10 + lineGap) << 2));
                } else if (k10 < 16) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 + 12 + padding, (j8 + y2) - 0 + 5, i7 + 12 + padding, ((j8 + y2) - 0 + 5) + (10 + lineGap));
                } else if (k10 < 24) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 + 12 + padding, (j8 + y2) - 0 + 5, i7 + 12 + padding, ((j8 + y2) - 0 + 5) + ((10 + lineGap) << 1));
                } else if (k10 < 28) {
                    if (k10 % 2 == 0) graphics.drawLine(i7 + 12 + padding, (j8 + y2) - 0 + 5, i7 + 12 + padding, ((j8 + y2) - 0 + 5) + ((10 + lineGap) << 2));
                }
                // An empty slot keeps its frame but gets no glyph.
                if (data[k10] == 126) continue;
                canvas.drawGlyph(graphics, i7, j8 + y2, 12, 10, data[k10]);
                if (data[k10] == canvas.selectedA) {
                    hitX = i7;
                    hitY = j8 + y2;
                    hasHit = true;
                }
                // The losing entrant's glyph is drawn at its earlier slot, with its id negated.
                if (byte2 != 126 && data[byte2] != 127) {
                    int j7 = computeLeftX(byte2) + bracketScrollX;
                    int k7 = computeTopY(byte2) + bracketScrollY;
                    canvas.drawGlyph(graphics, j7, k7 + y2, 12, 10, -data[byte2]);
                }
            }

            // Stage 8: the champion that the final left in cellMap[0][0] is drawn at the middle of
            // the panel.
            if (awayKind == 8) {
                int x = (bracketScrollX + boxX + (boxWidth2 >> 1)) - 6;
                int l6 = bracketScrollY + boxY + (boxHeight >> 1) + 1;
                canvas.drawGlyph(graphics, x, l6, 12, 10, cellMap[0][0]);
                if (cellMap[0][0] == canvas.selectedA) {
                    hitX = x;
                    hitY = l6;
                    hasHit = true;
                }
            }
            // From stage 7 the semi-final losers are drawn near the bottom of the panel, joined by
            // a line.
            if (awayKind == 8 || awayKind == 7) {
                byte byte13 = data[24];
                if (data[28] == data[24]) byte13 = data[25];
                byte byte14 = data[26];
                if (data[29] == data[26]) byte14 = data[27];
                int j7 = ((boxY + boxHeight) - 16) + bracketScrollY;
                graphics.setColor(canvas.colorText);
                canvas.clipToViewport(graphics, 0, 0, canvas.width, canvas.height);
                graphics.drawLine((bracketScrollX + computeLeftX(28) + 12) - 0, ((boxY + boxHeight) - 16 + 5) + bracketScrollY, (computeLeftX(29) + bracketScrollX) - 0, ((boxY + boxHeight) - 16 + 5) + bracketScrollY);
                canvas.drawGlyph(graphics, computeLeftX(28) + bracketScrollX, j7, 12, 10, byte13);
                canvas.drawGlyph(graphics, computeLeftX(29) + bracketScrollX, j7, 12, 10, byte14);
                // After the final, the entry at slot 28's position gets the checkerboard when its
                // score is not above the one at 29; otherwise the entry at 29 gets it.
                if (awayKind == 8) {
                    canvas.clipToViewport(graphics, 0, 0, canvas.width, canvas.height);
                    graphics.setColor(canvas.colorTextDark);
                    int i8 = (bracketScrollX + computeLeftX(assignments[byte13] <= assignments[byte14] ? 28 : 29)) - 1;
                    // checkerboard over the entry with the higher value
                    for (int i12 = 0; i12 < 11; i12++) {
                        // Fills the pixels of a 13-by-11 area where row and column parity match.
                        for (int l12 = 0; l12 < 13; l12++) if ((i12 % 2 == 0 && l12 % 2 == 0) || (i12 % 2 != 0 && l12 % 2 != 0)) graphics.fillRect(i8 + l12, j7 - 0 + i12, 1, 1);

                    }

                }
            }
            // For the first 90 frames after layout resets frameTimer, a pan hint with arrows and
            // "O" shows at the viewport's top right when the bracket is larger than the viewport.
            if ((boxWidth2 > canvas.viewportWidth || boxHeight > canvas.viewportHeight) && canvas.frameTimer < 90) {
                int l7 = (canvas.viewportX + canvas.viewportWidth - 2 - 3 * canvas.measureText("{", 0));
                int k8 = canvas.viewportY + 2;
                int textAnchor = (canvas.frameTimer & 7) <= 3 ? 16 : 20;
                canvas.drawText(graphics, "{", l7 + canvas.measureText("<", 0), k8 + 1, 0, textAnchor, 0, 0);
                k8 += canvas.lineHeight << 1;
                canvas.drawText(graphics, "}", l7 + canvas.measureText("<", 0), k8, 0, textAnchor, 0, 0);
                k8 -= canvas.lineHeight;
                canvas.drawText(graphics, "<", l7, k8, 0, textAnchor, 0, 0);
                canvas.drawText(graphics, ">", l7 + 1 + canvas.measureText("<", 0) + canvas.measureText("}", 0), k8, 0, textAnchor, 0, 0);
                canvas.drawText(graphics, "O", l7 + 1 + canvas.measureText("<", 0), k8, 0, 16, 0, 0);
            }
        } else if (nextMode == 304) {
            // Winner screen: text 191 centred alone in mode 145; otherwise near the middle, but
            // not above bottom, with helpLines below it.
            drawBackdrop(graphics);
            if (mode == 145) {
                canvas.drawText(graphics, canvas.getText(191), (canvas.width - canvas.measureText(canvas.getText(191), 0)) >> 1, (canvas.height - canvas.lineHeight) >> 1, 0, 16, 0, 0);
                return;
            }
            int j3;
            if ((j3 = (canvas.height - canvas.lineHeight) >> 1) < bottom) j3 = bottom;
            canvas.drawText(graphics, canvas.getText(191), (canvas.width - canvas.measureText(canvas.getText(191), 0)) >> 1, j3, 0, 16, 0, 0);
            int i5 = 0;
            int j5 = (j3 + (canvas.lineHeight - 2)) - i5;
            int l5 = (j5 + (canvas.lineHeight - 2)) - 0;
            for (int l2 = 0; l2 < helpLines.length; l2++) canvas.drawText(graphics, helpLines[l2], (canvas.width - canvas.measureText(helpLines[l2], 0)) >> 1, l5 + (canvas.lineHeight + 2) * l2, 0, 16, 0, 0);

        }
        // blinking mark on the selected entry
        if (hasHit && (nextMode == 301 || nextMode == 300 || nextMode == 303 || nextMode == 302) && (canvas.frameTimer & 6) > 3) if (canvas.width < 176 && nextMode == 300) canvas.drawText(graphics, cellHints[cells[markedRow][0]], hitX - 1, hitY + 2, 0, 16, 0, 0);
        else {
            // The mark shows when bit 2 of frameTimer is set, four frames on and four off. The
            // else belongs to the inner if, so the frame is drawn unless a narrow standings screen
            // blinks the label instead.
            graphics.setColor(canvas.colorMark);
            canvas.clipToViewport(graphics, hitX - 1, hitY - 1, 14, 12);
            graphics.drawRect(hitX - 1, hitY - 1, 13, 11);
        }
    }

	/**
	* Determines where to place the leftmost point of a line in a dialog box, according
	* to the index of the line passed.
	*/
	private int computeLeftX(int lineIndex)
	{
		// Slots 0 to 7 sit at the left edge and 8 to 15 at the right. Each later round moves in
		// from its side by 12 + colScroll, with 28 on the left and 29 on the right. For example,
		// with boxX 10, padding 5 and colScroll 10, slot 16 starts at 37.
		if (lineIndex >= 29) return boxX + boxWidth2 - padding - (48 + colScroll*3);
		else if (lineIndex >= 28) return boxX + padding + (12 + colScroll)*3;
		else if (lineIndex >= 26) return boxX + boxWidth2 - padding - (36 + (colScroll<<1));
		else if (lineIndex >= 24) return boxX + padding + (12+colScroll<<1);
		else if (lineIndex >= 20) return boxX + boxWidth2 - padding - (24 + colScroll);
		else if (lineIndex >= 16) return boxX + padding + 12 + colScroll;
		else if (lineIndex >= 8) return boxX + boxWidth2 - padding - 12; 
		else return boxX + padding;
	}
	
	/**
	* Immediately determines where to place the uppermost point of a line in a dialog box, according
	* to the index of the line passed.
	*/
	private int computeTopY(int lineIndex)
	{
		// Rows are 10 + lineGap apart. The first round has one slot per row, the second sits half
		// a row down every two rows, the third 1.5 rows down every four rows, and both finalists
		// at 3.5 rows. For example, with lineGap 10, slot 17 is at boxY + 10 + 40 + 10.
		if (lineIndex >= 29) return boxY + lineGap + ((10+lineGap)<<2) - ((10+lineGap)>>1);
		else if (lineIndex >= 28) return boxY + lineGap + ((10+lineGap)<<2) - ((10+lineGap)>>1);
		else if (lineIndex >= 26) return boxY + lineGap + (lineIndex-26)*((10+lineGap)<<2) + ((10+lineGap)<<1) - ((10+lineGap)>>1);
		else if (lineIndex >= 24) return boxY + lineGap + (lineIndex-24)*((10+lineGap)<<2) + ((10+lineGap)<<1) - ((10+lineGap)>>1);
		else if (lineIndex >= 20) return boxY + lineGap + (lineIndex-20)*((10+lineGap)<<1) + ((10+lineGap)>>1);
		else if (lineIndex >= 16) return boxY + lineGap + (lineIndex-16)*((10+lineGap)<<1) + ((10+lineGap)>>1);
		else if (lineIndex >= 8) return boxY + lineGap + (lineIndex-8)*(10+lineGap);
		else return boxY + lineGap + lineIndex*(10+lineGap);
	}
	
	/**
	* Select a message and calls the method to present it.
	*
	* @param	message	Index of the message text
	*/
	public final void showText(int message, boolean justification)
	{
	
		// Message 204 holds two parts separated by '*': 204 shows the first part, 304 the second.
		if (message == 204)
		{
			// Text 204 must contain '*', or indexOf returns -1 and substring throws.
			layoutMessage(canvas.getText(message).substring(0, canvas.getText(message).indexOf('*')), justification);
		}
		else if (message == 304)
		{
			layoutMessage(canvas.getText(message-100).substring(canvas.getText(message-100).indexOf('*')+1), justification);
		}
		else
		{
			layoutMessage(canvas.getText(message), justification);
		}
	}
	
	/**
	* Adjusts the dialog box area according to the length of the desired message and the size of the screen.
	* 
	* @param	message			The message to present in the window
	* @param	justification	Stored in {@code keepMode}; when true, room is kept for the hints and the hints are set
	*/
	public final void layoutMessage(String message, boolean justification)
	{
		// canvas.release is called before the box takes over the input.
		canvas.release();
	
		boxX = canvas.width < 132 ? 6 : 16;
		
		// The wrap width leaves boxX + 2 on each side; with width 128, boxX is 6 and the width
		// is 112.
		helpLines = canvas.wrapText(message, canvas.width - ((boxX + 2) << 1), 1);
		
		// Saves the current mode and switches to mode 8, where update sets busy or active on the
		// answer and goes back to modeBeforeMessage.
		modeBeforeMessage = mode;
		mode = 8;
		keepMode = justification;
		busy = false;
		active = false;
		
		// setTitle resets bottomMargin to the bar height; the line below then adds 16 when hints
		// will be set or any hint text is present.
		setTitle(2, "");
		
		/////////////////////////////////////////////
		// ESTABLISHES VERTICAL SIZE FOR THE WINDOW
		/////////////////////////////////////////////
		bottomMargin += !justification && canvas.centerHint == "" && canvas.leftHint == "" && canvas.rightHint == "" ? 0 : 16;
		
		// LineSpacing plus interline separation
		final int lineSpace = canvas.lineHeight + 2;
		
		// Vertical space occupied by the text
		final int textWidth = (helpLines.length * lineSpace) - 2;
 
		// Vertical space available for the text
		final int emptySpace = canvas.height - lineSpace - bottom - bottomMargin;

		int top;
		
		// Too much text to fit: the box takes all the available height
		if (textWidth > emptySpace)
		{
			// Centres a whole number of lines. For example, height 160, bottom 0, bottomMargin 32
			// and lineSpace 14 give emptySpace 114, eight lines of 112, and top (128 - 112 - 14)
			// >> 1 = 1.
			top = bottom + (((canvas.height - bottom - bottomMargin) - ((emptySpace / lineSpace) * lineSpace) - lineSpace) >> 1);

			top = top <= bottom ? bottom + 2 : top;

			// The box then takes all the free height plus one line and 5 pixels.
			boxHeight = emptySpace + lineSpace + 5;
		}
		
		// Text doesn't exceed limits? The box is centered in the available height.
		else
		{
			// Short text: the box is as tall as the text plus one line and is centred.
			top = bottom + ((emptySpace - textWidth) >> 1);
			boxHeight = textWidth + lineSpace;
		}

		boxWidth2 = canvas.width - (boxX<<1);
		boxY = top + 1;
		// Clearing flashing lets the text show at once.
		canvas.flashing = false;
		if (justification)
		{
			canvas.setHints(1, 2, -1);
		}
	}
	
	/**
	* Plays a match between two entrants and records its score.
	* 
	* @param	aCell	The first entrant
	* @param	bCell	The second entrant
	* @return	The winner, -1 for a draw or, in a group, an excluded entrant, 0 when the forecasts are too far apart
	*/
	private int resolveMatch(int aCell, int bCell, boolean waiting)
	{
		// While state value 58 is 146, these entrants take no part
		if (
			canvas.stateValues[58] == 146
			&& (aCell == 52 || aCell == 53 || aCell == 54 || aCell == 55 || aCell == 6 || aCell == 7)
		) return waiting ? -1 : bCell;
		// An excluded entrant returns -1 before any score is recorded; in a knockout the other
		// entrant goes on.
		if (
			canvas.stateValues[58] == 146
			&& (bCell == 52 || bCell == 53 || bCell == 54 || bCell == 55 || bCell == 6 || bCell == 7)
		) return waiting ? -1 : aCell;
		// If one of the entrants is the selected one, the match uses the scores already stored in the canvas.
		if (aCell == canvas.selectedA || bCell == canvas.selectedA)
		{
			// The player's match: the opponent becomes selectedB and the result is the score
			// already held in canvas.scoreA and canvas.scoreB. recordPairing records a draw when
			// the scores are equal, but the return value then names selectedA.
			if      (aCell == canvas.selectedA) canvas.selectedB = bCell;
			else                         canvas.selectedB = aCell;
			recordPairing(canvas.selectedA, canvas.selectedB, canvas.scoreA, canvas.scoreB);
			
			return canvas.scoreA >= canvas.scoreB ? canvas.selectedA : canvas.selectedB;
		}
		
		// Otherwise the result is drawn from the ratings of both entrants.
		else
		{
			// Each side draws a forecast with nextRandom(rating + 1); the higher forecast wins.
			final int forecastA = canvas.nextRandom(cellValues[aCell] + 1);
			final int forecastB = canvas.nextRandom(cellValues[bCell] + 1);
		
			if (forecastA > forecastB)
			{
				// Keeps the loser's score below the winner's
				int scoreA = 1 + canvas.nextRandom(3);
				int scoreB = canvas.nextRandom(3);
				// For example, with scoreA 2, a scoreB of 2 becomes 1 - nextRandom(2).
				if (scoreB >= scoreA) scoreB = scoreA - 1 - canvas.nextRandom(scoreA);

				recordPairing(aCell, bCell, scoreA, scoreB);
				
				return aCell;
			}
			else if (forecastA < forecastB)
			{
				// Keeps the loser's score below the winner's
				int scoreA = canvas.nextRandom(3);
				int scoreB = 1 + canvas.nextRandom(3);
				if (scoreA >= scoreB) scoreA = scoreB - 1 - canvas.nextRandom(scoreB);

				recordPairing(aCell, bCell, scoreA, scoreB);
				
				return bCell;
			}
			else if (!waiting)
			{
				// Knockout match with equal forecasts: the higher rating wins, and bCell wins when
				// the ratings are equal too.
				if (cellValues[aCell] > cellValues[bCell])
				{
					// Keeps the loser's score below the winner's
					int scoreA = 1 + canvas.nextRandom(3);
					int scoreB = canvas.nextRandom(3);
					if (scoreB >= scoreA) scoreB = scoreA - 1 - canvas.nextRandom(scoreA);

					recordPairing(aCell, bCell, scoreA, scoreB);
					
					return aCell;
				}
				else
				{
					// Keeps the loser's score below the winner's
					int scoreA = canvas.nextRandom(3);
					int scoreB = 1 + canvas.nextRandom(3);
					if (scoreA >= scoreB) scoreA = scoreB - 1 - canvas.nextRandom(scoreB);

					recordPairing(aCell, bCell, scoreA, scoreB);
					
					return bCell;
				}
			}
			else
			{
				// Group match with equal forecasts: a draw, with both scores set to the same
				// nextRandom(2) value.
				if (forecastA >= forecastB && forecastA - forecastB <= 3)
				{
					int draw = canvas.nextRandom(2);
					recordPairing(aCell, bCell, draw, draw);
					
					return -1;
				}
				else if (forecastA < forecastB && forecastB - forecastA <= 3)
				{
					int draw = canvas.nextRandom(2);
					recordPairing(aCell, bCell, draw, draw);
					
					return -1;
				}
				
				else return 0;
			}
		}
	}
	
	/**
	* Finds the standings row of a given entrant; 0 if it is not there.
	*/
	private int findPairIndex(int pair)
	{
		// Searches all 56 rows and returns 0 both for a match in row 0 and for no match at all, so
		// a missing id updates row 0.
		for (int i=0; i<cells.length; i++) if (cells[i][0] == pair) return i;
		return 0;
	}
	
	/**
	* Changes the score of a cell after a match.
	*/
	private void recordPairing(int cA, int cB, int scoreA, int scoreB)
	{
		// assignments keeps only each entrant's latest score, which the results screen shows.
		assignments[cA] = (byte)scoreA;
		assignments[cB] = (byte)scoreB; 
		
		// Standings rows are found by id, so the row order in cells never has to follow the
		// groups.
		final int qA = findPairIndex(cA);
		final int qB = findPairIndex(cB);
		
		// A win gives 3 points, a draw 1; points define the order within each group.
		if (scoreA > scoreB)
		{
			// For example, a 2:1 win adds 1 to the winner's wins, 2 to its scored, 1 to its
			// conceded and 3 to its points, and 1 to the loser's losses, 1 to its scored and 2 to
			// its conceded.
			cells[qA][1] = (short)(cells[qA][1]+1);
			cells[qA][4] +=	scoreA;
			cells[qA][5] +=	scoreB;
			cells[qA][6] = (short)(cells[qA][6]+3);
			cells[qB][3] = (short)(cells[qB][3]+1);
			cells[qB][4] +=	scoreB;
			cells[qB][5] +=	scoreA;
		}
		else if (scoreA < scoreB)
		{
			cells[qB][1] = (short)(cells[qB][1]+1);
			cells[qB][4] +=	scoreB;
			cells[qB][5] +=	scoreA;
			cells[qB][6] = (short)(cells[qB][6]+3);
			cells[qA][3] = (short)(cells[qA][3]+1);
			cells[qA][4] +=	scoreA;
			cells[qA][5] +=	scoreB;
		}
		else
		{
			// A draw adds 1 to draws and 1 point for both sides.
			cells[qA][2] = (short)(cells[qA][2]+1);
			cells[qB][2] = (short)(cells[qB][2]+1);
			cells[qA][4] +=	scoreA;
			cells[qB][4] +=	scoreB;
			cells[qA][5] +=	scoreB;
			cells[qB][5] +=	scoreA;
			cells[qA][6] = (short)(cells[qA][6]+1);
			cells[qB][6] = (short)(cells[qB][6]+1);
		}
	}
	
	/**
	* Sorts the entrants of each group by points, then by score difference, then by score made.
	*/
	private void sortPairings()
	{
		// For every pair (g, h) in a group, swaps when h ranks higher. After a swap h is set back
		// to g + 1, and the loop's increment goes on from g + 2.
		for (int j=0; j< cellMap.length; j++) for (int g=0; g < cellMap[0].length - 1; g++) for (int h = g + 1; h < cellMap[0].length; h++)
		{
			// Group entries are ids, so their standings rows are looked up for every comparison.
			final int s = cellMap[j][g];
			final int t = cellMap[j][h];
			final int q = findPairIndex(s);
			final int qq = findPairIndex(t);
			// Most points first
			if (cells[q][6] < cells[qq][6])
			{
				final byte sz = cellMap[j][g];
				cellMap[j][g] = cellMap[j][h];
				cellMap[j][h] = sz;
				h = g + 1;
			}
			else if (cells[q][6] == cells[qq][6])
			{
				// Highest difference in favor scored
				if ((cells[q][4] - cells[q][5]) < (cells[qq][4] - cells[qq][5]))
				{
					final byte sz = cellMap[j][g];
					cellMap[j][g] = cellMap[j][h];
					cellMap[j][h] = sz;
					h = g + 1;
				}
				else if ((cells[q][4] - cells[q][5]) == (cells[qq][4] - cells[qq][5]))
				{
					// Highest score made
					if ((cells[q][4]) < (cells[qq][4]))
					{
						final byte sz = cellMap[j][g];
						cellMap[j][g] = cellMap[j][h];
						cellMap[j][h] = sz;
						h = g + 1;
					}
				}
			}
		}
	}
	
	/**
	* Processes each stage
	*/
	private void advanceStage(int oracleCode)
	{
		// stateValues[77] is the stage: 1 to 3 are the group rounds, 4 to 7 the knockout rounds, 8
		// finished, and 100 once the selected entrant is out. One call plays one round and sets
		// the next stage.
		switch (canvas.stateValues[77])
		{
			// WHEN IN THE FIRST STAGE, F1 FACES F2 AND F3 FACES F4, AND THEN DOES SOME PAIRING REORDERING
			case 1:
			
			// Group w plays on standings rows w*4 to w*4+3, the draw order from setup, so over the
			// three rounds each pair in a group meets once.
			for (int w=0; w<codeLength; w++)
			{
				resolveMatch(cells[0+w*columnCount][0],cells[1+w*columnCount][0], true);
				resolveMatch(cells[2+w*columnCount][0],cells[3+w*columnCount][0], true);
			}
			
			// Sorting after every round keeps cellMap in standings order for the screens and for
			// building the bracket.
			sortPairings();
			canvas.stateValues[77] = 2;
			break;
			
			// WHEN IN THE SECOND STAGE, F2 FACES F3 AND F4 FACES F1.
			// THEN IT DOES SOME PAIRING REORDERING
			case 2:
				
			for (int w=0; w<codeLength; w++)
			{
				resolveMatch(cells[1+w*columnCount][0],cells[2+w*columnCount][0], true);
				resolveMatch(cells[3+w*columnCount][0],cells[0+w*columnCount][0], true);
			}
			
			sortPairings();
			canvas.stateValues[77] = 3;
			break;
			
			// IN THE THIRD STAGE, F1 FACES F3 AND F2 FACES F4; THEN THE KNOCKOUT BRACKET IS BUILT
			case 3:
				
			// Starts at 100 and becomes 4 below only when the selected entrant is first or second
			// in a group.
			canvas.stateValues[77] = 100;
			for (int w = 0; w < codeLength; w++)
			{
				resolveMatch(cells[0+w*columnCount][0],cells[2+w*columnCount][0], true);
				resolveMatch(cells[1+w*columnCount][0],cells[3+w*columnCount][0], true);
			}
			
			sortPairings();
			
			// The first of each group meets the second of the neighbouring group
			if (codeLength == 2)
			{
				int k = 0;
				// With two groups only the semi-final slots 24 to 29 are used; they are emptied
				// (126) first.
				for (int v = 24; v < data.length; v++)
				{
					data[v] = 126;
				}
				data[24] = cellMap[0][0];
				data[25] = cellMap[1][1];
				data[26] = cellMap[0][1];
				data[27] = cellMap[1][0];
				if (
					cellMap[0][0] == canvas.selectedA
					|| cellMap[0][1] == canvas.selectedA
					|| cellMap[1][0] == canvas.selectedA
					|| cellMap[1][1] == canvas.selectedA
				) canvas.stateValues[77] = 4;

			}
			else if (codeLength == 4)
			{
				// With four groups the eight qualifiers fill slots 16 to 23: the winner of group v
				// against the runner-up of v+1, then the runner-up of v against the winner of v+1.
				// For example, v 0 gives A1, B2, A2, B1.
				int k = 16;
				for (int v = 16; v < data.length; v++) data[v] = 126;
				for (int v = 0; v < codeLength; v+= 2)
				{
					data[k++] = cellMap[v][0];
					data[k++] = cellMap[v+1][1];
					data[k++] = cellMap[v][1];
					data[k++] = cellMap[v+1][0];
				}
				
				for (int v = 0; v < codeLength; v++)
				{
					if (
						cellMap[v][0] == canvas.selectedA
						|| cellMap[v][1] == canvas.selectedA
					)
					{
						canvas.stateValues[77] = 4;
						break;
					}
				}
			}
			else
			{
				// With more groups the bracket starts at slot 0, filled in the same pattern.
				int k = 0;
				for (int v = 0; v < data.length; v++) data[v] = 126;
				for (int v = 0; v < codeLength; v+= 2)
				{
					data[k++] = cellMap[v][0];
					data[k++] = cellMap[v+1][1];
					data[k++] = cellMap[v][1];
					data[k++] = cellMap[v+1][0];
				}
				for (int v = 0; v < codeLength; v++)
				{
					if (
						cellMap[v][0] == canvas.selectedA
						|| cellMap[v][1] == canvas.selectedA
					)
					{
						canvas.stateValues[77] = 4;
						break;
					}
				}
			}
			break;
			
			// THE FOURTH STAGE IS A PLAYOFF ...
			case 4:

			// Starts at 100 and becomes 5 below only when the selected entrant wins its match.
			canvas.stateValues[77] = 100;
			
			// The pairs match the slot order written in round 3; the winners go to column 3 of
			// cellMap.
			for (int k=0; k < codeLength; k += 2)
			{
				// Winners go to column 3; an excluded entrant's opponent goes on.
				cellMap[k][3] = (byte)resolveMatch(cellMap[k][0], cellMap[k+1][1], false);
				cellMap[k+1][3] = (byte)resolveMatch(cellMap[k][1], cellMap[k+1][0], false);
			}
			
			// If the selected entrant won its match, the next stage follows
			for (int k=0; k < codeLength; k++)
			{
				if (cellMap[k][3] == canvas.selectedA) canvas.stateValues[77] = 5;
			}

			// With two groups this round was the semi-final: the stage goes straight to 7 and the
			// winners fill the final slots 28 and 29.
			if (codeLength == 2)
			{
				canvas.stateValues[77] = 7;
				int k = 0;
				data[28] = cellMap[0][3];
				data[29] = cellMap[1][3];
			}
			else if (codeLength == 4)
			{
				int k = 0;
				// With four groups the winners move to slots 24 to 27, the semi-finals.
				data[24] = cellMap[0][3];
				data[25] = cellMap[1][3];
				data[26] = cellMap[2][3];
				data[27] = cellMap[3][3];
			}
			else
			{
				int k = 0;
				// With more groups the eight winners fill slots 16 to 23.
				data[16] = cellMap[0][3];
				data[17] = cellMap[1][3];
				data[18] = cellMap[2][3];
				data[19] = cellMap[3][3];
				data[20] = cellMap[4][3];
				data[21] = cellMap[5][3];
				data[22] = cellMap[6][3];
				data[23] = cellMap[7][3];
			}
			break;
			
			// ... AND THE FIFTH STAGE ANOTHER
			case 5:
			
			canvas.stateValues[77] = 100;
			
			// With four groups round 5 is the semi-final: its two winners go to slots 28 and 29
			// and the stage becomes 7. Column 0 of cellMap is reused to hold winners.
			if (codeLength == 4)
			{
				canvas.stateValues[77] = 7;
				int k = 0;
				cellMap[0][0] = (byte)resolveMatch(data[24],data[25], false);
				cellMap[1][0] = (byte)resolveMatch(data[26],data[27], false);
			}
			else
			{
				int k = 0;
				// Otherwise four matches from slots 16 to 23, with stage 6 only when the selected
				// entrant wins.
				cellMap[0][0] = (byte)resolveMatch(data[16],data[17], false);
				cellMap[1][0] = (byte)resolveMatch(data[18],data[19], false);
				cellMap[2][0] = (byte)resolveMatch(data[20],data[21], false);
				cellMap[3][0] = (byte)resolveMatch(data[22],data[23], false);

				for (int v=0; v < 4; v++)
				{
					if (cellMap[v][0] == canvas.selectedA) canvas.stateValues[77] = 6;
				}
			}
			
			if (codeLength == 4)
			{
				data[28] = cellMap[0][0];
				data[29] = cellMap[1][0];
			}
			else
			{
				data[24] = cellMap[0][0];
				data[25] = cellMap[1][0];
				data[26] = cellMap[2][0];
				data[27] = cellMap[3][0];
			}
			break;
			
			// The semi-finals
			case 6:
			
			// Semi-finals from slots 24 to 27; the winners go to 28 and 29, and the stage is set
			// to 7.
			canvas.stateValues[77] = 7;
			
			int k = 0;
			cellMap[0][0] = (byte)resolveMatch(data[24],data[25], false);
			cellMap[1][0] = (byte)resolveMatch(data[26],data[27], false);
			
			data[28] = cellMap[0][0];
			data[29] = cellMap[1][0];
			break;
			
			// THE FINAL, SHOWING THE FINAL'S WINNER
			case 7:
			
			// The champion is left in cellMap[0][0], where drawTable shows it at stage 8.
			cellMap[0][0] = (byte)resolveMatch(data[28],data[29], false);
			
			// The losers of both semi-finals also play each other
			byte firstFinalist = data[28] == data[24] ? data[25] : data[24];
			byte secondFinalist = data[29] == data[26] ? data[27] : data[26];

			// Recorded only so that assignments hold both scores for the bracket screen; the
			// return value is not kept.
			resolveMatch(firstFinalist, secondFinalist, false);

			canvas.stateValues[77] = 8;
			break; 
		}
		// The state is saved after every stage, and also for any stage value not handled
		// above.
		canvas.fillState();
	}

	// <editor-fold defaultstate="collapsed" desc=" padding ">
	private void setup(int kindSlot, int limitSlot, boolean newGame) {
		// Every bracket slot starts as 127, a slot that is not used.
		for (int i = 0; i < this.data.length; i++) {
			this.data[i] = 127;
		}
		// 16 entrants in groups of 4 make codeLength 4 groups.
		this.cellCount = 16;
		this.columnCount = 4;
		this.codeLength = (this.cellCount / this.columnCount);
		this.cellMap = new byte[this.codeLength][4];
		if (!newGame) {
			// Restore what pack() stored: cellMap and data from 320 on, cells from 100 on
			int i4 = 0;
			int j = 0;
			int i5 = this.canvas.stateValues[320];
			// Four bytes per int, low byte first: cellMap's 16 bytes take slots 320 to 323, and
			// data's 30 bytes take 324 to 331, the last holding two.
			for (int i2 = 0; i2 < this.cellMap.length; i2++) {
				for (int i3 = 0; i3 < this.cellMap[i2].length; i3++) {
					// The cast keeps the 8 bits at position i4.
					this.cellMap[i2][i3] = (byte) (i5 >> i4 * 8);
					if (++i4 == 4) {
						j++;
						i4 = 0;
						i5 = this.canvas.stateValues[320 + j];
					}
				}
			}
			// A partly used int is skipped, so data starts on a fresh slot, as pack writes it.
			if (i4 != 0) {
				j++;
			}
			i4 = 0;
			i5 = this.canvas.stateValues[320 + j];
			for (int i2 = 0; i2 < this.data.length; i2++) {
				this.data[i2] = (byte) (i5 >> i4 * 8);
				if (++i4 == 4) {
					j++;
					i4 = 0;
					i5 = this.canvas.stateValues[320 + j];
				}
			}
			j = 0;
			for (int i2 = 0; i2 < this.cellCount; i2++) {
				// Three ints per row from slot 100 on, 48 in all: the id, wins, draws and losses
				// as bytes; scored and conceded as 16-bit halves; then points.
				int i3 = this.canvas.stateValues[100 + j++];
				this.cells[i2][0] = (short) (i3 & 0xff);
				this.cells[i2][1] = (short) (i3 >> 8 & 0xff);
				this.cells[i2][2] = (short) (i3 >> 16 & 0xff);
				// >>> keeps the losses byte from sign-extending.
				this.cells[i2][3] = (short) (i3 >>> 24);
				i3 = this.canvas.stateValues[100 + j++];
				// The cast keeps the low half, scored; >> 16 gives the high half, conceded.
				this.cells[i2][4] = (short) i3;
				this.cells[i2][5] = (short) (i3 >> 16);
				this.cells[i2][6] = (short) this.canvas.stateValues[100 + j++];
			}
			this.awayKind = this.canvas.stateValues[kindSlot];
			return;
		}
		// New game: stage 1, slot 420 cleared and slot 59 or 79 (limitSlot) set to 300, saved
		// before the field is drawn.
		this.awayKind = 1;
		this.canvas.stateValues[420] = 0;
		this.canvas.stateValues[kindSlot] = this.awayKind;
		this.canvas.stateValues[limitSlot] = 300;
		this.canvas.fillState();
		int i = 0;
		// Clears all 56 standings rows.
		for (i = 0; i < this.cells.length; i++) {
			for (int j = 0; j < this.cells[0].length; j++) {
				this.cells[i][j] = 0;
			}
		}
		// Row 0 is the selected entrant, so it opens group 0 unless a fixed draw replaces the
		// groups below.
		this.cells[0][0] = (short) this.canvas.selectedA;
		
		this.cells[52][0] = 52;
		this.cells[53][0] = 53;
		this.cells[54][0] = 54;
		this.cells[55][0] = 55;
		
		// Rows from 1 on take consecutive ids from a random start below entryCount, wrapping to 0
		// after 55.
		i = this.canvas.nextRandom(this.entryCount << 8) % this.entryCount;
		for (int j = 1; j < this.cells.length; j++) {
			if (i >= this.cells.length) {
				i = 0;
			}
			this.cells[j][0] = (short) i;
			i++;
			// A row is retried (j--) when its id already appears in an earlier row; rows below 52
			// also retry ids 52 to 55, which stay for the rows from 52 on.
			if ((j >= 52) || ((this.cells[j][0] != 52) && (this.cells[j][0] != 53) && (this.cells[j][0] != 54) && (this.cells[j][0] != 55))) {
				// retry this slot if the value is already taken
				for (int i2 = 0; i2 < j; i2++) {
					if (this.cells[i2][0] == this.cells[j][0]) {
						j--;
						break;
					}
					
				}
				
			} else {
				j--;
			}
			
		}
		
		// Group g is rows 4g to 4g+3 in order, so the selected entrant lands first in group 0.
		for (int temp_mode = 0; temp_mode < this.cellMap.length; temp_mode++) {
			for (int j = 0; j < this.cellMap[0].length; j++) {
				int i3 = temp_mode * this.cellMap[0].length + j;
				this.cellMap[temp_mode][j] = (byte) this.cells[i3][0];
			}
			
		}			
		// With slot 80 set (settings item 167 toggles it), the groups come from resource "DEFGR"
		// instead: 16 ids in order, which also overwrite standings rows 0 to 15.
		if (this.canvas.stateValues[80] != 0) {
			DataReader reader = this.canvas.openReader("DEFGR");
			for (int temp_mode = 0; temp_mode < this.cellMap.length; temp_mode++) {
				for (int j = 0; j < this.cellMap[0].length; j++) {
					int i4 = temp_mode * this.cellMap[0].length + j;
					this.cells[i4][0] = (short) reader.read();
					this.cellMap[temp_mode][j] = (byte) this.cells[i4][0];
				}
				
			}
			
		}
		// When slot 58 is 147, only the group order is replaced by formationRow; the standings
		// rows keep their ids.
		if (this.canvas.stateValues[58] == 147) {
			for (int j = 0; j < this.formationRow.length; j++) {
				this.cellMap[j >> 2][j % 4] = this.formationRow[j];
				System.out.println("->dataTeams[i]: " + this.formationRow[j]);
			}
			
		}
		// Stores the new layout so a later setup with newGame false restores it.
		pack();
	}
	// </editor-fold>
	
	// Stores cells from state index 100 on, then cellMap and data packed four bytes per value from 320 on
	private void pack() {
		int i = 100;
		int j = 0;
		int i4 = 0;
        for (int i2 = 0; i2 < this.cellCount; i2++) {
            // Bytes low to high: id, wins, draws, losses, the format setup reads back.
            int i3 = this.cells[i2][0] & 0xff | this.cells[i2][1] << 8 | this.cells[i2][2] << 16 | this.cells[i2][3] << 24;
            this.canvas.stateValues[(i + j++)] = i3;
            // Scored in the low 16 bits and conceded in the high 16.
            i3 = this.cells[i2][4] | this.cells[i2][5] << 16;
            this.canvas.stateValues[(i + j++)] = i3;
            this.canvas.stateValues[(i + j++)] = this.cells[i2][6];
        }
        // The standings are saved before the packed groups and bracket are written.
        this.canvas.fillState();
        i = 320;j = 0;i4 = 0;
        int i5 = 0;
        int i6 = 0;
        for (int i2 = 0; i2 < this.cellMap.length; i2++) {
            for (int i3 = 0; i3 < this.cellMap[i2].length; i3++) {
                // & 0xff stops a negative byte from sign-extending into the other three bytes of
                // the int.
                i5 |= (this.cellMap[i2][i3] & 0xff) << i4++ * 8;
                if (i4 == 4) {
                    this.canvas.stateValues[(i + j++)] = i5;
                    i5 = 0;i4 = 0;
                }
            }
        }
        // Flushes a partly filled int; cellMap's 16 bytes leave none, and data's 30 leave two.
        if (i4 != 0) {
            this.canvas.stateValues[(i + j++)] = i5;
        }
        i4 = 0;i5 = 0;
        for (int i2 = 0; i2 < this.data.length; i2++) {
            i5 |= (this.data[i2] & 0xff) << i4++ * 8;
            if (i4 == 4) {
                this.canvas.stateValues[(i + j++)] = i5;
                i5 = 0;i4 = 0;
            }
        }
        if (i4 != 0) {
            this.canvas.stateValues[(i + j++)] = i5;
        }
        this.canvas.fillState();
        this.canvas.fillState();
    }
	
	private void loadTables() {
		// Resource "T": a count, then a label and a rating per entrant. The count sizes all four
		// per-entrant arrays.
		DataReader reader = this.canvas.openReader("T");
		this.entryCount = reader.read();
		this.teamNames = new String[this.entryCount];
		this.cellHints = new String[this.entryCount];
		this.cellValues = new byte[this.entryCount];
		this.teamFormations = new byte[this.entryCount];
		for (int i = 0; i < this.entryCount; i++) {
			this.cellHints[i] = reader.readString();
			this.cellValues[i] = ((byte) reader.read());
			// Formations are drawn again on every start and are never saved.
			this.teamFormations[i] = ((byte) this.canvas.nextRandom(9));
		}
		// "TM_EN" starts with a value that is skipped, then holds the names in the same order as
		// "T".
		reader = this.canvas.openReader("TM_EN");
		reader.read();
		for (int i = 0; i < this.entryCount; i++) {
			this.teamNames[i] = reader.readString();
		}
	}
	// <editor-fold defaultstate="collapsed" desc=" findFlag ">
	private int findFlag(int value) {
		// Without the fixed groups of slot 80 there is nothing to check.
		if (this.canvas.stateValues[80] == 0) {
			return 0;
		}
		// Returns 0 when the selected entrant is among the first 16 ids of "DEFGR", and 213
		// otherwise; callers show that text and stop when the result is above 0.
		value = 213;
		DataReader reader = this.canvas.openReader("DEFGR");
		for (int i = 0; i < 16; i++) {
			if (this.canvas.selectedA == reader.read()) {
				value = 0;
				break;
			}
		}
		return value;
	}
	// </editor-fold>

/*
    Menu and dialog state machine: update() handles the input of the
    current mode and moves on to the next one.
*/
    public final void update() {
        // Two passes: this switch handles most modes, and a second switch runs on whatever mode is
        // current afterwards, so a mode switched to here (such as 8 after showText) is handled in
        // the same call.
        switch (mode) {
            case 3:
                // Splash: moves to state 5 once frameTimer passes 50.
                if ((canvas.frameTimer) > 50) {
                    canvas.changeState(5);
                }
                break;
            case 5:
                // Acts only while slot 2 is 0. busy turns the sound on and stores its mode in slot 2;
                // active stores 3. Both then go to state 6.
                if (canvas.stateValues[2] == 0) {
                    if (busy) {
                        canvas.release();
                        canvas.soundOn = true;
                        busy = false;
                        canvas.playMusic(0);
                        canvas.stateValues[2] = canvas.soundMode;
                        canvas.fillState();
                        canvas.changeState(6);
                    } else if (active) {
                        canvas.release();
                        canvas.soundOn = false;
                        active = false;
                        canvas.stateValues[2] = 3;
                        canvas.fillState();
                        canvas.changeState(6);
                    }
                }
                break;
            case 6:
                if (canvas.frameTimer > 50) {
                    canvas.changeState(7);
                }
                break;
            case 7:
                // updateSelection runs first, so the slide-in and the row movement happen before a
                // press is acted on.
                updateSelection();
                // busy and active here are the answers left by text 204 or 203.
                if (busy) {
                    busy = false;
                    nextMode = 128;
                    canvas.changeState(128);
                } else if (active) {
                    active = false;
                    canvas.setHints(-1, -1, -1);
                } else if (consumeUpdate()) {
                    // Acts on the command of the highlighted row; commands not listed go straight
                    // to the canvas state of the same number.
                    switch (commands[commandIndex]) {
                        case 120:
                            // With a stored profile (slot 7 above 0), text 204 asks first. mode is
                            // set to 120 with nextMode -1, so the answer reaches the nextMode -1
                            // branch of case 120: busy starts a new profile through 128, active
                            // opens 120.
                            if (canvas.stateValues[7] > 0) {
                                mode = 120;
                                nextMode = -1;
                                showText(204, true);
                                break;
                            }
                            // Without a profile, new-profile mode 128 opens directly.
                            nextMode = 128;
                            canvas.changeState(128);
                            break;
                        case 163:
                            // Three-way toggle: off turns on in mode 1, on in mode 1 turns off,
                            // on in another mode is marked off and played in mode 1.
                            // soundMode ends as 1 in every branch.
                            if (!canvas.soundOn) {
                                canvas.soundOn = true;
                                canvas.soundMode = 1;
                                canvas.playMusic(0);
                            } else if (canvas.soundMode == 1) {
                                canvas.stopMusic();
                                canvas.soundMode = 1;
                                canvas.soundOn = false;
                            } else {
                                canvas.soundOn = false;
                                canvas.soundMode = 1;
                                canvas.playMusic(0);
                            }
                            
                            // The sound mode is saved in slot 2 at once.
                            canvas.stateValues[2] = canvas.soundMode;
                            canvas.fillState();
                            
                            // Row label: text 22 with 19 when off, 21 in mode 1, and 20 otherwise.
                            String mStr = "";
                            if (!canvas.soundOn) {
                                mStr = canvas.getText(22) + " " + canvas.getText(19);
                            } else if (canvas.soundMode == 1) {
                                mStr = canvas.getText(21);
                            } else {
                                mStr = canvas.getText(20);
                            }
                            
                            // Rewrites the row's label in place, clipped and aligned the same way
                            // as setItems does.
                            int idx = commandIndex;
                            if (idx <= items.length) {
                                items[idx] = mStr;
                                int dotsW = canvas.measureText("...", 0);
                                textWidths[idx] = canvas.measureText(mStr, 0);
                                // Labels at least listWidth - hintHeight - 4 wide are clipped to
                                // leave room for "...". items and textWidths keep the full label;
                                // only the position below uses the clipped text.
                                if (textWidths[idx] >= listWidth - hintHeight - 4) {
                                    mStr = canvas.clipText(mStr, 0, 0, fontHeight, listWidth - dotsW - hintHeight - 4) + "...";
                                }
                                if (alignMode == 1) {
                                    // Centred: with listLeft 10, hintHeight 4, listWidth 100 and text
                                    // width 60, the result is 10 + 4 + (40 >> 1) = 34.
                                    itemX[idx] = listLeft + hintHeight + (listWidth - canvas.measureText(mStr, 0) >> 1);
                                } else if (alignMode == 2) {
                                    itemX[idx] = listLeft + listWidth - hintHeight - canvas.measureText(mStr, 0);
                                } else {
                                    itemX[idx] = listLeft + hintHeight;
                                }
                            }
                            break;
                        case 190:
                            canvas.changeState(190);
                            break;
                        case 140:
                            // Mode 140 needs a profile (slot 7 above 0); otherwise text 203 is
                            // shown.
                            if (canvas.stateValues[7] > 0) {
                                canvas.changeState(commands[commandIndex]);
                            } else {
                                showText(203, true);
                            }
                            break;
                        default:
                            canvas.changeState(commands[commandIndex]);
                            break;
                    }
                }
                break;
            case 500:
                updateSelection();
                // busy follows text 169 or 145: mode 504 sends the request on its third frame,
                // with hint 131 only.
                if (busy) {
                    busy = false;
                    mode = 504;
                    canvas.frameTimer = 0;
                    canvas.setHints(-1, -1, 131);
                } else if (active) {
                    active = false;
                    // active returns to the menu, or to the list screen 503 once a list has
                    // arrived for the 502 request.
                    if (canvas.nextScreen == 502 && canvas.itemCounts != null && canvas.itemCounts.length > 0) {
                        enterMode(503);
                        return;
                    } else {
                        enterMode(500);
                        // Restores the row that was saved when the command was chosen.
                        commandIndex = canvas.savedPageX;
                    }
                } else if (selectCurrent()) {
                    canvas.changeState(7);
                } else if (consumeUpdate()) {
                    canvas.release();
                    // Saves the row so it can be restored after the message.
                    canvas.savedPageX = commandIndex;
                    switch (commands[commandIndex]) {
                        // 502 asks with text 169 before fetching the list.
                        case 502:
                            canvas.nextScreen = 502;
                            showText(169, true);
                            break;
                        case 501:
                            // Sending needs a score above 0. When the name or the number is
                            // missing or starts blank, the editors (507 and then 506) run first;
                            // otherwise text 145 asks before sending.
                            if (canvas.scoreDisplay > 0) {
                                if ((canvas.labelText == null) || (canvas.labelText == "") || (canvas.itemText == null) || (canvas.itemText == "") || (canvas.itemText.charAt(0) == ' ')) {
                                    enterMode(507);
                                    break;
                                }
                                canvas.nextScreen = 501;
                                showText(145, true);
                            }
                            break;
                    }
                }
                break;
            case 503:
                // Back from the list returns to the score menu on row 1.
                if (selectCurrent()) {
                    enterMode(500);
                    commandIndex = 1;
                    break;
                }
                break;
            case 507:
                // Back clears itemText and returns to 500; the edit below still runs in the same
                // call.
                if (selectCurrent()) {
                    canvas.itemText = "";
                    enterMode(500);
                }
                // Five letters, positions 0 to 4.
                editCharacter(0, 5, false);
                // A blank first letter hides the confirm hint and blocks the confirm.
                if (canvas.saveBuffer.charAt(0) == ' ') {
                    canvas.leftHint = "";
                    return;
                }
                canvas.leftHint = canvas.getText(93);
                // Confirming copies the five letters into itemText and moves to the number editor.
                if (canvas.firePressed || canvas.selectPressed || canvas.selectHeld) {
                    canvas.release();
                    canvas.itemText = "";
                    short s = 0;
                    short s2 = (short) 5;
                    for (int i = s; i < s2; ++i) {
                        canvas.itemText += canvas.saveBuffer.charAt(i);
                    }
                    enterMode(506);
                }
                break;

            case 506:
                // Back returns to the name editor.
                if (selectCurrent()) {
                    enterMode(507);
                }
                // Eleven digits, positions 0 to 10.
                editCharacter("".length(), 11, true);
                // Confirm is offered only when no digit is blank.
                boolean flag = true;
                short s = 0;
                short s3 = (short) 11;
                for (int i = s; i < s3; ++i) {
                    if (canvas.saveBuffer.charAt(i) == ' ') {
                        flag = false;
                        break;
                    }
                }
                if (!flag) {
                    canvas.leftHint = "";
                    return;
                } else {
                    canvas.leftHint = canvas.getText(93);
                    if (canvas.firePressed || canvas.selectPressed) {
                        canvas.release();
                        canvas.labelText = "";
                        short s4 = 0;
                        short s6 = (short) 11;
                        // The confirmed characters go to labelText and to slots 447..457.
                        for (int i = s4; i < s6; ++i) {
                            canvas.labelText += canvas.saveBuffer.charAt(i);
                            canvas.stateValues[i + 447] = canvas.saveBuffer.charAt(i);
                        }
                        // The five letters of the name go to slots 442 to 446, next to the digits.
                        s4 = 0;
                        s6 = (short) 5;
                        for (int i = s4; i < s6; ++i) {
                            canvas.stateValues[i + 442] = canvas.itemText.charAt(i);
                        }
                        canvas.fillState();
                        // mode is set to 500 before showText, so the message returns to 500, and
                        // its busy branch sends the score.
                        mode = 500;
                        canvas.nextScreen = 501;
                        showText(145, true);
                    }
                }
                break;

            case 504: // sending score
                // Acts once, when frameTimer equals 3 after case 500 reset it.
                if ((canvas.frameTimer) == 3) {
                    // 505 starts a new client thread with the client's stored url; response and
                    // completed are reset before it starts.
                    if (canvas.nextScreen == 505) {
                        Controller client = canvas.app;
                        client.thread = new Thread(client);
                        System.out.println("http start connection: " + client.url);
                        client.response = "";
                        client.completed = false;
                        client.running = true;
                        client.thread.start();
                    } else if (canvas.nextScreen == 502) {
                        // 502 requests the list with a limit of 8.
                        canvas.app.request("get.php?game_id=103&limit=" + 8);
                    } else {
                        // Otherwise the score, the name and the number are sent as a query.
                        Controller client = canvas.app;
                        String query = "p=" + canvas.scoreDisplay + "&n=" + canvas.itemText + "&pn="
                                + canvas.labelText + "&t=" + "";
                        System.out.println("build name: " + client.config.buildName);
                        System.out.println("hs link: " + query);
                        // The query is encoded with the build key and wrapped with the build name,
                        // then the whole payload is encoded again with the game key before the
                        // request.
                        String payload = "b=" + client.config.buildName + "&d="
                                + Controller.encode(query, client.config.buildKey);
                        client.request("add.php?g=103&d=" + Controller.encode(payload, client.config.gameKey));
                    }
                }
                break;

            case 120:
                // Picker page of the profile screen.
                if (nextMode == 120) {
                    // Slot 7 at -1 waits for firePressed, which sets it to 1 and returns to state 7. Any
                    // other value blanks the left hint.
                    if (canvas.stateValues[7] == -1) {
                        if (canvas.firePressed) {
                            canvas.release();
                            canvas.setHints(-1, 27, -1);
                            canvas.stateValues[7] = 1;
                            canvas.minuteCounter = canvas.stateValues[7];
                            canvas.fillState();
                            canvas.changeState(7);
                        }
                    } else {
                        canvas.leftHint = "";
                    }

                    // Back saves and returns to the main menu; the values changed by the pickers
                    // are written to slots 9 and 10 without a save of their own.
                    if (selectCurrent()) {
                        canvas.fillState();
                        canvas.changeState(7);
                    } else if ((canvas.upPressed || canvas.upHeld)) {
                        // The row is clamped at both ends without wrapping.
                        canvas.upPressed = (canvas.upHeld = false);
                        commandIndex--;
                        if (commandIndex < 0) {
                            commandIndex = 0;
                        }
                    } else if ((canvas.downPressed || canvas.downHeld)) {
                        canvas.downPressed = (canvas.downHeld = false);
                        commandIndex++;
                        if (commandIndex >= columns) {
                            commandIndex = columns - 1;
                        }
                    }

                    // The highlighted row handles its own keys.
                    switch (commands[commandIndex]) {
                        case 121:
                            if (consumeUpdate()) {
                                showText(204, true);
                            } else if (busy) {
                                busy = false;
                                nextMode = 128;
                                canvas.changeState(128);
                            } else if (active) {
                                active = false;
                                enterMode(120);
                            }
                            break;
                        // Row 127 opens the unlock viewer when slot 52 has bits set, and shows
                        // text 304 otherwise.
                        case 127:
                            canvas.leftHint = canvas.getText(93);
                            if (consumeUpdate()) {
                                if (canvas.stateValues[52] > 0) {
                                    canvas.changeState(127);
                                } else {
                                    showText(304, false);
                                }
                            }
                            break;
                        // upgradeLevelA cycles 0 to 9 with wraparound and is stored in slot 9.
                        case 125:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                canvas.upgradeLevelA--;
                                if (canvas.upgradeLevelA < 0) {
                                    canvas.upgradeLevelA = 9;
                                }
                                canvas.stateValues[9] = canvas.upgradeLevelA;
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                canvas.upgradeLevelA++;
                                if (canvas.upgradeLevelA > 9) {
                                    canvas.upgradeLevelA = 0;
                                }
                                canvas.stateValues[9] = canvas.upgradeLevelA;
                            }
                            break;
                        // upgradeLevelB cycles 0 to 6 with wraparound and is stored in slot 10.
                        case 126:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                canvas.upgradeLevelB--;
                                if (canvas.upgradeLevelB < 0) {
                                    canvas.upgradeLevelB = 6;
                                }
                                canvas.stateValues[10] = canvas.upgradeLevelB;
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                canvas.upgradeLevelB++;
                                if (canvas.upgradeLevelB > 6) {
                                    canvas.upgradeLevelB = 0;
                                }
                                canvas.stateValues[10] = canvas.upgradeLevelB;
                            }
                            break;
                    }
                } else if (nextMode == -1) {
                    // Answer to text 204 from the main menu: busy starts a new profile, active
                    // opens the existing one.
                    if (busy) {
                        busy = false;
                        nextMode = 128;
                        canvas.changeState(128);
                    } else if (active) {
                        active = false;
                        canvas.changeState(120);
                    }
                }
                break;

            case 128:
                // Entrant grid: back returns to the main menu with defaultSel 120, so that row is
                // selected there.
                if (nextMode == 128) {
                    if (selectCurrent()) {
                        // Returns to state 7 with 120 kept as defaultSel.
                        nextMode = -1;
                        defaultSel = 120;
                        canvas.changeState(7);
                    } else if (consumeUpdate()) {
                        // findFlag checks the entrant under the cursor by making it selectedA for
                        // the call, then selectedA is restored.
                        int previousSelection = canvas.selectedA;
                        canvas.selectedA = cursor;
                        int errorTextId = findFlag(141);
                        canvas.selectedA = previousSelection;
                        if (errorTextId > 0) {
                            showText(errorTextId, false);
                            return;
                        }
                        // Slot 7 at -1 makes mode 120 wait for firePressed before it sets the slot to 1.
                        canvas.stateValues[7] = -1;
                        // Saves the entrant's name as a length in slot 11 and its characters from
                        // slot 12 on, where mode 120 reads them back.
                        String name = teamNames[cursor];
                        canvas.stateValues[11] = name.length();
                        for (int i = 0; i < name.length(); ++i) {
                            canvas.stateValues[12 + i] = name.charAt(i);
                        }
                        // Mode 120 reads back three characters from slot 48 as the initials.
                        String hint = cellHints[cursor];
                        for (int i = 0; i < hint.length(); ++i) {
                            canvas.stateValues[48 + i] = hint.charAt(i);
                        }
                        // The chosen entrant goes to slot 8, and pendingChoice -1 means the
                        // initials are used as the recolour key.
                        canvas.playerIcon = cursor;
                        canvas.pendingChoice = -1;
                        canvas.stateValues[8] = canvas.playerIcon;
                        canvas.stateValues[51] = canvas.pendingChoice;
                        canvas.fillState();
                        canvas.changeState(120);
                    } else {
                        handleKeys();
                    }
                } else if (busy) {
                    // Other nextMode values: busy re-enters 128 with the grid, active goes to 120,
                    // and with no answer text 206 is shown.
                    busy = false;
                    nextMode = 128;
                    enterMode(128);
                } else if (active) {
                    active = false;
                    canvas.changeState(120);
                } else {
                    showText(206, true);
                }
                break;

            case 127:
                // Back returns to the profile screen with defaultSel 127.
                if (selectCurrent()) {
                    defaultSel = 127;
                    canvas.changeState(120);
                } else if ((canvas.leftPressed || canvas.leftHeld)) {
                    canvas.leftPressed = (canvas.leftHeld = false);
                    // Left steps to the previous set bit of slot 52 among bits 0 to 7, wrapping
                    // from 0 to 7, and rewraps that item's text.
                    cursor--;
                    while ((canvas.stateValues[52] & 1 << cursor) == 0) {
                        cursor--;
                        cursor = cursor < 0 ? 7 : cursor;
                    }
                    helpLines = canvas.wrapText(canvas.getText(72 + cursor), boxWidth2 - 16, 0);
                } else if ((canvas.rightPressed || canvas.rightHeld)) {
                    canvas.rightPressed = (canvas.rightHeld = false);
                    // Right steps to the next set bit, wrapping from 7 to 0.
                    cursor++;
                    while ((canvas.stateValues[52] & 1 << cursor) == 0) {
                        cursor++;
                        cursor = cursor > 7 ? 0 : cursor;
                    }
                    helpLines = canvas.wrapText(canvas.getText(72 + cursor), boxWidth2 - 16, 0);
                }
                break;
                
            case 150:
                if (selectCurrent()) {
                    canvas.changeState(7);
                }
                break;
                
            case 152:
                if (selectCurrent()) {
                    canvas.changeState(150);
                }
                break;

            case 140:
                if (selectCurrent()) {
                    canvas.changeState(7);
                }
                // updateSelection runs even after back, since changeState does not stop this call.
                updateSelection();
                if (consumeUpdate()) {
                    switch (commands[commandIndex]) {
                        
                        case 141: {
                            // Slot 58 records which tournament is running. 0 starts a new one
                            // after the findFlag check; 141 asks with text 42 whether to resume
                            // (nextMode 10); another value shows text 210.
                            if (canvas.stateValues[58] == 0) {
                                int errorTextId;
                                if ((errorTextId = findFlag(141)) > 0) {
                                    showText(errorTextId, false);
                                    return;
                                }
                                // Slot 58 is saved before setup, so the tournament is marked as
                                // running.
                                canvas.stateValues[58] = commands[commandIndex];
                                canvas.fillState();
                                setup(77, 79, true);
                                canvas.changeState(commands[commandIndex]);
                            } else if (canvas.stateValues[58] == 141) {
                                // Mode 141 is set before showText, so the message returns to 141
                                // with the answer flag still set.
                                nextMode = 10;
                                mode = 141;
                                showText(42, true);
                                return;
                            } else {
                                mode = 141;
                                nextMode = -1;
                                showText(210, true);
                            }
                            break;
                        }
                        
                        default:
                            canvas.changeState(commands[commandIndex]);
                            break;
                    }
                }
                break;

            case 141:
                final int cellHexBaseOffset = 79;
                final int cellIndexOffset = 77;
                final int gridStateOffset = 141;

                // Mode 141 keeps its sub-state in nextMode: 300, 301, 302, 303, 304, 10 or 11, or
                // -1 for the plain answer handling at the end. The grid sub-states are written to
                // stateValues[79] before fillState.
                if (nextMode == 302) {
                    // Back returns to the standings or the bracket for the current round and saves
                    // that choice in slot 79.
                    if (selectCurrent()) {
                        hasHit = false;
                        if (awayKind > 3) {
                            nextMode = 301;
                        } else {
                            nextMode = 300;
                        }
                        canvas.stateValues[cellHexBaseOffset] = nextMode;
                        canvas.fillState();
                        layout(nextMode, false);
                    }
                    // Fire starts the selected entrant's match: finds its opponent in the round's
                    // pairings, fills the labels and ratings, and enters mode 191, which returns
                    // to 141.
                    if (consumeUpdate()) {
                        cursor = 0;
                        hasHit = false;
                        // find the cell paired with the selected one
                        switch (awayKind) {
                            case 1:
                                // Each group is searched; the pairs follow drawTable's order for
                                // round 1.
                                for (int i = 0; i < codeLength; i++) {
                                    if (canvas.selectedA == cells[i * columnCount + 0][0]) {
                                        canvas.selectedB = cells[i * columnCount + 1][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 1][0]) {
                                        canvas.selectedB = cells[i * columnCount + 0][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 2][0]) {
                                        canvas.selectedB = cells[i * columnCount + 3][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 3][0]) {
                                        canvas.selectedB = cells[i * columnCount + 2][0];
                                    }
                                }
                                break;
                            case 2:
                                for (int i = 0; i < codeLength; i++) {
                                    if (canvas.selectedA == cells[i * columnCount + 1][0]) {
                                        canvas.selectedB = cells[i * columnCount + 2][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 2][0]) {
                                        canvas.selectedB = cells[i * columnCount + 1][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 0][0]) {
                                        canvas.selectedB = cells[i * columnCount + 3][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 3][0]) {
                                        canvas.selectedB = cells[i * columnCount + 0][0];
                                    }
                                }
                                break;
                            case 3:
                                for (int i = 0; i < codeLength; i++) {
                                    if (canvas.selectedA == cells[i * columnCount + 0][0]) {
                                        canvas.selectedB = cells[i * columnCount + 2][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 2][0]) {
                                        canvas.selectedB = cells[i * columnCount + 0][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 1][0]) {
                                        canvas.selectedB = cells[i * columnCount + 3][0];
                                    } else if (canvas.selectedA == cells[i * columnCount + 3][0]) {
                                        canvas.selectedB = cells[i * columnCount + 1][0];
                                    }
                                }
                                break;
                            // Knockout blocks of four slots from 16 (24 with two groups), paired
                            // 0-1 and 2-3.
                            case 4:
                                short dataBaseOffset4 = 0;
                                if (codeLength == 2) {
                                    dataBaseOffset4 = 24;
                                } else if (codeLength == 4) {
                                    dataBaseOffset4 = 16;
                                }
                                
                                for (int i = 0; i < (codeLength << 1); i += 4) {
                                    if (canvas.selectedA == data[dataBaseOffset4 + i]) {
                                        canvas.selectedB = data[dataBaseOffset4 + i + 1];
                                    } else if (canvas.selectedA == data[dataBaseOffset4 + i + 1]) {
                                        canvas.selectedB = data[dataBaseOffset4 + i];
                                    } else if (canvas.selectedA == data[dataBaseOffset4 + i + 2]) {
                                        canvas.selectedB = data[dataBaseOffset4 + i + 3];
                                    } else if (canvas.selectedA == data[dataBaseOffset4 + i + 3]) {
                                        canvas.selectedB = data[dataBaseOffset4 + i + 2];
                                    }
                                }
                                break;
                            case 5:
                                if (codeLength == 4) {
                                    if (canvas.selectedA == data[24]) {
                                        canvas.selectedB = data[25];
                                    } else if (canvas.selectedA == data[25]) {
                                        canvas.selectedB = data[24];
                                    } else if (canvas.selectedA == data[26]) {
                                        canvas.selectedB = data[27];
                                    } else if (canvas.selectedA == data[27]) {
                                        canvas.selectedB = data[26];
                                    }
                                } else {
                                    for (int i = 0; i < 8; i += 4) {
                                        if (canvas.selectedA == data[16 + i]) {
                                            canvas.selectedB = data[16 + i + 1];
                                        } else if (canvas.selectedA == data[16 + i + 1]) {
                                            canvas.selectedB = data[16 + i];
                                        } else if (canvas.selectedA == data[16 + i + 2]) {
                                            canvas.selectedB = data[16 + i + 3];
                                        } else if (canvas.selectedA == data[16 + i + 3]) {
                                            canvas.selectedB = data[16 + i + 2];
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if (canvas.selectedA == data[24]) {
                                    canvas.selectedB = data[25];
                                } else if (canvas.selectedA == data[25]) {
                                    canvas.selectedB = data[24];
                                } else if (canvas.selectedA == data[26]) {
                                    canvas.selectedB = data[27];
                                } else if (canvas.selectedA == data[27]) {
                                    canvas.selectedB = data[26];
                                }
                                break;
                            // Round 7: the finalists play each other, and the semi-final losers
                            // play each other.
                            case 7:
                                byte r2r = data[28] == data[24] ? data[25] : data[24];
                                byte r3r = data[29] == data[26] ? data[27] : data[26];
                                if (canvas.selectedA == data[28]) {
                                    canvas.selectedB = data[29];
                                } else if (canvas.selectedA == data[29]) {
                                    canvas.selectedB = data[28];
                                } else if (canvas.selectedA == r2r) {
                                    canvas.selectedB = r3r;
                                } else if (canvas.selectedA == r3r) {
                                    canvas.selectedB = r2r;
                                }
                                break;
                        }
                        canvas.labelA = cellHints[canvas.selectedA];
                        canvas.labelB = cellHints[canvas.selectedB];
                        canvas.boardColumn = cellValues[canvas.selectedA];
                        canvas.boardSize = cellValues[canvas.selectedB];
                        returnState = gridStateOffset;
                        nextMode = 79;
                        // The profile's upgrade levels become the match settings.
                        canvas.tokenA = canvas.upgradeLevelA;
                        canvas.tokenStyle = canvas.upgradeLevelB;
                        enterMode(191);
                    }

                    // Paging: the group rounds move one group at a time over codeLength groups;
                    // round 4 moves four slots at a time over codeLength * 2 slots; round 5 pages
                    // only with more than four groups. For example, with four groups round 4 gives
                    // cursor 0 or 4.
                    int cellTotal = 0;
                    int cellStep = 1;
                    switch (awayKind) {
                        case 1: case 2: case 3:
                            cellTotal = codeLength;
                            break;
                        case 4:
                            cellTotal = codeLength << 1;
                            cellStep = 4;
                            break;
                        case 5:
                            if (codeLength != 2 && codeLength != 4) {
                                cellTotal = 8;
                                cellStep = 4;
                            }
                            break;
                    }
                    if ((canvas.leftPressed || canvas.leftHeld)) {
                        canvas.leftPressed = (canvas.leftHeld = false);
                        cursor -= cellStep;
                        cursor = cursor < 0 ? cellTotal - cellStep : cursor;
                        hasHit = false;
                    } else if ((canvas.rightPressed || canvas.rightHeld)) {
                        canvas.rightPressed = (canvas.rightHeld = false);
                        cursor += cellStep;
                        cursor = cursor > cellTotal - cellStep ? 0 : cursor;
                        hasHit = false;
                    }
                } else if (nextMode == 303) {
                    if (consumeUpdate()) {
                        // The stage reached after the round becomes the round on show.
                        awayKind = canvas.stateValues[77];
                        hasHit = false;
                        canvas.setHints(93, 27, -1);
                        // From stage 5 on the bracket follows, otherwise the standings.
                        if (canvas.stateValues[77] > 4) {
                            nextMode = 301;
                        } else {
                            nextMode = 300;
                        }
                        canvas.stateValues[79] = nextMode;
                        canvas.fillState();
                        layout(nextMode, true);
                        // When the player is out in the knockout, text 227 tells so and only hint
                        // 93 stays.
                        if (nextMode == 301 && canvas.stateValues[77] == 100) {
                            showText(227, false);
                            canvas.setHints(93, -1, -1);
                        }
                    } else {
                        int cellTotal = 0;
                        int cellStep = 1;
                        switch (awayKind) {
                            case 1: case 2: case 3:
                                cellTotal = codeLength;
                                break;
                            case 4:
                                cellTotal = codeLength << 1;
                                cellStep = 4;
                                break;
                            case 5:
                                if (codeLength != 2 && codeLength != 4) {
                                    cellTotal = 8;
                                    cellStep = 4;
                                }
                                break;
                        }
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            canvas.leftPressed = (canvas.leftHeld = false);
                            cursor -= cellStep;
                            cursor = cursor < 0 ? cellTotal - cellStep : cursor;
                            hasHit = false;
                        } else if ((canvas.rightPressed || canvas.rightHeld)) {
                            canvas.rightPressed = (canvas.rightHeld = false);
                            cursor += cellStep;
                            cursor = cursor >= cellTotal ? 0 : cursor;
                            hasHit = false;
                        }
                    }
                } else if (nextMode == 300) {
                    // Back leaves the standings for the tournament menu.
                    if (selectCurrent()) {
                        canvas.changeState(140);
                    }
                    if (consumeUpdate()) {
                        // Stage 100 ends the tournament: slot 58 is cleared so a new one can
                        // start.
                        if (canvas.stateValues[77] == 100) {
                            canvas.stateValues[58] = 0;
                            canvas.fillState();
                            canvas.changeState(140);
                        } else {
                            // Stage 4 shows the bracket next; any other stage shows the pairings
                            // of the next group round.
                            if (canvas.stateValues[77] == 4) {
                                nextMode = 301;
                                canvas.stateValues[cellHexBaseOffset] = nextMode;
                                canvas.fillState();
                                layout(nextMode, true);
                            } else {
                                nextMode = 302;
                                returnState = 300;
                                canvas.stateValues[cellHexBaseOffset] = nextMode;
                                canvas.fillState();
                                canvas.setHints(93, 27, -1);
                                layout(nextMode, true);
                            }
                        }
                    } else if ((canvas.leftPressed || canvas.leftHeld)) {
                        canvas.leftPressed = (canvas.leftHeld = false);
                        // Left and right move through the groups with wraparound.
                        cursor--;
                        cursor = cursor < 0 ? codeLength - 1 : cursor;
                        hasHit = false;
                    } else if ((canvas.rightPressed || canvas.rightHeld)) {
                        canvas.rightPressed = (canvas.rightHeld = false);
                        cursor++;
                        cursor = cursor >= codeLength ? 0 : cursor;
                        hasHit = false;
                    } else if ((canvas.upPressed || canvas.upHeld)) {
                        canvas.upPressed = (canvas.upHeld = false);
                        // Up and down scroll by a page of itemHeight rows, clamped so the last
                        // page is full; with 4 entries per group and 4 visible rows, listTop stays
                        // 0.
                        listTop -= itemHeight;
                        listTop = listTop < 0 ? 0 : listTop;
                        hasHit = false;
                    } else if ((canvas.downPressed || canvas.downHeld)) {
                        canvas.downPressed = (canvas.downHeld = false);
                        listTop += itemHeight;
                        listTop = listTop > cellMap[0].length - itemHeight ? cellMap[0].length - itemHeight : listTop;
                        hasHit = false;
                    }
                } else if (nextMode == 301) {
                    // Arriving with stage 100 ends the tournament at once.
                    if (canvas.stateValues[77] == 100) {
                        canvas.stateValues[58] = 0;
                        canvas.fillState();
                        canvas.changeState(140);
                    } else {
                        if (selectCurrent()) {
                            canvas.changeState(140);
                        }
                        // The left and right flags are not cleared here, so bracketScrollX keeps moving by
                        // 4 on each update while they stay set. Its range is viewportWidth -
                        // boxWidth2 up to 0.
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            bracketScrollX += 4;
                            bracketScrollX = bracketScrollX > 0 ? 0 : bracketScrollX;
                        } else if ((canvas.rightPressed || canvas.rightHeld)) {
                            bracketScrollX -= 4;
                            bracketScrollX = bracketScrollX <= canvas.viewportWidth - boxWidth2 ? canvas.viewportWidth - boxWidth2 : bracketScrollX;
                        } else if ((canvas.upPressed || canvas.upHeld)) {
                            // bracketScrollY is limited to about half the overflow on each side, and
                            // moves only when the box is taller than the viewport. Example:
                            // boxHeight 301 and viewportHeight 200 allow 50 upward and -51 downward,
                            // because >> rounds a negative half toward minus infinity.
                            if (boxHeight > canvas.viewportHeight) {
                                bracketScrollY += 4;
                                bracketScrollY = bracketScrollY >= boxHeight - canvas.viewportHeight >> 1 ? boxHeight - canvas.viewportHeight >> 1 : bracketScrollY;
                            }
                        } else if ((canvas.downPressed || canvas.downHeld)) {
                            if (boxHeight > canvas.viewportHeight) {
                                bracketScrollY -= 4;
                                bracketScrollY = bracketScrollY <= canvas.viewportHeight - boxHeight >> 1 ? canvas.viewportHeight - boxHeight >> 1 : bracketScrollY;
                            }
                        } else if (consumeUpdate()) {
                            if (canvas.stateValues[77] == 100) {
                                canvas.stateValues[58] = 0;
                                canvas.fillState();
                                canvas.changeState(140);
                            } else {
                                // Stage 8: the champion gets the winner screen 304, and anyone
                                // else ends the tournament.
                                if (canvas.stateValues[77] == 8) {
                                    if (cellMap[0][0] == canvas.selectedA) {
                                        nextMode = 304;
                                        canvas.setHints(93, -1, -1);
                                        setTitle(2, "");
                                        cursor = 0;
                                        // The winner's text is item text 72, wrapped for the full
                                        // width.
                                        helpLines = canvas.wrapText(canvas.getText(72 + cursor), canvas.width - 16, 0);
                                    } else {
                                        canvas.stateValues[58] = 0;
                                        canvas.changeState(140);
                                    }
                                    canvas.stateValues[cellHexBaseOffset] = nextMode;
                                    canvas.fillState();
                                } else {
                                    // Any other stage shows the next round's pairings.
                                    hasHit = false;
                                    cursor = 0;
                                    nextMode = 302;
                                    returnState = 301;
                                    canvas.stateValues[cellHexBaseOffset] = nextMode;
                                    canvas.fillState();
                                    canvas.setHints(93, 27, -1);
                                    layout(nextMode, true);
                                }
                            }
                        }
                    }
                } else if (nextMode == 304) {
                    if (consumeUpdate()) {
                        canvas.stateValues[58] = 0;
                        // A win sets bit 0 of slot 52, adds 750 to the saved score and clears slot
                        // 79 to -1.
                        canvas.stateValues[52] = canvas.stateValues[52] | 1;
                        canvas.scoreDisplay = canvas.stateValues[441] + 750;
                        canvas.stateValues[441] = canvas.scoreDisplay;
                        canvas.stateValues[cellHexBaseOffset] = -1;
                        canvas.fillState();
                        canvas.changeState(140);
                    }
                } else if (nextMode == 10) {
                    // Answer to text 42: busy resumes the saved tournament, active asks with text
                    // 209 whether to start a new one.
                    if (busy) {
                        busy = false;
                        setup(cellIndexOffset, cellHexBaseOffset, false);
                        canvas.changeState(canvas.stateValues[58]);
                    } else if (active) {
                        active = false;
                        showText(209, true);
                        nextMode = 11;
                    }
                } else if (nextMode == 11) {
                    // Answer to text 209: busy starts a new tournament, active returns to the
                    // tournament menu.
                    if (busy) {
                        busy = false;
                        setup(cellIndexOffset, cellHexBaseOffset, true);
                        canvas.changeState(canvas.stateValues[58]);
                    } else if (active) {
                        active = false;
                        canvas.changeState(140);
                    }
                } else if (busy) {
                    // Answer to text 210 (nextMode -1): both answers go to the running
                    // tournament's state; a tournament 141 is set up new on busy and restored on
                    // active.
                    busy = false;
                    if (canvas.stateValues[58] == gridStateOffset) {
                        setup(cellIndexOffset, cellHexBaseOffset, true);
                    }
                    canvas.changeState(canvas.stateValues[58]);
                } else if (active) {
                    active = false;
                    if (canvas.stateValues[58] == gridStateOffset) {
                        setup(cellIndexOffset, cellHexBaseOffset, false);
                    }
                    canvas.changeState(canvas.stateValues[58]);
                }
                break;
        }

        // the mode may have been changed above; these modes are handled afterwards
        switch (mode) {
            case 166:
                if (selectCurrent()) {
                    // Back returns to the settings and keeps menuScroll in savedPageY for them.
                    canvas.savedPageY = canvas.menuScroll;
                    canvas.changeState(160);
                }
                break;
            case 160:
                // Settings: the left hint is cleared on every call and set again only by row 166.
                canvas.leftHint = "";
                if (selectCurrent()) {
                    canvas.changeState(7);
                } else if ((canvas.upPressed || canvas.upHeld)) {
                    canvas.upPressed = (canvas.upHeld = false);
                    // Up skips a row whose command directly above is 167.
                    if (commandIndex - 1 >= 0 && commands[commandIndex - 1] == 167) {
                        --commandIndex;
                    }
                    --commandIndex;
                    if (commandIndex <= 0) {
                        commandIndex = 0;
                    }
                    canvas.menuScroll = commandIndex;
                } else if ((canvas.downPressed || canvas.downHeld)) {
                    canvas.downPressed = (canvas.downHeld = false);
                    // Down skips a row whose command equals the one above it.
                    commandIndex++;
                    if (commands[commandIndex - 1] == commands[commandIndex]) {
                        commandIndex++;
                    }
                    if (commandIndex >= columns) {
                        commandIndex = columns - 1;
                    }
                    canvas.menuScroll = commandIndex;
                } else {
                    switch (commands[commandIndex]) {
                        case 161:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // Level cycles 0 to 2 with wraparound and is saved in slot 3.
                                canvas.level--;
                                if (canvas.level < 0) {
                                    canvas.level = 2;
                                }
                                canvas.stateValues[3] = canvas.level;
                                canvas.fillState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                canvas.level++;
                                if (canvas.level > 2) {
                                    canvas.level = 0;
                                }
                                canvas.stateValues[3] = canvas.level;
                                canvas.fillState();
                            }
                            break;
                        case 162:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // Difficulty cycles through 3, 5, 7 and 15: right goes 3, 5, 7,
                                // 15, 3 and left the reverse. Any other stored value becomes 7 on
                                // left and 3 on right.
                                if (canvas.difficulty == 3) {
                                    canvas.difficulty = 15;
                                } else if (canvas.difficulty == 7) {
                                    canvas.difficulty = 5;
                                } else if (canvas.difficulty == 5) {
                                    canvas.difficulty = 3;
                                } else {
                                    canvas.difficulty = 7;
                                }
                                canvas.stateValues[4] = canvas.difficulty;
                                canvas.fillState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                if (canvas.difficulty == 3) {
                                    canvas.difficulty = 5;
                                } else if (canvas.difficulty == 5) {
                                    canvas.difficulty = 7;
                                } else if (canvas.difficulty == 7) {
                                    canvas.difficulty = 15;
                                } else {
                                    canvas.difficulty = 3;
                                }
                                canvas.stateValues[4] = canvas.difficulty;
                                canvas.fillState();
                            }
                            break;
                        case 163:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // Left turns off only sound on in mode 1; any other state turns it on
                                // in mode 1. Right uses the three-way toggle of state 7.
                                if (canvas.soundOn && canvas.soundMode == 1) {
                                    canvas.soundOn = false;
                                    canvas.stopMusic();
                                } else {
                                    canvas.soundOn = true;
                                    canvas.soundMode = 1;
                                    canvas.playMusic(0);
                                }
                                canvas.stateValues[2] = canvas.soundMode;
                                canvas.fillState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                if (!canvas.soundOn) {
                                    canvas.soundOn = true;
                                    canvas.soundMode = 1;
                                    canvas.playMusic(0);
                                } else if (canvas.soundMode == 1) {
                                    canvas.stopMusic();
                                    canvas.soundMode = 1;
                                    canvas.soundOn = false;
                                } else {
                                    canvas.soundOn = false;
                                    canvas.soundMode = 1;
                                    canvas.playMusic(0);
                                }
                                canvas.stateValues[2] = canvas.soundMode;
                                canvas.fillState();
                            }
                            break;

                        case 166:
                            // Row 166 opens its screen on fire and shows the left hint while it is
                            // highlighted.
                            canvas.leftHint = canvas.getText(93);
                            if (consumeUpdate()) {
                                canvas.changeState(commands[commandIndex]);
                            }
                            break;
                        case 167:
                            if ((canvas.leftPressed || canvas.leftHeld) || (canvas.rightPressed || canvas.rightHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                canvas.rightPressed = (canvas.rightHeld = false);
                                // Row 167 toggles slot 80, the fixed groups read by setup and
                                // findFlag.
                                if (canvas.stateValues[80] != 0) {
                                    canvas.stateValues[80] = 0;
                                } else {
                                    canvas.stateValues[80] = 1;
                                }
                                canvas.fillState();
                            }
                            break;
                    }
                }
                break;

            case 170:
                if (selectCurrent()) {
                    canvas.changeState(7);
                }
                break;

            case 180: // exit game
                // Exit: busy ends the application through notifyDestroyed, and active returns to
                // the main menu.
                if (busy) {
                    ((MIDlet) canvas.midlet).notifyDestroyed();
                }
                if (active) {
                    canvas.changeState(7);
                }
                break;
                
            case 190:
                // Back to the main menu.
                if (selectCurrent()) {
                    canvas.changeState(7);
                    break;
                } 
                if (consumeUpdate()) {
                    // Fire does nothing while the grid is still flashing.
                    if (canvas.flashing) {
                        break;
                    }
                    // First pick: the cursor entrant becomes selectedA, and handleKeys moves the
                    // cursor one column, to the left at the last column and to the right
                    // otherwise.
                    if (canvas.selectedA == -1) {
                        canvas.selectedA = cursor;
                        if (colScroll >= columns - 1) {
                            canvas.leftPressed = true;
                        } else {
                            canvas.rightPressed = true;
                        }
                        handleKeys();
                        break;
                    }
                    // Second pick: any other entrant becomes the opponent; picking the same one
                    // again does nothing.
                    if (cursor != canvas.selectedA) {
                        canvas.selectedB = cursor;
                        canvas.labelA = cellHints[canvas.selectedA];
                        canvas.labelB = cellHints[canvas.selectedB];
                        canvas.boardColumn = cellValues[canvas.selectedA];
                        canvas.boardSize = cellValues[canvas.selectedB];
                        // Slot 60 at 7 makes the match start save nothing.
                        canvas.stateValues[60] = 7;
                        canvas.fillState();
                        returnState = 190;
                        // The CPU side gets a random tokenA and tokenStyle 0.
                        canvas.tokenA = canvas.nextRandom(10);
                        canvas.tokenStyle = 0;
                        enterMode(191);
                    }
                } else {
                    handleKeys();
                }
                break;
                
            case 191:
                // Back returns to the mode that opened the match set-up.
                if (selectCurrent()) {
                    enterMode(returnState);
                    break;
                }
                if (consumeUpdate()) {
                    // height above 182 commits at once. Otherwise mode 231 is entered and
                    // repeats the same write.
                    if (canvas.height > 182) {
                        canvas.resetPending = true;
                        // Slot 60 names where the match came from: 141, 146 and 147 write 200 into
                        // slot 79 and 144 into slot 64, and 7 writes nothing. enterMode(141) reads
                        // 200 as a finished match.
                        int saveLoc = canvas.stateValues[60];
                        if (saveLoc != 7) {
                            if (saveLoc == 141) {
                                saveLoc = 79;
                            } else if (saveLoc == 146) {
                                saveLoc = 79;
                            } else if (saveLoc == 147) {
                                saveLoc = 79;
                            } else if (saveLoc == 144) {
                                saveLoc = 64;
                            }
                            canvas.stateValues[saveLoc] = 200;
                            canvas.fillState();
                        }
                        canvas.changeState(200);
                    } else {
                        // Screens 182 high or less pass through confirmation mode 231 first.
                        mode = 231;
                    }
                    break;
                } else if ((canvas.upPressed || canvas.upHeld)) {
                    canvas.upPressed = (canvas.upHeld = false);
                    // The picker row is clamped at both ends.
                    commandIndex--;
                    if (commandIndex < 0) {
                        commandIndex = 0;
                    }
                } else if ((canvas.downPressed || canvas.downHeld)) {
                    canvas.downPressed = (canvas.downHeld = false);
                    commandIndex++;
                    if (commandIndex >= columns) {
                        commandIndex = columns - 1;
                    }
                }
                switch (commands[commandIndex]) {
                    case 125:
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            canvas.leftPressed = (canvas.leftHeld = false);
                            // tokenA cycles 0 to 9 and is stored in slot 9.
                            canvas.tokenA--;
                            if (canvas.tokenA < 0) {
                                canvas.tokenA = 9;
                            }
                            canvas.stateValues[9] = canvas.tokenA;
                        } else if ((canvas.rightPressed || canvas.rightHeld)) {
                            canvas.rightPressed = (canvas.rightHeld = false);
                            canvas.tokenA++;
                            if (canvas.tokenA > 9) {
                                canvas.tokenA = 0;
                            }
                            canvas.stateValues[9] = canvas.tokenA;
                        }
                        break;
                    case 126:
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            canvas.leftPressed = (canvas.leftHeld = false);
                            // tokenStyle cycles 0 to 6 and is stored in slot 10.
                            canvas.tokenStyle--;
                            if (canvas.tokenStyle < 0) {
                                canvas.tokenStyle = 6;
                            }
                            canvas.stateValues[10] = canvas.tokenStyle;
                        } else if ((canvas.rightPressed || canvas.rightHeld)) {
                            canvas.rightPressed = (canvas.rightHeld = false);
                            canvas.tokenStyle++;
                            if (canvas.tokenStyle > 6) {
                                canvas.tokenStyle = 0;
                            }
                            canvas.stateValues[10] = canvas.tokenStyle;
                        }
                        break;
                }
                break;
                
            case 231:
                // Back returns to match set-up through the canvas state.
                if (selectCurrent()) {
                    canvas.changeState(191);
                    break;
                }
                if (consumeUpdate()) {
                    // Same start of the match as mode 191 on tall screens.
                    canvas.resetPending = true;
                    int saveLoc = canvas.stateValues[60];
                    if (saveLoc != 7) {
                        if (saveLoc == 141) {
                            saveLoc = 79;
                        } else if (saveLoc == 146) {
                            saveLoc = 79;
                        } else if (saveLoc == 147) {
                            saveLoc = 79;
                        } else if (saveLoc == 144) {
                            saveLoc = 64;
                        }
                        canvas.stateValues[saveLoc] = 200;
                        canvas.fillState();
                    }
                    canvas.changeState(200);
                }
                break;
            case 8:
                // consumeUpdate sets busy and selectCurrent sets active; the mode that opened the
                // message decides what each answer means.
                if (consumeUpdate()) {
                    busy = true;
                }
                if (selectCurrent()) {
                    active = true;
                }
                if (busy || active) {
                    // With keepMode false, both answer flags are cleared before
                    // enterMode(modeBeforeMessage). With keepMode true, mode is switched directly and
                    // busy or active stays set, so the new mode acts on that answer in its next
                    // update.
                    if (!keepMode) {
                        busy = (active = keepMode);
                        enterMode(modeBeforeMessage);
                        break;
                    } else {
                        mode = modeBeforeMessage;
                        break;
                    }
                }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // setItems() — lays out a list of items and precomputes their widths
    // and x positions
    // -----------------------------------------------------------------------

    private void setItems(int boxXp, int boxYp, int boxWidthp, int boxHeightp,
            String[] itemsp, int alignModep, int hintHeightp, int hintGapp,
            int screenH, int startIndex, int remainingSlot)
    {
        // Lays out a vertical item list over the full canvas width, centred, with a line pitch of
        // lineHeight + 8, and precomputes each item's width and x. It resets the slide-in and
        // marquee state, and sets commandIndex and firstVisible so the starting row is visible.
        listLeft = 0;
        listY = boxYp;
        listWidth = boxWidthp;
        listHeight = boxHeightp;
        listOffset = 0;
        fontHeight = 16;
        selectedFontHeight = 20;
        itemSpacing = 4;
        this.items = itemsp;
        // alignMode, hintHeight, listLeft and listWidth are set here and then reset below.
        alignMode = 1;
        hintHeight = defaultWidth;
        listLeft = 0;
        listWidth = canvas.width;
        // itemSpacing becomes 8, the gap between rows.
        itemSpacing <<= 1;
        itemX = null;
        textWidths = null;
        hintHeight = 0;
        hintGap = canvas.lineHeight;

        linePitch = hintGap + itemSpacing;  // total vertical pitch per item
        animating = false;
        animFrames = 0;
        // Slide-in starts with the first item at the right edge.
        animPos = canvas.width - listLeft;
        animating = true;
        // Leaves one wide character of room at the end of a scrolling item.
        marqueeStart = canvas.measureText("W", 0);
        scrollStep = pulseStep;
        pulseTick = 0;
        lastRow = 0;
        // With no items only the geometry and animation state are reset.
        if (items == null)
            return;

        commandIndex = startIndex;
        visibleCount = 0;
        firstVisible = 0;
        itemX = new int[items.length];
        textWidths = new int[items.length];
        // Rows that fit: the height less a hintGap band above and below, divided by linePitch.
        // With listHeight 200, hintGap 16 and linePitch 24 that is 168 / 24 = 7.
        visibleCount = listHeight - (hintGap << 1);

        visibleCount /= linePitch;
        visibleCount = visibleCount >= items.length ? items.length : visibleCount;
        // When only one row would be hidden, all rows are shown; with 8 items, the 7 above becomes
        // 8.
        if ((visibleCount + 1) == items.length)
        {
            visibleCount = items.length;
        }
        // The shift applies to the whole sum. Adding itemSpacing back centres the block without
        // the gap after the last item. Example: listHeight 200, hintGap 16 and linePitch 24 give
        // visibleCount 7 and firstItemY = listY + (200 - 168 + 8) / 2 = listY + 20.
        firstItemY = listY + (listHeight - visibleCount * linePitch + itemSpacing >> 1);
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i];
            // An item at least as wide as the list less 4 is clipped to leave room for "...", and
            // its x is computed from the clipped text; textWidths keeps the full width for the
            // marquee test.
            int dotsWidth = canvas.measureText("...", 0);
            textWidths[i] = canvas.measureText(item, 0);
            if (textWidths[i] >= listWidth - hintHeight - 4)
            {
                item = canvas.clipText(item, 0, 0, fontHeight, listWidth - hintHeight - dotsWidth - 4)
                    + "...";
            }
            if (alignMode == 1)
            {
                // Centred: hintHeight + listLeft + half the room left over.
                itemX[i] = hintHeight + (listLeft + (listWidth - canvas.measureText(item, 0) >> 1));
            }
            else if (alignMode == 2)
                itemX[i] = listLeft + listWidth - hintHeight - canvas.measureText(item, 0);
            else
                itemX[i] = listLeft + hintHeight;
        }

        // clamp selection
        if (commandIndex >= items.length)
            commandIndex = 0;
        // adjust scroll so the selection is visible
        if (commandIndex >= visibleCount)
        {
            // A starting row off the first page becomes the top row, moved back so the page stays
            // full. For example, 10 items, 7 visible and start 8 give firstVisible 8, then 3.
            firstVisible = commandIndex;
            if (firstVisible + visibleCount >= items.length)
            {
                firstVisible = items.length - visibleCount;
            }
        }
    }

    // -----------------------------------------------------------------------
    // updateSelection() — advances the slide-in animation, then handles
    // up/down keys and the marquee of a too-long selected item
    // -----------------------------------------------------------------------
    private void updateSelection()
    {
        animating = true;
        if (animFrames < visibleCount)
        {
            // Slide-in: the item at animFrames moves left by animSpeed each call and the next one
            // starts at the right edge once it passes 0. With width 240 that takes four calls
            // per item (160, 80, 0, -80). Keys are ignored until all visibleCount items are
            // placed.
            animPos -= animSpeed;
            // Once the item has passed the left edge, the next item starts at the right edge.
            if (animPos < 0)
            {
                animFrames++;
                animPos = canvas.width - listLeft;
            }
            return;
        }

        // animation complete
        animating = false;

        // Up and down move one row and restart the marquee of the newly selected row.
        if (canvas.upPressed || canvas.upHeld)
        {
            canvas.upPressed = false;
            canvas.upHeld = false;
            // At the top row the press is consumed but nothing changes.
            if (commandIndex == 0)
                return;
            commandIndex--;
            firstRow = 0;
            lastRow = 0;
            pulseTick = 0;
            scrollStep = pulseStep;
            // Scrolls the page up when the selection leaves its top.
            if (commandIndex < firstVisible)
                firstVisible--;
            if (commandIndex <= 0)
            {
                commandIndex = 0;
                firstVisible = 0;
            }
            if (commandIndex < firstVisible)
                commandIndex = firstVisible;
        }
        else if (canvas.downPressed || canvas.downHeld)
        {
            canvas.downPressed = false;
            canvas.downHeld = false;
            // At the last row the press is consumed but nothing changes.
            if (commandIndex == items.length - 1)
                return;
            commandIndex++;
            firstRow = 0;
            lastRow = 0;
            pulseTick = 0;
            scrollStep = pulseStep;
            // Scrolls the page down when the selection passes its bottom.
            if (commandIndex - firstVisible >= visibleCount)
                firstVisible++;
            if (commandIndex >= items.length)
            {
                commandIndex = items.length - 1;
                firstVisible = items.length - visibleCount;
            }
            if (commandIndex >= firstVisible + visibleCount)
            {
                commandIndex = firstVisible + visibleCount - 1;
            }
        }

        // marquee: after a pause, scroll a too-long selected item back and forth
        if (textWidths[commandIndex] > listWidth - hintHeight - 4)
        {
            // lastRow counts updates; the marquee moves only after it passes pauseLimit.
            if (lastRow++ > pauseLimit)
            {
                pulseTick -= scrollStep;
            }
            else
                return;
            // Turns back when the text's end reaches the available width less marqueeStart, or
            // when it returns to the start; each turn restarts the pause. For example, with text
            // 150 wide, 116 available and marqueeStart 8, it turns once pulseTick is below -42.
            if (scrollStep > 0 && pulseTick < -(textWidths[commandIndex] - (listWidth - hintHeight - 4 - marqueeStart))
                || scrollStep < 0 && pulseTick > 0)
            {
                scrollStep = -scrollStep;
                lastRow = 0;
            }
        }
    }

    // -----------------------------------------------------------------------
    // drawScreen() — called every frame
    //
    // Items that have not slid in yet are skipped; the one sliding in is
    // drawn at the animated x offset. A too-long selected item is drawn as a
    // marquee, other too-long items are cut and end in "...".
    // -----------------------------------------------------------------------
    public final void drawScreen(Graphics graphics)
    {
        // Draws the visible rows of the list, the selected one in the selected style. The backdrop
        // is not cleared in mode 500.
        int unpressVal = 0;
        if (mode == 500)
            unpressVal = 1;

        if (unpressVal == 0)
            drawBackdrop(graphics);

        int animOffset = 0;
        for (int i = 0; i < visibleCount; i++)
        {
            // Rows are taken from firstVisible, one per linePitch.
            int itemIdx = firstVisible + i;
            int drawY = firstItemY + i * linePitch;
            String item = items[itemIdx];

            // Rows after animFrames are not drawn yet; the row at animFrames is drawn at animPos,
            // and earlier rows at offset 0.
            if (i <= animFrames)
            {
                if (i == animFrames)
                    animOffset = animPos;

                int marqueeOff = 0;
                if (textWidths[itemIdx] > listWidth - hintHeight - 4)
                {
                    // The selected too-long row is drawn as a marquee starting pulseTick pixels
                    // into its text.
                    if (itemIdx == commandIndex)
                    {
                        // part of the scroll offset that falls inside the first shown character
                        int offset = pulseTick;
                        // Sums character widths from charWidths until the running offset is not
                        // negative, so marqueeOff is how far into the first shown character the
                        // scroll sits.
                        for (int c = 0; c < item.length(); c++)
                        {
                            if (offset >= 0)
                            {
                                marqueeOff = offset;
                                break;
                            }
                            offset += canvas.charWidths[item.charAt(c) & 0xff];
                        }
                        item = canvas.clipText(items[itemIdx], pulseTick, 0, fontHeight, listWidth
                                - hintHeight - 4 - marqueeStart);
                    }
                    else
                    {
                        // Other too-long rows are clipped and end in "...".
                        item = canvas.clipText(item, 0, 0, fontHeight, listWidth - hintHeight - 4
                            - canvas.measureText("...", 0))
                            + "...";
                    }
                }

                if (itemIdx == commandIndex)
                {
                    canvas.drawText(graphics, item, animOffset + itemX[itemIdx] + marqueeOff, drawY, 0,
                        selectedFontHeight, 0, 0);
                }
                else
                    canvas.drawText(graphics, item, animOffset + itemX[itemIdx], drawY, 0, fontHeight, 0, 0);
            }
        }
        // Scroll marks appear only after the slide-in has finished.
        if (animating)
            return;

        // scroll indicators
        if (firstVisible > 0)
            canvas.drawText(graphics, "{", listLeft + (listWidth - canvas.measureText("{", 0) >> 1), firstItemY
                - hintGap, 0, fontHeight, 0, 0);

        // "}" marks rows below the page, placed one pitch under the last row less the row gap.
        if (firstVisible + visibleCount < items.length)
            canvas.drawText(graphics, "}", listLeft + (listWidth - canvas.measureText("{", 0) >> 1), firstItemY
                    + visibleCount * linePitch - itemSpacing, 0, fontHeight, 0, 0);
    }

    /**
     * Resets the clip to width by height before filling, so no earlier clip limits the
     * clear.
     */
    void drawBackdrop(Graphics graphics)
    {
        graphics.setColor(canvas.colorBackground);
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.fillRect(0, 0, canvas.width, canvas.height);
    }

    void drawPitch(Graphics graphics)
    {
        drawBackdrop(graphics);
        // Clears the screen and draws subtitle right-aligned near the top.
        int titleWidth = canvas.measureText(this.subtitle, 0);
        // Titles are right-aligned 12 px from the edge. A title 40 wide on a 240 screen starts at
        // 188. Widths below 2 * defaultWidth - 6 - defaultWidth, i.e. 30, are clamped, so short
        // titles all start at width - 42.
        int titleStart = titleWidth + 6 + this.defaultWidth;
        if (titleStart < this.defaultWidth << 1)
            titleStart = this.defaultWidth << 1;
        canvas.drawText(graphics, this.subtitle, canvas.width - titleStart - 6 + this.defaultWidth, 5, 0,
            fontHeight, 0, 0);
    }

    void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean filled)
    {
        canvas.drawFramedPanel(graphics, x, y, width, height);
    }

    void drawRow(Graphics graphics, int x, int y, int width, int height, String label,
            String contentText, boolean filled, int padding)
    {
        canvas.drawRow(graphics, x, y, width, height, label, contentText, filled, 16);
    }

    private void setTitle(int titleType, String title)
    {
        // Title type 1 reserves 20 pixels at the top; other types reserve none. bottomMargin is
        // reset to the bar height on every call, so anything added to it must come after.
        this.bottom = 0;
        this.bottomMargin = canvas.bottomBarHeight;
        this.titleType = titleType;
        this.subtitle = title;
        if (this.titleType == 1)
        {
            this.bottom = 20;
            return;
        }
        if (this.titleType == 2)
            this.bottom = 0;
    }

    // -----------------------------------------------------------------------
    // handleKeys() — moves the cursor through the cell grid
    // -----------------------------------------------------------------------

    private void handleKeys()
    {
        // Moves the grid cursor, which runs down each column, while colScroll and itemHeight track
        // its column and row on the page.
        if (canvas.leftPressed || canvas.leftHeld)
        {
            canvas.leftHeld = false;
            canvas.leftPressed = false;
            // Left and right move a whole column. A move that would leave the range is undone.
            cursor -= rows;
            // For example, rows 4 and cursor 2 give -2, which goes back to 2.
            if (cursor < 0)
                cursor += rows;
            // At the first visible column the page scrolls back one column instead, and not before
            // the first.
            colScroll--;
            if (colScroll < 0)
            {
                colScroll = 0;
                firstVisibleCell -= rows;
                if (firstVisibleCell < 0)
                    firstVisibleCell += rows;
            }
        }
        else if (canvas.rightPressed || canvas.rightHeld)
        {
            canvas.rightHeld = false;
            canvas.rightPressed = false;
            // A move past the last entrant is undone.
            cursor += rows;
            if (cursor > entryCount - 1)
                cursor -= rows;
            // At the last visible column the page scrolls forward one column.
            colScroll++;
            if (colScroll >= columns)
            {
                colScroll = columns - 1;
                firstVisibleCell += rows;
                // Keeps the last page full. With 40 cells, 4 columns and rows 8, firstVisibleCell
                // never exceeds 8.
                if (firstVisibleCell > entryCount - columns * rows)
                    firstVisibleCell -= rows;
            }
        }
        else if (canvas.upPressed || canvas.upHeld)
        {
            canvas.upHeld = false;
            canvas.upPressed = false;
            // Up moves within the column and stops at the top row without moving the cursor; the
            // cursor wraps from 0 to the last entrant.
            itemHeight--;
            if (itemHeight < 0)
            {
                itemHeight = 0;
                return;
            }
            cursor--;
            if (cursor < 0)
                cursor = entryCount - 1;
        }
        else if (canvas.downPressed || canvas.downHeld)
        {
            canvas.downHeld = false;
            canvas.downPressed = false;
            // Down stops at the last row of the column; the cursor is clamped at the last entrant.
            itemHeight++;
            if (itemHeight >= rows)
            {
                itemHeight = rows - 1;
                return;
            }
            cursor++;
            if (cursor >= entryCount)
                cursor = entryCount - 1;
        }
    }

    // -----------------------------------------------------------------------
    // paintGrid() — frame, blinking page arrows and the cell grid with the
    // cursor highlight
    // -----------------------------------------------------------------------

    void paintGrid(Graphics graphics)
    {
        // Frame body (fill + border)
        drawPanel(graphics, boxX, boxY, boxWidth2, boxHeight, true);

        // Draws the grid of entrant glyphs for modes 128 and 190, with blinking page arrows and a
        // frame around the cursor cell; while flashing only the panel is drawn.
        if (canvas.flashing)
        {
            return;
        }

        int arrowW = canvas.measureText(">", 0);

        // Page arrows blink with the frame timer
        if ((canvas.frameTimer & 7) > 3)
        {
            // "<" blinks while columns are hidden on the left, and ">" while entrants remain
            // beyond the page.
            if (firstVisibleCell > 0)
            {
                canvas.drawText(graphics, "<", boxX + padding, boxY + (boxHeight - canvas.lineHeight >> 1), 0,
                    16, 0, 0);
            }
            if (entryCount > columns * rows + firstVisibleCell)
            {
                canvas.drawText(graphics, ">", boxX + boxWidth2 - arrowW - padding,
                    boxY + (boxHeight - canvas.lineHeight >> 1), 0, 16, 0, 0);
            }
        }

        // Cell grid
        int gridW = columns * (12 + padding) - padding;
        // The grid is centred in the panel. For example, 6 columns with padding 6 give gridW 6 *
        // 18 - 6 = 102, so in a 144-wide panel it starts 21 pixels in.
        int startX = boxX + (boxWidth2 - gridW >> 1);
        int startY = boxY + lineGap;

        for (int col = 0; col < columns; col++)
        {
            int x = startX + col * (12 + padding);
            for (int row = 0; row < rows; row++)
            {
                int y = startY + row * (10 + lineGap);
                // Cells run down each column first: index = col * rows + row + firstVisibleCell. So
                // one column holds rows cells and a page holds columns * rows.
                canvas.drawGlyph(graphics, x, y, 12, 10, col * rows + row + firstVisibleCell);
                // The cursor cell gets three nested rectangles, in the light and then the
                // alternate text colour.
                if (col * rows + row + firstVisibleCell == cursor)
                {
                    graphics.setClip(0, 0, canvas.width, canvas.height);
                    graphics.setColor(canvas.colorTextLight);
                    graphics.drawRect(x - 2, y - 2, 15, 13);
                    graphics.setColor(canvas.colorTextAlt);
                    graphics.drawRect(x - 3, y - 3, 17, 15);
                    graphics.setColor(canvas.colorTextAlt);
                    graphics.drawRect(x - 1, y - 1, 13, 11);
                }
            }
        }
    }

    // ── Dual-cell row painter ─────────────────────────────────────────────────

    private void paintChoiceRow(Graphics graphics, int y, int leftIdx, int rightIdx, String centerText,
            int bodyColor)
    {
        // The shift applies to the whole sum: two name blocks of glyph 12 + "WWW" + 2. The room
        // left after them and the centre text is split into three equal gaps.
        int colWidth = (boxWidth2 - canvas.measureText(centerText, 0) - (12 + canvas.measureText("WWW", 0) + 2 << 1))
            / 3;
        // Centres a text line on the 10-pixel glyph.
        int textY = 1 + (10 - canvas.lineHeight >> 1);
        // Left cell
        int leftX = boxX + colWidth;
        int leftY = y;
        // Left cell: glyph then label, one gap in from the panel's left edge.
        canvas.drawGlyph(graphics, leftX, leftY, 12, 10, leftIdx);
        canvas.drawText(graphics, cellHints[leftIdx], leftX + 12 + 2, leftY + textY, 0, bodyColor, 0, 0);
        if (leftIdx == canvas.selectedA)
        {
            // Records where the glyph of canvas.selectedA was drawn.
            hitX = leftX;
            hitY = leftY;
            hasHit = true;
        }

        // Right cell
        int rightCellX = boxX + boxWidth2 - canvas.measureText(cellHints[rightIdx], 0) - 12 - 2 - colWidth;
        canvas.drawText(graphics, cellHints[rightIdx], rightCellX, leftY + textY, 0, bodyColor, 0, 0);
        canvas.drawGlyph(graphics, rightCellX + canvas.measureText(cellHints[rightIdx], 0) + 2, leftY, 12, 10,
            rightIdx);
        if (rightIdx == canvas.selectedA)
        {
            hitX = rightCellX + canvas.measureText(cellHints[rightIdx], 0) + 2;
            hitY = leftY;
            hasHit = true;
        }

        // Centre text
        int sepX = boxX + (boxWidth2 - canvas.measureText(centerText, 0) >> 1);
        canvas.drawText(graphics, centerText, sepX, leftY + textY, 0, bodyColor, 0, 0);
    }

    // -----------------------------------------------------------------------
    // layout() — panel geometry for the grid screens (301, 300, 302/303)
    // -----------------------------------------------------------------------

    private void layout(int screenMode, boolean flashing)
    {
        // --- geometry ---
        boxX = 10;
        // Sets the panel geometry and viewport for the tournament screens: 301 bracket, 300
        // standings, 302 and 303 pairings. On screens below 120 high the bottom margin is dropped
        // and the hints are cleared.
        if (canvas.height < 120)
        {
            bottomMargin = 0;
            canvas.setHints(-1, -1, -1);
        }

        boxWidth2 = canvas.width - (boxX << 1);

        availableHeight = canvas.height - bottom - bottomMargin;

        // --- prompt viewport (above the button bar) ---
        canvas.viewportX = boxX;
        // The viewport is the free height less 16 pixels, inset by boxX on both sides, and starts
        // half a margin below the title.
        canvas.viewportHeight = availableHeight - 16;
        canvas.viewportWidth = canvas.width - (canvas.viewportX << 1);
        canvas.viewportY = bottom + (bottomMargin >> 1);

        // Each layout starts with the bracket unpanned.
        this.bracketScrollX = 0;
        this.bracketScrollY = 0;

        if (screenMode == 301)
        {
            // The bracket needs 220 pixels of panel; on narrower screens it is wider than the
            // viewport and is panned with bracketScrollX.
            boxWidth2 = canvas.width < 240 ? 240 - (boxX << 1) : boxWidth2;

            labelWidth2 = 8;
            padding = 5;
            lineGap = 10;
            // colScroll is the spacing step of the bracket rounds.
            colScroll = 10;
            itemHeight = 10 + lineGap;
            // boxHeight = 20 * 8 + 10 = 170. If viewportHeight is 130, bracketScrollY becomes (170 -
            // 130) / 2 = 20.
            boxHeight = itemHeight * labelWidth2 + lineGap;
            // Panel top sits below the title area
            boxY = bottom + (availableHeight - boxHeight >> 1);

            canvas.flashing = flashing;

            // --- scroll setup ---
            bracketScrollY = boxHeight > canvas.viewportHeight ? boxHeight - canvas.viewportHeight >> 1 : 0;

            // Resetting frameTimer restarts the 90-frame pan hint.
            canvas.frameTimer = 0;
            return;
        }
        // Mode 300 = entry grid with inline value header
        if (screenMode == 300)
        {
            labelWidth2 = 5;
            padding = 2;
            lineGap = 3;
            // Name column: glyph, "WWW", padding on both sides and 1; on narrow screens only "WWW"
            // and padding.
            labelWidth = 12 + canvas.measureText("WWW", 0) + (padding << 1) + 1;

            if (canvas.width < 176)
                labelWidth = canvas.measureText("WWW", 0) + padding;

            // Five number columns share the width left after the name and points columns.
            columnWidth = (boxWidth2 - (labelWidth << 1)) / 5;
            boxWidth = 16;
            // The shift applies to the whole sum: with lineHeight 12, (1 + 16 - 12) >> 1 = 2.
            textBaseline = 1 + (boxWidth - canvas.lineHeight) >> 1;

            // Five 16-pixel rows plus two gaps: 86 pixels.
            boxHeight = boxWidth * labelWidth2 + (lineGap << 1);
            // Centred together with the one-row footer box below.
            boxY = bottom + (availableHeight - boxHeight - boxWidth - lineGap >> 1);

            canvas.flashing = flashing;

            listTop = 0;

            // Modes 143 and 146 show every group entry plus the header, or as many rows as fit, at
            // least 3.
            if (mode == 143 || mode == 146)
            {
                labelWidth2 = cellMap[0].length + 1;
                boxHeight = boxWidth * labelWidth2;
                if (boxHeight > availableHeight || canvas.height < 160)
                {
                    labelWidth2 = availableHeight - (boxWidth << 1) - boxWidth - lineGap;
                    labelWidth2 /= boxWidth;
                    if (labelWidth2 <= 2)
                        labelWidth2 = 3;

                    itemHeight = labelWidth2 - 1;
                    boxHeight = boxWidth * labelWidth2 + (boxWidth << 1);
                    if (canvas.height <= 128)
                        boxHeight = boxWidth * labelWidth2 + (boxWidth << 1) - 8;
                }
                boxY = bottom + (availableHeight - boxHeight - boxWidth - lineGap >> 1) + 2;
                if (canvas.height <= 128)
                    boxY -= 3 + 1;

                // These modes get the full screen height as the viewport.
                canvas.viewportHeight = canvas.height;
                // find the page holding the selected cell
                for (int i = 0; i < cells.length; i++)
                {
                    // Eight cells per page, so cell 19 is on page 2. If no cell matches, the last
                    // page is kept. If cells is empty, selectedPage is unchanged.
                    selectedPage = i >> 3;
                    if (cells[i][0] == canvas.selectedA)
                        return;
                }
                return;
            }

            // Short screens show as many rows as fit in the free height less two rows.
            if (canvas.height < 160)
            {
                labelWidth2 = cellMap[0].length + 1;
                boxHeight = boxWidth * labelWidth2;

                if (boxHeight > availableHeight || canvas.height < 160)
                {
                    labelWidth2 = availableHeight - (boxWidth << 1);
                    labelWidth2 /= boxWidth;
                    itemHeight = labelWidth2 - 1;
                    boxHeight = boxWidth * labelWidth2;
                }
                boxY = bottom + (availableHeight - boxHeight - boxWidth >> 1);
                return;
            }
        }

        // Mode 302 / 303 = big-cell grid
        else if (screenMode == 302 || screenMode == 303)
        {
            // Pairing screens: two 32-pixel choice rows, with boxHeight 32 * 4 - 48 = 80, or 48 on
            // screens 128 high or less.
            labelWidth2 = 2;
            padding = 2;
            lineGap = 20;
            boxWidth = 32;

            boxHeight = boxWidth * (labelWidth2 + 2) - 48;
            if (canvas.height <= 128)
                boxHeight = 48;

            boxY = bottom + (availableHeight - boxHeight >> 1);

            // Text is centred on a 16-pixel band.
            textBaseline = 1 + (16 - canvas.lineHeight) >> 1;

            canvas.flashing = flashing;

            if (mode == 143 || mode == 146)
            {
                lineGap = 4;
                boxWidth = 32;
                // Modes 143 and 146 list half the group entries, rounded up, as rows.
                labelWidth2 = cellMap[0].length + 1 >> 1;

                boxHeight = boxWidth * (labelWidth2 + 2) - 48;
                itemHeight = labelWidth2;

                textBaseline = 1 + (16 - canvas.lineHeight) >> 1;

                // When that is too tall, at least 3 rows are kept, the panel shrinks and the
                // cursor starts at 1.
                if (boxHeight > availableHeight)
                {
                    if (labelWidth2 < 3)
                        labelWidth2 = 3;
                    itemHeight = labelWidth2 - 2;
                    boxHeight = boxWidth * labelWidth2 - 48;
                    if (boxHeight <= 0)
                        boxHeight = 48;

                    canvas.setHints(93, 27, -1);
                    cursor = 1;
                }
                boxY = bottom + (availableHeight - boxHeight >> 1);

                // find the page holding the selected cell
                for (int i = 0; i < cells.length; i++)
                {
                    // Eight cells per page: selectedPage ends at the page of the selected entrant,
                    // or the last page when it is missing.
                    selectedPage = i >> 3;
                    if (cells[i][0] == canvas.selectedA)
                        return;
                }
            }
        }
    }

}
