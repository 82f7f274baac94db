/*
 * Holds the game's fixed tables, the best times and speeds recorded per level, and a few drawing
 * and sound helpers. Every member is static, so every screen reads and changes the same copies.
 * The tables are indexed by level id or by challenge row. fillAlphaRect draws a translucent box
 * one scan line at a time from a shared row buffer, which limits its width to 352 pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Game data, one entry a level or a challenge, and drawing helpers.
 */
public class Resources {
    /**
     * Half of the 352-pixel width the row buffer covers.
     */
    public static final int centerX = 176;
    public static final int centerY = 208;
    /**
     * 0x10 a lap level, 1 the sun and its sparkles.
     */
    public static int[] levelFlags = {0x11, 0, 0x10, 0, 0x10};
    public static int[] skyColors = {8306926, 15777920, 10473727, 7371904, 3820154, 16756848};
    public static int[][] levelOpponents = {{1, 2}, {1, 2, 3}, {2, 3}, {1, 3}, {1, 2, 3}};
    public static int[][] opponentPools = {{1, 2}, {1, 3}, {2, 3}, {1, 2, 3}};
    public static int[] rivals = {1, 2, 3, 3};
    /**
     * One row of four segment indexes for each checkpointTime row; the scene test requires each
     * row to fit inside every level, from above 0 to below segmentCount - 2.
     */
    public static int[][] checkpoints = {{10, 20, 30, 40}, {12, 24, 36, 48}, {8, 18, 28, 38}, {15, 25, 35, 45}};
    /**
     * The starting fuel, then what each checkpoint adds.
     */
    public static int[][] checkpointTime = {{50, 30, 30, 30, 40}, {55, 30, 30, 30, 30}, {45, 30, 30, 30, 40}, {60, 25, 25, 30, 40}};
    /**
     * Level ids; the first entry of the last row is the final race.
     */
    public static int[][] cups = {{0, 1}, {2, 3}, {4}};
    /**
     * Unlock ids 0..4 are the levels, 5..8 the cars.
     */
    public static int[] levelUnlocks = {1, 2, 3, 4, 4};
    /**
     * One car unlock id (5..8) for each level.
     */
    public static int[] unlockRewards = {5, 5, 6, 7, 8};
    /**
     * Every level starts at -1; the career test expects a positive time here once level 0 has been
     * won.
     */
    public static int[] bestTimes = {-1, -1, -1, -1, -1};
    public static int[] bestSpeeds = new int[5];
    /**
     * Per car: top rpm, acceleration a frame, lane width (world units).
     */
    public static int[][] cars = {{16384, 320, 6}, {15360, 360, 6}, {15872, 300, 6}, {16896, 280, 6}};
    /**
     * One row of five gear ratios for each car, in the same order as cars.
     */
    public static int[][] gearRatios = {{12, 9, 7, 5, 4}, {12, 9, 7, 5, 4}, {11, 8, 6, 5, 4}, {12, 8, 6, 5, 4}};
    /**
     * Shared by every fillAlphaRect call, so width may not exceed 352 entries.
     */
    private static int[] row = new int[352];

    public static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        for (int i = 0; i < width; i++) {
            // The row is filled once and reused for every line, because all lines share the same
            // colour.
            row[i] = argb;
        }

        for (int i = 0; i < height; i++) {
            // processAlpha true blends argb's alpha with what is already drawn; scanlength equals
            // width because only one row is read.
            graphics.drawRGB(row, 0, width, x, y + i, width, 1, true);
        }
    }

    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Fills the quad as triangles 1-2-3 and 2-3-4, so point 4 lies opposite point 1.
     */
    public static void fillQuad(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        // Both triangles share the edge 2-3, so the quad fills without a gap only when that edge
        // is a diagonal.
        graphics.fillTriangle(x2, y2, x3, y3, x4, y4);
    }

    /**
     * Sound id plays as a short tone; a phone without tones stays silent.
     */
    public static void playSound(int channel, int id) {
        try {
            // playTone takes a note number, a length in ms and a volume of 0..100; id 3 gives note
            // 66 for 120 ms. A note outside the device's range throws, and the catch silences that
            // too.
            Manager.playTone(60 + id * 2, 120, 60);
        }
        catch (Exception e) {
        }
    }
}
