/*
 * Extends Car with per-race state and each frame's driving. update counts race time, lets the keys
 * (for the player) or the AI set speed and lane, slows and clamps a car that leaves the road, then
 * moves it through the segments and counts a lap on each entry to segment 0. For the player it
 * also refreshes the speed display and times out the lap banner. reset must run before each race,
 * and initAi before an AI car drives, because steer heads for aiRpm.
 */
import java.io.IOException;

/**
 * A car in the race, driven by the keys (the player) or by the AI.
 */
public class Racer extends Car {
    /**
     * Frames since the green light, stopped at the finish.
     */
    public int raceTime;
    public int[] lapTimes = new int[8];
    public int flags;
    private boolean isPlayer;
    private int aiRpm;
    private int lapStart;
    private int bannerTimer;

    public Racer(int id, boolean isPlayer) throws IOException {
        super(id);
        this.isPlayer = isPlayer;
    }

    public void reset() {
        super.reset();
        this.lap = 0;
        this.racing = true;
        this.collidable = true;
        this.rpm = 0;
        this.raceTime = 0;
        this.lapStart = 0;
        this.flags = 0;
        this.bannerTimer = 0;

        for (int i = 0; i < this.lapTimes.length; i++) {
            this.lapTimes[i] = 0;
        }
    }

    /**
     * The AI drives at 78% to 85% of its car's top speed.
     */
    public void initAi() {
        // random(8) yields 0 to 7. For example, a topRpm of 10000 gives an aiRpm of 7800 to 8500.
        this.aiRpm = this.topRpm * (78 + Game.random(8)) / 100;
    }

    public void startRolling() {
        // Gives a rolling start at half the top speed.
        this.rpm = this.topRpm >> 1;
    }

    public void update() {
        if (this.racing && !screen.starting) {
            // The player's time runs until the race screen is waiting; an AI car's time runs until
            // it has finished.
            if (this.isPlayer ? !screen.waiting : !this.finished()) {
                this.raceTime++;
            }

            // A player who has finished is left to the AI, which has no speed to keep and stops.
            if (this.isPlayer && !screen.waiting) {
                this.drive();
            }
            else {
                this.steer();
            }

            int edge = screen.segmentWidth[this.y] >> 1;
            // Off the road the car loses an eighth of its speed each frame and is held within 10
            // units beyond the edge.
            if (Math.abs(this.lane) > edge) {
                this.rpm -= this.rpm >> 3;
                this.lane = Math.max(-edge - 10, Math.min(edge + 10, this.lane));
            }

            // Each frame covers three eighths of rpm, so rpm 8000 moves 3000 of x. A negative rpm
            // moves backward through the second loop in move.
            this.move(this.rpm * 3 >> 3);
        }

        if (this.isPlayer) {
            screen.updateSpeed();
            if (this.bannerTimer > 0 && --this.bannerTimer == 0) {
                RaceScreen.bannerIndex = -1;
            }
        }

        super.update();
    }

    private boolean finished() {
        if ((Resources.levelFlags[RaceScreen.levelId] & 0x10) != 0) {
            // On a lap level the race is finished once the lap count passes lapCount, since lap 0
            // is the run-up.
            return this.lap > screen.lapCount;
        }

        // On other levels the race is finished on reaching the second-to-last point, where the
        // goal stands.
        return this.y >= screen.segmentCount - 2;
    }

    /**
     * Up speeds up; down brakes to a stop, then reverses at up to a quarter of the top speed.
     */
    private void drive() {
        if (Game.isKeyPressed(1)) {
            this.rpm = Math.min(this.topRpm, this.rpm + this.acceleration);
        }
        else if (Game.isKeyPressed(2)) {
            // Braking takes off twice the acceleration and stops at 0. From a standstill, reverse
            // builds by half the acceleration down to -topRpm / 4.
            this.rpm = this.rpm > 0 ? Math.max(0, this.rpm - 2 * this.acceleration) : Math.max(-this.topRpm >> 2, this.rpm - (this.acceleration >> 1));
        }
        else {
            // Coasting loses a sixteenth of the speed each frame and snaps to 0 below 256, because
            // below 16 the sixteenth rounds to 0 and the car would never stop.
            this.rpm = Math.abs(this.rpm) < 256 ? 0 : this.rpm - (this.rpm >> 4);
        }

        if (Game.isKeyPressed(4)) {
            this.lane -= 2;
        }

        if (Game.isKeyPressed(8)) {
            this.lane += 2;
        }
    }

    /**
     * The AI keeps its speed and its lane, back from the road's edges.
     */
    private void steer() {
        // The AI moves toward aiRpm by at most one acceleration step a frame, from either side,
        // without overshooting it.
        this.rpm = this.rpm < this.aiRpm ? Math.min(this.aiRpm, this.rpm + this.acceleration) : Math.max(this.aiRpm, this.rpm - this.acceleration);
        int edge = (screen.segmentWidth[this.y] >> 1) - 4;
        if (this.lane > edge) {
            this.lane--;
        }
        else if (this.lane < -edge) {
            this.lane++;
        }
    }

    private void move(int distance) {
        this.x -= distance;

        // Each segment boundary passed carries the leftover distance into the next segment, which
        // is SEGMENT long.
        while (this.x <= 0) {
            int next = nextSegment(this.y);
            if (next == this.y) {
                // The end of a non-lap track.
                this.x = 0;
                this.rpm = 0;
                return;
            }

            // Entering segment 0 means crossing the line, which ends a lap.
            if (next == 0) {
                this.newLap();
            }

            this.y = next;
            this.x += SEGMENT;
        }

        while (this.x > SEGMENT) {
            // Reversing steps back one segment for every SEGMENT of x over.
            if (this.y > 0) {
                this.y--;
            }
            else if ((Resources.levelFlags[RaceScreen.levelId] & 0x10) != 0) {
                // Reversing over the line takes the lap back.
                this.y = screen.segmentCount - 2;
                this.lap--;
            }
            else {
                this.x = SEGMENT;
                this.rpm = 0;
                return;
            }

            this.x -= SEGMENT;
        }
    }

    /**
     * Entering segment 0 ends a lap; lap 0 is the run-up from the grid and has no time.
     */
    private void newLap() {
        // Lap 0 gets no time, and laps past the eighth are not recorded.
        if (this.lap > 0 && this.lap <= this.lapTimes.length) {
            this.lapTimes[this.lap - 1] = this.raceTime - this.lapStart;
        }

        this.lapStart = this.raceTime;
        this.lap++;
        if (this.isPlayer) {
            // The banner shows lap - 1, capped at 7.
            RaceScreen.bannerIndex = Math.min(this.lap - 1, 7);
            this.bannerTimer = 20;
        }
    }
}
