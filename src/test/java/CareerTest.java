/*
 * Plays career races through the setup screen and checks what winning first place changes. In the
 * demo a win only records a best time and leaves level 1 locked. Outside the demo a win unlocks
 * the next level and a car and moves through the cups. Winning the last cup's race shows the
 * ending pages, which return to setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CareerTest extends GameTest {
    /**
     * Starts the career's next race from the setup screen and wins it.
     */
    static void winCareerRace() {
        // 100 is the setup screen; FIRE held for one frame starts the next career race.
        Progress.setScreen(100);
        press(Canvas.FIRE);
        frames(1);
        release(Canvas.FIRE);
        raceToFinish(Canvas.UP);
        assertEquals(1, RaceScreen.finishPlace);
        leaveRace();
    }

    @Test
    public void aWinUnlocksAndMovesTheCareerOnlyOutsideTheTrial() {
        winCareerRace();
        // 300 is where a win that is not the final leaves for.
        assertEquals(300, Progress.screenId);
        assertTrue(Progress.isLocked(1));
        assertEquals(0, Progress.cupRace);
        assertTrue(Resources.bestTimes[0] > 0);

        // Stays false for the rest of the run, since the tests share static state.
        Settings.demo = false;
        winCareerRace();
        assertFalse(Progress.isLocked(1));
        assertFalse(Progress.isLocked(Resources.unlockRewards[1]));
        assertEquals(1, Progress.cupRace);

        winCareerRace();
        // cups[0] is {0, 1}, so winning level 1 after level 0 finishes cup 0 and resets cupRace.
        assertEquals("level 1 is raced next and ends the first cup", 1, Progress.cupIndex);
        assertEquals(0, Progress.cupRace);
        assertFalse(Progress.isLocked(2));
    }

    @Test
    public void winningTheFinalRaceShowsTheEnding() {
        // Points the career at the last cup's first race, which is the final.
        Progress.cupIndex = Resources.cups.length - 1;
        Progress.cupRace = 0;
        winCareerRace();
        assertEquals(400, Progress.screenId);
        assertNull("the race is unloaded", race.player);
        // Enough frames for the ending's pages to run through on their own.
        frames(6 * 40);
        assertEquals("the pages end on the setup screen", 100, Progress.screenId);
    }
}
