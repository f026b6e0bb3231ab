/**
 * Line height, returned by a method rather than written as a literal.
 */
interface TileSizes
{

    static final int lineHeight = initLineHeight();

    static int initLineHeight()
    {
        return 174;
    }
}
