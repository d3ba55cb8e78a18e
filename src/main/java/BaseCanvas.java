import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the game. Its thread runs the frame loop: each frame the MIDlet's active part
 * gets the elapsed milliseconds, the keys and soft commands that came in since the last frame, and
 * is painted. Input events are queued as {type, key}: 0 pressed, 1 released, 2 repeated (Canvas
 * key codes), 3 soft command (its command id).
 */
public final class BaseCanvas extends javax.microedition.lcdui.Canvas implements Runnable, CommandListener {
    public static BaseCanvas instance;

    private static DCCafeKakuro midlet;

    /**
     * The Graphics of the paint in progress, for DCCafeKakuro.resetClip.
     */
    public static Graphics graphics;

    private static final int FRAME_MILLIS = 40;

    private final Vector events = new Vector();
    private boolean paused;
    /**
     * Set while one of the game's own screens (a text box, the SMS form) covers the canvas, so
     * that hiding the canvas for it does not pause the game.
     */
    private static boolean covered;
    public boolean running = true;

    public BaseCanvas(DCCafeKakuro owner) {
        midlet = owner;
        instance = this;
        setCommandListener(this);
    }

    public static DCCafeKakuro getMidlet() {
        return midlet;
    }

    public static void showDisplayable(Displayable displayable) {
        covered = displayable != instance;
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    /**
     * Forgets a key press that a running server request would take as a cancel.
     */
    public static void resetInput() {
        DCCafeKakuro.keyPressed = false;
    }

    /**
     * Keeps the canvas drawing while a part runs outside the frame loop's own screens.
     */
    public static void keepAlive() {
        instance.repaint();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!paused) {
                step((int) (now - last));
                repaint();
                serviceRepaints();
            }
            last = now;
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(1, FRAME_MILLIS - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: hands the queued input to the MIDlet, then ticks it by elapsed milliseconds.
     */
    public synchronized void step(int elapsed) {
        while (true) {
            int[] event;
            synchronized (events) {
                if (events.size() == 0) {
                    break;
                }
                event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            midlet.handleInput(event[0], event[1]);
        }
        midlet.tick(elapsed);
    }

    protected synchronized void paint(Graphics g) {
        graphics = g;
        midlet.paint(g);
    }

    void queue(int type, int key) {
        synchronized (events) {
            events.addElement(new int[]{type, key});
        }
    }

    protected void keyPressed(int keyCode) {
        DCCafeKakuro.keyPressed = true;
        queue(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queue(1, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        queue(2, keyCode);
    }

    public void commandAction(Command command, Displayable displayable) {
        DCCafeKakuro.keyPressed = true;
        queue(3, Resources.getCommandId(command));
    }

    protected void hideNotify() {
        paused = true;
        if (!covered) {
            midlet.pause();
        }
    }

    protected void showNotify() {
        paused = false;
        DCCafeKakuro.redrawBackground = true;
    }
}
