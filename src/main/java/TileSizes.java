/**
 * The x of the page counter of the help screen (the centre of the view), returned by a method
 * rather than written as a literal.
 */
interface TileSizes
{

    static final int counterX = initCounterX();

    static int initCounterX()
    {
        return 174;
    }
}
