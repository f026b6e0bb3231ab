/**
 * Secondary button width, returned by a method rather than written as a literal.
 */
interface ButtonSizes
{

    static final int secondaryWidth = initSecondaryWidth();

    static int initSecondaryWidth()
    {
        return 130;
    }
}
