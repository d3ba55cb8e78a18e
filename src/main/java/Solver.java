/**
 * Chooses this object's digit from the constraints of its two CellGroups, rows and columns, with
 * digits 1 to 9 held as bits 0 to 8, so digit 3 is 1 << 2 = 4. findForcedMoves looks for digits
 * that each group can satisfy with only one combination and applies one of them chosen through
 * Bits.randomBelow; pickMostConstrained picks, among the digits in bitmask, the one with the
 * fewest combinations; fillUniqueDigit takes the lowest digit placed in neither group. rows and
 * columns must be assigned before any of these runs.
 */
public final class Solver {
    public byte digit;
    public int bitmask;
    public CellGroup rows;
    public CellGroup columns;
    public boolean progressed;

    /**
     * Static scratch buffers shared by every Solver: each findForcedMoves call clears and refills
     * them with up to 30 moves, each a row mask, a column mask and a digit.
     */
    public static int[] savedRowValues = new int[30];
    public static int[] savedColValues = new int[30];
    public static byte[] savedDigits = new byte[30];
    public static int savedCount;

    public Solver(byte digit) {
        this.digit = digit;
        this.bitmask = 0;
        this.progressed = false;
    }

    public final void findForcedMoves() {
        try {
            for (int i = 0; i < 30; i++) {
                savedRowValues[i] = 0;
                savedColValues[i] = 0;
                savedDigits[i] = 0;
            }
            savedCount = 0;

            int rowCount = this.rows.cells.length;
            int colCount = this.columns.cells.length;
            int rowMask = this.rows.getDigitMask();
            int colMask = this.columns.getDigitMask();
            // rowMask holds the digits already placed; rowCandidates widens it with
            // getCandidateUnion, and a combination counts as viable only if every bit it has lies
            // inside that set.
            int rowCandidates = rowMask | this.rows.getCandidateUnion();
            int colCandidates = colMask | this.columns.getCandidateUnion();

            // Bits.triangleStart and Bits.triangleEnd bound the combination indices for a group of this
            // cell count.
            for (int rowIdx = Bits.triangleStart[rowCount]; rowIdx <= Bits.triangleEnd[rowCount]; rowIdx++) {
                // Union of all viable combinations at this index; while it is 0 the column loop
                // below does not run.
                int rowCombined = 0;
                int colCombined;

                for (int r = 0; r < rows.combos[rowIdx].length; r++) {
                    if ((this.rows.combos[rowIdx][r] & rowCandidates) == this.rows.combos[rowIdx][r]) {
                        rowCombined |= this.rows.combos[rowIdx][r];
                    }
                }

                for (int colIdx = Bits.triangleStart[colCount]; colIdx <= Bits.triangleEnd[colCount] && rowCombined > 0; colIdx++) {
                    colCombined = 0;

                    for (int c = 0; c < columns.combos[colIdx].length; c++) {
                        if ((this.columns.combos[colIdx][c] & colCandidates) == this.columns.combos[colIdx][c]) {
                            colCombined |= this.columns.combos[colIdx][c];
                        }
                    }

                    // Only a single digit shared by both groups and not yet placed in either
                    int overlap;
                    if (Bits.bitCount(overlap = (rowCombined & colCombined)) == 1 && (rowMask & overlap) == 0 && (colMask & overlap) == 0) {
                        for (int digit = 0; digit < 9; digit++) {
                            if ((overlap & (1 << digit)) != 0) {
                                int matchCount = 0;
                                int colMatch = 0;
                                int rowSingle = 0;
                                int colSingle = 0;

                                // Matching uses rowMask, not the candidate set: a combination
                                // matches when it holds every placed digit plus this digit, and
                                // exactly one match in each group is required.
                                for (int i = 0; i < rows.combos[rowIdx].length; i++) {
                                    if ((rows.combos[rowIdx][i] & rowMask) == rowMask && (rows.combos[rowIdx][i] & (1 << digit)) != 0) {
                                        rowSingle = rows.combos[rowIdx][i];
                                        matchCount++;
                                    }
                                }

                                for (int i = 0; i < columns.combos[colIdx].length; i++) {
                                    if ((columns.combos[colIdx][i] & colMask) == colMask && (columns.combos[colIdx][i] & (1 << digit)) != 0) {
                                        colSingle = columns.combos[colIdx][i];
                                        colMatch++;
                                    }
                                }

                                if (matchCount == 1 && colMatch == 1 && savedCount < 30) {
                                    // The digit's own bit is removed so the stored masks describe
                                    // the rest, e.g. digit 4 with combination 0b1010 leaves
                                    // 0b0010. The entry is kept only if both groups accept that
                                    // remainder through hasCandidate; otherwise savedCount stays
                                    // put and the slot is overwritten by the next match.
                                    rowSingle &= ~(1 << digit);
                                    colSingle &= ~(1 << digit);
                                    savedRowValues[savedCount] = rowSingle;
                                    savedColValues[savedCount] = colSingle;
                                    savedDigits[savedCount] = (byte) (digit + 1);

                                    if (this.rows.hasCandidate(rowSingle) && this.columns.hasCandidate(colSingle)) {
                                        savedCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // This path stores the digit directly and does not call setDigit, so bitmask and the
            // cells' bits are left as they are.
            if (savedCount > 0) {
                int chosen = Bits.randomBelow(savedCount);
                this.rows.applyMask(savedRowValues[chosen]);
                this.columns.applyMask(savedColValues[chosen]);
                this.digit = savedDigits[chosen];
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 1 << digit - 1 parses as 1 << (digit - 1), so digit 5 clears bit 4 (value 16) in every cell
     * of both groups; bitmask is reset to 0.
     */
    public final void setDigit(byte digit) {
        try {
            this.digit = digit;
            this.bitmask = 0;

            for (int i = 0; i < this.rows.cells.length; i++) {
                this.rows.cells[i].bitmask &= ~(1 << digit - 1);
            }

            for (int i = 0; i < this.columns.cells.length; i++) {
                this.columns.cells[i].bitmask &= ~(1 << digit - 1);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only digits accepted by hasCandidateExcluding in both groups compete; the strict comparison
     * keeps the lower digit on a tie, and when none qualifies nothing changes.
     */
    public final void pickMostConstrained() {
        try {
            byte bestDigit = 0;
            int minCombos = 1000000;

            for (int d = 0; d < 9; d++) {
                if ((this.bitmask & (1 << d)) != 0) {
                    int comboCount;
                    if ((comboCount = this.rows.countCombos(d) + this.columns.countCombos(d)) < minCombos && this.rows.hasCandidateExcluding(d + 1) && this.columns.hasCandidateExcluding(d + 1)) {
                        minCombos = comboCount;
                        bestDigit = (byte) (d + 1);
                    }
                }
            }

            if (bestDigit > 0) {
                this.setDigit(bestDigit);
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void fillUniqueDigit() {
        try {
            // Bits are set for digits placed in neither group, and the loop takes the lowest: a
            // row holding 1 and 2 (0b011) and a column holding 3 (0b100) give digit 4. With all
            // nine placed, neither digit nor progressed changes.
            int mask = ~(this.rows.getDigitMask() | this.columns.getDigitMask());

            for (int d = 0; d < 9; d++) {
                if ((mask & (1 << d)) != 0) {
                    this.setDigit((byte) (d + 1));
                    this.progressed = true;
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}
