import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The add-on panel (main-menu row 2), touch input and the cheat code. Taps go to the game's
 * pointerPressed / pointerReleased in portrait screen coordinates (240 x 348), as MicroEmulator
 * sends them; the game turns them back into its 348 x 240 landscape frame. The tests run in name
 * order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTouchCheatTest
{
    // Where the main menu shows its rows and arrows on the portrait screen: visible row r spans
    // x 165 - 40r .. 195 - 40r over y 105 .. 285; the arrows sit at y 154 .. 194.
    static int rowX(int visibleRow) { return 180 - 40 * visibleRow; }
    /**
     * This falls inside the rows' y span of 105 to 285.
     */
    static final int ROW_Y = 200;
    static final int UP_ARROW_X = 213;
    static final int DOWN_ARROW_X = 20;
    /**
     * This is the middle of the arrows' y span of 154 to 194.
     */
    static final int ARROW_Y = 174;

    @Test
    public void a_thePanelOpensOnRow2AndReturns() throws Exception
    {
        GameDriver.toMainMenu();
        assertTrue("a new game shows the badge on row 2", ((Boolean)GameDriver.get("showPanelBadge")).booleanValue());
        GameDriver.openMainMenuRow(2);
        GameDriver.waitFor(50, 3000);
        assertFalse("opening the panel clears the badge", ((Boolean)GameDriver.get("showPanelBadge")).booleanValue());
        // UP reaches the panel as its code 21, which the panel keeps; select (25) closes it.
        GameDriver.press(GameDriver.up());
        // The wait gives the panel time to react to the key; it must still be showing after it.
        Thread.sleep(300);
        assertTrue(GameDriver.at(50));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(6, 3000);
        // Closing the panel leaves the main-menu cursor on row 2.
        assertEquals(2, GameDriver.getInt("selectedCell"));
        // Back (26) closes it too.
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(50, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
        assertEquals(2, GameDriver.getInt("selectedCell"));
    }

    @Test
    public void b_aTapSequenceSelectsAMainMenuRow() throws Exception
    {
        home();
        // The up arrow moves the cursor up to Exit, the last row, at the top of the list.
        exitOnTop();
        // Tapping the highlighted row selects it about a second later.
        tap(rowX(0), ROW_Y);
        // Half way through the roughly one-second delay, the menu must still be showing.
        Thread.sleep(500);
        assertTrue("the select waits", GameDriver.at(6));
        GameDriver.waitFor(7, 2000);
        // In the exit dialog, a tap on No (the left button) answers it.
        tap(100, 87);
        GameDriver.waitFor(6, 2000);
        // Answering No leaves the cursor on Exit.
        assertEquals(6, GameDriver.getInt("selectedCell"));
    }

    @Test
    public void c_theCheatCodeTurnsCheatsOnAndPoundUnlocksTheTracks() throws Exception
    {
        home();
        assertFalse(cheats());
        // The code toggles cheats, so this relies on test a having left them off.
        GameDriver.type("1379*");
        assertTrue(cheats());
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
        // Only the first track is open in a new game.
        GameDriver.press(GameDriver.right());
        // With cheats on, '#' unlocks the tracks, so FIRE on the second track opens car select
        // instead of the locked-track message.
        GameDriver.type("#");
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(18, 3000);
        // Backing out can take several presses, so RIGHT_SOFT is pressed until the main menu
        // shows.
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 6, 5000);
        // The code again turns cheats off.
        GameDriver.type("1379*");
        assertFalse(cheats());
    }

    /** Faults of touch input: stale hit areas, soft keys left held, the cheat corner. */
    @Test
    public void d_touchFaults() throws Exception
    {
        home();
        // The main menu's hit areas follow the rows when the list scrolls: with Exit at the top,
        // the second row is Quick race (0); after three taps on the down arrow, the cursor is on
        // the fourth row and the list starts at Quick race again.
        exitOnTop();
        // With the list scrolled so that Exit is on top, the second visible row is Quick race.
        tap(rowX(1), ROW_Y);
        Thread.sleep(300);
        assertEquals(0, GameDriver.getInt("selectedCell"));
        GameDriver.waitFor(17, 2000);
        // The right soft-key label goes back about a second after the tap.
        tap(12, 325);
        GameDriver.waitFor(6, 2000);
        for(int i = 0; i < 3; i++)
            tap(DOWN_ARROW_X, ARROW_Y);
        Thread.sleep(300);
        assertEquals(3, GameDriver.getInt("selectedCell"));
        // After three taps on the down arrow the list has scrolled back, so the first visible row
        // is Quick race again.
        assertEquals(0, GameDriver.getInt("listOffset"));
        // The top visible row is tapped while the cursor sits on row 3; the selection must follow
        // the row tapped, not the old hit area.
        tap(rowX(0), ROW_Y);
        Thread.sleep(300);
        assertEquals(0, GameDriver.getInt("selectedCell"));
        GameDriver.waitFor(17, 2000);
        tap(12, 325);
        GameDriver.waitFor(6, 2000);

        // The cheat corner (top left) sends the whole code at once.
        boolean before = cheats();
        tap(190, 50);
        Thread.sleep(300);
        assertTrue(cheats() != before);

        // A tapped left soft key is released again: the arrows still move afterwards. Tuning (hub
        // icon 5) shows the left label.
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.down(), 2);
        // RIGHT then DOWN twice lands on hub icon 5.
        assertEquals(5, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(28, 3000);
        // This tap is the left soft key; scene 29 shows it was taken.
        tap(12, 23);
        GameDriver.waitFor(29, 2000);
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 6, 5000);
        int row = GameDriver.getInt("selectedCell");
        GameDriver.press(GameDriver.down());
        // One DOWN moves the cursor one row through the main menu's seven rows, so a left soft key
        // still held would show here; from row 6 it wraps to 0.
        assertEquals((row + 1) % 7, GameDriver.getInt("selectedCell"));

        // A finger slid from the first stage of the challenge list (x 132 .. 200) to the second
        // (x 62 .. 130) selects the stage it is lifted on, which then opens as a tapped one does;
        // also after a while on the chapter list, which fills the queue of touch areas.
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
        CupsChallengesTest.openHubIcon(4);
        GameDriver.waitFor(25, 3000);
        // Staying on the chapter list for a while fills the touch-area queue, the case this step
        // exercises.
        Thread.sleep(1500);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(26, 3000);
        // These are raw portrait points: 166 is inside the first stage (132 to 200) and 96 inside
        // the second (62 to 130).
        GameDriver.game.pointerPressed(166, 200);
        Thread.sleep(100);
        GameDriver.game.pointerDragged(96, 200);
        Thread.sleep(100);
        GameDriver.game.pointerReleased(96, 200);
        Thread.sleep(300);
        assertEquals(1, GameDriver.getInt("selectedCell"));
        GameDriver.waitFor(27, 3000);
        assertEquals(1, GameDriver.getInt("challengeStage"));

        // Under "Start this challenge?" (scene 14) the objective rows take no taps: a tap on No
        // over the first row answers No. With no dialog, a tap on a row moves the cursor to it and
        // a second tap opens the dialog. The first objective asks for another car, so the dialog
        // opens on the second.
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(14, 3000);
        Thread.sleep(500);
        tap(101, 80);
        GameDriver.waitFor(27, 3000);
        // The extra second would let a challenge that had started leave scene 27.
        Thread.sleep(1000);
        assertTrue("no challenge starts", GameDriver.at(27));
        // The first tap on this row only moves the cursor to it; the second tap opens the dialog.
        tap(63, 200);
        Thread.sleep(300);
        assertEquals(2, GameDriver.getInt("selectedCell"));
        tap(63, 200);
        GameDriver.waitFor(14, 3000);
        Thread.sleep(500);
        // This answer also returns to the list, without starting the challenge.
        tap(101, 15);
        GameDriver.waitFor(27, 3000);
        home();
    }

    /**
     * Unlike the rotating tap in OptionsTest, this sends raw portrait coordinates.
     */
    static void tap(int x, int y) throws Exception
    {
        GameDriver.game.pointerPressed(x, y);
        Thread.sleep(100);
        GameDriver.game.pointerReleased(x, y);
        Thread.sleep(100);
    }

    /** Taps the up arrow until the cursor is on Exit (row 6) at the top of the list. */
    static void exitOnTop() throws Exception
    {
        // The loop is capped at 14 taps so it always ends; the asserts below report a cursor that
        // never reached Exit.
        for(int i = 0; i < 14 && (GameDriver.getInt("selectedCell") != 6 || GameDriver.getInt("listOffset") != 6); i++)
        {
            tap(UP_ARROW_X, ARROW_Y);
            Thread.sleep(150);
        }
        assertEquals(6, GameDriver.getInt("selectedCell"));
        assertEquals(6, GameDriver.getInt("listOffset"));
    }

    static boolean cheats() throws Exception
    {
        return ((Boolean)GameDriver.get("cheatEnabled")).booleanValue();
    }

    /** To the main menu: boots the game the first time, else backs out of any screen. */
    static void home() throws Exception
    {
        // The game is null only before the first boot in this JVM.
        if(GameDriver.game == null)
            GameDriver.toMainMenu();
        else
            GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 6, 5000);
    }
}
