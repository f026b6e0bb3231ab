/**
 * Layout constants, some derived from the engine view fields when the interface is first
 * initialized.
 */
interface LayoutConstants
{

    static final int slotWidth = initSlotWidth();
    /**
     * This reads GameCanvas.viewLeft and viewWidth at class initialization, so those must already
     * be set.
     */
    static final int negativeOffset = -(GameCanvas.viewLeft + (GameCanvas.viewWidth >> 1));
    static final int halfWidth = GameCanvas.viewWidth >> 1;
    static final int rowHeight = initRowHeight();
    static final int columnSpan = initColumnSpan();
    /**
     * With a row height of 174 and a column span of 282 this is 174 - 141 = 33.
     */
    static final int baseline = rowHeight - (columnSpan >> 1);
    static final int flashToggleTime = initFlashToggleTime();
    static final int flashDuration = initFlashDuration();

    static int initSlotWidth()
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
