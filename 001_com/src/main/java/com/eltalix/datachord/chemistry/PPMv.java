/*
 * A mutable holder for one shift value, its error and its ambiguity code. SpatialSet creates it
 * with zeros and not valid, and getPPM returns it only once it is marked valid.
 */
package com.eltalix.datachord.chemistry;

/** A chemical shift with its uncertainty, ambiguity code and validity. */
public class PPMv {
  private double value;
  private double error;
  private short ambigCode;
  /**
   * False until set; SpatialSet.getPPM hides entries that are not valid.
   */
  private boolean valid;

  public double getValue() { return value; }
  public void setValue(double value) { this.value = value; }
  public double getError() { return error; }
  public void setError(double error) { this.error = error; }
  public short getAmbigCode() { return ambigCode; }
  public void setAmbigCode(short ambigCode) { this.ambigCode = ambigCode; }
  public boolean isValid() { return valid; }
  public void setValid(boolean valid) { this.valid = valid; }
}
