public final class RaceGame extends GameCanvas implements AnimationTable
{
    private static boolean paused;
    private static int pendingCount;

    private static int cursor;
    private static int skipCount;
    private static boolean dirty2;

    static int currentIndex;

    private static int edgeMode;

    private static int trackLength;

    private static short[][] gridRows;

    private static Racer playerCar;

    private static boolean[] boolFlags;

    static Sprite[] cachedSprites;

    private static int endHeight;

    private static byte[][][] levelTiles;

    private static int[] touchX;
    private static int[] touchY;
    private static int[] touchState;

    private static int maxHeightPx;

    private static byte[] tableSelectors;
    private static byte[] carIds;

    public static int boundsLow;
    public static int boundsHigh;

    static final int ENTRY_LIMIT;
    private static byte[] counts;

    private static int angleStep2;

    private static int[][][] edgeTables;
    private static byte[] bitset;
    private static int[][][] tileTables;
    private static byte[][] cellCodes;
    private static int[] lineOffsets;

    private static void drawEdges(int edgeSel, int baseX, int baseY, int str, boolean isHue) {
        int h2 = endHeight;
        int bh = maxHeightPx;
        int bh2 = maxHeightPx;
        boolean noTexture = true;
        int color = str;
        int bottomHeight = bh2;
        int topHeight = bh;
        int topHeight2 = h2;
        int chr = baseY;
        int strId = edgeSel;
        int prevSX = 0;
        int prevSY = 0;
        int rr = 0;
        int gg = 0;
        int bb = 0;
        int[][] edge = edgeTables[strId];
        if (noTexture)
        {
            // The color is unpacked as 0xRRGGBB; for example, 0x336699 gives 0x33, 0x66 and 0x99.
            rr = (color >> 16) & 0xFF;
            gg = (color >> 8) & 0xFF;
            bb = color & 0xFF;
        }
        // 36 vertices; the last step repeats the first one to close the outline
        for (int t = 0; t <= 36; t++)
        {
            int v2 = t % 36;
            int vz = edge[0][v2] + (scrollPos >> 4);
            int dist = edge[1][v2];
            int length = edge[2][v2];
            int fh10 = blend(dist, sampleAt(vz - tileSpan));
            int hls = blend(dist, sampleAt(vz));
            int heightDiff3 = angleStep2;
            int heightDiff1 = mix(
                blend(
                    scale(
                        blend(length, sampleAt(heightDiff3)),
                        blend(hls, sampleAt(heightDiff3 - tileSpan))
                    ),
                    sampleAt(heightDiff3 - tileSpan)
                ),
                blend(hls, sampleAt(heightDiff3))
            );
            int heightDiff2 = mix(topHeight2, hls);
            // A zero sample falls back to shadeMin, which affects the shading only.
            if (hls == 0) {
                hls = shadeMin;
            }
            int fhaa2 = clampSum(blend(fh10, topHeight), heightDiff2);
            int fhba2 = clampSum(blend(heightDiff1, bottomHeight), heightDiff2);
            int ovx = 174 + toPixels(fhaa2);
            int ovy = chr - toPixels(fhba2);
            // The first vertex only sets the start point.
            if (t > 0) {
                if (noTexture) {
                    int intensity = shadeFor(shadeMin, shadeMax, clampSum(hls, maxHeightPx));
                    setRgb(
                        toPixels(rr * intensity),
                        toPixels(gg * intensity),
                        toPixels(bb * intensity)
                    );
                } else {
                    graphics.setColor(color);
                }
                // Four offset lines thicken the edge to three pixels tall.
                graphics.drawLine(prevSX, prevSY - 1, ovx, ovy - 1);
                graphics.drawLine(prevSX, prevSY, ovx, ovy);
                graphics.drawLine(prevSX, prevSY + 1, ovx, ovy + 1);
                graphics.drawLine(prevSX + 1, prevSY, ovx + 1, ovy);
            }
            prevSX = ovx;
            prevSY = ovy;
        }
    }

    private static void loadNextEntry() {
        // Each entry owns four flags starting at index i << 2; entries whose first flag is clear
        // are skipped and counted in skipCount.
        while (cursor < 147 && !boolFlags[cursor << 2]) {
            cursor++;
            skipCount++;
        }
        // Only one sprite is built per call, and pendingCount drops only when one is built.
        if (cursor < 147) {
            cachedSprites[cursor] = buildSpriteFrame(cursor, true, 0, -1);
            cursor++;
            pendingCount--;
        } else {
            // Once no flagged entry remains, the scan restarts at 0 and the next phase begins.
            cursor = 0;
            nextPhase();
        }
    }

    private static void flushEntries() {
        for (int i = 0; i < 147; i++) {
            if (boolFlags[i << 2]) {
                // The +1 flag takes precedence over the +2 flag, which picks between the two
                // per-frame loaders.
                if (boolFlags[(i << 2) + 1]) {
                    SpriteCache.buildFrameTable(i, 0, null, 6, true);
                } else {
                    if (boolFlags[(i << 2) + 2]) {
                        // cachedSprites[i] must already be built for every entry with its first
                        // flag set.
                        int n = cachedSprites[i].frames.length;
                        for (int q = 0; q < n; q++) {
                            SpriteCache.loadFrameEx(i, q, null, true, false);
                        }
                    } else {
                        int n = cachedSprites[i].frames.length;
                        for (int q = 0; q < n; q++) {
                            SpriteCache.loadFrames(i, q, null, 6, true);
                        }
                    }
                }
            }
        }
    }

    private static final boolean isBitSet(int i) {
        // Bit i is stored in byte i >> 3 at position i & 7; for example, i = 11 reads bit 3 of
        // byte 1.
        return (bitset[i >> 3] & (1 << (i & 7))) != 0;
    }

    public static final boolean computeBounds(int sample, int height) {
        boolean isFlipped = false;
        int id = sample & 0xFF;
        // Top nibble 2 means the low byte is an index into the current table, and the looked-up
        // low byte becomes the tile id.
        if ((sample & 0xF000) == 0x2000) {
            // the remapped value replaces the sample, so its flip bit no longer applies
            sample = id = tileTables[tableSelectors[currentIndex]][carIds[currentIndex]][id] & 0xFF;
        }
        // When there is no row, boundsLow and boundsHigh keep their previous values.
        if (gridRows[id] == null) {
            return false;
        }
        if ((sample & 0x800) != 0) {
            isFlipped = true;
        }
        // The row is mirrored by negating and swapping its ends; for example, row [2, 5] gives
        // minh - 5 to minh - 2.
        if (isFlipped) {
            int minh = getLeftOffset(height);
            boundsLow = (minh + (-gridRows[id][1]));
            boundsHigh = (minh + (-gridRows[id][0]));
        } else {
            int minh = getRightOffset(height);
            boundsLow = (minh + gridRows[id][0]);
            boundsHigh = (minh + gridRows[id][1]);
        }
        return true;
    }

    private static void emitTile(int v, int x, int y) {
        renderPolygons(v & 0xff, x, 0, v & 0xC00);
    }

    public static boolean isCurrentSubTable(int v) {
        // Bits 8 to 11 name the car sub-table, and only the current entry's car matches.
        int car = (v & 0xF00) >> 8;
        if (carIds[currentIndex] == car) {
            return true;
        }
        return false;
    }

    public static int typeOf(int v) {
        int id = v & 0xFF;
        int value = tileTables[tableSelectors[currentIndex]][carIds[currentIndex]][id];
        // This keeps three bits, so a top nibble of 0xF reads as type 7.
        int type = (value & 0x7000) >> 12;
        return type;
    }

    private static int getTileIndex(int car) {
        int n = (car & 0xF00) >> 8;
        if (carIds[currentIndex] == n) {
            int id = car & 0xFF;
            int value = tileTables[tableSelectors[currentIndex]][carIds[currentIndex]][id];
            return value & 0xFF;
        }
        // Matching ids yield 0 to 255, so -1 cannot be confused with a tile.
        return -1;
    }

    private static void tryEmitTile(int car, int left) {
        int n = (car & 0xF00) >> 8;
        if (carIds[currentIndex] == n) {
            int id = car & 0xFF;
            int value = tileTables[tableSelectors[currentIndex]][carIds[currentIndex]][id];
            int type = (value & 0xF000) >> 12;
            boolean isOdd = (value & 0x100) != 0;
            boolean isSpecial = (value & 0xF000) == 0xF000;
            // A tile is drawn for the current lap, for a special tile (top nibble F), or for the
            // next lap once the player is within 12 segments of the line offset.
            if (type == playerCar.lap || isSpecial || (type == (playerCar.lap + 1)
                    && (playerCar.segment + 12) >= (trackLength + lineOffsets[left])))
            {
                // Tiles with 0x100 set are drawn only when edgeMode is 2.
                if ((!isOdd || (isOdd && edgeMode == 2))) {
                    renderPolygons(value & 0xFF, left, 0, (value & 0xC00));
                }
            }
        }
    }
}
