import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMS invites from the hub: SmsSender's screens and phone form, sending through the sms://
 * stand-in of stubs/ (Emulator starts MicroEmulator with "--impl SmsStandIn", as the start
 * command does; the stand-in records each message in the file named by sms.outbox).
 */
public class SmsTest {
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("sms-outbox", ".log");
        System.setProperty("sms.outbox", outbox.getPath());
        Emulator.start();
    }

    @Test
    public void cafeInviteSendsItsCodeToTheTypedNumber() throws Exception {
        DCCafeKakuro.world.inviteCode = "K7Q2";
        // The welcome tour of a first online visit ends on the invite question (46).
        goTo(1005);
        Emulator.waitForScreen(46);
        Emulator.command(2);
        waitShown(Resources.formatText(Resources.getText(321), new String[]{"K7Q2"}));
        Emulator.command(1);
        ((TextField) form().get(0)).setString("5550123");
        press(Resources.getText(89));
        waitShown(Resources.getText(102));
        assertTrue(read().endsWith("\tsms://5550123\t"
                + Resources.formatText(Resources.getText(347), new String[]{"K7Q2"}) + "\n"));
        Emulator.command(1);
        Emulator.waitForScreen(1001);
    }

    @Test
    public void emptyNumberCancelAndFailedSend() throws Exception {
        String before = read();
        // Back on the invite menu returns to the main menu.
        openInviteFromMainMenu();
        Emulator.command(5);
        Emulator.waitForScreen(74);

        // An empty number: the invalid-number screen, then the form again; its cancel leaves.
        openInviteFromMainMenu();
        Emulator.command(1);
        Form first = form();
        press(Resources.getText(89));
        waitShown(Resources.getText(103));
        Emulator.command(1);
        assertTrue(form() != first);
        press(Resources.getText(81));
        Emulator.waitForScreen(74);

        // A message the network part cannot take: the error screen, then the main menu.
        System.setProperty("sms.outbox", outbox.getParent());
        try {
            openInviteFromMainMenu();
            Emulator.command(1);
            ((TextField) form().get(0)).setString("5550123");
            press(Resources.getText(89));
            waitShown(Resources.getText(104));
        } finally {
            System.setProperty("sms.outbox", outbox.getPath());
        }
        Emulator.command(1);
        Emulator.waitForScreen(74);
        assertEquals(before, read());
    }

    /**
     * Main menu, its "Tell a friend" row (value 502), and the invite menu with the game's text.
     */
    private static void openInviteFromMainMenu() throws Exception {
        goTo(74);
        Emulator.waitForScreen(74);
        MenuList menu = Emulator.widget(74);
        while (((Integer) get(((Object[]) get(menu, "rows"))[menu.selected], "value")).intValue() != 502) {
            Emulator.key('8');
        }
        Emulator.key('5');
        waitShown(Resources.getText(98));
    }

    private static void goTo(int screen) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.midlet.part == DCCafeKakuro.PART_HUB && Emulator.midlet.hub.nextScreen == -1;
            }
        }, 20000);
        synchronized (BaseCanvas.instance) {
            Emulator.midlet.hub.nextScreen = screen;
        }
    }

    /**
     * Waits until SmsSender shows the screen with the given text.
     */
    private static void waitShown(final String text) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                Object screen = get(null, "currentScreen");
                return screen != null && text.equals(get(((Object[]) get(screen, "rows"))[0], "text"));
            }
        }, 5000);
    }

    /**
     * The phone form once it is the current screen.
     */
    private static Form form() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Display.getDisplay(Emulator.midlet).getCurrent() instanceof Form;
            }
        }, 5000);
        return (Form) Display.getDisplay(Emulator.midlet).getCurrent();
    }

    /**
     * Fires the form's command with the given label, as the phone does for a soft key.
     */
    private static void press(String label) throws Exception {
        Form form = form();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(form)).commandAction(command, form);
                Emulator.settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * A field of owner, or with owner null a static field of SmsSender.
     */
    private static Object get(Object owner, String name) {
        try {
            Field field = (owner == null ? SmsSender.class : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read() throws Exception {
        return new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
    }
}
