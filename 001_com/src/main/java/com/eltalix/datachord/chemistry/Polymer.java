/*
 * Keeps residues in chain order, giving each its owning polymer, the polymer's molecule and its
 * position as it is appended, then marks the molecule changed and clears the shared
 * Molecule.atomList so it is rebuilt. Lookups and renumbering scan the chain by number, and
 * getAtoms joins the residues' atoms in chain order.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayList;

/** An entity made of an ordered chain of residues. */
public class Polymer extends Entity {
  final ArrayList<Residue> residues = new ArrayList<>();

  public Polymer(String name) {
    super(name);
  }

  public void addResidue(Residue residue) {
    residue.polymer = this;
    residue.molecule = molecule;
    // The size before adding, so the first residue gets 0, the second 1, and so on.
    residue.iRes = residues.size();
    residues.add(residue);
    if (molecule != null) {
      molecule.changed = true;
    }
    Molecule.atomList = null;
  }

  public ArrayList<Residue> getResidues() {
    // The live list: residues added to it directly skip the owner, index and change bookkeeping of
    // addResidue.
    return residues;
  }

  public Residue getResidue(String number) {
    for (Residue residue : residues) {
      if (residue.number.equals(number)) {
        return residue;
      }
    }
    return null;
  }

  /** Returns 0 on success, 1 if there is no residue oldNumber or newNumber is already taken. */
  public int renumberResidue(String oldNumber, String newNumber) {
    Residue residue = getResidue(oldNumber);
    if ((residue == null) || (getResidue(newNumber) != null)) {
      return 1;
    }
    residue.number = newNumber;
    return 0;
  }

  @Override
  public ArrayList<Atom> getAtoms() {
    ArrayList<Atom> atoms = new ArrayList<>();
    for (Residue residue : residues) {
      atoms.addAll(residue.atoms);
    }
    return atoms;
  }
}
