/*
 * Writes a small HTML file into a temporary folder, opens it with ekit in a new window and reads
 * the pane back on the Swing event thread. The expected text joins the content type, editability,
 * whether the pane is shown and the document text with runs of whitespace collapsed. ekit under a
 * missing parent must fail, and the window is disposed at the end.
 */
package com.eltalix.datachord.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** ekit: an HTML pane in a window showing a file (needs a display: run under xvfb-run). */
public class EkitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void paneShowsTheHtmlFile() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File html = tmp.newFile("notes.html");
		Files.write(html.toPath(), "<html><body><h1>Sample 7</h1><p>HSQC at <b>25 C</b></p></body></html>".getBytes());
		Interp interp = Main.createInterp();
		// The braces keep a temporary path with spaces as one Tcl word.
		interp.eval("toplevel .ed; ekit .ed.e {" + html + "}");
		assertEquals(".ed.e", interp.getResult().toString());
		JEditorPane pane = (JEditorPane) Widgets.getWidgetObject(interp, ".ed.e");
		String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// getText throws a checked BadLocationException, so any failure becomes the shown
				// text and the assertion reports it.
				shown[0] = pane.getContentType() + " " + pane.isEditable() + " " + pane.isShowing() + " "
						+ pane.getDocument().getText(0, pane.getDocument().getLength()).trim().replaceAll("\\s+", " ");
			} catch (Exception e) {
				shown[0] = e.toString();
			}
		});
		assertEquals("text/html true true Sample 7 HSQC at 25 C", shown[0]);
		interp.eval("catch {ekit .none.e} m; set m");
		assertEquals("bad window path name \".none\"", interp.getResult().toString());
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".ed"))::dispose);
	}
}
