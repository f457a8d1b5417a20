/**
 * Static tuning tables that other classes read by index. brakes, grip, forwardAccel and
 * carSpriteInfo have one entry per car type (8). The state-overlay tables have one entry per car
 * state, plus index 8 for the type 5 honk, with null or 0 where a state has no overlay. The static
 * block fills every table except cumulativeOffsets, which holds zeros until computeOffsets runs.
 */
public final class GameConstants {
    public static final int[] spriteSizes;
    public static final int[] xOffsets;
    public static final int[] heights;
    public static final int[] widths;
    public static final int[] attackChances;
    public static final int[] nitroChances;
    public static final int[] brakes;
    public static final int[] grip;
    public static final int[] forwardAccel;
    /**
     * Each row is {frameCount, width, height, specialWidth, specialHeight}, read by the Car
     * constructor.
     */
    public static final int[][] carSpriteInfo;
    public static final int[][] stateFrameWidths;
    public static final int[] stateSheetY;
    /**
     * Per-state overlay frame widths; Car sums the entries before animStep to find each frame's
     * source x.
     */
    public static final int[][] stateFrameSteps;
    public static final int[] stateFrameHeights;
    /**
     * animStep wraps at this count for its state.
     */
    public static final int[] stateFrameCounts;
    public static final int[] segmentLengths;
    /**
     * Not final, and all zeros until computeOffsets fills it.
     */
    public static int[] cumulativeOffsets;
    public static final int[] lapMarks;
    public static final int[] sectorMarks;
    
    static {
        spriteSizes = new int[] {
        	6, 6, 6, 5, 9, 6, 9, 5, 7, 7,
        	6, 7, 9, 6, 7, 7, 6, 6, 7, 7,
        	9, 8, 7, 6, 9, 10, 5, 10, 7, 6,
        	10, 6, 6, 7, 7, 6, 8, 6, 6, 7,
        	6, 6, 3, 6, 5, 3, 3, 3, 4, 4,
        	6, 6, 6, 6, 6, 6, 6, 6, 6, 3,
        	6, 7, 3, 9, 6, 6, 6, 6, 5, 6,
        	5, 6, 10, 6, 8, 7, 6, 6, 8, 8,
        	9, 9, 7, 10
        };
        xOffsets = new int[] {
            0, 14, 0, 0, 0, 14, 0, 12, 5, 0,
            1, 0, 3
        };
        heights = new int[] {
            23, 14, 0, 0, 25, 9, 19, 15, 30, 0,
            21, 19, 6
        };
        widths = new int[] {
            17, 15, 0, 0, 22, 23, 29, 16, 30, 0,
            18, 19, 6
        };
        attackChances = new int[] { -1, 0, 2, 7 };
        nitroChances = new int[] { -1, 0, 1, 2 };
        brakes = new int[] { 3, 6, 1, 3, 2, 1, 3, 5 };
        grip = new int[] { 1, 2, 1, 2, 2, 1, 1, 2 };
        forwardAccel = new int[] { 4, 3, 3, 4, 3, 3, 3, 3 };
        carSpriteInfo = new int[][]
        {
            { 2, 28, 37, 33, 44 },
            { 2, 22, 38, 25, 45 },
            { 2, 31, 38, 36, 44 },
            { 2, 30, 43, 42, 54 },
            { 2, 25, 36, 29, 41 },
            { 2, 31, 35, 37, 44 },
            { 2, 30, 48, 34, 53 },
            { 2, 31, 44, 35, 48 }
        };
        stateFrameWidths = new int[][]
        {
            null,
            { 27, 27 }
        };
        stateSheetY = new int[] { -1, 12 };
        stateFrameSteps = new int[][]
        {
            null,
            { 27, 27 },
            { 29, 28, 29, 29 },
            null,
            { 15, 19 },
            { 32, 32 },
            { 41, 40 },
            null,
            { 11, 11 }
        };
        stateFrameHeights = new int[] { 0, 12, 58, 0, 15, 49, 44, 0, 15 };
        stateFrameCounts = new int[] { 0, 2, 4, 0, 2, 2, 2, 0, 2 };
        segmentLengths = new int[] { 18, 20, 19, 20, 18, 18, 15, 13, 10, 7, 6 };
        int[] presetOffsets = { 13, 33, 52, 73, 90, 107, 122, 136, 147, 154, 161 };
        GameConstants.cumulativeOffsets = new int[segmentLengths.length];
        lapMarks = new int[] { 7, 16, 24 };
        sectorMarks = new int[] { 4, 9, 14, 16, 20, 24 };
    }
    
    /**
     * Fills a prefix sum of segmentLengths, with entry 0 kept at 0. Example: 0, 18, 38, 57, and so
     * on. Running it again gives the same values.
     */
    public static void computeOffsets() {
        for (int i = 1; i < GameConstants.cumulativeOffsets.length; ++i) {
            GameConstants.cumulativeOffsets[i] = GameConstants.cumulativeOffsets[i - 1] + GameConstants.segmentLengths[i - 1];
        }
    }
}
