import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements AnimationTable {

	static Sprite[] sprites;
	static final int STATE_IDLE = 0;
	static int sceneId;

	static int animFrame;
	static int frameStart;
	static int frameEnd;

	private static StringBuffer textBuffer;

	private static Sprite[] widgets;

	private static int counterH;
	private static int lastTab = 0;
	private static int button1OffsetX;
	private static int button1OffsetY;
	private static int rightButtonX;
	private static int button2OffsetX;

	private static int[] cellIndexes;

	static private int fromSprite;
	private static int[] cellHeights;

	private static short[] savedCursors;

	private static short[][] frameTable;
	static private int fromIndex;

	private static short[][] costTable2;
	private static byte[][] careerBlobs;

	private static int[] carTypeIds;
	static private int currentSelection2;

	private static int[] carIdList = new int[]{339, 340, 341, 343, 342, 344};
	private static int[] codeTable = new int[]{15, 17, 18, 417};

	private static int[] cursorPositions2;

	private static boolean firstRun;

	private static boolean paused;
	private static boolean hasSaved;
	private static boolean blinkA;
	private static boolean blinkB;
	private static boolean compactView;

	private static int level;
	private static int defaultLevel;
	private static int palIndex;
	private static int palOffset;
	private static int bossHp;
	private static int bossMaxHp;

	private static int helpPage;
	private static String appVersion;
	private static boolean dirty;
	private static int[] bonusIds = new int[]{421, 422};

	private static boolean endFlag;
	private static int cursor2;

	// Entry key: 0 = init, 1 = input, 3 = exit, 2 = paint
	private static void buildLevelScreen(int param) {
		counterH = 0;

		button1OffsetY = 117;
		button1OffsetX = 179;
		rightButtonX = 266;
		button2OffsetX = 179;

		addDrawEntry(117, 179, 40, 40, 13, 0, 13, 0, 4, 0, false);
		addDrawEntry(266, 179, 40, 40, 14, 0, 14, 0, 5, 0, false);
		queueSprite(164, 176, 80, 60, 1, 0);

		switch(param) {
			case 0: // init
				resetCells(frameTable.length);
				setCellIndex(0);
				showMessage(351);
				setSelected(1, 2);
				dirty = true;
				bossHp = cursor2;
				fromIndex = level = defaultLevel;
				fromSprite = currentSelection2 = careerBlobs[level][0];
				break;
			case 1: // update
				if(handleNavigationKeysWrap(1, 7, 7, true)) {
					push(29);
				}
				break;
			case 3: // select
				// On exit the cursor is stored in savedCursors[28] and also kept in bossHp.
				savedCursors[28] = (short)cursor2;
				bossHp = cursor2;
				break;
			case 2: // draw
				drawCareerWorldMap();
				drawMessage();
				drawHud(4, true);
				sprites[3].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
				drawInfoPanel(false);
				showPanelCompact(207, 207, 71, true);

				for(int slot = 0; slot < 3; ++slot) {
					// The three slots wrap around the table, with the selected entry in slot 0.
					// For example, with 7 entries and cursor2 6, the slots show 6, 0 and 1.
					int entry = (slot + cursor2) % frameTable.length;
					if(slot == 0) {
						sprites[16].paint(screenGraphics, entry + 36, 164, 176, 0, 0, 0);
						widgets[1].setMode(1);
						widgets[1].paintText(screenGraphics, GameCanvas.getString(getEntryNameId(entry + 0)), 7, 193, 6, true);
					} else {
						sprites[16].paint(screenGraphics, entry + 43, 176 + (slot << 5), 190, 0, 0, 0);
					}
				}

				int frameCount;
				int frame;
				if(!blinkA) {
					sprites[13].paint(screenGraphics, 0, 117, 179, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					// Button animation advances one frame every two ticks and loops over the frame
					// count.
					frame = (frameTick / 2) % frameCount;
					sprites[13].paint(screenGraphics, 0, frame, 117, 179, 0, 0, 0);
				}

				if(!blinkB) {
					sprites[13].paint(screenGraphics, 1, 306, 179, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (frameTick / 2) % frameCount;
					sprites[13].paint(screenGraphics, 1, frame, 306, 179, 0, 0, 0);
				}
				break;
		}
	}

	private static void drawLevelGrid() {
		drawCareerWorldMap();
		drawMessage();
		drawHud(4, true);
		sprites[3].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
		drawInfoPanel(false);

		int frameCount;
		int frame;
		if(compactView) {
			showPanelCompact(207, 207, 71, true);

			int count;
			// At most 4 tiles are shown, starting at index bossMaxHp.
			if((count = getTileRowLength(level)) > 4) {
				count = 4;
			}

			for(int i = 0; i < count; ++i) {
				addDrawEntry(90 + i * 40 - 17, 175, 35, 35, 10, bossMaxHp + i, 16, bossMaxHp + i, 7, bossMaxHp + i, true);
				sprites[2].paint(screenGraphics, 19 + getTileValue(level, bossMaxHp + i), 90 + i * 40, 192, 0, 0, 0);
				if(bossMaxHp + i == cursor2) {
					sprites[2].paint(screenGraphics, 39, 90 + i * 40, 192, 0, 0, 0);
				}
			}

			if(count > 1) {
				button1OffsetY = 20;
				button1OffsetX = 180;
				// For count 4 the hit area starts at x = 90 + 120 + 30 = 240, while the arrow is
				// painted at 280.
				rightButtonX = 90 + (count - 1) * 40 + 70 - 40;
				button2OffsetX = 180;
				// Scene 13 paints the arrows but registers no hit areas for them.
				if(sceneId != 13) {
					addDrawEntry(90 + (count - 1) * 40 + 70 - 40, 180, 40, 40, 14, 0, 14, 0, 5, 0, false);
					addDrawEntry(20, 180, 40, 40, 13, 0, 13, 0, 4, 0, false);
				}

				if(!blinkA) {
					sprites[13].paint(screenGraphics, 0, 20, 180, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (frameTick / 2) % frameCount;
					sprites[13].paint(screenGraphics, 0, frame, 20, 180, 0, 0, 0);
				}

				if(!blinkB) {
					sprites[13].paint(screenGraphics, 1, 90 + (count - 1) * 40 + 70, 180, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (frameTick / 2) % frameCount;
					sprites[13].paint(screenGraphics, 1, frame, 90 + (count - 1) * 40 + 70, 180, 0, 0, 0);
				}
			}
		} else {
			int minCost = sumCostOfSlots(level, 0, bossHp, cursor2);
			int maxCost = sumCostOfSlots(level, 3, bossHp, cursor2);
			drawStatBlock(207, 207, 71, minCost, maxCost, true);

			int count = getRecordCount(bossHp);
			for(int i = 0; i < count; ++i) {
				// Records rotate so the cursor's record is first. When count is 0, the loop does
				// not run and no modulo happens.
				int record = (i + cursor2) % count;
				if(i == 0) {
					queueSprite(136 + i * 48, 166, 80, 60, 1, 0);
					// There are three frames per bossHp group, and bossHp starts at 1. For
					// example, bossHp 2 with record 1 gives large frame 4 and small frame 22.
					sprites[16].paint(screenGraphics, 0 + (bossHp - 1) * 3 + record, 136, 166, 0, 0, 0);
					widgets[1].setMode(1);
					widgets[1].paintText(screenGraphics, GameCanvas.getString(record + 370), 47, 198, 3, true);
				} else {
					sprites[16].paint(screenGraphics, 18 + (bossHp - 1) * 3 + record, 158 + i * 48, 180, 0, 0, 0);
				}

				if(hasFlag(level, bossHp, record)) {
					sprites[2].paint(screenGraphics, 95, 158 + i * 48 + 34, 199, 0, 0, 0);
				}
			}

			button1OffsetY = 100;
			button1OffsetX = 178;
			rightButtonX = 290;
			button2OffsetX = 178;
			if(sceneId != 13) {
				addDrawEntry(100, 178, 40, 40, 13, 0, 13, 0, 4, 0, false);
				addDrawEntry(290, 178, 40, 40, 14, 0, 14, 0, 5, 0, false);
			}

			if(!blinkA) {
				sprites[13].paint(screenGraphics, 0, 100, 178, 0, 0, 0);
			} else {
				frameCount = sprites[13].getFrameCount(1);
				frame = (frameTick / 2) % frameCount;
				sprites[13].paint(screenGraphics, 0, frame, 100, 178, 0, 0, 0);
			}

			if(!blinkB) {
				sprites[13].paint(screenGraphics, 1, 330, 178, 0, 0, 0);
			} else {
				frameCount = sprites[13].getFrameCount(1);
				frame = (frameTick / 2) % frameCount;
				sprites[13].paint(screenGraphics, 1, frame, 330, 178, 0, 0, 0);
			}
		}

		// Compact view always shows record 0; otherwise it shows the cursor's record.
		int value = compactView ? getRecordLast(bossHp, 0) : getRecordLast(bossHp, cursor2);
		sprites[2].paint(screenGraphics, 76, 146, 140, 0, 0, 0);
		formatNumber(value);
		widgets[2].setMode(1);
		widgets[2].paintText(screenGraphics, textBuffer.toString(), 166, 140, 20, true);
	}

	// Entry key: 0 = init, 1 = input, 3 = exit, 2 = paint
	private static void updateOptionsMenu(int state) {
		if(state == 0) {
			// The fourth row appears only when hasSaved is set. codeTable has exactly 4 ids, so
			// helpPage must not exceed 4.
			helpPage = hasSaved ? 4 : 3;
			resetCells(helpPage);
			setCellIndex(savedCursors[30]);
			showMessage(58);
			setSelected(-1, 2);
			dirty = true;
			counterH = 0;
			int[] bounds = new int[4];
			sprites[2].getBounds(79, 0, bounds, 0);
			int count = helpPage;
			// Rows split the panel height evenly. For example, a height of 120 with 4 rows gives
			// 30 each.
			int rowHeight = bounds[3] / count;
			int top = 107 + bounds[1];

			for(int i = 0; i < count; ++i) {
				addDrawEntry(60, top + i * rowHeight, 228, rowHeight, 10, i, 16, i, 7, i, true);
			}
		}

		if(state == 3) {
			saveCareerSettings();
			lastTab = 3;
		}

		boolean onFirstRow;
		if(state == 1) {
			onFirstRow = cursor2 == 0;
			if(handleNavigationKeysSimple(1, -1, 7, 7, false, onFirstRow)) {
				switch(cursor2) {
					case 0 :
						// Bit 1 is set to the inverse of its current state, then the branch
						// follows the new value.
						setFlagBit(!hasSaveData(1), 1);
						if(hasSaveData(1)) {
							writeSaveSlotWithDelay(1, 13, false, 0);

							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
						} else {
							SoundManager.updateAll();

							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
						}
						break;
					case 1 :
						firstRun = !firstRun;
						break;
					case 2 :
						endFlag = !endFlag;
						break;
					case 3 :
						push(10);
				}
			}
		}

		if(state == 2) {
			dirty = false;
			drawOptions();
		}

	}

	private static void drawOptions() {
		drawCareerWorldMap();
		drawMessage();
		sprites[5].paint(screenGraphics, 2, 0, 0, 0, 0, 0);
		drawHud(2, false);
		int[] bounds = new int[4];
		sprites[2].getBounds(79, 0, bounds, 0);
		int count = helpPage;
		int rowHeight = bounds[3] / count;
		int left = 174 + bounds[0];  // get the x coordinate
		int top = 107 + bounds[1];  // get the y coordinate

		// Paint options texts
		for(int i = 0; i < count; ++i) {

			// Unselected option
			if(i != cursor2) {
				widgets[1].setMode(1);
				sprites[7].paint(screenGraphics, 0, left, i * rowHeight + top + (rowHeight >> 1), 0, 0, 0);
			}
			// Selected option
			else {
				widgets[1].setMode(0);
				sprites[7].paint(screenGraphics, 2, left, i * rowHeight + top + (rowHeight >> 1), 0, 0, 0);
			}
			// Options names
			widgets[1].paintText(screenGraphics, GameCanvas.getString(codeTable[i]), 60 + 8, top + i * rowHeight + (rowHeight >> 1) + 8, 6, true);
			switch(i) {
				case 0 :
					widgets[1].paintText(screenGraphics, GameCanvas.getString(hasSaveData(1) ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
					break;
				case 1 :
					widgets[1].paintText(screenGraphics, GameCanvas.getString(firstRun ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
					break;
				case 2 :
					widgets[1].paintText(screenGraphics, GameCanvas.getString(endFlag ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
			}
		}
	}

	private static void updateCredits(int state) {
		// Entry key can be one of the following
		// 0 = init
		// 1 = input
		// 3 = exit
		// 2 = paint
		int index;
		counterH = 0;
		if(state == 0) {
			resetCells(1);
			setCellIndex(0);
			showMessage(94);
			setSelected(-1, 2);
			dirty = true;
			// The scroll starts at the loop's lower limit (line 402), so the first credit line
			// enters from the bottom edge and 418 is the first string shown.
			palIndex = ButtonSizes.secondaryWidth + 40;
			palOffset = 418;

			// A missing or empty version property falls back to "0.0.0", so the version line
			// always has text.
			if((appVersion = ((MIDlet)GloftREDR.instance).getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0)
				appVersion = "0.0.0";
		}

		if(state == 3) {
			lastTab = 5;
		}

		// Each input tick scrolls up 1 pixel, or 3 while key 2 or 14 is held. Keys 5 and 11 hold
		// the scroll still. Nothing scrolls when the navigation keys consumed the input.
		if(state == 1 && !handleNavigationKeys(1, 5, 5)) {
			if(!isPressed(2) && !isPressed(14)) {
				if(!isPressed(5) && !isPressed(11)) {
					--palIndex;
				}
			} else {
				palIndex -= 3;
			}

		}

		boolean redraw;
		if(state == 2 && (redraw = dirty | repaintRequested)) {
			drawCareerWorldMap();
			drawMessage();
			drawHud(2, false);
			int lineY = palIndex;
			int stringId = palOffset;
			int firstHeight = 0;
			drawBackdrop(0, 40, 348, ButtonSizes.secondaryWidth);

			// Only strings whose top still lies above the lower edge are laid out, and never past
			// string 547.
			while(lineY <= ButtonSizes.secondaryWidth + 40 && stringId <= 547) {
				int extraSpace = 0;
				String text;
				if(stringId == 418) {
					text = GameCanvas.getString(stringId);
				} else if(stringId == 419) {
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(GameCanvas.getString(stringId));
					textBuffer.append(' ');
					textBuffer.append(appVersion);
					text = textBuffer.toString();
					widgets[2].setText(text, null);
					extraSpace = widgets[2].getLineHeight();
				} else if(stringId >= 420 && stringId <= 422) {
					text = GameCanvas.getString(stringId);
					widgets[2].setText(text, null);
					extraSpace = widgets[2].getLineHeight();

					// No gap is added before the next line when that line is one of the bonusIds
					// entries, so 420 to 422 stay together as one block.
					for(index = bonusIds.length - 1; index >= 0; --index) {
						if(stringId + 1 == bonusIds[index]) {
							extraSpace = 0;
						}
					}
				} else {
					// A missing string is skipped without taking up space, so gaps in the id range
					// are allowed.
					if((text = GameCanvas.getString(stringId)) == null) {
						++stringId;
						continue;
					}

					widgets[2].setText(text, null);
					extraSpace = widgets[2].getLineHeight();

					for(index = colorPalette.length - 1; index >= 0; --index) {
						if(stringId + 1 == colorPalette[index] && GameCanvas.getString(stringId + 1) != null) {
							extraSpace = 0;
						}
					}
				}

				// A null text for ids 418 to 422 ends the paint pass early, before the top-entry
				// check below.
				if(text == null) {
					return;
				}

				widgets[2].setMode(1);

				short[] wrapInfo = widgets[2].wrapText(text, 218);
				widgets[2].paintWrapped(screenGraphics, text, wrapInfo, 174, lineY, 0, 0xFFFFFFFF, 17, 0xFFFFFFFF);
				widgets[2].setText(text, null);
				int lines = 1;
				// Lines are counted only when the widest glyph run exceeds the 218 wrap width;
				// otherwise every entry counts as one line.
				if(Sprite.maxWidth > 218) {
					String wrapped;
					int newline = (wrapped = widgets[2].splitLines(text, 218)).indexOf('\n');

					while(newline != -1) {
						newline = wrapped.indexOf('\n', newline + 1);
						++lines;
					}
				}

				lineY += lines * (widgets[2].getLineHeight() + widgets[2].getSpacing()) + extraSpace;
				// Only the top entry's height is kept, because the scroll-off check below needs
				// it.
				if(stringId == palOffset) {
					firstHeight = lines * (widgets[2].getLineHeight() + widgets[2].getSpacing()) + extraSpace;
				}

				++stringId;
			}

			drawBackdrop(0, 0, 348, 240);
			// Once the top entry has moved fully above y = 40, it is dropped: palOffset moves to
			// the next string and palIndex grows by the dropped height, so the rest do not jump.
			// For example, palIndex -30 with firstHeight 20 gives -10 < 40, so palIndex becomes
			// -10 + 20 = 10.
			if(palIndex + firstHeight < 40) {
				palIndex += firstHeight;
				++palOffset;
				// Past the last credit string (547) the scroll restarts from the bottom with
				// string 418.
				if(palOffset > 547) {
					palIndex = ButtonSizes.secondaryWidth + 40;
					palOffset = 418;
				}
			}

		}

	}
}
