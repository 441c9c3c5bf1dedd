/*
 * Exercises the star3 command on NMR-STAR 3 text held in temporary files. A handle from star3 open
 * is scanned into saveframes, addressed as saveframe.category.tag with an optional zero-based row.
 * The same handle commands build saveframes, write them to a Tcl channel and scan them back. The
 * last test lets process load a whole entry into the molecule, shift and peak models, then checks
 * that a written copy processes to the same values.
 */
package com.eltalix.datachord.star;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;

/** star3: scanning, reading, building and writing NMR-STAR 3 saveframes. */
public class Star3Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The entry saveframe mixes a quoted value followed by a comment, a semicolon-delimited text
	 * block, and a loop whose second name is double-quoted because it holds an apostrophe.
	 * shifts_1 only gives a category for the -cat filter.
	 */
	static final String FILE = "data_t\n\nsave_entry_1\n   _Entry.Sf_category entry_information\n"
			+ "   _Entry.Title 'two words' # comment\n   _Entry.Details\n;\nline one\nline two\n;\n"
			+ "   loop_\n      _Entry_author.Ordinal\n      _Entry_author.Family_name\n"
			+ "      1 Smith\n      2 \"O'Neil\"\n   stop_\nsave_\n\n"
			+ "save_shifts_1\n   _Assigned_chem_shift_list.Sf_category assigned_chemical_shifts\nsave_\n";

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	/**
	 * Writes the text to a new temporary file and returns its path with forward slashes, so
	 * Windows backslashes are not read as Tcl escapes.
	 */
	String file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f.getAbsolutePath().replace('\\', '/');
	}

	Interp interp() throws Exception {
		Interp interp = Main.createInterp();
		return interp;
	}

	@Test
	public void scanReadsSaveframesTagsAndLoops() throws Exception {
		Interp interp = interp();
		String f = file(FILE);
		eval(interp, "set h [star3 open " + f + "]; $h scan");
		assertEquals("entry_1 shifts_1", eval(interp, "$h saveframe list"));
		assertEquals("Entry Entry_author", eval(interp, "$h saveframe categories entry_1"));
		assertEquals("Sf_category Title Details", eval(interp, "$h saveframe tags entry_1.Entry"));
		assertEquals("two words", eval(interp, "$h get entry_1.Entry.Title"));
		assertEquals("line one\nline two", eval(interp, "$h get entry_1.Entry.Details"));
		// Row indices count from zero, so .1 is the second author.
		assertEquals("O'Neil", eval(interp, "$h get entry_1.Entry_author.Family_name.1"));
		assertEquals("2", eval(interp, "$h loop count entry_1.Entry_author"));
		assertEquals("Ordinal Family_name", eval(interp, "$h loop tags entry_1.Entry_author"));
		assertEquals("Smith O'Neil", eval(interp, "$h loop values entry_1.Entry_author.Family_name"));
		assertEquals("2 O'Neil", eval(interp, "$h loop row entry_1.Entry_author.1"));
		eval(interp, "$h close");
		// -cat keeps only saveframes of the given category.
		eval(interp, "set g [star3 open " + f + "]; $g scan -cat assigned_chemical_shifts");
		assertEquals("shifts_1", eval(interp, "$g saveframe list"));
		// A handle that is not scanned is read token by token with next: first the data block
		// name, then the first saveframe header.
		assertEquals("data_t", eval(interp, "set k [star3 open " + f + "]; $k next"));
		assertEquals("save_entry_1", eval(interp, "$k next"));
		eval(interp, "$g clear");
		// Listing saveframes on the cleared handle fails, so catch returns 1.
		assertEquals("1", eval(interp, "catch {$g saveframe list}"));
		assertEquals("Tag \"Nope\" doesn't exist in entry_1.Entry_author",
				eval(interp, "catch {$h get entry_1.Entry_author.Nope.0} m; set m"));
		assertEquals("1", eval(interp, "catch {star3 open " + f + ".none}"));
	}

	@Test
	public void builtSaveframesWriteOutAndScanBackIn() throws Exception {
		Interp interp = interp();
		// star3 open without a file gives an empty handle to build into.
		eval(interp, "set h [star3 open]; $h saveframe add mine my_category");
		eval(interp, "$h set mine.Thing.Name {a b}; $h set mine.Thing.Empty {}");
		// The flat values fill the loop row by row: (1, x) and (2, {y z}).
		eval(interp, "$h loop add mine.Row {ID Val} {1 x 2 {y z}}");
		assertEquals("y z", eval(interp, "$h get mine.Row.Val.1"));
		String out = tmp.newFile().getAbsolutePath().replace('\\', '/');
		eval(interp, "set ch [open " + out + " w]; $h write saveframes $ch; close $ch");
		// Here scan takes the file to read.
		eval(interp, "set g [star3 open]; $g scan " + out);
		assertEquals("a b", eval(interp, "$g get mine.Thing.Name"));
		assertEquals("1 x", eval(interp, "$g loop row mine.Row.0"));
		// Adding mine.Row again, with three values for two tags, fails.
		assertEquals("1", eval(interp, "catch {$h loop add mine.Row {ID Val} {1 x 2}}"));
	}

	/**
	 * The gb1 entry holds an assembly with entity A, a three-residue entity, three shifts and a
	 * two-dimensional peak list hsqc. Its one peak, 4, has its shifts, intensity and assignment
	 * spread over four loops.
	 */
	static final String ENTRY = "data_gb1\n\nsave_assembly\n   _Assembly.Sf_category assembly\n   _Assembly.Name gb1\n"
			+ "   loop_\n      _Entity_assembly.ID\n      _Entity_assembly.Entity_assembly_name\n      _Entity_assembly.Entity_ID\n"
			+ "      1 A 1\n   stop_\nsave_\n\nsave_entity_1\n   _Entity.Sf_category entity\n   _Entity.ID 1\n   _Entity.Type polymer\n"
			+ "   loop_\n      _Entity_comp_index.ID\n      _Entity_comp_index.Comp_ID\n      1 MET 2 THR 3 TYR\n   stop_\nsave_\n\n"
			+ "save_shifts\n   _Assigned_chem_shift_list.Sf_category assigned_chemical_shifts\n   loop_\n"
			+ "      _Atom_chem_shift.ID\n      _Atom_chem_shift.Entity_assembly_ID\n      _Atom_chem_shift.Comp_index_ID\n"
			+ "      _Atom_chem_shift.Comp_ID\n      _Atom_chem_shift.Atom_ID\n      _Atom_chem_shift.Atom_type\n"
			+ "      _Atom_chem_shift.Val\n      _Atom_chem_shift.Val_err\n      _Atom_chem_shift.Ambiguity_code\n"
			+ "      1 1 2 THR H H 8.85 0.01 1\n      2 1 2 THR N N 121.3 0.1 1\n      3 1 3 TYR HB2 H 2.91 . 2\n   stop_\nsave_\n\n"
			+ "save_hsqc\n   _Spectral_peak_list.Sf_category spectral_peak_list\n   _Spectral_peak_list.Number_of_spectral_dimensions 2\n"
			+ "   loop_\n      _Spectral_dim.ID\n      _Spectral_dim.Atom_type\n      _Spectral_dim.Spectrometer_frequency\n"
			+ "      1 H 600.13 2 N 60.8\n   stop_\n   loop_\n      _Peak.ID\n      4\n   stop_\n"
			+ "   loop_\n      _Peak_general_char.Peak_ID\n      _Peak_general_char.Intensity_val\n      _Peak_general_char.Measurement_method\n"
			+ "      4 2.5e6 height\n   stop_\n   loop_\n      _Peak_char.Peak_ID\n      _Peak_char.Spectral_dim_ID\n"
			+ "      _Peak_char.Chem_shift_val\n      4 1 8.5 4 2 121.25\n   stop_\n"
			+ "   loop_\n      _Assigned_peak_chem_shift.Peak_ID\n      _Assigned_peak_chem_shift.Spectral_dim_ID\n"
			+ "      _Assigned_peak_chem_shift.Comp_index_ID\n      _Assigned_peak_chem_shift.Atom_ID\n      4 1 2 H\n   stop_\nsave_\n";

	@Test
	public void processLoadsMoleculeShiftsAndPeaksAndWriteReadsBack() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "set h [star3 open " + file(ENTRY) + "]");
		// process returns the entry's name, and the molecule is loaded under it, as in gb1:A:2.N.
		assertEquals("gb1", eval(interp, "$h process"));
		assertEquals("121.3", eval(interp, "nv_atom elem ppm gb1:A:2.N"));
		assertEquals("TYR", eval(interp, "nv_atom elem rname A:3.HB2"));
		// The stereo value follows the HB2 row's Ambiguity_code of 2.
		assertEquals("2", eval(interp, "nv_atom elem stereo A:3.HB2"));
		// Peak 4's two Peak_char rows give 8.5 and 121.25; 2.5e6 reads back as 2500000.0, and the
		// assignment to residue 2, atom H, gives the label 2.H.
		assertEquals("8.5 121.25", eval(interp, "nv_peak elem ppm hsqc.4"));
		assertEquals("2500000.0", eval(interp, "nv_peak elem intensity hsqc.4"));
		assertEquals("2.H", eval(interp, "nv_peak elem 1.label hsqc.4"));
		String out = tmp.getRoot().getAbsolutePath().replace('\\', '/') + "/gb1.str";
		eval(interp, "set ch [open " + out + " w]; $h write all $ch gb1; close $ch");
		eval(interp, "set g [star3 open " + out + "]");
		// A name given to process replaces the entry's, so the copy loads as again beside gb1.
		assertEquals("again", eval(interp, "$g process again"));
		assertEquals("121.3 8.85 2.91", eval(interp, "list [nv_atom elem ppm again:A:2.N] [nv_atom elem ppm again:A:2.H] [nv_atom elem ppm again:A:3.HB2]"));
		// Entity_comp_index comes back from the write with a third column.
		assertEquals("1 MET 1", eval(interp, "$g loop row entity_1.Entity_comp_index.0"));
		// $ch was closed above, and this write fails.
		assertEquals("1", eval(interp, "catch {$g write shifts $ch nomol}"));
	}
}
