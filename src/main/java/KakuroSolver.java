/**
 * Builds a Kakuro grid model from a Bits description and fills it with digits by constraint
 * propagation. The constructor gives each cell of state 3 a Solver and groups consecutive such
 * cells into horizontal and vertical CellGroup runs, each starting just right of or just below a
 * cell of another state. solve resets every cell and lets cells find forced moves, first at random
 * positions and then in a full sweep. It then commits single-candidate cells until none remain,
 * falls back on pickMostConstrained and fillUniqueDigit, and writes digits and masks back into the
 * Bits it was given.
 */
public final class KakuroSolver {
    private Solver[][] cells;
    private CellGroup[] runs;
    private int width;
    private int height;

    public KakuroSolver(Bits bits) {
        try {
            this.width = bits.gridWidth;
            this.height = bits.gridHeight;
            // Indexed [x][y]; cells of any state other than 3 stay null, which every later loop
            // uses to skip them.
            this.cells = new Solver[this.width][this.height];
            for (int y = 0; y < this.height; y++) {
                for (int x = 0; x < this.width; x++) {
                    if (bits.cellState[x][y] == 3) {
                        this.cells[x][y] = new Solver((byte)0);
                    }
                }
            }
            // This first pass only counts runs so the array can be sized exactly, and it must test
            // the same conditions as the filling pass below or runIndex would overrun or leave
            // null slots. Both passes stop one short of the last row and column, since they read
            // x+1 and y+1.
            int runCount = 0;
            for (int y = 0; y < this.height - 1; y++) {
                for (int x = 0; x < this.width - 1; x++) {
                    if (bits.cellState[x][y] != 3) {
                        if (bits.cellState[x + 1][y] == 3) {
                            runCount++;
                        }
                        if (bits.cellState[x][y + 1] == 3) {
                            runCount++;
                        }
                    }
                }
            }
            this.runs = new CellGroup[runCount];
            int runIndex = 0;
            for (int y = 0; y < this.height - 1; y++) {
                for (int x = 0; x < this.width - 1; x++) {
                    if (bits.cellState[x][y] != 3) {
                        if (bits.cellState[x + 1][y] == 3) {
                            // One position can start both a horizontal run to its right and a
                            // vertical run below it, so it may add two groups. Groups hold the
                            // same Solver objects as cells, so a digit set through a group shows
                            // in the grid.
                            int runLength = bits.regionLengthX(x + 1, y);
                            Solver[] group = new Solver[runLength];
                            for (int k = 0; k < runLength; k++) {
                                group[k] = this.cells[x + 1 + k][y];
                            }
                            this.runs[runIndex++] = new CellGroup(group, true);
                        }
                        if (bits.cellState[x][y + 1] == 3) {
                            int runLength = bits.regionLengthY(x, y + 1);
                            Solver[] group = new Solver[runLength];
                            for (int k = 0; k < runLength; k++) {
                                group[k] = this.cells[x][y + 1 + k];
                            }
                            this.runs[runIndex++] = new CellGroup(group, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void release() {
        this.cells = null;
        this.runs = null;
    }

    private void resetCells() {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                if (this.cells[x][y] != null) {
                    this.cells[x][y].digit = 0;
                    // A mask of -1 has all bits set, so each of the nine digits is a candidate
                    // again.
                    this.cells[x][y].bitmask = -1;
                    this.cells[x][y].progressed = false;
                }
            }
        }
    }

    public final boolean solve(Bits bits) {
        try {
            this.resetCells();
            // Fifty random probes, which may repeat positions or land on null cells, run before
            // the ordered sweep.
            for (int y = 0, x = 0, attempt = 0; attempt < 50; attempt++) {
                x = Bits.randomBelow(this.width);
                y = Bits.randomBelow(this.height);
                if (this.cells[x][y] == null) continue;
                this.cells[x][y].findForcedMoves();
            }
            for (int y = 0; y < this.height; y++) {
                for (int x = 0; x < this.width; x++) {
                    if (this.cells[x][y] == null) continue;
                    this.cells[x][y].findForcedMoves();
                }
            }
            // i starts at 1 only to enter the loop; each pass clears it and sets it again when it
            // finds an undigited cell with exactly one candidate, so passes repeat until one finds
            // none. Bit d stands for digit d+1: mask 0b100 has its only bit at d=2 and sets digit
            // 3.
            for (int i = 1; i != 0; ) {
                i = 0;
for (int y = 0; y < this.height; y++) {
for (int x = 0; x < this.width; x++) {
if (this.cells[x][y] == null || this.cells[x][y].digit != 0 || Bits.bitCount(this.cells[x][y].bitmask) != 1) continue;
i = 1;
for (int d = 0; d < 9; d++) {
if ((this.cells[x][y].bitmask & 1 << d) == 0) continue;
this.cells[x][y].setDigit((byte)(d + 1));
break;
}
}
}
}
// Cells still open after propagation commit a lone candidate as above; otherwise the cell chooses
// through pickMostConstrained.
for (int y = 0; y < this.height; y++) {
for (int x = 0; x < this.width; x++) {
if (this.cells[x][y] == null || this.cells[x][y].digit != 0) continue;
if (Bits.bitCount(this.cells[x][y].bitmask) == 1) {
for (int d = 0; d < 9; d++) {
if ((this.cells[x][y].bitmask & 1 << d) == 0) continue;
this.cells[x][y].setDigit((byte)(d + 1));
break;
}
continue;
}
this.cells[x][y].pickMostConstrained();
}
}
// Same single-candidate check, with fillUniqueDigit for the cells that still have several
// candidates.
for (int y = 0; y < this.height; y++) {
for (int x = 0; x < this.width; x++) {
if (this.cells[x][y] == null || this.cells[x][y].digit != 0) continue;
if (Bits.bitCount(this.cells[x][y].bitmask) == 1) {
for (int d = 0; d < 9; d++) {
if ((this.cells[x][y].bitmask & 1 << d) == 0) continue;
this.cells[x][y].setDigit((byte)(d + 1));
break;
}
continue;
}
this.cells[x][y].fillUniqueDigit();
}
}
// Results go into the Bits passed to solve; entries for null cells are left as they were.
for (int y = 0; y < this.height; y++) {
for (int x = 0; x < this.width; x++) {
if (this.cells[x][y] == null) continue;
bits.placedDigit[x][y] = this.cells[x][y].digit;
bits.candidateMask[x][y] = this.cells[x][y].bitmask;
// countAnswers holds the digit only for cells marked progressed, and 0 for all others.
if (this.cells[x][y].progressed) {
bits.countAnswers[x][y] = this.cells[x][y].digit;
continue;
}
bits.countAnswers[x][y] = 0;
}
}
        }
        catch (Exception e) {
            // The exception path returns the same value as the normal path.
            return true;
        }
        return true;
    }
}
