/*
 * index maps each view row to a model row. reindex rebuilds it as the identity and, when a sort
 * column is set, sorts it by that column's values; every read or write through the view goes
 * through modelIndex. The sorter listens to its model and re-sorts on each change, so callers
 * change the underlying model and the view follows. setTableModel, sortByColumn and tableChanged
 * all rebuild the index before they fire their event, so listeners never see stale positions.
 */
package com.welledex.swank;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A view of another table model with its rows sorted by one column. Values are compared with the
 * comparator set for the column's class, else numerically, else as Tcl "lsort -dictionary" does.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    TableModel model;
    Integer[] index = new Integer[0];
    int sortColumn = -1;
    boolean ascending = true;
    /**
     * Keyed by the exact class that getColumnClass returns. AbstractTableModel and
     * DefaultTableModel return Object.class unless a subclass overrides it, so a comparator
     * registered for Object.class covers such columns.
     */
    final Map<Class, Comparator> comparators = new HashMap<Class, Comparator>();

    public TableSorter() {
        this(new DefaultTableModel());
    }

    public TableSorter(TableModel model) {
        setTableModel(model);
    }

    public TableModel getTableModel() {
        return model;
    }

    /** Shows another model; the sort order is dropped. */
    public void setTableModel(TableModel model) {
        // Detaching the old model stops its events from re-sorting this view.
        if (this.model != null) this.model.removeTableModelListener(this);
        this.model = model;
        model.addTableModelListener(this);
        sortColumn = -1;
        reindex();
        fireTableStructureChanged();
    }

    public void setColumnComparator(Class type, Comparator comparator) {
        if (comparator == null) comparators.remove(type);
        else comparators.put(type, comparator);
    }

    /** The model row shown at viewRow. */
    public int modelIndex(int viewRow) {
        // A row count that differs from the index length means the model changed without sending
        // an event, so the index is rebuilt before it is used.
        if (index.length != model.getRowCount()) reindex();
        return index[viewRow];
    }

    /** Sorts by column: ascending, or reversed when it is already the sort column. */
    public void sortByColumn(int column) {
        // Example: if the view is sorted ascending by column 2, clicking 2 gives false || !true =
        // false, so the order reverses; clicking 3 next gives true, ascending.
        ascending = column != sortColumn || !ascending;
        sortColumn = column;
        reindex();
        fireTableDataChanged();
    }

    void reindex() {
        index = new Integer[model.getRowCount()];
        for (int i = 0; i < index.length; i++) index[i] = i;
        if (sortColumn < 0 || sortColumn >= model.getColumnCount()) return;
        final Comparator comparator = comparators.get(model.getColumnClass(sortColumn));
        // Arrays.sort on objects is stable, so rows with equal values keep their model order.
        Arrays.sort(index, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                Object o1 = model.getValueAt(a, sortColumn);
                Object o2 = model.getValueAt(b, sortColumn);
                int result;
                // A null sorts before any value: null against "x" gives 0 - 1 = -1.
                if (o1 == null || o2 == null) result = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
                else if (comparator != null) result = comparator.compare(o1, o2);
                else if (o1 instanceof Number && o2 instanceof Number) {
                    result = Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
                } else if (o1 instanceof Boolean && o2 instanceof Boolean) {
                    result = ((Boolean) o1).compareTo((Boolean) o2);
                } else result = doDictionary(o1.toString(), o2.toString());
                // The sign of every result flips, so in descending order nulls come last.
                return ascending ? result : -result;
            }
        });
    }

    public void tableChanged(TableModelEvent e) {
        reindex();
        // HEADER_ROW marks a change to the columns, so listeners are told to rebuild them.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) fireTableStructureChanged();
        else if (sortColumn < 0) {
            // While unsorted, the index is the identity, so model row numbers equal view row
            // numbers and the event is resent with this sorter as its source. Once sorted, rows
            // may have moved, so the whole table is reported changed.
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
        } else fireTableDataChanged();
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelIndex(row), column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelIndex(row), column);
    }

    /**
     * Compares as Tcl's "lsort -dictionary": case is ignored except to break ties, and runs of
     * digits compare as integers, so "a2" comes before "a10".
     */
    public static int doDictionary(String left, String right) {
        int i = 0, j = 0, caseDiff = 0;
        int n1 = left.length(), n2 = right.length();
        while (i < n1 && j < n2) {
            char c1 = left.charAt(i), c2 = right.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                // Leading zeros are skipped, but the last character of the string is always kept,
                // so "a007" and "a7" both compare the run "7".
                int s1 = i, s2 = j;
                while (s1 < n1 - 1 && left.charAt(s1) == '0') s1++;
                while (s2 < n2 - 1 && right.charAt(s2) == '0') s2++;
                int e1 = s1, e2 = s2;
                while (e1 < n1 && Character.isDigit(left.charAt(e1))) e1++;
                while (e2 < n2 && Character.isDigit(right.charAt(e2))) e2++;
                // The longer run is the bigger number: "a2" against "a10" gives 1 - 2 = -1, so
                // "a2" comes first.
                if (e1 - s1 != e2 - s2) return (e1 - s1) - (e2 - s2);
                int diff = left.substring(s1, e1).compareTo(right.substring(s2, e2));
                if (diff != 0) return diff;
                // When the numbers are equal and no tie is recorded yet, the run lengths with
                // their zeros decide. For example, "a007" against "a7" gives (2-1) - (4-1) = -2,
                // so "a007" comes first unless a later character differs.
                if (caseDiff == 0) caseDiff = (e2 - j) - (e1 - i);
                i = e1;
                j = e2;
                continue;
            }
            if (c1 != c2) {
                int diff = Character.toLowerCase(c1) - Character.toLowerCase(c2);
                if (diff != 0) return diff;
                // The first difference in case alone is kept as the tie-breaker: "Abc" against
                // "abc" gives 'A' - 'a' = -32.
                if (caseDiff == 0) caseDiff = c1 - c2;
            }
            i++;
            j++;
        }
        // A prefix sorts first: "ab" against "abc" gives 0 - 1 = -1.
        if (i < n1 || j < n2) return (n1 - i) - (n2 - j);
        return caseDiff;
    }
}
