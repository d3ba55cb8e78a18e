import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/**
 * A new phone joins a friend's café with its code (76, 77, code 6).
 */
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
        Emulator.answerTextBox(code);
        Emulator.selectValue(77, 504);
        Emulator.waitForHub();
        assertEquals(code, DCCafeKakuro.world.inviteCode);
        assertEquals("Eve", DCCafeKakuro.world.ownerName);
        assertEquals("Finn", DCCafeKakuro.world.getPlayerName(0));
        assertEquals("Eve", DCCafeKakuro.world.getPlayerName(1));
    }
}
