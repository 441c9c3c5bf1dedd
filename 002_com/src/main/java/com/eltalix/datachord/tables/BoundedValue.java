/*
 * Immutable holder for one table cell: a value with lower and upper bounds and a tolerance, plus
 * an optional DistanceRange and DistanceStat. SpreadRenderer reads all six fields to draw the
 * cell. Any optional reference not passed to a constructor is null.
 */
package com.eltalix.datachord.tables;

import com.eltalix.datachord.chemistry.constraints.DistanceRange;
import com.eltalix.datachord.chemistry.constraints.DistanceStat;

public class BoundedValue {
    private final double lower;
    private final double upper;
    private final double value;
    private final DistanceRange dRange;
    private final DistanceStat dStat;
    private final double tolerance;
    /**
     * The four constructors differ only in which optional references they set, and the rest are
     * stored as null. SpreadRenderer tests each one for null before drawing the marker that
     * depends on it, so null simply means that marker is not drawn.
     */
    public BoundedValue(double lower, double upper, double value, double tolerance) {
        this.lower = lower;
        this.upper = upper;
        this.value = value;
        this.tolerance = tolerance;
        dRange = null;
        dStat = null;
    }

    public BoundedValue(double lower, double upper, double value, double tolerance, DistanceRange dRange) {
        this.lower = lower;
        this.upper = upper;
        this.value = value;
        this.tolerance = tolerance;
        this.dRange = dRange;
        this.dStat = null;
    }

    public BoundedValue(double lower, double upper, double value, double tolerance, DistanceStat dStat) {
        this.lower = lower;
        this.upper = upper;
        this.value = value;
        this.tolerance = tolerance;
        this.dRange = null;
        this.dStat = dStat;
    }
    public BoundedValue(double lower, double upper, double value, double tolerance, DistanceRange dRange, DistanceStat dStat) {
        this.lower = lower;
        this.upper = upper;
        this.value = value;
        this.tolerance = tolerance;
        this.dRange = dRange;
        this.dStat = dStat;
    }

    public double getLower() {
        return lower;
    }
    public double getUpper() {
        return upper;
    }

    public double getValue() {
        return value;
    }

    public double getTolerance() { return tolerance; }

    public DistanceRange getDistanceRange() {
        return dRange;
    }
    public DistanceStat getDistanceStat() {
        return dStat;
    }
}
