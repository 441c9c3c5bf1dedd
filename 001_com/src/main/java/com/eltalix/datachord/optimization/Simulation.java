/*
 * Call simulate before getConfidenceInterval: simulate stores the unbound parameters and, for each
 * of them, the sorted refit values that the interval lookup reads.
 */
package com.eltalix.datachord.optimization;

import com.eltalix.datachord.optimization.equations.OptFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;

/**
 * Monte-Carlo estimate of parameter confidence: the data are fitted, then nsim data sets made
 * from the best fit plus Gaussian noise (sdev divided by the square root of each point's weight)
 * are refitted, and the spread of each unbound parameter over the refits gives its interval.
 */
public class Simulation {
  private static final int MAX_EVAL = 800;
  private final OptFunction optFunc;
  private final double[] weights;
  private final double sdev;
  private final int nsim;
  private List<EstParam> unbound;
  private double[][] results;

  public Simulation(OptFunction optFunc, double[] weights, double sdev, int nsim) {
    this.optFunc = optFunc;
    this.weights = weights;
    this.sdev = sdev;
    this.nsim = nsim;
  }

  public void simulate() {
    LevenbergMarquardtOptimizer opt = new LevenbergMarquardtOptimizer();
    double[] best = opt.optimize(MAX_EVAL, optFunc, optFunc.target(), weights, optFunc.startpoint()).getPoint();
    double[] fit = optFunc.value(best);
    unbound = optFunc.getUnboundEstParams();
    // One row per optimizer coordinate, that is per unbound parameter in getUnboundEstParams
    // order, and one column per refit.
    results = new double[best.length][nsim];
    Random random = new Random();
    double[] target = new double[fit.length];
    for (int k = 0; k < nsim; k++) {
      // Points with zero or negative weight get no noise.
      for (int i = 0; i < fit.length; i++)
        target[i] = fit[i] + (weights[i] > 0 ? random.nextGaussian() * sdev / Math.sqrt(weights[i]) : 0);
      // Each refit starts from the best fit rather than the original start point, and uses the
      // same weights.
      double[] p = opt.optimize(MAX_EVAL, optFunc, target, weights, best).getPoint();
      for (int j = 0; j < p.length; j++) results[j][k] = p[j];
    }
    // Sorting each row lets percentile read ranks directly.
    for (double[] r : results) Arrays.sort(r);
  }

  /**
   * The interval holding the fraction level (e.g. 0.95) of the refitted values of a parameter,
   * cut evenly from both tails.
   */
  public ConfidenceInterval getConfidenceInterval(double level, VecID vecID) {
    // vecID must be an unbound parameter, because its row is found by its position in the unbound
    // list.
    double[] r = results[unbound.indexOf(optFunc.getEstParamSetPtr().get(vecID))];
    return new ConfidenceInterval(vecID, percentile(r, (1.0 - level) / 2), percentile(r, (1.0 + level) / 2));
  }

  private static double percentile(double[] sorted, double q) {
    // Linear interpolation between ranks: 100 refits at level 0.95 give q = 0.025 and pos = 2.475,
    // so the lower limit is sorted[2] + 0.475 (sorted[3] - sorted[2]).
    double pos = Math.min(Math.max(q, 0.0), 1.0) * (sorted.length - 1);
    int i = (int) pos;
    // At q = 1, pos is the last index, which is returned without interpolation.
    return i + 1 < sorted.length ? sorted[i] + (pos - i) * (sorted[i + 1] - sorted[i]) : sorted[i];
  }
}
