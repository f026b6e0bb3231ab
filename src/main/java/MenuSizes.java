/**
 * The vertical centre of the 240-pixel view, where the page arrows are centred; returned by a
 * method rather than written as a literal.
 */
interface MenuSizes
{

    static final int centerY = initCenterY();

    static int initCenterY()
    {
        return 120;
    }
}
