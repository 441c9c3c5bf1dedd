/*
 * Wraps Java table models from the chemistry and peak packages in Tcl tablemodel objects, shows
 * each in a table window and compares the rendered text. Each test builds its data in a fresh
 * interpreter, using the mkmol proc for molecules and nv_ commands for constraints and peaks. show
 * then creates the model, applies properties and reads the JTable on the event thread. Windows are
 * disposed after every test.
 */
package com.eltalix.datachord.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** The table models over molecules, constraints, peaks and resonances, shown in a table window. */
public class DataTablesTest {

	/**
	 * Turns a Tcl error into an AssertionError naming the script and its message, so a failure
	 * shows which step broke.
	 */
	static String eval(Interp interp, String script) throws Exception {
		try {
			interp.eval(script);
		} catch (tcl.lang.TclException e) {
			throw new AssertionError(script + ": " + interp.getResult(), e);
		}
		return interp.getResult().toString();
	}

	/** Wraps the Java model in $model as tablemodel $t, shows it in a window and reads it back. */
	static String show(Interp interp, String setup) throws Exception {
		// setup runs after the tablemodel exists and before the window is made; toplevel returns
		// the new path, named after the model's command.
		String w = eval(interp, "set t [tablemodel new $model]; " + setup + "; toplevel .$t");
		// w is kept as a global so a test can find the table again later.
		eval(interp, "set w " + w + "; table $w.t; $t assign $w.t");
		return read((JTable) Widgets.getWidgetObject(interp, w + ".t"));
	}

	/**
	 * The column names come on the first line, then one line per row; null cells print as null,
	 * and empty ones leave two spaces in a row.
	 */
	static String read(JTable table) throws Exception {
		StringBuilder sb = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			for (int c = 0; c < table.getColumnCount(); c++) sb.append(c == 0 ? "" : " ").append(table.getColumnName(c));
			for (int r = 0; r < table.getRowCount(); r++) {
				sb.append("\n");
				for (int c = 0; c < table.getColumnCount(); c++) sb.append(c == 0 ? "" : " ").append(table.getValueAt(r, c));
			}
		});
		return sb.toString();
	}

	/** mkmol name atoms ?resName?: polymer A, residue 1, atoms {name {{x y z} ...}}. */
	static final String MKMOL = "package require java\n"
			+ "proc mkmol {name atoms {rname ALA}} {\n"
			+ " set p com.eltalix.datachord.chemistry; set mol [java::new $p.Molecule $name]\n"
			+ " set poly [java::new $p.Polymer A]; set res [java::new $p.Residue 1 $rname]\n"
			+ " $poly addResidue $res; $mol addEntity $poly $name\n"
			+ " foreach {a xyzs} $atoms {set atom [java::new $p.Atom $a {}]; $res addAtom $atom; set i 0\n"
			+ "  foreach xyz $xyzs {$atom setPoint $i [eval java::new $p.Point3 $xyz]; incr i}}}";

	/** Needs a display (CI runs the tests under xvfb-run); skipped where there is none. */
	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Every test opens toplevels, so all windows are disposed, not only those a test
			// named.
			for (Window window : Window.getWindows()) window.dispose();
		});
	}

	static Interp interp() throws Exception {
		Interp interp = Main.createInterp();
		eval(interp, MKMOL);
		return interp;
	}

	@Test
	public void moleculeTableShowsTheAtoms() throws Exception {
		Interp interp = interp();
		eval(interp, "mkmol mtab {HA {{0 0 0}} HB1 {{0 0 3}}} SER; mkmol mtab2 {N {{0 0 0}}}");
		eval(interp, "set model [java::new com.eltalix.datachord.chemistry.tables.MoleculeTableModel]");
		// Only mtab's two atoms pass the filter; 8.25 written at row 1, column 7 lands in the PPM
		// cell of A:1.HB1.
		String shown = show(interp, "$t property filter mtab:*.*.*; $model setValueAt [java::new Double 8.25] 1 7");
		assertEquals("COORDSET ENTITY SEQ RES ATOM EQUIV STEREO PPM RPPM SPPM DPPM\n"
				+ "A:1.HA A 1 SER HA  false null null null null\nA:1.HB1 A 1 SER HB1  false 8.25 null null null", shown);
		assertEquals("0 1 mtab:*.*.*", eval(interp, "list [$t method residueRow1 1] [$t method residueRow2 1] [$t property filter]"));
	}

	@Test
	public void constraintTablesShowTheConstraints() throws Exception {
		Interp interp = interp();
		eval(interp, "mkmol ctab {N {{1 0 0}} CA {{0 0 0}} C {{0 0 1}} O {{0.5 0.8660254 1}}}");
		// N at (1,0,0) and O at (0.5,0.866,1) lie 60 degrees apart about the CA-C axis along z.
		// That is inside 50 to 75, so Viol shows 0.0.
		eval(interp, "nv_angleConstraint clear all; nv_angleConstraint activeset phi -create; nv_angleConstraint add chi A:1.N 1.CA 1.C 1.O 50 75");
		eval(interp, "set model [java::new com.eltalix.datachord.chemistry.tables.AngleConstraintTable]");
		// Foo names no column and is left out of the header.
		String[] angles = show(interp, "$t property columns {ID Foo Name Lower Upper Viol}").split("\n");
		assertEquals("ID Name Lower Upper Viol|0 chi 50.0 75.0 0.0", angles[0] + "|" + angles[1]);
		eval(interp, "nv_disCon clear; set g {com.eltalix.datachord.chemistry.SpatialSetGroup String}");
		eval(interp, "set pl [java::new com.eltalix.datachord.datasets.peaks.PeakList ctabnoe 2]; $pl addPeak");
		// Making the Noe puts it among the constraints the table reads, giving one row after
		// nv_disCon clear.
		eval(interp, "java::new com.eltalix.datachord.chemistry.constraints.Noe [$pl getPeak 0] [java::new $g 1.N] [java::new $g 1.O] 1.0");
		eval(interp, "set model [java::new com.eltalix.datachord.chemistry.tables.NOEConstraintTable]");
		String[] noes = show(interp, "").split("\n");
		assertEquals(2, noes.length);
		assertTrue(noes[1].startsWith("0 ctabnoe M 0 true  1 0 A:1.N A ALA 1 N A:1.O A ALA 1 O"));
		// with a filter, the group that matches it comes first
		eval(interp, "set model [java::new com.eltalix.datachord.chemistry.tables.NOEConstraintTable]");
		assertEquals("H1 H2\nO N", show(interp, "$t property filter 1.O; $t property columns {H1 H2}"));
	}

	@Test
	public void peakTableFollowsItsPeaks() throws Exception {
		Interp interp = interp();
		eval(interp, "nv_peak addlist ptab H N; nv_peak add ptab 2");
		eval(interp, "nv_peak elem intensity ptab.0 100; nv_peak elem 1.ppm ptab.0 8.25; nv_peak elem 2.label ptab.1 HN");
		eval(interp, "set model [java::new com.eltalix.datachord.datasets.peaks.tables.PeakTableModel]");
		// without a header each dimension has its own twelve columns; the second one's label is 29
		eval(interp, "$model setPeakList ptab");
		assertEquals("label HN", eval(interp, "list [$model getColumnName 29] [[$model getValueAt 1 29] toString]"));
		// With a header, ppm and label expand to one column per dimension; unset shifts read 0.0
		// and unset labels are empty.
		assertEquals("id intensity ppm1 ppm2 label1 label2\n0 100.0 8.25 0.0  \n1 0.0 0.0 0.0  HN",
				show(interp, "$t property peaklist ptab; $t setheader {id intensity ppm label}"));
		JTable table = (JTable) Widgets.getWidgetObject(interp, eval(interp, "set w") + ".t");
		int[] events = new int[1];
		table.getModel().addTableModelListener(e -> events[0]++);
		eval(interp, "nv_peak elem intensity ptab.1 5");
		// An empty run on the event thread lets the event from the intensity change arrive before
		// counting.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, events[0]);
		// Index 2 of the text is peak 1, after the header and peak 0.
		assertEquals("1 5.0 0.0 0.0  HN", read(table).split("\n")[2]);
	}

	@Test
	public void resonanceTableShowsTheResonancesOfACondition() throws Exception {
		Interp interp = interp();
		eval(interp, "nv_peak addlist rtab H N; nv_peak add rtab; nv_peak elem 1.ppm rtab.0 8.25; nv_peak elem 2.ppm rtab.0 120.5");
		eval(interp, "nv_peak sample condition rtab rcond");
		eval(interp, "set model [java::new com.eltalix.datachord.datasets.peaks.tables.ResonanceTableModel]");
		String[] rows = show(interp, "$t property condition rcond").split("\n");
		assertEquals("id label atom peak dim npeaks ppmavg ppmdev nviol", rows[0]);
		assertEquals(3, rows.length);
		// The id column is cut off at the first space. Each resonance has one peak, an average
		// printed with four decimals and zero deviation.
		assertEquals("   rtab.0 H 1 8.2500 0.0000 0", rows[1].substring(rows[1].indexOf(' ')));
		assertEquals("   rtab.0 N 1 120.5000 0.0000 0", rows[2].substring(rows[2].indexOf(' ')));
	}
}
