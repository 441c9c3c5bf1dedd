package com.eltalix.datachord.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import com.eltalix.datachord.Main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcl.lang.Interp;
import tcl.lang.TclException;

/** CDKInterface and the structure-drawing generators, reached from Tcl through java::. */
public class CDKInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** cdk: CDKInterface; mol name: the project Molecule; bonds m: "a1 a2 order" per bond. */
	static final String PROCS = "package require java\n"
			+ "set cdk com.eltalix.datachord.chemistry.CDKInterface\n"
			+ "proc mol {name} {java::call com.eltalix.datachord.chemistry.Molecule get $name}\n"
			+ "proc bonds {m} {set r {}; set v [$m getMoleculeBonds]\n"
			+ " for {set i 0} {$i < [$v size]} {incr i} {set b [java::cast com.eltalix.datachord.chemistry.Bond [$v get $i]]\n"
			+ "  lappend r \"[[java::field $b begin] getName] [[java::field $b end] getName] [java::field $b order]\"}\n"
			+ " return $r}\n"
			+ "proc names {m} {set r {}; set v [$m getAtoms]\n"
			+ " for {set i 0} {$i < [$v size]} {incr i} {lappend r [[java::cast com.eltalix.datachord.chemistry.Atom [$v get $i]] getName]}\n"
			+ " return $r}\n";

	static Interp interp() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval(PROCS);
		return interp;
	}

	static String eval(Interp interp, String script) throws Exception {
		try {
			interp.eval(script);
		} catch (TclException e) {
			throw new AssertionError(script + ": " + interp.getResult(), e);
		}
		return interp.getResult().toString();
	}

	@Test
	public void parseSmilesMakesMoleculeWithCoordinatesAndBondOrders() throws Exception {
		Interp interp = interp();
		eval(interp, "java::call $cdk parseSmiles [java::getinterp] eth CCO");
		assertEquals("C1 C2 O3", eval(interp, "names [mol eth]"));
		assertEquals("{C1 C2 1} {C2 O3 1}", eval(interp, "bonds [mol eth]"));
		// 2-D coordinates: bonded atoms about 1.5 apart, z 0
		String d = eval(interp, "set a [[mol eth] getAtoms]; set p [[java::cast com.eltalix.datachord.chemistry.Atom [$a get 0]] getPoint 0]\n"
				+ "set q [[java::cast com.eltalix.datachord.chemistry.Atom [$a get 1]] getPoint 0]\n"
				+ "list [expr {hypot([$p getX]-[$q getX],[$p getY]-[$q getY])}] [$p getZ]");
		assertEquals(1.5, Double.parseDouble(d.split(" ")[0]), 0.01);
		assertEquals(0.0, Double.parseDouble(d.split(" ")[1]), 0.0);
		// benzene: kekulé bond orders, three double bonds
		eval(interp, "java::call $cdk parseSmiles [java::getinterp] benz c1ccccc1");
		String bonds = eval(interp, "bonds [mol benz]");
		assertEquals(bonds, 6, bonds.split("\\} \\{").length);
		assertEquals(bonds, 3, bonds.split(" 2").length - 1);
		System.out.println(bonds);
	}

	@Test
	public void badSmilesGivesTclError() throws Exception {
		Interp interp = interp();
		try {
			interp.eval("java::call $cdk parseSmiles [java::getinterp] bad C1CC(");
			fail("no error");
		} catch (TclException e) {
			System.out.println("ERR: " + interp.getResult());
		}
	}
}
