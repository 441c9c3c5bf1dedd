/*
 * Holds one spectrum's slice settings: which slices to draw, their positions, phases and phase
 * axis, offsets, scale and colour, plus a static xOrMode flag shared by all instances.
 */
package com.eltalix.datachord.cvspectra;

import java.awt.Color;

public class SpectrumSliceParameters {

    public boolean[] drawSlice;
    public double[] slicePos = { 0.0d };
    public double[] slicePhase = { 0.0d, 0.0d };
    public int phaseAxis = -1;
    public double[] sliceOffset;
    public double[] scale = { 10.0d };
    public Color color = Color.BLUE;
    public static boolean xOrMode = true;

    /**
     * drawSlice, slicePhase and sliceOffset are cloned only when the source drawSlice is non-null,
     * and sliceOffset must then be non-null too. The scale and slicePos arrays are shared with the
     * source.
     */
    public static SpectrumSliceParameters newInstance(SpectrumSliceParameters slicePar) {
        SpectrumSliceParameters newSlice = new SpectrumSliceParameters();
        if (slicePar.drawSlice != null) {
            newSlice.drawSlice = slicePar.drawSlice.clone();
            newSlice.slicePhase = slicePar.slicePhase.clone();
            newSlice.sliceOffset = slicePar.sliceOffset.clone();
        }
        newSlice.scale = slicePar.scale;
        newSlice.color = slicePar.color;
        newSlice.slicePos = slicePar.slicePos;
        newSlice.phaseAxis = slicePar.phaseAxis;
        return newSlice;
    }
}
