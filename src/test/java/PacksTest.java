import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every resource pack and text chunk loads through the game's own readers: the engine's pack
 * reader, Sprite.load for sprite entries, the text loader for "/EN".
 */
public class PacksTest
{
    /**
     * Each pack is opened, read whole and closed before the next one is opened.
     */
    private static final String[] PACKS = {"/0", "/1", "/3", "/4", "/5", "/6", "/8", "/9", "/10",
        "/11", "/12", "/13", "/15", "/16", "/17", "/18"};

    /** The number of entries of the open pack, from the reader's own table. */
    private static int entryCount() throws Exception
    {
        // entryType is private and static, so it is read by reflection; its length is the entry
        // count of the pack that is open now.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("entryType");
        f.setAccessible(true);
        return ((int[])f.get(null)).length;
    }

    @Test
    public void everyEntryOfEveryPackReads() throws Exception
    {
        for(int p = 0; p < PACKS.length; p++)
        {
            GameCanvas.openPack(PACKS[p]);
            // The count is read again on every pass, from the pack opened just above.
            for(int i = 0; i < entryCount(); i++)
            {
                byte[] data = GameCanvas.readResource(i);
                assertNotNull(PACKS[p] + " entry " + i, data);
                // readResource sets lastResourceType for the entry it just read.
                int type = GameCanvas.lastResourceType;
                if(type == 1)
                    assertEquals(data.length / 2, ((short[])GameCanvas.readData(i)).length);
                else if(type == 2)
                    assertEquals("audio/x-wav", GameCanvas.getMimeType(type));
                else if(type == 4)
                    assertEquals((byte)0x89, data[0]);
            }
            GameCanvas.closePack();
        }
    }

    @Test
    public void spritePacksHoldSpritesTheGameDraws() throws Exception
    {
        String[] sprites = {"/3", "/5", "/6", "/11", "/12", "/15"};
        int loaded = 0;
        for(int p = 0; p < sprites.length; p++)
        {
            GameCanvas.openPack(sprites[p]);
            for(int i = 0; i < entryCount(); i++)
            {
                byte[] data = GameCanvas.readResource(i);
                // Only non-empty entries of type 0 are sprite data.
                if(GameCanvas.lastResourceType != 0 || data.length == 0)
                    continue;
                Sprite s = new Sprite();
                s.load(data, 0);
                assertNotNull(sprites[p] + " entry " + i, s.frames);
                loaded++;
            }
            GameCanvas.closePack();
        }
        // The six packs together must hold more than 100 sprites, so the check fails if most
        // entries are skipped.
        assertTrue(loaded > 100);
    }

    @Test
    public void eachTextChunkReplacesTheTable() throws Exception
    {
        GameCanvas.loadTexts("/EN", 0);
        // The boot copies these into the soft-key labels and the number separators.
        int[] boot = {0, 1, 2, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18};
        for(int i = 0; i < boot.length; i++)
            assertNotNull("chunk 0 text " + boot[i], GameCanvas.getText(boot[i]));
        // Loading a chunk replaces the table rather than adding to it.
        GameCanvas.loadTexts("/EN", 2);
        assertNotNull(GameCanvas.getText(51));
        GameCanvas.loadTexts("/EN", 1);
        assertNotNull(GameCanvas.getText(1));
        // Chunk 1 holds only the load-screen texts: a menu id is gone, and reads as null.
        assertNull(GameCanvas.getText(51));
        // The text loader reads through the pack reader, so the pack is closed after it.
        GameCanvas.closePack();
    }
}
