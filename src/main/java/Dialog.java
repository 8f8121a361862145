public final class Dialog {

	GameScreen canvas;
	int cursor;
	public int mode;
	int[] commands;
	private int defaultSel;
	private int layoutMode;
	private int layoutFlag;
	private boolean ready;
	int nextMode;
	boolean busy;
	boolean active;
	String[] helpLines;
	DataReader pmImage;
	private int playerDefault;
	
	/* Data tables */
	private byte[] cellValues;
	public byte[] entryFlags;
	public String[] cellNames;
	private String[] cellHints;
	private short[][] cells;
	private byte[][] cellMap;
	private byte[] assignments;
	private byte[] data;
	private int codeLength;
	private int columnCount;
	private int cellCount;
	private int awayKind;
	private String leftText;
	private String rightText;
	private String subtitle;
	
	/* Layout state */
	int padding;
	int lineGap;
	int columns;
	int rows;
	private int colScroll;
	int itemHeight;
	private int pageCount;
	int bottom;
	private int bottomMargin;
	private int extent;
	private int availableHeight;
	private int labelWidth;
	private int columnWidth;
	private int boxWidth;
	private int textBaseline;
	private int labelWidth2;
	private int hitX;
	private int hitY;
	private int iconGap;
	private boolean hasHit;
	Sprite runSprite;
	Sprite keeperSprite;
	private int listTop;
	private int menuY;
	private int menuWidth;
	private int menuHeight;
	private byte[] formationRow;
	private int menuX;
	private int fieldY;
	private int areaWidth;
	private int areaWidth2;
	private int savedCursor;
	public int commandIndex;
	private int anchorX;
	private int anchorY;
	private int menuItemHeight;
	private int clipHeight;
	private int fontHeight;
	private int hintY;
	private int alignMode;
	private int hintHeight;
	private int hintGap;
	private int hintOffset;
	private int[] textWidths;
	private int[] slotY;
	private String[] items;
	private boolean animating;
	private int defaultWidth = 36;
	private int firstRow = 0;
	private int lastRow;
	private int marqueeStart;
	private int scrollStep;
	private int pulseTick;
	private int pulseStep = 2;
	private int pauseLimit = 12;
	private int animFrames;
	private int animPos;
	private int animSpeed = 80;
	private int frameCount;
	
	/* More layout state */
	int boxX;
	int boxY;
	int boxWidth2;
	int boxHeight;
	int previewX;
	int previewY;
	int previewWidth;
	int previewHeight;
	
	public Dialog(GameScreen screen) {
		canvas = screen;
		commands = new int[16];
		cells = new short[56][7];
		assignments = new byte[56];
		data = new byte[30];
		formationRow = new byte[16];
		canvas.bottomBarHeight = 16;
		frameCount = 0;
		loadTables();
		int i = screen.runTimer;
		int j = screen.startMenuLabel;
		int k = defaultSel;
		screen.loadImage("MBAR");
		screen.loadImage("MSEL");
		setItems(0, 0, i, j, null, 4, 0, 0, 4, k, 0);
	}

	public final void enterMode(int i) {
		mode = i;
		cursor = 0;
		active = false;
		busy = false;
		hasHit = false;
		// runTimer and startMenuLabel serve as the full width and height for the viewport and
		// every layout below.
		canvas.viewportX = 0;
		canvas.viewportY = 0;
		canvas.viewportWidth = canvas.runTimer;
		canvas.viewportHeight = canvas.startMenuLabel;
		menuY = 0;
		menuWidth = 0;
		int j = 0;
		// k is 10% of the width and narrows menus. For example, a width of 176 gives 17.
		int k = canvas.runTimer * 10 / 100;
		runSprite = null;
		keeperSprite = null;
		// Hints and title are cleared first, so a mode that sets none shows none.
		canvas.setHints(-1, -1, -1);
		setTitle(0, "");
		// Mode 3 hands straight over to state 5 with no layout.
		if (mode == 3) {
			canvas.changeState(5);
			return;
		}
		if (mode == 5) {
			// A stored menu mode of 0 means none has been chosen yet, so 1 is used and text 0 is
			// shown.
			if (((GameScreen)canvas).stateValues[2] == 0) {
				canvas.menuMode = 1;
				canvas.setHints(1, 2, -1);
				showText(0, true);
			} else {
			canvas.menuMode = ((GameScreen)canvas).stateValues[2];
			canvas.setHints(-1, 27, -1);
			}
		} else if (mode == 6)
			helpLines = canvas.wrapText(canvas.getText(127), canvas.runTimer - 8, 0);	  
		
		if (mode == 7) {
			canvas.toggleMenu(0);
			// k1 must equal the number of labels filled below: seven fixed entries plus one when
			// stateValues[7] is nonzero. Adding an entry without counting it here overflows
			// labels.
			int k1 = 3;
			k1++;
			if (((GameScreen)canvas).stateValues[7] != 0)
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
			if (((GameScreen)canvas).stateValues[7] != 0) {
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
			commands[l1] = 180;
			canvas.savedPageY = 0;
			selectByValue(defaultSel);
			i2 = canvas.runTimer - k;
			int height = canvas.startMenuLabel;
			int j2 = defaultSel;
			canvas.loadImage("MBAR");
			canvas.loadImage("MSEL");
			setItems(0, 0, i2, height, labels, 4, 0, 0, 4, j2, 0);
			return;
		} else
		if (mode == 500) {
			canvas.teamMode = ((GameScreen)canvas).stateValues[441];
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
			boxWidth2 = canvas.runTimer - (boxX << 1);
			boxHeight = canvas.lineHeight << 2;
			// This centres the box plus four menu items in the space below bottom. The next line
			// keeps the box from rising above bottom.
			boxY = bottom + (canvas.startMenuLabel - bottom - boxHeight - (menuItemHeight << 2) >> 1);
			boxY = boxY >= bottom ? boxY : bottom;
			selectByValue(defaultSel); 
			
			// Up to a height of 160, the list sits below the box. Taller screens give the list the
			// full height.
			if (canvas.startMenuLabel <= 160) {
				int wb = canvas.runTimer - (k);
				int hb = canvas.startMenuLabel - boxY - boxHeight - canvas.bottomBarHeight;
				int niu = defaultSel;
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, boxY + boxHeight, wb, hb, labels, 4, 0, 0, 4, niu, 0);	
			} else {
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, 0, canvas.runTimer - (k), canvas.startMenuLabel, labels, 4, 0, 0, 4, defaultSel,
					0);
			}
			// Small screens return here without hints; taller ones fall through to the shared
			// hints at the end of the method.
			if (canvas.startMenuLabel <= 120)
				return;
		} else if (mode == 503) {
			setTitle(1, canvas.getText(195));
			canvas.setHints(-1, 27, -1);
			cursor = 0;
			return;
		} else if (mode == 507) {
			cursor = 0;  
			
			// setCharAt throws if itemText is longer than saveBuffer, so the copy relies on the
			// buffer being at least that long.
			for (int i5 = 0; i5 < canvas.saveBuffer.length(); i5++) 
				canvas.saveBuffer.setCharAt(i5, ' '); 
			
			for (int i6 = 0; i6 < canvas.itemText.length(); i6++) {
				canvas.saveBuffer.setCharAt(i6, canvas.itemText.charAt(i6)); 
			} 
			
			helpLines = canvas.wrapText(canvas.getText(230), canvas.runTimer - 16, 0);
			canvas.setHints(-1, 27, -1);
			return;
		}
		
		else if (mode == 506) {
			cursor = "".length();

			helpLines = canvas.wrapText(canvas.getText(194), canvas.runTimer - 16, 0);

			for (int i12 = 0; i12 < canvas.saveBuffer.length(); i12++) 
				canvas.saveBuffer.setCharAt(i12, ' '); 
			
			for (int i13 = 0; i13 < canvas.labelText.length(); i13++) {
				canvas.saveBuffer.setCharAt(i13, canvas.labelText.charAt(i13)); 
			} 

			canvas.setHints(-1, 27, -1);
			return;
		}
		
		else if (mode == 120) {
			int k2 = 0;
			canvas.minuteCounter = ((GameScreen)canvas).stateValues[7];
			canvas.playerIcon = ((GameScreen)canvas).stateValues[8];
			canvas.pendingChoice = ((GameScreen)canvas).stateValues[51];
			canvas.upgradeLevelA = ((GameScreen)canvas).stateValues[9];
			canvas.upgradeLevelB = ((GameScreen)canvas).stateValues[10];
			// stateValues[53] packs two values: the bits above the low byte are totalCount and the
			// low byte is winPercentA. Mode 128 resets it to 513, which reads back as totalCount 2
			// and winPercentA 1.
			canvas.totalCount = ((GameScreen)canvas).stateValues[53] >> 8;
			canvas.winPercentA = ((GameScreen)canvas).stateValues[53] & 0xff;
			pmImage = canvas.openDataReader("PM");
			// Slot 11 holds the name length, and each following slot holds one character code.
			int l3 = ((GameScreen)canvas).stateValues[11];
			
			canvas.playerName = "";
			for (int j4 = 0; j4 < l3; j4++){
				canvas.playerName += (char)((GameScreen)canvas).stateValues[j4 + 12];
			}
			
			canvas.playerInitials = "";
			// The initials come from three fixed slots, 48 to 50.
			int i4 = 48;
			for (int l5 = 0; l5 < 3; l5++){
				canvas.playerInitials += (char)((GameScreen)canvas).stateValues[l5 + i4];
			}
			nextMode = 120;
			commands[k2++] = 125;
			commands[k2++] = 126;
			commands[k2++] = 127;
			selectByValue(defaultSel);
			canvas.setHints(-1, 27, -1);

			if (canvas.startMenuLabel <= 130)
				canvas.setHints(-1, -1, -1);
			if (((GameScreen)canvas).stateValues[7] == -1) {
				// Setting stateValues[7] to -1 swaps the hints and drops the last command, so
				// columns becomes 2 and command 127 cannot be reached.
				canvas.setHints(245, 246, -1);
				k2--;
			}
			setTitle(1, canvas.getText(4));
			availableHeight = canvas.startMenuLabel - bottom - bottomMargin;
			padding = canvas.runTimer >= 132 ? 8 : 4;
			lineGap = 8;
			itemHeight = 16;
			columns = k2;
			boxX = canvas.runTimer >= 132 ? 16 : 10;
			boxWidth2 = canvas.runTimer - (boxX << 1);
			boxHeight = 80;
			if (canvas.startMenuLabel <= 130)
				boxHeight = 64;
			previewHeight = 0;
			boxY = bottom + (availableHeight - boxHeight - previewHeight - (itemHeight << 2) >> 1);
			boxY = boxY >= bottom ? boxY : bottom;
			if (canvas.startMenuLabel <= 120)
				boxY -= 3;
			// A default selection past the last command falls back to the first.
			commandIndex = defaultSel >= columns ? 0 : defaultSel;
			canvas.flashing = true;
			// A zero minuteCounter starts a new profile. The name buffer is blanked with an 'A' in
			// the first slot, and the layout is built for name entry.
			if (canvas.minuteCounter == 0) {
				
				for (int i10 = 0; i10 < canvas.saveBuffer.length(); i10++) {
					canvas.saveBuffer.setCharAt(i10, ' ');  
				}
				canvas.saveBuffer.setCharAt(0, 'A'); 
				
				canvas.playerIcon = playerDefault; 
				cursor = 0;
				nextMode = 121;
				boxHeight = 0 + (canvas.lineHeight + 4) + (lineGap << 1);
				previewHeight = 10 + (lineGap << 1);
				boxY = bottom + -4 + (availableHeight - boxHeight - previewHeight - 16 - (lineGap << 1) - (canvas.lineHeight << 1) >> 1);
				if (canvas.startMenuLabel < 176) {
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
				// The player image is named from the first hint plus "1", and PLAYER1 is used when
				// no such image exists.
				runSprite.imageName = canvas.findImage("PLAYER", cellHints[0] + "1");
				if (runSprite.imageName == null)
					runSprite.imageName = canvas.findImage("PLAYER", "PLAYER1");
				keeperSprite.imageName = canvas.loadImage("GOALKEEPER");
			} else {
				String s1;
				// pendingChoice packs three characters in bytes 1 to 3, and byte 0 is ignored. For
				// example, 0x43424100 gives 'A', 'B', 'C'. The top byte uses >>> so it is not
				// sign-extended, and -1 means no choice, so the stored initials are used instead.
				if (canvas.pendingChoice != -1)
					s1 = "" + (char)(canvas.pendingChoice >> 8 & 0xff) + (char)(canvas.pendingChoice >> 16 & 0xff) + (char)(canvas.pendingChoice >>> 24) + "";
				else
					s1 = canvas.playerInitials;
				
				runSprite = canvas.loadSprite("P_RUN", 0, 0, 32, 32, 1);
				runSprite.setEnabled(true);
				keeperSprite = canvas.loadSprite("G_WALK", 0, 0, 32, 32, 1);
				keeperSprite.setEnabled(true);
				runSprite.imageName = canvas.findImage("PLAYER", s1 + "1");
				if (runSprite.imageName == null)
					runSprite.imageName = canvas.findImage("PLAYER", "PLAYER1");
				keeperSprite.imageName = canvas.loadImage("GOALKEEPER");
			}
			return;
		} else {
			if (mode == 128) {
				canvas.setHints(93, 27, -1);
				((GameScreen)canvas).stateValues[7] = 0;
				((GameScreen)canvas).stateValues[54] = 0;
				((GameScreen)canvas).stateValues[55] = 0;
				((GameScreen)canvas).stateValues[56] = 0;
				((GameScreen)canvas).stateValues[57] = 0;
				((GameScreen)canvas).stateValues[53] = 513;
				((GameScreen)canvas).stateValues[52] = 0;
				((GameScreen)canvas).stateValues[58] = 0;
				((GameScreen)canvas).stateValues[51] = -1;
				// Everything cleared here must agree with what mode 120 reads back. A
				// pendingChoice of -1 means none, and a stateValues[7] of 0 starts a new profile.
				canvas.itemText = "";
				canvas.labelText = "";
				canvas.teamMode = 0;
				((GameScreen)canvas).stateValues[441] = 0;
				for (int l2 = 0; l2 < 5; l2++)
					((GameScreen)canvas).stateValues[l2 + 442] = 32;
				for (int i3 = 0; i3 < 11; i3++)
					((GameScreen)canvas).stateValues[i3 + 443] = 32;
				canvas.resetStates();
				// The grid is only laid out when nextMode is already 128. A pending 120 is kept as
				// it is; any other value is cleared to -1.
				if (nextMode == 128) {
					setTitle(1, canvas.getText(69));
					padding = 6;
					lineGap = 5;
					boxX = canvas.runTimer >= 132 ? 16 : 10;
					boxWidth2 = canvas.runTimer - (boxX << 1);
					// Addition binds tighter than the shift, so this is (arrow + padding) * 2.
					// With an arrow 6 wide, padding 6 and boxWidth2 144, that gives 24 and then
					// columns = 120 / 18 = 6.
					int arrowWidth = canvas.measureText(">", 0) + padding << 1;
					columns = (boxWidth2 - arrowWidth) / (12 + padding);
					rows = canvas.startMenuLabel < 160 ? 2 : 4;
					// There is one gap above each row of 10, plus a final gap. For example, 5 + 4
					// * (10 + 5) = 65.
					boxHeight = lineGap + rows * (10 + lineGap);
					availableHeight = canvas.startMenuLabel - bottom - bottomMargin;
					previewX = boxX;
					previewWidth = boxWidth2;
					previewHeight = (canvas.lineHeight + lineGap) << 1;
					previewHeight += 2;
					boxY = bottom + (availableHeight - boxHeight - previewHeight >> 1);
					boxY = canvas.startMenuLabel >= 120 ? boxY : boxY - 4;
					previewY = boxY + boxHeight + lineGap;
					previewY = canvas.startMenuLabel >= 120 ? previewY : previewY - 2;
					canvas.flashing = true;
					cursor = 0;
					colScroll = 0;
					itemHeight = 0;
					pageCount = 0;
				} else {
					if (nextMode == 120)
						return;
					nextMode = -1;
				}
				return;
			} else
			if (mode == 127) {
				cursor = 0;
				columns = 0;
				for (int i1 = 0; i1 < 4; i1++){
					if ((((GameScreen)canvas).stateValues[52] & 1 << i1) != 0){
						columns++;
					}
				}
				// This loop needs at least one set bit in stateValues[52]; shifts use only the low
				// five bits of cursor, so with no bit set it never ends. Otherwise cursor stops at
				// the lowest set bit, which picks text 72 + cursor.
				while ((((GameScreen)canvas).stateValues[52] & 1 << cursor) == 0){
					cursor++;
				}
				helpLines = canvas.wrapText(canvas.getText(72 + cursor), boxWidth2 - 16, 0);
				setTitle(1, canvas.getText(50));
				availableHeight = canvas.startMenuLabel - bottom - bottomMargin;
				padding = canvas.runTimer <= 132 ? 4 : 8;
				lineGap = canvas.startMenuLabel >= 160 ? 8 : 2;
				boxX = canvas.runTimer <= 132 ? 10 : 16;
				boxWidth2 = canvas.runTimer - (boxX << 1);
				// This adds one line per wrapped line plus the title, then eight gaps, minus 2.
				// With a line height of 12, three lines and a gap of 8, that is 14 * 4 + 64 - 2 =
				// 118.
				boxHeight = (canvas.lineHeight + 2) * (helpLines.length + 1) + (lineGap << 3) - 2;
				boxY = bottom + (availableHeight - boxHeight >> 1);
				canvas.flashing = true;
				canvas.setHints(-1, 27, -1);
				return;
			} else
			if (mode == 140) {
				canvas.toggleMenu(0);
				canvas.selectedA = ((GameScreen)canvas).stateValues[8];
				int i5 = 1;
				String labels[] = new String[i5];
				int i9 = 0;
				labels[i9] = canvas.getText(29);
				commands[i9++] = 141;
				selectByValue(defaultSel);
				int j9 = canvas.runTimer - k;
				int height = canvas.startMenuLabel - canvas.bottomBarHeight;
				int k10 = defaultSel;
				canvas.loadImage("MBAR");
				canvas.loadImage("MSEL");
				setItems(0, 0, j9, height, labels, 4, 0, 0, 4, k10, 0);
			} else
			
			if (mode == 141) {
				canvas.toggleMenu(0);
				setTitle(1, canvas.getText(29));
				((GameScreen)canvas).stateValues[60] = 141;
				canvas.resetStates();
				nextMode = ((GameScreen)canvas).stateValues[79];
				// Unless the default selection is 191, requests for 302 or 303 are remapped to 300
				// or 301 depending on awayKind.
				if (defaultSel != 191 && (nextMode == 302 || nextMode == 303)) {
					if (awayKind > 3)
						nextMode = 301;
					else
						nextMode = 300;
				}
				if (nextMode == 200) {
					// When stateValues[420] is 1, both selections are copied to the screen and
					// control jumps straight to state 200.
					if (((GameScreen)canvas).stateValues[420] == 1) {
						canvas.labelA = cellHints[canvas.selectedA];
						canvas.valueA = cellValues[canvas.selectedA];
						canvas.selectedB = ((GameScreen)canvas).stateValues[421];
						canvas.labelB = cellHints[canvas.selectedB];
						canvas.valueB = cellValues[canvas.selectedB];
						canvas.resetPending = true;
						canvas.changeState(200);
						return;
					}
					boolean flag = false;
					setup(77, 59, flag);
					((GameScreen)canvas).stateValues[59] = 303;
					canvas.resetStates();
					advanceStage(77);
					pack();
					cursor = 0;
					if (nextMode != 301) {
						// cellMap is read as four rows of four, and cursor keeps the row, not the
						// column. If selectedA is absent, cursor is left at 3.
						for (int i9 = 0; i9 < 16; i9++) {
							cursor = i9 >> 2;
							if (canvas.selectedA == cellMap[cursor][i9 % 4])
								break;
						}
					}

					nextMode = ((GameScreen)canvas).stateValues[59];
					if (awayKind >= 4 && nextMode == 303) {
						cursor = 0;
						int j2 = 0;
						// Searches in data start at an offset set by codeLength: 24 for 2, 16 for
						// 4, 0 otherwise. If selectedA is not found, cursor ends at data.length
						// minus that offset.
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
					layout(nextMode, true);
					canvas.setHints(93, -1, -1);
					return;
				}
				cursor = 0;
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
					helpLines = canvas.wrapText(canvas.getText(201), canvas.runTimer - 24 - (boxX << 1), 0);
					canvas.setHints(-1, 27, -1);
					return;
				} else
				if (mode == 152 || mode == 166) {

					int i6 = 0;
					setTitle(1, canvas.getText(14));
					helpLines = canvas.wrapText(canvas.getText(201), canvas.runTimer - 24 - (boxX << 1), 0);
					canvas.setHints(-1, 27, -1);
					return;
				} else if (mode == 151){
					return;
				} else
				if (mode == 160) {
					int j6 = 0;
					canvas.optionLevel = ((GameScreen)canvas).stateValues[3];
					canvas.optionSwitch = ((GameScreen)canvas).stateValues[4];
					canvas.menuMode = ((GameScreen)canvas).stateValues[2];
					commands[j6++] = 161;
					commands[j6++] = 162;
					commands[j6++] = 163;
					commands[j6++] = 166;
					selectByValue(defaultSel);
					setTitle(1, canvas.getText(8));
					padding = 8;
					itemHeight = 16;
					boxX = canvas.runTimer >= 176 ? 16 : 10;
					columns = 4;
					boxWidth2 = canvas.runTimer - (boxX << 1);
					boxHeight = itemHeight * columns;
					canvas.flashing = true;
					cursor = 0;
					// A default selection of 7 opens the option list at the top; otherwise the
					// last saved scroll position is restored.
					canvas.pageY = defaultSel == 7 ? 0 : canvas.savedPageY;
					commandIndex = defaultSel >= columns ? 0 : defaultSel;
					// One row is subtracted for each 16 pixels of chrome, with a floor of 2. For
					// example, 64 / 16 - 2 = 2.
					canvas.visibleRows = boxHeight / 16 - 2;
					canvas.visibleRows = canvas.visibleRows >= 2 ? canvas.visibleRows : 2;
					if (boxHeight > canvas.startMenuLabel - bottom - bottomMargin - 6) {
						boxHeight = canvas.startMenuLabel - bottom - bottomMargin - 6;
						canvas.visibleRows = boxHeight / 16 - 2;
						canvas.visibleRows = canvas.visibleRows >= 2 ? canvas.visibleRows : 2;
						// Addition binds before the shift, so this is (visibleRows + 2) * 16,
						// which snaps the box to whole 16-pixel rows. For example, a limit of 70
						// gives 2 visible rows and a height of 64.
						boxHeight = canvas.visibleRows + 2 << 4;
						boxY = (canvas.startMenuLabel - boxHeight >> 1) - 3;
					}
					boxY = bottom + (canvas.startMenuLabel - bottom - bottomMargin - boxHeight >> 1);
					canvas.setHints(-1, 27, -1);
					return;
				} else
				if (mode == 170) {
					helpLines = canvas.wrapText(canvas.getText(200), canvas.runTimer - 8, 0);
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
					canvas.selectedA = -1;
					canvas.selectedB = canvas.lookupValue(playerDefault);
					canvas.scoreA = 0;
					canvas.scoreB = 0;
					setTitle(1, canvas.getText(69));
					padding = 6;
					lineGap = 5;
					boxX = canvas.runTimer < 176 ? 10 : 12;
					boxWidth2 = canvas.runTimer - (boxX << 1);
					int arrowWidth = canvas.measureText(">", 0) + padding << 1;
					columns = (boxWidth2 - arrowWidth) / (12 + padding);
					rows = canvas.startMenuLabel < 182 ? 2 : 4;
					boxHeight = lineGap + rows * (10 + lineGap);
					availableHeight = canvas.startMenuLabel - bottom - bottomMargin;
					previewX = boxX;
					previewWidth = boxWidth2;
					if (canvas.startMenuLabel >= 182) {
						previewHeight = (canvas.lineHeight + lineGap) << 1;
						previewHeight += 2;
						boxY = bottom + (availableHeight - boxHeight - 16 - (previewHeight << 1) - canvas.lineHeight - 4 >> 1);
						previewY = boxY + boxHeight + 8;
					} else {
						previewHeight = (canvas.lineHeight + lineGap) << 1;
						previewHeight += 2;
						boxY = bottom + (availableHeight - boxHeight - 16 - (previewHeight << 1) - canvas.lineHeight - 4 >> 1);
						// When centring would rise above bottom, the box is placed 2 pixels above
						// bottom instead.
						boxY = boxY > bottom ? boxY : bottom - 2;
						previewY = boxY + boxHeight + 2 + 1;
					}
					canvas.flashing = true;
					cursor = 0;
					colScroll = 0;
					itemHeight = 0;
					pageCount = 0;
					canvas.setHints(93, 27, -1);
					if (canvas.startMenuLabel < 120)
						canvas.setHints(-1, -1, -1);
					return;
				} else if (mode == 191) {
					runSprite = canvas.loadSprite("P_RUN", 0, 0, 32, 32, 1);
					runSprite.setEnabled(true);
					runSprite.imageName = canvas.loadImage("PLAYER");
					canvas.cursorRow = entryFlags[canvas.selectedB];
					canvas.cursorCol = canvas.lookupValue(6);
					pmImage = canvas.openDataReader("PM");
					commands[0] = 125;
					commands[1] = 126;
					columns = 2;
					// The subtitle depends on which mode stored its number in stateValues[60]. Any
					// other value is replaced by 7.
					switch(((GameScreen)canvas).stateValues[60]) {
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
				 
					default: 
						subtitle = canvas.getText(3);
						((GameScreen)canvas).stateValues[60] = 7;
						break; 
					}
					setTitle(1, subtitle);
					availableHeight = canvas.startMenuLabel - bottom - bottomMargin;
					padding = canvas.runTimer >= 132 ? 8 : 4;
					lineGap = 8;
					itemHeight = 16;
					boxX = canvas.runTimer >= 132 ? 16 : 10;
					boxWidth2 = canvas.runTimer - (boxX << 1);
					boxHeight = 80;
					if (canvas.startMenuLabel <= 130)
						boxHeight = 64;
					boxY = bottom + (availableHeight - boxHeight - (itemHeight << 2) >> 1) + 2;
					// If the box and four items below it would reach the bottom bar, only the box
					// is centred.
					boxY = boxY + boxHeight + (itemHeight << 2) <= (canvas.startMenuLabel - canvas.bottomBarHeight) ? boxY
							: (bottom + (availableHeight - boxHeight >> 1)) + 2;
					canvas.flashing = true;
					commandIndex = 0;
					// Very short screens get no hints and the box moves down one line; the return
					// skips the shared hints at the end.
					if (canvas.startMenuLabel < 120) {
						canvas.setHints(-1, -1, -1);
						boxY += canvas.lineHeight;
						return;
					}
				} else {
					return;
				}
			}
		}
		// Only modes 140, 500 on screens taller than 120, and 191 on screens at least 120 high get
		// here. Every other mode returns earlier with its own hints.
		canvas.setHints(93, 27, -1);
	}

}
