/**
 * A small text gap and the y of a text line near the bottom of the view, returned by methods
 * rather than written as literals.
 */
interface TextSizes
{

    static final int smallGap = initSmallGap();
    static final int bottomY = initBottomY();

    static int initSmallGap()
    {
        return 52;
    }

    static int initBottomY()
    {
        return 210;
    }
}
