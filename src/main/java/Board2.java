/*
 * Keeps the state of one player's board: five slots that each point at a row of a static item
 * table, progress through that table bought with points, per-reward use counts, and a counter
 * array of at least five entries. The generation (0 or 1) picks which half of each item row is
 * read for labels, sprites, slot types and values. addPoints pays toward the row at currentIndex
 * and calls advance, which reads labels through the shared hasLabel cache, to move to the next
 * labelled row. State is copied through a binary stream (save/load), through hashtables (writeTo,
 * collectUsed, restore), or from another Board2 (mergeFrom, mergeCounts, absorbScore). paint draws
 * the three fixed parts and the five slot sprites. owner must be set before addPoints or
 * getCurrentIndex, and sprites before paint or getSpriteHeight.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board2
{

	/**
	 * Indexed as [part][generation][selection]: three body parts, each with one sprite id per
	 * generation and selection; id + 1 is the mirrored image.
	 */
	private static final int[][][] partSprites = new int[][][]
	{
		{
		{ 63, 65 }, { 155, 157 }
		}, {
		{ 59, 61 }, { 151, 153 }
		}, {
		{ 55, 57 }, { 147, 149 }
		}
	};
	/**
	 * String ids for the five slot names, indexed by slot number through getSlotName.
	 */
	private static final int[] labelIds = new int[]
	{
		126, 127, 124, 125, 128
	};
	/**
	 * One row per item, read by column: 0 level needed to unlock, 1 unlock cost, then for
	 * generation 0 columns 2 to 5 and for generation 1 columns 6 to 9 hold the label string id,
	 * sprite id, slot type (0 to 4) and value. Rows are unlocked in this order.
	 */
	private static final int[][] itemTable = new int[][]
	{
		{
		1, 0, 169, 0, 0, 1, 169, 0, 0, 2
	}, {
		1, 0, 149, 71, 1, 3, 190, 163, 1, 3
	}, {
		1, 0, 129, 97, 2, 3, 170, 189, 2, 1
	}, {
		1, 0, 139, 81, 3, 1, 180, 173, 3, 3
	}, {
		1, 0, 154, 117, 4, 3, 195, 209, 4, 1
	}, {
		1, 0, 159, 127, 0, 1, 159, 219, 0, 1
	}, {
		1, 315, 131, 101, 2, 1, 172, 193, 2, 1
	}, {
		1, 315, 138, 79, 3, 2, 179, 171, 3, 1
	}, {
		1, 400, 152, 77, 1, 1, 193, 169, 1, 3
	}, {
		1, 400, 153, 115, 4, 2, 194, 207, 4, 1
	}, {
		1, 400, 162, 133, 0, 1, 162, 225, 0, 1
	}, {
		1, 400, 134, 107, 2, 3, 175, 199, 2, 3
	}, {
		1, 400, 142, 87, 3, 1, 183, 179, 3, 1
	}, {
		2, 530, 150, 73, 1, 2, 191, 161, 1, 2
	}, {
		2, 530, 156, 121, 4, 1, 197, 213, 4, 3
	}, {
		2, 673, 144, 91, 3, 2, 185, 183, 3, 3
	}, {
		2, 673, 164, 137, 0, 2, 164, 229, 0, 2
	}, {
		2, 673, 133, 105, 2, 3, 174, 197, 2, 2
	}, {
		2, 673, 168, 145, 0, 2, 168, 237, 0, 2
	}, {
		2, 673, 140, 83, 3, 3, 181, 175, 3, 2
	}, {
		3, 660, 160, 129, 0, 3, 160, 221, 0, 3
	}, {
		3, 660, 151, 75, 1, 1, 192, 159, 1, 1
	}, {
		3, 842, 137, 113, 2, 2, 178, 205, 2, 1
	}, {
		3, 842, 145, 93, 3, 2, 186, 185, 3, 2
	}, {
		3, 842, 166, 141, 0, 3, 166, 233, 0, 3
	}, {
		3, 842, 132, 103, 2, 2, 173, 195, 2, 2
	}, {
		3, 842, 155, 119, 4, 3, 196, 211, 4, 3
	}, {
		4, 1320, 148, 69, 1, 2, 189, 165, 1, 2
	}, {
		4, 1320, 161, 131, 0, 2, 161, 223, 0, 2
	}, {
		4, 1685, 135, 109, 2, 2, 176, 201, 2, 3
	}, {
		4, 1685, 157, 123, 4, 2, 198, 215, 4, 2
	}, {
		4, 1685, 141, 85, 3, 1, 182, 177, 3, 1
	}, {
		4, 1685, 147, 67, 1, 3, 188, 167, 1, 1
	}, {
		4, 1685, 163, 135, 0, 2, 163, 227, 0, 2
	}, {
		5, 2640, 130, 99, 2, 1, 171, 191, 2, 3
	}, {
		5, 2640, 158, 125, 4, 1, 199, 217, 4, 2
	}, {
		5, 3370, 143, 89, 3, 3, 184, 181, 3, 3
	}, {
		5, 3370, 165, 139, 0, 1, 165, 231, 0, 1
	}, {
		5, 3370, 146, 95, 3, 3, 187, 187, 3, 2
	}, {
		5, 3370, 136, 111, 2, 1, 177, 203, 2, 2
	}, {
		5, 3370, 167, 143, 0, 3, 167, 235, 0, 3
	}
	};
	// Per item and generation: 0 = not yet checked, 1 = no label, 2 = has a label
	private static byte[][] checkedCache;

	/**
	 * Field order must match load exactly. Counters 0 to 4 are not written, though the array
	 * length is.
	 */
	public final void save( DataOutputStream out )
	{
		// Any IOException ends the write silently, leaving the stream partly written.
		try
		{
			out.writeInt( generation );
			out.writeInt( score );
			out.writeInt( basePoints );
			out.writeInt( pendingPoints );
			// getMotto writes an empty string for a null motto, so load never gets null back from
			// this field.
			out.writeUTF( getMotto() );
			out.writeBoolean( manual );
			out.writeInt( currentIndex );
			out.writeInt( nextCost );
			out.writeInt( cachedCost );
			// The full length goes first so load can size the array before reading entries 5 and
			// up.
			out.writeInt( counters.length );
			for ( int c = 5; c < counters.length; c++ )
			{
				out.writeInt( counters[ c ] );
			}
			out.writeUTF( title );
			out.writeInt( selection );
			for ( int s = 0; s < 5; s++ )
			{
				out.writeInt( slots[ s ] );
			}
			if ( usedCounts != null )
			{
				out.writeInt( usedCounts.size() );
				for ( Enumeration e = usedCounts.keys(); e.hasMoreElements(); )
				{
					Integer k = ( Integer ) e.nextElement();
					Integer v = ( Integer ) usedCounts.get( k );
					out.writeInt( k );
					out.writeInt( v );
				}
			}
			else
			{
				out.writeInt( 0 );
			}
		}
		catch ( IOException ex )
		{
		}
	}

	/**
	 * Reads back what save wrote, in the same order. slots must already exist, as the constructor
	 * makes them. On an IOException the fields read so far keep their new values and the rest keep
	 * their old ones.
	 */
	public final void load( DataInputStream in )
	{
		try
		{
			generation = in.readInt();
			score = in.readInt();
			basePoints = in.readInt();
			pendingPoints = in.readInt();
			motto = in.readUTF();
			manual = in.readBoolean();
			currentIndex = in.readInt();
			nextCost = in.readInt();
			cachedCost = in.readInt();
			int size = in.readInt();
			// Counters 0 to 4 come back as zero, because save does not write them.
			counters = new int[ size ];
			for ( int c = 5; c < counters.length; c++ )
			{
				counters[ c ] = in.readInt();
			}
			title = in.readUTF();
			selection = in.readInt();
			for ( int s = 0; s < 5; s++ )
			{
				slots[ s ] = in.readInt();
			}
			int uc = in.readInt();
			usedCounts = new Hashtable( uc );
			for ( int i = 0; i < uc; i++ )
			{
				int k = in.readInt();
				int v = in.readInt();
				usedCounts.put( new Integer( k ), new Integer( v ) );
			}
		}
		catch ( IOException ex )
		{
		}
	}

	/**
	 * Preloads every sprite this class can draw, each with its mirrored partner at id + 1, so
	 * paint and flip find them ready. Item sprite ids of 0 or -1 mean no sprite and are skipped.
	 */
	public static void collectRegions( Layout l )
	{
		for ( int s = 0; s < partSprites.length; s++ )
		{
			for ( int v = 0; v < partSprites[ s ].length; v++ )
			{
				l.preload( partSprites[ s ][ v ][ 1 ] );
				l.preload( partSprites[ s ][ v ][ 1 ] + 1 );
				l.preload( partSprites[ s ][ v ][ 0 ] );
				l.preload( partSprites[ s ][ v ][ 0 ] + 1 );
			}
		}
		// Both generations' sprite columns (3 and 7) are loaded, so one call serves either
		// generation.
		for ( int i = 0; i < itemTable.length; i++ )
		{
			if ( itemTable[ i ][ 3 ] != 0 && itemTable[ i ][ 3 ] != -1 )
			{
				l.preload( itemTable[ i ][ 3 ] );
				l.preload( itemTable[ i ][ 3 ] + 1 );
			}
			if ( itemTable[ i ][ 7 ] != 0 && itemTable[ i ][ 7 ] != -1 )
			{
				l.preload( itemTable[ i ][ 7 ] );
				l.preload( itemTable[ i ][ 7 ] + 1 );
			}
		}
	}

	/**
	 * Draws eight layers in a fixed order at (x, y) plus the board offset, then an optional tag
	 * sprite above the figure. Nothing is drawn when restore marked the board invalid or no sprite
	 * array is set.
	 */
	public final void paint( Graphics g, int x, int y, boolean flip, boolean paintTag, boolean pause )
	{
		if ( !valid || sprites == null )
			return;
		int sw = Resources.getScreenWidth();
		int sh = Resources.getScreenHeight();
		int tx = x + offsetX;
		int ty = y + offsetY;
		// Column of itemTable that holds this generation's sprite id.
		int spriteCol = generation == 0 ? 3 : 7;
		int id = 0;
		// Layer order: part 0, slot 4, slot 3, part 1, slot 2, part 2, slot 1, slot 0. q == 1 has
		// no case of its own and reaches default, which is slot 4.
		for ( int q = 0; q < 8; q++ )
		{
			switch ( q )
			{
				case 0:
					id = partSprites[ 0 ][ generation ][ selection ];
					break;
				case 2:
					id = itemTable[ slots[ 3 ] ][ spriteCol ];
					// A missing item sprite falls back to a fixed id for this generation, so the
					// layer is still drawn.
					if ( id == -1 )
					{
						id = generation == 0 ? 79 : 171;
					}
					break;
				case 3:
					id = partSprites[ 1 ][ generation ][ selection ];
					break;
				case 4:
					id = itemTable[ slots[ 2 ] ][ spriteCol ];
					if ( id == -1 )
					{
						id = generation == 0 ? 101 : 193;
					}
					break;
				case 5:
					id = partSprites[ 2 ][ generation ][ selection ];
					break;
				case 6:
					id = itemTable[ slots[ 1 ] ][ spriteCol ];
					if ( id == -1 )
					{
						id = generation == 0 ? 69 : 161;
					}
					break;
				case 7:
					id = itemTable[ slots[ 0 ] ][ spriteCol ];
					if ( id == -1 )
					{
						id = generation == 0 ? 127 : 221;
					}
					break;
				default:
					id = itemTable[ slots[ 4 ] ][ spriteCol ];
					if ( id == -1 )
					{
						id = generation == 0 ? 121 : 213;
					}
					break;
			}
			// Id 0 means the item has no image for this layer (row 0 has sprite 0 in both
			// generations), so nothing is drawn.
			if ( id == 0 || id == -1 )
				continue;
			// When slot 0 holds any row other than 0, these four slot-1 sprites of generation 0
			// are replaced by sprite 71.
			if ( q == 6 && ( id == 77 || id == 73 || id == 69 || id == 75 ) )
			{
				if ( slots[ 0 ] != 0 )
				{
					id = 71;
				}
			}
			// The mirrored image follows the normal one
			if ( flip )
			{
				id++;
			}
			Sprite s = sprites[ id ];
			if ( s != null )
			{
				// Culling: the sprite's top-left corner is the anchor point minus the anchor
				// offset. It is drawn only if its box overlaps the screen, for example sw = 240,
				// tx = 250, anchor x 20 gives sx = 230, which is still on screen.
				int sx = tx - s.getAnchorX();
				if ( sx < sw )
				{
					int sy = ty - s.getAnchorY();
					if ( sy < sh )
					{
						if ( sx > -s.getWidth() && sy > -s.getHeight() )
						{
							s.draw( g, tx, ty );
						}
					}
				}
			}
		}
		// The tag is left out while paused. paintTag takes precedence over the assisted marker.
		if ( !pause )
		{
			Sprite t = null;
			if ( paintTag )
			{
				t = sprites[ 252 ];
			}
			else if ( isAssisted() )
			{
				t = sprites[ 253 ];
			}
			if ( t != null )
			{
				// The tag is placed 2 pixels above the top of sprite 55 and centred on it. With
				// anchor x 10 and width 30 it sits at tx + 5, or at tx - 5 when flipped.
				int y2 = ty - sprites[ 55 ].getAnchorY() - 2;
				int x2;
				if ( flip )
				{
					x2 = tx + sprites[ 55 ].getAnchorX() - ( sprites[ 55 ].getWidth() >> 1 );
				}
				else
				{
					x2 = tx - sprites[ 55 ].getAnchorX() + ( sprites[ 55 ].getWidth() >> 1 );
				}
				int ssx = x2 - t.getAnchorX();
				if ( ssx < sw )
				{
					int ssy = y2 - t.getAnchorY();
					if ( ssy < sh )
					{
						if ( ssx > -t.getWidth() && ssy > -t.getHeight() )
						{
							t.draw( g, x2, y2 );
						}
					}
				}
			}
		}
	}

	/**
	 * Only adds to the running total; nothing in this class reads it.
	 */
	public final void addElapsed( int m )
	{
		elapsed += m;
	}


	/**
	 * Indexed directly by sprite id, including the mirrored id + 1, so it must cover every id used
	 * by paint.
	 */
	public Sprite[] sprites;
	/**
	 * Five entries, one per slot type, each a row index into itemTable.
	 */
	private int[] slots;

	/**
	 * Points still owed before the row at currentIndex unlocks; 0 when nothing is left to unlock.
	 */
	public int nextCost;

	/**
	 * Total cost of the current target as returned by getRemainingCost when positive. advance
	 * resets it to 0 so it is worked out again.
	 */
	public int cachedCost;

	/**
	 * Rows unlocked since the last clearPending; getRecentLabels returns this many labels.
	 */
	private int completed;
	/**
	 * Cleared by restore on bad input; paint then draws nothing.
	 */
	private boolean valid = true;
	/**
	 * 25 entries, the same as the default length of counters.
	 */
	public static final int[] questionTextIds = new int[]
	{
		450, 451, 452, 453, 454, 410, 412, 414, 416, 418, 420, 422, 424, 426, 428, 430, 432, 434, 436, 438, 440, 442, 444,
		446, 448
	};
	/**
	 * Entries 0 to 4 are set by initCounters and entries 5 and up by setCounter or decodeCounters.
	 * Zero means the entry is empty.
	 */
	private int[] counters;
	public GameState owner;
	/**
	 * Static, so the first board to call getSpriteHeight fixes the value for every board.
	 */
	private static int cachedHeight;
	public String title;
	public int generation;
	public String motto;
	public int bonus;
	public int score;
	public int basePoints;
	public int pendingPoints;
	private boolean manual;

	private long elapsed;
	public int selection;
	private short offsetX;
	private short offsetY;
	/**
	 * Reward tag (Integer) to use count (Integer).
	 */
	private Hashtable usedCounts;

	/**
	 * Created only by resetTakenFrom, which must run before pickUntaken or allTaken.
	 */
	private boolean[] taken;
	public int extraMoves;
	public boolean dirty;

	public Board2( String t, int g, boolean m )
	{
		title = t;
		generation = g;

		slots = new int[ 5 ];
		manual = m;
		selection = 0;
		// Slot-type column for this generation.
		int column = g == 0 ? 4 : 8;
		int i2;
		// -1 marks a slot that no table row has filled yet.
		for ( i2 = 0; i2 < slots.length; i2++ )
		{
			slots[ i2 ] = -1;
		}
		// Each slot starts with the first item of its type
		for ( i2 = 0; i2 < itemTable.length; i2++ )
		{
			int n = itemTable[ i2 ][ column ];
			if ( slots[ n ] == -1 )
			{
				slots[ n ] = i2;
			}
		}

		// currentIndex starts at 0 and advance steps past it first. For generation 0 it skips rows
		// 1 to 5, which cost 0, and stops at row 6 with nextCost 315 if row 6 has a label.
		advance();
		usedCounts = new Hashtable();
		counters = new int[ 25 ];
		motto = Resources.getString( 355 );
	}

	public Board2()
	{
		this( null, 0, true );
	}

	/**
	 * Moves currentIndex to the next row that costs something and has a label, summing the cost of
	 * every row it passes. An unlabelled row's cost is therefore added to the next labelled row.
	 * Running off the end sets currentIndex to -1, which means all rows are unlocked. A call at -1
	 * changes only cachedCost.
	 */
	private void advance()
	{
		cachedCost = 0;
		if ( currentIndex != -1 )
		{
			int sum = 0;
			do
			{
				currentIndex++;
				if ( currentIndex < itemTable.length )
				{
					sum += itemTable[ currentIndex ][ 1 ];
				}
			}
			while ( currentIndex < itemTable.length && ( itemTable[ currentIndex ][ 1 ] == 0 || !hasLabel( currentIndex ) ) );
			// Example: rows 6 and 7 cost 315 each. If row 6 had no label, the loop would stop at
			// row 7 with nextCost 630.
			if ( currentIndex < itemTable.length )
			{
				nextCost = sum;
				return;
			}
			else
			{
				currentIndex = -1;
				nextCost = 0;
			}
		}
	}

	/**
	 * Slot numbers outside 0 to 4 are ignored; the row index is not checked.
	 */
	public final void setSlot( int s, int i )
	{
		if ( s >= 0 && s < 5 )
		{
			slots[ s ] = i;
		}
	}

	private int[] savedSlots;

	/**
	 * Also clears the unlock count, so hasPending starts fresh from this point.
	 */
	public final void snapshot()
	{
		clearPending();
		if ( savedSlots == null )
		{
			savedSlots = new int[ 5 ];
		}
		for ( int i = 0; i < 5; i++ )
		{
			savedSlots[ i ] = slots[ i ];
		}
	}

	/**
	 * Compares against the copy made by snapshot, which must have run first.
	 */
	public final boolean hasChanged()
	{
		for ( int s = 0; s < 5; s++ )
		{
			if ( savedSlots[ s ] != slots[ s ] )
				return true;
		}
		return false;
	}

	public final boolean isEntryFilled( int n )
	{
		if ( n < 0 || n >= counters.length )
			return false;
		if ( counters[ n ] == 0 )
			return false;
		return true;
	}

	/**
	 * Entries 0 to 4 cannot be set here; only initCounters writes them.
	 */
	public final void setCounter( int n, int v )
	{
		if ( n >= 5 && n < counters.length )
		{
			counters[ n ] = v;
		}
	}

	public final int getCounter( int i )
	{
		if ( i >= 0 && i < counters.length )
		{
			return counters[ i ];
		}
		return 0;
	}

	public final String getMotto()
	{
		if ( motto == null )
			return "";
		return motto;
	}

	/**
	 * Uses the anchor y of part 2 for the current generation and selection. A result of 0 is
	 * worked out again on each call.
	 */
	public final int getSpriteHeight()
	{
		if ( cachedHeight == 0 )
		{
			int c = partSprites[ 2 ][ generation ][ selection ];
			cachedHeight = sprites[ c ].getAnchorY();
		}
		return cachedHeight;
	}

	public final int getSlot( int s )
	{
		return slots[ s ];
	}

	/**
	 * Column 5 or 9 holds the item's value for this generation.
	 */
	public final int getSlotValue( int s )
	{
		int t = generation == 0 ? 5 : 9;
		return itemTable[ slots[ s ] ][ t ];
	}

	/**
	 * Resources returns the string; an empty one counts as no label in hasLabel.
	 */
	public final String getLabel( int i )
	{
		int t = generation == 0 ? 2 : 6;
		return Resources.getString( itemTable[ i ][ t ] );
	}

	public static String getSlotName( int i )
	{
		return Resources.getString( labelIds[ i ] );
	}

	/**
	 * Row being unlocked, or -1 once every row is unlocked.
	 */
	private int currentIndex;

	public int lastIndex;

	/**
	 * Walks back from the current target, or from past the last row when all are unlocked,
	 * collecting one label for each completed row and skipping unlabelled rows. The newest comes
	 * first. Example: currentIndex 8 and completed 2 give the labels of rows 7 and 6. completed
	 * must not exceed the number of labelled rows behind the start.
	 */
	public final String[] getRecentLabels()
	{
		String[] labels = new String[ completed ];
		int c = completed;
		int i2;
		int l;
		if ( currentIndex != -1 )
		{
			i2 = currentIndex;
		}
		else
		{
			i2 = itemTable.length;
		}
		l = 0;
		while ( c > 0 )
		{
			if ( !hasLabel( i2 - 1 ) && i2 > 0 )
			{
				i2--;
			}
			else
			{
				labels[ l++ ] = getLabel( i2 - 1 );
				c--;
				i2--;
			}
		}
		return labels;
	}

	public final boolean hasPending()
	{
		if ( completed > 0 )
			return true;
		return false;
	}

	public final void clearPending()
	{
		completed = 0;
	}

	public final int getTotalScore()
	{
		return basePoints + pendingPoints + score;
	}

	/**
	 * Every point ends up in basePoints. What changes is how far it pays toward the current
	 * target. A target whose level is above the owner's takes points without progress. At equal
	 * level points pay one for one; below it each point counts twice. Loops so a large sum can
	 * unlock several rows. p of 0 or less does nothing.
	 */
	public final void addPoints( int p )
	{
		while ( p > 0 )
		{
			if ( currentIndex != -1 && nextCost > 0 )
			{
				if ( itemTable[ currentIndex ][ 0 ] <= owner.level )
				{
					if ( itemTable[ currentIndex ][ 0 ] == owner.level )
					{
						if ( p >= nextCost )
						{
							basePoints = basePoints + nextCost;
							p -= nextCost;
							completed++;
							advance();
						}
						else
						{
							nextCost -= p;
							basePoints = basePoints + p;
							p = 0;
						}
					}
					// Items below the owner's level are unlocked at double rate
					else if ( itemTable[ currentIndex ][ 0 ] < owner.level )
					{
						// Example: nextCost 315 and p = 200 at a lower level: 400 covers 315, so
						// 157 points are used, 43 carry on, and the odd point is rounded away by
						// the shift.
						if ( ( p << 1 ) >= nextCost )
						{
							basePoints = basePoints + ( nextCost >> 1 );
							p -= nextCost >> 1;
							completed++;
							advance();
						}
						else
						{
							// With p = 100 against 315, nextCost drops by 200 to 115 and all 100
							// points go to basePoints.
							nextCost -= p << 1;
							basePoints = basePoints + p;
							p = 0;
						}
					}
					else
					{
						basePoints += p;
						p = 0;
					}
				}
				else
				{
					basePoints = basePoints + p;
					p = 0;
				}
			}
			else
			{
				basePoints = basePoints + p;
				p = 0;
			}
		}
	}

	public final String getOwnerName()
	{
		if ( owner != null )
		{
			return owner.title;
		}
		return null;
	}

	/**
	 * Caches the result per row and column in the static checkedCache, so each label string is
	 * fetched only once for all boards. Rows outside the table have no label.
	 */
	private boolean hasLabel( int i )
	{
		if ( i < 0 || i >= itemTable.length )
			return false;

		if ( checkedCache == null )
		{
			checkedCache = new byte[ itemTable.length ][];
		}
		if ( checkedCache[ i ] == null )
		{
			checkedCache[ i ] = new byte[ itemTable[ i ].length ];
		}
		int t = generation == 0 ? 2 : 6;
		if ( checkedCache[ i ][ t ] == 0 )
		{
			checkedCache[ i ][ t ] = 1;
			if ( getLabel( i ).length() > 0 )
			{
				checkedCache[ i ][ t ] = 2;
			}
		}
		if ( checkedCache[ i ][ t ] == 2 )
			return true;
		return false;
	}

	public final boolean isAssisted()
	{
		if ( !manual )
			return true;
		return false;
	}

	/**
	 * The argument is stored negated, so setManual(true) makes isAssisted return true.
	 */
	public final void setManual( boolean m )
	{
		manual = !m;
	}

	/**
	 * Rebuilds the full cost of the current target: its own cost plus the costs of the unlabelled
	 * rows just before it, the same rows advance summed. It does not subtract points already paid.
	 * A positive cachedCost is returned without walking the table.
	 */
	public final int getRemainingCost()
	{
		if ( currentIndex != -1 )
		{
			if ( cachedCost > 0 )
				return cachedCost;

			int sum = 0;
			int offset = 1;
			if ( hasLabel( currentIndex ) )
			{
				sum += itemTable[ currentIndex ][ 1 ];
			}
			while ( !hasLabel( currentIndex - offset ) )
			{
				sum += itemTable[ currentIndex - offset ][ 1 ];
				offset++;
			}
			return sum;
		}
		return 0;
	}

	/**
	 * Writes the fields restore reads, under the same keys. Score is not included; restore takes
	 * it from the key scr.
	 */
	public final void writeTo( Hashtable h, boolean withMotto )
	{
		h.put( "gen", new Integer( generation ) );
		h.put( "cig", new Integer( currentIndex ) );
		h.put( "sfg", new Integer( nextCost ) );
		h.put( "sc", new Integer( selection ) );
		if ( withMotto )
		{
			h.put( "gr", motto );
		}
		// Counters from index 5 on as one decimal string; see decodeCounters.
		h.put( "ta", encodeCounters() );
		h.put( "ss", new Integer( slots[ 4 ] ) );
		h.put( "ps", new Integer( slots[ 3 ] ) );
		h.put( "st", new Integer( slots[ 2 ] ) );
		h.put( "hr", new Integer( slots[ 1 ] ) );
		h.put( "ht", new Integer( slots[ 0 ] ) );
	}

	/**
	 * Adds one hashtable with keys tag, used and count for each reward used at least once; restore
	 * reads tag and count back.
	 */
	public final void collectUsed( Vector list )
	{
		for ( Enumeration e = usedCounts.keys(); e.hasMoreElements(); )
		{
			Integer k = ( Integer ) e.nextElement();
			Integer v = ( Integer ) usedCounts.get( k );
			if ( v.intValue() > 0 )
			{
				Hashtable h = new Hashtable();
				h.put( "tag", k );
				h.put( "used", new Integer( 1 ) );
				h.put( "count", v );
				list.addElement( h );
			}
		}
	}
	// Counters from index 5 on, one digit each
	private String encodeCounters()
	{
		// Values must stay within 0 to 9 to survive decodeCounters. For example 1, 0, 2 becomes
		// "102".
		String d = "";
		for ( int i = 5; i < counters.length; i++ )
		{
			d = d + counters[ i ];
		}
		return d;
	}

	/**
	 * Rebuilds counters with entries 0 to 4 at zero and one entry per character after them. A
	 * non-digit character makes parseInt throw. An empty string gives the default 25 zeroes.
	 */
	private void decodeCounters( String data )
	{
		if ( data.length() > 0 )
		{
			counters = new int[ 5 + data.length() ];
			int i = 5, j = 0;
			while ( i < counters.length )
			{
				counters[ i++ ] = Integer.parseInt( data.charAt( j++ ) + "" );
			}
		}
		else
		{
			counters = new int[ 25 ];
			for ( int i = 0; i < counters.length; i++ )
			{
				counters[ i ] = 0;
			}
		}
	}

	/**
	 * Fills this board from a hashtable written by writeTo plus a score under scr. Keys cig, sfg,
	 * sc and scr must be present. When userChanges is set, each slot key is checked before use,
	 * and a bad value marks the board invalid instead of being stored.
	 */
	public final void restore( Hashtable h, Vector used, boolean userChanges )
	{
		// A missing or out-of-range generation only marks the board invalid; the rest is still
		// read.
		generation = ( h.get( "gen" ) != null )? ( ( Integer ) h.get( "gen" ) ).intValue() : -1;
		if ( generation != 0 && generation != 1 )
		{
			valid = false;
		}
		currentIndex = ( ( Integer ) h.get( "cig" ) ).intValue();
		nextCost =     ( ( Integer ) h.get( "sfg" ) ).intValue();
		selection =    ( ( Integer ) h.get( "sc" ) ).intValue();
		int sc =       ( ( Integer ) h.get( "scr" ) ).intValue();
		// While busy, pending points are dropped if the incoming score gain covers them, and
		// otherwise moved into basePoints. Example: score 100 and pending 30: an incoming 140
		// gives a gain of 40, so pending is dropped, while an incoming 110 gives 10, so basePoints
		// gains 30.
		if ( DCCafeKakuro.busy )
		{
			int diff = sc - score;
			if( diff >= pendingPoints )
				pendingPoints = 0;
			else
			{
				basePoints += pendingPoints;
				pendingPoints = 0;
			}
		}
		score = sc;
		if ( userChanges )
		{
			// Any generation other than 1 uses the generation-0 columns.
			int l = generation == 1 ? 8 : 4;
			int t = generation == 1 ? 7 : 3;
			int n0 = ( h.get( "ss" ) != null )? ( ( Integer ) h.get( "ss" ) ).intValue() : -1;
			if ( n0 > -1 )
			{
				// A slot index is accepted only if its row exists, its slot type matches the slot,
				// and its sprite id lies between 1 and 270. A missing key or a negative index
				// leaves the slot as it was.
				if ( ( n0 < itemTable.length ) && ( itemTable[ n0 ][ l ] == 4 ) && ( itemTable[ n0 ][ t ] > 0 ) && ( itemTable[ n0 ][ t ] < 271 ) )
				{
					setSlot( 4, n0 );
				}
				else
				{
					valid = false;
				}
			}
			int n1 = ( h.get( "ps" ) != null )? ( ( Integer ) h.get( "ps" ) ).intValue() : -1;
			if ( n1 > -1 )
			{
				if ( ( n1 < itemTable.length ) && ( itemTable[ n1 ][ l ] == 3 ) && ( itemTable[ n1 ][ t ] > 0 ) && ( itemTable[ n1 ][ t ] < 271 ) )
				{
					setSlot( 3, n1 );
				}
				else
				{
					valid = false;
				}
			}
			int n2 = ( h.get( "st" ) != null )? ( ( Integer ) h.get( "st" ) ).intValue() : -1;
			if ( n2 > -1 )
			{
				if ( ( n2 < itemTable.length ) && ( itemTable[ n2 ][ l ] == 2 ) && ( itemTable[ n2 ][ t ] > 0 ) && ( itemTable[ n2 ][ t ] < 271 ) )
				{
					setSlot( 2, n2 );
				}
				else
				{
					valid = false;
				}
			}
			int n3 = ( h.get( "hr" ) != null )? ( ( Integer ) h.get( "hr" ) ).intValue() : -1;
			if ( n3 > -1 )
			{
				if ( ( n3 < itemTable.length ) && ( itemTable[ n3 ][ l ] == 1 ) && ( itemTable[ n3 ][ t ] > 0 ) && ( itemTable[ n3 ][ t ] < 271 ) )
				{
					setSlot( 1, n3 );
				}
				else
				{
					valid = false;
				}
			}
			int n4 = ( h.get( "ht" ) != null )? ( ( Integer ) h.get( "ht" ) ).intValue() : -1;
			if ( n4 > -1 )
			{
				if ( ( n4 < itemTable.length ) && ( itemTable[ n4 ][ l ] == 0 ) && ( itemTable[ n4 ][ t ] > 0 ) && ( itemTable[ n4 ][ t ] < 271 ) )
				{
					setSlot( 0, n4 );
				}
				else
				{
					valid = false;
				}
			}
		}
		motto = ( String ) h.get( "gr" );
		decodeCounters( ( String ) h.get( "ta" ) );
		// Counts are put over the existing table, so tags not in the list keep their old counts.
		if ( used != null )
		{
			for ( int c = 0; c < used.size(); c++ )
			{
				Hashtable u = ( Hashtable ) used.elementAt( c );
				if ( u != null && !u.isEmpty() )
				{
					Integer tag = ( Integer ) u.get( "tag" );
					Integer count = ( Integer ) u.get( "count" );
					usedCounts.put( tag, count );
				}
			}
		}
		if ( currentIndex != -1 )
		{
			// The stored target may have lost its label in this generation, so advance moves to
			// the next labelled row.
			if ( !hasLabel( currentIndex ) )
			{
				advance();
			}
			cachedCost = computeStepOffset();
		}
	}

	public final int getCurrentIndex()
	{
		if ( currentIndex == -1 )
			return -1;
		// A target above the owner's level is reported as none.
		if ( itemTable[ currentIndex ][ 0 ] > owner.level )
			return -1;
		else
		{
			return currentIndex;
		}
	}

	public final int getSlotType( int i )
	{
		int t = generation == 0 ? 4 : 8;
		return itemTable[ i ][ t ];
	}

	// Puts the n-th item of the given slot type into that slot
	public final void selectSlotItem( int type, int n )
	{
		// Counting starts at 0 and goes by table order. If the type has fewer than n + 1 items,
		// the slot is left unchanged. Example: generation 0, type 1 and n = 1 picks row 8, because
		// row 1 is the first item of that type.
		int count = 0;
		int t = generation == 0 ? 4 : 8;
		for ( int i = 0; i < itemTable.length; i++ )
		{
			int slotType = itemTable[ i ][ t ];
			if ( slotType == type && count == n )
			{
				slots[ type ] = i;
				return;
			}
			if ( slotType == type )
			{
				count++;
			}
		}
	}

	/**
	 * Starts a new round: all 25 entries untaken, and the first five counters rebuilt against x.
	 */
	public final void resetTakenFrom( Board2 x )
	{
		taken = new boolean[ 25 ];
		initCounters( x );
	}

	/**
	 * Draws random indices until one lands on a filled entry not yet taken, then marks it. The
	 * allTaken check first makes sure such an entry exists.
	 */
	public final int pickUntaken()
	{
		if ( allTaken() )
			return -1;
		int n;
		do
		{
			n = GameBase.nextRandom() % 25;
		}
		while ( !isEntryFilled( n ) || taken[ n ] );
		taken[ n ] = true;
		return n;
	}

	/**
	 * Each move is worth 25 points through addPoints; dirty flags the change.
	 */
	public final void addMoves( int n )
	{
		addPoints( n * 25 );
		extraMoves += n;
		dirty = true;
	}

	public final boolean allTaken()
	{
		for ( int i = 0; i < taken.length; i++ )
		{
			if ( !taken[ i ] && isEntryFilled( i ) )
				return false;
		}
		return true;
	}

	/**
	 * Returns a random empty counter index, from 0 to 24 when all is set, otherwise from 5 to 24.
	 * The scan only makes sure an empty entry exists before the random loop starts.
	 */
	public final int pickEmptyCounter( boolean all )
	{
		boolean found = false;
		int start = all ? 0 : 5;
		for ( int i = start; i < counters.length; i++ )
		{
			if ( counters[ i ] == 0 )
			{
				found = true;
			}
		}
		if ( !found )
			return -1;
		int n;
		do
		{
			if ( all )
			{
				n = GameBase.nextRandom() % 25;
			}
			else
			{
				n = GameBase.nextRandom() % 20 + 5;
			}
		}
		while ( isEntryFilled( n ) );
		return n;
	}

	// The first five counters hold 1 or 2 for the comparisons against x
	private void initCounters( Board2 x )
	{
		// Entry 0 is 1 on a coin flip, but only when some reward has been used and not all have.
		// Entries 1 and 3 are pure coin flips. Entries 2 and 4 are 1 when this board beats x on
		// total score or total use count.
		counters[ 0 ] = getTotalCount() > 0 && usedCounts.size() < DCCafeKakuro.rewards.size() && ( GameBase.nextRandom() & 1 ) == 1 ? 1 : 2;
		// Once every reward has been used, entry 0 is forced to 1.
		if ( DCCafeKakuro.rewards.size() == usedCounts.size() )
		{
			counters[ 0 ] = 1;
		}
		counters[ 1 ] = ( GameBase.nextRandom() & 1 ) == 1 ? 1 : 2;
		counters[ 2 ] = getTotalScore() > x.getTotalScore() ? 1 : 2;
		counters[ 3 ] = ( GameBase.nextRandom() & 1 ) == 1 ? 1 : 2;
		counters[ 4 ] = getTotalCount() > x.getTotalCount() ? 1 : 2;
	}

	public final int getTotalCount()
	{
		if ( usedCounts == null )
			return 0;
		int sum = 0;
		for ( Enumeration e = usedCounts.keys(); e.hasMoreElements(); )
		{
			Integer k = ( Integer ) e.nextElement();
			sum += ( ( Integer ) usedCounts.get( k ) ).intValue();
		}
		return sum;
	}

	public final int getCount( int i )
	{
		if ( usedCounts == null )
			return 0;
		Integer v = ( Integer ) usedCounts.get( new Integer( i ) );
		if ( v == null )
			return 0;
		return v.intValue();
	}

	/**
	 * Last table row when everything is unlocked.
	 */
	public final int getPreviousIndex()
	{
		if ( currentIndex == -1 )
		{
			return itemTable.length - 1;
		}
		else
		{
			return currentIndex - 1;
		}
	}

	public final void incrementCount( int i )
	{
		Integer o = ( Integer ) usedCounts.get( new Integer( i ) );
		int x = 0;
		if ( o != null )
		{
			x = o.intValue();
		}
		x++;
		usedCounts.put( new Integer( i ), new Integer( x ) );
	}

	/**
	 * Returns the label of a random item for slot sl other than the one equipped. Draws n from 0
	 * to 4 and walks the items of that slot type. If the n-th is equipped or unlabelled, n moves
	 * on to the next one. If no match is found, it uses the first eligible item, or row 0 when
	 * there is none.
	 */
	public final String pickAlternative( int sl )
	{
		int n = GameBase.nextRandom() % 5;
		int t = generation == 0 ? 4 : 8;
		int i;
		int seen = 0;
		int fallback = 0;

		for ( i = 0; i < itemTable.length; i++ )
		{
			if ( itemTable[ i ][ t ] == sl )
			{
				if ( fallback == 0 && i != getSlot( sl ) && hasLabel( i ) )
				{
					fallback = i;
				}
				if ( seen == n )
				{
					if ( i != getSlot( sl ) && hasLabel( i ) )
					{
						return getLabel( i );
					}
					else
					{
						n++;
					}
				}
				seen++;
			}
		}

		return getLabel( fallback );
	}

	public final String getSlotLabel( int i )
	{
		return getLabel( getSlot( i ) );
	}

	/**
	 * With owned, picks a random used reward; otherwise a random unused one. Either way it returns
	 * the first element of that reward's Vector. owned requires usedCounts to be non-empty, as its
	 * size is the modulo divisor.
	 */
	public final String pickRandomLabel( boolean owned )
	{
		int n;
		int m;
		Enumeration e;
		if ( owned )
		{
			n = GameBase.nextRandom() % usedCounts.size();
			for ( e = usedCounts.keys(), m = 0; e.hasMoreElements() && m <= n; m++ )
			{
				Integer i = ( Integer ) e.nextElement();
				if ( m == n )
				{
					return ( String ) ( ( Vector ) DCCafeKakuro.rewards.get( i ) ).elementAt( 0 );
				}
			}
		}
		else
		{
			if ( DCCafeKakuro.rewards.size() == usedCounts.size() )
				return "";
			// n is a position among the unused rewards. Each used key met raises n and m together
			// so it is skipped. Example: keys A (used), B, C with n = 1: A raises n to 2, B moves
			// m to 2, so C is returned.
			n = GameBase.nextRandom() % ( DCCafeKakuro.rewards.size() - usedCounts.size() );
			for ( e = DCCafeKakuro.rewards.keys(), m = 0; e.hasMoreElements() && m <= n; )
			{
				Integer i = ( Integer ) e.nextElement();
				if ( getCount( i.intValue() ) > 0 )
				{
					n++;
					m++;
				}
				else
				{
					if ( m == n )
					{
						return ( String ) ( ( Vector ) DCCafeKakuro.rewards.get( i ) ).elementAt( 0 );
					}
					m++;
				}
			}
		}
		return "";
	}

	/**
	 * Fills only the counters this board has empty, takes the motto from x while groupPending is
	 * set, then merges progress and counts.
	 */
	public final void mergeFrom( Board2 x )
	{
		if ( x != null )
		{
			for ( int i = 0; i < counters.length; i++ )
			{
				if ( counters[ i ] == 0 )
				{
					counters[ i ] = x.getCounter( i );
				}
			}
			if ( DCCafeKakuro.groupPending )
			{
				motto = x.motto;
			}
			mergeCounts( x );
		}
	}

	public final void absorbScore( Board2 x )
	{
		int newScore = x.score;
		// Same rule as in restore: pending points move into basePoints only if the other score
		// gain does not cover them.
		int scoreDiff = x.score - score;
		if ( scoreDiff >= pendingPoints )
		{
			pendingPoints = 0;
		}
		else
		{
			basePoints = basePoints + pendingPoints;
			pendingPoints = 0;
		}
		score = newScore;
	}

	/**
	 * Keeps the further progress of the two boards: x's target if it is further along, or finished
	 * if x is finished. A finished board stays finished. Counts are merged per reward tag by
	 * taking the larger value, so counts never go down.
	 */
	public final void mergeCounts( Board2 x )
	{
		Enumeration e;
		if ( currentIndex != -1 && x.currentIndex != -1 )
		{
			if ( currentIndex < x.currentIndex )
			{
				currentIndex = x.currentIndex;
				nextCost = x.nextCost;
				cachedCost = computeStepOffset();
			}
		}
		else if ( currentIndex != -1 && x.currentIndex == -1 )
		{
			currentIndex = -1;
			nextCost = 0;
		}
		// Only tags present in the reward table are merged; other tags in x are ignored.
		for ( e = DCCafeKakuro.rewards.keys(); e.hasMoreElements(); )
		{
			Integer i = ( Integer ) e.nextElement();
			Integer v = new Integer( x.getCount( i.intValue() ) );
			if ( usedCounts.containsKey( i ) )
			{
				if ( getCount( i.intValue() ) < x.getCount( i.intValue() ) )
				{
					usedCounts.remove( i );
					usedCounts.put( i, v );
				}
			}
			else if ( x.getCount( i.intValue() ) > 0 && v.intValue() > 0 )
			{
				usedCounts.put( i, v );
			}
		}
	}

	public static int getTableSize()
	{
		return itemTable.length;
	}

	public final int getTotalPoints()
	{
		return basePoints + pendingPoints;
	}

	/**
	 * When nextCost is above the current row's own cost, adds row costs walking backward from the
	 * current row until the sum reaches nextCost or row 0. Example: currentIndex 7 (cost 315) with
	 * nextCost 500 adds rows 7 and 6 for 630. Otherwise it returns 0, so getRemainingCost works
	 * the cost out again.
	 */
	private int computeStepOffset()
	{
		int offset = 0;
		if ( currentIndex != -1 )
		{
			int tempCount = currentIndex;
			if ( nextCost > itemTable[ currentIndex ][ 1 ] )
			{
				while ( nextCost > offset && tempCount > 0 )
				{
					offset += itemTable[ tempCount ][ 1 ];
					tempCount--;
				}
			}
		}
		return offset;
	}

}
