/*
 * Runs the game's screen state machine and draws its shared frames and charts, with the concrete
 * game supplied by the subclass created in getInstance. The state field moves through 1 and 3
 * (item and slot selection), 2 (main menu), 4 (play) and 5 (a paged overlay). confirm and cancel
 * only store a pending action, and the next update call applies it and returns a code telling the
 * caller which transition happened. An in-game menu, when open, takes update, paint and key input
 * ahead of every state. Abstract hooks supply counts, per-state updates, painting and key
 * handling, while drawFrame, drawPieChart and drawBarChart are shared drawing helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBase {
  /**
   * One color per pie slice, indexed by slice position, so a pie chart can colour at most eight
   * values.
   */
  public static int[] pieColors =
      { 15773712, 5607491, 14183187, 14406684, 6990282, 11354692, 8816652,
       7234229 };

  /**
   * Screen state: 1 item selection, 2 main menu, 3 slot selection, 4 play, 5 overlay; the
   * constructor and restart both start at 1.
   */
  public int state;
  /**
   * A null array means nothing was stored, which is how hasSaveData and the two stream openers
   * decide.
   */
  public byte[] saveData = Resources.loadData("GAME_SAVE");
  public byte[] settingsData = Resources.loadData("GAME_SETS");

  /**
   * 0 means none, 1 is set by confirm and 2 by cancel; update reads it in states 2 and 4 and
   * resets it to 0.
   */
  private int pendingAction;
  /**
   * Two separate running totals filled by addAmount and drained by takeAccumulated.
   */
  private int pendingAmountFirst, pendingAmountSecond;
  public MenuList menu;
  public boolean menuOpen;
  private boolean exitRequested;

  public static Random random = new Random();
  public static int unsetValue = -1000;

  private static Sprite[] frameTiles, frameTilesSmall;

  /**
   * Current overlay page, shared with paintOverlay and the page hooks; kept within getCount by the
   * modulo in handleKeyPress.
   */
  public static int selectedIndex;
  /**
   * Grows by dt on each overlay update and picks which pie slice is highlighted.
   */
  private static int animationTick;
  /**
   * State to go back to when the overlay closes; it is only recorded when enterState is called
   * with save set.
   */
  private static int previousState;
  private static Sprite leftLabel, rightLabel;
  private static String placeholderText;

  private static GameBase instance;

  /**
   * Creates the singleton lazily on first call, so static helpers that read instance, such as
   * getInstanceCount, need this to have run first.
   */
  public static GameBase getInstance() {
    if (instance == null)
      instance = new Bits();
    return instance;
  }

  public GameBase() {
    state = 1;
    initPlaceholder();
  }

  /**
   * The game save is written only while DCCafeKakuro.hasSavedGame is false, but the settings are
   * always written.
   */
  public final void save() {
    if (!DCCafeKakuro.hasSavedGame)
      Resources.saveData("GAME_SAVE", saveData);
    Resources.saveData("GAME_SETS", settingsData);
  }

  /**
   * In states 1 and 3 the count comes from the subclass; every other state reports no items.
   */
  public final int getItemCount() {
    if (state == 3)
      return countSlots();
    else if (state == 1)
      return countItems();
    return 0;
  }

  /**
   * Picking the last item ends the selection step: in state 1 it moves on to the main menu (2), in
   * state 3 it moves on to play (4).
   */
  public final void onSelect(int p) {
    if (state == 1) {
      onFirstSelect(p);
      if (p == getItemCount() - 1)
        state = 2;
    } else if (state == 3) {
      onSecondSelect(p);
      if (p == getItemCount() - 1)
        state = 4;
    }
  }

  /**
   * Returns 0 when nothing changed, or a code for a transition: 1 confirm in main menu, 2 cancel
   * into slot selection, 3 confirm from play back to item selection, 4 cancel from play to main
   * menu, 5 overlay closed.
   */
  public final int update(int dt) {
    BaseCanvas.resetInput();

    // While the menu is open, it receives all updates and the current state's own update is
    // skipped.
    if (menuOpen) {
      int[] input;
      if ((input = menu.update(dt)) != null) {
        // Item id 100 is the item added in initMenu, so choosing it closes the menu.
        if (input[1] == 100) {
          setMenuOpen(false);
        } else if (input[1] == 102) {
          Resources.setMusic(menu.getSelection(4));
          Resources.setSfx(menu.getSelection(4));

          Resources.playSound(0x10017, 1);
        } else if (input[1] == 1 ||
                   (input[0] == 0 && input[1] == 13)) {
          // Closing the menu this way also forces the main menu state, whatever state was current.
          menuOpen = false;
          state = 2;
          return 1;
        } else
          applyScores(input);
      }
    } else if (state == 2) {
      // Confirming in the main menu keeps state 2 and only reports code 1 to the caller.
      if (pendingAction == 1) {
        pendingAction = 0;
        state = 2;
        return 1;
      } else if (pendingAction == 2) {
        pendingAction = 0;
        state = 3;
        return 2;
      } else
        updateMainMenu(dt);
    } else if (state == 4) {
      if (pendingAction == 1) {
        pendingAction = 0;
        state = 1;
        return 3;
      } else if (pendingAction == 2) {
        pendingAction = 0;
        state = 2;
        return 4;
      } else
        updatePlay(dt);
    } else if (state == 5) {
      // exitRequested is set by the back key in handleKeyPress and used up here, so the overlay
      // closes on the next update, not during key handling.
      if (exitRequested) {
        exitRequested = false;
        state = previousState;
        return 5;
      } else {
        updateOverlay(dt);
      }
    }
    return 0;
  }

  public final void paint(Graphics g) {
    if (menuOpen) {
      paintBackground(g);

      // Centres the menu area of ClipSet size on the screen; >> 1 halves the spare width and
      // height.
      int x = (Resources.getWidth() - ClipSet.screenWidth) >> 1, y = (Resources.getHeight() - ClipSet.screenHeight) >> 1;

      g.setColor(0xb2b74e);
      MenuList.fillGradient(g, x, y, ClipSet.screenWidth, ClipSet.screenHeight,
          0x9ea876, 0xc0c233, 4);
      drawFrame(g, x, y, ClipSet.screenWidth, ClipSet.screenHeight, 0);
      menu.paint(g, x, y);
    } else {
      if (state == 2)
        paintMainMenu(g);
      else if (state == 4)
        paintPlay(g);
      else if (state == 5)
        paintOverlay(g, selectedIndex);
    }
  }

  public final void handleKeyPress(int type, int keyCode) {
    int key = Resources.getKeyCode(keyCode);

    // A press of the '5' key, or a phase 0 event of type 3, counts as next; a phase 2 event of
    // type 3 counts as back.
    boolean next = (type == 0 && key == '5'), back = false;

    if (type == 3) {
      int phase = Resources.getKeyPhase(keyCode);
      next |= (phase == 0);
      back |= (phase == 2);
    }

    if (menuOpen)
      menu.handleKey(keyCode, type);
    else if (state == 2)
      handleStateTwo(type, keyCode);
    else if (state == 4)
      handleStateFour(type, keyCode);
    else if (state == 5) {
      // Next moves through the overlay pages in a loop, e.g. with 3 pages, index 2 goes to 0;
      // passing false keeps the saved previousState.
      if (next && getCount() > 0) {
        selectedIndex++;
        selectedIndex %= getCount();
        enterState(selectedIndex, false);
      } else if (back) {
        exitRequested = true;
      } else
        handlePageKey(selectedIndex, type, keyCode);
    }
  }

  /**
   * Returns the chosen total and clears it, so each amount added is handed out just once.
   */
  public final int takeAccumulated(boolean first) {
    int value;

    if (first) {
      value = pendingAmountFirst;
      pendingAmountFirst = 0;
    } else {
      value = pendingAmountSecond;
      pendingAmountSecond = 0;
    }
    return value;
  }

  /**
   * The argument is ignored; the result comes from the singleton, so getInstance must have been
   * called before.
   */
  public static int getInstanceCount(int unused) {
    return instance.getMaxValue();
  }

  public static int nextRandom() {
    // Masking keeps the low 28 bits, so the result is never negative and lies in 0 to 2^28-1.
    return random.nextInt() & ((1 << 28) - 1);
  }

  /**
   * Loads both tile sets only once; drawFrame and getButtonWidth read these arrays and need this
   * to have run first.
   */
  public static void loadFrameImages() {
    if (frameTiles == null) {
      frameTiles = new Sprite[10];
      frameTilesSmall = new Sprite[8];

      frameTiles[0] = new Sprite(Sprite.loadImage(65572), false);
      frameTiles[1] = new Sprite(Sprite.loadImage(65574), false);
      frameTiles[2] = new Sprite(Sprite.loadImage(65576), false);
      frameTiles[3] = new Sprite(Sprite.loadImage(65578), false);
      frameTiles[4] = new Sprite(Sprite.loadImage(65580), false);
      frameTiles[5] = new Sprite(Sprite.loadImage(65582), false);
      frameTiles[6] = new Sprite(Sprite.loadImage(65584), false);
      frameTiles[7] = new Sprite(Sprite.loadImage(65586), false);
      frameTiles[8] = new Sprite(Sprite.loadImage(65588), false);
      frameTiles[9] = new Sprite(Sprite.loadImage(65590), false);
      frameTilesSmall[0] = new Sprite(Sprite.loadImage(65592), false);
      frameTilesSmall[1] = new Sprite(Sprite.loadImage(65594), false);
      frameTilesSmall[2] = new Sprite(Sprite.loadImage(65596), false);
      frameTilesSmall[3] = new Sprite(Sprite.loadImage(65598), false);
      frameTilesSmall[4] = new Sprite(Sprite.loadImage(65600), false);
      frameTilesSmall[5] = new Sprite(Sprite.loadImage(65602), false);
      frameTilesSmall[6] = new Sprite(Sprite.loadImage(65604),
          false);
      frameTilesSmall[7] = new Sprite(Sprite.loadImage(65606),
          false);
    }
  }

  /**
   * Draws a border outside the given rectangle; type 0 uses the eight small tiles, any other type
   * the ten large ones, and type bits 4 and 8 add an extra tile (index 9 or 8) that only the large
   * set has.
   */
  public static void drawFrame(Graphics g, int x, int y, int width,
      int height, int type) {
    Sprite[] frame = (type != 0) ? frameTiles : frameTilesSmall;

    // The border starts one side tile width to the left and one top tile height above the
    // rectangle; e.g. x 10 with a 4 pixel side tile gives tx1 6 and an outer width of width plus
    // 8.
    int tx1 = x - frame[0].getWidth();
    int ty1 = y - frame[2].getHeight();

    int w = width + (frame[0].getWidth() << 1);
    int h = height + (frame[2].getHeight() << 1);

    frame[6].paint(g, tx1, ty1);
    frame[7].paint(g, tx1 + w, ty1);
    frame[4].paint(g, tx1, ty1 + h);
    frame[5].paint(g, tx1 + w, ty1 + h);

    int tx = tx1 + frame[6].getWidth();
    int tx2 = tx1 + w - frame[7].getWidth();
    // Edge tiles are repeated in whole steps, so the clip cuts off the last one where it would
    // reach past the corners.
    g.setClip(tx, ty1, tx2 - tx, h);

    for (int cx = tx; cx < tx2; cx += frame[2].getWidth()) {
      frame[2].paint(g, cx, ty1);
      frame[3].paint(g, cx, ty1 + h);
    }

    int ty = ty1 + frame[6].getHeight();
    int ty2 = ty1 + h - frame[4].getHeight();
    g.setClip(tx1, ty, w, ty2 - ty);

    for (; ty < ty2; ty += frame[1].getHeight()) {
      frame[1].paint(g, tx1, ty);
      frame[0].paint(g, tx1 + w, ty);
    }
    // Puts the clip back to the full screen so drawing after this call is not cut to the last edge
    // strip.
    g.setClip(0, 0, Resources.getWidth(), Resources.getHeight());

    // Bit 4 takes precedence over bit 8; the extra tile sits on the bottom edge 20 pixels in from
    // the left or right corner.
    if ((type & 4) == 4) {
      frame[9].paint(g, tx + 20 + 0, ty1 + h);
    } else if ((type & 8) == 8) {
      frame[8].paint(g, tx2 - 20 - 0, ty1 + h);
    }
  }

  public final boolean hasSaveData() {
    if (saveData != null)
      return true;
    else
      return false;
  }

  public final DataInputStream openSaveStream() {
    if (saveData != null)
      return new DataInputStream(new ByteArrayInputStream(saveData));
    else
      return null;
  }

  public final DataInputStream openSettingsStream() {
    if (settingsData != null)
      return new DataInputStream(new ByteArrayInputStream(settingsData));
    else
      return null;
  }

  /**
   * The action runs at the next update, not now.
   */
  public final void confirm() {
    pendingAction = 1;
  }

  public final void cancel() {
    pendingAction = 2;
  }

  public static boolean canContinue() {
    return DCCafeKakuro.account.isReady();
  }

  /**
   * Amounts pile up until takeAccumulated reads and clears the chosen total.
   */
  public final void addAmount(int amount, boolean first) {
    if (first)
      pendingAmountFirst += amount;
    else
      pendingAmountSecond += amount;
  }

  /**
   * The open flag only changes in play state; closing also clears queued events and queues event
   * 9, the same event playClick sends.
   */
  public void setMenuOpen(boolean open) {
    if (state == 4) {
      menuOpen = open;

      if (menuOpen) {
        menu.show();
      } else {
        Resources.clearEvents();
        Resources.queueEvent(9, 0);
      }
    }

    // Sounds resume whenever open is true, even if the state was not 4 and the menu stayed closed.
    if (open)
      Resources.resumeSounds();
  }

  public abstract void applyScores(int[] ids);

  public abstract int countSlots();

  public abstract int countItems();

  public abstract void onSecondSelect(int p);

  public abstract void onFirstSelect(int p);

  public abstract int updateMainMenu(int dt);

  public abstract int updatePlay(int dt);

  public abstract void paintPlay(Graphics g);

  public abstract void paintMainMenu(Graphics g);

  public abstract void handleStateFour(int type, int keyCode);

  public abstract void handleStateTwo(int type, int keyCode);

  public abstract void reset();

  public abstract void attachMenu(MenuList menu, int type);

  public abstract void detachMenu(MenuList menu, int type);

  public abstract void setScores(int[] ids);

  public void paintBackground(Graphics g) {
    MenuList.fillGradient(g, 0, 0, Resources.getWidth(), Resources.getHeight(), 0xb57126, 0x974407, 4);
  }

  public static void playClick() {
    Resources.queueEvent(9, 0);
  }

  /**
   * Builds the in-game menu: a title, a close item with id 100, subclass items added through
   * attachMenu, commands and a volume choice, then a layout sized to the ClipSet area.
   */
  public void initMenu() {
    menu = new MenuList();
    menu.setup(0, 20, 0);

    menu.setTitle(Resources.getText(121), (Image) null, 1);
    menu.setItem(0, 0, Resources.getText(111), (Image[]) null,
        100);

    attachMenu(menu, 0x7);

    menu.setCommand(0, 0);
    menu.setCommand(13, 1);

    ClipSet.addVolumeChoice(menu);

    menu.layout(ClipSet.screenWidth, ClipSet.screenHeight);
  }

  public abstract int takeTrophy();

  public abstract int getMaxValue();

  public final boolean isAwaitingInput() {
    if (state == 2)
      return true;
    else
      return false;
  }

  public abstract int getCount();

  public abstract void paintOverlay(Graphics g, int index);

  public abstract void updatePage(int page, int dt);

  public abstract void handlePageKey(int page, int type, int keyCode);

  /**
   * Switches to the overlay at the given page; only a call with save set records the state to
   * return to and loads the two chart axis labels once.
   */
  public void enterState(int index, boolean save) {
    if (save) {
      previousState = state;

      if (leftLabel == null)
        leftLabel = new Sprite(Sprite.loadImage(65618), false);
      if (rightLabel == null)
        rightLabel = new Sprite(Sprite.loadImage(65620), false);
    }

    state = 5;
    selectedIndex = index;

    Resources.clearEvents();
    Resources.queueEvent(10, 0);

    // Event 12 is only queued when there is more than one page to move through.
    if (getCount() > 1)
      Resources.queueEvent(12, 0);
  }

  /**
   * Draws a pie of values with a legend for the highlighted slice; labels must line up with
   * values, and any exception is swallowed, so a bad input just leaves the drawing unfinished.
   */
  public final void drawPieChart(Graphics g, int x, int y, int w,
      int h, int[] values, String[] labels) {
    try {
      // The diameter is the smaller of w and h less 10, minus 20, rounded up to even; e.g. w 100,
      // h 90 gives min(100, 80) less 20, which is 60.
      int size = (w < (h -= 10)) ? w : h;
      size -= 20;
      size += size % 2;
      if (size < 0)
        return;

      int cx = x + (w >> 1);
      int cy = y + (h >> 1);

      int total = 0;

      for (int i = 0; i < values.length; i++)
        total += values[i];

      // Slice angles use total times 100 as divisor, so a total of zero or less shows the
      // placeholder text instead.
      int count = total * 100;

      if (values == null || values.length <= 0 || count <= 0) {
        h += 10;

        g.setColor(0);
        ClipSet.menuFont.draw(g, placeholderText, x + (w >> 1),
            y + (h >> 1) - ClipSet.menuFont.getHeight(), 17);
        return;
      }

      g.setColor(0x551e01);
      g.fillArc(cx - (size >> 1), cy - (size >> 1), size, size, 0, 360);

      // the highlighted slice changes every 1500 ticks
      final int period = 1500;
      // The highlighted slice moves on every 1500 ticks of animationTick, which updateOverlay advances.
      int index = (animationTick / period % values.length);

      int start = 0;

      size-=4;

      for (int i = 0; i < values.length; i++) {
        // values[i]*36000/(total*100) reduces to values[i]*360/total; e.g. values {1, 2} give a
        // first slice of 120 degrees.
        int arc = (values[i] * 100 * 360) / count;

        // The last slice takes the rest of the circle so the slices always add up to 360 despite
        // integer rounding, e.g. 240 for the second of {1, 2}.
        if (i == values.length - 1) {
          arc = 360 - start;
        }

        int add = 0;
        if (i == index) {
          add = 7;
        }

        // The highlighted slice is drawn 14 pixels wider (7 per side) so it stands out from the
        // disc.
        int current = size + (add << 1);

        int color = pieColors[i];

        // Each slice is filled as rings shrinking by 3 pixels, each one 2 percent closer to white,
        // which shades it toward the centre.
        for (int s = current; s > 0; s -= 3) {
          g.setColor(color);
          g.fillArc(cx - (s >> 1), cy - (s >> 1), s, s, start, arc);
          color = blendColor(color, 0xffffff, 98);
        }

        start += arc;
      }

      // The legend square and label at the bottom left show only the currently highlighted slice.
      g.setColor(0x551e01);
      g.fillRect(x + 5, y + h - 5, 10, 10);
      g.setColor(pieColors[index]);
      g.fillRect(x + 7, y + h - 3, 6, 6);
      g.setColor(0);
      ClipSet.menuFont.draw(g, labels[index], x + 20, y + h - 5, 20);
    } catch (Exception e) {
    }
  }

  // Mixes two RGB colors; ratio is the percentage taken from the first one.
  public static int blendColor(int a, int b, int ratio) {
    // The percentage becomes a 0 to 256 weight; e.g. ratio 98 gives scale 250 and inverse 6, and
    // ratio 100 gives 256 and 0.
    int scale = (ratio << 8) / 100;
    int inverse = 256 - scale;

    // Red and blue are weighted in one multiply because the mask leaves eight free bits above each
    // channel for the product.
    int rb = (a & 0x00FF00FF) * scale + (b & 0x00FF00FF) * inverse;
    int g = (a & 0x0000FF00) * scale + (b & 0x0000FF00) * inverse;

    return ((rb >> 8) & 0x00FF00FF) | (g >> 8) & 0x0000FF00 | ((rb >> 8) & 0x000000FF);
  }

  /**
   * Draws bars scaled to the largest value inside a 10 pixel margin, or the placeholder text if
   * values are empty or none is above zero; exceptions are swallowed.
   */
  public final void drawBarChart(Graphics g, int x, int y, int w,
      int h, int[] values) {
    try {
      w -= 20;
      h -= 20;
      if (w < 0 || h < 0)
        return;

      int bx = x + 10;
      int by = y + 10;

      int spacing;
      boolean showPlaceholder = true;

      if (values != null && values.length > 0) {
        // Each bar gets an equal share of the inner width less 2 for the axis line.
        spacing = (w - 2) / values.length;

        int max = 0;

        for (int i = 0; i < values.length; i++)
          if (values[i] > max)
            max = values[i];

        if (max > 0) {
          showPlaceholder = false;

          g.setColor(0x86880c);
          g.fillRect(bx, by, w, h);

          for (int i = 0; i < values.length; i++) {
            // Bars scale to the maximum, e.g. values {2, 4} with h 80 give heights 40 and 80, and
            // percentages 50 and 100 that pull the top colour toward the first blend colour.
            int height = (values[i] * h) / max;

            int perc = (values[i] * 100) / max;

            g.setColor(0x7C2E05);
            g.fillRect(bx + i * spacing + spacing, by + h - height, 1, height);
            g.fillRect(bx + i * spacing + spacing + 1, by + h - height + 1, 1, height - 1);
            MenuList.fillGradient(g, bx + 5 + i * spacing, by + h - height,
                spacing - 5, height, blendColor(0xFFC000, 0xce8a33, perc),
                0xce8a33, 2);
          }

          g.setColor(0x551e01);

          g.fillRect(bx, by, 2, h);
          g.fillRect(bx, by + h - 2, w, 2);
          g.fillArc(bx - 9, by - 15, 20, 20, 250, 40);
          g.fillArc(bx + w - 5, by + h - 11, 20, 20, 160, 40);

          // The axis labels exist only after an enterState call with save set, so before that the
          // chart has no labels.
          if (leftLabel != null && rightLabel != null) {
            leftLabel.paint(g, bx + w + 8, by + h - 1);
            rightLabel.paint(g, bx + rightLabel.getAnchorX() - 3, by - 16);
          }
        }
      }

      if (showPlaceholder) {
        g.setColor(0);
        ClipSet.menuFont.draw(g, placeholderText, bx + (w >> 1),
            by + (h >> 1) - ClipSet.menuFont.getHeight(), 17);
      }
    } catch (Exception e) {
    }
  }

  /**
   * The page index given to the hook is the one handleKeyPress moves through.
   */
  public void updateOverlay(int dt) {
    animationTick += dt;
    updatePage(selectedIndex, dt);
  }

  public void restart() {
    state = 1;
    initPlaceholder();
  }

  public static void initPlaceholder() {
    placeholderText = Resources.getText(208);
  }

  public static int getButtonWidth() {
    return frameTilesSmall[0].getWidth();
  }

  // 24.8 fixed point conversions, rounding toward zero
  public static final int fixedToInt(int f8bit) {
    // Shifting the magnitude keeps the sign, so -384 (-1.5) gives -1, where a plain >> 8 would
    // give -2.
    return (f8bit < 0) ? (-((-f8bit) >> 8)) : (f8bit >> 8);
  }

  /**
   * Mirrors fixedToInt by shifting the magnitude, so 3 becomes 768 and -3 becomes -768.
   */
  public static final int intToFixed(int i) {
    return (i < 0) ? (-((-i) << 8)) : (i << 8);
  }

  /**
   * The text naming a gap of days since the last visit, or -1 when the gap is under a day.
   */
  public static int getDaysTextId(int days) {
    // For example 10 days falls in the 7 to 13 band and gives 458; 30 days or more gives 460.
    if (days < 1)
      return -1;
    else if (days == 1)
      return 456;
    else if (days < 7)
      return 457;
    else if (days < 14)
      return 458;
    else if (days < 30)
      return 459;
    return 460;
  }

  /**
   * Multiplies two 24.8 fixed point values.
   */
  public static final int mulFixed(int a, int b) {
    // The product is formed in a long before shifting back so it cannot overflow; e.g. 384 (1.5)
    // times 512 (2.0) gives 768 (3.0).
    return (int) (((long) a * b) >> 8);
  }
}
