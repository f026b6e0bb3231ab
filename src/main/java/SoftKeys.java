/**
 * Left and right soft key codes, -6 and -7, held in static fields that can be changed.
 */
final class SoftKeys
{

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
}
