/*
 * Models an atom's identity, element, bonds and per-structure data, and derives topology from its
 * bonds plus a parent link. addBond stores each Bond in the lists of both atoms and may set the
 * second atom's parent. getChildren, getSimilar and getEquivalent read that parent graph to find
 * sibling atoms, and the pseudo-name, ambiguity and equivalence methods build on them. Edits call
 * changed() to flag the owning Molecule and may clear the static Molecule.atomList, so numeric
 * atom IDs are recounted on next use. Coordinates and shifts live in the SpatialSet that each atom
 * owns.
 */
package com.eltalix.datachord.chemistry;

import com.eltalix.datachord.datasets.peaks.ResonanceSet;

import java.util.ArrayList;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * An atom of a Molecule. Topology is kept as bonds plus a parent: an atom made by add, or the
 * second atom of a bond when it had no parent yet, is a child of the first.
 */
public class Atom {
  /**
   * The array index is the element number; index 0 is a placeholder that getElementNumber never
   * matches, because its loop starts at 1.
   */
  private static final String[] ELEMENTS = {"", "H", "He", "Li", "Be", "B", "C", "N", "O", "F",
    "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn",
    "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb",
    "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La",
    "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta",
    "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac",
    "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db",
    "Sg", "Bh", "Hs", "Mt", "Ds", "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"};
  public String name;
  public String type = "";
  public double mass = 0.0;
  public int aNum;
  public float dihedralAngle = 0.0f;
  public float value = 0.0f;
  public float radius = 0.0f;
  public boolean active = true;
  public int canonValue = 0;
  public Entity entity = null;
  public SpatialSet spatialSet;
  public Atom rotGroup = null;
  /**
   * Set by add and addBond and cleared when the parent is removed; getChildren, getSimilar and the
   * pseudo-name logic all depend on it.
   */
  Atom parent = null;
  /**
   * Holds every bond touching this atom, so each Bond object sits in the lists of two atoms.
   */
  final ArrayList<Bond> bonds = new ArrayList<>();
  private ResonanceSet resonanceSet = null;

  /**
   * The element is taken from the first letter of the name (PDB style: CA is a carbon).
   * coordSetName names the coordinate set, as in Molecule.addEntity; an atom has one spatial set.
   */
  public Atom(String name, String coordSetName) {
    this.name = name;
    // Only the first character is looked up, e.g. "CA" gives "C", which is 6; an empty name gets
    // 0.
    this.aNum = name.isEmpty() ? 0 : getElementNumber(name.substring(0, 1));
    this.spatialSet = new SpatialSet(this);
  }

  /** Element number of a symbol (any case), 0 if unknown. */
  public static int getElementNumber(String symbol) {
    // An unmatched symbol falls through the loop and returns 0.
    for (int i = 1; i < ELEMENTS.length; i++) {
      if (ELEMENTS[i].equalsIgnoreCase(symbol)) {
        return i;
      }
    }
    return 0;
  }

  public static String getElementName(int aNum) {
    return ((aNum > 0) && (aNum < ELEMENTS.length)) ? ELEMENTS[aNum] : "";
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Entity getEntity() { return entity; }
  public Atom getParent() { return parent; }

  Molecule getMolecule() {
    // A residue's molecule is reached through its polymer; any other entity carries the molecule
    // itself.
    if (entity instanceof Residue) {
      return ((Residue) entity).polymer.molecule;
    }
    return (entity == null) ? null : entity.molecule;
  }

  /** Marks the atom's molecule changed, so its atom and bond arrays are rebuilt when next used. */
  public void changed() {
    Molecule molecule = getMolecule();
    if (molecule != null) {
      molecule.changed = true;
    }
  }

  /** Adds a new atom of the given element to this atom's compound, bonded to (and child of) it. */
  public void add(String atomName, String element, int order) {
    // Requires this atom to belong to a Compound, because of the cast below; the new atom is
    // registered there and numbered after the existing atoms.
    Atom atom = new Atom(atomName, null);
    atom.aNum = getElementNumber(element);
    // The parent is set before addBond runs, so the new atom is this atom's child whatever
    // addBond's own parent rule decides.
    atom.parent = this;
    atom.rotGroup = parent;
    ((Compound) entity).addAtom(atom);
    addBond(this, atom, order, true);
  }

  public static void addBond(Atom atom1, Atom atom2, int order, boolean record) {
    addBond(atom1, atom2, order, 0, record);
  }

  /** With record true, the static atom list is dropped so numeric atom IDs are recounted. */
  public static void addBond(Atom atom1, Atom atom2, int order, int stereo, boolean record) {
    Bond bond = new Bond(atom1, atom2, order, stereo);
    atom1.bonds.add(bond);
    atom2.bonds.add(bond);
    // atom2 is adopted only if it has no parent, and not when atom1 is already atom2's child,
    // since that would make each the other's parent; e.g. bonding CA to a parentless CB makes CB a
    // child of CA.
    if ((atom2.parent == null) && (atom1.parent != atom2)) {
      atom2.parent = atom1;
    }
    // Flags the molecule so that updateAtomArray and updateBondArray rebuild their arrays.
    atom1.changed();
    if (record) {
      Molecule.atomList = null;
    }
  }

  /** Removes the atom and its bonds from its compound; its children lose their parent. */
  public void remove(boolean record) {
    // Each bond is removed from the other atom's list here, and this atom's own list is cleared
    // after the loop, so the list being iterated is not modified mid-loop.
    for (Bond bond : bonds) {
      Atom other = (bond.begin == this) ? bond.end : bond.begin;
      other.bonds.remove(bond);
      // Children are orphaned rather than removed; they stay in the compound with no parent.
      if (other.parent == this) {
        other.parent = null;
      }
    }
    bonds.clear();
    changed();
    if (entity instanceof Compound) {
      ((Compound) entity).atoms.remove(this);
    }
    if (record) {
      Molecule.atomList = null;
    }
  }

  public Vector getChildren() {
    // Children are bonded atoms whose parent is this atom, so a bonded atom with another parent,
    // such as this atom's own parent, is excluded; a new Vector is built on each call.
    Vector<Atom> children = new Vector<>();
    for (Bond bond : bonds) {
      Atom other = (bond.begin == this) ? bond.end : bond.begin;
      if (other.parent == this) {
        children.add(other);
      }
    }
    return children;
  }

  /** residueNumber.atomName, or the atom name alone outside a compound. */
  public String getShortName() {
    return (entity instanceof Compound) ? ((Compound) entity).number + "." + name : name;
  }

  /** entity:residueNumber.atomName, with the polymer's name for a residue. */
  public String getFullName() {
    if (entity instanceof Residue) {
      return ((Residue) entity).polymer.name + ":" + getShortName();
    }
    return (entity == null) ? name : entity.name + ":" + getShortName();
  }

  /** Other children of this atom's parent with the same element and the same number of children. */
  ArrayList<Atom> getSimilar() {
    // E.g. for HB1 under a carbon whose children are HB1, HB2 and HB3, none of which have
    // children, the result is [HB2, HB3]; an atom with no parent gets an empty list.
    ArrayList<Atom> similar = new ArrayList<>();
    if (parent != null) {
      for (Object o : parent.getChildren()) {
        Atom atom = (Atom) o;
        if ((atom != this) && (atom.aNum == aNum) && (atom.getChildren().size() == getChildren().size())) {
          similar.add(atom);
        }
      }
    }
    return similar;
  }

  /** The atoms made equivalent by fast rotation (the other atoms of a methyl). */
  ArrayList<Atom> getEquivalent() {
    // A methyl proton has two similar siblings and keeps them, while one of a geminal pair has a
    // single sibling and gets an empty list.
    ArrayList<Atom> similar = getSimilar();
    return (similar.size() > 1) ? similar : new ArrayList<Atom>();
  }

  public void getEquivalency(Interp interp) throws TclException {
    // The interpreter result is the short names of the equivalent atoms, or an empty list when
    // there are none.
    TclObject list = TclList.newInstance();
    for (Atom atom : getEquivalent()) {
      TclList.append(interp, list, TclString.newInstance(atom.getShortName()));
    }
    interp.setResult(list);
  }

  /** The numbers of the equivalent atoms as nv_atom elem takes them, space separated. */
  public String getEquivIndices() {
    // The numbering is rebuilt lazily if an edit cleared it.
    if (Molecule.atomList == null) {
      Molecule.makeAtomList();
    }
    StringBuilder sBuilder = new StringBuilder();
    for (Atom atom : getEquivalent()) {
      // indexOf is 0-based, hence the +1; an atom outside the default molecule gives -1 + 1 = 0.
      sBuilder.append((sBuilder.length() == 0) ? "" : " ").append(Molecule.atomList.indexOf(atom) + 1);
    }
    return sBuilder.toString();
  }

  /**
   * Pseudo-atom name of a hydrogen with similar partners: 1 gives M (methyl) or Q plus the name
   * without its last digit, 2 the Q name spanning a pair of similar groups (QD for Leu HD11).
   */
  public String getPseudoName(int level) {
    ArrayList<Atom> similar = getSimilar();
    // Non-hydrogens, atoms without similar siblings and names shorter than three characters get no
    // pseudo-name.
    if ((aNum != 1) || similar.isEmpty() || (name.length() < 3)) {
      return "";
    }
    // The stem is the name without its first and last characters, e.g. "D1" for Leu HD11. With two
    // similar siblings (HD12, HD13), level 1 gives "MD1"; Ser HB2, with the single sibling HB3,
    // gives "QB".
    String stem = name.substring(1, name.length() - 1);
    if (level == 1) {
      return ((similar.size() > 1) ? "M" : "Q") + stem;
    }
    // At level 2 for HD11, the parent CD1 has the similar sibling CD2, so the stem loses its last
    // character and the result is "QD". A one-character stem such as "B" has no shorter form and
    // stays whole.
    return (parent.getSimilar().isEmpty() || (stem.length() < 2)) ? "Q" + stem : "Q" + stem.substring(0, stem.length() - 1);
  }

  /** BMRB ambiguity: 1 unique or methyl, 2 geminal pair, 3 symmetric aromatic ring position. */
  public int getBMRBAmbiguity() {
    // Residue names are compared in upper case; an atom outside any entity is checked against no
    // residue name.
    String rName = (entity == null) ? "" : entity.name.toUpperCase();
    // Matches three-character names whose second letter is D or E and whose third is a digit, e.g.
    // HD1 or CE2, in Phe or Tyr.
    if ((rName.equals("PHE") || rName.equals("TYR")) && (name.length() == 3)
        && ("DE".indexOf(name.charAt(1)) >= 0) && Character.isDigit(name.charAt(2))) {
      return 3;
    }
    ArrayList<Atom> similar = getSimilar();
    // One similar sibling marks a geminal pair. More than one marks a methyl, which gets 2 only
    // when its parent has exactly one similar partner (such as CD1 with CD2), and 1 otherwise.
    if (similar.size() == 1) {
      return 2;
    } else if (similar.size() > 1) {
      return (parent.getSimilar().size() == 1) ? 2 : 1;
    }
    return 1;
  }

  /** The resonances assigned to this atom, or null. */
  public ResonanceSet getResonanceSet() { return resonanceSet; }
  public void setResonanceSet(ResonanceSet resonanceSet) { this.resonanceSet = resonanceSet; }

  public Point3 getPoint(int structureNum) { return spatialSet.getPoint(structureNum); }
  public void setPoint(int structureNum, Point3 pt) { spatialSet.setPoint(structureNum, pt); }
  public void setPointValidity(int structureNum, boolean valid) { spatialSet.setPointValidity(structureNum, valid); }

  /** Sets the result to a list of {x y z}, one per structure with coordinates. */
  public void dumpCoords(Interp interp) throws TclException {
    TclObject list = TclList.newInstance();
    // Points come out in ascending structure number, because the map is a TreeMap; structures
    // without a point are absent.
    for (Point3 pt : spatialSet.points.values()) {
      TclObject xyz = TclList.newInstance();
      TclList.append(interp, xyz, TclDouble.newInstance(pt.getX()));
      TclList.append(interp, xyz, TclDouble.newInstance(pt.getY()));
      TclList.append(interp, xyz, TclDouble.newInstance(pt.getZ()));
      TclList.append(interp, list, xyz);
    }
    interp.setResult(list);
  }
}
