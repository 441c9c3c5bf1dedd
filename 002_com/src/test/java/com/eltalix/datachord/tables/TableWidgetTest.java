/*
 * Builds a window through the interpreter, assigns a tablemodel to a table widget in it and reads
 * the Swing table back on the event thread. It checks the title, that frame and table are shown,
 * the header and values, the renderers set by justify, and the TableSorter the table's model is
 * wrapped in. Then it checks path errors and that a disposed window's path can be used again.
 */
package com.eltalix.datachord.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.eltalix.datachord.Main;
import com.welledex.swank.SwkJTable;
import com.welledex.swank.TableSorter;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** A model assigned to a table in a window (needs a display: run under xvfb-run). */
public class TableWidgetTest {

	static String eval(Interp interp, String script) throws Exception {
		interp.eval(script);
		return interp.getResult().toString();
	}

	/** Needs a display (CI runs the tests under xvfb-run); skipped where there is none. */
	@Before
	public void needsDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	public void windowShowsTheModelRows() throws Exception {
		Interp interp = Main.createInterp();
		// The script's result is that of its last command, the table's path.
		assertEquals(".w.t", eval(interp, "toplevel .w -title Peaks; table .w.t"));
		eval(interp, "set t [tablemodel new]; $t setheader {id ppm}; $t addline -1 {1 8.25} {2 10.5} {3 7.125}");
		// justify 1 right is expected to give column 1 a right-aligned DefaultTableCellRenderer,
		// and leftdot gives column 0 a LeftDotRenderer.
		eval(interp, "$t assign .w.t; $t justify 1 right; $t justify 0 leftdot");
		// Widgets.getWidgetObject maps a window path to the Swing object behind it.
		SwkJTable table = (SwkJTable) Widgets.getWidgetObject(interp, ".w.t");
		JFrame frame = (JFrame) Widgets.getWidgetObject(interp, ".w");
		String[] shown = new String[1];
		// Swing components are read on the event thread; the one-element array carries the text
		// out of the lambda, which can only capture effectively final locals.
		SwingUtilities.invokeAndWait(() -> {
			StringBuilder sb = new StringBuilder(frame.getTitle() + " " + frame.isShowing() + " " + table.isShowing());
			sb.append(" ").append(table.getColumnName(1)).append(" ").append(table.getRowCount());
			// Before sorting, the view shows the values in load order.
			for (int r = 0; r < table.getRowCount(); r++) sb.append(" ").append(table.getValueAt(r, 1));
			sb.append(" ").append(((DefaultTableCellRenderer) table.getColumnModel().getColumn(1).getCellRenderer())
					.getHorizontalAlignment() == JLabel.RIGHT);
			sb.append(" ").append(table.getColumnModel().getColumn(0).getCellRenderer() instanceof LeftDotRenderer);
			((TableSorter) table.getModel()).sortByColumn(1);
			sb.append(" ").append(table.getValueAt(0, 0)).append(" ").append(((TableSorter) table.getModel()).modelIndex(0));
			shown[0] = sb.toString();
		});
		assertEquals("Peaks true true ppm 3 8.25 10.5 7.125 true true 3 2", shown[0]);
		// A table under a missing parent fails, and so does a second toplevel with a path already
		// in use.
		assertTrue(eval(interp, "catch {table .x.t} m; set m").equals("bad window path name \".x\""));
		assertTrue(eval(interp, "catch {toplevel .w} m; set m").contains("already exists"));
		SwingUtilities.invokeAndWait(frame::dispose);
		// Lets whatever dispose queued on the event thread run before the path is checked again.
		SwingUtilities.invokeAndWait(() -> { });
		// Once the window is gone, .w.t is no longer a known path, while .w can be created anew
		// and is then disposed.
		assertEquals("bad window path name \".w.t\"", eval(interp, "catch {$t assign .w.t} m; set m"));
		assertEquals(".w", eval(interp, "toplevel .w"));
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".w"))::dispose);
	}

	@Test
	public void fxframeHoldsAJavaFXPanel() throws Exception {
		Interp interp = Main.createInterp();
		// The -width and -height options size the JFXPanel, and the test expects a width of 120
		// once it is shown.
		assertEquals(".fx.p", eval(interp, "toplevel .fx; fxframe .fx.p -width 120 -height 80"));
		Object panel = Widgets.getWidgetObject(interp, ".fx.p");
		boolean[] showing = new boolean[1];
		SwingUtilities.invokeAndWait(() -> showing[0] = ((JFXPanel) panel).isShowing() && ((JFXPanel) panel).getWidth() == 120);
		assertTrue(showing[0]);
		// -title is a toplevel option, not an fxframe one.
		assertEquals("unknown option \"-title\"", eval(interp, "catch {fxframe .fx.q -title x} m; set m"));
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".fx"))::dispose);
	}
}
