/*
 * Keeps the display settings of one peak list in a spectrum window, with the Params enum as the
 * single way to read and write each setting by key. getValue and setValue move raw values,
 * getValueForTcl turns the enumerated ones into their type names, and newInstance copies an
 * instance by passing every key through getValue and then setValue. The static value method
 * applies one setting to the PeakDisplayParameters found among a SpectrumParameters' spectrum
 * objects. PeakRenderer reads the settings through the getters when it draws.
 */
package com.eltalix.datachord.cvspectra;

import com.eltalix.datachord.datasets.peaks.PeakList;

import java.awt.Color;

/**
 * How one peak list is shown on a spectrum. The list is held by name and looked up on use, so a
 * deleted list shows as null. Display types: 0 Peak (box and label), 1 Simulated (1D lineshapes),
 * 2 Label only, 3 None, 4 Cross, 5 Multiplet (multiplets only).
 */
public class PeakDisplayParameters {
    /**
     * Each enumerated setting stores an index into its array here, so the order of the names fixes
     * what the stored numbers mean; PeakRenderer switches on these same indices.
     */
    static final String[] peakLabelTypes = {"Number", "Label", "Residue", "Atom", "Cluster", "User", "Comment", "Summary"};
    static final String[] peakColorTypes = {"Plane", "Assigned", "Error", "Status"};
    static final String[] peakDisTypes = {"Peak", "Simulated", "Label", "None", "Cross", "Multiplet"};
    static final String[] multipletLabelTypes = {"Number", "Label", "Summary", "None"};

    String peakListName;
    int jmode = 0;
    /**
     * Zero hides peaks off the displayed plane; PeakRenderer.drawPeak draws them, in colorOff,
     * only when this is nonzero.
     */
    int peakOff = 0;
    int peakLabelType = 0;
    int peakColorType = 0;
    int peakDisType = 0;
    int multipletLabelType = 0;
    int peakTypes = 0;
    boolean peakTree = false;
    boolean peakDisOn = true;
    boolean peakDisOff = false;
    Color colorOn = Color.BLACK;
    Color colorOff = Color.RED;

    public enum Params {
        JMODE, PEAK_OFF, PEAK_LABEL_TYPE, PEAK_COLOR_TYPE, PEAK_DIS_TYPE, COLOR_OFF, COLOR_ON, MULTIPLET_LABEL_TYPE,
        PEAK_TYPES, PEAK_TREE, PEAK_DIS_ON, PEAK_DIS_OFF;

        /**
         * Ints and booleans come back boxed; PEAK_DIS_OFF is served by the default branch.
         */
        public Object getValue(PeakDisplayParameters p) {
            switch (this) {
                case JMODE: return p.jmode;
                case PEAK_OFF: return p.peakOff;
                case PEAK_LABEL_TYPE: return p.peakLabelType;
                case PEAK_COLOR_TYPE: return p.peakColorType;
                case PEAK_DIS_TYPE: return p.peakDisType;
                case COLOR_OFF: return p.colorOff;
                case COLOR_ON: return p.colorOn;
                case MULTIPLET_LABEL_TYPE: return p.multipletLabelType;
                case PEAK_TYPES: return p.peakTypes;
                case PEAK_TREE: return p.peakTree;
                case PEAK_DIS_ON: return p.peakDisOn;
                default: return p.peakDisOff;
            }
        }

        /** Enumerated settings as their type names; the rest as getValue gives them. */
        public Object getValueForTcl(PeakDisplayParameters p) {
            switch (this) {
                case PEAK_LABEL_TYPE: return peakLabelTypes[p.peakLabelType];
                case PEAK_COLOR_TYPE: return peakColorTypes[p.peakColorType];
                case PEAK_DIS_TYPE: return peakDisTypes[p.peakDisType];
                case MULTIPLET_LABEL_TYPE: return multipletLabelTypes[p.multipletLabelType];
                default: return getValue(p);
            }
        }

        /** Enumerated settings take an index or a type name. */
        public void setValue(PeakDisplayParameters p, Object value) {
            // Each case casts value to the field's type, so a value of the wrong type throws
            // ClassCastException and null for an int or boolean field throws NullPointerException
            // on unboxing.
            switch (this) {
                case JMODE: p.jmode = (Integer) value; break;
                case PEAK_OFF: p.peakOff = (Integer) value; break;
                case PEAK_LABEL_TYPE: p.peakLabelType = index(peakLabelTypes, value); break;
                case PEAK_COLOR_TYPE: p.peakColorType = index(peakColorTypes, value); break;
                case PEAK_DIS_TYPE: p.peakDisType = index(peakDisTypes, value); break;
                case COLOR_OFF: p.colorOff = (Color) value; break;
                case COLOR_ON: p.colorOn = (Color) value; break;
                case MULTIPLET_LABEL_TYPE: p.multipletLabelType = index(multipletLabelTypes, value); break;
                case PEAK_TYPES: p.peakTypes = (Integer) value; break;
                case PEAK_TREE: p.peakTree = (Boolean) value; break;
                case PEAK_DIS_ON: p.peakDisOn = (Boolean) value; break;
                default: p.peakDisOff = (Boolean) value;
            }
        }

        /**
         * An Integer is returned as given, so the caller must keep it within names; any other
         * value is matched by toString ignoring case, e.g. "label" on peakLabelTypes gives 1, and
         * a name found nowhere throws IllegalArgumentException.
         */
        static int index(String[] names, Object value) {
            if (value instanceof Integer) {
                return (Integer) value;
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(value.toString())) {
                    return i;
                }
            }
            throw new IllegalArgumentException("invalid type " + value);
        }
    }

    public PeakDisplayParameters(String peakListName) {
        this.peakListName = peakListName;
    }

    public static PeakDisplayParameters newInstance(PeakDisplayParameters p) {
        // Copies the name, then every setting; for enumerated keys the boxed index passes back
        // through index unchanged, and the colours are shared, which holds because java.awt.Color
        // is immutable.
        PeakDisplayParameters n = new PeakDisplayParameters(p.peakListName);
        for (Params param : Params.values()) {
            param.setValue(n, param.getValue(p));
        }
        return n;
    }

    /**
     * Sets (newValue not null) the setting on the named list, or on every list when the name is
     * null, and returns the setting of that list (or of the first one). With no list shown the
     * default setting is returned.
     */
    public static Object value(SpectrumParameters specPar, Params param, String peakListName, Object newValue) {
        // Example: lists A and B shown, peakListName null, PEAK_DIS_TYPE with "Cross": both get 4,
        // and the value of A, the first in spectrumObjects order, is returned.
        PeakDisplayParameters first = null;
        for (Object object : specPar.spectrumObjects) {
            if (object instanceof PeakDisplayParameters) {
                PeakDisplayParameters p = (PeakDisplayParameters) object;
                if (peakListName == null || peakListName.equals(p.peakListName)) {
                    if (newValue != null) {
                        param.setValue(p, newValue);
                    }
                    if (first == null) {
                        first = p;
                    }
                }
            }
        }
        // A named list that is not shown throws; with a null name and no list shown, newValue is
        // dropped and a fresh instance supplies the default, e.g. 0 for PEAK_DIS_TYPE.
        if (first == null) {
            if (peakListName != null) {
                throw new IllegalArgumentException(peakListName + " not present in window");
            }
            first = new PeakDisplayParameters("");
        }
        return param.getValue(first);
    }

    /**
     * Returns the static array itself, so a change made by the caller changes the names for every
     * instance.
     */
    public static String[] getPeakLabelTypes() {
        return peakLabelTypes;
    }

    public static String[] getPeakDisTypes() {
        return peakDisTypes;
    }

    public static String[] getPeakColorTypes() {
        return peakColorTypes;
    }

    public PeakList getPeakList() {
        return PeakList.get(peakListName);
    }

    public String getPeakListName() {
        return peakListName;
    }

    public void setPeakListName(String name) {
        peakListName = name;
    }

    public int getPeakDisType() {
        return peakDisType;
    }

    public int getPeakLabelType() {
        return peakLabelType;
    }

    public int getPeakColorType() {
        return peakColorType;
    }

    public int getMultipletLabelType() {
        return multipletLabelType;
    }

    public Color getColorOn() {
        return colorOn;
    }

    public Color getColorOff() {
        return colorOff;
    }

    /** Multiplets are drawn in J mode or with the Multiplet display type. */
    public boolean drawMultiplet() {
        return jmode != 0 || peakDisType == 5;
    }

    public int getPeakOff() {
        return peakOff;
    }

    public int getPeakTypes() {
        return peakTypes;
    }
}
