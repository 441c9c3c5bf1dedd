/*
 * Presents the resonances that match a condition string as rows of a Swing table, one row per key
 * from Resonance.toArray, with nine columns by default, from id through violation count. Row count
 * and every cell are recomputed from Resonance on each call, so changing the condition through
 * setProperty, or any peak list event, only needs a whole-table change event to refresh the view.
 * Edits to cells named type, n or mult become Tcl command strings queued on the inherited
 * interpreter's notifier. Inner renderers colour deleted peaks and positive violation counts or
 * format doubles, and the set...Column methods install them on chosen columns.
 */
package com.eltalix.datachord.datasets.peaks.tables;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakEvent;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakListener;
import com.eltalix.datachord.datasets.peaks.Resonance;
import com.eltalix.datachord.datasets.peaks.SpectralDim;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.utilities.Format;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.SwkJTable;
import com.welledex.swank.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import tcl.lang.Interp;
import tcl.lang.TCL;

public class ResonanceTableModel extends NvTableModel  implements PeakListener {
	/**
	 * Column indices; getColumnName maps each to its header and getValueAt switches on the same
	 * values, so a new column needs an entry in both and a change to the NVIOL + 1 default count.
	 */
	static final int IDNUM = 0;
	static final int LABEL = 1;
	static final int ATOM = 2;
	static final int PEAK = 3;
	static final int DIM = 4;
	static final int NPEAKS = 5;
	static final int PPMAVG = 6;
	static final int PPMDEV = 7;
	static final int NVIOL = 8;

	/**
	 * Toggled by modelMethod "format" and "noformat"; when true, Double cell values are replaced
	 * by the output of Format.format4 before being returned.
	 */
	boolean formatResults = true;
	DoubleTableCellRenderer doubleTableRenderer = new DoubleTableCellRenderer();

	PeakList peakList = null;
	int[] columnNums = null;
	/**
	 * A negative value means the default count of NVIOL + 1, that is 9 columns.
	 */
	int nColumns = -1;
	boolean editable = false;
	boolean multipletMode = false;
	/**
	 * Passed to every Resonance query, so it decides both which rows exist and which peaks feed
	 * the npeaks, ppmavg and ppmdev columns.
	 */
	String condition = "";
	
	public ResonanceTableModel() {
		super();
	}
	
	public ResonanceTableModel(Interp interp2) {
		super();
		interp = interp2;
	}

	@Override
	public void peakListChanged(PeakEvent e) {
		// Any peak list event triggers a full refresh, because the set of matching resonances, and
		// hence the row count, may have changed.
		fireTableChanged(new TableModelEvent(this));
	}

	public Class getColumnClass(int columnIndex) {
		if (getRowCount() == 0) {
			return Object.class;
		}
		// The class of the whole column follows the first row; a null value there comes back as ""
		// and so reports String.
		return getValueAt(0, columnIndex).getClass();
	}

	public int getColumnCount() {
		if (nColumns < 0) {
			return NVIOL + 1;
		} else {
			return nColumns;
		}
	}

	/**
	 * Install the violation renderer on the nviol column
	 * @param iCol
	 */
	public void setSpecial(int iCol) {
		SwkJTable table = getTable();
		String colName = getColumnName(iCol);

		if (!colName.equals("")) {
		}
		// Installs the violation renderer on the fixed NVIOL column index of the table's column
		// model.
		setNViolColumn(table, NVIOL);
	}

	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case IDNUM:
			return "id";
		case LABEL:
			return "label";
		case ATOM:
			return "atom";
		case PEAK:
			return "peak";
		case DIM:
			return "dim";
		case NPEAKS:
			return "npeaks";
		case PPMAVG:
			return "ppmavg";
		case PPMDEV:
			return "ppmdev";
		case NVIOL:
			return "nviol";
		default:
			return "";
		}
	}

	public int getRowCount() {
		// Not cached; each call asks Resonance again with the current condition.
		return Resonance.toArray(condition).length;
	}

	public int getNRows() {
		return getRowCount();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object result = null;
		// The key array is fetched again for every cell, and rowIndex indexes straight into it, so
		// a row index beyond the current array length throws.
		Long[] resonanceKeys = Resonance.toArray(condition);
		long resID = resonanceKeys[rowIndex];
		Resonance resonance = Resonance.get(resID);
		if (resonance != null) {
			// One representative peak dimension for this condition feeds the peak and dim columns;
			// if it or its peak or spectral dimension is null, the cell ends up as "".
			PeakDim peakDim = resonance.getAPeakDim(condition);
			switch (columnIndex) {
				case IDNUM:
					result = resonance.getIDString();
					break;
				case LABEL:
					result = resonance.getName();				
					break;
				case ATOM:
					Atom atom = resonance.getAtom();
					if (atom != null) {
						result = atom.getFullName();
					}
					break;
				case PEAK:
					if (peakDim != null) {
						Peak peak = peakDim.getPeak();
						if (peak != null) {
							result = peak.getName();
						}
					}
					break;
				case DIM:
					if (peakDim != null) {
						SpectralDim specDim = peakDim.getSpectralDimObj();
						if (specDim != null) {
							result = specDim.getDimName();
						}
					}
					break;
				case NPEAKS:
					// Unboxed to an int so the cell holds an Integer, which getColumnClass
					// reports.
					result = resonance.getPeakCount(condition).intValue();
					break;
				case PPMAVG:
					result = resonance.getPPMAvg(condition);
					break;
				case PPMDEV:
					result = resonance.getPPMDev(condition);
					break;
				case NVIOL:
					// An Integer here is what NViolTableCellRenderer checks to paint the cell red
					// when above zero.
					result = resonance.getNViol();
					break;
				default:
					result = "";
			}
		}
		// Formatting runs before the null check, so a missing value still comes back as "".
		if (formatResults && (result instanceof Double)) {
			result = Format.format4((Double) result);
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		String cmd = null;
		Peak peak;
		double volume = 0.0;
		// In multiplet mode the row index selects a multiplet from the peak list and its peak;
		// otherwise it selects a peak directly; the volume is taken from whichever was chosen.
		if (multipletMode) {
			Multiplet multiplet = peakList.getMultiplets().get(rowIndex);
			peak = multiplet.getPeakDim().getPeak();
			volume = multiplet.getVolume();
		} else {
			peak = peakList.getPeak(rowIndex);
			volume = peak.getVolume1();
		}
		if (getColumnName(columnIndex).equals("type")) {
			if (peak != null) {
				String value = (String) aValue;
				int newType = Peak.getType(value);
				// Nothing is queued when the chosen type string maps to the peak's current type.
				if (newType != peak.getType()) {
					peak.setType(Peak.getType(value), 6);
					cmd = "peakTableUpdateBinding type " + newType;
				}
			}
		} else if (getColumnName(columnIndex).equals("n")) {
			if (peak != null) {
				int n = Integer.parseInt((String) aValue);
				// The list scale becomes volume per chosen count; for a volume of 12.0 and n = "3"
				// the scale is 4.0, and the table is refreshed so cells derived from it redraw.
				peak.peakList.scale = volume / ((double) n);
				fireTableChanged(new TableModelEvent(this));
				cmd = "peakTableUpdateBinding n  " + peak.getIdNum() + " " + rowIndex + " " + n + " " + peak.peakList.scale;
			}
		} else if (getColumnName(columnIndex).equals("mult")) {
			if (peak != null) {
				String mult = (String) aValue;
				// The current multiplicity comes from the first dimension's multiplet; the table
				// refresh and command happen only when the new string differs.
				String multOrig = peak.peakDim[0].getMultiplet().getMultiplicity();
				if (!mult.equals(multOrig)) {
					fireTableChanged(new TableModelEvent(this));
					cmd = "peakTableUpdateBinding mult " + peak.getName() + " " + multOrig + " " + mult;
				}
			}
		}
		if (cmd != null) {
			// Queued at the tail of the Tcl notifier so the bound script runs after events already
			// waiting, not inside this Swing call.
			BindEvent bEvent = new BindEvent(interp, cmd);
			interp.getNotifier().queueEvent(bEvent, TCL.QUEUE_TAIL);
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// tableEditable is inherited; when false, no cell is editable regardless of column.
		if (!tableEditable) {
			return false;
		}
		if (getColumnName(columnIndex).equals("type")) {
			return true;
		} else if (getColumnName(columnIndex).equals("n")) {
			return true;
		} else if (getColumnName(columnIndex).equals("mult")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Use color to indicate which peaks have been deleted
	 */
	class IDTableCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Set per cell before the superclass call, because the superclass method calls setValue,
		 * which reads this flag to pick the colour.
		 */
		boolean deleted = false;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			deleted = false;
				if (peakList != null) {
					// Converts the view row to a model row, so the table's model must be a
					// TableSorter or the cast throws ClassCastException.
					int rowIndex = ((TableSorter) table.getModel()).modelIndex(row);
					Peak peak = peakList.getPeak(rowIndex);
					// A negative status marks the peak as deleted and turns its text red.
					if ((peak != null) && (peak.getStatus() < 0)) {
						deleted = true;
					}
				}
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return comp;
		}

		public void setValue(Object value) {
			if (deleted) {
				setForeground(Color.RED);
			} else {
				setForeground(Color.BLACK);
			}
			setText(value.toString());
		}
	}

	/**
	 * Show cells with a positive violation count on a red background
	 */
	class NViolTableCellRenderer extends DefaultTableCellRenderer {

		boolean deleted = false;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return comp;
		}

		public void setValue(Object value) {
			// Reset to white on every call since one renderer component paints many cells.
			setBackground(Color.WHITE);
			if ((value instanceof Integer) && ((Integer)value > 0)) {
				setBackground(Color.RED);
			}
			setText(value.toString());
		}
	}

	class DoubleTableCellRenderer extends DefaultTableCellRenderer {

		DecimalFormat format = null;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// Fetched on each render so setValue, which the superclass calls next, formats with
			// four digits.
			format = Format.get(4);
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return comp;
		}

		public void setValue(Object value) {
			if (value == null) {
				// A null cell is shown as 0.0 formatted, not left blank.
				value = new Double(0.0);
			}
			if ((format != null) && (value instanceof Double)) {
				setText(format.format(((Double) value).doubleValue()));
			} else {
				setText(value.toString());
			}
		}
	}

	public void setPeakIdColumn(SwkJTable table, int iCol) {

		TableColumn column = table.getColumnModel().getColumn(iCol);

		IDTableCellRenderer renderer = new IDTableCellRenderer();
		renderer.setToolTipText("Red is deleted");
		column.setCellRenderer(renderer);
	}

	public void setNViolColumn(SwkJTable table, int iCol) {

		TableColumn column = table.getColumnModel().getColumn(iCol);

		NViolTableCellRenderer renderer = new NViolTableCellRenderer();
		column.setCellRenderer(renderer);
	}

	public void setPeakNColumn(SwkJTable table, int iCol) {
		TableColumn column = table.getColumnModel().getColumn(iCol);
		JComboBox comboBox = new JComboBox();
		// Offers "1" through "20" as strings, the form setValueAt parses with Integer.parseInt for
		// the n column.
		int nAtoms = 20;
		for (int i = 1; i <= nAtoms; i++) {
			comboBox.addItem(String.valueOf(i));
		}
		column.setCellEditor(new DefaultCellEditor(comboBox));

		DoubleTableCellRenderer renderer = new DoubleTableCellRenderer();
		renderer.setToolTipText("Click for combo box");
		column.setCellRenderer(renderer);
	}

	public void setProperty(String property, String value) {
		if (property.equals("special")) {
			// Applies to the first column whose name equals the value; if none matches, nothing
			// happens.
			int nCols = getColumnCount();
			for (int i = 0; i < nCols; i++) {
				if (getColumnName(i).equals(value)) {
					setSpecial(i);
					return;
				}
			}
		} else if (property.equals("condition")) {
			// Violation counts are reset before the condition changes, then the whole table is
			// refreshed to the new row set.
			Resonance.resetNViol();
			condition = value;
			fireTableChanged(new TableModelEvent(this));
		}
	}

	public String getProperty(String property) {
		// Unknown properties return "".
		String value = "";
		if (property.equals("condition") && (condition != null)) {
			value = condition;
		} else if (property.equals("mode")) {
			if (multipletMode) {
				value = "multiplet";
			} else {
				value = "peak";
			}
		}
		return value;
	}

	@Override
	public Object modelMethod(String methodName, Object [] args) {
		Object result = null;

		// Always returns null; names other than format and noformat only print a message.
		if (methodName.equals("format")) {
			formatResults = true;
		} else if (methodName.equals("noformat")) {
			formatResults = false;
		} else {
			System.out.println("no modelmethod \"" + methodName +"\"");
		}
		return result;
	}

}
