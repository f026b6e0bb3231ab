import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt at boot, then the main menu's Options, Help and Exit rows, as a user drives
 * them. The tests share one running game and go in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
    /** A tap at a point of the game's 348x240 landscape frame, on the portrait screen. */
    static void tap(int x, int y) throws Exception
    {
        // The game's frame is turned a quarter on the portrait screen, so landscape (x, y) becomes
        // portrait (240 - y, x); tap(261, 139) presses at (101, 261).
        GameDriver.game.pointerPressed(240 - y, x);
        Thread.sleep(100);
        GameDriver.game.pointerReleased(240 - y, x);
        // The 250 ms after release gives the game a frame or more to act on the tap before the
        // next step reads its state.
        Thread.sleep(250);
    }

    @Test
    public void test1SoundPromptTakesTheKeypadAndTouch() throws Exception
    {
        GameDriver.start();
        // Boot can take up to 15 s to reach the sound prompt (scene 3), since it loads the packs
        // first.
        GameDriver.waitFor(3, 15000);
        // The prompt's dialog tint lets the grey screen show through: it blends, not covers.
        int[] pixel = new int[1];
        ((Image)GameDriver.get("spriteSheet")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] >> 16 & 0xFF) > 0x50);
        // '4' and '6' switch the choice like LEFT and RIGHT.
        GameDriver.press('6');
        assertEquals(1, GameDriver.getInt("selectedCell"));
        GameDriver.press('4');
        assertEquals(0, GameDriver.getInt("selectedCell"));
        // This leaves "on" marked, so the two taps below land on the choice the keys already
        // picked.
        GameDriver.press('6');
        // Tapping "on", which the keys marked, then tapping it again, chooses it a second later.
        tap(261, 139);
        tap(261, 139);
        GameDriver.waitFor(4, 3000);
        // Scene 4 comes only after the second tap, and it records the choice as sound on.
        assertEquals(1, GameDriver.getInt("soundEnabledFlags"));
        // FIRE does nothing until the bar is full.
        GameDriver.press(GameDriver.fire());
        assertTrue(GameDriver.at(4));
        // FIRE is repeated until scene 5 shows, because the presses before the bar fills are
        // ignored.
        GameDriver.pressUntil(GameDriver.fire(), 5, 30000);
        // The title takes a tap as well as FIRE.
        tap(174, 120);
        GameDriver.waitFor(6, 3000);
    }

    @Test
    public void test2OptionToggleIsSavedInTheSettingsStore() throws Exception
    {
        // Each test starts where the one before left off, on the main menu (scene 6).
        GameDriver.waitFor(6, 3000);
        GameDriver.openMainMenuRow(3);
        GameDriver.waitFor(30, 3000);
        // The racing line is read rather than assumed, so the toggle check holds whatever state
        // the settings store started with.
        boolean racingLine = GameDriver.get("racingLineOn").equals(Boolean.TRUE);
        GameDriver.press(GameDriver.fire());
        // Sound is 1 here only because test1 chose "on"; the first FIRE on the first row turns it
        // off.
        assertEquals("FIRE switches the sound row", 0, GameDriver.getInt("soundEnabledFlags"));
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        assertEquals(!racingLine, GameDriver.get("racingLineOn").equals(Boolean.TRUE));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
        // Leaving Options puts the main-menu cursor back on the Options row.
        assertEquals(3, GameDriver.getInt("selectedCell"));
        // Byte 2 of the "Real_Driving" record holds the new state: 1 when the line is now on, 0
        // when it is off.
        assertEquals(racingLine ? 0 : 1, GameCanvas.loadRecord("Real_Driving")[2]);
    }

    @Test
    public void test3HelpPagesTurnAndWrap() throws Exception
    {
        GameDriver.waitFor(6, 3000);
        GameDriver.openMainMenuRow(4);
        GameDriver.waitFor(31, 3000);
        assertEquals(0, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.right());
        assertEquals(1, GameDriver.getInt("selectedCell"));
        // Two LEFTs from page 1 go to 0 and then wrap to 17, the last of 18 pages.
        GameDriver.press(GameDriver.left(), 2);
        assertEquals(17, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.right());
        assertEquals(0, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
        assertEquals(4, GameDriver.getInt("selectedCell"));
    }

    @Test
    public void test4ResetCareerShowsItsMessageAndReturnsToOptions() throws Exception
    {
        // Quick race makes a career, which adds the reset row to Options.
        GameDriver.waitFor(6, 3000);
        // Opening the quick race and backing straight out is enough to create the career.
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
        GameDriver.openMainMenuRow(3);
        GameDriver.waitFor(30, 3000);
        assertEquals(4, GameDriver.getInt("optionRowCount"));
        // The cursor opens on the first row, so UP wraps to the last one, the reset row.
        GameDriver.press(GameDriver.up());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(10, 3000);
        // In this dialog RIGHT marks Yes.
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(16, 3000);
        assertEquals(587, GameDriver.getInt("messageTitleId"));
        assertEquals(588, ((int[])GameDriver.get("messageTextIds"))[0]);
        // Only select dismisses a message box.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.at(16));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(30, 3000);
        // Once the career is reset, the reset row disappears and Options is back to three rows.
        assertEquals(3, GameDriver.getInt("optionRowCount"));
        // Byte 7 of the record is cleared by the reset.
        assertEquals(0, GameCanvas.loadRecord("Real_Driving")[7]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
    }

    @Test
    public void test9YesInTheExitDialogEndsTheMidlet() throws Exception
    {
        GameDriver.waitFor(6, 3000);
        GameDriver.openMainMenuRow(6);
        GameDriver.waitFor(7, 3000);
        // RIGHT marks Yes, and FIRE on Yes ends the MIDlet.
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        long end = System.currentTimeMillis() + 3000;
        // The loop thread may take a few frames to leave run, so this polls for up to 3 s.
        while(frameLoopRuns() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(-1, GameCanvas.state);
        assertFalse("the frame loop still runs", frameLoopRuns());
    }

    private static boolean frameLoopRuns()
    {
        // The loop counts as alive while any thread has GameCanvas.run on its stack.
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(StackTraceElement e : stack)
                if(e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
                    return true;
        return false;
    }
}
