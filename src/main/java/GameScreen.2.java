import javax.microedition.lcdui.Image;

/**
 * All state is static and shared between scenes. Scenes pass data through these fields, for
 * example pendingAction before switching to 11 or 12.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {
    /**
     * Selects the case run by handleState; ids without a case do nothing.
     */
    static int sceneId;
    private static boolean suspended;
    private static int elapsedTicks;
    private static int[] scoreTable;
    /**
     * Set to 20 or 24 just before switching to scenes 11 and 12.
     */
    private static int pendingAction;
    private static String[] labelTexts;
    private static short[] cellValues;
    private static int cursor2;
    /**
     * Indexed by scene id and allocated with 53 entries in scene 1.
     */
    private static short[] savedCursors;
    private static int defaultAction;
    private static int focusIndex;
    private static int[] panelFrameIds = {221, 222, 224, 219, 223, 220};
    static int currentSlot;
    private static String statusText;
    private static String titleText;
    private static boolean hasExtraLayer;
    private static boolean bonusActive;
    /**
     * keyMapFrom and keyMapTo both hold seven entries.
     */
    private static int[] keyMapFrom = {51, 49, 62, 58, 59, 94, 69};
    private static int[] keyMapTo = {17, 19, 50, 30, 31, 32, 7};
    private static int lastTab = 0;
    private static int[] arrowFrames = {14, 15};
    private static boolean autoAdvance;
    private static int[] cursorPositions2;
    private static int pageStart;
    private static int pageEnd;
    private static String captionA;
    private static String attackText;
    private static String captionB;
    private static String hudLabelD;
    private static String captionC;
    private static String hudLabelF;
    private static String armorText;
    private static int frameTick;
    private static int scrollDelay;
    private static int scrollDirection;
    private static int initialValue = 0;
    private static int[] labelIds = {339, 340, 341, 343, 342, 344};
    private static int[] iconIds = {20, 21, 24, 23, 25, 28};
    private static int[] neighborTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
    private static boolean musicOn;
    private static int previousItem;
    private static int currentItem;
    private static int previousValue;
    private static int currentValue;
    private static boolean allUnlocked;
    /**
     * Read as ratios to costTable[0], as in the reward scaling of scene 36.
     */
    private static int[] costTable = {100, 80, 60};
    private static int upgradeCategory;
    private static int scrollTop;
    private static boolean compactView;
    private static int[] menuTextIds = {15, 17, 18, 417};
    private static boolean hasSaved;
    private static int[] promptTextIds = {421, 422};
    private static int[] orderTable = {1, 6, 2, 3, 7, 9};
    private static int[] frameMap = {-1, 9, 34, 35, 8, 7};
    private static int actionCode;
    /**
     * 0 means write on the next update, a positive value counts down, and -1 means already written
     * this visit.
     */
    private static int saveDelay = 0;
    private static int[] iconFrames = {87, 133, 90, 91};
    /**
     * The three thresholds are 2048, 4096 and 6144 on animProgress's scale of 4096 per 1000 units
     * of frameDelta. The score lines therefore appear after 500, 1000 and 1500 units.
     */
    private static int milestoneLow = 2048;
    private static int milestoneMid = 4096;
    private static int milestoneHigh = 6144;
    private static int levelIndex;
    private static int displayedScore;
    private static int animProgress;
    private static boolean effectsOn;
    private static boolean hintsShown;
    private static short[] trackData;
    private static short[] raceData;
    private static short[] itemTable;
    private static byte[] itemFlags;
    private static short[] maskData;
    private static short[][] layoutTable;
    /**
     * The multiplication comes before the division, so only one truncation happens. A fullAngle of
     * 1024 gives 5 here and 2 for singleMargin, so angleUnit need not be twice singleMargin.
     */
    static final int angleUnit = 2 * GameCanvas.fullAngle / 360;
    static final int singleMargin = 1 * GameCanvas.fullAngle / 360;
    static final int maxTilt;
    static final int tiltStep;
    private static int[] curveTable;
    static final int limitX;
    static final int limitY;
    static final int depthLimit;
    private static int frameIndex;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int[] widthTable;
    private static int[] heightTable;
    private static int[] posXTable;
    private static int[] posYTable;
    static final int roadSegments;
    static final int roadLanes;
    static final int horizonY;
    static final int roadTop;
    static final int roadBottom;
    private static int[] laneOffsets;
    static int playerX;
    static int playerY;
    static int playerSpeed;
    private static boolean firstRun;
    static boolean forceRedraw;
    private static int totalRaces;
    private static int totalWins;
    private static int totalPoints;
    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static String[] labels;
    private static byte[] gearFlags;
    private static byte[] gearAux;
    private static byte[] carIds;
    private static String[] carNames;
    private static String[] carDescriptions;
    private static byte[] costs;
    static int currentIndex;
    private static int trackId;
    private static int modeId;
    private static int finishPlace;
    private static int entryMode;
    private static int[] slotStates;
    private static int[] slotScores;
    /**
     * A shared scratch buffer, emptied before reuse. Text taken from it must be drawn before the
     * next formatNumber or append.
     */
    private static StringBuffer textBuffer;
    private static String clockSeparator;
    private static String subtitleText;
    private static String helpText;
    private static String hundredsSep;
    private static String cancelText;
    private static int[] bestTimes;
    private static int[] bestLaps;
    private static int[] bestScores;
    private static int[] unlockCosts;
    private static boolean blinkA;
    private static boolean blinkB;
    private static boolean button3Held;
    private static int[] rewardTable;
    private static int counterH;
    private static int button1OffsetY;
    private static int button1OffsetX;
    private static int rightButtonX;
    private static int button2OffsetX;
    private static int button3OffsetY;
    private static int button3OffsetX;
    private static int defaultLevel;
    private static int availableStars;
    private static int baseScore;
    private static boolean bestFlagA;
    private static boolean bestFlagB;
    private static boolean recordSet;
    private static boolean replayPending;
    private static boolean autoFlag;
    private static boolean menuLocked;
    private static boolean pauseRequested;
    private static boolean raceFinished;
    private static boolean endFlag;
    private static int[] unlockMask;
    private static boolean exitRequested;
    private static String musicTrack;
    private static Image[] arrowImages;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    static Sprite[] cachedSprites;
    private static boolean dirty;
    static int selectedOption;
    static int optionCount;
    private static int[][] nameIds;
    private static int[][] statAttackIds;
    private static int[][] statDefenseIds;
    private static int[][] rangeValues;
    static int[][][] tableData;
    private static int[] lapTimes;
    private static int[] splitTimes;
    private static int currentValue3;
    private static boolean[] flagSet;
    private static int[] flagValues;
    private static byte[] saveBytes;
    private static boolean[] boolFlags;
    static int[] hiddenTiles;
    private static int viewX;
    private static int viewY;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewBottom;
    private static int shakeX;
    private static int shakeY;

    // Scene handler: event 0 enters, 1 updates, 2 paints and 3 leaves the current scene.
    private static void handleState(int event) {
        switch (sceneId) {
            case -1: {
                int kind = event;
                // Only the update event sets exitCode to -1; the other events do nothing.
                if (event == 1) {
                    GameCanvas.exitCode = -1;
                }
                return;
            }
            case 1: {
                int kind = event;
                if (event == 0) {
                    totalRaces = 0;
                    totalWins = 0;
                    totalPoints = 0;
                    markDone(0, false);
                    markDone(0, true);
                    setMask(0);
                    defaultLevel = 0;
                    availableStars = 0;
                    baseScore = 0;
                    firstRun = true;
                    endFlag = true;
                    Racer.assist = true;
                    Racer.altControls = false;
                    musicOn = true;
                    hasSaved = false;
                    // The defaults above are set before loadCareerSettings, so anything it assigns
                    // replaces them. textBuffer and the flag arrays below are allocated only after
                    // it returns.
                    loadCareerSettings();
                    textBuffer = new StringBuffer();
                    flagSet = new boolean[66];
                    flagValues = new int[66];
                    boolFlags = new boolean[588];
                    saveBytes = new byte[15];
                    GameCanvas.loadArchive("/1", 0, 1);
                    GameCanvas.encoding = "UTF-8";
                    arrowImages = new Image[8];
                    widgets = new Sprite[8];
                    sprites = new Sprite[66];
                    cachedSprites = new Sprite[147];
                    initSaveSlots();
                    setFlagBit(false, 1);
                    setFlagBit(false, 0);
                    exitRequested = false;
                    dirty = false;
                    viewX = 0;
                    viewY = 0;
                    scrollX = 0;
                    scrollY = 0;
                    // 348 x 240 is the area every full-screen fill in this class uses, and 174,
                    // 120 is its centre.
                    viewWidth = 348;
                    viewHeight = 240;
                    shakeX = 0;
                    shakeY = 0;
                    // viewBottom is viewY + viewHeight, which is 240 with the values above.
                    viewBottom = 0 + viewHeight;
                    SpriteCache.init(false);
                    SpriteCache.reset();
                    // There is one entry per scene id from 0 to 52, and each scene stores its
                    // cursor at its own id.
                    savedCursors = new short[53];
                }
                // The first update after entry moves to scene 2, where musicTrack is passed to
                // GameCanvas.loadTexts.
                if (kind == 1) {
                    musicTrack = "/EN";
                    changeScene(2);
                }
                return;
            }
            case 2: {
                int kind = event;
                if (event == 0) {
                    GameCanvas.openArchive("/11");
                    sprites[0] = buildSprite(0, 1, 0xFF, true, true);
                    GameCanvas.closeArchive();
                    dirty = true;
                    hasExtraLayer = false;
                    setSelected(-1, -1);
                }
                if (kind == 1) {
                    // Moving to scene 52 needs both 3500 ticks and the loading below. Because this
                    // check comes first, it fires on an update after the one that loaded.
                    if (elapsedTicks > 3500 && hasExtraLayer) {
                        changeScene(52);
                    }
                    // Loading waits until the first paint has cleared dirty, so sprite 0 is on
                    // screen before this branch runs. hasExtraLayer then keeps the branch from
                    // running twice.
                    if (!dirty && !hasExtraLayer) {
                        if (sprites[4] == null || sprites[11] == null
                                || sprites[12] == null || sprites[13] == null
                                || sprites[8] == null) {
                            GameCanvas.openArchive("/11");
                            sprites[4] = buildSprite(4, 1, 0xFF, false, false);
                            sprites[11] = buildSprite(11, 1, 0xFF, true, true);
                            sprites[12] = buildSprite(12, 1, 0xFF, true, true);
                            sprites[13] = buildSprite(13, 1, 0xFF, true, true);
                            sprites[7] = buildSprite(7, 1, 0xFF, true, true);
                            sprites[8] = buildSprite(8, 1, 0xFF, true, true);
                            GameCanvas.closeArchive();
                        }
                        // This shares the Sprite.tileFlags array reference, so both names see the
                        // same elements.
                        hiddenTiles = Sprite.tileFlags;
                        GameCanvas.loadTexts(musicTrack, 0);
                        labelTexts = new String[]{GameCanvas.getText(1),
                                GameCanvas.getText(0),
                                GameCanvas.getText(2), GameCanvas.getText(5),
                                GameCanvas.getText(6), GameCanvas.getText(7)};
                        clockSeparator = GameCanvas.getText(12);
                        subtitleText = GameCanvas.getText(13);
                        helpText = GameCanvas.getText(14);
                        hundredsSep = GameCanvas.getText(15);
                        cancelText = GameCanvas.getText(16);
                        titleText = GameCanvas.getText(17);
                        if (widgets[1] == null) {
                            GameCanvas.openArchive("/5");
                            widgets[1] = buildSprite(1, 31, 0xFF, false, false);
                            widgets[0] = buildSprite(0,
                                    3, 0xFF, false, false);
                            // The character maps are read before closeArchive, while "/5" is still
                            // open.
                            widgets[1].setCharMap((short[]) GameCanvas
                                    .readData(5));
                            widgets[0]
                                    .setCharMap((short[]) GameCanvas
                                            .readData(4));
                            GameCanvas.closeArchive();
                        }
                        hasExtraLayer = true;
                    }
                }
                if (kind == 2 && (dirty || GameCanvas.repaintAll)) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.fillArea(0, 0, 348, 240);
                    // 174 and 120 are half of 348 x 240, so a frame 100 wide is drawn from x 124.
                    sprites[0].paint(GameCanvas.graphics, 0, 174
                                    - sprites[0].getFrameWidth(0) / 2,
                            120 - sprites[0].getFrameHeight(0) / 2, 0,
                            0, 0);
                    dirty = false;
                }
                if (kind == 3) {
                    releaseSprite(0);
                }
                return;
            }
            case 3: {
                updateState(event);
                return;
            }
            case 4: {
                updateScreen(event);
                return;
            }
            case 5: {
                int kind = event;
                if (event == 0) {
                    resetTimer();
                    saveDelay = 6;
                    dirty = true;
                }
                if (kind == 3) {
                    // Leaving resets saveDelay, and entry sets it back to 6.
                    saveDelay = 0;
                }
                if (kind == 1) {
                    int key = GameCanvas.getKeyEvent();
                    tickTimer((GameCanvas.frameDelta << 12) / 1000);
                    // saveDelay is a countdown that starts at 6 on entry. The slot is written on
                    // the seventh update, then saveDelay parks at -1 so the write happens once per
                    // visit.
                    if (saveDelay == 0) {
                        boolean flag = false;
                        int delay = 4;
                        int zero = 0;
                        writeSaveSlotWithDelay(0, delay, flag, 0);
                        saveDelay = -1;
                    } else if (saveDelay > 0) {
                        saveDelay--;
                    }
                    // bonusActive follows isPhaseActive(), and only a change marks the screen
                    // dirty.
                    if (bonusActive != isPhaseActive()) {
                        bonusActive = !bonusActive;
                        dirty = true;
                    }
                    if (key == 5 || key == 11) {
                        changeScene(6);
                    }
                }
                if (kind == 2 && dirty) {
                    sprites[1].paint(GameCanvas.graphics, 0, 0,
                            0, 0, 0, 0);
                    if (bonusActive) {
                        widgets[0].setPalette(1);
                        widgets[0].drawText(GameCanvas.graphics,
                                GameCanvas.getText(43),
                                174, TextSizes.bottomY, 33, true);
                    }
                    dirty = false;
                }
                return;
            }
            case 6: {
                runStartMenu(event);
                return;
            }
            case 7: {
                runGarageMenu(event);
                return;
            }
            case 8: {
                runRaceMenu(event);
                return;
            }
            case 9: {
                runOptionsMenu(event);
                return;
            }
            case 10: {
                runLoadMenu(event);
                return;
            }
            case 11: {
                runTuneMenu(event);
                return;
            }
            case 12: {
                runPurchaseMenu(event);
                return;
            }
            case 13: {
                runSellMenu(event);
                return;
            }
            case 14: {
                runTrackMenu(event);
                return;
            }
            case 15: {
                runCareerMenu(event);
                return;
            }
            case 16: {
                int kind = event;
                counterH = 0;
                queueSprite(58, 57, 223, 93, 1, 0);
                if (kind == 0) {
                    setMenuSelection(1);
                    int slot = 0;
                    focusIndex = 0;
                    setOrigin(pageStart, 46);
                    setItemList(4, cursorPositions2);
                    setSelected(-1, -1);
                    resetTimer();
                    dirty = true;
                }
                if (kind == 3) {
                    initSession();
                }
                if (kind == 1) {
                    // On a full repaint the focus returns to the first item.
                    if (GameCanvas.repaintAll) {
                        int slot = 0;
                        focusIndex = 0;
                    }
                    int row = 2;
                    int col = 2;
                    if (handleMenuInput(2, 2, false)) {
                        // A non-negative pageEnd goes to pushUnique, while a negative one calls
                        // pop instead.
                        if (pageEnd >= 0) {
                            pushUnique(pageEnd);
                        } else {
                            pop();
                        }
                    }
                }
                boolean dirtyNow;
                if (kind == 2 && (dirtyNow = dirty)) {
                    drawFocusedItem(focusIndex, 174, 116);
                    dirty = false;
                }
                return;
            }
            case 17: {
                int kind = event;
                counterH = 0;
                button1OffsetY = 53;
                button1OffsetX = 76;
                rightButtonX = 255;
                button2OffsetX = 76;
                // The buttons and sprites are queued on every event, paint included, not only on
                // entry.
                addDrawEntry(53, 76, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(255, 76, 40, 40, 14, 0, 14, 0, 5, 0, false);
                queueSprite(124, 50, 95, 55, 1, 0);
                queueSprite(0, 0, 50, 50, 22, 0);
                queueSprite(298, 0, 50, 50, 23, 0);
                if (kind == 0) {
                    resetCells(1);
                    setCellIndex(0);
                    // cellValues[0] resumes from savedCursors[17] and is written back on leave.
                    cellValues[0] = savedCursors[17];
                    setHeading(52);
                    setSelected(-1, 2);
                    dirty = true;
                    initArrays();
                    unitTypes[currentIndex] = (byte) cellValues[0];
                    tableSelectors[currentIndex] = (byte) getRecordType(cellValues[0]);
                    carIds[currentIndex] = 0;
                    gearFlags[currentIndex] = 0;
                    gearAux[currentIndex] = 0;
                    // An itemTable of 80 entries gives 80 / 8 - 3 = 7. This is the row count used
                    // while cursor2 is 0.
                    frameTick = itemTable.length / 8 - 3;
                    hasSaved = true;
                    refreshSelection();
                }
                if (kind == 3) {
                    setSelected(-1, -1);
                    savedCursors[17] = cellValues[0];
                    lastTab = 0;
                }
                if (kind == 1) {
                    updateInput();
                    int row = 1;
                    switch (cursor2) {
                        case 0:
                            row = frameTick;
                            break;
                        default:
                            break;
                    }
                    boolean isMask;
                    if (handleNavigationKeysWrap(row, 7, (isMask = isMaskSet(cellValues[0])) ? 7 : 5, false)) {
                        if (isMask) {
                            // Name and description texts sit 10 ids apart (227 and 237), so a
                            // costs value of 10 or more reads from the description range.
                            carNames[currentIndex] = GameCanvas.getText(227
                                    + costs[currentIndex]);
                            carDescriptions[currentIndex] = GameCanvas.getText(237
                                    + costs[currentIndex]);
                            forceRedraw = true;
                            changeScene(18);
                        } else {
                            setSession(378);
                            changeScene(16);
                        }
                    } else {
                        unitTypes[currentIndex] = (byte) cellValues[0];
                        tableSelectors[currentIndex] = (byte) getRecordType(cellValues[0]);
                        gearFlags[currentIndex] = (byte) getRecordX(cellValues[0]);
                        gearAux[currentIndex] = (byte) getRecordY(cellValues[0]);
                        // The byte casts keep only the low eight bits, so a table value of 200 is
                        // stored as -56.
                        costs[currentIndex] = (byte) tableData[tableSelectors[currentIndex]][carIds[currentIndex]][0];
                        int col = tableData[getPathIndex(currentIndex)][getSegmentIndex(currentIndex)][4];
                        labels[currentIndex] = GameCanvas.getText(nameIds[getPathIndex(currentIndex)][col]);
                        captionA = GameCanvas.getText(262);
                        attackText = GameCanvas.getText(statAttackIds[getPathIndex(currentIndex)][col]);
                        captionB = GameCanvas.getText(263);
                        hudLabelD = GameCanvas.getText(statDefenseIds[getPathIndex(currentIndex)][col]);
                        captionC = GameCanvas.getText(264);
                        hudLabelF = String.valueOf(rangeValues[getPathIndex(currentIndex)][col]);
                        armorText = GameCanvas.getText(265);
                        GameCanvas.getText(266);
                    }
                }
                if (kind == 2) {
                    drawMenu();
                    drawMessage();
                    drawFrame(3);
                    drawInfoPanel(0);
                    if (!isMaskSet(getSelectedType(currentIndex))) {
                        sprites[2].paint(GameCanvas.graphics,
                                93, 165, 60, 0, 0, 0);
                    }
                }
                return;
            }
            case 18: {
                int kind = event;
                clearSprites();
                button1OffsetY = 0;
                button1OffsetX = 64;
                rightButtonX = 305;
                button2OffsetX = 64;
                addDrawEntry(0, 64, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(305, 64, 40, 40, 14, 0, 14, 0, 5, 0, false);
                queueSprite(99, 45, 110, 70, 1, 0);
                queueSprite(0, 0, 50, 50, 22, 0);
                queueSprite(298, 0, 50, 50, 23, 0);
                if (kind == 0) {
                    resetCells(getOptionCount(currentIndex));
                    // The cursor resumes where scene 18 was left, because leaving stores it in
                    // savedCursors[18].
                    setCellIndex(savedCursors[18]);
                    setHeading(53);
                    setSelected(-1, 2);
                    dirty = true;
                    currentItem = getItemAt(currentIndex, cursor2);
                    previousItem = currentItem;
                    currentValue = 0;
                    previousValue = 0;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    initialValue = currentValue;
                }
                if (kind == 3) {
                    setSelected(-1, -1);
                    savedCursors[18] = (short) cursor2;
                    entryMode = 0;
                }
                if (kind == 1) {
                    updateInput();
                    int cursorBefore = cursor2;
                    int item = getItemAt(currentIndex, cursor2);
                    // sprites[getSpriteIndex(item)] must already be loaded here; a null entry
                    // throws NullPointerException.
                    int itemCount = sprites[getSpriteIndex(item)].itemCount;
                    if (scrollDelay == 0) {
                        boolean done;
                        if (handleNavigationKeysWrap(itemCount, 7, (done = isDone(item)) ? 7 : 5, true)) {
                            if (done) {
                                currentSlot = currentItem;
                                currentValue3 = currentValue;
                                GameCanvas.getText(71);
                                Racer.raceType = 2;
                                setCursor(2, 46);
                                changeScene(4);
                            } else {
                                setSession(379);
                                changeScene(16);
                            }
                        } else {
                            previousItem = currentItem;
                            currentItem = getItemAt(currentIndex, cursor2);
                            previousValue = currentValue;
                            currentValue = cellValues[cursor2];
                            if (cursorBefore != cursor2) {
                                // Moving the cursor blocks navigation for 300 units of frameDelta.
                                // The countdown below clamps at 0, so 20 left followed by a
                                // 40-unit frame ends at 0, not -20.
                                scrollDelay = 300;
                            }
                            int key;
                            // The key is read after navigation has run. Keys 4 and 12 set
                            // direction +1, 3 and 10 set -1, and any other key keeps the last
                            // direction.
                            if ((key = GameCanvas.getKeyEvent()) == 4 || key == 12) {
                                scrollDirection = 1;
                            } else if (key == 3 || key == 10) {
                                scrollDirection = -1;
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameDelta) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (kind == 2) {
                    drawMenu();
                    drawMessage();
                    drawFrame(3);
                    drawDetailPanel(true);
                    if (!isDone(getItemAt(currentIndex, cursor2))) {
                        sprites[2].paint(GameCanvas.graphics,
                                93, 152, 70, 0, 0, 0);
                    }
                    openPanel(200, 188, 190);
                    drawStatBar(40, 200, 125);
                }
                return;
            }
            case 19: {
                updateStage(event);
                return;
            }
            case 20: {
                int kind = event;
                clearSprites();
                button1OffsetY = 20;
                button1OffsetX = 92;
                rightButtonX = 164;
                button2OffsetX = 92;
                addDrawEntry(20, 92, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(164, 92, 40, 40, 14, 0, 14, 0, 5, 0, false);
                queueSprite(60, 80, 190, 110, 1, 0);
                if (kind == 0) {
                    resetCells(countFlagsSet(true));
                    setCellIndex(rankOfFlag(defaultLevel, true));
                    setHeading(345);
                    setSelected(1, 2);
                    dirty = true;
                    currentItem = cursor2;
                    previousItem = currentItem;
                    currentValue = getSlotState(currentItem);
                    previousValue = currentValue;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    autoAdvance = true;
                }
                if (kind == 3) {
                    // defaultLevel is stored rather than cursor2. The entry cursor is rebuilt from
                    // it through rankOfFlag.
                    savedCursors[20] = (short) defaultLevel;
                    saveCareer();
                }
                if (kind == 1) {
                    int cursorBefore = cursor2;
                    if (scrollDelay == 0) {
                        int flag;
                        // flag is 1 only when the highlighted entry differs from defaultLevel, and
                        // only then are 7s passed instead of 5s.
                        if (handleNavigationKeysWrap(1, (flag = currentItem != defaultLevel ? 1 : 0) != 0 ? 7 : 5, flag != 0 ? 7 : 5, true)) {
                            pendingAction = 20;
                            changeScene(11);
                        } else {
                            previousItem = currentItem;
                            // cursor2 counts only entries whose flag is set, and findSetFlag maps
                            // it back to the entry index.
                            currentItem = findSetFlag(cursor2, true);
                            previousValue = currentValue;
                            currentValue = getSlotState(currentItem);
                            if (currentItem == defaultLevel) {
                                setSelected(-1, 2);
                            } else {
                                setSelected(1, 2);
                            }
                            if (cursorBefore != cursor2) {
                                scrollDelay = 300;
                            }
                            int key;
                            if ((key = GameCanvas.getKeyEvent()) == 4 || key == 12) {
                                scrollDirection = 1;
                            } else if (key == 3 || key == 10) {
                                scrollDirection = -1;
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameDelta) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (kind == 2) {
                    drawSummary();
                }
                return;
            }
            case 21: {
                runLevelScreen(event);
                return;
            }
            case 22: {
                runNoticeScreen(event);
                return;
            }
            case 23: {
                int kind = event;
                clearSprites();
                button1OffsetY = 53;
                button1OffsetX = 76;
                rightButtonX = 255;
                button2OffsetX = 76;
                button3OffsetY = -5;
                button3OffsetX = 120;
                button3OffsetY = 0;
                button3OffsetX = 210;
                addDrawEntry(53, 76, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(255, 76, 40, 40, 14, 0, 14, 0, 5, 0, false);
                queueSprite(124, 50, 95, 55, 1, 0);
                queueSprite(-5, 120, 40, 40, 24, 0);
                if (kind == 0) {
                    resetCells(3);
                    setCellIndex(0);
                    setHeading(57);
                    setSelected(1, 2);
                    dirty = true;
                    initArrays();
                    // The three cells map to the last three records, so cell n uses record
                    // getFieldCount() - 3 + n.
                    unitTypes[currentIndex] = (byte) (getFieldCount() - 3);
                    tableSelectors[currentIndex] = (byte) getRecordType(getFieldCount() - 3);
                    carIds[currentIndex] = 0;
                    gearFlags[currentIndex] = 0;
                    gearAux[currentIndex] = 0;
                }
                if (kind == 3) {
                    savedCursors[23] = (short) cursor2;
                    defaultAction = 23;
                    entryMode = 3;
                }
                if (kind == 1) {
                    if (handleNavigationKeysWrap(1, 7, 7, true)) {
                        carNames[currentIndex] = GameCanvas.getText(227 + getSegmentLaps(currentIndex));
                        carDescriptions[currentIndex] = GameCanvas.getText(237 + getSegmentLaps(currentIndex));
                        int flags;
                        // Bits 0 and 1 of field 16 control Racer.assist: 1 turns it on, 2 turns it
                        // off, and 0 or 3 keep the current setting. Bit 2 becomes
                        // Racer.trackLocked as 0 or 1.
                        if ((flags = tableData[getPathIndex(currentIndex)][getSegmentIndex(currentIndex)][16] & 3) == 1) {
                            Racer.assist = true;
                        } else if (flags == 2) {
                            Racer.assist = false;
                        }
                        Racer.trackLocked = (tableData[getPathIndex(currentIndex)][getSegmentIndex(currentIndex)][16] & 4) >> 2;
                        forceRedraw = true;
                        Racer.raceType = getRaceType(trackId, modeId);
                        setCursor(2, 46);
                        changeScene(4);
                    } else {
                        int offset = getFieldCount() - 3;
                        unitTypes[currentIndex] = (byte) (offset + cursor2);
                        tableSelectors[currentIndex] = (byte) getRecordType(offset + cursor2);
                        carIds[currentIndex] = 0;
                        gearFlags[currentIndex] = (byte) getRecordX(offset + cursor2);
                        gearAux[currentIndex] = (byte) getRecordY(offset + cursor2);
                        costs[currentIndex] = (byte) tableData[getPathIndex(currentIndex)][getSegmentIndex(currentIndex)][0];
                        int col = tableData[getPathIndex(currentIndex)][getSegmentIndex(currentIndex)][4];
                        labels[currentIndex] = GameCanvas.getText(nameIds[getPathIndex(currentIndex)][col]);
                        captionA = GameCanvas.getText(262);
                        attackText = GameCanvas.getText(statAttackIds[getPathIndex(currentIndex)][col]);
                        captionB = GameCanvas.getText(263);
                        hudLabelD = GameCanvas.getText(statDefenseIds[getPathIndex(currentIndex)][col]);
                        captionC = GameCanvas.getText(264);
                        hudLabelF = String.valueOf(rangeValues[getPathIndex(currentIndex)][col]);
                        armorText = GameCanvas.getText(265);
                        GameCanvas.getText(266);
                        // currentSlot is assigned inside the argument, so getSlotState reads
                        // defaultLevel.
                        currentValue3 = getSlotState(currentSlot = defaultLevel);
                        if (GameCanvas.getKeyEvent() == 16) {
                            changeScene(20);
                        }
                    }
                }
                if (kind == 2) {
                    drawMenu();
                    drawMessage();
                    drawHud(3, true);
                    drawInfoPanel(1);
                    if (23 == sceneId) {
                        if (!button3Held) {
                            sprites[2].paint(GameCanvas.graphics,
                                    81, 2, 131, 0, 0, 0);
                        } else {
                            sprites[2].paint(GameCanvas.graphics,
                                    107, 2, 131, 0, 0, 0);
                            // button3Held shows frame 107 for one paint only, then it is cleared.
                            button3Held = false;
                        }
                        widgets[1].setPalette(0);
                        widgets[1].drawText(GameCanvas.graphics,
                                GameCanvas.getText(367),
                                1, 116, 20, true);
                    } else {
                        drawHint();
                    }
                }
                return;
            }
            case 24: {
                int kind = event;
                clearSprites();
                button1OffsetY = 0;
                button1OffsetX = 64;
                rightButtonX = 305;
                button2OffsetX = 64;
                addDrawEntry(0, 64, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(305, 64, 40, 40, 14, 0, 14, 0, 5, 0, false);
                queueSprite(107, 53, 95, 55, 1, 0);
                if (kind == 0) {
                    resetCells(countFlagsClear(true));
                    setCellIndex(0);
                    setHeading(349);
                    allFlagsSet(true);
                    setSelected(-1, 2);
                    dirty = true;
                    // cursor2 counts only entries whose flag is clear, and findClearFlag maps it
                    // to the entry index.
                    currentItem = findClearFlag(cursor2, true);
                    previousItem = currentItem;
                    currentValue = 0;
                    previousValue = 0;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    allUnlocked = allFlagsSet(true);
                    autoAdvance = false;
                    initialValue = currentValue;
                }
                if (kind == 3) {
                    setSelected(-1, -1);
                    savedCursors[24] = (short) cursor2;
                }
                if (kind == 1) {
                    int cursorBefore = cursor2;
                    int itemCount = sprites[getSpriteIndex(currentItem)].itemCount;
                    if (scrollDelay == 0) {
                        int flag;
                        // Once every flag is set, 4 is passed instead of 7, and the cursor values
                        // below stop being refreshed.
                        if (handleNavigationKeysWrap(itemCount, (flag = !allFlagsSet(true) ? 1 : 0) != 0 ? 7 : 4, flag != 0 ? 7 : 4, true)) {
                            int regionValue = getRecordField(currentItem, 9);
                            // Field 9 of the record is compared with availableStars, and an equal
                            // amount is enough.
                            if (availableStars >= regionValue) {
                                pendingAction = 24;
                                changeScene(12);
                            } else {
                                setSession(374);
                                changeScene(16);
                            }
                        } else {
                            if (!allFlagsSet(true)) {
                                previousItem = currentItem;
                                currentItem = findClearFlag(cursor2, true);
                                previousValue = currentValue;
                                currentValue = cellValues[cursor2];
                                if (cursorBefore != cursor2) {
                                    scrollDelay = 300;
                                }
                                int key;
                                if ((key = GameCanvas.getKeyEvent()) == 4 || key == 12) {
                                    scrollDirection = 1;
                                } else if (key == 3 || key == 10) {
                                    scrollDirection = -1;
                                }
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameDelta) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (kind == 2) {
                    drawTitle();
                }
                return;
            }
            case 25: {
                runBriefingScreen(event);
                return;
            }
            case 26: {
                runOptionScreen(event);
                return;
            }
            case 27: {
                runSelectionScreen(event);
                return;
            }
            case 28: {
                runInfoScreen(event);
                return;
            }
            case 29: {
                int kind = event;
                clearSprites();
                if (kind == 0) {
                    currentItem = defaultLevel;
                    previousItem = currentItem;
                    currentValue = getSlotState(currentItem);
                    previousValue = currentValue;
                    // This assigns compactView from upgradeCategory == 0 and then tests the
                    // result.
                    if (compactView = upgradeCategory == 0) {
                        resetCells(getTileRowLength(currentItem));
                        setCellIndex(getSlotState(currentItem));
                        scrollTop = 0;
                        // On entry the window opens on the current state. A state of 5 gives
                        // scrollTop 2, showing rows 2 to 5.
                        if (getSlotState(currentItem) >= 4) {
                            scrollTop = getSlotState(currentItem) - 4 + 1;
                        }
                    } else {
                        int free = findFreeSlot(currentItem, upgradeCategory);
                        resetCells(getRecordCount(upgradeCategory));
                        // findFreeSlot results of zero or below both start the cursor at 0.
                        setCellIndex(free > 0 ? free : 0);
                    }
                    setHeading(getShortEntry(upgradeCategory));
                    setSelected(-1, 2);
                    dirty = true;
                }
                if (kind == 3) {
                    setSelected(-1, -1);
                    // The cursor is remembered only for the list view. The compact view always
                    // reopens on the current state.
                    if (!compactView) {
                        savedCursors[29] = (short) cursor2;
                    }
                }
                if (kind == 1) {
                    int flag = 1;
                    // flag becomes 0 when the cursor is on the state already held (compact view)
                    // or on an entry hasFlag reports (list view). In that case 5 is passed instead
                    // of 7.
                    if (compactView && previousValue == cursor2 || !compactView && hasFlag(currentItem, upgradeCategory, cursor2)) {
                        flag = 0;
                    }
                    if (handleNavigationKeysWrap(1, flag != 0 ? 7 : 5, flag != 0 ? 7 : 5, true)) {
                        int cost;
                        if (compactView) {
                            // The compact view always prices index 0 of the category, while the
                            // list view prices the highlighted entry. A cost equal to
                            // availableStars is still accepted; otherwise message 374 is shown
                            // through scene 16.
                            if ((cost = getPartBase(upgradeCategory, 0)) <= availableStars) {
                                changeScene(13);
                            } else {
                                setSession(374);
                                changeScene(16);
                            }
                        } else if ((cost = getPartBase(upgradeCategory, cursor2)) <= availableStars) {
                            changeScene(13);
                        } else {
                            setSession(374);
                            changeScene(16);
                        }
                    } else {
                        if (compactView) {
                            currentValue = cursor2;
                            // Four rows are visible. scrollTop follows the cursor so it stays
                            // within scrollTop to scrollTop + 3; for example, cursor 6 under a top
                            // of 2 moves the top to 3.
                            if (cursor2 >= scrollTop + 4) {
                                scrollTop = cursor2 - 4 + 1;
                            } else if (cursor2 < scrollTop) {
                                scrollTop = cursor2;
                            }
                        }
                        if (compactView && previousValue == cursor2
                                || !compactView && hasFlag(currentItem, upgradeCategory, cursor2)) {
                            setSelected(-1, 2);
                        } else {
                            setSelected(1, 2);
                        }
                    }
                }
                if (kind == 2) {
                    drawLevelGrid();
                }
                return;
            }
            case 30: {
                runRacePhase(event);
                return;
            }
            case 31: {
                int kind = event;
                clearSprites();
                button1OffsetY = 0;
                button1OffsetX = 100;
                rightButtonX = 307;
                button2OffsetX = 100;
                addDrawEntry(0, 100, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(307, 100, 40, 40, 14, 0, 14, 0, 5, 0, false);
                if (kind == 0) {
                    // The 18 must match the "/18" page counter and the 381 and 399 text ranges
                    // used when painting.
                    resetCells(18);
                    setCellIndex(0);
                    setHeading(59);
                    setSelected(-1, 2);
                    dirty = true;
                }
                if (kind == 3) {
                    lastTab = 4;
                }
                if (kind == 1) {
                    handleNavigationKeysWrap(1, 5, 5, true);
                }
                boolean flag;
                if (kind == 2 && (flag = dirty | GameCanvas.repaintAll)) {
                    drawMenu();
                    drawMessage();
                    drawFrame(2);
                    if (!blinkA) {
                        sprites[13].paint(GameCanvas.graphics,
                                0, 0, 100, 0, 0, 0);
                    } else {
                        int frameW = sprites[13].getFrameCount(1);
                        // frameW holds a frame count. frameCounter / 2 advances the arrow one
                        // frame every two counter steps and wraps at that count, so counter 9 with
                        // 4 frames gives frame 0.
                        int offsetX = GameCanvas.frameCounter / 2 % frameW;
                        sprites[13].paintAnimated(GameCanvas.graphics,
                                0, offsetX, 0, 100, 0, 0, 0);
                    }
                    if (!blinkB) {
                        sprites[13].paint(GameCanvas.graphics,
                                1, 347, 100, 0, 0, 0);
                    } else {
                        int frameW = sprites[13].getFrameCount(1);
                        int offsetX = GameCanvas.frameCounter / 2 % frameW;
                        sprites[13].paintAnimated(GameCanvas.graphics,
                                1, offsetX, 347, 100, 0, 0, 0);
                    }
                    widgets[2].setPalette(1);
                    // Titles start at text 381 and bodies at 399, which is 381 + 18. With 18 cells
                    // the two ranges meet exactly; a nineteenth cell would take body text 399 as
                    // its title.
                    widgets[2].drawText(GameCanvas.graphics,
                            GameCanvas.getText(381 + cursor2),
                            174, 40, 17, true);
                    widgets[2].setPalette(1);
                    short[] ss = widgets[2].wrapText(GameCanvas.getText(399 + cursor2), 170);
                    widgets[2].lineSpacing = 3;
                    widgets[2].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(399 + cursor2),
                            ss, 174, 110, 0, -1, 3, -1);
                    widgets[2].resetLayout();
                    // textBuffer is shared scratch space, so it is emptied before each use.
                    textBuffer.delete(0, textBuffer.length());
                    // The counter is one-based, so a cursor2 of 0 shows "1/18".
                    textBuffer.append(cursor2 + 1);
                    textBuffer.append("/");
                    textBuffer.append(18);
                    widgets[2].setPalette(1);
                    widgets[2].drawText(GameCanvas.graphics,
                            textBuffer.toString(), PageLayout.counterX, 187, 3, true);
                }
                return;
            }
            case 32: {
                runMenuStage(event);
                return;
            }
            case 33: {
                buildLevelScreen(event);
                return;
            }
            case 34: {
                runScreenPhase(event);
                return;
            }
            case 35: {
                int kind = event;
                clearSprites();
                button1OffsetY = 15;
                button1OffsetX = 102;
                rightButtonX = 290;
                button2OffsetX = 102;
                addDrawEntry(15, 102, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addDrawEntry(290, 102, 40, 40, 14, 0, 14, 0, 5, 0, false);
                if (kind == 0) {
                    initObjects(93);
                    setItemList(1, (int[]) null);
                    // Six cells match the "/6" counter and the 94 and 100 text ranges.
                    resetCells(6);
                    setCellIndex(0);
                    setSelected(-1, 2);
                    dirty = true;
                }
                if (kind == 1) {
                    handleNavigationKeysWrap(1, 5, 5, true);
                }
                boolean flag;
                if (kind == 2 && (flag = dirty | GameCanvas.repaintAll)) {
                    switch (actionCode) {
                        case 46:
                            drawRaceBackground();
                            break;
                        default:
                            drawPlainBackground();
                            break;
                    }
                    int[] bounds = new int[4];
                    sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
                    // bounds[0] and bounds[1] are added to the same 174, 120 paint position, so
                    // the tinted rectangle sits with the frame.
                    sprites[4].paint(GameCanvas.graphics, frameIndex, 174, 120,
                            0, 0, 0);
                    // The tint is painted after the frame and before drawAt, so the frame lies
                    // under it and drawAt's output stays on top.
                    GameCanvas.setAlphaColor(-867941308);
                    GameCanvas.fillAlphaRect(GameCanvas.graphics, 174 + bounds[0],
                            120 + bounds[1],
                            bounds[2], bounds[3]);
                    drawAt(174, 120);
                    drawFrame(5);
                    int[] bounds1 = new int[4];
                    sprites[4].getFrameBounds(frameIndex, 0, bounds1, 0);
                    if (!blinkA) {
                        sprites[13].paint(GameCanvas.graphics,
                                0, 15, 110, 0, 0, 0);
                    } else {
                        int frameW = sprites[13].getFrameCount(1);
                        int offsetX = GameCanvas.frameCounter / 2 % frameW;
                        sprites[13].paintAnimated(GameCanvas.graphics,
                                0, offsetX, 15, 110, 0, 0, 0);
                    }
                    if (!blinkB) {
                        sprites[13].paint(GameCanvas.graphics,
                                1, 325, 110, 0, 0, 0);
                    } else {
                        int frameW = sprites[13].getFrameCount(1);
                        int offsetX = GameCanvas.frameCounter / 2 % frameW;
                        sprites[13].paintAnimated(GameCanvas.graphics,
                                1, offsetX, 325, 110, 0, 0, 0);
                    }
                    widgets[2].setPalette(0);
                    // Titles use texts 94 to 99 and bodies 100 to 105. The ranges meet at 100, so
                    // the six cells cannot grow without overlap.
                    widgets[2].drawText(GameCanvas.graphics,
                            GameCanvas.getText(94 + cursor2),
                            RectSizes.titleX, 65, 17, true);
                    widgets[2].setPalette(0);
                    short[] ss = widgets[2].wrapText(GameCanvas.getText(100 + cursor2), 170);
                    widgets[2].lineSpacing = 3;
                    widgets[2].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(100 + cursor2),
                            ss, RectSizes.textX, 130, 0, -1, 3, -1);
                    widgets[2].resetLayout();
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(cursor2 + 1);
                    textBuffer.append("/");
                    textBuffer.append(6);
                    widgets[2].setPalette(0);
                    widgets[2]
                            .drawText(GameCanvas.graphics, textBuffer.toString(), RectSizes.counterX, 190, 3, true);
                }
                return;
            }
            case 36: {
                int kind = event;
                if (event == 0) {
                    setHeading(572);
                    setSelected(-1, -1);
                    dirty = true;
                    displayedScore = baseScore;
                    if (autoRepeat) {
                        int reward = getRewardValue(trackId, modeId, finishPlace, 10);
                        if (levelIndex < costTable.length) {
                            // The reward is scaled by costTable[levelIndex] / costTable[0],
                            // multiplying before the integer division. A reward of 250 at
                            // levelIndex 1 adds 250 * 80 / 100 = 200, and a levelIndex of 3 or
                            // more adds nothing.
                            addScore(reward * costTable[levelIndex]
                                    / costTable[0]);
                        }
                    }
                    // saveCareer runs after addScore, so the reward goes into the same save.
                    // Leaving this scene does not save again.
                    saveCareer();
                    animProgress = 0;
                }
                if (kind == 3) {
                    // The next results screen starts its count-up from the total reached here.
                    baseScore = availableStars;
                }
                if (kind == 1) {
                    int key = GameCanvas.getKeyEvent();
                    if (animProgress < milestoneHigh) {
                        dirty = true;
                        // (frameDelta << 12) / 1000 converts frameDelta into 4096 per 1000 units.
                        // A frameDelta of 50 adds 204, and 1000 units in total add 4096.
                        animProgress += (GameCanvas.frameDelta << 12) / 1000;
                    }
                    if (displayedScore < availableStars) {
                        dirty = true;
                        // The total starts counting only once animProgress has reached
                        // milestoneHigh. It steps by a fiftieth of the gain per update: from 1000
                        // to 1500 it moves 10 at a time, and it is clamped at availableStars.
                        if (animProgress >= milestoneHigh
                                && (displayedScore += (availableStars - baseScore) / 50) > availableStars) {
                            displayedScore = availableStars;
                        }
                        // A confirm key (18, 11 or 5) during the count-up jumps straight to the
                        // final figures. A second press is then needed to leave.
                        if (key == 18 || key == 11 || key == 5) {
                            animProgress = milestoneHigh;
                            displayedScore = availableStars;
                        }
                    } else if (key == 18 || key == 11 || key == 5) {
                        // Order matters here. A single race with bestFlagB goes to 38, and any
                        // other race with bestFlagA goes to 37. Otherwise autoFlag leads to 42,
                        // and only if none of these apply does pushUnique(defaultAction) run.
                        if (isSingleRace() && bestFlagB) {
                            changeScene(38);
                        } else if (!isSingleRace() && bestFlagA) {
                            changeScene(37);
                        } else if (autoFlag) {
                            changeScene(42);
                        } else {
                            pushUnique(defaultAction);
                        }
                    }
                }
                // && binds looser than |, so this reads kind == 2 && (dirty |
                // GameCanvas.repaintAll).
                if (kind == 2 && dirty | GameCanvas.repaintAll) {
                    dirty = false;
                    drawMenu();
                    drawMessage();
                    drawFrame(3);
                    sprites[2].paint(GameCanvas.graphics, 103,
                            60, 20, 0, 0, 0);
                    if (isSingleRace()) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                GameCanvas.getText(getResultTitle(trackId, modeId)),
                                172, 30, 17, true);
                    } else {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                GameCanvas.getText(getResultTitle(trackId, modeId)),
                                172, 23, 17, true);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                getEntryName(currentIndex), 174, 38, 17, true);
                    }
                    drawInfoPanelLevel(levelIndex);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(
                            GameCanvas.graphics, textBuffer.toString(),
                            174, 50, 17, true);
                    // levelIndex 0 to 2 picks frames 6 to 8, and any higher value shares frame 9.
                    if (levelIndex < 3) {
                        sprites[4].paint(
                                GameCanvas.graphics, 6 + levelIndex, 174, 105,
                                0, 0, 0);
                    } else {
                        sprites[4].paint(
                                GameCanvas.graphics, 9, 174, 105, 0,
                                0, 0);
                    }
                    if (animProgress >= milestoneLow) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(631),
                                109, 153, 20, true);
                        // Each figure is drawn from textBuffer straight after formatNumber.
                        // Another call in between would change what is shown.
                        formatNumber(baseScore);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 153, 24, true);
                        // The width is read from Sprite.lastTextWidth right after measureText. The
                        // icon lands 20 pixels further left than that width from x 242, where the
                        // value is drawn with anchor 24 (RIGHT | TOP in Graphics terms).
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int i3 = Sprite.lastTextWidth + 20;
                        sprites[2].paint(
                                GameCanvas.graphics, 77, 242 - i3, 155,
                                0, 0, 0);
                    }
                    if (animProgress >= milestoneMid) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(628),
                                109, 166, 20, true);
                        int bonus = 0;
                        if (autoRepeat) {
                            bonus = getRewardValue(trackId, modeId, finishPlace, 10);
                            // This repeats the entry-time formula so the bonus shown matches what
                            // addScore received; change both places together.
                            if (levelIndex < costTable.length) {
                                bonus = bonus * costTable[levelIndex] / costTable[0];
                            }
                        }
                        formatNumber(bonus);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 166, 24, true);
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int i4 = Sprite.lastTextWidth + 20;
                        sprites[2].paint(
                                GameCanvas.graphics, 77, 242 - i4, 168,
                                0, 0, 0);
                    }
                    if (animProgress >= milestoneHigh) {
                        GameCanvas.graphics.setColor(9868950);
                        GameCanvas.graphics.fillRect(108, 181, 140, 2);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(632),
                                109, 184, 20, true);
                        formatNumber(displayedScore);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 184, 24, true);
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int i3 = Sprite.lastTextWidth + 20;
                        sprites[2].paint(
                                GameCanvas.graphics, 77, 242 - i3, 186,
                                0, 0, 0);
                    }
                }
                return;
            }
            case 37: {
                runExtraScreen(event);
                return;
            }
            case 38: {
                runResultScreen(event);
                return;
            }
            case 39: {
                runRewardScreen(event);
                return;
            }
            case 40: {
                runSettingsScreen(event);
                return;
            }
            case 41: {
                int kind = event;
                if (event == 0) {
                    setHeading(576);
                    setSelected(0, -1);
                    dirty = true;
                }
                int key;
                if (kind == 1
                        && ((key = GameCanvas.getKeyEvent()) == 18 || key == 11 || key == 5)) {
                    // Confirm keys lead to scene 43 when Platform.isFeatureEnabled() is true, and
                    // to pushUnique(6) otherwise.
                    if (Platform.isFeatureEnabled()) {
                        changeScene(43);
                    } else {
                        pushUnique(6);
                    }
                }
                if (kind == 2 && dirty | GameCanvas.repaintAll) {
                    dirty = false;
                    drawMenu();
                    drawMessage();
                    drawFrame(3);
                    sprites[2].paint(GameCanvas.graphics,
                            102, 60, 20, 0, 0, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(GameCanvas.graphics,
                            GameCanvas.getText(86),
                            174, 41, 17, true);
                    widgets[1].setPalette(0);
                    short[] ss = widgets[1].wrapText(GameCanvas.getText(585), 150);
                    widgets[1].lineSpacing = 4;
                    widgets[1].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(585),
                            ss, 174, 120, 0, -1, 3, -1);
                    widgets[1].resetLayout();
                }
                return;
            }
            case 42: {
                runBonusScreen(event);
                return;
            }
            case 43: {
                runConfirmScreen(event);
                return;
            }
            case 44: {
                runRaceScreen(event);
                return;
            }
            case 45: {
                runUnlockScreen(event);
                return;
            }
            case 46: {
                runRaceIntro(event);
                return;
            }
            case 47: {
                runPhase(event);
                return;
            }
            case 48: {
                layoutScreen(event);
                return;
            }
            // There is no return here. The break leaves the switch, which ends the method the same
            // way.
            case 50: {
                handleMenu(event);
            }
            break;
            case 52: {
                int kind = event;
                if (event == 0) {
                    dirty = true;
                    setSelected(-1, -1);
                }
                // This leaves for scene 3 once elapsedTicks exceeds 3000.
                if (kind == 1 && elapsedTicks > 3000) {
                    changeScene(3);
                }
                if (kind == 2 && (dirty || GameCanvas.repaintAll)) {
                    GameCanvas.graphics.setColor(11383996);
                    GameCanvas.fillArea(0, 0, 348, 240);
                    String s1 = GameCanvas.getText(18);
                    widgets[1].setPalette(2);
                    short[] ss = widgets[1].wrapText(s1, 320);
                    widgets[1].drawWrappedText(GameCanvas.graphics, s1,
                            ss, 174, 110, 0, -1, 3, -1);
                    dirty = false;
                }
                return;
            }
            default:
                break;
        }
    }
}
