/*
 * Drives the star command, which reads one open file token by token, and its loaders, which take
 * column lists and fill the molecule, constraint and peak models. Each test opens a temporary
 * file, steps with next to the loop it needs, then calls a loader. Results are read back through
 * nv_atom, nv_peak or the Java models directly, and writepeaks output is read back with star3.
 */
package com.eltalix.datachord.star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.eltalix.datachord.chemistry.constraints.DistanceConstraint;
import com.eltalix.datachord.datasets.peaks.PeakList;

import tcl.lang.Interp;

/** star: walking STAR 2 / mmCIF tokens and loading loops into the molecule and peak models. */
public class StarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	String file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f.getAbsolutePath().replace('\\', '/');
	}

	/**
	 * One saveframe holds four loops: coordinates, shifts, two distance-constraint rows sharing ID
	 * 1, and two peaks, one with the unknown label ?.
	 */
	static final String STAR2 = "data_ubq\nsave_coords\n  loop_\n   _Atom_ID _Mol_system_component_name _Residue_seq_code\n"
			+ "   _Residue_label _Atom_name _Atom_type _Atom_coord_x _Atom_coord_y _Atom_coord_z\n"
			+ "   1 A 1 MET N N 1.0 2.0 3.0\n   2 A 1 MET HA H 1.5 2.5 3.5\n   3 A 2 GLN N N 4.0 5.0 6.0\n  stop_\n"
			+ "  loop_\n   _Atom_shift_assign_ID _Residue_seq_code _Residue_label _Atom_name _Atom_type\n"
			+ "   _Chem_shift_value _Chem_shift_value_error _Chem_shift_ambiguity_code\n"
			+ "   1 1 MET HA H 4.25 0.02 1\n   2 2 GLN N N 120.5 0.1 1\n   3 2 GLN H H 8.31 . 1\n  stop_\n"
			+ "  loop_\n   _ID _E1 _R1 _A1 _E2 _R2 _A2 _Lo _Up\n   1 A 1 HA A 2 H 1.8 4.5\n   1 A 1 N A 2 H . .\n  stop_\n"
			+ "  loop_\n   _Peak_ID _Int _H _N _Hlabel\n   7 1.5e5 8.31 120.5 2.H\n   9 -2000 7.9 118.25 ?\n  stop_\nsave_\n";

	@Test
	public void starLoadsCoordinatesShiftsConstraintsAndPeaks() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "star open " + file(STAR2));
		assertEquals("data_ubq", eval(interp, "star next"));
		assertEquals("save_coords", eval(interp, "star next"));
		// put pushes the last token back, so next returns save_coords again.
		eval(interp, "star put");
		assertEquals("save_coords", eval(interp, "star next"));
		// The first entry of each column list below equals the number of tags in the loop being
		// read.
		eval(interp, "star xyz {9 1 2 3 4 5 6 7 8 -1 -1} 2");
		assertEquals("{4.0 5.0 6.0}", eval(interp, "nv_atom coords ubq:A:2.N"));
		assertEquals("1.5", eval(interp, "nv_atom elem x A:1.HA:2"));
		eval(interp, "star ppm ubq {8 1 3 5 6 7}");
		assertEquals("120.5", eval(interp, "nv_atom elem ppm A:2.N"));
		// The third shift row gives . for its error, yet its 8.31 still loads.
		assertEquals("8.31", eval(interp, "nv_atom elem ppm 2.H"));
		int before = DistanceConstraint.constraints.size();
		// The two rows sharing ID 1 add one constraint. Its first group holds both residue-1 atoms
		// named, HA and N, and the upper bound 4.5 comes from the row that has one.
		eval(interp, "star discon {9 0 1 2 3 4 5 6 7 8 -1}");
		assertEquals(before + 1, DistanceConstraint.constraints.size());
		DistanceConstraint dc = DistanceConstraint.constraints.lastElement();
		assertEquals(2, dc.spg1.getSize());
		assertEquals(4.5, dc.upper, 0.0);
		eval(interp, "star peak hn {5 0 1 2 -1 -1 4 3 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1}");
		PeakList list = PeakList.get("hn");
		assertEquals(2, list.nDim);
		// Peak 9's second dimension takes the N shift 118.25, and peak 7's first dimension takes
		// the label 2.H.
		assertEquals(118.25, list.getPeakByID(interp, 9).getPeakDim(1).getChemShiftValue(), 1e-4);
		assertEquals("2.H", list.getPeakByID(interp, 7).getPeakDim(0).getLabel());
		assertEquals("save_", eval(interp, "star next"));
		// After save_ the file is exhausted, and next reports End of File.
		assertTrue(eval(interp, "catch {star next} m; set m").contains("End of File"));
		eval(interp, "star close");
		// Once closed, next returns an empty string rather than an error.
		assertEquals("", eval(interp, "star next"));
		assertEquals("1", eval(interp, "catch {star open " + tmp.getRoot() + "/none.str}"));
	}

	@Test
	public void mmcifAtomSiteColumnsComeFromTheTags() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "star open " + file("data_cif\nloop_\n_atom_site.group_PDB\n_atom_site.label_atom_id\n_atom_site.label_comp_id\n"
				+ "_atom_site.label_asym_id\n_atom_site.label_seq_id\n_atom_site.Cartn_x\n_atom_site.Cartn_y\n_atom_site.Cartn_z\n"
				+ "_atom_site.pdbx_PDB_model_num\nATOM CA ALA B 5 1.0 2.0 3.0 1\nATOM CA ALA B 5 1.1 2.1 3.1 2\n#\n"));
		eval(interp, "star next");
		eval(interp, "star mmcifxyz {}");
		assertEquals("{1.0 2.0 3.0} {1.1 2.1 3.1}", eval(interp, "nv_atom coords cif:B:5.CA"));
	}

	@Test
	public void writepeaksWritesListAndResonanceLoops() throws Exception {
		Interp interp = Main.createInterp();
		// A bare loop with no data block; peak 3 has shifts 7.5 and 110.0.
		eval(interp, "star open " + file("loop_ _n _h _x\n 3 7.5 110.0\nstop_\n"));
		eval(interp, "star peak wp {3 0 -1 1 -1 -1 -1 2 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1}");
		String out = tmp.getRoot().getAbsolutePath().replace('\\', '/') + "/wp.str";
		eval(interp, "set ch [open " + out + " w]; star writepeaks wp $ch; close $ch");
		eval(interp, "set h [star3 open " + out + "]; $h scan");
		assertEquals("7.5 110.0", eval(interp, "$h loop values wp.Peak_char.Chem_shift_val"));
		// writepeaks also writes a saveframe named resonances of category resonance_linker.
		assertEquals("resonance_linker", eval(interp, "$h get resonances.Resonance_linker_list.Sf_category"));
		assertTrue(eval(interp, "catch {star writepeaks nolist stdout} m; set m").contains("doesn't exist"));
	}

	@Test
	public void peakShiftsKeepTheDigitsReadThroughWritepeaksAndProcess() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "star open " + file("loop_ _n _h\n 2 8.52\nstop_\n"));
		eval(interp, "star peak kd {2 0 -1 1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1}");
		String out = tmp.newFile().getAbsolutePath().replace('\\', '/');
		eval(interp, "set ch [open " + out + " w]; star writepeaks kd $ch; close $ch");
		eval(interp, "[star3 open " + out + "] process");
		// 8.52 comes back unchanged after the write and process.
		assertEquals("8.52", eval(interp, "nv_peak elem ppm kd.2"));
	}
}
