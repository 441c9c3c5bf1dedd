/*
 * Checks the vnmr and bnmr Tcl commands end to end, on procpar and acqus text. Each test writes a
 * parameter file into a temporary folder and loads it into a handle through the interpreter from
 * Main.createInterp. It then reads names and values, rewrites parameters, feeds the raw text back
 * through load, and removes the handle. Every assertion compares the interpreter's string result,
 * so the tests see exactly what a Tcl script would see.
 */
package com.eltalix.datachord.datasets.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;

/** vnmr (procpar files) and bnmr (acqus files), run as the start loads them through DatasetExt. */
public class VendorParTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Interp interp;

	@Before
	public void start() throws Exception {
		// A fresh interpreter before each test keeps handles and command state from leaking
		// between tests.
		interp = Main.createInterp();
	}

	String eval(String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	String write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes());
		// Backslashes become forward slashes so the path can be spliced unquoted into a Tcl
		// script, where a backslash would be read as an escape.
		return f.getAbsolutePath().replace('\\', '/');
	}

	// A real, a string whose first line ends with its opening quote, an arrayed string, an
	// arrayed real, then a trailing blank line.
	static final String PROCPAR = "sw 3 1 1e+09 0 0 2 1 8 1 64\n1 8000\n0\n"
			+ "text 2 2 256 0 0 2 1 0 1 64\n1 \"\nsecond line\"\n0\n"
			+ "dm 2 2 9 0 0 2 1 0 1 64\n2 \"nny\"\n\"yyy\"\n2 \"nny\" \"yyy\"\n"
			+ "d2 1 1 1e9 0 0 2 1 0 1 64\n3 0 0.001 0.002\n0\n\n";

	@Test
	public void vnmrLoadsAProcparThenGetsSetsAndRemoves() throws Exception {
		String file = write("procpar", PROCPAR);
		eval("set h [vnmr load -file " + file + "]");
		assertEquals("sw text dm d2", eval("vnmr get $h"));
		assertEquals("8000", eval("vnmr get $h sw"));
		// The text value begins with the newline that follows its opening quote, and get returns
		// it as a one-element list, so lindex 0 unwraps it.
		assertEquals("\nsecond line", eval("lindex [vnmr get $h text] 0"));
		assertEquals("nny yyy", eval("vnmr get $h dm"));
		assertEquals("0 0.001 0.002", eval("vnmr get $h d2"));
		assertEquals("1 0", eval("list [vnmr exists $h dm] [vnmr exists $h nt]"));
		// rawget with no name gives back the whole file text; trim drops the trailing blank line
		// and final newline before comparing.
		assertEquals(PROCPAR.trim(), eval("vnmr rawget $h"));
		eval("vnmr set $h d2 {1 2}; vnmr set $h tn {H1 C13}");
		// Setting d2 to two values rewrites only the value line, with count 3 becoming 2, and
		// keeps the attribute line and the trailing line unchanged.
		assertEquals("d2 1 1 1e9 0 0 2 1 0 1 64\n2 1 2\n0", eval("vnmr rawget $h d2"));
		// Without -file, load takes the text itself, so tn, which only set created, survives a
		// dump and reload.
		assertEquals("H1 C13", eval("vnmr get [vnmr load [vnmr rawget $h]] tn"));
		// sw was loaded as a numeric value, so a non-numeric value makes set raise a Tcl error.
		assertEquals("1", eval("catch {vnmr set $h sw abc}"));
		eval("vnmr remove $h");
		assertEquals("1", eval("catch {vnmr get $h}"));
	}

	@Test
	public void vnmrErrorsAndTheJavaEntryPoint() throws Exception {
		String file = write("procpar", PROCPAR);
		eval("package require java");
		// The Java entry point returns a handle that the vnmr command accepts like one from vnmr
		// load.
		eval("set h [java::call com.eltalix.datachord.datasets.vendor.VarianCmd processVNMRParFile " + file + "]");
		assertEquals("8000", eval("vnmr get $h sw"));
		assertEquals("1", eval("catch {vnmr load -file " + file + ".none} msg"));
		assertTrue(eval("set msg").contains("procpar.none"));
		assertEquals("1", eval("catch {vnmr get $h nt} msg"));
		assertTrue(eval("set msg").contains("\"nt\" doesn't exist"));
		// A fragment holding only a name and one field is not a complete entry, so loading it
		// raises an error.
		assertEquals("1", eval("catch {vnmr load {sw 3}}"));
	}

	static final String ACQUS = "##TITLE= Parameter file\n##JCAMPDX= 5.0\n$$ comment\n"
			+ "##$BF1= 600.13\n##$EXP= <zg30>\n##$CPDPRG= (0..2)\n<> <waltz 16> <>\n"
			+ "##$D= (0..3)\n3e-06 1\n0.0001 0\n##END=\n";

	@Test
	public void bnmrLoadsAnAcqusThenGetsSetsAndRemoves() throws Exception {
		String file = write("acqus", ACQUS);
		eval("set h [bnmr load -file " + file + "]");
		// Only ##$ entries become parameters; the ##TITLE, ##JCAMPDX, $$ comment and ##END lines
		// are not listed.
		assertEquals("BF1 EXP CPDPRG D", eval("bnmr get $h"));
		assertEquals("600.13", eval("bnmr get $h BF1"));
		assertEquals("zg30", eval("bnmr get $h EXP"));
		// Angle brackets are stripped from string values, and each empty <> becomes an empty list
		// element.
		assertEquals("{} {waltz 16} {}", eval("bnmr get $h CPDPRG"));
		assertEquals("3e-06 1 0.0001 0", eval("bnmr get $h D"));
		assertEquals("1 0", eval("list [bnmr exists $h D] [bnmr exists $h TD]"));
		assertEquals("##$D= (0..3)\n3e-06 1\n0.0001 0", eval("bnmr rawget $h D"));
		eval("bnmr set $h D {1 2}; bnmr set $h EXP zg; bnmr set $h TD 4096");
		// The (0..n) range header is rebuilt from the new value count: two values give (0..1).
		assertEquals("##$D= (0..1)\n1 2", eval("bnmr rawget $h D"));
		// EXP keeps its angle brackets when rewritten, and the new TD is written as a plain scalar
		// entry.
		assertEquals("{##$EXP= <zg>} {##$TD= 4096}", eval("list [bnmr rawget $h EXP] [bnmr rawget $h TD]"));
		assertEquals("BF1 EXP CPDPRG D TD", eval("bnmr get [bnmr load [bnmr rawget $h]]"));
		assertEquals("1", eval("catch {bnmr get $h NS} msg"));
		assertTrue(eval("set msg").contains("\"NS\" doesn't exist"));
		assertEquals("1", eval("catch {bnmr load -file " + file + ".none}"));
		eval("bnmr remove $h");
		assertEquals("1", eval("catch {bnmr get $h}"));
	}
}
