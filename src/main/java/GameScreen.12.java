import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements AnimationTable {

    // --- constants ---
    static final int largeStep;

    // --- data tables ---
    private static int[] carTypeIds;
    private static int[] cellIndexes;
    private static byte[] tableSelectors;
    private static String[] labels;
    private static byte[] carIds;
    private static String[] carNames;
    private static byte[] costs;
    static int currentIndex;

    private static short[][] cellMask;

    // --- course & timing ---
    private static int courseIndex;
    private static int courseStep;
    private static String captionA;
    private static int bonusHigh;
    private static int bonusLow;
    private static int boostMax;
    private static int boostDecay;
    private static int countdown;
    static int bonusSpeed;
    private static boolean boostReady;
    private static boolean paused;
    /**
     * At 4096 units per second, one panel lasts 4 seconds and the three-panel cycle lasts 12.
     */
    private static int cycleLength = 16384;
    private static int cyclePhase;
    private static boolean frameReady;
    private static int laneIndex;

    // --- camera / motion ---
    private static int[] bufferY;
    private static boolean crashed;
    private static int counterH;
    private static boolean bestFlagA;
    private static boolean bestFlagB;
    private static boolean foundFlag;
    private static boolean fullScreenFlag;
    private static boolean exitRequested;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    private static int cameraHeight;
    private static int displayPos;
    static int drawX;
    static int carX;
    private static int accumulator;
    static int trackIndex;
    static int relativeAngle;
    static int cameraLag;
    private static int prevSegmentPos;
    private static int accumulator2;
    static int centerY;
    private static int laneY;
    static int animFrame;
    static int cooldown;
    static int stepSize;
    static int trackLength;
    static int[] angleTable2;
    private static int[] angleTable;
    private static int[][] pitTable;
    private static int[][] tireTable;
    private static int[][] fuelTable;
    private static int[][] gearTable;
    private static int[][] damageTable;
    static int[][][] tableData;
    private static int currentStep;
    static Racer playerCar;
    private static int loopCount;

    private static void runScreenPhase(int phase) {
        counterH = 0;
        queueSprite(0, 0, 348, 240, 1, 0);

        // phase 0: start screen
        if (phase == 0) {
            if (!frameReady) {
                loadLevel();
            }
            loadCourse(0);
            setSelected(-1, -1);
            exitRequested = true;
            resetTimer();
        }

        // phase 1: course flyover
        if (phase == 1) {
            int pressedButton = pollKey();
            // Converts frame milliseconds to 4096-per-second units. A 50 ms frame gives (50 << 12)
            // / 1000 = 204.
            int frameStep = (frameMillis << 12) / 1000;
            tickTimer(frameStep);
            boolean courseComplete = false;

            if (cellMask != null) {
                // Course rows are read in groups of four values. A row of 12 values gives steps
                // 0..2, so lastStep is 2.
                int lastStep = (cellMask[courseIndex].length >> 2) - 1;
                if (courseStep < lastStep) {
                    // Shifted by 10 to match relativeAngle, which counts 1024 units per track
                    // segment. Consecutive steps must have different X, or the divisions below
                    // throw.
                    int segLen = (getCourseX(courseStep + 1) - getCourseX(courseStep)) << 10;
                    int introXDiff = getCourseY(courseStep + 1) - getCourseY(courseStep);
                    int seaDiff = getCourseAngle(courseStep + 1) - getCourseAngle(courseStep);
                    centerY = laneIndex;
                    prevSegmentPos = trackIndex;
                    displayPos = drawX;
                    accumulator = approachValue(accumulator, angleTable[trackIndex], frameStep * 6);
                    // Linear interpolation across the current step. If a step spans segments
                    // 10..14 (segLen 4096), with trackIndex 12 and relativeAngle 512, then 2560 *
                    // diff / 4096 gives 62 for a Y difference of 100.
                    int offset = ((relativeAngle + ((trackIndex - getCourseX(courseStep)) << 10))
                            * introXDiff) / segLen;
                    carX = getCourseY(courseStep) + offset;
                    laneY = getCourseAngle(courseStep) + ((relativeAngle + ((trackIndex - getCourseX(courseStep)) << 10))
                            * seaDiff) / segLen;
                    cameraHeight = laneY;
                    // Advances at most one step per frame, even if the camera passed several
                    // steps.
                    if (trackIndex >= getCourseX(courseStep + 1)) {
                        courseStep++;
                    }
                } else {
                    // Past the last step, move to the next course. Running out of courses ends the
                    // flyover.
                    if (++courseIndex >= cellMask.length) {
                        courseComplete = true;
                    } else {
                        loadCourse(courseIndex);
                    }
                }
            } else {
                courseComplete = true;
            }

            // Any of these key codes ends the flyover early. The costs entry for the current car
            // picks the next state.
            if (courseComplete || pressedButton == 18 || pressedButton == 5 || pressedButton == 11) {
                if (costs[currentIndex] == 0) {
                    push(44);
                } else {
                    push(46);
                }
            }
        }

        // phase 2: draw car details
        if (phase == 2) {
            drawScene(false);
            drawHud(5, false);
            if (isPhaseActive()) {
                widgets[1].setAnchor(0);
                widgets[1].drawText(screenGraphics, getText(40), 174, 210, Graphics.TOP | Graphics.HCENTER, true);
            }

            cyclePhase += (frameMillis << 12) / 1000;
            // Wraps after all three panels, so the panel index below stays in 0..2.
            cyclePhase %= cycleLength * 3;
            int[][] carTable = tableData[tableSelectors[currentIndex]];
            int statIndex = carTable[carIds[currentIndex]][4];
            int[] clip = new int[4];
            sprites[18].getFrameBounds(0, 0, clip, 0);
            // the panel slides in and out near both ends of each cycle
            int phase2Step = cyclePhase % cycleLength;
            // Distance to the nearer end of the current panel's cycle, so the value rises and then
            // falls.
            int phase2Offset = phase2Step <= cycleLength - phase2Step ? phase2Step : cycleLength - phase2Step;
            // Clamped to an eighth of the cycle (2048, about half a second), so the slide happens
            // only at the ends.
            if (phase2Offset > cycleLength >> 3) {
                phase2Offset = cycleLength >> 3;
            }
            // At offset 0 the panel sits a full width further right; at 2048 it rests at 348. For
            // a width of 100, an offset of 1024 gives 348 + 50.
            int slideOffset = 348 + (clip[2] - (clip[2] * phase2Offset) / (cycleLength >> 3));
            setFillColor(0xCC444444);
            fillRect(screenGraphics, slideOffset + clip[0], clip[1], clip[2], clip[3]);

            switch ((cyclePhase / cycleLength) % 3) {
                case 0:
                    int fuelVal = fuelTable[tableSelectors[currentIndex]][statIndex];
                    sprites[18].drawFrame(screenGraphics, 0, slideOffset, 0, 0, 0, 0);
                    sprites[18].getFrameBounds(0, 1, clip, 0);
                    sprites[18].drawFrame(screenGraphics, 3, slideOffset + clip[0], clip[1], 0, 0, 0);
                    // fuelVal packs two fields. The bits above 4 pick a frame, counted from 8, and
                    // the low four bits are printed as a number.
                    sprites[18].drawFrame(screenGraphics, (fuelVal >> 4) + 8, slideOffset + clip[0] + clip[2], clip[1] + clip[3], 0, 0, 0);
                    sprites[18].getFrameBounds(0, 2, clip, 0);
                    widgets[1].setAnchor(1);
                    widgets[1].drawText(screenGraphics, String.valueOf(fuelVal & 15), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                case 1:
                    sprites[18].getFrameBounds(1, 1, clip, 0);
                    widgets[1].setAnchor(0);
                    widgets[1].drawText(screenGraphics, getText(46), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(screenGraphics, String.valueOf(pitTable[tableSelectors[currentIndex]][statIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    sprites[18].getFrameBounds(1, 2, clip, 0);
                    widgets[1].setAnchor(0);
                    widgets[1].drawText(screenGraphics, getText(47), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(screenGraphics, String.valueOf(tireTable[tableSelectors[currentIndex]][statIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                case 2:
                    sprites[18].getFrameBounds(1, 1, clip, 0);
                    widgets[1].setAnchor(0);
                    widgets[1].drawText(screenGraphics, getText(49), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(screenGraphics, String.valueOf(gearTable[tableSelectors[currentIndex]][statIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    sprites[18].getFrameBounds(1, 2, clip, 0);
                    widgets[1].setAnchor(0);
                    widgets[1].drawText(screenGraphics, getText(50), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(screenGraphics, String.valueOf(damageTable[tableSelectors[currentIndex]][statIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                default:
                    break;
            }

            sprites[18].getFrameBounds(2, 0, clip, 0);
            // Each width is read right after its setText call, so each call must stay paired with
            // its read.
            widgets[1].setText(labels[currentIndex], (int[]) null);
            int labelPadWidth = Sprite.padding + clip[0] + clip[2];
            widgets[1].setText(carNames[currentIndex], (int[]) null);
            int carNameWidth = Sprite.padding + clip[0] + clip[2];
            int maxWidth = Math.max(labelPadWidth, carNameWidth);
            setFillColor(0xCC444444);
            fillRect(screenGraphics, 0, clip[1], maxWidth, clip[3]);
            sprites[18].getFrameBounds(2, 1, clip, 0);
            widgets[1].setAnchor(0);
            widgets[1].drawText(screenGraphics, labels[currentIndex], 0 + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
            widgets[1].drawText(screenGraphics, carNames[currentIndex], 0 + clip[0], 0 + clip[1] + clip[3], Graphics.TOP | Graphics.LEFT, true);
        }
    }

    private static void runRacePhase(int phase) {
        counterH = 0;
        queueSprite(0, 0, 348, 240, 1, 0);

        // phase 0: init
        if (phase == 0) {
            if (!frameReady) {
                loadLevel();
            }
            trackIndex = playerCar.segment;
            // Backs the camera up by animFrame. A negative result borrows one segment of 1024 and
            // wraps below segment 0. Only one borrow happens, so animFrame must not exceed 1024
            // plus segOffset. For example, segment 0 with offset 100 and animFrame 300 becomes
            // offset 824 on segment trackLength - 1.
            relativeAngle = playerCar.segOffset - animFrame;
            if (relativeAngle < 0) {
                relativeAngle += 1024;
                if (--trackIndex < 0) {
                    trackIndex += trackLength;
                }
            }
            drawX = 0;
            displayPos = 0;
            accumulator2 = 0;
            carX = 0;
            cameraLag = playerCar.lateralPos;
            Racer.steerAngle = 0;
            accumulator = angleTable[trackIndex];
            if (costs[currentIndex] == 7) {
                drawX = (30 * fullAngle) / 360;
                // Adds the part of the segment's angle still ahead of the car, scaled by the
                // remaining fraction of 1024.
                drawX += (angleTable2[playerCar.segment] * (1024 - playerCar.segOffset)) >> 10;
                cameraLag = playerCar.lateralPos - scaleDown(angleFactor(drawX) * animFrame);
                Racer.steerAngle = -4;
                displayPos = drawX;
            }
            resetViewMode();
            setSelected(-1, -1);
            fullScreenFlag = true;
            exitRequested = false;
            bonusSpeed = 0;
            boostReady = false;
            // Low two bits of field 16: 1 forces assist on and 2 forces it off. A value of 0 or 3
            // leaves the current setting.
            int steerFlags = tableData[tableSelectors[currentIndex]][carIds[currentIndex]][16] & 3;
            if (steerFlags == 1) {
                Racer.assist = true;
            } else if (steerFlags == 2) {
                Racer.assist = false;
            }
            // Bit 2 of the same field, giving 0 or 1.
            Racer.trackLocked = (tableData[tableSelectors[currentIndex]][carIds[currentIndex]][16] & 4) >> 2;
        }

        // phase 1: race
        if (phase == 1) {
            int pressedButton = pollKey();

            // loopCount can change inside the switch below. The saved copy detects a stage change
            // within this frame.
            int savedLoopCount = loopCount;
            // Holding the key charges bonusSpeed at full rate up to boostMax. Releasing it drains
            // at half rate down to zero. Alternate controls use key 9 in place of key 8.
            if (Racer.altControls) {
                if (isKeyDown(1) || isKeyDown(9)) {
                    if ((bonusSpeed += (frameMillis << 12) / 1000) > boostMax) {
                        bonusSpeed = boostMax;
                    }
                } else if (bonusSpeed > 0 && (bonusSpeed -= (frameMillis << 12) / 1000 >> 1) < 0) {
                    bonusSpeed = 0;
                }
            } else if (isKeyDown(1) || isKeyDown(8)) {
                if ((bonusSpeed += (frameMillis << 12) / 1000) > boostMax) {
                    bonusSpeed = boostMax;
                }
            } else if (bonusSpeed > 0 && (bonusSpeed -= (frameMillis << 12) / 1000 >> 1) < 0) {
                bonusSpeed = 0;
            }

            switch (loopCount) {
                case 0:
                    currentStep = LayoutConstants.negativeOffset;
                    setDisplayMode(1);
                    if (!isRacing(2)) {
                        setPhase(1);
                    }
                    break;
                case 1:
                    if (isRacing(2)) {
                        if (costs[currentIndex] == 8) {
                            setDisplayMode(2);
                        } else {
                            setDisplayMode(3);
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // The countdown uses raw milliseconds and is clamped at zero. A stage moves on
                    // only once it expires and slot 1 reports nothing pending.
                    if ((countdown -= frameMillis) <= 0) {
                        countdown = 0;
                        if (!checkSaveSlot(1)) {
                            setDisplayMode(loopCount + 1);
                        }
                    }
                    break;
                case 6:
                    if ((countdown -= frameMillis) <= 0) {
                        countdown = 0;
                        if (!checkSaveSlot(1)) {
                            setDisplayMode(loopCount + 1);
                        }
                    }
                    break;
                case 7:
                    // Releasing inside the window sets a boost of four times boostMax. Any other
                    // nonzero charge is replaced by boostDecay << 3, and zero stays zero.
                    if (bonusSpeed >= bonusLow && bonusSpeed <= bonusHigh) {
                        boostReady = true;
                        bonusSpeed = boostMax << 2;
                    } else if (bonusSpeed != 0) {
                        bonusSpeed = boostDecay << 3;
                    }
                    push(47);
                    break;
                default:
                    break;
            }

            // Runs only on the frame a stage is entered. Stages 2..5 write 8, and stage 6 writes
            // 7.
            if (loopCount != savedLoopCount && loopCount >= 2 && loopCount <= 6) {
                if (loopCount < 6) {
                    writeSaveSlotWithDelay(1, 8, false, 0);
                } else {
                    writeSaveSlotWithDelay(1, 7, false, 0);
                }
            }

            playerCar.tick(frameMillis);

            // exitRequested stops a held pause request from pushing the state again on later
            // frames.
            if (pressedButton == 18 || (pauseRequested && !exitRequested)) {
                exitRequested = true;
                push(33);
            }
        }

        // phase 2: draw
        if (phase == 2) {
            renderRace();
        }
    }
}
