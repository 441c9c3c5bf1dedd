/*
 * Runs mybinary, xml, channel search and zipfile in a fresh interpreter from Main.createInterp,
 * with input files written into a per-test TemporaryFolder. Each test compares results as strings
 * and checks an error case through catch, since eval lets a TclException escape.
 */
package com.eltalix.datachord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcl.lang.Interp;

/** mybinary, xml, channel search and zipfile, run as the start loads them. */
public class SmallCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	/**
	 * Tcl reads backslashes as escapes, so Windows paths are turned to forward slashes before they
	 * go into a script.
	 */
	static String path(File f) {
		return f.getAbsolutePath().replace('\\', '/');
	}

	@Test
	public void mybinaryReadsValuesAtByteOffsets() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, "set b [binary format SIId 7 258 -3 2.5]");
		assertEquals("258", eval(interp, "mybinary -int $b 2"));
		// 258 is stored as 00 00 01 02; read little-endian that is 0x02010000 = 33619968.
		assertEquals("33619968", eval(interp, "mybinary -little -int $b 2"));
		assertEquals("-3", eval(interp, "mybinary -int $b 6"));
		assertEquals("2.5", eval(interp, "mybinary -double $b 10"));
		assertEquals("7", eval(interp, "mybinary -short $b 0"));
		// Offset 18 is the end of the buffer, so no int fits there.
		assertTrue(eval(interp, "catch {mybinary -int $b 18} msg; set msg").contains("larger than buffer size"));
	}

	@Test
	public void xmlCallsTheTclProcsForElementsAndText() throws Exception {
		File f = tmp.newFile("a.xml");
		Files.write(f.toPath(), "<root><peak id=\"p1\" ppm=\"8.2\">first peak</peak></root>".getBytes());
		Interp interp = Main.createInterp();
		// The procs are called by name; the global array xml holds the current element's name
		// under element and its attributes by name, as ppm shows.
		eval(interp, "set log {}; proc xmlStartElement {} {global xml log; lappend log start $xml(element)}");
		eval(interp, "proc xmlEndElement {} {global log; lappend log end}");
		eval(interp, "proc xmlCharacters {text} {global log xml; lappend log $text $xml(ppm)}");
		eval(interp, "xml " + path(f));
		assertEquals("start root start peak {first peak} 8.2 end end", eval(interp, "set log"));
		assertEquals("1", eval(interp, "catch {xml " + path(f) + ".none}"));
	}

	@Test
	public void channelSearchFindsTheMatchingLineOrEndsAtEndOfFile() throws Exception {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "title\nNUMBER 12\nlast\n".getBytes());
		Interp interp = Main.createInterp();
		eval(interp, "set ch [open " + path(f) + "]");
		// The lower-case pattern matches "NUMBER 12", so the search ignores case; with no match it
		// gives -1 and sets the variable to "".
		assertEquals("9", eval(interp, "channel search $ch {number.*} line"));
		assertEquals("NUMBER 12", eval(interp, "set line"));
		assertEquals("-1", eval(interp, "channel search $ch {absent} line"));
		assertEquals("", eval(interp, "set line"));
		eval(interp, "close $ch");
	}

	@Test
	public void zipfileExtractsEveryEntry() throws Exception {
		File zip = tmp.newFile("a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("top.txt"));
			out.write("one".getBytes());
			// No directory entry is written for sub, so extraction has to make that folder itself.
			out.putNextEntry(new ZipEntry("sub/inner.txt"));
			out.write("two".getBytes());
		}
		File dir = tmp.newFolder("out");
		Interp interp = Main.createInterp();
		eval(interp, "zipfile extract " + path(dir) + " " + path(zip));
		assertEquals("one", new String(Files.readAllBytes(new File(dir, "top.txt").toPath())));
		assertEquals("two", new String(Files.readAllBytes(new File(dir, "sub/inner.txt").toPath())));
		assertTrue(eval(interp, "catch {zipfile extract " + path(dir) + " nofile.zip} m; set m").startsWith("Couldn't find"));
	}
}
