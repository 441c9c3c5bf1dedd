/*
 * Holds table data column by column. Each column in Colt mode keeps its values in a typed Colt
 * list inside its NvColumn: doubles, ints, or objects for strings, booleans and colors. Other
 * columns fall back to the superclass storage. Text lines are split with CSVRE and passed to
 * addLine. There each cell write infers a type from the value and converts the whole column when
 * the value has a lower type code than the column. Sorting a double column reorders its storage
 * but records an origIndex, so reads, writes and inserts keep addressing rows in their displayed
 * order. Min/max and distinct-value counts are computed on demand and cached on each NvColumn.
 */
package com.eltalix.datachord.tables;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.IntComparator;
import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.list.ObjectArrayList;

import com.eltalix.datachord.utilities.CSVRE;
import com.welledex.swank.SwankUtil;
import com.welledex.swank.SwkJTable;
import com.welledex.swank.SwkTableModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import tcl.lang.Interp;

// Column type codes: 0 string, 1 color, 2 double, 3 integer, 4 boolean.
public class NvTableModel extends SwkTableModel {

	/**
	 * Registry of models by name for the whole process, filled by setName and read by getModel; a
	 * later setName with the same name replaces the earlier model.
	 */
	static Hashtable tableModels = new Hashtable();
	Hashtable nvColumns = new Hashtable();
	/**
	 * Field separator handed to CSVRE; setHeader and addLine fall back to a single space while it
	 * is still null.
	 */
	String sepStr = null;
	boolean allowAutoGrow = true;
	/**
	 * Working state for sortColumn: the list being sorted and, in sortIndex, the original position
	 * of each value as it moves. The swapper and comparator read these fields, so they must be set
	 * before GenericSorting runs.
	 */
	DoubleArrayList sortList = null;
	Swapper swapper = null;
	int[] sortIndex = null;
	IntComparator comp = null;
	/**
	 * Header names from setHeader; a null array or a missing entry makes getColumnName fall back
	 * to the column index.
	 */
	String[] columnNames;
	SwkJTable table = null;
    public Interp interp = null;
    
	/**
	 * Shared defaults returned by getValueAt for numeric cells past the end of a column's list.
	 */
	private Double ZERO_D = new Double(0);
	private Integer ZERO_I = new Integer(0);

	public NvTableModel() {
		super();
        setCommand("");
	}
	
	public NvTableModel(Interp interpArg) {
		super();
		interp = interpArg;
        setCommand("");
	}
    
	public void setInterp(Interp interpArg) {
		interp = interpArg;
	}

	/**
	 * Builds the swapper and comparator once; sortColumn calls this only while swapper is still
	 * null.
	 */
	void initializeSorting() {

		// Swaps the values and their sortIndex entries together, so after sorting sortIndex[k] is
		// the pre-sort position of the value now at k.
		swapper = new Swapper() {
			public void swap(int first, int second) {
				double hold;
				int iHold;

				hold = sortList.get(first);
				sortList.set(first, sortList.get(second));
				sortList.set(second, hold);
				iHold = sortIndex[first];
				sortIndex[first] = sortIndex[second];
				sortIndex[second] = iHold;
			}
		};
		// Orders by the double values in sortList, returning -1, 0 or 1.
		comp = new IntComparator() {
			public int compare(int first, int second) {
				double vA, vB;
				vA = sortList.get(first);
				vB = sortList.get(second);
				return (vA == vB ? 0 : (vA < vB ? -1 : 1));
			}
		};
	}
	
    /**
     * Registers this model under name in the shared tableModels registry.
     */
    public void setName(String name) {
        tableModels.put(name, this);
    }
    public static NvTableModel getModel(String name) {
        return (NvTableModel) tableModels.get(name);
    }

    public int getNRows() {
        return super.getNRows();
    }

	/**
	 * Adds s only when it contains a tab and starts with exactly sTabs tabs, which are stripped
	 * first. It returns sTabs on success, else -1, and ignores addLine's own result. A line of two
	 * tabs followed by a b is added as a b with sTabs 2, but returns -1 with sTabs 1.
	 */
	public int addTabLine(String s, int row, int sTabs) {
		int i, n;

// first check if there are tabs in the line

		i = s.indexOf('\t');
		if (i < 0) return -1;


		// Counts leading tabs; i ends at the first character that is not a tab.
		i = 0;
		n = s.length();
		while (i < n) {
			if (s.charAt(i) != '\t') break;
			i++;
		}
		if ( i != sTabs) return -1;  // number of leading tabs must equal sTabs
		if (sTabs > 0) addLine(s.substring(sTabs), row);
		else addLine(s, row);
		return sTabs;
	}

	public void setSepString(String s) {
		sepStr = s;
	}

	/**
	 * Sets the column count to fields.length, then treats the fields as column names unless any of
	 * them parses as a number. In that case they are appended as the first data row and true is
	 * returned. For example x, 1.5, y is stored as data, while x, y, z becomes the header.
	 */
	public boolean setHeader(String[] fields) {

		boolean addedLine = false;

		if (sepStr == null) sepStr = " ";
		setNCols(fields.length);
        for (int i = 0; i < fields.length; i++) {
			// Switches on Colt mode for each column visited; the loop stops at the first numeric
			// field.
			setColtMode(i, true);
			try {
				Double.parseDouble(fields[i].trim());
				addLine(fields, -1);
				addedLine = true;
				break;
			} catch(NumberFormatException nfE) {
				continue;
			}
		}
		// Keeps a copy so later changes to the caller's array do not rename columns.
		if (!addedLine) columnNames = fields.clone();
        return addedLine;

	}

    /**
     * Uses the stored header name when one exists, otherwise the index as text, so an unnamed
     * column 3 is labelled 3.
     */
    public String getColumnName(int column) {
        String colName = "";
		if (columnNames != null && column < columnNames.length
                && columnNames[column] != null)
			colName = columnNames[column];
        else
			colName = "" + column;
        return colName;
    }

	/**
	 * Built from getColumnName, so unnamed columns appear as their indices.
	 */
	public String[] getHeader() {
		int nCols = getColumnCount();
		String [] result = new String[nCols];
		for (int column = 0; column < nCols; column++) {
			result[column] = getColumnName(column);
		}
		return result;
	}

	/**
	 * Splits one text line and stores its fields at row, where -1 appends. Blank lines and lines
	 * with more fields than columns give -1; lines with fewer fields are padded by the array
	 * overload.
	 */
	public int addLine(String s, int row) {
		String [] fields;

		if (sepStr == null) sepStr = " ";
		if (s.trim().equals("")) return -1;
		fields = CSVRE.parseLine(sepStr, s);
		if (fields.length > getColumnCount()) return -1;
		return addLine(fields, row);
	}

/**
* Add a line of data to the NvColumn arrays.
*/
	public int addLine(String[] fields, int row) {

		int col, nRows;
		NvColumn nvCol = null;
		boolean init = false;

// row == -1 to append
		nRows = getNRows();
		// Only a negative row grows nRows; writing an existing row leaves the count unchanged.
		if (row < 0) {
			row =  nRows;
			nRows++;
			if (nRows == 1) init = true;
		}
		// The first appended row seeds each column. It resets min/max to their extremes and infers
		// the type from that row's field. It also drops the list so the typed setters allocate one
		// of the right kind.
		if (init) {
			for (col = 0; col < fields.length; col++) {
				nvCol = getNvColumn(col);
				nvCol.useColt = true;
				nvCol.dMin = Double.MAX_VALUE;
				nvCol.dMax = Double.NEGATIVE_INFINITY;
				nvCol.iMin = Integer.MAX_VALUE;
				nvCol.iMax = Integer.MIN_VALUE;
				if (nvCol.useColt) {
					nvCol.type = getStringType(nvCol, fields[col]);
					nvCol.aList = null;
				}
			}
		}

		for (col = 0; col < fields.length; col++) {
			setValueAt(fields[col], row, col);
		}
		// Columns beyond the given fields get a filler: 0 for Colt columns whose type code is
		// above the string code, so numeric parsing succeeds, and an empty string otherwise.
		int nCols = getColumnCount();
		for (col = fields.length; col < nCols; col++) {
			setValueAt(getNvColumn(col).useColt && getNvColumn(col).type > 0 ? "0" : "", row, col);
		}
		// Returns nRows - 1. That is the new row's index when appending, and the last row's index
		// when an existing row was written.
		setNRows(nRows);
		return nRows - 1;
	}

	/**
	 * Grows the row count by one and inserts a blank into every column at row, shifting later
	 * cells down; a negative row appends at the old count.
	 */
	public void addBlankRow(int row) {
		int nRows, col;

// row == -1 to append
		if (row < 0) {
			nRows = getNRows();
			row = nRows;
			nRows++;
			setNRows(nRows);
		}
		else {
			nRows = getNRows();
			nRows++;
			setNRows(nRows);
		}
		int nCols = getColumnCount();
		for (col = 0; col < nCols; col++) {
			insertBlankAt(row, col);
		}
	}

	/**
	 * Removes rows first through last inclusive from every Colt column; deleting 2 to 4 from 10
	 * rows leaves 7. The row count is updated before the lists are trimmed.
	 */
	public void deleteRows(int first, int last) {

		int col, nRows;
		NvColumn nvCol = null;

		nRows = getNRows();
		nRows = nRows - (last - first + 1);
		setNRows(nRows);
		int nCols = getColumnCount();
		for (col = 0; col < nCols; col++) {
			nvCol = getNvColumn(col);
			if (nvCol.useColt) {
				switch (nvCol.type) {
				case NvColumn.DOUBLE:
					// A sorted double column stores values out of display order, so its storage is
					// first put back into display order, making first and last refer to displayed
					// rows.
					restoreOrder(nvCol);
					((DoubleArrayList) nvCol.aList).removeFromTo(first, last);
					break;
				case NvColumn.INTEGER:
					((IntArrayList) nvCol.aList).removeFromTo(first, last);
					break;
				default:
					((ObjectArrayList) nvCol.aList).removeFromTo(first, last);
				break;
				}
			}
		}
	}
	/**
	 * Rebuilds the double list so position row holds the value shown at row, then clears
	 * origIndex. With storage 1, 2, 3 and origIndex 2, 0, 1 the result is 3, 1, 2.
	 */
	private void restoreOrder(NvColumn nvCol) {
		if (nvCol.origIndex == null) return;
		DoubleArrayList list = (DoubleArrayList) nvCol.aList;
		DoubleArrayList restored = new DoubleArrayList(list.size());
		for (int row = 0; row < list.size(); row++)
			restored.add(list.get(row < nvCol.origIndex.length ? nvCol.origIndex[row] : row));
		nvCol.aList = restored;
		nvCol.origIndex = null;
	}

	/**
	 * Colors and booleans keep their own type codes; any other object is classified by its text.
	 */
	public int getType(NvColumn nvCol, Object o) {

		if (o instanceof Color) return NvColumn.COLOR;
		if (o instanceof Boolean) return NvColumn.BOOLEAN;
		return getStringType(nvCol, o.toString());
	}

	/**
	 * Classifies text by trying each type in turn. Exactly 0 or 1 counts as boolean before integer
	 * parsing, so 5 is integer, 2.5 double and 1 boolean. Spaces are trimmed only for the numeric
	 * parses.
	 */
	public int getStringType(NvColumn nvCol, String s) {

		if (s.equals("0")) return NvColumn.BOOLEAN;
		if (s.equals("1")) return NvColumn.BOOLEAN;
		try {
			Integer.parseInt(s.trim());
			return NvColumn.INTEGER;
		} catch(NumberFormatException nfE) {
			try {
				Double.parseDouble(s.trim());
				return NvColumn.DOUBLE;
			} catch(NumberFormatException e) {
				// Color text is recognised only in a column that is already a color column;
				// elsewhere it is a string.
				if (nvCol.type == NvColumn.COLOR) {
					Color color = SwankUtil.getColor(s);
					if (color != null) return NvColumn.COLOR;
				}
				return NvColumn.STRING;
			}
		}
	}

    /**
     * Reports the Java class for the column's type so the table can choose a renderer. Columns not
     * in Colt mode, or without a list, report String.
     */
    public Class getColumnClass(int column) {
		NvColumn nvCol = getNvColumn(column);
		Class colClass = String.class;
		if (nvCol != null && nvCol.useColt && nvCol.aList != null) {
			if (nvCol.type == NvColumn.DOUBLE) colClass = Double.class;
			else if (nvCol.type == NvColumn.INTEGER) colClass = Integer.class;
			else if (nvCol.type == NvColumn.BOOLEAN) colClass = Boolean.class;
			else if (nvCol.type == NvColumn.COLOR) colClass = Color.class;
		}
		return colClass;
    }

    /**
     * When the whole table is editable every cell is; otherwise the column's own editable flag
     * decides.
     */
    public boolean isCellEditable(int row, int column) {
		NvColumn nvCol = getNvColumn(column);
		boolean result = tableEditable;
		if (!tableEditable && nvCol != null) result = nvCol.isEditable();
        return result;
    }


	/**
	 * Reads Colt columns from their typed list and other columns from the superclass. Rows past
	 * the end of a list give the type's blank value: 0.0, 0, FALSE, black or an empty string.
	 */
	public Object getValueAt(int row, int column) {
		NvColumn nvCol = getNvColumn(column);
		if (nvCol != null && nvCol.useColt) {
			// Maps a displayed row to its storage position after sortColumn; rows beyond origIndex
			// pass through unchanged.
			if (nvCol.origIndex != null && row < nvCol.origIndex.length) row = nvCol.origIndex[row];
			if (nvCol.type == NvColumn.DOUBLE) {
				if (nvCol.aList != null &&
						row < nvCol.aList.size()) {
					return new Double(((DoubleArrayList) nvCol.aList).get(row));
				} else return ZERO_D;
			} else if (nvCol.type == NvColumn.INTEGER) {
				if (nvCol.aList != null && row < nvCol.aList.size())
					return new Integer(((IntArrayList) nvCol.aList).get(row));
				else return ZERO_I;
			} else if (nvCol.type == NvColumn.BOOLEAN) {
				if (nvCol.aList != null && row < nvCol.aList.size()) {
					if (nvCol.aList instanceof ObjectArrayList) return (Boolean)
							((ObjectArrayList) nvCol.aList).get(row);
					else return Boolean.FALSE;
				} else return Boolean.FALSE;
			} else if (nvCol.type == NvColumn.COLOR) {
				if (nvCol.aList != null && row < nvCol.aList.size()) {
					if (nvCol.aList instanceof ObjectArrayList) return (Color)
							((ObjectArrayList) nvCol.aList).get(row);
					else return "";
				} else return Color.BLACK;
			} else {
				if (nvCol.aList != null && row < nvCol.aList.size()) {
					if (nvCol.aList instanceof ObjectArrayList) return (String)
							((ObjectArrayList) nvCol.aList).get(row);
					else return "";
				} else return "";
			}
		}
		return super.getValueAt(row, column);
	}

    /**
     * Sets a column's type, creating its NvColumn if needed. Outside Colt mode only the code
     * changes; in Colt mode the stored values are converted. Min/max is marked stale either way,
     * so getColMinMax rescans.
     */
    public void setColumnType(int column, int type) {
        NvColumn nvCol = (NvColumn) nvColumns.get(column);

        if (nvCol == null) {
            nvCol = new NvColumn();
            nvColumns.put(column, nvCol);
        }
		if (!nvCol.useColt) {
			nvCol.type = type;
			
		} else switchColumnType(nvCol, type);
		nvCol.gotMinMax = false;

    }


	/**
	 * Converts only along the listed paths. Integer is reachable only from boolean, boolean from
	 * integer or string, and color only from string. For any other source those cases return and
	 * leave the type unchanged. DOUBLE converts from boolean, integer, or a string column whose
	 * values are all numbers or blank.
	 */
	private void switchColumnType(NvColumn nvCol, int type) {
		// Each copy helper reads the old list, clears aList and refills it through the typed
		// setValueAt overloads, which allocate a list of the target kind.
		switch (type) {
		case NvColumn.STRING:
			if (nvCol.type == NvColumn.INTEGER) {
				copyIntToString(nvCol);
				
			} else if (nvCol.type == NvColumn.DOUBLE) {
				copyDoubleToString(nvCol);
			}
			else if (nvCol.type == NvColumn.BOOLEAN) {
				copyBooleanToString(nvCol);
			}
			else if (nvCol.type == NvColumn.COLOR) {
				copyColorToString(nvCol);
			}
			break;
		case NvColumn.INTEGER:
			if (nvCol.type == NvColumn.BOOLEAN) {
				nvCol.type = type;
				copyBooleanToInt(nvCol);
			} else return;
			break;
		case NvColumn.DOUBLE:
			if (nvCol.type == NvColumn.BOOLEAN) {
				copyBooleanToDouble(nvCol);
			} else if (nvCol.type == NvColumn.INTEGER) {
				copyIntToDouble(nvCol);
			} else if (nvCol.type != NvColumn.STRING || !copyStringToDouble(nvCol)) return;
			break;
		case NvColumn.BOOLEAN:
			if (nvCol.type == NvColumn.INTEGER) {
				nvCol.type = type;
				copyIntToBoolean(nvCol);
			} else if (nvCol.type == NvColumn.STRING) {
				nvCol.type = type;
				copyStringToBoolean(nvCol);
			} else return;
			break;
		case NvColumn.COLOR:
			if (nvCol.type == NvColumn.STRING) {
				nvCol.type = type;
				copyStringToColor(nvCol);
				
			} else return;
		}
		nvCol.type = type;
	}

	/**
	 * Writes each int back as a double, widening dMin and dMax as it goes; a null list leaves the
	 * column empty.
	 */
	private void copyIntToDouble(NvColumn nvCol) {
		int n, i;
		double dValue;

		IntArrayList tempList = (IntArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			dValue = (double) tempList.get(i);
			setValueAt(nvCol, i, dValue);
		}
	}
		
	/**
	 * Blank text becomes 0.0. Returns false, leaving the column as it was, if any value is not a
	 * number.
	 */
	private boolean copyStringToDouble(NvColumn nvCol) {
		// Parses every value into a plain array first, so the list is replaced only after all rows
		// parse.
		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		int n = tempList == null ? 0 : tempList.size();
		double[] values = new double[n];
		try {
			for (int i = 0; i < n; i++) {
				Object o = tempList.get(i);
				String sValue = o == null ? "" : o.toString().trim();
				values[i] = sValue.equals("") ? 0.0 : Double.parseDouble(sValue);
			}
		} catch (NumberFormatException nfE) {
			return false;
		}
		nvCol.aList = null;
		for (int i = 0; i < n; i++) setValueAt(nvCol, i, values[i]);
		return true;
	}

	/**
	 * Zero becomes FALSE and any other integer TRUE, so 0, 3, -1 give FALSE, TRUE, TRUE.
	 */
	private void copyIntToBoolean(NvColumn nvCol) {
		int n, i, iValue;

		IntArrayList tempList = (IntArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			iValue = tempList.get(i);
			if (iValue == 0) setValueAt(nvCol, i, Boolean.FALSE);
			else setValueAt(nvCol, i, Boolean.TRUE);
		}
	}
		
	/**
	 * TRUE becomes 1 and FALSE 0 in a new int list.
	 */
	private void copyBooleanToInt(NvColumn nvCol) {
		int n, i;
		Boolean bValue;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			bValue = (Boolean) tempList.get(i);
			if (bValue.booleanValue()) setValueAt(nvCol, i, 1);
			else setValueAt(nvCol, i, 0);
		}
	}
		
	/**
	 * TRUE becomes 1.0 and FALSE 0.0 in a new double list.
	 */
	private void copyBooleanToDouble(NvColumn nvCol) {
		int n, i;
		Boolean bValue;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			bValue = (Boolean) tempList.get(i);
			if (bValue.booleanValue()) setValueAt(nvCol, i, 1.0);
			else setValueAt(nvCol, i, 0.0);
		}
	}
		
	/**
	 * Writes booleans as the text 1 or 0, which getStringType reads back as boolean.
	 */
	private void copyBooleanToString(NvColumn nvCol) {
		int n, i;
		Boolean bValue;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			bValue = (Boolean) tempList.get(i);
			if (bValue.booleanValue()) setValueAt(nvCol, i, "1");
			else setValueAt(nvCol, i, "0");
		}
	}
		
	/**
	 * Turns each Color into text with SwankUtil.parseColor.
	 */
	private void copyColorToString(NvColumn nvCol) {
		int n, i;
		Color cValue;
		String sValue;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			cValue = (Color) tempList.get(i);
			sValue = SwankUtil.parseColor(cValue);
			setValueAt(nvCol, i, sValue);
		}
	}
		
	/**
	 * Only the exact text 0 becomes FALSE; anything else, including an empty string or false,
	 * becomes TRUE. setValueAt(Object) instead treats only 1, true and t as true.
	 */
	private void copyStringToBoolean(NvColumn nvCol) {
		int n, i;
		String sValue;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			sValue = tempList.get(i).toString();
			if (sValue.equals("0")) setValueAt(nvCol, i, Boolean.FALSE);
			else  setValueAt(nvCol, i, Boolean.TRUE);
		}
	}
		
	/**
	 * Converts each text with SwankUtil.getColor; text it cannot read becomes black.
	 */
	private void copyStringToColor(NvColumn nvCol) {
		int n, i;
		String sValue;
		Color color;

		ObjectArrayList tempList = (ObjectArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			sValue = tempList.get(i).toString();
			color = SwankUtil.getColor(sValue);
			if (color != null) setValueAt(nvCol, i, color);
			else setValueAt(nvCol, i, Color.BLACK);
		}
	}

	/**
	 * Writes each int as its decimal text.
	 */
	private void copyIntToString(NvColumn nvCol) {
		int n, i, iValue;

		IntArrayList tempList = (IntArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			iValue = tempList.get(i);

			setValueAt(nvCol, i, String.valueOf(iValue));
		}
	}

	/**
	 * Uses String.valueOf, so 3 stored as a double becomes 3.0.
	 */
	private void copyDoubleToString(NvColumn nvCol) {
		int n, i;
		double dValue;

		DoubleArrayList tempList = (DoubleArrayList) nvCol.aList;
		nvCol.aList = null;
		if (tempList == null) return;
		n = tempList.size();
		for (i = 0; i < n; i++) {
			dValue = tempList.get(i);

			setValueAt(nvCol, i, String.valueOf(dValue));
		}
	}


	/**
	 * Writes a double at row, growing the list to row + 1 entries with about a quarter extra
	 * capacity; row 100 gives capacity 126 and size 101. Min and max only widen here;
	 * determineColumnType resets them.
	 */
	private void setValueAt(NvColumn nvCol, int row, double dValue) {

		if (nvCol.aList == null) nvCol.aList = new DoubleArrayList(getNRows());
		if (row >= nvCol.aList.size()) {
			((DoubleArrayList) nvCol.aList).ensureCapacity(row + 1 + row/4);
			((DoubleArrayList) nvCol.aList).setSize(row + 1);
		}
		((DoubleArrayList) nvCol.aList).set(row, dValue);
		if (dValue < nvCol.dMin) nvCol.dMin = dValue;
		if (dValue > nvCol.dMax) nvCol.dMax = dValue;
	}

	/**
	 * Int form of the double setter, with the same growth and widening of iMin and iMax.
	 */
	private void setValueAt(NvColumn nvCol, int row, int iValue) {
		if (nvCol.aList == null) nvCol.aList = new IntArrayList(getNRows());
		if (row >= nvCol.aList.size()) {
			((IntArrayList) nvCol.aList).ensureCapacity(row + 1 + row/4);
			((IntArrayList) nvCol.aList).setSize(row + 1);
		}
		((IntArrayList) nvCol.aList).set(row, iValue);
		if (iValue < nvCol.iMin) nvCol.iMin = iValue;
		if (iValue > nvCol.iMax) nvCol.iMax = iValue;
	}

	/**
	 * Creates an object list if none exists and grows it to cover row. It returns true only when
	 * it had to grow, which tells the insert helpers that row lies past the end and should be set
	 * rather than inserted.
	 */
	private boolean checkSize(NvColumn nvCol, int row) {
		boolean result = false;

		if (nvCol.aList == null) nvCol.aList = new ObjectArrayList(getNRows());
		if (row >= nvCol.aList.size()) {
			((ObjectArrayList) nvCol.aList).ensureCapacity(row + 1 + row/4);
			((ObjectArrayList) nvCol.aList).setSize(row + 1);
			result = true;
		}
		return result;
	}

	/**
	 * The string, color and boolean setters share the object list and differ only in the value
	 * stored.
	 */
	private void setValueAt(NvColumn nvCol, int row, String sValue) {
		checkSize(nvCol, row);
		((ObjectArrayList) nvCol.aList).set(row, sValue);
	}

	private void setValueAt(NvColumn nvCol, int row, Color color) {
		checkSize(nvCol, row);
		((ObjectArrayList) nvCol.aList).set(row, color);
	}

	private void setValueAt(NvColumn nvCol, int row, Boolean boolValue) {
		checkSize(nvCol, row);
		((ObjectArrayList) nvCol.aList).set(row, boolValue);
	}

	/**
	 * Inside the list the value goes before row, shifting later entries down by one; past the end
	 * the list grows and the value is set at row.
	 */
	private void insertValueAt(NvColumn nvCol, int row, double dValue) {

		if (nvCol.aList == null) nvCol.aList = new DoubleArrayList(getNRows());
		if (row >= nvCol.aList.size()) {
			((DoubleArrayList) nvCol.aList).ensureCapacity(row + 1 + row/4);
			((DoubleArrayList) nvCol.aList).setSize(row + 1);
			((DoubleArrayList) nvCol.aList).set(row, dValue);
		}
		else ((DoubleArrayList) nvCol.aList).beforeInsert(row, dValue);
		if (dValue < nvCol.dMin) nvCol.dMin = dValue;
		if (dValue > nvCol.dMax) nvCol.dMax = dValue;
	}

	private void insertValueAt(NvColumn nvCol, int row, int iValue) {
		if (nvCol.aList == null) nvCol.aList = new IntArrayList(getNRows());
		if (row >= nvCol.aList.size()) {
			((IntArrayList) nvCol.aList).ensureCapacity(row + 1 + row/4);
			((IntArrayList) nvCol.aList).setSize(row + 1);
			((IntArrayList) nvCol.aList).set(row, iValue);
		} else ((IntArrayList) nvCol.aList).beforeInsert(row, iValue);
		if (iValue < nvCol.iMin) nvCol.iMin = iValue;
		if (iValue > nvCol.iMax) nvCol.iMax = iValue;
	}

	/**
	 * Same choice between set and insert as the numeric forms, driven by checkSize's result.
	 */
	private void insertValueAt(NvColumn nvCol, int row, String sValue) {
		if (checkSize(nvCol, row)) ((ObjectArrayList) nvCol.aList).set(row, sValue);
		else ((ObjectArrayList) nvCol.aList).beforeInsert(row, sValue);
	}

	private void insertValueAt(NvColumn nvCol, int row, Object oValue) {
		if (checkSize(nvCol, row)) ((ObjectArrayList) nvCol.aList).set(row, oValue);
		else ((ObjectArrayList) nvCol.aList).beforeInsert(row, oValue);
	}

	/**
	 * Blank cells are 0.0 and 0 for numeric columns, FALSE for boolean, black for color and ""
	 * for every other type.
	 */
	public void insertBlankAt(int row, int column) {
		NvColumn nvCol = getNvColumn(column);
		if (nvCol != null && nvCol.useColt) {
			// Maps the displayed row through origIndex so the blank lands where a read of that row
			// would look.
			if (nvCol.origIndex != null && row < nvCol.origIndex.length) row = nvCol.origIndex[row];
			switch (nvCol.type) {
				case NvColumn.DOUBLE:
					insertValueAt(nvCol, row, 0.0);
					break;
				case NvColumn.INTEGER:
					insertValueAt(nvCol, row, 0);
					break;
				case NvColumn.BOOLEAN:
					insertValueAt(nvCol, row, Boolean.FALSE);
					break;
				case NvColumn.COLOR:
					insertValueAt(nvCol, row, Color.BLACK);
					break;
				default:
					insertValueAt(nvCol, row, "");
				break;
			}
		} else super.setValueAt("", row, column);
	}

	/**
	 * Stores object in a Colt column after matching its type to the column's type, using the codes
	 * listed above the class. A value with a higher code is parsed as the column's type, so 3 in a
	 * double column is stored as 3.0. A lower code first converts the whole column, so 2.5 turns
	 * an integer column into a double column.
	 */
	public void setValueAt(Object object, int row, int column) {
		double dValue = 0.0;
		int iValue = 0;
		String sValue;
		NvColumn nvCol = getNvColumn(column);
		Color color;
		int type1, type2, type = 0;

		if (nvCol != null && nvCol.useColt) {
			// Row is translated to storage order before any type handling.
			if (nvCol.origIndex != null && row < nvCol.origIndex.length) row = nvCol.origIndex[row];
			type2 = getType(nvCol, object);
			type1 = nvCol.type;
			if (type1 < type2) type = type1;
			else if (type1 > type2) {
				switchColumnType(nvCol, type2);
				type = type2;
			} else type = type2;
			switch (type) {
			case NvColumn.COLOR:
				color = Color.BLACK;
				if (object instanceof Color) color = (Color) object;
				else color = SwankUtil.getColor(object.toString());
				// Unreadable color text is stored as black.
				if (color == null) color = Color.BLACK;
				setValueAt(nvCol, row, color);
				break;
			case NvColumn.INTEGER:
				iValue = Integer.parseInt(object.toString().trim());
				setValueAt(nvCol, row, iValue);
				break;
			case NvColumn.DOUBLE:
				dValue = Double.parseDouble(object.toString().trim());
				setValueAt(nvCol, row, dValue);
				break;
			case NvColumn.BOOLEAN:
				if (object == null) setValueAt(nvCol, row, Boolean.valueOf(false));
				else if (object instanceof Boolean) setValueAt(nvCol, row, (Boolean)
					object);
				else {
					sValue = object.toString().trim();
					// Text counts as true when it is 1, true or t in any case; anything else is
					// false.
					if (sValue.equals("1") || sValue.equalsIgnoreCase("true") ||
							sValue.equalsIgnoreCase("t")) setValueAt(nvCol, row,
							Boolean.valueOf(true));
					else setValueAt(nvCol, row, Boolean.valueOf(false));
				}
				break;
			default:
				setValueAt(nvCol, row, object.toString());
				break;
			}
		} else super.setValueAt(object, row, column);
	}

	/**
	 * Sorts a Colt double column's storage ascending in place while keeping what each displayed
	 * row shows. Storage 3, 1, 2 sorts to 1, 2, 3 with sortIndex 1, 2, 0, giving sortedPos 2, 0,
	 * 1. The new origIndex 2, 0, 1 still maps row 0 to the value 3. Synchronized because the sort
	 * state lives in shared instance fields.
	 */
	public synchronized void sortColumn(int column) {
		NvColumn nvCol = getNvColumn(column);

		if (!nvCol.useColt || nvCol.type != NvColumn.DOUBLE ||
				!(nvCol.aList instanceof DoubleArrayList) || nvCol.aList == null)
				return;
		sortList = (DoubleArrayList) nvCol.aList;
		// The previous mapping is kept so rows remapped by an earlier sort are chained through it.
		int[] oldIndex = nvCol.origIndex;
		if (nvCol.origIndex == null || nvCol.origIndex.length != sortList.size())
				nvCol.origIndex = new int[sortList.size()];
		sortIndex = new int[sortList.size()];
		for (int i = 0; i < sortIndex.length; i++) sortIndex[i] = i;
		if (swapper == null) initializeSorting();
		GenericSorting.quickSort(0, sortList.size(), comp, swapper);
		int[] sortedPos = new int[sortIndex.length];
		// Inverts sortIndex: sortedPos[p] is where the value that was at storage position p now
		// sits.
		for (int i = 0; i < sortIndex.length; i++) sortedPos[sortIndex[i]] = i;
		for (int row = 0; row < sortIndex.length; row++) nvCol.origIndex[row] = sortedPos[
				oldIndex != null && row < oldIndex.length ? oldIndex[row] : row];
	}
	/**
	 * Returns the live double list in storage order, which is sorted after sortColumn, or null
	 * when the column is not a Colt double column.
	 */
	public DoubleArrayList getList(int column) {
		NvColumn nvCol = getNvColumn(column);
		if (!nvCol.useColt || nvCol.type != NvColumn.DOUBLE ||
				!(nvCol.aList instanceof DoubleArrayList) || nvCol.aList == null)
				return null;
		return (DoubleArrayList) nvCol.aList;
	}

	public void setTable(SwkJTable table) {
		this.table = table;
	}

	public SwkJTable getTable() {
		return table;
	}

	public Object modelMethod(String methodName, Object [] args) {
		return null;
	}

	public void setProperty(String property, String value) {
	}
    
	public String getProperty(String property) {
		return "";
	}

	public boolean getColtMode(int column) {
        NvColumn nvCol = getNvColumn(column);
		boolean value = false;
		if (nvCol != null) value = nvCol.useColt;
        return value;
	}

	/**
	 * Can only turn Colt mode on; a column already in Colt mode stays there.
	 */
	public void setColtMode(int column, boolean useColt) {
        NvColumn nvCol = getNvColumn(column);

		if (nvCol != null && !nvCol.useColt) nvCol.useColt = useColt;
	}

	/**
	 * Maps the type code to its name; an out-of-range column gives an empty string.
	 */
	public String getColumnType(int column) {
        NvColumn nvCol = getNvColumn(column);
		String type = "";
		if (nvCol != null) {
			if (nvCol.type == NvColumn.STRING) type = "string";
			else if (nvCol.type == NvColumn.INTEGER) type = "integer";
			else if (nvCol.type == NvColumn.DOUBLE) type = "double";
			else if (nvCol.type == NvColumn.BOOLEAN) type = "boolean";
			else if (nvCol.type == NvColumn.COLOR) type = "color";
			else type = "string";
		}
        return type;
	}

	/**
	 * Returns the column's max or min, rescanning when it is stale; non-numeric columns give null.
	 */
	public Number getColMinMax(int column, boolean maxMode) {
        NvColumn nvCol = getNvColumn(column);
		Number value = null;
		if (nvCol != null) {
			if (!nvCol.gotMinMax) determineColumnType(column);
			if (maxMode) {
				if (nvCol.type == NvColumn.DOUBLE) value = new Double(nvCol.dMax);
				else if (nvCol.type == NvColumn.INTEGER) value = nvCol.iMax;
			} else {
				if (nvCol.type == NvColumn.DOUBLE) value = new Double(nvCol.dMin);
				else if (nvCol.type == NvColumn.INTEGER) value = nvCol.iMin;
			}
		}
        return value;
	}
	/**
	 * Distinct-value count, computed through getValues when the cached count is negative.
	 */
	public int nValues(int column) {
        NvColumn nvCol = getNvColumn(column);
		int nValues = 0;
		if (nvCol != null) {
			if (nvCol.nValues < 0) {
				getValues(column);
			}
			nValues = nvCol.nValues;
		}
        return nValues;
	}

    /**
     * Collects each row's value as text into a sorted set, so 1 and 1.0 count as different values.
     * The set's size is cached as the column's distinct count.
     */
    public Set getValues(int column) {
        NvColumn nvCol = getNvColumn(column);
        Set set = new TreeSet();
        if (nvCol != null) {
			int nRows = getNRows();
			for (int row = 0; row < nRows; row++) {
				Object o = getValueAt(row, column);
				if (o != null) {
					String s = o.toString();
					set.add(s);
				}
			}
            nvCol.nValues = set.size();
		}
        return set;
    }

	/**
	 * Removes a column's header name and NvColumn and moves every later column down one index;
	 * removing column 1 of 4 moves 2 to 1 and 3 to 2. An out-of-range index returns false.
	 */
	public boolean removeColumn(int column) {
		boolean result = false;
		String[] newNames;
		Hashtable newColumns;
		NvColumn nvCol;
		if (column >= 0 && column < getColumnCount()) {
			// Without a header a name array is made so the loop can renumber the NvColumn entries.
			if (columnNames == null) columnNames = new String[getColumnCount()];
			newNames = new String[columnNames.length - 1];
			newColumns = new Hashtable();
			int j = 0;
			for (int i = 0; i < columnNames.length; i++) {
				if (i == column) continue;
				newNames[j] = columnNames[i];
				nvCol = (NvColumn) nvColumns.get(i);
				newColumns.put(j, nvCol);
				j++;
			}
			nvColumns = newColumns;
			columnNames = newNames;
			setNCols(columnNames.length);
			result = true;
		}
		return result;
	}

    /**
     * Creates a Colt-mode integer column on first access; out-of-range indices give null.
     */
    public NvColumn getNvColumn(int column) {
        NvColumn nvCol = null;

		if (column >= 0 && column < getColumnCount()) {
			nvCol = (NvColumn) nvColumns.get(column);
			if (nvCol == null) {
				nvCol = new NvColumn();
				nvCol.useColt = true;
				nvColumns.put(column, nvCol);
				nvCol.type = NvColumn.INTEGER;
			}
		}
        return nvCol;
    }

    /**
     * Drops all column state and sets the row count to zero; names and the column count stay.
     */
    public void clearAll() {
        nvColumns.clear();
        setNRows(0);
    }
    
    /**
     * Gives each row a group name and a selection flag, returned as a flat list of triples: group
     * name, row index, pass flag. Only columns whose cached distinct count is from 2 to 1999 take
     * part, and that count is read, not computed, here.
     */
    public ArrayList getGroups(boolean[] groupColumns, boolean[] selectorColumns,
				Set selectSet) {
        NvColumn[] nvCol = new NvColumn[getColumnCount()];
		int nCols = getColumnCount();
		for (int column = 0; column < nCols; column++) {
            nvCol[column] = getNvColumn(column);
			if (nvCol[column].nValues > 1 && nvCol[column].nValues < 2000)
                    nvCol[column].use = true;
			else nvCol[column].use =  false;
		}
        int nRows = getNRows();
        StringBuffer sBuf = new StringBuffer();
		String name = null;
        String value = null;
        Object o;
        int len;
        String groupName;
		ArrayList groupList = new ArrayList();

		
        for (int row = 0; row < nRows; row++) {
			boolean ok = true;
            sBuf.setLength(0);
			int nCols1 = getColumnCount();
			for (int column = 0; column < nCols1; column++) {
                if (nvCol[column].use) {
                    o = getValueAt(row, column);
                    name = getColumnName(column);
                    value = o.toString();
					// A selector column fails the row when name,value is missing from selectSet;
					// column site with value 3 is looked up as site,3.
					if (selectorColumns[column] && !selectSet.contains(name + "," + value))
							ok = false;
                    if (groupColumns[column]) sBuf.append(value + ":");
				}
			}
			// Group values are joined with colons, so two group columns give x:y, and a row with
			// none falls into ungrouped; the trailing colon is then cut off.
			if (sBuf.length() == 0) sBuf.append("ungrouped:");
			groupName = sBuf.toString();
            len =  groupName.length();
            groupName = groupName.substring(0, len - 1);
			groupList.add(groupName);
			groupList.add(new Integer(row));
			groupList.add(Boolean.valueOf(ok));
		}
		return groupList;
	}
    
    public void determineColumnTypes() {
        int nCols = getColumnCount();
		for (int i = 0; i < nCols; i++) determineColumnType(i);
	}
    
    /**
     * Rescans a column to reset and refill its min and max. A known integer column is checked only
     * as integers and a known double column only as doubles; other known types skip both. Outside
     * Colt mode it also sets the type: integer, then double, else string. gotMinMax is set at the
     * end.
     */
    public void determineColumnType(int column) {	
        NvColumn nvCol = getNvColumn(column);
        Object o;
        boolean isInteger = true;
        boolean isDouble = true;
		double dVal = 0.0;
		int iVal = 0;
		String s;

        nvCol.dMin = Double.MAX_VALUE;
        nvCol.dMax = Double.NEGATIVE_INFINITY;
        nvCol.iMin = Integer.MAX_VALUE;
        nvCol.iMax = Integer.MIN_VALUE;
		if (nvCol.type >= 0) {
			if (nvCol.type == NvColumn.INTEGER) isDouble = false;
			else if (nvCol.type == NvColumn.DOUBLE) isInteger = false;
			else isDouble = isInteger = false;
		}
        int nRows = getNRows();
		for (int row = 0; row < nRows; row++) {
			o = getValueAt(row, column);
			if (o == null) continue;
			s = o.toString();
			if (isInteger) {
				try {
					iVal = Integer.parseInt(s.trim());
					if (iVal < nvCol.iMin) nvCol.iMin = iVal;
					if (iVal > nvCol.iMax) nvCol.iMax = iVal;
				} catch(NumberFormatException nfE) {
					isInteger = false;
				}
			}
			// Double parsing starts at the first row that fails as an integer, so for 2, 5, 1.5
			// the int range is 2 to 5 and the double range is just 1.5.
			if (!isInteger) {
				if (isDouble) {
					try {
						dVal = Double.parseDouble(s.trim());
						if (dVal < nvCol.dMin) nvCol.dMin = dVal;
						if (dVal > nvCol.dMax) nvCol.dMax = dVal;
					} catch(NumberFormatException nfE) {
						isDouble = false;
					}
				}
			}
		}
		if (!nvCol.useColt) {
			if (isInteger) nvCol.type = NvColumn.INTEGER;
			else if (isDouble) nvCol.type = NvColumn.DOUBLE;
			else nvCol.type = NvColumn.STRING;
		}
        nvCol.gotMinMax = true;
	}
}
