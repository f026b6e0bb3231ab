/**
 * The record screens' names for the icon grid sizes of IconSizes (title, text and counter x).
 */
interface RectSizes
{

    static final int titleX = IconSizes.gridWidth;
    static final int textX = IconSizes.gridHeight;
    static final int counterX = IconSizes.gridSpan;
}
