import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode (records in memory) and drives it through
 * the canvas the way a user's keys would.
 */
public final class Emulator {
    public static DCCafeKakuro midlet;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet once per test JVM and waits until the hub has loaded.
     */
    public static DCCafeKakuro start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", "DCCafeKakuro.jad", "--appclassloader", "system", "--impl", "SmsStandIn", "DCCafeKakuro"});
            waitFor(new Condition() {
                public boolean holds() {
                    midlet = BaseCanvas.getMidlet();
                    return midlet != null && midlet.part == DCCafeKakuro.PART_HUB;
                }
            }, 30000);
        }
        midlet = BaseCanvas.getMidlet();
        return midlet;
    }

    /**
     * Runs the MIDlet's load again as a new start does: the stored settings are read anew, and the
     * statics they fill start from nothing.
     */
    public static void restart() {
        try {
            Field instance = Settings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        DCCafeKakuro.launchCount = 0;
        final ClipSet before = midlet.hub;
        midlet.part = DCCafeKakuro.PART_LOADING;
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub != before;
            }
        }, 30000);
    }

    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; part " + midlet.part + ", screen "
                        + (midlet.hub != null ? midlet.hub.screenId + " next " + midlet.hub.nextScreen : "-"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Tests the condition between two frames, as each frame runs locked on the canvas, so that
     * the fields it reads are not caught halfway through a frame.
     */
    private static boolean holds(Condition condition) {
        if (BaseCanvas.instance == null) {
            return condition.holds();
        }
        synchronized (BaseCanvas.instance) {
            return condition.holds();
        }
    }

    /**
     * Waits until the hub shows the given screen.
     */
    public static void waitForScreen(final int screen) {
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub.screenId == screen
                        && midlet.hub.nextScreen == -1;
            }
        }, 20000);
    }

    /**
     * Reads a private field of an object of the program.
     */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The hub's widget of the given screen.
     */
    public static MenuList widget(int screen) {
        return ((MenuList[]) field(midlet.hub, "widgets"))[screen];
    }

    /**
     * Presses and releases a key (a Canvas key code, e.g. '5').
     */
    public static void key(int code) {
        BaseCanvas.instance.keyPressed(code);
        BaseCanvas.instance.keyReleased(code);
        settle();
    }

    /**
     * Fires the soft command with the given id.
     */
    public static void command(int id) {
        BaseCanvas.instance.queue(3, id);
        settle();
    }

    /**
     * Lets a few frames run.
     */
    public static void settle() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The first run of the online build: the tour, a new avatar with the given name, the map.
     */
    public static void makeAvatarOnFirstRun(String name) {
        waitForScreen(41);
        command(12);
        waitForScreen(80);
        fire();
        waitForScreen(16);
        command(10);
        waitForScreen(90);
        answerTextBox(name);
        fire();
        waitForScreen(1004);
        waitForScreen(42);
        command(12);
        waitForScreen(43);
        command(1);
        waitForScreen(1001);
    }

    /**
     * Goes to the map and opens the café menu from the café building.
     */
    public static void openCafeMenu() {
        openBuilding(3);
        waitForScreen(70);
    }

    public static void openBuilding(int building) {
        for (int i = 0; i < 50; i++) {
            waitForHub();
            int screen = midlet.hub.screenId;
            if (screen == 1001) {
                break;
            }
            // The tips dialog (8) is left with its command 14, the invite question (46) with no,
            // other screens (and the guests' view) with back; the intro tours run by themselves.
            if (screen < 1000 || screen == 1002) {
                command(screen == 8 ? 14 : screen == 46 ? 7 : 5);
            }
            settle();
        }
        // Down steps through buildings 0, 1 and 2, right through 0, 4 and 3.
        for (int i = 0; i < 6 && ((Integer) field(midlet.hub, "focusIndex")).intValue() != building; i++) {
            key(building == 1 || building == 2 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6);
        }
        fire();
    }

    /**
     * Waits until the running job's requests are done and the hub has a screen again.
     */
    public static void waitForHub() {
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub.nextScreen == -1
                        && midlet.hub.screenId >= 0
                        && !((Boolean) field(midlet.hub, "transitioning")).booleanValue();
            }
        }, 30000);
    }

    public static void waitForError() {
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_ONLINE && midlet.request != null
                        && midlet.request.finished && midlet.request.state >= 3;
            }
        }, 40000);
    }

    /**
     * Waits for the request's error, checks that its text holds part, and closes it, back on the
     * given screen.
     */
    public static void closeError(String part, int screen) {
        waitForError();
        String text = textOf(midlet.request.errorMenu, 0);
        assertTrue(text, text.indexOf(part) >= 0);
        command(1);
        waitForScreen(screen);
    }

    public static String textOf(MenuList menu, int slot) {
        Object row = ((Object[]) field(menu, "rows"))[slot];
        return (String) field(row, "text");
    }

    /**
     * Sends one request of another account through the program's own ServerRequest.
     */
    public static Hashtable call(String uid, int type, Hashtable params) throws Exception {
        ServerRequest request = new ServerRequest(type);
        assertEquals(0, request.connect());
        if (uid != null) {
            request.putParam("uid", uid);
        }
        java.util.Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            request.putParam(key, params.get(key));
        }
        request.run();
        assertEquals(0, request.state);
        return request.getResponse();
    }

    /**
     * Makes another phone's account with a fresh avatar of the given name (and its answers for the
     * guest quiz, when not null) and returns its id.
     */
    public static String newAvatarAccount(String name, String answers) throws Exception {
        String uid = (String) call(null, 0, new Hashtable()).get("uid");
        Hashtable avatar = new Hashtable();
        new PlayerProgress().writeTo(avatar, true);
        avatar.put("nm", name);
        if (answers != null) {
            avatar.put("ta", answers);
        }
        avatar.put("tal", new Vector());
        call(uid, 5, avatar);
        return uid;
    }

    /**
     * Moves the focus of the hub's widget to the row with the given value and chooses it.
     */
    public static void selectValue(int screen, int value) {
        MenuList menu = widget(screen);
        for (int i = 0; i < 20 && valueOf(menu, menu.selected) != value; i++) {
            key(Canvas.KEY_NUM8);
        }
        assertEquals(value, valueOf(menu, menu.selected));
        fire();
    }

    public static int valueOf(MenuList menu, int slot) {
        Object row = ((Object[]) field(menu, "rows"))[slot];
        return ((Integer) field(row, "value")).intValue();
    }

    public static void fire() {
        key(BaseCanvas.instance.getKeyCode(Canvas.FIRE));
    }

    /**
     * Types the text into the text box that is shown and confirms it.
     */
    public static void answerTextBox(String text) {
        waitFor(new Condition() {
            public boolean holds() {
                return Display.getDisplay(Emulator.midlet).getCurrent() instanceof TextBox;
            }
        }, 10000);
        TextBox box = (TextBox) Display.getDisplay(Emulator.midlet).getCurrent();
        box.setString(text);
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
            commands.setAccessible(true);
            Field listener = Displayable.class.getDeclaredField("listener");
            listener.setAccessible(true);
            Command ok = (Command) ((Vector) commands.invoke(box, new Object[0])).elementAt(0);
            ((CommandListener) listener.get(box)).commandAction(ok, box);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    public static String lastPin(String log) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(log));
        String line, last = null;
        while ((line = in.readLine()) != null) {
            last = line;
        }
        in.close();
        return last.split(" ")[1];
    }
}
