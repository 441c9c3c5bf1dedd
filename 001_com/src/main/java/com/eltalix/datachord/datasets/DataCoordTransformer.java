/*
 * Converts a ppm value on one view axis to a point, Hz or seconds of theFile. Each method first
 * maps the axis index iDim to a dataset dimension through dim, so callers pass the axis, not the
 * dimension.
 */
package com.eltalix.datachord.datasets;

/** Converts ppm along a spectrum dimension to points, Hz or time for the axis of a dataset. */
public class DataCoordTransformer {
    final Dataset theFile;
    final int[] dim;

    public DataCoordTransformer(Dataset theFile, int[] dim) {
        this.theFile = theFile;
        // Copied so that later changes to the caller's array leave this axis mapping unchanged.
        this.dim = dim.clone();
    }

    /** Point (0-based, fractional) of ppm. */
    public double transformToPt(int iDim, double ppm) {
        return FileDataGenerator.ppmToDPoint(theFile, dim[iDim], ppm);
    }

    /** Frequency in Hz of ppm at the dimension's spectrometer frequency. */
    public double transformToHz(int iDim, double ppm) {
        return ppm * theFile.getSf(dim[iDim]);
    }

    /** Time in seconds of the point of ppm, for a dwell time of 1/sw. */
    public double transformToTime(int iDim, double ppm) {
        // Point divided by sw: with sw 5000 Hz, point 100 gives 100 / 5000 = 0.02 s.
        return transformToPt(iDim, ppm) / theFile.getSw(dim[iDim]);
    }
}
