/**
 * Shared animation constants that any class implementing this interface can read.
 */
interface AnimationTable
{

    static final int frameDurations[] = {
        10, 15, 20
    };
    static final int frameCount = initFrameCount();
    /**
     * With a frame count of 24 the second offset is (24 << 1) / 3 = 16.
     */
    static final int frameOffsets[] = {
        0, (frameCount << 1) / 3
    };
    static final int frameSteps[] = {
        1, 3, 5
    };
    /**
     * Each width is 14 times the matching step, giving 14, 42 and 70.
     */
    static final int frameWidths[] = {
        14 * frameSteps[0], 14 * frameSteps[1], 14 * frameSteps[2]
    };
    static final int frameLoops[] = {
        5, 4, 3
    };
    /**
     * Running this initializer builds the tables in loadTables; the stored flag is always true.
     */
    static final boolean ready = loadTables();

    static int initFrameCount()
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
