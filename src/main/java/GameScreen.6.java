import javax.microedition.lcdui.Image;

/**
 * All state is static, so it persists across calls until message 3 resets part of it.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {
    private static boolean paused;
    private static int[] hiddenTiles;
    /**
     * These are the phase bits (2, 4, 8) still to run, each cleared when its phase finishes.
     */
    private static int prevGameState;
    /**
     * This is the step within the current phase, and it selects the case for phase 4.
     */
    private static int pendingCount;
    /**
     * This is the slot scan position for steps 4 and 6, from 0 to 66.
     */
    private static int cursor;
    /**
     * This is the number of steps in the current phase.
     */
    private static int energy;
    /**
     * This is the progress total for the load, and it is 0 when init saw no phase bit.
     */
    private static int score;
    /**
     * This progress count drives both the bar and the route trace.
     */
    private static int skipCount;
    /**
     * These are the phase bits requested for this screen, copied at init.
     */
    private static int cursorX2;
    private static int cursorY;
    /**
     * This becomes true once every phase has finished.
     */
    private static boolean soundOn;
    private static boolean isPlaying;
    private static String statusText;
    private static boolean isGameOver;
    private static boolean hasExtraLayer;
    private static String nameText;
    private static String headerText;
    private static int[] dirDeltaY = {7, 6};
    private static int[] buttonLayout = {14, 15};
    private static String captionA;
    private static String attackText;
    private static String captionB;
    private static String hudLabelD;
    private static String captionC;
    private static String hudLabelF;
    private static int[] actionIds = {20, 21, 24, 23, 25, 28};
    private static int[][] cellGrid;
    private static short[][] collisionMap;
    private static short[] doorTable;
    private static short[] cellFlags2;
    private static byte[][][] cellFlags;
    private static short[] recordTable;
    private static short[][] enemyTable;
    private static short[] unitTable;
    private static short[] chestTable;
    private static byte[][] cellCodes;
    private static byte[] laneCounts;
    private static short[] dotOffsets;
    private static short[][] fieldCells;
    private static short[][] costTable2;
    private static byte[][] byteTable;
    private static byte[][] saveIndex;
    private static int[][][] laneData;
    private static short[] bossTable;
    private static short[][] eventTable;
    private static short[][] frameTable;
    private static short[] hintTable;
    static final int centerX;
    static final int STATE_DONE;
    static int barPosM;
    static int loadStage;
    private static String[] labels;
    private static byte[] gearFlags;
    private static byte[] gearAux;
    private static String[] carNames;
    private static String[] carDescriptions;
    static int currentIndex;
    private static int ctxIndex;
    private static int careerStage2;
    private static int pendingCount2;
    private static int levelNumber;
    private static int levelCount;
    private static StringBuffer textBuffer;
    private static int counterH;
    private static int[] careerIntsA;
    private static int[] bestTimes;
    private static int[][][] careerGrid;
    private static byte[][] careerBlobs;
    private static boolean costEnabled;
    private static short[][][] gridData;
    private static short[] miniMapData;
    private static int startHeight;
    private static int halfMaxHeight;
    private static int[][][] edgeTables;
    private static String musicTrack;
    private static Image[] arrowImages;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    private static boolean dirty;
    private static int[][] nameIds;
    private static int[][] statAttackIds;
    private static int[][] statDefenseIds;
    private static int[][] rangeValues;
    private static int[][] speedValues;
    private static int[][] pitTable;
    private static int[][] tireTable;
    private static int[][] fuelTable;
    private static int[][] gearTable;
    private static int[][] damageTable;
    static int[][][] tableData;
    private static int[][][] unitCosts;
    private static int[][] unitCounts;
    private static int[][][] rowData;
    private static int[][] rowLengths;
    private static int[][][] tileTables;
    private static int[][] rowCounts;
    private static int[] animTable;
    private static boolean[] flagSet;
    private static int[] flagValues;
    static int[] mapIndexTable;
    private static Image backImage;
    private static int[] savedState;

    // msg: 0 = init, 1 = update, 2 = paint, 3 = release
    private static void updateScreen(int msg) {
        counterH = 0;
        queueSprite(0, 0, 348, 240, 1, 0);
        if (msg == 0) {
            // This makes three rounds of updating and stopping channel 0, 10 ms apart. Each call
            // has its own catch, so a failure in one does not skip the others.
            for (int i = 0; i < 3; i++) {
                try {
                    SoundManager.updateAll();
                } catch (Exception expn) {
                }
                try {
                    SoundManager.stopChannel(0);
                } catch (Exception expn) {
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception expn) {
                }
            }
            setCursor(-1, -1);
            // Bit 8 moves currentIndex on before anything below reads it. With pendingCount2 at 1,
            // the career stage also advances.
            if ((cursorX2 & 8) != 0) {
                currentIndex++;
                if (pendingCount2 == 1) {
                    careerStage2++;
                }
            }
            GameCanvas.loadResource("/6");
            // Sprite 33 is the progress bar drawn on every paint, and it is released only on
            // message 3.
            if (sprites[33] == null) {
                loadSprite(33, false);
            }
            if ((cursorX2 & 2) != 0 || (cursorX2 & 8) != 0) {
                // Sprite 14 is released here and loaded again from another resource after the
                // flush.
                releaseSprite(14);
                releaseSprite(34);
                loadSprite(34, false);
                sprites[34].setFrameValue(0, gearAux[currentIndex]);
                sprites[34].nextFrame();
            }
            // The current resource is closed before the next one is opened.
            GameCanvas.flushLoad();
            if ((cursorX2 & 2) != 0 || (cursorX2 & 8) != 0) {
                GameCanvas.loadResource("/11");
                loadSprite(14, false);
                sprites[14].setAnimMode(0, 1);
                sprites[14].setFrameValue(0, gearFlags[currentIndex]);
                sprites[14].nextFrame();
                GameCanvas.flushLoad();
            }
            // This aliases the shared pixel buffer rather than holding a separate array.
            mapIndexTable = Sprite.pixelBuffer;
            // This widget is built once and kept, and it draws every text on this screen.
            if (widgets[1] == null) {
                GameCanvas.loadResource("/5");
                widgets[1] = buildSprite(1, 31, 255, true, true);
                short[] palette = (short[]) GameCanvas.readData(5);
                widgets[1].setPalette(palette);
                GameCanvas.flushLoad();
            }
            GameCanvas.beginLoad();
            GameCanvas.loadTrack(musicTrack, 1);
            nameText = GameCanvas.readText(0);
            headerText = GameCanvas.readText(1);
            GameCanvas.flushLoad();
            int mode = cursorX2;
            soundOn = false;
            skipCount = 0;
            pendingCount = 0;
            cursor = 0;
            prevGameState = mode;
            // energy is the step count at which the current phase ends.
            energy = keyFlagsToMask(mode);
            int phases;
            // This is the progress total for the whole load: 268 when bit 2 is set, else 165 when
            // bit 4 is set, else 268 for bit 8, else 0. The bar and the route trace both divide by
            // it.
            score = ((phases = prevGameState) & 2) != 0 ? 268 : (phases & 4) != 0 ? 165 : (phases & 8) != 0 ? 268 : 0;
            resetTimer();
            dirty = true;
        }
        if (msg == 3) {
            releaseSprite(33);
            // Clearing cursorX2 drops all phase bits, so the next init starts with none.
            cursorX2 = 0;
            nameText = headerText = null;
            System.gc();
        }
        if (msg == 1) {
            // Only the first set phase bit runs on each update, in the order 2, 8, 4.
            if ((prevGameState & 2) != 0) {
                runLoadPhase(false, false);
            } else if ((prevGameState & 8) != 0) {
                runLoadPhase(true, pendingCount2 == 1);
            } else if ((prevGameState & 4) != 0) {
                // pendingCount picks the step, and each update runs one step. Step 9 and any step
                // above 17 do nothing but still advance.
                switch (pendingCount) {
                    case 0:
                        unloadLevel(true);
                        GameCanvas.setSlot(false, 50, 8);
                        GameCanvas.setSlot(false, 52, 10);
                        GameCanvas.setSlot(false, 54, 12);
                        GameCanvas.setSlot(false, 56, 14);
                        GameCanvas.setSlot(false, 53, 11);
                        break;
                    case 1: {
                        GameCanvas.loadTrack(musicTrack, 2);
                        GameCanvas.loadResource("/8");
                        // Block 0 is read as one sequential stream. Every loop below consumes a
                        // fixed shape, so reordering or resizing any of them misaligns all later
                        // reads.
                        GameCanvas.selectBlock(0);
                        int totalCount = GameCanvas.readUnsignedByte() & 0xFF;
                        collisionMap = new short[totalCount][];
                        doorTable = new short[totalCount];
                        cellFlags2 = new short[totalCount + 1];
                        cellFlags = new byte[totalCount][][];
                        for (int j = 0; j < totalCount; ++j) {
                            for (int k = 0; k < 1; ++k) {
                                doorTable[j + k] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < totalCount; ++k) {
                            int count = GameCanvas.readUnsignedByte() & 0xFF;
                            // Each entry has 10 values: nine unsigned bytes, then one short at
                            // position 9. For example, a count of 2 gives 20 values with shorts at
                            // 9 and 19.
                            collisionMap[k] = new short[count * 10];
                            cellFlags2[k] = (short) count;
                            cellFlags[k] = new byte[count][];
                            for (int m = 0; m < collisionMap[k].length; ++m) {
                                if (m % 10 == 9) {
                                    collisionMap[k][m] = (short) GameCanvas.readShort();
                                    continue;
                                }
                                collisionMap[k][m] = (short) (GameCanvas.readUnsignedByte() & 0xFF);
                            }
                        }
                        // The extra last slot holds the total over all groups
                        for (int k = 0; k < totalCount; ++k) {
                            cellFlags2[totalCount] += cellFlags2[k];
                        }
                        for (int k = 0; k < totalCount; ++k) {
                            // These loops use the per-group counts sized above, so this pass must
                            // follow the entry pass.
                            for (int m = 0; m < cellFlags[k].length; ++m) {
                                int n = GameCanvas.readUnsignedByte() & 0xFF;
                                cellFlags[k][m] = new byte[n];
                                for (int p = 0; p < n; ++p) {
                                    cellFlags[k][m][p] = (byte) GameCanvas.readUnsignedByte();
                                }
                            }
                        }
                        int recordCount = GameCanvas.readUnsignedByte() & 0xFF;
                        // Each record is eight signed bytes, and readers index a record as index
                        // << 3.
                        recordTable = new short[recordCount << 3];
                        for (int k = 0; k < recordTable.length; ++k) {
                            recordTable[k] = (short) readSignedByte();
                        }
                        int enemyCount = GameCanvas.readUnsignedByte() & 0xFF;
                        enemyTable = new short[enemyCount][];
                        unitTable = new short[enemyCount * 3];
                        chestTable = new short[enemyCount];
                        for (int k = 0; k < enemyCount; ++k) {
                            for (int r = 0; r < 1; ++r) {
                                chestTable[k + r] = (short) GameCanvas.readShort();
                            }
                        }
                        // Values come in triples: positions 0 and 2 are shorts and position 1 is a
                        // signed byte. dotOffsets, fieldCells and costTable2 use the same layout.
                        for (int k = 0; k < unitTable.length; ++k) {
                            if (k % 3 == 1) {
                                unitTable[k] = (short) readSignedByte();
                                continue;
                            }
                            unitTable[k] = (short) GameCanvas.readShort();
                        }
                        for (int k = 0; k < enemyCount; ++k) {
                            int enemyTableSize = GameCanvas.readUnsignedByte() & 0xFF;
                            enemyTable[k] = new short[enemyTableSize * 3];
                            for (int t = 0; t < enemyTable[k].length; ++t) {
                                enemyTable[k][t] = (short) (GameCanvas.readUnsignedByte() & 0xFF);
                            }
                        }
                        int frameCount = GameCanvas.readUnsignedByte() & 0xFF;
                        // There is one more column than there are enemies.
                        cellCodes = new byte[frameCount][enemyCount + 1];
                        laneCounts = new byte[frameCount];
                        dotOffsets = new short[frameCount * 3];
                        fieldCells = new short[frameCount][enemyCount * 3];
                        costTable2 = new short[frameCount][];
                        byteTable = new byte[frameCount][];
                        saveIndex = new byte[frameCount][];
                        laneData = new int[frameCount][][];
                        bossTable = new short[frameCount];
                        eventTable = new short[frameCount][];
                        for (int k = 0; k < frameCount; ++k) {
                            for (int u = 0; u < 1; ++u) {
                                bossTable[k + u] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            for (int v = 0; v < enemyCount + 1; ++v) {
                                cellCodes[k][v] = (byte) GameCanvas.readUnsignedByte();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            laneCounts[k] = (byte) GameCanvas.readUnsignedByte();
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            // laneCounts holds bytes, so a count above 127 reads back negative and
                            // this allocation throws. Lane counts in the file must stay within
                            // 0..127.
                            eventTable[k] = new short[laneCounts[k]];
                            for (int w = 0; w < eventTable[k].length; ++w) {
                                eventTable[k][w] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < dotOffsets.length; ++k) {
                            if (k % 3 == 1) {
                                dotOffsets[k] = (short) readSignedByte();
                                continue;
                            }
                            dotOffsets[k] = (short) GameCanvas.readShort();
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            for (int x = 0; x < fieldCells[k].length; ++x) {
                                if (x % 3 == 1) {
                                    fieldCells[k][x] = (short) readSignedByte();
                                    continue;
                                }
                                fieldCells[k][x] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            costTable2[k] = new short[laneCounts[k] * 3];
                            for (int y = 0; y < costTable2[k].length; ++y) {
                                if (y % 3 == 1) {
                                    costTable2[k][y] = (short) readSignedByte();
                                    continue;
                                }
                                costTable2[k][y] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            byteTable[k] = new byte[laneCounts[k]];
                            for (int z = 0; z < byteTable[k].length; ++z) {
                                byteTable[k][z] = (byte) GameCanvas.readUnsignedByte();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            saveIndex[k] = new byte[laneCounts[k]];
                            for (int w1 = 0; w1 < saveIndex[k].length; ++w1) {
                                saveIndex[k][w1] = (byte) GameCanvas.readUnsignedByte();
                            }
                        }
                        for (int k = 0; k < frameCount; ++k) {
                            laneData[k] = new int[laneCounts[k]][];
                            for (int w2 = 0; w2 < laneData[k].length; ++w2) {
                                int mbCount = GameCanvas.readUnsignedByte() & 0xFF;
                                laneData[k][w2] = new int[mbCount * 13];
                                for (int w3 = 0; w3 < laneData[k][w2].length; ++w3) {
                                    // Each entry has 13 values: 0 to 8 are signed bytes, 9 and 10
                                    // are shorts, 11 and 12 are ints.
                                    if (w3 % 13 == 11 || w3 % 13 == 12) {
                                        laneData[k][w2][w3] = GameCanvas.readInt();
                                        continue;
                                    }
                                    if (w3 % 13 == 9 || w3 % 13 == 10) {
                                        laneData[k][w2][w3] = GameCanvas.readShort();
                                        continue;
                                    }
                                    laneData[k][w2][w3] = readSignedByte();
                                }
                            }
                        }
                        int mpCount = GameCanvas.readUnsignedByte() & 0xFF;
                        frameTable = new short[mpCount][];
                        hintTable = new short[mpCount];
                        for (int w4 = 0; w4 < mpCount; ++w4) {
                            for (int w5 = 0; w5 < 1; ++w5) {
                                hintTable[w4 + w5] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int w4 = 0; w4 < mpCount; ++w4) {
                            int mpEntryCount = GameCanvas.readUnsignedByte() & 0xFF;
                            frameTable[w4] = new short[mpEntryCount * 5];
                            for (int w6 = 0; w6 < frameTable[w4].length; ++w6) {
                                // Each entry has five values, with a short in the last place.
                                if (w6 % 5 == 4) {
                                    frameTable[w4][w6] = (short) GameCanvas.readShort();
                                    continue;
                                }
                                frameTable[w4][w6] = (short) (GameCanvas.readUnsignedByte() & 0xFF);
                            }
                        }
                        GameCanvas.flushLoad();
                        loadUnitTable();
                        // These tables are indexed by block id and by record type, so both must
                        // stay within 0..8.
                        tableData = new int[9][][];
                        unitCosts = new int[9][][];
                        unitCounts = new int[9][];
                        rowData = new int[9][][];
                        rowLengths = new int[9][];
                        tileTables = new int[9][][];
                        rowCounts = new int[9][];
                        nameIds = new int[9][];
                        statAttackIds = new int[9][];
                        statDefenseIds = new int[9][];
                        rangeValues = new int[9][];
                        speedValues = new int[9][];
                        pitTable = new int[9][];
                        tireTable = new int[9][];
                        fuelTable = new int[9][];
                        gearTable = new int[9][];
                        damageTable = new int[9][];
                        GameCanvas.loadResource("/18");
                        // Each record spans 8 entries; entry 1 is its data block, -1 for none
                        for (int index = 0; index < recordTable.length / 8; ++index) {
                            short topId;
                            if ((topId = recordTable[(index << 3) + 1]) != -1) {
                                GameCanvas.selectBlock(topId);
                                int infoCount = GameCanvas.readUnsignedByte() & 0xFF;
                                nameIds[topId] = new int[infoCount];
                                statAttackIds[topId] = new int[infoCount];
                                statDefenseIds[topId] = new int[infoCount];
                                rangeValues[topId] = new int[infoCount];
                                speedValues[topId] = new int[infoCount];
                                pitTable[topId] = new int[infoCount];
                                tireTable[topId] = new int[infoCount];
                                fuelTable[topId] = new int[infoCount];
                                gearTable[topId] = new int[infoCount];
                                damageTable[topId] = new int[infoCount];
                                // These are ten parallel arrays, one value per info entry, read
                                // field by field in file order.
                                for (int z1 = 0; z1 < infoCount; ++z1) {
                                    nameIds[topId][z1] = GameCanvas.readShort();
                                    statAttackIds[topId][z1] = GameCanvas.readShort();
                                    statDefenseIds[topId][z1] = GameCanvas.readShort();
                                    rangeValues[topId][z1] = GameCanvas.readUnsignedByte() & 0xFF;
                                    speedValues[topId][z1] = GameCanvas.readInt();
                                    pitTable[topId][z1] = readSignedByte();
                                    tireTable[topId][z1] = readSignedByte();
                                    fuelTable[topId][z1] = GameCanvas.readUnsignedByte() & 0xFF;
                                    gearTable[topId][z1] = GameCanvas.readShort();
                                    damageTable[topId][z1] = GameCanvas.readUnsignedByte() & 0xFF;
                                }
                                int wgCount = GameCanvas.readUnsignedByte() & 0xFF;
                                tableData[topId] = new int[wgCount][18];
                                unitCosts[topId] = new int[wgCount][];
                                unitCounts[topId] = new int[wgCount];
                                rowData[topId] = new int[wgCount][];
                                rowLengths[topId] = new int[wgCount];
                                tileTables[topId] = new int[wgCount][];
                                rowCounts[topId] = new int[wgCount];
                                for (int z2 = 0; z2 < wgCount; ++z2) {
                                    tableData[topId][z2][0] = GameCanvas.readUnsignedByte() & 0xFF;
                                    tableData[topId][z2][1] = readSignedInt();
                                    tableData[topId][z2][2] = readSignedInt();
                                    tableData[topId][z2][3] = readSignedInt();
                                    tableData[topId][z2][4] = GameCanvas.readUnsignedByte() & 0xFF;
                                    tableData[topId][z2][5] = GameCanvas.readUnsignedByte() & 0xFF;
                                    tableData[topId][z2][6] = readSignedShort();
                                    tableData[topId][z2][7] = readSignedShort();
                                    tableData[topId][z2][8] = readSignedByte();
                                    tableData[topId][z2][9] = readSignedByte();
                                    tableData[topId][z2][10] = readSignedByte();
                                    tableData[topId][z2][11] = readSignedByte();
                                    tableData[topId][z2][12] = GameCanvas.readShort();
                                    tableData[topId][z2][13] = readSignedByte();
                                    tableData[topId][z2][14] = readSignedByte();
                                    tableData[topId][z2][15] = GameCanvas.readUnsignedByte() & 0xFF;
                                    tableData[topId][z2][16] = GameCanvas.readUnsignedByte() & 0xFF;
                                    tableData[topId][z2][17] = GameCanvas.readUnsignedByte() & 0xFF;
                                    int costCount = GameCanvas.readUnsignedByte() & 0xFF;
                                    unitCounts[topId][z2] = costCount;
                                    unitCosts[topId][z2] = new int[costCount * 3];
                                    for (int z3 = 0; z3 < costCount; ++z3) {
                                        unitCosts[topId][z2][z3 * 3] = GameCanvas.readShort();
                                        unitCosts[topId][z2][z3 * 3 + 1] = GameCanvas.readUnsignedByte() & 0xFF;
                                        unitCosts[topId][z2][z3 * 3 + 2] = GameCanvas.readShort();
                                    }
                                    int moveCount = GameCanvas.readUnsignedByte() & 0xFF;
                                    rowLengths[topId][z2] = moveCount;
                                    rowData[topId][z2] = new int[moveCount * 6];
                                    for (int z4 = 0; z4 < moveCount; ++z4) {
                                        rowData[topId][z2][z4 * 6] = GameCanvas.readUnsignedByte() & 0xFF;
                                        rowData[topId][z2][z4 * 6 + 1] = (short) GameCanvas.readShort();
                                        rowData[topId][z2][z4 * 6 + 2] = GameCanvas.readUnsignedByte() & 0xFF;
                                        rowData[topId][z2][z4 * 6 + 3] = (short) GameCanvas.readShort();
                                        rowData[topId][z2][z4 * 6 + 4] = (short) GameCanvas.readShort();
                                        // Slot 5 is not read from the file and starts at 0.
                                        rowData[topId][z2][z4 * 6 + 5] = 0;
                                    }
                                    // These entries are read and skipped
                                    int skippedCount;
                                    if ((skippedCount = GameCanvas.readUnsignedByte() & 0xFF) > 0) {
                                        for (int z5 = 0; z5 < skippedCount; ++z5) {
                                            GameCanvas.readUnsignedByte();
                                            GameCanvas.readShort();
                                            GameCanvas.readShort();
                                            GameCanvas.readShort();
                                        }
                                    }
                                    int tileCount;
                                    // With no tiles, rowCounts stays 0 and the tileTables entry
                                    // stays null.
                                    if ((tileCount = GameCanvas.readUnsignedByte() & 0xFF) > 0) {
                                        rowCounts[topId][z2] = tileCount;
                                        tileTables[topId][z2] = new int[tileCount];
                                        for (int z6 = 0; z6 < tileCount; ++z6) {
                                            tileTables[topId][z2][z6] = GameCanvas.readShort();
                                        }
                                    }
                                    int gwType = getRecordType(index);
                                    if (gridData == null) {
                                        gridData = new short[9][][];
                                    }
                                    // The size comes from the first record of each type only, so
                                    // later records of the same type must not have more entries.
                                    if (gridData[gwType] == null) {
                                        gridData[gwType] = new short[wgCount][];
                                    }
                                    int gridCount;
                                    // With a grid count of 0 or less, the entry stays null.
                                    if ((gridCount = readSignedShort()) > 0) {
                                        gridData[gwType][z2] = new short[gridCount];
                                        for (int z7 = 0; z7 < gridCount; ++z7) {
                                            gridData[gwType][z2][z7] = (short) readSignedShort();
                                        }
                                    }
                                }
                            }
                        }
                        GameCanvas.flushLoad();
                        for (int index = 0; index < recordTable.length / 8; ++index) {
                            int recordType = getRecordType(index);
                            // The scale depends only on the two heights, so every record gets the
                            // same factor.
                            int scale = GameCanvas.scaleFactor(halfMaxHeight, startHeight);
                            // The resource is opened and flushed once per record. Records that
                            // share a type rebuild the same three tables.
                            GameCanvas.loadResource("/17");
                            GameCanvas.selectBlock(recordType);
                            if (edgeTables == null) {
                                edgeTables = new int[9][3][];
                            }
                            edgeTables[recordType][0] = new int[36];
                            edgeTables[recordType][1] = new int[36];
                            edgeTables[recordType][2] = new int[36];
                            for (int z8 = 0; z8 < 36; ++z8) {
                                edgeTables[recordType][0][z8] = GameCanvas.readShort();
                                int firstValue = readSignedByte();
                                // Shifting by 12 turns the signed byte into 12-bit fixed point,
                                // where 4096 is 1.0, before scaling. A value of 3 becomes 12288.
                                edgeTables[recordType][1][z8] = GameCanvas.multiplyFixed(firstValue << 12, scale);
                                int secondValue = readSignedByte();
                                edgeTables[recordType][2][z8] = GameCanvas.multiplyFixed(secondValue << 12, scale);
                            }
                            GameCanvas.flushLoad();
                        }
                        // The career arrays are created only when null, so they survive later
                        // loads and keep their contents.
                        if (careerBlobs == null) {
                            careerBlobs = new byte[getRecordCount()][frameTable.length];
                        }
                        costEnabled = true;
                        if (careerIntsA == null) {
                            careerIntsA = new int[recordTable.length / 8 << 1];
                            for (int index = 0; index < careerIntsA.length; index += 2) {
                                // Even slots get the speed converted from thousandths to 12-bit
                                // fixed point. For example, 2500 gives 2500 * 4096 / 1000 = 10240,
                                // which is 2.5. The shift overflows for values of 524288 or more.
                                careerIntsA[index] = (speedValues[getRecordType(index / 2)][0] << 12) / 1000;
                            }
                        }
                        if (bestTimes == null) {
                            int n4 = 0;
                            for (int index = 0; index < enemyTable.length; ++index) {
                                n4 += getSpawnCount(index);
                            }
                            // This holds two ints per spawn, summed over all enemies.
                            bestTimes = new int[n4 << 1];
                        }
                        if (careerGrid == null) {
                            careerGrid = new int[laneData.length][][];
                            for (int index = 0; index < laneData.length; ++index) {
                                careerGrid[index] = new int[laneCounts[index]][];
                                for (int n5 = 0; n5 < laneCounts[index]; ++n5) {
                                    int gridCount = getPartCount(index, n5);
                                    careerGrid[index][n5] = new int[gridCount * 3];
                                }
                            }
                        }
                        finishLoad();
                        break;
                    }
                    case 2:
                        GameCanvas.loadResource("/13");
                        arrowImages[0] = loadImage(0);
                        GameCanvas.flushLoad();
                        mapIndexTable = Sprite.pixelBuffer;
                        // 3480 is 348 × 10, the pixel count of the strip built below. This
                        // overwrites the start of the shared pixel buffer.
                        for (int i = 0; i < 3480; i++) {
                            mapIndexTable[i] = -872415232;
                        }
                        // With alpha processing on, each int is taken as an ARGB pixel, so the
                        // strip is one uniform color.
                        backImage = Image.createRGBImage(mapIndexTable, 348, 10, true);
                        break;
                    case 3:
                        setFlagValue(1, 1, true, true);
                        if (sprites[2] == null) {
                            setFlagValue(2, 1, true, true);
                        }
                        setFlagValue(5, 1, true, true);
                        setFlagValue(6, 3, true, true);
                        setFlagValue(3, 1, true, true);
                        setFlagValue(14, 1, false, false);
                        setFlagValue(34, 1, true, true);
                        setFlagValue(9, 1, true, true);
                        setFlagValue(10, 1, true, true);
                        setFlagValue(15, 1, true, true);
                        setFlagValue(16, 1, true, true);
                        setFlagValue(17, 15, true, true);
                        for (int i = 0; i < getRecordCount(); i++) {
                            setFlagValue(getUnitType(i), 1, false, false);
                        }
                        cursor = 0;
                        GameCanvas.loadResource("/12");
                        break;
                    case 4:
                        // Loads one flagged sprite per step; the step repeats until all are done
                        while (cursor < 66 && !flagSet[cursor]) {
                            cursor++;
                            skipCount++;
                        }
                        if (cursor < 66) {
                            // Only slots 47 and up are loaded from this resource. The lower slots
                            // flagged in step 3 are loaded from their own resources in step 5.
                            if (cursor >= 47) {
                                loadSprite(cursor, false);
                            }
                            cursor++;
                            // This cancels the step advance made after the switch, so step 4 runs
                            // again on the next update. It repeats until the scan passes slot 65.
                            // Unflagged slots passed on the way still add to progress.
                            pendingCount--;
                            break;
                        }
                        cursor = 0;
                        break;
                    case 5:
                        GameCanvas.flushLoad();
                        for (int i = 0; i < getRecordCount(); i++) {
                            int id2;
                            if ((id2 = getUnitType(i)) >= 0) {
                                // Unit-type slots are unflagged here so the drawing scan in step 6
                                // passes over them. Step 8 prepares them instead.
                                flagSet[id2] = false;
                            }
                        }
                        GameCanvas.loadResource("/11");
                        loadSprite(1, false);
                        loadSprite(5, false);
                        loadSprite(6, false);
                        loadSprite(3, false);
                        loadSprite(14, false);
                        if (sprites[2] == null) {
                            loadSprite(2, false);
                        }
                        loadSprite(15, false);
                        loadSprite(16, false);
                        loadSprite(17, false);
                        GameCanvas.flushLoad();
                        GameCanvas.loadResource("/6");
                        loadSprite(34, false);
                        loadSprite(9, false);
                        loadSprite(10, false);
                        GameCanvas.flushLoad();
                        cursor = 0;
                        break;
                    case 6:
                        while (cursor < 66 && !flagSet[cursor]) {
                            cursor++;
                            skipCount++;
                        }
                        if (cursor < 66) {
                            int spriteIdx;
                            if (cursor >= 47 && (spriteIdx = cursor) >= 0) {
                                Sprite sprite = sprites[spriteIdx];
                                int fl;
                                // Bit 16 gates all drawing and bit 17 asks for a frame advance.
                                // The low 16 bits pick the cells to draw, one per set bit. For
                                // example, 0x30005 draws cells 0 and 2 and then advances, while
                                // 0x10000 draws cell 0 only.
                                boolean visible = ((fl = flagValues[spriteIdx]) & 0x10000) != 0;
                                boolean advance = (fl & 0x20000) != 0;
                                int layerBits = fl & 0xffff;
                                // The loop stops once no higher bit remains, so it makes at most
                                // 16 passes.
                                for (int k = 0; layerBits >> k != 0; k++) {
                                    if ((layerBits >> k & 1) != 0 && visible) {
                                        sprite.drawCell(k, 0, -1, -1);
                                    }
                                }
                                if (layerBits == 0 && visible) {
                                    sprite.drawCell(0, 0, -1, -1);
                                }
                                if (visible && advance) {
                                    sprite.nextFrame();
                                }
                            }
                            flagSet[cursor] = false;
                            cursor++;
                            // This uses the same repeat as step 4: the decrement cancels the
                            // advance, so each call handles one flagged slot. Clearing the flag
                            // lets the scan move past it.
                            pendingCount--;
                            break;
                        }
                        cursor = 0;
                        break;
                    case 7:
                        sprites[14].setAnimMode(0, 1);
                        sprites[14].drawCell(0, 0, -1, -1);
                        sprites[14].nextFrame();
                        break;
                    case 8:
                        for (int i = 0; i < getRecordCount(); i++) {
                            int id3;
                            if ((id3 = getUnitType(i)) >= 0) {
                                SpriteCache.loadFrame(id3, 32);
                                sprites[id3].nextFrame();
                            }
                        }
                        break;
                    case 10:
                        GameCanvas.loadResource("/5");
                        break;
                    case 11:
                        if (widgets[0] == null) {
                            widgets[0] = buildSprite(0, 3, 255, true, true);
                        }
                        if (widgets[2] == null) {
                            widgets[2] = buildSprite(2, 15, 255, true, true);
                        }
                        break;
                    case 12: {
                        short[] pal0 = (short[]) GameCanvas.readData(4);
                        widgets[0].setPalette(pal0);
                        short[] pal2 = (short[]) GameCanvas.readData(6);
                        widgets[2].setPalette(pal2);
                        break;
                    }
                    case 13:
                        GameCanvas.flushLoad();
                        break;
                    case 14:
                        setSlotFlag(4, false);
                        setSlotFlag(14, false);
                        setSlotFlag(13, false);
                        GameCanvas.loadResource("/10");
                        break;
                    case 15:
                        advanceSlot();
                        break;
                    case 16:
                        GameCanvas.flushLoad();
                        writeSaveSlot(0, 4, 0);
                        break;
                    case 17:
                        PlayerData.paintScreen(GloftREDR.instance, GameCanvas.backBuffer, 348, 240);
                        savedState = new int[20];
                        savedState[0] = 0;
                        savedState[1] = 21;
                        savedState[2] = 32;
                        savedState[3] = 23;
                        savedState[4] = 24;
                        savedState[5] = 25;
                        savedState[16] = 0;
                        savedState[18] = 25;
                        savedState[19] = 26;
                        savedState[10] = 23;
                        savedState[12] = 24;
                        savedState[11] = 25;
                        break;
                    default:
                        break;
                }
            }
            if (!soundOn) {
                skipCount++;
                // When a phase's steps are done, clear its bit and go on with the next one
                if (++pendingCount >= energy) {
                    // When a phase ends, progress snaps to the total, whatever the skipped slots
                    // added.
                    skipCount = score;
                    if ((prevGameState & 2) != 0) {
                        prevGameState &= ~2;
                    } else if ((prevGameState & 4) != 0) {
                        prevGameState &= ~4;
                    } else if ((prevGameState & 8) != 0) {
                        prevGameState &= ~8;
                    }
                    // With every phase bit clear, loading is over. soundOn then enables input and
                    // the finished footer.
                    if (prevGameState == 0) {
                        soundOn = true;
                    } else {
                        pendingCount = 0;
                        // The next pending phase starts at step 0 with its own step count.
                        energy = keyFlagsToMask(prevGameState);
                    }
                }
            }
            if (soundOn) {
                // This converts frame time from milliseconds to seconds in 12-bit fixed point. For
                // example, 50 ms gives 50 * 4096 / 1000 = 204.
                updateTimer((GameCanvas.frameTime << 12) / 1000);
                dirty = true;
                int action;
                // Input is taken only after loading has finished.
                if ((action = GameCanvas.pollAction()) == 5 || action == 11) {
                    switchState(cursorY);
                }
            }
        }
        if (msg == 2) {
            // This is captured before the repaint clears dirty. The background, texts and captions
            // are drawn only when it is set, but the map and bar below are drawn on every paint.
            boolean updated = dirty | GameCanvas.forceRedraw;
            GameCanvas.computeCells(0, 0, 348, 240);
            if (updated) {
                GameCanvas.screenGraphics.setColor(11383996);
                GameCanvas.screenGraphics.fillRect(0, 0, 348, 240);
                if ((cursorX2 & 2) == 0 && (cursorX2 & 8) == 0) {
                    if ((cursorX2 & 4) != 0) {
                        widgets[1].setFontStyle(2);
                        short[] lines = widgets[1].wrapText(statusText, 333);
                        widgets[1].alignMode = 4;
                        widgets[1].drawTextWrapped(GameCanvas.screenGraphics, statusText, lines, 174, 120, 0, -1, 3, -1);
                        widgets[1].finishDraw();
                    }
                } else if (pendingCount2 == 1) {
                    int dx;
                    int dy;
                    // More than four spawn markers use a wider start offset. Numbers are 32 px
                    // apart: five land at x 94, 126, 158, 190 and 222, four at 125, 157, 189 and
                    // 221.
                    if (getSpawnCount(ctxIndex) > 4) {
                        dx = -80;
                        dy = 15;
                        sprites[4].paintFrame(GameCanvas.screenGraphics, 10, 174, 20, 0, 0, 0);
                        sprites[4].paintFrame(GameCanvas.screenGraphics, 12 + careerStage2, 174, 20, 0, 0, 0);
                    } else {
                        dx = -49;
                        dy = 12;
                        sprites[4].paintFrame(GameCanvas.screenGraphics, 11, 174, 20, 0, 0, 0);
                        sprites[4].paintFrame(GameCanvas.screenGraphics, 13 + careerStage2, 174, 20, 0, 0, 0);
                    }
                    int x2 = 174;
                    for (int i = 0; i < getSpawnCount(ctxIndex); i++) {
                        widgets[1].setFontStyle(1);
                        widgets[1].drawString(GameCanvas.screenGraphics, String.valueOf(i + 1), x2 + dx, dy + 20, 3, true);
                        if (isBitSet(ctxIndex, i)) {
                            sprites[4].paintFrame(GameCanvas.screenGraphics, 19, x2 + dx + 10, dy + 20 + 8, 0, 0, 0);
                        }
                        x2 += 32;
                    }
                    // The shared buffer is cleared first. The level number is shown 1-based, and
                    // only when there is more than one level.
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(carNames[currentIndex]);
                    if (levelCount > 1) {
                        textBuffer.append(" ");
                        textBuffer.append(String.valueOf(levelNumber + 1));
                    }
                    widgets[1].setFontStyle(2);
                    widgets[1].drawString(GameCanvas.screenGraphics, textBuffer.toString(), 174, 70, 17, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, labels[currentIndex], 174, 90, 17, true);
                    widgets[1].setFontStyle(2);
                    short[] lines = widgets[1].wrapText(carDescriptions[currentIndex], 300);
                    widgets[1].alignMode = 4;
                    widgets[1].drawTextWrapped(GameCanvas.screenGraphics, carDescriptions[currentIndex], lines, 174, 155, 0, -1, 3, -1);
                    widgets[1].finishDraw();
                } else {
                    widgets[1].setFontStyle(2);
                    widgets[1].drawString(GameCanvas.screenGraphics, carNames[currentIndex], 265, 20, 17, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, labels[currentIndex], 265, 40, 17, true);
                    sprites[34].paintFrame(GameCanvas.screenGraphics, gearAux[currentIndex], 40, 25, 0, 0, 0);
                    widgets[1].drawString(GameCanvas.screenGraphics, captionA, 125, 120, 20, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, attackText, 245, 120, 17, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, captionB, 125, 145, 20, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, hudLabelD, 245, 145, 17, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, captionC, 125, 170, 20, true);
                    widgets[1].drawString(GameCanvas.screenGraphics, hudLabelF, 245, 170, 17, true);
                }
                widgets[1].setFontStyle(2);
                if (soundOn) {
                    if (isPhaseActive()) {
                        widgets[1].drawString(GameCanvas.screenGraphics, headerText, 16, 198, 20, true);
                    }
                } else {
                    widgets[1].drawString(GameCanvas.screenGraphics, nameText, 16, 198, 20, true);
                }
                dirty = false;
            }
            // A total of 0 is replaced by 100, so the bar division never divides by zero.
            int total = score == 0 ? 100 : score;
            if (((cursorX2 & 2) != 0 || (cursorX2 & 8) != 0) && pendingCount2 != 1) {
                byte mapFrame = gearFlags[currentIndex];
                int mapFrameX = sprites[14].getFrameX(mapFrame);
                int mapFrameY = sprites[14].getFrameY(mapFrame);
                int mapFrameW = sprites[14].getFrameWidth(mapFrame);
                int mapFrameH = sprites[14].getFrameHeight(mapFrame);
                GameCanvas.screenGraphics.setColor(11383996);
                // The frame's own box is filled first, because the full background is not redrawn
                // on every paint.
                GameCanvas.screenGraphics.fillRect(mapFrameX + 210, mapFrameY + 60, mapFrameW, mapFrameH);
                sprites[14].paintFrame(GameCanvas.screenGraphics, mapFrame, 210, 60, 0, 0, 0);
                if (miniMapData != null) {
                    // Trace the route on the map up to the current progress
                    int prevX = mapFrameX + 210 + miniMapData[1] + 2;
                    int prevY = mapFrameY + 60 + miniMapData[2] + 2;
                    // The trace is not drawn once progress equals the total while a phase is
                    // active.
                    if (skipCount != score || !isPhaseActive()) {
                        for (int v1 = 1; v1 <= skipCount; ++v1) {
                            // Each progress step is mapped to a route point; miniMapData holds
                            // triples with x at 1 and y at 2. For example, 31 points, total 268
                            // and step 134 give 134 * 30 / 268 = 15. score is non-zero whenever
                            // init saw bit 2 or 8, and this block requires one of them.
                            int idx = v1 * (miniMapData.length / 3 - 1) / score;
                            int pointX = mapFrameX + 210 + miniMapData[idx * 3 + 1] + 2;
                            int pointY = mapFrameY + 60 + miniMapData[idx * 3 + 2] + 2;
                            GameCanvas.screenGraphics.setColor(16711680);
                            GameCanvas.drawLine(pointX, pointY, prevX, prevY);
                            prevX = pointX;
                            prevY = pointY;
                        }
                    }
                }
            }
            Sprite bar = sprites[33];
            int barWidth = bar.getFrameWidth(0);
            int barHeight = bar.getFrameHeight(0);
            int filled;
            // The fill is 400 * progress / total, capped at 400. For example, 134 of 268 gives
            // 200.
            if ((filled = 400 * skipCount / total) > 400) {
                filled = 400;
            }
            GameCanvas.screenGraphics.setColor(8491162);
            GameCanvas.fillBackground(0, 213, 348, 13);
            // The clip is limited to the bar strip so tiles past either end are cut off. The
            // full-screen clip is restored afterwards.
            GameCanvas.computeCells(1, 214, 346, barHeight);
            bar.paintFrame(GameCanvas.screenGraphics, 1, filled + 1, 214, 0, 0, 0);
            // Frame 1 marks the end of the fill, and frame 0 is tiled leftward from it in
            // frame-width steps down to x 1.
            for (int x = filled + 1; x >= 1; x -= barWidth) {
                bar.paintFrame(GameCanvas.screenGraphics, 0, x, 214, 0, 0, 0);
            }
            GameCanvas.computeCells(0, 0, 348, 240);
        }
    }
}
