/*
 * Row and column counts come only from the setters, not from the stored cells, so cells outside
 * the counts are kept but not shown. getValueAt and setValueAt read and write one map keyed by the
 * packed row and column.
 */
package com.welledex.swank;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the toolkit's table models: a row and column count set by the subclass, and a plain
 * cell store for columns the subclass does not keep itself (an unset cell reads "").
 */
public abstract class SwkTableModel extends AbstractTableModel {

    protected boolean tableEditable = false;
    private int nRows = 0;
    private int nCols = 0;
    private String command = "";
    private final Map<Long, Object> cells = new HashMap<Long, Object>();

    /** The Tcl command tied to the model (the project sets ""). */
    public void setCommand(String command) {
        this.command = command;
    }

    public int getNRows() {
        return nRows;
    }

    public void setNRows(int nRows) {
        this.nRows = nRows;
    }

    public int getNCols() {
        return nCols;
    }

    public void setNCols(int nCols) {
        this.nCols = nCols;
    }

    public int getRowCount() {
        return getNRows();
    }

    public int getColumnCount() {
        return getNCols();
    }

    public Object getValueAt(int row, int column) {
        // The row sits in the high 32 bits and the column in the low 32, so row 2, column 5 gives
        // the key 2·2^32 + 5, one key for each non-negative pair.
        Object value = cells.get(((long) row << 32) | column);
        return value == null ? "" : value;
    }

    public void setValueAt(Object value, int row, int column) {
        cells.put(((long) row << 32) | column, value);
    }
}
