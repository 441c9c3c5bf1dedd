package com.eltalix.datachord.chemistry;

import java.util.ArrayList;

/** An entity holding atoms directly, numbered (for a Residue, its sequence number). */
public class Compound extends Entity {
  public String number;
  final ArrayList<Atom> atoms = new ArrayList<>();

  public Compound(String number, String name) {
    super(name);
    this.number = number;
  }

  public String getNumber() {
    return number;
  }

  public void addAtom(Atom atom) {
    atoms.add(atom);
    atom.entity = this;
    atom.changed();
    Molecule.atomList = null;
  }

  public Atom getAtom(String atomName) {
    for (Atom atom : atoms) {
      if (atom.name.equals(atomName)) {
        return atom;
      }
    }
    return null;
  }

  @Override
  public ArrayList<Atom> getAtoms() {
    return new ArrayList<>(atoms);
  }

  /** Returns 0 on success, 1 if there is no atom oldName or newName is already taken. */
  public int renameAtom(String oldName, String newName) {
    Atom atom = getAtom(oldName);
    if ((atom == null) || (getAtom(newName) != null)) {
      return 1;
    }
    atom.name = newName;
    return 0;
  }
}
