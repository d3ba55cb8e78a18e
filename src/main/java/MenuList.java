import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The list, menu and dialog widget of the hub and the game. A widget has a fixed number of slots;
 * each slot holds one row (a selectable item, a static text, a choice or a text field) or stays
 * empty. Type 0 is a menu with a focused row, type 1 a text dialog and type 2 a label box that
 * fills its own background. The caller lays it out, paints it at a position, passes it keys and
 * ticks it once per frame with update(int), which reports at most one action per call.
 */
public final class MenuList {
    /**
     * Size after layout. The height shrinks to the content unless the widget centres vertically.
     */
    public int width;
    public int height;
    /**
     * Height of a one-line title bar.
     */
    public int barHeight;
    /**
     * Slot of the focused row, or -1 when no row can take the focus.
     */
    public int selected = -1;

    private static final int ITEM = 0;
    private static final int TEXT = 1;
    private static final int CHOICE = 2;
    private static final int FIELD = 3;

    private static final int PAD = 3;
    private static final int ROW_GAP = 2;
    private static final int ARROW = 6;

    private static final int TITLE_COLOR = 0x6a9807;
    private static final int BOX_COLOR = 0xf4e4b0;
    private static final int FOCUS_COLOR = 0x7c2e05;
    private static final int TEXT_COLOR = 0x2a1000;
    private static final int LOCKED_COLOR = 0x8a8a7a;
    private static final int FIELD_COLOR = 0xfffff0;

    /**
     * Pause at each end of a scrolling title, in ms, and its speed in pixels per second.
     */
    private static final int TITLE_PAUSE = 1200;
    private static final int TITLE_SPEED = 40;

    private int type;
    /**
     * Graphics-style alignment of the rows: 1 centres horizontally (static rows), 2 centres the
     * content vertically in the full height given to layout.
     */
    private int flags;
    private Row[] rows;
    private String title;
    private Image titleImage;
    private int titleFlags;
    private int[] commands = {-1, -1};
    private Font font;
    private Sprite focusSprite;

    private int maxHeight;
    private int innerWidth;
    private int contentHeight;
    private int scrollY;
    private int titleTime;
    private int[] result;
    private volatile boolean textChanged;

    /**
     * One slot's row; the fields used depend on kind.
     */
    private static final class Row {
        int kind;
        String text;
        Image[] images;
        Sprite icon;
        int value;
        String[] options;
        Image[] optionImages;
        int option;
        int state;
        int mode;
        int maxLength;
        int fieldFlags;
        String input;
        int y;
        int h;
        String[] lines;
        boolean twoLines;
    }

    /**
     * Starts a new widget of the given type with slotCount empty slots, dropping all rows, the
     * title and the commands.
     */
    public void setup(int type, int slotCount, int flags) {
        this.type = type;
        this.flags = flags;
        rows = new Row[slotCount];
        title = null;
        titleImage = null;
        commands = new int[]{-1, -1};
        selected = -1;
        scrollY = 0;
        result = null;
    }

    /**
     * Flags 1 centres the title; a title too wide for the bar scrolls back and forth.
     */
    public void setTitle(String text, Image image, int flags) {
        title = text;
        titleImage = image;
        titleFlags = flags;
        titleTime = 0;
    }

    /**
     * Kind 0 is a selectable row reporting value, kind 1 a static text that wraps. The text may be
     * null when the row only shows the images.
     */
    public void setItem(int slot, int kind, String text, Image[] images, int value) {
        Row r = new Row();
        r.kind = kind == 1 ? TEXT : ITEM;
        r.text = text;
        r.images = images;
        r.value = value;
        rows[slot] = r;
    }

    public void setSpriteItem(int slot, int kind, String text, Sprite icon, int value) {
        setItem(slot, kind, text, (Image[]) null, value);
        rows[slot].icon = icon;
    }

    /**
     * A text row edited in a TextBox. Mode 2 takes a phone number, mode 3 digits, any other mode
     * free text. Flags 1 shows the text wrapped over several lines instead of one.
     */
    public void setTextField(int slot, int mode, String text, String label, Image[] images,
                             int maxLength, int flags) {
        Row r = new Row();
        r.kind = FIELD;
        r.mode = mode;
        r.input = text;
        r.text = label;
        r.images = images;
        r.maxLength = maxLength;
        r.fieldFlags = flags;
        rows[slot] = r;
    }

    /**
     * Text of the field in slot; never null.
     */
    public String getInputText(int slot) {
        String s = rows[slot].input;
        return s == null ? "" : s;
    }

    public boolean hasTextInput() {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].kind == FIELD) {
                return true;
            }
        }
        return false;
    }

    /**
     * With open set and the focus on a text field, opens its editor at once (used when a text
     * entry screen is entered).
     */
    public void update(boolean open) {
        if (open && selected >= 0 && rows[selected].kind == FIELD) {
            openEditor(selected);
        }
    }

    /**
     * A row with a list of options changed by left/right; images labels the row and optionImages
     * (one per option) is drawn before the option text.
     */
    public void setChoice(int slot, String label, Image[] images, String[] options,
                          Image[] optionImages, int value) {
        Row r = new Row();
        r.kind = CHOICE;
        r.text = label;
        r.images = images;
        r.options = options;
        r.optionImages = optionImages;
        r.value = value;
        rows[slot] = r;
    }

    public void setSpriteChoice(int slot, String label, Sprite icon, String[] options,
                                Image[] optionImages, int value) {
        setChoice(slot, label, (Image[]) null, options, optionImages, value);
        rows[slot].icon = icon;
    }

    /**
     * Like the other setSpriteChoice, starting on option initial (kept inside the options).
     */
    public void setSpriteChoice(int slot, String label, Sprite icon, String[] options,
                                int initial, int value) {
        setSpriteChoice(slot, label, icon, options, (Image[]) null, value);
        setValue(slot, initial);
    }

    /**
     * Option index of the choice in slot.
     */
    public int getSelection(int slot) {
        return rows[slot].option;
    }

    public void setValue(int slot, int optionIndex) {
        Row r = rows[slot];
        r.option = Math.max(0, Math.min(optionIndex, r.options.length - 1));
    }

    /**
     * Puts command commandId in soft slot 0 (left) or 1 (right); -1 leaves the slot empty. show()
     * hands the commands to the canvas.
     */
    public void setCommand(int commandId, int softSlot) {
        commands[softSlot] = commandId;
    }

    /**
     * Makes this widget's commands the canvas's soft commands.
     */
    public void show() {
        Resources.clearEvents();
        for (int i = 0; i < 2; i++) {
            if (commands[i] != -1) {
                Resources.queueEvent(commands[i], i);
            }
        }
    }

    /**
     * Back to the first selectable row, scrolled to the top, title scroll restarted and any
     * unread action dropped.
     */
    public void reset() {
        selected = firstSelectable();
        scrollY = 0;
        titleTime = 0;
        result = null;
        ensureVisible();
    }

    /**
     * Measures all rows for the given width; height is the most the widget may take.
     */
    public void layout(int width, int height) {
        this.width = width;
        maxHeight = height;
        Font f = font();
        barHeight = f.getHeight() + 4;
        int bodyH = height - titleHeight();
        innerWidth = width - 2 * PAD;
        measure(f);
        if (contentHeight > bodyH) {
            // Leaves room for the scroll arrows.
            innerWidth -= ARROW;
            measure(f);
        }
        if ((flags & 2) != 0) {
            this.height = height;
        } else {
            this.height = Math.min(height, titleHeight() + contentHeight);
        }
        if (selected < 0 || !isSelectable(selected)) {
            selected = firstSelectable();
        }
        ensureVisible();
    }

    /**
     * Font for the title and rows; ClipSet.menuFont when none is set.
     */
    public void setFont(Font f) {
        font = f;
        if (width > 0) {
            layout(width, maxHeight);
        }
    }

    /**
     * Focuses the row in slot, or the next selectable one after it.
     */
    public void setSelection(int row) {
        int n = rows.length;
        for (int i = 0; i < n; i++) {
            int s = (row + i) % n;
            if (isSelectable(s)) {
                selected = s;
                break;
            }
        }
        ensureVisible();
    }

    /**
     * Replaces the icon of the row in slot; null removes it.
     */
    public void setIcon(int slot, Sprite icon) {
        if (rows[slot] != null) {
            rows[slot].icon = icon;
        }
    }

    /**
     * State 1 marks the row as locked: it is drawn greyed but can still be chosen.
     */
    public void setItemState(int slot, int state) {
        rows[slot].state = state;
    }

    /**
     * Drops the "new" marker (the row's icon) from the row whose value is value. ClipSet passes
     * the puzzle index, which is the value of the puzzle's row.
     */
    public void clearMarker(int value) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].value == value) {
                rows[i].icon = null;
            }
        }
    }

    /**
     * Makes sure the focus rests on a selectable row and that row is in view.
     */
    public void validate() {
        if (selected < 0 || !isSelectable(selected)) {
            selected = firstSelectable();
        }
        ensureVisible();
    }

    /**
     * Kind 0: the sprite is tiled behind the focused row.
     */
    public void setBackground(int kind, Sprite sprite) {
        if (kind == 0) {
            focusSprite = sprite;
        }
    }

    /**
     * Per-frame tick. Returns null, or once per action {0, commandId} for a soft command or
     * {1, value} for a chosen row (or a choice whose option changed).
     */
    public int[] update(int elapsedMillis) {
        titleTime += elapsedMillis;
        if (titleTime < 0) {
            titleTime = 0;
        }
        if (textChanged) {
            textChanged = false;
            layout(width, maxHeight);
        }
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r != null && r.kind == TEXT && r.icon != null) {
                r.icon.advance(elapsedMillis);
            }
        }
        int[] out = result;
        result = null;
        return out;
    }

    /**
     * Type 0 press, 1 release, 2 repeat (canvas key codes), 3 a soft command id. Up/down move the
     * focus (or scroll a dialog), left/right change a choice, fire chooses the focused row; in a
     * widget without a focused row fire gives the command of soft slot 0. The command of soft
     * slot 0 acts like fire when a row has the focus.
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            if (this.type == 0 && selected >= 0 && key == commands[0]) {
                activate();
            } else {
                result = new int[]{0, key};
            }
            return;
        }
        if (type != 0 && type != 2) {
            return;
        }
        int code = Resources.getKeyCode(key);
        if (code == 50 || code == 56) {
            int dir = code == 50 ? -1 : 1;
            if (this.type == 0 && selected >= 0) {
                moveFocus(dir);
            } else {
                scrollY += dir * font().getHeight();
                clampScroll();
            }
        } else if (type == 0 && (code == 52 || code == 54)) {
            if (this.type == 0 && selected >= 0) {
                Row r = rows[selected];
                if (r.kind == CHOICE && r.options.length > 1) {
                    stepOption(r, code == 52 ? -1 : 1);
                    result = new int[]{1, r.value};
                }
            }
        } else if (type == 0 && code == 53) {
            activate();
        }
    }

    public void paint(Graphics g, int x, int y) {
        Font f = font();
        int lineH = f.getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        if (type == 2) {
            g.setColor(BOX_COLOR);
            g.fillRect(x, y, width, height);
        }

        int titleH = titleHeight();
        if (titleH > 0) {
            paintTitle(g, f, x, y);
            g.setClip(cx, cy, cw, ch);
        }

        int bodyTop = y + titleH;
        int bodyH = height - titleH;
        if (bodyH > 0 && contentHeight > 0) {
            g.clipRect(x, bodyTop, width, bodyH);
            int oy;
            if ((flags & 2) != 0 && contentHeight < bodyH) {
                oy = bodyTop + (bodyH - contentHeight) / 2;
            } else {
                oy = bodyTop - scrollY;
            }
            int iconCol = 0;
            for (int i = 0; i < rows.length; i++) {
                if (isSelectable(i)) {
                    iconCol = Math.max(iconCol, iconWidth(rows[i]));
                }
            }
            int left = x + PAD;
            for (int i = 0; i < rows.length; i++) {
                Row r = rows[i];
                if (r == null) {
                    continue;
                }
                int ry = oy + r.y;
                if (ry + r.h < bodyTop || ry > bodyTop + bodyH) {
                    continue;
                }
                if (r.kind == TEXT) {
                    paintText(g, f, r, left, ry);
                } else {
                    paintRow(g, f, r, i == selected && type == 0, left, ry, iconCol, lineH);
                }
                g.setClip(cx, cy, cw, ch);
                g.clipRect(x, bodyTop, width, bodyH);
            }
            // Arrows show that there is more above or below.
            g.setColor(TEXT_COLOR);
            int ax = x + width - PAD - ARROW + 1;
            if (scrollY > 0 && oy < bodyTop) {
                g.fillTriangle(ax, bodyTop + 7, ax + ARROW - 1, bodyTop + 7, ax + (ARROW >> 1), bodyTop + 2);
            }
            if (scrollY < contentHeight - bodyH) {
                int by = bodyTop + bodyH;
                g.fillTriangle(ax, by - 7, ax + ARROW - 1, by - 7, ax + (ARROW >> 1), by - 2);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Fills a rectangle with a vertical gradient from topColor to bottomColor (0xRRGGBB) in bands
     * of step pixels.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor,
                                    int bottomColor, int step) {
        if (step < 1) {
            step = 1;
        }
        int r0 = (topColor >> 16) & 0xff;
        int g0 = (topColor >> 8) & 0xff;
        int b0 = topColor & 0xff;
        int r1 = (bottomColor >> 16) & 0xff;
        int g1 = (bottomColor >> 8) & 0xff;
        int b1 = bottomColor & 0xff;
        for (int i = 0; i < h; i += step) {
            g.setColor(r0 + (r1 - r0) * i / h, g0 + (g1 - g0) * i / h, b0 + (b1 - b0) * i / h);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    private Font font() {
        return font != null ? font : ClipSet.menuFont;
    }

    private int titleHeight() {
        return title != null || titleImage != null ? barHeight : 0;
    }

    private boolean isSelectable(int slot) {
        return slot >= 0 && slot < rows.length && rows[slot] != null && rows[slot].kind != TEXT;
    }

    private int firstSelectable() {
        if (type != 0) {
            return -1;
        }
        for (int i = 0; i < rows.length; i++) {
            if (isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private void moveFocus(int dir) {
        int n = rows.length;
        int s = selected;
        for (int i = 0; i < n; i++) {
            s = (s + dir + n) % n;
            if (isSelectable(s)) {
                selected = s;
                break;
            }
        }
        ensureVisible();
    }

    /**
     * Scrolls so that the focused row is in view; the first selectable row scrolls to the top.
     */
    private void ensureVisible() {
        if (selected >= 0 && height > 0) {
            Row r = rows[selected];
            int bodyH = height - titleHeight();
            if (selected == firstSelectable()) {
                scrollY = 0;
            }
            if (r.y - PAD < scrollY) {
                scrollY = r.y - PAD;
            }
            if (r.y + r.h + PAD > scrollY + bodyH) {
                scrollY = r.y + r.h + PAD - bodyH;
            }
        }
        clampScroll();
    }

    private void clampScroll() {
        int max = contentHeight - (height - titleHeight());
        scrollY = Math.max(0, Math.min(scrollY, max));
    }

    /**
     * Fire on the focused row: a text field opens its editor, a choice moves to its next option,
     * and the row's value is reported. Without a focused row the command of soft slot 0 is
     * reported.
     */
    private void activate() {
        if (type != 0 || selected < 0) {
            if (commands[0] != -1) {
                result = new int[]{0, commands[0]};
            }
            return;
        }
        Row r = rows[selected];
        if (r.kind == FIELD) {
            openEditor(selected);
            return;
        }
        if (r.kind == CHOICE && r.options.length > 1) {
            stepOption(r, 1);
        }
        result = new int[]{1, r.value};
    }

    private static void stepOption(Row r, int dir) {
        int n = r.options.length;
        r.option = (r.option + dir + n) % n;
    }

    /**
     * Shows a TextBox for the field in slot; OK stores the text, both commands return to the
     * game canvas. The new text is measured on the next update.
     */
    private void openEditor(int slot) {
        final Row r = rows[slot];
        int constraints = TextField.ANY;
        if (r.mode == 2) {
            constraints = TextField.PHONENUMBER;
        } else if (r.mode == 3) {
            constraints = TextField.NUMERIC;
        }
        String text = r.input == null ? "" : r.input;
        if (text.length() > r.maxLength) {
            text = text.substring(0, r.maxLength);
        }
        TextBox box;
        try {
            box = new TextBox(r.text, text, r.maxLength, constraints);
        } catch (IllegalArgumentException e) {
            // A default text the constraints refuse (say letters in a number) is dropped.
            box = new TextBox(r.text, "", r.maxLength, constraints);
        }
        final Command ok = new Command(Resources.getText(71), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Resources.getText(75), Command.BACK, 2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ok) {
                    r.input = ((TextBox) d).getString();
                    textChanged = true;
                }
                BaseCanvas.showDisplayable(BaseCanvas.instance);
            }
        });
        BaseCanvas.showDisplayable(box);
    }

    private void measure(Font f) {
        int lineH = f.getHeight();
        int y = PAD;
        boolean any = false;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r == null) {
                continue;
            }
            any = true;
            r.y = y;
            r.h = measureRow(f, r, lineH);
            y += r.h + ROW_GAP;
        }
        contentHeight = any ? y - ROW_GAP + PAD : 0;
    }

    private int measureRow(Font f, Row r, int lineH) {
        int iconH = iconHeight(r);
        if (r.kind == TEXT) {
            r.lines = wrap(f, r.text, innerWidth);
            int h = r.lines.length * lineH;
            if (iconH > 0) {
                h += iconH + (h > 0 ? 2 : 0);
            }
            return h;
        }
        if (r.kind == CHOICE) {
            int labelW = iconWidth(r) + 4 + (r.text == null ? 0 : f.stringWidth(r.text));
            r.twoLines = labelW + 8 + optionWidth(f, r) > innerWidth;
            return Math.max(iconH, (r.twoLines ? 2 : 1) * lineH) + 4;
        }
        if (r.kind == FIELD) {
            int boxLines = 1;
            if ((r.fieldFlags & 1) != 0) {
                r.lines = wrap(f, r.input, innerWidth - iconWidth(r) - 8);
                boxLines = Math.max(1, r.lines.length);
            }
            int labelH = r.text == null ? 0 : lineH;
            return Math.max(iconH, labelH + boxLines * lineH + 4) + 4;
        }
        return Math.max(iconH, lineH) + 4;
    }

    private static int iconWidth(Row r) {
        if (r.icon != null) {
            return r.icon.getWidth();
        }
        int w = 0;
        if (r.images != null) {
            for (int i = 0; i < r.images.length; i++) {
                if (r.images[i] != null) {
                    w += r.images[i].getWidth() + 2;
                }
            }
        }
        return w;
    }

    private static int iconHeight(Row r) {
        if (r.icon != null) {
            return r.icon.getHeight();
        }
        int h = 0;
        if (r.images != null) {
            for (int i = 0; i < r.images.length; i++) {
                if (r.images[i] != null) {
                    h = Math.max(h, r.images[i].getHeight());
                }
            }
        }
        return h;
    }

    /**
     * Draws the row's sprite, or its images side by side, with the top left at (x, y).
     */
    private static void paintIcon(Graphics g, Row r, int x, int y) {
        if (r.icon != null) {
            r.icon.paint(g, x + r.icon.getAnchorX(), y + r.icon.getAnchorY());
        } else if (r.images != null) {
            for (int i = 0; i < r.images.length; i++) {
                if (r.images[i] != null) {
                    g.drawImage(r.images[i], x, y, Graphics.TOP | Graphics.LEFT);
                    x += r.images[i].getWidth() + 2;
                }
            }
        }
    }

    private static String optionText(Row r) {
        String s = r.options[r.option];
        return r.options.length > 1 ? "< " + s + " >" : s;
    }

    private static int optionWidth(Font f, Row r) {
        int w = 0;
        for (int i = 0; i < r.options.length; i++) {
            String s = r.options.length > 1 ? "< " + r.options[i] + " >" : r.options[i];
            int iw = 0;
            if (r.optionImages != null && r.optionImages[i] != null) {
                iw = r.optionImages[i].getWidth() + 2;
            }
            w = Math.max(w, f.stringWidth(s) + iw);
        }
        return w;
    }

    private void paintTitle(Graphics g, Font f, int x, int y) {
        g.setColor(TITLE_COLOR);
        g.fillRect(x, y, width, barHeight);
        int avail = width - 2 * PAD;
        g.clipRect(x + PAD, y, avail, barHeight);
        int imageW = titleImage == null ? 0 : titleImage.getWidth() + 2;
        int textW = title == null ? 0 : f.stringWidth(title);
        int total = imageW + textW;
        int tx;
        if (total <= avail) {
            tx = (titleFlags & 1) != 0 ? x + PAD + (avail - total) / 2 : x + PAD;
        } else {
            // Pause, scroll to the end, pause, start over.
            int over = total - avail;
            int cycle = 2 * TITLE_PAUSE + over * 1000 / TITLE_SPEED;
            int t = titleTime % cycle - TITLE_PAUSE;
            tx = x + PAD - Math.max(0, Math.min(over, t * TITLE_SPEED / 1000));
        }
        if (titleImage != null) {
            g.drawImage(titleImage, tx, y + (barHeight - titleImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (title != null) {
            g.setColor(0xffffff);
            f.draw(g, title, tx + imageW, y + (barHeight - f.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A static row: its images (or sprite) above its wrapped lines, centred when the widget's
     * flags ask for it.
     */
    private void paintText(Graphics g, Font f, Row r, int x, int y) {
        boolean center = (flags & 1) != 0;
        int iconH = iconHeight(r);
        if (iconH > 0) {
            int w = iconWidth(r);
            paintIcon(g, r, center ? x + (innerWidth - w) / 2 : x, y);
            y += iconH + 2;
        }
        g.setColor(TEXT_COLOR);
        for (int i = 0; i < r.lines.length; i++) {
            String s = r.lines[i];
            int lx = center ? x + (innerWidth - f.stringWidth(s)) / 2 : x;
            f.draw(g, s, lx, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
    }

    /**
     * A selectable row: highlight when focused, icon in a column shared by all rows, then the
     * text, the choice's option on the right or the text field's box.
     */
    private void paintRow(Graphics g, Font f, Row r, boolean focused, int x, int y, int iconCol,
                          int lineH) {
        if (focused) {
            g.setColor(FOCUS_COLOR);
            g.fillRect(x - 1, y, innerWidth + 2, r.h);
            if (focusSprite != null && focusSprite.getWidth() > 0) {
                g.clipRect(x - 1, y, innerWidth + 2, r.h);
                for (int sx = x - 1; sx < x + innerWidth + 1; sx += focusSprite.getWidth()) {
                    focusSprite.paint(g, sx + focusSprite.getAnchorX(),
                            y + (r.h - focusSprite.getHeight()) / 2 + focusSprite.getAnchorY());
                }
            }
        }
        int color = focused ? 0xffffff : (r.state == 1 ? LOCKED_COLOR : TEXT_COLOR);
        int iconH = iconHeight(r);
        if (iconH > 0) {
            paintIcon(g, r, x + (iconCol - iconWidth(r)) / 2, y + (r.h - iconH) / 2);
        }
        int tx = iconCol > 0 ? x + iconCol + 4 : x;
        int tw = x + innerWidth - tx;
        g.setColor(color);
        if (r.kind == ITEM) {
            if (r.text != null) {
                f.draw(g, fit(f, r.text, tw), tx, y + (r.h - lineH) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (r.kind == CHOICE) {
            String opt = optionText(r);
            Image optImage = r.optionImages == null ? null : r.optionImages[r.option];
            int optW = f.stringWidth(opt) + (optImage == null ? 0 : optImage.getWidth() + 2);
            int ly = y + 2;
            int oy = r.twoLines ? ly + lineH : ly;
            if (r.text != null) {
                int labelW = r.twoLines ? tw : tw - optW - 8;
                f.draw(g, fit(f, r.text, labelW), tx, ly, Graphics.TOP | Graphics.LEFT);
            }
            int ox = x + innerWidth - optW;
            if (optImage != null) {
                g.drawImage(optImage, ox, oy, Graphics.TOP | Graphics.LEFT);
                ox += optImage.getWidth() + 2;
            }
            f.draw(g, opt, ox, oy, Graphics.TOP | Graphics.LEFT);
        } else {
            int by = y + 2;
            if (r.text != null) {
                f.draw(g, fit(f, r.text, tw), tx, by, Graphics.TOP | Graphics.LEFT);
                by += lineH;
            }
            int boxH = r.h - (by - y) - 4;
            g.setColor(FIELD_COLOR);
            g.fillRect(tx, by, tw, boxH);
            g.setColor(TEXT_COLOR);
            g.drawRect(tx, by, tw - 1, boxH - 1);
            g.clipRect(tx + 2, by, tw - 4, boxH);
            if ((r.fieldFlags & 1) != 0) {
                for (int i = 0; i < r.lines.length; i++) {
                    f.draw(g, r.lines[i], tx + 3, by + 2 + i * lineH, Graphics.TOP | Graphics.LEFT);
                }
            } else if (r.input != null) {
                f.draw(g, fit(f, r.input, tw - 6), tx + 3, by + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Cuts s to maxW pixels, ending in "..".
     */
    private static String fit(Font f, String s, int maxW) {
        if (f.stringWidth(s) <= maxW) {
            return s;
        }
        int n = s.length();
        while (n > 0 && f.stringWidth(s.substring(0, n) + "..") > maxW) {
            n--;
        }
        return s.substring(0, n) + "..";
    }

    /**
     * Breaks text into lines of at most maxW pixels, at spaces where possible. A line feed or the
     * two characters backslash and n start a new line. Null or empty text gives no lines.
     */
    private static String[] wrap(Font f, String text, int maxW) {
        Vector lines = new Vector();
        if (text != null && text.length() > 0) {
            int n = text.length();
            int start = 0;
            while (true) {
                int end = start;
                while (end < n && text.charAt(end) != '\n'
                        && !(text.charAt(end) == '\\' && end + 1 < n && text.charAt(end + 1) == 'n')) {
                    end++;
                }
                wrapParagraph(f, text.substring(start, end), maxW, lines);
                if (end >= n) {
                    break;
                }
                start = end + (text.charAt(end) == '\n' ? 1 : 2);
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void wrapParagraph(Font f, String p, int maxW, Vector lines) {
        int len = p.length();
        if (len == 0) {
            lines.addElement("");
            return;
        }
        String line = null;
        int pos = 0;
        while (pos < len) {
            int sp = p.indexOf(' ', pos);
            if (sp < 0) {
                sp = len;
            }
            String word = p.substring(pos, sp);
            String candidate = line == null ? word : line + " " + word;
            if (f.stringWidth(candidate) <= maxW) {
                line = candidate;
            } else {
                if (line != null) {
                    lines.addElement(line);
                }
                // A word wider than the line is split between characters.
                while (word.length() > 1 && f.stringWidth(word) > maxW) {
                    int k = word.length() - 1;
                    while (k > 1 && f.stringWidth(word.substring(0, k)) > maxW) {
                        k--;
                    }
                    lines.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                line = word;
            }
            pos = sp + 1;
        }
        if (line != null) {
            lines.addElement(line);
        }
    }
}
