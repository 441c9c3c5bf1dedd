/*
 * Holds the axis, tick, grid and axis-style settings for a graph, with the two-element arrays
 * holding one entry per axis. newInstance copies every field, giving the copy its own arrays so
 * that changing one instance's flags or tick spacing leaves the other untouched. Only the Color
 * reference is shared.
 */
package com.eltalix.datachord.cvspectra;

import java.awt.Color;

public
class SpectrumGraphParameters {
    //graph-related parameters
    //  drawAxis[][] = d{LEFT,RIGHT,BOTTOM,TOP}
    public boolean[][] drawAxis = {{true,false},{true,false}};
    public boolean[][] drawAxisLine = {{true,true},{true,true}};
    public double[] ticDelta = {0.0,0.0};
    public boolean gridOn = false;
    public double axisWidth = 1.0;
    public Color axisColor = Color.BLACK;

    static public
    SpectrumGraphParameters newInstance(SpectrumGraphParameters graphPar) {
	final SpectrumGraphParameters newGraph = 
	    new SpectrumGraphParameters();
	newGraph.drawAxis = cloneRows(graphPar.drawAxis);
	newGraph.drawAxisLine = cloneRows(graphPar.drawAxisLine);
	// A single clone is enough here because the elements are primitives; a null ticDelta in the
	// source throws NullPointerException.
	newGraph.ticDelta = graphPar.ticDelta.clone();
	newGraph.gridOn = graphPar.gridOn;
	newGraph.axisWidth = graphPar.axisWidth;
	newGraph.axisColor = graphPar.axisColor;
	return newGraph;
    }

    // copies the inner rows too, so the copy does not share them with the source
    static private
    boolean[][] cloneRows(boolean[][] source) {
	// clone on a two-dimensional array copies only the outer array, so the rows are still shared
	// until the loop below replaces each one.
	final boolean[][] copy = source.clone();
	for (int i = 0; i < copy.length; i++) {
	    // Null rows stay null in the copy, so a partly filled table does not throw.
	    if (copy[i] != null) {
		copy[i] = copy[i].clone();
	    }
	}
	return copy;
    }
}
