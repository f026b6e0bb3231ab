import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements GameConstants {
    private static int frameCounter;
    static int sceneId;
    private static boolean stateFlag;
    private static int[] stateValues;
    private static int returnState;
    private static int cursor2;
    private static short[] savedCursors;
    private static int defaultAction;
    private static int focusIndex;
    private static byte[] drivingSave;
    private static byte[] careerData;
    private static int[] hintTextIds = {221, 222, 224, 219, 223, 220};
    static int currentSlot;
    private static String statusText;
    private static int[] buttonIds = {51, 49, 62, 58, 59, 94, 69};
    private static int[] carIdList = {17, 19, 50, 30, 31, 32, 7};
    private static int listOffset = 0;
    private static int maxMenuItems = 4;
    private static int highlightRow = 0;
    private static int lastTab = 0;
    private static boolean debugMode = false;
    private static int[] dirDeltaX = {7, 6};
    private static int[] buttonLayout = {14, 15};
    private static boolean autoAdvance;
    private static int[] cursorPositions2;
    private static int pageStart;
    private static int pageEnd;
    private static String titleText;
    private static int frameTick;
    private static int[] labelIds = {339, 340, 341, 343, 342, 344};
    private static int[] rowIds = {20, 21, 24, 23, 25, 28};
    private static int[] neighborTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
    private static int level;
    private static int currentSelection2;
    private static boolean dirty2;
    private static int[] percentSteps = {100, 80, 60};
    private static int bossHp;
    private static boolean compactView;
    private static int[] resultIds = {15, 17, 18, 417};
    private static boolean hasSaved;
    private static int actionCode;
    private static boolean pendingConfirm;
    private static boolean settingsChanged;
    private static byte[][] byteTable;
    private static short[] maskTable;
    private static short[][] layoutTable;
    /**
     * Multiplying before dividing keeps precision. If fullAngle were 1024, this gives 2048 / 360 =
     * 5, while 1024 / 360 * 2 would give 4.
     */
    static final int BOTTLE_OFFSET = 2 * fullAngle / 360;
    static final int GRID_W;
    static final int GRID_H;
    static final int GRID_X;
    private static int[] lapData;
    static boolean forceRedraw;
    private static int bestScore;
    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static byte[] carIds;
    private static String[] carNames;
    private static String[] carDescriptions;
    private static byte[] costs;
    private static byte[] counts;
    static int currentIndex;
    private static int carListSize;
    private static int careerStage2;
    private static int cursorCol2;
    private static int chosenSlot;
    private static int cursorSubBit;
    private static int pendingCount2;
    private static boolean cheatEnabled;
    private static boolean blinkA;
    private static boolean blinkB;
    private static int touchAreaCount;
    private static int upArrowX;
    private static int upArrowY;
    private static int downArrowX;
    private static int downArrowY;
    private static int defaultLevel;
    private static int availableStars;
    private static byte[] careerNameBytes;
    private static byte[] careerExtraBytes;
    private static boolean finished;
    private static int[] careerIntsA;
    private static int[] bestTimes;
    private static int[][][] careerGrid;
    private static byte[][] careerBlobs;
    private static boolean timerRunning;
    private static boolean exitRequested;
    private static Image[] arrowImages;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    private static boolean dirty;
    static int[][][] tableData;
    private static int[] offsets;
    static Car playerCar;
    private static int currentValue3;
    private static boolean frameReady;
    private static int elapsedTicks2;
    private static boolean autoRepeat;
    private static boolean hasTrophy;


    private static void drawCursor(int x, int y)
    {
        sprites[4].drawFrame(graphics, 18, x, y, 0, 0, 0);
    }

    private static void drawMainScreen() {
        boolean flag = dirty;
        // Converts milliseconds to seconds scaled by 4096 (a shift of 12 bits), so 50 ms gives (50
        // * 4096) / 1000 = 204. The shift overflows an int once frameMillis exceeds 524287.
        int ms = (frameMillis << 12) / 1000;
        flag |= fullRedraw;
        tickTimer(ms);
        if(fullRedraw) {
            Manager.updateAll();
        }
        if(flag) {
            sprites[1].setPalette(0);
            sprites[1].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            drawHeader();
            setFillColor(0x88050505);
            fillPanel(graphics, 60, 20, 228, 220);
            if(cheatEnabled) {
                widgets[0].drawString(graphics, "CHEAT ENABLED", 0, 5, 20, true);
            }
            boolean flag1 = Platform.isSupported();
            int j = 0;
            // Shows at most min(maxMenuItems, 7) rows. j grows by one for each skipped entry,
            // which adds one iteration so the visible count stays the same. With maxMenuItems 4,
            // listOffset 0 and item 2 hidden, k runs 0..4 and l takes 0, 1, 3, 4.
            for(int k = 0; k < (7 >= maxMenuItems ? maxMenuItems : 7) + j; k++) {
                // The list wraps over the seven entries of buttonIds and carIdList, so any
                // listOffset selects a valid index.
                int l = (listOffset + k) % 7;
                widgets[1].setPalette(0);
                if(l == 2) {
                    if(!flag1) {
                        j++;
                        continue;
                    }
                    widgets[1].setPalette(3);
                }
                // icon frames after item 2 are shifted by one
                int frame = l;
                if(l > 2) {
                    frame++;
                }
                if(l == cursor2) {
                    // Rows use k - j, so a hidden item 2 leaves no gap between rows.
                    sprites[7].drawFrame(graphics, 3, 110, 50 + ((k - j) * 40), 0, 0, 0);
                    highlightRow = k;
                } else {
                    sprites[7].drawFrame(graphics, 4, 110, 50 + (k - j) * 40, 0, 0, 0);
                }
                sprites[8].drawFrame(graphics, frame, 70, 47 + (k - j) * 40, 0, 0, 0);
                widgets[1].drawString(graphics, GameCanvas.getString(buttonIds[l]), 190, 67 + (k - j) * 40, 33, true);
                // This point is reached for item 2 only when it was not skipped, so j is still 0
                // and k * 40 matches the row offset used above.
                if(l == 2 && hasTrophy && isBadgeVisible()) {
                    graphics.drawImage(arrowImages[0], 297, 55 + k * 40, 0x14);
                }
            }

            // When sceneId is 7 the arrows always use their static frames, even if they blink.
            if(!blinkA) {
                sprites[13].drawFrame(graphics, 0, 191, 20, 4, 0, 0);
            } else if(sceneId != 7) {
                int l1 = sprites[13].getFrameCount(1);
                // The arrow animation advances one frame every two ticks. A frame count of zero
                // would divide by zero here.
                int i2 = GameCanvas.tickCount / 2 % l1;
                sprites[13].drawAnimFrame(graphics, 0, i2, 191, 20, 4, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 0, 191, 20, 4, 0, 0);
            }
            if(!blinkB) {
                sprites[13].drawFrame(graphics, 1, 191, 220, 4, 0, 0);
            } else if(sceneId != 7) {
                int i1 = sprites[13].getFrameCount(1);
                int j2 = GameCanvas.tickCount / 2 % i1;
                sprites[13].drawAnimFrame(graphics, 1, j2, 191, 220, 4, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 1, 191, 220, 4, 0, 0);
            }
        }
    }

    /**
     * Phase j: 0 sets up the screen, 1 handles input, 2 draws, and 3 stores the cursor when
     * leaving.
     */
    private static void runStartMenu(int j)
    {
        touchAreaCount = 0;
        int i = 0;
        for(int k = 0; k < (7 >= maxMenuItems ? maxMenuItems : 7) + i; k++)
        {
            int l;
            // This applies the same skip rule as drawMainScreen, so touch areas line up with the
            // rows that are drawn.
            if((l = (listOffset + k) % 7) == 2 && !Platform.isSupported())
            {
                i++;
            } else
            {
                addDrawEntry(105, 45 + (k - i) * 40, 180, 30, 10, l, 16, l, 7, l, true);
            }
        }

        addDrawEntry(154, 7, 40, 40, 11, 0, 11, 0, 2, 0, false);
        addDrawEntry(154, 200, 40, 40, 12, 0, 12, 0, 3, 0, false);
        // The arrow positions are kept so they match the two entries added just above.
        upArrowX = 154;
        upArrowY = 7;
        downArrowX = 154;
        downArrowY = 200;
        queueSprite(0, 0, 100, 100, 21, 0);
        if(j == 0)
        {
            resetCells(0x07);
            setCellIndex(lastTab);
            lastTab = 0;
            showMessage(47);
            setSelected(-1, -1);
            dirty = true;
            setKeyState(false, 50, 0x08);
            setKeyState(false, 52, 0x0a);
            setKeyState(false, 54, 0x0c);
            setKeyState(false, 56, 0x0e);
            setKeyState(false, 53, 0x0b);
            // && binds tighter than ||. This reads as ((frameCounter 4, or 5 while debugMode is
            // off) and manager 0 inactive), or slot 0 not holding 4. Setting debugMode stops the
            // frameCounter 5 case from repeating until phase 3 clears it.
            if((frameCounter == 4 || frameCounter == 5 && !debugMode) && !Manager.isActive(0) || readSaveSlot(0) != 4)
            {
                deleteSaveSlot(0);
                setFlagValue(0, 4, false, 0);
                debugMode = true;
            }
        }
        if(j == 3)
        {
            // Stores the cursor so the list reopens on the same entry.
            savedCursors[0x06] = (short)cursor2;
            defaultAction = 0x06;
            debugMode = false;
        }
        if(j == 1)
        {
            // While the phase is active, input is ignored and only a redraw is requested.
            if(isPhaseActive())
            {
                dirty = true;
                return;
            }
            int k1 = -1;
            if(!Platform.isSupported())
            {
                k1 = -5;
            }
            if(handleCellInput(1, k1, 3, 3, false, false, false) && carIdList[cursor2] != -1)
            {
                push(carIdList[cursor2]);
            }
        }
        if(j == 2)
        {
            drawMainScreen();
        }
    }

    private static void runGarageMenu(int i) {


        touchAreaCount = 0;

        for (int j = 0; j < 2; j++) {
            // There are two side-by-side touch areas, x 0..173 and 174..347, at y 119.
            // drawFocusRow uses the same 174 width and row.
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            // exitRequested chooses both the origin and the layout table, and at draw time it
            // chooses the screen behind the dialog.
            if (exitRequested) {
                setOrigin(12, 12);
                setPageItems(2, buttonLayout);
            } else {
                setOrigin(46, 46);
                setPageItems(2, dirDeltaX);
            }
            setSelected(-1, -1);
        }

        if (i == 3) {
            lastTab = 6;
        }
        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            // Focus 0 backs out. Focus 1 refreshes the managers before pushing.
            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    Manager.updateAll();
                    push(-1);
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            if (exitRequested) {
                switch (actionCode) {
                    case 46:
                        drawHud();
                        break;
                    default:
                        drawMenu();
                }
            } else {
                drawMainScreen();
            }

            drawFocusRow(focusIndex, 174, 120);
        }


    }

    private static void runRaceMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(12, 12);
            setPageItems(2, buttonLayout);
            setSelected(-1, -1);
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    // The cursor is set before the state is pushed. exitRequested is cleared so
                    // the garage dialog falls back to its plain layout.
                    setCursor(4, 6);
                    pushUnique(4);
                    exitRequested = false;
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            switch (actionCode) {
                case 46:
                    drawHud();
                    break;
                default:
                    drawMenu();
            }

            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runOptionsMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(12, 12);
            setPageItems(2, buttonLayout);
            setSelected(-1, 2);
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    // frameReady is cleared before state 46 is pushed, so that state starts from
                    // an unprepared frame.
                    frameReady = false;
                    Manager.updateAll();
                    pushUnique(46);
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            switch (actionCode) {
                case 46:
                    drawHud();
                    break;
                default:
                    drawMenu();
            }

            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runLoadMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(46, 46);
            setPageItems(2, dirDeltaX);
            setSelected(-1, -1);
            dirty = true;
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            byte[] data;

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    // an existing career record is wiped before starting over
                    if ((data = GameCanvas.loadRecord("Real_Driving_Career")) != null) {
                        // Each array is replaced by a zero-filled one of the same length, so later
                        // indexing is unaffected. Every array must already exist, or .length
                        // throws.
                        careerNameBytes = new byte[careerNameBytes.length];
                        careerExtraBytes = new byte[careerExtraBytes.length];

                        for(int j = 0; j < careerBlobs.length; j++) {
                            careerBlobs[j] = new byte[careerBlobs[j].length];
                        }
                        careerIntsA = new int[careerIntsA.length];
                        bestTimes = new int[bestTimes.length];

                        for(int k = 0; k < careerGrid.length; k++) {
                            for(int i1 = 0; i1 < careerGrid[k].length; i1++) {
                                careerGrid[k][i1] = new int[careerGrid[k][i1].length];
                            }
                        }
                        defaultLevel = 0;
                        availableStars = 0;
                        bestScore = 0;
                        // Memory is zeroed first, so saveCareer then writes the blank career over
                        // the stored record.
                        markDone(0, true);
                        saveCareer();
                    }
                    hasSaved = false;
                    saveCareerSettings();
                    // This must come before pageStart and pageEnd are set. When the session array
                    // is still null, setSession calls initSession, which overwrites both.
                    setSession(588);
                    pageStart = 0x24b;
                    pageEnd = 30;
                    push(0x10);
                } else {
                    pop();
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            dirty = false;
            drawLevelGrid();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runTuneMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(368, 46);
            setPageItems(2, dirDeltaX);
            setSelected(-1, -1);
            dirty = true;
        }

        // Phase 3 writes settings first, then the career record.
        if (i == 3) {
            saveCareerSettings();
            saveCareer();
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            // Either choice returns to returnState. Only focus 1 commits level and selection.
            if (handleMenuInput(3, 3, true)){
                if (focusIndex == 1){
                    currentSlot = level;
                    currentValue3 = currentSelection2;
                    // defaultLevel follows the committed slot, so phase 3 saves it.
                    defaultLevel = currentSlot;

                }
                pushUnique(returnState);
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            if (autoAdvance){
                drawSummary();
            } else {
                drawTitle();
            }
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runPurchaseMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(552, 46);
            setPageItems(2, dirDeltaX);
            setSelected(-1, -1);
            dirty = true;
        }

        if (i == 3) {
            saveCareerSettings();
            saveCareer();
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    // The price is read before the record is changed by markDone.
                    int l1 = getRecordField(level, 9);
                    markDone(level, false);
                    markDone(level, true);
                    // The balance is reduced by the price without any check against it here.
                    availableStars -= l1;
                    setSlotState(level, currentSelection2);
                    push(11);
                } else {
                    pop();
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            drawTitle();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runSellMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(551, 46);
            setPageItems(2, dirDeltaX);
            setSelected(-1, -1);
            dirty = true;
        }

        if (i == 3) {
            saveCareer();
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    if (compactView){
                        // compactView always charges for part 0 and stores the selection in the
                        // slot state instead of the bit byte.
                        int price = getPartNibble11(bossHp, 0);
                        availableStars -= price;
                        setSlotState(level, currentSelection2);
                    } else {
                        int price = getPartNibble11(bossHp, cursor2);
                        availableStars -= price;
                        // Example: byte 0x13 with cursor2 2 sets owned bit 2 to give 0x17, the
                        // mask gives 0x07, and the selected bit gives 0x47. cursor2 must be 0..3.
                        // A value of 4 would put the owned bit in the high nibble, and the mask
                        // would then clear it.
                        boolean flag = (careerBlobs[level][bossHp] &(1 << cursor2)) != 0;
                        if (!flag)
                            careerBlobs[level][bossHp] |= 1 << cursor2;
                        // low nibble keeps the owned bits, high nibble marks the selected one
                        careerBlobs[level][bossHp] &= 0xf;
                        careerBlobs[level][bossHp] |= 1 << (cursor2+4);

                    }
                }
                // This pops after any confirmed choice, whether or not a purchase was made.
                pop();
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            drawOptions();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runTrackMenu(int i) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (i == 0) {
            setMenuSelection(2);
            // Focus starts on the confirm button instead of on back.
            focusIndex = 1;
            setOrigin(369, 46);
            setPageItems(2, dirDeltaX);
            setSelected(-1, -1);
            dirty = true;
        }

        if (i == 1) {
            if (fullRedraw){
                focusIndex = 1;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    if (dirty2) {
                        currentSlot = getPartField(cursorCol2, chosenSlot, cursorSubBit, 8);
                        currentValue3 = 0;
                    }

                    // costs[k] offsets into two string blocks, 227 for names and 237 for
                    // descriptions, so each value must stay inside both.
                    for(int k1 = 0; k1 < carListSize; k1++) {
                        carNames[k1] = GameCanvas.getString(227 + costs[k1]);
                        carDescriptions[k1] = GameCanvas.getString(237 + costs[k1]);
                    }

                    int l1;
                    // Field 16 low bits: 1 turns autoGear on, 2 turns it off, and 0 or 3 leaves it
                    // unchanged. Bit 2 gives driveMode. For example, 6 sets autoGear off and
                    // driveMode 1.
                    if ((l1 = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][16] & 3) == 1) {
                        Car.autoGear = true;
                    } else if (l1 == 2) {
                        Car.autoGear = false;
                    }
                    Car.driveMode = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][16] & 4) >> 2;
                    forceRedraw = true;
                    Car.variant = (byteTable[cursorCol2][chosenSlot]);
                    setCursor(2, 46);
                    push(4);
                } else {
                    pop();
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            drawUnitList();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void startRace() {
        boolean lastSegment = isLastSegment();
        // The run ends on the last segment, or at stage 1 when not repeating. Otherwise it moves
        // to the next entry.
        if (lastSegment || (pendingCount2 == 1 && !autoRepeat)) {
            // At stage 2, repeating or a zero cost sends the run to cursor 36 and skips the other
            // end screens.
            if (pendingCount2 == 2) {
                if (autoRepeat) {
                    setCursor(4, 36);
                    pushUnique(4);
                    return;
                }
                if (costs[currentIndex] == 0) {
                    setCursor(4, 36);
                    pushUnique(4);
                    return;
                }
            }
            if (finished) {
                setCursor(4, 40);
            } else if (pendingCount2 == 0 && autoRepeat) {
                int i;
                // Cursor 42 is used only when the next unit index is below frameTick and its mask
                // bit is clear.
                if ((i = unitTypes[0] + 1) < frameTick && !isMaskSet(i)) {
                    setCursor(4, 42);
                } else {
                    setCursor(4, defaultAction);
                }
            } else {
                setCursor(4, defaultAction);
            }
        } else {
            if (pendingCount2 == 1) {
                // This reads the entry after currentIndex, so currentIndex + 1 must be within
                // counts.
                currentSlot = counts[currentIndex + 1];
                countSameKey(careerStage2 + 1, currentIndex + 1);
            }
            setCursor(8, 46);
        }
        // Every path that does not return early ends by pushing state 4.
        pushUnique(4);
    }

    private static void runCareerMenu(int i) {
        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addDrawEntry(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }
        if (i == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setOrigin(114, 12);
            setPageItems(2, buttonLayout);
            setSelected(-1, -1);
            dirty = true;
        }
        if (i == 1) {
            // Same millisecond conversion as in drawMainScreen. Speed is held at 0 so the car
            // stays still while the menu is open.
            int ms = (frameMillis << 12) / 1000;
            advanceTimer(elapsedTicks2 = ms);
            playerCar.speed = 0;
            if(fullRedraw){
                focusIndex = 0;
            }
            if (handleMenuInput(3, 3, true)){
                if (focusIndex == 0){
                    startRace();
                } else if (focusIndex == 1){
                    if (autoRepeat){
                        // Held records are written back and then nulled, so each is stored once.
                        // This happens before the load below so the load reads them.
                        if (drivingSave != null) {
                            GameCanvas.saveRecord("Real_Driving", drivingSave);
                            drivingSave = null;
                        }
                        if (careerData != null) {
                            GameCanvas.saveRecord("Real_Driving_Career", careerData);
                            careerData = null;
                        }
                        try {
                            loadCareerSettings();
                            loadCareer();
                        } catch (Exception e) {}
                    }
                    frameReady = false;
                    Manager.updateAll();
                    pushUnique(46);
                }
            }
        }

        if (i == 2 && (dirty | fullRedraw)) {
            drawScene(false);
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void initSession() {
        // The array is created once with one entry, -1. pageStart and pageEnd are reset on every
        // call.
        if (cursorPositions2 == null) {
            cursorPositions2 = new int[1];
            cursorPositions2[0] = -1;
        }
        pageStart = 0x175;
        pageEnd = -1;
    }

    private static void setSession(int key) {
        if (cursorPositions2 == null) {
            initSession();
        }
        cursorPositions2[0] = key;
    }
}
