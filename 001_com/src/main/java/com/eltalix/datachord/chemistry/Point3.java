/*
 * A Vector3D subclass for atom positions; because Vector3D is immutable, a position changes only
 * by replacing the point.
 */
package com.eltalix.datachord.chemistry;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

/** An atom position (x, y, z) in Angstroms. */
public class Point3 extends Vector3D {
  public Point3(double x, double y, double z) {
    super(x, y, z);
  }
}
