import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements AnimationTable {
	private static boolean paused;
	private static Graphics backBuffer = (backBufferImage = Image.createImage(348, 240)).getGraphics();
	static int blendDepth;
	private static short[] cellValues;
	private static int cursor2;
	private static byte[] drivingSave;
	private static String pendingText;
	private static String titleText;
	private static String headerText;
	private static boolean bonusActive;
	private static int[] buttonIds = {51, 49, 62, 58, 59, 94, 69};
	private static int[] dirDeltaX = {7, 6};
	private static String hudLabelF;
	private static String armorText;
	private static int[] carIdList = {339, 340, 341, 343, 342, 344};
	private static int[] actionIds = {20, 21, 24, 23, 25, 28};
	private static int[] dirTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
	private static int[] costTable = {100, 80, 60};
	private static short[] doorTable;
	private static short[] shortBuffer;
	private static short[] cellFlags2;
	private static short[][] enemyTable;
	private static byte[] laneCounts;
	private static int[][][] laneData;
	private static short[] bossTable;
	static final int angleStep = 35 * GameCanvas.MAX_ANG / 360;
	static final int angleUnit = 2 * GameCanvas.MAX_ANG / 360;
	static int centerY2;
	private static int[] cellStates;
	private static int accelStep;
	private static int brakeStep;
	private static int decelStep;
	private static int halfWidth;
	private static int quarterWidth;
	private static int slideLimit;
	private static int gripLimit;
	private static int gripStep;
	private static int[] cellColumns;
	private static int[] carTypeIds;
	private static int[] cellIndexes;
	private static int[] cellHeights;
	private static int[] cellLevels;
	private static int doneMaskA;
	private static int bestScore;
	private static int flagMask;
	private static byte[] unitTypes;
	private static byte[] tableSelectors;
	private static String[] labels;
	private static byte[] gearFlags;
	private static byte[] gearAux;
	private static byte[] carIds;
	private static String[] carNames;
	private static String[] carDescriptions;
	private static byte[] costs;
	private static byte[] counts;
	private static int[] bestCosts;
	static int currentIndex;
	private static int carListSize;
	private static int ctxIndex;
	private static int cursorCol2;
	private static int chosenCost;
	private static int chosenSlot;
	private static int cursorSubBit;
	private static int pendingCount2;
	private static int[] cellOrder;
	private static byte[] cellParent;
	private static int[] cursorPositions;
	private static int sequencePos;
	private static boolean cheatEnabled;
	private static boolean bufferMode;
	private static boolean pendingMode;
	private static short[][] cellMask;
	private static int courseIndex;
	private static int courseStep;
	private static StringBuffer textBuffer;
	private static String clockSeparator;
	private static String subtitleText;
	private static String helpText;
	private static String hundredsSep;
	private static int countdown;
	private static int tickBase;
	static int bonusSpeed;
	private static int[] columnsA;
	private static int[] laneWidths2;
	private static int viewMode;
	private static int bufferA;
	private static int bufferB;
	private static int bufferC;
	private static boolean crashed;
	private static int availableStars;
	private static byte[] careerNameBytes;
	private static boolean bestFlagA;
	private static boolean bestFlagB;
	private static int[] dirtyFlags;
	static int curPos;
	static int curVel;
	static int resultSegment;
	static int outputX;
	static int outputY;
	static Sprite[] sprites;
	private static boolean dirty;
	static int focalLength;
	private static int cameraHeight;
	private static int goalPos;
	private static int displayPos;
	static int drawX;
	private static int accumulator;
	private static int baseOffsetB;
	static int trackIndex;
	static int relativeAngle;
	static int cameraLag;
	private static int prevSegmentPos;
	private static int heightBias;
	static int centerY;
	private static int laneY;
	static int animFrame;
	static int cooldown;
	static int lapLimit;
	static int frameHeight;
	static int trackLength;
	static int[] angleTable2;
	private static int[] angleTable;
	static int[][][] tableData;
	static Racer playerCar;
	private static int loopCount;
	private static int eventA;
	static int eventCountdown;
	private static int eventB;
	private static int eventC;
	private static int eventFlag2;
	private static int eventPriority;
	private static int laneIndex;
	static boolean autoSteer;
	private static int[] enemyTimers;
	private static short[][] fragmentData;
	static boolean isSmallScreen;

	/**
	 * fragmentData rows are read as triples: element 0 is a track position and element 1 a value.
	 * The result is the change in value over the wrapped distance between the two points. Both
	 * points must be at different positions, or the division is by zero.
	 */
	private static int segmentRatio(int col, int slot) {
		int i = tableSelectors[currentIndex];
		int j = tableData[i][carIds[currentIndex]][15];
		return scaleByRange(fragmentData[j][slot * 3 + 1] - fragmentData[j][col * 3 + 1], 0, 10)
				/ wrapDiff(fragmentData[j][slot * 3], fragmentData[j][col * 3]);
	}

	private static int inverseRatio(int col, int slot) {
		int i = tableSelectors[currentIndex];
		int j = tableData[i][carIds[currentIndex]][15];
		// 255 in 12-bit fixed point divided by the wrapped distance, so a distance of 51 segments
		// yields 5.0 (20480).
		return (255 << 12) / wrapDiff(fragmentData[j][slot * 3], fragmentData[j][col * 3]);
	}

	/**
	 * Forward distance from slot to col, modulo the track length. With trackLength 100, col 3 and
	 * slot 98 give 5.
	 */
	private static int wrapDiff(int col, int slot) {
		int i;
		if ((i = col - slot) < 0) {
			i += trackLength;
		}
		return i;
	}

	// True when slot lies less than 12 segments ahead of col, wrapping around the track.
	private static boolean isNear(int col, int slot) {
		if ((col > slot || slot - col >= 12) && trackLength - col + slot >= 12) {
			return false;
		} else {
			return true;
		}
	}

	private static void markDone(int slot, boolean flag) {
		if (flag) {
			bestScore |= 1 << slot;
		} else {
			doneMaskA |= 1 << slot;
		}
	}

	private static boolean isDone(int flag) {
		return getFlag(flag, false);
	}

	/**
	 * A true flag selects the bestScore bits, false the doneMaskA bits. Java masks the shift count
	 * to five bits, so slot 32 aliases slot 0.
	 */
	private static boolean getFlag(int slot, boolean flag) {
		if (flag) {
			if ((bestScore & 1 << slot) != 0) {
				return true;
			}
		} else if ((doneMaskA & 1 << slot) != 0) {
			return true;
		}
		return false;
	}

	private static boolean allFlagsSet(boolean flag) {
		for (int i = 0; i < getRecordCount(); i++) {
			if (!getFlag(i, true)) {
				return false;
			}
		}

		return true;
	}

	private static int countFlagsSet(boolean flag) {
		int i = 0;
		for (int j = 0; j < getRecordCount(); j++) {
			if (getFlag(j, true)) {
				i++;
			}
		}

		return i;
	}

	private static int countFlagsClear(boolean flag) {
		int i = 0;
		for (int j = 0; j < getRecordCount(); j++) {
			if (!getFlag(j, true)) {
				i++;
			}
		}

		return i;
	}

	/**
	 * Returns the index of the k-th set flag, counting from 0. It also returns 0 when fewer than k
	 * + 1 flags are set, which cannot be told apart from a real match at index 0.
	 */
	private static int findSetFlag(int k, boolean flag) {
		int i = 0;
		for (int j = 0; j < getRecordCount(); j++) {
			if (getFlag(j, true) && i++ == k) {
				return j;
			}
		}

		return 0;
	}

	private static int findClearFlag(int k, boolean flag) {
		int i = 0;
		for (int j = 0; j < getRecordCount(); j++) {
			if (!getFlag(j, true) && i++ == k) {
				return j;
			}
		}

		return 0;
	}

	/**
	 * Returns how many set flags come before k. If k itself is not set, it returns the total count
	 * of set flags.
	 */
	private static int rankOfFlag(int k, boolean flag) {
		int i = 0;
		for (int j = 0; j < getRecordCount(); j++) {
			if (getFlag(j, true)) {
				if (j == k) {
					return i;
				}
				i++;
			}
		}

		return i;
	}

	private static void setMask(int slot) {
		flagMask |= 1 << slot;
	}

	private static boolean isMaskSet(int flag) {
		if ((flagMask & 1 << flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The per-entry arrays are allocated once with six slots and then reused. Only the index and
	 * the list size are reset.
	 */
	private static void initArrays() {
		currentIndex = 0;
		carListSize = 1;
		if (unitTypes == null) {
			unitTypes = new byte[6];
		}
		if (tableSelectors == null) {
			tableSelectors = new byte[6];
		}
		if (labels == null) {
			labels = new String[6];
		}
		if (gearFlags == null) {
			gearFlags = new byte[6];
		}
		if (gearAux == null) {
			gearAux = new byte[6];
		}
		if (carIds == null) {
			carIds = new byte[6];
		}
		if (carNames == null) {
			carNames = new String[6];
		}
		if (carDescriptions == null) {
			carDescriptions = new String[6];
		}
		if (costs == null) {
			costs = new byte[6];
		}
		if (counts == null) {
			counts = new byte[6];
		}
		if (bestCosts == null) {
			bestCosts = new int[6];
		}
	}

	private static void setSegments(int k) {
		// Clamped to 6 to match the array size allocated in initArrays.
		if (k > 6) {
			k = 6;
		}
		currentIndex = 0;
		carListSize = k;
	}

	private static boolean isLastSegment() {
		if (currentIndex == carListSize - 1) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasMultipleSegments() {
		if (carListSize > 1) {
			return true;
		} else {
			return false;
		}
	}

	private static int getStepValue(int k) {
		return unitTypes[k];
	}

	static int getPathIndex(int k) {
		return tableSelectors[k];
	}

	private static String getPathLabel(int i) {
		return labels[i];
	}

	static int getSegmentIndex(int k) {
		return carIds[k];
	}

	static int getSegmentLaps(int k) {
		return costs[k];
	}

	/**
	 * Returns 0 when nothing matches, the same as a match at index 0.
	 */
	private static int findLookup(int col) {
		int i = cellParent.length;
		for (int j = 0; j < i; j++) {
			if (cellParent[j] == col) {
				return j;
			}
		}

		return 0;
	}

	// Toggles cheat mode once the key sequence has been entered; while it is on, some screens accept debug keys.
	private static boolean updateInput() {
		int i;
		if ((i = peekStack(blendDepth)) != 6 && i != 33) {
			if (cheatEnabled) {
				if (i == 17) {
					if (GameCanvas.isKeyPressed(17)) {
						for (int l = 0; l < cellFlags2.length / 8; l++) {
							setMask(l);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						setMask(cellValues[0]);
					}
				} else if (i == 18) {
					if (GameCanvas.isKeyPressed(17)) {
						for (int i1 = 0; i1 < getRecordCount(); i1++) {
							markDone(i1, false);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						int j1;
						markDone(j1 = findMatchingUnit(currentIndex, cursor2), false);
					}
				} else if (i == 21) {
					if (GameCanvas.isKeyPressed(17)) {
						int j = enemyTable.length;
						for (int k = 0; k < j; k++) {
							setAllBits(k);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						setAllBits(cursor2);
					}
				} else if (i == 22) {
					if (GameCanvas.isKeyPressed(16)) {
						int k1 = ctxIndex;
						int i2 = cursor2;
						careerNameBytes[k1] |= 1 << i2;
					}
				} else if (i == 19) {
					if (GameCanvas.isKeyPressed(16)) {
						availableStars = 999999;
					}
				} else if (i == 25 && GameCanvas.isKeyPressed(17)) {
					// The loop below overwrites these selection fields, so they are saved first
					// and restored afterwards. The first combination (0, 0, 0) is skipped.
					int j2 = cursorCol2;
					int k2 = chosenCost;
					int l2 = chosenSlot;
					int i3 = cursorSubBit;
					int j3 = carListSize;
					int k3 = pendingCount2;
					carListSize = 0;
					pendingCount2 = 2;
					for (int l3 = 0; l3 < laneData.length; l3++) {
						cursorCol2 = l3;
						for (int i4 = 0; i4 < laneCounts[cursorCol2]; i4++) {
							chosenSlot = i4;
							chosenCost = findSegment(cursorCol2, chosenSlot);
							for (int j4 = 0; j4 < getPartCount(cursorCol2, chosenSlot); j4++) {
								cursorSubBit = j4;
								if (l3 != 0 || i4 != 0 || j4 != 0) {
									loadSaves();
								}
							}

						}

					}

					cursorCol2 = j2;
					chosenCost = k2;
					chosenSlot = l2;
					cursorSubBit = i3;
					carListSize = j3;
					pendingCount2 = k3;
				}
			}
		} else {
			// cursorPositions holds the key sequence. A matching key advances it and any other
			// pressed key restarts it. Completing it toggles the mode and returns true.
			if (GameCanvas.isKeyPressed(cursorPositions[sequencePos])) {
				sequencePos++;
			} else if (GameCanvas.getPressedKey() != -1) {
				sequencePos = 0;
			}
			if (sequencePos == cursorPositions.length) {
				sequencePos = 0;
				cheatEnabled = !cheatEnabled;
				bufferMode = false;
				pendingMode = false;
				return true;
			}
		}
		return false;
	}

	private static int getCourseX(int i) {
		// Each cellMask row stores four shorts per step; the first three are x, y and an angle in
		// degrees.
		return cellMask[courseIndex][i << 2];
	}

	private static int getCourseY(int i) {
		return cellMask[courseIndex][(i << 2) + 1];
	}

	private static int getCourseAngle(int i) {
		short word;
		// Converts degrees to internal units with MAX_ANG per full turn, so 90 becomes MAX_ANG /
		// 4.
		return (word = cellMask[courseIndex][(i << 2) + 2]) * GameCanvas.MAX_ANG / 360;
	}

	private static void loadCourse(int index) {
		// Does nothing until cellMask has been loaded.
		if (cellMask != null) {
			resetRound();
			courseIndex = index;
			courseStep = 0;
			trackIndex = getCourseX(courseStep);
			displayPos = drawX = getCourseAngle(courseStep);
			cameraLag = 0;
			cameraHeight = laneY = getCourseY(courseStep);
		}
	}

	static void queueEvent(int i, int j, int k, int l) {
		// A new event replaces the running one only when none is counting down or its priority is
		// at least the current one, so equal priorities replace.
		if (eventCountdown <= 0 || eventPriority <= l) {
			eventA = i;
			eventB = j;
			eventC = k;
			eventPriority = l;
			eventFlag2 = 1;
			eventCountdown = i;
		}
	}

	private static void resetEvent() {
		eventCountdown = 0;
		scrollTo(0, 0);
	}

	// Writes a fixed-point time as minutes, seconds and hundredths into textBuffer.
	private static void formatTime(int i, boolean flag, boolean flag1, boolean flag2) {
		int j = i;
		// The time uses 12 fractional bits: k is the fraction and l the whole seconds. For
		// example, 75.5 s is 309248, which gives l = 75 and k = 2048 and prints "01",
		// clockSeparator, "15", subtitleText, "50".
		int k = Math.abs(i) & GameCanvas.FIXED_ONE - 1;
		int l = Math.abs(j) >> 12;
		textBuffer.delete(0, textBuffer.length());
		int i1 = l / 60;
		textBuffer.append(subtitleText);
		int j1;
		int k1;
		// Any nonzero thousandths digit rounds the hundredths up. A fraction near one reaches 100
		// hundredths, which carries into the seconds and recomputes the minutes.
		if ((j1 = k * 1000 / GameCanvas.FIXED_ONE) % 10 > 0) {
			if ((k1 = j1 / 10 + 1) >= 100) {
				l += k1 / 100;
				k1 %= 100;
				i1 = l / 60;
			}
		} else {
			k1 = j1 / 10;
		}
		if (k1 < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(k1);
		int l1 = l % 60;
		textBuffer.insert(0, l1);
		if (l1 < 10) {
			textBuffer.insert(0, '0');
		}
		textBuffer.insert(0, clockSeparator);
		textBuffer.insert(0, i1);
		if (i1 < 10) {
			textBuffer.insert(0, '0');
		}
		// The sign is added only on request. Zero gets '-' like negative values.
		if (flag2) {
			if (i > 0) {
				textBuffer.insert(0, '+');
			} else {
				textBuffer.insert(0, '-');
			}
		}
	}

	/**
	 * enemyTimers stores lapLimit entries per racer. Laps count from 1 and are clamped to
	 * 1..lapLimit; with lapLimit 3, racer 2 lap 2 reads index 7.
	 */
	static int getTimeAt(int i, int j) {
		if (j < 1) {
			return enemyTimers[i * lapLimit];
		}
		if (j > lapLimit) {
			return enemyTimers[(i + 1) * lapLimit - 1];
		} else {
			return enemyTimers[i * lapLimit + j - 1];
		}
	}

	/**
	 * Totals laps 1..k, with k capped at lapLimit. Any k of 1 or less returns the first lap alone.
	 */
	private static int sumTimes(int i, int k) {
		if (k <= 1) {
			return enemyTimers[i * lapLimit];
		}
		if (k > lapLimit) {
			k = lapLimit;
		}
		int j = 0;
		for (int l = 1; l <= k; l++) {
			j += getTimeAt(i, l);
		}

		return j;
	}

	// Writes the number into textBuffer, split into groups of three digits.
	private static void formatNumber(int i) {
		// Lower groups are zero-padded to three digits. The separator before the lowest group is
		// hundredsSep when the value is at least 10000, otherwise helpText. Higher groups use
		// helpText, which is skipped when null. For example, 1234567 gives "1", helpText, "234",
		// hundredsSep, "567".
		int j = 0;
		textBuffer.delete(0, textBuffer.length());
		do {
			int k = i % 1000;
			if ((i /= 1000) > 0) {
				for (int l = 0; l < 3; l++) {
					textBuffer.insert(0, String.valueOf(k % 10));
					k /= 10;
				}

				if (i >= 10 && j == 0) {
					textBuffer.insert(0, hundredsSep);
				} else if (helpText != null) {
					textBuffer.insert(0, helpText);
				}
				j++;
			} else {
				textBuffer.insert(0, String.valueOf(k));
			}
		} while (i > 0);
	}

	private static void setDisplayMode(int i) {
		// Modes 2 to 6 lower tickBase by 1000 per step. Any other value leaves the timers
		// unchanged but is still stored in loopCount.
		switch (i) {
			case 2:
				tickBase = 4000;
				countdown = 1000;
				break;

			case 3:
				tickBase = 3000;
				countdown = 1000;
				break;

			case 4:
				tickBase = 2000;
				countdown = 1000;
				break;

			case 5:
				tickBase = 1000;
				countdown = 1000;
				break;

			case 6:
				tickBase = 0;
				countdown = 1000;
				break;
		}
		loopCount = i;
	}

	private static void drawHud() {
		drawScene(false);
		if (loopCount >= 3 && loopCount <= 6) {
			int i = currentIndex;
			if (costs[i] != 8) {
				Sprite sprite = sprites[27];
				Graphics graphics = GameCanvas.screenGraphics;
				// loopCount 3 to 6 maps to the values 40 to 43.
				int j = 40 + (loopCount - 3);
				Graphics graphics1 = graphics;
				Sprite sprite1 = sprite;
				sprite1.paint(graphics1, j, 180, 105, 0, 0, 0);
			}
		}
		updateRace2(GameCanvas.frameTime);
		paintHud();
	}

	private static void resetViewMode() {
		viewMode = 0;
		applyViewMode(viewMode);
	}

	private static void cycleViewMode() {
		viewMode = (viewMode + 1) % 3;
		// Mode 1 is skipped for colorIndex 6 or 2.
		if (viewMode == 1 && (playerCar.colorIndex == 6 || playerCar.colorIndex == 2)) {
			viewMode = (viewMode + 1) % 3;
		}
		applyViewMode(viewMode);
	}

	private static void applyViewMode(int i) {
		viewMode = i;
		// While autoSteer is on, only mode 0 changes the camera settings. Other modes are recorded
		// but keep the previous settings.
		if (autoSteer && i != 0) {
			return;
		}
		if (i == 0) {
			focalLength = 200;
			laneY = 204;
			animFrame = 450;
			laneIndex = PanelSizes.iconWidth;
			baseOffsetB = 0;
		} else if (i == 1) {
			focalLength = 200;
			laneY = 146;
			animFrame = 200;
			laneIndex = PanelSizes.labelWidth;
			baseOffsetB = 0;
		} else if (i == 2) {
			focalLength = 200;
			laneY = 102;
			animFrame = 100;
			laneIndex = PanelSizes.rowWidth;
			baseOffsetB = 0;
		} else if (i == 2) {
			focalLength = 200;
			laneY = 1280;
			animFrame = 450;
			laneIndex = PanelSizes.buttonWidth;
			baseOffsetB = 0;
		}
		cameraHeight = laneY;
		heightBias = 0;
		cooldown = 0;
		centerY = laneIndex;
	}

	static int getViewMode() {
		return viewMode;
	}

	static void updateRace(int i) {
		centerY = laneIndex;
		prevSegmentPos = trackIndex;
		displayPos = drawX;
		// Eases heightBias toward offTrackTicks by the factor i * 5, capped at FIXED_ONE, over 12
		// fractional bits. With i = 100, about 12% of the gap closes per call.
		heightBias += (Math.min(Math.max(i * 5, 0), GameCanvas.FIXED_ONE) * (playerCar.offTrackTicks - heightBias) >> 12);
		if (autoSteer) {
			applyViewMode(0);
		}
		if (playerCar.speed > 0) {
			int j = i;
			projectSegments(playerCar.lateralPos, playerCar.segOffset, playerCar.segment, trackIndex);
			if (!isSmallScreen && playerCar.slideDir == 0 || viewMode == 1 || viewMode == 2) {
				goalPos = playerCar.offset;
			} else {
				goalPos = playerCar.steer;
			}
			// goalPos is relative to the car's segment. Subtracting each segment's angle while
			// walking back to trackIndex, wrapping below 0, re-expresses it relative to the camera
			// segment.
			if (playerCar.segment != trackIndex) {
				for (int m = playerCar.segment; m != trackIndex; ) {
					goalPos -= angleTable2[m];
					if (--m < 0) {
						m += trackLength;
					}
				}
			}
			int k;
			// drawX moves by k * j / l when j < l and is limited to the mode's laneWidths2 step.
			// When that fraction truncates to zero, drawX snaps straight to the goal.
			if ((k = goalPos - drawX) != 0) {
				int l = columnsA[viewMode];
				int i1 = laneWidths2[viewMode];
				if ((k * j / l) != 0) {
					if (j < l) {
						k = k * j / l;
					}
					if (Math.abs(k) > i1) {
						k = k <= 0 ? -i1 : i1;
					}
					drawX += k;
				} else {
					drawX = goalPos;
				}
			}
			// Keeps the camera heading within 35 degrees of straight.
			if (Math.abs(drawX) > angleStep) {
				drawX = drawX <= 0 ? -angleStep : angleStep;
			}
			int j1 = animFrame;
			if (autoSteer && viewMode == 0) {
				bufferA += i;
				int k1;
				if ((k1 = playerCar.speed - playerCar.prevSpeed) < 0) {
					bufferA = 0;
					int j2;
					if ((j2 = -quarterWidth * k1 / halfWidth) > quarterWidth << 2) {
						j2 = quarterWidth << 1;
					}
					cooldown = stepToward(cooldown, accelStep, j2);
				} else if (k1 > 0 && Racer.lastGear == bufferC) {
					if (cooldown < 100) {
						int l1 = playerCar.gearRatios[Racer.lastGear];
						int k2;
						if ((k2 = 100 * bufferA / l1) >= 100) {
							if (cooldown < 100) {
								int i2;
								if ((i2 = stepToward(0, 100 - cooldown, decelStep)) == 0) {
									cooldown = 100;
								} else {
									cooldown += i2;
								}
							}
						} else {
							cooldown = k2;
						}
					}
				} else {
					bufferA = 0;
					if (cooldown != 0) {
						int l2;
						if ((l2 = stepToward(0, 0 - cooldown, brakeStep)) != 0) {
							cooldown += l2;
						} else {
							cooldown = 0;
							bufferC = Racer.lastGear;
						}
					} else {
						bufferC = Racer.lastGear;
					}
				}
				j1 += cooldown;
			} else if (viewMode != 1 && viewMode == 2) {
				bufferB += i;
				if (playerCar.mode == 1) {
					baseOffsetB = -stepToward(-baseOffsetB, gripStep, i * 4);
					bufferB = 0;
					bufferC = Racer.lastGear;
				} else if (playerCar.gear > bufferC && bufferB < slideLimit) {
					baseOffsetB = -stepToward(-baseOffsetB, gripLimit, i * 4);
				} else {
					if (baseOffsetB != 0) {
						baseOffsetB = -stepToward(-baseOffsetB, 0, i * 2);
					}
					bufferB = 0;
					bufferC = Racer.lastGear;
				}
			}
			int i2 = GameCanvas.baseAngle + drawX;
			if (playerCar.segment != trackIndex) {
				for (int i3 = playerCar.segment; i3 != trackIndex; ) {
					i2 += angleTable2[i3];
					if (--i3 < 0) {
						i3 += trackLength;
					}
				}
			}
			moveByAngle(playerCar.segment, playerCar.lateralPos, playerCar.segOffset, j1, i2, true);
			cameraLag = curPos;
			relativeAngle = curVel;
			if (trackIndex != resultSegment) {
				int j3 = 0;
				// Walks forward when resultSegment is ahead or more than half a lap behind,
				// otherwise backward. Each segment's angle is added to drawX and displayPos so
				// both stay relative to the new trackIndex.
				if (resultSegment > trackIndex || trackIndex - resultSegment > trackLength >> 1) {
					j3 = 1;
				}
				for (int l3 = trackIndex; l3 != resultSegment; ) {
					if (j3 != 0) {
						l3 = nextIndex(l3);
					} else {
						l3 = prevIndex(l3);
					}
					drawX += angleTable2[l3];
					displayPos += angleTable2[l3];
				}

				trackIndex = resultSegment;
			}
			// In edge state 2 the camera may not pass the car's lateral position on edgeSide.
			// relativeAngle is kept non-negative on the same segment and below the segment-start
			// projection otherwise.
			if (playerCar.edgeState == 2) {
				if (trackIndex == playerCar.segment) {
					if (playerCar.edgeSide == 2) {
						if (cameraLag > playerCar.lateralPos) {
							cameraLag = playerCar.lateralPos;
							if ((relativeAngle = playerCar.segOffset - j1) < 0) {
								relativeAngle = 0;
							}
							drawX = 0;
						}
					} else if (cameraLag < playerCar.lateralPos) {
						cameraLag = playerCar.lateralPos;
						if ((relativeAngle = playerCar.segOffset - j1) < 0) {
							relativeAngle = 0;
						}
						drawX = 0;
					}
				} else {
					projectSegments(playerCar.lateralPos, playerCar.segOffset, playerCar.segment, trackIndex);
					int k3 = outputX;
					int i4 = outputY;
					if (playerCar.edgeSide == 2) {
						if (cameraLag > k3) {
							cameraLag = k3;
							relativeAngle = i4 - j1;
							projectSegments(playerCar.lateralPos, 0, playerCar.segment, trackIndex);
							int j4 = outputY;
							if (relativeAngle > j4) {
								relativeAngle = j4 - 1;
							}
							drawX = 0;
						}
					} else if (cameraLag < k3) {
						cameraLag = k3;
						relativeAngle = i4 - j1;
						projectSegments(playerCar.lateralPos, 0, playerCar.segment, trackIndex);
						int k4 = outputY;
						if (relativeAngle > k4) {
							relativeAngle = k4 - 1;
						}
						drawX = 0;
					}
				}
			}
		}
		// accumulator approaches the current segment's angleTable entry by at most i * 6 per call.
		accumulator = stepToward(accumulator, angleTable[trackIndex], i * 6);
	}
}
