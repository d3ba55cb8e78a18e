import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new phone joins a friend's café with its code (76, 77, code 6), and its starts are counted
 * towards the account prompt (102).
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
        // A code no café has: the error, and the avatar made on the way stays.
        Emulator.answerTextBox("WXYZ");
        Emulator.selectValue(77, 504);
        Emulator.waitForError();
        Emulator.command(1);
        Emulator.waitForScreen(77);
        assertTrue(DCCafeKakuro.profile.hasProfile());
        assertEquals("Finn", DCCafeKakuro.profile.name);
        Emulator.answerTextBox(code);
        Emulator.selectValue(77, 504);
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
