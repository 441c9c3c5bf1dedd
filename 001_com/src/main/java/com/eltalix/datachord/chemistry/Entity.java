/*
 * The base part of a molecule: a name, a display label and the owning molecule. getAtoms is empty
 * here and is overridden by Compound and Polymer.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayList;

/** A named part of a Molecule: a Compound (or Residue) holding atoms, or a Polymer of residues. */
public class Entity {
  public String name;
  public String label;
  public Molecule molecule;

  public Entity(String name) {
    this.name = name;
    // The label starts equal to the name.
    this.label = name;
  }

  public String getName() {
    return name;
  }

  /** The atoms of this entity, in order. */
  public ArrayList<Atom> getAtoms() {
    return new ArrayList<>();
  }
}
