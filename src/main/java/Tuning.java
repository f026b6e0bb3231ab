/**
 * Racer's handling constants. Speeds are (km/h << 12) * 10 / 36, times are in 1/4096 s, fractions
 * are fixed point with 4096 as one, and angles scale GameCanvas.FULL_ANGLE. The Pro values apply
 * with pro handling. wideFrame and offsetScale are not read.
 */
interface Tuning
{

    /**
     * These initializers read GameCanvas fields, so those fields must be set before this interface
     * is first used.
     */
    static final int rivalDetailScale = GameCanvas.baseInset + (GameCanvas.UNIT >> 3);
    /**
     * Converts degrees to engine angle units; for example, 12 degrees is 12 * FULL_ANGLE / 360.
     */
    static final int rivalFacingAngle = 12 * GameCanvas.FULL_ANGLE / 360;
    /**
     * Fractions here are parts of 4096: 1228 is 0.3 (0.3 × 4096 = 1228.8, cut down), 1638 is 0.4,
     * 819 is 0.2 and 409 is 0.1.
     */
    static final int sparkAnimTime = initSparkAnimTime();
    /**
     * 4096, one whole on the same scale.
     */
    static final int brakeHoldMax = initBrakeHoldMax();
    static final int sparkScaleEnd = initSparkScaleEnd();
    static final int sparkLifetime = initSparkLifetime();
    /**
     * initSlideEndFactor returns 1228 (0.3) whatever its local tables hold.
     */
    static final int slideEndFactor = initSlideEndFactor();
    static final int slideSparkLifetime = initSlideSparkLifetime();
    /**
     * 3276 is 0.8 of 4096.
     */
    static final int topGearDecay = initTopGearDecay();
    static final int sparkInterval = initSparkInterval();
    static final int innerGripRange = initInnerGripRange();
    /**
     * 1843 is 0.45 of 4096.
     */
    static final int topGearGripRange = initTopGearGripRange();
    static final int slideYawHighSpeed = initSlideYawHighSpeed();
    /**
     * Four fifths of UNIT: shifting left by 2 multiplies by 4 before the division by 5.
     */
    static final int slideEndFactorPro = (GameCanvas.UNIT << 2) / 5;
    /**
     * One and a half UNIT; multiplying before dividing keeps the half, whereas UNIT * (3 / 2)
     * would give only UNIT.
     */
    static final int brakeSkidTime = GameCanvas.UNIT * 3 / 2;
    /**
     * Equal to assistSlideSpeedMin, both 200 km/h.
     */
    static final int crashSpeed = initCrashSpeed();
    /**
     * Angles use degrees * FULL_ANGLE / 360 with the multiplication first, so small angles keep
     * their fraction; dividing first would give 0 for any FULL_ANGLE below 360.
     */
    static final int crashSteer = 30 * GameCanvas.FULL_ANGLE / 360;
    static final int outerGripRange = initOuterGripRange();
    static final int brakeDustTime = initBrakeDustTime();
    static final int landingCooldown = initLandingCooldown();
    static final int crashKickAngle = 30 * GameCanvas.FULL_ANGLE / 360;
    /**
     * 130 km/h, which is 147911 after truncation.
     */
    static final int tapSlideSpeed = initTapSlideSpeed();
    /**
     * The assisted slide speeds span 200 to 230 km/h and the slide end speeds 150 to 180 km/h.
     */
    static final int assistSlideSpeedMax = initAssistSlideSpeedMax();
    static final int slideEndSpeedMax = initSlideEndSpeedMax();
    static final int assistSlideSpeedMin = initAssistSlideSpeedMin();
    static final int slideEndSpeedMin = initSlideEndSpeedMin();
    static final int slideGrowRate = GameCanvas.UNIT >> 1;
    static final int brakeHoldGain = GameCanvas.UNIT >> 1;
    static final int hitRecovery = initHitRecovery();
    /**
     * 8192, twice hitRecovery.
     */
    static final int crashRecovery = initCrashRecovery();
    static final int slipSpeedHigh = initSlipSpeedHigh();
    static final int slipSpeedLow = initSlipSpeedLow();
    /**
     * 1.2 and 0.6 UNIT, each multiplied before dividing by 10.
     */
    static final int slipBudgetHigh = GameCanvas.UNIT * 12 / 10;
    static final int slipBudgetLow = GameCanvas.UNIT * 6 / 10;
    /**
     * With pro handling the steer-with factor rises from 1.4 to 1.8 UNIT, while steer-against
     * stays at 1.5 UNIT.
     */
    static final int slideSteerWithPro = GameCanvas.UNIT * 9 / 5;
    static final int slideSteerAgainstPro = GameCanvas.UNIT * 3 / 2;
    static final int slideTurnSpeedLow = initSlideTurnSpeedLow();
    static final int slideTurnSpeedHigh = initSlideTurnSpeedHigh();
    static final int slideTurnGainHigh = GameCanvas.UNIT * 12 / 10;
    /**
     * 0.4 UNIT, against 1.2 UNIT for the high gain.
     */
    static final int slideTurnGainLow = (GameCanvas.UNIT << 2) / 10;
    static final int slideSteerWith = GameCanvas.UNIT * 7 / 5;
    static final int slideSteerAgainst = GameCanvas.UNIT * 3 / 2;
    static final int slideGrowSpeedLow = initSlideGrowSpeedLow();
    static final int slideGrowSpeedHigh = initSlideGrowSpeedHigh();
    /**
     * The Pro slide growth range, 80 to 280 km/h, is wider at both ends than the standard 100 to
     * 240 km/h.
     */
    static final int slideGrowSpeedLowPro = initSlideGrowSpeedLowPro();
    static final int slideGrowSpeedHighPro = initSlideGrowSpeedHighPro();
    /**
     * The Pro counter-steer angles of 2 and 30 degrees replace the standard 1 and 5 degrees.
     */
    static final int counterAngleLowPro = 2 * GameCanvas.FULL_ANGLE / 360;
    static final int counterAngleHighPro = 30 * GameCanvas.FULL_ANGLE / 360;
    /**
     * The Pro counter-steer speeds equal the standard ones: 120 and 230 km/h for wide, 100 and 180
     * km/h for narrow.
     */
    static final int counterStartSpeedWidePro = initCounterStartSpeedWidePro();
    static final int counterFullSpeedWidePro = initCounterFullSpeedWidePro();
    static final int counterStartSpeedNarrowPro = initCounterStartSpeedNarrowPro();
    static final int counterFullSpeedNarrowPro = initCounterFullSpeedNarrowPro();
    /**
     * Twice UNIT: shifted left by 2 and then halved; the Pro value below is exactly UNIT.
     */
    static final int jumpGain = (GameCanvas.UNIT << 2) / 2;
    static final int jumpGainPro = GameCanvas.UNIT * 3 / 3;
    static final int slideTurnSpeedLowPro = initSlideTurnSpeedLowPro();
    static final int slideTurnSpeedHighPro = initSlideTurnSpeedHighPro();
    static final int wideFrame = GameCanvas.UNIT * 5;
    /**
     * One degree, which becomes 0 if FULL_ANGLE is below 360.
     */
    static final int counterAngleLow = 1 * GameCanvas.FULL_ANGLE / 360;
    static final int counterAngleHigh = 5 * GameCanvas.FULL_ANGLE / 360;
    static final int counterStartSpeedWide = initCounterStartSpeedWide();
    static final int counterFullSpeedWide = initCounterFullSpeedWide();
    static final int counterStartSpeedNarrow = initCounterStartSpeedNarrow();
    static final int counterFullSpeedNarrow = initCounterFullSpeedNarrow();
    /**
     * 50 degrees in engine angle units.
     */
    static final int maxSlideAngle = 50 * GameCanvas.FULL_ANGLE / 360;
    static final int jumpSlope = 4 * GameCanvas.FULL_ANGLE / 360;
    /**
     * With integer division this becomes 0 whenever UNIT is below 200.
     */
    static final int steerMinSpeed = GameCanvas.UNIT / 200;
    /**
     * A quarter of UNIT.
     */
    static final int sparkScaleStart = GameCanvas.UNIT / 4;
    /**
     * Pairs of percentages per tier, the up-shift point and then the ideal point; the first and
     * last pairs are 0.
     */
    static final int shiftPoints[] = {
        0, 0, 50, 60, 30, 45, 50, 60, 50, 60, 
        40, 55, 40, 55, 0, 0
    };
    /**
     * 150 km/h, which is 170666 after truncation.
     */
    static final int yawMinSpeed = initYawMinSpeed();
    /**
     * 9.5 UNIT, multiplied by 95 before dividing by 10.
     */
    static final int yawDecelDivisor = GameCanvas.UNIT * 95 / 10;
    /**
     * 12288 is three times 4096.
     */
    static final int yawLimit = initYawLimit();
    /**
     * 0.6 UNIT.
     */
    static final int yawDecel = GameCanvas.UNIT * 6 / 10;
    static final int trailPoints[] = {
        2, 3, 4, 5
    };
    /**
     * The Pro gains are one whole (4096) and 0.2 UNIT, against 1.2 and 0.4 UNIT without pro.
     */
    static final int slideTurnGainHighPro = initSlideTurnGainHighPro();
    static final int slideTurnGainLowPro = (GameCanvas.UNIT << 1) / 10;
    static final int slideYawLowSpeed = initSlideYawLowSpeed();
    /**
     * 60 km/h, which is 68266 after truncation.
     */
    static final int smoothingMinSpeed = initSmoothingMinSpeed();
    static final int offsetScale = initOffsetScale();

    static int initSparkAnimTime()
    {
        return 1228;
    }

    static int initBrakeHoldMax()
    {
        return 4096;
    }

    static int initSparkScaleEnd()
    {
        return 4096;
    }

    static int initSparkLifetime()
    {
        return 1638;
    }

    // Builds local tables that are never read afterwards.
    static int initSlideEndFactor()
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

    static int initSlideSparkLifetime()
    {
        return 1638;
    }

    static int initTopGearDecay()
    {
        return 3276;
    }

    static int initSparkInterval()
    {
        return 409;
    }

    static int initInnerGripRange()
    {
        return 409;
    }

    static int initTopGearGripRange()
    {
        return 1843;
    }

    static int initSlideYawHighSpeed()
    {
        return 3276;
    }

    static int initCrashSpeed()
    {
        // Worked: 200 << 12 is 819200, times 10 is 8192000, and dividing by 36 gives 227555, which
        // is 200 km/h as metres per second times 4096.
        return (200 << 12) * 10 / 36;
    }

    static int initOuterGripRange()
    {
        return 409;
    }

    static int initBrakeDustTime()
    {
        return 1024;
    }

    static int initLandingCooldown()
    {
        return 1024;
    }

    static int initTapSlideSpeed()
    {
        // 130 << 12 is 532480, times 10 is 5324800, and dividing by 36 gives 147911.
        return (130 << 12) * 10 / 36;
    }

    static int initAssistSlideSpeedMax()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initSlideEndSpeedMax()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initAssistSlideSpeedMin()
    {
        return (200 << 12) * 10 / 36;
    }

    static int initSlideEndSpeedMin()
    {
        return (150 << 12) * 10 / 36;
    }

    static int initHitRecovery()
    {
        return 4096;
    }

    static int initCrashRecovery()
    {
        return 8192;
    }

    static int initSlipSpeedHigh()
    {
        // The largest product here, (280 << 12) * 10 = 11468800, stays well inside int range, so
        // none of these speed conversions overflow.
        return (280 << 12) * 10 / 36;
    }

    static int initSlipSpeedLow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initSlideTurnSpeedLow()
    {
        return (90 << 12) * 10 / 36;
    }

    static int initSlideTurnSpeedHigh()
    {
        return (220 << 12) * 10 / 36;
    }

    static int initSlideGrowSpeedLow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initSlideGrowSpeedHigh()
    {
        return (240 << 12) * 10 / 36;
    }

    static int initSlideGrowSpeedLowPro()
    {
        return (80 << 12) * 10 / 36;
    }

    static int initSlideGrowSpeedHighPro()
    {
        return (280 << 12) * 10 / 36;
    }

    static int initCounterStartSpeedWidePro()
    {
        return (120 << 12) * 10 / 36;
    }

    static int initCounterFullSpeedWidePro()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initCounterStartSpeedNarrowPro()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initCounterFullSpeedNarrowPro()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initSlideTurnSpeedLowPro()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initSlideTurnSpeedHighPro()
    {
        return (280 << 12) * 10 / 36;
    }

    static int initCounterStartSpeedWide()
    {
        return (120 << 12) * 10 / 36;
    }

    static int initCounterFullSpeedWide()
    {
        return (230 << 12) * 10 / 36;
    }

    static int initCounterStartSpeedNarrow()
    {
        return (100 << 12) * 10 / 36;
    }

    static int initCounterFullSpeedNarrow()
    {
        return (180 << 12) * 10 / 36;
    }

    static int initYawMinSpeed()
    {
        return (150 << 12) * 10 / 36;
    }

    static int initYawLimit()
    {
        // Three times 4096.
        return 12288;
    }

    static int initSlideTurnGainHighPro()
    {
        return 4096;
    }

    static int initSlideYawLowSpeed()
    {
        return 4096;
    }

    static int initSmoothingMinSpeed()
    {
        return (60 << 12) * 10 / 36;
    }

    static int initOffsetScale()
    {
        return 9102;
    }
}
