import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameBase and fills in its callbacks: the loading steps (onFirstSelect, onSecondSelect),
 * the main menu tick (updateMainMenu), the play tick (updatePlay), painting and key routing.
 * Per-game state lives in instance fields. Assets, settings, statistics and the puzzle pool are
 * static, so they outlive a single instance until reset() or reset_all() clears them.
 */
public final class Bits extends GameBase {

    /**
     * Score factor per difficulty 0 to 2, in percent; rankScore multiplies it by the size factor,
     * so difficulty 2 on size group 1 gives 160 * 150 / 100 = 240 points.
     */
    private static final int[] difficultyFactor = new int[] {
        70, 110, 160
    };

    /**
     * Score factor per layout size group 0 to 3, in percent, combined with difficultyFactor in rankScore.
     */
    private static final int[] sizeFactor = new int[] {
        100, 150, 220, 310
    };

    /**
     * Points added for each unused hint after a win, indexed by difficulty; at difficulty 1 each
     * leftover hint is worth 10.
     */
    private static final int[] hintBonus = new int[] {
        5, 10, 13
    };

    /**
     * Number of hints a puzzle starts with, indexed [size group][difficulty]; size group 2 gets 10
     * hints at difficulty 0 and only 6 at difficulty 2.
     */
    private static final int[][] startingHints = {
        {4, 3, 2}, {
            6, 5, 4
        }, {
            10, 8, 6
        }, {
            14, 10, 7
        }
    };

    /**
     * When set, the next play tick drops the saved puzzle and calls cancel(); restart_inner clears
     * it.
     */
    private boolean quitPending;

    /**
     * Give-up mode, set by the give-up menu action: the play tick fills in the solution step by
     * step, showHud offers no soft keys, and checkSolved books no statistics.
     */
    private boolean solving;

    /**
     * Set by applyKeyAction so that the next play tick runs recomputeSums once, instead of the key
     * handler doing it.
     */
    private boolean saveRequested;

    /**
     * True while the cursor cell is picked for digit entry in input mode 0. paintPlay then draws
     * the picked-cell cursor sprite, and direction keys stop moving the cursor.
     */
    private boolean cellPicked;

    private boolean solved;

    /**
     * Guards the one-time creation of random2 and the candidate table in loading step 1.
     */
    private boolean firstRun;

    private boolean tutorialMode;

    /**
     * Enables the key (code 35) that calls revealNearby outside the tutorial.
     */
    private boolean hasHints;

    /**
     * True while the text panel of the current tutorial step is shown; play keys then go to that
     * panel.
     */
    private boolean showingMenu;

    /**
     * True while the pause menu with the three hint actions and the highlight toggle is open.
     */
    private boolean showingHelp;

    /**
     * True while the full-screen list of digit combinations for the runs through the cursor
     * (paintCandidates) is open.
     */
    private boolean lockedMenu;

    /**
     * True while the pop animation of numberSprites[activeSprite] plays. The digit under the
     * cursor is hidden, and popups are neither ticked nor drawn until the animation ends.
     */
    private boolean animatingMove;

    /**
     * Set when a puzzle or tutorial step is ready; the next play tick then shows the soft keys
     * and, outside the tutorial, the first-time help popup of kind 0.
     */
    private boolean loadPending;

    /**
     * When set, clampView keeps an extra 25 pixels clear at the bottom of the screen.
     */
    private boolean scrollDown;

    /**
     * True while a help text chosen from the help topic list is open; its back command then
     * returns to the list instead of the game.
     */
    private boolean helpTextOpen = false;

    /**
     * Puzzle score: it starts at rankScore of the puzzle, grows by hintBonus for each converted
     * hint, and is set to 0 by giving up and in the tutorial.
     */
    private int score;

    /**
     * Packed pool entry of the chosen puzzle (see packRank), -1 to resume the saved game, 0 in the
     * tutorial.
     */
    private int currentPuzzle;

    /**
     * Difficulty 0 to 2 of the current puzzle; it indexes difficultyFactor, hintBonus and the
     * per-difficulty stats slots, and it is the generatePuzzle mode.
     */
    private int difficulty;

    /**
     * Radius of the solution reveal in give-up mode; empty cells whose Manhattan distance from the
     * cursor is below it get filled.
     */
    private int revealRadius;

    /**
     * Cell type per [x][y]: 3 takes a digit and 0 is a header or blank cell, while the tutorial
     * grids also use 5 and 9. The run walkers below move until they meet a 0 cell, so every run
     * must be closed by 0 cells inside the array.
     */
    public byte[][] cellState;

    /**
     * Digit 1 to 9 in a playable cell, 0 when the cell is empty; header cells stay 0.
     */
    public byte[][] placedDigit;

    /**
     * A nonzero value marks a given cell holding that digit. applyKeyAction ignores input on such
     * cells, and paintPlay draws them with cellSprites[2].
     */
    public byte[][] countAnswers;

    /**
     * Full solution, 0 outside playable cells; revealMistakes, revealNearby, fixCell and the
     * give-up reveal read from it.
     */
    public byte[][] solutionDigit;

    /**
     * In a header cell, the across sum plus a status: 0 while the run is open, 100 when it is
     * complete and right, 200 when it is complete and wrong. In a playable cell, 1 flags a
     * duplicate digit in one of its runs.
     */
    public int[][] regionSum;

    /**
     * In a header cell, the down sum with the same +100/+200 status. In a playable cell, a marker
     * (1 right, 2 wrong, 3 hinted) that the next recomputeSums clears.
     */
    public int[][] regionSumDown;

    /**
     * Bit d set means digit d + 1 is still possible in that empty cell; updateCandidates fills it
     * and fillLocked narrows it.
     */
    public int[][] candidateMask;

    /**
     * Four pencil mark slots per cell, 0 for an empty slot; togglePencil keeps the newest mark in
     * slot 3.
     */
    public byte[][][] pencilMarks;

    /**
     * Grid width in cells including the border; loaded layouts are numBins + 2 wide and the
     * tutorial grid is 7.
     */
    public int gridWidth;

    public int gridHeight;

    /**
     * Scroll position in pixels that the view moves toward; set by clampView and computeBounds.
     */
    private int viewX;
    private int viewY;
    /**
     * Scroll position actually drawn; the play tick moves it 2 pixels every 20 ms toward viewX and
     * viewY.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Milliseconds collected toward the next 20 ms scroll step.
     */
    private int scrollTick;

    /**
     * Cursor cell; moveCursor only ever moves it onto cells of type 3.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Direction waiting for moveCursor: 0 none, 1 y - 1, 2 y + 1, 3 x - 1, 4 x + 1.
     */
    private int pendingDirection;

    /**
     * Digit action of the last key from Resources.getKeyAction, -1 for a key without one. It is
     * applied on release, or by the play tick when the hold reaches 750 ms.
     */
    private int lastKeyAction;

    /**
     * Play time in milliseconds, shown on the win panel and stored in stats.
     */
    private int playTicks = 0;
    /**
     * Also in milliseconds, and divided by 1000 when booked; it stops growing
     * once idleTicks passes 600000, ten minutes without a key.
     */
    private int playMillis = 0;
    /**
     * Milliseconds since the last key; handleStateFour resets it on every accepted key.
     */
    private int idleTicks = 0;

    /**
     * Time toward the next 250 ms reveal step in give-up mode.
     */
    private int solveTicks;

    /**
     * Milliseconds since the solved grid finished its last animation; at 3000 the win panel and
     * the hint countdown start.
     */
    private int winTicks;

    /**
     * Hold timer of a pressed key: 0 while nothing is held, 1 on press, then growing by each
     * frame's dt. Reaching 750 ms turns the press into a pencil mark.
     */
    private int holdTicks;

    /**
     * Timer for converting leftover hints into score. checkSolved starts it at -1500, so the first
     * hint is converted about 1800 ms after the win panel appears.
     */
    private int countdownTicks;

    /**
     * Delay before the tutorial text appears: tickTutorial counts it up, shows the panel once it
     * passes 1000, then parks it at -1 until a step loads or command 5 sets it again.
     */
    private int flashTicks;

    /**
     * Input block in milliseconds: while it is positive, handleStateFour drops every key. Overlay
     * closes and tutorial step loads set it to 500.
     */
    private int penaltyTicks;

    /**
     * Start time of the loading phase; background puzzle preparation only runs within 10 or 15
     * seconds of it.
     */
    private long startMillis;

    private MenuList mainMenu;

    /**
     * Modal popup (first-time help, help topic list or help text); while it is set it gets keys,
     * ticks and paint before anything else.
     */
    private MenuList popupMenu;

    private MenuList winMenu;

    /**
     * The three statistics pages built by enterState.
     */
    private MenuList[] resultMenus;

    private MenuList pauseMenu;

    /**
     * One text panel per tutorial step 0 to 4.
     */
    private MenuList[] tutorialMenus;

    /**
     * Tutorial step 0 to 4; loadPuzzleState treats any value above 4 as the end of the tutorial.
     */
    private int tutorialStep;

    /**
     * Index into numberSprites of the running pop animation: the digit just placed, or 0 when a
     * digit was cleared.
     */
    private int activeSprite;

    /**
     * Packed pool entries behind the puzzle rows of the main menu, in menu order.
     */
    private int[] rankedPuzzles;

    /**
     * World pixel positions of the three marker sprites around the grid, set by placeHintMarkers.
     */
    private int[] hintX;

    private int[] hintY;

    /**
     * Page shown in the across half of the combination list.
     */
    private int filterScrollA;

    /**
     * Page shown in the down half of the combination list.
     */
    private int filterScrollB;

    /**
     * Row reveal timer of the across half; a row appears every 200 ms, and paging the across list
     * resets it.
     */
    private int filterTimerB;

    /**
     * Row reveal timer of the down half, reset when the down list pages.
     */
    private int filterTimerA;

    /**
     * Direction key pressed in the combination list, consumed by the next paintCandidates.
     */
    private int pressedKey;

    /**
     * Hints left; each hint action in the pause menu costs one, and leftovers become score after a
     * win.
     */
    private int hintsLeft;

    /**
     * Sound to play on the next tick: -1 none, 0 digit placed, 1 run right, 2 run wrong or
     * duplicate, 3 puzzle solved. Setters only ever raise the value, so the highest request within
     * a tick wins.
     */
    private int soundEvent;

    /**
     * Cell of the last digit placed (x here, y in lastPlacedY), -1 when none. recomputeSums only
     * plays run sounds for runs containing it, then clears both.
     */
    private int lastPlacedX;

    private int lastPlacedY;

    /**
     * Screen size in pixels, refreshed on every play tick.
     */
    private static int screenWidth;

    private static int screenHeight;

    /**
     * Height of the soft-key bar, kept free below the main menu.
     */
    private static int bottomBarHeight;

    /**
     * Cursor sprites: [0] for a cell picked for digit entry, [1] for the plain cursor.
     */
    private static Sprite[] levelSprites;

    /**
     * Horizontal strip of 16 pixel cell frames; paintCell draws frame n by shifting the strip n *
     * 16 pixels left.
     */
    private static Image cellImage;

    /**
     * Background tiles: [0] above world y 32, [1] for the first row at or below it, [2] for every
     * row further down.
     */
    private static Image[] backgroundImages;

    /**
     * Digit sets: [0] to [2] for sums that are open, right and wrong (chosen by value / 100 in
     * paintNumber), [3] for the blinking remaining amount, [4] for pencil marks.
     */
    private static Sprite[] digitSprites;

    /**
     * Digit sprites of playable cells: [0] normal, [1] duplicate (regionSum 1), [2] given.
     */
    private static Sprite[] cellSprites;

    /**
     * Pop animation per digit 1 to 9, with [0] used when a digit is cleared.
     */
    private static Sprite[] numberSprites;

    private static Sprite[] unusedSprites;

    /**
     * Sprites of the three markers around the grid; only [0] is advanced each frame.
     */
    private static Sprite[] markerSprites;

    /**
     * Four sprites drawn at the right edge of the two halves of the combination list.
     */
    private static Sprite[] frameSprites;

    /**
     * Menu button sprites built once in the constructor: [0] for menu items, [1] and [2] for the
     * in-game menu entries, [3] as the in-game menu background. reset() leaves them loaded.
     */
    private static Sprite[] buttonSprites;

    /**
     * Shared random source; restart_inner and retryShuffle seed it with a pool entry's seed before
     * generating, and randomBelow draws from it.
     */
    public static Random random2;

    /**
     * candidateTable[length][sum] lists the bit masks of digit sets that fill such a run, or holds
     * null when none does; only lengths 1 to 7 are filled.
     */
    public static int[][][] candidateTable;

    /**
     * Digits 9 down to 3 in indices 0 to 6 (7 and 8 stay 0), used by largestSumWithout to find the
     * largest reachable sum.
     */
    public static int[] descendingDigits;

    /**
     * Digits 1 to 7 in indices 0 to 6, used by smallestSumWithout to find the smallest reachable sum.
     */
    public static int[] ascendingDigits;

    /**
     * Input mode, persisted by saveStats. In mode 0 the key with code 53 picks the cell and a
     * digit key then fills it; in mode 1 digit keys enter directly and other keys move.
     */
    public static int inputMode;

    /**
     * Puzzle pool of packed Integer entries (see packRank); savePool stores at most 100 of them.
     */
    private static Vector puzzlePool = new Vector();

    /**
     * Consecutive failed preparations of the first unready entry; at five the entry moves to the
     * end of the pool.
     */
    private static int failedRounds = 0;

    /**
     * Forces one background preparation on the next default loading step, even after the 15 second
     * window.
     */
    private static boolean quickRetry = false;
    private int loadStep;

    /**
     * Whether run headers blink the remaining amount; persisted and toggled in the pause menu.
     */
    private static boolean showHighlights = false;

    /**
     * Set once a hint is used, and in the tutorial; only a hard puzzle without it counts toward
     * takeTrophy. Stored with the saved game.
     */
    private static boolean usedHint = false;

    /**
     * Per popup kind, whether its first-time help text was already shown; kind 5 is never marked.
     */
    private static boolean[] helpSeen = new boolean[7];

    /**
     * Set when the tutorial ends while canContinue() holds; until then the tutorial menu row shows a
     * cost of 5 and each completion is booked.
     */
    public static boolean finishedTutorial = false;

    /**
     * [0] counts fast games and [1] hint-free hard solves for takeTrophy; both are persisted.
     */
    private static int[] statCounters = new int[2];

    /**
     * [0] puzzles solved, [1] total solving time, [2] to [4] solves per difficulty, [5] to [7]
     * best time per difficulty in milliseconds, where 0 means none yet.
     */
    private static int[] stats = new int[10];

    /**
     * Score totals per day, with [0] for today; paintOverlay charts them.
     */
    private static int[] bestScores;

    /**
     * Day numbers from ClipSet.currentDay belonging to bestScores.
     */
    private static int[] bestDates;

    /**
     * Number of day records in use, 1 to 10; 0 only before the first constructor run in the
     * process.
     */
    private static int recordCount;

    /**
     * Chart labels for the three difficulty groups.
     */
    private static String[] statLabels;

    /**
     * Set by a press so that only a release that follows a press acts.
     */
    private static boolean touchHeld = false;

    /**
     * Smallest sum of k distinct digits 1 to 9, by k: 1 + 2 = 3 for k = 2. buildCandidateTable
     * starts each length here.
     */
    public static final int[] triangleStart = new int[] {
        0, 1, 3, 6, 10, 15, 21, 28, 36, 45
    };

    /**
     * Largest sum of k distinct digits 1 to 9, by k: 8 + 9 = 17 for k = 2. buildCandidateTable
     * stops each length here.
     */
    public static final int[] triangleEnd = new int[] {
        0, 9, 17, 24, 30, 35, 39, 42, 44, 45
    };

    /**
     * Resets per-game flags, reads the screen metrics and, on the first construction only, creates
     * a single day record for today. It then loads the four menu button sprites that every later
     * menu needs, and finally calls loadStats, whose stored values replace inputMode, the records
     * and the counters.
     */
    public Bits() {
        solved = false;
        winTicks = 0;
        solving = false;
        inputMode = 1;
        bottomBarHeight = Resources.getBarHeight();
        showingMenu = false;
        soundEvent = -1;
        cursorY = 0;
        cursorX = 0;
        pendingDirection = 0;
        cellPicked = false;
        firstRun = true;
        screenWidth = Resources.getWidth();
        screenHeight = Resources.getHeight();

        // Records are static, so this only runs while none exist yet; stored records loaded at the
        // end replace them.
        if (recordCount == 0) {
            bestScores = new int[10];
            bestDates = new int[10];
            bestDates[0] = ClipSet.currentDay();
            recordCount = 1;
        }
        statLabels = new String[] {
            Resources.getText(53), Resources.getText(54),
            Resources.getText(55)
        };

        // All four buttons share one image in their first two states; the pause, help and in-game
        // menus index this array.
        buttonSprites = new Sprite[4];
        short[] sprData = Sprite.loadData(131423);
        buttonSprites[0] = new Sprite(new short[][] { sprData, sprData, null }, false);
        sprData = Sprite.loadData(131415);
        buttonSprites[1] = new Sprite(new short[][] { sprData, sprData, null }, false);
        sprData = Sprite.loadData(131427);
        buttonSprites[2] = new Sprite(new short[][] { sprData, sprData, null }, false);
        sprData = Sprite.loadData(131401);
        buttonSprites[3] = new Sprite(new short[][] { sprData, sprData, null }, false);
        loadStats();
    }

    /**
     * Loading step of the play phase, one asset group per id so the work is spread over several
     * calls. Ids 3 and 4, and 7 to 9, must run in that order because the later ones fill arrays
     * the earlier ones create. Any exception ends the step silently.
     */
    public final void onSecondSelect(int id) {
        try {
            short[] sprData;

            switch (id) {
                case 0:
                case 11:
                case 16:
                    // Nothing to load for these ids.
                    return;

                case 1:
                    // Starts the 10 second window during which the default case prepares pool
                    // entries.
                    startMillis = System.currentTimeMillis();
                    loadPending = true;
                    scrollDown = false;
                    soundEvent = -1;
                    // Puts the main menu back on its first row for the next visit.
                    mainMenu.setSelection(0);
                    mainMenu.update(1);
                    // Reloading settings here also rolls the day record if the date changed.
                    loadStats();
                    levelSprites = new Sprite[2];
                    sprData = Sprite.loadData(131508);
                    levelSprites[0] = new Sprite(sprData, true);
                    sprData = Sprite.loadData(131492);
                    levelSprites[1] = new Sprite(sprData, true);
                    return;

                case 2:
                    // Cached across games; only reset() clears it.
                    if (cellImage == null) {
                        cellImage = Sprite.loadImage(131510, 0, 1);
                    }
                    return;

                case 3:
                    // Creates the array; step 4 fills [2] to [4].
                    digitSprites = new Sprite[5];
                    sprData = Sprite.loadData(131585);
                    digitSprites[0] = new Sprite(sprData, true);
                    sprData = Sprite.loadData(131532);
                    digitSprites[1] = new Sprite(sprData, true);
                    return;

                case 4:
                    sprData = Sprite.loadData(131497);
                    digitSprites[2] = new Sprite(sprData, true);
                    sprData = Sprite.loadData(131543);
                    digitSprites[3] = new Sprite(sprData, true);
                    sprData = Sprite.loadData(131607);
                    digitSprites[4] = new Sprite(sprData, true);
                    return;

                case 5:
                    if (cellSprites == null) {
                        cellSprites = new Sprite[3];
                        sprData = Sprite.loadData(131512);
                        cellSprites[0] = new Sprite(sprData, true);
                        sprData = Sprite.loadData(131522);
                        cellSprites[1] = new Sprite(sprData, true);
                        sprData = Sprite.loadData(131597);
                        cellSprites[2] = new Sprite(sprData, true);
                    }
                    return;

                case 6:
                    if (backgroundImages == null) {
                        backgroundImages = new Image[3];
                        backgroundImages[0] = Sprite.loadImage(131571, 0, 1);
                        backgroundImages[1] = Sprite.loadImage(131556, 0, 1);
                        backgroundImages[2] = Sprite.loadImage(131575, 0, 1);
                    }
                    return;

                case 7:
                    // Only [0] to [2] are loaded here; steps 8 and 9 fill the rest.
                    numberSprites = new Sprite[10];
                    sprData = Sprite.loadData(131568);
                    numberSprites[0] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131565);
                    numberSprites[1] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131563);
                    numberSprites[2] = new Sprite(sprData, false);
                    return;

                case 8:
                    sprData = Sprite.loadData(131567);
                    numberSprites[3] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131564);
                    numberSprites[4] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131558);
                    numberSprites[5] = new Sprite(sprData, false);
                    return;

                case 9:
                    sprData = Sprite.loadData(131566);
                    numberSprites[6] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131574);
                    numberSprites[7] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131577);
                    numberSprites[8] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131573);
                    numberSprites[9] = new Sprite(sprData, false);
                    return;

                case 10:
                    markerSprites = new Sprite[3];
                    sprData = Sprite.loadData(131579);
                    markerSprites[0] = new Sprite(sprData, true);
                    sprData = Sprite.loadData(131581);
                    markerSprites[1] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131583);
                    markerSprites[2] = new Sprite(sprData, false);
                    return;

                case 12:
                    // Items 1 to 3 are the hint actions handled in handlePauseKey, and toggle 5
                    // switches showHighlights.
                    pauseMenu = new MenuList();
                    pauseMenu.setup(0, 4, 0);
                    pauseMenu.setTitle(Resources.getText(24), null, 1);
                    pauseMenu.setSpriteItem(0, 0,
                            Resources.getText(25), buttonSprites[0], 1);
                    pauseMenu.setSpriteItem(1, 0,
                            Resources.getText(26), buttonSprites[0], 2);
                    pauseMenu.setSpriteItem(2, 0,
                            Resources.getText(27), buttonSprites[0], 3);
                    pauseMenu.setSpriteChoice(3, Resources.getText(37),
                            buttonSprites[0], new String[]{
                        Resources.getText(119),
                        Resources.getText(118)
                    }, null, 5);

                    // Toggle value 0 stands for on, so the value is the inverse of showHighlights.
                    if (showHighlights) {
                        pauseMenu.setValue(3, 0);
                    } else {
                        pauseMenu.setValue(3, 1);
                    }

                    pauseMenu.setCommand(0, 0);
                    pauseMenu.setCommand(5, 1);
                    pauseMenu.layout(screenWidth - 0, screenHeight - 0 - Resources.getBarHeight());
                    return;

                case 13:
                    // One single-text panel per tutorial step, shown by tickTutorial and ticked by
                    // handleTutorialKey.
                    tutorialMenus = new MenuList[5];
                    tutorialMenus[0] = new MenuList();
                    tutorialMenus[0].setup(1, 1, 0);
                    tutorialMenus[0].setItem(0, 1, Resources.getText(30),
                            null, 1);
                    tutorialMenus[1] = new MenuList();
                    tutorialMenus[1].setup(1, 1, 0);
                    tutorialMenus[1].setItem(0, 1, Resources.getText(31),
                            null, 1);
                    tutorialMenus[2] = new MenuList();
                    tutorialMenus[2].setup(1, 1, 0);
                    tutorialMenus[2].setItem(0, 1, Resources.getText(32),
                            null, 1);
                    tutorialMenus[3] = new MenuList();
                    tutorialMenus[3].setup(1, 1, 0);
                    tutorialMenus[3].setItem(0, 1, Resources.getText(33),
                            null, 1);
                    tutorialMenus[4] = new MenuList();
                    tutorialMenus[4].setup(1, 1, 0);
                    tutorialMenus[4].setItem(0, 1, Resources.getText(34),
                            null, 1);

                    for (int i = 0; i < 5; ++i) {
                        tutorialMenus[i].setCommand(1, 0);
                        tutorialMenus[i].setCommand(5, 1);
                        tutorialMenus[i].layout(screenWidth - 0, screenHeight - 0 - Resources.getBarHeight());
                    }
                    return;

                case 14:
                    // Built once per game; paintWin draws it as the heading of the win panel.
                    if (winMenu == null) {
                        winMenu = new MenuList();
                        winMenu.setup(0, 1, 0);
                        winMenu.setTitle(Resources.getText(43), null, 1);
                        winMenu.layout(screenWidth - 0, screenHeight - 0);
                    }
                    return;

                case 15:
                    frameSprites = new Sprite[4];
                    sprData = Sprite.loadData(131608);
                    frameSprites[0] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131614);
                    frameSprites[1] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131612);
                    frameSprites[2] = new Sprite(sprData, false);
                    sprData = Sprite.loadData(131610);
                    frameSprites[3] = new Sprite(sprData, false);
                    return;

                case 24:
                    // Final step: builds the chosen game, then stores the pool, in which
                    // restart_inner has just marked the chosen entry as not ready.
                    restart_inner();
                    savePool();
                    Resources.formatText(Resources.getText(58),
                            new String[]{
                                "" + hintsLeft});
                    statLabels = new String[]{Resources.getText(53),
                                Resources.getText(54),
                                Resources.getText(55)};
                    return;

                default:
                    // Any other id prepares one pool entry, but only while less than 10 seconds
                    // have passed since step 1 set startMillis.
                    if (System.currentTimeMillis() - startMillis < 10000) {
                        retryShuffle();
                        System.gc();
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loading steps of the menu phase. Id 0 starts the clock and forces one preparation, id 1
     * creates random2 and the candidate table once, and id 2 loads the pool; id 1 must run before
     * id 2 because loadPool draws random numbers for a new pool. Other ids bump loadStep and
     * prepare one pool entry within 15 seconds, or at once after id 0.
     */
    public final void onFirstSelect(int id) {
        switch (id) {
            case 0:
                quickRetry = true;
                startMillis = System.currentTimeMillis();
                return;

            case 1:
                if (firstRun) {
                    firstRun = false;
                    random2 = new Random();
                    buildCandidateTable();
                }
                Resources.setImage(27, 19, Sprite.loadImage(131477, 0, 1), 0);
                return;

            case 2:
                loadPool();
                return;

            case 19:
                return;

            default:
                loadStep++;
                if ((System.currentTimeMillis() - startMillis < 15000) || quickRetry) {
                    quickRetry = false;
                    retryShuffle();
                    System.gc();
                }
        }
    }

    /**
     * Draws the play screen in layers: background, the visible cells with their sums, digits and
     * pencil marks, the markers, the cursor and the solved banner, then whichever overlay is open.
     * Only cells from scroll / 16 to one screen plus one cell further are visited, each 16 pixels
     * wide and offset by the scroll remainder. Any exception ends the paint silently.
     */
    public final void paintPlay(Graphics g) {
        try {
            paintBackground2(g);
            // Example: scrollX 40 gives first column 2 and a shift of 8, so column 2 is drawn at x
            // = -8.
            int firstX = scrollX / 16;
            int firstY = scrollY / 16;
            int lastX = firstX + ((screenWidth / 16) + 1);
            int lastY = firstY + ((screenHeight / 16) + 1);
            int shiftX = scrollX % 16;
            int shiftY = scrollY % 16;
            // header cells holding the sums of the runs through the cursor
            int headerX = cursorX;
            int headerY = cursorY;
            // Both walks stop at the first 0 cell, the header whose sum applies to the cursor's
            // run.
            while (cellState[headerX][cursorY] != 0) {
                --headerX;
            }
            while (cellState[cursorX][headerY] != 0) {
                --headerY;
            }

            int rowIdx = 0;
            for (int y = firstY; y <= lastY; ++y) {
                int colIdx = 0;
                for (int x = firstX; x <= lastX; ++x) {
                    // Cells outside the grid are skipped, but colIdx still advances so the
                    // remaining cells keep their screen positions.
                    if (inBounds(x, y)) {
                        int drawX = colIdx * 16 - shiftX;
                        int drawY = rowIdx * 16 - shiftY;
                        // The current across header is drawn as frame 1 and the down header as
                        // frame 2, but not in give-up mode and only when they hold a sum.
                        if (x == headerX && y == cursorY && (!solving)
                                && (regionSum[x][y] > 0)) {
                            paintCell(g, 1, drawX, drawY);
                        } else if (x == cursorX && y == headerY && (!solving)
                                && (regionSumDown[x][y] > 0)) {
                            paintCell(g, 2, drawX, drawY);
                        } else if (tutorialMode && (tutorialStep < 4)) {
                            // Early tutorial steps draw every cell by its type, leaving out type
                            // 9.
                            if ((cellState[x][y] != 9)) {
                                paintCell(g, cellState[x][y], drawX, drawY);
                            }
                        } else if ((cellState[x][y] != 3)
                                && (regionSum[x][y] == 0) && (regionSumDown[x][y] == 0)) {
                            // A blank cell is drawn only when the cell to its left or above takes
                            // a digit, so runs look closed off while the rest of the area shows
                            // the background.
                            if (((x > 0 && cellState[x - 1][y] == 3)
                                    || (y > 0 && cellState[x][y - 1] == 3))
                                    && ((!tutorialMode) || (tutorialStep >= 4))) {
                                paintCell(g, cellState[x][y], drawX, drawY);
                            }
                        } else if ((cellState[x][y] == 3) && (regionSumDown[x][y] > 0)) {
                            // Playable cells carrying a marker: 2 (wrong) uses frame 6, 3 (hinted)
                            // frame 7, and 1 (right) frame 4.
                            if ((regionSumDown[x][y] == 2)) {
                                paintCell(g, 6, drawX, drawY);
                            } else if ((regionSumDown[x][y] == 3)) {
                                paintCell(g, 7, drawX, drawY);
                            } else {
                                paintCell(g, 4, drawX, drawY);
                            }
                        } else {
                            // Everything else uses its cell type as the frame index.
                            paintCell(g, cellState[x][y], drawX, drawY);
                        }
                        // Type 0 cells show their sums; paintNumber draws nothing for a 0 sum, so
                        // blank cells stay empty.
                        if (cellState[x][y] == 0) {
                            // A header blinks its remaining amount during the last 500 ms of every
                            // 2500 ms, only while highlights are on and outside give-up and the
                            // early tutorial.
                            boolean highlightA = (y == cursorY) && (x == headerX)
                                    && (((playTicks % 2500) > 2000)) && (!solving)
                                    && (((!tutorialMode) || (tutorialStep >= 4)))
                                    && showHighlights;
                            boolean highlightB = (x == cursorX) && (y == headerY)
                                    && (((playTicks % 2500) > 2000)) && (!solving)
                                    && (((!tutorialMode) || (tutorialStep >= 4)))
                                    && showHighlights;

                            int remainAcross = 0;
                            int remainDown = 0;
                            int targetAcross = 0;
                            int targetDown = 0;
                            if (showHighlights) {
                                if (highlightA) {
                                    targetAcross = regionSumX(cursorX, cursorY);
                                    remainAcross = targetAcross
                                            - regionFilledX(cursorX, cursorY);
                                }
                                if (highlightB) {
                                    targetDown = regionSumY(cursorX, cursorY);
                                    remainDown = targetDown
                                            - regionFilledY(cursorX, cursorY);
                                }

                                // The amount stays hidden when it needs two digits, when the run
                                // exactly meets its sum, or when nothing is entered yet. Example:
                                // sum 15 with 9 entered blinks 6, while 25 entered would give -10
                                // and stays hidden.
                                if ((remainAcross >= 10)
                                        || (remainAcross <= -10)
                                        || (remainAcross == 0)
                                        || (remainAcross == targetAcross)) {
                                    highlightA = false;
                                }
                                if ((remainDown >= 10) || (remainDown <= -10)
                                        || (remainDown == 0)
                                        || (remainDown == targetDown)) {
                                    highlightB = false;
                                }
                            }

                            // The across sum sits at the upper right of the cell and the down sum
                            // at the lower left.
                            paintNumber(g, regionSum[x][y], drawX + (8 + 2),
                                    drawY + (3 + 0), highlightA, remainAcross);
                            paintNumber(g, regionSumDown[x][y],
                                    drawX + (3 + 0), drawY + ((8 + 2) + 1),
                                    highlightB, remainDown);
                        } else {
                            boolean atCursor = (x == cursorX && y == cursorY);
                            // The digit under the cursor is hidden while its pop animation draws
                            // it instead.
                            if (placedDigit[x][y] > 0 && ((!atCursor) || (!animatingMove))) {
                                // Givens use sprite set 2; other digits use set 0, or set 1 when
                                // recomputeSums flagged a duplicate with regionSum 1.
                                if (countAnswers[x][y] > 0) {
                                    cellSprites[2].setFrame(placedDigit[x][y] - 1);
                                    cellSprites[2].paint(g, drawX, drawY);
                                } else {
                                    cellSprites[regionSum[x][y]].setFrame(placedDigit[x][y] - 1);
                                    cellSprites[regionSum[x][y]].paint(g, drawX, drawY);
                                }
                            } else {
                                // Empty playable cells show their pencil marks.
                                paintPencil(g, x, y, drawX, drawY);
                            }
                        }
                    }
                    ++colIdx;
                }
                ++rowIdx;
            }

            // paintCell left a 16 pixel clip behind; everything after needs the whole screen.
            g.setClip(0, 0, screenWidth, screenHeight);

            paintCellMarks(g);

            // During the pop animation the animated digit takes the place of the cursor.
            if (animatingMove) {
                numberSprites[activeSprite].paint(g, cursorX * 16 - scrollX,
                        cursorY * 16 - scrollY);
            } else if ((!solving) && (!solved)) {
                // A cell picked for entry shows sprite [0], 12 pixels right and 4 down; otherwise
                // the plain cursor is drawn on the cell.
                if (cellPicked) {
                    levelSprites[0].paint(g, cursorX * 16 - scrollX
                            + ((8) + 4), cursorY * 16 - scrollY
                            + (8 - 4));
                } else {
                    levelSprites[1].paint(g, cursorX * 16 - scrollX,
                            cursorY * 16 - scrollY);
                }
            }

            boolean showBanner = true;
            // In the tutorial the solved banner only shows at step 4.
            if (solved && (!animatingMove) && tutorialMode && tutorialStep != 4) {
                showBanner = false;
            }
            if (solved && !animatingMove && showBanner) {
                // Three nested bands centred vertically: an outer colour, an inner colour 2 pixels
                // in, and a gradient 4 pixels in.
                int bannerH = ClipSet.titleFont.getHeight() + 6;
                g.setColor(5463089);
                g.fillRect(0, (screenHeight >> 1) - (bannerH >> 1),
                        screenWidth, bannerH);
                g.setColor(15393103);
                g.fillRect(0, (screenHeight >> 1) - (bannerH >> 1) + 2,
                        screenWidth, bannerH - 4);
                MenuList.fillGradient(g, 0,
                        (screenHeight >> 1) - (bannerH >> 1) + 4,
                        screenWidth, bannerH - 8, 6985735, 10341940, 2);
                g.setColor(16777215);
                // Text 44 after solving by hand, text 45 after giving up.
                if (!solving) {
                    ClipSet.titleFont.draw(g, Resources.getText(44),
                            screenWidth >> 1,
                            (screenHeight >> 1)
                            - (ClipSet.titleFont.getHeight() >> 1)
                            + (0), 17);
                } else {
                    ClipSet.titleFont.draw(g, Resources.getText(45),
                            screenWidth >> 1,
                            (screenHeight >> 1)
                            - (ClipSet.titleFont.getHeight() >> 1)
                            + (0), 17);
                }
            }

            // Overlays in fixed order: tutorial panel, pause menu, combination list, popup, and on
            // top the win panel.
            if (showingMenu) {
                paintTutorial(g);
            }
            if (showingHelp) {
                paintPause(g);
            }
            if (lockedMenu) {
                paintCandidates(g);
            }

            // Popups wait for the pop animation to finish, matching updatePlay, which does
            // not tick them meanwhile.
            if (popupMenu != null && (!animatingMove)) {
                g.setColor(11712334);
                g.fillRect(0, 0, screenWidth - 0, screenHeight - 0);
                GameBase.drawFrame(g, 0, 0, screenWidth - 0, screenHeight - 0, 0);
                popupMenu.paint(g, 0, 0);
            }

            // The win panel appears 3 seconds after the last animation of a solved grid, never in
            // the tutorial.
            if (winTicks >= 3000 && (!tutorialMode)) {
                paintWin(g);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Draws the menu phase: a full-screen gradient and, once built, the main menu inset 5 pixels
     * with a frame, leaving the soft-key bar free.
     */
    public final void paintMainMenu(Graphics g) {
        try {
            MenuList.fillGradient(g, 0, 0, screenWidth, screenHeight, 12285730, 10699793, 4);
            if (mainMenu != null) {
                int menuH = screenHeight - (5 * 2) - bottomBarHeight;
                g.setColor(11712334);
                MenuList.fillGradient(g, 5, 5, screenWidth
                        - ((5 * 2)), menuH, 10397814, 12632627, 4);

                mainMenu.paint(g, 5, 5);
                GameBase.drawFrame(g, 5, 5, screenWidth - (5 * 2),
                        menuH, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the base open/close of the in-game menu, which the win panel blocks. Closing in state
     * 4 (play) clears entry selection, blocks keys for 500 ms and restores the soft keys; closing
     * in state 2 shows the main menu again. Opening during play shuts the other overlays and saves
     * the puzzle for resume.
     */
    public final void setMenuOpen(boolean open) {
        // The tutorial panel is hidden whenever the menu toggles during the tutorial, before the
        // win check can return.
        if (tutorialMode && (tutorialStep <= 4)) {
            showingMenu = false;
        }
        if (winTicks >= 3000 && !tutorialMode) {
            return;
        }
        super.setMenuOpen(open);

        if (!open) {
            if (state == 4) {
                cellPicked = false;
                penaltyTicks = 500;
                showHud();
                helpTextOpen = false;
                return;
            } else if (state == 2) {
                mainMenu.show();
            }
        } else {
            if (state == 4) {
                showingHelp = false;
                lockedMenu = false;
                popupMenu = null;
                if (!tutorialMode) {
                    // Tutorial progress is never saved.
                    savePuzzleState();
                }
            }
        }
    }

    /**
     * Routes a key during play. Type 3 events carry command ids, the same ones showHud queues (9
     * menu, 27 pause, 14, 5, 1); the input handlers treat the other types as press (0), release
     * (1) and repeat (2). The first open overlay in the order popup, tutorial panel, pause menu,
     * combination list takes the key; otherwise solved and unsolved play are handled differently.
     */
    public final void handleStateFour(int type, int keyCode) {
        // Keys arriving during the 500 ms block are dropped, not queued.
        if (penaltyTicks > 0) {
            return;
        }
        // Any accepted key resets the idle timer that stops playMillis.
        idleTicks = 0;
        if (type == 3) {
            // A command ends the pop animation at once.
            animatingMove = false;
            if ((keyCode == 9)) {
                setMenuOpen(true);
            }
        }
        if (popupMenu != null) {
            // While a help text from the help list is open, key 53 is swallowed instead of
            // reaching the popup.
            if ((!animatingMove)
                    && ((!helpTextOpen) || (Resources.getKeyCode(keyCode) != 53))) {
                popupMenu.handleKey(keyCode, type);
                return;
            }
        } else if (showingMenu && tutorialMode) {
            tutorialMenus[tutorialStep].handleKey(keyCode, type);
            return;
        } else if (showingHelp) {
            pauseMenu.handleKey(keyCode, type);
            return;
        } else if (lockedMenu) {
            int keyType = Resources.getKeyCode(keyCode);
            // Direction keys page the combination list; paintCandidates consumes the key on its
            // next paint.
            if (type != 3 && ((keyType == 52)
                    || (keyType == 54) || (keyType == 50)
                    || (keyType == 56))) {
                pressedKey = keyType;
            } else if (type == 3 && keyCode == 5) {
                lockedMenu = false;
                showHud();
            }
            // Every key here starts a new 500 ms block, so paging happens at most twice a second.
            penaltyTicks = 500;
            return;
        } else if (solved) {
            if (type == 3) {
                if ((keyCode == 14)) {
                    // Command 14 converts all leftover hints at once, skipping the countdown, and
                    // leaves only the finish command.
                    score += hintsLeft * hintBonus[difficulty];
                    hintsLeft = 0;
                    Resources.clearEvents();
                    Resources.queueEvent(1, 0);
                    return;
                } else if ((keyCode == 1)) {
                    // Command 1 books the result: the seconds played and the score go to
                    // updateCount, their sum is added to today's record, and the game ends without
                    // a saved puzzle.
                    addAmount(playMillis / 1000, false);
                    addAmount(score, true);
                    bestScores[0] += (score + (playMillis / 1000));
                    saveStats();
                    saveData = null;
                    cancel();
                    return;
                }
            }
        } else {
            if ((type == 3)) {
                if ((keyCode == 27)) {
                    showingHelp = true;
                    cellPicked = false;
                    Resources.formatText(Resources.getText(58),
                            new String[]{
                                "" + hintsLeft});
                    // The pause menu title shows the hints left, for example followed by (3).
                    pauseMenu.setTitle(Resources.getText(24) + " ("
                            + hintsLeft + ")", null, 1);
                    pauseMenu.layout(screenWidth - 0, screenHeight - 0
                            - Resources.getBarHeight());
                    pauseMenu.show();
                    // Explains the hint menu the first time only.
                    showPopup(4);
                } else if ((keyCode == 14)) {
                    // Command 14 in the tutorial skips to the next step.
                    ++tutorialStep;
                    loadPuzzleState();
                } else if (keyCode == 5) {
                    // Command 5 brings the tutorial text back on the next tick, since tickTutorial
                    // shows it once flashTicks passes 1000.
                    flashTicks = 1000;
                }
            }
            // The pause menu may have just opened above; its keys are handled on later calls.
            if (showingHelp || lockedMenu) {
                return;
            }
            lastKeyAction = Resources.getKeyAction(keyCode);

            if (lastKeyAction == -1) {
                lastKeyAction = -1;
            }

            // Key code -8 acts as digit 0 and clears the cell.
            if ((keyCode == -8)) {
                lastKeyAction = 0;
            }
            // Key 42 opens the combination list (in the tutorial only from step 3), starting at
            // page 1 with both reveal timers at 0.
            if ((keyCode == 42) && (!tutorialMode || (tutorialStep >= 3))) {
                lockedMenu = true;
                penaltyTicks = 500;
                filterScrollB = 0;
                filterScrollA = 0;
                filterTimerA = 0;
                filterTimerB = 0;
                pressedKey = 0;
                showHud();
                showPopup(3);
                return;
            }
            if ((hasHints) && (keyCode == 35) && (!tutorialMode)) {
                revealNearby();
            }
            // The input mode decides whether a digit needs the cell picked first.
            if (inputMode == 0) {
                handleKeyGroup(type, keyCode);
            } else if (inputMode == 1) {
                handleKeyToggle(type, keyCode);
            }
        }
    }

    /**
     * In the menu phase every key goes to the main menu once it is built.
     */
    public final void handleStateTwo(int type, int keyCode) {
        if (mainMenu != null) {
            mainMenu.handleKey(keyCode, type);
        }
    }

    /**
     * Input mode 0. The key with code 53 picks the cursor cell on release, and a digit key then
     * fills it; while no cell is picked, the direction keys move the cursor on press and on
     * repeat. A digit is applied on release, or by the play tick when held 750 ms, which makes a
     * pencil mark instead.
     */
    private void handleKeyGroup(int keyType, int keyValue) {
        int keyCode = Resources.getKeyCode(keyValue);
        int keyId = Resources.getKeyAction(keyValue);

        if (keyType == 0) {
            touchHeld = true;
            // On press, directions only count for keys that also carry a digit action, and never
            // after solving, in give-up mode or while a cell is picked.
            if ((!solved) && (!solving) && (!cellPicked) && (keyId != -1)) {
                if ((keyCode == 52)) {
                    pendingDirection = 3;
                }
                if ((keyCode == 54)) {
                    pendingDirection = 4;
                }
                if ((keyCode == 50)) {
                    pendingDirection = 1;
                }
                if ((keyCode == 56)) {
                    pendingDirection = 2;
                }
            }
            // The hold timer only starts for a picked cell, so long presses only matter during
            // digit entry.
            if ((holdTicks == 0)
                    && (cellPicked)) {
                holdTicks = 1;
            }
        } else if (keyType == 1) {
            // A release with no press before it does nothing.
            if ((!solved) && (!solving) && touchHeld) {
                if (cellPicked) {
                    // lastKeyAction was set in handleStateFour; applyKeyAction ignores an action
                    // of -1.
                    applyKeyAction(lastKeyAction);
                } else if ((keyCode == 53) && (holdTicks == 0)
                        && (countAnswers[cursorX][cursorY] == 0)) {
                    // Givens cannot be picked, and a release that ends a hold does not pick
                    // either.
                    cellPicked = true;
                }
                touchHeld = false;
            }
            // Every release stops the hold timer.
            holdTicks = 0;
        } else if (keyType == 2) {
            // Repeats move the cursor only while no cell is picked.
            if ((!cellPicked)) {
                if ((keyCode == 52)) {
                    pendingDirection = 3;
                }
                if ((keyCode == 54)) {
                    pendingDirection = 4;
                }
                if ((keyCode == 50)) {
                    pendingDirection = 1;
                }
                if ((keyCode == 56)) {
                    pendingDirection = 2;
                }
            }
        }
    }

    /**
     * Input mode 1. Keys with a digit action enter it on a short press and make a pencil mark when
     * held 750 ms, the hold being applied by the play tick; keys without one move the cursor on
     * release and on repeat.
     */
    private void handleKeyToggle(int keyType, int keyValue) {
        int keyCode;

        if ((keyType == 0) && (!solved) && (!solving)) {
            touchHeld = true;
            if (holdTicks == 0) {
                holdTicks = 1;
            }
        } else if (keyType == 1 && (touchHeld)) {
            if (lastKeyAction != -1) {
                // A hold of 750 ms or more was already applied by the play tick, so this release
                // adds nothing.
                if (holdTicks < 750) {
                    applyKeyAction(lastKeyAction);
                }
            } else {
                keyCode = Resources.getKeyCode(keyValue);

                if ((keyCode == 52)) {
                    pendingDirection = 3;
                }
                if ((keyCode == 54)) {
                    pendingDirection = 4;
                }
                if ((keyCode == 50)) {
                    pendingDirection = 1;
                }
                if ((keyCode == 56)) {
                    pendingDirection = 2;
                }
            }
            // Clearing holdTicks ends the hold; the play tick only acts while it is positive.
            holdTicks = 0;
            touchHeld = false;
        } else if (keyType == 2 && (lastKeyAction == -1)) {
            keyCode = Resources.getKeyCode(keyValue);
            if ((keyCode == 52)) {
                pendingDirection = 3;
            }
            if ((keyCode == 54)) {
                pendingDirection = 4;
            }
            if ((keyCode == 50)) {
                pendingDirection = 1;
            }
            if ((keyCode == 56)) {
                pendingDirection = 2;
            }
        }
    }

    // A short press places or clears a digit, a long press toggles a pencil mark.
    private void applyKeyAction(int digit) {
        // Givens ignore all input.
        if (countAnswers[cursorX][cursorY] != 0) {
            return;
        }
        // -1 means the key has no digit action; give-up mode blocks input.
        if (digit != -1 && !solving) {
            if (holdTicks < 750) {
                // Clearing an empty cell also erases its pencil marks.
                if (digit == 0 && placedDigit[cursorX][cursorY] == 0) {
                    for (int i = 0; i < 4; i++) {
                        pencilMarks[cursorX][cursorY][i] = 0;
                    }
                }
                if (countAnswers[cursorX][cursorY] == 0) {
                    // Entering the digit already there clears the cell: pressing 4 on a 4 leaves 0
                    // and plays the clear animation numberSprites[0].
                    if (placedDigit[cursorX][cursorY] != (byte) digit) {
                        placedDigit[cursorX][cursorY] = (byte) digit;
                        activeSprite = digit;
                    } else {
                        placedDigit[cursorX][cursorY] = 0;
                        activeSprite = 0;
                    }
                    numberSprites[activeSprite].setFrame(0);
                    animatingMove = true;
                    cellPicked = false;
                    // Sums are rechecked on the next tick through saveRequested, not here.
                    saveRequested = true;
                    // The placement sound is only requested when no sound is pending yet.
                    if (0 > soundEvent) {
                        soundEvent = 0;
                    }
                    // A clear records no position, so recomputeSums plays no run sound for it.
                    if (digit > 0) {
                        lastPlacedX = cursorX;
                        lastPlacedY = cursorY;
                    } else {
                        lastPlacedY = -1;
                        lastPlacedX = -1;
                    }
                    // Checked right away so the win starts without waiting for the deferred sum
                    // update.
                    checkSolved();
                }
            } else {
                // A hold of 750 ms or more toggles a pencil mark instead.
                togglePencil(cursorX, cursorY, digit);
                cellPicked = false;
            }
        }
    }

    /**
     * Per-frame update of play, with dt in milliseconds. It first does deferred work (first soft
     * keys, sum recheck, sound), then ticks the open overlay, which returns early, then timers,
     * animation, long-press detection, the give-up reveal, scrolling, cursor movement, the win
     * sequence and the tutorial. Always returns 0, and any exception is swallowed.
     */
    public final int updatePlay(int dt) {
        try {
            // Re-read every frame so the layout follows the current screen size.
            screenWidth = Resources.getWidth();
            screenHeight = Resources.getHeight();

            if (loadPending) {
                showHud();
                loadPending = false;
                if (!tutorialMode) {
                    // Help kind 0, shown the first time only.
                    showPopup(0);
                }
            }

            if (saveRequested) {
                saveRequested = false;
                recomputeSums();
            }

            // At most one sound per frame, the highest one requested since the last play.
            if (soundEvent != -1) {
                if (soundEvent == 0) {
                    Resources.playSound(0x10001, 1);
                }
                if (soundEvent == 2) {
                    Resources.playSound(0x10003, 1);
                }
                if (soundEvent == 1) {
                    Resources.playSound(0x10004, 1);
                }
                if (soundEvent == 3) {
                    Resources.playSound(0x10002, 1);
                }
                soundEvent = -1;
            }

            // The key block counts down even while an overlay is open.
            if (penaltyTicks > 0) {
                penaltyTicks -= dt;
            }

            // Popups are frozen while the pop animation runs.
            if (popupMenu != null && (!animatingMove)) {
                int[] result;
                if ((result = popupMenu.update(dt)) != null) {
                    // result[0] 0 is a command and 1 a chosen item; command 1 closes the popup
                    // with a 500 ms key block.
                    if ((result[0] == 0)) {
                        if ((result[1] == 1)) {
                            penaltyTicks = 500;
                            popupMenu = null;
                            showHud();
                            return 0;
                        } else if (result[1] == 5) {
                            // Command 5 on an open help text goes back to the help list; on any
                            // other popup it closes it and opens the in-game menu.
                            if (helpTextOpen) {
                                applyScores(new int[]{1, 10});
                                helpTextOpen = false;
                                return 0;
                            } else {
                                popupMenu = null;
                                setMenuOpen(true);
                            }
                        }
                        return 0;
                    } else if ((result[0] == 1)) {
                        // Items 12 to 15 of the help list open a help text with title and body,
                        // each with back on slot 5; topic 13 has one text per input mode.
                        if ((result[1] == 12)) {
                            helpTextOpen = true;
                            showMessage(Resources.getText(10),
                                    Resources.getText(9), 5);
                            return 0;
                        }
                        if ((result[1] == 13)) {
                            helpTextOpen = true;
                            if (inputMode == 0) {
                                showMessage(Resources.getText(12),
                                        Resources.getText(35), 5);
                                return 0;
                            } else {
                                showMessage(Resources.getText(12),
                                        Resources.getText(36), 5);
                                return 0;
                            }
                        }
                        if ((result[1] == 14)) {
                            helpTextOpen = true;
                            showMessage(Resources.getText(14),
                                    Resources.getText(13), 5);
                            return 0;
                        } else if ((result[1] == 15)) {
                            helpTextOpen = true;
                            showMessage(Resources.getText(16),
                                    Resources.getText(15), 5);
                        }
                        return 0;
                    }
                }
                return 0;
            } else if (showingMenu && (!solving)) {
                // The tutorial panel stops play, except in give-up mode.
                handleTutorialKey(dt);
                return 0;
            } else if (showingHelp) {
                handlePauseKey(dt);
                return 0;
            } else if (lockedMenu) {
                // Time keeps running while the combination list is open, without the idle limit,
                // and both reveal timers stop at 10000.
                if (!solved) {
                    playTicks += dt;
                    playMillis += dt;
                    idleTicks += dt;
                }

                if (filterTimerB < 10000) {
                    filterTimerB += dt;
                }
                if (filterTimerA < 10000) {
                    filterTimerA += dt;
                }

                return 0;
            }

            if ((!solved)) {
                playTicks += dt;
                // playMillis stops growing after ten minutes without a key, while playTicks keeps
                // counting.
                if (idleTicks < 600000) {
                    playMillis += dt;
                }
                idleTicks += dt;
            }

            if (animatingMove) {
                numberSprites[activeSprite].advance(dt);
                // The animation ends on the frame its sprite reports done.
                animatingMove = !numberSprites[activeSprite].isDone();
            }
            if (holdTicks > 0) {
                int holdPrev = holdTicks;
                holdTicks += dt;
                // Fires once as the hold crosses 750 ms: applyKeyAction then sees holdTicks >= 750
                // and toggles a pencil mark. Example: starting from 1 with 50 ms frames, the hold
                // reaches 751 on the fifteenth frame. In mode 0 this only applies to a picked
                // cell.
                if ((holdPrev < 750)
                        && (holdTicks >= 750)
                        && (cellPicked || inputMode == 1)) {
                    applyKeyAction(lastKeyAction);
                    cellPicked = false;
                }
            }

            if (solving && (!solved)) {
                solveTicks += dt;
                // Every 250 ms the reveal radius grows by one.
                if (solveTicks > 250) {
                    solveTicks = 0;
                    ++revealRadius;
                    // Once the grid is solved no more reveal steps run; checkSolved has set
                    // solved, so this block is skipped and the win sequence later ends the game.
                    if (!isSolved()) {
                        // reveal the solution in a diamond growing around the cursor
                        for (int x = 0; x < gridWidth; x++) {
                            for (int y = 0; y < gridHeight; y++) {
                                if (cellState[x][y] == 3
                                        && (placedDigit[x][y] == 0)) {
                                    // Radius 1 fills only the cursor cell (distance 0); radius 2
                                    // adds its four neighbours.
                                    int dst = Math.abs(cursorX - x)
                                            + Math.abs(cursorY - y);
                                    if (dst < revealRadius) {
                                        // Revealed cells become givens.
                                        countAnswers[x][y] = (placedDigit[x][y] = solutionDigit[x][y]);
                                    }
                                }
                            }
                        }
                        checkSolved();
                        recomputeSums();
                        return 0;
                    }
                }
                return 0;
            }

            // The tutorial view stays where computeBounds put it.
            if ((!tutorialMode)) {
                scrollTick += dt;
                if (scrollTick > 20) {
                    scrollTick -= 20;
                    // Steps of 2 pixels per axis that stop once both axes are within 2 pixels, so
                    // an odd remaining distance does not swing back and forth.
                    if (Math.abs(scrollX - viewX) > 2
                            || Math.abs(scrollY - viewY) > 2) {
                        if (scrollX < viewX) {
                            scrollX += 2;
                        }
                        if (scrollX > viewX) {
                            scrollX -= 2;
                        }
                        if (scrollY < viewY) {
                            scrollY += 2;
                        }
                        if (scrollY > viewY) {
                            scrollY -= 2;
                        }
                    }
                }
            }

            // Applies a direction set by the key handlers since the last tick.
            moveCursor();

            // The win timer only starts once the last digit's animation has ended.
            if (solved && (!animatingMove)) {
                int winPrev = winTicks;
                winTicks += dt;
                // Runs once as the timer crosses 3000. Give-up ends the game here; otherwise the
                // soft key offers skipping the hint countdown (14) when hints are left, else
                // finishing (1).
                if (winPrev < 3000
                        && (winTicks >= 3000)) {
                    if (solving) {
                        // Give-up ends without the win panel or any booking.
                        cancel();
                        return 0;
                    } else if (!tutorialMode) {
                        if (hintsLeft > 0) {
                            Resources.queueEvent(14, 0);
                        } else {
                            Resources.queueEvent(1, 0);
                        }
                    }
                }

                // Early tutorial steps skip the 3 second wait.
                if (tutorialMode && tutorialStep < 4) {
                    winTicks = 3000;
                }
            }

            if (winTicks >= 3000) {
                // In the tutorial a solved step loads the next one, and after step 4
                // loadPuzzleState ends the tutorial.
                if (tutorialMode) {
                    ++tutorialStep;
                    solved = false;
                    winTicks = 0;
                    loadPuzzleState();
                } else {
                    // remaining hints are converted into score one by one
                    countdownTicks += dt;
                    // One hint is converted per 300 ms: three hints at difficulty 1 add 30 points
                    // in about a second. When the last one goes, only the finish command remains.
                    if ((hintsLeft > 0) && (countdownTicks > 300)) {
                        countdownTicks -= 300;
                        --hintsLeft;
                        score += hintBonus[difficulty];
                        if (hintsLeft <= 0) {
                            Resources.clearEvents();
                            Resources.queueEvent(1, 0);
                        }
                    }
                }
            }

            // The cursor and the first marker animate every frame that gets this far.
            levelSprites[1].advance(dt);
            markerSprites[0].advance(dt);
            if (quitPending) {
                saveData = null;
                cancel();
            }

            if (tutorialMode) {
                tickTutorial(dt);
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Main menu tick. Command 13 calls confirm(). A chosen row selects the game: -1 resumes the
     * save, -2 starts the tutorial at step 0, -3 rebuilds the menu with a new random pick, and any
     * other value indexes rankedPuzzles. Every row except -3 then calls cancel().
     */
    public final int updateMainMenu(int dt) {
        try {
            int result[];
            if (mainMenu != null && (result = mainMenu.update(dt)) != null) {
                if (result[0] == 0) {
                    if ((result[1] == 13)) {
                        confirm();
                    }
                    return 0;
                } else if ((result[0] == 1)) {
                    showingMenu = false;
                    tutorialMode = false;
                    if ((result[1] == -1)) {
                        currentPuzzle = -1;
                    } else if ((result[1] == -2)) {
                        tutorialMode = true;
                        // The tutorial counts as hinted, so it never adds to the hard-solve
                        // counter.
                        usedHint = true;
                        tutorialStep = 0;
                        currentPuzzle = 0;
                    } else if (result[1] == -3) {
                        buildMainMenu();
                        return 0;
                    } else {
                        usedHint = false;
                        currentPuzzle = rankedPuzzles[result[1]];
                    }
                    cancel();
                    return 0;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void updateOverlay(int dt) {
        super.updateOverlay(dt);
    }

    /**
     * Counts flashTicks while the panel is hidden and shows the current step's text once it passes
     * 1000 ms; the value -1 stops the count until a step loads or command 5 resets it.
     */
    private void tickTutorial(int dt) {
        if (tutorialMode && (!solving)) {
            try {
                if (!showingMenu && flashTicks >= 0) {
                    flashTicks += dt;
                    if (flashTicks > 1000) {
                        flashTicks = -1;
                        showingMenu = true;
                        tutorialMenus[tutorialStep].show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * onSecondSelect handles ids up to 24, one below this count.
     */
    public final int countSlots() {
        return 25;
    }

    /**
     * onFirstSelect handles ids up to 19, one below this count.
     */
    public final int countItems() {
        return 20;
    }

    /**
     * Frees the per-game grids, images and sprites after a game, releasing each loaded sprite
     * before dropping it. Button and frame sprites stay loaded, and the pool and statistics are
     * untouched.
     */
    public final void reset() {
        try {
            cellState = null;
            placedDigit = null;
            countAnswers = null;
            solutionDigit = null;
            regionSum = null;
            regionSumDown = null;
            candidateMask = null;
            pencilMarks = null;
            tutorialMenus = null;
            hintX = null;
            hintY = null;
            levelSprites = null;
            cellImage = null;
            backgroundImages = null;
            if (digitSprites != null) {
                for (int i = 0; i < digitSprites.length; i++) {
                    digitSprites[i].release();
                }
            }
            digitSprites = null;
            if (cellSprites != null) {
                for (int i = 0; i < cellSprites.length; i++) {
                    cellSprites[i].release();
                }
            }
            cellSprites = null;
            if (numberSprites != null) {
                for (int i = 0; i < numberSprites.length; i++) {
                    numberSprites[i].release();
                }
            }
            numberSprites = null;
            if (unusedSprites != null) {
                for (int i = 0; i < unusedSprites.length; i++) {
                    unusedSprites[i].release();
                }
            }
            unusedSprites = null;
            if (markerSprites != null) {
                for (int i = 0; i < markerSprites.length; i++) {
                    markerSprites[i].release();
                }
            }
            markerSprites = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Adds three entries to the in-game menu starting at slotBase: give up (id 11), help topics
     * (id 10) and the input mode toggle (id 16), all answered by applyScores.
     */
    public final void attachMenu(MenuList menu, int slotBase) {
        menu.setBackground(0, buttonSprites[3]);
        menu.setSpriteItem(slotBase, 0, Resources.getText(29), buttonSprites[2], 11);
        menu.setSpriteItem(slotBase + 1, 0, Resources.getText(267), buttonSprites[1], 10);
        menu.setSpriteChoice(slotBase + 2, Resources.getText(28), buttonSprites[0],
                new String[]{
                    Resources.getText(119),
                    Resources.getText(118)
                }, null, 16);

        // Toggle value 0 stands for input mode 1 and value 1 for mode 0.
        if (inputMode != 1) {
            menu.setValue((slotBase + 2), 1);
        }
    }

    /**
     * Adds only the input mode toggle; without button sprites loaded it falls back to a plain
     * value item.
     */
    public final void detachMenu(MenuList menu, int slotId) {
        if (buttonSprites != null) {
            menu.setSpriteChoice(slotId, Resources.getText(28),
                    buttonSprites[0],
                    new String[]{
                        Resources.getText(119),
                        Resources.getText(118)
                    }, null, 16);
        } else {
            menu.setChoice(slotId, Resources.getText(28), (Image[]) null,
                    new String[]{
                        Resources.getText(119),
                        Resources.getText(118)
                    }, (Image[]) null, 16);
        }

        if (inputMode != 1) {
            menu.setValue(slotId, 1);
        }
    }

    /**
     * Handles in-game menu choices, where ids[0] 1 means an item was chosen and ids[1] is its id.
     */
    public final void applyScores(int[] ids) {
        if ((ids[0] != 1)) {
            return;
        }
        if ((ids[1] == 11)) {
            // Giving up: hints and score become 0 and wrong digits are erased; the play tick then
            // fills in the solution outward from the cursor.
            hintsLeft = 0;
            score = 0;
            solving = true;
            revealRadius = 0;
            revealMistakes(true);
            setMenuOpen(false);
            Resources.clearEvents();
            return;
        } else if ((ids[1] == 10)) {
            // Help topic list; its items 12 to 15 are answered in updatePlay.
            setMenuOpen(false);

            popupMenu = new MenuList();
            popupMenu.setup(0, 4, 0);
            popupMenu.setTitle(Resources.getText(267), null, 1);
            popupMenu.setSpriteItem(0, 0, Resources.getText(10),
                    buttonSprites[0], 12);
            popupMenu.setSpriteItem(1, 0, Resources.getText(12),
                    buttonSprites[0], 13);
            popupMenu.setSpriteItem(2, 0, Resources.getText(14),
                    buttonSprites[0], 14);
            popupMenu.setSpriteItem(3, 0, Resources.getText(16),
                    buttonSprites[0], 15);
            popupMenu.setCommand(0, 0);
            popupMenu.setCommand(5, 1);
            // The list leaves 15 pixels free at the bottom.
            popupMenu.layout(screenWidth - 0, screenHeight - 0 - 15);
            popupMenu.show();
            return;
        } else if ((ids[1] == 16)) {
            // Switches the input mode and stores it right away.
            if (inputMode == 1) {
                inputMode = 0;
            } else {
                inputMode = 1;
            }
            saveStats();
        }
    }

    /**
     * The same input mode toggle as applyScores id 16, but settings are saved for any chosen item.
     */
    public final void setScores(int[] ids) {
        if ((ids[0] == 1)) {
            if ((ids[1] == 16)) {
                if (inputMode == 1) {
                    inputMode = 0;
                } else {
                    inputMode = 1;
                }
            }
            saveStats();
        }
    }

    public final void initMenu() {
        super.initMenu();
        buildMainMenu();
    }

    /**
     * Returns a rating code or -1, with counters that persist across games. Every third hint-free
     * hard puzzle (difficulty 2) returns 1; failing that, every fifth game with under 50 seconds
     * of play returns 0. Give-up and the tutorial never count, and the counters are saved each
     * call.
     */
    public final int takeTrophy() {
        if (solving || tutorialMode) {
            return -1;
        }
        int rating = -1;
        if ((difficulty == 2) && (!usedHint)) {
            statCounters[1] += 1;
            if (statCounters[1] >= 3) {
                statCounters[1] = 0;
                rating = 1;
            }
        }
        if (playTicks < 50000) {
            if (rating == -1) {
                statCounters[0] += 1;
                if ((statCounters[0]) >= 5) {
                    statCounters[0] = 0;
                    rating = 0;
                }
            }
        }
        saveStats();
        return rating;
    }

    public final int getMaxValue() {
        return -1;
    }

    /**
     * Drops winMenu so the next game builds it again, and refreshes the chart labels.
     */
    public final void closeScreen() {
        super.restart();
        winMenu = null;
        statLabels = new String[]{Resources.getText(53),
                    Resources.getText(54),
                    Resources.getText(55)};
    }

    /**
     * Matches the three statistics pages built in enterState.
     */
    public final int getCount() {
        return 3;
    }

    /**
     * Draws statistics page selected, centred on the real screen. Page 0 charts the day records as
     * bars, page 1 the solves per difficulty as a pie, and page 2 shows only its text menu.
     */
    public final void paintOverlay(Graphics g, int selected) {
        try {
            int offsetX = (Resources.getWidth() - ClipSet.screenWidth) / 2;
            int offsetY = (Resources.getHeight() - ClipSet.screenHeight) / 2;

            g.setColor(11712334);
            g.fillRect(offsetX, offsetY, ClipSet.screenWidth,
                    ClipSet.screenHeight);
            GameBase.drawFrame(g, offsetX, offsetY, ClipSet.screenWidth, ClipSet.screenHeight, 0);
            resultMenus[selected].paint(g, offsetX, offsetY);

            // Charts fill the space below the page title, inset 5 pixels.
            int top = resultMenus[selected].height + (5 * 2);
            int chartW = ClipSet.screenWidth - (5 * 2);
            int chartH = ClipSet.screenHeight - top;

            if (selected == 0) {
                int[] data = null;
                if (bestScores != null) {
                    // newest day last
                    data = new int[10];
                    // Example: with 3 records the chart data is bestScores[2], [1], [0] followed
                    // by zeros.
                    int srcIdx = recordCount - 1;
                    int dstIdx = 0;
                    for (; srcIdx >= 0; srcIdx--, dstIdx++) {
                        data[dstIdx] = bestScores[srcIdx];
                    }
                }
                drawBarChart(g, offsetX + 5, offsetY + top, chartW, chartH, data);
            } else if (selected == 1) {
                drawPieChart(g, offsetX + 5, offsetY + top, chartW, chartH,
                        new int[]{stats[2], stats[3], stats[4]}, statLabels);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On refresh builds the three statistics pages; page 3 holds the text summary of puzzles
     * solved, total time and the best times per difficulty, each formatted by formatClock.
     */
    public final void enterState(int newState, boolean refresh) {
        super.enterState(newState, refresh);
        loadStats();
        if (refresh) {
            String summary = Resources.getText(64) + " " + stats[0];
            // Parts are joined with the two characters backslash and n, not with a newline
            // character.
            summary = summary + "\\n" + Resources.getText(65) + " "
                    + formatClock(stats[1]);
            summary = summary + "\\n\\n" + Resources.getText(69);

            summary = summary + "\\n" + Resources.getText(53) + " "
                    + formatClock(stats[5]);
            summary = summary + "\\n" + Resources.getText(54) + " "
                    + formatClock(stats[6]);
            summary = summary + "\\n" + Resources.getText(55) + " "
                    + formatClock(stats[7]);

            resultMenus = new MenuList[3];
            resultMenus[0] = new MenuList();
            resultMenus[0].setup(1, 1, 0);
            resultMenus[0].setTitle(Resources.getText(359) + ": 1 / 3", null, 1);
            resultMenus[0].layout(ClipSet.screenWidth, ClipSet.screenHeight);

            resultMenus[1] = new MenuList();
            resultMenus[1].setup(1, 1, 0);
            resultMenus[1].setTitle(Resources.getText(359) + ": 2 / 3", null, 1);
            resultMenus[1].layout(ClipSet.screenWidth, ClipSet.screenHeight);

            resultMenus[2] = new MenuList();
            resultMenus[2].setup(1, 1, 0);
            resultMenus[2].setTitle(Resources.getText(359) + ": 3 / 3", null, 1);
            resultMenus[2].setItem(0, 1, summary, null, 1);
            resultMenus[2].layout(ClipSet.screenWidth, ClipSet.screenHeight);
        }
    }

    /**
     * Only the text page takes keys.
     */
    public final void handlePageKey(int page, int type, int keyCode) {
        if ((page == 2)) {
            resultMenus[2].handleKey(keyCode, type);
        }
    }

    /**
     * Advances the menu of the given statistics page.
     */
    public final void updatePage(int page, int dt) {
        resultMenus[page].update(dt);
    }

    /**
     * Clears help flags, counters, stats and day records in memory and starts a fresh record for
     * today; nothing is written until the next saveStats.
     */
    public final void reset_all() {
        for (int i = 0; i < helpSeen.length; i++) {
            helpSeen[i] = false;
        }

        finishedTutorial = false;
        statCounters[0] = 0;
        statCounters[1] = 0;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < bestDates.length; i++) {
            bestDates[i] = 0;
        }
        bestDates[0] = ClipSet.currentDay();
        recordCount = 1;
    }

    // For every run length and sum, lists the bit masks of distinct digit sets 1..9 that add up to it.
    private static void buildCandidateTable() {
        // Scratch space for the masks of one table entry, at most 15.
        int[] buffer = new int[15];
        // Rows for lengths 0, 8 and 9 keep no entries; only lengths 1 to 7 are filled below.
        candidateTable = new int[10][46][];
        descendingDigits = new int[9];
        ascendingDigits = new int[9];

        for (int regSize = 1; regSize <= 7; regSize++) {
            // Only sums that k distinct digits can reach, for example 3 to 17 for length 2.
            for (int regSum = triangleStart[regSize]; regSum <= triangleEnd[regSize];
                    regSum++) {
                // indices hold digit - 1 for each cell, starting at 0, 1, ..., k - 1.
                int[] indices = new int[regSize];
                for (int i = 0; i < regSize; i++) {
                    indices[i] = i;
                }

                int used = 0;
                boolean increment = false;
                do {
                    int dup = 1;
                    // Combinations with a repeated digit are skipped.
                    for (int i = 0; i < regSize; i++) {
                        for (int j = i + 1; j < regSize; j++) {
                            if (indices[i] == indices[j]) {
                                dup = 0;
                            }
                        }
                    }
                    if (dup != 0) {
                        int sum = 0;
                        for (int i = 0; i < regSize; i++) {
                            sum += indices[i] + 1;
                        }

                        // Example: length 2 and sum 4 keep {1, 3}, mask 1 | 4 = 5; sum 3 keeps {1,
                        // 2}, mask 3.
                        if (sum == regSum) {
                            int bit = 0;
                            for (int i = 0; i < regSize; i++) {
                                bit |= 1 << indices[i];
                            }
                            buffer[used++] = bit;
                        }
                    }

                    // Odometer step: the last index goes up by one. When it reaches 9 it is reset
                    // to one above its left neighbour and the carry moves left; an overflow of
                    // index 0 ends the loop.
                    for (int step = regSize - 1; step >= 0; step--) {
                        indices[step] = indices[step] + 1;

                        if (indices[step] < 9) {
                            break;
                        }
                        if (step == 0) {
                            increment = true;
                        } else {
                            indices[step] = (indices[step - 1] + 1);
                        }
                    }
                } while (!increment);

                // Stays null when no set fits, so readers must check before use.
                candidateTable[regSize][regSum] = null;

                if (used > 0) {
                    candidateTable[regSize][regSum] = new int[used];
                    for (int i = 0; i < used; i++) {
                        candidateTable[regSize][regSum][i] = buffer[i];
                    }
                }
            }
            // After the loop descendingDigits holds 9, 8, ..., 3 and ascendingDigits 1 to 7.
            descendingDigits[regSize - 1] = 10 - regSize;
            ascendingDigits[regSize - 1] = regSize;
        }
    }

    /**
     * Builds tutorial step tutorialStep on a fixed 7 by 7 grid. The step blocks are cumulative:
     * step 3 runs the blocks of steps 0 to 3 in order, so each replaces the cell types while
     * keeping the givens and sums set by earlier steps. A step above 4 ends the tutorial instead.
     */
    private void loadPuzzleState() {
        try {
            // After step 4, each completion while finishedTutorial is false books 5 points plus
            // the seconds played; every completion then ends the game.
            if (tutorialStep > 4) {
                if (!finishedTutorial) {
                    if (canContinue()) {
                        finishedTutorial = true;
                    }
                    addAmount(playMillis / 1000, false);
                    addAmount(5, true);
                    bestScores[0] += (5 + (playMillis / 1000));
                    saveStats();
                }
                cancel();
                return;
            }

            gridHeight = 7;
            gridWidth = 7;
            cellState = new byte[gridWidth][gridHeight];
            placedDigit = new byte[gridWidth][gridHeight];
            countAnswers = new byte[gridWidth][gridHeight];
            solutionDigit = new byte[gridWidth][gridHeight];

            regionSum = new int[gridWidth][gridHeight];
            regionSumDown = new int[gridWidth][gridHeight];
            candidateMask = new int[gridWidth][gridHeight];
            pencilMarks = new byte[gridWidth][gridHeight][4];
            // The next tick shows the soft keys; the first-time popup is skipped in the tutorial.
            loadPending = true;

            showingMenu = false;
            if ((tutorialStep >= 0)) {
                cellState = new byte[][]{
                    {
                        9, 9, 0, 0, 9, 9, 9
                    }, {
                        9, 0, 5, 5, 0, 9, 9
                    }, {
                        0, 5, 5, 5, 0, 9, 9
                    }, {
                        0, 5, 5, 0, 9, 9, 9
                    }, {
                        0, 5, 5, 3, 0, 9, 9
                    }, {
                        9, 0, 5, 3, 0, 9, 9
                    }, {
                        9, 9, 0, 0, 9, 9, 9
                    }
                };
                // Givens are written to both countAnswers and placedDigit so they are fixed and
                // visible.
                countAnswers[4][3] = (placedDigit[4][3] = 2);
                regionSum[3][3] = 5;
                cursorX = 5;
                cursorY = 3;
                // Step 0 resets every first-time help flag so the popups show again.
                if ((tutorialStep == 0)) {
                    for (int i = 0; i < helpSeen.length; i++) {
                        helpSeen[i] = false;
                    }
                    saveStats();
                }
            }
            if ((tutorialStep >= 1)) {
                cellState = new byte[][]{
                    {
                        9, 9, 0, 0, 9, 9, 9
                    }, {
                        9, 0, 3, 3, 0, 9, 9
                    }, {
                        0, 5, 5, 3, 0, 9, 9
                    }, {
                        0, 5, 5, 0, 9, 9, 9
                    }, {
                        0, 5, 5, 3, 0, 9, 9
                    }, {
                        9, 0, 5, 3, 0, 9, 9
                    }, {
                        9, 9, 0, 0, 9, 9, 9
                    }
                };
                countAnswers[5][3] = (placedDigit[5][3] = 3);
                regionSum[0][3] = 4;
                regionSumDown[1][1] = 3;
                cursorX = 1;
            }
            if ((tutorialStep >= 2)) {
                cellState = new byte[][]{
                    {
                        9, 9, 0, 0, 9, 9, 9
                    }, {
                        9, 0, 3, 3, 0, 9, 9
                    }, {
                        0, 3, 3, 3, 0, 9, 9
                    }, {
                        0, 5, 5, 0, 9, 9, 9
                    }, {
                        0, 5, 5, 3, 0, 9, 9
                    }, {
                        9, 0, 5, 3, 0, 9, 9
                    }, {
                        9, 9, 0, 0, 9, 9, 9
                    }
                };
                countAnswers[1][2] = (placedDigit[1][2] = 2);
                countAnswers[1][3] = (placedDigit[1][3] = 1);
                countAnswers[2][3] = (placedDigit[2][3] = 3);
                regionSum[0][2] = 20;
                regionSumDown[2][0] = 6;
                cursorY = 2;
                cursorX = 2;
            }
            if ((tutorialStep >= 3)) {
                cellState = new byte[][]{
                    {
                        9, 9, 0, 0, 9, 9, 9
                    }, {
                        9, 0, 3, 3, 0, 9, 9
                    }, {
                        0, 3, 3, 3, 0, 9, 9
                    }, {
                        0, 3, 3, 0, 9, 9, 9
                    }, {
                        0, 3, 5, 3, 0, 9, 9
                    }, {
                        9, 0, 5, 3, 0, 9, 9
                    }, {
                        9, 9, 0, 0, 9, 9, 9
                    }
                };
                countAnswers[2][1] = (placedDigit[2][1] = 2);
                countAnswers[2][2] = (placedDigit[2][2] = 1);
                regionSum[1][1] = 8;
                regionSumDown[3][0] = 11;
                regionSumDown[4][0] = 7;
                cursorX = 3;
                cursorY = 1;
            }
            if ((tutorialStep >= 4)) {
                cellState = new byte[][]{
                    {
                        9, 9, 0, 0, 9, 9, 9
                    }, {
                        9, 0, 3, 3, 0, 9, 9
                    }, {
                        0, 3, 3, 3, 0, 9, 9
                    }, {
                        0, 3, 3, 0, 9, 9, 9
                    }, {
                        0, 3, 3, 3, 0, 9, 9
                    }, {
                        9, 0, 3, 3, 0, 9, 9
                    }, {
                        9, 9, 0, 0, 9, 9, 9
                    }
                };
                countAnswers[3][1] = (placedDigit[3][1] = 5);
                countAnswers[4][1] = (placedDigit[4][1] = 1);
                countAnswers[3][2] = (placedDigit[3][2] = 6);
                regionSumDown[4][0] = 7;
                regionSumDown[5][1] = 10;
                cursorX = 4;
                cursorY = 2;
                // Only the last step offers hints, three of them.
                hintsLeft = 3;
                showHud();
            }
            // One solution serves every step; revealMistakes and revealNearby compare with it.
            solutionDigit = new byte[][]{
                {
                    0, 0, 0, 0, 0, 0, 0
                }, {
                    0, 0, 2, 1, 0, 0, 0
                }, {
                    0, 2, 1, 3, 0, 0, 0
                }, {
                    0, 5, 6, 0, 0, 0, 0
                }, {
                    0, 1, 4, 2, 0, 0, 0
                }, {
                    0, 0, 7, 3, 0, 0, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0
                }
            };

            // Centres the view, then derives candidates and sum status for the new grid.
            computeBounds();
            scrollTick = 0;
            updateCandidates();
            recomputeSums();
            flashTicks = 0;
            // Blocks keys for 500 ms so that input finishing the previous step does not act on the
            // new one.
            penaltyTicks = 500;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the puzzle selection menu. It picks two random ready pool entries per difficulty that
     * has at least two, sorted by estimated effort, and places them between an optional resume
     * row, a tutorial row and a final row that rebuilds the list. Any exception leaves the
     * previous menu in place.
     */
    private void buildMainMenu() {
        try {
            Vector[] byDifficulty = new Vector[3];
            for (int i = 0; i < 3; i++) {
                byDifficulty[i] = new Vector();
            }

            int[] info;
            for (int i = 0; i < puzzlePool.size(); i++) {
                Integer value = (Integer) puzzlePool.elementAt(i);
                // Only entries flagged ready in bit 0 are offered, grouped by their difficulty
                // field.
                if ((info = unpackRank(value.intValue()))[0] == 1) {
                    byDifficulty[info[2]].addElement(value);
                }
            }

            int menuItemCount = 0;
            for (int i = 0; i < 3; i++) {
                if (byDifficulty[i].size() >= 2) {
                    menuItemCount += 2;
                }
            }

            rankedPuzzles = new int[menuItemCount];
            int filled = 0;
            for (int i = 0; i < 3; i++) {
                if (byDifficulty[i].size() >= 2) {
                    Integer chosen = new Integer(0);
                    for (int n = 0; n < 2; n++) {
                        int m = 1;
                        // Draws again until the entry differs from those already chosen.
                        while (m != 0) {
                            m = 0;
                            chosen = (Integer) byDifficulty[i].elementAt(
                                    randomBelow(byDifficulty[i].size()));
                            for (int s = 0; (s < filled) && (m == 0);
                                    s++) {
                                if (chosen.intValue() == rankedPuzzles[s]) {
                                    m = 1;
                                }
                            }
                        }
                        rankedPuzzles[filled++] = chosen.intValue();
                    }
                }
            }

            for (int i = 0; i < menuItemCount; i++) {
                for (int f = i + 1; f < menuItemCount; f++) {
                    int[] a = unpackRank(rankedPuzzles[i]);
                    int[] b = unpackRank(rankedPuzzles[f]);
                    // Sort key (150 + 100 * difficulty) * (size group + 1), with ties ordered by
                    // size group and then difficulty; difficulty 1 at size 2 gives 250 * 3 = 750.
                    int da = (150 + (a[2] * 100)) * (a[1] + 1);
                    int db = (150 + (b[2] * 100)) * (b[1] + 1);
                    if ((db < da
                            || ((da == db) && (b[1] < a[1]))
                            || (((da == db) && (b[1] == a[1]) && (b[2] < a[2]))))) {
                        int swap = rankedPuzzles[i];
                        rankedPuzzles[i] = rankedPuzzles[f];
                        rankedPuzzles[f] = swap;
                    }
                }
            }

            int pos = 0;
            int rowCount = menuItemCount + 3;

            mainMenu = new MenuList();
            mainMenu.setup(0, rowCount, 0);
            mainMenu.setTitle(Resources.getText(63), null, 1);
            // A resume row (id -1) appears only when a game is saved.
            if (hasSaveData()) {
                mainMenu.setItem(0, 0, Resources.getText(46),
                        null, -1);
                pos++;
            }
            int cost = 0;

            // The tutorial row shows a cost of 5 until finishedTutorial is set, then 0.
            if (!finishedTutorial) {
                cost = 5;
            }

            mainMenu.setChoice((pos), Resources.getText(47),
                    null, new String[]{
                        "" + cost
                        + Resources.getText(56)
                    }, null, -2);
            pos++;

            for (int i = 0; i < menuItemCount; i++) {
                info = unpackRank(rankedPuzzles[i]);
                String line = new String();
                // Row label: size group name (texts 48 to 51), then difficulty name (texts 53 to
                // 55), with the cost from rankScore shown as its value.
                if (info[1] == 0) {
                    line = Resources.getText(48) + " ";
                }
                if (info[1] == 1) {
                    line = Resources.getText(49) + " ";
                }
                if (info[1] == 2) {
                    line = Resources.getText(50) + " ";
                }
                if (info[1] == 3) {
                    line = Resources.getText(51) + " ";
                }

                if (info[2] == 0) {
                    line = (line + Resources.getText(53));
                }
                if (info[2] == 1) {
                    line = (line + Resources.getText(54));
                }
                if (info[2] == 2) {
                    line = (line + Resources.getText(55));
                }
                int itemCost = rankScore(info[1], info[2]);

                mainMenu.setChoice(pos, (i + 1) + ". " + line, null,
                        new String[]{
                            "" + itemCost
                            + Resources.getText(56)
                        }, null, i);
                pos++;
            }
            // The last row, id -3, rebuilds this menu.
            mainMenu.setItem(pos, 0, Resources.getText(57), null, -3);

            int menuH = screenHeight - (5 * 2) - bottomBarHeight;
            mainMenu.setCommand(0, 0);
            mainMenu.setCommand(13, 1);
            mainMenu.layout(screenWidth - (5 * 2), menuH);
            mainMenu.show();

        } catch (Exception e) {
        }
    }

    /**
     * Sets the soft-key commands for the current mode after clearing the old ones. Pause and
     * popups re-show their menus, the combination list gets 5, the win panel 1, normal play 9 and
     * 27, and early tutorial steps 14 and 5. Normal play gets none once solved or while giving up.
     */
    private void showHud() {
        try {
            Resources.clearEvents();
            if (showingHelp) {
                // The pause menu exists only after loading step 12.
                if (pauseMenu == null) {
                    return;
                }
                pauseMenu.show();
            } else if (popupMenu != null) {
                popupMenu.show();
            } else if (lockedMenu) {
                Resources.queueEvent(5, 0);
            } else if (winTicks >= 3000) {
                Resources.queueEvent(1, 0);
            } else if (!tutorialMode || (tutorialStep >= 4)
                    || solving) {
                if (solving || solved) {
                    return;
                }
                Resources.queueEvent(9, 0);
                Resources.queueEvent(27, 0);
            } else {
                Resources.queueEvent(14, 0);
                Resources.queueEvent(5, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the first-time help text of the given kind as a popup and marks it seen. Kind 4
     * includes the hint count, and kind 5 is never marked, so it shows every time. The flags are
     * saved at once.
     */
    private void showPopup(int kind) {
        if (!helpSeen[kind]) {
            popupMenu = new MenuList();
            popupMenu.setup(1, 1, 0);
            String text = "";
            if (kind == 0) {
                text = Resources.getText(11);
            }
            if (kind == 1) {
                text = Resources.getText(38);
            }
            if (kind == 2) {
                text = Resources.getText(39);
            }
            if (kind == 3) {
                text = Resources.getText(40);
            }
            if (kind == 4) {
                text = Resources.formatText(Resources.getText(41),
                        new String[]{
                            "" + hintsLeft});
            }
            if (kind == 5) {
                text = Resources.getText(42);
            }
            popupMenu.setItem(0, 1, text, null, 1);
            popupMenu.layout(screenWidth - 0, screenHeight - 0);
            popupMenu.setCommand(1, 0);
            popupMenu.show();
            if (kind < 5) {
                helpSeen[kind] = true;
            }
            saveStats();
        }
    }

    /**
     * Replaces any popup with a titled text; buttonSlot sets the focus command, 5 in every call
     * here, which updatePlay treats as back.
     */
    private void showMessage(String title, String text, int buttonSlot) {
        popupMenu = new MenuList();
        popupMenu.setup(1, 1, 0);
        popupMenu.setTitle(title, null, 1);
        popupMenu.setItem(0, 1, text, null, 1);
        popupMenu.layout(screenWidth - 0, screenHeight - 0);
        popupMenu.setCommand(buttonSlot, 0);
        popupMenu.show();
    }

    /**
     * Serialises the running puzzle into saveData for resume, in the order restorePuzzleState
     * reads it: sizes, hints, score, difficulty, both timers, the tutorial flag, the solution row
     * by row, then per cell its digit, given flag and four pencil slots, and finally usedHint.
     * Giving up drops the save, and a solved puzzle writes nothing.
     */
    private void savePuzzleState() {
        if (solving) {
            saveData = null;
            return;
        }
        if ((!solved)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeByte((byte) gridWidth);
                dos.writeByte((byte) gridHeight);
                dos.writeByte((byte) hintsLeft);
                dos.writeInt(score);
                dos.writeByte((byte) difficulty);
                dos.writeInt(playTicks);
                dos.writeInt(playMillis);
                dos.writeBoolean(tutorialMode);
                for (int y = 0; y < gridHeight; y++) {
                    for (int x = 0; x < gridWidth; x++) {
                        dos.writeByte(solutionDigit[x][y]);
                    }
                }
                for (int y = 0; y < gridHeight; y++) {
                    for (int x = 0; x < gridWidth; x++) {
                        dos.writeByte(placedDigit[x][y]);
                        dos.writeByte(countAnswers[x][y]);
                        for (int j = 0; j < 4; j++) {
                            dos.writeByte(pencilMarks[x][y][j]);
                        }
                    }
                }
                dos.writeBoolean(usedHint);
            } catch (IOException ioe) {
            }
            saveData = baos.toByteArray();
        }
    }

    /**
     * Rebuilds a saved game. Cell types and header sums are derived from the stored solution, then
     * the player's digits, givens and pencil marks are read over them. The cursor is placed later
     * by restart_inner.
     */
    private void restorePuzzleState() {
        DataInputStream input;
        if ((input = openSaveStream()) != null) {
            try {
                gridWidth = input.readByte();
                gridHeight = input.readByte();
                hintsLeft = input.readByte();
                score = input.readInt();
                difficulty = input.readByte();
                playTicks = input.readInt();
                playMillis = input.readInt();
                tutorialMode = input.readBoolean();

                cellState = new byte[gridWidth][gridHeight];
                placedDigit = new byte[gridWidth][gridHeight];
                countAnswers = new byte[gridWidth][gridHeight];
                solutionDigit = new byte[gridWidth][gridHeight];
                regionSum = new int[gridWidth][gridHeight];
                regionSumDown = new int[gridWidth][gridHeight];
                candidateMask = new int[gridWidth][gridHeight];
                pencilMarks = new byte[gridWidth][gridHeight][4];

                for (int y = 0; y < gridHeight; y++) {
                    for (int x = 0; x < gridWidth; x++) {
                        solutionDigit[x][y] = input.readByte();
                    }
                }
                // Solution digits mark the playable cells and are placed so that resetCells can
                // compute the header sums from them.
                for (int y = 0; y < gridHeight; y++) {
                    for (int x = 0; x < gridWidth; x++) {
                        if (solutionDigit[x][y] > 0) {
                            cellState[x][y] = 3;
                        } else {
                            cellState[x][y] = 0;
                        }
                        placedDigit[x][y] = solutionDigit[x][y];
                    }
                }

                resetCells();
                // No cell is a given yet, so this empties every cell before the saved state is
                // read.
                clearWrongMarks();

                for (int y = 0; y < gridHeight; y++) {
                    for (int x = 0; x < gridWidth; x++) {
                        placedDigit[x][y] = input.readByte();
                        countAnswers[x][y] = input.readByte();
                        for (int j = 0; j < 4; j++) {
                            pencilMarks[x][y][j] = input.readByte();
                        }
                    }
                }

                usedHint = input.readBoolean();
                computeBounds();
                // A saved tutorial game is always its last step, with the tutorial cell types
                // instead of those derived from the solution.
                if (tutorialMode) {
                    tutorialStep = 4;
                    cellState = new byte[][]{
                        {
                            9, 9, 0, 0, 9, 9, 9
                        }, {
                            9, 0, 3, 3, 0, 9, 9
                        }, {
                            0, 3, 3, 3, 0, 9, 9
                        }, {
                            0, 3, 3, 0, 9, 9, 9
                        }, {
                            0, 3, 3, 3, 0, 9, 9
                        }, {
                            9, 0, 3, 3, 0, 9, 9
                        }, {
                            9, 9, 0, 0, 9, 9, 9
                        }
                    };
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Writes the pool (at most 100 entries) as a count followed by packed ints to the record
     * PUZZLE_POOL, the format loadPool reads.
     */
    private static void savePool() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            int count = Math.min(puzzlePool.size(), 100);
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                dos.writeInt(((Integer) puzzlePool.elementAt(i)).intValue());
            }
        } catch (IOException ioe) {
        }
        Resources.saveData("PUZZLE_POOL",
                out.toByteArray());
    }

    /**
     * Reloads the pool. When the record is missing or empty, it creates one entry per stored
     * layout, flagged ready, with a random difficulty and seed 0. Needs random2, which loading
     * step 1 creates.
     */
    private void loadPool() {
        try {
            puzzlePool.removeAllElements();
            byte[] data;
            if ((data = Resources.loadData("PUZZLE_POOL")) != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(in);
                int count = dis.readInt();
                // Reads at most 100 entries even when the stored count is larger.
                for (int i = 0; (i < count) && (i < 100); ++i) {
                    int v = dis.readInt();
                    puzzlePool.addElement(new Integer(v));
                }
            }
            int[] sizes;
            if ((puzzlePool.size() == 0)
                    && (sizes = readLayoutSizes()) != null) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < sizes[i]; j++) {
                        puzzlePool.addElement(
                                new Integer(
                                packRank(1, i,
                                randomBelow(3), j,
                                0)));
                    }
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Serialises settings and statistics into settingsData in exactly the order loadStats reads
     * them.
     */
    private void saveStats() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeBoolean(finishedTutorial);
                for (int i = 0; i < helpSeen.length; i++) {
                    dos.writeBoolean(helpSeen[i]);
                }
                for (int i = 0; i < stats.length; i++) {
                    dos.writeInt(stats[i]);
                }
                dos.writeInt(recordCount);
                for (int i = 0; i < recordCount; i++) {
                    dos.writeInt(bestDates[i]);
                    dos.writeInt(bestScores[i]);
                }
                dos.writeBoolean(showHighlights);
                dos.writeInt(inputMode);
                for (int i = 0; i < statCounters.length; i++) {
                    dos.writeInt(statCounters[i]);
                }
            } catch (IOException ioe) {
            }
            settingsData = baos.toByteArray();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the settings written by saveStats, then rolls the day records when today differs from
     * the newest record. Read failures leave later fields at their previous values.
     */
    private void loadStats() {
        try {
            DataInputStream dis;
            if ((dis = openSettingsStream()) != null) {
                finishedTutorial = dis.readBoolean();
                for (int i = 0; i < 7; i++) {
                    helpSeen[i] = dis.readBoolean();
                }
                for (int i = 0; i < 10; i++) {
                    stats[i] = dis.readInt();
                }
                recordCount = dis.readInt();
                bestScores = new int[10];
                bestDates = new int[10];
                for (int i = 0; i < recordCount; i++) {
                    bestDates[i] = dis.readInt();
                    bestScores[i] = dis.readInt();
                }

                // a new day starts a new score record, the oldest one drops out
                if (bestDates[0] != ClipSet.currentDay()) {
                    // Example: 3 records shift into slots 1 to 3 and the count becomes 4; with 10
                    // records slot 9 is overwritten and the count stays 10.
                    int last = recordCount < 10 ? recordCount : 9;
                    if (recordCount >= 10) {
                        recordCount = 10;
                    }
                    for (int i = last; i > 0; --i) {
                        bestDates[i] = bestDates[i - 1];
                        bestScores[i] = bestScores[i - 1];
                    }
                    bestDates[0] = ClipSet.currentDay();
                    bestScores[0] = 0;
                    if (recordCount < 10) {
                        ++recordCount;
                    }
                }
                showHighlights = dis.readBoolean();
                inputMode = dis.readInt();
                for (int i = 0; i < statCounters.length; i++) {
                    statCounters[i] = dis.readInt();
                }
            }
        } catch (IOException ioe) {
        }
    }

    // Tiles the first image above world y 32, the second image on the first row below it, the third image further down.
    private void paintBackground2(Graphics g) {
        // skyEnd is world y 32 in screen coordinates.
        int skyEnd = 32 - scrollY;
        boolean groundOnly = false;
        int imgW = backgroundImages[0].getWidth();
        int imgH = backgroundImages[0].getHeight();
        // Start offsets lie in (-size, 0], so the first tile covers the screen edge; scrollX 10
        // and width 32 give -42 % 32 = -10.
        int bgX = (-scrollX - imgW) % imgW;
        int bgY = (-scrollY - imgH) % imgH;
        if (bgX > 0) {
            bgX -= imgW;
        }
        if (bgY > 0) {
            bgY -= imgH;
        }

        for (int y = bgY; y < screenHeight;) {
            int img = 0;
            // The first row at or below skyEnd uses tile 1, and every later row tile 2.
            if (y >= skyEnd) {
                if (groundOnly) {
                    img = 2;
                } else {
                    img = 1;
                    groundOnly = true;
                }
            }
            for (int x = bgX; x < screenWidth; x += imgW) {
                g.drawImage(backgroundImages[img], x, y, 20);
            }
            // Rows advance by the height of the tile just drawn, so tiles of different heights
            // stack without gaps.
            y += backgroundImages[img].getHeight();
        }
    }

    /**
     * Draws the three markers at their world positions minus the scroll; nothing is drawn before
     * placeHintMarkers has run.
     */
    private void paintCellMarks(Graphics g) {
        if (hintX == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            int x = hintX[i] - scrollX;
            int y = hintY[i] - scrollY;
            markerSprites[i].paint(g, x, y);
        }
    }

    /**
     * Draws frame cellId of cellImage at x, y. First a 16 pixel square one pixel down and right in
     * a fixed colour, then the strip shifted left by cellId * 16 inside a 16 pixel clip. The clip
     * is left set, and callers reset it.
     */
    private static void paintCell(Graphics g, int cellId, int x, int y) {
        g.setClip(x + 1, y + 1, 16, 16);
        g.setColor(5253120);
        g.fillRect(x + 1, y + 1, 16,
                16);
        g.setClip(x, y, 16, 16);
        g.drawImage(cellImage, x - (cellId * 16), y, 20);
    }

    /**
     * Slot i sits in a 2 by 2 grid at row i / 2 and column i % 2, 8 pixels apart; slot 3 lands at
     * (10, 11) inside the cell.
     */
    private void paintPencil(Graphics g, int x, int y, int baseX, int baseY) {
        for (int i = 0; i < 4; i++) {
            if ((pencilMarks[x][y][i] > 0)) {
                int row = i / 2;
                int col = i % 2;
                digitSprites[4].setFrame(pencilMarks[x][y][i]
                        - 1);
                digitSprites[4].paint(g, baseX + 2 + col
                        * 8, baseY + 3 + row
                        * 8 + (0));
            }
        }
    }

    // Values of 100 and more pick another digit set: value / 100 is the set, value % 100 the number.
    private void paintNumber(Graphics g, int value, int baseX, int baseY,
            boolean showDelta, int delta) {
        try {
            // Remaining amount: sign frame 10 for zero or more, or 11 for a negative amount, which
            // is negated, followed by only its last digit, all from digitSprites[3].
            if (showDelta) {
                int sign;
                if (delta < 0) {
                    delta = -delta;
                    sign = 11;
                    digitSprites[3].setFrame(sign);
                    digitSprites[3].paint(g, baseX - 2, baseY);
                } else {
                    sign = 10;
                    digitSprites[3].setFrame(sign);
                    digitSprites[3].paint(g, baseX - 2, baseY);
                }
                digitSprites[3].setFrame(delta % 10);
                digitSprites[3].paint(g, baseX + 3, baseY);
            } else {
                // Example: 112 draws 12 in set 1. The recursive call draws 101 (set 1, digit 1)
                // two pixels left of baseX, then 2 is drawn two pixels right of it.
                int column = value / 100;
                int rem = value % 100;
                // 0 draws nothing, which keeps blank cells and zero sums empty.
                if (rem == 0) {
                    return;
                }
                int tens = rem / 10;
                if (tens > 0) {
                    paintNumber(g, tens + (column * 100), baseX - 2 - (0), baseY,
                            false, 0);
                    baseX += 2;
                }
                digitSprites[column].setFrame(rem % 10);
                digitSprites[column].paint(g, baseX, baseY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * While the in-game menu is open the board stays visible behind it.
     */
    public final void paintBackground(Graphics g) {
        if (menuOpen) {
            paintPlay(g);
        } else {
            super.paintBackground(g);
        }
    }

    /**
     * Draws the current tutorial step's text panel above the soft-key bar.
     */
    private void paintTutorial(Graphics g) {
        if (tutorialMode) {
            try {
                g.setColor(11712334);
                g.fillRect(0, 0, screenWidth - 0, screenHeight
                        - ((0)) - Resources.getBarHeight());
                GameBase.drawFrame(g, 0, 0, screenWidth - ((0)),
                        screenHeight - ((0)) - Resources.getBarHeight(),
                        0);
                tutorialMenus[tutorialStep].paint(g, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Full-screen pause menu over a gradient.
     */
    private void paintPause(Graphics g) {
        g.setColor(11712334);
        MenuList.fillGradient(g, 0, 0, screenWidth - 0, screenHeight
                - ((0)), 10397814, 12632627, 4);
        GameBase.drawFrame(g, 0, 0, screenWidth - ((0)),
                screenHeight - ((0)), 0);
        pauseMenu.paint(g, 0, 0);
    }

    /**
     * Formats milliseconds as mm:ss, with h: in front once an hour is reached; 65000 gives 01:05
     * and 3725000 gives 1:02:05.
     */
    private static String formatClock(int ms) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int rem = totalSeconds - hours * 3600;
        int minutes = rem / 60;
        int seconds = rem - minutes * 60;
        String out = "";
        if (hours > 0) {
            out = (out + "" + hours + ":");
        }
        if (minutes < 10) {
            out = (out + "0");
        }
        out = (out + "" + minutes + ":");
        if (seconds < 10) {
            out = (out + "0");
        }
        out = (out + "" + seconds);
        return out;
    }

    /**
     * Win panel: winMenu as heading, then the time played, the hints left and the score,
     * each under a label and centred; not shown in give-up mode.
     */
    private void paintWin(Graphics g) {
        if (solving) {
            return;
        }

        try {
            g.setColor(11712334);
            g.fillRect(0, 0, screenWidth - 0, screenHeight - 0);
            winMenu.paint(g, 0, 0);
            GameBase.drawFrame(g, 0, 0, screenWidth - 0, screenHeight - 0, 0);
            int y = 0 + winMenu.height + (5);
            ClipSet.menuFont.draw(g, Resources.getText(59), screenWidth >> 1, y, 17);
            y += (ClipSet.menuFont.getHeight() + 3 + (0));
            ClipSet.titleFont.draw(g, formatClock(playTicks), screenWidth >> 1, y,
                    17);
            y += (ClipSet.titleFont.getHeight() + 5 + (0));
            // The hint label gets an empty value because the number follows on its own line.
            ClipSet.menuFont.draw(g, Resources.formatText(Resources.getText(58), new String[]{""}),
                    screenWidth >> 1, y, 17);
            y += (ClipSet.menuFont.getHeight() + 3 + (0));
            ClipSet.titleFont.draw(g, "" + hintsLeft, screenWidth >> 1, y, 17);
            y += (ClipSet.titleFont.getHeight() + 5 + (0));
            ClipSet.menuFont.draw(g, Resources.getText(60), screenWidth >> 1, y, 17);
            y += (ClipSet.menuFont.getHeight() + 3 + (0));
            ClipSet.titleFont.draw(g, "" + score, screenWidth >> 1, y, 17);
        } catch (Exception e) {
        }
    }

    // Lists the digit combinations for the across run (upper half) and the down run (lower half) at the cursor.
    private void paintCandidates(Graphics g) {
        try {
            // Height of the heading row; list rows are 12 pixels apart, and showRows is how many
            // fit below the heading.
            int rowH = ClipSet.menuFont.getHeight() + 2;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int halfH = (screenHeight - Resources.getBarHeight() - 3) / 2;
            int width = screenWidth - 2;
            int yBottom = halfH + 2;
            // Example: halfH 100 and rowH 14 give (100 - 14 - 6) / 12 = 6 rows per page.
            int showRows = (halfH - rowH - 6) / 12;
            g.setColor(11712334);
            g.fillRect(1, 1, width, halfH);
            g.fillRect(1, yBottom, width, halfH);
            g.setColor(6985735);
            g.fillRect(1, 1, width, rowH);
            g.fillRect(1, yBottom, width, rowH);
            int sumA = regionSumX(cursorX, cursorY);
            int sumB = regionSumY(cursorX, cursorY);
            int lenA = regionLengthX(cursorX, cursorY);
            int lenB = regionLengthY(cursorX, cursorY);
            // Digits already placed in each run; the lists draw them in set 1.
            int maskA = regionMaskX(cursorX, cursorY, placedDigit);
            int maskB = regionMaskY(cursorX, cursorY, placedDigit);
            // Last page index: 14 combinations with 6 rows give (14 - 1) / 6 = 2, shown as 1/3 up
            // to 3/3.
            int maxScrollA = (candidateTable[lenA][sumA].length - 1) / showRows;
            int maxScrollB = (candidateTable[lenB][sumB].length - 1) / showRows;

            // Keys 52 and 54 page the across list, 50 and 56 the down list; each page change
            // restarts that list's row reveal.
            if (pressedKey == 52
                    && (filterScrollA > 0)) {
                filterScrollA--;
                filterTimerB = 0;
            }
            if (pressedKey == 54
                    && (filterScrollA < maxScrollA)) {
                filterScrollA++;
                filterTimerB = 0;
            }
            if (pressedKey == 50
                    && (filterScrollB > 0)) {
                filterScrollB--;
                filterTimerA = 0;
            }
            if (pressedKey == 56
                    && (filterScrollB < maxScrollB)) {
                filterScrollB++;
                filterTimerA = 0;
            }
            // A page past the end, for example after the cursor moved to a run with fewer
            // combinations, wraps back to the first.
            if ((filterScrollA > maxScrollA)) {
                filterScrollA = 0;
            }
            if ((filterScrollB > maxScrollB)) {
                filterScrollB = 0;
            }
            // Each key pages exactly once.
            pressedKey = 0;
            g.setColor(0);
            ClipSet.menuFont.draw(g, Resources.formatText(Resources.getText(61),
                    new String[]{"" + sumA, "" + lenA}),
                    5, 2, 20);
            ClipSet.menuFont.draw(g, Resources.formatText(Resources.getText(62),
                    new String[]{"" + sumB, "" + lenB}),
                    5, yBottom + 1, 20);
            ClipSet.menuFont.draw(g, "" + (filterScrollA + 1)
                    + "/" + (maxScrollA + 1), 1 + width - 5, 2, 24);
            ClipSet.menuFont.draw(g, "" + (filterScrollB + 1)
                    + "/" + (maxScrollB + 1), 1 + width - 5, yBottom + 1, 24);
            g.drawLine(1, 1 + rowH, 1 + width,
                    1 + rowH);
            g.drawLine(1, yBottom + rowH, 1 + width,
                    yBottom + rowH);
            g.setColor(16777215);
            g.drawLine(1, (1 + rowH) + 1, 1 + width,
                    (1 + rowH) + 1);
            g.drawLine(1, (yBottom + rowH) + 1, 1 + width,
                    (yBottom + rowH) + 1);

            int idxA = filterScrollA * showRows;
            int rowA = 0;
            // Row r appears once its timer reaches (r + 1) * 200 ms, so the rows slide in one by
            // one.
            for (; (idxA < candidateTable[lenA][sumA].length)
                    && (rowA < showRows) && (filterTimerB >= (rowA + 1) * 200); idxA++, rowA++) {
                int drawY = 1 + rowH + 6 + rowA * 12;
                int idx = 0;
                // In tutorial step 3 with the cursor at (3, 1), the first across row gets a
                // highlight bar.
                if (tutorialMode && (tutorialStep == 3) && (cursorX == 3) && (cursorY == 1)
                        && (idxA == 0)) {
                    g.setColor(8965256);
                    g.fillRect(6, drawY - 3, screenWidth - 2 - 27, 10);
                }
                // Digits of the combination in rising order, 14 pixels apart, separated by frame
                // 10 of set 0.
                for (int m = 0; m < 9; m++) {
                    if ((candidateTable[lenA][sumA][idxA] & 1 << m) != 0) {
                        int num = m + 1;
                        if ((maskA & 1 << m) != 0) {
                            num += 100;
                        }
                        paintNumber(g, num, 11 + idx * 14, drawY,
                                false, 0);
                        if (idx < lenA - 1) {
                            digitSprites[0].setFrame(10);
                            digitSprites[0].paint(g, 18 + idx * 14, drawY);
                        }
                        idx++;
                    }
                }
            }

            int idxB = filterScrollB * showRows;
            int rowB = 0;
            // Same layout for the down list in the lower half.
            for (; (idxB < candidateTable[lenB][sumB].length)
                    && (rowB < showRows) && (filterTimerA >= (rowB + 1) * 200); idxB++, rowB++) {
                int drawY = yBottom + rowH + 6 + rowB * 12;
                int idx = 0;
                // Here the fourth down row gets the highlight bar.
                if (tutorialMode && (tutorialStep == 3) && (cursorX == 3) && (cursorY == 1)
                        && (idxB == 3)) {
                    g.setColor(8965256);
                    g.fillRect(6, drawY - 3, screenWidth - 2 - 27, 10);
                }
                for (int mp = 0; mp < 9; mp++) {
                    if ((candidateTable[lenB][sumB][idxB] & 1 << mp) != 0) {
                        int mpConv = mp + 1;
                        if ((maskB & 1 << mp) != 0) {
                            mpConv += 100;
                        }
                        paintNumber(g, mpConv, 11 + idx * 14, drawY,
                                false, 0);
                        if (idx < lenB - 1) {
                            digitSprites[0].setFrame(10);
                            digitSprites[0].paint(g, 18 + idx * 14, drawY);
                        }
                        idx++;
                    }
                }
            }

            // The four edge sprites sit at fixed spots at the right side of both halves.
            frameSprites[0].paint(g, screenWidth - 1 - 15, 1 + rowH + 7);
            frameSprites[1].paint(g, screenWidth - 1 - 7, 1 + rowH + 7);
            frameSprites[2].paint(g, screenWidth - 1 - 7, yBottom + rowH + 7);
            frameSprites[3].paint(g, screenWidth - 1 - 7, yBottom + rowH + 15);
        } catch (Exception e) {
            // Any exception while drawing closes the list instead of leaving it open.
            lockedMenu = false;
        }
    }

    // Scrolls the view so that both runs through the cursor stay on screen.
    private void clampView() {
        // Finds the first cell of each run through the cursor by walking back over cells of type
        // 3.
        int leftX = cursorX;
        int topY = cursorY;
        while (cellState[leftX][cursorY] == 3) {
            --leftX;
        }
        ++leftX;
        while (cellState[cursorX][topY] == 3) {
            --topY;
        }
        ++topY;
        // Screen rectangle of both runs, measured against the target view rather than the drawn
        // scroll.
        int x0 = leftX * 16 - viewX;
        int y0 = topY * 16 - viewY;
        int x1 = x0 + regionLengthX(cursorX, cursorY) * 16;
        int y1 = y0 + regionLengthY(cursorX, cursorY) * 16;

        // Moves only when an edge comes within 16 pixels of the screen border, then puts that edge
        // 24 pixels inside. Example: a run starting at column 3 with viewX 40 sits at x 8, so
        // viewX becomes 48 - 24 = 24.
        if (x0 < 16
                || (y0 < 16)
                || x1 > screenWidth - (16)
                || ((y1 > screenHeight - (16))
                || ((scrollDown && y1 > (screenHeight - (16)
                - 25))))) {
            if (x0 < 16) {
                viewX = (leftX * 16 - (16) - (8));
            } else if (x1 > screenWidth - (16)) {
                viewX = (leftX * 16
                        + regionLengthX(cursorX, cursorY) * 16
                        + (16) - screenWidth - (8));
            }
            if (y0 < 16) {
                viewY = (topY * 16 - (16) - (8));
            } else if ((scrollDown && y1 > (screenHeight - (16)
                    - 25))) {
                // With scrollDown the bottom margin grows by 25 pixels.
                viewY = (topY * 16
                        + regionLengthY(cursorX, cursorY) * 16
                        + (16) - screenHeight - (8)
                        + 25);
            } else if (y1 > screenHeight - (16)) {
                viewY = (topY * 16
                        + regionLengthY(cursorX, cursorY) * 16
                        + (16) - screenHeight - (8));
            }
        }
    }

    /**
     * Applies pendingDirection once: it steps in that direction, skipping cells that take no
     * digit, and leaves the cursor where it is if the step would leave the grid. It always clears
     * the direction and updates the view target.
     */
    private void moveCursor() {
        if (pendingDirection == 0) {
            return;
        }
        int nx = cursorX;
        int ny = cursorY;
        int dx = 0;
        int dy = 0;

        if ((pendingDirection == 3)) {
            nx = cursorX - 1;
            dx = -1;
        }
        if ((pendingDirection == 4)) {
            nx = cursorX + 1;
            dx = 1;
        }
        if ((pendingDirection == 1)) {
            ny = cursorY - 1;
            dy = -1;
        }
        if ((pendingDirection == 2)) {
            ny = cursorY + 1;
            dy = 1;
        }
        // skip to the next cell that takes a digit
        while (inBounds(nx, ny) && cellState[nx][ny] != 3) {
            nx += dx;
            ny += dy;
        }
        if (inBounds(nx, ny)) {
            cursorX = nx;
            cursorY = ny;
            // A move ends any running pop animation.
            animatingMove = false;
        }

        pendingDirection = 0;
        clampView();
    }

    /**
     * Sets the scroll so cell (x, y) is centred on screen; cell 5 on a 176 pixel screen gives 80 -
     * 88 + 8 = 0.
     */
    private void centerView(int x, int y) {
        scrollX = (x * 16 - screenWidth / 2 + (8));
        scrollY = (y * 16 - screenHeight / 2 + (8));
    }

    /**
     * Centres the view on the bounding box of nonzero cells and snaps the target to it. maxX and
     * minX end up as the largest and smallest x, maxY and minY as the largest and smallest y; x
     * from 1 to 8 centres on column 4.
     */
    private void computeBounds() {
        int maxX = -1;
        int maxY = -1;
        int minX = gridWidth + 1;
        int minY = gridHeight + 1;

        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if (cellState[x][y] != 0) {
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                }
            }
        }
        centerView((maxX + minX) / 2, (maxY + minY) / 2);
        viewX = scrollX;
        viewY = scrollY;
    }

    // Marks each sum as open (+0), correct (+100) or wrong (+200) and flags duplicate digits in a run.
    private void recomputeSums() {
        try {
            // Candidates are refreshed first; the pass below only uses placed digits.
            updateCandidates();
            for (int by = 0; by < gridHeight; by++) {
                for (int bx = 0; bx < gridWidth; bx++) {
                    // Clears the duplicate flags and markers of every playable cell, including
                    // hint markers set earlier.
                    if (cellState[bx][by] == 3) {
                        regionSumDown[bx][by] = 0;
                        regionSum[bx][by] = 0;
                    }
                }
            }
            for (int by = 0; by < gridHeight; by++) {
                for (int bx = 0; bx < gridWidth; bx++) {
                    if (cellState[bx][by] != 3) {
                        // For each across header, maskA collects the digits in its run and seenA
                        // those that occur twice.
                        if (regionSum[bx][by] > 0) {
                            int maskA = 0;
                            int seenA = 0;
                            for (int k = bx + 1; cellState[k][by] != 0; k++) {
                                if (placedDigit[k][by] > 0) {
                                    // Example: digits 3, 5, 3 give maskA with bits 2 and 4 and
                                    // seenA with bit 2.
                                    int used = 1 << placedDigit[k][by] - 1;
                                    if ((maskA & used) != 0) {
                                        seenA |= used;
                                    }
                                    maskA |= used;
                                }
                            }
                            // touched: the last placed cell lies 1 to run-length cells to the
                            // right of this header in the same row.
                            int dx = lastPlacedX - bx;
                            boolean touched = by == lastPlacedY
                                    && dx <= regionLengthX(bx + 1, by) && dx > 0;
                            // An empty cell keeps the plain sum. A full run that matches its sum
                            // without duplicates adds 100 and the success sound; anything else
                            // adds 200, the error sound and first-time help 2. Example: sum 12
                            // filled with 3 + 4 + 5 becomes 112.
                            if (countOpenX(bx + 1, by) > 0) {
                                regionSum[bx][by] = regionSum[bx][by] % 100;
                            } else if (regionFilledX(bx + 1, by) == regionSum[bx][by] % 100
                                    && seenA == 0) {
                                regionSum[bx][by] = regionSum[bx][by] % 100 + 100;
                                if (1 > soundEvent && touched) {
                                    soundEvent = 1;
                                }
                            } else {
                                regionSum[bx][by] = regionSum[bx][by] % 100 + 200;
                                if (2 > soundEvent && touched) {
                                    soundEvent = 2;
                                }
                                showPopup(2);
                            }
                            // Cells holding a duplicated digit get regionSum 1 and first-time help
                            // 1.
                            if (seenA > 0) {
                                for (int k = bx + 1; cellState[k][by] == 3; k++) {
                                    if ((seenA & 1 << placedDigit[k][by] - 1) != 0) {
                                        regionSum[k][by] = 1;
                                        if (2 > soundEvent && touched) {
                                            soundEvent = 2;
                                        }
                                        showPopup(1);
                                    }
                                }
                            }
                        }
                        // The same check for the down run below the header; its duplicates are
                        // also flagged in regionSum.
                        if (regionSumDown[bx][by] > 0) {
                            int maskB = 0;
                            int seenB = 0;
                            for (int k = by + 1; cellState[bx][k] != 0; k++) {
                                if (placedDigit[bx][k] > 0) {
                                    int used = 1 << placedDigit[bx][k] - 1;
                                    if ((maskB & used) != 0) {
                                        seenB |= used;
                                    }
                                    maskB |= used;
                                }
                            }
                            int dy = lastPlacedY - by;
                            boolean touched = bx == lastPlacedX
                                    && dy <= regionLengthY(bx, by + 1) && dy > 0;
                            if (countOpenY(bx, by + 1) > 0) {
                                regionSumDown[bx][by] = regionSumDown[bx][by] % 100;
                            } else if (regionFilledY(bx, by + 1) == regionSumDown[bx][by] % 100
                                    && seenB == 0) {
                                regionSumDown[bx][by] = regionSumDown[bx][by] % 100 + 100;
                                if (1 > soundEvent && touched) {
                                    soundEvent = 1;
                                }
                            } else {
                                regionSumDown[bx][by] = regionSumDown[bx][by] % 100 + 200;
                                if (2 > soundEvent && touched) {
                                    soundEvent = 2;
                                }
                                showPopup(2);
                            }
                            if (seenB > 0) {
                                for (int k = by + 1; cellState[bx][k] == 3; k++) {
                                    if ((seenB & 1 << placedDigit[bx][k] - 1) != 0) {
                                        regionSum[bx][k] = 1;
                                        if (2 > soundEvent && touched) {
                                            soundEvent = 2;
                                        }
                                        showPopup(1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The placement position is used once only.
        lastPlacedY = -1;
        lastPlacedX = -1;
    }

    /**
     * Toggles digit in the cell's four-slot pencil list, only on empty cells. An existing mark is
     * removed by shifting the slots before it one to the right; a new mark enters slot 3 and the
     * oldest (slot 0) drops out. Example: [0, 3, 5, 7] plus 3 gives [0, 0, 5, 7], while plus 9
     * gives [3, 5, 7, 9].
     */
    private void togglePencil(int x, int y, int digit) {
        if ((digit > 0) && (placedDigit[x][y] == 0)) {
            for (int i = 0; i < 4; i++) {
                if (pencilMarks[x][y][i] == digit) {
                    for (int j = i; j > 0; j--) {
                        pencilMarks[x][y][j] = pencilMarks[x][y][j - 1];
                    }
                    pencilMarks[x][y][0] = 0;
                    return;
                }
            }
            for (int i = 0; i < 3; i++) {
                pencilMarks[x][y][i] = pencilMarks[x][y][i + 1];
            }
            pencilMarks[x][y][3] = (byte) digit;
        }
    }

    /**
     * Pause menu tick. Command 5 closes it. Items 1 to 3 (hint marker, reveal nearby, mark
     * mistakes) cost one hint each and close the menu, and item 5 toggles highlights while keeping
     * the menu open.
     */
    private void handlePauseKey(int dt) {
        int[] result;
        if ((result = pauseMenu.update(dt)) != null) {
            if ((result[0] == 0)) {
                if ((result[1] == 5)) {
                    showingHelp = false;
                    showHud();
                    return;
                }
            } else if ((result[0] == 1)) {
                // Hint actions only run with hints left; otherwise the menu closes and help 5
                // explains why.
                if ((result[1] == 1) && (hintsLeft > 0)) {
                    giveHint();
                } else if ((result[1] == 2) && (hintsLeft > 0)) {
                    revealNearby();
                } else if ((result[1] == 3) && (hintsLeft > 0)) {
                    revealMistakes(false);
                } else if ((result[1] == 5)) {
                    showHighlights = !showHighlights;
                    saveStats();
                    return;
                }
                showingHelp = false;
                if ((!solved)) {
                    showHud();
                }
                // Charged after the action; usedHint is stored with the game.
                if ((result[1] >= 1) && (result[1] <= 3)) {
                    if ((hintsLeft > 0)) {
                        --hintsLeft;
                        Resources.formatText(Resources.getText(58),
                                new String[]{
                                    "" + hintsLeft});

                        usedHint = true;
                    } else {
                        showPopup(5);
                    }
                }
            }
        }
    }

    /**
     * Tutorial panel tick: command 1 hides it and resumes play with a 500 ms key block, and
     * command 5 calls cancel().
     */
    private void handleTutorialKey(int dt) {
        if (showingMenu && tutorialMode && (!solving)) {
            try {
                int result[];
                if ((result = tutorialMenus[tutorialStep].update(dt)) != null && result[0] == 0) {
                    if (result[1] == 1) {
                        showingMenu = false;
                        penaltyTicks = 500;
                        showHud();
                        return;
                    }
                    if (result[1] == 5) {
                        cancel();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // Narrows the possible digits of every empty cell; returns false when a cell has none left.
    private boolean updateCandidates() {
        try {
            boolean flag = false;
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    if ((cellState[x][y] == 3)
                            && (placedDigit[x][y] == 0)) {
                        int maxA = 0;
                        int maxB = 0;
                        flag = true;
                        // Digits already placed in the cell's across and down runs.
                        int filledA = regionMaskX(x, y, placedDigit);
                        int filledB = regionMaskY(x, y, placedDigit);
                        int sumA = regionSumX(x, y);
                        int lenA = regionLengthX(x, y);
                        // Union of every combination that contains all placed digits; a run
                        // outside the table leaves maxA at 0, which removes every candidate.
                        if (lenA >= 1
                                && (lenA < 10)
                                && (sumA >= 3)
                                && (sumA <= 45)
                                && (candidateTable[lenA][sumA] != null)) {
                            for (int i = 0; i < candidateTable[lenA][sumA].length; i++) {
                                if (filledA == 0
                                        || (candidateTable[lenA][sumA][i] & filledA)
                                        == filledA) {
                                    maxA |= candidateTable[lenA][sumA][i];
                                }
                            }
                        }
                        int sumB = regionSumY(x, y);
                        int lenB = regionLengthY(x, y);
                        if (lenB >= 1
                                && (lenB < 10)
                                && (sumB >= 3)
                                && (sumB <= 45)
                                && (candidateTable[lenB][sumB] != null)) {
                            for (int i = 0; i < candidateTable[lenB][sumB].length; i++) {
                                if (filledB == 0
                                        || (candidateTable[lenB][sumB][i] & filledB)
                                        == filledB) {
                                    maxB |= candidateTable[lenB][sumB][i];
                                }
                            }
                        }

                        // Example: across length 2, sum 4 with 1 placed keeps mask 5 (digits 1 and
                        // 3); removing the placed 1 leaves digit 3, if the down run allows it.
                        candidateMask[x][y] = maxA & maxB & ~filledB
                                & ~filledA;

                        int sumXFilled = regionFilledX(x, y);
                        int sumYFilled = regionFilledY(x, y);
                        int totalSumX = regionSumX(x, y);
                        int totalSumY = regionSumY(x, y);
                        // Open cells left in each run, this one included.
                        int remainX = lenA - bitCount(filledA);
                        int remainY = lenB - bitCount(filledB);

                        // drop digits that make the remaining cells too small or too large for the sum
                        for (int da = 0; da < 9; da++) {
                            if ((candidateMask[x][y] & 1 << da)
                                    != 0) {
                                // Drops a digit when even the smallest other digits overshoot the
                                // sum; the next check drops it when even the largest ones fall
                                // short. Example: digit 6 in an empty 3-run summing 24 gives 6 + 9
                                // + 8 = 23 < 24.
                                if (sumXFilled + (da + 1) + smallestSumWithout(remainX - 1, da + 1) > totalSumX
                                        || sumYFilled + (da + 1) + smallestSumWithout(remainY - 1, da + 1) > totalSumY) {
                                    candidateMask[x][y] &= ~(1 << da);
                                }

                                if (sumXFilled + (da + 1) + largestSumWithout(remainX - 1, da + 1) < totalSumX
                                        || sumYFilled + (da + 1) + largestSumWithout(remainY - 1, da + 1) < totalSumY) {
                                    candidateMask[x][y] &= ~(1 << da);
                                }
                            }
                        }

                        // A cell with no candidate left ends the pass with false at once.
                        if (candidateMask[x][y] == 0) {
                            return false;
                        }
                    }
                }
            }
            // True when at least one empty playable cell was processed, false when none is left.
            return flag;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the logic strategies until none makes progress: single candidates, hidden singles, the
     * pair rule, then locked combinations, with one placement per round and candidates refreshed
     * before each. When all are stuck, givens are copied into empty cells and the loop ends. If
     * the grid ends up solved, it becomes the solution.
     */
    private boolean solveLoop() {
        try {
            boolean progress = true;
            while (progress) {
                updateCandidates();
                if (!(progress = fillSingles())) {
                    progress = fillHiddenSingles();
                }
                if (!progress) {
                    progress = fillPairs();
                }
                if (!progress) {
                    progress = fillLocked();
                }
                if (!progress) {
                    for (int y = 0; y < gridHeight; y++) {
                        for (int x = 0; x < gridWidth; x++) {
                            if (placedDigit[x][y] == 0
                                    && (countAnswers[x][y] > 0)) {
                                placedDigit[x][y] = countAnswers[x][y];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        boolean done;
        if ((done = isSolved())) {
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    solutionDigit[x][y] = placedDigit[x][y];
                }
            }
        }
        return done;
    }

    /**
     * Places the first cell whose mask has a single candidate and centres the view on it; the cell
     * is marked as a given only in give-up mode.
     */
    private boolean fillSingles() {
        try {
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    if ((cellState[x][y] == 3)
                            && (placedDigit[x][y] == 0)
                            && (bitCount(candidateMask[x][y]) == 1)) {
                        for (int di = 0; di < 9; di++) {
                            if ((candidateMask[x][y] & 1 << di)
                                    != 0) {
                                placedDigit[x][y] = (byte) (di + 1);
                                if ((solving)) {
                                    countAnswers[x][y] = placedDigit[x][y];
                                } else {
                                    countAnswers[x][y] = 0;
                                }
                                centerView(x, y);
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // A digit that appears in every combination of a run but fits only one of its cells goes there.
    private boolean fillHiddenSingles() {
        try {
            int[] counts = new int[9];
            // Headers in the last row and column have no room for a run and are skipped.
            for (int y = 0; y < gridHeight - 1; y++) {
                for (int x = 0; x < gridWidth - 1; x++) {
                    if ((cellState[x][y] != 3)
                            && ((this.regionSum[x][y] > 0)
                            || (regionSumDown[x][y] > 0))) {
                        for (int i = 0; i < 9; i++) {
                            counts[i] = 0;
                        }
                        int dx = 0;
                        int dy = 0;
                        int len;
                        int target;
                        // A header with both sums only examines its across run.
                        if (this.regionSum[x][y] > 0) {
                            dx = 1;
                            len = regionLengthX(x + 1, y);
                            target = this.regionSum[x][y];
                        } else {
                            dy = 1;
                            len = regionLengthY(x, y + 1);
                            target = regionSumDown[x][y];
                        }
                        int by2 = y + dy;
                        // counts[k] is how many cells of the run can still take digit k + 1.
                        for (int bx = x + dx; cellState[bx][by2] == 3; bx += dx, by2 += dy) {
                            for (int k = 0; k < 9; k++) {
                                if ((candidateMask[bx][by2] & 1 << k)
                                        != 0) {
                                    counts[k]++;
                                }
                            }
                        }
                        int[] combos;
                        if ((combos = candidateTable[len][target]) != null) {
                            for (int d = 0; d < 9; d++) {
                                if (counts[d] == 1) {
                                    boolean ok = true;
                                    // The digit must appear in every combination of the run, so
                                    // some cell has to take it.
                                    for (int k = 0; (k < combos.length) && ok; k++) {
                                        if ((combos[k] & 1 << d) == 0) {
                                            ok = false;
                                        }
                                    }
                                    if (ok) {
                                        int cy = y + dy;
                                        // Places it in the first empty cell of the run that allows
                                        // it.
                                        for (int cx = x + dx; cellState[cx][cy] == 3; cx += dx, cy += dy) {
                                            if ((placedDigit[cx][cy] == 0)
                                                    && ((candidateMask[cx][cy] & 1 << d) != 0)) {
                                                placedDigit[cx][cy] = (byte) (d + 1);
                                                if ((solving)) {
                                                    countAnswers[x][y] = placedDigit[x][y];
                                                } else {
                                                    countAnswers[x][y] = 0;
                                                }
                                                centerView(cx, cy);
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles a cell where at least one of its two runs has a single combination. A digit that
     * occurs in exactly one combination of each run is placed when it is the only such digit, is a
     * candidate here, and the single combination shares at most one digit with every combination
     * of the crossing run.
     */
    private boolean fillPairs() {
        try {
            int[] count1 = new int[9];
            int[] count2 = new int[9];
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    if ((cellState[x][y] == 3)
                            && (placedDigit[x][y] == 0)) {
                        for (int i = 0; i < 9; i++) {
                            count2[i] = 0;
                            count1[i] = 0;
                        }
                        int sumA = regionSumX(x, y);
                        int lenA = regionLengthX(x, y);
                        int nCombosA = candidateTable[lenA][sumA].length;
                        int sumB = regionSumY(x, y);
                        int lenB = regionLengthY(x, y);
                        int nCombosB = candidateTable[lenB][sumB].length;
                        // Needs at least one run with exactly one combination.
                        if ((nCombosA != 1) && (nCombosB != 1)) {
                            continue;
                        }
                        int maskA = candidateTable[lenA][sumA][0];
                        for (int i = 0; i < candidateTable[lenA][sumA].length; i++) {
                            for (int d = 0; d < 9; d++) {
                                if ((candidateTable[lenA][sumA][i] & 1 << d)
                                        != 0) {
                                    count1[d]++;
                                }
                            }
                        }
                        int maskB = candidateTable[lenB][sumB][0];
                        for (int i = 0; i < candidateTable[lenB][sumB].length; i++) {
                            for (int d = 0; d < 9; d++) {
                                if ((candidateTable[lenB][sumB][i] & 1 << d)
                                        != 0) {
                                    count2[d]++;
                                }
                            }
                        }
                        int solId = 0;
                        int solCount = 0;
                        for (int d = 0; d < 9; d++) {
                            if ((count1[d] == 1)
                                    && (count2[d] == 1)) {
                                solId = d + 1;
                                solCount++;
                            }
                        }
                        if ((solCount != 1)
                                || ((candidateMask[x][y] & 1 << solId - 1)
                                == 0)) {
                            continue;
                        }
                        // Each single combination is compared with every combination of the
                        // crossing run.
                        boolean isSolution = true;
                        if (nCombosA == 1) {
                            for (int i = 0; i < candidateTable[lenB][sumB].length; i++) {
                                if (bitCount(maskA & candidateTable[lenB][sumB][i]) > 1) {
                                    isSolution = false;
                                }
                            }
                        }
                        if (nCombosB == 1) {
                            for (int i = 0; i < candidateTable[lenA][sumA].length; i++) {
                                if (bitCount(maskB & candidateTable[lenA][sumA][i]) > 1) {
                                    isSolution = false;
                                }
                            }
                        }
                        if ((!isSolution)) {
                            continue;
                        }
                        placedDigit[x][y] = (byte) solId;
                        if ((solving)) {
                            countAnswers[x][y] = placedDigit[x][y];
                        } else {
                            countAnswers[x][y] = 0;
                        }
                        centerView(x, y);
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Drops combinations of a run that no crossing run can match, then retries single candidates.
    private boolean fillLocked() {
        try {
            // Starts at 1, so headers in row 0 and column 0 are not examined.
            for (int y = 1; y < gridHeight; y++) {
                for (int x = 1; x < gridWidth; x++) {
                    if ((cellState[x][y] != 3)
                            && ((this.regionSum[x][y] > 0)
                            || (regionSumDown[x][y] > 0))) {
                        int total;
                        int len;
                        int[] lens;
                        int[] sums;
                        if (this.regionSum[x][y] > 0) {
                            total = this.regionSum[x][y];
                            if (((len = regionLengthX(x + 1, y)) == 0)
                                    || (len >= 10)) {
                                continue;
                            }
                            // For each cell of the run, the length and sum of the run crossing it.
                            lens = new int[len];
                            sums = new int[len];
                            int[] masks = new int[len];
                            for (int i = 0; i < len; i++) {
                                lens[i] = regionLengthY(x + i + 1, y);
                                sums[i] = regionSumY(x + i + 1, y);
                                masks[i] = regionMaskY(x + i + 1, y, placedDigit);
                            }
                        } else {
                            if (regionSumDown[x][y] <= 0) {
                                continue;
                            }
                            total = regionSumDown[x][y];
                            if (((len = regionLengthY(x, y + 1)) == 0)
                                    || (len >= 10)) {
                                continue;
                            }
                            lens = new int[len];
                            sums = new int[len];
                            int[] masks = new int[len];
                            for (int i = 0; i < len; i++) {
                                lens[i] = regionLengthX(x, y + i + 1);
                                sums[i] = regionSumX(x, y + i + 1);
                                masks[i] = regionMaskX(x, y + i + 1, placedDigit);
                            }
                        }

                        int[] combos;
                        if ((combos = candidateTable[len][total]) != null) {
                            boolean[] skip = new boolean[combos.length];
                            // A combination stays only if, for every crossing run in range, it
                            // shares a digit with at least one of that run's combinations.
                            for (int i = 0; i < len; i++) {
                                if ((lens[i] >= 1) && (lens[i] <= 9) && (sums[i] >= 3)
                                        && (sums[i] <= 45)) {
                                    int[] crossCombos = candidateTable[lens[i]][sums[i]];
                                    for (int d = 0; d < combos.length; d++) {
                                        if (!skip[d]) {
                                            boolean valid = false;
                                            if (crossCombos != null) {
                                                for (int k = 0; (k < crossCombos.length)
                                                        && (valid == false); k++) {
                                                    if ((combos[d] & crossCombos[k]) != 0) {
                                                        valid = true;
                                                    }
                                                }
                                            }
                                            if (valid == false) {
                                                skip[d] = true;
                                            }
                                        }
                                    }
                                }
                            }
                            // Digits of all remaining combinations now limit the candidates of
                            // every empty cell in the run.
                            int allowed = 0;
                            for (int i = 0; i < skip.length; i++) {
                                if (!skip[i]) {
                                    allowed |= combos[i];
                                }
                            }

                            if (this.regionSum[x][y] > 0) {
                                int sx2;
                                for (sx2 = x; cellState[sx2][y] == 3; sx2--) {
                                }
                                sx2++;
                                for (; cellState[sx2][y] == 3; sx2++) {
                                    if (placedDigit[sx2][y] == 0) {
                                        candidateMask[sx2][y] &= allowed;
                                    }
                                }
                            } else if (regionSumDown[x][y] > 0) {
                                int sy2;
                                for (sy2 = y; cellState[x][sy2] == 3; sy2--) {
                                }
                                sy2++;
                                for (; cellState[x][sy2] == 3; sy2++) {
                                    if (placedDigit[x][sy2] == 0) {
                                        candidateMask[x][sy2] &= allowed;
                                    }
                                }
                            }
                            // Only the first header with a table entry is processed per call.
                            return fillSingles();
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when every playable cell holds a digit and every run with a sum adds up to it using
     * distinct digits.
     */
    private boolean isSolved() {
        try {
            for (int j = 0; j < gridHeight; j++) {
                for (int i = 0; i < gridWidth; i++) {
                    if ((cellState[i][j] == 3)
                            && (placedDigit[i][j] == 0)) {
                        return false;
                    }
                }
            }
            for (int j = 0; j < gridHeight; j++) {
                for (int i = 0; i < gridWidth; i++) {
                    if ((cellState[i][j] == 0)
                            && (regionSum[i][j] > 0
                            || (regionSumDown[i][j] > 0))) {
                        if ((regionSum[i][j] > 0)
                                && (regionFilledX(i + 1, j) != regionSumX(i + 1, j))) {
                            return false;
                        } else if ((regionSumDown[i][j] > 0)
                                && (regionFilledY(i, j + 1) != regionSumY(i, j + 1))) {
                            return false;
                        } else if ((regionSum[i][j] > 0)
                                && (bitCount(regionMaskX(i + 1, j, placedDigit)) != regionLengthX(
                                i + 1, j))) {
                            return false;
                        } else if ((regionSumDown[i][j] > 0)
                                && (bitCount(regionMaskY(i, j + 1, placedDigit)) != regionLengthY(
                                i, j + 1))) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Compares placed digits with the solution. With full (give-up), wrong digits are erased and
     * all markers cleared; otherwise each filled cell gets marker 1 when right and 2 when wrong,
     * shown until the next recomputeSums.
     */
    private void revealMistakes(boolean full) {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if ((cellState[x][y] == 3)
                        && (placedDigit[x][y] != 0)) {
                    if (!(placedDigit[x][y] == solutionDigit[x][y])) {
                        if (full) {
                            placedDigit[x][y] = 0;
                        } else {
                            regionSumDown[x][y] = 2;
                        }
                    } else {
                        regionSumDown[x][y] = 1;
                    }

                    if (full) {
                        regionSumDown[x][y] = 0;
                        regionSum[x][y] = 0;
                    }
                }
            }
        }
    }

    /**
     * Marks with marker 3 one cell whose candidates leave a single digit, preferring the cell
     * whose runs have the fewest open cells; a tie replaces the choice with a chance of 1 in 3.
     * Sums are recomputed first, which clears old markers, so the new marker lasts until the next
     * change.
     */
    private void giveHint() {
        updateCandidates();
        recomputeSums();

        int bestX = -1;
        int bestY = -1;
        int bestDepth = 10000;

        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if ((cellState[x][y] == 3)
                        && (placedDigit[x][y] == 0)
                        && (bitCount(candidateMask[x][y]) == 1)) {
                    int depth = Math.min(regionLengthX(x, y) - bitCount(regionMaskX(x, y, placedDigit)),
                            regionLengthY(x, y) - bitCount(regionMaskY(x, y, placedDigit)));
                    if (depth < bestDepth || depth == bestDepth && (randomBelow(3) == 0)) {
                        bestX = x;
                        bestY = y;
                        bestDepth = depth;
                    }
                }
            }
        }
        if (bestX >= 0) {
            regionSumDown[bestX][bestY] = 3;
        }
    }

    /**
     * Fills the nearest cell whose digit differs from the solution, scanning squares of radius 0
     * to 24 around the cursor row by row. The cell becomes a given, candidates and sums are
     * refreshed, and marker 3 is set after the refresh so it is not wiped. Header cells hold 0 in
     * both arrays and are never picked.
     */
    private void revealNearby() {
        try {
            int depth = 0;
            boolean found = false;
            while ((depth < 25) && (!found)) {
                for (int y = cursorY - depth; (y <= cursorY + depth) && (!found); y++) {
                    for (int x = cursorX - depth; (x <= cursorX + depth) && (!found); x++) {
                        if ((x >= 0)
                                && (y >= 0)
                                && (x < gridWidth)
                                && (y < gridHeight)
                                && (placedDigit[x][y] != solutionDigit[x][y])) {
                            countAnswers[x][y] = (placedDigit[x][y] = solutionDigit[x][y]);
                            found = true;
                            updateCandidates();
                            recomputeSums();
                            regionSumDown[x][y] = 3;
                        }
                    }
                }
                depth++;
            }

            checkSolved();
        } catch (Exception e) {
        }
    }

    /**
     * On the first detection of a solved grid, marks it solved, drops the saved game, picks the
     * sound and, outside give-up and the tutorial, books the solve and its time per difficulty.
     * Tutorial steps 2 and 3 also count as solved as soon as their specific digits are in place.
     */
    private void checkSolved() {
        try {
            if (isSolved() && (!solved)) {
                solved = true;
                Resources.clearEvents();
                countdownTicks = -1500;
                saveData = null;

                if (!solving) {
                    if (tutorialMode && tutorialStep < 4) {
                        if (1 > soundEvent) {
                            soundEvent = 1;
                        }
                    } else if (3 > soundEvent) {
                        soundEvent = 3;
                    }
                }

                if ((tutorialMode)) {
                    score = 0;
                } else if ((!solving)) {
                    stats[0] += 1;
                    stats[1] += playTicks;
                    if ((difficulty) == 0) {
                        stats[2] += 1;
                        // A best time of 0 means none has been recorded yet.
                        if ((stats[5]) == 0 || playTicks < stats[5]) {
                            stats[5] = playTicks;
                        }
                    } else if ((difficulty) == 1) {
                        stats[3] += 1;
                        if ((stats[6]) == 0 || playTicks < stats[6]) {
                            stats[6] = playTicks;
                        }
                    } else if ((difficulty) == 2) {
                        stats[4] += 1;
                        if ((stats[7]) == 0 || playTicks < stats[7]) {
                            stats[7] = playTicks;
                        }
                    }
                }
            }
            if ((tutorialMode)) {
                if ((tutorialStep == 2) && (placedDigit[2][1] == 2) && (placedDigit[2][2] == 1)) {
                    solved = true;
                }
                if ((tutorialStep == 3) && (placedDigit[3][1] == 5) && (placedDigit[4][1] == 1)
                        && (placedDigit[3][2] == 6)) {
                    solved = true;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reveals givens by difficulty mode: up to n random cells for modes 0 to 2, where n is the
     * larger grid side, and mode 0 then also tries every cell. fixCell may refuse any of them.
     */
    private void generatePuzzle(int mode) {
        int n = Math.max(gridWidth, gridHeight);
        if (mode <= 2) {
            for (int i = 0; i < n; i++) {
                fixCell(randomBelow(gridWidth), randomBelow(gridHeight));
            }
        }
        if (mode == 0) {
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    fixCell(x, y);
                }
            }
        }
        updateCandidates();
    }

    // Reveals the solution digit of a cell unless a neighbouring cell is already revealed.
    private void fixCell(int x, int y) {
        if (cellState[x][y] != 3) {
            return;
        }
        // Cells in a run of 2 or less are skipped half the time.
        int len = Math.min(regionLengthX(x, y), regionLengthY(x, y));
        if ((len) <= 2) {
            if (randomBelow(2) == 0) {
                return;
            }
        }
        // No given may touch another, diagonals included, and an existing given in the cell itself
        // also blocks.
        for (int cy = y - 1; cy < gridHeight && cy <= y + 1; cy++) {
            for (int cx = x - 1; cx < gridWidth && cx <= x + 1; cx++) {
                if (countAnswers[cx][cy] > 0) {
                    return;
                }
            }
        }

        countAnswers[x][y] = (placedDigit[x][y] = solutionDigit[x][y]);
    }

    /**
     * Resets game state and builds the chosen game: the save, a tutorial step, or a pool puzzle
     * regenerated from its seed and layout, with givens, hints and score set by size group and
     * difficulty. It then places the cursor and view and sets up candidates, sums and markers.
     * Exceptions leave the game partly built.
     */
    private void restart_inner() {
        solving = false;
        solved = false;
        quitPending = false;
        winTicks = 0;
        solveTicks = 0;
        holdTicks = 0;
        score = 0;
        playTicks = 0;
        playMillis = 0;
        idleTicks = 0;
        difficulty = 0;
        cellPicked = false;

        try {
            if (((currentPuzzle) == -1) && hasSaveData()) {
                restorePuzzleState();
            } else {
                if ((tutorialMode)) {
                    loadPuzzleState();
                    return;
                }

                int[] info = unpackRank(currentPuzzle);

                // The entry's seed drives generation, so random2 is reseeded before the layout
                // work.
                random2.setSeed(info[4]);
                // The entry is marked not ready, so retryShuffle prepares it again with the next
                // seed.
                for (int i = 0; i < puzzlePool.size(); i++) {
                    Integer entry;
                    if ((entry = (Integer) puzzlePool.elementAt(i)).intValue() == currentPuzzle) {
                        info[0] = 0;
                        puzzlePool.setElementAt(new Integer(packRank(info[0], info[1], info[2], info[3],
                                info[4])), i);
                    }
                }

                loadPuzzleLayout(info[1], info[3]);
                // Repeats until generation succeeds, with no limit on rounds.
                while (!generateUntilSolved()) {
                }

                generatePuzzle(info[2]);

                hintsLeft = startingHints[info[1]][info[2]];
                score = rankScore(info[1], info[2]);
                difficulty = info[2];
            }

            cursorX = gridWidth / 2;
            cursorY = gridHeight / 2;

            // If the centre cell takes no digit, the cursor steps left to the nearest one that
            // does.
            if (cellState[cursorX][cursorY] != 3) {
                pendingDirection = 3;
                moveCursor();
            }
            computeBounds();
            scrollTick = 0;
            updateCandidates();
            recomputeSums();
            placeHintMarkers();
        } catch (Exception e) {
        }
    }

    // Prepares the next puzzle of the pool in the background; after five failures it moves to the end.
    private void retryShuffle() {
        try {
            solving = false;
            for (int i = 0; i < puzzlePool.size(); i++) {
                int[] info;
                Integer key;
                // Only the first entry not yet ready is worked on per call.
                if ((info = unpackRank((key = (Integer) puzzlePool.elementAt(i)).intValue()))[0] == 0) {
                    // Each attempt uses the next seed.
                    ++info[4];
                    random2.setSeed(info[4]);
                    loadPuzzleLayout(info[1], info[3]);
                    boolean valid;
                    if ((valid = generateUntilSolved())) {
                        int solvable = 0;
                        int hidden = 0;
                        for (int y = 0; y < gridHeight; y++) {
                            for (int x = 0; x < gridWidth; x++) {
                                if ((cellState[x][y] == 3)) {
                                    ++solvable;
                                    if ((countAnswers[x][y] > 0)) {
                                        ++hidden;
                                    }
                                }
                            }
                        }
                        // Rejects puzzles where more than a quarter of the playable cells came out
                        // fixed; with 40 playable cells, 11 is too many.
                        if ((hidden > solvable / 4)) {
                            valid = false;
                        }
                    }
                    if (valid) {
                        info[0] = 1;
                        failedRounds = 0;
                    } else {
                        ++failedRounds;
                        if (failedRounds >= 5) {
                            failedRounds = 0;
                            // After five failures in a row the entry moves to the end unchanged,
                            // seed included, giving other entries a turn.
                            puzzlePool.removeElementAt(i);
                            puzzlePool.addElement(key);
                            return;
                        }
                    }
                    // Stores the new seed, and the ready flag on success.
                    puzzlePool.setElementAt(new Integer(packRank(info[0], info[1], info[2], info[3],
                            info[4])), i);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    // Sets the across and down sums of every header cell from the placed digits.
    private void resetCells() {
        try {
            // Skips the last row and column, which cannot start a run; every header sum is rebuilt
            // from the digits currently placed.
            for (int y = 0; y < gridHeight - 1; y++) {
                for (int x = 0; x < gridWidth - 1; x++) {
                    regionSum[x][y] = 0;
                    regionSumDown[x][y] = 0;
                    if ((cellState[x][y] != 3)) {
                        int sum = 0;
                        int len = 0;
                        int lenDown = 0;
                        int lx = x;
                        int ly = y;
                        while (cellState[lx + 1][ly] == 3) {
                            lx++;
                            sum += placedDigit[lx][ly];
                            len++;
                        }
                        // A sum is stored only for a run of at least one cell, so blank cells stay
                        // 0.
                        if ((len) >= 1) {
                            regionSum[x][y] = sum;
                        }
                        int sumDown = 0;
                        lx = x;
                        ly = y;
                        while (cellState[lx][ly + 1] == 3) {
                            ly++;
                            sumDown += placedDigit[lx][ly];
                            lenDown++;
                        }
                        if ((lenDown) >= 1) {
                            regionSumDown[x][y] = sumDown;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empties every cell that is not a given; called after sums were derived from full solution
     * digits.
     */
    private void clearWrongMarks() {
        for (int y = 0; y < gridHeight; y++) {
            for (int x = 0; x < gridWidth; x++) {
                if ((countAnswers[x][y] == 0)) {
                    placedDigit[x][y] = 0;
                }
            }
        }
    }

    // The layout resource holds four size groups; each starts with its count followed by bit packed layouts.
    private boolean loadPuzzleLayout(int index, int offset) {
        // Resource 65536 holds the layout groups read here; the stream is read from its start on
        // every call.
        DataInputStream dis = Resources.openStream(65536);
        boolean found = false;
        int cnt = 0;
        int layoutRow = 0;
        byte[] bin = null;
        int numBins = 0;
        try {
            for (; !found && layoutRow < 4; layoutRow++) {
                byte howmany = dis.readByte();
                // Group g stores numBins x numBins bits with numBins = 6 + 2g, rounded up to whole
                // bytes: 36 bits take 5 bytes, 64 bits 8.
                int numBytes = (numBins = 6 + layoutRow * 2) * numBins / 8;
                if (numBins * numBins % 8 > 0) {
                    numBytes++;
                }
                // Skips whole earlier groups, then offset layouts of the chosen group.
                if ((layoutRow < index)) {
                    dis.skipBytes(howmany * numBytes);
                } else {
                    while (cnt < offset) {
                        cnt++;
                        dis.skipBytes(numBytes);
                    }
                    bin = new byte[numBytes];
                    dis.read(bin, 0, numBytes);
                    found = true;
                    // A one-cell border surrounds the layout, so group 1 gives a 10 by 10 grid.
                    gridWidth = gridHeight = numBins + 2;
                }
            }
            dis.close();
        } catch (IOException ioe) {
        }
        if (found) {
            cellState = new byte[gridWidth][gridHeight];
            placedDigit = new byte[gridWidth][gridHeight];
            countAnswers = new byte[gridWidth][gridHeight];
            solutionDigit = new byte[gridWidth][gridHeight];
            regionSum = new int[gridWidth][gridHeight];
            regionSumDown = new int[gridWidth][gridHeight];
            candidateMask = new int[gridWidth][gridHeight];
            pencilMarks = new byte[gridWidth][gridHeight][4];
            int x = 1;
            int y = 1;
            // Bits are read low bit first, with x running from 1 to numBins before y moves down; a
            // set bit makes the cell playable.
            for (int i = 0; i < bin.length; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((inBounds(x, y))
                            && ((bin[i] & 1 << bit) != 0)) {
                        cellState[x][y] = 3;
                    }
                    if (++x > numBins) {
                        y++;
                        x = 1;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Reads how many layouts each of the four groups holds, skipping their data; returns null when
     * reading fails.
     */
    private static int[] readLayoutSizes() {
        try {
            DataInputStream dis = Resources.openStream(65536);
            int[] sizes = new int[4];
            for (int layoutRow = 0; layoutRow < 4; layoutRow++) {
                byte numLayouts = dis.readByte();
                sizes[layoutRow] = numLayouts;
                int bins = 6 + layoutRow * 2;
                int numBytes = bins * bins / 8;
                if (bins * bins % 8 > 0) {
                    numBytes = numBytes + 1;
                }
                dis.skipBytes(numLayouts * numBytes);
            }
            dis.close();
            return sizes;
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Up to 15 rounds. In each, the KakuroSolver works on this grid, sums are derived from the
     * resulting digits, every non-given digit is erased, and solveLoop must then solve the puzzle
     * by logic alone. On success, sums and givens are set up again from the solution found.
     */
    private boolean generateUntilSolved() {
        int attempts = 0;
        boolean done = false;
        KakuroSolver solver = new KakuroSolver(this);
        // The update part runs solveLoop after each round's body, before the loop test.
        for (; (!done) && (attempts < 15); done = solveLoop(), attempts++) {
            solver.solve(this);
            resetCells();
            clearWrongMarks();
        }
        solver.release();
        if ((done)) {
            resetCells();
            clearWrongMarks();
        }
        return done;
    }

    /**
     * Puts three markers just outside the grid edges at random, the first only above or to the
     * left within the first third of the width. A marker 32 pixels or less from an earlier one on
     * both axes is drawn again.
     */
    private void placeHintMarkers() {
        try {
            hintX = new int[3];
            hintY = new int[3];
            for (int i = 0; i < 3; i++) {
                boolean ok = false;
                while (!ok) {
                    ok = true;
                    int side = randomBelow(4);
                    int offset = randomBelow(Math.min(gridWidth, gridHeight));
                    if ((i) == 0) {
                        side %= 2;
                        offset %= gridWidth / 3;
                    }
                    if (side == 0) {
                        hintX[i] = offset * 16;
                        hintY[i] = -(16);
                    } else if (side == 1) {
                        hintX[i] = -(16);
                        hintY[i] = offset * 16;
                    } else if (side == 2) {
                        hintX[i] = offset * 16;
                        hintY[i] = 16 * gridHeight + (8);
                    } else if (side == 3) {
                        hintX[i] = 16 * gridWidth + (8);
                        hintY[i] = offset * 16;
                    }
                    for (int j = 0; j < i; j++) {
                        if (Math.abs(hintX[i] - hintX[j]) <= 32
                                && (Math.abs(hintY[i] - hintY[j]) <= 32)) {
                            ok = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: size group 3 at difficulty 0 gives 70 * 310 / 100 = 217.
     */
    private static int rankScore(int size, int difficulty) {
        return difficultyFactor[difficulty] * sizeFactor[size] / 100;
    }

    /**
     * The remainder lies between -max and max, so its absolute value is 0 to max - 1; max must be
     * positive.
     */
    public static int randomBelow(int max) {
        return Math.abs(random2.nextInt() % max);
    }

    private boolean inBounds(int x, int y) {
        if ((x >= 0) && (y >= 0) && (x < gridWidth) && (y < gridHeight)) {
            return true;
        }
        return false;
    }

    /**
     * Walks left to the header of the run through (x, y) and returns its sum without the status; a
     * stored 112 returns 12.
     */
    private int regionSumX(int x, int y) {
        int lp;
        while (cellState[x][y] != 0) {
            x--;
        }
        lp = regionSum[x][y] % 100;
        return lp;
    }

    /**
     * Same as regionSumX for the down run, walking up.
     */
    private int regionSumY(int x, int y) {
        int lp;
        while (cellState[x][y] != 0) {
            y--;
        }
        lp = regionSumDown[x][y] % 100;
        return lp;
    }

    /**
     * Counts the nonzero cells of the across run through (x, y), from the cell after the header to
     * the next 0 cell.
     */
    public final int regionLengthX(int x, int y) {
        int length = 0;
        while (cellState[x][y] != 0) {
            x--;
        }
        x++;
        while (cellState[x][y] != 0) {
            x++;
            length++;
        }
        return length;
    }

    /**
     * Same count for the down run.
     */
    public final int regionLengthY(int x, int y) {
        int length = 0;
        while (cellState[x][y] != 0) {
            y--;
        }
        y++;
        while (cellState[x][y] != 0) {
            y++;
            length++;
        }
        return length;
    }

    /**
     * Bit mask of the digits in field along the across run; digits 2 and 7 give 0x42.
     */
    private int regionMaskX(int x, int y, byte[][] field) {
        int mask = 0;
        while (cellState[x][y] != 0) {
            x--;
        }
        x++;
        while (cellState[x][y] != 0) {
            if (field[x][y] > 0) {
                mask |= 1 << (field[x][y] - 1);
            }
            x++;
        }
        return mask;
    }

    /**
     * Same mask for the down run.
     */
    private int regionMaskY(int x, int y, byte[][] field) {
        int mask = 0;
        while (cellState[x][y] != 0) {
            y--;
        }
        y++;
        while (cellState[x][y] != 0) {
            if (field[x][y] > 0) {
                mask |= 1 << (field[x][y] - 1);
            }
            y++;
        }
        return mask;
    }

    /**
     * Sum of placed digits in the across run; a walk out of the array is caught and returns the
     * sum so far.
     */
    private int regionFilledX(int x, int y) {
        int sum = 0;
        try {
            while (cellState[x][y] != 0) {
                x--;
            }
            x++;
            while (cellState[x][y] != 0) {
                sum += placedDigit[x][y];
                x++;
            }
        } catch (Exception e) {
        }
        return sum;
    }

    /**
     * Same sum for the down run.
     */
    private int regionFilledY(int x, int y) {
        int sum = 0;
        try {
            while (cellState[x][y] != 0) {
                y--;
            }
            y++;
            while (cellState[x][y] != 0) {
                sum += placedDigit[x][y];
                y++;
            }
        } catch (Exception e) {
        }
        return sum;
    }

    /**
     * Number of empty cells in the across run.
     */
    private int countOpenX(int x, int y) {
        int count = 0;
        while (cellState[x][y] != 0) {
            x--;
        }
        x++;
        while (cellState[x][y] != 0) {
            if ((placedDigit[x][y] == 0)) {
                count++;
            }
            x++;
        }
        return count;
    }

    /**
     * Number of empty cells in the down run.
     */
    private int countOpenY(int x, int y) {
        int count = 0;
        while (cellState[x][y] != 0) {
            y--;
        }
        y++;
        while (cellState[x][y] != 0) {
            if ((placedDigit[x][y] == 0)) {
                count++;
            }
            y++;
        }
        return count;
    }

    // Smallest sum of `length` distinct digits other than skipDigit.
    private static int smallestSumWithout(int length, int skipDigit) {
        // Example: smallestSumWithout(2, 1) skips 1 and adds 2 + 3 = 5; a length of 0 or less gives 0.
        int sum = 0;
        int count = 0;
        int i = 0;
        try {
            for (; count < length; ++i) {
                if (skipDigit == ascendingDigits[i]) {
                    continue;
                }
                sum += ascendingDigits[i];
                ++count;
            }
        } catch (Exception e) {
        }
        return sum;
    }

    // Largest sum of `length` distinct digits other than skipDigit.
    private static int largestSumWithout(int length, int skipDigit) {
        // Example: largestSumWithout(2, 9) skips 9 and adds 8 + 7 = 15; entries past the seventh add
        // 0.
        int sum = 0;
        int num = 0;
        int i = 0;
        try {
            for (; num < length; ++i) {
                if (skipDigit == descendingDigits[i]) {
                    continue;
                }
                sum += descendingDigits[i];
                ++num;
            }
        } catch (Exception e) {
        }
        return sum;
    }

    /**
     * Each round clears the lowest set bit, so the rounds equal the set bits; 0b1011 takes 3
     * rounds.
     */
    public static int bitCount(int x) {
        if (x == 0) {
            return 0;
        }
        int c = 0;
        while (x != 0) {
            x = x & (x - 1);
            ++c;
        }
        return c;
    }

    // bit 0 ready flag, bits 1-2 size group, bits 3-4 difficulty, bits 5-12 layout index, bits 13+ seed
    private static int packRank(int ready, int sizeGroup, int difficulty, int layout, int seed) {
        // Example: packRank(1, 2, 1, 5, 7) = 1 + 4 + 8 + 160 + 57344 = 57517; each field must fit
        // its bits to unpack unchanged.
        return ready << 0 | sizeGroup << 1 | difficulty << 3 | layout << 5 | seed << 13;
    }

    /**
     * Reverses packRank: 57517 gives ready 1, size group 2, difficulty 1, layout 5, seed 7.
     */
    private static int[] unpackRank(int rank) {
        int[] data = new int[5];
        data[0] = (rank & 0x1) >> 0;
        data[1] = (rank & 0x7) >> 1;
        data[2] = (rank & 0x1f) >> 3;
        data[3] = (rank & 0x1fff) >> 5;
        // An unsigned shift, so the seed keeps its top bits.
        data[4] = (rank & ~0) >>> 13;
        return data;
    }
}
