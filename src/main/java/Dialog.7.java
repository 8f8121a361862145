import javax.microedition.lcdui.Graphics;

public final class Dialog
{
    GameScreen canvas;

    int cursor;             // selected cell in the cell grid
    public int mode;

    private int savedCursor;
    private boolean savedFlag;
    private int entryCount;     // number of cells
    private String[] cellHints; // label of each cell
    private short[][] cells;
    private byte[][] cellMap;
    private byte[] data;
    private int awayKind;       // page (groups of 8) holding the selected cell
    private String subtitle;

    // --- cell grid state ---
    int padding;            // x-padding
    int lineGap;            // vertical gap between rows
    int columns;            // number of columns shown
    int columnGap;          // cells per column
    private int colScroll;  // column of the cursor inside the visible page
    int itemHeight;         // row of the cursor inside its column
    private int pageCount;  // index of the first visible cell
    int bottom;             // height of the title area
    private int bottomMargin;   // space reserved at bottom (soft-key bar)
    private int extent;     // title type
    private int availableHeight;          // height available for the panel
    private int labelWidth;
    private int columnWidth;
    private int boxWidth;
    private int textBaseline;
    private int labelWidth2;

    private int hitX;
    private int hitY;
    private boolean hasHit;
    private int rowOffset;
    private int menuY;
    private int menuWidth;  // half the overflow of the panel over the viewport

    // --- item list state ---
    private int listLeft;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int visibleCount;   // number of items shown at once
    public int selectedItem;
    private int firstVisible;   // index of the first visible item
    private int listTop;        // y of the first visible item
    private int linePitch;      // vertical distance between two items
    private int listOffset;
    private int selectedFontHeight;
    private int fontHeight;
    private int itemSpacing;
    private int alignMode;
    private int hintHeight;
    private int hintGap;

    // width in pixels of each item
    private int[] textWidths;
    // x position of each item's text
    private int[] itemX;
    // the item strings
    private String[] items;

    // list animation state (items slide in from the right)
    private boolean animating;
    private int defaultWidth = 36;
    private int firstRow = 0;
    private int lastRow;        // ticks since the marquee last started or turned
    private int marqueeStart;
    private int scrollStep;
    private int pulseTick;      // marquee scroll offset of the selected item
    private int pulseStep = 2;
    private int pauseLimit = 12;

    private int animFrames;     // index of the item currently sliding in
    private int animPos;
    private int animSpeed = 80;
    int boxX;
    int boxY;
    int boxWidth2;
    int boxHeight;

    // -----------------------------------------------------------------------
    // setItems() — lays out a list of items and precomputes their widths
    // and x positions
    // -----------------------------------------------------------------------

    private void setItems(int boxXp, int boxYp, int boxWidthp, int boxHeightp,
            String[] itemsp, int alignModep, int hintHeightp, int hintGapp,
            int screenH, int startIndex, int remainingSlot)
    {
        listLeft = 0;
        listY = boxYp;
        listWidth = boxWidthp;
        listHeight = boxHeightp;
        listOffset = 0;
        fontHeight = 16;
        selectedFontHeight = 20;
        itemSpacing = 4;
        this.items = itemsp;
        alignMode = 1;
        hintHeight = defaultWidth;
        listLeft = 0;
        listWidth = canvas.runTimer;
        // Spacing becomes 8 px between items.
        itemSpacing <<= 1;
        itemX = null;
        textWidths = null;
        hintHeight = 0;
        hintGap = canvas.lineHeight;

        linePitch = hintGap + itemSpacing;  // total vertical pitch per item
        animating = false;
        animFrames = 0;
        animPos = canvas.runTimer - listLeft;
        animating = true;
        marqueeStart = canvas.measureText("W", 0);
        scrollStep = pulseStep;
        pulseTick = 0;
        lastRow = 0;
        if (items == null)
            return;

        // A start index past the end is reset to 0 below.
        selectedItem = startIndex;
        visibleCount = 0;
        firstVisible = 0;
        itemX = new int[items.length];
        textWidths = new int[items.length];
        // One hintGap is kept above and one below the items for the "{" and "}" indicators.
        visibleCount = listHeight - (hintGap << 1);

        visibleCount /= linePitch;
        visibleCount = visibleCount >= items.length ? items.length : visibleCount;
        // If only one item would be hidden, all are shown instead of scrolling. firstVisible +
        // visibleCount then reaches items.length, so no "}" is drawn.
        if ((visibleCount + 1) == items.length)
        {
            visibleCount = items.length;
        }
        // The shift applies to the whole sum. Adding itemSpacing back centres the block without
        // the gap after the last item. Example: listHeight 200, hintGap 16 and linePitch 24 give
        // visibleCount 7 and listTop = listY + (200 - 168 + 8) / 2 = listY + 20.
        listTop = listY + (listHeight - visibleCount * linePitch + itemSpacing >> 1);
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i];
            int dotsWidth = canvas.measureText("...", 0);
            textWidths[i] = canvas.measureText(item, 0);
            if (textWidths[i] >= listWidth - hintHeight - 4)
            {
                item = canvas.clipText(item, 0, 0, fontHeight, listWidth - hintHeight - dotsWidth - 4)
                    + "...";
            }
            if (alignMode == 1)
            {
                // Centres the possibly clipped text. The shift applies to the difference, so with
                // listWidth 240 and text 100 wide, x is 70.
                itemX[i] = hintHeight + (listLeft + (listWidth - canvas.measureText(item, 0) >> 1));
            }
            else if (alignMode == 2)
                itemX[i] = listLeft + listWidth - hintHeight - canvas.measureText(item, 0);
            else
                itemX[i] = listLeft + hintHeight;
        }

        // clamp selection
        if (selectedItem >= items.length)
            selectedItem = 0;
        // adjust scroll so the selection is visible
        if (selectedItem >= visibleCount)
        {
            // The selection becomes the first visible item, but the window is pulled back so the
            // last page stays full. With 10 items, visibleCount 4 and selection 8, firstVisible
            // becomes 6.
            firstVisible = selectedItem;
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
            // starts at the right edge once it passes 0. With runTimer 240 that takes four calls
            // per item (160, 80, 0, -80). Keys are ignored until all visibleCount items are
            // placed.
            animPos -= animSpeed;
            if (animPos < 0)
            {
                animFrames++;
                animPos = canvas.runTimer - listLeft;
            }
            return;
        }

        // animation complete
        animating = false;

        // Both the press and held flags are cleared, so one step is taken per call.
        if (canvas.prevKey || canvas.prevHeld)
        {
            canvas.prevKey = false;
            canvas.prevHeld = false;
            // At either end the call returns before the marquee code, so the marquee does not
            // advance that frame.
            if (selectedItem == 0)
                return;
            selectedItem--;
            // A new selection restarts its marquee from the unscrolled position with the full
            // pause.
            firstRow = 0;
            lastRow = 0;
            pulseTick = 0;
            scrollStep = pulseStep;
            if (selectedItem < firstVisible)
                firstVisible--;
            if (selectedItem <= 0)
            {
                selectedItem = 0;
                firstVisible = 0;
            }
            if (selectedItem < firstVisible)
                selectedItem = firstVisible;
        }
        else if (canvas.nextKey || canvas.nextHeld)
        {
            canvas.nextKey = false;
            canvas.nextHeld = false;
            if (selectedItem == items.length - 1)
                return;
            selectedItem++;
            firstRow = 0;
            lastRow = 0;
            pulseTick = 0;
            scrollStep = pulseStep;
            if (selectedItem - firstVisible >= visibleCount)
                firstVisible++;
            if (selectedItem >= items.length)
            {
                selectedItem = items.length - 1;
                firstVisible = items.length - visibleCount;
            }
            if (selectedItem >= firstVisible + visibleCount)
            {
                selectedItem = firstVisible + visibleCount - 1;
            }
        }

        // marquee: after a pause, scroll a too-long selected item back and forth
        if (textWidths[selectedItem] > listWidth - hintHeight - 4)
        {
            // Post-increment, so with pauseLimit 12 the first 13 calls only count and scrolling
            // starts on the 14th. Every reversal resets lastRow, so each end gets the same pause.
            if (lastRow++ > pauseLimit)
            {
                pulseTick -= scrollStep;
            }
            else
                return;
            // Reverse once the tail of the text is shown with one "W" width to spare, or once the
            // text is back past its start. With textWidth 300, listWidth 240, hintHeight 0 and "W"
            // 10 wide, the limit is -(300 - 226) = -74.
            if (scrollStep > 0 && pulseTick < -(textWidths[selectedItem] - (listWidth - hintHeight - 4 - marqueeStart))
                || scrollStep < 0 && pulseTick > 0)
            {
                scrollStep = -scrollStep;
                lastRow = 0;
            }
        }
    }

    // -----------------------------------------------------------------------
    // paintItems() — called every frame
    //
    // Items that have not slid in yet are skipped; the one sliding in is
    // drawn at the animated x offset. A too-long selected item is drawn as a
    // marquee, other too-long items are cut and end in "...".
    // -----------------------------------------------------------------------
    public final void paintItems(Graphics graphics)
    {
        int unpressVal = 0;
        // In mode 500 the list is drawn over whatever is already on screen.
        if (mode == 500)
            unpressVal = 1;

        if (unpressVal == 0)
            clearBackground(graphics);

        int animOffset = 0;
        for (int i = 0; i < visibleCount; i++)
        {
            int itemIdx = firstVisible + i;
            int drawY = listTop + i * linePitch;
            String item = items[itemIdx];

            // Items after animFrames have not slid in yet and are skipped. Earlier items are drawn
            // with offset 0.
            if (i <= animFrames)
            {
                if (i == animFrames)
                    animOffset = animPos;

                int marqueeOff = 0;
                if (textWidths[itemIdx] > listWidth - hintHeight - 4)
                {
                    if (itemIdx == selectedItem)
                    {
                        // part of the scroll offset that falls inside the first shown character
                        int offset = pulseTick;
                        // pulseTick is zero or negative. Character widths are added until the sum
                        // turns non-negative. With pulseTick -15 and 8-pixel characters this gives
                        // -7, then 1, so marqueeOff is 1. If the string ends first, marqueeOff
                        // stays 0.
                        for (int c = 0; c < item.length(); c++)
                        {
                            if (offset >= 0)
                            {
                                marqueeOff = offset;
                                break;
                            }
                            // The index is the low byte of the character, so charWidths needs 256
                            // entries.
                            offset += canvas.charWidths[item.charAt(c) & 0xff];
                        }
                        item = canvas.clipText(items[itemIdx], pulseTick, 0, fontHeight, listWidth
                                - hintHeight - 4 - marqueeStart);
                    }
                    else
                    {
                        item = canvas.clipText(item, 0, 0, fontHeight, listWidth - hintHeight - 4
                            - canvas.measureText("...", 0))
                            + "...";
                    }
                }

                if (itemIdx == selectedItem)
                {
                    canvas.drawText(graphics, item, animOffset + itemX[itemIdx] + marqueeOff, drawY, 0,
                        selectedFontHeight, 0, 0);
                }
                else
                    canvas.drawText(graphics, item, animOffset + itemX[itemIdx], drawY, 0, fontHeight, 0, 0);
            }
        }
        // Scroll indicators appear only after the slide-in has finished.
        if (animating)
            return;

        // scroll indicators
        if (firstVisible > 0)
            canvas.drawText(graphics, "{", listLeft + (listWidth - canvas.measureText("{", 0) >> 1), listTop
                - hintGap, 0, fontHeight, 0, 0);

        if (firstVisible + visibleCount < items.length)
            canvas.drawText(graphics, "}", listLeft + (listWidth - canvas.measureText("{", 0) >> 1), listTop
                    + visibleCount * linePitch - itemSpacing, 0, fontHeight, 0, 0);
    }

    /**
     * Resets the clip to runTimer by startMenuLabel before filling, so no earlier clip limits the
     * clear.
     */
    void clearBackground(Graphics graphics)
    {
        graphics.setColor(canvas.colorBackground);
        graphics.setClip(0, 0, canvas.runTimer, canvas.startMenuLabel);
        graphics.fillRect(0, 0, canvas.runTimer, canvas.startMenuLabel);
    }

    void paintTitle(Graphics graphics)
    {
        clearBackground(graphics);
        int titleWidth = canvas.measureText(this.subtitle, 0);
        // Titles are right-aligned 12 px from the edge. A title 40 wide on a 240 screen starts at
        // 188. Widths below 2 * defaultWidth - 6 - defaultWidth, i.e. 30, are clamped, so short
        // titles all start at runTimer - 42.
        int titleStart = titleWidth + 6 + this.defaultWidth;
        if (titleStart < this.defaultWidth << 1)
            titleStart = this.defaultWidth << 1;
        canvas.drawText(graphics, this.subtitle, canvas.runTimer - titleStart - 6 + this.defaultWidth, 5, 0,
            fontHeight, 0, 0);
    }

    void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled)
    {
        canvas.drawFramedPanel(graphics, x, y, width, height);
    }

    void drawLabeledFrame(Graphics graphics, int x, int y, int width, int height, String label,
            String contentText, boolean filled, int padding)
    {
        canvas.drawRow(graphics, x, y, width, height, label, contentText, filled, 16);
    }

    private void setTitle(int titleType, String title)
    {
        this.bottom = 0;
        this.bottomMargin = canvas.bottomBarHeight;
        this.extent = titleType;
        this.subtitle = title;
        // Only title type 1 reserves a 20 px title area.
        if (this.extent == 1)
        {
            this.bottom = 20;
            return;
        }
        if (this.extent == 2)
            this.bottom = 0;
    }

    // -----------------------------------------------------------------------
    // handleKeys() — moves the cursor through the cell grid
    // -----------------------------------------------------------------------

    private void handleKeys()
    {
        if (canvas.upKey || canvas.upHeld)
        {
            canvas.upHeld = false;
            canvas.upKey = false;
            // Up and down move a whole column. A move that would leave the range is undone.
            cursor -= columnGap;
            if (cursor < 0)
                cursor += columnGap;
            colScroll--;
            if (colScroll < 0)
            {
                colScroll = 0;
                pageCount -= columnGap;
                if (pageCount < 0)
                    pageCount += columnGap;
            }
        }
        else if (canvas.downKey || canvas.downHeld)
        {
            canvas.downHeld = false;
            canvas.downKey = false;
            cursor += columnGap;
            if (cursor > entryCount - 1)
                cursor -= columnGap;
            colScroll++;
            if (colScroll >= columns)
            {
                colScroll = columns - 1;
                pageCount += columnGap;
                // Keeps the last page full. With 40 cells, 4 columns and columnGap 8, pageCount
                // never exceeds 8.
                if (pageCount > entryCount - columns * columnGap)
                    pageCount -= columnGap;
            }
        }
        else if (canvas.prevKey || canvas.prevHeld)
        {
            canvas.prevHeld = false;
            canvas.prevKey = false;
            // At the top or bottom of a column the row index is clamped and the cursor stays put.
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
        else if (canvas.nextKey || canvas.nextHeld)
        {
            canvas.nextHeld = false;
            canvas.nextKey = false;
            itemHeight++;
            if (itemHeight >= columnGap)
            {
                itemHeight = columnGap - 1;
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
        drawFrame(graphics, boxX, boxY, boxWidth2, boxHeight, true);

        // While flashing only the frame is drawn.
        if (canvas.flashing)
        {
            return;
        }

        int arrowW = canvas.measureText(">", 0);

        // Page arrows blink with the frame timer
        if ((canvas.frameTimer & 7) > 3)
        {
            // Arrows show only when frameTimer & 7 is 4 to 7, so they blink on four of every eight
            // frames.
            if (pageCount > 0)
            {
                canvas.drawText(graphics, "<", boxX + padding, boxY + (boxHeight - canvas.lineHeight >> 1), 0,
                    16, 0, 0);
            }
            if (entryCount > columns * columnGap + pageCount)
            {
                canvas.drawText(graphics, ">", boxX + boxWidth2 - arrowW - padding,
                    boxY + (boxHeight - canvas.lineHeight >> 1), 0, 16, 0, 0);
            }
        }

        // Cell grid
        int gridW = columns * (12 + padding) - padding;
        // Grid width is cells of 12 px plus gaps, minus the last gap. With 10 columns and padding
        // 5 that is 165, centred in the panel.
        int startX = boxX + (boxWidth2 - gridW >> 1);
        int startY = boxY + lineGap;

        for (int col = 0; col < columns; col++)
        {
            int x = startX + col * (12 + padding);
            for (int row = 0; row < columnGap; row++)
            {
                int y = startY + row * (10 + lineGap);
                // Cells run down each column first: index = col * columnGap + row + pageCount. So
                // one column holds columnGap cells and a page holds columns * columnGap.
                canvas.drawGlyph(graphics, x, y, 12, 10, col * columnGap + row + pageCount);
                if (col * columnGap + row + pageCount == cursor)
                {
                    // The three rectangles form rings 1, 2 and 3 px outside the 12 by 10 cell.
                    // drawRect covers width + 1 pixels, so the clip is reset to the full screen
                    // first.
                    graphics.setClip(0, 0, canvas.runTimer, canvas.startMenuLabel);
                    graphics.setColor(canvas.selectionColor);
                    graphics.drawRect(x - 2, y - 2, 15, 13);
                    graphics.setColor(canvas.selectionBorderColor);
                    graphics.drawRect(x - 3, y - 3, 17, 15);
                    graphics.setColor(canvas.selectionBorderColor);
                    graphics.drawRect(x - 1, y - 1, 13, 11);
                }
            }
        }
    }

    // ── Dual-cell row painter ─────────────────────────────────────────────────

    private void paintChoiceRow(Graphics graphics, int y, int leftIdx, int rightIdx, String centerText,
            int bodyColor)
    {
        // Precedence makes this (12 + width of "WWW" + 2) * 2, room for two glyph-plus-label
        // cells. A third of what is left becomes the outer margin. Example: 220 wide, centre 40,
        // "WWW" 30 gives (220 - 40 - 88) / 3 = 30.
        int colWidth = (boxWidth2 - canvas.measureText(centerText, 0) - (12 + canvas.measureText("WWW", 0) + 2 << 1))
            / 3;
        // Parsed as (11 - lineHeight) >> 1. With lineHeight 16 this is -3, so the text sits 3 px
        // above the glyph top.
        int textY = 1 + (10 - canvas.lineHeight >> 1);
        // Left cell
        int leftX = boxX + colWidth;
        int leftY = y;
        canvas.drawGlyph(graphics, leftX, leftY, 12, 10, leftIdx);
        canvas.drawText(graphics, cellHints[leftIdx], leftX + 12 + 2, leftY + textY, 0, bodyColor, 0, 0);
        if (leftIdx == canvas.selectedCell)
        {
            // Records where the glyph of canvas.selectedCell was drawn.
            hitX = leftX;
            hitY = leftY;
            hasHit = true;
        }

        // Right cell
        int rightCellX = boxX + boxWidth2 - canvas.measureText(cellHints[rightIdx], 0) - 12 - 2 - colWidth;
        canvas.drawText(graphics, cellHints[rightIdx], rightCellX, leftY + textY, 0, bodyColor, 0, 0);
        canvas.drawGlyph(graphics, rightCellX + canvas.measureText(cellHints[rightIdx], 0) + 2, leftY, 12, 10,
            rightIdx);
        if (rightIdx == canvas.selectedCell)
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
        // Screens under 120 px tall drop the bottom bar.
        if (canvas.startMenuLabel < 120)
        {
            bottomMargin = 0;
            canvas.setHints(-1, -1, -1);
        }

        boxWidth2 = canvas.runTimer - (boxX << 1);

        // Height left below the title area and above the bottom bar.
        availableHeight = canvas.startMenuLabel - bottom - bottomMargin;

        // --- prompt viewport (above the button bar) ---
        canvas.viewportX = boxX;
        canvas.viewportHeight = availableHeight - 16;
        canvas.viewportWidth = canvas.runTimer - (canvas.viewportX << 1);
        canvas.viewportY = bottom + (bottomMargin >> 1);

        this.menuY = 0;
        this.menuWidth = 0;

        if (screenMode == 301)
        {
            // On screens narrower than 240 the panel is fixed at 220. At width 176 that is wider
            // than the screen.
            boxWidth2 = canvas.runTimer < 240 ? 240 - (boxX << 1) : boxWidth2;

            labelWidth2 = 8;
            padding = 5;
            lineGap = 10;
            colScroll = 10;
            itemHeight = 10 + lineGap;
            // boxHeight = 20 * 8 + 10 = 170. If viewportHeight is 130, menuWidth becomes (170 -
            // 130) / 2 = 20.
            boxHeight = itemHeight * labelWidth2 + lineGap;
            // Panel top sits below the title area
            boxY = bottom + (availableHeight - boxHeight >> 1);

            canvas.flashing = flashing;

            // --- scroll setup ---
            menuWidth = boxHeight > canvas.viewportHeight ? boxHeight - canvas.viewportHeight >> 1 : 0;

            // Starting at 0 keeps the page arrows hidden for the first four frames.
            canvas.frameTimer = 0;
            return;
        }
        // Mode 300 = entry grid with inline value header
        if (screenMode == 300)
        {
            labelWidth2 = 5;
            padding = 2;
            lineGap = 3;
            // Room for a glyph, a three-character label, padding on both sides and 1 px. Screens
            // under 176 wide keep only the label width plus padding.
            labelWidth = 12 + canvas.measureText("WWW", 0) + (padding << 1) + 1;

            if (canvas.runTimer < 176)
                labelWidth = canvas.measureText("WWW", 0) + padding;

            columnWidth = (boxWidth2 - (labelWidth << 1)) / 5;
            boxWidth = 16;
            // Parsed as (17 - lineHeight) >> 1.
            textBaseline = 1 + (boxWidth - canvas.lineHeight) >> 1;

            boxHeight = boxWidth * labelWidth2 + (lineGap << 1);
            // Centres the panel together with an extra row of boxWidth + lineGap.
            boxY = bottom + (availableHeight - boxHeight - boxWidth - lineGap >> 1);

            canvas.flashing = flashing;

            rowOffset = 0;

            if (mode == 143 || mode == 146)
            {
                // cellMap needs at least one row here.
                labelWidth2 = cellMap[0].length + 1;
                boxHeight = boxWidth * labelWidth2;
                if (boxHeight > availableHeight || canvas.startMenuLabel < 160)
                {
                    // Rows that fit after three 16 px rows and the gap, at least 3. With
                    // availableHeight 150 this is (150 - 51) / 16 = 6 rows, itemHeight 5 and
                    // boxHeight 128.
                    labelWidth2 = availableHeight - (boxWidth << 1) - boxWidth - lineGap;
                    labelWidth2 /= boxWidth;
                    if (labelWidth2 <= 2)
                        labelWidth2 = 3;

                    itemHeight = labelWidth2 - 1;
                    boxHeight = boxWidth * labelWidth2 + (boxWidth << 1);
                    if (canvas.startMenuLabel <= 128)
                        boxHeight = boxWidth * labelWidth2 + (boxWidth << 1) - 8;
                }
                boxY = bottom + (availableHeight - boxHeight - boxWidth - lineGap >> 1) + 2;
                if (canvas.startMenuLabel <= 128)
                    boxY -= 3 + 1;

                canvas.viewportHeight = canvas.startMenuLabel;
                // find the page holding the selected cell
                for (int i = 0; i < cells.length; i++)
                {
                    // Eight cells per page, so cell 19 is on page 2. If no cell matches, the last
                    // page is kept. If cells is empty, awayKind is unchanged.
                    awayKind = i >> 3;
                    if (cells[i][0] == canvas.selectedCell)
                        return;
                }
                return;
            }

            if (canvas.startMenuLabel < 160)
            {
                labelWidth2 = cellMap[0].length + 1;
                boxHeight = boxWidth * labelWidth2;

                if (boxHeight > availableHeight || canvas.startMenuLabel < 160)
                {
                    // Two 16 px rows are reserved. With availableHeight 100 this gives 4 rows and
                    // boxHeight 64.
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
            labelWidth2 = 2;
            padding = 2;
            lineGap = 20;
            boxWidth = 32;

            // 32 * 4 - 48 = 80, or 48 on screens at most 128 tall.
            boxHeight = boxWidth * (labelWidth2 + 2) - 48;
            if (canvas.startMenuLabel <= 128)
                boxHeight = 48;

            boxY = bottom + (availableHeight - boxHeight >> 1);

            textBaseline = 1 + (16 - canvas.lineHeight) >> 1;

            canvas.flashing = flashing;

            if (mode == 143 || mode == 146)
            {
                lineGap = 4;
                boxWidth = 32;
                // Two cells per row, rounded up, so 7 cells give 4 rows and boxHeight 32 * 6 - 48
                // = 144.
                labelWidth2 = cellMap[0].length + 1 >> 1;

                boxHeight = boxWidth * (labelWidth2 + 2) - 48;
                itemHeight = labelWidth2;

                textBaseline = 1 + (16 - canvas.lineHeight) >> 1;

                if (boxHeight > availableHeight)
                {
                    if (labelWidth2 < 3)
                        labelWidth2 = 3;
                    itemHeight = labelWidth2 - 2;
                    boxHeight = boxWidth * labelWidth2 - 48;
                    // A small row count can make the height zero or negative, so 48 is used.
                    if (boxHeight <= 0)
                        boxHeight = 48;

                    canvas.setHints(93, 27, -1);
                    cursor = 1;
                }
                boxY = bottom + (availableHeight - boxHeight >> 1);

                // find the page holding the selected cell
                for (int i = 0; i < cells.length; i++)
                {
                    awayKind = i >> 3;
                    if (cells[i][0] == canvas.selectedCell)
                        return;
                }
            }
        }
    }
}
