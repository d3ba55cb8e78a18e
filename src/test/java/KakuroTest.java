/*
 * Plays the Kakuro game through the emulator with the keys and soft commands a user would press,
 * and reads the game's private fields by reflection to check what happened. The cases share one
 * static MIDlet and run in name order, so each one starts where the one before it stopped. The
 * puzzle a_ starts is still open in b_. The menu c_ leaves behind is the one d_ chooses from. The
 * statistics f_ reads come from d_'s win. The helpers fall into three groups: reflection readers
 * (integer, bool, rows, value, text, option), waits on the MIDlet part or game state with
 * timeouts, and key-driven navigation (goTo, focus, choose). winPuzzle is package-visible so that
 * other tests can win a puzzle and have its points booked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Kakuro game played from the hub the way a user does: the MIDlet's own hub menu, game
 * menu, keys and soft commands. The cases share one MIDlet and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KakuroTest {
    /**
     * Stays null until the first enterGame starts the emulator; winPuzzle sets it from
     * Emulator.midlet instead. Every read of the game object goes through it.
     */
    private static DCCafeKakuro midlet;

    // ---- jobs 1 to 3: the game's menu, a generated puzzle, play ----

    @Test
    public void a_menuPuzzleAndPlay() throws Exception {
        // Only the first call starts the emulator; later calls just reopen the game from the hub.
        enterGame();
        Bits game = game();
        Object[] rows = rows(game, "mainMenu");
        // No saved puzzle yet: the tutorial row comes first, then the puzzles, then a new pick.
        assertEquals(-2, value(rows[0]));
        // The tutorial row's option shows the cost text "5" followed by text 56. e_tutorial checks
        // that finishing the tutorial adds exactly 5 to the profile score.
        assertEquals("5" + Resources.getText(56), option(rows[0]));
        // Puzzle rows carry their rank index as their value and start with "1. ", "2. " and so on.
        // The new-pick row (-3) follows the last of them.
        int[] ranked = (int[]) Emulator.field(game, "rankedPuzzles");
        assertTrue(ranked.length > 0 && ranked.length <= 6);
        for (int i = 0; i < ranked.length; i++) {
            assertEquals(i, value(rows[i + 1]));
            assertTrue(text(rows[i + 1]).startsWith((i + 1) + ". "));
        }
        assertEquals(-3, value(rows[ranked.length + 1]));
        Object oldMenu = Emulator.field(game, "mainMenu");
        choose(menu(game, "mainMenu"), -3);
        // Choosing -3 builds a new MenuList object, so an identity check is enough to see that the
        // menu was rebuilt.
        assertTrue(oldMenu != Emulator.field(game, "mainMenu"));

        // The biggest puzzle offered: its score is the cost its row shows, its grid a valid solved kakuro.
        Object row = newPuzzle();
        String cost = option(row), label = text(row);
        // The row's cost text is the game's score field followed by text 56, so that field holds
        // what the puzzle is worth.
        assertEquals(cost, Emulator.field(game, "score") + Resources.getText(56));
        // The grid keeps one border column on each side of the playable size. For example,
        // gridWidth 12 means the label must contain "10x10" somewhere after its first character.
        int size = game.gridWidth - 2;
        assertTrue(label, label.indexOf(size + "x" + size) > 0);
        // At least two hints are needed, because b_ spends a hint with value 1 and a hint with
        // value 2 before it runs the rest out.
        assertTrue(integer(game, "hintsLeft") >= 2);
        checkSolution(game);
        // The givens are solution digits; every other cell is empty.
        for (int x = 0; x < game.gridWidth; x++) {
            for (int y = 0; y < game.gridHeight; y++) {
                // countAnswers above 0 marks a given cell. A given must already hold its solution
                // digit; every other cell must hold 0.
                assertEquals(game.countAnswers[x][y] > 0 ? game.solutionDigit[x][y] : 0, game.placedDigit[x][y]);
            }
        }
        assertTrue(count(game.countAnswers) > 0);

        // The cursor walks over playable cells only, skipping the clue cells.
        int moved = 0;
        int[] dirs = {Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP};
        // dirs[i / 3] presses each direction three times: RIGHT for i 0 to 2, DOWN for 3 to 5,
        // LEFT for 6 to 8, UP for 9 to 11.
        for (int i = 0; i < 12; i++) {
            int x = cx(), y = cy();
            tap(arrow(dirs[i / 3]));
            // cellState 3 marks a playable cell; the cursor must land on one after every press.
            assertEquals(3, game.cellState[cx()][cy()]);
            if (x != cx() || y != cy()) {
                moved++;
            }
        }
        // A press at a grid edge may leave the cursor where it is, so the test only asks that more
        // than four of the twelve presses moved it.
        assertTrue(moved > 4);

        // Direct input (mode 1): a digit fills, the same digit clears, 0 clears.
        int[] cell = emptyCell(game);
        // emptyCell picks a cell with a playable neighbour to its right, so the run has at least
        // two cells and run[1] exists for the duplicate check below.
        goTo(cell[0], cell[1]);
        digit('7');
        assertEquals(7, game.placedDigit[cx()][cy()]);
        digit('7');
        assertEquals(0, game.placedDigit[cx()][cy()]);
        digit('4');
        digit('0');
        assertEquals(0, game.placedDigit[cx()][cy()]);
        // Holding a digit key writes a pencil mark instead.
        hold('6');
        hold('2');
        byte[] marks = game.pencilMarks[cx()][cy()];
        assertEquals(6, marks[2]);
        assertEquals(2, marks[3]);
        assertEquals(0, game.placedDigit[cx()][cy()]);

        // Live checking of the across run through the cursor: right, then wrong, then a duplicate.
        int[] head = header(game, cx(), cy());
        int[] run = runCells(game, cx(), cy());
        fillRun(game, run, cy());
        // Dividing by 100 and multiplying back keeps only the hundreds of regionSum; the low two
        // digits hold the clue sum. A value of 123, for example, reads as 100. The test expects
        // 100 once the run is correct and 200 after a wrong digit.
        assertEquals(100, game.regionSum[head[0]][cy()] / 100 * 100);
        // used collects the run's solution digits as bits, and wrong becomes the smallest digit
        // not among them. For solutions {1, 2, 4}, bits 1, 2 and 4 are set, so wrong stops at 3.
        int used = 0, wrong = 1;
        for (int i = 0; i < run.length; i++) {
            used |= 1 << game.solutionDigit[run[i]][cy()];
        }
        while ((used & 1 << wrong) != 0) {
            wrong++;
        }
        goTo(run[0], cy());
        digit('0' + wrong);
        assertEquals(200, game.regionSum[head[0]][cy()] / 100 * 100);
        // Typing run[1]'s solution digit into run[0] puts the same digit twice in the run. The
        // test then expects regionSum at both playable cells to read 1.
        digit('0' + game.solutionDigit[run[1]][cy()]);
        assertEquals(1, game.regionSum[run[0]][cy()]);
        assertEquals(1, game.regionSum[run[1]][cy()]);
    }

    // ---- jobs 4 and 5: the combination list and the hint menu ----

    @Test
    public void b_combinationListAndHints() throws Exception {
        Bits game = game();
        // The list pages both halves when a run has more combinations than a page holds.
        int rowH = ClipSet.menuFont.getHeight() + 2;
        int showRows = ((Resources.getHeight() - Resources.getBarHeight() - 3) / 2 - rowH - 6) / 12;
        int[] spot;
        // If no run of the current puzzle has more combinations than a page holds, the loop opens
        // the menu (9), quits (13) and starts the biggest puzzle again, for at most eight tries.
        for (int i = 0; (spot = manyCombos(game, showRows)) == null; i++) {
            assertTrue(i < 8);
            Emulator.command(9);
            Emulator.command(13);
            waitPart(DCCafeKakuro.PART_HUB);
            enterGame();
            newPuzzle();
        }
        goTo(spot[0], spot[1]);
        // '*' opens the combination list for the cursor cell, and lockedMenu stays true while the
        // list is up.
        tap('*');
        closePopups();
        assertTrue(bool(game, "lockedMenu"));
        // The 600 ms pauses let the key block that follows each step run out; a key pressed
        // earlier would be lost.
        Thread.sleep(600);
        // An across run pages with RIGHT and scrolls filterScrollA; a down run pages with DOWN and
        // scrolls filterScrollB. LEFT and UP then bring both back to 0.
        tap(arrow(spot[2] == 0 ? Canvas.RIGHT : Canvas.DOWN));
        Thread.sleep(600);
        assertEquals(1, integer(game, spot[2] == 0 ? "filterScrollA" : "filterScrollB"));
        tap(arrow(Canvas.LEFT));
        Thread.sleep(600);
        tap(arrow(Canvas.UP));
        Thread.sleep(600);
        assertEquals(0, integer(game, "filterScrollA"));
        assertEquals(0, integer(game, "filterScrollB"));
        Emulator.command(5);
        Thread.sleep(600);
        assertFalse(bool(game, "lockedMenu"));

        // Hint menu: each of the three hints costs one.
        int hints = integer(game, "hintsLeft");
        openHints();
        // Pause-menu values as this test uses them: 1 leaves marker 3 on a cell, 2 reveals one
        // cell as a given, 3 leaves marker 1 or 2, and 5 toggles highlights. hasMarker reads the
        // markers from regionSumDown at playable cells.
        choose(menu(game, "pauseMenu"), 1);
        assertEquals(hints - 1, integer(game, "hintsLeft"));
        assertTrue(hasMarker(game, 3));
        openHints();
        int givens = count(game.countAnswers);
        choose(menu(game, "pauseMenu"), 2);
        assertEquals(hints - 2, integer(game, "hintsLeft"));
        assertEquals(givens + 1, count(game.countAnswers));
        // The highlight toggle keeps the menu open and costs nothing.
        openHints();
        boolean highlights = ((Boolean) Emulator.field(game, "showHighlights")).booleanValue();
        choose(menu(game, "pauseMenu"), 5);
        assertTrue(bool(game, "showingHelp"));
        assertEquals(!highlights, ((Boolean) Emulator.field(game, "showHighlights")).booleanValue());
        Emulator.command(5);
        Thread.sleep(600);
        // Spends every remaining hint with value 3, closing the popup that each one opens.
        while (integer(game, "hintsLeft") > 0) {
            openHints();
            choose(menu(game, "pauseMenu"), 3);
            closePopups();
        }
        assertTrue(hasMarker(game, 1) || hasMarker(game, 2));
        // Without hints a hint only explains that none are left.
        openHints();
        givens = count(game.countAnswers);
        // With no hints left, value 2 reveals nothing and opens a popup whose first row is text
        // 42.
        choose(menu(game, "pauseMenu"), 2);
        assertEquals(givens, count(game.countAnswers));
        assertEquals(Resources.getText(42), text(rows(game, "popupMenu")[0]));
        closePopups();
    }

    // ---- job 6: the in-game menu ----

    @Test
    public void c_inGameMenu() throws Exception {
        Bits game = game();
        // Command 9 opens the in-game menu, and by then saveData is set.
        Emulator.command(9);
        assertTrue(game.menuOpen);
        assertNotNull(game.saveData);
        // Volume.
        MenuList menu = game.menu;
        focus(menu, 102);
        // One LEFT on the volume row must leave sfxVolume at 4; the RIGHT after it moves the level
        // back up.
        tap(arrow(Canvas.LEFT));
        assertEquals(4, ((Integer) staticField(Resources.class, "sfxVolume")).intValue());
        tap(arrow(Canvas.RIGHT));
        // Input mode switch: the picking mode takes 5 to pick a cell, then the digit.
        choose(menu, 16);
        assertEquals(0, Bits.inputMode);
        choose(menu, 100);
        assertFalse(game.menuOpen);
        Thread.sleep(600);
        int[] cell = emptyCell(game);
        goTo(cell[0], cell[1]);
        // In picking mode a digit on its own places nothing; '5' picks the cell first, and then
        // the digit lands.
        digit('3');
        assertEquals(0, game.placedDigit[cx()][cy()]);
        tap('5');
        digit('3');
        assertEquals(3, game.placedDigit[cx()][cy()]);
        // Switches back to direct input, which the later cases and goTo's key choice expect.
        Emulator.command(9);
        choose(game.menu, 16);
        assertEquals(1, Bits.inputMode);
        // Help topics: a topic, back to the list, back to the menu.
        choose(game.menu, 10);
        Thread.sleep(600);
        assertEquals(4, count(rows(game, "popupMenu")));
        choose(menu(game, "popupMenu"), 13);
        assertEquals(Resources.getText(36), text(rows(game, "popupMenu")[0]));
        Emulator.command(5);
        Thread.sleep(600);
        assertEquals(4, count(rows(game, "popupMenu")));
        Emulator.command(5);
        assertTrue(game.menuOpen);

        // Quit keeps the puzzle; the game's menu then offers to resume it.
        byte[][] placed = copy(game.placedDigit);
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
        // Quitting to the hub stores the GAME_SAVE record, so the game's menu then opens with the
        // resume row (-1).
        assertNotNull(Resources.loadData("GAME_SAVE"));
        enterGame();
        Object[] rows = rows(game, "mainMenu");
        assertEquals(-1, value(rows[0]));
        choose(menu(game, "mainMenu"), -1);
        waitState(4);
        closePopups();
        assertGrid(placed, game.placedDigit);

        // Give up: the solution fills in and nothing is booked.
        int points = DCCafeKakuro.profile.getScore();
        int solved = stat(0);
        Emulator.command(9);
        // Giving up (11) sets solved and fills in the solution. Neither the profile score nor stat
        // 0 changes, the save record is removed, and the tutorial row (-2) is first again.
        choose(game.menu, 11);
        waitFor(game, "solved");
        assertGrid(game.solutionDigit, game.placedDigit);
        waitState(2);
        assertEquals(points, DCCafeKakuro.profile.getScore());
        assertEquals(solved, stat(0));
        assertEquals(-2, value(rows(game, "mainMenu")[0]));
        assertNull(Resources.loadData("GAME_SAVE"));
    }

    // ---- job 7: a win ----

    @Test
    public void d_win() throws Exception {
        Bits game = game();
        // A medium puzzle, so that the statistics show its best time (f_statistics).
        Object[] rows = rows(game, "mainMenu");
        int medium = -1;
        for (int i = 0; i < rows.length && medium < 0; i++) {
            // Takes the first puzzle row whose label ends with text 54, the medium difficulty
            // f_statistics reads back.
            if (rows[i] != null && value(rows[i]) >= 0 && text(rows[i]).endsWith(Resources.getText(54))) {
                medium = value(rows[i]);
            }
        }
        choose(menu(game, "mainMenu"), medium);
        waitState(4);
        closePopups();
        int points = DCCafeKakuro.profile.getScore();
        int solved = stat(0);
        int hints = integer(game, "hintsLeft");
        int difficulty = integer(game, "difficulty");
        // stats index 0 counts all wins, 2 + difficulty counts wins per difficulty, and 5 +
        // difficulty must be above 0 after a win. For medium that is index 6, which f_statistics
        // formats as a clock.
        int solvedAtDifficulty = stat(2 + difficulty);
        fillSolution(game);
        assertTrue(bool(game, "solved"));
        assertEquals(solved + 1, stat(0));
        assertEquals(solvedAtDifficulty + 1, stat(2 + difficulty));
        assertTrue(stat(5 + difficulty) > 0);
        int score = integer(game, "score");
        // After 3.5 s winTicks must have reached 3000. Within the next 2.2 s, leftover hints start
        // turning into points.
        Thread.sleep(3500);
        assertTrue(integer(game, "winTicks") >= 3000);
        Thread.sleep(2200);
        // Leftover hints turn into points, one by one or all at once with skip.
        assertTrue(integer(game, "hintsLeft") < hints);
        // Command 14 skips the rest of the conversion and leaves hintsLeft at 0.
        Emulator.command(14);
        assertEquals(0, integer(game, "hintsLeft"));
        int bonus = integer(game, "score") - score;
        // score was read before any conversion, so bonus equals the hint count times a per-hint
        // value and divides evenly. For example, 3 hints worth 10 each give 30.
        assertEquals(0, bonus % hints);
        assertTrue(bonus > 0);
        score += bonus;
        Emulator.command(1);
        waitState(2);
        // Confirming (1) books the puzzle's score plus the bonus to the profile.
        assertEquals(points + score, DCCafeKakuro.profile.getScore());
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
    }

    // ---- job 8: the tutorial ----

    @Test
    public void e_tutorial() throws Exception {
        enterGame();
        Bits game = game();
        int points = DCCafeKakuro.profile.getScore();
        choose(menu(game, "mainMenu"), -2);
        waitState(4);
        waitFor(game, "showingMenu");
        // The first tutorial menu's first row must be text 30. Command 1 then closes that text
        // panel.
        assertEquals(Resources.getText(30), text(((Object[]) Emulator.field(((MenuList[]) Emulator.field(game, "tutorialMenus"))[0], "rows"))[0]));
        Emulator.command(1);
        Thread.sleep(600);
        // Step 0 is solved with the missing digit; steps 1 to 3 are skipped.
        tap('3');
        Thread.sleep(600);
        assertEquals(1, integer(game, "tutorialStep"));
        for (int step = 2; step <= 4; step++) {
            Emulator.command(14);
            Thread.sleep(600);
            assertEquals(step, integer(game, "tutorialStep"));
        }
        // The last step: solved in full, it books the tutorial's bonus.
        closePopups();
        // Fills every empty playable cell, and dismisses the text panel with command 1 whenever
        // showingMenu comes back between digits.
        for (int x = 0; x < game.gridWidth; x++) {
            for (int y = 0; y < game.gridHeight; y++) {
                if (game.cellState[x][y] == 3 && game.placedDigit[x][y] == 0) {
                    if (bool(game, "showingMenu")) {
                        Emulator.command(1);
                        Thread.sleep(600);
                    }
                    goTo(x, y);
                    digit('0' + game.solutionDigit[x][y]);
                }
            }
        }
        waitState(2);
        assertEquals(points + 5, DCCafeKakuro.profile.getScore());
        // Leaving from the text panel books nothing.
        choose(menu(game, "mainMenu"), -2);
        waitFor(game, "showingMenu");
        Emulator.command(5);
        waitState(2);
        assertEquals(points + 5, DCCafeKakuro.profile.getScore());
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
    }

    // ---- job 9: the statistics pages ----

    @Test
    public void f_statistics() throws Exception {
        Bits game = game();
        // Setting nextScreen moves the hub to screen 85, where widget value 516 opens the
        // statistics part; the game's state is then 5.
        midlet.hub.nextScreen = 85;
        Emulator.waitForScreen(85);
        choose(Emulator.widget(85), 516);
        waitPart(DCCafeKakuro.PART_STATISTICS);
        assertEquals(5, game.state);
        MenuList[] pages = (MenuList[]) Emulator.field(game, "resultMenus");
        // The summary shows the count and the medium best time of the puzzles won before.
        String summary = text(((Object[]) Emulator.field(pages[2], "rows"))[0]);
        assertTrue(stat(0) > 0 && stat(6) >= 1000);
        assertTrue(summary, summary.startsWith(Resources.getText(64) + " " + stat(0) + "\\n"));
        // formatClock is a private static method, called by reflection to build the expected text
        // for the medium time in stat 6.
        java.lang.reflect.Method formatClock = Bits.class.getDeclaredMethod("formatClock", new Class[]{int.class});
        formatClock.setAccessible(true);
        String clock = (String) formatClock.invoke(null, new Object[]{new Integer(stat(6))});
        assertTrue(summary, summary.indexOf("\\n" + Resources.getText(54) + " " + clock) > 0);
        // Each command 12 moves GameBase.selectedIndex one page on. Command 10 goes back to the
        // hub with the game in state 2.
        Emulator.command(12);
        assertEquals(1, GameBase.selectedIndex);
        Emulator.command(12);
        assertEquals(2, GameBase.selectedIndex);
        Emulator.command(10);
        waitPart(DCCafeKakuro.PART_HUB);
        assertEquals(2, game.state);
        Emulator.waitForScreen(85);
        // Restores screen 74, where enterGame looks for the Kakuro entry.
        midlet.hub.nextScreen = 74;
    }

    // ---- job 10: a restart keeps the saved puzzle, the settings, the statistics and the pool ----

    @Test
    public void g_restart() throws Exception {
        enterGame();
        Bits game = game();
        // Resumes nothing: it starts the first ranked puzzle, places one correct digit and
        // switches inputMode from 1 to 0. A restart must therefore bring back both the grid and
        // mode 0.
        choose(menu(game, "mainMenu"), 0);
        waitState(4);
        closePopups();
        int[] cell = emptyCell(game);
        goTo(cell[0], cell[1]);
        digit('0' + game.solutionDigit[cx()][cy()]);
        Emulator.command(9);
        choose(game.menu, 16);
        byte[][] placed = copy(game.placedDigit);
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
        int solved = stat(0);
        // The PUZZLE_POOL record holds an int count followed by that many int entries.
        java.io.DataInputStream record = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(Resources.loadData("PUZZLE_POOL")));
        int[] pool = new int[record.readInt()];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = record.readInt();
        }

        // A new game object reads everything back from the records.
        game.reset_all();
        Bits.inputMode = 1;
        ((Vector) staticField(Bits.class, "puzzlePool")).removeAllElements();
        java.lang.reflect.Field instance = GameBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        enterGame();
        assertTrue(game != game());
        game = game();
        assertEquals(0, Bits.inputMode);
        assertEquals(solved, stat(0));
        // The loading steps go on preparing the entries not ready yet (a new seed each try).
        Vector loaded = (Vector) staticField(Bits.class, "puzzlePool");
        assertEquals(pool.length, loaded.size());
        for (int i = 0; i < pool.length; i++) {
            int entry = ((Integer) loaded.elementAt(i)).intValue();
            // Bits 1 to 12 (mask 0x1ffe) must come back unchanged. An entry saved with bit 0 set
            // must come back whole, while one without it may differ above bit 12.
            assertEquals(pool[i] & 0x1ffe, entry & 0x1ffe);
            assertTrue((pool[i] & 1) == 0 || entry == pool[i]);
        }
        choose(menu(game, "mainMenu"), -1);
        waitState(4);
        assertGrid(placed, game.placedDigit);
        Emulator.command(9);
        // Switches back to direct input before quitting, leaving inputMode at 1 for the next case.
        choose(game.menu, 16);
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
    }

    // ---- the puzzle rows when a difficulty has fewer than two ready puzzles ----

    @Test
    public void h_menuWithTooFewPuzzlesOfADifficulty() throws Exception {
        enterGame();
        Bits game = game();
        // Swaps in five hand-made entries and keeps a copy of the real pool, which is put back at
        // the end of the case.
        Vector pool = (Vector) staticField(Bits.class, "puzzlePool");
        Vector kept = (Vector) pool.clone();
        pool.removeAllElements();
        // One easy, two medium and two hard puzzles of size group 0 (packed: ready, size,
        // difficulty, layout, seed).
        int[] difficulties = {0, 1, 1, 2, 2};
        for (int i = 0; i < difficulties.length; i++) {
            // Packs each entry as bit 0 ready, difficulty shifted by 3 and index shifted by 5. For
            // example, i = 3 with difficulty 2 gives 1 | 16 | 96 = 113.
            pool.addElement(new Integer(1 | difficulties[i] << 3 | i << 5));
        }
        choose(menu(game, "mainMenu"), -3);
        Object[] rows = rows(game, "mainMenu");
        // A saved puzzle adds the resume row on top and pushes every other row down by one.
        int top = game.hasSaveData() ? 1 : 0;
        assertEquals(4, ((int[]) Emulator.field(game, "rankedPuzzles")).length);
        assertEquals(-2, value(rows[top]));
        // The lone easy puzzle is not offered; the four ranked rows are two medium (text 54) and
        // then two hard (text 55).
        for (int i = 1; i <= 4; i++) {
            String diff = Resources.getText(i <= 2 ? 54 : 55);
            assertTrue(text(rows[top + i]), text(rows[top + i]).endsWith(diff));
        }
        assertEquals(-3, value(rows[top + 5]));
        pool.removeAllElements();
        pool.addAll(kept);
        // Rebuilds the menu from the restored pool before leaving, so later cases see the real
        // puzzles.
        choose(menu(game, "mainMenu"), -3);
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
    }

    // ---- helpers ----

    /** From the hub's main menu into the game's menu by the Kakuro entry. */
    private static void enterGame() {
        // On the first call, the emulator starts and the screen 41 that opens first is dismissed
        // with command 13. Every call then picks entry 508 on hub screen 74 and waits for the game
        // menu (state 2).
        if (midlet == null) {
            midlet = Emulator.start();
            Emulator.waitForScreen(41);
            Emulator.command(13);
        }
        Emulator.waitForScreen(74);
        choose(Emulator.widget(74), 508);
        waitPart(DCCafeKakuro.PART_GAME);
        waitState(2);
    }

    /**
     * Starts the biggest puzzle the game's menu offers and gives its row.
     */
    private static Object newPuzzle() throws InterruptedException {
        // Keeps the first puzzle row with the largest size, parsed from the label "1. 10x10 Easy"
        // between index 3 and the 'x'. The strict comparison keeps the earlier of two rows of
        // equal size.
        Object[] rows = rows(game(), "mainMenu");
        Object best = null;
        for (int i = 0, size = 0; i < rows.length; i++) {
            // Rows read "1. 10x10 Easy".
            if (rows[i] != null && value(rows[i]) >= 0
                    && Integer.parseInt(text(rows[i]).substring(3, text(rows[i]).indexOf('x'))) > size) {
                best = rows[i];
                size = Integer.parseInt(text(best).substring(3, text(best).indexOf('x')));
            }
        }
        choose(menu(game(), "mainMenu"), value(best));
        // State 4 is play, which waitState also requires to have no menu open.
        waitState(4);
        closePopups();
        return best;
    }

    /**
     * Fills every empty cell with its solution digit.
     */
    private static void fillSolution(Bits game) throws InterruptedException {
        // Visits the empty playable cells column by column, so goTo starts each move from the cell
        // filled before.
        for (int x = 0; x < game.gridWidth; x++) {
            for (int y = 0; y < game.gridHeight; y++) {
                if (game.cellState[x][y] == 3 && game.placedDigit[x][y] == 0) {
                    goTo(x, y);
                    digit('0' + game.solutionDigit[x][y]);
                }
            }
        }
    }

    /**
     * With the game just started from the hub: wins the first puzzle of its menu, so that the
     * MIDlet books its points, and goes back to the hub.
     */
    static void winPuzzle() throws InterruptedException {
        // Takes the MIDlet from the emulator, because other tests reach this method without having
        // called enterGame.
        midlet = Emulator.midlet;
        waitPart(DCCafeKakuro.PART_GAME);
        waitState(2);
        choose(menu(game(), "mainMenu"), 0);
        waitState(4);
        closePopups();
        fillSolution(game());
        // Waits out the win sequence (d_win needs about 5.7 s as well), then skips the hint
        // conversion (14), confirms (1) and quits (13).
        Thread.sleep(5700);
        Emulator.command(14);
        Emulator.command(1);
        waitState(2);
        Emulator.command(13);
        waitPart(DCCafeKakuro.PART_HUB);
    }

    private static Bits game() {
        return (Bits) midlet.game;
    }

    /**
     * stats is a static int array on Bits, read by reflection on each call.
     */
    private static int stat(int i) {
        return ((int[]) staticField(Bits.class, "stats"))[i];
    }

    /**
     * Fails if the part has not changed within 20 s, then lets the emulator settle before the next
     * key.
     */
    private static void waitPart(final int part) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.part == part;
            }
        }, 20000);
        Emulator.settle();
    }

    /**
     * Requires the menu to be closed as well as the state to match, with a 30 s limit.
     */
    private static void waitState(final int state) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.game.state == state && !midlet.game.menuOpen;
            }
        }, 30000);
        Emulator.settle();
    }

    /**
     * Unlike the other waits, this one does not settle afterwards.
     */
    private static void waitFor(final Object owner, final String flag) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return bool(owner, flag);
            }
        }, 20000);
    }

    /** Closes the first-time help popups (OK), waiting out the key block each close sets. */
    private static void closePopups() throws InterruptedException {
        // Presses OK (1) while popupMenu is set, pausing 500 ms after each press for the key
        // block.
        Thread.sleep(150);
        while (Emulator.field(game(), "popupMenu") != null) {
            Emulator.command(1);
            Thread.sleep(500);
        }
    }

    private static void openHints() throws InterruptedException {
        // Command 27 opens the hint menu, which must leave showingHelp set once popups are closed.
        Emulator.command(27);
        closePopups();
        assertTrue(bool(game(), "showingHelp"));
    }

    private static int arrow(int gameAction) {
        // Maps a Canvas game action to the key code the canvas reports for it.
        return BaseCanvas.instance.getKeyCode(gameAction);
    }

    private static void tap(int key) throws InterruptedException {
        // Queues a press (0) and then a release (1) of the key; the 120 ms pause gives the canvas
        // time to handle them.
        BaseCanvas.instance.queue(0, key);
        BaseCanvas.instance.queue(1, key);
        Thread.sleep(120);
    }

    private static void digit(int key) throws InterruptedException {
        tap(key);
        closePopups();
    }

    private static void hold(int key) throws InterruptedException {
        // Keeps the key down for a second before the usual press and release, which the game takes
        // as a long press.
        BaseCanvas.instance.queue(0, key);
        Thread.sleep(1000);
        tap(key);
    }

    private static int cx() {
        return integer(game(), "cursorX");
    }

    private static int cy() {
        return integer(game(), "cursorY");
    }

    /** Moves the cursor by keys along a path over the cells it can reach (steps skip clues). */
    private static void goTo(int tx, int ty) throws InterruptedException {
        // Breadth-first search over cells indexed x * h + y, where from[] holds each cell's
        // predecessor. A step slides across non-playable cells to the next playable one, the way a
        // key press moves the cursor. The target must be reachable from the cursor.
        Bits b = game();
        int w = b.gridWidth, h = b.gridHeight, start = cx() * h + cy(), head = 0, tail = 0;
        int[] from = new int[w * h], queue = new int[w * h];
        java.util.Arrays.fill(from, -1);
        from[start] = start;
        queue[tail++] = start;
        while (head < tail) {
            int c = queue[head++];
            for (int d = 0; d < 4; d++) {
                // d 0 and 1 give dx = 1 and -1; d 2 and 3 give dy = 5 - 4 = 1 and 5 - 6 = -1.
                int dx = d < 2 ? 1 - 2 * d : 0, dy = d < 2 ? 0 : 5 - 2 * d, x = c / h + dx, y = c % h + dy;
                while (x >= 0 && y >= 0 && x < w && y < h && b.cellState[x][y] != 3) {
                    x += dx;
                    y += dy;
                }
                if (x >= 0 && y >= 0 && x < w && y < h && from[x * h + y] < 0) {
                    from[x * h + y] = c;
                    queue[tail++] = x * h + y;
                }
            }
        }
        Vector path = new Vector();
        // Walks back from the target through from[] and inserts each cell at the front, so the
        // path runs from the cursor outwards.
        for (int c = tx * h + ty; c != start; c = from[c]) {
            path.insertElementAt(new Integer(c), 0);
        }
        for (int i = 0; i < path.size(); i++) {
            int c = ((Integer) path.elementAt(i)).intValue();
            // A path step changes only x or only y, so comparing the column first picks the one
            // direction that was taken.
            int action = c / h > cx() ? Canvas.RIGHT : c / h < cx() ? Canvas.LEFT : c % h > cy() ? Canvas.DOWN : Canvas.UP;
            // The picking mode moves on 2, 4, 6 and 8; direct input on the arrows.
            tap(Bits.inputMode == 0 ? " 24  68".charAt(action) : arrow(action));
        }
        assertEquals(tx * h + ty, cx() * h + cy());
    }

    /** An empty cell opening an across run. */
    private static int[] emptyCell(Bits b) {
        // Starting at 1 keeps the x - 1 read inside the grid.
        for (int y = 1; y < b.gridHeight; y++) {
            for (int x = 1; x < b.gridWidth; x++) {
                if (b.cellState[x][y] == 3 && b.placedDigit[x][y] == 0 && b.cellState[x + 1][y] == 3
                        && b.cellState[x - 1][y] != 3) {
                    return new int[]{x, y};
                }
            }
        }
        throw new AssertionError("no empty cell");
    }

    private static int[] header(Bits b, int x, int y) {
        while (b.cellState[x][y] == 3) {
            x--;
        }
        return new int[]{x, y};
    }

    private static int[] runCells(Bits b, int x, int y) {
        // The run starts one cell right of its clue and goes on while cells stay playable.
        int start = header(b, x, y)[0] + 1, end = start;
        while (b.cellState[end][y] == 3) {
            end++;
        }
        int[] run = new int[end - start];
        for (int i = 0; i < run.length; i++) {
            run[i] = start + i;
        }
        return run;
    }

    private static void fillRun(Bits b, int[] run, int y) throws InterruptedException {
        for (int i = 0; i < run.length; i++) {
            // Skips givens and cells that already hold their solution digit, so the clue reaches
            // 100 without extra key presses.
            if (b.countAnswers[run[i]][y] == 0 && b.placedDigit[run[i]][y] != b.solutionDigit[run[i]][y]) {
                goTo(run[i], y);
                digit('0' + b.solutionDigit[run[i]][y]);
            }
        }
    }

    /** A cell whose across ([2] = 0) or down ([2] = 1) run has more combinations than a page. */
    private static int[] manyCombos(Bits b, int showRows) {
        for (int x = 0; x < b.gridWidth; x++) {
            for (int y = 0; y < b.gridHeight; y++) {
                if (b.cellState[x][y] == 3) {
                    int hy = y;
                    // hy walks up to the clue cell of the down run; the across clue comes from
                    // header.
                    while (b.cellState[x][hy] == 3) {
                        hy--;
                    }
                    for (int d = 0; d < 2; d++) {
                        int sum = d == 0 ? b.regionSum[header(b, x, y)[0]][y] : b.regionSumDown[x][hy];
                        int len = d == 0 ? b.regionLengthX(x, y) : b.regionLengthY(x, y);
                        // candidateTable is indexed by run length and clue sum (regionSum modulo
                        // 100), and each entry lists that run's combinations.
                        if (Bits.candidateTable[len][sum % 100].length > showRows) {
                            return new int[]{x, y, d};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Every run of the solution holds distinct digits adding up to its clue. */
    private static void checkSolution(Bits b) {
        int runs = 0;
        for (int x = 0; x < b.gridWidth; x++) {
            for (int y = 0; y < b.gridHeight; y++) {
                // From each non-playable cell, d 0 scans right and d 1 scans down over playable
                // cells. mask catches a repeated digit, and only a scan that found cells counts as
                // a run.
                for (int d = 0; d < 2 && b.cellState[x][y] != 3; d++) {
                    int sum = 0, mask = 0, cx = x + 1 - d, cy = y + d;
                    for (; cx < b.gridWidth && cy < b.gridHeight && b.cellState[cx][cy] == 3; cx += 1 - d, cy += d) {
                        int digit = b.solutionDigit[cx][cy];
                        assertTrue(digit >= 1 && digit <= 9 && (mask & 1 << digit) == 0);
                        mask |= 1 << digit;
                        sum += digit;
                    }
                    if (mask != 0) {
                        runs++;
                        // The clue's low two digits must equal the run's sum; the hundreds hold
                        // live-check state.
                        assertEquals(sum, (d == 0 ? b.regionSum : b.regionSumDown)[x][y] % 100);
                    }
                }
            }
        }
        assertTrue(runs > 4);
    }

    private static boolean hasMarker(Bits b, int marker) {
        for (int x = 0; x < b.gridWidth; x++) {
            for (int y = 0; y < b.gridHeight; y++) {
                // Marker codes are read from regionSumDown at playable cells, where no down clue
                // is kept.
                if (b.cellState[x][y] == 3 && b.regionSumDown[x][y] == marker) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(byte[][] cells) {
        int n = 0;
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[x].length; y++) {
                // Counts cells above 0, which for countAnswers is the number of givens.
                n += cells[x][y] > 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static int count(Object[] rows) {
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            n += rows[i] != null ? 1 : 0;
        }
        return n;
    }

    private static byte[][] copy(byte[][] cells) {
        byte[][] out = new byte[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            // Clones each column so later play does not change the copy.
            out[i] = (byte[]) cells[i].clone();
        }
        return out;
    }

    private static void assertGrid(byte[][] expected, byte[][] actual) {
        for (int x = 0; x < expected.length; x++) {
            // Loops over the expected grid's columns and compares each whole column with
            // Arrays.equals.
            assertTrue(java.util.Arrays.equals(expected[x], actual[x]));
        }
    }

    private static int integer(Object owner, String name) {
        return ((Integer) Emulator.field(owner, name)).intValue();
    }

    private static boolean bool(Object owner, String name) {
        return ((Boolean) Emulator.field(owner, name)).booleanValue();
    }

    private static MenuList menu(Object owner, String name) {
        return (MenuList) Emulator.field(owner, name);
    }

    private static Object[] rows(Object owner, String name) {
        return (Object[]) Emulator.field(menu(owner, name), "rows");
    }

    private static Object staticField(Class owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int value(Object row) {
        return ((Integer) Emulator.field(row, "value")).intValue();
    }

    private static String text(Object row) {
        return (String) Emulator.field(row, "text");
    }

    private static String option(Object row) {
        // The shown option is options[option], the text currently picked in that row.
        return ((String[]) Emulator.field(row, "options"))[integer(row, "option")];
    }

    /** Moves the focus with the down key to the row reporting v. */
    private static void focus(MenuList m, int v) {
        Object[] rows = (Object[]) Emulator.field(m, "rows");
        // Presses '8' until the focused row reports v, at most 40 times, then asserts that it got
        // there.
        for (int i = 0; i < 40 && value(rows[m.selected]) != v; i++) {
            Emulator.key('8');
        }
        assertEquals(v, value(rows[m.selected]));
    }

    private static void choose(MenuList m, int v) {
        focus(m, v);
        // '5' selects the focused row.
        Emulator.key('5');
    }
}
