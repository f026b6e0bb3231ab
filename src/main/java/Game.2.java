public final class Game extends GameCanvas implements GameConstants {

	private static int frameCounter;
	static int sceneId;
	private static boolean optionFlag;
	private static boolean blinkOn;
	private static int cursor2;
	private static short[] savedCursors;
	static int currentSlot;
	private static String pendingText;
	private static int[] menuItemIds = {51, 49, 62, 58, 59, 94, 69};
	private static int lastTab = 0;
	private static int frameTick;
	private static int frameTickB;
	private static int frameTickC;
	private static int[] carIdList = {339, 340, 341, 343, 342, 344};
	private static int[] actionIds = {20, 21, 24, 23, 25, 28};
	// four neighbours (one per direction) for each of the six cursor positions
	private static int[] dirTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
	private static boolean musicOn;
	private static int fromIndex;
	private static int level;
	private static int fromSprite;
	private static int currentSelection2;
	private static int[] specialIds = {15, 17, 18, 417};
	private static boolean hasSaved;
	private static int[] slotOrder = {1, 6, 2, 3, 7, 9};
	private static short[] cellFlags2;
	private static short[][] enemyTable;
	static final int angleUnit = (2 * GameCanvas.fullCircle) / 360;
	static final int centerX;
	private static int[] workTable;
	static final int unitTypeCount;
	static int heightLevel;
	static final int recordSize;
	static final int textBase;
	static int spawnTotal;
	private static byte[] costs;
	private static int ctxIndex;
	private static int levelNumber;
	private static int levelCount;
	private static boolean blinkA;
	private static boolean blinkB;
	private static int counterH;
	private static int defaultLevel;
	private static byte[][] careerBlobs;
	private static Sprite[] widgets;
	static Sprite[] sprites;
	private static boolean dirty;
	static int[][][] tableData;
	private static int currentValue3;

	private static void drawInfoPanel(boolean showPanels) {
		boolean wrapped = false;
		sprites[2].drawFrame(GameCanvas.screenGraphics, 55 + level, 10, 20, 0, 0, 0);
		String text = GameCanvas.getText(getUnitHeight(level));
		widgets[2].updateStringSize(text, null);
		int textWidth = Sprite.textWidth;
		int curHeight = sprites[2].getFrameHeight(53);
		// long texts are wrapped onto two lines of a narrower box
		if (textWidth > 110) {
			textWidth = 84;
			curHeight <<= 1;
			wrapped = true;
		}
		textWidth += 5;
		GameCanvas.screenGraphics.setColor(0x58626C);
		int panelX = 348 - textWidth;
		GameCanvas.screenGraphics.fillRect(panelX, 20, textWidth, curHeight);
		sprites[2].drawFrame(GameCanvas.screenGraphics, 53, panelX, 20, 0, 0, 0);
		if (wrapped) {
			sprites[2].prepareFrame(53);
			sprites[2].drawFrame(GameCanvas.screenGraphics, 54, 259, 20 + (curHeight >> 1), 0, 0, 0);
		}
		widgets[2].setPalette(0);
		if (wrapped) {
			short[] lines = widgets[2].wrapText(text, 84);
			widgets[2].drawWrappedText(GameCanvas.screenGraphics, text, lines, 343, 23, 0, -1, 24, -1);
		} else {
			widgets[2].drawString(GameCanvas.screenGraphics, text, panelX, 23, 20, true);
		}

		if (frameTickB == 0) {
			int type = getUnitType(level);
			// This scene test must stay identical to the one in the sliding branch. Otherwise the
			// two units would be drawn at different anchors.
			if (sceneId != 20
					&& sceneId != 28
					&& sceneId != 29
					&& sceneId != 13
					&& (sceneId != 11 || frameCounter == 12)) {
				Animator.setCurrentFrame(currentSelection2);
				Animator.drawFrame(type, 32, GameCanvas.spriteSheet, 174, 100, 0);
			} else {
				Animator.setCurrentFrame(currentSelection2);
				Animator.drawFrame(type, 32, GameCanvas.spriteSheet, 134, 135, 0);
			}
		} else {
			// slide the previous unit out while the new one slides in
			int offsetOld = frameTickC * 348 * (300 - frameTickB) / 300;
			int offsetNew = frameTickC * 348 * frameTickB / 300;
			if (sceneId != 20
					&& sceneId != 28
					&& sceneId != 29
					&& sceneId != 13
					&& (sceneId != 11 || frameCounter == 12)) {
				Animator.setCurrentFrame(fromSprite);
				Animator.drawFrame(getUnitType(fromIndex), 32, GameCanvas.spriteSheet, 174
						- offsetOld, 100, 0);
				Animator.setCurrentFrame(currentSelection2);
				Animator.drawFrame(getUnitType(level), 32, GameCanvas.spriteSheet, offsetNew
						+ 174, 100, 0);
			} else {
				Animator.setCurrentFrame(fromSprite);
				Animator.drawFrame(getUnitType(fromIndex), 32, GameCanvas.spriteSheet, 134
						- offsetOld, 135, 0);
				Animator.setCurrentFrame(currentSelection2);
				Animator.drawFrame(getUnitType(level), 32, GameCanvas.spriteSheet, offsetNew
						+ 134, 135, 0);
			}
		}
		if (showPanels) {
			// This test is narrower than the unit-position test above. Only scenes 20 and 11
			// (before frameCounter reaches 12) move the arrows to the lower layout.
			if (sceneId != 20 && (frameCounter == 12 || sceneId != 11)) {
				if (!blinkA) {
					sprites[13].drawFrame(GameCanvas.screenGraphics, 0, 0, 72, 0, 0, 0);
				} else {
					int frames = sprites[13].getAnimLength(1);
					// The animation advances once every two frames. Animation 1 must have at least
					// one frame, or the modulo divides by zero.
					int frame = GameCanvas.frameTime / 2 % frames;
					sprites[13].drawAnimFrame(GameCanvas.screenGraphics, 0, frame, 0, 72, 0,
							0, 0);
				}
				if (!blinkB) {
					sprites[13].drawFrame(GameCanvas.screenGraphics, 1, 345, 72, 0, 0, 0);
					// These returns end the method, so anything added after the panel block would
					// be skipped whenever the right arrow is drawn.
					return;
				}
				int frames = sprites[13].getAnimLength(1);
				int frame = GameCanvas.frameTime / 2 % frames;
				sprites[13].drawAnimFrame(GameCanvas.screenGraphics, 1, frame, 345, 72, 0,
						0, 0);
				return;
			}
			if (!blinkA) {
				sprites[13].drawFrame(GameCanvas.screenGraphics, 0, 20, 100, 0, 0, 0);
			} else {
				int frames = sprites[13].getAnimLength(1);
				int frame = GameCanvas.frameTime / 2 % frames;
				sprites[13].drawAnimFrame(GameCanvas.screenGraphics, 0, frame, 20, 100, 0,
						0, 0);
			}
			if (!blinkB) {
				sprites[13].drawFrame(GameCanvas.screenGraphics, 1, 204, 100, 0, 0, 0);
				return;
			}
			int frames = sprites[13].getAnimLength(1);
			int frame = GameCanvas.frameTime / 2 % frames;
			sprites[13].drawAnimFrame(GameCanvas.screenGraphics, 1, frame, 204, 100, 0,
					0, 0);
		}
	}

	private static void runSelectMenu(int state) {
		counterH = 0;
		queueSprite(298, 0, 50, 50, 23, 0);
		if (state == 0) {
			resetCells(6);
			if (musicOn) {
				setCellIndex(1);
			} else {
				setCellIndex(0);
			}
			showMessage(338);
			setSelected(-1, 2);
			dirty = true;
			GameCanvas.getText(71);
			currentSlot = defaultLevel;
			currentValue3 = careerBlobs[currentSlot][0];
			// musicOn must be read for the cell index above before it is cleared here.
			musicOn = false;
			hasSaved = true;
			saveCareerSettings();
			showText(561, 348);
			// For example, 48 flag entries give 48 / 8 - 3 = 3. With fewer than 24 entries the
			// value is negative.
			frameTick = cellFlags2.length / 8 - 3;
		}

		if (state == 3) {
			// The cursor is kept in slot 19 so the menu can reopen at the same place. The enemy
			// menu uses slot 21.
			savedCursors[19] = (short) cursor2;
			pendingText = null;
			lastTab = 1;
		}
		if (state == 1) {
			updateInput();
			int previous = cursor2;
			scrollText(0);
			if (handleNavigationKeys(1, 7, 7)) {
				if (actionIds[cursor2] != -1) {
					push(actionIds[cursor2]);
				}
			} else {
				int keyCode = GameCanvas.readKey();
				int next = -1;
				if (keyCode == 1 || keyCode == 8) {
					// Each cursor has four entries at previous * 4, in the order of the key pairs
					// tested here. Cursor 2 reads entries 8 to 11, which are 1, -1, -1 and 5. An
					// entry of -1 leaves the cursor where it is.
					next = dirTable[(previous << 2) + 0];
				} else if (keyCode == 2 || keyCode == 14) {
					next = dirTable[(previous << 2) + 1];
				} else if (keyCode == 3 || keyCode == 10) {
					next = dirTable[(previous << 2) + 2];
					// This runs on every left or right key, even when the table has no neighbour
					// in that direction.
					writeSaveSlotWithDelay(1, 14, false, 0);
				} else if (keyCode == 4 || keyCode == 12) {
					next = dirTable[(previous << 2) + 3];
					writeSaveSlotWithDelay(1, 14, false, 0);
				}
				if (next >= 0) {
					cursor2 = next;
					pendingText = null;
					showText(561 + cursor2, 348);
				} else {
					cursor2 = previous;
				}
			}
		}
		if (state == 2) {
			drawOverlay();
			drawMessage();
			drawHud(2, true);

			int y = 20;
			sprites[6].drawFrame(GameCanvas.screenGraphics, 1, 0, y, 0, 0, 0);
			if (GameCanvas.frameTime / 5 % 2 == 0) {
				sprites[6].drawFrame(GameCanvas.screenGraphics, 2 + cursor2, 0,
						y, 0, 0, 0);
			}

			int frameBounds[] = new int[4];
			int spriteTrans[] = new int[4];
			for (int i = 0; i < 6; i++) {
				sprites[6].getModuleRect(1, i, spriteTrans, 0);
				sprites[6].getModuleRect(i + 2, 0, frameBounds, 0);

				String text1 = GameCanvas.getText(carIdList[i]);

				widgets[1].updateStringSize(text1, null);
				int tw = Sprite.textWidth;
				int width = tw + 10;
				int height = Sprite.textHeight + 2;

				int h = height + 4;
				int x = 0 + spriteTrans[0] - (width / 3);
				int endy = y + spriteTrans[1];
				// Only the right edge is clamped. A label 60 wide over a module at x 320 starts at
				// 300 and is pulled back to 287.
				if ((x + width) > 348) {
					x = 348 - width - 1;
				}
				GameCanvas.screenGraphics.setColor(0xFFFFFF);
				GameCanvas.screenGraphics.fillRect(x, endy, width, h);

				widgets[1].setPalette(1);
				widgets[1].drawString(GameCanvas.screenGraphics,
						GameCanvas.getText(carIdList[i]), x + (width >> 1),
						endy + (h >> 1) - 1, 3, true);
				addDrawEntry(0 + frameBounds[0], y + frameBounds[1],
						frameBounds[2], frameBounds[3], 10, i, 16,
						i, 7, i, true);
			}
			widgets[1].setPalette(0);

			drawText(0, 400, 197);
		}
	}

	private static void drawTitle() {
		drawOverlay();
		drawMessage();
		drawHud(4, true);
		sprites[3].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0, 0, 0);

		drawInfoPanel(countFlagsSet(true) > 1);

		showPanelCompact(207, 207, 71, true);
	}

	private static void runEnemyMenu(int state) {
		counterH = 0;
		queueSprite(0, 0, 50, 50, 22, 0);
		queueSprite(298, 0, 50, 50, 23, 0);

		if (state == 0) {
			resetCells(enemyTable.length);
			setCellIndex(0);
			showMessage(346);
			setSelected(-1, 2);
			dirty = true;
			initArrays();
		}

		if (state == 3) {
			setSelected(-1, -1);
			savedCursors[21] = (short) cursor2;
			currentSlot = defaultLevel;
			currentValue3 = careerBlobs[currentSlot][0];
			// countSameKey later reads ctxIndex to pick which spawn list it walks.
			ctxIndex = cursor2;
		}

		if (state == 1) {
			updateInput();

			// an entry is open only when the one before it is filled
			boolean exists = true;
			if (cursor2 > 0) {
				// Entry 0 is always open. Choosing a locked entry shows message 377 instead of
				// opening it.
				exists = exists & isSlotFull(cursor2 - 1);
			}
			if (handleNavigationKeysFull(1, 7, exists ? 7 : 5, false, false,
					true)) {
				if (exists) {
					push(22);
				} else {
					setSession(377);
					push(16);
				}
			}
		}

		if (state == 2) {
			drawOverlay();
			drawMessage();
			drawHud(3, true);

			int y = 27;

			for (int i = 0; i < enemyTable.length; i++) {
				int selRow = 24;
				addDrawEntry(selRow, y, 299, 38, 10, i, 16, i,
						7, i, true);
				sprites[2].drawFrame(GameCanvas.screenGraphics, 83, 24, y, 0, 0, 0);
				if (cursor2 == i) {
					if (blinkOn) {
						sprites[2].drawFrame(GameCanvas.screenGraphics, 84, 24, y, 0,
								0, 0);
					}
					drawCursor(24 + 120, y + 30);
				}
				sprites[2].drawFrame(GameCanvas.screenGraphics, i + 85, 84, y + 4, 0,
						0, 0);

				sprites[2].drawFrame(GameCanvas.screenGraphics, 89, 37, y + 9, 0, 0, 0);

				if (isSlotFull(i)) {
					sprites[2].drawFrame(GameCanvas.screenGraphics, 90, 39, y + 8, 0,
							0, 0);
				}

				widgets[1].setPalette(0);
				widgets[1].drawString(GameCanvas.screenGraphics,
						GameCanvas.getText(getHeightValue(i)), 219, y + 16, 3, true);
				// Rows are 45 apart while each touch area is 38 high, which leaves a 7-pixel gap
				// between rows.
				y += 45;
			}
		}
	}

	// Counts the other spawns whose key matches costs[key]; levelNumber gets how many of them come before choice.
	private static void countSameKey(int choice, int key) {
		levelNumber = 0;
		// levelCount starts at 1 because the loop skips choice but still counts it. If choice is 3
		// and spawns 0, 2 and 5 match, levelCount becomes 4 and levelNumber 2.
		levelCount = 1;
		for (int i = 0; i < getSpawnCount(ctxIndex); i++) {
			if (i != choice) {
				int row = getRecordType(getSpawnX(ctxIndex, i));
				int col = getSpawnY(ctxIndex, i);
				int itemKey;
				// costs holds bytes, so stored values above 127 are read back as negative. Only
				// tableData keys in the range -128..127 can match.
				if ((itemKey = tableData[row][col][0]) == costs[key]) {
					levelCount++;
					if (i < choice) {
						levelNumber++;
					}
				}
			}
		}
	}
}
