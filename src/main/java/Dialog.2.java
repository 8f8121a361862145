import javax.microedition.lcdui.Graphics;

public final class Dialog {

    GameScreen game;

    int ticks;

    public int totalHeight;

    int[] values;

    private int input;

    String[] helpLines;

    private byte[] flags;

    int top;
    private int bottom;
    private int mode;

    /** 数字输入后自动移到下一位的计时 */
    private int digitDelay;

    int left;
    int right;

    /**
     * 绘制可上下滚动的列表
     *
     * @param offsetX   为 0 且屏幕较矮时压缩边框
     * @param drawFrame 绘制边框
     */
    public final void paintList(Graphics g, int offsetX, boolean drawFrame) {
        int listHeight = this.game.lineHeight + 2;
        int endIndex;
        // The last row has no 2 px gap, hence -2.
        int listTrueHeight = (endIndex = this.helpLines.length) * listHeight - 2;
        int height = this.game.startMenuLabel - listHeight - this.top - this.bottom;
        int boxOffsetY;
        int clipHeight;
        if (listTrueHeight > height) {
            // Centers a whole number of rows. Example: startMenuLabel 208, top and bottom 20,
            // lineHeight 14 gives listHeight 16, height 152 (9 rows = 144), centeredY
            // 20+(168-144>>1) = 32.
            int centeredY = this.top + (this.game.startMenuLabel - this.top - this.bottom - height / listHeight * listHeight >> 1);
            boxOffsetY = centeredY < this.top ? this.top + 2 : centeredY;
            boxOffsetY += 2;
            clipHeight = height;
            // On short screens with offsetX 0, the box moves up and grows 8 px.
            if (this.game.startMenuLabel <= 160 && offsetX == 0) {
                boxOffsetY -= this.bottom >> 1;
                clipHeight += 8;
            }
        } else {
            boxOffsetY = this.top + (height - listTrueHeight >> 1);
            clipHeight = listTrueHeight + listHeight;
        }
        if (drawFrame) {
            this.game.fillBox(g, 5, boxOffsetY, this.game.runTimer - 10,
                    clipHeight, this.game.colorAccent);
            g.setColor(this.game.colorBorder);
            g.drawRect(5, boxOffsetY, this.game.runTimer - 10 - 1, clipHeight - 1);
        }
        // Scrolling lists reserve a full row at the top for the "{" marker.
        int listTop = boxOffsetY + (listTrueHeight > height ? listHeight + 1 : (listHeight >> 1) + 1);
        // 列表过长时留出上下箭头的位置
        int endY = height - (listTrueHeight > height ? (listHeight << 1) : 0);
        int index;
        if (listTrueHeight > endY) {
            // 向上滚动
            if (this.game.upPressed || this.game.key2) {
                this.game.upPressed = this.game.key2 = false;
                this.ticks--;
                if (this.ticks < 0) {
                    this.ticks = 0;
                }
            }
            int visibleCount = endY / listHeight;
            // 向下滚动
            if (this.game.downPressed || this.game.key8) {
                this.game.downPressed = this.game.key8 = false;
                this.ticks++;
                // Clamps ticks, the scroll offset here, so the last page stays full.
                if (this.ticks >= this.helpLines.length - visibleCount) {
                    this.ticks = this.helpLines.length - visibleCount;
                }
            }
            endIndex = visibleCount + this.ticks;
            index = this.ticks;
        } else {
            index = 0;
            this.ticks = 0;
        }
        if (this.ticks > 0) {
            this.game.drawImgLabel(g, "{", 0, listTop - listHeight + 3, 0, 16, 1, this.game.runTimer - this.game.measureTxt("{", 0));
        }
        for (; index < endIndex; index++) {
            this.game.drawImgLabel(g, this.helpLines[index], 0, listTop, 0, 16, 1, this.game.runTimer - this.game.measureTxt(this.helpLines[index], 0));
            listTop += listHeight;
        }
        // Shows "}" when rows remain below.
        if (index != this.helpLines.length) {
            this.game.drawImgLabel(g, "}", 0, listTop - 2, 0, 16, 1, this.game.runTimer - this.game.measureTxt("}", 0));
        }
    }

    private boolean ignoreInput() {
        // Returns true and drops all input if any of these events is pending.
        if (!this.game.pendingRedraw && !this.game.pendingRepaint && !this.game.key5) {
            return false;
        }
        this.game.clearInput();
        this.game.pendingRedraw = false;
        this.game.pendingRepaint = false;
        this.game.key5 = false;
        return true;
    }

    /**
     * 是否选择当前选项
     */
    private boolean isSelection() {
        // Records totalHeight on every call, selected or not.
        this.input = this.totalHeight;
        if (this.game.confirmPressed) {
            this.game.confirmPressed = false;
            return true;
        }
        return false;
    }

    private void setPositionFromValue(int newValue) {
        for (int i = 0; i < this.values.length; ++i) {
            if (this.values[i] == newValue) {
                this.input = i;
                return;
            }
        }
        // No matching value, or an empty array, falls back to position 0.
        this.input = 0;
    }

    private void handleInputCommands(int firstEditableIndex, int lastEditableIndex, boolean numberOnly) {
        // Only one of keys 0–3 is taken per call, but keys 4–9 are each checked on their own.
        if (numberOnly) {
            if (this.game.key0) {
                this.game.key0 = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '0');
            } else if (this.game.key1) {
                this.game.key1 = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '1');
            } else if (this.game.key2) {
                // Keys 2, 4, 5, 6 and 8 share events with the direction keys. Clearing both stops
                // a digit from also moving the cursor or changing the character.
                this.game.key2 = this.game.upPressed = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '2');
            } else if (this.game.key3) {
                this.game.key3 = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '3');
            }
            if (this.game.key4) {
                this.game.key4 = this.game.leftPressed = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '4');
            }
            if (this.game.key5) {
                this.game.key5 = this.game.pendingRepaint = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '5');
            }
            if (this.game.key6) {
                this.game.key6 = this.game.rightPressed = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '6');
            }
            if (this.game.key7) {
                this.game.key7 = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '7');
            }
            if (this.game.key8) {
                this.game.key8 = this.game.downPressed = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '8');
            }
            if (this.game.key9) {
                this.game.key9 = false;
                this.digitDelay = 1;
                this.game.saveBuffer.setCharAt(this.ticks, '9');
            }
            // 输入数字后稍等片刻自动移到下一位
            if (this.digitDelay > 0 && this.digitDelay++ > 8) {
                this.game.rightPressed = true;
                this.digitDelay = 0;
            }
        }
        if (this.game.leftPressed) {
            this.game.leftPressed = false;
            // 前一项
            if (numberOnly && this.game.saveBuffer.charAt(this.ticks - 1 < 0 ? lastEditableIndex - 1 : this.ticks - 1) == ' ') {
                return;
            }
            this.ticks--;
            if (this.ticks < firstEditableIndex) {
                // lastEditableIndex is exclusive, so the wrap lands on the final editable slot.
                this.ticks = lastEditableIndex - 1;
            }
        }
        if (this.game.rightPressed) {
            this.game.rightPressed = false;
            // 后一项
            if (numberOnly && this.game.saveBuffer.charAt(this.ticks) == ' ') {
                return;
            }
            this.ticks++;
            if (this.ticks >= lastEditableIndex) {
                this.ticks = firstEditableIndex;
            }
        }
        char currentChar = this.game.saveBuffer.charAt(this.ticks);
        char lowestChar = 'A';
        char highestChar = 'Z';
        if (numberOnly) {
            lowestChar = '0';
            highestChar = '9';
        }
        if (this.game.upPressed) {
            this.game.upPressed = false;
            // 字符加一
            if (currentChar == ' ') {
                currentChar = lowestChar;
            } else if (++currentChar > highestChar) {
                if (this.ticks == 0) {
                    currentChar = lowestChar;
                } else if (numberOnly && this.ticks + 1 < lastEditableIndex
                        && this.game.saveBuffer.charAt(this.ticks + 1) != ' ') {
                    currentChar = lowestChar;
                } else {
                    currentChar = ' ';
                }
            }
        }
        if (this.game.downPressed) {
            this.game.downPressed = false;
            // 字符减一
            if (currentChar == ' ') {
                currentChar = highestChar;
            } else if (--currentChar < lowestChar) {
                if (this.ticks == 0) {
                    currentChar = highestChar;
                } else if (numberOnly && this.ticks + 1 < lastEditableIndex
                        && this.game.saveBuffer.charAt(this.ticks + 1) != ' ') {
                    currentChar = highestChar;
                } else {
                    currentChar = ' ';
                }
            }
        }
        this.game.saveBuffer.setCharAt(this.ticks, currentChar);
    }

    void paintEditedText(Graphics g, int offsetY, int itemHeight, int charCount) {
        int y = offsetY + (itemHeight - this.game.lineHeight >> 1);
        // Positions are 8.8 fixed point: 8192 is 32 px. With runTimer 176 and 8 characters, xStep
        // is (112<<8)/7 = 4096 (16 px), so characters sit at x = 32, 48, …, 144. A single
        // character divides by 1 instead of 0.
        int xOffset = 8192, xStep = (this.game.runTimer - 64) << 8;
        xStep /= charCount > 1 ? charCount - 1 : 1;
        char charToDraw;
        int textX;
        for (int i = 0; i < charCount; xOffset += xStep, ++i) {
            charToDraw = this.game.saveBuffer.charAt(i);
            textX = xOffset >> 8;
            if (i == this.ticks) {
                this.game.drawImgLabel(g, "{", textX - (this.game.measureTxt("{", 0) >> 1), y - 7, 0, 16, 0, 0);
                this.game.drawImgLabel(g, "}", textX - (this.game.measureTxt("}", 0) >> 1), y + 9, 0, 16, 0, 0);
                // 当前位闪烁
                if ((this.game.frameTimer & 7) < 3) {
                    textX = -1;
                }
            }
            if (textX != -1) {
                // A blank position is drawn as a short underline instead of a glyph.
                if (charToDraw == ' ') {
                    // Resets the clip so the blank marker is not cut off by an earlier clip.
                    g.setClip(0, 0, this.game.runTimer, this.game.startMenuLabel);
                    g.setColor(0xffff00);
                    g.fillRect(textX - 4 + 1, y + this.game.lineHeight - 2 + 1, 7, 1);
                } else {
                    String s = "" + charToDraw;
                    textX -= this.game.measureTxt(s, 0) >> 1;
                    this.game.drawImgLabel(g, s, textX, y, 0, 16, 0, 0);
                }
            }
        }
    }

}
