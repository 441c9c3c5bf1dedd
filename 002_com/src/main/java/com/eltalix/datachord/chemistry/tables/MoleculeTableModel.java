/*
 * Swing table model that lists atoms as spatial sets, one per row, chosen by a filter expression
 * evaluated through the interpreter held by the base model. Eleven fixed column indexes show each
 * atom's identity fields and its chemical shift data: the value from a selectable shift set, the
 * reference value and its error, and the deviation between them in one of three modes. The filter,
 * the deviation mode and the shift-set index are changed through setProperty and read back through
 * getProperty. Edits to the shift, reference, error and stereo columns write straight into the
 * spatial set. modelMethod reports the first and last row of a residue number.
 */
package com.eltalix.datachord.chemistry.tables;

import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.MolFilter;
import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.PPMv;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.tables.NvTableModel;
import com.eltalix.datachord.utilities.Format;
import com.welledex.swank.SwkJTable;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import tcl.lang.TclException;

/**
 * TableModel for molecule
 *
 */
public class MoleculeTableModel extends NvTableModel {

    /**
     * Column indexes. getColumnCount returns 11, one past DPPM, so a new column needs both a
     * constant and a change to that count.
     */
    static final int COORDSET = 0;
    static final int ENTITY = 1;
    static final int RESNUM = 2;
    static final int RESNAME = 3;
    static final int ATOM = 4;
    static final int EQUIV = 5;
    static final int STEREO = 6;
    static final int PPM = 7;
    static final int RPPM = 8;
    static final int SPPM = 9;
    static final int DPPM = 10;
    /**
     * Spatial sets shown as rows, in the order the selection produced them; a null entry shows as
     * empty strings.
     */
    ArrayList selected = new ArrayList();
    DoubleTableCellRenderer doubleTableRenderer = new DoubleTableCellRenderer();
    String filterString = "*.*";
    String dMode = "abs_scaled";
    boolean RendererSet = false;
    /**
     * Index of the shift set that the PPM, STEREO and DPPM columns read and write; the reference
     * columns do not use it.
     */
    int ppmSet = 0;

    public void setFilter(String filterString) {
        this.filterString = filterString;
        MolFilter molFilter = new MolFilter(filterString);
        ArrayList selectedTemp = new ArrayList();
        // The selection is gathered into a fresh list and assigned afterwards. A TclException is
        // swallowed, and whatever was gathered by then still becomes the selection.
        try {
            Molecule.selectAtomsForTable(interp, molFilter, selectedTemp);
        } catch (TclException e) {
        }
        selected = selectedTemp;
    }

    /**
     * Scans from the top and returns the first row whose entity is a Residue with this number, or
     * -1; rows of non-residue entities never match.
     */
    public int findRes(String searchNum) {
        int n = selected.size();
        for (int i = 0; i < n; i++) {
            SpatialSet spatialSet = (SpatialSet) selected.get(i);
            if (spatialSet != null) {
                if (spatialSet.atom.entity instanceof Residue) {
                    String resNum = ((Residue) spatialSet.atom.entity).number;

                    if (searchNum.equals(resNum)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Applies the same test from the bottom to give the last row. Together with findRes it
     * brackets a residue: atoms of residue "12" on rows 30 to 37 give 30 and 37.
     */
    public int findResLast(String searchNum) {
        int n = selected.size();
        for (int i = n - 1; i >= 0; i--) {
            SpatialSet spatialSet = (SpatialSet) selected.get(i);
            if (spatialSet != null) {
                if (spatialSet.atom.entity instanceof Residue) {
                    String resNum = ((Residue) spatialSet.atom.entity).number;

                    if (searchNum.equals(resNum)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int columnIndex) {
        // Installs the four-decimal double renderer once, on the first call. The classes returned
        // make STEREO a check box and send the shift columns through that renderer.
        if (!RendererSet) {
            SwkJTable table = getTable();
            table.setDefaultRenderer(Double.class, doubleTableRenderer);
            RendererSet = true;
        }

        if (columnIndex == STEREO) {
            return Boolean.class;
        } else if (columnIndex == PPM) {
            return Double.class;
        } else if (columnIndex == RPPM) {
            return Double.class;
        } else if (columnIndex == SPPM) {
            return Double.class;
        } else if (columnIndex == DPPM) {
            return Double.class;
        } else {
            return String.class;
        }
    }

    static class DoubleTableCellRenderer extends DefaultTableCellRenderer {

        DecimalFormat format = null;

        public DoubleTableCellRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Fetched before super because the superclass call invokes setValue. A null format,
            // before any render, falls back to toString, and a null value shows as empty.
            format = Format.get(4);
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
        return 11;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case COORDSET:
                return "COORDSET";
            case ENTITY:
                return "ENTITY";
            case RESNUM:
                return "SEQ";
            case RESNAME:
                return "RES";
            case ATOM:
                return "ATOM";
            case EQUIV:
                return "EQUIV";
            case STEREO:
                return "STEREO";
            case PPM:
                return "PPM";
            case RPPM:
                return "RPPM";
            case SPPM:
                return "SPPM";
            case DPPM:
                return "DPPM";
            default:
                return "";
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return selected.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        SpatialSet spatialSet = (SpatialSet) selected.get(rowIndex);

        // A null row shows an empty string in every column.
        if (spatialSet != null) {
            switch (columnIndex) {
                case COORDSET:
                    return spatialSet.getName();
                case ENTITY:
                    // Residues show their polymer's name, compounds their own name, and any other
                    // entity an empty string.
                    if (spatialSet.atom.entity instanceof Residue) {
                        return ((Residue) spatialSet.atom.entity).polymer.getName();
                    } else if (spatialSet.atom.entity instanceof Compound) {
                        return spatialSet.atom.getEntity().getName();
                    } else {
                        return "";
                    }
                case RESNUM:
                    if (spatialSet.atom.entity instanceof Residue) {
                        return ((Residue) spatialSet.atom.entity).number;
                    } else if (spatialSet.atom.entity instanceof Compound) {
                        return ((Compound) spatialSet.atom.entity).number;
                    } else {
                        return "";
                    }
                case RESNAME:
                    if (spatialSet.atom.entity instanceof Residue) {
                        return ((Residue) spatialSet.atom.entity).name;
                    } else {
                        // Non-residue entities fall back to the entity's label.
                        return spatialSet.atom.entity.label;
                    }
                case ATOM:
                    return spatialSet.atom.name;
                case EQUIV:
                    return spatialSet.atom.getEquivIndices();
                case STEREO:
                    // Checked only when the shift in the current set exists, is valid and has
                    // ambiguity code 1; a missing or invalid shift reads as code 0 and shows
                    // unchecked.
                    PPMv ppmv = spatialSet.getPPM(ppmSet);
                    short ambigCode = 0;
                    if ((ppmv != null) && ppmv.isValid()) {
                        ambigCode = ppmv.getAmbigCode();
                    }

                    if (ambigCode == 1) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                case PPM:
                    ppmv = spatialSet.getPPM(ppmSet);
                    // Null for a missing or invalid shift, which the renderer shows as an empty
                    // cell.
                    if ((ppmv != null) && ppmv.isValid()) {
                        return new Double(ppmv.getValue());
                    } else {
                        return null;
                    }
                case RPPM:
                    ppmv = spatialSet.getRefPPM();
                    if ((ppmv != null) && ppmv.isValid()) {
                        return new Double(ppmv.getValue());
                    } else {
                        return null;
                    }
                case SPPM:
                    // Shows the error of the reference shift, not of the current set.
                    ppmv = spatialSet.getRefPPM();
                    if ((ppmv != null) && ppmv.isValid()) {
                        return new Double(ppmv.getError());
                    } else {
                        return null;
                    }
                case DPPM:
                    PPMv rppmv = spatialSet.getRefPPM();
                    ppmv = spatialSet.getPPM(ppmSet);
                    // Needs both shifts valid and a nonzero reference error; a zero error gives
                    // null in every mode, even delta, which does not divide. With shift 8.30,
                    // reference 8.00 and error 0.10, abs_scaled and scaled give about 3.0 and
                    // delta about 0.30. With shift 7.90 they give about 1.0, -1.0 and -0.10.
                    if ((ppmv != null) && ppmv.isValid() && (rppmv != null)
                            && rppmv.isValid()) {
                        if (rppmv.getError() == 0.0) {
                            return null;
                        } else if (dMode.equals("abs_scaled")) {
                            return new Double(Math.abs((ppmv.getValue() - rppmv.getValue()) / rppmv.getError()));
                        } else if (dMode.equals("scaled")) {
                            return new Double((ppmv.getValue() - rppmv.getValue()) / rppmv.getError());
                        } else {
                            return new Double(ppmv.getValue() - rppmv.getValue());
                        }
                    } else {
                        return null;
                    }
                default:
                    return "";
            }
        }
        return "";
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        SpatialSet spatialSet = (SpatialSet) selected.get(rowIndex);

        if (columnIndex == PPM) {
            // Null clears the shift by marking it invalid. A Double is used as it is, and anything
            // else is cast to String and parsed; an unparsable string leaves the cell unchanged.
            if (aValue == null) {
                spatialSet.setPPMValidity(ppmSet, false);
            } else {
                double value = 0.0;
                if (aValue instanceof Double) {
                    value = ((Double) aValue).doubleValue();
                } else {
                    try {
                        value = Double.parseDouble((String) aValue);
                    } catch (NumberFormatException nE) {
                        return;
                    }
                }
                spatialSet.setPPM(ppmSet, value, false);
            }
        } else if (columnIndex == RPPM) {
            if (aValue == null) {
                spatialSet.setRefPPMValidity(false);
            } else {
                double value = 0.0;
                if (aValue instanceof Double) {
                    value = ((Double) aValue).doubleValue();
                } else {
                    try {
                        value = Double.parseDouble((String) aValue);
                    } catch (NumberFormatException nE) {
                        return;
                    }
                }
                // Validity is set before the reference shift is fetched and written, so an edit
                // also revalidates a reference that was cleared before.
                spatialSet.setRefPPMValidity(true);
                PPMv ppmv = spatialSet.getRefPPM();
                ppmv.setValue(value);
            }
        } else if (columnIndex == SPPM) {
            // Clearing the error invalidates the whole reference shift, the same as clearing RPPM.
            if (aValue == null) {
                spatialSet.setRefPPMValidity(false);
            } else {
                double value = 0.0;
                if (aValue instanceof Double) {
                    value = ((Double) aValue).doubleValue();
                } else {
                    try {
                        value = Double.parseDouble((String) aValue);
                    } catch (NumberFormatException nE) {
                        return;
                    }
                }
                spatialSet.setRefPPMValidity(true);
                PPMv ppmv = spatialSet.getRefPPM();
                ppmv.setError(value);
            }
        } else if (columnIndex == STEREO) {
            int bmrbAmb = spatialSet.atom.getBMRBAmbiguity();
            short ambigCode = 1;
            // Checking stores code 1. Unchecking stores the atom's BMRB ambiguity code, except
            // that 1 becomes 9, because code 1 would show as checked again. BMRB code 2 stores 2,
            // and code 1 stores 9.
            if (((Boolean) aValue).booleanValue()) {
                ambigCode = 1;
            } else {
                if (bmrbAmb == 1) {
                    ambigCode = 9;
                } else {
                    ambigCode = (short) bmrbAmb;
                }
            }
            // Marks the shift in the current set valid before writing the code, so a stereo edit
            // also validates that shift; a null PPMv skips the write.
            spatialSet.setPPMValidity(ppmSet, true);
            PPMv ppmv = spatialSet.getPPM(ppmSet);
            if (ppmv != null) {
                ppmv.setAmbigCode(ambigCode);
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // DPPM is derived and stays read-only, as do the identity columns.
        if (columnIndex == STEREO) {
            return true;
        } else if (columnIndex == PPM) {
            return true;
        } else if (columnIndex == RPPM) {
            return true;
        } else if (columnIndex == SPPM) {
            return true;
        } else {
            return false;
        }
    }

    public Object modelMethod(String methodName, Object[] args) {
        Object result = null;
        // residueRow1 and residueRow2 return, as an Integer, the first and last rows of the
        // residue number given as the first argument, or -1 if it is absent; other names give
        // null.
        if (methodName.equals("residueRow1")) {
            int row1 = findRes(args[0].toString());
            result = row1;
        } else if (methodName.equals("residueRow2")) {
            int row2 = findResLast(args[0].toString());
            result = row2;
        }
        return result;

    }

    /**
     * Accepts only the three modes that getValueAt handles; any other value leaves the mode
     * unchanged.
     */
    void setDMode(String value) {
        if (value.equals("abs_scaled")
                || value.equals("scaled")
                || value.equals("delta")) {
            dMode = value;
        }
    }

    void setPPMSet(String value) {
        try {
            // A non-integer value is ignored and the old index is kept.
            ppmSet = Integer.parseInt(value);
        } catch (NumberFormatException nfE) {
        }

    }

    /**
     * Unknown properties are ignored. Only filter reselects rows; dmode and ppmset change what the
     * cells show.
     */
    public void setProperty(String property, String value) {
        if (property.equals("filter")) {
            setFilter(value);
        } else if (property.equals("dmode")) {
            setDMode(value);
        } else if (property.equals("ppmset")) {
            setPPMSet(value);
        }
    }

    public String getProperty(String property) {
        String value = "";
        if (property.equals("filter")) {
            // A null filter reads back as an empty string, and unknown properties also give an
            // empty string.
            if (filterString != null) {
                value = filterString;
            }
        } else if (property.equals("dmode")) {
            value = dMode;
        } else if (property.equals("ppmset")) {
            value = Integer.toString(ppmSet);
        }
        return value;
    }
}
