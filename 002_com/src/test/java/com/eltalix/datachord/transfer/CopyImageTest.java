/*
 * Each test opens a 400 by 300 toplevel .w, draws a spectrum in it, runs copyimage on it and reads
 * the system clipboard back. copy returns the image size and, when asked, the clipboard text, and
 * tearDown disposes .w on the event thread.
 */
package com.eltalix.datachord.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/**
 * copyimage of both kinds of spectrum window (400 x 300) puts their image on the clipboard (needs a
 * display: run under xvfb-run).
 */
public class CopyImageTest {
	Interp interp;

	@Before
	public void setUp() throws Exception {
		// When there is no display, Assume stops setUp before interp is set, which is why tearDown
		// checks for null.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		interp = Main.createInterp();
		interp.eval("toplevel .w -width 400 -height 300");
	}

	@After
	public void tearDown() throws Exception {
		if (interp == null) return;
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".w"))::dispose);
	}

	/** Copies the window; returns the clipboard image's size and, if asked, its text. */
	String copy(String win, boolean text) throws Exception {
		interp.eval(win + " copyimage");
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The cast relies on copyimage having put a BufferedImage under the image flavour.
		BufferedImage image = (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
		return image.getWidth() + "x" + image.getHeight() + (text ? " " + clipboard.getData(DataFlavor.stringFlavor) : "");
	}

	@Test
	public void spectrumWidgetCopiesItsImage() throws Exception {
		// update runs pending events so the widget is laid out and drawn before it is copied.
		interp.eval("spectrum .w.s; update");
		assertEquals("400x300", copy(".w.s", false));
		// A plain spectrum widget puts no text on the clipboard.
		assertFalse(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
	}

	@Test
	public void canvasSpectrumCopiesImageAndText() throws Exception {
		// getCopy is replaced by a proc that returns fixed text, which the copy is expected to
		// carry as its text; the shape's command name is s, then the canvas path, then the item
		// id, as in s.w.c.1.
		interp.eval("proc ::spectrum::getCopy {args} {return {pk.nv at 20 12}}\n"
				+ "canvas .w.c -width 400 -height 300\n"
				+ ".w.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
				+ "set s s.w.c.[.w.c create spectrum 0 0 1 1 -transformer frac]; update");
		assertEquals("400x300 pk.nv at 20 12", copy("$s", true));
	}
}
