/*
 * Tracks one avatar's progress through a fixed table of unlockable rows and draws the avatar from
 * sprite layers. Each row gives a required level, a cost and, per avatar type, a label text, an
 * image id, the slot it fills and a value. Five slots hold row indexes, and a cursor (currentIndex
 * with the remaining cost) moves forward as addProgress pays rows off, counting finished rows in
 * pending. State round-trips through save/load on data streams and through writeTo/readFrom on
 * Hashtables, and the merge methods combine two records. The label cache, the row bit set and the
 * cached height are static, so every instance shares them; level must be set before paying into an
 * open row, prepareComparison must run before picking flags, and saveSlots must run before
 * slotsChanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerProgress {
	/**
	 * Indexed [layer][type][variant]; paint draws layers 0, 1 and 2 at drawing slots 0, 3 and 5,
	 * so type and variant must each be 0 or 1. Each id is the plain frame, with its mirrored frame
	 * at id + 1.
	 */
	private static final int[][][] fixedFrames = {
			{
					{ 63, 65 },
					{ 155, 157 }
			},
			{
					{ 59, 61 },
					{ 151, 153 }
			},
			{
					{ 55, 57 },
					{ 147, 149 }
			}
	};

	/**
	 * Text ids looked up by getSlotName; valid index range is 0 to 4.
	 */
	private static final int[] slotNameIds = {
			127, 128, 125, 126, 129
	};

	// Per row: level, cost, then label text id, image id, slot, value for type 0 (columns 2-5) and type 1 (columns 6-9)
	private static final int[][] cellTable = {
			{1, 0, 170, 0, 0, 1, 170, 0, 0, 2},
			{1, 0, 150, 71, 1, 3, 191, 163, 1, 3},
			{1, 0, 130, 97, 2, 3, 171, 189, 2, 1},
			{1, 0, 140, 81, 3, 1, 181, 173, 3, 3},
			{1, 0, 155, 117, 4, 3, 196, 209, 4, 1},
			{1, 0, 160, 127, 0, 1, 160, 219, 0, 1},
			{1, 315, 132, 101, 2, 1, 173, 193, 2, 1},
			{1, 315, 139, 79, 3, 2, 180, 171, 3, 1},
			{1, 400, 153, 77, 1, 1, 194, 169, 1, 3},
			{1, 400, 154, 115, 4, 2, 195, 207, 4, 1},
			{1, 400, 163, 133, 0, 1, 163, 225, 0, 1},
			{1, 400, 135, 107, 2, 3, 176, 199, 2, 3},
			{1, 400, 143, 87, 3, 1, 184, 179, 3, 1},
			{2, 530, 151, 73, 1, 2, 192, 161, 1, 2},
			{2, 530, 157, 121, 4, 1, 198, 213, 4, 3},
			{2, 673, 145, 91, 3, 2, 186, 183, 3, 3},
			{2, 673, 165, 137, 0, 2, 165, 229, 0, 2},
			{2, 673, 134, 105, 2, 3, 175, 197, 2, 2},
			{2, 673, 169, 145, 0, 2, 169, 237, 0, 2},
			{2, 673, 141, 83, 3, 3, 182, 175, 3, 2},
			{3, 660, 161, 129, 0, 3, 161, 221, 0, 3},
			{3, 660, 152, 75, 1, 1, 193, 159, 1, 1},
			{3, 842, 138, 113, 2, 2, 179, 205, 2, 1},
			{3, 842, 146, 93, 3, 2, 187, 185, 3, 2},
			{3, 842, 167, 141, 0, 3, 167, 233, 0, 3},
			{3, 842, 133, 103, 2, 2, 174, 195, 2, 2},
			{3, 842, 156, 119, 4, 3, 197, 211, 4, 3},
			{4, 1320, 149, 69, 1, 2, 190, 165, 1, 2},
			{4, 1320, 162, 131, 0, 2, 162, 223, 0, 2},
			{4, 1685, 136, 109, 2, 2, 177, 201, 2, 3},
			{4, 1685, 158, 123, 4, 2, 199, 215, 4, 2},
			{4, 1685, 142, 85, 3, 1, 183, 177, 3, 1},
			{4, 1685, 148, 67, 1, 3, 189, 167, 1, 1},
			{4, 1685, 164, 135, 0, 2, 164, 227, 0, 2},
			{5, 2640, 131, 99, 2, 1, 172, 191, 2, 3},
			{5, 2640, 159, 125, 4, 1, 200, 217, 4, 2},
			{5, 3370, 144, 89, 3, 3, 185, 181, 3, 3},
			{5, 3370, 166, 139, 0, 1, 166, 231, 0, 1},
			{5, 3370, 147, 95, 3, 3, 188, 187, 3, 2},
			{5, 3370, 137, 111, 2, 1, 178, 203, 2, 2},
			{5, 3370, 168, 143, 0, 3, 168, 235, 0, 3}
	};

	// One bit per cellTable row, packed into 32-bit words
	private static final int bitWords = (cellTable.length >> 5) + 1;
	/**
	 * Shared by all instances; with 41 rows bitWords is (41 >> 5) + 1 = 2, so row 40 lives in word
	 * 1, bit 8.
	 */
	private static int[] bitBuffer = new int[bitWords];

	/**
	 * Static label cache indexed [row][column]; only columns 2 and 6 are used, so type 0 and type
	 * 1 results stay apart, and entries persist across instances.
	 */
	private static byte[][] validCache;
	/**
	 * Indexed by resource id; paint reads frame ids from the tables, the markers at 253 and 254
	 * and the reference sprite at 55.
	 */
	public Sprite[] images;
	/**
	 * Row index per slot 0..4; reset, assignSlot and the checks in readFrom only store rows whose
	 * slot column equals that slot, while setSlot does not check.
	 */
	private int[] slots;
	private int[] savedSlots;
	/**
	 * Row being paid off, or -1 once every row is passed.
	 */
	private int currentIndex;
	/**
	 * Cost still owed before currentIndex unlocks; it also includes the costs of rows skipped on
	 * the way there (see advanceIndex).
	 */
	public int remaining;
	public int cachedOffset;
	/**
	 * Rows unlocked since the last clearPending or saveSlots; getRecentLabels and markPending walk
	 * back this many rows.
	 */
	private int pending;
	/**
	 * Cleared by readFrom on an unknown type or a row that does not fit its slot, after which
	 * paint draws nothing; nothing here sets it back to true.
	 */
	private boolean valid = true;
	/**
	 * 25 text ids, the same count as the counters array that reset creates.
	 */
	public static final int[] questionTextIds = {
			451, 452, 453, 454, 455, 411, 413, 415, 417, 419, 421, 423, 425,
			427, 429, 431, 433, 435, 437, 439, 441, 443, 445, 447, 449
	};
	/**
	 * Indexes 0..4 are filled by assignFlags with 1 or 2 and are not saved; indexes from 5 on are
	 * set by setCounter, saved, and encoded as one digit each by encodeFlags. Any nonzero value
	 * counts as unlocked.
	 */
	private int[] counters;
	/**
	 * Its level field is compared with column 0 of the current row; addProgress and getReadyIndex
	 * dereference it while a row is open.
	 */
	public Level level;
	/**
	 * Static, so the first instance to call getCachedHeight fixes the value for every instance,
	 * whatever its type or variant.
	 */
	private static int cachedHeight;
	public String name;
	public int type;
	public String motto;
	public int tileIndex;
	public int score;
	public int accumulated;
	public int penalty;
	private boolean timed;
	/**
	 * Summed by advanceClock; paint divides it by blinkPeriod and moveInterval to choose the layer
	 * 5 offset and frame.
	 */
	private long clock;
	private int blinkPeriod;
	private int moveInterval;
	/**
	 * Frame shown on layer 5 during its move phase: 0 or 2 at first, 0..3 after paint rerolls it.
	 */
	private int moveDir;
	/**
	 * With offsetY, a 0 or 1 pixel shift applied from layer 5 on during even blink periods.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Third index of fixedFrames, so 0 or 1.
	 */
	public int variant;
	private short drawX;
	private short drawY;
	/**
	 * Maps Integer tag to Integer count; save, load, the merge methods and the tally getters read
	 * it.
	 */
	private Hashtable tally;
	public int hintCount;
	/**
	 * One flag per counter index 0..24 marking values already returned by pickUnusedFlag; created
	 * by prepareComparison.
	 */
	private boolean[] usedFlags;
	public int extraSteps;
	public boolean dirty;
	/**
	 * Day number (ClipSet.currentDay) of the last visit; 0 means unset. Saved with the avatar.
	 */
	public int lastDay;

	/**
	 * The random draws set up the idle animation used by paint; reset runs before name is
	 * assigned, so the given name replaces the null that reset(false) leaves.
	 */
	public PlayerProgress(String name, int type, boolean timed) {
		this.type = type;
		slots = new int[5];
		this.timed = timed;
		// Blink period falls in 1500..2999 and first move interval in 200..2199, assuming
		// GameBase.nextRandom() is non-negative.
		blinkPeriod = (GameBase.nextRandom() % 1500) + 1500;
		moveInterval = (GameBase.nextRandom() % 2000) + 200;
		// & 2 keeps only bit 1, so the first direction is 0 or 2; paint later rerolls it with & 3.
		moveDir = GameBase.nextRandom() & 2;
		offsetX = GameBase.nextRandom() & 1;
		offsetY = GameBase.nextRandom() & 1;
		variant = 0;
		reset(false);
		this.name = name;
	}

	/**
	 * Type 0, timed, and no name, so hasProfile is false until a name is loaded or set.
	 */
	public PlayerProgress() {
		this(null, 0, true);
	}

	/**
	 * Starts the avatar afresh with its current type, variant and timing: no score, progress,
	 * tallies, answers or last day. created gives it an empty name, so hasProfile holds and the
	 * caller may set the real name; false leaves it without a name, so no avatar exists.
	 */
	public final void reset(boolean created) {
		name = created ? "" : null;
		score = accumulated = penalty = cachedOffset = pending = extraSteps = lastDay = 0;
		// Column 4 holds the slot for type 0 and column 8 for type 1; any type other than 0 uses
		// column 8.
		int column = (type == 0) ? 4 : 8;
		for (int slot = 0; slot < slots.length; slot++) {
			slots[slot] = -1;
		}
		// Each slot starts on the first row that belongs to it, so all five slots point at valid
		// rows afterwards.
		for (int row = 0; row < cellTable.length; row++) {
			// In the table rows 0..4 carry slot values 0..4 for both types, so slots ends as {0,
			// 1, 2, 3, 4}.
			int value = cellTable[row][column];
			if (slots[value] == -1) {
				slots[value] = row;
			}
		}
		// currentIndex restarts at 0 and is moved to the first row with a nonzero cost and a
		// non-empty label, loading remaining with the summed cost.
		currentIndex = 0;
		// Rows 1..5 cost 0, so the walk stops at row 6 and remaining becomes 315 when row 6 has a
		// label.
		advanceIndex();
		// Fresh tally and 25 zeroed counters; the motto falls back to text 356.
		tally = new Hashtable();
		counters = new int[25];
		motto = Resources.getText(356);
	}

	/**
	 * An avatar exists once it has a name: after reset(true), or loaded or given one.
	 */
	public final boolean hasProfile() {
		return name != null;
	}

	/**
	 * Writes type, score, accumulated, penalty, motto, timed flag, cursor, remaining,
	 * cachedOffset, counter count and counters from index 5, name, variant, the five slots, tally
	 * size with tag/count pairs, and lastDay, in that order. load reads the same order, so both
	 * must change together. An IOException ends the write silently, possibly leaving a partial
	 * record.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeInt(type);
			out.writeInt(score);
			out.writeInt(accumulated);
			out.writeInt(penalty);
			// getMotto gives "" in place of a null motto, since writeUTF needs a string.
			out.writeUTF(getMotto());
			out.writeBoolean(timed);
			out.writeInt(currentIndex);
			out.writeInt(remaining);
			out.writeInt(cachedOffset);
			// The full length is written but only indexes 5 on follow; load recreates indexes 0..4
			// as zero.
			out.writeInt(counters.length);
			int index;
			for (index = 5; index < counters.length; index++) {
				out.writeInt(counters[index]);
			}
			// writeUTF needs a non-null name, so only avatars with hasProfile() can be saved.
			out.writeUTF(name);
			out.writeInt(variant);
			for (index = 0; index < 5; index++) {
				out.writeInt(slots[index]);
			}
			// A null tally is stored as zero entries, which load reads back as an empty table.
			if (tally != null) {
				out.writeInt(tally.size());
				Enumeration e = tally.keys();
				while (e.hasMoreElements()) {
					Integer tag = (Integer) e.nextElement();
					Integer count = (Integer) tally.get(tag);
					out.writeInt(tag.intValue());
					out.writeInt(count.intValue());
				}
			} else {
				out.writeInt(0);
			}
			out.writeInt(lastDay);
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Reads the layout written by save. Fields assigned before an IOException keep their new
	 * values and the rest keep their old ones; no exception reaches the caller.
	 */
	public final void load(DataInputStream in) {
		try {
			type = in.readInt();
			score = in.readInt();
			accumulated = in.readInt();
			penalty = in.readInt();
			motto = in.readUTF();
			timed = in.readBoolean();
			currentIndex = in.readInt();
			remaining = in.readInt();
			cachedOffset = in.readInt();
			// A stored count of 5 or less reads no counters; indexes 0..4 start at zero either
			// way.
			counters = new int[in.readInt()];
			int index;
			for (index = 5; index < counters.length; index++) {
				counters[index] = in.readInt();
			}
			name = in.readUTF();
			variant = in.readInt();
			for (index = 0; index < 5; index++) {
				slots[index] = in.readInt();
			}
			int count = in.readInt();
			// The loaded table replaces the old one entirely.
			tally = new Hashtable(count);
			for (index = 0; index < count; index++) {
				int key = in.readInt();
				int value = in.readInt();
				tally.put(new Integer(key), new Integer(value));
			}
			lastDay = in.readInt();
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Marks every resource id paint can need: for each fixed frame and each row image id other
	 * than 0 and -1, both the id and its mirrored id + 1, for both avatar types.
	 */
	public static void markFrames(ClipSet clipset) {
		for (int layer = 0; layer < fixedFrames.length; layer++) {
			for (int avatarType = 0; avatarType < fixedFrames[layer].length; avatarType++) {
				clipset.markResource(fixedFrames[layer][avatarType][1]);
				clipset.markResource(fixedFrames[layer][avatarType][1] + 1);
				clipset.markResource(fixedFrames[layer][avatarType][0]);
				clipset.markResource(fixedFrames[layer][avatarType][0] + 1);
			}
		}
		for (int index = 0; index < cellTable.length; index++) {
			if ((cellTable[index][3] != 0) && (cellTable[index][3] != -1)) {
				clipset.markResource(cellTable[index][3]);
				clipset.markResource(cellTable[index][3] + 1);
			}
			if ((cellTable[index][7] != 0) && (cellTable[index][7] != -1)) {
				clipset.markResource(cellTable[index][7]);
				clipset.markResource(cellTable[index][7] + 1);
			}
		}
	}

	/**
	 * Draws eight layers back to front at (x + drawX, y + drawY), skipping each sprite that lies
	 * wholly off screen, then optionally a marker. Nothing is drawn when readFrom found bad data
	 * or images is unset.
	 */
	public final void paint(Graphics g, int x, int y, boolean mirrored, boolean selected,
							boolean hideMarker) {
		if (!valid || images == null) {
			return;
		}
		int width = Resources.getWidth();
		int height = Resources.getHeight();
		int deltaX = x + drawX;
		int deltaY = y + drawY;
		// Column 3 holds the image for type 0, column 7 for type 1.
		int column = (type == 0) ? 3 : 7;
		// Layer order: 0 fixed, 1 slot 4, 2 slot 3, 3 fixed, 4 slot 2, 5 fixed and animated, 6
		// slot 1, 7 slot 0.
		for (int slot = 0; slot < 8; slot++) {
			int frame;
			switch (slot) {
				case 0:
					// Drawing slots 0, 3 and 5 take their frames from fixedFrames; the others use
					// the image of the row in the matching slot, with a default frame when the row
					// lists -1.
					frame = fixedFrames[0][type][variant];
					break;
				case 2:
					frame = cellTable[slots[3]][column];
					if (frame == -1) {
						frame = (type == 0) ? 79 : 171;
					}
					break;
				case 4:
					frame = cellTable[slots[2]][column];
					if (frame == -1) {
						frame = (type == 0) ? 101 : 193;
					}
					break;
				case 6:
					frame = cellTable[slots[1]][column];
					if (frame == -1) {
						frame = (type == 0) ? 69 : 161;
					}
					break;
				case 7:
					frame = cellTable[slots[0]][column];
					if (frame == -1) {
						frame = (type == 0) ? 127 : 221;
					}
					break;
				case 3:
					frame = fixedFrames[1][type][variant];
					break;
				case 5:
					frame = fixedFrames[2][type][variant];
					break;
				default:
					// The default case covers layer 1, which draws the row in slot 4.
					frame = cellTable[slots[4]][column];
					if (frame == -1) {
						frame = (type == 0) ? 121 : 213;
					}
					break;
			}
			// Frame 0 means no image: row 0 lists 0 for both types, so slot 0 on row 0 draws
			// nothing at layer 7.
			if ((frame != 0) && (frame != -1)) {
				// On layer 6, the ids 77, 73, 69 and 75 give way to 71 whenever slot 0 holds any
				// row other than 0.
				if ((slot == 6)
						&& ((frame == 77) || (frame == 73) || (frame == 69) || (frame == 75))
						&& (slots[0] != 0)) {
					frame = 71;
				}
				// Mirrored frames are stored at frame + 1, matching markFrames.
				if (mirrored) {
					frame++;
				}
				Sprite sprite;
				if ((sprite = images[frame]) != null) {
					// The offset is added to deltaX and deltaY themselves, so layers 6 and 7 and
					// the marker shift too while it applies; mirroring flips the x direction, so
					// offsetX 1 moves them one pixel right, or left when mirrored.
					if (slot == 5) {
						if (((clock / blinkPeriod) & 1L) == 0L) {
							if (!mirrored) {
								deltaY += offsetY;
								deltaX += offsetX;
							} else {
								deltaY += offsetY;
								deltaX -= offsetX;
							}
						}
						// When clock / moveInterval is a multiple of 3 the sprite shows moveDir;
						// otherwise each paint rerolls moveInterval to 1000..3999 and moveDir to
						// 0..3 and shows frame 0, which also changes which period the clock falls
						// in next time.
						if ((clock / moveInterval) % 3L == 0L) {
							sprite.setFrame(moveDir);
						} else {
							moveInterval = (GameBase.nextRandom() % 3000) + 1000;
							moveDir = GameBase.nextRandom() & 3;
							sprite.setFrame(0);
						}
					}
					// The sprite's box starts at deltaX - anchorX and spans its width; a layer
					// whose box misses the 0..width by 0..height screen is skipped and the loop
					// goes on.
					if (deltaX - sprite.getAnchorX() >= width) {
						continue;
					}
					if (deltaY - sprite.getAnchorY() >= height) {
						continue;
					}
					if (deltaX - sprite.getAnchorX() <= -sprite.getWidth()) {
						continue;
					}
					if (deltaY - sprite.getAnchorY() <= -sprite.getHeight()) {
						continue;
					}
					sprite.paint(g, deltaX, deltaY);
				}
			}
		}
		// Selected avatars get marker 253, otherwise untimed ones get 254, otherwise none.
		if (!hideMarker) {
			Sprite marker = null;
			if (selected) {
				marker = images[253];
			} else if (isNotTimed()) {
				marker = images[254];
			}
			if (marker != null) {
				// Placed 2 pixels above the top of sprite 55, at the middle of its width, mirrored
				// about deltaX: with deltaX 100, anchorX 10 and width 40, markerX is 110, or 90
				// when mirrored.
				int markerY = (deltaY - images[55].getAnchorY() - 2);
				int markerX;
				if (mirrored) {
					markerX = (deltaX + images[55].getAnchorX() - (images[55]
							.getWidth() >> 1));
				} else {
					markerX = (deltaX - images[55].getAnchorX() + (images[55]
							.getWidth() >> 1));
				}
				// The marker is drawn last, so an off-screen marker simply returns.
				if (markerX - marker.getAnchorX() >= width) {
					return;
				}
				if (markerY - marker.getAnchorY() >= height) {
					return;
				}
				if (markerX - marker.getAnchorX() <= -marker.getWidth()) {
					return;
				}
				if (markerY - marker.getAnchorY() <= -marker.getHeight()) {
					return;
				}
				marker.paint(g, markerX, markerY);
			}
		}
	}

	public final void advanceClock(int value) {
		clock += value;
	}

	/**
	 * Moves the cursor to the next row with a nonzero cost and a label, summing the cost of every
	 * row it steps onto, skipped ones included, into remaining. Example: if row 7 had an empty
	 * label, moving from row 6 would pass row 7 (315) and stop at row 8 (400), owing 715. Past the
	 * last row the cursor becomes -1 with nothing owed, and a cursor already at -1 stays there.
	 */
	private void advanceIndex() {
		remaining = 0;
		if (currentIndex == -1) {
			return;
		}
		int cost = 0;
		do {
			currentIndex++;
			if (currentIndex < cellTable.length) {
				cost += cellTable[currentIndex][1];
			}
		} while ((currentIndex < cellTable.length) && ((cellTable[currentIndex][1] == 0) || (!hasLabel(currentIndex))));
		if (currentIndex < cellTable.length) {
			remaining = cost;
			return;
		} else {
			currentIndex = -1;
			remaining = 0;
			return;
		}
	}

	/**
	 * Snapshots the five slots for slotsChanged and also clears pending.
	 */
	public final void saveSlots() {
		clearPending();
		if (savedSlots == null) {
			savedSlots = new int[5];
		}
		for (int index = 0; index < 5; index++) {
			savedSlots[index] = slots[index];
		}
	}

	/**
	 * Needs saveSlots to have run once, since savedSlots is created there.
	 */
	public final boolean slotsChanged() {
		for (int index = 0; index < 5; index++) {
			if (savedSlots[index] != slots[index]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any nonzero counter counts as unlocked; indexes outside the array are locked.
	 */
	public final boolean isUnlocked(int index) {
		if ((index < 0) || (index >= counters.length) || (counters[index] == 0)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Indexes 0..4 belong to assignFlags and are refused here, as are indexes past the array.
	 */
	public final void setCounter(int index, int value) {
		if ((index < 5) || (index >= counters.length)) {
			return;
		}
		counters[index] = value;
	}

	public final int getCounter(int index) {
		if ((index < 0) || (index >= counters.length)) {
			return 0;
		}
		return counters[index];
	}

	public final String getMotto() {
		if (motto == null) {
			return "";
		}
		return motto;
	}

	/**
	 * Does not check that the row belongs to the slot; readFrom checks before calling.
	 */
	public final void setSlot(int index, int value) {
		if ((index < 0) || (index >= 5)) {
			return;
		}
		slots[index] = value;
	}

	/**
	 * Uses the Y anchor of the layer 2 fixed frame, so images must hold that frame on the first
	 * call.
	 */
	public final int getCachedHeight() {
		if (cachedHeight == 0) {
			int frame = fixedFrames[2][type][variant];
			cachedHeight = images[frame].getAnchorY();
		}
		return cachedHeight;
	}

	public final int getSlot(int index) {
		return slots[index];
	}

	/**
	 * Column 5 holds the value for type 0, column 9 for type 1, read from the row in the given
	 * slot.
	 */
	public final int getSlotValue(int index) {
		int column = (type == 0) ? 5 : 9;
		return cellTable[slots[index]][column];
	}

	/**
	 * Takes a row index, not a slot; column 2 for type 0, column 6 otherwise.
	 */
	public final String getLabel(int index) {
		int column = (type == 0) ? 2 : 6;
		return Resources.getText(cellTable[index][column]);
	}

	public static String getSlotName(int index) {
		return Resources.getText(slotNameIds[index]);
	}

	/**
	 * Walks back from the cursor, or from past the last row when finished, and gathers the labels
	 * of the last pending labelled rows, newest first, skipping empty labels. Example: cursor 9
	 * and pending 2 give the labels of rows 8 and 7.
	 */
	public final String[] getRecentLabels() {
		String[] labels = new String[pending];
		int left = pending;
		int pos = 0;
		int scanIndex = (currentIndex != -1) ? currentIndex : cellTable.length;
		while (left > 0) {
			if (!hasLabel(scanIndex - 1) && (scanIndex > 0)) {
				scanIndex--;
				continue;
			}
			labels[pos] = getLabel(scanIndex - 1);
			pos++;
			left--;
			scanIndex--;
		}
		return labels;
	}

	public final boolean hasPending() {
		if (pending > 0) {
			return true;
		}
		return false;
	}

	public final void clearPending() {
		pending = 0;
	}

	/**
	 * getScore leaves score out of this sum.
	 */
	public final int getTotalScore() {
		return accumulated + penalty + score;
	}

	/**
	 * Spends amount on the current row's cost, unlocking rows as it is paid off. Once no row is
	 * open or the row needs a deeper level than level.level, the rest only adds to accumulated.
	 * Requires level to be set while a row is open.
	 */
	public final void addProgress(int amount) {
		// Example: at level 1 with the cursor on row 6 owing 315, an amount of 400 pays 315,
		// pending becomes 1, the cursor moves to row 7 owing 315, and the last 85 leave 230 owed;
		// accumulated grows by 400 in total.
		while (amount > 0) {
			if ((currentIndex == -1) || (remaining <= 0) || (cellTable[currentIndex][0] > level.level)) {
				accumulated += amount;
				amount = 0;
				continue;
			}
			if (cellTable[currentIndex][0] == level.level) {
				if (amount >= remaining) {
					accumulated += remaining;
					amount -= remaining;
					pending++;
					advanceIndex();
					continue;
				}
				remaining -= amount;
				accumulated += amount;
				amount = 0;
				continue;
			}
			// Rows below the current level need twice the amount
			if (cellTable[currentIndex][0] < level.level) {
				// Each unit counts double here: at level 2 with 315 owed on a level 1 row, 200
				// counts as 400 and finishes it, spending 315 >> 1 = 157 and carrying 43 on. Odd
				// costs round the spend down.
				if ((amount << 1) >= remaining) {
					accumulated += remaining >> 1;
					amount -= (remaining >> 1);
					pending++;
					advanceIndex();
					continue;
				}
				remaining -= amount << 1;
				accumulated += amount;
				amount = 0;
				continue;
			}
			accumulated += amount;
			amount = 0;
		}
	}

	public final boolean isNotTimed() {
		return !timed;
	}

	/**
	 * The argument means untimed: setTimed(true) makes isNotTimed() true.
	 */
	public final void setTimed(boolean untimed) {
		timed = !untimed;
	}

	/**
	 * Returns cachedOffset when positive; otherwise adds the current row's cost if it has a label,
	 * plus the costs of the unlabelled rows directly before it, stopping at the first labelled
	 * row. With the cursor on row 6 and row 5 labelled this gives 315; a finished cursor gives 0.
	 */
	public final int getBaseOffset() {
		if (currentIndex != -1) {
			if (cachedOffset > 0) {
				return cachedOffset;
			}
			int result = 0;
			int distance = 1;
			if (hasLabel(currentIndex)) {
				result += cellTable[currentIndex][1];
			}
			while (!hasLabel(currentIndex - distance)) {
				result += cellTable[currentIndex - distance][1];
				distance++;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Puts type, cursor, remaining, variant, the optional motto, encoded counters and the five
	 * slot rows under short keys; readFrom reads the same keys and also needs an Integer under
	 * "scr".
	 */
	public final void writeTo(Hashtable hashtable, boolean includeMotto) {
		hashtable.put("gen", new Integer(type));
		hashtable.put("cig", new Integer(currentIndex));
		hashtable.put("sfg", new Integer(remaining));
		hashtable.put("sc", new Integer(variant));
		if (includeMotto) {
			hashtable.put("gr", motto);
		}
		hashtable.put("ta", encodeFlags());
		hashtable.put("ss", new Integer(slots[4]));
		hashtable.put("ps", new Integer(slots[3]));
		hashtable.put("st", new Integer(slots[2]));
		hashtable.put("hr", new Integer(slots[1]));
		hashtable.put("ht", new Integer(slots[0]));
	}

	/**
	 * Adds one table per tag with a positive count, holding "tag", "used" set to 1 and "count";
	 * readFrom takes "tag" and "count" back from such entries.
	 */
	public final void collectTallies(Vector vector) {
		Enumeration e = tally.keys();
		while (e.hasMoreElements()) {
			Integer index = (Integer) e.nextElement();
			Integer count;
			if ((count = (Integer) tally.get(index)).intValue() > 0) {
				Hashtable hashtable;
				(hashtable = new Hashtable()).put("tag", index);
				hashtable.put("used", new Integer(1));
				hashtable.put("count", count);
				vector.addElement(hashtable);
			}
		}
	}

	/**
	 * Appends counters from index 5 on as decimal text with no separator, so it round-trips
	 * through decodeFlags only while each value is 0..9; counters 1, 0, 2 give "102".
	 */
	private String encodeFlags() {
		String result = "";
		for (int index = 5; index < counters.length; index++) {
			result += counters[index];
		}
		return result;
	}

	/**
	 * A non-empty string gives 5 + its length counters, indexes 0..4 zero and one digit per
	 * character after them, so "102" gives 8 counters ending 1, 0, 2. An empty string gives 25
	 * zeros. A non-digit character makes parseInt throw NumberFormatException.
	 */
	private void decodeFlags(String s) {
		int index;
		if (s.length() > 0) {
			counters = new int[5 + s.length()];
			index = 5;
			for (int index2 = 0; index < counters.length; index2++) {
				counters[index] = Integer.parseInt("" + s.charAt(index2));
				index++;
			}
		} else {
			counters = new int[25];
			for (index = 0; index < counters.length; index++) {
				counters[index] = 0;
			}
		}
	}

	/**
	 * Requires Integer entries under "cig", "sfg", "sc" and "scr"; "gen" and the slot keys may be
	 * absent. A missing or unknown type marks the record invalid, but reading goes on.
	 */
	public final void readFrom(Hashtable hashtable, Vector vector, boolean loadSlots) {
		type = (hashtable.get("gen") != null) ? ((Integer) hashtable
				.get("gen")).intValue() : -1;
		if ((type != 0) && (type != 1)) {
			valid = false;
		}
		currentIndex = ((Integer) hashtable.get("cig")).intValue();
		remaining = ((Integer) hashtable.get("sfg")).intValue();
		variant = ((Integer) hashtable.get("sc")).intValue();
		int value = ((Integer) hashtable.get("scr")).intValue();
		// When the new score exceeds the old one by at least penalty, penalty is dropped;
		// otherwise it moves into accumulated.
		if (DCCafeKakuro.busy) {
			// Example with score 100 and penalty 30: a new score of 140 drops the penalty, 120
			// moves 30 into accumulated.
			if (value - score >= penalty) {
				penalty = 0;
			} else {
				accumulated += penalty;
				penalty = 0;
			}
		}
		score = value;
		if (loadSlots) {
			// Any type other than 1 is checked against columns 4 and 3.
			int column = (type == 1) ? 8 : 4;
			int column2 = (type == 1) ? 7 : 3;
			int ssRow = (hashtable.get("ss") != null) ? ((Integer) hashtable.get("ss"))
					.intValue() : -1;
			// A missing key or -1 leaves that slot unchanged. Row 0 has image id 0 for both types,
			// so "ht" set to 0 fails the check and marks the record invalid.
			if (ssRow > -1) {
				// A row may fill a slot only if it is in cellTable, belongs to that slot and has an
				// image id in 1..271.
				if ((ssRow < cellTable.length) && (cellTable[ssRow][column] == 4)
						&& (cellTable[ssRow][column2] > 0)
						&& (cellTable[ssRow][column2] < 272)) {
					setSlot(4, ssRow);
				} else {
					valid = false;
				}
			}
			int psRow = (hashtable.get("ps") != null) ? ((Integer) hashtable.get("ps"))
					.intValue() : -1;
			if (psRow > -1) {
				if ((psRow < cellTable.length) && (cellTable[psRow][column] == 3)
						&& (cellTable[psRow][column2] > 0)
						&& (cellTable[psRow][column2] < 272)) {
					setSlot(3, psRow);
				} else {
					valid = false;
				}
			}
			int stRow = (hashtable.get("st") != null) ? ((Integer) hashtable.get("st"))
					.intValue() : -1;
			if (stRow > -1) {
				if ((stRow < cellTable.length) && (cellTable[stRow][column] == 2)
						&& (cellTable[stRow][column2] > 0)
						&& (cellTable[stRow][column2] < 272)) {
					setSlot(2, stRow);
				} else {
					valid = false;
				}
			}
			int hrRow = (hashtable.get("hr") != null) ? ((Integer) hashtable.get("hr"))
					.intValue() : -1;
			if (hrRow > -1) {
				if ((hrRow < cellTable.length) && (cellTable[hrRow][column] == 1)
						&& (cellTable[hrRow][column2] > 0)
						&& (cellTable[hrRow][column2] < 272)) {
					setSlot(1, hrRow);
				} else {
					valid = false;
				}
			}
			int htRow = (hashtable.get("ht") != null) ? ((Integer) hashtable.get("ht"))
					.intValue() : -1;
			if (htRow > -1) {
				if ((htRow < cellTable.length) && (cellTable[htRow][column] == 0)
						&& (cellTable[htRow][column2] > 0)
						&& (cellTable[htRow][column2] < 272)) {
					setSlot(0, htRow);
				} else {
					valid = false;
				}
			}
		}
		// A missing "gr" leaves motto null, which getMotto turns into "".
		motto = (String) hashtable.get("gr");
		decodeFlags((String) hashtable.get("ta"));
		// Entries add to the existing tally, replacing the counts of tags already present; null or
		// empty entries are skipped.
		if (vector != null) {
			for (int index = 0; index < vector.size(); index++) {
				Hashtable entry;
				if (((entry = (Hashtable) vector.elementAt(index)) != null)
						&& (!entry.isEmpty())) {
					Integer tag = (Integer) entry.get("tag");
					Integer count = (Integer) entry.get("count");
					tally.put(tag, count);
				}
			}
		}
		// advanceIndex recomputes remaining from the cursor, so the "sfg" value is replaced when
		// the stored row has no label; cachedOffset is then rebuilt.
		if (currentIndex != -1) {
			if (!hasLabel(currentIndex)) {
				advanceIndex();
			}
			cachedOffset = computeOffset();
		}
	}

	public final String getLevelName() {
		if (level != null) {
			return level.ownerName;
		}
		return null;
	}

	/**
	 * Returns -1 when all rows are done or the current row needs a deeper level than level.level.
	 * Requires level while a row is open.
	 */
	public final int getReadyIndex() {
		if (currentIndex == -1) {
			return -1;
		}
		if (cellTable[currentIndex][0] > level.level) {
			return -1;
		}
		return currentIndex;
	}

	public final int getRowSlot(int index) {
		int column = (type == 0) ? 4 : 8;
		return cellTable[index][column];
	}

	/**
	 * Points the slot at the copyIndex-th row (counting from 0) whose slot column equals
	 * slotIndex; with no such row the slot keeps its row. For type 0 the slot 4 rows are 4, 9, 14,
	 * 26, 30 and 35, so copyIndex 1 picks row 9.
	 */
	public final void assignSlot(int slotIndex, int copyIndex) {
		int seen = 0;
		int column = (type == 0) ? 4 : 8;
		for (int row = 0; row < cellTable.length; row++) {
			int value = cellTable[row][column];
			if ((value == slotIndex) && (seen == copyIndex)) {
				slots[slotIndex] = row;
				return;
			}
			if (value == slotIndex) {
				seen++;
			}
		}
	}

	/**
	 * When finished this is the final row; otherwise the row before the cursor.
	 */
	public final int getPrevIndex() {
		if (currentIndex == -1) {
			return cellTable.length - 1;
		}
		return currentIndex - 1;
	}

	/**
	 * Out-of-range rows count as unlabelled. Each row's label is fetched once per column and the
	 * result kept in the shared validCache.
	 */
	private boolean hasLabel(int index) {
		if ((index < 0) || (index >= cellTable.length)) {
			return false;
		}
		if (validCache == null) {
			validCache = new byte[cellTable.length][];
		}
		if (validCache[index] == null) {
			validCache[index] = new byte[cellTable[index].length];
		}
		int column = (type == 0) ? 2 : 6;
		// 0 = not checked yet, 1 = empty label, 2 = has a label
		if (validCache[index][column] == 0) {
			validCache[index][column] = 1;
			if (getLabel(index).length() > 0) {
				validCache[index][column] = 2;
			}
		}
		if (validCache[index][column] == 2) {
			return true;
		}
		return false;
	}

	public final void incrementTally(int tag) {
		Integer integer = (Integer) tally.get(new Integer(tag));
		int count = 0;
		if (integer != null) {
			count = integer.intValue();
		}
		count++;
		tally.put(new Integer(tag), new Integer(count));
	}

	/**
	 * Must run before pickUnusedFlag or allFlagsUsed: it creates usedFlags and fills counters 0..4
	 * against other.
	 */
	public final void prepareComparison(PlayerProgress other) {
		usedFlags = new boolean[25];
		assignFlags(other);
	}

	/**
	 * Draws random indexes 0..24 until one is unlocked and not yet used, then marks it; the
	 * allFlagsUsed check first ensures such an index exists.
	 */
	public final int pickUnusedFlag() {
		if (allFlagsUsed()) {
			return -1;
		}
		int index;
		do {
			index = GameBase.nextRandom() % 25;
		} while ((!isUnlocked(index)) || (usedFlags[index]));
		usedFlags[index] = true;
		return index;
	}

	/**
	 * Each step is worth 25 progress, so 3 steps add 75.
	 */
	public final void advanceBy(int distance) {
		addProgress(distance * 25);
		extraSteps += distance;
		dirty = true;
	}

	/**
	 * True when no unlocked counter among 0..24 is left unused.
	 */
	public final boolean allFlagsUsed() {
		for (int i = 0; i < usedFlags.length; i++) {
			if ((!usedFlags[i]) && (isUnlocked(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns -1 unless some counter from start on is zero; then draws random indexes, 0..24, or
	 * 5..24 when anyIndex is false, until one is locked.
	 */
	public final int pickFreeIndex(boolean anyIndex) {
		boolean hasFree = false;
		int start;
		if (anyIndex) {
			start = 0;
		} else {
			start = 5;
		}
		int index;
		for (index = start; index < counters.length; index++) {
			if (counters[index] == 0) {
				hasFree = true;
			}
		}
		if (!hasFree) {
			return -1;
		}
		do {
			if (anyIndex) {
				index = GameBase.nextRandom() % 25;
			} else {
				index = (GameBase.nextRandom() % 20) + 5;
			}
		} while (isUnlocked(index));
		return index;
	}

	private void assignFlags(PlayerProgress other) {
		// counters[0] is 1 when the tally holds counts, not every item is tallied and a coin flip
		// lands 1, and always 1 once every item is tallied; otherwise 2. Counters 1 and 3 are coin
		// flips, 2 and 4 compare total score and tally sum with other, and ties give 2.
		counters[0] = ((getTallySum() > 0)
				&& (tally.size() < DCCafeKakuro.items.size()) && ((GameBase.nextRandom() & 1) == 1)) ? 1 : 2;
		if (DCCafeKakuro.items.size() == tally.size()) {
			counters[0] = 1;
		}
		counters[1] = ((GameBase.nextRandom() & 1) == 1) ? 1 : 2;
		counters[2] = (getTotalScore() > other.getTotalScore()) ? 1 : 2;
		counters[3] = ((GameBase.nextRandom() & 1) == 1) ? 1 : 2;
		counters[4] = (getTallySum() > other.getTallySum()) ? 1 : 2;
	}

	public final int getTallySum() {
		// A null tally counts as 0.
		if (tally == null) {
			return 0;
		}
		Enumeration e = tally.keys();
		int total = 0;
		while (e.hasMoreElements()) {
			Integer index = (Integer) e.nextElement();
			total += ((Integer) tally.get(index)).intValue();
		}
		return total;
	}

	/**
	 * The number of different tags in the tally (getTallySum counts them all).
	 */
	public final int getEarlyCount() {
		return tally.size();
	}

	public final int getTally(int tag) {
		if (tally == null) {
			return 0;
		}
		Integer integer;
		if ((integer = (Integer) tally.get(new Integer(tag))) == null) {
			return 0;
		}
		return integer.intValue();
	}

	/**
	 * Picks a label of another row in the slot: skip starts at 0..4 and moves on one each time the
	 * candidate at that position is the current row or unlabelled. If none qualifies it returns
	 * the first eligible row, or row 0's label when there is none. Example: type 0 slot 4 on row 4
	 * with skip 0 passes row 4 and returns row 9's label.
	 */
	public final String pickLabelFor(int slotIndex) {
		int skip = GameBase.nextRandom() % 5;
		int column = (type == 0) ? 4 : 8;
		int fallback = 0;
		int seen = 0;
		for (int index = 0; index < cellTable.length; index++) {
			if (cellTable[index][column] != slotIndex) {
				continue;
			}
			if ((fallback == 0) && (index != getSlot(slotIndex)) && (hasLabel(index))) {
				fallback = index;
			}
			if (seen == skip) {
				if ((index != getSlot(slotIndex)) && (hasLabel(index))) {
					return getLabel(index);
				}
				skip++;
			}
			seen++;
		}
		return getLabel(fallback);
	}

	public final String getLabelFor(int index) {
		return getLabel(getSlot(index));
	}

	/**
	 * With owned, returns element 0 of the item for a random tallied tag, in tally's enumeration
	 * order; the tally must be non-empty, as its size is the modulus. Otherwise chosen grows by
	 * one for each tallied item passed, so it counts untallied items only: keys A (tallied), B, C
	 * with chosen 1 give C. Returns "" when every item is tallied.
	 */
	public final String pickRandomTally(boolean owned) {
		int chosen;
		if (owned) {
			chosen = GameBase.nextRandom() % tally.size();
			Enumeration e = tally.keys();
			int cursor = 0;
			while (e.hasMoreElements() && (cursor <= chosen)) {
				Integer index = (Integer) e.nextElement();
				if (cursor == chosen) {
					return (String) ((Vector) DCCafeKakuro.items.get(index)).elementAt(0);
				}
				cursor++;
			}
		} else {
			if (DCCafeKakuro.items.size() == tally.size()) {
				return "";
			}
			chosen = GameBase.nextRandom() % (DCCafeKakuro.items.size() - tally.size());
			Enumeration e = DCCafeKakuro.items.keys();
			int index = 0;
			while (e.hasMoreElements() && (index <= chosen)) {
				Integer key = (Integer) e.nextElement();
				if (getTally(key.intValue()) > 0) {
					chosen++;
					index++;
					continue;
				}
				if (index == chosen) {
					return (String) ((Vector) DCCafeKakuro.items.get(key)).elementAt(0);
				}
				index++;
			}
		}
		return "";
	}

	/**
	 * Fills each zero counter from other, takes other's motto when copyMottoOnMerge is set, then
	 * merges progress; a null other changes nothing.
	 */
	public final void mergeFrom(PlayerProgress other) {
		int index;
		if (other != null) {
			for (index = 0; index < counters.length; index++) {
				if (counters[index] == 0) {
					counters[index] = other.getCounter(index);
				}
			}
			if (DCCafeKakuro.copyMottoOnMerge) {
				motto = other.motto;
			}
			mergeProgress(other);
		}
	}

	public final void mergeScore(PlayerProgress other) {
		// When other's score exceeds this one by at least penalty the penalty is dropped,
		// otherwise it moves into accumulated; score is then taken from other.
		if (other.score - score >= penalty) {
			penalty = 0;
		} else {
			accumulated += penalty;
			penalty = 0;
		}
		score = other.score;
	}

	public final void mergeProgress(PlayerProgress other) {
		// Keeps the further cursor: a later row from other is adopted with its remaining and a
		// rebuilt cachedOffset, a finished other finishes this one, and a finished cursor here
		// stays finished. For each item key the larger tally count wins, and tags new to this
		// table are added only with a positive count.
		if ((currentIndex != -1) && (other.currentIndex != -1) && (currentIndex < other.currentIndex)) {
			currentIndex = other.currentIndex;
			remaining = other.remaining;
			cachedOffset = computeOffset();
		} else if ((currentIndex != -1) && (other.currentIndex == -1)) {
			currentIndex = -1;
			remaining = 0;
		}
		Enumeration e = DCCafeKakuro.items.keys();
		while (e.hasMoreElements()) {
			Integer index = (Integer) e.nextElement();
			Integer tallyCount = new Integer(other.getTally(index.intValue()));
			if (tally.containsKey(index)) {
				if (getTally(index.intValue()) < other.getTally(index.intValue())) {
					tally.remove(index);
					tally.put(index, tallyCount);
				}
				continue;
			}
			if ((other.getTally(index.intValue()) <= 0) || (tallyCount.intValue() <= 0)) {
				continue;
			}
			tally.put(index, tallyCount);
		}
	}

	public static int getRowCount() {
		return cellTable.length;
	}

	public static boolean isBitSet(int bit) {
		// Row bit lives in word bit >> 5 at position bit & 31, so row 33 is word 1, bit 1.
		if ((bitBuffer[bit >> 5] & (1 << (bit & 31))) != 0) {
			return true;
		}
		return false;
	}

	public static void setBit(int bit, boolean flag) {
		if (flag) {
			bitBuffer[bit >> 5] |= (1 << (bit & 31));
		} else {
			bitBuffer[bit >> 5] &= ~(1 << (bit & 31));
		}
	}

	public static void clearBits() {
		for (int index = 0; index < bitBuffer.length; index++) {
			bitBuffer[index] = 0;
		}
	}

	/**
	 * Sets the bit of each labelled row among the pending rows just before the cursor, or the end:
	 * cursor 9 and pending 2 mark rows 7 and 8. Unlike getRecentLabels, unlabelled rows still
	 * count toward the span.
	 */
	public final void markPending() {
		int left = pending;
		int scanIndex = (currentIndex != -1) ? currentIndex : cellTable.length;
		while (left > 0) {
			if (hasLabel(scanIndex - left)) {
				setBit(scanIndex - left, true);
			}
			left--;
		}
	}

	public final int getScore() {
		return accumulated + penalty;
	}

	/**
	 * When remaining exceeds the current row's cost, sums costs from the current row backwards
	 * until the total reaches remaining; otherwise 0. Example: cursor 7 owing 630 adds row 7 (315)
	 * and row 6 (315) for 630, while after reset row 6 owes exactly its 315, giving 0.
	 */
	private int computeOffset() {
		int result = 0;
		if (currentIndex != -1) {
			int pos = currentIndex;
			if (remaining > cellTable[currentIndex][1]) {
				while ((remaining > result) && (pos > 0)) {
					result += cellTable[pos][1];
					pos--;
				}
			}
		}
		return result;
	}
}
