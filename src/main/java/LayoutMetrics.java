/**
 * Layout and motion constants. Many are fixed point with 4096 as one, and several scale
 * GameEngine.unit or angleFull.
 */
interface LayoutMetrics
{

    /**
     * These initializers read GameEngine fields, so those fields must be set before this interface
     * is first used.
     */
    static final int sideInset = GameEngine.baseInset + (GameEngine.unit >> 3);
    /**
     * Converts degrees to engine angle units; for example, 12 degrees is 12 * angleFull / 360.
     */
    static final int topInset = 12 * GameEngine.angleFull / 360;
    static final int lineSpacing = initLineSpacing();
    static final int frameSize = initFrameSize();
    static final int tileSize = initTileSize();
    static final int cellGap = initCellGap();
    static final int rowStride = initRowStride();
    static final int gridCell = initGridCell();
    static final int boardLift = initBoardLift();
    static final int shadowGap = initShadowGap();
    static final int trackWidth = initTrackWidth();
    static final int trackDepth = initTrackDepth();
    static final int trackLength = initTrackLength();
    static final int wheelInset = (GameEngine.unit << 2) / 5;
    static final int bodyRadius = GameEngine.unit * 3 / 2;
    static final int cornerRadius = initCornerRadius();
    static final int iconMargin = 30 * GameEngine.angleFull / 360;
    static final int labelGap = initLabelGap();
    static final int barHeight = initBarHeight();
    static final int barGap = initBarGap();
    static final int markerSize = 30 * GameEngine.angleFull / 360;
    static final int tallRow = initTallRow();
    static final int wideRow = initWideRow();
    static final int sideRow = initSideRow();
    static final int midRow = initMidRow();
    static final int edgeRow = initEdgeRow();
    static final int halfBody = GameEngine.unit >> 1;
    static final int halfHeight = GameEngine.unit >> 1;
    static final int shortRow = initShortRow();
    static final int longRow = initLongRow();
    static final int padRow = initPadRow();
    static final int gapRow = initGapRow();
    static final int bodyWide = GameEngine.unit * 12 / 10;
    static final int bodyNarrow = GameEngine.unit * 6 / 10;
    static final int bodyStretch = GameEngine.unit * 9 / 5;
    static final int bodyWideMid = GameEngine.unit * 3 / 2;
    static final int lowRow = initLowRow();
    static final int highRow = initHighRow();
    static final int bodyExtent = GameEngine.unit * 12 / 10;
    static final int smallInset = (GameEngine.unit << 2) / 10;
    static final int medWidth = GameEngine.unit * 7 / 5;
    static final int medHeight = GameEngine.unit * 3 / 2;
    static final int rowTall = initRowTall();
    static final int rowWide = initRowWide();
    static final int rowShort = initRowShort();
    static final int rowMid = initRowMid();
    static final int tickStep = 2 * GameEngine.angleFull / 360;
    static final int tickSpan = 30 * GameEngine.angleFull / 360;
    static final int nearRow = initNearRow();
    static final int farRow = initFarRow();
    static final int topRow = initTopRow();
    static final int bottomRow = initBottomRow();
    static final int halfGrid = (GameEngine.unit << 2) / 2;
    static final int thirdGrid = GameEngine.unit * 3 / 3;
    static final int leadRow = initLeadRow();
    static final int trailRow = initTrailRow();
    static final int wideFrame = GameEngine.unit * 5;
    static final int smallTick = 1 * GameEngine.angleFull / 360;
    static final int tick = 5 * GameEngine.angleFull / 360;
    static final int tailStart = initTailStart();
    static final int tailWide = initTailWide();
    static final int tailNarrow = initTailNarrow();
    static final int tailShort = initTailShort();
    static final int bigTick = 50 * GameEngine.angleFull / 360;
    static final int bigTickSmall = 4 * GameEngine.angleFull / 360;
    /**
     * With integer division this becomes 0 whenever unit is below 200.
     */
    static final int hairline = GameEngine.unit / 200;
    static final int quarter = GameEngine.unit / 4;
    /**
     * Pairs of values per tier; the first and last pairs are 0.
     */
    static final int tierSizes[] = {
        0, 0, 50, 60, 30, 45, 50, 60, 50, 60, 
        40, 55, 40, 55, 0, 0
    };
    static final int hold = initHold();
    static final int wideTrack = GameEngine.unit * 95 / 10;
    static final int gapWide = initGapWide();
    static final int trackHeight = GameEngine.unit * 6 / 10;
    static final int tierSteps[] = {
        2, 3, 4, 5
    };
    static final int cruise = initCruise();
    static final int halfStep = (GameEngine.unit << 1) / 10;
    static final int spacing = initSpacing();
    static final int margin = initMargin();
    static final int offsetScale = initOffsetScale();

    static int initLineSpacing()
    {
        // 1228 is 0.3 in the 4096 fixed-point scale.
        return 1228;
    }

    static int initFrameSize()
    {
        return 4096;
    }

    static int initTileSize()
    {
        return 4096;
    }

    static int initCellGap()
    {
        return 1638;
    }

    // Builds local tables that are never read afterwards.
    static int initRowStride()
    {
        int tierCounts[] = {
            2, 2, 1
        };
        int tierValues[][] = {
            {
                1638, 1228, 819
            }, {
                2457, 1843, 1228
            }, {
                2457, 1843, 1228
            }, {
                3276, 2457, 1638
            }, {
                819, 614, 409
            }
        };
        return 1228;
    }

    static int initGridCell()
    {
        return 1638;
    }

    static int initBoardLift()
    {
        return 3276;
    }

    static int initShadowGap()
    {
        return 409;
    }

    static int initTrackWidth()
    {
        return 409;
    }

    static int initTrackDepth()
    {
        return 1843;
    }

    static int initTrackLength()
    {
        return 3276;
    }

    static int initCornerRadius()
    {
        // Turns a whole number into 4096-based fixed point scaled by 10/36; 200 gives 819200 * 10
        // / 36 = 227555. 280 << 12 times 10 still fits in an int.
        return (200 << 12) * 10 / 36;
    }

    static int initLabelGap()
    {
        return 409;
    }

    static int initBarHeight()
    {
        return 1024;
    }

    static int initBarGap()
    {
        return 1024;
    }

    static int initTallRow()
    {
        return (130 << 12) * 10 / 36;
    }

    static int initWideRow()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initSideRow()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initMidRow()
    {
        return (200 << 12) * 10 / 36;
    }

    static int initEdgeRow()
    {
        return (150 << 12) * 10 / 36;
    }

    static int initShortRow()
    {
        return 4096;
    }

    static int initLongRow()
    {
        return 8192;
    }

    static int initPadRow()
    {
        return (280 << 12) * 10 / 36;
    }

    static int initGapRow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initLowRow()
    {
        return (90 << 12) * 10 / 36;
    }

    static int initHighRow()
    {
        return (220 << 12) * 10 / 36;
    }

    static int initRowTall()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initRowWide()
    {
        return (240 << 12) * 10 / 36;
    }

    static int initRowShort()
    {
        return (80 << 12) * 10 / 36;
    }

    static int initRowMid()
    {
        return (280 << 12) * 10 / 36;
    }

    static int initNearRow()
    {
        return (120 << 12) * 10 / 36;
    }

    static int initFarRow()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initTopRow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initBottomRow()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initLeadRow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initTrailRow()
    {
        return (280 << 12) * 10 / 36;
    }

    static int initTailStart()
    {
        return (120 << 12) * 10 / 36;
    }

    static int initTailWide()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initTailNarrow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initTailShort()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initHold()
    {
        return (150 << 12) * 10 / 36;
    }

    static int initGapWide()
    {
        // 12288 is 3.0 in the 4096 fixed-point scale.
        return 12288;
    }

    static int initCruise()
    {
        return 4096;
    }

    static int initSpacing()
    {
        return 4096;
    }

    static int initMargin()
    {
        return (60 << 12) * 10 / 36;
    }

    static int initOffsetScale()
    {
        // 9102 is about 2.22 in the 4096 fixed-point scale.
        return 9102;
    }
}
