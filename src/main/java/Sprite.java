/**
 * Something on the track. y is its segment and x the distance (1024 scale) left to the segment's
 * end, so smaller is further ahead; lane is its offset across the road in world units.
 */
public class Sprite {
    /**
     * The length x counts down from on every segment; the level files space their points so.
     */
    static final int SEGMENT = 20 << 10;
    /**
     * Shared by all sprites, and it must be set before update, headingOf or nextSegment run.
     */
    static RaceScreen screen;
    public int y;
    public int x;
    public int lane;
    /**
     * World position at the 1024 scale of the segment points, recomputed by update.
     */
    public int worldX;
    public int worldY;
    public int worldZ;
    public int z;
    public int screenX;
    public int screenY;
    public int scale;
    public boolean visible;

    /**
     * Needs y + 1 to be a valid point, so y must stay below segmentCount - 1, which nextSegment
     * keeps.
     */
    public void update() {
        int[] from = screen.segmentPoints[this.y];
        int[] to = screen.segmentPoints[this.y + 1];
        int angle = headingOf(this.y);
        this.worldX = this.along(from[0], to[0]) + this.lane * RaceScreen.cos(angle);
        this.worldY = this.along(from[1], to[1]) + this.lane * RaceScreen.sin(angle);
        // Heights are stored unscaled per segment, so they are shifted up to the 1024 scale of the
        // other coordinates.
        this.worldZ = this.along(screen.segmentY[this.y] << 10, screen.segmentY[this.y + 1] << 10);
    }

    /**
     * The value at this sprite's place between a segment's start and its end.
     */
    private int along(int start, int end) {
        // x = SEGMENT gives start and x = 0 gives end; shifting both by 5 keeps the product inside
        // int range. Example: start 0, end 20480, x 10240 gives 20480 - 20480 * 320 / 640 = 10240.
        return end - (end - start) * (this.x >> 5) / (SEGMENT >> 5);
    }

    public void reset() {
        this.visible = true;
    }

    /**
     * The on-screen scale at depth z: pixels a world unit, at 1024 scale for the images.
     */
    public void project() {
        // z must not be 0. Example: z 36864 gives 187695104 / 36864 = 5091, about 4.97 pixels a
        // unit.
        this.scale = 179 * 1024 * 1024 / this.z;
    }

    /**
     * A racer within its lane width of this sprite is pushed across the road away from it, with
     * sparks between the two.
     */
    public void collide(Racer racer) {
        int dx = this.worldX - racer.worldX;
        int dy = this.worldY - racer.worldY;
        // dx * (dx >> 10) is about dx² / 1024 and cannot overflow the way dx * dx could. Because *
        // binds tighter than <<, the right side is laneWidth² << 10, so the test is distance <
        // laneWidth * 1024; a width of 6 means closer than 6144.
        if (dx * (dx >> 10) + dy * (dy >> 10) >= racer.laneWidth * racer.laneWidth << 10) {
            return;
        }

        // Moves the two apart by 3 each: the one with the smaller lane goes lower. With equal
        // lanes, this sprite goes up and the racer goes down.
        int push = this.lane < racer.lane ? 3 : -3;
        this.lane -= push;
        racer.lane += push;
        Effect spark = RaceScreen.createEffect("spark.png", 1);
        // With a null effect the push still happens, but no sparks are shown.
        if (spark != null) {
            // Halving dx and dy places the spark halfway between the two.
            spark.worldX = this.worldX - (dx >> 1);
            spark.worldY = this.worldY - (dy >> 1);
            spark.worldZ = this.worldZ;
            screen.addEffect(spark);
        }
    }

    /**
     * The direction of travel along segment, in RaceScreen's headings.
     */
    static int headingOf(int segment) {
        int[] from = screen.segmentPoints[segment];
        int[] to = screen.segmentPoints[segment + 1];
        return RaceScreen.angleBetween(from[0], from[1], to[0], to[1]);
    }

    /**
     * A lap track wraps at segmentCount - 1, whose point is that of segment 0; other tracks end on
     * their last segment, segmentCount - 2.
     */
    public static int nextSegment(int segment) {
        // With segmentCount 60, segment 57 becomes 58, while 58 becomes 0 on a lap track and stays
        // at 58 otherwise.
        if (++segment < screen.segmentCount - 1) {
            return segment;
        }

        return (Resources.levelFlags[RaceScreen.levelId] & 0x10) != 0 ? 0 : screen.segmentCount - 2;
    }
}
