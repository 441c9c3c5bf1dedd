/*
 * Subclasses keep the view set by setBounds in pt and ptd. getMatrixRegion then describes that
 * view chunk by chunk, with iChunk rising from 0 until it returns 1, and Matrix2 reads the values
 * of each chunk described.
 */
package com.eltalix.datachord.datasets;

import java.io.IOException;

/**
 * A source of data for display. pt and ptd hold, per spectrum dimension, the first and last
 * point of the current view (whole and fractional).
 */
public abstract class DataGenerator {
    /**
     * Empty until a view is set, then indexed as [spectrum dimension][0 for first, 1 for last].
     */
    public int[][] pt = new int[0][];
    /**
     * The fractional twin of pt, so a view edge that falls between points keeps its exact
     * position.
     */
    public double[][] ptd = new double[0][];

    /** Sets the view from user units (ppm) per spectrum dimension. */
    public abstract DataCoordTransformer setBounds(double[][] userView);

    /** A copy of the point bounds of the view. */
    public abstract int[][] bounds(int iChunk);

    /**
     * Describes chunk iChunk of the view: its point bounds in apt, the offset of its first point
     * from the fractional view start in offset, its label in chunkLabel. Returns 0 while there is
     * such a chunk, 1 past the last.
     */
    public abstract int getMatrixRegion(int iChunk, int mode, int[][] apt, double[] offset, StringBuffer chunkLabel);

    /** The values of a chunk as [row (second dimension)][column (first dimension)]. */
    public abstract float[][] Matrix2(int iChunk, String chunkLabel, int[][] apt) throws IOException;
}
