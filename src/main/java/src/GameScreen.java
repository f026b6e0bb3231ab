import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements AnimationTable {

    private static boolean raceReady;
    private static int backTarget;
    private static String captionText;
    private static String infoText;
    private static int totalPower;
    /** Value currently shown by the count-up on the briefing screen. */
    private static int countValue;
    private static boolean drawZoneIcon;
    /** Time each pair of track labels stays on screen (fixed point, 4096 = 1.0). */
    private static int labelDuration = 4096;
    private static int mapX;
    private static int mapY;
    private static int shineX;
    private static short[][] savedGames;
    private static int[][][] bounceScale;
    private static short[] gameModes;
    static final int HUB_X;
    static int hoveredLane;
    private static int[] args;
    static final int MODE_BASE;
    static final int LEVEL_BASE;
    private static byte[] ownedCars;
    private static String[] carNames;
    private static int npcCount;
    private static int matchN;
    private static int level;
    private static int selectionMode;
    private static int[] slotValues;
    private static StringBuffer pText;
    private static int[] slotTimes;
    private static int[] slotRanks;
    private static int[] slotLaps;
    private static int[] slotFlags;
    /** Target of the count-up. */
    private static int countTarget;
    /** Value the count-up started from. */
    private static int countStart;
    private static byte[] careerExtraBytes;
    private static boolean focusedSub;
    private static boolean pendingUnlock;
    private static boolean pendingMatch;
    private static boolean pendingReward;
    private static int[] maskBits;
    private static boolean refreshOverlayDirty;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    private static boolean dirty;
    private static int displayedScore;
    static int pointObject;
    private static int add;
    static int skyOverlay;
    static int segmentOffset;
    private static int startShineIdx;
    static int slot;
    static int chestIndex;
    static int markerTotal;
    static int lifeCount;
    private static int[] chestTab;
    private static int[][] nameIds;
    private static int[] drawArgs;
    static TrackMarker[] jars;
    private static boolean glowCycleDirty;
    private static int rank;

    /**
     * Briefing screen that counts the awarded value up to its target.
     */
    private static void runBriefingScreen(int phase) {
        if (phase == 0) {
            showMessage(575);
            setSelected(0, -1);
            dirty = true;
            int reward;
            // If the reward flag is already set, the level's points are counted up and added.
            // Otherwise the reward itself is granted, the zone icon is drawn instead of the count,
            // and the settings are saved at once.
            if (getFlag(reward = getPointCoord(level, 1), true)) {
                drawZoneIcon = false;
                // The count-up starts at the last target kept in countStart rather than at zero.
                countValue = countStart;
                addScore(getPointCoord(level, 2));
            } else {
                drawZoneIcon = true;
                markDone(reward, false);
                markDone(reward, true);
                saveCareerSettings();
            }
            // This byte sits after the totalDuration() block and the savedGames-by-bounceScale
            // block, one per level, and is set once the briefing for that level has been shown.
            int i = totalDuration() + savedGames.length * bounceScale.length + level;
            careerExtraBytes[i] = 1;
            focusedSub = false;
            saveCareer();
        }
        if (phase == 3) {
            // The current target becomes the next count-up's starting value.
            countStart = countTarget;
        }
        if (phase == 1) {
            int k = GameCanvas.readKey();
            if (!drawZoneIcon && countValue < countTarget) {
                dirty = true;
                // The step is one fiftieth of the whole span, so the count-up takes about 50
                // frames whatever its size. For example, start 0 and target 1000 add 20 per frame.
                // The clamp keeps an uneven last step from going past the target.
                if ((countValue += (countTarget - countStart) / 50) > countTarget) {
                    countValue = countTarget;
                }
                // A confirm or skip key jumps the count straight to its end. Only a later press
                // leaves the screen.
                if (k == 18 || k == 11 || k == 5) {
                    countValue = countTarget;
                }
            } else if (k == 18 || k == 11 || k == 5) {
                // A pending unlock is shown before a pending reward. Each screen clears its own
                // flag, so the briefing is left through them one at a time.
                if (pendingUnlock) {
                    push(41);
                } else if (pendingReward) {
                    push(42);
                } else {
                    returnTo(backTarget);
                }
            }
        }
        // The single | takes dirty and repaintAll together, so the draw runs in phase 2 when
        // either is set.
        if (phase == 2 && dirty | GameCanvas.repaintAll) {
            dirty = false;
            drawOverlay();
            drawMessage();
            drawHud(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 102, 60, 20, 0, 0, 0);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(86), 174, 29, 17, true);
            pText.delete(0, pText.length());
            pText.append(GameCanvas.getText(579));
            pText.append(" ");
            pText.append(GameCanvas.getText(361 + level));
            pText.append(" ");
            pText.append(GameCanvas.getText(578));
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, pText.toString(), 174, 48, 17, true);
            if (drawZoneIcon) {
                int reward = getPointCoord(level, 1);
                fonts[2].setPalette(0);
                short[] lines = fonts[2].wrapText(GameCanvas.getText(rewardTextId(reward)), 104);
                fonts[2].drawWrapped(GameCanvas.graphics, GameCanvas.getText(rewardTextId(reward)), lines, 174, 86, 0, -1, 17, -1);
                ImageDrawer.draw(rewardIcon(reward), 32, GameCanvas.iconSheet, 185, 170, 0);
                // The reward layout replaces the counter, so nothing below is drawn.
                return;
            }
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(577), 174, 112, 17, true);
            sprites[2].drawFrame(GameCanvas.graphics, 77, 146, 137, 0, 0, 0);
            formatNumber(countValue);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, pText.toString(), 173, 138, 20, true);
        }
    }

    /**
     * Information screen about the current match.
     */
    private static void runOptionScreen(int phase) {
        if (phase == 0) {
            showMessage(572);
            setSelected(0, -1);
            dirty = true;
            pendingMatch = false;
        }
        if (phase == 1) {
            int k = GameCanvas.readKey();
            if (k == 18 || k == 11 || k == 5) {
                returnTo(backTarget);
            }
        }
        if (phase == 2 && dirty | GameCanvas.repaintAll) {
            dirty = false;
            drawOverlay();
            drawMessage();
            drawHud(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 104, 60, 20, 0, 0, 0);
            pText.delete(0, pText.length());
            pText.append(GameCanvas.getText(582));
            pText.append(GameCanvas.getText(getHeightValue(matchN)));
            pText.append(GameCanvas.getText(583));
            pText.append(GameCanvas.getText(357 + matchN));
            pText.append(GameCanvas.getText(584));
            fonts[1].setPalette(0);
            short[] sl = fonts[1].wrapText(pText.toString(), 180);
            // The font is shared, so the wider spacing is reset right after this draw.
            fonts[1].lineSpacing = 4;
            fonts[1].drawWrapped(GameCanvas.graphics, pText.toString(), sl, 174, 37, 0, -1, 17, -1);
            fonts[1].resetLineSpacing();
            sprites[17].setPalette(matchN);
            sprites[17].drawFrame(GameCanvas.graphics, 0, 120, 135, 0, 0, 0);
            fonts[1].setPalette(3);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(getHeightValue(matchN)), 128, 187, 20, true);
        }
    }

    /**
     * Screen listing the newly unlocked entries.
     */
    private static void runSelectionScreen(int phase) {
        if (phase == 0) {
            showMessage(630);
            setSelected(-1, -1);
            dirty = true;
            pText.delete(0, pText.length());
            if (selectionMode == 0) {
                int t = ownedCars[0] + 1;
                int icon = getModeIcon(t);
                // Setting the mask bit means each entry is announced only once, even if this
                // screen opens again.
                if (t < totalPower && !isMaskSet(t)) {
                    setMask(t);
                    if (pText.length() > 0) pText.append(", ");
                    pText.append("\\");
                    pText.append(3);
                    pText.append(GameCanvas.getText(nameIds[icon][0]));
                    pText.append("\\");
                    pText.append(0);
                }
            } else {
                for (int i = 0; i < npcCount; i++) {
                    if (ownedCars[i] < totalPower && !isMaskSet(ownedCars[i])) {
                        setMask(ownedCars[i]);
                        if (pText.length() > 0) pText.append(", ");
                        pText.append("\\");
                        pText.append(3);
                        pText.append(carNames[i]);
                        pText.append("\\");
                        pText.append(0);
                    }
                }
            }
            // The closing text is added only when at least one name was listed. Otherwise pText
            // stays empty and nothing is drawn.
            if (pText.length() > 0) {
                pText.append(" ");
                pText.append(GameCanvas.getText(629));
            }
            // Clearing the flag stops the briefing from routing here again.
            pendingReward = false;
            saveCareerSettings();
        }
        if (phase == 1) {
            int k = GameCanvas.readKey();
            if (k == 18 || k == 11 || k == 5) {
                returnTo(backTarget);
            }
        }
        if (phase == 2 && dirty | GameCanvas.repaintAll) {
            dirty = false;
            drawOverlay();
            drawMessage();
            drawHud(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 104, 60, 20, 0, 0, 0);
            fonts[1].setPalette(0);
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(86), 174, 55, 17, true);
            fonts[1].setPalette(0);
            short[] sl = fonts[1].wrapText(pText.toString(), 140);
            fonts[1].lineSpacing = 4;
            fonts[1].drawWrapped(GameCanvas.graphics, pText.toString(), sl, 174, 140, 0, -1, 3, -1);
            fonts[1].resetLineSpacing();
        }
    }

    /**
     * Full-screen notice on a black background.
     */
    private static void runNoticeScreen(int phase) {
        if (phase == 0) {
            setSelected(4, -1);
            dirty = true;
        }
        if (phase == 1) {
            int k = GameCanvas.readKey();
            if (k == 18) {
                push(50);
            }
        }
        if (phase == 2 && dirty | GameCanvas.repaintAll) {
            dirty = false;
            GameCanvas.graphics.setColor(0);
            // This fills the whole 348x240 screen.
            GameCanvas.graphics.fillRect(0, 0, 348, 240);
            fonts[1].setPalette(0);
            short[] sl = fonts[1].wrapText(GameCanvas.getText(586), 150);
            fonts[1].lineSpacing = 4;
            fonts[1].drawWrapped(GameCanvas.graphics, GameCanvas.getText(586), sl, 174, 120, 0, -1, 3, -1);
            fonts[1].resetLineSpacing();
        }
    }

    /**
     * Track fly-through that shows the track labels two at a time.
     */
    private static void runRaceScreen(int phase) {
        if (phase == 0) {
            if (!glowCycleDirty) loadLevel();
            resetRound();
            setSelected(-1, -1);
            refreshOverlayDirty = true;
            resetTimer();
        }
        if (phase == 1) {
            int k = GameCanvas.readKey();
            int dt;
            // Converts frame milliseconds to the 4096 = 1.0 scale. For example, 50 ms gives 204,
            // so labelDuration lasts about a second.
            tickTimer(dt = (GameCanvas.frameMillis << 12) / 1000);
            boolean close = false;
            // mapX 1 means the labels are shown and mapY times them. mapX 0 means the camera is
            // still moving toward the marker at shineX.
            if (mapX == 1) {
                // labels shown: wait, then move on to the next pair
                if ((mapY += dt) >= labelDuration) {
                    mapX = 0;
                    // Labels go in pairs, shineX - 1 and shineX, so the index moves by two. The
                    // screen closes once it passes the last marker.
                    if ((shineX += 2) >= jars.length) close = true;
                }
            } else if (mapX == 0) {
                int trackLen = jars[shineX].segment;
                int curSeg = jars[shineX].segOffset - chestIndex;
                // A negative offset borrows one segment. The offset wraps by 1024, and the segment
                // index wraps by lifeCount.
                if (curSeg < 0) {
                    curSeg += 1024;
                    if (--trackLen < 0) trackLen += lifeCount;
                }
                slot = rank;
                startShineIdx = skyOverlay;
                displayedScore = pointObject;
                // The value eases toward the current segment's table entry at a rate of dt * 6 per
                // frame.
                add = approach(add, chestTab[skyOverlay], dt * 6);
                // The marker is reached once the camera's segment passes it, or is equal with an
                // offset no greater. The camera then snaps onto the marker and the label timer
                // restarts.
                if (skyOverlay < trackLen || skyOverlay == trackLen && segmentOffset <= curSeg) {
                    segmentOffset = curSeg;
                    skyOverlay = trackLen;
                    mapY = 0;
                    mapX = 1;
                }
            }
            if (close || k == 18 || k == 5 || k == 11) {
                push(46);
            }
        }
        if (phase == 2) {
            drawScene(false);
            drawHud(5, false);
            if (isPhaseActive()) {
                fonts[1].setPalette(0);
                fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(40), 174, 210, 17, true);
            }
            if (mapX == 1) {
                int[] rect = new int[4];
                // The loop counts down, so the label at shineX is drawn last and lies over its
                // pair.
                for (int i = 1; i >= 0; i--) {
                    int x = jars[shineX - i].x;
                    int y = jars[shineX - i].y - GameCanvas.toScreen(jars[shineX - i].z * 50);
                    int padW = 0;
                    int iconW = sprites[27].frameWidth(64);
                    fonts[1].measure(jars[shineX - i].label, null);
                    int textW = Sprite.lastWidth;
                    sprites[27].getFrameRect(44, 0, rect, 0);
                    // The background grows by padW when the text is wider than the frame's own
                    // box.
                    if (rect[2] < textW) {
                        padW = textW - rect[2];
                    }
                    // shift the label left so it stays inside the screen
                    int overflow = 0;
                    // Only the extra width from padding is shifted back. For example, x 300,
                    // rect[0] 0, rect[2] 20, iconW 10 and padW 40 give a right edge of 370, so the
                    // shift is 22. If the unpadded box already ran past 348, that excess is taken
                    // off the shift.
                    if (x + rect[0] + padW + rect[2] + iconW > 348) {
                        overflow = x + rect[0] + padW + rect[2] + iconW - 348;
                        if (x + rect[0] + rect[2] + iconW > 348) {
                            overflow -= x + rect[0] + rect[2] + iconW - 348;
                        }
                    }
                    GameCanvas.graphics.setColor(4342081);
                    GameCanvas.graphics.fillRect(x - overflow + rect[0], y + rect[1], padW + rect[2], rect[3]);
                    sprites[27].getFrameRect(44, 1, rect, 0);
                    GameCanvas.graphics.setColor(7368816);
                    GameCanvas.graphics.fillRect(x - overflow + rect[0], y + rect[1], padW + rect[2], rect[3]);
                    sprites[27].drawFrame(GameCanvas.graphics, 44, x, y, 0, 0, 0);
                    sprites[27].drawFrame(GameCanvas.graphics, 63, x - overflow + rect[0], y, 0, 0, 0);
                    sprites[27].drawFrame(GameCanvas.graphics, 64, x - overflow + rect[0] + padW + rect[2], y, 0, 0, 0);
                    sprites[27].getFrameRect(44, 2, rect, 0);
                    fonts[1].setPalette(0);
                    // The text is centred on the padded box and follows the same shift.
                    fonts[1].drawString(GameCanvas.graphics, jars[shineX - i].label, x - overflow + rect[0] + (padW + rect[2] >> 1), y + rect[1], 33, true);
                }
            }
        }
    }

}
