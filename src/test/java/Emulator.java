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
        return start("DCCafeKakuro.jad");
    }

    /**
     * Starts the MIDlet with the application properties of the given JAD file.
     */
    public static DCCafeKakuro start(String jad) {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                    "--propertiesjad", jad, "--appclassloader", "system", "--impl", "SmsStandIn", "DCCafeKakuro"});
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

    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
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
        BaseCanvas.instance.queue(0, code);
        BaseCanvas.instance.queue(1, code);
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
}
