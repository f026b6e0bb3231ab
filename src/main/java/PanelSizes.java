/**
 * The screen row of the road projection's centre in each camera view mode (0 to 2; the mode 3
 * value is set only by a branch that tests mode 2 again).
 */
interface PanelSizes
{

    static final int mode0CenterY = initMode0CenterY();
    static final int mode1CenterY = initMode1CenterY();
    static final int mode2CenterY = initMode2CenterY();
    static final int mode3CenterY = initMode3CenterY();

    static int initMode0CenterY()
    {
        return 120;
    }

    static int initMode1CenterY()
    {
        return 130;
    }

    static int initMode2CenterY()
    {
        return 150;
    }

    static int initMode3CenterY()
    {
        return 120;
    }
}
