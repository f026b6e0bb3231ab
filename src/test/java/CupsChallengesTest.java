import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A user opens the championships (hub icon 1) and the challenges (hub icon 4) and races them.
 * The tests share one game and run in name order: each starts at the career hub (scene 19), and
 * c and f go on with the race that b and e start. Races are driven to their end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupsChallengesTest
{
    /** The depth of the scene stack at the hub: the way back from a race leaves it as it was. */
    static int hubDepth;

    @BeforeClass
    public static void boot() throws Exception
    {
        GameDriver.toMainMenu();
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
        // Read once after reaching the hub. backToHub compares every later return against this
        // depth, so a scene that is pushed and never popped fails the test that leaves it.
        hubDepth = GameDriver.getInt("sceneStackDepth");
    }

    /** Moves the hub cursor to an icon along the hub's own key table, then opens it. */
    static void openHubIcon(int icon) throws Exception
    {
        // Ordered up, down, left, right, to match the four entries each cell has in the neighbour
        // table.
        int[] keys = {GameDriver.up(), GameDriver.down(), GameDriver.left(), GameDriver.right()};
        int[] table = (int[])GameDriver.get("careerHubNeighbours");
        // At most six moves. If the walk has not reached the icon by then, the assertion below
        // fails instead of the loop running on.
        for(int step = 0; step < 6 && GameDriver.getInt("selectedCell") != icon; step++)
        {
            int from = GameDriver.getInt("selectedCell");
            int best = -1;
            for(int k = 0; k < 4; k++)
            {
                // Each cell owns four entries, so cell 3's neighbours sit at 12 to 15. A negative
                // entry means there is no neighbour that way.
                int to = table[(from << 2) + k];
                // A neighbour that is the icon itself wins. Otherwise the first existing neighbour
                // is taken.
                if(to == icon || (best < 0 && to >= 0))
                    best = k;
                if(to == icon)
                    break;
            }
            GameDriver.press(keys[best]);
        }
        assertEquals(icon, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
    }

    /** Backs out with the right soft key until the hub shows, with the stack as it was. */
    static void backToHub() throws Exception
    {
        // Pressed every half second for up to six seconds, however many scenes lie between.
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 19, 6000);
        assertEquals("scenes left on the stack", hubDepth, GameDriver.getInt("sceneStackDepth"));
    }

    /** Starts the loaded race, drives it to its end and waits for the standings (scene 48). */
    static void raceToStandings() throws Exception
    {
        finishLoading();
        // Scene 47 is the race itself. The drive stops early once the game takes over the car.
        GameDriver.waitFor(47, 10000);
        GameDriver.drive(110000);
        GameDriver.waitFor(48, 15000);
    }

    /** Presses FIRE until the loading screen hands over to the race (scene 46 or 47). */
    static void finishLoading() throws Exception
    {
        GameDriver.waitFor(4, 3000);
        long end = System.currentTimeMillis() + 30000;
        // Presses only while the loading scene is current, so no FIRE reaches the race once it has
        // started.
        while(Game.sceneId == 4 && System.currentTimeMillis() < end)
            GameDriver.press(GameDriver.fire());
        // Lets the scene change settle before it is checked.
        Thread.sleep(300);
        assertTrue("the race did not start", Game.sceneId == 46 || Game.sceneId == 47);
    }

    static byte careerByte(int i) throws Exception
    {
        // One byte per championship, one bit per race. The challenge groups' bytes follow the
        // championships, and f reads the one just past them.
        return ((byte[])GameDriver.get("completionFlags"))[i];
    }

    @Test
    public void a_nextChampionshipIsLockedUntilTheOneBeforeIsComplete() throws Exception
    {
        // Runs before c in name order, so championship 1 is still locked here.
        openHubIcon(1);
        GameDriver.waitFor(21, 3000);
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(377, 21);
        backToHub();
    }

    @Test
    public void b_raceListStartsTheSeriesOfTheChosenChampionship() throws Exception
    {
        // Driving car 1, the series' first race is still driven in its own car, 0.
        GameDriver.set("careerCar", Integer.valueOf(1));
        openHubIcon(1);
        GameDriver.waitFor(21, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(22, 3000);
        // The list shows the three races of championship 0.
        assertEquals(0, GameDriver.getInt("currentIndex"));
        assertEquals(3, GameDriver.getInt("cellCount"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        // The loading screen runs the race job (bit 2) for the series of three races, in
        // championship mode, and the race end returns to this list.
        assertEquals(2, GameDriver.getInt("loadPhaseRequest"));
        assertEquals(46, GameDriver.getInt("sceneAfterLoad"));
        assertEquals(1, GameDriver.getInt("gameMode"));
        assertEquals(3, GameDriver.getInt("seriesRaceCount"));
        assertEquals(0, GameDriver.getInt("championshipRace"));
        assertEquals(22, GameDriver.getInt("returnSceneId"));
        // Only the first three slots belong to this series.
        assertArrayEquals(new byte[] {0, 1, 2}, java.util.Arrays.copyOf((byte[])GameDriver.get("raceTrackSlots"), 3));
        assertEquals(0, GameDriver.getInt("playerCarRecord"));
        // Later tests expect the player in car 0.
        GameDriver.set("careerCar", Integer.valueOf(0));
    }

    /**
     * From the hub: the first group, the given stage, then the objective on the given row and
     * Yes in the dialog, which is focused; the objective's race loads in challenge mode.
     */
    static void startObjective(int stage, int row) throws Exception
    {
        openHubIcon(4);
        GameDriver.waitFor(25, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(26, 3000);
        // The stage list slides after each move, so the next DOWN waits half a second.
        while(GameDriver.getInt("selectedCell") != stage)
        {
            GameDriver.press(GameDriver.down());
            Thread.sleep(500);
        }
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(27, 3000);
        for(int i = 0; i < row; i++)
        {
            GameDriver.press(GameDriver.down());
            Thread.sleep(500);
        }
        GameDriver.press(GameDriver.fire());
        // Scene 14 is the dialog. Its Yes is focused, so FIRE accepts.
        GameDriver.waitFor(14, 3000);
        GameDriver.press(GameDriver.fire());
        // Stops on the loading screen, so callers can read the load request before the race
        // starts.
        GameDriver.waitFor(4, 3000);
    }

    @Test
    public void c_wonSeriesKeepsEachRacesBestThenMarksTheChampionshipAndOpensTheNext() throws Exception
    {
        // The series that b started, three one-lap sprints (type 8): each race won, first at the
        // line, keeps its time and medal under its race of the list and marks its bit of
        // championship 0; the last one wins it.
        for(int race = 0; race < 3; race++)
        {
            // The series counter advances by one with each race.
            assertEquals(race, GameDriver.getInt("championshipRace"));
            finishLoading();
            GameDriver.waitFor(47, 10000);
            assertEquals(8, ((byte[])GameDriver.get("raceEventTypes"))[race]);
            GameDriver.drive(110000);
            // drive returns when the game takes over. The end and the win are checked here.
            endsAs(true, 3000);
            // Column 0 of the race's entry holds its time, and column 1 its medal.
            assertEquals(((int[])GameDriver.get("racerTotalTimes"))[Game.playerCar.racerId], trackValue(0, race, 0));
            assertEquals(1, trackValue(0, race, 1));
            if(race < 2)
            {
                // FIRE marks the race and loads the next race of the series (job bit 8).
                GameDriver.pressUntil(GameDriver.fire(), 4, 30000);
                // Holds the bits of the races done so far: 1 after the first race, 3 after the
                // second. The shift is by race + 1.
                assertEquals((1 << race + 1) - 1, careerByte(0));
                assertEquals(8, GameDriver.getInt("loadPhaseRequest"));
            }
        }
        // The won championship: scene 40, then back to the list.
        GameDriver.pressUntil(GameDriver.fire(), 40, 30000);
        // Slot 0 full means championship 0 is complete.
        assertTrue(((Boolean)GameDriver.call("isSlotFull", Integer.valueOf(0))).booleanValue());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(21, 3000);
        // The next championship is open now.
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(22, 3000);
        assertEquals(1, GameDriver.getInt("currentIndex"));
        backToHub();
    }

    @Test
    public void e_challengeObjectiveOpensTheDialogAndStartsItsRace() throws Exception
    {
        // Leaves the race loading. f runs it.
        startObjective(0, 0);
        assertEquals(2, GameDriver.getInt("loadPhaseRequest"));
        // Challenge mode is 2, where b's championship mode is 1. The race end returns to the
        // objective list, 27.
        assertEquals(2, GameDriver.getInt("gameMode"));
        assertEquals(27, GameDriver.getInt("returnSceneId"));
        assertEquals(1, GameDriver.getInt("seriesRaceCount"));
        // Objective 0 of stage 0 races on track slot 0, event 2.
        assertEquals(0, ((byte[])GameDriver.get("raceTrackSlots"))[0]);
        assertEquals(2, ((byte[])GameDriver.get("raceEvents"))[0]);
    }

    @Test
    public void d_objectiveForAnotherCarGives375ThenWithThatCarOwned376() throws Exception
    {
        openHubIcon(4);
        GameDriver.waitFor(25, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(26, 3000);
        // Stage 1 (the second row) has one objective that asks for car 2; the player drives car 0.
        // The list slides for a moment before it takes the next key.
        GameDriver.press(GameDriver.down());
        Thread.sleep(500);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(27, 3000);
        assertEquals(1, GameDriver.getInt("challengeStage"));
        // The reward text starts past the right edge and scrolls in.
        Thread.sleep(1000);
        // The offset has 12 fraction bits. Shifted down, a value under 300 means the text has
        // moved in from where it started.
        assertTrue(GameDriver.getInt("scrollAccum") >> 12 < 300);
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(375, 27);
        // Once car 2 is owned (as buying it marks it), the message points to the garage instead.
        GameDriver.call("markDone", Integer.valueOf(2), Boolean.TRUE);
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(376, 27);
        backToHub();
    }

    @Test
    public void f_wonObjectiveCountsItsRewardIntoTheMoney() throws Exception
    {
        // The race of objective 0 that e started: a place in the first three wins it, marks the
        // objective, and the results (scene 36) add its reward, 500 at {100, 80, 60} % for the
        // place, to the money. Its Money row is the money held before the race, also when that
        // changed since the last results (here by 1000, as a purchase or a stage reward does).
        int groupBits = ((short[][])GameDriver.get("championshipRaces")).length;
        int money = GameDriver.getInt("careerMoney") + 1000;
        GameDriver.set("careerMoney", Integer.valueOf(money));
        raceToStandings();
        assertTrue(((Boolean)GameDriver.get("raceWon")).booleanValue());
        assertEquals(1, careerByte(groupBits));
        GameDriver.pressUntil(GameDriver.fire(), 36, 30000);
        assertEquals(money, GameDriver.getInt("baseScore"));
        int place = GameDriver.getInt("playerPlace");
        // Place 0 is first. Second place gives 500 * 80 / 100 = 400.
        assertEquals(money + 500 * new int[] {100, 80, 60}[place] / 100, GameDriver.getInt("careerMoney"));
        // The objective alone completes nothing more: back to the objective list.
        GameDriver.pressUntil(GameDriver.fire(), 27, 10000);
        backToHub();
    }

    @Test
    public void g_lastObjectiveOfAStageCompletesTheStageAndTheChapterEachWithItsReward() throws Exception
    {
        // Objective 1 is the last of stage 0, and stage 0 is all of chapter 0: its win marks the
        // stage and the chapter, so the results lead to the stage screen (38), which adds its
        // money, and then to the chapter screen (39), which grants its car.
        startObjective(0, 1);
        raceToStandings();
        assertEquals(1, GameDriver.getInt("challengeObjective"));
        assertTrue(((Boolean)GameDriver.get("stageRewardPending")).booleanValue());
        assertTrue(((Boolean)GameDriver.get("chapterDoneInAllGroups")).booleanValue());
        GameDriver.pressUntil(GameDriver.fire(), 36, 30000);
        int money = GameDriver.getInt("careerMoney");
        GameDriver.pressUntil(GameDriver.fire(), 38, 10000);
        // Stage 0's money reward is 800, added on the stage screen.
        assertEquals(money + 800, GameDriver.getInt("careerMoney"));
        assertFalse(((Boolean)GameDriver.get("stageRewardPending")).booleanValue());
        // The chapter's reward is car 3, which is not owned yet: it is granted.
        assertFalse(((Boolean)GameDriver.call("getFlag", Integer.valueOf(3), Boolean.TRUE)).booleanValue());
        GameDriver.pressUntil(GameDriver.fire(), 39, 10000);
        assertTrue(((Boolean)GameDriver.call("getFlag", Integer.valueOf(3), Boolean.TRUE)).booleanValue());
        // The chapter screen grants the car and adds no money.
        assertEquals(money + 800, GameDriver.getInt("careerMoney"));
        GameDriver.pressUntil(GameDriver.fire(), 26, 10000);
        backToHub();
    }

    /**
     * The other event types of stage 1 end by their own rules: the sprint (type 8) is won by
     * being first at its distance, the time trial alone (type 4) by reaching its end in time.
     * Neither shows the standings: FIRE leads to the results, which add the reward.
     */
    @Test
    public void h_sprintAndTimeTrialEndByTheirOwnRules() throws Exception
    {
        // Row 0 of stage 1 is the car 2 objective that d found closed to car 0.
        for(int row = 1; row <= 2; row++)
        {
            startObjective(1, row);
            finishLoading();
            GameDriver.waitFor(47, 10000);
            assertEquals(row == 1 ? 8 : 4, ((byte[])GameDriver.get("raceEventTypes"))[0]);
            GameDriver.drive(110000);
            // Read as soon as the drive stops, without waiting in endsAs.
            assertTrue(((Boolean)GameDriver.get("raceWon")).booleanValue());
            int money = GameDriver.getInt("careerMoney");
            GameDriver.pressUntil(GameDriver.fire(), 36, 30000);
            // Checks only that some reward was added. The amount is not fixed here.
            assertTrue(GameDriver.getInt("careerMoney") > money);
            GameDriver.pressUntil(GameDriver.fire(), 27, 10000);
            backToHub();
        }
    }

    /** Puts the player's car at a position of the race (segment plus laps of the track). */
    static void putCarAt(int pos) throws Exception
    {
        // A position is lap * trackLength + segment. With trackLength 100, 250 puts the car on lap
        // 2 at segment 50.
        Game.playerCar.lap = pos / Game.trackLength;
        Game.playerCar.segment = pos % Game.trackLength;
    }

    /** Waits for the end of the race by the event's rule and checks whether it was won. */
    static void endsAs(boolean won, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        // With ms 0 the loop never runs, so the race must already have ended.
        while(!Game.autoSteer && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // autoSteer is set once the race is over and the game drives the car.
        assertTrue("the race did not end", Game.autoSteer);
        assertEquals(won, ((Boolean)GameDriver.get("raceWon")).booleanValue());
    }

    /** After a failed race: the retry dialog (15), then retry, and the race runs again. */
    static void retry() throws Exception
    {
        GameDriver.pressUntil(GameDriver.fire(), 15, 30000);
        // RIGHT moves the dialog's focus to retry.
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(47, 15000);
    }

    /** Holds a key until the race ends. */
    static void holdToEnd(int key, long ms) throws Exception
    {
        // Unlike press, this keeps the key down across frames until the end or the timeout. The
        // caller checks which of the two it was.
        GameDriver.game.keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while(!Game.autoSteer && System.currentTimeMillis() < end)
            Thread.sleep(20);
        GameDriver.game.keyReleased(key);
    }

    static int trackValue(int cup, int race, int column) throws Exception
    {
        // The ints box to Integer for the varargs call, which runs on the game's thread.
        return ((Integer)GameDriver.call("getTrackValue", cup, race, column)).intValue();
    }

    /**
     * The second championship races a clean run (type 3), a braking test (type 2) and a clean run
     * (type 6). Each fails by its rule (off the road; past the zone; out of time) and, retried,
     * is won (the finish reached; stopped in the zone), which stores its time and medal under its
     * own race of the list.
     */
    @Test
    public void i_cupOfCleanRunsAndBrakingTestKeepsEachRacesBest() throws Exception
    {
        openHubIcon(1);
        GameDriver.waitFor(21, 3000);
        // Championship 1, opened by c.
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(22, 3000);
        GameDriver.press(GameDriver.fire());
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(3, ((byte[])GameDriver.get("raceEventTypes"))[0]);
        // Holding LEFT takes the car off the road, which fails the clean run.
        holdToEnd(GameDriver.left(), 30000);
        endsAs(false, 0);
        assertEquals(125, GameDriver.getInt("resultValue"));
        retry();
        // mode3Goal is a position in the putCarAt sense. Placed there, the car has reached the
        // finish.
        putCarAt(GameDriver.getInt("mode3Goal"));
        endsAs(true, 3000);

        // FIRE past the race's end until the next race of the series loads.
        GameDriver.pressUntil(GameDriver.fire(), 4, 30000);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(2, ((byte[])GameDriver.get("raceEventTypes"))[1]);
        GameDriver.drive(60000);
        endsAs(false, 0);
        assertEquals(124, GameDriver.getInt("resultValue"));
        retry();
        // DOWN stays held while the car is placed at brakeTestStop, and until the end is seen.
        GameDriver.game.keyPressed(GameDriver.down());
        Thread.sleep(500);
        putCarAt(GameDriver.getInt("brakeTestStop"));
        endsAs(true, 3000);
        GameDriver.game.keyReleased(GameDriver.down());

        GameDriver.pressUntil(GameDriver.fire(), 4, 30000);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(6, ((byte[])GameDriver.get("raceEventTypes"))[2]);
        // One over race 2's limit, so the clock is out of time at once.
        GameDriver.set("mode6Time", Integer.valueOf(((int[])GameDriver.get("mode6Limits"))[2] + 1));
        endsAs(false, 3000);
        assertEquals(123, GameDriver.getInt("resultValue"));
        retry();
        putCarAt(GameDriver.getInt("mode6Goal"));
        endsAs(true, 3000);

        GameDriver.pressUntil(GameDriver.fire(), 40, 30000);
        for(int race = 0; race < 3; race++)
        {
            assertTrue(trackValue(1, race, 0) > 0);
            assertEquals(1, trackValue(1, race, 1));
        }
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(21, 3000);
        backToHub();
    }

    /**
     * Stage 2 holds a duel (type 1), a drift test (type 5), a launch test (type 7) and a follow
     * run (type 9). The duel is lost by falling behind until the player's clock runs out and won by
     * leading; the drift test fails at its end without points and is won with them; the launch
     * fails without a start and is won by a start in the window and the power held in the zone;
     * the follow run is won at the line, where its lap is the track's record.
     */
    @Test
    public void j_duelDriftLaunchAndFollowRunEndByTheirRules() throws Exception
    {
        startObjective(2, 0);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(1, ((byte[])GameDriver.get("raceEventTypes"))[0]);
        // DOWN is held until the player's clock runs out behind.
        holdToEnd(GameDriver.down(), 30000);
        endsAs(false, 0);
        retry();
        // 20 segments ahead of where the retried race has the car now.
        putCarAt(Game.playerCar.lap * Game.trackLength + Game.playerCar.segment + 20);
        endsAs(true, 30000);
        GameDriver.pressUntil(GameDriver.fire(), 27, 30000);
        backToHub();

        startObjective(2, 1);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(5, ((byte[])GameDriver.get("raceEventTypes"))[0]);
        // Reaching the end with no drift points fails.
        putCarAt(GameDriver.getInt("driftEnd"));
        endsAs(false, 3000);
        retry();
        // With 600 points set, the same end is a win and the player ranks first.
        GameDriver.set("driftScore", Integer.valueOf(600));
        putCarAt(GameDriver.getInt("driftEnd"));
        endsAs(true, 3000);
        assertEquals(0, Game.playerCar.rank);
        GameDriver.pressUntil(GameDriver.fire(), 27, 30000);
        backToHub();

        startObjective(2, 2);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(7, ((byte[])GameDriver.get("raceEventTypes"))[0]);
        // With no input at all, the launch fails by itself within ten seconds.
        endsAs(false, 10000);
        assertEquals(127, GameDriver.getInt("resultValue"));
        // Retried: the launch bar runs once the race starts; FIRE in its window starts the
        // launch, and the power is held in its zone until the goal.
        GameDriver.pressUntil(GameDriver.fire(), 15, 30000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(46, 15000);
        // FIRE is pressed only once the bar is 200 past its low mark.
        while(Game.barPosN <= Game.barLowN + 200)
            Thread.sleep(5);
        GameDriver.press(GameDriver.fire());
        long end = System.currentTimeMillis() + 60000;
        while(!Game.autoSteer && System.currentTimeMillis() < end)
        {
            // Every 20 ms, FIRE is held while the power is under 4800 and let go above it, keeping
            // the power in its zone until the goal.
            if(Game.launchPower < 4800)
                GameDriver.game.keyPressed(GameDriver.fire());
            else
                GameDriver.game.keyReleased(GameDriver.fire());
            Thread.sleep(20);
        }
        // Leaves FIRE up, whichever way the loop ended.
        GameDriver.game.keyReleased(GameDriver.fire());
        endsAs(true, 0);
        GameDriver.pressUntil(GameDriver.fire(), 27, 30000);
        backToHub();

        startObjective(2, 3);
        finishLoading();
        GameDriver.waitFor(47, 10000);
        assertEquals(9, ((byte[])GameDriver.get("raceEventTypes"))[0]);
        // Past the summary's two marks (start + 40 and + 100 segments) and over the line: it times
        // the run to each mark, keeps the top speed after the far one and ends at the line, where
        // the lap's time is the track's record; the objective keeps a medal.
        int start = GameDriver.getInt("rangeStart");
        // 50 and 105 lie just past the marks at 40 and 100. The last position is two segments
        // before the end of lap 2, at the line. A second between moves lets each time grow.
        for(int pos : new int[] {start + 50, start + 105, Game.trackLength * 2 - 2})
        {
            Thread.sleep(1000);
            putCarAt(pos);
        }
        holdToEnd(GameDriver.up(), 15000);
        endsAs(true, 0);
        assertEquals(2, Game.playerCar.lap);
        // The run reaches the near mark sooner than the far one.
        assertTrue(GameDriver.getInt("timeBehindNearMark") < GameDriver.getInt("farTime"));
        assertTrue(GameDriver.getInt("topSpeedReached") > 0);
        // The player's time at index 1 is the lap the record is checked against.
        int lap = ((Integer)GameDriver.call("getTimeAt", Game.playerCar.racerId, 1)).intValue();
        int record = ((Integer)GameDriver.call("getRecord", ((byte[])GameDriver.get("raceTrackSlots"))[0], 0)).intValue();
        assertTrue(record > 0 && record <= lap);
        GameDriver.pressUntil(GameDriver.fire(), 27, 30000);
        // The objective's medal is kept as 1.
        assertEquals(1, ((Integer)GameDriver.call("getCellValue", 0, 2, 3, 2)).intValue());
        backToHub();
    }

    /** An objective of two races: both won, the results lead to the event complete screen (37). */
    @Test
    public void k_twoRaceObjectiveShowsTheEventComplete() throws Exception
    {
        // Stage 3's first objective is a series of two races.
        startObjective(3, 0);
        assertEquals(2, GameDriver.getInt("seriesRaceCount"));
        for(int race = 0; race < 2; race++)
        {
            finishLoading();
            GameDriver.waitFor(47, 10000);
            putCarAt(GameDriver.getInt("mode3Goal"));
            endsAs(true, 3000);
            GameDriver.pressUntil(GameDriver.fire(), 4, 30000);
        }
        GameDriver.pressUntil(GameDriver.fire(), 36, 30000);
        GameDriver.pressUntil(GameDriver.fire(), 37, 10000);
        GameDriver.pressUntil(GameDriver.fire(), 26, 20000);
        backToHub();
    }
}
