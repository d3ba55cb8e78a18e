import javax.microedition.lcdui.Graphics;

/**
 * A text font of the hub and the game (ClipSet.titleFont, ClipSet.menuFont), drawn with a
 * javax.microedition.lcdui.Font. Text takes the colour the caller set on the Graphics.
 */
public final class Font {
    private final javax.microedition.lcdui.Font font;

    /**
     * style and size are lcdui Font STYLE_ and SIZE_ values; the face is proportional.
     */
    public Font(int style, int size) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                style, size);
    }

    /**
     * Draws s at x, y; anchor is a Graphics anchor (20 top left, 17 top centre, 24 top right).
     */
    public void draw(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
