/*
 * Tracks one peak across the lists of a titration series by comparing weighted shift positions.
 * The constructor resolves the named lists in order and checks that each has a ligand and binder
 * concentration. position and distance give a weighted Euclidean metric over the dimensions shared
 * by the weights and the first list, and tolUnit turns the first list's identification tolerances
 * into the length unit for every search. filterLists can run first to delete isolated peaks, which
 * scan then skips as invalid. scan fits straight-line paths spaced by the bound fraction over a
 * grid of Kd values and returns the peaks of the best fit.
 */
package com.eltalix.datachord.datasets.peaks;

import java.util.ArrayList;

/**
 * Follows one peak through the peak lists of a titration. List i was measured at ligand
 * concentration conc[i] and binder (protein) concentration binderConc[i]. Distances are taken
 * in the first dimensions with each shift difference multiplied by that dimension's weight.
 * Under fast exchange with 1:1 binding a peak moves on a straight line, and its offset from the
 * free position is proportional to the bound fraction
 * f = ((P+L+Kd) - sqrt((P+L+Kd)^2 - 4PL)) / (2P)  (f = L/(L+Kd) when P is 0).
 */
public class PeakPath {
    /**
     * Order matters: list i pairs with conc[i] and binderConc[i], and list 0 is the reference for
     * the start peak and the tolerance unit.
     */
    final ArrayList<PeakList> peakLists = new ArrayList<PeakList>();
    final double[] conc;
    final double[] binderConc;
    final double[] weights;

    public PeakPath(ArrayList<String> listNames, double[] conc, double[] binderConc, double[] weights) {
        for (String listName : listNames) {
            PeakList peakList = PeakList.get(listName);
            if (peakList == null) {
                throw new IllegalArgumentException("Couldn't find peakList " + listName);
            }
            peakLists.add(peakList);
        }
        // The arrays may be longer than the number of lists, and the extra entries are ignored;
        // they are kept by reference, not copied.
        if ((conc.length < peakLists.size()) || (binderConc.length < peakLists.size())) {
            throw new IllegalArgumentException("Need a concentration and binder concentration per list");
        }
        this.conc = conc;
        this.binderConc = binderConc;
        this.weights = weights;
    }

    int nDim() {
        // When weights has fewer entries than the first list has dimensions, only the first
        // weights.length dimensions are compared.
        return Math.min(weights.length, peakLists.get(0).nDim);
    }

    double[] position(Peak peak) {
        double[] pos = new double[nDim()];
        for (int i = 0; i < pos.length; i++) {
            // Example: shifts 8.0 and 120.0 with weights 1 and 0.1 give the position (8.0, 12.0).
            pos[i] = peak.peakDim[i].getChemShiftValue() * weights[i];
        }
        return pos;
    }

    static double distance(double[] a, double[] b) {
        double sum = 0.0;
        // Iterates over a's length, so b must have at least as many entries; positions built here
        // always have nDim() entries.
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }

    /** The weighted length of the first list's idTols, the unit of the search tolerances. */
    double tolUnit() {
        double sum = 0.0;
        for (int i = 0; i < nDim(); i++) {
            // Example: idTols 0.04 and 0.4 with weights 1 and 0.1 give sqrt(0.0016 + 0.0016),
            // about 0.057.
            double tol = peakLists.get(0).getSpectralDim(i).getIdTol() * weights[i];
            sum += tol * tol;
        }
        return Math.sqrt(sum);
    }

    static double fraction(double ligand, double protein, double kd) {
        if (protein <= 0.0) {
            return ligand / (ligand + kd);
        }
        // Example: P = 1, L = 1, Kd = 1 gives b = 3 and f = (3 - sqrt(5)) / 2, about 0.382; the
        // max(0, ...) keeps a rounding-negative discriminant out of sqrt.
        double b = protein + ligand + kd;
        return (b - Math.sqrt(Math.max(0.0, b * b - 4.0 * protein * ligand))) / (2.0 * protein);
    }

    /**
     * Marks deleted (status -1) the live peaks that have no live peak within one tolerance unit
     * in a neighbouring list of the series: a titration peak moves little from one point to the
     * next, so such peaks are taken for noise.
     */
    public void filterLists() {
        double tol = tolUnit();
        ArrayList<Peak> noNeighbour = new ArrayList<Peak>();
        for (int i = 0; i < peakLists.size(); i++) {
            for (Peak peak : peakLists.get(i).peaks) {
                if (!peak.isValid()) {
                    continue;
                }
                boolean found = false;
                // j takes only i - 1 and then i + 1; out-of-range values are skipped, so the first
                // and last lists are checked against one neighbour, and a series of one list
                // deletes every live peak.
                for (int j = i - 1; !found && (j <= i + 1); j += 2) {
                    if ((j < 0) || (j >= peakLists.size())) {
                        continue;
                    }
                    for (Peak other : peakLists.get(j).peaks) {
                        if (other.isValid() && (distance(position(peak), position(other)) <= tol)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    noNeighbour.add(peak);
                }
            }
        }
        // Deletion waits until every list is scanned, so every neighbour test sees the statuses as
        // they were before this call.
        for (Peak peak : noNeighbour) {
            peak.setStatus(-1);
        }
    }

    /**
     * Finds the path of startPeak (in the first list) through the lists. Each live peak of list
     * midListIndex within radius of the start (or the peak lastPeak when given) fixes a direction;
     * for Kd on a logarithmic grid the position expected in each list is start + direction *
     * f(list)/f(mid), and the nearest live peak within tolMul tolerance units is taken. The path
     * with the smallest sum of squared misses (a missing peak costs the full tolerance) is
     * returned, starting with startPeak.
     */
    public ArrayList<Peak> scan(String startPeak, double radius, double tolMul, int midListIndex, String lastPeak) {
        Peak start = PeakList.getAPeak(startPeak);
        if (start == null) {
            throw new IllegalArgumentException("Couldn't find peak " + startPeak);
        }
        if ((midListIndex < 1) || (midListIndex >= peakLists.size())) {
            throw new IllegalArgumentException("Invalid middle list index " + midListIndex);
        }
        double[] p0 = position(start);
        ArrayList<Peak> candidates = new ArrayList<Peak>();
        // A null or empty lastPeak, or a name that finds no peak, falls back to collecting
        // candidates from list midListIndex.
        Peak last = ((lastPeak == null) || lastPeak.equals("")) ? null : PeakList.getAPeak(lastPeak);
        if (last != null) {
            candidates.add(last);
        } else {
            for (Peak peak : peakLists.get(midListIndex).peaks) {
                if (peak.isValid() && (distance(p0, position(peak)) <= radius)) {
                    candidates.add(peak);
                }
            }
        }
        // With lastPeak, the reference concentrations come from the list that peak belongs to
        // rather than from midListIndex.
        int midIndex = last != null ? peakLists.indexOf(last.peakList) : midListIndex;
        double tol = tolMul * tolUnit();
        double bestScore = Double.MAX_VALUE;
        ArrayList<Peak> best = new ArrayList<Peak>();
        for (Peak mid : candidates) {
            double[] pm = position(mid);
            // Kd runs from 10^-3 to about 10^3 in steps of 0.1 in the log, in the same units as
            // conc and binderConc.
            for (double logKd = -3.0; logKd <= 3.0; logKd += 0.1) {
                double kd = Math.pow(10.0, logKd);
                double fMid = fraction(conc[midIndex], binderConc[midIndex], kd);
                // fMid is 0 when the reference list has no ligand, and the direction then cannot
                // be scaled.
                if (fMid <= 0.0) {
                    continue;
                }
                double score = 0.0;
                ArrayList<Peak> path = new ArrayList<Peak>();
                path.add(start);
                for (int i = 1; i < peakLists.size(); i++) {
                    // Example: with fMid = 0.5 and f = 0.25 the expected position is halfway from
                    // the start to the reference peak; f = fMid gives the reference peak itself.
                    double scale = fraction(conc[i], binderConc[i], kd) / fMid;
                    double[] expect = new double[p0.length];
                    for (int d = 0; d < p0.length; d++) {
                        expect[d] = p0[d] + (pm[d] - p0[d]) * scale;
                    }
                    Peak nearest = null;
                    // Starting minDist at tol admits only peaks within tol, and when none
                    // qualifies tol squared is added as the miss cost; the list is then skipped,
                    // so the path can be shorter than the list count and its indices need not
                    // match list indices.
                    double minDist = tol;
                    for (Peak peak : peakLists.get(i).peaks) {
                        double dist = distance(expect, position(peak));
                        if (peak.isValid() && (dist <= minDist)) {
                            minDist = dist;
                            nearest = peak;
                        }
                    }
                    score += minDist * minDist;
                    if (nearest != null) {
                        path.add(nearest);
                    }
                }
                // The strict comparison keeps the first candidate and Kd on a tie; with no
                // candidates the result is an empty list without startPeak.
                if (score < bestScore) {
                    bestScore = score;
                    best = path;
                }
            }
        }
        return best;
    }
}
