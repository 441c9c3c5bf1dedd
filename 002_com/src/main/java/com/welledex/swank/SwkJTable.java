/*
 * A click on the header is turned from a view column into a model column and passed to the sorter,
 * which reorders its rows. setSwkModel only keeps the reference and leaves the sorter's model
 * unchanged.
 */
package com.welledex.swank;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * The toolkit's table: a JTable whose model is a TableSorter (a click on a column header sorts by
 * that column, a second click reverses it), linked to the SwkTableModel shown through the sorter.
 */
public class SwkJTable extends JTable {

    SwkTableModel swkModel = null;

    public SwkJTable() {
        super(new TableSorter());
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // columnAtPoint gives -1 when the click misses every column, and the conversion
                // keeps it negative. Converting matters once columns have been dragged into a new
                // order.
                int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
                if (column >= 0 && getModel() instanceof TableSorter) {
                    ((TableSorter) getModel()).sortByColumn(column);
                }
            }
        });
    }

    public void setSwkModel(SwkTableModel swkModel) {
        this.swkModel = swkModel;
    }
}
