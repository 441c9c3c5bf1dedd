/*
 * Finds the active linked graph and, when it is a Spectrum, reads peak lists, peak dimensions and
 * axis limits from it; when it is a SpectrumShape, each method hands the whole request to the
 * cvspectra SpectrumTools method of the same name. getCurrentDims and getCurrentLimits build on
 * getActivePeakList, so the peak list they use is the one from the first PeakDisplayParameters
 * entry in the spectrum's spectrumObjects.
 */
package com.eltalix.datachord.spectra;

import com.eltalix.datachord.cvspectra.SpectrumShape;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.graphing.LinkedGraph;
import com.eltalix.datachord.graphing.LinkedGraphs;

import java.util.ArrayList;
import java.util.Iterator;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 *<p>Helpers for querying the peak lists, dimensions and limits of the active spectrum graph.</p>
 */
public class SpectrumTools {

    /**
     * Returns the peak list of the first PeakDisplayParameters in spectrumObjects, stopping there
     * so later entries are never examined. It returns null when the active graph is neither kind
     * of spectrum or holds no such entry.
     */
    public static PeakList getActivePeakList() {
        PeakList peakList = null;
        LinkedGraph obj = LinkedGraphs.getActiveGraph();
        Spectrum spectrum = null;
        if (obj instanceof Spectrum) {
            spectrum = (Spectrum) obj;
        } else if (obj instanceof SpectrumShape) {
            return com.eltalix.datachord.cvspectra.SpectrumTools.getActivePeakList();
        }
        if (spectrum != null) {
            Iterator iterator = spectrum.spectrumObjects.iterator();
            Object object;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                object = iterator.next();
                if (object instanceof PeakDisplayParameters) {
                    peakList = ((PeakDisplayParameters) object).getPeakList();
                    break;
                }
            }

        }
        return peakList;
    }

    /**
     * Collects the peak list of every PeakDisplayParameters entry in order, so index 0 matches
     * getActivePeakList. The list is empty rather than null when the active graph is neither kind
     * of spectrum or has no such entries.
     */
    public static ArrayList getActivePeakLists() {
        ArrayList peakLists = new ArrayList();
        PeakList peakList = null;
        LinkedGraph obj = LinkedGraphs.getActiveGraph();
        Spectrum spectrum = null;
        if (obj instanceof Spectrum) {
            spectrum = (Spectrum) obj;
        } else if (obj instanceof SpectrumShape) {
            return com.eltalix.datachord.cvspectra.SpectrumTools.getActivePeakLists();
        }
        if (spectrum != null) {
            for (Object object : spectrum.spectrumObjects) {
                if (object instanceof PeakDisplayParameters) {
                    peakList = ((PeakDisplayParameters) object).getPeakList();
                    peakLists.add(peakList);
                }
            }
        }
        return peakLists;
    }

    /**
     * Returns the spectrum's dimension mapping for the active peak list, or null when there is no
     * Spectrum or no peak list.
     */
    public static int[] getCurrentDims() {
        int[] dim = null;
        LinkedGraph obj = LinkedGraphs.getActiveGraph();
        Spectrum spectrum = null;
        if (obj instanceof Spectrum) {
            spectrum = (Spectrum) obj;

        } else if (obj instanceof SpectrumShape) {
            return (com.eltalix.datachord.cvspectra.SpectrumTools.getCurrentDims());

        }
        if (spectrum != null) {
            PeakList peakList = getActivePeakList();
            if (peakList != null) {
                dim = spectrum.getPeakDim(peakList);
            }
        }
        return dim;
    }

    /**
     * Builds one row per spectrum dimension with four columns: the two current user coordinates of
     * that axis in columns 0 and 1, and the two values from getMaxLimits in columns 2 and 3. Any
     * active graph that is not a Spectrum or SpectrumShape, including no active graph at all,
     * raises a TclException here, where the other methods return null or an empty list.
     */
    public static double[][] getCurrentLimits(Interp interp, Boolean boxMode)
            throws TclException {
        double[][] limits = (double[][]) null;
        LinkedGraph obj = LinkedGraphs.getActiveGraph();
        Spectrum spectrum = null;
        if (obj instanceof Spectrum) {
            spectrum = (Spectrum) obj;
        } else if (obj instanceof SpectrumShape) {
            return (com.eltalix.datachord.cvspectra.SpectrumTools.getCurrentLimits(interp, boxMode));
        } else {
            throw new TclException(interp, "SpectrumTools SpecShape not supported");
        }

        if (spectrum != null) {
            PeakList peakList = getActivePeakList();
            int nDim = spectrum.ndim(null);
            limits = new double[nDim][4];

            for (int i = 0; i < limits.length; i++) {
                limits[i][0] = spectrum.getUserCoord(i, 0);
                limits[i][1] = spectrum.getUserCoord(i, 1);
                double[] maxLims = spectrum.getMaxLimits(i);
                limits[i][2] = maxLims[0];
                limits[i][3] = maxLims[1];
            }
            int[] dim = spectrum.getPeakDim(peakList);
            // getPeakPlanes is given the filled rows and the peak dimension mapping, starting at
            // index 0; rows 0 and 1 are overwritten from the crosshair just after, so only rows
            // from 2 up keep what this step leaves.
            spectrum.getPeakPlanes(limits, dim, 0);
            // In box mode row 0 becomes a narrow window a fifth of the visible span wide, centred
            // on the first crosshair: with axis 0 showing 10 to 0, delta is 10, and a crosshair at
            // 4 gives 3 to 5. Otherwise the row spans from the first crosshair to the second.
            double delta = Math.abs(spectrum.getUserCoord(0, 0) - spectrum.getUserCoord(0, 1));
            if (boxMode) {
                limits[0][0] = spectrum.graph.getCrossHairPos(0, 0) - delta / 10.0;
                limits[0][1] = spectrum.graph.getCrossHairPos(0, 0) + delta / 10.0;
            } else {
                limits[0][0] = spectrum.graph.getCrossHairPos(0, 0);
                limits[0][1] = spectrum.graph.getCrossHairPos(1, 0);
            }
            // Row 1 exists only for two or more dimensions; its box half-width comes from axis 1's
            // own span, recomputed into delta.
            if (nDim > 1) {
                if (boxMode) {
                    delta = Math.abs(spectrum.getUserCoord(1, 0) - spectrum.getUserCoord(1, 1));
                    limits[1][0] = spectrum.graph.getCrossHairPos(0, 1) - delta / 10.0;
                    limits[1][1] = spectrum.graph.getCrossHairPos(0, 1) + delta / 10.0;
                } else {
                    limits[1][0] = spectrum.graph.getCrossHairPos(0, 1);
                    limits[1][1] = spectrum.graph.getCrossHairPos(1, 1);
                }
            }
        }
        return limits;
    }
}
