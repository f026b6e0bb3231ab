/*
 * A plain stand-in for an outside add-on panel that cannot be had. The game opens that panel from
 * main-menu row 2 (scene 50), hands it the screen at boot load step 17, and forwards keys and
 * pointer events to it. This class answers in its place: it reports the panel as present, paints a
 * plain panel with the title it was given, and reports done when the select or back key or a tap
 * reaches it, so the game's own code around the panel runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class PlayerData
{

    private static String title = "";
    private static boolean tapped;

    // The panel is always there, so main-menu row 2 is shown.
    static boolean isAvailable()
    {
        return true;
    }

    // Off: the final congratulation (scene 41) goes back to the main menu rather than to the
    // panel's notice (scene 43).
    static boolean isFeatureEnabled()
    {
        return false;
    }

    static void show(String text, int mode)
    {
        title = text;
        tapped = false;
    }

    /**
     * Codes come from the panel scene: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back.
     * Returns true (done) for select and back, and once a tap has reached the panel.
     */
    static boolean handleKey(int code)
    {
        boolean done = tapped || code == 25 || code == 26;
        tapped = false;
        return done;
    }

    static void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 348, 240);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 20, 307, 199);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(title, 174, 40, Graphics.TOP | Graphics.HCENTER);
    }

    // The plain panel has nothing to pause or resume.
    static void setActive(boolean active)
    {
    }

    // A tap anywhere closes the plain panel, as the select key does.
    static void onPress(int x, int y)
    {
    }

    static void onRelease(int x, int y)
    {
        tapped = true;
    }

    static void onDrag(int x, int y)
    {
    }

    // The plain panel has nothing to prepare or draw while the game loads.
    static void paintScreen(MIDlet midlet, Graphics g, int width, int height)
    {
    }
}
