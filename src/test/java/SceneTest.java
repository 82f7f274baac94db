/*
 * Checks the loaded track geometry of every level, the camera's projection of an opponent, the
 * painted HUD's pixels, and the time-attack ghost. Each test builds its race through
 * GameTest.start on the one shared RaceScreen, so a test sees whatever level was loaded last.
 * Pixel checks read back a 352 by 416 offscreen image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneTest extends GameTest {
    @Test
    public void everyLevelLoadsAsATrackOfEvenSegments() throws Exception {
        for (int level = 0; level < Resources.levelFlags.length; level++) {
            // Flag 0x10 marks a lap level, so levels 0, 2 and 4 load in lap mode 3 and the others
            // in mode 0.
            boolean lapLevel = (Resources.levelFlags[level] & 0x10) != 0;
            start(1, lapLevel ? 3 : 0, level, 0);
            int[][] points = race.segmentPoints;
            assertTrue(race.segmentCount > 50);
            // Only a lap track closes, with its last point equal to its first.
            assertEquals("level " + level, lapLevel, points[0][0] == points[race.segmentCount - 1][0] && points[0][1] == points[race.segmentCount - 1][1]);

            for (int i = 1; i < race.segmentCount; i++) {
                long dx = points[i][0] - points[i - 1][0];
                long dy = points[i][1] - points[i - 1][1];
                // Differences are taken as long so that squaring large coordinates cannot
                // overflow; each segment must be within 100 of SEGMENT (20480).
                assertTrue(Math.abs(Math.sqrt(dx * dx + dy * dy) - Sprite.SEGMENT) < 100);
                assertTrue(race.segmentWidth[i] / 2 > 15);
            }

            // Every checkpoint row is checked on every level, because any row may be used with any
            // level.
            for (int i = 0; i < Resources.checkpoints.length; i++) {
                int[] checkpoints = Resources.checkpoints[i];
                assertTrue(checkpoints[0] > 0 && checkpoints[3] < race.segmentCount - 2);
            }
        }
    }

    @Test
    public void theCameraShowsAnOpponentAheadHigherAndDeeper() throws Exception {
        start(1, 3, 2, 0);
        Sprite ahead = null;

        // Scans every sprite in the grid and keeps the last one whose segment lies ahead of the
        // player.
        for (int cell = 0; cell < race.cellGrid.length; cell++) {
            for (int i = 0; i < race.cellCounts[cell]; i++) {
                if (race.cellGrid[cell][i].y > race.player.y) {
                    ahead = race.cellGrid[cell][i];
                }
            }
        }

        assertNotNull(ahead);
        assertEquals(36864, race.player.z);
        assertTrue(ahead.z > race.player.z);
        // Further means a larger z and a smaller screenY, higher on screen.
        assertTrue(ahead.screenY < race.player.screenY);
    }

    @Test
    public void theHudIsPainted() throws Exception {
        start(1, 3, 0, 0);
        frames(86);
        press(Canvas.UP);
        frames(20);
        release(Canvas.UP);
        Image image = Image.createImage(352, 416);
        race.paint(image.getGraphics());
        int[] pixels = new int[352 * 416];
        image.getRGB(pixels, 0, 352, 0, 0, 352, 416);
        // Index 352 + 1 is the pixel at column 1 of row 1.
        assertEquals("the header's frame", 0xffffff, pixels[352 + 1] & 0xffffff);
        int white = 0;

        // A 48 by 14 box in the bottom-right corner; more than 10 white pixels means the speed's
        // digits were drawn.
        for (int y = 399; y < 413; y++) {
            for (int x = 302; x < 350; x++) {
                white += (pixels[y * 352 + x] & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }

        assertTrue("the speed", white > 10);
    }

    @Test
    public void aFinishedTimeAttackIsReplayedByTheGhost() throws Exception {
        start(1, 0, 0, 0);
        raceToFinish(Canvas.UP);
        assertFalse(RaceScreen.wonRace);
        // On the first finish the ghost has no recorded run yet, so it stays at segment 0.
        assertArrayEquals("no ghost moves before a first finish", new int[] {0, 0}, new int[] {RaceScene.ghost.y, RaceScene.ghost.x});
        leaveRace();

        start(1, 0, 0, 0);
        // Thirty frames after the lights, the replayed run is already ahead of the idle player but
        // still within the first 20 segments.
        frames(86 + 30);
        assertTrue(RaceScene.ghost.y > race.player.y && RaceScene.ghost.y < 20);
    }
}
