/**
 * Panel widths. The icon and button widths are both 120, and the row width of 150 is the largest.
 */
interface PanelSizes
{

    static final int iconWidth = initIconWidth();
    static final int labelWidth = initLabelWidth();
    static final int rowWidth = initRowWidth();
    static final int buttonWidth = initButtonWidth();

    static int initIconWidth()
    {
        return 120;
    }

    static int initLabelWidth()
    {
        return 130;
    }

    static int initRowWidth()
    {
        return 150;
    }

    static int initButtonWidth()
    {
        return 120;
    }
}
