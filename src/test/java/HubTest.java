import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The café hub as the README starts it (the shipped DCCafeKakuro.jad has Online: true) with no
 * game server running, driven through the MIDlet's canvas: every request fails with the error
 * dialog. The methods share one MIDlet and run in name order, each starting where the one before
 * left the hub: on the building view.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
    private static DCCafeKakuro midlet;

    @Test
    public void t1FirstRunTourAvatarNameThenARestartGreetsTheKnownPlayer() {
        midlet = Emulator.start();
        Emulator.waitForScreen(1003);
        Emulator.key('5');
        Emulator.waitForScreen(41);
        soft(41, 0);
        Emulator.waitForScreen(80);
        Emulator.selectValue(80, 16);
        Emulator.waitForScreen(16);
        assertFalse(DCCafeKakuro.profile.hasProfile());
        Emulator.key('6');
        Emulator.key('8');
        Emulator.key('6');
        soft(16, 1);
        Emulator.waitForScreen(90);
        // A name shorter than three characters is not taken: fire does nothing, key 5 edits it.
        Emulator.answerTextBox("Al");
        Emulator.fire();
        assertEquals(90, midlet.hub.screenId);
        assertFalse(DCCafeKakuro.profile.hasProfile());
        Emulator.key('5');
        Emulator.answerTextBox("Anna");
        Emulator.fire();
        Emulator.waitForScreen(1004);
        PlayerProgress avatar = DCCafeKakuro.profile;
        assertTrue(avatar.hasProfile());
        assertEquals("Anna", avatar.name);
        assertEquals(1, avatar.type);
        assertEquals(1, avatar.variant);
        // The avatar sits on the first chair, where the map draws it.
        assertEquals(DCCafeKakuro.world.getPlayerX(0), DCCafeKakuro.world.tiles[avatar.tileIndex][1]);
        Emulator.waitForScreen(42);
        soft(42, 0);
        Emulator.waitForScreen(43);
        soft(43, 0);
        Emulator.waitForScreen(1001);
        assertEquals(ClipSet.currentDay(), avatar.lastDay);

        // The avatar and café were saved (code 20, no café yet: no request): a restart shows no
        // tour, and a player away for three days is greeted.
        restart();
        assertNotSame(avatar, DCCafeKakuro.profile);
        assertEquals("Anna", DCCafeKakuro.profile.name);
        assertEquals(1, DCCafeKakuro.profile.type);
        assertEquals(1, DCCafeKakuro.profile.variant);
        synchronized (BaseCanvas.instance) {
            DCCafeKakuro.profile.lastDay -= 3;
            DCCafeKakuro.world.save();
        }
        restart();
        assertEquals(67, midlet.hub.screenId);
        assertEquals(ClipSet.currentDay(), DCCafeKakuro.profile.lastDay);
        soft(67, 0);
        Emulator.waitForScreen(1001);
    }

    @Test
    public void t2KeysPanBetweenTheBuildingsAndOpenThemGoingOnlineFails() {
        int[] keys = {'8', '8', '4', '4', '6', '6', '2'};
        int[] focus = {1, 2, 3, 4, 3, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
            assertEquals(focus[i], hub("focusIndex"));
            assertEquals(GameBase.intToFixed(DCCafeKakuro.world.getBuildingX(focus[i])), hub("targetX"));
            assertEquals(GameBase.intToFixed(DCCafeKakuro.world.getBuildingY(focus[i])), hub("targetY"));
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hub("animProgress") == 1024 && hub("camX") == hub("targetX");
            }
        }, 5000);

        Emulator.key('5');
        Emulator.waitForScreen(11);
        soft(11, 1);
        Emulator.waitForScreen(1001);
        // Wardrobe left through the avatar view, which ends on building 0.
        assertEquals(0, hub("focusIndex"));
        // Guests without a café: the offline guests' screen.
        Emulator.key('8');
        Emulator.key('5');
        Emulator.waitForScreen(21);
        soft(21, 1);
        Emulator.waitForScreen(1001);
        Emulator.key('6');
        Emulator.key('5');
        Emulator.waitForScreen(85);
        Emulator.selectValue(85, 86);
        Emulator.waitForScreen(86);
        Emulator.selectValue(86, 47);
        Emulator.waitForScreen(47);
        soft(47, 1);
        Emulator.waitForScreen(86);
        soft(86, 1);
        Emulator.waitForScreen(85);
        soft(85, 1);
        Emulator.waitForScreen(1001);
        Emulator.openBuilding(0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == DCCafeKakuro.PART_GAME;
            }
        }, 5000);
        Emulator.command(13);
        Emulator.waitForScreen(1001);

        // The café first asks for a friend's café code; without one, going online (code 6)
        // makes the account first: with no server the error dialog shows, and its OK goes back
        // to the question.
        Emulator.openBuilding(3);
        Emulator.waitForScreen(76);
        soft(76, 1);
        Emulator.waitForScreen(40);
        soft(40, 0);
        Emulator.waitForError();
        assertEquals(0, midlet.request.requestType);
        Emulator.closeError(Resources.getText(326), 40);
        assertFalse(DCCafeKakuro.world.isConnected());
        assertEquals("", DCCafeKakuro.getAccountId());
        soft(40, 1);
        Emulator.waitForScreen(1001);
        // Still no café: the café building asks to go online.
        Emulator.fire();
        Emulator.waitForScreen(44);
        soft(44, 1);
        Emulator.waitForScreen(1001);
    }

    @Test
    public void t3WardrobeGroupsLocksNewMarksAndWearing() throws Exception {
        Emulator.openBuilding(2);
        Emulator.waitForScreen(11);
        Emulator.key('6');
        Emulator.waitForScreen(12);
        Emulator.key('6');
        Emulator.waitForScreen(13);
        // Row 6 of the table (the second top) is locked until points unlock it.
        MenuList tops = Emulator.widget(13);
        Emulator.selectValue(13, 6);
        Emulator.waitForScreen(104);
        soft(104, 1);
        Emulator.waitForScreen(13);
        assertEquals(2, tops.selected);
        Emulator.key('4');
        Emulator.waitForScreen(12);
        soft(12, 1);
        Emulator.waitForScreen(1001);

        // Won puzzles' points, booked by the MIDlet, unlock the row (315 points) and mark it new.
        for (int won = 0; won < 6 && DCCafeKakuro.profile.getPrevIndex() < 6; won++) {
            Emulator.openBuilding(0);
            KakuroTest.winPuzzle();
        }
        Emulator.openBuilding(2);
        Emulator.waitForScreen(11);
        Emulator.key('4');
        Emulator.waitForScreen(15);
        Emulator.key('4');
        Emulator.waitForScreen(14);
        Emulator.key('4');
        Emulator.waitForScreen(13);
        Sprite[] sprites = DCCafeKakuro.profile.images;
        assertSame(sprites[242], icon(Emulator.widget(13), 2));
        // Leaving the group clears its new marks.
        Emulator.key('6');
        Emulator.waitForScreen(14);
        assertFalse(PlayerProgress.isBitSet(6));
        assertNull(icon(Emulator.widget(13), 2));
        Emulator.key('4');
        Emulator.waitForScreen(13);
        Emulator.selectValue(13, 6);
        Emulator.settle();
        assertEquals(6, DCCafeKakuro.profile.getSlot(2));
        assertSame(sprites[240], icon(Emulator.widget(13), 2));
        assertNull(icon(Emulator.widget(13), 1));
        // Leaving with a changed look saves the avatar (code 20).
        soft(13, 1);
        Emulator.waitForScreen(1001);
        Level saved = new Level();
        saved.load();
        assertEquals(6, saved.getPlayer(0).getSlot(2));
    }

    @Test
    public void t4OptionsVolumeInputModeLanguageAndBack() {
        Emulator.command(13);
        Emulator.waitForScreen(74);
        Emulator.selectValue(74, 78);
        Emulator.waitForScreen(78);
        Emulator.key('4');
        assertEquals(4, staticInt(Resources.class, "musicVolume"));
        assertEquals(65559, staticInt(Resources.class, "soundId"));

        int mode = Bits.inputMode;
        Emulator.selectValue(78, 16);
        assertEquals(1 - mode, Bits.inputMode);

        MenuList options = Emulator.widget(78);
        Emulator.selectValue(78, 79);
        Emulator.waitForScreen(79);
        Emulator.key('8');
        Emulator.key('5');
        Emulator.waitForScreen(78);
        assertNotSame(options, Emulator.widget(78));
        assertEquals("Optionen", Resources.getText(110));
        Emulator.selectValue(78, 79);
        Emulator.waitForScreen(79);
        Emulator.key('5');
        Emulator.waitForScreen(78);
        assertEquals("Options", Resources.getText(110));

        Emulator.selectValue(78, 36);
        Emulator.waitForScreen(36);
        soft(36, 1);
        Emulator.waitForScreen(78);
        assertTrue(DCCafeKakuro.profile.hasProfile());
        soft(78, 1);
        Emulator.waitForScreen(74);
    }

    @Test
    public void t5HelpAboutLinkTipMottoAndCafeInfo() {
        Emulator.selectValue(74, 75);
        Emulator.waitForScreen(75);
        Emulator.selectValue(75, 25);
        Emulator.waitForScreen(25);
        soft(25, 1);
        Emulator.waitForScreen(75);
        Emulator.selectValue(75, 22);
        Emulator.waitForScreen(22);
        soft(22, 1);
        Emulator.waitForScreen(75);
        // The online build's own help page.
        Emulator.selectValue(75, 24);
        Emulator.waitForScreen(24);
        soft(24, 1);
        Emulator.waitForScreen(75);
        soft(75, 1);
        Emulator.waitForScreen(74);
        Emulator.selectValue(74, 17);
        Emulator.waitForScreen(17);
        soft(17, 1);
        Emulator.waitForScreen(74);

        Emulator.selectValue(74, 72);
        Emulator.waitForScreen(72);
        final Vector requests = new Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.addElement(text);
            }
        });
        String link = Resources.getSetting(10);
        if (link.equals("nolink")) {
            assertEquals(-1, command(72, 0));
        } else {
            soft(72, 0);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return requests.size() > 0;
                }
            }, 5000);
            assertTrue(((String) requests.elementAt(0)).endsWith(link));
        }
        soft(72, 1);
        Emulator.waitForScreen(74);

        // The status message (screen 1000) without a café: a tip, or straight to the buildings.
        String tip = null;
        for (int i = 0; i < 50 && tip == null; i++) {
            synchronized (BaseCanvas.instance) {
                midlet.hub.nextScreen = 1000;
            }
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return midlet.hub.nextScreen == -1 && (midlet.hub.screenId == 1001 || midlet.hub.screenId == 8
                            && !((Boolean) Emulator.field(midlet.hub, "transitioning")).booleanValue());
                }
            }, 5000);
            if (midlet.hub.screenId == 8) {
                tip = (String) Emulator.field(rows(Emulator.widget(8))[0], "text");
            }
        }
        assertTrue(tip.startsWith("Tip: "));
        soft(8, 0);
        Emulator.waitForScreen(1001);

        // A café joined earlier (its code saved), the server down: the café menu offers the
        // motto (10), which needs no request, and the café info's update (code 5) fails.
        synchronized (BaseCanvas.instance) {
            DCCafeKakuro.world.inviteCode = "C1";
            DCCafeKakuro.world.save();
        }
        restart();
        assertEquals(0, DCCafeKakuro.playMode);
        Emulator.openCafeMenu();
        Emulator.selectValue(70, 10);
        Emulator.answerTextBox("Hi there");
        Emulator.fire();
        Emulator.waitForScreen(9);
        assertEquals("Hi there", DCCafeKakuro.profile.motto);
        soft(9, 0);
        Emulator.waitForScreen(70);
        Emulator.selectValue(70, 71);
        Emulator.waitForScreen(71);
        soft(71, 0);
        Emulator.waitForError();
        assertEquals(9, midlet.request.requestType);
        Emulator.command(1);
        Emulator.waitForScreen(71);
        soft(71, 1);
        Emulator.waitForScreen(70);
        soft(70, 1);
        Emulator.waitForScreen(1001);
    }

    @Test
    public void t6HidingTheMidletPausesAndResumes() {
        Emulator.command(13);
        Emulator.waitForScreen(74);
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("call"));
        Emulator.settle();
        display.setCurrent(BaseCanvas.instance);
        Emulator.waitForScreen(99);
        soft(99, 0);
        Emulator.waitForScreen(74);
    }

    @Test
    public void t7ResetConfirmedStartsAfreshWhereALanguageChangeKeepsTheOptions() {
        Emulator.command(13);
        Emulator.waitForScreen(74);
        Emulator.selectValue(74, 78);
        Emulator.waitForScreen(78);
        Emulator.selectValue(78, 36);
        Emulator.waitForScreen(36);
        soft(36, 0);
        Emulator.waitForScreen(1003);
        assertFalse(DCCafeKakuro.profile.hasProfile());
        assertNull(Resources.loadData("CAFE_DATA"));
        Emulator.key('5');
        Emulator.waitForScreen(41);
        soft(41, 1);
        Emulator.waitForScreen(74);
        // A first visit again: the language change still returns to the options.
        Emulator.selectValue(74, 78);
        Emulator.waitForScreen(78);
        Emulator.selectValue(78, 79);
        Emulator.waitForScreen(79);
        Emulator.key('5');
        Emulator.waitForScreen(78);
        soft(78, 1);
        Emulator.waitForScreen(74);
    }

    @Test
    public void t8ExitFromTheMainMenuEndsTheMidlet() {
        Emulator.command(13);
        Emulator.waitForScreen(74);
        soft(74, 1);
        Emulator.waitForScreen(45);
        soft(45, 0);
        // notifyDestroyed: the emulator's launcher replaces the MIDlet.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
        assertTrue(Settings.getInstance().resetRequested);
    }

    /**
     * Starts the MIDlet's loading again, as a new start does with the saved records, and waits
     * for the greeting (67) or the building view, answering a tip (8) on the way.
     */
    private static void restart() {
        synchronized (BaseCanvas.instance) {
            midlet.part = DCCafeKakuro.PART_LOADING;
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                int screen = midlet.part == DCCafeKakuro.PART_HUB ? midlet.hub.screenId : -1;
                return screen == 67 || screen == 1001 && midlet.hub.nextScreen == -1 || screen == 8
                        && !((Boolean) Emulator.field(midlet.hub, "transitioning")).booleanValue();
            }
        }, 20000);
        if (midlet.hub.screenId == 8) {
            soft(8, 0);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return midlet.hub.nextScreen == -1 && (midlet.hub.screenId == 67 || midlet.hub.screenId == 1001);
                }
            }, 5000);
        }
    }

    private static int hub(String name) {
        return ((Integer) Emulator.field(midlet.hub, name)).intValue();
    }

    private static int staticInt(Class owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object[] rows(MenuList menu) {
        return (Object[]) Emulator.field(menu, "rows");
    }

    private static Object icon(MenuList menu, int slot) {
        return Emulator.field(rows(menu)[slot], "icon");
    }

    /**
     * The command the screen's widget offers in soft slot 0 (left/positive) or 1.
     */
    private static int command(int screen, int slot) {
        return ((int[]) Emulator.field(Emulator.widget(screen), "commands"))[slot];
    }

    private static void soft(int screen, int slot) {
        int id = command(screen, slot);
        assertTrue(id != -1);
        Emulator.command(id);
    }
}
