/*
 * Runs one race from loading to results: loadRace reads the track's segment table from a stream,
 * builds the player and the opponents the race mode needs, and restart places them and runs one
 * update. Each update ranks racers, resolves collisions, projects sprites into depth-sorted
 * cellGrid rows, advances the start-light timer and the state value (1 countdown, 2 waiting for
 * lap 1, 0 racing, 3 finished, 4 white flash), and applies the mode's end rules. paint draws
 * raceScene, then the HUD. Static helpers give sine and cosine scaled to 1024, a 20×20 angle table
 * and fixed-point maths whose precision setFixedBits sets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 主游戏屏幕
 */
public class RaceScreen implements Screen {
    /**
     * Gates drawing of bannerFrames while state is 0; when false no banner is drawn and no banner
     * sound plays.
     */
    public static boolean showBanner = true;
    /**
     * Fixed capacity of 200; addRacer appends every racer here too, and spriteCount counts the
     * filled slots from index 0.
     */
    private Sprite[] sprites = new Sprite[200];
    private int spriteCount;
    /**
     * Number of sprites placed in each cellGrid row this frame; update zeroes every entry before
     * any sprite is placed.
     */
    public byte[] cellCounts;
    /**
     * One row per segment offset ahead of the camera position, each row kept in descending z order
     * by the insertion in update.
     */
    public Sprite[][] cellGrid;
    public Racer player;
    public boolean waiting;
    /**
     * Grows by one per addRacer; loadRace adds the player first, so index 0 is the player and
     * opponents follow from index 1.
     */
    private Racer[] racers = new Racer[0];
    /**
     * Distance in 1024 units to the racer one place ahead when it is close enough, otherwise -1;
     * recomputed every update.
     */
    private int overtakeDistance;
    /**
     * Cleared to 0 when the countdown is skipped or reaches 9 in state 1.
     */
    public int startDelay;
    /**
     * Shared countdown: restart sets 45 and the start lights run it down to -40; startFinish sets
     * 30 and state 3 counts it to 0 before the results screen.
     */
    public int timer;
    public boolean starting;
    private boolean lightsActive;
    public int state;
    /**
     * Speed shown on the HUD, derived from the absolute player rpm each update.
     */
    private int speed;
    public int segmentCount;
    /**
     * World x and y of each segment, read as two ints per segment in loadRace.
     */
    public int[][] segmentPoints;
    public short[] segmentY;
    public short[] segmentWidth;
    public byte[] routeIds;
    public Effect trackSprite;
    public Effect goalSprite;
    public Effect startSprite;
    public Effect marker;
    public Effect[] effects;
    public int effectCount;
    /**
     * -1 means nothing is loaded; loadRace compares these with levelId and raceMode to decide
     * between a plain restart and a full reload.
     */
    private int loadedLevel = -1;
    private int loadedMode = -1;
    public static int gameMode;
    public static int levelId = 0;
    public static int raceMode;
    public static int selectedId = 0;
    /**
     * 3 on lap levels outside mode 0, otherwise 1.
     */
    public int lapCount = 0;
    /**
     * Eight flags cleared in loadRace; pickFreeSlot chooses a free index from an array of this
     * kind.
     */
    private boolean[] occupied;
    public static int selectedCar;
    /**
     * Car id used for the loaded player, so a change of selectedCar forces a reload.
     */
    private int loadedCar;
    private Racer trackedRacer;
    /**
     * Top-gear speed: the player's maximum rpm times the last gear ratio, the threshold
     * updateSpeed shifts against.
     */
    private int maxSpeed;
    private int currentSpeed;
    private int elapsed;
    /**
     * True from restart until the launch reaches 80% of maxSpeed in updateSpeed.
     */
    private boolean launching;
    /**
     * Index into player.gearRatios; shown on the HUD as gearIndex + 1.
     */
    private int gearIndex;
    /**
     * Race results copied by startFinish for the results screen; finishTime and bestTime are in
     * raceTime units.
     */
    public static int finishPlace;
    public static int finishTime;
    public static int bestTime;
    private static int topSpeed;
    public static int averageSpeed;
    private int speedSum;
    private int speedSamples;
    public static int trackIndex = 9;
    static RaceScene raceScene;
    static RaceScreen instance;
    private static Image headerLeft;
    private static Image headerRight;
    private static Image minimapFrame;
    private static Image needleBase;
    private static int lastCount = 0;
    /**
     * Slot 0 holds the leader's raceTime at bar height 254, slot 1 at 164, and slot 2 the player's
     * gap to the leader at the same tick.
     */
    private static int[] placeDeltas = {0, 0, 0};
    /**
     * Frames left to show the gap beside the player marker; drawPositionMarker counts it down.
     */
    private static int deltaTimer;
    /**
     * 0 until the player passes the 254 tick, 1 until the 164 tick, then 2; each step records one
     * gap.
     */
    private static int deltaState;
    /**
     * Last drawn y of the player's progress marker, reset to 344 (the start of the bar) in
     * restart.
     */
    private int lastMarkerY;
    /**
     * -1 shows no banner; otherwise an index into bannerFrames.
     */
    static int bannerIndex;
    private static int lastBanner;
    private static Image[] bannerFrames;
    public int cameraX;
    public int cameraHeight;
    public int cameraY;
    public int tilt;
    /**
     * In degrees, used directly as the index angle for sin and cos.
     */
    public int heading;
    /**
     * Camera segment index; update projects only sprites from here to 10 segments ahead, and
     * drawMinimap draws from 6 behind to 15 ahead.
     */
    public int position;
    public int focusIndex = -1;
    public int tickCount;
    /**
     * One entry per theme, subtracted from the computed horizon y in paintBackground.
     */
    private static byte[] horizonOffsets = {5, 0, 0, 0, 0, 0};
    private Image backgroundFar;
    private Image backgroundMid;
    private Image backgroundNear;
    public static int theme;
    /**
     * X offsets of the four lamps within the start-light bar.
     */
    private static int[] lampOffsets = {9, 28, 47, 66};
    private static Image lightsBar;
    /**
     * Entries 0..2 are the bar's top and bottom edge lines, entry 3 its body fill.
     */
    private static int[] lightsBarColors = {0, 6446429, 7696496, 4012602};
    /**
     * drawLight paints one circle per entry, outer first, so each array gives a three-ring lamp.
     */
    private static int[] idleLightColors = {1775640, 3748916, 6446429};
    private static int[] amberLightColors = {11469571, 12850196, 16724787};
    private static int[] redLightColors = {3773192, 4434698, 7733033};
    public byte[][] cellTypes;
    public int[][] cellValues;
    public int[] cellWeights;
    public int[] cellSizes;
    public int[] cellPhases;
    public int[] cellDepths;
    public int[] cellOffsets;
    /**
     * 360 entries from initSinTable, scaled so the peak at 90 degrees is near 1024; sin and cos
     * read it directly.
     */
    private static short[] sinTable;
    /**
     * 20×20 table of angles in degrees from 0 to 90, indexed by row × 20 + column, built in
     * initArcTable.
     */
    private static byte[] arcTable;
    /**
     * Number of fractional bits used by fixedDiv, fixedMul and fixedSqrt; fixedMask is fixedOne -
     * 1 and selects the fraction.
     */
    private static int fixedBits;
    private static int fixedMask;
    private static int halfCircle;
    private static int scale10;
    private static int fixedOne;
    private static int piFixed;
    private static int coefA;
    private static int coefB;
    private static int coefC;
    private static int coefD;
    /**
     * Values stored with 16 fractional bits; setFixedBits writes copies shifted to the current
     * precision into scaledAngles.
     */
    private static final int[] angleTable;
    private static int[] scaledAngles;
    private static final int[] correctionTable;
    private static int[] scaledCorrections;
    /**
     * Remaining time in raceMode 0: it drops by one every other frame and is topped up at each
     * checkpoint; reaching 0 ends the race.
     */
    private static int fuel;
    /**
     * Index of the next checkpoint for raceMode 0; at most 4 checkpoints are counted.
     */
    private static int checkpoint;
    public static int raceIndex;
    public static boolean wonRace;
    /**
     * Positions of the lens sparkles along the sun-to-centre line, paired by index with
     * sparkleScales.
     */
    private static int[] sparkleOffsets;
    private static int[] sparkleScales;
    private static Image sparkleSprite;
    private static Image sunSprite;
    /**
     * Particle state for drawSparkles, which uses the first 40 of the 100 slots.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleDX;
    private static byte[] particleSpin;
    private static boolean particlesReady;
    /**
     * Runs from 20 down to -20 while state is 4; paint derives the white overlay's alpha from it.
     */
    private int flashTimer;
    private int flashID;

    static {
        int[][] themeColors = {{5065546, 5065546, 8605504}, {11314568, 11314568, 16703660}, {11763014, 11763014, 8412471},
                {7174778, 7174778, 7174778}, {6187353, 6187353, 6187353}, {10582353, 10582353, 8412471}};
        // fixedBits must be valid before setFixedBits runs, because the halfCircle step at its end
        // calls fixedDiv.
        fixedBits = 0;
        fixedMask = 0;
        angleTable = new int[]{43690, 26214, 18724, 14563, 11916, 10036, 9698};
        scaledAngles = new int[angleTable.length];
        correctionTable = new int[]{10922, -182, 4};
        scaledCorrections = new int[correctionTable.length];
        // The loop below makes scale10 equal to 10000.
        scale10 = 1;

        for (int i = 0; i < 4; i++) {
            scale10 *= 10;
        }

        // Must come after scaledAngles and scaledCorrections are allocated, since setFixedBits
        // writes into both; initArcTable later switches the precision to 10 bits.
        setFixedBits(13);
        sparkleOffsets = new int[]{3768, 2867, 2048, 819, -819, -2457, -3276};
        sparkleScales = new int[]{1024, 512, 2048, 512, 1024, 256, 512};
        particleX = new int[100];
        particleY = new int[100];
        particleDX = new int[100];
        particleSpin = new byte[100];
        particlesReady = false;
    }

    /**
     * initSinTable must run before anything calls sin or cos, and initArcTable leaves fixedBits at
     * 10, the scale the distance checks in update and the projections assume. Sprite.screen and
     * instance let other classes reach this screen.
     */
    public RaceScreen(Game game) {
        initSinTable();
        initArcTable();
        instance = this;
        Sprite.screen = this;
    }

    public final void paint(Graphics graphics) {
        Game.clear(graphics, 0);
        // Clips to the play area between the 27-pixel header and the 20-pixel footer (y 27 to
        // 396).
        graphics.setClip(0, 27, 352, 369);
        raceScene.paint(graphics);
        this.paintHud(graphics);
        if (this.state == 4) {
            // The alpha byte is 255 - |flashTimer × 10|: 55 at flashTimer 20, fully opaque white
            // at 0, and back to 55 at -20, when state returns to 0.
            Resources.fillAlphaRect(graphics, 0, 0, 352, 416, 255 - Math.abs(this.flashTimer * 10) << 24 | 0xffffff);
            this.flashTimer--;
            if (this.flashTimer < -20) {
                this.state = 0;
            }
        }
    }

    public final void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(16777215);
        graphics.drawRect(1, 1, 349, 24);
        headerLeft.drawAnchored(graphics, 3, 13, 6);
        headerRight.drawAnchored(graphics, 349, 13, 10);
        // raceTime × 100 is read by formatTimeMs as milliseconds, so each raceTime unit shows as
        // 0.1 s; for example 1234 units give 123400, shown as 2:03.40.
        Text.draw(3, graphics, formatTimeMs(this.player.raceTime * 1000 / 10, true, false), 45, 14, 6);
        String lapText = "-/-";
        // Bit 0x10 of the level flags marks lap levels; other levels show "-/-".
        if ((Resources.levelFlags[levelId] & 0x10) != 0) {
            // Capping the lap keeps the finishing lap (lapCount + 1) reading as, for example, 3/3.
            int lap = Math.min(this.player.lap, this.lapCount);
            lapText = new StringBuffer().append(lap == 0 ? "-" : String.valueOf(lap)).append("/").append(this.lapCount).toString();
        }

        Text.draw(3, graphics, lapText, 307, 14, 6);
        minimapFrame.drawAnchored(graphics, 176, 25, 3);
        this.drawMinimap(graphics, 176, 25);
        String gearText;
        // A positive rpm shows the gear number, a negative rpm shows R, and zero rpm shows 0.
        if (this.player.rpm > 0) {
            gearText = String.valueOf(this.gearIndex >= 0 ? this.gearIndex + 1 : 1);
        } else if (this.player.rpm < 0) {
            gearText = "R";
        } else {
            gearText = "0";
        }

        needleBase.drawAnchored(graphics, 298, 350, 3);
        Text.draw(3, graphics, gearText, 316, 347, 24);
        // The needle sweeps 225 degrees at maxShownSpeed, which must not be 0. × 10 >> 10 gives a
        // 10-pixel needle that points straight down at angle 0 and swings left as the angle grows.
        int needleAngle = this.speed * 225 / this.player.maxShownSpeed;
        int needleX = 298 - (sin(needleAngle) * 10 >> 10);
        int needleY = 350 + (cos(needleAngle) * 10 >> 10);
        graphics.setColor(16711680);
        graphics.drawLine(298, 350, needleX, needleY);
        graphics.setColor(16777215);
        graphics.drawLine(1, 397, 350, 397);
        graphics.drawLine(1, 414, 350, 414);
        graphics.drawLine(1, 397, 1, 414);
        graphics.drawLine(350, 397, 350, 414);
        graphics.setColor(3419172);
        graphics.fillRect(3, 399, 48, 14);
        Resources.fillTriangle(graphics, 51, 399, 51, 413, 65, 399);
        graphics.drawLine(66, 399, 53, 412);
        graphics.setColor(9580326);
        graphics.fillRect(302, 399, 48, 14);
        Resources.fillTriangle(graphics, 302, 399, 288, 413, 302, 413);
        graphics.drawLine(300, 399, 287, 412);
        // The speed sits at the right of the footer, followed by its unit text.
        Text.draw(3, graphics, new StringBuffer().append(this.speed).append(Game.texts[117]).toString(), 322, 402, 17);
        if (gameMode == 3) {
            Text.draw(2, graphics, new StringBuffer().append(Game.texts[71]).append(raceIndex + 1).toString(), Resources.centerX, 402, 17);
        }

        if (this.state == 0) {
            Game.drawOverlay(graphics, 20);
        }

        // raceMode 0 shows the remaining fuel time in place of the progress bar.
        if (raceMode == 0) {
            Text.draw(4, graphics, String.valueOf(fuel), 10, 64, 20);
        }
        else {
            // Translucent track of the progress bar from y 74 to 345, drawn before the coloured
            // lines over it.
            Resources.fillAlphaRect(graphics, 9, 74, 5, 271, -2141234341);
            int markerY = this.screenYOf(this.player);
            graphics.setColor(12632256);
            // Above the marker the bar is drawn in one colour; from the marker down to the start
            // it is drawn in another once the player's lap is above 0.
            if (markerY > 74) {
                graphics.drawLine(10, 74, 10, markerY);
            }

            graphics.setColor(15663104);
            if (markerY <= 344 && this.player.lap > 0) {
                graphics.drawLine(10, markerY, 10, 344);
            }

            // Four ticks at y 74, 164, 254 and 344, 90 pixels apart; a tick takes the lit colour
            // once the marker is at or above it. 164 and 254 are the heights update watches for
            // the gap display.
            for (int i = 0; i < 4; i++) {
                if (markerY <= 74 + i * 90 && this.player.lap > 0) {
                    graphics.setColor(15663104);
                }
                else {
                    graphics.setColor(12632256);
                }

                graphics.drawLine(11, 74 + i * 90, 13, 74 + i * 90);
            }

            this.drawPositionMarker(graphics, markerY, 0);
            int racerCount = this.racers.length;
            // raceMode 1 draws the rival's marker; raceMode 2 lowers the shown field size for each
            // opponent whose racing flag is cleared.
            if (raceMode == 1) {
                this.drawPositionMarker(graphics, this.screenYOf(this.racers[1]), 1);
            }
            else if (raceMode == 2) {
                for (int i = 0; i < 3; i++) {
                    if (!this.racers[i + 1].racing) {
                        racerCount--;
                    }
                }
            }

            // On lap levels the place goes in the footer; on other levels it appears beside the
            // marker only after the finish.
            if ((Resources.levelFlags[levelId] & 0x10) != 0) {
                Text.draw(3, graphics, new StringBuffer().append(Game.texts[87]).append(this.player.place).append("/").append(racerCount).toString(), 30, 402, 17);
            }
            else if (this.state == 3) {
                Text.draw(3, graphics, new StringBuffer().append(Game.texts[87]).append(this.player.place).append("/").append(racerCount).toString(), 22, 74, 36);
            }
        }

        if (this.state == 0) {
            if (showBanner && bannerIndex != -1) {
                bannerFrames[bannerIndex].drawAnchored(graphics, 352 - bannerFrames[bannerIndex].width >> 1, 80, 20);
                // The sound plays only when the banner changes, and only for indices 0..3,
                // alternating by the parity of the index. lastBanner updates every state-0
                // frame, so the sound plays once per change.
                if (lastBanner != bannerIndex && bannerIndex <= 3) {
                    Resources.playSound(3, 12 + bannerIndex % 2);
                }
            }

            lastBanner = bannerIndex;
        }

        if (this.lightsActive) {
            this.drawStartLights(graphics, 0);
        }

        // The finish text waits until Game.transition reads 100. wonRace holds the flag passed to
        // startFinish, which is true on the paths where the player is not first, runs out of fuel
        // or is eliminated.
        if (this.state == 3 && Game.transition == 100) {
            if (gameMode == 3) {
                if (wonRace) {
                    Text.drawId(4, graphics, 73, Resources.centerX, Resources.centerY, 3);
                    return;
                }

                Text.drawId(4, graphics, 72, Resources.centerX, Resources.centerY, 3);
                return;
            }

            Text.drawId(4, graphics, 92, Resources.centerX, Resources.centerY - Text.lineHeights[4], 3);
            // Text ids follow 92 in place order, so finishPlace 1 picks id 93.
            Text.drawId(4, graphics, 92 + finishPlace, Resources.centerX, Resources.centerY, 3);
        }
    }

    /**
     * Kind 0 draws the player's chevron with its tip at x 16 and, while deltaTimer is positive,
     * the gap to the leader; any other kind draws a smaller chevron at x 3 to 6 for the rival.
     */
    private void drawPositionMarker(Graphics graphics, int y, int kind) {
        if (kind == 0) {
            graphics.setColor(15663104);
            graphics.drawLine(16, y, 20, y - 4);
            graphics.drawLine(17, y, 20, y - 4 + 1);
            graphics.drawLine(18, y, 20, y - 4 + 2);
            graphics.drawLine(18, y, 20, y + 4 - 2);
            graphics.drawLine(17, y, 20, y + 4 - 1);
            graphics.drawLine(16, y, 20, y + 4);
            // A negative gap is printed without a sign, a zero or positive gap with "+".
            // deltaTimer falls once per painted frame, so the gap shows for 30 frames.
            if (deltaTimer > 0) {
                if ((Resources.levelFlags[levelId] & 0x10) == 0) {
                    Text.draw(3, graphics, new StringBuffer().append(Game.texts[87]).append(this.player.place).append("/").append(this.racers.length).toString(), 22, y, 36);
                    if (placeDeltas[2] < 0) {
                        Text.draw(3, graphics, formatTimeMs(-placeDeltas[2] * 1000 / 10, true, false), 22, y, 20);
                    }
                    else {
                        Text.draw(3, graphics, new StringBuffer().append("+").append(formatTimeMs(placeDeltas[2] * 1000 / 10, true, false)).toString(), 22, y, 20);
                    }
                }
                else if (placeDeltas[2] < 0) {
                    Text.draw(3, graphics, formatTimeMs(-placeDeltas[2] * 1000 / 10, true, false), 22, y, 6);
                }
                else {
                    Text.draw(3, graphics, new StringBuffer().append("+").append(formatTimeMs(placeDeltas[2] * 1000 / 10, true, false)).toString(), 22, y, 6);
                }

                deltaTimer--;
                return;
            }
        }
        else {
            graphics.setColor(63409);
            graphics.drawLine(6, y, 3, y - 3);
            graphics.drawLine(5, y, 3, y - 3 + 1);
            graphics.drawLine(5, y, 3, y + 3 - 1);
            graphics.drawLine(6, y, 3, y + 3);
        }
    }

    /**
     * Maps a racer's progress onto the bar from y 74 (finish) to 344 (start). For the player, it
     * also updates lastMarkerY.
     */
    private int screenYOf(Racer racer) {
        // Off lap levels the whole bar is one pass: with 200 segments, segment 50 gives 74 + 270 ×
        // 1505 / 2000 = 277.
        int y;
        if ((Resources.levelFlags[levelId] & 0x10) == 0) {
            y = 74 + 270 * ((this.segmentCount - racer.y) * 10 + 5) / (this.segmentCount * 10);
        }
        else if (racer.lap > 0) {
            // Each lap owns 270 / lapCount pixels, filled as racer.y climbs toward segmentCount.
            // Example with 3 laps and 200 segments, on lap 2 at segment 100: 74 + 90 + 90 × 1005 /
            // 2000 = 209.
            y = 74 + (this.lapCount - racer.lap) * 270 / this.lapCount
                + 270 / this.lapCount * ((this.segmentCount - racer.y) * 10 + 5) / (this.segmentCount * 10);
        }
        else {
            y = 344;
        }

        // Clamped to 74 so a racer past the end never goes above the bar.
        int clamped = Math.max(y, 74);
        if (racer == this.player) {
            // 玩家标记每帧最多上移 4 像素
            if (clamped > this.lastMarkerY || this.lastMarkerY - clamped > 4) {
                return this.lastMarkerY;
            }

            this.lastMarkerY = clamped;
        }

        return clamped;
    }

    public final void update() {
        // Every row is emptied before sprites are placed again this frame.
        for (int i = 0; i < this.cellCounts.length; i++) {
            this.cellCounts[i] = 0;
        }

        raceScene.beginFrame();

        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].update();
        }

        RaceScene.advance();
        if (this.state != 3) {
            // A racer's place is 1 plus the number of racers ahead of it; the ranking is frozen
            // once state is 3, so finishing order no longer changes.
            for (int i = 0; i < this.racers.length; i++) {
                Racer racer;
                (racer = this.racers[i]).place = 1;

                // Ahead means more laps, or the same lap and a higher segment, or the same segment
                // and a smaller x.
                for (int j = 0; j < this.racers.length; j++) {
                    Racer other;
                    if (i != j && ((other = this.racers[j]).lap > racer.lap
                        || other.lap == racer.lap && (other.y > racer.y || other.y == racer.y && other.x < racer.x))) {
                        racer.place++;
                    }
                }
            }
        }

        int found = -1;
        // Looks for the racer one place ahead on the player's segment or the next one, laterally
        // within the player's laneWidth. overtakeDistance ends up holding that racer's distance, or
        // -1.
        for (int i = 0; i < this.racers.length; i++) {
            Racer racer;
            if ((racer = this.racers[i]) != this.player && racer.place == this.player.place - 1
                && (racer.y == this.player.y || racer.y == Sprite.nextSegment(this.player.y))
                && Math.abs(racer.lane - this.player.lane) <= this.player.laneWidth) {
                int dx = this.player.worldX - racer.worldX;
                int dy = this.player.worldY - racer.worldY;
                int distance;
                // Shifting one factor by 10 keeps each square in 1024 units without overflow, and
                // fixedSqrt returns the distance in the same units; 49152 is 48 × 1024.
                if ((distance = fixedSqrt(dx * (dx >> 10) + dy * (dy >> 10))) <= 49152) {
                    found = distance;
                    break;
                }
            }
        }

        this.overtakeDistance = found;
        if (this.overtakeDistance != -1) {
            // Bit 0x200 is only set here, never cleared.
            this.player.flags |= 0x200;
        }

        // Each visible, collidable pair of racers collides once, since j starts at i + 1; every
        // visible non-racer sprite then collides with the racer.
        for (int i = 0; i < this.racers.length; i++) {
            Racer racer;
            if ((racer = this.racers[i]).visible && racer.collidable) {
                for (int j = i + 1; j < this.racers.length; j++) {
                    Racer other;
                    if ((other = this.racers[j]).visible && other.collidable) {
                        racer.collide(other);
                    }
                }

                for (int j = 0; j < this.spriteCount; j++) {
                    Sprite sprite;
                    if (!((sprite = this.sprites[j]) instanceof Racer) && sprite.visible) {
                        sprite.collide(racer);
                    }
                }
            }
        }

        raceScene.update();

        for (int i = 0; i < this.spriteCount; i++) {
            Sprite sprite;
            // Visible means within 10 segments ahead of position; the first test covers the wrap
            // at the track end, e.g. with 200 segments and position 195 a sprite on segment 3
            // gives 3 + 4 = 7 and is kept.
            if ((sprite = this.sprites[i]).y + (this.segmentCount - 1 - this.position) < 10 || sprite.y < this.position + 10 && sprite.y >= this.position) {
                int dx = sprite.worldX - this.cameraX;
                int dy = this.cameraY - sprite.worldY;
                // Rotates the camera-relative offset by heading; both sin and cos are in 1024
                // units, hence the >> 10.
                int offsetX = dx * cos(this.heading) - dy * sin(this.heading) >> 10;
                if (sprite == this.player) {
                    // The player is held at a fixed depth of 36 × 1024; other depths are clamped
                    // to at least 1024 so the divisions below stay positive and bounded.
                    sprite.z = 36864;
                }
                else {
                    sprite.z = dx * sin(this.heading) + dy * cos(this.heading) >> 10;
                    if (sprite.z < 1024) {
                        sprite.z = 1024;
                    }
                }

                int offsetY = this.cameraHeight - sprite.worldZ;
                // Perspective projection around screen point (176, 307), with offsets scaled by
                // 179 and divided by depth.
                sprite.screenX = offsetX * 179 / sprite.z + 176;
                sprite.screenY = offsetY * 179 / sprite.z + 307;
                int cell;
                // Row is the segment offset from position minus one, wrapped by segmentCount - 1
                // and clamped to 0; e.g. position 10 and sprite segment 14 give row 3.
                if ((cell = sprite.y - this.position) < 0) {
                    cell += this.segmentCount - 1;
                }

                if (--cell < 0) {
                    cell = 0;
                }

                // 按深度降序插入所在格子
                byte count = this.cellCounts[cell];
                // A sprite with equal z goes after the ones already there; arraycopy shifts the
                // tail one slot right to open the insertion slot. The loop body always runs once.
                int slot = 0;

                while (true) {
                    if (slot < count) {
                        if (sprite.z <= this.cellGrid[cell][slot].z) {
                            slot++;
                            continue;
                        }

                        System.arraycopy(this.cellGrid[cell], slot, this.cellGrid[cell], slot + 1, count - slot);
                        this.cellGrid[cell][slot] = sprite;
                        this.cellCounts[cell]++;
                    }
                    else {
                        this.cellGrid[cell][this.cellCounts[cell]++] = sprite;
                    }

                    sprite.project();
                    break;
                }
            }
        }

        if (this.lightsActive) {
            // Sounds mark each 10 frames of the light countdown: sound 2 at timer 0, -10 and -20,
            // and sound 3 at -30.
            if (this.timer % 10 == 0) {
                if (this.timer == -30) {
                    Resources.playSound(3, 3);
                }
                else if (this.timer < 1) {
                    Resources.playSound(3, 2);
                }
            }

            // The decrement comes before the state 1 check, so on the same frame the lights turn
            // off at -40 the race also starts.
            if (--this.timer <= -40) {
                this.lightsActive = false;
            }
        }

        if (this.state == 1) {
            // A press of key 16 at any time, or the timer reaching 9, cuts the countdown to 8,
            // which skips straight to the lights.
            if (this.timer == 9 || Game.isKeyPressed(16)) {
                this.startDelay = 0;
                if (this.timer > 8) {
                    this.timer = 8;
                }
            }

            if (this.timer == -40) {
                this.starting = false;
                this.state = 0;
            }
        }
        else if (this.state == 2) {
            // State 2 ends when the player's lap counter first rises above 0.
            if (this.player.lap > 0) {
                this.waiting = false;
                this.state = 0;
            }
        }
        else if (this.state == 3 && --this.timer == 0) {
            if (gameMode == 0) {
                if (levelId == Resources.cups[Resources.cups.length - 1][0] && !wonRace) {
                    instance.unload();
                    Progress.showEnding();
                    Progress.startSequence(0, 1, 1, 6);
                    Progress.setScreen(400);
                    return;
                }

                Progress.showResults();
                Progress.setScreen(300);
                return;
            }

            Progress.showResults();
            Progress.setScreen(300);
            return;
        }

        // An rpm of 15360 reads as 200; for example rpm 7680 shows 100.
        this.speed = Math.abs(this.player.rpm * 200 / 15360);
        if (this.state == 0) {
            if (raceMode == 1) {
                Racer rival = this.racers[1];
                // Progress compares laps × segmentCount + segment. The player finishes only when
                // ahead and past lapCount; if the rival leads and passes lapCount, the player
                // loses.
                if (this.player.lap * this.segmentCount + this.player.y > rival.lap * this.segmentCount + rival.y) {
                    if (this.player.lap > this.lapCount) {
                        this.startFinish(false);
                    }
                }
                else if (rival.lap > this.lapCount) {
                    this.startFinish(true);
                }
            }
            else if (raceMode == 2) {
                if (this.player.lap > 0 && this.player.lap <= this.lapCount) {
                    // 淘汰赛：找出最后一名和倒数第二名
                    Racer last = this.racers[0];
                    // secondLast starts as the player; when last is the player, the first other
                    // racing opponent replaces it before places are compared.
                    Car secondLast = this.racers[0];
                    int remaining = this.racers.length;

                    for (int i = 0; i < 3; i++) {
                        Racer racer;
                        if (!(racer = this.racers[i + 1]).racing) {
                            remaining--;
                        }
                        else if (racer.place > last.place) {
                            last = racer;
                        }
                    }

                    for (int i = 0; i < 3; i++) {
                        Car car;
                        if ((car = this.racers[i + 1]).racing && car != last) {
                            if (last == secondLast) {
                                secondLast = car;
                            }

                            if (car.place > secondLast.place) {
                                secondLast = car;
                            }
                        }
                    }

                    // The last car drops out when the second-to-last is a lap ahead, or on equal
                    // laps once remaining + last.lap passes racers.length + 1: with 4 racing that
                    // is lap 2, with 3 racing lap 3. The player being last ends the race as a
                    // loss.
                    if (secondLast.lap > last.lap) {
                        if (last == this.player) {
                            this.startFinish(true);
                        }
                        else {
                            last.racing = false;
                            last.visible = false;
                        }
                    }
                    else if (secondLast.lap == last.lap && remaining + last.lap > this.racers.length + 1) {
                        if (last == this.player) {
                            this.startFinish(true);
                        }
                        else {
                            last.racing = false;
                            last.visible = false;
                        }
                    }
                }
                else if (this.player.lap == 0) {
                    // Before the player crosses the line, the race is lost once every opponent has
                    // reached lap 2.
                    boolean allAhead = true;

                    for (int i = 0; i < 3; i++) {
                        if (this.racers[i + 1].lap < 2) {
                            allAhead = false;
                            break;
                        }
                    }

                    if (allAhead) {
                        this.startFinish(true);
                    }
                }
            }
            else if (raceMode == 0) {
                // Fuel drops on even frames only, so one unit lasts two frames.
                if (fuel > 0 && (Game.frameCount & 1) == 0) {
                    fuel--;
                }

                if (fuel <= 0) {
                    this.startFinish(true);
                }
                else if (checkpoint < 4 && this.player.y == Resources.checkpoints[raceIndex][checkpoint]) {
                    checkpoint++;
                    fuel += Resources.checkpointTime[raceIndex][checkpoint];
                    Resources.playSound(3, 5);
                }
            }
            else if (deltaTimer <= 0) {
                // The leader's raceTime is stored when its marker sits exactly on the 164 or 254
                // tick; the player's gap is taken when the player's marker reaches the same tick,
                // in order 254 then 164.
                int index = 0;

                while (index < 4) {
                    Racer racer;
                    if ((racer = this.racers[index]).place != 1) {
                        index++;
                        continue;
                    }

                    int leaderY;
                    if ((leaderY = this.screenYOf(racer)) == 164) {
                        placeDeltas[1] = racer.raceTime;
                    }
                    else if (leaderY == 254) {
                        placeDeltas[0] = racer.raceTime;
                    }

                    break;
                }

                int playerY = this.screenYOf(this.player);
                if (deltaState == 1 && playerY == 164) {
                    placeDeltas[2] = this.player.raceTime - placeDeltas[1];
                    deltaTimer = 30;
                    deltaState = 2;
                }
                else if (deltaState == 0 && playerY == 254) {
                    placeDeltas[2] = this.player.raceTime - placeDeltas[0];
                    deltaTimer = 30;
                    deltaState = 1;
                }

                // With no gap yet, the player's own time is stored negated, so drawPositionMarker
                // prints it without a sign.
                if (placeDeltas[2] == 0) {
                    placeDeltas[2] = -this.player.raceTime;
                }
            }

            if (this.speed > topSpeed) {
                topSpeed = this.speed;
            }

            // speedSum and speedSamples feed averageSpeed in startFinish.
            this.speedSum += this.speed;
            this.speedSamples++;
            // Point-to-point levels finish at segment segmentCount - 2, and a segment below 0
            // starts flash 0; lap levels finish when the lap counter reaches lapCount + 1.
            // raceMode 1 has its own end rule above.
            if (this.lapCount > 0 && raceMode != 1) {
                if ((Resources.levelFlags[levelId] & 0x10) == 0) {
                    if (this.player.y >= this.segmentCount - 2) {
                        this.finishRace();
                        return;
                    }

                    if (this.player.y < 0) {
                        this.startFlash(0);
                        return;
                    }
                }
                else if (this.player.lap >= this.lapCount + 1) {
                    this.finishRace();
                }
            }
        }
    }

    public final void paintBackground(Graphics graphics) {
        this.drawScrollingLayer(graphics, this.backgroundFar, 27, 352);
        int skyColor = Resources.skyColors[theme];
        // The horizon moves with camera height: e.g. cameraHeight 15 × 1024 gives (15 - 105) >> 2
        // = -23, so theme 0 puts it at 345 - 23 - 5 = 317.
        int horizonY = 345 + ((this.cameraHeight >> 10) - 15 - 90 >> 2) - horizonOffsets[theme];
        graphics.setColor(RaceScene.blendColor(skyColor, 480, 640));
        int farBottom = 27 + this.backgroundFar.height;
        // Everything from the horizon to the bottom of the play area (y 396) is filled with the
        // blended sky colour.
        graphics.fillRect(0, horizonY, 352, 396 - horizonY);
        if (this.backgroundMid != null) {
            // Layers are given wider scroll ranges from far to near (352, 704, 1408), so nearer
            // layers move more per degree of heading.
            this.drawScrollingLayer(graphics, this.backgroundMid, horizonY - this.backgroundMid.height, 704);
        }

        if (this.backgroundNear != null) {
            if (theme == 3) {
                // 近景只在朝向 0..180 度之间横移显示
                Image layer = this.backgroundNear;
                int baseY = farBottom - 25;
                int angle;
                if (layer != null && (angle = this.heading) >= 0 && angle < 180) {
                    int span;
                    // Example: a layer 100 wide gives span 452; heading 90 gives offset 90 × 2571
                    // >> 10 = 225 and draws it at x 452 - 225 - 100 = 127.
                    int offset = angle * (((span = 352 + layer.width) << 10) / 180) >> 10;
                    layer.draw(graphics, span - offset - layer.width, baseY - layer.height);
                }

                // Theme 3 returns here, so its near layer never goes through drawScrollingLayer.
                return;
            }

            this.drawScrollingLayer(graphics, this.backgroundNear, farBottom - this.backgroundNear.height, 1408);
        }
    }

    private void drawStartLights(Graphics graphics, int mode) {
        // Drawn only once timer is below 10, so the bar appears only after the countdown reaches
        // 9.
        if (lightsBar != null && this.timer < 10) {
            int top;
            // The bar slides down 10 pixels a frame until it rests at y 60; with a bar 20 high,
            // timer 9 gives y -10 and timer 2 or less gives y 60.
            int y = 60 - ((top = 60 + lightsBar.height) - (10 - this.timer) * 10 > 0 ? top - (10 - this.timer) * 10 : 0);
            lightsBar.draw(graphics, 139 - lightsBar.width, y);
            // The right half is the left image drawn mirrored at x 213, with the lamp body between
            // x 139 and 213.
            lightsBar.drawTransformed(graphics, 213, y, 2, 20);

            for (int i = 0; i < 3; i++) {
                graphics.setColor(lightsBarColors[i]);
                graphics.drawLine(139, y + i, 213, y + i);
                graphics.drawLine(139, y + 21 - i - 1, 213, y + 21 - i - 1);
            }

            graphics.setColor(lightsBarColors[3]);
            graphics.fillRect(139, y + 3, 74, 15);

            for (int i = 0; i < lampOffsets.length; i++) {
                drawLight(graphics, 139 + lampOffsets[i] - lightsBar.width, y + 3, 7, idleLightColors);
            }

            // Java division truncates toward zero, so timer 0..-9 gives step 0 and one lit lamp,
            // -10..-19 two, -20..-29 three; from -29 the redLightColors set covers all four.
            int step = this.timer / 10;
            switch (mode) {
            case 0:
                if (this.timer <= 0) {
                    for (int i = 0; i < 1 - step; i++) {
                        drawLight(graphics, 139 + lampOffsets[i] - lightsBar.width, y + 3, 7, amberLightColors);
                    }
                }
                break;
            case 1:
                // Mode 1 blinks all lamps for the first 3 frames of each 10 while step is 0 to -3.
                if (step <= 0 && step > -4 && Math.abs(this.timer % 10) < 3) {
                    for (int i = 0; i < lampOffsets.length; i++) {
                        drawLight(graphics, 139 + lampOffsets[i] - lightsBar.width, y + 3, 7, amberLightColors);
                    }
                }
                break;
            default:
                break;
            }

            if (this.timer <= -29) {
                for (int i = 0; i < lampOffsets.length; i++) {
                    drawLight(graphics, 139 + lampOffsets[i] - lightsBar.width, y + 3, 7, redLightColors);
                }
            }

            if (gameMode == 3) {
                int textX = Resources.centerX;
                // The race label moves right 17 pixels a frame: timer 9 puts it at -153 and -9 at
                // 153, it holds at centerX from -10 to -20, and from -21 (x 187) it moves off to
                // the right.
                if (this.timer > -10) {
                    textX = -this.timer * 17;
                }
                else if (this.timer < -20) {
                    textX = -(this.timer + 10) * 17;
                }

                Text.draw(4, graphics, new StringBuffer().append(Game.texts[71]).append(raceIndex + 1).toString(), textX, Resources.centerY, 17);
            }
        }
    }

    private static void drawLight(Graphics graphics, int x, int y, int radius, int[] colors) {
        // Circles have diameters 14, 12 and 10, each offset one pixel further in, so the rings
        // stack inward.
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            graphics.fillArc(x + i, y + i, 7 - i << 1, 7 - i << 1, 0, 360);
        }
    }

    private void drawScrollingLayer(Graphics graphics, Image layer, int y, int range) {
        // The range is rounded up to whole tiles so one full 360-degree turn scrolls exactly one
        // span.
        int tiles = range / layer.width;
        if (range % layer.width != 0) {
            tiles++;
        }

        int span = tiles * layer.width;
        int perDegree = (span << 10) / 360;

        // Example: width 200 and range 352 give span 400 and perDegree 1137; heading 90 starts at
        // x -99 and draws tiles at -99, 101 and 301.
        for (int x = -(perDegree * this.heading >> 10) % layer.width; x < 352; x += layer.width) {
            layer.draw(graphics, x, y);
        }
    }

    public final void loadRace() throws IOException {
        int level = levelId;
        int mode = raceMode;
        // The same level, mode and car skip all loading and only reset the race.
        if (this.loadedLevel == level && this.loadedMode == mode && this.loadedCar == selectedCar) {
            this.restart();
            return;
        }

        if (this.loadedLevel != -1 || this.loadedMode != -1) {
            this.unload();
        }

        Game.loadingStep();
        raceScene = new RaceScene();
        Game.loadingStep();
        headerLeft = new Image(Game.alternateSkin ? 131092 : 131091);
        headerRight = new Image(Game.alternateSkin ? 131090 : 131089);
        minimapFrame = new Image(131093);
        Game.loadingStep();
        needleBase = new Image(131088);
        bannerFrames = new Image(131158).splitFrames(8);
        lightsBar = new Image(131094);
        Game.loadingStep();
        // The level stream holds a short segment count, then per segment two ints (x, y) and three
        // unsigned bytes (width, segmentY, route id); raceScene.load reads the rest, so this order
        // must be kept.
        DataInputStream stream = new DataInputStream(Loader.open(new StringBuffer().append("L").append(level).toString()));
        this.segmentCount = stream.readShort();
        this.segmentPoints = new int[this.segmentCount][2];
        this.segmentY = new short[this.segmentCount];
        this.segmentWidth = new short[this.segmentCount];
        this.routeIds = new byte[this.segmentCount];

        for (int i = 0; i < this.segmentCount; i++) {
            this.segmentPoints[i][0] = stream.readInt();
            this.segmentPoints[i][1] = stream.readInt();
            this.segmentWidth[i] = (short)stream.read();
            this.segmentY[i] = (short)stream.read();
            this.routeIds[i] = (byte)stream.read();
        }

        raceScene.load(stream);
        stream.close();
        Game.loadingStep();
        raceScene.setup(levelId, mode);
        Game.loadingStep();
        // Lap levels run 3 laps except in mode 0; all other races count 1.
        if (mode != 0 && (Resources.levelFlags[levelId] & 0x10) != 0) {
            this.lapCount = 3;
        }
        else {
            this.lapCount = 1;
        }

        this.occupied = new boolean[8];

        for (int i = 0; i < this.occupied.length; i++) {
            this.occupied[i] = false;
        }

        this.loadedCar = selectedCar;
        // The player is added before any opponent, which keeps it at racers[0] as update and
        // restart expect.
        this.player = raceScene.createRacer(selectedCar, true);
        this.addRacer(this.player);
        Game.loadingStep();
        if (mode == 2) {
            for (int i = 0; i < 3; i++) {
                int opponent = pickOpponent(level);
                this.addRacer(raceScene.createRacer(opponent, false));
            }
        }
        else if (mode == 1) {
            int opponent = pickOpponent(level);
            this.addRacer(raceScene.createRacer(opponent, false));
        }
        else if (mode == 0) {
            // Mode 0 adds a ghost through raceScene instead of an opponent racer.
            raceScene.addGhost(selectedCar, false);
        }
        else if (mode == 3 || mode == 5) {
            for (int i = 0; i < 3; i++) {
                int opponent = pickOpponent(level);
                this.addRacer(raceScene.createRacer(opponent, false));
            }
        }

        Game.loadingStep();

        // Opponents start their AI and copy the player's laneWidth, the lateral tolerance used by
        // the overtake check in update.
        for (int i = 0; i < this.racers.length; i++) {
            Racer racer;
            if ((racer = this.racers[i]) != this.player) {
                racer.initAi();
                racer.laneWidth = this.player.laneWidth;
            }
        }

        Game.collectGarbage();
        Game.loadingStep();
        RaceScene.loadScenery(level);
        Game.collectGarbage();
        Game.loadingStep();
        // Theme 5 reuses theme 0's far layer; the mid and near layers are optional, and a failed
        // load leaves them null, which paintBackground checks.
        this.backgroundFar = new Image(new StringBuffer().append("bg").append(theme == 5 ? 0 : theme).append("_0.png").toString());

        try {
            this.backgroundMid = new Image(new StringBuffer().append("bg").append(theme).append("_1.png").toString());
        }
        catch (Exception e) {
        }

        try {
            if (theme == 1 || theme == 3) {
                this.backgroundNear = new Image(new StringBuffer().append("bg").append(theme).append("_2.png").toString());
            }
        }
        catch (Exception e) {
        }

        Game.loadingStep();
        // 20 counters and 10 rows of 7 slots; update places sprites into these rows.
        this.cellCounts = new byte[20];
        this.cellGrid = new Sprite[10][7];
        // Bit 1 of the level flags loads the sun and sparkle images used by drawSun.
        if ((Resources.levelFlags[levelId] & 1) != 0) {
            loadSparkles();
        }

        this.maxSpeed = this.player.getMaxRpm() * this.player.gearRatios[this.player.gearRatios.length - 1];
        this.loadedLevel = level;
        this.loadedMode = mode;
        Game.loadingStep();
        this.effects = new Effect[60];
        // loadedLevel and loadedMode are recorded only after every step above has run, just before
        // the first restart.
        this.restart();
    }

    private static void initSinTable() {
        sinTable = new short[360];
        // Steps the pair sin' = cos, cos' = -sin by 1/57 of a radian, 57 being close to the
        // degrees in a radian; accumulator tracks sine × 1024 × 57, remainder cosine.
        int remainder = 1024 * 57;
        int accumulator = 0;

        for (int i = 0; i <= 90; i++) {
            int value = accumulator / 57;
            sinTable[i] = (short)value;
            remainder -= value;
            accumulator += remainder / 57;
        }

        // 91..180 mirror the first quadrant and 181..359 are its negation, so entry 180 equals
        // entry 0.
        for (int i = 1; i <= 90; i++) {
            sinTable[i + 90] = sinTable[90 - i];
        }

        for (int i = 1; i < 180; i++) {
            sinTable[i + 180] = (short)(-sinTable[i]);
        }
    }

    public static int sin(int angle) {
        // Any int is folded into 0..359, e.g. -370 becomes -10 and then 350.
        if (angle >= 360) {
            angle %= 360;
        }
        else if (angle < 0) {
            if (angle < -360) {
                angle %= 360;
            }

            angle += 360;
        }

        return sinTable[angle];
    }

    public static int cos(int angle) {
        // Cosine reads the sine table 90 degrees ahead after the same folding.
        angle += 90;
        if (angle >= 360) {
            angle %= 360;
        }
        else if (angle < 0) {
            if (angle < -360) {
                angle %= 360;
            }

            angle += 360;
        }

        return sinTable[angle];
    }

    private static void initArcTable() {
        // Leaves the whole class at 10 fractional bits after construction.
        setFixedBits(10);
        arcTable = new byte[400];
        int index = 0;

        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                int ratio;
                // ratio is (row + 1) / (col + 1) in fixed point, and ratio / √(1 + ratio²) is the
                // sine of the angle whose tangent it is, so each cell ends up holding that angle
                // in degrees.
                int sine = fixedDiv(ratio = (row + 1 << 10) / (col + 1), fixedSqrt(fixedOne + fixedMul(ratio, ratio)));
                boolean negative = false;
                if (sine < 0) {
                    negative = true;
                    sine = -sine;
                }

                // 多项式近似反正弦
                int root = fixedSqrt(fixedOne - sine);
                int poly = fixedMul(fixedMul(fixedMul(coefA, sine) + coefB, sine) - coefC, sine) + coefD;
                int arc = piFixed / 2 - fixedMul(root, poly);
                if (negative) {
                    arc = -arc;
                }

                // halfCircle converts radians to degrees, and the result fits a byte because the
                // angles stay between 0 and 90.
                arcTable[index] = (byte)(fixedMul(arc, halfCircle) + 5 >> 10);
                index++;
            }
        }
    }

    private static void setFixedBits(int bits) {
        // Values outside 0..13 leave every setting unchanged.
        if (bits <= 13 && bits >= 0) {
            fixedBits = bits;
            // Constants are written with 16 fractional bits and shifted right to the chosen
            // precision; at 10 bits fixedOne is 1024 and each constant loses its low 6 bits.
            piFixed = 205887 >> 16 - bits;
            fixedOne = 1 << bits;
            coefA = -1228 >> 16 - bits;
            coefB = 4866 >> 16 - bits;
            coefC = 13901 >> 16 - bits;
            coefD = 102939 >> 16 - bits;

            for (int i = 0; i < angleTable.length; i++) {
                scaledAngles[i] = angleTable[i] >> 16 - bits;
            }

            for (int i = 0; i < correctionTable.length; i++) {
                scaledCorrections[i] = correctionTable[i] >> 16 - bits;
            }

            fixedMask = fixedOne - 1;
            halfCircle = fixedDiv(180 << fixedBits, piFixed);
        }
    }

    private static int fixedDiv(int dividend, int divisor) {
        // A zero divisor saturates to the largest magnitude with the dividend's sign instead of
        // throwing.
        if (dividend == 0) {
            return 0;
        }
        else if (divisor == 0) {
            return dividend < 0 ? Integer.MIN_VALUE + 1 : Integer.MAX_VALUE;
        }
        else {
            int negativeDividend = 0;
            int negativeDivisor = 0;
            if (dividend < 0) {
                negativeDividend = 1;
                dividend = -dividend;
            }

            if (divisor < 0) {
                negativeDivisor = 1;
                divisor = -divisor;
            }

            int leftShift = 0;
            int rightShift = 0;

            // Normalises by shifting the dividend up until bit 30 is set and the divisor down past
            // its trailing zeros, then corrects by the difference. Example at 10 bits: 2048 / 1024
            // shifts 19 and 10, gives 1 << 30, and shift -19 returns 2048 (2.0).
            while ((dividend & 1 << 30 - leftShift) == 0) {
                leftShift++;
            }

            while ((divisor & 1 << rightShift) == 0) {
                rightShift++;
            }

            int shift = fixedBits - (leftShift + rightShift);
            int quotient = (dividend << leftShift) / (divisor >> rightShift);
            int result;
            if (shift > 0) {
                result = quotient << shift;
            }
            else {
                result = quotient >> -shift;
            }

            if ((negativeDividend ^ negativeDivisor) == 1) {
                result = -result;
            }

            return result;
        }
    }

    private static int fixedMul(int left, int right) {
        if (left != 0 && right != 0) {
            int negativeLeft = 0;
            int negativeRight = 0;
            if (left < 0) {
                negativeLeft = 1;
                left = -left;
            }

            if (right < 0) {
                negativeRight = 1;
                right = -right;
            }

            // Sums the four products of integer and fraction parts so no full product of two large
            // operands is formed. Example at 10 bits: 1.5 × 1.5 is 1024 + 512 + 512 + 256 = 2304,
            // i.e. 2.25.
            int result = ((left >> fixedBits) * (right >> fixedBits) << fixedBits) + (left & fixedMask) * (right >> fixedBits) + (left >> fixedBits) * (right & fixedMask) + ((left & fixedMask) * (right & fixedMask) >> fixedBits);
            if ((negativeLeft ^ negativeRight) == 1) {
                result = -result;
            }

            return result;
        }
        else {
            return 0;
        }
    }

    public static int fixedSqrt(int value) {
        // Eight Newton steps from (value + fixedOne) / 2; the result is in the current fixed-point
        // units.
        int root = value + fixedOne >> 1;

        for (int i = 0; i < 8; i++) {
            root = root + fixedDiv(value, root) >> 1;
        }

        return root;
    }

    /**
     * Returns degrees 0..359 for the direction from (x2, y2) to (x1, y1): a zero dx gives 0 or
     * 180, a zero dy gives 270 or 90.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int right = 1;
        int down = 1;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        }

        if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }

        if (dy < 0) {
            down = 0;
        }

        if (dx < 0) {
            right = 0;
        }

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int sum = absX + absY;
        // Both parts fall in 0..19 because the other axis is nonzero. Example dx -10, dy 10 gives
        // parts 10 and 10 and cell 210, the tangent 11/11, so 45 degrees.
        int xPart = absX * 20 / sum;
        int yPart = absY * 20 / sum;
        if (right == 0 && down != 0) {
            return arcTable[xPart * 20 + yPart];
        }

        if (right == 0) {
            return 90 + arcTable[yPart * 20 + xPart];
        }

        if (down == 0) {
            return 180 + arcTable[xPart * 20 + yPart];
        }

        return 270 + arcTable[yPart * 20 + xPart];
    }

    public static String formatTime(int time, boolean withMinutes) {
        // Zero or negative times show a dashed placeholder.
        if (time <= 0) {
            return "-:--.--";
        }

        return formatTimeMs(time * 1000 / 10, true, false);
    }

    private void finishRace() {
        // In gameMode 0 only first place counts as success: it unlocks the linked level once,
        // outside demo mode, and advances cupRace or moves to the next cup.
        if (gameMode == 0) {
            if (this.player.place == 1) {
                this.startFinish(false);
                int unlock;
                if (Progress.isLocked(unlock = Resources.levelUnlocks[levelId]) && !Settings.isDemo()) {
                    Progress.unlock(unlock, false);
                    Progress.unlockReward(Resources.unlockRewards[unlock], false);
                    Progress.unlockedNew = true;
                    Progress.notifyUnlock(unlock, false);
                    if (Progress.cupRace + 1 < Resources.cups[Progress.cupIndex].length) {
                        Progress.cupRace++;
                        return;
                    }

                    Progress.cupRace = 0;
                    // Pre-increments and clamps to the last cup; with 3 cups, index 2 stays 2
                    // while index 0 becomes 1.
                    Progress.cupIndex = ++Progress.cupIndex < Resources.cups.length - 1 ? Progress.cupIndex : Resources.cups.length - 1;
                }

                return;
            }

            this.startFinish(true);
            return;
        }

        if (raceMode == 5) {
            // raceMode 5 passes the loss flag when the player is not first; every other mode
            // finishes without it.
            this.startFinish(this.player.place > 1);
            return;
        }

        this.startFinish(false);
    }

    /**
     * result is the loss flag: true plays sound 7 and false sound 6, and state 3 then counts 30
     * frames down to the results.
     */
    private void startFinish(boolean result) {
        this.state = 3;
        this.waiting = true;
        wonRace = result;
        this.timer = 30;
        finishPlace = this.player.place;
        averageSpeed = this.speedSum / this.speedSamples;
        bestTime = this.player.lapTimes[0];

        // bestTime is the smallest positive lap time compared against lapTimes[0].
        for (int i = 1; i < this.player.lapTimes.length; i++) {
            if (bestTime > this.player.lapTimes[i] && this.player.lapTimes[i] > 0) {
                bestTime = this.player.lapTimes[i];
            }
        }

        finishTime = this.player.raceTime;
        if (result) {
            Resources.playSound(3, 7);
        }
        else {
            Resources.playSound(3, 6);
        }

        if (gameMode == 0) {
            // A negative stored best means no time yet, so any finish replaces it.
            if (Resources.bestTimes[levelId] < 0 || Resources.bestTimes[levelId] > finishTime) {
                Resources.bestTimes[levelId] = finishTime;
            }

            if (Resources.bestSpeeds[levelId] < averageSpeed) {
                Resources.bestSpeeds[levelId] = averageSpeed;
            }
        }
    }

    public final void restart() {
        this.tickCount = 0;
        this.launching = true;
        this.currentSpeed = 0;
        this.gearIndex = 0;
        this.trackedRacer = null;
        bannerIndex = -1;
        lastBanner = -1;
        this.lastMarkerY = 344;
        this.effectCount = 0;
        this.player.reset();

        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i].reset();
        }

        // 45 frames until the lights appear at 9, which key 16 skips.
        this.timer = 45;
        this.starting = true;
        this.lightsActive = true;
        this.waiting = false;
        this.state = 1;
        topSpeed = 0;
        this.speedSum = 0;
        this.speedSamples = 0;
        this.speed = 0;
        this.elapsed = 0;
        deltaState = 0;
        deltaTimer = 0;
        // raceMode 0 starts on lap 1 at segment 0 with fuel from checkpoint entry 0.
        if (raceMode == 0) {
            bestTime = -1;
            fuel = Resources.checkpointTime[raceIndex][0];
            checkpoint = 0;
            this.player.lap = 1;
        }

        if (raceMode == 2) {
            // Grid slots count back from segmentCount - 2 with lanes alternating -15 and 15; the
            // player takes slot 3 at lane 15.
            this.player.placeAt(this.segmentCount - 2 - 3, 15);

            for (int i = 0; i < 3; i++) {
                Car car = this.racers[i + 1];
                // When the player's selectedId matches a grid entry, that car takes the player's
                // slot and the player takes the car's.
                if (i > 0 && selectedId == Progress.championshipGrid[i - 1]) {
                    car.placeAt(this.segmentCount - 2 - 3, 15);
                    if ((i & 1) == 0) {
                        this.player.placeAt(this.segmentCount - 2 - i, -15);
                    }
                    else {
                        this.player.placeAt(this.segmentCount - 2 - i, 15);
                    }
                } else if ((i & 1) == 0) {
                    car.placeAt(this.segmentCount - 2 - i, -15);
                } else {
                    car.placeAt(this.segmentCount - 2 - i, 15);
                }
            }
        } else if (raceMode == 1) {
            // The rival starts on lap 1 with a head start of (raceIndex + 1) × 4 segments, e.g.
            // segment 12 for raceIndex 2, while the player starts near the end of the track.
            Car rival;
            (rival = this.racers[1]).placeAt(raceIndex + 1 << 2, -15);
            rival.lap = 1;
            this.player.placeAt(this.segmentCount - 2, 15);
        } else if (this.state == 2) {
            this.player.placeAt(this.segmentCount - 15, 0);
            this.player.startRolling();
        } else if (raceMode == 0) {
            this.player.placeAt(0, 0);
        } else if (raceMode != 3 && raceMode != 5) {
            // On lap levels the player starts just before the line at lap 0; otherwise on lap 1 at
            // segment 0.
            if ((Resources.levelFlags[levelId] & 0x10) != 0) {
                this.player.placeAt(this.segmentCount - 2, 0);
            } else {
                this.player.lap = 1;
                this.player.placeAt(0, 0);
            }
        } else if ((Resources.levelFlags[levelId] & 0x10) != 0) {
            this.player.placeAt(this.segmentCount - 2 - 3, 15);

            for (int i = 0; i < 3; i++) {
                Car car = this.racers[i + 1];
                if (i > 0 && selectedId == Progress.cupGrid[i - 1]) {
                    car.placeAt(this.segmentCount - 2 - 3, 15);
                    if ((i & 1) == 0) {
                        this.player.placeAt(this.segmentCount - 2 - i, -15);
                    }
                    else {
                        this.player.placeAt(this.segmentCount - 2 - i, 15);
                    }
                } else if ((i & 1) == 0) {
                    car.placeAt(this.segmentCount - 2 - i, -15);
                } else {
                    car.placeAt(this.segmentCount - 2 - i, 15);
                }
            }
        } else {
            // Point-to-point races in modes 3 and 5 put the opponents one segment ahead with
            // collisions turned off.
            for (int i = 0; i < 3; i++) {
                Car car;
                (car = this.racers[i + 1]).collidable = false;
                car.lap = 1;
                if ((i & 1) == 0) {
                    car.placeAt(1, -15);
                } else {
                    car.placeAt(1, 15);
                }
            }

            this.player.lap = 1;
            this.player.placeAt(0, 0);
        }

        Game.resetKeys();
        // One update fills cellGrid and the screen positions before the first paint.
        this.update();
    }

    /**
     * Must follow a loadRace, because bannerFrames and raceScene are dereferenced here.
     * Setting loadedLevel and loadedMode to -1 forces the next loadRace to reload.
     */
    public final void unload() {
        this.loadedLevel = -1;
        this.loadedMode = -1;
        this.segmentPoints = null;
        this.segmentY = null;
        this.segmentWidth = null;
        this.routeIds = null;
        lightsBar = null;
        this.trackSprite = null;
        this.startSprite = null;
        this.goalSprite = null;
        this.marker = null;
        sunSprite = null;
        sparkleSprite = null;
        this.trackedRacer = null;
        this.player = null;
        this.racers = new Racer[0];

        for (int i = 0; i < this.spriteCount; i++) {
            this.sprites[i] = null;
        }

        this.spriteCount = 0;
        this.effects = null;
        this.effectCount = 0;
        this.cellTypes = null;
        this.cellDepths = null;
        this.cellOffsets = null;
        this.cellSizes = null;
        this.cellPhases = null;
        this.backgroundFar = null;
        this.backgroundMid = null;
        this.backgroundNear = null;
        this.cellCounts = null;
        this.cellGrid = null;
        this.effects = null;
        headerLeft = null;
        headerRight = null;
        minimapFrame = null;
        needleBase = null;

        for (int i = 0; i < bannerFrames.length; i++) {
            bannerFrames[i] = null;
        }

        bannerFrames = null;
        this.occupied = null;
        raceScene.release();
        raceScene = null;
        Game.collectGarbage();

        try {
            // The yield and short sleep give the collector time; interruptions are ignored.
            Thread.yield();
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    private static String formatTimeMs(int time, boolean withMinutes, boolean unused) {
        // time is read as milliseconds and shown as minutes (unpadded), two-digit seconds and
        // hundredths; e.g. 65432 gives 1:05.43.
        int hundredths = time / 10;
        int totalSeconds = hundredths / 100;
        int fraction = hundredths - totalSeconds * 100;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        StringBuffer buffer = new StringBuffer();
        if (withMinutes) {
            buffer.append(minutes);
            buffer.append(':');
        }

        if (seconds < 10) {
            buffer.append(0);
        }

        buffer.append(seconds);
        buffer.append('.');
        if (fraction < 10) {
            buffer.append(0);
        }

        buffer.append(fraction);
        return buffer.toString();
    }

    private void addRacer(Racer racer) {
        // Grows the array by one each call and also appends the racer to sprites.
        Racer[] grown = new Racer[this.racers.length + 1];
        System.arraycopy(this.racers, 0, grown, 0, this.racers.length);
        grown[this.racers.length] = racer;
        this.racers = grown;
        this.sprites[this.spriteCount++] = racer;
    }

    private static int pickOpponent(int level) {
        int id;
        // raceMode 2 draws from the championship pool for raceIndex, raceMode 1 always returns
        // that race's rival, and other modes draw from the level's pool; each call picks
        // independently.
        if (raceMode == 2) {
            int index = Game.random(Resources.opponentPools[raceIndex].length);
            id = Resources.opponentPools[raceIndex][index];
        }
        else if (raceMode == 1) {
            id = Resources.rivals[raceIndex];
        }
        else {
            int index = Game.random(Resources.levelOpponents[level].length);
            id = Resources.levelOpponents[level][index];
        }

        return id;
    }

    public static int pickFreeSlot(boolean[] taken) {
        int slot = -1;

        // Each pass picks a random index below the shrinking length; a taken pick falls back to
        // the last index in range if that one is free. With every slot taken the last pick is
        // returned, and an empty array gives -1.
        for (int length = taken.length; length > 0; length--) {
            slot = Game.random(length);
            if (!taken[slot]) {
                break;
            }

            if (!taken[length - 1]) {
                slot = length - 1;
                break;
            }
        }

        return slot;
    }

    public final void addEffect(Effect effect) {
        // Beyond 60 effects, new ones are dropped.
        if (this.effectCount < 60) {
            this.effects[this.effectCount++] = effect;
        }
    }

    public final void updateSpeed() {
        // Shifts up when speed in the current gear passes maxSpeed by 5% (maxSpeed / 20), and down
        // when the lower gear stays under maxSpeed.
        this.currentSpeed = this.player.rpm * this.player.gearRatios[this.gearIndex];
        if (this.currentSpeed > this.maxSpeed + this.maxSpeed / 20) {
            if (this.gearIndex < this.player.gearRatios.length - 1) {
                this.gearIndex++;
                this.currentSpeed = this.player.rpm * this.player.gearRatios[this.gearIndex];
            }
        }
        else {
            int lowerSpeed;
            if (this.gearIndex >= 1 && (lowerSpeed = this.player.rpm * this.player.gearRatios[this.gearIndex - 1]) < this.maxSpeed) {
                this.currentSpeed = lowerSpeed;
                this.gearIndex--;
            }
        }

        // During the start and launch, currentSpeed alternates between maxSpeed and maxSpeed ×
        // (Game.random(5) + 90) / 100 on each call; forward rpm also sets bit 0x1000 and ends the
        // launch at 80% of maxSpeed.
        if (this.starting || this.launching) {
            if (this.player.rpm > 0) {
                this.player.flags |= 0x1000;
                if (this.currentSpeed >= this.maxSpeed * 80 / 100) {
                    this.launching = false;
                }
            }

            if (this.currentSpeed == this.maxSpeed) {
                this.currentSpeed = this.maxSpeed * (Game.random(5) + 90) / 100;
                return;
            }

            this.currentSpeed = this.maxSpeed;
        }
    }

    public final void updateEffects() {
        // Walks backward so removing an entry and shifting the rest left skips none of the
        // unvisited ones; slot 59 is cleared because it has no successor.
        for (int i = this.effectCount - 1; i >= 0; i--) {
            Effect effect;
            (effect = this.effects[i]).update();
            if (effect.finished && effect.removable) {
                this.effects[i] = null;

                for (int j = i; j < this.effectCount; j++) {
                    if (j == 59) {
                        this.effects[j] = null;
                    }
                    else {
                        this.effects[j] = this.effects[j + 1];
                    }
                }

                this.effectCount--;
            }
        }
    }

    public static Effect createEffect(String name, int mode) {
        try {
            Effect effect = new Effect(name, mode);
            // A nonzero mode rewinds every frame; any failure while building returns null.
            if (mode != 0) {
                for (int i = 0; i < effect.frames.length; i++) {
                    effect.frames[i].rewind();
                }
            }

            return effect;
        }
        catch (Exception e) {
            return null;
        }
    }

    private void drawMinimap(Graphics graphics, int centerX, int centerY) {
        // Everything is clipped to the 25-pixel minimap box.
        graphics.setClip(164, 13, 25, 25);
        int lineX1 = -1;
        int lineY1 = -1;
        int lineX2 = -1;
        int lineY2 = -1;
        int lineAngle = 0;
        // The window runs from 6 segments behind to 15 ahead; point-to-point levels clamp it to
        // the track, lap levels wrap indices.
        int ahead = this.position + 15;
        int behind = this.position - 6;
        if ((Resources.levelFlags[levelId] & 0x10) == 0) {
            ahead = ahead >= this.segmentCount - 2 ? this.segmentCount - 2 : ahead;
            behind = behind < 0 ? 0 : behind;
        }

        int prevLeftX = 0;
        int prevLeftY = 0;
        int prevRightX = 0;
        int prevRightY = 0;
        int next;
        if ((next = ahead + 1) >= this.segmentCount) {
            next -= this.segmentCount;
        }

        for (int seg = ahead; seg >= behind; seg--) {
            int index = seg;
            if (seg < 0) {
                index = this.segmentCount + index;
            }
            else if (index >= this.segmentCount) {
                index -= this.segmentCount;
            }

            int pointX = this.segmentPoints[index][0];
            int pointY = this.segmentPoints[index][1];
            // Edges sit width / 3 to each side, perpendicular to the direction toward the
            // previously drawn (farther) segment.
            int halfWidth = this.segmentWidth[index] / 3;
            int angle = angleBetween(this.segmentPoints[next][0], this.segmentPoints[next][1], pointX, pointY);
            int offsetX = halfWidth * cos(angle);
            int offsetY = halfWidth * sin(angle);
            int leftX = pointX - offsetX;
            int leftY = pointY - offsetY;
            int rightX = pointX + offsetX;
            int rightY = pointY + offsetY;
            int relLeftX = leftX - this.player.worldX;
            int relLeftY = this.player.worldY - leftY;
            int relRightX = rightX - this.player.worldX;
            int relRightY = this.player.worldY - rightY;
            int cosHeading = cos(this.heading);
            int sinHeading = sin(this.heading);
            int rotLeftX = relLeftX * cosHeading - relLeftY * sinHeading >> 10;
            int rotLeftY = relLeftX * sinHeading + relLeftY * cosHeading >> 10;
            int rotRightX = relRightX * cosHeading - relRightY * sinHeading >> 10;
            int rotRightY = relRightX * sinHeading + relRightY * cosHeading >> 10;
            // After rotation by heading, >> 4 >> 10 drops the 1024 scale and divides world units
            // by 16; the map's y grows downward from 30.
            int mapLeftX = (rotLeftX >> 4 >> 10) + centerX;
            int mapLeftY = 30 - (rotLeftY >> 4 >> 10);
            int mapRightX = (rotRightX >> 4 >> 10) + centerX;
            int mapRightY = 30 - (rotRightY >> 4 >> 10);
            // Each segment after the first closes a quad with the previous segment's edges.
            if (seg != ahead) {
                graphics.setColor(16777215);
                Resources.fillQuad(graphics, mapLeftX, mapLeftY, mapRightX, mapRightY, prevLeftX, prevLeftY, prevRightX, prevRightY);
            }

            next = index;
            prevLeftX = mapLeftX;
            prevLeftY = mapLeftY;
            prevRightX = mapRightX;
            prevRightY = mapRightY;
            // 记住起点线的位置
            if (index == 0) {
                lineX1 = mapLeftX;
                lineY1 = mapLeftY;
                lineX2 = mapRightX;
                lineY2 = mapRightY;
                lineAngle = angle - this.heading;
            }
        }

        for (int i = 0; i < this.racers.length; i++) {
            Racer racer;
            if ((racer = this.racers[i]) != this.player && racer.racing && racer.collidable) {
                int from;
                // The same window wrapped by segmentCount - 1; when from > to the window crosses
                // the end and membership is inverted.
                if ((from = this.position - 6) < 0) {
                    from += this.segmentCount - 1;
                }

                int to;
                if ((to = this.position + 15) >= this.segmentCount - 1) {
                    to -= this.segmentCount - 1;
                }

                int seg = racer.y;
                if (from > to ? !(seg < from && seg > to) : seg >= from && seg <= to) {
                    int dx = racer.worldX - this.player.worldX;
                    int dy = this.player.worldY - racer.worldY;
                    int rotX = dx * cos(this.heading) - dy * sin(this.heading) >> 10;
                    int rotY = dx * sin(this.heading) + dy * cos(this.heading) >> 10;
                    int dotX = (rotX / 16 >> 10) + centerX;
                    int dotY = 30 - (rotY / 16 >> 10);
                    // Dot colour steps with the racer index.
                    graphics.setColor(8421504 + i * 328965);
                    graphics.fillArc(dotX - 3, dotY - 3, 6, 6, 0, 360);
                }
            }
        }

        if (lineX1 != -1) {
            // The line is a quad two pixels thick, shifted along the line's angle relative to
            // heading.
            int shiftY = 2 * cos(lineAngle) >> 10;
            int shiftX = 2 * sin(lineAngle) >> 10;
            graphics.setColor(16711680);
            Resources.fillQuad(graphics, lineX1 + shiftX, lineY1 - shiftY, lineX2 + shiftX, lineY2 - shiftY, lineX1, lineY1, lineX2, lineY2);
        }

        graphics.setColor(16750618);
        // The player's triangle is fixed at the map centre because the map rotates around the
        // player.
        Resources.fillTriangle(graphics, 176, 26, 172, 34, 180, 34);
        graphics.setClip(0, 0, 352, 416);
    }

    private static void loadSparkles() {
        // A failed load leaves the images null, and drawSun then draws nothing or skips the
        // sparkles.
        try {
            sparkleSprite = new Image(131197);
            sparkleSprite.load();
            sunSprite = new Image(131196);
            sunSprite.load();
        }
        catch (Exception e) {
        }
    }

    public final void drawSun(Graphics graphics) {
        if (sunSprite == null) {
            return;
        }

        int angle;
        // The sun crosses the screen while heading is 90..269, entering from the right at 90.
        if ((angle = this.heading) >= 90 && angle < 270) {
            int span;
            int offset = (angle - 90) * (((span = 352 + sunSprite.width) << 10) / 180) >> 10;
            int sunX = span - offset;
            sunSprite.draw(graphics, sunX - sunSprite.width, 70 - sunSprite.height);
            if (sparkleSprite != null) {
                int sunCenterX = sunX - (sunSprite.width >> 1);
                int sunCenterY = 70 - (sunSprite.height >> 1);
                int dx = sunCenterX - Resources.centerX;
                int dy = sunCenterY - Resources.centerY;

                // 光斑沿太阳到屏幕中心的连线分布
                for (int i = 0; i < sparkleOffsets.length; i++) {
                    // sparkleOffsets holds fractions of the sun-to-centre line in units of 1/4096.
                    // 2048 sits halfway, and negative entries fall past the centre, on the side
                    // away from the sun.
                    int x = Resources.centerX + (dx * sparkleOffsets[i] >> 12);
                    int y = Resources.centerY + (dy * sparkleOffsets[i] >> 12);
                    sparkleSprite.setScale(sparkleScales[i]);
                    sparkleSprite.drawFrame(graphics, x, y, 3);
                }
            }
        }
    }

    public static void drawSparkles(Graphics graphics, int originX, int originY, int width, int height) {
        Random random = new Random();
        // The first call only seeds 40 particles and draws nothing. Seeds lie between -width and
        // width because nextInt() % 100 can be negative.
        if (!particlesReady) {
            for (int i = 0; i < 40; i++) {
                particleX[i] = random.nextInt() % 100 * width / 100;
                particleY[i] = random.nextInt() % 100 * height / 100;
                particleDX[i] = random.nextInt() % 2;
                particleSpin[i] = (byte)(random.nextInt() % 2);
            }

            particlesReady = true;
            return;
        }

        for (int i = 0; i < 40; i++) {
            particleX[i] += particleDX[i];
            particleY[i] += 4;
            // Particles fall 4 pixels a frame and drift by -1, 0 or 1; adding the size before %
            // wraps offsets above -size back into range.
            particleY[i] = (particleY[i] + height) % height;
            particleX[i] = (particleX[i] + width) % width;
            graphics.setColor(Game.random(255), Game.random(255), Game.random(255));
            graphics.drawRect(originX + particleX[i], originY + particleY[i], 1, 1);
        }
    }

    public final void startFlash(int flashID) {
        // paint counts flashTimer from 20 to -20 and then returns state to 0.
        this.state = 4;
        this.flashTimer = 20;
        this.flashID = flashID;
    }
}
