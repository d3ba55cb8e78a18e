/*
 * Tracks one player's progress through a fixed static table of cells, and also holds the five slot
 * choices and layered tiles used to paint the player's figure. A cursor walks forward over rows
 * that have a time cost and label text. addTime spends incoming time against pendingTime, banks it
 * in accumulated and advances the cursor, counting finished cells in completed. State round-trips
 * through a stream (save and load must keep the same field order) or through a Hashtable plus a
 * Vector of tag counts (saveToMap, collectCounts and restore). The lookup tables and the
 * label-presence cache are static and shared by every instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Slots 0, 3 and 5 in paint come from layerTiles, the other slots from the chosen cell rows; slot 6
 * swaps some tile ids for 30 unless slot 0 holds a row other than row 0, and alt draws the paired
 * frame at tileId + 1.
 */
public final class PuzzleProgress {
	/**
	 * Indexed as [layer][difficulty][variant]; paint reads layers 0, 1 and 2 for slots 0, 3 and 5.
	 */
	private static final int[][][] layerTiles;
	/**
	 * String ids for getSlotName, indexed by slot number 0 to 4.
	 */
	private static final int[] tileIds;
	private static final int[][] cellData;
	// Per cell and column: 0 = not checked yet, 1 = no label text, 2 = has label text
	private static byte[][] validCache;

	/**
	 * Indexed directly by tile id, so it must reach the highest id painted, including the alt id +
	 * 1.
	 */
	public Sprite[] sprites;
	/**
	 * slotCells holds, per slot 0 to 4, the cellData row chosen for that slot; savedSlots is the
	 * snapshot compared by slotsChanged.
	 */
	private int[] slotCells, savedSlots;
	/**
	 * Row of the next cell to finish, or -1 once every row has been passed.
	 */
	private int cursor;
	public int pendingTime, cachedTime, completed;
	/**
	 * Cleared by restore on a bad difficulty or slot row, which stops paint from drawing.
	 */
	private boolean valid;
	private int[] codes;
	public Stage stage;
	/**
	 * Static, so the first computed value is reused by every instance whatever its difficulty or
	 * variant.
	 */
	private static int cachedSize;
	public String title;
	public int difficulty;
	private String motto;
	public int score, accumulated, pending;
	/**
	 * Stored inverted: getUnlocked and setUnlocked both negate, so the constructor argument reads
	 * back negated.
	 */
	private boolean unlocked;
	public int variant;
	/**
	 * Added to the paint position; set by loadOffsets and cleared by resetOffsets.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * Maps Integer tag keys to Integer counts.
	 */
	private Hashtable counts;
	public int extra;

	public PuzzleProgress(String title, int difficulty, boolean unlocked) {
		valid = true;
		this.title = title;
		this.difficulty = difficulty;
		slotCells = new int[5];
		this.unlocked = unlocked;
		variant = 0;
		// Column 4 or 8 holds each row's slot code for difficulty 0 or 1.
		int col = difficulty == 0 ? 4 : 8;
		for (int idx = 0; idx < slotCells.length; idx++) {
			slotCells[idx] = -1;
		}
		// Gives each slot the first row carrying its code; for difficulty 0, rows 0 to 4 have
		// codes 0 to 4, so slot k starts on row k.
		for (int row = 0; row < cellData.length; row++) {
			int slot = cellData[row][col];
			if (slotCells[slot] == -1) {
				slotCells[slot] = row;
			}
		}
		// cursor is still 0 here and advanceCursor pre-increments, so the search starts at row 1;
		// rows 1 to 5 cost 0 and are skipped.
		advanceCursor();
		counts = new Hashtable();
		codes = new int[25];
		motto = Resources.getString(356);
	}

	public PuzzleProgress() {
		this(null, 0, true);
	}

	/**
	 * Writes fields in the exact order load reads them; an IOException stops the write silently,
	 * leaving a partial record.
	 */
	public final void save(DataOutputStream stream) {
		try {
			stream.writeInt(difficulty);
			stream.writeInt(score);
			stream.writeInt(accumulated);
			stream.writeInt(pending);
			stream.writeBoolean(unlocked);
			stream.writeInt(cursor);
			stream.writeInt(pendingTime);
			stream.writeInt(cachedTime);
			stream.writeUTF(title);
			stream.writeInt(variant);
			for (int slot = 0; slot < 5; slot++) {
				stream.writeInt(slotCells[slot]);
			}
			// Count-prefixed key/value int pairs, so load can size the table and read exactly that
			// many pairs.
			if (counts != null) {
				stream.writeInt(counts.size());
				Enumeration enumeration = counts.keys();
				while (enumeration.hasMoreElements()) {
					Integer key = (Integer) enumeration.nextElement();
					Integer value = (Integer) counts.get(key);
					stream.writeInt(key.intValue());
					stream.writeInt(value.intValue());
				}
			} else {
				stream.writeInt(0);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Mirrors save field for field; on an IOException the fields read so far keep their new values
	 * and the rest keep their old ones.
	 */
	public final void load(DataInputStream stream) {
		try {
			difficulty = stream.readInt();
			score = stream.readInt();
			accumulated = stream.readInt();
			pending = stream.readInt();
			unlocked = stream.readBoolean();
			cursor = stream.readInt();
			pendingTime = stream.readInt();
			cachedTime = stream.readInt();
			title = stream.readUTF();
			variant = stream.readInt();
			for (int slot = 0; slot < 5; slot++) {
				slotCells[slot] = stream.readInt();
			}
			int count = stream.readInt();
			counts = new Hashtable(count);
			for (int slot = 0; slot < count; slot++) {
				int key = stream.readInt();
				int value = stream.readInt();
				counts.put(new Integer(key), new Integer(value));
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Registers both frames, id and id + 1, of every tile paint can draw, because paint with alt
	 * set draws id + 1.
	 */
	public static void collectRects(RectCollector collector) {
		for (int row = 0; row < layerTiles.length; row++) {
			for (int col = 0; col < layerTiles[row].length; col++) {
				collector.add(layerTiles[row][col][1]);
				collector.add(layerTiles[row][col][1] + 1);
				collector.add(layerTiles[row][col][0]);
				collector.add(layerTiles[row][col][0] + 1);
			}
		}
		for (int row = 0; row < cellData.length; row++) {
			// 0 and -1 are the table's "no tile" markers, so they are not registered.
			if (cellData[row][3] != 0 && cellData[row][3] != -1) {
				collector.add(cellData[row][3]);
				collector.add(cellData[row][3] + 1);
			}
			if (cellData[row][7] != 0 && cellData[row][7] != -1) {
				collector.add(cellData[row][7]);
				collector.add(cellData[row][7] + 1);
			}
		}
	}

	public final void paint(Graphics graphics, int x, int y, boolean alt) {
		if (!valid) {
			return;
		}
		if (sprites == null) {
			return;
		}
		// Used below to skip sprites whose box lies fully off screen.
		int widthLimit = Resources.getScreenWidth();
		int heightLimit = Resources.getScreenHeight();
		int baseX = x + offsetX;
		int baseY = y + offsetY;
		// Tile-id column of cellData for difficulty 0 or 1.
		int column = difficulty == 0 ? 3 : 7;
		// Slots are drawn in order 0 to 7, so later slots paint over earlier ones: layer 0, slot
		// 4's row, slot 3's row, layer 1, slot 2's row, layer 2, slot 1's row, slot 0's row.
		for (int slot = 0; slot < 8; slot++) {
			int tileId;
			switch (slot) {
			case 3:
				tileId = layerTiles[1][difficulty][variant];
				break;

			case 2:
				tileId = cellData[slotCells[3]][column];
				// A -1 tile in the chosen row is replaced by a fixed id that depends on
				// difficulty.
				if (tileId == -1) {
					tileId = difficulty == 0 ? 38 : 89;
				}
				break;

			case 5:
				tileId = layerTiles[2][difficulty][variant];
				break;

			case 4:
				tileId = cellData[slotCells[2]][column];
				if (tileId == -1) {
					tileId = difficulty == 0 ? 50 : 101;
				}
				break;

			case 7:
				tileId = cellData[slotCells[0]][column];
				if (tileId == -1) {
					tileId = difficulty == 0 ? 61 : 116;
				}
				break;

			case 6:
				tileId = cellData[slotCells[1]][column];
				if (tileId == -1) {
					tileId = difficulty == 0 ? 28 : 81;
				}
				break;

			default:
				tileId = cellData[slotCells[4]][column];
				if (tileId == -1) {
					tileId = difficulty == 0 ? 57 : 110;
				}
				break;

			case 0:
				tileId = layerTiles[0][difficulty][variant];
				break;
			}
			if (tileId != 0 && tileId != -1) {
				if (slot == 6
						&& (tileId == 36 || tileId == 32 || tileId == 28 || tileId == 34)
						&& slotCells[0] != 0) {
					tileId = 30;
				}
				if (alt) {
					tileId++;
				}
				Sprite sprite;
				// Draws only when the box from baseX - getX(), baseY - getY(), with the sprite's
				// width and height, overlaps the screen; e.g. with getX 10, width 50 and screen
				// width 240, baseX must lie between -40 and 250, both exclusive.
				if ((sprite = sprites[tileId]) != null
						&& baseX - sprite.getX() < widthLimit
						&& baseY - sprite.getY() < heightLimit
						&& baseX - sprite.getX() > -sprite.getWidth()
						&& baseY - sprite.getY() > -sprite.getHeight()) {
					sprite.draw(graphics, baseX, baseY);
				}
			}
		}
	}

	/**
	 * Moves the cursor to the next row that has a nonzero cost and label text, and sets
	 * pendingTime to the summed cost of every row stepped over, including the one landed on. For
	 * example, if row 6 (cost 315) had no text and row 7 (cost 315) did, pendingTime would be 630.
	 */
	private void advanceCursor() {
		// Clearing cachedTime makes getElapsedTime recompute for the new cursor.
		cachedTime = 0;
		if (cursor != -1) {
			int time = 0;
			do {
				cursor++;
				if (cursor < cellData.length) {
					time += cellData[cursor][1];
				}
			} while (cursor < cellData.length
					&& (cellData[cursor][1] == 0 || !hasText(cursor)));
			if (cursor < cellData.length) {
				pendingTime = time;
			} else {
				cursor = -1;
				pendingTime = 0;
			}
		}
	}

	/**
	 * Also clears completed, so the next batch of finished cells is counted from this snapshot.
	 */
	public final void saveSlots() {
		resetCompleted();
		if (savedSlots == null) {
			savedSlots = new int[5];
		}
		for (int slot = 0; slot < 5; slot++) {
			savedSlots[slot] = slotCells[slot];
		}
	}

	/**
	 * Must follow a saveSlots call, because savedSlots is only allocated there.
	 */
	public final boolean slotsChanged() {
		for (int slot = 0; slot < 5; slot++) {
			if (savedSlots[slot] != slotCells[slot]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Out-of-range slots are ignored; the row value is stored unchecked.
	 */
	public final void setSlot(int slot, int value) {
		if (slot < 0 || slot >= 5) {
			return;
		}
		slotCells[slot] = value;
	}

	/**
	 * A computed 0 is indistinguishable from "not cached", so it is recomputed on every call.
	 */
	public final int getSize() {
		if (cachedSize == 0) {
			int i = layerTiles[2][difficulty][variant];
			cachedSize = sprites[i].getY();
		}
		return cachedSize;
	}

	public final int getSlot(int slot) {
		return slotCells[slot];
	}

	public final String getCellLabel(int index) {
		int column = difficulty == 0 ? 2 : 6;
		return Resources.getString(cellData[index][column]);
	}

	public static String getSlotName(int index) {
		return Resources.getString(tileIds[index]);
	}

	/**
	 * Walks back from the cursor (or the table end once finished), skipping rows without text, so
	 * labels run most recent first. E.g. cursor 8 with completed 2 gives rows 7 and 6 when both
	 * have text.
	 */
	public final String[] getRecentLabels() {
		String[] labels = new String[completed];
		int remaining = completed;
		int index = 0;
		int cell = cursor != -1 ? cursor : cellData.length;
		while (remaining > 0) {
			if (!hasText(cell - 1) && cell > 0) {
				cell--;
				continue;
			}
			labels[index] = getCellLabel(cell - 1);
			index++;
			remaining--;
			cell--;
		}

		return labels;
	}

	public final boolean hasCompleted() {
		if (completed > 0) {
			return true;
		}
		return false;
	}

	public final void resetCompleted() {
		completed = 0;
	}

	public final int getTotalScore() {
		return accumulated + pending + score;
	}

	/**
	 * Loops until all time is spent, finishing as many cells as the time covers; requires stage
	 * when a cell is pending. Time that finishes no cell still goes into accumulated.
	 */
	public final void addTime(int time) {
		while (time > 0) {
			// A finished cursor, nothing pending, or a cell above the stage level banks all time
			// without progress.
			if (cursor == -1 || pendingTime <= 0
					|| cellData[cursor][0] > stage.level) {
				accumulated += time;
				time = 0;
			} else if (cellData[cursor][0] == stage.level) {
				if (time >= pendingTime) {
					accumulated += pendingTime;
					time -= pendingTime;
					completed++;
					advanceCursor();
				} else {
					pendingTime -= time;
					accumulated += time;
					time = 0;
				}
			} else if (cellData[cursor][0] < stage.level) {
				// Cells below the current level count time at double rate
				if (time << 1 >= pendingTime) {
					accumulated += pendingTime >> 1;
					time -= pendingTime >> 1;
					completed++;
					advanceCursor();
				} else {
					pendingTime -= time << 1;
					accumulated += time;
					time = 0;
				}
			} else {
				accumulated += time;
				time = 0;
			}
		}
	}

	public final boolean getUnlocked() {
		return !unlocked;
	}

	public final void setUnlocked(boolean flag) {
		unlocked = !flag;
	}

	/**
	 * Returns the cached value when positive, else the cost of the cursor row (if it has text)
	 * plus every earlier row back to the previous row with text.
	 */
	public final int getElapsedTime() {
		if (cursor != -1) {
			if (cachedTime > 0) {
				return cachedTime;
			}
			int time = 0;
			int n = 1;
			if (hasText(cursor)) {
				time += cellData[cursor][1];
			}
			for (; !hasText(cursor - n);) {
				time += cellData[cursor - n][1];
				n++;
			}

			return time;
		}
		return 0;
	}

	/**
	 * Key names match the ones restore reads; slot rows go under ss, ps, st, hr and ht for slots 4
	 * down to 0.
	 */
	public final void saveToMap(Hashtable map, boolean withMotto) {
		map.put("gen", new Integer(difficulty));
		map.put("cig", new Integer(cursor));
		map.put("sfg", new Integer(pendingTime));
		map.put("sc", new Integer(variant));
		if (withMotto) {
			map.put("gr", motto);
		}
		map.put("ta", buildCode());
		map.put("ss", new Integer(slotCells[4]));
		map.put("ps", new Integer(slotCells[3]));
		map.put("st", new Integer(slotCells[2]));
		map.put("hr", new Integer(slotCells[1]));
		map.put("ht", new Integer(slotCells[0]));
	}

	/**
	 * Adds one entry per positive count, with tag and count keys that restore reads back into
	 * counts.
	 */
	public final void collectCounts(Vector list) {
		Enumeration enumeration = counts.keys();
		while (enumeration.hasMoreElements()) {
			Integer key = (Integer) enumeration.nextElement();
			Integer count;
			if ((count = (Integer) counts.get(key)).intValue() > 0) {
				Hashtable entry;
				(entry = new Hashtable()).put("tag", key);
				entry.put("used", new Integer(1));
				entry.put("count", count);
				list.addElement(entry);
			}
		}
	}

	/**
	 * Concatenates the decimal values of codes from index 5 onward with no separator.
	 */
	private String buildCode() {
		String code = "";
		for (int i = 5; i < codes.length; i++) {
			code += codes[i];
		}
		return code;
	}

	/**
	 * Keys cig, sfg, sc and scr are unboxed without a null check, so they must be present; a
	 * missing gen yields -1 and marks the object invalid.
	 */
	public final void restore(Hashtable map, Vector list, boolean loadSlots) {
		difficulty = map.get("gen") != null ? ((Integer) map.get("gen"))
				.intValue() : -1;
		if (difficulty != 0 && difficulty != 1) {
			valid = false;
		}
		cursor = ((Integer) map.get("cig")).intValue();
		pendingTime = ((Integer) map.get("sfg")).intValue();
		variant = ((Integer) map.get("sc")).intValue();
		int newScore = ((Integer) map.get("scr")).intValue();
		if (DCCafeKakuro.scoreSyncEnabled) {
			int diff;
			// If the incoming score already grew by at least pending, pending counts as included;
			// otherwise it is moved into accumulated.
			if ((diff = newScore - score) >= pending) {
				pending = 0;
			} else {
				accumulated += pending;
				pending = 0;
			}
		}
		score = newScore;
		if (loadSlots) {
			// Slot-code and tile columns for the restored difficulty; any value other than 1 uses
			// the difficulty-0 columns.
			int col = difficulty == 1 ? 8 : 4;
			int tileCol = difficulty == 1 ? 7 : 3;
			int idx4;
			if ((idx4 = map.get("ss") != null ? ((Integer) map.get("ss"))
					.intValue() : -1) > -1) {
				// A stored row is accepted only if it is in cellData, its slot code matches the slot
				// and its tile id lies between 1 and 129.
				if (idx4 < cellData.length && cellData[idx4][col] == 4 && cellData[idx4][tileCol] > 0
						&& cellData[idx4][tileCol] < 130) {
					setSlot(4, idx4);
				} else {
					valid = false;
				}
			}
			int idx3;
			if ((idx3 = map.get("ps") != null ? ((Integer) map.get("ps"))
					.intValue() : -1) > -1) {
				// Same check as slot 4: the row must exist, carry code 3 and have a tile id from 1
				// to 129, so rows with a -1 tile are rejected.
				if (idx3 < cellData.length && cellData[idx3][col] == 3 && cellData[idx3][tileCol] > 0
						&& cellData[idx3][tileCol] < 130) {
					setSlot(3, idx3);
				} else {
					valid = false;
				}
			}
			int idx2;
			if ((idx2 = map.get("st") != null ? ((Integer) map.get("st"))
					.intValue() : -1) > -1) {
				if (idx2 < cellData.length && cellData[idx2][col] == 2 && cellData[idx2][tileCol] > 0
						&& cellData[idx2][tileCol] < 130) {
					setSlot(2, idx2);
				} else {
					valid = false;
				}
			}
			int idx1;
			if ((idx1 = map.get("hr") != null ? ((Integer) map.get("hr"))
					.intValue() : -1) > -1) {
				if (idx1 < cellData.length && cellData[idx1][col] == 1 && cellData[idx1][tileCol] > 0
						&& cellData[idx1][tileCol] < 130) {
					setSlot(1, idx1);
				} else {
					valid = false;
				}
			}
			int idx0;
			if ((idx0 = map.get("ht") != null ? ((Integer) map.get("ht"))
					.intValue() : -1) > -1) {
				if (idx0 < cellData.length && cellData[idx0][col] == 0 && cellData[idx0][tileCol] > 0
						&& cellData[idx0][tileCol] < 130) {
					setSlot(0, idx0);
				} else {
					valid = false;
				}
			}
		}
		// Entries overwrite any existing count under the same tag; empty or null entries are
		// skipped.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Hashtable entry;
				if ((entry = (Hashtable) list.elementAt(i)) != null
						&& !entry.isEmpty()) {
					Integer tag = (Integer) entry.get("tag");
					Integer count = (Integer) entry.get("count");

					counts.put(tag, count);
				}
			}
		}
		// A restored cursor may sit on a row without label text, so it is moved to the next usable
		// row before cachedTime is derived.
		if (cursor != -1) {
			if (!hasText(cursor)) {
				advanceCursor();
			}
			cachedTime = computeBaseTime();
		}
	}

	public final String getStageName() {
		if (stage != null) {
			return stage.name;
		}
		return null;
	}

	/**
	 * Returns -1 when finished or when the cell's level is above the stage level, the same case in
	 * which addTime makes no progress.
	 */
	public final int getCurrentCell() {
		if (cursor == -1) {
			return -1;
		}
		if (cellData[cursor][0] > stage.level) {
			return -1;
		}
		return cursor;
	}

	public final int getCellCode(int index) {
		int col = difficulty == 0 ? 4 : 8;
		return cellData[index][col];
	}

	/**
	 * Picks the occurrence-th row (counting from 0) whose slot code equals slot; e.g. difficulty
	 * 0, slot 0, occurrence 1 picks row 5. If there are too few such rows, the slot is left
	 * unchanged.
	 */
	public final void assignSlot(int slot, int occurrence) {
		int count = 0;
		int col = difficulty == 0 ? 4 : 8;
		for (int row = 0; row < cellData.length; row++) {
			int code;
			if ((code = cellData[row][col]) == slot && count == occurrence) {
				slotCells[slot] = row;
				return;
			}
			if (code == slot) {
				count++;
			}
		}
	}

	public final int getPreviousCursor() {
		if (cursor == -1) {
			return cellData.length - 1;
		}
		return cursor - 1;
	}

	/**
	 * Lazily fills validCache for the current difficulty's label column: 1 for an empty label and
	 * 2 for a non-empty one. Out-of-range indexes return false without touching the cache.
	 */
	private boolean hasText(int index) {
		if (index < 0 || index >= cellData.length) {
			return false;
		}
		if (validCache == null) {
			validCache = new byte[cellData.length][];
		}
		if (validCache[index] == null) {
			validCache[index] = new byte[cellData[index].length];
		}
		int col = difficulty == 0 ? 2 : 6;
		if (validCache[index][col] == 0) {
			validCache[index][col] = 1;
			if (getCellLabel(index).length() > 0) {
				validCache[index][col] = 2;
			}
		}
		if (validCache[index][col] == 2) {
			return true;
		}
		return false;
	}

	// The index selects a big-endian 16-bit pointer to a record holding the x and y offsets
	public final void loadOffsets(byte[] data, int index) {
		// The pointer is read from bytes 2*index and 2*index + 1, and the two offsets are signed
		// 16-bit values. A record whose first byte is not 0 leaves the offsets unchanged.
		if(index == -1)return ;
		int pos = index << 1;
		int recordPos = (data[pos++] << 8 | data[pos] & 0xff);
		if (data[recordPos++] == 0) {
			offsetX = (short) (data[recordPos++] << 8 | data[recordPos++] & 0xff);
			offsetY = (short) (data[recordPos++] << 8 | data[recordPos] & 0xff);
		}
	}

	public final void resetOffsets() {
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Missing keys start from 0, so the first call stores 1.
	 */
	public final void incrementCount(int key) {
		Integer current = (Integer) counts.get(new Integer(key));
		int n = 0;
		if (current != null) {
			n = current.intValue();
		}
		n++;
		counts.put(new Integer(key), new Integer(n));
	}

	public final int getTotalCount() {
		if (counts == null) {
			return 0;
		}
		Enumeration enumeration = counts.keys();
		int total = 0;
		while (enumeration.hasMoreElements()) {
			Integer key = (Integer) enumeration.nextElement();
			total += ((Integer) counts.get(key)).intValue();
		}
		return total;
	}

	public final int getCount(int key) {
		if (counts == null) {
			return 0;
		}
		Integer count;
		if ((count = (Integer) counts.get(new Integer(key))) == null) {
			return 0;
		}
		return count.intValue();
	}

	/**
	 * Delegates entirely to mergeProgress.
	 */
	public final void mergeFrom(PuzzleProgress other) {
		mergeProgress(other);
	}

	/**
	 * The new score is the other's score, and pending is cleared on both paths.
	 */
	public final void transferScore(PuzzleProgress other) {
		int otherScore = other.score;
		int diff;
		if ((diff = other.score - score) >= pending) {
			pending = 0;
		} else {
			accumulated += pending;
			pending = 0;
		}
		score = otherScore;
	}

	/**
	 * Keeps the further cursor: it takes the other's cursor when that is ahead, and becomes
	 * finished when the other is finished. A finished cursor here is left as is.
	 */
	public final void mergeProgress(PuzzleProgress other) {
		if (cursor != -1 && other.cursor != -1 && cursor < other.cursor) {
			cursor = other.cursor;
			pendingTime = other.pendingTime;
			cachedTime = computeBaseTime();
		} else if (cursor != -1 && other.cursor == -1) {
			cursor = -1;
			pendingTime = 0;
		}
		// Only keys present in DCCafeKakuro.tags are merged; each keeps the larger count, and a
		// missing key is added only when the other's count is positive.
		Enumeration enumeration = DCCafeKakuro.tags.keys();
		while (enumeration.hasMoreElements()) {
			Integer key = (Integer) enumeration.nextElement();
			Integer value = new Integer(other.getCount(key.intValue()));
			if (counts.containsKey(key)) {
				if (getCount(key.intValue()) < other.getCount(key
						.intValue())) {
					counts.remove(key);
					counts.put(key, value);
				}
			} else if (other.getCount(key.intValue()) > 0
					&& value.intValue() > 0) {
				counts.put(key, value);
			}
		}
	}

	public static int getCellCount() {
		return cellData.length;
	}

	public final int getBonusTotal() {
		return accumulated + pending;
	}

	/**
	 * If pendingTime exceeds the cursor row's own cost, sums costs backward from the cursor until
	 * the sum reaches pendingTime or row 0 is reached (row 0 is not added). E.g. cursor 7 with
	 * pendingTime 630 adds rows 7 and 6 for 630; otherwise the result is 0, and getElapsedTime
	 * recomputes.
	 */
	private int computeBaseTime() {
		int time = 0;
		if (cursor != -1) {
			int row = cursor;
			if (pendingTime > cellData[cursor][1]) {
				while (pendingTime > time && row > 0) {
					time += cellData[row][1];
					row--;
				}
			}
		}
		return time;
	}

	static {
		layerTiles = new int[][][] {
				{ { 23, 25 }, { 75, 77 } },
				{ { 19, 21 }, { 71, 73 } },
				{{ 15, 17 }, { 67, 69 } } };

		tileIds = new int[] { 127, 128, 125, 126, 129 };

		// Columns per row: 0 is the level compared with stage.level, 1 is the time cost, 2 and 6
		// are label string ids, 3 and 7 are tile ids (-1 falls back, 0 draws nothing), and 4 and 8
		// are slot codes, for difficulty 0 and 1.
		cellData = new int[][] { { 1, 0, 170, 0, 0, 1, 170, 0, 0, 2 },
				{ 1, 0, 150, 30, 1, 3, 191, 83, 1, 3 },
				{ 1, 0, 130, 46, 2, 3, 171, 97, 2, 1 },
				{ 1, 0, 140, 40, 3, 1, 181, 91, 3, 3 },
				{ 1, 0, 155, 55, 4, 3, 196, 108, 4, 1 },
				{ 1, 0, 160, 61, 0, 1, 160, 114, 0, 1 },
				{ 1, 315, 132, 50, 2, 1, 173, 101, 2, 1 },
				{ 1, 315, 139, 38, 3, 2, 180, 89, 3, 1 },
				{ 1, 400, 153, 36, 1, 1, 194, 87, 1, 3 },
				{ 1, 400, 154, 54, 4, 2, 195, -1, 4, 1 },
				{ 1, 400, 163, -1, 0, 1, 163, -1, 0, 1 },
				{ 1, 400, 135, -1, 2, 3, 176, -1, 2, 3 },
				{ 1, 400, 143, -1, 3, 1, 184, -1, 3, 1 },
				{ 2, 530, 151, 32, 1, 2, 192, 81, 1, 2 },
				{ 2, 530, 157, 57, 4, 1, 198, 110, 4, 3 },
				{ 2, 673, 145, 44, 3, 2, 186, 95, 3, 3 },
				{ 2, 673, 165, -1, 0, 2, 165, -1, 0, 2 },
				{ 2, 673, 134, -1, 2, 3, 175, -1, 2, 2 },
				{ 2, 673, 169, -1, 0, 2, 169, -1, 0, 2 },
				{ 2, 673, 141, -1, 3, 3, 182, -1, 3, 2 },
				{ 3, 660, 161, 63, 0, 3, 161, 116, 0, 3 },
				{ 3, 660, 152, 34, 1, 1, 193, 79, 1, 1 },
				{ 3, 842, 138, -1, 2, 2, 179, 105, 2, 1 },
				{ 3, 842, 146, -1, 3, 2, 187, -1, 3, 2 },
				{ 3, 842, 167, -1, 0, 3, 167, -1, 0, 3 },
				{ 3, 842, 133, -1, 2, 2, 174, -1, 2, 2 },
				{ 3, 842, 156, -1, 4, 3, 197, -1, 4, 3 },
				{ 4, 1320, 149, 28, 1, 2, 190, 85, 1, 2 },
				{ 4, 1320, 162, 65, 0, 2, 162, 118, 0, 2 },
				{ 4, 1685, 136, 52, 2, 2, 177, 103, 2, 3 },
				{ 4, 1685, 158, -1, 4, 2, 199, -1, 4, 2 },
				{ 4, 1685, 142, -1, 3, 1, 183, -1, 3, 1 },
				{ 4, 1685, 148, 27, 1, 3, 189, -1, 1, 1 },
				{ 4, 1685, 164, -1, 0, 2, 164, -1, 0, 2 },
				{ 5, 2640, 131, 48, 2, 1, 172, 99, 2, 3 },
				{ 5, 2640, 159, 59, 4, 1, 200, 112, 4, 2 },
				{ 5, 3370, 144, 42, 3, 3, 185, 93, 3, 3 },
				{ 5, 3370, 166, -1, 0, 1, 166, -1, 0, 1 },
				{ 5, 3370, 147, -1, 3, 3, 188, -1, 3, 2 },
				{ 5, 3370, 137, -1, 2, 1, 178, -1, 2, 2 },
				{ 5, 3370, 168, -1, 0, 3, 168, -1, 0, 3 } };

	}
}
