/*
 * Column store of fit data keyed by variable; getMatrix turns the columns into rows and takes
 * every column's length from the first one.
 */
package com.eltalix.datachord.optimization;

import java.util.LinkedHashMap;

/**
 * The data of each variable, in loading order.
 */
public class DataRMap extends LinkedHashMap<VecID, double[]> {
  private static final long serialVersionUID = 1L;

  /**
   * One row per data point, one column per variable.
   */
  public double[][] getMatrix() {
    int n = isEmpty() ? 0 : values().iterator().next().length;
    double[][] m = new double[n][size()];
    int j = 0;
    // Example: two variables of three points each give a 3 by 2 matrix, where column j is the j-th
    // variable in insertion order.
    for (double[] col : values()) {
      for (int i = 0; i < n; i++) m[i][j] = col[i];
      j++;
    }
    return m;
  }
}
