/*
 * Owns the fit state that the optimizer and the nlfit command share: one EstParam per parameter
 * and one data column per variable. Data are loaded with loadData, pending parameters are filled
 * by calcGuessParams, and then target, startpoint, value and jacobian serve the
 * Levenberg-Marquardt optimizer. value maps an unbound-only point back to full parameters by
 * walking params and taking the next point entry for each unbound one, so startpoint,
 * getUnboundEstParams and value must agree on that order.
 */
package com.eltalix.datachord.optimization.equations;

import com.eltalix.datachord.optimization.DataRMap;
import com.eltalix.datachord.optimization.EstParam;
import com.eltalix.datachord.optimization.VecID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;

/**
 * An equation y = f(x; parameters) to fit by least squares. The point the optimizer passes
 * holds the unbound parameters only (in parameter order); bound ones keep their estimate. A point
 * holding every parameter (as gen passes) is used as it is. The Jacobian is taken by forward
 * differences. Subclasses give the model and the starting guesses, and are listed in getEquations.
 */
public abstract class OptFunction implements DifferentiableMultivariateVectorFunction {
  /**
   * Registry of the available equations, kept sorted by name by the TreeMap.
   */
  private static final Map<String, Class> equations = new TreeMap<String, Class>();
  static {
    equations.put("ExpDecay", ExpDecay.class);
    equations.put("Lorentzian", Lorentzian.class);
  }
  private final String functionName;
  private final VecID[] params;
  private final VecID[] vars;
  /**
   * Insertion order follows params, which getUnboundEstParams and value rely on.
   */
  private final Map<VecID, EstParam> estParams = new LinkedHashMap<VecID, EstParam>();
  private final DataRMap data = new DataRMap();

  /**
   * @param vars the independent variables, then the dependent one last
   */
  protected OptFunction(String functionName, VecID[] params, VecID[] vars) {
    this.functionName = functionName;
    this.params = params;
    this.vars = vars;
    for (VecID v : params) estParams.put(v, new EstParam(v));
  }

  /**
   * The model at one point, from every parameter p (in parameter order) and the independent
   * variables x there.
   */
  protected abstract double model(double[] p, double[] x);

  /**
   * Starting values of every parameter from the first independent variable x and the data y.
   */
  protected abstract double[] guess(double[] x, double[] y);

  public static Set<Map.Entry<String, Class>> getEquations() {
    return equations.entrySet();
  }

  public String getFunctionName() { return functionName; }
  public VecID[] getAllParamNames() { return params.clone(); }
  public VecID[] getAllVarNames() { return vars.clone(); }
  /**
   * Drops the last variable, which is the dependent one.
   */
  public VecID[] getIndependentVarNames() { return Arrays.copyOf(vars, vars.length - 1); }
  public EstParam[] getEstParams() { return estParams.values().toArray(new EstParam[0]); }
  public Map<VecID, EstParam> getEstParamSetPtr() { return estParams; }
  public DataRMap getDataSetPtr() { return data; }

  /**
   * Every parameter's current estimate in params order; value starts from this so that bound
   * values are kept.
   */
  public double[] getAllParamVals() {
    double[] p = new double[params.length];
    for (int i = 0; i < params.length; i++) p[i] = estParams.get(params[i]).getEstimate();
    return p;
  }

  public List<EstParam> getUnboundEstParams() {
    List<EstParam> list = new ArrayList<EstParam>();
    for (EstParam e : estParams.values())
      if (!e.isBound()) list.add(e);
    return list;
  }

  public void updateParam(VecID v, boolean bound) { estParams.get(v).setBound(bound); }
  public void updateParamPendingStatus(VecID v, boolean pending) { estParams.get(v).setPending(pending); }
  public void loadParamGuess(VecID v, double value) { estParams.get(v).setEstimate(value); }
  public boolean getParamBoundStatus(VecID v) { return estParams.get(v).isBound(); }
  /**
   * The position the optimizer uses for v, or -1 when v is bound.
   */
  public int getUnboundParamIndex(VecID v) { return getUnboundEstParams().indexOf(estParams.get(v)); }

  /**
   * Stores the data of a variable; false when its length differs from the data already loaded.
   */
  public boolean loadData(VecID v, double[] values) {
    // The first loaded column sets the length; for example, after a 50-point X, a 49-point Y is
    // refused and not stored.
    if (!data.isEmpty() && values.length != getDataLen()) return false;
    data.put(v, values);
    return true;
  }

  public int getDataLen() {
    return data.isEmpty() ? 0 : data.values().iterator().next().length;
  }

  /**
   * Sets each pending parameter to its guess from the data.
   */
  public void calcGuessParams() {
    // Needs data for the first and last variables; guess sees only the first independent variable.
    double[] g = guess(data.get(vars[0]), data.get(vars[vars.length - 1]));
    for (int i = 0; i < params.length; i++) {
      EstParam e = estParams.get(params[i]);
      // Parameters given on the command line were set not pending by verifyParamList, so their
      // values survive.
      if (e.isPending()) e.setEstimate(g[i]);
    }
  }

  /**
   * Returns the stored dependent-variable array itself, not a copy, so changing it changes the
   * loaded data.
   */
  public double[] target() {
    return data.get(vars[vars.length - 1]);
  }

  /**
   * Bound parameters are left out, so the optimizer gets only the values it may change.
   */
  public double[] startpoint() {
    List<EstParam> unbound = getUnboundEstParams();
    double[] p = new double[unbound.size()];
    for (int i = 0; i < p.length; i++) p[i] = unbound.get(i).getEstimate();
    return p;
  }

  public double[] value(double[] point) {
    double[] p = point;
    // A point as long as the full parameter list is used as given; when every parameter is
    // unbound, both forms are the same.
    if (point.length != params.length) {
      p = getAllParamVals();
      for (int i = 0, k = 0; i < params.length; i++)
        if (!estParams.get(params[i]).isBound()) p[i] = point[k++];
    }
    int n = getDataLen();
    // One scratch array, reused for every data point, holds that point's independent variables.
    double[] x = new double[vars.length - 1];
    double[] y = new double[n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < x.length; j++) x[j] = data.get(vars[j])[i];
      y[i] = model(p, x);
    }
    return y;
  }

  public MultivariateMatrixFunction jacobian() {
    return new MultivariateMatrixFunction() {
      public double[][] value(double[] point) {
        double[] y0 = OptFunction.this.value(point);
        // Columns match the point's entries, so when the optimizer calls this, the Jacobian covers
        // only the unbound parameters.
        double[][] jac = new double[y0.length][point.length];
        for (int j = 0; j < point.length; j++) {
          double[] p = point.clone();
          // The step is relative to the entry, with a floor: p = 2 gives h = 2e-7, and p = 0 gives
          // h = 1e-10.
          double h = 1.0e-7 * Math.max(Math.abs(p[j]), 1.0e-3);
          p[j] += h;
          double[] y1 = OptFunction.this.value(p);
          for (int i = 0; i < y0.length; i++) jac[i][j] = (y1[i] - y0[i]) / h;
        }
        return jac;
      }
    };
  }
}
