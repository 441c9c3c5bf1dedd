package com.eltalix.datachord.transfer;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;

/** copyimage of spectrum windows puts their drawing on the clipboard (needs a display: run under xvfb-run). */
public class CopyImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Interp interp;

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		interp = Main.createInterp();
		String f = new File(tmp.getRoot(), "pk.nv").getAbsolutePath().replace('\\', '/');
		interp.eval("nv_dataset create " + f + " 32 32; nv_dataset rename " + f + " ds; vecmat new 32 row\n"
				+ "for {set r 0} {$r < 32} {incr r} {set v {}; for {set c 0} {$c < 32} {incr c} {"
				+ "lappend v [expr {100*exp(-(($c-12)*($c-12)+($r-20)*($r-20))/8.0)}]}; vecmat list2vec row $v; nv_dataset put ds -p2 [expr {$r+1}] -ob row}");
	}

	static BufferedImage clipImage(String text) throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		assertEquals(text, clipboard.getData(DataFlavor.stringFlavor));
		return (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
	}

	@Test
	public void canvasSpectrumCopiesImageAndText() throws Exception {
		interp.eval("proc ::spectrum::getCopy {args} {return {pk.nv at 20 12}}\n"
				+ "toplevel .w; canvas .w.c -width 400 -height 300\n"
				+ ".w.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
				+ "set s s.w.c.[.w.c create spectrum 0 0 1 1 -transformer frac]; update\n"
				+ "$s dataset ds; $s lvl 5; $s clm 1.5; $s nlvls 4; $s poscolor blue; $s draw");
		BufferedImage image = null;
		int blue = 0;
		for (int i = 0; i < 50 && blue == 0; i++) { // the contours are drawn in the background
			Thread.sleep(i * 20);
			interp.eval("$s wait; $s copyimage");
			image = clipImage("pk.nv at 20 12");
			for (int x = 0; x < 400; x++) {
				for (int y = 0; y < 300; y++) {
					blue += (image.getRGB(x, y) & 0xffffff) == 0x0000ff ? 1 : 0;
				}
			}
		}
		assertEquals("400x300 true", image.getWidth() + "x" + image.getHeight() + " " + (blue > 10));
		interp.eval("catch {s.w.none copyimage} m; set m");
		assertEquals("invalid command name \"s.w.none\"", interp.getResult().toString());
	}
}
