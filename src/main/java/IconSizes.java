/**
 * The x of the title, the text and the page counter of the controls help, all 174 (the centre of
 * the view), each returned by its own method.
 */
interface IconSizes
{

    static final int titleX = initTitleX();
    static final int textX = initTextX();
    static final int counterX = initCounterX();

    static int initTitleX()
    {
        return 174;
    }

    static int initTextX()
    {
        return 174;
    }

    static int initCounterX()
    {
        return 174;
    }
}
