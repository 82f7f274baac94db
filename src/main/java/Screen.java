/*
 * Lets the canvas update and paint whichever screen is current, the race among them, without
 * knowing its type.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What the canvas runs: one update and one paint a frame.
 */
public interface Screen {
    void update();

    void paint(Graphics graphics);
}
