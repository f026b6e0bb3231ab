import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The career and the settings are kept in the record stores and come back when the game starts again. */
public class SavesTest
{
    /** Both tests start from the main menu of the game running in this JVM. */
    private static void toMainMenu() throws Exception
    {
        // The game boots only once per JVM, so the second test run reuses the game the first one
        // left.
        if(GameDriver.game == null)
            GameDriver.toMainMenu();
        GameDriver.waitFor(6, 3000);
    }

    @Test
    public void aBoughtCarMoneyAndAnOptionComeBackAfterARestart() throws Exception
    {
        toMainMenu();
        // Options, row 1 toggled; back saves the settings.
        GameDriver.openMainMenuRow(3);
        GameDriver.waitFor(30, 3000);
        // Read before toggling, so the check holds whichever value an earlier run left saved.
        boolean racingLine = ((Boolean)GameDriver.get("racingLineOn")).booleanValue();
        GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        assertEquals(!racingLine, GameDriver.get("racingLineOn"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6, 3000);
        // Hub, money given, then the dealer: the first car on sale, Yes to buy, Yes to use it.
        GameDriver.openMainMenuRow(1);
        GameDriver.waitFor(19, 3000);
        GameDriver.set("careerMoney", Integer.valueOf(500000));
        // The hub opens on icon 1 at the first visit, else on icon 0; DOWN leads from either to 2.
        while(GameDriver.getInt("selectedCell") != 2)
            GameDriver.press(GameDriver.down());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(24, 3000);
        // Read before buying, because the owned mask is checked with bit 1 << car, which needs car
        // below 32.
        int car = GameDriver.getInt("currentItem");
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(12, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        GameDriver.waitFor(11, 3000);
        GameDriver.press(GameDriver.right());
        GameDriver.press(GameDriver.fire());
        // Leaving the "use it?" dialog saves the settings and the career and goes back to the dealer.
        GameDriver.waitFor(24, 3000);
        int money = GameDriver.getInt("careerMoney");
        int owned = GameDriver.getInt("ownedCarMask");
        // The starting 500000 is reset here, so any lower amount shows the purchase was charged.
        assertTrue(money < 500000);
        // Shift binds tighter than &, so this tests only bit car of the mask.
        assertTrue((owned & 1 << car) != 0);
        assertEquals(car, GameDriver.getInt("careerCar"));

        String[] v = GameDriver.restartAndRead("careerMoney", "ownedCarMask", "careerCar", "racingLineOn");
        assertEquals(String.valueOf(money), v[0]);
        assertEquals(String.valueOf(owned), v[1]);
        assertEquals(String.valueOf(car), v[2]);
        assertEquals(String.valueOf(!racingLine), v[3]);
    }

    @Test
    public void aRecordOfTheWrongSizeIsReplacedByTheDefaults() throws Exception
    {
        toMainMenu();
        // A settings record of 5 bytes (byte 0 tells its length) and a career record of 13.
        RecordStore store = RecordStore.openRecordStore("Real_Driving", true);
        // setRecord throws for a record ID that does not exist, so this relies on record 1 being
        // there once the main menu is reached.
        store.setRecord(1, new byte[] {5, 3, 0, 0, 0}, 0, 5);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("Real_Driving_Career", true);
        store.setRecord(1, new byte[] {13, 0, 0, 0, 1, 1, 1, 1, 1, 64, 66, 15, 0}, 0, 13);
        store.closeRecordStore();

        // The defaults: only car 0 unlocked and owned and in use, no money, options on.
        String[] v = GameDriver.restartAndRead("careerMoney", "ownedCarMask", "unlockedCarMask", "careerCar",
            "racingLineOn", "speedAlertsOn", "careerStage");
        assertEquals("0", v[0]);
        assertEquals("1", v[1]);
        assertEquals("1", v[2]);
        assertEquals("0", v[3]);
        assertEquals("true", v[4]);
        assertEquals("true", v[5]);
        assertEquals("0", v[6]);
        // and both records were written again at their proper size.
        store = RecordStore.openRecordStore("Real_Driving", false);
        assertEquals(17, store.getRecord(1).length);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("Real_Driving_Career", false);
        byte[] career = store.getRecord(1);
        store.closeRecordStore();
        assertTrue(career.length > 13);
        // The length is little-endian in bytes 0 and 1, each masked with 0xff against sign
        // extension; a 300-byte record starts 44, 1 (44 + 1 * 256).
        assertEquals(career.length, career[0] & 0xff | (career[1] & 0xff) << 8);
    }
}
