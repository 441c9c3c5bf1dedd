/*
 * Drives a spectrum item on an image canvas through Tcl commands and checks either the strings
 * they return or the pixels drawn. setUp makes a fresh interpreter, writes the two-peak dataset
 * into a temporary folder, builds a window and canvas, registers the spectrum item type and
 * creates one item under transformer frac; s holds the command name of that item. count paints the
 * canvas on the Swing event thread and counts pixels of one colour near a point, and waitFor
 * repeats that until some show, as drawing may finish later than the draw command. tearDown
 * deletes the item and closes every dataset still open.
 */
package com.eltalix.datachord.cvspectra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.eltalix.datachord.TwoPeakSpectrum.pix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.eltalix.datachord.TwoPeakSpectrum;
import com.eltalix.datachord.graphing.LinkedGraphs;
import com.welledex.swank.Widgets;
import com.welledex.swank.canvas.SwkImageCanvas;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * A spectrum item on a toolkit canvas, run as the start loads it: a 64 x 64 dataset holding two
 * Gaussian peaks, at points (16,16) and (44,40), on a 400 x 300 canvas filled by the item.
 */
public class SpectrumShapeTest {
    /**
     * A fresh folder per test for the dataset files, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Interp interp;
    String s;

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
        eval(TwoPeakSpectrum.dataset(tmp.getRoot())
                // sized: an unsized window shows at 200 x 200 and can fall back to that briefly after packing
                + "toplevel .w -width 400 -height 300; canvas .w.c -width 400 -height 300\n"
                + ".w.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
                + "set id [.w.c create spectrum 0 0 1 1 -transformer frac]; update");
        // The item's command is "s" plus the canvas path, a dot and the item id, e.g. s.w.c.1 for
        // id 1; each item command below starts with it.
        s = "s.w.c." + eval("set id");
    }

    @After
    public void tearDown() throws Exception {
        // Wrapped in catch because some tests have already deleted the item or closed its window;
        // the datasets are closed as the next setUp opens ds again.
        eval("catch {.w.c delete $id}; update; foreach d [nv_dataset open] {nv_dataset close $d}");
    }

    String eval(String script) throws TclException {
        // A failing script throws TclException, which unknownDatasetIsAnError relies on.
        interp.eval(script);
        return interp.getResult().toString();
    }

    SwkImageCanvas canvas() {
        return (SwkImageCanvas) Widgets.getWidgetObject(interp, ".w.c");
    }

    /** Counts pixels of the colour (rgb) within r pixels of pixel p in the canvas buffer. */
    int count(int[] p, int r, int rgb) throws Exception {
        // A one-element array lets the lambda on the event thread hand the image back.
        final BufferedImage[] image = new BufferedImage[1];
        SwingUtilities.invokeAndWait(() -> {
            // Painting at once on the event thread makes the buffer hold what the item has drawn
            // so far.
            canvas().paintImmediately(0, 0, 400, 300);
            image[0] = canvas().getBuffer();
        });
        return TwoPeakSpectrum.count(image[0], p, r, rgb);
    }

    /** Waits for drawing (at most 10 s) until pixels of the colour show near p. */
    int waitFor(int[] p, int r, int rgb) throws Exception {
        // 100 tries with 100 ms sleeps give about 10 s; a timeout returns 0, which the callers'
        // assertions then reject.
        for (int i = 0; i < 100; i++) {
            eval(s + " wait");
            int n = count(p, r, rgb);
            if (n > 0) {
                return n;
            }
            Thread.sleep(100);
        }
        return 0;
    }

    @Test
    public void datasetDrawShowsContoursOfBothPeaks() throws Exception {
        // lvl, clm and nlvls set the contours before draw; positive contours are drawn blue.
        eval(s + " dataset ds; " + s + " lvl 5; " + s + " clm 1.5; " + s + " nlvls 4; " + s + " poscolor blue; " + s + " draw");
        assertTrue(waitFor(pix(16, 16), 40, 0x0000ff) > 10);
        assertTrue(count(pix(44, 40), 40, 0x0000ff) > 10);
        // Points that pair one peak's x with the other's y must stay blank within 15 pixels, so
        // only the real peaks drew.
        assertEquals(0, count(pix(44, 16), 15, 0x0000ff));
        assertEquals(0, count(pix(16, 40), 15, 0x0000ff));
    }

    @Test
    public void peaksAreShownSelectedAndPicked() throws Exception {
        // Two peaks in list pk with H1 and N15 positions; the test expects pk.1 to land near
        // dataset point (44,40).
        eval("nv_peak addlist pk H1 N15; nv_peak add pk; nv_peak add pk\n"
                + "nv_peak elem 1.ppm pk.0 7.5; nv_peak elem 2.ppm pk.0 117.5\n"
                + "nv_peak elem 1.ppm pk.1 3.125; nv_peak elem 2.ppm pk.1 98.75");
        eval(s + " dataset ds; " + s + " poscolor blue; " + s + " dispeaks pk; " + s + " peak_col_on green; " + s + " draw");
        assertEquals("pk", eval(s + " dispeaks"));
        // The peak marker is drawn in the peak_col_on colour, so green near (44,40) shows pk.1
        // there.
        assertTrue(waitFor(pix(44, 40), 6, 0x00ff00) > 0);
        int[] p = pix(44, 40);
        // A 5-pixel pick at the marker names the peak; a point with no peak nearby returns an
        // empty string.
        assertEquals("peak pk.1", eval(s + " pick " + p[0] + " " + p[1] + " 5"));
        assertEquals("", eval(s + " pick " + pix(44, 16)[0] + " " + pix(44, 16)[1] + " 5"));
        eval(s + " selectpeak pk.0");
        assertEquals("pk.0", eval(s + " selectpeak"));
    }

    @Test
    public void viewLimitsCursorAndTransformer() throws Exception {
        eval(s + " dataset ds");
        StringBuilder out = new StringBuilder();
        // Each result is followed by a comma, so commands that only set something leave empty
        // fields in the expected string.
        for (String cmd : new String[]{"ppm x", "ppm y", "pt x", "ppm x 8 4", "ppm x", "pt x", "pt x 11 30", "ppm x", "full", "ppm x",
                "zoom in", "ppm x", "ppm y", "center 5 110", "ppm x", "ppm y", "shift 0.25 0", "ppm x",
                "dim", "wait", "busy", "cursor crosshair", "transformer - t1 2 0 0 3 5 0"}) {
            out.append(eval(s + " " + cmd)).append(",");
        }
        // With 0.15625 ppm per point from 9.84375 at point 1, pt x 11 30 gives 9.84375 - 10 ×
        // 0.15625 = 8.28125 and 9.84375 - 29 × 0.15625 = 5.3125; ppm x 8 4 lands on points 13 and
        // 38.
        assertEquals("9.84375 0.0,129.21875 80.0,1 64,,8.0 4.0,13 38,11 30,8.28125 5.3125,,9.84375 0.0,"
                + ",8.61328125 1.23046875,123.06640625 86.15234375,,8.69140625 1.30859375,128.45703125 91.54296875,"
                + ",7.3828125 0.0,2D,,0,crosshair,,", out.toString());
        // An empty task on the event thread lets the cursor change queued there finish before it
        // is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(java.awt.Cursor.CROSSHAIR_CURSOR, canvas().getCursor().getType());
        // The six numbers become AffineTransform(2, 0, 0, 3, 5, 0): x scaled by 2 and shifted by
        // 5, y scaled by 3.
        assertEquals(new java.awt.geom.AffineTransform(2, 0, 0, 3, 5, 0), canvas().getTransformer("t1").getTransform());
    }

    @Test
    public void oneDimensionalDatasetDrawsALine() throws Exception {
        // Backslashes become slashes so Tcl does not read them as escapes.
        String f = new File(tmp.getRoot(), "one.nv").getAbsolutePath().replace('\\', '/');
        eval("nv_dataset create " + f + " 256; nv_dataset rename " + f + " d1; nv_dataset label d1 1 H1\n"
                + "set vals {}; for {set c 0} {$c < 256} {incr c} {lappend vals [expr {50.0/(1+($c-128)*($c-128)/9.0)}]}\n"
                + "vecmat new 256 v1; vecmat list2vec v1 $vals; nv_dataset put d1 -ob v1");
        eval(s + " dataset d1; " + s + " lvl 100; " + s + " poscolor blue; " + s + " draw");
        // The expected top is x = 60 + 128 / 255 × 330 = 225 (truncated) and y = 255 - 0.6 × 245 =
        // 108.
        int[] top = {(int) (60 + 128 / 255.0 * 330), (int) (255 - 0.6 * 245)};
        assertTrue(waitFor(top, 4, 0x0000ff) > 0);
        assertTrue(count(new int[]{100, (int) (255 - 0.1 * 245)}, 3, 0x0000ff) > 0);
        // Left of the peak at the peak's height there must be no line within 10 pixels.
        assertEquals(0, count(new int[]{100, 108}, 10, 0x0000ff));
    }

    @Test
    public void crosshairsRegionsIntegralsAndSlices() throws Exception {
        eval(s + " dataset ds; " + s + " draw");
        // Waits for black near the first peak before using the view; the count is not checked.
        waitFor(pix(16, 16), 40, 0);
        int[] p = pix(16, 16);
        // crosshairs land on the nearest pixel of the position asked for (a point is 1.76 pixels)
        String[] xy = eval(s + " cross1 7.5 117.5").split(" ");
        assertEquals(7.5, Double.parseDouble(xy[0]), 0.02);
        assertEquals(117.5, Double.parseDouble(xy[1]), 0.2);
        assertEquals(3.0, Double.parseDouble(eval(s + " cross2x 3.0")), 0.02);
        assertEquals("1", eval(s + " crossstate 1 x"));
        // Pixel offsets turn into ppm as 63 / 330 points per pixel from x 60, times 0.15625 ppm
        // per point, down from 9.84375.
        String[] moved = eval(s + " crosshair 2 " + (p[0] + 20) + " " + (p[1] + 20) + " 4").split(" ");
        assertEquals("2", moved[0]);
        assertEquals(9.84375 - (p[0] + 20 - 60) * 63 / 330.0 * 0.15625, Double.parseDouble(moved[1]), 0.02);
        // a click with the crosshair cursor moves crosshair 1 there
        eval(s + " cursor crosshair");
        // A press and release with button 1, 40 pixels right of the peak, dispatched on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[]{java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED}) {
                canvas().dispatchEvent(new java.awt.event.MouseEvent(canvas(), id, 0, 0, p[0] + 40, p[1], 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
        });
        assertEquals(9.84375 - (p[0] + 40 - 60) * 63 / 330.0 * 0.15625, Double.parseDouble(eval(s + " cross1x")), 0.02);
        eval(s + " expand");
        // After expand the x view spans the two crosshairs, larger value first.
        assertEquals(eval("lsort -real -decreasing [list [" + s + " cross1x] [" + s + " cross2x]]"), eval(s + " ppm x"));
        // The third region overlaps the 8–6 region, returns 0 and adds nothing, so two regions
        // remain.
        assertEquals("1 1 0", eval("list [" + s + " region add {8.0} {6.0}] [" + s + " region add {4.0} {2.0}] [" + s + " region add {7.0} {5.0}]"));
        assertEquals("4.0 2.0 8.0 6.0", eval(s + " region get"));
        // A range inside the 8–6 region clears that region; clear with no range clears all.
        assertEquals("1 {4.0 2.0}", eval("list [" + s + " region clear {7.9} {7.8}] [" + s + " region get]"));
        assertEquals("1 {}", eval("list [" + s + " region clear] [" + s + " region get]"));
        assertEquals("1 100.0 1", eval("list [" + s + " integrals state 1] [" + s + " integrals scale 100] [" + s + " integrals state]"));
        assertEquals("1 117.5 1", eval("list [" + s + " slice state x 1] [" + s + " slice position y 117.5] [" + s + " slice x]"));
    }

    @Test
    public void rectanglesAreFilledWithATextureOrAGradient() throws Exception {
        // A 2 x 2 red image tiled across the rectangle as its texture.
        File png = tmp.newFile("red.png");
        BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        red.setRGB(0, 0, 2, 2, new int[]{0xff0000, 0xff0000, 0xff0000, 0xff0000}, 0, 2);
        ImageIO.write(red, "png", png);
        eval(".w.c create rectangle 10 10 50 50 -texture " + png.getAbsolutePath().replace('\\', '/')
                + "; .w.c create rectangle 60 10 90 50 -gradient {blue blue}");
        assertTrue(count(new int[]{30, 30}, 5, 0xff0000) > 100);
        assertTrue(count(new int[]{75, 30}, 5, 0x0000ff) > 100);
    }

    @Test
    public void deletingTheItemRemovesItsCommandAndLink() throws Exception {
        assertEquals("spectrum {0.0 0.0 1.0 1.0} frac", eval("list [.w.c type $id] [.w.c coords $id] [.w.c itemcget $id -transformer]"));
        // LinkedGraphs is keyed by the item's command name.
        assertTrue(LinkedGraphs.linkedGraphs.containsKey(s));
        eval(".w.c delete $id; update");
        assertEquals("", eval("info commands " + s));
        assertFalse(LinkedGraphs.linkedGraphs.containsKey(s));
        assertEquals(0, canvas().getShapes().size());
    }

    @Test
    public void closingTheWindowDisposesOfItsItems() throws Exception {
        eval(s + " dataset ds; nv_win active " + s);
        // The window is disposed on the event thread, as a user closing it would.
        SwingUtilities.invokeAndWait(((java.awt.Window) Widgets.getWidgetObject(interp, ".w"))::dispose);
        SwingUtilities.invokeAndWait(() -> { }); // the closed event, queued by dispose, has been handled
        // Closing the window left no active window and removed the item's command.
        assertEquals("{} {}", eval("update; list [nv_win active] [info commands " + s + "]"));
        assertFalse(LinkedGraphs.linkedGraphs.containsKey(s));
    }

    @Test
    public void unknownDatasetIsAnError() throws Exception {
        try {
            // fail is reached only if both commands succeed; the dataset command itself is
            // expected to pass.
            eval(s + " dataset ds; " + s + " clm -dataset nosuch");
            fail();
        } catch (TclException e) {
            assertTrue(interp.getResult().toString().contains("nosuch not present in window"));
        }
    }
}
