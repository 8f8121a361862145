import javax.microedition.lcdui.Graphics;

/**
 * Draws a dialog on the owning GameScreen. nextMode picks the layout: 300 is a score table, 301 is
 * a bracket of glyph boxes, 302 and 303 are a two-row pair choice (303 adds values from
 * assignments), and 304 is a help page.
 */
public final class Dialog {
    GameScreen canvas;
    int cursor;
    public int mode;
    private boolean centered;
    int nextMode;
    boolean active;
    String[] helpLines;
    private String[] cellHints;
    private short[][] cells;
    private byte[][] cellMap;
    private byte[] assignments;
    private byte[] data;
    private int codeLength;
    private int columnCount;
    private int awayKind;
    private String leftText;
    private String rightText;
    int padding;
    int lineGap;
    int itemHeight;
    int bottom;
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
    Sprite buffer;
    private int listTop;
    private int menuY;
    private int menuWidth;
    private int anchorX;
    private int anchorY;
    private int innerWidth;
    private int clipHeight;
    int boxX;
    int boxY;
    int boxWidth2;
    int boxHeight;

    /**
     * Draws the title and frame first. While canvas.flashing is set, only those two are drawn.
     */
    void paint(Graphics graphics) {
        paintTitle(graphics);
        int width = boxWidth2;
        int height = boxHeight;
        int y = boxY;
        // The frame is clamped to the viewport for drawing. Only a too-tall box moves, to
        // viewportY. boxX is never shifted.
        if (boxWidth2 > canvas.viewportWidth) {
            width = canvas.viewportWidth;
        }
        if (boxHeight > canvas.viewportHeight) {
            height = canvas.viewportHeight;
            y = canvas.viewportY;
        }
        drawFrame(graphics, boxX, y, width, height, true);
        if (canvas.flashing) {
            return;
        }

        boolean flag = false;
        boolean flag1 = false;
        String s = "";
        switch (awayKind) {
            default:
                break;

            case 1:
                /* fall through */
            case 2:
                /* fall through */
            case 3:
                // The letter follows cursor, so cursor 0 gives "A" and 2 gives "C". cursor must
                // stay within the range that maps to letters.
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
        if (nextMode == 302) {
            // This writes the clamped position and size back into the fields. A box once clamped
            // stays clamped on later frames.
            boxY = y;
            boxHeight = height;
            canvas.drawText(graphics, s, boxX + padding, boxY - canvas.lineHeight - 4, 0, 16, 0, 0);
            // Rows start 3 pixels below the frame. When startMenuLabel exceeds 128 they start 16
            // more below, which leaves room for text 109.
            int i = (boxY + 3) + (canvas.startMenuLabel <= 128 ? 0 : 16);
            switch (awayKind) {
                default:
                    break;

                case 7:
                    // byte0 is whichever of data[24] and data[25] is not data[28]. For example,
                    // data[24]=3, data[25]=5 and data[28]=3 give byte0=5. byte1 is picked the same
                    // way from data[26] and data[27] against data[29].
                    byte byte0 = data[24];
                    if (data[28] == data[24]) byte0 = data[25];
                    byte byte1 = data[26];
                    if (data[29] == data[26]) byte1 = data[27];
                    // The last argument is 16 for frameTimer&7 of 4 to 7 and 20 otherwise, so it
                    // switches every 4 frames.
                    paintChoiceRow(graphics, i, data[28], data[29], canvas.getText(88), (canvas.frameTimer & 7) > 3 ? 16 : 20);
                    paintChoiceRow(graphics, i + boxWidth, byte0, byte1, canvas.getText(88), 16);
                    if (canvas.startMenuLabel > 128)
                        canvas.drawText(graphics, canvas.getText(109), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(109), 0)) >> 1), (i + textBaseline) - 16, 0, 20, 0, 0);
                    // Subtracting -textBaseline adds it.
                    canvas.drawText(graphics, canvas.getText(99), boxX + ((boxWidth2 - canvas.measureText(canvas.getText(99), 0)) >> 1), (i + (boxWidth >> 1)) - -textBaseline, 0, 16, 0, 0);
                    break;

                case 1:
                    flag1 = true;
                    // Cases 1, 2 and 3 pair the four cells of row cursor as (0,1)(2,3), (1,2)(3,0)
                    // and (0,2)(1,3). These are the only three ways to split four entries into two
                    // pairs. columnCount must be at least 4.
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

                case 4:
                    byte byte2 = 0;
                    flag1 = true;
                    // The base offset is 24 for codeLength 2, and no arrows are shown then. It is
                    // 16 for codeLength 4 and 0 otherwise. For example, codeLength 4 with cursor 2
                    // reads data[18] to data[21].
                    if (codeLength == 2) {
                        byte2 = 24;
                        flag1 = false;
                    } else if (codeLength == 4) byte2 = 16;
                    paintChoiceRow(graphics, i, data[byte2 + cursor], data[byte2 + cursor + 1], canvas.getText(88), 16);
                    paintChoiceRow(graphics, i + boxWidth, data[byte2 + cursor + 2], data[byte2 + cursor + 3], canvas.getText(88), 16);
                    break;

                case 5:
                    // With codeLength 4 the fixed slots 24 to 27 are shown and cursor is ignored.
                    // Any other length reads from 16+cursor, with arrows.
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
            // The arrows appear only in the second half of each 8-frame cycle, and only for cases
            // that set flag1. Subtraction binds before >>, so boxHeight 60 and lineHeight 12 give
            // k = boxY + 24.
            if ((canvas.frameTimer & 7) > 3 && flag1) {
                int k = boxY + (boxHeight - canvas.lineHeight >> 1);
                canvas.drawText(graphics, "<", boxX + (padding << 2), k, 0, 20, 0, 0);
                canvas.drawText(graphics, ">", (boxX + boxWidth2 - (padding << 2)) - canvas.measureText(">", 0), k, 0, 20, 0, 0);
            }
        } else if (nextMode == 303) {
            boxY = y;
            boxHeight = height;
            // If the combined title would reach canvas.runTimer from boxX+padding, only text 90 is
            // shown.
            int l = canvas.measureText((new StringBuffer().append(s).append(" ").append(canvas.getText(90))).toString(), 0);
            String s1 = ((boxX + padding) + l >= canvas.runTimer) ? canvas.getText(90) : (new StringBuffer()).append(s).append(" ").append(canvas.getText(90)).toString();
            canvas.drawText(graphics, s1, boxX + padding, boxY - canvas.lineHeight - 4, 0, 16, 0, 0);
            int j1 = (boxY + 3) + (canvas.startMenuLabel <= 128 ? 0 : 16);
            switch (awayKind) {
                default:
                    break;

                case 7:
                    byte byte3 = data[24];
                    if (data[28] == data[24]) byte3 = data[25];
                    byte byte5 = data[26];
                    if (data[29] == data[26]) byte5 = data[27];
                    // Each value in data or cells here is used as an index into assignments. It
                    // must be non-negative and below assignments.length.
                    leftText = (new StringBuffer()).append(" ").append(assignments[data[28]]).append(" : ").append(assignments[data[29]]).append(" ").toString();
                    rightText = (new StringBuffer()).append(" ").append(assignments[byte3]).append(" : ").append(assignments[byte5]).append(" ").toString();
                    paintChoiceRow(graphics, j1, data[28], data[29], leftText, (canvas.frameTimer & 7) > 3 ? 16 : 20);
                    paintChoiceRow(graphics, j1 + boxWidth, byte3, byte5, rightText, 16);
                    if (canvas.startMenuLabel > 128)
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
            // Returning here also skips the blinking mark at the end.
            if (canvas.stateValues[77] == 100) return;
            boxY = y;
            boxHeight = height;
            int i1 = 0;
            int j2 = 0;
            int i3 = 0;
            // Table row 0 is the header, so only labelWidth2-1 data rows are visible.
            itemHeight = labelWidth2 - 1;
            int k4 = boxX;
            int k5 = boxX + labelWidth;
            int i6 = boxY;
            // Five header columns take texts 77 to 81. The last column takes text 82, centred in
            // the space left up to the box's right edge.
            for (int j6 = 0; j6 < 5; j6++) {
                graphics.setColor(canvas.colorE);
                graphics.setClip(0, 0, canvas.runTimer, canvas.startMenuLabel);
                graphics.drawLine(k5, i6, k5, (i6 + boxHeight) - 1);
                // When runTimer is below 176, each column is as wide as its header text plus 3.
                // Otherwise every column is columnWidth wide and its text is centred.
                if (canvas.runTimer < 176) {
                    canvas.drawText(graphics, canvas.getText(j6 + 77), k5 + 2, i6 + textBaseline, 0, 16, 0, 0);
                    k5 += canvas.measureText(canvas.getText(j6 + 77), 0) + 3;
                } else {
                    canvas.drawText(graphics, canvas.getText(j6 + 77), k5 + 1 + (columnWidth - canvas.measureText(canvas.getText(j6 + 77), 0) >> 1), i6 + textBaseline, 0, 16, 0, 0);
                    k5 += columnWidth;
                }
            }

            graphics.setClip(0, 0, canvas.runTimer, canvas.startMenuLabel);
            graphics.drawLine(k5, i6, k5, (i6 + boxHeight) - 1);
            canvas.drawText(graphics, canvas.getText(82), k5 + (((boxX + boxWidth2) - k5 - canvas.measureText(canvas.getText(82), 0)) >> 1), i6 + textBaseline, 0, 16, 0, 0);
            for (int k6 = 1; k6 < labelWidth2; k6++) {
                // Data row k6 shows entry k6-1+listTop of cellMap[cursor]. listTop is the scroll
                // offset.
                int byte11 = findPairIndex(cellMap[cursor][((k6 - 1) + listTop)]);
                int k8 = i6 + boxWidth * k6;
                int i9 = k4 + padding + 2;
                // The row whose first cell equals canvas.selectedA records where the blinking mark
                // goes.
                if (cells[byte11][0] == canvas.selectedA) {
                    iconGap = byte11;
                    hitX = i9;
                    hitY = k8 + lineGap;
                    hasHit = true;
                }
                if (canvas.runTimer < 176) {
                    canvas.drawText(graphics, cellHints[cells[byte11][0]], i9 - 1, k8 + textBaseline, 0, 20, 0, 0);
                    i9 = boxX + labelWidth;
                    for (int byte8 = 1; byte8 < 6; byte8++) {
                        // This overwrites the columnWidth field with the header width plus 2. The
                        // header advanced by plus 3, so adding byte8 makes up the
                        // 1-pixel-per-column difference. For the third column, the row start is
                        // the header start plus 2 and the header text sits at plus 3.
                        columnWidth = canvas.measureText(canvas.getText((byte8 + 77 - 1)), 0) + 2;
                        canvas.drawText(graphics, Integer.toString(cells[byte11][byte8]), i9 + byte8 + (columnWidth - canvas.measureText(Integer.toString(cells[byte11][byte8]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                        i9 += columnWidth;
                    }

                    // There is a 6-pixel gap before the last column, which is centred in the
                    // remaining width.
                    i9 += 6;
                    canvas.drawText(graphics, Integer.toString(cells[byte11][6]), i9 + (((boxX + boxWidth2) - i9 - canvas.measureText(Integer.toString(cells[byte11][6]), 0)) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                } else {
                    canvas.drawGlyph(graphics, i9, k8 + lineGap, 12, 10, cells[byte11][0]);
                    canvas.drawText(graphics, cellHints[cells[byte11][0]], i9 + 12 + 2, k8 + textBaseline, 0, 16, 0, 0);
                    for (int byte9 = 1; byte9 < 6; byte9++) {
                        int i11 = (boxX + labelWidth) + columnWidth * (byte9 - 1);
                        canvas.drawText(graphics, Integer.toString(cells[byte11][byte9]), (i11 + 1) - 0 + (columnWidth - canvas.measureText(Integer.toString(cells[byte11][byte9]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                    }

                    // In the wide layout the last column begins after five columnWidth columns and
                    // is centred within labelWidth.
                    int j11 = boxX + labelWidth + columnWidth * 5;
                    canvas.drawText(graphics, Integer.toString(cells[byte11][6]), (j11 + 0) - 0 + (labelWidth - canvas.measureText(Integer.toString(cells[byte11][6]), 0) >> 1), k8 + textBaseline, 0, 16, 0, 0);
                }
            }

            int byte7 = boxX + (boxWidth2 - canvas.measureText("{", 0) >> 1);
            if ((canvas.frameTimer & 7) > 3) {
                if (listTop > 0) canvas.drawText(graphics, "{", byte7, boxY - canvas.lineHeight, 0, 20, 0, 0);
                // The down marker shows while listTop+itemHeight is less than the row count. With
                // 10 rows and 6 visible, it shows for listTop 0 to 3.
                if (listTop + itemHeight <= cellMap[0].length - 1) canvas.drawText(graphics, "}", byte7, boxY + boxHeight, 0, 20, 0, 0);
            }
            int byte10 = boxX;
            // On screens with startMenuLabel below 160 the footer is pushed down by a further
            // lineHeight-1.
            int k11 = boxY + boxHeight + lineGap + (canvas.startMenuLabel >= 160 ? 0 : canvas.lineHeight - 1);
            canvas.fillBox(graphics, byte10, k11, boxWidth2, boxWidth, canvas.colorF);
            graphics.setColor(canvas.colorG);
            graphics.drawRect(byte10, k11, boxWidth2 - 1, boxWidth - 1);
            drawLabeledFrame(graphics, byte10, k11 + (boxWidth - canvas.lineHeight >> 1), boxWidth2, canvas.lineHeight, "", (new StringBuffer()).append(canvas.getText(84)).append(" ").append((char) (65 + cursor)).toString(), true, 16);
        } else if (nextMode == 301) {
            canvas.drawText(graphics, s, boxX + padding, y - canvas.lineHeight - 4, 0, 16, 0, 0);
            // This offset centres eight rows of itemHeight, plus one lineGap, inside the box.
            int y2 = (boxHeight - itemHeight * 8) - lineGap >> 1;
            int byte1 = 8;
            int byte4 = 15;
            int byte12 = 0;
            // Slots up to byte1-1 get only a right connector, slots byte1 to byte4 only a left
            // one, and later slots both. With the default 8 to 15, slot 3 gets a right stub, slot
            // 10 a left stub and slot 17 both.
            if (codeLength == 4) {
                byte1 = 20;
                byte4 = 23;
            } else if (codeLength == 2) {
                byte1 = 26;
                byte4 = 27;
            }
            int k9 = 0;
            int l9 = 0;
            for (int k10 = 0; k10 < data.length; k10++) {
                // A value of 127 hides the slot completely: no box, no lines.
                if (data[k10] == 127) continue;
                // menuY is added to every x and menuWidth to every y, so the whole bracket shifts
                // together.
                int i7 = computeLeftX(k10) + menuY;
                int j8 = computeRightX(k10) + menuWidth;
                // slot of the previous round that this entry is shown against
                byte byte2 = 126;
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
                    // From slot 16 to 27, slot j is fed by slots 2j-32 and 2j-31. Slot 28 is fed
                    // by 24 and 25, and slot 29 by 26 and 27. For example, slot 21 checks
                    // data[10]: on a match it takes 11, otherwise 10.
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
                graphics.setColor(canvas.colorH);
                canvas.setClipRect(graphics, 0, 0, canvas.runTimer, canvas.startMenuLabel);
                graphics.drawRect(i7, j8 + y2, 11, 9);
                if (k10 < byte1 || k10 > byte4) graphics.drawLine(i7 + 12, (j8 + y2) - 0 + 5, i7 + 12 + padding, (j8 + y2) - 0 + 5);
                if (k10 > byte1 - 1) graphics.drawLine(i7 - padding, (j8 + y2) - 0 + 5, i7, (j8 + y2) - 0 + 5);
                // Slots 28 and 29 join at the horizontal centre of the box.
                if (k10 == 28) graphics.drawLine(i7 + 12, (j8 + y2) - 0 + 5, (menuY + boxX) - 0 + (boxWidth2 >> 1), (j8 + y2) - 0 + 5);
                if (k10 == 29) graphics.drawLine((menuY + boxX) - 0 + (boxWidth2 >> 1), (j8 + y2) - 0 + 5, i7, (j8 + y2) - 0 + 5);
                // Each even slot draws a vertical joiner down to its partner. Its height is
                // 10+lineGap, doubling each round: times 1, then 2, then 4.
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
                // An entry of 126 keeps its box and lines but draws no glyph.
                if (data[k10] == 126) continue;
                canvas.drawGlyph(graphics, i7, j8 + y2, 12, 10, data[k10]);
                if (data[k10] == canvas.selectedA) {
                    hitX = i7;
                    hitY = j8;
                    hasHit = true;
                }
                // The other feeding entry is drawn with its glyph value negated.
                if (byte2 != 126 && data[byte2] != 127) {
                    int j7 = computeLeftX(byte2) + menuY;
                    int k7 = computeRightX(byte2) + menuWidth;
                    canvas.drawGlyph(graphics, j7, k7, 12, 10, -data[byte2]);
                }
            }

            // awayKind 8 also draws cellMap[0][0] in the middle of the box.
            if (awayKind == 8) {
                int x = (menuY + boxX + (boxWidth2 >> 1)) - 6;
                int l6 = menuWidth + boxY + (boxHeight >> 1) + 1;
                canvas.drawGlyph(graphics, x, l6, 12, 10, cellMap[0][0]);
                if (cellMap[0][0] == canvas.selectedA) {
                    hitX = x;
                    hitY = l6;
                    hasHit = true;
                }
            }
            if (awayKind == 8 || awayKind == 7) {
                // This applies the same rule as case 7 in the pair views: take whichever of
                // data[24] and data[25] is not data[28], and whichever of data[26] and data[27] is
                // not data[29].
                byte byte13 = data[24];
                if (data[28] == data[24]) byte13 = data[25];
                byte byte14 = data[26];
                if (data[29] == data[26]) byte14 = data[27];
                int j7 = ((boxY + boxHeight) - 16) + menuWidth;
                graphics.setColor(canvas.colorH);
                canvas.setClipRect(graphics, 0, 0, canvas.runTimer, canvas.startMenuLabel);
                graphics.drawLine((menuY + computeLeftX(28) + 12) - 0, ((boxY + boxHeight) - 16 + 5) + menuWidth, (computeLeftX(29) + menuY) - 0, ((boxY + boxHeight) - 16 + 5) + menuWidth);
                canvas.drawGlyph(graphics, computeLeftX(28) + menuY, j7, 12, 10, byte13);
                canvas.drawGlyph(graphics, computeLeftX(29) + menuY, j7, 12, 10, byte14);
                if (awayKind == 8) {
                    canvas.setClipRect(graphics, 0, 0, canvas.runTimer, canvas.startMenuLabel);
                    graphics.setColor(canvas.colorK);
                    // The pattern covers slot 28's column when assignments[byte13] is not greater
                    // than assignments[byte14], ties included. Otherwise it covers slot 29's
                    // column.
                    int i8 = (menuY + computeLeftX(assignments[byte13] <= assignments[byte14] ? 28 : 29)) - 1;
                    // checkerboard over the entry with the higher value
                    for (int i12 = 0; i12 < 11; i12++) {
                        // This sets the pixels of a 13 by 11 area where the row and column parity
                        // match.
                        for (int l12 = 0; l12 < 13; l12++) if ((i12 % 2 == 0 && l12 % 2 == 0) || (i12 % 2 != 0 && l12 % 2 != 0)) graphics.fillRect(i8 + l12, (j7 + y2) - 0 + i12, 1, 1);

                    }

                }
            }
            // The scroll hint shows only while frameTimer is below 90 and the box is larger than
            // the viewport.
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
            clearBackground(graphics);
            // Mode 145 shows only the heading, centred on screen.
            if (mode == 145) {
                canvas.drawText(graphics, canvas.getText(191), (canvas.runTimer - canvas.measureText(canvas.getText(191), 0)) >> 1, (canvas.startMenuLabel - canvas.lineHeight) >> 1, 0, 16, 0, 0);
                return;
            }
            int j3;
            // The heading is centred vertically but never placed above bottom.
            if ((j3 = (canvas.startMenuLabel - canvas.lineHeight) >> 1) < bottom) j3 = bottom;
            canvas.drawText(graphics, canvas.getText(191), (canvas.runTimer - canvas.measureText(canvas.getText(191), 0)) >> 1, j3, 0, 16, 0, 0);
            int i5 = 0;
            // Help lines start two lineHeight-2 steps below the heading and are spaced
            // lineHeight+2 apart. With j3=50 and lineHeight 12 they fall at 70, 84 and 98.
            int j5 = (j3 + (canvas.lineHeight - 2)) - i5;
            int l5 = (j5 + (canvas.lineHeight - 2)) - 0;
            for (int l2 = 0; l2 < helpLines.length; l2++) canvas.drawText(graphics, helpLines[l2], (canvas.runTimer - canvas.measureText(helpLines[l2], 0)) >> 1, l5 + (canvas.lineHeight + 2) * l2, 0, 16, 0, 0);

        }
        // blinking mark on the selected entry
        if (hasHit && (nextMode == 301 || nextMode == 300 || nextMode == 303 || nextMode == 302) && (canvas.frameTimer & 6) > 3) if (canvas.runTimer < 176 && nextMode == 300) canvas.drawText(graphics, cellHints[cells[iconGap][0]], hitX - 1, hitY + 2, 0, 16, 0, 0);
        else {
            // The mark appears when frameTimer&6 is 4 or 6. The else belongs to the inner if, so
            // narrow mode 300 redraws the name and every other layout draws this rectangle.
            graphics.setColor(canvas.colorI);
            canvas.setClipRect(graphics, hitX - 1, hitY - 1, 14, 12);
            graphics.drawRect(hitX - 1, hitY - 1, 13, 11);
        }
    }
}
