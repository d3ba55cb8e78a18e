/*
 * Tracks one player's progress through a fixed table of unlockable rows: the next target row, the
 * points still needed to reach it, the row shown in each of five slots, a score split into three
 * parts, and per-tag counters. addPoints spends incoming points against stepsToNext, calls
 * advanceIndex to move to the next unlocked row with a nonzero cost, and counts each row reached
 * in pendingCount for getHintLabels. State moves through save/load streams, through
 * exportTo/importFrom Hashtables, and through mergeScore/mergeProgress with another instance.
 * paintCells layers eight sprites, whose ids and mirrored ids collectRegions lists ahead of time.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The lookup tables are read by index. tileSprites is read as [layer][mode][stageIndex], so mode
 * and stageIndex must each be 0 or 1. In levelTable, column 0 is a tier compared with board.level
 * and column 1 is a cost in points. Columns 2, 3 and 4 hold the label id, sprite id and slot
 * number (0..4) for mode 0, and columns 6, 7 and 8 hold the same for any other mode.
 */
public final class GameState
{
    // ── Tile sprite ids ─────────────────────────────────────────────────
    private static final int[][][] tileSprites = {
        { { 14, 16 },  { 106, 108 } },
        { { 10, 12 },  { 102, 104 } },
        { {  6,  8 },  {  98, 100 } }
    };

    /**
     * One string id per slot 0..4, read by getSlotName.
     */
    private static final int[] labelIds = { 127, 128, 125, 126, 129 };

    // ── Level / tile table ───────────────────────────────────────────────
    private static final int[][] levelTable = {
        { 1,    0, 170,   0,  0, 1, 170,   0, 0,  2 },
        { 1,    0, 150,  22,  1, 3, 191, 114, 1,  3 },
        { 1,    0, 130,  48,  2, 3, 171, 140, 2,  1 },
        { 1,    0, 140,  32,  3, 1, 181, 124, 3,  3 },
        { 1,    0, 155,  68,  4, 3, 196, 160, 4,  1 },
        { 1,    0, 160,  78,  0, 1, 160, 170, 0,  1 },
        { 1,  315, 132,  52,  2, 1, 173, 144, 2,  1 },
        { 1,  315, 139,  30,  3, 2, 180, 122, 3,  1 },
        { 1,  400, 153,  28,  1, 1, 194, 120, 1,  3 },
        { 1,  400, 154,  66,  4, 2, 195, 158, 4,  1 },
        { 1,  400, 163,  84,  0, 1, 163, 176, 0,  1 },
        { 1,  400, 135,  58,  2, 3, 176, 150, 2,  3 },
        { 1,  400, 143,  38,  3, 1, 184, 130, 3,  1 },
        { 2,  530, 151,  24,  1, 2, 192, 112, 1,  2 },
        { 2,  530, 157,  72,  4, 1, 198, 164, 4,  3 },
        { 2,  673, 145,  42,  3, 2, 186, 134, 3,  3 },
        { 2,  673, 165,  88,  0, 2, 165, 180, 0,  2 },
        { 2,  673, 134,  56,  2, 3, 175, 148, 2,  2 },
        { 2,  673, 169,  96,  0, 2, 169, 188, 0,  2 },
        { 2,  673, 141,  34,  3, 3, 182, 126, 3,  2 },
        { 3,  660, 161,  80,  0, 3, 161, 172, 0,  3 },
        { 3,  660, 152,  26,  1, 1, 193, 110, 1,  1 },
        { 3,  842, 138,  64,  2, 2, 179, 156, 2,  1 },
        { 3,  842, 146,  44,  3, 2, 187, 136, 3,  2 },
        { 3,  842, 167,  92,  0, 3, 167, 184, 0,  3 },
        { 3,  842, 133,  54,  2, 2, 174, 146, 2,  2 },
        { 3,  842, 156,  70,  4, 3, 197, 162, 4,  3 },
        { 4, 1320, 149,  20,  1, 2, 190, 116, 1,  2 },
        { 4, 1320, 162,  82,  0, 2, 162, 174, 0,  2 },
        { 4, 1685, 136,  60,  2, 2, 177, 152, 2,  3 },
        { 4, 1685, 158,  74,  4, 2, 199, 166, 4,  2 },
        { 4, 1685, 142,  36,  3, 1, 183, 128, 3,  1 },
        { 4, 1685, 148,  18,  1, 3, 189, 118, 1,  1 },
        { 4, 1685, 164,  86,  0, 2, 164, 178, 0,  2 },
        { 5, 2640, 131,  50,  2, 1, 172, 142, 2,  3 },
        { 5, 2640, 159,  76,  4, 1, 200, 168, 4,  2 },
        { 5, 3370, 144,  40,  3, 3, 185, 132, 3,  3 },
        { 5, 3370, 166,  90,  0, 1, 166, 182, 0,  1 },
        { 5, 3370, 147,  46,  3, 3, 188, 138, 3,  2 },
        { 5, 3370, 137,  62,  2, 1, 178, 154, 2,  2 },
        { 5, 3370, 168,  94,  0, 3, 168, 186, 0,  3 }
    };

    // ── Fields ───────────────────────────────────────────────────────────
    private static byte[][] checkedFlags;

    /**
     * Indexed directly by sprite id, including the id + 1 mirrored frames; paintCells skips null
     * entries.
     */
    public  Sprite[] sprites;
    /**
     * Each entry holds a levelTable row index for slots 0..4.
     */
    private int[]    slots;
    private int[]    savedSlots;       // backup before potential slot updates
    /**
     * Row of the next unlock target, or -1 once no target is left; advanceIndex only stops on a
     * row with nonzero cost that isUnlocked accepts.
     */
    private int      currentIndex;
    /**
     * Points still needed to reach the row at currentIndex, including the costs of locked rows
     * skipped on the way there.
     */
    public  int      stepsToNext;
    /**
     * Zero means not known, so getStepsBefore recomputes it; advanceIndex resets it, and
     * importFrom and mergeProgress fill it from computeSteps.
     */
    public  int      cachedSteps;
    /**
     * Targets reached by addPoints since the last clearPending or backupSlots; it sets the length
     * of getHintLabels' result.
     */
    private int      pendingCount;
    /**
     * Turned off by importFrom on an unknown mode or a rejected slot row; nothing shown turns it
     * back on.
     */
    private boolean  drawEnabled = true;
    /**
     * Only elements 5..24 are read, by buildCodeString.
     */
    private int[]    codeDigits;

    public  Board    board;
    /**
     * Static, so one value is shared by every instance; zero means not yet computed.
     */
    private static int cachedSize;

    public  String   name;
    public  int      mode;
    private String   motto;
    /**
     * getTotalScore adds score, points and pendingBonus; score is overwritten by importFrom and
     * mergeScore, while addPoints only adds to points.
     */
    public  int      score;
    public  int      points;
    public  int      pendingBonus;
    private boolean  timeAttack;
    public  int      stageIndex;
    /**
     * Added to the paint position; set by loadOffsets, cleared by resetOffsets, and not saved.
     */
    private short    offsetX, offsetY;
    /**
     * Maps Integer tag ids to Integer counts.
     */
    private Hashtable tagCounts;
    public  int      reserved;
    public  int      spare;

    // ── Constructor ──────────────────────────────────────────────────────
    public GameState( String name, int mode, boolean timeAttack )
    {
        this.name    = name;
        this.mode    = mode;
        this.slots   = new int[5];
        this.timeAttack = timeAttack;
        this.stageIndex = 0;

        // Column 4 or 8 holds each row's slot number for this mode.
        int startCol = ( mode == 0 ) ? 4 : 8;

        for ( int i = 0; i < slots.length; i++ ) {
            slots[i] = -1;
        }

        // The -1 check keeps only the first row for each slot; with the table above, rows 0..4
        // fill slots 0..4 in both modes.
        for ( int i = 0; i < levelTable.length; i++ ) {
            int col = levelTable[i][ startCol ];
            if ( slots[ col ] == -1 ) {
                slots[ col ] = i;
            }
        }

        // currentIndex starts at 0, so the first advance begins at row 1; rows 1..5 cost zero and
        // are passed over, which makes row 6 (cost 315) the earliest possible target.
        advanceIndex();

        // Created after advanceIndex, which needs only mode and the static tables.
        tagCounts  = new Hashtable();
        codeDigits = new int[25];
        motto      = Resources.getString( 356 );
    }

    public GameState()
    {
        this( null, 0, true );
    }

    // ════════════════════════════════════════════════════════════════════
    //  Persistence
    // ════════════════════════════════════════════════════════════════════
    public final void save( DataOutputStream stream )
    {
        try {
            // load reads these fields in exactly this order, so the two methods must change
            // together; offsets, drawEnabled, pendingCount, motto and codeDigits are not written.
            stream.writeInt( mode );
            stream.writeInt( score );
            stream.writeInt( points );
            stream.writeInt( pendingBonus );
            stream.writeBoolean( timeAttack );
            stream.writeInt( currentIndex );
            stream.writeInt( stepsToNext );
            stream.writeInt( cachedSteps );
            stream.writeUTF( name );
            stream.writeInt( stageIndex );

            for ( int i = 0; i < 5; i++ ) {
                stream.writeInt( slots[i] );
            }

            // Writes a count, then key/value pairs; Hashtable enumeration order is unspecified, so
            // pair order can vary, but load does not depend on it.
            if ( tagCounts != null ) {
                stream.writeInt( tagCounts.size() );
                Enumeration keys = tagCounts.keys();
                while ( keys.hasMoreElements() ) {
                    Integer key   = (Integer) keys.nextElement();
                    Integer value = (Integer) tagCounts.get( key );
                    stream.writeInt( key.intValue() );
                    stream.writeInt( value.intValue() );
                }
            } else {
                stream.writeInt( 0 );
            }
        } catch ( IOException ex ) {
            // silent
        }
    }

    public final void load( DataInputStream stream )
    {
        try {
            // slots must already exist, which both constructors ensure; if a read fails, fields
            // read so far keep their new values and the rest keep their old ones.
            mode        = stream.readInt();
            score       = stream.readInt();
            points      = stream.readInt();
            pendingBonus= stream.readInt();
            timeAttack  = stream.readBoolean();
            currentIndex= stream.readInt();
            stepsToNext = stream.readInt();
            cachedSteps = stream.readInt();
            name        = stream.readUTF();
            stageIndex  = stream.readInt();

            for ( int i = 0; i < 5; i++ ) {
                slots[i] = stream.readInt();
            }

            int size = stream.readInt();
            // Replaces the whole tag map rather than merging into it.
            tagCounts = new Hashtable( size );
            for ( int i = 0; i < size; i++ ) {
                int key   = stream.readInt();
                int value = stream.readInt();
                tagCounts.put( new Integer(key), new Integer(value) );
            }
        } catch ( IOException ex ) {
            // silent
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Sprite region collection
    // ════════════════════════════════════════════════════════════════════
    public static void collectRegions( RegionSink sink )
    {
        // Every id is registered together with id + 1 so that mirrored painting finds its sprite.
        for ( int i = 0; i < tileSprites.length; i++ ) {
            for ( int j = 0; j < tileSprites[i].length; j++ ) {
                sink.add( tileSprites[i][j][1] );
                sink.add( tileSprites[i][j][1] + 1 );
                sink.add( tileSprites[i][j][0] );
                sink.add( tileSprites[i][j][0] + 1 );
            }
        }

        // Sprite id 0 means no sprite and is skipped, so row 0, which has 0 in both sprite
        // columns, adds nothing.
        for ( int i = 0; i < levelTable.length; i++ ) {
            if ( levelTable[i][3] != 0 && levelTable[i][3] != -1 ) {
                sink.add( levelTable[i][3] );
                sink.add( levelTable[i][3] + 1 );
            }
            if ( levelTable[i][7] != 0 && levelTable[i][7] != -1 ) {
                sink.add( levelTable[i][7] );
                sink.add( levelTable[i][7] + 1 );
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Painting
    // ════════════════════════════════════════════════════════════════════
    public final void paintCells( Graphics graphics, int x, int y, boolean mirrored )
    {
        // sprites must be assigned from outside before anything is drawn.
        if ( !drawEnabled || sprites == null ) return;

        int screenW = Resources.getWidth();
        int screenH = Resources.getHeight();

        // The same shifted x and y are used for all eight elements; each sprite's own offset then
        // places it.
        x += offsetX;
        y += offsetY;

        int col = ( mode == 0 ) ? 3 : 7;

        // Elements are painted in index order: 0 tile layer 0, 1 slot 4, 2 slot 3, 3 tile layer 1,
        // 4 slot 2, 5 tile layer 2, 6 slot 1, 7 slot 0.
        for ( int elem = 0; elem < 8; elem++ ) {
            int spriteId;

            switch ( elem ) {
                case 0:
                    spriteId = tileSprites[0][ mode ][ stageIndex ];
                    break;

                case 2: {
                    int row = slots[3];
                    spriteId = levelTable[ row ][ col ];
                    if ( spriteId == -1 ) {
                        // Each slot has its own fallback id for a table entry of -1, chosen by
                        // mode.
                        spriteId = ( mode == 0 ) ? 30 : 122;
                    }
                    break;
                }
                case 3:
                    spriteId = tileSprites[1][ mode ][ stageIndex ];
                    break;

                case 4: {
                    int row = slots[2];
                    spriteId = levelTable[ row ][ col ];
                    if ( spriteId == -1 ) {
                        spriteId = ( mode == 0 ) ? 52 : 144;
                    }
                    break;
                }
                case 5:
                    spriteId = tileSprites[2][ mode ][ stageIndex ];
                    break;

                case 6: {
                    int row = slots[1];
                    spriteId = levelTable[ row ][ col ];
                    if ( spriteId == -1 ) {
                        spriteId = ( mode == 0 ) ? 20 : 112;
                    }
                    break;
                }
                case 7: {
                    int row = slots[0];
                    spriteId = levelTable[ row ][ col ];
                    if ( spriteId == -1 ) {
                        spriteId = ( mode == 0 ) ? 78 : 172;
                    }
                    break;
                }
                default: {
                    int row = slots[4];
                    spriteId = levelTable[ row ][ col ];
                    if ( spriteId == -1 ) {
                        spriteId = ( mode == 0 ) ? 72 : 164;
                    }
                    break;
                }
            }

            // A 0 from the table means nothing to draw; for example, slot 0 on row 0, as the
            // constructor sets it, paints no sprite.
            if ( spriteId == 0 || spriteId == -1 ) continue;

            // Only slot 1's element is affected: when slot 0 holds any row other than 0, the ids
            // 28, 24, 20 and 26 are drawn as 22. Mode-1 ids in slot 1 are all above 100, so this
            // swap only applies in mode 0.
            if ( elem == 6 &&
                 ( spriteId == 28 || spriteId == 24 || spriteId == 20 || spriteId == 26 ) &&
                 slots[0] != 0 ) {
                spriteId = 22;
            }

            // The mirrored frame is always the next id. collectRegions registers both ids for this
            // reason.
            if ( mirrored ) {
                spriteId++;
            }

            // Sprites are only drawn if their bounding box overlaps the screen. The box's left
            // edge is x minus the sprite's offset, and it must lie between minus the sprite width
            // and the screen width; the same test is applied vertically.
            Sprite spr = sprites[ spriteId ];

            if ( spr != null &&
                 ( x - spr.getOffsetX() ) <  screenW &&
                 ( y - spr.getOffsetY() ) <  screenH &&
                 ( x - spr.getOffsetX() ) > -spr.getWidth() &&
                 ( y - spr.getOffsetY() ) > -spr.getHeight() ) {
                spr.paint( graphics, x, y );
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Level progression
    // ════════════════════════════════════════════════════════════════════
    private void advanceIndex()
    {
        // Any cached span belongs to the old target, so it is cleared before moving.
        cachedSteps = 0;

        // With no target left (-1), the method does nothing.
        if ( currentIndex != -1 ) {
            int accum = 0;
            // Every row passed adds its cost, even a locked one. For example, if row 6 (315) is
            // locked and row 7 (315) is unlocked, stepsToNext becomes 630.
            do {
                currentIndex++;
                if ( currentIndex < levelTable.length ) {
                    accum += levelTable[ currentIndex ][1];
                }
            } while ( currentIndex < levelTable.length &&
                      ( levelTable[ currentIndex ][1] == 0 ||
                        !isUnlocked( currentIndex ) ) );

            if ( currentIndex < levelTable.length ) {
                stepsToNext = accum;
            } else {
                // Running past the last row marks that no target is left.
                currentIndex = -1;
                stepsToNext  = 0;
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Slot management
    // ════════════════════════════════════════════════════════════════════
    public final void backupSlots()
    {
        // Taking a backup also clears the pending count, so hints start over from this point.
        clearPending();
        if ( savedSlots == null ) {
            savedSlots = new int[5];
        }
        for ( int i = 0; i < 5; i++ ) {
            savedSlots[i] = slots[i];
        }
    }

    public final boolean slotsChanged()
    {
        // backupSlots must have run first, because savedSlots is only allocated there.
        for ( int i = 0; i < 5; i++ ) {
            if ( savedSlots[i] != slots[i] ) return true;
        }
        return false;
    }

    public final void setSlot( int slot, int value )
    {
        // Indices outside 0..4 are ignored; the value itself is not checked against levelTable.
        if ( slot >= 0 && slot < 5 ) {
            slots[slot] = value;
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Getters
    // ════════════════════════════════════════════════════════════════════
    public final int getCachedSize()
    {
        // Uses tile layer 2 for the current mode and stage; because the cache is static and never
        // reset, the first instance to call this fixes the value for all instances.
        if ( cachedSize == 0 ) {
            int id = tileSprites[2][ mode ][ stageIndex ];
            cachedSize = sprites[ id ].getOffsetY();
        }
        return cachedSize;
    }

    public final int getSlot( int i )
    {
        return slots[i];
    }

    public final String getLabel( int index )
    {
        int col = ( mode == 0 ) ? 2 : 6;
        return Resources.getString( levelTable[ index ][ col ] );
    }

    public static String getSlotName( int i )
    {
        return Resources.getString( labelIds[i] );
    }

    public final String[] getHintLabels()
    {
        String[] result = new String[ pendingCount ];
        int remaining   = pendingCount;
        int outIdx      = 0;
        // Scanning starts just below the current target, or from the last row when no target is
        // left, and walks backwards, so the result lists the newest row first.
        int scanIdx     = ( currentIndex != -1 ) ? currentIndex : levelTable.length;

        while ( remaining > 0 ) {
            // Locked rows are stepped over without using up a result entry. For example, with
            // currentIndex 8, pendingCount 2 and rows 7 and 6 both unlocked, the result is the
            // labels of rows 7 and 6.
            if ( !isUnlocked( scanIdx - 1 ) && scanIdx > 0 ) {
                scanIdx--;
            } else {
                result[ outIdx ] = getLabel( scanIdx - 1 );
                outIdx++;
                remaining--;
                scanIdx--;
            }
        }
        return result;
    }

    public final boolean hasPending()
    {
        return pendingCount > 0;
    }

    public final void clearPending()
    {
        pendingCount = 0;
    }

    public final int getTotalScore()
    {
        return points + pendingBonus + score;
    }

    public final void addPoints( int delta )
    {
        while ( delta > 0 ) {
            // Points go straight to points when there is no target, nothing is left to earn, or
            // the target's tier is above the board level; board must be set whenever a target is
            // active.
            if ( currentIndex == -1 || stepsToNext <= 0 ||
                 levelTable[ currentIndex ][0] > board.level ) {
                points += delta;
                delta   = 0;
            } else if ( levelTable[ currentIndex ][0] == board.level ) {
                if ( delta >= stepsToNext ) {
                    points       += stepsToNext;
                    delta        -= stepsToNext;
                    pendingCount++;
                    advanceIndex();
                } else {
                    stepsToNext -= delta;
                    points      += delta;
                    delta        = 0;
                }
            } else if ( levelTable[ currentIndex ][0] < board.level ) {
                // levels below the board's level advance at half rate
                int doubled = delta << 1;
                // Each point counts twice toward stepsToNext. For example, with stepsToNext 315
                // and delta 200, doubled is 400, so 157 (315 >> 1) is credited, 43 remain and the
                // index advances. With delta 100 instead, stepsToNext drops to 115 and 100 is
                // credited.
                if ( doubled >= stepsToNext ) {
                    int credited  = stepsToNext >> 1;
                    points       += credited;
                    delta        -= credited;
                    pendingCount++;
                    advanceIndex();
                } else {
                    stepsToNext -= delta << 1;
                    points      += delta;
                    delta        = 0;
                }
            } else {
                points += delta;
                delta   = 0;
            }
        }
    }

    public final boolean isNormalMode()
    {
        return !timeAttack;
    }

    /**
     * Stores the negation, so isNormalMode() returns normal afterwards.
     */
    public final void setTimeAttack( boolean normal )
    {
        timeAttack = !normal;
    }

    public final int getStepsBefore()
    {
        if ( currentIndex == -1 ) return 0;

        // A positive cached span wins; otherwise the span is recomputed without being stored.
        if ( cachedSteps > 0 ) {
            return cachedSteps;
        }

        int accum     = 0;
        int back      = 1;

        // Adds the current row's cost, then the costs of the locked rows just below it, stopping
        // at the first unlocked row.
        if ( isUnlocked( currentIndex ) ) {
            accum += levelTable[ currentIndex ][1];
        }
        while ( !isUnlocked( currentIndex - back ) ) {
            accum += levelTable[ currentIndex - back ][1];
            back++;
        }
        return accum;
    }

    // ════════════════════════════════════════════════════════════════════
    //  Hashtable serialisation
    // ════════════════════════════════════════════════════════════════════
    public final void exportTo( Hashtable out, boolean full )
    {
        // Keys are short fixed strings; importFrom reads the same keys back, and also reads "scr",
        // which is not written here.
        out.put( "gen",  new Integer( mode ) );
        out.put( "cig",  new Integer( currentIndex ) );
        out.put( "sfg",  new Integer( stepsToNext ) );
        out.put( "sc",   new Integer( stageIndex ) );

        if ( full ) {
            // The motto is only included in a full export.
            out.put( "gr", motto );
        }

        // Each slot is written under its own key, slot 4 first; importFrom reads them back in the
        // same key-to-slot mapping.
        out.put( "ta",  buildCodeString() );
        out.put( "ss",  new Integer( slots[4] ) );
        out.put( "ps",  new Integer( slots[3] ) );
        out.put( "st",  new Integer( slots[2] ) );
        out.put( "hr",  new Integer( slots[1] ) );
        out.put( "ht",  new Integer( slots[0] ) );
    }

    public final void exportTags( Vector out )
    {
        Enumeration keys = tagCounts.keys();
        while ( keys.hasMoreElements() ) {
            Integer  key   = (Integer) keys.nextElement();
            Integer  value = (Integer) tagCounts.get( key );
            // Tags with a zero or negative count are left out; the "used" value is always 1.
            if ( value.intValue() > 0 ) {
                Hashtable tag = new Hashtable();
                tag.put( "tag",   key );
                tag.put( "used",  new Integer(1) );
                tag.put( "count", value );
                out.addElement( tag );
            }
        }
    }

    private String buildCodeString()
    {
        String result = "";
        // Appends the decimal form of each of the 20 entries without separators, so an entry with
        // several digits makes the string longer than 20 characters.
        for ( int i = 5; i < codeDigits.length; i++ ) {
            result = new StringBuffer().append( result )
                                       .append( codeDigits[i] )
                                       .toString();
        }
        return result;
    }

    public final void importFrom( Hashtable data, Vector tags, boolean loadSlots )
    {
        // A missing "gen" gives -1, which turns painting off. Later lookups check only for mode 1,
        // so any other mode reads the mode-0 columns.
        mode = ( data.get("gen") != null )
               ? ((Integer)data.get("gen")).intValue() : -1;

        if ( mode != 0 && mode != 1 ) {
            drawEnabled = false;
        }

        // "cig", "sfg", "sc" and "scr" must all be present as Integers; these lookups have no null
        // check.
        currentIndex = ((Integer)data.get("cig")).intValue();
        stepsToNext  = ((Integer)data.get("sfg")).intValue();
        stageIndex   = ((Integer)data.get("sc")).intValue();

        int serverScore = ((Integer)data.get("scr")).intValue();

        // Reads the static flag on DCCafeKakuro rather than this instance's timeAttack. For
        // example, with score 100 and pendingBonus 30, a server score of 140 (delta 40) drops the
        // bonus, while 120 (delta 20) moves the 30 into points.
        if ( DCCafeKakuro.timeAttack ) {
            int delta = serverScore - score;
            // If the server score rose by at least the pending bonus, the bonus is taken as
            // already counted and dropped. Otherwise it is moved into points.
            if ( delta >= pendingBonus ) {
                pendingBonus = 0;
            } else {
                points += pendingBonus;
                pendingBonus = 0;
            }
        }
        score = serverScore;

        if ( loadSlots ) {
            // tableIdx is the slot-number column and colIdx is the sprite column for this mode.
            int tableIdx = ( mode == 1 ) ? 8 : 4;
            int colIdx   = ( mode == 1 ) ? 7 : 3;
            int val;

            // A missing key gives -1 and leaves that slot untouched without affecting painting.
            val = ( data.get("ss") != null )
                  ? ((Integer)data.get("ss")).intValue() : -1;
            // A row is accepted only if it is in levelTable, its slot column names this slot and
            // its sprite id is in 1..212. Any other row turns painting off and leaves the slot as
            // it was.
            if ( val > -1 ) {
                if ( val < levelTable.length &&
                     levelTable[val][tableIdx] == 4 &&
                     levelTable[val][colIdx]   > 0  &&
                     levelTable[val][colIdx]   < 213 ) {
                    setSlot( 4, val );
                } else {
                    drawEnabled = false;
                }
            }

            val = ( data.get("ps") != null )
                  ? ((Integer)data.get("ps")).intValue() : -1;
            if ( val > -1 ) {
                if ( val < levelTable.length &&
                     levelTable[val][tableIdx] == 3 &&
                     levelTable[val][colIdx]   > 0  &&
                     levelTable[val][colIdx]   < 213 ) {
                    setSlot( 3, val );
                } else {
                    drawEnabled = false;
                }
            }

            val = ( data.get("st") != null )
                  ? ((Integer)data.get("st")).intValue() : -1;
            if ( val > -1 ) {
                if ( val < levelTable.length &&
                     levelTable[val][tableIdx] == 2 &&
                     levelTable[val][colIdx]   > 0  &&
                     levelTable[val][colIdx]   < 213 ) {
                    setSlot( 2, val );
                } else {
                    drawEnabled = false;
                }
            }

            val = ( data.get("hr") != null )
                  ? ((Integer)data.get("hr")).intValue() : -1;
            if ( val > -1 ) {
                if ( val < levelTable.length &&
                     levelTable[val][tableIdx] == 1 &&
                     levelTable[val][colIdx]   > 0  &&
                     levelTable[val][colIdx]   < 213 ) {
                    setSlot( 1, val );
                } else {
                    drawEnabled = false;
                }
            }

            val = ( data.get("ht") != null )
                  ? ((Integer)data.get("ht")).intValue() : -1;
            if ( val > -1 ) {
                if ( val < levelTable.length &&
                     levelTable[val][tableIdx] == 0 &&
                     levelTable[val][colIdx]   > 0  &&
                     levelTable[val][colIdx]   < 213 ) {
                    setSlot( 0, val );
                } else {
                    drawEnabled = false;
                }
            }
        }

        if ( tags != null ) {
            for ( int i = 0; i < tags.size(); i++ ) {
                Hashtable entry = (Hashtable) tags.elementAt(i);
                // Empty maps are skipped; each accepted entry overwrites any existing count for
                // its tag instead of adding to it.
                if ( entry != null && !entry.isEmpty() ) {
                    Integer tagKey   = (Integer) entry.get("tag");
                    Integer tagCount = (Integer) entry.get("count");
                    tagCounts.put( tagKey, tagCount );
                }
            }
        }

        // A target from the data may be locked here, so it is moved forward first; the span is
        // then rebuilt because advanceIndex clears cachedSteps.
        if ( currentIndex != -1 ) {
            if ( !isUnlocked( currentIndex ) ) {
                advanceIndex();
            }
            cachedSteps = computeSteps();
        }
    }

    public final String getBoardName()
    {
        if ( board != null ) {
            return board.boardName;
        }
        return null;
    }

    public final int getActiveIndex()
    {
        if ( currentIndex == -1 ) {
            return -1;
        }
        // A target whose tier is above the board level counts as inactive; board must be set when
        // a target exists.
        if ( levelTable[ currentIndex ][0] > board.level ) {
            return -1;
        }
        return currentIndex;
    }

    public final int getSlotType( int row )
    {
        int col = ( mode == 0 ) ? 4 : 8;
        return levelTable[row][col];
    }

    public final void assignSlot( int slot, int occurrence )
    {
        int counter = 0;
        int col     = ( mode == 0 ) ? 4 : 8;

        // Finds the row that is the occurrence-th match (counting from 0) for this slot. For
        // example, in mode 0, slot 1 with occurrence 1 selects row 8, after row 1. If no match is
        // found, or the slot number appears in no row, the slot stays unchanged.
        for ( int i = 0; i < levelTable.length; i++ ) {
            int val = levelTable[i][col];
            if ( val == slot && counter == occurrence ) {
                slots[slot] = i;
                return;
            }
            if ( val == slot ) counter++;
        }
    }

    public final int getPreviousIndex()
    {
        // When no target is left, the last row is treated as the previous one.
        if ( currentIndex == -1 ) {
            return levelTable.length - 1;
        }
        return currentIndex - 1;
    }

    // A row counts as unlocked when its label is non-empty; the result is cached per row and column.
    private boolean isUnlocked( int row )
    {
        // Out-of-range rows, including -1, are reported as locked without touching the cache.
        if ( row < 0 || row >= levelTable.length ) return false;

        // The cache is static and shared by every instance; it indexes by the label column, so
        // each mode has its own entries.
        if ( checkedFlags == null ) {
            checkedFlags = new byte[ levelTable.length ][];
        }
        if ( checkedFlags[row] == null ) {
            checkedFlags[row] = new byte[ levelTable[row].length ];
        }

        int col = ( mode == 0 ) ? 2 : 6;

        // Cache states are 0 for not checked, 1 for checked and locked, and 2 for unlocked; a
        // label is fetched at most once per row and column.
        if ( checkedFlags[row][col] == 0 ) {
            checkedFlags[row][col] = 1;
            if ( getLabel( row ).length() > 0 ) {
                checkedFlags[row][col] = 2;
            }
        }

        return checkedFlags[row][col] == 2;
    }

    public final void loadOffsets( byte[] data, int index )
    {
        if ( index == -1 ) return;

        // data starts with a table of two-byte big-endian positions, one per index. For example,
        // index 3 reads its position from bytes 6 and 7.
        int pos = index << 1;
        pos     = ( data[pos++] << 8 ) | ( data[pos] & 0xFF );

        // At that position, a zero flag byte is followed by two big-endian signed shorts for x and
        // y. Any other flag value leaves the current offsets as they are.
        if ( data[pos++] == 0 ) {
            offsetX = (short)( ( data[pos++] << 8 ) | ( data[pos++] & 0xFF ) );
            offsetY = (short)( ( data[pos++] << 8 ) | ( data[pos]   & 0xFF ) );
        }
    }

    public final void resetOffsets()
    {
        offsetX = offsetY = 0;
    }

    public final void incrementTag( int tagId )
    {
        // A tag that is not yet present starts from 0, so its first increment stores 1.
        int current = 0;
        Integer existing = (Integer) tagCounts.get( new Integer(tagId) );
        if ( existing != null ) {
            current = existing.intValue();
        }
        current++;
        tagCounts.put( new Integer(tagId), new Integer(current) );
    }

    public final int getTagTotal()
    {
        // Both this and getTagCount treat a missing map, and getTagCount a missing tag, as a count
        // of zero.
        if ( tagCounts == null ) return 0;

        int total = 0;
        Enumeration keys = tagCounts.keys();
        while ( keys.hasMoreElements() ) {
            Integer k = (Integer) keys.nextElement();
            total += ((Integer) tagCounts.get(k)).intValue();
        }
        return total;
    }

    public final int getTagCount( int tagId )
    {
        if ( tagCounts == null ) return 0;

        Integer val = (Integer) tagCounts.get( new Integer(tagId) );
        if ( val == null ) return 0;
        return val.intValue();
    }

    public final void merge( GameState other )
    {
        // Merges only progress and tags; scores are merged separately by mergeScore.
        mergeProgress( other );
    }

    // ── Sync helpers ─────────────────────────────────────────────────────
    public final void mergeScore( GameState other )
    {
        int serverScore = other.score;
        int delta       = other.score - score;

        // Uses the same rule as importFrom, but applies it regardless of the time-attack flag.
        if ( delta >= pendingBonus ) {
            pendingBonus = 0;
        } else {
            points      += pendingBonus;
            pendingBonus = 0;
        }
        score = serverScore;
    }

    public final void mergeProgress( GameState other )
    {
        // Progress only moves forward: the other instance's target is adopted only if both are
        // active and the other's is further along. If this instance has no target left, it stays
        // that way.
        if ( currentIndex != -1 &&
             other.currentIndex != -1 &&
             currentIndex < other.currentIndex ) {
            currentIndex = other.currentIndex;
            stepsToNext  = other.stepsToNext;
            cachedSteps  = computeSteps();
        } else if ( currentIndex != -1 && other.currentIndex == -1 ) {
            currentIndex = -1;
            stepsToNext  = 0;
        }

        // Only tags listed in DCCafeKakuro.tagNames are merged; for each one, the larger of the
        // two counts is kept, and a tag missing here is added only with a positive count.
        Enumeration keys = DCCafeKakuro.tagNames.keys();
        while ( keys.hasMoreElements() ) {
            Integer key   = (Integer) keys.nextElement();
            Integer value = new Integer( other.getTagCount( key.intValue() ) );

            if ( tagCounts.containsKey( key ) ) {
                if ( getTagCount( key.intValue() ) <
                     other.getTagCount( key.intValue() ) ) {
                    tagCounts.remove( key );
                    tagCounts.put( key, value );
                }
            } else if ( other.getTagCount( key.intValue() ) > 0 &&
                        value.intValue() > 0 ) {
                tagCounts.put( key, value );
            }
        }
    }

    public static int getLevelCount()
    {
        return levelTable.length;
    }

    public final int getPendingTotal()
    {
        return points + pendingBonus;
    }

    // ── Step accumulation ────────────────────────────────────────────────
    private int computeSteps()
    {
        int accum = 0;
        if ( currentIndex != -1 ) {
            int idx = currentIndex;
            // A span is rebuilt only when stepsToNext exceeds the current row's cost; it sums
            // costs backwards from the current row until it reaches stepsToNext or row 0. For
            // example, at row 8 (400) with stepsToNext 500, the result is 400 + 315 = 715. At 400
            // or less it returns 0, so getStepsBefore recomputes instead.
            if ( stepsToNext > levelTable[ currentIndex ][1] ) {
                while ( stepsToNext > accum && idx > 0 ) {
                    accum += levelTable[ idx ][1];
                    idx--;
                }
            }
        }
        return accum;
    }
}
