/*
 * Single Lorentzian peak model whose parameters are ordered A, X0, LW in both model and guess.
 */
package com.eltalix.datachord.optimization.equations;

import com.eltalix.datachord.optimization.VecID;

/**
 * A Lorentzian line of height A, centre X0 and full width at half height LW, as an NMR peak.
 */
public class Lorentzian extends OptFunction {
  public Lorentzian() {
    super("y = A*(LW/2)^2/((x-X0)^2 + (LW/2)^2)", new VecID[] {VecID.A, VecID.X0, VecID.LW},
        new VecID[] {VecID.X, VecID.Y});
  }

  protected double model(double[] p, double[] x) {
    // hw2 is the squared half width, so the model equals A at x = X0 and A/2 at x = X0 ± LW/2.
    double hw2 = p[2] * p[2] / 4.0;
    double dx = x[0] - p[1];
    return p[0] * hw2 / (dx * dx + hw2);
  }

  /**
   * A and X0 from the highest point, LW from the x span of the points at half height or more
   * (at least the mean point spacing).
   */
  protected double[] guess(double[] x, double[] y) {
    int iTop = 0;
    double xMin = x[0];
    double xMax = x[0];
    for (int i = 1; i < x.length; i++) {
      // The strict comparison keeps the first of equal maxima.
      if (y[i] > y[iTop]) iTop = i;
      xMin = Math.min(xMin, x[i]);
      xMax = Math.max(xMax, x[i]);
    }
    double lo = x[iTop];
    double hi = x[iTop];
    for (int i = 0; i < x.length; i++) {
      if (y[i] >= y[iTop] / 2) {
        lo = Math.min(lo, x[i]);
        hi = Math.max(hi, x[i]);
      }
    }
    // Example: x = 0..4 and y = 1,3,10,4,1 put the top at x = 2; only that point reaches 5, so the
    // span is 0 and LW falls back to the spacing 1.
    double spacing = x.length > 1 ? (xMax - xMin) / (x.length - 1) : 1.0;
    return new double[] {y[iTop], x[iTop], Math.max(hi - lo, spacing)};
  }
}
