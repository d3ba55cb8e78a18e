import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs against the game server's stand-in, one account going through them in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static final String PIN_LOG = "target/online-test-pins.log";
    private static GameServer server;
    private static DCCafeKakuro midlet;

    @BeforeClass
    public static void start() throws Exception {
        new java.io.File(PIN_LOG).delete();
        System.setProperty("gameserver.log", PIN_LOG);
        server = GameServer.start(8765);
        String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("DCCafeKakuro.jad")), "UTF-8");
        java.nio.file.Files.write(java.nio.file.Paths.get("target/online.jad"),
                jad.replace("Online: false", "Online: true").getBytes("UTF-8"));
        midlet = Emulator.start("target/online.jad");
    }

    @Test
    public void a_goingOnlineMakesTheAccountTheAvatarAndTheCafe() {
        Emulator.waitForScreen(41);
        Emulator.command(12);
        Emulator.waitForScreen(80);
        fire();
        Emulator.waitForScreen(16);
        Emulator.command(10);
        Emulator.waitForScreen(90);
        answerTextBox("Anna");
        fire();
        Emulator.waitForScreen(1004);
        Emulator.waitForScreen(42);
        Emulator.command(12);
        Emulator.waitForScreen(43);
        Emulator.command(1);
        Emulator.waitForScreen(1001);
        // The café building offers going online.
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.key(Canvas.KEY_NUM6);
        fire();
        Emulator.waitForScreen(70);
        fire();
        Emulator.waitForScreen(40);
        Emulator.command(2);
        Emulator.waitForScreen(46);
        assertTrue(DCCafeKakuro.getAccountId().length() > 0);
        assertTrue(DCCafeKakuro.world.isConnected());
        assertEquals("Anna", DCCafeKakuro.world.ownerName);
        assertEquals("Anna", DCCafeKakuro.profile.name);
        Emulator.command(7);
        Emulator.waitForScreen(1001);
    }

    @Test
    public void b_thePhoneNumberAndThePinValidateTheAccount() throws Exception {
        openCafeMenu();
        selectValue(70, 513);
        Emulator.waitForScreen(82);
        Emulator.command(12);
        Emulator.waitForScreen(97);
        selectValue(97, 93);
        Emulator.waitForScreen(93);
        answerTextBox("+15551234");
        selectValue(93, 510);
        Emulator.waitForScreen(94);
        assertEquals(2, DCCafeKakuro.getAccountStatus());
        Emulator.command(1);
        openCafeMenu();
        selectValue(70, 513);
        Emulator.waitForScreen(82);
        Emulator.command(12);
        Emulator.waitForScreen(97);
        selectValue(97, 96);
        Emulator.waitForScreen(96);
        answerTextBox(lastPin());
        selectValue(96, 514);
        Emulator.waitForScreen(95);
        assertEquals(3, DCCafeKakuro.getAccountStatus());
        Emulator.command(1);
    }

    /**
     * Goes to the map and opens the café menu from the café building.
     */
    private static void openCafeMenu() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub.nextScreen == -1
                        && (midlet.hub.screenId == 1001 || midlet.hub.screenId == 70);
            }
        }, 20000);
        if (midlet.hub.screenId == 1001) {
            while (((Integer) Emulator.field(midlet.hub, "focusIndex")).intValue() != 3) {
                Emulator.key(Canvas.KEY_NUM6);
            }
            fire();
        }
        Emulator.waitForScreen(70);
    }

    /**
     * Moves the focus of the hub's widget to the row with the given value and chooses it.
     */
    private static void selectValue(int screen, int value) {
        MenuList menu = Emulator.widget(screen);
        for (int i = 0; i < 20 && valueOf(menu, menu.selected) != value; i++) {
            Emulator.key(Canvas.KEY_NUM8);
        }
        assertEquals(value, valueOf(menu, menu.selected));
        fire();
    }

    private static int valueOf(MenuList menu, int slot) {
        Object row = ((Object[]) Emulator.field(menu, "rows"))[slot];
        return ((Integer) Emulator.field(row, "value")).intValue();
    }

    private static void fire() {
        Emulator.key(BaseCanvas.instance.getKeyCode(Canvas.FIRE));
    }

    /**
     * Types the text into the text box that is shown and confirms it.
     */
    private static void answerTextBox(String text) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() instanceof TextBox;
            }
        }, 10000);
        TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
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
        Emulator.settle();
    }

    private static String lastPin() throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(PIN_LOG));
        String line, last = null;
        while ((line = in.readLine()) != null) {
            last = line;
        }
        in.close();
        return last.split(" ")[1];
    }
}
