/*
 * Mutable state of one fit parameter, shared through OptFunction's map: the value the fit starts
 * from, whether a guess from the data may replace it, and whether the optimizer leaves it out.
 */
package com.eltalix.datachord.optimization;

/**
 * The estimate of one equation parameter: pending until given on the command line or guessed
 * from the data, bound when the fit holds it fixed.
 */
public class EstParam {
  private final VecID vecID;
  private double estimate;
  /**
   * Starts false, so calcGuessParams overwrites a parameter only after something has set it
   * pending.
   */
  private boolean pending;
  private boolean bound;

  public EstParam(VecID vecID) {
    this.vecID = vecID;
  }

  public VecID getVecID() { return vecID; }
  public double getEstimate() { return estimate; }
  public void setEstimate(double estimate) { this.estimate = estimate; }
  public boolean isPending() { return pending; }
  public void setPending(boolean pending) { this.pending = pending; }
  public boolean isBound() { return bound; }
  public void setBound(boolean bound) { this.bound = bound; }
}
