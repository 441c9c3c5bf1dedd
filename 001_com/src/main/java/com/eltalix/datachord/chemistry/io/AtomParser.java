/*
 * Converts atom names between nomenclatures using a resource table that is loaded once into two
 * maps, one per direction, each keyed by residue and atom joined with a space. Both public methods
 * load the table first and then share convert, which tries the residue-specific entry and falls
 * back to the wildcard entry.
 */
package com.eltalix.datachord.chemistry.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;

/**
 * Atom name conversion between IUPAC and XPLOR nomenclature, from the table xplor_iupac.txt
 * (residue IUPAC-name XPLOR-name, only names that differ; residue * applies to every residue).
 */
public class AtomParser {
  private static HashMap<String, String> iupac2xplor = null;
  private static HashMap<String, String> xplor2iupac = null;

  /**
   * Synchronized and guarded by the null check, so concurrent first calls read the file only once.
   */
  private static synchronized void loadTable() {
    if (iupac2xplor != null) {
      return;
    }
    iupac2xplor = new HashMap<>();
    xplor2iupac = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        AtomParser.class.getResourceAsStream("xplor_iupac.txt"), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.trim().split("\\s+");
        // Lines that don't split into exactly three fields, or whose first field starts with #,
        // are skipped.
        if ((fields.length == 3) && !fields[0].startsWith("#")) {
          iupac2xplor.put(fields[0] + " " + fields[1], fields[2]);
          xplor2iupac.put(fields[0] + " " + fields[2], fields[1]);
        }
      }
    } catch (IOException ioE) {
      throw new UncheckedIOException(ioE);
    }
  }

  private static String convert(HashMap<String, String> table, String resName, String atomName) {
    // Lookups upper-case the residue and the atom, so only table entries written in upper case can
    // match.
    String name = table.get(resName.toUpperCase() + " " + atomName.toUpperCase());
    // Proline skips the wildcard entries, so only residue-specific rows apply to PRO. With no
    // match, the name comes back as given, in its original case.
    if ((name == null) && !resName.equalsIgnoreCase("PRO")) {
      name = table.get("* " + atomName.toUpperCase());
    }
    return (name == null) ? atomName : name;
  }

  /** The XPLOR name of an IUPAC atom name in the given residue; unchanged names come back as is. */
  public static String iupacToXPLOR(String resName, String atomName) {
    loadTable();
    return convert(iupac2xplor, resName, atomName);
  }

  public static String xplorToIUPAC(String resName, String atomName) {
    loadTable();
    return convert(xplor2iupac, resName, atomName);
  }
}
