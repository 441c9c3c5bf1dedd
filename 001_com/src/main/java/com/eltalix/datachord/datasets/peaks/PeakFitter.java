/*
 * Runs a peak fit in a fixed order. setup or setPeaks chooses the peaks; doJFit then calls fit,
 * which has readRegion sample the dataset, starts from startPars or guess, runs
 * Levenberg-Marquardt over the free parameters only, and records rms and maxDev. updatePeaks and
 * resultList turn the point-based parameters back into ppm. The shared state is a flat parameter
 * array in which each peak owns a block of 1 + 2*nDim slots: the amplitude first, then a center
 * and a width per dimension. With two dimensions a block has five slots and the second peak starts
 * at index 5. readRegion must run before guess, model or isFree, because it sets nDim, nPar,
 * dataDims, points and the center limits they read.
 */
package com.eltalix.datachord.datasets.peaks;

import com.eltalix.datachord.datasets.Dataset;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Fits peaks to a dataset region as a sum of Lorentzian lines: each peak is
 * A * prod_d 1/(1 + ((x_d - c_d)/(w_d/2))^2), with x, c and w in points. The fit mode (the
 * PeakListCmd FIT_ codes) picks the free parameters: 0 all, 1 widths and amplitudes, 2 amplitudes;
 * 3 and 4 fit nothing and report the maximum deviation or the RMS of the current peaks.
 * Peak dim i is mapped to the dataset dimension of its SpectralDim dataDim; the other dataset
 * dimensions stay at the given rows. With boundedCenters the centers stay within each peak's
 * bounds.
 */
public class PeakFitter {
    final Dataset dataset;
    final boolean boundedCenters;
    final int fitMode;
    final ArrayList<Peak> peaks = new ArrayList<Peak>();
    /**
     * Scales each peak's half-extent before it is turned into points, so 2.0 doubles the sampled
     * box.
     */
    double regionMul = 1.0;
    /**
     * When set, it must hold nPar values in the block layout; it replaces guess and is cloned, so
     * the fit never changes it.
     */
    double[] startPars = null;
    double rms = 0.0;
    double maxDev = 0.0;
    int nPar;
    int nDim;
    int[] dataDims;
    int[][] points;
    double[] values;
    /**
     * Indexed like the parameter array, but only the center slots are filled; readRegion writes
     * them and the validator reads them when boundedCenters is set.
     */
    double[] lower;
    double[] upper;

    public PeakFitter(Dataset dataset, boolean boundedCenters, int fitMode) {
        this.dataset = dataset;
        this.boundedCenters = boundedCenters;
        this.fitMode = fitMode;
    }

    /** Reads the peaks to fit from argv[start..]. */
    public void setup(Interp interp, TclObject[] argv, int start) throws TclException {
        peaks.clear();
        for (int i = start; i < argv.length; i++) {
            // Peaks enter the parameter array in argument order, which is also the order of the
            // result list.
            Peak peak = PeakList.getAPeak(interp, argv[i].toString(), null);
            if (peak == null) {
                throw new TclException(interp, "Couldn't find peak " + argv[i]);
            }
            peaks.add(peak);
        }
        if (peaks.isEmpty()) {
            throw new TclException(interp, "No peaks to fit");
        }
    }

    void setPeaks(List<Peak> newPeaks) {
        peaks.clear();
        peaks.addAll(newPeaks);
    }

    /** Fractional point of ppm in dataset dimension dDim. */
    double ppmToPt(int dDim, double ppm) {
        // Assumes a linear axis defined by points 0 and 1. Example: if point 0 is 10.00 ppm and
        // point 1 is 9.99 ppm, then 9.90 ppm maps to (9.90-10.00)/(-0.01) = 10.
        double p0 = dataset.pointToPPM(dDim, 0.0);
        return (ppm - p0) / (dataset.pointToPPM(dDim, 1.0) - p0);
    }

    double ppmPerPt(int dDim) {
        return Math.abs(dataset.pointToPPM(dDim, 1.0) - dataset.pointToPPM(dDim, 0.0));
    }

    /** Start parameters: per peak amplitude, then per dimension center and width (points). */
    double[] guess() {
        double[] pars = new double[nPar];
        int k = 0;
        for (Peak peak : peaks) {
            pars[k++] = peak.getIntensity();
            for (int i = 0; i < nDim; i++) {
                PeakDim pDim = peak.peakDim[i];
                pars[k++] = ppmToPt(dataDims[i], pDim.getChemShiftValue());
                // A width under half a point, such as a zero line width, is raised to 0.5 so the
                // first model evaluation never divides by zero.
                pars[k++] = Math.max(pDim.getLineWidthValue() / ppmPerPt(dataDims[i]), 0.5);
            }
        }
        return pars;
    }

    /** Collects the region points (bounds box of every peak, times regionMul) and their values. */
    void readRegion(int i1, int i2, int[] rows) throws PeakFitException {
        // Every peak is read with the first peak's dimension count and data-dimension mapping.
        nDim = peaks.get(0).peakList.nDim;
        nPar = peaks.size() * (1 + 2 * nDim);
        dataDims = new int[nDim];
        int[][] box = new int[nDim][2];
        lower = new double[nPar];
        upper = new double[nPar];
        for (int i = 0; i < nDim; i++) {
            dataDims[i] = peaks.get(0).peakList.getSpectralDim(i).getDataDim();
            if (dataDims[i] >= dataset.nDim) {
                throw new PeakFitException("Peak dimension " + (i + 1) + " is not in the dataset");
            }
            box[i][0] = Integer.MAX_VALUE;
            box[i][1] = Integer.MIN_VALUE;
        }
        int k = 0;
        for (Peak peak : peaks) {
            // Skips the amplitude slot; k then steps by 2 from center to center. With nDim 2 the
            // first peak writes limits at 1 and 3, and the second at 6 and 8.
            k++;
            for (int i = 0; i < nDim; i++) {
                PeakDim pDim = peak.peakDim[i];
                double ctr = ppmToPt(dataDims[i], pDim.getChemShiftValue());
                // Uses half the bounds when bounds are set, otherwise twice the line width.
                // Example: width 0.01 ppm at 0.002 ppm per point gives 0.02 ppm, which is 10
                // points; the result is never below 2 points.
                double half = pDim.getBoundsValue() > 0 ? pDim.getBoundsValue() / 2.0 : 2.0 * pDim.getLineWidthValue();
                half = Math.max(regionMul * half / ppmPerPt(dataDims[i]), 2.0);
                box[i][0] = Math.min(box[i][0], (int) Math.floor(ctr - half));
                box[i][1] = Math.max(box[i][1], (int) Math.ceil(ctr + half));
                lower[k] = ctr - half;
                upper[k] = ctr + half;
                k += 2;
            }
        }
        for (int i = 0; i < nDim; i++) {
            box[i][0] = Math.max(box[i][0], 0);
            box[i][1] = Math.min(box[i][1], dataset.getSize(dataDims[i]) - 1);
            // i1..i2 trims only the first peak dimension, and only when it maps to dataset
            // dimension 0; either order of i1 and i2 works.
            if ((i == 0) && (dataDims[0] == 0)) {
                box[0][0] = Math.max(box[0][0], Math.min(i1, i2));
                box[0][1] = Math.min(box[0][1], Math.max(i1, i2));
            }
            if (box[i][0] > box[i][1]) {
                throw new PeakFitException("Fit region is empty");
            }
        }
        ArrayList<int[]> pts = new ArrayList<int[]>();
        int[] cur = new int[nDim];
        // Walks the box like an odometer with dimension 0 fastest. Boxes 10..12 and 5..6 give 3*2
        // = 6 points, and the loop stops once every dimension has wrapped.
        for (int i = 0; i < nDim; i++) {
            cur[i] = box[i][0];
        }
        while (true) {
            pts.add(cur.clone());
            int i = 0;
            while ((i < nDim) && (++cur[i] > box[i][1])) {
                cur[i] = box[i][0];
                i++;
            }
            if (i == nDim) {
                break;
            }
        }
        points = pts.toArray(new int[0][]);
        values = new double[points.length];
        int[] pt = new int[dataset.nDim];
        int[] dim = new int[dataset.nDim];
        for (int j = 0; j < dataset.nDim; j++) {
            dim[j] = j;
        }
        try {
            for (int p = 0; p < points.length; p++) {
                for (int j = 0; j < dataset.nDim; j++) {
                    // Dataset dimensions that no peak uses take their value from rows, or 0 when
                    // rows is null or too short.
                    pt[j] = (rows != null) && (j < rows.length) ? rows[j] : 0;
                }
                for (int i = 0; i < nDim; i++) {
                    pt[dataDims[i]] = points[p][i];
                }
                values[p] = dataset.readPoint(pt, dim);
            }
        } catch (Exception e) {
            throw new PeakFitException("Can't read dataset: " + e.getMessage());
        }
    }

    double[] model(double[] pars) {
        double[] y = new double[points.length];
        for (int p = 0; p < points.length; p++) {
            double sum = 0.0;
            for (int k = 0; k < nPar; k += 1 + 2 * nDim) {
                double v = pars[k];
                for (int i = 0; i < nDim; i++) {
                    // Dividing by half the width makes the width a full width at half height: at c
                    // ± w/2, x is ±1 and the term is A/2.
                    double x = (points[p][i] - pars[k + 1 + 2 * i]) / (pars[k + 2 + 2 * i] / 2.0);
                    v /= 1.0 + x * x;
                }
                sum += v;
            }
            y[p] = sum;
        }
        return y;
    }

    /** Whether parameter index k is free in the current fit mode. */
    boolean isFree(int k) {
        // Gives the slot within the peak's block: 0 is the amplitude, odd is a center, and even
        // above 0 is a width. For nDim 2, index 7 is local 2, the first width of the second peak.
        int local = k % (1 + 2 * nDim);
        if (fitMode == PeakListCmd.FIT_ALL) {
            return true;
        } else if (fitMode == PeakListCmd.FIT_LW_AMPLITUDES) {
            return (local == 0) || (local % 2 == 0);
        } else if (fitMode == PeakListCmd.FIT_AMPLITUDES) {
            return local == 0;
        }
        // The RMS and maximum-deviation modes free nothing, so fit only measures the start
        // parameters.
        return false;
    }

    /**
     * Reads the region, fits (unless the mode only measures), stores rms and maxDev of the
     * residual and returns the parameters.
     */
    double[] fit(int i1, int i2, int[] rows) throws PeakFitException {
        readRegion(i1, i2, rows);
        final double[] start = startPars != null ? startPars.clone() : guess();
        final int[] free = java.util.stream.IntStream.range(0, nPar).filter(this::isFree).toArray();
        double[] pars = start.clone();
        // The optimizer runs only with more data points than free parameters; otherwise the start
        // values are measured as they are.
        if ((free.length > 0) && (points.length > free.length)) {
            double[] init = new double[free.length];
            for (int j = 0; j < free.length; j++) {
                init[j] = start[free[j]];
            }
            LeastSquaresBuilder builder = new LeastSquaresBuilder().start(init).target(values)
                    .maxEvaluations(10000).maxIterations(1000)
                    .model(point -> {
                        double[] p = expand(start, free, point.toArray());
                        double[] y = model(p);
                        double[][] jac = new double[y.length][free.length];
                        for (int j = 0; j < free.length; j++) {
                            // A forward-difference Jacobian with a relative step, with 1 as the
                            // minimum scale so a parameter near zero still gets a nonzero step.
                            double h = 1.0e-6 * Math.max(Math.abs(p[free[j]]), 1.0);
                            double save = p[free[j]];
                            p[free[j]] = save + h;
                            double[] y2 = model(p);
                            p[free[j]] = save;
                            for (int q = 0; q < y.length; q++) {
                                jac[q][j] = (y2[q] - y[q]) / h;
                            }
                        }
                        return new Pair<RealVector, org.apache.commons.math3.linear.RealMatrix>(
                                new ArrayRealVector(y), new Array2DRowRealMatrix(jac, false));
                    })
                    .parameterValidator(v -> {
                        for (int j = 0; j < free.length; j++) {
                            int local = free[j] % (1 + 2 * nDim);
                            if ((local > 0) && (local % 2 == 0)) {
                                // Widths are forced positive and to at least 0.1 points, which
                                // keeps the model's divisor away from zero during the search.
                                v.setEntry(j, Math.max(Math.abs(v.getEntry(j)), 0.1));
                            } else if (local % 2 == 1) {
                                // Without boundedCenters the ±1e6 limits are loose and stop only
                                // runaway centers; amplitudes are never limited.
                                double lo = boundedCenters ? lower[free[j]] : -1.0e6;
                                double hi = boundedCenters ? upper[free[j]] : 1.0e6;
                                v.setEntry(j, Math.min(Math.max(v.getEntry(j), lo), hi));
                            }
                        }
                        return v;
                    });
            try {
                LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(builder.build());
                // Parameters that are not free keep their start values through expand.
                pars = expand(start, free, optimum.getPoint().toArray());
            } catch (RuntimeException rE) {
                throw new PeakFitException("Fit failed: " + rE.getMessage());
            }
        }
        double[] y = model(pars);
        double sum = 0.0;
        maxDev = 0.0;
        for (int p = 0; p < y.length; p++) {
            double d = values[p] - y[p];
            sum += d * d;
            maxDev = Math.max(maxDev, Math.abs(d));
        }
        // Both statistics cover every sampled point of the box, so a larger regionMul adds more
        // baseline points.
        rms = Math.sqrt(sum / y.length);
        return pars;
    }

    static double[] expand(double[] start, int[] free, double[] sub) {
        double[] p = start.clone();
        for (int j = 0; j < free.length; j++) {
            p[free[j]] = sub[j];
        }
        return p;
    }

    /** Row numbers for the dataset dimensions that no peak dim uses, filled in order from planes. */
    int[] planeRows(int[] planes) {
        // Slots for dimensions that a peak uses are left at 0, and readRegion overwrites them.
        // Example: with three dataset dimensions and peaks on 0 and 2, rows[1] = planes[0].
        int[] rows = new int[dataset.nDim];
        boolean[] used = new boolean[dataset.nDim];
        for (int i = 0; i < peaks.get(0).peakList.nDim; i++) {
            int d = peaks.get(0).peakList.getSpectralDim(i).getDataDim();
            if (d < used.length) {
                used[d] = true;
            }
        }
        for (int d = 0, j = 0; d < dataset.nDim; d++) {
            if (!used[d] && (planes != null) && (j < planes.length)) {
                rows[d] = planes[j++];
            }
        }
        return rows;
    }

    /** Copies fitted parameters into the peaks: intensity, volume, shift and width. */
    void updatePeaks(double[] pars) {
        int k = 0;
        for (Peak peak : peaks) {
            double amp = pars[k++];
            double volume = amp;
            for (int i = 0; i < nDim; i++) {
                PeakDim pDim = peak.peakDim[i];
                double ctr = pars[k++];
                double width = pars[k++];
                // Multiplies the amplitude by pi*w/2 per dimension, the area under this Lorentzian
                // shape. Widths are in points, so the volume is in point units.
                volume *= Math.PI * width / 2.0;
                pDim.setChemShiftValue(dataset.pointToPPM(dataDims[i], ctr));
                // Widths are converted with the axis spacing alone, so their sign does not depend
                // on the axis direction.
                pDim.setLineWidthValue((width * ppmPerPt(dataDims[i])));
            }
            peak.setIntensity(amp);
            peak.setVolume1(volume);
        }
    }

    /** The fitted values as a Tcl list per peak: name intensity then ppm and width per dim. */
    TclObject resultList(Interp interp, double[] pars) throws TclException {
        TclObject list = TclList.newInstance();
        int k = 0;
        for (Peak peak : peaks) {
            TclObject pList = TclList.newInstance();
            TclList.append(interp, pList, TclString.newInstance(peak.getName()));
            TclList.append(interp, pList, TclDouble.newInstance(pars[k++]));
            for (int i = 0; i < nDim; i++) {
                TclList.append(interp, pList, TclDouble.newInstance(dataset.pointToPPM(dataDims[i], pars[k++])));
                TclList.append(interp, pList, TclDouble.newInstance(pars[k++] * ppmPerPt(dataDims[i])));
            }
            TclList.append(interp, list, pList);
        }
        return list;
    }

    /**
     * Fits the peaks together within points i1..i2 of dimension 0 at the given rows. The result is
     * the per-peak list (see resultList), or the RMS / maximum deviation in those modes.
     */
    public void doJFit(Interp interp, int i1, int i2, int[] rows, boolean updatePeaks) throws TclException {
        try {
            double[] pars = fit(i1, i2, rows);
            // The RMS and maximum-deviation modes return a single number and never write to the
            // peaks, whatever updatePeaks says.
            if (fitMode == PeakListCmd.FIT_RMS) {
                interp.setResult(rms);
            } else if (fitMode == PeakListCmd.FIT_MAX_DEV) {
                interp.setResult(maxDev);
            } else {
                if (updatePeaks) {
                    updatePeaks(pars);
                }
                interp.setResult(resultList(interp, pars));
            }
        } catch (PeakFitException pfE) {
            // Region, dataset and optimizer failures all reach the interpreter as an ordinary Tcl
            // error.
            throw new TclException(interp, pfE.getMessage());
        }
    }
}
