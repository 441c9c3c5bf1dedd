/*
 * Static helpers that read the active linked graph, when it is a SpectrumShape, and pull peak
 * information from its specPar: the first peak list or all of them, the peak dimensions for the
 * first list, and a limits array with one row per dimension. getCurrentDims and getCurrentLimits
 * both call getActivePeakList, so the first PeakDisplayParameters entry decides which peak list
 * they use. Each call asks LinkedGraphs.getActiveGraph again, so results follow whichever graph is
 * active at that moment.
 */
package com.eltalix.datachord.cvspectra;

import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;

import java.util.ArrayList;
import java.util.Iterator;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class SpectrumTools {
	/**
	 * Returns the peak list of the first PeakDisplayParameters entry of the active SpectrumShape.
	 * It returns null when the active graph is not a SpectrumShape or has no entries, and it
	 * ignores later entries.
	 */
	public static PeakList getActivePeakList() {
		PeakList peakList = null;

		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		SpectrumShape spectrum = null;
		if (linkedGraph instanceof SpectrumShape) {
			spectrum = (SpectrumShape) linkedGraph;
		}
		if (spectrum != null) {
			Iterator iterator = spectrum.specPar.getPeakDisplayParameters()
					.iterator();
			if (iterator.hasNext()) {
				PeakDisplayParameters pdPar = (PeakDisplayParameters) iterator.next();
				peakList = pdPar.getPeakList();
			}
		}
		return peakList;
	}

	/**
	 * Collects the peak list of each PeakDisplayParameters entry in order. The result is empty,
	 * not null, when the active graph is not a SpectrumShape, and whatever getPeakList returns,
	 * null included, is added.
	 */
	public static ArrayList getActivePeakLists() {
		ArrayList peakLists = new ArrayList();
		PeakList peakList = null;

		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		SpectrumShape spectrum = null;
		if (linkedGraph instanceof SpectrumShape) {
			spectrum = (SpectrumShape) linkedGraph;
		}
		if (spectrum != null) {
			for (PeakDisplayParameters pdPar : spectrum.specPar.getPeakDisplayParameters()) {
				peakList = pdPar.getPeakList();
				peakLists.add(peakList);
			}
		}
		return peakLists;
	}

	/**
	 * Returns null unless the active graph is a SpectrumShape with a first peak list; otherwise
	 * the mapping comes from specPar.getPeakDim for that list.
	 */
	public static int[] getCurrentDims() {
		int[] dim = null;
		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		SpectrumShape spectrum = null;
		if (linkedGraph instanceof SpectrumShape) {
			spectrum = (SpectrumShape) linkedGraph;
		}
		if (spectrum != null) {
			PeakList peakList = SpectrumTools.getActivePeakList();
			if (peakList != null) {
				dim = spectrum.specPar.getPeakDim(peakList);
			}
		}
		return dim;
	}

	/**
	 * Builds one row per dimension, where [0] and [1] are the current user coordinates and [2] and
	 * [3] the maximum limits. Any active graph that is not a SpectrumShape raises a TclException
	 * on the given interpreter.
	 */
	public static double[][] getCurrentLimits(Interp interp, Boolean boxMode)
			throws TclException {
		double[][] limits = null;
		LinkedGraph linkedGraph = LinkedGraphs.getActiveGraph();
		SpectrumShape spectrum = null;
		if (linkedGraph instanceof SpectrumShape) {
			spectrum = (SpectrumShape) linkedGraph;
		} else {
			throw new TclException(interp, "SpectrumTools SpecShape not supported");
		}
		if (spectrum != null) {
			PeakList peakList = SpectrumTools.getActivePeakList();
			int nDim = spectrum.specPar.ndim(null);
			limits = new double[nDim][4];

			for (int i = 0; i < limits.length; i++) {
				limits[i][0] = spectrum.specPar.getUserCoord(i, 0);
				limits[i][1] = spectrum.specPar.getUserCoord(i, 1);

				double[] maxLims = spectrum.specPar.getMaxLimits(i);
				limits[i][2] = maxLims[0];
				limits[i][3] = maxLims[1];

			}
			int[] dim = spectrum.specPar.getPeakDim(peakList);
			// The array goes to getPeakPlanes before rows 0 and 1 are overwritten from the
			// crosshair, so that call sees the view coordinates.
			spectrum.getPeakPlanes(limits, dim, 0);

			double delta = Math
					.abs(spectrum.specPar.getUserCoord(0, 0) - spectrum.specPar.getUserCoord(0, 1));
			// In box mode, dimension 0 becomes a window of a tenth of the visible width on each
			// side of crosshair 0; a view from 8.0 to 9.0 with the crosshair at 8.5 gives 8.4 to
			// 8.6. Otherwise the two crosshairs give the bounds. boxMode is unboxed here, so it
			// must not be null.
			if (boxMode) {
				limits[0][0] = spectrum.graph.getCrossHairPos(0, 0) - delta
						/ 10.0;
				limits[0][1] = spectrum.graph.getCrossHairPos(0, 0) + delta
						/ 10.0;
			} else {
				limits[0][0] = spectrum.graph.getCrossHairPos(0, 0);
				limits[0][1] = spectrum.graph.getCrossHairPos(1, 0);
			}

			// Dimension 1 is overwritten only when there are at least two dimensions, and in box
			// mode it uses its own visible width.
			if (nDim > 1) {
				if (boxMode) {
					delta = Math
							.abs(spectrum.specPar.getUserCoord(1, 0) - spectrum.specPar.getUserCoord(1, 1));
					limits[1][0] = spectrum.graph.getCrossHairPos(0, 1) - delta
							/ 10.0;
					limits[1][1] = spectrum.graph.getCrossHairPos(0, 1) + delta
							/ 10.0;
				} else {
					limits[1][0] = spectrum.graph.getCrossHairPos(0, 1);
					limits[1][1] = spectrum.graph.getCrossHairPos(1, 1);
				}
			}
		}
		return limits;
	}

}
