import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A user picks main-menu row 0 (quick race), a track and a car, and drives the race to its end
 * (jobs.md J3, J12, J13, J15). The tests share one game and run in name order; each starts at the
 * track select (scene 17).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        // Every test here starts at track select (scene 17), and each test ends back there.
        GameDriver.toMainMenu();
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
    }

    /** FIRE on the track, FIRE on the car, then FIRE until the loading screen hands over. */
    static void startRace() throws Exception
    {
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(18, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        GameDriver.pressUntil(GameDriver.fire(), 46, 30000);
    }

    /** A locked track gives message 378 and a locked car message 379; each box returns. */
    @Test
    public void a_lockedTrackAndCarShowTheirMessages() throws Exception
    {
        // Two RIGHTs reach track 2, which is locked in a new game.
        GameDriver.press(GameDriver.right(), 2);
        assertEquals(2, ((short[])GameDriver.get("cellValues"))[0]);
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(378, 17);

        GameDriver.press(GameDriver.left(), 2);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(18, 3000);
        // The wait lets the car-select frame draw before the pixel is read.
        Thread.sleep(400);
        // The car picture (a box in the car's colour) turns from the first car to car 1.
        int[] car = new int[2];
        Image frame = (Image)GameDriver.get("spriteSheet");
        // (195, 75) lies in the car picture box; a different car gives a different colour there.
        frame.getRGB(car, 0, 1, 195, 75, 1, 1);
        GameDriver.press(GameDriver.right());
        Thread.sleep(400);
        frame.getRGB(car, 1, 1, 195, 75, 1, 1);
        assertTrue(Integer.toHexString(car[1]), car[0] != car[1]);
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(379, 18);
        // LEFT returns to the first car, and RIGHT_SOFT returns to track select, so test b starts
        // on track 0.
        GameDriver.press(GameDriver.left());
        Thread.sleep(400);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(17, 3000);
    }

    /**
     * The first track, the first car, two laps against nine rivals: a place in the first three
     * keeps the best lap as the track's record, unlocks the next track (scene 42) and returns to
     * the main menu, where the quick race was started. With the racing line on (the default) the
     * road shows its marks, and the checkpoint half-way round each lap shows the split and its
     * difference at the HUD's right.
     */
    @Test
    public void b_quickRaceToItsEnd() throws Exception
    {
        assertEquals(0, ((short[])GameDriver.get("cellValues"))[0]);
        // The record only ever falls; it is compared below as min(before, best lap).
        int recordBefore = ((int[])GameDriver.get("trackRecordTimes"))[0];
        int moneyBefore = GameDriver.getInt("careerMoney");
        startRace();
        GameDriver.waitFor(47, 10000);
        // Ten entries: the player and nine rivals.
        assertEquals(10, Game.entries.length);
        int[] seen = new int[3];
        Thread watch = watchFrame(seen);
        GameDriver.drive(110000);
        GameDriver.waitFor(48, 15000);
        // The watcher is stopped and joined before its counts are read, so they are final.
        watch.interrupt();
        watch.join();
        assertTrue("the racing line is drawn", seen[0] > 0);
        assertTrue("the split is shown", seen[1] > 0);
        assertTrue("its difference is shown", seen[2] > 0);
        // The lap counter reads 3 once the second lap is done.
        assertEquals(3, Game.playerCar.lap);
        // rank counts from 0, so the first three are 0 to 2.
        assertTrue("a place in the first three", Game.playerCar.rank < 3);
        assertTrue(((Boolean)GameDriver.get("raceWon")).booleanValue());

        int bestLap = ((int[])GameDriver.get("bestLapTimes"))[0];
        assertTrue(bestLap > 0);
        assertEquals(Math.min(recordBefore, bestLap), ((int[])GameDriver.get("trackRecordTimes"))[0]);

        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        GameDriver.pressUntil(GameDriver.fire(), 42, 20000);
        // Bit 1 (mask 2) stands for the second track.
        assertTrue("the next track is open", (GameDriver.getInt("unlockedTrackMask") & 2) != 0);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(6, 3000);
        // A quick race pays no money: only the challenge results (scene 36) count a reward in.
        assertEquals(moneyBefore, GameDriver.getInt("careerMoney"));
    }

    /**
     * Holding UP through the last half second of the countdown gives the start boost, which
     * lasts into the race; the minimap dot follows the car; the camera trails the car, so the car
     * stays in the first rows that are drawn, a held brake's trail runs out, and '7' changes the
     * camera. The road's edge holds.
     */
    @Test
    public void c_startBoostCameraViewAndRoadEdge() throws Exception
    {
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
        startRace();
        // Both waits below share this one 10 s deadline.
        long end = System.currentTimeMillis() + 10000;
        // The loop polls every 5 ms so the press lands inside the last 500 ms of stage 6.
        while(!(GameDriver.getInt("countdownStage") == 6 && GameDriver.getInt("countdown") <= 500)
              && System.currentTimeMillis() < end)
            Thread.sleep(5);
        GameDriver.game.keyPressed(GameDriver.up());
        while(Game.sceneId != 47 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        // boostReady is read while UP is still held, before the release.
        boolean boost = ((Boolean)GameDriver.get("boostReady")).booleanValue();
        GameDriver.game.keyReleased(GameDriver.up());
        assertTrue("released inside the window", boost);
        // The car waited on the grid, so no contact at the start cancels the boost.
        Thread.sleep(600);
        assertTrue("the boost carries into the race", GameDriver.getInt("bonusSpeed") > 0);

        int mapEntry = Game.playerCar.lapProgress;
        // Forty samples, 50 ms apart, watch the car for two seconds.
        for(int i = 0; i < 40; i++)
        {
            Thread.sleep(50);
            int row = Game.playerCar.viewRow;
            assertTrue("the car is in row " + row, row == 0 || row == 1);
        }
        assertTrue("the car's minimap dot moves", Game.playerCar.lapProgress != mapEntry);
        // DOWN brakes (mode 1); the brake trail's timer is armed at the press and runs out while
        // the key stays down.
        GameDriver.game.keyPressed(GameDriver.down());
        Thread.sleep(300);
        assertTrue("armed at the press", Racer.brakeSkidTimer > 0);
        // The sleep outlasts the trail time by 500 ms, so the timer has run out while DOWN is
        // still held.
        Thread.sleep(Tuning.brakeSkidTime + 500);
        assertEquals(1, Game.playerCar.mode);
        assertTrue("the trail runs out", Racer.brakeSkidTimer <= 0);
        GameDriver.game.keyReleased(GameDriver.down());
        // '7' changes the camera once per press; the cockpit view (1) draws its gauge, and the
        // frame still ends, so the pause menu can open over it.
        GameDriver.press('7');
        // One press moves the view from 0 to 1.
        assertEquals(1, GameDriver.getInt("viewMode"));
        Thread.sleep(500);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(33, 3000);
        // While paused, a point past the road's right edge that moves straight on is brought back
        // to the edge (one unit outside it), not pushed further out.
        int segment = Game.playerCar.segment;
        int edge = Game.getRightEdge(segment);
        // The point starts 200 past the edge and comes back to edge + 1; with an edge of 1000 it
        // ends at 1001.
        GameDriver.call("moveAlongTrack", segment, edge + 200, 100, 0, 10, false);
        assertEquals(edge + 1, Game.curPos);
        // Two UPs wrap from resume (row 0) through exit (row 5) to quit (row 4).
        GameDriver.press(GameDriver.up(), 2);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(8, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.pressUntil(GameDriver.fire(), 6, 20000);
    }

    /**
     * With cheats on, '#' and a digit end the race at that place. A place below the third is a
     * fail: the standings lead to the retry dialog (15); retry restarts the countdown of the same
     * race, and continue returns to the main menu.
     */
    @Test
    public void d_aFailOffersTheRetryDialog() throws Exception
    {
        // The code toggles cheats on; it relies on them being off at this point.
        GameDriver.type("1379*");
        // The field is set directly, not through Options, so nothing in the settings store
        // changes.
        GameDriver.set("racingLineOn", Boolean.FALSE);
        GameDriver.openMainMenuRow(0);
        GameDriver.waitFor(17, 3000);
        startRace();
        // The first attempt takes retry and the second takes continue.
        for(int attempt = 0; attempt < 2; attempt++)
        {
            GameDriver.waitFor(47, 10000);
            if(attempt == 0)
            {
                // With the racing line off the road shows no marks.
                int[] seen = new int[3];
                Thread watch = watchFrame(seen);
                Thread.sleep(2000);
                watch.interrupt();
                watch.join();
                assertEquals(0, seen[0]);
            }
            GameDriver.press('#');
            // '9' ends the race at place 9, below the third, so it counts as a fail.
            GameDriver.press('9');
            GameDriver.waitFor(48, 10000);
            assertFalse(((Boolean)GameDriver.get("raceWon")).booleanValue());
            GameDriver.pressUntil(GameDriver.fire(), 15, 10000);
            if(attempt == 0)
            {
                // RIGHT marks retry.
                GameDriver.press(GameDriver.right());
                GameDriver.press(GameDriver.fire());
                GameDriver.waitFor(46, 5000);
                assertTrue("the race starts again", Game.playerCar.lap < GameDriver.getInt("lapLimit"));
            }
        }
        // FIRE without RIGHT takes continue.
        GameDriver.press(GameDriver.fire());
        GameDriver.pressUntil(GameDriver.fire(), 6, 20000);
    }

    /**
     * In a slide the speed, acceleration and steering factors ease down from their value at the
     * low slip angle to their least at the high one (speed 20 to 80 degrees, acceleration and
     * steering 5 to 30).
     */
    @Test
    public void e_slideFactorsEaseDownWithTheSlip() throws Exception
    {
        int[] at30 = slideFactors(30), at60 = slideFactors(60), at80 = slideFactors(80);
        int[] at10 = slideFactors(10), at25 = slideFactors(25);
        int unit = GameCanvas.UNIT;
        assertTrue("speed " + at30[0] + " > " + at60[0], at30[0] > at60[0] && at60[0] > at80[0]);
        // At 80 degrees the speed factor is at its floor of 90% of UNIT; the acceleration and
        // steering floors are 30% and 70%, reached at 30 degrees.
        assertEquals(unit * 90 / 100, at80[0]);
        assertTrue("acceleration " + at10[1] + " > " + at25[1], at10[1] > at25[1] && at25[1] > at30[1]);
        assertEquals(unit * 3 / 10, at30[1]);
        assertTrue("steering " + at10[2] + " > " + at25[2], at10[2] > at25[2] && at25[2] > at30[2]);
        assertEquals(unit * 7 / 10, at30[2]);
    }

    /**
     * Counts, every 20 ms until interrupted, the frames that show [0] racing-line marks (pure green
     * on the road), [1] the split box (grey at the HUD's right) and [2] a difference box beside or
     * above it (red or green).
     */
    static Thread watchFrame(final int[] seen) throws Exception
    {
        final Image frame = (Image)GameDriver.get("spriteSheet");
        Thread watch = new Thread(() -> {
            // The buffer covers rows 110 to 239 of the 348-wide frame, the lower part down to its
            // bottom edge.
            int[] rgb = new int[348 * 130];
            while(!Thread.currentThread().isInterrupted())
            {
                frame.getRGB(rgb, 0, 348, 0, 110, 348, 130);
                for(int c : rgb)
                    if((c & 0xffffff) == 0x00ff00)
                    {
                        seen[0]++;
                        break;
                    }
                // The first three cells of the buffer are reused for the three single-pixel
                // probes: the split box and two places for the difference box.
                frame.getRGB(rgb, 0, 1, 207, 110, 1, 1);
                frame.getRGB(rgb, 1, 1, 130, 110, 1, 1);
                frame.getRGB(rgb, 2, 1, 207, 95, 1, 1);
                if((rgb[0] & 0xffffff) == 0x828282)
                    seen[1]++;
                for(int i = 1; i < 3; i++)
                    if((rgb[i] & 0xffffff) == 0xff5c69 || (rgb[i] & 0xffffff) == 0x1fb47c)
                    {
                        seen[2]++;
                        break;
                    }
                // An interrupt that lands during sleep clears the flag and throws, so the thread
                // returns here; one that lands during a read is seen by the loop test.
                try
                {
                    Thread.sleep(20);
                }
                catch(InterruptedException e)
                {
                    return;
                }
            }
        });
        watch.start();
        return watch;
    }

    /** The speed, acceleration and steering factors of a standing car slipping at deg degrees. */
    static int[] slideFactors(int deg) throws Exception
    {
        java.lang.reflect.Method drag = Racer.class.getDeclaredMethod("applyCornerDrag", int.class);
        drag.setAccessible(true);
        // Degrees turn into the game's angle units; multiplying first keeps the precision, e.g. 90
        // degrees gives a quarter of FULL_ANGLE.
        drag.invoke(new Racer(), deg * GameCanvas.FULL_ANGLE / 360);
        int[] factors = new int[3];
        // applyCornerDrag leaves its results in static fields, so they reflect the last call made
        // by any racer.
        String[] names = {"brakeLimit", "accelDamp", "slipDistanceFactor"};
        for(int i = 0; i < 3; i++)
        {
            java.lang.reflect.Field f = Racer.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            factors[i] = f.getInt(null);
        }
        return factors;
    }
}
