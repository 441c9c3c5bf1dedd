/*
 * Links two atoms; Atom.addBond puts one Bond in the lists of both atoms, and Molecule lists it
 * once, under its begin atom.
 */
package com.eltalix.datachord.chemistry;

/** A bond from begin to end with its order (1-3) and stereo code (0, 10, 11, 12). */
public class Bond {
  public Atom begin;
  public Atom end;
  public int order;
  public int stereo;

  public Bond(Atom begin, Atom end, int order, int stereo) {
    this.begin = begin;
    this.end = end;
    this.order = order;
    this.stereo = stereo;
  }
}
