/*
 * Turns a scanned NMR-STAR 3 document into molecule, shift, restraint and peak models, and writes
 * molecules and shifts back out as saveframes. process drives the read: it builds entities first
 * and records them in byAssembly and byEntity, because compound and atom resolve every later row
 * through those maps. It then reads the shift, distance and peak saveframes in that order,
 * creating missing atoms as rows name them. The static write path gathers entities in atom order
 * and numbers them 1, 2, ..., so entity and shift saveframes carry matching IDs.
 */
package com.eltalix.datachord.chemistry.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import com.eltalix.datachord.chemistry.Atom;
import com.eltalix.datachord.chemistry.Compound;
import com.eltalix.datachord.chemistry.Entity;
import com.eltalix.datachord.chemistry.Molecule;
import com.eltalix.datachord.chemistry.PPMv;
import com.eltalix.datachord.chemistry.Polymer;
import com.eltalix.datachord.chemistry.Residue;
import com.eltalix.datachord.chemistry.SpatialSet;
import com.eltalix.datachord.chemistry.SpatialSetGroup;
import com.eltalix.datachord.chemistry.constraints.DistanceConstraint;
import com.eltalix.datachord.datasets.peaks.Peak;
import com.eltalix.datachord.datasets.peaks.PeakDim;
import com.eltalix.datachord.datasets.peaks.PeakList;
import com.eltalix.datachord.datasets.peaks.SpectralDim;
import com.eltalix.datachord.star.STAR3;
import com.eltalix.datachord.star.Saveframe;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclIO;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;
import tcl.lang.channel.Channel;

/**
 * Reads the molecule (entity and assembly saveframes), chemical shifts, peak lists and distance
 * constraints of an NMR-STAR 3 file into the models, and writes molecules and shifts out again.
 */
public class NMRStar {
  final STAR3 star3;
  /** Entities built, by Entity_assembly_ID and by Entity_ID. */
  final HashMap<String, Entity> byAssembly = new HashMap<String, Entity>();
  final HashMap<String, Entity> byEntity = new HashMap<String, Entity>();

  public NMRStar(STAR3 star3) {
    this.star3 = star3;
  }

  /** A loop value, or null if the tag is absent or the value is . or ? (none, unknown). */
  static String value(Saveframe sf, String cat, String tag, int row) {
    // A negative row reads a saveframe-level tag rather than a loop row, as in value(sf, "Entity",
    // "ID", -1).
    String v = (row < 0) ? sf.get(cat, tag) : sf.get(cat, tag, row);
    return (v == null || v.equals(".") || v.equals("?")) ? null : v;
  }

  ArrayList<Saveframe> saveframes(String category) {
    // Saveframes are matched on category in the order getSaveFrames iterates, and that order sets
    // the numbering of shift sets and the order of peak lists.
    ArrayList<Saveframe> result = new ArrayList<Saveframe>();
    for (Saveframe sf : star3.getSaveFrames().values()) {
      if (category.equals(sf.getCategory())) {
        result.add(sf);
      }
    }
    return result;
  }

  /** process ?molName?: scans the file if not yet scanned, then builds the models from it. */
  public void process(Interp interp, TclObject[] argv) throws TclException {
    // argv[0] and argv[1] are the command and the word process; argv[2] is the optional molecule
    // name.
    if (argv.length > 3) {
      throw new TclException(interp, "wrong # args: should be \"" + argv[0] + " process ?molName?\"");
    }
    // Scanning happens only when nothing is loaded, so a second process call reuses the saveframes
    // already read.
    if (star3.getSaveFrames().isEmpty()) {
      star3.scanFile(interp);
    }
    String molName = null;
    // With several assembly saveframes, the last Name wins.
    for (Saveframe sf : saveframes("assembly")) {
      molName = value(sf, "Assembly", "Name", -1);
    }
    // Priority: the explicit argument, then the assembly name, then the STAR3 object's own name.
    molName = (argv.length > 2) ? argv[2].toString() : (molName == null) ? star3.getName() : molName;
    Molecule molecule = new Molecule(molName);
    // Entities must exist before any rows are read, because the shift, distance and peak readers
    // resolve atoms through byAssembly and byEntity.
    buildEntities(interp, molecule);
    int ppmSet = 0;
    for (Saveframe sf : saveframes("assigned_chemical_shifts")) {
      // Each shift saveframe gets the next ppm set index: the first goes to set 0, the second to
      // set 1.
      readShifts(interp, sf, ppmSet++);
    }
    for (Saveframe sf : saveframes("general_distance_constraints")) {
      readDistances(interp, sf);
    }
    for (Saveframe sf : saveframes("spectral_peak_list")) {
      readPeaks(interp, sf);
    }
    // Runs last, after every reader may have added atoms.
    Molecule.makeAtomList();
    interp.setResult(molName);
  }

  void buildEntities(Interp interp, Molecule molecule) throws TclException {
    HashMap<String, String> assemblyNames = new HashMap<String, String>();
    HashMap<String, String> assemblyIDs = new HashMap<String, String>();
    for (Saveframe sf : saveframes("assembly")) {
      // Maps each Entity_ID to its assembly ID and name; if several rows share an Entity_ID, the
      // last one is kept.
      for (int i = 0; i < sf.loopCount("Entity_assembly"); i++) {
        String entityID = value(sf, "Entity_assembly", "Entity_ID", i);
        assemblyIDs.put(entityID, value(sf, "Entity_assembly", "ID", i));
        assemblyNames.put(entityID, value(sf, "Entity_assembly", "Entity_assembly_name", i));
      }
    }
    int n = 0;
    for (Saveframe sf : saveframes("entity")) {
      n++;
      String id = value(sf, "Entity", "ID", -1);
      // Without an ID tag, the entity is numbered by its position among entity saveframes,
      // starting at 1.
      id = (id == null) ? String.valueOf(n) : id;
      String name = assemblyNames.get(id);
      // The name falls back from the assembly name to Entity.Name, then to the saveframe's own
      // name.
      name = (name != null) ? name : value(sf, "Entity", "Name", -1);
      name = (name != null) ? name : sf.getName();
      String type = value(sf, "Entity", "Type", -1);
      Entity entity;
      // Only an explicit non-polymer type makes a Compound; a missing type is treated as polymer,
      // with residues from Entity_comp_index.
      if (type != null && !type.equals("polymer")) {
        entity = new Compound("1", name);
      } else {
        Polymer polymer = new Polymer(name);
        for (int i = 0; i < sf.loopCount("Entity_comp_index"); i++) {
          polymer.addResidue(new Residue(value(sf, "Entity_comp_index", "ID", i),
              value(sf, "Entity_comp_index", "Comp_ID", i)));
        }
        entity = polymer;
      }
      molecule.addEntity(entity, molecule.name);
      byEntity.put(id, entity);
      // Keyed by assembly ID when the assembly lists this entity, else by entity ID, so
      // Entity_assembly_ID columns still resolve in a file without an assembly loop.
      byAssembly.put(assemblyIDs.containsKey(id) ? assemblyIDs.get(id) : id, entity);
    }
  }

  /** The compound holding an atom: a residue of a polymer, or the compound entity itself. */
  Compound compound(Interp interp, Saveframe sf, String cat, String suffix, int row) throws TclException {
    String id = value(sf, cat, "Entity_assembly_ID" + suffix, row);
    // Resolution order: Entity_assembly_ID through byAssembly, then Entity_ID through byEntity,
    // then the only entity if there is exactly one. The suffix selects the column set, such as _1
    // and _2 for the two atoms of a distance row.
    Entity entity = (id != null) ? byAssembly.get(id) : null;
    id = value(sf, cat, "Entity_ID" + suffix, row);
    entity = (entity == null && id != null) ? byEntity.get(id) : entity;
    entity = (entity == null && byEntity.size() == 1) ? byEntity.values().iterator().next() : entity;
    String resNum = value(sf, cat, "Comp_index_ID" + suffix, row);
    // A polymer is searched by residue number; a compound entity is itself the compound, and the
    // residue number is ignored.
    Compound compound = (entity instanceof Polymer) ? ((Polymer) entity).getResidue(resNum)
        : (entity instanceof Compound) ? (Compound) entity : null;
    if (compound == null) {
      throw new TclException(interp, "No residue " + resNum + " for row " + row + " of " + sf.getName() + "." + cat);
    }
    return compound;
  }

  /** The atom named in a row, added to its compound if the molecule doesn't have it yet. */
  Atom atom(Interp interp, Saveframe sf, String cat, String suffix, int row) throws TclException {
    Compound compound = compound(interp, sf, cat, suffix, row);
    String name = value(sf, cat, "Atom_ID" + suffix, row);
    Atom atom = compound.getAtom(name);
    // A new atom gets an element number only when Atom_type is given.
    if (atom == null) {
      atom = new Atom(name, "");
      String type = value(sf, cat, "Atom_type" + suffix, row);
      if (type != null) {
        atom.aNum = Atom.getElementNumber(type);
      }
      compound.addAtom(atom);
    }
    return atom;
  }

  static double number(Interp interp, String s, double def) throws TclException {
    try {
      // Absent values, including . and ? as mapped by value, give the default; any other
      // unparsable text raises a TclException naming it.
      return (s == null) ? def : Double.parseDouble(s);
    } catch (NumberFormatException nfE) {
      throw new TclException(interp, "Invalid number \"" + s + "\"");
    }
  }

  void readShifts(Interp interp, Saveframe sf, int ppmSet) throws TclException {
    for (int i = 0; i < sf.loopCount("Atom_chem_shift"); i++) {
      SpatialSet spSet = atom(interp, sf, "Atom_chem_shift", "", i).spatialSet;
      // A missing Val or Val_err becomes 0; a missing Ambiguity_code becomes 1, and the parsed
      // code is cast to short.
      spSet.setPPM(ppmSet, number(interp, value(sf, "Atom_chem_shift", "Val", i), 0.0), false);
      spSet.setPPM(ppmSet, number(interp, value(sf, "Atom_chem_shift", "Val_err", i), 0.0), true);
      String ambig = value(sf, "Atom_chem_shift", "Ambiguity_code", i);
      spSet.getPPM(ppmSet).setAmbigCode((short) number(interp, ambig, 1.0));
    }
  }

  /** Rows with the same ID are one constraint between the group of atoms _1 and of atoms _2. */
  void readDistances(Interp interp, Saveframe sf) throws TclException {
    String cat = "Gen_dist_constraint";
    LinkedHashMap<String, SpatialSetGroup[]> groups = new LinkedHashMap<String, SpatialSetGroup[]>();
    LinkedHashMap<String, double[]> bounds = new LinkedHashMap<String, double[]>();
    // Grouping keeps the first-appearance order of IDs, so constraints are created in file order;
    // rows without an ID share the null key and form one constraint.
    for (int i = 0; i < sf.loopCount(cat); i++) {
      String id = value(sf, cat, "ID", i);
      SpatialSet s1 = atom(interp, sf, cat, "_1", i).spatialSet;
      SpatialSet s2 = atom(interp, sf, cat, "_2", i).spatialSet;
      SpatialSetGroup[] spg = groups.get(id);
      if (spg == null) {
        groups.put(id, new SpatialSetGroup[] {new SpatialSetGroup(s1), new SpatialSetGroup(s2)});
        // Bounds come only from the first row of an ID, defaulting to 1.8 and 5.0; the bounds on
        // later rows are ignored.
        bounds.put(id, new double[] {number(interp, value(sf, cat, "Distance_lower_bound_val", i), 1.8),
          number(interp, value(sf, cat, "Distance_upper_bound_val", i), 5.0)});
      } else {
        // Later rows add their atoms to the groups unless already present: rows (1, HA, HB) and
        // (1, HA, HG) give group 1 {HA} and group 2 {HB, HG}.
        for (int k = 0; k < 2; k++) {
          SpatialSet s = (k == 0) ? s1 : s2;
          if (!spg[k].getSpSets().contains(s)) {
            spg[k].add(s);
          }
        }
      }
    }
    for (String id : groups.keySet()) {
      // The constructor registers each constraint in DistanceConstraint.constraints, so the new
      // object need not be kept here.
      new DistanceConstraint(groups.get(id)[0], groups.get(id)[1], bounds.get(id)[0], bounds.get(id)[1]);
    }
  }

  /**
   * A spectral_peak_list saveframe as a peak list named by its Name tag (else the saveframe):
   * dimensions from Spectral_dim, peaks from Peak with intensities there or in Peak_general_char,
   * shifts, widths and bounds from Peak_char, and labels residue.atom from Assigned_peak_chem_shift.
   */
  void readPeaks(Interp interp, Saveframe sf) throws TclException {
    String name = value(sf, "Spectral_peak_list", "Name", -1);
    String n = value(sf, "Spectral_peak_list", "Number_of_spectral_dimensions", -1);
    // The dimension count is the explicit tag when present, else the number of Spectral_dim rows.
    PeakList peakList = new PeakList((name == null) ? sf.getName() : name,
        (n == null) ? sf.loopCount("Spectral_dim") : (int) number(interp, n, 0));
    for (int i = 0; i < sf.loopCount("Spectral_dim"); i++) {
      // IDs are 1-based, and a missing ID uses the row position; rows naming a dimension outside
      // the list are skipped. Each missing attribute keeps the dimension's current value.
      int iDim = (int) number(interp, value(sf, "Spectral_dim", "ID", i), i + 1) - 1;
      if (iDim >= 0 && iDim < peakList.nDim) {
        SpectralDim sDim = peakList.getSpectralDim(iDim);
        String dimName = value(sf, "Spectral_dim", "Atom_type", i);
        sDim.setDimName((dimName == null) ? sDim.getDimName() : dimName);
        sDim.setSf(number(interp, value(sf, "Spectral_dim", "Spectrometer_frequency", i), sDim.getSf()));
        sDim.setSw(number(interp, value(sf, "Spectral_dim", "Sweep_width", i), sDim.getSw()));
      }
    }
    for (int i = 0; i < sf.loopCount("Peak"); i++) {
      Peak peak = new Peak(peakList, peakList.nDim);
      int last = peakList.idLast;
      // idLast is set one below the row's ID around addPeak, then to the larger of the old and new
      // values. With idLast 4 and ID 10 it reads 9 during addPeak and stays 9; a missing ID gives
      // last + 1 - 1, leaving it at 4.
      peakList.idLast = (int) number(interp, value(sf, "Peak", "ID", i), last + 1) - 1;
      peakList.addPeak(peak);
      peakList.idLast = Math.max(last, peakList.idLast);
      peak.setStatus((int) number(interp, value(sf, "Peak", "Status", i), 0));
      peak.setIntensity(number(interp, value(sf, "Peak", "Intensity", i), 0));
      peak.setVolume1(number(interp, value(sf, "Peak", "Volume", i), 0));
    }
    // Called after all peaks are added and before the getPeakByID lookups that follow.
    peakList.clearIndex();
    for (int i = 0; i < sf.loopCount("Peak_general_char"); i++) {
      Peak peak = peakList.getPeakByID(interp, (int) number(interp, value(sf, "Peak_general_char", "Peak_ID", i), 0));
      double v = number(interp, value(sf, "Peak_general_char", "Intensity_val", i), 0);
      // Only the method "volume" sets the volume; any other method, or none, sets the intensity.
      if ("volume".equals(value(sf, "Peak_general_char", "Measurement_method", i))) {
        peak.setVolume1(v);
      } else {
        peak.setIntensity(v);
      }
    }
    for (String cat : new String[] {"Peak_char", "Assigned_peak_chem_shift"}) {
      for (int i = 0; i < sf.loopCount(cat); i++) {
        Peak peak = peakList.getPeakByID(interp, (int) number(interp, value(sf, cat, "Peak_ID", i), 0));
        // Spectral_dim_ID is 1-based and defaults to 1; unlike in the Spectral_dim loop, an
        // out-of-range dimension here is an error.
        int iDim = (int) number(interp, value(sf, cat, "Spectral_dim_ID", i), 1) - 1;
        if (iDim < 0 || iDim >= peakList.nDim) {
          throw new TclException(interp, "Invalid Spectral_dim_ID in row " + i + " of " + sf.getName() + "." + cat);
        }
        PeakDim pDim = peak.getPeakDim(iDim);
        if (cat.equals("Peak_char")) {
          pDim.setChemShiftValue(number(interp, value(sf, cat, "Chem_shift_val", i), 0));
          pDim.setLineWidthValue(number(interp, value(sf, cat, "Line_width_val", i), 0));
          pDim.setBoundsValue(number(interp, value(sf, cat, "Bounds_val", i), 0));
        } else {
          // String concatenation turns a missing part into the text null, giving for example
          // null.HA.
          pDim.setLabel(value(sf, cat, "Comp_index_ID", i) + "." + value(sf, cat, "Atom_ID", i));
        }
      }
    }
  }

  /**
   * write mode channel ?molName? ?ppmSet?: mode molecule (entity and assembly saveframes),
   * shifts (one assigned_chemical_shifts saveframe), all (both), or saveframes (those of the
   * star3 handle itself).
   */
  public static void write(Interp interp, TclObject[] argv) throws TclException {
    // Arguments: argv[0] names the STAR3 object, argv[2] the mode and argv[3] the channel. argv[4]
    // is an optional molecule (default Molecule.defaultMol) and argv[5] an optional ppm set
    // (default 0).
    String mode = argv[2].toString();
    Channel chan = TclIO.getChannel(interp, argv[3].toString());
    if (chan == null) {
      throw new TclException(interp, "can not find channel named \"" + argv[3] + "\"");
    }
    StringBuilder sb = new StringBuilder();
    if (mode.equals("saveframes")) {
      STAR3 star3 = STAR3.get(argv[0].toString());
      if (star3 == null) {
        throw new TclException(interp, "No saveframes in \"" + argv[0] + "\"");
      }
      sb.append(star3.write(star3.getName()));
    } else {
      String molName = (argv.length > 4) ? argv[4].toString() : Molecule.defaultMol;
      Molecule molecule = Molecule.get(molName);
      if (molecule == null) {
        throw new TclException(interp, "Molecule \"" + molName + "\" doesn't exist");
      }
      int ppmSet = (argv.length > 5) ? TclInteger.get(interp, argv[5]) : 0;
      // The mode is checked only after the molecule is found, so a missing molecule is reported
      // first even when the mode is also invalid.
      if (!Arrays.asList("molecule", "shifts", "all").contains(mode)) {
        throw new TclException(interp, "Invalid write mode \"" + mode + "\": should be molecule, shifts, all or saveframes");
      }
      sb.append("data_").append(molecule.name).append("\n\n");
      ArrayList<Entity> entities = entities(molecule);
      if (!mode.equals("shifts")) {
        writeMolecule(molecule, entities, sb);
      }
      if (!mode.equals("molecule")) {
        writeShifts(molecule, entities, ppmSet, sb);
      }
    }
    // All text is built before this single write, so an error raised earlier leaves the channel
    // untouched.
    try {
      chan.write(interp, sb.toString());
    } catch (IOException ioE) {
      throw new TclException(interp, ioE.getMessage());
    }
  }

  /** The molecule's polymers and compounds with atoms, in atom order. */
  static ArrayList<Entity> entities(Molecule molecule) {
    LinkedHashSet<Entity> entities = new LinkedHashSet<Entity>();
    for (Object o : molecule.getAtoms()) {
      Entity entity = ((Atom) o).entity;
      // Residue atoms count under their polymer, and the ordered set keeps each entity once, at
      // its first atom. Atoms of polymer A's residues followed by compound B give [A, B], which
      // writeMolecule and writeShifts number 1 and 2.
      entities.add((entity instanceof Residue) ? ((Residue) entity).polymer : entity);
    }
    return new ArrayList<Entity>(entities);
  }

  static void writeMolecule(Molecule molecule, ArrayList<Entity> entities, StringBuilder sb) {
    ArrayList<String> assembly = new ArrayList<String>();
    int id = 1;
    for (Entity entity : entities) {
      // Each entity saveframe is named entity_N, N being its 1-based position, and the assembly
      // row refers to it as $entity_N.
      String sfName = "entity_" + id;
      Saveframe sf = new Saveframe(sfName, "entity");
      sf.addValue("Entity", "Sf_category", "entity");
      sf.addValue("Entity", "ID", String.valueOf(id));
      sf.addValue("Entity", "Name", entity.name);
      sf.addValue("Entity", "Type", (entity instanceof Polymer) ? "polymer" : "non-polymer");
      ArrayList<String> values = new ArrayList<String>();
      ArrayList<? extends Compound> compounds = (entity instanceof Polymer) ? ((Polymer) entity).getResidues()
          : new ArrayList<Compound>(Arrays.asList((Compound) entity));
      for (Compound compound : compounds) {
        values.addAll(Arrays.asList(compound.number, compound.name, String.valueOf(id)));
      }
      sf.addLoop("Entity_comp_index", new ArrayList<String>(Arrays.asList("ID", "Comp_ID", "Entity_ID")), values);
      // Assembly rows use the same number for the assembly ID and Entity_ID, which writeShifts
      // relies on when it fills both columns with one value.
      assembly.addAll(Arrays.asList(String.valueOf(id), entity.name, String.valueOf(id), "$" + sfName));
      sf.write(sb);
      id++;
    }
    // The assembly saveframe is written after all the entity saveframes.
    Saveframe sf = new Saveframe("assembly", "assembly");
    sf.addValue("Assembly", "Sf_category", "assembly");
    sf.addValue("Assembly", "Name", molecule.name);
    sf.addLoop("Entity_assembly", new ArrayList<String>(Arrays.asList("ID", "Entity_assembly_name", "Entity_ID",
        "Entity_label")), assembly);
    sf.write(sb);
  }

  static void writeShifts(Molecule molecule, ArrayList<Entity> entities, int ppmSet, StringBuilder sb) {
    Saveframe sf = new Saveframe("assigned_chem_shift_list_1", "assigned_chemical_shifts");
    sf.addValue("Assigned_chem_shift_list", "Sf_category", "assigned_chemical_shifts");
    sf.addValue("Assigned_chem_shift_list", "ID", "1");
    ArrayList<String> values = new ArrayList<String>();
    int n = 0;
    for (Object o : molecule.getAtoms()) {
      Atom atom = (Atom) o;
      PPMv ppmv = atom.spatialSet.getPPM(ppmSet);
      Entity top = (atom.entity instanceof Residue) ? ((Residue) atom.entity).polymer : atom.entity;
      // Atoms without a shift in this set, and atoms whose entity is not a Compound, are left out;
      // row IDs count only the rows written, so they stay 1, 2, 3.
      if (ppmv == null || !(atom.entity instanceof Compound)) {
        continue;
      }
      // indexOf gives the 0-based position in the entities list, so adding 1 matches
      // writeMolecule's numbering; the same value fills both Entity_assembly_ID and Entity_ID.
      String entityID = String.valueOf(entities.indexOf(top) + 1);
      Compound compound = (Compound) atom.entity;
      values.addAll(Arrays.asList(String.valueOf(++n), entityID, entityID, compound.number, compound.name,
          atom.name, Atom.getElementName(atom.aNum), String.valueOf(ppmv.getValue()),
          String.valueOf(ppmv.getError()), String.valueOf(ppmv.getAmbigCode())));
    }
    sf.addLoop("Atom_chem_shift", new ArrayList<String>(Arrays.asList("ID", "Entity_assembly_ID", "Entity_ID",
        "Comp_index_ID", "Comp_ID", "Atom_ID", "Atom_type", "Val", "Val_err", "Ambiguity_code")), values);
    sf.write(sb);
  }
}
