import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new user opens the career hub (main-menu row 1) and uses its screens: the car dealer, my cars,
 * tuning and the special tracks. The tests run in name order on one game, as one user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerHubTest
{
    @Test
    public void a_buysASecondCarAndMakesItCurrent() throws Exception
    {
        GameDriver.toMainMenu();
        // The cheat code on the main menu, then '*' in the hub, is how the game gives money.
        for(int i = 0; i < 3 && !((Boolean)GameDriver.get("cheatEnabled")).booleanValue(); i++)
            GameDriver.type("1379*");
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
        // This holds only on a fresh career, which is one reason the tests are fixed to name
        // order.
        assertEquals("a new career has no money", 0, GameDriver.getInt("careerMoney"));
        GameDriver.type("*");
        assertEquals(999999, GameDriver.getInt("careerMoney"));

        // The dealer lists the cars not owned; the second one of them is car 2.
        openHubIcon(2, 24);
        GameDriver.press(GameDriver.right());
        Thread.sleep(400);
        assertEquals(2, GameDriver.getInt("currentItem"));
        // The price of car 2 is read through getRecordField(2, 9). It must be positive so that the
        // money check after the purchase proves a sale took place.
        int price = call("getRecordField", 2, 9);
        assertTrue(price > 0);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(12, 3000);
        // Right then fire takes the other answer from the one fire alone gives, which confirms the
        // purchase.
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(11, 3000);
        assertEquals(999999 - price, GameDriver.getInt("careerMoney"));
        // Bit n of ownedCarMask stands for car n, so 4 is car 2.
        assertTrue("car 2 is owned", (GameDriver.getInt("ownedCarMask") & 4) != 0);
        assertEquals(0, GameDriver.getInt("careerCar"));
        // No to "drive this car?" goes back to the dealer and keeps the current car.
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(24, 3000);
        assertEquals(0, GameDriver.getInt("careerCar"));

        // My cars lists the owned cars 0 and 2, starting on the current one.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(19, 3000);
        openHubIcon(0, 20);
        assertEquals(0, GameDriver.getInt("currentItem"));
        GameDriver.press(GameDriver.right());
        Thread.sleep(400);
        assertEquals(2, GameDriver.getInt("currentItem"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(11, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(20, 3000);
        assertEquals(2, GameDriver.getInt("careerCar"));
        assertEquals(2, GameDriver.getInt("playerCarRecord"));
        assertEquals(999999 - price, GameDriver.getInt("careerMoney"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(19, 3000);
    }

    @Test
    public void b_paintsTheCurrentCarAndBuysAPart() throws Exception
    {
        int money = GameDriver.getInt("careerMoney");
        // Tuning opens on category 0, the paint swatches of the current car (car 2).
        openHubIcon(5, 28);
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(29, 3000);
        assertTrue(((Boolean)GameDriver.get("compactView")).booleanValue());
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(13, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(29, 3000);
        // The cost checked is getPartBase(0, 0), the base price of category 0.
        money -= call("getPartBase", 0, 0);
        assertEquals(money, GameDriver.getInt("careerMoney"));
        assertEquals("car 2 wears colour 1", 1, careerByte(2, 0));
        assertEquals(0, careerByte(0, 0));

        // Category 1 lists parts; the first one is bought and fitted.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(28, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(29, 3000);
        assertEquals(1, GameDriver.getInt("upgradeCategory"));
        assertFalse(((Boolean)GameDriver.get("compactView")).booleanValue());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(13, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(29, 3000);
        money -= call("getPartBase", 1, 0);
        assertEquals(money, GameDriver.getInt("careerMoney"));
        // Low nibble: owned parts; high nibble: the fitted one.
        assertEquals(0x11, careerByte(2, 1));

        // The career was saved on the way: a new start finds the car, the money and the choice.
        String[] saved = GameDriver.restartAndRead("careerCar", "ownedCarMask", "careerMoney");
        assertEquals("2", saved[0]);
        assertEquals("5", saved[1]);
        assertEquals(String.valueOf(money), saved[2]);
    }

    @Test
    public void c_rulesOfMoneyAndOwnedParts() throws Exception
    {
        // The part bought above is marked, and choosing it again buys nothing.
        int money = GameDriver.getInt("careerMoney");
        assertTrue(callFlag(2, 1, 0));
        assertFalse(callFlag(2, 1, 1));
        GameDriver.press(GameDriver.fire());
        Thread.sleep(300);
        assertTrue(GameDriver.at(29));
        assertEquals(money, GameDriver.getInt("careerMoney"));

        // Without enough money, a part, a paint and a car each give message 374.
        GameDriver.set("careerMoney", Integer.valueOf(0));
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(374, 29);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Tuning reopens on paint, with the cursor on the colour the car wears.
        GameDriver.waitFor(28, 3000);
        assertEquals(0, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(29, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(374, 29);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(28, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(19, 3000);
        openHubIcon(2, 24);
        GameDriver.press(GameDriver.fire());
        GameDriver.expectMessage(374, 24);
        assertEquals(0, GameDriver.getInt("careerMoney"));
        // The refused car purchase leaves the mask at cars 0 and 2.
        assertEquals(5, GameDriver.getInt("ownedCarMask"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(19, 3000);
    }

    @Test
    public void d_specialTrackStartsLoadingARace() throws Exception
    {
        openHubIcon(3, 23);
        // '*' opens my cars, and back returns to the tracks.
        GameDriver.type("*");
        GameDriver.waitFor(20, 3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(23, 3000);
        // Two presses of right move from cell 0 to cell 2.
        GameDriver.press(GameDriver.right(), 2);
        assertEquals(2, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(4, 3000);
        // The loading screen heads for the race (scene 46) with the current car.
        assertEquals(46, GameDriver.getInt("sceneAfterLoad"));
        assertEquals(2, GameDriver.getInt("playerCarRecord"));
        // The race returns to the tracks screen, scene 23.
        assertEquals(23, GameDriver.getInt("returnSceneId"));
    }

    /** Moves the hub cursor to icon 0, then to the icon (icons 0-2 and 3-5 stand in two columns). */
    private static void openHubIcon(int icon, int scene) throws Exception
    {
        // Two presses of up and one of left reach icon 0 from any icon, since each column holds
        // three. The assert below checks where the cursor ends up.
        GameDriver.press(GameDriver.up(), 2);
        GameDriver.press(GameDriver.left());
        GameDriver.press(GameDriver.down(), icon % 3);
        if(icon >= 3)
            GameDriver.press(GameDriver.right());
        assertEquals(icon, GameDriver.getInt("selectedCell"));
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(scene, 3000);
    }

    private static int careerByte(int car, int category) throws Exception
    {
        // The & 0xff mask turns the signed byte into 0 to 255, so values such as 0x11 compare as
        // written.
        return ((byte[][])GameDriver.get("carUpgradeStates"))[car][category] & 0xff;
    }

    private static int call(String name, int a, int b) throws Exception
    {
        // setAccessible lets the test call the method whether or not it is public. The null target
        // in invoke requires a static method.
        Method m = Game.class.getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        return ((Integer)m.invoke(null, Integer.valueOf(a), Integer.valueOf(b))).intValue();
    }

    private static boolean callFlag(int car, int category, int part) throws Exception
    {
        Method m = Game.class.getDeclaredMethod("hasFlag", int.class, int.class, int.class);
        m.setAccessible(true);
        return ((Boolean)m.invoke(null, Integer.valueOf(car), Integer.valueOf(category), Integer.valueOf(part))).booleanValue();
    }
}
