/*
 * Builds a car's fixed performance from its row in the car table (top speed, acceleration, lane
 * width) and its gear ratios, then loads its image with pixels so it can be drawn scaled. The race
 * standing fields are filled by subclasses and the race screen. placeAt sets the position fields
 * inherited from Sprite.
 */
import java.io.IOException;

/**
 * A car of the car table on the track, and its standing in the race.
 */
public class Car extends Sprite {
    /**
     * Descending; RaceScreen.updateSpeed shifts through them.
     */
    public int[] gearRatios;
    public int lap;
    public int place;
    public boolean racing;
    public boolean collidable;
    /**
     * Signed speed, shown as rpm * 200 / 15360; negative in reverse.
     */
    public int rpm;
    public int maxShownSpeed;
    public int laneWidth;
    int topRpm;
    int acceleration;
    Image image;

    public Car(int id) throws IOException {
        this.topRpm = Resources.cars[id][0];
        this.acceleration = Resources.cars[id][1];
        this.laneWidth = Resources.cars[id][2];
        this.gearRatios = Resources.gearRatios[id];
        // This uses the same conversion as rpm's shown speed, so the limit reads in the same
        // units. For example, a topRpm of 15360 shows as 200.
        this.maxShownSpeed = this.topRpm * 200 / 15360;
        this.image = new Image(new StringBuffer().append("car").append(id).append(".png").toString());
        // The pixels are read now because RaceScene draws cars through drawFrame, which samples
        // them.
        this.image.load();
    }

    /**
     * Puts the car at the start of segment.
     */
    public void placeAt(int segment, int lane) {
        this.y = segment;
        // x counts down toward 0 as the car moves forward (see Racer.move), so SEGMENT is the
        // start of the segment.
        this.x = SEGMENT;
        this.lane = lane;
    }

    public int getMaxRpm() {
        return this.topRpm;
    }
}
