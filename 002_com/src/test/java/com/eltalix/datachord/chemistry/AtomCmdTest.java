/*
 * Exercises nv_atom on an alanine-like residue. alanine builds polymer A, residue 1, with atoms N,
 * CA, C and CB, bonds them, and adds three hydrogens to CB and one to N. Only CA gets two
 * coordinate sets. Each test takes a fresh interpreter, so the renames, renumbering and removals
 * in one test never reach the other.
 */
package com.eltalix.datachord.chemistry;

import static com.eltalix.datachord.chemistry.ConstraintCmdsTest.eval;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tcl.lang.Interp;

/** nv_atom on a molecule built from Tcl through java:: (see ConstraintCmdsTest.MKMOL). */
public class AtomCmdTest {

	static Interp alanine() throws Exception {
		Interp interp = ConstraintCmdsTest.interp();
		eval(interp, "mkmol ala {N {{0 0 0}} CA {{1 2 3} {2 2 3}} C {{2 0 0}} CB {{1 1 1}}}");
		eval(interp, "nv_atom bond 1.N 1.CA 1; nv_atom bond 1.CA 1.C 1; nv_atom bond 1.CA 1.CB 1");
		eval(interp, "foreach h {HB1 HB2 HB3} {nv_atom add 1.CB $h H 1}; nv_atom add 1.N H H 1");
		return interp;
	}

	@Test
	public void editsTopologyAndNames() throws Exception {
		Interp interp = alanine();
		assertEquals("1.HB1 1.HB2 1.HB3", eval(interp, "nv_atom elem child 1.CB"));
		assertEquals("A:1.CB", eval(interp, "nv_atom elem parent A:1.HB1"));
		assertEquals("1.HB2 1.HB3", eval(interp, "nv_atom elem equiv 1.HB1"));
		assertEquals("MB QB 1", eval(interp, "list [nv_atom elem pseudo1 1.HB2] [nv_atom elem pseudo2 1.HB2] [nv_atom elem sstereo 1.HB2]"));
		assertEquals("A:1.CA", eval(interp, "nv_atom elem rotgroup 1.HB3"));
		assertEquals("HN ALA A", eval(interp, "list [nv_atom elem aname 1.H HN] [nv_atom elem rname 1.HN] [nv_atom elem entity 1.HN]"));
		// Setting seq through 1.CA renumbers the whole residue to 5, so later specs use 5.x; iseq
		// still reads 0.
		assertEquals("5 5 0", eval(interp, "list [nv_atom elem seq 1.CA 5] [nv_atom elem rnum 5.C] [nv_atom elem iseq 5.C]"));
		assertEquals("N", eval(interp, "nv_atom elem aname 1"));
		// After the renumbering, 1.CA names no atom, and num returns -1 instead of raising an
		// error.
		assertEquals("1 -1", eval(interp, "list [nv_atom num 5.CA] [nv_atom num 1.CA]"));
		eval(interp, "nv_atom remove 5.HB3");
		// Removing HB3 also drops it from the child list of CB.
		assertEquals("-1 {5.HB1 5.HB2}", eval(interp, "list [nv_atom num 5.HB3] [nv_atom elem child 5.CB]"));
		assertEquals("HA1 CD1 HN", eval(interp, "list [nv_atom convert -iupac2xplor GLY HA3]"
				+ " [nv_atom convert -xplor2iupac ILE CD] [nv_atom convert -iupac2xplor ALA H]"));
		// The error texts differ by subcommand: bond names the spec it could not find, remove
		// gives only "unknown atom", and elem mass says "invalid atom".
		assertEquals("unknown atom 9.X", eval(interp, "catch {nv_atom bond 5.N 9.X 1} m; set m"));
		assertEquals("unknown atom", eval(interp, "catch {nv_atom remove 9.X} m; set m"));
		assertEquals("invalid atom 99", eval(interp, "catch {nv_atom elem mass 99} m; set m"));
		assertEquals("must specify one of \"-xplor2iupac\" or \"-iupac2xplor\"",
				eval(interp, "catch {nv_atom convert ALA ALA H} m; set m"));
	}

	@Test
	public void coordinatesShiftsAndProperties() throws Exception {
		Interp interp = alanine();
		assertEquals("{1.0 2.0 3.0} {2.0 2.0 3.0}", eval(interp, "nv_atom coords 1.CA"));
		// -avg averages over the structures: CA at (1,2,3) and (2,2,3) gives 1.5 2.0 3.0.
		assertEquals("1.5 2.0 3.0", eval(interp, "nv_atom coords 1.CA -avg"));
		// A ":1" suffix picks structure 1, so 1.CA:1 has x 2.0. Without a suffix, structure 0 is
		// used, as the 1.0 of CB shows.
		assertEquals("2.0 1.0", eval(interp, "list [nv_atom elem x 1.CA:1] [nv_atom elem x 1.CB]"));
		assertEquals("52.3 0.1 52.3", eval(interp, "list [nv_atom elem ppm 1.CA 52.3] [nv_atom elem eppm 1.CA 0.1] [nv_atom elem ppm 1.CA]"));
		// Writing through 1.CA:-1, and later through 1.CA:1, leaves the plain 1.CA value at 52.3.
		// So with ppm the suffix selects a separate shift slot, and an empty value then reads back
		// empty.
		assertEquals("50.0 52.3", eval(interp, "list [nv_atom elem ppm 1.CA:-1 50.0] [nv_atom elem ppm 1.CA]"));
		assertEquals("8.1 {}", eval(interp, "list [nv_atom elem ppm 1.CA:1 8.1] [nv_atom elem ppm 1.CA {}]"));
		assertEquals("2", eval(interp, "nv_atom elem stereo 1.CA 2"));
		assertEquals("C N 90.0", eval(interp, "list [nv_atom elem symbol 1.CA] [nv_atom elem symbol 1.CA N]"
				+ " [expr {round([nv_atom elem dihedral 1.CA 90]*1000)/1000.0}]"));
		// The resonance is made with a null contribution. It is set on the atom by its ID and read
		// back as the same ID; {} unsets it, and an unknown ID is an error that names the command
		// and the atom.
		eval(interp, "set r [java::new {com.eltalix.datachord.datasets.peaks.Resonance"
				+ " com.eltalix.datachord.datasets.peaks.PeakDimContrib} [java::null]]");
		assertEquals("1", eval(interp, "expr {[nv_atom elem resonance 1.CA [$r getIDString]] eq [$r getIDString]}"));
		assertEquals("", eval(interp, "nv_atom elem resonance 1.CA {}"));
		assertEquals("atom elem resonance 1.CA: invalid resonance", eval(interp, "catch {nv_atom elem resonance 1.CA 999999} m; set m"));
	}
}
