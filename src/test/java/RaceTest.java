/*
 * Drives races of each kind from key presses, then checks the outcome through RaceScreen's fields.
 * raceMode 3 is a lap race, 2 a knockout, 1 a duel, 5 a race to the track's end, and 0 a time
 * attack run on fuel. The tests read wonRace as true when a challenge has failed and false when it
 * has been met. Every race waits 86 frames before any key, the same start delay raceToFinish uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest extends GameTest {
    /**
     * gearIndex is private, so it is read by reflection.
     */
    static int gear() throws Exception {
        Field field = RaceScreen.class.getDeclaredField("gearIndex");
        field.setAccessible(true);
        return field.getInt(race);
    }

    @Test
    public void upSpeedsUpThroughTheGearsAndCountsLaps() throws Exception {
        start(1, 3, 0, 0);
        frames(86);
        press(Canvas.UP);
        // The rpm and gear are sampled after ten frames of throttle and compared after forty more,
        // so both must keep rising.
        frames(10);
        int rpm = race.player.rpm;
        int gear = gear();
        frames(40);
        assertTrue(race.player.rpm > rpm && rpm > 0);
        assertTrue(gear() > gear);

        // Stops at lap 2, so exactly one lap has been timed into lapTimes[0].
        for (int i = 0; i < 1000 && race.player.lap < 2; i++) {
            frames(1);
        }

        release(Canvas.UP);
        assertEquals(2, race.player.lap);
        assertTrue(race.player.lapTimes[0] > 0);
    }

    @Test
    public void downFromRestReverses() throws Exception {
        start(1, 4, 0, 0);
        frames(86);
        // x counts down to the segment's end, so this grows with distance covered. Example: y 3, x
        // 5120 gives 61440 - 5120 = 56320.
        int progress = race.player.y * Sprite.SEGMENT - race.player.x;
        press(Canvas.DOWN);
        frames(20);
        release(Canvas.DOWN);
        // A negative rpm with DOWN held from rest means the car is reversing.
        assertTrue(race.player.rpm < 0);
        assertTrue(race.player.y * Sprite.SEGMENT - race.player.x < progress);
    }

    @Test
    public void aLapRaceRunsToItsFinishWithEveryPlaceSet() throws Exception {
        start(1, 3, 2, 0);
        frames(86);
        press(Canvas.UP);
        boolean sparks = false;

        while (race.state != 3) {
            frames(1);
            // Any effect in any frame means a spark, which only a collision creates here.
            sparks |= race.effectCount > 0;
        }

        release(Canvas.UP);
        assertTrue("the player runs into the car ahead in its lane", sparks);
        assertEquals(race.player.raceTime, RaceScreen.finishTime);
        assertEquals(4, race.player.lap);
        // Places run from 1; slot 0 is never checked.
        boolean[] places = new boolean[5];
        Racer[] racers = racers();

        for (int i = 0; i < racers.length; i++) {
            places[racers[i].place] = true;
        }

        assertTrue(places[1] && places[2] && places[3] && places[4]);
        // Over several laps the best lap must come in under a third of the total time.
        assertTrue(RaceScreen.bestTime > 0 && RaceScreen.bestTime < RaceScreen.finishTime / 3);
    }

    @Test
    public void aDuelTheRivalFinishesFirstFails() throws Exception {
        // With no key held the player never moves off lap 0, so the rival finishes first.
        start(3, 1, 0, 2);
        raceToFinish(0);
        assertTrue(RaceScreen.wonRace);
        assertEquals(0, race.player.lap);
    }

    @Test
    public void aKnockoutDropsTheLastBeforeTheEnd() throws Exception {
        start(1, 2, 0, 3);
        frames(86);
        press(Canvas.UP);
        Racer[] racers = racers();
        int dropped = 0;

        // Counts from index 1, so the player's slot is skipped; the loop stops in the first frame
        // where anyone has dropped out.
        for (int i = 0; i < 3000 && dropped == 0; i++) {
            frames(1);
            for (int j = 1; j < racers.length; j++) {
                dropped += racers[j].racing ? 0 : 1;
            }
        }

        release(Canvas.UP);
        assertEquals(1, dropped);
        // State 0 means the race is still running after the drop.
        assertEquals(0, race.state);
    }

    /**
     * A non-lap race (raceMode 5) run with the HUD painted every frame: holding up in the lane of
     * an opponent, which cannot be collided with there, the player wins at the end of the track;
     * easing off, it finishes behind and the challenge fails.
     */
    @Test
    public void aNonLapRaceEndsAtTheEndOfTheTrack() throws Exception {
        // Painting to an offscreen image of the device's size makes the HUD code run on every
        // frame.
        Graphics graphics = Image.createImage(352, 416).getGraphics();
        start(3, 5, 1, 0);
        frames(86);
        press(Canvas.UP);
        // Seven frames of LEFT move the lane to -14, which is asserted below.
        press(Canvas.LEFT);
        frames(7);
        release(Canvas.LEFT);

        while (race.state != 3) {
            frames(1);
            race.paint(graphics);
            // No effect at all means no collision happened on the whole run.
            assertEquals(0, race.effectCount);
        }

        release(Canvas.UP);
        assertEquals(-14, race.player.lane);
        // nextSegment holds a non-lap racer on segmentCount - 2, the track's last segment.
        assertEquals(race.segmentCount - 2, race.player.y);
        assertEquals(1, RaceScreen.finishPlace);
        assertFalse(RaceScreen.wonRace);

        start(3, 5, 1, 0);
        frames(86);

        while (race.state != 3) {
            // Throttling on and off around 5000 rpm keeps the player slow enough to finish behind.
            if (race.player.rpm < 5000) {
                press(Canvas.UP);
            }
            else {
                release(Canvas.UP);
            }

            frames(1);
        }

        release(Canvas.UP);
        assertTrue(RaceScreen.finishPlace > 1);
        assertTrue(RaceScreen.wonRace);
    }

    @Test
    public void aTimeAttackWhoseFuelRunsOutFails() throws Exception {
        start(1, 0, 3, 1);
        raceToFinish(0);
        assertTrue(RaceScreen.wonRace);
        // The fuel ran out short of the track's last segment.
        assertTrue(race.player.y < race.segmentCount - 2);
    }
}
