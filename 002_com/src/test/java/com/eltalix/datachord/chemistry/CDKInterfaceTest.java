/*
 * Drives CDKInterface from Tcl: it parses SMILES into project molecules, converts them to CDK
 * containers and back, makes canonical labels, renames atoms by Morgan number and reads molfiles.
 * It also runs two canvas generators that draw per-atom shift labels and bars. PROCS defines
 * helpers that fetch a molecule by name and list its atom names or its bonds as "begin end order",
 * so assertions compare plain strings. eval turns a Tcl error into an AssertionError that carries
 * the script and the interpreter result. badSmilesGivesTclError calls interp.eval directly because
 * there the error is the expected outcome.
 */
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

	/**
	 * Main.createInterp supplies the project commands before PROCS loads java and defines the
	 * helpers.
	 */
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
		// parseSmiles names the atoms by element plus their 1-based position in the SMILES.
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
		// Splitting on "} {" counts the six ring bonds. Counting " 2" finds only order fields,
		// because every atom name starts with a letter.
		assertEquals(bonds, 6, bonds.split("\\} \\{").length);
		assertEquals(bonds, 3, bonds.split(" 2").length - 1);
	}

	@Test
	public void convertCanonLabelsAndMorganNumbers() throws Exception {
		Interp interp = interp();
		// to CDK and back keeps atoms, element types and bond orders
		eval(interp, "java::call $cdk parseSmiles [java::getinterp] acr C=CC=O\n"
				+ "set cm [java::call $cdk convertToCDKMolecule [mol acr]]\n"
				+ "java::call $cdk convertCDKMolecule [java::getinterp] $cm acr2");
		// CDK sees four atoms and three bonds for C=CC=O, and the round trip back to acr2 keeps
		// both double bonds.
		assertEquals("4 3", eval(interp, "list [$cm getAtomCount] [$cm getBondCount]"));
		assertEquals("{C1 C2 2} {C2 C3 1} {C3 O4 2}", eval(interp, "bonds [mol acr2]"));
		// one molecule, two atom orders: the same label for the same atom
		eval(interp, "java::call $cdk parseSmiles [java::getinterp] e1 CCO; java::call $cdk parseSmiles [java::getinterp] e2 OCC");
		String l1 = eval(interp, "[java::call $cdk canonLabels [java::getinterp] [mol e1]] getrange");
		String l2 = eval(interp, "[java::call $cdk canonLabels [java::getinterp] [mol e2]] getrange");
		String[] a = l1.split(" "), b = l2.split(" ");
		// e2 is e1 written backwards, so the labels are compared in reverse order. Equal strings
		// mean each label follows the atom and not its input position.
		assertEquals(l1 + " / " + l2, a[0] + a[1] + a[2], b[2] + b[1] + b[0]);
		assertTrue(l1, !a[0].equals(a[1]) && !a[1].equals(a[2]));
		// canonLabel writes the same labels into the canonValue field of each atom, and they must
		// match the getrange list for e2.
		eval(interp, "java::call $cdk canonLabel [java::getinterp] [mol e2]");
		assertEquals(l2, eval(interp, "set r {}; set v [[mol e2] getAtoms]; for {set i 0} {$i < 3} {incr i} "
				+ "{lappend r [java::field [java::cast com.eltalix.datachord.chemistry.Atom [$v get $i]] canonValue]}; set r"));
		eval(interp, "java::call $cdk morganNumbers [java::getinterp] [mol e1]");
		// atoms renamed to their Morgan numbers with element symbol, such as C-4
		assertTrue(eval(interp, "names [mol e1]").matches("C-\\d+ C-\\d+ O-\\d+"));
	}

	@Test
	public void iodineKeepsItsSymbolIntoCDK() throws Exception {
		Interp interp = interp();
		eval(interp, "java::call $cdk parseSmiles [java::getinterp] mei CI");
		assertEquals("I", eval(interp, "[[java::call $cdk convertToCDKMolecule [mol mei]] getAtom 1] getSymbol"));
	}

	@Test
	public void readMoleculeReadsMolfile() throws Exception {
		// The molfile is built by hand in V2000 layout: a three-line header, a counts line for
		// three atoms and two bonds, fixed-width atom lines, two single-bond lines and M END. The
		// third atom sits at x 2.25, so the coordinate read back can be checked.
		StringBuilder mdl = new StringBuilder("ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n");
		double[][] xy = {{0, 0}, {1.5, 0}, {2.25, 1.299}};
		String[] el = {"C", "C", "O"};
		for (int i = 0; i < 3; i++) {
			mdl.append(String.format("%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0%n", xy[i][0], xy[i][1], 0.0, el[i]));
		}
		mdl.append("  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
		File f = tmp.newFile("eth.mol");
		Files.writeString(f.toPath(), mdl.toString());
		Interp interp = interp();
		eval(interp, "set fh [open " + f.getPath() + "]; set text [read $fh]; close $fh\n"
				+ "set model [java::call $cdk readMolecule $text [java::null]]\n"
				+ "set ac [[$model getMoleculeSet] getAtomContainer 0]\n"
				+ "java::call $cdk convertCDKMolecule [java::getinterp] $ac eth");
		assertEquals("{C1 C2 1} {C2 O3 1}", eval(interp, "bonds [mol eth]"));
		assertEquals("2.25", eval(interp, "[[java::cast com.eltalix.datachord.chemistry.Atom [[[mol eth] getAtoms] get 2]] getPoint 0] getX"));
		// Text that is not a molecule makes readMolecule return a Java null instead of raising a
		// Tcl error.
		assertEquals("1", eval(interp, "java::isnull [java::call $cdk readMolecule {not a molecule} [java::null]]"));
	}

	/** Elements a generator makes for ethanol whose atoms carry shift properties: "class text-or-y1 y2 rgb" each. */
	static final String GEN = "java::call $cdk parseSmiles [java::getinterp] eth CCO\n"
			+ "set cm [java::call $cdk convertToCDKMolecule [mol eth]]\n"
			+ "[$cm getAtom 0] setProperty 13Cppm [java::new {Double double} 18.0]\n"
			+ "[$cm getAtom 1] setProperty 13Cppm [java::new {Double double} 60.0]\n"
			+ "[$cm getAtom 1] setProperty 13CppmA 58.24\n"
			+ "[$cm getAtom 0] setProperty 1Hppm [java::new {Double double} 1.2]\n"
			+ "[$cm getAtom 0] setProperty 1Hppm,2A [java::new {Double double} 1.25]\n"
			+ "proc gen {class mode} {global cm\n"
			+ " set g [java::new com.welledex.swank.canvas.$class]; $g setMode $mode\n"
			+ " set grp [java::cast org.openscience.jchempaint.renderer.elements.ElementGroup [$g generate $cm [java::new org.openscience.jchempaint.renderer.RendererModel]]]\n"
			+ " set r {}; set it [$grp iterator]\n"
			+ " while {[$it hasNext]} {set e [$it next]; set e [java::cast [[$e getClass] getName] $e]; set c [[$e getClass] getSimpleName]\n"
			+ "  if {$c eq {TextElement}} {lappend r [list $c [java::field $e text] [java::field $e scale] [[java::field $e color] getRGB]]\n"
			+ "  } else {lappend r [list $c [format %.3f [java::field $e firstPointY]] [format %.3f [java::field $e secondPointY]] [[java::field $e color] getRGB]]}}\n"
			+ " return $r}\n";

	@Test
	public void generatorsLabelAndMarkAtomsByShift() throws Exception {
		Interp interp = interp();
		// GEN sets Double 13C shifts of 18.0 and 60.0 on atoms 0 and 1, a String 13CppmA on atom
		// 1, and two 1H values on atom 0. gen builds the named generator, sets its mode and lists
		// the elements it makes.
		eval(interp, GEN);
		String y0 = eval(interp, "[[$cm getAtom 0] getPoint2d] getY");
		int red = java.awt.Color.RED.getRGB(), black = java.awt.Color.BLACK.getRGB();
		// predicted 13C in red, assigned (a String property) replaces it in black
		assertEquals("{TextElement 18.0 0.9 " + red + "} {TextElement 58.2 0.9 " + black + "}", eval(interp, "gen AtomPropGenerator 13Cppm"));
		// Mode 13CppmP ignores the String value, so both Double predictions show in red.
		assertEquals("{TextElement 18.0 0.9 " + red + "} {TextElement 60.0 0.9 " + red + "}", eval(interp, "gen AtomPropGenerator 13CppmP"));
		// two 1H values: one above, one below, smaller
		assertEquals("{TextElement 1.20 0.8 " + black + "} {TextElement 1.25 0.8 " + black + "}", eval(interp, "gen AtomPropGenerator 1Hppm"));
		// Mode Off draws nothing.
		assertEquals("", eval(interp, "gen AtomPropGenerator Off"));
		// 18.0 against 20.0: delta 0.4, half-length 0.2+0.3*exp(-0.16); 60.0 is too far for a bar
		double r = 0.2 + 0.3 * Math.exp(-0.16), y = Double.parseDouble(y0);
		// The single bar is vertical at the y of atom 0 and reaches the half-length above and
		// below it: 0.2+0.3*0.852 is about 0.456.
		assertEquals(String.format("{LineElement %.3f %.3f %d}", y - r, y + r, java.awt.Color.GREEN.getRGB()),
				eval(interp, "gen AtomValueGenerator 13Cppm_20.0"));
		// the second shift adds to the distance: 1.2 against 1.0 adds 0.27
		double r2 = 0.2 + 0.3 * Math.exp(-Math.pow(0.4 + 0.2 / 0.75, 2));
		// Worked through: 0.4 + 0.2/0.75 = 0.667, and 0.667 squared is 0.444, so the half-length
		// is 0.2+0.3*exp(-0.444), about 0.392. The bar gets shorter as the distance grows.
		assertEquals(String.format("{LineElement %.3f %.3f %d}", y - r2, y + r2, java.awt.Color.GREEN.getRGB()),
				eval(interp, "gen AtomValueGenerator 13Cppm_20.0_1Hppm_1.0"));
		// No atom carries a 15N property, so nothing is drawn.
		assertEquals("", eval(interp, "gen AtomValueGenerator 15Nppm_120"));
	}

	@Test
	public void badSmilesGivesTclError() throws Exception {
		Interp interp = interp();
		try {
			interp.eval("java::call $cdk parseSmiles [java::getinterp] bad C1CC(");
			fail("no error");
		} catch (TclException e) {
			// Only the start of the message is checked: the rejected SMILES in quotes.
			assertTrue(interp.getResult().toString(), interp.getResult().toString().startsWith("could not parse 'C1CC('"));
		}
	}
}
