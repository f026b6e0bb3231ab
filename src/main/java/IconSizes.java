/**
 * Icon grid width, height and span, all 174, each returned by its own method.
 */
interface IconSizes
{

    static final int gridWidth = initGridWidth();
    static final int gridHeight = initGridHeight();
    static final int gridSpan = initGridSpan();

    static int initGridWidth()
    {
        return 174;
    }

    static int initGridHeight()
    {
        return 174;
    }

    static int initGridSpan()
    {
        return 174;
    }
}
