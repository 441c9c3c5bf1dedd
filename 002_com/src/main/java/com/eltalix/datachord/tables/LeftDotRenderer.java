/*
 * Renders table cells left-aligned and pads each cell's left border so the decimal points in a
 * column line up. Each call measures the text before the dot in every row of the column and pads
 * the cell by the widest whole part minus its own.
 */
package com.eltalix.datachord.tables;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The "leftdot" justify mode: values are set towards the left of the column with their decimal
 * points lined up, so the widest whole-number part in the column starts at the left edge.
 */
public class LeftDotRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(LEFT);
        FontMetrics fm = getFontMetrics(getFont());
        int maxWidth = 0;
        // Every row is measured on each call, so the padding always reflects the column's current
        // values.
        for (int r = 0; r < table.getRowCount(); r++) {
            maxWidth = Math.max(maxWidth, fm.stringWidth(wholePart(table.getValueAt(r, column))));
        }
        // If whole parts 123 and 4 are drawn 21 and 7 pixels wide, 4.5 gets 2 + 21 - 7 = 16 pixels
        // of left padding and 123.0 gets 2.
        setBorder(BorderFactory.createEmptyBorder(0, 2 + maxWidth - fm.stringWidth(wholePart(value)), 0, 2));
        return this;
    }

    /** The text before the decimal point (all of it when there is none). */
    static String wholePart(Object value) {
        String s = value == null ? "" : value.toString();
        int dot = s.indexOf('.');
        // "12.5" gives "12" and "abc" gives "abc"; only the first dot counts.
        return dot < 0 ? s : s.substring(0, dot);
    }
}
