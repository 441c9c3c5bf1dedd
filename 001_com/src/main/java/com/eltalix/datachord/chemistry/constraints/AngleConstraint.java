/*
 * Holds one dihedral restraint over four atom positions and measures it across structures.
 * getAngle computes the torsion in one structure, and getViol tests an angle against bounds that
 * may wrap through 180. updateStat combines both over every structure where all four atoms have
 * coordinates, giving a cached DistanceStat. Constraints belong to AngleConstraintSets, and a
 * static active set, made as "default" on first use, serves getSize and resetConstraints. getElem
 * is the Tcl accessor that reads or rewrites the name, the bounds and the on/off switch.
 */
package com.eltalix.datachord.chemistry.constraints;

import com.eltalix.datachord.chemistry.Point3;
import com.eltalix.datachord.chemistry.SpatialSet;

import java.util.TreeSet;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A dihedral angle restraint over four atoms, bounds in degrees; the allowed range runs from
 * lower up to upper and may wrap through 180 (lower 150, upper -150).
 */
public class AngleConstraint implements Constraint {
    /**
     * Shared by all instances; null until getActiveSet or setActive runs, and
     * AngleConstraintSet.reset points it at a fresh default set.
     */
    private static AngleConstraintSet activeSet = null;
    /**
     * Position in the owning set, assigned by AngleConstraintSet.add; stays 0 for a constraint
     * never added to a set.
     */
    int id = 0;
    private String name;
    private final SpatialSet[] spSets;
    private double lower;
    private double upper;
    private boolean active = true;
    /**
     * Cached statistics, filled on the first getDisStat call and replaced only by updateStat.
     * Changes to the bounds or coordinates show up only after updateStat runs;
     * AngleConstraintSet.updateAngleData does this for a whole set.
     */
    private DistanceStat disStat = null;

    /**
     * The array is stored as given, not copied, and must hold at least four entries because
     * getAngle and updateStat read indices 0 to 3.
     */
    public AngleConstraint(String name, SpatialSet[] spSets, double lower, double upper) {
        this.name = name;
        this.spSets = spSets;
        this.lower = lower;
        this.upper = upper;
    }

    /** The active set, the "default" one until another is chosen. */
    public static AngleConstraintSet getActiveSet() {
        // Goes through addSet, so an existing set named default is reused rather than replaced.
        if (activeSet == null) {
            activeSet = AngleConstraintSet.addSet("default");
        }
        return activeSet;
    }

    /**
     * Static overload that switches the shared active set; the instance setActive(int) below
     * toggles only this one constraint.
     */
    public static void setActive(AngleConstraintSet set) {
        activeSet = set;
    }

    public static int getSize() {
        return getActiveSet().getSize();
    }

    /** Empties the active set. */
    public static void resetConstraints() {
        getActiveSet().clear();
    }

    public static double getTolerance() {
        return 5.0;
    }

    public int getID() { return id; }
    public String getName() { return name; }
    public double getLower() { return lower; }
    public double getUpper() { return upper; }
    public SpatialSet getSpatialSet(int i) { return spSets[i]; }
    public boolean isUserActive() { return active; }

    /**
     * Any nonzero state turns the constraint on; 0 turns it off.
     */
    public void setActive(int state) {
        active = state != 0;
    }

    /**
     * Brings an angle into (-180, 180]. Java % keeps the sign of the dividend, so negative results
     * need the second branch. Examples: 370 gives 10, 190 gives -170, -190 stays -190 after % and
     * becomes 170, and 540 gives 180.
     */
    static double wrap(double angle) {
        angle = angle % 360.0;
        return (angle > 180.0) ? angle - 360.0 : ((angle <= -180.0) ? angle + 360.0 : angle);
    }

    /** 0 inside the bounds, else the (positive) distance past upper or (negative) before lower. */
    public double getViol(double angle) {
        // Both values are measured forward from lower on a 0..360 circle, which is what lets
        // ranges wrap through 180. For lower 150 and upper -150 the range is 60. Angle 170 gives
        // fromLower 20, which is inside, so the result is 0. Angle 0 gives fromLower 210, so
        // pastUpper and beforeLower are both 150, and the tie goes to +150. Adding 720 keeps the
        // dividend non-negative while angle - lower is at least -720.
        double range = (upper - lower + 360.0) % 360.0;
        double fromLower = (angle - lower + 720.0) % 360.0;
        // When lower equals upper the range is 0, so only that exact angle passes. A span of 360
        // or more, such as -180 to 180, accepts every angle.
        if ((fromLower <= range) || (Math.abs(upper - lower) >= 360.0)) {
            return 0.0;
        }
        double pastUpper = fromLower - range;
        double beforeLower = 360.0 - fromLower;
        return (pastUpper <= beforeLower) ? pastUpper : -beforeLower;
    }

    /** The dihedral angle in degrees (IUPAC sign) of the four atoms in one structure. */
    double getAngle(int structure) {
        Point3[] p = new Point3[4];
        for (int i = 0; i < 4; i++) {
            p[i] = spSets[i].getPoint(structure);
        }
        // b1..b3 are the bond vectors along the chain, and n1 and n2 are the normals of the two
        // planes. atan2(|b2| b1·n2, n1·n2) gives a signed angle with no division. Collinear atoms
        // make both arguments 0 and return 0.
        Vector3D b1 = p[1].subtract(p[0]);
        Vector3D b2 = p[2].subtract(p[1]);
        Vector3D b3 = p[3].subtract(p[2]);
        Vector3D n1 = b1.crossProduct(b2);
        Vector3D n2 = b2.crossProduct(b3);
        return Math.toDegrees(Math.atan2(b2.getNorm() * b1.dotProduct(n2), n1.dotProduct(n2)));
    }

    /**
     * Statistics over the structures where all four atoms have coordinates: circular mean, spread
     * of the deviations from it, min and max as mean plus the extreme deviations.
     */
    void updateStat() {
        // Only structures present in all four sets are measured. The TreeSet keeps them ascending,
        // so the violated flags follow structure order.
        TreeSet<Integer> structures = new TreeSet<>(spSets[0].getStructures());
        for (int i = 1; i < 4; i++) {
            structures.retainAll(spSets[i].getStructures());
        }
        double[] angles = new double[structures.size()];
        boolean[] violated = new boolean[angles.length];
        // Angles are averaged as unit vectors so that values on either side of 180 don't cancel:
        // 170 and -170 give a mean of 180, not 0.
        double sumSin = 0.0;
        double sumCos = 0.0;
        int j = 0;
        for (int structure : structures) {
            angles[j] = getAngle(structure);
            violated[j] = getViol(angles[j]) != 0.0;
            sumSin += Math.sin(Math.toRadians(angles[j]));
            sumCos += Math.cos(Math.toRadians(angles[j]));
            j++;
        }
        double mean = Math.toDegrees(Math.atan2(sumSin, sumCos));
        double[] devs = new double[angles.length];
        for (j = 0; j < angles.length; j++) {
            // Wrapping turns the deviations into small signed offsets around the mean; for the
            // 170/-170 example they are -10 and 10. Min and max are then mean plus the extreme
            // offsets, wrapped, giving min 170 and max -170, so min can be numerically larger than
            // max.
            devs[j] = wrap(angles[j] - mean);
        }
        DistanceStat devStat = DistanceStat.make(devs, violated);
        // With no structures every field comes out 0 and violated is empty.
        disStat = new DistanceStat(wrap(mean + devStat.getMin()), wrap(mean + devStat.getMax()),
                (angles.length == 0) ? 0.0 : mean, devStat.getStdDev(), devStat.getFracInBound(), violated);
    }

    public DistanceStat getDisStat() {
        if (disStat == null) {
            updateStat();
        }
        return disStat;
    }

    /**
     * Shared Constraint method; it returns the same cached object as getDisStat.
     */
    public DistanceStat getStat() {
        return getDisStat();
    }

    public double getValue() {
        return getDisStat().getMean();
    }

    /** One character per structure: + where the angle violates the bounds, - where not. */
    public String getViolChars(DistanceStat dStat) {
        // Reads only the DistanceStat passed in, not this constraint's own cache.
        return dStat.getViolChars();
    }

    /**
     * Sets the result to a field (name atoms lower upper active), setting it first from value
     * when that is not null; atoms is read-only.
     */
    public void getElem(Interp interp, String field, TclObject value) throws TclException {
        // Each settable field parses the value before assigning it, so a value the Tcl parser
        // rejects throws and leaves the field unchanged. New bounds do not refresh the cached
        // statistics.
        switch (field) {
            case "name":
                name = (value == null) ? name : value.toString();
                interp.setResult(name);
                break;
            case "atoms":
                TclObject list = TclList.newInstance();
                for (SpatialSet spSet : spSets) {
                    TclList.append(interp, list, TclString.newInstance(spSet.getName()));
                }
                interp.setResult(list);
                break;
            case "lower":
                lower = (value == null) ? lower : TclDouble.get(interp, value);
                interp.setResult(lower);
                break;
            case "upper":
                upper = (value == null) ? upper : TclDouble.get(interp, value);
                interp.setResult(upper);
                break;
            case "active":
                if (value != null) {
                    setActive(TclBoolean.get(interp, value) ? 1 : 0);
                }
                interp.setResult(active);
                break;
            default:
                throw new TclException(interp, "invalid field \"" + field
                        + "\": must be name, atoms, lower, upper or active");
        }
    }
}
