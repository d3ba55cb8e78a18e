import java.util.Hashtable;
import java.util.Vector;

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
            PART_ONLINE = 4, PART_STATISTICS = 5;

    /**
     * Server requests, the indices of ServerRequest's endpoints.
     */
    private static final int NEW_ACCOUNT = 0, LOGIN = 1, VALIDATE_PHONE = 2, GET_AVATAR = 3,
            CREATE_AVATAR = 5, GET_CAFE = 6, GET_CAFE_AVATARS = 7, UPDATE_AVATAR = 8,
            REPORT_STATS = 9, CREATE_CAFE = 10, JOIN_CAFE = 11, GET_HOT_CHOCOLATE = 12,
            GET_TROPHY_NAMES = 13, GET_BOARD_LIST = 14, GET_BOARD = 15, RELOGIN = 16,
            CHECK_PIN = 17;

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
    public static boolean copyMottoOnMerge;
    public static int language;
    public static int launchCount;
    public static int previousState;
    public static boolean profileChanged, scoreChanged, redrawBackground, returningUser;

    /**
     * Seconds played in Kakuro since the last report to the server.
     */
    public static int playedSeconds;

    BaseCanvas canvas;
    ClipSet hub;
    GameBase game;
    int part = PART_LOADING;
    private boolean started;

    /** The running request, the requests still to make for the job, and the job's hub code. */
    ServerRequest request;
    private Vector steps = new Vector();
    private int job;
    private int jobScreen;
    private String[] boardIds;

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
        // A session is opened with the server on the first online action; until a café is
        // joined, the café building first asks for a friend's café code.
        needsLogin = online && account.isReady();
        ClipSet.pendingRestart = online && !world.isConnected();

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
        // The hub's picture is drawn anew after another part had the screen.
        redrawBackground |= part != PART_HUB;
        if (part == PART_LOADING) {
            load();
        } else if (part == PART_HUB) {
            int screen = hub.screenId, launches = launchCount;
            jobScreen = screen;
            runHubCode(hub.update(elapsed));
            // A start counted towards the account prompt is kept at once.
            if (launchCount != launches) {
                account.save();
            }
            // A new motto or the points of a guess are kept at once.
            if (profileChanged || scoreChanged) {
                profileChanged = scoreChanged = false;
                world.save();
            }
            // A new screen is drawn over a fresh background.
            redrawBackground |= hub.screenId != screen;
        } else if (part == PART_GAME || part == PART_STATISTICS) {
            runGameCode(game.update(elapsed));
        } else if (part == PART_SMS) {
            if (SmsSender.runStep(elapsed) != 0) {
                part = PART_HUB;
            }
        } else if (part == PART_ONLINE) {
            tickRequest(elapsed);
        }
        if (account.resetRequested) {
            destroyApp(true);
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
            case 4:
                // The confirmed reset: the café and its avatar start afresh; the account stays.
                Resources.saveData("CAFE_DATA", null);
                PlayerProgress.clearBits();
                part = PART_LOADING;
                break;
            case 19:
                rebuildHub();
                hub.nextScreen = 78;
                break;
            case 20:
                world.save();
                if (online && world.isConnected()) {
                    startJob(code, account.avatarSent ? UPDATE_AVATAR : CREATE_AVATAR);
                }
                break;
            case 21:
                GameBase.getInstance().save();
                break;
            case 5:
                startJob(code, REPORT_STATS);
                steps.addElement(new Integer(UPDATE_AVATAR));
                addCafeLoad();
                break;
            case 6:
                startJob(code, account.isReady() ? -1 : NEW_ACCOUNT);
                if (profile.hasProfile() && !account.avatarSent) {
                    steps.addElement(new Integer(CREATE_AVATAR));
                }
                if (ClipSet.lastInput != null) {
                    steps.addElement(new Integer(JOIN_CAFE));
                } else if (!world.isConnected()) {
                    steps.addElement(new Integer(CREATE_CAFE));
                }
                addCafeLoad();
                break;
            case 7:
                startJob(code, LOGIN);
                steps.addElement(new Integer(GET_AVATAR));
                addCafeLoad();
                break;
            case 8:
                startJob(code, UPDATE_AVATAR);
                break;
            case 9:
                startJob(code, JOIN_CAFE);
                addCafeLoad();
                break;
            case 10:
                startJob(code, GET_HOT_CHOCOLATE);
                break;
            case 11:
                startJob(code, VALIDATE_PHONE);
                break;
            case 12:
                startJob(code, GET_BOARD_LIST);
                break;
            case 13:
                startJob(code, GET_BOARD);
                break;
            case 14:
            case 16:
                startJob(code, CHECK_PIN);
                break;
            case 18:
                startJob(code, account.isReady() ? -1 : NEW_ACCOUNT);
                steps.addElement(new Integer(CREATE_AVATAR));
                break;
            case 22:
                startJob(code, RELOGIN);
                break;
        }
    }

    /**
     * Builds the hub's screens anew (texts, online state, players) and lets it pick its next
     * screen where none is requested.
     */
    private void rebuildHub() {
        hub.reset();
        hub.loadStep(ClipSet.getResourceCount() - 1);
    }

    /**
     * Starts the requests of a hub job with the given first request (-1 for none yet).
     */
    private void startJob(int code, int first) {
        job = code;
        steps.removeAllElements();
        if (first != -1) {
            steps.addElement(new Integer(first));
        }
        part = PART_ONLINE;
        request = null;
    }

    /**
     * Queues the requests that load the café: its state, its players and the trophy names.
     */
    private void addCafeLoad() {
        steps.addElement(new Integer(GET_CAFE));
        steps.addElement(new Integer(GET_CAFE_AVATARS));
        steps.addElement(new Integer(GET_TROPHY_NAMES));
    }

    /**
     * Runs the job's requests one after the other on their own threads; when the last one has
     * been applied, or an error has been read, the hub gets the screen back.
     */
    private void tickRequest(int elapsed) {
        if (request == null) {
            if (steps.size() == 0) {
                finishJob();
                return;
            }
            int type = ((Integer) steps.elementAt(0)).intValue();
            steps.removeElementAt(0);
            request = new ServerRequest(type);
            BaseCanvas.resetInput();
            if (request.connect() == 0) {
                putParams(type);
                new Thread(request).start();
            } else {
                request.finished = true;
            }
            return;
        }
        if (!request.finished || request.state < 3) {
            request.update(elapsed);
            if (request.finished && request.state == 0) {
                applyReply(request.requestType, request.getResponse());
                request = null;
            }
        } else if (request.errorMenu.update(elapsed) != null) {
            failJob();
        }
    }

    /**
     * The parameters of each request, from the avatar, the café and the values the hub's screens
     * collected in params.
     */
    private void putParams(int type) {
        if (account.isReady()) {
            request.putParam("uid", account.accountId);
        }
        if (type == LOGIN) {
            request.putParam("nm", hub.params[0]);
            request.putParam("pin", hub.params[1]);
        } else if (type == VALIDATE_PHONE) {
            request.putParam("ph", hub.params[0]);
        } else if (type == CHECK_PIN) {
            request.putParam("pin", job == 14 ? hub.params[1] : "");
        } else if (type == CREATE_AVATAR || type == UPDATE_AVATAR) {
            Hashtable avatar = new Hashtable();
            profile.writeTo(avatar, true);
            avatar.put("nm", profile.name);
            Vector tallies = new Vector();
            profile.collectTallies(tallies);
            avatar.put("tal", tallies);
            if (job == 8) {
                avatar.put("msg", hub.params[0]);
            }
            java.util.Enumeration keys = avatar.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                request.putParam(key, avatar.get(key));
            }
        } else if (type == REPORT_STATS) {
            request.putParam("pts", new Integer(profile.accumulated));
            request.putParam("sec", new Integer(playedSeconds));
        } else if (type == JOIN_CAFE) {
            request.putParam("cc", job == 6 ? ClipSet.lastInput : hub.params[0]);
        } else if (type == GET_BOARD) {
            request.putParam("id", boardIds[Integer.parseInt(hub.params[0])]);
        }
    }

    /**
     * Takes a successful reply into the account, the avatar, the café or the hub.
     */
    private void applyReply(int type, Hashtable reply) {
        switch (type) {
            case NEW_ACCOUNT:
            case LOGIN:
                account.accountId = (String) reply.get("uid");
                account.accountStatus = reply.get("st") != null ? ((Integer) reply.get("st")).intValue() : 0;
                account.avatarSent = type == LOGIN;
                account.save();
                needsLogin = false;
                break;
            case RELOGIN:
                needsLogin = false;
                break;
            case VALIDATE_PHONE:
            case CHECK_PIN:
                account.accountStatus = ((Integer) reply.get("st")).intValue();
                account.save();
                break;
            case GET_AVATAR:
                profile.reset(true);
                profile.readFrom((Hashtable) reply.get("av"), (Vector) reply.get("tal"), true);
                profile.name = (String) ((Hashtable) reply.get("av")).get("nm");
                break;
            case CREATE_AVATAR:
                profile.name = (String) reply.get("nm");
                account.avatarSent = true;
                account.save();
                break;
            case REPORT_STATS:
                profile.score = ((Integer) reply.get("scr")).intValue();
                profile.accumulated = 0;
                playedSeconds = 0;
                break;
            case CREATE_CAFE:
            case JOIN_CAFE:
                world.inviteCode = (String) reply.get("cc");
                world.firstVisit = true;
                ClipSet.pendingRestart = false;
                returningUser = type == JOIN_CAFE;
                break;
            case GET_CAFE:
                applyCafe(reply);
                break;
            case GET_CAFE_AVATARS:
                Vector avatars = (Vector) reply.get("avs");
                world.setPlayerCount(avatars.size());
                hub.clampSelection(avatars.size());
                hub.playerNames = new String[avatars.size()];
                hub.messages = new String[avatars.size()];
                for (int i = 0; i < avatars.size(); i++) {
                    Hashtable avatar = (Hashtable) avatars.elementAt(i);
                    PlayerProgress player = world.getPlayer(i);
                    if (i > 0) {
                        player.readFrom(avatar, (Vector) avatar.get("tal"), true);
                    }
                    player.name = (String) avatar.get("nm");
                    hub.playerNames[i] = player.name;
                    hub.messages[i] = (String) avatar.get("cc");
                }
                break;
            case GET_TROPHY_NAMES:
                Vector names = (Vector) reply.get("tn");
                items = new Hashtable();
                int images = 0;
                for (int i = 0; i < names.size(); i++) {
                    Hashtable name = (Hashtable) names.elementAt(i);
                    Vector entry = new Vector();
                    entry.addElement(name.get("nm"));
                    entry.addElement(name.get("img"));
                    items.put(name.get("tag"), entry);
                    images = Math.max(images, ((Integer) name.get("img")).intValue() + 1);
                }
                itemImages = new Image[images][];
                break;
            case GET_HOT_CHOCOLATE:
                setCups((Byte[]) reply.get("tf"));
                break;
            case GET_BOARD_LIST:
                Vector boards = (Vector) reply.get("lbs");
                Hashtable data = new Hashtable(), keys = new Hashtable();
                boardIds = new String[boards.size()];
                for (int i = 0; i < boards.size(); i++) {
                    Hashtable board = (Hashtable) boards.elementAt(i);
                    boardIds[i] = (String) board.get("id");
                    data.put(boardIds[i], board);
                    keys.put("" + i, boardIds[i]);
                }
                hub.buildRankingList(data, keys);
                break;
            case GET_BOARD:
                Vector rows = (Vector) reply.get("rows");
                String[][] table = new String[rows.size() + 1][];
                table[0] = (String[]) reply.get("hd");
                for (int i = 0; i < rows.size(); i++) {
                    table[i + 1] = (String[]) ((Hashtable) rows.elementAt(i)).get("r");
                }
                Hashtable board = new Hashtable();
                board.put("tl", reply.get("tl"));
                board.put("td", table);
                Hashtable boardData = new Hashtable();
                boardData.put("board", board);
                hub.buildTable(boardData, "board");
                break;
        }
    }

    /**
     * The café's owner, level, invitations, news and cups.
     */
    private void applyCafe(Hashtable cafe) {
        world.inviteCode = (String) cafe.get("cc");
        world.ownerName = (String) cafe.get("on");
        int level = ((Integer) cafe.get("lv")).intValue();
        if (level > world.level) {
            world.levelUp = true;
            world.levelBase = world.getScore();
        }
        world.level = level;
        world.pendingCount = ((Integer) cafe.get("pc")).intValue();
        newsText = (String) cafe.get("nws");
        hasNews = newsText.length() > 0;
        world.setNotice(hasNews || world.pendingCount > 0);
        setCups((Byte[]) cafe.get("tf"));
        playMode = 0;
    }

    /**
     * The cups the server put on the café's tables.
     */
    private void setCups(Byte[] cups) {
        for (int i = 0; i < cups.length && i < world.tileFlags.length; i++) {
            world.tileFlags[i] = cups[i].byteValue();
        }
    }

    /**
     * All requests of the job went through: the hub shows what the job leads to.
     */
    private void finishJob() {
        world.save();
        part = PART_HUB;
        switch (job) {
            case 5:
            case 6:
            case 7:
            case 9:
                ClipSet.lastInput = null;
                hub.nextScreen = -1;
                rebuildHub();
                break;
            case 8:
                hub.nextScreen = 70;
                break;
            case 10:
                hub.nextScreen = 1001;
                break;
            case 11:
                hub.nextScreen = 94;
                break;
            case 12:
                hub.nextScreen = 91;
                break;
            case 13:
                hub.nextScreen = 92;
                break;
            case 14:
            case 16:
                hub.nextScreen = 95;
                break;
            case 22:
                hub.nextScreen = 70;
                break;
        }
    }

    /**
     * A request failed and its error was read: the hub goes back to the screen the job came from.
     * A login whose account has no avatar yet leads to creating one under the account's name.
     * A friend's café code that failed is not sent again by the next "go online".
     */
    private void failJob() {
        part = PART_HUB;
        ClipSet.lastInput = null;
        if (request.requestType == GET_AVATAR) {
            pendingName = hub.params[0];
            hub.nextScreen = -1;
            rebuildHub();
        } else if (hub.nextScreen == -1 && jobScreen != -1) {
            hub.nextScreen = jobScreen;
        }
        request = null;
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
            playedSeconds += game.takeAccumulated(false);
            int trophy = game.takeTrophy();
            if (trophy != -1) {
                profile.incrementTally(trophy);
            }
            game.save();
            world.save();
            profile.markPending();
            hub.buildWidgets(-1);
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
            SmsSender.handleKey(key, type);
        } else if (part == PART_ONLINE && request != null) {
            request.handleKey(key, type);
        }
    }

    public void paint(Graphics g) {
        if (part == PART_HUB) {
            hub.paint(g);
        } else if (part == PART_GAME || part == PART_STATISTICS) {
            game.paint(g);
        } else if (part == PART_SMS) {
            MenuList.fillGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 10397814, 12632627, 4);
            SmsSender.paint(g);
        } else if (part == PART_ONLINE && request != null) {
            request.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * The canvas was hidden: the hub shows its pause screen when it comes back; a puzzle in play
     * opens its menu.
     */
    public void pause() {
        previousState = part;
        if (part == PART_HUB) {
            hub.saveScreen();
        } else if (part == PART_GAME) {
            game.setMenuOpen(true);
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
