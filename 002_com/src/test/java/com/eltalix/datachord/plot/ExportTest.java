/*
 * Builds a 400 x 300 spectrum window over the two-peak dataset in a fresh Tcl interpreter, then
 * drives the export command to write it as PNG and in four vector formats into a temporary folder.
 * Each file is read back: the PNG for its pixel size, and the SVG, PDF, PS and EMF text for vector
 * content and page setup. A spectrum item on a canvas is also exported to SVG. The test then
 * checks the bad-path error and closes both windows and the dataset at the end.
 */
package com.eltalix.datachord.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.eltalix.datachord.TwoPeakSpectrum;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** export of a spectrum window to PNG, SVG, PDF, PS and EMF (needs a display: run under xvfb-run). */
public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the whole file into one string; binary formats are read as ISO-8859-1, which maps
	 * every byte to one char, so string offsets equal byte offsets.
	 */
	static String read(File dir, String name, java.nio.charset.Charset cs) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), cs);
	}

	@Test
	public void exportsASpectrumWindowToFiles() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Interp interp = Main.createInterp();
		File dir = tmp.getRoot();
		interp.eval(TwoPeakSpectrum.dataset(dir) + "toplevel .w -width 400 -height 300; spectrum .w.s; update; .w.s dataset ds; .w.s draw");
		String png = new File(dir, "s.png").toString();
		interp.eval("export -mode png -filename {" + png + "} .w.s");
		BufferedImage image = ImageIO.read(new File(png));
		// The PNG takes the toplevel's 400 x 300 size.
		assertEquals("400x300", image.getWidth() + "x" + image.getHeight());
		for (String mode : new String[]{"svg", "pdf", "ps", "emf"}) {
			interp.eval("export -mode " + mode + " -filename {" + dir + "/s." + mode + "} .w.s");
		}
		// a spectrum item on a canvas too: both SVGs hold paths and no image
		interp.eval("toplevel .c; canvas .c.c; .c.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
				+ "set s s.c.c.[.c.c create spectrum 0 0 1 1 -transformer frac]; update\n"
				+ "$s dataset ds; $s draw; export -mode svg -filename {" + dir + "/c.svg} .c.c");
		for (String svg : new String[]{read(dir, "s.svg", StandardCharsets.UTF_8), read(dir, "c.svg", StandardCharsets.UTF_8)}) {
			assertTrue(svg.contains("<path") && !svg.contains("<image"));
		}
		// PDF and PS on a Letter page, landscape; PDF and EMF hold no image either
		String pdf = read(dir, "s.pdf", StandardCharsets.ISO_8859_1);
		assertTrue(pdf.contains("/MediaBox [0.0000 0.0000 791.00 612.00]") && !pdf.contains("/Subtype /Image"));
		assertTrue(read(dir, "s.ps", StandardCharsets.ISO_8859_1).contains("612 791 setpagesize"));
		String emf = read(dir, "s.emf", StandardCharsets.ISO_8859_1);
		// An EMF file carries the signature " EMF" at byte 40. 400 * 300 * 4 = 480000 is the size
		// of the window's raw 32-bit pixels, so a shorter file cannot hold the window as an
		// uncompressed bitmap.
		assertTrue(emf.substring(40, 44).equals(" EMF") && emf.length() < 400 * 300 * 4);
		interp.eval("catch {export -mode png .w.none} m; set m");
		assertEquals("bad window path name \".w.none\"", interp.getResult().toString());
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".w"))::dispose);
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".c"))::dispose);
		interp.eval("nv_dataset close ds");
	}
}
