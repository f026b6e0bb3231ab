/**
 * Racing screen whose state is all static. loadLevel rebuilds it for the entry at currentIndex,
 * and a shared countdown drives blinking and phase changes.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {
    private static boolean paused;
    private static int[] hiddenTiles;
    private static int[] buttonIdsA = { 221, 222, 224, 219, 223, 220 };
    private static int fadeAlpha;
    private static int elapsedMs;
    private static boolean isPlaying;
    private static int halfUnit = 2048;
    private static String message;
    private static String captionA;
    private static int[] carIdList = { 339, 340, 341, 343, 342, 344 };
    private static int[] actionIds = { 20, 21, 24, 23, 25, 28 };
    private static int[] codeTable = { 15, 17, 18, 417 };
    private static String appVersion;
    private static int[] moveDeltaX = { 1, 6, 2, 3, 7, 9 };
    private static int[] actionCodes = { -1, 9, 34, 35, 8, 7 };
    private static int[] dropChances = { 87, 133, 90, 91 };
    private static boolean bonusUnlocked;
    private static short[][] heightMap;
    static final int startOffset;
    static final int endOffset;
    private static int[] cellStates;
    private static int[] cellColumns;
    private static int cursorX3;
    private static int cursorY2;
    private static int remainingA;
    static int cursorX;
    static int cursorCol;
    static int barMaxValue;
    private static int startX;
    private static int endX;
    private static int[] carTypeIds;
    private static int progressA;
    private static int speedA;
    private static int speedB;
    private static int[] cellIndexes;
    private static int phaseIndex;
    static int lastRow;
    private static int rowSpan;
    private static int[] cellHeights;
    private static int progressC;
    private static int speedC;
    private static int speedD;
    private static int[] cellLevels;
    private static int frameIndex2;
    private static int speedE;
    private static int speedF;
    private static int[] cellCosts;
    private static int progressE;
    private static int cycleIndex;
    static int barPosM;
    static int barPosN;
    static int barPosO;
    private static int[] laneWidths;
    static int frameStart;
    private static int speedG;
    static int frameEnd;
    static int rangeStart;
    private static int rangeEnd;
    private static int laneCount;
    private static int laneCursor;
    private static int laneStep;
    static boolean forceRedraw;
    private static int pathStart;
    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static byte[] carIds;
    private static byte[] costs;
    static int currentIndex;
    private static StringBuffer textBuffer;
    private static int[] columnsA;
    private static int bufferA;
    private static int bufferB;
    private static int bufferC;
    private static int defaultLevel;
    private static int availableStars;
    private static int screenType;
    private static int actionFlags;
    private static boolean fullScreenFlag;
    private static short[][][] gridData;
    private static int[] checkpointFlags;
    private static int activeSlot;
    private static int activeSlotTicks;
    private static int markerStart;
    private static int dragIndex;
    private static int compareSlot;
    private static int menuPage;
    private static int lapIndex;
    private static short[] heights;
    private static boolean alarmActive;
    private static SoundManager alarmDialog;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    static int drawX;
    static int carX;
    private static int accumulator;
    static int trackIndex;
    static int relativeAngle;
    static int cameraLag;
    private static int prevSegmentPos;
    private static int accumulator2;
    private static int spawnIndex;
    static int animFrame;
    static int lapLimit;
    static int frameWidth;
    static int stepSize;
    static int trackLength;
    static int[] angleTable2;
    static int[][][] tableData;
    private static int[][][] rowData;
    private static int[][] rowLengths;
    private static int eventFlag;
    private static int leftSignY;
    private static int moveY;
    private static int moveZ;
    private static int currentStep;
    private static int markerLeft;
    private static int markerRight;
    static Racer playerCar;
    static Racer[] entries;
    private static int[] enemyKeys;
    private static int lapSpanFrames;
    static boolean sceneReady;
    private static boolean frameReady;
    static int animStep;
    private static int[] accumulators;
    static boolean autoSteer;
    private static boolean autoRepeat;
    private static int[] enemyTimers;
    private static int flashTimer;
    private static boolean flashOn;
    private static int comboCount;
    private static int bestTime;
    private static boolean gameOver;
    static int[] carRanks;
    private static short[][] fragmentData;
    private static int pathIndexA;
    private static int pathValueA;
    private static int pathIndexB;
    private static int pathValueB;
    private static int pathEnd;

    /**
     * Resets all per-race state for the level picked by tableSelectors and carIds at currentIndex.
     * The costs value selects which mode block runs.
     */
    private static void loadLevel() {
        int index;
        int[] levelData = tableData[tableSelectors[currentIndex]][carIds[currentIndex]];
        lapLimit = levelData[5];
        accumulators = new int[entries.length];
        enemyTimers = new int[lapLimit * entries.length];
        flashTimer = 0;
        comboCount = 0;
        flashOn = true;
        bestTime = getRecord(unitTypes[currentIndex], 0);
        frameReady = true;
        gameOver = false;
        autoSteer = false;
        autoRepeat = false;
        switch (costs[currentIndex]) {
            case 1: {
                // * binds tighter than <<, so this is ((v*1000)<<12)/1000, which equals v<<12. For
                // v = 3: 3000<<12 = 12288000, and /1000 gives 12288, which is 3.0 in 4096 units.
                remainingA = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][1] * 1000 << 12) / 1000;
                cursorX = remainingA >> 1;
                cursorCol = remainingA >> 1;
                barMaxValue = remainingA;
                break;
            }
            case 2: {
                progressA = 0;
                startX = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                endX = startX + tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                carTypeIds = new int[3];
                index = 0;
                while (index < carTypeIds.length) {
                    // Table values are thousandths, converted to 12-bit fixed point. 1500 gives
                    // (1500<<12)/1000 = 6144, which is 1.5.
                    carTypeIds[index] = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 3: {
                phaseIndex = 0;
                speedA = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                speedB = speedA + tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                cellIndexes = new int[3];
                index = 0;
                while (index < cellIndexes.length) {
                    cellIndexes[index] = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 4: {
                progressC = 0;
                lastRow = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                rowSpan = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                // -1 in the table means "whole track". With trackLength 100 and both values -1,
                // lastRow is 99 and rowSpan ends at 200.
                if (lastRow == -1) {
                    lastRow = trackLength - 1;
                }
                if (rowSpan == -1) {
                    rowSpan = trackLength;
                }
                // rowSpan becomes an end position one past lastRow plus the span, and may exceed
                // trackLength. lastRow 10 with span 5 gives 16.
                rowSpan += lastRow + 1;
                cellHeights = new int[3];
                index = 0;
                while (index < cellHeights.length) {
                    cellHeights[index] = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 5: {
                frameIndex2 = 0;
                speedC = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                speedD = speedC + tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                cellLevels = new int[3];
                index = 0;
                while (index < cellLevels.length) {
                    // Unlike the other modes, these three values are kept unscaled.
                    cellLevels[index] = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1];
                    ++index;
                }
                break;
            }

            case 6: {
                progressE = 0;
                speedE = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                speedF = speedE + tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                cellCosts = new int[3];
                index = 0;
                while (index < cellCosts.length) {
                    cellCosts[index] = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 7: {
                cycleIndex = 0;
                barPosM = 0;
                barPosN = 0;
                barPosO = 0;
                laneWidths = new int[3];
                index = 0;
                while (index < laneWidths.length) {
                    laneWidths[index] = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                frameStart = 0;
                break;
            }

            case 8: {
                speedG = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                frameEnd = speedG + tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                break;
            }

            case 9: {
                rangeStart = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][6];
                rangeEnd = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][7];
                // A rangeEnd of -1 overrides rangeStart and covers 0..trackLength. A rangeStart of
                // -1 alone only resets the start.
                if (rangeEnd == -1) {
                    rangeStart = 0;
                    rangeEnd = trackLength;
                } else if (rangeStart == -1) {
                    rangeStart = 0;
                }
                laneCount = 0;
                laneCursor = 0;
                laneStep = 0;
                break;
            }

            default:
                break;
        }

        // Keep the racers in the order they had the first time
        if (enemyKeys == null) {
            enemyKeys = new int[entries.length];
            index = 0;
            while (index < entries.length) {
                enemyKeys[index] = entries[index].groupId;
                ++index;
            }
        } else {
            index = 0;
            while (index < entries.length) {
                if (entries[index].groupId != enemyKeys[index]) {
                    int other = index + 1;
                    while (other < entries.length) {
                        if (entries[other].groupId == enemyKeys[index]) {
                            Racer racer = entries[index];
                            entries[index] = entries[other];
                            entries[other] = racer;
                            break;
                        }
                        ++other;
                    }
                }
                ++index;
            }
        }

        Racer.resetRace();
        playerCar.controlled = true;
        playerCar.state = 1;
        currentStep = LayoutConstants.initialStep;
        markerLeft = 0;
        markerRight = 0;
        Racer.finishedCount = 0;
        Racer.raceTicks = 0;
        resetMarkers();

        accumulator = 0;
        accumulator2 = 0;
        spawnIndex = 0;
        bonusUnlocked = false;
        lapSpanFrames = 0;

        drawX = 0;
        carX = 0;
        cameraLag = playerCar.curve;
        relativeAngle = 0;
        trackIndex = 0;
        prevSegmentPos = 0;

        leftSignY = 0;
        moveY = 0;
        moveZ = 0;
        eventFlag = 0;

        Racer.clearPowerUp();
        Racer.resetSparks();
        resetEvent();

        animStep = 0;
        Racer.sparkTimer = 0;

        if (rowData[tableSelectors[currentIndex]][carIds[currentIndex]] != null) {
            int row = 0;
            while (row < rowLengths[tableSelectors[currentIndex]][carIds[currentIndex]]) {
                // rowData stores six ints per row; only the sixth of each row is cleared here.
                rowData[tableSelectors[currentIndex]][carIds[currentIndex]][row * 6 + 5] = 0;
                ++row;
            }
        }

        sceneReady = false;

        if (heightMap == null) {
            heightMap = new short[12][5];
        }
        int halfWidth;
        // A quarter of frameWidth, capped at 250.
        halfWidth = (halfWidth = frameWidth >> 2) > 250 ? 250 : halfWidth;
        int row = trackLength - 1;
        int slot = 0;
        // The 12 slots pair up: slots 0 and 1 sit on the last segment, 2 and 3 on the one before,
        // and so on, down to trackLength - 6. Even slots go left of centre and odd slots right,
        // each shifted by half of the width in [3].
        while (slot < 12) {
            heightMap[slot][0] = (short) row;
            heightMap[slot][3] = 250;
            heightMap[slot][4] = 100;

            heightMap[slot][4] = 15;
            if ((slot & 1) == 0) {
                heightMap[slot][1] = (short) (-halfWidth - (heightMap[slot][3] >> 1));
                heightMap[slot][2] = 0;
            } else {
                heightMap[slot][1] = (short) (halfWidth - (heightMap[slot][3] >> 1));

                // Precedence makes this (1024 - 15) >> 1 = 504.
                heightMap[slot][2] = (short) (1024 - heightMap[slot][4] >> 1);
            }
            if ((slot & 1) == 1) {
                --row;
            }
            ++slot;
        }

        if (forceRedraw) {
            pathIndexA = 0;
            pathValueA = segmentRatio(0, (pathIndexA + 1) % trackLength);
            pathIndexB = 0;
            pathValueB = inverseRatio(pathIndexA, (pathIndexA + 1) % trackLength);
            pathEnd = 0;

            int shape = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][15];
            int point = 0;
            int pointCount = fragmentData[shape].length / 3;
            int laneWidth = (frameWidth << 1) / 256;
            int idx = 0;
            carRanks = new int[trackLength * 3];
            // Interpolate the lateral offset of every segment between the shape points
            while (point < pointCount) {
                // Lane n sits at -frameWidth + laneWidth/2 + n*laneWidth, with 256 lanes across
                // 2*frameWidth. With frameWidth 256, laneWidth is 2 and lane 10 gives -256 + 1 +
                // 20 = -235.
                int start = -frameWidth + (laneWidth >> 1) + laneWidth * fragmentData[shape][point * 3 + 1];
                int next = point + 1;
                for (; next < pointCount && fragmentData[shape][point * 3 + 1] == fragmentData[shape][next * 3 + 1]; point = next++) {
                    for (; idx <= fragmentData[shape][next * 3]; idx++) {
                        carRanks[idx * 3] = start;
                        carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                        carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                    }
                }
                if (next < pointCount) {
                    int end = -frameWidth + (laneWidth >> 1) + laneWidth * fragmentData[shape][next * 3 + 1];
                    // The segment indexes of two consecutive points with different lanes must
                    // differ, or this division throws ArithmeticException.
                    int step = GameCanvas.angleOf(((end - start) << 12)
                            / (fragmentData[shape][next * 3] - fragmentData[shape][point * 3]));
                    int offset = start + step;
                    while (idx <= fragmentData[shape][next * 3]) {
                        carRanks[idx * 3] = offset;
                        carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                        carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                        idx++;
                        offset += step;
                    }
                    point = next;
                    continue;
                }
                int step;
                int offset;
                // After the last point, the tail is filled toward the first point's lane. The
                // divisor is the first point's segment minus the last point's segment, so it is
                // negative.
                if (fragmentData[shape][point * 3 + 1] != fragmentData[shape][1]) {
                    int end = -frameWidth + (laneWidth >> 1) + laneWidth * fragmentData[shape][1];
                    step = GameCanvas.angleOf(((end - start) << 12)
                            / (fragmentData[shape][0] - fragmentData[shape][point * 3]));
                    offset = start + step;
                } else {
                    offset = start;
                    step = 0;
                }
                while (idx < trackLength) {
                    carRanks[idx * 3] = offset;
                    carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                    carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                    idx++;
                    offset += step;
                }
                point = next;
            }
            for (int segment = 0; segment < trackLength; segment++) {
                if (angleTable2[segment] != 0) {
                    int section = findSegmentByDistance(segment);
                    // Scales into 12-bit fixed point and by 10/36. A stored 36 gives 36*4096*10/36
                    // = 40960, which is 10.0.
                    int minValue = (heights[section * 6 + 3] << 12) * 10 / 36;
                    int maxValue = (heights[section * 6 + 4] << 12) * 10 / 36;
                    int back = getSegmentDistance(section);
                    // Limits also reach back getSegmentDistance(section) segments before the run,
                    // wrapping below index 0 to the end of the track.
                    while (back > 0) {
                        int previous = segment - back--;
                        if (previous < 0) {
                            previous += trackLength;
                        }
                        carRanks[previous * 3 + 1] = minValue;
                        carRanks[previous * 3 + 2] = maxValue;
                    }
                    // This inner loop advances segment past the run. The outer segment++ then
                    // skips the segment that ended the run, which has angleTable2 == 0 and needs
                    // nothing.
                    do {
                        if (angleTable2[segment] == 0) {
                            break;
                        }
                        carRanks[segment * 3 + 1] = minValue;
                        carRanks[segment * 3 + 2] = maxValue;
                        segment++;
                    } while (segment < trackLength);
                }
            }
            pathStart = cellStates[0];
        }
        cursorX3 = 0;
        cursorY2 = -1;

        drawScene(false);
        resetLayout();

        int option = 0;
        int uiFlags = 0;
        // option always equals the cost value. An unknown cost leaves screenType 0 and actionFlags
        // 0.
        switch (costs[currentIndex]) {
            case 0: {
                option = 0;
                uiFlags = 65599;
                break;
            }
            case 1: {
                option = 1;
                uiFlags = 66111;
                break;
            }
            case 2: {
                option = 2;
                uiFlags = 65886;
                break;
            }
            case 3: {
                option = 3;
                uiFlags = 66654;
                break;
            }
            case 4: {
                option = 4;
                uiFlags = 67710;
                break;
            }
            case 5: {
                option = 5;
                uiFlags = 69790;
                break;
            }
            case 6: {
                option = 6;
                uiFlags = 73822;
                break;
            }
            case 7: {
                option = 7;
                uiFlags = 16448;
                break;
            }
            case 8: {
                option = 8;
                uiFlags = 98335;
                break;
            }
            case 9: {
                option = 9;
                uiFlags = 65598;
                break;
            }
            default:
                break;
        }
        screenType = option;
        actionFlags = uiFlags;

        setPhase(0);
        // Modes 0, 1, 4 and 9 also get a fresh SoundManager and a queued event. Mode 7 and unknown
        // modes get no mode HUD.
        switch (screenType) {
            case 0:
            case 1:
            case 4:
            case 9:
                initModeHud();
                showHudItem(0, true);
                menuPage = 0;
                lapIndex = 1;
                alarmActive = false;
                alarmDialog = new SoundManager();
                queueEvent(nextEventId(), 1);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                initModeHud();
                showHudItem(0, true);
                break;
            default:
                break;
        }
        fullScreenFlag = false;
        resetInput();
        bufferA = 0;
        bufferB = 0;
        bufferC = 1;

        if (gridData != null
                && gridData[tableSelectors[currentIndex]][carIds[currentIndex]] != null
                && gridData[tableSelectors[currentIndex]][carIds[currentIndex]].length > 0) {
            // Three flags per grid entry. The array is reused and zeroed when its size already
            // matches, otherwise it is reallocated.
            if (checkpointFlags != null
                    && checkpointFlags.length == gridData[tableSelectors[currentIndex]][carIds[currentIndex]].length * 3) {
                for (int flag = 0; flag < checkpointFlags.length; flag++) {
                    checkpointFlags[flag] = 0;
                }
            } else {
                checkpointFlags = null;
                checkpointFlags = new int[gridData[tableSelectors[currentIndex]][carIds[currentIndex]].length * 3];
            }
        }
        activeSlot = -1;
        markerStart = -1;
        compareSlot = -1;
        activeSlotTicks = 0;
        dragIndex = 0;
    }

    /**
     * Starts a countdown of two half-units with the threshold at one half-unit. With halfUnit 2048
     * that is 4096 ms against 2048.
     */
    private static void resetTimer() {
        elapsedMs = halfUnit << 1;
        isPlaying = true;
        fadeAlpha = halfUnit;
    }

    /**
     * While playing, this is true for the first half of each cycle. Once stopped, it blinks: true
     * while elapsedMs / fadeAlpha is even. With fadeAlpha 2048, 1000 gives true and 3000 gives
     * false.
     */
    private static boolean isPhaseActive() {
        if (isPlaying) {
            return elapsedMs > fadeAlpha;
        }
        if (elapsedMs > 0) {
            return elapsedMs / fadeAlpha % 2 == 0;
        }
        return false;
    }

    /**
     * While playing, the countdown wraps by two half-units and never reports expiry: 4096 less
     * 4106 gives 4086. When not playing it clamps to 0 and returns true, and it does so again on
     * every later call with ms > 0.
     */
    private static boolean tickTimer(int ms) {
        if ((elapsedMs -= ms) < 0) {
            if (!isPlaying) {
                elapsedMs = 0;
                return true;
            }
            elapsedMs += fadeAlpha << 1;
        }
        return false;
    }

    /**
     * The text is kept in message so drawMessage can repaint it each frame.
     */
    private static void showMessage(int id) {
        message = GameCanvas.textOf(id);
        widgets[0].setText(message, null);
    }

    /**
     * widgets[0] is switched to frame 1 before painting the text.
     */
    private static void drawMessage() {
        widgets[0].setFrame(1);
        sprites[5].paint(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
        widgets[0].paintText(GameCanvas.graphics, message, 3, 8, 0, true);
    }

    private static void drawOverlay() {
        sprites[5].paint(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
    }

    private static void drawFrame(int costIndex) {
        drawHud(costIndex, false);
    }

    private static void drawHud(int costIndex, boolean showCost) {
        // Sprite 5 may be absent; the HUD background is then skipped but the cost line still
        // draws.
        if (sprites[5] != null) {
            sprites[5].paint(GameCanvas.graphics, costIndex, 0, 0, 0, 0, 0);
        }

        if (showCost) {
            formatNumber(availableStars);
            sprites[2].paint(GameCanvas.graphics, 77, 248, 220, 0, 0, 0);

            widgets[2].setFrame(0);
            widgets[2].paintText(GameCanvas.graphics, textBuffer.toString(), 263, 220, 20, true);

            // The unit cost for defaultLevel is drawn next to the available-star count.
            widgets[2].paintText(GameCanvas.graphics, GameCanvas.textOf(getUnitCost(defaultLevel)), 102, 218, 20, true);
        }
    }
}
