// Externs from other parts:
// private static void setFlagValue(int i1, int i2, boolean z1, boolean z2);
// private static void formatTime(int i1, boolean z1, boolean z2, boolean z3);
// private static void drawHud(int i1, boolean z1);
// private static void drawCursor(int i1, int i2);
// private static void resetTimer();
// private static boolean isPhaseActive();
// private static boolean hasMultipleSegments();
// static void updateRace(int i1);
// private static void scrollTo(int fy1, int fz1);
// private static boolean isNear(int i1, int i2);
// private static int segmentRatio(int i1, int i2);
// private static int inverseRatio(int i1, int i2);

public final class GameScreen extends GameCanvas implements AnimationTable {

    private static int frameCounter;

    private static String headerText;

    private static boolean paused;

    private static int[] carIdList = {339, 340, 341, 343, 342, 344};
    private static int[] actionIds = {20, 21, 24, 23, 25, 28};
    private static int[] moveDeltaX = {1, 6, 2, 3, 7, 9};
    private static int[] actionCodes = {-1, 9, 34, 35, 8, 7};
    private static int[] dropChances = {87, 133, 90, 91};

    private static int levelIndex;

    private static short[] shortBuffer;
    private static short[]         dotOffsets;

    private static int barWidth;

    static final int singleMargin;
    static final int centerX2;
    private static int originX;

    private static int frameIndex;

    private static int[] cellColumns;

    private static SoundManager baseLayer;

    private static boolean hasPlayed;
    private static boolean finished;
    private static int elapsedTime;

    private static int cursorX3;
    private static int cursorY2;
    private static int laneCursor;
    private static int laneStep;
    private static int farTime;

    private static boolean firstRun;
    static boolean forceRedraw;

    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static byte[] carIds;
    private static byte[] costs;
    private static int[] bestCosts;

    static int currentIndex;
    private static int ctxIndex;
    private static int careerStage2;
    private static int pendingCount2;

    private static byte[] cellParent;

    private static StringBuffer textBuffer;
    private static boolean endFlag;

    private static Sprite[] widgets;

    static Sprite[] sprites;
    private static int displayPos;

    static int drawX;

    static int trackIndex;
    private static int prevSegmentPos;

    private static int accumulator2;

    static int lapLimit;

    static int trackLength;

    static int[] angleTable2;
    static int[][][] tableData;

    private static int[] slotZ;
    private static int[] frameX;
    private static int[] frameY;
    private static int currentValue;
    private static int eventFlag;
    private static int signHeight;
    private static int signOffsetY;
    private static int topLayerScale;
    private static int leftSignY;
    private static int moveY;
    private static int moveZ;
    private static int bottomLayerHeight;
    private static int bottomLayerScale;

    static Racer playerCar;
    static Racer[] entries;

    static boolean sceneReady;

    private static int[] accumulators;
    private static int eventA;
    static int eventCountdown;
    private static int eventB;
    private static int eventC;
    private static int eventFlag2;
    private static int eventPriority;
    static boolean autoSteer;
    private static boolean autoRepeat;

    private static short[][] fragmentData;

    private static int pathIndexA;
    private static int pathValueA;
    private static int pathIndexB;
    private static int pathValueB;
    private static int pathEnd;

    // ===== STATIC INITIALIZERS =====
    static {
        // Multiplying before dividing keeps precision. With a fullTurn of 4096, barWidth is 65 *
        // 4096 / 360 = 739 and singleMargin is 11.
        barWidth = 65 * GameCanvas.fullTurn / 360;
        singleMargin = 1 * GameCanvas.fullTurn / 360;
    }

    private static void drawCenteredLabel(int x, int y) {
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);

        widgets[1].setFont(4);
        widgets[1].drawLabel(
                GameCanvas.canvasGraphics,
                GameCanvas.getText(originX),
                x + bounds[0],
                y + bounds[1],
                17,
                true
        );
    }

    private static void drawFrameBox(int x, int y) {
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
        sprites[4].drawFrame(GameCanvas.canvasGraphics, frameIndex, x, y, 0, 0, 0);
        GameCanvas.setColor(-867941308);
        GameCanvas.fillRect(GameCanvas.canvasGraphics,
                x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    }

    private static void drawCellList(int selected, int spare1, int spare2) {
        drawFrameBox(174, 116);
        drawCenteredLabel(174, 116);
        if (sprites[5] != null) {
            drawHud(5, false);
        }
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);

        int rowCount = cellColumns.length;
        // The rows split the frame height evenly, using integer division. cellColumns must not be
        // empty.
        int rowHeight = bounds[3] / rowCount;
        int labelWidth = bounds[2];
        // One eighth of the width is kept as a margin, so 160 wraps at 140.
        int wrapWidth = (labelWidth - (labelWidth >> 3));
        int originOffsetX = 174 + bounds[0];
        int originOffsetY = 116 + bounds[1];

        // bounds is overwritten here. The text x uses sub-rectangle 1, while the row y values use
        // the rectangle 0 origin captured above.
        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);
        for (int row = 0; row < rowCount; row++) {
            if (row == selected) {
                GameCanvas.setColor(-299752926);
                GameCanvas.fillRect(GameCanvas.canvasGraphics,
                        originOffsetX, originOffsetY + row * rowHeight, labelWidth, rowHeight);
            }
            widgets[2].setFont(0);
            short[] wrapped = widgets[2].wrapText(GameCanvas.getText(cellColumns[row]), wrapWidth);
            widgets[2].textAlign = 3;
            widgets[2].drawLabelRows(
                    GameCanvas.canvasGraphics,
                    GameCanvas.getText(cellColumns[row]),
                    wrapped,
                    174 + bounds[0],
                    originOffsetY + row * rowHeight + (rowHeight >> 1) - 2,
                    0, -1, 3, -1
            );
            widgets[2].flush();
        }
    }

    private static void drawPanelScreen(int offset, int spare1, int spare2) {
        // At frameCounter 47 the canvas is cleared to black. Otherwise a tint is drawn over the
        // previous picture.
        if (frameCounter == 47) {
            GameCanvas.canvasGraphics.setColor(0);
            GameCanvas.fillCanvas(0, 0, 348, 240);
        } else {
            GameCanvas.setColor(-867941308);
            GameCanvas.fillRect(GameCanvas.canvasGraphics, 0, 0, 348, 240);
        }
        sprites[4].drawFrame(GameCanvas.canvasGraphics, frameIndex + offset, 174, 120, 0, 0, 0);
        int[] bounds = new int[4];

        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);
        widgets[1].setFont(4);
        widgets[1].drawLabel(
                GameCanvas.canvasGraphics,
                GameCanvas.getText(originX),
                174 + bounds[0],
                120 + bounds[1],
                17,
                true
        );
        if (sprites[5] != null) {
            drawHud(5, false);
        }
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
        // The columns sit side by side, each spaced by the width of rectangle 0.
        for (int i = 0; i < cellColumns.length; i++) {
            widgets[1].setFont(2);
            widgets[1].drawLabel(
                    GameCanvas.canvasGraphics,
                    GameCanvas.getText(cellColumns[i]),
                    174 + bounds[0] + i * bounds[2],
                    120 + bounds[1],
                    3, true
            );
        }
        // The cursor position comes from the shifted frame, frameIndex + offset, not from the base
        // frame.
        sprites[4].getFrameBounds(frameIndex + offset, 2, bounds, 0);
        drawCursor(174 + bounds[0], 120 + bounds[1]);
    }

    /** Prepares a new round: re-sorts entries, picks the level index and restarts the base layer. */
    private static void startRound() {
        sortEntries();

        // After sorting, each accumulator must be strictly above the one before it. Ties or
        // inversions are pushed to previous + 100, so 500, 500, 450 becomes 500, 600, 700. A zero
        // value before it leaves the entry unchanged.
        int previous = 0;
        for (int i = 0; i < entries.length; i++) {
            if (previous > 0 && accumulators[entries[i].groupId] <= previous) {
                accumulators[entries[i].groupId] = previous + 100;
            }
            previous = accumulators[entries[i].groupId];
        }
        // With several segments and pendingCount2 of 2, the level comes from the player's group
        // rather than its rank.
        if (!hasMultipleSegments() || pendingCount2 != 2) {
            levelIndex = playerCar.rank;
        } else {
            levelIndex = cellParent[playerCar.groupId];
        }
        // Until hasPlayed is set again, the overlay for states 2 to 8 stays hidden.
        hasPlayed = false;

        SoundManager.updateAll();

        int base = autoRepeat ? 5 : 6;
        setFlagValue(0, base, false, false);
        resetTimer();
        // The new layer is created only after the timer reset and starts at sequence 0.
        baseLayer = new SoundManager(sprites[24], 174, 120);
        baseLayer.startSequence(0, 1);
        elapsedTime = 0;
    }

    /** Draws the round status overlay: prompt, banner, stage label and the time panel. */
    private static void drawStatusScene() {
        int[] bounds = new int[4];

        if (finished && isPhaseActive()) {
            widgets[1].setFont(0);
            widgets[1].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(40), 174, 230, 3, true);
        }

        // Only states 0 to 8 draw a background. Any other state leaves it blank.
        int state = costs[currentIndex];
        switch (state) {
            case 0:
            case 1:
                baseLayer.draw();
                if (finished) {
                    sprites[24].drawFrame(GameCanvas.canvasGraphics, playerCar.rank, 174, 120, 0, 0, 0);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // States 2 to 8 show only after hasPlayed is set. Without autoRepeat they show the
                // fixed frame 47 instead of the base layer.
                if (hasPlayed) {
                    if (autoRepeat) {
                        baseLayer.draw();
                        if (finished) {
                            sprites[4].drawFrame(GameCanvas.canvasGraphics, 6 + playerCar.rank, 174, 120, 0, 0, 0);
                        }
                    } else {
                        sprites[24].drawFrame(GameCanvas.canvasGraphics, 47, 174, 120, 0, 0, 0);
                    }
                }
                break;
        }

        if (hasPlayed) {
            if (pendingCount2 == 1) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameCanvas.getText(115));
                textBuffer.append(" ");
                textBuffer.append(GameCanvas.getText(116 + ctxIndex));
                textBuffer.append("-");
                textBuffer.append(String.valueOf(careerStage2 + 1));
                widgets[1].setText(textBuffer.toString(), null);

                int spriteW = Sprite.spriteWidth;
                int spriteH = Sprite.spriteHeight + 2;
                GameCanvas.setColor(-1148149853);
                GameCanvas.fillRect(GameCanvas.canvasGraphics, 0, 10, spriteW + 10, spriteH + 4);

                widgets[1].setFont(0);
                widgets[1].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(), 5, 12, 20, true);
            }

            // cursorX3 of 0 means no panel. Mode 4 also fills sub-rectangles 1 and 2 for its extra
            // lines.
            if (cursorX3 != 0) {
                sprites[27].drawFrame(GameCanvas.canvasGraphics, 47, 90, 35, 0, 0, 0);
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                GameCanvas.setColor(-1148149853);
                GameCanvas.fillRect(GameCanvas.canvasGraphics, 90 + bounds[0], 35 + bounds[1], bounds[2], bounds[3]);

                if (cursorX3 == 4) {
                    for (int i = 0; i < 2; i++) {
                        sprites[27].getFrameBounds(47, i + 1, bounds, 0);
                        GameCanvas.setColor(-1148149853);
                        GameCanvas.fillRect(GameCanvas.canvasGraphics, 90 + bounds[0], 35 + bounds[1], bounds[2], bounds[3]);
                    }
                }
            }

            if (cursorX3 == 1) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setFont(0);
                widgets[1].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(21), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                // A negative cursorY2 means there is no value yet, so placeholder text is shown
                // instead.
                if (cursorY2 >= 0) {
                    formatTime(cursorY2, true, true, false);
                    widgets[3].setFont(0);
                    widgets[3].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                } else {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(121));
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(122));
                    textBuffer.append(GameCanvas.getText(120));
                    widgets[3].setFont(0);
                    widgets[3].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                }
            } else if (cursorX3 == 2) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setFont(0);
                widgets[1].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(26), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                if (cursorY2 >= 0) {
                    widgets[3].setFont(0);
                    widgets[3].drawLabel(GameCanvas.canvasGraphics, String.valueOf(cursorY2),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                } else {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(120));
                    widgets[3].setFont(0);
                    widgets[3].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                }
            } else if (cursorX3 == 3) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setFont(0);
                widgets[1].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(128), 90 + (frameW >> 1), 35 + (frameH >> 1) + 1, 3, true);

                widgets[2].setFont(0);
                widgets[2].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(cursorY2),
                        90 + bounds[0] + (bounds[2] >> 1),
                        35 + bounds[1] + (bounds[3] >> 1) - 1, 3, true);
            } else if (cursorX3 == 4) {
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setFont(0);
                widgets[1].drawLabel(GameCanvas.canvasGraphics, GameCanvas.getText(129), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameCanvas.getText(130));
                textBuffer.append(String.valueOf(toDisplayScale(laneCursor)));
                textBuffer.append(" ");
                textBuffer.append(GameCanvas.getText(27));
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                widgets[2].setFont(0);
                widgets[2].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);

                // formatTime writes into textBuffer, replacing the line built above. Each line
                // must be drawn before the next formatTime call.
                formatTime(laneStep, true, true, false);
                // The label is put in front of the formatted time.
                textBuffer.insert(0, GameCanvas.getText(131));
                sprites[27].getFrameBounds(47, 1, bounds, 0);
                widgets[2].setFont(0);
                widgets[2].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);

                formatTime(farTime, true, true, false);
                textBuffer.insert(0, GameCanvas.getText(132));
                sprites[27].getFrameBounds(47, 2, bounds, 0);
                widgets[2].setFont(0);
                widgets[2].drawLabel(GameCanvas.canvasGraphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);
            }
        }
    }

    /**
     * Reads one column of the slot table; the row comes from frameX when kind is 2,
     * else from frameY.
     */
    static int lookupSlotZ(int kind, int index, int column) {
        int row = (kind == 2) ? frameX[index] : frameY[index];
        // slotZ rows have 11 columns, so column must be 0 to 10.
        return slotZ[row * 11 + column];
    }

    private static void advanceFrame(int delta) {
        // Large frame gaps are capped at 573 so a single update never moves the racers further
        // than that.
        if (delta > 573) {
            delta = 573;
        }
        int segment = playerCar.segment;

        sceneReady = false;
        // sceneReady is set only when the player is on a bend. The walk starts at the player's
        // segment and sums angleTable2 while the entries keep the starting sign. It wraps modulo
        // trackLength and stops after at most one lap.
        if (angleTable2[segment] != 0) {
            int start = segment;
            int sum = 0;
            int probe = start;
            if (angleTable2[start] == 0) {
                sum = 0;
            } else {
                do {
                    if (angleTable2[start] * angleTable2[probe] <= 0) {
                        break;
                    }
                    sum += angleTable2[probe];
                    probe = (probe + 1) % trackLength;
                } while (probe != start);
            }
            int totalCost = sum;
            if (totalCost < 0) {
                totalCost = -totalCost;
            }
            // The bend must turn more than 65 degrees in total, in either direction. For a
            // fullTurn of 4096, barWidth is 739.
            if (totalCost > barWidth) {
                sceneReady = true;
            }
        }

        // Advance all racer positions (player car and opponents)
        int step = delta;
        // The player is also in entries, so the loop skips it to avoid updating it twice in one
        // frame.
        playerCar.update(step);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != playerCar) {
                entries[i].update(step);
            }
        }

        // Re-place the player car when its lateral position or offset changed
        if (!autoSteer) {
            int st = currentIndex;
            // In state 7 the player is neither re-placed nor passed to updateRace.
            if (costs[st] != 7) {
                int prevSeg = Racer.lastSegment;
                int prevLat = Racer.lastLateral;
                int prevOff = Racer.lastOffset;
                if (prevLat != playerCar.lateralPos || prevOff != playerCar.segOffset) {
                    int latDelta = playerCar.lateralPos - prevLat;
                    int segDelta = playerCar.segment - prevSeg;
                    // A jump of more than half the track is taken as a crossing of the start line.
                    // With trackLength 100, a move from segment 98 to 1 gives -97, which becomes
                    // +3.
                    if (Math.abs(segDelta) > trackLength / 2) {
                        segDelta = (segDelta > 0) ? segDelta - trackLength : segDelta + trackLength;
                    }
                    // One segment counts as 1024 offset units here. With segDelta 3 and the offset
                    // going from 100 to 50, offDelta = 50 - 100 + 3072 = 3022.
                    int offDelta = playerCar.segOffset - prevOff + (segDelta << 10);
                    playerCar.placeOnTrack(Racer.lastLap, prevSeg, prevLat, prevOff, latDelta, offDelta);
                }
                updateRace(delta);
                playerCar.updateSteerLevel();
            }
        }

        // Ranks are re-sorted only after every racer has moved this frame.
        if (!autoSteer) {
            sortEntries();
        }

        updateSignScroll();

        int elapsed = delta;
        if (eventCountdown > 0) {
            int product;
            // The phase is proportional to the remaining countdown. eventA must not be zero.
            int phase = (product = eventCountdown * eventPriority) << 12;
            phase /= eventA;

            int oscillation = GameCanvas.scaleFixed(eventB * phase) * eventFlag2;
            int coupled = GameCanvas.scaleFixed(eventC * phase) * eventFlag2;

            scrollTo(oscillation, coupled);
            // The sign flips every frame, so the offset alternates about zero.
            eventFlag2 = -eventFlag2;

            eventCountdown -= elapsed;
            // Once the countdown runs out, the view is scrolled back to 0, 0 so no offset remains.
            if (eventCountdown <= 0) {
                scrollTo(0, 0);
            }
        }

        // fragmentData holds triples, so its length / 3 is the number of points, and the index
        // wraps to 0 after the last one.
        if (firstRun && forceRedraw) {
            int groupIdx = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][15];
            int next = (pathIndexA + 1) % (fragmentData[groupIdx].length / 3);
            // On reaching the next point, both accumulators restart from 0 with the ratios for the
            // new leg.
            if (isNear(fragmentData[groupIdx][next * 3], trackIndex)) {
                pathIndexA = next;
                next = (next + 1) % (fragmentData[groupIdx].length / 3);
                pathValueA = segmentRatio(pathIndexA, next);
                pathIndexB = 0;
                pathValueB = inverseRatio(pathIndexA, next);
                pathEnd = 0;
            } else if (trackIndex != prevSegmentPos) {
                pathIndexB += pathValueA;
                pathEnd += pathValueB;
            }
        }
    }

    private static void updateSignScroll() {
        // accumulator2 gathers the difference between displayPos and drawX on every call.
        int accumulated = accumulator2 + (displayPos - drawX);
        accumulator2 = accumulated;

        // 2048 accumulator units make one full 360-degree turn, so 1024 gives 180.
        int yaw = GameCanvas.scaleFixed((accumulator2 * 360 >> 11) % 360 * topLayerScale);
        // signOffsetY must be non-zero.
        eventFlag = yaw % signOffsetY;

        leftSignY = GameCanvas.scaleFixed(GameCanvas.mulFixed(accumulator2, bottomLayerScale));

        // moveZ advances on every fifth tick and returns to 0 when it reaches bottomLayerHeight.
        if (GameCanvas.frameTick % 5 == 0) {
            moveZ++;
        }
        if (moveZ == bottomLayerHeight) {
            moveZ = 0;
        }
        moveY = leftSignY + moveZ;

        signHeight = currentValue;

        // leftSignY and moveY are folded into -bottomLayerHeight..0, both ends included, so a
        // layer tiled by bottomLayerHeight covers the screen. bottomLayerHeight must be positive
        // or these loops never end.
        if (leftSignY > 0) {
            while (leftSignY > 0) {
                leftSignY -= bottomLayerHeight;
            }
        } else if (leftSignY < -bottomLayerHeight) {
            while (leftSignY < -bottomLayerHeight) {
                leftSignY += bottomLayerHeight;
            }
        }
        if (moveY > 0) {
            while (moveY > 0) {
                moveY -= bottomLayerHeight;
            }
        } else if (moveY < -bottomLayerHeight) {
            while (moveY < -bottomLayerHeight) {
                moveY += bottomLayerHeight;
            }
        }
    }

    private static void sortEntries() {
        // This is one back-to-front bubble pass. A swapped racer is compared again at i - 1, so it
        // can climb several places in one call but drops at most one. Each swap also exchanges the
        // rank fields, so rank matches the array index.
        for (int i = entries.length - 1; i > 0; i--) {
            Racer prev = entries[i - 1];
            if (entries[i].rank > prev.rank) {
                // Once a racer is past lapLimit, it overtakes when the one ahead hasn't finished,
                // or when its accumulator value is lower.
                if (entries[i].lap > lapLimit) {
                    if (prev.lap <= lapLimit
                            || accumulators[entries[i].groupId] < accumulators[prev.groupId]) {
                        entries[i].rank = i - 1;
                        entries[i - 1].rank = i;
                        Racer tmp = entries[i];
                        entries[i] = entries[i - 1];
                        entries[i - 1] = tmp;
                    }
                } else {
                    // A positive distance means this racer is ahead of prev on the track.
                    int dist = entries[i].distanceTo(prev);
                    if (dist > 0) {
                        entries[i].rank = i - 1;
                        entries[i - 1].rank = i;
                        Racer tmp = entries[i];
                        entries[i] = entries[i - 1];
                        entries[i - 1] = tmp;
                    }
                }
            }
        }
    }

    private static int toDisplayScale(int value) {
        // The value is scaled by 3.6 before scaleFixed, so 100 becomes 360. Values above about 596
        // million overflow the multiplication.
        return GameCanvas.scaleFixed(value * 36 / 10);
    }

    /** Fixed-point linear interpolation: from + t * (to - from), t clamped to [0, GameCanvas.maxSteps] */
    static int lerpClamped(int from, int to, int t) {
        return from + GameCanvas.mulFixed(
                Math.min(Math.max(t, 0), GameCanvas.maxSteps), to - from);
    }

    /**
     * The shift is left when to is larger and arithmetic right when to is smaller. A value of 12
     * going from 8 to 10 gives 48, and going from 10 to 8 gives 3.
     */
    private static int shiftByDelta(int value, int from, int to) {
        if (to > from) {
            return value << to - from;
        }
        if (to < from) {
            return value >> from - to;
        }
        return value;
    }

}
