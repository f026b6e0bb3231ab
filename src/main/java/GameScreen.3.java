public final class GameScreen extends GameCanvas implements AnimationTable {

	static final String SS_CAREER = "Real_Driving_Career";
	private static final byte MAX_SLOTS = 15;

	static int sceneId;
	private static boolean stateFlag;
	private static int[] hiddenTiles;
	/** Scene stack pointer */
	static int blendDepth;
	/** Number of slots still waiting to be loaded */
	private static int pendingCount;
	private static int cursor;
	private static int skippedSlots;
	private static int cursorX2;
	private static int cursorY;
	private static int lastSelection = -1;
	private static int currentSelection = -1;
	private static String[] labelTexts;
	private static int fixedOne = 4096;
	/** Blink period of the highlighted item (in fixed-point) */
	private static int blinkPeriod = 819;
	/** In fixed-point */
	private static int holdTimer;
	private static boolean blinkOn;
	private static short[] cellValues;
	private static int cursor2;
	private static int cellCount;
	/** Index of the focused menu item */
	private static int focusIndex;
	/** Number of items in the current menu */
	private static int menuCount;
	private static int careerStage;
	private static int cursorIndex;
	private static int listOffset = 0;
	private static int maxMenuItems = 4;
	private static int highlightRow = 0;
	private static int[] buttonLayout = { 14, 15 };
	private static int[] cursorPositions2;
	private static boolean musicOn;
	private static boolean hasSaved;
	private static int[] moveDeltaX = { 1, 6, 2, 3, 7, 9 };
	private static int hitCount = 0;
	private static int frameIndex;
	private static int[] cellColumns;
	private static boolean hasPlayed;
	private static boolean firstRun;
	private static int doneMaskA;
	private static int bestScore;
	private static int flagMask;
	private static byte[] costs;
	static int currentIndex;
	private static int[] cursorPositions;
	private static boolean flagL;
	private static boolean downPressed;
	private static boolean bottomArrowAnim;
	private static boolean downHeld;
	private static int defaultLevel;
	private static int availableStars;
	private static byte[] careerNameBytes;
	private static byte[] careerExtraBytes;
	private static int[] careerIntsA;
	private static int[] bestTimes;
	private static int[][][] careerGrid;
	private static byte[][] careerBlobs;
	private static boolean endFlag;
	private static boolean exitRequested;
	/** Animators for each visual elements */
	static Sprite[] sprites;
	private static boolean dirty;
	private static boolean[] flagSet;
	private static int[] flagValues;
	private static byte[] saveBytes;
	private static boolean[] boolFlags;
	static boolean autoSteer;
	private static boolean autoRepeat;
	private static boolean hasTrophy;

	public final void update() {
		super.update();

		// Pushes scene 33 when the game is suspended in scene 47. exitRequested makes this happen
		// once instead of every frame.
		if (sceneId == 47 && !autoSteer && GameCanvas.suspended) {
			if (!exitRequested) {
				exitRequested = true;
				push(33);
			}
		}

		try {
			SoundManager.updateAll();

			handleState(5);

			// Skipped when handleState throws, because the exception is swallowed by the catch.
			SoundManager.stopChannel(0);

		} catch (Exception e) {
		}
	}

	public final void onPause() {
		super.onPause();
		try {

			handleState(4);

		} catch (Exception e) {
		}
	}

	/**
	 * Scene stack of up to 32 ids in hiddenTiles, with blendDepth as the count. A push past 32 is
	 * dropped without queueing the scene. The scene is queued before it is stored.
	 */
	private static void push(int sceneId) {
		if (blendDepth < 32) {
			queueKey(sceneId);
			hiddenTiles[blendDepth++] = sceneId;
		}
	}

	/**
	 * The bottom scene is never popped. After the decrement, the scene now on top is queued again.
	 * For example, with depth 3 holding [A, B, C], depth becomes 2 and B is queued.
	 */
	private static void pop() {
		if (blendDepth > 1) {
			queueKey(hiddenTiles[--blendDepth - 1]);
		}
	}

	/** Goes back to the given scene if it is on the stack, else pushes it */
	private static void returnToScene(int scene) {
		// The search starts one below the top, so the current top scene is never matched and
		// asking for it pushes a duplicate. For example, with depth 4 holding [A, B, C, D] and
		// scene B, i = 3 matches index 1. Depth is set to 3, and pop leaves depth 2 and queues B.
		int depth = blendDepth;
		boolean found = false;
		for (int i = depth; i > 1; i--) {
			if (scene == hiddenTiles[i - 2]) {
				found = true;
				blendDepth = i;
				break;
			}
		}
		if (found) {
			pop();
			return;
		}
		push(scene);
	}

	static int peekStack(int stackPointer) {
		// The position is 1-based, so 1 is the bottom. Anything outside 1..32 returns 0.
		if (stackPointer <= 32 && stackPointer > 0)
			return hiddenTiles[stackPointer - 1];
		else
			return 0;
	}

	// -------------------------------------

	private static void setCursor(int x, int y) {
		cursorX2 = x;
		cursorY = y;
	}

	private static int keyFlagsToMask(int keys) {
		// Bit 2 has priority over bit 4, and bit 4 over bit 8.
		if ((keys & 2) != 0) {
			return 32;
		} else if ((keys & 4) != 0) {
			return 18;
		} else if ((keys & 8) != 0) {
			return 32;
		} else {
			return 0;
		}
	}

	private static Sprite buildSprite(int fileId, int colorMask, int alpha, boolean scaleFlag, boolean flushFlag) {
		boolean flush = flushFlag;
		boolean sc = scaleFlag;
		int globalAlpha = 255;
		int mask = colorMask;
		int n = fileId;
		Sprite sprite = new Sprite();

		sprite.load(GameCanvas.loadResource(n), 0);

		// Visits bits up to the highest set bit of mask. For example, mask 5 prepares frames 0 and
		// 2.
		for (int i = 0; (mask >> i) != 0; i++) {
			if (((mask >> i) & 1) != 0) {

				// Compute global transparency
				if (globalAlpha != 255) {
					int[] ai = sprite.pixels[i];
					for (int j = 0; j < ai.length; j++) {
						// Keep the transparent key colour untouched
						if (ai[j] != 0xF800F8) {
							ai[j] &= 0xffffff;
							ai[j] |= globalAlpha << 24;
						}
					}
				}

				if (sc) {
					sprite.prepareFrame(i, 0, -1, -1);
				}
			}
		}

		// With an empty mask, only frame 0 is prepared.
		if (mask == 0 && sc) {
			sprite.prepareFrame(0, 0, -1, -1);
		}

		if (sc && flush) {
			sprite.buildOutline();
		}

		return sprite;
	}

	private static void setBoolFlags(int index, boolean locked, boolean visible) {
		// Four booleans per index, of which the first three are written: slot 0 marks the entry as
		// set, 1 is locked and 2 is visible.
		boolFlags[index << 2] = true;
		boolFlags[(index << 2) + 1] = locked;
		boolFlags[(index << 2) + 2] = visible;
	}

	private static void markFlag(int flagID) {
		// Negative ids are ignored.
		if (flagID < 0)
			return;
		flagSet[flagID] = true;
	}

	private static void setFlagValue(int flagID, int value, boolean localGoal, boolean worldChange) {
		if (flagID < 0)
			return;
		// The low 16 bits hold the value, bit 16 holds localGoal and bit 17 holds worldChange. For
		// example, value 70000 (0x11170) is stored as 0x1170 plus the flag bits.
		int value2 = (value & 0xffff) | (localGoal ? 0x10000 : 0);
		value2 |= worldChange ? 0x20000 : 0;
		flagSet[flagID] = true;
		flagValues[flagID] = value2;

	}

	private static Sprite buildSpriteFrame(int fileId, boolean rescale, int colorMask, int globalAlpha) {
		Sprite sprite = new Sprite();

		sprite.load(GameCanvas.loadResource(fileId), 0);

		if (rescale) {
			for (int i = 0; i < sprite.frameCount; i++) {// Scan all frames
				sprite.prepareFrame(i, 0, -1, -1);
			}

			sprite.buildOutline();
		}

		return sprite;
	}

	/** Dynamically loads a sprite file and assigns it to an animator element. */
	private static void loadSprite(int spriteId, boolean computeBounds) {
		sprites[spriteId] = buildSpriteFrame(spriteId, computeBounds, 0, -1);
	}

	private static void playSpriteOnce(int spriteId) {
		sprites[spriteId].prepareFrame(0, 0, -1, -1);
		sprites[spriteId].buildOutline();
	}

	/** Destroys and nullifies a dynamic animator */
	private static void releaseSprite(int n) {
		if (n < 0)
			return;

		if (sprites[n] != null) {
			sprites[n].release();
		}
		// The slot is nulled even if it was already empty.
		sprites[n] = null;
	}

	/** Set two menu item pointers */
	private static void setSelected(int currentElem, int lastElem) {
		currentSelection = currentElem;
		lastSelection = lastElem;
	}

	/** Label of the given menu entry, if defined */
	private static String menuLabel(int mode) {
		// Only entries 0..5 have labels.
		if (mode < 6 && mode > -1) {
			return labelTexts[mode];
		} else
			return null;
	}

	// -----------------------------------

	private static void resetCells(int elements) {
		// The 32-cell buffer is allocated once and zeroed on later calls. holdTimer -1 means no
		// timed selection is pending.
		if (cellValues == null) {
			cellValues = new short[32];
		} else {
			for (int i = 0; i < 32; i++)
				cellValues[i] = 0;
		}
		cursor2 = 0;
		cellCount = elements;
		holdTimer = -1;
	}

	private static void setCellIndex(int index) {
		// Only indexes at or above cellCount are wrapped. For example, 9 with 7 cells becomes 2.
		// Negative indexes are kept as they are.
		if (index >= cellCount && cellCount != 0)
			index %= cellCount;

		cursor2 = index;
	}

	// -----------------------------------

	private static boolean handleNavigationKeys(int n1, int x, int y) {
		return handleCellInput(
				1, -1, x, y,
				false, false,
				false);
	}

	private static boolean handleNavigationKeysWrap(int valueCount, int x, int y,
													boolean wrapList) {
		return handleCellInput(valueCount, -1, x, y,
				wrapList, false, false);
	}

	private static boolean handleNavigationKeysFull(int valueCount, int sendBack,
													int mainCursorLimit, boolean wrapMainCursor,
													boolean wrapSubCursor, boolean timed) {
		return handleCellInput(1, -1, 7, mainCursorLimit,
				false, false, timed);
	}

	private static boolean handleNavigationKeysSimple(int mainCursor,
													  int subCursor, int mainCursorVals, int subCursorVals,
													  boolean wrapMainCursor, boolean wrapSubCursor) {
		return handleCellInput(1, -1, 7, 7,
				false, wrapSubCursor, false);
	}

	/** Main handling of keypad input; returns true if an element is selected */
	private static boolean handleCellInput(int numValues,
										   int NavigationUp,
										   int NavigationDown, int actions, boolean wrapAt, boolean holdVal,
										   boolean shouldTimer) {

		int keyCode = GameCanvas.getKey();
		// Rotates the keypad so that up/down act as left/right and left/right act as up/down.
		if (wrapAt) {
			switch (keyCode) {
				case 1:
				case 8:
					keyCode = 3;
					break;
				case 2:
				case 14:
					keyCode = 4;
					break;
				case 3:
				case 10:
					keyCode = 1;
					break;
				case 4:
				case 12:
					keyCode = 2;
					break;
				default:
					break;
			}
		}

		boolean altCol;
		// While any select key is held down, arrow keys are ignored.
		altCol = GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)
				|| GameCanvas.isKeyDown(11);

		boolean didSel = false;

		// Up / down
		if ((!shouldTimer || (shouldTimer && holdTimer == -1))
				&& (NavigationDown & 1) != 0) {

			if (!altCol
					&& (keyCode == 1 || keyCode == 8)) {

				int last = cursor2;
				do {
					// This requires cellCount above zero. NavigationUp is a bitmask of selectable
					// cells, and -1 makes all cells selectable. The loop skips unselectable cells
					// and stops when it comes back to the start cell, which happens when no other
					// cell is selectable.
					cursor2 = (cursor2 - 1 + cellCount)
							% cellCount;
				} while ((NavigationUp & (1 << cursor2)) == 0 && cursor2 != last);

				// If you press up and you're in the top row, then switch the
				// list starting cell to cursor2
				if (--highlightRow < 0) {
					highlightRow = 0;
					listOffset = cursor2;
				}

				if (last != cursor2) {
					didSel = true;
				}
			} else if (!altCol
					&& (keyCode == 2 || keyCode == 14)) {
				int last = cursor2;
				do {
					cursor2 = (cursor2 + 1) % cellCount;
				} while ((NavigationUp & (1 << cursor2)) == 0 && cursor2 != last);

				highlightRow += 1;

				if (maxMenuItems <= highlightRow) {
					highlightRow = maxMenuItems - 1;
					// Puts the cursor on the last visible row of the seven-entry list. For
					// example, with 4 visible rows and cursor2 = 1, the offset is (1 - 3 + 7) % 7
					// = 5.
					listOffset =
							(cursor2 - (maxMenuItems - 1) + 7)
									% 7;

					// Shift the visible part of the seven-entry list
					if (!PlayerData.isWideScreen()) {
						if (cursor2 - listOffset > 0) {
							if (2 >= listOffset) {
								listOffset = (listOffset - 1 + 7) % 7;
							}
						} else if (cursor2 - listOffset < 0 && cursor2 > 2) {
							listOffset =
									(listOffset + 1 + 7)
											% 7;
						}
					}
				}
				if (last != cursor2) {
					didSel = true;
				}
			}
			// Scroll left / right
			else if (!altCol
					&& (keyCode == 3 || keyCode == 10)) {
				if (numValues > 1) {
					cellValues[cursor2] =
							(short) ((cellValues[cursor2] - 1 + numValues) % numValues);
					didSel = true;
				}
			} else if (!altCol
					&& (keyCode == 4 || keyCode == 12)) {
				if (numValues > 1) {
					cellValues[cursor2] =
							(short) ((cellValues[cursor2] + 1) % numValues);
					didSel = true;
				}
			}

			if (didSel) {

				dirty = true;

				if ((actions & 1) != 0) {

					writeSaveSlotWithDelay(1, 14,
							false, 0);
				}
			}
		}

		// A timed select has two phases. The first select key arms holdTimer. The call after the
		// timer reaches 0 returns true without a key press.
		if (shouldTimer && holdTimer == 0
				|| (!shouldTimer || (shouldTimer && holdTimer == -1))
				&& (NavigationDown & 2) != 0
				&& (keyCode == 18 || keyCode == 5 || keyCode == 11)) {

			dirty = true;

			if (shouldTimer && holdTimer == 0) {// If we're done with animation
				holdTimer = -1;
				return true;
			}

			// holdVal suppresses the select sound.
			if (!holdVal && (actions & 2) != 0) {
				writeSaveSlotWithDelay(1, 13,
						false, 0);
			}

			if (shouldTimer) {
				// fixedOne (4096) is one second in 4.12 fixed point.
				holdTimer = fixedOne;// Set up animation
				return false;
			}
			return true;
		} else if ((!shouldTimer || (shouldTimer && holdTimer == -1))
				&& ((NavigationDown & 4) != 0) && keyCode == 19) {

			dirty = true;
			pop();
		}

		if (holdTimer > 0) {
			// Count the timer down
			if ((holdTimer -= (GameCanvas.deltaTime << 12) / 1000) < 0) {
				holdTimer = 0;
			}

			// Blink the text
			blinkOn = (holdTimer / blinkPeriod) % 2 > 0;
		} else {
			blinkOn = true;
		}
		return false;
	}

	/** Partial menu handling functions */

	private static void setMenuSelection(int itemCount) {
		focusIndex = 0;
		menuCount = itemCount;
	}

	private static void setPageItems(int pageItems, int[] texts) {
		frameIndex = pageItems;
		cellColumns = texts;
	}

	// --

	/** Handles input of a simple menu. Returns true if an element is selected. */
	private static boolean handleMenuInput(int inputFlags,
										   int m_item, boolean rotateKeys) {

		int keyCode = GameCanvas.getKey();
		if (rotateKeys) {
			switch (keyCode) {
				case 1:
				case 8:
					keyCode = 3;
					break;
				case 2:
				case 14:
					keyCode = 4;
					break;
				case 3:
				case 10:
					keyCode = 1;
					break;
				case 4:
				case 12:
					keyCode = 2;
					break;
				default:
					break;
			}
		}

		boolean altCol;
		altCol = GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)
				|| GameCanvas.isKeyDown(11);

		boolean didSel = false;

		// Up / down
		if ((inputFlags & 1) != 0) {// Arrows up / down

			if (!altCol
					&& (keyCode == 1 || keyCode == 8)) {
				// A menu with one item or none never moves focus and never plays the move sound.
				if (menuCount > 1) {
					focusIndex =
							(focusIndex - 1 + menuCount)
									% menuCount;
					didSel = true;
				}
			} else if (!altCol
					&& (keyCode == 2 || keyCode == 14)) {
				if (menuCount > 1) {
					focusIndex = (focusIndex + 1) % menuCount;
					didSel = true;
				}
			}

			if (didSel) {

				dirty = true;

				if ((m_item & 1) != 0) {
					writeSaveSlotWithDelay(1, 14,
							false, 0);
				}
			}
		}

		if ((inputFlags & 2) != 0
				&& // Enter
				(keyCode == 18 || keyCode == 5 || keyCode == 11)) {

			if ((m_item & 2) != 0) {
				writeSaveSlotWithDelay(1, 13,
						false, 0);
			}

			return true;
		} else if ((inputFlags & 4) != 0
				&& keyCode == 19) {

			pop();
		}

		return false;
	}

	/** Write integer to the list of bytes */
	private static void writeInt32(byte[] bytes, int offset, int value) {
		// Little-endian. For example, 0x01020304 is written as 04 03 02 01.
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/** Read an integer from an array of bytes */
	private static int readInt32(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The & 0xff mask keeps each signed byte from sign-extending into the higher bytes.
			value += (bytes[offset + i] & 0xff) << (i * 8);
		}
		return value;
	}

	/** Saves the settings record */
	private static void saveCareerSettings() {

		// 17 bytes in total. Byte 0 holds the length, bytes 1-8 hold careerStage and seven
		// booleans, 9-12 hold doneMaskA and 13-16 hold flagMask. careerStage is stored as one
		// byte, so values above 127 load back negative.
		byte[] data = new byte[9 + 2 * 4];

		data[0] = (byte) data.length;
		data[1] = (byte) careerStage;
		data[2] = (byte) (firstRun ? 1 : 0);
		data[3] = (byte) (endFlag ? 1 : 0);

		data[4] = (byte) (Racer.assist ? 1 : 0);
		data[5] = (byte) (Racer.altControls ? 1 : 0);
		data[6] = (byte) (musicOn ? 1 : 0);
		data[7] = (byte) (hasSaved ? 1 : 0);
		data[8] = (byte) (hasTrophy ? 1 : 0);

		writeInt32(data, 9, doneMaskA);
		writeInt32(data, 13, flagMask);

		GameCanvas.saveRecord("Real_Driving", data);
	}

	private static boolean loadCareerSettings() {

		byte[] data = GameCanvas.loadRecord("Real_Driving");
		if (data == null || data.length == 0) {
			saveCareerSettings();
			return false;
		}

		// Make sure that the length of the save file matches that of the
		// current version
		if (data[0] != 9 + 2 * 4) {
			saveCareerSettings();
			return false;
		}

		careerStage = data[1];
		firstRun = data[2] > 0;
		endFlag = data[3] > 0;

		Racer.assist = data[4] > 0;
		// paused always starts equal to the loaded assist setting.
		Racer.paused = Racer.assist;
		Racer.altControls = data[5] > 0;
		musicOn = data[6] > 0;
		hasSaved = data[7] > 0;
		hasTrophy = data[8] > 0;

		doneMaskA = readInt32(data, 9);
		flagMask = readInt32(data, 13);

		return true;
	}

	private static void saveCareer() {
		// The record size follows the current array lengths. It is a 4-byte size header plus every
		// field and 9 trailing bytes: defaultLevel (1), availableStars (4) and bestScore (4).
		// Field order must stay identical in loadCareer.
		int size = 4 + careerNameBytes.length;

		size += careerExtraBytes.length;

		for (int i = 0; i < careerBlobs.length; i++) {
			size += careerBlobs[i].length;
		}
		size += careerIntsA.length << 2;
		size += bestTimes.length << 2;

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				size += careerGrid[i][y].length << 2;
			}
		}

		size += 4 + 1 + 4;

		byte[] data = new byte[size];
		int pos = 0;

		writeInt32(data, 0, size);
		pos = 4;

		System.arraycopy(careerNameBytes, 0, data, pos, careerNameBytes.length);
		pos += careerNameBytes.length;

		System.arraycopy(careerExtraBytes, 0, data, pos,
				careerExtraBytes.length);
		pos += careerExtraBytes.length;

		for (int i = 0; i < careerBlobs.length; i++) {
			System.arraycopy(careerBlobs[i], 0, data, pos,
					careerBlobs[i].length);
			pos += careerBlobs[i].length;
		}
		for (int i = 0; i < careerIntsA.length; i++) {
			writeInt32(data, pos, careerIntsA[i]);
			pos += 4;
		}

		for (int i = 0; i < bestTimes.length; i++) {
			writeInt32(data, pos, bestTimes[i]);
			pos += 4;
		}

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				for (int x = 0; x < careerGrid[i][y].length; x++) {
					writeInt32(data, pos, careerGrid[i][y][x]);
					pos += 4;
				}
			}
		}

		data[pos++] = (byte) (defaultLevel);
		writeInt32(data, pos, availableStars);
		pos += 4;
		writeInt32(data, pos, bestScore);

		GameCanvas.saveRecord(SS_CAREER, data);
	}

	private static boolean loadCareer() {

		byte[] record = GameCanvas.loadRecord(SS_CAREER);
		// The size is recomputed from the arrays, so they must already be allocated at their final
		// lengths. Data is copied into them in place.
		int size = 4 + careerNameBytes.length;

		size += careerExtraBytes.length;

		for (int i = 0; i < careerBlobs.length; i++) {
			size += careerBlobs[i].length;
		}
		size += careerIntsA.length << 2;
		size += bestTimes.length << 2;

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				size += careerGrid[i][y].length << 2;
			}
		}

		size += 4 + 1 + 4;

		if (record == null || record.length == 0) {
			saveCareer();
			return false;
		}

		// A stored size that differs from the expected one means a different layout, so the record
		// is replaced with the current values.
		if (readInt32(record, 0) != size) {
			saveCareer();
			return false;
		}

		int pos = 0;
		pos = 4;

		System.arraycopy(record, pos, careerNameBytes, 0, careerNameBytes.length);
		pos += careerNameBytes.length;

		System.arraycopy(record, pos, careerExtraBytes, 0, careerExtraBytes.length);
		pos += careerExtraBytes.length;

		for (int i = 0; i < careerBlobs.length; i++) {
			System.arraycopy(record, pos, careerBlobs[i], 0,
					careerBlobs[i].length);
			pos += careerBlobs[i].length;
		}
		for (int i = 0; i < careerIntsA.length; i++) {
			careerIntsA[i] = readInt32(record, pos);
			pos += 4;
		}

		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = readInt32(record, pos);
			pos += 4;
		}

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				for (int x = 0; x < careerGrid[i][y].length; x++) {
					careerGrid[i][y][x] = readInt32(record, pos);
					pos += 4;
				}
			}
		}

		// Read back as a signed byte, so a stored defaultLevel above 127 comes back negative.
		defaultLevel = record[pos++];
		availableStars = readInt32(record, pos);
		pos += 4;
		bestScore = readInt32(record, pos);

		return true;
	}

	private static void setFlagBit(boolean enabled, int channel) {
		if (enabled) {
			cursorIndex |= 1;
		} else {
			cursorIndex &= ~1;
		}
	}

	// ---

	private static boolean hasSaveData(int slot) {
		// The slot argument is ignored. Sound calls act only while cursorIndex is nonzero.
		if (cursorIndex != 0) {
			return true;
		}

		return false;
	}

	private static boolean checkSaveSlot(int track) {
		if (hasSaveData(track)) {

			try {
				// A failure while querying the player counts as not ready.
				return SoundManager.isPlayerReady(track);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			return false;
		}

		return false;
	}

	private static void writeSaveSlot(int track, int sound, int channel) {
		if (hasSaveData(track)) {
			try {
				SoundManager.playOnce(track, sound, 0);
			} catch (Exception e) {
			}
		}
	}

	private static void writeSaveSlotWithDelay(int track, int sound,
			boolean fadeIn, int fadeInDelay) {
		if (hasSaveData(track)) {
			// Sounds are muted in scene 47 once hitCount is above zero.
			if (hitCount > 0
					&& 47 == sceneId) {
				return;
			}
			try {
				SoundManager.playLooped(track, sound, fadeIn ? 0 : 1, 100, 0);
			} catch (Exception e) {
			}
		}
	}

	private static void deleteSaveSlot(int track) {
		try {
			SoundManager.pauseChannel(track);
		} catch (Exception e) {
		}
	}

	private static int readSaveSlot(int track) {
		if (hasSaveData(track))
			return SoundManager.getChannelSound(track);
		return -1;
	}

	/** Loads the sound of a slot */
	private static void setSaveFlag(int slot, boolean finish) {
		SoundManager.load("/10", slot, finish);
	}

	private static void initSaveSlots() {
		try {
			GameCanvas.loadResourceFile("/0");
			SoundManager.init(MAX_SLOTS);
			SoundManager.setVolume(100);
		} catch (Exception e) {
		}
	}

	/** Searches for the next slot with data to load */
	private static void advanceSlot() {
		// Loads at most one marked slot per call. skippedSlots counts the empty slots passed over.
		while (cursor < MAX_SLOTS && saveBytes[cursor] == 0) {
			cursor++;
			skippedSlots++;
		}

		if (cursor < MAX_SLOTS) {
			// Mark 1 loads with finish set, and any other nonzero mark loads without it. The mark
			// is cleared so the slot loads only once.
			if (saveBytes[cursor] == 1)
				setSaveFlag(cursor, true);
			else
				setSaveFlag(cursor, false);

			saveBytes[cursor] = 0;
			cursor++;
			pendingCount--;
		} else {
			// Once no marked slot remains, the scan restarts from slot 0 on the next call.
			cursor = 0;
		}
	}

	/** Mark a slot so that its data is loaded back */
	private static void markSlot(int track, boolean loop) {
		if (track < 0)
			return;

		// Mark 2 makes advanceSlot load this slot with finish false.
		saveBytes[track] = 2;
	}

	private static void drawMenu() {
		paintBackground(false);

		if (!autoSteer)
			paintHud();

		if (autoSteer) {
			resetAutoSteer();
		}
		if (costs[currentIndex] == 2
				|| costs[currentIndex] == 3
				|| costs[currentIndex] == 4
				|| costs[currentIndex] == 5
				|| costs[currentIndex] == 6
				|| costs[currentIndex] == 7
				|| costs[currentIndex] == 8
				|| costs[currentIndex] == 9) {
			if (!autoRepeat) {
				if (autoSteer) {
					if (hasPlayed) {
						GameCanvas.setClip(0, 0, 348, 240);
						if (autoSteer) {
							resetAutoSteer();
						}
					}
				}
			}
		}

		if (costs[currentIndex] == 7 && !autoSteer && !exitRequested) {
			if (!downHeld) {
				int n_1 = sprites[12]
						.getFrameCount(4);
				// The arrow animation advances one frame every second tick. For example, with 6
				// frames, tick 13 shows frame 0.
				int p_8 = (GameCanvas.tick / 2) % n_1;

				// ---

				sprites[12].drawAnimation(
						GameCanvas.graphics,
						4, p_8,
						265,
						160, 0, 0, 0);
			} else {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						25, 265,
						160, 0, 0, 0);
			}
		} else if (!autoSteer && !exitRequested) {
			if (!flagL) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						0, 0, 110,
						0, 0, 0);
			} else {
				int n_1 = sprites[12]
						.getFrameCount(0);
				int p_8 = (GameCanvas.tick / 2) % n_1;

				// ---

				sprites[12].drawAnimation(
						GameCanvas.graphics,
						0, p_8, 0,
						110,
						0, 0, 0);
			}

			if (!downPressed) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						1, 305,
						110,
						0, 0, 0);
			} else {
				int m_13 = sprites[12]
						.getFrameCount(1);
				int p_8 = (GameCanvas.tick / 2) % m_13;

				// ---

				sprites[12].drawAnimation(
						GameCanvas.graphics,
						1, p_8,
						305,
						110,
						0, 0, 0);
			}

			if (!bottomArrowAnim) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						7, 210,
						190,
						0, 0, 0);
			} else {
				int frames = sprites[12]
						.getFrameCount(2);
				int p_8 = (GameCanvas.tick / 2) % frames;

				// ---

				sprites[12].drawAnimation(
						GameCanvas.graphics,
						2, p_8,
						210,
						190,
						0, 0, 0);
			}
		}
	}

}
