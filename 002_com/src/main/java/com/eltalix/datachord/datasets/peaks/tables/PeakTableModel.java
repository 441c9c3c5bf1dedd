/*
 * Presents one peak list as a Swing table whose rows are either its peaks or its multiplets,
 * depending on multipletMode. Columns are ten per-peak fields followed by a twelve-column block
 * for each spectral dimension. An optional layout from setHeader maps visible columns to raw
 * indices, and getColumnName, getValueAt and getPeakFormat each decode that mapping the same way.
 * The model listens to the list to refresh itself. Edits to the type, n and mult columns are
 * passed to the Tcl interpreter as queued commands, and setSpecial installs the matching editors
 * and renderers. Until setPeakList names a list, the table has no rows or columns.
 */
package com.eltalix.datachord.datasets.peaks.tables;

import com.eltalix.datachord.datasets.peaks.Multiplet;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakEvent;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.PeakListener;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.utilities.Format;
import com.eltalix.datachord.utilities.BindEvent;
import com.welledex.swank.SwkJTable;
import com.welledex.swank.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Comparator;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import tcl.lang.Interp;
import tcl.lang.TCL;

public class PeakTableModel extends NvTableModel implements PeakListener {
    /**
     * Raw column indices 0 to 9 are per-peak fields, and 10 to 21 are the block for the first
     * dimension. Dimension k uses index k * 12 + j, so with two dimensions, index 25 is the bounds
     * column of the second dimension.
     */
    static final int IDNUM = 0;
    static final int INTENSITY = 1;
    static final int VOLUME1 = 2;
    static final int INTEGRAL = 3;
    static final int VOLUME2 = 4;
    static final int N = 5;
    static final int COMMENT = 6;
    static final int STATUS = 7;
    static final int TYPE = 8;
    static final int FLAG = 9;
    static final int CTR = 10;
    static final int WID = 11;
    static final int WIDHZ = 12;
    static final int BOU = 13;
    static final int COUPLING = 14;
    static final int MULTIPLICITY = 15;
    static final int RESONANCES = 16;
    static final int LABEL = 17;
    static final int HZ = 18;
    static final int USER = 19;
    static final int ATOM = 20;
    static final int NAME = 21;

    /**
     * Shared formatters with fixed precision of one, two and four decimals, used by getPeakFormat
     * for ppm, Hz, intensities and volumes.
     */
    final static DecimalFormat format1 = new DecimalFormat();
    final static DecimalFormat format2 = new DecimalFormat();
    final static DecimalFormat format4 = new DecimalFormat();
    /**
     * When true, getValueAt returns formatted strings instead of Double values for the columns
     * that getPeakFormat covers; modelMethod toggles it.
     */
    boolean formatResults = false;
    DoubleTableCellRenderer doubleTableRenderer = new DoubleTableCellRenderer();

    static {
        format1.setMinimumFractionDigits(1);
        format1.setMaximumFractionDigits(1);
        format1.setMinimumIntegerDigits(1);
        format2.setMinimumFractionDigits(2);
        format2.setMaximumFractionDigits(2);
        format2.setMinimumIntegerDigits(1);
        format4.setMinimumFractionDigits(4);
        format4.setMaximumFractionDigits(4);
        format4.setMinimumIntegerDigits(1);
    }

    // Sorts peak labels such as 1:a1, 1:a2, 1:b1, ignoring the letter that follows the colon
    public static final Comparator LABEL_COMPARATOR = new Comparator() {
        // If either label fails the letter-then-digit test after the colon, both are compared
        // whole. For example, "1:a10" and "1:b2" both pass, become "1:10" and "1:2", and compare
        // as numbers 10 and 2 under dictionary order.
        public int compare(Object o1, Object o2) {
            String s1, s2; // String representations of last part of each label
            int start1, start2; // Position of first character following colon in each label

            boolean hasPrefixChar = false; // Whether items have prefix character after colon

            s1 = null;
            s2 = null;

            if ((o1 instanceof String) && (o2 instanceof String)) {
                s1 = (String) o1;
                s2 = (String) o2;
                // Labels of one character, or any non-String argument, fall through to the plain
                // toString comparison below.
                if (s1.length() > 1 && s2.length() > 1) {

                    // Find the position of the character after the colon in s1 and s2
                    start1 = s1.indexOf(':') + 1;
                    start2 = s2.indexOf(':') + 1;

                    // If label has a prefix character e.g. 1:a1, we want to exclude the prefix character
                    hasPrefixChar = (s1.length() > start1 + 1) && (s2.length() > start2 + 1) &&
                            Character.isLetter(s1.charAt(start1)) && Character.isDigit(s1.charAt(start1 + 1)) &&
                            Character.isLetter(s2.charAt(start2)) && Character.isDigit(s2.charAt(start2 + 1));
                    // With no colon, indexOf gives -1, so start is 0 and the prefix letter is the
                    // first character. "a1" and "b2" then reduce to "1" and "2".
                    if (hasPrefixChar) {
                        // Remove prefix character so it's not included in the comparison
                        if (start1 > 0) {
                            s1 = s1.substring(0, start1) + s1.substring(start1 + 1);
                        } else {
                            s1 = s1.substring(start1 + 1);
                        }

                        if (start2 > 0) {
                            s2 = s2.substring(0, start2) + s2.substring(start2 + 1);
                        } else {
                            s2 = s2.substring(start2 + 1);
                        }
                    }
                }
            }

            if (hasPrefixChar == false) {
                // Case when it isn't a string or we can't find a letter/digit in
                // s1[start1] or s2[start2].
                s1 = o1.toString();
                s2 = o2.toString();
            }

            return TableSorter.doDictionary(s1, s2);
        }
    };


    PeakList peakList = null;
    /**
     * Maps each visible column to a raw column index, with -1 for unused slots. When null, visible
     * and raw indices are the same.
     */
    int[] columnNums = null;
    /**
     * Number of visible columns set by setHeader; -1 means the full default layout of 10 + 12 *
     * nDim columns.
     */
    int nColumns = -1;

    /**
     * One formatter per dimension, using that dimension's precision; getPeakFormat uses it for the
     * width and bounds columns.
     */
    DecimalFormat[] peakFormat = null;
    boolean editable = false;
    /**
     * Selects whether rows are peaks or multiplets; getRowCount, getValueAt and setValueAt all
     * branch on it.
     */
    boolean multipletMode = false;

    public PeakTableModel() {
    }

    /**
     * setValueAt posts its Tcl commands through this interpreter, so the no-argument constructor
     * suits only tables that are never edited.
     */
    public PeakTableModel(Interp interp) {
        this.interp = interp;
    }

    /**
     * Any change to the list redraws every row with one generic event, which marks all rows as
     * changed but keeps the column structure.
     */
    public void peakListChanged(PeakEvent peakEvent) {
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Select a peak list for use in this table
     *
     * @param peakListName name of peakList to use
     */

    public void setPeakList(String peakListName) {
        // The listener is removed from the old list first, so that list stops notifying this table
        // once it is replaced.
        if (peakList != null) {
            peakList.removeListener(this);
        }
        if (peakListName.equals("")) {
            peakList = null;
        } else
            peakList = PeakList.get(peakListName);
        // The column layout from setHeader is kept when the list changes, unless the new list has
        // fewer dimensions than the layout names. Then the default layout is restored.
        if ((peakList != null) && (columnNums != null) && (columnNums.length > 10 + 12 * peakList.nDim)) {
            columnNums = null;
            nColumns = -1;
        }
        // Precision comes from each spectral dimension. A precision of 3 gives widths and bounds
        // such as "0.012".
        if (peakList != null) {
            peakFormat = new DecimalFormat[peakList.nDim];
            for (int iDim = 0; iDim < peakList.nDim; iDim++) {
                peakFormat[iDim] = new DecimalFormat();
                peakFormat[iDim].setMinimumFractionDigits(peakList.getSpectralDim(iDim).getPrecision());
                peakFormat[iDim].setMaximumFractionDigits(peakList.getSpectralDim(iDim).getPrecision());
                peakFormat[iDim].setMinimumIntegerDigits(1);
            }
        }
        if (peakList != null) {
            peakList.registerListener(this);
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Label columns report a marker class, so the TableSorter can pick LABEL_COMPARATOR by
        // class. Every other column takes its class from the value in row 0.
        if (getColumnName(columnIndex).startsWith("label")) {
            return LabelColumnClass.class;
        } else {
            return getValueAt(0, columnIndex).getClass();
        }
    }

    public int getColumnCount() {
        if (peakList == null) {
            return 0;
        }
        // Default layout: for a two-dimensional list, this is 10 + 24 = 34 columns.
        if (nColumns < 0) {
            return (10 + 12 * peakList.nDim);
        } else {
            return nColumns;
        }
    }

    /**
     * Names are separated by single spaces, for example "id ppm:1 label".
     */
    public boolean setHeader(String header) {
        String[] headers = header.split(" ");
        return setHeader(headers);

    }

    public boolean setHeader(String[] headers) {
        boolean addedLine = false;
        if (peakList == null) {
            return false;
        }
        int nDim = peakList.nDim;
        int nArrayed = 12;
        // An empty header array restores the default layout.
        if (headers.length == 0) {
            columnNums = null;
            nColumns = -1;
            return addedLine;
        }

        // Every slot starts at -1 so unused entries read as empty columns in getColumnName.
        int maxColumns = 10 + nArrayed * peakList.nDim;
        columnNums = new int[maxColumns];
        for (int i = 0; i < maxColumns; i++) {
            columnNums[i] = -1;
        }
        nColumns = 0;
        for (int i = 0; i < headers.length; i++) {
            String argString = headers[i];
            int matchDim;
            String nameString = argString;
            // A ":d" suffix selects one dimension, counted from 1. "ppm:2" gives matchDim 1 after
            // the decrement and raw index 1 * 12 + 10 = 22. A suffix that is not a number makes
            // parseInt throw.
            int colonPos = argString.indexOf(':');
            matchDim = -1;
            if (colonPos != -1) {
                String dimString = argString.substring(colonPos + 1);
                matchDim = Integer.parseInt(dimString);
                nameString = argString.substring(0, colonPos);
            }
            // Without a suffix, matchDim becomes -2, so the loop below adds the column for every
            // dimension.
            matchDim--;
            for (int j = 0; j <= NAME; j++) {
                if (nameString.equals(getRawColumnName(j))) {
                    // Names past FLAG belong to the per-dimension block. "width" with no suffix on
                    // a two-dimensional list adds raw indices 11 and 23.
                    if (j > FLAG) {
                        for (int k = 0; k < nDim; k++) {
                            if ((matchDim < 0) || (k == matchDim)) {
                                int cNum = k * nArrayed + j;
                                columnNums[nColumns] = cNum;
                                nColumns++;
                            }
                        }
                    } else {
                        columnNums[nColumns] = j;
                        nColumns++;
                    }
                    // A name that matches no raw column name is skipped with no column added.
                    break;
                }
            }
        }
        return addedLine;
    }

    public String getColumnName(int columnIndex) {
        if (peakList == null) {
            return "";
        }
        int localIndex = 0;
        int iDim = -1;
        // iDim is set only for mapped per-dimension columns. In the default layout it stays -1, so
        // names carry no dimension number there.
        if ((columnIndex >= 0) && (columnNums != null) && (columnIndex < columnNums.length)) {
            localIndex = columnNums[columnIndex];
            int nArrayed = 12;
            if (localIndex > FLAG) {
                iDim = (localIndex - CTR) / nArrayed;
            }
            if (localIndex == -1) {
                return "";
            }
        } else {
            localIndex = columnIndex;
        }
        String colName = getRawColumnName(localIndex);
        // The dimension number is appended only when the list has more than one dimension. Raw
        // index 22 on a two-dimensional list becomes "ppm2".
        if ((peakList.nDim > 1) && (iDim != -1)) {
            colName = colName + (iDim + 1);
        }

        return colName;
    }

    /**
     * Chooses a custom editor or renderer by the column's current name. It also sets the
     * table-wide Double renderer on every call.
     */
    public void setSpecial(int iCol) {
        SwkJTable table = getTable();
        String colName = getColumnName(iCol);
        if (!colName.equals("")) {
            if (colName.equals("type")) {
                setPeakTypeColumn(table, iCol);
            } else if (colName.equals("n")) {
                setPeakNColumn(table, iCol);
            } else if (colName.equals("mult")) {
                setPeakMultColumn(table, iCol);
            } else if (colName.equals("id")) {
                setPeakIdColumn(table, iCol);
            } else if (colName.startsWith("label")) {
                setPeakLabelColumn(table, iCol);
            }
        }
        table.setDefaultRenderer(Double.class, doubleTableRenderer);
    }


    /**
     * Arrayed indices fold back to their first-dimension slot. For example, 27 becomes (27 - 10) %
     * 12 + 10 = 15, which is "mult".
     */
    public String getRawColumnName(int localIndex) {
        int nArrayed = 12;
        if (localIndex > FLAG) {
            localIndex = (localIndex - CTR) % nArrayed + CTR;
        }
        switch (localIndex) {
            case IDNUM:
                return "id";
            case INTENSITY:
                return "intensity";
            case VOLUME1:
                return "volume";
            case INTEGRAL:
                return "integral";
            case VOLUME2:
                return "volume2";
            case N:
                return "n";
            case COMMENT:
                return "comment";
            case STATUS:
                return "status";
            case TYPE:
                return "type";
            case FLAG:
                return "flag";
            case CTR:
                return "ppm";
            case WID:
                return "width";
            case WIDHZ:
                return "widthHz";
            case BOU:
                return "bounds";
            case COUPLING:
                return "coupling";
            case MULTIPLICITY:
                return "mult";
            case RESONANCES:
                return "resonances";
            case LABEL:
                return "label";
            case HZ:
                return "hz";
            case USER:
                return "user";
            case ATOM:
                return "atom";
            case NAME:
                return "name";
            default:
                return "";
        }
    }

    public int getRowCount() {
        if (peakList == null) {
            return 0;
        }
        // In multiplet mode, the row count is the number of multiplets, not peaks.
        if (multipletMode) {
            return peakList.getMultiplets().size();
        } else {
            return peakList.size();
        }
    }

    public int getNRows() {
        return getRowCount();
    }

    /**
     * Returns "" with no list and null when the row has no peak. Columns are decoded to a
     * dimension and a base index the same way as in getColumnName.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (peakList == null) {
            return "";
        }
        double volume;
        Multiplet multiplet = null;
        Peak peak;

        // A multiplet row shows the peak that owns the multiplet's peak dimension, while
        // intensity, volume and n come from the multiplet itself.
        if (multipletMode) {
            multiplet = peakList.getMultiplets().get(rowIndex);
            peak = multiplet.getPeakDim().getPeak();
        } else {
            peak = peakList.getPeak(rowIndex);
        }

        Object result = null;
        int iDim = 0;
        int localIndex = 0;

        if ((columnNums != null) && (columnIndex < columnNums.length)) {
            int nArrayed = 12;
            localIndex = columnNums[columnIndex];
            if (localIndex > FLAG) {
                iDim = (localIndex - CTR) / nArrayed;
                localIndex = (localIndex - CTR) % nArrayed + CTR;
            }
        } else {
            localIndex = columnIndex;
            if (localIndex > FLAG) {
                iDim = (localIndex - CTR) / 12;
                localIndex = (localIndex - CTR) % 12 + CTR;
            }
        }
        if (peak != null) {
            switch (localIndex) {
                case IDNUM:
                    if (multipletMode) {
                        // In multiplet mode, the id column shows the row position rather than a
                        // peak id.
                        result = String.valueOf(rowIndex);
                    } else {
                        result = String.valueOf(peak.getIdNum());
                    }
                    break;
                case INTENSITY:
                    if (multipletMode) {
                        result = new Double(multiplet.getIntensity());
                    } else {
                        result = new Double(peak.getIntensity());
                    }
                    break;
                // integral and volume both show volume1; in multiplet mode all three volume
                // columns show the multiplet volume.
                case INTEGRAL:
                case VOLUME1:
                    if (multipletMode) {
                        result = new Double(multiplet.getVolume());
                    } else {
                        result = new Double(peak.getVolume1());
                    }
                    break;
                case VOLUME2:
                    if (multipletMode) {
                        result = new Double(multiplet.getVolume());
                    } else {
                        result = new Double(peak.getVolume2());
                    }
                    break;
                case N:
                    if (multipletMode) {
                        volume = multiplet.getVolume();
                    } else {
                        volume = peak.getVolume1();
                    }
                    // n is volume divided by the list's scale. With volume 300 and scale 100, the
                    // cell shows 3.0.
                    result = new Double(volume / peakList.scale);
                    break;
                case COMMENT:
                    result = peak.getComment();
                    break;
                case STATUS:
                    result = String.valueOf(peak.getStatus());
                    break;
                case TYPE:
                    result = peak.typeToString();
                    break;
                case FLAG:
                    StringBuffer flagValue = new StringBuffer();
                    // Flags 0 to 15 are written as a 16-character string of "1" and "0", flag 0
                    // first.
                    for (int i = 0; i < 16; i++) {
                        if (peak.getFlag(i)) {
                            flagValue.append("1");
                        } else {
                            flagValue.append("0");
                        }
                    }
                    result = flagValue.toString();
                    break;
                case CTR:
                    result = new Double(peak.peakDim[iDim].getChemShiftValue());
                    break;
                case WID:
                    result = new Double(peak.peakDim[iDim].getLineWidthValue());
                    break;
                case WIDHZ:
                    result = new Double(peak.peakDim[iDim].getLineWidthValue());
                    // Width in Hz is the ppm width times the spectrometer frequency when that is
                    // positive, for example 0.002 * 600 = 1.2. Otherwise the raw width is shown.
                    if (peakList.getSpectralDim(iDim).getSf() > 0.0) {
                        result = new Double(peak.peakDim[iDim].getLineWidthValue() * peakList.getSpectralDim(iDim).getSf());
                    } else {
                        result = new Double(peak.peakDim[iDim].getLineWidthValue());
                    }
                    break;
                case BOU:
                    result = new Double(peak.peakDim[iDim].getBoundsValue());
                    break;
                case COUPLING:
                    result = peak.peakDim[iDim].getMultiplet().getCouplingsAsSimpleString();
                    break;
                case MULTIPLICITY:
                    result = peak.peakDim[iDim].getMultiplet().getMultiplicity();
                    break;
                case RESONANCES:
                    result = String.valueOf(peak.peakDim[iDim].getResonanceIDs());
                    break;
                case LABEL:
                case NAME:
                    result = peak.peakDim[iDim].getLabel();
                    break;
                case HZ:
                    // Already a one-decimal string, so the formatting step below leaves it alone.
                    result = Format.format1(peak.peakDim[iDim].getChemShiftValue() * peakList.getSpectralDim(iDim).getSf());
                    break;
                case USER:
                    result = peak.peakDim[iDim].getUser();
                    break;
                case ATOM:
                    result = peak.peakDim[iDim].getAtomLabel();
                    break;
                default:
                    result = "";
            }
        }
        // Only Double results are formatted, so string columns such as comment, label and hz pass
        // through unchanged.
        if (formatResults) {
            DecimalFormat format = getPeakFormat(columnIndex);
            if ((format != null) && (result instanceof Double)) {
                result = format.format(result);
            }
        }
        return result;
    }


    /**
     * Returns null for columns that need no number format. Decoding matches getValueAt, so both
     * agree on the dimension used by width and bounds.
     */
    DecimalFormat getPeakFormat(int columnIndex) {
        DecimalFormat format = null;
        int iDim = 0;
        int localIndex = 0;

        if ((columnNums != null) && (columnIndex < columnNums.length)) {
            int nArrayed = 12;
            localIndex = columnNums[columnIndex];
            if (localIndex > FLAG) {
                iDim = (localIndex - CTR) / nArrayed;
                localIndex = (localIndex - CTR) % nArrayed + CTR;
            }
        } else {
            localIndex = columnIndex;
            if (localIndex > FLAG) {
                iDim = (localIndex - CTR) / 12;
                localIndex = (localIndex - CTR) % 12 + CTR;
            }
        }


        switch (localIndex) {
            case CTR:
                format = format2;
                break;
            case WID:
                format = peakFormat[iDim];
                break;
            case WIDHZ:
                format = format2;
                break;
            case BOU:
                format = peakFormat[iDim];
                break;
            case INTENSITY:
            case INTEGRAL:
            case VOLUME1:
            case VOLUME2:
                format = format4;
                break;
            case N:
                format = format2;
                break;
            case HZ:
                format = format1;
                break;
            default:
                format = null;
                break;
        }
        return format;
    }

    /**
     * Handles only the type, n and mult columns, which are also the only ones isCellEditable
     * allows. Each accepted edit builds a Tcl command that is queued at the end of the
     * interpreter's event queue, so the script runs later rather than inside this call.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        String cmd = null;
        double volume = 0.0;
        Peak peak;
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
                // An unchanged type is ignored, so no command is queued.
                if (newType != peak.getType()) {
                    peak.setType(Peak.getType(value), 6);
                    cmd = "::dcs::peaks::gui::columnMenuListener type " + newType;
                }
            }
        } else if (getColumnName(columnIndex).equals("n")) {
            if (peak != null) {
                int n = Integer.parseInt((String) aValue);
                // Rescales the whole list so that the edited row reads exactly n. For example,
                // volume 450 and n = 3 give a scale of 150, after which a row of volume 300 shows
                // 2.0; every row's n changes, so the full table is refreshed.
                peak.peakList.scale = volume / n;
                fireTableChanged(new TableModelEvent(this));
                cmd = "::dcs::peaks::gui::columnMenuListener n  " + peak.getIdNum() + " " + rowIndex + " " + n + " " + peak.peakList.scale;
            }
        } else if (getColumnName(columnIndex).equals("mult")) {
            if (peak != null) {
                String mult = (String) aValue;
                // The current multiplicity is read from dimension 0. The peak itself is not
                // changed here; old and new values go to the Tcl listener.
                String multOrig = peak.peakDim[0].getMultiplet().getMultiplicity();
                if (!mult.equals(multOrig)) {
                    fireTableChanged(new TableModelEvent(this));
                    cmd = "::dcs::peaks::gui::columnMenuListener mult " + peak.getName() + " " + multOrig + " " + mult;
                }
            }
        }
        if (cmd != null) {
            BindEvent bEvent = new BindEvent(interp, cmd);
            interp.getNotifier().queueEvent(bEvent, TCL.QUEUE_TAIL);
        }
    }

    public boolean isCellEditable(int row, int column) {
        // tableEditable is the flag used here; the local editable field is not read.
        if (!tableEditable) {
            return false;
        }
        if (getColumnName(column).equals("type")) {
            return true;
        }
        if (getColumnName(column).equals("n")) {
            return true;
        }
        if (getColumnName(column).equals("mult")) {
            return true;
        }
        return false;
    }

    class LabelColumnClass {
    }

    class DoubleTableCellRenderer extends DefaultTableCellRenderer {
        DecimalFormat format = null;

        public Component getTableCellRendererComponent(
                JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The format must be chosen before the super call, because the superclass calls
            // setValue from inside it.
            format = getPeakFormat(column);
            Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            return comp;
        }

        public void setValue(Object value) {
            // Null values display as a formatted zero.
            if (value == null)
                value = new Double(0.0);
            if ((format != null) && (value instanceof Double)) {
                setText(format.format(((Double) value).doubleValue()));
            } else {
                setText(value.toString());
            }
        }
    }

    class IDTableCellRenderer extends DefaultTableCellRenderer {
        boolean deleted = false;

        public Component getTableCellRendererComponent(
                JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Reset on each call, because one renderer instance paints every cell in the column.
            deleted = false;

            if (peakList != null) {
                // The view row is converted to a model row through the TableSorter, so the status
                // checked belongs to the peak actually shown in a sorted table.
                int rowIndex = ((TableSorter) table.getModel()).modelIndex(row);

                Peak peak = peakList.getPeak(rowIndex);
                if (peak != null) {
                    // A negative status marks the peak as deleted, and its id is drawn in red.
                    if (peak.getStatus() < 0) {
                        deleted = true;
                    }
                }
            }

            Component comp = super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            return comp;
        }

        public void setValue(Object value) {
            if (deleted) {
                setForeground(Color.RED);
            } else {
                setForeground(Color.BLACK);
            }
            if (value == null) {
                setText("");
            } else
                setText(value.toString());
        }
    }

    public void setPeakIdColumn(SwkJTable table, int iCol) {
        TableColumn column = table.getColumnModel().getColumn(iCol);
        IDTableCellRenderer renderer = new IDTableCellRenderer();
        renderer.setToolTipText("Red is deleted");
        column.setCellRenderer(renderer);
    }

    public void setPeakLabelColumn(SwkJTable table, int iCol) {
        table.getColumnModel().getColumn(iCol);
        ((TableSorter) table.getModel()).setColumnComparator(LabelColumnClass.class, LABEL_COMPARATOR);
    }

    public void setPeakNColumn(SwkJTable table, int iCol) {
        TableColumn column = table.getColumnModel().getColumn(iCol);
        // Offers the strings "1" to "20", which setValueAt parses as integers.
        JComboBox comboBox = new JComboBox();
        int nAtoms = 20;
        for (int i = 1; i <= nAtoms; i++)
            comboBox.addItem(String.valueOf(i));
        column.setCellEditor(new DefaultCellEditor(comboBox));
        DoubleTableCellRenderer renderer = new DoubleTableCellRenderer();
        renderer.setToolTipText("Click for combo box");
        column.setCellRenderer(renderer);
    }

    public void setPeakTypeColumn(SwkJTable table, int iCol) {
        TableColumn typeColumn = table.getColumnModel().getColumn(iCol);
        // These strings go to Peak.getType in setValueAt when one is chosen.
        JComboBox comboBox = new JComboBox();
        comboBox.addItem("compound");
        comboBox.addItem("minor");
        comboBox.addItem("solvent");
        comboBox.addItem("water");
        comboBox.addItem("artifact");
        comboBox.addItem("impurity");
        comboBox.addItem("chemshiftRef");
        comboBox.addItem("quantityRef");
        comboBox.addItem("comboRef");
        typeColumn.setCellEditor(new DefaultCellEditor(comboBox));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText("Click for combo box");
        typeColumn.setCellRenderer(renderer);
    }

    public void setPeakMultColumn(SwkJTable table, int iCol) {
        TableColumn multiColumn = table.getColumnModel().getColumn(iCol);
        JComboBox comboBox = new JComboBox();
        comboBox.addItem("m");
        comboBox.addItem("s");
        comboBox.addItem("d");
        comboBox.addItem("dd");
        comboBox.addItem("ddd");
        comboBox.addItem("dddd");
        comboBox.addItem("ddddd");
        comboBox.addItem("dt");
        comboBox.addItem("dq");
        comboBox.addItem("t");
        comboBox.addItem("td");
        comboBox.addItem("tt");
        comboBox.addItem("q");
        comboBox.addItem("qd");
        comboBox.addItem("qt");
        comboBox.addItem("p");
        comboBox.addItem("h");
        comboBox.addItem("sp");

        multiColumn.setCellEditor(new DefaultCellEditor(comboBox));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText("Click for combo box");
        multiColumn.setCellRenderer(renderer);

    }

    /**
     * "peaklist" and "mode" set state directly, while "special" applies setSpecial to the first
     * matching column only.
     */
    public void setProperty(String property, String value) {
        if (property.equals("peaklist")) {
            setPeakList(value);
        } else if (property.equals("mode")) {
            if (value.equals("multiplet")) {
                multipletMode = true;
            } else {
                multipletMode = false;
            }
        } else if (property.equals("special")) {
            boolean wild = false;
            // A trailing '*' turns the value into a prefix. "label*" matches the first column
            // whose name starts with "label".
            if ((value != null) && (value.charAt(value.length() - 1) == '*')) {
                wild = true;
            }
            int nCols = getColumnCount();
            for (int i = 0; i < nCols; i++) {
                if ((wild && (getColumnName(i)).startsWith(value.substring(0, value.length() - 1))) ||
                        (getColumnName(i)).equals(value)) {
                    setSpecial(i);
                    break;
                }
            }
        }
    }

    /**
     * Unknown properties, and "peaklist" with no list set, return "".
     */
    public String getProperty(String property) {
        String value = "";
        if (property.equals("peaklist")) {
            if (peakList != null) {
                value = peakList.getName();
            }
        } else if (property.equals("mode")) {
            if (multipletMode) {
                value = "multiplet";
            } else {
                value = "peak";
            }
        }
        return value;
    }

    /**
     * "format" and "noformat" switch getValueAt's formatting. Any other name only prints a
     * message, and the result is always null.
     */
    public Object modelMethod(String methodName, Object[] args) {
        Object result = null;
        if (methodName.equals("format")) {
            formatResults = true;
        } else if (methodName.equals("noformat")) {
            formatResults = false;
        } else {
            System.out.println("no modelmethod " + "\"" + methodName + "\"");
        }
        return result;
    }
}
