/**
 * Links a group of Solver cells as one line, a row or a column, and answers bitmask questions
 * about it. A digit d maps to bit d-1: solved cells have digit above 0, and unsolved cells (digit
 * 0) keep their candidate bits in bitmask. countCombos joins the solved-digit mask with the
 * candidate union and checks entries of the combo table picked in the constructor against it. Any
 * exception is swallowed and a default is returned.
 */
public final class CellGroup
{
	public Solver[] cells;
	public int[][] combos;

	public CellGroup(Solver[] cells, boolean byRows)
	{
		try
		{
			this.cells = cells;
			// The combo table is picked by group length, so the length must be a valid index into
			// Bits.candidateTable.
			this.combos = Bits.candidateTable[this.cells.length];

			int count = 0;
			// Each cell gets a back link to this group, and byRows picks the field, so a cell
			// needs one row group and one column group to get both links.
			while (count < this.cells.length)
			{
				if (byRows)
				{
					this.cells[count].rows = this;
				}
				else
				{
					this.cells[count].columns = this;
				}
				count++;
			}
		}
		catch (Exception e){}
		return;
	}

	public final int getDigitMask()
	{
		try
		{
			int result = 0;
			int count = 0;
			while (count < this.cells.length)
			{
				if (this.cells[count].digit > 0)
				{
					// For example, digit 3 sets bit 2, which is value 4.
					result |= 1 << this.cells[count].digit - 1;
				}
				count++;
			}
			return result;
		}
		catch (Exception e){}
		return 0;
	}

	public final void applyMask(int mask)
	{
		try
		{
			int count = 0;
			while (count < this.cells.length)
			{
				if (this.cells[count].digit == 0)
				{
					// Solved cells are skipped, so their bitmask is left unchanged.
					this.cells[count].bitmask &= mask;
				}
				count++;
			}
		}
		catch (Exception e){}
		return;
	}

	public final boolean hasCandidate(int mask)
	{
		try
		{
			int count = 0;
			while (count < this.cells.length)
			{
				// mask holds digit bits, not a digit value: the check fails as soon as one
				// unsolved cell has none of those bits.
				if (this.cells[count].digit == 0 && (this.cells[count].bitmask & mask) == 0)
				{
					return false;
				}
				count++;
			}
			return true;
		}
		catch (Exception e){}
		return true;
	}

	public final boolean hasCandidateExcluding(int digit)
	{
		try
		{
			int count = 0;
			while (count < this.cells.length)
			{
				// With digit 5, bit 4 (value 16) is cleared, so this fails if an unsolved cell has
				// 5 as its only candidate.
				if (this.cells[count].digit == 0 && (this.cells[count].bitmask & ~(1 << digit - 1)) == 0)
				{
					return false;
				}
				count++;
			}
			return true;
		}
		catch (Exception e) {}
		return true;
	}

	public final int getCandidateUnion()
	{
		int result = 0;
		try
		{
			int count = 0;
			while (count < this.cells.length)
			{
				result |= this.cells[count].bitmask;
				count++;
			}
		}
		catch (Exception e){}
		return result;
	}

	public final int countCombos(int digit)
	{
		int filled = this.getCandidateUnion() | this.getDigitMask();
		int count = 0;
		try
		{
			int index = Bits.triangleStart[this.cells.length];
			while (index <= Bits.triangleEnd[this.cells.length])
			{
				int idx = 0;
				while (idx < this.combos[index].length)
				{
					// A combo counts if all its bits are in filled and it shares a bit with digit;
					// for example, filled 0b0111 and combo 0b0101 with digit 0b0100 count.
					if ((this.combos[index][idx] & filled) == this.combos[index][idx] && (this.combos[index][idx] & digit) != 0)
					{
						count++;
					}
					idx++;
				}
				index++;
			}
		} catch (Exception e) {}
		return count;
	}
}
