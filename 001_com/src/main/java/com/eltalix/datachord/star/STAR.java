/*
 * Reads STAR-family text one token at a time from a line buffer, sharing the current line and
 * position, a put-back flag and the quoted flag across calls. readRows builds on getToken and
 * isKeyword to collect a loop's rows and tag names, columns maps field slots to loop columns, and
 * the read* methods turn rows into atoms, coordinates, shifts, peaks and distance constraints
 * through col and number. Each read* call starts at the current position, so the reader must stand
 * just before the loop, and the data_ name seen last picks the coordinate molecule.
 */
package com.eltalix.datachord.star;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.Entity;
import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.Point3;
import com.eltalix.datachord.chemistry.Polymer;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.chemistry.constraints.DistanceConstraint;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakList;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Token reader for STAR 2 / mmCIF / NMR-STAR 3 text: bare words, 'quoted' or "quoted" values,
 * semicolon text fields and # comments. star walks it with next/put; the read* methods take a loop
 * of values from the current position into the molecule and peak models.
 */
class STAR {

  /** The last token read; null at end of file. */
  String token = null;
  /** When set, the next getToken returns token again (a token put back). */
  boolean usePrevious = false;
  /** True if the last token was quoted or a text field, so it is a value even if it looks like a keyword. */
  boolean quoted = false;
  /**
   * Owned by this reader and released by close.
   */
  final BufferedReader reader;
  /**
   * Starts empty so that the first getToken reads a line, and becomes null at end of file.
   */
  String line = "";
  /** Name of the last data_ block read: the molecule the coordinate readers fill (null: the default one). */
  String dataName = null;
  /**
   * Index of the next unread character in line.
   */
  int pos = 0;

  STAR(String file) {
    this(open(file));
  }

  STAR(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  /**
   * Static so the constructor can open the file inside its this(...) call; a file that is missing
   * or can't be read surfaces as an UncheckedIOException naming it.
   */
  static Reader open(String file) {
    try {
      return new FileReader(file);
    } catch (IOException e) {
      throw new UncheckedIOException("can't open \"" + file + "\": " + e.getMessage(), e);
    }
  }

  String getToken(Interp interp) throws TclException {
    // A put-back token is returned once, with its quoted flag unchanged.
    if (usePrevious) {
      usePrevious = false;
      return token;
    }
    quoted = false;
    try {
      while (true) {
        // Once the end of file is reached, every later call returns null.
        if (line == null) {
          return token = null;
        }
        if (pos >= line.length()) {
          line = reader.readLine();
          pos = 0;
          // A semicolon text field is recognised only at the start of a freshly read line, never
          // in the middle of one.
          if (line != null && line.startsWith(";")) {
            // Text after the opening semicolon is trimmed; the following lines are joined verbatim
            // with newlines up to a line starting with a semicolon.
            StringBuilder sb = new StringBuilder(line.substring(1).trim());
            while ((line = reader.readLine()) != null && !line.startsWith(";")) {
              sb.append(sb.length() == 0 ? "" : "\n").append(line);
            }
            if (line == null) {
              throw new TclException(interp, "Unterminated text field");
            }
            // The rest of the closing line, after its semicolon, is tokenized by the next call.
            pos = 1;
            quoted = true;
            return token = sb.toString();
          }
          continue;
        }
        char c = line.charAt(pos);
        if (Character.isWhitespace(c)) {
          pos++;
        } else if (c == '#') {
          // A # starts a comment only at the start of a token; inside a bare word such as a#b it
          // is kept.
          pos = line.length();
        } else if (c == '\'' || c == '"') {
          // a quote ends only where followed by white space or the end of the line
          int end = line.indexOf(c, pos + 1);
          // Example: in 'it's done' the inner quote is followed by s, so the search moves on and
          // the token becomes it's done.
          while (end >= 0 && end + 1 < line.length() && !Character.isWhitespace(line.charAt(end + 1))) {
            end = line.indexOf(c, end + 1);
          }
          if (end < 0) {
            throw new TclException(interp, "Unterminated quote in \"" + line + "\"");
          }
          token = line.substring(pos + 1, end);
          pos = end + 1;
          quoted = true;
          return token;
        } else {
          int end = pos;
          while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
            end++;
          }
          token = line.substring(pos, end);
          pos = end;
          // A bare data_NAME token records NAME; a lone data_ leaves dataName unchanged.
          if (token.startsWith("data_") && token.length() > 5) {
            dataName = token.substring(5);
          }
          return token;
        }
      }
    } catch (IOException e) {
      throw new TclException(interp, e.getMessage());
    }
  }

  /** True if the last token is a bare keyword or tag rather than a value. */
  boolean isKeyword() {
    // The block words match in any case, e.g. LOOP_ or Stop_, while anything starting with _
    // counts as a tag.
    return !quoted && token != null && (token.startsWith("_") || token.matches("(?i)(data|save|loop|stop|global)_.*"));
  }

  /** Tags of the last loop_ header read by readRows (without the leading _), empty if none. */
  ArrayList<String> loopTags = new ArrayList<String>();

  /**
   * Reads rows of nCols values from the current position. A loop_ header next in the file is
   * read first and its tag count replaces nCols. The rows end at stop_ (read) or at any other
   * keyword or tag (put back) or the end of the file.
   */
  ArrayList<String[]> readRows(Interp interp, int nCols) throws TclException {
    loopTags.clear();
    String tok = getToken(interp);
    // Unlike isKeyword, this loop_ test is exact and case-sensitive.
    if (tok != null && !quoted && tok.equals("loop_")) {
      // The first token that isn't a tag is the loop's first value and stays in tok for the row
      // loop below.
      while ((tok = getToken(interp)) != null && !quoted && tok.startsWith("_")) {
        loopTags.add(tok.substring(1));
      }
      nCols = loopTags.size();
    }
    // Also reached by a loop_ with no tags, or by a missing header with a column count below 1.
    if (nCols < 1) {
      throw new TclException(interp, "Invalid number of columns " + nCols);
    }
    ArrayList<String[]> rows = new ArrayList<String[]>();
    ArrayList<String> row = new ArrayList<String>();
    // Example: with nCols 3, the values a b c d e f followed by _next give two rows, and _next is
    // put back.
    for (; tok != null && !isKeyword(); tok = getToken(interp)) {
      row.add(tok);
      if (row.size() == nCols) {
        rows.add(row.toArray(new String[0]));
        row.clear();
      }
    }
    usePrevious = (tok != null) && !tok.equals("stop_");
    // A partial row, such as seven values with nCols 3, is an error even though the full rows were
    // already read.
    if (!row.isEmpty()) {
      throw new TclException(interp, "Last row has " + row.size() + " of " + nCols + " values");
    }
    return rows;
  }

  /**
   * Column of each field: index[slot] (slot 1 on, index[0] being the column count) or, for slots
   * past the end of index, the column of the loop tag named in tags (ending with it), else -1.
   */
  int[] columns(int[] index, String... tags) {
    // Slot 0 stays 0 and is unused; slot k is the field named by tags[k - 1].
    int[] cols = new int[tags.length + 1];
    for (int slot = 1; slot < cols.length; slot++) {
      cols[slot] = -1;
      // An explicit index wins over a tag name, and a null tag leaves the slot at -1.
      if (slot < index.length) {
        cols[slot] = index[slot];
      } else if (tags[slot - 1] != null) {
        for (int i = 0; i < loopTags.size(); i++) {
          // Matches by suffix, so atom_site.label_atom_id ends with .label_atom_id but
          // atom_site.auth_atom_id does not; the first matching tag is taken.
          if (loopTags.get(i).endsWith(tags[slot - 1])) {
            cols[slot] = i;
            break;
          }
        }
      }
    }
    return cols;
  }

  /** The value in column col of row, or null if there is no such column or it holds . or ?. */
  static String col(String[] row, int col) {
    String v = (col >= 0 && col < row.length) ? row[col] : null;
    return (v == null || v.equals(".") || v.equals("?")) ? null : v;
  }

  static double number(Interp interp, String[] row, int col, double def) throws TclException {
    String v = col(row, col);
    try {
      // A missing or placeholder value gives def, but a non-numeric value that is present is an
      // error.
      return (v == null) ? def : Double.parseDouble(v);
    } catch (NumberFormatException nfE) {
      throw new TclException(interp, "Invalid number \"" + v + "\" in row " + Arrays.toString(row));
    }
  }

  /** Atoms of a molecule by entity:residue.atom and by residue.atom (first match). */
  static HashMap<String, Atom> atomMap(Molecule molecule) {
    HashMap<String, Atom> map = new HashMap<String, Atom>();
    for (Object o : molecule.getAtoms()) {
      Atom atom = (Atom) o;
      // A full name always replaces an earlier entry, while a short name keeps the first atom that
      // had it.
      map.put(atom.getFullName(), atom);
      map.putIfAbsent(atom.getShortName(), atom);
    }
    return map;
  }

  /** The atom entity:resNum.aName of the molecule, made with its residue if absent. */
  static Atom makeAtom(Molecule molecule, HashMap<String, Atom> atoms, String entityName, String resNum, String resName, String aName,
      String element) {
    // The lookup key leaves out the prefix when there is no entity and uses 1 when there is no
    // residue number: entity B, residue 12, atom CA give B:12.CA, while atom O alone gives 1.O.
    String key = ((entityName == null) ? "" : entityName + ":") + ((resNum == null) ? "1" : resNum) + "." + aName;
    Atom atom = atoms.get(key);
    if (atom == null) {
      // A new atom without an entity goes into entity A.
      entityName = (entityName == null) ? "A" : entityName;
      Entity entity = molecule.getEntity(entityName);
      if (entity == null) {
        // Without a residue number the entity is a single compound numbered 1; otherwise it is a
        // polymer to which residues are added.
        entity = (resNum == null) ? new Compound("1", entityName) : new Polymer(entityName);
        molecule.addEntity(entity, molecule.name);
      }
      Compound compound = (Compound) ((entity instanceof Polymer) ? ((Polymer) entity).getResidue(resNum) : entity);
      if (compound == null) {
        // Unknown residue names become UNK.
        compound = new Residue(resNum, (resName == null) ? "UNK" : resName);
        ((Polymer) entity).addResidue((Residue) compound);
      }
      atom = new Atom(aName, "");
      if (element != null) {
        // When the element column is present, it sets the atomic number.
        atom.aNum = Atom.getElementNumber(element);
      }
      compound.addAtom(atom);
      // Stored under both the lookup key and the full name, so later rows reach it by either.
      atoms.put(key, atom);
      atoms.put(atom.getFullName(), atom);
    }
    return atom;
  }

  /**
   * Coordinates into the molecule named by the data_ block (else the default one), made if absent
   * and made the default, adding the atoms it lacks.
   */
  void readCoordinates(Interp interp, ArrayList<String[]> rows, int[] c, int structureNumber) throws TclException {
    // The molecule is the last data_ name, else the current default, else mol; the chosen name
    // becomes the default for later reads such as distance constraints.
    String molName = (dataName != null) ? dataName : (Molecule.defaultMol != null) ? Molecule.defaultMol : "mol";
    Molecule molecule = Molecule.get(molName);
    molecule = (molecule == null) ? new Molecule(molName) : molecule;
    Molecule.defaultMol = molName;
    HashMap<String, Atom> atoms = atomMap(molecule);
    for (String[] row : rows) {
      // Only the mmCIF reader passes 12 slots; there the model number shifts the structure, so
      // structureNumber 0 and model 3 give structure 2, while a missing model value adds nothing.
      int structure = structureNumber + ((c.length > 11 && col(row, c[11]) != null) ? (int) number(interp, row, c[11], 1) - 1 : 0);
      String aName = col(row, c[4]);
      if (aName == null) {
        throw new TclException(interp, "No atom name in row " + Arrays.toString(row));
      }
      Atom atom = makeAtom(molecule, atoms, col(row, c[1]), col(row, c[2]), col(row, c[3]), aName, col(row, c[5]));
      // Missing x, y or z read as 0, a missing occupancy as 1 and a missing B factor as 0.
      atom.setPoint(structure, new Point3(number(interp, row, c[6], 0), number(interp, row, c[7], 0), number(interp, row, c[8], 0)));
      atom.spatialSet.setOccupancy((float) number(interp, row, c[9], 1.0));
      atom.spatialSet.setBFactor((float) number(interp, row, c[10], 0.0));
      molecule.structures.add(structure);
    }
    // Run once after all rows, not once per atom.
    Molecule.makeAtomList();
  }

  /**
   * Coordinates: index[0] is the column count, then the columns of entity, residue number,
   * residue name, atom name, element, x, y, z, occupancy and B factor (-1 or past the row: absent).
   */
  void readStarXYZ(Interp interp, int[] index, int structureNumber) throws TclException {
    ArrayList<String[]> rows = readRows(interp, index[0]);
    // Null tags mean no slot is found by name: slots not in index stay -1 and read as absent.
    readCoordinates(interp, rows, columns(index, new String[10]), structureNumber);
  }

  /**
   * An mmCIF _atom_site loop: slots as for xyz plus the model number (structure = model - 1).
   * Slots the index list doesn't give are found by the loop's tag names.
   */
  void readMMcifAtomSite(Interp interp, int[] index, int structureNumber) throws TclException {
    // An empty index gives a column count of 0, so the data must start with a loop_ header.
    ArrayList<String[]> rows = readRows(interp, (index.length > 0) ? index[0] : 0);
    readCoordinates(interp, rows, columns(index, ".label_asym_id", ".label_seq_id", ".label_comp_id", ".label_atom_id",
        ".type_symbol", ".Cartn_x", ".Cartn_y", ".Cartn_z", ".occupancy", ".B_iso_or_equiv", ".pdbx_PDB_model_num"),
        structureNumber);
  }

  /**
   * Shifts into ppm set conditionNumber of molecule molName: index[0] is the column count, then
   * the columns of residue number, atom name, shift, its error and the ambiguity code. An atom
   * missing from an existing residue is added to it.
   */
  void readStarPPM(Interp interp, String molName, int[] index, int conditionNumber) throws TclException {
    Molecule molecule = Molecule.get(molName);
    if (molecule == null) {
      throw new TclException(interp, "Molecule \"" + molName + "\" doesn't exist");
    }
    ArrayList<String[]> rows = readRows(interp, index[0]);
    int[] c = columns(index, new String[5]);
    HashMap<String, Atom> atoms = atomMap(molecule);
    HashMap<String, Compound> compounds = new HashMap<String, Compound>();
    // Compounds by number: for atoms in residues, every residue of their polymer; otherwise the
    // atom's own compound. The first compound seen with a given number wins.
    for (Object o : molecule.getAtoms()) {
      Entity entity = ((Atom) o).entity;
      for (Compound compound : (entity instanceof Residue) ? ((Residue) entity).polymer.getResidues()
          : Arrays.asList((Compound) entity)) {
        compounds.putIfAbsent(compound.number, compound);
      }
    }
    for (String[] row : rows) {
      String resNum = col(row, c[1]);
      String aName = col(row, c[2]);
      // Looked up by the short residue.atom form, which atomMap fills with the first atom of that
      // name.
      Atom atom = atoms.get(resNum + "." + aName);
      if (atom == null) {
        Compound compound = compounds.get(resNum);
        // An atom may be added to an existing compound, but a residue number with no compound, or
        // a row with no atom name, is an error.
        if (compound == null || aName == null) {
          throw new TclException(interp, "Atom \"" + resNum + "." + aName + "\" not in molecule " + molName);
        }
        atom = new Atom(aName, "");
        compound.addAtom(atom);
        atoms.put(resNum + "." + aName, atom);
      }
      // A missing shift or error reads as 0, and a missing ambiguity code as 1.
      atom.spatialSet.setPPM(conditionNumber, number(interp, row, c[3], 0.0), false);
      atom.spatialSet.setPPM(conditionNumber, number(interp, row, c[4], 0.0), true);
      atom.spatialSet.getPPM(conditionNumber).setAmbigCode((short) number(interp, row, c[5], 1.0));
    }
    Molecule.makeAtomList();
  }

  /**
   * Peaks into list listName (made with one dimension per shift column if it doesn't exist):
   * index[0] is the column count, then the columns of peak number and intensity, then for up to
   * five dimensions the columns of shift, line width, bounds and label.
   */
  void readStarPeaks(Interp interp, String listName, int[] index) throws TclException {
    ArrayList<String[]> rows = readRows(interp, index[0]);
    int[] c = columns(index, new String[22]);
    PeakList peakList = PeakList.get(listName);
    if (peakList == null) {
      int nDim = 0;
      // Dimensions are counted from consecutive shift columns at slots 3, 7, 11, 15 and 19, and
      // the first absent one ends the count; an existing list keeps its own dimension count.
      while (nDim < 5 && c[3 + 4 * nDim] >= 0) {
        nDim++;
      }
      if (nDim == 0) {
        throw new TclException(interp, "No shift columns for a new peak list " + listName);
      }
      peakList = new PeakList(listName, nDim);
    }
    for (String[] row : rows) {
      Peak peak = new Peak(peakList, peakList.nDim);
      // A row's peak number n sets idLast to n - 1 just before addPeak; afterwards idLast is
      // raised back to at least its earlier value, so rows numbered below the current last don't
      // lower it.
      int last = peakList.idLast;
      if (col(row, c[1]) != null) {
        peakList.idLast = (int) number(interp, row, c[1], 0) - 1;
      }
      peakList.addPeak(peak);
      peakList.idLast = Math.max(last, peakList.idLast);
      peak.setIntensity(number(interp, row, c[2], 0.0));
      // Dimension i reads slots 3 + 4i to 6 + 4i, so dimension 1 reads shift 7, width 8, bounds 9
      // and label 10; missing numbers read as 0 and a missing label as empty.
      for (int i = 0; i < peakList.nDim && i < 5; i++) {
        PeakDim pDim = peak.getPeakDim(i);
        pDim.setChemShiftValue(number(interp, row, c[3 + 4 * i], 0.0));
        pDim.setLineWidthValue(number(interp, row, c[4 + 4 * i], 0.0));
        pDim.setBoundsValue(number(interp, row, c[5 + 4 * i], 0.0));
        String label = col(row, c[6 + 4 * i]);
        pDim.setLabel((label == null) ? "" : label);
      }
    }
    // Called once, after all peaks are added.
    peakList.clearIndex();
  }

  /**
   * Distance constraints between atoms of the default molecule: index[0] is the column count,
   * then the columns of constraint ID, entity, residue and atom of the first atom, the same of
   * the second, lower and upper bound and target. Rows sharing an ID add atoms to the groups of
   * one constraint.
   */
  void readStarDisCon(Interp interp, int[] index) throws TclException {
    // Uses the default molecule, which readCoordinates sets.
    Molecule molecule = Molecule.get(Molecule.defaultMol);
    if (molecule == null) {
      throw new TclException(interp, "No molecule");
    }
    ArrayList<String[]> rows = readRows(interp, index[0]);
    int[] c = columns(index, new String[10]);
    HashMap<String, Atom> atoms = atomMap(molecule);
    HashMap<String, DistanceConstraint> made = new HashMap<String, DistanceConstraint>();
    for (String[] row : rows) {
      SpatialSet[] spSets = new SpatialSet[2];
      for (int k = 0; k < 2; k++) {
        String entity = col(row, c[2 + 3 * k]);
        // The key has the same form as in atomMap: entity:residue.atom, or residue.atom without an
        // entity.
        String key = ((entity == null) ? "" : entity + ":") + col(row, c[3 + 3 * k]) + "." + col(row, c[4 + 3 * k]);
        Atom atom = atoms.get(key);
        if (atom == null) {
          throw new TclException(interp, "Atom \"" + key + "\" not in molecule " + molecule.name);
        }
        spSets[k] = atom.spatialSet;
      }
      String id = col(row, c[1]);
      // A row without an ID always makes a new constraint.
      DistanceConstraint dc = (id == null) ? null : made.get(id);
      if (dc == null) {
        // Missing lower and upper bounds default to 1.8 and 5.0, and a missing target keeps the
        // one the constraint was made with.
        dc = new DistanceConstraint(new SpatialSetGroup(spSets[0]), new SpatialSetGroup(spSets[1]),
            number(interp, row, c[8], 1.8), number(interp, row, c[9], 5.0));
        dc.target = number(interp, row, c[10], dc.target);
        made.put(id, dc);
      } else {
        // Later rows with the same ID add only atoms not already in the group; their bounds and
        // target are not read.
        for (int k = 0; k < 2; k++) {
          SpatialSetGroup spg = (k == 0) ? dc.spg1 : dc.spg2;
          if (!spg.getSpSets().contains(spSets[k])) {
            spg.add(spSets[k]);
          }
        }
      }
    }
  }

  void close() {
    try {
      reader.close();
    } catch (IOException e) {
    }
  }
}
