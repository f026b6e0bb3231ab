/**
 * Board dimensions; the height and depth are each twice the cell width.
 */
interface BoardSizes
{

    static final int cellWidth = initCellWidth();
    static final int boardHeight = initBoardHeight();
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
