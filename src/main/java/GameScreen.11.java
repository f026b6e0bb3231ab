import javax.microedition.lcdui.Graphics;

/**
 * Each screen is a static method called with 0 = enter, 1 = update, 2 = paint, 3 = leave. All
 * screen data is static and shared between screens.
 */
public final class GameScreen extends GameCanvas implements AnimationTable
{
    private static int          nextState;
    private static boolean      stateFlag;
    static int                  chapter;
    private static int          selectedIndex;
    private static int          returnState;
    private static String       statusText;
    private static int[]        stateIdTable = {17, 19, 50, 30, 31, 32, 7};
    private static int[]        valueTable;
    private static String       captionText;
    /**
     * mainMenuItems and mainMenuTargets are parallel: the text id and the target mode for the same
     * row share an index.
     */
    private static int[]        mainMenuItems = {1, 6, 2, 3, 7, 9};
    private static int[]        mainMenuTargets = {-1, 9, 34, 35, 8, 7};
    private static int          backgroundId;
    private static int          menuDelay = 0;
    private static int[]        optionsMenuItems = {87, 133, 90, 91};
    /**
     * The reveal thresholds use 4096 units per second of revealTimer.
     */
    private static int          revealStep1 = 2048;
    private static int          revealStep2 = 4096;
    private static int          revealStep3 = 6144;
    private static int          displayedScore;
    private static int          revealTimer;
    private static boolean      showReward;
    private static short[]      shortValues;
    private static short[][]    shortTables;
    private static short[][]    extraShortTables;
    /**
     * Multiplying before dividing keeps integer precision; the result still truncates.
     */
    static final int            angleStep = 2 * GameCanvas.angleRange / 360;
    static final int            derivedConstant;
    static final int            secondDerivedConstant;
    private static int          panelFrame;
    private static int[]        menuItems;
    static int                  sharedValue;
    private static int[]        indexTable;
    private static int[]        offsetTable;
    private static int[]        countTable;
    private static int[]        slotTable;
    static int                  storedIndex;
    static int                  storedOffset;
    private static int[]        orderTable;
    static int                  resultCode;
    private static boolean      optionTwoEnabled;
    private static byte[]       slotStates;
    static int                  currentSlot;
    private static int          chapterIndex;
    private static int          stageIndex;
    private static int          levelIndex;
    private static StringBuffer textBuffer;
    private static int          difficulty;
    private static int          touchAreaCount;
    private static int          targetScore;
    private static int          startScore;
    private static byte[]       visitedFlags;
    private static boolean      levelResultPending;
    private static boolean      stageResultPending;
    private static boolean      chapterResultPending;
    private static boolean      bonusPending;
    private static boolean      optionThreeEnabled;
    private static boolean      menuActive;
    private static Sprite[]     fonts;
    static Sprite[]             sprites;
    private static boolean      needsRedraw;
    static int                  auxValue;
    static int                  extraValue;
    private static int[]        coordTable;
    private static int[]        sizeTable;
    static boolean              inGame;

    // Main menu: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private static void mainMenuState(int state)
    {
        // Any throwable, including the checked one from Thread.sleep, is passed to rethrow and
        // what that returns is thrown, so this method declares nothing.
        try
        {
            // The six touch rows are rebuilt on every call, whatever the state. Rows sit 25 px
            // apart (30 - 5), so row 5 starts at y 179.
            touchAreaCount = 0;
            for (int i = 0; i < 6; i++)
            {
                addTouchArea(58, 54 + i * 30 + i * -5, 228, 15, 10, i, 16, i, 7, i, true);
            }

            if (state == 0)
            {
                setHeader(0, -1);
                setMenuItems(1, mainMenuItems);
                setItemCount(6);
                setSelection(0);
                backgroundId = backgroundFor(chapter - 1);
                setSoftKeys(-1, -1);
                needsRedraw = true;
                playMusic(0);
                // Music 1 is started only when its status is 10.
                if (getMusicStatus(1) == 10)
                {
                    playMusic(1);
                }
                menuDelay = 6;
            }

            // Leaving for state 47 outside a game clears menuActive.
            if (state == 3 && nextState == 47 && !inGame)
            {
                menuActive = false;
            }

            if (state == 1)
            {
                // Restarts the menu music whenever it has stopped, with a 5 ms pause after the
                // call.
                if (isMusicStopped(0))
                {
                    playMusic(0);
                    Thread.sleep(5L);
                }

                // Pending input uses up this update: no menu selection is handled and the screen
                // is redrawn.
                if (handlePendingInput())
                {
                    needsRedraw = true;
                    return;
                }

                if (updateMenu(1, 7, 7))
                {
                    // Entry 0 always starts a new game, so its -1 target is never used. Any other
                    // -1 target leaves the mode unchanged.
                    if (selectedIndex == 0)
                    {
                        startNewGame();
                    }
                    else if (mainMenuTargets[selectedIndex] != -1)
                    {
                        setMode(mainMenuTargets[selectedIndex]);
                    }
                }
            }

            if (state == 2 && (needsRedraw | GameCanvas.forceRedraw))
            {
                switch (backgroundId)
                {
                case 46:
                    drawSpecialBackground();
                    break;
                default:
                    drawBackground();
                    break;
                }

                int selected = selectedIndex;
                drawFrame(174, 120);
                drawPanel(174, 120);

                if (sprites[5] != null)
                {
                    drawOverlay(5, false);
                }

                int[] rect = new int[4];
                sprites[4].getFrameRect(panelFrame, 0, rect, 0);
                int count = menuItems.length;
                // Integer division: a 150 px area with 6 items gives 25 px rows, and any remainder
                // is left below the last row.
                int rowHeight = rect[3] / count;
                int left = 174 + rect[0];
                int top = 120 + rect[1];
                // rect now holds the text area used for the labels below
                sprites[4].getFrameRect(panelFrame, 1, rect, 0);
                for (int i = 0; i < count; i++)
                {
                    if (i == selected)
                    {
                        sprites[7].paintFrame(GameCanvas.graphics, 2, left, top + 3 + i * rowHeight, 0, 0, 0);
                    }
                    else
                    {
                        sprites[7].paintFrame(GameCanvas.graphics, 0, left, top + 3 + i * rowHeight, 0, 0, 0);
                    }

                    int textX = 174 + rect[0];
                    // Centres the label in its row, one pixel higher.
                    int textY = top + i * rowHeight + (rowHeight >> 1) - 1;
                    String label = GameCanvas.getText(menuItems[i]);
                    // long labels use the smaller font
                    if (label.length() > 20)
                    {
                        if (i == selected)
                        {
                            fonts[2].setPalette(0);
                        }
                        else
                        {
                            fonts[2].setPalette(1);
                        }
                        fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                    else if (i == selected)
                    {
                        fonts[1].setPalette(0);
                        fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                    else
                    {
                        fonts[1].setPalette(1);
                        fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // Options menu: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private static void optionsMenuState(int state)
    {
        // Touch areas here are added only in the paint loop, so they match the drawn rows and
        // exist only after a paint pass.
        touchAreaCount = 0;
        if (state == 0)
        {
            setHeader(2, -1);
            setMenuItems(5, optionsMenuItems);
            setItemCount(4);
            setSelection(0);
            setSoftKeys(1, 2);
            needsRedraw = true;
        }

        if (state == 3)
        {
            // Options are saved each time the screen is left.
            saveState();
        }

        if (state == 1 && updateOptionsMenu(1, -1, 7, 7, false, selectedIndex == 0))
        {
            switch (selectedIndex)
            {
            case 0:
                setOption(!isOptionOn(1), 1);
                // Turning option 1 off stops every sound. Turning it on plays effect 13 as
                // feedback.
                if (!isOptionOn(1))
                {
                    SoundManager.stopAll();
                    break;
                }
                playEffect(1, 13, false, 0);
                break;
            case 1:
                // Difficulty can only change outside a game and when the current slot's state is
                // not 7. The value is hidden under the same conditions.
                if (!inGame)
                {
                    if (slotStates[currentSlot] != 7)
                    {
                        cycleDifficulty();
                    }
                }
                break;
            case 2:
                optionTwoEnabled = !optionTwoEnabled;
                break;
            case 3:
                optionThreeEnabled = !optionThreeEnabled;
                break;
            default:
                break;
            }
        }

        if (state == 2 && (needsRedraw | GameCanvas.forceRedraw))
        {
            switch (backgroundId)
            {
            case 46:
                drawSpecialBackground();
                break;
            default:
                drawBackground();
                break;
            }
            drawFrame(174, 120);
            drawPanel(174, 120);
            int[] bounds = new int[4];
            sprites[4].getFrameRect(panelFrame, 0, bounds, 0);
            int items = menuItems.length;
            int itemHeight = bounds[3] / items;
            int width = bounds[2];
            int left = 174 + bounds[0];
            int top = 120 + bounds[1];
            sprites[4].getFrameRect(panelFrame, 1, bounds, 0);
            for (int i = 0; i < items; i++)
            {
                if (i == selectedIndex)
                {
                    sprites[7].paintFrame(GameCanvas.graphics, 2, left, top + 7 + i * itemHeight, 0, 0, 0);
                    fonts[1].setPalette(0);
                }
                else
                {
                    sprites[7].paintFrame(GameCanvas.graphics, 0, left, top + 7 + i * itemHeight, 0, 0, 0);
                    fonts[1].setPalette(1);
                }
                int rowY = top + i * itemHeight + (itemHeight >> 1);
                // Labels are drawn from x 84 and values at x 244. Text ids 85 and 86 are the
                // on/off pair for each toggle.
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), 84, rowY, 6, true);
                switch (i)
                {
                case 0:
                    fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(isOptionOn(1) ? 85 : 86), 244, rowY, 3, true);
                    break;
                case 1:
                    if (!inGame)
                    {
                        if (slotStates[currentSlot] != 7)
                        {
                            // Difficulty 0, 1 and 2 map to text 135, 134 and 136; any other value
                            // draws nothing.
                            switch (difficulty)
                            {
                            case 0:
                                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(135), 244, rowY, 3, true);
                                break;
                            case 1:
                                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(134), 244, rowY, 3, true);
                                break;
                            case 2:
                                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(136), 244, rowY, 3, true);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(optionTwoEnabled ? 85 : 86), 244, rowY, 3, true);
                    break;
                case 3:
                    fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(optionThreeEnabled ? 85 : 86), 244, rowY, 3, true);
                    break;
                default:
                    break;
                }
                addTouchArea(left, top + i * itemHeight, width, itemHeight, 10, i, 16, i, 7, i, true);
            }
        }
    }

    // Writes the place number and its suffix text into the text buffer
    private static void formatOrdinal(int place)
    {
        // The buffer is cleared first, so anything in it before is lost.
        textBuffer.delete(0, textBuffer.length());
        // place is zero-based: place 0 writes "1" followed by text 95. Places above 2, and
        // negative ones, all take text 98.
        textBuffer.append(place + 1);
        switch (place)
        {
        case 0:
            textBuffer.append(GameCanvas.getText(95));
            return;

        case 1:
            textBuffer.append(GameCanvas.getText(96));
            return;

        case 2:
            textBuffer.append(GameCanvas.getText(97));
            return;

        default:
            textBuffer.append(GameCanvas.getText(98));
            return;
        }
    }

    // Level result screen with the score counting up
    private static void levelResultState(int state)
    {
        if (state == 0)
        {
            setScreenTitle(573);
            setSoftKeys(-1, -1);
            needsRedraw = true;
            // The count-up starts from the score held before this level's points.
            displayedScore = startScore;
            addScore(getLevelScore(chapterIndex, levelIndex, 0));
            // The visited flag is set and the pending flag cleared before saveProgress, so the
            // saved progress already holds this level as done.
            visitedFlags[levelFlagOffset(chapterIndex) + levelIndex] = 1;
            levelResultPending = false;
            saveProgress();
            revealTimer = 0;
        }
        if (state == 3)
        {
            // On leaving, the next result screen counts up from the score reached here.
            startScore = targetScore;
        }
        if (state == 1)
        {
            int key = GameCanvas.readKey();
            if (revealTimer < revealStep3)
            {
                // With frameTime in milliseconds, one second adds 4096 here, so the three rows
                // appear after 0.5, 1 and 1.5 seconds; a 50 ms frame adds 204.
                revealTimer += (GameCanvas.frameTime << 12) / 1000;
            }

            if (displayedScore < targetScore)
            {
                needsRedraw = true;
                // Because && short-circuits, the score only counts up once the third row is
                // showing. Each step is a fiftieth of the gain (a gain of 1000 rises by 20 per
                // update), and any overshoot is clamped to targetScore.
                if (revealTimer >= revealStep3 && (displayedScore += (targetScore - startScore) / 50) > targetScore)
                {
                    displayedScore = targetScore;
                }

                // Keys 18, 11 or 5 skip the reveal and the count-up in one press; the same keys
                // leave the screen only on a later update, once the score has caught up.
                if (key == 18 || key == 11 || key == 5)
                {
                    revealTimer = revealStep3;
                    displayedScore = targetScore;
                }
            }
            else if (key == 18 || key == 11 || key == 5)
            {
                // The pending results are shown in a fixed order: stage result, then bonus, then
                // back to returnState.
                if (stageResultPending)
                {
                    setMode(38);
                }
                else if (bonusPending)
                {
                    setMode(42);
                }
                else
                {
                    returnTo(returnState);
                }
            }
        }

        if (state == 2 && (needsRedraw | GameCanvas.forceRedraw))
        {
            needsRedraw = false;
            clearBackground();
            drawHeader();
            drawOverlay(3, false);
            sprites[2].paintFrame(GameCanvas.graphics, 103, 60, 20, 0, 0, 0);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(86), 172, 23, 17, true);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(GameCanvas.getText(getLevelNameId(chapterIndex, levelIndex)));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(578));
            fonts[1].setPalette(0);
            short[] lines = fonts[1].wrapText(textBuffer.toString(), 140);
            // The line spacing is only for this block; resetStyle restores the font afterwards.
            fonts[1].lineSpacing = 4;
            fonts[1].drawWrappedText(GameCanvas.graphics, textBuffer.toString(), lines, 174, 94, 0, -1, 3, -1);
            fonts[1].resetStyle();

            if (revealTimer >= revealStep1)
            {
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(631), 109, 153, 20, true);
                formatInt(startScore);
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 242, 153, 24, true);
                // measureText leaves the width in Sprite.lastWidth, so it must run right after the
                // number is formatted. The icon then sits 20 px left of the number, which is
                // right-aligned at x 242.
                fonts[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.lastWidth + 20;
                sprites[2].paintFrame(GameCanvas.graphics, 77, 242 - iconOffset, 155, 0, 0, 0);
            }
            if (revealTimer >= revealStep2)
            {
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(628), 109, 166, 20, true);
                formatInt(getLevelScore(chapterIndex, levelIndex, 0));
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 242, 166, 24, true);
                fonts[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.lastWidth + 20;
                sprites[2].paintFrame(GameCanvas.graphics, 77, 242 - iconOffset, 168, 0, 0, 0);
            }
            if (revealTimer >= revealStep3)
            {
                GameCanvas.graphics.setColor(0x969696);
                GameCanvas.graphics.fillRect(108, 181, 140, 2);

                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(632), 109, 184, 20, true);
                formatInt(displayedScore);
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 242, 184, 24, true);
                fonts[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.lastWidth + 20;
                sprites[2].paintFrame(GameCanvas.graphics, 77, 242 - iconOffset, 186, 0, 0, 0);
            }
        }
    }

    // Stage result screen: either an item reward or a score bonus
    private static void stageRewardState(int state)
    {
        if (state == 0)
        {
            setScreenTitle(574);
            setSoftKeys(-1, -1);
            needsRedraw = true;
            int itemId;
            // A negative item id in reward slot 1 means no item, and the score comes from slot 0.
            // An item already owned is replaced by the score in slot 2.
            if ((itemId = getStageReward(chapterIndex, stageIndex, 1)) < 0)
            {
                showReward = false;
                displayedScore = startScore;
                addScore(getStageReward(chapterIndex, stageIndex, 0));
            }
            else if (isItemOwned(itemId, true))
            {
                showReward = false;
                displayedScore = startScore;
                addScore(getStageReward(chapterIndex, stageIndex, 2));
            }
            else
            {
                // Only the item path skips the count-up: displayedScore is left alone and the
                // update step ignores it while showReward is true.
                showReward = true;
                markItem(itemId, false);
                markItem(itemId, true);
                saveState();
            }
            // Stage flags follow the level flags, offset per chapter.
            visitedFlags[stageFlagBase() + chapterStageOffset(chapterIndex) + stageIndex] = 1;
            stageResultPending = false;
            saveProgress();
        }
        if (state == 3)
        {
            startScore = targetScore;
        }
        if (state == 1)
        {
            int key = GameCanvas.readKey();
            // Unlike the level screen there is no reveal timer, so counting starts on the first
            // update.
            if (!showReward && displayedScore < targetScore)
            {
                needsRedraw = true;
                if ((displayedScore += (targetScore - startScore) / 50) > targetScore)
                {
                    displayedScore = targetScore;
                }
                if (key == 18 || key == 11 || key == 5)
                {
                    displayedScore = targetScore;
                }
            }
            else if (key == 18 || key == 11 || key == 5)
            {
                if (chapterResultPending)
                {
                    setMode(39);
                }
                else if (bonusPending)
                {
                    setMode(42);
                }
                else
                {
                    returnTo(returnState);
                }
            }
        }

        if (state == 2 && (needsRedraw | GameCanvas.forceRedraw))
        {
            needsRedraw = false;
            clearBackground();
            drawHeader();
            drawOverlay(3, false);
            sprites[2].paintFrame(GameCanvas.graphics, 102, 60, 20, 0, 0, 0);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(86), 174, 29, 17, true);
            textBuffer.delete(0, textBuffer.length());
            // Stage name texts are consecutive ids starting at 361, one per stageIndex.
            textBuffer.append(GameCanvas.getText(361 + stageIndex));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(578));
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 174, 48, 17, true);
            if (showReward)
            {
                int itemId = getStageReward(chapterIndex, stageIndex, 1);
                fonts[2].setPalette(0);
                short[] lines = fonts[2].wrapText(GameCanvas.getText(itemNameId(itemId)), 104);
                fonts[2].drawWrappedText(GameCanvas.graphics, GameCanvas.getText(itemNameId(itemId)), lines, 174, 86, 0, -1, 17, -1);
                IconPainter.drawIcon(itemIconId(itemId), 32, GameCanvas.drawTarget, 185, 170, 0);
                // The return leaves out the score line when an item is shown.
                return;
            }
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(577), 174, 112, 17, true);
            sprites[2].paintFrame(GameCanvas.graphics, 77, 146, 137, 0, 0, 0);
            formatInt(displayedScore);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, textBuffer.toString(), 173, 138, 20, true);
        }
    }
}
