import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements AnimationTable {

	private static boolean sceneInitialized;
	static int displayMode;
	private static boolean touchActive;
	private static int[] cmdArray = {221, 222, 224, 219, 223, 220};
	static int currentSlot;
	private static int[] keyCodeArray = {51, 49, 62, 58, 59, 94, 69};
	private static int[] accelerationTable = {17, 19, 50, 30, 31, 32, 7};
	private static int[] labelIds = {339, 340, 341, 343, 342, 344};
	private static int[] scoringTable = {20, 21, 24, 23, 25, 28};
	/**
	 * A third of fullCircle, i.e. 120 degrees in the units used by rowAngles.
	 */
	private static int cullThreshold = 120 * GameCanvas.fullCircle / 360;
	private static short[][] heightMap;
	static final int ENTRY_LIMIT;
	private static int[] gradientColors;
	private static int fadeStart;
	private static int fadeLength;
	private static int fadeRange;
	static final int ROW_LIMIT;
	static final int centerX;
	private static boolean autoFollow;
	static boolean forceRedraw;
	private static int ambientColor;
	private static byte[] trackFlags;
	private static byte[] trackTableIndex;
	private static byte[] trackRowIndex;
	private static byte[] trackModes;
	static int currentIndex;
	private static int[] layoutMetrics;
	private static int[] layoutOffsets;
	private static int viewMode;
	private static int[] careerIntsA;
	private static int edgeMode;
	private static int boundaryOffset;
	private static int wrapPosition;
	static Sprite[] sprites;
	static int focalLength;
	private static int cameraHeight;
	static int drawX;
	static int carX;
	private static int accumulator;
	private static int baseOffsetB;
	static int trackIndex;
	static int relativeAngle;
	static int cameraLag;
	private static int heightBias;
	static int centerY;
	private static int[] headerValues;
	private static int groundColor;
	private static int fogColor;
	private static int edgeFogColor;
	private static int fogStartDepth;
	private static Image[][] roadsideImages;
	static int frameWidth;
	static byte iconScale;
	private static short[] unitForces;
	static int stepSize;
	static int trackLength;
	static int objectsPerSegment;
	static int[] angleTable2;
	private static int[] angleTable;
	static byte[] flagTable;
	static int[][][] tableData;
	private static int[] rowSegments;
	static int[] segmentX;
	static int[] segmentDepthZ;
	static int[] segmentY;
	static int[] segmentDx;
	static int[] segmentDz;
	static int[] segmentDy;
	private static int[] stripeScales;
	private static int[] rowClipY;
	private static int[] rowClipX;
	private static int[] rowClipWidth;
	private static short[] sliceCounts;
	private static Racer[][] sliceQueues;
	private static int drawnTopY;
	private static int[] rowAbsScales;
	private static int[] laneLeft;
	private static int[] laneRight;
	private static int[] projectedX;
	private static int[] projectedY;
	private static int[] projectedW;
	private static int[] edgeWidths;
	private static int[][] edgeColors;
	private static byte[] edgeSideFlags;
	static short[] segmentObjects;
	private static byte[] segmentTypes;
	static int[] rowAngles;
	static byte[] segmentImageTypes;
	private static int backdropSprite;
	private static int backdropFrame;
	private static int backdropHeight;
	private static int backdropX;
	private static int horizonY;
	private static int backdropWidth;
	private static int cloudSprite;
	private static int cloudLayer0X;
	private static int cloudLayer1X;
	private static int cloudWidth;
	static Racer playerCar;
	static Racer[] entries;
	private static int[] accelerations;
	private static int viewScroll;
	private static int viewWidth;
	private static int viewBottom;
	private static int viewTop;
	private static int viewOrigin;
	static boolean autoSteer;
	static int[] carRanks;
	private static short[][] stripePatterns;
	private static int markingIndex;
	private static int markingOffsetStep;
	private static int markingOffset;
	private static int markingBlendStep;
	private static int markingBlend;

	private static void drawScene(boolean fgOnly) {
		int nextSegment = nextIndex(trackIndex);
		int depth;
		// On a turning segment the depth offset is divided by a factor above 1024 that depends on
		// which side of the road the camera sits; e.g. divisor 1280 turns relativeAngle 500 into
		// 400.
		if (angleTable2[nextSegment] != 0) {
			int divisor = angleTable2[nextSegment] == 0 ? 1024
					: angleTable2[nextSegment] > 0
							? 1024 + GameCanvas.scaleDown(
									(frameWidth + cameraLag) * GameCanvas.cosine(angleTable2[nextSegment]))
							: 1024 + GameCanvas.scaleDown(
									(frameWidth - cameraLag) * GameCanvas.cosine(-angleTable2[nextSegment]));
			depth = (relativeAngle << 10) / divisor;
		} else {
			depth = relativeAngle;
		}
		int lateral;
		if (drawX + carX != 0) {
			depth = GameCanvas.scaleDown(depth * GameCanvas.sine(drawX + carX));
			lateral = -(cameraLag - GameCanvas.scaleDown(GameCanvas.cosine(drawX + carX) * depth));
		} else {
			lateral = -cameraLag;
		}

		// walk the track ahead of the camera, one row per segment
		int segment = trackIndex;
		int heading = drawX + carX;
		int pitch = angleTable[segment] - (accumulator + baseOffsetB);
		int x = lateral;
		int z = -depth;
		int relX = 0;
		int relZ = 0;
		int relY = 0;
		// vertical offset of the camera above the road
		int lift = GameCanvas.scaleDown(playerCar.segmentDistance * GameCanvas.sine(pitch - GameCanvas.trackOffset));
		if (playerCar.segment != trackIndex) {
			lift += GameCanvas.scaleDown(
					GameCanvas.sine(angleTable[trackIndex] - (accumulator + baseOffsetB) - GameCanvas.trackOffset) << 10);
		}
		int y = -cameraHeight - (lift + heightBias);
		int sinPitch = 0;
		int row;
		// Projects 12 rows, one per segment ahead; the loop leaves row at 12, so the per-row
		// arrays need 13 entries and entry 12 is the far end of row 11.
		for (row = 0; row < 12; row++) {
			sliceCounts[row] = 0;
			rowAngles[row] = heading;
			int dirX = -GameCanvas.sine(heading - GameCanvas.trackOffset);
			sinPitch = GameCanvas.sine(pitch);
			int dirY = GameCanvas.sine(pitch - GameCanvas.trackOffset);
			rowSegments[row] = segment;
			segmentX[row] = x;
			segmentDepthZ[row] = z;
			segmentY[row] = y;
			segmentDx[row] = dirX;
			segmentDz[row] = sinPitch;
			segmentDy[row] = dirY;
			int prevRelX = x - frameWidth;
			int prevZ = z;
			int prevY = y;
			x += shiftFixed(dirX, 12, 10);
			z += shiftFixed(sinPitch, 12, 10);
			y += shiftFixed(dirY, 12, 10);
			relX = x - frameWidth;
			relZ = z;
			relY = y;
			projectedW[row] = 0;
			stripeScales[row] = 0;
			int nearPlane = viewMode == 1 ? 450 : 200;
			// If the row starts behind the near plane but ends in front of it, the start is moved
			// along the row onto the plane before projecting, so the divisor below is always at
			// least nearPlane. E.g. prevZ 100, relZ 300, plane 200: the start moves halfway toward
			// the end.
			if (relZ >= nearPlane) {
				if (prevZ < nearPlane) {
					prevRelX = (relX - prevRelX) * (nearPlane - prevZ) / (relZ - prevZ) + prevRelX;
					prevY = (relY - prevY) * (nearPlane - prevZ) / (relZ - prevZ) + prevY;
					prevZ = nearPlane;
				}
				int scale = (focalLength << 12) / prevZ;
				int screenY = centerY - GameCanvas.scaleDown(prevY * scale);
				int screenX = centerX + GameCanvas.scaleDown(prevRelX * scale);
				int width = GameCanvas.scaleDown((frameWidth << 1) * scale);
				// Road width stays within 25..2000 pixels. A narrow row is recentred: width 15
				// moves screenX by (15 - 25) >> 1 = -5. A wide row is shifted by half the excess
				// plus a share that follows cameraLag.
				if (width < 25) {
					screenX += width - 25 >> 1;
					width = 25;
				} else if (width > 2000) {
					int excess = width - 2000;
					screenX += (excess >> 1) + excess * cameraLag / (frameWidth << 1);
					width = 2000;
				}
				projectedX[row] = screenX;
				projectedY[row] = screenY;
				projectedW[row] = width;
			}
			// Rows nearer than 200 keep a stripe scale of 0. The start depth is clamped to at
			// least 10 for the absolute scale and at least 200 for the stripe scale.
			if (relZ >= 200) {
				int nearZ = z - shiftFixed(sinPitch, 12, 10);
				if (nearZ < 10) {
					nearZ = 10;
				}
				rowAbsScales[row] = Math.abs((focalLength << 12) / nearZ);
				if (nearZ < 200) {
					nearZ = 200;
				}
				stripeScales[row] = (focalLength << 12) / nearZ;
			}
			// Heading accumulates each segment's turn while pitch is taken afresh from each
			// segment.
			segment = nextIndex(segment);
			heading += angleTable2[segment];
			pitch = angleTable[segment] - (accumulator + baseOffsetB);
		}
		projectedW[row] = 0;
		stripeScales[row] = 0;
		// The closing point is projected only when it is at least 200 deep and the track still
		// heads away; otherwise its width stays 0 and row 11 is skipped by both road passes.
		if (relZ >= 200 && sinPitch > 0) {
			int scale = (focalLength << 12) / relZ;
			int screenY = centerY - GameCanvas.scaleDown(relY * scale);
			int screenX = centerX + GameCanvas.scaleDown(relX * scale);
			int width = GameCanvas.scaleDown((frameWidth << 1) * scale);
			segmentX[row] = x;
			segmentDepthZ[row] = z;
			segmentY[row] = y;
			if (width < 25) {
				screenX += width - 25 >> 1;
				width = 25;
			}
			projectedX[row] = screenX;
			projectedY[row] = screenY;
			projectedW[row] = width;
			stripeScales[row] = scale;
		}

		// sky and ground
		int skyColor;
		switch (edgeMode) {
			case 0:
			case 1:
			case 3:
				skyColor = headerValues[5];
				break;
			case 2:
				skyColor = headerValues[6];
				break;
			default:
				skyColor = 0;
				break;
		}
		GameCanvas.screen.setColor(skyColor);
		// Sky fills down to the projected far end of the last row; ground fills from there to the
		// bottom at 240.
		drawClipped(viewOrigin - viewScroll, 0, viewWidth, projectedY[12]);
		GameCanvas.screen.setColor(groundColor);
		drawClipped(viewOrigin - viewScroll, projectedY[12], viewWidth, 240 - projectedY[12]);
		int horizon = horizonY;
		if (horizon < projectedY[12]) {
			horizon = projectedY[12];
		}
		// E.g. horizon 120 and backdropHeight 40 put the clouds at 40.
		int cloudY = horizon - backdropHeight >> 1;
		if (cloudSprite >= 0) {
			try {
				sprites[cloudSprite].setFrame(0);
				sprites[cloudSprite].paint(GameCanvas.screen, 0, cloudLayer0X, cloudY, 0, 0, 0);
				// One extra copy one width to the left or right fills the gap, so the 348-pixel
				// screen is covered as the layer scrolls.
				if (cloudLayer0X > 0) {
					sprites[cloudSprite].paint(GameCanvas.screen, 0, cloudLayer0X - cloudWidth, cloudY, 0, 0, 0);
				} else if (cloudLayer0X + cloudWidth < 348) {
					sprites[cloudSprite].paint(GameCanvas.screen, 0, cloudLayer0X + cloudWidth, cloudY, 0, 0, 0);
				}
			} catch (Exception e) {}
		}
		if (cloudSprite >= 0) {
			try {
				sprites[cloudSprite].setFrame(0);
				sprites[cloudSprite].paint(GameCanvas.screen, 1, cloudLayer1X, cloudY, 0, 0, 0);
				if (cloudLayer1X > 0) {
					sprites[cloudSprite].paint(GameCanvas.screen, 1, cloudLayer1X - cloudWidth, cloudY, 0, 0, 0);
				} else if (cloudLayer1X + cloudWidth < 348) {
					sprites[cloudSprite].paint(GameCanvas.screen, 1, cloudLayer1X + cloudWidth, cloudY, 0, 0, 0);
				}
			} catch (Exception e) {}
		}
		try {
			sprites[backdropSprite].paint(GameCanvas.screen, backdropFrame, backdropX, horizon, 0, 0, 0);
			if (backdropX > 0) {
				sprites[backdropSprite].paint(GameCanvas.screen, backdropFrame, backdropX - backdropWidth, horizon, 0, 0, 0);
			} else if (backdropX + backdropWidth < 348) {
				sprites[backdropSprite].paint(GameCanvas.screen, backdropFrame, backdropX + backdropWidth, horizon, 0, 0, 0);
			}
		} catch (Exception e) {}
		setViewClip(0, 0, 348, 240);

		// road surface and road edges, far rows first
		int prevLeftClosed = 0;
		int prevRightClosed = 0;
		int leftEdgeX = 0;
		int rightEdgeX = 0;
		int edgeStarted = 0;
		int hasLeftEdge = 0;
		int hasRightEdge = 0;
		drawnTopY = viewBottom;
		int clipY = viewBottom;
		int clipX = viewOrigin - viewScroll;
		int clipWidth = viewWidth;
		int clipRight = clipX + clipWidth;
		for (int r = 11; r >= 0; r--) {
			int drewLeft = 0;
			int drewRight = 0;
			// A row is drawn only when both its ends were projected and its heading is within
			// cullThreshold.
			if (projectedW[r] != 0 && projectedW[r + 1] != 0 && Math.abs(rowAngles[r]) < cullThreshold) {
				int seg = rowSegments[r];
				rowClipY[r] = clipY;
				rowClipX[r] = clipX;
				rowClipWidth[r] = clipWidth;
				int nearX = projectedX[r];
				int nearY = projectedY[r];
				int nearW = projectedW[r];
				int farX = projectedX[r + 1];
				int farY = projectedY[r + 1];
				int farW = projectedW[r + 1];
				int leftClosed = flagTable[seg] & 1;
				int rightClosed = flagTable[seg] >> 1 & 1;
				int roadNearX;
				int roadFarX;
				int roadNearW;
				int roadFarW;
				// Open road uses the full width. When closed sides reach iconScale the road
				// collapses to zero width at its centre. Otherwise each closed side removes one
				// lane: nearW 300, iconScale 3, left closed gives x + 100 and width 200. iconScale
				// must not be zero.
				if (leftClosed <= 0 && rightClosed <= 0) {
					roadNearX = nearX;
					roadFarX = farX;
					roadNearW = nearW;
					roadFarW = farW;
					laneLeft[r] = -frameWidth;
					laneRight[r] = frameWidth;
				} else if (leftClosed + rightClosed >= iconScale) {
					roadNearX = nearX + (nearW >> 1);
					roadFarX = farX + (farW >> 1);
					roadNearW = 0;
					roadFarW = 0;
				} else {
					int laneNearW = nearW / iconScale;
					int laneFarW = farW / iconScale;
					int nearShift = laneNearW * leftClosed;
					int farShift = laneFarW * leftClosed;
					roadNearX = nearX + nearShift;
					roadNearW = nearW - (nearShift + laneNearW * rightClosed);
					roadFarX = farX + farShift;
					roadFarW = farW - (farShift + laneFarW * rightClosed);
					laneLeft[r] = -frameWidth + stepSize * leftClosed;
					laneRight[r] = frameWidth - stepSize * rightClosed;
				}
				// A change in closed lanes starts a new edge run.
				if (leftClosed != prevLeftClosed || rightClosed != prevRightClosed) {
					edgeStarted = 0;
				}
				prevLeftClosed = leftClosed;
				prevRightClosed = rightClosed;
				if (nearY >= viewTop && farY <= viewBottom) {
					int rowDepth;
					int fog;
					// Fog runs from 0 at fogStartDepth to 256 at depth 12288; with fogStartDepth
					// 4096, depth 8192 gives (4096 << 8) / 8192 = 128.
					if ((rowDepth = segmentDepthZ[r]) > fogStartDepth) {
						fog = (rowDepth - fogStartDepth << 8) / (12288 - fogStartDepth);
					} else {
						fog = 0;
					}
					if (farY < viewTop) {
						farY = viewTop;
					}
					if (rowClipWidth[r] > 0) {
						int stripe = (seg & 1) == 0 ? 0 : 1;
						int rightBase = channelAt(2, seg, stripe);
						int leftBase = channelAt(1, seg, stripe);
						int rightRoadColor = interpolate(fogColor, rightBase, fog);
						int leftRoadColor = interpolate(fogColor, leftBase, fog);
						int rightShoulderBase = channelAt(2, seg, 2);
						int leftShoulderBase = channelAt(1, seg, 2);
						int rightShoulderColor = interpolate(fogColor, rightShoulderBase, fog);
						int leftShoulderColor = interpolate(fogColor, leftShoulderBase, fog);
						// Segments whose top two bits are 01 carry an edge type in the low nibble.
						// The edge is closed off where the following segment has no edge or drops
						// that side.
						if ((segmentTypes[seg] & 0xc0) == 64) {
							int edgeType = segmentTypes[seg] & 0xf;
							int closeLeft = 0;
							int closeRight = 0;
							int followingSeg = (seg + 1) % trackLength;
							if ((segmentTypes[followingSeg] & 0xc0) != 64) {
								closeLeft = 1;
								closeRight = 1;
								edgeStarted = 0;
							} else if ((edgeSideFlags[segmentTypes[followingSeg] & 0xf] & 1) == 0
									&& (edgeSideFlags[edgeType] & 1) != 0) {
								closeLeft = 1;
								edgeStarted = 0;
							} else if ((edgeSideFlags[segmentTypes[followingSeg] & 0xf] & 2) == 0
									&& (edgeSideFlags[edgeType] & 2) != 0) {
								closeRight = 1;
								edgeStarted = 0;
							}
							int edgeColor;
							// 0xff00ff marks an edge colour that is not fogged
							if (((edgeColor = edgeColors[edgeType][seg & 1]) & 0xffffff) != 16711935) {
								edgeColor = interpolate(edgeFogColor, edgeColor, fog);
							}
							int edgeWidth = edgeWidths[edgeType];
							int rowScale = stripeScales[r];
							// At the start of an edge run the far end of each edge comes from this
							// row's far road position; later rows take the previous row's near
							// edge as their far edge (427, 480), so consecutive strips meet
							// without a gap.
							if (edgeStarted == 0) {
								hasLeftEdge = 0;
								hasRightEdge = 0;
								byte sides = edgeSideFlags[edgeType];
								int farEdgeW = GameCanvas.scaleDown(edgeWidth * stripeScales[r + 1]);
								if ((sides & 1) != 0) {
									leftEdgeX = roadFarX - farEdgeW;
									hasLeftEdge = 1;
								}
								if ((sides & 2) != 0) {
									rightEdgeX = roadFarX + roadFarW + farEdgeW;
									hasRightEdge = 1;
								}
								edgeStarted = 1;
							}
							int nearEdgeW = GameCanvas.scaleDown(edgeWidth * rowScale);
							int leftLimit = 0;
							if (hasLeftEdge != 0) {
								int farEdge = leftEdgeX;
								int nearEdge;
								leftEdgeX = nearEdge = roadNearX - nearEdgeW;
								int roadFarEdge = roadFarX + 8;
								int roadNearEdge = roadNearX + 8;
								int cutY = nearY;
								int spanLeft;
								int spanY;
								int spanRight;
								if (farEdge > nearEdge) {
									if (nearEdge < clipX) {
										cutY = farY + (nearY - farY) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
										nearEdge = clipX;
									}
									cutY--;
									spanLeft = nearEdge;
									spanY = cutY;
									spanRight = farEdge;
								} else {
									if (farEdge < clipX) {
										farEdge = clipX;
									}
									spanLeft = farEdge;
									spanY = farY;
									spanRight = nearEdge;
								}
								int roadEdge;
								if ((roadEdge = Math.max(roadNearEdge, roadFarEdge)) > clipX) {
									if (spanRight > clipX) {
										if (closeLeft != 0) {
											GameCanvas.screen.setColor(leftShoulderColor);
											drawClipped(0, farY, Math.max(nearEdge, farEdge), viewBottom - farY);
										}
										if (nearEdge > farEdge) {
											GameCanvas.screen.setColor(edgeColor);
											fillTriangleClipped(spanRight, cutY, farEdge, farY, spanLeft, cutY);
											drawClipped(spanLeft, cutY, spanRight - spanLeft, viewBottom - cutY);
										}
										GameCanvas.screen.setColor(leftRoadColor);
										fillTriangleClipped(spanRight, cutY, farEdge, farY, nearEdge, spanY);
										if (cutY != nearY) {
											drawClipped(spanLeft, cutY, spanRight - spanLeft, nearY - cutY);
										}
									}
									GameCanvas.screen.setColor(leftRoadColor);
									if (roadEdge > spanRight) {
										drawClipped(spanRight, farY, roadEdge - spanRight, nearY - farY);
									}
								}
								drewLeft = 1;
								// Keeps the right-hand fill from reaching back into the left edge
								// drawn for this row.
								leftLimit = Math.max(roadNearX, roadFarX);
							}
							if (hasRightEdge != 0) {
								int farEdge = rightEdgeX;
								int nearEdge;
								rightEdgeX = nearEdge = roadNearX + roadNearW + nearEdgeW;
								int roadFarEdge = roadFarX + roadFarW - 8;
								int roadNearEdge = roadNearX + roadNearW - 8;
								int cutY = nearY;
								int spanRight;
								int spanLeft;
								int spanY;
								if (farEdge < nearEdge) {
									if (nearEdge > clipRight) {
										cutY = farY + (nearY - farY) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
										nearEdge = clipRight;
									}
									cutY--;
									spanRight = nearEdge;
									spanLeft = farEdge;
									spanY = cutY;
								} else {
									if (farEdge > clipRight) {
										farEdge = clipRight;
									}
									spanRight = farEdge;
									spanLeft = nearEdge;
									spanY = farY;
								}
								int roadEdge;
								if ((roadEdge = Math.min(roadNearEdge, roadFarEdge)) < clipRight) {
									if (spanLeft < clipRight) {
										if (closeRight != 0) {
											GameCanvas.screen.setColor(rightShoulderColor);
											drawClipped(Math.min(nearEdge, farEdge), farY,
													viewWidth - Math.min(nearEdge, farEdge), viewBottom - farY);
										}
										if (nearEdge < farEdge) {
											GameCanvas.screen.setColor(edgeColor);
											fillTriangleClipped(spanLeft, cutY, farEdge, farY, spanRight, cutY);
											drawClipped(spanLeft, cutY, spanRight - spanLeft, viewBottom - cutY);
										}
										GameCanvas.screen.setColor(rightRoadColor);
										fillTriangleClipped(spanLeft, cutY, farEdge, farY, nearEdge, spanY);
										if (cutY != nearY) {
											drawClipped(farEdge, cutY, spanRight - spanLeft, nearY - cutY);
										}
									}
									GameCanvas.screen.setColor(rightRoadColor);
									if (roadEdge < spanLeft) {
										if (roadEdge < leftLimit) {
											roadEdge = leftLimit;
										}
										drawClipped(roadEdge, farY, spanLeft - roadEdge, nearY - farY);
									}
								}
								drewRight = 1;
							}
						}
						// Without an edge the side fills reach 8 pixels under the road strip, so
						// no seam shows beside the scanline images drawn later.
						if (drewLeft == 0) {
							int fillRight = Math.min(Math.max(roadNearX, roadFarX) + 8, clipRight);
							if (clipX < fillRight) {
								GameCanvas.screen.setColor(leftRoadColor);
								drawClipped(clipX, farY, fillRight - clipX, nearY - farY);
							}
						}
						if (drewRight == 0) {
							int fillLeft = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 8, clipX);
							if (clipRight > fillLeft) {
								GameCanvas.screen.setColor(rightRoadColor);
								drawClipped(fillLeft, farY, clipRight - fillLeft, nearY - farY);
							}
						}
					}
				}
				// Bit 0x20 on the segment of the row just drawn behind this one ends the edge run;
				// row 11 checks its own segment.
				if (r + 1 < 12) {
					seg = rowSegments[r + 1];
				}
				if ((segmentTypes[seg] & 0x20) != 0) {
					edgeStarted = 0;
				}
			}
		}
		rowClipX[12] = clipX;
		rowClipWidth[12] = clipWidth;

		// roadside scanlines and lane markings
		int fullPass = 1;
		drawnTopY = viewBottom;
		int spriteClipY = viewBottom;
		int spriteClipX = viewOrigin - viewScroll;
		int spriteClipWidth = viewWidth;
		int startRow = fullPass != 0 ? 0 : 13;
		int[][] table = tableData[trackTableIndex[currentIndex]];
		int pattern = table[trackRowIndex[currentIndex]][15];
		int markBlendStep = markingBlendStep;
		int markBlend = markingBlend;
		int markIndex = markingIndex;
		int showMarks = autoFollow && forceRedraw && !autoSteer ? 1 : 0;
		int markOffsetStep = markingOffsetStep;
		int markOffset = markingOffset;
		int rank = carRanks[playerCar.segment * 3 + 2];
		int lateralFade = rank - rank * GameCanvas.scaleDown(Racer.maxLateral - playerCar.lateral)
				/ Racer.lateralLimits[dominantChannel(currentSlot)];
		int fadeOffset = lateralFade - lateralFade * (Racer.tiltLimit - playerCar.tilt)
				/ Racer.tiltLimits[dominantChannel(currentSlot)];
		int fadeDistance = playerCar.distance - fadeOffset > 0 ? playerCar.distance - fadeOffset : 0;
		int maxDistance = playerCar.getMaxSpeed();
		int fadeSpan = maxDistance - fadeOffset + 1 < fadeRange ? maxDistance - fadeOffset + 1 : fadeRange;
		int startColor = gradientColors[0];
		int endColor = gradientColors[2];
		int progress = (fadeDistance << 8) / fadeSpan;
		int startChannel = dominantComponent(startColor);
		int endChannel = dominantComponent(endColor);
		int thirdChannel = otherComponent(startChannel, endChannel);
		int sharedChannel;
		int mixed;
		if ((sharedChannel = startChannel == endChannel ? otherComponent(startChannel, thirdChannel) : -1) != -1) {
			mixed = (componentValue(startColor, startChannel) + componentValue(endColor, endChannel) >> 1)
					| (componentValue(startColor, sharedChannel) + componentValue(endColor, sharedChannel) >> 1);
		} else {
			mixed = componentValue(startColor, startChannel) | componentValue(endColor, endChannel);
		}
		int midColor = mixed
				| (componentValue(startColor, thirdChannel) + componentValue(endColor, thirdChannel) >> 1)
				| (componentValue(startColor, 3) + componentValue(endColor, 3) >> 1);
		// Below progress 128 the colour blends from startColor to midColor, above it from midColor
		// to endColor; progress 64 uses factor 128 in the first blend.
		int targetColor = progress < 128 ? interpolate(midColor, startColor, (progress << 8) / 128)
				: progress > 128 ? interpolate(endColor, midColor, (progress - 128 << 8) / 128) : midColor;
		// Eases ambientColor toward the target by a factor of 32 per frame instead of jumping.
		ambientColor = interpolate(targetColor, ambientColor, 32);
		for (int r = startRow; r < startRow + 12; r++) {
			// Marking patterns are triples of segment, position and colour index. The entry
			// advances when its segment is reached; between entries offset and blend grow once per
			// row.
			if (showMarks != 0 && r < startRow + 15) {
				int nextMark = (markIndex + 1) % (stripePatterns[pattern].length / 3);
				if (matchesSegment(stripePatterns[pattern][nextMark * 3], rowSegments[r])) {
					markIndex = nextMark;
					int followingMark = (nextMark + 1) % (stripePatterns[pattern].length / 3);
					markOffsetStep = offsetStepBetween(markIndex, followingMark);
					markOffset = 0;
					markBlendStep = blendStepBetween(markIndex, followingMark);
					markBlend = 0;
				} else if (r != 0) {
					markOffset += markOffsetStep;
					markBlend += markBlendStep;
				}
			}
			if (projectedW[r] != 0 && projectedW[r + 1] != 0 && Math.abs(rowAngles[r]) < cullThreshold
					&& (fullPass != 0 || rowSegments[r] != rowSegments[r - startRow])) {
				int seg = rowSegments[r];
				rowClipY[r] = spriteClipY;
				rowClipX[r] = spriteClipX;
				rowClipWidth[r] = spriteClipWidth;
				int nearX = projectedX[r];
				int nearY = projectedY[r];
				int nearW = projectedW[r];
				int farX = projectedX[r + 1];
				int farY = projectedY[r + 1];
				int farW = projectedW[r + 1];
				int leftClosed = flagTable[seg] & 1;
				int rightClosed = flagTable[seg] >> 1 & 1;
				if (nearY >= viewTop && farY <= viewBottom) {
					// A row whose near end sits above its far end is hidden behind a crest; it
					// only lowers the clip so that objects drawn later for farther rows are cut
					// off at this row.
					if (nearY < farY) {
						if (nearY < spriteClipY) {
							spriteClipY = nearY + 1;
						}
						rowClipY[r] = spriteClipY;
					} else if (nearY >= farY) {
						int line = nearY;
						// Scanlines start just above drawnTopY, so lines already painted by a
						// nearer row are not painted again.
						if (nearY >= drawnTopY) {
							line = drawnTopY - 1;
						} else if (line >= viewBottom) {
							line = viewBottom - 1;
						}
						if (farY < viewTop) {
							farY = viewTop;
						}
						if (line >= farY && rowClipWidth[r] > 0) {
							// 16.16 fixed-point steps per scanline
							int xStep = (farX - nearX << 16) / (farY - nearY - 1);
							int wStep = (farW - nearW << 16) / (farY - nearY - 1);
							int lineX = (nearX << 16) + (line - nearY) * xStep;
							int lineW = (nearW << 16) + (line - nearY) * wStep;
							if (leftClosed + rightClosed < iconScale) {
								Image[] images = roadsideImages[segmentImageTypes[seg << 1]];
								int markWidth = 0;
								int markShrink = 0;
								if (showMarks != 0 && r < startRow + 15) {
									markShrink = 409;
									// Mark width falls by 409 per scanline from the row's near end
									// and per mark drawn, so it runs out after about 2048 / 409 =
									// 5 lines.
									markWidth = 2048 - Math.abs(line - nearY) * 409;
									int markColor = interpolate(
											gradientColors[stripePatterns[pattern][(markIndex + 1)
													% (stripePatterns[pattern].length / 3) * 3 + 2]],
											gradientColors[stripePatterns[pattern][markIndex * 3 + 2]],
											GameCanvas.scaleDown(markBlend));
									int fadedColor = interpolate(markColor, gradientColors[0],
											(playerCar.distance - fadeStart << 8) / fadeLength);
									GameCanvas.screen.setColor(fadedColor);
								}
								while (line >= farY) {
									int attempt = 0;
									int lineWidth;
									int imageIndex;
									Image image;
									int imageWidth;
									// pick the smallest image wide enough for this scanline
									do {
										lineWidth = lineW >> 16;
										int level = lineWidth >> 1;
										level -= 25;
										if ((imageIndex = (level >> 4) + attempt++) >= images.length - 1) {
											imageIndex = images.length - 1;
										} else if (imageIndex < 0) {
											imageIndex = 0;
										}
									} while ((imageWidth = (image = images[imageIndex]).getWidth() << 1) < lineWidth);
									int spare = imageWidth - lineWidth;
									int lineLeft = lineX >> 16;
									int srcX = spare >> 1;
									int inset = unitForces[imageIndex] * leftClosed;
									int destX = lineLeft + inset;
									int drawWidth = lineWidth - inset;
									int overflow;
									// Clips the scanline to this row's clip rectangle, moving the
									// source start by the same amount.
									if ((overflow = destX - rowClipX[r]) < 0) {
										drawWidth += overflow;
										srcX -= overflow;
										destX = rowClipX[r];
									}
									if ((overflow = rowClipX[r] + rowClipWidth[r] - (destX + drawWidth)) < 0) {
										drawWidth += overflow;
									}
									if (drawWidth > 0) {
										int firstWidth = drawWidth;
										if (srcX + firstWidth > image.getWidth()) {
											firstWidth = image.getWidth() - srcX;
										}
										if (destX + firstWidth > 0) {
											// A one-pixel-high clip draws a single scanline of the
											// image; the full 348x240 clip is restored after.
											GameCanvas.screen.setClip(destX, line, firstWidth, 1);
											GameCanvas.screen.drawImage(image, destX - srcX, line, 0);
											GameCanvas.screen.setClip(0, 0, 348, 240);
										}
										// Each image holds one half of the scanline: the first
										// part is drawn as stored and the rest is taken from the
										// image's right end with transform 2 (mirrored), at anchor
										// 20 (TOP | LEFT). A closed right lane shortens the
										// mirrored part by one inset.
										if (destX + firstWidth < 348) {
											int mirrorWidth = drawWidth - firstWidth - rightClosed * unitForces[imageIndex];
											GameCanvas.drawRegion(image, image.getWidth() - mirrorWidth, 0, mirrorWidth, 1, 2,
													destX + firstWidth, line, 20);
										}
										// No mark is drawn on the player's own segment.
										if (autoFollow && forceRedraw && r < startRow + 15 && seg != playerCar.segment) {
											int markPos = stripePatterns[pattern][markIndex * 3 + 1] & 0xff;
											int laneWidth = (lineW >> 16) / iconScale;
											int markW = GameCanvas.scaleDown(laneWidth * markWidth);
											// lineW is 16.16, so this is four times the scanline
											// width in pixels: 100 pixels gives 400.
											int lineScale = (lineW >> 6) / 256;
											if (markW > 0) {
												drawClipped(destX - srcX + (spare >> 1) + (lineScale * markPos >> 10)
														+ (markOffset * lineScale >> 10 >> 10) + (laneWidth - markW >> 1), line, markW, 1);
												markWidth -= markShrink;
											}
										}
									}
									line--;
									lineX -= xStep;
									lineW -= wStep;
								}
								drawnTopY = line + 1;
							} else {
								drawnTopY = farY;
							}
						}
					}
				}
			}
		}
		rowClipX[startRow + 12] = spriteClipX;
		rowClipWidth[startRow + 12] = spriteClipWidth;

		// sort visible cars into their rows, farthest first
		for (int n = 0; n < entries.length; n++) {
			Racer car = entries[n];
			car.row = -1;
			if (car.active) {
				int carRow = -1;
				for (int k = 0; k < 12; k++) {
					if (car.segment == rowSegments[k]) {
						carRow = k;
						break;
					}
				}
				if (carRow >= 0) {
					car.row = carRow;
					// Cars in the last row are kept only while closer than relativeAngle; cars
					// beyond it or not visible keep their row but are not queued.
					if (carRow >= 11 && (carRow != 11 || car.segmentDistance >= relativeAngle) || !car.isVisible(carRow)) {
						continue;
					}
					short count = sliceCounts[carRow];
					Racer[] queue = sliceQueues[carRow];
					int pos = 0;
					// Insertion keeps each queue ordered by segmentDistance, largest first, so
					// drawing in queue order puts nearer cars over farther ones. A car arriving at
					// a full queue is dropped.
					if (count < queue.length) {
						for (; pos < count && queue[pos].segmentDistance >= car.segmentDistance; pos++) {}
						for (int m = count; m > pos; m--) {
							queue[m] = queue[m - 1];
						}
						queue[pos] = car;
						sliceCounts[carRow]++;
					}
				}
			}
		}
		if (edgeMode == 1) {
			wrapPosition = (cloudLayer0X + 167) % cloudWidth;
			// Java's % can be negative; this brings wrapPosition into 0..cloudWidth-1.
			while (wrapPosition < 0) {
				wrapPosition += cloudWidth;
			}
			// Follows the wrap point while within 20 pixels of the view, otherwise halves toward 0
			// each frame.
			if (wrapPosition >= -20 && wrapPosition <= viewWidth + 20) {
				boundaryOffset = wrapPosition - viewWidth / 2;
			} else {
				boundaryOffset >>= 1;
			}
		}

		// start line, road decorations and first-pass objects
		for (int r = 11; r >= 0; r--) {
			if (Math.abs(rowAngles[r]) < cullThreshold) {
				setViewClip(0, 0, 348, rowClipY[r]);
				int seg = rowSegments[r];
				int rowDepth = segmentDepthZ[r];
				// Segment 0 gets a white start line from the row start to 30 units further along,
				// fogged like the road.
				if (seg == 0 && rowDepth > 200) {
					int lineColor = 16777215;
					int fogAmount = 0;
					if (rowDepth > fogStartDepth) {
						fogAmount = (rowDepth - fogStartDepth << 8) / (12288 - fogStartDepth);
					}
					if (fogAmount > 0) {
						lineColor = interpolate(edgeFogColor, lineColor, fogAmount);
					}
					int halfLanes = iconScale >> 1;
					int leftClosed = flagTable[r] & 1;
					int rightClosed = flagTable[r] >> 1 & 1;
					int laneW = (frameWidth << 1) / iconScale;
					int leftX = segmentX[r] + (halfLanes - leftClosed) * -laneW;
					int rightX = segmentX[r] + (halfLanes - rightClosed) * laneW;
					int nearDepth = rowDepth;
					// Depths of zero are replaced by 1 to keep the divisions defined.
					if (rowDepth == 0) {
						nearDepth = 1;
					}
					int nearScale = (focalLength << 12) / nearDepth;
					int nearLeft = centerX + GameCanvas.scaleDown(leftX * nearScale);
					int nearRight = centerX + GameCanvas.scaleDown(rightX * nearScale);
					int nearY = centerY - GameCanvas.scaleDown(segmentY[r] * nearScale);
					int farDepth;
					if ((farDepth = GameCanvas.scaleDown(segmentDz[r] * 30) + segmentDepthZ[r]) == 0) {
						farDepth = 1;
					}
					int farScale = (focalLength << 12) / farDepth;
					int farLeft = centerX + GameCanvas.scaleDown(leftX * farScale);
					int farRight = centerX + GameCanvas.scaleDown(rightX * farScale);
					int farY = centerY - GameCanvas.scaleDown(segmentY[r] * farScale);
					GameCanvas.screen.setColor(lineColor);
					fillTriangleClipped(nearLeft, nearY, farLeft, farY, farRight, farY);
					fillTriangleClipped(nearLeft, nearY, farRight, farY, nearRight, nearY);
				}
				int decorColor = 16777215;
				for (int d = 0; d < 12; d++) {
					if (heightMap[d][0] == seg) {
						short offsetX = heightMap[d][1];
						short startZ = heightMap[d][2];
						short width = heightMap[d][3];
						short length = heightMap[d][3];
						short taper = heightMap[d][4];
						int baseX = segmentX[r];
						int baseZ = segmentDepthZ[r];
						int baseY = segmentY[r];
						int nextRow;
						// Decorations need the next row to place x along the segment, so none is
						// drawn in row 11.
						if ((nextRow = r + 1) < 12) {
							int z0 = baseZ + shiftFixed((startZ << 12) / 1024, 12, 10);
							int end;
							int z1 = baseZ + shiftFixed(((end = startZ + length) << 12) / 1024, 12, 10);
							int z2 = baseZ + shiftFixed((end - taper << 12) / 1024, 12, 10);
							if (z0 != 0 && z1 != 0 && z2 != 0) {
								int scale0 = (focalLength << 12) / z0;
								int scale1 = (focalLength << 12) / z1;
								int scale2 = (focalLength << 12) / z2;
								if (scale0 > 0 && scale1 > 0 && scale2 > 0) {
									int left0 = offsetX + (segmentX[nextRow] - baseX) * (z0 - baseZ)
											/ (segmentDepthZ[nextRow] - baseZ) + baseX;
									int right0 = left0 + width;
									int left1 = offsetX + (segmentX[nextRow] - baseX) * (z1 - baseZ)
											/ (segmentDepthZ[nextRow] - baseZ) + baseX;
									int right1 = left1 + width;
									int innerLeft0 = left0 + taper;
									int innerRight0 = right0 - taper;
									int left2 = offsetX + taper + (segmentX[nextRow] - baseX) * (z2 - baseZ)
											/ (segmentDepthZ[nextRow] - baseZ) + baseX;
									int right2 = left2 + width - (taper << 1);
									int screenLeft0 = centerX + GameCanvas.scaleDown(left0 * scale0);
									int screenRight0 = centerX + GameCanvas.scaleDown(right0 * scale0);
									int screenLeft1 = centerX + GameCanvas.scaleDown(left1 * scale1);
									int screenRight1 = centerX + GameCanvas.scaleDown(right1 * scale1);
									int screenInnerLeft0 = centerX + GameCanvas.scaleDown(innerLeft0 * scale0);
									int screenInnerRight0 = centerX + GameCanvas.scaleDown(innerRight0 * scale0);
									int screenLeft2 = centerX + GameCanvas.scaleDown(left2 * scale2);
									int screenRight2 = centerX + GameCanvas.scaleDown(right2 * scale2);
									int screenY0 = centerY - GameCanvas.scaleDown(baseY * scale0);
									int screenY1 = centerY - GameCanvas.scaleDown(baseY * scale1);
									int screenY2 = centerY - GameCanvas.scaleDown(baseY * scale2);
									GameCanvas.screen.setColor(decorColor);
									GameCanvas.screen.fillTriangle(screenLeft0, screenY0, screenInnerLeft0, screenY0,
											screenLeft1, screenY1);
									GameCanvas.screen.fillTriangle(screenInnerRight0, screenY0, screenRight0, screenY0,
											screenRight1, screenY1);
									GameCanvas.screen.fillTriangle(screenInnerLeft0, screenY0, screenLeft1, screenY1,
											screenLeft2, screenY2);
									GameCanvas.screen.fillTriangle(screenInnerRight0, screenY0, screenRight2, screenY2,
											screenRight1, screenY1);
									GameCanvas.screen.drawLine(screenLeft1, screenY1, screenRight1, screenY1);
								}
							}
						}
					}
				}
				// Objects marked as drawn first are painted for every row before any car, so all
				// cars appear over them.
				for (int o = 0; o < objectsPerSegment; o++) {
					short object;
					if ((object = segmentObjects[seg * objectsPerSegment + o]) != 0) {
						if ((object & 0xf000) == 4096) {
							if (isDrawnFirst(object & 0xff)) {
								drawSegmentObject(object, r, 0);
							}
						} else {
							int linkedType;
							if ((object & 0xf000) == 8192 && (linkedType = linkedObjectType(object)) != -1
									&& isDrawnFirst(linkedType)) {
								drawLinkedObject(object, r);
							}
						}
					}
				}
			}
		}

		// remaining objects and the cars of each row
		for (int r = 11; r >= 0; r--) {
			if (Math.abs(rowAngles[r]) < cullThreshold) {
				setViewClip(0, 0, 348, rowClipY[r]);
				int seg = rowSegments[r];
				for (int o = 0; o < objectsPerSegment; o++) {
					short object;
					if ((object = segmentObjects[seg * objectsPerSegment + o]) != 0) {
						if ((object & 0xf000) == 4096) {
							if (!isDrawnFirst(object & 0xff)) {
								drawSegmentObject(object, r, 0);
							}
						} else {
							int linkedType;
							if ((object & 0xf000) == 8192 && (linkedType = linkedObjectType(object)) != -1
									&& !isDrawnFirst(linkedType)) {
								drawLinkedObject(object, r);
							}
						}
					}
				}
				setViewClip(0, 0, 348, rowClipY[r]);
				Racer[] queue = sliceQueues[r];
				short count = sliceCounts[r];
				for (int c = 0; c < count; c++) {
					queue[c].draw();
				}
			}
		}
		// Leaves the full-screen clip for whatever draws after the scene.
		setViewClip(0, 0, 348, 240);
	}
}
