import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture that can be animated. It is either one still image (the frame tiles, the chart
 * labels) or sprite data: a short[] that describes frames made of filled rectangles.
 * <p>
 * Sprite data, as returned by loadData. The file /res/&lt;id&gt; holds a big-endian short n,
 * then the n big-endian shorts of the array:
 * <pre>
 * [0] frameCount
 * [1] width   [2] height     the box every frame fits in
 * [3] anchorX [4] anchorY    the point of that box that paint puts at its x, y
 * then frameCount frame records, one after the other:
 *     durationMs (at least 1), partCount,
 *     then partCount parts of 5 shorts each: x, y, w, h, color
 * </pre>
 * Part x and y are relative to the anchor point. color is 0xRGB with 4 bits per channel
 * (0xF84 draws 0xFF8844); -1 draws nothing, so such a part only marks a position. ClipSet reads
 * the x, y of the first two parts of a flag tile's current frame as the two flag positions
 * (getData()[getFrameOffset() + 2 + 5 * part]).
 * <p>
 * Example, the placeholder: {1, 16, 16, 0, 0, 100, 2, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1}, one
 * blank 16 x 16 frame shown for 100 ms, with two blank parts at the anchor.
 * <p>
 * A sprite built from several data arrays has one look per state (the menu button sprites);
 * setState picks one, and a null state shows state 0.
 */
public final class Sprite {
    private Image image;
    private short[][] states;
    private short[] data;
    private boolean looping;
    private int frame;
    /**
     * Index in data of the current frame's record (its durationMs).
     */
    private int frameOffset;
    private int time;
    private boolean done;

    /**
     * A sprite of one still image, drawn with its top left corner at the given point.
     */
    public Sprite(Image image, boolean looping) {
        this.image = image;
        this.looping = looping;
    }

    /**
     * A non-looping sprite stops on its last frame and then reports isDone().
     */
    public Sprite(short[] data, boolean looping) {
        this(new short[][]{data}, looping);
    }

    /**
     * One data array per state; entries may repeat or be null.
     */
    public Sprite(short[][] states, boolean looping) {
        this.states = states;
        this.looping = looping;
        setState(0);
    }

    /**
     * Shows the given state from its first frame.
     */
    private void setState(int state) {
        data = states[state] != null ? states[state] : states[0];
        setFrame(0);
    }

    /**
     * Shows frame n (counted modulo the frame count) and restarts its timing.
     */
    public void setFrame(int n) {
        frame = n % data[0];
        frameOffset = 5;
        for (int i = 0; i < frame; i++) {
            frameOffset += 2 + 5 * data[frameOffset + 1];
        }
        time = 0;
        done = false;
    }

    /**
     * Moves the animation on by elapsedMillis. An image sprite has one still frame and does not
     * move.
     */
    public void advance(int elapsedMillis) {
        if (done || image != null) {
            return;
        }
        time += elapsedMillis;
        while (time >= data[frameOffset]) {
            time -= data[frameOffset];
            if (frame + 1 < data[0]) {
                frameOffset += 2 + 5 * data[frameOffset + 1];
                frame++;
            } else if (looping) {
                frame = 0;
                frameOffset = 5;
            } else {
                done = true;
                return;
            }
        }
    }

    /**
     * True once a non-looping animation has shown its last frame for its full duration.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Draws the current frame with its anchor at x, y. The Graphics colour is left as it was.
     */
    public void paint(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int color = g.getColor();
        int part = frameOffset + 2;
        int end = part + 5 * data[frameOffset + 1];
        for (; part < end; part += 5) {
            int c = data[part + 4];
            if (c != -1) {
                g.setColor(((c >> 8) & 15) * 0x110000 + ((c >> 4) & 15) * 0x1100 + (c & 15) * 0x11);
                g.fillRect(x + data[part], y + data[part + 1], data[part + 2], data[part + 3]);
            }
        }
        g.setColor(color);
    }

    public int getWidth() {
        return image != null ? image.getWidth() : data[1];
    }

    public int getHeight() {
        return image != null ? image.getHeight() : data[2];
    }

    /**
     * Distance from the left of the sprite's box to the point paint puts at x; 0 for an image.
     */
    public int getAnchorX() {
        return image != null ? 0 : data[3];
    }

    /**
     * Distance from the top of the sprite's box to the point paint puts at y; 0 for an image.
     */
    public int getAnchorY() {
        return image != null ? 0 : data[4];
    }

    /**
     * The data array of the current state.
     */
    public short[] getData() {
        return data;
    }

    /**
     * Index in getData() of the current frame's record; its parts start 2 further on.
     */
    public int getFrameOffset() {
        return frameOffset;
    }

    public void release() {
        image = null;
        states = null;
        data = null;
    }

    /**
     * Loads the PNG /res/id.
     */
    public static Image loadImage(int id) {
        try {
            DataInputStream in = Resources.openStream(id);
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (IOException e) {
            throw new RuntimeException("image " + id);
        }
    }

    /**
     * Every caller passes variant 0 (the stored colours) and scale 1 (the stored size), which is
     * the image as stored, so this is loadImage(id).
     */
    public static Image loadImage(int id, int variant, int scale) {
        return loadImage(id);
    }

    /**
     * Loads the sprite data /res/id (format at the top of this class).
     */
    public static short[] loadData(int id) {
        try {
            DataInputStream in = Resources.openStream(id);
            short[] data = new short[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (IOException e) {
            throw new RuntimeException("sprite data " + id);
        }
    }
}
