/*
 * Presents the data generators of the currently active linked graph as table rows, one row for
 * each generator, with eleven fixed columns of display settings. Column 0 is selection, columns 1
 * to 10 are file name, then draw flag, color and line width for the "+" side (array index 0) and
 * again for the "-" side (index 1), then level, level count and CLM. getValueAt returns widths,
 * level and CLM as formatted strings, so setValueAt parses those columns back from String and
 * clamps them to ranges. Each call looks up the active graph again, so the rows follow whichever
 * graph is active.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.datasets.FileDataGenerator;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.utilities.Format;
import com.welledex.swank.SwkJTable;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DatasetTableModel extends NvTableModel {

    String[] columnNames = {"S", "Dataset", "+", "+Color", "+Wid", "-", "-Color",
                            "-Wid", "Level", "NLvl", "CLM"};

    DecimalFormat[] peakFormat = null;

    SwkJTable table = null;

    boolean editable = false;

    /**
     * The class comes from the value in row 0, so this needs at least one data generator in the
     * active graph.
     */
    public Class getColumnClass(int columnIndex) {
        return getValueAt(0, columnIndex).getClass();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public int getRowCount() {
        // With no active graph the table reports zero rows instead of failing.
        LinkedGraph lg = LinkedGraphs.getActiveGraph();
        int n = 0;
        if (lg != null) {
            n = lg.getDataGenerators().size();
        }
        return n;
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Unlike getRowCount, this expects an active graph to exist.
        ArrayList dataGenerators = LinkedGraphs.getActiveGraph().getDataGenerators();
        FileDataGenerator dataGenerator = (FileDataGenerator) dataGenerators.get(rowIndex);
        switch (columnIndex) {
        case 0:
            return (dataGenerator.isSelected());
        case 1:
            return (dataGenerator.fileName);
        case 2:
            return dataGenerator.drawOn[0];
        case 3:
            return dataGenerator.color[0];
        case 4:
            return Format.format1(dataGenerator.lineWidth[0]);
        case 5:
            return dataGenerator.drawOn[1];
        case 6:
            return dataGenerator.color[1];
        case 7:
            return Format.format1(dataGenerator.lineWidth[1]);
        case 8:
            return Format.format4(dataGenerator.level);
        case 9:
            return dataGenerator.nlevels;
        case 10:
            return Format.format2(dataGenerator.clm);
        }
        // Any column index outside 0 to 10 shows as an empty string.
        return "";
    }

    public void setValueAt(Object value, final int rowIndex, final int columnIndex) {
        ArrayList dataGenerators = LinkedGraphs.getActiveGraph().getDataGenerators();
        FileDataGenerator dataGenerator = (FileDataGenerator) dataGenerators.get(rowIndex);
        // A String that does not parse throws NumberFormatException, which propagates to the
        // caller and leaves the generator unchanged.
        float f = 0.0f;
        int n = 0;
        switch (columnIndex) {
        // Column 1 (the file name) has no case, so writes to it are ignored.
        case 0:
            dataGenerator.setSelected(((Boolean) value).booleanValue());
            break;
        case 2:
            dataGenerator.drawOn[0] = ((Boolean) value).booleanValue();
            break;
        case 3:
            dataGenerator.color[0] = (Color) value;
            break;
        case 4:
            // Widths are clamped to the range 0 to 10. For example, "12.5" stores 10.0 and "-1"
            // stores 0.
            f = Float.parseFloat(((String) value));
            if (f < 0) {
                f = 0;
            } else if (f > 10.0) {
                f = 10.0f;
            }
            dataGenerator.lineWidth[0] = f;
            break;
        case 5:
            dataGenerator.drawOn[1] = ((Boolean) value).booleanValue();
            break;
        case 6:
            dataGenerator.color[1] = (Color) value;
            break;
        case 7:
            f = Float.parseFloat(((String) value));
            if (f < 0) {
                f = 0;
            } else if (f > 10.0) {
                f = 10.0f;
            }
            dataGenerator.lineWidth[1] = f;
            break;
        case 8:
            // The level has a lower bound of 0 and no upper bound.
            f = Float.parseFloat(((String) value));
            if (f < 0) {
                f = 0f;
            }
            dataGenerator.level = f;
            break;
        case 9:
            // getValueAt returns nlevels unformatted, so an editor may send back an Integer rather
            // than a String, and both are accepted. The result is clamped to 0 to 100, so 150
            // stores 100.
            if (value instanceof Integer) {
                n = ((Integer) value).intValue();
            } else {
                n = Integer.parseInt(((String) value));
            }
            if (n < 0) {
                n = 0;
            } else if (n > 100) {
                n = 100;
            }
            dataGenerator.nlevels = n;
            break;
        case 10:
            // CLM is clamped to the range 1.01 to 10, so "1" stores 1.01.
            f = Float.parseFloat(((String) value));
            if (f < 1.01f) {
                f = 1.01f;
            } else if (f > 10.0f) {
                f = 10.0f;
            }
            dataGenerator.clm = f;
            break;
        }
    }

    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        boolean value = false;
        // Cells can be edited only while tableEditable is set, and column 1 is never editable.
        if ((tableEditable) && (columnIndex != 1)) {
            value = true;
        }
        return value;
    }

}
