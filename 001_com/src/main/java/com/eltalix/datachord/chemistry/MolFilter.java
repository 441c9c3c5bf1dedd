/*
 * Parses an atom specifier string into molecule, entity, residue and atom patterns plus a
 * structure number, then tests atoms against them. The constructor does all the splitting once.
 * matches applies glob patterns to the atom and entity names, and either a numeric range or a glob
 * to the residue number.
 */
package com.eltalix.datachord.chemistry;

import java.util.regex.Pattern;

/**
 * An atom specifier: [molecule:][entity:]residue.atom[:structure], or molecule:entity.residue.atom.
 * Residue and atom accept * and ? wildcards, the residue also a range such as 2-5; the entity
 * (a polymer or compound name) defaults to *, the molecule to the default one. The structure
 * number picks coordinates and shift set; a negative one addresses the reference shift.
 */
public class MolFilter {
  public int structureNum = 0;
  String molName = null;
  String entity = "*";
  String resSpec = "*";
  String atomSpec = "*";

  public MolFilter(String spec) {
    String[] parts = spec.split(":", -1);
    int k = 0;
    // k moves to the first colon-separated part that contains a dot, stopping at the last part,
    // and any part after it is the structure number. E.g. "A:12.CA:3" gives k = 1, structure 3,
    // entity A, residue 12 and atom CA; "m:A.12.CA" gives molecule m and entity A.
    while ((k < parts.length - 1) && !parts[k].contains(".")) {
      k++;
    }
    if (k + 1 < parts.length) {
      // A structure field that is not an integer makes the constructor throw
      // NumberFormatException.
      structureNum = Integer.parseInt(parts[k + 1].trim());
    }
    String[] names = parts[k].split("\\.", -1);
    if (k == 2) {
      molName = parts[0];
      entity = parts[1];
    } else if ((k == 1) && (names.length == 3)) {
      molName = parts[0];
    } else if (k == 1) {
      entity = parts[0];
    }
    int n = names.length;
    if (n == 3) {
      entity = names[0];
    }
    atomSpec = names[n - 1];
    if (n > 1) {
      resSpec = names[n - 2];
    }
  }

  public String getCoordEntity() {
    return entity;
  }

  public String getCoordSetName() {
    return entity;
  }

  static boolean glob(String pattern, String s) {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Every literal character is quoted, so dots or brackets in names match literally;
      // String.matches needs the whole name to match, so "H*" matches HB2 but not CH.
      regex.append((c == '*') ? ".*" : (c == '?') ? "." : Pattern.quote(String.valueOf(c)));
    }
    return s.matches(regex.toString());
  }

  public boolean matches(Atom atom) {
    if (!(atom.entity instanceof Compound) || !glob(atomSpec, atom.name)) {
      return false;
    }
    Compound compound = (Compound) atom.entity;
    String eName = (compound instanceof Residue) ? ((Residue) compound).polymer.name : compound.name;
    if (!glob(entity, eName)) {
      return false;
    }
    // The search starts at index 1, so a leading minus sign is not read as a dash. "2-5" gives
    // dash = 1 and accepts residues 2 through 5; a non-numeric residue number never matches a
    // range.
    int dash = resSpec.indexOf('-', 1);
    if (dash > 0) {
      try {
        int num = Integer.parseInt(compound.number);
        return (num >= Integer.parseInt(resSpec.substring(0, dash)))
            && (num <= Integer.parseInt(resSpec.substring(dash + 1)));
      } catch (NumberFormatException nfE) {
        return false;
      }
    }
    return glob(resSpec, compound.number);
  }
}
