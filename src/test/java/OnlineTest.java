/*
 * JUnit runs these tests in name order against one GameServer and one emulated MIDlet, both
 * started once. Each test builds on the ones before it: a_ makes the account Anna, b_ validates
 * it, c_ and d_ report and rank her points, and e_ adds the friend Bob, whose uid e_b reuses. f_
 * stops the server, so it has to sort last. Screens are driven by numeric screen ids, row values
 * and command numbers, and the asserts read DCCafeKakuro's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs against the game server's stand-in, one account going through them in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Deleted before the server starts, so lastPin only finds PINs texted during this class.
     */
    private static final String PIN_LOG = "target/online-test-pins.log";
    /**
     * Kept so that f_ can stop the server and take over port 8765.
     */
    private static GameServer server;
    /**
     * Static so that the anonymous wait conditions in e_ and f_ can read it.
     */
    private static DCCafeKakuro midlet;
    /**
     * Bob's uid, set in e_a and used in e_b to fetch the café news as him.
     */
    private static String friend;

    @BeforeClass
    public static void start() throws Exception {
        new java.io.File(PIN_LOG).delete();
        System.setProperty("gameserver.log", PIN_LOG);
        server = GameServer.start(8765);
        midlet = Emulator.start();
    }

    @Test
    public void a_goingOnlineMakesTheAccountTheAvatarAndTheCafe() {
        Emulator.makeAvatarOnFirstRun("Anna");
        // Before any café, the café building asks once for a friend's café code; without one it
        // offers going online.
        Emulator.openBuilding(3);
        Emulator.waitForScreen(76);
        Emulator.command(7);
        Emulator.waitForScreen(40);
        Emulator.command(7);
        // After a new start, going online from the leaderboards: the café building then opens
        // the café menu.
        Emulator.restart();
        Emulator.openBuilding(4);
        Emulator.waitForScreen(85);
        // Anna is not yet online here, so the leaderboards row leads to screen 39, whose command 2
        // goes online; in d_, once she is online, the same row opens the board list 91 directly.
        Emulator.selectValue(85, 511);
        Emulator.waitForScreen(39);
        Emulator.command(2);
        Emulator.waitForScreen(46);
        assertTrue(DCCafeKakuro.getAccountId().length() > 0);
        assertTrue(DCCafeKakuro.world.isConnected());
        assertEquals("Anna", DCCafeKakuro.world.ownerName);
        assertEquals("Anna", DCCafeKakuro.profile.name);
        Emulator.openCafeMenu();
    }

    @Test
    public void b_thePhoneNumberAndThePinValidateTheAccount() throws Exception {
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 513);
        Emulator.waitForScreen(82);
        Emulator.command(12);
        Emulator.waitForScreen(97);
        Emulator.selectValue(97, 93);
        Emulator.waitForScreen(93);
        Emulator.answerTextBox("+15551234");
        Emulator.selectValue(93, 510);
        Emulator.waitForScreen(94);
        // The server sends 2 once it has taken the phone number and texted a PIN, and 3 after a
        // right PIN.
        assertEquals(2, DCCafeKakuro.getAccountStatus());
        Emulator.command(1);
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 513);
        Emulator.waitForScreen(82);
        Emulator.command(12);
        Emulator.waitForScreen(97);
        Emulator.selectValue(97, 96);
        Emulator.waitForScreen(96);
        // A wrong PIN: the server's message, and the account stays unvalidated.
        Emulator.answerTextBox("0000");
        // The server's PINs run from 1000 to 9999, so "0000" can never match; the refusal leaves
        // the texted PIN in place for lastPin to read back.
        Emulator.selectValue(96, 514);
        Emulator.closeError("PIN", 96);
        assertEquals(2, DCCafeKakuro.getAccountStatus());
        Emulator.answerTextBox(Emulator.lastPin(PIN_LOG));
        Emulator.selectValue(96, 514);
        Emulator.waitForScreen(95);
        assertEquals(3, DCCafeKakuro.getAccountStatus());
        Emulator.command(1);
    }

    @Test
    public void c_aSyncReportsThePointsAndLoadsTheCafe() {
        // The 300 points and 120 seconds stay pending until the sync; the server adds them to a
        // zero total, so the returned score is exactly 300 and the pending values are cleared.
        DCCafeKakuro.profile.addProgress(300);
        DCCafeKakuro.playedSeconds = 120;
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 71);
        Emulator.waitForScreen(71);
        Emulator.command(29);
        Emulator.waitForHub();
        assertEquals(300, DCCafeKakuro.profile.score);
        assertEquals(0, DCCafeKakuro.profile.accumulated);
        assertEquals(0, DCCafeKakuro.playedSeconds);
    }

    @Test
    public void d_leaderboardsListTheReportedPoints() {
        Emulator.openBuilding(4);
        Emulator.waitForScreen(85);
        Emulator.selectValue(85, 511);
        Emulator.waitForScreen(91);
        Emulator.fire();
        Emulator.waitForScreen(92);
        MenuList table = Emulator.widget(92);
        // Anna is the only account with an avatar at this point, so the board puts her at row 0
        // with her 300 points.
        assertTrue(Emulator.textOf(table, 0).indexOf("Anna") >= 0);
        assertTrue(Emulator.textOf(table, 0).indexOf("300") >= 0);
        Emulator.command(5);
        Emulator.waitForScreen(91);
        Emulator.command(5);
        Emulator.waitForScreen(85);
        assertTrue(DCCafeKakuro.items.size() > 0);
    }

    @Test
    public void e_aFriendJoinsAndTheGuestQuizBooksTheBonus() throws Exception {
        // Bob joins Anna's café with the invite code the client holds, so the next café update
        // counts him as a new guest.
        friend = Emulator.newAvatarAccount("Bob", "11111111111111111111");
        Hashtable code = new Hashtable();
        code.put("cc", DCCafeKakuro.world.inviteCode);
        Emulator.call(friend, 11, code);
        // The café info's update loads the new guest.
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 71);
        Emulator.waitForScreen(71);
        Emulator.command(29);
        Emulator.waitForHub();
        // The server lists the asking account first, so Anna is player 0 and the new guest is
        // player 1.
        assertEquals("Bob", DCCafeKakuro.world.getPlayerName(1));
        Emulator.openBuilding(1);
        Emulator.waitForScreen(1002);
        Emulator.key(Canvas.KEY_NUM6);
        Emulator.fire();
        Emulator.waitForScreen(0);
        int before = DCCafeKakuro.profile.getTotalScore();
        Emulator.command(2);
        // The first question is guessed wrong: "2" (command 7) where the friend's answer is "1",
        // else "1" (command 2); the others right. After a guess, screen 3 tells it right, 4 wrong.
        int right = 0, first = 0, last = 0;
        // Each pass waits until the hub has no pending screen, is on a quiz screen (5 question, 6,
        // 3 right, 4 wrong, 2 end) and has its timerTicks field below zero; it then acts once and
        // pauses for 1700 ms.
        while (true) {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    int screen = midlet.hub.screenId;
                    return midlet.hub.nextScreen == -1 && (screen == 5 || screen == 6 || screen == 3
                            || screen == 4 || screen == 2)
                            && ((Integer) Emulator.field(midlet.hub, "timerTicks")).intValue() < 0;
                }
            }, 20000);
            int screen = midlet.hub.screenId;
            if (screen == 2) {
                break;
            }
            // A verdict counts only when it is seen right after a question, so a verdict screen
            // still showing on the next pass is not counted twice; first keeps the screen of the
            // first verdict.
            if (last == 5 && (screen == 3 || screen == 4)) {
                right += screen == 3 ? 1 : 0;
                first = first == 0 ? screen : first;
            }
            // The test guesses wrong only until the first verdict is recorded, and not when the
            // previous pass already acted on a question.
            boolean wrong = first == 0 && last != 5;
            // Worked cases: friend's answer 1 with wrong true gives command 7 ("2"); answer 1 with
            // wrong false gives 2 ("1"); any other answer gives 2 when wrong and 7 when not.
            // Screen 6 takes command 2, and verdict screens take 12.
            Emulator.command(screen == 5 ? ((answer() == 1) == wrong ? 7 : 2) : screen == 6 ? 2 : 12);
            last = screen;
            Thread.sleep(1700);
        }
        assertEquals(4, first);
        // The end screen's first row holds the count of right answers, with a space on each side.
        assertTrue(Emulator.textOf(Emulator.widget(2), 0).indexOf(" " + right + " ") >= 0);
        Emulator.command(1);
        Emulator.waitForScreen(1002);
        // Each right answer books 25 points, so 3 right gives before + 75.
        assertEquals(before + 25 * right, DCCafeKakuro.profile.getTotalScore());
    }

    /** The friend's answer to the question on screen. */
    private static int answer() {
        // The hub's private selectedIndex picks the friend and lastIndex picks the question; the
        // friend's counter at that index is the answer the guess is compared with.
        int player = ((Integer) Emulator.field(midlet.hub, "selectedIndex")).intValue();
        return DCCafeKakuro.world.getPlayer(player)
                .getCounter(((Integer) Emulator.field(midlet.hub, "lastIndex")).intValue());
    }

    @Test
    public void e_bTheCafeMenuPostsAndServes() throws Exception {
        // A message to the café reaches the other members as news.
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 68);
        Emulator.waitForScreen(68);
        Emulator.answerTextBox("Hello all");
        Emulator.selectValue(68, 503);
        Emulator.waitForScreen(70);
        // The server gives an account the latest message posted by someone else since its last
        // café fetch, so Bob sees Anna's text.
        assertEquals("Hello all", Emulator.call(friend, 6, new Hashtable()).get("nws"));
        // Hot chocolate puts a cup on one of the café's tables.
        Emulator.selectValue(70, 504);
        Emulator.waitForScreen(69);
        Emulator.selectValue(69, 505);
        Emulator.waitForScreen(1001);
        int cups = 0;
        for (int i = 0; i < DCCafeKakuro.world.tileFlags.length; i++) {
            cups += DCCafeKakuro.world.tileFlags[i];
        }
        // The server flags one free table per hot chocolate, and this is the café's first one, so
        // the flags sum to 1.
        assertEquals(1, cups);
    }

    @Test
    public void f_errorsShowTheDialogAndTheHubGoesOn() throws Exception {
        // A café code the server does not know: its message is shown.
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 504);
        Emulator.waitForScreen(69);
        Emulator.selectValue(69, 89);
        Emulator.waitForScreen(89);
        Emulator.answerTextBox("NOSUCH");
        Emulator.selectValue(89, 504);
        Emulator.closeError("code", 89);
        Emulator.answerTextBox("NOSUCH");
        // A server that takes the call and never answers: a key press cancels the request.
        server.stop();
        // Bound only after the server has stopped and freed the port. With a backlog of 5 the
        // system accepts the client's connection, but nothing ever reads or answers it.
        java.net.ServerSocket silent = new java.net.ServerSocket(8765, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Emulator.selectValue(89, 504);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits for request state 2 in the online part before the key press; after the
                // press the request is left in state 9.
                return midlet.part == DCCafeKakuro.PART_ONLINE && midlet.request != null
                        && midlet.request.state == 2;
            }
        }, 10000);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.waitForError();
        assertEquals(9, midlet.request.state);
        Emulator.command(1);
        Emulator.waitForScreen(89);
        Emulator.answerTextBox("NOSUCH");
        // No server at all: the connection error; the hub goes on with the café as it was.
        silent.close();
        String cafe = DCCafeKakuro.world.inviteCode;
        Emulator.selectValue(89, 504);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.request != null && midlet.request.worker != null;
            }
        }, 10000);
        // Taken while the request is running, so its connection field can be checked once the
        // error is shown.
        HttpExchange exchange = midlet.request.worker;
        Emulator.waitForError();
        // The failed exchange has closed its connection.
        assertNull(exchange.connection);
        // Text 326 is the connection error message.
        Emulator.closeError(Resources.getText(326), 89);
        Emulator.answerTextBox("");
        Emulator.command(5);
        Emulator.waitForScreen(69);
        assertEquals(cafe, DCCafeKakuro.world.inviteCode);
    }

}
