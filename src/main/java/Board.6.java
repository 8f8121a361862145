import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints one frame of the pitch: grass, lines, units in depth order with the ball's shadow among
 * them, aim gauges, the minimap and the power bar.
 */
public final class Board {

    public GameScreen canvas;
    public Sprite awayRunSprite;
    public Sprite effectSprite;
    private Image hudImage;
    private Image rightArrowImage;

    public Sprite frameSetA;

    public Player activeUnit;
    public Player aimTarget;
    public int playerCount;

    public Player[] teamA;
    public Player[] teamB;

    public Player[] activeTeam;
    public Player[] defendingPlayers;

    private int cameraX;
    private int cameraY;

    private int lineCount;
    /**
     * Each line takes four ints: x1, y1, x2 and y2 in world pixels.
     */
    private int[] lineCoords;

    public boolean marked;
    /**
     * These depth keys run parallel to allPlayers, with posY - offY for each unit.
     */
    private int[] sortKeys;

    /**
     * Each later stage overdraws the earlier ones. The clip is reset between stages because sprite
     * drawing leaves it narrowed.
     */
    public final void paint(Graphics g) {
        int shadowY;
        int mapLeft;
        int mapTop;
        boolean shadowDrawn;
        int numShown;

        g.setClip(0, 0, canvas.width, canvas.height);
        numShown = 0;
        shadowDrawn = false;
        // shadowY is the shadow's depth threshold, in the same 1/256-pixel units as the sort keys.
        // Another 3 is added below.
        shadowY = fatigue + ballY;
        mapLeft = cameraX;
        mapTop = cameraY;
        // Both projections take the same arguments, so originX and originY equal the camera
        // position plus any change between the two results. They are subtracted from every
        // projected unit position.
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
        // The arrow image is drawn in two parts. Its first 50 columns go here, under the pitch
        // lines. The rest goes after the lines and any off-pitch shadow, so that part covers them.
        int arRight = 881 - mapLeft;
        int arBot = 75 - mapTop;
        g.setClip(arRight, 0, 50, canvas.height);
        g.drawImage(rightArrowImage, arRight, arBot, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.width, canvas.height);
        int byteIdx = 0;
        g.setColor(0xffffff);
        int number = 0;
        // lineCoords needs at least 4 * lineCount entries. Arguments are read left to right, so
        // byteIdx steps through x1, y1, x2 and y2 in order.
        while (number < lineCount) {
            g.drawLine(lineCoords[byteIdx++] - mapLeft, lineCoords[byteIdx++] - mapTop, lineCoords[byteIdx++] - mapLeft, lineCoords[byteIdx++] - mapTop);
            number++;
        }

        int duration = 0;
        // Both teams go in interleaved, so allPlayers and sortKeys need room for 2 * playerCount
        // entries.
        numShown = playerCount << 1;
        for (int j = 0; j < playerCount; j++) {
            allPlayers[duration] = teamA[j];
            sortKeys[duration++] = teamA[j].posY - teamA[j].offY;
            allPlayers[duration] = teamB[j];
            sortKeys[duration++] = teamB[j].posY - teamB[j].offY;
        }

        sortUnits(numShown);
        int defensiveX;
        int attackingX;
        if ((activeUnit != null) && active && (activeUnit.team == activeTeam)) {
            // The marker zone is 5/16 of the pitch width in 1/256-pixel units. With mapWidth 320
            // that is 20480 + 5120 = 25600, which is 100 pixels in from the left edge (from the
            // right edge for teamA).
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
        // A ball past the right edge gets its shadow before the arrow remainder and all units, so
        // they cover it.
        if (ballX > (mapWidth << 8)) {
            shadowDrawn = true;
            drawShadow(g, originX, originY);
        }
        int numbers = 881 - mapLeft;
        duration = 75 - mapTop;
        g.setClip(numbers + 50, 0, rightArrowImage.getWidth() - 50, canvas.height);
        g.drawImage(rightArrowImage, numbers, duration, Graphics.TOP | Graphics.LEFT);

        for (int idx = 0; idx < numShown; idx++) {
            if (allPlayers[idx].onPitch) {
                // The ball's shadow is drawn once, just before the first unit whose depth key
                // exceeds shadowY, so the units after it cover it. This depends on the array being
                // in ascending key order after sortUnits.
                if ((!shadowDrawn) && ((allPlayers[idx].posY - allPlayers[idx].offY) > shadowY)) {
                    shadowDrawn = true;
                    drawShadow(g, originX, originY);
                }
                g.setClip(0, 0, canvas.width, canvas.height);
                int partId;
                int undPartId;
                if (allPlayers[idx].onPitch) {
                    final Player t = allPlayers[idx];
                    // Positions carry 8 fractional bits. From here defensiveX and attackingX hold
                    // the unit's pixel x and y. Later posY and defensiveX hold its screen x and y,
                    // and posX holds the frame index.
                    defensiveX = (t.posX - t.offX) >> 8;
                    attackingX = (t.posY - t.offY) >> 8;
                    partId = t.packed;
                    undPartId = t.animId;

                    int posX = 0;
                    // A unit whose pixel y is below -376 gets neither marker nor sprite.
                    if (attackingX >= -376) {
                        t.board.projectPoint(defensiveX, attackingX, false);
                        int posY = t.board.screenX - originX;
                        defensiveX = t.board.screenY - originY;
                        // The 4x2 bar 27 pixels above the foot point shows only for the active
                        // team. It is yellow for the active or marked unit and red for an unmarked
                        // aim target.
                        if (((t.marked) || (t.board.activeUnit == t) || (t.board.aimTarget == t)) && (t.team == t.board.activeTeam)) {
                            if ((t.board.activeUnit != t) && (!t.marked)) {
                                g.setColor(255, 0, 0);
                            } else {
                                g.setColor(255, 255, 0);
                            }
                            g.fillRect(posY - 2, defensiveX - 27, 4, 2);
                        }
                        // The margins match the draw anchor below, which sits 16 pixels left of
                        // and 24 pixels above the projected point.
                        if ((posY > -16) && (defensiveX > -8) && (posY < (t.board.canvas.width + 16)) && (defensiveX < (t.board.canvas.height + 24))) {
                            Sprite frameSet;
                            // The low 8 bits of packed give the frame index, which is clamped
                            // below to the animation's last frame. The bits above give fromSrc.
                            posX = partId & 0xff;
                            int fromSrc = partId >> 8;
                            // effectSprite serves every kind-1 unit, and each team's sprite serves
                            // all its other units. So an animId not listed below keeps the
                            // animation, and an animation without a flips block keeps the layer
                            // flags, as the previous unit drawn with that sprite left them.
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
                                // The flips entries decide which layers are drawn. fromSrc
                                // switches layer 0 and layer flipIndex on or off together: on at 2
                                // for kind-1 units, on at 1 for the others.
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
                                    // Each layer header packs the layer number into bits 10 to 15
                                    // and its region count into the low 10 bits, so at most 64
                                    // layers and 1023 regions. The masks also drop the sign bits
                                    // left by the signed readShort.
                                    short header = frameSet.reader.readShort();
                                    int layer = header >> 10 & 0x3f;
                                    int regions = header & 0x3ff;
                                    if (frameSet.flips[layer]) {
                                        while (regions-- > 0) {
                                            // Java evaluates arguments left to right, so the six
                                            // signed bytes are read as source x, source y, width,
                                            // height, destination x and destination y.
                                            g.drawRegion(frameSet.sheet, frameSet.reader.readByte(), frameSet.reader.readByte(), frameSet.reader.readByte(),
                                                    frameSet.reader.readByte(), 0, frameSet.reader.readByte() + drawX, frameSet.reader.readByte() + drawY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    } else {
                                        // A hidden layer still moves the reader past its regions
                                        // so the next header stays aligned. Compact regions take
                                        // six bytes here and full ones twelve in the loop below.
                                        frameSet.reader.skip(regions * 6);
                                    }
                                }
                                // This skips the twelve-byte loop, which would otherwise read the
                                // compact data a second time.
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
                                        g.drawRegion(frameSet.sheet, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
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
        // The gauges stay hidden for actions 7 to 10, and for 13 and 14 unless engaged.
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
                projectPoint(activeUnit.posX - activeUnit.offX >> 8, activeUnit.posY - activeUnit.offY >> 8, false);
                duration = screenX - mapLeft;
                int yBase = screenY - mapTop;

                duration -= 6;
                yBase += 6;

                g.setClip(0, 0, canvas.width, canvas.height);
                g.setColor(0);
                g.drawRect(duration - 1, yBase - 1, 13, 3);
                g.setColor(0x5f5f5f);
                g.fillRect(duration, yBase, 12, 2);
                // This is the offset of bobX from mid-height. With bobAmplitudeX 10, an offset of
                // -10 puts the indicator at x+1, 0 at x+5 and +10 at x+9 inside the 12-pixel
                // gauge. bobAmplitudeX must be nonzero. The indicator turns green while the offset
                // is within baseSpeed.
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
                projectPoint((activeUnit.posX - activeUnit.offX) >> 8, (activeUnit.posY - activeUnit.offY) >> 8, false);
                duration = screenX - mapLeft;
                int yBase = screenY - mapTop;
                duration -= 6;
                yBase += 6;

                g.setClip(0, 0, canvas.width, canvas.height);
                g.setColor(0);
                g.drawRect(duration - 1, yBase - 1, 1 + 3 * 4, 3);
                g.setColor(0x5f5f5f);
                g.fillRect(duration, yBase, 3 * 4, 2);
                // This is the same gauge for teamA, driven by baseRow and bobAmplitudeY, which
                // must also be nonzero.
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

        // The shadow is drawn last here when no unit lay below it and the ball was not past the
        // right edge.
        if (!shadowDrawn) {
            drawShadow(g, originX, originY);
        }


        g.setClip(0, 0, canvas.width, canvas.height);
        // The HUD image sits at fixed world coordinates and is drawn after the units, so it covers
        // them.
        g.drawImage(hudImage, 198 - mapLeft, 302 - mapTop, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.width, canvas.height);

        // mapLeft and mapTop now hold the minimap's width and height, scaled to the screen height.
        // At 320 pixels the map is 80x50, with 10-pixel end boxes inset 12, an 18-pixel centre
        // circle and a 4-pixel margin. At 240 pixels it is 60x37.
        mapLeft = 80 * canvas.height / 320;
        mapTop = 50 * canvas.height / 320;
        int boxWidth = mapLeft >> 3;
        int boxInset = mapTop >> 2;
        int markSz = 16 * canvas.height / 280;
        int mapX = canvas.width - mapLeft - 1 - 4 * canvas.height / 320;
        int mapY = canvas.height - mapTop - 1 - 4 * canvas.height / 320;
        // The minimap is drawn only while canvas.score is nonzero.
        if ((canvas.score != 0)) {
            g.setColor(4940288);

            g.drawRect(mapX - 1, mapY - 1, mapLeft + 2, mapTop + 2);
            g.setColor(0xffffff);
            g.drawRect(mapX, mapY, mapLeft, mapTop);
            g.drawRect(mapX, mapY, mapLeft >> 1, mapTop);
            g.drawRect(mapX, mapY + boxInset, boxWidth, mapTop - (boxInset << 1));
            g.drawRect((mapX + mapLeft) - boxWidth, mapY + boxInset, boxWidth, mapTop - (boxInset << 1));
            // Subtraction binds tighter than the shift, so this is (mapLeft - markSz) / 2, which
            // centres the circle.
            g.drawRoundRect(mapX + (mapLeft - markSz >> 1), mapY + (mapTop - markSz >> 1), markSz, markSz, 15, 15);
            for (int i = 0; i < playerCount; i++) {
                if (defendingPlayers[i].onPitch && (defendingPlayers[i].posY >= 0)) {
                    // Multiplying before the shift keeps precision. With mapLeft 80, mapWidth 320
                    // and posX 160 << 8, 80 * 40960 >> 8 is 12800, and dividing by 320 gives 40,
                    // the map's middle. Units with a negative posY are left off.
                    int px1 = mapX + ((mapLeft * defendingPlayers[i].posX) >> 8) / mapWidth;
                    int py1 = mapY + ((mapTop * defendingPlayers[i].posY) >> 8) / mapHeight;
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
            // The aim highlight shows only in mode 3 or while targetIndex is not -1.
            if ((mode != 3) && (targetIndex == -1)) {
                targetTile = null;
            }
            for (int i = 0; i < playerCount; i++) {
                if (activeTeam[i].onPitch && (activeTeam[i].posY >= 0)) {
                    int px2 = mapX + ((mapLeft * activeTeam[i].posX) >> 8) / mapWidth;
                    int py2 = mapY + ((mapTop * activeTeam[i].posY) >> 8) / mapHeight;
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
            // The ball marker appears only while the ball lies within the pitch.
            if ((ballX >= 0) && (ballY >= 0) && (ballX <= (mapWidth << 8)) && (ballY <= (mapHeight << 8))) {
                int ballMapX = mapX + ((mapLeft * ballX) >> 8) / mapWidth;
                int ballMapY = mapY + ((mapTop * ballY) >> 8) / mapHeight;
                g.setColor(16777215);
                g.drawRect(ballMapX - 2, ballMapY - 2, 5, 5);
            }
        }



        // The power bar is a quarter of the screen wide and 9 pixels above the bottom, raised 15
        // more when action is 50 or above. barMax must be nonzero whenever barValue is positive.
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
            // alpha runs from 0 to 256 across the bar. With a 60-pixel bar, 128 puts the 5-pixel
            // marker at x 31 and 256 puts it at x 58.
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


    /**
     * The pitch size is in pixels. Unit and ball positions use the same axes scaled by 256.
     */
    int mapWidth;
    int mapHeight;
    public int screenX;
    public int screenY;
    public int mode;

    public int ballX;
    public int ballY;
    public int fatigue;
    private int barValue;
    private int barMax;

    private Player[] allPlayers;

    public int targetIndex;

    public int action;
    private DataReader dataReader;
    private boolean active;
    private boolean facingFlagB;
    private int bobAmplitudeX;
    private int bobX;
    private int bobAmplitudeY;
    private int baseRow;
    public boolean enabled;
    private int alpha;
    public int stage;
    private boolean engaged;
    public int timer;
    public int flipIndex;
    public int baseSpeed;
}
