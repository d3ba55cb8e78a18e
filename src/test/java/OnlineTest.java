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

    @Test
    public void c_aSyncReportsThePointsAndLoadsTheCafe() {
        DCCafeKakuro.profile.addProgress(300);
        DCCafeKakuro.playedSeconds = 120;
        openCafeMenu();
        selectValue(70, 71);
        Emulator.waitForScreen(71);
        Emulator.command(29);
        waitForHub();
        assertEquals(300, DCCafeKakuro.profile.score);
        assertEquals(0, DCCafeKakuro.profile.accumulated);
        assertEquals(0, DCCafeKakuro.playedSeconds);
    }

    @Test
    public void d_leaderboardsListTheReportedPoints() {
        openBuilding(4);
        Emulator.waitForScreen(85);
        selectValue(85, 511);
        Emulator.waitForScreen(91);
        fire();
        Emulator.waitForScreen(92);
        MenuList table = Emulator.widget(92);
        assertTrue(textOf(table, 0).indexOf("Anna") >= 0);
        assertTrue(textOf(table, 0).indexOf("300") >= 0);
        Emulator.command(5);
        Emulator.waitForScreen(91);
        Emulator.command(5);
        Emulator.waitForScreen(85);
        assertTrue(DCCafeKakuro.items.size() > 0);
    }

    @Test
    public void e_aFriendJoinsAndTheGuestQuizBooksTheBonus() throws Exception {
        String friend = newAccount();
        Hashtable avatar = new Hashtable();
        new PlayerProgress().writeTo(avatar, true);
        avatar.put("nm", "Bob");
        avatar.put("ta", "11111111111111111111");
        avatar.put("tal", new Vector());
        call(friend, 5, avatar);
        Hashtable code = new Hashtable();
        code.put("cc", DCCafeKakuro.world.inviteCode);
        call(friend, 11, code);
        // The café info's update loads the new guest.
        openCafeMenu();
        selectValue(70, 71);
        Emulator.waitForScreen(71);
        Emulator.command(29);
        waitForHub();
        assertEquals("Bob", DCCafeKakuro.world.getPlayerName(1));
        openBuilding(1);
        Emulator.waitForScreen(1002);
        Emulator.key(Canvas.KEY_NUM6);
        fire();
        Emulator.waitForScreen(0);
        int before = DCCafeKakuro.profile.getTotalScore();
        Emulator.command(2);
        // Every question of the friend is guessed "1" (command 2), the friend's answer.
        while (true) {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    int screen = midlet.hub.screenId;
                    return midlet.hub.nextScreen == -1 && (screen == 5 || screen == 6 || screen == 3
                            || screen == 4 || screen == 2);
                }
            }, 20000);
            int screen = midlet.hub.screenId;
            if (screen == 2) {
                break;
            }
            Emulator.command(screen == 5 || screen == 6 ? 2 : 12);
            Thread.sleep(1700);
        }
        Emulator.command(1);
        Emulator.waitForScreen(1002);
        assertTrue(DCCafeKakuro.profile.getTotalScore() > before);
    }

    @Test
    public void f_errorsShowTheDialogAndTheHubGoesOn() throws Exception {
        // A café code the server does not know: its message is shown.
        openCafeMenu();
        selectValue(70, 504);
        Emulator.waitForScreen(69);
        selectValue(69, 89);
        Emulator.waitForScreen(89);
        answerTextBox("NOSUCH");
        selectValue(89, 504);
        waitForError();
        assertTrue(textOf(midlet.request.errorMenu, 0).indexOf("code") >= 0);
        Emulator.command(1);
        Emulator.waitForScreen(89);
        // A server that takes the call and never answers: a key press cancels the request.
        server.stop();
        java.net.ServerSocket silent = new java.net.ServerSocket(8765, 5, java.net.InetAddress.getByName("127.0.0.1"));
        selectValue(89, 504);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_ONLINE && midlet.request != null
                        && midlet.request.state == 2;
            }
        }, 10000);
        Emulator.key(Canvas.KEY_NUM1);
        waitForError();
        assertEquals(9, midlet.request.state);
        Emulator.command(1);
        Emulator.waitForScreen(89);
        // No server at all: the connection error.
        silent.close();
        selectValue(89, 504);
        waitForError();
        Emulator.command(1);
        Emulator.waitForScreen(89);
    }

    /**
     * Goes to the map and opens the café menu from the café building.
     */
    private static void openCafeMenu() {
        openBuilding(3);
        Emulator.waitForScreen(70);
    }

    private static void openBuilding(int building) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub.nextScreen == -1
                        && midlet.hub.screenId >= 0;
            }
        }, 20000);
        if (midlet.hub.screenId != 1001) {
            // The tips dialog (8) is left with its command 14, other screens with back.
            Emulator.command(midlet.hub.screenId == 8 ? 14 : 5);
            Emulator.waitForScreen(1001);
        }
        // Down steps through buildings 0, 1 and 2, right through 0, 4 and 3.
        for (int i = 0; i < 6 && ((Integer) Emulator.field(midlet.hub, "focusIndex")).intValue() != building; i++) {
            Emulator.key(building == 1 || building == 2 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM6);
        }
        fire();
    }

    /**
     * Waits until the running job's requests are done and the hub has a screen again.
     */
    private static void waitForHub() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_HUB && midlet.hub.nextScreen == -1
                        && midlet.hub.screenId >= 0;
            }
        }, 30000);
    }

    private static void waitForError() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_ONLINE && midlet.request != null
                        && midlet.request.finished && midlet.request.state >= 3;
            }
        }, 40000);
    }

    private static String textOf(MenuList menu, int slot) {
        Object row = ((Object[]) Emulator.field(menu, "rows"))[slot];
        return (String) Emulator.field(row, "text");
    }

    /**
     * Sends one request of another account through the program's own ServerRequest.
     */
    private static Hashtable call(String uid, int type, Hashtable params) throws Exception {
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

    private static String newAccount() throws Exception {
        return (String) call(null, 0, new Hashtable()).get("uid");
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
