/*
 * Links the peak dimensions of peak lists to shared resonances, and keeps every resonance in a
 * static map under an id taken from a counter. A PeakDimContrib ties one peak dim to one
 * resonance: addPeakDimContrib keeps the resonance's list and the contrib's back-link in step, and
 * absorb moves every contrib of one resonance onto another. The shift statistics use only valid
 * peaks, optionally of one sample condition, and the static check, search and merge passes walk
 * the registry in creation order using them. clear rebuilds one contrib per peak dim of every
 * registered peak list.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.chemistry.Atom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * A resonance is one spin's chemical shift, shared by the peak dimensions that are linked to it.
 * Every resonance is kept in a static registry under its numeric id.
 */
public class Resonance {
    /**
     * Creation order is kept, so every static pass meets lower ids first; merge depends on this to
     * let the older resonance absorb the newer one.
     */
    public static final LinkedHashMap<Long, Resonance> resonances = new LinkedHashMap<Long, Resonance>();
    /**
     * The constructor pre-increments this, so the first resonance gets id 0; clear sets it back to
     * -1.
     */
    static long lastID = -1;
    final long id;
    String name = "";
    Atom atom = null;
    ResonanceSet resonanceSet = null;
    /**
     * Violation count written only by check and zeroed by resetNViol, so it reflects the last
     * check only.
     */
    int nViol = 0;
    /**
     * Each contrib links one peak dim here; addPeakDimContrib keeps the list free of duplicates,
     * and an empty list marks the resonance for removal by clean.
     */
    final ArrayList<PeakDimContrib> contribs = new ArrayList<PeakDimContrib>();

    /**
     * Registers itself at once; a non-null contrib is listed, but unlike addPeakDimContrib its
     * setResonance is not called here.
     */
    public Resonance(PeakDimContrib contrib) {
        id = ++lastID;
        resonances.put(id, this);
        if (contrib != null) {
            contribs.add(contrib);
        }
    }

    public static Resonance get(long id) {
        return resonances.get(id);
    }

    public static Iterator<Long> getIDIterator() {
        // Iterates over a copy of the ids, so callers can add or remove resonances while iterating
        // without a ConcurrentModificationException.
        return new ArrayList<Long>(resonances.keySet()).iterator();
    }

    /**
     * setResonance is called even when the contrib is already listed, so a repeated call still
     * points the contrib back here.
     */
    public void addPeakDimContrib(PeakDimContrib contrib) {
        if (!contribs.contains(contrib)) {
            contribs.add(contrib);
        }
        contrib.setResonance(this);
    }

    /**
     * Only the list entry goes; the resonance stays registered even when this empties contribs,
     * until clean removes it.
     */
    void removePeakDimContrib(PeakDimContrib contrib) {
        contribs.remove(contrib);
    }

    /** Moves every contribution of other onto this resonance and drops other from the registry. */
    void absorb(Resonance other) {
        // Absorbing itself would clear its own contribs and drop itself from the registry.
        if (other == this) {
            return;
        }
        // Iterates a copy so that changes to other.contribs during the moves cannot disturb the
        // loop.
        for (PeakDimContrib contrib : new ArrayList<PeakDimContrib>(other.contribs)) {
            addPeakDimContrib(contrib);
        }
        // Whatever is left in other is dropped, so other no longer refers to any peak dim.
        other.contribs.clear();
        // This resonance's name and atom win; other's values only fill ones that are empty or
        // null.
        if (name.equals("")) {
            name = other.name;
        }
        if (atom == null) {
            atom = other.atom;
        }
        // ResonanceSet.add also sets this resonance's set; if this already has a set, other's set
        // membership is not carried over.
        if ((resonanceSet == null) && (other.resonanceSet != null)) {
            other.resonanceSet.add(this);
        }
        // Only the registry entry is removed; other may still be listed by its ResonanceSet.
        resonances.remove(other.id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as "", so the name.equals calls in merge, absorb and the STAR3 writer
        // never see null.
        this.name = name == null ? "" : name;
    }

    public Atom getAtom() {
        return atom;
    }

    public void setAtom(Atom atom) {
        this.atom = atom;
    }

    public String getIDString() {
        return String.valueOf(id);
    }

    public Long getIDAsLong() {
        return id;
    }

    public ResonanceSet getResonanceSet() {
        return resonanceSet;
    }

    public void setResonanceSet(ResonanceSet resonanceSet) {
        this.resonanceSet = resonanceSet;
    }

    public int getNViol() {
        return nViol;
    }

    /**
     * One peak dim per contrib, including peaks that are not valid and peaks of every sample
     * condition.
     */
    public ArrayList getPeakDims() {
        ArrayList<PeakDim> peakDims = new ArrayList<PeakDim>();
        for (PeakDimContrib contrib : contribs) {
            peakDims.add(contrib.getPeakDim());
        }
        return peakDims;
    }

    /**
     * Distinct peaks in first-seen contrib order; several peak dims of one peak yield that peak
     * once.
     */
    public ArrayList getPeaks() {
        ArrayList<Peak> peaks = new ArrayList<Peak>();
        for (PeakDimContrib contrib : contribs) {
            Peak peak = contrib.getPeakDim().getPeak();
            if (!peaks.contains(peak)) {
                peaks.add(peak);
            }
        }
        return peaks;
    }

    /** The live peak dims of this resonance whose list has the sample condition (all for null or ""). */
    ArrayList<PeakDim> getPeakDims(String cond) {
        ArrayList<PeakDim> peakDims = new ArrayList<PeakDim>();
        for (PeakDimContrib contrib : contribs) {
            PeakDim peakDim = contrib.getPeakDim();
            Peak peak = peakDim.getPeak();
            // Peaks that are not valid are left out of every statistic built on this method.
            if (!peak.isValid()) {
                continue;
            }
            // A null or empty cond matches every list; otherwise the peak list's sample condition
            // label must equal it exactly.
            if ((cond != null) && (cond.length() > 0) && !cond.equals(peak.getPeakList().getSampleConditionLabel())) {
                continue;
            }
            peakDims.add(peakDim);
        }
        return peakDims;
    }

    /**
     * First live peak dim in contrib order, or null when none matches cond.
     */
    public PeakDim getAPeakDim(String cond) {
        ArrayList<PeakDim> peakDims = getPeakDims(cond);
        return peakDims.isEmpty() ? null : peakDims.get(0);
    }

    public Integer getPeakCount(String cond) {
        return getPeakDims(cond).size();
    }

    /**
     * Plain mean of the chemical shifts, null when no live peak dim matches; shifts 8.10 and 8.30
     * give 8.20.
     */
    public Double getPPMAvg(String cond) {
        ArrayList<PeakDim> peakDims = getPeakDims(cond);
        if (peakDims.isEmpty()) {
            return null;
        }
        double sum = 0.0;
        for (PeakDim peakDim : peakDims) {
            sum += peakDim.getChemShiftValue();
        }
        return sum / peakDims.size();
    }

    /** The standard deviation of the shifts about their average, 0 for a single peak. */
    public Double getPPMDev(String cond) {
        // Divides by the count, not by count minus one: shifts 8.10 and 8.30 about 8.20 give
        // sqrt(0.02 / 2) = 0.1.
        ArrayList<PeakDim> peakDims = getPeakDims(cond);
        Double avg = getPPMAvg(cond);
        // With no live peak dims there is no average, so null is returned rather than 0.
        if (avg == null) {
            return null;
        }
        double sum = 0.0;
        for (PeakDim peakDim : peakDims) {
            double delta = peakDim.getChemShiftValue() - avg;
            sum += delta * delta;
        }
        return Math.sqrt(sum / peakDims.size());
    }

    /** Ids of the resonances that have live peaks in the condition. */
    public static Long[] toArray(String cond) {
        // Ids come out in registry order, and resonances with no live peak in cond are skipped.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Resonance resonance : resonances.values()) {
            if (resonance.getPeakCount(cond) > 0) {
                ids.add(resonance.id);
            }
        }
        return ids.toArray(new Long[ids.size()]);
    }

    public static void resetNViol() {
        for (Resonance resonance : resonances.values()) {
            resonance.nViol = 0;
        }
    }

    /**
     * Counts, for each resonance, the peak dims further than tol from the resonance's average
     * shift, and returns the ids of the resonances with any such violation.
     */
    public static ArrayList<Long> check(String cond, double tol) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Every resonance is zeroed first, so one without live peaks in cond reports 0 rather than
        // an older count.
        resetNViol();
        for (Resonance resonance : resonances.values()) {
            Double avg = resonance.getPPMAvg(cond);
            if (avg == null) {
                continue;
            }
            for (PeakDim peakDim : resonance.getPeakDims(cond)) {
                // The comparison is strict, so a shift exactly tol away is not a violation; shifts
                // 8.10, 8.20 and 8.30 with tol 0.05 average 8.20 and give nViol 2.
                if (Math.abs(peakDim.getChemShiftValue() - avg) > tol) {
                    resonance.nViol++;
                }
            }
            if (resonance.nViol > 0) {
                ids.add(resonance.id);
            }
        }
        return ids;
    }

    /** Ids of the resonances whose average shift lies within the idTol of their dimension of ppm. */
    public static ArrayList<Long> search(double ppm, String cond) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Resonance resonance : resonances.values()) {
            Double avg = resonance.getPPMAvg(cond);
            if (avg == null) {
                continue;
            }
            // getAPeakDim cannot return null here, because a non-null average needs at least one
            // live peak dim; each resonance uses the idTol of its own spectral dim.
            double tol = resonance.getAPeakDim(cond).getSpectralDimObj().getIdTol();
            // The bound is inclusive, so an average exactly idTol away from ppm still matches.
            if (Math.abs(avg - ppm) <= tol) {
                ids.add(resonance.id);
            }
        }
        return ids;
    }

    /**
     * Merges resonances that carry the same non-empty name and whose average shifts in the
     * condition agree within tol. The resonance with the lowest id keeps the peak dims.
     */
    public static void merge(String cond, double tol) {
        // Snapshot in registry order, because absorb removes entries from the registry while the
        // loops run.
        ArrayList<Resonance> list = new ArrayList<Resonance>(resonances.values());
        for (int i = 0; i < list.size(); i++) {
            Resonance res1 = list.get(i);
            Double avg1 = res1.getPPMAvg(cond);
            // Unnamed resonances never merge, and a resonance already absorbed, and so gone from
            // the registry, is skipped.
            if ((avg1 == null) || res1.name.equals("") || !resonances.containsKey(res1.id)) {
                continue;
            }
            // Only later entries are compared, so the lower id absorbs. avg1 is not recomputed
            // after an absorb. Example: ids 3 and 7, both named HN, at 8.20 and 8.23 with tol 0.05
            // leave only 3.
            for (int j = i + 1; j < list.size(); j++) {
                Resonance res2 = list.get(j);
                Double avg2 = res2.getPPMAvg(cond);
                if ((avg2 != null) && res1.name.equals(res2.name) && (Math.abs(avg1 - avg2) <= tol)
                        && resonances.containsKey(res2.id)) {
                    res1.absorb(res2);
                }
            }
        }
    }

    /** Removes the resonances that no peak dim refers to. */
    public static void clean() {
        // removeIf on the values view deletes the map entries too; any ResonanceSet still listing
        // them is not touched.
        resonances.values().removeIf(resonance -> resonance.contribs.isEmpty());
    }

    /**
     * Drops every resonance and restarts the ids; each peak dim of the registered lists gets a
     * fresh resonance of its own, so all links are gone.
     */
    public static void clear() {
        // ResonanceSet.sets is not cleared here; ResonanceSet.clear does that separately.
        resonances.clear();
        lastID = -1;
        for (PeakList peakList : PeakList.peakListTable.values()) {
            for (Peak peak : peakList.peaks) {
                for (PeakDim peakDim : peak.peakDim) {
                    // Each peak dim's old contribs are discarded before one new contrib is
                    // attached, so no peak dim stays linked to another.
                    peakDim.contribs.clear();
                    peakDim.contribs.add(new PeakDimContrib(peakDim));
                }
            }
        }
    }

    /** Writes the resonance registry as a STAR3 loop to a Tcl channel. */
    public static void writeResonancesSTAR3(Interp interp, String chanName) throws TclException {
        StringBuilder sb = new StringBuilder("save_resonances\n_Resonance_linker_list.Sf_category resonance_linker\n\nloop_\n");
        sb.append("_Resonance.ID\n_Resonance.Name\n_Resonance.Resonance_set_ID\n_Resonance.Peak_count\n\n");
        for (Resonance resonance : resonances.values()) {
            // A set is written as its position in ResonanceSet.sets, and a missing set or an empty
            // name as ".", the STAR null value.
            String setID = resonance.resonanceSet == null ? "." : String.valueOf(ResonanceSet.sets.indexOf(resonance.resonanceSet));
            String name = resonance.name.equals("") ? "." : resonance.name;
            // Peak_count is the contrib count, so unlike getPeakCount it includes invalid peaks
            // and all sample conditions.
            sb.append(resonance.id).append(' ').append(name).append(' ').append(setID).append(' ')
                    .append(resonance.contribs.size()).append('\n');
        }
        sb.append("stop_\nsave_\n\n");
        // The assembled text goes out in a single write through PeakList.writeToChannel.
        PeakList.writeToChannel(interp, chanName, sb.toString());
    }
}
