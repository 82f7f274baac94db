/*
 * Runs the game on its own thread. Each loop steps the current screen, paints it, and sleeps out
 * the rest of a 100 ms frame. Key events from the UI thread set bits in two masks; step clears the
 * pressed mask after the screen has read it through isKeyPressed. The static state (screen,
 * transition, loading and the text table) is shared with Progress and RaceScreen, which switch
 * screens through Progress.setScreen. paint draws the screen, then a black wipe over it, then the
 * loading bar.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop, one frame every 100 ms.
 */
public class Game extends Canvas implements Runnable {
    /**
     * The table is read when the class is first used. A missing resource surfaces as a
     * RuntimeException during class initialization.
     */
    public static String[] texts = readTexts();
    /**
     * 0 after each screen change, rising to 100; below 100 the screen is wiped in from the left.
     */
    public static int transition;
    public static int frameCount;
    public static boolean alternateSkin;
    static Game instance;
    static Screen screen;
    static int loading;
    /**
     * keys holds the keys down now; pressedKeys those pressed since the last frame, so that a tap
     * shorter than a frame is still seen once. Bit 32 is the right soft key.
     */
    private static int keys;
    static int pressedKeys;
    private static Random random = new Random();
    volatile boolean running = true;

    public Game() {
        instance = this;
        new RaceScreen(this);
        Progress.setScreen(100);
    }

    /**
     * The text table: line n of the resource (counting from 1) is text n.
     */
    private static String[] readTexts() {
        Vector lines = new Vector();
        // This empty entry sits at index 0 so that the file's first line becomes text 1.
        lines.addElement("");

        try {
            InputStreamReader reader = new InputStreamReader(Loader.open("texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                // Only lines ended by a newline are added to the table.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r') {
                    line.append((char)c);
                }
            }

            reader.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.step();
            this.repaint();
            this.serviceRepaints();

            try {
                // Sleeps for what is left of the 100 ms, but never less than 10 ms. For example, a
                // step taking 70 ms is followed by a 30 ms sleep.
                Thread.sleep(Math.max(10, 100 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the right soft key leaves a race for the setup screen, then the screen updates.
     */
    void step() {
        if (screen == RaceScreen.instance && isKeyPressed(32)) {
            Progress.setScreen(100);
        }

        screen.update();
        // After a screen change the value runs 0, 25, 50, 75, then 100, so the wipe lasts four
        // frames.
        transition = Math.min(100, transition + 25);
        // Taps are cleared only after the screen has read them. Keys that are still held stay set
        // in keys.
        pressedKeys = 0;
        frameCount++;
    }

    protected void paint(Graphics graphics) {
        clear(graphics, 0);
        screen.paint(graphics);
        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(0);
        // The black area starts at 352 * transition / 100. At a transition of 25 it covers
        // everything from x 88 rightward, so the screen is revealed from the left.
        graphics.fillRect(352 * transition / 100, 0, 352, 416);
        // loadRace takes eleven steps.
        if (loading > 0) {
            graphics.setColor(16777215);
            graphics.drawRect(75, 380, 201, 8);
            // The bar fills at most 198 pixels inside its frame. For example, step 5 of 11 fills 5
            // * 198 / 11 = 90 pixels.
            graphics.fillRect(77, 382, Math.min(loading, 11) * 198 / 11, 5);
        }
    }

    public static void clear(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 352, 416);
    }

    /**
     * Labels the right soft key with text id.
     */
    public static void drawOverlay(Graphics graphics, int id) {
        Text.drawId(2, graphics, id, 349, 396, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        int mask = this.maskOf(keyCode);
        keys |= mask;
        pressedKeys |= mask;
    }

    protected void keyReleased(int keyCode) {
        keys &= ~this.maskOf(keyCode);
    }

    private int maskOf(int keyCode) {
        // Key code -7 maps straight to bit 32, before getGameAction is asked.
        if (keyCode == -7) {
            return 32;
        }

        try {
            switch (this.getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
            }
        }
        catch (IllegalArgumentException e) {
            // getGameAction throws for key codes that are not valid, and such keys get no bit.
            return 0;
        }
    }

    public static boolean isKeyPressed(int mask) {
        // A key counts as down if it is held now or was tapped since the last frame.
        return ((keys | pressedKeys) & mask) != 0;
    }

    public static void resetKeys() {
        keys = 0;
        pressedKeys = 0;
    }

    /**
     * Returns 0 up to n - 1, so n must be positive.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }

    /**
     * Advances the loading bar and shows it at once, while loadRace holds the game thread.
     */
    public static void loadingStep() {
        loading++;
        // Before the Game exists there is no canvas to repaint, so only the count advances.
        if (instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static void collectGarbage() {
        System.gc();
    }
}
