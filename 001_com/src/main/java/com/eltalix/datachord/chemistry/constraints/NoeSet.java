/*
 * Static registry of named NoeSets, each holding a Noe list and a per-peak map of Noes that the
 * Noe class fills directly. Unlike AngleConstraintSet.addSet, addSet here also makes the set
 * active, and getActiveSet creates a default set on first use.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.eltalix.datachord.datasets.peaks.Peak;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** A named set of NOE constraints, with the Noes of each peak; new Noes go to the active set. */
public class NoeSet {
    private static final LinkedHashMap<String, NoeSet> sets = new LinkedHashMap<>();
    private static NoeSet activeSet = null;
    private final String name;
    final ArrayList<Noe> constraints = new ArrayList<>();
    /**
     * Ordered by when each peak was first looked up through Noe.getPeakList.
     */
    final LinkedHashMap<Peak, ArrayList<Noe>> peakMap = new LinkedHashMap<>();

    private NoeSet(String name) {
        this.name = name;
    }

    /** Makes (or finds) the set of that name and makes it the active one. */
    public static NoeSet addSet(String name) {
        activeSet = sets.computeIfAbsent(name, NoeSet::new);
        return activeSet;
    }

    public static NoeSet getActiveSet() {
        return (activeSet == null) ? addSet("default") : activeSet;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Noe> get() {
        // Returns the live list, not a copy.
        return constraints;
    }
}
