/*
 * Extends the distance restraint with data from an NOE peak: volume, intensity, calibration scale,
 * shift error and how many Noes share the peak. A new Noe registers both in the DistanceConstraint
 * registry and in the active NoeSet, and getPeakList gives the per-peak list in that set. The
 * static update methods walk the active set's Noes. updateDistances calibrates bounds from volumes
 * and recomputes per-structure and ensemble-averaged statistics. updatePPMErrors, updateNPossible
 * and updateGenTypes fill the fields of the same names from each Noe's peak.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.MolFilter;
import com.eltalix.datachord.chemistry.PPMv;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tcl.lang.Interp;

/**
 * A distance constraint from a NOE peak between two atom groups, kept in the active NoeSet under
 * its peak. Group 1 belongs to the peak's first dimension, group 2 to its second.
 */
public class Noe extends DistanceConstraint {
    /**
     * Static switches shared by all Noes: calibratable gates volume calibration, and molFilter
     * holds the last non-empty filter given to getConstraints.
     */
    private static boolean calibratable = true;
    private static MolFilter molFilter = null;
    private final Peak peak;
    public double volume = 0.0;
    public double intensity = 0.0;
    public double scale;
    public double atomScale = 1.0;
    public double ppmError = 0.0;
    public double netWorkValue = 1.0;
    public double disContrib = 1.0;
    public double contribution = 1.0;
    public boolean symmetrical = false;
    public int nPossible = 1;
    /** Statistics of the ensemble-averaged (r^-6 over structures) distance. */
    public DistanceStat disStatAvg = new DistanceStat(0.0, 0.0, 0.0, 0.0, 0.0, new boolean[0]);
    public DistanceRange dRange = null;
    public HashMap resMap = null;
    private GenTypes genType = GenTypes.MANUAL;

    public Noe(Peak peak, SpatialSetGroup spg1, SpatialSetGroup spg2, double scale) {
        // Bounds start at 0, so target and upper stay 0 until calibration or a caller sets them.
        super(spg1, spg2, 0.0, 0.0);
        this.peak = peak;
        this.scale = scale;
        // Only the set's constraint list receives the Noe; the peak's list in peakMap is filled
        // separately through getPeakList.
        NoeSet.getActiveSet().constraints.add(this);
    }

    /** Whether updateDistances sets bounds from the peak volumes. */
    public static void setCalibratable(boolean state) {
        calibratable = state;
    }

    /** The Noes of a peak in the active set; adding to it attaches a Noe to the peak. */
    public static ArrayList getPeakList(Peak peak) {
        // computeIfAbsent stores an empty list on the first lookup, so even a read leaves an entry
        // for the peak.
        return NoeSet.getActiveSet().peakMap.computeIfAbsent(peak, p -> new ArrayList<Noe>());
    }

    public static List<Noe> getConstraints(boolean requireActive) {
        return getConstraints("", requireActive);
    }

    /**
     * The Noes of the active set with an atom matching the filter (an atom specifier, "" for all).
     * A non-empty filter is kept for getSPG.
     */
    public static List<Noe> getConstraints(String filter, boolean requireActive) {
        if (!filter.equals("")) {
            // The filter is stored statically, so a later getSPG call in filter mode uses
            // whichever filter was passed last; an empty filter leaves the previous one in place.
            molFilter = new MolFilter(filter);
        }
        ArrayList<Noe> noes = new ArrayList<>();
        for (Noe noe : NoeSet.getActiveSet().constraints) {
            // Either group may match the filter; with requireActive, only user-enabled Noes pass.
            if ((!requireActive || noe.isUserActive()) && (filter.equals("") || noe.matches(molFilter))) {
                noes.add(noe);
            }
        }
        return noes;
    }

    boolean matches(MolFilter molFilter) {
        return matches(molFilter, spg1) || matches(molFilter, spg2);
    }

    static boolean matches(MolFilter molFilter, SpatialSetGroup spg) {
        for (SpatialSet spSet : spg.getSpSets()) {
            if (molFilter.matches(spSet.atom)) {
                return true;
            }
        }
        return false;
    }

    public static double getTolerance() {
        return 0.2;
    }

    public GenTypes getGenType() { return genType; }
    public void setGenType(GenTypes genType) { this.genType = genType; }
    public String getPeakListName() { return peak.getPeakList().getName(); }
    public int getPeakNum() { return peak.getIdNum(); }

    /** "" when on; u when switched off by the user, a when its peak has other possible Noes. */
    public String getActivityFlags() {
        // An active Noe with one possible gives "", and an inactive one with three possible gives
        // "ua".
        return (isUserActive() ? "" : "u") + ((nPossible > 1) ? "a" : "");
    }

    /** Group idx (0 or 1); in filter mode with swap, group 2 comes first when only it matches. */
    public SpatialSetGroup getSPG(int idx, boolean swap, boolean filterMode) {
        // Swapping needs both swap and filterMode, and group 1 must fail the filter while group 2
        // passes it. Then idx 0 returns spg2 and idx 1 returns spg1; otherwise idx 0 gives spg1
        // and any other idx gives spg2.
        boolean swapped = swap && filterMode && !matches(molFilter, spg1) && matches(molFilter, spg2);
        return ((idx == 0) != swapped) ? spg1 : spg2;
    }

    /**
     * Recomputes per-structure and ensemble-averaged distances of the active set's Noes (only the
     * active ones if requireActive). When calibratable, target and upper come from the peak volume
     * by the r^-6 law: scale * (atomScale / volume)^(1/6).
     */
    public static void updateDistances(boolean requireActive) {
        for (Noe noe : getConstraints(requireActive)) {
            // A zero volume leaves the bounds alone, and the absolute value lets negative volumes
            // calibrate too. Scale 3, atomScale 1 and volume 64 give 3 * (1/64)^(1/6) = 1.5 for
            // both target and upper; lower is untouched.
            if (calibratable && (noe.volume != 0.0)) {
                noe.target = noe.scale * Math.pow(noe.atomScale / Math.abs(noe.volume), 1.0 / 6.0);
                noe.upper = noe.target;
            }
            // Runs after calibration so the per-structure violation flags use the new upper bound.
            noe.updateStat();
            double sum = 0.0;
            int n = 0;
            for (int structure : noe.getStructures()) {
                sum += Math.pow(noe.getDistance(structure), -6.0);
                n++;
            }
            // Averaging r^-6 before taking the -1/6 power favours short distances: structures at 2
            // and 4 give (1/64 + 1/4096)/2 ≈ 0.00793, so the average is about 2.24, not 3.
            double avg = (n == 0) ? 0.0 : Math.pow(sum / n, -1.0 / 6.0);
            boolean[] violated = {(n > 0) && ((avg < noe.lower) || (avg > noe.upper))};
            // The result holds at most one value, so its fracInBound is 1 or 0; with no structures
            // it is an empty, all-zero stat.
            noe.disStatAvg = DistanceStat.make((n == 0) ? new double[0] : new double[]{avg}, (n == 0) ? new boolean[0] : violated);
        }
    }

    /** ppmError: the largest difference between a peak dimension's shift and its group's shifts. */
    public static void updatePPMErrors(Interp interp) {
        for (Noe noe : getConstraints(false)) {
            noe.ppmError = 0.0;
            SpatialSetGroup[] spgs = {noe.spg1, noe.spg2};
            // Only the first two peak dimensions are compared, or fewer if the peak has fewer;
            // dimension i is paired with group i.
            for (int i = 0; (i < 2) && (i < noe.peak.getNDim()); i++) {
                for (SpatialSet spSet : spgs[i].getSpSets()) {
                    // Shift set 0 is preferred and the reference shift is the fallback; atoms with
                    // neither are skipped. A Noe with no usable shift keeps ppmError 0.
                    PPMv ppmv = (spSet.getPPM(0) != null) ? spSet.getPPM(0) : spSet.getRefPPM();
                    if (ppmv != null) {
                        double delta = Math.abs(noe.peak.getPeakDim(i).getChemShiftValue() - ppmv.getValue());
                        noe.ppmError = Math.max(noe.ppmError, delta);
                    }
                }
            }
        }
    }

    /** nPossible: how many Noes the peak of each Noe has (only peaks of peakList unless null). */
    public static void updateNPossible(PeakList peakList) {
        for (Noe noe : getConstraints(false)) {
            if ((peakList == null) || (noe.peak.getPeakList() == peakList)) {
                // getPeakList creates an empty list for a peak that has none, so such a Noe gets
                // nPossible 0.
                noe.nPossible = getPeakList(noe.peak).size();
            }
        }
    }

    /** A Noe whose peak dimensions are labelled with atoms of its groups becomes MANUAL. */
    public static void updateGenTypes(Interp interp) {
        for (Noe noe : getConstraints(false)) {
            // Peaks with fewer than two dimensions never qualify. Dimensions 0 and 1 each need a
            // label equal to the short or full name of some atom in the matching group, and the
            // loop stops at the first dimension that fails.
            boolean labelled = noe.peak.getNDim() >= 2;
            SpatialSetGroup[] spgs = {noe.spg1, noe.spg2};
            for (int i = 0; labelled && (i < 2); i++) {
                String label = noe.peak.getPeakDim(i).getLabel();
                boolean found = false;
                for (SpatialSet spSet : spgs[i].getSpSets()) {
                    Atom atom = spSet.atom;
                    found |= label.equals(atom.getShortName()) || label.equals(atom.getFullName());
                }
                labelled = found;
            }
            // Noes that fail keep their current type; this method never sets AUTOMATIC.
            if (labelled) {
                noe.genType = GenTypes.MANUAL;
            }
        }
    }
}
