/*
 * Holds the bounds of one spectrum region as flat start/end pairs per dimension. Ordering and
 * overlap tests look only at the first dimension's pair, taken in either direction. overlaps and
 * removeOverlapping walk a TreeSet of regions ordered by that same rule.
 */
package com.eltalix.datachord.spectra;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A region of a spectrum: per dimension d a start and end (values[2d], values[2d+1]) and the
 * intensities there (baseline offsets for integrals). Regions sort by their lower bound on the
 * first dimension, then the upper one; a Region also serves as the Comparator of a region set.
 */
public class Region implements Comparator<Region>, Comparable<Region> {
    /**
     * Holds 2 × nDims entries: the start at the even index and the end at the odd index for each
     * dimension.
     */
    final double[] values;
    final double[] intensities;

    public Region() {
        // The default region has one dimension running from 0 to 0.
        this(new double[2]);
    }

    public Region(double[] values) {
        // The intensities default to zeros, one per bound.
        this(values, new double[values.length]);
    }

    public Region(double[] values, double[] intensities) {
        // Both arrays are cloned, so later changes to the caller's arrays do not move a region
        // already held in a sorted set.
        this.values = values.clone();
        this.intensities = intensities.clone();
    }

    public int getNDims() {
        return values.length / 2;
    }

    public double getRegionStart(int iDim) {
        return values[2 * iDim];
    }

    public double getRegionEnd(int iDim) {
        return values[2 * iDim + 1];
    }

    public double getRegionStartIntensity(int iDim) {
        return intensities[2 * iDim];
    }

    public double getRegionEndIntensity(int iDim) {
        return intensities[2 * iDim + 1];
    }

    double low() {
        // The start may exceed the end. For {5, 2}, low is 2 and high is 5, so regions drawn in
        // either direction sort alike.
        return Math.min(values[0], values[1]);
    }

    double high() {
        return Math.max(values[0], values[1]);
    }

    public int compare(Region r1, Region r2) {
        // Ties on low are broken by high. Two regions with equal first-dimension bounds compare as
        // equal, so a TreeSet keeps only one of them.
        int result = Double.compare(r1.low(), r2.low());
        return result != 0 ? result : Double.compare(r1.high(), r2.high());
    }

    public int compareTo(Region other) {
        return compare(this, other);
    }

    /** True when this region meets another on the first dimension. */
    boolean overlaps(Region other) {
        // The intervals are closed, so a shared endpoint counts. [1, 2] and [2, 3] overlap.
        return low() <= other.high() && other.low() <= high();
    }

    public boolean overlaps(TreeSet<Region> regions) {
        for (Region region : regions) {
            if (overlaps(region)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the regions this one meets; true when any was removed. */
    public boolean removeOverlapping(TreeSet<Region> regions) {
        boolean removed = false;
        // Removing through the iterator lets the set shrink during the scan without a
        // ConcurrentModificationException.
        for (Iterator<Region> iter = regions.iterator(); iter.hasNext();) {
            if (overlaps(iter.next())) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }
}
