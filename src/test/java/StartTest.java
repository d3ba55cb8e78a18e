import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunLoadsTheHubAndReachesTheMainMenu() {
        DCCafeKakuro midlet = Emulator.start();
        // A first visit opens with the intro tour; its exit command leads to the main menu.
        Emulator.waitForScreen(41);
        assertFalse(DCCafeKakuro.profile.hasProfile());
        Emulator.command(13);
        Emulator.waitForScreen(74);
        MenuList menu = Emulator.widget(74);
        int first = menu.selected;
        Emulator.key('8');
        assertTrue(menu.selected != first);
        Emulator.key('2');
        assertEquals(first, menu.selected);
    }
}
