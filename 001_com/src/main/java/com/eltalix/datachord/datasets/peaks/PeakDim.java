/*
 * Holds one dimension of a peak and ties it to resonances through PeakDimContrib entries and to a
 * Multiplet of coupled dims. Every setter writes its field and then calls changed, which passes
 * the change on to the owning Peak. Linking works through shared resonances: getLinkedPeakDims
 * goes from each contribution's resonance back to all of that resonance's peak dims.
 * setResonances, unLink and remove first detach each contribution from its resonance and only then
 * drop it, which keeps the resonances' back references in step with contribs.
 */
package com.eltalix.datachord.datasets.peaks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * One dimension of a peak: its shift, width, bounds and labels, the resonances it contributes to
 * and the multiplet it belongs to.
 */
public class PeakDim {
    final Peak myPeak;
    final int spectralDim;
    double chemShift = 0.0;
    double lineWidth = 0.0;
    double bounds = 0.0;
    String label = "";
    String user = "";
    /**
     * Filled by the constructor; only setResonances given an empty list leaves it empty.
     */
    final ArrayList<PeakDimContrib> contribs = new ArrayList<PeakDimContrib>();
    Multiplet multiplet;

    public PeakDim(Peak peak, int iDim) {
        myPeak = peak;
        spectralDim = iDim;
        // Each new dim starts with one contribution and its own multiplet, so getAtomLabel,
        // getResonanceIDs and isLinked have a resonance to read from the start.
        contribs.add(new PeakDimContrib(this));
        multiplet = new Multiplet(this);
    }

    /** Copies the values (not links or couplings) into target. */
    void copyTo(PeakDim target) {
        // Calls no changed, so the target's peak gets no change notice from this copy.
        target.chemShift = chemShift;
        target.lineWidth = lineWidth;
        target.bounds = bounds;
        target.label = label;
        target.user = user;
    }

    void changed() {
        myPeak.changed();
    }

    public Peak getPeak() {
        return myPeak;
    }

    public int getSpectralDim() {
        return spectralDim;
    }

    public SpectralDim getSpectralDimObj() {
        // Looks the dimension object up by index in the owning peak's list.
        return myPeak.peakList.getSpectralDim(spectralDim);
    }

    public String getDimName() {
        return getSpectralDimObj().getDimName();
    }

    /** The name "list.id.dimName". */
    public String getName() {
        return myPeak.getName() + "." + getDimName();
    }

    public double getChemShiftValue() {
        return chemShift;
    }

    /**
     * Boxes the primitive, so the result is never null.
     */
    public Double getChemShift() {
        return chemShift;
    }

    public void setChemShiftValue(double value) {
        chemShift = value;
        changed();
    }

    public double getLineWidthValue() {
        return lineWidth;
    }

    public void setLineWidthValue(double value) {
        lineWidth = value;
        changed();
    }

    public double getBoundsValue() {
        return bounds;
    }

    public void setBoundsValue(double value) {
        bounds = value;
        changed();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
        changed();
    }

    /**
     * The full name of the atom of the first assigned resonance, else the first resonance name
     * (both set by nv_resonance assign or label).
     */
    public String getAtomLabel() {
        // The first pass looks only for assigned atoms, so an atom on a later contribution wins
        // over a plain name on an earlier one.
        for (PeakDimContrib contrib : contribs) {
            if (contrib.getResonance().getAtom() != null) {
                return contrib.getResonance().getAtom().getFullName();
            }
        }
        for (PeakDimContrib contrib : contribs) {
            // Resonances named with the empty string are skipped; if none qualifies the label is
            // the empty string.
            if (!contrib.getResonance().getName().equals("")) {
                return contrib.getResonance().getName();
            }
        }
        return "";
    }

    /** The ids of this dimension's resonances, separated by spaces. */
    public String getResonanceIDs() {
        StringBuilder sb = new StringBuilder();
        for (PeakDimContrib contrib : contribs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(contrib.getResonance().getIDString());
        }
        return sb.toString();
    }

    public ArrayList getResonances() {
        // A new list is built on each call, so changing it leaves contribs untouched.
        ArrayList<Resonance> resonances = new ArrayList<Resonance>();
        for (PeakDimContrib contrib : contribs) {
            resonances.add(contrib.getResonance());
        }
        return resonances;
    }

    /** Replaces this dimension's resonances with the given ones. */
    void setResonances(ArrayList<Resonance> resonances) {
        // Detaching before the clear keeps the old resonances from pointing at contributions this
        // dim no longer holds.
        for (PeakDimContrib contrib : contribs) {
            contrib.getResonance().removePeakDimContrib(contrib);
        }
        contribs.clear();
        // An empty argument leaves the dim with no contributions at all.
        for (Resonance resonance : resonances) {
            contribs.add(new PeakDimContrib(this, resonance));
        }
        changed();
    }

    public Iterator getIterator() {
        return contribs.iterator();
    }

    public Multiplet getMultiplet() {
        return multiplet;
    }

    /** Every peak dim sharing a resonance with this one, this one included. */
    public ArrayList<PeakDim> getLinkedPeakDims() {
        ArrayList<PeakDim> peakDims = new ArrayList<PeakDim>();
        for (PeakDimContrib contrib : contribs) {
            for (Object peakDim : contrib.getResonance().getPeakDims()) {
                // Drops repeats when two resonances share a peak dim and keeps the order of first
                // appearance.
                if (!peakDims.contains(peakDim)) {
                    peakDims.add((PeakDim) peakDim);
                }
            }
        }
        return peakDims;
    }

    public boolean isLinked() {
        // More than one entry means at least one other peak dim shares a resonance with this one.
        return getLinkedPeakDims().size() > 1;
    }

    public Set<PeakDim> getCoupledPeakDims() {
        return multiplet.getPeakDims();
    }

    /** Detaches this dimension from its resonances and gives it a fresh resonance of its own. */
    public void unLink() {
        // A dim that shares nothing keeps its current resonance and sends no change notice.
        if (!isLinked()) {
            return;
        }
        for (PeakDimContrib contrib : contribs) {
            contrib.getResonance().removePeakDimContrib(contrib);
        }
        contribs.clear();
        contribs.add(new PeakDimContrib(this));
        changed();
    }

    /** Drops this dimension from its resonances, as when the peak is removed from its list. */
    void remove() {
        for (PeakDimContrib contrib : contribs) {
            contrib.getResonance().removePeakDimContrib(contrib);
        }
        // contribs is not cleared here, so the dim still lists resonances it has been detached
        // from.
        multiplet.removePeakDim(this);
    }
}
