/**
 * Shared constants that any class implementing this interface can read: the layout of the
 * objects that initObjects places in rows of 14 columns.
 */
interface AnimationTable
{

    static final int frameDurations[] = {
        10, 15, 20
    };
    static final int columnSpacing = initColumnSpacing();
    /**
     * With a column spacing of 24 the second row's offset is (24 << 1) / 3 = 16.
     */
    static final int rowOffsets[] = {
        0, (columnSpacing << 1) / 3
    };
    static final int rowCounts[] = {
        1, 3, 5
    };
    /**
     * Each count is 14 objects a row times the matching row count, giving 14, 42 and 70.
     */
    static final int objectCounts[] = {
        14 * rowCounts[0], 14 * rowCounts[1], 14 * rowCounts[2]
    };
    static final int frameLoops[] = {
        5, 4, 3
    };
    /**
     * Running this initializer builds the tables in loadTables; the stored flag is always true.
     */
    static final boolean ready = loadTables();

    static int initColumnSpacing()
    {
        return 24;
    }

    // Builds local tables that are never read afterwards.
    static boolean loadTables()
    {
        int levelTable[] = {
            1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 
            1, 0, 1, 0, 3, 3, 3, 2, 2, 0, 
            1, 0, 1, 2, 2, 3, 3, 3, 5, 5, 
            5, 4, 3, 2, 1, 0, 2, 3, 4, 5, 
            5, 5, 7, 6, 6, 5, 4, 3, 1, 3, 
            4, 5, 6, 6, 7, 7, 8, 8, 7, 6, 
            5, 4, 2, 2, 4, 5, 6, 7, 8, 8, 
            9, 8, 7, 6, 5, 3, 2, 2, 3, 5, 
            6, 7, 8, 9, 9, 9, 8, 7, 6, 4, 
            1, 4, 6, 7, 8, 9, 9, 9
        };
        int percentTable[] = {
            0, 25, 55, 100
        };
        return true;
    }
}
