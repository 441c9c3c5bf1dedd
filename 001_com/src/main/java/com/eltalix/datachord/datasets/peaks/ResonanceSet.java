/*
 * Groups resonances into sets held in a static list, and keeps each member's back-link through
 * Resonance.setResonanceSet; a set's index in that list is its id in the STAR3 output.
 */
package com.eltalix.datachord.datasets.peaks;

import java.util.ArrayList;

/**
 * A group of resonances that belong together (for example the resonances assigned to one atom).
 */
public class ResonanceSet {
    static final ArrayList<ResonanceSet> sets = new ArrayList<ResonanceSet>();
    final ArrayList<Resonance> resonances = new ArrayList<Resonance>();

    public ResonanceSet(Resonance resonance) {
        add(resonance);
        sets.add(this);
    }

    /**
     * Duplicates are skipped, but the back-link is always reset to this set; the resonance stays
     * in any earlier set's list.
     */
    public void add(Resonance resonance) {
        if (!resonances.contains(resonance)) {
            resonances.add(resonance);
        }
        resonance.setResonanceSet(this);
    }

    public ArrayList getResonances() {
        return resonances;
    }

    /** Empties every set and detaches its resonances. */
    public static void clear() {
        for (ResonanceSet set : sets) {
            for (Resonance resonance : set.resonances) {
                resonance.setResonanceSet(null);
            }
            set.resonances.clear();
        }
        sets.clear();
    }
}
