/**
 * GameScreen: racer parameter tables, opponent setup, sprite preloading
 * and clipped drawing helpers.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {

    private static boolean paused;
    private static boolean confirmed;

    static int blendDepth;
    private static boolean soundOn;
    private static boolean blinkOn;
    private static byte[] drivingSave;

    private static byte[] careerData;
    static int currentSlot;

    private static String headerText;
    private static String attackText;

    private static int[] actionIds = {20, 21, 24, 23, 25, 28};

    private static int[] dirTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};


    private static int[] costTable = {100, 80, 60};
    private static int[] codeTable = {15, 17, 18, 417};
    private static int[][] cellFlags;
    private static int[][][] layerMap;
    private static short[] shortBuffer;
    private static short[] cellFlags2;
    private static short[] pointTable;
    private static short[][] costTable2;
    static int ROW_LIMIT;
    static int centerX;
    static int cursorX;
    static int cursorCol;

    static int barMaxValue;
    static int lastRow ;


    static int EMPTY_MARK;


    private static byte[] unitTypes;

    /**
     * Selects a sub-table of {@link #tableData}.
     */
    private static byte[] tableSelectors;

    /**
     * 在 tableData 子表中选行
     */
    private static byte[] carIds;

     private static byte[] costs;

    static int currentIndex;

    private static int carListSize;

    /** 对手车型挑选方式: 0 按类别筛选, 2 按 canPlaceUnit 筛选, 其它不筛选 */
    private static int pendingCount2;


     private static byte[][] cellData;

    private static int[][] cellScores;
    private static byte[] cellState;
    private static int[] cellOrder;


    private static byte[] cellParent;

    private static int endpointId;
    static Sprite[] sprites;

    static int trackLength;
    static int[] bboxesA;
    static int[] bboxesB;

    static int[][][] tableData;

    /** 主角车辆 */
    static Racer playerCar;
    static Racer[] entries;

    private static int activeSlot2;
    static int entityRow;
    private static int currentValue3;

    private static int cameraX2;
    private static int cursorY3;



    static int nextIndex(int idx) {
        // Wraps at trackLength. With 10 entries, 9 goes to 0.
        int frameTime = idx + 1;
        if (frameTime >= trackLength) {
            frameTime = 0;
        }
        return frameTime;
    }


    static int prevIndex(int idx) {
        // Wraps below zero. With 10 entries, 0 goes to 9.
        int frameTime = idx - 1;
        if (frameTime < 0) {
            frameTime = trackLength - 1;
        }
        return frameTime;
    }


    static int getSpawnX(int mode) {
        return bboxesA[2];
    }

    static int getSpawnY(int mode) {
        return bboxesA[3];
    }


    static int getExitX(int mode) {
        return bboxesB[0];
    }


    static int getExitY(int mode) {
        return bboxesB[1];
    }


    private static void scrollTo(int targetX, int targetY) {
        // Translates by the difference only, so the graphics origin always ends at the target. The
        // stored position must match the translation already applied.
        int dx = targetX - cameraX2;
        int dy = targetY - cursorY3;
        graphics.translate(dx, dy);
        cameraX2 = targetX;
        cursorY3 = targetY;
    }


    private static void drawBackdrop(int flags, int destX, int destY, int anchor) {
        drawImageAt(0 - cameraX2, destX - cursorY3, 348, anchor);
    }


    // 游戏内重绘范围限制
    private static void drawClipped(int anchor, int destX, int width, int destY) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // anchor and destX act as the x and y of the rectangle, width and destY as its width and
        // height. A rectangle with no overlap is not drawn at all.
        if (!(anchor >= clipRight) && anchor + width >= clipX && !(destX >= clipBottom) && destX + destY >= clipY) {
            // Trims each side to the clip. For example, clipX 0, anchor -5, width 20 gives anchor
            // 0, width 15.
            if (anchor < clipX) {
                int overflow = clipX - anchor;
                anchor += overflow;
                width -= overflow;
            }

            if (anchor + width >= clipRight) {
                int overflow = anchor + width - clipRight;
                width -= overflow;
            }

            if (destX < clipY) {
                int overflow = clipY - destX;
                destX += overflow;
                destY -= overflow;
            }

            if (destX + destY >= clipBottom) {
                int overflow = destX + destY - clipBottom;
                destY -= overflow;
            }

            fillRect(anchor, destX, width, destY);
        }
    }


    /**
     * Mixes two RGB colors channel by channel, with style as the weight of attacker out of 256.
     * Alpha is always forced to 0xFF. For example, 0xFF0000 over 0x0000FF at style 128 gives
     * 0xFF7F007F.
     */
    private static int blendColor(int attacker, int defender, int style) {

        int result = -16777216;
        int mask = 16711680;
        if (style <= 0x0) {
            return defender;
        } else if (style >= 256) {
            return attacker;
        } else {
            int inverse = -style + 256;
            while (mask > 0) {
                int partA = (attacker & mask) * style;
                int partB = (defender & mask) * inverse;
                // The red products can exceed the int range, but the wrapped sum still holds the
                // right bits 24..31, and only those survive the shift and mask.
                result |= partA + partB >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }


    private static int dominantChannel(int rgb) {
        int[] values = new int[]{rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255};
        int red = values[0];
        int green = values[1];
        int channel;
        // Ties go to red first, then to green. For example, (10, 10, 5) returns 0.
        if (Math.max(red, green) == values[0] && Math.max(values[0], values[2]) == values[0]) {
            channel = 0;
        } else if (Math.max(values[1], values[2]) == values[1]) {
            channel = 1;
        } else {
            channel = 2;
        }

        return channel;
    }


    private static int thirdIndex(int a, int b) {
        // Only two values are excluded among three, so the -1 fallback is never reached.
        for(int i = 0; i < 3; ++i) {
            if (i != a && i != b) {
                return i;
            }
        }

        return -1;
    }


    private static int extractByte(int idx, int mask) {
        // The shift binds before the &, so the byte stays in place rather than moving down. For
        // example, 0x1234 with mask 1 gives 0x1200.
        return idx & 255 << 8 * mask;
    }

    /**
     *  读取 /4 资源中的车辆参数表
     */
    private static void loadUnitTable() {
        // The table is read once. cellFlags is already non-null if reading throws, so later calls
        // never reread.
        if (cellFlags == null) {
            int count = getRecordCount();
            cellFlags = new int[count][27];
            layerMap = new int[count][2][];
            try {
                openResource("/4");

                for (int i = 0; i < count; ++i) {
                    selectRecord(i);
                    cellFlags[i][1] = readByte() & 255;
                    cellFlags[i][2] = readByte() & 255;
                    cellFlags[i][3] = readByte() & 255;
                    cellFlags[i][4] = readByte() & 255;
                    cellFlags[i][5] = readShort();
                    cellFlags[i][6] = readShort();
                    cellFlags[i][7] = readShort();
                    cellFlags[i][8] = readShort();
                    cellFlags[i][9] = readShort();
                    // Values are stored as fixed point with 12 fraction bits, then scaled by
                    // 10/36. For example, 360 becomes 360 << 12, then 100 << 12. Even a full short
                    // shifted and times 10 stays within int.
                    cellFlags[i][0] = readShort() << 12;
                    cellFlags[i][0] = cellFlags[i][0] * 10 / 36;
                    int n = readByte() & 255;
                    // Each list gets a leading 0 entry, so its length is the record count plus
                    // one.
                    layerMap[i][0] = new int[n + 1];
                    layerMap[i][0][0] = 0;

                    int j;
                    for (j = 0; j < n; ++j) {
                        layerMap[i][0][j + 1] = readShort() << 12;
                        layerMap[i][0][j + 1] = layerMap[i][0][j + 1] * 10 / 36;
                    }

                    n = readByte() & 255;
                    layerMap[i][1] = new int[n + 1];
                    layerMap[i][1][0] = 0;

                    for (j = 0; j < n; ++j) {
                        layerMap[i][1][j + 1] = readShort() << 12;
                        layerMap[i][1][j + 1] = layerMap[i][1][j + 1] / 1000;
                    }

                    cellFlags[i][10] = readShort() << 12;
                    cellFlags[i][11] = extractBits(readShort(), 8, 12);
                    cellFlags[i][12] = (readByte() & 255) * holdMs / 360;
                    cellFlags[i][13] = readShort();
                    cellFlags[i][14] = readByte() & 255;

                    // The record layout is read strictly in order. Changing the order of any read
                    // shifts every field after it.
                    for (j = 0; j < 11; ++j) {
                        cellFlags[i][j + 15] = readByte() & 255;
                    }

                    cellFlags[i][26] = (readByte() & 255) * 10;
                }

                closeResource();
            } catch (Exception e) {
                return;
            }
        }

    }


    static final void loadUnitInto(int idx, Racer unit) {
        if (cellFlags == null) {
            loadUnitTable();
        }

        // The tables are copied element by element, so the player bonuses below change only this
        // unit and never the cached table.
        int speedCount = layerMap[idx][0].length;
        unit.speedTiers = new int[speedCount];

        for (int i = 0; i < speedCount; ++i) {
            unit.speedTiers[i] = layerMap[idx][0][i];
        }

        int gearCount = layerMap[idx][1].length;
        unit.gearRatios = new int[gearCount];

        for (int i = 0; i < gearCount; ++i) {
            unit.gearRatios[i] = layerMap[idx][1][i];
        }

        unit.engine = cellFlags[idx][10];
        unit.counter = cellFlags[idx][11];
        unit.grip = cellFlags[idx][12];
        unit.pitStop = cellFlags[idx][13];
        int pitStop = unit.pitStop;
        if (pitStop > 3000) {
            pitStop = 3000;
        } else if (pitStop < 1000) {
            pitStop = 1000;
        }

        // pitStop is clamped to 1000..3000 and mapped linearly: 1000 gives the minimum, 3000 the
        // maximum and 2000 the midpoint.
        unit.boostThreshold = RacerTuning.boostThresholdMin + (pitStop - 1000) * (RacerTuning.boostThresholdMax - RacerTuning.boostThresholdMin) / 2000;
        pitStop = unit.pitStop;
        if (pitStop > 3000) {
            pitStop = 3000;
        } else if (pitStop < 1000) {
            pitStop = 1000;
        }

        unit.limit = RacerTuning.limitMin + (pitStop - 1000) * (RacerTuning.limitMax - RacerTuning.limitMin) / 2000;
        unit.trackSizes = new int[12];

        for(int i = 0; i < 12; ++i) {
            // Only eleven bytes are read into slots 15..25, so trackSizes[11] takes slot 26, the
            // byte times 10.
            unit.trackSizes[i] = cellFlags[idx][i + 15];
        }

        // 主角车辆: 按 sumCostOfSlots 的百分比加成调整参数
        if (unit == playerCar) {
            // Multiply before dividing to keep precision. For example, counter 200 with a slot sum
            // of 15 becomes 200 * 115 / 100 = 230.
            unit.counter = unit.counter * (100 + sumCostOfSlots(currentSlot, 0, -1, -1));
            unit.counter /= 100;
            unit.engine = unit.engine * (100 + sumCostOfSlots(currentSlot, 1, -1, -1));
            unit.engine /= 100;
            int oldTopSpeed = unit.speedTiers[gearCount - 1];
            int topStep = unit.speedTiers[gearCount - 1] - unit.speedTiers[gearCount - 2];
            int topGear = unit.gearRatios[gearCount - 1];
            unit.speedTiers[gearCount - 1] *= 100 + sumCostOfSlots(currentSlot, 3, -1, -1);
            unit.speedTiers[gearCount - 1] /= 100;
            unit.gearRatios[gearCount - 1] += combine(scaleValue(unit.speedTiers[gearCount - 1] - oldTopSpeed, topGear), topStep);
            unit.grip = unit.grip * (100 + sumCostOfSlots(currentSlot, 2, -1, -1));
            unit.grip /= 100;
        }

        unit.initRacer(0, 0, 0, 0, 0);
    }

    private static int getUnitType(int idx) {
        return cellFlags[getRecordField(idx, 0)][1];
    }

    private static int getUnitRange(int idx) {
        return cellFlags[getRecordField(idx, 0)][2];
    }


    private static int getUnitCost(int idx) {
        return cellFlags[getRecordField(idx, 0)][5];
    }


    private static int getUnitHeight(int idx) {
        return cellFlags[getRecordField(idx, 0)][6];
    }


    private static int getUnitSpeed(int idx) {
        return cellFlags[getRecordField(idx, 0)][7];
    }

    /**
     * 初始化车辆
     */
    private static void initCells() {
        int[][] table = tableData[tableSelectors[currentIndex]];
        int count = table[carIds[currentIndex]][17];
        entries = new Racer[count];
        cellData = new byte[count][carListSize];
        cellScores = new int[count][carListSize];
        cellState = new byte[count];
        cellOrder = new int[count];
        cellParent = new byte[count];

        // The last slot of entries is left null here, and the loops over entries stop at length -
        // 1. cellParent still gets its own index for the last slot.
        for (int i = 0; i < count - 1; ++i) {
            entries[i] = new Racer();
            cellParent[i] = (byte) i;
        }

        cellParent[count - 1] = (byte) (count - 1);
    }

    /**
     * 随机为对手分配车型
     */
    private static void assignCells() {
        for (int i = 0; i < entries.length - 1; ++i) {
            entries[i].groupId = i;

            do {
                int combo = findLevelIndex(currentSlot);
                int liveOut = shortBuffer[combo];
                int decMove = 0;

                // decMove is the offset of the chosen group, the sum of the group sizes before it.
                // With sizes {4, 3, 5} and combo 1 it is 4, so records 4..6 are the choices.
                for (int k = 0; k < combo; ++k) {
                    decMove += shortBuffer[k];
                }

                int candidateCount = 0;
                int[] candidates = new int[liveOut];
                // A category of -1 falls through to the unfiltered list, even in mode 0.
                if (pendingCount2 == 0 && getRecordCategory(unitTypes[currentIndex]) != -1) {
                    for (int k = 0; k < liveOut; ++k) {
                        int category = getRecordField(k + decMove, 8);
                        if (category == getRecordCategory(unitTypes[currentIndex])) {
                            candidates[candidateCount++] = k;
                        }
                    }
                } else if (pendingCount2 == 2) {
                    for (int k = 0; k < liveOut; ++k) {
                        if (canPlaceUnit(k + decMove)) {
                            candidates[candidateCount++] = k;
                        }
                    }
                } else {
                    while(candidateCount < liveOut) {
                        candidates[candidateCount] = candidateCount++;
                    }
                }

                // Candidates hold indices within the group. Adding decMove turns them into record
                // indices.
                int picked = candidates[randomInt(0, candidateCount)] + decMove;
                entries[i].colorIndex = picked;
            } while(entries[i].colorIndex == -1);

            entries[i].bodyFrame = getUnitType(entries[i].colorIndex);
            entries[i].wheelFrame = getUnitRange(entries[i].colorIndex);
            entries[i].label = loadSpriteById(getUnitCost(entries[i].colorIndex));
            entries[i].initRacer(i);
        }

    }

    /**
     * 配置主角车辆的贴图帧
     */
    private static void setupScreen(boolean isMain) {
        if (isMain) {
            // Each row holds 33 frames. For example, entityRow 2 uses frames 66..98.
            int frameBase = 33 * entityRow;
            playerCar.shadowFrame = currentValue3;
            sprites[activeSlot2].setFrame(currentValue3);

            for (int i = 0; i < 33; ++i) {
                sprites[activeSlot2].setFrameAt(currentValue3, frameBase + i);
            }

            sprites[activeSlot2].rebuild();
            Racer.spriteSheet = sprites[activeSlot2];
            Racer.pickupSprite = sprites[57];
            Racer.spawnCounter = 0;
            Racer.effectSprite = sprites[61];
            if (costs[currentIndex] == 7) {
                SpriteCache.loadFrameSized(60, 0, 6);
            }
        }

    }

    /**
     * 为对手车辆随机选取贴图变体并加载帧
     */
    private static void buildLevelView() {
        int[] frames = new int[1];
        // /12 stays open while the opponent frames load and is closed only after the release loop.
        openResource("/12");

        for (int i = 0; i < entries.length - 1; ++i) {
            int body = entries[i].bodyFrame;
            int variant = randomInt(0, sprites[body].variantCount);
            // The chosen variant is stored as shadowFrame so the racer draws the same variant it
            // loaded.
            frames[0] = variant;
            entries[i].shadowFrame = variant;
            loadSprite(body, false);
            SpriteCache.loadFrames(body, 4, frames, 6, false);
            SpriteCache.loadFrames(body, 27, frames, 6, false);
            SpriteCache.loadFrames(body, 1, frames, 6, false);
            SpriteCache.loadFrames(body, 24, frames, 6, false);
        }

        SpriteCache.loadFrameSized(60, 1, 6);

        int type;
        for (int i = 0; i < getRecordCount(); ++i) {
            type = getUnitType(i);
            if (type != activeSlot2) {
                releaseSprite(type);
            }
        }

        closeResource();
    }

    /**
     * 预加载关键贴图
     */
    private static void preloadSprites(boolean enabled) {
        if (enabled) {
            markFlag(activeSlot2);
            markFlag(60);
            markFlag(57);
            markFlag(61);
            markFlag(27);
            markFlag(28);
            markFlag(endpointId);
            markFlag(21);
            markFlag(22);
            markFlag(23);
            markFlag(24);
            markFlag(18);
            markFlag(26);

            for (int i = 0; i < getRecordCount(); ++i) {
                int type = getUnitType(i);
                setFlagValue(type, 1, false, false);
            }

            markFlag(25);
            setFlagValue(58, 1, false, false);
            markFlag(62);
            markFlag(63);
            markFlag(64);
        }
    }

    /**
     * 释放句柄持有的资源并置空
     */
    private static void clearHandle(SoundManager handle) {
        if (handle != null) {
            if (handle.sound != null) {
                handle.sound.release();
            }

            // The field is cleared even when the sound was already null, so a second call releases
            // nothing.
            handle.sound = null;
        }
    }

}
