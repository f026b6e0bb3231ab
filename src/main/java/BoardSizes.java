/**
 * Board dimensions; the height and depth are each twice the cell width.
 */
interface BoardSizes
{

    static final int cellWidth = initCellWidth();
    static final int boardHeight = initBoardHeight();
    /** The footer text's name for the board height (348, the footer's clip width). */
    static final int footerX = boardHeight;
    static final int boardDepth = initBoardDepth();

    static int initCellWidth()
    {
        return 174;
    }

    static int initBoardHeight()
    {
        return 348;
    }

    static int initBoardDepth()
    {
        return 348;
    }
}
