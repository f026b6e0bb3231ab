/**
 * All state is static, so only one race screen can be active at a time.
 */
public final class GameScreen extends GameCanvas implements AnimationTable
{
    private static boolean optionFlag;
    private static int[] valueTable;
    private static String currentText;
    private static String messageText;
    private static int[] codeTable = {15, 17, 18, 417};
    private static int hitCount = 0;
    private static short[] shortTable;
    private static int limitTime;
    private static Animation baseLayer;
    private static boolean hasPlayed;
    private static boolean finished;
    private static int elapsedTime;
    private static int cursorX3;
    private static int cursorY2;
    private static int remainingA;
    static int cursorX;
    static int cursorCol;
    private static int endX;
    private static int[] rankLimits2;
    private static int progressA;
    private static int speedB;
    private static int[] rankLimits3;
    private static int phaseIndex;
    private static int rowSpan;
    private static int[] rankLimits4;
    private static int progressC;
    private static int speedD;
    private static int[] rankScores5;
    private static int frameIndex2;
    private static int speedF;
    private static int[] rankLimits6;
    private static int progressE;
    static int STATE_HIDDEN;
    private static int cycleIndex;
    static int barPosM;
    private static int[] rankLimits7;
    static int frameStart;
    static int frameEnd;
    private static int minSpeed;
    private static int maxSpeed;
    static int refPosition;
    private static int laneCount;
    private static int laneCursor;
    private static int laneStep;
    private static int farTime;
    private static byte[] unitTypes;
    private static String[] textTable;
    private static byte[] costs;
    private static int[] bestCosts;
    static int currentIndex;
    private static int carListSize;
    private static int cursorCol2;
    private static int chosenSlot;
    private static int cursorSubBit;
    private static int pendingCount2;
    private static byte[][] cellData;
    private static int[][] cellScores;
    private static byte[] cellState;
    private static int[] cellOrder;
    private static byte[] cellParent;
    private static boolean cheatEnabled;
    private static boolean selectMode;
    private static boolean pendingMode;
    private static int typedNumber;
    static int sharedCounter;
    private static int counterH;
    private static boolean activeFlag;
    private static int actionFlags;
    private static boolean pendingFlag;
    private static boolean exitRequested;
    static int cooldown;
    static int lapLimit;
    static int trackLength;
    static Racer playerCar;
    static Racer[] entries;
    private static boolean frameReady;
    private static int elapsedTicks2;
    static int animStep;
    private static int[] accumulators;
    private static int soundId;
    static boolean autoSteer;
    private static boolean autoRepeat;
    private static int[] enemyTimers;
    private static int flashTimer;
    private static int bestTime;

    // Phase 0 sets the screen up, phase 1 runs one frame of the race, phase 2 draws the menu.
    private static void runPhase(int phase) {
        counterH = 0;
        int slot = currentIndex;
        // Mode 7 gets a single draw entry and every other mode gets three. They are left out once
        // the round has ended or an exit is requested.
        if (costs[slot] == 7 && !autoSteer && !exitRequested) {
            addDrawEntry(265, 150, 93, 50, 8, 5, 8, 5, 9, 5, false);
        } else if (!autoSteer && !exitRequested) {
            addDrawEntry(0, 110, 43, 50, 8, 4, 8, 4, 9, 4, false);
            addDrawEntry(305, 110, 43, 50, 8, 6, 8, 6, 9, 6, false);
            addDrawEntry(210, 190, 43, 50, 8, 8, 8, 8, 9, 8, false);
        }
        queueSprite(0, 0, 348, 240, 1, 0);
        if (phase == 0) {
            if (!frameReady) {
                loadLevel();
            }
            setSelected(6, -1);
            // The exit request is cleared on setup, so the draw entries come back for a new round.
            exitRequested = false;
            if (!checkSaveSlot(0) && !autoSteer) {
                int sound = soundId;
                boolean flag = true;
                int id = sound;
                int extra = 0;
                buildSpriteFrame(0, id, flag, extra);
            }
        }
        if (phase == 1) {
            int rawKey;
            int key = rawKey = GameCanvas.readKey();
            int handled;
            // Cheat input: key 17 toggles picking a finishing rank, key 16 toggles typing a segment number.
            keyCheck: {
                if (cheatEnabled) {
                    // The remap happens before the mode checks. Keys 1 to 5 can therefore also
                    // pick a rank: key 1 becomes 8, which is rank 1.
                    if (key == 5) {
                        key = 11;
                    } else if (key == 1) {
                        key = 8;
                    } else if (key == 2) {
                        key = 14;
                    } else if (key == 3) {
                        key = 10;
                    } else if (key == 4) {
                        key = 12;
                    }
                    if (!pendingMode && key == 17) {
                        selectMode = !selectMode;
                    } else if (selectMode && key >= 7 && key <= 15) {
                        playerCar.lap = lapLimit;
                        // Keys 7 to 15 map to ranks 0 to 8, wrapped to the number of entries.
                        playerCar.rank = (key - 7) % entries.length;
                        int cell = currentIndex;
                        switch (costs[cell]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // In modes 1 and 8 only first place counts as a win. In every
                                // other mode the top three count.
                                autoRepeat = playerCar.rank < 3;
                                break;
                            case 1:
                            case 8:
                                autoRepeat = playerCar.rank == 0;
                                break;
                            default:
                                break;
                        }
                        autoSteer = true;
                        endRound();
                        selectMode = false;
                        // The forced rank is stored 1-based, matching the end-of-race save, so 0
                        // stays free to mean unset.
                        if (pendingCount2 == 2 && playerCar.rank < 3) {
                            setCellValue(cursorCol2, chosenSlot, cursorSubBit, 2, playerCar.rank + 1);
                        }
                        handled = 1;
                        break keyCheck;
                    }
                    if (!selectMode && key == 16) {
                        if (pendingMode) {
                            playerCar.segment = typedNumber % trackLength;
                        }
                        pendingMode = !pendingMode;
                        typedNumber = 0;
                        handled = 0;
                    } else if (pendingMode && key >= 6 && key <= 15) {
                        // Appends one decimal digit: keys 6 to 15 stand for digits 0 to 9. The
                        // number is applied modulo trackLength when key 16 is pressed again.
                        // Example: typing 250 with trackLength 200 puts the car on segment 50.
                        typedNumber = (typedNumber *= 10) + (key - 6);
                        handled = 1;
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
            }
            // A consumed cheat key ends the frame here, so no timer, race update or end check runs
            // this frame.
            if (handled != 0) {
                return;
            }
            if (autoSteer) {
                setSelected(-1, -1);
            } else if (hitCount == 0) {
                int sound = soundId;
                boolean flag = true;
                int id = sound;
                int extra = 0;
                buildSpriteFrame(0, id, flag, extra);
                if (checkSaveSlot(0)) {
                    hitCount = -1;
                }
            } else if (hitCount > 0) {
                hitCount--;
            }
            // Frame time in seconds as 12-bit fixed point, truncated. Example: 50 ms gives 50 *
            // 4096 / 1000 = 204. Every timer below is advanced by this value.
            elapsedTicks2 = (GameCanvas.frameMillis << 12) / 1000;
            if (!autoSteer) {
                int cell = currentIndex;
                switch (costs[cell]) {
                    case 0:
                        if (playerCar.lap > lapLimit) {
                            autoSteer = true;
                            for (int e = 0; e < entries.length; e++) {
                                Racer racer;
                                int racerLap;
                                if ((racerLap = (racer = entries[e]).lap) <= lapLimit) {
                                    int dist;
                                    int shifted;
                                    int offset;
                                    int speed;
                                    // Estimates the time left for each racer still on the course,
                                    // so the standings also cover cars that have not finished.
                                    // Distance left is in whole segments: (lapLimit - lap + 1) *
                                    // trackLength - segment + 1. It is shifted into 1/1024 units
                                    // less segOffset, then divided by (200 << 12) * 10 / 36 =
                                    // 227555 in 12-bit fixed point. Example: lapLimit 3, lap 2,
                                    // trackLength 100, segment 40 gives 161 segments, and 161 <<
                                    // 10 = 164864 before segOffset is subtracted.
                                    int gain = GameCanvas.fixedDiv(speed = Racer.toSpeedUnits(offset = (shifted = (dist = (lapLimit - racer.lap + 1) * trackLength - racer.segment + 1) << 10) - racer.segOffset) << 12, (200 << 12) * 10 / 36);
                                    accumulators[entries[e].groupId] += gain;
                                }
                            }
                            if (hasMultipleSegments()) {
                                int length = entries.length;
                                for (int e = 0; e < length; e++) {
                                    // Points are handed out by position in entries: the first
                                    // entry gets length - 1 and the last gets 0. With 6 entries
                                    // that is 5, 4, 3, 2, 1, 0. Each group's totals are rebuilt
                                    // from all carListSize events into its slot,
                                    // cellParent[groupId].
                                    cellData[entries[e].groupId][currentIndex] = (byte) (length - e - 1);
                                    cellScores[entries[e].groupId][currentIndex] = accumulators[entries[e].groupId];
                                    cellState[cellParent[entries[e].groupId]] = 0;
                                    cellOrder[cellParent[entries[e].groupId]] = 0;
                                    for (int k = 0; k < carListSize; k++) {
                                        cellState[cellParent[entries[e].groupId]] += cellData[entries[e].groupId][k];
                                        cellOrder[cellParent[entries[e].groupId]] += cellScores[entries[e].groupId][k];
                                    }
                                }
                                // Selection sort of the standings: more points first, lower total time breaks ties.
                                int stateCount = cellState.length;
                                for (int e = 0; e < stateCount - 1; e++) {
                                    byte bestState = cellState[e];
                                    int k = cellOrder[e];
                                    int span = e;
                                    for (int j = e + 1; j < stateCount; j++) {
                                        if (bestState < cellState[j] || bestState == cellState[j] && k > cellOrder[j]) {
                                            bestState = cellState[j];
                                            k = cellOrder[j];
                                            span = j;
                                        }
                                    }
                                    cellState[span] = cellState[e];
                                    cellState[e] = bestState;
                                    cellOrder[span] = cellOrder[e];
                                    cellOrder[e] = k;
                                    // cellState and cellOrder are indexed by slot. The cellParent
                                    // entries that findLookup returns for the two swapped slots
                                    // are exchanged, so each group still points at its slot after
                                    // the sort.
                                    int offA = findLookup(span);
                                    int offB = findLookup(e);
                                    byte tmp = cellParent[offA];
                                    cellParent[offA] = cellParent[offB];
                                    cellParent[offB] = tmp;
                                }
                                // In a multi-segment series the result counts as a podium only
                                // after the last segment, and then only for slots 0 to 2. Earlier
                                // segments always end with autoRepeat false.
                                if (isLastSegment()) {
                                    autoRepeat = cellParent[playerCar.groupId] < 3;
                                    break;
                                }
                                autoRepeat = false;
                                break;
                            }
                            autoRepeat = playerCar.rank < 3;
                        }
                        break;
                    case 1: {
                        int step = elapsedTicks2;
                        // Only the side whose turn it is loses time: the player's cursorX when not
                        // in first place, otherwise cursorCol.
                        remainingA -= step;
                        if (playerCar.rank != 0) {
                            cursorX -= step;
                        } else {
                            cursorCol -= step;
                        }
                        if (remainingA <= 0) {
                            remainingA = 0;
                            autoSteer = true;
                            // When the shared clock runs out, the player wins if cursorX is still
                            // greater than cursorCol.
                            autoRepeat = cursorX > cursorCol;
                        }
                        // If either side reaches 0 the round ends at once. The side that ran out
                        // wins only when its value is the smaller one.
                        if (cursorX <= 0 || cursorCol <= 0) {
                            autoSteer = true;
                            if (cursorX > cursorCol) {
                                cursorCol = 0;
                                autoRepeat = true;
                                cursorX3 = 0;
                                cursorY2 = -1;
                            } else {
                                cursorX = 0;
                                autoRepeat = false;
                                cursorX3 = 3;
                                cursorY2 = 123;
                            }
                        }
                        if (autoRepeat) {
                            int score;
                            updateRecord(score = accumulators[playerCar.groupId], true);
                        }
                        break;
                    }
                    case 2: {
                        int step = elapsedTicks2;
                        Racer car;
                        // Absolute distance is the segment plus whole laps, so it can be compared
                        // with endX across laps.
                        int pos = (car = playerCar).segment + car.lap * trackLength;
                        // Running past rankLimits2[2], leaving the road or colliding all end the
                        // round as a failure with rank 3.
                        if (progressA <= rankLimits2[2] && car.edgeState == 0 && !car.collided) {
                            if (pos >= endX + 2) {
                                autoSteer = true;
                                autoRepeat = false;
                                car.rank = 3;
                                cursorX3 = 3;
                                cursorY2 = 124;
                                break;
                            }
                            // The car must come to rest on segment endX or endX + 1. Reaching endX
                            // + 2 fails. The rank loop always finds a k from 0 to 2, because the
                            // guard above keeps progressA at or below rankLimits2[2].
                            if (pos >= endX && pos < endX + 2 && car.speed == 0) {
                                autoSteer = true;
                                autoRepeat = true;
                                for (int k = 0; k < rankLimits2.length; k++) {
                                    if (progressA <= rankLimits2[k]) {
                                        car.rank = k;
                                        break;
                                    }
                                }
                                int progressSnap;
                                updateRecord(progressSnap = progressA, true);
                                cursorX3 = 1;
                                cursorY2 = progressA;
                                break;
                            }
                            progressA += step;
                            break;
                        }
                        progressA = rankLimits2[2];
                        autoSteer = true;
                        autoRepeat = false;
                        car.rank = 3;
                        cursorX3 = 3;
                        if (car.edgeState != 0) {
                            cursorY2 = 125;
                            break;
                        }
                        if (car.collided) {
                            cursorY2 = 126;
                            break;
                        }
                        cursorY2 = 123;
                        break;
                    }
                    case 3: {
                        int step = elapsedTicks2;
                        Racer car;
                        int pos = (car = playerCar).segment + car.lap * trackLength;
                        // Edge states 0 and 3 are allowed, and any other edge state or a collision
                        // fails the round. This check runs before the timer check, so such a
                        // failure wins over a timeout.
                        if (car.edgeState != 0 && car.edgeState != 3 || car.collided) {
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            if (car.edgeState != 0) {
                                cursorY2 = 125;
                                break;
                            }
                            cursorY2 = 126;
                            break;
                        }
                        if (phaseIndex > rankLimits3[2]) {
                            // The time is clamped to the last limit so the shown result never goes
                            // past it.
                            phaseIndex = rankLimits3[2];
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            cursorY2 = 123;
                            break;
                        }
                        if (pos >= speedB) {
                            autoSteer = true;
                            autoRepeat = true;
                            for (int k = 0; k < rankLimits3.length; k++) {
                                if (phaseIndex <= rankLimits3[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            int phaseSnap;
                            updateRecord(phaseSnap = phaseIndex, true);
                            cursorX3 = 1;
                            cursorY2 = phaseIndex;
                            break;
                        }
                        phaseIndex += step;
                        break;
                    }
                    case 4: {
                        int step = elapsedTicks2;
                        Racer car;
                        int pos = (car = playerCar).segment + car.lap * trackLength;
                        // The timeout is checked before arrival, so arriving on the same frame as
                        // a timeout still fails.
                        if (progressC > rankLimits4[2]) {
                            progressC = rankLimits4[2];
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            cursorY2 = 123;
                            break;
                        }
                        if (pos >= rowSpan) {
                            autoSteer = true;
                            autoRepeat = true;
                            for (int k = 0; k < rankLimits4.length; k++) {
                                if (progressC <= rankLimits4[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            int progressSnapC;
                            updateRecord(progressSnapC = progressC, true);
                            cursorX3 = 1;
                            cursorY2 = progressC;
                            break;
                        }
                        progressC += step;
                        break;
                    }
                    case 5: {
                        int step = elapsedTicks2;
                        Racer car;
                        int pos = (car = playerCar).segment + car.lap * trackLength;
                        // Edge state 2 or a collision ends this mode with no rank set.
                        if (car.edgeState != 2 && !car.collided) {
                            if (pos >= speedD) {
                                autoSteer = true;
                                autoRepeat = false;
                                car.rank = 3;
                                // Thresholds are scanned from rank 0 and the first one the score
                                // reaches gives the rank. If none is reached, the rank stays 3 and
                                // the round is lost.
                                for (int k = 0; k < rankScores5.length; k++) {
                                    if (frameIndex2 >= rankScores5[k]) {
                                        car.rank = k;
                                        autoRepeat = true;
                                        updateRecord(frameIndex2, false);
                                        break;
                                    }
                                }
                                cursorX3 = 2;
                                cursorY2 = frameIndex2;
                                break;
                            }
                            if (car.slideDir != 0) {
                                // The score grows only while the car is sliding, by a tenth of the
                                // frame step, e.g. 204 / 10 = 20 for a 50 ms frame.
                                frameIndex2 += step / 10;
                            }
                            break;
                        }
                        autoSteer = true;
                        autoRepeat = false;
                        cursorX3 = 2;
                        cursorY2 = -1;
                        break;
                    }
                    case 6: {
                        int step = elapsedTicks2;
                        Racer car;
                        int pos = (car = playerCar).segment + car.lap * trackLength;
                        if (car.edgeState != 0 && car.edgeState != 3 || car.collided) {
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            if (car.edgeState != 0) {
                                cursorY2 = 125;
                                break;
                            }
                            cursorY2 = 126;
                            break;
                        }
                        if (progressE > rankLimits6[2]) {
                            progressE = rankLimits6[2];
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            cursorY2 = 123;
                            break;
                        }
                        if (pos >= speedF) {
                            autoSteer = true;
                            autoRepeat = true;
                            for (int k = 0; k < rankLimits6.length; k++) {
                                if (progressE <= rankLimits6[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            int progressSnapE;
                            updateRecord(progressSnapE = progressE, true);
                            cursorX3 = 1;
                            cursorY2 = progressE;
                            break;
                        }
                        progressE += step;
                        break;
                    }
                    case 7: {
                        int step = elapsedTicks2;
                        Racer car = playerCar;
                        if (cycleIndex > rankLimits7[2]) {
                            cycleIndex = rankLimits7[2];
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            cursorY2 = 127;
                            break;
                        }
                        // frameStart 2 ends the round as a failure and 3 as a success. Any other
                        // value keeps the timer running.
                        if (frameStart == 2) {
                            autoSteer = true;
                            autoRepeat = false;
                            car.rank = 3;
                            cursorX3 = 3;
                            cursorY2 = 127;
                            break;
                        }
                        if (frameStart == 3) {
                            barPosM = STATE_HIDDEN;
                            autoSteer = true;
                            autoRepeat = true;
                            for (int k = 0; k < rankLimits7.length; k++) {
                                if (cycleIndex <= rankLimits7[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            int cycleSnap;
                            updateRecord(cycleSnap = cycleIndex, true);
                            cursorX3 = 1;
                            cursorY2 = cycleIndex;
                            break;
                        }
                        cycleIndex += step;
                        break;
                    }
                    case 8: {
                        Racer car;
                        int pos;
                        if ((pos = (car = playerCar).segment + car.lap * trackLength) >= frameEnd) {
                            autoSteer = true;
                            autoRepeat = playerCar.rank == 0;
                        }
                        if (autoRepeat) {
                            int cell2 = currentIndex;
                            int score;
                            // A stored record of 0 counts as empty. A lower accumulated time
                            // replaces the stored one.
                            if ((score = getRecord(unitTypes[cell2], 0)) == 0 || score > accumulators[playerCar.groupId]) {
                                int slotNow = currentIndex;
                                setRecord(unitTypes[slotNow], 0, accumulators[playerCar.groupId]);
                            }
                            int value;
                            updateRecord(value = accumulators[playerCar.groupId], true);
                        }
                        break;
                    }
                    case 9: {
                        int step = elapsedTicks2;
                        // Mode 9 runs until the player passes laneCount or finishes the last lap,
                        // and then always counts as a win.
                        if (playerCar.segment <= laneCount && playerCar.lap <= lapLimit) {
                            // farTime counts time spent behind refPosition + maxSpeed, and
                            // laneStep counts time behind refPosition + minSpeed. While ahead of
                            // both, laneCursor keeps the highest speed reached.
                            if (playerCar.segment < refPosition + maxSpeed) {
                                farTime += step;
                                if (playerCar.segment < refPosition + minSpeed) {
                                    laneStep += step;
                                }
                                break;
                            }
                            if (laneCursor < playerCar.speed) {
                                laneCursor = playerCar.speed;
                            }
                            break;
                        }
                        autoSteer = true;
                        autoRepeat = true;
                        cursorX3 = 4;
                        break;
                    }
                    default:
                        break;
                }
                if (autoSteer) {
                    endRound();
                }
            }
            if (!autoSteer) {
                for (int idx = 0; idx < entries.length; idx++) {
                    int racerLap;
                    if ((racerLap = entries[idx].lap) <= lapLimit) {
                        int cell = currentIndex;
                        // In mode 8 a racer's clock stops once it passes frameEnd. In every mode
                        // it stops once the racer's lap exceeds lapLimit.
                        if (costs[cell] != 8 || entries[idx].segment <= frameEnd) {
                            accumulators[entries[idx].groupId] += elapsedTicks2;
                            int step = elapsedTicks2;
                            int entry = idx;
                            int lapNow = entries[entry].lap;
                            int group = entries[entry].groupId;
                            if (lapNow < 1) {
                                // The timers hold lapLimit slots per group, at index group *
                                // lapLimit + lap - 1. Time before the first lap (lap 0) goes into
                                // the lap 1 slot. Example: lapLimit 3, group 2, lap 2 gives index
                                // 7.
                                enemyTimers[group * lapLimit] += step;
                            } else if (lapNow <= lapLimit) {
                                enemyTimers[group * lapLimit + lapNow - 1] += step;
                            }
                        }
                    }
                }
                if (playerCar.prevLap != playerCar.lap && playerCar.lap > 1) {
                    flashTimer = LayoutConstants.fixedOne;
                    int currentLap = playerCar.lap;
                    // bestTime 0 means no lap has been recorded yet. The lap just completed is
                    // currentLap - 1.
                    if (bestTime == 0 || bestTime > getTimeAt(playerCar.groupId, currentLap - 1)) {
                        bestTime = getTimeAt(playerCar.groupId, currentLap - 1);
                    }
                }
            } else if (playerCar.prevLap != playerCar.lap && playerCar.prevLap == lapLimit) {
                int minTime = getTimeAt(playerCar.groupId, 1);
                for (int idx = 2; idx <= lapLimit; idx++) {
                    int timeCur = getTimeAt(playerCar.groupId, idx);
                    if (minTime > timeCur) {
                        minTime = timeCur;
                    }
                }
                bestCosts[currentIndex] = minTime;
                if (autoRepeat) {
                    for (int idx = 0; idx < carListSize; idx++) {
                        int pos;
                        // A stored record of 0 counts as empty. Records are written only for
                        // events of type 0 or 9, and only when they are empty or slower.
                        if ((costs[idx] == 0 || costs[idx] == 9) && ((pos = getRecord(unitTypes[idx], 0)) == 0 || pos > bestCosts[idx])) {
                            setRecord(unitTypes[idx], 0, bestCosts[idx]);
                        }
                    }
                    if (pendingCount2 == 2) {
                        if (hasMultipleSegments()) {
                            int candidate;
                            // Positions are stored 1-based, so a stored 0 means no result yet. A
                            // smaller stored value is a better finish and is kept.
                            if (isLastSegment() && ((candidate = getCellValue(cursorCol2, chosenSlot, cursorSubBit, 2)) == 0 || candidate > cellParent[playerCar.groupId] + 1)) {
                                setCellValue(cursorCol2, chosenSlot, cursorSubBit, 2, cellParent[playerCar.groupId] + 1);
                            }
                        } else {
                            int cell = currentIndex;
                            int candidate;
                            if (costs[cell] == 0 && ((candidate = getCellValue(cursorCol2, chosenSlot, cursorSubBit, 2)) == 0 || candidate > playerCar.rank + 1)) {
                                setCellValue(cursorCol2, chosenSlot, cursorSubBit, 2, playerCar.rank + 1);
                            }
                        }
                    }
                    saveCareer();
                }
            }
            // Key 13 cycles the view mode during the race, except in mode 7.
            if (!autoSteer && GameCanvas.isKeyDown(13)) {
                int cell = currentIndex;
                if (costs[cell] != 7) {
                    cycleViewMode();
                }
            }
            // Counters and the race still advance after the round ends, so the car can roll to a
            // stop.
            tickCounters(elapsedTicks2);
            updateRace2(elapsedTicks2);
            if (autoSteer) {
                // Steering is cleared once the round is over, so the car coasts to a stop. Modes 2
                // to 9 wait for speed 0 before they finish.
                playerCar.steer = 0;
                finished = false;
                hasPlayed = false;
                int cell = currentIndex;
                switch (costs[cell]) {
                    // Mode 0 falls through into mode 1 on purpose. It also counts elapsedTime for
                    // the timeout at the ready check, then plays the same result animation.
                    case 0:
                        elapsedTime += elapsedTicks2;
                    case 1:
                        hasPlayed = true;
                        baseLayer.advance(50);
                        if (!baseLayer.isFinished()) {
                            break;
                        }
                        finished = true;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Modes 2 to 9 wait until the car has stopped and the cooldown has run
                        // out. A failed result finishes at once without playing the animation.
                        if (playerCar.speed == 0 && cooldown == 0) {
                            hasPlayed = true;
                            if (!autoRepeat) {
                                finished = true;
                                break;
                            }
                            baseLayer.advance(50);
                            if (baseLayer.isFinished()) {
                                finished = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                int key2 = GameCanvas.readKey();
                tickTimer((GameCanvas.frameMillis << 12) / 1000);
                int ready;
                // By Java precedence this reads ((no key 5 or 11) && elapsedTime <= limitTime) ||
                // !finished ? 0 : 1. So ready is 1 only when finished is true and either key 5 or
                // 11 is pressed or elapsedTime has passed limitTime. elapsedTime grows only in
                // mode 0, so every other mode needs a key press to continue.
                if ((ready = key2 != 5 && key2 != 11 && elapsedTime <= limitTime || !finished ? 0 : 1) != 0) {
                    actionFlags = 0;
                    // Saves are reloaded only after a win in the last segment or when
                    // pendingCount2 is 1.
                    if ((isLastSegment() || pendingCount2 == 1) && autoRepeat) {
                        loadSaves();
                    }
                    int cell2 = currentIndex;
                    switch (costs[cell2]) {
                        // Mode 0 always pushes the same state. Other modes start the next race
                        // after a win and push another state after a loss.
                        case 0:
                            push(48);
                            break;
                        default:
                            if (autoRepeat) {
                                startRace();
                                break;
                            }
                            push(15);
                            break;
                    }
                }
            }
            animStep++;
            // The raw key is used so the cheat remap cannot trigger an exit. Exit is only possible
            // while the round is still running.
            if (!autoSteer && rawKey == 18) {
                exitRequested = true;
                push(33);
            }
        }
        if (phase == 2) {
            drawMenu();
        }
    }

}
