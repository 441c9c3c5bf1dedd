/*
 * Keeps a static registry of molecules by name, with the most recently created one as the default,
 * and a static numbered atom list used for numeric atom IDs. A molecule holds its entities in
 * insertion order; its atoms are gathered by walking the entities, and its bonds by walking those
 * atoms. Atom and entity edits clear atomList and set changed, so updateAtomArray and
 * updateBondArray rebuild the cached arrays. getAtomList then clears changed, so both updates must
 * run before it. Lookups by specifier go through MolFilter and matchAtoms.
 */
package com.eltalix.datachord.chemistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * A molecule: named entities (polymers, compounds) and the structure numbers it has coordinates
 * for. Each new molecule is registered by name and becomes the default one.
 */
public class Molecule {
  /**
   * Insertion-ordered; a new molecule with an existing name replaces the old entry.
   */
  static final LinkedHashMap<String, Molecule> molecules = new LinkedHashMap<>();
  public static String defaultMol = null;
  /** Atoms of the default molecule, for numeric atom IDs; null until makeAtomList, and after changes. */
  public static Vector atomList = null;
  public final String name;
  public final TreeSet<Integer> structures = new TreeSet<>();
  final LinkedHashMap<String, Entity> entities = new LinkedHashMap<>();
  /**
   * True from construction, so the first update calls build the arrays.
   */
  boolean changed = true;
  private ArrayList<Atom> atomArray = new ArrayList<>();
  private ArrayList<Bond> bondArray = new ArrayList<>();

  public Molecule(String name) {
    this.name = name;
    molecules.put(name, this);
    defaultMol = name;
    // The numbering follows the default molecule, which has just changed.
    atomList = null;
  }

  public static Molecule get(String name) {
    return (name == null) ? null : molecules.get(name);
  }

  public void addEntity(Entity entity, String coordSetName) {
    entity.molecule = this;
    // A polymer's residues, including any added before this call, are also pointed at this
    // molecule.
    if (entity instanceof Polymer) {
      for (Residue residue : ((Polymer) entity).residues) {
        residue.molecule = this;
      }
    }
    // An entity with an existing name replaces the earlier one.
    entities.put(entity.name, entity);
    changed = true;
    atomList = null;
  }

  public Entity getEntity(String entityName) {
    return entities.get(entityName);
  }

  public Vector getAtoms() {
    Vector<Atom> atoms = new Vector<>();
    // Atoms come in entity order, then in each entity's own order; makeAtomList numbers the atoms
    // in this same order.
    for (Entity entity : entities.values()) {
      atoms.addAll(entity.getAtoms());
    }
    return atoms;
  }

  /** Each bond once, in the order of its first atom. */
  public Vector getMoleculeBonds() {
    Vector<Bond> bonds = new Vector<>();
    for (Object o : getAtoms()) {
      for (Bond bond : ((Atom) o).bonds) {
        // A bond sits in the lists of both its atoms; taking it only at its begin atom lists it
        // once.
        if (bond.begin == o) {
          bonds.add(bond);
        }
      }
    }
    return bonds;
  }

  public void updateAtomArray() {
    // Rebuilds only when flagged; otherwise the previous array is kept.
    if (changed) {
      atomArray = new ArrayList<Atom>(getAtoms());
    }
  }

  public void updateBondArray() {
    if (changed) {
      bondArray = new ArrayList<Bond>(getMoleculeBonds());
    }
  }

  public ArrayList<Atom> getAtomList() {
    // Clears the flag, so a later updateBondArray will not rebuild; call both updates first.
    changed = false;
    return atomArray;
  }

  public ArrayList<Bond> getBondList() {
    return bondArray;
  }

  /** Numbers the atoms of the default molecule for numeric atom IDs (1-based in nv_atom). */
  public static void makeAtomList() {
    Molecule molecule = get(defaultMol);
    // An unset or unknown default molecule gives an empty list, so numeric IDs then resolve to no
    // atom.
    atomList = (molecule == null) ? new Vector() : molecule.getAtoms();
  }

  /** Atoms matching the filter, in the named molecule or else the default one. */
  static ArrayList<Atom> matchAtoms(MolFilter molFilter) {
    ArrayList<Atom> matches = new ArrayList<>();
    // A filter with no molecule name uses the default molecule; an unknown name gives no matches.
    Molecule molecule = get((molFilter.molName == null) ? defaultMol : molFilter.molName);
    if (molecule != null) {
      for (Object o : molecule.getAtoms()) {
        if (molFilter.matches((Atom) o)) {
          matches.add((Atom) o);
        }
      }
    }
    return matches;
  }

  /** The first matching atom, or null. */
  public static Atom getAtom(Interp interp, MolFilter molFilter) throws TclException {
    ArrayList<Atom> matches = matchAtoms(molFilter);
    return matches.isEmpty() ? null : matches.get(0);
  }

  public static SpatialSet getSpatialSet(Interp interp, MolFilter molFilter) throws TclException {
    Atom atom = getAtom(interp, molFilter);
    return (atom == null) ? null : atom.spatialSet;
  }

  public static void selectAtomsForTable(Interp interp, MolFilter molFilter, ArrayList selected) throws TclException {
    for (Atom atom : matchAtoms(molFilter)) {
      // Adds spatial sets, not atoms, to the caller's list, in match order.
      selected.add(atom.spatialSet);
    }
  }

  /** Sets the result to {x y z}, the mean of all points of all matching atoms. */
  public static void avgCoords(Interp interp, MolFilter molFilter) throws TclException {
    double[] sum = new double[3];
    int n = 0;
    // E.g. two atoms, each with points in structures 1 and 2, contribute four points, so n = 4 and
    // each coordinate sum is divided by 4; atoms without points add nothing.
    for (Atom atom : matchAtoms(molFilter)) {
      for (Point3 pt : atom.spatialSet.points.values()) {
        sum[0] += pt.getX();
        sum[1] += pt.getY();
        sum[2] += pt.getZ();
        n++;
      }
    }
    if (n == 0) {
      // When no points are found (n = 0), a Tcl error is raised instead of dividing by zero.
      throw new TclException(interp, "no coordinates for atoms matching the specifier");
    }
    TclObject list = TclList.newInstance();
    for (double v : sum) {
      TclList.append(interp, list, TclDouble.newInstance(v / n));
    }
    interp.setResult(list);
  }
}
