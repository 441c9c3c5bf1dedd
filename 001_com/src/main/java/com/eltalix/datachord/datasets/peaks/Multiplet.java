/*
 * Groups the peak dims of one split signal and works out combined values from them. Every PeakDim
 * points back to its multiplet; absorb and removePeakDim keep that back-pointer and the peakDims
 * set in step, either moving members in or splitting one off into a fresh multiplet of its own.
 * Name, id, status and peak list come from the root's peak, while intensity and volume are summed
 * and the center averaged over all members. getElem serves these to Tcl and is also how couplings
 * are set and the whole multiplet is moved.
 */
package com.eltalix.datachord.datasets.peaks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A multiplet groups coupled peak dims (the components of a split signal). Each peak dim starts
 * in a multiplet of its own; myPeakDim is the root that names the multiplet ("list.IDm").
 * Couplings are in Hz.
 */
public class Multiplet implements PeakOrMulti {
    PeakDim myPeakDim;
    /**
     * Insertion order is kept, so the "peaks" field lists members in the order they joined.
     */
    final LinkedHashSet<PeakDim> peakDims = new LinkedHashSet<PeakDim>();
    /**
     * An empty array means no couplings have been given; the multiplicity then depends only on the
     * member count.
     */
    double[] couplings = new double[0];

    Multiplet(PeakDim peakDim) {
        myPeakDim = peakDim;
        peakDims.add(peakDim);
    }

    /** Moves the peak dims of other into this multiplet. */
    void absorb(Multiplet other) {
        // Absorbing itself would clear its own member set.
        if (other == this) {
            return;
        }
        for (PeakDim peakDim : other.peakDims) {
            peakDims.add(peakDim);
            peakDim.multiplet = this;
        }
        // other is left with no members, but its myPeakDim is unchanged.
        other.peakDims.clear();
        myPeakDim.changed();
    }

    /** Takes peakDim out, leaving it in a multiplet of its own. */
    void removePeakDim(PeakDim peakDim) {
        // A multiplet's only member stays where it is.
        if (peakDims.size() < 2) {
            return;
        }
        peakDims.remove(peakDim);
        if (myPeakDim == peakDim) {
            // The new root is the earliest-added member that is left.
            myPeakDim = peakDims.iterator().next();
        }
        peakDim.multiplet = new Multiplet(peakDim);
        // The couplings of the remaining members are dropped as well as the leaver's.
        couplings = new double[0];
    }

    public Set<PeakDim> getPeakDims() {
        return peakDims;
    }

    public PeakDim getPeakDim() {
        return myPeakDim;
    }

    public int getIDNum() {
        return myPeakDim.getPeak().getIdNum();
    }

    public String getName() {
        return myPeakDim.getPeak().getName() + "m";
    }

    public boolean isValid() {
        return myPeakDim.getPeak().isValid();
    }

    public int getStatus() {
        return myPeakDim.getPeak().getStatus();
    }

    public PeakList getPeakList() {
        return myPeakDim.getPeak().getPeakList();
    }

    public double getIntensity() {
        double sum = 0.0;
        for (PeakDim peakDim : peakDims) {
            sum += peakDim.getPeak().getIntensity();
        }
        return sum;
    }

    public double getVolume() {
        double sum = 0.0;
        for (PeakDim peakDim : peakDims) {
            sum += peakDim.getPeak().getVolume1();
        }
        return sum;
    }

    /** The average shift of the components. */
    public double getCenter() {
        double sum = 0.0;
        for (PeakDim peakDim : peakDims) {
            sum += peakDim.getChemShiftValue();
        }
        return sum / peakDims.size();
    }

    public double[] getCouplings() {
        return couplings;
    }

    void setCouplings(double[] values) {
        // Copied, so later changes to the caller's array don't reach the multiplet.
        couplings = values.clone();
        myPeakDim.changed();
    }

    /**
     * "s" for a single line, "m" for several lines with no couplings, otherwise one letter per
     * distinct coupling value: d, t (two equal), q (three equal), p, h, sp, e.g. "dt".
     */
    public String getMultiplicity() {
        if (couplings.length == 0) {
            return peakDims.size() > 1 ? "m" : "s";
        }
        double[] sorted = couplings.clone();
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        String[] codes = {"d", "t", "q", "p", "h", "sp"};
        // Works from the largest coupling down, grouping values within 0.01 Hz of each group's
        // largest. For example, {2.1, 7.0, 7.005} gives a pair 7.005/7.0 as "t" and then 2.1 as
        // "d", so "td". Six or more equal values all map to "sp".
        for (int i = sorted.length - 1; i >= 0; ) {
            int n = 1;
            while ((i - n >= 0) && (Math.abs(sorted[i - n] - sorted[i]) < 0.01)) {
                n++;
            }
            sb.append(codes[Math.min(n, codes.length) - 1]);
            i -= n;
        }
        return sb.toString();
    }

    public String getCouplingsAsSimpleString() {
        StringBuilder sb = new StringBuilder();
        for (double coupling : couplings) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%.2f", coupling));
        }
        return sb.toString();
    }

    /**
     * Gets (value null) or sets one field of the multiplet: ppm (center), intensity, volume,
     * couplings (Hz, settable), mult, peaks (the component peak dims) and name.
     */
    public void getElem(Interp interp, String field, TclObject value) throws TclException {
        if (value != null) {
            if (field.equals("couplings")) {
                // The Tcl list replaces all couplings at once.
                TclObject[] items = TclList.getElements(interp, value);
                double[] values = new double[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = TclDouble.get(interp, items[i]);
                }
                setCouplings(values);
            } else if (field.equals("ppm")) {
                // Every member moves by the same delta, so the spacing is kept: a center of 4.0
                // set to 4.2 adds 0.2 to each shift.
                double delta = TclDouble.get(interp, value) - getCenter();
                for (PeakDim peakDim : peakDims) {
                    peakDim.setChemShiftValue((peakDim.getChemShiftValue() + delta));
                }
            } else {
                throw new TclException(interp, "Multiplet field \"" + field + "\" can't be set");
            }
        }
        // Once a value has been set, control falls through here and the new value becomes the
        // result.
        if (field.equals("ppm")) {
            interp.setResult(getCenter());
        } else if (field.equals("intensity")) {
            interp.setResult(getIntensity());
        } else if (field.equals("volume")) {
            interp.setResult(getVolume());
        } else if (field.equals("couplings")) {
            TclObject list = TclList.newInstance();
            for (double coupling : couplings) {
                TclList.append(interp, list, TclDouble.newInstance(coupling));
            }
            interp.setResult(list);
        } else if (field.equals("mult")) {
            interp.setResult(getMultiplicity());
        } else if (field.equals("peaks")) {
            TclObject list = TclList.newInstance();
            for (PeakDim peakDim : new ArrayList<PeakDim>(peakDims)) {
                TclList.append(interp, list, TclString.newInstance(peakDim.getName()));
            }
            interp.setResult(list);
        } else if (field.equals("name")) {
            interp.setResult(getName());
        } else {
            throw new TclException(interp, "Invalid multiplet field \"" + field + "\"");
        }
    }
}
