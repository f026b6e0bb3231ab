import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements AnimationTable {
    private static boolean paused;
    private static int[] cellStates;
    private static boolean blinkOn;
    private static int cursor2;
    private static short[] savedCursors;
    private static int savedCursorSlot;
    static int selectedValue;
    private static String pendingText;
    private static int[] actionCodes = {17, 19, 50, 30, 31, 32, 7};
    private static boolean showingNotice;
    private static boolean dirty2;
    private static int fieldX = 0;
    private static int[] dropChances = {-1, 9, 34, 35, 8, 7};
    private static int[] offsetTable = {87, 133, 90, 91};
    private static int[][] cellFlags;
    private static int[][][] laneData;
    private static short[] bossTable;
    /**
     * Units per degree, since a full turn is 2 * halfTurn split into 360. Integer division drops
     * any remainder.
     */
    static final int angleUnit = 2 * GameCanvas.halfTurn / 360;
    private static int[] hiddenTiles;
    static int animFrame;
    static final int layoutConstant;
    static int animTimer;
    static boolean selectionConfirmed;
    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static String[] labels;
    private static byte[] carIds;
    private static String[] carNames;
    private static String[] carDescriptions;
    private static byte[] categories;
    private static byte[] counts;
    static int currentSlot;
    private static int entryCount;
    private static int currentIndex;
    private static int cursorCol;
    private static int cursorCol2;
    private static int exitFlag;
    private static int listOffset;
    private static int listStep;
    private static StringBuffer textBuffer;
    private static boolean blinkA;
    private static boolean blinkB;
    private static int leftButtonX;
    private static int leftButtonFrame;
    private static int leftButtonY;
    private static int rightButtonX;
    private static int rightButtonY;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    private static boolean dirty;
    static int ctxIndex;
    private static int[][] nameIds;
    static int[][][] tableData;
    private static int detailScroll;

    /**
     * Runs one state of the details screen: 0 sets up, 1 handles input, 2 draws, and 3 saves the
     * cursor on leaving.
     */
    private static void drawDetails(int currentState) {
        leftButtonX = 0;
        leftButtonFrame = 0;
        leftButtonY = MenuSizes.height - 20;
        rightButtonX = 305;
        rightButtonY = MenuSizes.height - 20;
        queueSprite(298, 0, 50, 50, 23, 0);
        addDrawEntry(0, MenuSizes.height - 20, 40, 40, 13, 0, 13, 0, 4, 0, false);
        addDrawEntry(305, MenuSizes.height - 20, 40, 40, 14, 0, 14, 0, 5, 0, false);
        queueSprite(48, 74, 250, 120, 1, 0);
        if (currentState == 0) {
            resetCells(getSpawnCount(currentIndex));
            setCellIndex(0);
            showMessage(347);
            setSelected(-1, 2);
            dirty = true;
            listOffset = 0;
            listStep = 1;
        }
        if (currentState == 3) {
            // The cursor is kept in slot 22 so it can be restored when this screen is entered
            // again.
            savedCursors[22] = (short) cursor2;
            savedCursorSlot = 22;
            cursorCol = cursor2;
            exitFlag = 1;
        }
        if (currentState == 1) {
            updateInput();
            if (handleNavigationKeys(1, 7, 7, true)) {
                // count the entries that belong to the selected group
                int groupSize = 1;
                // A group runs from cursor2 up to the next entry whose bit is set, or to the end.
                // With bits set at 0 and 3 and cursor2 at 0, groupSize is 3.
                for (int n = cursor2 + 1; n < getSpawnCount(currentIndex) && !isBitSet(currentIndex, n); n++) {
                    groupSize++;
                }
                setSegments(groupSize);
                for (int n = 0; n < entryCount; n++) {
                    // Slot n takes spawn entry cursor2 + n, so the slots follow the group in order
                    // starting at the cursor.
                    unitTypes[n] = (byte) getSpawnX(currentIndex, cursor2 + n);
                    tableSelectors[n] = (byte) getRecordType(getSpawnX(currentIndex, cursor2 + n));
                    carIds[n] = (byte) getSpawnY(currentIndex, cursor2 + n);
                    categories[n] = (byte) tableData[tableSelectors[n]][carIds[n]][0];
                    int nameColumn = tableData[tableSelectors[n]][carIds[n]][4];
                    labels[n] = getString(nameIds[tableSelectors[n]][nameColumn]);
                    counts[n] = (byte) getSpawnZ(currentIndex, cursor2 + n);
                    // The category is an offset into two string blocks: 227 for names and 237 for
                    // descriptions.
                    carNames[n] = getString(227 + categories[n]);
                    carDescriptions[n] = getString(237 + categories[n]);
                }
                // This comes after every slot is filled, so the selection sees the whole group.
                selectEntry(cursor2, currentSlot);
                // bits 0-1 of the flags word: 1 sets, 2 clears, else keep
                int direction = tableData[tableSelectors[currentSlot]][carIds[currentSlot]][16] & 3;
                if (direction == 1) {
                    RaceSettings.mirrored = true;
                } else if (direction == 2) {
                    RaceSettings.mirrored = false;
                }
                // Bit 2 of the same flags word gives layoutVariant as 0 or 1. Flags 6 clear
                // mirrored and select variant 1.
                RaceSettings.layoutVariant = (tableData[tableSelectors[currentSlot]][carIds[currentSlot]][16] & 4) >> 2;
                selectionConfirmed = true;
                RaceSettings.startMode = 2;
                // The race settings are written before the state change, so the next state starts
                // with them already in place.
                pushState(2, 46);
                push(4);
            } else {
                // While browsing, only the current slot is refreshed, as the cursor moves, and the
                // detail scroll starts again from the top.
                unitTypes[currentSlot] = (byte) getSpawnX(currentIndex, cursor2);
                tableSelectors[currentSlot] = (byte) getRecordType(getSpawnX(currentIndex, cursor2));
                carIds[currentSlot] = (byte) getSpawnY(currentIndex, cursor2);
                categories[currentSlot] = (byte) tableData[tableSelectors[currentSlot]][carIds[currentSlot]][0];
                int nameColumn = tableData[tableSelectors[currentSlot]][carIds[currentSlot]][4];
                labels[currentSlot] = getString(nameIds[tableSelectors[currentSlot]][nameColumn]);
                selectedValue = getSpawnZ(currentIndex, cursor2);
                detailScroll = 0;
            }
        }
        if (currentState == 2) {
            drawOverlay();
            drawMessage();
            drawHud(3, true);
            int entries = getSpawnCount(currentIndex);
            int x = 48;
            for (int n = 0; n < entries; n++) {
                int frame = 99;
                if (n == cursor2) {
                    frame = 98;
                }
                sprites[2].paint(screenGraphics, frame, x, 20, 0, 0, 0);
                widgets[1].setStyle(0);
                // Entry labels are one-based and sit 28 pixels apart, starting at x 48.
                widgets[1].paintText(screenGraphics, String.valueOf(n + 1), x + 14, 28, 3, true);
                x += 28;
            }
            sprites[2].paint(screenGraphics, 83, 24, 42, 0, 0, 0);
            sprites[2].paint(screenGraphics, 84, 24, 42, 0, 0, 0);
            sprites[2].paint(screenGraphics, 85 + currentIndex, 84, 46, 0, 0, 0);
            sprites[2].paint(screenGraphics, 89, 37, 51, 0, 0, 0);
            int medal;
            // A stored value of 0 means nothing is drawn. A value v draws frame 89 + v.
            if ((medal = getTrackValue(currentIndex, cursor2, 1) - 1) > -1) {
                sprites[2].paint(screenGraphics, medal + 90, 39, 50, 0, 0, 0);
            }
            int spawnX = getSpawnX(currentIndex, cursor2);
            int spawnY = getSpawnY(currentIndex, cursor2);
            int category = tableData[getRecordType(spawnX)][spawnY][0];
            widgets[2].setStyle(0);
            widgets[2].paintText(screenGraphics, getString(category + 227), 219, 58, 3, true);
            int y = 86;
            sprites[2].paint(screenGraphics, 97, 52, 85, 0, 0, 0);
            widgets[1].setStyle(0);
            widgets[1].paintText(screenGraphics, getString(553), 57, 90, 20, true);
            widgets[2].setStyle(0);
            widgets[2].paintText(screenGraphics, labels[currentSlot], 148, 90, 20, true);
            widgets[1].setStyle(0);
            widgets[1].paintText(screenGraphics, getString(554), 57, 105, 20, true);
            widgets[2].setStyle(0);
            widgets[2].paintText(screenGraphics, getString(getLabelId(selectedValue)), 148, 105, 20, true);
            widgets[1].setStyle(0);
            widgets[1].paintText(screenGraphics, getString(555), 122, 184, 20, true);
            widgets[1].measureText(getString(555), null);
            // the value goes right after the measured caption
            int valueX = Sprite.textWidth + 5;
            // Categories 1 and 8 show a rank string, category 5 a plain number, and every other
            // category a formatted time.
            if (categories[currentSlot] != 1 && categories[currentSlot] != 8) {
                if (categories[currentSlot] == 5) {
                    widgets[1].paintText(screenGraphics, String.valueOf(getTrackValue(currentIndex, cursor2, 0)), valueX + 122, 184, 20, true);
                } else {
                    formatTime(getTrackValue(currentIndex, cursor2, 0), true, true, false);
                    widgets[1].paintText(screenGraphics, textBuffer.toString(), valueX + 122, 184, 20, true);
                }
            } else {
                int rank;
                if ((rank = getTrackValue(currentIndex, cursor2, 1) - 1) > -1) {
                    // A rank value of r draws string 555 + r. A value of 0 falls through to string
                    // 558.
                    widgets[1].paintText(screenGraphics, getString(rank + 556), valueX + 122, 184, 20, true);
                } else {
                    widgets[1].paintText(screenGraphics, getString(558), valueX + 122, 184, 20, true);
                }
            }
            y += 38;
            int row = 0;
            while (row < 3) {
                sprites[2].paint(screenGraphics, 89, 82, y + 2, 0, 0, 0);
                sprites[2].paint(screenGraphics, row + 90, 84, y + 2, 0, 0, 0);
                widgets[1].setStyle(0);
                // For categories 1 and 8 only the first row is drawn before the loop stops.
                if (categories[currentSlot] == 1 || categories[currentSlot] == 8) {
                    widgets[1].paintText(screenGraphics, getString(556), 140, y + 3, 20, true);
                    break;
                }
                if (categories[currentSlot] == 5) {
                    widgets[1].paintText(screenGraphics, String.valueOf(tableData[tableSelectors[currentSlot]][carIds[currentSlot]][row + 1]), 140, y + 3, 20, true);
                } else {
                    // Shifting by 12 multiplies by 4096 before dividing by 1000, so a table value
                    // of 1000 becomes 4096. Table values above 524287 overflow the int shift.
                    formatTime((tableData[tableSelectors[currentSlot]][carIds[currentSlot]][row + 1] << 12) / 1000, true, true, false);
                    widgets[1].paintText(screenGraphics, textBuffer.toString(), 140, y + 3, 20, true);
                }
                y += 22;
                row++;
            }
            if (!blinkA) {
                sprites[13].paint(screenGraphics, 0, 0, MenuSizes.height - 20, 0, 0, 0);
            } else {
                int frameCount = sprites[13].getFrameCount(1);
                // The animation advances every second frame and wraps at the frame count of
                // sequence 1.
                int frame = frameCounter / 2 % frameCount;
                sprites[13].paintFrame(screenGraphics, 0, frame, 0, MenuSizes.height - 20, 0, 0, 0);
            }
            if (!blinkB) {
                sprites[13].paint(screenGraphics, 1, 345, MenuSizes.height - 20, 0, 0, 0);
            } else {
                int frameCount = sprites[13].getFrameCount(1);
                int frame = frameCounter / 2 % frameCount;
                sprites[13].paintFrame(screenGraphics, 1, frame, 345, MenuSizes.height - 20, 0, 0, 0);
            }
        }
    }

    private static void drawSummary() {
        drawOverlay();
        drawMessage();
        drawHud(3, true);
        if (showingNotice) {
            widgets[1].setStyle(1);
            // Text wraps at 261 pixels. The same string is passed again to paint along with its
            // breaks.
            short[] lineBreaks = widgets[1].wrapText(getString(356), 261);
            widgets[1].paintWrapped(screenGraphics, getString(356), lineBreaks, 174, 120, 0, -1, 3, -1);
            return;
        }
        // Back is offered only when more than one entry counts.
        setBackEnabled(countEntries(true) > 1);
        drawPanel(200, 188, 190);
        drawBox(40, 200, 125);
        sprites[2].paint(screenGraphics, 76, 149, 23, 0, 0, 0);
        formatNumber(applyFactor(getEntryScore(cursor2, true), 9));
        widgets[2].setStyle(1);
        widgets[2].paintText(screenGraphics, textBuffer.toString(), 170, 23, 20, true);
    }

    /**
     * Runs one state of the list screen, with the same state numbers as drawDetails.
     */
    private static void drawList(int currentState) {
        leftButtonX = 0;
        if (currentState == 0) {
            resetCells(laneData.length);
            setCellIndex(0);
            showMessage(352);
            setSelected(-1, 2);
            fieldX = 0;
            dirty = true;
            initArrays();
            showText(548, 348);
            dirty2 = false;
        }
        if (currentState == 3) {
            savedCursors[25] = (short) cursor2;
            cursorCol2 = cursor2;
            pendingText = null;
        }
        if (currentState == 1) {
            updateInput();
            scrollText(0);
            if (handleNavigationKeysFull(1, 7, 7, false, false, true)) {
                // Row 2 marks dirty2 before the next screen is pushed.
                if (cursor2 == 2) {
                    dirty2 = true;
                }
                push(26);
            } else if (fieldX != cursor2) {
                pendingText = null;
                // Each row has its own help string, 548 + row.
                showText(548 + cursor2, 348);
                fieldX = cursor2;
            }
        }
        if (currentState == 2) {
            drawOverlay();
            drawMessage();
            drawHud(2, true);
            int y = 30;
            for (int n = 0; n < laneData.length; n++) {
                addDrawEntry(78, y, 195, 40, 10, n,
                                     16, n, 7, n, true);
                // read the bounding box of frame 1
                int[] box = new int[4];
                // The box is read as x, y, width and height relative to the frame origin, so the
                // fill is offset from 78, y.
                sprites[10].readBounds(1, 0, box, 0);
                sprites[10].paint(screenGraphics, 1, 78, y, 0, 0, 0);
                setFillColor(-2012936955);
                fill(screenGraphics, 78 + box[0], y + box[1], box[2], box[3]);
                if (n == cursor2) {
                    if (blinkOn) {
                        sprites[10].paint(screenGraphics, 0, 78, y, 0, 0, 0);
                    }
                    drawCursor(263, y + 50);
                }
                widgets[2].setStyle(0);
                // Each lane takes its label string id from bossTable at the same index.
                widgets[2].paintText(screenGraphics, getString(bossTable[0 + n]), 173, y + 14, 17, true);
                // Rows are 57 pixels apart, starting at y 30.
                y += 57;
            }
            drawText(0, BoardSizes.footerX, 197);
        }
    }
}
