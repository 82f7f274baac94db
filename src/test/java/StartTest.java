/*
 * Checks that the MIDlet opens on the setup screen as the current displayable, with the chosen row
 * highlighted. Direction taps then change the mode, race and level choices, and FIRE starts that
 * race on the shared RaceScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTest {
    /**
     * The frame after the release lets the setup screen act on the key before the next tap.
     */
    static void tap(int action) {
        press(action);
        release(action);
        frames(1);
    }

    @Test
    public void startShowsTheSetupScreenWhoseKeysChooseAndStartTheRace() {
        assertSame(Game.instance, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertEquals(100, Progress.screenId);
        frames(4);
        Image image = Image.createImage(352, 416);
        Game.instance.paint(image.getGraphics());
        int[] pixel = new int[1];
        // Reads one pixel inside the first highlighted row of the painted setup screen.
        image.getRGB(pixel, 0, 1, 34, 108, 1, 1);
        assertEquals("the chosen row is highlighted", 4210816, pixel[0] & 0xffffff);

        tap(Canvas.RIGHT);
        tap(Canvas.DOWN);
        tap(Canvas.LEFT);
        tap(Canvas.DOWN);
        tap(Canvas.RIGHT);
        assertEquals(1, RaceScreen.gameMode);
        assertEquals(5, RaceScreen.raceMode);
        assertEquals(1, RaceScreen.levelId);

        tap(Canvas.FIRE);
        assertSame(race, Game.screen);
        // State 1 is where a race is right after FIRE, before the 86-frame start.
        assertEquals(1, race.state);
        // A raceMode 5 race is set up with a single lap.
        assertEquals(1, race.lapCount);
    }
}
