/*
 * Immutable summary of one quantity measured across structures, built directly or by make from
 * per-structure values and violation flags. DistanceConstraint, Noe and AngleConstraint store
 * these, and getViolChars turns the flags into one character per structure.
 */
package com.eltalix.datachord.chemistry.constraints;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * Statistics of a distance (or angle) over structures, with the structures that violate the
 * bounds in structure order.
 */
public class DistanceStat {
    private final double min;
    private final double max;
    private final double mean;
    private final double stdDev;
    private final double fracInBound;
    /**
     * Kept by reference, not copied; make passes the caller's array straight through.
     */
    final boolean[] violated;

    public DistanceStat(double min, double max, double mean, double stdDev, double fracInBound, boolean[] violated) {
        this.min = min;
        this.max = max;
        this.mean = mean;
        this.stdDev = stdDev;
        this.fracInBound = fracInBound;
        this.violated = violated;
    }

    /** Statistics of values[i] (one per structure), violated[i] true where out of bounds. */
    static DistanceStat make(double[] values, boolean[] violated) {
        SummaryStatistics stats = new SummaryStatistics();
        int nIn = 0;
        for (int i = 0; i < values.length; i++) {
            stats.addValue(values[i]);
            nIn += violated[i] ? 0 : 1;
        }
        // Empty input gives all zeros, including fracInBound.
        if (values.length == 0) {
            return new DistanceStat(0.0, 0.0, 0.0, 0.0, 0.0, violated);
        }
        // A single value gets standard deviation 0. With values 1.0, 2.0, 3.0 and 4.0 and one of
        // them violated, fracInBound is 3/4 = 0.75.
        double sd = (values.length > 1) ? stats.getStandardDeviation() : 0.0;
        return new DistanceStat(stats.getMin(), stats.getMax(), stats.getMean(), sd, (double) nIn / values.length, violated);
    }

    public double getMin() { return min; }
    public double getMax() { return max; }
    public double getMean() { return mean; }
    public double getStdDev() { return stdDev; }
    public double getFracInBound() { return fracInBound; }

    /** One character per structure: + where the bounds are violated, - where not. */
    String getViolChars() {
        StringBuilder sBuilder = new StringBuilder();
        for (boolean viol : violated) {
            sBuilder.append(viol ? '+' : '-');
        }
        return sBuilder.toString();
    }
}
