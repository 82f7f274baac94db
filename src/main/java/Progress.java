/*
 * Runs the screens between races as one Screen, told apart by screenId: a five-row setup menu, a
 * results list and a paged ending. setScreen points Game.screen at this screen or at the race,
 * resets the wipe and the loading bar, and reapplies the setup choices to RaceScreen's static
 * settings whenever setup is shown. Fire on setup loads the race synchronously before switching to
 * it. Fire on any other screen, or running out of ending pages, returns to setup. showResults and
 * startSequence fill the lines and page state that paint shows, and the unlock table records what
 * the career has opened.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The screens around the race (100 the setup, 300 the results, 400 the ending) and the career.
 */
public class Progress implements Screen {
    public static int cupIndex;
    public static int cupRace;
    public static boolean unlockedNew;
    public static int[] championshipGrid = {1, 2};
    public static int[] cupGrid = {2, 3};
    private static boolean[] unlocked = new boolean[9];
    private static int unlockMessage;
    private static Progress instance = new Progress();
    /**
     * 200 is the race itself. Every other id shows this screen.
     */
    static int screenId;
    /**
     * The setup rows are the mode, the race type, the level, the car and the challenge.
     */
    private static int row;
    private static int[] choices = new int[5];
    /**
     * The number of values per row, in row order. Left and right wrap within these counts.
     */
    private static int[] choiceCounts = {3, 6, Resources.levelFlags.length, Resources.cars.length, Resources.checkpoints.length};
    private static int[] gameModes = {0, 1, 3};
    private static String[] lines = new String[0];
    private static boolean sparkles;
    private static int first;
    private static int step;
    private static int pace;
    private static int count;
    private static int page;
    private static int pageTimer;

    public static void setScreen(int id) {
        screenId = id;
        // Only id 200 shows the race. Any other id shows this screen, and paint and update branch
        // on screenId.
        Game.screen = id == 200 ? RaceScreen.instance : instance;
        Game.transition = 0;
        Game.loading = 0;
        if (id == 100) {
            choose();
        }
    }

    /**
     * Sets what RaceScreen races from the setup rows. The career races its next cup race against
     * three opponents.
     */
    private static void choose() {
        // choices[0] indexes gameModes, so menu entries 0, 1 and 2 give modes 0, 1 and 3.
        RaceScreen.gameMode = gameModes[choices[0]];
        RaceScreen.raceMode = choices[1];
        RaceScreen.levelId = choices[2];
        RaceScreen.selectedCar = choices[3];
        RaceScreen.selectedId = choices[3];
        RaceScreen.raceIndex = choices[4];
        // Mode 0 overrides the race type and level rows: it takes the level from the cup table and
        // always uses race type 3.
        if (RaceScreen.gameMode == 0) {
            RaceScreen.levelId = Resources.cups[cupIndex][cupRace];
            RaceScreen.raceMode = 3;
        }
    }

    public void update() {
        int pressed = Game.pressedKeys;
        if (screenId == 100) {
            if ((pressed & 1) != 0) {
                // Adding 4 instead of subtracting 1 keeps the result non-negative, so up from row
                // 0 goes to row 4.
                row = (row + 4) % 5;
            }

            if ((pressed & 2) != 0) {
                row = (row + 1) % 5;
            }

            if ((pressed & 4) != 0) {
                // The count is added before taking away 1, so left from value 0 wraps to the last
                // value without a negative remainder.
                choices[row] = (choices[row] + choiceCounts[row] - 1) % choiceCounts[row];
            }

            if ((pressed & 8) != 0) {
                choices[row] = (choices[row] + 1) % choiceCounts[row];
            }

            // This runs every frame, so the values painted on this screen follow the rows
            // immediately.
            choose();
            if ((pressed & 16) != 0) {
                try {
                    // The race is loaded before setScreen(200) so it is ready the first time it is
                    // shown. A load failure ends the game as a RuntimeException.
                    RaceScreen.instance.loadRace();
                }
                catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }

                setScreen(200);
            }
        }
        else if ((pressed & 16) != 0) {
            // On the results and ending screens, fire returns to setup.
            setScreen(100);
        }
        else if (screenId == 400 && ++pageTimer >= pace * 40) {
            pageTimer = 0;
            if (++page >= count) {
                setScreen(100);
            }
        }
    }

    public void paint(Graphics graphics) {
        Game.clear(graphics, 0);
        if (screenId == 100) {
            Text.drawId(4, graphics, 1, Resources.centerX, 40, Graphics.TOP | Graphics.HCENTER);
            // The mode and race type show as texts, 7 to 9 for the modes and 10 onward for the
            // race types. The level, car and challenge show one-based, so 0 reads as 1.
            String[] values = {Game.texts[7 + choices[0]], Game.texts[10 + RaceScreen.raceMode], String.valueOf(RaceScreen.levelId + 1),
                String.valueOf(RaceScreen.selectedCar + 1), String.valueOf(RaceScreen.raceIndex + 1)};

            for (int i = 0; i < values.length; i++) {
                if (i == row) {
                    graphics.setColor(4210816);
                    // The highlight bar sits behind the selected row. Rows are 40 pixels apart,
                    // and the bars start at y 104.
                    graphics.fillRect(30, 104 + i * 40, 292, 32);
                }

                Text.drawId(3, graphics, 2 + i, 40, 120 + i * 40, Graphics.VCENTER | Graphics.LEFT);
                Text.draw(3, graphics, values[i], 312, 120 + i * 40, Graphics.VCENTER | Graphics.RIGHT);
            }

            Text.drawId(3, graphics, 16, Resources.centerX, 360, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        for (int i = 0; i < lines.length; i++) {
            Text.draw(3, graphics, lines[i], Resources.centerX, 60 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }

        if (screenId == 400) {
            // Page n shows text 100 + first + n * step. For example, with first 2 and step 3, page
            // 1 shows text 105.
            Text.drawId(3, graphics, 100 + first + page * step, Resources.centerX, 300, Graphics.TOP | Graphics.HCENTER);
        }
        else if (sparkles) {
            RaceScreen.drawSparkles(graphics, 0, 0, 352, 416);
        }
    }

    /**
     * The place, the times and the average speed of the race just run; in the career also the
     * level's record, and what the race unlocked.
     */
    public static void showResults() {
        int level = RaceScreen.levelId;
        // Text 92 heads the list and text 92 + place names the place, so first place uses text 93.
        // Empty strings still take a row, because rows are painted at 60 + i * 30, so the rows
        // keep fixed positions.
        lines = new String[] {Game.texts[92], Game.texts[92 + RaceScreen.finishPlace],
            new StringBuffer().append(Game.texts[17]).append(RaceScreen.formatTime(RaceScreen.finishTime, true)).toString(),
            new StringBuffer().append(Game.texts[18]).append(RaceScreen.formatTime(RaceScreen.bestTime, true)).toString(),
            new StringBuffer().append(RaceScreen.averageSpeed).append(Game.texts[117]).toString(),
            RaceScreen.gameMode != 0 ? "" : new StringBuffer().append(Game.texts[19]).append(RaceScreen.formatTime(Resources.bestTimes[level], true))
                .append(" ").append(Resources.bestSpeeds[level]).append(Game.texts[117]).toString(),
            !unlockedNew ? "" : new StringBuffer().append(Game.texts[21]).append(unlockMessage + 1).toString()};
        unlockedNew = false;
        sparkles = !RaceScreen.wonRace && RaceScreen.finishPlace == 1;
    }

    /**
     * The ending shows the last race's results above its pages.
     */
    public static void showEnding() {
        showResults();
    }

    /**
     * Shows count pages of ending text, from text 100 + first in steps of step, each for pace
     * times 4 seconds.
     */
    public static void startSequence(int first, int step, int pace, int count) {
        // The page and its timer are reset, so each sequence starts from its first page.
        Progress.first = first;
        Progress.step = step;
        Progress.pace = pace;
        Progress.count = count;
        page = 0;
        pageTimer = 0;
    }

    public static boolean isLocked(int id) {
        return !unlocked[id];
    }

    public static void unlock(int id, boolean quiet) {
        unlocked[id] = true;
    }

    public static void unlockReward(int id, boolean quiet) {
        unlock(id, quiet);
    }

    /**
     * Queues the results screen's message for unlock id.
     */
    public static void notifyUnlock(int id, boolean quiet) {
        // Only the id is stored. showResults prints it as id + 1, and only while unlockedNew is
        // set.
        unlockMessage = id;
    }
}
