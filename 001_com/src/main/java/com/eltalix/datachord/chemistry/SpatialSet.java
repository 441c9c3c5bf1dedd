/*
 * Stores one atom's coordinates per structure in a sorted map, its shifts in a list indexed by ppm
 * set, and one reference shift. Writes go through slot, which creates entries on demand. Reads go
 * through getPPM, which hides entries not marked valid. Atom and Molecule read the points map
 * directly.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Per-atom data that varies by structure or shift set: one point per structure, one shift per
 * ppm set (a negative set number addresses the reference shift), occupancy and B factor.
 */
public class SpatialSet {
  public Atom atom;
  /**
   * Keyed by structure number and ordered, so iteration runs from the lowest structure up.
   */
  final TreeMap<Integer, Point3> points = new TreeMap<>();
  private final ArrayList<PPMv> ppms = new ArrayList<>();
  private PPMv refPPMv = null;
  private float occupancy = 1.0f;
  private float bfactor = 0.0f;

  public SpatialSet(Atom atom) {
    this.atom = atom;
  }

  public String getName() {
    return atom.getFullName();
  }

  /** The structure numbers that have coordinates, in order. */
  public java.util.Set<Integer> getStructures() {
    // A live view of the map's keys, which changes as points are set or removed.
    return points.keySet();
  }

  public Point3 getPoint(int structureNum) {
    return points.get(structureNum);
  }

  public void setPoint(int structureNum, Point3 pt) {
    if (pt == null) {
      points.remove(structureNum);
    } else {
      points.put(structureNum, pt);
    }
  }

  /** A valid structure without a point yet gets the origin; an invalid one loses its point. */
  public void setPointValidity(int structureNum, boolean valid) {
    if (!valid) {
      points.remove(structureNum);
    } else if (!points.containsKey(structureNum)) {
      // E.g. marking structure 2 valid on an atom without a point there adds (0, 0, 0); an
      // existing point is kept.
      points.put(structureNum, new Point3(0.0, 0.0, 0.0));
    }
  }

  private PPMv slot(int i) {
    if (i < 0) {
      if (refPPMv == null) {
        refPPMv = new PPMv();
      }
      return refPPMv;
    }
    // Pads the list with nulls up to i, e.g. set 3 on an empty list gives [null, null, null, new];
    // sets never written stay null.
    while (ppms.size() <= i) {
      ppms.add(null);
    }
    if (ppms.get(i) == null) {
      ppms.set(i, new PPMv());
    }
    return ppms.get(i);
  }

  /** The valid shift of set i (the reference shift for i &lt; 0), or null. */
  public PPMv getPPM(int i) {
    // An index past the end of the list gives null rather than growing the list.
    PPMv ppmv = (i < 0) ? refPPMv : ((i < ppms.size()) ? ppms.get(i) : null);
    return ((ppmv != null) && ppmv.isValid()) ? ppmv : null;
  }

  public PPMv getRefPPM() {
    return getPPM(-1);
  }

  /** Stores a shift (isError false) or its uncertainty (isError true) and marks it valid. */
  public void setPPM(int i, double value, boolean isError) {
    PPMv ppmv = slot(i);
    // The entry is marked valid even when only the error is stored, in which case the value stays
    // 0.
    ppmv.setValid(true);
    if (isError) {
      ppmv.setError(value);
    } else {
      ppmv.setValue(value);
    }
  }

  public void setPPMValidity(int i, boolean valid) {
    // Creates the entry if needed, so invalidating an absent set still adds it.
    slot(i).setValid(valid);
  }

  public void setRefPPMValidity(boolean valid) {
    slot(-1).setValid(valid);
  }

  public float getOccupancy() { return occupancy; }
  public void setOccupancy(float occupancy) { this.occupancy = occupancy; }
  public float getBFactor() { return bfactor; }
  public void setBFactor(float bfactor) { this.bfactor = bfactor; }
}
