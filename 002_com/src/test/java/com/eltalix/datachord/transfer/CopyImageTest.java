package com.eltalix.datachord.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;

/**
 * copyimage of both kinds of spectrum window (400 x 300, one peak drawn in blue) puts their drawing
 * on the clipboard (needs a display: run under xvfb-run).
 */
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
				+ "lappend v [expr {100*exp(-(($c-12)*($c-12)+($r-20)*($r-20))/8.0)}]}; vecmat list2vec row $v; nv_dataset put ds -p2 [expr {$r+1}] -ob row}\n"
				+ "toplevel .w -width 400 -height 300");
	}

	@After
	public void tearDown() throws Exception {
		if (interp == null) return;
		SwingUtilities.invokeAndWait(((JFrame) Widgets.getWidgetObject(interp, ".w"))::dispose);
		interp.eval("foreach d [nv_dataset open] {nv_dataset close $d}");
	}

	/** Copies until the drawing, made in the background, shows (at most ~25 s); returns size and text. */
	String copyUntilDrawn(String win, boolean text) throws Exception {
		interp.eval(win + " dataset ds; " + win + " lvl 5; " + win + " clm 1.5; " + win + " nlvls 4; " + win + " poscolor blue; " + win + " draw");
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(i * 20);
			interp.eval(win + " wait; " + win + " copyimage");
			BufferedImage image = (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
			int blue = 0;
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					blue += (image.getRGB(x, y) & 0xffffff) == 0x0000ff ? 1 : 0;
				}
			}
			if (blue > 10) {
				return image.getWidth() + "x" + image.getHeight()
						+ (text ? " " + clipboard.getData(DataFlavor.stringFlavor) : "");
			}
		}
		return "not drawn";
	}

	@Test
	public void spectrumWidgetCopiesItsImage() throws Exception {
		interp.eval("spectrum .w.s; update");
		assertEquals("400x300", copyUntilDrawn(".w.s", false));
		assertFalse(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
	}

	@Test
	public void canvasSpectrumCopiesImageAndText() throws Exception {
		interp.eval("proc ::spectrum::getCopy {args} {return {pk.nv at 20 12}}\n"
				+ "canvas .w.c -width 400 -height 300\n"
				+ ".w.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
				+ "set s s.w.c.[.w.c create spectrum 0 0 1 1 -transformer frac]; update");
		assertEquals("400x300 pk.nv at 20 12", copyUntilDrawn("$s", true));
	}
}
