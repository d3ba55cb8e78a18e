import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It holds the state the parts share, loads the game, and runs one part at a time
 * from the canvas's frame loop: the café hub (ClipSet), the Kakuro game (GameBase), the SMS
 * invite (SmsSender) and, for the hub's online codes, a server request (ServerRequest).
 */
public final class DCCafeKakuro extends MIDlet {
    /** Which part runs; hub pauses remember it in previousState. */
    public static final int PART_LOADING = 0, PART_HUB = 1, PART_GAME = 2, PART_SMS = 3,
            PART_STATISTICS = 5;

    public static Level world;
    public static PlayerProgress profile;
    public static Settings account;

    /** Milliseconds of the current frame, the step every animation of the hub advances by. */
    public static int animTick;

    public static Image logo;
    public static Sprite starFull, starEmpty, barBack, barFill;
    public static int barWidth;

    /** A key was pressed since a running request last looked; a press cancels the request. */
    public static boolean keyPressed;
    /** A request failed, or the server answered with an error. */
    public static boolean busy;
    public static boolean roundStarted;
    /** 0 until the first request, then 1 after a failure or 2 after a success. */
    public static int loginMode;
    public static boolean needsLogin;
    public static String pendingName;

    public static boolean online, inviteEnabled, linkEnabled, newsEnabled, extrasEnabled;
    public static int playMode;
    public static boolean hasNews;
    public static String newsText, newsAction, newsLink;

    /** Trophy names by tag: each value a Vector of the name and an image index. */
    public static Hashtable items;
    public static Image[][] itemImages;

    public static boolean hasSavedGame;
    public static boolean copyGridOnMerge;
    public static int language;
    public static int launchCount;
    public static int previousState;
    public static boolean profileChanged, scoreChanged, redrawBackground, returningUser;

    BaseCanvas canvas;
    ClipSet hub;
    GameBase game;
    int part = PART_LOADING;
    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        canvas = new BaseCanvas(this);
        BaseCanvas.showDisplayable(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /**
     * Loads everything the hub needs, in the order its parts depend on, and leaves the hub on its
     * first screen.
     */
    private void load() {
        Config.userKey = getAppProperty("User-Key");
        online = flag("Online");
        inviteEnabled = flag("Invite");
        linkEnabled = flag("Link");
        newsEnabled = flag("News");
        extrasEnabled = flag("Extras");
        Resources.loadLanguage(language);

        GameBase.loadFrameImages();
        ClipSet.titleFont = new Font(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        ClipSet.menuFont = new Font(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
        logo = Sprite.loadImage(65552);
        starFull = new Sprite(Sprite.loadData(65544), false);
        starEmpty = new Sprite(Sprite.loadData(65546), false);
        barBack = new Sprite(Sprite.loadData(65548), false);
        barFill = new Sprite(Sprite.loadData(65550), false);
        barWidth = barBack.getWidth();

        account = Settings.getInstance();
        world = new Level();
        world.load();
        profile = world.getPlayer(0);

        hub = new ClipSet();
        for (int step = 0; step < ClipSet.getResourceCount(); ) {
            step = hub.loadStep(step);
        }
        part = PART_HUB;
    }

    private boolean flag(String name) {
        return "true".equals(getAppProperty(name));
    }

    /**
     * One frame of the running part.
     */
    public void tick(int elapsed) {
        animTick = elapsed;
        if (part == PART_LOADING) {
            load();
        } else if (part == PART_HUB) {
            int screen = hub.screenId;
            runHubCode(hub.update(elapsed));
            // A new screen is drawn over a fresh background.
            redrawBackground |= hub.screenId != screen;
        } else if (part == PART_GAME || part == PART_STATISTICS) {
            runGameCode(game.handleKey(elapsed));
        } else if (part == PART_SMS) {
            if (SmsSender.runStep(elapsed) != 0) {
                part = PART_HUB;
            }
        }
        if (account.resetRequested) {
            notifyDestroyed();
        }
    }

    /**
     * Carries out the job code the hub's update returned.
     */
    private void runHubCode(int code) {
        switch (code) {
            case 1:
                startGame();
                break;
            case 2:
                part = PART_SMS;
                break;
            case 17:
                game = GameBase.getInstance();
                game.enterState(0, true);
                part = PART_STATISTICS;
                break;
            case 19:
                hub.reset();
                hub.nextScreen = -1;
                for (int step = ClipSet.getResourceCount() - 1; step < ClipSet.getResourceCount(); ) {
                    step = hub.loadStep(step);
                }
                hub.nextScreen = 78;
                break;
            case 20:
            case 21:
                world.save();
                break;
        }
    }

    private void startGame() {
        game = GameBase.getInstance();
        runLoadingSteps();
        game.initMenu();
        part = PART_GAME;
    }

    /**
     * Runs the game's loading list of its current state (1 or 3) to its end.
     */
    private void runLoadingSteps() {
        for (int p = 0; p < game.getItemCount(); p++) {
            game.onSelect(p);
        }
    }

    /**
     * Carries out the code the game's tick returned.
     */
    private void runGameCode(int code) {
        if (code == 1 || (code == 5 && part == PART_STATISTICS)) {
            game.save();
            part = PART_HUB;
        } else if (code == 2 || code == 3) {
            runLoadingSteps();
        } else if (code == 4) {
            profile.addProgress(game.takeAccumulated(true));
            profile.advanceClock(game.takeAccumulated(false));
            int trophy = game.getLimit();
            if (trophy != -1) {
                profile.incrementTally(trophy);
            }
            game.save();
            world.save();
            game.reset();
            game.initMenu();
        }
    }

    public void handleInput(int type, int key) {
        if (part == PART_HUB) {
            hub.handleKey(type, key);
        } else if (part == PART_GAME || part == PART_STATISTICS) {
            game.handleKeyPress(type, key);
        } else if (part == PART_SMS) {
            SmsSender.handlePointer(key, type);
        }
    }

    public void paint(Graphics g) {
        if (part == PART_HUB) {
            hub.paint(g);
        } else if (part == PART_GAME || part == PART_STATISTICS) {
            game.paint(g);
        } else if (part == PART_SMS) {
            SmsSender.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * The canvas was hidden: the hub shows its pause screen when it comes back.
     */
    public void pause() {
        previousState = part;
        if (part == PART_HUB) {
            hub.saveScreen();
        }
    }

    public static String getAccountId() {
        return account.accountId;
    }

    public static int getAccountStatus() {
        return account.accountStatus;
    }

    public static void openLink(String url) {
        try {
            BaseCanvas.getMidlet().platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Gives the frame being painted its whole screen back.
     */
    public static void resetClip() {
        BaseCanvas.graphics.setClip(0, 0, Resources.getWidth(), Resources.getHeight());
    }

    public MenuList createMenuList() {
        MenuList menu = new MenuList();
        menu.setFont(ClipSet.menuFont);
        return menu;
    }
}
