/**
 * The page screen's name for the line height of TileSizes (the counter x).
 */
interface PageLayout
{

    static final int counterX = TileSizes.lineHeight;
}
