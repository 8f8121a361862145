import javax.microedition.midlet.MIDlet;

/*
    Menu and dialog state machine: update() handles the input of the
    current mode and moves on to the next one.
*/
public final class Dialog {

    GameScreen canvas;
    int cursor;
    public int mode;
    int[] commands;
    private int nextState;
    /**
     * Mode that mode 191 goes back to on selectCurrent. It is set to 141 by the pairing step and
     * to 190 by mode 190.
     */
    private int returnState;
    /**
     * Mode that mode 8 moves to once it has an answer.
     */
    private int pendingFlag;
    /**
     * When true, mode 8 switches without enterMode and leaves the answer flag set for the new
     * mode.
     */
    private boolean keepMode;
    int nextMode;
    /**
     * One-shot answer flag set by mode 8 when consumeUpdate reports. The mode that acts on it must
     * clear it, or it fires again on the next update.
     */
    boolean busy;
    /**
     * One-shot answer flag set by mode 8 when selectCurrent reports. It is cleared by the mode
     * that acts on it.
     */
    boolean active;
    String[] helpLines;
    private byte[] cellValues;
    public String[] cellNames;
    private String[] cellHints;
    private short[][] cells;
    private byte[][] cellMap;
    private byte[] data;
    private int codeLength;
    private int columnCount;
    private int cellCount;
    private int awayKind;
    int padding;
    int lineGap;
    int columns;
    int columnGap;
    private int colScroll;
    int itemHeight;
    int bottom;
    private boolean hasHit;
    Sprite buffer;
    private int listTop;
    private int menuY;
    private int menuWidth;
    private byte[] formationRow;
    private int areaX;
    private int areaWidth;
    private int areaWidth2;
    private int savedCursor;
    public int commandIndex;
    private int innerWidth;
    private int clipHeight;
    private int fontHeight;
    private int hintY;
    private int alignMode;
    private int hintHeight;
    private int[] textWidths;
    private int[] slotY;
    private String[] items;
    int boxY;
    int boxWidth2;
    int boxHeight;
    int contentHeight;
    int paddingX;
    int previewHeight;

    public final void update() {
        switch (mode) {
            case 3:
                // Waits until frameTimer exceeds 50 before moving to state 5.
                if ((canvas.frameTimer) > 50) {
                    canvas.changeState(5);
                }
                break;
            case 5:
                // Acts only while slot 2 is 0. busy opens the menu and stores its mode in slot 2;
                // active stores 3. Both then go to state 6.
                if (canvas.stateValues[2] == 0) {
                    if (busy) {
                        canvas.clearInput();
                        canvas.menuOpen = true;
                        busy = false;
                        canvas.toggleMenu(0);
                        canvas.stateValues[2] = canvas.menuMode;
                        canvas.refreshState();
                        canvas.changeState(6);
                    } else if (active) {
                        canvas.clearInput();
                        canvas.menuOpen = false;
                        active = false;
                        canvas.stateValues[2] = 3;
                        canvas.refreshState();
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
                updateSelection();
                if (busy) {
                    busy = false;
                    nextMode = 128;
                    canvas.changeState(128);
                } else if (active) {
                    active = false;
                    canvas.setHints(-1, -1, -1);
                } else if (consumeUpdate()) {
                    switch (commands[commandIndex]) {
                        case 120:
                            // With slot 7 positive, text 204 is shown in mode 120 with nextMode
                            // -1, whose answers lead to 128 or back to 120. Otherwise 128 is
                            // entered directly.
                            if (canvas.stateValues[7] > 0) {
                                mode = 120;
                                nextMode = -1;
                                showText(204, true);
                                break;
                            }
                            nextMode = 128;
                            canvas.changeState(128);
                            break;
                        case 163:
                            // Three-way toggle: closed opens in mode 1, open in mode 1 closes,
                            // open in another mode is marked closed and toggled in mode 1.
                            // menuMode ends as 1 in every branch.
                            if (!canvas.menuOpen) {
                                canvas.menuOpen = true;
                                canvas.menuMode = 1;
                                canvas.toggleMenu(0);
                            } else if (canvas.menuMode == 1) {
                                canvas.closeMenu();
                                canvas.menuMode = 1;
                                canvas.menuOpen = false;
                            } else {
                                canvas.menuOpen = false;
                                canvas.menuMode = 1;
                                canvas.toggleMenu(0);
                            }
                            
                            canvas.stateValues[2] = canvas.menuMode;
                            canvas.refreshState();
                            
                            String mStr = "";
                            if (!canvas.menuOpen) {
                                mStr = canvas.getText(22) + " " + canvas.getText(19);
                            } else if (canvas.menuMode == 1) {
                                mStr = canvas.getText(21);
                            } else {
                                mStr = canvas.getText(20);
                            }
                            
                            int idx = commandIndex;
                            if (idx <= items.length) {
                                items[idx] = mStr;
                                int dotsW = canvas.measureText("...", 0);
                                textWidths[idx] = canvas.measureText(mStr, 0);
                                // Labels at least areaWidth - hintHeight - 4 wide are clipped to
                                // leave room for "...". items and textWidths keep the full label;
                                // only the position below uses the clipped text.
                                if (textWidths[idx] >= areaWidth - hintHeight - 4) {
                                    mStr = canvas.clipText(mStr, 0, 0, fontHeight, areaWidth - dotsW - hintHeight - 4) + "...";
                                }
                                if (alignMode == 1) {
                                    // Centred: with areaX 10, hintHeight 4, areaWidth 100 and text
                                    // width 60, the result is 10 + 4 + (40 >> 1) = 34. The byte
                                    // cast keeps a position unchanged only within -128..127.
                                    slotY[idx] = (byte)(areaX + hintHeight + (areaWidth - canvas.measureText(mStr, 0) >> 1));
                                } else if (alignMode == 2) {
                                    // Right-aligned: the same numbers give 10 + 100 - 4 - 60 = 46.
                                    slotY[idx] = (byte)(areaX + areaWidth - hintHeight - canvas.measureText(mStr, 0));
                                } else {
                                    slotY[idx] = (byte)(areaX + hintHeight);
                                }
                            }
                            break;
                        case 190:
                            canvas.changeState(190);
                            break;
                        case 140:
                            // State 140 opens only once slot 7 is positive; otherwise text 203 is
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
                if (busy) {
                    busy = false;
                    mode = 504;
                    // frameTimer is zeroed on entering 504, and 504 acts when it equals 3.
                    canvas.frameTimer = 0;
                    canvas.setHints(-1, -1, 131);
                } else if (active) {
                    active = false;
                    // After a 502 fetch with counts present, active goes to 503. Otherwise 500 is
                    // rebuilt, and commandIndex is set after enterMode, so the saved position is
                    // the one that remains.
                    if (canvas.nextScreen == 502 && canvas.itemCounts != null && canvas.itemCounts.length > 0) {
                        enterMode(503);
                        return;
                    } else {
                        enterMode(500);
                        commandIndex = canvas.savedPageX;
                    }
                } else if (selectCurrent()) {
                    canvas.changeState(7);
                } else if (consumeUpdate()) {
                    canvas.clearInput();
                    // Kept before any text is shown, so the active path above can restore it.
                    canvas.savedPageX = commandIndex;
                    switch (commands[commandIndex]) {
                        case 502:
                            canvas.nextScreen = 502;
                            showText(169, true);
                            break;
                        case 501:
                            if (canvas.scoreDisplay > 0) {
                                // An empty labelText or itemText, or an itemText starting with a
                                // space, sends this to mode 507 first. Nothing happens while
                                // scoreDisplay is 0.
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
                if (selectCurrent()) {
                    enterMode(500);
                    commandIndex = 1;
                    break;
                }
                break;
            case 507:
                if (selectCurrent()) {
                    canvas.itemText = "";
                    enterMode(500);
                }
                // Edits the first 5 characters of saveBuffer. The selectCurrent branch above does
                // not return, so this still runs in the same update.
                editCharacter(0, 5, false);
                // A space in the first position blocks fire and blanks the hint.
                if (canvas.saveBuffer.charAt(0) == ' ') {
                    canvas.leftHint = "";
                    return;
                }
                canvas.leftHint = canvas.getText(93);
                // On fire, exactly those 5 characters become itemText, and entry moves on to the
                // 11-character field of 506.
                if (canvas.fireA || canvas.fireB || canvas.fireC) {
                    canvas.clearInput();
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
                if (selectCurrent()) {
                    enterMode(507);
                }
                // Edits 11 characters; any space among them blocks fire below.
                editCharacter("".length(), 11, true);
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
                    if (canvas.fireA || canvas.fireB) {
                        canvas.clearInput();
                        canvas.labelText = "";
                        short s4 = 0;
                        short s6 = (short) 11;
                        // The confirmed characters go to labelText and to slots 443..453.
                        for (int i = s4; i < s6; ++i) {
                            canvas.labelText += canvas.saveBuffer.charAt(i);
                            canvas.stateValues[i + 443] = canvas.saveBuffer.charAt(i);
                        }
                        s4 = 0;
                        s6 = (short) 5;
                        for (int i = s4; i < s6; ++i) {
                            canvas.stateValues[i + 442] = canvas.itemText.charAt(0);
                        }
                        canvas.refreshState();
                        mode = 500;
                        canvas.nextScreen = 501;
                        showText(145, true);
                    }
                }
                break;

            case 504: // sending score
                // The equality test fires the request on one update only, not on every later one.
                // nextScreen picks the request: 505 starts the client thread, 502 requests with
                // limit 8, and any other value submits.
                if ((canvas.frameTimer) == 3) {
                    if (canvas.nextScreen == 505) {
                        HighScoreClient client = canvas.app;
                        // A fresh Thread is made each time because a Java Thread can be started
                        // only once. response and completed are reset before start, so an earlier
                        // result is not read as this one.
                        client.thread = new Thread(client);
                        System.out.println("http start connection: " + client.url);
                        client.response = "";
                        client.completed = false;
                        client.running = true;
                        client.thread.start();
                    } else if (canvas.nextScreen == 502) {
                        canvas.app.request("get.php?game_id=103&limit=" + 8);
                    } else {
                        HighScoreClient client = canvas.app;
                        // Two layers: the query is encoded with buildKey, then prefixed with the
                        // build name and encoded again with gameKey.
                        String query = "p=" + canvas.scoreDisplay + "&n=" + canvas.itemText + "&pn="
                                + canvas.labelText + "&t=" + "";
                        System.out.println("build name: " + client.config.buildName);
                        System.out.println("hs link: " + query);
                        String payload = "b=" + client.config.buildName + "&d="
                                + HighScoreClient.encode(query, client.config.buildKey);
                        client.request("add.php?g=103&d=" + HighScoreClient.encode(payload, client.config.gameKey));
                    }
                }
                break;

            case 120:
                if (nextMode == 120) {
                    // Slot 7 at -1 waits for fireA, which sets it to 1 and returns to state 7. Any
                    // other value blanks the left hint.
                    if (canvas.stateValues[7] == -1) {
                        if (canvas.fireA) {
                            canvas.clearInput();
                            canvas.setHints(-1, 27, -1);
                            canvas.stateValues[7] = 1;
                            canvas.counter = canvas.stateValues[7];
                            canvas.refreshState();
                            canvas.changeState(7);
                        }
                    } else {
                        canvas.leftHint = "";
                    }

                    if (selectCurrent()) {
                        canvas.refreshState();
                        canvas.changeState(7);
                    } else if ((canvas.upPressed || canvas.upHeld)) {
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

                    // commandIndex is clamped above to 0..columns-1, so commands must hold at
                    // least columns entries.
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
                        case 127:
                            canvas.leftHint = canvas.getText(93);
                            if (consumeUpdate()) {
                                // Slot 52 must be positive for mode 127. Its search needs one of
                                // bits 0..7 set.
                                if (canvas.stateValues[52] > 0) {
                                    canvas.changeState(127);
                                } else {
                                    showText(304, false);
                                }
                            }
                            break;
                        case 125:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // upgradeLevelA wraps within 0..9 and is copied to slot 9. Mode
                                // 191 keeps tokenA in the same range and slot.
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
                        case 126:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // upgradeLevelB wraps within 0..6 and is copied to slot 10,
                                // matching tokenStyle in mode 191.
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
                if (nextMode == 128) {
                    if (selectCurrent()) {
                        // Returns to state 7 with 120 kept as nextState.
                        nextMode = -1;
                        nextState = 120;
                        canvas.changeState(7);
                    } else if (consumeUpdate()) {
                        int previousSelection = canvas.selectedA;
                        canvas.selectedA = cursor;
                        int errorTextId = findFlag(141);
                        // selectedA holds the cursor only while findFlag(141) runs and is put back
                        // at once. A refused pick therefore leaves the earlier selection in place.
                        canvas.selectedA = previousSelection;
                        if (errorTextId > 0) {
                            showText(errorTextId, false);
                            return;
                        }
                        // Slot 7 at -1 makes mode 120 wait for fireA before it sets the slot to 1.
                        canvas.stateValues[7] = -1;
                        String name = cellNames[cursor];
                        // The length goes to slot 11 and the characters to slots 12 onward, so a
                        // name of n characters fills 12..11+n. More than 36 characters would reach
                        // slot 48, where the hint starts.
                        canvas.stateValues[11] = name.length();
                        for (int i = 0; i < name.length(); ++i) {
                            canvas.stateValues[12 + i] = name.charAt(i);
                        }
                        String hint = cellHints[cursor];
                        // Hint characters fill slots 48 onward. Slot 51 is assigned after this
                        // loop and keeps that later value.
                        for (int i = 0; i < hint.length(); ++i) {
                            canvas.stateValues[48 + i] = hint.charAt(i);
                        }
                        canvas.playerIcon = cursor;
                        // pendingChoice -1 is copied into slot 51.
                        canvas.pendingChoice = -1;
                        canvas.stateValues[8] = canvas.playerIcon;
                        canvas.stateValues[51] = canvas.pendingChoice;
                        canvas.refreshState();
                        canvas.changeState(120);
                    } else {
                        handleKeys();
                    }
                } else if (busy) {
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
                if (selectCurrent()) {
                    nextState = 127;
                    canvas.changeState(120);
                } else if ((canvas.leftPressed || canvas.leftHeld)) {
                    canvas.leftPressed = (canvas.leftHeld = false);
                    cursor--;
                    // Steps to the next set bit among bits 0..7 of stateValues[52], wrapping from
                    // 0 to 7. At least one of those bits must be set, or this loop never ends. The
                    // first step is tested before the wrap, so from 0 it tests 1 << -1. Java masks
                    // shift counts to 5 bits, so that tests bit 31.
                    while ((canvas.stateValues[52] & 1 << cursor) == 0) {
                        cursor--;
                        cursor = cursor < 0 ? 7 : cursor;
                    }
                    helpLines = canvas.wrapText(canvas.getText(72 + cursor), boxWidth2 - 16, 0);
                } else if ((canvas.rightPressed || canvas.rightHeld)) {
                    canvas.rightPressed = (canvas.rightHeld = false);
                    cursor++;
                    // Same search moving right, wrapping from 7 to 0. From 7 the first test is 1
                    // << 8, made before the wrap.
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
                updateSelection();
                if (consumeUpdate()) {
                    switch (commands[commandIndex]) {
                        
                        case 141: {
                            // Slot 58 holds the state being played. At 0, findFlag may still
                            // refuse a start; 141 leads to text 42 with sub-state 10; any other
                            // value shows text 210 and uses the answer handling at the end of mode
                            // 141.
                            if (canvas.stateValues[58] == 0) {
                                int errorTextId;
                                if ((errorTextId = findFlag(141)) > 0) {
                                    showText(errorTextId, false);
                                    return;
                                }
                                canvas.stateValues[58] = commands[commandIndex];
                                canvas.refreshState();
                                setup(77, 79, true);
                                canvas.changeState(commands[commandIndex]);
                            } else if (canvas.stateValues[58] == 141) {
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
                // These are stateValues slots and a state number. Slot 79 holds the grid
                // sub-state, slot 77 is the value read as awayKind, and 141 is compared with slot
                // 58.
                final int cellHexBaseOffset = 79;
                final int cellIndexOffset = 77;
                final int gridStateOffset = 141;

                // Mode 141 keeps its sub-state in nextMode: 300, 301, 302, 303, 304, 10 or 11, or
                // -1 for the plain answer handling at the end. The grid sub-states are written to
                // stateValues[79] before refreshState.
                if (nextMode == 302) {
                    if (selectCurrent()) {
                        hasHit = false;
                        // Going back from the pairing step leads to 301 for kinds above 3 and to
                        // 300 otherwise. Sub-state 303 uses > 4 for the same choice, so kind 4
                        // starts in 300 and 300 moves it to 301.
                        if (awayKind > 3) {
                            nextMode = 301;
                        } else {
                            nextMode = 300;
                        }
                        canvas.stateValues[cellHexBaseOffset] = nextMode;
                        canvas.refreshState();
                        layout(nextMode, false);
                    }
                    if (consumeUpdate()) {
                        cursor = 0;
                        hasHit = false;
                        // find the cell paired with the selected one
                        switch (awayKind) {
                            case 1:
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
                            case 4:
                                // Kind 4 reads groups of four ids from data. The offset is 24 for
                                // codeLength 2, 16 for codeLength 4 and 0 otherwise, and entries
                                // 0-1 and 2-3 of each group are paired. With codeLength 4 the loop
                                // runs i = 0 and 4, covering data[16..23].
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
                                // Kind 5 uses data[24..27] for codeLength 4 and data[16..23]
                                // otherwise, with the same pairing inside each group of four.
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
                            case 7:
                                // r2r is whichever of data[24] and data[25] is not data[28], and
                                // r3r is whichever of data[26] and data[27] is not data[29].
                                // data[28]-data[29] form one pair and the two left over form the
                                // other. Example: data[24..29] = 5,6,7,8,6,7 gives pairs 6-7 and
                                // 5-8.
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
                        // selectedA and selectedB index cellHints and cellValues directly, so both
                        // must be valid cell indices by this point.
                        canvas.labelA = cellHints[canvas.selectedA];
                        canvas.labelB = cellHints[canvas.selectedB];
                        canvas.boardColumn = cellValues[canvas.selectedA];
                        canvas.boardSize = cellValues[canvas.selectedB];
                        returnState = gridStateOffset;
                        nextMode = 79;
                        canvas.tokenA = canvas.upgradeLevelA;
                        canvas.tokenStyle = canvas.upgradeLevelB;
                        enterMode(191);
                    }

                    // For kinds 1-3 the cursor steps by 1 over codeLength cells. Kind 4 steps by 4
                    // over codeLength*2, so codeLength 4 gives a total of 8 and cursor 0 or 4.
                    // Kind 5 uses total 8 and step 4 only when codeLength is neither 2 nor 4, and
                    // the other kinds keep total 0. With total 8 and step 4, right from 4 gives 8,
                    // which is past 8-4, so it wraps to 0. Left from 0 gives -4, which becomes 4.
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
                        awayKind = canvas.stateValues[77];
                        hasHit = false;
                        canvas.setHints(93, 27, -1);
                        if (canvas.stateValues[77] > 4) {
                            nextMode = 301;
                        } else {
                            nextMode = 300;
                        }
                        canvas.stateValues[79] = nextMode;
                        canvas.refreshState();
                        layout(nextMode, true);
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
                            // For cursors that are multiples of cellStep, this >= test wraps at
                            // the same point as the > cellTotal - cellStep test in sub-state 302.
                            cursor = cursor >= cellTotal ? 0 : cursor;
                            hasHit = false;
                        }
                    }
                } else if (nextMode == 300) {
                    if (selectCurrent()) {
                        canvas.changeState(140);
                    }
                    if (consumeUpdate()) {
                        if (canvas.stateValues[77] == 100) {
                            canvas.stateValues[58] = 0;
                            canvas.refreshState();
                            canvas.changeState(140);
                        } else {
                            if (canvas.stateValues[77] == 4) {
                                nextMode = 301;
                                canvas.stateValues[cellHexBaseOffset] = nextMode;
                                canvas.refreshState();
                                layout(nextMode, true);
                            } else {
                                nextMode = 302;
                                returnState = 300;
                                canvas.stateValues[cellHexBaseOffset] = nextMode;
                                canvas.refreshState();
                                canvas.setHints(93, 27, -1);
                                layout(nextMode, true);
                            }
                        }
                    } else if ((canvas.leftPressed || canvas.leftHeld)) {
                        canvas.leftPressed = (canvas.leftHeld = false);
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
                        listTop -= itemHeight;
                        listTop = listTop < 0 ? 0 : listTop;
                        hasHit = false;
                    } else if ((canvas.downPressed || canvas.downHeld)) {
                        canvas.downPressed = (canvas.downHeld = false);
                        listTop += itemHeight;
                        // listTop moves in whole itemHeight steps within 0..cellMap[0].length -
                        // itemHeight. Example: 20 rows and itemHeight 4 allow 0, 4, 8, 12 and 16.
                        listTop = listTop > cellMap[0].length - itemHeight ? cellMap[0].length - itemHeight : listTop;
                        hasHit = false;
                    }
                } else if (nextMode == 301) {
                    // With slot 77 at 100, sub-state 301 clears slot 58 and returns to state 140
                    // on every update.
                    if (canvas.stateValues[77] == 100) {
                        canvas.stateValues[58] = 0;
                        canvas.refreshState();
                        canvas.changeState(140);
                    } else {
                        if (selectCurrent()) {
                            canvas.changeState(140);
                        }
                        // The left and right flags are not cleared here, so menuY keeps moving by
                        // 4 on each update while they stay set. Its range is screenWidth -
                        // boxWidth2 up to 0.
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            menuY += 4;
                            menuY = menuY > 0 ? 0 : menuY;
                        } else if ((canvas.rightPressed || canvas.rightHeld)) {
                            menuY -= 4;
                            menuY = menuY <= canvas.screenWidth - boxWidth2 ? canvas.screenWidth - boxWidth2 : menuY;
                        } else if ((canvas.upPressed || canvas.upHeld)) {
                            // menuWidth is limited to about half the overflow on each side, and
                            // moves only when the box is taller than the screen. Example:
                            // boxHeight 301 and screenHeight 200 allow 50 upward and -51 downward,
                            // because >> rounds a negative half toward minus infinity.
                            if (boxHeight > canvas.screenHeight) {
                                menuWidth += 4;
                                menuWidth = menuWidth >= boxHeight - canvas.screenHeight >> 1 ? boxHeight - canvas.screenHeight >> 1 : menuWidth;
                            }
                        } else if ((canvas.downPressed || canvas.downHeld)) {
                            if (boxHeight > canvas.screenHeight) {
                                menuWidth -= 4;
                                menuWidth = menuWidth <= canvas.screenHeight - boxHeight >> 1 ? canvas.screenHeight - boxHeight >> 1 : menuWidth;
                            }
                        } else if (consumeUpdate()) {
                            if (canvas.stateValues[77] == 100) {
                                canvas.stateValues[58] = 0;
                                canvas.refreshState();
                                canvas.changeState(140);
                            } else {
                                // Kind 8 reaches 304 only when cellMap[0][0] equals selectedA.
                                // Otherwise slot 58 is cleared and state 140 resumes. nextMode is
                                // written to slot 79 in both cases.
                                if (canvas.stateValues[77] == 8) {
                                    if (cellMap[0][0] == canvas.selectedA) {
                                        nextMode = 304;
                                        canvas.setHints(93, -1, -1);
                                        showMessage(2, "");
                                        cursor = 0;
                                        helpLines = canvas.wrapText(canvas.getText(72 + cursor), canvas.textWidth, 0);
                                    } else {
                                        canvas.stateValues[58] = 0;
                                        canvas.changeState(140);
                                    }
                                    canvas.stateValues[cellHexBaseOffset] = nextMode;
                                    canvas.refreshState();
                                } else {
                                    hasHit = false;
                                    cursor = 0;
                                    nextMode = 302;
                                    returnState = 301;
                                    canvas.stateValues[cellHexBaseOffset] = nextMode;
                                    canvas.refreshState();
                                    canvas.setHints(93, 27, -1);
                                    layout(nextMode, true);
                                }
                            }
                        }
                    }
                } else if (nextMode == 304) {
                    if (consumeUpdate()) {
                        canvas.stateValues[58] = 0;
                        // Sets bit 0 of slot 52, the mask that mode 127 steps through, and adds
                        // 750 to slot 441, copied into scoreDisplay. Slot 79 set to -1 leaves no
                        // grid sub-state recorded.
                        canvas.stateValues[52] = canvas.stateValues[52] | 1;
                        canvas.scoreDisplay = canvas.stateValues[441] + 750;
                        canvas.stateValues[441] = canvas.scoreDisplay;
                        canvas.stateValues[cellHexBaseOffset] = -1;
                        canvas.refreshState();
                        canvas.changeState(140);
                    }
                } else if (nextMode == 10) {
                    // Reached with slot 58 already at 141. busy calls setup with false and
                    // resumes. active shows text 209 and moves to sub-state 11.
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
                    // In sub-state 11, busy calls setup with true and resumes. active returns to
                    // state 140.
                    if (busy) {
                        busy = false;
                        setup(cellIndexOffset, cellHexBaseOffset, true);
                        canvas.changeState(canvas.stateValues[58]);
                    } else if (active) {
                        active = false;
                        canvas.changeState(140);
                    }
                } else if (busy) {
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
                    // menuScroll is saved before returning to 160.
                    canvas.savedPageY = canvas.menuScroll;
                    canvas.changeState(160);
                }
                break;
            case 160:
                canvas.leftHint = "";
                if (selectCurrent()) {
                    canvas.changeState(7);
                } else if ((canvas.upPressed || canvas.upHeld)) {
                    canvas.upPressed = (canvas.upHeld = false);
                    // Moving up skips a 167 entry directly above. Moving down skips an entry equal
                    // to the one just left.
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
                                canvas.level--;
                                // level wraps within 0..2 and is copied to slot 3.
                                if (canvas.level < 0) {
                                    canvas.level = 2;
                                }
                                canvas.stateValues[3] = canvas.level;
                                canvas.refreshState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                canvas.level++;
                                if (canvas.level > 2) {
                                    canvas.level = 0;
                                }
                                canvas.stateValues[3] = canvas.level;
                                canvas.refreshState();
                            }
                            break;
                        case 162:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // Left cycles difficulty 15, 7, 5, 3, 15; any other value becomes
                                // 7. The result goes to slot 4.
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
                                canvas.refreshState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                // Right cycles 3, 5, 7, 15, 3; any other value becomes 3.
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
                                canvas.refreshState();
                            }
                            break;
                        case 163:
                            if ((canvas.leftPressed || canvas.leftHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                // Left closes only a menu open in mode 1; any other state opens it
                                // in mode 1. Right uses the three-way toggle of state 7.
                                if (canvas.menuOpen && canvas.menuMode == 1) {
                                    canvas.menuOpen = false;
                                    canvas.closeMenu();
                                } else {
                                    canvas.menuOpen = true;
                                    canvas.menuMode = 1;
                                    canvas.toggleMenu(0);
                                }
                                canvas.stateValues[2] = canvas.menuMode;
                                canvas.refreshState();
                            } else if ((canvas.rightPressed || canvas.rightHeld)) {
                                canvas.rightPressed = (canvas.rightHeld = false);
                                if (!canvas.menuOpen) {
                                    canvas.menuOpen = true;
                                    canvas.menuMode = 1;
                                    canvas.toggleMenu(0);
                                } else if (canvas.menuMode == 1) {
                                    canvas.closeMenu();
                                    canvas.menuMode = 1;
                                    canvas.menuOpen = false;
                                } else {
                                    canvas.menuOpen = false;
                                    canvas.menuMode = 1;
                                    canvas.toggleMenu(0);
                                }
                                canvas.stateValues[2] = canvas.menuMode;
                                canvas.refreshState();
                            }
                            break;

                        case 166:
                            canvas.leftHint = canvas.getText(93);
                            if (consumeUpdate()) {
                                canvas.changeState(commands[commandIndex]);
                            }
                            break;
                        case 167:
                            if ((canvas.leftPressed || canvas.leftHeld) || (canvas.rightPressed || canvas.rightHeld)) {
                                canvas.leftPressed = (canvas.leftHeld = false);
                                canvas.rightPressed = (canvas.rightHeld = false);
                                // Any nonzero value counts as on and becomes 0; 0 becomes 1.
                                if (canvas.stateValues[80] != 0) {
                                    canvas.stateValues[80] = 0;
                                } else {
                                    canvas.stateValues[80] = 1;
                                }
                                canvas.refreshState();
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
                // busy ends the MIDlet through notifyDestroyed; active returns to state 7.
                if (busy) {
                    ((MIDlet) canvas.midlet).notifyDestroyed();
                }
                if (active) {
                    canvas.changeState(7);
                }
                break;
                
            case 190:
                if (selectCurrent()) {
                    canvas.changeState(7);
                    break;
                } 
                if (consumeUpdate()) {
                    // consumeUpdate is ignored while flashing is set.
                    if (canvas.flashing) {
                        break;
                    }
                    // The first pick stores the cursor in selectedA. It then sets a left press at
                    // the last column and a right press otherwise, and handleKeys acts on that
                    // press in the same update.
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
                    // A pick on a different cell completes the pair. Picking the same cell again
                    // does nothing.
                    if (cursor != canvas.selectedA) {
                        canvas.selectedB = cursor;
                        canvas.labelA = cellHints[canvas.selectedA];
                        canvas.labelB = cellHints[canvas.selectedB];
                        canvas.boardColumn = cellValues[canvas.selectedA];
                        canvas.boardSize = cellValues[canvas.selectedB];
                        // Slot 60 set to 7 makes modes 191 and 231 skip the slot write.
                        canvas.stateValues[60] = 7;
                        canvas.refreshState();
                        returnState = 190;
                        canvas.tokenA = canvas.pickToken(9);
                        canvas.tokenStyle = 0;
                        enterMode(191);
                    }
                } else {
                    handleKeys();
                }
                break;
                
            case 191:
                if (selectCurrent()) {
                    enterMode(returnState);
                    break;
                }
                if (consumeUpdate()) {
                    // startMenuLabel above 182 commits at once. Otherwise mode 231 is entered and
                    // repeats the same write.
                    if (canvas.startMenuLabel > 182) {
                        canvas.resetPending = true;
                        int saveLoc = canvas.stateValues[60];
                        // Slot 60 names where 200 is written. 141, 146 and 147 map to slot 79, 144
                        // maps to slot 64, other values are used as the slot itself, and 7 writes
                        // nothing. Example: 146 sets stateValues[79] = 200. Mode 231 repeats this
                        // mapping, and the two must stay in step.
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
                            canvas.refreshState();
                        }
                        canvas.changeState(200);
                    } else {
                        mode = 231;
                    }
                    break;
                } else if ((canvas.upPressed || canvas.upHeld)) {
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
                // tokenA wraps within 0..9 into slot 9 and tokenStyle within 0..6 into slot 10,
                // the same ranges and slots as mode 120.
                switch (commands[commandIndex]) {
                    case 125:
                        if ((canvas.leftPressed || canvas.leftHeld)) {
                            canvas.leftPressed = (canvas.leftHeld = false);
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
                if (selectCurrent()) {
                    canvas.changeState(191);
                    break;
                }
                if (consumeUpdate()) {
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
                        canvas.refreshState();
                    }
                    canvas.changeState(200);
                }
                break;
            case 8:
                // Mode 8 turns a consumeUpdate into busy and a selectCurrent into active. The
                // modes that follow test busy first, then active, and clear the flag they act on.
                if (consumeUpdate()) {
                    busy = true;
                }
                if (selectCurrent()) {
                    active = true;
                }
                if (busy || active) {
                    // With keepMode false, both answer flags are cleared before
                    // enterMode(pendingFlag). With keepMode true, mode is switched directly and
                    // busy or active stays set, so the new mode acts on that answer in its next
                    // update.
                    if (!keepMode) {
                        busy = (active = keepMode);
                        enterMode(pendingFlag);
                        break;
                    } else {
                        mode = pendingFlag;
                        break;
                    }
                }
                break;
        }
    }

}
