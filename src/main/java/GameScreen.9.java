import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
implements AnimationTable {
    static int levelIndex;
    private static boolean b_Pause;
    private static boolean b_NextLevel;
    private static boolean boardflash;
    private static int menuIndex;
    private static short[] menuPos;
    private static int savedMenuSlot;
    static int activeUnit;
    private static String infoText;
    private static int[] softOrder = new int[]{51, 49, 62, 58, 59, 94, 69};
    private static int[] hardOrder = new int[]{17, 19, 50, 30, 31, 32, 7};
    private static int[] orderRowSize = new int[]{7, 6};
    private static int[] orderRowRelY = new int[]{14, 15};
    private static String capLabel;
    private static String atkText;
    private static String def_defLabel;
    private static String dexLabel;
    private static String rangeLabel;
    private static String hpLabel;
    private static String bonusLabel;
    private static boolean skipRequirements;
    private static int shiftCounter = 1228;
    private static int listTop;
    private static int curIndex;
    private static int shiftOffset;
    private static int shiftDirection;
    private static int[] rewardRates = new int[]{100, 80, 60};
    private static int[] bonusTime = new int[]{15, 17, 18, 417};
    private static byte[] stageCounts;
    static final int VIEW_SCORELIST;
    private static int[] gradeStrokesRight;
    private static int[] gradeStrokesLeft;
    static final int TYPE_FIELD;
    static final int ATTACK_FIELD;
    static final int MOVE_FIELD;
    static final int NAME_FIELD;
    private static int[] slotOrder;
    private static byte[] unitIds;
    private static byte[] unitTypes;
    private static String[] unitNames;
    private static byte[] unitAttacks;
    private static byte[] unitMoves;
    private static byte[] unitGrades;
    private static String[] optionLabels;
    private static byte[] unitClasses;
    static int focusSlot;
    private static int slotCount;
    private static int chapter;
    private static int currentStageKind;
    private static int stage;
    private static int selectedOption;
    private static int optionState;
    private static StringBuffer numberText;
    private static boolean button3Held;
    private static int tabClip;
    private static int selectedUnit;
    private static int storedCursor;
    private static int cursorBackup;
    private static byte[][] unitData;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    private static boolean cursorVisible;
    static int appearCount;
    private static int[][] unitNameIds;
    private static int[][] firstStatTextIds;
    private static int[][] secondStatTextIds;
    private static int[][] thirdStatValues;
    static int[][][] unitTable;
    private static int selectedUnitRank;

    // phase 0: enter, 1: input, 2: draw, 3: leave
    private static void updateStageSelect(int phase) {
        if (phase == 0) {
            setListSize(stageCounts[chapter]);
            setScroll(0);
            setTitle(354);
            setSoftKeys(-1, 2);
            cursorVisible = true;
            listTop = 0;
            curIndex = 0;
            shiftOffset = 0;
            shiftDirection = 0;
        }
        if (phase == 3) {
            setSoftKeys(-1, -1);
            // The stage choice is stored in slot 26 of menuPos; the option screen stores its own
            // choice in slot 27.
            menuPos[26] = (short) menuIndex;
            stage = menuIndex;
            // The stage kind is cached here because meetsRequirements and drawUnitList read
            // currentStageKind instead of looking it up again.
            currentStageKind = getStageKind(chapter, stage);
        }
        if (phase == 1) {
            int previous = menuIndex;
            tabClip = 0;
            for (int row = 0; row < 2; ++row) {
                m_setTabMenuFrameDrawSprIndex(120, 40 + row * 70, 163, 68, 28, row, 29, row, 30, row, true);
            }
            m_setTabMenuFrameDrawSprIndex(BoardSizes.cellWidth - 30, 1, 60, 40, 11, 0, 11, 0, 2, 0, false);
            m_setTabMenuFrameDrawSprIndex(BoardSizes.cellWidth - 30, 180, 60, 40, 12, 0, 12, 0, 3, 0, false);
            if (shiftOffset == 0) {
                // Confirming leads to the option screen only for a selectable stage kind.
                // Otherwise message 380 is shown before state 16.
                if (m_Key_Input_BackScene(1, 7, 7, false, false, isSelectableKind(getStageKind(chapter, menuIndex)))) {
                    if (isSelectableKind(getStageKind(chapter, menuIndex))) {
                        changeState(27);
                    } else {
                        showMessage(380);
                        changeState(16);
                    }
                } else {
                    shiftDirection = 0;
                    int key = GameCanvas.getInputKey();
                    if (key != 1 && key != 8) {
                        // The cursor moves between the two visible rows. Past the edge the list
                        // itself scrolls and wraps. shiftDirection bits 1 and 2 slide the cursor,
                        // and bits 4 and 8 slide the list, in the draw phase.
                        if (key == 2 || key == 14) {
                            if (curIndex < 1) {
                                ++curIndex;
                                shiftDirection |= 2;
                            } else {
                                listTop = (listTop + 1) % stageCounts[chapter];
                                shiftDirection |= 8;
                            }
                        }
                    } else if (curIndex > 0) {
                        --curIndex;
                        shiftDirection |= 1;
                    } else {
                        // Adding the stage count before subtracting keeps the value non-negative,
                        // because Java's % keeps the sign of the left operand. With 5 stages and
                        // listTop 0 this gives (0 + 5 - 1) % 5 = 4. A chapter with zero stages
                        // would throw ArithmeticException here and at the other modulo steps.
                        listTop = (listTop + stageCounts[chapter] - 1) % stageCounts[chapter];
                        shiftDirection |= 4;
                    }
                    // The slide animation starts only when the selection changed during this pass,
                    // and it runs for shiftCounter units.
                    if (previous != menuIndex) {
                        shiftOffset = shiftCounter;
                    }
                }
            } else if ((shiftOffset -= (GameCanvas.frameTicks << 12) / 1000) < 0) {
                shiftOffset = 0;
            }
        }
        if (phase == 2) {
            clearScreen();
            drawBackground();
            drawFrame(3, true);
            byte stageCount = stageCounts[chapter];
            // One row more than is visible is drawn, so that a row sliding in is already painted.
            // The clip set below is only rows - 1 rows tall, which hides the extra row.
            int rows = stageCount > 2 ? 2 : (int) stageCount;
            ++rows;
            int scrollX = 0;
            int cursorShift = 0;
            int firstRow = 0;
            // slide rows and cursor while a scroll animation is running
            if ((shiftDirection & 1) != 0) {
                // The remaining slide fraction scales the 70-pixel row height. Multiplying before
                // dividing keeps precision, so 70 * 614 / 1228 = 35 pixels halfway through. The
                // slide reaches 0 when it ends.
                cursorShift = 70 * shiftOffset / shiftCounter;
            } else if ((shiftDirection & 2) != 0) {
                cursorShift = -70 * shiftOffset / shiftCounter;
            } else if ((shiftDirection & 4) != 0) {
                scrollX = -70 * shiftOffset / shiftCounter;
            } else if ((shiftDirection & 8) != 0) {
                scrollX = 70 * shiftOffset / shiftCounter;
                // When the list scrolls forward, drawing starts one row above the top so that the
                // leaving row slides out instead of vanishing.
                firstRow = -1;
            }
            GameCanvas.screenGraphics.setClip(0, 40, 348, 70 * (rows - 1));
            int y = 40 + firstRow * 70 + scrollX;
            for (int row = firstRow; row < rows; ++row) {
                // Adding stageCount keeps the index non-negative when row is -1. With listTop 0
                // and 5 stages, row -1 maps to stage 4.
                int stageIdx = (listTop + stageCount + row) % stageCount;
                int[] bounds = new int[4];
                sprites[9].getBounds(1, 0, bounds, 0);
                sprites[9].paint(GameCanvas.screenGraphics, 1, 120, y, 0, 0, 0);
                GameCanvas.playCue(-2012936955);
                sprites[9].paint(GameCanvas.screenGraphics, 2 + getStageKind(chapter, stageIdx), 50, y, 0, 0, 0);
                fonts[2].setStyle(0);
                String string = GameCanvas.getText(getStageNameId(chapter, stageIdx));
                fonts[2].drawText(GameCanvas.screenGraphics, string, 200, y + 15, 17, true);
                int optionCount = getOptionCount(chapter, stageIdx);
                for (int option = 0; option < optionCount; ++option) {
                    // Option icons are right-aligned, 21 pixels apart, with the last one ending at
                    // x 281.
                    int iconOffset = (optionCount - option) * 21;
                    sprites[2].paint(GameCanvas.screenGraphics, 89, 281 - iconOffset, y + 42, 0, 0, 0);
                    int medal;
                    // A stored value of 0 or less means no medal. Medal frames start at 90, one
                    // after the empty frame 89, and are drawn over it.
                    if ((medal = getOptionValue(chapter, stageIdx, option, 2) - 1) > -1) {
                        sprites[2].paint(GameCanvas.screenGraphics, medal + 90, 281 - iconOffset + 3, y + 42 - 1, 0, 0, 0);
                    }
                }
                y += 70;
            }
            int cursorY = 40 + curIndex * 70;
            if (boardflash) {
                sprites[9].paint(GameCanvas.screenGraphics, 0, 120, cursorY + cursorShift, 0, 0, 0);
            }
            drawCursor(275, cursorY + cursorShift + 30);
            // The full-screen clip is restored so that later drawing is not limited to the list
            // rows.
            GameCanvas.screenGraphics.setClip(0, 0, 348, 240);
            int frames = sprites[15].frameCount(1);
            // The arrow animation advances one frame every two ticks of frameCounter and loops
            // over the sprite's frame count.
            int frame = GameCanvas.frameCounter / 2 % frames;
            sprites[15].paintFrame(GameCanvas.screenGraphics, 2, frame, BoardSizes.cellWidth, 21, 0, 0, 0);
            sprites[15].paintFrame(GameCanvas.screenGraphics, 3, frame, BoardSizes.cellWidth, 200, 0, 0, 0);
        }
    }

    private static void drawUnitList() {
        int option = menuIndex;
        int optionCount = getOptionCount(chapter, stage);
        clearScreen();
        drawBackground();
        drawFrame(2, true);
        sprites[2].paint(GameCanvas.screenGraphics, 96, 32, 20, 0, 0, 0);
        fonts[1].setStyle(3);
        String string = GameCanvas.getText(365);
        fonts[1].drawText(GameCanvas.screenGraphics, string, 85, 26, 20, true);
        String string3 = GameCanvas.getText(getKindNameId(currentStageKind));
        fonts[1].drawText(GameCanvas.screenGraphics, string3, 90, 41, 20, true);
        int goalTextId = getOptionParam(chapter, stage, option, 9);
        String string5 = GameCanvas.getText(goalTextId);
        fonts[1].drawText(GameCanvas.screenGraphics, string5, 90, 56, 20, true);
        fonts[1].setStyle(3);
        String string7 = GameCanvas.getText(366);
        fonts[1].drawText(GameCanvas.screenGraphics, string7, 84, 91, 20, true);
        int y = 115;
        // With several options each gets a row, and the highlighted one uses the active sprite and
        // style. With a single option the unit names from the slot arrays are listed instead.
        if (optionCount > 1) {
            for (int i = 0; i < optionCount; ++i) {
                if (levelIndex != 14) {
                    m_setTabMenuFrameDrawSprIndex(30, y, 280, 25, 10, i, 16, i, 7, i, true);
                }
                int type = getUnitType(getOptionUnit(chapter, stage, i, 0));
                int grade = getOptionGrade(chapter, stage, i, 0);
                int textRow = unitTable[type][grade][4];
                if (i == option) {
                    sprites[7].paint(GameCanvas.screenGraphics, 3, 127, y - 1, 0, 0, 0);
                    fonts[2].setStyle(3);
                } else {
                    sprites[7].paint(GameCanvas.screenGraphics, 4, 127, y - 1, 0, 0, 0);
                    fonts[2].setStyle(1);
                }
                String string9 = GameCanvas.getText(unitNameIds[type][textRow]);
                fonts[2].drawText(GameCanvas.screenGraphics, string9, 145, y, 20, true);
                sprites[2].paint(GameCanvas.screenGraphics, 89, 102, y, 0, 0, 0);
                int medal;
                if ((medal = getOptionValue(chapter, stage, i, 2) - 1) > -1) {
                    sprites[2].paint(GameCanvas.screenGraphics, medal + 90, 105, y, 0, 0, 0);
                }
                y += 25;
            }
        } else {
            if (levelIndex != 14) {
                addTouchArea(30, 26, 280, 170, 1, 0);
            }
            for (int i = 0; i < getUnitCount(chapter, stage, option); ++i) {
                fonts[2].setStyle(0);
                fonts[2].drawText(GameCanvas.screenGraphics, unitNames[i], 145, y, 20, true);
                y += 25;
            }
            sprites[2].paint(GameCanvas.screenGraphics, 89, 160, 93, 0, 0, 0);
            int medal;
            if ((medal = getOptionValue(chapter, stage, option, 2) - 1) > -1) {
                sprites[2].paint(GameCanvas.screenGraphics, medal + 90, 163, 93, 0, 0, 0);
            }
        }
        fonts[1].setStyle(0);
        drawFooter(0, BoardSizes.footerX, 197);
        if (!skipRequirements) {
            drawHint();
        }
    }

    private static void drawHint() {
        // button3Held is cleared once the pressed frame has been drawn, so the pressed look lasts
        // one frame unless the flag is set again.
        if (!button3Held) {
            sprites[2].paint(GameCanvas.screenGraphics, 81, 0, 209, 0, 0, 0);
        } else {
            sprites[2].paint(GameCanvas.screenGraphics, 107, 0, 209, 0, 0, 0);
            button3Held = false;
        }
        fonts[1].setStyle(1);
        fonts[1].setStyle(0);
        String string = GameCanvas.getText(367);
        fonts[1].drawText(GameCanvas.screenGraphics, string, 34, 219, 20, true);
    }

    private static boolean meetsRequirements(int unit) {
        int option = menuIndex;
        if (!isSelectableKind(currentStageKind)) {
            return false;
        }
        // Each option parameter is -1 when it sets no rule. The first unmet rule rejects the unit.
        // Parameter 8 names one exact unit, parameter 0 is a minimum, and the rest must match
        // exactly.
        int required = getOptionParam(chapter, stage, option, 8);
        if (required != -1 && unit != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 0);
        if (required != -1 && getUnitAttr(unit, 2) < required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 1);
        if (required != -1 && getUnitAttr(unit, 3) != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 2);
        if (required != -1) {
            // the unit needs at least one entry with a non-zero low nibble
            boolean hasFlag = false;
            // Index 0 is skipped because it holds the rank that updateOptionSelect reads as
            // selectedUnitRank. This check only tests presence; the value of parameter 2 itself is
            // never compared.
            for (int i = 1; i < unitData[unit].length; ++i) {
                if ((unitData[unit][i] & 0xF) == 0) continue;
                hasFlag = true;
                break;
            }
            if (!hasFlag) {
                return false;
            }
        }
        required = getOptionParam(chapter, stage, option, 3);
        if (required != -1 && getUnitAttr(unit, 7) != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 4);
        if (required != -1 && getUnitAttr(unit, 8) != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 5);
        if (required != -1 && getUnitAttr(unit, 4) != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 6);
        if (required != -1 && getUnitAttr(unit, 5) != required) {
            return false;
        }
        required = getOptionParam(chapter, stage, option, 7);
        if (required != -1 && getUnitAttr(unit, 6) != required) {
            return false;
        }
        return true;
    }

    private static String buildRewardText(int option, int amount) {
        int type = getUnitType(getOptionUnit(chapter, stage, option, 0));
        int grade = getOptionGrade(chapter, stage, option, 0);
        int unitClass = unitTable[type][grade][0];
        StringBuffer buffer = new StringBuffer();
        buffer.append("\\").append(3).append(GameCanvas.getText(627)).append(" ").append("\\").append(0).append(GameCanvas.getText(unitClass + 227)).append("  ").append("\\").append(3).append(GameCanvas.getText(628)).append("\\").append(0).append(" ");
        for (int i2 = 0; i2 < rewardRates.length; ++i2) {
            // numberText is one shared buffer that both format calls overwrite. It must be
            // appended right after each call.
            formatRankLabel(i2);
            buffer.append(numberText.toString()).append(GameCanvas.getText(634));
            // Multiplying before dividing keeps small amounts from truncating to zero. An amount
            // of 50 gives 50, 40 and 30 for the three rates.
            formatNumber(amount * rewardRates[i2] / rewardRates[0]);
            buffer.append(numberText.toString()).append("; ");
        }
        return buffer.toString();
    }

    // phase 0: enter, 1: input, 2: draw, 3: leave
    private static void updateOptionSelect(int phase) {
        tabClip = 0;
        // This touch area is added in every phase, before the phase checks.
        addTouchArea(0, 210, 40, 40, 24, 0);
        if (phase == 0) {
            setListSize(getOptionCount(chapter, stage));
            setScroll(0);
            setTitle(355);
            setSoftKeys(-1, 2);
            cursorVisible = true;
            int reward = getOptionParam(chapter, stage, menuIndex, 10);
            setInfoText(buildRewardText(menuIndex, reward), 348);
        }
        if (phase == 3) {
            setSoftKeys(-1, -1);
            menuPos[27] = (short) menuIndex;
            savedMenuSlot = 27;
            // optionState and cursorBackup carry the choice into the next state; infoText is
            // dropped so it is not drawn there.
            selectedOption = menuIndex;
            optionState = 2;
            cursorBackup = storedCursor;
            infoText = null;
        }
        if (phase == 1) {
            int previous = menuIndex;
            processTouch(0);
            boolean eligible = meetsRequirements(selectedUnit);
            // An ineligible unit passes a different key set to the confirm check. skipRequirements
            // still lets the selection through to state 14.
            int confirmKeys = eligible ? 7 : 5;
            boolean bl2 = eligible | skipRequirements;
            if (checkConfirmKeys(1, 7, confirmKeys)) {
                if (!bl2) {
                    int n8 = 0;
                    // When the chosen unit fails, every owned unit is scanned to pick the message.
                    // Message 376 is shown when some other unit would qualify, and 375 when none
                    // does.
                    for (int i2 = 0; i2 < countUnits(true); ++i2) {
                        if (!meetsRequirements(getUnitAt(i2, true))) continue;
                        n8 = 1;
                        break;
                    }
                    if (n8 != 0) {
                        showMessage(376);
                        changeState(16);
                    } else {
                        showMessage(375);
                        changeState(16);
                    }
                } else {
                    changeState(14);
                }
            } else {
                int option = menuIndex;
                setSlotCount(getUnitCount(chapter, stage, option));
                // The slot arrays are refilled on every input pass from the highlighted option.
                // drawUnitList reads unitNames from them in the draw phase.
                for (int i3 = 0; i3 < slotCount; ++i3) {
                    unitIds[i3] = (byte) getOptionUnit(chapter, stage, option, i3);
                    unitTypes[i3] = (byte) getUnitType(unitIds[i3]);
                    unitGrades[i3] = (byte) getOptionGrade(chapter, stage, option, i3);
                    unitAttacks[i3] = (byte) getUnitAttack(unitIds[i3]);
                    unitMoves[i3] = (byte) getUnitMove(unitIds[i3]);
                    unitClasses[i3] = (byte) unitTable[unitTypes[i3]][unitGrades[i3]][0];
                    // The text row n9 comes from slot i3, but the stat tables are indexed by the
                    // type in focusSlot. The labels left after the loop use the last slot's row.
                    int n9 = unitTable[unitTypes[i3]][unitGrades[i3]][4];
                    unitNames[i3] = GameCanvas.getText(unitNameIds[unitTypes[i3]][n9]);
                    capLabel = GameCanvas.getText(262);
                    atkText = GameCanvas.getText(firstStatTextIds[unitTypes[focusSlot]][n9]);
                    def_defLabel = GameCanvas.getText(263);
                    dexLabel = GameCanvas.getText(secondStatTextIds[unitTypes[focusSlot]][n9]);
                    rangeLabel = GameCanvas.getText(264);
                    hpLabel = String.valueOf(thirdStatValues[unitTypes[focusSlot]][n9]);
                    bonusLabel = GameCanvas.getText(265);
                    GameCanvas.getText(266);
                }
                activeUnit = selectedUnit;
                selectedUnitRank = unitData[selectedUnit][0];
                // The reward text is rebuilt only when the highlighted option changed. Phase 0
                // builds it for the first option.
                if (menuIndex != previous) {
                    int reward = getOptionParam(chapter, stage, menuIndex, 10);
                    setInfoText(buildRewardText(menuIndex, reward), 348);
                }
                if (!skipRequirements && GameCanvas.getInputKey() == 16) {
                    changeState(20);
                }
            }
        }
        if (phase == 2) {
            drawUnitList();
        }
    }

}
