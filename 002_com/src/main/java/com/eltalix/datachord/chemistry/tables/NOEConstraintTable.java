/*
 * Swing table model that lists NOE restraints as rows and a selectable set of NOEColumns as
 * columns. Rows come from Noe.getConstraints, and update reloads them whenever the filter or the
 * active requirement changes through setFilter or setProperty. Each column index maps through
 * displayColumns to a constant whose getValue computes the cell, with this table passed in so the
 * atom columns can read filterString. The Double and BoundedValue renderers are installed once, on
 * the first getColumnClass call.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.constraints.Noe;
import com.eltalix.datachord.tables.BoundedValue;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.tables.SpreadRenderer;
import com.eltalix.datachord.utilities.Format;
import com.welledex.swank.SwkJTable;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class NOEConstraintTable extends NvTableModel implements ConstraintTable {

    DoubleTableCellRenderer doubleTableRenderer = new DoubleTableCellRenderer();
    SpreadRenderer spreadRenderer = new SpreadRenderer(true);

    /**
     * Kept trimmed by setFilter. The NOEColumns atom columns call equals on it directly, so it
     * must never become null.
     */
    String filterString = "";
    boolean requireActive = true;
    /**
     * Guards the one-time renderer installation in getColumnClass.
     */
    boolean RendererSet = false;
    List<Noe> constraints = new ArrayList<>();
    /**
     * Starts as every column in declaration order; setProperty("columns") replaces it.
     */
    ConstraintColumns[] displayColumns = NOEColumns.values();

    /**
     * Loads the first rows with the one-argument getConstraints, not the filtered form that update
     * uses.
     */
    public NOEConstraintTable() {
        constraints = Noe.getConstraints(true);
    }

    public void update() {
        constraints = Noe.getConstraints(filterString, requireActive);

    }

    public void setFilter(String filterString) {
        this.filterString = filterString.trim();
        update();
    }

    /**
     * Installs the renderers on the first call rather than in the constructor, and fixes the
     * spread renderer's scale to 0.0 through 10.0.
     */
    public Class getColumnClass(int columnIndex) {
        if (!RendererSet) {
            SwkJTable table = this.getTable();
            table.setDefaultRenderer(Double.class, doubleTableRenderer);
            spreadRenderer.setMin(0.0);
            spreadRenderer.setMax(10.0);
            table.setDefaultRenderer(BoundedValue.class, spreadRenderer);
            RendererSet = true;
        }
        return displayColumns[columnIndex].getColumnClass();
    }

    class DoubleTableCellRenderer extends DefaultTableCellRenderer {
        DecimalFormat format = null;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // The format is set before the super call because the default renderer's
            // getTableCellRendererComponent calls setValue, which needs a non-null format to round
            // Doubles.
            format = Format.get(3);
            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            return comp;
        }

        /**
         * Doubles are formatted, null becomes empty text, and any other value uses its toString.
         */
        public void setValue(Object value) {
            if ((format != null) && (value instanceof Double)) {
                setText(format.format(((Double) value).doubleValue()));
            } else {
                if (value == null) {
                    setText("");
                } else {
                    setText(value.toString());
                }
            }
        }
    }

    public int getColumnCount() {
        return displayColumns.length;
    }

    public String getColumnName(int columnIndex) {
        return displayColumns[columnIndex].getDescription();
    }


    public int getRowCount() {
        return constraints.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Noe noe = constraints.get(rowIndex);
        return displayColumns[columnIndex].getValue(this, noe);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Only the ACTIVE column is written back; edits to any other column are dropped, which
        // matches isCellEditable.
        if (displayColumns[columnIndex] == NOEColumns.ACTIVE) {
            Noe noe = constraints.get(rowIndex);
            Boolean booValue = (Boolean) aValue;
            if (booValue) {
                noe.setActive(1);
            } else {
                noe.setActive(0);
            }
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return displayColumns[columnIndex].isEditable();
    }

    public Object modelMethod(String methodName, Object[] args) {
        return null;
    }

    /**
     * Recognises "filter", "active" and "columns"; any other property name is ignored.
     */
    public void setProperty(String property, String value) {
        if (property.equals("filter")) {
            setFilter(value);
        } else if (property.equals("active")) {
            requireActive = Boolean.parseBoolean(value);
            update();
        } else if (property.equals("columns")) {

            // Takes space-separated headers matched against getDescription. For example, "ID Peak
            // Viol" gives three columns in that order. A name may repeat, and an unmatched name is
            // skipped.
            String[] columnNames = value.toString().split(" ");
            ConstraintColumns[] columns = NOEColumns.values();
            displayColumns = new NOEColumns[columnNames.length];
            int i = 0;
            for (String columnName : columnNames) {
                for (ConstraintColumns column : columns) {
                    if (columnName.equals(column.getDescription())) {
                        displayColumns[i++] = column;
                        break;
                    }
                }
            }
            // drop slots left empty by names that matched no column
            displayColumns = Arrays.copyOf(displayColumns, i);
        }
    }

    /**
     * For "columns" it lists every NOEColumns header, each followed by a space, rather than the
     * current selection. Unknown property names give an empty string.
     */
    public String getProperty(String property) {
        String value = "";
        if (property.equals("filter") && (filterString != null)) {
            value = filterString;
        } else if (property.equals("columns")) {
            NOEColumns[] columns = NOEColumns.values();
            StringBuilder sBuilder = new StringBuilder();
            for (ConstraintColumns column : columns) {
                sBuilder.append(column.getDescription());
                sBuilder.append(' ');
            }
            value = sBuilder.toString();
        }
        return value;
    }

}
