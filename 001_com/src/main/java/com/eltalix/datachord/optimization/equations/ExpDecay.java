/*
 * Three-parameter exponential model with starting guesses taken from the data; the parameters are
 * ordered A, R, C in both model and guess.
 */
package com.eltalix.datachord.optimization.equations;

import com.eltalix.datachord.optimization.VecID;

/**
 * Exponential decay or recovery to a plateau, as in T1/T2 relaxation (R = 1/T) or diffusion
 * attenuation. Inversion recovery M0(1 - 2exp(-R x)) is C = M0, A = -2 M0.
 */
public class ExpDecay extends OptFunction {
  public ExpDecay() {
    super("y = A*exp(-R*x) + C", new VecID[] {VecID.A, VecID.R, VecID.C}, new VecID[] {VecID.X, VecID.Y});
  }

  protected double model(double[] p, double[] x) {
    return p[0] * Math.exp(-p[1] * x[0]) + p[2];
  }

  /**
   * C from the point at the largest x, A from the point at the smallest x, R from the first x
   * where y - C has fallen to 1/e of A.
   */
  protected double[] guess(double[] x, double[] y) {
    int iMin = 0;
    int iMax = 0;
    for (int i = 1; i < x.length; i++) {
      if (x[i] < x[iMin]) iMin = i;
      if (x[i] > x[iMax]) iMax = i;
    }
    double c = y[iMax];
    double a = y[iMin] - c;
    double xe = x[iMax];
    // Keeps the smallest x strictly inside the range whose y - C lies within |A|/e. For x =
    // 0,1,2,3 and y = 10,5,3,2: C = 2, A = 8, limit 2.94, so x = 2 qualifies, x = 1 doesn't, and R
    // = 1/(2 - 0) = 0.5.
    for (int i = 0; i < x.length; i++)
      if (x[i] > x[iMin] && x[i] < xe && Math.abs(y[i] - c) <= Math.abs(a) / Math.E) xe = x[i];
    // With no such point, R is 1/(xmax - xmin); when all x are equal it falls back to 1.
    double r = xe > x[iMin] ? 1.0 / (xe - x[iMin]) : 1.0;
    return new double[] {a, r, c};
  }
}
