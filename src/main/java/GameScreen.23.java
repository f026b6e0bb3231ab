import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements AnimationTable
{
	static int sceneId;
	private static boolean paused;
	private static Graphics backBuffer = (backBufferImage = Image.createImage(348, 240)).getGraphics();
	private static String[] labelTexts;
	private static byte[] drivingSave;
	private static int[] costTable = {100, 80, 60};
	private static String appVersion;
	private static short[][] heightMap;
	private static short[][] enemyTable;
	static final int angleStep = 35*GameCanvas.angleFull/360;
	static final int largeStep;
	static final int startOffset;
	static final int endOffset;
	static final int maxWidth;
	static final int lapCount;
	private static byte[] tableSelectors;
	private static byte[] gearFlags;
	private static byte[] carIds;
	private static String[] carNames;
	private static byte[] costs;
	static int currentIndex;
	private static int pendingCount2;
	private static int levelNumber;
	private static int levelCount;
	private static byte[][] cellData;
	private static StringBuffer textBuffer;
	private static int boostMax;
	static int bonusSpeed;
	private static int[] columnsA;
	private static int[] laneWidths2;
	private static boolean bestFlagD;
	private static int actionFlags;
	private static int lastPosition;
	private static int timeLeft;
	private static int drawOffset;
	private static int hudActive;
	private static short[][][] gridData;
	private static int[] checkpointFlags;
	private static int activeSlot;
	private static int activeSlotTicks;
	private static int currentValue2;
	private static int markerStart;
	private static int dragIndex;
	private static int compareSlot;
	private static int miniMapCount;
	private static short[] miniMapData;
	private static int subState;
	private static boolean hasFocus;
	static SoundManager mainMenu;
	private static int endpointId;
	private static int menuPage;
	private static int lapIndex;
	private static short[] heights;
	private static boolean alarmActive;
	private static SoundManager alarmDialog;
	private static int spawnCount;
	private static int spawnLimit;
	private static short[] objectTypes;
	private static int[] objectDistances;
	private static int[] objectOffsets;
	private static short[] objectScores;
	private static short[] objectVariants;
	private static int[] objectPositions;
	private static int[] objectSpeeds;
	private static int[] dirtyFlags;
	static int curPos;
	static int curVel;
	static int resultSegment;
	static int outputX;
	static int outputY;
	private static Sprite[] widgets;
	static Sprite[] sprites;
	static int animFrame;
	static int lapLimit;
	static int frameWidth;
	static int frameHeight;
	static int stepSize;
	static int trackLength;
	static int[] angleTable2;
	static byte[] flagTable;
	private static int[] lootTable;
	private static int currentStep;
	private static int cursorBase;
	private static int markerLeft;
	private static int markerRight;
	static Racer playerCar;
	static Racer entries[];
	private static int[] accumulators;
	private static boolean introDone;
	private static int flashTimer;
	private static boolean flashOn;
	private static int comboCount;

	static int computeSpan(Sprite sprite, int index, int x, int y, int zoom)
	{
		int baseX = x + 0;
		sprite.drawFrame(GameCanvas.graphics, baseX, y, zoom, 0, 0, 0);
		sprite.getBounds(lootTable, baseX, 0, 0, 0);
		// The span is the sum of the absolute bounds at indices 0 and 2.
		return Math.abs(lootTable[0]) + Math.abs(lootTable[2]);
	}

	private static boolean isRacing(int mode)
	{
		return hudActive == 2;
	}

	private static void applyViewMode(int mode)
	{
		switch(mode)
		{
			case 0:
			case 1:
				// Modes 0 and 1 start an 800-unit countdown at full offset, while mode 2 clears
				// both.
				drawOffset = 100;
				timeLeft = 800;
				break;

			case 2:
				drawOffset = 0;
				timeLeft = 0;
				break;
		}
		hudActive = mode;
	}

	private static void updateRace2(int elapsed)
	{
		if(playerCar.segment != lastPosition)
			lastPosition = playerCar.segment;
		switch(hudActive)
		{
			case 1:
				timeLeft -= elapsed;
				// Mode 1 counts timeLeft down from 800 and scales drawOffset from 100 to 0. For
				// example, timeLeft=400 gives 50.
				drawOffset = (100*timeLeft)/800;
				if(timeLeft <= 0)
				{
					timeLeft = 0;
					applyViewMode(2);
				}
				break;

			case 2:
				if((actionFlags&0x10) != 0)
				{
					int delta = elapsed;
					currentStep = Layout.negativeOffset;
					int gearIdx;
					if((gearIdx = playerCar.gear) < 1)
						gearIdx = 1;
					int tierLow = playerCar.speedTiers[gearIdx - 1];
					int tierHigh = playerCar.speedTiers[gearIdx];
					int startPos = playerCar.getTierThreshold(gearIdx, true);
					int endPos = playerCar.getTierThreshold(gearIdx, false);
					// In gears above 1 the low end drops by half the gap to the previous tier. For
					// example, tiers 100,200,300 in gear 2 give tierLow=150, tierHigh=300. Tiers
					// must differ, or the divisions below fail.
					if(gearIdx > 1)
						tierLow -= (tierLow - playerCar.speedTiers[gearIdx - 2])/2;
					int span = Layout.halfWidth - Layout.negativeOffset;
					int fill = 0;
					if(sceneId != 46)
					{
						fill = ((playerCar.speed - tierLow)*(Layout.halfWidth - Layout.negativeOffset))/(tierHigh - tierLow);
						if(bonusSpeed > 0)
						{
							// bonusSpeed is scaled down by 8 here but used whole in scene 46.
							int bonus = ((bonusSpeed>>3)*span)/boostMax;
							int prevFill = fill;
							fill = Math.max(fill, bonus);
						}
					}
					else if(bonusSpeed > 0)
						fill = (bonusSpeed*span)/boostMax;
					if(fill > span)
						fill = span;
					else if(fill < 0)
						fill = 0;
					markerLeft = ((startPos - tierLow)*(Layout.halfWidth - Layout.negativeOffset))/(tierHigh - tierLow);
					markerRight = ((endPos - tierLow)*(Layout.halfWidth - Layout.negativeOffset))/(tierHigh - tierLow);
					markerLeft += currentStep;
					markerRight += currentStep;
					currentStep += fill;
					if(sceneId != 46)
						currentStep = clampStep(cursorBase, currentStep, delta*5);
				}
				if((actionFlags&0x4) != 0)
				{
					int delta = elapsed;
					if(flashTimer > 0)
					{
						flashTimer -= delta;
						if(comboCount > 0)
							comboCount -= delta;
						else
						{
							// While flashTimer runs, flashOn toggles each time comboCount runs
							// out.
							flashOn = !flashOn;
							comboCount = Layout.scaleLarge;
						}
					}
				}
				if((actionFlags&0x20) != 0)
				{
					// This is the absolute distance covered. Each heights entry holds six shorts:
					// 0 start, 1 trigger, 2 end, 5 sequence limit.
					int pos = playerCar.segment + playerCar.lap*trackLength;
					if(alarmActive && pos > heights[menuPage*6 + 2] + lapIndex*trackLength)
					{
						alarmActive = false;
						// Passing the last entry's end wraps to entry 0 on the next lap.
						if(++menuPage == heights.length/6)
						{
							menuPage = 0;
							lapIndex++;
						}
						showAlarm(getCurrentSegmentLimit(), 1);
					}
					if(alarmActive && getCurrentSegmentLimit() >= 0)
					{
						alarmDialog.update(50);
						if(alarmDialog.isFinished())
							showAlarm(getCurrentSegmentLimit() + 2, -1);
					}
					if(!alarmActive && pos > heights[menuPage*6 + 1] + lapIndex*trackLength)
						alarmActive = true;
				}
				break;
		}
	}

	// Binary search of the grid entry for the given position on the given lap; -1 if absent.
	static final int findGridIndex(int base, int lap)
	{
		if(gridData != null && gridData[tableSelectors[currentIndex]][carIds[currentIndex]] != null)
		{
			// Laps outside 1..lapLimit have no entries.
			if(lap < 1 || lap > lapLimit)
				return -1;
			int target = base + (lap - 1)*trackLength;
			int idxB = currentIndex;
			int last = gridData[tableSelectors[idxB]][carIds[idxB]].length - 1;
			int low = 0;
			int high = last;
			int found = -1;
			// The search assumes each grid row is sorted ascending. target is an absolute
			// position, for example base 5 on lap 3 gives 5+2*trackLength.
			while (low <= high) {
				int mid = low + ((high - low) >> 1);
				short sample;
				int idxD = currentIndex;
				if ((sample = gridData[tableSelectors[idxD]][carIds[idxD]][mid]) == target) {
					found = mid;
					break;
				} else if (target > sample) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			return found;
		}
		return -1;
	}

	static final void markCheckpoint(int index, int value, int owner)
	{
		if(checkpointFlags == null)
			return;
		int isPlayer = owner == playerCar.groupId ? 1 : 0;
		// Each index owns three ints: the first value, a second value, and the owner of the first.
		int slot = index*3;
		if(checkpointFlags[slot] == 0)
		{
			checkpointFlags[slot] = value;
			checkpointFlags[slot + 2] = owner;
			if(isPlayer != 0)
			{
				activeSlot = slot;
				activeSlotTicks = 0;
			}
		}
		else if((isPlayer != 0 && checkpointFlags[slot + 2] != playerCar.groupId) || (isPlayer == 0 && checkpointFlags[slot + 2] == playerCar.groupId && checkpointFlags[slot + 1] == 0))
		{
			checkpointFlags[slot + 1] = value;
			if(isPlayer != 0)
			{
				activeSlot = slot + 1;
				activeSlotTicks = 0;
				currentValue2 = accumulators[playerCar.groupId];
				markerStart = checkpointFlags[slot];
				int ownerOf = checkpointFlags[slot + 2];
				// On segment 0 the sum covers one lap fewer than elsewhere.
				if(playerCar.segment == 0)
				{
					if(playerCar.lap > 2)
						markerStart += sumTimes(ownerOf, playerCar.lap - 2);
				}
				else if(playerCar.lap > 1)
					markerStart += sumTimes(ownerOf, playerCar.lap - 1);
				dragIndex = 0;
			}
		}
		if(isPlayer != 0 && activeSlotTicks == 0)
		{
			if(playerCar.lap >= 1 && (playerCar.lap != 2 || playerCar.segment != 0))
			{
				// findGridIndex returns -1 when there is no entry, which makes nextSlot -3, so the
				// sign test below also covers the missing case.
				int nextSlot = findGridIndex(playerCar.segment, playerCar.lap - 1)*3;
				if(nextSlot >= 0)
				{
					if(checkpointFlags[nextSlot + 2] == playerCar.groupId)
						compareSlot = nextSlot;
					else
						compareSlot = nextSlot + 1;
				}
			}
		}
	}

	static int findSegmentAt(int value, int start)
	{
		// Entries are triples of (value, x, y) with ascending values. This early return guarantees
		// an entry above value exists, so the wrapping loop below ends.
		if(value >= miniMapData[(miniMapCount - 1)*3])
			return miniMapCount - 1;
		if(miniMapData[start*3] > value)
			start = 0;
		short sample;
		do
		{
			start++;
			if(start >= miniMapCount)
				start = 0;
		} while((sample = miniMapData[start*3]) <= value);
		// Wrapping to 0 means value lies past the last entry's start, so it belongs to the last
		// entry.
		if(start == 0)
			return miniMapCount - 1;
		return start - 1;
	}

	private static void resetState(int value, boolean flag)
	{
		subState = 0;
		hasFocus = true;
	}

	private static void paintLevelMap(int baseX, int baseY)
	{
		if(!hasFocus)
			return;
		switch(subState)
		{
			case 0:
				// With a single pending item only the title is drawn.
				if(pendingCount2 == 1)
				{
					textBuffer.delete(0, textBuffer.length());
					StringBuffer buf = textBuffer;
					int idxName = currentIndex;
					buf.append(carNames[idxName]);
					if(levelCount > 1)
					{
						textBuffer.append(" ");
						textBuffer.append(String.valueOf(levelNumber + 1));
					}
					widgets[1].setStyle(0);
					short[] text = widgets[1].wrapText(textBuffer.toString(), 60);
					widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), text, 174, 20, 0, -1, 17, -1);
					break;
				}
				int marginX = 90;
				int marginY = 90;
				int mapY = 3;
				int mapX = baseX;
				Sprite sprite = sprites[14];
				int idxA = currentIndex;
				int spriteW = sprite.getFrameWidth(gearFlags[idxA]) + 2;
				Sprite sprite1 = sprites[14];
				int idxB = currentIndex;
				int spriteH = sprite1.getFrameHeight(gearFlags[idxB]) + 2;
				Sprite sprite2 = sprites[14];
				Graphics screen = GameCanvas.graphics;
				int idxC = currentIndex;
				byte sprFrame = gearFlags[idxC];
				int drawY = mapY - spriteH;
				int drawX = mapX - spriteW;
				sprite2.drawFrame(screen, sprFrame, drawX, drawY, 0, 0, 0);
				for(int e = 0; e < entries.length; e++)
				{
					if(entries[e] != playerCar)
					{
						GameCanvas.graphics.setColor(0x303030);
						int px = mapX + miniMapData[entries[e].lapProgress*3 + 1];
						int py = mapY + miniMapData[entries[e].lapProgress*3 + 2];
						int tableIdx = currentIndex;
						// Table 5 draws dots one pixel lower.
						if(tableSelectors[tableIdx] == 5)
							py++;
						GameCanvas.fillArc(px - 2, py - 2, 3, 3, 0, 360);
						GameCanvas.graphics.setColor(0x181818);
						GameCanvas.drawArc(px - 2, py - 2, 3, 3, 0, 360);
					}
				}
				// The player dot is drawn after the others so it stays on top.
				GameCanvas.graphics.setColor(0xB01818);
				int playerX = mapX + miniMapData[playerCar.lapProgress*3 + 1];
				int playerY = mapY + miniMapData[playerCar.lapProgress*3 + 2];
				int playerTableIdx = currentIndex;
				if(tableSelectors[playerTableIdx] == 5)
					playerY++;
				GameCanvas.fillArc(playerX - 2, playerY - 2, 3, 3, 0, 360);
				GameCanvas.graphics.setColor(0x181818);
				GameCanvas.drawArc(playerX - 2, playerY - 2, 3, 3, 0, 360);
				// Restore the full 348x240 clip.
				GameCanvas.setClip(0, 0, 348, 240);
				break;
		}
	}

	private static void initMainMenu()
	{
		mainMenu = new SoundManager();
		mainMenu.bindSound(sprites[26]);
	}

	private static void paintScore(int y, int height, int spacing)
	{
		int speed;
		int kmh;
		if((speed = playerCar.speed) == 0)
			kmh = 0;
		else if(introDone)
			kmh = GameCanvas.fromFixed((speed*36)/10);
		else
			kmh = GameCanvas.fromFixed((speed*2237)/1000);
		int clamped = kmh;
		if(kmh < 0)
			clamped = 0;
		int remaining = clamped;
		// Three digits are drawn, least significant first, stepping up by spacing. Values over 999
		// show only their last three digits.
		for(int digit = 0; digit < 3; digit++)
		{
			Sprite sprite = sprites[28];
			Graphics screen = GameCanvas.graphics;
			int digitX = 10 + (remaining%10);
			int digitY = y - digit*spacing;
			sprite.drawFrame(screen, digitX, digitY, height, 0, 0, 0);
			remaining /= 10;
		}
	}

	private static void showAlarm(int seq, int times)
	{
		alarmDialog.reset();
		alarmDialog.bindSound(sprites[endpointId]);
		alarmDialog.position = 280;
		alarmDialog.volume = 8;
		alarmDialog.startSequence(seq, times);
	}

	static int getSegmentStart(int index, int lap)
	{
		return heights[index*6 + 0] + 0*trackLength;
	}

	private static int getSegmentY(int index)
	{
		return heights[index*6 + 1] + lapIndex*trackLength;
	}

	private static int getCurrentSegmentLimit()
	{
		return heights[menuPage*6 + 5];
	}

	static int getSegmentDistance(int index)
	{
		// The lap offsets cancel, leaving field 0 minus field 1.
		return heights[index*6 + 0] + lapIndex*trackLength - getSegmentY(index);
	}

	static int findSegmentByDistance(int distance)
	{
		int seg;
		for(seg = 0; seg < heights.length/6; seg++)
		{
			// This returns the last entry whose trigger is at or before distance, or 0 if none.
			// For example, triggers 10,50,90 and distance 60 give 1.
			if(getSegmentY(seg) - lapIndex*trackLength > distance)
			{
				if(seg > 0)
					seg--;
				return seg;
			}
		}
		if(seg > 0)
			seg--;
		return seg;
	}

	private static void initObjects()
	{
		if(objectTypes == null)
		{
			// Capacity is 40 objects, so spawnLimit must not exceed 40.
			objectTypes = new short[40];
			objectDistances = new int[40];
			objectOffsets = new int[40];
			objectScores = new short[40];
			objectVariants = new short[40];
			objectPositions = new int[40];
			objectSpeeds = new int[40];
			dirtyFlags = new int[10];
		}
		for(int i = 0; i < 10; i++)
			dirtyFlags[i] = sprites[63].getFrameSize(i);
		spawnCount = 0;
		spawnLimit = AnimationTable.frameWidths[0];
		for(int obj = 0; obj < spawnLimit; obj++)
		{
			// Objects are laid out in rows of 14 columns, and the lane offset repeats across rows.
			int row = obj/14;
			int col = obj%14;
			int lane = row%AnimationTable.frameOffsets.length;
			if((obj%2) != 0)
				GameCanvas.randomRange(0, 3);
			objectSpeeds[obj] = GameCanvas.randomRange(0, dirtyFlags[0]);
			objectPositions[obj] = AnimationTable.frameCount*col + AnimationTable.frameOffsets[lane];
			objectScores[obj] = 0;
			int roll;
			// Scores run about 2% 5, 2% 4, 4% 3, 4% 2 and 18% 1, with the rest 0.
			if((roll = GameCanvas.randomRange(0, 100)) < 2)
				objectScores[obj] = 5;
			else if(roll < 4)
				objectScores[obj] = 4;
			else if(roll < 8)
				objectScores[obj] = 3;
			else if(roll < 12)
				objectScores[obj] = 2;
			else if(roll < 30)
				objectScores[obj] = 1;
			objectDistances[obj] = GameCanvas.randomRange(-(frameWidth + 300), frameWidth + 300);
			objectOffsets[obj] = GameCanvas.randomRange(0, 1024);
			objectVariants[obj] = (short)GameCanvas.randomRange(0, 3);
		}
	}

	static int getLeftEdge(int slot)
	{
		int left = -frameWidth;
		// Bit 0 narrows the left edge, and a nonzero bits 2-3 widens it.
		if((flagTable[slot] & 0x1) != 0)
			left += stepSize;
		int side;
		if((side = flagTable[slot]>>> 2&3) != 0)
			left -= frameHeight;
		return left;
	}

	static int getRightEdge(int slot)
	{
		int right = frameWidth;
		int flipA;
		// Bit 1 narrows the right edge, and a nonzero bits 4-5 widens it.
		if((flipA = flagTable[slot]>>> 1& 0x1) != 0)
			right -= stepSize;
		int flipB;
		if((flipB = flagTable[slot]>>> 4&3) != 0)
			right += frameHeight;
		return right;
	}

	// Moves a point across track segments, clamping it to the road edges unless it is the camera;
	// the result is left in curPos, curVel and resultSegment.
	static boolean moveAlongTrack(int segment, int x, int y, int dx, int dy, boolean isCamera)
	{
		int lo = 0;
		int hi = 0;
		int errorCount = 0;
		boolean clipped = false;
		int lowLimit = -frameWidth - frameHeight - animFrame - 1;
		int highLimit = frameWidth + frameHeight + animFrame + 1;
		while(true)
		{
			int dstX = x + dx;
			if(!isCamera)
			{
				lo = getLeftEdge(segment) - 1;
				hi = getRightEdge(segment) + 1;
				if(dstX > hi)
				{
					clipped = true;
					if(dx > 0)
					{
						// Scale dy by the same factor as dx so the point stops on the edge and
						// keeps its heading. For example, x=0, dx=200, dy=400 and hi=100 give
						// dx=100 and dy=200.
						dy = (dy*(hi - x))/dx;
						dx = hi - x;
					}
					else
					{
						dx = x - hi;
						dy = 0;
					}
				}
				else if(dstX < lo)
				{
					clipped = true;
					if(dx < 0)
					{
						dy = (dy*(lo - x))/dx;
						dx = lo - x;
					}
					else
					{
						dx = lo - x;
						dy = 0;
					}
				}
				if(clipped)
					dstX = x + dx;
			}
			if(dx == 0 && dy == 0)
			{
				curVel = y;
				curPos = x;
				resultSegment = segment;
				return clipped;
			}
			int dstY;
			if((dstY = y + dy) < 0)
			{
				if(errorCount > 0)
				{
					new StringBuffer().append("Move Exception! original x: ").append(x).append(" y: ").append(y).append(" seg: ").append(segment).append(" dstX: ").append(dstX).append(" dstY: ").append(dstY).append(" isCamera: ").append(isCamera);
					curVel = y;
					curPos = x;
					resultSegment = segment;
					return clipped;
				}
				// A negative errorCount marks a backward crossing. After one, a forward crossing
				// returns instead of looping, and a second backward crossing after a forward one
				// gives up at the current point.
				errorCount = -1;
				if(dy < 0)
				{
					// Move the point to just before the segment start (y=-1), shrinking dx in
					// proportion. The rest of the motion continues from y=0 of the previous
					// segment.
					int shift = (dx*(y + 1))/dy;
					dx += shift;
					x -= shift;
					dy += y + 1;
					y = 0;
				}
				int prevSeg = prevIndex(segment);
				int angle;
				if((angle = angleTable2[segment]) == 0)
					y += 1023;
				else
				{
					projectSegments(x, y, segment, prevSeg);
					x = outputX;
					y = outputY;
					int cosA = GameCanvas.cos(angle);
					int angleCopy = angle;
					int sinA = GameCanvas.cos(angle - GameCanvas.angleQuarter);
					dx = GameCanvas.fromFixed(dx*cosA - dy*sinA);
					dy = GameCanvas.fromFixed(dx*sinA + dy*cosA);
				}
				segment = prevSeg;
				continue;
			}
			if(errorCount < 0)
			{
				curVel = dstY;
				curPos = dstX;
				resultSegment = segment;
				return clipped;
			}
			errorCount = 1;
			int nextSeg = nextIndex(segment);
			int nextAngle = angleTable2[nextSeg];
			// Each segment is 1024 units long. On a bend the exit line is tilted, so the threshold
			// is where it meets the inner edge, and crossings are then resolved with
			// intersectSegments.
			int threshold = 1024;
			int sinVal = 0;
			if(nextAngle != 0)
			{
				lo = lowLimit;
				hi = highLimit;
				int angleCopy2 = nextAngle;
				sinVal = GameCanvas.cos(nextAngle - GameCanvas.angleQuarter);
				if(nextAngle > 0)
					threshold = 1024 - GameCanvas.fromFixed((-frameWidth - lo)*sinVal);
				else
					threshold = 1024 - GameCanvas.fromFixed((hi - frameWidth)*-sinVal);
			}
			if(dstY < threshold)
			{
				curVel = dstY;
				curPos = dstX;
				resultSegment = segment;
				return clipped;
			}
			if(nextAngle != 0)
			{
				int ceilA = threshold;
				int ceilB = threshold;
				if(nextAngle > 0)
					ceilB = 1024 + GameCanvas.fromFixed((frameWidth + hi)*sinVal);
				else
					ceilA = 1024 + GameCanvas.fromFixed((frameWidth - lo)*-sinVal);
				int hit;
				switch(hit = GameCanvas.intersectSegments(x, y, dstX, dstY, lo, ceilA, hi, ceilB))
				{
					case -1:
					case 1:
						int rx = dstX - GameCanvas.hitX;
						int ry = dstY - GameCanvas.hitY;
						int cosB = GameCanvas.cos(-nextAngle);
						int negSin = -sinVal;
						dx = GameCanvas.fromFixed(rx*cosB - ry*negSin);
						dy = GameCanvas.fromFixed(dx*negSin + ry*cosB);
						x = GameCanvas.hitX;
						y = 0;
						segment = nextSeg;
						break;

					case 0:
						curVel = dstY;
						curPos = dstX;
						resultSegment = segment;
						return clipped;
				}
				continue;
			}
			if(dy > 0)
			{
				// The step splits dx in proportion to the part of dy used up reaching the segment
				// end. For example, y=900, dy=248 and dx=62 give step=31, so 31 of dx and 124 of
				// dy carry into the next segment at y=0.
				int step = ((1024 - y)*dx)/dy;
				x += step;
				dx -= step;
				dy -= 1024 - y;
				y = 0;
			}
			else
				y -= 1024;
			segment = nextSeg;
		}
	}

	static boolean moveByAngle(int segment, int x, int y, int distance, int angle, boolean isCamera)
	{
		int yComp;
		// The x component is sin(angle)*distance and the y component is cos(angle)*distance, so
		// angle 0 moves straight along the track. A negative angle is shifted by a full turn
		// first.
		return moveAlongTrack(segment, x, y, GameCanvas.mulFixed(GameCanvas.cos(angle - GameCanvas.angleQuarter), distance), GameCanvas.mulFixed(yComp = GameCanvas.cos(angle < 0 ? angle + GameCanvas.angleFull : angle), distance), isCamera);
	}

	// Walks back from segment to stopSegment, carrying the point through each bend;
	// the result is left in outputX and outputY.
	static void projectSegments(int x, int y, int segment, int stopSegment)
	{
		int next;
		for(int seg = segment; seg != stopSegment; seg = next)
		{
			// Walking backwards wraps from segment 0 to trackLength-1. stopSegment must lie in
			// 0..trackLength-1, or the loop never ends.
			if((next = seg - 1) < 0)
				next += trackLength;
			if(angleTable2[seg] != 0)
			{
				int cosV = GameCanvas.cos(angleTable2[seg]);
				int sinV = GameCanvas.sin(angleTable2[seg]);
				int adj = 0;
				if(cosV != 0)
					adj = GameCanvas.divFixed(y, cosV);
				int newX;
				x = newX = GameCanvas.fromFixed(-sinV*y) + x;
				if(angleTable2[seg] > 0)
				{
					int t1;
					y = (t1 = GameCanvas.fromFixed((frameWidth + x)*sinV)) + 1024 + adj;
				}
				else
				{
					int t1;
					y = (t1 = GameCanvas.fromFixed((x - frameWidth)*sinV)) + 1024 + adj;
				}
			}
			else
				y += 1024;
		}
		outputX = x;
		outputY = y;
	}
}
