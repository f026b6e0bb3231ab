import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements AnimationTable {

    private static boolean stateFlag;
    private static int[] values;
    private static int currentPage;
    private static int lastTab = 0;
    private static String message;

    /** Ranking display mode: 0 lists entries in order, 1 lists them by sorted id. */
    private static int phase;

    private static short[] shortBuffer;
    static int currentIndex;
    private static byte[][] cellData;
    private static byte[] cellState;
    private static int[] cellOrder;
    private static byte[] cellParent;

    /** Text produced by formatTime(). */
    private static StringBuffer textBuffer;

    static int storedValue;

    /** When set, the left page arrow is animated. */
    private static boolean blinkA;

    /** When set, the right page arrow is animated. */
    private static boolean blinkB;

    private static int counterH;
    private static int button1OffsetX;
    private static int rightButtonX;
    private static int button2OffsetX;
    private static int button2OffsetY;
    private static boolean optionFlag;
    private static boolean toggleFlag;
    private static boolean pendingFlag;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    static int frameWidth;
    static int stepSize;
    static byte[] flagTable;
    static Racer playerCar;
    static Racer[] entries;
    private static int animTimer;
    private static int[] accumulators;
    private static boolean autoRepeat;
    private static boolean hasTrophy;

    private static void layoutScreen(int event) {
        counterH = 0;
        button1OffsetX = 0;
        rightButtonX = 102;
        button2OffsetX = 308;
        button2OffsetY = 102;

        // Touch zones for the two page arrows and the whole screen.
        defineTouchButton(0, 102, 40, 40, 13, 0, 13, 0, 4, 0, false);
        defineTouchButton(308, 102, 40, 40, 14, 0, 14, 0, 5, 0, false);
        defineTouchArea(0, 0, 348, 240, 1, 0);

        if (event == 0) {
            // Ten entries per page.
            setPageCount((entries.length - 1) / 10 + 1);
            setPage(0);
            setSelection(-1, -1);
            resetTimer();
            phase = 0;
        }

        if (event == 1) {
            // Converts the frame time to fixed point with 4096 units per second. For example, a 50
            // ms frame gives 50*4096/1000 = 204. The same step drives both the arrows and the
            // timer.
            updateArrows(animTimer = (GameCanvas.frameMillis << 12) / 1000);
            playerCar.state = 0;
            tickTimer((GameCanvas.frameMillis << 12) / 1000);

            // In the id-sorted view, a confirm on a multi-segment ranking first switches to phase
            // 1. A second confirm then starts the race or pushes 15.
            if (handleNavigationKeysWrap(1, 3, 3, true)) {
                switch (phase) {
                    case 0:
                        if (hasMultipleSegments()) {
                            phase = 1;
                            break;
                        }
                        if (autoRepeat) {
                            startRace();
                            break;
                        }
                        push(15);
                        break;
                    case 1:
                        if (autoRepeat) {
                            startRace();
                            break;
                        }
                        push(15);
                        break;
                    default:
                        break;
                }
            }
        }

        if (event == 2) {
            drawScene(false);
            drawHud(5, false);
            int[] rect = new int[4];
            // Frame 1 of sprite 4 sets the panel backing rectangle. Frame 0 bounds, read next,
            // size the rows.
            sprites[4].getBounds(0, 1, rect, 0);
            GameCanvas.setColor(-1726934767);
            GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1], rect[2], rect[3]);

            sprites[4].getBounds(0, 0, rect, 0);
            // Each of the ten rows gets a tenth of the frame height.
            int rowHeight = rect[3] / 10;
            int rowWidth = rect[2];

            sprites[4].drawFrame(GameCanvas.graphics, 0, 28, 4, 0, 0, 0);
            fonts[1].setPalette(4);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(80), 174, 7, 17, true);

            // Page 2 covers entries 20 to 29 and shows them numbered 21 to 30.
            int startIndex = currentPage * 10;
            for (int row = 0; row < 10; row++) {
                Racer racer;
                int number;
                switch (phase) {
                    case 0:
                        racer = entries[row + startIndex];
                        number = row + startIndex + 1;
                        break;
                    case 1: {
                        int id = sortedIdAt(row + startIndex);
                        Racer found = null;
                        for (int i = 0; i < entries.length; i++) {
                            if (entries[i].groupId == id) {
                                found = entries[i];
                                break;
                            }
                        }
                        // No entry carries the sorted id, so entry 0 is drawn and every row still
                        // gets a racer.
                        if (found == null) {
                            found = entries[0];
                        }
                        racer = found;
                        number = row + startIndex + 1;
                        break;
                    }
                    default:
                        racer = entries[row + startIndex];
                        number = row + startIndex + 1;
                        break;
                }

                // Row background
                if (racer.kind == 0) {
                    GameCanvas.setColor(-1152023101);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                } else if (row % 2 == 0) {
                    GameCanvas.setColor(-299752926);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                } else {
                    GameCanvas.setColor(-1726934767);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                }

                // Text uses a fixed 19 pixel pitch that does not depend on rowHeight. Row 3, for
                // example, puts its text around y = 95.
                int rowY = 38 + row * 19;

                // Position number
                if (racer.kind == 0) {
                    fonts[1].setPalette(3);
                } else {
                    fonts[1].setPalette(0);
                }
                fonts[1].drawString(GameCanvas.graphics, String.valueOf(number), 36, rowY - 10, 17, true);

                fonts[2].setPalette(0);
                fonts[2].drawString(GameCanvas.graphics, racer.label, 63, rowY - 8, 20, true);

                switch (phase) {
                    case 0:
                        // Phase 0 reads the time by groupId. Phase 1 goes through cellParent to
                        // the group's cell.
                        formatTime(accumulators[racer.groupId], true, true, false);
                        fonts[2].setPalette(3);
                        fonts[2].drawString(GameCanvas.graphics, textBuffer.toString(), 221, rowY - 8, 20, true);
                        if (hasMultipleSegments()) {
                            fonts[2].drawString(GameCanvas.graphics, String.valueOf(cellData[racer.groupId][currentIndex]), 288, rowY - 8, 20, true);
                        }
                        break;
                    case 1: {
                        formatTime(cellOrder[cellParent[racer.groupId]], true, true, false);
                        fonts[2].setPalette(3);
                        fonts[2].drawString(GameCanvas.graphics, textBuffer.toString(), 221, rowY - 8, 20, true);
                        fonts[2].setPalette(3);
                        fonts[2].drawString(GameCanvas.graphics,
                            String.valueOf(cellState[cellParent[racer.groupId]]), 288, rowY - 8, 20, true);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Page arrows
            if (entries.length > 10) {
                if (!blinkA) {
                    sprites[13].drawFrame(GameCanvas.graphics, 0, 0, 110, 0, 0, 0);
                } else {
                    int frameCount = sprites[13].getFrameCount(1);
                    // Each animation frame is held for two ticks and then loops. Both arrows take
                    // their frame count from animation 1.
                    int frame = GameCanvas.tickCount / 2 % frameCount;
                    sprites[13].drawAnimFrame(GameCanvas.graphics, 0, frame, 0, 110, 0, 0, 0);
                }

                if (!blinkB) {
                    sprites[13].drawFrame(GameCanvas.graphics, 1, 348, 110, 0, 0, 0);
                } else {
                    int frameCount = sprites[13].getFrameCount(1);
                    int frame = GameCanvas.tickCount / 2 % frameCount;
                    sprites[13].drawAnimFrame(GameCanvas.graphics, 1, frame, 348, 110, 0, 0, 0);
                }
            }

            if (isPhaseActive()) {
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(40), 174, 230, 3, true);
            }
        }
    }

    private static void handleMenu(int event) {
        counterH = 0;

        if (event == 0) {
            SoundManager.reset();
            setSelection(-1, -1);
            // Keypad keys '2', '4', '6', '8' and '5' are bound to actions 1, 3, 4, 2 and 5 while
            // the panel is shown. Event 3 rebinds the same keys to 8, 10, 12, 14 and 11.
            GameCanvas.bindKey(false, 50, 1);
            GameCanvas.bindKey(false, 52, 3);
            GameCanvas.bindKey(false, 54, 4);
            GameCanvas.bindKey(false, 56, 2);
            GameCanvas.bindKey(false, 53, 5);
            hasTrophy = false;
            saveCareerSettings();
            PlayerData.show(GameCanvas.getText(128), 0);
        }

        if (event == 3) {
            GameCanvas.bindKey(false, 50, 8);
            GameCanvas.bindKey(false, 52, 10);
            GameCanvas.bindKey(false, 54, 12);
            GameCanvas.bindKey(false, 56, 14);
            GameCanvas.bindKey(false, 53, 11);

            writeSaveSlotWithDelay(0, 4, false, 0);
            lastTab = 2;
        }

        if (event == 1) {
            // Map the pressed action to the code handled by the panel.
            int code;
            // Actions 5 and 18 both confirm. Unknown actions send code 0.
            switch (GameCanvas.getLastKey()) {
                case 1:
                    code = 21;
                    break;
                case 2:
                    code = 32;
                    break;
                case 3:
                    code = 23;
                    break;
                case 4:
                    code = 24;
                    break;
                case 5:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    code = 0;
                    break;
            }
            boolean changed = PlayerData.handleKey(code);
            // A state is pushed only when the panel reports a change, and never twice.
            if (changed) pushUnique(6);
        }

        if (event == 2) {
            // Any throwable from painting is swallowed, so the rest of the frame continues.
            try { PlayerData.paint(GameCanvas.graphics); }
            catch (Throwable t) { /* painting errors are ignored */ }
        }

        if (event == 4) PlayerData.setActive(false);

        if (event == 5) PlayerData.setActive(true);
    }

    /**
     * Left edge offset for a row; bit 0 of the row's flags moves it in by one step.
     */
    static int getLeftOffset(int row) {
        // For example, with frameWidth 100, stepSize 8 and flags 1, the result is -92. With flags
        // 0, it is -100.
        int side = flagTable[row] & 1;
        return -frameWidth + side * stepSize;
    }

    /**
     * Right edge offset for a row; bit 1 of the row's flags moves it in by one step.
     */
    static int getRightOffset(int row) {
        // For example, with frameWidth 100, stepSize 8 and flags 2 or 3, the result is 92. With
        // flags 0 or 1, it is 100.
        int side = (flagTable[row] >> 1) & 1;
        return frameWidth - side * stepSize;
    }

}
