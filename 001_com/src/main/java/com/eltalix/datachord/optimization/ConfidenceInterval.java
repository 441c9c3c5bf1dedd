/*
 * Immutable holder of one parameter's lower and upper confidence limits, built by Simulation; the
 * name is read back from its VecID.
 */
package com.eltalix.datachord.optimization;

/**
 * Lower and upper limit of one parameter at a confidence level.
 */
public class ConfidenceInterval {
  private final VecID vecID;
  private final double lower;
  private final double upper;

  public ConfidenceInterval(VecID vecID, double lower, double upper) {
    this.vecID = vecID;
    this.lower = lower;
    this.upper = upper;
  }

  /**
   * The enum constant's name, e.g. LW, in upper case.
   */
  public String getParamName() { return vecID.name(); }
  public double getLower() { return lower; }
  public double getUpper() { return upper; }
}
