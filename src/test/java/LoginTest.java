import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Logging in on a new phone to an account made elsewhere (a wrong PIN first), and opening the
 * session again.
 */
public class LoginTest {
    private static final String PIN_LOG = "target/login-test-pins.log";

    @Test
    public void aKnownAccountLogsInAndOpensItsSessionAgain() throws Exception {
        new java.io.File(PIN_LOG).delete();
        System.setProperty("gameserver.log", PIN_LOG);
        GameServer.start(8765);
        Emulator.start();
        // The account of another phone, with its avatar, café and validated number.
        String uid = Emulator.newAvatarAccount("Cara", null);
        Emulator.call(uid, 10, new Hashtable());
        Hashtable phone = new Hashtable();
        phone.put("ph", "+15550000");
        Emulator.call(uid, 2, phone);
        Hashtable pin = new Hashtable();
        pin.put("pin", Emulator.lastPin(PIN_LOG));
        Emulator.call(uid, 17, pin);

        Emulator.waitForScreen(41);
        Emulator.command(12);
        Emulator.waitForScreen(80);
        Emulator.selectValue(80, 83);
        Emulator.waitForScreen(83);
        Emulator.answerTextBox("Cara");
        Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        Emulator.fire();
        // A wrong PIN: the server's message, and no account on the phone.
        Emulator.answerTextBox("0000");
        Emulator.selectValue(83, 509);
        Emulator.closeError("PIN", 83);
        assertEquals("", DCCafeKakuro.getAccountId());
        Emulator.answerTextBox("Cara");
        Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        Emulator.fire();
        Emulator.answerTextBox(Emulator.lastPin(PIN_LOG));
        Emulator.selectValue(83, 509);
        Emulator.waitForHub();
        assertEquals(uid, DCCafeKakuro.getAccountId());
        assertEquals(3, DCCafeKakuro.getAccountStatus());
        assertEquals("Cara", DCCafeKakuro.profile.name);
        assertTrue(DCCafeKakuro.world.isConnected());

        // After a restart the first online action opens the session again (101, code 22).
        DCCafeKakuro.needsLogin = true;
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 504);
        Emulator.waitForScreen(101);
        Emulator.command(1);
        Emulator.waitForScreen(70);
        assertFalse(DCCafeKakuro.needsLogin);
    }
}
