/*
 * Keeps a static, insertion-ordered registry of named AngleConstraintSets, each owning an ordered
 * list of AngleConstraints whose id field it sets on add. AngleConstraint reaches its shared
 * active set through addSet, and reset replaces every set with a new empty default.
 */
package com.eltalix.datachord.chemistry.constraints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A named list of angle constraints; an ID is the position in its set. */
public class AngleConstraintSet {
    /**
     * Insertion order is kept, so getNames lists sets in the order they were first made.
     */
    private static final LinkedHashMap<String, AngleConstraintSet> sets = new LinkedHashMap<>();
    private final String name;
    private final ArrayList<AngleConstraint> constraints = new ArrayList<>();

    private AngleConstraintSet(String name) {
        this.name = name;
    }

    public static AngleConstraintSet getSet(String name) {
        return sets.get(name);
    }

    /** Makes (or returns the existing) set of that name. */
    public static AngleConstraintSet addSet(String name) {
        return sets.computeIfAbsent(name, AngleConstraintSet::new);
    }

    /** Drops every set; an empty "default" set becomes the active one. */
    public static void reset() {
        sets.clear();
        AngleConstraint.setActive(addSet("default"));
    }

    public static ArrayList<String> getNames() {
        return new ArrayList<>(sets.keySet());
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return constraints.size();
    }

    public void clear() {
        constraints.clear();
    }

    public void add(AngleConstraint constraint) {
        // The id is the list size before adding, so ids run 0, 1, 2. Clearing the list does not
        // change ids already handed to constraints.
        constraint.id = constraints.size();
        constraints.add(constraint);
    }

    public AngleConstraint get(int id) {
        // An out-of-range id gives null instead of an exception.
        return ((id >= 0) && (id < constraints.size())) ? constraints.get(id) : null;
    }

    public List<AngleConstraint> get() {
        // Returns the live list; constraints added through it bypass add and keep their old id.
        return constraints;
    }

    /** Recomputes the angle statistics of every constraint. */
    public void updateAngleData() {
        for (AngleConstraint constraint : constraints) {
            constraint.updateStat();
        }
    }
}
