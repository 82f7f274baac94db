/*
 * Draws a race from behind the player and keeps the time attack ghost. update places the camera
 * and advances the scenery animations. paint projects the next segments' points, fills ground and
 * road bands from far to near, and puts each segment's cars, scenery and the ghost in between, so
 * nearer things cover farther ones. In mode 0, beginFrame records the player's segment, x and lane
 * every frame; a finished run beating the session's best for its level becomes the track that
 * advance replays by race time. All shared race state lives on RaceScreen, reached through
 * Sprite.screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The track view of a race: the camera, the road and its scenery, and the ghost of time attack.
 */
public class RaceScene {
    /**
     * The number of segments drawn ahead of the camera position. It needs one more point than
     * bands.
     */
    private static final int DRAW_DISTANCE = 24;
    /**
     * Images are drawn at full size 5 pixels a world unit, about their size at the player's depth.
     */
    private static final int PIXELS_PER_UNIT = 5;
    /**
     * The road alternates these two shades by segment parity.
     */
    private static final int[] roadColors = {6316128, 6842472};
    /**
     * The ghost replays the session's best finished time attack run of bestLevel, recorded as
     * segment, x and lane a frame.
     */
    static Car ghost;
    /**
     * These are static, so the best run outlives this RaceScene and carries over between races of
     * the same level in the session.
     */
    private static int[] bestRun;
    private static int bestLength;
    /**
     * -1 means no run has been kept yet, so the first finished run of any level is kept.
     */
    private static int bestLevel = -1;
    private static int bestTime;
    /**
     * Holds 3000 frames of three values each, which is 300 seconds at 100 ms a frame. Recording
     * stops when the array is full.
     */
    private int[] run = new int[3 * 3000];
    private int recorded;
    private int level;
    private int mode;
    private int[] roadX = new int[DRAW_DISTANCE + 1];
    private int[] roadY = new int[DRAW_DISTANCE + 1];
    private int[] roadWidth = new int[DRAW_DISTANCE + 1];
    /**
     * An entry is false when its point is too near or behind the camera. A band is filled only
     * when both of its ends are shown.
     */
    private boolean[] roadShown = new boolean[DRAW_DISTANCE + 1];
    private int projectedX;
    private int projectedY;
    private int projectedScale;

    /**
     * Reads the rest of the level file: the theme.
     */
    public void load(DataInputStream stream) throws IOException {
        RaceScreen.theme = stream.readUnsignedByte();
    }

    public void setup(int level, int mode) {
        this.level = level;
        this.mode = mode;
    }

    public Racer createRacer(int id, boolean isPlayer) throws IOException {
        return new Racer(id, isPlayer);
    }

    public void addGhost(int id, boolean collidable) throws IOException {
        ghost = new Car(id);
    }

    /**
     * The goal stands only on non-lap levels, at their end.
     */
    public static void loadScenery(int level) {
        RaceScreen screen = Sprite.screen;
        screen.startSprite = RaceScreen.createEffect("start.png", 0);
        // Flag 0x10 marks a lap level, and lap levels get no goal. paintAt skips a null effect.
        screen.goalSprite = (Resources.levelFlags[level] & 0x10) == 0 ? RaceScreen.createEffect("goal.png", 0) : null;
        screen.trackSprite = RaceScreen.createEffect("post.png", 0);
        screen.marker = RaceScreen.createEffect("marker.png", 0);
    }

    /**
     * Records the player's run in time attack, and keeps it as the ghost when it is finished and
     * the best of the level so far.
     */
    public void beginFrame() {
        RaceScreen screen = Sprite.screen;
        if (this.mode != 0) {
            return;
        }

        // During the start the recording is reset, so a run begins when the race does.
        if (screen.starting) {
            this.recorded = 0;
        }
        else if (screen.state == 3) {
            // When wonRace is not set, the run is kept if it is the first finished run of this
            // level or faster than the one kept. The array itself is handed to bestRun.
            if (!RaceScreen.wonRace && (bestLevel != this.level || RaceScreen.finishTime < bestTime)) {
                bestRun = this.run;
                bestLength = this.recorded;
                bestLevel = this.level;
                bestTime = RaceScreen.finishTime;
                // The old array now belongs to bestRun, so recording continues into a fresh one
                // rather than overwriting the kept run.
                this.run = new int[this.run.length];
            }
        }
        else if (this.recorded < this.run.length) {
            this.run[this.recorded++] = screen.player.y;
            this.run[this.recorded++] = screen.player.x;
            this.run[this.recorded++] = screen.player.lane;
        }
    }

    /**
     * Moves the ghost to where the best run was at the player's race time.
     */
    public static void advance() {
        if (ghost == null || bestLevel != RaceScreen.levelId) {
            return;
        }

        // The frame is clamped to the last one recorded, so once the best run has finished the
        // ghost waits at its end. For example, a bestLength of 300 holds 100 frames, and at
        // raceTime 150 the index used is 99 * 3 = 297.
        int i = Math.min(Sprite.screen.player.raceTime, bestLength / 3 - 1) * 3;
        ghost.y = bestRun[i];
        ghost.x = bestRun[i + 1];
        ghost.lane = bestRun[i + 2];
        ghost.update();
    }

    /**
     * Puts the camera 36 units behind the player, looking along its segment, so that the player
     * lands at depth 36864.
     */
    public void update() {
        RaceScreen screen = Sprite.screen;
        Racer player = screen.player;
        screen.heading = Sprite.headingOf(player.y);
        // sin and cos are in 1024ths. With dx = sin * 36 and dy = cos * 36, the depth (36 sin² +
        // 36 cos²) >> 10 comes to 36 * 1024 = 36864.
        screen.cameraX = player.worldX - RaceScreen.sin(screen.heading) * 36;
        screen.cameraY = player.worldY + RaceScreen.cos(screen.heading) * 36;
        // The eye sits 15 units above the player, in the same 1024ths as segmentY << 10.
        screen.cameraHeight = player.worldZ + (15 << 10);
        // Drawing starts two segments behind the player, so the player's own segment and car are
        // still drawn.
        screen.position = player.y - 2;
        if (screen.position < 0) {
            // On lap levels a negative position wraps by segmentCount - 1, so -2 becomes
            // segmentCount - 3. On other levels it stops at 0.
            screen.position = (Resources.levelFlags[RaceScreen.levelId] & 0x10) != 0 ? screen.position + screen.segmentCount - 1 : 0;
        }

        Effect[] scenery = {screen.startSprite, screen.goalSprite, screen.trackSprite, screen.marker};

        for (int i = 0; i < scenery.length; i++) {
            if (scenery[i] != null) {
                scenery[i].update();
            }
        }

        screen.updateEffects();
    }

    /**
     * The road far to near, each segment followed by what stands on it, then the effects.
     */
    public void paint(Graphics graphics) {
        RaceScreen screen = Sprite.screen;
        screen.paintBackground(graphics);
        screen.drawSun(graphics);
        int last = screen.segmentCount - 1;
        boolean lapLevel = (Resources.levelFlags[RaceScreen.levelId] & 0x10) != 0;
        int count = 0;

        for (int i = 0; i <= DRAW_DISTANCE; i++) {
            int point = screen.position + i;
            if (point > last) {
                if (!lapLevel) {
                    break;
                }

                // Wraps past the last point by the same segmentCount - 1 used for the position.
                point -= last;
            }

            this.roadShown[i] = this.project(screen.segmentPoints[point][0], screen.segmentPoints[point][1], screen.segmentY[point] << 10);
            this.roadX[i] = this.projectedX;
            this.roadY[i] = this.projectedY;
            // Half the road width in pixels, using the same 179 / depth factor as projected x, so
            // the road edges line up with positions on it.
            this.roadWidth[i] = (screen.segmentWidth[point] >> 1) * this.projectedScale >> 10;
            count = i + 1;
        }

        int sky = Resources.skyColors[RaceScreen.theme];

        // Runs from the farthest band (points count - 2 to count - 1) to the nearest, so nearer
        // bands paint over farther ones.
        for (int i = count - 2; i >= 0; i--) {
            int segment = screen.position + i;
            // Segment numbers used for colors, scenery and the ghost run from 0 to last - 1, so
            // last itself wraps to 0.
            if (segment >= last) {
                segment -= last;
            }

            if (this.roadShown[i] && this.roadShown[i + 1]) {
                // The ground strip spans the screen from the far point down to the near one, in
                // the sky color dimmed by parity. For example, 480 / 640 keeps three quarters of
                // each channel.
                graphics.setColor(blendColor(sky, (segment & 1) == 0 ? 480 : 440, 640));
                graphics.fillRect(0, this.roadY[i + 1], 352, this.roadY[i] - this.roadY[i + 1] + 1);
                graphics.setColor(roadColors[segment & 1]);
                Resources.fillQuad(graphics, this.roadX[i] - this.roadWidth[i], this.roadY[i], this.roadX[i] + this.roadWidth[i], this.roadY[i],
                    this.roadX[i + 1] - this.roadWidth[i + 1], this.roadY[i + 1], this.roadX[i + 1] + this.roadWidth[i + 1], this.roadY[i + 1]);
            }

            // Band i takes its cars from cellGrid row i - 1, up to that row's cellCounts entry.
            // Bands beyond the grid have no cars.
            if (i > 0 && i <= screen.cellGrid.length) {
                for (int j = 0; j < screen.cellCounts[i - 1]; j++) {
                    Sprite sprite = screen.cellGrid[i - 1][j];
                    // Uses the same 4-unit near limit as project.
                    if (sprite.visible && sprite.z > 4096) {
                        drawCar(graphics, (Car)sprite, sprite.screenX, sprite.screenY, sprite.scale);
                    }
                }
            }

            this.paintScenery(graphics, segment);
            // The ghost is drawn with the segment it stands on, and only on the level its run was
            // recorded on.
            if (ghost != null && bestLevel == this.level && ghost.y == segment && this.project(ghost.worldX, ghost.worldY, ghost.worldZ)) {
                drawCar(graphics, ghost, this.projectedX, this.projectedY, this.projectedScale);
            }
        }

        for (int i = 0; i < screen.effectCount; i++) {
            Effect effect = screen.effects[i];
            if (this.project(effect.worldX, effect.worldY, effect.worldZ)) {
                // The scale is divided by 5, so an image is full size at 5 pixels per world unit.
                effect.draw(graphics, this.projectedX, this.projectedY, this.projectedScale / PIXELS_PER_UNIT);
            }
        }
    }

    /**
     * The start line, a non-lap level's goal, the next time attack checkpoint and a post on either
     * side of every fourth segment, all at the segment's first point.
     */
    private void paintScenery(Graphics graphics, int segment) {
        RaceScreen screen = Sprite.screen;
        if (segment == 0) {
            this.paintAt(graphics, screen.startSprite, segment, 0);
        }

        // The goal stands on the second-to-last point, the same segment where Racer.finished ends
        // a non-lap race.
        if (segment == screen.segmentCount - 2) {
            this.paintAt(graphics, screen.goalSprite, segment, 0);
        }

        if (this.mode == 0) {
            int[] checkpoints = Resources.checkpoints[RaceScreen.raceIndex];

            for (int i = 0; i < checkpoints.length; i++) {
                // Only the first checkpoint beyond the player's segment can be drawn, and only
                // when it is on this segment. The break stops at that checkpoint either way.
                if (checkpoints[i] > screen.player.y) {
                    if (checkpoints[i] == segment) {
                        this.paintAt(graphics, screen.marker, segment, 0);
                    }

                    break;
                }
            }
        }

        if ((segment & 3) == 0) {
            // Posts stand 6 units outside each road edge, on segments 0, 4, 8 and so on.
            int side = (screen.segmentWidth[segment] >> 1) + 6;
            this.paintAt(graphics, screen.trackSprite, segment, -side);
            this.paintAt(graphics, screen.trackSprite, segment, side);
        }
    }

    private void paintAt(Graphics graphics, Effect effect, int segment, int lane) {
        RaceScreen screen = Sprite.screen;
        int[] point = screen.segmentPoints[segment];
        int angle = Sprite.headingOf(segment);
        // lane shifts the point sideways, across the segment's heading, by cos and sin.
        if (effect != null && this.project(point[0] + lane * RaceScreen.cos(angle), point[1] + lane * RaceScreen.sin(angle), screen.segmentY[segment] << 10)) {
            effect.draw(graphics, this.projectedX, this.projectedY, this.projectedScale / PIXELS_PER_UNIT);
        }
    }

    private static void drawCar(Graphics graphics, Car car, int x, int y, int scale) {
        car.image.setScale(scale / PIXELS_PER_UNIT);
        car.image.drawFrame(graphics, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * RaceScreen's projection of sprites (focal length 179 around 176, 307). Points less than 4
     * units ahead of the camera are not shown.
     */
    private boolean project(int worldX, int worldY, int worldZ) {
        RaceScreen screen = Sprite.screen;
        int dx = worldX - screen.cameraX;
        int dy = screen.cameraY - worldY;
        int depth = dx * RaceScreen.sin(screen.heading) + dy * RaceScreen.cos(screen.heading) >> 10;
        // Depth is in 1024ths of a unit, so 4096 is 4 units. This limit also keeps the divisions
        // below from dividing by zero.
        if (depth <= 4096) {
            return false;
        }

        // Screen x is the sideways distance times 179 over depth, measured from 176. For example,
        // 10 units right (10240) at depth 36864 gives 10240 * 179 / 36864 = 49, so x 225.
        this.projectedX = (dx * RaceScreen.cos(screen.heading) - dy * RaceScreen.sin(screen.heading) >> 10) * 179 / depth + 176;
        this.projectedY = (screen.cameraHeight - worldZ) * 179 / depth + 307;
        // At the player's depth of 36864 this is 179 * 1048576 / 36864 = 5091, which divided by 5
        // gives 1018, close to full image size.
        this.projectedScale = 179 * 1024 * 1024 / depth;
        return true;
    }

    /**
     * Each channel of color scaled by part / whole.
     */
    public static int blendColor(int color, int part, int whole) {
        // For example, a channel value of 200 with part 480 of 640 becomes 150.
        return (color >> 16 & 255) * part / whole << 16 | (color >> 8 & 255) * part / whole << 8 | (color & 255) * part / whole;
    }

    public void release() {
        // The static ghost is cleared too, so advance and paint skip it until addGhost runs again.
        // The kept best run itself remains.
        ghost = null;
        this.run = null;
    }
}
