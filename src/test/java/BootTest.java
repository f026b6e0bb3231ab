import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** A new user starts the game and reaches the main menu, then moves through it. */
public class BootTest
{
    @Test
    public void startsAtTheLogoAndReachesTheMainMenu() throws Exception
    {
        GameDriver.start();
        // Scene 2 gets 5 s to appear, then scene 3 gets up to 15 s.
        GameDriver.waitFor(2, 5000);
        GameDriver.waitFor(3, 15000);
        // Keypad 5, held as long as a thumb holds it, confirms the sound prompt, the end of the
        // loading and the title (the loading rebinds '5' while it is held); the arrows then work.
        long end = System.currentTimeMillis() + 30000;
        // The loop keeps pressing until scene 6 shows or 30 s pass. The waitFor after it fails the
        // test if the deadline was reached first.
        while(!GameDriver.at(6) && System.currentTimeMillis() < end)
        {
            GameDriver.hold(Canvas.KEY_NUM5, 300);
            Thread.sleep(300);
        }
        GameDriver.waitFor(6, 1000);
        assertEquals(0, GameDriver.getInt("selectedCell"));
        // Two presses of down move from row 0 to row 2.
        GameDriver.press(GameDriver.down(), 2);
        assertEquals(2, GameDriver.getInt("selectedCell"));
        // Up from the first row wraps to the last of the seven rows.
        GameDriver.press(GameDriver.up(), 3);
        assertEquals(6, GameDriver.getInt("selectedCell"));
        // Fire on row 6 opens the exit dialog, scene 7.
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(7, 3000);
        // No leaves the exit dialog and puts the cursor back on the row used.
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(6, 3000);
        assertEquals(6, GameDriver.getInt("selectedCell"));
        // DOWN wraps to the first row and, again, to the second: the career hub.
        GameDriver.press(GameDriver.down(), 2);
        GameDriver.press(GameDriver.fire());
        // Scene 19, the hub, leaves at least one scene on the stack.
        GameDriver.waitFor(19, 3000);
        assertTrue(Game.sceneStackDepth > 0);
    }
}
