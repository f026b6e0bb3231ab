import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and the helper shown are static, so all instances of this canvas share one game
 * state. Many values use a 12-bit fixed-point scale where 4096 stands for 1.0, as the << 12 shifts
 * below show.
 */
public final class GameScreen extends BaseCanvas implements AnimationTable {
    private static int screenState;
    static int activeCommand;
    private static int activeScreen;
    private static boolean paused;
    private static boolean confirmed;
    private static int frameCount2;
    private static int elapsedTicks;
    /**
     * Never assigned on its own; the backBuffer initializer below stores the 348x240 mutable image
     * here as a side effect, so backBuffer draws into this image.
     */
    private static Image spriteSheet;
    // Off-screen buffer the frame is drawn into before it is shown
    private static Graphics backBuffer = (spriteSheet = Image.createImage(348, 240)).getGraphics();
    private static int[] hiddenTiles;
    static int blendDepth;
    private static int pendingAction;
    private static int phaseFlags;
    private static int pendingCount;
    private static int cursor;
    private static int energy;
    private static int score;
    private static int skipCount;
    private static int cursorX2;
    private static int cursorY;
    private static boolean soundOn;
    private static int lastSelection = -1;
    private static int currentSelection = -1;
    private static String[] labelTexts;
    /**
     * 1.0 on the 4096 scale; blinkPeriod below is 819/4096, just under 0.2.
     */
    private static int fixedOne = 4096;
    private static int blinkPeriod = 819;
    private static int holdTimer;
    private static boolean blinkOn;
    private static short[] cellValues;
    private static int cursor2;
    private static int cellCount;
    private static short[] savedCursors;
    private static int defaultAction;
    private static int focusIndex;
    private static int menuCount;
    private static int careerStage;
    private static byte[] drivingSave;
    private static byte[] careerData;
    private static int cursorIndex;
    private static int[] buttonIdsA = {221, 222, 224, 219, 223, 220};
    static int currentSlot;
    private static int fadeAlpha;
    private static int elapsedMs;
    private static boolean isPlaying;
    /**
     * 2048 is 0.5 on the 4096 = 1.0 scale.
     */
    private static int halfUnit = 2048;
    private static String message;
    private static String pendingText;
    private static int lineHeight;
    private static int colSkip;
    private static int pixelRow;
    private static int gap;
    private static int baseTileSize = BaseCanvas.UNIT << 1;
    private static String titleText;
    private static boolean hasExtraLayer;
    private static boolean gameOver2;
    private static String nameText;
    private static String headerText;
    private static boolean bonusActive;
    private static int[] buttonIds = {51, 49, 62, 58, 59, 94, 69};
    private static int[] offsetTable = {17, 19, 50, 30, 31, 32, 7};
    private static int listOffset = 0;
    private static int maxMenuItems = 4;
    private static int highlightRow = 0;
    private static int lastTab = 0;
    private static boolean debugMode = false;
    private static int[] dirDeltaX = {7, 6};
    private static int[] buttonLayout = {14, 15};
    private static boolean autoAdvance;
    private static int[] cursorPositions2;
    private static int pageStart;
    private static int pageEnd;
    private static String captionA;
    private static String attackText;
    private static String captionB;
    private static String hudLabelD;
    private static String captionC;
    private static String hudLabelF;
    private static String armorText;
    private static int frameTick;
    private static int frameTickB;
    private static int frameTickC;
    private static int cameraX = 0;
    private static int cameraY = 4;
    private static int[] carIdList = {339, 340, 341, 343, 342, 344};
    private static int[] actionIds = {20, 21, 24, 23, 25, 28};
    /**
     * Entries are -1 or 0..5. A -1 read from here throws ArrayIndexOutOfBoundsException if it is
     * used as an index without a check.
     */
    private static int[] dirTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
    private static boolean musicOn;
    private static int fromIndex;
    private static int level;
    private static int fromSprite;
    private static int currentSelection2;
    private static boolean hasBonus;
    private static boolean wobbling;
    private static int fieldX = 0;
    /**
     * 1228/4096 is about 0.3 on the 4096 = 1.0 scale.
     */
    private static int holdTicks = 1228;
    private static int cooldown2;
    private static int cursorRow;
    private static int armor;
    private static int ammo;
    private static int[] costTable = {100, 80, 60};
    private static int bossHp;
    private static int bossMaxHp;
    private static boolean compactView;
    private static int[] codeTable = {15, 17, 18, 417};
    private static boolean hasSaved;
    private static int helpPage;
    private static int[] bonusIds = {421, 422};
    private static int[] colorPalette = {425, 426, 428, 430, 432, 434, 435, 437, 438, 439, 441, 442, 444, 445, 447, 449, 451, 453,
            455, 456, 457, 458, 459, 460, 462, 464, 466, 468, 469, 470, 472, 473, 474, 475, 476, 481, 484, 485, 488,
            491, 492, 495, 496, 497, 498, 501, 502, 503, 506, 509, 512, 513, 514, 517, 518, 519, 520, 521};
    private static int palIndex;
    private static int palOffset;
    private static String appVersion;
    private static int[] moveDeltaX = {1, 6, 2, 3, 7, 9};
    private static int[] actionCodes = {-1, 9, 34, 35, 8, 7};
    private static int actionCode;
    private static int hitCount = 0;
    private static int[] dropChances = {87, 133, 90, 91};
    /**
     * These three are evenly spaced at 0.5, 1.0 and 1.5 on the 4096 = 1.0 scale.
     */
    private static int milestoneLow = 2048;
    private static int milestoneMid = 4096;
    private static int milestoneHigh = 6144;
    private static int levelIndex;
    private static int displayedScore;
    private static int animProgress;
    private static boolean hasNewRecord;
    private static int defaultZoom = 4096;
    private static int cameraZoom;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * 16384 is 4.0 on the 4096 = 1.0 scale.
     */
    private static int cycleLength = 16384;
    private static int cyclePhase;
    private static int phase;
    private static boolean bonusUnlocked;
    /**
     * 120 degrees in BaseCanvas angle units, where FULL_ANGLE is one full turn.
     */
    private static int cullLimit = 120 * BaseCanvas.FULL_ANGLE / 360;
    private static short[][] heightMap;
    private static int[][] cellFlags;
    private static int[][][] layerMap;
    private static short[][] collisionMap;
    private static short[] doorTable;
    private static short[] shortBuffer;
    private static byte[][][] levelTiles;
    private static short[] cellFlags2;
    private static short[][] enemyTable;
    private static short[] pointTable;
    private static short[] chestTable;
    private static byte[][] cellCodes;
    private static byte[] laneCounts;
    private static short[] dotOffsets;
    private static short[][] fieldCells;
    private static short[][] costTable2;
    private static byte[][] byteTable;
    private static byte[][] saveIndex;
    private static int[][][] laneData;
    private static short[] bossTable;
    private static short[][] eventTable;
    private static short[][] frameTable;
    private static short[] hintTable;
    /**
     * Degree values are multiplied by FULL_ANGLE before dividing by 360. Dividing first would
     * truncate, since 1 / 360 is 0 in integer math.
     */
    private static int barWidth = 65 * BaseCanvas.FULL_ANGLE / 360;
    static final int angleStep = 35 * BaseCanvas.FULL_ANGLE / 360;
    private static int topBarHeight = 20 * BaseCanvas.FULL_ANGLE / 360;
    static final int angleUnit = 2 * BaseCanvas.FULL_ANGLE / 360;
    static final int singleMargin = 1 * BaseCanvas.FULL_ANGLE / 360;
    /**
     * These are blank finals. Java requires each one to be assigned exactly once in the static
     * block below, so adding or dropping an assignment there breaks compilation.
     */
    static final int centerX2;
    static final int centerY2;
    static final int keyCodeLeft;
    static final int gridColumns;
    static final int keyCodeFire;
    static final int largeStep;
    static final int ENTRY_LIMIT;
    static final int startOffset;
    static final int endOffset;
    static final int maxWidth;
    static final int showLabel;
    static final int fixedSpeed;
    private static int[] cellStates;
    private static int lapStart;
    private static int lapLength;
    private static int maxDistance;
    static final int fixedDelay;
    static final int[][] presetTable;
    static final int marginLarge;
    static final int marginMedium;
    static final int marginSmall;
    static final int gridRows2;
    static final int[] opacityTable;
    private static int accelStep;
    private static int brakeStep;
    private static int decelStep;
    private static int halfWidth;
    private static int quarterWidth;
    private static int slideLimit;
    private static int gripLimit;
    private static int gripStep;
    static final int fixedForty;
    static final int ROW_LIMIT;
    private static int screenWidth;
    private static int screenHeight;
    static final int centerX;
    private static int trackLength;
    private static int trackWidth;
    private static int segmentCount;
    private static int segmentIndex;
    private static int[] segmentOffsets;
    private static int limitTime;
    private static RenderObject playerModel;
    private static boolean playerVisible;
    private static boolean playerLocked;
    private static int playerX;
    private static int playerY;
    private static int playerZ;
    private static int playerAngle;
    static int playerSpeed;
    static int playerGear;
    static int playerLap;
    private static int steerInput;
    private static int throttleInput;
    private static int[] gearRatios;
    private static int rpm;
    private static int rpmTarget;
    private static int rpmLimit;
    private static int[] lapTimes;
    private static int bestLap;
    static int raceTime;
    private static int countdown;
    private static int[] opponentX;
    private static int opponentCount;
    private static int opponentIndex;
    private static int leaderIndex;
    private static int[] opponentY;
    private static int positionRank;
    private static int finishOrder;
    private static int finishCount;
    private static int[] opponentSpeed;
    private static int nitroLevel;
    static final int STATE_IDLE;
    static final int STATE_ACTIVE;
    static final int STATE_DONE;
    static final int STATE_FAILED;
    static final int STATE_WAIT;
    static final int EMPTY_MARK;
    static final int STATE_HIDDEN;
    private static int stateTimer;
    static int raceState;
    static int prevRaceState;
    static int nextRaceState;
    private static int[] stateDurations;
    static int selectedCar;
    private static int selectedColor;
    static int selectedTrack;
    private static int minSpeed;
    private static int maxSpeed;
    static int difficulty;
    private static int prizeMoney;
    private static int totalMoney;
    private static int upgradeLevel;
    private static int upgradeCost;
    private static boolean upgradeBought;
    static boolean careerMode;
    private static int careerRound;
    private static int careerPoints;
    private static int raceCount;
    private static int raceIndex;
    private static byte[] carStats;
    private static byte[] carUpgrades;
    private static String[] carNames;
    private static byte[] trackUnlocked;
    private static byte[] carUnlocked;
    private static byte[] trackRecords;
    private static String[] trackNames;
    private static String[] menuItems;
    private static byte[] settingsData;
    private static byte[] recordData;
    private static int[] highScores;
    static int recordIndex;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuTop;
    private static int menuLines;
    private static int textScroll;
    private static int textLines;
    private static int textWidth;
    private static int textHeight;
    private static int textTimer;
    private static int textPage;
    private static byte[][] textBlocks;
    private static int[][] lineBreaks;
    private static byte[] fontWidths;
    private static int[] fontOffsets;
    private static byte[] fontData;
    private static int[] cursorPositions;
    private static int fontHeight;
    private static boolean textDirty;
    private static boolean textCentered;
    private static boolean textWrapped;
    private static int textColor;
    private static short[][] glyphRects;
    private static int numberWidth;
    private static int numberHeight;
    private static StringBuffer textBuffer;
    private static String timeText;
    private static String lapText;
    private static String positionText;
    private static String speedText;
    private static String moneyText;
    private static int bonusHigh;
    private static int bonusLow;
    private static int boostMax;
    private static int boostDecay;
    private static int boostLevel;
    private static int boostTimer;
    static int boostCount;
    private static boolean boosting;
    private static int[] columnsA;
    private static int[] laneWidths2;
    private static int laneIndex;
    private static int targetLane;
    private static int laneOffset;
    private static int laneShift;
    private static byte[] eventTypes;
    private static int[] touchX;
    private static int[] touchY;
    private static int activeCount;
    private static long lastTouchTime;
    private static boolean flagE;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean downPressed;
    private static boolean bottomArrowAnim;
    private static boolean downHeld;
    private static boolean blinkA;
    private static boolean blinkB;
    private static boolean button3Held;
    private static boolean button4Held;
    private static int blinkCount;
    private static boolean blinkState;
    private static boolean crashed;
    private static int counterG;
    private static int[] bufferY;
    private static int counterH;
    private static int button1OffsetY;
    private static int button1OffsetX;
    private static int rightButtonX;
    private static int button2OffsetX;
    private static int button3OffsetY;
    private static int button3OffsetX;
    private static int button4OffsetY;
    private static int button4OffsetX;
    private static int softKeyLeftX;
    private static int softKeyRightX;
    private static int softKeyY;
    private static byte[] keyStates;
    private static byte[] prevKeyStates;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyFire;
    private static boolean keyAny;
    private static int[] skidMarksX;
    private static int[] skidMarksY;
    private static int[][][] sceneryPoints;
    private static byte[][] sceneryTypes;
    private static boolean sceneryLoaded;
    private static int sceneryCount;
    private static int sceneryStart;
    private static int sceneryEnd;
    private static int horizonY;
    private static int horizonOffset;
    private static int skyOffset;
    private static boolean nightMode;
    private static short[][][] roadPolygons;
    private static int[] roadColors;
    private static int roadLeft;
    private static int roadRight;
    private static int roadTop;
    private static int roadBottom;
    private static int roadCurve;
    private static int roadPitch;
    private static int roadYaw;
    private static short[] curveTable;
    private static int curveIndex;
    private static boolean curveReversed;
    static RenderObject trackModel;
    static final int fixedScaleU;
    private static int fixedEight;
    private static int viewAngle;
    private static int viewDistance;
    private static int viewHeight;
    private static short[] depthTable;
    private static boolean shadowsOn;
    private static RenderObject shadowModel;
    private static boolean shadowVisible;
    private static int shadowX;
    private static int shadowY;
    private static short[] projectedX;
    private static int[] screenXs;
    private static int[] screenYs;
    private static short[] projectedY;
    private static short[] projectedZ;
    private static int[] clipLeft;
    private static int[] clipRight;
    private static int[] clipTop;
    private static int clipCount;
    private static int clipIndex;
    private static int stateEp;
    private static int fixedHalfTwo;
    private static int fixedHalfOne;
    static int camX;
    static int camY;
    static int camZ;
    static int camYaw;
    static int camPitch;
    private static int startHeight;
    private static int endHeight;
    private static int maxHeightPx;
    private static int angleStep2;
    private static int halfMaxHeight;
    private static int[][][] waypoints;
    public static int waypointCount;
    public static int waypointIndex;
    private static byte[] waypointFlags;
    private static int aiTarget;
    private static int aiTimer;
    private static boolean aiEnabled;
    private static String statusText;
    private static Image[] carImages;
    private static SpriteFrame[] wheelFrames;
    static SpriteFrame[] carFrames;
    static SpriteFrame[] effectFrames;
    private static boolean effectsOn;
    static int effectCount;
    private static int effectIndex;
    private static int effectX;
    private static int effectY;
    static int smokeCount;
    static int sparkCount;
    private static int smokeTimer;
    private static int sparkTimer;
    static int dustCount;
    static int dustX;
    static int dustY;
    private static int flashTimer;
    private static int flashColor;
    private static int shakeTimer;
    private static int shakeAmount;
    static int shakeX;
    private static int shakeDecay;
    static int shakeY;
    static int hudX;
    static int hudY;
    private static int[] hudOffsets;
    private static short[] hudRects;
    private static int[] hudColors;
    private static Image[] hudImages;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudAlpha;
    private static int hudMode;
    private static Image[][] iconImages;
    static int iconCount;
    static int iconIndex;
    private static int iconTimer;
    static byte iconType;
    private static short[] iconRects;
    static int mapX;
    static int mapY;
    static int mapScale;
    static int[] mapPoints;
    private static int[] mapColors;
    static byte[] mapData;
    private static int[] mapXs;
    private static int[] mapYs;
    static int[] carPositionsX;
    static int[] carPositionsY;
    private static int[][] carVertices;
    private static int[][] carFaces;
    private static int[][] carNormals;
    private static int[][] carColors;
    private static int[][] wheelVertices;
    private static int[][] wheelFaces;
    private static int[][] propVertices;
    private static int[][] propFaces;
    private static int[][] signVertices;
    private static int[][] signFaces;
    static int[][][] modelVertices;
    private static int[][][] modelFaces;
    private static int[][] modelColors;
    private static int[][][] transformedVertices;
    private static int[][] transformedColors;
    private static int[][][] sortedFaces;
    private static int[][] faceDepths;
    private static int[] faceOrder;
    static int[] rotationX;
    static int[] rotationY;
    static int[] rotationZ;
    static int[] positionX;
    static int[] positionY;
    static int[] positionZ;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] tanTable;
    private static int[] sqrtTable;
    private static short[] atanTable;
    private static TrackNode[][] nodeGrid;
    private static int nodeCount;
    private static int[] nodeX;
    private static int[] nodeY;
    private static int[] nodeZ;
    private static int[] nodeAngle;
    private static int[] nodeWidth;
    private static int[] nodeFlags;
    private static int nodeIndex;
    private static int[] nodeLinks;
    private static short[][][] sectionShapes;
    private static short[][] sectionBounds;
    private static int sectionCount;
    private static int[] sectionStarts;
    private static int[][] sectionColors;
    private static byte[] sectionTypes;
    private static int sectionIndex;
    private static int[] barrierLeft;
    private static int[] barrierRight;
    private static int[] barrierTypes;
    static byte[] surfaceTypes;
    static int surfaceIndex;
    private static int surfaceTimer;
    private static byte[] soundData;
    private static short[] soundLengths;
    static short[] soundIds;
    private static byte[] musicData;
    private static byte[] musicTracks;
    static int[] volumeLevels;
    static byte[] soundFlags;
    private static int tickCount;
    private static int lastTick;
    private static int frameDelta;
    private static int frameRate;
    private static int frameAccum;
    private static int loadStep;
    private static int loadTotal;
    private static int loadProgress;
    private static int loadPhase;
    private static int resultIndex;
    private static int resultTimer;
    private static int resultScroll;
    private static int rewardMoney;
    private static int rewardPoints;
    private static int rewardIndex;
    private static int replayIndex;
    private static int replayLength;
    private static int[] replayFrames;
    private static int replayX;
    private static int replayY;
    private static int replayAngle;
    private static int replaySpeed;
    static TrackNode startNode;
    static TrackNode[] checkpoints;
    private static int[] checkpointTimes;
    private static int checkpointIndex;
    private static int checkpointCount;
    static int lapCount;
    private static int lapIndex;
    static boolean raceFinished;
    private static boolean raceStarted;
    private static int finishTimer;
    static int finishPosition;
    private static boolean[] carsFinished;
    private static int[] carLaps;
    private static byte[] carStates;
    private static boolean[] carsActive;
    static int[] carProgress;
    static SpriteFrame arrowFrame;
    private static int[] arrowOffsets;
    private static boolean introDone;
    private static int introTimer;
    private static int introStep;
    static int introScene;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogTimer;
    private static int dialogLine;
    private static int dialogLines;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static int popupType;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] optionValues;
    private static int[] optionLimits;
    private static int optionIndex;
    private static boolean optionsChanged;
    private static int loadingStage;
    private static int loadingTimer;
    private static boolean loadingDone;
    private static Image splashImage;
    private static int splashX;
    private static int splashY;
    private static int splashTimer;
    private static int splashAlpha;
    static int storeIndex;
    private static int storeScroll;
    static int[] storePrices;
    private static short[][] storeItems;
    private static int pauseIndex;
    private static int pauseTimer;
    private static int confirmIndex;
    private static int confirmTimer;
    private static int exitTimer;
    static boolean exitRequested;
    private static int gameTimer;
    private static boolean endingShown;
    private static boolean hasTrophy;
    private static int[] savedState;

    static {
        // 300 << 12 is 300.0 in 12-bit fixed point, then scaled by 10/36, giving 1228800 * 10 / 36
        // = 341333. Multiplying by 10 before the divide keeps the fraction, and the intermediate
        // 12288000 stays well inside int range.
        centerX2 = (300 << 12) * 10 / 36;
        centerY2 = (80 << 12) * 10 / 36;
        int fullAngle;
        // This is a full turn divided by twice VIEW_HALF, in 12-bit fixed point. The shift happens
        // before the divide so the quotient keeps 12 fractional bits.
        keyCodeLeft = ((fullAngle = BaseCanvas.FULL_ANGLE) << 12) / (BaseCanvas.VIEW_HALF << 1);
        // This and the next five are tenths of UNIT: 0.1, 0.8, 1.2, 1.7, 0.6 and 0.1 of it. Each
        // multiplies before dividing so small fractions are not lost.
        gridColumns = BaseCanvas.UNIT / 10;
        keyCodeFire = (BaseCanvas.UNIT << 3) / 10;
        largeStep = BaseCanvas.UNIT * 12 / 10;
        ENTRY_LIMIT = BaseCanvas.UNIT * 17 / 10;
        startOffset = BaseCanvas.UNIT * 6 / 10;
        endOffset = BaseCanvas.UNIT / 10;
        // 320.0 scaled by 10/36 gives 1310720 * 10 / 36 = 364088. showLabel uses the same
        // conversion for 200.
        maxWidth = (320 << 12) * 10 / 36;
        showLabel = (200 << 12) * 10 / 36;
        fixedSpeed = 22755;
        cellStates = new int[]{65280, 16711680, 16711680, 16711680};
        // lapLength reads lapStart, so lapStart must be assigned first; it is not final, and
        // reading it earlier would see 0. The worked values are 170666 - 56888 = 113778, with each
        // term truncated separately before subtracting.
        lapStart = (50 << 12) * 10 / 36;
        lapLength = (150 << 12) * 10 / 36 - lapStart;
        maxDistance = (50 << 12) * 10 / 36;
        fixedDelay = 5688;
        presetTable = new int[][]{{10649185, 12226669, 1, 4, 30, 90, -10, 97, 10},
                {3685657, 5330215, 2, 7, 30, 80, -20, 94, -10}, {5263440, 4210752, 0, -1, 30, 100, 0, 100, 0},
                {8691364, 12832206, 3, 1, 30, 100, 0, 100, 0}, {10649185, 12226669, 4, 4, 30, 90, -10, 97, 10},
                {3436411, 5928572, 5, 10, 30, 100, 0, 100, 0}};
        marginLarge = 19 * BaseCanvas.FULL_ANGLE / 360;
        marginMedium = 10 * BaseCanvas.FULL_ANGLE / 360;
        marginSmall = 5 * BaseCanvas.FULL_ANGLE / 360;
        gridRows2 = 1 * BaseCanvas.FULL_ANGLE / 360;
        opacityTable = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100};
        accelStep = BaseCanvas.toAngle(450 * -(BaseCanvas.RANGE >> 2));
        brakeStep = BaseCanvas.UNIT * 10 / 35;
        decelStep = BaseCanvas.UNIT / 4;
        halfWidth = BaseCanvas.UNIT >> 1;
        quarterWidth = BaseCanvas.UNIT >> 3;
        slideLimit = 4096;
        gripLimit = 3 * BaseCanvas.FULL_ANGLE / 360;
        gripStep = 6 * BaseCanvas.FULL_ANGLE / 360;
        fixedForty = 1638;
        ROW_LIMIT = 1024;
        // These must equal the 348x240 image created for backBuffer. centerX is derived from
        // screenWidth, so it has to be assigned after it: 348 / 2 = 174.
        screenWidth = 348;
        screenHeight = 240;
        centerX = 0 + screenWidth / 2;
        int[] speedSteps = {1638, 1228, 819};
        limitTime = 12288;
        STATE_IDLE = 4096;
        STATE_ACTIVE = 2048;
        STATE_DONE = 3072;
        STATE_FAILED = 8192;
        STATE_WAIT = 4096;
        EMPTY_MARK = 6144;
        // 8000 << 12 is 32768000, and dividing by 1000 gives 32768, which is 8.0 on the 4096 = 1.0
        // scale. Shifting before dividing keeps the fractional part of 8000/1000.
        STATE_HIDDEN = (8000 << 12) / 1000;
        minSpeed = 40;
        maxSpeed = 100;
        cursorPositions = new int[]{7, 9, 13, 15, 16};
        bonusHigh = 2727;
        bonusLow = 1363;
        boostMax = 4096;
        boostDecay = 204;
        columnsA = new int[]{1638, 819, 409};
        laneWidths2 = new int[]{25 * BaseCanvas.FULL_ANGLE / 360, 35 * BaseCanvas.FULL_ANGLE / 360, 40 * BaseCanvas.FULL_ANGLE / 360};
        // The event and touch buffers share a fixed capacity of 1024 entries and start empty with
        // activeCount at 0. Nothing in this block grows them.
        eventTypes = new byte[1024];
        touchX = new int[1024];
        touchY = new int[1024];
        activeCount = 0;
        lastTouchTime = 0L;
        flagE = false;
        flagF = false;
        flagG = false;
        flagH = false;
        flagI = false;
        flagJ = false;
        flagK = false;
        flagL = false;
        downPressed = false;
        bottomArrowAnim = false;
        downHeld = false;
        blinkA = false;
        blinkB = false;
        button3Held = false;
        button4Held = false;
        crashed = false;
        counterG = 0;
        bufferY = new int[350];
        counterH = 0;
        button1OffsetY = 0;
        button1OffsetX = 0;
        rightButtonX = 0;
        button2OffsetX = 0;
        button3OffsetY = 0;
        button3OffsetX = 0;
        button4OffsetY = 0;
        button4OffsetX = 0;
        fixedScaleU = 12288;
        fixedEight = 45 * BaseCanvas.FULL_ANGLE / 360;
        stateEp = 0;
        fixedHalfTwo = 1638;
        // This is half of fixedHalfTwo: 1638 >> 1 = 819.
        fixedHalfOne = 1638 >> 1;
        // These heights are in 12-bit fixed point, 138.0 and 280.0. halfMaxHeight is derived from
        // maxHeightPx and must be assigned after it: (280 << 12) / 2 = 573440, which is 140.0.
        startHeight = 138 << 12;
        endHeight = 280 << 12;
        maxHeightPx = 280 << 12;
        angleStep2 = 67 * BaseCanvas.FULL_ANGLE / 360;
        halfMaxHeight = maxHeightPx / 2;
        // introDone and hasTrophy start true while endingShown starts false. savedState stays null
        // until it is assigned.
        introDone = true;
        endingShown = false;
        hasTrophy = true;
        savedState = null;
    }

    // Switches to the given screen and marks the change as pending
    private static void requestScreen(int value) {
        // paused is set on every call, even when value equals the current activeScreen. The value
        // is stored without any range check.
        activeScreen = value;
        paused = true;
    }
}
