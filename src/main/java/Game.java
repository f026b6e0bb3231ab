import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: every scene, the race and their helpers. Every field and helper is static, so all
 * instances of this canvas share one game state, every drawing method shares one camera, one
 * selection and one text buffer, and only one race can be active at a time. Many values use a
 * 12-bit fixed-point scale where 4096 stands for 1.0, as the << 12 shifts below show.
 *
 * Each scene is a static method called with 0 = enter, 1 = update, 2 = paint, 3 = leave. Scene data
 * persists across calls until the scene's leave resets part of it, and scenes pass data through
 * these fields, for example pendingAction before switching to 11 or 12.
 *
 * runLoadPhase fills the race-level state in numbered phases and unloadLevel releases it;
 * loadTrackRecord replaces the tables of the previous level, and loadLevel rebuilds the per-race
 * state for the entry at currentIndex. A shared countdown drives blinking and phase changes.
 */
public final class Game extends GameCanvas implements AnimationTable {

    private static int previousSceneId;

    /**
     * Selects the case run by handleState; ids without a case do nothing.
     */
    static int sceneId;
    private static boolean stateFlag;
    private static int[] stateValues;
    private static int returnState;
    private static int selectedCell;
    /**
     * Indexed by scene id and allocated with 53 entries in scene 1.
     */
    private static short[] savedCursors;
    private static int returnSceneId;
	/** Index of the focused menu item */
	private static int focusIndex;
    private static byte[] drivingSave;
    private static byte[] careerData;
    private static int[] hintTextIds = {221, 222, 224, 219, 223, 220};
    static int playerCarRecord;
    private static String statusText;
    private static int[] mainMenuTextIds = {51, 49, 62, 58, 59, 94, 69};
    private static int[] mainMenuScenes = {17, 19, 50, 30, 31, 32, 7};
    private static int listOffset = 0;
    private static int maxMenuItems = 4;
    private static int highlightRow = 0;
    private static int mainMenuReturnRow = 0;
    private static boolean menuMusicStarted = false;
    private static int[] menuNoYesTextIds = {7, 6};
    private static int[] raceNoYesTextIds = {14, 15};
    private static boolean fromMyCars;
    private static int[] messageTextIds;
    private static int messageTitleId;
    private static int messageNextScene;
    private static String titleText;
    private static int quickRaceTrackCount;
    private static int[] labelIds = {339, 340, 341, 343, 342, 344};
    private static int[] rowIds = {20, 21, 24, 23, 25, 28};
    private static int[] neighborTable = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
    private static boolean usesObjectiveCar;
    private static int[] percentSteps = {100, 80, 60};
    private static int tuningCategory;
    private static boolean compactView;
    private static int[] resultIds = {15, 17, 18, 417};
    private static boolean hasSaved;
    private static int pausedSceneId;
    private static boolean pendingConfirm;
    private static boolean settingsChanged;
    private static byte[][] stageKinds;
    private static short[] maskTable;
    private static short[][] layoutTable;
    /**
     * Multiplying before dividing keeps precision. If FULL_ANGLE were 1024, this gives 2048 / 360 =
     * 5, while 1024 / 360 * 2 would give 4.
     */
    static final int BOTTLE_OFFSET = 2 * FULL_ANGLE / 360;
    static int GRID_W;
    static int GRID_H;
    static int GRID_X;
    private static int[] lapData;
    static boolean forceRedraw;
    private static int ownedCarMask;
    private static byte[] raceTrackSlots;

    /**
     * Selects a sub-table of {@link #trackEventTable}.
     */
    private static byte[] raceTrackTypes;

    /**
     * Selects a row of the trackEventTable sub-table.
     */
    private static byte[] raceEvents;
    private static String[] raceTypeNames;
    private static String[] raceTypeDescriptions;
    private static byte[] raceEventTypes;
    private static byte[] raceCarRecords;
    static int currentIndex;
    private static int seriesRaceCount;
    private static int championshipRace;
    private static int challengeGroup;
    private static int challengeStage;
    private static int challengeObjective;

    /**
     * 0 quick race, 1 championship, 2 challenge, 3 special tracks. It also picks how the rivals'
     * cars are chosen: by the track's car category in mode 0, by meetsRequirements in mode 2, and
     * from the whole group otherwise.
     */
    private static int gameMode;
    private static boolean cheatEnabled;

    /** When set, the left page arrow is animated. */
    private static boolean button1Held;

    /** When set, the right page arrow is animated. */
    private static boolean button2Held;
    private static int upArrowX;
    private static int upArrowY;
    private static int downArrowX;
    private static int downArrowY;
    private static int careerCar;
    private static int careerMoney;
    private static byte[] completionFlags;
    private static byte[] careerExtraBytes;
    private static boolean finished;
    private static int[] trackRecordTimes;
    private static int[] bestTimes;
    private static int[][][] careerGrid;
    private static byte[][] carUpgradeStates;
    private static boolean timerRunning;
    static boolean exitRequested;
    private static Image[] resourceImages;
    private static Sprite[] widgets;
	/** Animators for each visual elements */
	static Sprite[] sprites;
    private static boolean dirty;
    static int[][][] trackEventTable;
    private static int[] offsets;

    /** The player's car. */
    static Racer playerCar;
    private static int playerCarPaint;
    private static boolean levelLoaded;
    private static int frameSeconds;
    private static boolean raceWon;
    private static boolean showPanelBadge;
	private static boolean optionFlag;
	private static boolean blinkOn;
	private static String pendingText;
	private static int[] menuItemIds = {51, 49, 62, 58, 59, 94, 69};
	private static int[] careerHubTextIds = {339, 340, 341, 343, 342, 344};
	private static int[] careerHubScenes = {20, 21, 24, 23, 25, 28};
	// four neighbours (one per direction) for each of the six cursor positions
	private static int[] careerHubNeighbours = {-1, 1, -1, 3, 0, 2, -1, 4, 1, -1, -1, 5, -1, 4, 0, -1, 3, 5, 1, -1, 4, -1, 2, -1};
	private static boolean firstCareerVisit;
	private static int[] specialIds = {15, 17, 18, 417};
	private static int[] slotOrder = {1, 6, 2, 3, 7, 9};
	private static short[] groupCarCounts;
	private static short[][] championshipRaces;
    /**
     * The multiplication comes before the division, so only one truncation happens. A FULL_ANGLE of
     * 1024 gives 5 here and 2 for wallKickMinAngle, so wallKickMaxAngle need not be twice wallKickMinAngle.
     */
    static final int wallKickMaxAngle = 2 * GameCanvas.FULL_ANGLE / 360;
    static final int centerX;
	private static int[] workTable;
	static int unitTypeCount;
	static int heightLevel;
	static int recordSize;
	static int textBase;
	static int spawnTotal;
	static int championshipIndex;
	private static int sameTypeIndex;
	private static int sameTypeCount;
	private static int touchAreaCount;
    static int activeCommand;
    private static int nextSceneId;
    private static boolean sceneChangePending;
    private static boolean sceneEntering;
    private static int sceneFrameCount;
    private static int sceneTimeMs;
    /**
     * Never assigned on its own; the backBuffer initializer below stores the 348x240 mutable image
     * here as a side effect, so backBuffer draws into this image.
     */
    private static Image spriteSheet;
    // Off-screen buffer the frame is drawn into before it is shown
    private static Graphics backBuffer = (spriteSheet = Image.createImage(348, 240)).getGraphics();
    static int[] sceneStack;
	/** Scene stack pointer */
	static int sceneStackDepth;
    /**
     * Set to 20 or 24 just before switching to scenes 11 and 12.
     */
    private static int pendingAction;
    private static int phaseFlags;
	/** Number of slots still waiting to be loaded */
	private static int loadStepIndex;
    /**
     * This is the slot scan position for steps 4 and 6, from 0 to 66.
     */
    private static int cursor;
    /**
     * This is the number of steps in the current phase.
     */
    private static int loadStepCount;
    /**
     * This is the progress total for the load, and it is 0 when init saw no phase bit.
     */
    private static int loadProgressTotal;
    /**
     * This progress count drives both the bar and the route trace.
     */
    private static int loadProgressCount;
    /**
     * These are the phase bits requested for this screen, copied at init.
     */
    private static int loadPhaseRequest;
    private static int sceneAfterLoad;
    /**
     * This becomes true once every phase has finished.
     */
    private static boolean loadingFinished;
   /**
    * -1 means no label on that soft key, and no touch response from it.
    */
   private static int rightSoftKeyLabel = -1;
    private static int leftSoftKeyLabel = -1;
    private static String[] labelTexts;
    /**
     * 1.0 on the 4096 scale; blinkPeriod below is 819/4096, just under 0.2.
     */
    private static int fixedOne = GameCanvas.UNIT;
	/** Blink period of the highlighted item (in fixed-point) */
	private static int blinkPeriod = 819;
	/** In fixed-point */
	private static int holdTimer;
    private static short[] cellValues;
    private static int cellCount;
	/** Number of items in the current menu */
	private static int menuCount;
    private static int careerStage;
    private static int soundEnabledFlags;
    private static int[] carStatLabelIds = {221, 222, 224, 219, 223, 220};
    private static int blinkHalfPeriod;
    private static int blinkCountdown;
    private static boolean isPlaying;
    /**
     * 2048 is 0.5 on the 4096 = 1.0 scale.
     */
    private static int halfUnit = 2048;
    private static String message;
    private static int lineHeight;
    private static int colSkip;
    private static int pixelRow;
    private static int gap;
    private static int baseTileSize = GameCanvas.UNIT << 1;
    private static boolean bootAssetsLoaded;
    private static String nameText;
    private static String headerText;
    private static boolean promptVisible;
    private static String firstStatCaption;
    private static String firstStatText;
    private static String secondStatCaption;
    private static String secondStatText;
    private static String thirdStatCaption;
    private static String thirdStatText;
    private static String recordCaption;
    /**
     * colorWindowStart is the index of the first visible slot and colorWindowSize is how many slots fit in the
     * window.
     */
    static int colorWindowStart = 0;
    private static int colorWindowSize = 4;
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
    /**
     * Read as ratios to rewardPercents[0], as in the reward scaling of scene 36.
     */
    private static int[] rewardPercents = {100, 80, 60};
    private static int swatchWindowStart;
    private static int[] optionTextIds = {15, 17, 18, 417};
    private static int optionRowCount;
    private static int[] titleBlockNoGapIds = {421, 422};
    private static int[] creditsNoGapIds = {425, 426, 428, 430, 432, 434, 435, 437, 438, 439, 441, 442, 444, 445, 447, 449, 451, 453,
            455, 456, 457, 458, 459, 460, 462, 464, 466, 468, 469, 470, 472, 473, 474, 475, 476, 481, 484, 485, 488,
            491, 492, 495, 496, 497, 498, 501, 502, 503, 506, 509, 512, 513, 514, 517, 518, 519, 520, 521};
    private static int creditsScrollY;
    private static int creditsFirstLine;
    private static String appVersion;
    private static int[] moveDeltaX = {1, 6, 2, 3, 7, 9};
    private static int[] actionCodes = {-1, 9, 34, 35, 8, 7};
    private static int raceSoundDelay = 0;
    private static int[] dropChances = {87, 133, 90, 91};
    /**
     * These three are evenly spaced at 0.5, 1.0 and 1.5 on the 4096 = 1.0 scale.
     */
    private static int milestoneLow = 2048;
    private static int milestoneMid = GameCanvas.UNIT;
    private static int milestoneHigh = 6144;
    static int playerPlace;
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

    /** Ranking display mode: 0 lists entries in order, 1 lists them by sorted id. */
    private static int phase;
    private static boolean bonusUnlocked;
    /**
     * 120 degrees in GameCanvas angle units, where FULL_ANGLE is one full turn.
     */
    private static int cullLimit = 120 * GameCanvas.FULL_ANGLE / 360;
    private static short[][] roadMarkings;
    private static int[][] carModels;
    private static int[][][] carGearTables;
    private static short[][] carRecords;
    private static short[] doorTable;
    private static byte[][][] levelTiles;
    private static short[] championshipRewards;
    private static short[] championshipNameIds;
    private static byte[][] cellCodes;
    private static byte[] challengeStageCounts;
    private static short[] dotOffsets;
    private static short[][] fieldCells;
    private static short[][] costTable2;
    private static byte[][] saveIndex;
    private static int[][][] challengeObjectives;
    private static short[] challengeGroupNameIds;
    static short[][] stageNameIds;
    private static short[][] upgradeItems;
    private static short[] upgradeCategoryNameIds;
    /**
     * Degree values are multiplied by FULL_ANGLE before dividing by 360. Dividing first would
     * truncate, since 1 / 360 is 0 in integer math.
     */
    private static int sharpBendAngle = 65 * GameCanvas.FULL_ANGLE / 360;
    static final int maxTurnAngle = 35 * GameCanvas.FULL_ANGLE / 360;
    private static int topBarHeight = 20 * GameCanvas.FULL_ANGLE / 360;
    static final int wallKickMinAngle = 1 * GameCanvas.FULL_ANGLE / 360;
    /**
     * These are blank finals. Java requires each one to be assigned exactly once in the static
     * block below, so adding or dropping an assignment there breaks compilation.
     */
    static final int wallKickMaxSpeed;
    static final int wallKickMinSpeed;
    static final int fullTurnPerViewWidth;
    static final int steerGainLow;
    static final int steerGainMid;


    // --- constants ---
    static final int steerGainHigh;
    static final int TURN_GAIN_SLOW;
    static final int turnGainMid;
    static final int turnGainFast;
    static final int steerSpeedHigh;
    static final int steerSpeedMid;
    static final int steerSpeedLow;
    private static int[] gradientColors;
    private static int fadeStart;
    private static int fadeLength;
    private static int fadeRange;
    static final int dodgeSideSpeed;
    static final int[][] presetTable;
    static final int marginLarge;
    static final int marginMedium;
    static final int marginSmall;
    static final int marginTiny;
    static final int[] rivalProfiles;
    private static int slowingCameraOffset;
    private static int cameraSettleStep;
    private static int speedingCameraStep;
    private static int slowingStepDivisor;
    private static int slowingStepScale;
    private static int shiftTiltTime;
    private static int shiftTiltAngle;
    private static int brakeTiltAngle;
    static final int bumpShakeTime;
    static final int RUMBLE_SHAKE_TIME;
    private static int screenWidth;
    private static int screenHeight;
    static int trackLength;
    private static int trackWidth;
    private static int segmentIndex;
    private static int[] segmentOffsets;
    private static int limitTime;
    private static SoundManager playerModel;
    private static boolean playerVisible;
    private static boolean playerLocked;
    static int playerX;
    static int playerY;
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
    static int opponentCount;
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
    static final int LAUNCH_PROGRESS_FULL;
    private static int stateTimer;
    static int raceState;
    static int prevRaceState;
    static int nextRaceState;
    private static int[] stateDurations;
    static int selectedCar;
    private static int selectedColor;
    static int selectedTrack;
    private static int nearMarkSegments;
    private static int farMarkSegments;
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
    private static byte[] trackUnlocked;
    private static byte[] carUnlocked;
    private static byte[] trackRecords;
    private static String[] trackNames;
    private static int[]        menuItems;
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
    private static int[] cheatKeySequence;
    private static int fontHeight;
    private static boolean textDirty;
    private static boolean textCentered;
    private static boolean textWrapped;
    private static int textColor;
    private static short[][] glyphRects;
    private static int numberWidth;
    private static int numberHeight;
    /**
     * A shared scratch buffer, emptied before reuse. Text taken from it must be drawn before the
     * next formatNumber or append.
     */
    private static StringBuffer textBuffer;
    private static String timeText;
    private static String lapText;
    private static String positionText;
    private static String speedText;
    private static String moneyText;
    private static int bonusHigh;
    private static int bonusLow;
    private static int boostMax;
    private static int missedStartBoost;
    private static int boostLevel;
    private static int boostTimer;
    static int boostCount;
    private static boolean boosting;
    private static int[] cameraTurnTimes;
    private static int[] cameraTurnLimits;
    private static int modeCenterY;
    private static int targetLane;
    private static int laneOffset;
    private static int laneShift;
    private static byte[] eventTypes;
    private static int[] touchX;
    private static int[] touchY;
    private static int touchEventCount;
    private static long lastTouchTime;
    private static boolean centerTapPending;
    private static boolean leftSoftKeyPending;
    private static boolean rightSoftKeyPending;
    private static boolean leftSoftKeyHeld;
    private static boolean rightSoftKeyHeld;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean leftArrowHeld;
    private static boolean downPressed;
    private static boolean bottomArrowAnim;
    private static boolean centerKeyHeld;
    private static boolean button3Held;
    private static boolean button4Held;
    private static int blinkCount;
    private static boolean blinkState;
    private static boolean crashed;
    private static int counterG;

    // --- camera / motion ---
    private static int[] touchAreas;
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
    static int horizonY;
    private static int horizonOffset;
    private static int skyOffset;
    private static boolean nightMode;
    private static short[][][] roadPolygons;
    private static int[] roadColors;
    private static int roadLeft;
    private static int roadRight;
    static int roadTop;
    static int roadBottom;
    private static int roadCurve;
    private static int roadPitch;
    private static int roadYaw;
    private static short[] curveTable;
    private static int curveIndex;
    private static boolean curveReversed;
    static SoundManager trackModel;
    static final int steerOffsetLimit;
    private static int steerDrawAngle;
    private static int viewAngle;
    private static int viewDistance;
    private static int viewHeight;
    private static short[] depthTable;
    private static boolean shadowsOn;
    private static SoundManager shadowModel;
    private static boolean shadowVisible;
    private static int shadowX;
    private static int shadowY;
	static int[] projectedX;
    private static int[] screenXs;
    private static int[] screenYs;
	private static int[] projectedY;
    static short[] projectedZ;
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
    private static int outlineViewDistance;
    private static int outlineFocalLength;
    private static int outlineTilt;
    private static int halfMaxHeight;
    private static int[][][] waypoints;
    public static int waypointCount;
    public static int waypointIndex;
    private static byte[] waypointFlags;
    private static int aiTarget;
    private static int aiTimer;
    static boolean aiEnabled;
    private static Image[] carImages;
    private static Sprite[] wheelFrames;
    static Sprite[] carFrames;
    static Sprite[] effectFrames;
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
    static int flyThroughPhase;
    static int labelShowTime;
    static int mapScale;
    static int[] mapPoints;
    private static int[] mapColors;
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
    private static Racer[][] nodeGrid;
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
    private static int[][] sectionBounds;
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
    static Racer startNode;
    static Racer[] checkpoints;
    private static int[] checkpointTimes;
    private static int checkpointIndex;
    private static int checkpointCount;
    static int lapLimit;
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
    static Sprite arrowFrame;
    private static int[] arrowOffsets;
    private static boolean speedInKmh;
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
    private static int gameTimer;
    private static boolean endingShown;
    private static int[] savedState;


    private static boolean raceReady;
    private static int backTarget;
    private static String captionText;
    private static String infoText;
    private static int totalPower;
    /** Value currently shown by the count-up on the briefing screen. */
    private static int countValue;
    private static boolean showRewardItem;
    /** Time each pair of track labels stays on screen (fixed point, 4096 = 1.0). */
    private static int labelDuration = GameCanvas.UNIT;
    private static int labelMarkerIndex;
    private static short[] gameModes;
    static int HUB_X;
    static int hoveredLane;
    private static int[] args;
    static int MODE_BASE;
    static int LEVEL_BASE;
    private static byte[] ownedCars;
    private static int npcCount;
    private static int matchN;
    private static int selectionMode;
    private static int[] slotValues;
    private static int[] slotTimes;
    private static int[] slotRanks;
    private static int[] slotLaps;
    private static int[] slotFlags;
    /** Target of the count-up. */
    private static int countTarget;
    /** Value the count-up started from. */
    private static int countStart;
    private static boolean focusedSub;
    private static boolean pendingUnlock;
    private static boolean pendingMatch;
    private static boolean pendingReward;
    private static int[] maskBits;
    private static boolean refreshOverlayDirty;
    static int pointObject;
    private static int add;
    static int flyoverSegment;
    static int segmentOffset;
    private static int startShineIdx;
    static int slot;
    static int markerStopOffset;
    static int markerTotal;
    static int flyoverSegmentCount;
    private static int[] chestTab;
    private static int[][] trackNameIds;
    private static int[] drawArgs;
    static Racer[] trackLabelMarkers;
    private static boolean levelPreloaded;
    private static int rank;
    private static boolean suspended;
    static int[] scoreTable;
    private static int[] panelFrameIds = {221, 222, 224, 219, 223, 220};
    /**
     * keyMapFrom and keyMapTo both hold seven entries.
     */
    private static int[] keyMapFrom = {51, 49, 62, 58, 59, 94, 69};
    private static int[] keyMapTo = {17, 19, 50, 30, 31, 32, 7};
    private static int[] arrowFrames = {14, 15};
    private static int scrollDelay;
    private static int scrollDirection;
    private static int initialValue = 0;
    private static int[] iconIds = {20, 21, 24, 23, 25, 28};
    private static int previousItem;
    private static int currentItem;
    private static int previousValue;
    private static int currentValue;
    private static boolean allUnlocked;
    private static int upgradeCategory;
    private static int scrollTop;
    private static int[] menuTextIds = {15, 17, 18, 417};
    private static int[] promptTextIds = {421, 422};
    private static int[] orderTable = {1, 6, 2, 3, 7, 9};
    private static int[] frameMap = {-1, 9, 34, 35, 8, 7};
    /**
     * 0 means write on the next update, a positive value counts down, and -1 means already written
     * this visit.
     */
    private static int saveDelay = 0;
    private static int[] iconFrames = {87, 133, 90, 91};
    private static boolean hintsShown;
    private static short[] raceData;
    private static short[] trackSlotTable;
    private static byte[] itemFlags;
    private static short[] maskData;
    static int maxTilt;
    static int tiltStep;
    static int limitX;
    static int limitY;
    static int depthLimit;
    private static int frameIndex;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int[] widthTable;
    private static int[] heightTable;
    private static int[] posXTable;
    private static int[] posYTable;
    static int roadSegments;
    static int roadLanes;
    private static int[] laneOffsets;
    private static boolean racingLineOn;
    private static int totalRaces;
    private static int totalWins;
    private static int totalPoints;
    private static String[] raceTrackNames;
    private static byte[] raceMapFrames;
    private static byte[] raceIconFrames;
    private static int finishPlace;
    private static int entryMode;
    private static byte[]       slotStates;
    private static int[] slotScores;
    private static String clockSeparator;
    private static String hundredthsSeparator;
    private static String thousandsSeparator;
    private static String hundredsSep;
    private static String decimalPoint;
    private static int[] bestLaps;
    private static int[] bestScores;
    private static int[] unlockCosts;
    private static int[] rewardTable;
    private static int baseScore;
    private static boolean levelRewardPending;
    private static boolean stageRewardPending;
    private static boolean recordSet;
    private static boolean replayPending;
    private static boolean unlockNoticePending;
    private static boolean menuLocked;
    private static boolean pauseRequested;
    private static boolean speedAlertsOn;
    private static int[] unlockMask;
    private static String textPackPath;
    static Sprite[] cachedSprites;
    static int selectedOption;
    static int optionCount;
    private static int[][] firstStatTextIds;
    private static int[][] secondStatTextIds;
    private static int[][] thirdStatValues;
    private static int[] splitTimes;
    private static boolean[] spriteLoadPending;
    private static int[] flagValues;
    private static byte[] soundLoadMarks;
    private static boolean[] cachedSpriteFlags;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewBottom;


	static final String SS_CAREER = "Real_Driving_Career";
	private static final byte MAX_SLOTS = 15;
	private static int skippedSlots;
	private static boolean resultShown;
	private static int unlockedCarMask;
	private static int unlockedTrackMask;
	static boolean autoSteer;
    private static int resultPanelKind;
    private static int resultValue;
    private static int duelClock;
    static int playerDuelClock;
    static int rivalDuelClock;
    static int duelTimeLimit;
    private static int brakeTestStart;
    private static int brakeTestStop;

    // --- data tables ---
    private static int[] brakeTestLimits;
    private static int brakeTestTime;
    private static int mode3Start;
    private static int mode3Goal;
    private static int[] mode3Limits;
    private static int mode3Time;
    static int mode4Start;
    private static int mode4Goal;
    private static int[] mode4Limits;
    private static int mode4Time;
    private static int driftStart;
    private static int driftEnd;
    private static int[] driftScoreTargets;
    private static int driftScore;
    private static int mode6Start;
    private static int mode6Goal;
    private static int[] mode6Limits;
    private static int mode6Time;
    private static int launchTestTime;
    static int launchProgress;
    static int barPosN;
    static int launchPower;
    private static int[] launchTestLimits;
    static int launchPhase;
    private static int mode8Start;
    static int mode8Finish;
    static int rangeStart;
    private static int rangeEnd;
    static int laneCount;
    private static int topSpeedReached;
    private static int timeBehindNearMark;
    private static int pathStart;
    private static int gearAccelTime;
    private static int upshiftTime;
    private static int settledGear;
    private static int screenType;
    /** Each bit enables one HUD element */
    private static int hudElementFlags;
    private static boolean fullScreenFlag;
    private static short[][][] gridData;
    private static int[] checkpointSplits;
    private static int playerSplitSlot;
    private static int splitShownTicks;
    private static int leaderCheckpointTime;
    private static int gapShownTicks;
    private static int compareSplitSlot;
    private static int speedZoneIndex;
    private static short[] speedZones;
    private static boolean alarmActive;
    private static SoundManager speedSign;
    static int cameraYaw;
    static int cameraYawOffset;
    private static int cameraPitch;
    static int cameraSegment;
    static int cameraSegOffset;
    static int cameraLateral;
    private static int prevSegmentPos;
    static int backdropYaw;
    private static int spawnIndex;
    static int cameraDistance;
    static int roadHalfWidth;
    static int laneSpacing;
    static int[] segmentCurves;
    private static int[][][] rowData;
    private static int[][] rowLengths;
    private static int backdropOffset;
    private static int cloudLayer0Offset;
    private static int cloudLayer1Offset;
    private static int cloudDrift;
    private static int needleAngle;
    private static int markerLeft;
    private static int markerRight;
    static Racer[] entries;
    private static int[] initialGroupOrder;
    private static int lapSpanFrames;
    static boolean sceneReady;
    static int animStep;
    private static int[] racerTotalTimes;
    private static int[] racerLapTimes;
    private static boolean flashOn;
    private static int flashToggleCountdown;
    private static int bestTime;
    private static boolean gameOver;
    static int[] carRanks;
    private static short[][] stripePatterns;
    private static int pathIndexA;
    private static int pathValueA;
    private static int pathIndexB;
    private static int pathValueB;
    private static int pathEnd;


	private static boolean active;

	// The scrolling ticker text.
	private static String textMsg;
	private static int messageWidth;
	private static int scrollAccum;
	private static int messageGap;
	/**
	 * Per-frame scroll step in scrollAccum's fixed-point units.
	 */
	private static int SCROLL_SPEED_slow = GameCanvas.UNIT << 1;
	private static short[][] leftIcons;
    /**
     * These are the phase bits (2, 4, 8) still to run, each cleared when its phase finishes.
     */
    private static int pendingLoadPhases;
    private static boolean isGameOver;
    private static int[] dirDeltaY = {7, 6};
    private static int[][] cellGrid;
    private static byte[][][] carColorSwatches;
    static int loadStage;
    private static boolean costEnabled;
    private static short[] miniMapData;
    private static int[][][] edgeTables;
    private static int[][] defaultRecordTimes;
    private static int[][] airTemperatures;
    private static int[][] trackTemperatures;
    private static int[][] weatherIconCodes;
    private static int[][] humidityValues;
    private static int[][] windValues;
    private static int[][][] unitCosts;
    private static int[][] unitCounts;
    private static int[][][] tileTables;
    private static int[][] rowCounts;
    private static int[] animTable;
    static int[] sharedPixelBuffer;
    private static Image backImage;
    private static boolean enabled;
    private static int[] idTableA = {15, 17, 18, 417};
    private static int[] idTableB = {421, 422};
    private static short[][] shortGrid;
    static int rowBase;
    static int fixedLimit;
    private static int[] valueTable;
    private static int savedCursorSlot;
    static int raceCarRecord;
    private static boolean showingNotice;
    static int layoutConstant;
    static int animTimer;
    static boolean selectionConfirmed;
    private static int entryCount;
    private static int exitFlag;
    private static int listStep;
    private static int leftButtonX;
    private static int leftButtonFrame;
    private static int leftButtonY;
    private static int rightButtonY;
    private static int detailScroll;
    private static boolean b_Pause;
    private static boolean b_NextLevel;
    private static boolean boardflash;
    private static int savedMenuSlot;
    static int activeUnit;
    private static int[] softOrder = new int[]{51, 49, 62, 58, 59, 94, 69};
    private static int[] hardOrder = new int[]{17, 19, 50, 30, 31, 32, 7};
    private static int[] orderRowSize = new int[]{7, 6};
    private static int[] orderRowRelY = new int[]{14, 15};
    private static boolean skipRequirements;
    private static int shiftDuration = 1228;
    private static int listTop;
    private static int curIndex;
    private static int shiftTimeLeft;
    private static int shiftDirection;
    private static int[] rewardRates = new int[]{100, 80, 60};
    private static int[] bonusTime = new int[]{15, 17, 18, 417};
    static int VIEW_SCORELIST;
    private static int[] gradeStrokesRight;
    private static int[] gradeStrokesLeft;
    static int TYPE_FIELD;
    static int ATTACK_FIELD;
    static int MOVE_FIELD;
    static int NAME_FIELD;
    private static String[] optionLabels;
    static int focusSlot;
    private static int slotCount;
    static int chapter;
    private static int currentStageKind;
    private static int stage;
    private static int optionState;
    private static int tabClip;
    private static int selectedCarRecord;
    private static int storedCursor;
    private static int cursorBackup;
    private static boolean cursorVisible;
    static int appearCount;
    private static int selectedCarPaint;

    private static int          nextState;
    private static int          selectedIndex;
    private static int[]        stateIdTable = {17, 19, 50, 30, 31, 32, 7};
    /**
     * pauseMenuItems and pauseMenuTargets are parallel: the text id and the target mode for the same
     * row share an index.
     */
    private static int[]        pauseMenuItems = {1, 6, 2, 3, 7, 9};
    private static int[]        pauseMenuTargets = {-1, 9, 34, 35, 8, 7};
    private static int          backgroundId;
    private static int          menuDelay = 0;
    private static int[]        optionsMenuItems = {87, 133, 90, 91};
    /**
     * The reveal thresholds use 4096 units per second of revealTimer.
     */
    private static int          revealStep1 = 2048;
    private static int          revealStep2 = GameCanvas.UNIT;
    private static int          revealStep3 = 6144;
    private static int          revealTimer;
    private static boolean      showReward;
    private static short[]      shortValues;
    private static short[][]    shortTables;
    private static short[][]    extraShortTables;
    static int            derivedConstant;
    static int            secondDerivedConstant;
    static int                  sharedValue;
    private static int[]        indexTable;
    private static int[]        countTable;
    private static int[]        slotTable;
    static int                  storedIndex;
    static int                  storedOffset;
    static int                  resultCode;
    static boolean              proHandling;
    private static int          chapterIndex;
    private static int          stageIndex;
    private static int          targetScore;
    private static int          startScore;
    private static byte[]       visitedFlags;
    private static boolean      levelResultPending;
    private static boolean      stageResultPending;
    private static boolean      chapterResultPending;
    private static boolean      bonusPending;
    static boolean              driftEnabled;
    private static boolean      menuActive;
    private static boolean      needsRedraw;
    static int                  auxValue;
    static int                  extraValue;
    private static int[]        coordTable;
    private static int[]        sizeTable;
    static boolean              inGame;

    private static short[][] flyoverCourses;

    // --- course & timing ---
    private static int courseIndex;
    private static int courseStep;
    static int bonusSpeed;
    private static boolean boostReady;
    private static boolean foundFlag;
    private static int cameraHeight;
    private static int previousHeading;
    static int centerY;
    private static int laneY;
    static int extraCameraDistance;
    private static int[] angleTable;
    private static int countdownStage;
    private static String currentText;
    private static String messageText;
    private static short[] shortTable;
    private static SoundManager resultAnimation;
    private static int elapsedTime;
    private static int farTime;
    private static String[] textTable;
    private static int[] bestLapTimes;
    private static byte[][] racePoints;
    private static int[][] raceTimes;
    private static byte[] standingPoints;
    private static int[] standingTimes;
    private static byte[] standingSlots;
    private static boolean rankPickMode;
    private static boolean segmentTypingMode;
    private static int typedNumber;
    static int sharedCounter;
    private static boolean activeFlag;
    private static boolean pendingFlag;
    private static int raceSoundId;
    private static int[] values;

    static int storedValue;
    private static int button2OffsetY;
    private static boolean toggleFlag;
    static byte[] flagTable;


	private static boolean sceneInitialized;
	static int displayMode;
	private static boolean touchActive;
	private static int[] cmdArray = {221, 222, 224, 219, 223, 220};
	private static int[] keyCodeArray = {51, 49, 62, 58, 59, 94, 69};
	private static int[] accelerationTable = {17, 19, 50, 30, 31, 32, 7};
	private static int[] scoringTable = {20, 21, 24, 23, 25, 28};
	/**
	 * A third of FULL_ANGLE, i.e. 120 degrees in the units used by rowAngles.
	 */
	private static int cullThreshold = 120 * GameCanvas.FULL_ANGLE / 360;
	private static int ambientColor;
	private static byte[] trackFlags;
	private static byte[] trackModes;
	private static int[] layoutMetrics;
	private static int[] layoutOffsets;
	private static int viewMode;
	private static int skyMode;
	private static int boundaryOffset;
	private static int wrapPosition;

	//View Area
	static int focalLength;
	private static int cameraPitchOffset;
	private static int heightBias;
	private static int[] levelHeader;
	private static int groundColor;
	private static int fogColor;
	private static int edgeFogColor;
	private static int fogStartDepth;
	private static Image[][] roadStripImages;
	static byte roadLaneCount;
	private static short[] stripLaneWidths;
	static int objectsPerSegment;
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
	private static int backdropWidth;
	private static int cloudSprite;
	private static int cloudLayer0X;
	private static int cloudLayer1X;
	private static int cloudWidth;
	private static int[] accelerations;
	private static int viewScroll;
	private static int viewTop;
	private static int viewOrigin;

    private static int alertSpriteId;
    static int[] leftBranchRanges;
    static int[] rightBranchRanges;

    static int playerCarColorIndex;

    private static int translateX;
    private static int translateY;
    private static int[] valueBuffer;
    private static int[] endingTable = {100,80,60};
    private static int[] windowTable = {421,422};
    private static short[][] geometryData;
    private static byte[] TIMES;
    private static int textureWidth;
    private static int textureHeight;
    private static int[] colTable2;
    private static SoundManager tempSound;
    static int carY;

    static int gameState;
    static int gameState2;
    static int gameState3;
    static int gameState4;
    static int gameState5;
    static int gameState6;
    private static short[][] naviPointList;
    private static int[] naviIndexList;
    private static int[] buffer;
    private static int eventCode;
    private static int miniMapCount;
    private static boolean levelMapEnabled;
    static SoundManager backgroundSound;
    private static short[] effectData;
    private static SoundManager endSound;
    private static int stripTintLevel;
    private static int stripTintMode;
    private static int[][][] cars;
    private static byte[] driverIds;
    private static short[] roadTextureIds;
    private static int[] pixelBuffer;
    private static Image[] roadTextureImages;
    private static int altObjectFogColor;

	//blending
	private static int objectFogColor;
    private static int shadowColor;
    private static int[] bonusTable;
    static byte[] bonusFlags;
    private static int[] rangeStarts;
    private static int[] rangeEnds;
    static int[] itemX;
    static int[] itemY;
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
    private static int[] markerX;
    private static int[] markerY;
    static byte[] unloadTypes;
    private static byte[] objectFlags;
    private static short[] objectIds;
    static short[] unloadPositions;
    private static byte[] objectStates;
    private static byte[] objectFrames;
    static int[] racerSpeed;
    static byte[] itemTypes;
    private static int levelBackdropSprite;
    private static int backdropPixelsPerDegree;
    private static int levelCloudSprite;
    private static int cloudScrollFactor;
    private static int[] cameraState;
    static Racer me;
    static Racer[] racers;
    static int playerCarImageId;
    private static boolean loading;
    static int[] sharedSpriteData;
    static Sprite bg;
    private static int[] pathIndices;
    private static short[][] pathTable;
	private static short levelShorts[];
	private static int frameIds[] = { 221, 222, 224, 219, 223, 220 };
	private static boolean isPaused;
	private static boolean isOver;
	private static int bonusTypes[] = { 51, 49, 62, 58, 59, 94, 69 };
	private static int bonusFrames[] = { 17, 19, 50, 30, 31, 32, 7 };
	private static int sideFrames[] = { 7, 6 };
	private static int sideFramesAlt[] = { 14, 15 };
	private static int extraFrames[];
	private static int beamFrames[] = { 421, 422 };
	private static int pendingIndex;
	private static int pendingParam;
	static int barPos;
	static int barMin;
	static int barMax;
	private static boolean isReady;
	private static int minDelay;
	private static byte drawnFirstBits[];
	private static short levelTextureIds[];
	private static int baseSpeed;
	static int vergeWidth;
	private static int extraIntsA[];
	private static int extraIntsB[];
	private static int partCount;

	//current sprite
	private static short[][][] shapePrimitives;
	private static short shapeExtents[][];
	private static int linkCount;
	private static int frameTimes[];
	private static int linkOffsets[][];
	private static byte charWidths[];
	private static int tableRows;
	private static int surfaceTableFlat[];
	private static int rightSurfaceRows[];
	private static int leftSurfaceRows[];
	static byte segmentEdgeFlags[];
	static int edgeMarginWidth;
	private static int pointCount;
	private static byte bufferBytes[];
	private static short damageTable2[];
	static short segmentObjectCodes[];
	private static byte musicBytes[];
	static byte segmentSurfacePairs[];
	private static int maxLevel;
	private static int signHeight;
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
	static int trackConditions;
	private static int offsetBias;
	static boolean isSmallScreen;
	private static int screenScale;
    private static int dialogTitleId;
    private static int topLayerScale;
    private static int bottomLayerScale;
    private static int shakeDuration;
    static int eventCountdown;
    private static int shakeAmountX;
    private static int shakeAmountY;
    private static int shakeSign;
    private static int eventPriority;
	private static int chosenChapter;
	private static int sequencePos;
	private static boolean bufferMode;
	private static int tickBase;
	private static int[] objectAnimFrameCounts;
	static int curPos;
	static int resultSegOffset;
	static int resultSegment;
	static int outputX;
	static int outputY;
	private static int cameraHeadingGoal;
    private static Image bufferImage;
    private static int[] pairTable = {7, 6};
    private static String sz;
    private static int[] extraCodes = {421, 422};
    private static int[][] intRows;
    private static short[][] shortMatrix;
    private static short[] auxShorts;
    private static short[] miscShorts;
    static int frontDirX;
    static int backDirX;
    static int turnSpeed;
    private static int[] firstInts;
    private static int[] secondInts;
    private static int[] thirdInts;
    private static int[] fourthInts;
    static int firstCount;
    static int secondCount;
    static int thirdCount;
    private static int[] fifthInts;
    static int fourthCount;
    static int fifthCount;
    private static byte[] extraBytes;
    private static boolean chapterDoneInAllGroups;
    private static boolean allChaptersDone;
    static int sideCounter;
    static int extraCounter;
    private static String labelText;
    private static int tempValue3;
    static int panelScale;
    static int tick2;
    static int panelScaleMax;
    private static int tempValue2;
    private static int roundTime;
    private static int tempValue1;
    private static int tempValue4;
    private static int nextStep;
    static final int barMaxN = 4096;
    static final int barLowN = 2048;
    static final int barHighN = 3072;
    static final int launchPowerMax = 8192;
    static final int powerZoneLow = 4096;
    static final int powerZoneHigh = 6144;
    static final int launchGoal = (8000 << 12) / 1000;
    private static int drawOffset;
    private static int hudPhase;
    private static boolean fullScreen;
    static SoundManager upshiftAnimation;
    private static int nextStep2;
	private static int lastPosition;
	private static int hudSlideTimeLeft;
	private static int gapCurrentTime;
	private static int subState;
	private static int spawnCount;
	private static int spawnLimit;
	private static short[] objectTypes;
	private static int[] objectDistances;
	private static int[] objectOffsets;
	private static short[] objectScores;
	private static short[] objectVariants;
	private static int[] objectPositions;
	private static int[] objectStartFrames;
	private static int[] spanBounds;
	private static int cursorBase;
	private static int[] buildX;
	private static int[] buildY;
	private static int cameraOffsetX;
    private static int[] touchState;

    public static int boundsLow;
    public static int boundsHigh;
    private static int[] lineOffsets;


   Game(Object midlet, Object display) {
      super(midlet, display);
      sceneEntering = true;
      sceneId = 1;
      nextSceneId = -1;
      sceneChangePending = false;
      previousSceneId = -1;
      sceneTimeMs = sceneFrameCount = 0;
      sceneStack = new int[32];
      sceneStackDepth = 0;
      // sceneEntering is true here, so the first renderFrame runs state 0 for scene 1.
      push(1);
   }


    private static void drawCursor(int x, int y)
    {
        sprites[4].drawFrame(graphics, 18, x, y, 0, 0, 0);
    }

    private static void drawMainScreen() {
        boolean redraw = dirty;
        // Converts milliseconds to seconds scaled by 4096 (a shift of 12 bits), so 50 ms gives (50
        // * 4096) / 1000 = 204. The shift overflows an int once frameMillis exceeds 524287.
        int ms = (frameMillis << 12) / 1000;
        redraw |= fullRedraw;
        tickBlink(ms);
        if(fullRedraw) {
            SoundManager.stopAll();
        }
        if(redraw) {
            sprites[1].setPalette(0);
            sprites[1].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            drawHeading();
            setColor(0x88050505);
            fillRect(graphics, 60, 20, 228, 220);
            if(cheatEnabled) {
                widgets[0].drawText(graphics, "CHEAT ENABLED", 0, 5, 20, true);
            }
            boolean panelRowShown = PlayerData.isAvailable();
            int skippedRows = 0;
            // Shows at most min(maxMenuItems, 7) rows. j grows by one for each skipped entry,
            // which adds one iteration so the visible count stays the same. With maxMenuItems 4,
            // listOffset 0 and item 2 hidden, k runs 0..4 and l takes 0, 1, 3, 4.
            for(int k = 0; k < (7 >= maxMenuItems ? maxMenuItems : 7) + skippedRows; k++) {
                // The list wraps over the seven entries of mainMenuTextIds and careerHubTextIds, so any
                // listOffset selects a valid index.
                int entry = (listOffset + k) % 7;
                widgets[1].setPalette(0);
                if(entry == 2) {
                    if(!panelRowShown) {
                        skippedRows++;
                        continue;
                    }
                    widgets[1].setPalette(3);
                }
                // icon frames after item 2 are shifted by one
                int frame = entry;
                if(entry > 2) {
                    frame++;
                }
                if(entry == selectedCell) {
                    // Rows use k - j, so a hidden item 2 leaves no gap between rows.
                    sprites[7].drawFrame(graphics, 3, 110, 50 + ((k - skippedRows) * 40), 0, 0, 0);
                    highlightRow = k;
                } else {
                    sprites[7].drawFrame(graphics, 4, 110, 50 + (k - skippedRows) * 40, 0, 0, 0);
                }
                sprites[8].drawFrame(graphics, frame, 70, 47 + (k - skippedRows) * 40, 0, 0, 0);
                widgets[1].drawText(graphics, GameCanvas.getText(mainMenuTextIds[entry]), 190, 67 + (k - skippedRows) * 40, 33, true);
                // This point is reached for item 2 only when it was not skipped, so j is still 0
                // and k * 40 matches the row offset used above.
                if(entry == 2 && showPanelBadge && isBlinkVisible()) {
                    graphics.drawImage(resourceImages[0], 297, 55 + k * 40, 0x14);
                }
            }

            // When sceneId is 7 the arrows always use their static frames, even if they blink.
            if(!button1Held) {
                sprites[13].drawFrame(graphics, 0, 191, 20, 4, 0, 0);
            } else if(sceneId != 7) {
                int upArrowFrames = sprites[13].getFrameCount(1);
                // The arrow animation advances one frame every two ticks. A frame count of zero
                // would divide by zero here.
                int upArrowFrame = GameCanvas.frameCounter / 2 % upArrowFrames;
                sprites[13].drawAnimFrame(graphics, 0, upArrowFrame, 191, 20, 4, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 0, 191, 20, 4, 0, 0);
            }
            if(!button2Held) {
                sprites[13].drawFrame(graphics, 1, 191, 220, 4, 0, 0);
            } else if(sceneId != 7) {
                int downArrowFrames = sprites[13].getFrameCount(1);
                int downArrowFrame = GameCanvas.frameCounter / 2 % downArrowFrames;
                sprites[13].drawAnimFrame(graphics, 1, downArrowFrame, 191, 220, 4, 0, 0);
            } else {
                sprites[13].drawFrame(graphics, 1, 191, 220, 4, 0, 0);
            }
        }
    }

    /**
     * Phase j: 0 sets up the screen, 1 handles input, 2 draws, and 3 stores the cursor when
     * leaving.
     */
    private static void runStartMenu(int event)
    {
        touchAreaCount = 0;
        int skippedRows = 0;
        for(int k = 0; k < (7 >= maxMenuItems ? maxMenuItems : 7) + skippedRows; k++)
        {
            int entry;
            // This applies the same skip rule as drawMainScreen, so touch areas line up with the
            // rows that are drawn.
            if((entry = (listOffset + k) % 7) == 2 && !PlayerData.isAvailable())
            {
                skippedRows++;
            } else
            {
                addTouchArea(105, 45 + (k - skippedRows) * 40, 180, 30, 10, entry, 16, entry, 7, entry, true);
            }
        }

        addTouchArea(154, 7, 40, 40, 11, 0, 11, 0, 2, 0, false);
        addTouchArea(154, 200, 40, 40, 12, 0, 12, 0, 3, 0, false);
        // The arrow positions are kept so they match the two entries added just above.
        upArrowX = 154;
        upArrowY = 7;
        downArrowX = 154;
        downArrowY = 200;
        addPressArea(0, 0, 100, 100, 21, 0);
        if(event == 0)
        {
            resetCells(0x07);
            setCellIndex(mainMenuReturnRow);
            mainMenuReturnRow = 0;
            // The other lists (the pause menu among them) move the same window; when the cursor's
            // row is outside it, the window starts at that row.
            if((selectedCell - listOffset + 7) % 7 >= maxMenuItems)
            {
                listOffset = selectedCell;
            }
            setHeading(47);
            setSoftKeys(-1, -1);
            dirty = true;
            bindKey(false, 50, 0x08);
            bindKey(false, 52, 0x0a);
            bindKey(false, 54, 0x0c);
            bindKey(false, 56, 0x0e);
            bindKey(false, 53, 0x0b);
            // && binds tighter than ||. This reads as ((previousSceneId 4, or 5 while menuMusicStarted is
            // off) and manager 0 inactive), or slot 0 not holding 4. Setting menuMusicStarted stops the
            // previousSceneId 5 case from repeating until phase 3 clears it.
            if((previousSceneId == 4 || previousSceneId == 5 && !menuMusicStarted) && !SoundManager.isPlaying(0) || soundOnChannel(0) != 4)
            {
                stopSound(0);
                requestSpriteBuild(0, 4, false, false);
                menuMusicStarted = true;
            }
        }
        if(event == 3)
        {
            // Stores the cursor so the list reopens on the same entry.
            savedCursors[0x06] = (short)selectedCell;
            returnSceneId = 0x06;
            menuMusicStarted = false;
        }
        if(event == 1)
        {
            // When the key just pressed completes the cheat code, this frame only redraws.
            if(handleCheatKeys())
            {
                dirty = true;
                return;
            }
            int selectableMask = -1;
            if(!PlayerData.isAvailable())
            {
                selectableMask = -5;
            }
            if(handleCellInput(1, selectableMask, 3, 3, false, false, false) && mainMenuScenes[selectedCell] != -1)
            {
                push(mainMenuScenes[selectedCell]);
            }
        }
        if(event == 2)
        {
            drawMainScreen();
        }
    }

    private static void runExitDialog(int event) {


        touchAreaCount = 0;

        for (int j = 0; j < 2; j++) {
            // There are two side-by-side touch areas, x 0..173 and 174..347, at y 119.
            // drawFocusRow uses the same 174 width and row.
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            // exitRequested chooses both the origin and the layout table, and at draw time it
            // chooses the screen behind the dialog.
            if (exitRequested) {
                setDialogTitle(12, 12);
                setPageItems(2, raceNoYesTextIds);
            } else {
                setDialogTitle(46, 46);
                setPageItems(2, menuNoYesTextIds);
            }
            setSoftKeys(-1, -1);
        }

        // Leaving puts the main menu's cursor back on its exit row; from a race the main menu
        // keeps the row it was left on.
        if (event == 3 && !exitRequested) {
            mainMenuReturnRow = 6;
        }
        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            // Focus 0 backs out. Focus 1 refreshes the managers before pushing.
            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    SoundManager.stopAll();
                    push(-1);
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            if (exitRequested) {
                switch (pausedSceneId) {
                    case 46:
                        drawCountdownScreen();
                        break;
                    default:
                        drawRaceScreen();
                }
            } else {
                drawMainScreen();
            }

            drawFocusRow(focusIndex, 174, 120);
        }


    }

    private static void runQuitRaceDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(12, 12);
            setPageItems(2, raceNoYesTextIds);
            setSoftKeys(-1, -1);
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    // The cursor is set before the state is pushed. exitRequested is cleared so
                    // the garage dialog falls back to its plain layout.
                    setLoadRequest(4, 6);
                    pushUnique(4);
                    exitRequested = false;
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            switch (pausedSceneId) {
                case 46:
                    drawCountdownScreen();
                    break;
                default:
                    drawRaceScreen();
            }

            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runRestartDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(12, 12);
            setPageItems(2, raceNoYesTextIds);
            setSoftKeys(-1, 2);
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 0){
                    pop();
                } else if (focusIndex == 1){
                    // levelLoaded is cleared before state 46 is pushed, so that state starts from
                    // an unprepared frame.
                    levelLoaded = false;
                    SoundManager.stopAll();
                    pushUnique(46);
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            switch (pausedSceneId) {
                case 46:
                    drawCountdownScreen();
                    break;
                default:
                    drawRaceScreen();
            }

            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runResetCareerDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(46, 46);
            setPageItems(2, menuNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            byte[] data;

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    // an existing career record is wiped before starting over
                    if ((data = GameCanvas.loadRecord("Real_Driving_Career")) != null) {
                        // Each array is replaced by a zero-filled one of the same length, so later
                        // indexing is unaffected. Every array must already exist, or .length
                        // throws.
                        completionFlags = new byte[completionFlags.length];
                        careerExtraBytes = new byte[careerExtraBytes.length];

                        for(int j = 0; j < carUpgradeStates.length; j++) {
                            carUpgradeStates[j] = new byte[carUpgradeStates[j].length];
                        }
                        trackRecordTimes = new int[trackRecordTimes.length];
                        bestTimes = new int[bestTimes.length];

                        for(int k = 0; k < careerGrid.length; k++) {
                            for(int i1 = 0; i1 < careerGrid[k].length; i1++) {
                                careerGrid[k][i1] = new int[careerGrid[k][i1].length];
                            }
                        }
                        careerCar = 0;
                        careerMoney = 0;
                        ownedCarMask = 0;
                        // Memory is zeroed first, so saveCareer then writes the blank career over
                        // the stored record.
                        markDone(0, true);
                        saveCareer();
                    }
                    hasSaved = false;
                    saveCareerSettings();
                    // This must come before messageTitleId and messageNextScene are set. When the session array
                    // is still null, setMessageText calls resetMessageBox, which overwrites both.
                    setMessageText(588);
                    messageTitleId = 0x24b;
                    messageNextScene = 30;
                    push(0x10);
                } else {
                    pop();
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            dirty = false;
            drawOptions();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runUseCarDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(368, 46);
            setPageItems(2, menuNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }

        // Phase 3 writes settings first, then the career record.
        if (event == 3) {
            saveCareerSettings();
            saveCareer();
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            // Either choice returns to pendingAction. Only focus 1 commits currentItem and selection.
            if (handleMenuInput(3, 3, true)){
                if (focusIndex == 1){
                    playerCarRecord = currentItem;
                    playerCarPaint = currentValue;
                    // careerCar follows the committed slot, so phase 3 saves it.
                    careerCar = playerCarRecord;

                }
                pushUnique(pendingAction);
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            if (fromMyCars){
                drawMyCars();
            } else {
                drawCarDealer();
            }
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runBuyCarDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(552, 46);
            setPageItems(2, menuNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }

        if (event == 3) {
            saveCareerSettings();
            saveCareer();
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    // The price is read before the record is changed by markDone.
                    int price = getRecordField(currentItem, 9);
                    markDone(currentItem, false);
                    markDone(currentItem, true);
                    // The balance is reduced by the price without any check against it here.
                    careerMoney -= price;
                    setCarPaint(currentItem, currentValue);
                    push(11);
                } else {
                    pop();
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            drawCarDealer();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runBuyTuningDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(551, 46);
            setPageItems(2, menuNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }

        if (event == 3) {
            saveCareer();
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 0;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    if (compactView){
                        // compactView always charges for part 0 and stores the selection in the
                        // slot state instead of the bit byte.
                        int price = getPartBase(tuningCategory, 0);
                        careerMoney -= price;
                        setCarPaint(currentItem, currentValue);
                    } else {
                        int price = getPartBase(tuningCategory, selectedCell);
                        careerMoney -= price;
                        // Example: byte 0x13 with selectedCell 2 sets owned bit 2 to give 0x17, the
                        // mask gives 0x07, and the selected bit gives 0x47. selectedCell must be 0..3.
                        // A value of 4 would put the owned bit in the high nibble, and the mask
                        // would then clear it.
                        boolean alreadyOwned = (carUpgradeStates[currentItem][tuningCategory] &(1 << selectedCell)) != 0;
                        if (!alreadyOwned)
                            carUpgradeStates[currentItem][tuningCategory] |= 1 << selectedCell;
                        // low nibble keeps the owned bits, high nibble marks the selected one
                        carUpgradeStates[currentItem][tuningCategory] &= 0xf;
                        carUpgradeStates[currentItem][tuningCategory] |= 1 << (selectedCell+4);

                    }
                }
                // This pops after any confirmed choice, whether or not a purchase was made.
                pop();
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            drawTuningItems();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void runStartChallengeDialog(int event) {

        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }

        if (event == 0) {
            setMenuSelection(2);
            // Focus starts on the confirm button instead of on back.
            focusIndex = 1;
            setDialogTitle(369, 46);
            setPageItems(2, menuNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }

        if (event == 1) {
            if (fullRedraw){
                focusIndex = 1;
            }

            if (handleMenuInput(7, 7, true)){
                if (focusIndex == 1){
                    if (usesObjectiveCar) {
                        playerCarRecord = getObjectiveField(challengeGroup, challengeStage, challengeObjective, 8);
                        playerCarPaint = 0;
                    }

                    // raceEventTypes[k] offsets into two string blocks, 227 for names and 237 for
                    // descriptions, so each value must stay inside both.
                    for(int k1 = 0; k1 < seriesRaceCount; k1++) {
                        raceTypeNames[k1] = GameCanvas.getText(227 + raceEventTypes[k1]);
                        raceTypeDescriptions[k1] = GameCanvas.getText(237 + raceEventTypes[k1]);
                    }

                    int assistSetting;
                    // Field 16 low bits: 1 turns autoGear on, 2 turns it off, and 0 or 3 leaves it
                    // unchanged. Bit 2 gives driveMode. For example, 6 sets autoGear off and
                    // driveMode 1.
                    if ((assistSetting = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 3) == 1) {
                        Racer.assist = true;
                    } else if (assistSetting == 2) {
                        Racer.assist = false;
                    }
                    Racer.manualGearbox = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 4) >> 2;
                    forceRedraw = true;
                    Racer.raceType = (stageKinds[challengeGroup][challengeStage]);
                    setLoadRequest(2, 46);
                    push(4);
                } else {
                    pop();
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            drawObjectiveList();
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void continueAfterRace() {
        boolean lastSegment = isLastRaceOfSeries();
        // The run ends on the last segment, or at stage 1 when not repeating. Otherwise it moves
        // to the next entry.
        if (lastSegment || (gameMode == 1 && !raceWon)) {
            // At stage 2, repeating or a zero cost sends the run to cursor 36 and skips the other
            // end screens.
            if (gameMode == 2) {
                if (raceWon) {
                    setLoadRequest(4, 36);
                    pushUnique(4);
                    return;
                }
                if (raceEventTypes[currentIndex] == 0) {
                    setLoadRequest(4, 36);
                    pushUnique(4);
                    return;
                }
            }
            // pendingMatch: markEventWon has just completed the championship, which scene 40 shows.
            if (pendingMatch) {
                setLoadRequest(4, 40);
            } else if (gameMode == 0 && raceWon) {
                int nextTrack;
                // Scene 42 is used only when the next track slot is below quickRaceTrackCount and its mask
                // bit is clear.
                if ((nextTrack = raceTrackSlots[0] + 1) < quickRaceTrackCount && !isTrackUnlocked(nextTrack)) {
                    setLoadRequest(4, 42);
                } else {
                    setLoadRequest(4, returnSceneId);
                }
            } else {
                setLoadRequest(4, returnSceneId);
            }
        } else {
            if (gameMode == 1) {
                // This reads the entry after currentIndex, so currentIndex + 1 must be within
                // counts.
                playerCarRecord = raceCarRecords[currentIndex + 1];
                countSameTypeRaces(championshipRace + 1, currentIndex + 1);
            }
            setLoadRequest(8, 46);
        }
        // Every path that does not return early ends by pushing state 4.
        pushUnique(4);
    }

    private static void runRetryDialog(int event) {
        touchAreaCount = 0;
        for (int j = 0; j < 2; j++) {
            addTouchArea(0 + j * 174, 119, 174, 40, 19, j, 20, j, 18, j, true);
        }
        if (event == 0) {
            setMenuSelection(2);
            focusIndex = 0;
            setDialogTitle(114, 12);
            setPageItems(2, raceNoYesTextIds);
            setSoftKeys(-1, -1);
            dirty = true;
        }
        if (event == 1) {
            // Same millisecond conversion as in drawMainScreen. Speed is held at 0 so the car
            // stays still while the menu is open.
            int ms = (frameMillis << 12) / 1000;
            advanceFrame(frameSeconds = ms);
            playerCar.speed = 0;
            if(fullRedraw){
                focusIndex = 0;
            }
            if (handleMenuInput(3, 3, true)){
                if (focusIndex == 0){
                    continueAfterRace();
                } else if (focusIndex == 1){
                    if (raceWon){
                        // Held records are written back and then nulled, so each is stored once.
                        // This happens before the load below so the load reads them.
                        if (drivingSave != null) {
                            GameCanvas.saveRecord("Real_Driving", drivingSave);
                            drivingSave = null;
                        }
                        if (careerData != null) {
                            GameCanvas.saveRecord("Real_Driving_Career", careerData);
                            careerData = null;
                        }
                        try {
                            loadCareerSettings();
                            loadCareer();
                        } catch (Exception e) {}
                    }
                    levelLoaded = false;
                    SoundManager.stopAll();
                    pushUnique(46);
                }
            }
        }

        if (event == 2 && (dirty | fullRedraw)) {
            drawScene(false);
            drawFocusRow(focusIndex, 174, 120);
        }
    }

    private static void resetMessageBox() {
        // The array is created once with one entry, -1. messageTitleId and messageNextScene are reset on every
        // call.
        if (messageTextIds == null) {
            messageTextIds = new int[1];
            messageTextIds[0] = -1;
        }
        messageTitleId = 0x175;
        messageNextScene = -1;
    }

    private static void setMessageText(int key) {
        if (messageTextIds == null) {
            resetMessageBox();
        }
        messageTextIds[0] = key;
    }

	private static void drawCarCard(boolean showArrows) {
		boolean wrapped = false;
		sprites[2].drawFrame(GameCanvas.graphics, 55 + currentItem, 10, 20, 0, 0, 0);
		String text = GameCanvas.getText(getCarInfoTextId(currentItem));
		widgets[2].measureText(text, null);
		int textWidth = Sprite.textWidth;
		int curHeight = sprites[2].getFrameHeight(53);
		// long texts are wrapped onto two lines of a narrower box
		if (textWidth > 110) {
			textWidth = 84;
			curHeight <<= 1;
			wrapped = true;
		}
		textWidth += 5;
		GameCanvas.graphics.setColor(0x58626C);
		int panelX = 348 - textWidth;
		GameCanvas.graphics.fillRect(panelX, 20, textWidth, curHeight);
		sprites[2].drawFrame(GameCanvas.graphics, 53, panelX, 20, 0, 0, 0);
		if (wrapped) {
			sprites[2].buildFrameImages(0, 53);
			sprites[2].drawFrame(GameCanvas.graphics, 54, 259, 20 + (curHeight >> 1), 0, 0, 0);
		}
		widgets[2].setPalette(0);
		if (wrapped) {
			short[] lines = widgets[2].wrapText(text, 84);
			widgets[2].drawWrappedText(GameCanvas.graphics, text, lines, 343, 23, 0, -1, 24, -1);
		} else {
			widgets[2].drawText(GameCanvas.graphics, text, panelX, 23, 20, true);
		}

		if (scrollDelay == 0) {
			int type = getCarSpriteId(currentItem);
			// This scene test must stay identical to the one in the sliding branch. Otherwise the
			// two units would be drawn at different anchors.
			if (sceneId != 20
					&& sceneId != 28
					&& sceneId != 29
					&& sceneId != 13
					&& (sceneId != 11 || previousSceneId == 12)) {
				SpriteCache.setDrawPalette(currentValue);
				SpriteCache.drawFrame(type, 32, GameCanvas.UNIT, 174, 100, 0);
			} else {
				SpriteCache.setDrawPalette(currentValue);
				SpriteCache.drawFrame(type, 32, GameCanvas.UNIT, 134, 135, 0);
			}
		} else {
			// slide the previous unit out while the new one slides in
			int offsetOld = scrollDirection * 348 * (300 - scrollDelay) / 300;
			int offsetNew = scrollDirection * 348 * scrollDelay / 300;
			if (sceneId != 20
					&& sceneId != 28
					&& sceneId != 29
					&& sceneId != 13
					&& (sceneId != 11 || previousSceneId == 12)) {
				SpriteCache.setDrawPalette(previousValue);
				SpriteCache.drawFrame(getCarSpriteId(previousItem), 32, GameCanvas.UNIT, 174
						- offsetOld, 100, 0);
				SpriteCache.setDrawPalette(currentValue);
				SpriteCache.drawFrame(getCarSpriteId(currentItem), 32, GameCanvas.UNIT, offsetNew
						+ 174, 100, 0);
			} else {
				SpriteCache.setDrawPalette(previousValue);
				SpriteCache.drawFrame(getCarSpriteId(previousItem), 32, GameCanvas.UNIT, 134
						- offsetOld, 135, 0);
				SpriteCache.setDrawPalette(currentValue);
				SpriteCache.drawFrame(getCarSpriteId(currentItem), 32, GameCanvas.UNIT, offsetNew
						+ 134, 135, 0);
			}
		}
		if (showArrows) {
			// This test is narrower than the unit-position test above. Only scenes 20 and 11
			// (before previousSceneId reaches 12) move the arrows to the lower layout.
			if (sceneId != 20 && (previousSceneId == 12 || sceneId != 11)) {
				if (!button1Held) {
					sprites[13].drawFrame(GameCanvas.graphics, 0, 0, 72, 0, 0, 0);
				} else {
					int frames = sprites[13].getFrameCount(1);
					// The animation advances once every two frames. Animation 1 must have at least
					// one frame, or the modulo divides by zero.
					int frame = GameCanvas.frameCounter / 2 % frames;
					sprites[13].drawAnimFrame(GameCanvas.graphics, 0, frame, 0, 72, 0,
							0, 0);
				}
				if (!button2Held) {
					sprites[13].drawFrame(GameCanvas.graphics, 1, 345, 72, 0, 0, 0);
					// These returns end the method, so anything added after the panel block would
					// be skipped whenever the right arrow is drawn.
					return;
				}
				int frames = sprites[13].getFrameCount(1);
				int frame = GameCanvas.frameCounter / 2 % frames;
				sprites[13].drawAnimFrame(GameCanvas.graphics, 1, frame, 345, 72, 0,
						0, 0);
				return;
			}
			if (!button1Held) {
				sprites[13].drawFrame(GameCanvas.graphics, 0, 20, 100, 0, 0, 0);
			} else {
				int frames = sprites[13].getFrameCount(1);
				int frame = GameCanvas.frameCounter / 2 % frames;
				sprites[13].drawAnimFrame(GameCanvas.graphics, 0, frame, 20, 100, 0,
						0, 0);
			}
			if (!button2Held) {
				sprites[13].drawFrame(GameCanvas.graphics, 1, 204, 100, 0, 0, 0);
				return;
			}
			int frames = sprites[13].getFrameCount(1);
			int frame = GameCanvas.frameCounter / 2 % frames;
			sprites[13].drawAnimFrame(GameCanvas.graphics, 1, frame, 204, 100, 0,
					0, 0);
		}
	}

	private static void runCareerHub(int state) {
		touchAreaCount = 0;
		addPressArea(298, 0, 50, 50, 23, 0);
		if (state == 0) {
			resetCells(6);
			if (firstCareerVisit) {
				setCellIndex(1);
			} else {
				setCellIndex(0);
			}
			setHeading(338);
			setSoftKeys(-1, 2);
			dirty = true;
			GameCanvas.getText(71);
			playerCarRecord = careerCar;
			playerCarPaint = carUpgradeStates[playerCarRecord][0];
			// firstCareerVisit must be read for the cell index above before it is cleared here.
			firstCareerVisit = false;
			hasSaved = true;
			saveCareerSettings();
			startTicker(561, 348);
			// For example, 48 flag entries give 48 / 8 - 3 = 3. With fewer than 24 entries the
			// value is negative.
			quickRaceTrackCount = trackSlotTable.length / 8 - 3;
		}

		if (state == 3) {
			// The cursor is kept in slot 19 so the menu can reopen at the same place. The championship
			// menu uses slot 21.
			savedCursors[19] = (short) selectedCell;
			pendingText = null;
			mainMenuReturnRow = 1;
		}
		if (state == 1) {
			handleCheatKeys();
			int previous = selectedCell;
			scrollTicker(0);
			if (handleNavigationKeys(1, 7, 7)) {
				if (careerHubScenes[selectedCell] != -1) {
					push(careerHubScenes[selectedCell]);
				}
			} else {
				int keyCode = GameCanvas.readKey();
				int next = -1;
				if (keyCode == 1 || keyCode == 8) {
					// Each cursor has four entries at previous * 4, in the order of the key pairs
					// tested here. Cursor 2 reads entries 8 to 11, which are 1, -1, -1 and 5. An
					// entry of -1 leaves the cursor where it is.
					next = careerHubNeighbours[(previous << 2) + 0];
				} else if (keyCode == 2 || keyCode == 14) {
					next = careerHubNeighbours[(previous << 2) + 1];
				} else if (keyCode == 3 || keyCode == 10) {
					next = careerHubNeighbours[(previous << 2) + 2];
					// This runs on every left or right key, even when the table has no neighbour
					// in that direction.
					playSound(1, 14, false, 0);
				} else if (keyCode == 4 || keyCode == 12) {
					next = careerHubNeighbours[(previous << 2) + 3];
					playSound(1, 14, false, 0);
				}
				if (next >= 0) {
					selectedCell = next;
					pendingText = null;
					startTicker(561 + selectedCell, 348);
				} else {
					selectedCell = previous;
				}
			}
		}
		if (state == 2) {
			drawOverlay();
			drawHeading();
			drawMenuFrame(2, true);

			int y = 20;
			sprites[6].drawFrame(GameCanvas.graphics, 1, 0, y, 0, 0, 0);
			if (GameCanvas.frameCounter / 5 % 2 == 0) {
				sprites[6].drawFrame(GameCanvas.graphics, 2 + selectedCell, 0,
						y, 0, 0, 0);
			}

			int frameBounds[] = new int[4];
			int labelBounds[] = new int[4];
			for (int i = 0; i < 6; i++) {
				sprites[6].getFrameBounds(1, i, labelBounds, 0);
				sprites[6].getFrameBounds(i + 2, 0, frameBounds, 0);

				String hubLabel = GameCanvas.getText(careerHubTextIds[i]);

				widgets[1].measureText(hubLabel, null);
				int width = Sprite.textWidth + 10;
				int height = Sprite.textHeight + 2;

				int h = height + 4;
				int x = 0 + labelBounds[0] - (width / 3);
				int endy = y + labelBounds[1];
				// Only the right edge is clamped. A label 60 wide over a module at x 320 starts at
				// 300 and is pulled back to 287.
				if ((x + width) > 348) {
					x = 348 - width - 1;
				}
				GameCanvas.graphics.setColor(0xFFFFFF);
				GameCanvas.graphics.fillRect(x, endy, width, h);

				widgets[1].setPalette(1);
				widgets[1].drawText(GameCanvas.graphics,
						GameCanvas.getText(careerHubTextIds[i]), x + (width >> 1),
						endy + (h >> 1) - 1, 3, true);
				addTouchArea(0 + frameBounds[0], y + frameBounds[1],
						frameBounds[2], frameBounds[3], 10, i, 16,
						i, 7, i, true);
			}
			widgets[1].setPalette(0);

			drawTicker(0, 400, 197);
		}
	}

	private static void drawCarDealer() {
		drawOverlay();
		drawHeading();
		drawMenuFrame(4, true);
		sprites[3].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);

		drawCarCard(countOwnedCars(true) > 1);

		drawStatsCompact(207, 207, 71, true);
	}

	private static void runChampionshipList(int state) {
		touchAreaCount = 0;
		addPressArea(0, 0, 50, 50, 22, 0);
		addPressArea(298, 0, 50, 50, 23, 0);

		if (state == 0) {
			resetCells(championshipRaces.length);
			setCellIndex(0);
			setHeading(346);
			setSoftKeys(-1, 2);
			dirty = true;
			initArrays();
		}

		if (state == 3) {
			setSoftKeys(-1, -1);
			savedCursors[21] = (short) selectedCell;
			playerCarRecord = careerCar;
			playerCarPaint = carUpgradeStates[playerCarRecord][0];
			// countSameTypeRaces later reads championshipIndex to pick which championship's races it walks.
			championshipIndex = selectedCell;
		}

		if (state == 1) {
			handleCheatKeys();

			// an entry is open only when the one before it is filled
			boolean championshipOpen = true;
			if (selectedCell > 0) {
				// Entry 0 is always open. Choosing a locked entry shows message 377 instead of
				// opening it.
				championshipOpen = championshipOpen & isSlotFull(selectedCell - 1);
			}
			if (handleNavigationKeysTimed(1, 7, championshipOpen ? 7 : 5, false, false,
					true)) {
				if (championshipOpen) {
					push(22);
				} else {
					setMessageText(377);
					push(16);
				}
			}
		}

		if (state == 2) {
			drawOverlay();
			drawHeading();
			drawMenuFrame(3, true);

			int y = 27;

			for (int i = 0; i < championshipRaces.length; i++) {
				int rowX = 24;
				addTouchArea(rowX, y, 299, 38, 10, i, 16, i,
						7, i, true);
				sprites[2].drawFrame(GameCanvas.graphics, 83, 24, y, 0, 0, 0);
				if (selectedCell == i) {
					if (blinkOn) {
						sprites[2].drawFrame(GameCanvas.graphics, 84, 24, y, 0,
								0, 0);
					}
					drawCursor(24 + 120, y + 30);
				}
				sprites[2].drawFrame(GameCanvas.graphics, i + 85, 84, y + 4, 0,
						0, 0);

				sprites[2].drawFrame(GameCanvas.graphics, 89, 37, y + 9, 0, 0, 0);

				if (isSlotFull(i)) {
					sprites[2].drawFrame(GameCanvas.graphics, 90, 39, y + 8, 0,
							0, 0);
				}

				widgets[1].setPalette(0);
				widgets[1].drawText(GameCanvas.graphics,
						GameCanvas.getText(getChampionshipNameId(i)), 219, y + 16, 3, true);
				// Rows are 45 apart while each touch area is 38 high, which leaves a 7-pixel gap
				// between rows.
				y += 45;
			}
		}
	}

	// Counts the other races of the championship whose event type matches raceEventTypes[seriesSlot];
	// sameTypeIndex gets how many of them come before it.
	private static void countSameTypeRaces(int championshipEntry, int seriesSlot) {
		sameTypeIndex = 0;
		// sameTypeCount starts at 1 because the loop skips the race itself but still counts it. If it
		// is race 3 and races 0, 2 and 5 match, sameTypeCount becomes 4 and sameTypeIndex 2.
		sameTypeCount = 1;
		for (int i = 0; i < getChampionshipRaceCount(championshipIndex); i++) {
			if (i != championshipEntry) {
				int row = getTrackType(getChampionshipTrackSlot(championshipIndex, i));
				int col = getChampionshipEvent(championshipIndex, i);
				// raceEventTypes holds bytes, so stored values above 127 are read back as negative. Only
				// trackEventTable keys in the range -128..127 can match.
				if (trackEventTable[row][col][0] == raceEventTypes[seriesSlot]) {
					sameTypeCount++;
					if (i < championshipEntry) {
						sameTypeIndex++;
					}
				}
			}
		}
	}

    // Switches to the given screen and marks the change as pending
    private static void queueSceneChange(int scene) {
        // sceneChangePending is set on every call, even when value equals the current nextSceneId. The value
        // is stored without any range check.
        nextSceneId = scene;
        sceneChangePending = true;
    }

    /**
     * Briefing screen that counts the awarded value up to its target.
     */
    private static void runChapterCompleteScreen(int phase) {
        // This screen's names for the chapter just completed (chosenChapter), the flags markEventWon
        // sets (allChaptersDone: all complete, unlockNoticePending: something unlocked), the scene the race returns
        // to, and the money the count-up runs to.
        int completedChapter = chosenChapter;
        boolean allChallengesDone = allChaptersDone;
        boolean unlockNoticeDue = unlockNoticePending;
        int backTarget = returnSceneId;
        int countTarget = careerMoney;
        if (phase == 0) {
            setHeading(575);
            setSoftKeys(0, -1);
            dirty = true;
            int reward;
            // If the reward flag is already set, the level's points are counted up and added.
            // Otherwise the reward itself is granted, the zone icon is drawn instead of the count,
            // and the settings are saved at once.
            if (getFlag(reward = getChapterAllGroupsReward(completedChapter, 1), true)) {
                showRewardItem = false;
                // The count-up starts at the last target kept in countStart rather than at zero.
                countStart = careerMoney;
                countValue = countStart;
                addMoney(getChapterAllGroupsReward(completedChapter, 2));
            } else {
                showRewardItem = true;
                markDone(reward, false);
                markDone(reward, true);
                saveCareerSettings();
            }
            // This byte sits after the totalStageCount() block and the championshipRaces-by-challengeObjectives
            // block, one per level, and is set once the briefing for that level has been shown.
            int i = totalStageCount() + championshipRaces.length * challengeObjectives.length + completedChapter;
            careerExtraBytes[i] = 1;
            focusedSub = false;
            saveCareer();
        }
        if (phase == 3) {
            // The current target becomes the next count-up's starting value.
            countStart = countTarget;
        }
        if (phase == 1) {
            int key = GameCanvas.readKey();
            if (!showRewardItem && countValue < countTarget) {
                dirty = true;
                // The step is one fiftieth of the whole span, at least 1, so the count-up takes
                // about 50 frames whatever its size. For example, start 0 and target 1000 add 20
                // per frame. The clamp keeps an uneven last step from going past the target.
                if ((countValue += Math.max(1, (countTarget - countStart) / 50)) > countTarget) {
                    countValue = countTarget;
                }
                // A confirm or skip key jumps the count straight to its end. Only a later press
                // leaves the screen.
                if (key == 18 || key == 11 || key == 5) {
                    countValue = countTarget;
                }
            } else if (key == 18 || key == 11 || key == 5) {
                // A pending unlock is shown before a pending reward. Each screen clears its own
                // flag, so the briefing is left through them one at a time.
                if (allChallengesDone) {
                    push(41);
                } else if (unlockNoticeDue) {
                    push(42);
                } else {
                    pushUnique(backTarget);
                }
            }
        }
        // The single | takes dirty and repaintAll together, so the draw runs in phase 2 when
        // either is set.
        if (phase == 2 && dirty | GameCanvas.fullRedraw) {
            dirty = false;
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 102, 60, 20, 0, 0, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(86), 174, 29, 17, true);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(GameCanvas.getText(579));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(361 + completedChapter));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(578));
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 174, 48, 17, true);
            if (showRewardItem) {
                int reward = getChapterAllGroupsReward(completedChapter, 1);
                widgets[2].setPalette(0);
                short[] lines = widgets[2].wrapText(GameCanvas.getText(getCarNameId(reward)), 104);
                widgets[2].drawWrappedText(GameCanvas.graphics, GameCanvas.getText(getCarNameId(reward)), lines, 174, 86, 0, -1, 17, -1);
                SpriteCache.drawFrame(getCarSpriteId(reward), 32, GameCanvas.UNIT, 185, 170, 0);
                // The reward layout replaces the counter, so nothing below is drawn.
                return;
            }
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(577), 174, 112, 17, true);
            sprites[2].drawFrame(GameCanvas.graphics, 77, 146, 137, 0, 0, 0);
            formatNumber(countValue);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 173, 138, 20, true);
        }
    }

    /**
     * Information screen about the current match.
     */
    private static void runChampionshipWonScreen(int phase) {
        // This screen's names for the championship just won and the scene the race returns to.
        int wonChampionship = championshipIndex;
        int backTarget = returnSceneId;
        if (phase == 0) {
            setHeading(572);
            setSoftKeys(0, -1);
            dirty = true;
            pendingMatch = false;
        }
        if (phase == 1) {
            int key = GameCanvas.readKey();
            if (key == 18 || key == 11 || key == 5) {
                pushUnique(backTarget);
            }
        }
        if (phase == 2 && dirty | GameCanvas.fullRedraw) {
            dirty = false;
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 104, 60, 20, 0, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(GameCanvas.getText(582));
            textBuffer.append(GameCanvas.getText(getChampionshipNameId(wonChampionship)));
            textBuffer.append(GameCanvas.getText(583));
            textBuffer.append(GameCanvas.getText(357 + wonChampionship));
            textBuffer.append(GameCanvas.getText(584));
            widgets[1].setPalette(0);
            short[] lines = widgets[1].wrapText(textBuffer.toString(), 180);
            // The font is shared, so the wider spacing is reset right after this draw.
            widgets[1].lineSpacing = 4;
            widgets[1].drawWrappedText(GameCanvas.graphics, textBuffer.toString(), lines, 174, 37, 0, -1, 17, -1);
            widgets[1].resetLayout();
            sprites[17].setPalette(wonChampionship);
            sprites[17].drawFrame(GameCanvas.graphics, 0, 120, 135, 0, 0, 0);
            widgets[1].setPalette(3);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(getChampionshipNameId(wonChampionship)), 128, 187, 20, true);
        }
    }

    /**
     * Screen listing the newly unlocked entries.
     */
    private static void runUnlockedTracksScreen(int phase) {
        // This screen's names for the mode (0: quick race), the races of the series and their
        // count, the number of tracks (quickRaceTrackCount) and the scene the race returns to.
        int mode = gameMode;
        byte[] raceTracks = raceTrackSlots;
        int racesInSeries = seriesRaceCount;
        int trackCount = quickRaceTrackCount;
        int backTarget = returnSceneId;
        if (phase == 0) {
            setHeading(630);
            setSoftKeys(-1, -1);
            dirty = true;
            textBuffer.delete(0, textBuffer.length());
            if (mode == 0) {
                int nextTrack = raceTracks[0] + 1;
                int trackType = getTrackType(nextTrack);
                // Setting the mask bit means each entry is announced only once, even if this
                // screen opens again.
                if (nextTrack < trackCount && !isTrackUnlocked(nextTrack)) {
                    unlockTrack(nextTrack);
                    if (textBuffer.length() > 0) textBuffer.append(", ");
                    textBuffer.append("\\");
                    textBuffer.append(3);
                    textBuffer.append(GameCanvas.getText(trackNameIds[trackType][0]));
                    textBuffer.append("\\");
                    textBuffer.append(0);
                }
            } else {
                for (int i = 0; i < racesInSeries; i++) {
                    if (raceTracks[i] < trackCount && !isTrackUnlocked(raceTracks[i])) {
                        unlockTrack(raceTracks[i]);
                        if (textBuffer.length() > 0) textBuffer.append(", ");
                        textBuffer.append("\\");
                        textBuffer.append(3);
                        textBuffer.append(raceTrackNames[i]);
                        textBuffer.append("\\");
                        textBuffer.append(0);
                    }
                }
            }
            // The closing text is added only when at least one name was listed; otherwise textBuffer
            // stays empty and nothing is drawn.
            if (textBuffer.length() > 0) {
                textBuffer.append(" ");
                textBuffer.append(GameCanvas.getText(629));
            }
            // Clearing the flag stops the briefing from routing here again.
            unlockNoticePending = false;
            saveCareerSettings();
        }
        if (phase == 1) {
            int key = GameCanvas.readKey();
            if (key == 18 || key == 11 || key == 5) {
                pushUnique(backTarget);
            }
        }
        if (phase == 2 && dirty | GameCanvas.fullRedraw) {
            dirty = false;
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 104, 60, 20, 0, 0, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(86), 174, 55, 17, true);
            widgets[1].setPalette(0);
            short[] lines = widgets[1].wrapText(textBuffer.toString(), 140);
            widgets[1].lineSpacing = 4;
            widgets[1].drawWrappedText(GameCanvas.graphics, textBuffer.toString(), lines, 174, 140, 0, -1, 3, -1);
            widgets[1].resetLayout();
        }
    }

    /**
     * Full-screen notice on a black background.
     */
    private static void runNoticeScreen(int phase) {
        if (phase == 0) {
            setSoftKeys(4, -1);
            dirty = true;
        }
        if (phase == 1) {
            int key = GameCanvas.readKey();
            if (key == 18) {
                push(50);
            }
        }
        if (phase == 2 && dirty | GameCanvas.fullRedraw) {
            dirty = false;
            GameCanvas.graphics.setColor(0);
            // This fills the whole 348x240 screen.
            GameCanvas.graphics.fillRect(0, 0, 348, 240);
            widgets[1].setPalette(0);
            short[] lines = widgets[1].wrapText(GameCanvas.getText(586), 150);
            widgets[1].lineSpacing = 4;
            widgets[1].drawWrappedText(GameCanvas.graphics, GameCanvas.getText(586), lines, 174, 120, 0, -1, 3, -1);
            widgets[1].resetLayout();
        }
    }

    /**
     * Track fly-through that shows the track labels two at a time.
     */
    private static void runTrackFlyThrough(int phase) {
        if (phase == 0) {
            if (!levelPreloaded) loadLevel();
            resetCamera();
            setSoftKeys(-1, -1);
            refreshOverlayDirty = true;
            startBlink();
        }
        if (phase == 1) {
            int key = GameCanvas.readKey();
            int dt;
            // Converts frame milliseconds to the 4096 = 1.0 scale. For example, 50 ms gives 204,
            // so labelDuration lasts about a second.
            tickBlink(dt = (GameCanvas.frameMillis << 12) / 1000);
            boolean close = false;
            // flyThroughPhase 1 means the labels are shown and labelShowTime times them. flyThroughPhase 0 means the camera is
            // still moving toward the marker at labelMarkerIndex.
            if (flyThroughPhase == 1) {
                // labels shown: wait, then move on to the next pair
                if ((labelShowTime += dt) >= labelDuration) {
                    flyThroughPhase = 0;
                    // Labels go in pairs, labelMarkerIndex - 1 and labelMarkerIndex, so the index moves by two. The
                    // screen closes once it passes the last marker.
                    if ((labelMarkerIndex += 2) >= trackLabelMarkers.length) close = true;
                }
            } else if (flyThroughPhase == 0) {
                int markerSegment = trackLabelMarkers[labelMarkerIndex].segment;
                int markerOffset = trackLabelMarkers[labelMarkerIndex].segOffset - markerStopOffset;
                // A negative offset borrows one segment. The offset wraps by 1024, and the segment
                // index wraps by flyoverSegmentCount.
                if (markerOffset < 0) {
                    markerOffset += 1024;
                    if (--markerSegment < 0) markerSegment += flyoverSegmentCount;
                }
                slot = rank;
                startShineIdx = flyoverSegment;
                displayedScore = pointObject;
                // The value eases toward the current segment's table entry at a rate of dt * 6 per
                // frame.
                add = approach(add, chestTab[flyoverSegment], dt * 6);
                // The marker is reached once the camera's segment passes it, or is equal with an
                // offset no greater. The camera then snaps onto the marker and the label timer
                // restarts.
                if (flyoverSegment < markerSegment || flyoverSegment == markerSegment && segmentOffset <= markerOffset) {
                    segmentOffset = markerOffset;
                    flyoverSegment = markerSegment;
                    labelShowTime = 0;
                    flyThroughPhase = 1;
                }
            }
            if (close || key == 18 || key == 5 || key == 11) {
                push(46);
            }
        }
        if (phase == 2) {
            drawScene(false);
            drawMenuFrame(5, false);
            if (isBlinkVisible()) {
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(40), 174, 210, 17, true);
            }
            if (flyThroughPhase == 1) {
                int[] rect = new int[4];
                // The loop counts down, so the label at labelMarkerIndex is drawn last and lies over its
                // pair.
                for (int i = 1; i >= 0; i--) {
                    int x = trackLabelMarkers[labelMarkerIndex - i].screenX;
                    int y = trackLabelMarkers[labelMarkerIndex - i].screenY - GameCanvas.toInt(trackLabelMarkers[labelMarkerIndex - i].screenScale * 50);
                    int padW = 0;
                    int iconW = sprites[27].getFrameWidth(64);
                    widgets[1].measureText(trackLabelMarkers[labelMarkerIndex - i].label, null);
                    int textW = Sprite.textWidth;
                    sprites[27].getFrameBounds(44, 0, rect, 0);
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
                    sprites[27].getFrameBounds(44, 1, rect, 0);
                    GameCanvas.graphics.setColor(7368816);
                    GameCanvas.graphics.fillRect(x - overflow + rect[0], y + rect[1], padW + rect[2], rect[3]);
                    sprites[27].drawFrame(GameCanvas.graphics, 44, x, y, 0, 0, 0);
                    sprites[27].drawFrame(GameCanvas.graphics, 63, x - overflow + rect[0], y, 0, 0, 0);
                    sprites[27].drawFrame(GameCanvas.graphics, 64, x - overflow + rect[0] + padW + rect[2], y, 0, 0, 0);
                    sprites[27].getFrameBounds(44, 2, rect, 0);
                    widgets[1].setPalette(0);
                    // The text is centred on the padded box and follows the same shift.
                    widgets[1].drawText(GameCanvas.graphics, trackLabelMarkers[labelMarkerIndex - i].label, x - overflow + rect[0] + (padW + rect[2] >> 1), y + rect[1], 33, true);
                }
            }
        }
    }

    // Scene handler: event 0 enters, 1 updates, 2 paints and 3 leaves the current scene.
    private static void handleState(int event) {
        switch (sceneId) {
            case -1: {
                // Only the update event sets exitCode to -1; the other events do nothing.
                if (event == 1) {
                    GameCanvas.state = -1;
                }
                return;
            }
            case 1: {
                if (event == 0) {
                    totalRaces = 0;
                    totalWins = 0;
                    totalPoints = 0;
                    markDone(0, false);
                    markDone(0, true);
                    unlockTrack(0);
                    careerCar = 0;
                    careerMoney = 0;
                    baseScore = 0;
                    racingLineOn = true;
                    speedAlertsOn = true;
                    Racer.assist = true;
                    Racer.altControls = false;
                    firstCareerVisit = true;
                    hasSaved = false;
                    // The defaults above are set before loadCareerSettings, so anything it assigns
                    // replaces them. textBuffer and the flag arrays below are allocated only after
                    // it returns.
                    loadCareerSettings();
                    textBuffer = new StringBuffer();
                    spriteLoadPending = new boolean[66];
                    flagValues = new int[66];
                    cachedSpriteFlags = new boolean[588];
                    soundLoadMarks = new byte[15];
                    GameCanvas.loadArchive("/1", 0, 1);
                    GameCanvas.encoding = "UTF-8";
                    resourceImages = new Image[8];
                    widgets = new Sprite[8];
                    sprites = new Sprite[66];
                    cachedSprites = new Sprite[147];
                    initSound();
                    setSoundEnabled(false, 1);
                    setSoundEnabled(false, 0);
                    exitRequested = false;
                    dirty = false;
                    viewX = 0;
                    viewY = 0;
                    scrollX = 0;
                    scrollY = 0;
                    // 348 x 240 is the area every full-screen fill in this class uses, and 174,
                    // 120 is its centre.
                    viewWidth = 348;
                    viewHeight = 240;
                    shakeX = 0;
                    shakeY = 0;
                    // viewBottom is viewY + viewHeight, which is 240 with the values above.
                    viewBottom = 0 + viewHeight;
                    SpriteCache.init(false);
                    SpriteCache.reset();
                    // There is one entry per scene id from 0 to 52, and each scene stores its
                    // cursor at its own id.
                    savedCursors = new short[53];
                }
                // The first update after entry moves to scene 2, where textPackPath is passed to
                // GameCanvas.loadTexts.
                if (event == 1) {
                    textPackPath = "/EN";
                    push(2);
                }
                return;
            }
            case 2: {
                if (event == 0) {
                    GameCanvas.openPack("/11");
                    sprites[0] = buildSprite(0, 1, 0xFF, true, true);
                    GameCanvas.closePack();
                    dirty = true;
                    bootAssetsLoaded = false;
                    setSoftKeys(-1, -1);
                }
                if (event == 1) {
                    // Moving to scene 52 needs both 3500 ticks and the loading below. Because this
                    // check comes first, it fires on an update after the one that loaded.
                    if (sceneTimeMs > 3500 && bootAssetsLoaded) {
                        push(52);
                    }
                    // Loading waits until the first paint has cleared dirty, so sprite 0 is on
                    // screen before this branch runs. bootAssetsLoaded then keeps the branch from
                    // running twice.
                    if (!dirty && !bootAssetsLoaded) {
                        if (sprites[4] == null || sprites[11] == null
                                || sprites[12] == null || sprites[13] == null
                                || sprites[8] == null) {
                            GameCanvas.openPack("/11");
                            sprites[4] = buildSprite(4, 1, 0xFF, false, false);
                            sprites[11] = buildSprite(11, 1, 0xFF, true, true);
                            sprites[12] = buildSprite(12, 1, 0xFF, true, true);
                            sprites[13] = buildSprite(13, 1, 0xFF, true, true);
                            sprites[7] = buildSprite(7, 1, 0xFF, true, true);
                            sprites[8] = buildSprite(8, 1, 0xFF, true, true);
                            GameCanvas.closePack();
                        }
                        // This shares the Sprite.pixelBuffer array reference, so both names see the
                        // same elements.
                        sharedPixelBuffer = Sprite.pixelBuffer;
                        GameCanvas.loadTexts(textPackPath, 0);
                        labelTexts = new String[]{GameCanvas.getText(1),
                                GameCanvas.getText(0),
                                GameCanvas.getText(2), GameCanvas.getText(5),
                                GameCanvas.getText(6), GameCanvas.getText(7)};
                        clockSeparator = GameCanvas.getText(12);
                        hundredthsSeparator = GameCanvas.getText(13);
                        thousandsSeparator = GameCanvas.getText(14);
                        hundredsSep = GameCanvas.getText(15);
                        decimalPoint = GameCanvas.getText(16);
                        statusText = GameCanvas.getText(17);
                        if (widgets[1] == null) {
                            GameCanvas.openPack("/5");
                            widgets[1] = buildSprite(1, 31, 0xFF, false, false);
                            widgets[0] = buildSprite(0,
                                    3, 0xFF, false, false);
                            // The character maps are read before closeArchive, while "/5" is still
                            // open.
                            widgets[1].setCharMap((short[]) GameCanvas
                                    .readData(5));
                            widgets[0]
                                    .setCharMap((short[]) GameCanvas
                                            .readData(4));
                            GameCanvas.closePack();
                        }
                        bootAssetsLoaded = true;
                    }
                }
                if (event == 2 && (dirty || GameCanvas.fullRedraw)) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.fillRect(0, 0, 348, 240);
                    // 174 and 120 are half of 348 x 240, so a frame 100 wide is drawn from x 124.
                    sprites[0].drawFrame(GameCanvas.graphics, 0, 174
                                    - sprites[0].getFrameWidth(0) / 2,
                            120 - sprites[0].getFrameHeight(0) / 2, 0,
                            0, 0);
                    dirty = false;
                }
                if (event == 3) {
                    releaseSprite(0);
                }
                return;
            }
            case 3: {
                updateSoundPrompt(event);
                return;
            }
            case 4: {
                updateLoadingScreen(event);
                return;
            }
            case 5: {
                if (event == 0) {
                    startBlink();
                    saveDelay = 6;
                    dirty = true;
                }
                if (event == 3) {
                    // Leaving resets saveDelay, and entry sets it back to 6.
                    saveDelay = 0;
                }
                if (event == 1) {
                    int key = GameCanvas.readKey();
                    tickBlink((GameCanvas.frameMillis << 12) / 1000);
                    // saveDelay is a countdown that starts at 6 on entry. The slot is written on
                    // the seventh update, then saveDelay parks at -1 so the write happens once per
                    // visit.
                    if (saveDelay == 0) {
                        playSound(0, 4, false, 0);
                        saveDelay = -1;
                    } else if (saveDelay > 0) {
                        saveDelay--;
                    }
                    // promptVisible follows isBlinkVisible(), and only a change marks the screen
                    // dirty.
                    if (promptVisible != isBlinkVisible()) {
                        promptVisible = !promptVisible;
                        dirty = true;
                    }
                    if (key == 5 || key == 11) {
                        push(6);
                    }
                }
                if (event == 2 && dirty) {
                    sprites[1].drawFrame(GameCanvas.graphics, 0, 0,
                            0, 0, 0, 0);
                    if (promptVisible) {
                        widgets[0].setPalette(1);
                        widgets[0].drawText(GameCanvas.graphics,
                                GameCanvas.getText(43),
                                174, TextSizes.bottomY, 33, true);
                    }
                    dirty = false;
                }
                return;
            }
            case 6: {
                runStartMenu(event);
                return;
            }
            case 7: {
                runExitDialog(event);
                return;
            }
            case 8: {
                runQuitRaceDialog(event);
                return;
            }
            case 9: {
                runRestartDialog(event);
                return;
            }
            case 10: {
                runResetCareerDialog(event);
                return;
            }
            case 11: {
                runUseCarDialog(event);
                return;
            }
            case 12: {
                runBuyCarDialog(event);
                return;
            }
            case 13: {
                runBuyTuningDialog(event);
                return;
            }
            case 14: {
                runStartChallengeDialog(event);
                return;
            }
            case 15: {
                runRetryDialog(event);
                return;
            }
            case 16: {
                touchAreaCount = 0;
                addPressArea(58, 57, 223, 93, 1, 0);
                if (event == 0) {
                    setMenuSelection(1);
                    focusIndex = 0;
                    setDialogTitle(messageTitleId, 46);
                    setPageItems(4, messageTextIds);
                    setSoftKeys(-1, -1);
                    startBlink();
                    dirty = true;
                }
                if (event == 3) {
                    resetMessageBox();
                }
                if (event == 1) {
                    // On a full repaint the focus returns to the first item.
                    if (GameCanvas.fullRedraw) {
                        focusIndex = 0;
                    }
                    if (handleMenuInput(2, 2, false)) {
                        // A non-negative messageNextScene goes to pushUnique, while a negative one calls
                        // pop instead.
                        if (messageNextScene >= 0) {
                            pushUnique(messageNextScene);
                        } else {
                            pop();
                        }
                    }
                }
                boolean dirtyNow;
                if (event == 2 && (dirtyNow = dirty)) {
                    drawListDialog(focusIndex, 174, 116);
                    dirty = false;
                }
                return;
            }
            case 17: {
                touchAreaCount = 0;
                button1OffsetY = 53;
                button1OffsetX = 76;
                rightButtonX = 255;
                button2OffsetX = 76;
                // The buttons and sprites are queued on every event, paint included, not only on
                // entry.
                addTouchArea(53, 76, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(255, 76, 40, 40, 14, 0, 14, 0, 5, 0, false);
                addPressArea(124, 50, 95, 55, 1, 0);
                addPressArea(0, 0, 50, 50, 22, 0);
                addPressArea(298, 0, 50, 50, 23, 0);
                if (event == 0) {
                    resetCells(1);
                    setCellIndex(0);
                    // cellValues[0] resumes from savedCursors[17] and is written back on leave.
                    cellValues[0] = savedCursors[17];
                    setHeading(52);
                    setSoftKeys(-1, 2);
                    dirty = true;
                    initArrays();
                    raceTrackSlots[currentIndex] = (byte) cellValues[0];
                    raceTrackTypes[currentIndex] = (byte) getTrackType(cellValues[0]);
                    raceEvents[currentIndex] = 0;
                    raceMapFrames[currentIndex] = 0;
                    raceIconFrames[currentIndex] = 0;
                    // A trackSlotTable of 80 entries gives 80 / 8 - 3 = 7. This is the row count used
                    // while selectedCell is 0.
                    quickRaceTrackCount = trackSlotTable.length / 8 - 3;
                    hasSaved = true;
                    saveCareerSettings();
                }
                if (event == 3) {
                    setSoftKeys(-1, -1);
                    savedCursors[17] = cellValues[0];
                    mainMenuReturnRow = 0;
                }
                if (event == 1) {
                    handleCheatKeys();
                    int cellValueCount = 1;
                    switch (selectedCell) {
                        case 0:
                            cellValueCount = quickRaceTrackCount;
                            break;
                        default:
                            break;
                    }
                    boolean trackIsUnlocked;
                    if (handleNavigationKeysWrap(cellValueCount, 7, (trackIsUnlocked = isTrackUnlocked(cellValues[0])) ? 7 : 5, false)) {
                        if (trackIsUnlocked) {
                            // Name and description texts sit 10 ids apart (227 and 237), so a
                            // raceEventTypes value of 10 or more reads from the description range.
                            raceTypeNames[currentIndex] = GameCanvas.getText(227
                                    + raceEventTypes[currentIndex]);
                            raceTypeDescriptions[currentIndex] = GameCanvas.getText(237
                                    + raceEventTypes[currentIndex]);
                            forceRedraw = true;
                            push(18);
                        } else {
                            setMessageText(378);
                            push(16);
                        }
                    } else {
                        raceTrackSlots[currentIndex] = (byte) cellValues[0];
                        raceTrackTypes[currentIndex] = (byte) getTrackType(cellValues[0]);
                        raceMapFrames[currentIndex] = (byte) getTrackMapFrame(cellValues[0]);
                        raceIconFrames[currentIndex] = (byte) getTrackIconFrame(cellValues[0]);
                        // The byte casts keep only the low eight bits, so a table value of 200 is
                        // stored as -56.
                        raceEventTypes[currentIndex] = (byte) trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][0];
                        int col = trackEventTable[getRaceTrackType(currentIndex)][getRaceEvent(currentIndex)][4];
                        raceTrackNames[currentIndex] = GameCanvas.getText(trackNameIds[getRaceTrackType(currentIndex)][col]);
                        firstStatCaption = GameCanvas.getText(262);
                        firstStatText = GameCanvas.getText(firstStatTextIds[getRaceTrackType(currentIndex)][col]);
                        secondStatCaption = GameCanvas.getText(263);
                        secondStatText = GameCanvas.getText(secondStatTextIds[getRaceTrackType(currentIndex)][col]);
                        thirdStatCaption = GameCanvas.getText(264);
                        thirdStatText = String.valueOf(thirdStatValues[getRaceTrackType(currentIndex)][col]);
                        recordCaption = GameCanvas.getText(265);
                        GameCanvas.getText(266);
                    }
                }
                if (event == 2) {
                    drawOverlay();
                    drawHeading();
                    drawMenuFrameOnly(3);
                    drawTrackCard(0);
                    if (!isTrackUnlocked(getRaceTrackSlot(currentIndex))) {
                        sprites[2].drawFrame(GameCanvas.graphics,
                                93, 165, 60, 0, 0, 0);
                    }
                }
                return;
            }
            case 18: {
                clearTouchAreas();
                button1OffsetY = 0;
                button1OffsetX = 64;
                rightButtonX = 305;
                button2OffsetX = 64;
                addTouchArea(0, 64, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(305, 64, 40, 40, 14, 0, 14, 0, 5, 0, false);
                addPressArea(99, 45, 110, 70, 1, 0);
                addPressArea(0, 0, 50, 50, 22, 0);
                addPressArea(298, 0, 50, 50, 23, 0);
                if (event == 0) {
                    resetCells(countEligibleCars(currentIndex));
                    // The cursor resumes where scene 18 was left, because leaving stores it in
                    // savedCursors[18].
                    setCellIndex(savedCursors[18]);
                    setHeading(53);
                    setSoftKeys(-1, 2);
                    dirty = true;
                    currentItem = getEligibleCar(currentIndex, selectedCell);
                    previousItem = currentItem;
                    currentValue = 0;
                    previousValue = 0;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    initialValue = currentValue;
                }
                if (event == 3) {
                    setSoftKeys(-1, -1);
                    savedCursors[18] = (short) selectedCell;
                    gameMode = 0;
                }
                if (event == 1) {
                    handleCheatKeys();
                    int cursorBefore = selectedCell;
                    int item = getEligibleCar(currentIndex, selectedCell);
                    // sprites[getSpriteIndex(item)] must already be loaded here; a null entry
                    // throws NullPointerException.
                    int paintCount = sprites[getCarSpriteId(item)].paletteCount;
                    if (scrollDelay == 0) {
                        boolean carIsUnlocked;
                        if (handleNavigationKeysWrap(paintCount, 7, (carIsUnlocked = isCarUnlocked(item)) ? 7 : 5, true)) {
                            if (carIsUnlocked) {
                                playerCarRecord = currentItem;
                                playerCarPaint = currentValue;
                                GameCanvas.getText(71);
                                Racer.raceType = 2;
                                setLoadRequest(2, 46);
                                push(4);
                            } else {
                                setMessageText(379);
                                push(16);
                            }
                        } else {
                            previousItem = currentItem;
                            currentItem = getEligibleCar(currentIndex, selectedCell);
                            previousValue = currentValue;
                            currentValue = cellValues[selectedCell];
                            if (cursorBefore != selectedCell) {
                                // Moving the cursor blocks navigation for 300 units of frameDelta.
                                // The countdown below clamps at 0, so 20 left followed by a
                                // 40-unit frame ends at 0, not -20.
                                scrollDelay = 300;
                            }
                            int key;
                            // The key is read after navigation has run. Keys 4 and 12 set
                            // direction +1, 3 and 10 set -1, and any other key keeps the last
                            // direction.
                            if ((key = GameCanvas.readKey()) == 4 || key == 12) {
                                scrollDirection = 1;
                            } else if (key == 3 || key == 10) {
                                scrollDirection = -1;
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameMillis) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (event == 2) {
                    drawOverlay();
                    drawHeading();
                    drawMenuFrameOnly(3);
                    drawCarCard(true);
                    if (!isCarUnlocked(getEligibleCar(currentIndex, selectedCell))) {
                        sprites[2].drawFrame(GameCanvas.graphics,
                                93, 152, 70, 0, 0, 0);
                    }
                    drawPanel(200, 188, 190);
                    drawStatsWide(40, 200, 125);
                }
                return;
            }
            case 19: {
                runCareerHub(event);
                return;
            }
            case 20: {
                clearTouchAreas();
                button1OffsetY = 20;
                button1OffsetX = 92;
                rightButtonX = 164;
                button2OffsetX = 92;
                addTouchArea(20, 92, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(164, 92, 40, 40, 14, 0, 14, 0, 5, 0, false);
                addPressArea(60, 80, 190, 110, 1, 0);
                if (event == 0) {
                    resetCells(countOwnedCars(true));
                    setCellIndex(positionAmongOwnedCars(careerCar, true));
                    setHeading(345);
                    setSoftKeys(1, 2);
                    dirty = true;
                    currentItem = selectedCell;
                    previousItem = currentItem;
                    currentValue = getCarPaint(currentItem);
                    previousValue = currentValue;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    fromMyCars = true;
                }
                if (event == 3) {
                    // careerCar is stored rather than selectedCell. The entry cursor is rebuilt from
                    // it through positionAmongOwnedCars.
                    savedCursors[20] = (short) careerCar;
                    saveCareer();
                }
                if (event == 1) {
                    int cursorBefore = selectedCell;
                    if (scrollDelay == 0) {
                        int otherCarShown;
                        // otherCarShown is 1 only when the highlighted entry differs from careerCar, and
                        // only then are 7s passed instead of 5s.
                        if (handleNavigationKeysWrap(1, (otherCarShown = currentItem != careerCar ? 1 : 0) != 0 ? 7 : 5, otherCarShown != 0 ? 7 : 5, true)) {
                            pendingAction = 20;
                            push(11);
                        } else {
                            previousItem = currentItem;
                            // selectedCell counts only entries whose flag is set, and nthOwnedCar maps
                            // it back to the entry index.
                            currentItem = nthOwnedCar(selectedCell, true);
                            previousValue = currentValue;
                            currentValue = getCarPaint(currentItem);
                            if (currentItem == careerCar) {
                                setSoftKeys(-1, 2);
                            } else {
                                setSoftKeys(1, 2);
                            }
                            if (cursorBefore != selectedCell) {
                                scrollDelay = 300;
                            }
                            int key;
                            if ((key = GameCanvas.readKey()) == 4 || key == 12) {
                                scrollDirection = 1;
                            } else if (key == 3 || key == 10) {
                                scrollDirection = -1;
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameMillis) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (event == 2) {
                    drawMyCars();
                }
                return;
            }
            case 21: {
                runChampionshipList(event);
                return;
            }
            case 22: {
                runChampionshipRaces(event);
                return;
            }
            case 23: {
                clearTouchAreas();
                button1OffsetY = 53;
                button1OffsetX = 76;
                rightButtonX = 255;
                button2OffsetX = 76;
                button3OffsetY = -5;
                button3OffsetX = 120;
                button3OffsetY = 0;
                button3OffsetX = 210;
                addTouchArea(53, 76, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(255, 76, 40, 40, 14, 0, 14, 0, 5, 0, false);
                addPressArea(124, 50, 95, 55, 1, 0);
                addPressArea(-5, 120, 40, 40, 24, 0);
                if (event == 0) {
                    resetCells(3);
                    setCellIndex(0);
                    setHeading(57);
                    setSoftKeys(1, 2);
                    dirty = true;
                    initArrays();
                    // The three cells map to the last three records, so cell n uses record
                    // getTrackSlotCount() - 3 + n.
                    raceTrackSlots[currentIndex] = (byte) (getTrackSlotCount() - 3);
                    raceTrackTypes[currentIndex] = (byte) getTrackType(getTrackSlotCount() - 3);
                    raceEvents[currentIndex] = 0;
                    raceMapFrames[currentIndex] = 0;
                    raceIconFrames[currentIndex] = 0;
                }
                if (event == 3) {
                    savedCursors[23] = (short) selectedCell;
                    returnSceneId = 23;
                    gameMode = 3;
                }
                if (event == 1) {
                    if (handleNavigationKeysWrap(1, 7, 7, true)) {
                        raceTypeNames[currentIndex] = GameCanvas.getText(227 + getRaceEventType(currentIndex));
                        raceTypeDescriptions[currentIndex] = GameCanvas.getText(237 + getRaceEventType(currentIndex));
                        int flags;
                        // Bits 0 and 1 of field 16 control Racer.assist: 1 turns it on, 2 turns it
                        // off, and 0 or 3 keep the current setting. Bit 2 becomes
                        // Racer.manualGearbox as 0 or 1.
                        if ((flags = trackEventTable[getRaceTrackType(currentIndex)][getRaceEvent(currentIndex)][16] & 3) == 1) {
                            Racer.assist = true;
                        } else if (flags == 2) {
                            Racer.assist = false;
                        }
                        Racer.manualGearbox = (trackEventTable[getRaceTrackType(currentIndex)][getRaceEvent(currentIndex)][16] & 4) >> 2;
                        forceRedraw = true;
                        Racer.raceType = getStageKind(challengeGroup, challengeStage);
                        setLoadRequest(2, 46);
                        push(4);
                    } else {
                        int offset = getTrackSlotCount() - 3;
                        raceTrackSlots[currentIndex] = (byte) (offset + selectedCell);
                        raceTrackTypes[currentIndex] = (byte) getTrackType(offset + selectedCell);
                        raceEvents[currentIndex] = 0;
                        raceMapFrames[currentIndex] = (byte) getTrackMapFrame(offset + selectedCell);
                        raceIconFrames[currentIndex] = (byte) getTrackIconFrame(offset + selectedCell);
                        raceEventTypes[currentIndex] = (byte) trackEventTable[getRaceTrackType(currentIndex)][getRaceEvent(currentIndex)][0];
                        int col = trackEventTable[getRaceTrackType(currentIndex)][getRaceEvent(currentIndex)][4];
                        raceTrackNames[currentIndex] = GameCanvas.getText(trackNameIds[getRaceTrackType(currentIndex)][col]);
                        firstStatCaption = GameCanvas.getText(262);
                        firstStatText = GameCanvas.getText(firstStatTextIds[getRaceTrackType(currentIndex)][col]);
                        secondStatCaption = GameCanvas.getText(263);
                        secondStatText = GameCanvas.getText(secondStatTextIds[getRaceTrackType(currentIndex)][col]);
                        thirdStatCaption = GameCanvas.getText(264);
                        thirdStatText = String.valueOf(thirdStatValues[getRaceTrackType(currentIndex)][col]);
                        recordCaption = GameCanvas.getText(265);
                        GameCanvas.getText(266);
                        // playerCarRecord is assigned inside the argument, so getCarPaint reads
                        // careerCar.
                        playerCarPaint = getCarPaint(playerCarRecord = careerCar);
                        if (GameCanvas.readKey() == 16) {
                            push(20);
                        }
                    }
                }
                if (event == 2) {
                    drawOverlay();
                    drawHeading();
                    drawMenuFrame(3, true);
                    drawTrackCard(1);
                    if (23 == sceneId) {
                        if (!button3Held) {
                            sprites[2].drawFrame(GameCanvas.graphics,
                                    81, 2, 131, 0, 0, 0);
                        } else {
                            sprites[2].drawFrame(GameCanvas.graphics,
                                    107, 2, 131, 0, 0, 0);
                            // button3Held shows frame 107 for one paint only, then it is cleared.
                            button3Held = false;
                        }
                        widgets[1].setPalette(0);
                        widgets[1].drawText(GameCanvas.graphics,
                                GameCanvas.getText(367),
                                1, 116, 20, true);
                    } else {
                        drawHint();
                    }
                }
                return;
            }
            case 24: {
                clearTouchAreas();
                button1OffsetY = 0;
                button1OffsetX = 64;
                rightButtonX = 305;
                button2OffsetX = 64;
                addTouchArea(0, 64, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(305, 64, 40, 40, 14, 0, 14, 0, 5, 0, false);
                addPressArea(107, 53, 95, 55, 1, 0);
                if (event == 0) {
                    resetCells(countCarsNotOwned(true));
                    setCellIndex(0);
                    setHeading(349);
                    allCarsOwned(true);
                    setSoftKeys(-1, 2);
                    dirty = true;
                    // selectedCell counts only entries whose flag is clear, and nthCarNotOwned maps it
                    // to the entry index.
                    currentItem = nthCarNotOwned(selectedCell, true);
                    previousItem = currentItem;
                    currentValue = 0;
                    previousValue = 0;
                    scrollDelay = 0;
                    scrollDirection = 1;
                    allUnlocked = allCarsOwned(true);
                    fromMyCars = false;
                    initialValue = currentValue;
                }
                if (event == 3) {
                    setSoftKeys(-1, -1);
                    savedCursors[24] = (short) selectedCell;
                }
                if (event == 1) {
                    int cursorBefore = selectedCell;
                    int paintCount = sprites[getCarSpriteId(currentItem)].paletteCount;
                    if (scrollDelay == 0) {
                        int carsLeftToBuy;
                        // Once every car is owned, 4 is passed instead of 7, and the cursor values
                        // below stop being refreshed.
                        if (handleNavigationKeysWrap(paintCount, (carsLeftToBuy = !allCarsOwned(true) ? 1 : 0) != 0 ? 7 : 4, carsLeftToBuy != 0 ? 7 : 4, true)) {
                            int regionValue = getRecordField(currentItem, 9);
                            // Field 9 of the record is compared with careerMoney, and an equal
                            // amount is enough.
                            if (careerMoney >= regionValue) {
                                pendingAction = 24;
                                push(12);
                            } else {
                                setMessageText(374);
                                push(16);
                            }
                        } else {
                            if (!allCarsOwned(true)) {
                                previousItem = currentItem;
                                currentItem = nthCarNotOwned(selectedCell, true);
                                previousValue = currentValue;
                                currentValue = cellValues[selectedCell];
                                if (cursorBefore != selectedCell) {
                                    scrollDelay = 300;
                                }
                                int key;
                                if ((key = GameCanvas.readKey()) == 4 || key == 12) {
                                    scrollDirection = 1;
                                } else if (key == 3 || key == 10) {
                                    scrollDirection = -1;
                                }
                            }
                        }
                    } else if ((scrollDelay -= GameCanvas.frameMillis) < 0) {
                        scrollDelay = 0;
                    }
                }
                if (event == 2) {
                    drawCarDealer();
                }
                return;
            }
            case 25: {
                runChallengeGroupList(event);
                return;
            }
            case 26: {
                updateStageSelect(event);
                return;
            }
            case 27: {
                updateOptionSelect(event);
                return;
            }
            case 28: {
                runTuningCategories(event);
                return;
            }
            case 29: {
                clearTouchAreas();
                if (event == 0) {
                    currentItem = careerCar;
                    previousItem = currentItem;
                    currentValue = getCarPaint(currentItem);
                    previousValue = currentValue;
                    // This assigns compactView from upgradeCategory == 0 and then tests the
                    // result.
                    if (compactView = upgradeCategory == 0) {
                        resetCells(getCarColorCount(currentItem));
                        setCellIndex(getCarPaint(currentItem));
                        scrollTop = 0;
                        // On entry the window opens on the current state. A state of 5 gives
                        // scrollTop 2, showing rows 2 to 5.
                        if (getCarPaint(currentItem) >= 4) {
                            scrollTop = getCarPaint(currentItem) - 4 + 1;
                        }
                    } else {
                        int free = findInstalledPart(currentItem, upgradeCategory);
                        resetCells(getUpgradeItemCount(upgradeCategory));
                        // findInstalledPart results of zero or below both start the cursor at 0.
                        setCellIndex(free > 0 ? free : 0);
                    }
                    setHeading(getUpgradeCategoryNameId(upgradeCategory));
                    setSoftKeys(-1, 2);
                    dirty = true;
                }
                if (event == 3) {
                    setSoftKeys(-1, -1);
                    // The cursor is remembered only for the list view. The compact view always
                    // reopens on the current state.
                    if (!compactView) {
                        savedCursors[29] = (short) selectedCell;
                    }
                }
                if (event == 1) {
                    int purchasable = 1;
                    // purchasable becomes 0 when the cursor is on the state already held (compact view)
                    // or on an entry hasFlag reports (list view). In that case 5 is passed instead
                    // of 7.
                    if (compactView && previousValue == selectedCell || !compactView && hasFlag(currentItem, upgradeCategory, selectedCell)) {
                        purchasable = 0;
                    }
                    if (handleNavigationKeysWrap(1, purchasable != 0 ? 7 : 5, purchasable != 0 ? 7 : 5, true)) {
                        if (compactView) {
                            // The compact view always prices index 0 of the category, while the
                            // list view prices the highlighted entry. A cost equal to
                            // careerMoney is still accepted; otherwise message 374 is shown
                            // through scene 16.
                            if (getPartBase(upgradeCategory, 0) <= careerMoney) {
                                push(13);
                            } else {
                                setMessageText(374);
                                push(16);
                            }
                        } else if (getPartBase(upgradeCategory, selectedCell) <= careerMoney) {
                            push(13);
                        } else {
                            setMessageText(374);
                            push(16);
                        }
                    } else {
                        if (compactView) {
                            currentValue = selectedCell;
                            // Four rows are visible. scrollTop follows the cursor so it stays
                            // within scrollTop to scrollTop + 3; for example, cursor 6 under a top
                            // of 2 moves the top to 3.
                            if (selectedCell >= scrollTop + 4) {
                                scrollTop = selectedCell - 4 + 1;
                            } else if (selectedCell < scrollTop) {
                                scrollTop = selectedCell;
                            }
                        }
                        if (compactView && previousValue == selectedCell
                                || !compactView && hasFlag(currentItem, upgradeCategory, selectedCell)) {
                            setSoftKeys(-1, 2);
                        } else {
                            setSoftKeys(1, 2);
                        }
                    }
                }
                if (event == 2) {
                    // The swatch window is drawn from swatchWindowStart.
                    swatchWindowStart = scrollTop;
                    drawTuningItems();
                }
                return;
            }
            case 30: {
                updateOptionsMenu(event);
                return;
            }
            case 31: {
                clearTouchAreas();
                button1OffsetY = 0;
                button1OffsetX = 100;
                rightButtonX = 307;
                button2OffsetX = 100;
                addTouchArea(0, 100, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(307, 100, 40, 40, 14, 0, 14, 0, 5, 0, false);
                if (event == 0) {
                    // The 18 must match the "/18" page counter and the 381 and 399 text ranges
                    // used when painting.
                    resetCells(18);
                    setCellIndex(0);
                    setHeading(59);
                    setSoftKeys(-1, 2);
                    dirty = true;
                }
                if (event == 3) {
                    mainMenuReturnRow = 4;
                }
                if (event == 1) {
                    handleNavigationKeysWrap(1, 5, 5, true);
                }
                boolean flag;
                if (event == 2 && (flag = dirty | GameCanvas.fullRedraw)) {
                    drawOverlay();
                    drawHeading();
                    drawMenuFrameOnly(2);
                    if (!button1Held) {
                        sprites[13].drawFrame(GameCanvas.graphics,
                                0, 0, 100, 0, 0, 0);
                    } else {
                        int arrowFrameCount = sprites[13].getFrameCount(1);
                        // arrowFrameCount holds a frame count. frameCounter / 2 advances the arrow one
                        // frame every two counter steps and wraps at that count, so counter 9 with
                        // 4 frames gives frame 0.
                        int arrowFrameIndex = GameCanvas.frameCounter / 2 % arrowFrameCount;
                        sprites[13].drawAnimFrame(GameCanvas.graphics,
                                0, arrowFrameIndex, 0, 100, 0, 0, 0);
                    }
                    if (!button2Held) {
                        sprites[13].drawFrame(GameCanvas.graphics,
                                1, 347, 100, 0, 0, 0);
                    } else {
                        int arrowFrameCount = sprites[13].getFrameCount(1);
                        int arrowFrameIndex = GameCanvas.frameCounter / 2 % arrowFrameCount;
                        sprites[13].drawAnimFrame(GameCanvas.graphics,
                                1, arrowFrameIndex, 347, 100, 0, 0, 0);
                    }
                    widgets[2].setPalette(1);
                    // Titles start at text 381 and bodies at 399, which is 381 + 18. With 18 cells
                    // the two ranges meet exactly; a nineteenth cell would take body text 399 as
                    // its title.
                    widgets[2].drawText(GameCanvas.graphics,
                            GameCanvas.getText(381 + selectedCell),
                            174, 40, 17, true);
                    widgets[2].setPalette(1);
                    short[] lines = widgets[2].wrapText(GameCanvas.getText(399 + selectedCell), 170);
                    widgets[2].lineSpacing = 3;
                    widgets[2].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(399 + selectedCell),
                            lines, 174, 110, 0, -1, 3, -1);
                    widgets[2].resetLayout();
                    // textBuffer is shared scratch space, so it is emptied before each use.
                    textBuffer.delete(0, textBuffer.length());
                    // The counter is one-based, so a selectedCell of 0 shows "1/18".
                    textBuffer.append(selectedCell + 1);
                    textBuffer.append("/");
                    textBuffer.append(18);
                    widgets[2].setPalette(1);
                    widgets[2].drawText(GameCanvas.graphics,
                            textBuffer.toString(), TileSizes.counterX, 187, 3, true);
                }
                return;
            }
            case 32: {
                runCredits(event);
                return;
            }
            case 33: {
                runPauseMenu(event);
                return;
            }
            case 34: {
                runPauseOptions(event);
                return;
            }
            case 35: {
                clearTouchAreas();
                button1OffsetY = 15;
                button1OffsetX = 102;
                rightButtonX = 290;
                button2OffsetX = 102;
                addTouchArea(15, 102, 40, 40, 13, 0, 13, 0, 4, 0, false);
                addTouchArea(290, 102, 40, 40, 14, 0, 14, 0, 5, 0, false);
                if (event == 0) {
                    // The title drawCenteredLabel draws (dialogTitleId), as the pause menu sets it.
                    setDialogTitle(93, -1);
                    setPageItems(1, null);
                    // Six cells match the "/6" counter and the 94 and 100 text ranges.
                    resetCells(6);
                    setCellIndex(0);
                    setSoftKeys(-1, 2);
                    dirty = true;
                }
                if (event == 1) {
                    handleNavigationKeysWrap(1, 5, 5, true);
                }
                boolean flag;
                if (event == 2 && (flag = dirty | GameCanvas.fullRedraw)) {
                    switch (pausedSceneId) {
                        case 46:
                            drawCountdownScreen();
                            break;
                        default:
                            drawRaceScreen();
                            break;
                    }
                    int[] bounds = new int[4];
                    sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
                    // bounds[0] and bounds[1] are added to the same 174, 120 paint position, so
                    // the tinted rectangle sits with the frame.
                    sprites[4].drawFrame(GameCanvas.graphics, frameIndex, 174, 120,
                            0, 0, 0);
                    // The tint is painted after the frame and before drawAt, so the frame lies
                    // under it and drawAt's output stays on top.
                    GameCanvas.setColor(-867941308);
                    GameCanvas.fillRect(GameCanvas.graphics, 174 + bounds[0],
                            120 + bounds[1],
                            bounds[2], bounds[3]);
                    drawCenteredLabel(174, 120);
                    drawMenuFrameOnly(5);
                    int[] bounds1 = new int[4];
                    sprites[4].getFrameBounds(frameIndex, 0, bounds1, 0);
                    if (!button1Held) {
                        sprites[13].drawFrame(GameCanvas.graphics,
                                0, 15, 110, 0, 0, 0);
                    } else {
                        int arrowFrameCount = sprites[13].getFrameCount(1);
                        int arrowFrameIndex = GameCanvas.frameCounter / 2 % arrowFrameCount;
                        sprites[13].drawAnimFrame(GameCanvas.graphics,
                                0, arrowFrameIndex, 15, 110, 0, 0, 0);
                    }
                    if (!button2Held) {
                        sprites[13].drawFrame(GameCanvas.graphics,
                                1, 325, 110, 0, 0, 0);
                    } else {
                        int arrowFrameCount = sprites[13].getFrameCount(1);
                        int arrowFrameIndex = GameCanvas.frameCounter / 2 % arrowFrameCount;
                        sprites[13].drawAnimFrame(GameCanvas.graphics,
                                1, arrowFrameIndex, 325, 110, 0, 0, 0);
                    }
                    widgets[2].setPalette(0);
                    // Titles use texts 94 to 99 and bodies 100 to 105. The ranges meet at 100, so
                    // the six cells cannot grow without overlap.
                    widgets[2].drawText(GameCanvas.graphics,
                            GameCanvas.getText(94 + selectedCell),
                            IconSizes.titleX, 65, 17, true);
                    widgets[2].setPalette(0);
                    short[] lines = widgets[2].wrapText(GameCanvas.getText(100 + selectedCell), 170);
                    widgets[2].lineSpacing = 3;
                    widgets[2].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(100 + selectedCell),
                            lines, IconSizes.textX, 130, 0, -1, 3, -1);
                    widgets[2].resetLayout();
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(selectedCell + 1);
                    textBuffer.append("/");
                    textBuffer.append(6);
                    widgets[2].setPalette(0);
                    widgets[2]
                            .drawText(GameCanvas.graphics, textBuffer.toString(), IconSizes.counterX, 190, 3, true);
                }
                return;
            }
            case 36: {
                if (event == 0) {
                    setHeading(572);
                    setSoftKeys(-1, -1);
                    dirty = true;
                    // The results' name for the objective's place.
                    finishPlace = challengeObjective;
                    // The count-up starts from the money held before this race's reward.
                    baseScore = careerMoney;
                    displayedScore = baseScore;
                    if (raceWon) {
                        int reward = getObjectiveField(challengeGroup, challengeStage, finishPlace, 10);
                        if (playerPlace < rewardPercents.length) {
                            // The reward is scaled by rewardPercents[playerPlace] / rewardPercents[0],
                            // multiplying before the integer division. A reward of 250 at
                            // playerPlace 1 adds 250 * 80 / 100 = 200, and a playerPlace of 3 or
                            // more adds nothing.
                            addMoney(reward * rewardPercents[playerPlace]
                                    / rewardPercents[0]);
                        }
                    }
                    // saveCareer runs after addMoney, so the reward goes into the same save.
                    // Leaving this scene does not save again.
                    saveCareer();
                    animProgress = 0;
                }
                if (event == 1) {
                    int key = GameCanvas.readKey();
                    if (animProgress < milestoneHigh) {
                        dirty = true;
                        // (frameDelta << 12) / 1000 converts frameDelta into 4096 per 1000 units.
                        // A frameDelta of 50 adds 204, and 1000 units in total add 4096.
                        animProgress += (GameCanvas.frameMillis << 12) / 1000;
                    }
                    if (displayedScore < careerMoney) {
                        dirty = true;
                        // The total starts counting only once animProgress has reached
                        // milestoneHigh. It steps by a fiftieth of the gain per update, at least 1:
                        // from 1000 to 1500 it moves 10 at a time, and it is clamped at
                        // careerMoney.
                        if (animProgress >= milestoneHigh
                                && (displayedScore += Math.max(1, (careerMoney - baseScore) / 50)) > careerMoney) {
                            displayedScore = careerMoney;
                        }
                        // A confirm key (18, 11 or 5) during the count-up jumps straight to the
                        // final figures. A second press is then needed to leave.
                        if (key == 18 || key == 11 || key == 5) {
                            animProgress = milestoneHigh;
                            displayedScore = careerMoney;
                        }
                    } else if (key == 18 || key == 11 || key == 5) {
                        // Order matters here. A single race with stageRewardPending goes to 38, and any
                        // other race with levelRewardPending goes to 37. Otherwise unlockNoticePending leads to 42,
                        // and only if none of these apply does pushUnique(returnSceneId) run.
                        if (isSingleRace() && stageRewardPending) {
                            push(38);
                        } else if (!isSingleRace() && levelRewardPending) {
                            push(37);
                        } else if (unlockNoticePending) {
                            push(42);
                        } else {
                            pushUnique(returnSceneId);
                        }
                    }
                }
                // && binds looser than |, so this reads event == 2 && (dirty |
                // GameCanvas.repaintAll).
                if (event == 2 && dirty | GameCanvas.fullRedraw) {
                    dirty = false;
                    drawOverlay();
                    drawHeading();
                    drawMenuFrameOnly(3);
                    sprites[2].drawFrame(GameCanvas.graphics, 103,
                            60, 20, 0, 0, 0);
                    if (isSingleRace()) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                GameCanvas.getText(getStageNameId(challengeGroup, challengeStage)),
                                172, 30, 17, true);
                    } else {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                GameCanvas.getText(getStageNameId(challengeGroup, challengeStage)),
                                172, 23, 17, true);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics,
                                getRaceTrackName(currentIndex), 174, 38, 17, true);
                    }
                    formatOrdinal(playerPlace);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(
                            GameCanvas.graphics, textBuffer.toString(),
                            174, 50, 17, true);
                    // playerPlace 0 to 2 picks frames 6 to 8, and any higher value shares frame 9.
                    if (playerPlace < 3) {
                        sprites[4].drawFrame(
                                GameCanvas.graphics, 6 + playerPlace, 174, 105,
                                0, 0, 0);
                    } else {
                        sprites[4].drawFrame(
                                GameCanvas.graphics, 9, 174, 105, 0,
                                0, 0);
                    }
                    if (animProgress >= milestoneLow) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(631),
                                109, 153, 20, true);
                        // Each figure is drawn from textBuffer straight after formatNumber.
                        // Another call in between would change what is shown.
                        formatNumber(baseScore);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 153, 24, true);
                        // The width is read from Sprite.textWidth right after measureText. The
                        // icon lands 20 pixels further left than that width from x 242, where the
                        // value is drawn with anchor 24 (RIGHT | TOP in Graphics terms).
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int iconOffset = Sprite.textWidth + 20;
                        sprites[2].drawFrame(
                                GameCanvas.graphics, 77, 242 - iconOffset, 155,
                                0, 0, 0);
                    }
                    if (animProgress >= milestoneMid) {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(628),
                                109, 166, 20, true);
                        int bonus = 0;
                        if (raceWon) {
                            bonus = getObjectiveField(challengeGroup, challengeStage, finishPlace, 10);
                            // This repeats the entry-time formula so the bonus shown matches what
                            // addMoney received; change both places together.
                            if (playerPlace < rewardPercents.length) {
                                bonus = bonus * rewardPercents[playerPlace] / rewardPercents[0];
                            }
                        }
                        formatNumber(bonus);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 166, 24, true);
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int iconOffset = Sprite.textWidth + 20;
                        sprites[2].drawFrame(
                                GameCanvas.graphics, 77, 242 - iconOffset, 168,
                                0, 0, 0);
                    }
                    if (animProgress >= milestoneHigh) {
                        GameCanvas.graphics.setColor(9868950);
                        GameCanvas.graphics.fillRect(108, 181, 140, 2);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, GameCanvas.getText(632),
                                109, 184, 20, true);
                        formatNumber(displayedScore);
                        widgets[1].setPalette(0);
                        widgets[1].drawText(
                                GameCanvas.graphics, textBuffer.toString(),
                                242, 184, 24, true);
                        widgets[1].measureText(
                                textBuffer.toString(), null);
                        int iconOffset = Sprite.textWidth + 20;
                        sprites[2].drawFrame(
                                GameCanvas.graphics, 77, 242 - iconOffset, 186,
                                0, 0, 0);
                    }
                }
                return;
            }
            case 37: {
                levelResultState(event);
                return;
            }
            case 38: {
                stageRewardState(event);
                return;
            }
            case 39: {
                runChapterCompleteScreen(event);
                return;
            }
            case 40: {
                runChampionshipWonScreen(event);
                return;
            }
            case 41: {
                if (event == 0) {
                    setHeading(576);
                    setSoftKeys(0, -1);
                    dirty = true;
                }
                int key;
                if (event == 1
                        && ((key = GameCanvas.readKey()) == 18 || key == 11 || key == 5)) {
                    // Confirm keys lead to scene 43 when Platform.isFeatureEnabled() is true, and
                    // to pushUnique(6) otherwise.
                    if (PlayerData.isFeatureEnabled()) {
                        push(43);
                    } else {
                        pushUnique(6);
                    }
                }
                if (event == 2 && dirty | GameCanvas.fullRedraw) {
                    dirty = false;
                    drawOverlay();
                    drawHeading();
                    drawMenuFrameOnly(3);
                    sprites[2].drawFrame(GameCanvas.graphics,
                            102, 60, 20, 0, 0, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(GameCanvas.graphics,
                            GameCanvas.getText(86),
                            174, 41, 17, true);
                    widgets[1].setPalette(0);
                    short[] lines = widgets[1].wrapText(GameCanvas.getText(585), 150);
                    widgets[1].lineSpacing = 4;
                    widgets[1].drawWrappedText(GameCanvas.graphics,
                            GameCanvas.getText(585),
                            lines, 174, 120, 0, -1, 3, -1);
                    widgets[1].resetLayout();
                }
                return;
            }
            case 42: {
                runUnlockedTracksScreen(event);
                return;
            }
            case 43: {
                runNoticeScreen(event);
                return;
            }
            case 44: {
                runTrackFlyThrough(event);
                return;
            }
            case 45: {
                runWeatherScreen(event);
                return;
            }
            case 46: {
                runCountdownScreen(event);
                return;
            }
            case 47: {
                runDrivingScreen(event);
                return;
            }
            case 48: {
                runStandingsScreen(event);
                return;
            }
            // There is no return here. The break leaves the switch, which ends the method the same
            // way.
            case 50: {
                runExtrasScreen(event);
            }
            break;
            case 52: {
                if (event == 0) {
                    dirty = true;
                    setSoftKeys(-1, -1);
                }
                // This leaves for scene 3 once sceneTimeMs exceeds 3000.
                if (event == 1 && sceneTimeMs > 3000) {
                    push(3);
                }
                if (event == 2 && (dirty || GameCanvas.fullRedraw)) {
                    GameCanvas.graphics.setColor(11383996);
                    GameCanvas.fillRect(0, 0, 348, 240);
                    String noticeText = GameCanvas.getText(18);
                    widgets[1].setPalette(2);
                    short[] lines = widgets[1].wrapText(noticeText, 320);
                    widgets[1].drawWrappedText(GameCanvas.graphics, noticeText,
                            lines, 174, 110, 0, -1, 3, -1);
                    dirty = false;
                }
                return;
            }
            default:
                break;
        }
    }

	public final void update() {
		super.update();

		// Pushes scene 33 when the game is suspended in scene 47. exitRequested makes this happen
		// once instead of every frame.
		if (sceneId == 47 && !autoSteer && GameCanvas.suspended) {
			if (!exitRequested) {
				exitRequested = true;
				push(33);
			}
		}

		try {
			SoundManager.stopAll();

			handleState(5);

			// Skipped when handleState throws, because the exception is swallowed by the catch.
			SoundManager.release(0);

		} catch (Exception e) {
		}
	}

	public final void onPause() {
		super.onPause();
		try {

			handleState(4);

		} catch (Exception e) {
		}
	}

	/**
	 * Scene stack of up to 32 ids in sceneStack, with sceneStackDepth as the count. A push past 32 is
	 * dropped without queueing the scene. The scene is queued before it is stored.
	 */
	private static void push(int sceneId) {
		if (sceneStackDepth < 32) {
			queueSceneChange(sceneId);
			sceneStack[sceneStackDepth++] = sceneId;
		}
	}

	/**
	 * The bottom scene is never popped. After the decrement, the scene now on top is queued again.
	 * For example, with depth 3 holding [A, B, C], depth becomes 2 and B is queued.
	 */
	private static void pop() {
		if (sceneStackDepth > 1) {
			queueSceneChange(sceneStack[--sceneStackDepth - 1]);
		}
	}

	/** Goes back to the given scene if it is on the stack, else pushes it */
	private static void pushUnique(int scene) {
		// The search starts one below the top, so the current top scene is never matched and
		// asking for it pushes a duplicate. For example, with depth 4 holding [A, B, C, D] and
		// scene B, i = 3 matches index 1. Depth is set to 3, and pop leaves depth 2 and queues B.
		int depth = sceneStackDepth;
		boolean found = false;
		for (int i = depth; i > 1; i--) {
			if (scene == sceneStack[i - 2]) {
				found = true;
				sceneStackDepth = i;
				break;
			}
		}
		if (found) {
			pop();
			return;
		}
		push(scene);
	}

	static int peekStack(int stackPointer) {
		// The position is 1-based, so 1 is the bottom. Anything outside 1..32 returns 0.
		if (stackPointer <= 32 && stackPointer > 0)
			return sceneStack[stackPointer - 1];
		else
			return 0;
	}

	// -------------------------------------

	private static void setLoadRequest(int requestedPhases, int followingScene) {
		loadPhaseRequest = requestedPhases;
		sceneAfterLoad = followingScene;
	}

	private static int phaseStepCount(int phaseBits) {
		// Bit 2 has priority over bit 8, and bit 8 over bit 4: the order the phases run in.
		if ((phaseBits & 2) != 0) {
			return 32;
		} else if ((phaseBits & 8) != 0) {
			return 32;
		} else if ((phaseBits & 4) != 0) {
			return 18;
		} else {
			return 0;
		}
	}

	private static Sprite buildSprite(int fileId, int paletteMask, int alpha, boolean buildImages, boolean freeAfterBuild) {
		Sprite sprite = new Sprite();

		sprite.load(GameCanvas.readResource(fileId), 0);

		// Visits bits up to the highest set bit of paletteMask. For example, mask 5 prepares frames 0 and
		// 2.
		for (int i = 0; (paletteMask >> i) != 0; i++) {
			if (((paletteMask >> i) & 1) != 0) {

				// Compute global transparency
				if (alpha != 255) {
					int[] paletteArgb = sprite.paletteColors[i];
					for (int j = 0; j < paletteArgb.length; j++) {
						// Keep the transparent key colour untouched
						if (paletteArgb[j] != 0xF800F8) {
							paletteArgb[j] &= 0xffffff;
							paletteArgb[j] |= alpha << 24;
						}
					}
				}

				if (buildImages) {
					sprite.buildModuleImages(i, 0, -1, -1);
				}
			}
		}

		// With an empty mask, only frame 0 is prepared.
		if (paletteMask == 0 && buildImages) {
			sprite.buildModuleImages(0, 0, -1, -1);
		}

		if (buildImages && freeAfterBuild) {
			sprite.freePixels();
		}

		return sprite;
	}

	private static void requestCachedSprite(int index, boolean buildAnimation, boolean unscaledFrames) {
		// Four booleans per index, of which the first three are written: slot 0 marks the entry as
		// set, 1 is locked and 2 is visible.
		cachedSpriteFlags[index << 2] = true;
		cachedSpriteFlags[(index << 2) + 1] = buildAnimation;
		cachedSpriteFlags[(index << 2) + 2] = unscaledFrames;
	}

	private static void requestSpriteLoad(int spriteId) {
		// Negative ids are ignored.
		if (spriteId < 0)
			return;
		spriteLoadPending[spriteId] = true;
	}

	private static void requestSpriteBuild(int spriteId, int paletteBits, boolean buildModules, boolean releasePixels) {
		if (spriteId < 0)
			return;
		// The low 16 bits hold the value, bit 16 holds buildModules and bit 17 holds releasePixels. For
		// example, value 70000 (0x11170) is stored as 0x1170 plus the flag bits.
		int packedRequest = (paletteBits & 0xffff) | (buildModules ? 0x10000 : 0);
		packedRequest |= releasePixels ? 0x20000 : 0;
		spriteLoadPending[spriteId] = true;
		flagValues[spriteId] = packedRequest;

	}

	private static Sprite buildSpriteFrame(int fileId, boolean buildAllPalettes, int colorMask, int globalAlpha) {
		Sprite sprite = new Sprite();

		sprite.load(GameCanvas.readResource(fileId), 0);

		if (buildAllPalettes) {
			for (int i = 0; i < sprite.paletteCount; i++) {// Scan all frames
				sprite.buildModuleImages(i, 0, -1, -1);
			}

			sprite.freePixels();
		}

		return sprite;
	}

	/** Dynamically loads a sprite file and assigns it to an animator element. */
	private static void loadSprite(int spriteId, boolean buildPaletteImages) {
		sprites[spriteId] = buildSpriteFrame(spriteId, buildPaletteImages, 0, -1);
	}

	private static void prebuildSprite(int spriteId) {
		sprites[spriteId].buildModuleImages(0, 0, -1, -1);
		sprites[spriteId].freePixels();
	}

	/** Destroys and nullifies a dynamic animator */
	private static void releaseSprite(int spriteId) {
		if (spriteId < 0)
			return;

		if (sprites[spriteId] != null) {
			sprites[spriteId].release();
		}
		// The slot is nulled even if it was already empty.
		sprites[spriteId] = null;
	}

	/** Set two menu item pointers */
	private static void setSoftKeys(int leftLabel, int rightLabel) {
		leftSoftKeyLabel = leftLabel;
		rightSoftKeyLabel = rightLabel;
	}

	/** Label of the given menu entry, if defined */
	private static String softKeyText(int labelId) {
		// Only entries 0..5 have labels.
		if (labelId < 6 && labelId > -1) {
			return labelTexts[labelId];
		} else
			return null;
	}

	// -----------------------------------

	private static void resetCells(int elements) {
		// The 32-cell buffer is allocated once and zeroed on later calls. holdTimer -1 means no
		// timed selection is pending.
		if (cellValues == null) {
			cellValues = new short[32];
		} else {
			for (int i = 0; i < 32; i++)
				cellValues[i] = 0;
		}
		selectedCell = 0;
		cellCount = elements;
		holdTimer = -1;
	}

	private static void setCellIndex(int index) {
		// Only indexes at or above cellCount are wrapped. For example, 9 with 7 cells becomes 2.
		// Negative indexes are kept as they are.
		if (index >= cellCount && cellCount != 0)
			index %= cellCount;

		selectedCell = index;
	}

	// -----------------------------------

	private static boolean handleNavigationKeys(int n1, int keyMask, int soundMask) {
		return handleCellInput(
				1, -1, keyMask, soundMask,
				false, false,
				false);
	}

	private static boolean handleNavigationKeysWrap(int valueCount, int listKeyMask, int listSoundMask,
													boolean rotateArrows) {
		return handleCellInput(valueCount, -1, listKeyMask, listSoundMask,
				rotateArrows, false, false);
	}

	private static boolean handleNavigationKeysTimed(int valueCount, int sendBack,
													int timedSoundMask, boolean wrapMainCursor,
													boolean wrapSubCursor, boolean timed) {
		return handleCellInput(1, -1, 7, timedSoundMask,
				false, false, timed);
	}

	private static boolean handleNavigationKeysSimple(int mainCursor,
													  int subCursor, int mainCursorVals, int subCursorVals,
													  boolean wrapMainCursor, boolean muteSelectSound) {
		return handleCellInput(1, -1, 7, 7,
				false, muteSelectSound, false);
	}

	/** Main handling of keypad input; returns true if an element is selected */
	private static boolean handleCellInput(int numValues,
										   int selectableCells,
										   int enabledKeys, int enabledSounds, boolean swapAxes, boolean silentSelect,
										   boolean timedSelect) {

		int keyCode = GameCanvas.readKey();
		// Rotates the keypad so that up/down act as left/right and left/right act as up/down.
		if (swapAxes) {
			switch (keyCode) {
				case 1:
				case 8:
					keyCode = 3;
					break;
				case 2:
				case 14:
					keyCode = 4;
					break;
				case 3:
				case 10:
					keyCode = 1;
					break;
				case 4:
				case 12:
					keyCode = 2;
					break;
				default:
					break;
			}
		}

		boolean selectKeyHeld;
		// While any select key is held down, arrow keys are ignored.
		selectKeyHeld = GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)
				|| GameCanvas.isKeyDown(11);

		boolean selectionChanged = false;

		// Up / down
		if ((!timedSelect || (timedSelect && holdTimer == -1))
				&& (enabledKeys & 1) != 0) {

			if (!selectKeyHeld
					&& (keyCode == 1 || keyCode == 8)) {

				int last = selectedCell;
				do {
					// This requires cellCount above zero. selectableCells is a bitmask of selectable
					// cells, and -1 makes all cells selectable. The loop skips unselectable cells
					// and stops when it comes back to the start cell, which happens when no other
					// cell is selectable.
					selectedCell = (selectedCell - 1 + cellCount)
							% cellCount;
				} while ((selectableCells & (1 << selectedCell)) == 0 && selectedCell != last);

				// If you press up and you're in the top row, then switch the
				// list starting cell to selectedCell
				if (--highlightRow < 0) {
					highlightRow = 0;
					listOffset = selectedCell;
				}

				if (last != selectedCell) {
					selectionChanged = true;
				}
			} else if (!selectKeyHeld
					&& (keyCode == 2 || keyCode == 14)) {
				int last = selectedCell;
				do {
					selectedCell = (selectedCell + 1) % cellCount;
				} while ((selectableCells & (1 << selectedCell)) == 0 && selectedCell != last);

				highlightRow += 1;

				if (maxMenuItems <= highlightRow) {
					highlightRow = maxMenuItems - 1;
					// Puts the cursor on the last visible row of the seven-entry list. For
					// example, with 4 visible rows and selectedCell = 1, the offset is (1 - 3 + 7) % 7
					// = 5.
					listOffset =
							(selectedCell - (maxMenuItems - 1) + 7)
									% 7;

					// Shift the visible part of the seven-entry list
					if (!PlayerData.isAvailable()) {
						if (selectedCell - listOffset > 0) {
							if (2 >= listOffset) {
								listOffset = (listOffset - 1 + 7) % 7;
							}
						} else if (selectedCell - listOffset < 0 && selectedCell > 2) {
							listOffset =
									(listOffset + 1 + 7)
											% 7;
						}
					}
				}
				if (last != selectedCell) {
					selectionChanged = true;
				}
			}
			// Scroll left / right
			else if (!selectKeyHeld
					&& (keyCode == 3 || keyCode == 10)) {
				if (numValues > 1) {
					cellValues[selectedCell] =
							(short) ((cellValues[selectedCell] - 1 + numValues) % numValues);
					selectionChanged = true;
				}
			} else if (!selectKeyHeld
					&& (keyCode == 4 || keyCode == 12)) {
				if (numValues > 1) {
					cellValues[selectedCell] =
							(short) ((cellValues[selectedCell] + 1) % numValues);
					selectionChanged = true;
				}
			}

			if (selectionChanged) {

				dirty = true;

				if ((enabledSounds & 1) != 0) {

					playSound(1, 14,
							false, 0);
				}
			}
		}

		// A timed select has two phases. The first select key arms holdTimer. The call after the
		// timer reaches 0 returns true without a key press.
		if (timedSelect && holdTimer == 0
				|| (!timedSelect || (timedSelect && holdTimer == -1))
				&& (enabledKeys & 2) != 0
				&& (keyCode == 18 || keyCode == 5 || keyCode == 11)) {

			dirty = true;

			if (timedSelect && holdTimer == 0) {// If we're done with animation
				holdTimer = -1;
				return true;
			}

			// silentSelect suppresses the select sound.
			if (!silentSelect && (enabledSounds & 2) != 0) {
				playSound(1, 13,
						false, 0);
			}

			if (timedSelect) {
				// fixedOne (4096) is one second in 4.12 fixed point.
				holdTimer = fixedOne;// Set up animation
				return false;
			}
			return true;
		} else if ((!timedSelect || (timedSelect && holdTimer == -1))
				&& ((enabledKeys & 4) != 0) && keyCode == 19) {

			dirty = true;
			pop();
		}

		if (holdTimer > 0) {
			// Count the timer down
			if ((holdTimer -= (GameCanvas.frameMillis << 12) / 1000) < 0) {
				holdTimer = 0;
			}

			// Blink the text
			blinkOn = (holdTimer / blinkPeriod) % 2 > 0;
		} else {
			blinkOn = true;
		}
		return false;
	}

	/** Partial menu handling functions */

	private static void setMenuSelection(int itemCount) {
		focusIndex = 0;
		menuCount = itemCount;
	}

	private static void setPageItems(int pageItems, int[] texts) {
		frameIndex = pageItems;
		menuItems = texts;
	}

	// --

	/** Handles input of a simple menu. Returns true if an element is selected. */
	private static boolean handleMenuInput(int inputFlags,
										   int menuSounds, boolean rotateKeys) {

		int keyCode = GameCanvas.readKey();
		if (rotateKeys) {
			switch (keyCode) {
				case 1:
				case 8:
					keyCode = 3;
					break;
				case 2:
				case 14:
					keyCode = 4;
					break;
				case 3:
				case 10:
					keyCode = 1;
					break;
				case 4:
				case 12:
					keyCode = 2;
					break;
				default:
					break;
			}
		}

		boolean selectHeld;
		selectHeld = GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)
				|| GameCanvas.isKeyDown(11);

		boolean focusMoved = false;

		// Up / down
		if ((inputFlags & 1) != 0) {// Arrows up / down

			if (!selectHeld
					&& (keyCode == 1 || keyCode == 8)) {
				// A menu with one item or none never moves focus and never plays the move sound.
				if (menuCount > 1) {
					focusIndex =
							(focusIndex - 1 + menuCount)
									% menuCount;
					focusMoved = true;
				}
			} else if (!selectHeld
					&& (keyCode == 2 || keyCode == 14)) {
				if (menuCount > 1) {
					focusIndex = (focusIndex + 1) % menuCount;
					focusMoved = true;
				}
			}

			if (focusMoved) {

				dirty = true;

				if ((menuSounds & 1) != 0) {
					playSound(1, 14,
							false, 0);
				}
			}
		}

		if ((inputFlags & 2) != 0
				&& // Enter
				(keyCode == 18 || keyCode == 5 || keyCode == 11)) {

			if ((menuSounds & 2) != 0) {
				playSound(1, 13,
						false, 0);
			}

			return true;
		} else if ((inputFlags & 4) != 0
				&& keyCode == 19) {

			pop();
		}

		return false;
	}

	/** Write integer to the list of bytes */
	private static void writeInt32(byte[] bytes, int offset, int value) {
		// Little-endian. For example, 0x01020304 is written as 04 03 02 01.
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	/** Read an integer from an array of bytes */
	private static int readInt32(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The & 0xff mask keeps each signed byte from sign-extending into the higher bytes.
			value += (bytes[offset + i] & 0xff) << (i * 8);
		}
		return value;
	}

	/** Saves the settings record */
	private static void saveCareerSettings() {

		// 17 bytes in total. Byte 0 holds the length, bytes 1-8 hold careerStage and seven
		// booleans, 9-12 hold unlockedCarMask and 13-16 hold unlockedTrackMask. careerStage is stored as one
		// byte, so values above 127 load back negative.
		byte[] data = new byte[9 + 2 * 4];

		data[0] = (byte) data.length;
		data[1] = (byte) careerStage;
		data[2] = (byte) (racingLineOn ? 1 : 0);
		data[3] = (byte) (speedAlertsOn ? 1 : 0);

		data[4] = (byte) (Racer.assist ? 1 : 0);
		data[5] = (byte) (Racer.altControls ? 1 : 0);
		data[6] = (byte) (firstCareerVisit ? 1 : 0);
		data[7] = (byte) (hasSaved ? 1 : 0);
		data[8] = (byte) (showPanelBadge ? 1 : 0);

		writeInt32(data, 9, unlockedCarMask);
		writeInt32(data, 13, unlockedTrackMask);

		GameCanvas.saveRecord("Real_Driving", data);
	}

	private static boolean loadCareerSettings() {

		byte[] data = GameCanvas.loadRecord("Real_Driving");
		if (data == null || data.length == 0) {
			saveCareerSettings();
			return false;
		}

		// Make sure that the length of the save file matches that of the
		// current version
		if (data[0] != 9 + 2 * 4) {
			saveCareerSettings();
			return false;
		}

		careerStage = data[1];
		racingLineOn = data[2] > 0;
		speedAlertsOn = data[3] > 0;

		Racer.assist = data[4] > 0;
		// savedAssist always starts equal to the loaded assist setting.
		Racer.savedAssist = Racer.assist;
		Racer.altControls = data[5] > 0;
		firstCareerVisit = data[6] > 0;
		hasSaved = data[7] > 0;
		showPanelBadge = data[8] > 0;

		unlockedCarMask = readInt32(data, 9);
		unlockedTrackMask = readInt32(data, 13);

		return true;
	}

	private static void saveCareer() {
		// The record size follows the current array lengths. It is a 4-byte size header plus every
		// field and 9 trailing bytes: careerCar (1), careerMoney (4) and ownedCarMask (4).
		// Field order must stay identical in loadCareer.
		int size = 4 + completionFlags.length;

		size += careerExtraBytes.length;

		for (int i = 0; i < carUpgradeStates.length; i++) {
			size += carUpgradeStates[i].length;
		}
		size += trackRecordTimes.length << 2;
		size += bestTimes.length << 2;

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				size += careerGrid[i][y].length << 2;
			}
		}

		size += 4 + 1 + 4;

		byte[] data = new byte[size];
		int pos = 4;

		writeInt32(data, 0, size);

		System.arraycopy(completionFlags, 0, data, pos, completionFlags.length);
		pos += completionFlags.length;

		System.arraycopy(careerExtraBytes, 0, data, pos,
				careerExtraBytes.length);
		pos += careerExtraBytes.length;

		for (int i = 0; i < carUpgradeStates.length; i++) {
			System.arraycopy(carUpgradeStates[i], 0, data, pos,
					carUpgradeStates[i].length);
			pos += carUpgradeStates[i].length;
		}
		for (int i = 0; i < trackRecordTimes.length; i++) {
			writeInt32(data, pos, trackRecordTimes[i]);
			pos += 4;
		}

		for (int i = 0; i < bestTimes.length; i++) {
			writeInt32(data, pos, bestTimes[i]);
			pos += 4;
		}

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				for (int x = 0; x < careerGrid[i][y].length; x++) {
					writeInt32(data, pos, careerGrid[i][y][x]);
					pos += 4;
				}
			}
		}

		data[pos++] = (byte) (careerCar);
		writeInt32(data, pos, careerMoney);
		pos += 4;
		writeInt32(data, pos, ownedCarMask);

		GameCanvas.saveRecord(SS_CAREER, data);
	}

	private static boolean loadCareer() {

		byte[] record = GameCanvas.loadRecord(SS_CAREER);
		// The size is recomputed from the arrays, so they must already be allocated at their final
		// lengths. Data is copied into them in place.
		int size = 4 + completionFlags.length;

		size += careerExtraBytes.length;

		for (int i = 0; i < carUpgradeStates.length; i++) {
			size += carUpgradeStates[i].length;
		}
		size += trackRecordTimes.length << 2;
		size += bestTimes.length << 2;

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				size += careerGrid[i][y].length << 2;
			}
		}

		size += 4 + 1 + 4;

		if (record == null || record.length == 0) {
			saveCareer();
			return false;
		}

		// A stored size that differs from the expected one means a different layout, so the record
		// is replaced with the current values.
		if (readInt32(record, 0) != size) {
			saveCareer();
			return false;
		}

		int pos = 4;

		System.arraycopy(record, pos, completionFlags, 0, completionFlags.length);
		pos += completionFlags.length;

		System.arraycopy(record, pos, careerExtraBytes, 0, careerExtraBytes.length);
		pos += careerExtraBytes.length;

		for (int i = 0; i < carUpgradeStates.length; i++) {
			System.arraycopy(record, pos, carUpgradeStates[i], 0,
					carUpgradeStates[i].length);
			pos += carUpgradeStates[i].length;
		}
		for (int i = 0; i < trackRecordTimes.length; i++) {
			trackRecordTimes[i] = readInt32(record, pos);
			pos += 4;
		}

		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = readInt32(record, pos);
			pos += 4;
		}

		for (int i = 0; i < careerGrid.length; i++) {
			for (int y = 0; y < careerGrid[i].length; y++) {
				for (int x = 0; x < careerGrid[i][y].length; x++) {
					careerGrid[i][y][x] = readInt32(record, pos);
					pos += 4;
				}
			}
		}

		// Read back as a signed byte, so a stored careerCar above 127 comes back negative.
		careerCar = record[pos++];
		careerMoney = readInt32(record, pos);
		pos += 4;
		ownedCarMask = readInt32(record, pos);

		return true;
	}

	private static void setSoundEnabled(boolean enabled, int channel) {
		if (enabled) {
			soundEnabledFlags |= 1;
		} else {
			soundEnabledFlags &= ~1;
		}
	}

	// ---

	private static boolean isSoundEnabled(int channel) {
		// The slot argument is ignored. Sound calls act only while soundEnabledFlags is nonzero.
		if (soundEnabledFlags != 0) {
			return true;
		}

		return false;
	}

	private static boolean isSoundPlaying(int channel) {
		if (isSoundEnabled(channel)) {

			try {
				// A failure while querying the player counts as not ready.
				return SoundManager.isPlaying(channel);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			return false;
		}

		return false;
	}

	private static void prepareSound(int channel, int sound, int priority) {
		if (isSoundEnabled(channel)) {
			try {
				SoundManager.prepare(channel, sound, 0);
			} catch (Exception e) {
			}
		}
	}

	private static void playSound(int channel, int sound,
			boolean loopForever, int fadeInDelay) {
		if (isSoundEnabled(channel)) {
			// Sounds are muted in scene 47 once raceSoundDelay is above zero.
			if (raceSoundDelay > 0
					&& 47 == sceneId) {
				return;
			}
			try {
				SoundManager.play(channel, sound, loopForever ? 0 : 1, 100, 0);
			} catch (Exception e) {
			}
		}
	}

	private static void stopSound(int channel) {
		try {
			SoundManager.stop(channel);
		} catch (Exception e) {
		}
	}

	private static int soundOnChannel(int channel) {
		if (isSoundEnabled(channel))
			return SoundManager.getChannelSound(channel);
		return -1;
	}

	/** Loads the sound of a slot */
	private static void loadSoundSlot(int slot, boolean buildPlayer) {
		try {
			SoundManager.loadSound("/10", slot, buildPlayer);
		} catch (Exception e) {
		}
	}

	private static void initSound() {
		try {
			GameCanvas.openPack("/0");
			SoundManager.initialize(MAX_SLOTS);
			SoundManager.resetVolume(100);
		} catch (Exception e) {
		}
	}

	/** Searches for the next slot with data to load */
	private static void loadNextMarkedSound() {
		// Loads at most one marked slot per call. skippedSlots counts the empty slots passed over.
		while (cursor < MAX_SLOTS && soundLoadMarks[cursor] == 0) {
			cursor++;
			skippedSlots++;
		}

		if (cursor < MAX_SLOTS) {
			// Mark 1 loads with finish set, and any other nonzero mark loads without it. The mark
			// is cleared so the slot loads only once.
			if (soundLoadMarks[cursor] == 1)
				loadSoundSlot(cursor, true);
			else
				loadSoundSlot(cursor, false);

			soundLoadMarks[cursor] = 0;
			cursor++;
			loadStepIndex--;
		} else {
			// Once no marked slot remains, the scan restarts from slot 0 on the next call.
			cursor = 0;
		}
	}

	/** Mark a slot so that its data is loaded back */
	private static void markSoundForLoad(int sound, boolean loop) {
		if (sound < 0)
			return;

		// Mark 2 makes loadNextMarkedSound load this slot with finish false.
		soundLoadMarks[sound] = 2;
	}

	private static void drawRaceScreen() {
		drawScene(false);

		if (!autoSteer)
			paintHud();

		if (autoSteer) {
			drawRaceResultOverlay();
		}
		if (raceEventTypes[currentIndex] == 2
				|| raceEventTypes[currentIndex] == 3
				|| raceEventTypes[currentIndex] == 4
				|| raceEventTypes[currentIndex] == 5
				|| raceEventTypes[currentIndex] == 6
				|| raceEventTypes[currentIndex] == 7
				|| raceEventTypes[currentIndex] == 8
				|| raceEventTypes[currentIndex] == 9) {
			if (!raceWon) {
				if (autoSteer) {
					if (resultShown) {
						GameCanvas.setClip(0, 0, 348, 240);
						if (autoSteer) {
							drawRaceResultOverlay();
						}
					}
				}
			}
		}

		if (raceEventTypes[currentIndex] == 7 && !autoSteer && !exitRequested) {
			if (!centerKeyHeld) {
				int centerKeyFrames = sprites[12]
						.getFrameCount(4);
				// The arrow animation advances one frame every second tick. For example, with 6
				// frames, tick 13 shows frame 0.
				int centerKeyFrame = (GameCanvas.frameCounter / 2) % centerKeyFrames;

				// ---

				sprites[12].drawAnimFrame(
						GameCanvas.graphics,
						4, centerKeyFrame,
						265,
						160, 0, 0, 0);
			} else {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						25, 265,
						160, 0, 0, 0);
			}
		} else if (!autoSteer && !exitRequested) {
			if (!leftArrowHeld) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						0, 0, 110,
						0, 0, 0);
			} else {
				int leftArrowFrames = sprites[12]
						.getFrameCount(0);
				int leftArrowFrame = (GameCanvas.frameCounter / 2) % leftArrowFrames;

				// ---

				sprites[12].drawAnimFrame(
						GameCanvas.graphics,
						0, leftArrowFrame, 0,
						110,
						0, 0, 0);
			}

			if (!downPressed) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						1, 305,
						110,
						0, 0, 0);
			} else {
				int downArrowFrames = sprites[12]
						.getFrameCount(1);
				int downArrowFrame = (GameCanvas.frameCounter / 2) % downArrowFrames;

				// ---

				sprites[12].drawAnimFrame(
						GameCanvas.graphics,
						1, downArrowFrame,
						305,
						110,
						0, 0, 0);
			}

			if (!bottomArrowAnim) {
				sprites[12].drawFrame(
						GameCanvas.graphics,
						7, 210,
						190,
						0, 0, 0);
			} else {
				int frames = sprites[12]
						.getFrameCount(2);
				int bottomArrowFrame = (GameCanvas.frameCounter / 2) % frames;

				// ---

				sprites[12].drawAnimFrame(
						GameCanvas.graphics,
						2, bottomArrowFrame,
						210,
						190,
						0, 0, 0);
			}
		}
	}

    /**
     * Resets all per-race state for the level picked by raceTrackTypes and raceEvents at currentIndex.
     * The raceEventTypes value selects which mode block runs.
     */
    private static void loadLevel() {
        int index;
        lapLimit = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][5];
        aiEnabled = forceRedraw;
        racerTotalTimes = new int[entries.length];
        racerLapTimes = new int[lapLimit * entries.length];
        flashTimer = 0;
        flashToggleCountdown = 0;
        flashOn = true;
        bestTime = getRecord(raceTrackSlots[currentIndex], 0);
        levelLoaded = true;
        gameOver = false;
        autoSteer = false;
        raceWon = false;
        switch (raceEventTypes[currentIndex]) {
            case 1: {
                // * binds tighter than <<, so this is ((v*1000)<<12)/1000, which equals v<<12. For
                // v = 3: 3000<<12 = 12288000, and /1000 gives 12288, which is 3.0 in 4096 units.
                duelClock = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][1] * 1000 << 12) / 1000;
                playerDuelClock = duelClock >> 1;
                rivalDuelClock = duelClock >> 1;
                duelTimeLimit = duelClock;
                break;
            }
            case 2: {
                brakeTestTime = 0;
                brakeTestStart = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                brakeTestStop = brakeTestStart + trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                brakeTestLimits = new int[3];
                index = 0;
                while (index < brakeTestLimits.length) {
                    // Table values are thousandths, converted to 12-bit fixed point. 1500 gives
                    // (1500<<12)/1000 = 6144, which is 1.5.
                    brakeTestLimits[index] = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 3: {
                mode3Time = 0;
                mode3Start = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                mode3Goal = mode3Start + trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                mode3Limits = new int[3];
                index = 0;
                while (index < mode3Limits.length) {
                    mode3Limits[index] = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 4: {
                mode4Time = 0;
                mode4Start = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                mode4Goal = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                // -1 in the table means "whole track". With trackLength 100 and both values -1,
                // mode4Start is 99 and mode4Goal ends at 200.
                if (mode4Start == -1) {
                    mode4Start = trackLength - 1;
                }
                if (mode4Goal == -1) {
                    mode4Goal = trackLength;
                }
                // mode4Goal becomes an end position one past mode4Start plus the span, and may exceed
                // trackLength. mode4Start 10 with span 5 gives 16.
                mode4Goal += mode4Start + 1;
                mode4Limits = new int[3];
                index = 0;
                while (index < mode4Limits.length) {
                    mode4Limits[index] = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 5: {
                driftScore = 0;
                driftStart = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                driftEnd = driftStart + trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                driftScoreTargets = new int[3];
                index = 0;
                while (index < driftScoreTargets.length) {
                    // Unlike the other modes, these three values are kept unscaled.
                    driftScoreTargets[index] = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1];
                    ++index;
                }
                break;
            }

            case 6: {
                mode6Time = 0;
                mode6Start = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                mode6Goal = mode6Start + trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                mode6Limits = new int[3];
                index = 0;
                while (index < mode6Limits.length) {
                    mode6Limits[index] = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                break;
            }

            case 7: {
                launchTestTime = 0;
                launchProgress = 0;
                barPosN = 0;
                launchPower = 0;
                launchTestLimits = new int[3];
                index = 0;
                while (index < launchTestLimits.length) {
                    launchTestLimits[index] = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][index + 1] << 12) / 1000;
                    ++index;
                }
                launchPhase = 0;
                break;
            }

            case 8: {
                mode8Start = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                mode8Finish = mode8Start + trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                break;
            }

            case 9: {
                rangeStart = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][6];
                rangeEnd = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][7];
                // A rangeEnd of -1 overrides rangeStart and covers 0..trackLength. A rangeStart of
                // -1 alone only resets the start.
                if (rangeEnd == -1) {
                    rangeStart = 0;
                    rangeEnd = trackLength;
                } else if (rangeStart == -1) {
                    rangeStart = 0;
                }
                farTime = 0;
                topSpeedReached = 0;
                timeBehindNearMark = 0;
                break;
            }

            default:
                break;
        }

        // Keep the racers in the order they had the first time
        if (initialGroupOrder == null) {
            initialGroupOrder = new int[entries.length];
            index = 0;
            while (index < entries.length) {
                initialGroupOrder[index] = entries[index].racerId;
                ++index;
            }
        } else {
            index = 0;
            while (index < entries.length) {
                if (entries[index].racerId != initialGroupOrder[index]) {
                    int other = index + 1;
                    while (other < entries.length) {
                        if (entries[other].racerId == initialGroupOrder[index]) {
                            Racer racer = entries[index];
                            entries[index] = entries[other];
                            entries[other] = racer;
                            break;
                        }
                        ++other;
                    }
                }
                ++index;
            }
        }

        Racer.placeRacers();
        playerCar.active = true;
        playerCar.mode = 1;
        needleAngle = LayoutConstants.needleMinAngle;
        markerLeft = 0;
        markerRight = 0;
        Racer.finishedCount = 0;
        Racer.raceTimer = 0;
        resetMarkers();
        // A (re)loaded race starts its countdown (runCountdownScreen) from the first stage.
        countdownStage = 0;

        cameraPitch = 0;
        backdropYaw = 0;
        spawnIndex = 0;
        bonusUnlocked = false;
        lapSpanFrames = 0;

        cameraYaw = 0;
        cameraYawOffset = 0;
        cameraLateral = playerCar.lateralPos;
        cameraSegOffset = 0;
        cameraSegment = 0;
        prevSegmentPos = 0;

        cloudLayer0Offset = 0;
        cloudLayer1Offset = 0;
        cloudDrift = 0;
        backdropOffset = 0;

        Racer.clearHitEffect();
        Racer.resetSparks();
        stopShake();

        animStep = 0;
        Racer.sparkTimer = 0;

        if (rowData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]] != null) {
            int row = 0;
            while (row < rowLengths[raceTrackTypes[currentIndex]][raceEvents[currentIndex]]) {
                // rowData stores six ints per row; only the sixth of each row is cleared here.
                rowData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][row * 6 + 5] = 0;
                ++row;
            }
        }

        sceneReady = false;

        if (roadMarkings == null) {
            roadMarkings = new short[12][5];
        }
        int halfWidth;
        // A quarter of roadHalfWidth, capped at 250.
        halfWidth = roadHalfWidth >> 2;
        if (halfWidth > 250) {
            halfWidth = 250;
        }
        int row = trackLength - 1;
        int slot = 0;
        // The 12 slots pair up: slots 0 and 1 sit on the last segment, 2 and 3 on the one before,
        // and so on, down to trackLength - 6. Even slots go left of centre and odd slots right,
        // each shifted by half of the width in [3].
        while (slot < 12) {
            roadMarkings[slot][0] = (short) row;
            roadMarkings[slot][3] = 250;
            roadMarkings[slot][4] = 100;

            roadMarkings[slot][4] = 15;
            if ((slot & 1) == 0) {
                roadMarkings[slot][1] = (short) (-halfWidth - (roadMarkings[slot][3] >> 1));
                roadMarkings[slot][2] = 0;
            } else {
                roadMarkings[slot][1] = (short) (halfWidth - (roadMarkings[slot][3] >> 1));

                // Precedence makes this (1024 - 15) >> 1 = 504.
                roadMarkings[slot][2] = (short) (1024 - roadMarkings[slot][4] >> 1);
            }
            if ((slot & 1) == 1) {
                --row;
            }
            ++slot;
        }

        if (forceRedraw) {
            pathIndexA = 0;
            pathValueA = markOffsetPerSegment(0, (pathIndexA + 1) % trackLength);
            pathIndexB = 0;
            pathValueB = markBlendPerSegment(pathIndexA, (pathIndexA + 1) % trackLength);
            pathEnd = 0;

            int shape = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][15];
            int point = 0;
            int pointCount = stripePatterns[shape].length / 3;
            int laneWidth = (roadHalfWidth << 1) / 256;
            int idx = 0;
            carRanks = new int[trackLength * 3];
            // Interpolate the lateral offset of every segment between the shape points
            while (point < pointCount) {
                // Lane n sits at -roadHalfWidth + laneWidth/2 + n*laneWidth, with 256 lanes across
                // 2*roadHalfWidth. With roadHalfWidth 256, laneWidth is 2 and lane 10 gives -256 + 1 +
                // 20 = -235.
                int start = -roadHalfWidth + (laneWidth >> 1) + laneWidth * stripePatterns[shape][point * 3 + 1];
                int next = point + 1;
                for (; next < pointCount && stripePatterns[shape][point * 3 + 1] == stripePatterns[shape][next * 3 + 1]; point = next++) {
                    for (; idx <= stripePatterns[shape][next * 3]; idx++) {
                        carRanks[idx * 3] = start;
                        carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                        carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                    }
                }
                if (next < pointCount) {
                    int end = -roadHalfWidth + (laneWidth >> 1) + laneWidth * stripePatterns[shape][next * 3 + 1];
                    // The segment indexes of two consecutive points with different lanes must
                    // differ, or this division throws ArithmeticException.
                    int step = GameCanvas.toInt(((end - start) << 12)
                            / (stripePatterns[shape][next * 3] - stripePatterns[shape][point * 3]));
                    int offset = start + step;
                    while (idx <= stripePatterns[shape][next * 3]) {
                        carRanks[idx * 3] = offset;
                        carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                        carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                        idx++;
                        offset += step;
                    }
                    point = next;
                    continue;
                }
                int step;
                int offset;
                // After the last point, the tail is filled toward the first point's lane, over the
                // segments from the last point round the line to the first point.
                if (stripePatterns[shape][point * 3 + 1] != stripePatterns[shape][1]) {
                    int end = -roadHalfWidth + (laneWidth >> 1) + laneWidth * stripePatterns[shape][1];
                    step = GameCanvas.toInt(((end - start) << 12)
                            / (stripePatterns[shape][0] + trackLength - stripePatterns[shape][point * 3]));
                    offset = start + step;
                } else {
                    offset = start;
                    step = 0;
                }
                while (idx < trackLength) {
                    carRanks[idx * 3] = offset;
                    carRanks[idx * 3 + 1] = Integer.MAX_VALUE;
                    carRanks[idx * 3 + 2] = Integer.MAX_VALUE;
                    idx++;
                    offset += step;
                }
                point = next;
            }
            for (int segment = 0; segment < trackLength; segment++) {
                if (segmentCurves[segment] != 0) {
                    int section = findZoneAt(segment);
                    // Scales into 12-bit fixed point and by 10/36. A stored 36 gives 36*4096*10/36
                    // = 40960, which is 10.0.
                    int minValue = (speedZones[section * 6 + 3] << 12) * 10 / 36;
                    int maxValue = (speedZones[section * 6 + 4] << 12) * 10 / 36;
                    int back = getZoneApproachLength(section);
                    // Limits also reach back getZoneApproachLength(section) segments before the run,
                    // wrapping below index 0 to the end of the track.
                    while (back > 0) {
                        int previous = segment - back--;
                        if (previous < 0) {
                            previous += trackLength;
                        }
                        carRanks[previous * 3 + 1] = minValue;
                        carRanks[previous * 3 + 2] = maxValue;
                    }
                    // This inner loop advances segment past the run. The outer segment++ then
                    // skips the segment that ended the run, which has segmentCurves == 0 and needs
                    // nothing.
                    do {
                        if (segmentCurves[segment] == 0) {
                            break;
                        }
                        carRanks[segment * 3 + 1] = minValue;
                        carRanks[segment * 3 + 2] = maxValue;
                        segment++;
                    } while (segment < trackLength);
                }
            }
            pathStart = gradientColors[0];
        }
        resultPanelKind = 0;
        resultValue = -1;

        drawScene(false);
        resetViewMode();

        int option = 0;
        int uiFlags = 0;
        // option always equals the cost value. An unknown cost leaves screenType 0 and hudElementFlags
        // 0.
        switch (raceEventTypes[currentIndex]) {
            case 0: {
                option = 0;
                uiFlags = 65599;
                break;
            }
            case 1: {
                option = 1;
                uiFlags = 66111;
                break;
            }
            case 2: {
                option = 2;
                uiFlags = 65886;
                break;
            }
            case 3: {
                option = 3;
                uiFlags = 66654;
                break;
            }
            case 4: {
                option = 4;
                uiFlags = 67710;
                break;
            }
            case 5: {
                option = 5;
                uiFlags = 69790;
                break;
            }
            case 6: {
                option = 6;
                uiFlags = 73822;
                break;
            }
            case 7: {
                option = 7;
                uiFlags = 16448;
                break;
            }
            case 8: {
                option = 8;
                uiFlags = 98335;
                break;
            }
            case 9: {
                option = 9;
                uiFlags = 65598;
                break;
            }
            default:
                break;
        }
        screenType = option;
        hudElementFlags = uiFlags;

        setHudPhase(0);
        // Modes 0, 1, 4 and 9 also get a fresh SoundManager and a queued event. Mode 7 and unknown
        // modes get no mode HUD.
        switch (screenType) {
            case 0:
            case 1:
            case 4:
            case 9:
                createUpshiftAnimation();
                enableLevelMap(0, true);
                speedZoneIndex = 0;
                lapIndex = 1;
                alarmActive = false;
                speedSign = new SoundManager();
                showSpeedSign(getZoneSignAnimation(), 1);
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                createUpshiftAnimation();
                enableLevelMap(0, true);
                break;
            default:
                break;
        }
        fullScreenFlag = false;
        clearKeys();
        gearAccelTime = 0;
        upshiftTime = 0;
        settledGear = 1;

        if (gridData != null
                && gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]] != null
                && gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]].length > 0) {
            // Three flags per grid entry. The array is reused and zeroed when its size already
            // matches, otherwise it is reallocated.
            if (checkpointSplits != null
                    && checkpointSplits.length == gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]].length * 3) {
                for (int i = 0; i < checkpointSplits.length; i++) {
                    checkpointSplits[i] = 0;
                }
            } else {
                checkpointSplits = null;
                checkpointSplits = new int[gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]].length * 3];
            }
        }
        playerSplitSlot = -1;
        leaderCheckpointTime = -1;
        compareSplitSlot = -1;
        splitShownTicks = 0;
        gapShownTicks = 0;
    }

    /**
     * Starts a countdown of two half-units with the threshold at one half-unit. With halfUnit 2048
     * that is 4096 ms against 2048.
     */
    private static void startBlink() {
        blinkCountdown = halfUnit << 1;
        isPlaying = true;
        blinkHalfPeriod = halfUnit;
    }

    /**
     * While playing, this is true for the first half of each cycle. Once stopped, it blinks: true
     * while blinkCountdown / blinkHalfPeriod is even. With blinkHalfPeriod 2048, 1000 gives true and 3000 gives
     * false.
     */
    private static boolean isBlinkVisible() {
        if (isPlaying) {
            return blinkCountdown > blinkHalfPeriod;
        }
        if (blinkCountdown > 0) {
            return blinkCountdown / blinkHalfPeriod % 2 == 0;
        }
        return false;
    }

    /**
     * While playing, the countdown wraps by two half-units and never reports expiry: 4096 less
     * 4106 gives 4086. When not playing it clamps to 0 and returns true, and it does so again on
     * every later call with ms > 0.
     */
    private static boolean tickBlink(int step) {
        if ((blinkCountdown -= step) < 0) {
            if (!isPlaying) {
                blinkCountdown = 0;
                return true;
            }
            blinkCountdown += blinkHalfPeriod << 1;
        }
        return false;
    }

    /**
     * The text is kept in message so drawMessage can repaint it each frame.
     */
    private static void setHeading(int id) {
        message = GameCanvas.getText(id);
        widgets[0].measureText(message, null);
    }

    /**
     * widgets[0] is switched to frame 1 before painting the text.
     */
    private static void drawHeading() {
        widgets[0].setPalette(1);
        sprites[5].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
        widgets[0].drawText(GameCanvas.graphics, message, 3, 8, 0, true);
    }

    private static void drawOverlay() {
        sprites[5].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
    }

    private static void drawMenuFrameOnly(int frame) {
        drawMenuFrame(frame, false);
    }

    private static void drawMenuFrame(int frame, boolean showCareerInfo) {
        // Sprite 5 may be absent; the HUD background is then skipped but the cost line still
        // draws.
        if (sprites[5] != null) {
            sprites[5].drawFrame(GameCanvas.graphics, frame, 0, 0, 0, 0, 0);
        }

        if (showCareerInfo) {
            formatNumber(careerMoney);
            sprites[2].drawFrame(GameCanvas.graphics, 77, 248, 220, 0, 0, 0);

            widgets[2].setPalette(0);
            widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(), 263, 220, 20, true);

            // The name of careerCar is drawn next to the money.
            widgets[2].drawText(GameCanvas.graphics, GameCanvas.getText(getCarNameId(careerCar)), 102, 218, 20, true);
        }
    }

	private static void startTicker(int textId, int n) {
		textMsg = textId > 0 ? GameCanvas.getText(textId) : null;
		scrollSpeed = SCROLL_SPEED_slow;
		// scroll position is kept in 12-bit fixed point
		scrollAccum = 348 << 12;
		// Gap in pixels between repeated copies of the message.
		messageGap = 80;
		widgets[1].measureText(textMsg, null);
		// Must follow layoutText, which leaves the laid-out width in Sprite.textWidth.
		messageWidth = Sprite.textWidth;
	}

	private static void startTickerText(String text, int n) {
		scrollSpeed = SCROLL_SPEED_slow;
		scrollAccum = 348 << 12;
		textMsg = text;
		messageGap = 80;
		widgets[1].measureText(textMsg, null);
		messageWidth = Sprite.textWidth;
	}

	private static void drawTicker(int x, int clipWidth, int n3) {
		if (textMsg == null) {
			return;
		}
		// Clip to clipWidth; the full 348x240 clip is restored at the end.
		GameCanvas.graphics.setClip(0, 0, clipWidth, 240);
		widgets[1].setPalette(0);
		widgets[1].drawText(GameCanvas.graphics, textMsg, GameCanvas.toInt(scrollAccum), 197, 20, true);
		// repeat the message across the visible width
		for (x = GameCanvas.toInt(scrollAccum) + messageWidth + messageGap; x < clipWidth; x += messageWidth + messageGap) {
			widgets[1].drawText(GameCanvas.graphics, textMsg, x, 197, 20, true);
		}
		GameCanvas.graphics.setClip(0, 0, 348, 240);
	}

	private static void scrollTicker(int n) {
		scrollAccum -= scrollSpeed;
		// wrap around once the message has scrolled fully off the left edge
		if (GameCanvas.toInt(scrollAccum) + messageWidth < 0) {
			// Adding one period (width plus gap) keeps the tiled copies in step; e.g. width 100
			// and gap 80 shift the text right by 180 pixels.
			scrollAccum += (messageWidth + messageGap) << 12;
		}
	}

	private static void updateSoundPrompt(int event) {
		touchAreaCount = 0;
		for (int i = 0; i < 2; i++) {
			// Two 174-pixel boxes side by side span the 348-pixel screen.
			addTouchArea(i * 174, 119, 174, 40, 15, i, 17, i, 6, i, true);
		}
		if (event == 0) {
			GameCanvas.loadTexts(textPackPath, 2);
			setDialogTitle(12, -1);
			setPageItems(2, menuNoYesTextIds);
			setSoftKeys(-1, -1);
			selectedCell = 0;
			dirty = true;
		}
		if (event == 1) {
			int key = GameCanvas.readKey();
			if (GameCanvas.fullRedraw) {
				selectedCell = 0;
			}
			// With only two choices, either direction key toggles the selection.
			if (key == 3 || key == 4) {
				selectedCell ^= 1;
				dirty = true;
			}

			if (key == 18 || key == 5 || key == 11) {
				setSoundEnabled(selectedCell == 1, 1);
				setSoundEnabled(selectedCell == 1, 0);
				setLoadRequest(4, 5);
				push(4);
			}
		}
		if (event == 2) {
			// Redraw only when the choice changed or a full repaint is requested.
			if (dirty | GameCanvas.fullRedraw) {
				GameCanvas.graphics.setColor(0xADB4BC);
				GameCanvas.fillRect(0, 0, 348, 240);
				drawFocusRow(selectedCell, 174, 120);
				dirty = false;
			}
		}
	}

    // msg: 0 = init, 1 = update, 2 = paint, 3 = release
    private static void updateLoadingScreen(int event) {
        touchAreaCount = 0;
        addPressArea(0, 0, 348, 240, 1, 0);
        if (event == 0) {
            // This makes three rounds of updating and stopping channel 0, 10 ms apart. Each call
            // has its own catch, so a failure in one does not skip the others.
            for (int i = 0; i < 3; i++) {
                try {
                    SoundManager.stopAll();
                } catch (Exception expn) {
                }
                try {
                    SoundManager.release(0);
                } catch (Exception expn) {
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception expn) {
                }
            }
            setSoftKeys(-1, -1);
            // Bit 8 moves currentIndex on before anything below reads it. With gameMode at 1,
            // the career stage also advances.
            if ((loadPhaseRequest & 8) != 0) {
                currentIndex++;
                if (gameMode == 1) {
                    championshipRace++;
                }
            }
            GameCanvas.openPack("/6");
            // Sprite 33 is the progress bar drawn on every paint, and it is released only on
            // message 3.
            if (sprites[33] == null) {
                loadSprite(33, false);
            }
            if ((loadPhaseRequest & 2) != 0 || (loadPhaseRequest & 8) != 0) {
                // Sprite 14 is released here and loaded again from another resource after the
                // flush.
                releaseSprite(14);
                releaseSprite(34);
                loadSprite(34, false);
                sprites[34].buildFrameImages(0, raceIconFrames[currentIndex]);
                sprites[34].freePixels();
            }
            // The current resource is closed before the next one is opened.
            GameCanvas.closePack();
            if ((loadPhaseRequest & 2) != 0 || (loadPhaseRequest & 8) != 0) {
                GameCanvas.openPack("/11");
                loadSprite(14, false);
                sprites[14].setMode(0, 1);
                sprites[14].buildFrameImages(0, raceMapFrames[currentIndex]);
                sprites[14].freePixels();
                GameCanvas.closePack();
            }
            // This aliases the shared pixel buffer rather than holding a separate array.
            sharedPixelBuffer = Sprite.pixelBuffer;
            // This widget is built once and kept, and it draws every text on this screen.
            if (widgets[1] == null) {
                GameCanvas.openPack("/5");
                widgets[1] = buildSprite(1, 31, 255, true, true);
                short[] widget1CharMap = (short[]) GameCanvas.readData(5);
                widgets[1].setCharMap(widget1CharMap);
                GameCanvas.closePack();
            }
            GameCanvas.resetTexts();
            GameCanvas.loadTexts(textPackPath, 1);
            nameText = GameCanvas.getText(0);
            headerText = GameCanvas.getText(1);
            GameCanvas.closePack();
            int mode = loadPhaseRequest;
            loadingFinished = false;
            loadProgressCount = 0;
            loadStepIndex = 0;
            cursor = 0;
            pendingLoadPhases = mode;
            // loadStepCount is the step count at which the current phase ends.
            loadStepCount = phaseStepCount(mode);
            // This is the progress total for the whole load: 268 when bit 2 is set, else 165 when
            // bit 4 is set, else 268 for bit 8, else 0. The bar and the route trace both divide by
            // it.
            loadProgressTotal = (pendingLoadPhases & 2) != 0 ? 268 : (pendingLoadPhases & 4) != 0 ? 165 : (pendingLoadPhases & 8) != 0 ? 268 : 0;
            startBlink();
            dirty = true;
        }
        if (event == 3) {
            releaseSprite(33);
            // Clearing loadPhaseRequest drops all phase bits, so the next init starts with none.
            loadPhaseRequest = 0;
            nameText = headerText = null;
            System.gc();
        }
        if (event == 1) {
            // Only the first set phase bit runs on each update, in the order 2, 8, 4.
            if ((pendingLoadPhases & 2) != 0) {
                runLoadPhase(false, false);
            } else if ((pendingLoadPhases & 8) != 0) {
                runLoadPhase(true, gameMode == 1);
            } else if ((pendingLoadPhases & 4) != 0) {
                // loadStepIndex picks the step, and each update runs one step. Step 9 and any step
                // above 17 do nothing but still advance.
                switch (loadStepIndex) {
                    case 0:
                        unloadLevel(true);
                        GameCanvas.bindKey(false, 50, 8);
                        GameCanvas.bindKey(false, 52, 10);
                        GameCanvas.bindKey(false, 54, 12);
                        GameCanvas.bindKey(false, 56, 14);
                        GameCanvas.bindKey(false, 53, 11);
                        break;
                    case 1: {
                        GameCanvas.loadTexts(textPackPath, 2);
                        GameCanvas.openPack("/8");
                        // Block 0 is read as one sequential stream. Every loop below consumes a
                        // fixed shape, so reordering or resizing any of them misaligns all later
                        // reads.
                        GameCanvas.selectEntry(0);
                        int carGroupCount = GameCanvas.readByte() & 0xFF;
                        carRecords = new short[carGroupCount][];
                        doorTable = new short[carGroupCount];
                        groupCarCounts = new short[carGroupCount + 1];
                        carColorSwatches = new byte[carGroupCount][][];
                        for (int j = 0; j < carGroupCount; ++j) {
                            for (int k = 0; k < 1; ++k) {
                                doorTable[j + k] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < carGroupCount; ++k) {
                            int count = GameCanvas.readByte() & 0xFF;
                            // Each entry has 10 values: nine unsigned bytes, then one short at
                            // position 9. For example, a count of 2 gives 20 values with shorts at
                            // 9 and 19.
                            carRecords[k] = new short[count * 10];
                            groupCarCounts[k] = (short) count;
                            carColorSwatches[k] = new byte[count][];
                            for (int m = 0; m < carRecords[k].length; ++m) {
                                if (m % 10 == 9) {
                                    carRecords[k][m] = (short) GameCanvas.readShort();
                                    continue;
                                }
                                carRecords[k][m] = (short) (GameCanvas.readByte() & 0xFF);
                            }
                        }
                        // The extra last slot holds the total over all groups
                        for (int k = 0; k < carGroupCount; ++k) {
                            groupCarCounts[carGroupCount] += groupCarCounts[k];
                        }
                        for (int k = 0; k < carGroupCount; ++k) {
                            // These loops use the per-group counts sized above, so this pass must
                            // follow the entry pass.
                            for (int m = 0; m < carColorSwatches[k].length; ++m) {
                                int n = GameCanvas.readByte() & 0xFF;
                                carColorSwatches[k][m] = new byte[n];
                                for (int p = 0; p < n; ++p) {
                                    carColorSwatches[k][m][p] = (byte) GameCanvas.readByte();
                                }
                            }
                        }
                        int recordCount = GameCanvas.readByte() & 0xFF;
                        // Each record is eight signed bytes, and readers index a record as index
                        // << 3.
                        trackSlotTable = new short[recordCount << 3];
                        for (int k = 0; k < trackSlotTable.length; ++k) {
                            trackSlotTable[k] = (short) readSignedByte();
                        }
                        int championshipCount = GameCanvas.readByte() & 0xFF;
                        championshipRaces = new short[championshipCount][];
                        championshipRewards = new short[championshipCount * 3];
                        championshipNameIds = new short[championshipCount];
                        for (int k = 0; k < championshipCount; ++k) {
                            for (int r = 0; r < 1; ++r) {
                                championshipNameIds[k + r] = (short) GameCanvas.readShort();
                            }
                        }
                        // Values come in triples: positions 0 and 2 are shorts and position 1 is a
                        // signed byte. dotOffsets, fieldCells and costTable2 use the same layout.
                        for (int k = 0; k < championshipRewards.length; ++k) {
                            if (k % 3 == 1) {
                                championshipRewards[k] = (short) readSignedByte();
                                continue;
                            }
                            championshipRewards[k] = (short) GameCanvas.readShort();
                        }
                        for (int k = 0; k < championshipCount; ++k) {
                            int championshipRaceCount = GameCanvas.readByte() & 0xFF;
                            championshipRaces[k] = new short[championshipRaceCount * 3];
                            for (int t = 0; t < championshipRaces[k].length; ++t) {
                                championshipRaces[k][t] = (short) (GameCanvas.readByte() & 0xFF);
                            }
                        }
                        int challengeGroupCount = GameCanvas.readByte() & 0xFF;
                        // There is one more column than there are championships.
                        cellCodes = new byte[challengeGroupCount][championshipCount + 1];
                        challengeStageCounts = new byte[challengeGroupCount];
                        dotOffsets = new short[challengeGroupCount * 3];
                        fieldCells = new short[challengeGroupCount][championshipCount * 3];
                        costTable2 = new short[challengeGroupCount][];
                        stageKinds = new byte[challengeGroupCount][];
                        saveIndex = new byte[challengeGroupCount][];
                        challengeObjectives = new int[challengeGroupCount][][];
                        challengeGroupNameIds = new short[challengeGroupCount];
                        stageNameIds = new short[challengeGroupCount][];
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            for (int u = 0; u < 1; ++u) {
                                challengeGroupNameIds[k + u] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            for (int v = 0; v < championshipCount + 1; ++v) {
                                cellCodes[k][v] = (byte) GameCanvas.readByte();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            challengeStageCounts[k] = (byte) GameCanvas.readByte();
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            // challengeStageCounts holds bytes, so a count above 127 reads back negative and
                            // this allocation throws. Lane counts in the file must stay within
                            // 0..127.
                            stageNameIds[k] = new short[challengeStageCounts[k]];
                            for (int w = 0; w < stageNameIds[k].length; ++w) {
                                stageNameIds[k][w] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < dotOffsets.length; ++k) {
                            if (k % 3 == 1) {
                                dotOffsets[k] = (short) readSignedByte();
                                continue;
                            }
                            dotOffsets[k] = (short) GameCanvas.readShort();
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            for (int x = 0; x < fieldCells[k].length; ++x) {
                                if (x % 3 == 1) {
                                    fieldCells[k][x] = (short) readSignedByte();
                                    continue;
                                }
                                fieldCells[k][x] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            costTable2[k] = new short[challengeStageCounts[k] * 3];
                            for (int y = 0; y < costTable2[k].length; ++y) {
                                if (y % 3 == 1) {
                                    costTable2[k][y] = (short) readSignedByte();
                                    continue;
                                }
                                costTable2[k][y] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            stageKinds[k] = new byte[challengeStageCounts[k]];
                            for (int z = 0; z < stageKinds[k].length; ++z) {
                                stageKinds[k][z] = (byte) GameCanvas.readByte();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            saveIndex[k] = new byte[challengeStageCounts[k]];
                            for (int w1 = 0; w1 < saveIndex[k].length; ++w1) {
                                saveIndex[k][w1] = (byte) GameCanvas.readByte();
                            }
                        }
                        for (int k = 0; k < challengeGroupCount; ++k) {
                            challengeObjectives[k] = new int[challengeStageCounts[k]][];
                            for (int w2 = 0; w2 < challengeObjectives[k].length; ++w2) {
                                int objectiveCount = GameCanvas.readByte() & 0xFF;
                                challengeObjectives[k][w2] = new int[objectiveCount * 13];
                                for (int w3 = 0; w3 < challengeObjectives[k][w2].length; ++w3) {
                                    // Each entry has 13 values: 0 to 8 are signed bytes, 9 and 10
                                    // are shorts, 11 and 12 are ints.
                                    if (w3 % 13 == 11 || w3 % 13 == 12) {
                                        challengeObjectives[k][w2][w3] = GameCanvas.readInt();
                                        continue;
                                    }
                                    if (w3 % 13 == 9 || w3 % 13 == 10) {
                                        challengeObjectives[k][w2][w3] = GameCanvas.readShort();
                                        continue;
                                    }
                                    challengeObjectives[k][w2][w3] = readSignedByte();
                                }
                            }
                        }
                        int upgradeCategoryCount = GameCanvas.readByte() & 0xFF;
                        upgradeItems = new short[upgradeCategoryCount][];
                        upgradeCategoryNameIds = new short[upgradeCategoryCount];
                        for (int w4 = 0; w4 < upgradeCategoryCount; ++w4) {
                            for (int w5 = 0; w5 < 1; ++w5) {
                                upgradeCategoryNameIds[w4 + w5] = (short) GameCanvas.readShort();
                            }
                        }
                        for (int w4 = 0; w4 < upgradeCategoryCount; ++w4) {
                            int upgradeItemCount = GameCanvas.readByte() & 0xFF;
                            upgradeItems[w4] = new short[upgradeItemCount * 5];
                            for (int w6 = 0; w6 < upgradeItems[w4].length; ++w6) {
                                // Each entry has five values, with a short in the last place.
                                if (w6 % 5 == 4) {
                                    upgradeItems[w4][w6] = (short) GameCanvas.readShort();
                                    continue;
                                }
                                upgradeItems[w4][w6] = (short) (GameCanvas.readByte() & 0xFF);
                            }
                        }
                        GameCanvas.closePack();
                        loadCarModelTable();
                        // These tables are indexed by block id and by record type, so both must
                        // stay within 0..8.
                        trackEventTable = new int[9][][];
                        unitCosts = new int[9][][];
                        unitCounts = new int[9][];
                        rowData = new int[9][][];
                        rowLengths = new int[9][];
                        tileTables = new int[9][][];
                        rowCounts = new int[9][];
                        trackNameIds = new int[9][];
                        firstStatTextIds = new int[9][];
                        secondStatTextIds = new int[9][];
                        thirdStatValues = new int[9][];
                        defaultRecordTimes = new int[9][];
                        airTemperatures = new int[9][];
                        trackTemperatures = new int[9][];
                        weatherIconCodes = new int[9][];
                        humidityValues = new int[9][];
                        windValues = new int[9][];
                        GameCanvas.openPack("/18");
                        // Each record spans 8 entries; entry 1 is its data block, -1 for none
                        for (int index = 0; index < trackSlotTable.length / 8; ++index) {
                            short trackTypeId;
                            if ((trackTypeId = trackSlotTable[(index << 3) + 1]) != -1) {
                                GameCanvas.selectEntry(trackTypeId);
                                int infoCount = GameCanvas.readByte() & 0xFF;
                                trackNameIds[trackTypeId] = new int[infoCount];
                                firstStatTextIds[trackTypeId] = new int[infoCount];
                                secondStatTextIds[trackTypeId] = new int[infoCount];
                                thirdStatValues[trackTypeId] = new int[infoCount];
                                defaultRecordTimes[trackTypeId] = new int[infoCount];
                                airTemperatures[trackTypeId] = new int[infoCount];
                                trackTemperatures[trackTypeId] = new int[infoCount];
                                weatherIconCodes[trackTypeId] = new int[infoCount];
                                humidityValues[trackTypeId] = new int[infoCount];
                                windValues[trackTypeId] = new int[infoCount];
                                // These are ten parallel arrays, one value per info entry, read
                                // field by field in file order.
                                for (int z1 = 0; z1 < infoCount; ++z1) {
                                    trackNameIds[trackTypeId][z1] = GameCanvas.readShort();
                                    firstStatTextIds[trackTypeId][z1] = GameCanvas.readShort();
                                    secondStatTextIds[trackTypeId][z1] = GameCanvas.readShort();
                                    thirdStatValues[trackTypeId][z1] = GameCanvas.readByte() & 0xFF;
                                    defaultRecordTimes[trackTypeId][z1] = GameCanvas.readInt();
                                    airTemperatures[trackTypeId][z1] = readSignedByte();
                                    trackTemperatures[trackTypeId][z1] = readSignedByte();
                                    weatherIconCodes[trackTypeId][z1] = GameCanvas.readByte() & 0xFF;
                                    humidityValues[trackTypeId][z1] = GameCanvas.readShort();
                                    windValues[trackTypeId][z1] = GameCanvas.readByte() & 0xFF;
                                }
                                int eventCount = GameCanvas.readByte() & 0xFF;
                                trackEventTable[trackTypeId] = new int[eventCount][18];
                                unitCosts[trackTypeId] = new int[eventCount][];
                                unitCounts[trackTypeId] = new int[eventCount];
                                rowData[trackTypeId] = new int[eventCount][];
                                rowLengths[trackTypeId] = new int[eventCount];
                                tileTables[trackTypeId] = new int[eventCount][];
                                rowCounts[trackTypeId] = new int[eventCount];
                                for (int z2 = 0; z2 < eventCount; ++z2) {
                                    trackEventTable[trackTypeId][z2][0] = GameCanvas.readByte() & 0xFF;
                                    trackEventTable[trackTypeId][z2][1] = readSignedInt();
                                    trackEventTable[trackTypeId][z2][2] = readSignedInt();
                                    trackEventTable[trackTypeId][z2][3] = readSignedInt();
                                    trackEventTable[trackTypeId][z2][4] = GameCanvas.readByte() & 0xFF;
                                    trackEventTable[trackTypeId][z2][5] = GameCanvas.readByte() & 0xFF;
                                    trackEventTable[trackTypeId][z2][6] = readSignedShort();
                                    trackEventTable[trackTypeId][z2][7] = readSignedShort();
                                    trackEventTable[trackTypeId][z2][8] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][9] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][10] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][11] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][12] = GameCanvas.readShort();
                                    trackEventTable[trackTypeId][z2][13] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][14] = readSignedByte();
                                    trackEventTable[trackTypeId][z2][15] = GameCanvas.readByte() & 0xFF;
                                    trackEventTable[trackTypeId][z2][16] = GameCanvas.readByte() & 0xFF;
                                    trackEventTable[trackTypeId][z2][17] = GameCanvas.readByte() & 0xFF;
                                    int costCount = GameCanvas.readByte() & 0xFF;
                                    unitCounts[trackTypeId][z2] = costCount;
                                    unitCosts[trackTypeId][z2] = new int[costCount * 3];
                                    for (int z3 = 0; z3 < costCount; ++z3) {
                                        unitCosts[trackTypeId][z2][z3 * 3] = GameCanvas.readShort();
                                        unitCosts[trackTypeId][z2][z3 * 3 + 1] = GameCanvas.readByte() & 0xFF;
                                        unitCosts[trackTypeId][z2][z3 * 3 + 2] = GameCanvas.readShort();
                                    }
                                    int moveCount = GameCanvas.readByte() & 0xFF;
                                    rowLengths[trackTypeId][z2] = moveCount;
                                    rowData[trackTypeId][z2] = new int[moveCount * 6];
                                    for (int z4 = 0; z4 < moveCount; ++z4) {
                                        rowData[trackTypeId][z2][z4 * 6] = GameCanvas.readByte() & 0xFF;
                                        rowData[trackTypeId][z2][z4 * 6 + 1] = (short) GameCanvas.readShort();
                                        rowData[trackTypeId][z2][z4 * 6 + 2] = GameCanvas.readByte() & 0xFF;
                                        rowData[trackTypeId][z2][z4 * 6 + 3] = (short) GameCanvas.readShort();
                                        rowData[trackTypeId][z2][z4 * 6 + 4] = (short) GameCanvas.readShort();
                                        // Slot 5 is not read from the file and starts at 0.
                                        rowData[trackTypeId][z2][z4 * 6 + 5] = 0;
                                    }
                                    // These entries are read and skipped
                                    int skippedCount;
                                    if ((skippedCount = GameCanvas.readByte() & 0xFF) > 0) {
                                        for (int z5 = 0; z5 < skippedCount; ++z5) {
                                            GameCanvas.readByte();
                                            GameCanvas.readShort();
                                            GameCanvas.readShort();
                                            GameCanvas.readShort();
                                        }
                                    }
                                    int tileCount;
                                    // With no tiles, rowCounts stays 0 and the tileTables entry
                                    // stays null.
                                    if ((tileCount = GameCanvas.readByte() & 0xFF) > 0) {
                                        rowCounts[trackTypeId][z2] = tileCount;
                                        tileTables[trackTypeId][z2] = new int[tileCount];
                                        for (int z6 = 0; z6 < tileCount; ++z6) {
                                            tileTables[trackTypeId][z2][z6] = GameCanvas.readShort();
                                        }
                                    }
                                    int slotTrackType = getTrackType(index);
                                    if (gridData == null) {
                                        gridData = new short[9][][];
                                    }
                                    // The size comes from the first record of each type only, so
                                    // later records of the same type must not have more entries.
                                    if (gridData[slotTrackType] == null) {
                                        gridData[slotTrackType] = new short[eventCount][];
                                    }
                                    int gridCount;
                                    // With a grid count of 0 or less, the entry stays null.
                                    if ((gridCount = readSignedShort()) > 0) {
                                        gridData[slotTrackType][z2] = new short[gridCount];
                                        for (int z7 = 0; z7 < gridCount; ++z7) {
                                            gridData[slotTrackType][z2][z7] = (short) readSignedShort();
                                        }
                                    }
                                }
                            }
                        }
                        GameCanvas.closePack();
                        for (int index = 0; index < trackSlotTable.length / 8; ++index) {
                            int recordType = getTrackType(index);
                            // The scale depends only on the two heights, so every record gets the
                            // same factor.
                            int scale = GameCanvas.div(halfMaxHeight, startHeight);
                            // The resource is opened and flushed once per record. Records that
                            // share a type rebuild the same three tables.
                            GameCanvas.openPack("/17");
                            GameCanvas.selectEntry(recordType);
                            if (edgeTables == null) {
                                edgeTables = new int[9][3][];
                            }
                            edgeTables[recordType][0] = new int[36];
                            edgeTables[recordType][1] = new int[36];
                            edgeTables[recordType][2] = new int[36];
                            for (int z8 = 0; z8 < 36; ++z8) {
                                edgeTables[recordType][0][z8] = GameCanvas.readShort();
                                int firstValue = readSignedByte();
                                // Shifting by 12 turns the signed byte into 12-bit fixed point,
                                // where 4096 is 1.0, before scaling. A value of 3 becomes 12288.
                                edgeTables[recordType][1][z8] = GameCanvas.mul(firstValue << 12, scale);
                                int secondValue = readSignedByte();
                                edgeTables[recordType][2][z8] = GameCanvas.mul(secondValue << 12, scale);
                            }
                            GameCanvas.closePack();
                        }
                        // The career arrays are created only when null, so they survive later
                        // loads and keep their contents.
                        if (carUpgradeStates == null) {
                            carUpgradeStates = new byte[getCarCount()][upgradeItems.length];
                        }
                        costEnabled = true;
                        if (trackRecordTimes == null) {
                            trackRecordTimes = new int[trackSlotTable.length / 8 << 1];
                            for (int index = 0; index < trackRecordTimes.length; index += 2) {
                                // Even slots get the speed converted from thousandths to 12-bit
                                // fixed point. For example, 2500 gives 2500 * 4096 / 1000 = 10240,
                                // which is 2.5. The shift overflows for values of 524288 or more.
                                trackRecordTimes[index] = (defaultRecordTimes[getTrackType(index / 2)][0] << 12) / 1000;
                            }
                        }
                        if (bestTimes == null) {
                            int championshipRaceTotal = 0;
                            for (int index = 0; index < championshipRaces.length; ++index) {
                                championshipRaceTotal += getChampionshipRaceCount(index);
                            }
                            // This holds two ints per championship race, summed over all championships.
                            bestTimes = new int[championshipRaceTotal << 1];
                        }
                        if (careerGrid == null) {
                            careerGrid = new int[challengeObjectives.length][][];
                            for (int index = 0; index < challengeObjectives.length; ++index) {
                                careerGrid[index] = new int[challengeStageCounts[index]][];
                                for (int stageInGroup = 0; stageInGroup < challengeStageCounts[index]; ++stageInGroup) {
                                    int gridCount = getStageObjectiveCount(index, stageInGroup);
                                    careerGrid[index][stageInGroup] = new int[gridCount * 3];
                                }
                            }
                        }
                        initCareerArrays();
                        break;
                    }
                    case 2:
                        GameCanvas.openPack("/13");
                        resourceImages[0] = loadImage(0);
                        GameCanvas.closePack();
                        sharedPixelBuffer = Sprite.pixelBuffer;
                        // 3480 is 348 × 10, the pixel count of the strip built below. This
                        // overwrites the start of the shared pixel buffer.
                        for (int i = 0; i < 3480; i++) {
                            sharedPixelBuffer[i] = -872415232;
                        }
                        // With alpha processing on, each int is taken as an ARGB pixel, so the
                        // strip is one uniform color.
                        backImage = Image.createRGBImage(sharedPixelBuffer, 348, 10, true);
                        break;
                    case 3:
                        requestSpriteBuild(1, 1, true, true);
                        if (sprites[2] == null) {
                            requestSpriteBuild(2, 1, true, true);
                        }
                        requestSpriteBuild(5, 1, true, true);
                        requestSpriteBuild(6, 3, true, true);
                        requestSpriteBuild(3, 1, true, true);
                        requestSpriteBuild(14, 1, false, false);
                        requestSpriteBuild(34, 1, true, true);
                        requestSpriteBuild(9, 1, true, true);
                        requestSpriteBuild(10, 1, true, true);
                        requestSpriteBuild(15, 1, true, true);
                        requestSpriteBuild(16, 1, true, true);
                        requestSpriteBuild(17, 15, true, true);
                        for (int i = 0; i < getCarCount(); i++) {
                            requestSpriteBuild(getCarSpriteId(i), 1, false, false);
                        }
                        cursor = 0;
                        GameCanvas.openPack("/12");
                        break;
                    case 4:
                        // Loads one flagged sprite per step; the step repeats until all are done
                        while (cursor < 66 && !spriteLoadPending[cursor]) {
                            cursor++;
                            loadProgressCount++;
                        }
                        if (cursor < 66) {
                            // Only slots 47 and up are loaded from this resource. The lower slots
                            // flagged in step 3 are loaded from their own resources in step 5.
                            if (cursor >= 47) {
                                loadSprite(cursor, false);
                            }
                            cursor++;
                            // This cancels the step advance made after the switch, so step 4 runs
                            // again on the next update. It repeats until the scan passes slot 65.
                            // Unflagged slots passed on the way still add to progress.
                            loadStepIndex--;
                            break;
                        }
                        cursor = 0;
                        break;
                    case 5:
                        GameCanvas.closePack();
                        for (int i = 0; i < getCarCount(); i++) {
                            int carSpriteSlot;
                            if ((carSpriteSlot = getCarSpriteId(i)) >= 0) {
                                // Unit-type slots are unflagged here so the drawing scan in step 6
                                // passes over them. Step 8 prepares them instead.
                                spriteLoadPending[carSpriteSlot] = false;
                            }
                        }
                        GameCanvas.openPack("/11");
                        loadSprite(1, false);
                        loadSprite(5, false);
                        loadSprite(6, false);
                        loadSprite(3, false);
                        loadSprite(14, false);
                        if (sprites[2] == null) {
                            loadSprite(2, false);
                        }
                        loadSprite(15, false);
                        loadSprite(16, false);
                        loadSprite(17, false);
                        GameCanvas.closePack();
                        GameCanvas.openPack("/6");
                        loadSprite(34, false);
                        loadSprite(9, false);
                        loadSprite(10, false);
                        GameCanvas.closePack();
                        cursor = 0;
                        break;
                    case 6:
                        while (cursor < 66 && !spriteLoadPending[cursor]) {
                            cursor++;
                            loadProgressCount++;
                        }
                        if (cursor < 66) {
                            int spriteIdx;
                            if (cursor >= 47 && (spriteIdx = cursor) >= 0) {
                                Sprite sprite = sprites[spriteIdx];
                                int spriteRequest;
                                // Bit 16 gates all drawing and bit 17 asks for a frame advance.
                                // The low 16 bits pick the cells to draw, one per set bit. For
                                // example, 0x30005 draws cells 0 and 2 and then advances, while
                                // 0x10000 draws cell 0 only.
                                boolean buildRequested = ((spriteRequest = flagValues[spriteIdx]) & 0x10000) != 0;
                                boolean freeRequested = (spriteRequest & 0x20000) != 0;
                                int layerBits = spriteRequest & 0xffff;
                                // The loop stops once no higher bit remains, so it makes at most
                                // 16 passes.
                                for (int k = 0; layerBits >> k != 0; k++) {
                                    if ((layerBits >> k & 1) != 0 && buildRequested) {
                                        sprite.buildModuleImages(k, 0, -1, -1);
                                    }
                                }
                                if (layerBits == 0 && buildRequested) {
                                    sprite.buildModuleImages(0, 0, -1, -1);
                                }
                                if (buildRequested && freeRequested) {
                                    sprite.freePixels();
                                }
                            }
                            spriteLoadPending[cursor] = false;
                            cursor++;
                            // This uses the same repeat as step 4: the decrement cancels the
                            // advance, so each call handles one flagged slot. Clearing the flag
                            // lets the scan move past it.
                            loadStepIndex--;
                            break;
                        }
                        cursor = 0;
                        break;
                    case 7:
                        sprites[14].setMode(0, 1);
                        sprites[14].buildModuleImages(0, 0, -1, -1);
                        sprites[14].freePixels();
                        break;
                    case 8:
                        for (int i = 0; i < getCarCount(); i++) {
                            int carSpriteId;
                            if ((carSpriteId = getCarSpriteId(i)) >= 0) {
                                SpriteCache.loadFrame(carSpriteId, 32);
                                sprites[carSpriteId].freePixels();
                            }
                        }
                        break;
                    case 10:
                        GameCanvas.openPack("/5");
                        break;
                    case 11:
                        if (widgets[0] == null) {
                            widgets[0] = buildSprite(0, 3, 255, true, true);
                        }
                        if (widgets[2] == null) {
                            widgets[2] = buildSprite(2, 15, 255, true, true);
                        }
                        break;
                    case 12: {
                        short[] widget0CharMap = (short[]) GameCanvas.readData(4);
                        widgets[0].setCharMap(widget0CharMap);
                        short[] widget2CharMap = (short[]) GameCanvas.readData(6);
                        widgets[2].setCharMap(widget2CharMap);
                        break;
                    }
                    case 13:
                        GameCanvas.closePack();
                        break;
                    case 14:
                        markSoundForLoad(4, false);
                        markSoundForLoad(14, false);
                        markSoundForLoad(13, false);
                        GameCanvas.openPack("/10");
                        break;
                    case 15:
                        loadNextMarkedSound();
                        break;
                    case 16:
                        GameCanvas.closePack();
                        prepareSound(0, 4, 0);
                        break;
                    case 17:
                        PlayerData.paintScreen(GloftREDR.instance, GameCanvas.backBuffer, 348, 240);
                        savedState = new int[20];
                        savedState[0] = 0;
                        savedState[1] = 21;
                        savedState[2] = 32;
                        savedState[3] = 23;
                        savedState[4] = 24;
                        savedState[5] = 25;
                        savedState[16] = 0;
                        savedState[18] = 25;
                        savedState[19] = 26;
                        savedState[10] = 23;
                        savedState[12] = 24;
                        savedState[11] = 25;
                        break;
                    default:
                        break;
                }
            }
            if (!loadingFinished) {
                loadProgressCount++;
                // When a phase's steps are done, clear its bit and go on with the next one
                if (++loadStepIndex >= loadStepCount) {
                    // When a phase ends, progress snaps to the total, whatever the skipped slots
                    // added.
                    loadProgressCount = loadProgressTotal;
                    if ((pendingLoadPhases & 2) != 0) {
                        pendingLoadPhases &= ~2;
                    } else if ((pendingLoadPhases & 8) != 0) {
                        pendingLoadPhases &= ~8;
                    } else if ((pendingLoadPhases & 4) != 0) {
                        pendingLoadPhases &= ~4;
                    }
                    // With every phase bit clear, loading is over. loadingFinished then enables input and
                    // the finished footer.
                    if (pendingLoadPhases == 0) {
                        loadingFinished = true;
                    } else {
                        loadStepIndex = 0;
                        // The next pending phase starts at step 0 with its own step count.
                        loadStepCount = phaseStepCount(pendingLoadPhases);
                    }
                }
            }
            if (loadingFinished) {
                // This converts frame time from milliseconds to seconds in 12-bit fixed point. For
                // example, 50 ms gives 50 * 4096 / 1000 = 204.
                tickBlink((GameCanvas.frameMillis << 12) / 1000);
                dirty = true;
                int action;
                // Input is taken only after loading has finished.
                if ((action = GameCanvas.readKey()) == 5 || action == 11) {
                    pushUnique(sceneAfterLoad);
                }
            }
        }
        if (event == 2) {
            // This is captured before the repaint clears dirty. The background, texts and captions
            // are drawn only when it is set, but the map and bar below are drawn on every paint.
            boolean updated = dirty | GameCanvas.fullRedraw;
            GameCanvas.setClip(0, 0, 348, 240);
            if (updated) {
                GameCanvas.graphics.setColor(11383996);
                GameCanvas.graphics.fillRect(0, 0, 348, 240);
                if ((loadPhaseRequest & 2) == 0 && (loadPhaseRequest & 8) == 0) {
                    if ((loadPhaseRequest & 4) != 0) {
                        widgets[1].setPalette(2);
                        short[] lines = widgets[1].wrapText(statusText, 333);
                        widgets[1].lineSpacing = 4;
                        widgets[1].drawWrappedText(GameCanvas.graphics, statusText, lines, 174, 120, 0, -1, 3, -1);
                        widgets[1].resetLayout();
                    }
                } else if (gameMode == 1) {
                    int dx;
                    int dy;
                    // More than four race markers use a wider start offset. Numbers are 32 px
                    // apart: five land at x 94, 126, 158, 190 and 222, four at 125, 157, 189 and
                    // 221.
                    if (getChampionshipRaceCount(championshipIndex) > 4) {
                        dx = -80;
                        dy = 15;
                        sprites[4].drawFrame(GameCanvas.graphics, 10, 174, 20, 0, 0, 0);
                        sprites[4].drawFrame(GameCanvas.graphics, 12 + championshipRace, 174, 20, 0, 0, 0);
                    } else {
                        dx = -49;
                        dy = 12;
                        sprites[4].drawFrame(GameCanvas.graphics, 11, 174, 20, 0, 0, 0);
                        sprites[4].drawFrame(GameCanvas.graphics, 13 + championshipRace, 174, 20, 0, 0, 0);
                    }
                    int raceNumberX = 174;
                    for (int i = 0; i < getChampionshipRaceCount(championshipIndex); i++) {
                        widgets[1].setPalette(1);
                        widgets[1].drawText(GameCanvas.graphics, String.valueOf(i + 1), raceNumberX + dx, dy + 20, 3, true);
                        if (isBitSet(championshipIndex, i)) {
                            sprites[4].drawFrame(GameCanvas.graphics, 19, raceNumberX + dx + 10, dy + 20 + 8, 0, 0, 0);
                        }
                        raceNumberX += 32;
                    }
                    // The shared buffer is cleared first. The level number is shown 1-based, and
                    // only when there is more than one level.
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(raceTypeNames[currentIndex]);
                    if (sameTypeCount > 1) {
                        textBuffer.append(" ");
                        textBuffer.append(String.valueOf(sameTypeIndex + 1));
                    }
                    widgets[1].setPalette(2);
                    widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 174, 70, 17, true);
                    widgets[1].drawText(GameCanvas.graphics, raceTrackNames[currentIndex], 174, 90, 17, true);
                    widgets[1].setPalette(2);
                    short[] lines = widgets[1].wrapText(raceTypeDescriptions[currentIndex], 300);
                    widgets[1].lineSpacing = 4;
                    widgets[1].drawWrappedText(GameCanvas.graphics, raceTypeDescriptions[currentIndex], lines, 174, 155, 0, -1, 3, -1);
                    widgets[1].resetLayout();
                } else {
                    widgets[1].setPalette(2);
                    widgets[1].drawText(GameCanvas.graphics, raceTypeNames[currentIndex], 265, 20, 17, true);
                    widgets[1].drawText(GameCanvas.graphics, raceTrackNames[currentIndex], 265, 40, 17, true);
                    sprites[34].drawFrame(GameCanvas.graphics, raceIconFrames[currentIndex], 40, 25, 0, 0, 0);
                    widgets[1].drawText(GameCanvas.graphics, firstStatCaption, 125, 120, 20, true);
                    widgets[1].drawText(GameCanvas.graphics, firstStatText, 245, 120, 17, true);
                    widgets[1].drawText(GameCanvas.graphics, secondStatCaption, 125, 145, 20, true);
                    widgets[1].drawText(GameCanvas.graphics, secondStatText, 245, 145, 17, true);
                    widgets[1].drawText(GameCanvas.graphics, thirdStatCaption, 125, 170, 20, true);
                    widgets[1].drawText(GameCanvas.graphics, thirdStatText, 245, 170, 17, true);
                }
                widgets[1].setPalette(2);
                if (loadingFinished) {
                    if (isBlinkVisible()) {
                        widgets[1].drawText(GameCanvas.graphics, headerText, 16, 198, 20, true);
                    }
                } else {
                    widgets[1].drawText(GameCanvas.graphics, nameText, 16, 198, 20, true);
                }
                dirty = false;
            }
            // A total of 0 is replaced by 100, so the bar division never divides by zero.
            int total = loadProgressTotal == 0 ? 100 : loadProgressTotal;
            if (((loadPhaseRequest & 2) != 0 || (loadPhaseRequest & 8) != 0) && gameMode != 1) {
                byte mapFrame = raceMapFrames[currentIndex];
                int mapFrameX = sprites[14].getFrameX(mapFrame);
                int mapFrameY = sprites[14].getFrameY(mapFrame);
                int mapFrameW = sprites[14].getFrameWidth(mapFrame);
                int mapFrameH = sprites[14].getFrameHeight(mapFrame);
                GameCanvas.graphics.setColor(11383996);
                // The frame's own box is filled first, because the full background is not redrawn
                // on every paint.
                GameCanvas.graphics.fillRect(mapFrameX + 210, mapFrameY + 60, mapFrameW, mapFrameH);
                sprites[14].drawFrame(GameCanvas.graphics, mapFrame, 210, 60, 0, 0, 0);
                if (miniMapData != null) {
                    // Trace the route on the map up to the current progress
                    int prevX = mapFrameX + 210 + miniMapData[1] + 2;
                    int prevY = mapFrameY + 60 + miniMapData[2] + 2;
                    // The trace is not drawn once progress equals the total while a phase is
                    // active.
                    if (loadProgressCount != loadProgressTotal || !isBlinkVisible()) {
                        for (int progressStep = 1; progressStep <= loadProgressCount && progressStep <= loadProgressTotal; ++progressStep) {
                            // Each progress step is mapped to a route point; miniMapData holds
                            // triples with x at 1 and y at 2. For example, 31 points, total 268
                            // and step 134 give 134 * 30 / 268 = 15. loadProgressTotal is non-zero whenever
                            // init saw bit 2 or 8, and this block requires one of them.
                            int idx = progressStep * (miniMapData.length / 3 - 1) / loadProgressTotal;
                            int pointX = mapFrameX + 210 + miniMapData[idx * 3 + 1] + 2;
                            int pointY = mapFrameY + 60 + miniMapData[idx * 3 + 2] + 2;
                            GameCanvas.graphics.setColor(16711680);
                            GameCanvas.drawLine(pointX, pointY, prevX, prevY);
                            prevX = pointX;
                            prevY = pointY;
                        }
                    }
                }
            }
            Sprite bar = sprites[33];
            int barWidth = bar.getFrameWidth(0);
            int barHeight = bar.getFrameHeight(0);
            int filled;
            // The fill is 400 * progress / total, capped at 400. For example, 134 of 268 gives
            // 200.
            if ((filled = 400 * loadProgressCount / total) > 400) {
                filled = 400;
            }
            GameCanvas.graphics.setColor(8491162);
            GameCanvas.fillRect(0, 213, 348, 13);
            // The clip is limited to the bar strip so tiles past either end are cut off. The
            // full-screen clip is restored afterwards.
            GameCanvas.setClip(1, 214, 346, barHeight);
            bar.drawFrame(GameCanvas.graphics, 1, filled + 1, 214, 0, 0, 0);
            // Frame 1 marks the end of the fill, and frame 0 is tiled leftward from it in
            // frame-width steps down to x 1.
            for (int x = filled + 1; x >= 1; x -= barWidth) {
                bar.drawFrame(GameCanvas.graphics, 0, x, 214, 0, 0, 0);
            }
            GameCanvas.setClip(0, 0, 348, 240);
        }
    }

    private static void drawTrackCard(int cardOffsetY)
    {
        int[] bounds = new int[4];
        sprites[2].getFrameBounds(78, 0, bounds, 0);
        // Shift binds looser than minus, so this centres the frame in 348 px and moves it 4 left;
        // a width of 100 gives (248 >> 1) - 4 = 120.
        int cardX = (348 - bounds[2] >> 1) - 4;
        int cardY = cardOffsetY + 30;
        GameCanvas.setColor(-1726934767);
        GameCanvas.fillRect(GameCanvas.graphics, cardX + bounds[0], cardY + bounds[1], bounds[2], bounds[3]);
        sprites[2].drawFrame(GameCanvas.graphics, 78, cardX, cardY, 0, 0, 0);
        sprites[2].drawFrame(GameCanvas.graphics, 40 + raceTrackSlots[currentIndex], 20, cardOffsetY + 34, 0, 0, 0);
        sprites[34].drawFrame(GameCanvas.graphics, raceIconFrames[currentIndex], 288, cardOffsetY + 34, 0, 0, 0);
        // The copy two pixels lower is drawn first so the second call lies over it.
        drawTrackOutline(raceTrackTypes[currentIndex], 174, cardOffsetY + 82, 5329233, true);
        drawTrackOutline(raceTrackTypes[currentIndex], 174, cardOffsetY + 80, 13520977, true);
        if(!button1Held)
            sprites[13].drawFrame(graphics, 0, 64, 80, 0, 0, 0);
        else
        {
            int leftFrameCount = sprites[13].getFrameCount(1);
            // The arrow animation advances one frame per two ticks of frameCounter and wraps on the frame
            // count, which must not be zero.
            int leftFrame = GameCanvas.frameCounter / 2 % leftFrameCount;
            sprites[13].drawAnimFrame(graphics, 0, leftFrame, 64, 80, 0, 0, 0);
        }
        if(!button2Held)
            sprites[13].drawFrame(graphics, 1, 278, 80, 0, 0, 0);
        else
        {
            int rightFrameCount = sprites[13].getFrameCount(1);
            int rightFrame = GameCanvas.frameCounter / 2 % rightFrameCount;
            sprites[13].drawAnimFrame(graphics, 1, rightFrame, 278, 80, 0, 0, 0);
        }
        // This reuses the bounds array, overwriting the frame-0 bounds, while keeping the j, k
        // origin computed above.
        sprites[2].getFrameBounds(78, 1, bounds, 0);
        graphics.setColor(3355443);
        graphics.fillRoundRect(cardX + bounds[0], cardY + bounds[1], bounds[2], bounds[3], 5, 5);
        widgets[1].setPalette(3);
        widgets[1].drawText(graphics, raceTrackNames[currentIndex], 174, cardOffsetY + 120, 17, true);
        widgets[1].setPalette(3);
        widgets[1].drawText(graphics, firstStatCaption, 80, cardOffsetY + 136, 20, true);
        widgets[1].setPalette(0);
        widgets[1].drawText(graphics, firstStatText, 210, cardOffsetY + 136, 20, true);
        widgets[1].setPalette(3);
        widgets[1].drawText(graphics, recordCaption, 80, cardOffsetY + 151, 20, true);
        widgets[1].setPalette(0);
        // formatTime fills textBuffer, so it must run before the buffer is read on the next line.
        formatTime(getRecord(raceTrackSlots[currentIndex], 0), true, true, false);
        widgets[1].drawText(graphics, textBuffer.toString(), 210, cardOffsetY + 151, 20, true);
        widgets[1].setPalette(3);
        widgets[1].drawText(graphics, secondStatCaption, 80, cardOffsetY + 166, 20, true);
        widgets[1].setPalette(0);
        widgets[1].drawText(graphics, secondStatText, 210, cardOffsetY + 166, 20, true);
        widgets[1].setPalette(3);
        widgets[1].drawText(graphics, thirdStatCaption, 80, cardOffsetY + 181, 20, true);
        widgets[1].setPalette(0);
        widgets[1].drawText(graphics, thirdStatText, 210, cardOffsetY + 181, 20, true);
    }

    /**
     * This is the wide layout: labels at x 40 and values at x 200.
     */
    private static void drawStatsWide(int i, int j, int k) {
		drawStatBlock(40, 200, 125, -1, -1, false);
	}

	/**
	 * In the compact layout both columns share x 207, so the second column only separates by its
	 * row position.
	 */
	private static void drawStatsCompact(int i, int j, int k, boolean flag) {
		drawStatBlock(207, 207, 71, -1, -1, true);
	}

	private static void drawStatBlock(int firstColumnX, int secondColumnX, int rowY, int accelerationBonus, int topSpeedBonus, boolean useBonus)
    {
        int topRowY = rowY;
        int statValue = carModels[getRecordField(currentItem, 0)][8];
        // Scaling by 10 leaves three digits for the split below; a cost of 123 becomes 1230 and
        // prints as 12, decimalPoint, 3, 0.
        statValue *= 10;
        if(useBonus)
        {
            // A positive accelerationBonus overrides the slot sum, and integer division truncates: 1230 * 15
            // / 100 is 184, leaving 1046.
            if(accelerationBonus > 0)
                statValue -= (statValue * accelerationBonus) / 100;
            else
                statValue -= (statValue * sumUpgradeBonus(currentItem, 0, -1, -1)) / 100;
            // The anchor picks the value style: sum above accelerationBonus gives 3, below gives 2, and equal
            // or no bonus gives 1.
            if(accelerationBonus > 0 && sumUpgradeBonus(currentItem, 0, -1, -1) > accelerationBonus)
                widgets[2].setPalette(3);
            else if(sumUpgradeBonus(currentItem, 0, -1, -1) < accelerationBonus)
                widgets[2].setPalette(2);
            else
                widgets[2].setPalette(1);
        } else
        {
            widgets[2].setPalette(1);
        }
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[0]), firstColumnX, rowY, 20, true);
        // The shared buffer is cleared before each value, or the previous row's text would remain.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(statValue / 100);
        textBuffer.append(decimalPoint);
        textBuffer.append(statValue % 100 / 10);
        textBuffer.append(statValue % 10);
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(37));
        widgets[2].drawText(graphics, textBuffer.toString(), firstColumnX + 88, rowY, 20, true);
        statValue = carModels[getRecordField(currentItem, 0)][0];
        if(useBonus)
        {
            // Unlike the first row, this bonus raises the value.
            if(topSpeedBonus > 0)
                statValue += (statValue * topSpeedBonus) / 100;
            else
                statValue += (statValue * sumUpgradeBonus(currentItem, 3, -1, -1)) / 100;
            if(accelerationBonus > 0 && sumUpgradeBonus(currentItem, 3, -1, -1) > topSpeedBonus)
                widgets[2].setPalette(3);
            else if(sumUpgradeBonus(currentItem, 3, -1, -1) < topSpeedBonus)
                widgets[2].setPalette(2);
            else
                widgets[2].setPalette(1);
        } else
        {
            widgets[2].setPalette(1);
        }
        rowY += 18;
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[1]), firstColumnX, rowY, 20, true);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(String.valueOf(toKmPerHour(statValue)));
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(34));
        widgets[2].drawText(graphics, textBuffer.toString(), firstColumnX + 88, rowY, 20, true);
        statValue = carModels[getRecordField(currentItem, 0)][9];
        if(useBonus)
        {
            if(topSpeedBonus > 0)
                statValue += (statValue * topSpeedBonus) / 100;
            else
                statValue += (statValue * sumUpgradeBonus(currentItem, 3, -1, -1)) / 100;
            if(accelerationBonus > 0 && sumUpgradeBonus(currentItem, 3, -1, -1) > topSpeedBonus)
                widgets[2].setPalette(3);
            else if(sumUpgradeBonus(currentItem, 3, -1, -1) < topSpeedBonus)
                widgets[2].setPalette(2);
            else
                widgets[2].setPalette(1);
        } else
        {
            widgets[2].setPalette(1);
        }
        rowY += 18;
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[2]), firstColumnX, rowY, 20, true);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(String.valueOf(statValue));
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(36));
        widgets[2].drawText(graphics, textBuffer.toString(), firstColumnX + 88, rowY, 20, true);
        // Second column starts at the top unless the scene stacks everything in one column
        if(sceneId != 20 && sceneId != 28 && sceneId != 29 && sceneId != 13 && (sceneId != 11 || previousSceneId == 12))
            rowY = topRowY;
        else
            rowY += 18;
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[3]), secondColumnX, rowY, 20, true);
        widgets[2].setPalette(1);
        widgets[2].drawText(graphics, GameCanvas.getText(getCarInfoTextId(currentItem)), secondColumnX + 88, rowY, 20, true);
        rowY += 18;
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[4]), secondColumnX, rowY, 20, true);
        widgets[2].setPalette(1);
        // +4 - 3 and +5 - 3 select the two text ids that follow getCarInfoTextId(currentItem).
        widgets[2].drawText(graphics, GameCanvas.getText(getCarInfoTextId(currentItem) + 4 - 3), secondColumnX + 88, rowY, 20, true);
        rowY += 18;
        widgets[1].setPalette(1);
        widgets[1].drawText(graphics, GameCanvas.getText(carStatLabelIds[5]), secondColumnX, rowY, 20, true);
        widgets[2].setPalette(1);
        widgets[2].drawText(graphics, GameCanvas.getText(getCarInfoTextId(currentItem) + 5 - 3), secondColumnX + 88, rowY, 20, true);
    }

    private static void drawSlotList(int i, int j, int k)
    {
        int n = getCarColorCount(currentItem);
        // This is the x of the first visible slot, with slots 40 px apart; n = 5 and colorWindowSize = 4
        // give 200 - 2 * 40 = 120.
        int l = 200 - (Math.min(n, colorWindowSize) >> 1) * 40;
        // Scroll the visible window so the selected slot stays in view
        switch(readKey())
        {
        default:
            break;

        case 2: // '\002'
        case 14: // '\016'
            // Once the selection passes the window's last slot (colorWindowStart + colorWindowSize - 1), the window
            // slides by one, and a wrap to 0 resets it.
            if(currentValue > colorWindowStart + colorWindowSize - 1)
                colorWindowStart++;
            if(currentValue == 0)
                colorWindowStart = 0;
            break;

        case 3: // '\003'
        case 10: // '\n'
            if(currentValue == 0)
                colorWindowStart = 0;
            else
                colorWindowStart = currentValue;
            break;

        case 4: // '\004'
        case 12: // '\f'
            if(currentValue == 0)
                colorWindowStart = 0;
            else
                colorWindowStart = currentValue;
            break;

        case 1: // '\001'
        case 8: // '\b'
            if(currentValue < colorWindowStart)
                colorWindowStart--;
            // A wrap to the last slot shows the final colorWindowSize slots, clamped at 0 when there are
            // fewer.
            if(currentValue == n - 1)
                colorWindowStart = Math.max(0, n - colorWindowSize);
            break;
        }
        for(int i1 = 0; i1 < Math.min(n, colorWindowSize); i1++)
        {
            // The modulo lets the window wrap past the end; with n of 0 the loop never runs, so it
            // never divides by zero.
            int j1 = (colorWindowStart + i1) % n;
            sprites[2].drawFrame(GameCanvas.graphics, 19 + getCarColorSwatch(currentItem, j1), l + i1 * 40, 190, 0, 0, 0);
            addTouchArea(l + i1 * 40 - 17, 173, 35, 35, 26, j1, 27, j1, 25, j1, true);
            if(j1 == currentValue)
                sprites[2].drawFrame(GameCanvas.graphics, 39, l + i1 * 40, 190, 0, 0, 0);
        }

        int animIdx = 0;
        int frames = sprites[13].getFrameCount(animIdx);
        int frameId = GameCanvas.frameCounter / 2 % frames;
        // The scroll arrows and their hit areas appear only when there is more than one slot.
        if(n > 1)
        {
            if(!button3Held)
                sprites[13].drawFrame(GameCanvas.graphics, 0, l - 55, 176, 0, 0, 0);
            else
                sprites[13].drawAnimFrame(GameCanvas.graphics, 0, frameId, l - 55, 176, 0, 0, 0);
            if(!button4Held)
                sprites[13].drawFrame(GameCanvas.graphics, 1, l + (Math.min(n, colorWindowSize) - 1) * 40 + 55, 176, 0, 0, 0);
            else
                sprites[13].drawAnimFrame(GameCanvas.graphics, 1, frameId, l + (Math.min(n, colorWindowSize) - 1) * 40 + 55, 176, 0, 0, 0);
            // button3OffsetY receives the left arrow's x position; the right arrow's stored
            // position and hit box start 30 px left of where it is drawn.
            button3OffsetY = l - 55;
            button3OffsetX = 178;
            addTouchArea(l - 55, 178, 30, 20, 11, 0, 11, 0, 2, 0, false);
            button4OffsetY = (l + (Math.min(n, colorWindowSize) - 1) * 40 + 55) - 30;
            button4OffsetX = 178;
            addTouchArea(l + (Math.min(n, colorWindowSize) - 1) * 40 + 55 - 30, 173, 30, 30, 12, 0, 12, 0, 3, 0, false);
        }
    }

    /**
     * Runs one state of the details screen: 0 sets up, 1 handles input, 2 draws, and 3 saves the
     * cursor on leaving.
     */
    private static void runChampionshipRaces(int currentState) {
        leftButtonX = 0;
        leftButtonFrame = 0;
        leftButtonY = MenuSizes.centerY - 20;
        rightButtonX = 305;
        rightButtonY = MenuSizes.centerY - 20;
        addPressArea(298, 0, 50, 50, 23, 0);
        addTouchArea(0, MenuSizes.centerY - 20, 40, 40, 13, 0, 13, 0, 4, 0, false);
        addTouchArea(305, MenuSizes.centerY - 20, 40, 40, 14, 0, 14, 0, 5, 0, false);
        addPressArea(48, 74, 250, 120, 1, 0);
        if (currentState == 0) {
            // This list reads the championship chosen on 21 (championshipIndex) as currentIndex until the
            // series starts, where setSeriesRaceCount makes currentIndex the race of the series.
            currentIndex = championshipIndex;
            resetCells(getChampionshipRaceCount(currentIndex));
            setCellIndex(0);
            setHeading(347);
            setSoftKeys(-1, 2);
            dirty = true;
            listOffset = 0;
            listStep = 1;
        }
        if (currentState == 3) {
            // The cursor is kept in slot 22 so it can be restored when this screen is entered
            // again.
            savedCursors[22] = (short) selectedCell;
            returnSceneId = 22;
            championshipRace = selectedCell;
            gameMode = 1;
        }
        if (currentState == 1) {
            handleCheatKeys();
            if (handleNavigationKeysWrap(1, 7, 7, true)) {
                // count the entries that belong to the selected group
                int groupSize = 1;
                // A group runs from selectedCell up to the next entry whose bit is set, or to the end.
                // With bits set at 0 and 3 and selectedCell at 0, groupSize is 3.
                for (int n = selectedCell + 1; n < getChampionshipRaceCount(currentIndex) && !isBitSet(currentIndex, n); n++) {
                    groupSize++;
                }
                for (int n = 0; n < groupSize; n++) {
                    // Slot n takes race entry selectedCell + n, so the slots follow the group in order
                    // starting at the cursor.
                    raceTrackSlots[n] = (byte) getChampionshipTrackSlot(currentIndex, selectedCell + n);
                    raceTrackTypes[n] = (byte) getTrackType(getChampionshipTrackSlot(currentIndex, selectedCell + n));
                    raceEvents[n] = (byte) getChampionshipEvent(currentIndex, selectedCell + n);
                    raceEventTypes[n] = (byte) trackEventTable[raceTrackTypes[n]][raceEvents[n]][0];
                    int nameColumn = trackEventTable[raceTrackTypes[n]][raceEvents[n]][4];
                    raceTrackNames[n] = getText(trackNameIds[raceTrackTypes[n]][nameColumn]);
                    raceCarRecords[n] = (byte) getChampionshipCar(currentIndex, selectedCell + n);
                    // The category is an offset into two string blocks: 227 for names and 237 for
                    // descriptions.
                    raceTypeNames[n] = getText(227 + raceEventTypes[n]);
                    raceTypeDescriptions[n] = getText(237 + raceEventTypes[n]);
                }
                setSeriesRaceCount(groupSize);
                // The first race is driven in its own car, as the next ones are (startRace).
                playerCarRecord = raceCarRecords[currentIndex];
                // This comes after every slot is filled, so the selection sees the whole group.
                countSameTypeRaces(selectedCell, currentIndex);
                // bits 0-1 of the flags word: 1 sets, 2 clears, else keep
                int assistMode = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 3;
                if (assistMode == 1) {
                    Racer.assist = true;
                } else if (assistMode == 2) {
                    Racer.assist = false;
                }
                // Bit 2 of the same flags word gives layoutVariant as 0 or 1. Flags 6 clear
                // mirrored and select variant 1.
                Racer.manualGearbox = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 4) >> 2;
                forceRedraw = true;
                Racer.raceType = 2;
                // The race settings are written before the state change, so the next state starts
                // with them already in place.
                setLoadRequest(2, 46);
                push(4);
            } else {
                // While browsing, only the current slot is refreshed, as the cursor moves, and the
                // detail scroll starts again from the top.
                raceTrackSlots[playerCarRecord] = (byte) getChampionshipTrackSlot(currentIndex, selectedCell);
                raceTrackTypes[playerCarRecord] = (byte) getTrackType(getChampionshipTrackSlot(currentIndex, selectedCell));
                raceEvents[playerCarRecord] = (byte) getChampionshipEvent(currentIndex, selectedCell);
                raceEventTypes[playerCarRecord] = (byte) trackEventTable[raceTrackTypes[playerCarRecord]][raceEvents[playerCarRecord]][0];
                int nameColumn = trackEventTable[raceTrackTypes[playerCarRecord]][raceEvents[playerCarRecord]][4];
                raceTrackNames[playerCarRecord] = getText(trackNameIds[raceTrackTypes[playerCarRecord]][nameColumn]);
                raceCarRecord = getChampionshipCar(currentIndex, selectedCell);
                detailScroll = 0;
            }
        }
        if (currentState == 2) {
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, true);
            int entries = getChampionshipRaceCount(currentIndex);
            int x = 48;
            for (int n = 0; n < entries; n++) {
                int frame = 99;
                if (n == selectedCell) {
                    frame = 98;
                }
                sprites[2].drawFrame(graphics, frame, x, 20, 0, 0, 0);
                widgets[1].setPalette(0);
                // Entry labels are one-based and sit 28 pixels apart, starting at x 48.
                widgets[1].drawText(graphics, String.valueOf(n + 1), x + 14, 28, 3, true);
                x += 28;
            }
            sprites[2].drawFrame(graphics, 83, 24, 42, 0, 0, 0);
            sprites[2].drawFrame(graphics, 84, 24, 42, 0, 0, 0);
            sprites[2].drawFrame(graphics, 85 + currentIndex, 84, 46, 0, 0, 0);
            sprites[2].drawFrame(graphics, 89, 37, 51, 0, 0, 0);
            int medal;
            // A stored value of 0 means nothing is drawn. A value v draws frame 89 + v.
            if ((medal = getTrackValue(currentIndex, selectedCell, 1) - 1) > -1) {
                sprites[2].drawFrame(graphics, medal + 90, 39, 50, 0, 0, 0);
            }
            int trackSlot = getChampionshipTrackSlot(currentIndex, selectedCell);
            int raceEvent = getChampionshipEvent(currentIndex, selectedCell);
            int category = trackEventTable[getTrackType(trackSlot)][raceEvent][0];
            widgets[2].setPalette(0);
            widgets[2].drawText(graphics, getText(category + 227), 219, 58, 3, true);
            int y = 86;
            sprites[2].drawFrame(graphics, 97, 52, 85, 0, 0, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(graphics, getText(553), 57, 90, 20, true);
            widgets[2].setPalette(0);
            widgets[2].drawText(graphics, raceTrackNames[playerCarRecord], 148, 90, 20, true);
            widgets[1].setPalette(0);
            widgets[1].drawText(graphics, getText(554), 57, 105, 20, true);
            widgets[2].setPalette(0);
            widgets[2].drawText(graphics, getText(getCarNameId(raceCarRecord)), 148, 105, 20, true);
            widgets[1].setPalette(0);
            widgets[1].drawText(graphics, getText(555), 122, 184, 20, true);
            widgets[1].measureText(getText(555), null);
            // the value goes right after the measured caption
            int valueX = Sprite.textWidth + 5;
            // Categories 1 and 8 show a rank string, category 5 a plain number, and every other
            // category a formatted time.
            if (raceEventTypes[playerCarRecord] != 1 && raceEventTypes[playerCarRecord] != 8) {
                if (raceEventTypes[playerCarRecord] == 5) {
                    widgets[1].drawText(graphics, String.valueOf(getTrackValue(currentIndex, selectedCell, 0)), valueX + 122, 184, 20, true);
                } else {
                    formatTime(getTrackValue(currentIndex, selectedCell, 0), true, true, false);
                    widgets[1].drawText(graphics, textBuffer.toString(), valueX + 122, 184, 20, true);
                }
            } else {
                int rank;
                if ((rank = getTrackValue(currentIndex, selectedCell, 1) - 1) > -1) {
                    // A rank value of r draws string 555 + r. A value of 0 falls through to string
                    // 558.
                    widgets[1].drawText(graphics, getText(rank + 556), valueX + 122, 184, 20, true);
                } else {
                    widgets[1].drawText(graphics, getText(558), valueX + 122, 184, 20, true);
                }
            }
            y += 38;
            int row = 0;
            while (row < 3) {
                sprites[2].drawFrame(graphics, 89, 82, y + 2, 0, 0, 0);
                sprites[2].drawFrame(graphics, row + 90, 84, y + 2, 0, 0, 0);
                widgets[1].setPalette(0);
                // For event types 1 and 8 only the first row is drawn before the loop stops.
                if (raceEventTypes[playerCarRecord] == 1 || raceEventTypes[playerCarRecord] == 8) {
                    widgets[1].drawText(graphics, getText(556), 140, y + 3, 20, true);
                    break;
                }
                if (raceEventTypes[playerCarRecord] == 5) {
                    widgets[1].drawText(graphics, String.valueOf(trackEventTable[raceTrackTypes[playerCarRecord]][raceEvents[playerCarRecord]][row + 1]), 140, y + 3, 20, true);
                } else {
                    // Shifting by 12 multiplies by 4096 before dividing by 1000, so a table value
                    // of 1000 becomes 4096. Table values above 524287 overflow the int shift.
                    formatTime((trackEventTable[raceTrackTypes[playerCarRecord]][raceEvents[playerCarRecord]][row + 1] << 12) / 1000, true, true, false);
                    widgets[1].drawText(graphics, textBuffer.toString(), 140, y + 3, 20, true);
                }
                y += 22;
                row++;
            }
            if (!button1Held) {
                sprites[13].drawFrame(graphics, 0, 0, MenuSizes.centerY - 20, 0, 0, 0);
            } else {
                int frameCount = sprites[13].getFrameCount(1);
                // The animation advances every second frame and wraps at the frame count of
                // sequence 1.
                int frame = GameCanvas.frameCounter / 2 % frameCount;
                sprites[13].drawAnimFrame(graphics, 0, frame, 0, MenuSizes.centerY - 20, 0, 0, 0);
            }
            if (!button2Held) {
                sprites[13].drawFrame(graphics, 1, 345, MenuSizes.centerY - 20, 0, 0, 0);
            } else {
                int frameCount = sprites[13].getFrameCount(1);
                int frame = GameCanvas.frameCounter / 2 % frameCount;
                sprites[13].drawAnimFrame(graphics, 1, frame, 345, MenuSizes.centerY - 20, 0, 0, 0);
            }
        }
    }

    private static void drawMyCars() {
        drawOverlay();
        drawHeading();
        drawMenuFrame(3, true);
        if (showingNotice) {
            widgets[1].setPalette(1);
            // Text wraps at 261 pixels. The same string is passed again to paint along with its
            // breaks.
            short[] lineBreaks = widgets[1].wrapText(getText(356), 261);
            widgets[1].drawWrappedText(graphics, getText(356), lineBreaks, 174, 120, 0, -1, 3, -1);
            return;
        }
        // Back is offered only when more than one entry counts.
        drawCarCard(countOwnedCars(true) > 1);
        drawPanel(200, 188, 190);
        drawStatsWide(40, 200, 125);
        sprites[2].drawFrame(graphics, 76, 149, 23, 0, 0, 0);
        formatNumber(getRecordField(nthOwnedCar(selectedCell, true), 9));
        widgets[2].setPalette(1);
        widgets[2].drawText(graphics, textBuffer.toString(), 170, 23, 20, true);
    }

    /**
     * Runs one state of the list screen, with the same state numbers as runChampionshipRaces.
     */
    private static void runChallengeGroupList(int currentState) {
        leftButtonX = 0;
        if (currentState == 0) {
            resetCells(challengeObjectives.length);
            setCellIndex(0);
            setHeading(352);
            setSoftKeys(-1, 2);
            fieldX = 0;
            dirty = true;
            initArrays();
            startTicker(548, 348);
            usesObjectiveCar = false;
        }
        if (currentState == 3) {
            savedCursors[25] = (short) selectedCell;
            challengeGroup = selectedCell;
            // The stage and objective screens read the group as chapter.
            chapter = selectedCell;
            pendingText = null;
        }
        if (currentState == 1) {
            handleCheatKeys();
            scrollTicker(0);
            if (handleNavigationKeysTimed(1, 7, 7, false, false, true)) {
                // Row 2 marks usesObjectiveCar before the next screen is pushed.
                if (selectedCell == 2) {
                    usesObjectiveCar = true;
                }
                push(26);
            } else if (fieldX != selectedCell) {
                pendingText = null;
                // Each row has its own help string, 548 + row.
                startTicker(548 + selectedCell, 348);
                fieldX = selectedCell;
            }
        }
        if (currentState == 2) {
            drawOverlay();
            drawHeading();
            drawMenuFrame(2, true);
            int y = 30;
            for (int n = 0; n < challengeObjectives.length; n++) {
                addTouchArea(78, y, 195, 40, 10, n,
                                     16, n, 7, n, true);
                // read the bounding box of frame 1
                int[] box = new int[4];
                // The box is read as x, y, width and height relative to the frame origin, so the
                // fill is offset from 78, y.
                sprites[10].getFrameBounds(1, 0, box, 0);
                sprites[10].drawFrame(graphics, 1, 78, y, 0, 0, 0);
                setColor(-2012936955);
                fillRect(graphics, 78 + box[0], y + box[1], box[2], box[3]);
                if (n == selectedCell) {
                    if (blinkOn) {
                        sprites[10].drawFrame(graphics, 0, 78, y, 0, 0, 0);
                    }
                    drawCursor(263, y + 50);
                }
                widgets[2].setPalette(0);
                // Each lane takes its label string id from challengeGroupNameIds at the same index.
                widgets[2].drawText(graphics, getText(challengeGroupNameIds[0 + n]), 173, y + 14, 17, true);
                // Rows are 57 pixels apart, starting at y 30.
                y += 57;
            }
            drawTicker(0, BoardSizes.footerWidth, 197);
        }
    }

    // phase 0: enter, 1: input, 2: draw, 3: leave
    private static void updateStageSelect(int phase) {
        // menuIndex is this screen's name for the list cursor, selectedCell.
        menuIndex = selectedCell;
        if (phase == 0) {
            resetCells(challengeStageCounts[chapter]);
            setCellIndex(0);
            setHeading(354);
            setSoftKeys(-1, 2);
            cursorVisible = true;
            listTop = 0;
            curIndex = 0;
            shiftTimeLeft = 0;
            shiftDirection = 0;
        }
        if (phase == 3) {
            setSoftKeys(-1, -1);
            // The stage choice is stored in slot 26 of savedCursors; the option screen stores its own
            // choice in slot 27.
            savedCursors[26] = (short) menuIndex;
            stage = menuIndex;
            // The dialog, the race and the completion chain read the stage as challengeStage, and
            // its span of the group as chosenChapter.
            challengeStage = stage;
            chosenChapter = findChapterOfStage(chapter, stage);
            // The stage kind is cached here because meetsRequirements and drawObjectiveList read
            // currentStageKind instead of looking it up again.
            currentStageKind = getStageKind(chapter, stage);
        }
        if (phase == 1) {
            int previous = menuIndex;
            tabClip = 0;
            // The rows' and arrows' touch areas are this frame's only ones.
            clearTouchAreas();
            for (int row = 0; row < 2; ++row) {
                addTouchArea(120, 40 + row * 70, 163, 68, 28, row, 29, row, 30, row, true);
            }
            addTouchArea(BoardSizes.centerX - 30, 1, 60, 40, 11, 0, 11, 0, 2, 0, false);
            addTouchArea(BoardSizes.centerX - 30, 180, 60, 40, 12, 0, 12, 0, 3, 0, false);
            if (shiftTimeLeft == 0) {
                // Confirming leads to the option screen only for a selectable stage kind.
                // Otherwise message 380 is shown before state 16.
                if (handleNavigationKeysTimed(1, 7, 7, false, false, isSelectableKind(getStageKind(chapter, menuIndex)))) {
                    if (isSelectableKind(getStageKind(chapter, menuIndex))) {
                        push(27);
                    } else {
                        setMessageText(380);
                        push(16);
                    }
                } else {
                    menuIndex = selectedCell;
                    shiftDirection = 0;
                    int key = GameCanvas.readKey();
                    if (key != 1 && key != 8) {
                        // The cursor moves between the two visible rows. Past the edge the list
                        // itself scrolls and wraps. shiftDirection bits 1 and 2 slide the cursor,
                        // and bits 4 and 8 slide the list, in the draw phase.
                        if (key == 2 || key == 14) {
                            if (curIndex < 1) {
                                ++curIndex;
                                shiftDirection |= 2;
                            } else {
                                listTop = (listTop + 1) % challengeStageCounts[chapter];
                                shiftDirection |= 8;
                            }
                        }
                    } else if (curIndex > 0) {
                        --curIndex;
                        shiftDirection |= 1;
                    } else {
                        // Adding the stage count before subtracting keeps the value non-negative,
                        // because Java's % keeps the sign of the left operand. With 5 stages and
                        // listTop 0 this gives (0 + 5 - 1) % 5 = 4. A chapter with zero stages
                        // would throw ArithmeticException here and at the other modulo steps.
                        listTop = (listTop + challengeStageCounts[chapter] - 1) % challengeStageCounts[chapter];
                        shiftDirection |= 4;
                    }
                    // The slide animation starts only when the selection changed during this pass,
                    // and it runs for shiftDuration units.
                    if (previous != menuIndex) {
                        shiftTimeLeft = shiftDuration;
                    }
                }
            } else if ((shiftTimeLeft -= (GameCanvas.frameMillis << 12) / 1000) < 0) {
                shiftTimeLeft = 0;
            }
        }
        if (phase == 2) {
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, true);
            byte stageCount = challengeStageCounts[chapter];
            // One row more than is visible is drawn, so that a row sliding in is already painted.
            // The clip set below is only rows - 1 rows tall, which hides the extra row.
            int rows = stageCount > 2 ? 2 : stageCount;
            ++rows;
            int listShiftY = 0;
            int cursorShift = 0;
            int firstRow = 0;
            // slide rows and cursor while a scroll animation is running
            if ((shiftDirection & 1) != 0) {
                // The remaining slide fraction scales the 70-pixel row height. Multiplying before
                // dividing keeps precision, so 70 * 614 / 1228 = 35 pixels halfway through. The
                // slide reaches 0 when it ends.
                cursorShift = 70 * shiftTimeLeft / shiftDuration;
            } else if ((shiftDirection & 2) != 0) {
                cursorShift = -70 * shiftTimeLeft / shiftDuration;
            } else if ((shiftDirection & 4) != 0) {
                listShiftY = -70 * shiftTimeLeft / shiftDuration;
            } else if ((shiftDirection & 8) != 0) {
                listShiftY = 70 * shiftTimeLeft / shiftDuration;
                // When the list scrolls forward, drawing starts one row above the top so that the
                // leaving row slides out instead of vanishing.
                firstRow = -1;
            }
            GameCanvas.graphics.setClip(0, 40, 348, 70 * (rows - 1));
            int y = 40 + firstRow * 70 + listShiftY;
            for (int row = firstRow; row < rows; ++row) {
                // Adding stageCount keeps the index non-negative when row is -1. With listTop 0
                // and 5 stages, row -1 maps to stage 4.
                int stageIdx = (listTop + stageCount + row) % stageCount;
                int[] bounds = new int[4];
                sprites[9].getFrameBounds(1, 0, bounds, 0);
                sprites[9].drawFrame(GameCanvas.graphics, 1, 120, y, 0, 0, 0);
                GameCanvas.setColor(-2012936955);
                sprites[9].drawFrame(GameCanvas.graphics, 2 + getStageKind(chapter, stageIdx), 50, y, 0, 0, 0);
                widgets[2].setPalette(0);
                String string = GameCanvas.getText(getStageNameId(chapter, stageIdx));
                widgets[2].drawText(GameCanvas.graphics, string, 200, y + 15, 17, true);
                int optionCount = getStageObjectiveCount(chapter, stageIdx);
                for (int option = 0; option < optionCount; ++option) {
                    // Option icons are right-aligned, 21 pixels apart, with the last one ending at
                    // x 281.
                    int iconOffset = (optionCount - option) * 21;
                    sprites[2].drawFrame(GameCanvas.graphics, 89, 281 - iconOffset, y + 42, 0, 0, 0);
                    int medal;
                    // A stored value of 0 or less means no medal. Medal frames start at 90, one
                    // after the empty frame 89, and are drawn over it.
                    if ((medal = getCellValue(chapter, stageIdx, option, 2) - 1) > -1) {
                        sprites[2].drawFrame(GameCanvas.graphics, medal + 90, 281 - iconOffset + 3, y + 42 - 1, 0, 0, 0);
                    }
                }
                y += 70;
            }
            int cursorY = 40 + curIndex * 70;
            if (boardflash) {
                sprites[9].drawFrame(GameCanvas.graphics, 0, 120, cursorY + cursorShift, 0, 0, 0);
            }
            drawCursor(275, cursorY + cursorShift + 30);
            // The full-screen clip is restored so that later drawing is not limited to the list
            // rows.
            GameCanvas.graphics.setClip(0, 0, 348, 240);
            int frames = sprites[15].getFrameCount(1);
            // The arrow animation advances one frame every two ticks of frameCounter and loops
            // over the sprite's frame count.
            int frame = GameCanvas.frameCounter / 2 % frames;
            sprites[15].drawAnimFrame(GameCanvas.graphics, 2, frame, BoardSizes.centerX, 21, 0, 0, 0);
            sprites[15].drawAnimFrame(GameCanvas.graphics, 3, frame, BoardSizes.centerX, 200, 0, 0, 0);
        }
    }

    private static void drawObjectiveList() {
        int option = menuIndex;
        int optionCount = getStageObjectiveCount(chapter, stage);
        drawOverlay();
        drawHeading();
        drawMenuFrame(2, true);
        sprites[2].drawFrame(GameCanvas.graphics, 96, 32, 20, 0, 0, 0);
        widgets[1].setPalette(3);
        String string = GameCanvas.getText(365);
        widgets[1].drawText(GameCanvas.graphics, string, 85, 26, 20, true);
        String string3 = GameCanvas.getText(getKindNameId(currentStageKind));
        widgets[1].drawText(GameCanvas.graphics, string3, 90, 41, 20, true);
        int goalTextId = getObjectiveField(chapter, stage, option, 9);
        String string5 = GameCanvas.getText(goalTextId);
        widgets[1].drawText(GameCanvas.graphics, string5, 90, 56, 20, true);
        widgets[1].setPalette(3);
        String string7 = GameCanvas.getText(366);
        widgets[1].drawText(GameCanvas.graphics, string7, 84, 91, 20, true);
        int y = 115;
        // With several options each gets a row, and the highlighted one uses the active sprite and
        // style. With a single option the track names from the slot arrays are listed instead.
        if (optionCount > 1) {
            for (int i = 0; i < optionCount; ++i) {
                if (sceneId != 14) {
                    addTouchArea(30, y, 280, 25, 10, i, 16, i, 7, i, true);
                }
                int type = getTrackType(getObjectiveTrackSlot(chapter, stage, i, 0));
                int eventIndex = getObjectiveEvent(chapter, stage, i, 0);
                int textRow = trackEventTable[type][eventIndex][4];
                if (i == option) {
                    sprites[7].drawFrame(GameCanvas.graphics, 3, 127, y - 1, 0, 0, 0);
                    widgets[2].setPalette(3);
                } else {
                    sprites[7].drawFrame(GameCanvas.graphics, 4, 127, y - 1, 0, 0, 0);
                    widgets[2].setPalette(1);
                }
                String string9 = GameCanvas.getText(trackNameIds[type][textRow]);
                widgets[2].drawText(GameCanvas.graphics, string9, 145, y, 20, true);
                sprites[2].drawFrame(GameCanvas.graphics, 89, 102, y, 0, 0, 0);
                int medal;
                if ((medal = getCellValue(chapter, stage, i, 2) - 1) > -1) {
                    sprites[2].drawFrame(GameCanvas.graphics, medal + 90, 105, y, 0, 0, 0);
                }
                y += 25;
            }
        } else {
            if (sceneId != 14) {
                addPressArea(30, 26, 280, 170, 1, 0);
            }
            for (int i = 0; i < getObjectiveRaceCount(chapter, stage, option); ++i) {
                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, raceTrackNames[i], 145, y, 20, true);
                y += 25;
            }
            sprites[2].drawFrame(GameCanvas.graphics, 89, 160, 93, 0, 0, 0);
            int medal;
            if ((medal = getCellValue(chapter, stage, option, 2) - 1) > -1) {
                sprites[2].drawFrame(GameCanvas.graphics, medal + 90, 163, 93, 0, 0, 0);
            }
        }
        widgets[1].setPalette(0);
        drawTicker(0, BoardSizes.footerWidth, 197);
        if (!skipRequirements) {
            drawHint();
        }
    }

    private static void drawHint() {
        // button3Held is cleared once the pressed frame has been drawn, so the pressed look lasts
        // one frame unless the flag is set again.
        if (!button3Held) {
            sprites[2].drawFrame(GameCanvas.graphics, 81, 0, 209, 0, 0, 0);
        } else {
            sprites[2].drawFrame(GameCanvas.graphics, 107, 0, 209, 0, 0, 0);
            button3Held = false;
        }
        widgets[1].setPalette(1);
        widgets[1].setPalette(0);
        String string = GameCanvas.getText(367);
        widgets[1].drawText(GameCanvas.graphics, string, 34, 219, 20, true);
    }

    private static boolean meetsRequirements(int carRecord) {
        int option = menuIndex;
        if (!isSelectableKind(currentStageKind)) {
            return false;
        }
        // Each option parameter is -1 when it sets no rule. The first unmet rule rejects the car.
        // Parameter 8 names one exact car, parameter 0 is a minimum, and the rest must match
        // exactly.
        int required = getObjectiveField(chapter, stage, option, 8);
        if (required != -1 && carRecord != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 0);
        if (required != -1 && getRecordField(carRecord, 2) < required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 1);
        if (required != -1 && getRecordField(carRecord, 3) != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 2);
        if (required != -1) {
            // the car needs at least one entry with a non-zero low nibble
            boolean hasUpgrade = false;
            // Index 0 is skipped because it holds the rank that updateOptionSelect reads as
            // selectedCarPaint. This check only tests presence; the value of parameter 2 itself is
            // never compared.
            for (int i = 1; i < carUpgradeStates[carRecord].length; ++i) {
                if ((carUpgradeStates[carRecord][i] & 0xF) == 0) continue;
                hasUpgrade = true;
                break;
            }
            if (!hasUpgrade) {
                return false;
            }
        }
        required = getObjectiveField(chapter, stage, option, 3);
        if (required != -1 && getRecordField(carRecord, 7) != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 4);
        if (required != -1 && getRecordField(carRecord, 8) != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 5);
        if (required != -1 && getRecordField(carRecord, 4) != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 6);
        if (required != -1 && getRecordField(carRecord, 5) != required) {
            return false;
        }
        required = getObjectiveField(chapter, stage, option, 7);
        if (required != -1 && getRecordField(carRecord, 6) != required) {
            return false;
        }
        return true;
    }

    private static String buildRewardText(int option, int amount) {
        int type = getTrackType(getObjectiveTrackSlot(chapter, stage, option, 0));
        int firstEvent = getObjectiveEvent(chapter, stage, option, 0);
        int eventType = trackEventTable[type][firstEvent][0];
        StringBuffer buffer = new StringBuffer();
        buffer.append("\\").append(3).append(GameCanvas.getText(627)).append(" ").append("\\").append(0).append(GameCanvas.getText(eventType + 227)).append("  ").append("\\").append(3).append(GameCanvas.getText(628)).append("\\").append(0).append(" ");
        for (int place = 0; place < rewardRates.length; ++place) {
            // textBuffer is one shared buffer that both format calls overwrite. It must be
            // appended right after each call.
            formatOrdinal(place);
            buffer.append(textBuffer.toString()).append(GameCanvas.getText(634));
            // Multiplying before dividing keeps small amounts from truncating to zero. An amount
            // of 50 gives 50, 40 and 30 for the three rates.
            formatNumber(amount * rewardRates[place] / rewardRates[0]);
            buffer.append(textBuffer.toString()).append("; ");
        }
        return buffer.toString();
    }

    // phase 0: enter, 1: input, 2: draw, 3: leave
    private static void updateOptionSelect(int phase) {
        tabClip = 0;
        // This touch area is added in every phase, before the phase checks.
        addPressArea(0, 210, 40, 40, 24, 0);
        // menuIndex is this screen's name for the list cursor, selectedCell, and selectedCarRecord for the
        // current car, careerCar.
        menuIndex = selectedCell;
        if (phase == 0) {
            resetCells(getStageObjectiveCount(chapter, stage));
            setCellIndex(0);
            menuIndex = selectedCell;
            selectedCarRecord = careerCar;
            setHeading(355);
            setSoftKeys(-1, 2);
            cursorVisible = true;
            int reward = getObjectiveField(chapter, stage, menuIndex, 10);
            startTickerText(buildRewardText(menuIndex, reward), 348);
        }
        if (phase == 3) {
            setSoftKeys(-1, -1);
            savedCursors[27] = (short) menuIndex;
            returnSceneId = 27;
            // gameMode and cursorBackup carry the choice into the next state; infoText is
            // dropped so it is not drawn there.
            challengeObjective = menuIndex;
            gameMode = 2;
            cursorBackup = storedCursor;
            infoText = null;
        }
        if (phase == 1) {
            int previous = menuIndex;
            pollCheatKeys(0);
            scrollTicker(0);
            boolean eligible = meetsRequirements(selectedCarRecord);
            // An ineligible car passes a different key set to the confirm check. skipRequirements
            // still lets the selection through to state 14.
            int confirmKeys = eligible ? 7 : 5;
            boolean confirmAllowed = eligible | skipRequirements;
            if (handleNavigationKeys(1, 7, confirmKeys)) {
                if (!confirmAllowed) {
                    int qualifyingCarFound = 0;
                    // When the chosen car fails, every owned car is scanned to pick the message.
                    // Message 376 is shown when some other car would qualify, and 375 when none
                    // does.
                    for (int ownedIndex = 0; ownedIndex < countOwnedCars(true); ++ownedIndex) {
                        if (!meetsRequirements(nthOwnedCar(ownedIndex, true))) continue;
                        qualifyingCarFound = 1;
                        break;
                    }
                    if (qualifyingCarFound != 0) {
                        setMessageText(376);
                        push(16);
                    } else {
                        setMessageText(375);
                        push(16);
                    }
                } else {
                    push(14);
                }
            } else {
                menuIndex = selectedCell;
                int option = menuIndex;
                setSeriesRaceCount(getObjectiveRaceCount(chapter, stage, option));
                // The slot arrays are refilled on every input pass from the highlighted option.
                // drawObjectiveList reads raceTrackNames from them in the draw phase.
                for (int seriesRace = 0; seriesRace < seriesRaceCount; ++seriesRace) {
                    raceTrackSlots[seriesRace] = (byte) getObjectiveTrackSlot(chapter, stage, option, seriesRace);
                    raceTrackTypes[seriesRace] = (byte) getTrackType(raceTrackSlots[seriesRace]);
                    raceEvents[seriesRace] = (byte) getObjectiveEvent(chapter, stage, option, seriesRace);
                    raceMapFrames[seriesRace] = (byte) getTrackMapFrame(raceTrackSlots[seriesRace]);
                    raceIconFrames[seriesRace] = (byte) getTrackIconFrame(raceTrackSlots[seriesRace]);
                    raceEventTypes[seriesRace] = (byte) trackEventTable[raceTrackTypes[seriesRace]][raceEvents[seriesRace]][0];
                    // The text row infoRow and the stat tables are both slot seriesRace's. The labels left after
                    // the loop are the last slot's.
                    int infoRow = trackEventTable[raceTrackTypes[seriesRace]][raceEvents[seriesRace]][4];
                    raceTrackNames[seriesRace] = GameCanvas.getText(trackNameIds[raceTrackTypes[seriesRace]][infoRow]);
                    firstStatCaption = GameCanvas.getText(262);
                    firstStatText = GameCanvas.getText(firstStatTextIds[raceTrackTypes[seriesRace]][infoRow]);
                    secondStatCaption = GameCanvas.getText(263);
                    secondStatText = GameCanvas.getText(secondStatTextIds[raceTrackTypes[seriesRace]][infoRow]);
                    thirdStatCaption = GameCanvas.getText(264);
                    thirdStatText = String.valueOf(thirdStatValues[raceTrackTypes[seriesRace]][infoRow]);
                    recordCaption = GameCanvas.getText(265);
                    GameCanvas.getText(266);
                }
                activeUnit = selectedCarRecord;
                selectedCarPaint = carUpgradeStates[selectedCarRecord][0];
                // The reward text is rebuilt only when the highlighted option changed. Phase 0
                // builds it for the first option.
                if (menuIndex != previous) {
                    int reward = getObjectiveField(chapter, stage, menuIndex, 10);
                    startTickerText(buildRewardText(menuIndex, reward), 348);
                }
                if (!skipRequirements && GameCanvas.readKey() == 16) {
                    push(20);
                }
            }
        }
        if (phase == 2) {
            drawObjectiveList();
        }
    }

	// Entry key: 0 = init, 1 = input, 3 = exit, 2 = paint
	private static void runTuningCategories(int screenPhase) {
		touchAreaCount = 0;

		button1OffsetY = 117;
		button1OffsetX = 179;
		rightButtonX = 266;
		button2OffsetX = 179;

		addTouchArea(117, 179, 40, 40, 13, 0, 13, 0, 4, 0, false);
		addTouchArea(266, 179, 40, 40, 14, 0, 14, 0, 5, 0, false);
		addPressArea(164, 176, 80, 60, 1, 0);

		switch(screenPhase) {
			case 0: // init
				resetCells(upgradeItems.length);
				setCellIndex(0);
				setHeading(351);
				setSoftKeys(1, 2);
				dirty = true;
				tuningCategory = selectedCell;
				previousItem = currentItem = careerCar;
				previousValue = currentValue = carUpgradeStates[currentItem][0];
				break;
			case 1: // update
				if(handleNavigationKeysWrap(1, 7, 7, true)) {
					push(29);
				}
				break;
			case 3: // select
				// On exit the cursor is stored in savedCursors[28] and also kept in tuningCategory.
				savedCursors[28] = (short)selectedCell;
				tuningCategory = selectedCell;
				// Scene 29 reads the category as upgradeCategory.
				upgradeCategory = tuningCategory;
				break;
			case 2: // draw
				drawOverlay();
				drawHeading();
				drawMenuFrame(4, true);
				sprites[3].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
				drawCarCard(false);
				drawStatsCompact(207, 207, 71, true);

				for(int slot = 0; slot < 3; ++slot) {
					// The three slots wrap around the table, with the selected entry in slot 0.
					// For example, with 7 entries and selectedCell 6, the slots show 6, 0 and 1.
					int entry = (slot + selectedCell) % upgradeItems.length;
					if(slot == 0) {
						sprites[16].drawFrame(graphics, entry + 36, 164, 176, 0, 0, 0);
						widgets[1].setPalette(1);
						widgets[1].drawText(graphics, GameCanvas.getText(getUpgradeCategoryNameId(entry + 0)), 7, 193, 6, true);
					} else {
						sprites[16].drawFrame(graphics, entry + 43, 176 + (slot << 5), 190, 0, 0, 0);
					}
				}

				int frameCount;
				int frame;
				if(!button1Held) {
					sprites[13].drawFrame(graphics, 0, 117, 179, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					// Button animation advances one frame every two ticks and loops over the frame
					// count.
					frame = (GameCanvas.frameCounter / 2) % frameCount;
					sprites[13].drawAnimFrame(graphics, 0, frame, 117, 179, 0, 0, 0);
				}

				if(!button2Held) {
					sprites[13].drawFrame(graphics, 1, 306, 179, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (GameCanvas.frameCounter / 2) % frameCount;
					sprites[13].drawAnimFrame(graphics, 1, frame, 306, 179, 0, 0, 0);
				}
				break;
		}
	}

	private static void drawTuningItems() {
		drawOverlay();
		drawHeading();
		drawMenuFrame(4, true);
		sprites[3].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
		drawCarCard(false);

		int frameCount;
		int frame;
		if(compactView) {
			drawStatsCompact(207, 207, 71, true);

			int count;
			// At most 4 tiles are shown, starting at index swatchWindowStart.
			if((count = getCarColorCount(currentItem)) > 4) {
				count = 4;
			}

			for(int i = 0; i < count; ++i) {
				addTouchArea(90 + i * 40 - 17, 175, 35, 35, 10, swatchWindowStart + i, 16, swatchWindowStart + i, 7, swatchWindowStart + i, true);
				sprites[2].drawFrame(graphics, 19 + getCarColorSwatch(currentItem, swatchWindowStart + i), 90 + i * 40, 192, 0, 0, 0);
				if(swatchWindowStart + i == selectedCell) {
					sprites[2].drawFrame(graphics, 39, 90 + i * 40, 192, 0, 0, 0);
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
					addTouchArea(90 + (count - 1) * 40 + 70 - 40, 180, 40, 40, 14, 0, 14, 0, 5, 0, false);
					addTouchArea(20, 180, 40, 40, 13, 0, 13, 0, 4, 0, false);
				}

				if(!button1Held) {
					sprites[13].drawFrame(graphics, 0, 20, 180, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (GameCanvas.frameCounter / 2) % frameCount;
					sprites[13].drawAnimFrame(graphics, 0, frame, 20, 180, 0, 0, 0);
				}

				if(!button2Held) {
					sprites[13].drawFrame(graphics, 1, 90 + (count - 1) * 40 + 70, 180, 0, 0, 0);
				} else {
					frameCount = sprites[13].getFrameCount(1);
					frame = (GameCanvas.frameCounter / 2) % frameCount;
					sprites[13].drawAnimFrame(graphics, 1, frame, 90 + (count - 1) * 40 + 70, 180, 0, 0, 0);
				}
			}
		} else {
			int previewAccelerationBonus = sumUpgradeBonus(currentItem, 0, tuningCategory, selectedCell);
			int previewTopSpeedBonus = sumUpgradeBonus(currentItem, 3, tuningCategory, selectedCell);
			drawStatBlock(207, 207, 71, previewAccelerationBonus, previewTopSpeedBonus, true);

			int count = getUpgradeItemCount(tuningCategory);
			for(int i = 0; i < count; ++i) {
				// Records rotate so the cursor's record is first. When count is 0, the loop does
				// not run and no modulo happens.
				int record = (i + selectedCell) % count;
				if(i == 0) {
					addPressArea(136 + i * 48, 166, 80, 60, 1, 0);
					// There are three frames per tuningCategory group, and tuningCategory starts at 1. For
					// example, tuningCategory 2 with record 1 gives large frame 4 and small frame 22.
					sprites[16].drawFrame(graphics, 0 + (tuningCategory - 1) * 3 + record, 136, 166, 0, 0, 0);
					widgets[1].setPalette(1);
					widgets[1].drawText(graphics, GameCanvas.getText(record + 370), 47, 198, 3, true);
				} else {
					sprites[16].drawFrame(graphics, 18 + (tuningCategory - 1) * 3 + record, 158 + i * 48, 180, 0, 0, 0);
				}

				if(hasFlag(currentItem, tuningCategory, record)) {
					sprites[2].drawFrame(graphics, 95, 158 + i * 48 + 34, 199, 0, 0, 0);
				}
			}

			button1OffsetY = 100;
			button1OffsetX = 178;
			rightButtonX = 290;
			button2OffsetX = 178;
			if(sceneId != 13) {
				addTouchArea(100, 178, 40, 40, 13, 0, 13, 0, 4, 0, false);
				addTouchArea(290, 178, 40, 40, 14, 0, 14, 0, 5, 0, false);
			}

			if(!button1Held) {
				sprites[13].drawFrame(graphics, 0, 100, 178, 0, 0, 0);
			} else {
				frameCount = sprites[13].getFrameCount(1);
				frame = (GameCanvas.frameCounter / 2) % frameCount;
				sprites[13].drawAnimFrame(graphics, 0, frame, 100, 178, 0, 0, 0);
			}

			if(!button2Held) {
				sprites[13].drawFrame(graphics, 1, 330, 178, 0, 0, 0);
			} else {
				frameCount = sprites[13].getFrameCount(1);
				frame = (GameCanvas.frameCounter / 2) % frameCount;
				sprites[13].drawAnimFrame(graphics, 1, frame, 330, 178, 0, 0, 0);
			}
		}

		// Compact view always shows record 0; otherwise it shows the cursor's record.
		int price = compactView ? getUpgradeItemPrice(tuningCategory, 0) : getUpgradeItemPrice(tuningCategory, selectedCell);
		sprites[2].drawFrame(graphics, 76, 146, 140, 0, 0, 0);
		formatNumber(price);
		widgets[2].setPalette(1);
		widgets[2].drawText(graphics, textBuffer.toString(), 166, 140, 20, true);
	}

	// Entry key: 0 = init, 1 = input, 3 = exit, 2 = paint
	private static void updateOptionsMenu(int state) {
		if(state == 0) {
			// The fourth row appears only when hasSaved is set. optionTextIds has exactly 4 ids, so
			// optionRowCount must not exceed 4.
			optionRowCount = hasSaved ? 4 : 3;
			resetCells(optionRowCount);
			setCellIndex(savedCursors[30]);
			setHeading(58);
			setSoftKeys(-1, 2);
			dirty = true;
			touchAreaCount = 0;
			int[] bounds = new int[4];
			sprites[2].getFrameBounds(79, 0, bounds, 0);
			int count = optionRowCount;
			// Rows split the panel height evenly. For example, a height of 120 with 4 rows gives
			// 30 each.
			int rowHeight = bounds[3] / count;
			int top = 107 + bounds[1];

			for(int i = 0; i < count; ++i) {
				addTouchArea(60, top + i * rowHeight, 228, rowHeight, 10, i, 16, i, 7, i, true);
			}
		}

		if(state == 3) {
			saveCareerSettings();
			mainMenuReturnRow = 3;
		}

		boolean onFirstRow;
		if(state == 1) {
			onFirstRow = selectedCell == 0;
			if(handleNavigationKeysSimple(1, -1, 7, 7, false, onFirstRow)) {
				switch(selectedCell) {
					case 0 :
						// Bit 1 is set to the inverse of its current state, then the branch
						// follows the new value.
						setSoundEnabled(!isSoundEnabled(1), 1);
						if(isSoundEnabled(1)) {
							playSound(1, 13, false, 0);

							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
						} else {
							SoundManager.stopAll();

							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
						}
						break;
					case 1 :
						racingLineOn = !racingLineOn;
						break;
					case 2 :
						speedAlertsOn = !speedAlertsOn;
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
		drawOverlay();
		drawHeading();
		sprites[5].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
		drawMenuFrame(2, false);
		int[] bounds = new int[4];
		sprites[2].getFrameBounds(79, 0, bounds, 0);
		int count = optionRowCount;
		int rowHeight = bounds[3] / count;
		int left = 174 + bounds[0];  // get the x coordinate
		int top = 107 + bounds[1];  // get the y coordinate

		// Paint options texts
		for(int i = 0; i < count; ++i) {

			// Unselected option
			if(i != selectedCell) {
				widgets[1].setPalette(1);
				sprites[7].drawFrame(graphics, 0, left, i * rowHeight + top + (rowHeight >> 1), 0, 0, 0);
			}
			// Selected option
			else {
				widgets[1].setPalette(0);
				sprites[7].drawFrame(graphics, 2, left, i * rowHeight + top + (rowHeight >> 1), 0, 0, 0);
			}
			// Options names
			widgets[1].drawText(graphics, GameCanvas.getText(optionTextIds[i]), 60 + 8, top + i * rowHeight + (rowHeight >> 1) + 8, 6, true);
			switch(i) {
				case 0 :
					widgets[1].drawText(graphics, GameCanvas.getText(isSoundEnabled(1) ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
					break;
				case 1 :
					widgets[1].drawText(graphics, GameCanvas.getText(racingLineOn ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
					break;
				case 2 :
					widgets[1].drawText(graphics, GameCanvas.getText(speedAlertsOn ? 29 : 30), 270 + 10, top + i * rowHeight + (rowHeight >> 1) + 8, 10, true);
			}
		}
	}

	private static void runCredits(int state) {
		// Entry key can be one of the following
		// 0 = init
		// 1 = input
		// 3 = exit
		// 2 = paint
		int index;
		touchAreaCount = 0;
		if(state == 0) {
			resetCells(1);
			setCellIndex(0);
			setHeading(94);
			setSoftKeys(-1, 2);
			dirty = true;
			// The scroll starts at the layout loop's lower limit, so the first credit line
			// enters from the bottom edge and 418 is the first string shown.
			creditsScrollY = ButtonSizes.creditsHeight + 40;
			creditsFirstLine = 418;

			// A missing or empty version property falls back to "0.0.0", so the version line
			// always has text.
			if((appVersion = GloftREDR.instance.getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0)
				appVersion = "0.0.0";
		}

		if(state == 3) {
			mainMenuReturnRow = 5;
		}

		// Each input tick scrolls up 1 pixel, or 3 while key 2 or 14 is held. Keys 5 and 11 hold
		// the scroll still. Nothing scrolls when the navigation keys consumed the input.
		if(state == 1 && !handleNavigationKeys(1, 5, 5)) {
			if(!isKeyDown(2) && !isKeyDown(14)) {
				if(!isKeyDown(5) && !isKeyDown(11)) {
					--creditsScrollY;
				}
			} else {
				creditsScrollY -= 3;
			}

		}

		boolean redraw;
		if(state == 2 && (redraw = dirty | fullRedraw)) {
			drawOverlay();
			drawHeading();
			drawMenuFrame(2, false);
			int lineY = creditsScrollY;
			int stringId = creditsFirstLine;
			int firstHeight = 0;
			clipScreenRect(0, 40, 348, ButtonSizes.creditsHeight);

			// Only strings whose top still lies above the lower edge are laid out, and never past
			// string 547.
			while(lineY <= ButtonSizes.creditsHeight + 40 && stringId <= 547) {
				int extraSpace = 0;
				String text;
				if(stringId == 418) {
					text = GameCanvas.getText(stringId);
				} else if(stringId == 419) {
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(GameCanvas.getText(stringId));
					textBuffer.append(' ');
					textBuffer.append(appVersion);
					text = textBuffer.toString();
					widgets[2].measureText(text, null);
					extraSpace = widgets[2].getLineHeight();
				} else if(stringId >= 420 && stringId <= 422) {
					text = GameCanvas.getText(stringId);
					widgets[2].measureText(text, null);
					extraSpace = widgets[2].getLineHeight();

					// No gap is added before the next line when that line is one of the titleBlockNoGapIds
					// entries, so 420 to 422 stay together as one block.
					for(index = titleBlockNoGapIds.length - 1; index >= 0; --index) {
						if(stringId + 1 == titleBlockNoGapIds[index]) {
							extraSpace = 0;
						}
					}
				} else {
					// A missing string is skipped without taking up space, so gaps in the id range
					// are allowed.
					if((text = GameCanvas.getText(stringId)) == null) {
						++stringId;
						continue;
					}

					widgets[2].measureText(text, null);
					extraSpace = widgets[2].getLineHeight();

					for(index = creditsNoGapIds.length - 1; index >= 0; --index) {
						if(stringId + 1 == creditsNoGapIds[index] && GameCanvas.getText(stringId + 1) != null) {
							extraSpace = 0;
						}
					}
				}

				// A null text for ids 418 to 422 ends the paint pass early, before the top-entry
				// check below.
				if(text == null) {
					return;
				}

				widgets[2].setPalette(1);

				short[] wrapInfo = widgets[2].wrapText(text, 218);
				widgets[2].drawWrappedText(graphics, text, wrapInfo, 174, lineY, 0, 0xFFFFFFFF, 17, 0xFFFFFFFF);
				widgets[2].measureText(text, null);
				int lines = 1;
				// Lines are counted only when the widest glyph run exceeds the 218 wrap width;
				// otherwise every entry counts as one line.
				if(Sprite.textWidth > 218) {
					String wrapped = widgets[2].splitLines(text, 218);
					int newline = wrapped.indexOf('\n');

					while(newline != -1) {
						newline = wrapped.indexOf('\n', newline + 1);
						++lines;
					}
				}

				lineY += lines * (widgets[2].getLineHeight() + widgets[2].getSpacing()) + extraSpace;
				// Only the top entry's height is kept, because the scroll-off check below needs
				// it.
				if(stringId == creditsFirstLine) {
					firstHeight = lines * (widgets[2].getLineHeight() + widgets[2].getSpacing()) + extraSpace;
				}

				++stringId;
			}

			clipScreenRect(0, 0, 348, 240);
			// Once the top entry has moved fully above y = 40, it is dropped: creditsFirstLine moves to
			// the next string and creditsScrollY grows by the dropped height, so the rest do not jump.
			// For example, creditsScrollY -30 with firstHeight 20 gives -10 < 40, so creditsScrollY becomes
			// -10 + 20 = 10.
			if(creditsScrollY + firstHeight < 40) {
				creditsScrollY += firstHeight;
				++creditsFirstLine;
				// Past the last credit string (547) the scroll restarts from the bottom with
				// string 418.
				if(creditsFirstLine > 547) {
					creditsScrollY = ButtonSizes.creditsHeight + 40;
					creditsFirstLine = 418;
				}
			}

		}

	}

    // Main menu: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private static void runPauseMenu(int state)
    {
        // Any throwable, including the checked one from Thread.sleep, is passed to rethrow and
        // what that returns is thrown, so this method declares nothing.
        try
        {
            // The six touch rows are rebuilt on every call, whatever the state. Rows sit 25 px
            // apart (30 - 5), so row 5 starts at y 179.
            touchAreaCount = 0;
            // The menu helpers move selectedCell; this menu reads the row as selectedIndex.
            selectedIndex = selectedCell;
            for (int i = 0; i < 6; i++)
            {
                addTouchArea(58, 54 + i * 30 + i * -5, 228, 15, 10, i, 16, i, 7, i, true);
            }

            if (state == 0)
            {
                setDialogTitle(0, -1);
                setPageItems(1, pauseMenuItems);
                resetCells(6);
                setCellIndex(0);
                backgroundId = peekStack(sceneStackDepth - 1);
                // The dialogs this menu opens (7, 8, 9, 35) draw the race behind them by
                // pausedSceneId: the live countdown for 46, the paused race otherwise.
                pausedSceneId = backgroundId;
                setSoftKeys(-1, -1);
                needsRedraw = true;
                stopSound(0);
                // Music 1 is started only when its status is 10.
                if (soundOnChannel(1) == 10)
                {
                    stopSound(1);
                }
                menuDelay = 6;
            }

            // Leaving for state 47 outside a game clears menuActive.
            if (state == 3 && nextState == 47 && !inGame)
            {
                menuActive = false;
            }

            if (state == 1)
            {
                // Restarts the menu music whenever it has stopped, with a 5 ms pause after the
                // call.
                if (isSoundPlaying(0))
                {
                    stopSound(0);
                    Thread.sleep(5L);
                }

                // Pending input uses up this update: no menu selection is handled and the screen
                // is redrawn.
                if (handleCheatKeys())
                {
                    needsRedraw = true;
                    return;
                }

                if (handleNavigationKeys(1, 7, 7))
                {
                    // Entry 0 always starts a new game, so its -1 target is never used. Any other
                    // -1 target leaves the mode unchanged.
                    if (selectedIndex == 0)
                    {
                        pop();
                    }
                    else if (pauseMenuTargets[selectedIndex] != -1)
                    {
                        push(pauseMenuTargets[selectedIndex]);
                    }
                }
            }

            if (state == 2 && (needsRedraw | GameCanvas.fullRedraw))
            {
                switch (backgroundId)
                {
                case 46:
                    drawCountdownScreen();
                    break;
                default:
                    drawRaceScreen();
                    break;
                }

                int selected = selectedIndex;
                drawFrameBox(174, 120);
                drawCenteredLabel(174, 120);

                if (sprites[5] != null)
                {
                    drawMenuFrame(5, false);
                }

                int[] rect = new int[4];
                sprites[4].getFrameBounds(frameIndex, 0, rect, 0);
                int count = menuItems.length;
                // Integer division: a 150 px area with 6 items gives 25 px rows, and any remainder
                // is left below the last row.
                int rowHeight = rect[3] / count;
                int left = 174 + rect[0];
                int top = 120 + rect[1];
                // rect now holds the text area used for the labels below
                sprites[4].getFrameBounds(frameIndex, 1, rect, 0);
                for (int i = 0; i < count; i++)
                {
                    if (i == selected)
                    {
                        sprites[7].drawFrame(GameCanvas.graphics, 2, left, top + 3 + i * rowHeight, 0, 0, 0);
                    }
                    else
                    {
                        sprites[7].drawFrame(GameCanvas.graphics, 0, left, top + 3 + i * rowHeight, 0, 0, 0);
                    }

                    int textX = 174 + rect[0];
                    // Centres the label in its row, one pixel higher.
                    int textY = top + i * rowHeight + (rowHeight >> 1) - 1;
                    String label = GameCanvas.getText(menuItems[i]);
                    // long labels use the smaller font
                    if (label.length() > 20)
                    {
                        if (i == selected)
                        {
                            widgets[2].setPalette(0);
                        }
                        else
                        {
                            widgets[2].setPalette(1);
                        }
                        widgets[2].drawText(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                    else if (i == selected)
                    {
                        widgets[1].setPalette(0);
                        widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                    else
                    {
                        widgets[1].setPalette(1);
                        widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), textX, textY, 3, true);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    // Options menu: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private static void runPauseOptions(int state)
    {
        // Touch areas here are added only in the paint loop, so they match the drawn rows and
        // exist only after a paint pass.
        touchAreaCount = 0;
        // The menu helpers move selectedCell; this menu reads the row as selectedIndex.
        selectedIndex = selectedCell;
        if (state == 0)
        {
            setDialogTitle(2, -1);
            setPageItems(5, optionsMenuItems);
            resetCells(4);
            setCellIndex(0);
            setSoftKeys(1, 2);
            needsRedraw = true;
        }

        if (state == 3)
        {
            // Options are saved each time the screen is left.
            saveCareerSettings();
        }

        if (state == 1 && handleNavigationKeysSimple(1, -1, 7, 7, false, selectedIndex == 0))
        {
            switch (selectedIndex)
            {
            case 0:
                setSoundEnabled(!isSoundEnabled(1), 1);
                // Turning option 1 off stops every sound. Turning it on plays effect 13 as
                // feedback.
                if (!isSoundEnabled(1))
                {
                    SoundManager.stopAll();
                    break;
                }
                playSound(1, 13, false, 0);
                break;
            case 1:
                // Difficulty can only change outside a game and when the race's event type is
                // not 7. The value is hidden under the same conditions.
                if (!inGame)
                {
                    if (raceEventTypes[currentIndex] != 7)
                    {
                        cycleDifficulty();
                    }
                }
                break;
            case 2:
                proHandling = !proHandling;
                break;
            case 3:
                driftEnabled = !driftEnabled;
                break;
            default:
                break;
            }
        }

        if (state == 2 && (needsRedraw | GameCanvas.fullRedraw))
        {
            switch (backgroundId)
            {
            case 46:
                drawCountdownScreen();
                break;
            default:
                drawRaceScreen();
                break;
            }
            drawFrameBox(174, 120);
            drawCenteredLabel(174, 120);
            int[] bounds = new int[4];
            sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
            int items = menuItems.length;
            int itemHeight = bounds[3] / items;
            int width = bounds[2];
            int left = 174 + bounds[0];
            int top = 120 + bounds[1];
            sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);
            for (int i = 0; i < items; i++)
            {
                if (i == selectedIndex)
                {
                    sprites[7].drawFrame(GameCanvas.graphics, 2, left, top + 7 + i * itemHeight, 0, 0, 0);
                    widgets[1].setPalette(0);
                }
                else
                {
                    sprites[7].drawFrame(GameCanvas.graphics, 0, left, top + 7 + i * itemHeight, 0, 0, 0);
                    widgets[1].setPalette(1);
                }
                int rowY = top + i * itemHeight + (itemHeight >> 1);
                // Labels are drawn from x 84 and values at x 244. Text ids 85 and 86 are the
                // on/off pair for each toggle.
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(menuItems[i]), 84, rowY, 6, true);
                switch (i)
                {
                case 0:
                    widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(isSoundEnabled(1) ? 85 : 86), 244, rowY, 3, true);
                    break;
                case 1:
                    if (!inGame)
                    {
                        if (raceEventTypes[currentIndex] != 7)
                        {
                            // Difficulty 0, 1 and 2 map to text 135, 134 and 136; any other value
                            // draws nothing.
                            switch (difficulty)
                            {
                            case 0:
                                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(135), 244, rowY, 3, true);
                                break;
                            case 1:
                                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(134), 244, rowY, 3, true);
                                break;
                            case 2:
                                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(136), 244, rowY, 3, true);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(proHandling ? 85 : 86), 244, rowY, 3, true);
                    break;
                case 3:
                    widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(driftEnabled ? 85 : 86), 244, rowY, 3, true);
                    break;
                default:
                    break;
                }
                addTouchArea(left, top + i * itemHeight, width, itemHeight, 10, i, 16, i, 7, i, true);
            }
        }
    }

    // Writes the place number and its suffix text into the text buffer
    private static void formatOrdinal(int place)
    {
        // The buffer is cleared first, so anything in it before is lost.
        textBuffer.delete(0, textBuffer.length());
        // place is zero-based: place 0 writes "1" followed by text 95. Places above 2, and
        // negative ones, all take text 98.
        textBuffer.append(place + 1);
        switch (place)
        {
        case 0:
            textBuffer.append(GameCanvas.getText(95));
            return;

        case 1:
            textBuffer.append(GameCanvas.getText(96));
            return;

        case 2:
            textBuffer.append(GameCanvas.getText(97));
            return;

        default:
            textBuffer.append(GameCanvas.getText(98));
            return;
        }
    }

    // Level result screen with the score counting up
    private static void levelResultState(int event)
    {
        // This screen's names for the challenge group and stage just completed, the visited
        // flags, the flags markEventWon sets (stageRewardPending: the stage's chapter is complete, unlockNoticePending:
        // something unlocked), the scene the race returns to and the money.
        int chapterIndex = challengeGroup;
        int levelIndex = challengeStage;
        byte[] visitedFlags = careerExtraBytes;
        boolean stageResultPending = stageRewardPending;
        boolean bonusPending = unlockNoticePending;
        int returnState = returnSceneId;
        int targetScore = careerMoney;
        if (event == 0)
        {
            setHeading(573);
            setSoftKeys(-1, -1);
            needsRedraw = true;
            // The count-up starts from the score held before this level's points.
            startScore = careerMoney;
            displayedScore = startScore;
            addMoney(getLevelScore(chapterIndex, levelIndex, 0));
            // The visited flag is set and the pending flag cleared before saveCareer, so the
            // saved progress already holds this level as done.
            visitedFlags[firstStageOfGroup(chapterIndex) + levelIndex] = 1;
            levelRewardPending = false;
            saveCareer();
            revealTimer = 0;
        }
        if (event == 3)
        {
            // On leaving, the next result screen counts up from the score reached here.
            startScore = targetScore;
        }
        if (event == 1)
        {
            int key = GameCanvas.readKey();
            if (revealTimer < revealStep3)
            {
                // With frameMillis in milliseconds, one second adds 4096 here, so the three rows
                // appear after 0.5, 1 and 1.5 seconds; a 50 ms frame adds 204.
                revealTimer += (GameCanvas.frameMillis << 12) / 1000;
            }

            if (displayedScore < targetScore)
            {
                needsRedraw = true;
                // Because && short-circuits, the score only counts up once the third row is
                // showing. Each step is a fiftieth of the gain (a gain of 1000 rises by 20 per
                // update), and any overshoot is clamped to targetScore.
                if (revealTimer >= revealStep3 && (displayedScore += (targetScore - startScore) / 50) > targetScore)
                {
                    displayedScore = targetScore;
                }

                // Keys 18, 11 or 5 skip the reveal and the count-up in one press; the same keys
                // leave the screen only on a later update, once the score has caught up.
                if (key == 18 || key == 11 || key == 5)
                {
                    revealTimer = revealStep3;
                    displayedScore = targetScore;
                }
            }
            else if (key == 18 || key == 11 || key == 5)
            {
                // The pending results are shown in a fixed order: stage result, then bonus, then
                // back to returnState.
                if (stageResultPending)
                {
                    push(38);
                }
                else if (bonusPending)
                {
                    push(42);
                }
                else
                {
                    pushUnique(returnState);
                }
            }
        }

        if (event == 2 && (needsRedraw | GameCanvas.fullRedraw))
        {
            needsRedraw = false;
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 103, 60, 20, 0, 0, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(86), 172, 23, 17, true);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(GameCanvas.getText(getStageNameId(chapterIndex, levelIndex)));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(578));
            widgets[1].setPalette(0);
            short[] lines = widgets[1].wrapText(textBuffer.toString(), 140);
            // The line spacing is only for this block; resetStyle restores the font afterwards.
            widgets[1].lineSpacing = 4;
            widgets[1].drawWrappedText(GameCanvas.graphics, textBuffer.toString(), lines, 174, 94, 0, -1, 3, -1);
            widgets[1].resetLayout();

            if (revealTimer >= revealStep1)
            {
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(631), 109, 153, 20, true);
                formatNumber(startScore);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 242, 153, 24, true);
                // measureText leaves the width in Sprite.textWidth, so it must run right after the
                // number is formatted. The icon then sits 20 px left of the number, which is
                // right-aligned at x 242.
                widgets[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.textWidth + 20;
                sprites[2].drawFrame(GameCanvas.graphics, 77, 242 - iconOffset, 155, 0, 0, 0);
            }
            if (revealTimer >= revealStep2)
            {
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(628), 109, 166, 20, true);
                formatNumber(getLevelScore(chapterIndex, levelIndex, 0));
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 242, 166, 24, true);
                widgets[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.textWidth + 20;
                sprites[2].drawFrame(GameCanvas.graphics, 77, 242 - iconOffset, 168, 0, 0, 0);
            }
            if (revealTimer >= revealStep3)
            {
                GameCanvas.graphics.setColor(0x969696);
                GameCanvas.graphics.fillRect(108, 181, 140, 2);

                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(632), 109, 184, 20, true);
                formatNumber(displayedScore);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 242, 184, 24, true);
                widgets[1].measureText(textBuffer.toString(), null);
                int iconOffset = Sprite.textWidth + 20;
                sprites[2].drawFrame(GameCanvas.graphics, 77, 242 - iconOffset, 186, 0, 0, 0);
            }
        }
    }

    // Stage result screen: either an item reward or a score bonus
    private static void stageRewardState(int event)
    {
        // This screen's names for the challenge group and chapter just completed, the visited
        // flags, the flags markEventWon sets (chapterDoneInAllGroups: the chapter is complete in every group,
        // unlockNoticePending: something unlocked), the scene the race returns to and the money.
        int chapterIndex = challengeGroup;
        int stageIndex = chosenChapter;
        byte[] visitedFlags = careerExtraBytes;
        boolean chapterResultPending = chapterDoneInAllGroups;
        boolean bonusPending = unlockNoticePending;
        int returnState = returnSceneId;
        int targetScore = careerMoney;
        if (event == 0)
        {
            setHeading(574);
            setSoftKeys(-1, -1);
            needsRedraw = true;
            startScore = careerMoney;
            int itemId;
            // A negative item id in reward slot 1 means no item, and the score comes from slot 0.
            // An item already owned is replaced by the score in slot 2.
            if ((itemId = getChapterReward(chapterIndex, stageIndex, 1)) < 0)
            {
                showReward = false;
                displayedScore = startScore;
                addMoney(getChapterReward(chapterIndex, stageIndex, 0));
            }
            else if (getFlag(itemId, true))
            {
                showReward = false;
                displayedScore = startScore;
                addMoney(getChapterReward(chapterIndex, stageIndex, 2));
            }
            else
            {
                // Only the item path skips the count-up: displayedScore is left alone and the
                // update step ignores it while showReward is true.
                showReward = true;
                markDone(itemId, false);
                markDone(itemId, true);
                saveCareerSettings();
            }
            // Stage flags follow the level flags, offset per chapter.
            visitedFlags[totalStageCount() + firstChapterOfGroup(chapterIndex) + stageIndex] = 1;
            stageRewardPending = false;
            saveCareer();
        }
        if (event == 3)
        {
            startScore = targetScore;
        }
        if (event == 1)
        {
            int key = GameCanvas.readKey();
            // Unlike the level screen there is no reveal timer, so counting starts on the first
            // update.
            if (!showReward && displayedScore < targetScore)
            {
                needsRedraw = true;
                if ((displayedScore += (targetScore - startScore) / 50) > targetScore)
                {
                    displayedScore = targetScore;
                }
                if (key == 18 || key == 11 || key == 5)
                {
                    displayedScore = targetScore;
                }
            }
            else if (key == 18 || key == 11 || key == 5)
            {
                if (chapterResultPending)
                {
                    push(39);
                }
                else if (bonusPending)
                {
                    push(42);
                }
                else
                {
                    pushUnique(returnState);
                }
            }
        }

        if (event == 2 && (needsRedraw | GameCanvas.fullRedraw))
        {
            needsRedraw = false;
            drawOverlay();
            drawHeading();
            drawMenuFrame(3, false);
            sprites[2].drawFrame(GameCanvas.graphics, 102, 60, 20, 0, 0, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(86), 174, 29, 17, true);
            textBuffer.delete(0, textBuffer.length());
            // Stage name texts are consecutive ids starting at 361, one per stageIndex.
            textBuffer.append(GameCanvas.getText(361 + stageIndex));
            textBuffer.append(" ");
            textBuffer.append(GameCanvas.getText(578));
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 174, 48, 17, true);
            if (showReward)
            {
                int itemId = getChapterReward(chapterIndex, stageIndex, 1);
                widgets[2].setPalette(0);
                short[] lines = widgets[2].wrapText(GameCanvas.getText(getCarNameId(itemId)), 104);
                widgets[2].drawWrappedText(GameCanvas.graphics, GameCanvas.getText(getCarNameId(itemId)), lines, 174, 86, 0, -1, 17, -1);
                SpriteCache.drawFrame(getCarSpriteId(itemId), 32, GameCanvas.UNIT, 185, 170, 0);
                // The return leaves out the score line when an item is shown.
                return;
            }
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(577), 174, 112, 17, true);
            sprites[2].drawFrame(GameCanvas.graphics, 77, 146, 137, 0, 0, 0);
            formatNumber(displayedScore);
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 173, 138, 20, true);
        }
    }

    private static void runWeatherScreen(int event) {
        touchAreaCount = 0;
        addPressArea(0, 0, 348, 240, 1, 0);

        // phase 0: start screen
        if (event == 0) {
            if (!levelLoaded) {
                loadLevel();
            }
            loadCourse(0);
            setSoftKeys(-1, -1);
            exitRequested = true;
            startBlink();
        }

        // phase 1: course flyover
        if (event == 1) {
            int pressedButton = readKey();
            // Converts frame milliseconds to 4096-per-second units. A 50 ms frame gives (50 << 12)
            // / 1000 = 204.
            int frameStep = (frameMillis << 12) / 1000;
            tickBlink(frameStep);
            boolean courseComplete = false;

            if (flyoverCourses != null) {
                // Course rows are read in groups of four values. A row of 12 values gives steps
                // 0..2, so lastStep is 2.
                int lastStep = (flyoverCourses[courseIndex].length >> 2) - 1;
                if (courseStep < lastStep) {
                    // Shifted by 10 to match cameraSegOffset, which counts 1024 units per track
                    // segment. Consecutive steps must have different X, or the divisions below
                    // throw.
                    int segLen = (getCourseSegment(courseStep + 1) - getCourseSegment(courseStep)) << 10;
                    int courseYDiff = getCourseY(courseStep + 1) - getCourseY(courseStep);
                    int courseAngleDiff = getCourseAngle(courseStep + 1) - getCourseAngle(courseStep);
                    centerY = modeCenterY;
                    prevSegmentPos = cameraSegment;
                    previousHeading = cameraYaw;
                    cameraPitch = approach(cameraPitch, angleTable[cameraSegment], frameStep * 6);
                    // Linear interpolation across the current step. If a step spans segments
                    // 10..14 (segLen 4096), with cameraSegment 12 and cameraSegOffset 512, then 2560 *
                    // diff / 4096 gives 62 for a Y difference of 100.
                    int offset = ((cameraSegOffset + ((cameraSegment - getCourseSegment(courseStep)) << 10))
                            * courseYDiff) / segLen;
                    cameraYawOffset = getCourseY(courseStep) + offset;
                    laneY = getCourseAngle(courseStep) + ((cameraSegOffset + ((cameraSegment - getCourseSegment(courseStep)) << 10))
                            * courseAngleDiff) / segLen;
                    cameraHeight = laneY;
                    // Advances at most one step per frame, even if the camera passed several
                    // steps.
                    if (cameraSegment >= getCourseSegment(courseStep + 1)) {
                        courseStep++;
                    }
                } else {
                    // Past the last step, move to the next course. Running out of courses ends the
                    // flyover.
                    if (++courseIndex >= flyoverCourses.length) {
                        courseComplete = true;
                    } else {
                        loadCourse(courseIndex);
                    }
                }
            } else {
                courseComplete = true;
            }

            // Any of these key codes ends the flyover early. The raceEventTypes entry for the current car
            // picks the next state.
            if (courseComplete || pressedButton == 18 || pressedButton == 5 || pressedButton == 11) {
                if (raceEventTypes[currentIndex] == 0) {
                    push(44);
                } else {
                    push(46);
                }
            }
        }

        // phase 2: draw car details
        if (event == 2) {
            drawScene(false);
            drawMenuFrame(5, false);
            if (isBlinkVisible()) {
                widgets[1].setPalette(0);
                widgets[1].drawText(graphics, getText(40), 174, 210, Graphics.TOP | Graphics.HCENTER, true);
            }

            cyclePhase += (frameMillis << 12) / 1000;
            // Wraps after all three panels, so the panel index below stays in 0..2.
            cyclePhase %= cycleLength * 3;
            int[][] trackTypeEvents = trackEventTable[raceTrackTypes[currentIndex]];
            int weatherIndex = trackTypeEvents[raceEvents[currentIndex]][4];
            int[] clip = new int[4];
            sprites[18].getFrameBounds(0, 0, clip, 0);
            // the panel slides in and out near both ends of each cycle
            int panelTime = cyclePhase % cycleLength;
            // Distance to the nearer end of the current panel's cycle, so the value rises and then
            // falls.
            int slideProgress = panelTime <= cycleLength - panelTime ? panelTime : cycleLength - panelTime;
            // Clamped to an eighth of the cycle (2048, about half a second), so the slide happens
            // only at the ends.
            if (slideProgress > cycleLength >> 3) {
                slideProgress = cycleLength >> 3;
            }
            // At offset 0 the panel sits a full width further right; at 2048 it rests at 348. For
            // a width of 100, an offset of 1024 gives 348 + 50.
            int slideOffset = 348 + (clip[2] - (clip[2] * slideProgress) / (cycleLength >> 3));
            setColor(0xCC444444);
            fillRect(graphics, slideOffset + clip[0], clip[1], clip[2], clip[3]);

            switch ((cyclePhase / cycleLength) % 3) {
                case 0:
                    int weatherCode = weatherIconCodes[raceTrackTypes[currentIndex]][weatherIndex];
                    sprites[18].drawFrame(graphics, 0, slideOffset, 0, 0, 0, 0);
                    sprites[18].getFrameBounds(0, 1, clip, 0);
                    sprites[18].drawFrame(graphics, 3, slideOffset + clip[0], clip[1], 0, 0, 0);
                    // weatherCode packs two fields. The bits above 4 pick a frame, counted from 8, and
                    // the low four bits are printed as a number.
                    sprites[18].drawFrame(graphics, (weatherCode >> 4) + 8, slideOffset + clip[0] + clip[2], clip[1] + clip[3], 0, 0, 0);
                    sprites[18].getFrameBounds(0, 2, clip, 0);
                    widgets[1].setPalette(1);
                    widgets[1].drawText(graphics, String.valueOf(weatherCode & 15), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                case 1:
                    sprites[18].getFrameBounds(1, 1, clip, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(graphics, getText(46), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(graphics, String.valueOf(airTemperatures[raceTrackTypes[currentIndex]][weatherIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    sprites[18].getFrameBounds(1, 2, clip, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(graphics, getText(47), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(graphics, String.valueOf(trackTemperatures[raceTrackTypes[currentIndex]][weatherIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                case 2:
                    sprites[18].getFrameBounds(1, 1, clip, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(graphics, getText(49), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(graphics, String.valueOf(humidityValues[raceTrackTypes[currentIndex]][weatherIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    sprites[18].getFrameBounds(1, 2, clip, 0);
                    widgets[1].setPalette(0);
                    widgets[1].drawText(graphics, getText(50), slideOffset + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
                    widgets[1].drawText(graphics, String.valueOf(windValues[raceTrackTypes[currentIndex]][weatherIndex]), slideOffset + clip[0] + clip[2], 0 + clip[1], Graphics.TOP | Graphics.HCENTER, true);
                    break;
                default:
                    break;
            }

            sprites[18].getFrameBounds(2, 0, clip, 0);
            // Each width is read right after its measureText call, so each call must stay paired with
            // its read.
            widgets[1].measureText(raceTrackNames[currentIndex], null);
            int trackNameWidth = Sprite.textWidth + clip[0] + clip[2];
            widgets[1].measureText(raceTypeNames[currentIndex], null);
            int raceTypeWidth = Sprite.textWidth + clip[0] + clip[2];
            int maxWidth = Math.max(trackNameWidth, raceTypeWidth);
            setColor(0xCC444444);
            fillRect(graphics, 0, clip[1], maxWidth, clip[3]);
            sprites[18].getFrameBounds(2, 1, clip, 0);
            widgets[1].setPalette(0);
            widgets[1].drawText(graphics, raceTrackNames[currentIndex], 0 + clip[0], 0 + clip[1], Graphics.TOP | Graphics.LEFT, true);
            widgets[1].drawText(graphics, raceTypeNames[currentIndex], 0 + clip[0], 0 + clip[1] + clip[3], Graphics.TOP | Graphics.LEFT, true);
        }
    }

    private static void runCountdownScreen(int event) {
        touchAreaCount = 0;
        addPressArea(0, 0, 348, 240, 1, 0);

        // phase 0: init
        if (event == 0) {
            if (!levelLoaded) {
                loadLevel();
            }
            cameraSegment = playerCar.segment;
            // Backs the camera up by cameraDistance. A negative result borrows one segment of 1024 and
            // wraps below segment 0. Only one borrow happens, so cameraDistance must not exceed 1024
            // plus segOffset. For example, segment 0 with offset 100 and cameraDistance 300 becomes
            // offset 824 on segment trackLength - 1.
            cameraSegOffset = playerCar.segOffset - cameraDistance;
            if (cameraSegOffset < 0) {
                cameraSegOffset += 1024;
                if (--cameraSegment < 0) {
                    cameraSegment += trackLength;
                }
            }
            cameraYaw = 0;
            previousHeading = 0;
            backdropYaw = 0;
            cameraYawOffset = 0;
            cameraLateral = playerCar.lateralPos;
            Racer.steerAngle = 0;
            cameraPitch = angleTable[cameraSegment];
            if (raceEventTypes[currentIndex] == 7) {
                cameraYaw = (30 * FULL_ANGLE) / 360;
                // Adds the part of the segment's angle still ahead of the car, scaled by the
                // remaining fraction of 1024.
                cameraYaw += (segmentCurves[playerCar.segment] * (1024 - playerCar.segOffset)) >> 10;
                cameraLateral = playerCar.lateralPos - toInt(sin(cameraYaw) * cameraDistance);
                Racer.steerAngle = -4;
                previousHeading = cameraYaw;
            }
            resetViewMode();
            setSoftKeys(-1, -1);
            fullScreenFlag = true;
            exitRequested = false;
            bonusSpeed = 0;
            boostReady = false;
            // Low two bits of field 16: 1 forces assist on and 2 forces it off. A value of 0 or 3
            // leaves the current setting.
            int steerFlags = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 3;
            if (steerFlags == 1) {
                Racer.assist = true;
            } else if (steerFlags == 2) {
                Racer.assist = false;
            }
            // Bit 2 of the same field, giving 0 or 1.
            Racer.manualGearbox = (trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][16] & 4) >> 2;
        }

        // phase 1: race
        if (event == 1) {
            int pressedButton = readKey();

            // countdownStage can change inside the switch below. The saved copy detects a stage change
            // within this frame.
            int stageAtFrameStart = countdownStage;
            // Holding the key charges bonusSpeed at full rate up to boostMax. Releasing it drains
            // at half rate down to zero. Alternate controls use key 9 in place of key 8.
            if (Racer.altControls) {
                if (isKeyDown(1) || isKeyDown(9)) {
                    if ((bonusSpeed += (frameMillis << 12) / 1000) > boostMax) {
                        bonusSpeed = boostMax;
                    }
                } else if (bonusSpeed > 0 && (bonusSpeed -= (frameMillis << 12) / 1000 >> 1) < 0) {
                    bonusSpeed = 0;
                }
            } else if (isKeyDown(1) || isKeyDown(8)) {
                if ((bonusSpeed += (frameMillis << 12) / 1000) > boostMax) {
                    bonusSpeed = boostMax;
                }
            } else if (bonusSpeed > 0 && (bonusSpeed -= (frameMillis << 12) / 1000 >> 1) < 0) {
                bonusSpeed = 0;
            }

            switch (countdownStage) {
                case 0:
                    needleAngle = LayoutConstants.needleMinAngle;
                    setCountdownStage(1);
                    if (!isHudInPlace(2)) {
                        setHudPhase(1);
                    }
                    break;
                case 1:
                    if (isHudInPlace(2)) {
                        if (raceEventTypes[currentIndex] == 8) {
                            setCountdownStage(2);
                        } else {
                            setCountdownStage(3);
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // The countdown uses raw milliseconds and is clamped at zero. A stage moves on
                    // only once it expires and slot 1 reports nothing pending.
                    if ((countdown -= frameMillis) <= 0) {
                        countdown = 0;
                        if (!isSoundPlaying(1)) {
                            setCountdownStage(countdownStage + 1);
                        }
                    }
                    break;
                case 6:
                    if ((countdown -= frameMillis) <= 0) {
                        countdown = 0;
                        if (!isSoundPlaying(1)) {
                            setCountdownStage(countdownStage + 1);
                        }
                    }
                    break;
                case 7:
                    // Releasing inside the window sets a boost of four times boostMax. Any other
                    // nonzero charge is replaced by missedStartBoost << 3, and zero stays zero.
                    if (bonusSpeed >= bonusLow && bonusSpeed <= bonusHigh) {
                        boostReady = true;
                        bonusSpeed = boostMax << 2;
                    } else if (bonusSpeed != 0) {
                        bonusSpeed = missedStartBoost << 3;
                    }
                    push(47);
                    break;
                default:
                    break;
            }

            // Runs only on the frame a stage is entered. Stages 2..5 write 8, and stage 6 writes
            // 7.
            if (countdownStage != stageAtFrameStart && countdownStage >= 2 && countdownStage <= 6) {
                if (countdownStage < 6) {
                    playSound(1, 8, false, 0);
                } else {
                    playSound(1, 7, false, 0);
                }
            }

            playerCar.updateSparkTrail(frameMillis);

            // A suspended application pauses the countdown as update() pauses the race.
            pauseRequested = GameCanvas.suspended;
            // exitRequested stops a held pause request from pushing the state again on later
            // frames.
            if (pressedButton == 18 || (pauseRequested && !exitRequested)) {
                exitRequested = true;
                push(33);
            }
        }

        // phase 2: draw
        if (event == 2) {
            drawCountdownScreen();
        }
    }

    // Phase 0 sets the screen up, phase 1 runs one frame of the race, phase 2 draws the menu.
    private static void runDrivingScreen(int event) {
        touchAreaCount = 0;
        // Mode 7 gets a single draw entry and every other mode gets three. They are left out once
        // the round has ended or an exit is requested.
        if (raceEventTypes[currentIndex] == 7 && !autoSteer && !exitRequested) {
            addTouchArea(265, 150, 93, 50, 8, 5, 8, 5, 9, 5, false);
        } else if (!autoSteer && !exitRequested) {
            addTouchArea(0, 110, 43, 50, 8, 4, 8, 4, 9, 4, false);
            addTouchArea(305, 110, 43, 50, 8, 6, 8, 6, 9, 6, false);
            addTouchArea(210, 190, 43, 50, 8, 8, 8, 8, 9, 8, false);
        }
        addPressArea(0, 0, 348, 240, 1, 0);
        if (event == 0) {
            if (!levelLoaded) {
                loadLevel();
            }
            setSoftKeys(6, -1);
            // The exit request is cleared on setup, so the draw entries come back for a new round.
            exitRequested = false;
            if (!isSoundPlaying(0) && !autoSteer) {
                playSound(0, raceSoundId, true, 0);
            }
        }
        if (event == 1) {
            int rawKey;
            int key = rawKey = GameCanvas.readKey();
            int handled;
            // Cheat input: key 17 toggles picking a finishing rank, key 16 toggles typing a segment number.
            keyCheck: {
                if (cheatEnabled) {
                    // The remap happens before the mode checks. Keys 1 to 5 can therefore also
                    // pick a rank: key 1 becomes 8, which is rank 1.
                    if (key == 5) {
                        key = 11;
                    } else if (key == 1) {
                        key = 8;
                    } else if (key == 2) {
                        key = 14;
                    } else if (key == 3) {
                        key = 10;
                    } else if (key == 4) {
                        key = 12;
                    }
                    if (!segmentTypingMode && key == 17) {
                        rankPickMode = !rankPickMode;
                    } else if (rankPickMode && key >= 7 && key <= 15) {
                        playerCar.lap = lapLimit;
                        // Keys 7 to 15 map to ranks 0 to 8, wrapped to the number of entries.
                        playerCar.rank = (key - 7) % entries.length;
                        switch (raceEventTypes[currentIndex]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // In modes 1 and 8 only first place counts as a win. In every
                                // other mode the top three count.
                                raceWon = playerCar.rank < 3;
                                break;
                            case 1:
                            case 8:
                                raceWon = playerCar.rank == 0;
                                break;
                            default:
                                break;
                        }
                        autoSteer = true;
                        endRound();
                        rankPickMode = false;
                        // The forced rank is stored 1-based, matching the end-of-race save, so 0
                        // stays free to mean unset.
                        if (gameMode == 2 && playerCar.rank < 3) {
                            setCellValue(challengeGroup, challengeStage, challengeObjective, 2, playerCar.rank + 1);
                        }
                        handled = 1;
                        break keyCheck;
                    }
                    if (!rankPickMode && key == 16) {
                        if (segmentTypingMode) {
                            playerCar.segment = typedNumber % trackLength;
                        }
                        segmentTypingMode = !segmentTypingMode;
                        typedNumber = 0;
                        handled = 0;
                    } else if (segmentTypingMode && key >= 6 && key <= 15) {
                        // Appends one decimal digit: keys 6 to 15 stand for digits 0 to 9. The
                        // number is applied modulo trackLength when key 16 is pressed again.
                        // Example: typing 250 with trackLength 200 puts the car on segment 50.
                        typedNumber = typedNumber * 10 + (key - 6);
                        handled = 1;
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
            }
            // A consumed cheat key ends the frame here, so no timer, race update or end check runs
            // this frame.
            if (handled != 0) {
                return;
            }
            if (autoSteer) {
                setSoftKeys(-1, -1);
            } else if (raceSoundDelay == 0) {
                playSound(0, raceSoundId, true, 0);
                if (isSoundPlaying(0)) {
                    raceSoundDelay = -1;
                }
            } else if (raceSoundDelay > 0) {
                raceSoundDelay--;
            }
            // Frame time in seconds as 12-bit fixed point, truncated. Example: 50 ms gives 50 *
            // 4096 / 1000 = 204. Every timer below is advanced by this value.
            frameSeconds = (GameCanvas.frameMillis << 12) / 1000;
            if (!autoSteer) {
                switch (raceEventTypes[currentIndex]) {
                    case 0:
                        if (playerCar.lap > lapLimit) {
                            autoSteer = true;
                            for (int e = 0; e < entries.length; e++) {
                                Racer racer = entries[e];
                                if (racer.lap <= lapLimit) {
                                    // Estimates the time left for each racer still on the course,
                                    // so the standings also cover cars that have not finished.
                                    // Distance left is in whole segments: (lapLimit - lap + 1) *
                                    // trackLength - segment + 1. It is shifted into 1/1024 units
                                    // less segOffset, then divided by (200 << 12) * 10 / 36 =
                                    // 227555 in 12-bit fixed point. Example: lapLimit 3, lap 2,
                                    // trackLength 100, segment 40 gives 161 segments, and 161 <<
                                    // 10 = 164864 before segOffset is subtracted.
                                    int gain = GameCanvas.div(Racer.toDisplaySpeed((((lapLimit - racer.lap + 1) * trackLength - racer.segment + 1) << 10) - racer.segOffset) << 12, (200 << 12) * 10 / 36);
                                    racerTotalTimes[entries[e].racerId] += gain;
                                }
                            }
                            if (hasSeveralRaces()) {
                                int length = entries.length;
                                for (int e = 0; e < length; e++) {
                                    // Points are handed out by position in entries: the first
                                    // entry gets length - 1 and the last gets 0. With 6 entries
                                    // that is 5, 4, 3, 2, 1, 0. Each group's totals are rebuilt
                                    // from all seriesRaceCount events into its slot,
                                    // standingSlots[racerId].
                                    racePoints[entries[e].racerId][currentIndex] = (byte) (length - e - 1);
                                    raceTimes[entries[e].racerId][currentIndex] = racerTotalTimes[entries[e].racerId];
                                    standingPoints[standingSlots[entries[e].racerId]] = 0;
                                    standingTimes[standingSlots[entries[e].racerId]] = 0;
                                    for (int k = 0; k < seriesRaceCount; k++) {
                                        standingPoints[standingSlots[entries[e].racerId]] += racePoints[entries[e].racerId][k];
                                        standingTimes[standingSlots[entries[e].racerId]] += raceTimes[entries[e].racerId][k];
                                    }
                                }
                                // Selection sort of the standings: more points first, lower total time breaks ties.
                                int standingCount = standingPoints.length;
                                for (int e = 0; e < standingCount - 1; e++) {
                                    byte bestPoints = standingPoints[e];
                                    int bestTotalTime = standingTimes[e];
                                    int bestSlot = e;
                                    for (int j = e + 1; j < standingCount; j++) {
                                        if (bestPoints < standingPoints[j] || bestPoints == standingPoints[j] && bestTotalTime > standingTimes[j]) {
                                            bestPoints = standingPoints[j];
                                            bestTotalTime = standingTimes[j];
                                            bestSlot = j;
                                        }
                                    }
                                    standingPoints[bestSlot] = standingPoints[e];
                                    standingPoints[e] = bestPoints;
                                    standingTimes[bestSlot] = standingTimes[e];
                                    standingTimes[e] = bestTotalTime;
                                    // standingPoints and standingTimes are indexed by slot. The standingSlots
                                    // entries that findRacerInSlot returns for the two swapped slots
                                    // are exchanged, so each group still points at its slot after
                                    // the sort.
                                    int bestSlotGroup = findRacerInSlot(bestSlot);
                                    int currentSlotGroup = findRacerInSlot(e);
                                    byte tmp = standingSlots[bestSlotGroup];
                                    standingSlots[bestSlotGroup] = standingSlots[currentSlotGroup];
                                    standingSlots[currentSlotGroup] = tmp;
                                }
                                // In a multi-segment series the result counts as a podium only
                                // after the last segment, and then only for slots 0 to 2. Earlier
                                // segments always go on to the next race.
                                if (isLastRaceOfSeries()) {
                                    raceWon = standingSlots[playerCar.racerId] < 3;
                                    break;
                                }
                                raceWon = true;
                                break;
                            }
                            raceWon = playerCar.rank < 3;
                        }
                        break;
                    case 1: {
                        int step = frameSeconds;
                        // Only the side whose turn it is loses time: the player's playerDuelClock when not
                        // in first place, otherwise rivalDuelClock.
                        duelClock -= step;
                        if (playerCar.rank != 0) {
                            playerDuelClock -= step;
                        } else {
                            rivalDuelClock -= step;
                        }
                        if (duelClock <= 0) {
                            duelClock = 0;
                            autoSteer = true;
                            // When the shared clock runs out, the player wins if playerDuelClock is still
                            // greater than rivalDuelClock.
                            raceWon = playerDuelClock > rivalDuelClock;
                        }
                        // If either side reaches 0 the round ends at once. The side that ran out
                        // wins only when its value is the smaller one.
                        if (playerDuelClock <= 0 || rivalDuelClock <= 0) {
                            autoSteer = true;
                            if (playerDuelClock > rivalDuelClock) {
                                rivalDuelClock = 0;
                                raceWon = true;
                                resultPanelKind = 0;
                                resultValue = -1;
                            } else {
                                playerDuelClock = 0;
                                raceWon = false;
                                resultPanelKind = 3;
                                resultValue = 123;
                            }
                        }
                        if (raceWon) {
                            updateRecord(racerTotalTimes[playerCar.racerId], true);
                        }
                        break;
                    }
                    case 2: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        // Absolute distance is the segment plus whole laps, so it can be compared
                        // with brakeTestStop across laps.
                        int pos = car.segment + car.lap * trackLength;
                        // Running past brakeTestLimits[2], leaving the road or colliding all end the
                        // round as a failure with rank 3.
                        if (brakeTestTime <= brakeTestLimits[2] && car.edgeState == 0 && !car.collided) {
                            if (pos >= brakeTestStop + 2) {
                                autoSteer = true;
                                raceWon = false;
                                car.rank = 3;
                                resultPanelKind = 3;
                                resultValue = 124;
                                break;
                            }
                            // The car must come to rest on segment brakeTestStop or brakeTestStop + 1. Reaching brakeTestStop
                            // + 2 fails. The rank loop always finds a k from 0 to 2, because the
                            // guard above keeps brakeTestTime at or below brakeTestLimits[2].
                            if (pos >= brakeTestStop && pos < brakeTestStop + 2 && car.speed == 0) {
                                autoSteer = true;
                                raceWon = true;
                                for (int k = 0; k < brakeTestLimits.length; k++) {
                                    if (brakeTestTime <= brakeTestLimits[k]) {
                                        car.rank = k;
                                        break;
                                    }
                                }
                                updateRecord(brakeTestTime, true);
                                resultPanelKind = 1;
                                resultValue = brakeTestTime;
                                break;
                            }
                            brakeTestTime += step;
                            break;
                        }
                        brakeTestTime = brakeTestLimits[2];
                        autoSteer = true;
                        raceWon = false;
                        car.rank = 3;
                        resultPanelKind = 3;
                        if (car.edgeState != 0) {
                            resultValue = 125;
                            break;
                        }
                        if (car.collided) {
                            resultValue = 126;
                            break;
                        }
                        resultValue = 123;
                        break;
                    }
                    case 3: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        int pos = car.segment + car.lap * trackLength;
                        // Edge states 0 and 3 are allowed, and any other edge state or a collision
                        // fails the round. This check runs before the timer check, so such a
                        // failure wins over a timeout.
                        if (car.edgeState != 0 && car.edgeState != 3 || car.collided) {
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            if (car.edgeState != 0) {
                                resultValue = 125;
                                break;
                            }
                            resultValue = 126;
                            break;
                        }
                        if (mode3Time > mode3Limits[2]) {
                            // The time is clamped to the last limit so the shown result never goes
                            // past it.
                            mode3Time = mode3Limits[2];
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            resultValue = 123;
                            break;
                        }
                        if (pos >= mode3Goal) {
                            autoSteer = true;
                            raceWon = true;
                            for (int k = 0; k < mode3Limits.length; k++) {
                                if (mode3Time <= mode3Limits[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            updateRecord(mode3Time, true);
                            resultPanelKind = 1;
                            resultValue = mode3Time;
                            break;
                        }
                        mode3Time += step;
                        break;
                    }
                    case 4: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        int pos = car.segment + car.lap * trackLength;
                        // The timeout is checked before arrival, so arriving on the same frame as
                        // a timeout still fails.
                        if (mode4Time > mode4Limits[2]) {
                            mode4Time = mode4Limits[2];
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            resultValue = 123;
                            break;
                        }
                        if (pos >= mode4Goal) {
                            autoSteer = true;
                            raceWon = true;
                            for (int k = 0; k < mode4Limits.length; k++) {
                                if (mode4Time <= mode4Limits[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            updateRecord(mode4Time, true);
                            resultPanelKind = 1;
                            resultValue = mode4Time;
                            break;
                        }
                        mode4Time += step;
                        break;
                    }
                    case 5: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        int pos = car.segment + car.lap * trackLength;
                        // Edge state 2 or a collision ends this mode with no rank set.
                        if (car.edgeState != 2 && !car.collided) {
                            if (pos >= driftEnd) {
                                autoSteer = true;
                                raceWon = false;
                                car.rank = 3;
                                // Thresholds are scanned from rank 0 and the first one the score
                                // reaches gives the rank. If none is reached, the rank stays 3 and
                                // the round is lost.
                                for (int k = 0; k < driftScoreTargets.length; k++) {
                                    if (driftScore >= driftScoreTargets[k]) {
                                        car.rank = k;
                                        raceWon = true;
                                        updateRecord(driftScore, false);
                                        break;
                                    }
                                }
                                resultPanelKind = 2;
                                resultValue = driftScore;
                                break;
                            }
                            if (car.slideDir != 0) {
                                // The score grows only while the car is sliding, by a tenth of the
                                // frame step, e.g. 204 / 10 = 20 for a 50 ms frame.
                                driftScore += step / 10;
                            }
                            break;
                        }
                        autoSteer = true;
                        raceWon = false;
                        resultPanelKind = 2;
                        resultValue = -1;
                        break;
                    }
                    case 6: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        int pos = car.segment + car.lap * trackLength;
                        if (car.edgeState != 0 && car.edgeState != 3 || car.collided) {
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            if (car.edgeState != 0) {
                                resultValue = 125;
                                break;
                            }
                            resultValue = 126;
                            break;
                        }
                        if (mode6Time > mode6Limits[2]) {
                            mode6Time = mode6Limits[2];
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            resultValue = 123;
                            break;
                        }
                        if (pos >= mode6Goal) {
                            autoSteer = true;
                            raceWon = true;
                            for (int k = 0; k < mode6Limits.length; k++) {
                                if (mode6Time <= mode6Limits[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            updateRecord(mode6Time, true);
                            resultPanelKind = 1;
                            resultValue = mode6Time;
                            break;
                        }
                        mode6Time += step;
                        break;
                    }
                    case 7: {
                        int step = frameSeconds;
                        Racer car = playerCar;
                        if (launchTestTime > launchTestLimits[2]) {
                            launchTestTime = launchTestLimits[2];
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            resultValue = 127;
                            break;
                        }
                        // launchPhase 2 ends the round as a failure and 3 as a success. Any other
                        // value keeps the timer running.
                        if (launchPhase == 2) {
                            autoSteer = true;
                            raceWon = false;
                            car.rank = 3;
                            resultPanelKind = 3;
                            resultValue = 127;
                            break;
                        }
                        if (launchPhase == 3) {
                            launchProgress = LAUNCH_PROGRESS_FULL;
                            autoSteer = true;
                            raceWon = true;
                            for (int k = 0; k < launchTestLimits.length; k++) {
                                if (launchTestTime <= launchTestLimits[k]) {
                                    car.rank = k;
                                    break;
                                }
                            }
                            updateRecord(launchTestTime, true);
                            resultPanelKind = 1;
                            resultValue = launchTestTime;
                            break;
                        }
                        launchTestTime += step;
                        break;
                    }
                    case 8: {
                        Racer car = playerCar;
                        if (car.segment + car.lap * trackLength >= mode8Finish) {
                            autoSteer = true;
                            raceWon = playerCar.rank == 0;
                        }
                        if (raceWon) {
                            int storedRecord;
                            // A stored record of 0 counts as empty. A lower accumulated time
                            // replaces the stored one.
                            if ((storedRecord = getRecord(raceTrackSlots[currentIndex], 0)) == 0 || storedRecord > racerTotalTimes[playerCar.racerId]) {
                                setRecord(raceTrackSlots[currentIndex], 0, racerTotalTimes[playerCar.racerId]);
                            }
                            updateRecord(racerTotalTimes[playerCar.racerId], true);
                        }
                        break;
                    }
                    case 9: {
                        int step = frameSeconds;
                        // Mode 9 runs until the player passes rangeEnd or finishes the last lap,
                        // and then always counts as a win.
                        if (playerCar.segment <= rangeEnd && playerCar.lap <= lapLimit) {
                            // farTime counts time spent behind rangeStart + farMarkSegments, and
                            // timeBehindNearMark counts time behind rangeStart + nearMarkSegments. While ahead of
                            // both, topSpeedReached keeps the highest speed reached.
                            if (playerCar.segment < rangeStart + farMarkSegments) {
                                farTime += step;
                                if (playerCar.segment < rangeStart + nearMarkSegments) {
                                    timeBehindNearMark += step;
                                }
                                break;
                            }
                            if (topSpeedReached < playerCar.speed) {
                                topSpeedReached = playerCar.speed;
                            }
                            break;
                        }
                        autoSteer = true;
                        raceWon = true;
                        updateRecord(farTime, true);
                        resultPanelKind = 4;
                        break;
                    }
                    default:
                        break;
                }
                if (autoSteer) {
                    endRound();
                }
            }
            if (!autoSteer) {
                for (int idx = 0; idx < entries.length; idx++) {
                    if (entries[idx].lap <= lapLimit) {
                        // In mode 8 a racer's clock stops once its distance (laps included, as
                        // the player's end is measured) passes mode8Finish. In every mode it stops
                        // once the racer's lap exceeds lapLimit.
                        if (raceEventTypes[currentIndex] != 8 || entries[idx].segment + entries[idx].lap * trackLength <= mode8Finish) {
                            racerTotalTimes[entries[idx].racerId] += frameSeconds;
                            int lapNow = entries[idx].lap;
                            int group = entries[idx].racerId;
                            if (lapNow < 1) {
                                // The timers hold lapLimit slots per group, at index group *
                                // lapLimit + lap - 1. Time before the first lap (lap 0) goes into
                                // the lap 1 slot. Example: lapLimit 3, group 2, lap 2 gives index
                                // 7.
                                racerLapTimes[group * lapLimit] += frameSeconds;
                            } else if (lapNow <= lapLimit) {
                                racerLapTimes[group * lapLimit + lapNow - 1] += frameSeconds;
                            }
                        }
                    }
                }
                if (playerCar.prevLap != playerCar.lap && playerCar.lap > 1) {
                    flashTimer = LayoutConstants.flashDuration;
                    int currentLap = playerCar.lap;
                    // bestTime 0 means no lap has been recorded yet. The lap just completed is
                    // currentLap - 1.
                    if (bestTime == 0 || bestTime > getTimeAt(playerCar.racerId, currentLap - 1)) {
                        bestTime = getTimeAt(playerCar.racerId, currentLap - 1);
                    }
                }
            } else if (playerCar.prevLap != playerCar.lap && playerCar.prevLap == lapLimit) {
                int minTime = getTimeAt(playerCar.racerId, 1);
                for (int idx = 2; idx <= lapLimit; idx++) {
                    int timeCur = getTimeAt(playerCar.racerId, idx);
                    if (minTime > timeCur) {
                        minTime = timeCur;
                    }
                }
                bestLapTimes[currentIndex] = minTime;
                if (raceWon) {
                    for (int idx = 0; idx < seriesRaceCount; idx++) {
                        int storedLapRecord;
                        // A stored record of 0 counts as empty. Records are written only for
                        // events of type 0 or 9, and only when they are empty or slower.
                        if ((raceEventTypes[idx] == 0 || raceEventTypes[idx] == 9) && ((storedLapRecord = getRecord(raceTrackSlots[idx], 0)) == 0 || storedLapRecord > bestLapTimes[idx])) {
                            setRecord(raceTrackSlots[idx], 0, bestLapTimes[idx]);
                        }
                    }
                    if (gameMode == 2) {
                        if (hasSeveralRaces()) {
                            int candidate;
                            // Positions are stored 1-based, so a stored 0 means no result yet. A
                            // smaller stored value is a better finish and is kept.
                            if (isLastRaceOfSeries() && ((candidate = getCellValue(challengeGroup, challengeStage, challengeObjective, 2)) == 0 || candidate > standingSlots[playerCar.racerId] + 1)) {
                                setCellValue(challengeGroup, challengeStage, challengeObjective, 2, standingSlots[playerCar.racerId] + 1);
                            }
                        } else {
                            int candidate;
                            if (raceEventTypes[currentIndex] == 0 && ((candidate = getCellValue(challengeGroup, challengeStage, challengeObjective, 2)) == 0 || candidate > playerCar.rank + 1)) {
                                setCellValue(challengeGroup, challengeStage, challengeObjective, 2, playerCar.rank + 1);
                            }
                        }
                    }
                    saveCareer();
                }
            }
            // Key 13 cycles the view mode during the race, except in mode 7.
            if (!autoSteer && GameCanvas.isKeyPressed(13)) {
                if (raceEventTypes[currentIndex] != 7) {
                    cycleViewMode();
                }
            }
            // Counters and the race still advance after the round ends, so the car can roll to a
            // stop.
            advanceFrame(frameSeconds);
            updateHudState(frameSeconds);
            if (autoSteer) {
                // Steering is cleared once the round is over, so the car coasts to a stop. Modes 2
                // to 9 wait for speed 0 before they finish.
                playerCar.steer = 0;
                finished = false;
                resultShown = false;
                switch (raceEventTypes[currentIndex]) {
                    // Mode 0 falls through into mode 1 on purpose. It also counts elapsedTime for
                    // the timeout at the ready check, then plays the same result animation.
                    case 0:
                        elapsedTime += frameSeconds;
                    case 1:
                        resultShown = true;
                        resultAnimation.update(50);
                        if (!resultAnimation.isFinished()) {
                            break;
                        }
                        finished = true;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Modes 2 to 9 wait until the car has stopped and the camera's extra
                        // distance is back to 0. A failed result finishes at once without playing the animation.
                        if (playerCar.speed == 0 && extraCameraDistance == 0) {
                            resultShown = true;
                            if (!raceWon) {
                                finished = true;
                                break;
                            }
                            resultAnimation.update(50);
                            if (resultAnimation.isFinished()) {
                                finished = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                int continueKey = GameCanvas.readKey();
                tickBlink((GameCanvas.frameMillis << 12) / 1000);
                // By Java precedence this reads ((no key 5 or 11) && elapsedTime <= limitTime) ||
                // !finished ? 0 : 1. So the result is 1 only when finished is true and either key 5 or
                // 11 is pressed or elapsedTime has passed limitTime. elapsedTime grows only in
                // mode 0, so every other mode needs a key press to continue.
                if ((continueKey != 5 && continueKey != 11 && elapsedTime <= limitTime || !finished ? 0 : 1) != 0) {
                    hudElementFlags = 0;
                    // Saves are reloaded only after a win in the last segment or when
                    // gameMode is 1.
                    if ((isLastRaceOfSeries() || gameMode == 1) && raceWon) {
                        markEventWon();
                    }
                    switch (raceEventTypes[currentIndex]) {
                        // Mode 0 always pushes the same state. Other modes start the next race
                        // after a win and push another state after a loss.
                        case 0:
                            push(48);
                            break;
                        default:
                            if (raceWon) {
                                continueAfterRace();
                                break;
                            }
                            push(15);
                            break;
                    }
                }
            }
            animStep++;
            // The raw key is used so the cheat remap cannot trigger an exit. Exit is only possible
            // while the round is still running.
            if (!autoSteer && rawKey == 18) {
                exitRequested = true;
                push(33);
            }
        }
        if (event == 2) {
            drawRaceScreen();
        }
    }

    private static void runStandingsScreen(int event) {
        touchAreaCount = 0;
        button1OffsetX = 0;
        rightButtonX = 102;
        button2OffsetX = 308;
        button2OffsetY = 102;

        // Touch zones for the two page arrows and the whole screen.
        addTouchArea(0, 102, 40, 40, 13, 0, 13, 0, 4, 0, false);
        addTouchArea(308, 102, 40, 40, 14, 0, 14, 0, 5, 0, false);
        addPressArea(0, 0, 348, 240, 1, 0);

        if (event == 0) {
            // Ten entries per page.
            resetCells((entries.length - 1) / 10 + 1);
            setCellIndex(0);
            setSoftKeys(-1, -1);
            startBlink();
            phase = 0;
        }

        if (event == 1) {
            // Converts the frame time to fixed point with 4096 units per second. For example, a 50
            // ms frame gives 50*4096/1000 = 204. The same step drives both the arrows and the
            // timer.
            advanceFrame(animTimer = (GameCanvas.frameMillis << 12) / 1000);
            playerCar.mode = 0;
            tickBlink((GameCanvas.frameMillis << 12) / 1000);

            // In the id-sorted view, a confirm on a multi-segment ranking first switches to phase
            // 1. A second confirm then starts the race or pushes 15.
            if (handleNavigationKeysWrap(1, 3, 3, true)) {
                switch (phase) {
                    case 0:
                        if (hasSeveralRaces()) {
                            phase = 1;
                            break;
                        }
                        if (raceWon) {
                            continueAfterRace();
                            break;
                        }
                        push(15);
                        break;
                    case 1:
                        if (raceWon) {
                            continueAfterRace();
                            break;
                        }
                        push(15);
                        break;
                    default:
                        break;
                }
            }
        }

        if (event == 2) {
            drawScene(false);
            drawMenuFrame(5, false);
            int[] rect = new int[4];
            // Frame 1 of sprite 4 sets the panel backing rectangle. Frame 0 bounds, read next,
            // size the rows.
            sprites[4].getFrameBounds(0, 1, rect, 0);
            GameCanvas.setColor(-1726934767);
            GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1], rect[2], rect[3]);

            sprites[4].getFrameBounds(0, 0, rect, 0);
            // Each of the ten rows gets a tenth of the frame height.
            int rowHeight = rect[3] / 10;
            int rowWidth = rect[2];

            sprites[4].drawFrame(GameCanvas.graphics, 0, 28, 4, 0, 0, 0);
            widgets[1].setPalette(4);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(80), 174, 7, 17, true);

            // Page 2 covers entries 20 to 29 and shows them numbered 21 to 30; the last page shows
            // the entries that are left.
            int startIndex = selectedCell * 10;
            for (int row = 0; row < 10 && row + startIndex < entries.length; row++) {
                Racer racer;
                int number;
                switch (phase) {
                    case 0:
                        racer = entries[row + startIndex];
                        number = row + startIndex + 1;
                        break;
                    case 1: {
                        int id = findRacerInSlot(row + startIndex);
                        Racer found = null;
                        for (int i = 0; i < entries.length; i++) {
                            if (entries[i].racerId == id) {
                                found = entries[i];
                                break;
                            }
                        }
                        // No entry carries the sorted id, so entry 0 is drawn and every row still
                        // gets a racer.
                        if (found == null) {
                            found = entries[0];
                        }
                        racer = found;
                        number = row + startIndex + 1;
                        break;
                    }
                    default:
                        racer = entries[row + startIndex];
                        number = row + startIndex + 1;
                        break;
                }

                // Row background
                if (racer.kind == 0) {
                    GameCanvas.setColor(-1152023101);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                } else if (row % 2 == 0) {
                    GameCanvas.setColor(-299752926);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                } else {
                    GameCanvas.setColor(-1726934767);
                    GameCanvas.fillRect(GameCanvas.graphics, 28 + rect[0], 4 + rect[1] + row * rowHeight, rowWidth, rowHeight);
                }

                // Text uses a fixed 19 pixel pitch that does not depend on rowHeight. Row 3, for
                // example, puts its text around y = 95.
                int rowY = 38 + row * 19;

                // Position number
                if (racer.kind == 0) {
                    widgets[1].setPalette(3);
                } else {
                    widgets[1].setPalette(0);
                }
                widgets[1].drawText(GameCanvas.graphics, String.valueOf(number), 36, rowY - 10, 17, true);

                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, racer.label, 63, rowY - 8, 20, true);

                switch (phase) {
                    case 0:
                        // Phase 0 reads the time by racerId. Phase 1 goes through standingSlots to
                        // the group's cell.
                        formatTime(racerTotalTimes[racer.racerId], true, true, false);
                        widgets[2].setPalette(3);
                        widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(), 221, rowY - 8, 20, true);
                        if (hasSeveralRaces()) {
                            widgets[2].drawText(GameCanvas.graphics, String.valueOf(racePoints[racer.racerId][currentIndex]), 288, rowY - 8, 20, true);
                        }
                        break;
                    case 1: {
                        formatTime(standingTimes[standingSlots[racer.racerId]], true, true, false);
                        widgets[2].setPalette(3);
                        widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(), 221, rowY - 8, 20, true);
                        widgets[2].setPalette(3);
                        widgets[2].drawText(GameCanvas.graphics,
                            String.valueOf(standingPoints[standingSlots[racer.racerId]]), 288, rowY - 8, 20, true);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Page arrows
            if (entries.length > 10) {
                if (!button1Held) {
                    sprites[13].drawFrame(GameCanvas.graphics, 0, 0, 110, 0, 0, 0);
                } else {
                    int frameCount = sprites[13].getFrameCount(0);
                    // Each animation frame is held for two ticks and then loops. Each arrow takes
                    // the frame count of its own animation.
                    int frame = GameCanvas.frameCounter / 2 % frameCount;
                    sprites[13].drawAnimFrame(GameCanvas.graphics, 0, frame, 0, 110, 0, 0, 0);
                }

                if (!button2Held) {
                    sprites[13].drawFrame(GameCanvas.graphics, 1, 348, 110, 0, 0, 0);
                } else {
                    int frameCount = sprites[13].getFrameCount(1);
                    int frame = GameCanvas.frameCounter / 2 % frameCount;
                    sprites[13].drawAnimFrame(GameCanvas.graphics, 1, frame, 348, 110, 0, 0, 0);
                }
            }

            if (isBlinkVisible()) {
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(40), 174, 230, 3, true);
            }
        }
    }

    private static void runExtrasScreen(int event) {
        touchAreaCount = 0;

        if (event == 0) {
            SoundManager.stopAll();
            setSoftKeys(-1, -1);
            // Keypad keys '2', '4', '6', '8' and '5' are bound to actions 1, 3, 4, 2 and 5 while
            // the panel is shown. Event 3 rebinds the same keys to 8, 10, 12, 14 and 11.
            GameCanvas.bindKey(false, 50, 1);
            GameCanvas.bindKey(false, 52, 3);
            GameCanvas.bindKey(false, 54, 4);
            GameCanvas.bindKey(false, 56, 2);
            GameCanvas.bindKey(false, 53, 5);
            showPanelBadge = false;
            saveCareerSettings();
            PlayerData.show(GameCanvas.getText(128), 0);
        }

        if (event == 3) {
            GameCanvas.bindKey(false, 50, 8);
            GameCanvas.bindKey(false, 52, 10);
            GameCanvas.bindKey(false, 54, 12);
            GameCanvas.bindKey(false, 56, 14);
            GameCanvas.bindKey(false, 53, 11);

            playSound(0, 4, false, 0);
            mainMenuReturnRow = 2;
        }

        if (event == 1) {
            // Map the pressed action to the code handled by the panel.
            int code;
            // Actions 5 and 18 both confirm. Unknown actions send code 0.
            switch (GameCanvas.readKey()) {
                case 1:
                    code = 21;
                    break;
                case 2:
                    code = 32;
                    break;
                case 3:
                    code = 23;
                    break;
                case 4:
                    code = 24;
                    break;
                case 5:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    code = 0;
                    break;
            }
            boolean panelDone = PlayerData.handleKey(code);
            // A state is pushed only when the panel reports a change, and never twice.
            if (panelDone) pushUnique(6);
        }

        if (event == 2) {
            // Any throwable from painting is swallowed, so the rest of the frame continues.
            try { PlayerData.paint(GameCanvas.graphics); }
            catch (Throwable t) { /* painting errors are ignored */ }
        }

        if (event == 4) PlayerData.setActive(false);

        if (event == 5) PlayerData.setActive(true);
    }

    /**
     * Left edge offset for a row; bit 0 of the row's flags moves it in by one step.
     */
    static int getRoadLeftEdge(int segment) {
        // For example, with roadHalfWidth 100, laneSpacing 8 and flags 1, the result is -92. With flags
        // 0, it is -100.
        int side = flagTable[segment] & 1;
        return -roadHalfWidth + side * laneSpacing;
    }

    /**
     * Right edge offset for a row; bit 1 of the row's flags moves it in by one step.
     */
    static int getRoadRightEdge(int segment) {
        // For example, with roadHalfWidth 100, laneSpacing 8 and flags 2 or 3, the result is 92. With
        // flags 0 or 1, it is 100.
        int side = (flagTable[segment] >> 1) & 1;
        return roadHalfWidth - side * laneSpacing;
    }

	private static void drawScene(boolean fgOnly) {
		int nextSegment = nextIndex(cameraSegment);
		int depth;
		// On a turning segment the depth offset is divided by a factor above 1024 that depends on
		// which side of the road the camera sits; e.g. divisor 1280 turns cameraSegOffset 500 into
		// 400.
		if (segmentCurves[nextSegment] != 0) {
			int divisor = segmentCurves[nextSegment] == 0 ? 1024
					: segmentCurves[nextSegment] > 0
							? 1024 + GameCanvas.toInt(
									(roadHalfWidth + cameraLateral) * GameCanvas.sin(segmentCurves[nextSegment]))
							: 1024 + GameCanvas.toInt(
									(roadHalfWidth - cameraLateral) * GameCanvas.sin(-segmentCurves[nextSegment]));
			depth = (cameraSegOffset << 10) / divisor;
		} else {
			depth = cameraSegOffset;
		}
		int lateral;
		if (cameraYaw + cameraYawOffset != 0) {
			depth = GameCanvas.toInt(depth * GameCanvas.cos(cameraYaw + cameraYawOffset));
			lateral = -(cameraLateral - GameCanvas.toInt(GameCanvas.sin(cameraYaw + cameraYawOffset) * depth));
		} else {
			lateral = -cameraLateral;
		}

		// walk the track ahead of the camera, one row per segment
		int segment = cameraSegment;
		int heading = cameraYaw + cameraYawOffset;
		int pitch = angleTable[segment] - (cameraPitch + cameraPitchOffset);
		int x = lateral;
		int z = -depth;
		int relX = 0;
		int relZ = 0;
		int relY = 0;
		// vertical offset of the camera above the road
		int lift = GameCanvas.toInt(playerCar.segOffset * GameCanvas.cos(pitch - GameCanvas.QUARTER_ANGLE));
		if (playerCar.segment != cameraSegment) {
			lift += GameCanvas.toInt(
					GameCanvas.cos(angleTable[cameraSegment] - (cameraPitch + cameraPitchOffset) - GameCanvas.QUARTER_ANGLE) << 10);
		}
		int y = -cameraHeight - (lift + heightBias);
		int dirZ = 0;
		int row;
		// Projects 12 rows, one per segment ahead; the loop leaves row at 12, so the per-row
		// arrays need 13 entries and entry 12 is the far end of row 11.
		for (row = 0; row < 12; row++) {
			sliceCounts[row] = 0;
			rowAngles[row] = heading;
			int dirX = -GameCanvas.cos(heading - GameCanvas.QUARTER_ANGLE);
			dirZ = GameCanvas.cos(pitch);
			int dirY = GameCanvas.cos(pitch - GameCanvas.QUARTER_ANGLE);
			rowSegments[row] = segment;
			segmentX[row] = x;
			segmentDepthZ[row] = z;
			segmentY[row] = y;
			segmentDx[row] = dirX;
			segmentDz[row] = dirZ;
			segmentDy[row] = dirY;
			int prevRelX = x - roadHalfWidth;
			int prevZ = z;
			int prevY = y;
			x += shiftFixed(dirX, 12, 10);
			z += shiftFixed(dirZ, 12, 10);
			y += shiftFixed(dirY, 12, 10);
			relX = x - roadHalfWidth;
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
				int screenY = centerY - GameCanvas.toInt(prevY * scale);
				int screenX = centerX + GameCanvas.toInt(prevRelX * scale);
				int width = GameCanvas.toInt((roadHalfWidth << 1) * scale);
				// Road width stays within 25..2000 pixels. A narrow row is recentred: width 15
				// moves screenX by (15 - 25) >> 1 = -5. A wide row is shifted by half the excess
				// plus a share that follows cameraLateral.
				if (width < 25) {
					screenX += width - 25 >> 1;
					width = 25;
				} else if (width > 2000) {
					int excess = width - 2000;
					screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
					width = 2000;
				}
				projectedX[row] = screenX;
				projectedY[row] = screenY;
				projectedW[row] = width;
			}
			// Rows nearer than 200 keep a stripe scale of 0. The start depth is clamped to at
			// least 10 for the absolute scale and at least 200 for the stripe scale.
			if (relZ >= 200) {
				int nearZ = z - shiftFixed(dirZ, 12, 10);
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
			heading += segmentCurves[segment];
			pitch = angleTable[segment] - (cameraPitch + cameraPitchOffset);
		}
		projectedW[row] = 0;
		stripeScales[row] = 0;
		// The closing point is projected only when it is at least 200 deep and the track still
		// heads away; otherwise its width stays 0 and row 11 is skipped by both road passes.
		if (relZ >= 200 && dirZ > 0) {
			int scale = (focalLength << 12) / relZ;
			int screenY = centerY - GameCanvas.toInt(relY * scale);
			int screenX = centerX + GameCanvas.toInt(relX * scale);
			int width = GameCanvas.toInt((roadHalfWidth << 1) * scale);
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
		switch (skyMode) {
			case 0:
			case 1:
			case 3:
				skyColor = levelHeader[5];
				break;
			case 2:
				skyColor = levelHeader[6];
				break;
			default:
				skyColor = 0;
				break;
		}
		GameCanvas.graphics.setColor(skyColor);
		// Sky fills down to the projected far end of the last row; ground fills from there to the
		// bottom at 240.
		fillClippedRect(viewOrigin - viewScroll, 0, viewWidth, projectedY[12]);
		GameCanvas.graphics.setColor(groundColor);
		fillClippedRect(viewOrigin - viewScroll, projectedY[12], viewWidth, 240 - projectedY[12]);
		int horizon = horizonY;
		if (horizon < projectedY[12]) {
			horizon = projectedY[12];
		}
		// E.g. horizon 120 and backdropHeight 40 put the clouds at 40.
		int cloudY = horizon - backdropHeight >> 1;
		if (cloudSprite >= 0) {
			try {
				sprites[cloudSprite].setPalette(0);
				sprites[cloudSprite].drawFrame(GameCanvas.graphics, 0, cloudLayer0X, cloudY, 0, 0, 0);
				// One extra copy one width to the left or right fills the gap, so the 348-pixel
				// screen is covered as the layer scrolls.
				if (cloudLayer0X > 0) {
					sprites[cloudSprite].drawFrame(GameCanvas.graphics, 0, cloudLayer0X - cloudWidth, cloudY, 0, 0, 0);
				} else if (cloudLayer0X + cloudWidth < 348) {
					sprites[cloudSprite].drawFrame(GameCanvas.graphics, 0, cloudLayer0X + cloudWidth, cloudY, 0, 0, 0);
				}
			} catch (Exception e) {}
		}
		if (cloudSprite >= 0) {
			try {
				sprites[cloudSprite].setPalette(0);
				sprites[cloudSprite].drawFrame(GameCanvas.graphics, 1, cloudLayer1X, cloudY, 0, 0, 0);
				if (cloudLayer1X > 0) {
					sprites[cloudSprite].drawFrame(GameCanvas.graphics, 1, cloudLayer1X - cloudWidth, cloudY, 0, 0, 0);
				} else if (cloudLayer1X + cloudWidth < 348) {
					sprites[cloudSprite].drawFrame(GameCanvas.graphics, 1, cloudLayer1X + cloudWidth, cloudY, 0, 0, 0);
				}
			} catch (Exception e) {}
		}
		try {
			sprites[backdropSprite].drawFrame(GameCanvas.graphics, backdropFrame, backdropX, horizon, 0, 0, 0);
			if (backdropX > 0) {
				sprites[backdropSprite].drawFrame(GameCanvas.graphics, backdropFrame, backdropX - backdropWidth, horizon, 0, 0, 0);
			} else if (backdropX + backdropWidth < 348) {
				sprites[backdropSprite].drawFrame(GameCanvas.graphics, backdropFrame, backdropX + backdropWidth, horizon, 0, 0, 0);
			}
		} catch (Exception e) {}
		setClip(0, 0, 348, 240);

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
				// Open road uses the full width. When closed sides reach roadLaneCount the road
				// collapses to zero width at its centre. Otherwise each closed side removes one
				// lane: nearW 300, roadLaneCount 3, left closed gives x + 100 and width 200. roadLaneCount
				// must not be zero.
				if (leftClosed <= 0 && rightClosed <= 0) {
					roadNearX = nearX;
					roadFarX = farX;
					roadNearW = nearW;
					roadFarW = farW;
					laneLeft[r] = -roadHalfWidth;
					laneRight[r] = roadHalfWidth;
				} else if (leftClosed + rightClosed >= roadLaneCount) {
					roadNearX = nearX + (nearW >> 1);
					roadFarX = farX + (farW >> 1);
					roadNearW = 0;
					roadFarW = 0;
				} else {
					int laneNearW = nearW / roadLaneCount;
					int laneFarW = farW / roadLaneCount;
					int nearShift = laneNearW * leftClosed;
					int farShift = laneFarW * leftClosed;
					roadNearX = nearX + nearShift;
					roadNearW = nearW - (nearShift + laneNearW * rightClosed);
					roadFarX = farX + farShift;
					roadFarW = farW - (farShift + laneFarW * rightClosed);
					laneLeft[r] = -roadHalfWidth + laneSpacing * leftClosed;
					laneRight[r] = roadHalfWidth - laneSpacing * rightClosed;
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
						int rightBase = edgeSurfaceParam(2, seg, stripe);
						int leftBase = edgeSurfaceParam(1, seg, stripe);
						int rightRoadColor = blendColor(fogColor, rightBase, fog);
						int leftRoadColor = blendColor(fogColor, leftBase, fog);
						int rightShoulderBase = edgeSurfaceParam(2, seg, 2);
						int leftShoulderBase = edgeSurfaceParam(1, seg, 2);
						int rightShoulderColor = blendColor(fogColor, rightShoulderBase, fog);
						int leftShoulderColor = blendColor(fogColor, leftShoulderBase, fog);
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
								edgeColor = blendColor(edgeFogColor, edgeColor, fog);
							}
							int edgeWidth = edgeWidths[edgeType];
							int rowScale = stripeScales[r];
							// At the start of an edge run the far end of each edge comes from this
							// row's far road position; later rows take the previous row's near
							// edge as their far edge, so consecutive strips meet
							// without a gap.
							if (edgeStarted == 0) {
								hasLeftEdge = 0;
								hasRightEdge = 0;
								byte sides = edgeSideFlags[edgeType];
								int farEdgeW = GameCanvas.toInt(edgeWidth * stripeScales[r + 1]);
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
							int nearEdgeW = GameCanvas.toInt(edgeWidth * rowScale);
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
											GameCanvas.graphics.setColor(leftShoulderColor);
											fillClippedRect(0, farY, Math.max(nearEdge, farEdge), viewBottom - farY);
										}
										if (nearEdge > farEdge) {
											GameCanvas.graphics.setColor(edgeColor);
											drawTriangle(spanRight, cutY, farEdge, farY, spanLeft, cutY);
											fillClippedRect(spanLeft, cutY, spanRight - spanLeft, viewBottom - cutY);
										}
										GameCanvas.graphics.setColor(leftRoadColor);
										drawTriangle(spanRight, cutY, farEdge, farY, nearEdge, spanY);
										if (cutY != nearY) {
											fillClippedRect(spanLeft, cutY, spanRight - spanLeft, nearY - cutY);
										}
									}
									GameCanvas.graphics.setColor(leftRoadColor);
									if (roadEdge > spanRight) {
										fillClippedRect(spanRight, farY, roadEdge - spanRight, nearY - farY);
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
											GameCanvas.graphics.setColor(rightShoulderColor);
											fillClippedRect(Math.min(nearEdge, farEdge), farY,
													viewWidth - Math.min(nearEdge, farEdge), viewBottom - farY);
										}
										if (nearEdge < farEdge) {
											GameCanvas.graphics.setColor(edgeColor);
											drawTriangle(spanLeft, cutY, farEdge, farY, spanRight, cutY);
											fillClippedRect(spanLeft, cutY, spanRight - spanLeft, viewBottom - cutY);
										}
										GameCanvas.graphics.setColor(rightRoadColor);
										drawTriangle(spanLeft, cutY, farEdge, farY, nearEdge, spanY);
										if (cutY != nearY) {
											fillClippedRect(farEdge, cutY, spanRight - spanLeft, nearY - cutY);
										}
									}
									GameCanvas.graphics.setColor(rightRoadColor);
									if (roadEdge < spanLeft) {
										if (roadEdge < leftLimit) {
											roadEdge = leftLimit;
										}
										fillClippedRect(roadEdge, farY, spanLeft - roadEdge, nearY - farY);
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
								GameCanvas.graphics.setColor(leftRoadColor);
								fillClippedRect(clipX, farY, fillRight - clipX, nearY - farY);
							}
						}
						if (drewRight == 0) {
							int fillLeft = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 8, clipX);
							if (clipRight > fillLeft) {
								GameCanvas.graphics.setColor(rightRoadColor);
								fillClippedRect(fillLeft, farY, clipRight - fillLeft, nearY - farY);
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
		int[][] table = trackEventTable[raceTrackTypes[currentIndex]];
		int pattern = table[raceEvents[currentIndex]][15];
		int markBlendStep = pathValueB;
		int markBlend = pathEnd;
		int markIndex = pathIndexA;
		int showMarks = racingLineOn && forceRedraw && !autoSteer ? 1 : 0;
		int markOffsetStep = pathValueA;
		int markOffset = pathIndexB;
		int lineSpeedLimit = carRanks[playerCar.segment * 3 + 2];
		int brakeLimitedSpeed = lineSpeedLimit - lineSpeedLimit * GameCanvas.toInt(Racer.maxBrakeDecel - playerCar.brakeDecel)
				/ Racer.brakeDecelRanges[dominantChannel(playerCarRecord)];
		int safeSpeed = brakeLimitedSpeed - brakeLimitedSpeed * (Racer.maxGrip - playerCar.grip)
				/ Racer.gripRanges[dominantChannel(playerCarRecord)];
		int excessSpeed = playerCar.speed - safeSpeed > 0 ? playerCar.speed - safeSpeed : 0;
		int playerTopSpeed = playerCar.topSpeed();
		int excessSpeedSpan = playerTopSpeed - safeSpeed + 1 < fadeRange ? playerTopSpeed - safeSpeed + 1 : fadeRange;
		int startColor = gradientColors[0];
		int endColor = gradientColors[2];
		int progress = (excessSpeed << 8) / excessSpeedSpan;
		int startChannel = dominantChannel(startColor);
		int endChannel = dominantChannel(endColor);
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
		int targetColor = progress < 128 ? blendColor(midColor, startColor, (progress << 8) / 128)
				: progress > 128 ? blendColor(endColor, midColor, (progress - 128 << 8) / 128) : midColor;
		// Eases ambientColor toward the target by a factor of 32 per frame instead of jumping.
		ambientColor = blendColor(targetColor, ambientColor, 32);
		for (int r = startRow; r < startRow + 12; r++) {
			// Marking patterns are triples of segment, position and colour index. The entry
			// advances when its segment is reached; between entries offset and blend grow once per
			// row.
			if (showMarks != 0 && r < startRow + 15) {
				int nextMark = (markIndex + 1) % (stripePatterns[pattern].length / 3);
				if (matchesSegment(stripePatterns[pattern][nextMark * 3], rowSegments[r])) {
					markIndex = nextMark;
					int followingMark = (nextMark + 1) % (stripePatterns[pattern].length / 3);
					markOffsetStep = markOffsetPerSegment(markIndex, followingMark);
					markOffset = 0;
					markBlendStep = markBlendPerSegment(markIndex, followingMark);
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
							if (leftClosed + rightClosed < roadLaneCount) {
								Image[] images = roadStripImages[segmentImageTypes[seg << 1]];
								int markWidth = 0;
								int markShrink = 0;
								if (showMarks != 0 && r < startRow + 15) {
									markShrink = 409;
									// Mark width falls by 409 per scanline from the row's near end
									// and per mark drawn, so it runs out after about 2048 / 409 =
									// 5 lines.
									markWidth = 2048 - Math.abs(line - nearY) * 409;
									int markColor = blendColor(
											gradientColors[stripePatterns[pattern][(markIndex + 1)
													% (stripePatterns[pattern].length / 3) * 3 + 2]],
											gradientColors[stripePatterns[pattern][markIndex * 3 + 2]],
											GameCanvas.toInt(markBlend));
									int fadedColor = blendColor(markColor, gradientColors[0],
											(playerCar.speed - fadeStart << 8) / fadeLength);
									GameCanvas.graphics.setColor(fadedColor);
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
									int inset = stripLaneWidths[imageIndex] * leftClosed;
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
											GameCanvas.graphics.setClip(destX, line, firstWidth, 1);
											GameCanvas.graphics.drawImage(image, destX - srcX, line, 0);
											GameCanvas.graphics.setClip(0, 0, 348, 240);
										}
										// Each image holds one half of the scanline: the first
										// part is drawn as stored and the rest is taken from the
										// image's right end with transform 2 (mirrored), at anchor
										// 20 (TOP | LEFT). A closed right lane shortens the
										// mirrored part by one inset.
										if (destX + firstWidth < 348) {
											int mirrorWidth = drawWidth - firstWidth - rightClosed * stripLaneWidths[imageIndex];
											GameCanvas.drawRegion(image, image.getWidth() - mirrorWidth, 0, mirrorWidth, 1, 2,
													destX + firstWidth, line, 20);
										}
										// No mark is drawn on the player's own segment.
										if (racingLineOn && forceRedraw && r < startRow + 15 && seg != playerCar.segment) {
											int markPos = stripePatterns[pattern][markIndex * 3 + 1] & 0xff;
											int laneWidth = (lineW >> 16) / roadLaneCount;
											int markW = GameCanvas.toInt(laneWidth * markWidth);
											// lineW is 16.16, so this is four times the scanline
											// width in pixels: 100 pixels gives 400.
											int lineScale = (lineW >> 6) / 256;
											if (markW > 0) {
												fillClippedRect(destX - srcX + (spare >> 1) + (lineScale * markPos >> 10)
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
			car.viewRow = -1;
			if (car.active) {
				int carRow = -1;
				for (int k = 0; k < 12; k++) {
					if (car.segment == rowSegments[k]) {
						carRow = k;
						break;
					}
				}
				if (carRow >= 0) {
					car.viewRow = carRow;
					// Cars in the last row are kept only while closer than cameraSegOffset; cars
					// beyond it or not visible keep their row but are not queued.
					if (carRow >= 11 && (carRow != 11 || car.segOffset >= cameraSegOffset) || !car.projectToScreen(carRow)) {
						continue;
					}
					short count = sliceCounts[carRow];
					Racer[] queue = sliceQueues[carRow];
					int pos = 0;
					// Insertion keeps each queue ordered by segmentDistance, largest first, so
					// drawing in queue order puts nearer cars over farther ones. A car arriving at
					// a full queue is dropped.
					if (count < queue.length) {
						for (; pos < count && queue[pos].segOffset >= car.segOffset; pos++) {}
						for (int m = count; m > pos; m--) {
							queue[m] = queue[m - 1];
						}
						queue[pos] = car;
						sliceCounts[carRow]++;
					}
				}
			}
		}
		if (skyMode == 1) {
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
				setClip(0, 0, 348, rowClipY[r]);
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
						lineColor = blendColor(edgeFogColor, lineColor, fogAmount);
					}
					int halfLanes = roadLaneCount >> 1;
					int leftClosed = flagTable[seg] & 1;
					int rightClosed = flagTable[seg] >> 1 & 1;
					int laneW = (roadHalfWidth << 1) / roadLaneCount;
					int leftX = segmentX[r] + (halfLanes - leftClosed) * -laneW;
					int rightX = segmentX[r] + (halfLanes - rightClosed) * laneW;
					int nearDepth = rowDepth;
					// Depths of zero are replaced by 1 to keep the divisions defined.
					if (rowDepth == 0) {
						nearDepth = 1;
					}
					int nearScale = (focalLength << 12) / nearDepth;
					int nearLeft = centerX + GameCanvas.toInt(leftX * nearScale);
					int nearRight = centerX + GameCanvas.toInt(rightX * nearScale);
					int nearY = centerY - GameCanvas.toInt(segmentY[r] * nearScale);
					int farDepth;
					if ((farDepth = GameCanvas.toInt(segmentDz[r] * 30) + segmentDepthZ[r]) == 0) {
						farDepth = 1;
					}
					int farScale = (focalLength << 12) / farDepth;
					int farLeft = centerX + GameCanvas.toInt(leftX * farScale);
					int farRight = centerX + GameCanvas.toInt(rightX * farScale);
					int farY = centerY - GameCanvas.toInt(segmentY[r] * farScale);
					GameCanvas.graphics.setColor(lineColor);
					drawTriangle(nearLeft, nearY, farLeft, farY, farRight, farY);
					drawTriangle(nearLeft, nearY, farRight, farY, nearRight, nearY);
				}
				int decorColor = 16777215;
				for (int d = 0; d < 12; d++) {
					if (roadMarkings[d][0] == seg) {
						short offsetX = roadMarkings[d][1];
						short startZ = roadMarkings[d][2];
						short width = roadMarkings[d][3];
						short length = roadMarkings[d][3];
						short taper = roadMarkings[d][4];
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
									int screenLeft0 = centerX + GameCanvas.toInt(left0 * scale0);
									int screenRight0 = centerX + GameCanvas.toInt(right0 * scale0);
									int screenLeft1 = centerX + GameCanvas.toInt(left1 * scale1);
									int screenRight1 = centerX + GameCanvas.toInt(right1 * scale1);
									int screenInnerLeft0 = centerX + GameCanvas.toInt(innerLeft0 * scale0);
									int screenInnerRight0 = centerX + GameCanvas.toInt(innerRight0 * scale0);
									int screenLeft2 = centerX + GameCanvas.toInt(left2 * scale2);
									int screenRight2 = centerX + GameCanvas.toInt(right2 * scale2);
									int screenY0 = centerY - GameCanvas.toInt(baseY * scale0);
									int screenY1 = centerY - GameCanvas.toInt(baseY * scale1);
									int screenY2 = centerY - GameCanvas.toInt(baseY * scale2);
									GameCanvas.graphics.setColor(decorColor);
									GameCanvas.graphics.fillTriangle(screenLeft0, screenY0, screenInnerLeft0, screenY0,
											screenLeft1, screenY1);
									GameCanvas.graphics.fillTriangle(screenInnerRight0, screenY0, screenRight0, screenY0,
											screenRight1, screenY1);
									GameCanvas.graphics.fillTriangle(screenInnerLeft0, screenY0, screenLeft1, screenY1,
											screenLeft2, screenY2);
									GameCanvas.graphics.fillTriangle(screenInnerRight0, screenY0, screenRight2, screenY2,
											screenRight1, screenY1);
									GameCanvas.graphics.drawLine(screenLeft1, screenY1, screenRight1, screenY1);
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
				setClip(0, 0, 348, rowClipY[r]);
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
				setClip(0, 0, 348, rowClipY[r]);
				Racer[] queue = sliceQueues[r];
				short count = sliceCounts[r];
				for (int c = 0; c < count; c++) {
					queue[c].draw();
				}
			}
		}
		// Leaves the full-screen clip for whatever draws after the scene.
		setClip(0, 0, 348, 240);
	}



    static int nextIndex(int segment) {
        // Wraps at trackLength. With 10 entries, 9 goes to 0.
        int next = segment + 1;
        if (next >= trackLength) {
            next = 0;
        }
        return next;
    }


    static int prevIndex(int segment) {
        // Wraps below zero. With 10 entries, 0 goes to 9.
        int previous = segment - 1;
        if (previous < 0) {
            previous = trackLength - 1;
        }
        return previous;
    }


    static int leftBranchStart(int mode) {
        return leftBranchRanges[2];
    }

    static int leftBranchEnd(int mode) {
        return leftBranchRanges[3];
    }


    static int rightBranchStart(int mode) {
        return rightBranchRanges[0];
    }


    static int rightBranchEnd(int mode) {
        return rightBranchRanges[1];
    }


    private static void scrollTo(int targetX, int targetY) {
        // Translates by the difference only, so the graphics origin always ends at the target. The
        // stored position must match the translation already applied.
        int dx = targetX - translateX;
        int dy = targetY - translateY;
        graphics.translate(dx, dy);
        translateX = targetX;
        translateY = targetY;
    }


    private static void clipScreenRect(int x, int y, int width, int height) {
        setClip(0 - translateX, y - translateY, 348, height);
    }


    // Fills a rectangle trimmed to the current clip.
    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // A rectangle with no overlap is not drawn at all.
        if (!(x >= clipRight) && x + width >= clipX && !(y >= clipBottom) && y + height >= clipY) {
            // Trims each side to the clip. For example, clipX 0, x -5, width 20 gives x 0, width
            // 15.
            if (x < clipX) {
                int overflow = clipX - x;
                x += overflow;
                width -= overflow;
            }

            if (x + width >= clipRight) {
                int overflow = x + width - clipRight;
                width -= overflow;
            }

            if (y < clipY) {
                int overflow = clipY - y;
                y += overflow;
                height -= overflow;
            }

            if (y + height >= clipBottom) {
                int overflow = y + height - clipBottom;
                height -= overflow;
            }

            fillRect(x, y, width, height);
        }
    }


    /**
     * Mixes two RGB colors channel by channel, with mixWeight as the weight of overColor out of
     * 256. Alpha is always forced to 0xFF. For example, 0xFF0000 over 0x0000FF at mixWeight 128 gives
     * 0xFF7F007F.
     */
    private static int blendColor(int overColor, int underColor, int mixWeight) {

        int result = -16777216;
        int mask = 16711680;
        if (mixWeight <= 0x0) {
            return underColor;
        } else if (mixWeight >= 256) {
            return overColor;
        } else {
            int inverse = -mixWeight + 256;
            while (mask > 0) {
                int partA = (overColor & mask) * mixWeight;
                int partB = (underColor & mask) * inverse;
                // The red products can exceed the int range, but the wrapped sum still holds the
                // right bits 24..31, and only those survive the shift and mask.
                result |= partA + partB >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }


    private static int dominantChannel(int rgb) {
        int[] values = new int[]{rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255};
        int red = values[0];
        int green = values[1];
        int channel;
        // Ties go to red first, then to green. For example, (10, 10, 5) returns 0.
        if (Math.max(red, green) == values[0] && Math.max(values[0], values[2]) == values[0]) {
            channel = 0;
        } else if (Math.max(values[1], values[2]) == values[1]) {
            channel = 1;
        } else {
            channel = 2;
        }

        return channel;
    }


    private static int otherComponent(int a, int b) {
        // Only two values are excluded among three, so the -1 fallback is never reached.
        for(int i = 0; i < 3; ++i) {
            if (i != a && i != b) {
                return i;
            }
        }

        return -1;
    }


    private static int componentValue(int rgb, int channel) {
        // The shift binds before the &, so the byte stays in place rather than moving down. For
        // example, 0x1234 with mask 1 gives 0x1200.
        return rgb & 255 << 8 * channel;
    }

    /**
     * Reads the car model table of pack "/4".
     */
    private static void loadCarModelTable() {
        // The table is read once. carModels is already non-null if reading throws, so later calls
        // never reread.
        if (carModels == null) {
            int count = getCarCount();
            carModels = new int[count][27];
            carGearTables = new int[count][2][];
            try {
                openPack("/4");

                for (int i = 0; i < count; ++i) {
                    selectEntry(i);
                    carModels[i][1] = readByte() & 255;
                    carModels[i][2] = readByte() & 255;
                    carModels[i][3] = readByte() & 255;
                    carModels[i][4] = readByte() & 255;
                    carModels[i][5] = readShort();
                    carModels[i][6] = readShort();
                    carModels[i][7] = readShort();
                    carModels[i][8] = readShort();
                    carModels[i][9] = readShort();
                    // Values are stored as fixed point with 12 fraction bits, then scaled by
                    // 10/36. For example, 360 becomes 360 << 12, then 100 << 12. Even a full short
                    // shifted and times 10 stays within int.
                    carModels[i][0] = readShort() << 12;
                    carModels[i][0] = carModels[i][0] * 10 / 36;
                    int listLength = readByte() & 255;
                    // Each list gets a leading 0 entry, so its length is the record count plus
                    // one.
                    carGearTables[i][0] = new int[listLength + 1];
                    carGearTables[i][0][0] = 0;

                    int j;
                    for (j = 0; j < listLength; ++j) {
                        carGearTables[i][0][j + 1] = readShort() << 12;
                        carGearTables[i][0][j + 1] = carGearTables[i][0][j + 1] * 10 / 36;
                    }

                    listLength = readByte() & 255;
                    carGearTables[i][1] = new int[listLength + 1];
                    carGearTables[i][1][0] = 0;

                    for (j = 0; j < listLength; ++j) {
                        carGearTables[i][1][j + 1] = readShort() << 12;
                        carGearTables[i][1][j + 1] = carGearTables[i][1][j + 1] / 1000;
                    }

                    carModels[i][10] = readShort() << 12;
                    carModels[i][11] = shiftFixed(readShort(), 8, 12);
                    carModels[i][12] = (readByte() & 255) * FULL_ANGLE / 360;
                    carModels[i][13] = readShort();
                    carModels[i][14] = readByte() & 255;

                    // The record layout is read strictly in order. Changing the order of any read
                    // shifts every field after it.
                    for (j = 0; j < 11; ++j) {
                        carModels[i][j + 15] = readByte() & 255;
                    }

                    carModels[i][26] = (readByte() & 255) * 10;
                }

                closePack();
            } catch (Exception e) {
                return;
            }
        }

    }


    static final void loadCarModelInto(int model, Racer car) {
        if (carModels == null) {
            loadCarModelTable();
        }

        // The tables are copied element by element, so the player bonuses below change only this
        // unit and never the cached table.
        int speedCount = carGearTables[model][0].length;
        car.speedTiers = new int[speedCount];

        for (int i = 0; i < speedCount; ++i) {
            car.speedTiers[i] = carGearTables[model][0][i];
        }

        int gearCount = carGearTables[model][1].length;
        car.gearRatios = new int[gearCount];

        for (int i = 0; i < gearCount; ++i) {
            car.gearRatios[i] = carGearTables[model][1][i];
        }

        car.brakeDecel = carModels[model][10];
        car.counter = carModels[model][11];
        car.grip = carModels[model][12];
        car.driftRating = carModels[model][13];
        int rating = car.driftRating;
        if (rating > 3000) {
            rating = 3000;
        } else if (rating < 1000) {
            rating = 1000;
        }

        // driftRating is clamped to 1000..3000 and mapped linearly: 1000 gives the minimum, 3000 the
        // maximum and 2000 the midpoint.
        car.assistSlideMinSpeed = Tuning.assistSlideSpeedMin + (rating - 1000) * (Tuning.assistSlideSpeedMax - Tuning.assistSlideSpeedMin) / 2000;
        rating = car.driftRating;
        if (rating > 3000) {
            rating = 3000;
        } else if (rating < 1000) {
            rating = 1000;
        }

        car.slideEndSpeed = Tuning.slideEndSpeedMin + (rating - 1000) * (Tuning.slideEndSpeedMax - Tuning.slideEndSpeedMin) / 2000;
        car.carExtents = new int[12];

        for(int i = 0; i < 12; ++i) {
            // Only eleven bytes are read into slots 15..25, so carExtents[11] takes slot 26, the
            // byte times 10.
            car.carExtents[i] = carModels[model][i + 15];
        }

        // The player's car: its values are raised by the percentages of sumUpgradeBonus.
        if (car == playerCar) {
            // Multiply before dividing to keep precision. For example, counter 200 with a slot sum
            // of 15 becomes 200 * 115 / 100 = 230.
            car.counter = car.counter * (100 + sumUpgradeBonus(playerCarRecord, 0, -1, -1));
            car.counter /= 100;
            car.brakeDecel = car.brakeDecel * (100 + sumUpgradeBonus(playerCarRecord, 1, -1, -1));
            car.brakeDecel /= 100;
            int oldTopSpeed = car.speedTiers[speedCount - 1];
            int topStep = car.speedTiers[speedCount - 1] - car.speedTiers[speedCount - 2];
            int topGear = car.gearRatios[gearCount - 1];
            car.speedTiers[speedCount - 1] *= 100 + sumUpgradeBonus(playerCarRecord, 3, -1, -1);
            car.speedTiers[speedCount - 1] /= 100;
            car.gearRatios[gearCount - 1] += div(mul(car.speedTiers[speedCount - 1] - oldTopSpeed, topGear), topStep);
            car.grip = car.grip * (100 + sumUpgradeBonus(playerCarRecord, 2, -1, -1));
            car.grip /= 100;
        }

        car.spawnAt(0, 0, 0, 0, 0);
    }

    private static int getCarSpriteId(int idx) {
        return carModels[getRecordField(idx, 0)][1];
    }

    private static int getCarColorRow(int idx) {
        return carModels[getRecordField(idx, 0)][2];
    }


    private static int getCarNameId(int idx) {
        return carModels[getRecordField(idx, 0)][5];
    }


    private static int getCarInfoTextId(int idx) {
        return carModels[getRecordField(idx, 0)][6];
    }


    private static int getUnitSpeed(int idx) {
        return carModels[getRecordField(idx, 0)][7];
    }

    /**
     * Creates the racers.
     */
    private static void createRacers() {
        int[][] table = trackEventTable[raceTrackTypes[currentIndex]];
        int count = table[raceEvents[currentIndex]][17];
        entries = new Racer[count];
        racers = entries;
        // The points of a series are kept from race to race: they start empty at its first race.
        if (currentIndex == 0) {
            racePoints = new byte[count][seriesRaceCount];
            raceTimes = new int[count][seriesRaceCount];
        }
        standingPoints = new byte[count];
        standingTimes = new int[count];
        standingSlots = new byte[count];

        // The last slot of entries is left null here, and the loops over entries stop at length -
        // 1. standingSlots still gets its own index for the last slot.
        for (int i = 0; i < count - 1; ++i) {
            entries[i] = new Racer();
            standingSlots[i] = (byte) i;
        }

        standingSlots[count - 1] = (byte) (count - 1);
    }

    /**
     * Gives each rival a random car.
     */
    private static void assignRivalCars() {
        for (int i = 0; i < entries.length - 1; ++i) {
            entries[i].racerId = i;

            do {
                int group = findCarGroup(playerCarRecord);
                int groupSize = groupCarCounts[group];
                int groupStart = 0;

                // groupStart is the offset of the chosen group, the sum of the group sizes before it.
                // With sizes {4, 3, 5} and combo 1 it is 4, so records 4..6 are the choices.
                for (int k = 0; k < group; ++k) {
                    groupStart += groupCarCounts[k];
                }

                int candidateCount = 0;
                int[] candidates = new int[groupSize];
                // A category of -1 falls through to the unfiltered list, even in mode 0.
                if (gameMode == 0 && getTrackCarCategory(raceTrackSlots[currentIndex]) != -1) {
                    for (int k = 0; k < groupSize; ++k) {
                        int category = getRecordField(k + groupStart, 8);
                        if (category == getTrackCarCategory(raceTrackSlots[currentIndex])) {
                            candidates[candidateCount++] = k;
                        }
                    }
                } else if (gameMode == 2) {
                    for (int k = 0; k < groupSize; ++k) {
                        if (meetsRequirements(k + groupStart)) {
                            candidates[candidateCount++] = k;
                        }
                    }
                } else {
                    while(candidateCount < groupSize) {
                        candidates[candidateCount] = candidateCount++;
                    }
                }

                // Candidates hold indices within the group. Adding groupStart turns them into record
                // indices.
                int picked = candidates[random(0, candidateCount)] + groupStart;
                entries[i].colorIndex = picked;
            } while(entries[i].colorIndex == -1);

            entries[i].bodySpriteId = getCarSpriteId(entries[i].colorIndex);
            entries[i].wheelFrame = getCarColorRow(entries[i].colorIndex);
            entries[i].label = GameCanvas.getText(getCarNameId(entries[i].colorIndex));
            entries[i].initRival(i);
        }

    }

    /**
     * Builds the sprite frames of the player's car.
     */
    private static void buildPlayerCarFrames(boolean rebuildFrames) {
        if (rebuildFrames) {
            // Each row holds 33 frames. For example, playerCarColorIndex 2 uses frames 66..98.
            int frameBase = 33 * playerCarColorIndex;
            playerCar.paletteVariant = playerCarPaint;
            sprites[playerCarImageId].setPalette(playerCarPaint);

            for (int i = 0; i < 33; ++i) {
                sprites[playerCarImageId].buildFrameImages(playerCarPaint, frameBase + i);
            }

            sprites[playerCarImageId].freePixels();
            Racer.spriteSheet = sprites[playerCarImageId];
            Racer.hitEffectSprite = sprites[57];
            Racer.spawnCounter = 0;
            Racer.effectSprite = sprites[61];
            if (raceEventTypes[currentIndex] == 7) {
                SpriteCache.loadFrameSized(60, 0, 6);
            }
        }

    }

    /**
     * Picks a random paint variant for each rival car and loads its frames.
     */
    private static void loadRivalCarFrames() {
        int[] frames = new int[1];
        // /12 stays open while the opponent frames load and is closed only after the release loop.
        openPack("/12");

        for (int i = 0; i < entries.length - 1; ++i) {
            int body = entries[i].bodySpriteId;
            int variant = random(0, sprites[body].paletteCount);
            // The chosen variant is stored as paletteVariant so the racer draws the same variant it
            // loaded.
            frames[0] = variant;
            entries[i].paletteVariant = variant;
            loadSprite(body, false);
            SpriteCache.loadFrames(body, 4, frames, 6, false);
            SpriteCache.loadFrames(body, 27, frames, 6, false);
            SpriteCache.loadFrames(body, 1, frames, 6, false);
            SpriteCache.loadFrames(body, 24, frames, 6, false);
        }

        SpriteCache.loadFrameSized(60, 1, 6);

        int type;
        for (int i = 0; i < getCarCount(); ++i) {
            type = getCarSpriteId(i);
            if (type != playerCarImageId) {
                releaseSprite(type);
            }
        }

        closePack();
    }

    /**
     * Preloads the main sprites.
     */
    private static void preloadSprites(boolean enabled) {
        if (enabled) {
            requestSpriteLoad(playerCarImageId);
            requestSpriteLoad(60);
            requestSpriteLoad(57);
            requestSpriteLoad(61);
            requestSpriteLoad(27);
            requestSpriteLoad(28);
            requestSpriteLoad(alertSpriteId);
            requestSpriteLoad(21);
            requestSpriteLoad(22);
            requestSpriteLoad(23);
            requestSpriteLoad(24);
            requestSpriteLoad(18);
            requestSpriteLoad(26);

            for (int i = 0; i < getCarCount(); ++i) {
                int type = getCarSpriteId(i);
                requestSpriteBuild(type, 1, false, false);
            }

            requestSpriteLoad(25);
            requestSpriteBuild(58, 1, false, false);
            requestSpriteLoad(62);
            requestSpriteLoad(63);
            requestSpriteLoad(64);
        }
    }

    /**
     * Releases the sprite the animation holds and clears the handle.
     */
    private static void releaseAnimationSprite(SoundManager handle) {
        if (handle != null) {
            if (handle.sprite != null) {
                handle.sprite.release();
            }

            // The field is cleared even when the sound was already null, so a second call releases
            // nothing.
            handle.sprite = null;
        }
    }

    /**
     * Load scheduler: each call runs the one step that loadStepIndex selects.
     */
    private static void runLoadPhase(boolean needResume, boolean rebuildRacers) {
        // This is true only when resuming with rebuildRacers set. The phases guarded by "needResume &&
        // !rebuildOnResume" are therefore skipped on a resume without it, and their racer,
        // sprite and sound state is kept from before.
        boolean rebuildOnResume = rebuildRacers & needResume;
        // A "break" in a case leaves the method just as "return" does, so a skipped phase does
        // nothing on that call.
        switch (loadStepIndex) {
            case 0:
                {
                    if (needResume) {
                        // On a resume the previous level is torn down first. Whether racer arrays,
                        // car frames and shared sounds go too follows the same flag that later
                        // decides whether they are rebuilt.
                        unloadLevel(rebuildOnResume);
                    } else {
                        // This path releases sprites, overlays and sound set 4 before the level
                        // data is read.
                        cars = null;
                        releaseSprite(1);
                        releaseSprite(2);
                        releaseSprite(3);
                        releaseSprite(2);
                        for (int i = 0; i < getCarCount(); i++) {
                            releaseSprite(carModels[getRecordField(i, 0)][3]);
                        }
                        releaseSprite(6);
                        releaseSprite(9);
                        releaseSprite(10);
                        releaseSprite(16);
                        releaseSprite(17);
                        for (int i = 0; i < getCarCount(); i++) {
                            int carSprite;
                            if ((carSprite = getCarSpriteId(i)) >= 0) {
                                releaseSprite(carSprite);
                                SpriteCache.release(carSprite, 32);
                            }
                        }
                        resourceImages[0] = null;
                        if (widgets[0] != null) {
                            widgets[0].release();
                            widgets[0] = null;
                        }
                        if (widgets[2] != null) {
                            widgets[2].release();
                            widgets[2] = null;
                        }
                        SoundManager.unloadSound(4);
                        System.gc();
                    }
                    // Loads the minimap data.
                    int miniMapEntry = raceTrackTypes[currentIndex];
                    // The resource is copied into a byte array before closePack, so the pack can
                    // be closed before parsing starts.
                    try {
                        GameCanvas.openPack("/9");
                        byte[] miniMapBytes = GameCanvas.readResource(miniMapEntry);
                        GameCanvas.closePack();
                        DataInputStream miniMapStream = new DataInputStream(new ByteArrayInputStream(miniMapBytes));
                        // Layout is a short count, then per entry one short and two signed bytes.
                        // Each entry becomes three shorts, so 5 entries fill 15 slots.
                        miniMapData = new short[(miniMapCount = miniMapStream.readShort()) * 3];
                        for (int i = 0; i < miniMapCount; i++) {
                            miniMapData[i * 3] = miniMapStream.readShort();
                            miniMapData[i * 3 + 1] = miniMapStream.readByte();
                            miniMapData[i * 3 + 2] = miniMapStream.readByte();
                        }
                    } catch (Exception ex) { new StringBuffer().append("loadMiniMap: ").append(ex); }
                    sharedSpriteData = Sprite.pixelBuffer;
                    lineBuffer = sharedSpriteData;
                    return;
                }
            case 1:
                GameCanvas.openPack("/5");
                return;
            case 2:
                // These two overlays are built here and get their data in the next phase. Both
                // need pack "/5", which stays open from phase 1 to phase 4.
                widgets[3] = buildSprite(3, 1, 255, true, true);
                widgets[2] = buildSprite(2, 9, 255, true, true);
                return;
            case 3:
                {
                    short[] drivePart2Short = (short[]) GameCanvas.readData(7);
                    widgets[3].setCharMap(drivePart2Short);
                    short[] driveSideShort = (short[]) GameCanvas.readData(6);
                    widgets[2].setCharMap(driveSideShort);
                    return;
                }
            case 4:
                GameCanvas.closePack();
                return;
            case 5:
                {
                    if (needResume && !rebuildOnResume) {
                        break;
                    }
                    int[][] trackParams = trackEventTable[raceTrackTypes[currentIndex]];
                    int racerCount = trackParams[raceEvents[currentIndex]][17];
                    // Each racer row gets at least 10 entity slots. A point count of 7 gives 10, a
                    // count of 14 gives 14.
                    int entitySlotCount = racerCount > 10 ? racerCount : 10;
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
                    racerEntities = new Racer[26][entitySlotCount];
                    racerMoveX = new int[26];
                    racerMoveY = new int[26];
                    racerMoveZ = new int[26];
                    racerShiftX = new int[26];
                    racerShiftY = new int[26];
                    racerShiftZ = new int[26];
                    cameraState = new int[4];
                    // drawScene's per-row tables: 12 rows ahead of the camera plus the far end of
                    // the last one; a row queues at most as many cars as the racer arrays hold.
                    rowSegments = new int[13];
                    rowAngles = new int[13];
                    segmentX = new int[13];
                    segmentY = new int[13];
                    segmentDepthZ = new int[13];
                    segmentDx = new int[13];
                    segmentDy = new int[13];
                    segmentDz = new int[13];
                    projectedX = new int[13];
                    projectedY = new int[13];
                    projectedW = new int[13];
                    stripeScales = new int[13];
                    rowAbsScales = new int[13];
                    rowClipX = new int[13];
                    rowClipY = new int[13];
                    rowClipWidth = new int[13];
                    laneLeft = new int[13];
                    laneRight = new int[13];
                    sliceCounts = new short[13];
                    sliceQueues = new Racer[13][26];
                    loadSurfaceTable();
                    return;
                }
            case 6:
                loadTrackRecord(raceTrackTypes[currentIndex]);
                return;
            case 7:
                {
                    // Both sprites are read while pack "/3" is open. Their widths are taken only
                    // after the pack is closed.
                    GameCanvas.openPack("/3");
                    if (levelBackdropSprite >= 0) {
                        loadSprite(levelBackdropSprite, false);
                    }
                    if (levelCloudSprite >= 0) {
                        loadSprite(levelCloudSprite, false);
                    }
                    GameCanvas.closePack();
                    altObjectFogColor = levelHeader[8];
                    objectFogColor = levelHeader[10];
                    if (levelBackdropSprite >= 0) {
                        sprites[levelBackdropSprite].setPalette(0);
                        sprites[levelBackdropSprite].buildModuleImages(0, 0, -1, -1);
                        sprites[levelBackdropSprite].freePixels();
                        backdropWidth = sprites[levelBackdropSprite].getFrameWidth(0);
                        sprites[levelBackdropSprite].setPalette(0);
                    } else {
                        // When no sign sprite exists, the width falls back to 696.
                        backdropWidth = 696;
                    }
                    // This is a 12-bit fixed-point scale per degree. A width of 696 gives 696 *
                    // 4096 / 360 = 7918.
                    backdropPixelsPerDegree = (backdropWidth << 12) / 360;
                    if (levelCloudSprite >= 0) {
                        sprites[levelCloudSprite].buildModuleImages(0, 0, -1, -1);
                        sprites[levelCloudSprite].buildModuleImages(0, 0, -1, -1);
                        sprites[levelCloudSprite].freePixels();
                        cloudWidth = sprites[levelCloudSprite].getFrameWidth(0);
                        sprites[levelCloudSprite].setPalette(0);
                        // cloudScrollFactor is the full width in 12-bit fixed point, with no division.
                        cloudScrollFactor = cloudWidth << 12;
                    } else {
                        cloudWidth = 696;
                        cloudScrollFactor = 696 << 12;
                    }
                    // drawScene draws the first sprite as the backdrop and the second as the
                    // two cloud layers.
                    backdropSprite = levelBackdropSprite;
                    cloudSprite = levelCloudSprite;
                    // One row of 61 rotated frames is kept per source image.
                    roadStripImages = new Image[roadTextureIds.length][61];
                    roadTextureImages = new Image[roadTextureIds.length];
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
                roadTextureImages[cursor] = loadImage(roadTextureIds[cursor]);
                // Stepping loadStepIndex back keeps this phase selected while cursor moves to the
                // next image.
                if (++cursor < roadTextureIds.length) {
                    loadStepIndex--;
                    return;
                }
                cursor = 0;
                return;
            case 10:
                {
                    // cursor advances even for a null image, so every index is visited exactly
                    // once.
                    int imageIndex = cursor++;
                    if (roadTextureImages[imageIndex] != null) {
                        textureWidth = roadTextureImages[imageIndex].getWidth();
                        textureHeight = roadTextureImages[imageIndex].getHeight();
                        // The pixel buffer is reused across images of equal size and only
                        // reallocated when the area changes.
                        if ((pixelBuffer == null) || (pixelBuffer.length != (textureWidth * textureHeight))) {
                            pixelBuffer = null;
                            pixelBuffer = new int[textureWidth * textureHeight];
                        }
                        // rowStride equals w here, so the row shift is a no-op and only the pixel read
                        // takes place.
                        shiftImageRows(roadTextureImages[imageIndex], pixelBuffer, 0, textureWidth, 0, 0, textureWidth, textureHeight);
                        // The decoded image is dropped before the rotated frames are built, so
                        // that both are not held at once.
                        roadTextureImages[imageIndex] = null;
                        System.gc();
                        int tintRgb = 0;
                        int tintWeight = 0;
                        if (stripTintMode == 2) {
                            // The shift binds after the subtraction. stripTintLevel 60 gives (40 << 7) /
                            // 40 = 128, and stripTintLevel 20 gives 0.
                            tintWeight = (stripTintLevel - 20 << 7) / 40;
                            tintRgb = 1052693;
                        }
                        buildShadedStrips(pixelBuffer, roadStripImages[imageIndex], 25, 1000, levelHeader[3], levelHeader[4], levelHeader[2], tintRgb, tintWeight);
                    }
                    if (cursor < roadTextureIds.length) {
                        loadStepIndex--;
                        return;
                    }
                    cursor = 0;
                    return;
                }
            case 11:
                // Widths come from the first image row only. That row must exist, and roadLaneCount
                // must be at least 2 or the division fails.
                stripLaneWidths = new short[61];
                for (int stripIndex = 0; stripIndex < 61; stripIndex++) {
                    if (roadStripImages[0][stripIndex] != null) {
                        stripLaneWidths[stripIndex] = (short) (roadStripImages[0][stripIndex].getWidth() / (roadLaneCount >> 1));
                    }
                }
                pixelBuffer = null;
                GameCanvas.closePack();
                return;
            case 12:
                if (needResume && !rebuildOnResume) {
                    break;
                }
                GameCanvas.resetTexts();
                // The player is stored in the last slot of racers. racers must already be
                // allocated when this runs, and unloadLevel relies on the same layout.
                GameCanvas.loadTexts(textPackPath, 2);
                GameCanvas.closePack();
                GameCanvas.openPack("/4");
                createRacers();
                me = new Racer(0);
                playerCar = me;
                me.modelId = getRecordField(playerCarRecord, 0);
                loadCarModelInto(me.modelId, me);
                playerCarImageId = getCarSpriteId(playerCarRecord);
                playerCarColorIndex = getCarColorRow(playerCarRecord);
                me.bodySpriteId = playerCarImageId;
                me.colorIndex = playerCarColorIndex;
                me.label = GameCanvas.getText(getCarNameId(playerCarRecord));
                racers[racers.length - 1] = me;
                GameCanvas.closePack();
                System.gc();
                return;
            case 13:
                if (needResume && !rebuildOnResume) {
                    break;
                }
                assignRivalCars();
                GameCanvas.closePack();
                System.gc();
                return;
            case 14:
                GameCanvas.resetTexts();
                GameCanvas.loadTexts(textPackPath, 3);
                GameCanvas.closePack();
                return;
            case 15:
                System.gc();
                return;
            case 16:
                preloadSprites(!needResume || rebuildOnResume);
                GameCanvas.openPack("/12");
                return;
            case 17:
                // Skips the sprites that need no loading, and loads one at a time.
                while (cursor < 66 && !spriteLoadPending[cursor]) {
                    cursor++;
                    loadProgressCount++;
                }
                if (cursor < 66) {
                    // Flags below 47 are cleared without loading anything.
                    if (cursor >= 47) {
                        loadSprite(cursor, false);
                    }
                    spriteLoadPending[cursor] = false;
                    cursor++;
                    loadStepIndex--;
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
                    if (needResume && !rebuildOnResume) {
                        break;
                    }
                    GameCanvas.openPack("/6");
                    loadSprite(27, false);
                    // bg points at sprite 27 only after it has been loaded.
                    bg = sprites[27];
                    loadSprite(28, false);
                    loadSprite(alertSpriteId, true);
                    loadSprite(21, false);
                    loadSprite(22, false);
                    loadSprite(23, false);
                    loadSprite(24, false);
                    loadSprite(18, false);
                    loadSprite(25, true);
                    prebuildSprite(61);
                    loadSprite(26, false);
                    sprites[26].buildModuleImages(0, 1, 3, -1);
                    sprites[26].setMode(0, 1);
                    sprites[26].buildModuleImages(0, 0, 0, -1);
                    sprites[26].freePixels();
                    sprites[58].setMode(0, 1);
                    sprites[58].buildModuleImages(0, 0, -1, -1);
                    sprites[58].freePixels();
                    GameCanvas.closePack();
                    sprites[62].setMode(0, 1);
                    sprites[63].setMode(0, 1);
                    prebuildSprite(62);
                    prebuildSprite(63);
                    sprites[64].setMode(0, 1);
                    prebuildSprite(64);
                    // Alpha 0xCC is placed over the RGB of shadowColor. For example, 0x123456
                    // becomes 0xCC123456.
                    int overlayArgb = 0xcc000000 | shadowColor & 0xffffff;
                    sprites[60].setColor(0, overlayArgb);
                    prebuildSprite(60);
                    return;
                }
            case 20:
                if (needResume && !rebuildOnResume) {
                    break;
                }
                bg = sprites[27];
                SpriteCache.loadFrame(25, 1);
                sprites[25].setMode(0, 1);
                return;
            case 21:
                if (needResume && !rebuildOnResume) {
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
                if (needResume && !rebuildOnResume) {
                    break;
                }
                loadRivalCarFrames();
                return;
            case 23:
                buildPlayerCarFrames(!needResume || rebuildOnResume);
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
                // cachedSprites must hold at least 147 entries.
                for (int i = 0; i < 147; i++) {
                    cachedSprites[i] = null;
                }
                System.gc();
                return;
            case 28:
                {
                    byte level = raceTrackSlots[currentIndex];
                    // trackSlotTable stores 8 shorts per level. Field 4 holds the sound set id that
                    // unloadLevel later unloads.
                    raceSoundId = trackSlotTable[(level << 3) + 4];
                    boolean loadSharedSounds = !needResume || rebuildOnResume;
                    markSoundForLoad(raceSoundId, false);
                    // These are the same eight sets that unloadLevel unloads when it disposes
                    // everything.
                    if (loadSharedSounds) {
                        markSoundForLoad(6, false);
                        markSoundForLoad(5, false);
                        markSoundForLoad(11, false);
                        markSoundForLoad(9, false);
                        markSoundForLoad(10, false);
                        markSoundForLoad(12, false);
                        markSoundForLoad(7, false);
                        markSoundForLoad(8, false);
                    }
                    GameCanvas.openPack("/10");
                    return;
                }
            case 29:
                loadNextMarkedSound();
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
     * With fullUnload false, only track, map and image data are freed. Racers, the player, car
     * frames and shared sounds are kept for the resume.
     */
    private static void unloadLevel(boolean fullUnload) {
        if (fullUnload) {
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
            Racer.spriteSheet = null;
            Racer.hitEffectSprite = null;
            Racer.effectSprite = null;
            releaseSprite(playerCarImageId);
            releaseSprite(60);
            releaseSprite(57);
            releaseSprite(61);
            releaseSprite(alertSpriteId);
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
            if (widgets[3] != null) {
                widgets[3].release();
            }
            widgets[3] = null;
            releaseAnimationSprite(tempSound);
            releaseAnimationSprite(backgroundSound);
            releaseAnimationSprite(endSound);
            releaseAnimationSprite(null);
            SpriteCache.release(58, 0);
            SpriteCache.release(58, 1);
            SpriteCache.release(58, 2);
            SpriteCache.release(58, 3);
            SpriteCache.release(58, 4);
            SpriteCache.release(58, 5);

            // Releases the frames of the player's car.
            if (me != null) {
                // Each colour owns 32 frames after the 9 shared ones. Colour 2 uses frames 73 to
                // 86, then 87 to 95.
                for (int i = 0; i < 9; i++) {
                    SpriteCache.release(playerCarImageId, i);
                }
                for (int i = 0; i < 14; i++) {
                    int firstFrame = 32 * playerCarColorIndex + 9;
                    SpriteCache.release(playerCarImageId, firstFrame + i);
                }
                for (int i = 0; i < 9; i++) {
                    SpriteCache.release(60, i);
                }
                for (int i = 0; i < 9; i++) {
                    int firstFrame = 32 * playerCarColorIndex + 23;
                    SpriteCache.release(playerCarImageId, firstFrame + i);
                }
            }

            // Releases the frames of the other cars (the last entry is the player).
            if (racers != null) {
                // The last entry is the player, whose frames were released above.
                for (int i = 0; i < racers.length - 1; i++) {
                    if (racers[i] != null) {
                        int bodySprite = racers[i].bodySpriteId;
                        SpriteCache.release(bodySprite, 4);
                        SpriteCache.release(bodySprite, 27);
                        SpriteCache.release(bodySprite, 1);
                        SpriteCache.release(bodySprite, 24);
                    }
                }
                SpriteCache.release(60, 1);
            }

            SpriteCache.release(25, 1);
        }
        // A negative id means the sprite was never loaded.
        if (levelBackdropSprite >= 0) {
            releaseSprite(levelBackdropSprite);
        }
        if (levelCloudSprite >= 0) {
            releaseSprite(levelCloudSprite);
        }
        levelHeader = null;
        roadTextureIds = null;
        driverIds = null;
        trackMarkers = null;
        if (trackSections != null) {
            for (int index = 0; index < trackSections.length; index++) {
                if (trackSections[index] != null) {
                    for (int entry = 0; entry < trackSections[index].length; entry++) {
                        trackSections[index][entry] = null;
                    }
                    trackSections[index] = null;
                }
            }
            trackSections = null;
        }
        if (sectionPoints != null) {
            for (int index = 0; index < sectionPoints.length; index++) {
                sectionPoints[index] = null;
            }
            sectionPoints = null;
        }
        sectionLengths = null;
        sectionTypes = null;
        if (sectionBounds != null) {
            for (int index = 0; index < sectionBounds.length; index++) {
                sectionBounds[index] = null;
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
        rangeStarts = null;
        rangeEnds = null;
        markerX = null;
        markerY = null;
        unloadTypes = null;
        itemTypes = null;
        unloadPositions = null;
        objectStates = null;
        objectFrames = null;
        if (naviPointList != null) {
            for (int index = 0; index < naviPointList.length; index++) {
                naviPointList[index] = null;
            }
            naviPointList = null;
        }
        pathTable = null;
        itemX = null;
        itemY = null;
        SoundManager.unloadSound(raceSoundId);
        if (fullUnload) {
            SoundManager.unloadSound(6);
            SoundManager.unloadSound(5);
            SoundManager.unloadSound(11);
            SoundManager.unloadSound(9);
            SoundManager.unloadSound(10);
            SoundManager.unloadSound(12);
            SoundManager.unloadSound(7);
            SoundManager.unloadSound(8);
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
        roadTextureImages = null;
        if (roadStripImages != null) {
            for (int index = 0; index < roadStripImages.length; index++) {
                roadStripImages[index] = null;
            }
            roadStripImages = null;
        }
        miniMapData = null;
        miniMapCount = 0;
        if (naviPointList != null) {
            for (int index = 0; index < naviPointList.length; index++) {
                naviPointList[index] = null;
            }
            naviPointList = null;
        }
        // The player and racers are cleared only on a full dispose, after the frames that use
        // their image ids are released.
        if (fullUnload) {
            if (racers != null) {
                for (int index = 0; index < racers.length; index++) {
                    racers[index] = null;
                }
                racers = null;
            }
            initialGroupOrder = null;
            me = null;
        }
        if (widgets[2] != null) {
            widgets[2].release();
            widgets[2] = null;
        }
        // This restores the default racer mode before resetState runs.
        Racer.assist = Racer.savedAssist;
        enableLevelMap(0, true);
        System.gc();
    }

    /** Loads an image from the open pack. */
    private static Image loadImage(int resourceId) {
        // A negative id means no image, and the result is null.
        if (resourceId < 0) {
            return null;
        }
        byte[] data;
        Image img = Image.createImage(data = GameCanvas.readResource(resourceId), 0, data.length);
        System.gc();
        return img;
    }

    /** Reads the image's pixels and spreads the rows, packed at width w, to a row width of rowStride. */
    static void shiftImageRows(Image src, int[] buf, int xOff, int rowStride, int x, int y, int w, int h) {
        // Pixels are first read packed at width w, and buf must hold rowStride * h ints.
        src.getRGB(buf, 0, w, 0, 0, w, h);
        int blankW;
        int totalStride;
        // The method returns at once when rowStride equals w or h is 0, since nothing needs to move.
        if ((totalStride = (blankW = rowStride - w) * h) == 0) {
            return;
        }
        // Rows are moved from last to first, and each row from its last pixel to its first, so
        // that pixels not yet moved are not overwritten. Each vacated slot is zeroed.
        for (int row = h - 1; row >= 0; row--) {
            totalStride -= blankW;
            int packedStart = row * w;
            for (int col = w - 1; col >= 0; col--) {
                buf[packedStart + totalStride + col] = buf[packedStart + col];
                buf[packedStart + col] = 0;
            }
        }
    }

    /**
     * The last groupCarCounts element holds the total record count.
     */
    private static int getCarCount() {
        return groupCarCounts[groupCarCounts.length - 1];
    }

    /**
     * groupCarCounts[i] is the record count of group i. With counts {3, 5}, index 4 falls in group 1, and
     * the method returns -1 past the end.
     */
    static int findCarGroup(int index) {
        for (int i = 0; i < carRecords.length; i++) {
            short seg = groupCarCounts[i];
            if (index < seg) {
                return i;
            }
            index -= seg;
        }
        return -1;
    }

    /** Each car record has 10 columns. */
    static int getRecordField(int index, int column) {
        for (int i = 0; i < carRecords.length; i++) {
            short seg = groupCarCounts[i];
            if (index < seg) {
                // The group-local index is used here. Record 1 of a group starts at offset 10.
                return carRecords[i][index * 10 + column];
            }
            index -= seg;
        }
        return -1;
    }

    /**
     * This walks the same group counts as getRecordField and returns 0 past the end.
     */
    private static int getCarColorSwatch(int index, int colorSlot) {
        for (int i = 0; i < carColorSwatches.length; i++) {
            short seg = groupCarCounts[i];
            if (index < seg) {
                return carColorSwatches[i][index][colorSlot];
            }
            index -= seg;
        }
        return 0;
    }

    /**
     * This returns 1 past the end.
     */
    private static int getCarColorCount(int index) {
        for (int i = 0; i < carColorSwatches.length; i++) {
            short seg = groupCarCounts[i];
            if (index < seg) {
                return carColorSwatches[i][index].length;
            }
            index -= seg;
        }
        return 1;
    }

    private static int countEligibleCars(int seriesRaceIndex) {
        int count = 0;
        int category = getTrackCarCategory(raceTrackSlots[seriesRaceIndex]);
        for (int j = 0; j < getCarCount(); j++) {
            // A category of -1 matches every record. Otherwise field 8 must equal it.
            if ((category == -1) || (category == getRecordField(j, 8))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The method returns the record index of the matchIndex-th match, counting from 0.
     */
    private static int getEligibleCar(int seriesRaceIndex, int matchIndex) {
        int category = getTrackCarCategory(raceTrackSlots[seriesRaceIndex]);
        for (int j = 0; j < getCarCount(); j++) {
            if ((category == -1) || (category == getRecordField(j, 8))) {
                if (matchIndex == 0) {
                    return j;
                }
                matchIndex--;
            }
        }
        return 1;
    }

    private static int getTrackSlotCount() {
        return trackSlotTable.length / 8;
    }

    /**
     * Each slot has 8 shorts: field 0 is the type, 2 is x, 3 is y and 7 is the category.
     */
    private static int getTrackType(int slot) {
        return trackSlotTable[slot << 3];
    }

    private static int getTrackMapFrame(int slot) {
        return trackSlotTable[(slot << 3) + 2];
    }

    private static int getTrackIconFrame(int slot) {
        return trackSlotTable[(slot << 3) + 3];
    }

    private static int getTrackCarCategory(int slot) {
        return trackSlotTable[(slot << 3) + 7];
    }

    private static int getChampionshipNameId(int index) {
        return championshipNameIds[index];
    }

    /**
     * Points are stored as triples, so point 2 on axis 1 is at index 7.
     */
    private static int getChapterAllGroupsReward(int chapterNumber, int field) {
        return championshipRewards[chapterNumber * 3 + field];
    }

    /**
     * A championship's races are triples of track slot, event and car record.
     */
    private static int getChampionshipRaceCount(int championshipId) {
        return championshipRaces[championshipId].length / 3;
    }

    private static int getChampionshipTrackSlot(int championshipId, int raceNumber) {
        return championshipRaces[championshipId][raceNumber * 3];
    }

    private static int getChampionshipEvent(int championshipId, int raceNumber) {
        return championshipRaces[championshipId][raceNumber * 3 + 1];
    }

    private static int getChampionshipCar(int championshipId, int raceNumber) {
        return championshipRaces[championshipId][raceNumber * 3 + 2];
    }

    /**
     * The result is the group index times the number of championships. Index 3 with 5 gives 15.
     */
    private static int firstChapterOfGroup(int groupIndex) {
        int offset = 0;
        for (int i = 0; i < groupIndex; i++) {
            offset += championshipRaces.length;
        }
        return offset;
    }

    /**
     * This is the number of championships times the number of challenge groups.
     */
    private static int totalChapterCount() {
        return championshipRaces.length * challengeObjectives.length;
    }

	// for lane io
	private static int chapterStageCount(final int groupIndex, final int index) {
		return cellCodes[groupIndex][index + 1] - cellCodes[groupIndex][index];
	}

	/**
	 * Example: a lane {0, 4, 10} with tick 6 skips segment 0 (length 4) and returns 1, because 2 <
	 * 6. Ticks past the lane return -1.
	 */
	private static int findChapterOfStage(final int groupIndex, int stageOfGroup) {
		for (int i = 0; i < cellCodes[groupIndex].length - 1; ++i) {
			final int length;
			if ((length = chapterStageCount(groupIndex, i)) > stageOfGroup)
				return i;
			else
				stageOfGroup -= length;
		}
		return -1;
	}

	/**
	 * Sums challengeStageCounts before start. Any start of 0 or less gives 0.
	 */
	private static int firstStageOfGroup(int groupIndex) {
		int total = 0;
		for (; groupIndex > 0; --groupIndex)
			total += challengeStageCounts[groupIndex - 1];
		return total;
	}

	private static int totalStageCount() {
		int total = 0;
		for (int i = 0; i < challengeStageCounts.length; ++i)
			total += challengeStageCounts[i];
		return total;
	}

	private static int getPartBase(final int category, final int item) {
		// The price of part `part` of upgrade category `audio`: value 4 of its record, the price
		// the tuning screen shows (stageNameIds holds the challenge stage names).
		return upgradeItems[category][item * 5 + 4];
	}

	private static int getStageObjectiveCount(final int groupIndex, final int stageOfGroup) {
		// Parts hold 13 ints per note.
		return challengeObjectives[groupIndex][stageOfGroup].length / 13;
	}

	private static int getObjectiveField(final int groupIndex, final int stageOfGroup, final int objectiveIndex, final int field) {
		return challengeObjectives[groupIndex][stageOfGroup][field + objectiveIndex * 13];
	}

	private static int getObjectiveRaceCount(final int groupIndex, final int stageOfGroup, final int objectiveIndex) {
		// The top byte of field 11, unsigned.
		return getObjectiveField(groupIndex, stageOfGroup, objectiveIndex, 11) >>> 24;
	}

	private static int getObjectiveTrackSlot(final int groupIndex, final int stageOfGroup, final int objectiveIndex, final int raceNumber) {
		// shift picks a 4-bit group. Example: shift 2 returns bits 8..11.
		return (getObjectiveField(groupIndex, stageOfGroup, objectiveIndex, 11) >> (raceNumber << 2)) & 0xF;
	}

	private static int getObjectiveEvent(final int groupIndex, final int stageOfGroup, final int objectiveIndex, final int raceNumber) {
		return (getObjectiveField(groupIndex, stageOfGroup, objectiveIndex, 12) >> (raceNumber << 2)) & 0xF;
	}

	private static int getChapterReward(final int set, final int row, final int col) {
		// Three entries per row.
		return fieldCells[set][col + row * 3];
	}

	private static int getLevelScore(final int set, final int row, final int col) {
		return costTable2[set][col + row * 3];
	}

	private static int getStageKind(final int groupIndex, final int stageOfGroup) {
		return stageKinds[groupIndex][stageOfGroup];
	}

	private static int getUpgradeCategoryNameId(final int index) {
		return upgradeCategoryNameIds[index];
	}

	// -------- Event tables --------

	private static int getUpgradeItemCount(final int category) {
		// Event records are five shorts each, and field 4 is the last.
		return upgradeItems[category].length / 5;
	}

	private static int getUpgradeItemField(final int category, final int item, final int field) {
		return upgradeItems[category][item * 5 + field];
	}

	private static int getUpgradeItemPrice(final int category, final int item) {
		return upgradeItems[category][item * 5 + 4];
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
		final int raw = GameCanvas.readShort();
		int value;

		if (((0x8000 & raw) >> 15) == 1)
			value = -(((~raw) & 0x7FFF) + 1);
		else
			value = 0x7FFF & raw;

		return value;
	}

	private static int readSignedInt() {
		final int raw = GameCanvas.readInt();
		int value;

		if (((0x80000000 & raw) >>> 31) == 1)
			value = -(((~raw) & 0x7FFFFFFF) + 1);
		else
			value = 0x7FFFFFFF & raw;

		return value;
	}

	private static void loadSurfaceTable() {
		// Loads only once. With zero rows surfaceTableFlat stays null, so the next call opens the resource
		// again.
		if (surfaceTableFlat == null) {
			GameCanvas.openPack("/16");
			GameCanvas.selectEntry(0);
			if ((tableRows = GameCanvas.readByte() & 0xFF) > 0) {
				// 11 ints per record; slots 3 and 4 are left unset
				surfaceTableFlat = new int[tableRows * 11];
				for (int i = 0; i < tableRows; ++i) {
					surfaceTableFlat[i * 11 + 0] = readRgb();
					surfaceTableFlat[i * 11 + 1] = readRgb();
					surfaceTableFlat[i * 11 + 2] = readRgb();
					surfaceTableFlat[i * 11 + 5] = GameCanvas.readByte() & 0xFF;
					surfaceTableFlat[i * 11 + 6] = GameCanvas.readByte() & 0xFF;
					surfaceTableFlat[i * 11 + 7] = GameCanvas.readByte() & 0xFF;
					surfaceTableFlat[i * 11 + 8] = GameCanvas.readByte() & 0xFF;
					surfaceTableFlat[i * 11 + 9] = GameCanvas.readByte() & 0xFF;
					surfaceTableFlat[i * 11 + 10] = GameCanvas.readByte() & 0xFF;
				}
				surfaceParams = new int[tableRows][11];
				for (int i = 0; i < tableRows; ++i) {
					System.arraycopy(surfaceTableFlat, i * 11, surfaceParams[i], 0, 11);
				}
			}
			GameCanvas.closePack();
		}
	}

	// reads the level record with the given index from resource /17
	private static void loadTrackRecord(final int trackTypeEntry) {
		// Only record 4 marks a small screen.
		if (trackTypeEntry == 4)
			isSmallScreen = true;
		else
			isSmallScreen = false;

		screenScale = GameCanvas.UNIT;

		GameCanvas.openPack("/17");
		GameCanvas.selectEntry(trackTypeEntry);

		levelHeader = new int[15];

		// The first 144 bytes of the record are not used here.
		GameCanvas.skipBytes(16 * 9);

		levelHeader[5] = readRgb();
		levelHeader[6] = readRgb();
		levelHeader[7] = readRgb();
		baseSpeed = readRgb();

		levelHeader[8] = readRgb();
		levelHeader[9] = readRgb();
		levelHeader[10] = readRgb();
		levelHeader[11] = readRgb();

		// The depth where fog starts.
		fogStartDepth = GameCanvas.readShort();
		final int extraShortsCount = GameCanvas.readByte() & 0xFF;
		levelTextureIds = new short[extraShortsCount];
		roadTextureIds = levelTextureIds;
		for (int i = 0; i < extraShortsCount; ++i)
			levelTextureIds[i] = (short) GameCanvas.readByte();

		levelHeader[2] = GameCanvas.readShort();
		levelHeader[3] = GameCanvas.readShort();
		levelHeader[4] = GameCanvas.readShort();
		roadHalfWidth = GameCanvas.readShort();
		vergeWidth = GameCanvas.readShort();

		// the high nibble of this byte divides the doubled frame width
		final byte packed = (byte) GameCanvas.readByte();
		roadLaneCount = (byte) ((packed & 0xF0) >> 4);

		// The high nibble must be nonzero or this throws ArithmeticException. Example: roadHalfWidth
		// 176 with divisor 4 gives 88.
		laneSpacing = (roadHalfWidth << 1) / roadLaneCount;

		readRgb();
		ambientColor = readRgb();

		levelHeader[12] = readRgb();
		levelHeader[13] = readRgb();

		chanceLow = GameCanvas.readByte() & 0xFF;
		GameCanvas.readByte();
		chanceMid = GameCanvas.readByte() & 0xFF;
		rangeMin = GameCanvas.readByte() & 0xFF;
		rangeMax = GameCanvas.readByte() & 0xFF;
		trackConditions = GameCanvas.random(rangeMin, rangeMax);

		// This accumulates across level loads instead of being reset.
		offsetBias += GameCanvas.random(2, 5);
		// chanceLow and chanceMid act as percentage bands. Example: with 20 and 30, r below 20
		// gives 2, r from 20 to 49 gives 3, and the rest give 1.
		final int r = GameCanvas.random(0, 100);
		if (r < chanceLow)
			skyMode = 2;
		else if (r < chanceLow + chanceMid)
			skyMode = 3;
		else
			skyMode = 1;
		minDelay = GameCanvas.random(20, 60);

		levelHeader[14] = GameCanvas.readByte() & 0xFF;

		// animations
		if ((partCount = GameCanvas.readShort()) > 0) {
			animTable = new int[partCount];
			shapePrimitives = new short[partCount][][];
			shapeExtents = new short[partCount][];
			// one bit per animation, taken from the high bit of its flags byte
			drawnFirstBits = new byte[(partCount + 7) >> 3];
			for (int i = 0; i < partCount; ++i) {
				boolean drawnFirst;
				final int extentPairs;
				final int flags;
				if (((flags = (GameCanvas.readByte() & 0xFF) & 0xFF) & 0x80) != 0)
					drawnFirst = true;
				else
					drawnFirst = false;
				if (drawnFirst)
					drawnFirstBits[i >> 3] |= (1 << (i & 0x7));

				// The low 7 bits count row pairs, so cnt 3 reads 6 shorts. With a count of 0,
				// shapeExtents[i] stays null.
				if ((extentPairs = flags & 0x7F) > 0) {
					shapeExtents[i] = new short[extentPairs << 1];
					for (int j = 0; j < shapeExtents[i].length; ++j)
						shapeExtents[i][j] = (short) GameCanvas.readShort();
				}

				animTable[i] = GameCanvas.readByte() & 0xFF;
				shapePrimitives[i] = new short[animTable[i]][];
				// The color of the latest type 0 cell in this animation. Type 2 cells use its low
				// byte, and it starts at 0 for every animation.
				int primitiveColor = 0;
				for (int j = 0; j < animTable[i]; ++j) {
					byte primitiveType;
					// The read order inside each case is part of the file format. Type bytes other
					// than 0, 1, 2, 3 and 6 leave the entry null and consume nothing more.
					switch (primitiveType = (byte) GameCanvas.readByte()) {
						case 0:
							shapePrimitives[i][j] = new short[4];
							shapePrimitives[i][j][0] = primitiveType;

							shapePrimitives[i][j][1] = (short) (GameCanvas.readByte() & 0xFF);
							shapePrimitives[i][j][2] = (short) (GameCanvas.readByte() & 0xFF);
							shapePrimitives[i][j][3] = (short) (GameCanvas.readByte() & 0xFF);

							primitiveColor = (shapePrimitives[i][j][1] << 16) + (shapePrimitives[i][j][2] << 8) + (shapePrimitives[i][j][3]);
							break;
						case 1:
							shapePrimitives[i][j] = new short[9];
							shapePrimitives[i][j][0] = primitiveType;

							shapePrimitives[i][j][2] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][3] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][4] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][5] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][6] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][7] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][8] = (short) GameCanvas.readShort();
							break;
						case 2:
							shapePrimitives[i][j] = new short[12];
							shapePrimitives[i][j][0] = primitiveType;

							shapePrimitives[i][j][2] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][3] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][4] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][5] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][6] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][7] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][8] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][9] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][10] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][11] = (short) GameCanvas.readShort();
							// Index 1 comes last in the stream for type 2 even though it sits
							// first in the array.
							shapePrimitives[i][j][1] = (short) GameCanvas.readShort();
							if ((shapePrimitives[i][j][1] & 0x1000) != 0)
								requestCachedSprite(primitiveColor & 0xFF, false, true);
							break;
						case 3:
							shapePrimitives[i][j] = new short[9];
							shapePrimitives[i][j][0] = primitiveType;

							shapePrimitives[i][j][2] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][3] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][4] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][5] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][6] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][7] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][8] = (short) GameCanvas.readShort();
							break;
						case 6:
							shapePrimitives[i][j] = new short[12];
							shapePrimitives[i][j][0] = primitiveType;

							// Type 6 stores index 8 first, then 2..7, 9, 1, 10, 11. Moving any of
							// these reads shifts every later field.
							shapePrimitives[i][j][8] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][2] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][3] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][4] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][5] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][6] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][7] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][9] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][1] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][10] = (short) GameCanvas.readShort();
							shapePrimitives[i][j][11] = (short) GameCanvas.readShort();

							final int flagIndex = shapePrimitives[i][j][8] & 0xFF;

							boolean locked = false;
							if (shapePrimitives[i][j][10] > 0)
								locked = true;

							requestCachedSprite(flagIndex, locked, false);
							break;
					}
				}
			}
		}

		// links
		if ((linkCount = GameCanvas.readShort()) > 0) {
			frameTimes = new int[linkCount];
			charWidths = new byte[linkCount];
			linkOffsets = new int[linkCount][2];
			for (int k = 0; k < linkCount; ++k) {
				frameTimes[k] = GameCanvas.readShort();
				charWidths[k] = (byte) GameCanvas.readByte();
				for (int i = 0; i < 2; ++i)
					linkOffsets[k][i] = readRgb();
			}
		}

		if ((pointCount = GameCanvas.readShort()) > 0) {
			bufferBytes = new byte[pointCount];
			damageTable2 = new short[pointCount];
			for (int k = 0; k < pointCount; ++k) {
				bufferBytes[k] = (byte) GameCanvas.readByte();
				damageTable2[k] = (short) GameCanvas.readShort();
			}
		}

		trackLength = GameCanvas.readShort();

		levelBackdropSprite = levelHeader[0] = readSignedByte();
		lastAngle = 0;
		lastIndex = 0;

		startSpeed = readSignedShort();
		currentIndex2 = 0;

		speedTable = new int[3];
		for (int i = 0; i < speedTable.length; ++i)
			speedTable[i] = ((((GameCanvas.readByte() & 0xFF) * 1000)) << 12) / 1000;

		segmentCurves = new int[trackLength];
		angleTable = new int[trackLength];
		flagTable = new byte[trackLength];

		for (int k = 0; k < trackLength; ++k) {
			int curveDegrees;
			// readByte values above 127 are folded to -128..-1 before the degree-to-angleRange
			// conversion.
			if ((curveDegrees = GameCanvas.readByte()) > 127)
				curveDegrees -= 256;
			segmentCurves[k] = curveDegrees * GameCanvas.FULL_ANGLE / 360;
			final int packedSlope;
			int slopeDegrees;
			// bits 7..11 hold a signed 5-bit angle, the low 7 bits are flags
			if ((slopeDegrees = (packedSlope = GameCanvas.readShort()) >> 7 & 0x1F) > 15)
				slopeDegrees -= 32;
			// The angle is multiplied by screenScale here, and getScaledAngle divides it back out.
			angleTable[k] = GameCanvas.toInt(slopeDegrees * GameCanvas.FULL_ANGLE / 360 * screenScale);
			flagTable[k] = (byte) (packedSlope & 0x7F);
		}
		// skipped fields
		GameCanvas.readShort();
		GameCanvas.readShort();
		GameCanvas.readShort();

		GameCanvas.readShort();
		GameCanvas.readShort();
		alertSpriteId = GameCanvas.readByte() & 0xFF;

		int len;
		if ((len = readSignedShort()) > 0) {
		speedZones = new short[len];
		// Six shorts are read per pass, so len must be a multiple of 6 or the array index runs
		// past the end.
		for (int i = 0; i < len;)
		{
		speedZones[i++] = (short)readSignedShort();
		speedZones[i++] = (short)readSignedShort();
		speedZones[i++] = (short)readSignedShort();
		speedZones[i++] = (short)readSignedShort();
		speedZones[i++] = (short)readSignedShort();
		speedZones[i++] = (short)readSignedShort();
		}
		}

		if ((len = GameCanvas.readShort()) > 0) {
		extraIntsA = new int[len];
		for (int i = 0; i < extraIntsA.length; ++i)
		extraIntsA[i] = GameCanvas.readInt();
		}

		if ((len = GameCanvas.readShort()) > 0) {
		// len counts pairs of ints.
		extraIntsB = new int[len << 1];
		for (int i = 0; i < extraIntsB.length; i += 2) {
		extraIntsB[i] = GameCanvas.readInt();
		extraIntsB[i + 1] = GameCanvas.readInt();
		}
		}

		rightSurfaceRows = new int[trackLength];
		leftSurfaceRows = new int[trackLength];
		for (int k = 0; k < trackLength; ++k) {
			rightSurfaceRows[k] = GameCanvas.readByte() & 0xFF;
			leftSurfaceRows[k] = GameCanvas.readByte() & 0xFF;
		}

		edgeMarginWidth = GameCanvas.readShort();

		segmentEdgeFlags = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
			segmentEdgeFlags[k] = (byte) GameCanvas.readByte();

		// These bytes are consumed only when the count equals trackLength. Any other count reads
		// nothing more.
		if ((len = GameCanvas.readShort()) == trackLength) {
			for (int k = 0; k < trackLength; ++k)
				GameCanvas.readByte();
		}

		if ((len = GameCanvas.readShort()) > 0) {
			for (int i = 0; i < len; ++i)
				GameCanvas.readByte();
		}

		segmentSurfacePairs = new byte[trackLength << 1];
		segmentImageTypes = segmentSurfacePairs;
		for (int k = 0; k < trackLength; ++k) {
			segmentSurfacePairs[k << 1] = (byte) GameCanvas.readByte();
			segmentSurfacePairs[(k << 1) + 1] = (byte) GameCanvas.readByte();
		}

		objectsPerSegment = GameCanvas.readByte() & 0xFF;
		// Each track slot has objectsPerSegment entries. Unused entries stay 0, and objsCount above
		// objectsPerSegment writes into the next slot.
		segmentObjectCodes = new short[trackLength * objectsPerSegment];
		segmentObjects = segmentObjectCodes;
		for (int j = 0; j < trackLength; ++j) {
			final int objsCount = GameCanvas.readByte() & 0xFF;
			for (int i = 0; i < objsCount; ++i)
				segmentObjectCodes[objectsPerSegment * j + i] = (short) GameCanvas.readShort();
		}

		segmentTypes = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
		segmentTypes[k] =(byte)GameCanvas.readByte();

		musicBytes = new byte[trackLength];
		for (int k = 0; k < trackLength; ++k)
		musicBytes[k] =(byte)GameCanvas.readByte();

		if ((len = GameCanvas.readByte() & 0xFF) > 0) {
		flyoverCourses = new short[len][];
		for (int i = 0; i < len; ++i) {
		flyoverCourses[i] = new short[(GameCanvas.readByte() & 0xFF) << 2];
		for (int j = 0; j < flyoverCourses[i].length; ++j)
		flyoverCourses[i][j] = (short)readSignedShort();
		}
		}

		if ((len = GameCanvas.readByte() & 0xFF) > 0) {
			stripePatterns = new short[len][];
			for (int m = 0; m < len; ++m) {
				int cellMapSize;
				if ((cellMapSize = GameCanvas.readShort()) > 0) {
					// forceRedraw decides whether the entries are kept. When they are skipped,
					// stripePatterns[m] stays null.
					if (forceRedraw) {
						stripePatterns[m] = new short[3 * cellMapSize];
						for (int k = 0; k < cellMapSize; ++k) {
							stripePatterns[m][3 * k + 0] = (short) GameCanvas.readShort();
							stripePatterns[m][3 * k + 1] = (short) (GameCanvas.readByte() & 0xFF);
							stripePatterns[m][3 * k + 2] = (short) (GameCanvas.readByte() & 0xFF);
						}
					} else
						// 4 bytes per entry
						GameCanvas.skipBytes((cellMapSize << 2));
				}
			}
		} else
			forceRedraw = false;

		levelCloudSprite = readSignedByte();
		maxLevel = GameCanvas.readByte() & 0xFF;
		// Both start from the same stored value.
		signHeight = currentValue = readSignedShort();

		// four values per box
		if ((len = readSignedShort()) > 0) {
			leftBranchRanges = new int[len << 2];
			for (int i = 0; i < len << 2; i += 4) {
				leftBranchRanges[i] = readSignedShort();
				leftBranchRanges[1 + i] = readSignedShort();
				leftBranchRanges[2 + i] = readSignedShort();
				leftBranchRanges[3 + i] = readSignedShort();
			}
		}

		if ((len = readSignedShort()) > 0) {
			rightBranchRanges = new int[len << 2];
			for (int i = 0; i < len << 2; i += 4) {
				rightBranchRanges[i] = readSignedShort();
				rightBranchRanges[1 + i] = readSignedShort();
				rightBranchRanges[2 + i] = readSignedShort();
				rightBranchRanges[3 + i] = readSignedShort();
			}
		}

		GameCanvas.closePack();
	}

	public static int slopeAt(final int segment) {
		// Undoes the screenScale factor from loading, keeping 12 fractional bits.
		return (angleTable[segment] << 12) / screenScale;
	}

	// builds one single-line image per depth step from the texture rows,
	// lightened near and darkened far, optionally tinted
	private static void buildShadedStrips(final int[] texture, final Image[] images, final int minDepth,
			final int maxDepth, final int nearLimit, final int farLimit, final int depthScale, final int tintColor,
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

    private static void drawCenteredLabel(int x, int y) {
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);

        widgets[1].setPalette(4);
        widgets[1].drawText(
                GameCanvas.graphics,
                GameCanvas.getText(dialogTitleId),
                x + bounds[0],
                y + bounds[1],
                17,
                true
        );
    }

    private static void drawFrameBox(int x, int y) {
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
        sprites[4].drawFrame(GameCanvas.graphics, frameIndex, x, y, 0, 0, 0);
        GameCanvas.setColor(-867941308);
        GameCanvas.fillRect(GameCanvas.graphics,
                x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    }

    private static void drawListDialog(int selected, int unusedX, int unusedY) {
        drawFrameBox(174, 116);
        drawCenteredLabel(174, 116);
        if (sprites[5] != null) {
            drawMenuFrame(5, false);
        }
        int[] bounds = new int[4];
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);

        int rowCount = menuItems.length;
        // The rows split the frame height evenly, using integer division. menuItems must not be
        // empty.
        int rowHeight = bounds[3] / rowCount;
        int labelWidth = bounds[2];
        // One eighth of the width is kept as a margin, so 160 wraps at 140.
        int wrapWidth = (labelWidth - (labelWidth >> 3));
        int originOffsetX = 174 + bounds[0];
        int originOffsetY = 116 + bounds[1];

        // bounds is overwritten here. The text x uses sub-rectangle 1, while the row y values use
        // the rectangle 0 origin captured above.
        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);
        for (int row = 0; row < rowCount; row++) {
            if (row == selected) {
                GameCanvas.setColor(-299752926);
                GameCanvas.fillRect(GameCanvas.graphics,
                        originOffsetX, originOffsetY + row * rowHeight, labelWidth, rowHeight);
            }
            widgets[2].setPalette(0);
            short[] wrapped = widgets[2].wrapText(GameCanvas.getText(menuItems[row]), wrapWidth);
            widgets[2].lineSpacing = 3;
            widgets[2].drawWrappedText(
                    GameCanvas.graphics,
                    GameCanvas.getText(menuItems[row]),
                    wrapped,
                    174 + bounds[0],
                    originOffsetY + row * rowHeight + (rowHeight >> 1) - 2,
                    0, -1, 3, -1
            );
            widgets[2].resetLayout();
        }
    }

    private static void drawFocusRow(int selected, int unusedX, int unusedY) {
        // At previousSceneId 47 the canvas is cleared to black. Otherwise a tint is drawn over the
        // previous picture.
        if (previousSceneId == 47) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.fillRect(0, 0, 348, 240);
        } else {
            GameCanvas.setColor(-867941308);
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 348, 240);
        }
        sprites[4].drawFrame(GameCanvas.graphics, frameIndex + selected, 174, 120, 0, 0, 0);
        int[] bounds = new int[4];

        sprites[4].getFrameBounds(frameIndex, 1, bounds, 0);
        widgets[1].setPalette(4);
        widgets[1].drawText(
                GameCanvas.graphics,
                GameCanvas.getText(dialogTitleId),
                174 + bounds[0],
                120 + bounds[1],
                17,
                true
        );
        if (sprites[5] != null) {
            drawMenuFrame(5, false);
        }
        sprites[4].getFrameBounds(frameIndex, 0, bounds, 0);
        // The columns sit side by side, each spaced by the width of rectangle 0.
        for (int i = 0; i < menuItems.length; i++) {
            widgets[1].setPalette(2);
            widgets[1].drawText(
                    GameCanvas.graphics,
                    GameCanvas.getText(menuItems[i]),
                    174 + bounds[0] + i * bounds[2],
                    120 + bounds[1],
                    3, true
            );
        }
        // The cursor position comes from the shifted frame, frameIndex + offset, not from the base
        // frame.
        sprites[4].getFrameBounds(frameIndex + selected, 2, bounds, 0);
        drawCursor(174 + bounds[0], 120 + bounds[1]);
    }

    /** Prepares a new round: re-sorts entries, picks the level index and restarts the result animation. */
    private static void endRound() {
        sortEntries();

        // After sorting, each total time must be strictly above the one before it. Ties or
        // inversions are pushed to previous + 100, so 500, 500, 450 becomes 500, 600, 700. A zero
        // value before it leaves the entry unchanged.
        int previous = 0;
        for (int i = 0; i < entries.length; i++) {
            if (previous > 0 && racerTotalTimes[entries[i].racerId] <= previous) {
                racerTotalTimes[entries[i].racerId] = previous + 100;
            }
            previous = racerTotalTimes[entries[i].racerId];
        }
        // With several segments and gameMode of 2, the level comes from the player's group
        // rather than its rank.
        if (!hasSeveralRaces() || gameMode != 2) {
            playerPlace = playerCar.rank;
        } else {
            playerPlace = standingSlots[playerCar.racerId];
        }
        // Until resultShown is set again, the overlay for states 2 to 8 stays hidden.
        resultShown = false;

        SoundManager.stopAll();

        int base = raceWon ? 5 : 6;
        requestSpriteBuild(0, base, false, false);
        startBlink();
        // The new layer is created only after the timer reset and starts at sequence 0.
        resultAnimation = new SoundManager(sprites[24], 174, 120);
        resultAnimation.setAnimation(0, 1);
        elapsedTime = 0;
    }

    /** Draws the round status overlay: prompt, banner, stage label and the time panel. */
    private static void drawRaceResultOverlay() {
        int[] bounds = new int[4];

        if (finished && isBlinkVisible()) {
            widgets[1].setPalette(0);
            widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(40), 174, 230, 3, true);
        }

        // Only states 0 to 8 draw a background. Any other state leaves it blank.
        int eventMode = raceEventTypes[currentIndex];
        switch (eventMode) {
            case 0:
            case 1:
                resultAnimation.paint();
                if (finished) {
                    sprites[24].drawFrame(GameCanvas.graphics, playerCar.rank, 174, 120, 0, 0, 0);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // States 2 to 8 show only after resultShown is set. Without raceWon they show the
                // fixed frame 47 instead of the result animation.
                if (resultShown) {
                    if (raceWon) {
                        resultAnimation.paint();
                        if (finished) {
                            sprites[4].drawFrame(GameCanvas.graphics, 6 + playerCar.rank, 174, 120, 0, 0, 0);
                        }
                    } else {
                        sprites[24].drawFrame(GameCanvas.graphics, 47, 174, 120, 0, 0, 0);
                    }
                }
                break;
        }

        if (resultShown) {
            if (gameMode == 1) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameCanvas.getText(115));
                textBuffer.append(" ");
                textBuffer.append(GameCanvas.getText(116 + championshipIndex));
                textBuffer.append("-");
                textBuffer.append(String.valueOf(championshipRace + 1));
                widgets[1].measureText(textBuffer.toString(), null);

                int labelTextWidth = Sprite.textWidth;
                int labelTextHeight = Sprite.textHeight + 2;
                GameCanvas.setColor(-1148149853);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 10, labelTextWidth + 10, labelTextHeight + 4);

                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, textBuffer.toString(), 5, 12, 20, true);
            }

            // resultPanelKind of 0 means no panel. Mode 4 also fills sub-rectangles 1 and 2 for its extra
            // lines.
            if (resultPanelKind != 0) {
                sprites[27].drawFrame(GameCanvas.graphics, 47, 90, 35, 0, 0, 0);
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                GameCanvas.setColor(-1148149853);
                GameCanvas.fillRect(GameCanvas.graphics, 90 + bounds[0], 35 + bounds[1], bounds[2], bounds[3]);

                if (resultPanelKind == 4) {
                    for (int i = 0; i < 2; i++) {
                        sprites[27].getFrameBounds(47, i + 1, bounds, 0);
                        GameCanvas.setColor(-1148149853);
                        GameCanvas.fillRect(GameCanvas.graphics, 90 + bounds[0], 35 + bounds[1], bounds[2], bounds[3]);
                    }
                }
            }

            if (resultPanelKind == 1) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(21), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                // A negative resultValue means there is no value yet, so placeholder text is shown
                // instead.
                if (resultValue >= 0) {
                    formatTime(resultValue, true, true, false);
                    widgets[3].setPalette(0);
                    widgets[3].drawText(GameCanvas.graphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                } else {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(121));
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(122));
                    textBuffer.append(GameCanvas.getText(120));
                    widgets[3].setPalette(0);
                    widgets[3].drawText(GameCanvas.graphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                }
            } else if (resultPanelKind == 2) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(26), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                if (resultValue >= 0) {
                    widgets[3].setPalette(0);
                    widgets[3].drawText(GameCanvas.graphics, String.valueOf(resultValue),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                } else {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(GameCanvas.getText(120));
                    textBuffer.append(GameCanvas.getText(120));
                    widgets[3].setPalette(0);
                    widgets[3].drawText(GameCanvas.graphics, textBuffer.toString(),
                            90 + bounds[0] + (bounds[2] >> 1),
                            35 + bounds[1] + (bounds[3] >> 1), 3, true);
                }
            } else if (resultPanelKind == 3) {
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(128), 90 + (frameW >> 1), 35 + (frameH >> 1) + 1, 3, true);

                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, GameCanvas.getText(resultValue),
                        90 + bounds[0] + (bounds[2] >> 1),
                        35 + bounds[1] + (bounds[3] >> 1) - 1, 3, true);
            } else if (resultPanelKind == 4) {
                int frameW = sprites[27].getFrameWidth(47);
                int frameH = sprites[27].getFrameHeight(47);
                widgets[1].setPalette(0);
                widgets[1].drawText(GameCanvas.graphics, GameCanvas.getText(129), 90 + (frameW >> 1), 35 + (frameH >> 1), 3, true);

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(GameCanvas.getText(130));
                textBuffer.append(String.valueOf(toKmPerHour(topSpeedReached)));
                textBuffer.append(" ");
                textBuffer.append(GameCanvas.getText(27));
                sprites[27].getFrameBounds(47, 0, bounds, 0);
                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);

                // formatTime writes into textBuffer, replacing the line built above. Each line
                // must be drawn before the next formatTime call.
                formatTime(timeBehindNearMark, true, true, false);
                // The label is put in front of the formatted time.
                textBuffer.insert(0, GameCanvas.getText(131));
                sprites[27].getFrameBounds(47, 1, bounds, 0);
                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);

                formatTime(farTime, true, true, false);
                textBuffer.insert(0, GameCanvas.getText(132));
                sprites[27].getFrameBounds(47, 2, bounds, 0);
                widgets[2].setPalette(0);
                widgets[2].drawText(GameCanvas.graphics, textBuffer.toString(),
                        90 + bounds[0] + (bounds[2] >> 1), 35 + bounds[1] + (bounds[3] >> 1), 3, true);
            }
        }
    }

    /**
     * Reads one column of the slot table; the row comes from rightSurfaceRows when kind is 2,
     * else from leftSurfaceRows.
     */
    static int edgeSurfaceParam(int side, int segment, int column) {
        int row = (side == 2) ? rightSurfaceRows[segment] : leftSurfaceRows[segment];
        // surfaceTableFlat rows have 11 columns, so column must be 0 to 10.
        return surfaceTableFlat[row * 11 + column];
    }

    private static void advanceFrame(int delta) {
        // Large frame gaps are capped at 573 so a single update never moves the racers further
        // than that.
        if (delta > 573) {
            delta = 573;
        }
        int segment = playerCar.segment;

        sceneReady = false;
        // sceneReady is set only when the player is on a bend. The walk starts at the player's
        // segment and sums segmentCurves while the entries keep the starting sign. It wraps modulo
        // trackLength and stops after at most one lap.
        if (segmentCurves[segment] != 0) {
            int start = segment;
            int sum = 0;
            int probe = start;
            if (segmentCurves[start] == 0) {
                sum = 0;
            } else {
                do {
                    if (segmentCurves[start] * segmentCurves[probe] <= 0) {
                        break;
                    }
                    sum += segmentCurves[probe];
                    probe = (probe + 1) % trackLength;
                } while (probe != start);
            }
            int bendAngle = sum;
            if (bendAngle < 0) {
                bendAngle = -bendAngle;
            }
            // The bend must turn more than 65 degrees in total, in either direction. For a
            // FULL_ANGLE of 4096, sharpBendAngle is 739.
            if (bendAngle > sharpBendAngle) {
                sceneReady = true;
            }
        }

        // Advance all racer positions (player car and opponents)
        // The player is also in entries, so the loop skips it to avoid updating it twice in one
        // frame.
        playerCar.update(delta);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != playerCar) {
                entries[i].update(delta);
            }
        }

        // Re-place the player car when its lateral position or offset changed
        if (!autoSteer) {
            // In state 7 the player is neither re-placed nor passed to updateRace.
            if (raceEventTypes[currentIndex] != 7) {
                int prevSeg = Racer.lastSegment;
                int prevLat = Racer.lastLateral;
                int prevOff = Racer.lastSegOffset;
                if (prevLat != playerCar.lateralPos || prevOff != playerCar.segOffset) {
                    int latDelta = playerCar.lateralPos - prevLat;
                    int segDelta = playerCar.segment - prevSeg;
                    // A jump of more than half the track is taken as a crossing of the start line.
                    // With trackLength 100, a move from segment 98 to 1 gives -97, which becomes
                    // +3.
                    if (Math.abs(segDelta) > trackLength / 2) {
                        segDelta = (segDelta > 0) ? segDelta - trackLength : segDelta + trackLength;
                    }
                    // One segment counts as 1024 offset units here. With segDelta 3 and the offset
                    // going from 100 to 50, offDelta = 50 - 100 + 3072 = 3022.
                    int offDelta = playerCar.segOffset - prevOff + (segDelta << 10);
                    playerCar.placeOnTrack(Racer.lastLap, prevSeg, prevLat, prevOff, latDelta, offDelta);
                }
                updateCamera(delta);
                playerCar.updateSteerAngle();
            }
        }

        // Ranks are re-sorted only after every racer has moved this frame.
        if (!autoSteer) {
            sortEntries();
        }

        updateBackdropScroll();

        if (eventCountdown > 0) {
            // The phase is proportional to the remaining countdown. shakeDuration must not be zero.
            int shakePhase = eventCountdown * eventPriority << 12;
            shakePhase /= shakeDuration;

            int shakeOffsetX = GameCanvas.toInt(shakeAmountX * shakePhase) * shakeSign;
            int shakeOffsetY = GameCanvas.toInt(shakeAmountY * shakePhase) * shakeSign;

            scrollTo(shakeOffsetX, shakeOffsetY);
            // The sign flips every frame, so the offset alternates about zero.
            shakeSign = -shakeSign;

            eventCountdown -= delta;
            // Once the countdown runs out, the view is scrolled back to 0, 0 so no offset remains.
            if (eventCountdown <= 0) {
                scrollTo(0, 0);
            }
        }

        // stripePatterns holds triples, so its length / 3 is the number of points, and the index
        // wraps to 0 after the last one.
        if (racingLineOn && forceRedraw) {
            int shape = trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][15];
            int next = (pathIndexA + 1) % (stripePatterns[shape].length / 3);
            // On reaching the next point, both accumulators restart from 0 with the ratios for the
            // new leg.
            if (isNear(stripePatterns[shape][next * 3], cameraSegment)) {
                pathIndexA = next;
                next = (next + 1) % (stripePatterns[shape].length / 3);
                pathValueA = markOffsetPerSegment(pathIndexA, next);
                pathIndexB = 0;
                pathValueB = markBlendPerSegment(pathIndexA, next);
                pathEnd = 0;
            } else if (cameraSegment != prevSegmentPos) {
                pathIndexB += pathValueA;
                pathEnd += pathValueB;
            }
        }
    }

    private static void updateBackdropScroll() {
        // backdropYaw gathers the difference between previousHeading and cameraYaw on every call.
        backdropYaw += previousHeading - cameraYaw;

        // 2048 backdropYaw units make one full 360-degree turn, so 1024 gives 180.
        int yaw = GameCanvas.toInt((backdropYaw * 360 >> 11) % 360 * backdropPixelsPerDegree);
        // backdropWidth must be non-zero.
        backdropOffset = yaw % backdropWidth;

        cloudLayer0Offset = GameCanvas.toInt(GameCanvas.mul(backdropYaw, cloudScrollFactor));

        // cloudDrift advances on every fifth tick and returns to 0 when it reaches cloudWidth.
        if (GameCanvas.frameCounter % 5 == 0) {
            cloudDrift++;
        }
        if (cloudDrift == cloudWidth) {
            cloudDrift = 0;
        }
        cloudLayer1Offset = cloudLayer0Offset + cloudDrift;

        signHeight = currentValue;

        // cloudLayer0Offset and cloudLayer1Offset are folded into -cloudWidth..0, both ends included, so a
        // layer tiled by cloudWidth covers the screen. cloudWidth must be positive
        // or these loops never end.
        if (cloudLayer0Offset > 0) {
            while (cloudLayer0Offset > 0) {
                cloudLayer0Offset -= cloudWidth;
            }
        } else if (cloudLayer0Offset < -cloudWidth) {
            while (cloudLayer0Offset < -cloudWidth) {
                cloudLayer0Offset += cloudWidth;
            }
        }
        if (cloudLayer1Offset > 0) {
            while (cloudLayer1Offset > 0) {
                cloudLayer1Offset -= cloudWidth;
            }
        } else if (cloudLayer1Offset < -cloudWidth) {
            while (cloudLayer1Offset < -cloudWidth) {
                cloudLayer1Offset += cloudWidth;
            }
        }
        // drawScene's copies of the layer positions.
        backdropX = backdropOffset;
        backdropHeight = signHeight;
        cloudLayer0X = cloudLayer0Offset;
        cloudLayer1X = cloudLayer1Offset;
    }

    private static void sortEntries() {
        // This is one back-to-front bubble pass. A swapped racer is compared again at i - 1, so it
        // can climb several places in one call but drops at most one. Each swap also exchanges the
        // rank fields, so rank matches the array index.
        for (int i = entries.length - 1; i > 0; i--) {
            Racer prev = entries[i - 1];
            if (entries[i].rank > prev.rank) {
                // Once a racer is past lapLimit, it overtakes when the one ahead hasn't finished,
                // or when its accumulator value is lower.
                if (entries[i].lap > lapLimit) {
                    if (prev.lap <= lapLimit
                            || racerTotalTimes[entries[i].racerId] < racerTotalTimes[prev.racerId]) {
                        entries[i].rank = i - 1;
                        entries[i - 1].rank = i;
                        Racer tmp = entries[i];
                        entries[i] = entries[i - 1];
                        entries[i - 1] = tmp;
                    }
                } else {
                    // A positive distance means this racer is ahead of prev on the track.
                    int dist = entries[i].distanceTo(prev);
                    if (dist > 0) {
                        entries[i].rank = i - 1;
                        entries[i - 1].rank = i;
                        Racer tmp = entries[i];
                        entries[i] = entries[i - 1];
                        entries[i - 1] = tmp;
                    }
                }
            }
        }
    }

    private static int toKmPerHour(int speed) {
        // The value is scaled by 3.6 before toInt, so 100 becomes 360. Values above about 596
        // million overflow the multiplication.
        return GameCanvas.toInt(speed * 36 / 10);
    }

    /** Fixed-point linear interpolation: from + t * (to - from), t clamped to [0, GameCanvas.maxSteps] */
    static int lerpClamped(int from, int to, int t) {
        return from + GameCanvas.mul(
                Math.min(Math.max(t, 0), GameCanvas.UNIT), to - from);
    }

    /**
     * The shift is left when to is larger and arithmetic right when to is smaller. A value of 12
     * going from 8 to 10 gives 48, and going from 10 to 8 gives 3.
     */
    private static int shiftFixed(int value, int from, int to) {
        if (to > from) {
            return value << to - from;
        }
        if (to < from) {
            return value >> from - to;
        }
        return value;
    }

	/**
	 * stripePatterns rows are read as triples: element 0 is a track position and element 1 a value.
	 * The result is the change in value over the wrapped distance between the two points. Both
	 * points must be at different positions, or the division is by zero.
	 */
	private static int markOffsetPerSegment(int fromMark, int toMark) {
		int typeRow = raceTrackTypes[currentIndex];
		int shape = trackEventTable[typeRow][raceEvents[currentIndex]][15];
		return shiftFixed(stripePatterns[shape][toMark * 3 + 1] - stripePatterns[shape][fromMark * 3 + 1], 0, 10)
				/ wrapDiff(stripePatterns[shape][toMark * 3], stripePatterns[shape][fromMark * 3]);
	}

	private static int markBlendPerSegment(int fromMark, int toMark) {
		int typeRow = raceTrackTypes[currentIndex];
		int shape = trackEventTable[typeRow][raceEvents[currentIndex]][15];
		// 255 in 12-bit fixed point divided by the wrapped distance, so a distance of 51 segments
		// yields 5.0 (20480).
		return (255 << 12) / wrapDiff(stripePatterns[shape][toMark * 3], stripePatterns[shape][fromMark * 3]);
	}

	/**
	 * Forward distance from slot to col, modulo the track length. With trackLength 100, col 3 and
	 * slot 98 give 5.
	 */
	private static int wrapDiff(int toPos, int fromPos) {
		int distance;
		if ((distance = toPos - fromPos) < 0) {
			distance += trackLength;
		}
		return distance;
	}

	// True when slot lies less than 12 segments ahead of col, wrapping around the track.
	private static boolean isNear(int markSeg, int cameraSeg) {
		if ((markSeg > cameraSeg || cameraSeg - markSeg >= 12) && trackLength - markSeg + cameraSeg >= 12) {
			return false;
		} else {
			return true;
		}
	}

	private static void markDone(int car, boolean owned) {
		if (owned) {
			ownedCarMask |= 1 << car;
		} else {
			unlockedCarMask |= 1 << car;
		}
	}

	private static boolean isCarUnlocked(int car) {
		return getFlag(car, false);
	}

	/**
	 * A true flag selects the ownedCarMask bits, false the unlockedCarMask bits. Java masks the shift count
	 * to five bits, so slot 32 aliases slot 0.
	 */
	private static boolean getFlag(int car, boolean owned) {
		if (owned) {
			if ((ownedCarMask & 1 << car) != 0) {
				return true;
			}
		} else if ((unlockedCarMask & 1 << car) != 0) {
			return true;
		}
		return false;
	}

	private static boolean allCarsOwned(boolean unused) {
		for (int i = 0; i < getCarCount(); i++) {
			if (!getFlag(i, true)) {
				return false;
			}
		}

		return true;
	}

	private static int countOwnedCars(boolean unused) {
		int count = 0;
		for (int j = 0; j < getCarCount(); j++) {
			if (getFlag(j, true)) {
				count++;
			}
		}

		return count;
	}

	private static int countCarsNotOwned(boolean unused) {
		int count = 0;
		for (int j = 0; j < getCarCount(); j++) {
			if (!getFlag(j, true)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Returns the index of the k-th set flag, counting from 0. It also returns 0 when fewer than k
	 * + 1 flags are set, which cannot be told apart from a real match at index 0.
	 */
	private static int nthOwnedCar(int k, boolean unused) {
		int ownedSoFar = 0;
		for (int j = 0; j < getCarCount(); j++) {
			if (getFlag(j, true) && ownedSoFar++ == k) {
				return j;
			}
		}

		return 0;
	}

	private static int nthCarNotOwned(int k, boolean unused) {
		int notOwnedSoFar = 0;
		for (int j = 0; j < getCarCount(); j++) {
			if (!getFlag(j, true) && notOwnedSoFar++ == k) {
				return j;
			}
		}

		return 0;
	}

	/**
	 * Returns how many set flags come before k. If k itself is not set, it returns the total count
	 * of set flags.
	 */
	private static int positionAmongOwnedCars(int car, boolean unused) {
		int ownedSoFar = 0;
		for (int j = 0; j < getCarCount(); j++) {
			if (getFlag(j, true)) {
				if (j == car) {
					return ownedSoFar;
				}
				ownedSoFar++;
			}
		}

		return ownedSoFar;
	}

	private static void unlockTrack(int track) {
		unlockedTrackMask |= 1 << track;
	}

	private static boolean isTrackUnlocked(int track) {
		if ((unlockedTrackMask & 1 << track) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The per-entry arrays are allocated once with six slots and then reused. Only the index and
	 * the list size are reset.
	 */
	private static void initArrays() {
		currentIndex = 0;
		seriesRaceCount = 1;
		if (raceTrackSlots == null) {
			raceTrackSlots = new byte[6];
		}
		if (raceTrackTypes == null) {
			raceTrackTypes = new byte[6];
		}
		if (raceTrackNames == null) {
			raceTrackNames = new String[6];
		}
		if (raceMapFrames == null) {
			raceMapFrames = new byte[6];
		}
		if (raceIconFrames == null) {
			raceIconFrames = new byte[6];
		}
		if (raceEvents == null) {
			raceEvents = new byte[6];
		}
		if (raceTypeNames == null) {
			raceTypeNames = new String[6];
		}
		if (raceTypeDescriptions == null) {
			raceTypeDescriptions = new String[6];
		}
		if (raceEventTypes == null) {
			raceEventTypes = new byte[6];
		}
		if (raceCarRecords == null) {
			raceCarRecords = new byte[6];
		}
		if (bestLapTimes == null) {
			bestLapTimes = new int[6];
		}
	}

	private static void setSeriesRaceCount(int count) {
		// Clamped to 6 to match the array size allocated in initArrays.
		if (count > 6) {
			count = 6;
		}
		currentIndex = 0;
		seriesRaceCount = count;
	}

	private static boolean isLastRaceOfSeries() {
		if (currentIndex == seriesRaceCount - 1) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasSeveralRaces() {
		if (seriesRaceCount > 1) {
			return true;
		} else {
			return false;
		}
	}

	private static int getRaceTrackSlot(int race) {
		return raceTrackSlots[race];
	}

	static int getRaceTrackType(int race) {
		return raceTrackTypes[race];
	}

	private static String getRaceTrackName(int race) {
		return raceTrackNames[race];
	}

	static int getRaceEvent(int race) {
		return raceEvents[race];
	}

	static int getRaceEventType(int race) {
		return raceEventTypes[race];
	}

	/**
	 * Returns 0 when nothing matches, the same as a match at index 0.
	 */
	private static int findRacerInSlot(int standingSlot) {
		int i = standingSlots.length;
		for (int j = 0; j < i; j++) {
			if (standingSlots[j] == standingSlot) {
				return j;
			}
		}

		return 0;
	}

	// Toggles cheat mode once the key sequence has been entered; while it is on, some screens accept debug keys.
	private static boolean handleCheatKeys() {
		int scene;
		if ((scene = peekStack(sceneStackDepth)) != 6 && scene != 33) {
			if (cheatEnabled) {
				if (scene == 17) {
					if (GameCanvas.isKeyPressed(17)) {
						for (int track = 0; track < trackSlotTable.length / 8; track++) {
							unlockTrack(track);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						unlockTrack(cellValues[0]);
					}
				} else if (scene == 18) {
					if (GameCanvas.isKeyPressed(17)) {
						for (int car = 0; car < getCarCount(); car++) {
							markDone(car, false);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						markDone(getEligibleCar(currentIndex, selectedCell), false);
					}
				} else if (scene == 21) {
					if (GameCanvas.isKeyPressed(17)) {
						int j = championshipRaces.length;
						for (int k = 0; k < j; k++) {
							setAllBits(k);
						}

					} else if (GameCanvas.isKeyPressed(16)) {
						setAllBits(selectedCell);
					}
				} else if (scene == 22) {
					if (GameCanvas.isKeyPressed(16)) {
						completionFlags[championshipIndex] |= 1 << selectedCell;
					}
				} else if (scene == 19) {
					if (GameCanvas.isKeyPressed(16)) {
						careerMoney = 999999;
					}
				} else if (scene == 25 && GameCanvas.isKeyPressed(17)) {
					// The loop below overwrites these selection fields, so they are saved first
					// and restored afterwards. The first combination (0, 0, 0) is skipped.
					int savedGroup = challengeGroup;
					int savedChapter = chosenChapter;
					int savedStage = challengeStage;
					int savedObjective = challengeObjective;
					int savedRaceCount = seriesRaceCount;
					int savedMode = gameMode;
					seriesRaceCount = 0;
					gameMode = 2;
					for (int group = 0; group < challengeObjectives.length; group++) {
						challengeGroup = group;
						for (int groupStage = 0; groupStage < challengeStageCounts[challengeGroup]; groupStage++) {
							challengeStage = groupStage;
							chosenChapter = findChapterOfStage(challengeGroup, challengeStage);
							for (int objectiveInStage = 0; objectiveInStage < getStageObjectiveCount(challengeGroup, challengeStage); objectiveInStage++) {
								challengeObjective = objectiveInStage;
								if (group != 0 || groupStage != 0 || objectiveInStage != 0) {
									markEventWon();
								}
							}

						}

					}

					challengeGroup = savedGroup;
					chosenChapter = savedChapter;
					challengeStage = savedStage;
					challengeObjective = savedObjective;
					seriesRaceCount = savedRaceCount;
					gameMode = savedMode;
				}
			}
		} else {
			// cheatKeySequence holds the key sequence. A matching key advances it and any other
			// pressed key restarts it. Completing it toggles the mode and returns true.
			if (GameCanvas.isKeyPressed(cheatKeySequence[sequencePos])) {
				sequencePos++;
				// The main menu's touch corner presses the whole sequence within one frame.
				while (sequencePos < cheatKeySequence.length && GameCanvas.isKeyPressed(cheatKeySequence[sequencePos])) {
					sequencePos++;
				}
			} else if (GameCanvas.readKey() != -1) {
				sequencePos = 0;
			}
			if (sequencePos == cheatKeySequence.length) {
				sequencePos = 0;
				cheatEnabled = !cheatEnabled;
				bufferMode = false;
				segmentTypingMode = false;
				return true;
			}
		}
		return false;
	}

	private static int getCourseSegment(int step) {
		// Each flyoverCourses row stores four shorts per step; the first three are x, y and an angle in
		// degrees.
		return flyoverCourses[courseIndex][step << 2];
	}

	private static int getCourseY(int step) {
		return flyoverCourses[courseIndex][(step << 2) + 1];
	}

	private static int getCourseAngle(int step) {
		// Converts degrees to internal units with FULL_ANGLE per full turn, so 90 becomes
		// FULL_ANGLE / 4.
		return flyoverCourses[courseIndex][(step << 2) + 2] * GameCanvas.FULL_ANGLE / 360;
	}

	private static void loadCourse(int index) {
		// Does nothing until flyoverCourses has been loaded.
		if (flyoverCourses != null) {
			resetCamera();
			courseIndex = index;
			courseStep = 0;
			cameraSegment = getCourseSegment(courseStep);
			previousHeading = cameraYaw = getCourseAngle(courseStep);
			cameraLateral = 0;
			cameraHeight = laneY = getCourseY(courseStep);
		}
	}

	static void startShake(int duration, int amountX, int amountY, int priority) {
		// A new event replaces the running one only when none is counting down or its priority is
		// at least the current one, so equal priorities replace.
		if (eventCountdown <= 0 || eventPriority <= priority) {
			shakeDuration = duration;
			shakeAmountX = amountX;
			shakeAmountY = amountY;
			eventPriority = priority;
			shakeSign = 1;
			eventCountdown = duration;
		}
	}

	private static void stopShake() {
		eventCountdown = 0;
		scrollTo(0, 0);
	}

	// Writes a fixed-point time as minutes, seconds and hundredths into textBuffer.
	private static void formatTime(int time, boolean unused1, boolean unused2, boolean withSign) {
		// The time uses 12 fractional bits: k is the fraction and l the whole seconds. For
		// example, 75.5 s is 309248, which gives l = 75 and k = 2048 and prints "01",
		// clockSeparator, "15", hundredthsSeparator, "50".
		int fractionPart = Math.abs(time) & GameCanvas.UNIT - 1;
		int totalSeconds = Math.abs(time) >> 12;
		textBuffer.delete(0, textBuffer.length());
		int minutePart = totalSeconds / 60;
		textBuffer.append(hundredthsSeparator);
		int thousandthsPart;
		int hundredthsPart;
		// Any nonzero thousandths digit rounds the hundredths up. A fraction near one reaches 100
		// hundredths, which carries into the seconds and recomputes the minutes.
		if ((thousandthsPart = fractionPart * 1000 / GameCanvas.UNIT) % 10 > 0) {
			if ((hundredthsPart = thousandthsPart / 10 + 1) >= 100) {
				totalSeconds += hundredthsPart / 100;
				hundredthsPart %= 100;
				minutePart = totalSeconds / 60;
			}
		} else {
			hundredthsPart = thousandthsPart / 10;
		}
		if (hundredthsPart < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(hundredthsPart);
		int secondPart = totalSeconds % 60;
		textBuffer.insert(0, secondPart);
		if (secondPart < 10) {
			textBuffer.insert(0, '0');
		}
		textBuffer.insert(0, clockSeparator);
		textBuffer.insert(0, minutePart);
		if (minutePart < 10) {
			textBuffer.insert(0, '0');
		}
		// The sign is added only on request. Zero gets '-' like negative values.
		if (withSign) {
			if (time > 0) {
				textBuffer.insert(0, '+');
			} else {
				textBuffer.insert(0, '-');
			}
		}
	}

	/**
	 * racerLapTimes stores lapLimit entries per racer. Laps count from 1 and are clamped to
	 * 1..lapLimit; with lapLimit 3, racer 2 lap 2 reads index 7.
	 */
	static int getTimeAt(int racer, int lap) {
		if (lap < 1) {
			return racerLapTimes[racer * lapLimit];
		}
		if (lap > lapLimit) {
			return racerLapTimes[(racer + 1) * lapLimit - 1];
		} else {
			return racerLapTimes[racer * lapLimit + lap - 1];
		}
	}

	/**
	 * Totals laps 1..k, with k capped at lapLimit. Any k of 1 or less returns the first lap alone.
	 */
	private static int sumTimes(int racer, int upToLap) {
		if (upToLap <= 1) {
			return racerLapTimes[racer * lapLimit];
		}
		if (upToLap > lapLimit) {
			upToLap = lapLimit;
		}
		int total = 0;
		for (int l = 1; l <= upToLap; l++) {
			total += getTimeAt(racer, l);
		}

		return total;
	}

	// Writes the number into textBuffer, split into groups of three digits.
	private static void formatNumber(int value) {
		// Lower groups are zero-padded to three digits. The separator before the lowest group is
		// hundredsSep when the value is at least 10000, otherwise thousandsSeparator. Higher groups use
		// thousandsSeparator, which is skipped when null. For example, 1234567 gives "1", thousandsSeparator, "234",
		// hundredsSep, "567".
		int groupsWritten = 0;
		textBuffer.delete(0, textBuffer.length());
		do {
			int group = value % 1000;
			if ((value /= 1000) > 0) {
				for (int l = 0; l < 3; l++) {
					textBuffer.insert(0, String.valueOf(group % 10));
					group /= 10;
				}

				if (value >= 10 && groupsWritten == 0) {
					textBuffer.insert(0, hundredsSep);
				} else if (thousandsSeparator != null) {
					textBuffer.insert(0, thousandsSeparator);
				}
				groupsWritten++;
			} else {
				textBuffer.insert(0, String.valueOf(group));
			}
		} while (value > 0);
	}

	private static void setCountdownStage(int newStage) {
		// Modes 2 to 6 lower tickBase by 1000 per step. Any other value leaves the timers
		// unchanged but is still stored in countdownStage.
		switch (newStage) {
			case 2:
				tickBase = 4000;
				countdown = 1000;
				break;

			case 3:
				tickBase = 3000;
				countdown = 1000;
				break;

			case 4:
				tickBase = 2000;
				countdown = 1000;
				break;

			case 5:
				tickBase = 1000;
				countdown = 1000;
				break;

			case 6:
				tickBase = 0;
				countdown = 1000;
				break;
		}
		countdownStage = newStage;
	}

	private static void drawCountdownScreen() {
		drawScene(false);
		if (countdownStage >= 3 && countdownStage <= 6) {
			if (raceEventTypes[currentIndex] != 8) {
				// countdownStage 3 to 6 maps to the values 40 to 43.
				sprites[27].drawFrame(GameCanvas.graphics, 40 + (countdownStage - 3), 180, 105, 0, 0, 0);
			}
		}
		updateHudState(GameCanvas.frameMillis);
		paintHud();
	}

	private static void resetViewMode() {
		viewMode = 0;
		applyViewMode(viewMode);
	}

	private static void cycleViewMode() {
		viewMode = (viewMode + 1) % 3;
		// Mode 1 is skipped for colorIndex 6 or 2.
		if (viewMode == 1 && (playerCar.colorIndex == 6 || playerCar.colorIndex == 2)) {
			viewMode = (viewMode + 1) % 3;
		}
		applyViewMode(viewMode);
	}

	private static void applyViewMode(int mode) {
		viewMode = mode;
		// While autoSteer is on, only mode 0 changes the camera settings. Other modes are recorded
		// but keep the previous settings.
		if (autoSteer && mode != 0) {
			return;
		}
		if (mode == 0) {
			focalLength = 200;
			laneY = 204;
			cameraDistance = 450;
			modeCenterY = PanelSizes.mode0CenterY;
			cameraPitchOffset = 0;
		} else if (mode == 1) {
			focalLength = 200;
			laneY = 146;
			cameraDistance = 200;
			modeCenterY = PanelSizes.mode1CenterY;
			cameraPitchOffset = 0;
		} else if (mode == 2) {
			focalLength = 200;
			laneY = 102;
			cameraDistance = 100;
			modeCenterY = PanelSizes.mode2CenterY;
			cameraPitchOffset = 0;
		} else if (mode == 2) {
			focalLength = 200;
			laneY = 1280;
			cameraDistance = 450;
			modeCenterY = PanelSizes.mode3CenterY;
			cameraPitchOffset = 0;
		}
		cameraHeight = laneY;
		heightBias = 0;
		extraCameraDistance = 0;
		centerY = modeCenterY;
	}

	static int getViewMode() {
		return viewMode;
	}

	static void updateCamera(int elapsed) {
		centerY = modeCenterY;
		prevSegmentPos = cameraSegment;
		previousHeading = cameraYaw;
		// Eases heightBias toward heightAboveRoad by the factor elapsed * 5, capped at UNIT, over 12
		// fractional bits. With elapsed = 100, about 12% of the gap closes per call.
		heightBias += (Math.min(Math.max(elapsed * 5, 0), GameCanvas.UNIT) * (playerCar.heightAboveRoad - heightBias) >> 12);
		if (autoSteer) {
			applyViewMode(0);
		}
		if (playerCar.speed > 0) {
			projectSegments(playerCar.lateralPos, playerCar.segOffset, playerCar.segment, cameraSegment);
			if (!isSmallScreen && playerCar.slideDir == 0 || viewMode == 1 || viewMode == 2) {
				cameraHeadingGoal = playerCar.offset;
			} else {
				cameraHeadingGoal = playerCar.steer;
			}
			// cameraHeadingGoal is relative to the car's segment. Subtracting each segment's angle while
			// walking back to cameraSegment, wrapping below 0, re-expresses it relative to the camera
			// segment.
			if (playerCar.segment != cameraSegment) {
				for (int m = playerCar.segment; m != cameraSegment; ) {
					cameraHeadingGoal -= segmentCurves[m];
					if (--m < 0) {
						m += trackLength;
					}
				}
			}
			int headingStep;
			// cameraYaw moves by k * elapsed / l when elapsed < l and is limited to the mode's cameraTurnLimits step.
			// When that fraction truncates to zero, cameraYaw snaps straight to the goal.
			if ((headingStep = cameraHeadingGoal - cameraYaw) != 0) {
				int turnTime = cameraTurnTimes[viewMode];
				int turnLimit = cameraTurnLimits[viewMode];
				if ((headingStep * elapsed / turnTime) != 0) {
					if (elapsed < turnTime) {
						headingStep = headingStep * elapsed / turnTime;
					}
					if (Math.abs(headingStep) > turnLimit) {
						headingStep = headingStep <= 0 ? -turnLimit : turnLimit;
					}
					cameraYaw += headingStep;
				} else {
					cameraYaw = cameraHeadingGoal;
				}
			}
			// Keeps the camera heading within 35 degrees of straight.
			if (Math.abs(cameraYaw) > maxTurnAngle) {
				cameraYaw = cameraYaw <= 0 ? -maxTurnAngle : maxTurnAngle;
			}
			int distance = cameraDistance;
			if (autoSteer && viewMode == 0) {
				gearAccelTime += elapsed;
				int speedGain;
				if ((speedGain = playerCar.speed - playerCar.prevSpeed) < 0) {
					gearAccelTime = 0;
					int slowingStep;
					if ((slowingStep = -slowingStepScale * speedGain / slowingStepDivisor) > slowingStepScale << 2) {
						slowingStep = slowingStepScale << 2;
					}
					extraCameraDistance = approach(extraCameraDistance, slowingCameraOffset, slowingStep);
				} else if (speedGain > 0 && Racer.lastGear == settledGear) {
					if (extraCameraDistance < 100) {
						int gearRatio = playerCar.gearRatios[Racer.lastGear];
						int gearProgress;
						if ((gearProgress = 100 * gearAccelTime / gearRatio) >= 100) {
							if (extraCameraDistance < 100) {
								int raiseStep;
								if ((raiseStep = approach(0, 100 - extraCameraDistance, speedingCameraStep)) == 0) {
									extraCameraDistance = 100;
								} else {
									extraCameraDistance += raiseStep;
								}
							}
						} else {
							extraCameraDistance = gearProgress;
						}
					}
				} else {
					gearAccelTime = 0;
					if (extraCameraDistance != 0) {
						int settleStep;
						if ((settleStep = approach(0, 0 - extraCameraDistance, cameraSettleStep)) != 0) {
							extraCameraDistance += settleStep;
						} else {
							extraCameraDistance = 0;
							settledGear = Racer.lastGear;
						}
					} else {
						settledGear = Racer.lastGear;
					}
				}
				distance += extraCameraDistance;
			} else if (viewMode != 1 && viewMode == 2) {
				upshiftTime += elapsed;
				if (playerCar.mode == 1) {
					cameraPitchOffset = -approach(-cameraPitchOffset, brakeTiltAngle, elapsed * 4);
					upshiftTime = 0;
					settledGear = Racer.lastGear;
				} else if (playerCar.gear > settledGear && upshiftTime < shiftTiltTime) {
					cameraPitchOffset = -approach(-cameraPitchOffset, shiftTiltAngle, elapsed * 4);
				} else {
					if (cameraPitchOffset != 0) {
						cameraPitchOffset = -approach(-cameraPitchOffset, 0, elapsed * 2);
					}
					upshiftTime = 0;
					settledGear = Racer.lastGear;
				}
			}
			int heading = GameCanvas.baseAngle + cameraYaw;
			if (playerCar.segment != cameraSegment) {
				for (int seg = playerCar.segment; seg != cameraSegment; ) {
					heading += segmentCurves[seg];
					if (--seg < 0) {
						seg += trackLength;
					}
				}
			}
			moveByAngle(playerCar.segment, playerCar.lateralPos, playerCar.segOffset, distance, heading, true);
			cameraLateral = curPos;
			cameraSegOffset = resultSegOffset;
			if (cameraSegment != resultSegment) {
				int forward = 0;
				// Walks forward when resultSegment is ahead or more than half a lap behind,
				// otherwise backward. Each segment's angle is added to cameraYaw and previousHeading so
				// both stay relative to the new cameraSegment.
				if (resultSegment > cameraSegment || cameraSegment - resultSegment > trackLength >> 1) {
					forward = 1;
				}
				for (int walkSegment = cameraSegment; walkSegment != resultSegment; ) {
					if (forward != 0) {
						walkSegment = nextIndex(walkSegment);
					} else {
						walkSegment = prevIndex(walkSegment);
					}
					cameraYaw += segmentCurves[walkSegment];
					previousHeading += segmentCurves[walkSegment];
				}

				cameraSegment = resultSegment;
			}
			// In edge state 2 the camera may not pass the car's lateral position on edgeSide.
			// cameraSegOffset is kept non-negative on the same segment and below the segment-start
			// projection otherwise.
			if (playerCar.edgeState == 2) {
				if (cameraSegment == playerCar.segment) {
					if (playerCar.edgeSide == 2) {
						if (cameraLateral > playerCar.lateralPos) {
							cameraLateral = playerCar.lateralPos;
							if ((cameraSegOffset = playerCar.segOffset - distance) < 0) {
								cameraSegOffset = 0;
							}
							cameraYaw = 0;
						}
					} else if (cameraLateral < playerCar.lateralPos) {
						cameraLateral = playerCar.lateralPos;
						if ((cameraSegOffset = playerCar.segOffset - distance) < 0) {
							cameraSegOffset = 0;
						}
						cameraYaw = 0;
					}
				} else {
					projectSegments(playerCar.lateralPos, playerCar.segOffset, playerCar.segment, cameraSegment);
					int projectedLateral = outputX;
					int projectedOffset = outputY;
					if (playerCar.edgeSide == 2) {
						if (cameraLateral > projectedLateral) {
							cameraLateral = projectedLateral;
							cameraSegOffset = projectedOffset - distance;
							projectSegments(playerCar.lateralPos, 0, playerCar.segment, cameraSegment);
							int j4 = outputY;
							if (cameraSegOffset > j4) {
								cameraSegOffset = j4 - 1;
							}
							cameraYaw = 0;
						}
					} else if (cameraLateral < projectedLateral) {
						cameraLateral = projectedLateral;
						cameraSegOffset = projectedOffset - distance;
						projectSegments(playerCar.lateralPos, 0, playerCar.segment, cameraSegment);
						int k4 = outputY;
						if (cameraSegOffset > k4) {
							cameraSegOffset = k4 - 1;
						}
						cameraYaw = 0;
					}
				}
			}
		}
		// cameraPitch approaches the current segment's angleTable entry by at most i * 6 per call.
		cameraPitch = approach(cameraPitch, angleTable[cameraSegment], elapsed * 6);
	}

    private static void resetCamera() {
        // The track index starts at the last track entry. The camera pitch is seeded from that
        // entry's angle.
        cameraSegment = trackLength - 1;
        cameraSegOffset = 0;
        if (cameraSegment < 0) {
            cameraSegment += trackLength;
        }
        cameraYawOffset = 0;
        previousHeading = 0;
        cameraYaw = 0;
        backdropYaw = 0;
        // Camera lag starts equal to the player's lateral position, so there is no offset at the
        // start.
        cameraLateral = playerCar.lateralPos;
        Racer.steerAngle = 0;
        cameraPitch = angleTable[cameraSegment];
        cameraZoom = 0;
        cameraTargetX = 0;
        cameraTargetY = 1;
        resetViewMode();
    }

    protected final void pointerPressed(int x, int y) {
        // The touch log holds at most 1024 events. Once it is full, events are no longer recorded
        // but are still forwarded to PlayerData.
        if (touchEventCount < 1024) {
            eventTypes[touchEventCount] = 1;
            touchX[touchEventCount] = x;
            touchY[touchEventCount++] = y;
        }
        // PlayerData receives the coordinates swapped and mirrored. A press at (30, 100) arrives
        // as (100, 210), matching the mirrored x used by the draw queue.
        PlayerData.onPress(y, 240 - x);
    }

    protected final void pointerReleased(int x, int y) {
        if (touchEventCount < 1024) {
            eventTypes[touchEventCount] = 2;
            touchX[touchEventCount] = x;
            touchY[touchEventCount++] = y;
        }
        PlayerData.onRelease(y, 240 - x);
    }

    protected final void pointerDragged(int x, int y) {
        if (touchEventCount < 1024) {
            eventTypes[touchEventCount] = 3;
            touchX[touchEventCount] = x;
            touchY[touchEventCount++] = y;
        }
        PlayerData.onDrag(y, 240 - x);
    }

    private static void clearTouchAreas() {
        touchAreaCount = 0;
    }

    private static boolean inRect(int x, int y, int left, int top, int width, int height) {
        // All edges are inclusive, so left 0 with width 10 accepts x from 0 through 10.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * Each rectangle is stored as x, y, width, height starting at offset, and edges are inclusive.
     */
    private static boolean inRectArray(int x, int y, int[] rects, int offset) {
        return x >= rects[offset] && x <= rects[offset] + rects[offset + 2] &&
                y >= rects[offset + 1] && y <= rects[offset + 1] + rects[offset + 3];
    }

    private static void addPressArea(int left, int top, int width, int height, int pressAction, int unused) {
        // The value lands in the low byte of the sixth field, so only 0 to 255 survive. The flag
        // argument is not passed on.
        addTouchArea(left, top, width, height, 0, 0, pressAction, 0, 0, 0, false);
    }

    /**
     * Adds a touch area (7 ints each, at most 50; with atFront it goes first in the list).
     */
    private static void addTouchArea(int left, int top, int width, int height, int dragAction, int dragCode,
                                     int pressAction, int pressCode, int releaseAction, int releaseCode, boolean atFront) {

        // When the queue already holds 50 entries, new entries are silently dropped, including
        // those asked for at the front.
        if (touchAreaCount >= 50) {
            return;
        }

        if (atFront) {
            // This shifts every queued entry back by one 7-int slot to free slot 0. Because
            // touchAreaCount is below 50 here, the copy needs at most 350 ints of touchAreas.
            System.arraycopy(touchAreas, 0, touchAreas, 7, touchAreaCount * 7);
        }

        int index = (atFront ? 0 : touchAreaCount) * 7;

        // The stored x is mirrored against a 240-pixel width and also shifted by the entry's size.
        // For example, x = 10 and size = 20 give 210.
        touchAreas[index++] = (240 - height) - top;
        touchAreas[index++] = left;
        touchAreas[index++] = height;
        touchAreas[index++] = width;
        // Each packed int keeps the low byte of the first value and puts the second above it. The
        // second value is not masked, so a negative one fills the upper bits. For example, p1 = 3
        // and p2 = 2 give 515.
        touchAreas[index++] = (dragAction & 0xFF) | (dragCode << 8);
        touchAreas[index++] = (pressAction & 0xFF) | (pressCode << 8);
        touchAreas[index] = (releaseAction & 0xFF) | (releaseCode << 8);

        touchAreaCount++;
    }

    private void runTouchAction(int action, int code) {
        switch (action) {
            case 1:
                tapCenterKey();
                break;
            case 2:
                keyPressed(50);
                keyReleased(50);
                break;
            case 3:
                keyPressed(56);
                keyReleased(56);
                break;
            case 4:
                keyPressed(52);
                keyReleased(52);
                break;
            case 5:
                keyPressed(54);
                keyReleased(54);
                break;
            case 6:
                // This is two-tap selection. A tap on the item already under the cursor records
                // the tap time and sets centerTapPending. A tap elsewhere moves the cursor only while flagK
                // is clear.
                if (selectedCell == code) {
                    lastTouchTime = System.currentTimeMillis();
                    centerTapPending = true;
                    flagJ = false;
                    break;
                }
                if (!flagK) {
                    selectedCell = code;
                }
                break;
            case 7:
                if (selectedCell == code) {
                    lastTouchTime = System.currentTimeMillis();
                    centerTapPending = true;
                    flagJ = false;
                } else if (!flagK) {
                    selectedCell = code;
                }
                break;
            case 8:
                switch (code) {
                    case 2:
                        GameCanvas.clearKeys();
                        keyPressed(50);
                        break;
                    case 4:
                        leftArrowHeld = true;
                        bottomArrowAnim = false;
                        downPressed = false;
                        GameCanvas.clearKeys();
                        keyPressed(52);
                        break;
                    case 5:
                        centerKeyHeld = true;
                        GameCanvas.clearKeys();
                        keyPressed(53);
                        break;
                    case 6:
                        bottomArrowAnim = true;
                        leftArrowHeld = false;
                        downPressed = false;
                        GameCanvas.clearKeys();
                        keyPressed(54);
                        break;
                    case 7:
                        // Cycling the view is ignored while autoSteer is on or the current entry's
                        // cost is 7.
                        if (!autoSteer && raceEventTypes[currentIndex] != 7) {
                            cycleViewMode();
                        }
                        break;
                    case 8:
                        downPressed = true;
                        centerKeyHeld = false;
                        leftArrowHeld = false;
                        GameCanvas.clearKeys();
                        keyPressed(56);
                        break;
                    default:
                        downPressed = false;
                        leftArrowHeld = false;
                        bottomArrowAnim = false;
                        GameCanvas.clearKeys();
                        break;
                }
                break;
            case 9:
                GameCanvas.clearKeys();
                downPressed = false;
                leftArrowHeld = false;
                bottomArrowAnim = false;
                centerKeyHeld = false;
                break;
            case 10:
                // Pressing a new item selects it and raises flagK and flagJ. Pressing the same
                // item again clears flagK only once flagJ has been cleared.
                if (selectedCell != code) {
                    flagK = true;
                    flagJ = true;
                    selectedCell = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 15:
                // Same as the case above, except a newly selected item also marks the screen dirty.
                if (selectedCell != code) {
                    flagK = true;
                    flagJ = true;
                    dirty = true;
                    selectedCell = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 16:
                if (selectedCell == code) {
                    flagK = true;
                } else {
                    flagJ = false;
                    selectedCell = code;
                }
                break;
            case 17:
                if (selectedCell == code) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                dirty = true;
                selectedCell = code;
                break;
            case 18:
                if (focusIndex == code) {
                    lastTouchTime = System.currentTimeMillis();
                    centerTapPending = true;
                    flagJ = false;
                    break;
                }
                if (!flagK) {
                    focusIndex = code;
                }
                break;
            case 19:
                if (focusIndex != code) {
                    flagK = true;
                    flagJ = true;
                    dirty = true;
                    focusIndex = code;
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 20:
                if (focusIndex == code) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                dirty = true;
                focusIndex = code;
                break;
            // This sends the key codes for '1', '3', '7', '9' and '*' in that order, each as a
            // full press and release.
            case 21:
                keyPressed(49);
                keyReleased(49);
                keyPressed(51);
                keyReleased(51);
                keyPressed(55);
                keyReleased(55);
                keyPressed(57);
                keyReleased(57);
                keyPressed(42);
                keyReleased(42);
                break;
            case 22:
                keyPressed(35);
                keyReleased(35);
                break;
            case 23:
                keyPressed(42);
                keyReleased(42);
                break;
            case 24:
                keyPressed(42);
                keyReleased(42);
                break;
            case 25:
            case 26:
            case 27:
                // The code is written at selectedCell, so selectedCell must be a valid index into
                // cellValues.
                cellValues[selectedCell] = (short) code;
                break;
            case 28:
                if (selectedCell != (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup]) {
                    flagK = true;
                    flagJ = true;
                    cursorRow = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                    selectedCell = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                } else if (!flagJ) {
                    flagK = false;
                }
                break;
            case 29:
                // Adding challengeStageCounts[challengeGroup] keeps the sum non-negative for small negative
                // offsets before the modulo. With 5 lanes, code = -1 and cooldown2 = 0 give 4. A
                // lane count of 0 throws ArithmeticException.
                if (selectedCell == (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup]) {
                    flagK = true;
                    break;
                }
                flagJ = false;
                cursorRow = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                selectedCell = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                break;
            case 30:
                if (selectedCell == (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup]) {
                    lastTouchTime = System.currentTimeMillis();
                    centerTapPending = true;
                    flagJ = false;
                } else if (!flagK) {
                    selectedCell = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                    cursorRow = (code + cooldown2 + challengeStageCounts[challengeGroup]) % challengeStageCounts[challengeGroup];
                }
                break;
            default:
                break;
        }
    }

    private void tapCenterKey() {
        keyPressed(53);
        keyReleased(53);
    }

    private static boolean blinkTick(int unusedPeriod) {
        blinkCount += GameCanvas.frameMillis;
        // The toggle fires once the accumulated frame time passes 100. With a frameDelta of 40, it
        // flips on every third call.
        if (blinkCount > 100) {
            blinkCount = 0;
            blinkState = !blinkState;
        }
        return blinkState;
    }

    private static void addMoney(int amount) {
        careerMoney += amount;
        // Only the upper bound is clamped. A negative argument can take the total below zero.
        if (careerMoney > 999999) {
            careerMoney = 999999;
        }
    }

    /**
     * Creates the career arrays.
     */
    private static void initCareerArrays() {
        if (completionFlags == null || careerExtraBytes == null) {
            // completionFlags holds four blocks in order: championshipRaces.length bytes, then
            // totalStageCount(), then totalChapterCount(), then one byte per challengeObjectives entry.
            // careerExtraBytes holds the first three blocks in a different order and lacks the
            // challengeObjectives block.
            int nRegionCount = championshipRaces.length + totalStageCount() + totalChapterCount() + challengeObjectives.length;
            completionFlags = new byte[nRegionCount];
            int nCellCount = totalStageCount() + totalChapterCount() + championshipRaces.length;
            careerExtraBytes = new byte[nCellCount];

            levelRewardPending = stageRewardPending = chapterDoneInAllGroups = allChaptersDone = foundFlag = unlockNoticePending = false;

            // Any load failure is ignored, which leaves the freshly zeroed arrays, meaning nothing
            // unlocked.
            try {
                loadCareer();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the event just won in the completion flags and saves the career.
     */
    private static void markEventWon() {
        try {
            // Each array is cleared before reading, so a failed read leaves null instead of old
            // data. If the first read throws, the second is skipped.
            drivingSave = null;
            drivingSave = GameCanvas.loadRecord("Real_Driving");

            careerData = null;
            careerData = GameCanvas.loadRecord("Real_Driving_Career");
        } catch (Exception e) {
        }

        levelRewardPending = stageRewardPending = chapterDoneInAllGroups = allChaptersDone = foundFlag = unlockNoticePending = false;
        boolean saveModified = false;

        // In mode 1, one bit per stage is kept in the championshipIndex slot. In mode 2, completion
        // cascades upward from cell to segment to column to all columns, and each level is checked
        // only when the level below has just become complete.
        if (gameMode == 1) {
            byte nSlotData = completionFlags[championshipIndex];
            if ((nSlotData & (1 << championshipRace)) == 0) {
                completionFlags[championshipIndex] |= (1 << championshipRace);
                saveModified = true;

                if (areBitsSet(championshipIndex, getChampionshipRaceCount(championshipIndex))) {
                    foundFlag = true;
                    // The race end shows the championship won (scene 40) while this is set.
                    pendingMatch = true;
                    returnSceneId = 21;
                }
            }
        } else if (gameMode == 2) {
            int nOffset = championshipRaces.length + firstStageOfGroup(challengeGroup) + challengeStage;
            byte nCellData = completionFlags[nOffset];

            if ((nCellData & (1 << challengeObjective)) == 0) {
                completionFlags[nOffset] |= (1 << challengeObjective);
                saveModified = true;

                for (int i = 0; i < seriesRaceCount; i++) {
                    if (raceTrackSlots[i] < quickRaceTrackCount && !isTrackUnlocked(raceTrackSlots[i])) {
                        unlockNoticePending = true;
                        break;
                    }
                }

                if (areBitsSet(nOffset, getStageObjectiveCount(challengeGroup, challengeStage))) {
                    int nRecordIdx = firstStageOfGroup(challengeGroup) + challengeStage;
                    int nRecordVal = careerExtraBytes[nRecordIdx];
                    levelRewardPending = nRecordVal == 0;

                    nOffset = championshipRaces.length + totalStageCount() + firstChapterOfGroup(challengeGroup) + chosenChapter;
                    byte nPartData = completionFlags[nOffset];
                    int nBitIdx = -1;
                    int nTempCol = challengeGroup;
                    int nTempSub = challengeStage;

                    // Finds the chapter that challengeStage lies in, and its place within it.
                    for (int j = 0; j < cellCodes[nTempCol].length; j++) {
                        int nLength = chapterStageCount(nTempCol, j);
                        if (nLength > nTempSub) {
                            nBitIdx = nTempSub;
                            break;
                        }
                        nTempSub -= nLength;
                    }

                    if ((nPartData & (1 << nBitIdx)) == 0) {
                        completionFlags[nOffset] |= (1 << nBitIdx);
                        saveModified = true;
                        returnSceneId = 26;

                        if (areBitsSet(nOffset, chapterStageCount(challengeGroup, chosenChapter))) {
                            nRecordIdx = totalStageCount() + firstChapterOfGroup(challengeGroup) + chosenChapter;
                            nRecordVal = careerExtraBytes[nRecordIdx];
                            stageRewardPending = nRecordVal == 0;

                            nOffset = championshipRaces.length + totalStageCount() + totalChapterCount() + challengeGroup;
                            byte nSlotData = completionFlags[nOffset];

                            if ((nSlotData & (1 << chosenChapter)) == 0) {
                                completionFlags[nOffset] |= (1 << chosenChapter);
                                saveModified = true;

                                boolean allPartsComplete = true;
                                int nTempCost = chosenChapter;
                                int nBase = championshipRaces.length + totalStageCount() + totalChapterCount();

                                // chapterDoneInAllGroups is set when bit chosenChapter is set in every challengeObjectives
                                // entry's byte.
                                for (int k = 0; k < challengeObjectives.length; k++) {
                                    if ((completionFlags[nBase + k] & (1 << nTempCost)) == 0) {
                                        allPartsComplete = false;
                                        break;
                                    }
                                }

                                if (allPartsComplete) {
                                    chapterDoneInAllGroups = true;
                                }

                                if (areBitsSet(nOffset, championshipRaces.length)) {
                                    returnSceneId = 25;
                                    boolean allComplete = true;

                                    for (int k = 0; k < challengeObjectives.length; k++) {
                                        int nCheckOffset = championshipRaces.length + totalStageCount() + totalChapterCount() + k;
                                        if (!areBitsSet(nCheckOffset, championshipRaces.length)) {
                                            allComplete = false;
                                            break;
                                        }
                                    }

                                    if (allComplete) {
                                        allChaptersDone = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The career is saved only when some bit was newly set, so repeating a finished event
        // writes nothing.
        if (saveModified) {
            saveCareer();
        }
    }

    /**
     * Whether every race of the championship is done.
     */
    private static boolean isSlotFull(int championshipNo) {
        int nMax = getChampionshipRaceCount(championshipNo);
        for (int i = 0; i < nMax; i++) {
            if ((completionFlags[championshipNo] & (1 << i)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the given bit of the slot is set.
     */
    private static boolean isBitSet(int nSlot, int nBit) {
        return (completionFlags[nSlot] & (1 << nBit)) != 0;
    }

    /**
     * Whether the slot's first bits are all set.
     */
    private static boolean areBitsSet(int nSlot, int nMaxBits) {
        // A count of 0 always returns true. Each slot byte holds at most 8 flags.
        for (int i = 0; i < nMaxBits; i++) {
            if ((completionFlags[nSlot] & (1 << i)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets every bit of the championship's slot.
     */
    private static void setAllBits(int championshipNo) {
        int nMax = getChampionshipRaceCount(championshipNo);
        for (int i = 0; i < nMax; i++) {
            completionFlags[championshipNo] |= (1 << i);
        }
    }

    private static void setRecord(int track, int unused, int time) {
        // Records sit at even indices only, so index 3 uses element 6. The second argument is
        // ignored.
        trackRecordTimes[track << 1] = time;
    }

    private static int getRecord(int track, int unused) {
        return trackRecordTimes[track << 1];
    }

    private static void setTrackValue(int championshipNo, int race, int column, int nValue) {
        int nOffset = 0;
        for (int i = 0; i < championshipNo; i++) {
            nOffset += getChampionshipRaceCount(i);
        }
        // Each (column, slot) pair owns two ints, with columns flattened by summing earlier race
        // counts. With race counts 3 and 2, column 1, slot 1, extra 1 maps to element 9.
        bestTimes[((nOffset + race) << 1) + column] = nValue;
    }

    private static int getTrackValue(int championshipNo, int race, int column) {
        int nOffset = 0;
        for (int i = 0; i < championshipNo; i++) {
            nOffset += getChampionshipRaceCount(i);
        }
        return bestTimes[((nOffset + race) << 1) + column];
    }

    private static void setCellValue(int group, int groupStage, int objectiveInStage, int column, int nValue) {
        // Each bit owns three consecutive ints. Fields 0 and 2 are the ones written here.
        careerGrid[group][groupStage][objectiveInStage * 3 + column] = nValue;
    }

    private static int getCellValue(int group, int groupStage, int objectiveInStage, int column) {
        return careerGrid[group][groupStage][objectiveInStage * 3 + column];
    }

    /**
     * Updates the best result.
     */
    private static void updateRecord(int nValue, boolean keepLowest) {
        Racer player = playerCar;

        if (gameMode == 1) {
            int nTempValue = getTrackValue(championshipIndex, championshipRace, 0);
            // A stored 0 means no record yet and is always replaced. With keepLowest true, a stored
            // value larger than the new one is replaced, so the smallest is kept. With keepLowest
            // false, the largest is kept.
            if (nTempValue == 0 || (keepLowest && nTempValue > nValue) || (!keepLowest && nTempValue < nValue)) {
                setTrackValue(championshipIndex, championshipRace, 0, nValue);
            }

            nTempValue = getTrackValue(championshipIndex, championshipRace, 1);
            // Rank is stored as rank + 1 so that 0 stays free to mean empty. The lowest stored
            // value wins.
            if (nTempValue == 0 || nTempValue > player.rank + 1) {
                setTrackValue(championshipIndex, championshipRace, 1, player.rank + 1);
            }
        } else if (gameMode == 2) {
            int nTempValue = getCellValue(challengeGroup, challengeStage, challengeObjective, 0);
            if (nTempValue == 0 || (keepLowest && nTempValue > nValue) || (!keepLowest && nTempValue < nValue)) {
                setCellValue(challengeGroup, challengeStage, challengeObjective, 0, nValue);
            }

            nTempValue = getCellValue(challengeGroup, challengeStage, challengeObjective, 2);
            if (nTempValue == 0 || nTempValue > player.rank + 1) {
                setCellValue(challengeGroup, challengeStage, challengeObjective, 2, player.rank + 1);
            }
        }
    }

    /**
     * Whether the car has the given upgrade part of the category.
     */
    private static boolean hasFlag(int car, int category, int part) {
        // Per-slot flags start at bit 4 of the byte, so part 2 tests mask 0x40.
        return (carUpgradeStates[car][category] & (1 << (part + 4))) != 0;
    }

    /**
     * Sets the car's paint (field 0 of its byte).
     */
    private static void setCarPaint(int car, int paintIndex) {
        carUpgradeStates[car][0] = (byte) paintIndex;
        // The state is also mirrored into playerCarPaint.
        playerCarPaint = paintIndex;
    }

    /**
     * The car's paint (field 0 of its byte).
     */
    private static int getCarPaint(int car) {
        return carUpgradeStates[car][0];
    }

    /**
     * The first installed part of the car's category.
     */
    private static int findInstalledPart(int car, int category) {
        // This returns the first slot whose bit, counted from bit 4, is set, or -1 when none is.
        for (int i = 0; i < getUpgradeItemCount(category); i++) {
            if ((carUpgradeStates[car][category] & (1 << (i + 4))) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sum of the car's upgrade bonuses for a stat.
     */
    private static int sumUpgradeBonus(int car, int statField, int previewCategory, int previewPart) {
        int nSum = 0;

        if (costEnabled) {
            // Field 0 holds the slot state and is skipped. For previewCategory, the given
            // previewPart is priced instead of the stored one. The sum is always 0 while
            // costEnabled is false.
            for (int j = 1; j < carUpgradeStates[car].length; j++) {
                int part;
                if (j == previewCategory && previewPart >= 0) {
                    nSum += getUpgradeItemField(j, previewPart, statField);
                } else if ((part = findInstalledPart(car, j)) >= 0) {
                    nSum += getUpgradeItemField(j, part, statField);
                }
            }
        }

        return nSum;
    }

    /**
     * Draws each HUD element whose bit is set in hudElementFlags, in screen coordinates after
     * scrollTo(0, 0), and draws nothing while hudPhase is 0. Each formatTime call is followed at
     * once by a read of textBuffer, so nothing else may write textBuffer in between.
     */
    private static void paintHud()
    {
        scrollTo ( 0, 0 );

        if ( hudPhase == 0 )
        {
            return;
        }

        if ( ( hudElementFlags & 0x10 ) != 0 )
        {

            // Here drawOffset moves the gauge vertically, while the other panels use it as a
            // horizontal offset.
            int gaugeY = 173 + drawOffset;
            int gaugeX = 278;

            // Views 0 and 2 use the round gauge and view 1 the bar layout. Any other view draws no
            // speed gauge but still gets the upshift hint below.
            if ( viewMode != 0 && viewMode != 2 )
            {
                if ( viewMode == 1 )
                {


                    sprites[25].drawFrame ( graphics, 0, 0, 240, 0, 0, 0 );
                    // Multiplies before dividing to keep precision.
                    int steerRotation = playerCar.easedSteer * steerDrawAngle / steerOffsetLimit;
                    SpriteCache.drawRotated( 25, 1, 59, LayoutConstants.steerSpriteY, 0, -steerRotation, 84, 54 );

                    int sliderWidth = sprites[25].getFrameWidth( 2 );
                    int sliderHeight = sprites[25].getFrameHeight( 2 );


                    // Fills the slider by progress within the current gear: (speed - tier[gear-1])
                    // * width / (tier[gear] - tier[gear-1]). Tiers 40 and 80 with speed 60 and
                    // width 50 give 25 px. This needs gear >= 1 and a strictly rising tier pair,
                    // or it indexes out of range or divides by zero.
                    int sliderFill = ( playerCar.speed - playerCar.speedTiers[playerCar.gear - 1] ) * sliderWidth / ( playerCar.speedTiers[playerCar.gear] - playerCar.speedTiers[playerCar.gear - 1] );

                    // The clip width is the fill amount, so only that much of frame 2 shows. The
                    // clip must go back to the full 348x240 screen right after, because every
                    // later draw relies on it.
                    graphics.setClip( 176, 195, sliderFill, sliderHeight );
                    sprites[25].drawFrame( graphics, 2, 176, 195, 0, 0, 0 );
                    graphics.setClip( 0, 0, 348, 240 );

                    sprites[28].drawFrame( graphics, 1 + playerCar.gear, 226, 195, 0, 0, 0 );

                    paintSpeedDigits( 215, 217, 10 );
                }

            }
            else
            {


                sprites[28].drawFrame ( graphics, 0, gaugeX, gaugeY, 0, 0, 0 );
                sprites[28].drawFrame ( graphics, 1 + playerCar.gear, gaugeX + 60, gaugeY - 8, 0, 0, 0 );


                paintSpeedDigits ( gaugeX + 37, gaugeY + 28, 8 );


                // needle runs from the inner point (radius 17) to the outer point (radius 24)
                int outerX = 31 + GameCanvas.toInt( GameCanvas.cos( needleAngle ) * 24 );
                // The y coordinate reads the same table shifted back by stepDelta, so both axes
                // come from one lookup at two phases.
                int outerY = 32 + GameCanvas.toInt( GameCanvas.cos( needleAngle - GameCanvas.QUARTER_ANGLE ) * 24 );

                int innerX = 31 + GameCanvas.toInt( GameCanvas.cos( needleAngle ) * 17 );
                int innerY = 32 + GameCanvas.toInt( GameCanvas.cos( needleAngle - GameCanvas.QUARTER_ANGLE ) * 17 );
                // The black lines go first, offset by two pixels, so the four coloured lines drawn
                // over them leave a dark edge along a two-pixel needle.
                graphics.setColor( 0 );
                graphics.drawLine( gaugeX + innerX, gaugeY + innerY + 2, gaugeX + outerX, gaugeY + outerY );
                graphics.drawLine( gaugeX + innerX + 2, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                graphics.setColor( 9575936 );
                graphics.drawLine( gaugeX + innerX, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                graphics.drawLine( gaugeX + innerX, gaugeY + innerY + 1, gaugeX + outerX, gaugeY + outerY );
                graphics.drawLine( gaugeX + innerX + 1, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                graphics.drawLine( gaugeX + innerX + 1, gaugeY + innerY + 1, gaugeX + outerX, gaugeY + outerY );


                nextStep2 = needleAngle;


                if ( boostReady && bonusSpeed > 0 )
                {
                    widgets[1].setPalette(3);


                    widgets[1].drawText ( graphics, GameCanvas.getText( 83 ), 308, 157, 17, true );
                }
                else if ( bonusSpeed >= bonusLow && bonusSpeed <= bonusHigh && peekStack(sceneStackDepth) == 46 )
                {
                    widgets[1].setPalette(0);


                    widgets[1].drawText ( graphics, GameCanvas.getText( 83 ), 308, 157, 17, true );
                }
            }

            if ( Racer.manualGearbox == 1 )
            {

                int threshold = playerCar.shiftThreshold( playerCar.gear, true );

                // No upshift hint in the top gear, as there is no higher tier.
                if ( playerCar.speed >= threshold && playerCar.gear < playerCar.speedTiers.length - 1 )
                {
                    int frameTotal = sprites[26].getFrameCount( 0 );


                    // Advances one animation frame every two game frames; with 4 frames, gameFrame
                    // 7 shows frame 3. Animation 0 must have at least one frame.
                    sprites[26].drawAnimFrame ( graphics, 0, GameCanvas.frameCounter / 2 % frameTotal, 333, 161, 0, 0, 0 );
                }
                else if ( upshiftAnimation != null && !upshiftAnimation.isFinished() )
                {

                    upshiftAnimation.x = 333;
                    upshiftAnimation.y = 161;
                    upshiftAnimation.paint();
                    upshiftAnimation.update(frameSeconds);
                }
            }
        }
        if ( ( hudElementFlags & 1 ) != 0 )
        {

            int offsetX = drawOffset;
            int rankPanelBounds[] = new int[4];

            sprites[27].drawFrame ( graphics, 46, offsetX + 286, 47, 0, 0, 0 );

            // getBounds fills x, y, width and height, which the fill below uses as an offset from
            // the frame's position and as its size.
            sprites[27].getFrameBounds( 46, 0, rankPanelBounds, 0 );
            graphics.setColor( 7243945 );
            fillRect( offsetX + 286 + rankPanelBounds[0], 47 + rankPanelBounds[1], rankPanelBounds[2], rankPanelBounds[3] );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, GameCanvas.getText( 37 ), offsetX + 286 + 26, 50, 24, true );
            widgets[3].setPalette(0);

            // rank is zero-based, so the label adds 1.
            widgets[3].drawText ( graphics, String.valueOf( playerCar.rank + 1 ), offsetX + 286 + 31, 67, 24, true );
            // textBuffer is shared by every label, so it is cleared before each new string.
            textBuffer.delete(0, textBuffer.length() );
            textBuffer.append( "/" ).append( entries.length );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 286 + 32, 72, 20, true );
        }
        if ( ( hudElementFlags & 2 ) != 0 )
        {
            if ( fullScreen )
            {
                paintLevelMap(144, 3);
            }
            else
            {
                // Outside full-screen mode, the map moves opposite to drawOffset.
                paintLevelMap(144 - drawOffset, 3);
            }
        }

        if ( ( hudElementFlags & 4 ) != 0 )
        {

            int offsetX = drawOffset;
            int bounds[] = new int[4];

            sprites[27].drawFrame ( graphics, 46, offsetX, 6, 0, 0, 0 );
            sprites[27].getFrameBounds( 46, 0, bounds, 0 );
            graphics.setColor( 7243945 );
            fillRect( offsetX + bounds[0], 6 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, GameCanvas.getText( 39 ), offsetX + 4, 9, 20, true );

            // Only event types 0, 8 and 9 show a real time; any other value shows the fixed pattern of
            // texts 120, 121 and 122.
            if ( raceEventTypes[currentIndex] == 0 || raceEventTypes[currentIndex] == 8 || raceEventTypes[currentIndex] == 9 )
            {
                formatTime(getTimeAt(playerCar.racerId,
                                     playerCar.lap), true, true, false);

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 4, 26, 20, true );
            }
            else
            {
                textBuffer.delete(0, textBuffer.length() );
                textBuffer.append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 121 ) )
                .append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 122 ) )
                .append( GameCanvas.getText( 120 ) );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 4, 26, 20, true );
            }


            // Reuses the bounds of frame 46 read above, so both boxes fill the same shape.
            sprites[27].drawFrame ( graphics, 46, offsetX, 44, 0, 0, 0 );
            graphics.setColor( 7243945 );
            fillRect( offsetX + bounds[0], 44 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, GameCanvas.getText( 24 ), offsetX + 4, 47, 20, true );

            if ( raceEventTypes[currentIndex] == 0 || raceEventTypes[currentIndex] == 8 || raceEventTypes[currentIndex] == 9 )
            {
                formatTime ( bestTime, true, true, false );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 4, 64, 20, true );
            }
            else
            {
                textBuffer.delete(0, textBuffer.length() );
                textBuffer.append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 121 ) )
                .append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 122 ) )
                .append( GameCanvas.getText( 120 ) );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 4, 64, 20, true );
            }
        }
        if ( ( hudElementFlags & 8 ) != 0 )
        {

            int offsetX = drawOffset;

            // Lap 0 shows as 1 and laps beyond lapLimit are clamped, so with lapLimit 3, laps 0, 2
            // and 4 show as 1, 2 and 3.
            int lapShown = playerCar.lap != 0 ? playerCar.lap <= lapLimit ? playerCar.lap : lapLimit : 1;
            int bounds[] = new int[4];

            sprites[27].drawFrame ( graphics, 46, offsetX + 286, 6, 0, 0, 0 );
            sprites[27].getFrameBounds( 46, 0, bounds, 0 );
            graphics.setColor( 7243945 );
            fillRect( offsetX + 286 + bounds[0], 6 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, GameCanvas.getText( 25 ), offsetX + 286 + 26, 9, 24, true );
            widgets[3].setPalette(0);

            widgets[3].drawText ( graphics, String.valueOf( lapShown ), offsetX + 286 + 29, 26, 24, true );
            textBuffer.delete(0, textBuffer.length() );
            textBuffer.append( "/" ).append( lapLimit );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), offsetX + 286 + 30, 31, 20, true );
        }
        if ( ( hudElementFlags & 0x20 ) != 0 && speedAlertsOn && alarmActive && getZoneSignAnimation() >= 0 )
        {

            int speed = playerCar.speed;

            // Shifts the table value into the 12-bit fixed-point speed scale, then scales it by
            // 10/36. A value of 36 gives 147456 * 10 / 36 = 40960, which is 10 << 12. Each
            // speedZoneIndex owns six entries, and entry 3 is the limit.
            int limitSpeed = ( speedZones[speedZoneIndex * 6 + 3] << 12 ) * 10 / 36;

            int segment = getZoneSignAnimation();

            // Switches between sounds segment+1 and segment+2 as speed crosses limitSpeed. At or
            // below the limit selects segment+1, and above it selects segment+2. Any other current
            // sound is left as it is.
            if ( speedSign.animation == segment + 2 && speed <= limitSpeed )
            {
                showSpeedSign(getZoneSignAnimation() + 1, -1);
            }
            else if ( speedSign.animation == segment + 1 && speed > limitSpeed )
            {
                showSpeedSign(getZoneSignAnimation() + 2, -1);
            }

            speedSign.paint();
        }
        if ( ( hudElementFlags & 0x40 ) != 0 )
        {

            for ( int row = 0; row < 3; row++ )
            {

                GameCanvas.setColor( 0xbb909fa3 );
                fillRect( graphics, 246, 48 + row * 22, 90, 17 );


                sprites[21].drawFrame ( graphics, 3 + row, 246 + 3, 50 + row * 22, 0, 0, 0 );


                // Entries 1 to 3 of the record fill the three rows. Each is shifted to 12-bit
                // fixed point before dividing by 1000, so 1500 becomes 6144, which is 1.5 << 12.
                // Values of 524288 or more overflow the shift.
                formatTime( ( trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][1 + row] << 12 ) / 1000, true, true, false );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), 246 + 33, 50 + row * 22 - 2, 20, true );
            }
        }

        if ( ( hudElementFlags & 0x80 ) != 0 )
        {

            for ( int row = 0; row < 3; row++ )
            {

                GameCanvas.setColor( 0xbb909fa3 );


                fillRect( graphics, 246, 48 + row * 22, 90, 17 );



                sprites[21].drawFrame ( graphics, 3 + row, 246 + 3, 50 + row * 22, 0, 0, 0 );


                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, String.valueOf( trackEventTable[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][1 + row] ), 246 + 33, 50 + row * 22 - 2, 20, true );
            }
        }

        // Flags 0x100 to 0x2000 and the timer under 0x4000 all share the panel at 134, 97 in state
        // 47; if several are set, the later one covers the earlier.
        if ( ( hudElementFlags & 0x100 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 134, 97, 90, 19 );

            sprites[21].drawFrame ( graphics, 6, 134, 100, 0, 0, 0 );

            formatTime( tempValue2, true, true, false );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( hudElementFlags & 0x200 ) != 0 && gameState == 47 )
        {

            int bounds[] = new int[4];
            sprites[22].getFrameBounds( 0, 0, bounds, 0 );

            // Multiplication binds before the shift, so this is 2 * panelScale * width /
            // panelScaleMax; panelScale 25, width 40 and max 100 give 20. The bar is full once
            // panelScale reaches half of panelScaleMax. This bar is right-aligned, and the second
            // one grows from the left.
            int barWidth = ( panelScale * bounds[2] << 1 ) / panelScaleMax;


            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 174 + bounds[0] - 1, 65 + bounds[1] - 1 + 4, bounds[2] + 1, bounds[3] + 2 );
            GameCanvas.setColor( 0x88486e7e );
            // The bar's y works out to 69 + bounds[1], one pixel inside the backing panel drawn
            // just above.
            fillRect( graphics, 174 + bounds[0] + bounds[2] - barWidth, 174 + bounds[1] - 105, barWidth, bounds[3] );

            // Overwrites bounds with the second bar's area, since the first bar's values are no
            // longer needed.
            sprites[22].getFrameBounds( 0, 1, bounds, 0 );

            barWidth = ( tick2 * bounds[2] << 1 ) / panelScaleMax;


            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 174 + bounds[0], 65 + bounds[1] - 1 + 4, bounds[2] + 1, bounds[3] + 2 );
            GameCanvas.setColor( 0x88486e7e );
            fillRect( graphics, 174 + bounds[0], 174 + bounds[1] - 105, barWidth, bounds[3] );

            sprites[22].drawFrame ( graphics, 0, 174, 65, 0, 0, 0 );

            graphics.setClip( 0, 0, 348, 240 );



            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, String.valueOf( GameCanvas.toInt( tempValue3 * 1000 ) / 1000 ), 174, 67, 3, true );
        }

        if ( ( hudElementFlags & 0x400 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 134, 97, 90, 19 );

            sprites[21].drawFrame ( graphics, 6, 134, 100, 0, 0, 0 );

            formatTime ( roundTime, true, true, false );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( hudElementFlags & 0x800 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 134, 97, 90, 19 );

            sprites[21].drawFrame ( graphics, 6, 134, 100, 0, 0, 0 );

            formatTime( tempValue1, true, true, false );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( hudElementFlags & 0x1000 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 134, 97, 90, 19 );

            sprites[21].drawFrame ( graphics, 7, 134, 100, 0, 0, 0 );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, String.valueOf( tempValue4 ), 134 + 25, 99, 20, true );
        }
        if ( ( hudElementFlags & 0x2000 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 134, 97, 90, 19 );

            sprites[21].drawFrame ( graphics, 6, 134, 100, 0, 0, 0 );

            formatTime( nextStep, true, true, false );

            widgets[1].setPalette(0);

            widgets[1].drawText ( graphics, textBuffer.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( hudElementFlags & 0x4000 ) != 0 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillRect( graphics, 15, 40, 94, 83 );

            int heightN = sprites[23].getFrameHeight( 0 );
            // The N bar rises from the bottom. Position 0 sits at 45 + height - 2, and the full
            // range spans height - 4 pixels. With height 60 and barPosN at half of barMaxN, the
            // marker lands at 75.
            int markerYN = 45 + heightN - 2 - ( heightN - 4 ) * barPosN / barMaxN;


            sprites[23].drawFrame ( graphics, 0, 33, 45, 0, 0, 0 );

            sprites[23].drawFrame ( graphics, 1, 33, 45, 0, 0, 0 );

            if ( barPosN >= barHighN || barPosN <= barLowN )
            {
                sprites[23].drawFrame ( graphics, 2, 33, markerYN, 0, 0, 0 );
            }
            else
            {
                sprites[23].drawFrame ( graphics, 3, 33, markerYN, 0, 0, 0 );
            }
            int heightO = sprites[23].getFrameHeight( 4 );
            // Unlike N, the O bar runs downwards from y 47 as barPosO grows.
            int markerYO = 47 + ( heightO - 4 ) * launchPower / launchPowerMax;


            sprites[23].drawFrame ( graphics, 4, 91, 45, 0, 0, 0 );

            sprites[23].drawFrame ( graphics, 5, 91, 45, 0, 0, 0 );

            if ( launchPower >= powerZoneHigh || launchPower <= powerZoneLow )
            {
                sprites[23].drawFrame ( graphics, 6, 91, markerYO, 0, 0, 0 );
            }
            else
            {
                sprites[23].drawFrame ( graphics, 7, 91, markerYO, 0, 0, 0 );
            }
            int frameWidthM = sprites[23].getFrameWidth( 8 );
            int fillWidthM = sprites[23].getFrameWidth( 9 );
            int fillHeightM = sprites[23].getFrameHeight( 9 );
            // Subtraction binds before the shift, so this is half the gap between the frame and
            // fill widths; 100 and 80 give 10.
            int marginM = frameWidthM - fillWidthM >> 1;
            int markerXM = 25 + marginM + fillWidthM * launchProgress / launchGoal;


            sprites[23].drawFrame ( graphics, 8, 25, 18, 0, 0, 0 );

            // Clips the fill frame to the span from the fill's left edge to the marker, centred on
            // y 18, so only the filled part shows.
            graphics.setClip( 25 + marginM, 18 - ( fillHeightM >> 1 ), markerXM - ( 25 + marginM ), fillHeightM );


            sprites[23].drawFrame ( graphics, 9, 25, 18, 0, 0, 0 );

            graphics.setClip( 0, 0, 348, 240 );


            sprites[23].drawFrame ( graphics, 10, markerXM, 18, 0, 0, 0 );

            if ( gameState == 47 )
            {
                GameCanvas.setColor( 0xbb909fa3 );
                fillRect( graphics, 134, 97, 90, 19 );

                sprites[21].drawFrame ( graphics, 6, 134, 100, 0, 0, 0 );

                formatTime( launchTestTime, true, true, false );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), 134 + 25, 99, 20, true );
            }
        }
        if ( ( hudElementFlags & 0x10000 ) != 0 )
        {

            if ( playerSplitSlot >= 0 )
            {

                formatTime( checkpointSplits[playerSplitSlot], true, true, false );

                graphics.setColor( 0x828282 );
                graphics.fillRect( 205, 105, 67, 12 );

                widgets[1].setPalette(0);

                widgets[1].drawText ( graphics, textBuffer.toString(), 270, 103, 24, true );

                if ( compareSplitSlot >= 0 )
                {

                    // A positive difference takes the first colour, and zero or negative takes the
                    // second, matching the delta colours below.
                    int lapDiff = checkpointSplits[playerSplitSlot] - checkpointSplits[compareSplitSlot];
                    if ( lapDiff > 0 )
                    {
                        graphics.setColor( 0xff5c69 );
                    }
                    else
                    {
                        graphics.setColor( 0x1fb47c );
                    }
                    graphics.fillRect( 128, 105, 67, 12 );

                    formatTime( lapDiff, true, true, true );

                    widgets[1].setPalette(0);

                    widgets[1].drawText ( graphics, textBuffer.toString(), 193, 103, 24, true );
                }

                // The comparison stays up for 51 paints. Then both indices are set to -1, which
                // hides it until new ones are assigned.
                if ( ++splitShownTicks > 50 )
                {
                    splitShownTicks = 0;
                    playerSplitSlot = -1;
                    compareSplitSlot = -1;
                }
            }
            if ( leaderCheckpointTime >= 0 )
            {

                int delta = gapCurrentTime - leaderCheckpointTime;
                // A zero delta draws nothing, but gapShownTicks still runs, so the entry still
                // expires.
                if ( delta != 0 )
                {

                    formatTime( delta, true, true, true );

                    if ( delta < 0 )
                    {
                        graphics.setColor( 0x1fb47c );
                    }
                    else
                    {
                        graphics.setColor( 0xff5c69 );
                    }
                    graphics.fillRect( 205, 90, 67, 12 );

                    widgets[1].setPalette(0);

                    widgets[1].drawText ( graphics, textBuffer.toString(), 270, 88, 24, true );
                }

                if ( ++gapShownTicks > 50 )
                {
                    gapShownTicks = 0;
                    leaderCheckpointTime = -1;
                }
            }
        }
    }

	static int drawAndMeasureFrame(Sprite sprite, int index, int frame, int left, int top)
	{
		sprite.drawFrame(GameCanvas.graphics, frame, left, top, 0, 0, 0);
		sprite.getBounds(spanBounds, frame, 0, 0, 0);
		// The span is the sum of the absolute bounds at indices 0 and 2.
		return Math.abs(spanBounds[0]) + Math.abs(spanBounds[2]);
	}

	private static boolean isHudInPlace(int mode)
	{
		return hudPhase == 2;
	}

	private static void setHudPhase(int mode)
	{
		switch(mode)
		{
			case 0:
			case 1:
				// Modes 0 and 1 start an 800-unit countdown at full offset, while mode 2 clears
				// both.
				drawOffset = 100;
				hudSlideTimeLeft = 800;
				break;

			case 2:
				drawOffset = 0;
				hudSlideTimeLeft = 0;
				break;
		}
		hudPhase = mode;
	}

	private static void updateHudState(int elapsed)
	{
		if(playerCar.segment != lastPosition)
			lastPosition = playerCar.segment;
		switch(hudPhase)
		{
			case 1:
				hudSlideTimeLeft -= elapsed;
				// Mode 1 counts hudSlideTimeLeft down from 800 and scales drawOffset from 100 to 0. For
				// example, hudSlideTimeLeft=400 gives 50.
				drawOffset = (100*hudSlideTimeLeft)/800;
				if(hudSlideTimeLeft <= 0)
				{
					hudSlideTimeLeft = 0;
					setHudPhase(2);
				}
				break;

			case 2:
				if((hudElementFlags&0x10) != 0)
				{
					needleAngle = LayoutConstants.needleMinAngle;
					int gearIdx;
					if((gearIdx = playerCar.gear) < 1)
						gearIdx = 1;
					int tierLow = playerCar.speedTiers[gearIdx - 1];
					int tierHigh = playerCar.speedTiers[gearIdx];
					int startPos = playerCar.shiftThreshold(gearIdx, true);
					int endPos = playerCar.shiftThreshold(gearIdx, false);
					// In gears above 1 the low end drops by half the gap to the previous tier. For
					// example, tiers 100,200,300 in gear 2 give tierLow=150, tierHigh=300. Tiers
					// must differ, or the divisions below fail.
					if(gearIdx > 1)
						tierLow -= (tierLow - playerCar.speedTiers[gearIdx - 2])/2;
					int span = LayoutConstants.needleMaxAngle - LayoutConstants.needleMinAngle;
					int fill = 0;
					if(sceneId != 46)
					{
						fill = ((playerCar.speed - tierLow)*(LayoutConstants.needleMaxAngle - LayoutConstants.needleMinAngle))/(tierHigh - tierLow);
						if(bonusSpeed > 0)
						{
							// bonusSpeed is scaled down by 8 here but used whole in scene 46.
							int bonus = ((bonusSpeed>>3)*span)/boostMax;
							fill = Math.max(fill, bonus);
						}
					}
					else if(bonusSpeed > 0)
						fill = (bonusSpeed*span)/boostMax;
					if(fill > span)
						fill = span;
					else if(fill < 0)
						fill = 0;
					markerLeft = ((startPos - tierLow)*(LayoutConstants.needleMaxAngle - LayoutConstants.needleMinAngle))/(tierHigh - tierLow);
					markerRight = ((endPos - tierLow)*(LayoutConstants.needleMaxAngle - LayoutConstants.needleMinAngle))/(tierHigh - tierLow);
					markerLeft += needleAngle;
					markerRight += needleAngle;
					needleAngle += fill;
					if(sceneId != 46)
						needleAngle = approach(cursorBase, needleAngle, elapsed*5);
				}
				if((hudElementFlags&0x4) != 0)
				{
					if(flashTimer > 0)
					{
						flashTimer -= elapsed;
						if(flashToggleCountdown > 0)
							flashToggleCountdown -= elapsed;
						else
						{
							// While flashTimer runs, flashOn toggles each time flashToggleCountdown runs
							// out.
							flashOn = !flashOn;
							flashToggleCountdown = LayoutConstants.flashToggleTime;
						}
					}
				}
				if((hudElementFlags&0x20) != 0)
				{
					// This is the absolute distance covered. Each speedZones entry holds six shorts:
					// 0 start, 1 trigger, 2 end, 5 sequence limit.
					int pos = playerCar.segment + playerCar.lap*trackLength;
					if(alarmActive && pos > speedZones[speedZoneIndex*6 + 2] + lapIndex*trackLength)
					{
						alarmActive = false;
						// Passing the last entry's end wraps to entry 0 on the next lap.
						if(++speedZoneIndex == speedZones.length/6)
						{
							speedZoneIndex = 0;
							lapIndex++;
						}
						showSpeedSign(getZoneSignAnimation(), 1);
					}
					if(alarmActive && getZoneSignAnimation() >= 0)
					{
						speedSign.update(50);
						if(speedSign.isFinished())
							showSpeedSign(getZoneSignAnimation() + 2, -1);
					}
					if(!alarmActive && pos > speedZones[speedZoneIndex*6 + 1] + lapIndex*trackLength)
						alarmActive = true;
				}
				break;
		}
	}

	// Binary search of the grid entry for the given position on the given lap; -1 if absent.
	static final int findCheckpointIndex(int segment, int lap)
	{
		if(gridData != null && gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]] != null)
		{
			// Laps outside 1..lapLimit have no entries.
			if(lap < 1 || lap > lapLimit)
				return -1;
			int target = segment + (lap - 1)*trackLength;
			int last = gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]].length - 1;
			int low = 0;
			int high = last;
			int found = -1;
			// The search assumes each grid row is sorted ascending. target is an absolute
			// position, for example base 5 on lap 3 gives 5+2*trackLength.
			while (low <= high) {
				int mid = low + ((high - low) >> 1);
				short sample;
				if ((sample = gridData[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][mid]) == target) {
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

	static final void markCheckpoint(int index, int splitTime, int owner)
	{
		if(checkpointSplits == null)
			return;
		int isPlayer = owner == playerCar.racerId ? 1 : 0;
		// Each index owns three ints: the first value, a second value, and the owner of the first.
		int slot = index*3;
		if(checkpointSplits[slot] == 0)
		{
			checkpointSplits[slot] = splitTime;
			checkpointSplits[slot + 2] = owner;
			if(isPlayer != 0)
			{
				playerSplitSlot = slot;
				splitShownTicks = 0;
			}
		}
		else if((isPlayer != 0 && checkpointSplits[slot + 2] != playerCar.racerId) || (isPlayer == 0 && checkpointSplits[slot + 2] == playerCar.racerId && checkpointSplits[slot + 1] == 0))
		{
			checkpointSplits[slot + 1] = splitTime;
			if(isPlayer != 0)
			{
				playerSplitSlot = slot + 1;
				splitShownTicks = 0;
				gapCurrentTime = racerTotalTimes[playerCar.racerId];
				leaderCheckpointTime = checkpointSplits[slot];
				int ownerOf = checkpointSplits[slot + 2];
				// On segment 0 the sum covers one lap fewer than elsewhere.
				if(playerCar.segment == 0)
				{
					if(playerCar.lap > 2)
						leaderCheckpointTime += sumTimes(ownerOf, playerCar.lap - 2);
				}
				else if(playerCar.lap > 1)
					leaderCheckpointTime += sumTimes(ownerOf, playerCar.lap - 1);
				gapShownTicks = 0;
			}
		}
		if(isPlayer != 0 && splitShownTicks == 0)
		{
			if(playerCar.lap >= 1 && (playerCar.lap != 2 || playerCar.segment != 0))
			{
				// findCheckpointIndex returns -1 when there is no entry, which makes nextSlot -3, so the
				// sign test below also covers the missing case.
				int nextSlot = findCheckpointIndex(playerCar.segment, playerCar.lap - 1)*3;
				if(nextSlot >= 0)
				{
					if(checkpointSplits[nextSlot + 2] == playerCar.racerId)
						compareSplitSlot = nextSlot;
					else
						compareSplitSlot = nextSlot + 1;
				}
			}
		}
	}

	static int findMiniMapPoint(int segment, int start)
	{
		// Entries are triples of (value, x, y) with ascending values. This early return guarantees
		// an entry above value exists, so the wrapping loop below ends.
		if(segment >= miniMapData[(miniMapCount - 1)*3])
			return miniMapCount - 1;
		if(miniMapData[start*3] > segment)
			start = 0;
		short sample;
		do
		{
			start++;
			if(start >= miniMapCount)
				start = 0;
		} while((sample = miniMapData[start*3]) <= segment);
		// Wrapping to 0 means value lies past the last entry's start, so it belongs to the last
		// entry.
		if(start == 0)
			return miniMapCount - 1;
		return start - 1;
	}

	private static void enableLevelMap(int value, boolean flag)
	{
		subState = 0;
		levelMapEnabled = true;
	}

	private static void paintLevelMap(int baseX, int baseY)
	{
		if(!levelMapEnabled)
			return;
		switch(subState)
		{
			case 0:
				// With a single pending item only the title is drawn.
				if(gameMode == 1)
				{
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(raceTypeNames[currentIndex]);
					if(sameTypeCount > 1)
					{
						textBuffer.append(" ");
						textBuffer.append(String.valueOf(sameTypeIndex + 1));
					}
					widgets[1].setPalette(0);
					short[] lines = widgets[1].wrapText(textBuffer.toString(), 60);
					widgets[1].drawWrappedText(GameCanvas.graphics, textBuffer.toString(), lines, 174, 20, 0, -1, 17, -1);
					break;
				}
				int mapY = 3;
				int spriteW = sprites[14].getFrameWidth(raceMapFrames[currentIndex]) + 2;
				int spriteH = sprites[14].getFrameHeight(raceMapFrames[currentIndex]) + 2;
				int drawY = mapY - spriteH;
				int drawX = baseX - spriteW;
				sprites[14].drawFrame(GameCanvas.graphics, raceMapFrames[currentIndex], drawX, drawY, 0, 0, 0);
				for(int e = 0; e < entries.length; e++)
				{
					if(entries[e] != playerCar)
					{
						GameCanvas.graphics.setColor(0x303030);
						int px = baseX + miniMapData[entries[e].lapProgress*3 + 1];
						int py = mapY + miniMapData[entries[e].lapProgress*3 + 2];
						// Table 5 draws dots one pixel lower.
						if(raceTrackTypes[currentIndex] == 5)
							py++;
						GameCanvas.fillArc(px - 2, py - 2, 3, 3, 0, 360);
						GameCanvas.graphics.setColor(0x181818);
						GameCanvas.drawArc(px - 2, py - 2, 3, 3, 0, 360);
					}
				}
				// The player dot is drawn after the others so it stays on top.
				GameCanvas.graphics.setColor(0xB01818);
				int playerX = baseX + miniMapData[playerCar.lapProgress*3 + 1];
				int playerY = mapY + miniMapData[playerCar.lapProgress*3 + 2];
				if(raceTrackTypes[currentIndex] == 5)
					playerY++;
				GameCanvas.fillArc(playerX - 2, playerY - 2, 3, 3, 0, 360);
				GameCanvas.graphics.setColor(0x181818);
				GameCanvas.drawArc(playerX - 2, playerY - 2, 3, 3, 0, 360);
				// Restore the full 348x240 clip.
				GameCanvas.setClip(0, 0, 348, 240);
				break;
		}
	}

	private static void createUpshiftAnimation()
	{
		upshiftAnimation = new SoundManager();
		upshiftAnimation.setSprite(sprites[26]);
	}

	private static void paintSpeedDigits(int onesX, int digitsY, int spacing)
	{
		int speed;
		int shownSpeed;
		if((speed = playerCar.speed) == 0)
			shownSpeed = 0;
		else if(speedInKmh)
			shownSpeed = GameCanvas.toInt((speed*36)/10);
		else
			shownSpeed = GameCanvas.toInt((speed*2237)/1000);
		int clamped = shownSpeed;
		if(shownSpeed < 0)
			clamped = 0;
		int remaining = clamped;
		// Three digits are drawn, least significant first, stepping up by spacing. Values over 999
		// show only their last three digits.
		for(int digit = 0; digit < 3; digit++)
		{
			int digitFrame = 10 + (remaining%10);
			int digitLeft = onesX - digit*spacing;
			sprites[28].drawFrame(GameCanvas.graphics, digitFrame, digitLeft, digitsY, 0, 0, 0);
			remaining /= 10;
		}
	}

	private static void showSpeedSign(int seq, int times)
	{
		speedSign.reset();
		speedSign.setSprite(sprites[alertSpriteId]);
		speedSign.x = 280;
		speedSign.y = 8;
		speedSign.setAnimation(seq, times);
	}

	static int getZoneStart(int index, int lap)
	{
		return speedZones[index*6 + 0] + 0*trackLength;
	}

	private static int getZoneTrigger(int index)
	{
		return speedZones[index*6 + 1] + lapIndex*trackLength;
	}

	private static int getZoneSignAnimation()
	{
		return speedZones[speedZoneIndex*6 + 5];
	}

	static int getZoneApproachLength(int index)
	{
		// The lap offsets cancel, leaving field 0 minus field 1.
		return speedZones[index*6 + 0] + lapIndex*trackLength - getZoneTrigger(index);
	}

	static int findZoneAt(int segment)
	{
		int zoneIndex;
		for(zoneIndex = 0; zoneIndex < speedZones.length/6; zoneIndex++)
		{
			// This returns the last entry whose trigger is at or before distance, or 0 if none.
			// For example, triggers 10,50,90 and distance 60 give 1.
			if(getZoneTrigger(zoneIndex) - lapIndex*trackLength > segment)
			{
				if(zoneIndex > 0)
					zoneIndex--;
				return zoneIndex;
			}
		}
		if(zoneIndex > 0)
			zoneIndex--;
		return zoneIndex;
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
			objectStartFrames = new int[40];
			objectAnimFrameCounts = new int[10];
		}
		for(int i = 0; i < 10; i++)
			objectAnimFrameCounts[i] = sprites[63].getFrameCount(i);
		spawnCount = 0;
		spawnLimit = AnimationTable.objectCounts[0];
		for(int obj = 0; obj < spawnLimit; obj++)
		{
			// Objects are laid out in rows of 14 columns, and the lane offset repeats across rows.
			int row = obj/14;
			int col = obj%14;
			int lane = row%AnimationTable.rowOffsets.length;
			if((obj%2) != 0)
				GameCanvas.random(0, 3);
			objectStartFrames[obj] = GameCanvas.random(0, objectAnimFrameCounts[0]);
			objectPositions[obj] = AnimationTable.columnSpacing*col + AnimationTable.rowOffsets[lane];
			objectScores[obj] = 0;
			int roll;
			// Scores run about 2% 5, 2% 4, 4% 3, 4% 2 and 18% 1, with the rest 0.
			if((roll = GameCanvas.random(0, 100)) < 2)
				objectScores[obj] = 5;
			else if(roll < 4)
				objectScores[obj] = 4;
			else if(roll < 8)
				objectScores[obj] = 3;
			else if(roll < 12)
				objectScores[obj] = 2;
			else if(roll < 30)
				objectScores[obj] = 1;
			objectDistances[obj] = GameCanvas.random(-(roadHalfWidth + 300), roadHalfWidth + 300);
			objectOffsets[obj] = GameCanvas.random(0, 1024);
			objectVariants[obj] = (short)GameCanvas.random(0, 3);
		}
	}

	static int getLeftEdge(int segment)
	{
		int left = -roadHalfWidth;
		// Bit 0 narrows the left edge, and a nonzero bits 2-3 widens it.
		if((flagTable[segment] & 0x1) != 0)
			left += laneSpacing;
		if((flagTable[segment]>>> 2&3) != 0)
			left -= vergeWidth;
		return left;
	}

	static int getRightEdge(int segment)
	{
		int right = roadHalfWidth;
		// Bit 1 narrows the right edge, and a nonzero bits 4-5 widens it.
		if((flagTable[segment]>>> 1& 0x1) != 0)
			right -= laneSpacing;
		if((flagTable[segment]>>> 4&3) != 0)
			right += vergeWidth;
		return right;
	}

	// Moves a point across track segments, clamping it to the road edges unless it is the camera;
	// the result is left in curPos, resultSegOffset and resultSegment.
	static boolean moveAlongTrack(int segment, int x, int y, int dx, int dy, boolean isCamera)
	{
		int lo = 0;
		int hi = 0;
		int crossingDirection = 0;
		boolean clipped = false;
		int lowLimit = -roadHalfWidth - vergeWidth - cameraDistance - 1;
		int highLimit = roadHalfWidth + vergeWidth + cameraDistance + 1;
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
						dx = hi - x;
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
				resultSegOffset = y;
				curPos = x;
				resultSegment = segment;
				return clipped;
			}
			int dstY;
			if((dstY = y + dy) < 0)
			{
				if(crossingDirection > 0)
				{
					new StringBuffer().append("Move Exception! original x: ").append(x).append(" y: ").append(y).append(" seg: ").append(segment).append(" dstX: ").append(dstX).append(" dstY: ").append(dstY).append(" isCamera: ").append(isCamera);
					resultSegOffset = y;
					curPos = x;
					resultSegment = segment;
					return clipped;
				}
				// A negative crossingDirection marks a backward crossing. After one, a forward crossing
				// returns instead of looping, and a second backward crossing after a forward one
				// gives up at the current point.
				crossingDirection = -1;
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
				if((angle = segmentCurves[segment]) == 0)
					y += 1023;
				else
				{
					projectSegments(x, y, segment, prevSeg);
					x = outputX;
					y = outputY;
					int cosA = GameCanvas.cos(angle);
					int sinA = GameCanvas.cos(angle - GameCanvas.QUARTER_ANGLE);
					int rx = dx;
					dx = GameCanvas.toInt(rx*cosA - dy*sinA);
					dy = GameCanvas.toInt(rx*sinA + dy*cosA);
				}
				segment = prevSeg;
				continue;
			}
			if(crossingDirection < 0)
			{
				resultSegOffset = dstY;
				curPos = dstX;
				resultSegment = segment;
				return clipped;
			}
			crossingDirection = 1;
			int nextSeg = nextIndex(segment);
			int nextAngle = segmentCurves[nextSeg];
			// Each segment is 1024 units long. On a bend the exit line is tilted, so the threshold
			// is where it meets the inner edge, and crossings are then resolved with
			// intersectSegments.
			int threshold = 1024;
			int sinVal = 0;
			if(nextAngle != 0)
			{
				lo = lowLimit;
				hi = highLimit;
				sinVal = GameCanvas.cos(nextAngle - GameCanvas.QUARTER_ANGLE);
				if(nextAngle > 0)
					threshold = 1024 - GameCanvas.toInt((-roadHalfWidth - lo)*sinVal);
				else
					threshold = 1024 - GameCanvas.toInt((hi - roadHalfWidth)*-sinVal);
			}
			if(dstY < threshold)
			{
				resultSegOffset = dstY;
				curPos = dstX;
				resultSegment = segment;
				return clipped;
			}
			if(nextAngle != 0)
			{
				int ceilA = threshold;
				int ceilB = threshold;
				if(nextAngle > 0)
					ceilB = 1024 + GameCanvas.toInt((roadHalfWidth + hi)*sinVal);
				else
					ceilA = 1024 + GameCanvas.toInt((roadHalfWidth - lo)*-sinVal);
				switch(GameCanvas.segmentsIntersect(x, y, dstX, dstY, lo, ceilA, hi, ceilB))
				{
					case -1:
					case 1:
						int rx = dstX - GameCanvas.hitX;
						int ry = dstY - GameCanvas.hitY;
						int cosB = GameCanvas.cos(-nextAngle);
						int negSin = -sinVal;
						dx = GameCanvas.toInt(rx*cosB - ry*negSin);
						dy = GameCanvas.toInt(rx*negSin + ry*cosB);
						x = GameCanvas.hitX;
						y = 0;
						segment = nextSeg;
						break;

					case 0:
						resultSegOffset = dstY;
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
		// The x component is sin(angle)*distance and the y component is cos(angle)*distance, so
		// angle 0 moves straight along the track. A negative angle is shifted by a full turn
		// first.
		return moveAlongTrack(segment, x, y, GameCanvas.mul(GameCanvas.cos(angle - GameCanvas.QUARTER_ANGLE), distance), GameCanvas.mul(GameCanvas.cos(angle < 0 ? angle + GameCanvas.FULL_ANGLE : angle), distance), isCamera);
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
			if(segmentCurves[seg] != 0)
			{
				int cosV = GameCanvas.cos(segmentCurves[seg]);
				int sinV = GameCanvas.sin(segmentCurves[seg]);
				int adj = 0;
				if(cosV != 0)
					adj = GameCanvas.div(y, cosV);
				x = GameCanvas.toInt(-sinV*y) + x;
				if(segmentCurves[seg] > 0)
				{
					y = GameCanvas.toInt((roadHalfWidth + x)*sinV) + 1024 + adj;
				}
				else
				{
					y = GameCanvas.toInt((x - roadHalfWidth)*sinV) + 1024 + adj;
				}
			}
			else
				y += 1024;
		}
		outputX = x;
		outputY = y;
	}

	/**
	 * Renders the whole sprite
	 */
	private static void renderPolygons(int iShapeIndex, int row,int iX,int iControl){
		// Bit 0x800 mirrors the sprite: primitive x offsets are negated and buildX is used instead
		// of buildY. Bit 0x400 is only passed on as the flip flag to SpriteCache.
		boolean isMirrored=(iControl&0x800)!=0;
		boolean hasFlipBit=(iControl&0x400)!=0;

		short[] primitive;
		int currentColor=0;
		// Each vertex is blended between segment row and row+1 by a 10-bit weight
		// from the primitive (0..1024), so row+1 must be a valid index. For example,
		// weight 256 takes 1/4 of the next segment and 3/4 of the current one.
		int rotFromX=segmentX[row];
		int rotFromY=segmentDepthZ[row];
		int rotFromZ=segmentY[row];
		int rotToX=segmentX[row+1];
		int rotToY=segmentDepthZ[row+1];
		int rotToZ=segmentY[row+1];
		int primitiveCount=animTable[iShapeIndex];
		for(int i=0;i< primitiveCount;i++){
			// A type-0 record only sets the color, packed from [1],[2],[3] as 0xRRGGBB. It applies
			// to every primitive after it until the next type-0 record.
			if((primitive=shapePrimitives[iShapeIndex][i])[0]==0){
				currentColor=primitive[3]+(primitive[2]<< 8)+ (primitive[1]<<16);
				continue;
			}
			if(primitive[0]==2){
				// Visibility code: 2 hides the primitive from frame 11 on, 3 hides it from frame 7
				// on, and 4 hides it before frame 11. Types 1, 3 and 6 apply the same rule through
				// their own field.
				if((primitive[11]==2 && row>=11) || (primitive[11]==3 && row>=7) || (primitive[11]==4 && row<11))
					continue;
				
				int factor_nearX=primitive[3]; int factor_midX=primitive[6]; int fac_farX=primitive[9];
				int inv_factor_nearX=1024-factor_nearX; int inv_factor_midX=1024-factor_midX; int inv_factor_farX=1024-fac_farX;
				int depth1=(rotToY*factor_nearX>>10)+(rotFromY*inv_factor_nearX>>10);
				int depth2=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				int depth3=(rotToY*fac_farX>>10)+(rotFromY*inv_factor_farX>>10);
				int drawDepth=(depth1>depth2?depth1:depth2);
				drawDepth=(drawDepth>depth3?drawDepth:depth3);
				// Depth 10 is the near plane. A triangle whose deepest vertex is still in front of
				// it cannot show at all.
				if(drawDepth<10)
					continue;
				int primitiveBaseX;
				if((primitive[1]&0x4000)!=0){
					primitiveBaseX=(iX!=0? roadHalfWidth+iX: isMirrored? buildX[row]: buildY[row]);
				}
				else {
					primitiveBaseX=iX;
				}
				int rotX;
				int rotY;
				int rotZ;
				if(isMirrored){
					rotX=primitiveBaseX+(-primitive[2]+((rotToX*factor_nearX>>10)+(rotFromX*inv_factor_nearX>>10)));
					rotY=primitiveBaseX+(-primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rotZ=primitiveBaseX+(-primitive[8]+((rotToX*fac_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				else {
					rotX=primitiveBaseX+(primitive[2]+((rotToX*factor_nearX>>10)+(rotFromX*inv_factor_nearX>>10)));
					rotY=primitiveBaseX+(primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rotZ=primitiveBaseX+(primitive[8]+((rotToX*fac_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}

				int rotZ1=primitive[4]+((rotToZ*factor_nearX>>10)+(rotFromZ*inv_factor_nearX>>10));
				int rotZ2=primitive[7]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rotZ3=primitive[10]+((rotToZ*fac_farX>>10)+(rotFromZ*inv_factor_farX>>10));
				int rotZ4=primitive[10]+((rotToZ*factor_nearX>>10)+(rotFromZ*inv_factor_nearX>>10));

				short primMode=primitive[1];
				int brightColor=currentColor;
				// Depth 12288 is the far limit and is also the denominator base for the depth cue
				// below.
				if(
						(depth1>12288 && depth2>12288 && depth3>12288)||
						(depth1<=10 && depth2<=10 && depth3<=10)
				)continue;
				if((primMode&0x100)!=0 && (depth1>9216 && depth2>9216 && depth3>9216))
					continue;
				// drawn through the sprite cache instead of as a filled triangle
				if((primMode&0x1000)!=0){
					if(depth1<10)depth1=10;
					if(depth3<10){
						rotY=rotX+(((rotY-rotX)<<12)/(depth2-depth1)*(10-depth1)>>12);
						depth2=10;
						depth3=10;
					}

					if(depth2>=10){
						int x1=centerX+rotX*focalLength/depth1;
						int y1=centerY-rotZ1*focalLength/depth1;
						int x2=centerX+rotY*focalLength/depth2;
						int y2=centerY-rotZ2*focalLength/depth2;
						int y3=centerY-rotZ3*focalLength/depth3;
						int y4=centerY-rotZ4*focalLength/depth1;

						// Mirrored quads arrive with their x order reversed, so their corners are
						// swapped into left-to-right order. Unmirrored quads that come out
						// reversed, and mirrored ones that come out in order, face away and are
						// dropped.
						if(x1>x2){
							if(!isMirrored)continue;
							int tmp=x1; x1=x2; x2=tmp;
							tmp=y1; y1=y2; y2=tmp;
							tmp=y3; y3=y4; y4=tmp;
						}
						else if(x1<x2 && isMirrored)continue;

						SpriteCache.setDrawPalette(brightColor>> 8&0xff);
						SpriteCache.drawScaledSprite(brightColor&0xff, 0, x1, x2, y1, y2, y3, y4,
								hasFlipBit ? 1 : 0, true );
						SpriteCache.reset();
					}
				} else {
					//depth cue (on polygons only)
					int dr=0;
					if(depth1>fogStartDepth)
						dr=((depth1-fogStartDepth)<<8)/(12288-fogStartDepth);

					if(dr!=0){
						int averageX=(rotX+rotY+rotZ)/3;
						if((primMode&0x200)!=0){
							int light=blendByDistance(cameraOffsetX,averageX,altObjectFogColor);
							brightColor=blendColor(light,brightColor,dr);
						}
						else {
							int lightColor=getLightColor(cameraOffsetX,averageX);
							brightColor=blendColor(lightColor,brightColor,dr);
						}
					}

					GameCanvas.graphics.setColor(brightColor);
					// Near-plane clipping. When two vertices are in front of depth 10, both slide
					// along their edges toward the third vertex until they reach depth 10, and the
					// triangle stays a triangle.
					if(depth1<10 && depth2<10){
						int dx1=rotX-rotZ;
						int dx2=rotY-rotZ;
						int dz1=depth1-depth3;
						int dz2=depth2-depth3;
						int dy1=rotZ1-rotZ3;
						int dy2=rotZ2-rotZ3;
						int cut=10-depth3;
						// The slope is taken in 12-bit fixed point so the integer division keeps
						// precision. For example, with the kept vertex at x=0, z=24 and the
						// clipped one at x=100, z=4: (100<<12)/-20 = -20480, times cut -14 =
						// 286720, and >>12 gives 70. That matches 0.7 of the way along the edge.
						rotX=rotZ+((dx1<<12)/dz1*cut>>12);
						rotY=rotZ+((dx2<<12)/dz2*cut>>12);
						rotZ1=rotZ3+((dy1<<12)/dz1*cut>>12);
						rotZ2=rotZ3+((dy2<<12)/dz2*cut>>12);
						depth1=10;
						depth2=10;
					}
					else if(depth2<10 && depth3<10){
						int dx1=rotY-rotX;
						int dx2=rotZ-rotX;
						int dz1=depth2-depth1;
						int dz2=depth3-depth1;
						int dy1=rotZ2-rotZ1;
						int dy2=rotZ3-rotZ1;
						int cut=10-depth1;
						rotY=rotX+((dx1<<12)/dz1*cut>>12);
						rotZ=rotX+((dx2<<12)/dz2*cut>>12);
						rotZ2=rotZ1+((dy1<<12)/dz1*cut>>12);
						rotZ3=rotZ1+((dy2<<12)/dz2*cut>>12);
						depth2=10;
						depth3=10;
					}
					else if(depth1<10 && depth3<10){
						int dx1=rotX-rotY;
						int dx2=rotZ-rotY;
						int dz1=depth1-depth2;
						int dz2=depth3-depth2;
						int dy1=rotZ1-rotZ2;
						int dy2=rotZ3-rotZ2;
						int cut=10-depth2;
						rotX=rotY+((dx1<<12)/dz1*cut>>12);
						rotZ=rotY+((dx2<<12)/dz2*cut>>12);
						rotZ1=rotZ2+((dy1<<12)/dz1*cut>>12);
						rotZ3=rotZ2+((dy2<<12)/dz2*cut>>12);
						depth1=10;
						depth3=10;
					}
					else if(depth1<10){
						int dx1=rotY-rotX;
						int dx2=rotZ-rotX;
						int dz1=depth2-depth1;
						int dz2=depth3-depth1;
						int dy1=rotZ2-rotZ1;
						int dy2=rotZ3-rotZ1;
						int cut=10-depth1;
						int clipX1=rotX+((dx1<<12)/dz1*cut>>12);
						int clipY1=rotZ1+((dy1<<12)/dz1*cut>>12);
						int sx1=centerX+clipX1*focalLength/10;
						int sy1=centerY-clipY1*focalLength/10;
						int sx2=centerX+rotY*focalLength/depth2;
						int sy2=centerY-rotZ2*focalLength/depth2;
						int sx3=centerX+rotZ*focalLength/depth3;
						int sy3=centerY-rotZ3*focalLength/depth3;
						drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
						int clipX2=rotX+((dx2<<12)/dz2*cut>>12);
						int clipY2=rotZ1+((dy2<<12)/dz2*cut>>12);
						drawTriangle(sx1, sy1, sx3, sy3,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10);
						continue;
					}
					else if(depth2<10){
						int dx1=rotX-rotY;
						int dx2=rotZ-rotY;
						int dz1=depth1-depth2;
						int dz2=depth3-depth2;
						int dy1=rotZ1-rotZ2;
						int dy2=rotZ3-rotZ2;
						int cut=10-depth2;
						int clipX1=rotY+((dx2<<12)/dz2*cut>>12);
						int clipY1=rotZ2+((dy2<<12)/dz2*cut>>12);
						int sx1=centerX+rotX*focalLength/depth1;
						int sy1=centerY-rotZ1*focalLength/depth1;
						int sx2=centerX+clipX1*focalLength/10;
						int sy2=centerY-clipY1*focalLength/10;
						drawTriangle(sx1, sy1, sx2, sy2,
								centerX+rotZ*focalLength/depth3, centerY-rotZ3*focalLength/depth3);
						int clipX2=rotY+((dx1<<12)/dz1*cut>>12);
						int clipY2=rotZ2+((dy1<<12)/dz1*cut>>12);
						drawTriangle(sx1, sy1,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10,
								sx2, sy2);
						continue;
					}
					else if(depth3<10){
						int dx1=rotX-rotZ;
						int dx2=rotY-rotZ;
						int dz1=depth1-depth3;
						int dz2=depth2-depth3;
						int dy1=rotZ1-rotZ3;
						int dy2=rotZ2-rotZ3;
						int cut=10-depth3;
						int clipX1=rotZ+((dx1<<12)/dz1*cut>>12);
						int clipY1=rotZ3+((dy1<<12)/dz1*cut>>12);
						int sx1=centerX+rotX*focalLength/depth1;
						int sy1=centerY-rotZ1*focalLength/depth1;
						int sx2=centerX+rotY*focalLength/depth2;
						int sy2=centerY-rotZ2*focalLength/depth2;
						int sx3=centerX+clipX1*focalLength/10;
						int sy3=centerY-clipY1*focalLength/10;
						drawTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
						int clipX2=rotZ+((dx2<<12)/dz2*cut>>12);
						int clipY2=rotZ3+((dy2<<12)/dz2*cut>>12);
						drawTriangle(sx3, sy3, sx2, sy2,
								centerX+clipX2*focalLength/10, centerY-clipY2*focalLength/10);
						continue;
					}
					drawTriangle(centerX+ rotX* focalLength /depth1, centerY-rotZ1* focalLength /depth1,
							centerX+ rotY* focalLength /depth2, centerY-rotZ2* focalLength /depth2,
							centerX+ rotZ* focalLength /depth3, centerY-rotZ3* focalLength /depth3	);

				}
			}
			else if(primitive[0]==1){
				if((primitive[8]==2 && row>=11) || (primitive[8]==3 && row>=7) || (primitive[8]==4 && row<11))
					continue;
				int factor_midX=primitive[3];
				int factor_farX=primitive[6];
				int inv_factor_midX=1024-factor_midX;
				int inv_factor_farX=1024-factor_farX;
				int depth1=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				if(depth1<10)
					continue;

				int depth2=(rotToY*factor_farX>>10)+(rotFromY*inv_factor_farX>>10);
				int primitiveBaseX;
				if(iX!=0) primitiveBaseX=roadHalfWidth+iX;
				else primitiveBaseX=isMirrored? buildX[row]: buildY[row];

				int rot_farX;
				int rot_nearX;
				if(isMirrored){
					rot_farX=primitiveBaseX+(-primitive[2]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rot_nearX=primitiveBaseX+(-primitive[5]+((rotToX*factor_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				else{
					rot_farX=primitiveBaseX+(primitive[2]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
					rot_nearX=primitiveBaseX+(primitive[5]+((rotToX*factor_farX>>10)+(rotFromX*inv_factor_farX>>10)));
				}
				int rot_farY=primitive[4]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rot_nearY=primitive[7]+((rotToZ*factor_farX>>10)+(rotFromZ*inv_factor_farX>>10));
				int rotX1=centerX+rot_farX*focalLength/depth1;
				int rotX2=centerX+rot_nearX*focalLength/depth2;
				int rotY1=centerY-rot_farY*focalLength/depth1;
				int rotY2=centerY-rot_nearY*focalLength/depth2;

				// A line that projects to a single point is skipped. The ends are then sorted so
				// fillClippedRect always gets a non-negative width and height.
				if(rotX1==rotX2 && rotY1==rotY2)
					continue;
				if(rotX1>rotX2){
					int tmp=rotX2; rotX2=rotX1; rotX1=tmp;
				}
				if(rotY1>rotY2){
					int tmp=rotY2; rotY2=rotY1; rotY1=tmp;
				}
				int brightColor=0;
				if(depth1>fogStartDepth){
					brightColor=((depth1-fogStartDepth)<<8)/(12288-fogStartDepth);
				}
				if(brightColor!=0){
					int lightColor=objectFogColor;
					if(skyMode==1)
						lightColor=getLightColor(cameraOffsetX,(rotX1+rotX2)/2);

					// The cued color is written back into currentColor. Later primitives before
					// the next color record start from this cued value.
					currentColor=blendColor(lightColor,currentColor,brightColor);
				}
				GameCanvas.graphics.setColor(currentColor);
				fillClippedRect(rotX1,rotY1,rotX2-rotX1,rotY2-rotY1);
			}
			else if(primitive[0]==3){
				if((primitive[8]==2 && row>=11) || (primitive[8]==3 && row>=7) || (primitive[8]==4 && row<11))
					continue;
				int factor_s2= primitive[3];
				int factor_midX=primitive[6];
				int inv_factor_s2=1024-factor_s2;
				int inv_factor_midX=1024-factor_midX;
				int depth1=(rotToY*factor_s2>>10)+(rotFromY*inv_factor_s2>>10);
				int depth2=(rotToY*factor_midX>>10)+(rotFromY*inv_factor_midX>>10);
				if(depth1<10 && depth2<10)
					continue;
				int primitiveBaseX;
				if(iX!=0) primitiveBaseX=roadHalfWidth+iX;
				else primitiveBaseX=isMirrored? buildX[row]: buildY[row];
				int rot_farY=primitive[4]+((rotToZ*factor_s2>>10)+(rotFromZ*inv_factor_s2>>10));
				int rot_farX=primitive[7]+((rotToZ*factor_midX>>10)+(rotFromZ*inv_factor_midX>>10));
				int rot_nearX;
				int rot_nearY;

				if(isMirrored){
					rot_nearX=primitiveBaseX+(-primitive[2]+((rotToX*factor_s2>>10)+(rotFromX*inv_factor_s2>>10)));
					rot_nearY=primitiveBaseX+(-primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
				}
				else{
					rot_nearX=primitiveBaseX+(primitive[2]+((rotToX*factor_s2>>10)+(rotFromX*inv_factor_s2>>10)));
					rot_nearY=primitiveBaseX+(primitive[5]+((rotToX*factor_midX>>10)+(rotFromX*inv_factor_midX>>10)));
				}
				// Only one edge of the rectangle can cross depth 10. Its behind-plane corner is
				// moved to depth 10 by linear interpolation, truncated by integer division.
				if(depth1<10){
					int dr=(depth2-10);
					int d=(depth2-depth1);
					rot_nearX=(rot_nearY-(rot_nearY-rot_nearX)*dr/d);
					rot_farY=(rot_farX-(rot_farX-rot_farY)*dr/d);
					depth1=10;
				}
				else if(depth2<10){
					int dr=depth1-10;
					int d=(depth1-depth2);
					rot_nearY=(rot_nearX-(rot_nearX-rot_nearY)*dr/d);
					rot_farX=(rot_farY-(rot_farY-rot_farX)*dr/d);
					depth2=10;
				}
				int xmin=centerX+rot_nearX*focalLength/depth1;
				int xmax=centerX+rot_nearY*focalLength/depth2;
				int ymin=centerY-rot_farY*focalLength/depth1;
				int ymax=centerY-rot_farX*focalLength/depth2;
				if(xmin==xmax && ymin==ymax)
					continue;
				int brightColor=0;
				if(depth1>fogStartDepth)
					brightColor=((depth1-fogStartDepth)<<8)/(12288-fogStartDepth);
				if(brightColor!=0){
					int lightColor=objectFogColor;
					if(skyMode==1)
						lightColor=getLightColor(cameraOffsetX,(xmin+xmax)/2);
					currentColor=blendColor(lightColor,currentColor,brightColor);
				}
				GameCanvas.graphics.setColor(currentColor);
				// fillRect takes two corners here, not a width and height.
				GameCanvas.fillRect(xmin,ymin,xmax,ymax);
			} else if(primitive[0]==6){			//Text
				if((primitive[9]==2 && row>=11) || (primitive[9]==3 && row>=7) || (primitive[9]==4 && row<11))
					continue;

				int factor_nearX=primitive[3];
				int factor_farX=primitive[6];
				int rotZ3=rotToY*factor_nearX/1024+rotFromY*(1024-factor_nearX)/1024;
				if(rotZ3<10)
					continue;
				int index=primitive[8]&0xff;
				int rotX;
				int rot_farX;
				if(isMirrored){
					rotX=(iX!=0? roadHalfWidth+iX: buildX[row])-primitive[2]+(rotToX*factor_nearX/1024+rotFromX*(1024-factor_nearX)/1024);
					rot_farX=(iX!=0? roadHalfWidth+iX: buildX[row])-primitive[5]+(rotToX*factor_farX/1024+rotFromX*(1024-factor_farX)/1024);
				}
				else{
					rotX=(iX!=0? roadHalfWidth+iX: buildY[row])+primitive[2]+(rotToX*factor_nearX/1024+rotFromX*(1024-factor_nearX)/1024);
					rot_farX=(iX!=0? roadHalfWidth+iX: buildY[row])+primitive[5]+(rotToX*factor_farX/1024+rotFromX*(1024-factor_farX)/1024);
				}
				int rotZ1=rotToZ*factor_nearX/1024+rotFromZ*(1024-factor_nearX)/1024;
				// The projection scale is in 12-bit fixed point. For example, focalLength 256 at
				// depth 512 gives 2048, which is a scale of 0.5.
				int scale=(focalLength<<12)/rotZ3;
				int tw= Math.abs(rot_farX-rotX)*scale;
				int x1=centerX+(rotX*scale>>12);
				int x2=centerX+(rot_farX*scale>>12);
				int y1=centerY-GameCanvas.toInt(rotZ1*scale);

				if(primitive[10]!=0){
					int align=primitive[11]&0xf;
					int frameCount=primitive[10];
					int textId=GameCanvas.frameCounter% frameCount;// get the frame when play countdown
					if(align==1 && sceneId==46 && countdownStage<3)
						textId=0;
					else if(align==1 && sceneId!=46)
						textId=frameCount-1;
					else if(align==1){ //play time countdown
						// In this mode the frame count becomes 4001 and the frame index counts
						// down from 4000 by countdown+tickBase.
						frameCount=4000;
						textId=4000-(countdown+tickBase);
						frameCount++;
					}

					// tw is projected width times scale. Dividing it by the glyph's scaled width
					// gives the draw scale passed to SpriteCache.
					tw/=SpriteCache.getMetricScaled(index,0,0,GameCanvas.UNIT,true);

					int baseLine=y1-(primitive[4]*scale>>12);
					// When both mirror and flip bits are set, text is anchored at the larger
					// projected x. Otherwise it is anchored at the smaller one.
					if(hasFlipBit && isMirrored) x1=Math.max(x1,x2);
					else x1=Math.min(x1, x2);
					SpriteCache.drawAnimated(
							index,0, tw, x1, baseLine,
							hasFlipBit?1:0,
							textId, frameCount, true );
				}
				else{// get the frameID
					int textId=0;
					if((primitive[11]&0xf)==2){	 //not static text
						// The high bits pack accumulator and digit together: (textCode-1)/7 picks
						// the accumulator and (textCode-1)%7+1 picks a digit from 1 to 7.
						int textCode=primitive[11]>>4;
						int value=racerTotalTimes[(textCode-1)/7];

						int digit=(textCode-1)%7+1;

						// The value keeps whole units above bit 12 and the fraction below. The
						// fraction is rescaled to 0..998, which only works if unitScale is a power
						// of two, because it is used as a mask. For example, 125.5 units is 514048
						// raw. That gives total 125, which is 2 and 5, and with unitScale 4096 a
						// fraction of 2048*999/4096 = 499.
						int millis=(Math.abs(value)&GameCanvas.UNIT-1)*999/GameCanvas.UNIT;
						int wholeSeconds=Math.abs(value)>>12;

						int timeMinutes=wholeSeconds/60;
						int timeSeconds=wholeSeconds%60;

						switch(digit){
							// Digits 1 to 4 are the tens and units of total/60 and of total%60.
							// Digits 5 to 7 are the hundreds, tens and units of the fraction.
							case 1:{ textId=timeMinutes/10;break;}
							case 2:{ textId=timeMinutes%10;break;}
							case 3:{ textId=timeSeconds/10;break;}
							case 4:{ textId=timeSeconds%10;break;}
							case 5:{ textId = millis/100; break;}
							case 6:{ textId = (millis%100)/10;break;}
							case 7:{ textId = millis%10; break;}
							default:
								break;
						}
						textId++; //skip the first character
					}
					tw /=SpriteCache.getMetricScaled(index, textId, 0, GameCanvas.UNIT,true);
					int baseLine=y1-(primitive[4]*scale>>12);
					if(hasFlipBit && isMirrored)
						x1=Math.max(x1,x2);
					else
						x1=Math.min(x1, x2);

					SpriteCache.drawFrameEx(index, textId, tw, x1, baseLine, hasFlipBit?1:0, true);
				}
			}
		}
	}

   private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      // Culls triangles lying wholly outside the 348x240 back buffer.
      if(Math.min(y1, Math.min(y2, y3)) > 240 || Math.max(y1, Math.max(y2, y3)) < 0) {
         return;
      }

      if(Math.min(x1, Math.min(x2, x3)) > 348 || Math.max(x1, Math.max(x2, x3)) < 0) {
         return;
      }

      // Skips collinear points, where the cross product is zero and the triangle has no area.
      if((x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1)) {
         return;
      }

      GameCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   private static int getLightColor(int eyeX, int primitiveX) {
      return blendByDistance(eyeX, primitiveX, objectFogColor);
   }

   private static int blendByDistance(int fromX, int toX, int farColor) {
      int distance = fromX - toX;
      // Returns -1 when fromX is at most 10 beyond toX, otherwise objectFogColor.
      if(distance <= 10) {
         return -1;
      } else if(distance >= 10) {
         return farColor;
      } else {
         int r = farColor >>> 8 & 255;
         int g = farColor >>> 4 & 255;
         int b = farColor & 255;
         int dr = 255 - r;
         int dg = 255 - g;
         int db = 255 - b;
         r += dr * (distance - 10) / 190;
         g += dg * (distance - 10) / 190;
         b += db * (distance - 10) / 190;
         if(r > 255) {
            r = 255;
         }

         if(g > 255) {
            g = 255;
         }

         if(b > 255) {
            b = 255;
         }

         return farColor & -16777216 | r << 8 | g << 4 | b;
      }
   }

   final void renderFrame() {
      // All drawing in this frame goes to the off-screen buffer. The real target is restored
      // before the rotated copy.
      Graphics savedGraphics = GameCanvas.graphics;
      GameCanvas.graphics = backBuffer;
      // On a scene's first frame the counters are reset and state 0 runs once. Scene 47 keeps the
      // previous screen contents.
      if(sceneEntering) {
         if(sceneId != 47) {
            GameCanvas.resetScreen();
         }

         sceneEntering = false;
         sceneFrameCount = sceneTimeMs = 0;
         handleState(0);
      }

      handleState(1);
      GameCanvas.setClip(0, 0, 348, 240);
      handleState(2);
      // After state 3, the scene named by nextSceneId takes over and the old scene is kept in
      // previousSceneId. Setting sceneEntering makes the next frame run state 0 for the new scene.
      if(sceneChangePending) {
         handleState(3);
         sceneChangePending = false;
         sceneEntering = true;
         previousSceneId = sceneId;
         sceneId = nextSceneId;
         nextSceneId = -1;
      }

      Graphics hudGraphics = GameCanvas.graphics;
      if(leftSoftKeyLabel >= 0) {
         String menuLabel = softKeyText(leftSoftKeyLabel);
         if(menuLabel != null) {
            if(leftSoftKeyPending) {
               // While a soft key release is pending, its label blinks with blinkTick(100). While
               // the key is only held, frame 5 stays lit.
               if(blinkTick(100)) {
                  sprites[13].drawFrame(hudGraphics, 5, 2, 237, 0, 0, 0);
               }
            } else if(leftSoftKeyHeld) {
               sprites[13].drawFrame(hudGraphics, 5, 2, 237, 0, 0, 0);
            } else {
               sprites[13].drawFrame(hudGraphics, 3, 2, 237, 0, 0, 0);
            }
         }

         if(leftSoftKeyLabel == 6) {
            if(leftSoftKeyPending) {
               if(blinkTick(100)) {
                  sprites[12].drawFrame(hudGraphics, 14, 2, 237, 0, 0, 0);
               }
            } else if(leftSoftKeyHeld) {
               sprites[12].drawFrame(hudGraphics, 14, 2, 237, 0, 0, 0);
            } else {
               sprites[12].drawFrame(hudGraphics, 13, 2, 237, 0, 0, 0);
            }
         }
      }

      if(rightSoftKeyLabel >= 0) {
         String label = softKeyText(rightSoftKeyLabel);
         if(label != null) {
            if(rightSoftKeyPending) {
               if(blinkTick(100)) {
                  sprites[13].drawFrame(hudGraphics, 6, 346, 237, 0, 0, 0);
               }
            } else if(rightSoftKeyHeld) {
               sprites[13].drawFrame(hudGraphics, 6, 346, 237, 0, 0, 0);
            } else {
               sprites[13].drawFrame(hudGraphics, 4, 346, 237, 0, 0, 0);
            }
         }
      }

      ++sceneFrameCount;
      sceneTimeMs += GameCanvas.frameMillis;
      GameCanvas.resumeThread();
      GameCanvas.graphics = savedGraphics;
      // Copy the back buffer to the screen rotated by 90 degrees, in 87x60 tiles.
      Image sheet = spriteSheet;
      Graphics target = savedGraphics;
      // Transform 5 with anchor 20 turns each tile a quarter turn. Source row y lands at screen x
      // = 180 - y and source column x at screen y = x, so the 348x240 buffer fills a 240x348
      // screen. For example, the tile at (0,180) is drawn at (0,0).
      savedGraphics.drawRegion(sheet, 0, 180, 87, 60, 5, 0, 0, 20);
      target.drawRegion(sheet, 0, 120, 87, 60, 5, 60, 0, 20);
      target.drawRegion(sheet, 0, 60, 87, 60, 5, 120, 0, 20);
      target.drawRegion(sheet, 0, 0, 87, 60, 5, 180, 0, 20);
      target.drawRegion(sheet, 87, 180, 87, 60, 5, 0, 87, 20);
      target.drawRegion(sheet, 87, 120, 87, 60, 5, 60, 87, 20);
      target.drawRegion(sheet, 87, 60, 87, 60, 5, 120, 87, 20);
      target.drawRegion(sheet, 87, 0, 87, 60, 5, 180, 87, 20);
      target.drawRegion(sheet, 174, 180, 87, 60, 5, 0, 174, 20);
      target.drawRegion(sheet, 174, 120, 87, 60, 5, 60, 174, 20);
      target.drawRegion(sheet, 174, 60, 87, 60, 5, 120, 174, 20);
      target.drawRegion(sheet, 174, 0, 87, 60, 5, 180, 174, 20);
      target.drawRegion(sheet, 261, 180, 87, 60, 5, 0, 261, 20);
      target.drawRegion(sheet, 261, 120, 87, 60, 5, 60, 261, 20);
      target.drawRegion(sheet, 261, 60, 87, 60, 5, 120, 261, 20);
      target.drawRegion(sheet, 261, 0, 87, 60, 5, 180, 261, 20);
      Game handler = this;
      int count = touchEventCount;
      // A deferred key is sent only when more than 1000 ms have passed since the last release. At
      // most one key is sent per frame, and no new touches are read while any of the three is
      // pending.
      if(System.currentTimeMillis() - lastTouchTime > 1000L && centerTapPending) {
         handler.tapCenterKey();
         centerTapPending = false;
      } else if(System.currentTimeMillis() - lastTouchTime > 1000L && leftSoftKeyPending) {
         handler.keyPressed(SoftKeys.leftSoftKey);
         handler.keyReleased(SoftKeys.leftSoftKey);
         leftSoftKeyPending = false;
      } else if(System.currentTimeMillis() - lastTouchTime > 1000L && rightSoftKeyPending) {
         handler.keyPressed(SoftKeys.rightSoftKey);
         handler.keyReleased(SoftKeys.rightSoftKey);
         rightSoftKeyPending = false;
      } else if(!centerTapPending && !leftSoftKeyPending && !rightSoftKeyPending) {
         for(int i = 0; i < count; ++i) {
            // A type-3 event directly followed by another type-3 event is skipped.
            if(eventTypes[i] != 3 || i >= count - 1 || eventTypes[i + 1] != 3) {
               byte type = eventTypes[i];
               int x = touchX[i];
               int y = touchY[i];
               boolean onScreen = inRect(x, y, 0, 0, 240, 348);
               boolean leftButton = inRect(x, y, 0, 3, 25, 40);
               boolean rightButton = inRect(x, y, 0, 305, 25, 40);
               boolean onButton1 = inRect(x, y, 200 - button1OffsetX, button1OffsetY, 40, 40);
               boolean onButton2 = inRect(x, y, 200 - button2OffsetX, rightButtonX, 40, 40);
               boolean onButton3 = inRect(x, y, 200 - button3OffsetX, button3OffsetY, 40, 40);
               boolean onButton4 = inRect(x, y, 200 - button4OffsetX, button4OffsetY, 40, 40);
               switch(type) {
               case 1:
                  if(leftButton && leftSoftKeyLabel != -1) {
                     leftSoftKeyHeld = true;
                  }

                  if(rightButton && sceneId != 47 && rightSoftKeyLabel != -1) {
                     rightSoftKeyHeld = true;
                  }

                  // Scenes 47, 13, 12 and 11 show no press highlight on the four round buttons.
                  if(onButton1 && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button1Held = true;
                  }

                  if(onButton2 && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button2Held = true;
                  }

                  if(onButton3 && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button3Held = true;
                  }

                  if(onButton4 && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button4Held = true;
                  }

                  for(int j = 0; j < touchAreaCount; ++j) {
                     if(inRectArray(x, y, touchAreas, j * 7)) {
                        // Each touchAreas record is 7 ints. Slots 4, 5 and 6 pack the action for
                        // event types 3, 1 and 2: the low byte is the first argument and the bits
                        // above it are the second. Only the first matching record fires.
                        handler.runTouchAction(touchAreas[j * 7 + 5] & 255, touchAreas[j * 7 + 5] >> 8);
                        break;
                     }
                  }
                  break;
               case 2:
                  if(leftButton && leftSoftKeyLabel != -1) {
                     leftSoftKeyPending = true;
                     leftSoftKeyHeld = false;
                     lastTouchTime = System.currentTimeMillis();
                  }

                  if(rightButton && sceneId != 47 && rightSoftKeyLabel != -1) {
                     rightSoftKeyPending = true;
                     rightSoftKeyHeld = false;
                     lastTouchTime = System.currentTimeMillis();
                  }

                  if(onButton1 && sceneId != 47) {
                     button1Held = false;
                  }

                  if(onButton2 && sceneId != 47) {
                     button2Held = false;
                  }

                  if(onButton3 && sceneId != 47) {
                     button3Held = false;
                  }

                  if(onButton4 && sceneId != 47) {
                     button4Held = false;
                  }

                  for(int j = 0; j < touchAreaCount; ++j) {
                     if(inRectArray(x, y, touchAreas, j * 7)) {
                        handler.runTouchAction(touchAreas[j * 7 + 6] & 255, touchAreas[j * 7 + 6] >> 8);
                        break;
                     }
                  }

                  // This clears the highlight flags but leaves centerTapPending, leftSoftKeyPending and rightSoftKeyPending set, so a
                  // key deferred by this same release still fires later.
                  if(onScreen) {
                     flagK = false;
                     rightSoftKeyHeld = false;
                     leftSoftKeyHeld = false;
                     flagJ = false;
                     button1Held = false;
                     button2Held = false;
                     button3Held = false;
                     button4Held = false;
                     bottomArrowAnim = false;
                     leftArrowHeld = false;
                     downPressed = false;
                     centerKeyHeld = false;
                  }
                  break;
               case 3:
                  for(int j = 0; j < touchAreaCount; ++j) {
                     if(inRectArray(x, y, touchAreas, j * 7)) {
                        handler.runTouchAction(touchAreas[j * 7 + 4] & 255, touchAreas[j * 7 + 4] >> 8);
                        break;
                     }
                  }
               }
            }
         }
      }

      // Queued events are dropped every frame, even frames that sent a deferred key instead of
      // reading them.
      touchEventCount = 0;
   }

   /**
    * Throws any Throwable, checked ones included, without declaring it: T is inferred as an
    * unchecked type at the call site. It never returns normally; the return type only lets callers
    * write "throw rethrow(e)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

    private static void drawTrackOutline(int trackTypeIndex, int baseX, int outlineCenterY, int outlineColor, boolean isHue) {
        boolean noTexture = true;
        int bottomHeight = outlineFocalLength;
        int topHeight = outlineFocalLength;
        int topHeight2 = outlineViewDistance;
        int prevSX = 0;
        int prevSY = 0;
        int rr = 0;
        int gg = 0;
        int bb = 0;
        int[][] edge = edgeTables[trackTypeIndex];
        if (noTexture)
        {
            // The color is unpacked as 0xRRGGBB; for example, 0x336699 gives 0x33, 0x66 and 0x99.
            rr = (outlineColor >> 16) & 0xFF;
            gg = (outlineColor >> 8) & 0xFF;
            bb = outlineColor & 0xFF;
        }
        // 36 vertices; the last step repeats the first one to close the outline
        for (int t = 0; t <= 36; t++)
        {
            int vertexIndex = t % 36;
            int vertexAngle = edge[0][vertexIndex] + (outlineTurn >> 4);
            int radius = edge[1][vertexIndex];
            int length = edge[2][vertexIndex];
            int vertexX = mul(radius, cos(vertexAngle - QUARTER_ANGLE));
            int vertexDepth = mul(radius, cos(vertexAngle));
            int tiltAngle = outlineTilt;
            int vertexY = sumOf(
                mul(
                    mul(
                        mul(length, cos(tiltAngle)),
                        mul(vertexDepth, cos(tiltAngle - QUARTER_ANGLE))
                    ),
                    cos(tiltAngle - QUARTER_ANGLE)
                ),
                mul(vertexDepth, cos(tiltAngle))
            );
            int depth = sumOf(topHeight2, vertexDepth);
            // A zero sample falls back to shadeMin, which affects the shading only.
            if (vertexDepth == 0) {
                vertexDepth = shadeMin;
            }
            int outlineOffsetX = div(mul(vertexX, topHeight), depth);
            int outlineOffsetY = div(mul(vertexY, bottomHeight), depth);
            int screenPointX = 174 + toInt(outlineOffsetX);
            int screenPointY = outlineCenterY - toInt(outlineOffsetY);
            // The first vertex only sets the start point.
            if (t > 0) {
                if (noTexture) {
                    int intensity = shadeFor(shadeMin, shadeMax, div(vertexDepth, outlineFocalLength));
                    setRgb(
                        toInt(rr * intensity),
                        toInt(gg * intensity),
                        toInt(bb * intensity)
                    );
                } else {
                    graphics.setColor(outlineColor);
                }
                // Four offset lines thicken the edge to three pixels tall.
                graphics.drawLine(prevSX, prevSY - 1, screenPointX, screenPointY - 1);
                graphics.drawLine(prevSX, prevSY, screenPointX, screenPointY);
                graphics.drawLine(prevSX, prevSY + 1, screenPointX, screenPointY + 1);
                graphics.drawLine(prevSX + 1, prevSY, screenPointX + 1, screenPointY);
            }
            prevSX = screenPointX;
            prevSY = screenPointY;
        }
    }

    private static void loadNextEntry() {
        // Each entry owns four flags starting at index i << 2; entries whose first flag is clear
        // are skipped and counted in loadProgressCount.
        while (cursor < 147 && !cachedSpriteFlags[cursor << 2]) {
            cursor++;
            loadProgressCount++;
        }
        // Only one sprite is built per call, and loadStepIndex drops only when one is built.
        if (cursor < 147) {
            cachedSprites[cursor] = buildSpriteFrame(cursor, true, 0, -1);
            cursor++;
            loadStepIndex--;
        } else {
            // Once no flagged entry remains, the scan restarts at 0 and the next phase begins.
            cursor = 0;
            GameCanvas.closePack();
        }
    }

    private static void flushEntries() {
        for (int i = 0; i < 147; i++) {
            if (cachedSpriteFlags[i << 2]) {
                // The +1 flag takes precedence over the +2 flag, which picks between the two
                // per-frame loaders.
                if (cachedSpriteFlags[(i << 2) + 1]) {
                    SpriteCache.loadFrameTable(i, 0, null, 6, true);
                } else {
                    if (cachedSpriteFlags[(i << 2) + 2]) {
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

    private static final boolean isDrawnFirst(int i) {
        // Bit i is stored in byte i >> 3 at position i & 7; for example, i = 11 reads bit 3 of
        // byte 1.
        return (drawnFirstBits[i >> 3] & (1 << (i & 7))) != 0;
    }

    public static final boolean computeBounds(int object, int segment) {
        boolean isFlipped = false;
        int id = object & 0xFF;
        // Top nibble 2 means the low byte is an index into the current table, and the looked-up
        // low byte becomes the tile id.
        if ((object & 0xF000) == 0x2000) {
            // the remapped value replaces the sample, so its flip bit no longer applies
            object = id = tileTables[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][id] & 0xFF;
        }
        // When there is no row, boundsLow and boundsHigh keep their previous values.
        if (shapeExtents[id] == null) {
            return false;
        }
        if ((object & 0x800) != 0) {
            isFlipped = true;
        }
        // The row is mirrored by negating and swapping its ends; for example, row [2, 5] gives
        // minh - 5 to minh - 2.
        if (isFlipped) {
            int edgeOffset = getRoadLeftEdge(segment);
            boundsLow = (edgeOffset + (-shapeExtents[id][1]));
            boundsHigh = (edgeOffset + (-shapeExtents[id][0]));
        } else {
            int edgeOffset = getRoadRightEdge(segment);
            boundsLow = (edgeOffset + shapeExtents[id][0]);
            boundsHigh = (edgeOffset + shapeExtents[id][1]);
        }
        return true;
    }

    private static void drawSegmentObject(int object, int row, int y) {
        renderPolygons(object & 0xff, row, 0, object & 0xC00);
    }

    public static boolean isCurrentSubTable(int object) {
        // Bits 8 to 11 name the car sub-table, and only the current entry's car matches.
        int event = (object & 0xF00) >> 8;
        if (raceEvents[currentIndex] == event) {
            return true;
        }
        return false;
    }

    public static int linkedTileLap(int object) {
        int id = object & 0xFF;
        int value = tileTables[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][id];
        // This keeps three bits, so a top nibble of 0xF reads as type 7.
        int type = (value & 0x7000) >> 12;
        return type;
    }

    private static int linkedObjectType(int object) {
        int event = (object & 0xF00) >> 8;
        if (raceEvents[currentIndex] == event) {
            int id = object & 0xFF;
            int value = tileTables[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][id];
            return value & 0xFF;
        }
        // Matching ids yield 0 to 255, so -1 cannot be confused with a tile.
        return -1;
    }

    private static void drawLinkedObject(int object, int row) {
        int event = (object & 0xF00) >> 8;
        if (raceEvents[currentIndex] == event) {
            int id = object & 0xFF;
            int value = tileTables[raceTrackTypes[currentIndex]][raceEvents[currentIndex]][id];
            int lap = (value & 0xF000) >> 12;
            boolean needsSkyMode2 = (value & 0x100) != 0;
            boolean isSpecial = (value & 0xF000) == 0xF000;
            // A tile is drawn for the current lap, for a special tile (top nibble F), or for the
            // next lap once the player is within 12 segments of the line offset.
            if (lap == playerCar.lap || isSpecial || (lap == (playerCar.lap + 1)
                    && (playerCar.segment + 12) >= (trackLength + lineOffsets[row])))
            {
                // Tiles with 0x100 set are drawn only when skyMode is 2.
                if ((!needsSkyMode2 || (needsSkyMode2 && skyMode == 2))) {
                    renderPolygons(value & 0xFF, row, 0, (value & 0xC00));
                }
            }
        }
    }

    static {
        // 300 << 12 is 300.0 in 12-bit fixed point, then scaled by 10/36, giving 1228800 * 10 / 36
        // = 341333. Multiplying by 10 before the divide keeps the fraction, and the intermediate
        // 12288000 stays well inside int range.
        wallKickMaxSpeed = (300 << 12) * 10 / 36;
        wallKickMinSpeed = (80 << 12) * 10 / 36;
        // This is a full turn divided by twice VIEW_HALF, in 12-bit fixed point. The shift happens
        // before the divide so the quotient keeps 12 fractional bits.
        fullTurnPerViewWidth = (GameCanvas.FULL_ANGLE << 12) / (GameCanvas.VIEW_HALF << 1);
        // This and the next five are tenths of UNIT: 0.1, 0.8, 1.2, 1.7, 0.6 and 0.1 of it. Each
        // multiplies before dividing so small fractions are not lost.
        steerGainLow = GameCanvas.UNIT / 10;
        steerGainMid = (GameCanvas.UNIT << 3) / 10;
        steerGainHigh = GameCanvas.UNIT * 12 / 10;
        TURN_GAIN_SLOW = GameCanvas.UNIT * 17 / 10;
        turnGainMid = GameCanvas.UNIT * 6 / 10;
        turnGainFast = GameCanvas.UNIT / 10;
        // 320.0 scaled by 10/36 gives 1310720 * 10 / 36 = 364088. steerSpeedMid uses the same
        // conversion for 200.
        steerSpeedHigh = (320 << 12) * 10 / 36;
        steerSpeedMid = (200 << 12) * 10 / 36;
        steerSpeedLow = 22755;
        gradientColors = new int[]{65280, 16711680, 16711680, 16711680};
        // fadeLength reads fadeStart, so fadeStart must be assigned first; it is not final, and
        // reading it earlier would see 0. The worked values are 170666 - 56888 = 113778, with each
        // term truncated separately before subtracting.
        fadeStart = (50 << 12) * 10 / 36;
        fadeLength = (150 << 12) * 10 / 36 - fadeStart;
        fadeRange = (50 << 12) * 10 / 36;
        // The bounds buffer drawAndMeasureFrame fills.
        spanBounds = new int[4];
        dodgeSideSpeed = 5688;
        presetTable = new int[][]{{10649185, 12226669, 1, 4, 30, 90, -10, 97, 10},
                {3685657, 5330215, 2, 7, 30, 80, -20, 94, -10}, {5263440, 4210752, 0, -1, 30, 100, 0, 100, 0},
                {8691364, 12832206, 3, 1, 30, 100, 0, 100, 0}, {10649185, 12226669, 4, 4, 30, 90, -10, 97, 10},
                {3436411, 5928572, 5, 10, 30, 100, 0, 100, 0}};
        marginLarge = 19 * GameCanvas.FULL_ANGLE / 360;
        marginMedium = 10 * GameCanvas.FULL_ANGLE / 360;
        marginSmall = 5 * GameCanvas.FULL_ANGLE / 360;
        marginTiny = 1 * GameCanvas.FULL_ANGLE / 360;
        rivalProfiles = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100};
        slowingCameraOffset = GameCanvas.toInt(450 * -(GameCanvas.UNIT >> 2));
        cameraSettleStep = GameCanvas.UNIT * 10 / 35;
        speedingCameraStep = GameCanvas.UNIT / 4;
        slowingStepDivisor = GameCanvas.UNIT >> 1;
        slowingStepScale = GameCanvas.UNIT >> 3;
        shiftTiltTime = GameCanvas.UNIT;
        shiftTiltAngle = 3 * GameCanvas.FULL_ANGLE / 360;
        brakeTiltAngle = 6 * GameCanvas.FULL_ANGLE / 360;
        bumpShakeTime = 1638;
        RUMBLE_SHAKE_TIME = 1024;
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
        LAUNCH_PROGRESS_FULL = (8000 << 12) / 1000;
        nearMarkSegments = 40;
        farMarkSegments = 100;
        cheatKeySequence = new int[]{7, 9, 13, 15, 16};
        bonusHigh = 2727;
        bonusLow = 1363;
        boostMax = GameCanvas.UNIT;
        missedStartBoost = 204;
        cameraTurnTimes = new int[]{1638, 819, 409};
        cameraTurnLimits = new int[]{25 * GameCanvas.FULL_ANGLE / 360, 35 * GameCanvas.FULL_ANGLE / 360, 40 * GameCanvas.FULL_ANGLE / 360};
        // The event and touch buffers share a fixed capacity of 1024 entries and start empty with
        // touchEventCount at 0. Nothing in this block grows them.
        eventTypes = new byte[1024];
        touchX = new int[1024];
        touchY = new int[1024];
        touchEventCount = 0;
        lastTouchTime = 0L;
        centerTapPending = false;
        leftSoftKeyPending = false;
        rightSoftKeyPending = false;
        leftSoftKeyHeld = false;
        rightSoftKeyHeld = false;
        flagJ = false;
        flagK = false;
        leftArrowHeld = false;
        downPressed = false;
        bottomArrowAnim = false;
        centerKeyHeld = false;
        button1Held = false;
        button2Held = false;
        button3Held = false;
        button4Held = false;
        crashed = false;
        counterG = 0;
        touchAreas = new int[350];
        touchAreaCount = 0;
        button1OffsetY = 0;
        button1OffsetX = 0;
        rightButtonX = 0;
        button2OffsetX = 0;
        button3OffsetY = 0;
        button3OffsetX = 0;
        button4OffsetY = 0;
        button4OffsetX = 0;
        steerOffsetLimit = 12288;
        steerDrawAngle = 45 * GameCanvas.FULL_ANGLE / 360;
        stateEp = 0;
        fixedHalfTwo = 1638;
        // This is half of fixedHalfTwo: 1638 >> 1 = 819.
        fixedHalfOne = 1638 >> 1;
        // These heights are in 12-bit fixed point, 138.0 and 280.0. halfMaxHeight is derived from
        // outlineFocalLength and must be assigned after it: (280 << 12) / 2 = 573440, which is 140.0.
        startHeight = 138 << 12;
        outlineViewDistance = 280 << 12;
        outlineFocalLength = 280 << 12;
        outlineTilt = 67 * GameCanvas.FULL_ANGLE / 360;
        halfMaxHeight = outlineFocalLength / 2;
        // speedInKmh and showPanelBadge start true while endingShown starts false. savedState stays null
        // until it is assigned.
        speedInKmh = true;
        endingShown = false;
        showPanelBadge = true;
        savedState = null;
    }

    // ---------------------------------------------------------------- members Racer reads

    /** The /16 surface table as rows of 11 values, copied from surfaceTableFlat when it is loaded. */
    static int[][] surfaceParams;

    /**
     * Moves value toward target by at most step and never past it.
     */
    static int approach(int value, int target, int step) {
        if (value < target) {
            value += step;
            if (value > target) {
                value = target;
            }
        } else if (value > target) {
            value -= step;
            if (value < target) {
                value = target;
            }
        }
        return value;
    }

    /**
     * Row of Racer's brakeDecelRanges and gripRanges for a difficulty: 0 easy, 1 normal, 2 hard.
     */
    static int difficultyIndex(int level) {
        return level;
    }

    // ---------------------------------------------------------------- scene switching and menus

    /**
     * Title of a dialog or message box: drawFocusRow and drawListDialog draw text dialogTitleId above
     * the rows. The second argument (12 or 46 in the dialogs, -1 in the sound prompt) is read by
     * no code, like the unused parameters of drawListDialog.
     */
    private static void setDialogTitle(int titleId, int unused) {
        dialogTitleId = titleId;
    }

    /**
     * Called as drawPanel(200, 188, 190) by my cars and the car select, each time right before
     * drawStatsWide(40, 200, 125) draws the car's stat rows. Nothing shows what it drew, so it
     * draws nothing: the stat rows stand on the menu background.
     */
    private static void drawPanel(int a, int b, int c) {
    }

    // ---------------------------------------------------------------- race, track and data helpers

    /** A racing-line mark applies from the row whose segment is the mark's segment. */
    private static boolean matchesSegment(int markSegment, int segment) {
        return markSegment == segment;
    }

    /**
     * The menu track outline (drawTrackOutline): the turn of the outline in sixteenths of an angle unit
     * (nothing in the code advances it), the shading bounds (4096 = full colour) and the
     * fixed-point helpers it projects with: depth = 280 + y, screen = value * 280 / depth.
     */
    private static int outlineTurn;
    private static final int shadeMin = GameCanvas.UNIT / 2;
    private static final int shadeMax = GameCanvas.UNIT;

    private static int sumOf(int a, int b) {
        return a + b;
    }

    /** Intensity between low and high: high for depth -1.0 (nearest), low for +1.0. */
    private static int shadeFor(int low, int high, int depth) {
        return low + mul(high - low, UNIT - depth >> 1);
    }

    /** Text id of a challenge stage's name (stageNameIds holds one per stage of a group). */
    private static int getStageNameId(int group, int stage) {
        return stageNameIds[group][stage];
    }

    /** Stage kind 0 is an ordinary stage; any other kind cannot be entered. */
    private static boolean isSelectableKind(int kind) {
        return kind == 0;
    }

    /** The kind's name: the event-type names start at text 227. */
    private static int getKindNameId(int kind) {
        return 227 + kind;
    }

    /** The results treat one race alone apart from a series of races. */
    private static boolean isSingleRace() {
        return !hasSeveralRaces();
    }

    /** Difficulty 0, 1, 2 and round again (texts 135, 134, 136). */
    private static void cycleDifficulty() {
        difficulty = (difficulty + 1) % 3;
    }

    /** The objective list takes the same input pass as the other menus (cheat keys). */
    private static void pollCheatKeys(int unused) {
        handleCheatKeys();
    }

    /** Nothing in the code shows what the race set-up resets here. */
    private static void resetMarkers() {
    }

    /** End of the race load: the road objects are set up and the next race scene runs loadLevel. */
    private static void finishLoading() {
        initObjects();
        levelLoaded = false;
    }
}
