/*
 * Immutable holder of a status string and a minimum and maximum distance; nothing here checks that
 * min is at most max or interprets the status.
 */
package com.eltalix.datachord.chemistry.constraints;

/** A range a distance may take, with a status such as Valid, Fixed or Invalid. */
public class DistanceRange {
    private final String status;
    private final double min;
    private final double max;

    public DistanceRange(String status, double min, double max) {
        this.status = status;
        this.min = min;
        this.max = max;
    }

    public String getStatus() { return status; }
    public double getMin() { return min; }
    public double getMax() { return max; }
}
