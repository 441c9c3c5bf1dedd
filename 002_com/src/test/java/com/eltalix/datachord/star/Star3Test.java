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

	static final String FILE = "data_t\n\nsave_entry_1\n   _Entry.Sf_category entry_information\n"
			+ "   _Entry.Title 'two words' # comment\n   _Entry.Details\n;\nline one\nline two\n;\n"
			+ "   loop_\n      _Entry_author.Ordinal\n      _Entry_author.Family_name\n"
			+ "      1 Smith\n      2 \"O'Neil\"\n   stop_\nsave_\n\n"
			+ "save_shifts_1\n   _Assigned_chem_shift_list.Sf_category assigned_chemical_shifts\nsave_\n";

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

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
		assertEquals("O'Neil", eval(interp, "$h get entry_1.Entry_author.Family_name.1"));
		assertEquals("2", eval(interp, "$h loop count entry_1.Entry_author"));
		assertEquals("Ordinal Family_name", eval(interp, "$h loop tags entry_1.Entry_author"));
		assertEquals("Smith O'Neil", eval(interp, "$h loop values entry_1.Entry_author.Family_name"));
		assertEquals("2 O'Neil", eval(interp, "$h loop row entry_1.Entry_author.1"));
		eval(interp, "$h close");
		eval(interp, "set g [star3 open " + f + "]; $g scan -cat assigned_chemical_shifts");
		assertEquals("shifts_1", eval(interp, "$g saveframe list"));
		assertEquals("data_t", eval(interp, "set k [star3 open " + f + "]; $k next"));
		assertEquals("save_entry_1", eval(interp, "$k next"));
		eval(interp, "$g clear");
		assertEquals("1", eval(interp, "catch {$g saveframe list}"));
		assertEquals("Tag \"Nope\" doesn't exist in entry_1.Entry_author",
				eval(interp, "catch {$h get entry_1.Entry_author.Nope.0} m; set m"));
		assertEquals("1", eval(interp, "catch {star3 open " + f + ".none}"));
	}

	@Test
	public void builtSaveframesWriteOutAndScanBackIn() throws Exception {
		Interp interp = interp();
		eval(interp, "set h [star3 open]; $h saveframe add mine my_category");
		eval(interp, "$h set mine.Thing.Name {a b}; $h set mine.Thing.Empty {}");
		eval(interp, "$h loop add mine.Row {ID Val} {1 x 2 {y z}}");
		assertEquals("y z", eval(interp, "$h get mine.Row.Val.1"));
		String out = tmp.newFile().getAbsolutePath().replace('\\', '/');
		eval(interp, "set ch [open " + out + " w]; $h write saveframes $ch; close $ch");
		eval(interp, "set g [star3 open]; $g scan " + out);
		assertEquals("a b", eval(interp, "$g get mine.Thing.Name"));
		assertEquals("1 x", eval(interp, "$g loop row mine.Row.0"));
		assertEquals("1", eval(interp, "catch {$h loop add mine.Row {ID Val} {1 x 2}}"));
	}
}
