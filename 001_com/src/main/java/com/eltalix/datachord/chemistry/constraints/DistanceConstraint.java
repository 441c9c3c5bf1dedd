/*
 * Models a distance restraint between two groups of atom positions and evaluates it over
 * structures. Every constructed instance registers itself in the static constraints vector, which
 * also gives it its ID. getStructures picks the structures where all atoms exist, getDistance
 * computes the r^-6 sum distance in one of them, and updateStat turns those distances into a
 * DistanceStat with per-structure violation flags. getStat and getValue recompute on each call,
 * and getElem is the Tcl accessor for the fields.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.eltalix.datachord.chemistry.Point3;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;

import java.util.TreeSet;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * A distance restraint between two atom groups. Every constraint made is kept in constraints;
 * its ID is its position there. The distance between groups is the r^-6 sum over atom pairs.
 */
public class DistanceConstraint implements Constraint {
    /**
     * Public and mutable. It grows with every constructor call, Noe included, and is never trimmed
     * here, so an ID stays a valid index.
     */
    public static Vector<DistanceConstraint> constraints = new Vector<>();
    private final int id;
    public SpatialSetGroup spg1;
    public SpatialSetGroup spg2;
    public double lower;
    public double upper;
    public double target;
    /** 1.0 when on, 0.0 when off. */
    public double active = 1.0;
    /**
     * Empty placeholder until updateStat first runs.
     */
    public DistanceStat disStat = new DistanceStat(0.0, 0.0, 0.0, 0.0, 0.0, new boolean[0]);

    public DistanceConstraint(SpatialSetGroup spg1, SpatialSetGroup spg2, double lower, double upper) {
        this.spg1 = spg1;
        this.spg2 = spg2;
        this.lower = lower;
        this.upper = upper;
        // Target starts at the midpoint: bounds 1.8 and 5.0 give 3.4. Noe.updateDistances may
        // overwrite it from the peak volume.
        this.target = (lower + upper) / 2.0;
        // The ID is the registry size before adding, so IDs follow construction order.
        id = constraints.size();
        constraints.add(this);
    }

    public static DistanceConstraint get(int id) {
        return ((id >= 0) && (id < constraints.size())) ? constraints.get(id) : null;
    }

    public int getID() {
        return id;
    }

    public boolean isUserActive() {
        // active is a double; anything above 0.5 counts as on, and setActive stores exactly 1.0 or
        // 0.0.
        return active > 0.5;
    }

    public void setActive(int state) {
        active = (state != 0) ? 1.0 : 0.0;
    }

    /** Structures in which every atom of both groups has coordinates. */
    TreeSet<Integer> getStructures() {
        // Starts as null so the first atom's structure set seeds the intersection. If both groups
        // are empty, the loop never runs and an empty set is returned.
        TreeSet<Integer> structures = null;
        for (SpatialSetGroup spg : new SpatialSetGroup[]{spg1, spg2}) {
            for (SpatialSet spSet : spg.getSpSets()) {
                TreeSet<Integer> these = new TreeSet<>(spSet.getStructures());
                if (structures == null) {
                    structures = these;
                } else {
                    structures.retainAll(these);
                }
            }
        }
        return (structures == null) ? new TreeSet<>() : structures;
    }

    /** (sum of r^-6 over the atom pairs)^(-1/6) in one structure. */
    double getDistance(int structure) {
        double sum = 0.0;
        for (SpatialSet s1 : spg1.getSpSets()) {
            Point3 p1 = s1.getPoint(structure);
            for (SpatialSet s2 : spg2.getSpSets()) {
                // Each pair adds r^-6, so close pairs dominate. Distances 3 and 4 give 1/729 +
                // 1/4096 ≈ 0.001616, whose -1/6 power is about 2.92, below the shortest pair. A
                // pair at distance 0 adds Infinity, and the result becomes 0.
                sum += Math.pow(p1.distance(s2.getPoint(structure)), -6.0);
            }
        }
        return Math.pow(sum, -1.0 / 6.0);
    }

    /** Recomputes disStat, the distance statistics over structures. */
    public void updateStat() {
        TreeSet<Integer> structures = getStructures();
        double[] values = new double[structures.size()];
        boolean[] violated = new boolean[values.length];
        int i = 0;
        for (int structure : structures) {
            values[i] = getDistance(structure);
            // Bounds are inclusive: a value equal to lower or upper is not violated.
            violated[i] = (values[i] < lower) || (values[i] > upper);
            i++;
        }
        disStat = DistanceStat.make(values, violated);
    }

    public DistanceStat getStat() {
        // Recomputes on every call, so getValue and the mean field always use the current bounds
        // and coordinates, at the cost of a full pass over the structures.
        updateStat();
        return disStat;
    }

    public double getValue() {
        return getStat().getMean();
    }

    /**
     * Sets the result to a field (atoms1 atoms2 lower upper target active mean), setting it first
     * from value when that is not null.
     */
    public void getElem(Interp interp, String field, TclObject value) throws TclException {
        // Settable fields parse the value before assigning it, so a rejected value throws and
        // leaves the field as it was. atoms1, atoms2 and mean ignore value.
        switch (field) {
            case "atoms1":
                interp.setResult(spg1.getName());
                break;
            case "atoms2":
                interp.setResult(spg2.getName());
                break;
            case "lower":
                lower = (value == null) ? lower : TclDouble.get(interp, value);
                interp.setResult(lower);
                break;
            case "upper":
                upper = (value == null) ? upper : TclDouble.get(interp, value);
                interp.setResult(upper);
                break;
            case "target":
                target = (value == null) ? target : TclDouble.get(interp, value);
                interp.setResult(target);
                break;
            case "active":
                if (value != null) {
                    setActive(TclBoolean.get(interp, value) ? 1 : 0);
                }
                interp.setResult(isUserActive());
                break;
            case "mean":
                interp.setResult(getValue());
                break;
            default:
                throw new TclException(interp, "invalid field \"" + field
                        + "\": must be atoms1, atoms2, lower, upper, target, active or mean");
        }
    }
}
