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
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/** export of a table window to SVG, PDF, PS and PNG (needs a display: run under xvfb-run). */
public class ExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsATableToFiles() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Interp interp = Main.createInterp();
		interp.eval("toplevel .x -width 300 -height 120; table .x.t; set t [tablemodel new]; $t setheader {id ppm};"
				+ " $t addline -1 {1 8.25} {2 10.5}; $t assign .x.t");
		String dir = tmp.getRoot().toString();
		for (String mode : new String[]{"svg", "pdf", "ps", "emf", "png"}) {
			interp.eval("export -mode " + mode + " -filename {" + dir + "/t." + mode + "} .x.t");
		}
		String svg = new String(Files.readAllBytes(new File(dir, "t.svg").toPath()), StandardCharsets.UTF_8);
		// FreeHEP draws text as shapes: background, four grid lines and four cells' text
		assertEquals(9, svg.split("<path ").length - 1);
		String pdf = new String(Files.readAllBytes(new File(dir, "t.pdf").toPath()), StandardCharsets.ISO_8859_1);
		// PDF and PS on a Letter page, landscape
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("/MediaBox [0.0000 0.0000 791.00 612.00]"));
		String ps = new String(Files.readAllBytes(new File(dir, "t.ps").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(ps.startsWith("%!PS") && ps.contains("612 791 setpagesize"));
		String emf = new String(Files.readAllBytes(new File(dir, "t.emf").toPath()), StandardCharsets.UTF_16LE);
		assertTrue(emf.contains("8.25") && emf.contains("10.5"));
		// the PNG holds the table's pixels: white cells, grey grid line under row 0
		BufferedImage png = ImageIO.read(new File(dir, "t.png"));
		assertEquals("297x32 ffffff 7a8a99", png.getWidth() + "x" + png.getHeight() + " "
				+ Integer.toHexString(png.getRGB(5, 5) & 0xffffff) + " " + Integer.toHexString(png.getRGB(5, 15) & 0xffffff));
		interp.eval("catch {export -mode png .x.none} m; set m");
		assertEquals("bad window path name \".x.none\"", interp.getResult().toString());
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".x"))::dispose);
	}
}
