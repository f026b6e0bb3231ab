import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A user pauses a quick race with the left soft key (jobs.md J14): the pause menu (scene 33) has
 * six rows, resume, restart (dialog 9), options (34), controls help (35), quit (dialog 8) and
 * exit (dialog 7). The tests share one game and run in name order; each starts at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        // Every test in this class shares this one boot.
        GameDriver.toMainMenu();
    }

    /** Main-menu row 0, the first track and car, FIRE until the countdown (scene 46) shows. */
    static void startQuickRace() throws Exception
    {
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(18, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        // FIRE is pressed until the countdown (scene 46) shows; loading can take up to 30 s.
        GameDriver.pressUntil(GameDriver.fire(), 46, 30000);
    }

    /** Opens the pause menu and chooses a row, counting from the top. */
    static void pauseAndChoose(int row) throws Exception
    {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(33, 3000);
        // The count is taken from the top, so the pause menu must open with the cursor on resume
        // (row 0), as the assert checks.
        GameDriver.press(GameDriver.down(), row);
        assertEquals(row, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
    }

    /** Quit race (row 4), Yes: the data reloads and the main menu shows. */
    static void quitToMainMenu() throws Exception
    {
        pauseAndChoose(4);
        GameDriver.waitFor(8, 3000);
        // RIGHT marks Yes; No is the choice FIRE takes without it.
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        // Quitting reloads the game data (scene 4), and FIRE is pressed until the main menu shows.
        GameDriver.pressUntil(GameDriver.fire(), 6, 20000);
    }

    /** Pause a running race, resume it, pause again and quit to the main menu. */
    @Test
    public void a_pauseResumePauseAndQuit() throws Exception
    {
        startQuickRace();
        GameDriver.waitFor(47, 10000);
        // The car gets a second to move before the race is paused.
        Thread.sleep(1000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(33, 3000);
        int segment = Game.playerCar.segment;
        int offset = Game.playerCar.segOffset;
        // Half a second of pause must leave the car's position unchanged.
        Thread.sleep(500);
        // The race stands still behind the menu.
        assertEquals(segment, Game.playerCar.segment);
        assertEquals(offset, Game.playerCar.segOffset);

        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(47, 3000);
        Thread.sleep(500);
        // After the same half second of resumed race, the car has moved.
        assertTrue("the race goes on", Game.playerCar.segment != segment || Game.playerCar.segOffset != offset);

        quitToMainMenu();
        // The main menu is at the top of the scene stack after quitting.
        assertEquals(6, Game.sceneStack[Game.sceneStackDepth - 1]);
    }

    /**
     * During the countdown the left soft key pauses too, and resume returns to the countdown;
     * in the race each row opens its own screen and each dialog's No returns to the menu.
     */
    @Test
    public void b_eachRowOfThePauseMenu() throws Exception
    {
        startQuickRace();
        // The pause comes 1.5 s into the countdown, before the race scene starts.
        Thread.sleep(1500);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(33, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(46, 3000);
        GameDriver.waitFor(47, 10000);

        // Options: FIRE on the sound row turns the sound on, the right soft key goes back.
        boolean sound = ((Boolean)GameDriver.call("isSoundEnabled", 1)).booleanValue();
        pauseAndChoose(2);
        GameDriver.waitFor(34, 3000);
        GameDriver.press(GameDriver.fire());
        assertEquals(!sound, ((Boolean)GameDriver.call("isSoundEnabled", 1)).booleanValue());
        // A second FIRE puts the sound back as it was.
        GameDriver.press(GameDriver.fire());
        // Difficulty (row 1): FIRE cycles easy, normal, hard, easy; the rivals read it.
        GameDriver.press(GameDriver.down());
        // Each press moves one step: 1, 2, then 0. The check needs difficulty to be 0 on entry,
        // and leaves it there.
        for(int i = 1; i <= 3; i++)
        {
            GameDriver.press(GameDriver.fire());
            assertEquals(i % 3, GameDriver.getInt("difficulty"));
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(33, 3000);

        // Controls help: six pages, RIGHT turns them.
        GameDriver.press(GameDriver.down(), 3);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(35, 3000);
        assertEquals(93, GameDriver.getInt("dialogTitleId"));
        GameDriver.press(GameDriver.right(), 2);
        // Pages count from 0, so two RIGHTs show page 2.
        assertEquals(2, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(33, 3000);

        // Restart, quit and exit: No returns to the menu.
        int[] rows = {1, 4, 5};
        int[] dialogs = {9, 8, 7};
        for(int i = 0; i < rows.length; i++)
        {
            // The menu reopens with the cursor on resume, so each row is counted again from the
            // top.
            GameDriver.press(GameDriver.down(), rows[i]);
            GameDriver.press(GameDriver.fire());
            GameDriver.waitFor(dialogs[i], 3000);
            // FIRE without RIGHT answers No.
            GameDriver.press(GameDriver.fire());
            GameDriver.waitFor(33, 3000);
        }

        // Restart, Yes: the race loads again and its countdown starts from the first stage.
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(9, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(46, 3000);
        // Stage 7 is not reached this soon after the restart, and the lap count is back at the
        // start.
        assertTrue(GameDriver.getInt("countdownStage") < 7);
        assertTrue(Game.playerCar.lap <= 1);
        GameDriver.waitFor(47, 10000);

        quitToMainMenu();
    }
}
