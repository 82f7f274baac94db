/*
 * Wraps an lcdui image as one or more square frames stacked top to bottom and draws the current
 * frame in two ways: natively, with a Sprite transform, or scaled through drawFrame. Scaled
 * drawing samples a pixel copy made by load, rebuilds the visible part in a shared buffer and
 * blits it with drawRGB. load must therefore run before drawFrame, and setScale decides the drawn
 * size. Effect advances frame; splitFrames instead cuts a strip into separate images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A PNG resource. One taller than twice its width is an animated strip of square frames, top to
 * bottom; width and height are then those of one frame.
 */
public class Image {
    public int width;
    public int height;
    int frameCount;
    int frame;
    private javax.microedition.lcdui.Image image;
    private int scale = 1024;
    private int[] pixels;
    /**
     * The buffer is shared by every image and only ever grows, so scaled drawing allocates only
     * when a larger area than before is drawn.
     */
    private static int[] buffer = new int[0];

    public Image(int id) throws IOException {
        this(new StringBuffer().append(id).append(".png").toString());
    }

    public Image(String name) throws IOException {
        this(javax.microedition.lcdui.Image.createImage("/" + name));
    }

    private Image(javax.microedition.lcdui.Image image) {
        this.image = image;
        this.width = image.getWidth();
        // A 32x96 image gives 3 frames of 32x32. A 32x20 image gives 0, which is raised to 1.
        this.frameCount = Math.max(1, image.getHeight() / this.width);
        this.height = image.getHeight() / this.frameCount;
    }

    public final void draw(Graphics graphics, int x, int y) {
        this.drawTransformed(graphics, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAnchored(Graphics graphics, int x, int y, int anchor) {
        this.drawTransformed(graphics, x, y, 0, anchor);
    }

    /**
     * transform is one of lcdui.game.Sprite's, 2 the mirror.
     */
    public final void drawTransformed(Graphics graphics, int x, int y, int transform, int anchor) {
        graphics.drawRegion(this.image, 0, this.frame * this.height, this.width, this.height, transform, x, y, anchor);
    }

    /**
     * Cuts the image into n images stacked top to bottom.
     */
    public final Image[] splitFrames(int n) {
        Image[] frames = new Image[n];
        // Integer division means rows left over, when the height is not a multiple of n, are
        // dropped.
        int frameHeight = this.image.getHeight() / n;

        for (int i = 0; i < n; i++) {
            frames[i] = new Image(javax.microedition.lcdui.Image.createImage(this.image, 0, i * frameHeight, this.width, frameHeight, 0));
        }

        return frames;
    }

    /**
     * Reads the pixels, which scaled drawing needs: MIDP has no scaled drawImage.
     */
    public final void load() {
        // Copies the whole strip with all its frames, because drawFrame finds a frame by its row
        // offset.
        this.pixels = new int[this.width * this.image.getHeight()];
        this.image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.image.getHeight());
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Draws the current frame at scale / 1024 of its size, nearest pixel, clipped to the clip
     * rectangle. Needs load().
     */
    public final void drawFrame(Graphics graphics, int x, int y, int anchor) {
        // The scale is in 1024ths: at 512 a 40-pixel frame draws 20 wide. A scale small enough to
        // round the size to 0 draws nothing.
        int w = this.width * this.scale >> 10;
        int h = this.height * this.scale >> 10;
        if (w <= 0 || h <= 0) {
            return;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        // The drawn rectangle is intersected with the clip, so only visible pixels are sampled
        // into the buffer.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }

        int columns = right - left;
        if (buffer.length < columns * (bottom - top)) {
            buffer = new int[columns * (bottom - top)];
        }

        int index = 0;

        for (int row = top; row < bottom; row++) {
            // Picks the nearest source row by scaling the destination row back by height / h, then
            // offsetting to this frame's rows. For example, drawing a 40-row frame at h 20 takes
            // every second row.
            int source = (this.frame * this.height + (row - y) * this.height / h) * this.width;

            for (int column = left; column < right; column++) {
                buffer[index++] = this.pixels[source + (column - x) * this.width / w];
            }
        }

        // Passing true keeps alpha, so transparent pixels leave the background showing.
        graphics.drawRGB(buffer, 0, columns, left, top, columns, bottom - top, true);
    }

    /**
     * Back to the first frame of an animated strip.
     */
    public final void rewind() {
        this.frame = 0;
    }
}
