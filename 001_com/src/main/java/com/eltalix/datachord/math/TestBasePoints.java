/*
 * Collects, for each signal region of complex vectors, averaged values on both sides of the
 * region's largest point, then fits phases so each pair matches in its real part. addVector turns
 * each gap between consecutive baseline runs into one region. fit0 solves ph0 in closed form for a
 * fixed ph1, and autoPhase searches ph1 by fit0's misfit. Named accumulators let regions from
 * several vectors gather before fitting.
 */
package com.eltalix.datachord.math;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Autophasing by flat baseline: each signal region (between two baseline runs found with windows of
 * winSize points and a signal/noise ratio) gives the mean values at its two ends. The
 * phase that makes the real parts at the two ends of every region equal (a pure absorption line
 * returns to the same baseline on both sides) is fitted, ph0 alone or ph0 with ph1 (penalized by
 * p1PenaltyWeight). Phases follow VecMat.phase: point i turns by ph0 + ph1 * i / size degrees.
 * Regions can be collected over several vectors under one name (multiVec).
 */
public class TestBasePoints {

    /**
     * Only the named constructor adds entries; a later accumulator with the same name replaces the
     * earlier one.
     */
    static Map<String, TestBasePoints> tbMap = new ConcurrentHashMap<String, TestBasePoints>();

    /**
     * Passed to findBase, and also sets the averaging width at each end to max(1, winSize / 4)
     * points.
     */
    int winSize;
    double p1PenaltyWeight = 1.0;
    /** Per region: left end, right end, region sum, and their positions as fractions of the size. */
    ArrayList<Complex[]> ends = new ArrayList<Complex[]>();
    ArrayList<double[]> positions = new ArrayList<double[]>();

    public TestBasePoints(Interp interp, VecMat vecMat, int winSize, double ratio) throws TclException {
        this.winSize = winSize;
        addVector(interp, vecMat, false, ratio);
    }

    /** An empty accumulator registered under vecName. */
    public TestBasePoints(Interp interp, int winSize, String vecName) {
        this.winSize = winSize;
        tbMap.put(vecName, this);
    }

    public static TestBasePoints get(String name) {
        return tbMap.get(name);
    }

    public static void remove(String name) {
        tbMap.remove(name);
    }

    public void setP1PenaltyWeight(double weight) {
        p1PenaltyWeight = weight;
    }

    public int getRegionCount() {
        return ends.size();
    }

    /** Adds the regions of vecMat; in maxMode only the region holding its largest point. */
    public void addVector(Interp interp, VecMat vecMat, boolean maxMode, double ratio) throws TclException {
        if (!vecMat.complex) {
            throw new TclException(interp, "vector " + vecMat.name + " not complex");
        }
        // Consecutive runs l and r bound one region, points l[1]+1 through r[0]-1; with fewer than
        // two runs nothing is added.
        ArrayList<int[]> base = VecMat.runs(vecMat.findBase(winSize, ratio), true);
        int n = vecMat.size;
        double best = -1;
        Complex[] bestEnds = null;
        double[] bestPos = null;
        for (int k = 1; k < base.size(); k++) {
            int[] l = base.get(k - 1), r = base.get(k);
            Complex sum = Complex.ZERO;
            double mx = 0;
            // If the region is empty or every point has magnitude zero, the largest point stays at
            // l[1]+1.
            int pk = l[1] + 1;
            for (int i = l[1] + 1; i < r[0]; i++) {
                sum = sum.add(vecMat.cvec[i]);
                if (vecMat.cvec[i].abs() > mx) {
                    mx = vecMat.cvec[i].abs();
                    pk = i;
                }
            }
            // ends taken at equal distances from the region's largest point, so a line's
            // absorption tails match and only a dispersive (misphased) part differs
            int d = Math.min(pk - l[1], r[0] - pk), m = Math.max(1, winSize / 4);
            // Clamped so the averaging windows never index outside 0..size-1.
            int la = Math.max(0, pk - d - m + 1), rb = Math.min(n - 1, pk + d + m - 1);
            Complex[] e = {mean(vecMat, la, pk - d), mean(vecMat, pk + d, rb), sum};
            // Fractions of the size, so ph1 times a position is the turn in degrees at that point;
            // the third entry is the middle of the gap.
            double[] p = {(la + pk - d) / 2.0 / n, (pk + d + rb) / 2.0 / n, (l[1] + r[0]) / 2.0 / n};
            // In maxMode best starts at -1, so the first region is always taken, and a later one
            // replaces it only with a strictly larger peak.
            if (!maxMode) {
                ends.add(e);
                positions.add(p);
            } else if (mx > best) {
                best = mx;
                bestEnds = e;
                bestPos = p;
            }
        }
        if (bestEnds != null) {
            ends.add(bestEnds);
            positions.add(bestPos);
        }
    }

    static Complex mean(VecMat v, int a, int b) {
        Complex s = Complex.ZERO;
        for (int i = a; i <= b; i++) {
            s = s.add(v.cvec[i]);
        }
        return s.divide(b - a + 1);
    }

    static Complex rot(double deg) {
        double a = Math.toRadians(deg);
        return new Complex(Math.cos(a), Math.sin(a));
    }

    /** {ph0, misfit} for a given ph1: the ph0 minimizing sum Re(exp(i ph0) D)^2 in closed form. */
    double[] fit0(double ph1) {
        if (ends.isEmpty()) {
            throw new VecException("No AutoPhase regions");
        }
        double s1 = 0, norm = 0;
        Complex s2 = Complex.ZERO, sig = Complex.ZERO;
        for (int k = 0; k < ends.size(); k++) {
            Complex[] e = ends.get(k);
            double[] p = positions.get(k);
            // D is the left end minus the right end, each first turned by ph1 at its own position.
            Complex d = e[0].multiply(rot(ph1 * p[0])).subtract(e[1].multiply(rot(ph1 * p[1])));
            s1 += d.abs() * d.abs();
            s2 = s2.add(d.multiply(d));
            norm += e[0].abs() * e[0].abs() + e[1].abs() * e[1].abs();
            sig = sig.add(e[2].multiply(rot(ph1 * p[2])));
        }
        // Since Re(z)^2 = (|z|^2 + Re(z^2)) / 2, the sum is (s1 + Re(exp(2i ph0) s2)) / 2,
        // smallest when 2 ph0 + arg(s2) = pi, where it equals (s1 - |s2|) / 2.
        double th = (Math.PI - s2.getArgument()) / 2.0;
        // ph0 and ph0 + 180 fit the ends equally well; the one that gives the rotated region sum a
        // non-negative real part is kept, so lines come out positive.
        if (sig.multiply(new Complex(Math.cos(th), Math.sin(th))).getReal() < 0) {
            th += Math.PI;
        }
        // The misfit is scaled by the ends' total power, and the tiny term avoids dividing by zero
        // when every end is zero.
        return new double[]{VecMat.phaseMin(Math.toDegrees(th)), (s1 - s2.abs()) / (2.0 * norm + 1.0e-300)};
    }

    public double[] autoPhaseZero() {
        return new double[]{fit0(0.0)[0], 0.0};
    }

    /** ph0 and ph1: ph1 scanned over -360..360 in 5 degree steps, then refined by Brent search. */
    public double[] autoPhase() {
        // The penalty grows with ph1 squared: at weight 1, ph1 = 90 adds 0.001 and ph1 = 180 adds
        // 0.004 to the misfit.
        java.util.function.DoubleUnaryOperator f = p1 -> fit0(p1)[1] + p1PenaltyWeight * 1.0e-3 * (p1 / 90.0) * (p1 / 90.0);
        double bestP1 = 0;
        for (double p1 = -360; p1 <= 360; p1 += 5) {
            // The strict comparison keeps the earlier grid point on ties, and bestP1 starts at 0,
            // so 0 wins unless it is beaten.
            bestP1 = f.applyAsDouble(p1) < f.applyAsDouble(bestP1) ? p1 : bestP1;
        }
        // Brent's search is confined to one grid step, 5 degrees, on either side of the best grid
        // point.
        double p1 = new BrentOptimizer(1.0e-10, 1.0e-8).optimize(new MaxEval(200),
                new UnivariateObjectiveFunction(x -> f.applyAsDouble(x)), GoalType.MINIMIZE,
                new SearchInterval(bestP1 - 5, bestP1 + 5)).getPoint();
        return new double[]{fit0(p1)[0], p1};
    }

    /** Per region: left position, real, imaginary, then the same for the right end (positions in points fraction). */
    public String dumpEnds() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < ends.size(); k++) {
            Complex[] e = ends.get(k);
            double[] p = positions.get(k);
            sb.append(k == 0 ? "" : " ").append("{").append(p[0]).append(' ').append(e[0].getReal()).append(' ')
                    .append(e[0].getImaginary()).append(' ').append(p[1]).append(' ').append(e[1].getReal())
                    .append(' ').append(e[1].getImaginary()).append('}');
        }
        return sb.toString();
    }
}
