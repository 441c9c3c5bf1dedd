/*
 * Holds one atom's name, shift and the text of its source peaks; scoreAtomPPM reads only the name
 * and ppm, and it skips an atom whose name is "".
 */
package com.eltalix.datachord.bionmr;

/** One atom's shift in a cluster fragment, with the peaks ("{intra} {inter}") it came from. */
public class AtomShiftData {
    public String aName;
    public double ppm;
    public String peakString;

    public AtomShiftData(String aName, double ppm, String peakString) {
        this.aName = aName;
        this.ppm = ppm;
        this.peakString = peakString;
    }
}
