/**
 * Layout constants: the y of the steering sprite in view mode 1, the range of the speed gauge's
 * needle angle (derived from the engine view fields when the interface is first initialized) and
 * the lap flash times.
 */
interface LayoutConstants
{

    static final int steerSpriteY = initSteerSpriteY();
    /**
     * This reads GameCanvas.viewLeft and viewWidth at class initialization, so those must already
     * be set.
     */
    static final int needleMinAngle = -(GameCanvas.viewLeft + (GameCanvas.viewWidth >> 1));
    static final int needleMaxAngle = GameCanvas.viewWidth >> 1;
    static final int rowHeight = initRowHeight();
    static final int columnSpan = initColumnSpan();
    /**
     * With a row height of 174 and a column span of 282 this is 174 - 141 = 33.
     */
    static final int baseline = rowHeight - (columnSpan >> 1);
    static final int flashToggleTime = initFlashToggleTime();
    static final int flashDuration = initFlashDuration();

    static int initSteerSpriteY()
    {
        return 232;
    }

    static int initRowHeight()
    {
        return 174;
    }

    static int initColumnSpan()
    {
        return 282;
    }

    static int initFlashToggleTime()
    {
        return 819;
    }

    static int initFlashDuration()
    {
        return 16384;
    }
}
