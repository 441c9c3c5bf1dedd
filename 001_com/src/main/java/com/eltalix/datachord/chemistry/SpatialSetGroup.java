/*
 * Collects the spatial sets of one or more atoms, given one by one or found by specifier. The
 * group is named by its first atom's full name followed by the other atoms' bare names.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayList;

/** A group of atoms' spatial sets acting together, such as the protons of one NOE side. */
public class SpatialSetGroup {
  final ArrayList<SpatialSet> spSets = new ArrayList<>();

  public SpatialSetGroup(SpatialSet spSet) {
    spSets.add(spSet);
  }

  /** All atoms matching the specifier (see MolFilter), possibly none. */
  public SpatialSetGroup(String atomSpec) {
    // Matches come in the molecule's atom order; a specifier that matches nothing gives an empty
    // group, for which getFirstSet and getAnAtom return null.
    for (Atom atom : Molecule.matchAtoms(new MolFilter(atomSpec))) {
      spSets.add(atom.spatialSet);
    }
  }

  public void add(SpatialSet spSet) {
    spSets.add(spSet);
  }

  public int getSize() {
    return spSets.size();
  }

  public SpatialSet getFirstSet() {
    return spSets.isEmpty() ? null : spSets.get(0);
  }

  public ArrayList<SpatialSet> getSpSets() {
    // Returns the live list, so adding through it changes the group.
    return spSets;
  }

  public Atom getAnAtom() {
    return spSets.isEmpty() ? null : spSets.get(0).atom;
  }

  /** Full name of the first atom, followed by the other atom names: A:12.HB2,HB3. */
  public String getName() {
    StringBuilder sBuilder = new StringBuilder();
    for (SpatialSet spSet : spSets) {
      // Later sets add a comma and only the bare atom name, so a group spanning residues does not
      // show their numbers; an empty group gives an empty string.
      sBuilder.append((sBuilder.length() == 0) ? spSet.atom.getFullName() : "," + spSet.atom.name);
    }
    return sBuilder.toString();
  }
}
