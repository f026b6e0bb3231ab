/**
 * Height of the credits' scrolling text window, returned by a method rather than written as a
 * literal.
 */
interface ButtonSizes
{

    static final int creditsHeight = initCreditsHeight();

    static int initCreditsHeight()
    {
        return 130;
    }
}
