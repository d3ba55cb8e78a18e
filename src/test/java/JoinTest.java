import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new phone tries a friend's café code (76, 77, code 6), goes online and joins the friend's café
 * (89, code 9); its starts are counted towards the account prompt (102).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JoinTest {
    @Test
    public void aFriendsCafeCodeJoinsThatCafe() throws Exception {
        GameServer.start(8765);
        Emulator.start();
        String friend = Emulator.newAvatarAccount("Eve", null);
        String code = (String) Emulator.call(friend, 10, new Hashtable()).get("cc");

        Emulator.makeAvatarOnFirstRun("Finn");
        Emulator.openBuilding(3);
        Emulator.waitForScreen(76);
        Emulator.command(2);
        Emulator.waitForScreen(77);
        // A code no café has: its error, and the avatar made on the way stays.
        Emulator.answerTextBox("WXYZ");
        Emulator.selectValue(77, 504);
        Emulator.closeError("WXYZ", 77);
        assertTrue(DCCafeKakuro.profile.hasProfile());
        assertEquals("Finn", DCCafeKakuro.profile.name);
        // Going online then makes a café of one's own: the failed code is not sent again.
        Emulator.answerTextBox("");
        Emulator.openBuilding(3);
        Emulator.waitForScreen(44);
        Emulator.command(12);
        Emulator.waitForScreen(40);
        Emulator.command(2);
        Emulator.waitForHub();
        assertEquals("Finn", DCCafeKakuro.world.ownerName);
        // The friend's code typed in the café menu joins that café.
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 504);
        Emulator.waitForScreen(69);
        Emulator.selectValue(69, 89);
        Emulator.waitForScreen(89);
        Emulator.answerTextBox(code);
        Emulator.selectValue(89, 504);
        Emulator.waitForHub();
        assertEquals(code, DCCafeKakuro.world.inviteCode);
        assertEquals("Eve", DCCafeKakuro.world.ownerName);
        assertEquals("Finn", DCCafeKakuro.world.getPlayerName(0));
        assertEquals("Eve", DCCafeKakuro.world.getPlayerName(1));
    }

    @Test
    public void bTheFifthConnectedStartAsksOnceForThePhoneNumber() {
        // The start that joined the café is the first connected one.
        for (int start = 1; start <= 6; start++) {
            if (start > 1) {
                Emulator.restart();
            }
            if (start == 5) {
                // The map asks when it first shows, after the tips when they come.
                Emulator.waitForHub();
                if (Emulator.midlet.hub.screenId == 8) {
                    Emulator.command(14);
                }
                Emulator.waitForScreen(102);
                Emulator.command(7);
                Emulator.waitForScreen(103);
                Emulator.command(1);
            } else {
                Emulator.openBuilding(3);
                Emulator.waitForScreen(70);
            }
        }
    }
}
