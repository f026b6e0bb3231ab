import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * Holds all race-level state in static fields. runLoadPhase fills that state in numbered phases,
 * and unloadLevel releases it.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {
    private static boolean paused;
    private static int[] valueBuffer;
    private static int pendingCount;
    private static int cursor;
    private static int skipCount;
    private static boolean blinkOn;
    static int currentSlot;
    private static int[] dirTable = {
    -1, 1, -1, 3, 0, 2, -1, 4,
    1, -1, -1, 5, -1, 4, 0, -1,
    3, 5, 1, -1, 4, -1, 2, -1,
    };
    private static int[] endingTable = {100,80,60};
    private static int[] eventTable = {15,17,18,417};
    private static int[] windowTable = {421,422};
    private static short[][] geometryData;
    private static int[][] modelTable;
    private static short[][] recordTable;
    private static short[] mapData;
    private static byte[][][] pathMapWall;
    private static short[] levelTable;
    private static short[][] spawnTable;
    private static short[] pointTable;
    private static short[] heights;
    private static byte[] TIMES;
    private static int[][][] regionTable;
    static final int centerX;
    private static int bgWidth;
    private static int bgHeight;
    private static int[] colTable2;
    private static SoundManager tempSound;
    static int cursorX;
    static int opponentCount;
    static final int carY;
    static final int gameState;
    static final int gameState2;
    static final int gameState3;
    static final int gameState4;
    static final int gameState5;
    static final int gameState6;
    static int barPosM;
    static int barPosN;
    private static byte[] levelIds;
    private static byte[] trackIds;
    private static byte[] variantIds;
    static int currentIndex;
    private static short[][] naviPointList;
    private static int[] naviIndexList;
    private static int[] bufferB;
    private static int[] buffer;
    private static int eventCode;
    private static int miniMapCount;
    private static short[] miniMapData;
    private static boolean hasFocus;
    static SoundManager backgroundSound;
    private static int obstacleId;
    private static short[] effectData;
    private static SoundManager endSound;
    private static int scaleM;
    private static int scaleN;
    private static int[][][] cars;
    private static byte[] driverIds;
    private static String packName;
    private static Image[] resImages;
    private static Sprite[] overlaySprites;
    static Sprite[] sprites;
    static Sprite[] resHandles;
    private static int[] npcTable;
    private static short[] bitmapMaskBuffer;
    private static int[] pixelBuffer;
    private static Image[] html2Images3;
    private static int layoutX;
    private static int baseColor;
    private static Image[][] htmlBuffer2;
    private static int overlayColor;
    static byte htmlSizeW;
    private static short[] html2ImageWidth;
    static int[] scoreTable;
    private static int[] bonusTable;
    static byte[] bonusFlags;
    private static int[] rangeStart;
    private static int[] rangeEnd;
    static int[] itemX;
    static int[] itemY;
    static int[][][] trackData;
    private static int[] racerPos;
    static int[] racerPosX;
    static int[] racerPosY;
    static int[] racerPosZ;
    static int[] racerHeading;
    static int[] racerLap;
    static int[] racerPlace;
    private static int[] racerGoalX;
    private static int[] racerGoalY;
    private static int[] racerGoalZ;
    private static int[] racerTimer;
    private static short[] racerState;
    private static Racer[][] racerEntities;
    private static int[] racerShiftX;
    private static int[] racerShiftY;
    private static int[] racerShiftZ;
    private static int[] racerMoveX;
    private static int[] racerMoveY;
    private static int[] racerMoveZ;
    private static int[] trackMarkers;
    private static short[][][] trackSections;
    private static short[][] sectionPoints;
    private static int[] sectionLengths;
    private static int[][] sectionBounds;
    private static byte[] sectionTypes;
    private static int[] markerX;
    private static int[] markerY;
    static byte[] objectTypes;
    private static byte[] objectFlags;
    private static short[] objectIds;
    static short[] objectPositions;
    private static byte[] objectStates;
    private static byte[] objectFrames;
    static int[] racerSpeed;
    static byte[] itemTypes;
    private static int signOffsetY;
    private static int signWidth;
    private static int signScale;
    private static int bottomLayerHeight;
    private static int signOffsetX;
    private static int groundScale;
    private static int[] cameraState;
    static Racer me;
    static Racer[] racers;
    private static int[] racerOrder;
    private static int playerCarImageId;
    static int playerCarColorIndex;
    private static boolean loading;
    private static boolean[] spriteLoadPending;
    static int[] sharedSpriteData;
    static Sprite bg;
    private static int soundSetId;
    private static int[] pathIndices;
    private static short[][] pathTable;

    /**
     * 分阶段加载调度器，每次调用执行 pendingCount 对应的一个阶段
     */
    private static void runLoadPhase(boolean needResume, boolean playBgm) {
        // This is true only when resuming with playBgm set. The phases guarded by "needResume &&
        // !disposePlayBgmOnResume" are therefore skipped on a resume without it, and their racer,
        // sprite and sound state is kept from before.
        boolean disposePlayBgmOnResume = playBgm & needResume;
        // A "break" in a case leaves the method just as "return" does, so a skipped phase does
        // nothing on that call.
        switch (pendingCount) {
            case 0:
                {
                    if (needResume) {
                        // On a resume the previous level is torn down first. Whether racer arrays,
                        // car frames and shared sounds go too follows the same flag that later
                        // decides whether they are rebuilt.
                        unloadLevel(disposePlayBgmOnResume);
                    } else {
                        // This path releases sprites, overlays and sound set 4 before the level
                        // data is read.
                        cars = null;
                        releaseSprite(1);
                        releaseSprite(2);
                        releaseSprite(3);
                        releaseSprite(2);
                        for (int i = 0; i < getRecordCount(); i++) {
                            releaseSprite(modelTable[getRecordField(i, 0)][3]);
                        }
                        releaseSprite(6);
                        releaseSprite(9);
                        releaseSprite(10);
                        releaseSprite(16);
                        releaseSprite(17);
                        for (int i = 0; i < getRecordCount(); i++) {
                            int pid;
                            if ((pid = getUnitType(i)) >= 0) {
                                releaseSprite(pid);
                                SpriteCache.release(pid, 32);
                            }
                        }
                        resImages[0] = null;
                        if (overlaySprites[0] != null) {
                            overlaySprites[0].release();
                            overlaySprites[0] = null;
                        }
                        if (overlaySprites[2] != null) {
                            overlaySprites[2].release();
                            overlaySprites[2] = null;
                        }
                        SoundManager.unload(4);
                        System.gc();
                    }
                    // 加载小地图数据
                    int offJ = trackIds[currentIndex];
                    // The resource is copied into a byte array before closePack, so the pack can
                    // be closed before parsing starts.
                    try {
                        GameCanvas.openPack("/9");
                        byte[] db = GameCanvas.readResource(offJ);
                        GameCanvas.closePack();
                        DataInputStream di = new DataInputStream(new ByteArrayInputStream(db));
                        // Layout is a short count, then per entry one short and two signed bytes.
                        // Each entry becomes three shorts, so 5 entries fill 15 slots.
                        miniMapData = new short[(miniMapCount = di.readShort()) * 3];
                        for (int i = 0; i < miniMapCount; i++) {
                            miniMapData[i * 3] = di.readShort();
                            miniMapData[i * 3 + 1] = (short) di.readByte();
                            miniMapData[i * 3 + 2] = (short) di.readByte();
                        }
                    } catch (Exception ex) { new StringBuffer().append("loadMiniMap: ").append(ex); }
                    sharedSpriteData = Sprite.sharedData;
                    return;
                }
            case 1:
                GameCanvas.openPack("/5");
                return;
            case 2:
                // These two overlays are built here and get their data in the next phase. Both
                // need pack "/5", which stays open from phase 1 to phase 4.
                overlaySprites[3] = buildSprite(3, 1, 255, true, true);
                overlaySprites[2] = buildSprite(2, 9, 255, true, true);
                return;
            case 3:
                {
                    short[] drivePart2Short = (short[]) GameCanvas.readObject(7);
                    overlaySprites[3].setData(drivePart2Short);
                    short[] driveSideShort = (short[]) GameCanvas.readObject(6);
                    overlaySprites[2].setData(driveSideShort);
                    return;
                }
            case 4:
                GameCanvas.closePack();
                return;
            case 5:
                {
                    if (needResume && !disposePlayBgmOnResume) {
                        break;
                    }
                    int[][] trackParams = trackData[trackIds[currentIndex]];
                    int pointCount = trackParams[variantIds[currentIndex]][17];
                    // Each racer row gets at least 10 entity slots. A point count of 7 gives 10, a
                    // count of 14 gives 14.
                    int maxNaviPts = pointCount > 10 ? pointCount : 10;
                    // Every per-racer array has 26 slots. These arrays are only rebuilt when the
                    // resume guard above lets this phase run.
                    racerPos = new int[26];
                    racerPosX = new int[26];
                    racerPosY = new int[26];
                    racerPosZ = new int[26];
                    racerSpeed = new int[26];
                    racerHeading = new int[26];
                    racerLap = new int[26];
                    racerPlace = new int[26];
                    racerGoalX = new int[26];
                    racerGoalY = new int[26];
                    racerGoalZ = new int[26];
                    racerTimer = new int[26];
                    racerState = new short[26];
                    racerEntities = new Racer[26][maxNaviPts];
                    racerMoveX = new int[26];
                    racerMoveY = new int[26];
                    racerMoveZ = new int[26];
                    racerShiftX = new int[26];
                    racerShiftY = new int[26];
                    racerShiftZ = new int[26];
                    cameraState = new int[4];
                    loadMainStory();
                    return;
                }
            case 6:
                loadLevel(trackIds[currentIndex]);
                return;
            case 7:
                {
                    // Both sprites are read while pack "/3" is open. Their widths are taken only
                    // after the pack is closed.
                    GameCanvas.openPack("/3");
                    if (signOffsetY >= 0) {
                        loadSprite(signOffsetY, false);
                    }
                    if (bottomLayerHeight >= 0) {
                        loadSprite(bottomLayerHeight, false);
                    }
                    GameCanvas.closePack();
                    layoutX = npcTable[8];
                    baseColor = npcTable[10];
                    if (signOffsetY >= 0) {
                        sprites[signOffsetY].selectAnimation(0);
                        sprites[signOffsetY].configure(0, 0, -1, -1);
                        sprites[signOffsetY].update();
                        signWidth = sprites[signOffsetY].getWidth(0);
                        sprites[signOffsetY].reset(0);
                    } else {
                        // When no sign sprite exists, the width falls back to 696.
                        signWidth = 696;
                    }
                    // This is a 12-bit fixed-point scale per degree. A width of 696 gives 696 *
                    // 4096 / 360 = 7918.
                    signScale = (signWidth << 12) / 360;
                    if (bottomLayerHeight >= 0) {
                        sprites[bottomLayerHeight].configure(0, 0, -1, -1);
                        sprites[bottomLayerHeight].configure(0, 0, -1, -1);
                        sprites[bottomLayerHeight].update();
                        signOffsetX = sprites[bottomLayerHeight].getWidth(0);
                        sprites[bottomLayerHeight].reset(0);
                        // groundScale is the full width in 12-bit fixed point, with no division.
                        groundScale = signOffsetX << 12;
                    } else {
                        signOffsetX = 696;
                        groundScale = 696 << 12;
                    }
                    // One row of 61 rotated frames is kept per source image.
                    htmlBuffer2 = new Image[bitmapMaskBuffer.length][61];
                    html2Images3 = new Image[bitmapMaskBuffer.length];
                    // Pack "/13" stays open across phases 9 and 10 and is closed in phase 11.
                    // cursor must start at 0 for phase 9.
                    GameCanvas.openPack("/13");
                    cursor = 0;
                    return;
                }
            case 8:
                return;
            case 9:
                // One image is loaded per call. A negative id yields null, and phase 10 skips that
                // null.
                html2Images3[cursor] = loadImage(bitmapMaskBuffer[cursor]);
                // Stepping pendingCount back keeps this phase selected while cursor moves to the
                // next image.
                if (++cursor < bitmapMaskBuffer.length) {
                    pendingCount--;
                    return;
                }
                cursor = 0;
                return;
            case 10:
                {
                    // cursor advances even for a null image, so every index is visited exactly
                    // once.
                    int htmlN = cursor++;
                    if (html2Images3[htmlN] != null) {
                        bgWidth = html2Images3[htmlN].getWidth();
                        bgHeight = html2Images3[htmlN].getHeight();
                        // The pixel buffer is reused across images of equal size and only
                        // reallocated when the area changes.
                        if ((pixelBuffer == null) || (pixelBuffer.length != (bgWidth * bgHeight))) {
                            pixelBuffer = null;
                            pixelBuffer = new int[bgWidth * bgHeight];
                        }
                        // srcW equals w here, so the row shift is a no-op and only the pixel read
                        // takes place.
                        shiftImageRows(html2Images3[htmlN], pixelBuffer, 0, bgWidth, 0, 0, bgWidth, bgHeight);
                        // The decoded image is dropped before the rotated frames are built, so
                        // that both are not held at once.
                        html2Images3[htmlN] = null;
                        System.gc();
                        int transColor = 0;
                        int mirror = 0;
                        if (scaleN == 2) {
                            // The shift binds after the subtraction. scaleM 60 gives (40 << 7) /
                            // 40 = 128, and scaleM 20 gives 0.
                            mirror = (scaleM - 20 << 7) / 40;
                            transColor = 1052693;
                        }
                        buildRotatedImages(pixelBuffer, htmlBuffer2[htmlN], 25, 1000, npcTable[3], npcTable[4], npcTable[2], transColor, mirror);
                    }
                    if (cursor < bitmapMaskBuffer.length) {
                        pendingCount--;
                        return;
                    }
                    cursor = 0;
                    return;
                }
            case 11:
                // Widths come from the first image row only. That row must exist, and htmlSizeW
                // must be at least 2 or the division fails.
                html2ImageWidth = new short[61];
                for (int htmlO = 0; htmlO < 61; htmlO++) {
                    if (htmlBuffer2[0][htmlO] != null) {
                        html2ImageWidth[htmlO] = (short) (htmlBuffer2[0][htmlO].getWidth() / (htmlSizeW >> 1));
                    }
                }
                pixelBuffer = null;
                GameCanvas.closePack();
                return;
            case 12:
                if (needResume && !disposePlayBgmOnResume) {
                    break;
                }
                GameCanvas.resetLoader();
                // The player is stored in the last slot of racers. racers must already be
                // allocated when this runs, and unloadLevel relies on the same layout.
                GameCanvas.openPack(packName, 2);
                GameCanvas.closePack();
                GameCanvas.openPack("/4");
                prepareRace();
                me = new Racer(0);
                me.modelId = getRecordField(currentSlot, 0);
                assignModel(me.modelId, me);
                playerCarImageId = getUnitType(currentSlot);
                playerCarColorIndex = getUnitRange(currentSlot);
                me.imageId = playerCarImageId;
                me.colorIndex = playerCarColorIndex;
                me.name = GameCanvas.readName(getUnitCost(currentSlot));
                racers[racers.length - 1] = me;
                GameCanvas.closePack();
                System.gc();
                return;
            case 13:
                if (needResume && !disposePlayBgmOnResume) {
                    break;
                }
                initNPCColRow();
                GameCanvas.closePack();
                System.gc();
                return;
            case 14:
                GameCanvas.resetLoader();
                GameCanvas.openPack(packName, 3);
                GameCanvas.closePack();
                return;
            case 15:
                System.gc();
                return;
            case 16:
                preloadEffects(!needResume || disposePlayBgmOnResume);
                GameCanvas.openPack("/12");
                return;
            case 17:
                // 跳过无需加载的精灵，每次只加载一个
                while (cursor < 66 && !spriteLoadPending[cursor]) {
                    cursor++;
                    skipCount++;
                }
                if (cursor < 66) {
                    // Flags below 47 are cleared without loading anything.
                    if (cursor >= 47) {
                        loadSprite(cursor, false);
                    }
                    spriteLoadPending[cursor] = false;
                    cursor++;
                    pendingCount--;
                    return;
                }
                // This closes pack "/12", opened in phase 16, once the scan is done.
                cursor = 0;
                GameCanvas.closePack();
                return;
            case 18:
                System.gc();
                return;
            case 19:
                {
                    if (needResume && !disposePlayBgmOnResume) {
                        break;
                    }
                    GameCanvas.openPack("/6");
                    loadSprite(27, false);
                    // bg points at sprite 27 only after it has been loaded.
                    bg = sprites[27];
                    loadSprite(28, false);
                    loadSprite(obstacleId, true);
                    loadSprite(21, false);
                    loadSprite(22, false);
                    loadSprite(23, false);
                    loadSprite(24, false);
                    loadSprite(18, false);
                    loadSprite(25, true);
                    playSpriteOnce(61);
                    loadSprite(26, false);
                    sprites[26].configure(0, 1, 3, -1);
                    sprites[26].setMode(0, 1);
                    sprites[26].configure(0, 0, 0, -1);
                    sprites[26].update();
                    sprites[58].setMode(0, 1);
                    sprites[58].configure(0, 0, -1, -1);
                    sprites[58].update();
                    GameCanvas.closePack();
                    sprites[62].setMode(0, 1);
                    sprites[63].setMode(0, 1);
                    playSpriteOnce(62);
                    playSpriteOnce(63);
                    sprites[64].setMode(0, 1);
                    playSpriteOnce(64);
                    // Alpha 0xCC is placed over the RGB of overlayColor. For example, 0x123456
                    // becomes 0xCC123456.
                    int lightMaskata = 0xcc000000 | overlayColor & 0xffffff;
                    sprites[60].setColor(0, lightMaskata);
                    playSpriteOnce(60);
                    return;
                }
            case 20:
                if (needResume && !disposePlayBgmOnResume) {
                    break;
                }
                bg = sprites[27];
                SpriteCache.loadFrame(25, 1);
                sprites[25].setState(0, 1);
                return;
            case 21:
                if (needResume && !disposePlayBgmOnResume) {
                    break;
                }
                // The six frames of sprite 58 are kept in SpriteCache before the sprite itself is
                // released. unloadLevel releases these same six frames.
                SpriteCache.loadFrameSized(58, 0, 6);
                SpriteCache.loadFrameSized(58, 1, 6);
                SpriteCache.loadFrameSized(58, 2, 6);
                SpriteCache.loadFrameSized(58, 3, 6);
                SpriteCache.loadFrameSized(58, 4, 6);
                SpriteCache.loadFrameSized(58, 5, 6);
                releaseSprite(58);
                return;
            case 22:
                if (needResume && !disposePlayBgmOnResume) {
                    break;
                }
                setupOpponents();
                return;
            case 23:
                preloadSprites(!needResume || disposePlayBgmOnResume);
                return;
            case 24:
                cursor = 0;
                GameCanvas.openPack("/15");
                return;
            case 25:
                loadNextEntry();
                return;
            case 26:
                flushEntries();
                return;
            case 27:
                // resHandles must hold at least 147 entries.
                for (int i = 0; i < 147; i++) {
                    resHandles[i] = null;
                }
                System.gc();
                return;
            case 28:
                {
                    byte level = levelIds[currentIndex];
                    // levelTable stores 8 shorts per level. Field 4 holds the sound set id that
                    // unloadLevel later unloads.
                    soundSetId = levelTable[(level << 3) + 4];
                    boolean disposeT = !needResume || disposePlayBgmOnResume;
                    releaseSProgram(soundSetId, false);
                    // These are the same eight sets that unloadLevel unloads when it disposes
                    // everything.
                    if (disposeT) {
                        releaseSProgram(6, false);
                        releaseSProgram(5, false);
                        releaseSProgram(11, false);
                        releaseSProgram(9, false);
                        releaseSProgram(10, false);
                        releaseSProgram(12, false);
                        releaseSProgram(7, false);
                        releaseSProgram(8, false);
                    }
                    GameCanvas.openPack("/10");
                    return;
                }
            case 29:
                advanceSlot();
                return;
            case 30:
                GameCanvas.closePack();
                return;
            case 31:
                // loading is cleared before finishLoading runs. Any phase number past 31 does
                // nothing.
                loading = false;
                finishLoading();
                break;
            default:
                break;
        }
    }

    /**
     * With disposePlayBgm false, only track, map and image data are freed. Racers, the player, car
     * frames and shared sounds are kept for the resume.
     */
    private static void unloadLevel(boolean disposePlayBgm) {
        if (disposePlayBgm) {
            racerPos = null;
            racerPosX = null;
            racerPosY = null;
            racerPosZ = null;
            racerSpeed = null;
            racerHeading = null;
            racerLap = null;
            racerPlace = null;
            racerGoalX = null;
            racerGoalY = null;
            racerGoalZ = null;
            racerTimer = null;
            racerState = null;
            racerEntities = null;
            racerMoveX = null;
            racerMoveY = null;
            racerMoveZ = null;
            racerShiftX = null;
            racerShiftY = null;
            racerShiftZ = null;
            cameraState = null;
            geometryData = null;
            miniMapData = null;
            bg = null;
            Racer.sharedBuffer = null;
            Racer.sharedTable = null;
            Racer.sharedState = null;
            releaseSprite(playerCarImageId);
            releaseSprite(60);
            releaseSprite(57);
            releaseSprite(61);
            releaseSprite(obstacleId);
            releaseSprite(21);
            releaseSprite(22);
            releaseSprite(23);
            releaseSprite(27);
            releaseSprite(28);
            releaseSprite(18);
            releaseSprite(26);
            releaseSprite(24);
            releaseSprite(25);
            releaseSprite(58);
            releaseSprite(62);
            releaseSprite(63);
            releaseSprite(64);
            if (overlaySprites[3] != null) {
                overlaySprites[3].release();
            }
            overlaySprites[3] = null;
            releaseSound(tempSound);
            releaseSound(backgroundSound);
            releaseSound(endSound);
            releaseSound((SoundManager) null);
            SpriteCache.release(58, 0);
            SpriteCache.release(58, 1);
            SpriteCache.release(58, 2);
            SpriteCache.release(58, 3);
            SpriteCache.release(58, 4);
            SpriteCache.release(58, 5);

            // 释放玩家车辆的各帧
            if (me != null) {
                // Each colour owns 32 frames after the 9 shared ones. Colour 2 uses frames 73 to
                // 86, then 87 to 95.
                for (int i = 0; i < 9; i++) {
                    SpriteCache.release(playerCarImageId, i);
                }
                for (int i = 0; i < 14; i++) {
                    int uybr = 32 * playerCarColorIndex + 9;
                    SpriteCache.release(playerCarImageId, uybr + i);
                }
                for (int i = 0; i < 9; i++) {
                    SpriteCache.release(60, i);
                }
                for (int i = 0; i < 9; i++) {
                    int uybr = 32 * playerCarColorIndex + 23;
                    SpriteCache.release(playerCarImageId, uybr + i);
                }
            }

            // 释放其他车辆的帧（最后一项为玩家）
            if (racers != null) {
                // The last entry is the player, whose frames were released above.
                for (int i = 0; i < racers.length - 1; i++) {
                    if (racers[i] != null) {
                        int uybpla = racers[i].imageId;
                        SpriteCache.release(uybpla, 4);
                        SpriteCache.release(uybpla, 27);
                        SpriteCache.release(uybpla, 1);
                        SpriteCache.release(uybpla, 24);
                    }
                }
                SpriteCache.release(60, 1);
            }

            SpriteCache.release(25, 1);
        }
        // A negative id means the sprite was never loaded.
        if (signOffsetY >= 0) {
            releaseSprite(signOffsetY);
        }
        if (bottomLayerHeight >= 0) {
            releaseSprite(bottomLayerHeight);
        }
        npcTable = null;
        bitmapMaskBuffer = null;
        driverIds = null;
        trackMarkers = null;
        if (trackSections != null) {
            for (int htmlY = 0; htmlY < trackSections.length; htmlY++) {
                if (trackSections[htmlY] != null) {
                    for (int htmlX = 0; htmlX < trackSections[htmlY].length; htmlX++) {
                        trackSections[htmlY][htmlX] = null;
                    }
                    trackSections[htmlY] = null;
                }
            }
            trackSections = null;
        }
        if (sectionPoints != null) {
            for (int htmlY = 0; htmlY < sectionPoints.length; htmlY++) {
                sectionPoints[htmlY] = null;
            }
            sectionPoints = null;
        }
        sectionLengths = null;
        sectionTypes = null;
        if (sectionBounds != null) {
            for (int htmlY = 0; htmlY < sectionBounds.length; htmlY++) {
                sectionBounds[htmlY] = null;
            }
            sectionBounds = null;
        }
        objectFlags = null;
        objectIds = null;
        pathIndices = null;
        scoreTable = null;
        bonusTable = null;
        bonusFlags = null;
        effectData = null;
        rangeStart = null;
        rangeEnd = null;
        markerX = null;
        markerY = null;
        objectTypes = null;
        itemTypes = null;
        objectPositions = null;
        objectStates = null;
        objectFrames = null;
        if (naviPointList != null) {
            for (int htmlY = 0; htmlY < naviPointList.length; htmlY++) {
                naviPointList[htmlY] = null;
            }
            naviPointList = null;
        }
        pathTable = null;
        itemX = null;
        itemY = null;
        SoundManager.unload(soundSetId);
        if (disposePlayBgm) {
            SoundManager.unload(6);
            SoundManager.unload(5);
            SoundManager.unload(11);
            SoundManager.unload(9);
            SoundManager.unload(10);
            SoundManager.unload(12);
            SoundManager.unload(7);
            SoundManager.unload(8);
        }
        // Bits 0x20 and 0x10 of eventCode decide whether the end sound and the background sound
        // are dropped.
        if ((eventCode & 0x20) != 0) {
            effectData = null;
            endSound = null;
        }
        if ((eventCode & 0x10) != 0) {
            backgroundSound = null;
        }
        pixelBuffer = null;
        html2Images3 = null;
        if (htmlBuffer2 != null) {
            for (int htmlY = 0; htmlY < htmlBuffer2.length; htmlY++) {
                htmlBuffer2[htmlY] = null;
            }
            htmlBuffer2 = null;
        }
        miniMapData = null;
        miniMapCount = 0;
        if (naviPointList != null) {
            for (int htmlY = 0; htmlY < naviPointList.length; htmlY++) {
                naviPointList[htmlY] = null;
            }
            naviPointList = null;
        }
        // The player and racers are cleared only on a full dispose, after the frames that use
        // their image ids are released.
        if (disposePlayBgm) {
            if (racers != null) {
                for (int htmlY = 0; htmlY < racers.length; htmlY++) {
                    racers[htmlY] = null;
                }
                racers = null;
            }
            racerOrder = null;
            me = null;
        }
        if (overlaySprites[2] != null) {
            overlaySprites[2].release();
            overlaySprites[2] = null;
        }
        // This restores the default racer mode before resetState runs.
        Racer.currentMode = Racer.defaultMode;
        resetState();
        System.gc();
    }

    /** 从资源包加载图片 */
    private static Image loadImage(int i) {
        // A negative id means no image, and the result is null.
        if (i < 0) {
            return null;
        }
        byte[] data;
        Image img = Image.createImage(data = GameCanvas.readResource(i), 0, data.length);
        System.gc();
        return img;
    }

    /** 读取图片像素，并把按宽度 w 紧密排列的各行展开为行宽 srcW */
    static void shiftImageRows(Image src, int[] buf, int xOff, int srcW, int x, int y, int w, int h) {
        // Pixels are first read packed at width w, and buf must hold srcW * h ints.
        src.getRGB(buf, 0, w, 0, 0, w, h);
        int blankW;
        int totalStride;
        // The method returns at once when srcW equals w or h is 0, since nothing needs to move.
        if ((totalStride = (blankW = srcW - w) * h) == 0) {
            return;
        }
        // Rows are moved from last to first so that rows not yet moved are not overwritten. Each
        // vacated slot is zeroed.
        for (int row = h - 1; row >= 0; row--) {
            totalStride -= blankW;
            int src2 = row * w;
            for (int col = 0; col < w; col++) {
                buf[src2 + totalStride + col] = buf[src2 + col];
                buf[src2 + col] = 0;
            }
        }
    }

    /**
     * The last mapData element holds the total record count.
     */
    private static int getRecordCount() {
        return mapData[mapData.length - 1];
    }

    /**
     * mapData[i] is the record count of group i. With counts {3, 5}, index 4 falls in group 1, and
     * the method returns -1 past the end.
     */
    static int findLevelIndex(int index) {
        for (int i = 0; i < recordTable.length; i++) {
            short seg = mapData[i];
            if (index < seg) {
                return i;
            }
            index -= seg;
        }
        return -1;
    }

    /** 每条记录占 10 列 */
    static int getRecordField(int index, int column) {
        for (int i = 0; i < recordTable.length; i++) {
            short seg = mapData[i];
            if (index < seg) {
                // The group-local index is used here. Record 1 of a group starts at offset 10.
                return recordTable[i][index * 10 + column];
            }
            index -= seg;
        }
        return -1;
    }

    /**
     * This walks the same group counts as getRecordField and returns 0 past the end.
     */
    private static int getTileValue(int index, int tileIndex) {
        for (int i = 0; i < pathMapWall.length; i++) {
            short seg = mapData[i];
            if (index < seg) {
                return pathMapWall[i][index][tileIndex];
            }
            index -= seg;
        }
        return 0;
    }

    /**
     * This returns 1 past the end.
     */
    private static int getTileRowLength(int index) {
        for (int i = 0; i < pathMapWall.length; i++) {
            short seg = mapData[i];
            if (index < seg) {
                return pathMapWall[i][index].length;
            }
            index -= seg;
        }
        return 1;
    }

    private static int countMatchingUnits(int i) {
        int count = 0;
        int reason = getRecordCategory(levelIds[i]);
        for (int j = 0; j < getRecordCount(); j++) {
            // A category of -1 matches every record. Otherwise field 8 must equal it.
            if ((reason == -1) || (reason == getRecordField(j, 8))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The method returns the record index of the unitIndex-th match, counting from 0.
     */
    private static int findMatchingUnit(int i, int unitIndex) {
        int reason = getRecordCategory(levelIds[i]);
        for (int j = 0; j < getRecordCount(); j++) {
            if ((reason == -1) || (reason == getRecordField(j, 8))) {
                if (unitIndex == 0) {
                    return j;
                }
                unitIndex--;
            }
        }
        return 1;
    }

    private static int getFieldCount() {
        return levelTable.length / 8;
    }

    /**
     * Each slot has 8 shorts: field 0 is the type, 2 is x, 3 is y and 7 is the category.
     */
    private static int getRecordType(int slot) {
        return levelTable[slot << 3];
    }

    private static int getRecordX(int slot) {
        return levelTable[(slot << 3) + 2];
    }

    private static int getRecordY(int slot) {
        return levelTable[(slot << 3) + 3];
    }

    private static int getRecordCategory(int slot) {
        return levelTable[(slot << 3) + 7];
    }

    private static int getHeightValue(int index) {
        return heights[index];
    }

    /**
     * Points are stored as triples, so point 2 on axis 1 is at index 7.
     */
    private static int getPointCoord(int index, int axis) {
        return pointTable[index * 3 + axis];
    }

    /**
     * Spawn rows are triples of x, y and z.
     */
    private static int getSpawnCount(int recordSlot) {
        return spawnTable[recordSlot].length / 3;
    }

    private static int getSpawnX(int recordSlot, int spawnIndex) {
        return spawnTable[recordSlot][spawnIndex * 3];
    }

    private static int getSpawnY(int recordSlot, int spawnIndex) {
        return spawnTable[recordSlot][spawnIndex * 3 + 1];
    }

    private static int getSpawnZ(int recordSlot, int spawnIndex) {
        return spawnTable[recordSlot][spawnIndex * 3 + 2];
    }

    /**
     * The result is index times the number of spawn rows. Index 3 with 5 rows gives 15.
     */
    private static int getSpawnOffset(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += spawnTable.length;
        }
        return offset;
    }

    /**
     * This is the product of the spawn row count and the region count.
     */
    private static int getRegionCount() {
        return spawnTable.length * regionTable.length;
    }

}
