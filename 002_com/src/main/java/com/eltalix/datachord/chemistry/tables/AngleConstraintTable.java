/*
 * Swing table model that lists the active set of angle constraints, one per row, with columns
 * taken from an array of AngleConstraintColumns constants. Each cell comes from the column
 * constant's getValue, so reordering or trimming that array through the columns property changes
 * what every column index means. Rows are reloaded from the active set at construction and after
 * each setProperty call. Only the Active column writes back, switching a constraint on or off.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.constraints.AngleConstraint;
import com.eltalix.datachord.tables.BoundedValue;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.tables.SpreadRenderer;
import com.eltalix.datachord.utilities.Format;
import com.welledex.swank.SwkJTable;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * TableModel for angle constraints
 *
 */
public class AngleConstraintTable extends NvTableModel implements ConstraintTable {

    DoubleTableCellRenderer doubleTableRenderer = new DoubleTableCellRenderer();
    SpreadRenderer spreadRenderer = new SpreadRenderer(true);
    boolean requireActive = true;
    String dMode = "abs_scaled";
    boolean RendererSet = false;
    List<AngleConstraint> constraints = new ArrayList<AngleConstraint>();
    /**
     * Starts with every column in declaration order; setProperty may replace it with a subset.
     */
    ConstraintColumns[] displayColumns = AngleConstraintColumns.values();

    public AngleConstraintTable() {
        // Rows come from the active constraint set; update repeats this to pick up changes.
        constraints = AngleConstraint.getActiveSet().get();
    }

    public void update() {
        constraints = AngleConstraint.getActiveSet().get();
    }


    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int columnIndex) {
        // Installs the renderers on the table once, on the first column-class query, guarded by
        // RendererSet. Doubles get three decimals, and bounded values get the spread renderer with
        // its scale set from -190 to 190.
        if (!RendererSet) {
            SwkJTable table = getTable();
            table.setDefaultRenderer(Double.class, doubleTableRenderer);
            spreadRenderer.setMin(-190.0);
            spreadRenderer.setMax(190.0);
            table.setDefaultRenderer(BoundedValue.class, spreadRenderer);

            RendererSet = true;
        }
        return displayColumns[columnIndex].getColumnClass();
    }

    class DoubleTableCellRenderer extends DefaultTableCellRenderer {

        DecimalFormat format = null;

        public DoubleTableCellRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The format is fetched before calling super because DefaultTableCellRenderer calls
            // setValue from inside that call. Until the first render the format is null and
            // setValue falls back to toString.
            format = Format.get(3);
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return comp;
        }

        public void setValue(Object value) {
            if ((format != null) && (value instanceof Double)) {
                setText(format.format(((Double) value).doubleValue()));
            } else if (value == null) {
                setText("");
            } else {
                setText(value.toString());
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return displayColumns.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        return displayColumns[columnIndex].getDescription();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return constraints.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        AngleConstraint angleConstraint = constraints.get(rowIndex);
        // The column index goes through displayColumns, so it names a position in the current
        // selection, not an enum ordinal.
        return displayColumns[columnIndex].getValue(this, angleConstraint);

    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        // Only the Active column is written and edits to any other column are ignored; true maps
        // to setActive(1) and false to setActive(0).
        if (displayColumns[columnIndex] == AngleConstraintColumns.ACTIVE) {
            AngleConstraint angleConstraint = constraints.get(rowIndex);
            Boolean booValue = (Boolean) aValue;
            if (booValue) {
                angleConstraint.setActive(1);
            } else {
                angleConstraint.setActive(0);

            }
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return displayColumns[columnIndex].isEditable();
    }

    public Object modelMethod(String methodName, Object[] args) {
        // No model methods are handled; every name returns null.
        return null;

    }

    public void setProperty(String property, String value) {
        if (property.equals("columns")) {
            // Names are split on single spaces and must match a description exactly. Unmatched
            // names are dropped. For example, "ID Foo Upper" gives [ID, UPPER].
            String[] columnNames = value.toString().split(" ");
            ConstraintColumns[] columns = AngleConstraintColumns.values();
            displayColumns = new AngleConstraintColumns[columnNames.length];
            int i = 0;
            for (String columnName  : columnNames) {
                for (ConstraintColumns column  : columns) {
                    if (columnName.equals(column.getDescription())) {
                        displayColumns[i++] = column;
                        break;
                    }
                }
            }
            // Trims the slots left empty by dropped names.
            displayColumns = java.util.Arrays.copyOf(displayColumns, i);
        }
        // Runs for every property, so the rows are refreshed even when the property is not
        // columns.
        update();
    }

    public String getProperty(String property) {
        String value = "";
        if (property.equals("columns")) {
            ConstraintColumns[] columns = AngleConstraintColumns.values();
            StringBuilder sBuilder = new StringBuilder();
            // Lists every available column description, each followed by a space, whatever subset
            // is shown now; the result ends in "Max Bounds ".
            for (ConstraintColumns column : columns) {
                sBuilder.append(column.getDescription());
                sBuilder.append(' ');
            }
            value = sBuilder.toString();
        }
        return value;
    }
}
