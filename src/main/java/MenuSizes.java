/**
 * Default menu width, returned by a method rather than written as a literal.
 */
interface MenuSizes
{

    static final int defaultWidth = initDefaultWidth();
    /** The menu's name for the same width. */
    static final int height = defaultWidth;

    static int initDefaultWidth()
    {
        return 120;
    }
}
