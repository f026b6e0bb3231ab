import javax.microedition.lcdui.Image;

/**
 * All level state is static, so each loadLevel replaces the tables of the previous level.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {

	private static boolean alarmActive;
	static int currentSlot;
	private static short levelShorts[];
	private static int frameIds[] = { 221, 222, 224, 219, 223, 220 };
	static int frameStart;
	private static boolean isPlaying;
	private static boolean isPaused;
	private static boolean isOver;
	private static String nameText;
	private static int bonusTypes[] = { 51, 49, 62, 58, 59, 94, 69 };
	private static int bonusFrames[] = { 17, 19, 50, 30, 31, 32, 7 };
	private static int sideFrames[] = { 7, 6 };
	private static int sideFramesAlt[] = { 14, 15 };
	private static int extraFrames[];
	private static String captionA;
	private static String captionB;
	private static String captionC;
	private static int beamFrames[] = { 421, 422 };
	private static byte laneData[][];
	private static byte laneCounts[];
	private static short fieldCells[][];
	private static short costTable2[][];
	private static byte byteTable[][];
	private static int partData[][][];
	private static short frameTable[][];
	private static short eventTable[][];
	private static short hintTable[];
	private static int textureWidth;
	private static int textureHeight;
	private static int pendingIndex;
	private static int pendingParam;
	static int barPos;
	static int barMin;
	static int barMax;
	static boolean forceRedraw;
	private static short cellMask[][];
	private static boolean hasFocus;
	private static int endpointId;
	private static short heights[];
	private static boolean isReady;
	private static int minDelay;
	private static int edgeMode;
	private static byte bitset[];
	private static int headerValues[];
	private static short extraShorts[];
	private static int baseSpeed;
	private static int baseAngle;
	static int frameWidth;
	static int frameHeight;
	private static int ambientColor;
	static byte stepDivisor;
	static int stepSize;
	static int trackLength;
	static int objectsPerSlot;
	static int angleTable2[];
	private static int angleTable[];
	static byte flagTable[];
	private static int extraIntsA[];
	private static int extraIntsB[];
	static int bboxesA[];
	static int bboxesB[];
	private static int partCount;
	private static int animTable[];
	private static short gridCells[][][];
	private static short gridRows[][];
	private static int linkCount;
	private static int frameTimes[];
	private static int linkOffsets[][];
	private static byte charWidths[];
	private static int tableRows;
	private static int slotZ[];
	private static int frameX[];
	private static int frameY[];
	static byte frameFlags[];
	static int frameMode;
	private static int pointCount;
	private static byte bufferBytes[];
	private static short damageTable2[];
	static short frameSequence[];
	private static byte segmentTypes[];
	private static byte musicBytes[];
	static byte customCellWidths[];
	private static int rootIndex;
	private static int maxLevel;
	private static int currentValue;
	private static int signHeight;
	private static int activeSprite2;
	private static int lastAngle;
	private static int lastIndex;
	private static int currentIndex2;
	private static int startSpeed;
	static int lineBuffer[];
	private static int speedTable[];
	private static int chanceLow;
	private static int chanceMid;
	private static int rangeMin;
	private static int rangeMax;
	static int randomSeed;
	private static int offsetBias;
	private static short fragmentData[][];
	static boolean isSmallScreen;
	private static int screenScale;

	// for lane io
	private static int segmentLength(final int lane, final int index) {
		return laneData[lane][index + 1] - laneData[lane][index];
	}

	/**
	 * Example: a lane {0, 4, 10} with tick 6 skips segment 0 (length 4) and returns 1, because 2 <
	 * 6. Ticks past the lane return -1.
	 */
	private static int findSegment(final int lane, int tick) {
		for (int i = 0; i < laneData[lane].length; ++i) {
			final int l;
			if ((l = segmentLength(lane, i)) > tick)
				return i;
			else
				tick -= l;
		}
		return -1;
	}

	/**
	 * Sums laneCounts before start. Any start of 0 or less gives 0.
	 */
	private static int sumLengthsBefore(int start) {
		int d = 0;
		for (; start > 0; --start)
			d += laneCounts[start - 1];
		return d;
	}

	private static int totalDuration() {
		int d = 0;
		for (int i = 0; i < laneCounts.length; ++i)
			d += laneCounts[i];
		return d;
	}

	private static int getPartBase(final int audio, final int part) {
		return frameTable[audio][0 + part];
	}

	private static int getPartCount(final int audio, final int part) {
		// Parts hold 13 ints per note.
		return partData[audio][part].length / 13;
	}

	private static int getPartField(final int audio, final int part, final int note, final int field) {
		return partData[audio][part][field + note * 13];
	}

	private static int getPartAlpha(final int audio, final int part, final int note) {
		// The top byte of field 11, unsigned.
		return getPartField(audio, part, note, 11) >>> 24;
	}

	private static int getPartNibble11(final int audio, final int part, final int note, final int shift) {
		// shift picks a 4-bit group. Example: shift 2 returns bits 8..11.
		return (getPartField(audio, part, note, 11) >> (shift << 2)) & 0xF;
	}

	private static int getPartNibble12(final int audio, final int part, final int note, final int shift) {
		return (getPartField(audio, part, note, 12) >> (shift << 2)) & 0xF;
	}

	private static int getKeyDeltaA(final int set, final int row, final int col) {
		// Three entries per row.
		return fieldCells[set][col + row * 3];
	}

	private static int getKeyDeltaB(final int set, final int row, final int col) {
		return costTable2[set][0 + row * 3];
	}

	private static int getByteEntry(final int table, final int index) {
		return byteTable[table][index];
	}

	private static int getShortEntry(final int index) {
		return hintTable[index];
	}

	// -------- Event tables --------

	private static int getRecordCount(final int table) {
		// Event records are five shorts each, and field 4 is the last.
		return eventTable[table].length / 5;
	}

	private static int getRecordField(final int table, final int record, final int field) {
		return eventTable[table][record * 5 + field];
	}

	private static int getRecordLast(final int table, final int record) {
		return eventTable[table][record * 5 + 4];
	}

	// Bits IO

	private static int readRgb() {
		return 0xFF000000 | ((GameCanvas.readByte() & 0xFF) << 16) | ((GameCanvas.readByte() & 0xFF & 0xFF) << 8)
				| (GameCanvas.readByte() & 0xFF & 0xFF);
	}

	private static int readSignedByte() {
		final int raw = GameCanvas.readByte();
		int value;

		if (((0x80 & raw) >> 7) == 1)
			value = -(((~raw) & 0x7F) + 1);
		else
			value = 0x7F & raw;

		return value;
	}

	private static int readSignedShort() {
		final int raw = GameCanvas.READU16();
		int value;

		if (((0x8000 & raw) >> 15) == 1)
			value = -(((~raw) & 0x7FFF) + 1);
		else
			value = 0x7FFF & raw;

		return value;
	}

	private static int readSignedInt() {
		final int raw = GameCanvas.READU32();
		int value;

		if (((0x80000000 & raw) >>> 31) == 1)
			value = -(((~raw) & 0x7FFFFFFF) + 1);
		else
			value = 0x7FFFFFFF & raw;

		return value;
	}

	private static void loadTable16() {
		// Loads only once. With zero rows slotZ stays null, so the next call opens the resource
		// again.
		if (slotZ == null) {
			GameCanvas.openResource("/16");
			GameCanvas.selectEntry(0);
			if ((tableRows = (int) (GameCanvas.readByte() & 0xFF)) > 0) {
				// 11 ints per record; slots 3 and 4 are left unset
				slotZ = new int[tableRows * 11];
				for (int i = 0; i < tableRows; ++i) {
					slotZ[i * 11 + 0] = readRgb();
					slotZ[i * 11 + 1] = readRgb();
					slotZ[i * 11 + 2] = readRgb();
					slotZ[i * 11 + 5] = GameCanvas.readByte() & 0xFF;
					slotZ[i * 11 + 6] = GameCanvas.readByte() & 0xFF;
					slotZ[i * 11 + 7] = GameCanvas.readByte() & 0xFF;
					slotZ[i * 11 + 8] = GameCanvas.readByte() & 0xFF;
					slotZ[i * 11 + 9] = GameCanvas.readByte() & 0xFF;
					slotZ[i * 11 + 10] = GameCanvas.readByte() & 0xFF;
				}
			}
			GameCanvas.closeResource();
		}
	}

	// reads the level record with the given index from resource /17
	private static void loadLevel(final int res) {
		// Only record 4 marks a small screen.
		if (res == 4)
			isSmallScreen = true;
		else
			isSmallScreen = false;

		screenScale = GameCanvas.scaleUnit;

		GameCanvas.openResource("/17");
		GameCanvas.selectEntry(res);

		headerValues = new int[15];

		// The first 144 bytes of the record are not used here.
		GameCanvas.skipBytes(16 * 9);

		headerValues[5] = readRgb();
		headerValues[6] = readRgb();
		headerValues[7] = readRgb();
		baseSpeed = readRgb();

		headerValues[8] = readRgb();
		headerValues[9] = readRgb();
		headerValues[10] = readRgb();
		headerValues[11] = readRgb();

		baseAngle = GameCanvas.READU16();
		final int extraShortsCount = GameCanvas.readByte() & 0xFF;
		extraShorts = new short[extraShortsCount];
		for (int i = 0; i < extraShortsCount; ++i)
			extraShorts[i] = (short) GameCanvas.readByte();

		headerValues[2] = GameCanvas.READU16();
		headerValues[3] = GameCanvas.READU16();
		headerValues[4] = GameCanvas.READU16();
		frameWidth = GameCanvas.READU16();
		frameHeight = GameCanvas.READU16();

		// the high nibble of this byte divides the doubled frame width
		final byte packed = (byte) GameCanvas.readByte();
		stepDivisor = (byte) ((packed & 0xF0) >> 4);

		// The high nibble must be nonzero or this throws ArithmeticException. Example: frameWidth
		// 176 with divisor 4 gives 88.
		stepSize = (frameWidth << 1) / stepDivisor;

		readRgb();
		ambientColor = readRgb();

		headerValues[12] = readRgb();
		headerValues[13] = readRgb();

		chanceLow = GameCanvas.readByte() & 0xFF;
		GameCanvas.readByte();
		chanceMid = GameCanvas.readByte() & 0xFF;
		rangeMin = GameCanvas.readByte() & 0xFF;
		rangeMax = GameCanvas.readByte() & 0xFF;
		randomSeed = GameCanvas.randomRange(rangeMin, rangeMax);

		// This accumulates across level loads instead of being reset.
		offsetBias += GameCanvas.randomRange(2, 5);
		// chanceLow and chanceMid act as percentage bands. Example: with 20 and 30, r below 20
		// gives 2, r from 20 to 49 gives 3, and the rest give 1.
		final int r = GameCanvas.randomRange(0, 100);
		if (r < chanceLow)
			edgeMode = 2;
		else if (r < chanceLow + chanceMid)
			edgeMode = 3;
		else
			edgeMode = 1;
		minDelay = GameCanvas.randomRange(20, 60);

		headerValues[14] = GameCanvas.readByte() & 0xFF;

		// animations
		if ((partCount = GameCanvas.READU16()) > 0) {
			animTable = new int[partCount];
			gridCells = new short[partCount][][];
			gridRows = new short[partCount][];
			// one bit per animation, taken from the high bit of its flags byte
			bitset = new byte[(partCount + 7) >> 3];
			for (int i = 0; i < partCount; ++i) {
				boolean hd;
				final int cnt;
				final int flags;
				if (((flags = (GameCanvas.readByte() & 0xFF) & 0xFF) & 0x80) != 0)
					hd = true;
				else
					hd = false;
				if (hd)
					bitset[i >> 3] |= (1 << (i & 0x7));

				// The low 7 bits count row pairs, so cnt 3 reads 6 shorts. With a count of 0,
				// gridRows[i] stays null.
				if ((cnt = flags & 0x7F) > 0) {
					gridRows[i] = new short[cnt << 1];
					for (int j = 0; j < gridRows[i].length; ++j)
						gridRows[i][j] = (short) GameCanvas.READU16();
				}

				animTable[i] = GameCanvas.readByte() & 0xFF;
				gridCells[i] = new short[animTable[i]][];
				// The color of the latest type 0 cell in this animation. Type 2 cells use its low
				// byte, and it starts at 0 for every animation.
				int bc = 0;
				for (int j = 0; j < animTable[i]; ++j) {
					byte tp;
					// The read order inside each case is part of the file format. Type bytes other
					// than 0, 1, 2, 3 and 6 leave the entry null and consume nothing more.
					switch (tp = (byte) GameCanvas.readByte()) {
						case 0:
							gridCells[i][j] = new short[4];
							gridCells[i][j][0] = tp;

							gridCells[i][j][1] = (short) (GameCanvas.readByte() & 0xFF);
							gridCells[i][j][2] = (short) (GameCanvas.readByte() & 0xFF);
							gridCells[i][j][3] = (short) (GameCanvas.readByte() & 0xFF);

							bc = (gridCells[i][j][1] << 16) + (gridCells[i][j][2] << 8) + (gridCells[i][j][3]);
							break;
						case 1:
							gridCells[i][j] = new short[9];
							gridCells[i][j][0] = tp;

							gridCells[i][j][2] = (short) GameCanvas.READU16();
							gridCells[i][j][3] = (short) GameCanvas.READU16();
							gridCells[i][j][4] = (short) GameCanvas.READU16();
							gridCells[i][j][5] = (short) GameCanvas.READU16();
							gridCells[i][j][6] = (short) GameCanvas.READU16();
							gridCells[i][j][7] = (short) GameCanvas.READU16();
							gridCells[i][j][8] = (short) GameCanvas.READU16();
							break;
						case 2:
							gridCells[i][j] = new short[12];
							gridCells[i][j][0] = tp;

							gridCells[i][j][2] = (short) GameCanvas.READU16();
							gridCells[i][j][3] = (short) GameCanvas.READU16();
							gridCells[i][j][4] = (short) GameCanvas.READU16();
							gridCells[i][j][5] = (short) GameCanvas.READU16();
							gridCells[i][j][6] = (short) GameCanvas.READU16();
							gridCells[i][j][7] = (short) GameCanvas.READU16();
							gridCells[i][j][8] = (short) GameCanvas.READU16();
							gridCells[i][j][9] = (short) GameCanvas.READU16();
							gridCells[i][j][10] = (short) GameCanvas.READU16();
							gridCells[i][j][11] = (short) GameCanvas.READU16();
							// Index 1 comes last in the stream for type 2 even though it sits
							// first in the array.
							gridCells[i][j][1] = (short) GameCanvas.READU16();
							if ((gridCells[i][j][1] & 0x1000) != 0)
								setBoolFlags(bc & 0xFF, false, true);
							break;
						case 3:
							gridCells[i][j] = new short[9];
							gridCells[i][j][0] = tp;

							gridCells[i][j][2] = (short) GameCanvas.READU16();
							gridCells[i][j][3] = (short) GameCanvas.READU16();
							gridCells[i][j][4] = (short) GameCanvas.READU16();
							gridCells[i][j][5] = (short) GameCanvas.READU16();
							gridCells[i][j][6] = (short) GameCanvas.READU16();
							gridCells[i][j][7] = (short) GameCanvas.READU16();
							gridCells[i][j][8] = (short) GameCanvas.READU16();
							break;
						case 6:
							gridCells[i][j] = new short[12];
							gridCells[i][j][0] = tp;

							// Type 6 stores index 8 first, then 2..7, 9, 1, 10, 11. Moving any of
							// these reads shifts every later field.
							gridCells[i][j][8] = (short) GameCanvas.READU16();
							gridCells[i][j][2] = (short) GameCanvas.READU16();
							gridCells[i][j][3] = (short) GameCanvas.READU16();
							gridCells[i][j][4] = (short) GameCanvas.READU16();
							gridCells[i][j][5] = (short) GameCanvas.READU16();
							gridCells[i][j][6] = (short) GameCanvas.READU16();
							gridCells[i][j][7] = (short) GameCanvas.READU16();
							gridCells[i][j][9] = (short) GameCanvas.READU16();
							gridCells[i][j][1] = (short) GameCanvas.READU16();
							gridCells[i][j][10] = (short) GameCanvas.READU16();
							gridCells[i][j][11] = (short) GameCanvas.READU16();

							final int bID = gridCells[i][j][8] & 0xFF;

							boolean h = false;
							if (gridCells[i][j][10] > 0)
								h = true;

							setBoolFlags(bID, h, false);
							break;
					}
				}
			}
		}

		// links
		if ((linkCount = GameCanvas.READU16()) > 0) {
			frameTimes = new int[linkCount];
			charWidths = new byte[linkCount];
			linkOffsets = new int[linkCount][(2)];
			for (int k = 0; k < linkCount; ++k) {
				frameTimes[k] = GameCanvas.READU16();
				charWidths[k] = (byte) GameCanvas.readByte();
				for (int i = 0; i < 2; ++i)
					linkOffsets[k][i] = readRgb();
			}
		}

		if ((pointCount = GameCanvas.READU16()) > 0) {
			bufferBytes = new byte[pointCount];
			damageTable2 = new short[pointCount];
			for (int k = 0; k < pointCount; ++k) {
				bufferBytes[k] = (byte) GameCanvas.readByte();
				damageTable2[k] = (short) GameCanvas.READU16();
			}
		}

		trackLength = GameCanvas.READU16();

		activeSprite2 = headerValues[0] = readSignedByte();
		lastAngle = 0;
		lastIndex = 0;

		startSpeed = readSignedShort();
		currentIndex2 = 0;

		speedTable = new int[3];
		for (int i = 0; i < speedTable.length; ++i)
			speedTable[i] = ((((GameCanvas.readByte() & 0xFF) * 1000)) << 12) / 1000;

		angleTable2 = new int[trackLength];
		angleTable = new int[trackLength];
		flagTable = new byte[trackLength];

		for (int k = 0; k < trackLength; ++k) {
			int a;
			// readByte values above 127 are folded to -128..-1 before the degree-to-angleRange
			// conversion.
			if ((a = GameCanvas.readByte()) > 127)
				a -= 256;
			angleTable2[k] = a * GameCanvas.angleRange / 360;
			final int b;
			int i;
			// bits 7..11 hold a signed 5-bit angle, the low 7 bits are flags
			if ((i = (b = GameCanvas.READU16()) >> 7 & 0x1F) > 15)
				i -= 32;
			// The angle is multiplied by screenScale here, and getScaledAngle divides it back out.
			angleTable[k] = GameCanvas.convertAngle(i * GameCanvas.angleRange / 360 * screenScale);
			flagTable[k] = (byte) (b & 0x7F);
		}
		// skipped fields
		GameCanvas.READU16();
		GameCanvas.READU16();
		GameCanvas.READU16();

		GameCanvas.READU16();
		GameCanvas.READU16();
		endpointId = GameCanvas.readByte() & 0xFF;

		int len;
		if ((len = readSignedShort()) > 0) {
		heights = new short[len];
		// Six shorts are read per pass, so len must be a multiple of 6 or the array index runs
		// past the end.
		for (int i = 0; i < len;)
		{
		heights[i++] = (short)readSignedShort();
		heights[i++] = (short)readSignedShort();
		heights[i++] = (short)readSignedShort();
		heights[i++] = (short)readSignedShort();
		heights[i++] = (short)readSignedShort();
		heights[i++] = (short)readSignedShort();
		}
		}

		if ((len = GameCanvas.READU16()) > 0) {
		extraIntsA = new int[len];
		for (int i = 0; i < extraIntsA.length; ++i)
		extraIntsA[i] = GameCanvas.READU32();
		}

		if ((len = GameCanvas.READU16()) > 0) {
		// len counts pairs of ints.
		extraIntsB = new int[len << 1];
		for (int i = 0; i < extraIntsB.length; i += 2) {
		extraIntsB[1 * i + 0] = GameCanvas.READU32();
		extraIntsB[1 * i + 1] = GameCanvas.READU32();
		}
		}

		frameX = new int[trackLength];
		frameY = new int[trackLength];
		for (int k = 0; k < trackLength; ++k) {
			frameX[k] = GameCanvas.readByte() & 0xFF;
			frameY[k] = GameCanvas.readByte() & 0xFF;
		}

		frameMode = GameCanvas.READU16();

		frameFlags = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
			frameFlags[k] = (byte) GameCanvas.readByte();

		// These bytes are consumed only when the count equals trackLength. Any other count reads
		// nothing more.
		if ((len = GameCanvas.READU16()) == trackLength) {
			for (int k = 0; k < trackLength; ++k)
				GameCanvas.readByte();
		}

		if ((len = GameCanvas.READU16()) > 0) {
			for (int i = 0; i < len; ++i)
				GameCanvas.readByte();
		}

		customCellWidths = new byte[trackLength << 1];
		for (int k = 0; k < trackLength; ++k) {
			customCellWidths[k << 1] = (byte) GameCanvas.readByte();
			customCellWidths[(k << 1) + 1] = (byte) GameCanvas.readByte();
		}

		objectsPerSlot = GameCanvas.readByte() & 0xFF;
		final int n;
		// Each track slot has objectsPerSlot entries. Unused entries stay 0, and objsCount above
		// objectsPerSlot writes into the next slot.
		frameSequence = new short[n = trackLength * objectsPerSlot];
		for (int j = 0; j < trackLength; ++j) {
			final int objsCount = GameCanvas.readByte() & 0xFF;
			for (int i = 0; i < objsCount; ++i)
				frameSequence[objectsPerSlot * j + i] = (short) GameCanvas.READU16();
		}

		segmentTypes = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
		segmentTypes[k] =(byte)GameCanvas.readByte();

		musicBytes = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
		musicBytes[k] =(byte)GameCanvas.readByte();

		if ((len = GameCanvas.readByte() & 0xFF) > 0) {
		cellMask = new short[len][];
		for (int i = 0; i < len; ++i) {
		cellMask[i] = new short[(GameCanvas.readByte() & 0xFF) << 2];
		for (int j = 0; j < cellMask[i].length; ++j)
		cellMask[i][j] = (short)readSignedShort();
		}
		}

		if ((len = GameCanvas.readByte() & 0xFF) > 0) {
			fragmentData = new short[len][];
			for (int m = 0; m < len; ++m) {
				int cellMapSize;
				if ((cellMapSize = GameCanvas.READU16()) > 0) {
					// forceRedraw decides whether the entries are kept. When they are skipped,
					// fragmentData[m] stays null.
					if (forceRedraw) {
						fragmentData[m] = new short[3 * cellMapSize];
						for (int k = 0; k < cellMapSize; ++k) {
							fragmentData[m][3 * k + 0] = (short) GameCanvas.READU16();
							fragmentData[m][3 * k + 1] = (short) (GameCanvas.readByte() & 0xFF);
							fragmentData[m][3 * k + 2] = (short) (GameCanvas.readByte() & 0xFF);
						}
					} else
						// 4 bytes per entry
						GameCanvas.skipBytes((cellMapSize << 2));
				}
			}
		} else
			forceRedraw = false;

		rootIndex = readSignedByte();

		maxLevel = GameCanvas.readByte() & 0xFF;
		// Both start from the same stored value.
		signHeight = currentValue = readSignedShort();

		// four values per box
		if ((len = readSignedShort()) > 0) {
			bboxesA = new int[len << 2];
			for (int i = 0; i < len; i += 4) {
				bboxesA[i] = readSignedShort();
				bboxesA[1 + i] = readSignedShort();
				bboxesA[2 + i] = readSignedShort();
				bboxesA[3 + i] = readSignedShort();
			}
		}

		if ((len = readSignedShort()) > 0) {
			bboxesB = new int[len << 2];
			for (int i = 0; i < len; i += 4) {
				bboxesB[i] = readSignedShort();
				bboxesB[1 + i] = readSignedShort();
				bboxesB[2 + i] = readSignedShort();
				bboxesB[3 + i] = readSignedShort();
			}
		}

		GameCanvas.closeResource();
	}

	public static int getScaledAngle(final int i) {
		// Undoes the screenScale factor from loading, keeping 12 fractional bits.
		return (angleTable[i] << 12) / screenScale;
	}

	// builds one single-line image per depth step from the texture rows,
	// lightened near and darkened far, optionally tinted
	private static void buildShadedStrips(final int[] texture, final Image[] images, final int offsetX,
			final int offsetY, final int nearLimit, final int farLimit, final int depthScale, final int tintColor,
			final int tintAmount) {
		int index = 0;
		// Depths 25, 41, ... 985 make 61 strips, so images needs at least 61 slots and lineBuffer
		// at least 985 ints. Each strip is depth pixels wide.
		for (int depth = 25; depth <= 1000; depth += 16) {
			int shade = 0;
			// Past farLimit the strip darkens by up to 128. Up to nearLimit it lightens to 64 at
			// depth 25. When that branch is reached, nearLimit must differ from 25 or the division
			// throws.
			if (depth >= farLimit)
				shade = -((depth - farLimit << 7) / (1000 - farLimit));
			else if (depth <= nearLimit)
				shade = (depth - nearLimit << 6) / (25 - nearLimit);

			// Perspective row pick. Example: depth 25, textureHeight 64, depthScale 256 gives
			// 10240 * 63 / 256 = 2520, and 2520 % 64 = 24.
			final int row = (256000 / depth) * (textureHeight - 1) / depthScale % textureHeight;
			// 8.8 fixed-point step through the texture row
			final int step = (textureWidth << 8) / depth;
			for (int line = 0; line < 1; ++line) {
				int srcRow;
				for (srcRow = row + line; srcRow >= textureHeight; srcRow -= textureHeight) {
				}
				int pos = textureWidth * srcRow << 8;
				final int base = line * depth;
				for (int px = 0; px < depth; ++px) {
					int color = texture[pos >> 8];
					// The last texel of a row is not blended, so a row never mixes with the start
					// of the next one.
					if (((pos >> 8) + 1) % textureWidth != 0)
						color = blendColor(texture[(pos >> 8) + 1], color, pos & 0xFF);

					// Scales shade to 0..255 units. Example: 64 becomes 63 and -128 becomes -128.
					final int delta = (shade * 255) >> 8;
					int red = (color >> 16 & 0xFF) + delta;
					int green = (color >> 8 & 0xFF) + delta;
					int blue = (color & 0xFF) + delta;
					if (red < 0)
						red = 0;
					else if (red > 255)
						red = 255;
					if (green < 0)
						green = 0;
					else if (green > 255)
						green = 255;
					if (blue < 0)
						blue = 0;
					else if (blue > 255)
						blue = 255;

					int out = 0xFF000000 + (red << 16) + (green << 8) + blue;
					if (tintAmount != 0)
						out = blendColor(tintColor, out, tintAmount);
					lineBuffer[base + px] = out;
					pos += step;
				}
			}
			images[index++] = Image.createRGBImage(lineBuffer, depth, 1, false);
		}
	}

	private static void setPendingIndex(final int index) {
		// -1 marks an index with no parameter.
		setPending(index, -1);
	}

	private static void setPending(final int index, final int param) {
		pendingIndex = index;
		pendingParam = param;
	}
}
