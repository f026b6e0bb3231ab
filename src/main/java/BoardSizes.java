/**
 * Screen positions: the horizontal centre of the 348-pixel view, and the width of the scrolling
 * footer text (the whole view). boardDepth is not read.
 */
interface BoardSizes
{

    static final int centerX = initCenterX();
    static final int footerWidth = initFooterWidth();
    static final int boardDepth = initBoardDepth();

    static int initCenterX()
    {
        return 174;
    }

    static int initFooterWidth()
    {
        return 348;
    }

    static int initBoardDepth()
    {
        return 348;
    }
}
