/*
 * Tests nv_angleConstraint and nv_disCon against small molecules built by the mkmol Tcl proc in
 * MKMOL. mkmol wraps java::new calls to make a Molecule with one polymer A and one residue 1, and
 * gives each atom one point per listed structure. interp and eval are shared with the other
 * chemistry tests. interp loads MKMOL into a fresh project interpreter, and eval returns the Tcl
 * result, or fails the test with the script and the error text.
 */
package com.eltalix.datachord.chemistry;

import static org.junit.Assert.assertEquals;

import com.eltalix.datachord.Main;

import org.junit.Test;

import tcl.lang.Interp;

/** nv_angleConstraint and nv_disCon on a molecule built from Tcl through java::. */
public class ConstraintCmdsTest {

	/** mkmol name atoms ?resName?: polymer A, residue 1 (ALA), atoms {name {x y z} ?{x y z}?} per structure. */
	static final String MKMOL = "package require java\n"
			+ "proc mkmol {name atoms {rname ALA}} {\n"
			+ " set p com.eltalix.datachord.chemistry\n"
			+ " set mol [java::new $p.Molecule $name]\n"
			+ " set poly [java::new $p.Polymer A]\n"
			+ " set res [java::new $p.Residue 1 $rname]\n"
			+ " $poly addResidue $res\n"
			+ " $mol addEntity $poly $name\n"
			+ " foreach {a xyzs} $atoms {\n"
			+ "  set atom [java::new $p.Atom $a {}]\n"
			+ "  $res addAtom $atom\n"
			+ "  set i 0\n"
			+ "  foreach xyz $xyzs {$atom setPoint $i [eval java::new $p.Point3 $xyz]; incr i}\n"
			+ " }\n"
			+ "}\n";

	static Interp interp() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval(MKMOL);
		return interp;
	}

	static String eval(Interp interp, String script) throws Exception {
		try {
			interp.eval(script);
		} catch (tcl.lang.TclException e) {
			throw new AssertionError(script + ": " + interp.getResult(), e);
		}
		return interp.getResult().toString();
	}

	@Test
	public void angleConstraintSetsAndStatsOverTwoStructures() throws Exception {
		Interp interp = interp();
		// dihedral N-CA-C-O is 60 degrees in structure 0 and 80 in structure 1
		eval(interp, "mkmol ang {N {{1 0 0} {1 0 0}} CA {{0 0 0} {0 0 0}} C {{0 0 1} {0 0 1}}"
				+ " O {{0.5 0.8660254 1} {0.17364818 0.98480775 1}}}");
		// clear all empties every angle set, so the counts below start from zero.
		eval(interp, "nv_angleConstraint clear all");
		// -create makes the missing set phi and activates it, and lists then shows it next to
		// default.
		assertEquals("phi", eval(interp, "nv_angleConstraint activeset phi -create"));
		assertEquals("default phi", eval(interp, "nv_angleConstraint lists"));
		// add returns the index of the new constraint. A spec with the A: prefix and one without
		// it name atoms of the same residue.
		assertEquals("0", eval(interp, "nv_angleConstraint add chi A:1.N 1.CA 1.C 1.O 50 75"));
		assertEquals("1", eval(interp, "nv_angleConstraint n"));
		assertEquals("55.0", eval(interp, "nv_angleConstraint elem lower 0 55"));
		assertEquals("A:1.N A:1.CA A:1.C A:1.O", eval(interp, "nv_angleConstraint elem atoms 0"));
		eval(interp, "nv_angleConstraint off 0");
		assertEquals("0", eval(interp, "nv_angleConstraint elem active 0"));
		eval(interp, "nv_angleConstraint on 0");
		assertEquals("1", eval(interp, "nv_angleConstraint elem active 0"));
		eval(interp, "nv_angleConstraint angstat");
		// The bounds are now 55 to 75. Structure 0 at 60 is inside and structure 1 at 80 is above,
		// so frac is 0.5. sdev is sqrt((10^2+10^2)/1) = 14.142, which divides by n-1. The median
		// is dropped and the numbers are rounded to three places before comparing.
		assertEquals("mean 70.0 sdev 14.142 min 60.0 max 80.0 violations -+ frac 0.5",
				eval(interp, "set r {}; foreach {k v} [nv_angleConstraint angstat 0] {if {$k ne \"median\"}"
						+ " {lappend r $k [expr {[string is double $v] ? round($v*1000)/1000.0 : $v}]}}; set r"));
		assertEquals("default", eval(interp, "nv_angleConstraint activeset default"));
		// Sets are kept apart: default is empty even though phi holds a constraint.
		assertEquals("0", eval(interp, "nv_angleConstraint n"));
		// clear without all empties only the active set, phi.
		eval(interp, "nv_angleConstraint activeset phi; nv_angleConstraint clear");
		assertEquals("0", eval(interp, "nv_angleConstraint n"));
	}

	@Test
	public void angleConstraintErrors() throws Exception {
		Interp interp = interp();
		eval(interp, "mkmol angerr {N {{1 0 0}} CA {{0 0 0}} C {{0 0 1}} O {{0 1 1}}}");
		eval(interp, "nv_angleConstraint clear all");
		assertEquals("Angle Set \"nope\" doesn't exist",
				eval(interp, "catch {nv_angleConstraint activeset nope} m; set m"));
		// add requires each spec to match one atom, so the wildcard 1.H* is rejected.
		assertEquals("nv_angleConstraint add: atom \"1.H*\" doesn't match single atom",
				eval(interp, "catch {nv_angleConstraint add x 1.N 1.CA 1.C 1.H* 0 1} m; set m"));
		assertEquals("Couldn't find Angle Constraint 3", eval(interp, "catch {nv_angleConstraint off 3} m; set m"));
	}

	@Test
	public void distanceConstraintElemOnOffClear() throws Exception {
		Interp interp = interp();
		eval(interp, "mkmol dis {HA {{0 0 0} {0 0 0}} HB1 {{3 0 0} {6 0 0}} HB2 {{0 4 0} {0 4 0}}}");
		eval(interp, "nv_disCon clear");
		// g is a constructor signature for SpatialSetGroup that takes a String, so java::new
		// builds atom groups from specs such as 1.HB*.
		eval(interp, "set g {com.eltalix.datachord.chemistry.SpatialSetGroup String}");
		// Constructing a DistanceConstraint is enough for nv_disCon to count it; no separate add
		// is made.
		eval(interp, "java::new com.eltalix.datachord.chemistry.constraints.DistanceConstraint"
				+ " [java::new $g 1.HA] [java::new $g 1.HB1] 1.8 5.0");
		eval(interp, "java::new com.eltalix.datachord.chemistry.constraints.DistanceConstraint"
				+ " [java::new $g 1.HA] [java::new $g 1.HB*] 1.8 3.5");
		assertEquals("2", eval(interp, "nv_disCon n"));
		// 1.HB* expands to HB1 and HB2, listed as one group with the residue written once.
		assertEquals("A:1.HB1,HB2", eval(interp, "nv_disCon elem atoms2 1"));
		// per structure: 3 and 6; the mean is 4.5
		assertEquals("4.5", eval(interp, "nv_disCon elem mean 0"));
		// r^-6 sums: 2.919 from 3 and 4 in structure 0, 3.944 from 6 and 4 in structure 1
		assertEquals("3.432", eval(interp, "format %.3f [nv_disCon elem mean 1]"));
		// elem upper with a value sets the bound and returns it as a double.
		assertEquals("4.0", eval(interp, "nv_disCon elem upper 1 4"));
		eval(interp, "nv_disCon off 1");
		assertEquals("0 1", eval(interp, "list [nv_disCon elem active 1] [nv_disCon elem active 0]"));
		eval(interp, "nv_disCon on 1");
		assertEquals("1", eval(interp, "nv_disCon elem active 1"));
		// on and off take a constraint index, and an index past the last constraint is an error.
		assertEquals("Couldn't find Distance Constraint 7", eval(interp, "catch {nv_disCon on 7} m; set m"));
		eval(interp, "nv_disCon clear");
		assertEquals("0", eval(interp, "nv_disCon n"));
	}
}
