/*
 * Starts the MIDlet once per test class, on a headless 352 by 416 device with an in-memory record
 * store. It waits up to 200 × 50 ms for Game.screen to appear, then destroys the app so that no
 * loop thread steps frames. The helpers below then run Game.instance.step themselves, turn game
 * actions into key codes, and set up races the same way the setup screen does. race holds
 * RaceScreen.instance, the one screen object every race reuses.
 */
import java.io.IOException;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator starts it, then ends its loop so that each test steps the
 * frames itself, with keys sent to the canvas.
 */
public abstract class GameTest {
    static RaceScreen race;

    @BeforeClass
    public static void startGame() throws Exception {
        // The system class loader puts the game classes in the same loader as the tests, so both
        // share the same statics.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "352", "416", "GameMIDlet"});

        for (int i = 0; i < 200 && Game.screen == null; i++) {
            Thread.sleep(50);
        }

        ((GameMIDlet)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        // Gives the loop thread time to stop before the tests step frames from their own thread.
        Thread.sleep(300);
        race = RaceScreen.instance;
    }

    /**
     * What the setup screen does when fire starts a race of these choices.
     */
    static void start(int gameMode, int raceMode, int level, int challenge) throws IOException {
        // Order matters: the choices must be set before loadRace reads them, and screen 200 is
        // switched to only after loading.
        Progress.setScreen(100);
        RaceScreen.gameMode = gameMode;
        RaceScreen.raceMode = raceMode;
        RaceScreen.levelId = level;
        RaceScreen.raceIndex = challenge;
        race.loadRace();
        Progress.setScreen(200);
    }

    static void press(int action) {
        // getKeyCode maps a game action to the device's key, which is how a real press would
        // arrive.
        Game.instance.keyPressed(Game.instance.getKeyCode(action));
    }

    static void release(int action) {
        Game.instance.keyReleased(Game.instance.getKeyCode(action));
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Game.instance.step();
        }
    }

    /**
     * Holds action (0: no key) once the lights are out, until the race shows state 3.
     */
    static void raceToFinish(int action) {
        // The first 86 frames cover the start, before the player can drive; 5000 frames bound a
        // race that never finishes.
        frames(86);
        if (action != 0) {
            press(action);
        }

        for (int i = 0; i < 5000 && race.state != 3; i++) {
            Game.instance.step();
        }

        if (action != 0) {
            release(action);
        }
    }

    /**
     * Steps until the race has left for the results or the ending.
     */
    static void leaveRace() {
        // Bounded at 100 frames so a race that never leaves cannot hang the test.
        for (int i = 0; i < 100 && Game.screen == race; i++) {
            Game.instance.step();
        }
    }

    static Racer[] racers() throws Exception {
        // racers is private, so reflection is the only way to read it.
        java.lang.reflect.Field field = RaceScreen.class.getDeclaredField("racers");
        field.setAccessible(true);
        return (Racer[])field.get(race);
    }
}
