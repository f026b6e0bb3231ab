/**
 * Small and wide text gaps, returned by methods rather than written as literals.
 */
interface TextSizes
{

    static final int smallGap = initSmallGap();
    static final int wideGap = initWideGap();
    /** The text box's name for the wide gap. */
    static final int bottomY = wideGap;

    static int initSmallGap()
    {
        return 52;
    }

    static int initWideGap()
    {
        return 210;
    }
}
