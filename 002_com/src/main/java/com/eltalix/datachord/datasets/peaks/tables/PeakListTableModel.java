/*
 * Swing table model that lists the peak display settings of the active graph, one row per
 * PeakDisplayParameters entry, in nine fixed columns running from the peak list name to the planes
 * value. Rows and cells are read live from LinkedGraphs.getActiveGraph on every call. Both
 * Spectrum and SpectrumShape graphs are handled, each through its own PeakDisplayParameters class
 * and Params enum. The first getRowCount call after a table exists installs combo-box editors on
 * columns 5 to 7. getValueAt and setValueAt then map column indexes onto Params entries, and
 * isCellEditable keeps column 0 read-only.
 */
package com.eltalix.datachord.datasets.peaks.tables;

import com.eltalix.datachord.cvspectra.SpectrumShape;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.spectra.PeakDisplayParameters;
import com.eltalix.datachord.spectra.Spectrum;
import com.eltalix.datachord.tables.NvTableModel;
import com.welledex.swank.SwkJTable;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PeakListTableModel extends NvTableModel {
	/**
	 * Header names, whose order fixes the column indexes used by getValueAt, setValueAt and the
	 * editor setup in getRowCount.
	 */
	String[] columnNames = { "PeakList", "DisOn", "ColorOn", "DisOff",
			"ColorOff", "ColorBy", "Mode", "Label", "Planes" };

	/**
	 * Cached table, assigned once in getRowCount; the three column helpers dereference it, so they
	 * must run only after it is set.
	 */
	SwkJTable table = null;

	boolean editable = false;

	/**
	 * Takes each column's class from the value in row 0, so at least one row must exist, and the
	 * class follows that row. For a SpectrumShape row with no peak list, every column reports
	 * String.
	 */
	public Class getColumnClass(int columnIndex) {
		return (getValueAt(0, columnIndex).getClass());
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public int getRowCount() {
		// The first call fetches the table and installs the combo editors for ColorBy, Mode and
		// Label; the helpers below need table set first, so it waits for assign.
		if ((table == null) && (getTable() != null)) {
			table = getTable();
			setPeakColorTypeColumn(5);
			setPeakDisTypeColumn(6);
			setPeakLabelTypeColumn(7);
		}
		// The row count is the size of the active graph's PeakDisplayParameters list; a missing
		// active graph, or one of any other type, gives zero rows.
		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		int nRows = 0;
		if (linkedGraph != null && linkedGraph instanceof Spectrum) {
			Spectrum activeSpectrum = (Spectrum) linkedGraph;
			nRows = activeSpectrum.getPeakDisplayParameters().size();
		} else if (linkedGraph != null && linkedGraph instanceof SpectrumShape) {
			SpectrumShape activeSpectrumShape = (SpectrumShape) linkedGraph;
			nRows = activeSpectrumShape.specPar.getPeakDisplayParameters().size();
		}
		return nRows;
	}

	/**
	 * Columns 0 to 4 and 8 return the stored values through getValue, while columns 5 to 7 use
	 * getValueForTcl. Any column outside 0 to 8, or an active graph of another type, yields an
	 * empty string.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		if (linkedGraph instanceof Spectrum) {
			Spectrum activeSpectrum = (Spectrum) linkedGraph;
			ArrayList<PeakDisplayParameters> pdPars = activeSpectrum.getPeakDisplayParameters();
			PeakDisplayParameters pdPar = pdPars.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return pdPar.getPeakList().getName();
			case 1:
				return PeakDisplayParameters.Params.PEAK_DIS_ON.getValue(pdPar);
			case 2:
				return PeakDisplayParameters.Params.COLOR_ON.getValue(pdPar);
			case 3:
				return PeakDisplayParameters.Params.PEAK_DIS_OFF.getValue(pdPar);
			case 4:
				return PeakDisplayParameters.Params.COLOR_OFF.getValue(pdPar);
			case 5:
				return PeakDisplayParameters.Params.PEAK_COLOR_TYPE.getValueForTcl(pdPar);
			case 6:
				return PeakDisplayParameters.Params.PEAK_DIS_TYPE.getValueForTcl(pdPar);
			case 7:
				return PeakDisplayParameters.Params.PEAK_LABEL_TYPE.getValueForTcl(pdPar);
			case 8:
				return PeakDisplayParameters.Params.PEAK_OFF.getValue(pdPar);
			}
		} else if (linkedGraph instanceof SpectrumShape) {
			SpectrumShape activeSpectrum = (SpectrumShape) linkedGraph;
			ArrayList<com.eltalix.datachord.cvspectra.PeakDisplayParameters> pdPars = activeSpectrum.specPar.getPeakDisplayParameters();
			com.eltalix.datachord.cvspectra.PeakDisplayParameters pdPar = pdPars.get(rowIndex);
			// A SpectrumShape entry without a peak list shows an empty string in every column, the
			// name column included.
			if (pdPar.getPeakList() == null) {
				return "";
			}
			switch (columnIndex) {
			case 0:
				return pdPar.getPeakList().getName();
			case 1:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_ON.getValue(pdPar);
			case 2:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.COLOR_ON.getValue(pdPar);
			case 3:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_OFF.getValue(pdPar);
			case 4:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.COLOR_OFF.getValue(pdPar);
			case 5:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_COLOR_TYPE.getValueForTcl(pdPar);
			case 6:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_TYPE.getValueForTcl(pdPar);
			case 7:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_LABEL_TYPE.getValueForTcl(pdPar);
			case 8:
				return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_OFF.getValue(pdPar);
			}
		}
		return "";
	}

	/**
	 * Writes back through the matching Params setter. Values for columns 1 to 4 and 8 are cast to
	 * Boolean, Color or Integer, so a value of another type raises ClassCastException; values for
	 * columns 5 to 7 pass through uncast. Column 0 and unknown columns are ignored.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		if (linkedGraph instanceof Spectrum) {
			Spectrum activeSpectrum = (Spectrum) linkedGraph;
			ArrayList<PeakDisplayParameters> pdPars = activeSpectrum.getPeakDisplayParameters();
			PeakDisplayParameters pdPar = pdPars.get(rowIndex);
			switch (columnIndex) {
			case 1:
				PeakDisplayParameters.Params.PEAK_DIS_ON.setValue(pdPar, (Boolean) aValue);
				break;
			case 2:
				PeakDisplayParameters.Params.COLOR_ON.setValue(pdPar, (Color) aValue);
				break;
			case 3:
				PeakDisplayParameters.Params.PEAK_DIS_OFF.setValue(pdPar, (Boolean) aValue);
				break;
			case 4:
				PeakDisplayParameters.Params.COLOR_OFF.setValue(pdPar, (Color) aValue);
				break;
			case 5:
				PeakDisplayParameters.Params.PEAK_COLOR_TYPE.setValue(pdPar, aValue);
				break;
			case 6:
				PeakDisplayParameters.Params.PEAK_DIS_TYPE.setValue(pdPar, aValue);
				break;
			case 7:
				PeakDisplayParameters.Params.PEAK_LABEL_TYPE.setValue(pdPar, aValue);
				break;
			case 8:
				PeakDisplayParameters.Params.PEAK_OFF.setValue(pdPar, (Integer) aValue);
				break;
			}
		} else if (linkedGraph instanceof SpectrumShape) {
			
			SpectrumShape activeSpectrum = (SpectrumShape) linkedGraph;
			ArrayList<com.eltalix.datachord.cvspectra.PeakDisplayParameters> pdPars = activeSpectrum.specPar.getPeakDisplayParameters();
			// A row index at or past the list size makes the write do nothing.
			if(rowIndex >= pdPars.size()){
				return;
			}
			com.eltalix.datachord.cvspectra.PeakDisplayParameters pdPar = pdPars.get(rowIndex);
			switch (columnIndex) {
			case 1:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_ON.setValue(pdPar, (Boolean) aValue);
				break;
			case 2:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.COLOR_ON.setValue(pdPar, (Color) aValue);
				break;
			case 3:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_OFF.setValue(pdPar, (Boolean) aValue);
				break;
			case 4:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.COLOR_OFF.setValue(pdPar, (Color) aValue);
				break;
			case 5:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_COLOR_TYPE.setValue(pdPar, aValue);
				break;
			case 6:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_DIS_TYPE.setValue(pdPar, aValue);
				break;
			case 7:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_LABEL_TYPE.setValue(pdPar, aValue);
				break;
			case 8:
				com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.PEAK_OFF.setValue(pdPar, (Integer) aValue);
				break;
			}
		}
	}

	/**
	 * Puts a combo box of the label types from the cvspectra PeakDisplayParameters on the given
	 * column, plus a renderer with a tooltip. The type list comes from the cvspectra class even
	 * when the active graph is a Spectrum.
	 */
	public void setPeakLabelTypeColumn(int iCol) {
		TableColumn typeColumn = table.getColumnModel().getColumn(iCol);
		String[] types = com.eltalix.datachord.cvspectra.PeakDisplayParameters.getPeakLabelTypes();
		JComboBox comboBox = new JComboBox();
		for (int i = 0; i < types.length; i++) {
			comboBox.addItem(types[i]);
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));
		}
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Click for combo box");
		typeColumn.setCellRenderer(renderer);
	}

	/**
	 * Same setup as setPeakLabelTypeColumn, using the display types from the cvspectra class.
	 */
	public void setPeakDisTypeColumn(int iCol) {
		TableColumn typeColumn = table.getColumnModel().getColumn(iCol);
		String[] types = com.eltalix.datachord.cvspectra.PeakDisplayParameters.getPeakDisTypes();
		JComboBox comboBox = new JComboBox();
		for (int i = 0; i < types.length; i++) {
			comboBox.addItem(types[i]);
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));
		}
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Click for combo box");
		typeColumn.setCellRenderer(renderer);
	}

	/**
	 * Same setup as setPeakLabelTypeColumn, using the color types from the cvspectra class.
	 */
	public void setPeakColorTypeColumn(int iCol) {
		TableColumn typeColumn = table.getColumnModel().getColumn(iCol);
		String[] types = com.eltalix.datachord.cvspectra.PeakDisplayParameters.getPeakColorTypes();
		JComboBox comboBox = new JComboBox();
		for (int i = 0; i < types.length; i++) {
			comboBox.addItem(types[i]);
			typeColumn.setCellEditor(new DefaultCellEditor(comboBox));
		}
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Click for combo box");
		typeColumn.setCellRenderer(renderer);
	}

	/**
	 * When tableEditable is true, every column except the peak list name can be edited; when it is
	 * false, no cell can be edited.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		boolean value = false;
		if (tableEditable) {
			if (columnIndex != 0) {
				value = true;
			}
		}
		return value;
	}

}
