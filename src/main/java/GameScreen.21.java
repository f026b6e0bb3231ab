import javax.microedition.lcdui.Image;

/**
 * 主游戏类
 */
public final class GameScreen extends GameCanvas implements AnimationTable {
    static int sceneId;
    private static boolean activeFlag;
    private static Image bufferImage;
    private static short[] cellValues;
    private static int cursor2;
    private static int defaultAction;
    private static int focusIndex;
    private static byte[] drivingSave;
    private static byte[] careerData;
    private static int[] buttonIdsA = {221, 222, 224, 219, 223, 220};
    private static boolean gameOver2;
    private static int[] pairTable = {7, 6};
    private static String sz;
    private static int frameTick;
    private static int cooldown2;
    private static int cursorRow;
    private static int[] codeTable = {15, 17, 18, 417};
    private static int[] extraCodes = {421, 422};
    private static int cameraZoom;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int[][] intRows;
    private static short[][] enemyTable;
    private static short[] shortValues;
    private static byte[][] cellCodes;
    private static byte[] laneCounts;
    private static short[][] shortMatrix;
    private static short[][] shortTable;
    private static int[][][] laneData;
    private static short[] auxShorts;
    private static short[] miscShorts;
    static int frontDirX;
    static int backDirX;
    static int turnSpeed;
    private static int[] firstInts;
    private static int[] secondInts;
    private static int[] thirdInts;
    private static int[] fourthInts;
    static int firstCount;
    static int secondCount;
    static int thirdCount;
    private static int[] fifthInts;
    static int fourthCount;
    static int fifthCount;
    private static byte[] unitTypes;
    private static byte[] extraBytes;
    private static String[] labels;
    private static byte[] costs;
    static int currentIndex;
    private static int carListSize;
    private static int ctxIndex;
    private static int careerStage2;
    private static int cursorCol2;
    private static int chosenCost;
    private static int chosenSlot;
    private static int cursorSubBit;
    private static int pendingCount2;
    private static byte[] eventTypes;
    private static int[] touchX;
    private static int[] touchY;
    private static int activeCount;
    private static long lastTouchTime;
    private static boolean flagE;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean bottomArrowAnim;
    private static boolean downPressed;
    private static boolean downHeld;
    private static int blinkCount;
    private static boolean blinkState;
    private static int[] bufferY;
    private static int counterH;
    private static int availableStars;
    private static byte[] careerNameBytes;
    private static byte[] careerExtraBytes;
    private static boolean bestFlagA;
    private static boolean bestFlagB;
    private static boolean bestFlagC;
    private static boolean bestFlagD;
    private static boolean foundFlag;
    private static boolean autoFlag;
    private static int[] careerIntsA;
    private static int[] bestTimes;
    private static int[][][] careerGrid;
    private static byte[][] careerBlobs;
    private static boolean costEnabled;
    private static boolean dirty;
    private static int displayPos;
    static int carX;
    static int accumulator2;
    private static int accumulator;
    static int trackIndex;
    static int relativeAngle;
    static int cameraLag;
    private static int drawX;
    static int sideCounter;
    static int extraCounter;
    static int trackLength;
    private static int[] angleTable;
    static Racer playerCar;
    private static int currentValue3;
    static boolean autoSteer;

    private static void resetRound() {
        // The track index starts at the last track entry. The accumulator is seeded from that
        // entry's angle.
        trackIndex = trackLength - 1;
        relativeAngle = 0;
        if (trackIndex < 0) {
            trackIndex += trackLength;
        }
        carX = 0;
        displayPos = 0;
        drawX = 0;
        accumulator2 = 0;
        // Camera lag starts equal to the player's lateral position, so there is no offset at the
        // start.
        cameraLag = playerCar.lateralPos;
        Racer.steerAngle = 0;
        accumulator = angleTable[trackIndex];
        cameraZoom = 0;
        cameraTargetX = 0;
        cameraTargetY = 1;
        resetView();
    }

    protected final void pointerPressed(int x, int y) {
        // The touch log holds at most 1024 events. Once it is full, events are no longer recorded
        // but are still forwarded to PlayerData.
        if (activeCount < 1024) {
            eventTypes[activeCount] = 1;
            touchX[activeCount] = x;
            touchY[activeCount++] = y;
        }
        // PlayerData receives the coordinates swapped and mirrored. A press at (30, 100) arrives
        // as (100, 210), matching the mirrored x used by the draw queue.
        PlayerData.onPress(y, 240 - x);
    }

    protected final void pointerReleased(int x, int y) {
        if (activeCount < 1024) {
            eventTypes[activeCount] = 2;
            touchX[activeCount] = x;
            touchY[activeCount++] = y;
        }
        PlayerData.onRelease(y, 240 - x);
    }

    protected final void pointerDragged(int x, int y) {
        if (activeCount < 1024) {
            eventTypes[activeCount] = 3;
            touchX[activeCount] = x;
            touchY[activeCount++] = y;
        }
        PlayerData.onDrag(y, 240 - x);
    }

    private static void clearSprites() {
        counterH = 0;
    }

    private static boolean inRect(int x, int y, int left, int top, int width, int height) {
        // All edges are inclusive, so left 0 with width 10 accepts x from 0 through 10.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * Each rectangle is stored as x, y, width, height starting at offset, and edges are inclusive.
     */
    private static boolean inRectArray(int x, int y, int[] rects, int offset) {
        return x >= rects[offset] && x <= rects[offset] + rects[offset + 2] &&
                y >= rects[offset + 1] && y <= rects[offset + 1] + rects[offset + 3];
    }

    private static void queueSprite(int kind, int x, int y, int size, int value, int flag) {
        // The value lands in the low byte of the sixth field, so only 0 to 255 survive. The flag
        // argument is not passed on.
        addDrawEntry(kind, x, y, size, 0, 0, value, 0, 0, 0, false);
    }

    /**
     * 添加绘制项（每项占 7 个 int，最多 50 项；atFront 时插入到队首）
     */
    private static void addDrawEntry(int kind, int x, int y, int size, int p1, int p2,
                                     int p3, int p4, int p5, int p6, boolean atFront) {

        // When the queue already holds 50 entries, new entries are silently dropped, including
        // those asked for at the front.
        if (counterH >= 50) {
            return;
        }

        if (atFront) {
            // This shifts every queued entry back by one 7-int slot to free slot 0. Because
            // counterH is below 50 here, the copy needs at most 350 ints of bufferY.
            System.arraycopy(bufferY, 0, bufferY, 7, counterH * 7);
        }

        int index = (atFront ? 0 : counterH) * 7;

        // The stored x is mirrored against a 240-pixel width and also shifted by the entry's size.
        // For example, x = 10 and size = 20 give 210.
        bufferY[index++] = (240 - size) - x;
        bufferY[index++] = kind;
        bufferY[index++] = size;
        bufferY[index++] = y;
        // Each packed int keeps the low byte of the first value and puts the second above it. The
        // second value is not masked, so a negative one fills the upper bits. For example, p1 = 3
        // and p2 = 2 give 515.
        bufferY[index++] = (p1 & 0xFF) | (p2 << 8);
        bufferY[index++] = (p3 & 0xFF) | (p4 << 8);
        bufferY[index] = (p5 & 0xFF) | (p6 << 8);

        counterH++;
    }

    private void onKeyAction(int action, int code) {
        switch (action) {
            case 1:
                tapCenterKey();
                break;
            case 2:
                keyPressed(50);
                keyReleased(50);
                break;
            case 3:
                keyPressed(56);
                keyReleased(56);
                break;
            case 4:
                keyPressed(52);
                keyReleased(52);
                break;
            case 5:
                keyPressed(54);
                keyReleased(54);
                break;
            case 6:
                // This is two-tap selection. A tap on the item already under the cursor records
                // the tap time and sets flagE. A tap elsewhere moves the cursor only while flagK
                // is clear.
                if (cursor2 == code) {
                    lastTouchTime = System.currentTimeMillis();
                    flagE = true;
                    flagJ = false;
                    break;
                }
                if (!flagK) {
                    cursor2 = code;
                }
                break;
            case 7:
                if (cursor2 == code) {
                    lastTouchTime = System.currentTimeMillis();
                    flagE = true;
                    flagJ = false;
                } else if (!flagK) {
                    cursor2 = code;
                }
                break;
            case 8:
                switch (code) {
                    case 2:
                        GameCanvas.clearKeys();
                        keyPressed(50);
                        break;
                    case 4:
                        flagL = true;
                        bottomArrowAnim = false;
                        downPressed = false;
                        GameCanvas.clearKeys();
                        keyPressed(52);
                        break;
                    case 5:
                        downHeld = true;
                        GameCanvas.clearKeys();
                        keyPressed(53);
                        break;
                    case 6:
                        bottomArrowAnim = true;
                        flagL = false;
                        downPressed = false;
                        GameCanvas.clearKeys();
                        keyPressed(54);
                        break;
                    case 7:
                        // Cycling the view is ignored while autoSteer is on or the current entry's
                        // cost is 7.
                        if (!autoSteer && costs[currentIndex] != 7) {
                            cycleViewMode();
                        }
                        break;
                    case 8:
                        downPressed = true;
                        downHeld = false;
                        flagL = false;
                        GameCanvas.clearKeys();
                        keyPressed(56);
                        break;
                    default:
                        downPressed = false;
                        flagL = false;
                        bottomArrowAnim = false;
                        GameCanvas.clearKeys();
                        break;
                }
                break;
            case 9:
                GameCanvas.clearKeys();
                downPressed = false;
                flagL = false;
                bottomArrowAnim = false;
                downHeld = false;
                break;
            case 10:
                // Pressing a new item selects it and raises flagK and flagJ. Pressing the same
                // item again clears flagK only once flagJ has been cleared.
                if (cursor2 != code) {
                    flagK = true;
                    flagJ = true;
                    cursor2 = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 15:
                // Same as the case above, except a newly selected item also toggles gameOver2 and
                // marks the screen dirty.
                if (cursor2 != code) {
                    flagK = true;
                    flagJ = true;
                    dirty = true;
                    gameOver2 = !gameOver2;
                    cursor2 = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 16:
                if (cursor2 == code) {
                    flagK = true;
                } else {
                    flagJ = false;
                    cursor2 = code;
                }
                break;
            case 17:
                if (cursor2 == code) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                dirty = true;
                gameOver2 = !gameOver2;
                cursor2 = code;
                break;
            case 18:
                if (focusIndex == code) {
                    lastTouchTime = System.currentTimeMillis();
                    flagE = true;
                    flagJ = false;
                    break;
                }
                if (!flagK) {
                    focusIndex = code;
                }
                break;
            case 19:
                if (focusIndex != code) {
                    flagK = true;
                    flagJ = true;
                    dirty = true;
                    focusIndex = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 20:
                if (focusIndex == code) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                dirty = true;
                focusIndex = code;
                break;
            // This sends the key codes for '1', '3', '7', '9' and '*' in that order, each as a
            // full press and release.
            case 21:
                keyPressed(49);
                keyReleased(49);
                keyPressed(51);
                keyReleased(51);
                keyPressed(55);
                keyReleased(55);
                keyPressed(57);
                keyReleased(57);
                keyPressed(42);
                keyReleased(42);
                break;
            case 22:
                keyPressed(35);
                keyReleased(35);
                break;
            case 23:
                keyPressed(42);
                keyReleased(42);
                break;
            case 24:
                keyPressed(42);
                keyReleased(42);
                break;
            case 25:
            case 26:
            case 27:
                // The code is written at cursor2, so cursor2 must be a valid index into
                // cellValues.
                cellValues[cursor2] = (short) code;
                break;
            case 28:
                if (cursor2 != code) {
                    flagK = true;
                    flagJ = true;
                    cursorRow = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 29:
                // Adding laneCounts[cursorCol2] keeps the sum non-negative for small negative
                // offsets before the modulo. With 5 lanes, code = -1 and cooldown2 = 0 give 4. A
                // lane count of 0 throws ArithmeticException.
                if (cursor2 == (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2]) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                cursorRow = (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2];
                cursor2 = (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2];
                break;
            case 30:
                if (cursor2 == (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2]) {
                    lastTouchTime = System.currentTimeMillis();
                    flagE = true;
                    flagJ = false;
                } else if (!flagK) {
                    cursor2 = (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2];
                    cursorRow = (code + cooldown2 + laneCounts[cursorCol2]) % laneCounts[cursorCol2];
                }
                break;
            default:
                break;
        }
    }

    private void tapCenterKey() {
        keyPressed(53);
        keyReleased(53);
    }

    private static boolean blinkTick(int i) {
        blinkCount += GameCanvas.frameDelta;
        // The toggle fires once the accumulated frame time passes 100. With a frameDelta of 40, it
        // flips on every third call.
        if (blinkCount > 100) {
            blinkCount = 0;
            blinkState = !blinkState;
        }
        return blinkState;
    }

    private static void addScore(int i) {
        availableStars += i;
        // Only the upper bound is clamped. A negative argument can take the total below zero.
        if (availableStars > 999999) {
            availableStars = 999999;
        }
    }

    /**
     * 初始化存档数组
     */
    private static void initCareerArrays() {
        if (careerNameBytes == null || careerExtraBytes == null) {
            // careerNameBytes holds four blocks in order: enemyTable.length bytes, then
            // totalDuration(), then getRegionCount(), then one byte per laneData entry.
            // careerExtraBytes holds the first three blocks in a different order and lacks the
            // laneData block.
            int nRegionCount = enemyTable.length + totalDuration() + getRegionCount() + laneData.length;
            careerNameBytes = new byte[nRegionCount];
            int nCellCount = totalDuration() + getRegionCount() + enemyTable.length;
            careerExtraBytes = new byte[nCellCount];

            bestFlagA = bestFlagB = bestFlagC = bestFlagD = foundFlag = autoFlag = false;

            // Any load failure is ignored, which leaves the freshly zeroed arrays, meaning nothing
            // unlocked.
            try {
                loadCareer();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 加载存档数据并更新完成进度
     */
    private static void loadSaves() {
        try {
            // Each array is cleared before reading, so a failed read leaves null instead of old
            // data. If the first read throws, the second is skipped.
            drivingSave = null;
            drivingSave = GameCanvas.readResource("Real_Driving");

            careerData = null;
            careerData = GameCanvas.readResource("Real_Driving_Career");
        } catch (Exception e) {
        }

        bestFlagA = bestFlagB = bestFlagC = bestFlagD = foundFlag = autoFlag = false;
        boolean saveModified = false;

        // In mode 1, one bit per stage is kept in the ctxIndex slot. In mode 2, completion
        // cascades upward from cell to segment to column to all columns, and each level is checked
        // only when the level below has just become complete.
        if (pendingCount2 == 1) {
            byte nSlotData = careerNameBytes[ctxIndex];
            if ((nSlotData & (1 << careerStage2)) == 0) {
                careerNameBytes[ctxIndex] |= (1 << careerStage2);
                saveModified = true;

                if (areBitsSet(ctxIndex, getSpawnCount(ctxIndex))) {
                    foundFlag = true;
                    defaultAction = 21;
                }
            }
        } else if (pendingCount2 == 2) {
            int nOffset = enemyTable.length + sumLengthsBefore(cursorCol2) + chosenSlot;
            byte nCellData = careerNameBytes[nOffset];

            if ((nCellData & (1 << cursorSubBit)) == 0) {
                careerNameBytes[nOffset] |= (1 << cursorSubBit);
                saveModified = true;

                for (int i = 0; i < carListSize; i++) {
                    if (unitTypes[i] < frameTick && !isMaskSet(unitTypes[i])) {
                        autoFlag = true;
                        break;
                    }
                }

                if (areBitsSet(nOffset, getPartCount(cursorCol2, chosenSlot))) {
                    int nRecordIdx = sumLengthsBefore(cursorCol2) + chosenSlot;
                    int nRecordVal = careerExtraBytes[nRecordIdx];
                    bestFlagA = nRecordVal == 0;

                    nOffset = enemyTable.length + totalDuration() + getSpawnOffset(cursorCol2) + chosenCost;
                    byte nPartData = careerNameBytes[nOffset];
                    int nBitIdx = -1;
                    int nTempCol = cursorCol2;
                    int nTempSub = chosenSlot;

                    // 在各段长度中定位 chosenSlot 所在段内的位置
                    for (int j = 0; j < cellCodes[nTempCol].length; j++) {
                        int nLength = segmentLength(nTempCol, j);
                        if (nLength > nTempSub) {
                            nBitIdx = nTempSub;
                            break;
                        }
                        nTempSub -= nLength;
                    }

                    if ((nPartData & (1 << nBitIdx)) == 0) {
                        careerNameBytes[nOffset] |= (1 << nBitIdx);
                        saveModified = true;
                        defaultAction = 26;

                        if (areBitsSet(nOffset, segmentLength(cursorCol2, chosenCost))) {
                            nRecordIdx = totalDuration() + getSpawnOffset(cursorCol2) + chosenCost;
                            nRecordVal = careerExtraBytes[nRecordIdx];
                            bestFlagB = nRecordVal == 0;

                            nOffset = enemyTable.length + totalDuration() + getRegionCount() + cursorCol2;
                            byte nSlotData = careerNameBytes[nOffset];

                            if ((nSlotData & (1 << chosenCost)) == 0) {
                                careerNameBytes[nOffset] |= (1 << chosenCost);
                                saveModified = true;

                                boolean allPartsComplete = true;
                                int nTempCost = chosenCost;
                                int nBase = enemyTable.length + totalDuration() + getRegionCount();

                                // bestFlagC is set when bit chosenCost is set in every laneData
                                // entry's byte.
                                for (int k = 0; k < laneData.length; k++) {
                                    if ((careerNameBytes[nBase + k] & (1 << nTempCost)) == 0) {
                                        allPartsComplete = false;
                                        break;
                                    }
                                }

                                if (allPartsComplete) {
                                    bestFlagC = true;
                                }

                                if (areBitsSet(nOffset, enemyTable.length)) {
                                    defaultAction = 25;
                                    boolean allComplete = true;

                                    for (int k = 0; k < laneData.length; k++) {
                                        int nCheckOffset = enemyTable.length + totalDuration() + getRegionCount() + k;
                                        if (!areBitsSet(nCheckOffset, enemyTable.length)) {
                                            allComplete = false;
                                            break;
                                        }
                                    }

                                    if (allComplete) {
                                        bestFlagD = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The career is saved only when some bit was newly set, so repeating a finished event
        // writes nothing.
        if (saveModified) {
            saveCareer();
        }
    }

    /**
     * 检查槽位是否全部解锁
     */
    private static boolean isSlotFull(int nSlot) {
        int nMax = getSpawnCount(nSlot);
        for (int i = 0; i < nMax; i++) {
            if ((careerNameBytes[nSlot] & (1 << i)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查指定槽位的指定位是否已解锁
     */
    private static boolean isBitSet(int nSlot, int nBit) {
        return (careerNameBytes[nSlot] & (1 << nBit)) != 0;
    }

    /**
     * 检查槽位的位是否全部解锁
     */
    private static boolean areBitsSet(int nSlot, int nMaxBits) {
        // A count of 0 always returns true. Each slot byte holds at most 8 flags.
        for (int i = 0; i < nMaxBits; i++) {
            if ((careerNameBytes[nSlot] & (1 << i)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将槽位的所有位设置为已解锁
     */
    private static void setAllBits(int nSlot) {
        int nMax = getSpawnCount(nSlot);
        for (int i = 0; i < nMax; i++) {
            careerNameBytes[nSlot] |= (1 << i);
        }
    }

    private static void setRecord(int nIndex, int unused, int nValue) {
        // Records sit at even indices only, so index 3 uses element 6. The second argument is
        // ignored.
        careerIntsA[nIndex << 1] = nValue;
    }

    private static int getRecord(int nIndex, int unused) {
        return careerIntsA[nIndex << 1];
    }

    private static void setTrackValue(int nCol, int nSlot, int nExtra, int nValue) {
        int nOffset = 0;
        for (int i = 0; i < nCol; i++) {
            nOffset += getSpawnCount(i);
        }
        // Each (column, slot) pair owns two ints, with columns flattened by summing earlier spawn
        // counts. With spawn counts 3 and 2, column 1, slot 1, extra 1 maps to element 9.
        bestTimes[((nOffset + nSlot) << 1) + nExtra] = nValue;
    }

    private static int getTrackValue(int nCol, int nSlot, int nExtra) {
        int nOffset = 0;
        for (int i = 0; i < nCol; i++) {
            nOffset += getSpawnCount(i);
        }
        return bestTimes[((nOffset + nSlot) << 1) + nExtra];
    }

    private static void setCellValue(int nCol, int nSlot, int nBit, int nExtra, int nValue) {
        // Each bit owns three consecutive ints. Fields 0 and 2 are the ones written here.
        careerGrid[nCol][nSlot][nBit * 3 + nExtra] = nValue;
    }

    private static int getCellValue(int nCol, int nSlot, int nBit, int nExtra) {
        return careerGrid[nCol][nSlot][nBit * 3 + nExtra];
    }

    /**
     * 更新最佳记录
     */
    private static void updateRecord(int nValue, boolean bUseMax) {
        Racer player = playerCar;

        if (pendingCount2 == 1) {
            int nTempValue = getTrackValue(ctxIndex, careerStage2, 0);
            // A stored 0 means no record yet and is always replaced. With bUseMax true, a stored
            // value larger than the new one is replaced, so the smallest is kept. With bUseMax
            // false, the largest is kept.
            if (nTempValue == 0 || (bUseMax && nTempValue > nValue) || (!bUseMax && nTempValue < nValue)) {
                setTrackValue(ctxIndex, careerStage2, 0, nValue);
            }

            nTempValue = getTrackValue(ctxIndex, careerStage2, 1);
            // Rank is stored as rank + 1 so that 0 stays free to mean empty. The lowest stored
            // value wins.
            if (nTempValue == 0 || nTempValue > player.rank + 1) {
                setTrackValue(ctxIndex, careerStage2, 1, player.rank + 1);
            }
        } else if (pendingCount2 == 2) {
            int nTempValue = getCellValue(cursorCol2, chosenSlot, cursorSubBit, 0);
            if (nTempValue == 0 || (bUseMax && nTempValue > nValue) || (!bUseMax && nTempValue < nValue)) {
                setCellValue(cursorCol2, chosenSlot, cursorSubBit, 0, nValue);
            }

            nTempValue = getCellValue(cursorCol2, chosenSlot, cursorSubBit, 2);
            if (nTempValue == 0 || nTempValue > player.rank + 1) {
                setCellValue(cursorCol2, chosenSlot, cursorSubBit, 2, player.rank + 1);
            }
        }
    }

    /**
     * 检查指定标志位是否已解锁
     */
    private static boolean hasFlag(int nUnit, int nField, int nBit) {
        // Per-slot flags start at bit 4 of the byte, so nBit 2 tests mask 0x40.
        return (careerBlobs[nUnit][nField] & (1 << (nBit + 4))) != 0;
    }

    /**
     * 设置 byte 的第 0 域
     */
    private static void setSlotState(int nUnit, int nValue) {
        careerBlobs[nUnit][0] = (byte) nValue;
        // The state is also mirrored into currentValue3.
        currentValue3 = nValue;
    }

    /**
     * 获取 byte 的第 0 域
     */
    private static int getSlotState(int nUnit) {
        return careerBlobs[nUnit][0];
    }

    /**
     * 查找指定单位的指定字段中首个已置位的槽位
     */
    private static int findFreeSlot(int nUnit, int nField) {
        // This returns the first slot whose bit, counted from bit 4, is set, or -1 when none is.
        for (int i = 0; i < getRecordCount(nField); i++) {
            if ((careerBlobs[nUnit][nField] & (1 << (i + 4))) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 计算单位的总花费/得分
     */
    private static int sumCostOfSlots(int nUnit, int nFieldType, int nExcludePart, int nExcludeSlot) {
        int nSum = 0;

        if (costEnabled) {
            // Field 0 holds the slot state and is skipped. For nExcludePart, the given
            // nExcludeSlot is priced instead of the stored one. The sum is always 0 while
            // costEnabled is false.
            for (int j = 1; j < careerBlobs[nUnit].length; j++) {
                int nSlot;
                if (j == nExcludePart && nExcludeSlot >= 0) {
                    nSum += getRecordField(j, nExcludeSlot, nFieldType);
                } else if ((nSlot = findFreeSlot(nUnit, j)) >= 0) {
                    nSum += getRecordField(j, nSlot, nFieldType);
                }
            }
        }

        return nSum;
    }

}
