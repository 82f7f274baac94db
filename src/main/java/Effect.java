/*
 * Plays an image strip either as looping scenery or as a one-shot effect. update advances every
 * frame once per game frame: in mode 0 it wraps to the first frame, and otherwise it holds the
 * last frame and flags the effect finished and removable. draw scales the strip and stands it on a
 * projected screen point. A one-shot effect's world position is set by whoever places it, and
 * RaceScene projects that position each frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated strip: scenery (mode 0) loops, other modes play once and are then removed.
 */
public class Effect {
    public Image[] frames;
    public boolean finished;
    public boolean removable;
    private int mode;
    /**
     * Where a one-shot effect plays.
     */
    int worldX;
    int worldY;
    int worldZ;

    public Effect(String name, int mode) throws IOException {
        this.frames = new Image[] {new Image(name)};
        this.frames[0].load();
        this.mode = mode;
    }

    public void update() {
        for (int i = 0; i < this.frames.length; i++) {
            Image image = this.frames[i];
            // The increment happens before the test. With a frameCount of 4, frames 0 to 3 show,
            // and the fourth update wraps or stops.
            if (++image.frame >= image.frameCount) {
                if (this.mode == 0) {
                    image.frame = 0;
                }
                else {
                    image.frame = image.frameCount - 1;
                    this.finished = true;
                    this.removable = true;
                }
            }
        }
    }

    /**
     * Draws the effect standing on (x, y) at the given image scale.
     */
    void draw(Graphics graphics, int x, int y, int scale) {
        for (int i = 0; i < this.frames.length; i++) {
            // The scale is in 1024ths, so 1024 draws the image at full size.
            this.frames[i].setScale(scale);
            this.frames[i].drawFrame(graphics, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
