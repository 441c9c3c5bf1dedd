/*
 * Adds the spectra package's face to the cvspectra peak-display settings. Its Params enum mirrors
 * the cvspectra enum by constant name, and every accessor forwards to the matching cvspectra
 * constant. The static value call works on a spectrum's SpectrumParameters rather than on one
 * instance.
 */
package com.eltalix.datachord.spectra;

/**
 * How a spectrum shows one peak list: cvspectra's PeakDisplayParameters (which the drawing reads),
 * with the option names and the value access the spectrum widget command uses.
 */
public class PeakDisplayParameters extends com.eltalix.datachord.cvspectra.PeakDisplayParameters {

    /**
     * The three type-name arrays are filled once, when the class loads, from the inherited
     * getters.
     */
    public static String[] peakColorTypes = getPeakColorTypes();
    public static String[] peakDisTypes = getPeakDisTypes();
    public static String[] peakLabelTypes = getPeakLabelTypes();

    public enum Params {
        JMODE, COLOR_OFF, COLOR_ON, PEAK_COLOR_TYPE, PEAK_DIS_TYPE, PEAK_LABEL_TYPE, PEAK_TYPES, PEAK_TREE,
        PEAK_OFF, PEAK_DIS_ON, PEAK_DIS_OFF;

        com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params cv() {
            // valueOf(name()) ties each constant to the cvspectra constant of the same name. Both
            // enums must list the same names, or this throws IllegalArgumentException.
            return com.eltalix.datachord.cvspectra.PeakDisplayParameters.Params.valueOf(name());
        }

        public Object getValue(PeakDisplayParameters pd) {
            return cv().getValue(pd);
        }

        public Object getValueForTcl(PeakDisplayParameters pd) {
            return cv().getValueForTcl(pd);
        }

        public void setValue(PeakDisplayParameters pd, Object value) {
            cv().setValue(pd, value);
        }
    }

    public PeakDisplayParameters(String peakListName) {
        super(peakListName);
    }

    /**
     * Sets param of the named peak list's display (all lists for a null name) to newValue unless it
     * is null, and returns the value of the first.
     */
    public static Object value(Spectrum spectrum, Params param, String peakListName, Object newValue) {
        // This forwards to the inherited static value with the spectrum's SpectrumParameters and
        // the matching cvspectra parameter.
        return value(spectrum.specPar, param.cv(), peakListName, newValue);
    }
}
