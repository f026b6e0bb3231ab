/*
 * Simulates and draws one car, either the player (kind 0) or a rival (kind 1), on a track of
 * segments 1024 units long. Each frame, update works out a target speed and steering from the keys
 * or from the rival pacing logic. move then integrates speed, advances the car through segments
 * and laps, and handles jumps and road edges; afterwards cars are separated by resolveCollision
 * and clamped against walls and roadside objects. projectToScreen fills the screen fields that
 * draw reads. Many fields are static and so shared by every instance, and placeRacers must run
 * before racing because it spawns the field and sets the grip factors that move uses.
 */
import javax.microedition.lcdui.Graphics;

final class Racer {

    /**
     * Index of this car in the collision loop and in checkpoint times. placeRacers gives the
     * player racers.length - 1; for rivals its parity picks the +3 or -3 segment offset of the AI
     * goal, and it sets the rival's wanted slot in the field.
     */
    int racerId;
    int kind;        // 0 = player, 1 = rival
    boolean active;
    private boolean pendingFlag;
    /**
     * Index 5 is the straight-on frame and is the one used for car-to-car tests. The walls and
     * edges read 5 + steerAngle and 5 - steerAngle, and [11] is the car length used for
     * nose-to-tail gaps.
     */
    int[] carExtents;       // half widths by steer frame, length at [11]
    int counter;
    /**
     * Base deceleration used by move; mode 3 replaces it with 32000. For rivals outside pro
     * handling, its distance below maxBrakeDecel also lowers the corner speed cap.
     */
    int brakeDecel;
    /**
     * Scales steerRate in update after surface damping. For rivals outside pro handling, its
     * distance below maxGrip lowers the corner speed cap.
     */
    int grip;
    int driftRating;
    int assistSlideMinSpeed; // minimum speed for an assisted slide
    int slideEndSpeed;          // speed below which a slide ends
    /**
     * Per-gear top speeds, indexed by gear from 1. The last entry is the car's top speed, and the
     * entry before a gear is where that gear's range starts; move treats gear 1's range as
     * starting at 0.
     */
    int[] speedTiers;
    /**
     * Divisor of each gear's acceleration in move, so a larger ratio gives slower acceleration.
     */
    int[] gearRatios;
    /**
     * Gear before the latest updateGear call; spawnAt sets it to 1.
     */
    static int lastGear;
    int gear;
    /**
     * Set by a manual upshift. While set, move keeps accelerating with the lower gear's figures,
     * and updateGear either confirms or undoes the shift.
     */
    private boolean shiftPending;
    /**
     * Set when the manual upshift happened at or below the ideal shift point. It gives 25 percent
     * extra acceleration in move until the pending shift resolves.
     */
    private boolean shiftedUp;
    /**
     * True for the update in which updateGear dropped a gear on its own; drawPlayer then draws
     * smoke (trail mask 4).
     */
    private boolean shiftedDown;
    /**
     * Drive mode. While grounded, 0, 1 and 3 set a target speed of 0, and 2 and 4 aim at the
     * gear's target. Mode 1 is braking and draws the brake overlay in drawCar, and mode 3 uses a
     * fixed deceleration of 32000 in move. spawnAt sets 2 and a crash sets 1.
     */
    int mode;
    /**
     * Selects the second key map in update and move; with it set, update starts each frame in mode
     * 3 instead of 2.
     */
    static boolean altControls;
    /**
     * Speed in fixed point; distanceFor turns it into distance per frame and toDisplaySpeed into a
     * readout.
     */
    int speed;
    /**
     * Speed at the start of the last move, used to form speedDelta.
     */
    int prevSpeed;
    private static int speedDelta;
    private int targetSpeed;
    private int speedChange;
    private int frameDistance;  // distance covered this frame
    /**
     * Angle passed to Game.moveByAngle when the player moves, and the heading of a rival's step in
     * move. It is kept within Game.maxTurnAngle except while sliding.
     */
    int steer;
    /**
     * Angle that updateSteerAngle measures against the camera to choose the sprite frame. Its
     * difference from steer is the slip angle that drives slides and corner drag.
     */
    int offset;
    /**
     * -1 while left is held, 1 for right, 0 for none. The keys set it only while grounded and
     * above steerMinSpeed.
     */
    private int steerDir;
    /**
     * Last non-neutral steering direction, random at spawn; stuck steering uses it to keep a small
     * steer.
     */
    private int lastSteerDir;
    /**
     * Set in event type 8 when coasting in top gear with no steering key held; it keeps a small
     * steer input in lastSteerDir's direction.
     */
    private boolean stuck;
    /**
     * Side of an active slide, -1 or 1, or 0 when not sliding.
     */
    int slideDir;
    /**
     * True while slideAngle may still grow. It is cleared when growth reaches 0, when the angle
     * hits maxSlideAngle, or when pro handling steers against the slide.
     */
    private boolean sliding;
    /**
     * Ends the slide at the next check in update. A spent slip budget, slideAngle reaching 0, or a
     * wall hit while sliding sets it.
     */
    private boolean spunOut;
    /**
     * Milliseconds a steering key has been held under assist; a slide starts once it passes
     * slideThreshold.
     */
    private int slideAccum;
    /**
     * Eased steering amount. It moves toward plus or minus Game.steerOffsetLimit while a key is
     * held and back to 0 when the key is released.
     */
    int easedSteer;
    /**
     * Signed hold time of the current steering direction, negative for left. move compares its
     * size with Tuning.yawLimit to shed speed on long turns.
     */
    private static int steerHoldTime;
    /**
     * Current segment index, 0 to trackLength - 1; lap changes when it wraps past either end.
     */
    int segment;
    private int prevSegment;
    /**
     * Sideways position across the road, measured from the road centre that the wall and edge
     * tests are built around.
     */
    int lateralPos;
    private int prevLateralPos;
    /**
     * Distance into the current segment, 0 to 1023.
     */
    int segOffset;
    private int prevSegOffset;
    /**
     * Sideways shove left by a side hit, plus or minus 20, stepped by 5 each update. A hit
     * therefore moves the car 20 units over four updates.
     */
    private int bounce;
    int heightAboveRoad;  // height above the road
    /**
     * Highest height reached in the current jump.
     */
    private int peakHeightAboveRoad;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    /**
     * Screen Y of the road point under the car, where the shadow is drawn even while airborne.
     */
    private int groundScreenY;
    /**
     * Sprite scale from projectToScreen. It is UNIT close to the near distance and (450 << 12) /
     * depth otherwise.
     */
    int screenScale;
    /**
     * Row index into Game.rowAngles that drawRival uses for the up-close sprite choice.
     */
    int viewRow;
    /**
     * Track slope at the car after the last move. It is compared with the slope before the step to
     * detect a crest.
     */
    private int roadSlope;
    /**
     * Upward speed during a jump; move lowers it by elapsed * 2200 each frame.
     */
    private int verticalVel;
    private boolean justLanded;  // set on the frame of landing
    /**
     * Road edge state from move, described there. In states 1 and 2, speed, drag, grip and trail
     * surface come from the edge's surface.
     */
    int edgeState;
    /**
     * Side of the last edge crossed: 1 for the left edge test, 2 for the right.
     */
    int edgeSide;
    /**
     * Set by any hit and cleared when recoveryTimer runs out.
     */
    boolean collided;
    /**
     * Set by a head-on hit (flag 0x10). It blocks further hits and disables driving; for the
     * player it ends when recoveryTimer reaches 0.
     */
    private boolean crashed;
    /**
     * Whether the car was on the negative side at the crash. moveAlong skids the player away using
     * the sign of crashKickAngle.
     */
    private boolean crashedLeft;
    /**
     * Milliseconds left of hit recovery, or of the crash while crashed.
     */
    private int recoveryTimer;
    /**
     * Milliseconds during which update ignores all player keys; set on landing from a jump.
     */
    private int cooldown;
    /**
     * Remaining slip budget in milliseconds. computeSlipBudget sets it and a slide drains it; in
     * standard handling, reaching 0 spins the car out.
     */
    static int slipRemaining;
    /**
     * Player sprite frame from -4 to 4, shared by all instances and set by updateSteerAngle. 4 +
     * steerAngle indexes the car's frames, animations and anchor points.
     */
    static int steerAngle;
    /**
     * steerAngle before the latest updateSteerAngle call, used to avoid flipping straight from one
     * side to the other.
     */
    private static int prevSteerAngle;
    static int raceTimer;
    // The main class clears this when a race starts; nothing reads it.
    static int finishedCount;
    /**
     * Milliseconds of brake skid left. It is armed when braking starts, and skid marks are drawn
     * while it is positive.
     */
    static int brakeSkidTimer;
    /**
     * Milliseconds left of the spark animation drawn over the player; update counts it down.
     */
    static int sparkTimer;
    /**
     * Current hit animation, 0 or 1 for the two side hits, or -1 for none.
     */
    private static int hitEffect;
    private static int hitEffectElapsed;
    private static int hitEffectDuration;
    private static boolean hitEffectLoops;
    /**
     * Gate for startHitEffect: a start is accepted only when no effect is running or this value is
     * above 8.
     */
    private static int hitEffectCooldown;
    /**
     * Race position, with 0 at the front: findRacerAt(rank - 1) serves as the car ahead and finds
     * none for rank 0. placeRacers sets it to the spawn index.
     */
    int rank;
    int colorIndex;
    int modelId;        // unit record loaded into the car (the player's)
    /**
     * Rival profile values loaded by initRival as percentages: brake deceleration, acceleration,
     * the corner speed cap, and how strongly the racing line is followed.
     */
    private int decelPercent;
    private int accelPercent;
    private int cornerCapPercent;
    private int lineFollowPercent;
    /**
     * Player car sheet with the body frames per steer frame, the trail animations, and anchor
     * points for effects.
     */
    static Sprite spriteSheet;
    static Sprite hitEffectSprite;
    static int spawnCounter;
    static Sprite effectSprite;
    /**
     * Pool of four sparks shared by all cars, holding each spark's remaining life, starting life
     * and screen position.
     */
    private static int[] sparkLife = new int[4];
    private static int[] sparkMaxLife = new int[4];
    private static int[] sparkX = new int[4];
    private static int[] sparkY = new int[4];
    /**
     * Milliseconds until the next spark spawns.
     */
    private static int sparkSpawnTimer = 0;
    /**
     * Ring index of the next spark slot to overwrite.
     */
    private static int sparkIndex = 0;
    /**
     * Pairs of side-contact flags handed to applyHitEffect; resolveCollision reads rows 0 and 2.
     * In applyHitEffect, flag 2 gives a bounce of +20 and flag 4 gives -20.
     */
    private static int[][] sideHitFlags = {
            {4, 2}, {128, 2}, {2, 4}, {64, 4},
    };
    /**
     * Mini-map progress point from Game.findMiniMapPoint, refreshed at the end of each update.
     */
    int lapProgress;
    /**
     * Grip factors in fixed point, with UNIT meaning full grip, set by placeRacers from the track
     * conditions. On the road, decelGrip and accelGrip scale deceleration and acceleration, and
     * topGearGrip scales the top gear target speed.
     */
    private static int decelGrip;
    private static int accelGrip;
    private static int topGearGrip;
    /**
     * Angle between steer and offset during a slide, kept between 0 and Tuning.maxSlideAngle.
     */
    private static int slideAngle;
    /**
     * Steering assist. Holding a direction long enough starts a slide; without assist, a slide
     * needs brake and steering pressed together.
     */
    static boolean assist;
    static boolean savedAssist;
    /**
     * Wall clock time of the last frame with the brake held. Steering smoothing stays active for
     * steerTimeoutMs after it.
     */
    private static long lastBrakeMillis;
    /**
     * Milliseconds the brake has been held. move caps it at Tuning.brakeHoldMax and uses it to add
     * to braking.
     */
    private static int brakeHoldTime;
    /**
     * Assist hold time in milliseconds before a slide starts; placeRacers sets it to 2000.
     */
    private static int slideThreshold;
    /**
     * Steering smoothing. steerTarget is the wanted extra turn and steerSmoothed eases toward it.
     * steerState latches the held direction (-1 or 1), becomes -2 after a reversal and -3 once
     * smoothing switches off.
     */
    private static int steerTarget;
    private static int steerSmoothed;
    private static int steerState;
    /**
     * True while smoothing is on; move then halves the player's acceleration whenever a steering
     * key is held.
     */
    private static boolean steerEnabled = false;
    /**
     * Window in milliseconds after the last brake during which smoothing stays on.
     */
    private static int steerTimeoutMs = 3000;
    /**
     * 0 turns on automatic upshifts in updateGear; downshifts happen either way.
     */
    static int manualGearbox;
    /**
     * Set when the rival AI caps its speed below its current speed; drawRival then draws the brake
     * light frame.
     */
    private boolean brakeLightsOn;
    /**
     * Rival sprite id and palette for SpriteCache; the body frame index itself depends on the view
     * angle.
     */
    public int bodySpriteId;
    public int wheelFrame;
    public int paletteVariant;
    public String label;
    public static int lastSegment;
    public static int lastLateral;
    public static int lastSegOffset;
    public static int lastLap;
    private static int quarterUnit = GameCanvas.UNIT / 4;
    private static int halfUnit = GameCanvas.UNIT / 2;
    /**
     * Rows of five values per raceType, read through tier(index). Entry 0 is a fixed-point share
     * of the race that shifts the rival field slots. Entries 3 and 4 set how hard a rival behind
     * its goal is pushed per segment. Entries 1 and 2 set how hard one ahead of its goal is held
     * back, and entry 2 also sets the clamp on that.
     */
    private static int[] tierTable = {0, 80, 10, 120, 10, quarterUnit, 80, 10, 100, 10, halfUnit, 80, 10, 60, 10};
    /**
     * Grip bounds as angles. gripRanges holds 5, 8 and 10 times their span, one per difficulty, as
     * divisors for the rival corner cap cut; a rival at minGrip with the first range loses a fifth
     * of its cap.
     */
    static final int maxGrip = 36 * GameCanvas.FULL_ANGLE / 360;
    private static int minGrip = 21 * GameCanvas.FULL_ANGLE / 360;
    static final int[] gripRanges = {(maxGrip - minGrip) * 5, maxGrip - minGrip << 3,
            (maxGrip - minGrip) * 10};
    /**
     * Brake deceleration bounds and per-difficulty ranges, built in the static block the same way
     * as the grip values.
     */
    static final int maxBrakeDecel;
    private static int minBrakeDecel;
    static final int[] brakeDecelRanges;
    /**
     * Rival pacing. While the player is below pacingSpeed no pinning happens; above it, a pinned
     * rival runs pacingGap slower or faster than the player.
     */
    private static int pacingSpeed;
    private static int pacingGap;
    /**
     * Row of tierTable used for rival pacing.
     */
    static int raceType;
    /**
     * Rival pacing state, see the switch in update: 0 watching, 1 pinned slower, 2 pinned faster,
     * 3 waiting for the cars to separate.
     */
    private int aiState;
    /**
     * Offset in pair slots between the player's place in the field and its expected slot, adjusted
     * each update.
     */
    private int aiCounter;
    /**
     * Number of rival pairs (racers / 2) and the number of segments between pair slots (60 /
     * pairCount).
     */
    private static int pairCount;
    private static int pairSpacing;
    /**
     * Whether this rival is running wide through the current curve.
     */
    private boolean runningWide = false;
    /**
     * Corner drag factors in fixed point, set by applyCornerDrag. brakeLimit bounds speed,
     * accelDamp scales the player's acceleration and slipDistanceFactor scales the player's travel
     * distance.
     */
    private static int brakeLimit;
    private static int accelDamp;
    private static int slipDistanceFactor;

    static {
        // The brake bounds are shifted left by 12 into fixed point. The ranges use the span
        // converted back to an integer, in the same 5, 8 and 10 multiples as gripRanges.
        maxBrakeDecel = 35 << 12;
        minBrakeDecel = 19 << 12;
        brakeDecelRanges = new int[]{GameCanvas.toInt(maxBrakeDecel - minBrakeDecel) * 5, GameCanvas.toInt(maxBrakeDecel - minBrakeDecel) << 3,
                GameCanvas.toInt(maxBrakeDecel - minBrakeDecel) * 10};
        pacingSpeed = (100 << 12) * 10 / 36;
        pacingGap = 2275;
    }

    /**
     * Lateral overlap test without doubling this car's half widths.
     */
    private boolean overlapsLaterally(Racer other, int leftReach, int rightReach) {
        return checkLateralOverlap(other, leftReach, rightReach, false);
    }

    /**
     * True when the cars overlap sideways. Equal positions count, and so does a swap of sides
     * since the last frame, which catches cars that passed through each other in one step.
     * Otherwise this car's half width (carExtents[5], doubled when relaxed) must reach into the
     * other car's reach. Example: pos 100, other 0, leftHalf 60 and rightReach 50 give 40 < 50, an
     * overlap.
     */
    private boolean checkLateralOverlap(Racer other, int leftReach, int rightReach, boolean relaxed) {
        int leftHalf = carExtents[5];
        int rightHalf = carExtents[5];
        if (relaxed) {
            leftHalf <<= 1;
            rightHalf <<= 1;
        }
        int pos = lateralPos;
        int otherPos = other.lateralPos;
        if (pos == otherPos) {
            return true;
        } else if (pos > otherPos && (
                this.prevLateralPos < other.prevLateralPos || pos - leftHalf < otherPos + rightReach)) {
            return true;
        } else
            return pos < otherPos && (
                    this.prevLateralPos > other.prevLateralPos || pos + rightHalf > otherPos - leftReach);
    }

    /**
     * Checks contact with other and, unless relaxed, separates the cars and applies hit effects;
     * returns true on contact. gap is this car's lead over the other, positive when ahead. The
     * four cases below split on whether this car was ahead or behind last frame, and on whether
     * the contact is side by side or nose to tail.
     */
    private boolean resolveCollision(Racer other, boolean relaxed) {
        // Only an active car other than this one is tested. A crashed rival is skipped, but a
        // crashed player still takes contacts.
        if (this != other && active && (!crashed || kind == 0)) {
            int side = trackSide();
            int otherSide = other.trackSide();
            // On a split track, a car on a branch only meets cars on the same branch; a car on the
            // main road (side 0) is still tested.
            if (side != 0 && side != otherSide) {
                return false;
            }
            // A height difference over 100 means one car passes over the other in a jump.
            if (Math.abs(heightAboveRoad - other.heightAboveRoad) > 100) {
                return false;
            }
            int halfLeft = carExtents[5];
            int halfRight = carExtents[5];
            int length = carExtents[11];
            int otherLeft = other.carExtents[5];
            int otherRight = other.carExtents[5];
            int otherLength = other.carExtents[11];
            int pos = lateralPos;
            int otherPos = other.lateralPos;
            int gap = segmentDistance(segment, segOffset, other.segment, other.segOffset);
            int prevGap = segmentDistance(prevSegment, prevSegOffset, other.prevSegment, other.prevSegOffset);
            // A gap change of more than half a lap between frames comes from the short-way measure
            // flipping across the far side of the track, not from real motion, so no contact is
            // checked.
            if (Math.abs(gap - prevGap) >> 10 > Game.trackLength >> 1) {
                return false;
            }
            // Relaxed mode is the rival look-ahead. It only considers a car up to 5120 units (five
            // segments) ahead and reports overlap with doubled half widths, without moving
            // anything.
            if (relaxed && (gap > 0 || gap < -5120)) {
                return false;
            }
            if (relaxed && gap <= 0) {
                return checkLateralOverlap(other, otherLeft, otherRight, relaxed);
            }
            // Closing speed, used by the hit effects to size the speed changes.
            int impact = Math.abs(other.speed - speed);
            int otherHeading = other.offset;
            // corners of the other car relative to its position
            int flY;
            int frY;
            int flX;
            int frX;
            int rlY;
            int rrY;
            int rlX;
            int rrX;
            int leftReach;
            int rightReach;
            int depth;
            int boxLeft;
            int boxHeight;
            int boxWidth;
            // The player car's outline is its four corners rotated by its offset angle, relative
            // to its position, with y along the track and x across it. leftReach and rightReach
            // are its widest extents to each side, and depth is its longest forward span. A rival
            // is an unrotated box with no depth.
            if (other.kind == 0) {
                int cos = GameCanvas.cos(otherHeading);
                int sin = GameCanvas.cos(otherHeading - GameCanvas.QUARTER_ANGLE);
                int front = otherLength * cos;
                int halfLengthSin = (otherLength >> 1) * sin;
                flY = GameCanvas.toInt(front + otherLeft * sin);
                frY = GameCanvas.toInt(front - otherRight * sin);
                flX = GameCanvas.toInt(halfLengthSin - otherLeft * cos);
                frX = GameCanvas.toInt(halfLengthSin + otherRight * cos);
                rlY = GameCanvas.toInt(otherLeft * sin);
                rrY = GameCanvas.toInt(-otherRight * sin);
                rlX = GameCanvas.toInt(-halfLengthSin - otherLeft * cos);
                rrX = GameCanvas.toInt(-halfLengthSin + otherRight * cos);
                int spanA = flY - rrY;
                int spanB = frY - rlY;
                leftReach = -(flX < rlX ? flX : rlX);
                rightReach = frX > rrX ? frX : rrX;
                depth = spanA > spanB ? spanA : spanB;
                boxLeft = -halfLeft;
                boxHeight = length;
                boxWidth = halfLeft + halfRight;
            } else {
                flY = 0;
                frY = 0;
                flX = -GameCanvas.toInt(otherLeft);
                frX = GameCanvas.toInt(otherRight);
                rlY = 0;
                rrY = 0;
                rlX = -GameCanvas.toInt(otherLeft);
                rrX = GameCanvas.toInt(otherRight);
                leftReach = -(flX < rlX ? flX : rlX);
                rightReach = frX > rrX ? frX : rrX;
                depth = 0;
                boxLeft = -halfLeft;
                boxHeight = length;
                boxWidth = halfLeft + halfRight;
            }
            // Lateral gap from this car to the other, added to the corner x values to put the
            // outline in this car's frame.
            int dx = otherPos - pos;
            // Case 1: this car was level with or ahead of the other and stays within its forward
            // span, so the cars are side by side and are pushed apart sideways about their
            // midpoint.
            if (prevGap >= 0 && prevGap - depth < 0 && gap - depth < 0) {
                if (overlapsLaterally(other, leftReach, rightReach)) {
                    if (!relaxed) {
                        // If this car was on the lower side last frame, it goes to mid - halfRight
                        // and the other to mid + leftReach. The outline edges facing this car are
                        // tested against its box first, and no intersection means no contact.
                        if (prevLateralPos < other.prevLateralPos) {
                            int x0 = dx + flX;
                            int y0 = -gap + flY;
                            if (GameCanvas.segmentsIntersect(x0, y0, dx + rlX, -gap + rlY, boxLeft, length, boxWidth, boxHeight) == 0
                                    && GameCanvas.segmentsIntersect(x0, y0, dx + frX, -gap + frY, boxLeft, length, boxWidth, boxHeight) == 0) {
                                return false;
                            }
                            int mid = (otherPos + pos) / 2;
                            this.lateralPos = mid - halfRight;
                            other.lateralPos = mid + leftReach;
                            // When a rival hits the player, the player gets the left-hand flag
                            // from sideHitFlags[2][0] (64) and the rival the other. In all other
                            // cases both get sideHitFlags[2][1].
                            if (other.kind == 0 && this.kind == 1) {
                                other.applyHitEffect(sideHitFlags[2][0], impact);
                                applyHitEffect(sideHitFlags[2][1], impact);
                            } else {
                                other.applyHitEffect(sideHitFlags[2][1], impact);
                                applyHitEffect(sideHitFlags[2][1], impact);
                            }
                        } else {
                            int x0 = dx + frX;
                            int y0 = -gap + frY;
                            if (GameCanvas.segmentsIntersect(x0, y0, dx + rrX, -gap + rrY, boxLeft, length, boxWidth, boxHeight) == 0
                                    && GameCanvas.segmentsIntersect(x0, y0, dx + flX, -gap + flY, boxLeft, length, boxWidth, boxHeight) == 0) {
                                return false;
                            }
                            int mid = (otherPos + this.lateralPos) / 2;
                            this.lateralPos = mid + halfLeft;
                            other.lateralPos = mid - rightReach;
                            if (other.kind == 0 && this.kind == 1) {
                                other.applyHitEffect(sideHitFlags[0][0], impact);
                                applyHitEffect(sideHitFlags[0][1], impact);
                            } else {
                                other.applyHitEffect(sideHitFlags[0][1], impact);
                                applyHitEffect(sideHitFlags[0][1], impact);
                            }
                        }
                    }
                    return true;
                }
            } else if (prevGap >= 0 && gap - depth < 0 && overlapsLaterally(other, leftReach, rightReach)) {
                if (!relaxed) {
                    int x0 = dx + frX;
                    int y0 = -gap + frY;
                    int x1 = dx + rrX;
                    int y1 = -gap + rrY;
                    int x2 = dx + flX;
                    int y2 = -gap + flY;
                    if (GameCanvas.segmentsIntersect(x0, y0, x1, y1, boxLeft, length, boxWidth, boxHeight) == 0
                            && GameCanvas.segmentsIntersect(x0, y0, x2, y2, boxLeft, length, boxWidth, boxHeight) == 0
                            && GameCanvas.segmentsIntersect(x2, y2, dx + rlX, -gap + rlY, boxLeft, length, boxWidth, boxHeight) == 0) {
                        return false;
                    }
                    advance(depth - gap - (gap >> 1));
                    other.moveAlong(other.segment, -(gap >> 1), false);
                    other.applyHitEffect(1, impact);
                    applyHitEffect(8, impact);
                }
                return true;
            }
            // Case 3: this car was behind by less than its own length and still is, so the cars
            // are side by side and are separated sideways as in case 1.
            if (prevGap <= 0 && prevGap > -length && gap > -length) {
                if (overlapsLaterally(other, leftReach, rightReach)) {
                    if (!relaxed) {
                        if (prevLateralPos < other.prevLateralPos) {
                            int x0 = dx + rlX;
                            int y0 = -gap + rlY;
                            if (GameCanvas.segmentsIntersect(x0, y0, dx + flX, -gap + flY, boxLeft, length, boxWidth, boxHeight) == 0
                                    && GameCanvas.segmentsIntersect(x0, y0, dx + rrX, -gap + rrY, boxLeft, length, boxWidth, boxHeight) == 0) {
                                return false;
                            }
                            int mid = (otherPos + this.lateralPos) / 2;
                            this.lateralPos = mid - halfRight;
                            other.lateralPos = mid + leftReach;
                            if (other.kind == 0 && this.kind == 1) {
                                other.applyHitEffect(sideHitFlags[2][0], impact);
                                applyHitEffect(sideHitFlags[2][1], impact);
                            } else {
                                other.applyHitEffect(sideHitFlags[2][1], impact);
                                applyHitEffect(sideHitFlags[2][1], impact);
                            }
                        } else {
                            int x0 = dx + rrX;
                            int y0 = -gap + rrY;
                            if (GameCanvas.segmentsIntersect(x0, y0, dx + frX, -gap + frY, boxLeft, length, boxWidth, boxHeight) == 0
                                    && GameCanvas.segmentsIntersect(x0, y0, dx + rlX, -gap + rlY, boxLeft, length, boxWidth, boxHeight) == 0) {
                                return false;
                            }
                            int mid = (otherPos + this.lateralPos) / 2;
                            this.lateralPos = mid + halfLeft;
                            other.lateralPos = mid - rightReach;
                            other.applyHitEffect(sideHitFlags[0][0], impact);
                            applyHitEffect(sideHitFlags[0][1], impact);
                        }
                    }
                    return true;
                }
            } else if (prevGap <= 0 && gap > -length && overlapsLaterally(other, leftReach, rightReach)) {
                if (!relaxed) {
                    int x0 = dx + rrX;
                    int y0 = -gap + rrY;
                    int x1 = dx + frX;
                    int y1 = -gap + frY;
                    int x2 = dx + rlX;
                    int y2 = -gap + rlY;
                    if (GameCanvas.segmentsIntersect(x0, y0, x1, y1, boxLeft, length, boxWidth, boxHeight) == 0
                            && GameCanvas.segmentsIntersect(x0, y0, x2, y2, boxLeft, length, boxWidth, boxHeight) == 0
                            && GameCanvas.segmentsIntersect(x2, y2, dx + flX, -gap + flY, boxLeft, length, boxWidth, boxHeight) == 0) {
                        return false;
                    }
                    advance(gap + (gap >> 1) - depth);
                    other.moveAlong(other.segment, gap >> 1, false);
                    other.applyHitEffect(8, impact);
                    applyHitEffect(1, impact);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies the effect of one hit. Flags are tested in a fixed order (0x20, 1, 2, 4, 8, 0x40,
     * 0x80, 0x100, 0x200) and only the first one set is used. 0x10 is tested on its own afterwards
     * and turns the hit into a crash. Nothing happens once the car has crashed, and the shakes and
     * hit animations are player-only.
     */
    private void applyHitEffect(int flags, int impact) {
        if (crashed)
            return;
        else {
            this.collided = true;
            crashed = false;
            if ((flags & 0x20) != 0) {
                if (kind == 0)
                    Game.startShake(1000, 1, 0, 4);

                // A strong hit takes a quarter of speed, but only above 11377.
                if (speed > 11377) {
                    speed -= speed >> 2;
                }
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 1) != 0) {
                if (kind == 0)
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                if (speed > 11377 && speed > impact >> 2) {
                    speed -= impact >> 2;
                }
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 2) != 0) {
                if (kind == 0) {
                    startHitEffect(0, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = wallKickAngle();
                    steer += kick;
                    offset += kick >> 1;
                }
                bounce = 20;
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 4) != 0) {
                if (kind == 0) {
                    startHitEffect(1, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = -wallKickAngle();
                    steer += kick;
                    offset += kick >> 1;
                }
                bounce = -20;
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 8) != 0) {
                // rear-ended: takes over most of the impact speed
                recoveryTimer = Tuning.hitRecovery;
                speed += impact - (impact >> 2);
            } else if ((flags & 0x40) != 0) {
                if (kind == 0) {
                    startHitEffect(0, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = wallKickAngle();
                    steer = kick;
                    offset = kick >> 1;
                }
                if (speed > (50 << 12) * 10 / 36) {
                    speed -= speed / 10;
                }
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 0x80) != 0) {
                if (kind == 0) {
                    startHitEffect(1, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = -wallKickAngle();
                    steer = kick;
                    offset = kick >> 1;
                }
                if (speed > (50 << 12) * 10 / 36) {
                    speed -= speed / 10;
                }
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 0x100) != 0) {
                if (kind == 0) {
                    startHitEffect(0, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = wallKickAngle();
                    steer = kick;
                    offset = kick >> 1;
                }
                if (speed > (50 << 12) * 10 / 36) {
                    speed -= speed / 6;
                }
                recoveryTimer = Tuning.hitRecovery;
            } else if ((flags & 0x200) != 0) {
                if (kind == 0) {
                    startHitEffect(1, Tuning.hitRecovery >> 1, false, 8);
                    Game.startShake(Game.bumpShakeTime, 1, 0, 2);

                    int kick = -wallKickAngle();
                    steer = kick;
                    offset = kick >> 1;
                }
                if (speed > (50 << 12) * 10 / 36) {
                    speed -= speed / 6;
                }
                recoveryTimer = Tuning.hitRecovery;
            }
            if ((flags & 0x10) != 0) {
                // head-on wall hit: the car crashes
                crashedLeft = (this.lateralPos < 0);
                crashed = true;
                recoveryTimer = Tuning.crashRecovery;
                this.mode = 1;
                if (kind == 0) {
                    Game.startShake(4096, 0, 2, 4);
                }
            }
        }
    }

    /**
     * Projects the car to screen coordinates for the given view slot and stores them in screenX,
     * screenY, groundScreenY (the ground point under the car) and screenScale. Returns false when
     * the car is at or behind the camera plane; the caller then skips it.
     */
    final boolean projectToScreen(int slot) {
        int depth;
        int lateral;
        // For the player, except in scene stack states 44 and 45, the car point comes from
        // Game.projectSegments. It is placed at a fixed depth (camera distance plus extra) at the
        // angle seen from the camera, so the slot's sideways values are not used.
        if (kind == 0 && (Game.getViewMode() != 2 || Game.getViewMode() == 2) && Game.peekStack(Game.sceneStackDepth) != 44
                && Game.peekStack(Game.sceneStackDepth) != 45) {
            Game.projectSegments(lateralPos, segOffset, segment, Game.cameraSegment);
            int dx = Game.outputX - Game.cameraLateral;
            int dz = Game.outputY - Game.cameraSegOffset;
            int angle = GameCanvas.atan2(dz, dx) - (Game.cameraYaw + Game.cameraYawOffset);
            depth = Game.cameraDistance + Game.extraCameraDistance;
            if (depth <= 0) return false;
            lateral = GameCanvas.toInt(GameCanvas.cos(angle - GameCanvas.QUARTER_ANGLE) * depth);
        } else {
            // Rivals use the slot's precomputed segment values, interpolated by segOffset. The
            // depth is rounded up to an even number, so 7 becomes 8 and 8 stays 8. A depth of 0 or
            // less means the car is at or behind the camera.
            if ((depth = GameCanvas.toInt(Game.segmentDz[slot] * segOffset) + Game.segmentDepthZ[slot] + 1 >> 1 << 1) <= 0)
                return false;
            lateral = GameCanvas.toInt(Game.segmentDx[slot] * segOffset) + lateralPos + Game.segmentX[slot];
        }
        int height = GameCanvas.toInt(Game.segmentDy[slot] * segOffset) + Game.segmentY[slot];
        // Perspective divide: screen offsets scale with focalLength / depth. An airborne car is
        // drawn at road height plus heightAboveRoad, while groundY keeps the shadow on the road.
        int sx = Game.centerX + lateral * Game.focalLength / depth;
        int groundY = Game.centerY - height * Game.focalLength / depth;
        int carY;
        if (heightAboveRoad == 0) {
            carY = groundY;
        } else {
            int lifted = height + heightAboveRoad;
            carY = Game.centerY - lifted * Game.focalLength / depth;
        }
        // Past the near distance the depth is first reduced by 40: with near 200, depth 230
        // becomes 190 and gets UNIT, and depth 300 becomes 260 and gets (450 << 12) / 260.
        int near = Game.cameraDistance;
        int scale;
        if (depth > near) {
            depth -= 40;
            if (depth < near) {
                scale = GameCanvas.UNIT;
            } else {
                scale = (450 << 12) / depth;
            }
        } else {
            scale = (450 << 12) / depth;
        }
        screenX = sx;
        screenY = carY;
        groundScreenY = groundY;
        screenScale = scale;
        return true;
    }

    final void draw() {
        // A racer of kind -1 draws nothing.
        switch (kind) {
            case 0:
                this.drawPlayer();
                return;
            case 1:
                this.drawRival();
                return;
            default:
                return;
        }
    }

    private void drawPlayer() {
        // In the launch event (type 7), the car is drawn with its steer frame and trail animation
        // plus sparks only.
        if (Game.getRaceEventType(Game.currentIndex) == 7) {
            drawCar(screenX, screenY, 4 + steerAngle, 6 - Math.abs(steerAngle));
            drawTrails(1, 0);
            return;
        }
        // Other view modes draw no player here.
        if (Game.getViewMode() == 0 || Game.getViewMode() == 2) {
            int x = screenX;
            int y = screenY;
            if (sparkTimer > 0)
                playAnimation(Game.sprites[0], 0, x, y, Tuning.sparkAnimTime - sparkTimer, Tuning.sparkAnimTime);

            // Skid marks appear only on the ground, while brake skidding or sliding, and while
            // moving.
            if (heightAboveRoad == 0
                    && (brakeSkidTimer > 0 || slideDir != 0)
                    && speed > 0
            ) {
                drawTrails(2, 0);
            }

            int drawY = y;
            int angle = steerAngle;
            int frame = angle + 4;
            // A direct jump between frames 1 and -1 is shown as the straight frame. steerAngle
            // itself is reset to 0, so the next updateSteerAngle steps from 0.
            if (steerAngle == 1 && prevSteerAngle == -1 || steerAngle == -1 && prevSteerAngle == 1) {
                steerAngle = 0;
                frame = 4;
                angle = 0;
            }
            // Trail animation index: 6 when straight, down to 2 at full lock. Car image 47 at full
            // lock while sliding uses 7 when steering toward the slide and 8 when steering away
            // from it.
            int trailType = 6 - Math.abs(angle);
            if (Game.playerCarImageId == 47 && slideDir != 0 && Math.abs(steerAngle) == 4) {
                if ((steerDir < 0 && slideDir == -1) || (steerDir > 0 && slideDir == 1)) {
                    trailType = 7;
                } else if ((steerDir < 0 && slideDir == 1) || (steerDir > 0 && slideDir == -1)) {
                    trailType = 8;
                }
            }

            drawCar(x, drawY, frame, trailType);

            // Smoke after an automatic downshift, unless crashed.
            if (this.shiftedDown && !crashed) {
                this.drawTrails(4, 0);
            }

            // The hit animation is placed at anchor point 0 or 1 of the current steer frame. The
            // anchor is scaled only when isScaled says the sprite is drawn at a non-unit scale.
            if (hitEffect >= 0) {
                int anim = 4 + steerAngle;
                int point = hitEffect == 0 ? 0 : 1;
                if (isScaled()) {
                    int ax = spriteSheet.anchorX(anim, point);
                    int ay = spriteSheet.anchorY(anim, point);
                    x += GameCanvas.toInt(ax * screenScale);
                    drawY += GameCanvas.toInt(ay * screenScale);
                } else {
                    x += spriteSheet.anchorX(anim, point);
                    drawY += spriteSheet.anchorY(anim, point);
                }
            }

            if (hitEffect >= 0) {
                playAnimation(hitEffectSprite, hitEffect, x, drawY, hitEffectElapsed, hitEffectDuration);
            }
        }
    }

    /**
     * Draws a rival that has not crashed: shadow, body in its palette, optional brake lights, then
     * its race position number.
     */
    private void drawRival() {
        if (!crashed) {
            int shadowIndex;
            int bodyIndex;
            int brakeLightIndex;
            int facing;

            // Up close in view mode 0, the rival sprite choice depends on the angle to its next
            // segment and on its lateral gap to the player. A view row below 0 hides the car.
            if (this.screenScale >= Tuning.rivalDetailScale && Game.getViewMode() == 0) {
                if (this.viewRow < 0) {
                    return;
                }
                int angle = Game.rowAngles[viewRow] - Game.cameraYaw - Game.cameraYawOffset;
                int dx = lateralPos - Game.playerCar.lateralPos;
                if (Math.abs(angle) < Tuning.rivalFacingAngle) {
                    // The side-on sprite is used only when the lateral gap is at least 50 + 10 *
                    // viewRow. Otherwise the car is shown straight on.
                    if (Math.abs(dx) >= 50 + viewRow * 10) {
                        shadowIndex = 1;
                        bodyIndex = 1;
                        brakeLightIndex = 24;
                        facing = dx < 0 ? 1 : 0;
                    } else {
                        shadowIndex = 4;
                        bodyIndex = 4;
                        brakeLightIndex = 27;
                        facing = 0;
                    }
                } else {
                    shadowIndex = 1;
                    bodyIndex = 1;
                    brakeLightIndex = 24;
                    facing = angle < 0 ? 1 : 0;
                }
            } else {
                shadowIndex = 4;
                bodyIndex = 4;
                brakeLightIndex = 27;
                facing = 0;
            }

            // The shadow from sprite 60 goes at the ground point, and the body and brake lights at
            // the raised point. The body's palette is reset after drawing so later sprites are
            // unaffected.
            SpriteCache.drawFrame(60, shadowIndex, this.screenScale,
                    this.screenX, this.groundScreenY, facing != 0 ? 1 : 0);
            SpriteCache.setDrawPalette(this.paletteVariant);
            SpriteCache.drawFrame(this.bodySpriteId, bodyIndex, this.screenScale,
                    this.screenX, this.screenY, facing != 0 ? 1 : 0);
            if (brakeLightsOn) {
                SpriteCache.drawFrame(this.bodySpriteId, brakeLightIndex, this.screenScale,
                        this.screenX, this.screenY, facing != 0 ? 1 : 0);
            }
            SpriteCache.reset();

            // The position number appears only outside autoSteer, and only for rivals from two
            // places ahead of the player up to level with it.
            if (!Game.autoSteer) {
                if (rank - Game.playerCar.rank < -2 || rank > Game.playerCar.rank)
                    return;

                // position number above the car
                int position = rank;
                // The glyph frame index is the rank. It is centred on the car and placed above the
                // body's top, taken from SpriteCache metric 1 at the current scale.
                int glyphWidth = Game.sprites[24].getFrameWidth(position + 0);
                int glyphHeight = Game.sprites[24].getFrameHeight(0);
                int top = screenY - SpriteCache.getMetric(bodySpriteId, bodyIndex, 1, screenScale) - glyphHeight;
                Game.drawAndMeasureFrame(Game.sprites[24], 0, position, screenX - (glyphWidth >> 1), top);
            }
        }
    }

    /**
     * Draws the frame of anim that matches elapsed out of total, and returns true once past the
     * last frame. With 6 frames and total 300, elapsed 120 draws frame 2, while elapsed 400 draws
     * frame 5 and returns true.
     */
    private static boolean playAnimation(Sprite sprite, int anim, int x, int y, int elapsed, int total) {
        boolean done = false;

        int numFrames = sprite.getFrameCount(anim);
        int frameIndex = elapsed * numFrames / total;

        if (frameIndex > numFrames - 1) {
            frameIndex = numFrames - 1;
            done = true;
        }
        sprite.drawAnimFrame(GameCanvas.graphics, anim, frameIndex, x, y, 0, 0, 0);
        return done;
    }

    /**
     * Draws shadow, body, trail overlay and, in braking mode 1, the brake overlay, all skipped
     * once crashed. The trail's frame alternates between 0 and 1 with GameCanvas.frameCounter so
     * it flickers.
     */
    private void drawCar(int x, int y, int animFrame, int trailType) {
        if (!this.crashed) {
            int lights = GameCanvas.frameCounter & 1;
            // The flicker stops at frame 0 when stopped outside the launch event, or in the launch
            // event when there is no power or the goal is reached.
            if (speed == 0 && Game.getRaceEventType(Game.currentIndex) != 7
                    || (Game.launchPower == 0 || Game.launchProgress == Game.launchGoal)
                    && Game.getRaceEventType(Game.currentIndex) == 7) {
                lights = 0;
            }
            int flip = (steerAngle >= 0) ? 0 : 1;

            Game.sprites[60].drawFrame(GameCanvas.graphics, animFrame + 0, x, groundScreenY, 0, 0, 0);
            spriteSheet.drawFrame(GameCanvas.graphics, animFrame, x, y, 0, 0, 0);

            if (trailType >= 0) {
                spriteSheet.drawAnimFrame(GameCanvas.graphics, trailType, lights, x, y, flip, 0, 0);
            }
            if (mode == 1) {
                // Brake overlay frames come in blocks of 32 per colour, starting at frame 23 of
                // the block, plus the steer frame.
                int brakeFrame = 32 * Game.playerCarColorIndex + 23;
                spriteSheet.drawFrame(GameCanvas.graphics, brakeFrame + animFrame, x, y, 0, 0, 0);
            }
        }
    }

    /**
     * Empties the shared spark pool and restarts spawning at slot 0.
     */
    static void resetSparks() {
        for (int i = 0; i < 4; i++) {
            sparkLife[i] = 0;
        }
        sparkSpawnTimer = 0;
        sparkIndex = 0;
    }

    /**
     * Ages the four pooled sparks by timeStep. While moving, spawns one every sparkInterval into the next
     * slot of the ring, overwriting the oldest. frame is not read.
     */
    private void updateSparks(int timeStep, int frame, boolean moving) {
        // Every spark ages on each call, whether the car is moving or not.
        for (int i = 0; i < 4; i++) {
            if (sparkLife[i] > 0) {
                sparkLife[i] -= timeStep;
            }
        }
        if (moving) {
            if (sparkSpawnTimer > 0) {
                sparkSpawnTimer -= timeStep;
            }
            if (sparkSpawnTimer <= 0) {
                // Sliding gives new sparks a different lifetime.
                int life = Tuning.sparkLifetime;
                if (slideDir != 0) {
                    life = Tuning.slideSparkLifetime;
                }
                sparkLife[sparkIndex] = life;
                sparkMaxLife[sparkIndex] = life;
                sparkSpawnTimer = Tuning.sparkInterval;
                sparkX[sparkIndex] = this.screenX + GameCanvas.random(-1, 2);
                sparkY[sparkIndex] = this.screenY;
                sparkIndex = (sparkIndex + 1) % 4;
            }
        }
    }

    /**
     * Draws sparks, smoke and skid marks for the player, chosen by mask, each at anchor points of
     * the current steer frame and shifted vertically by cy. The surface under the car picks the
     * spark and skid colours from Game.surfaceParams.
     */
    private void drawTrails(int mask, int cy) {
        // mask: bit0 = sparks, bit1 = skid marks, bit2 = smoke
        int pointIndex = 0;
        int lastX = 0;
        int lastY = 0;
        // Drift direction, 20 units long, at the steer angle; each spark moves along it in
        // proportion to its age.
        int driftX = -GameCanvas.toInt(GameCanvas.cos(GameCanvas.QUARTER_ANGLE - this.steer) * 20);
        int driftY = GameCanvas.toInt(GameCanvas.cos(this.steer) * 20);
        // Each segment has two entries in customCellWidths; the odd entry is the road surface id.
        // When the car is over the edge, the edge's surface (parameter 10) is used instead.
        int surface = Game.segmentSurfacePairs[(this.segment << 1) + 1];
        if (this.edgeState != 0 && this.edgeState != 3)
            surface = Game.edgeSurfaceParam(this.edgeSide, this.segment, 10);
        // Spark pass. Point 0 is used only for turned frames, taking trailPoints[0] when turned
        // one way and trailPoints[1] the other; index 1 is never drawn, and later indices always
        // are. Each live spark is drawn once per point.
        while (pointIndex < Tuning.trailPoints.length) {
            pointIndex++;
            if ((mask & 1) != 0) {
                int anim = 4 + steerAngle;
                int point = -1;
                int index = pointIndex - 1;
                if (index <= 1) {
                    if (index == 0) {
                        if (anim < 4) {
                            point = Tuning.trailPoints[0];
                        } else if (anim > 4) {
                            point = Tuning.trailPoints[1];
                        }
                    }
                } else {
                    point = Tuning.trailPoints[index];
                }
                if (point >= 0) {
                    int ox;
                    int oy;
                    if (this.isScaled()) {
                        int ax = spriteSheet.anchorX(anim, point);
                        int ay = spriteSheet.anchorY(anim, point);
                        ox = GameCanvas.toInt(ax * this.screenScale);
                        oy = cy + GameCanvas.toInt(ay * this.screenScale);
                    } else {
                        ox = spriteSheet.anchorX(anim, point);
                        oy = cy + spriteSheet.anchorY(anim, point);
                    }
                    for (int k = 0; k < 4; k++) {
                        if (sparkLife[k] > 0) {
                            int color = Game.surfaceParams[surface][2];
                            // Age fraction from 0 to UNIT. With a starting life of 400 and 100
                            // left it is (300 << 12) / 400 = 3072, three quarters of the way
                            // through the scale change and drift.
                            int progress = ((sparkMaxLife[k] - sparkLife[k]) << 12) / sparkMaxLife[k];
                            int scale = Tuning.sparkScaleStart + GameCanvas.toInt((Tuning.sparkScaleEnd - Tuning.sparkScaleStart) * progress);
                            int dx = GameCanvas.toInt(driftX * progress);
                            int dy = GameCanvas.toInt(driftY * progress);
                            SpriteCache.drawFrame(58, color, scale, sparkX[k] + ox + dx, sparkY[k] + oy + dy, 0);
                        }
                    }
                }
            }
        }

        // Smoke pass (mask 4, not under autoSteer) at anchors 6 and 7. An anchor at the same
        // offset as the last drawn one is skipped, and the first is skipped if it sits at offset
        // (0, 0). The frame grows with the turn and has a random part.
        int side = 0;
        while (side < 2) {
            side++;
            if (!Game.autoSteer && (mask & 4) != 0) {
                int anim = 4 + steerAngle;
                int ox;
                int oy;
                if (this.isScaled()) {
                    int ax = spriteSheet.anchorX(anim, side == 2 ? 7 : 6);
                    int ay = spriteSheet.anchorY(anim, side == 2 ? 7 : 6);
                    ox = GameCanvas.toInt(ax * this.screenScale);
                    oy = cy + GameCanvas.toInt(ay * this.screenScale);
                } else {
                    ox = spriteSheet.anchorX(anim, side == 2 ? 7 : 6);
                    oy = cy + spriteSheet.anchorY(anim, side == 2 ? 7 : 6);
                }

                if (ox == lastX && oy == lastY)
                    continue;

                lastX = ox;
                lastY = oy;
                int frame = (Math.abs(steerAngle) << 1) + GameCanvas.random(0, 2);
                effectSprite.drawFrame(GameCanvas.graphics, frame,
                        this.screenX + ox, this.screenY + oy, steerAngle < 0 ? 1 : 0, 0, 0);
            }
        }

        int wheel = 0;
        if (!Game.autoSteer) {
            while (wheel < 2) {
                wheel++;
                if ((mask & 2) != 0) {
                    int anim = 4 + steerAngle;
                    int ox;
                    int oy;
                    if (isScaled()) {
                        int ax = spriteSheet.anchorX(anim, wheel == 2 ? 5 : 4);
                        int ay = spriteSheet.anchorY(anim, wheel == 2 ? 5 : 4);
                        ox = GameCanvas.toInt(ax * screenScale);
                        oy = cy + GameCanvas.toInt(ay * screenScale);
                    } else {
                        ox = spriteSheet.anchorX(anim, wheel == 2 ? 5 : 4);
                        oy = cy + spriteSheet.anchorY(anim, wheel == 2 ? 5 : 4);
                    }
                    int angle = -this.steer;
                    // Lean of the marks: 50 times the tangent of -steer, plus half the anchor's x
                    // offset, so the marks slant with the angle.
                    int lean = 50 * GameCanvas.cos(angle - GameCanvas.QUARTER_ANGLE) / GameCanvas.cos(angle) + (ox >> 1);
                    int tx = ox;
                    int ty = oy;
                    if (slideDir != 0) {
                        if (isScaled()) {
                            int ax = spriteSheet.anchorX(anim, wheel == 2 ? 3 : 2);
                            int ay = spriteSheet.anchorY(anim, wheel == 2 ? 3 : 2);
                            tx = GameCanvas.toInt(ax * screenScale);
                            ty = GameCanvas.toInt(ay * screenScale);
                        } else {
                            tx = spriteSheet.anchorX(anim, wheel == 2 ? 3 : 2);
                            ty = spriteSheet.anchorY(anim, wheel == 2 ? 3 : 2);
                        }
                    }
                    GameCanvas.graphics.setColor(Game.surfaceParams[surface][0]);
                    int baseX = this.screenX + ox;
                    int baseY = this.screenY + oy;
                    int slideX = baseX;
                    int slideY = baseY;
                    for (int k = -6; k < 6; k++) {
                        GameCanvas.graphics.drawLine(baseX + k, baseY, baseX + k + lean, baseY + 52);
                    }
                    if (slideDir != 0) {
                        slideX = this.screenX + tx;
                        slideY = this.screenY + ty;
                    }
                    if (slideDir != 0) {
                        for (int k = -6; k < 6; k++) {
                            GameCanvas.graphics.drawLine(slideX + k, slideY, slideX + k + lean, slideY + 52);
                        }
                    }
                    GameCanvas.graphics.setColor(Game.surfaceParams[surface][1]);
                    GameCanvas.graphics.drawLine(baseX - 6, baseY, baseX - 6 + lean, baseY + 52);
                    GameCanvas.graphics.drawLine(baseX + 6, baseY, baseX + 6 + lean, baseY + 52);
                    if (slideDir != 0) {
                        GameCanvas.graphics.drawLine(slideX - 6, slideY, slideX - 6 + lean, slideY + 52);
                        GameCanvas.graphics.drawLine(slideX + 6, slideY, slideX + 6 + lean, slideY + 52);
                    }
                }
            }
        }
    }

    /**
     * True only under autoSteer when screenScale is more than UNIT / 32 away from UNIT; otherwise
     * anchors are used unscaled.
     */
    private boolean isScaled() {
        if (Game.autoSteer && (screenScale > GameCanvas.UNIT + (GameCanvas.UNIT >> 5) || screenScale < GameCanvas.UNIT - (GameCanvas.UNIT >> 5))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a hit animation when none is running or the cooldown is above 8, then sets the
     * cooldown to 8. A second start is therefore refused until clearHitEffect raises the cooldown
     * again.
     */
    private static void startHitEffect(int type, int duration, boolean repeat, int priority) {
        if (hitEffect == -1 || hitEffectCooldown > 8) {
            hitEffect = type;
            hitEffectElapsed = 0;
            hitEffectDuration = duration;
            hitEffectLoops = false;
            hitEffectCooldown = 8;
        }
    }

    /**
     * Sets hitEffect to -1 (none) and the cooldown to 100, so the next startHitEffect is accepted
     * straight away.
     */
    static void clearHitEffect() {
        hitEffect = -1;
        hitEffectElapsed = 0;
        hitEffectCooldown = 100;
    }

    /**
     * Player car; the argument only selects this constructor.
     */
    Racer(int marker) {
        kind = 0;
    }

    /**
     * A racer of kind -1, which draw ignores, until initRival makes it a rival.
     */
    Racer() {
        kind = -1;
    }

    /**
     * Last speed tier, which is the car's top speed.
     */
    public final int topSpeed() {
        return speedTiers[speedTiers.length - 1];
    }

    /**
     * Turns this racer into an active rival, loads the car model from its colour record, and reads
     * its profile percentages from Game.rivalProfiles, seven values per profile. Profiles repeat
     * every nine rivals: index 11 uses profile 2 and reads entries 16, 17, 18 and 20.
     */
    public final void initRival(int index) {
        kind = 1;
        Game.loadCarModelInto(Game.getRecordField(colorIndex, 0), this);
        active = true;

        int profile = index % 9;

        decelPercent = Game.rivalProfiles[profile * 7 + 2];
        accelPercent = Game.rivalProfiles[profile * 7 + 3];
        cornerCapPercent = Game.rivalProfiles[profile * 7 + 6];
        lineFollowPercent = Game.rivalProfiles[profile * 7 + 4];
    }

    /**
     * Spawns every racer on the grid for the current event, gives each a starting rank, and sets
     * the shared grip factors and steering state. It must run before racing, since move reads the
     * grip factors.
     */
    static void placeRacers() {
        int startLap = 0;
        Racer[] racers = Game.racers;
        int startSegment = Game.trackLength - 1;
        int startDistance = 0;
        int spacing = -512;
        // Grid centre lane: bit 0 of flagTable[0] minus bit 1, so -1, 0 or 1, times half the road
        // half width. With bit 0 set and bit 1 clear, the centre is at roadHalfWidth / 2.
        int lanes = Game.laneCount >> 1;
        int lane = -(lanes - (Game.flagTable[0] & 1)) + (lanes - (Game.flagTable[0] >> 1 & 1));
        int center = GameCanvas.toInt((lane << 12 >> 1) * Game.roadHalfWidth);
        // Cars sit either side of the centre by a quarter of the road half width, capped at 250.
        // In event type 8 the spread is half the road half width with no cap, and a single car
        // gets none.
        int spread = Game.roadHalfWidth >> 2;
        if (Game.getRaceEventType(Game.currentIndex) == 8) {
            spread = Game.roadHalfWidth >> 1;
        } else if (spread > 250) {
            spread = 250;
        }
        if (racers.length == 1)
            spread = 0;
        int leftPos = center + spread;
        int rightPos = center - spread;
        // The default grid starts at the last segment with each car 512 units behind the previous;
        // type 1 starts all cars level there. Types 2, 3, 5, 6 and 8 start level at the event's
        // start segment. Types 4 and 9 use their own start segment, and type 7 uses fixed
        // positions -500 and 500.
        switch (Game.getRaceEventType(Game.currentIndex)) {
            case 1:
                spacing = 0;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                startSegment = Game.trackEventTable[Game.getRaceTrackType(Game.currentIndex)][Game.getRaceEvent(Game.currentIndex)][6];
                spacing = 0;
                break;
            case 4:
                startSegment = Game.mode4Start;
                spacing = 0;
                break;
            case 7:
                startSegment = Game.trackEventTable[Game.getRaceTrackType(Game.currentIndex)][Game.getRaceEvent(Game.currentIndex)][6];
                spacing = 0;
                leftPos = -500;
                rightPos = 500;
                break;
            case 9:
                startLap = 1;
                startSegment = Game.rangeStart;
                spacing = 0;
                break;
            default:
                break;
        }

        // Even indices take the first side and odd indices the second. Four cars on the default
        // grid therefore alternate sides at distances 0, -512, -1024 and -1536 from the middle of
        // the start segment.
        for (int k = 0; k < racers.length; k++) {
            racers[k].spawnAt(startLap, startSegment, 512, k % 2 == 0 ? leftPos : rightPos, startDistance);
            racers[k].rank = k;
            startDistance += spacing;
        }
        // The player's racerId is the last index. Rivals with a different racerId collide with it
        // in update.
        Game.playerCar.racerId = racers.length - 1;
        Game.playerCar.mode = 0;

        // Grip factors from the track conditions, see computeFriction.
        accelGrip = computeFriction(Game.trackConditions, 15, 40, Tuning.innerGripRange);
        decelGrip = computeFriction(Game.trackConditions, 15, 40, Tuning.outerGripRange);
        topGearGrip = computeFriction(Game.trackConditions, 15, 40, Tuning.topGearGripRange);

        slideThreshold = 2000;
        steerState = 0;
        steerEnabled = false;
    }

    /**
     * Resets position and all driving state for a new race. The start distance is applied with a
     * raw move, which skips the player's wall and heading logic. The previous-frame fields are
     * copied afterwards, so the first collision and checkpoint checks see no motion.
     */
    final void spawnAt(int startLap, int startSegment, int startOffset, int lateral, int startDistance) {
        steerAngle = 0;
        steer = 0;
        offset = 0;
        lateralPos = lateral;
        prevLateralPos = lateralPos;
        bounce = 0;
        lap = startLap;
        segment = startSegment;
        segOffset = startOffset;
        moveAlong(segment, startDistance, true);
        steer = 0;
        offset = 0;
        prevLap = lap;
        prevSegOffset = segOffset;
        prevSegment = segment;
        heightAboveRoad = 0;
        verticalVel = 0;
        roadSlope = 0;
        speed = 0;
        prevSpeed = 0;
        speedDelta = 0;
        speedChange = 0;
        frameDistance = 0;
        mode = 2;
        targetSpeed = topSpeed();
        gear = 1;
        lastGear = 1;
        shiftPending = false;
        shiftedUp = false;
        collided = false;
        crashed = false;
        recoveryTimer = 0;
        slideDir = 0;
        sliding = false;
        spunOut = false;
        if (kind == 0) {
            raceTimer = 0;
            brakeSkidTimer = 0;
        }
        edgeState = 0;
        active = true;
        pendingFlag = false;
        lastSteerDir = (GameCanvas.random(0, 2) << 1) - 1;
        stuck = false;
        lapProgress = 0;
        // lapProgress is reset before findSegmentAt so that the progress restarts from the spawn
        // segment.
        lapProgress = Game.findMiniMapPoint(segment, lapProgress);
        aiState = 0;
        aiCounter = 0;
        shiftedDown = false;
        runningWide = false;
    }

    private int roadRightEdge() {
        return Game.getRoadRightEdge(segment);
    }

    /**
     * The target speed for the current gear, cut by the edge surface's drag percent when off the
     * road. Top gear on the road is scaled by topGearGrip. Every case is capped at the percent of
     * top speed given by surfaceParams[0][7].
     */
    private int gearTargetSpeed() {
        int penalty = 0;
        if (edgeState != 0 && edgeState != 3) {
            penalty = Game.edgeSurfaceParam(edgeSide, segment, 6);
        }
        // Example: a tier speed of 40000 with edge drag 25 gives 30000.
        int target = speedTiers[gear] * (100 - penalty) / 100;

        // Only on the road proper (edge state 0, not 3) is top gear scaled by topGearGrip.
        if (edgeState == 0 && gear == speedTiers.length - 1) {
            target = GameCanvas.toInt(target * topGearGrip);
        }
        int cap = topSpeed() * Game.surfaceParams[0][7] / 100;
        return Math.min(target, cap);
    }

    /**
     * Runs one frame for this car: recovery timers first, then player input and physics or the
     * rival AI, then walls and roadside objects for either kind. elapsed is the frame time in
     * milliseconds.
     */
    final void update(int elapsed) {
        // While crashed, the player loses a share min(2 * elapsed, UNIT) >> 12 of its speed each
        // frame (elapsed 50 takes 100 / 4096 of it), and its steer halves. When the timer ends it
        // stops and the crash clears. A crashed rival is brought to 0 by move.
        if (crashed) {
            if (recoveryTimer > elapsed) {
                recoveryTimer -= elapsed;
            } else {
                recoveryTimer = 0;
            }
            if (kind == 0) {
                speed += Math.min(Math.max(elapsed << 1, 0), GameCanvas.UNIT) * -speed >> 12;
                steer -= steer >> 1;
                if (recoveryTimer == 0) {
                    speed = 0;
                    targetSpeed = 0;
                    steer = 0;
                    collided = false;
                    crashed = false;
                    recoveryTimer = 0;
                    clearHitEffect();
                }
                Game.bonusSpeed = 0;
            }
        } else if (recoveryTimer > 0) {
            recoveryTimer -= elapsed;

            if (recoveryTimer <= 0) {
                collided = false;
            }

            if (kind == 0) {
                Game.bonusSpeed = 0;
            }
        }

        // The bounce shoves the car 5 units per update until it is used up.
        if (bounce != 0) {
            lateralPos += bounce > 0 ? 5 : -5;
            bounce += bounce > 0 ? -5 : 5;
        }

        if (kind == 0) {
            if (Game.getRaceEventType(Game.currentIndex) == 7) {
                // launch mini game: charge, then keep the power inside the zone
                switch (Game.launchPhase) {
                    case 0:
                        // Phase 0: the bar climbs while no key is pressed. A press, or passing
                        // barMaxN, ends it: a bar inside (barLowN, barHighN) moves to phase 1,
                        // otherwise to phase 2. Keys are cleared each frame, so a press counts
                        // once.
                        if (!GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && Game.barPosN <= Game.barMaxN) {
                            Game.barPosN += elapsed;
                        } else if (Game.barPosN < Game.barHighN && Game.barPosN > Game.barLowN) {
                            Game.launchPhase = 1;
                        } else {
                            Game.launchPhase = 2;
                        }
                        GameCanvas.clearKeys();
                        break;
                    case 1:
                        // Phase 1: holding raises power by elapsed and releasing drops it at half
                        // that rate, within 0 to launchPowerMax. Progress rises while power is
                        // inside the zone and drains at half rate outside it; reaching launchGoal
                        // moves to phase 3.
                        if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(11)) {
                            Game.launchPower -= elapsed >> 1;
                        } else {
                            Game.launchPower += elapsed;
                        }
                        if (Game.launchPower > Game.launchPowerMax) {
                            Game.launchPower = Game.launchPowerMax;
                        } else if (Game.launchPower < 0) {
                            Game.launchPower = 0;
                        }
                        if (Game.launchPower < Game.powerZoneHigh && Game.launchPower > Game.powerZoneLow) {
                            Game.launchProgress += elapsed;
                        } else {
                            Game.launchProgress -= elapsed >> 1;
                        }
                        if (Game.launchProgress >= Game.launchGoal) {
                            Game.launchProgress = Game.launchGoal;
                            Game.launchPhase = 3;
                            break;
                        }
                        if (Game.launchProgress < 0) {
                            Game.launchProgress = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Sparks run while there is power and the goal has not been reached.
                updateSparks(elapsed, 1, Game.launchPower > 0 && Game.launchProgress < Game.launchGoal);
            } else {
                // Advances the hit animation. When it runs past its duration it wraps if looping
                // and is otherwise cleared.
                if (hitEffect >= 0 && (hitEffectElapsed += elapsed) > hitEffectDuration) {
                    if (hitEffectLoops) {
                        hitEffectElapsed -= hitEffectDuration;
                    } else {
                        clearHitEffect();
                    }
                }
                // The landing input block counts down to 0.
                int remaining = cooldown;
                if (remaining > 0 && (remaining -= elapsed) <= 0) {
                    remaining = 0;
                }
                this.cooldown = remaining;
                if (sparkTimer > 0) {
                    sparkTimer -= elapsed;
                }

                // Auto drive steers the player toward the grid centre lane and brings it to a
                // stop; offset follows steer halfway each frame. steer is 8 degrees times the
                // lateral error over roadHalfWidth, so an error of half the road half width steers
                // 4 degrees. In event type 8 the aim is -roadHalfWidth / 2 instead.
                if (Game.autoSteer) {
                    int diff = steer - offset;
                    offset += diff >> 1;

                    switch (Game.getRaceEventType(Game.currentIndex)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            targetSpeed = 0;
                            break;
                        default:
                            break;
                    }

                    steer = 8 * GameCanvas.FULL_ANGLE / 360;

                    int lanes = Game.laneCount >> 1;
                    int lane = -(lanes - (Game.flagTable[0] & 1))
                            + (lanes - (Game.flagTable[0] >> 1 & 1));
                    int center = GameCanvas.toInt((lane << 12 >> 1) * Game.roadHalfWidth);
                    int error = center - lateralPos;
                    if (Game.getRaceEventType(Game.currentIndex) == 8) {
                        error = -(Game.roadHalfWidth >> 1) - lateralPos;
                    }

                    steer = steer * error / Game.roadHalfWidth;

                    move(elapsed);
                    if (Game.getRaceEventType(Game.currentIndex) != 7) {
                        Game.updateCamera(elapsed);
                        updateSteerAngle();
                    }
                    resetSparks();
                    updateGear();
                } else {
                    int dt = elapsed;

                    // The gear is settled before input is read, so a manual upshift made this
                    // frame is what move sees.
                    updateGear();
                    if (!crashed) {
                        int lastMode = mode;
                        // Each frame the mode starts as driving (3 with the alternate keys), and
                        // braking below switches it to 1. lastMode keeps the previous frame's mode
                        // to detect the start of braking.
                        mode = altControls ? 3 : 2;
                        boolean throttleHeld;
                        boolean brakeHeld;
                        boolean steerLeftHeld;
                        boolean steerRightHeld;
                        int brakeHeldFrames;
                        int steerRightHeldFrames;
                        int steerLeftHeldFrames;

                        if (altControls) {
                            // Each action maps to two keys. The hold-time sums for the double tap
                            // add GameCanvas.keyHoldTimes of both keys.
                            throttleHeld = GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(9);
                            brakeHeld = GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(12);
                            steerLeftHeld = GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
                            steerRightHeld = GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(11);
                            brakeHeldFrames = GameCanvas.keyHoldTimes[2] + GameCanvas.keyHoldTimes[12];
                            steerRightHeldFrames = GameCanvas.keyHoldTimes[4] + GameCanvas.keyHoldTimes[11];
                            steerLeftHeldFrames = GameCanvas.keyHoldTimes[3] + GameCanvas.keyHoldTimes[10];
                        } else {
                            throttleHeld = GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8);
                            brakeHeld = GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14);
                            steerLeftHeld = GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
                            steerRightHeld = GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12);
                            brakeHeldFrames = GameCanvas.keyHoldTimes[2] + GameCanvas.keyHoldTimes[14];
                            steerRightHeldFrames = GameCanvas.keyHoldTimes[4] + GameCanvas.keyHoldTimes[12];
                            steerLeftHeldFrames = GameCanvas.keyHoldTimes[3] + GameCanvas.keyHoldTimes[10];
                        }
                        if (cooldown > 0 || Game.autoSteer) {
                            brakeHeld = false;
                            steerRightHeld = false;
                            steerLeftHeld = false;
                            throttleHeld = false;
                        }
                        // stuck is rebuilt every frame.
                        stuck = false;

                        // With no steering key held, easedSteer eases back to 0 and the slide
                        // build-up is cleared. In event type 8, coasting in top gear sets stuck,
                        // which keeps a small steer in the last direction.
                        if (!steerLeftHeld && !steerRightHeld) {
                            this.easedSteer = Game.approach(this.easedSteer, 0, dt << 2);
                            this.slideAccum = 0;
                            this.steerDir = 0;
                            if (Game.getRaceEventType(Game.currentIndex) == 8 && this.gear == speedTiers.length - 1) {
                                this.stuck = true;
                            }
                        }
                        if (isGrounded()) {
                            // Below steerMinSpeed, steering does not build yaw. steerHoldTime grows by
                            // dt each frame the same key is held, and is reset when the direction
                            // changes.
                            if (!steerLeftHeld && !steerRightHeld || this.speed <= Tuning.steerMinSpeed) {
                                steerHoldTime = 0;
                            } else {
                                if (steerLeftHeld) {
                                    this.steerDir = -1;
                                    // Holding one direction counts steerHoldTime away from 0. A
                                    // reversal sets it to 0 for one frame, after which counting
                                    // restarts in the new direction.
                                    if (steerHoldTime <= 0) {
                                        steerHoldTime -= dt;
                                    } else {
                                        steerHoldTime = 0;
                                    }
                                    this.easedSteer = Game.approach(this.easedSteer, -Game.steerOffsetLimit, dt << 3);
                                } else if (steerRightHeld) {
                                    this.steerDir = 1;
                                    if (steerHoldTime >= 0) {
                                        steerHoldTime += dt;
                                    } else {
                                        steerHoldTime = 0;
                                    }
                                    this.easedSteer = Game.approach(this.easedSteer, Game.steerOffsetLimit, dt << 3);
                                }

                                // With assist, holding a direction long enough (over
                                // slideThreshold ms) at or above assistSlideMinSpeed starts a slide on
                                // its own.
                                if (assist) {
                                    this.slideAccum += dt;
                                    if (isGrounded() && Game.driftEnabled && this.slideAccum > slideThreshold
                                            && this.speed >= this.assistSlideMinSpeed) {
                                        this.startSlide(this.steerDir < 0 ? -1 : 1);
                                    }
                                } else if (this.speed >= Tuning.tapSlideSpeed && brakeHeld) {
                                    // a quick double tap starts a slide
                                    if (steerLeftHeld) {
                                        // Double tap: brake and steering pressed within 2
                                        // hold-time units of each other start a slide.
                                        if (Math.abs(brakeHeldFrames - steerLeftHeldFrames) < 2) {
                                            this.startSlide(-1);
                                        }
                                    } else if (Math.abs(brakeHeldFrames - steerRightHeldFrames) < 2) {
                                        this.startSlide(1);
                                    }
                                }

                                this.lastSteerDir = this.steerDir;
                            }
                            if (brakeHeld) {
                                // The brake time stamp keeps steering smoothing alive for
                                // steerTimeoutMs after the brake is released.
                                lastBrakeMillis = System.currentTimeMillis();
                                brakeHoldTime += dt;
                                // The brake skid timer is armed only on the frame mode changes to 1,
                                // not every frame the key is held.
                                if (lastMode != 1) {
                                    brakeSkidTimer = Tuning.brakeSkidTime;
                                }
                                this.mode = 1;
                            } else {
                                brakeHoldTime = 0;
                                // With the alternate keys, the throttle restores driving mode 2
                                // when the brake is not held.
                                if (throttleHeld && altControls && this.mode != 2) {
                                    this.mode = 2;
                                }
                                // Key 8, which is also a throttle key in the standard map,
                                // requests an upshift when pressed. It is allowed from the current
                                // gear's up threshold and below top gear. The shift is marked
                                // pending, and it counts as well timed, with extra acceleration,
                                // when speed is not above the ideal threshold.
                                if (GameCanvas.isKeyPressed(8)) {
                                    int upThreshold = shiftThreshold(gear, true);
                                    int ideal = shiftThreshold(gear, false);
                                    if (speed >= upThreshold && gear < speedTiers.length - 1) {
                                        gear++;
                                        shiftPending = true;
                                        if (speed <= ideal) {
                                            shiftedUp = true;
                                        }
                                        Game.upshiftAnimation.reset();
                                        Game.upshiftAnimation.setSprite(Game.sprites[26]);
                                        Game.upshiftAnimation.setAnimation(1, 1);
                                    }
                                }
                            }
                        } else {
                            steerHoldTime = 0;
                        }

                        // Bonus speed time counts down to 0.
                        if (Game.bonusSpeed > 0 && (Game.bonusSpeed -= dt) < 0) {
                            Game.bonusSpeed = 0;
                        }

                        // Airborne, the target is the current speed, so move neither speeds up nor
                        // brakes.
                        if (isGrounded()) {
                            switch (this.mode) {
                                case 0:
                                case 1:
                                case 3:
                                    targetSpeed = 0;
                                    break;
                                case 2:
                                case 4:
                                    targetSpeed = gearTargetSpeed();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            targetSpeed = this.speed;
                        }
                    } else {
                        // No driving while crashed.
                        targetSpeed = 0;
                    }

                    // Steering rate is grip reduced by the surface damping percent (edge surface
                    // value 5 when off the road) and scaled by the frame time; damping 20 keeps 80
                    // percent of grip.
                    int damping = Game.surfaceParams[Game.segmentSurfacePairs[(segment << 1) + 1]][8];
                    if (edgeState != 0 && edgeState != 3) {
                        damping = Game.edgeSurfaceParam(edgeSide, segment, 5);
                    }
                    int steerRate = GameCanvas.mul(this.grip * (100 - damping) / 100 << 1, dt) >> 1;
                    // Slip angle before this frame's steering: offset minus steer.
                    int slip = this.offset - this.steer;
                    int steerInput = this.steerDir * steerRate;

                    // Stuck steering uses a sixteenth of the rate in lastSteerDir's direction, at
                    // least 2 in size.
                    if (this.stuck && Math.abs(steerInput = this.lastSteerDir * steerRate >> 4) < 2) {
                        steerInput = this.lastSteerDir > 0 ? 2 : -2;
                    }

                    // released is true when more than steerTimeoutMs have passed since the last
                    // brake, or when the clock went backwards.
                    int msSinceBrake = (int) (System.currentTimeMillis() - lastBrakeMillis);
                    boolean released = !(msSinceBrake >= 0 && msSinceBrake < steerTimeoutMs);

                    // Smoothing switches off once released with no latched direction, provided the
                    // car is on the road or above smoothingMinSpeed. steerTarget then halves
                    // toward 0, with 1 or -1 going straight to 0, and the state becomes -3.
                    if (steerState != 1 && steerState != -1 && released && (edgeState == 0 || speed > Tuning.smoothingMinSpeed)) {
                        if (Math.abs(steerTarget) == 1)
                            steerTarget = 0;
                        else
                            steerTarget >>= 1;
                        steerState = -3;
                        steerEnabled = false;
                    } else {
                        // Smoothing on: the gain is gainLow below steerSpeedLow, gainHigh from
                        // steerSpeedHigh up, and linear between with a bend at steerSpeedMid. The
                        // first direction held latches steerState. Steering the other way while
                        // latched drops the target to 0 and sets -2, which holds until smoothing
                        // switches off.
                        int current = this.speed;
                        int low = Game.steerSpeedLow;
                        int mid = Game.steerSpeedMid;
                        int high = Game.steerSpeedHigh;
                        int gainLow = Game.steerGainLow;
                        int gainMid = Game.steerGainMid;
                        int gainHigh = Game.steerGainHigh;
                        int gain;
                        if (current < low) {
                            gain = gainLow;
                        } else if (current < mid) {
                            gain = lerp(current, low, mid, gainLow, gainMid);
                        } else if (current >= high) {
                            gain = gainHigh;
                        } else {
                            gain = lerp(current, mid, high, gainMid, gainHigh);
                        }
                        steerTarget = GameCanvas.toInt(steerInput * gain);

                        if (Math.abs(steerState) == 1) {
                            if (steerDir != steerState) {
                                steerTarget = 0;
                                steerState = -2;
                            }
                        } else if (steerState != -2) {
                            steerState = steerDir;
                        }

                        steerEnabled = true;
                    }

                    // steerSmoothed covers a third of the remaining gap per frame and snaps to the
                    // target once that third rounds to 0. Toward 30 from 0 it goes 10, 16, 20, 23,
                    // 25, 26, 27, 28, then 30.
                    if (steerSmoothed != steerTarget) {
                        int step;
                        if ((step = (steerTarget - steerSmoothed) / 3) == 0) {
                            steerSmoothed = steerTarget;
                        } else {
                            steerSmoothed += step;
                        }
                    }

                    steering:
                    {
                        if (this.slideDir == 0) {
                            // Pro handling without a slide pulls steer toward offset, closing the
                            // slip over settleTime milliseconds, which grows from 409 with speed
                            // and slip angle. The step is capped at maxRate * dt / UNIT and then
                            // cut to eight tenths. Example: slip 100, dt 50 and settleTime 409
                            // give a step of 12, then 9.
                            if (Game.proHandling) {
                                // heading catches up with the direction of travel
                                int correction;
                                if (slip == 0) {
                                    correction = 0;
                                } else {
                                    int maxRate = 30 * GameCanvas.FULL_ANGLE / 360;
                                    int lowEnd = (60 << 12) * 10 / 36;
                                    int highEnd = (150 << 12) * 10 / 36;
                                    int angleLow = 2 * GameCanvas.FULL_ANGLE / 360;
                                    int angleHigh = 10 * GameCanvas.FULL_ANGLE / 360;
                                    int maxStep = maxRate * dt / GameCanvas.UNIT;
                                    int slipSize = Math.abs(slip);
                                    int speedFactor;
                                    // speedFactor rises linearly from 0 at lowEnd and reaches UNIT
                                    // at highEnd. angleFactor rises from 0 at 2 degrees of slip
                                    // and reaches UNIT at 10; their product feeds settleTime.
                                    if (this.speed <= lowEnd) {
                                        speedFactor = 0;
                                    } else {
                                        speedFactor = ((this.speed - lowEnd) << 12) / (highEnd - lowEnd);
                                    }
                                    int angleFactor = 0;
                                    if (speedFactor != 0) {
                                        if (slipSize <= angleLow) {
                                            angleFactor = 0;
                                        } else {
                                            angleFactor = ((slipSize - angleLow) << 12) / (angleHigh - angleLow);
                                        }
                                    }
                                    int combined = GameCanvas.mul(speedFactor, angleFactor);
                                    int settleTime = 409 + GameCanvas.toInt(GameCanvas.mul(combined, combined) / 4 << 11);
                                    int step;
                                    if (dt >= settleTime) {
                                        step = slipSize;
                                    } else {
                                        step = slipSize * dt / settleTime;
                                    }
                                    if (step > maxStep) {
                                        step = maxStep;
                                    }
                                    if (Game.proHandling) {
                                        step = (step << 3) / 10;
                                    }
                                    correction = slip > 0 ? step : -step;
                                }
                                this.steer += correction;
                                // While moving and steering the same way offset points, offset
                                // gets an extra push once speed passes a start speed. The start
                                // and full speeds are interpolated between the narrow and wide
                                // tuning values by slip angle. The push ramps from 0 to fullAngle
                                // * dt / UNIT between them and is signed like slip.
                                if (this.speed > 0) {
                                    if (this.steerDir != 0 && this.steerDir * this.offset >= 0) {
                                        int angleLow;
                                        int angleHigh;
                                        int startWide;
                                        int fullWide;
                                        int startNarrow;
                                        int fullNarrow;
                                        if (Game.proHandling) {
                                            angleLow = Tuning.counterAngleLowPro;
                                            angleHigh = Tuning.counterAngleHighPro;
                                            startWide = Tuning.counterStartSpeedWidePro;
                                            fullWide = Tuning.counterFullSpeedWidePro;
                                            startNarrow = Tuning.counterStartSpeedNarrowPro;
                                            fullNarrow = Tuning.counterFullSpeedNarrowPro;
                                        } else {
                                            angleLow = Tuning.counterAngleLow;
                                            angleHigh = Tuning.counterAngleHigh;
                                            startWide = Tuning.counterStartSpeedWide;
                                            fullWide = Tuning.counterFullSpeedWide;
                                            startNarrow = Tuning.counterStartSpeedNarrow;
                                            fullNarrow = Tuning.counterFullSpeedNarrow;
                                        }
                                        int fullAngle = 35 * GameCanvas.FULL_ANGLE / 360;
                                        int slipSize = Math.abs(slip);
                                        int counterSteer;
                                        if (slipSize >= angleLow && this.speed > startNarrow) {
                                            int startSpeed = lerp(slipSize, angleLow, angleHigh, startNarrow, startWide);
                                            int fullSpeed = lerp(slipSize, angleLow, angleHigh, fullNarrow, fullWide);
                                            if (this.speed <= startSpeed) {
                                                counterSteer = 0;
                                            } else {
                                                int amount;
                                                if (this.speed >= fullSpeed) {
                                                    amount = fullAngle * dt / GameCanvas.UNIT;
                                                } else {
                                                    amount = GameCanvas.mul(fullAngle * dt,
                                                            ((this.speed - startSpeed) << 12) / (fullSpeed - startSpeed)) / GameCanvas.UNIT;
                                                }
                                                if (slip < 0) {
                                                    amount = -amount;
                                                }
                                                counterSteer = amount;
                                            }
                                        } else {
                                            counterSteer = 0;
                                        }
                                        this.offset += counterSteer;
                                    }
                                    // Input turns offset only. A gap of more than 20 degrees to
                                    // steer starts a slide toward offset's side.
                                    this.offset += steerInput;
                                    if (Math.abs(this.offset - this.steer) > 20 * GameCanvas.FULL_ANGLE / 360) {
                                        this.startSlide(this.offset < this.steer ? -1 : 1);
                                    }
                                }
                                this.applyCornerDrag(slip);
                            } else {
                                // Standard handling has no corner drag outside slides;
                                // applyCornerDrag(0) resets the factors to UNIT.
                                this.applyCornerDrag(0);
                                // With no input or no speed, offset closes half its gap to steer
                                // and steering stops here.
                                if (steerInput == 0 || this.speed == 0) {
                                    int diff = this.steer - this.offset;
                                    this.setOffset(this.offset + (diff >> 1), Game.maxTurnAngle);
                                    break steering;
                                }
                                int current = this.speed;
                                int low = Game.steerSpeedLow;
                                int mid = Game.steerSpeedMid;
                                int high = Game.steerSpeedHigh;
                                int gainLow = Game.TURN_GAIN_SLOW;
                                int gainMid = Game.turnGainMid;
                                int gainHigh = Game.turnGainFast;
                                int gain;
                                if (current < low) {
                                    gain = gainLow;
                                } else if (current < mid) {
                                    gain = lerp(current, low, mid, gainLow, gainMid);
                                } else if (current >= high) {
                                    gain = gainHigh;
                                } else {
                                    gain = lerp(current, mid, high, gainMid, gainHigh);
                                }
                                // The turn gain depends on speed in the same way as the smoothing
                                // gain, using the turn gain values. steerSmoothed is added while
                                // the held direction matches the latched one. steer and offset
                                // turn together, each clamped to maxTurnAngle, so the slip angle
                                // is kept unless one of them is clamped.
                                int turn = GameCanvas.toInt(steerInput * gain);
                                if (this.steerDir == steerState) {
                                    turn += steerSmoothed;
                                }
                                setSteer(this.steer + turn, Game.maxTurnAngle);
                                this.setOffset(this.offset + turn, Game.maxTurnAngle);
                            }
                        } else {
                            // In a slide the slip budget drains. In standard handling, corner drag
                            // uses two thirds of the slip angle, and a spent budget spins the car
                            // out.
                            slipRemaining -= dt;
                            if (!Game.proHandling) {
                                this.applyCornerDrag((slip << 1) / 3);
                                if (slipRemaining <= 0) {
                                    this.spunOut = true;
                                }
                            }
                            boolean withSlide = false;
                            if (steerInput != 0) {
                                int rate;
                                // Steering into the slide widens slideAngle, and steering
                                // against it narrows it. Turning the heading against the slide is
                                // damped, to 1170/4096 of the rate in standard handling or
                                // 1638/4096 in pro.
                                if (this.slideDir == -1 && steerInput < 0 || this.slideDir == 1 && steerInput > 0) {
                                    withSlide = true;
                                    rate = Game.proHandling ? Tuning.slideSteerWithPro : Tuning.slideSteerWith;
                                } else {
                                    rate = Game.proHandling ? Tuning.slideSteerAgainstPro : Tuning.slideSteerAgainst;
                                }
                                // For a left slide the rate is negated, so input toward the slide
                                // still widens slideAngle.
                                if (this.slideDir == -1) {
                                    rate = -rate;
                                }
                                slideAngle += GameCanvas.toInt(steerInput * rate);
                                int speedLow;
                                int speedHigh;
                                int gainHigh;
                                int gainLow;
                                if (Game.proHandling) {
                                    speedLow = Tuning.slideTurnSpeedLowPro;
                                    speedHigh = Tuning.slideTurnSpeedHighPro;
                                    gainHigh = Tuning.slideTurnGainHighPro;
                                    gainLow = Tuning.slideTurnGainLowPro;
                                } else {
                                    speedLow = Tuning.slideTurnSpeedLow;
                                    speedHigh = Tuning.slideTurnSpeedHigh;
                                    gainHigh = Tuning.slideTurnGainHigh;
                                    gainLow = Tuning.slideTurnGainLow;
                                }
                                // steer turns by the input times a speed-dependent slide gain,
                                // damped when steering against the slide.
                                int turn = GameCanvas.toInt(steerInput * lerp(this.speed, speedLow, speedHigh, gainLow, gainHigh));
                                int factor = GameCanvas.UNIT;
                                if (!withSlide) {
                                    factor = Game.proHandling ? 1638 : 1170;
                                }
                                this.steer += GameCanvas.toInt(turn * factor);
                                // In pro handling, steering into the slide renews the slip budget
                                // and steering against it stops the growth.
                                if (Game.proHandling) {
                                    if (withSlide) {
                                        computeSlipBudget();
                                    } else {
                                        sliding = false;
                                    }
                                }
                                // The heading is clamped to angleStep while the gap between travel
                                // direction and heading is preserved.
                                if (Math.abs(this.steer) > Game.maxTurnAngle) {
                                    int diff = this.steer - this.offset;
                                    this.steer = this.steer > 0 ? Game.maxTurnAngle : -Game.maxTurnAngle;
                                    this.offset = this.steer - diff;
                                }
                            }

                            // The slide's own yaw is scaled from a tenth at 5 degrees of
                            // slideAngle to a half at 60; at 32.5 degrees it is 0.3.
                            int angleLow = 5 * GameCanvas.FULL_ANGLE / 360;
                            int angleHigh = 60 * GameCanvas.FULL_ANGLE / 360;
                            int factorLow = GameCanvas.UNIT / 10;
                            int factorHigh = GameCanvas.UNIT / 2;
                            int angleFactor = lerp(slideAngle, angleLow, angleHigh, factorLow, factorHigh);

                            int growSpeedLow = Tuning.slideGrowSpeedLow;
                            int growSpeedHigh = Tuning.slideGrowSpeedHigh;
                            if (Game.proHandling) {
                                growSpeedLow = Tuning.slideGrowSpeedLowPro;
                                growSpeedHigh = Tuning.slideGrowSpeedHighPro;
                            }
                            int yawSpeedLow = Tuning.slideGrowSpeedLow;
                            int yawSpeedHigh = Tuning.slideGrowSpeedHigh;
                            int growLow;
                            int growHigh;
                            int yawHigh;
                            int yawLow;
                            // While the slide is still building, slideAngle grows. Once it
                            // stops building, slideAngle shrinks; reaching 0 ends the slide as
                            // a spin-out, and reaching maxSlideAngle stops the growth.
                            if (sliding) {
                                // While the slide is building, growth is 0 at or below
                                // growSpeedLow and reaches steerRate * slideGrowRate at the high
                                // speed, so a slow slide stops building at once. After building,
                                // the angle shrinks by steerRate / 5 at low speed, easing to
                                // steerRate / 10 at high speed.
                                growLow = 0;
                                growHigh = GameCanvas.toInt(steerRate * Tuning.slideGrowRate);
                                yawHigh = steerRate;
                                yawLow = steerRate * 7 / 5;
                            } else {
                                growLow = -steerRate / 5;
                                growHigh = -steerRate / 10;
                                yawHigh = GameCanvas.toInt(steerRate * Tuning.slideYawHighSpeed);
                                yawLow = GameCanvas.toInt(steerRate * Tuning.slideYawLowSpeed);
                            }
                            int grow = lerp(this.speed, growSpeedLow, growSpeedHigh, growLow, growHigh);
                            slideAngle += grow;
                            // The yaw uses the non-pro growth speed range in both modes and turns
                            // steer toward the slide side.
                            int yaw = GameCanvas.toInt(lerp(this.speed, yawSpeedLow, yawSpeedHigh, yawLow, yawHigh) * angleFactor);
                            if (this.slideDir == -1) {
                                this.steer -= yaw;
                            } else {
                                this.steer += yaw;
                            }
                            if (sliding && grow == 0) {
                                sliding = false;
                            }
                            int maxAngle = Tuning.maxSlideAngle;
                            if (slideAngle <= 0) {
                                slideAngle = 0;
                                this.spunOut = true;
                            } else if (slideAngle > maxAngle) {
                                slideAngle = maxAngle;
                                sliding = false;
                            }
                            // In a slide, the travel direction is always the heading offset by
                            // slideAngle, toward the slide side.
                            if (this.slideDir == -1) {
                                this.offset = this.steer - slideAngle;
                            } else {
                                this.offset = this.steer + slideAngle;
                            }
                        }
                        // Clamps steer to maxTurnAngle while keeping its gap to offset.
                        int diff = this.offset - this.steer;
                        if (Math.abs(this.steer) > Game.maxTurnAngle) {
                            this.steer = this.steer > 0 ? Game.maxTurnAngle : -Game.maxTurnAngle;
                            this.offset = this.steer + diff;
                        }
                    }

                    move(elapsed);
                    // justLanded is true only on the landing frame. Landing blocks input for
                    // landingCooldown.
                    if (justLanded) {
                        this.cooldown = Tuning.landingCooldown;
                        Game.startShake(Game.bumpShakeTime, 0, 2, 4);
                    }

                    if (brakeSkidTimer > 0) {
                        brakeSkidTimer -= elapsed;
                    }
                    if (this.slideDir != 0) {
                        int minSpeed = this.slideEndSpeed;
                        if (Game.proHandling) {
                            minSpeed = GameCanvas.toInt(GameCanvas.mul(minSpeed, Tuning.slideEndFactorPro));
                        } else if (!assist) {
                            minSpeed = GameCanvas.toInt(GameCanvas.mul(minSpeed, Tuning.slideEndFactor));
                        }
                        // A slide ends on spin-out, a crash, or a drop below the end speed. The
                        // end speed is slideEndSpeed times a factor that differs by handling mode;
                        // with assist outside pro, slideEndSpeed is used unchanged. Ending a slide straightens
                        // both heading and travel direction to 0.
                        if (spunOut || speed < minSpeed || crashed) {
                            this.slideDir = 0;
                            this.sliding = false;
                            this.spunOut = false;
                            this.offset = 0;
                            this.steer = this.offset;
                            this.slideAccum = 0;
                        }
                    }
                    // Sparks are updated after move, from the new surface and state.
                    updateSparkTrail(elapsed);

                    // Off-road rumble: an edge surface with a nonzero value 9 shakes the screen
                    // each frame while moving, once the event countdown is over.
                    if (edgeState != 0 && edgeState != 3 && Game.eventCountdown <= 0 && this.speed > 0) {
                        int rumble = 0;
                        if (edgeState != 0 && edgeState != 3) {
                            rumble = Game.edgeSurfaceParam(edgeSide, segment, 9);
                        }
                        if (rumble != 0) {
                            Game.startShake(Game.RUMBLE_SHAKE_TIME, 0, 1, 1);
                        }
                    }
                }

                // Records a checkpoint split when the car enters a new segment that has a
                // checkpoint for this lap; the start segment on lap 1 is skipped. Entering segment
                // 0 has already counted the new lap, so its split is read for lap - 1.
                int checkpointIndex;
                if (!Game.autoSteer && segment != prevSegment
                        && (checkpointIndex = Game.findCheckpointIndex(segment, lap)) >= 0
                        && (segment != 0 || lap != 1)
                ) {
                    int split = Game.getTimeAt(racerId, lap);
                    if (segment == 0) {
                        split = Game.getTimeAt(racerId, lap - 1);
                    }
                    Game.markCheckpoint(checkpointIndex, split, racerId);
                }
                // Snapshot of the player's position for other code, refreshed on every update
                // outside the launch event.
                lastSegment = segment;
                lastLateral = lateralPos;
                lastSegOffset = segOffset;
                lastLap = lap;
            }
            // Speed change over this update; move took prevSpeed at its start.
            speedDelta = speed - prevSpeed;
        } else if (kind == 1) {
            boolean runAi = true;
            if (active) {
                // In event type 8, once past mode8Finish in absolute segments, the rival coasts to
                // a stop with no AI.
                if (Game.getRaceEventType(Game.currentIndex) == 8) {
                    if (this.segment + this.lap * Game.trackLength > Game.mode8Finish) {
                        targetSpeed = 0;
                        move(elapsed);
                        runAi = false;
                    }
                } else if (Game.autoSteer) {
                    speed = targetSpeed = Game.playerCar.speed;
                    move(elapsed);
                    runAi = false;
                }
                if (runAi) {
                    if (crashed) {
                        move(elapsed);
                    } else {
                        // Automatic gear changes in both directions, from speed.
                        while (gear < speedTiers.length - 1
                                && speed >= speedTiers[gear]) {
                            gear++;
                        }
                        while (gear > 1 && speed < speedTiers[gear - 1]) {
                            gear--;
                        }
                        targetSpeed = gearTargetSpeed();
                        brakeLightsOn = false;

                        if (Game.aiEnabled) {
                            // keep the field grouped around the player
                            pairCount = Game.racers.length >> 1;
                            pairSpacing = 60 / pairCount;
                            Racer playerRacer = Game.playerCar;
                            // playerSlot is pairCount minus the player's field slot. aiCounter
                            // rises when the player's pair number gets ahead of that slot, and
                            // falls back when the difference drops below aiCounter - 1.
                            int playerSlot = pairCount - fieldSlot(playerRacer.segment, playerRacer.lap);
                            int playerPair = (playerRacer.rank + 1) / 2;
                            if (playerSlot != 0 && playerPair - playerSlot > aiCounter) {
                                aiCounter = playerPair - playerSlot;
                            } else if (playerPair - playerSlot >= -1 && playerPair - playerSlot < aiCounter - 1) {
                                aiCounter = playerPair - playerSlot;
                            }
                            int mySlot = fieldSlot(segment, lap) - aiCounter;
                            // Each pair of rivals wants its own slot, and lead is how many
                            // segments this rival should be from the player. The goal adds +3 for
                            // an even racerId and -3 for an odd one, so the two cars of a pair
                            // spread out.
                            int wantedSlot = pairCount - (racerId + 1) / 2 - 1;
                            int lead = (wantedSlot - mySlot) * pairSpacing;
                            if (lead < 0 && rank > playerRacer.rank && playerPair > playerSlot + aiCounter) {
                                lead += (playerPair - playerSlot + aiCounter) * pairSpacing;
                            }
                            int targetPos = playerRacer.segment + playerRacer.lap * Game.trackLength + lead;
                            int goal = targetPos + (racerId % 2 * -2 + 1) * 3;
                            // Duel events 1 and 8 keep the rival near the player instead. It aims
                            // 5 segments back early in the duel when it is leading; otherwise
                            // level, 2 back or 1 back, depending on the difference between the two
                            // duel clocks compared with a sixth of the time limit.
                            if (Game.getRaceEventType(Game.currentIndex) == 1 || Game.getRaceEventType(Game.currentIndex) == 8) {
                                if (Game.playerDuelClock < Game.duelTimeLimit / 12 && rank < playerRacer.rank) {
                                    goal = playerRacer.segment + playerRacer.lap * Game.trackLength - 5;
                                } else if (Game.playerDuelClock - Game.rivalDuelClock > Game.duelTimeLimit / 6) {
                                    goal = playerRacer.segment + playerRacer.lap * Game.trackLength;
                                } else if (Game.playerDuelClock - Game.rivalDuelClock < -Game.duelTimeLimit / 6) {
                                    goal = playerRacer.segment + playerRacer.lap * Game.trackLength - 2;
                                } else {
                                    goal = playerRacer.segment + playerRacer.lap * Game.trackLength - 1;
                                }
                            }
                            // behind is how far the rival is from its goal, in segments. In
                            // raceType 0, 5 behind gives a push of 5 * 120 / 10 = 60, and 5 ahead
                            // gives -5 * 80 / 10 = -40; the ahead side is clamped at 20 segments.
                            int behind = goal - (segment + lap * Game.trackLength);
                            int push;
                            if (behind >= 0) {
                                push = behind * tier(3) / tier(4);
                            } else {
                                if (behind < -(tier(2) << 1)) {
                                    behind = -(tier(2) << 1);
                                }
                                push = behind * tier(1) / tier(2);
                            }
                            // carRanks holds three values per segment: [0] is the racing line's
                            // lateral position and [1] its speed. Very fast line speeds in
                            // non-duel events are not limited.
                            int lineSpeed = Game.carRanks[segment * 3 + 1];
                            boolean limitSpeed = true;
                            if (lineSpeed > (400 << 12) * 10 / 36 && Game.getRaceEventType(Game.currentIndex) != 1
                                    && Game.getRaceEventType(Game.currentIndex) != 8) {
                                limitSpeed = false;
                            }
                            int top = topSpeed();
                            int base = lineSpeed > top ? top : lineSpeed;
                            // Push is in 1/256 parts: base 40000 with push 60 gives 40000 + 9375 =
                            // 49375, and the cap is the upper half of that, 24688.
                            int pushed = base + (base * push >> 8);
                            // The cap is half the pushed line speed. Outside pro handling it is
                            // cut further by how far the rival's brakeDecel and grip fall below
                            // maxBrakeDecel and maxGrip, relative to the difficulty's range.
                            int cap = pushed - (pushed >> 1);
                            if (!Game.proHandling) {
                                int reduced = cap - cap * GameCanvas.toInt(maxBrakeDecel - brakeDecel)
                                        / brakeDecelRanges[Game.difficultyIndex(Game.difficulty)];
                                cap = reduced - reduced * (maxGrip - grip) / gripRanges[Game.difficultyIndex(Game.difficulty)];
                            }
                            // When the rival is already within an eighth of the cap, the cap
                            // follows the player's speed relative to the racing line at the
                            // player's segment, by half that difference, limited to plus or minus
                            // cap / 8.
                            int sectionLength = Game.getZoneApproachLength(Game.findZoneAt(segment));
                            int leaderLineSpeed = Game.carRanks[playerRacer.segment * 3 + 1];
                            if (speed > cap - (cap >> 3)) {
                                int adjust = playerRacer.speed - leaderLineSpeed >> 1;
                                if (adjust > cap >> 3) {
                                    adjust = cap >> 3;
                                } else if (adjust < -(cap >> 3)) {
                                    adjust = -(cap >> 3);
                                }
                                cap += adjust;
                            }

                            // The cap applies only within the approach length of the zone ahead.
                            // The rival then aims at the cornerCapPercent share of the cap and
                            // shows brake lights if that means slowing.
                            if (limitSpeed && targetSpeed > cap
                                    && Game.getZoneStart(Game.findZoneAt(segment), 0) - segment < sectionLength) {
                                targetSpeed = cap * cornerCapPercent / 100;
                                if (speed > targetSpeed) {
                                    brakeLightsOn = true;
                                }
                            }

                            // Pacing starts only within 512 units of the player, with neither car
                            // fully off the road (edge state 2) and not on track type 3; a slower
                            // rival is pinned only when its speed is not limited. States 1 and 2
                            // hold the pin until the cars are more than 1024 apart, and state 3
                            // waits for more than 3072 before pacing can start again.
                            switch (aiState) {
                                case 0: {
                                    if (Math.abs(distanceTo(playerRacer)) < 512 && Game.playerCar.edgeState != 2 && edgeState != 2
                                            && Game.getRaceTrackType(Game.currentIndex) != 3) {
                                        if (speed < playerRacer.speed && !limitSpeed) {
                                            if (playerRacer.speed >= pacingSpeed) {
                                                speed = playerRacer.speed - pacingGap;
                                            }
                                            aiState = 1;
                                            break;
                                        }
                                        if (speed > playerRacer.speed) {
                                            if (playerRacer.speed >= pacingSpeed) {
                                                speed = playerRacer.speed + pacingGap;
                                            }
                                            aiState = 2;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (playerRacer.speed >= pacingSpeed) {
                                        speed = playerRacer.speed - pacingGap;
                                    }
                                    if (Math.abs(distanceTo(playerRacer)) > 1024) {
                                        aiState = 3;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (playerRacer.speed >= pacingSpeed) {
                                        speed = playerRacer.speed + pacingGap;
                                    }
                                    if (Math.abs(distanceTo(playerRacer)) > 1024) {
                                        aiState = 3;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (Math.abs(distanceTo(playerRacer)) > 3072) {
                                        aiState = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        // dodge the car ahead: 0 = left, 1 = right, 2 = follow its speed
                        int dodge = -1;
                        int nearest = 5120;
                        int aheadSpeed = 0;
                        Racer ahead;
                        // The car one rank ahead is tested in relaxed mode, and on overlap this
                        // rival steers away from it. It moves opposite to the way the car ahead is
                        // moving sideways or, if that car is not moving sideways, further to the
                        // side this rival is already on. Side 1 raises lateralPos and side 0
                        // lowers it.
                        if ((ahead = findRacerAt(rank - 1)) != null) {
                            int side = -1;
                            if (resolveCollision(ahead, true)) {
                                if (ahead.prevLateralPos >= ahead.lateralPos) {
                                    if (ahead.prevLateralPos > ahead.lateralPos) {
                                        side = 1;
                                    } else if (lateralPos > ahead.lateralPos) {
                                        side = 1;
                                    } else {
                                        side = 0;
                                    }
                                } else {
                                    side = 0;
                                }
                            }
                            int distance;
                            if (side != -1 && (distance = Math.abs(distanceTo(ahead))) < 5120 && distance > 0) {
                                dodge = side;
                                nearest = distance;
                                aheadSpeed = ahead.speed;
                            }
                        }
                        // When closing faster on a rival (not the player) within 512 units, this
                        // rival matches its speed instead of dodging.
                        if (nearest < 512 && speed > aheadSpeed && ahead.kind != 0) {
                            dodge = 2;
                        }

                        int halfWidth = carExtents[5];
                        // Sideways dodge speed scales with the share of top speed. The step stays
                        // within the road edges, inset by the half width.
                        int sideSpeed = Game.dodgeSideSpeed * speed / topSpeed();
                        int sideStep = distanceFor(sideSpeed, elapsed);
                        if (dodge == 2) {
                            if (rank > 0) {
                                targetSpeed = ahead.speed;
                                speed = targetSpeed;
                            }
                        } else if (dodge == 0) {
                            lateralPos -= sideStep;
                            if (lateralPos < Game.getRoadLeftEdge(segment) + halfWidth) {
                                lateralPos = Game.getRoadLeftEdge(segment) + halfWidth;
                            } else if (lateralPos > Game.getRoadRightEdge(segment) - halfWidth) {
                                lateralPos = Game.getRoadRightEdge(segment) - halfWidth;
                            }
                        } else if (dodge == 1) {
                            lateralPos += sideStep;
                            if (lateralPos < Game.getRoadLeftEdge(segment) + halfWidth) {
                                lateralPos = Game.getRoadLeftEdge(segment) + halfWidth;
                            } else if (lateralPos > roadRightEdge() - halfWidth) {
                                lateralPos = roadRightEdge() - halfWidth;
                            }
                        }

                        move(elapsed);

                        // occasionally drift wide through a curve
                        if (!runningWide && Game.segmentCurves[segment] != 0
                                && Game.segmentCurves[Game.nextIndex(segment)] == 0) {
                            // The choice is made on a curved segment whose next segment is
                            // straight, and cleared on a straight whose next segment is curved.
                            // While it is set on a curved segment, the rival drifts 2 * 25 * speed
                            // / topSpeed per update toward the curve's sign. The drift stops at a
                            // bound one car width inside the edge and the road half width.
                            runningWide = GameCanvas.random(0, 100) < 10;
                        } else if (runningWide && Game.segmentCurves[segment] == 0
                                && Game.segmentCurves[Game.nextIndex(segment)] != 0) {
                            runningWide = false;
                        } else if (runningWide) {
                            int driftStep = 25 * speed / topSpeed();
                            int half = carExtents[5];
                            if (Game.segmentCurves[segment] > 0) {
                                int edge = Game.getRightEdge(segment) - (half << 1);
                                int road = Game.roadHalfWidth - (half << 1);
                                int bound = edge < road ? edge : road;
                                if (lateralPos < bound) {
                                    lateralPos += driftStep << 1;
                                }
                            } else if (Game.segmentCurves[segment] < 0) {
                                int edge = Game.getLeftEdge(segment) + (half << 1);
                                int road = -Game.roadHalfWidth + (half << 1);
                                int bound = edge > road ? edge : road;
                                if (lateralPos > bound) {
                                    lateralPos -= driftStep << 1;
                                }
                            }
                        }

                        // follow the racing line
                        if (Game.aiEnabled && !runningWide && Game.getRaceEventType(Game.currentIndex) != 8) {
                            // The line's target is its lateral position interpolated by segOffset.
                            // The correction is capped at 25 * speed / topSpeed and scaled by
                            // lineFollowPercent. It is applied for the leader, when the car ahead
                            // is five segments or more away, or when the result keeps at least
                            // four half widths to the car ahead without crossing to its other
                            // side.
                            int lineDelta = Game.carRanks[(segment + 1) % Game.trackLength * 3] - Game.carRanks[segment * 3];
                            int correction = lineDelta * segOffset / 1024 - lateralPos + Game.carRanks[segment * 3];
                            int maxStep = 25 * speed / topSpeed();
                            if (Math.abs(correction) > maxStep) {
                                correction = correction > 0 ? maxStep : -maxStep;
                            }
                            int shift = correction * lineFollowPercent / 100;
                            int gapAhead = lateralPos - (rank > 0 ? ahead : this).lateralPos;
                            if (rank == 0 || rank > 0 && (Math.abs(distanceTo(findRacerAt(rank - 1))) >= 5120
                                    || Math.abs(gapAhead + shift) >= carExtents[5] << 2 && gapAhead * (gapAhead + shift) >= 0)) {
                                lateralPos += shift;
                            }
                        }
                    }
                }
            }
            // Contact with every other car, by racerId, with separation and hit effects.
            if (!crashed) {
                for (int k = 0; k < Game.racers.length; k++) {
                    if (Game.racers[k].racerId != racerId) {
                        resolveCollision(Game.racers[k], false);
                    }
                }
            }

            int checkpointIndex;
            if (!Game.autoSteer && segment != prevSegment
                    && (checkpointIndex = Game.findCheckpointIndex(segment, lap)) >= 0 && (segment != 0 || lap != 1)) {
                int split = Game.getTimeAt(racerId, lap);
                if (segment == 0) {
                    split = Game.getTimeAt(racerId, lap - 1);
                }
                Game.markCheckpoint(checkpointIndex, split, racerId);
            }
        }

        // walls and roadside objects
        if (kind != 1 || Game.getRaceEventType(Game.currentIndex) != 8) {
            // Walls and objects are skipped under autoSteer and for rivals in event type 8.
            if (!Game.autoSteer) {
                // The width uses the half widths for the current steer frame, one per side.
                // steerAngle is between -4 and 4, so indices 1 to 9 of carExtents are read.
                int leftHalf = carExtents[5 + steerAngle];
                int rightHalf = carExtents[5 - steerAngle];
                int left = lateralPos - leftHalf;
                int right = lateralPos + rightHalf;
                // flagTable bits per segment: bits 0 and 1 narrow the left and right sides by
                // laneSpacing, and bits 2-3 and 4-5 widen them by that many vergeWidth. Example:
                // roadHalfWidth 1000, bit 0 set, left verge 1, laneSpacing 200 and vergeWidth 150
                // put the left wall at -950.
                int leftShoulder = Game.flagTable[segment] & 1;
                int leftVerge = (Game.flagTable[segment] & 0xc) >> 2;
                int rightShoulder = Game.flagTable[segment] >> 1 & 1;
                int rightVerge = (Game.flagTable[segment] & 0x30) >> 4;
                int leftWall = -Game.roadHalfWidth + leftShoulder * Game.laneSpacing - leftVerge * Game.vergeWidth;
                int rightWall = Game.roadHalfWidth - rightShoulder * Game.laneSpacing + rightVerge * Game.vergeWidth;

                // Wall contact clamps the car inside the walls. The player takes a scrape hit only
                // where there is no verge and it is on the ground, and a slide spins out.
                if (lateralPos < leftWall + leftHalf) {
                    lateralPos = leftWall + leftHalf;
                    if (kind == 0) {
                        if (leftVerge == 0 && heightAboveRoad == 0) {
                            applyHitEffect(256, speed);
                        }
                        if (slideDir != 0) {
                            spunOut = true;
                        }
                    }
                }
                if (lateralPos > rightWall - rightHalf) {
                    lateralPos = rightWall - rightHalf;
                    if (kind == 0) {
                        if (rightVerge == 0 && heightAboveRoad == 0) {
                            applyHitEffect(512, speed);
                        }
                        if (slideDir != 0) {
                            spunOut = true;
                        }
                    }
                }

                for (int k = 0; k < Game.objectsPerSegment; k++) {
                    short object;
                    // Objects of type 0x1 block the side of the road they are on: the car is
                    // placed beside them, and prevLateralPos follows so the collision test sees no
                    // side swap. The player crashes (flag 16) above crashSpeed with a steer beyond
                    // crashSteer, and otherwise scrapes.
                    if (((object = Game.segmentObjects[segment * Game.objectsPerSegment + k]) & 0xf000) == 0x1000) {
                        if (Game.computeBounds(object, segment)) {
                            int minX = Game.boundsLow;
                            int maxX = Game.boundsHigh;
                            int overlapLeft = maxX - left;
                            int overlapRight = right - minX;
                            if (maxX < 0 && overlapLeft > 0) {
                                lateralPos = maxX + leftHalf;
                                prevLateralPos = lateralPos;
                                if (kind == 0) {
                                    if (speed > Tuning.crashSpeed && Math.abs(steer) > Tuning.crashSteer) {
                                        applyHitEffect(16, speed);
                                    } else {
                                        applyHitEffect(256, speed);
                                    }
                                }
                            } else if (minX > 0 && overlapRight > 0) {
                                lateralPos = minX - rightHalf;
                                prevLateralPos = lateralPos;
                                if (kind == 0) {
                                    if (speed > Tuning.crashSpeed && Math.abs(steer) > Tuning.crashSteer) {
                                        applyHitEffect(16, speed);
                                    } else {
                                        applyHitEffect(512, speed);
                                    }
                                }
                            }
                        }
                    } else if ((object & 0xf000) == 0x2000 && prevSegment != segment && Game.isCurrentSubTable(object)
                            && Game.linkedTileLap(object) == Game.playerCar.lap && Game.computeBounds(object, segment)) {
                        int minX = Game.boundsLow;
                        int maxX = Game.boundsHigh;
                        if (maxX - left > 0 && right - minX > 0) {
                            // blocked: pushed back to the previous segment
                            segment--;
                            if (segment < 0) {
                                segment += Game.trackLength;
                                lap--;
                            }
                            prevSegment = segment;
                            segOffset = 1024 - (carExtents[11] >> 1);
                            prevSegOffset = segOffset;
                            speed = 0;
                            targetSpeed = speed;
                            applyHitEffect(1, speed);
                        }
                    }
                }
            }
        }
        lapProgress = Game.findMiniMapPoint(segment, lapProgress);
    }

    /**
     * Updates speed, forward movement, jumps and the road edge state.
     * elapsed = milliseconds this frame
     */
    private void move(int elapsed) {
        // Snapshot of the previous frame for collision, checkpoint and jump logic, taken before
        // anything changes.
        prevLateralPos = lateralPos;
        prevSegOffset = segOffset;
        prevSegment = segment;
        prevLap = lap;
        prevSpeed = speed;

        // At least 1 ms, since the jump code divides by elapsed.
        if (elapsed <= 0) {
            elapsed = 1;
        }

        int dragPct = Game.surfaceParams[Game.segmentSurfacePairs[(segment << 1) + 1]][6];
        if (edgeState != 0 && edgeState != 3) {
            dragPct = Game.edgeSurfaceParam(edgeSide, segment, 8);
        }
        // Slope from slopeAt times 360 >> 11; each unit raises both deceleration and acceleration
        // by 4 percent.
        int slope = Game.slopeAt(segment) * 360 >> 11;
        int decelBase = brakeDecel;
        if (mode == 3) {
            decelBase = 32000;
        }
        // Deceleration is brakeDecel (32000 in mode 3) reduced by surface drag and raised 4
        // percent per unit of slope. For example, brakeDecel 10000 with 20 percent drag on flat road
        // gives 8000.
        int decel = decelBase * (100 - dragPct) / 100 * (100 + (slope << 2)) / 100;
        // Only on the road (edge states 0 and 3) is deceleration scaled by decelGrip.
        if (edgeState == 0 || edgeState == 3) {
            decel = GameCanvas.toInt(decel * decelGrip);
        }

        int accelPct = Game.surfaceParams[Game.segmentSurfacePairs[(segment << 1) + 1]][5];
        if (edgeState != 0 && edgeState != 3) {
            accelPct = Game.edgeSurfaceParam(edgeSide, segment, 7);
        }
        // Acceleration is the gear's speed span times 1600, divided by accelPct times the gear
        // ratio, then adjusted by slope; a pending shift uses the lower gear. Example: span 20000,
        // accelPct 100 and ratio 50 give 6400 on flat road.
        int tier = shiftPending ? gear - 1 : gear;
        int ratio = gearRatios[tier];
        int tierStart = tier <= 1 ? 0 : speedTiers[tier - 1];
        int accel = ((speedTiers[tier] - tierStart) * 100 << 4) / (accelPct * ratio)
                * (100 + (Game.slopeAt(segment) * 360 >> 11 << 2)) / 100;
        if (edgeState == 0 || edgeState == 3) {
            accel = GameCanvas.toInt(accel * accelGrip);
        }
        // A well timed upshift adds a quarter and the player's bonus speed adds half; the floor of
        // 1 keeps the rate positive.
        if (shiftedUp) {
            accel += accel >> 2;
        }
        if (kind == 0 && Game.bonusSpeed > 0) {
            accel += accel >> 1;
        }
        if (accel == 0) {
            accel = 1;
        }
        int rate = accel;
        int accelRate;
        if (kind == 1) {
            if (crashed) {
                targetSpeed = 0;
                speed = 0;
            }

            // Rivals brake at decelPercent of the deceleration, times four.
            decel = decel * decelPercent / 100 << 2;

            // Start boost on the first eighth of lap 1, or on lap 0: rate gains rate / 2 for the
            // leader and less for lower ranks. With rate 100, 4 racers and rank 2, the rate
            // becomes 125.
            if (segment < Game.trackLength >> 3 && lap == 1 || lap == 0) {
                int bonus = rate >> 1;
                rate += bonus - bonus * rank / Game.racers.length;
            }
            accelRate = rate * accelPercent / 100;
        } else {
            boolean steeringLeft;
            boolean steeringRight;
            if (altControls) {
                steeringLeft = GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
                steeringRight = GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(11);
            } else {
                steeringLeft = GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
                steeringRight = GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12);
            }
            // Steering cuts the player's acceleration to eight tenths, or to four tenths while
            // steering smoothing is active; the corner drag factor then scales it.
            if (steeringLeft || steeringRight) {
                rate = (rate << 3) / 10;
                if (steerEnabled) {
                    rate >>= 1;
                }
            }
            accelRate = GameCanvas.toInt(accelDamp * rate);

            // Steering in the upper half of top gear makes the target decay toward speed *
            // topGearDecay, kept above the start of the top gear.
            if (targetSpeed != 0 && steerDir != 0 && this.gear == speedTiers.length - 1
                    && speed >= speedTiers[this.gear - 1] + (speedTiers[this.gear] - speedTiers[this.gear - 1] >> 1)) {
                targetSpeed = GameCanvas.toInt(speed * Tuning.topGearDecay);
                if (targetSpeed < speedTiers[this.gear - 1]) {
                    targetSpeed = speedTiers[this.gear - 1] + 1;
                }
            }

            // Holding a turn for Tuning.yawLimit at speed sheds speed in proportion to speed and
            // frame time. steerHoldTime is pinned at plus or minus yawLimit, and a target that was
            // at or above speedTiers[2] is not taken below it.
            if (targetSpeed != 0
                    && Math.abs(steerHoldTime) >= Tuning.yawLimit
                    && speed > Tuning.yawMinSpeed
            ) {
                int previous = targetSpeed;

                steerHoldTime = (steerHoldTime > 0) ? Tuning.yawLimit : -Tuning.yawLimit;
                int loss = GameCanvas.toInt(speed * Tuning.yawDecel) * elapsed / Tuning.yawDecelDivisor;

                targetSpeed = speed - loss;

                if (previous >= speedTiers[2] && targetSpeed < speedTiers[2]) {
                    targetSpeed = speedTiers[2];
                }
            }
        }

        // Braking or coasting (target 0) uses the full deceleration, plus up to brakeHoldGain more
        // as the brake hold time grows to brakeHoldMax.
        if (targetSpeed == 0) {
            speedChange = -GameCanvas.toInt(decel * elapsed);
            if (brakeHoldTime != 0 && kind == 0) {
                if (brakeHoldTime > Tuning.brakeHoldMax) {
                    brakeHoldTime = Tuning.brakeHoldMax;
                }
                speedChange += GameCanvas.toInt(speedChange * Tuning.brakeHoldGain / Tuning.brakeHoldMax * brakeHoldTime);
            }

            speed += speedChange;
            int cap = topSpeed();
            if (speed > cap) {
                speed = cap;
            }
            if (speed < 0) {
                speed = 0;
            }
        } else if (targetSpeed < speed) {
            speedChange = GameCanvas.toInt(decel * elapsed) >> 2;
            if (Game.segmentCurves[segment] != 0 && (slideDir == 0 || edgeState == 2)) {
                if (kind == 0 && (Game.segmentCurves[segment] > 0 && steerDir != 0
                        || Game.segmentCurves[segment] < 0 && steerDir != 0)) {
                    speed -= speedChange + (speedChange >> 1) + (speedChange >> 2);
                } else {
                    speed -= speedChange + (speedChange >> 2);
                }
            } else {
                speed -= speedChange;
            }
            if (speed < targetSpeed) {
                speed = targetSpeed;
            }
        } else {
            speed += elapsed * accelRate >> 4;
            if (speed > targetSpeed) {
                speed = targetSpeed;
            }
        }

        int slopeBefore;
        if (kind == 0) {
            // The player's travel distance is reduced by slipDistanceFactor during slip. Rivals split
            // their distance into a sideways and a forward part using their heading.
            frameDistance = GameCanvas.toInt(distanceFor(speed, elapsed) * slipDistanceFactor);
            slopeBefore = Game.slopeAt(segment);
            advance(frameDistance);
            roadSlope = Game.slopeAt(segment);
        } else {
            int heading = steer;
            frameDistance = distanceFor(speed, elapsed);
            int sideStep = GameCanvas.mul(GameCanvas.cos(heading - GameCanvas.QUARTER_ANGLE), frameDistance);
            int forward = GameCanvas.toInt(GameCanvas.cos(heading < 0 ? heading + GameCanvas.FULL_ANGLE : heading) * frameDistance);
            lateralPos += sideStep;
            slopeBefore = Game.slopeAt(segment);
            advance(forward);
            roadSlope = Game.slopeAt(segment);
        }

        justLanded = false;
        // On the ground, a drop in slope of more than jumpSlope across the step, with more than
        // 450 units travelled, launches a jump. The launch speed follows the sine of the slope
        // left behind and the speed, scaled by distance / 700 below 700. The start height
        // subtracts the road's rise over segOffset.
        if (heightAboveRoad == 0) {
            // a crest at speed launches the car
            if (slopeBefore - roadSlope > Tuning.jumpSlope && frameDistance > 450) {
                int gain = Tuning.jumpGain;
                if (Game.proHandling) {
                    gain = Tuning.jumpGainPro;
                }

                if (frameDistance >= 700) {
                    verticalVel = GameCanvas.toInt(GameCanvas.cos(slopeBefore - GameCanvas.QUARTER_ANGLE) * frameDistance / elapsed * gain);
                } else {
                    verticalVel = GameCanvas.toInt(GameCanvas.cos(slopeBefore - GameCanvas.QUARTER_ANGLE) * frameDistance / elapsed * frameDistance / 700 * gain);
                }

                heightAboveRoad = GameCanvas.toInt(GameCanvas.toInt(verticalVel) * elapsed * gain);
                heightAboveRoad -= GameCanvas.toInt(GameCanvas.toInt(GameCanvas.cos(roadSlope - GameCanvas.QUARTER_ANGLE) * segOffset) * gain);
                peakHeightAboveRoad = heightAboveRoad;
            }
        } else {
            // In the air, the height grows with the vertical speed and falls with the road's rise
            // over the distance travelled. Gravity takes elapsed * 2200 from the vertical speed,
            // and touching down sets justLanded. A hard landing on flat road rebounds with a third
            // of the speed at height 1, so the next frame is still airborne.
            heightAboveRoad += GameCanvas.toInt(GameCanvas.toInt(verticalVel) * elapsed);
            heightAboveRoad -= GameCanvas.toInt(GameCanvas.cos(roadSlope - GameCanvas.QUARTER_ANGLE) * frameDistance);

            if (heightAboveRoad > peakHeightAboveRoad) {
                peakHeightAboveRoad = heightAboveRoad;
            }
            verticalVel -= elapsed * 2200;
            if (heightAboveRoad <= 0) {
                justLanded = true;
                if (verticalVel < -GameCanvas.UNIT * 1200 && roadSlope == 0) {
                    verticalVel = -(verticalVel / 3);
                    heightAboveRoad = 1;
                } else {
                    verticalVel = 0;
                    heightAboveRoad = 0;
                }
            }
        }

        // Edge states: 0 on the road; 1 partly over an edge; 2 fully off; 3 within frameMode of an
        // edge that has a kerb (frameFlags bit 2 on the left, bit 1 on the right). When both sides
        // are crossed, the right side decides.
        edgeState = 0;
        // The left and right extents use the half widths for the current sprite frame.
        int left = lateralPos - carExtents[5 + steerAngle];
        int right = lateralPos + carExtents[5 - steerAngle];
        int leftEdge = Game.getRoadLeftEdge(segment);
        if (left < leftEdge) {
            edgeSide = 1;
            // A set flag on that side widens the edge by edgeMarginWidth: fully past the margin is
            // state 2, still inside it is state 3, and otherwise state 1.
            if ((Game.segmentEdgeFlags[segment] & 2) != 0) {
                if (right < leftEdge - Game.edgeMarginWidth) {
                    edgeState = 2;
                } else if (left >= leftEdge - Game.edgeMarginWidth) {
                    edgeState = 3;
                } else {
                    edgeState = 1;
                }
            } else if (right < leftEdge) {
                edgeState = 2;
            } else {
                edgeState = 1;
            }
        }
        int rightEdge = Game.getRoadRightEdge(segment);
        if (right > rightEdge) {
            edgeSide = 2;
            if ((Game.segmentEdgeFlags[segment] & 1) != 0) {
                if (left > rightEdge + Game.edgeMarginWidth) {
                    edgeState = 2;
                    // The right side returns early, so its result replaces the left one.
                    return;
                }
                if (right <= rightEdge + Game.edgeMarginWidth) {
                    edgeState = 3;
                    return;
                }
            } else if (left > rightEdge) {
                edgeState = 2;
                return;
            }
            edgeState = 1;
        }
    }

    /**
     * Entry index of the current raceType's row in tierTable.
     */
    private static int tier(int index) {
        return tierTable[raceType * 5 + index];
    }

    /**
     * Which of pairCount + 1 equal slices of the whole race distance the position falls in, after
     * shifting by the tier(0) share, floored at 0. With trackLength 100, 3 laps, 4 slices and
     * tier(0) 0, segment 50 on lap 2 is slot (50 + 100) * 4 / 300 = 2.
     */
    private static int fieldSlot(int segment, int lap) {
        int count = pairCount + 1;
        int slot = ((segment - GameCanvas.toInt(tier(0) * Game.trackLength * Game.lapLimit / count))
                + (lap - 1) * Game.trackLength) * count / (Game.trackLength * Game.lapLimit);
        if (slot < 0) {
            slot = 0;
        }
        return slot;
    }

    /**
     * Racer holding the given rank, or null when the rank is out of range or held by no one; rank
     * 0 asks for -1 and gets null.
     */
    private static Racer findRacerAt(int position) {
        if (position >= 0 && position <= Game.racers.length - 1) {
            for (int k = 0; k < Game.racers.length; k++) {
                if (Game.racers[k].rank == position) {
                    return Game.racers[k];
                }
            }
            return null;
        }
        return null;
    }

    private boolean isGrounded() {
        // Grounded means exactly zero height; a landing sets it to 0, or to 1 on a rebound.
        if (heightAboveRoad == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets gear from speed. Stopped means gear 1. Automatic upshifts run only while manualGearbox is
     * 0. A pending manual upshift is cleared once speed reaches the new gear, or undone if speed
     * falls below the lower gear's up point.
     */
    private void updateGear() {
        // lastGear and shiftedDown describe this call only.
        lastGear = gear;
        shiftedDown = false;
        if (speed == 0) {
            gear = 1;
            shiftPending = false;
            shiftedUp = false;
            return;
        }
        if (gear <= 0) {
            gear = 1;
            shiftPending = false;
            shiftedUp = false;
        }
        if (manualGearbox == 0) {
            while (gear < speedTiers.length - 1 && speed >= speedTiers[gear]) {
                gear++;
            }
        }
        // A pending upshift completes once speed reaches the new gear's range start,
        // speedTiers[gear - 1], and the gear drops back if speed falls below the lower gear's up
        // threshold. Automatic downshifts wait until the pending shift resolves.
        if (shiftPending) {
            int downThreshold = shiftThreshold(gear - 1, true);
            if (speed >= speedTiers[gear - 1]) {
                shiftPending = false;
                shiftedUp = false;
                return;
            }
            if (gear > 1 && speed < downThreshold) {
                gear--;
                shiftPending = false;
                shiftedUp = false;
                return;
            }
        } else {
            // Automatic downshift, also with the manual gearbox; each drop sets shiftedDown.
            while (gear > 1 && speed < speedTiers[gear - 1]) {
                gear--;
                shiftedDown = true;
            }
        }
    }

    /**
     * Chooses the player sprite frame, -4 to 4, from the angle between offset and the camera view,
     * including the curves between the camera's segment and the car's. The thresholds run from
     * marginTiny to marginLarge.
     */
    public final void updateSteerAngle() {
        int curve = this.offset - Game.cameraYaw - Game.cameraYawOffset;
        if (this.segment != Game.cameraSegment) {
            int seg = Game.cameraSegment;
            while (seg != this.segment) {
                seg = Game.nextIndex(seg);
                curve -= Game.segmentCurves[seg];
            }
        }
        prevSteerAngle = steerAngle;
        steerAngle = 0;
        if (curve <= -Game.marginLarge) {
            steerAngle = -4;
        } else if (curve <= -Game.marginMedium) {
            steerAngle = -3;
        } else if (curve <= -Game.marginSmall) {
            steerAngle = -2;
        } else if (curve <= -Game.marginTiny) {
            steerAngle = -1;
        } else if (curve >= Game.marginLarge) {
            steerAngle = 4;
        } else if (curve >= Game.marginMedium) {
            steerAngle = 3;
        } else if (curve >= Game.marginSmall) {
            steerAngle = 2;
        } else if (curve >= Game.marginTiny) {
            steerAngle = 1;
        }
        // turn at most one frame per update
        if (steerAngle < prevSteerAngle) {
            steerAngle = prevSteerAngle - 1;
        } else if (steerAngle > prevSteerAngle) {
            steerAngle = prevSteerAngle + 1;
        }
        // Example: from frame 0 with the angle past marginLarge, successive calls give 1, 2 and 3,
        // then 4 only in pro handling or a slide.
        int maxStep = 3;
        if (Game.proHandling || slideDir != 0) {
            maxStep = 4;
        }
        if (steerAngle > maxStep) {
            steerAngle = maxStep;
        }
        if (steerAngle < -maxStep) {
            steerAngle = -maxStep;
        }
    }

    /**
     * Starts a slide toward direction unless one is already running. slideAngle starts at the
     * current gap between steer and offset, and the slip budget is refreshed.
     */
    private void startSlide(int direction) {
        if (this.slideDir != 0) {
            return;
        }
        this.slideDir = direction;
        this.sliding = true;
        this.spunOut = false;
        slideAngle = Math.abs(this.steer - this.offset);
        computeSlipBudget();
    }

    /**
     * Slip budget from speed: slipBudgetLow at or below slipSpeedLow, slipBudgetHigh at or above
     * slipSpeedHigh, and linear between, so halfway between the speeds gives the mean of the
     * budgets.
     */
    private void computeSlipBudget() {
        int hiSpeed = Tuning.slipSpeedHigh;
        int loSpeed = Tuning.slipSpeedLow;
        int hiBudget = Tuning.slipBudgetHigh;
        int loBudget = Tuning.slipBudgetLow;
        if (speed <= loSpeed) {
            slipRemaining = loBudget;
        } else if (speed >= hiSpeed) {
            slipRemaining = hiBudget;
        } else {
            slipRemaining = loBudget
                    + (speed - loSpeed) * (hiBudget - loBudget)
                    / (hiSpeed - loSpeed);
        }
    }

    /**
     * Linear map of value from [from, to] onto [low, high], clamped at both ends; lerp(15, 10, 20,
     * 100, 200) is 150.
     */
    private static int lerp(int value, int from, int to, int low, int high) {
        if (value <= from) {
            return low;
        } else if (value >= to) {
            return high;
        } else {
            return low + (value - from) * (high - low) / (to - from);
        }
    }

    /**
     * Sets the corner drag factors from the slip angle and pulls speed toward the braking limit;
     * slip 0 leaves all three factors at UNIT. Up to 20 degrees, speed is left untouched.
     */
    private void applyCornerDrag(int slip) {
        int brakeAngleLow = 20 * GameCanvas.FULL_ANGLE / 360;
        int brakeAngleHigh = 80 * GameCanvas.FULL_ANGLE / 360;
        int brakeMax = GameCanvas.UNIT * 10 / 10;
        int brakeMin = GameCanvas.UNIT * 90 / 100;
        int accelAngleLow = 5 * GameCanvas.FULL_ANGLE / 360;
        int accelAngleHigh = 30 * GameCanvas.FULL_ANGLE / 360;
        int accelMin = GameCanvas.UNIT * 3 / 10;
        int distanceAngleLow = 5 * GameCanvas.FULL_ANGLE / 360;
        int distanceAngleHigh = 30 * GameCanvas.FULL_ANGLE / 360;
        int distanceFactorMax = GameCanvas.UNIT * 10 / 10;
        int distanceFactorMin = GameCanvas.UNIT * 7 / 10;
        brakeLimit = GameCanvas.UNIT;
        accelDamp = GameCanvas.UNIT;
        slipDistanceFactor = GameCanvas.UNIT;
        if (slip == 0) return;
        int size;
        // brakeLimit falls from UNIT at 20 degrees to nine tenths at 80. Speed drops to speed
        // times that limit, but by no more than 2275 per call.
        if ((size = Math.abs(slip)) >= brakeAngleHigh) {
            brakeLimit = brakeMin;
        } else if (size > brakeAngleLow) {
            brakeLimit = brakeMax
                    + (size - brakeAngleLow) * (brakeMin - brakeMax)
                    / (brakeAngleHigh - brakeAngleLow);
        } else {
            brakeLimit = brakeMax;
        }
        int limited = GameCanvas.mul(speed, brakeLimit);
        if (speed - limited > 2275) {
            speed -= 2275;
        } else {
            speed = limited;
        }
        // accelDamp stays at UNIT up to 5 degrees, then runs from nine tenths just above 5 degrees
        // to three tenths at 30.
        if (size >= accelAngleHigh) {
            accelDamp = accelMin;
        } else if (size > accelAngleLow) {
            accelDamp = brakeMin + (size - accelAngleLow) * (accelMin - brakeMin) / (accelAngleHigh - accelAngleLow);
        }
        // slipDistanceFactor falls from UNIT at 5 degrees to seven tenths at 30.
        if (size >= distanceAngleHigh) {
            slipDistanceFactor = distanceFactorMin;
            return;
        }
        if (size > distanceAngleLow) {
            slipDistanceFactor = distanceFactorMax + (size - distanceAngleLow) * (distanceFactorMin - distanceFactorMax) / (distanceAngleHigh - distanceAngleLow);
        }
    }

    /**
     * Feeds the shared spark pool while on the ground and not crashed, and clears it otherwise. On
     * surface 2, sparks need the early brakeDustTime of a brake skid, or a straight frame with the
     * target below half speed. On other surfaces any motion does, and bonus speed or a slide
     * always spawns them.
     */
    public final void updateSparkTrail(int elapsed) {
        if (this.isGrounded() && !this.crashed) {
            int surface = Game.segmentSurfacePairs[(this.segment << 1) + 1];

            if (this.edgeState != 0 && this.edgeState != 3) {
                surface = Game.edgeSurfaceParam(this.edgeSide, this.segment, 10);
            }

            if (surface == 2) {
                updateSparks(elapsed, 1, this.speed > 0 && (brakeSkidTimer > Tuning.brakeSkidTime - Tuning.brakeDustTime
                        || steerAngle == 0 && this.targetSpeed < this.speed >> 1)
                        || Game.bonusSpeed > 0 || this.slideDir != 0);
                return;
            }
            updateSparks(elapsed, 1, this.speed > 0 || Game.bonusSpeed > 0 || this.slideDir != 0);
            return;
        }
        resetSparks();
    }

    /**
     * Sets steer clamped to plus or minus limitAngle; returns false when clamped. setOffset does
     * the same for offset.
     */
    private boolean setSteer(int value, int limitAngle) {
        steer = value;
        if (steer > limitAngle) {
            steer = limitAngle;
            return false;
        } else if (steer < -limitAngle) {
            steer = -limitAngle;
            return false;
        } else {
            return true;
        }
    }

    private boolean setOffset(int value, int limitAngle) {
        offset = value;
        if (offset > limitAngle) {
            offset = limitAngle;
            return false;
        } else if (offset < -limitAngle) {
            offset = -limitAngle;
            return false;
        }
        return true;
    }

    /**
     * Speed at the Tuning.shiftPoints percent of the gear's range, using entry tier * 2 for up and
     * tier * 2 + 1 otherwise. With tiers 20000 and 40000 and 80 percent, the result is 36000. tier
     * must be at least 1.
     */
    final int shiftThreshold(int tier, boolean up) {
        int range = speedTiers[tier] - speedTiers[tier - 1];
        if (up) {
            return speedTiers[tier - 1] + range * Tuning.shiftPoints[tier << 1] / 100;
        }
        return speedTiers[tier - 1] + range * Tuning.shiftPoints[(tier << 1) + 1] / 100;
    }

    /**
     * value * 10 / 1024, rounded down, so 102400 shows as 1000.
     */
    public static int toDisplaySpeed(int value) {
        return value * 10 >> 10;
    }

    /**
     * Distance covered at speed value over elapsed milliseconds, in the 1024-per-segment units of
     * segOffset.
     */
    public static int distanceFor(int value, int elapsed) {
        return GameCanvas.toInt(GameCanvas.mul(value, elapsed) / 10 << 10);
    }

    /**
     * Blends from UNIT - range at conditions of 15 or lower to UNIT at 40 or higher along half a
     * cosine wave, so the change is gentle at both ends and reaches about UNIT - range / 2 midway.
     */
    private static int computeFriction(int conditions, int low, int high, int range) {
        if (conditions < 15) {
            conditions = 15;
        } else if (conditions > 40) {
            conditions = 40;
        }
        int angle = (conditions - 15) * GameCanvas.HALF_ANGLE / 25;
        int falloff = -GameCanvas.cos(angle);
        int full = GameCanvas.cos(0);
        int result = (((falloff + full) >> 1) * range + full * (GameCanvas.UNIT - range)) / full;
        if (result > GameCanvas.UNIT) {
            result = GameCanvas.UNIT;
        } else if (result < GameCanvas.UNIT - range) {
            result = GameCanvas.UNIT - range;
        }
        return result;
    }

    // heading kick after a wall hit, larger at higher speed
    private int wallKickAngle() {
        // The kick grows linearly from wallKickMinAngle at wallKickMinSpeed to wallKickMaxAngle at
        // wallKickMaxSpeed, and is clamped outside that range.
        int high = Game.wallKickMaxAngle;
        int low = Game.wallKickMinAngle;
        int speedHigh = Game.wallKickMaxSpeed;
        int speedLow = Game.wallKickMinSpeed;
        if (this.speed < speedLow) {
            return low;
        }
        if (this.speed > speedHigh) {
            return high;
        }
        return low + (this.speed - speedLow) * (high - low) / (speedHigh - speedLow);
    }

    /**
     * Moves along the track, counting curvature from the segment of the previous frame.
     */
    private void advance(int advanceBy) {
        this.moveAlong(this.prevSegment, advanceBy, false);
    }

    /**
     * For the player, position comes from Game.moveByAngle. While crashed and still moving,
     * the car skids sideways at the crash angle, away from the side recorded at the crash. Rivals
     * and raw moves only add to segOffset and wrap segments and laps.
     */
    private void moveAlong(int fromSegment, int moveDistance, boolean raw) {
        // Player moves go through Game.moveByAngle, which returns the new segment, lateral
        // position and offset and reports wall contact.
        if (this.kind == 0 && !raw) {
            boolean hitWall;
            if (this.crashed && this.speed > 0) {
                if (this.crashedLeft) {
                    hitWall = Game.moveByAngle(this.segment, this.lateralPos, this.segOffset, 100, Tuning.crashKickAngle, false);
                } else {
                    hitWall = Game.moveByAngle(this.segment, this.lateralPos, this.segOffset, 100, -Tuning.crashKickAngle, false);
                }
            } else {
                if (moveDistance == 0) {
                    return;
                }
                hitWall = Game.moveByAngle(this.segment, this.lateralPos, this.segOffset, moveDistance, this.steer, false);
            }

            this.segment = Game.resultSegment;
            this.lateralPos = Game.curPos;
            this.segOffset = Game.resultSegOffset;

            // When the segment changed, the curvature of every segment crossed is added to steer
            // so the angles stay relative to the road, and the lap is counted at each wrap. offset
            // keeps its gap to steer, and outside a slide both are clamped.
            if (fromSegment != this.segment) {
                int offsetDiff = this.offset - this.steer;
                int totalCurve = 0;
                int direction = 1;

                // walk the shorter way round the track
                if (fromSegment > this.segment && fromSegment - this.segment < Game.trackLength / 2
                        || fromSegment < this.segment && -(fromSegment - this.segment) > Game.trackLength / 2) {
                    direction = -1;
                }

                int seg = fromSegment;
                while (seg != this.segment) {
                    if ((seg += direction) >= Game.trackLength) {
                        seg -= Game.trackLength;
                        this.lap++;
                    } else if (seg < 0) {
                        seg += Game.trackLength;
                        this.lap--;
                        if (this.lap < 0) {
                            this.lap = 0;
                        }
                    }
                    // Forward, the segment entered turns the heading; backward, the one left
                    // turns it back.
                    totalCurve += direction > 0 ? Game.segmentCurves[seg] : -Game.segmentCurves[(seg + 1) % Game.trackLength];
                }

                if (this.slideDir != 0) {
                    this.steer += totalCurve;
                    this.offset = this.steer + offsetDiff;
                } else {
                    this.setSteer(this.steer + totalCurve, Game.maxTurnAngle);
                    this.setOffset(this.steer + offsetDiff, Game.maxTurnAngle);
                }
            }

            // A wall contact from moveByAngle turns the heading away from that side of the
            // road.
            if (hitWall) {
                int kick = this.wallKickAngle();
                // A car on the positive side is kicked with a negative angle, and the reverse.
                if (this.lateralPos > 0) {
                    kick = -kick;
                }
                this.steer = kick;
                this.offset = kick >> 1;
                return;
            }
        } else {
            if (moveDistance == 0) {
                return;
            }

            if (this.kind == 1) {
                // scale the step for the lane's distance from the curve centre
                int curve = Math.abs(Game.segmentCurves[segment]);
                // curve becomes the share of the segment's curvature that the step covers. Adding
                // the lateral position on the curve's side gives a larger radius there, so a car
                // on the positive side of a positive curve advances less.
                int part = GameCanvas.toInt(((1024 - moveDistance) * curve << 12) / 1024);
                if (part != curve) {
                    curve -= part;
                }
                if (curve != 0) {
                    int laneDistance = GameCanvas.toInt((Game.fullTurnPerViewWidth * moveDistance << 12) / curve);
                    int radius = laneDistance + (Game.segmentCurves[segment] > 0 ? this.lateralPos : -this.lateralPos);
                    int scaled = moveDistance;
                    if (radius != 0) {
                        scaled = laneDistance * moveDistance / radius;
                    }
                    moveDistance = scaled;
                }
            }

            // Each 1024 units is one segment, and wrapping past either end of the track changes
            // the lap.
            this.segOffset += moveDistance;

            while (this.segOffset >= 1024) {
                this.segOffset -= 1024;
                segment++;
                if (segment >= Game.trackLength) {
                    this.lap++;
                    segment = 0;
                }
            }

            while (this.segOffset < 0) {
                this.segOffset += 1024;
                segment--;
                if (segment < 0) {
                    segment = Game.trackLength - 1;
                    this.lap--;
                }
            }
        }
    }

    /**
     * Places the car at distance from a given start point along heading, using Game.moveAlongTrack.
     * The road curvature crossed on the way is added the short way round, in the same way as
     * moveAlong.
     */
    final void placeOnTrack(int lap, int fromSegment, int lateral, int startOffset, int distance, int heading) {
        boolean hitWall = Game.moveAlongTrack(fromSegment, lateral, startOffset, distance, heading, false);
        segment = Game.resultSegment;
        lateralPos = Game.curPos;
        segOffset = Game.resultSegOffset;
        // lap is set from the argument only when the segment changes, then adjusted at each wrap.
        // Unlike moveAlong, offset is turned by the curve itself instead of being kept at its gap
        // to steer.
        if (fromSegment != segment) {
            this.lap = lap;
            int totalCurve = 0;
            int delta = segment - fromSegment;
            if (Math.abs(delta) > Game.trackLength >> 1) {
                if (delta > 0) {
                    delta -= Game.trackLength;
                } else {
                    delta += Game.trackLength;
                }
            }

            while (fromSegment != segment) {
                if (delta > 0) {
                    fromSegment++;
                    if (fromSegment >= Game.trackLength) {
                        fromSegment -= Game.trackLength;
                        this.lap++;
                    }
                    totalCurve += Game.segmentCurves[fromSegment];
                    continue;
                }
                if (delta < 0) {
                    if (--fromSegment < 0) {
                        fromSegment += Game.trackLength;
                        this.lap--;
                        if (this.lap < 0) {
                            this.lap = 0;
                        }
                    }
                    totalCurve -= Game.segmentCurves[fromSegment];
                }
            }
            if (this.slideDir != 0) {
                this.steer += totalCurve;
                this.offset += totalCurve;
            } else {
                this.setSteer(this.steer + totalCurve, Game.maxTurnAngle);
                this.setOffset(this.offset + totalCurve, Game.maxTurnAngle);
            }
        }
        if (hitWall) {
            int kick = wallKickAngle();
            if (this.lateralPos > 0) {
                kick = -kick;
            }
            this.steer = kick;
            this.offset = kick >> 1;
        }
    }

    /**
     * Signed distance to other in 1/1024 segment units, counting laps and with no wrap-around. A
     * positive result means this car is ahead; one lap is Game.trackLength << 10.
     */
    final int distanceTo(Racer other) {
        int dLap = lap - other.lap;
        int dSeg = segment - other.segment;
        int dist = dLap * Game.trackLength + dSeg;
        return (dist << 10) + segOffset - other.segOffset;
    }

    /**
     * Signed gap from the second position to the first, in 1/1024 segment units, measured the
     * short way round the track. With a trackLength of 100, seg1 2 and seg2 98, diff -96 becomes +4,
     * so the result is 4096 plus offset1 minus offset2.
     */
    private static int segmentDistance(int seg1, int offset1, int seg2, int offset2) {
        int diff = seg1 - seg2;
        if (Math.abs(diff) > Game.trackLength >> 1) {
            if (diff > 0) {
                diff -= Game.trackLength;
            } else {
                diff += Game.trackLength;
            }
        }
        return (diff << 10) + offset1 - offset2;
    }

    /**
     * Branch side of this car's segment: -1 inside the first left branch range, 1 inside the first
     * right one, and 0 otherwise or when either branch table is missing.
     */
    private int trackSide() {
        if (Game.leftBranchRanges == null || Game.rightBranchRanges == null) {
            return 0;
        }
        if (segment >= Game.leftBranchStart(0) && segment <= Game.leftBranchEnd(0)) {
            return -1;
        }
        if (segment >= Game.rightBranchStart(0) && segment <= Game.rightBranchEnd(0)) {
            return 1;
        }
        return 0;
    }
}
