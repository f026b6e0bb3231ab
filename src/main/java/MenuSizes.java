/**
 * Default menu width, returned by a method rather than written as a literal.
 */
interface MenuSizes
{

    static final int defaultWidth = initDefaultWidth();

    static int initDefaultWidth()
    {
        return 120;
    }
}
