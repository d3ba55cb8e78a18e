/*
 * Runs the town map and every menu and dialog screen drawn over it. It loads sprites in numbered
 * steps, builds MenuList widgets indexed by screen number, and drives a screen state machine. Each
 * call to update first applies any requested nextScreen through changeState, then advances camera
 * pans and grow or slide animations, and routes the current widget's result to a new screen or to
 * a pendingState code that update hands back to its caller. Screen numbers below 1000 index the
 * widgets array; numbers from 1000 up are map views where keys move focus between buildings or
 * players. paint picks a painter from screenId and draws nothing while a screen change is still
 * pending.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipSet {
    /**
     * Current screen: -1 before any screen is shown, values below 1000 index widgets, and values
     * from 1000 up are map views handled by updateStateTick.
     */
    public int screenId = -1;
    /**
     * Requested screen, applied by changeState at the start of the next update and then set back
     * to -1; paint returns at once while it is set.
     */
    public int nextScreen = -1;
    /**
     * Screen that the screen 99 popup returns to, stored by saveScreen.
     */
    public int returnScreen;

    /**
     * When true, changeState does not reset the new screen's widget, so its selection survives.
     * Any widget result clears it, and commands 5 and 15 set it again.
     */
    private boolean dirty;

    /**
     * Sprite table shared by all instances, with 272 slots indexed by resource number; loadStep
     * fills slots and releaseImages empties those in state 2.
     */
    private static Sprite[] resources;
    /**
     * Load state of each resource slot: 0 unwanted, 1 marked by markResource, 4 marked by
     * markPersistent, 2 loaded from a 1 mark, 5 loaded from a 4 mark.
     */
    private byte[] resourceState;

    /**
     * Both tables are indexed by the world level, from 0 to 4. buildScoreWidgets divides by the
     * entry for the current level: the time table when connected outside play mode 1, the score
     * table otherwise.
     */
    public static int[] timeThresholds = {0, 28500, 48000, 60000, 120000};
    public static int[] scoreThresholds = {0, 2700, 4500, 5600, 11100};
    /**
     * Titles for the rows name bars; buildRows fills indexes 0 to 4 and leaves the rest null.
     */
    private String[] labels;

    /**
     * Each focus table maps a focus index 0 to 4 to the index reached by one key: prev for key
     * code 52, next for 54, up for 50 and down for 56. From focus 0, code 50 goes to 2, code 56 to
     * 1, code 52 to 3 and code 54 to 4.
     */
    private static final byte[] prevFocusTable = {3, 3, 3, 4, 0};
    private static final byte[] nextFocusTable = {4, 4, 4, 0, 3};
    private static final byte[] upFocusTable = {2, 0, 1, 2, 2};
    private static final byte[] downFocusTable = {1, 2, 0, 1, 1};
    /**
     * Focused building or name bar on the map. Each focus table yields 0 to 4, gotoState can set
     * any index it is given, and it becomes 11 while a player is chosen on screen 1002.
     */
    private int focusIndex;

    /**
     * Twice a name bar's height, set by buildRows; displayScroll moves between 0 and this value.
     */
    private static int scrollLimit;
    /**
     * Camera pan progress in 1/1024 steps; 1024 means the camera has reached its target.
     */
    private int animProgress;
    /**
     * Camera centre in the fixed-point form made by GameBase.intToFixed, as is camY.
     */
    private int camX;
    private int camY;
    /**
     * Pan target in fixed point, set by setCamTarget together with targetY.
     */
    private int targetX;
    private int targetY;
    /**
     * Pan start in fixed point; advanceAnim blends start and target by animProgress.
     */
    private int startX;
    private int startY;
    /**
     * Code for the caller, set by command handlers. update copies it to lastState, clears it, and
     * returns it for that one call.
     */
    private int pendingState = 0;
    /**
     * Code that update returned last. It is reset to 0 one update after a non-zero code, because
     * pendingState is then 0 again.
     */
    private int lastState = 0;

    /**
     * One MenuList per screen number, 107 slots. Which slots exist depends on the online, invite,
     * link and extras flags at build time, and unbuilt slots stay null.
     */
    private MenuList[] widgets;
    /**
     * Pixels by which the current dialog is drawn smaller while it grows in; the widget's contents
     * are painted only once this is 0.
     */
    private int shakeOffset;

    /**
     * True while updateShake is running the grow-in animation started by changeState.
     */
    private boolean shakeActive;
    /**
     * 1 after key code 52 and -1 after code 54 while paintBoard slides between wardrobe screens 11
     * to 15; 0 when no slide runs.
     */
    private int slideDir;
    /**
     * Pixels left in the current slide; updateShake lowers it by 35 per update until it reaches 0.
     */
    private int slideOffset;
    /**
     * Wardrobe screen being slid out; paintBoard draws it beside the incoming one.
     */
    private int slideFrom;

    /**
     * Loaded at load step 1 and handed to the world at step 2; releaseImages drops it.
     */
    private static Image tileImage;
    /**
     * Tiled over the whole screen by paintBackground when its overlay argument is true.
     */
    private static Image overlayImage;
    /**
     * Right guesses in the current quiz run; read by showResult and added to the profile when the
     * result dialog is confirmed.
     */
    private int rightGuesses;

    /**
     * Player chosen on screen 1002; key codes 52 and 54 cycle it with wrap-around.
     */
    private int selectedIndex;
    /**
     * Question index of the current quiz line; -1 from pickUnusedFlag ends the run.
     */
    private int lastIndex;
    /**
     * Dialog area size computed in the constructor and shared by the static builders createDialog
     * and buildTrophyList; screenHeight follows.
     */
    public static int screenWidth;
    public static int screenHeight;
    private int hudHeight;

    /**
     * Entries for hint list 69; an entry equal to the world owner's name is left out of the list.
     */
    public String[] playerNames;
    /**
     * messages[i] is sent as params[0] when entry i of list 69 is picked.
     */
    public String[] messages;

    /**
     * True when the panned-to player faces left: the camera then targets the player's left side,
     * and paintPopup frames the dialog with anchor 8 instead of 4.
     */
    private boolean flipDirection;
    /**
     * Time left before the guess shown on screen 5 or 6 is judged; -1 until the first guess. It is
     * not counted down while screen 99 is open.
     */
    private int timerTicks;
    /**
     * Text drawn in the guess popup, chosen by the command that set quizGuess.
     */
    private String popupText;
    /**
     * Guess entered on screen 5 or 6: 1 from command 2, 2 from command 7; it also picks the popup
     * colour.
     */
    private int quizGuess;
    /**
     * Up to three strings for the request named by pendingState; the caller reads them after
     * update returns that code.
     */
    public String[] params;
    /**
     * For each wardrobe group, the list line that carries the worn-item icon, so that a new choice
     * can move the icon. It is kept across rebuilds.
     */
    private int[] savedLines;
    /**
     * Data id for each resource slot, read at load step 0; slots whose id is 0 or -1 are skipped.
     * Slot 0 is never read, so its id stays 0.
     */
    private int[] resourceIds;
    /**
     * Tile positions of the intro camera tour. Each pair is scaled by 24 and 12, the tile size
     * that paintBackground uses for the map bounds: {23, 21} becomes pixel (552, 252).
     */
    private static final int[][] boardOffsets = {
            {23, 21}, {19, 23}, {13, 25}, {9, 26}
    };
    /**
     * Index into boardOffsets of the current tour target.
     */
    private int animStep;
    /**
     * Time spent on an intro screen; screens 1003 and 1005 stop touring at 4000, and screen 1004
     * waits until 4000.
     */
    private int animTimer;
    /**
     * Name bars shown under the map, one per focus index; index 11 holds the selected player's
     * name.
     */
    private MenuList[] rows;
    /**
     * Banner drawn at the top of the map screens for overlayTimer time after loading when the
     * world is connected.
     */
    private MenuList overlayWidget;

    private boolean overlayActive;

    private int overlayTimer;

    /**
     * Two bytes per tile from the world: for tile types 18 to 20, each nonzero byte picks the flag
     * sprite drawn at one of the tile's two flag points.
     */
    private byte[] tileFlags;
    /**
     * Picture on the help screen; loaded on first use and dropped by releaseImages.
     */
    private static Image iconImage;
    /**
     * Lines shown in the current quiz run; the sixth call to showNextLine ends the run.
     */
    private int questionCount;
    /**
     * Text typed on screen 77, kept static for the caller that handles pendingState 6.
     */
    public static String lastInput;
    /**
     * Screen to go back to when the login prompt, screen 101, is closed with command 5.
     */
    private int returnTarget;
    /**
     * Ensures that launchCount is raised at most once per instance.
     */
    private boolean titleShown;
    /**
     * Set when account form 93 was opened from register prompt 102, so that closing it with status
     * 0 returns to 102 instead of 82.
     */
    private boolean fromRegisterPrompt;
    /**
     * Wardrobe screen to reopen after the locked-item dialog, screen 104, is closed.
     */
    private int pendingScreen;
    /**
     * Label of the extra command on dialog 8. bannerKind tells what command 102 does: 5 starts
     * request 5, 25 opens the news link, -1 means no extra command.
     */
    private String bannerText;
    private int bannerKind;
    /**
     * Time since the grow-in began; updateShake caps its use at 512.
     */
    private int fadeProgress;
    /**
     * True while the camera pans to a player before a quiz or status dialog; advanceAnim then
     * moves twice as fast and paint shows only the map.
     */
    private boolean transitioning;
    /**
     * Set by a fire press on screen 1001 and consumed on the next map tick.
     */
    private static boolean actionPending;
    /**
     * Height of the bands that paintHud draws over the gradient, derived from the profile's cached
     * height at the final load step.
     */
    private int headerHeight;
    /**
     * After screen 1004, true goes to the map and false opens dialog 42.
     */
    public boolean autoAdvance;
    /**
     * How far the name bar is pushed below its resting place; paintNameBar moves it 10 pixels per
     * paint.
     */
    private int displayScroll;
    /**
     * Makes the game menu show restart dialog 76 once; screen 83's login result clears it.
     */
    public static boolean pendingRestart;
    /**
     * Allows one notice check per true value in showStatusMessage; cleared after the first online
     * visit outside play mode 1.
     */
    public static boolean inputPressed = true;
    /**
     * Font for the guess popup text; menuFont is set on the dialogs.
     */
    public static Font titleFont;
    public static Font menuFont;
    /**
     * Drawn behind the loading screen of a server request; none is set.
     */
    public static Sprite background;
    /**
     * Makes paintHud draw the blank form once per grow-in; it is re-armed when shakeOffset returns
     * to 0.
     */
    private static boolean blankFormArmed = true;

    /**
     * Sizes the dialog area from the screen. With width 240, height 320, bar height 20 and button
     * width 10, screenWidth is 240 - 50 - 20 = 170 and screenHeight is 320 - 20 - 100 - 20 = 180.
     */
    public ClipSet() {
        // -1 means no guess is waiting, so updateTimer skips the countdown.
        timerTicks = -1;
        autoAdvance = true;
        params = new String[3];
        screenWidth = Resources.getWidth() - 50;
        screenWidth -= GameBase.getButtonWidth() << 1;
        screenHeight = Resources.getHeight() - Resources.getBarHeight() - 100;
        screenHeight -= GameBase.getButtonWidth() << 1;
    }

    /**
     * Marks the sprites needed on every map view so that the later load steps fetch them. It must
     * run after load step 0 has allocated resourceState. Slot 264 is marked persistent, so it is
     * loaded into state 5 and releaseImages keeps it.
     */
    private void preloadResources() {
        PlayerProgress.markFrames(this);
        markResource(3);
        markResource(248);
        markResource(239);
        markResource(240);
        markResource(241);
        markResource(242);
        markResource(243);
        markResource(244);
        markResource(245);
        markResource(251);
        markResource(252);
        markResource(249);
        markResource(250);
        markResource(253);
        markResource(254);
        markResource(259);
        markResource(258);
        markResource(267);
        markResource(257);
        markResource(266);
        markResource(263);
        markResource(262);
        markPersistent(264);
        markResource(260);
        markResource(256);
        markResource(255);
        markResource(261);
        markResource(265);
        markResource(268);
        markResource(269);
    }

    /**
     * Chooses the message that dialog 8 shows when screen 1000 is reached. A server notice comes
     * first, then unread news, then a random tip. If none is chosen, it goes straight to the map
     * focused on building 0.
     */
    private void showStatusMessage() {
        String text = null;
        bannerText = null;
        bannerKind = -1;

        // Notices are checked only online outside play mode 1, and only once per true
        // inputPressed. messageShown stops the world from offering the same notice again.
        if (DCCafeKakuro.online && DCCafeKakuro.playMode != 1) {
            if (inputPressed && !DCCafeKakuro.world.messageShown) {
                // A notice found gives the notice text and a banner command of kind 5; none found
                // clears the notice flag in the world.
                if (DCCafeKakuro.world.checkNotice(true)) {
                    text = Resources.getText(240);
                    bannerText = Resources.getText(87);
                    bannerKind = 5;
                } else {
                    DCCafeKakuro.world.setNotice(false);
                }
                DCCafeKakuro.world.messageShown = true;
            }
            // Cleared whenever the online branch runs, so later visits skip the notice check until
            // inputPressed is set again.
            inputPressed = false;
        }

        // Unread news is shown once: hasNews is cleared, and the news action, if any, becomes a
        // banner command of kind 25.
        if (text == null && DCCafeKakuro.hasNews) {
            DCCafeKakuro.hasNews = false;
            text = DCCafeKakuro.newsText;
            if (DCCafeKakuro.newsAction != null) {
                bannerText = DCCafeKakuro.newsAction;
                bannerKind = 25;
            }
        }

        if (text == null) {
            // The roll in 0 to 8 picks the tip. 0 shows extras when enabled, 1 an invite text when
            // connected with invites on, 2 to 4 the news when enabled, 5 a connected-only text, 6
            // and 7 general texts. Any roll whose condition fails leaves text null. Example: a
            // roll of 3 with news disabled shows nothing.
            int roll = GameBase.nextRandom() % 9;
            if (DCCafeKakuro.extrasEnabled && roll == 0) {
                text = Resources.getText(362);
            } else if (DCCafeKakuro.online && DCCafeKakuro.world.isConnected() && DCCafeKakuro.inviteEnabled && roll == 1) {
                if (DCCafeKakuro.world.pendingCount > 0) {
                    // A nonzero pendingCount selects a different invite text.
                    text = Resources.getText(363);
                } else {
                    text = Resources.getText(364);
                }
            } else if (DCCafeKakuro.newsEnabled && roll >= 2 && roll <= 4) {
                text = DCCafeKakuro.newsText;
                if (DCCafeKakuro.newsAction != null) {
                    bannerText = DCCafeKakuro.newsAction;
                    bannerKind = 25;
                }
            } else if (DCCafeKakuro.online && DCCafeKakuro.world.isConnected() && roll == 5) {
                text = Resources.getText(368);
            } else if (roll == 6) {
                text = Resources.getText(367);
            } else if (roll == 7) {
                text = Resources.getText(366);
            }
        }

        if (text != null) {
            // The chosen text is formatted with the profile name as its first argument.
            text = Resources.formatText(text, new String[]{DCCafeKakuro.profile.name});
            // Dialog 8 is rebuilt on each visit. Command 14 on screen 8 takes the player to
            // building 0 on the map.
            widgets[8] = createWidget(2, 1, -1);
            widgets[8].setItem(0, 1, text, (Image[]) null, 0);
            widgets[8].setCommand(14, 0);
            if (bannerText != null) {
                Resources.setCommandLabel(102, bannerText);
                widgets[8].setCommand(102, 0);
                // With a notice or a news action, command 14 moves to the second slot and the
                // banner command takes the first.
                if (bannerKind == 5 || bannerKind == 25) {
                    widgets[8].setCommand(14, 1);
                }
            }
            // Laid out at half the screen height so that the map stays visible above the dialog.
            widgets[8].layout(screenWidth, (Resources.getHeight() >> 1));
            // Screen 8 first pans to the second player (panToPlayer) and shows the dialog when
            // the pan ends.
            nextScreen = 8;
        } else {
            // Nothing to show: the camera pans to building 0 and screen 1001 opens.
            gotoState(0, false);
        }
    }

    /**
     * Builds the widgets of one group, or of all groups when group is -1. A fresh array is made on
     * every call, so only the named group, the secondary widgets and the shared dialogs below
     * exist afterwards.
     */
    public final void buildWidgets(int group) {
        widgets = new MenuList[107];
        if (group == -1 || group == 2) {
            buildWardrobeWidgets();
        }
        if (group == -1 || group == 4) {
            buildPlayerWidgets();
        }
        if (group == -1 || group == 1) {
            buildMainWidgets();
        }
        if (group == -1 || group == 3) {
            buildGameWidgets();
        }
        if (group == -1 || group == 6) {
            buildSettingsWidgets();
        }
        if (group == -1 || group == 5) {
            buildOptionWidgets();
        }
        if (group == -1 || group == 7) {
            buildHelpWidgets();
        }
        // Profile creation widgets are needed only without a profile. widgets[35] is always null
        // after the fresh array, so the second test does not stop the build.
        if (!DCCafeKakuro.profile.hasProfile() && widgets[35] == null) {
            buildSecondaryWidgets();
        }
        widgets[45] = createDialog(112, 113, null, 2, 7);
        if (DCCafeKakuro.online) {
            widgets[20] = createDialog(246, 245, null, 1, 0);
            // Dialogs 39 and 40 are reached only from paths where the world is not connected or
            // play mode 1 is on, so they are built only then.
            if (!DCCafeKakuro.world.isConnected() || DCCafeKakuro.playMode == 1) {
                widgets[39] = createDialog(250, 251, null, 2, 7);
                widgets[40] = createDialog(250, 252, null, 2, 7);
            }
        }
        widgets[67] = createDialog(353, -1, null, 1, 0);
        int slot = 0;
        if (DCCafeKakuro.linkEnabled) {
            widgets[74] = createWidget(0, 8, 371);
        } else {
            widgets[74] = createWidget(0, 8, -1);
        }
        if (DCCafeKakuro.linkEnabled) {
            // The last argument is the value returned when the item is picked. Case 74 in
            // updateTimer turns 508, 507, 502 and 1001 into actions; other values are opened as
            // screens.
            widgets[74].setSpriteItem(slot++, 0, Resources.getText(96), resources[266], 72);
        }
        if (DCCafeKakuro.linkEnabled) {
            widgets[74].setSpriteItem(slot++, 0, Resources.getText(372), resources[260], 508);
        } else {
            widgets[74].setSpriteItem(slot++, 0, Resources.getText(209), resources[260], 508);
        }
        widgets[74].setSpriteItem(slot++, 0, Resources.getText(217), resources[258], 1001);
        if (DCCafeKakuro.extrasEnabled) {
            widgets[74].setSpriteItem(slot++, 0, Resources.getText(95), resources[266], 507);
        }
        if (DCCafeKakuro.inviteEnabled) {
            widgets[74].setSpriteItem(slot++, 0, Resources.getText(100), resources[265], 502);
        }
        widgets[74].setSpriteItem(slot++, 0, Resources.getText(110), resources[256], 78);
        widgets[74].setSpriteItem(slot++, 0, Resources.getText(267), resources[263], 75);
        widgets[74].setSpriteItem(slot, 0, Resources.getText(214), resources[259], 17);
        // The height leaves room for the logo that paintGame draws above screen 74, plus margins
        // and the soft-key bar.
        widgets[74].layout(screenWidth - 30, Resources.getHeight() - DCCafeKakuro.logo.getHeight() - 10 - 20 - Resources.getBarHeight());
        widgets[74].setCommand(0, 0);
        widgets[74].setCommand(6, 1);
        if (DCCafeKakuro.online) {
            widgets[41] = createDialog(301, 302, null, 12, 13);
        } else {
            widgets[41] = createDialog(301, 303, null, 12, 13);
        }
        widgets[42] = createDialog(304, 305, null, 12, 0);
        widgets[43] = createDialog(306, 307, null, 1, 0);
        // Restart dialog 76 and its input form 77 exist only online while a restart is pending;
        // case 77 sends the typed text as request 6.
        if (DCCafeKakuro.online && pendingRestart) {
            widgets[76] = createDialog(293, 294, null, 2, 7);
            widgets[77] = createWidget(0, 2, 296);
            widgets[77].setTextField(0, 0, "", Resources.getText(342), null, 20, 0);
            widgets[77].setItem(1, 0, Resources.getText(341), (Image[]) null, 504);
            widgets[77].setCommand(1, 0);
            widgets[77].setCommand(5, 1);
            widgets[77].layout(screenWidth, screenHeight);
        }
        if (DCCafeKakuro.online) {
            widgets[19] = createDialog(292, 239, null, 2, 7);
            widgets[100] = createDialog(402, 403, null, 1, 0);
            widgets[101] = createDialog(292, 405, null, 1, 5);
            widgets[102] = createDialog(374, 407, null, 2, 7);
            widgets[103] = createDialog(374, 123, null, 1, 0);
        }
        // Screen 99 is the popup opened by saveScreen; command 15 resumes the saved screen.
        widgets[99] = new MenuList();
        widgets[99].setup(1, 1, 3);
        widgets[99].setItem(0, 1, Resources.getText(120), (Image[]) null, 0);
        widgets[99].layout(screenWidth, screenHeight);
        widgets[99].setCommand(15, 0);
        widgets[99].setCommand(-1, 1);
        widgets[99].setFont(menuFont);
        // Link dialog 72 gets command 20 only when setting 10 holds a link; a missing setting or
        // the value "nolink" gives a dialog with no link command.
        if (DCCafeKakuro.linkEnabled) {
            String link = Resources.getSetting(10);
            if (link == null || link.equals("nolink")) {
                widgets[72] = createDialog(96, 109, null, 0, 5);
            } else {
                widgets[72] = createDialog(96, 97, null, 20, 5);
            }
        }
    }

    /**
     * Builds the profile-creation screens: start dialog 35 and choice form 16, whose results 500
     * and 501 store the variant and type. Online, it also builds name entry 90, account choice 80
     * and login form 83, whose result 509 sends request 7 with the two fields.
     */
    private void buildSecondaryWidgets() {
        widgets[35] = createDialog(248, 249, null, 1, 5);
        widgets[16] = createWidget(0, 3, 201);
        widgets[16].setChoice(0, Resources.getText(205), (Image[]) null, new
                String[]{Resources.getText(206), Resources.getText(207)}, (Image[]) null, 501);
        String[] options = {Resources.getText(203), Resources.getText(204)};
        // Minus binds tighter than shift, so this is (height - bar) / 2: 320 - 20 gives 150.
        int y = Resources.getHeight() - Resources.getBarHeight() >> 1;
        widgets[16].setChoice(1, Resources.getText(202), (Image[]) null, options, (Image[]) null, 500);
        widgets[16].layout(screenWidth, y);
        widgets[16].setCommand(4, 0);
        widgets[16].setCommand(10, 1);

        // The online forms feed name entry and login; handleKey accepts a name on screen 90 only
        // when it has at least three characters.
        if (DCCafeKakuro.online) {
            widgets[90] = createWidget(0, 1, 315);
            widgets[90].setTextField(0, 0, null, Resources.getText(295), null, 12, 0);
            widgets[90].layout(screenWidth, screenHeight);
            widgets[90].setCommand(1, 0);
            widgets[90].setCommand(5, 1);

            widgets[80] = createWidget(0, 2, 301);
            widgets[80].setItem(0, 0, Resources.getText(308), (Image[]) null, 16);
            widgets[80].setItem(1, 0, Resources.getText(309), (Image[]) null, 83);
            widgets[80].layout(screenWidth, screenHeight);
            widgets[80].setCommand(0, 0);
            widgets[80].setCommand(5, 1);

            widgets[83] = new MenuList();
            widgets[83].setup(0, 3, 0);
            widgets[83].setTitle(Resources.getText(333), (Image) null, 1);
            widgets[83].setTextField(0, 0, "", Resources.getText(295), null, 12, 0);
            widgets[83].setTextField(1, 3, "", Resources.getText(334), null, 4, 0);
            widgets[83].setItem(2, 0, Resources.getText(333), (Image[]) null, 509);
            widgets[83].setCommand(0, 0);
            widgets[83].setCommand(5, 1);
            widgets[83].layout(screenWidth, Resources.getHeight() - (Resources.getBarHeight() + 10) * 2);
            widgets[83].validate();
        }
    }
    
    /**
     * Builds help screen 17: a text line, a picture line and a second text line, closed by command
     * 5 back to the main menu. With links on, text 461 is added as the format argument.
     */
    private void buildHelpWidgets() {
        MenuList form = new MenuList();
        form.setup(1, 3, 1);
        form.setTitle(Resources.getText(214), (Image) null, 1);
        String text;
        if (DCCafeKakuro.linkEnabled) {
            text = Resources.getText(215);
            text = Resources.formatText(text, new String[]{"\\n" + Resources.getText(461)});
        } else {
            text = Resources.getText(215);
            text = Resources.formatText(text, new String[]{""});
        }
        form.setItem(0, 1, text, (Image[]) null, 0);
        // The picture is loaded on the first build and reused until releaseImages clears it.
        if (iconImage == null) {
            iconImage = Sprite.loadImage(65554);
        }
        form.setItem(1, 1, null, new Image[]{iconImage}, 0);
        form.setItem(2, 1, Resources.getText(216), (Image[]) null, 0);
        form.setFont(menuFont);
        form.setCommand(5, 1);
        form.layout(screenWidth, screenHeight);
        widgets[17] = form;
    }
    
    private void buildOptionWidgets() {
        MenuList form = createWidget(0, 20, 110);
        addVolumeChoice(form);
        if (Resources.getLanguages().length > 1) {
            form.setSpriteItem(7, 0, Resources.getText(114), resources[262], 79);
        }
        form.setSpriteItem(8, 0, Resources.getText(247), resources[268], 36);
        if (DCCafeKakuro.online) {
            // Dialog 36 differs online only in its body text; its first command sends pendingState
            // 4.
            widgets[36] = createDialog(285, 286, null, 2, 7);
        } else {
            widgets[36] = createDialog(285, 287, null, 2, 7);
        }
        GameBase.getInstance().detachMenu(form, 9);
        form.layout(screenWidth, screenHeight);
        form.setCommand(0, 0);
        form.setCommand(5, 1);
        widgets[78] = form;

        // Language list 79 gives every entry the value 101; case 79 reads the picked index from
        // the widget's selected field instead.
        if (Resources.getLanguages().length > 1) {
            String[][] languages = Resources.getLanguages();
            widgets[79] = createWidget(0, languages.length, 114);
            widgets[79].setCommand(0, 0);
            widgets[79].setCommand(5, 1);
            for (int i = 0; i < languages.length; i++) {
                widgets[79].setItem(i, 0, languages[i][0], (Image[]) null, 101);
            }
            widgets[79].layout(screenWidth, screenHeight);
        }
    }

    private void buildSettingsWidgets() {
        widgets[75] = createWidget(0, 10, 267);
        buildRowEntry(0, 10, 9);
        buildRowEntry(1, 12, 11);
        buildRowEntry(2, 14, 13);
        buildRowEntry(3, 16, 15);
        buildRowEntry(4, 18, 17);
        
        widgets[75].setSpriteItem(5, 0, Resources.getText(268), resources[263], 22);
        if (DCCafeKakuro.online) {
            widgets[22] = createDialog(268, 269, null, 0, 5);
        } else {
            widgets[22] = createDialog(268, 270, null, 0, 5);
        }

        if (DCCafeKakuro.inviteEnabled && DCCafeKakuro.online) {
            widgets[75].setSpriteItem(7, 0, Resources.getText(271), resources[263], 23);
            widgets[23] = createDialog(271, 272, null, 0, 5);
        }

        if (DCCafeKakuro.online) {
            widgets[75].setSpriteItem(8, 0, Resources.getText(273), resources[263], 24);
            widgets[24] = createDialog(273, 274, null, 0, 5);
        }
        widgets[75].layout(screenWidth, screenHeight);
        widgets[75].setCommand(0, 0);
        widgets[75].setCommand(5, 1);
    }

    /**
     * Builds the quiz and motto screens: prompt 0, intro 1, question 5, own answer 6, right 3,
     * wrong 4 and result 2, plus motto entry 10 and motto confirmation 9. Screens 0 to 8 are
     * painted as popups by paintPopup.
     */
    private void buildMainWidgets() {
        widgets[21] = createDialog(210, 253, null, 12, 5);
        widgets[0] = createDialog(210, -1, null, 2, 7);
        widgets[0].layout(screenWidth, Resources.getHeight() >> 1);
        
        widgets[1] = createWidget(2, 1, 255);
        // The intro line is formatted with the profile name and motto; the empty-string prefix
        // makes both arguments strings.
        widgets[1].setItem(0, 1, Resources.formatText(Resources.getText(256), new String[]{"" + DCCafeKakuro.profile.name,
                "" + DCCafeKakuro.profile.getMotto()}), (Image[]) null, 0);
        widgets[1].setCommand(1, 0);
        widgets[1].layout(screenWidth, Resources.getHeight() >> 1);
        
        widgets[5] = createDialog(257, -1, null, 2, 7);
        widgets[5].layout(screenWidth, Resources.getHeight() >> 1);
        
        widgets[6] = createDialog(259, -1, null, 2, 7);
        widgets[6].layout(screenWidth, Resources.getHeight() >> 1);
        
        // Both answer dialogs offer commands 12 and 28. Case 12 picks the next line, and case 28
        // shows the result at once.
        widgets[3] = createDialog(260, 261, null, 12, 28);
        widgets[3].layout(screenWidth, Resources.getHeight() >> 1);
        
        widgets[4] = createDialog(262, 263, null, 12, 28);
        widgets[4].layout(screenWidth, Resources.getHeight() >> 1);
        
        widgets[2] = createDialog(266, -1, null, 1, 0);
        widgets[2].layout(screenWidth, Resources.getHeight() >> 1);
        
        // On screen 10, a fire press or soft key 1 calls submitMotto, which rejects text made only
        // of spaces.
        widgets[10] = createWidget(0, 2, 219);

        widgets[10].setTextField(0, 1, DCCafeKakuro.profile.getMotto(), Resources.getText(231), null, 255, 1);

        widgets[10].layout(screenWidth, Resources.getHeight() >> 1);
        widgets[10].setCommand(1, 0);
        
        widgets[9] = createDialog(230, 233, null, 1, 0);
    }

    /**
     * Builds game menu 70, whose line numbers are fixed: 0 invite, 1 login or search, 2 account, 3
     * scores, 4 hints, 5 message, 6 extras. Lines left unset stay empty. Case 70 in updateTimer
     * handles values 504, 502, 507, 513 and 68, and opens any other value as a screen.
     */
    private void buildGameWidgets() {
        widgets[44] = createDialog(212, 254, null, 12, 5);
        widgets[70] = createWidget(0, 8, 277);
        if (DCCafeKakuro.online) {
            if (DCCafeKakuro.inviteEnabled && DCCafeKakuro.playMode != 1 && DCCafeKakuro.world.isConnected()) {
                widgets[70].setItem(0, 0, Resources.getText(220), (Image[]) null, 502);
            }
            if (DCCafeKakuro.playMode == 1) {
                if ((Config.userKey != null && Config.userKey.length() > 0) || Config.userKey == null) {
                    widgets[70].setItem(1, 0, Resources.getText(358), (Image[]) null, 40);
                }
            } else {
                widgets[70].setItem(1, 0, Resources.getText(224), (Image[]) null, 10);
                widgets[70].setItem(2, 0, Resources.getText(373), (Image[]) null, 513);
                // Account screens: dialogs 98, 94 and 95, choice list 97, name form 93 and code
                // form 96. Their results send requests 11, 14 and 16 through case 93, case 96 and
                // case 97.
                widgets[98] = createDialog(374, 389, null, 2, 7);
                widgets[94] = createDialog(374, 383, null, 1, 0);
                widgets[95] = createDialog(374, 384, null, 1, 0);
                widgets[97] = new MenuList();
                widgets[97].setup(0, 2, 0);
                widgets[97].setTitle(Resources.getText(374), (Image) null, 1);
                widgets[97].setItem(0, 0, Resources.getText(385), (Image[]) null, 93);
                widgets[97].setItem(1, 0, Resources.getText(386), (Image[]) null, 96);
                widgets[97].setCommand(0, 0);
                widgets[97].setCommand(5, 1);
                widgets[97].layout(screenWidth, screenHeight);
                widgets[93] = new MenuList();
                widgets[93].setup(0, 3, 0);
                widgets[93].setTitle(Resources.getText(374), (Image) null, 1);
                widgets[93].setTextField(0, 2, Resources.getSetting(8), Resources.getText(332), null, 12, 0);
                widgets[93].setItem(1, 0, Resources.getText(331), (Image[]) null, 510);
                widgets[93].setCommand(0, 0);
                widgets[93].setCommand(5, 1);
                widgets[93].layout(screenWidth, screenHeight);
                widgets[96] = new MenuList();
                widgets[96].setup(0, 3, 0);
                widgets[96].setTitle(Resources.getText(374), (Image) null, 1);
                widgets[96].setTextField(0, 3, "", Resources.getText(334), null, 4, 0);
                widgets[96].setItem(1, 0, Resources.getText(331), (Image[]) null, 514);
                widgets[96].setCommand(0, 0);
                widgets[96].setCommand(5, 1);
                widgets[96].layout(screenWidth, screenHeight);

                widgets[70].setItem(4, 0, Resources.getText(222), (Image[]) null, 504);
                widgets[70].setItem(5, 0, Resources.getText(221), (Image[]) null, 68);
                widgets[68] = createWidget(0, 2, 221);
                widgets[68].setTextField(0, 1, "", Resources.getText(226), null, 24, 0);
                widgets[68].setCommand(1, 0);
                widgets[68].setCommand(5, 1);
                widgets[68].setItem(1, 0, Resources.getText(221), (Image[]) null, 503);
                widgets[68].layout(screenWidth, screenHeight);
                widgets[37] = createDialog(228, 229, null, 2, 7);

                buildHintWidgets();
            }
        }
        // The scores line is added in every mode; it opens score card 71 built next.
        widgets[70].setItem(3, 0, Resources.getText(223), (Image[]) null, 71);
        buildScoreWidgets();
        if (DCCafeKakuro.extrasEnabled) {
            widgets[70].setItem(6, 0, Resources.getText(95), (Image[]) null, 507);
        }
        widgets[70].setCommand(0, 0);
        widgets[70].setCommand(5, 1);
        widgets[70].layout(screenWidth, screenHeight);
    }

    /**
     * Adds line row to settings list 75, with value 25 + row, and builds its dialog at widgets[25
     * + row]. For row 4 the body gets text 276 online and also text 275 when invites are on.
     */
    private void buildRowEntry(int row, int labelKey, int bodyKey) {
        String text = Resources.getText(bodyKey);
        if (row == 4) {
            if (DCCafeKakuro.online) {
                text = text + Resources.getText(276);
            }
            if (DCCafeKakuro.online && DCCafeKakuro.inviteEnabled) {
                text = text + Resources.getText(275);
            }
        }
        widgets[75].setSpriteItem(row, 0, Resources.getText(labelKey), resources[263], 25 + row);
        widgets[25 + row] = createDialog(labelKey, -1, null, 0, 5);
        widgets[25 + row].setItem(0, 1, text, (Image[]) null, 0);
        widgets[25 + row].layout(screenWidth, screenHeight);
    }

    public static void addVolumeChoice(MenuList form) {
        form.setSpriteChoice(4, Resources.getText(92), resources[264], Resources.getVolumeLabels(), 5, 102);
    }

    /**
     * Makes a one-line dialog with an optional title and body. The body is formatted with args
     * when given, and a command argument of 0 means no command in that slot. Slot 1 is set before
     * slot 0.
     */
    public static MenuList createDialog(int titleId, int bodyId, String[] args, int firstCmd, int secondCmd) {
        MenuList form = createWidget(1, 1, titleId);
        if (bodyId != -1) {
            String body = Resources.getText(bodyId);
            if (args != null) {
                body = Resources.formatText(body, args);
            }
            form.setItem(0, 1, body, (Image[]) null, 0);
        }
        form.layout(screenWidth, screenHeight);
        form.setFont(menuFont);
        if (secondCmd != 0) {
            form.setCommand(secondCmd, 1);
        }
        if (firstCmd != 0) {
            form.setCommand(firstCmd, 0);
        }
        return form;
    }

    /**
     * Builds trophy menu 85 and the player's own trophy list 47. Online, list 86 names other
     * players: line i opens widgets[47 + i], that player's list. Players whose tally sum is 0 get
     * no line and no list.
     */
    public final void buildPlayerWidgets() {
        widgets[85] = createWidget(0, 5, 297);
        widgets[85].setItem(0, 0, Resources.getText(359), (Image[]) null, 516);
        widgets[47] = buildTrophyList(0);
        if (DCCafeKakuro.online) {
            widgets[85].setItem(1, 0, Resources.getText(299), (Image[]) null, 86);
            widgets[86] = createWidget(0, 2 + DCCafeKakuro.world.playerCount, 0);
            widgets[86].setTitle(Resources.getText(336), (Image) null, 1);
            widgets[86].setItem(0, 0, Resources.getText(340), (Image[]) null, 47);
            if (DCCafeKakuro.world.isConnected()) {
                for (int i = 1; i < DCCafeKakuro.world.playerCount; i++) {
                    if (DCCafeKakuro.world.getPlayer(i).getTallySum() > 0) {
                        widgets[86].setItem(i, 0, DCCafeKakuro.world.getPlayer(i).name, (Image[]) null, 47 + i);
                        widgets[47 + i] = buildTrophyList(i);
                    }
                }
            }
            widgets[86].setCommand(0, 0);
            widgets[86].setCommand(5, 1);
            widgets[86].layout(screenWidth, screenHeight);
        } else {
            widgets[85].setItem(1, 0, Resources.getText(340), (Image[]) null, 47);
        }
        if (DCCafeKakuro.online && DCCafeKakuro.playMode != 1) {
            widgets[85].setItem(2, 0, Resources.getText(335), (Image[]) null, 511);
        }
        widgets[85].setCommand(0, 0);
        widgets[85].setCommand(5, 1);
        widgets[85].layout(screenWidth, screenHeight);
    }

    /**
     * Builds the trophy list for one player. Each item with a positive tally adds two to count, so
     * setup gets count + 1 lines. Example: tallies 3 and 0 give count 4, five lines, and one item
     * shown as an image line and a text line.
     */
    private static MenuList buildTrophyList(int playerIndex) {
        MenuList form = new MenuList();
        int count = 2;
        // items maps an Integer item key to a Vector of a name String and an image index Integer,
        // which indexes the item images.
        if (DCCafeKakuro.items != null) {
            Enumeration keys = DCCafeKakuro.items.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry = (Vector) DCCafeKakuro.items.get(key);
                if (entry != null && DCCafeKakuro.world.getPlayer(playerIndex).getTally(key.intValue()) > 0) {
                    count++;
                    count++;
                }
            }
        }
        form.setup(2, count + 1, 0);
        if (playerIndex == 0) {
            form.setTitle(Resources.getText(340), (Image) null, 1);
            // count is still 2 when the player owns nothing, so the own list shows text 406
            // instead.
            if (count == 2) {
                form.setItem(0, 1, Resources.getText(406), (Image[]) null, 0);
            }
        } else {
            form.setTitle(DCCafeKakuro.world.getPlayerName(playerIndex), (Image) null, 1);
        }
        if (DCCafeKakuro.items != null && count > 2) {
            Enumeration keys = DCCafeKakuro.items.keys();
            int row = 0;
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry = (Vector) DCCafeKakuro.items.get(key);
                if (entry != null) {
                    String name = (String) entry.elementAt(0);
                    int imageIndex = ((Integer) entry.elementAt(1)).intValue();
                    int value = DCCafeKakuro.world.getPlayer(playerIndex).getTally(key.intValue());
                    if (value > 0) {
                        if (DCCafeKakuro.itemImages[imageIndex] != null) {
                            // The image line is skipped when the item has no picture, so that item
                            // uses one line instead of two.
                            form.setItem(row++, 1, "", DCCafeKakuro.itemImages[imageIndex], 0);
                        }
                        String label = Resources.getText(280);
                        // Text 280 is formatted with the item name and the tally.
                        label = Resources.formatText(label, new String[]{name, "" + value});
                        form.setItem(row++, 1, label, (Image[]) null, 0);
                    }
                }
            }
        }
        form.layout(screenWidth, screenHeight);
        form.setCommand(5, 1);
        return form;
    }

    private void buildScoreWidgets() {
        widgets[71] = new MenuList();
        widgets[71].setup(1, 7, 1);
        if (DCCafeKakuro.playMode != 1) {
            widgets[71].setTitle(DCCafeKakuro.world.ownerName, (Image) null, 1);
        } else {
            widgets[71].setTitle(Resources.getText(349), (Image) null, 1);
        }
        // The strip is five stars wide with 2 pixels between them: stars 10 pixels wide give a
        // 60-pixel image, painted from the anchor x in steps of 12.
        Image stars = Image.createImage((DCCafeKakuro.starFull.getWidth() + 2) * 5,
                DCCafeKakuro.starFull.getHeight() + 3);
        int level = DCCafeKakuro.world.level;
        Graphics starGraphics = stars.getGraphics();
        starGraphics.setColor(11712334);
        starGraphics.fillRect(0, 0, stars.getWidth(), stars.getHeight());
        int x = DCCafeKakuro.starFull.getAnchorX();
        for (int i = 0; i < 5; i++) {
            // Stars below the level index are full. Example: level 3 gives three full and two
            // empty stars.
            if (i < level) {
                DCCafeKakuro.starFull.paint(starGraphics, x, 0);
            } else {
                DCCafeKakuro.starEmpty.paint(starGraphics, x, 0);
            }
            x += DCCafeKakuro.starFull.getWidth() + 2;
        }
        widgets[71].setItem(2, 1, null, new Image[]{stars}, 0);
        if (level < 5) {
            widgets[71].setItem(3, 1, Resources.getText(346), (Image[]) null, 0);
            Image bar = Image.createImage(DCCafeKakuro.barBack.getWidth() + 2, DCCafeKakuro.barBack.getHeight() + 3);
            // progress is the score gained since the level began. Example at level 1 on the score
            // table: progress 900 gives fill = barWidth * (2700 - 900) / 2700, two thirds of
            // barWidth.
            int progress = DCCafeKakuro.world.getScore() - DCCafeKakuro.world.levelBase;
            int fill;
            if (DCCafeKakuro.playMode != 1 && DCCafeKakuro.world.isConnected()) {
                fill = DCCafeKakuro.barWidth * (timeThresholds[level] - progress) / timeThresholds[level];
            } else {
                fill = DCCafeKakuro.barWidth * (scoreThresholds[level] - progress) / scoreThresholds[level];
            }
            Graphics barGraphics = bar.getGraphics();
            barGraphics.setColor(11712334);
            barGraphics.fillRect(0, 0, bar.getWidth(), bar.getHeight());
            DCCafeKakuro.barBack.paint(barGraphics, DCCafeKakuro.barBack.getAnchorX(), 0);
            // The clip limits the fill sprite to the first fill pixels of the bar painted beneath
            // it.
            barGraphics.setClip(0, 0, fill, DCCafeKakuro.barBack.getHeight());
            DCCafeKakuro.barFill.paint(barGraphics, DCCafeKakuro.barBack.getAnchorX(), 0);
            widgets[71].setItem(4, 1, null, new Image[]{bar}, 0);
        }
        if (DCCafeKakuro.playMode != 1) {
            widgets[71].setItem(5, 1, Resources.formatText(Resources.getText(345), new String[]{DCCafeKakuro.world.inviteCode}),
                    (Image[]) null, 0);
            widgets[71].setItem(6, 1, Resources.getText(462), (Image[]) null, 0);
            // Command 29 sends request 5 through setPending.
            widgets[71].setCommand(29, 0);
        }
        widgets[71].setCommand(5, 1);
        widgets[71].layout(screenWidth, screenHeight);
    }

    /**
     * Builds hint list 69 and the free-text form 89. The list has one line per entry of
     * playerNames, plus text 237 (value 89) and text 344 (value 505) as its last two lines. Line i
     * has value i, which case 69 turns into messages[i].
     */
    private void buildHintWidgets() {
        int count = 2;
        if (playerNames != null) {
            count = 2 + playerNames.length;
        }
        widgets[69] = createWidget(0, count, 232);
        if (playerNames != null) {
            for (int i = 0; i < playerNames.length; i++) {
                // The world owner's own name gets no line, which leaves that line empty.
                if (!playerNames[i].equals(DCCafeKakuro.world.ownerName)) {
                    widgets[69].setItem(i, 0, playerNames[i], (Image[]) null, i);
                }
            }
        }
        widgets[69].setItem(count - 2, 0, Resources.getText(237), (Image[]) null, 89);
        widgets[69].setItem(count - 1, 0, Resources.getText(344), (Image[]) null, 505);
        widgets[69].setCommand(0, 0);
        widgets[69].setCommand(5, 1);
        widgets[69].layout(screenWidth, screenHeight);
        widgets[89] = createWidget(0, 2, -1);
        widgets[89].setTitle(Resources.getText(341), (Image) null, 1);
        widgets[89].setTextField(0, 0, "", Resources.getText(342), null, 24, 0);
        widgets[89].setItem(1, 0, Resources.getText(341), (Image[]) null, 504);
        widgets[89].setCommand(0, 0);
        widgets[89].setCommand(5, 1);
        widgets[89].layout(screenWidth, screenHeight);
    }

    /**
     * Builds wardrobe screens 11 to 15, one per slot group, with up to 15 lines each. Each
     * labelled row goes to its group's list, at the next free line starting from 1. The value
     * returned for a line is the row index.
     */
    private void buildWardrobeWidgets() {
        // savedLines survives rebuilds; it records the line of each group's worn item.
        if (savedLines == null) {
            savedLines = new int[5];
        }
        int[] counts = new int[5];
        for (int i = 11; i < 16; i++) {
            widgets[i] = createWidget(0, 15, 0);
            widgets[i].setFont(menuFont);
            widgets[i].setTitle(PlayerProgress.getSlotName(i - 11), (Image) null, 1);
        }
        for (int i = 0; i < PlayerProgress.getRowCount(); i++) {
            String name;
            if ((name = DCCafeKakuro.profile.getLabel(i)).length() > 0) {
                int group = DCCafeKakuro.profile.getRowSlot(i);
                counts[group]++;
                // Rows past getPrevIndex are locked: they get sprite 241 and item state 1, and
                // picking one opens dialog 104.
                if (i > DCCafeKakuro.profile.getPrevIndex()) {
                    widgets[11 + group].setSpriteItem(counts[group], 0, name, resources[241], i);
                    widgets[11 + group].setItemState(counts[group], 1);
                } else {
                    Sprite icon;
                    // A row whose progress bit is set shows sprite 242; changeState clears the bit
                    // when the screen is left.
                    if (PlayerProgress.isBitSet(i)) {
                        icon = resources[242];
                    } else {
                        boolean current = DCCafeKakuro.profile.getSlot(group) == i;
                        if (current) {
                            // The line of the worn row is remembered, so a later choice can move
                            // sprite 240 off it.
                            savedLines[group] = counts[group];
                        }
                        icon = current ? resources[240] : null;
                    }
                    widgets[11 + group].setSpriteItem(counts[group], 0, name, icon, i);
                }
            }
        }
        for (int i = 11; i < 16; i++) {
            // Laid out at half the height above the bar; paintBoard places these lists just above
            // that bar.
            int y = Resources.getHeight() - Resources.getBarHeight() >> 1;
            widgets[i].layout(screenWidth, y);
            widgets[i].setCommand(0, 0);
            widgets[i].setCommand(10, 1);
        }
        widgets[104] = createDialog(360, 361, null, 0, 5);
    }

    /**
     * Makes an empty MenuList of the given type and line count; a labelId of -1 leaves it
     * untitled.
     */
    private static MenuList createWidget(int type, int count, int labelId) {
        MenuList form = new MenuList();
        form.setup(type, count, 0);
        if (labelId != -1) {
            form.setTitle(Resources.getText(labelId), (Image) null, 1);
        }
        return form;
    }

    /**
     * Number of load steps: three setup steps, one step per resource slot from 3 to 274, and the
     * final build at step 275. loadStep returns 276 after the final step.
     */
    public static int getResourceCount() {
        return 276;
    }

    // Loads one piece of data per call; the returned value is the next step.
    public final int loadStep(int step) {
        // Each break out of this block returns step + 1; the scan loop below returns its own step.
        loaded: {
            if (step == 0) {
                // The sprite table is static, so sprites loaded for an earlier instance stay in
                // place.
                if (resources == null) {
                    resources = new Sprite[272];
                }
                DCCafeKakuro.profile.images = resources;
                // Reads one data id per slot, from slot 1 to slot 271. On a read error the ids not
                // yet read stay 0, and those slots are skipped later.
                DataInputStream stream = Resources.openStream(327925);

                try {
                    this.resourceIds = new int[272];
                    this.resourceState = new byte[272];

                    for (int i = 1; i < 272; ++i) {
                        this.resourceIds[i] = stream.readInt();
                    }

                    stream.close();
                } catch (IOException e) {
                }

                for (int i = 0; i < resources.length; ++i) {
                    if (this.resourceState[i] == 3) {
                        resources[i] = null;
                        this.resourceState[i] = 0;
                    }
                }

                // Marks must follow the fresh resourceState array, which starts with every slot at
                // 0.
                this.preloadResources();
            } else if (step == 1) {
                // Both images are shared statics, loaded only while null; releaseImages clears
                // them.
                if (tileImage == null) { tileImage = Sprite.loadImage(196610, 0, 1); }
                if (overlayImage == null) { overlayImage = Sprite.loadImage(196612, 0, 1); }
            } else if (step == 2) {
                DCCafeKakuro.world.init(resources, tileImage);
                this.tileFlags = DCCafeKakuro.world.tileFlags;
                int[][] boardTiles = DCCafeKakuro.world.tiles;

                // Marks the sprite of every tile of the 110 that holds an object, so the scan
                // loads each sprite the map draws.
                for (int i = 0; i < 110; ++i) {
                    if (boardTiles[i][0] != 0) { this.markResource(Level.getSpriteId(boardTiles[i][0])); }
                }
            } else {
                // Steps 3 to 274 handle slot step - 3. Slots whose id is 0 or -1 are emptied and
                // skipped inside the loop, so one call loads at most one slot. Example: step 3
                // skips slot 0, whose id is never read, and goes on to slot 1.
                if (step < getResourceCount() - 1) {
                    int i = step - 3;
                    do {
                        if (this.resourceIds[i] != -1 && this.resourceIds[i] != 0) {
                            if (this.resourceIds[i] == -1) {
                                resources[i] = null;
                                break loaded;
                            }

                            // Slots outside this list are built from their data, with looping
                            // animation for the slots listed next.
                            if (i != 240 && i != 259 && i != 258 && i != 267 && i != 257 && i != 266 && i != 263
                                    && i != 262 && i != 264 && i != 260 && i != 256 && i != 255 && i != 261
                                    && i != 268 && i != 269 && i != 265 && i != 240 && i != 241 && i != 242) {
                                // A slot that is not marked in state 1 or 4 is left unloaded, and
                                // the call ends.
                                if (this.resourceState[i] != 1 && this.resourceState[i] != 4) {
                                    break loaded;
                                }

                                boolean looping = i == 254 || i == 253 || i == 251 || i == 252 || i == 250
                                        || i == 249 || i == 243 || i == 244 || i == 245;
                                if (resources[i] == null) {
                                    resources[i] = new Sprite(Sprite.loadData(this.resourceIds[i]), looping);
                                }

                                // A sprite that is already present is not reloaded, but its state
                                // still moves from 1 to 2 or from 4 to 5.
                                if (this.resourceState[i] == 1) {
                                    this.resourceState[i] = 2;
                                    break loaded;
                                }
                                this.resourceState[i] = 5;
                                break loaded;
                            }

                            if (this.resourceState[i] != 1 && this.resourceState[i] != 4) {
                                break loaded;
                            }

                            if (resources[i] == null) {
                                short[] data = Sprite.loadData(this.resourceIds[i]);
                                // The listed slots are built from three copies of the same data;
                                // slot 261 alone passes true as the second argument.
                                resources[i] = new Sprite(new short[][]{data, data, data}, i == 261);
                            }

                            if (this.resourceState[i] == 1) {
                                this.resourceState[i] = 2;
                                break loaded;
                            }
                            this.resourceState[i] = 5;
                            break loaded;
                        }

                        ++step;
                        // Skipped slots are emptied before the scan moves on.
                        resources[i] = null;
                        i = step - 3;
                    } while (step != getResourceCount() - 1);
                    // Reached when every slot left was skipped; 275 is returned, so the next call
                    // runs the final step.
                    return step;
                }

                // Final step: build every widget group and the name bars, then choose the first
                // screen.
                this.hudHeight = DCCafeKakuro.profile.getCachedHeight() + 20;
                this.headerHeight = (DCCafeKakuro.profile.getCachedHeight() >> 1) + 5;
                this.buildWidgets(-1);
                this.buildRows();

                // Only when no screen is requested: with a profile, status screen 1000 with
                // autoAdvance; without one, main menu 74.
                if (this.nextScreen == -1) {
                    if (DCCafeKakuro.profile.hasProfile()) {
                        this.autoAdvance = true;
                        this.nextScreen = 1000;
                    } else {
                        this.autoAdvance = false;
                        this.nextScreen = 74;
                    }
                }

                // A first visit overrides the choice with an intro tour: 1005 online with a
                // profile, 1003 otherwise.
                if (DCCafeKakuro.world.firstVisit) {
                    if (DCCafeKakuro.online && DCCafeKakuro.profile.hasProfile()) {
                        this.nextScreen = 1005;
                    } else {
                        this.nextScreen = 1003;
                    }

                    this.overlayTimer = 0;
                } else {
                    // Later visits start with the camera resting on building 0, with no pan
                    // running.
                    this.animProgress = 1024;
                    this.focusIndex = 0;
                    this.rows[this.focusIndex].reset();
                    this.camX = GameBase.intToFixed(DCCafeKakuro.world.getBuildingX(0));
                    this.camY = GameBase.intToFixed(DCCafeKakuro.world.getBuildingY(0));

                    // When connected, the level banner is shown for 10000 units of update time.
                    if (DCCafeKakuro.world.isConnected()) {
                        this.buildBanner();
                        this.overlayActive = true;
                        this.overlayTimer = 10000;
                    }
                }
            }
        }

        return step + 1;
    }

    /**
     * Builds the top banner titled with the owner name and level; it does nothing when the world
     * is not connected.
     */
    public final void buildBanner() {
        if (DCCafeKakuro.world.isConnected()) {
            this.overlayWidget = new MenuList();
            this.overlayWidget.setup(1, 1, 1);
            this.overlayWidget.setTitle(Resources.formatText(Resources.getText(355),
                            new String[]{DCCafeKakuro.world.ownerName, DCCafeKakuro.world.level + ""}),
                    (Image) null, 1);
            this.overlayWidget.layout(Resources.getWidth(), Resources.getHeight());
        }
    }

    /**
     * Builds the name bars under the map: rows 0 to 13 titled from labels, and row 11 replaced by
     * an untitled bar for the selected player's name.
     */
    public final void buildRows() {
        this.labels = new String[14];
        this.labels[0] = Resources.getText(209);
        this.labels[2] = Resources.getText(211);
        this.labels[3] = Resources.getText(212);
        this.labels[4] = Resources.getText(213);
        this.labels[1] = Resources.getText(210);
        // Two thirds of the screen width, narrowed so that the sprites paintNameBar draws on both
        // sides still fit. Example: width 240 gives 160.
        int twoThirds = Resources.getWidth() / 3 << 1;
        int width;
        if (resources[251] != null) {
            width = Math.min(twoThirds, Resources.getWidth() - (resources[251].getWidth() << 1));
        } else {
            width = Resources.getWidth() - (Resources.getWidth() >> 4);
        }
        this.rows = new MenuList[15];

        for (int i = 0; i < 14; ++i) {
            this.rows[i] = new MenuList();
            this.rows[i].setup(2, 1, 1);
            this.rows[i].setTitle(this.labels[i], (Image) null, 1);
            this.rows[i].layout(width, 100);
        }

        this.rows[11] = new MenuList();
        this.rows[11].setup(2, 1, 1);
        this.rows[11].setTitle("", (Image) null, 1);
        this.rows[11].layout(width, 100);
        // Example: a bar height of 20 gives 40, so the bar starts 40 pixels below its resting
        // place and scrolls up on the map.
        scrollLimit = 2 * this.rows[0].barHeight;
        this.displayScroll = scrollLimit;
    }

    /**
     * Marks a slot for loading. Only slots 1 to 271 in state 0 change, so a repeated mark or a
     * mark on a loaded slot is ignored.
     */
    public final void markResource(int res) {
        if (res > 0 && res < 272 && this.resourceState[res] == 0) {
            this.resourceState[res] = 1;
        }
    }

    /**
     * Like markResource but marks state 4; the sprite loads into state 5, which releaseImages
     * keeps.
     */
    private void markPersistent(int res) {
        if (res > 0 && res < 272 && this.resourceState[res] == 0) {
            this.resourceState[res] = 4;
        }
    }

    /**
     * Handles one key event. Type 0 events carry a key code, where code 53 is fire. Type 3 events
     * carry a phase: phase 0 counts as fire, phases 2 and 3 as select. Dialogs and menus below
     * 1000 mostly pass the key to their widget; the map screens move focus, the camera or the
     * screen.
     */
    public final void handleKey(int type, int key) {
        int code = Resources.getKeyCode(key);
        boolean fire = type == 0 && code == 53;
        // A fire press whose key has no binding at index 1; used to submit the text-entry screens
        // 90 and 10.
        boolean cancel = fire && Resources.getKeyBinding(key, 1) == null;
        boolean select = false;
        if (type == 3) {
            int soft = Resources.getKeyPhase(key);
            if (soft == 0) {
                fire = true;
            }
            select = soft == 2 || soft == 3;
        }
        int state = this.screenId;
        if (state < 1000) {
            // On wardrobe screens, key codes 52 and 54 start a slide to the neighbouring group
            // instead of reaching the list.
            if (type == 0 && isMenuState(state) && (code == 52 || code == 54)) {
                this.startSlide(code);
                return;
            }
            // On name entry 90 a name of three or more characters starts the new profile; a
            // shorter one is ignored and the key goes nowhere.
            if ((cancel || type == 3 && key == 1) && state == 90) {
                String name = widgets[90].getInputText(0);
                if (name.length() >= 3) {
                    this.submitName(name);
                    return;
                }
            } else if ((cancel || type == 3 && key == 1) && state == 10) {
                this.submitMotto();
                return;
            } else if (this.pendingState != 19 && this.lastState != 21 && this.screenId != -1) {
                widgets[this.screenId].handleKey(key, type);
                return;
            }
        } else {
            if (state == 1001) {
                if (fire) {
                    // The action runs on the next map tick through handleFocusAction.
                    actionPending = true;
                    return;
                }
                if (type == 0) {
                    if (code == 50) {
                        // In play mode 1, building 1 is skipped by moving once more. Example:
                        // focus 0 and code 56 give 1, which is skipped to downFocusTable[1] = 2.
                        this.focusIndex = upFocusTable[this.focusIndex];
                        if (DCCafeKakuro.playMode == 1 && this.focusIndex == 1) {
                            this.focusIndex = upFocusTable[this.focusIndex];
                        }
                    } else if (code == 56) {
                        this.focusIndex = downFocusTable[this.focusIndex];
                        if (DCCafeKakuro.playMode == 1 && this.focusIndex == 1) {
                            this.focusIndex = downFocusTable[this.focusIndex];
                        }
                    } else if (code == 52) {
                        this.focusIndex = prevFocusTable[this.focusIndex];
                        if (DCCafeKakuro.playMode == 1 && this.focusIndex == 1) {
                            this.focusIndex = prevFocusTable[this.focusIndex];
                        }
                    } else if (code == 54) {
                        this.focusIndex = nextFocusTable[this.focusIndex];
                        if (DCCafeKakuro.playMode == 1 && this.focusIndex == 1) {
                            this.focusIndex = nextFocusTable[this.focusIndex];
                        }
                    }
                    // Every move restarts the pan from the current camera to the newly focused
                    // building and resets its name bar.
                    this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY),
                            DCCafeKakuro.world.getBuildingX(this.focusIndex), DCCafeKakuro.world.getBuildingY(this.focusIndex));
                    this.rows[this.focusIndex].reset();
                    return;
                }
                // Select on the map returns to main menu 74.
                if (select) {
                    this.nextScreen = 74;
                    return;
                }
            } else if (state == 1002) {
                if (fire) {
                    // Fire opens the quiz prompt for the selected player after a camera pan.
                    this.showQuizPrompt();
                    return;
                }
                if (select) {
                    this.gotoState(1, false);
                    return;
                }
                // Keys 52 and 54 step through the players with wrap-around and are ignored during
                // a pan. Example: three players, index 0 and code 52 give index 2.
                if (type == 0 && !this.transitioning && (code == 52 || code == 54)) {
                    if (code == 52) {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = DCCafeKakuro.world.playerCount - 1;
                        }
                        this.updateSelectionLabel();
                    } else {
                        this.selectedIndex++;
                        if (this.selectedIndex >= DCCafeKakuro.world.playerCount) {
                            this.selectedIndex = 0;
                        }
                        this.updateSelectionLabel();
                    }
                    this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY),
                            DCCafeKakuro.world.getPlayerX(this.selectedIndex), DCCafeKakuro.world.getPlayerY(this.selectedIndex));
                    return;
                }
            } else if (fire) {
                // Fire on an intro screen skips the rest of the tour or pause and moves on as the
                // tick would.
                if (state == 1003) {
                    this.nextScreen = 41;
                    return;
                }
                if (state == 1004) {
                    if (!this.autoAdvance) {
                        this.nextScreen = 42;
                        return;
                    }
                    this.gotoState(0, false);
                    return;
                }
                if (state == 1005) {
                    if (DCCafeKakuro.inviteEnabled) {
                        this.nextScreen = 46;
                        return;
                    }
                    this.gotoState(0, false);
                    return;
                }
            }
        }
    }

    /**
     * Starts a new pan from one pixel position to another; animProgress 0 restarts the blend in
     * advanceAnim.
     */
    private void setCamTarget(int fromX, int fromY, int toX, int toY) {
        this.camX = GameBase.intToFixed(fromX);
        this.camY = GameBase.intToFixed(fromY);
        this.startX = this.camX;
        this.startY = this.camY;
        this.targetX = GameBase.intToFixed(toX);
        this.targetY = GameBase.intToFixed(toY);
        this.animProgress = 0;
    }

    /**
     * Starts a slide between wardrobe screens, wrapping from 15 to 11 and back. The slide starts
     * at the screen width minus half the side margin. Example: width 240, screenWidth 170 gives
     * 240 - 35 = 205.
     */
    private void startSlide(int key) {
        int screen = this.screenId;
        this.slideDir = key == 52 ? 1 : -1;
        this.slideFrom = this.screenId;
        this.slideOffset = Resources.getWidth() - (Resources.getWidth() - screenWidth >> 1);

        if (key == 54) {
            screen++;
            if (screen > 15) {
                screen = 11;
            }
        } else if (key == 52) {
            screen--;
            if (screen < 11) {
                screen = 15;
            }
        }
        this.nextScreen = screen;
    }

    /**
     * Returns to the map focused on building index: it pans there and requests screen 1001.
     * checkDaysAway runs after the request, so its absence dialog 67 replaces 1001 when it is due.
     */
    private void gotoState(int index, boolean flag) {
        setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY), DCCafeKakuro.world.getBuildingX(index),
                DCCafeKakuro.world.getBuildingY(index));
        this.nextScreen = 1001;
        this.checkDaysAway();
        this.focusIndex = index;
        this.rows[this.focusIndex].reset();
    }

    /**
     * Fills dialog 0 with the selected player's motto, then pans to that player. When the pan
     * ends, update opens screen 1 for player 0 and screen 0 for anyone else.
     */
    private void showQuizPrompt() {
        PlayerProgress player = DCCafeKakuro.world.getPlayer(this.selectedIndex);
        String text = Resources.formatText(Resources.getText(316), new String[]{player.getMotto()});
        widgets[0].setTitle(player.name, (Image) null, 1);
        widgets[0].setItem(0, 1, text, (Image[]) null, 0);
        widgets[0].layout(screenWidth, Resources.getHeight() >> 1);
        this.panToPlayer();
        // Reset here, so every run starts its count from 0.
        this.rightGuesses = 0;
    }

    /**
     * Shows the selected player's name in bar 11 at half the screen width, and restarts sprite 253
     * at frame 0.
     */
    private void updateSelectionLabel() {
        this.rows[11].setTitle(DCCafeKakuro.world.getPlayer(this.selectedIndex).name, (Image) null, 1);
        this.rows[11].layout(Resources.getWidth() >> 1, 100);
        resources[253].setFrame(0);
    }

    /**
     * Shows result dialog 2 for the run: texts 320 and 319 when all the player's flags are used,
     * 318 and 317 otherwise, with the singular text for exactly one right guess.
     */
    private void showResult() {
        PlayerProgress player = DCCafeKakuro.world.getPlayer(this.selectedIndex);
        String text;
        if (player.allFlagsUsed()) {
            if (this.rightGuesses == 1) {
                text = Resources.formatText(Resources.getText(320), new String[]{"" + this.rightGuesses});
            } else {
                text = Resources.formatText(Resources.getText(319), new String[]{"" + this.rightGuesses});
            }
        } else if (this.rightGuesses == 1) {
            text = Resources.formatText(Resources.getText(318), new String[]{"" + this.rightGuesses});
        } else {
            text = Resources.formatText(Resources.getText(317), new String[]{"" + this.rightGuesses});
        }
        widgets[2].setTitle(player.name, (Image) null, 1);
        widgets[2].setItem(0, 1, text, (Image[]) null, 0);
        widgets[2].layout(screenWidth, Resources.getHeight() >> 1);
        this.nextScreen = 2;
    }

    /**
     * Wardrobe group screens are 11 to 15; the other screen tests in this class depend on this
     * range.
     */
    public static boolean isMenuState(int state) {
        return state >= 11 && state <= 15;
    }

    /**
     * Runs the action of the focused building. Most foci open a screen; foci 8 and 10 pan to their
     * building and hand pendingState 3 or 2 to the caller. Screens that need a profile open
     * profile start dialog 35 when none exists.
     */
    private void handleFocusAction() {
        this.dirty = false;

        switch (this.focusIndex) {
            case 0:
                this.nextScreen = 1001;
                this.pendingState = 1;
                break;
            // The quiz needs a connected world; offline, dialog 21 opens instead.
            case 1:
                this.lastIndex = 0;
                if (DCCafeKakuro.world.isConnected()) {
                    this.nextScreen = 1002;
                } else {
                    this.nextScreen = 21;
                }
                break;
            case 2:
                if (DCCafeKakuro.profile.hasProfile()) {
                    // The worn slots are saved before the wardrobe opens, so slotsChanged can tell
                    // later whether anything changed.
                    DCCafeKakuro.profile.saveSlots();
                    this.nextScreen = 11;
                } else {
                    this.nextScreen = 35;
                }
                break;
            // Game entry: play mode 1 and connected worlds open menu 70; a pending restart opens
            // dialog 76 once; offline online-mode play opens dialog 44; with extras off and
            // offline, score card 71 opens directly.
            case 3:
                if (DCCafeKakuro.profile.hasProfile()) {
                    if (DCCafeKakuro.extrasEnabled || DCCafeKakuro.online) {
                        if (DCCafeKakuro.playMode == 1) {
                            this.nextScreen = 70;
                        } else if (pendingRestart) {
                            this.nextScreen = 76;
                            pendingRestart = false;
                        } else if (DCCafeKakuro.world.isConnected()) {
                            this.nextScreen = 70;
                        } else {
                            this.nextScreen = 44;
                        }
                    } else {
                        this.nextScreen = 71;
                    }
                } else {
                    this.nextScreen = 35;
                }
                break;
            case 4:
                if (DCCafeKakuro.profile.hasProfile()) {
                    this.nextScreen = 85;
                } else {
                    this.nextScreen = 35;
                }
                break;
            case 5:
                this.nextScreen = 78;
                break;
            case 6:
                this.nextScreen = 75;
                break;
            case 7:
                this.nextScreen = 17;
                break;
            case 8:
                this.gotoState(8, false);
                this.pendingState = 3;
                break;
            case 9:
                this.nextScreen = 72;
                break;
            case 10:
                SmsSender.setMenuTitle(Resources.getText(98));
                // Sets the title and text of the message that pendingState 2 asks the caller to
                // send.
                SmsSender.setMessageText(Resources.getText(348));
                this.gotoState(10, false);
                this.pendingState = 2;
        }
    }

    /**
     * Moves the quiz to the selected player's next unused question and fills dialog 5. The answer
     * is formatted from the player's stored value: for questions 3 and 1 the stored label when the
     * counter is 1, a picked label otherwise; for question 0 a random tally chosen by whether the
     * counter is 1.
     */
    private void showNextLine() {
        PlayerProgress player = DCCafeKakuro.world.getPlayer(this.selectedIndex);
        this.lastIndex = player.pickUnusedFlag();
        this.questionCount++;

        // The run ends when no result is pending or after five lines; questionCount is then reset.
        if (this.lastIndex == -1 || this.questionCount > 5) {
            this.questionCount = 0;
            this.showResult();
            return;
        }

        widgets[5].setTitle(DCCafeKakuro.world.getPlayerName(this.selectedIndex), (Image) null, 1);
        // questionTextIds maps a question index to its text id; the id after it holds the
        // profile's own version used on dialog 6.
        String text = Resources.getText(PlayerProgress.questionTextIds[this.lastIndex]);
        if (this.lastIndex == 3) {
            if (player.getCounter(this.lastIndex) == 1) {
                text = Resources.formatText(text, new String[]{player.getLabelFor(4)});
            } else {
                text = Resources.formatText(text, new String[]{player.pickLabelFor(4)});
            }
        } else if (this.lastIndex == 0) {
            boolean won = player.getCounter(this.lastIndex) == 1;
            text = Resources.formatText(text, new String[]{player.pickRandomTally(won)});
        } else if (this.lastIndex == 1) {
            if (player.getCounter(this.lastIndex) == 1) {
                text = Resources.formatText(text, new String[]{player.getLabelFor(2)});
            } else {
                text = Resources.formatText(text, new String[]{player.pickLabelFor(2)});
            }
        }

        widgets[5].setItem(0, 1, text, (Image[]) null, 0);
        widgets[5].layout(screenWidth, Resources.getHeight() >> 1);
        this.nextScreen = 5;
    }

    /**
     * Advances one frame and returns the code for the caller. A pending screen is applied first,
     * so the rest of the frame works on the new screen. A code set by a handler is returned for
     * exactly one call, then 0.
     */
    public final int update(int delta) {
        if (this.nextScreen != -1) {
            this.changeState(this.nextScreen);
            this.nextScreen = -1;
        }

        this.updateShake(delta);
        // While a pan is running, only the camera moves. When it ends, screen 8 shows its dialog;
        // otherwise screen 1 opens for player 0 and screen 0 for any other player.
        if (this.transitioning) {
            if (this.animProgress < 1024) {
                this.advanceAnim(delta);
            } else {
                if (this.screenId == 8) {
                    // changeState runs while transitioning is still true, so it shows dialog 8
                    // instead of starting another pan.
                    this.changeState(8);
                } else if (this.selectedIndex == 0) {
                    this.nextScreen = 1;
                } else {
                    this.nextScreen = 0;
                }
                this.transitioning = false;
            }
        } else if (this.screenId < 1000) {
            this.updateTimer(delta);
        } else {
            this.updateStateTick(delta);
        }

        // The banner counts down only on map screens; when it is off, the notice sprite animates
        // while a notice is waiting.
        if (this.isOverlayActive()) {
            this.overlayWidget.update(DCCafeKakuro.animTick);
            this.overlayTimer -= delta;
            if (this.overlayTimer <= 0) {
                this.overlayActive = false;
            }
        } else if (DCCafeKakuro.world.checkNotice(false)) {
            resources[261].advance(DCCafeKakuro.animTick);
        }
        resources[254].advance(DCCafeKakuro.animTick);
        resources[253].advance(DCCafeKakuro.animTick);
        resources[243].advance(DCCafeKakuro.animTick);
        resources[244].advance(DCCafeKakuro.animTick);
        resources[245].advance(DCCafeKakuro.animTick);
        // Example: a handler sets 5 while lastState is 0. This call stores 5, clears screenId to
        // -1 and returns 5; the next call sees 0 and returns 0. Codes 0, 2, 3 and 17 keep the
        // current screen.
        if (this.pendingState != this.lastState) {
            this.lastState = this.pendingState;
            this.pendingState = 0;
            if (this.lastState == 3 || this.lastState == 2 || this.lastState == 0
                    || this.lastState == 17) {
                return this.lastState;
            }
            this.screenId = -1;
        }
        return this.lastState;
    }

    /**
     * Per-frame work of the map screens: 1000 chooses a message, 1001 animates buildings and runs
     * deferred fire actions, 1002 moves the camera to the chosen player, 1003 and 1005 tour the
     * boardOffsets, and 1004 pans to the profile's player and waits.
     */
    private void updateStateTick(int delta) {
        int state = this.screenId;

        if (state == 1000) {
            this.showStatusMessage();
        } else if (state == 1001) {
            DCCafeKakuro.world.update(DCCafeKakuro.animTick);
            resources[251].advance(DCCafeKakuro.animTick);
            resources[252].advance(DCCafeKakuro.animTick);
            resources[250].advance(DCCafeKakuro.animTick);
            resources[249].advance(DCCafeKakuro.animTick);
            this.rows[this.focusIndex].update(DCCafeKakuro.animTick);
            if (this.animProgress < 1024) {
                this.advanceAnim(delta);
            }
            // A fire press in handleKey only sets actionPending; the action is carried out here on
            // the next tick.
            if (actionPending) {
                this.handleFocusAction();
                actionPending = false;
            }
        } else if (state == 1002) {
            DCCafeKakuro.world.update(DCCafeKakuro.animTick);
            this.rows[11].update(DCCafeKakuro.animTick);
            this.advanceAnim(delta);
        } else if (state == 1003 || state == 1005) {
            // Each finished leg raises animStep and pans to the next offset. The tour stops when
            // the camera sits at the last offset or after 4000 units. Example: from step 1 the
            // pans go to offsets 2 and 3, then screen 41 or 46 opens.
            this.animTimer += delta;
            if (this.animProgress < 1024) {
                this.advanceAnim(delta);
            } else {
                this.animStep++;
                if (this.animTimer < 4000) {
                    if (boardOffsets[3][0] * 24 != GameBase.fixedToInt(this.camX)
                            || boardOffsets[3][1] * 12 != GameBase.fixedToInt(this.camY)) {
                        this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY),
                                boardOffsets[this.animStep][0] * 24, boardOffsets[this.animStep][1] * 12);
                        return;
                    }
                }
                if (state == 1003) {
                    this.nextScreen = 41;
                } else if (DCCafeKakuro.inviteEnabled) {
                    this.nextScreen = 46;
                } else {
                    this.gotoState(0, false);
                }
            }
        } else if (state == 1004) {
            // The wait runs only after the pan. Coming from name entry 90 the timer starts at 0,
            // giving a 4000 pause; otherwise it starts at 4000 and the screen leaves as soon as
            // the pan ends.
            if (this.animProgress < 1024) {
                this.advanceAnim(delta);
            } else {
                this.animTimer += delta;
                if (this.animTimer >= 4000) {
                    if (!this.autoAdvance) {
                        this.nextScreen = 42;
                    } else {
                        this.gotoState(0, false);
                    }
                }
            }
        }
    }

    /**
     * Per-frame work of dialog screens. It counts down a pending guess, runs the tour behind
     * dialog 41, then acts on the widget's result. result[0] 0 carries a command id in result[1];
     * result[0] 1 carries the value of the picked line.
     */
    private void updateTimer(int delta) {
        if (this.timerTicks >= 0) {
            if (this.screenId != 99) {
                this.timerTicks -= delta;
            }
            if (this.timerTicks < 0) {
                // On screen 5 the guess in quizGuess (1 or 2) is compared with the player's stored
                // result. A match raises rightGuesses and shows screen 3; otherwise screen 4 is
                // shown. On screen 6 the guess is stored as the profile's own answer.
                if (this.screenId == 5) {
                    if (DCCafeKakuro.world.getPlayer(this.selectedIndex).getCounter(this.lastIndex) == this.quizGuess) {
                        this.rightGuesses++;
                        this.nextScreen = 3;
                    } else {
                        this.nextScreen = 4;
                    }
                } else {
                    DCCafeKakuro.profile.setCounter(this.lastIndex, this.quizGuess);
                    this.showNextLine();
                }
            }
        }

        // Dialog 41 tours the board behind it, one offset per finished pan, stopping at the last
        // of the four.
        if (this.screenId == 41) {
            if (this.animProgress < 1024) {
                this.advanceAnim(delta);
            } else if (this.animStep < boardOffsets.length - 1) {
                this.animStep++;
                this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY),
                        boardOffsets[this.animStep][0] * 24, boardOffsets[this.animStep][1] * 12);
            }
        }
        int[] result = widgets[this.screenId].update(DCCafeKakuro.animTick);
        if (result != null) {
            this.dirty = false;
        }

        if (result != null && result[0] == 0) {
            switch (result[1]) {
                // Command 1 confirms: onboarding dialog 43 returns to the map with code 20, the
                // quiz intro 1 and result 2 go back to player choice 1002, and most other screens
                // return to the focused building.
                case 1:
                    if (this.screenId == 43) {
                        this.autoAdvance = true;
                        this.gotoState(0, false);
                        this.pendingState = 20;
                    } else if (this.screenId == 7) {
                        this.nextScreen = 70;
                    } else if (this.screenId == 9) {
                        this.nextScreen = 70;
                    } else if (this.screenId == 105) {
                        this.nextScreen = 78;
                    } else if (this.screenId == 35) {
                        if (DCCafeKakuro.online) {
                            this.nextScreen = 80;
                        } else {
                            this.nextScreen = 16;
                        }
                    } else if (this.screenId == 1) {
                        this.nextScreen = 1002;
                    } else if (this.screenId == 2) {
                        // The profile advances by the right guesses; new items make the wardrobe
                        // lists be rebuilt.
                        if (this.rightGuesses > 0) {
                            DCCafeKakuro.scoreChanged = true;
                        }
                        DCCafeKakuro.profile.advanceBy(this.rightGuesses);
                        if (DCCafeKakuro.profile.hasPending()) {
                            this.buildWardrobeWidgets();
                        }
                        this.nextScreen = 1002;
                    } else if (this.screenId == 101) {
                        this.pendingState = 22;
                    } else if (this.screenId == 67) {
                        this.nextScreen = 1001;
                    } else if (this.screenId != 83 && this.screenId != 16 && this.screenId != 82
                            && this.screenId != 68 && this.screenId != 89
                            && (this.screenId < 47 || this.screenId > 63)) {
                        this.gotoState(this.focusIndex, true);
                    }
                    break;
                // Command 2 is the first answer on most yes/no dialogs: for example 45 asks for a
                // settings reset, 19 and 18 send request 5, and 39 and 40 leave play mode 1 with
                // code 6.
                case 2:
                    if (this.screenId == 45) {
                        Settings.getInstance().resetRequested = true;
                    } else if (this.screenId == 19) {
                        this.setPending(5);
                    } else if (this.screenId == 18) {
                        this.setPending(5);
                    } else if (this.screenId == 46) {
                        SmsSender.setMenuTitle(Resources.formatText(Resources.getText(321), new String[]{DCCafeKakuro.world.inviteCode}));
                        SmsSender.setMessageText(Resources.formatText(Resources.getText(347), new String[]{DCCafeKakuro.world.inviteCode}));
                        this.gotoState(0, false);
                        this.pendingState = 2;
                    } else if (this.screenId == 39 || this.screenId == 40) {
                        DCCafeKakuro.playMode = 0;
                        DCCafeKakuro.needsLogin = false;
                        this.pendingState = 6;
                    } else if ((this.screenId == 5 || this.screenId == 6) && this.timerTicks <= 0) {
                        this.timerTicks = 1500;
                        this.quizGuess = 1;
                        this.popupText = Resources.getText(72);
                        Resources.clearEvents();
                    } else if (this.screenId == 0) {
                        // The comparison is prepared before the first line, so showNextLine can
                        // read this player's stored answers against the profile.
                        DCCafeKakuro.world.getPlayer(this.selectedIndex).prepareComparison(DCCafeKakuro.profile);
                        this.showNextLine();
                    } else if (this.screenId == 36) {
                        this.overlayWidget = null;
                        this.overlayActive = false;
                        this.pendingState = 4;
                    } else if (this.screenId == 76) {
                        this.nextScreen = 77;
                    } else if (this.screenId == 102) {
                        this.buildAccountMenu();
                        this.fromRegisterPrompt = true;
                        this.nextScreen = 93;
                    }
                    break;
                // Command 5 goes back one level. dirty is set first, so the widget reopened keeps
                // its selection.
                case 5:
                    this.dirty = true;
                    if (this.screenId == 79) {
                        this.nextScreen = 78;
                    } else if (this.screenId == 90) {
                        this.nextScreen = 16;
                    } else if (this.screenId == 80) {
                        this.nextScreen = 41;
                    } else if (this.screenId == 78) {
                        // Leaving options starts a random music track and hands code 21 to the
                        // caller.
                        this.nextScreen = 74;
                        playTone();
                        this.pendingState = 21;
                    } else if (this.screenId == 17 || this.screenId == 75 || this.screenId == 72) {
                        this.nextScreen = 74;
                    } else if (this.screenId == 89) {
                        this.nextScreen = 69;
                    } else if (DCCafeKakuro.online && (this.screenId == 69 || this.screenId == 82
                            || this.screenId == 71 || this.screenId == 68)) {
                        this.nextScreen = 70;
                    } else if (!DCCafeKakuro.online && this.screenId == 71) {
                        if (!DCCafeKakuro.extrasEnabled) {
                            this.gotoState(this.focusIndex, true);
                        } else {
                            this.nextScreen = 70;
                        }
                    } else if (this.screenId == 97 || this.screenId == 98) {
                        this.nextScreen = 82;
                    } else if (this.screenId == 96) {
                        this.nextScreen = 97;
                    } else if (this.screenId == 93) {
                        // Closing account form 93 with account status 0 returns to the register
                        // prompt when it came from there, otherwise to account card 82; other
                        // statuses go to choice list 97.
                        if (DCCafeKakuro.getAccountStatus() == 0) {
                            if (this.fromRegisterPrompt) {
                                this.fromRegisterPrompt = false;
                                this.nextScreen = 102;
                            } else {
                                this.nextScreen = 82;
                            }
                        } else {
                            this.nextScreen = 97;
                        }
                    } else if (this.screenId == 22 || this.screenId == 23
                            || this.screenId == 24 || (this.screenId >= 25 && this.screenId <= 34)) {
                        this.nextScreen = 75;
                    } else if (this.screenId == 86) {
                        this.nextScreen = 85;
                    } else if (this.screenId >= 47 && this.screenId <= 63) {
                        if (DCCafeKakuro.online && DCCafeKakuro.playMode != 1) {
                            this.nextScreen = 86;
                        } else {
                            this.nextScreen = 85;
                        }
                    } else if (this.screenId == 35) {
                        this.nextScreen = 41;
                    } else if (this.screenId == 104) {
                        this.nextScreen = this.pendingScreen;
                    } else if (this.screenId == 83) {
                        this.nextScreen = 80;
                    } else if (this.screenId == 92) {
                        this.nextScreen = 91;
                    } else if (this.screenId == 101) {
                        this.nextScreen = this.returnTarget;
                    } else if (this.screenId == 91) {
                        this.pendingState = 15;
                        this.nextScreen = 85;
                    } else {
                        this.gotoState(this.focusIndex, true);
                    }
                    break;
                case 6:
                    this.nextScreen = 45;
                    break;
                // Command 7 is the second answer: it cancels dialogs 45 and 36, and on 19 shows
                // the profile without uploading, with code 20.
                case 7:
                    if (this.screenId == 45) {
                        this.nextScreen = 74;
                    } else if (this.screenId == 36) {
                        this.nextScreen = 78;
                    } else if (this.screenId == 19) {
                        this.nextScreen = 1004;
                        this.pendingState = 20;
                    } else if ((this.screenId == 5 || this.screenId == 6) && this.timerTicks <= 0) {
                        this.timerTicks = 1500;
                        this.popupText = Resources.getText(77);
                        this.quizGuess = 2;
                        Resources.clearEvents();
                    } else {
                        // On restart dialog 76 the second answer opens profile start 35 without a
                        // profile, or dialog 40 when not connected; otherwise nothing happens.
                        if (this.screenId == 76) {
                            if (!DCCafeKakuro.profile.hasProfile()) {
                                this.nextScreen = 35;
                                break;
                            } else if (!DCCafeKakuro.world.isConnected()) {
                                this.nextScreen = 40;
                                break;
                            }
                        } else if (this.screenId == 0) {
                            this.nextScreen = 1002;
                        } else if (this.screenId == 102) {
                            this.nextScreen = 103;
                        } else {
                            if (this.screenId == 40) {
                                this.pendingState = 20;
                            }
                            this.gotoState(this.focusIndex, true);
                        }
                    }
                    break;
                // Cases 30 and 28 fall through when their screen test fails, so those commands on
                // other screens are handled as command 10.
                case 30:
                    if (this.screenId == 82) {
                        this.nextScreen = 93;
                        break;
                    }
                case 28:
                    if (this.screenId == 3 || this.screenId == 4) {
                        this.showResult();
                        break;
                    }
                case 10:
                    // Confirming choice form 16 online asks for a name on screen 90 unless a name
                    // is already pending, which is used at once with code 18. Offline, the profile
                    // is reset and its player is shown on 1004.
                    if (this.screenId == 16) {
                        if (DCCafeKakuro.online) {
                            if (DCCafeKakuro.pendingName == null) {
                                this.nextScreen = 90;
                                return;
                            } else {
                                this.submitName(DCCafeKakuro.pendingName);
                                DCCafeKakuro.pendingName = null;
                                this.pendingState = 18;
                                return;
                            }
                        } else {
                            DCCafeKakuro.profile.reset(true);
                            this.buildWardrobeWidgets();
                            this.nextScreen = 1004;
                        }
                    } else if (isMenuState(this.screenId)) {
                        // Closing a wardrobe screen after changes asks on dialog 19 before
                        // uploading when connected outside play mode 1. Otherwise screen 1004
                        // opens, with code 20 when slots changed.
                        if (DCCafeKakuro.profile.slotsChanged() && DCCafeKakuro.world.isConnected()
                                && DCCafeKakuro.playMode != 1) {
                            this.nextScreen = 19;
                        } else {
                            if (DCCafeKakuro.profile.slotsChanged()) {
                                this.pendingState = 20;
                            }
                            this.nextScreen = 1004;
                        }
                    }
                    break;
                case 12:
                    if (this.screenId == 21) {
                        this.nextScreen = 39;
                    } else if (this.screenId == 44) {
                        this.nextScreen = 40;
                    } else if (this.screenId == 41) {
                        if (DCCafeKakuro.online) {
                            this.nextScreen = 80;
                        } else {
                            this.nextScreen = 16;
                        }
                    } else if (this.screenId == 42) {
                        this.nextScreen = 43;
                    } else if (this.screenId == 3 || this.screenId == 4) {
                        // For the first five lines the profile supplies its next question. The
                        // question text is the id that follows the line's text in questionTextIds.
                        if (this.lastIndex < 5) {
                            this.lastIndex = DCCafeKakuro.profile.pickFreeIndex(false);
                            if (this.lastIndex != -1) {
                                widgets[6].setItem(0, 1, Resources.getText(PlayerProgress.questionTextIds[this.lastIndex] + 1),
                                        (Image[]) null, 0);
                                widgets[6].layout(screenWidth, Resources.getHeight() >> 1);
                                this.nextScreen = 6;
                                return;
                            }
                            this.showNextLine();
                        } else if (!DCCafeKakuro.profile.isUnlocked(this.lastIndex)) {
                            widgets[6].setItem(0, 1, Resources.getText(PlayerProgress.questionTextIds[this.lastIndex] + 1),
                                    (Image[]) null, 0);
                            widgets[6].layout(screenWidth, Resources.getHeight() >> 1);
                            this.nextScreen = 6;
                        } else {
                            this.showNextLine();
                        }
                    } else if (this.screenId == 82) {
                        this.nextScreen = 97;
                    }
                    break;
                // Command 13 always returns to main menu 74.
                case 13:
                    this.nextScreen = 74;
                    break;
                case 14:
                    if (this.screenId == 8) {
                        this.gotoState(0, true);
                    }
                    break;
                case 15:
                    this.dirty = true;
                    // Resuming from popup 99: previousState 12 hands code 3, and previousState 5
                    // hands code 17 and sets screenId to 85 directly, without changeState. Other
                    // cases reopen returnScreen, with music restarted except for the option
                    // screens 78, 36, 79 and 105.
                    if (this.screenId == 99) {
                        if (DCCafeKakuro.previousState == 12) {
                            this.pendingState = 3;
                            this.nextScreen = this.returnScreen;
                        } else if (DCCafeKakuro.previousState == 5) {
                            this.pendingState = 17;
                            this.screenId = 85;
                        } else {
                            this.nextScreen = this.returnScreen;
                            if (this.returnScreen != 78 && this.returnScreen != 36
                                    && this.returnScreen != 79 && this.returnScreen != 105) {
                                playTone();
                            }
                        }
                    }
                    break;
                case 20:
                    // Opens the link from setting 10 unless it is "nolink"; dialog 72 carries
                    // command 20 only when such a link exists.
                    if (this.screenId == 72) {
                        String link = Resources.getSetting(10);
                        if (!link.equals("nolink")) {
                            DCCafeKakuro.openLink(link);
                        }
                    }
                    break;
                case 29:
                    this.setPending(5);
                    break;
                // Banner command of dialog 8: kind 5 sends request 5, and kind 25 opens the news
                // link. If opening fails, news is switched off and marked read.
                case 102:
                    if (this.bannerKind == 5) {
                        this.setPending(5);
                    } else if (this.bannerKind == 25) {
                        try {
                            DCCafeKakuro.openLink(DCCafeKakuro.newsLink);
                        } catch (Exception e) {
                            DCCafeKakuro.newsEnabled = false;
                            DCCafeKakuro.hasNews = false;
                        }
                    }
            }
        } else if (result != null && result[0] == 1) {
            // Selections outside wardrobe screens are routed by screen; a default value above 0 is
            // opened as a screen.
            if (this.screenId < 11 || this.screenId > 15) {
                switch (this.screenId) {
                    case 16:
                        if (result[1] == 500) {
                            DCCafeKakuro.profile.variant = widgets[16].getSelection(1);
                        } else if (result[1] == 501) {
                            DCCafeKakuro.profile.type = widgets[16].getSelection(0);
                        }
                        break;
                    case 68:
                        if (result[1] == 503) {
                            this.setPending(8);
                            // The request code is set before params[0] is filled, so both are in
                            // place before update returns the code.
                            this.params[0] = widgets[68].getInputText(0);
                        }
                        break;
                    case 69:
                        if (result[1] == 89) {
                            this.nextScreen = result[1];
                        } else if (result[1] == 505) {
                            this.setPending(10);
                        } else {
                            this.setPending(9);
                            // Any value other than 89 and 505 is a line index into messages.
                            this.params[0] = this.messages[result[1]];
                        }
                        break;
                    case 70:
                        if (result[1] == 504) {
                            // Hint and message screens need a login: when needsLogin is set, the
                            // login prompt 101 opens and remembers this screen.
                            if (DCCafeKakuro.needsLogin) {
                                this.returnTarget = this.screenId;
                                this.nextScreen = 101;
                            } else {
                                this.buildHintWidgets();
                                this.nextScreen = 69;
                            }
                        } else if (DCCafeKakuro.inviteEnabled && result[1] == 502) {
                            SmsSender.setMenuTitle(Resources.formatText(Resources.getText(321), new String[]{DCCafeKakuro.world.inviteCode}));
                            SmsSender.setMessageText(Resources.formatText(Resources.getText(347), new String[]{DCCafeKakuro.world.inviteCode}));
                            this.nextScreen = 70;
                            this.pendingState = 2;
                        } else if (DCCafeKakuro.extrasEnabled && result[1] == 507) {
                            this.nextScreen = 70;
                            this.pendingState = 3;
                        } else if (result[1] == 513) {
                            this.buildAccountMenu();
                            this.nextScreen = 82;
                        } else if (result[1] == 68) {
                            if (DCCafeKakuro.needsLogin) {
                                this.returnTarget = this.screenId;
                                this.nextScreen = 101;
                            } else {
                                this.nextScreen = result[1];
                            }
                        } else {
                            this.nextScreen = result[1];
                        }
                        break;
                    case 74:
                        if (result[1] == 506) {
                            this.setPending(5);
                        } else if (DCCafeKakuro.extrasEnabled && result[1] == 507) {
                            this.nextScreen = 74;
                            this.pendingState = 3;
                        } else if (DCCafeKakuro.inviteEnabled && result[1] == 502) {
                            SmsSender.setMenuTitle(Resources.getText(98));
                            SmsSender.setMessageText(Resources.getText(348));
                            this.nextScreen = 74;
                            this.pendingState = 2;
                            this.dirty = true;
                        } else if (result[1] == 508) {
                            this.nextScreen = 74;
                            this.pendingState = 1;
                        } else if (result[1] == 518) {
                            // Value 518 hands code 31 without changing screen; no line built here
                            // carries it.
                            this.pendingState = 31;
                        } else if (result[1] == 1001 && !DCCafeKakuro.profile.hasProfile()) {
                            // Without a profile the map entry starts the first-visit tour 1003
                            // instead of opening screen 1001.
                            this.nextScreen = 1003;
                        } else {
                            this.nextScreen = result[1];
                        }
                        break;
                    case 75:
                        this.nextScreen = result[1];
                        break;
                    case 77:
                        if (result[1] == 504 && widgets[77].getInputText(0).length() > 0) {
                            this.setPending(6);
                            lastInput = widgets[77].getInputText(0);
                        }
                        break;
                    case 78:
                        if (result[1] == 102) {
                            // The volume choice sets music and effects to the same level and plays
                            // a sample sound.
                            Resources.setMusic(widgets[78].getSelection(4));
                            Resources.setSfx(widgets[78].getSelection(4));
                            Resources.playSound(65559, 1);
                        } else if (result[1] == 79) {
                            this.nextScreen = 79;
                        } else if (result[1] == 36) {
                            this.nextScreen = 36;
                        } else {
                            GameBase.getInstance().setScores(result);
                        }
                        break;
                    case 79:
                        // Switching language reloads its texts and turns news off, since the news
                        // text belongs to the old language; code 19 tells the caller.
                        DCCafeKakuro.language = widgets[79].selected;
                        Resources.clearEvents();
                        Resources.loadLanguage(DCCafeKakuro.language);
                        DCCafeKakuro.newsEnabled = false;
                        this.nextScreen = 78;
                        this.pendingState = 19;
                        break;
                    case 83:
                        if (result[1] == 509) {
                            this.params[0] = widgets[83].getInputText(0);
                            this.params[1] = widgets[83].getInputText(1);
                            this.pendingState = 7;
                            // A login clears needsLogin and any pending restart.
                            DCCafeKakuro.needsLogin = false;
                            pendingRestart = false;
                        }
                        break;
                    case 85:
                        if (result[1] == 511) {
                            this.checkStart();
                        } else if (result[1] == 516) {
                            this.nextScreen = 85;
                            this.pendingState = 17;
                        } else {
                            this.nextScreen = result[1];
                        }
                        break;
                    case 89:
                        if (result[1] == 504 && widgets[89].getInputText(0).length() > 0) {
                            this.setPending(9);
                            this.params[0] = widgets[89].getInputText(0);
                        }
                        break;
                    case 91:
                        if (result[1] == 512) {
                            this.setPending(13);
                            // The picked ranking index goes to the caller as text for request 13.
                            this.params[0] = "" + widgets[91].selected;
                        }
                        break;
                    case 93:
                        if (result[1] == 510) {
                            this.params[0] = widgets[93].getInputText(0);
                            this.pendingState = 11;
                        }
                        break;
                    case 96:
                        if (result[1] == 514) {
                            this.params[0] = DCCafeKakuro.profile.name;
                            this.params[1] = widgets[96].getInputText(0);
                            this.pendingState = 14;
                        }
                        break;
                    case 97:
                        if (result[1] == 515) {
                            // Account status 2 needs the code form 96 first; other statuses send
                            // request 16.
                            if (DCCafeKakuro.getAccountStatus() == 2) {
                                this.nextScreen = 96;
                            } else {
                                this.setPending(16);
                            }
                        } else {
                            this.nextScreen = result[1];
                        }
                        break;
                    default:
                        if (result[1] > 0) {
                            this.nextScreen = result[1];
                        }
                }
            } else {
                // A wardrobe line's value is the row index. A locked row opens dialog 104,
                // remembering this screen; a row other than the worn one becomes worn and the worn
                // sprite 240 moves to the new line.
                int group = this.screenId - 11;
                if (result[1] > DCCafeKakuro.profile.getPrevIndex()) {
                    this.pendingScreen = this.screenId;
                    this.nextScreen = 104;
                } else if (result[1] != DCCafeKakuro.profile.getSlot(group)) {
                    DCCafeKakuro.profile.setSlot(group, result[1]);
                    // savedLines holds the line of the previously worn row, so its icon can be
                    // cleared before it is overwritten.
                    int oldLine = this.savedLines[this.screenId - 11];
                    int newLine = widgets[this.screenId].selected;
                    widgets[this.screenId].setIcon(newLine, resources[240]);
                    widgets[this.screenId].setIcon(oldLine, null);
                    PlayerProgress.setBit(result[1], false);
                    this.savedLines[this.screenId - 11] = newLine;
                    widgets[this.screenId].setSelection(newLine);
                    // Relaid out at its current size so the changed icons take effect.
                    widgets[this.screenId].layout(widgets[this.screenId].width, widgets[this.screenId].height);
                    widgets[this.screenId].show();
                }
            }
        }
    }

    /**
     * Request 12 needs a profile and a connected world; without them profile start 35 or dialog 39
     * opens instead.
     */
    private void checkStart() {
        if (!DCCafeKakuro.profile.hasProfile()) {
            this.nextScreen=35;
        } else if (!DCCafeKakuro.world.isConnected()) {
            this.nextScreen = 39;
        } else {
            this.setPending(12);
        }
    }

    /**
     * Stores a motto that has some non-space character and shows it on dialog 9; blank text leaves
     * screen 10 open.
     */
    private void submitMotto() {
        String text = widgets[10].getInputText(0);
        if (!isNotBlank(text)) return;
    
        DCCafeKakuro.profile.motto = text;
        String message = Resources.formatText(Resources.getText(233), new String[]{DCCafeKakuro.profile.getMotto()});
        widgets[9].setItem(0, 1, message, (Image[]) null, 0);
        widgets[9].layout(screenWidth, Resources.getHeight() >> 1);
        this.nextScreen = 9;
        DCCafeKakuro.profileChanged = true;
    }

    /**
     * Only the space character counts as blank; an empty string returns false.
     */
    private static boolean isNotBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') return true;
        }
        return false;
    }

    /**
     * Advances the grow-in and the wardrobe slide. The grow-in offset falls linearly over 512
     * units. Example with screenWidth 170: at 0 it is min(170, 160) = 160, at 256 it is 170 - 85 =
     * 85, and from 512 it is 0.
     */
    private void updateShake(int delta) {
        if (shakeActive) {
            int progress = Math.min(fadeProgress, 512);
            int decay = screenWidth * progress >> 9;
            fadeProgress += delta;
            shakeOffset = screenWidth - decay;
            shakeOffset = Math.min(shakeOffset, screenWidth - 10);
            if (shakeOffset < 0) {
                shakeOffset = 0;
                shakeActive = false;
            }
        }
        if (slideDir != 0) {
            // The slide moves 35 pixels per update regardless of delta. Example: 205 takes six
            // updates to reach 0.
            slideOffset -= 35;
            if (slideOffset <= 0) {
                slideOffset = 0;
                slideDir = 0;
            }
        }
    }

    /**
     * Starts the pan that shows a player beside the coming dialog. Screen 8 uses player 1,
     * creating and saving a default second player when the world has fewer than two; focus 11 uses
     * the selected player.
     */
    private void panToPlayer() {
        int playerX = 0;
        int playerY = 0;
        if (this.screenId == 8) {
            if (DCCafeKakuro.world.playerCount < 2) {
                DCCafeKakuro.world.setPlayerCount(2);
                DCCafeKakuro.world.getPlayer(1).type = 0;
                DCCafeKakuro.world.getPlayer(1).name = Resources.getText(258);
                DCCafeKakuro.world.getPlayer(1).assignSlot(0, 10);
                DCCafeKakuro.world.getPlayer(1).assignSlot(1, 0);
                DCCafeKakuro.world.getPlayer(1).assignSlot(2, 3);
                DCCafeKakuro.world.getPlayer(1).assignSlot(3, 4);
                DCCafeKakuro.world.getPlayer(1).assignSlot(4, 5);
                DCCafeKakuro.world.save();
            }
            playerX = DCCafeKakuro.world.getPlayerX(1);
            playerY = DCCafeKakuro.world.getPlayerY(1);
            this.flipDirection = DCCafeKakuro.world.isFacingLeft(1);
        } else if (this.focusIndex == 11) {
            playerX = DCCafeKakuro.world.getPlayerX(this.selectedIndex);
            playerY = DCCafeKakuro.world.getPlayerY(this.selectedIndex);
            this.flipDirection = DCCafeKakuro.world.isFacingLeft(this.selectedIndex);
        }
        // The camera goes a third of the screen to the side the player faces away from. Example:
        // width 240 gives playerX + 80, or playerX - 80 when the player faces left.
        int toX = playerX + Resources.getWidth() / 3;
        if (this.flipDirection) {
            toX = playerX - Resources.getWidth() / 3;
        }
        int h = Resources.getHeight() >> 1;
        int height = DCCafeKakuro.profile.getCachedHeight();
        // Shift binds looser than plus, so this is playerY − (h + height) / 2.
        int toY = playerY - (h + height >> 1);
        // The pan starts from the current camera with its y clamped at 0.
        this.setCamTarget(GameBase.fixedToInt(this.camX), Math.max(GameBase.fixedToInt(this.camY), 0), toX, toY);
        this.transitioning = true;

        Resources.clearEvents();
    }

    /**
     * Switches to newState and prepares it. Leaving a wardrobe clears its new-item markers, map
     * screens set up their camera and events, screen 8 pans first, and dialogs start their grow-in
     * and reset their widget unless dirty is set.
     */
    private void changeState(int newState) {
        boolean shrinkIn = !isMenuState(newState) && !isPopupState(newState);
        int oldState = this.screenId;
        this.screenId = newState;

        // Moving to dialogs 104 or 99 keeps the markers, since those return to the same wardrobe.
        if (isMenuState(oldState) && newState != 104 && newState != 99) {
            for (int row = 0; row < PlayerProgress.getRowCount(); row++) {
                if (DCCafeKakuro.profile.getRowSlot(row) == oldState - 11 && PlayerProgress.isBitSet(row)) {
                    widgets[oldState].clearMarker(row);
                    PlayerProgress.setBit(row, false);
                }
            }
        }

        if (newState == 1001) {
            // launchCount rises once per instance on the first connected map view, up to 5.
            if (DCCafeKakuro.world.isConnected() && !this.titleShown) {
                this.titleShown = true;
                if (DCCafeKakuro.launchCount < 5) {
                    DCCafeKakuro.launchCount++;
                }
            }

            // A level-up is shown first on dialog 20 without the grow-in; the register prompt 102
            // appears once, when launchCount reaches 5 with account status 0, and launchCount then
            // goes to 6 so it is not shown again.
            if (DCCafeKakuro.world.levelUp) {
                DCCafeKakuro.world.levelUp = false;
                this.screenId = 20;
                shrinkIn = false;
            } else if (DCCafeKakuro.launchCount == 5 && DCCafeKakuro.getAccountStatus() == 0) {
                this.screenId = 102;
                DCCafeKakuro.launchCount++;
            } else {
                this.rows[this.focusIndex].show();
                Resources.clearEvents();
                Resources.queueEvent(0, 0);
                Resources.queueEvent(13, 0);
            }
        } else if (newState == 1003) {
            Resources.clearEvents();
            Resources.queueEvent(14, 0);
            this.animStep = 1;
            this.animTimer = 0;
            this.setCamTarget(boardOffsets[0][0] * 24, boardOffsets[0][1] * 12,
                    boardOffsets[this.animStep][0] * 24, boardOffsets[this.animStep][1] * 12);
        } else if (newState == 1004) {
            Resources.clearEvents();
            Resources.queueEvent(14, 0);
            // Only a new profile from name entry waits 4000 before leaving screen 1004.
            if (oldState == 90) {
                this.animTimer = 0;
            } else {
                this.animTimer = 4000;
            }
            // The target sits one profile height above player 0 so the whole figure is in view.
            this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY), DCCafeKakuro.world.getPlayerX(0),
                    DCCafeKakuro.world.getPlayerY(0) - DCCafeKakuro.profile.getCachedHeight());
        } else if (newState == 1005) {
            Resources.clearEvents();
            Resources.queueEvent(14, 0);
            int dialogId = DCCafeKakuro.returningUser ? 352 : 351;
            // The welcome dialog uses text 352 for returning users and 351 otherwise, formatted
            // with the owner name.
            this.widgets[46] = createDialog(350, dialogId, new String[]{DCCafeKakuro.world.ownerName}, 2, 7);
            this.animStep = 1;
            this.animTimer = 0;
            this.setCamTarget(boardOffsets[0][0] * 24, boardOffsets[0][1] * 12,
                    boardOffsets[this.animStep][0] * 24, boardOffsets[this.animStep][1] * 12);
        } else if (newState == 1002) {
            this.setCamTarget(GameBase.fixedToInt(this.camX), GameBase.fixedToInt(this.camY), DCCafeKakuro.world.getPlayerX(this.selectedIndex),
                    DCCafeKakuro.world.getPlayerY(this.selectedIndex));
            Resources.clearEvents();
            Resources.queueEvent(0, 0);
            Resources.queueEvent(5, 0);
            this.updateSelectionLabel();
            this.focusIndex = 11;
            this.rows[this.focusIndex].reset();
        } else if (newState != oldState && (newState == 78 || newState == 36 || newState == 79)) {
            Resources.stopMusic();
        }

        // Screen 8 waits for the pan; update calls changeState(8) again when the pan ends.
        if (this.screenId == 8 && !this.transitioning) {
            this.panToPlayer();
            return;
        }

        if (this.screenId < 1000) {
            // Dialogs that are neither wardrobe nor popup screens grow in from two thirds of
            // screenWidth smaller.
            if (shrinkIn) {
                this.shakeOffset = (screenWidth << 1) / 3;
                this.fadeProgress = 0;
                this.shakeActive = true;
            } else {
                this.shakeOffset = 0;
                this.shakeActive = false;
            }

            // A dirty widget keeps its state; dirty is cleared unless the screen is options 78 or
            // the last code was 2.
            if (!this.dirty) {
                this.widgets[this.screenId].reset();
            } else if (this.screenId != 78) {
                if (this.lastState != 2) {
                    this.dirty = false;
                }
            }

            this.widgets[this.screenId].show();

            // Text-entry screens get update(true) so their input field is active at once.
            if (newState == 10 || newState == 90) {
                this.widgets[this.screenId].update(true);
                return;
            }

            if (this.widgets[this.screenId].hasTextInput()) {
                this.widgets[this.screenId].update(true);
            }
        }
    }

    /**
     * Blends the camera from start to target by animProgress. Pans take 1024 units of delta, or
     * 512 while transitioning, and the last step snaps exactly to the target.
     */
    private void advanceAnim(int delta) {
        if (this.transitioning) {
            this.animProgress += delta << 1;
        } else {
            this.animProgress += delta;
        }

        if (this.animProgress < 1024) {
            this.camX = GameBase.mulFixed(1024 - this.animProgress, this.startX)
                    + GameBase.mulFixed(this.animProgress, this.targetX);
            this.camX = this.camX >> 2;
            this.camY = GameBase.mulFixed(1024 - this.animProgress, this.startY)
                    + GameBase.mulFixed(this.animProgress, this.targetY);
            this.camY = this.camY >> 2;
        } else {
            this.camX = this.targetX;
            this.camY = this.targetY;
            this.animProgress = 1024;
        }
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn until update has applied the requested screen.
        if (this.nextScreen != -1) return;

        // Map screens draw the map and, except on the intro screens and during pans, the name bar.
        if (this.screenId > 1000 || this.transitioning) {
            this.paintBackground(graphics, false);
            if (this.screenId != 1003 && this.screenId != 1004 && this.screenId != 1005 && !this.transitioning)
                this.paintNameBar(graphics);
        } else if (isPopupState(this.screenId)) {
            this.paintPopup(graphics);
        } else if (isMenuState(this.screenId) || this.screenId == 16) {
            this.paintBoard(graphics);
        } else {
            if (this.screenId == 104) {
                MenuList.fillGradient(graphics, 0, 0, Resources.getWidth(), Resources.getHeight(),
                        12285730, 10699793, 4);
            } else {
                // Behind other dialogs the map is redrawn only when a redraw is requested or while
                // the name bar is still scrolling away.
                if (DCCafeKakuro.redrawBackground || displayScroll < scrollLimit) {
                    DCCafeKakuro.redrawBackground = false;
                    this.paintBackground(graphics, true);
                }
                if (displayScroll < scrollLimit)
                    this.paintNameBar(graphics);
            }
            this.paintGame(graphics);
        }

        // The banner is drawn over everything on map screens; otherwise a waiting notice shows its
        // sprite.
        if (this.isOverlayActive()) {
            GameBase.drawFrame(graphics, 0, 0, Resources.getWidth(), this.overlayWidget.barHeight, 0);
            this.overlayWidget.paint(graphics, 0, 0);
        } else if (DCCafeKakuro.world.checkNotice(false)) {
            resources[261].paint(graphics, resources[261].getAnchorX(), resources[261].getAnchorY());
        }
    }

    /**
     * The banner is shown only on map screens, screen ids 1000 and up.
     */
    public final boolean isOverlayActive() {
        return this.overlayActive && !this.isMenuActive();
    }

    /**
     * Draws a popup dialog near the top of the map and, during the first 1200 units of a 1500
     * guess wait (timerTicks 300 or more), a guess box across a quarter of the screen.
     */
    private void paintPopup(Graphics graphics) {
        this.paintBackground(graphics, false);
        int total = widgets[screenId].width;
        int totalH = widgets[screenId].height;
        int startX = Resources.getWidth() - total >> 1;
        this.paintRect(graphics, startX, 10, total, totalH, flipDirection ? 8 : 4);
        widgets[screenId].paint(graphics, startX, 10);

        if (timerTicks >= 300) {
            int x = Resources.getWidth() >> 1;
            int y = Resources.getHeight() >> 1;
            int w = (Resources.getWidth() >> 1) - 20;
            int h = Resources.getHeight() >> 2;
            int anchor = 8;

            // The box sits on the left when the selected player faces left, otherwise from the
            // centre to the right.
            if (DCCafeKakuro.world.isFacingLeft(selectedIndex)) {
                x = 20;
                anchor = 4;
            }

            if (quizGuess == 2) {
                graphics.setColor(13591605);
            } else {
                graphics.setColor(8507189);
            }
            graphics.fillRect(x, y, w, h);
            GameBase.drawFrame(graphics, x, y, w, h, anchor);
            graphics.setColor(0);
            // The text is centred in the box. Example: box width 100, text 60 wide gives an inset
            // of 20.
            int textX = x + (w - titleFont.stringWidth(popupText) >> 1);
            int textY = y + (h - titleFont.getHeight() >> 1);
            titleFont.draw(graphics, popupText, textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a centred dialog over the map. While it grows in, only its frame is drawn, smaller by
     * shakeOffset in both directions but at least 5 pixels, around the same centre.
     */
    private void paintGame(Graphics graphics) {
        int total = widgets[screenId].width;
        int totalH = widgets[screenId].height;
        int startX = Resources.getWidth() - total >> 1;
        int startY = Resources.getHeight() - totalH >> 1;

        // Main menu 74 sits below the logo: logo height plus 10 plus 10.
        if (this.screenId == 74) {
            graphics.drawImage(DCCafeKakuro.logo, Resources.getWidth() >> 1, 4, Graphics.HCENTER | Graphics.TOP);
            startY = DCCafeKakuro.logo.getHeight() + 10;
            startY += 10;
        }
        if (this.shakeOffset != 0) {
            int centerX = Resources.getWidth() >> 1;
            int centerY = startY + (totalH >> 1);
            totalH -= this.shakeOffset;
            totalH = Math.max(totalH, 5);

            startY = centerY - (totalH >> 1);

            total -= this.shakeOffset;
            total = Math.max(total, 5);

            startX = centerX - (total >> 1);
        }

        this.paintRect(graphics, startX, startY, total, totalH, 0);
        if (this.shakeOffset == 0) {
            widgets[this.screenId].paint(graphics, startX, startY);
        }
    }

    /**
     * Draws a wardrobe list or choice form 16 above the soft-key bar, with the HUD behind it and
     * the group tab and arrows above it. While it grows in, the bottom edge stays fixed and the
     * top moves down.
     */
    private void paintBoard(Graphics graphics) {
        int total = widgets[screenId].width;
        int totalH = widgets[screenId].height;
        int startX = Resources.getWidth() - total >> 1;
        int startY = Resources.getHeight() - Resources.getBarHeight() - totalH - 5;
        int mX;
        int mY;
        if (shakeOffset != 0) {
            int prevH = totalH;
            totalH -= shakeOffset;
            totalH = Math.max(totalH, 5);

            startY += prevH - totalH;

            total -= shakeOffset;
            total = Math.max(total, 5);
        }

        paintHud(graphics);
        // The tab frame is the group index; the arrows are placed on either side of the tab's
        // middle.
        if (screenId >= 11 && screenId <= 15) {
            int index = screenId - 11;
            mX = total;
            mX += startX;
            resources[239].setFrame(index);
            resources[239].paint(graphics, mX, startY - 3);
            mX -= resources[239].getAnchorX();
            mY = startY - 3;
            mY -= resources[239].getAnchorY();
            mY += resources[239].getHeight() >> 1;
            resources[251].paint(graphics, mX, mY);
            mX += resources[239].getWidth();
            resources[252].paint(graphics, mX, mY);
        }
        // Both panels are drawn during a slide. Example: width 240, startX 35, offset 205,
        // slideDir 1: the old list starts at 35 and the new at -170; as the offset reaches 0, the
        // old one leaves at 240 and the new one settles at 35.
        if (this.slideDir == -1) {
            this.paintRect(graphics, startX - (Resources.getWidth() - startX - this.slideOffset), startY,
                    total, totalH, 0);
            widgets[this.slideFrom].paint(graphics, startX - (Resources.getWidth() - startX - this.slideOffset),
                    startY);
            this.paintRect(graphics, startX + this.slideOffset, startY, total, totalH, 0);
            widgets[this.screenId].paint(graphics, startX + this.slideOffset, startY);
        } else if (this.slideDir == 1) {
            this.paintRect(graphics, startX + (Resources.getWidth() - startX - this.slideOffset), startY,
                    total, totalH, 0);
            widgets[this.slideFrom].paint(graphics, startX + (Resources.getWidth() - startX - this.slideOffset),
                    startY);
            this.paintRect(graphics, startX - this.slideOffset, startY, total, totalH, 0);
            widgets[this.screenId].paint(graphics, startX - this.slideOffset, startY);
        } else {
            this.paintRect(graphics, startX, startY, total, totalH, 0);
            if (this.shakeOffset == 0) {
                widgets[this.screenId].paint(graphics, startX, startY);
            }
        }
    }

    /**
     * Screens 0 to 8 are the quiz and status popups drawn by paintPopup.
     */
    private static boolean isPopupState(int n) {
        return n >= 0 && n <= 8;
    }

    /**
     * Draws the map view around the camera, then the sprites of the 110 tiles that fall on screen,
     * the players standing on them, and the flags on tile types 18 to 20. With overlay true,
     * overlayImage is tiled over the result.
     */
    public final void paintBackground(Graphics graphics, boolean overlay) {
        int w = Resources.getWidth();
        int h = Resources.getHeight();
        int mapX = GameBase.fixedToInt(this.camX) - (w >> 1);
        int mapY = GameBase.fixedToInt(this.camY) - (h >> 1);

        // The view is clamped to the map. Example: camera x 100 with width 240 gives -20, raised
        // to 0.
        mapX = Math.max(mapX, 0);
        mapX = Math.min(mapX, DCCafeKakuro.world.widthInTiles * 24 - w);

        mapY = Math.max(mapY, 0);
        mapY = Math.min(mapY, DCCafeKakuro.world.heightInTiles * 12 - h);

        DCCafeKakuro.world.map.paint(graphics, 0, 0, w, h, mapX, mapY);
        int[][] tiles = DCCafeKakuro.world.tiles;

        for (int i = 0; i < 110; i++) {
            int[] tile;
            if ((tile = tiles[i])[0] == 0) continue;

            int resId = Level.getSpriteId(tile[0]);
            Sprite sprite;
            if ((sprite = resources[resId]) == null) continue;

            int sx = tile[1] - mapX;
            int sy = tile[2] - mapY;

            // Sprites whose box lies wholly off screen are skipped.
            if (sx - sprite.getAnchorX() < w
                    && sy - sprite.getAnchorY() < h
                    && sx - sprite.getAnchorX() > -sprite.getWidth()
                    && sy - sprite.getAnchorY() > -sprite.getHeight()) {
                sprite.paint(graphics, sx, sy);
            }

            switch (tile[0]) {
                case 1:
                case 2:
                case 3:
                case 45:
                case 46:
                case 47:
                    for (int p = 0; p < DCCafeKakuro.world.playerCount; p++) {
                        PlayerProgress player = DCCafeKakuro.world.getPlayer(p);
                        // A player is drawn on the tile whose index equals its tileIndex field.
                        if (player.tileIndex == i) {
                            // Draws each player standing on this tile
                            player.paint(graphics, sx, sy,
                                    tile[0] == 45 || tile[0] == 46 || tile[0] == 47,
                                    screenId == 1002 && p == selectedIndex,
                                    false);
                        }
                    }
                    break;
                case 18:
                case 19:
                case 20: {
                    // Each flag point is read from the sprite data after the frame offset: x at
                    // base and y at base + 1, with the second point 5 values further on.
                    short[] data = sprite.getData();
                    int base = sprite.getFrameOffset();
                    base += 2;
                    int offset = i << 1;

                    for (int n = 0; n < 2; n++) {
                        if (tileFlags[offset] != 0) {
                            Sprite flagSprite = resources[245];

                            // Flag value 1 selects sprite 243, 2 selects 244, and any other
                            // nonzero value 245.
                            switch (tileFlags[offset]) {
                                case 1:
                                    flagSprite = resources[243];
                                    break;
                                case 2:
                                    flagSprite = resources[244];
                                    break;
                                default:
                                    break;
                            }

                            int fy = sy + data[base + 1];
                            int fx = sx + data[base];
                            if (fx - flagSprite.getAnchorX() < w
                                    && fy - flagSprite.getAnchorY() < h
                                    && fx - flagSprite.getAnchorX() > -flagSprite.getWidth()
                                    && fy - flagSprite.getAnchorY() > -flagSprite.getHeight()) {
                                flagSprite.paint(graphics, fx, fy);
                            }
                        }
                        offset++;
                        base += 5;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        if (overlay) {
            // The image is tiled over the whole screen.
            for (int x = 0; x < Resources.getWidth(); x += overlayImage.getWidth()) {
                for (int y = 0; y < Resources.getHeight(); y += overlayImage.getHeight()) {
                    graphics.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the wardrobe backdrop: a gradient shortened by twice shakeOffset, two bands, and on
     * wardrobe screens and form 16 the profile's figure on a stand.
     */
    private void paintHud(Graphics graphics) {
        boolean groupScreen = screenId >= 11 && screenId <= 15;
        int avatarX = Resources.getWidth() / 5 - this.shakeOffset;

        // Example: height 320, bar 20 and cached height 40 give (300 + 80) / 4 = 95.
        int avatarY = Resources.getHeight() - Resources.getBarHeight();
        avatarY += DCCafeKakuro.profile.getCachedHeight() << 1;
        avatarY >>= 2;

        int y2 = avatarY - headerHeight;
        y2 -= 5;

        // paintBlankForm runs once when a shrink starts; blankFormArmed re-arms it when the offset
        // returns to 0.
        if (this.shakeOffset > 0 && blankFormArmed) {
            paintBlankForm(graphics);
            blankFormArmed = false;
        }
        if (this.shakeOffset <= 0 && !blankFormArmed) {
            blankFormArmed = true;
        }

        int hudColor = 12285730;
        int lineColor = 10699793;
        MenuList.fillGradient(graphics, 0, 0, Resources.getWidth(), Resources.getHeight() - (this.shakeOffset << 1), hudColor, lineColor, 4);

        graphics.setColor(196, 119, 35);

        graphics.fillRect(0, avatarY - headerHeight, Resources.getWidth(), 3);
        graphics.fillRect(0, y2, Resources.getWidth(), headerHeight - 5);
        if (groupScreen || this.screenId == 16) {
            resources[3].paint(graphics, avatarX, avatarY);
            DCCafeKakuro.profile.paint(graphics, avatarX, avatarY, false, false, true);
        }
    }

    /**
     * Fills a dialog box and frames it with style b: popups and screens from 72 up get gradients,
     * the others a flat colour.
     */
    private void paintRect(Graphics graphics, int x, int y, int w, int h, int b) {
        if (isPopupState(screenId)) {
            MenuList.fillGradient(graphics, x, y, w, h, 16043373, 16051417, 4);
        } else {
            if (screenId < 72) {
                graphics.setColor(11712334);
                graphics.fillRect(x, y, w, h);
            } else {
                MenuList.fillGradient(graphics, x, y, w, h, 10397814, 12632627,
                        4);
            }
        }
        GameBase.drawFrame(graphics, x, y, w, h, b);
    }

    /**
     * Draws the focused name bar near the bottom with arrow sprites around it. On map screens it
     * scrolls 10 pixels per paint up to rest, and on dialogs down to scrollLimit below.
     */
    private void paintNameBar(Graphics graphics) {
        DCCafeKakuro.resetClip();
        if (this.screenId >= 1000 && displayScroll > 0) {
            displayScroll -= 10;
        } else if (this.screenId < 1000 && displayScroll < scrollLimit) {
            displayScroll += 10;
        }
        int w = this.rows[this.focusIndex].width;
        int h1 = this.rows[this.focusIndex].barHeight;
        int x = Resources.getWidth() - w >> 1;
        int y = Resources.getHeight() - 25 - h1 + displayScroll;
        GameBase.drawFrame(graphics, x, y, w, this.rows[this.focusIndex].barHeight, 0);
        this.rows[this.focusIndex].paint(graphics, x, y);

        resources[251].paint(graphics, x - 2, y + (h1 >> 1));
        resources[252].paint(graphics, x + w + 2, y + (h1 >> 1));
        if (this.screenId != 1002) {
            resources[250].paint(graphics, x + (w >> 1), y - 2);
            resources[249].paint(graphics, x + (w >> 1), y + h1 + 2);
        }
        if (this.screenId == 1002) {
            return;
        }
        resources[250].paint(graphics, x + (w >> 1), y - 2);
        resources[249].paint(graphics, x + (w >> 1), y + h1 + 2);
    }

    /**
     * Frees the sprites loaded from plain marks (state 2) and the shared images; persistent
     * sprites in state 5 stay. The load steps must run again before these sprites are drawn.
     */
    public final void releaseImages() {
        for (int i = 0; i < resources.length; i++) {
            if (this.resourceState[i] == 2 && resources[i] != null) {
                resources[i] = null;
                this.resourceState[i] = 0;
            }
        }
        overlayImage = null;
        tileImage = null;
        iconImage = null;
    }

    public final boolean isMenuActive() {
        return this.screenId < 1000;
    }

    /**
     * The first call stores today. On a later day, if GameBase gives a text for the gap, dialog 67
     * replaces the requested screen and today is stored. Example: last day 100, today 103 gives a
     * gap of 3.
     */
    private void checkDaysAway() {
        if (DCCafeKakuro.profile.lastDay == 0) {
            DCCafeKakuro.profile.lastDay = currentDay();
        }
        if (DCCafeKakuro.profile.lastDay != currentDay()) {
            int totalDays = currentDay() - DCCafeKakuro.profile.lastDay;
            int unit = GameBase.getDaysTextId(totalDays);
            if (unit != -1) {
                String message = Resources.getText(354);
                message = Resources.formatText(message, new String[]{Resources.getText(unit)});
                widgets[67].setItem(0, 1, message, (Image[]) null, 0);
                widgets[67].layout(screenWidth, screenHeight);
                this.nextScreen = 67;
                DCCafeKakuro.profile.lastDay = currentDay();
            }
        }
    }

    /**
     * Starts one of three music tracks at random.
     */
    public static void playTone() {
        int choice = GameBase.nextRandom() % 3;
        switch (choice) {
            case 0:
                Resources.playMusic(65556, -1);
                break;
            case 1:
                Resources.playMusic(65557, -1);
                break;
            case 2:
                Resources.playMusic(65558, -1);
        }
    }

    /**
     * Days since the epoch in UTC. Example: 172800000 ms gives day 2.
     */
    public static int currentDay() {
        long day = System.currentTimeMillis();
        day /= 86400000L;
        return (int) day;
    }

    /**
     * Builds ranking list 91. keys maps the strings "0", "1" and so on to keys of data, and each
     * entry's "tl" value becomes a line with value 512.
     */
    public final void buildRankingList(Hashtable data, Hashtable keys) {
        int size = keys.size();
        widgets[91] = new MenuList();
        widgets[91].setup(0, size, 0);
        widgets[91].setTitle(Resources.getText(335), (Image) null, 1);

        for (int i = 0; i < size; i++) {
            String id = "" + i;
            Hashtable item = (Hashtable) data.get(keys.get(id));
            widgets[91].setItem(i, 0, (String) item.get("tl"), (Image[]) null, 512);
        }

        widgets[91].setCommand(0, 0);
        widgets[91].setCommand(5, 1);
        widgets[91].layout(screenWidth, screenHeight);
    }

    /**
     * Builds table screen 92 from the "td" rows of data[key]. Row 0 is the header; each later row
     * becomes one text line, and a "..." line marks the first gap in ranks.
     */
    public final void buildTable(Hashtable data, String key) {
        Hashtable item = (Hashtable) data.get(key);
        String[][] table = (String[][]) item.get("td");
        widgets[92] = new MenuList();
        widgets[92].setup(1, table.length + 1, 0);
        widgets[92].setTitle((String) item.get("tl"), (Image) null, 1);

        int rankColumn = -1;
        for (int i = 0; i < table[0].length; i++) {
            if (table[0][i].equals("rank")) {
                rankColumn = i;
                break;
            }
        }

        int previousRank = 1;
        int line = 0;
        boolean skipping = false;

        for (int i = 1; i < table.length; i++) {
            String text = "";

            // The rank column ends in ". ", the second-to-last column in ": ", the last column has
            // no suffix, and others end in a space. Example: "3", "abc", "120" gives "3. abc:
            // 120".
            for (int k = 0; k < table[i].length; k++) {
                if (k == rankColumn) {
                    text = text + table[i][k] + ". ";
                } else if (k == table[i].length - 2) {
                    text = text + table[i][k] + ": ";
                } else if (k == table[i].length - 1) {
                    text = text + table[i][k];
                } else {
                    text = text + table[i][k] + " ";
                }
            }

            // After the first gap is marked, ranks are no longer checked. Example: ranks 1, 2, 7
            // put "..." before rank 7, so one extra line fits in table.length + 1.
            if ( (rankColumn > -1) && !skipping ) {
                int currentRank = Integer.parseInt(table[i][rankColumn]);
                if (currentRank > previousRank + 1) {
                    widgets[92].setItem(line++, 1, "...", (Image[]) null, 0);
                    skipping = true;
                }
                previousRank = currentRank;
            }

            widgets[92].setItem(line++, 1, text, (Image[]) null, 0);
        }

        widgets[92].setCommand(5, 1);
        widgets[92].layout(screenWidth, screenHeight);
    }

    /**
     * Builds account card 82 with the profile name, account id, counts and a status line. Status 0
     * gets command 30 to the name form, statuses 1 and 2 command 12 to choice list 97, and status
     * 3 no command.
     */
    public final void buildAccountMenu() {
        widgets[82] = new MenuList();
        widgets[82].setup(1, 5, 0);
        widgets[82].setTitle(Resources.getText(373), (Image) null, 1);

        String title = Resources.getText(375);
        title = Resources.formatText(title, new String[]{DCCafeKakuro.profile.name});
        widgets[82].setItem(0, 1, title, (Image[]) null, 0);

        String accountLine;
        // Ids shorter than four characters show text 390 instead.
        if (DCCafeKakuro.getAccountId().length() < 4) {
            accountLine = Resources.getText(376);
            accountLine = Resources.formatText(accountLine, new String[]{Resources.getText(390)});
        } else {
            accountLine = Resources.getText(376);
            accountLine = Resources.formatText(accountLine, new String[]{"" + DCCafeKakuro.getAccountId()});
        }
        widgets[82].setItem(1, 1, accountLine, (Image[]) null, 0);

        String early = Resources.getText(377);
        early = Resources.formatText(early, new String[]{"" + DCCafeKakuro.profile.getEarlyCount()});
        widgets[82].setItem(2, 1, early, (Image[]) null, 0);

        String total = Resources.getText(378);
        total = Resources.formatText(total, new String[]{"" + DCCafeKakuro.profile.getTallySum()});
        widgets[82].setItem(3, 1, total, (Image[]) null, 0);

        switch (DCCafeKakuro.getAccountStatus()) {
            case 0:
                widgets[82].setItem(4, 1, "\\n" + Resources.getText(379), (Image[]) null, 0);
                widgets[82].setCommand(30, 0);
                break;
            case 1:
            case 2:
                widgets[82].setItem(4, 1, "\\n" + Resources.getText(380), (Image[]) null, 0);
                widgets[82].setCommand(12, 0);
                break;
            case 3:
                widgets[82].setItem(4, 1, "\\n" + Resources.getText(381), (Image[]) null, 0);
        }

        widgets[82].setCommand(5, 1);
        widgets[82].layout(screenWidth, screenHeight);
    }

    /**
     * Re-enters the current screen, resetting its widget unless dirty is set.
     */
    public final void refresh() {
        if (this.screenId != -1) {
            this.changeState(this.screenId);
        }
    }

    /**
     * Starts a fresh profile with the given name, rebuilds the wardrobe lists for it, and shows
     * the new player on screen 1004.
     */
    private void submitName(String name) {
        DCCafeKakuro.profile.reset(true);
        DCCafeKakuro.profile.name = name;
        this.buildWardrobeWidgets();
        this.nextScreen = 1004;
    }

    /**
     * Opens popup 99 and remembers the current screen; a second call while 99 is shown or
     * requested keeps the first screen.
     */
    public final void saveScreen() {
        if (this.screenId != 99 && this.nextScreen != 99) {
            this.returnScreen = this.screenId;
            this.nextScreen = 99;
        }
    }

    /**
     * Paints the map with its overlay and an empty dialog-sized box, once at the start of each
     * grow-in.
     */
    private void paintBlankForm(Graphics graphics) {
        int x;
        int y;
        this.paintBackground(graphics, true);
        x = Resources.getWidth() - screenWidth >> 1;
        y = Resources.getHeight() - screenHeight >> 1;
        MenuList.fillGradient(graphics, x, y, screenWidth, screenHeight, 10397814, 12632627,
                4);
        GameBase.drawFrame(graphics, x, y, screenWidth, screenHeight, 0);
    }

    /**
     * While a login is needed, every request except 5 opens login prompt 101 and remembers this
     * screen.
     */
    private void setPending(int state) {
        if ((DCCafeKakuro.needsLogin) && state != 5) {
            this.returnTarget = this.screenId;
            this.nextScreen = 101;
            return;
        }
        this.pendingState = state;
    }

    /**
     * Drops the widgets and name bars; buildWidgets and buildRows must run again before painting.
     */
    public final void reset() {
        this.rows = null;
        this.labels = null;
        this.widgets = new MenuList[107];
    }

    /**
     * Keeps selectedIndex inside a player list that has shrunk to count players.
     */
    public final void clampSelection(int count) {
        if (this.selectedIndex >= count) {
            this.selectedIndex = 0;
        }
    }

}
