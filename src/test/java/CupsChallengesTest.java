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
 * c and f go on with the race that b and e start. A race is ended the way the race end does it
 * (autoRepeat for a win, then loadSaves and startRace).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupsChallengesTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        GameDriver.toMainMenu();
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
    }

    /** Moves the hub cursor to an icon along the hub's own key table, then opens it. */
    static void openHubIcon(int icon) throws Exception
    {
        int[] keys = {GameDriver.up(), GameDriver.down(), GameDriver.left(), GameDriver.right()};
        int[] table = (int[])GameDriver.get("dirTable");
        for(int step = 0; step < 6 && GameDriver.getInt("cursor2") != icon; step++)
        {
            int from = GameDriver.getInt("cursor2");
            int best = -1;
            for(int k = 0; k < 4; k++)
            {
                int to = table[(from << 2) + k];
                if(to == icon || (best < 0 && to >= 0))
                    best = k;
                if(to == icon)
                    break;
            }
            GameDriver.press(keys[best]);
        }
        assertEquals(icon, GameDriver.getInt("cursor2"));
        GameDriver.press(GameDriver.fire());
    }

    /** Backs out with the right soft key until the hub shows. */
    static void backToHub() throws Exception
    {
        GameDriver.pressUntil(GameDriver.RIGHT_SOFT, 19, 6000);
    }

    /** From a race scene, ends the race as the race end does and returns what startRace chose. */
    static void endRace(boolean won) throws Exception
    {
        GameDriver.set("autoRepeat", Boolean.valueOf(won));
        if(won && ((Boolean)GameDriver.call("isLastSegment")).booleanValue() || won && GameDriver.getInt("pendingCount2") == 1)
            GameDriver.call("loadSaves");
        GameDriver.call("startRace");
    }

    /** Presses FIRE until the loading screen hands over to the race (scene 46 or 47). */
    static void finishLoading() throws Exception
    {
        GameDriver.waitFor(4, 3000);
        long end = System.currentTimeMillis() + 30000;
        while(Game.sceneId == 4 && System.currentTimeMillis() < end)
            GameDriver.press(GameDriver.fire());
        Thread.sleep(300);
        assertTrue("the race did not start", Game.sceneId == 46 || Game.sceneId == 47);
    }

    static byte careerByte(int i) throws Exception
    {
        return ((byte[])GameDriver.get("careerNameBytes"))[i];
    }

    @Test
    public void a_nextChampionshipIsLockedUntilTheOneBeforeIsComplete() throws Exception
    {
        openHubIcon(1);
        GameDriver.waitFor(21, 3000);
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(16, 3000);
        assertEquals(377, ((int[])GameDriver.get("cursorPositions2"))[0]);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(21, 3000);
        backToHub();
    }

    @Test
    public void b_raceListStartsTheSeriesOfTheChosenChampionship() throws Exception
    {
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
        assertEquals(2, GameDriver.getInt("cursorX2"));
        assertEquals(46, GameDriver.getInt("cursorY"));
        assertEquals(1, GameDriver.getInt("pendingCount2"));
        assertEquals(3, GameDriver.getInt("carListSize"));
        assertEquals(0, GameDriver.getInt("careerStage2"));
        assertEquals(22, GameDriver.getInt("defaultAction"));
        assertArrayEquals(new byte[] {0, 1, 2}, java.util.Arrays.copyOf((byte[])GameDriver.get("unitTypes"), 3));
    }

    @Test
    public void c_wonSeriesMarksEachRaceThenTheChampionshipAndOpensTheNext() throws Exception
    {
        // The series that b started loads its first race.
        finishLoading();
        for(int race = 0; race < 3; race++)
        {
            assertEquals(race, GameDriver.getInt("careerStage2"));
            assertEquals(race, GameDriver.getInt("currentIndex"));
            endRace(true);
            // Each win sets the race's bit of championship 0.
            assertEquals((1 << race + 1) - 1, careerByte(0));
            if(race < 2)
            {
                // The next race of the series loads (job bit 8).
                GameDriver.waitFor(4, 3000);
                assertEquals(8, GameDriver.getInt("cursorX2"));
                finishLoading();
            }
        }
        // The last win completes the championship: scene 40, then back to the list.
        GameDriver.pressUntil(GameDriver.fire(), 40, 30000);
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
        openHubIcon(4);
        GameDriver.waitFor(25, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(26, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(27, 3000);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(14, 3000);
        // Yes is focused: the objective's race loads in challenge mode.
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        assertEquals(2, GameDriver.getInt("cursorX2"));
        assertEquals(2, GameDriver.getInt("pendingCount2"));
        assertEquals(27, GameDriver.getInt("defaultAction"));
        assertEquals(1, GameDriver.getInt("carListSize"));
        // Objective 0 of stage 0 races on track slot 0, event 0.
        assertEquals(0, ((byte[])GameDriver.get("unitTypes"))[0]);
        assertEquals(0, ((byte[])GameDriver.get("carIds"))[0]);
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
        assertEquals(1, GameDriver.getInt("chosenSlot"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(16, 3000);
        assertEquals(375, ((int[])GameDriver.get("cursorPositions2"))[0]);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(27, 3000);
        // Once car 2 is owned (as buying it marks it), the message points to the garage instead.
        GameDriver.call("markDone", Integer.valueOf(2), Boolean.TRUE);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(16, 3000);
        assertEquals(376, ((int[])GameDriver.get("cursorPositions2"))[0]);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(27, 3000);
        backToHub();
    }

    @Test
    public void f_wonObjectivesCompleteTheStageAndTheEventScreenCountsItsReward() throws Exception
    {
        // The race of objective 0 that d started loads; objective 1 is then chosen on 27.
        int groupBits = ((short[][])GameDriver.get("enemyTable")).length;
        for(int objective = 0; objective < 2; objective++)
        {
            if(objective == 1)
            {
                GameDriver.press(GameDriver.down());
                GameDriver.press(GameDriver.fire());
                GameDriver.waitFor(14, 3000);
                GameDriver.press(GameDriver.fire());
            }
            finishLoading();
            assertEquals(objective, GameDriver.getInt("cursorSubBit"));
            endRace(true);
            // The win sets the objective's bit of stage 0 of group 0.
            assertEquals((1 << objective + 1) - 1, careerByte(groupBits));
            GameDriver.pressUntil(GameDriver.fire(), objective == 0 ? 27 : 26, 30000);
        }
        // Both objectives done: stage 0 is complete and not yet rewarded, so the race returns to
        // the stage list; the event screen (37, as the results open it after a series of races)
        // adds the stage's reward, marks it visited and counts up to the new money.
        assertTrue(((Boolean)GameDriver.get("bestFlagA")).booleanValue());
        int money = GameDriver.getInt("availableStars");
        GameDriver.call("push", Integer.valueOf(37));
        GameDriver.waitFor(37, 3000);
        assertEquals(money + 500, GameDriver.getInt("availableStars"));
        assertEquals(1, ((byte[])GameDriver.get("careerExtraBytes"))[0]);
        assertFalse(((Boolean)GameDriver.get("bestFlagA")).booleanValue());
        GameDriver.press(GameDriver.fire());
        assertEquals(money + 500, GameDriver.getInt("displayedScore"));
        GameDriver.pressUntil(GameDriver.fire(), 26, 5000);
        backToHub();
    }
}
