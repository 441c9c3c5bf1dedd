/*
 * Drives a spectrum widget through Tcl scripts, with a fresh interpreter per test. setUp builds
 * the dataset and window, each test evaluates commands and checks their string results, and
 * tearDown disposes the window and closes every open dataset. Drawing happens in the background,
 * so tests that look at pixels repaint the widget into an off-screen image and poll with waitFor
 * until the expected colour shows. Swing objects are touched through invokeAndWait, and dispatched
 * mouse and key events reach the widget's bindings, whose scripts run once update is evaluated.
 */
package com.eltalix.datachord.spectra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.eltalix.datachord.TwoPeakSpectrum.pix;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.eltalix.datachord.TwoPeakSpectrum;
import com.welledex.swank.Widgets;

import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * A spectrum widget .w.s (400 x 300) in a window, run as the start loads it, over a 64 x 64
 * dataset with two Gaussian peaks at points (16,16) and (44,40).
 */
public class SpectrumWidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created anew in setUp for each test, so no interpreter variables carry over between tests.
     */
    Interp interp;

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
        eval(TwoPeakSpectrum.dataset(tmp.getRoot())
                + "toplevel .w -width 400 -height 300; spectrum .w.s; update");
    }

    @After
    public void tearDown() throws Exception {
        Object w = Widgets.getWidgetObject(interp, ".w");
        eval("nv_win active .w.s"); // before the close, which takes .w.s out
        SwingUtilities.invokeAndWait(() -> ((java.awt.Window) w).dispose());
        // update lets the close handling queued by dispose run before every dataset still listed
        // as open is closed.
        eval("update; foreach d [nv_dataset open] {nv_dataset close $d}");
    }

    /**
     * Returns the script's result as a string; a failing script throws TclException out of the
     * test.
     */
    String eval(String script) throws TclException {
        interp.eval(script);
        return interp.getResult().toString();
    }

    Spectrum spectrum() {
        return (Spectrum) Widgets.getWidgetObject(interp, ".w.s");
    }

    /** Counts pixels of the colour (rgb) within r pixels of pixel p as the widget paints them. */
    int count(int[] p, int r, int rgb) throws Exception {
        // Paints into a new image of the widget's 400 x 300 size on the event thread, so the count
        // does not depend on what is on screen.
        final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> spectrum().paint(image.getGraphics()));
        return TwoPeakSpectrum.count(image, p, r, rgb);
    }

    /** Waits for drawing (at most 10 s) until pixels of the colour show near p. */
    int waitFor(int[] p, int r, int rgb) throws Exception {
        // Up to 100 rounds with a 100 ms sleep give the 10 s limit; each round first evaluates
        // .w.s wait, the first nonzero count is returned, and 0 means the colour never showed.
        for (int i = 0; i < 100; i++) {
            eval(".w.s wait");
            int n = count(p, r, rgb);
            if (n > 0) {
                return n;
            }
            Thread.sleep(100);
        }
        return 0;
    }

    /**
     * List pk has dimensions H1 and N15 and two peaks: pk.0 at (7.5, 117.5) ppm and pk.1 at
     * (3.125, 98.75).
     */
    static final String PEAKS = "nv_peak addlist pk H1 N15; nv_peak add pk; nv_peak add pk\n"
            + "nv_peak elem 1.ppm pk.0 7.5; nv_peak elem 2.ppm pk.0 117.5\n"
            + "nv_peak elem 1.ppm pk.1 3.125; nv_peak elem 2.ppm pk.1 98.75\n";

    @Test
    public void viewCrosshairsAndPeaks() throws Exception {
        eval(PEAKS + ".w.s dataset ds; .w.s dispeaks pk; .w.s peak_col_on green; .w.s draw");
        eval(".w.s ppm x 9 2");
        assertEquals("9.0 2.0", eval(".w.s ppm x"));
        eval(".w.s full");
        // full replaces the 9 to 2 range set above with the dataset's whole x range, here 9.84375
        // to 0.0.
        assertEquals("9.84375 0.0", eval(".w.s ppm x"));
        // Peaks are drawn green, 0x00ff00, so green pixels within 6 of the second point mean a
        // peak has been drawn there.
        assertTrue(waitFor(pix(44, 40), 6, 0x00ff00) > 0);
        assertTrue(eval(".w.s cross1 7.5 117.5").startsWith("7.5"));
        int[] p = pix(44, 40);
        // A pick at that pixel with a radius of 5 finds pk.1, the peak whose shifts place it on
        // the point (44, 40).
        assertEquals("peak pk.1", eval(".w.s pick " + p[0] + " " + p[1] + " 5"));
        eval(".w.s selectpeak pk.0");
        assertEquals("pk.0", eval(".w.s selectpeak"));
    }

    @Test
    public void peakSearchAndTablesFollowTheActiveWindow() throws Exception {
        eval(PEAKS + ".w.s dataset ds; .w.s dispeaks pk; nv_win active .w.s; .w.s draw");
        // crosshairs go through the drawn view, which the first paint's background drawing sets up
        waitFor(pix(16, 16), 40, 0);
        // The crosshairs span x 2 to 4 and y 97 to 100 ppm, so pk.1 at (3.125, 98.75) is inside
        // and pk.0 at (7.5, 117.5) is not. The box search returns only pk.1 whether the list is
        // named or, with .w.s active, left out.
        eval(".w.s cross1 4 100; .w.s cross2 2 97");
        assertEquals("pk.1", eval("nv_peak inbox pk"));
        assertEquals("pk.1", eval("nv_peak inbox"));
        eval("package require java; toplevel .t; table .t.p; table .t.d\n"
                + "[tablemodel new [java::new com.eltalix.datachord.datasets.peaks.tables.PeakListTableModel]] assign .t.p\n"
                + "[tablemodel new [java::new com.eltalix.datachord.spectra.DatasetTableModel]] assign .t.d");
        JTable p = (JTable) Widgets.getWidgetObject(interp, ".t.p");
        JTable d = (JTable) Widgets.getWidgetObject(interp, ".t.d");
        // A one-slot array lets the lambda on the event thread hand its text back.
        String[] rows = new String[1];
        SwingUtilities.invokeAndWait(() -> rows[0] = p.getRowCount() + " " + p.getValueAt(0, 0) + " " + d.getRowCount() + " " + d.getValueAt(0, 1));
        // .t is disposed before the assertion because tearDown closes only .w.
        SwingUtilities.invokeAndWait(() -> ((java.awt.Window) Widgets.getWidgetObject(interp, ".t")).dispose());
        assertEquals("1 pk 1 ds", rows[0]);
    }

    @Test
    public void itemsOnTheSpectrum() throws Exception {
        String line = eval(".w.s create line 10 10 50 50 -fill red -tags {a b}");
        String rect = eval(".w.s create rect 100 100 140 120 -fill #00ff00 -tags b");
        eval(".w.s create oval 200 100 220 140; .w.s create arc 0 0 20 20 -extent 45");
        eval(".w.s create text 300 50 -text hello -anchor nw; .w.s create poly 0 0 10 0 10 10");
        eval(".w.s move b 5 10");
        // move b shifts every item tagged b, so the rectangle 100 100 140 120 becomes 105 110 145
        // 130.
        assertEquals("105.0 110.0 145.0 130.0", eval(".w.s coords " + rect));
        // Scaling about (105, 110) by 2 in x and 1 in y keeps x1 and sends 145 to 105 + 40 * 2 =
        // 185; y is unchanged.
        eval(".w.s scale " + rect + " 105 110 2 1");
        assertEquals("105.0 110.0 185.0 130.0", eval(".w.s bbox " + rect));
        // Items come back in stacking order, lowest first, so raising the line puts it after the
        // rectangle.
        assertEquals(line + " " + rect, eval(".w.s find withtag b"));
        eval(".w.s raise " + line);
        assertEquals(rect + " " + line, eval(".w.s find withtag b"));
        eval(".w.s lower " + line);
        assertEquals(line, eval(".w.s find below " + rect));
        assertEquals("a b", eval(".w.s gettags " + line));
        eval(".w.s dtag " + line + " a");
        assertEquals("b", eval(".w.s gettags " + line));
        assertEquals("rectangle", eval(".w.s type " + rect));
        // (125, 120) lies inside the moved and scaled green rectangle, 105..185 by 110..130, so
        // its fill shows there.
        assertTrue(count(new int[]{125, 120}, 3, 0x00ff00) > 0);
        eval(".w.s delete " + rect);
        assertEquals(line, eval(".w.s find withtag b"));
        eval(".w.s newtype box com.eltalix.datachord.spectra.SwkShape 4");
        // An item of the type registered with SwkShape reports type rectangle, whatever name it
        // was created under.
        assertEquals("rectangle", eval(".w.s type [.w.s create box 1 2 3 4]"));
        eval(".w.s newtype corner com.eltalix.datachord.spectra.SwkShape 2");
        assertEquals("q", eval(".w.s gettags [.w.s create corner 1 2 3 4 -tags q]"));
        // addtag c b gives tag c to each item tagged b; after the delete only the line still has
        // b.
        eval(".w.s addtag c b");
        assertEquals("b c", eval(".w.s gettags " + line));

        eval("set clicked {}; .w.s bind b <Button-1> {lappend clicked %x %y}");
        // The line now runs from (15, 20) to (55, 60) and passes through (40, 45), so this press
        // fires the b binding. The press at (390, 290) hits no item tagged b.
        SwingUtilities.invokeAndWait(() -> spectrum().dispatchEvent(new MouseEvent(spectrum(), MouseEvent.MOUSE_PRESSED,
                0, 0, 40, 45, 1, false, MouseEvent.BUTTON1)));
        SwingUtilities.invokeAndWait(() -> spectrum().dispatchEvent(new MouseEvent(spectrum(), MouseEvent.MOUSE_PRESSED,
                0, 0, 390, 290, 1, false, MouseEvent.BUTTON1)));
        eval("proc p {} {set clicked local; update}; p"); // bound scripts run at global level
        // clicked holds only the first press's coordinates, untouched by the local variable set in
        // p.
        assertEquals("40 45", eval("set clicked"));
        // with Control held the key character is a control code; %A puts a brace in braces as \{
        eval("set keys {}; .w.s bind .w.s <Control-Key-a> {lappend keys ctrl}; .w.s bind .w.s <Shift-KeyPress> {lappend keys %A}");
        SwingUtilities.invokeAndWait(() -> spectrum().dispatchEvent(new KeyEvent(spectrum(), KeyEvent.KEY_PRESSED, 0,
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, (char) 1)));
        SwingUtilities.invokeAndWait(() -> spectrum().dispatchEvent(new KeyEvent(spectrum(), KeyEvent.KEY_PRESSED, 0,
                InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_OPEN_BRACKET, '{')));
        // update runs the scripts queued by the two key events, in the order they were dispatched.
        eval("update");
        assertEquals("ctrl \\{", eval("set keys"));
    }

    @Test
    public void activeWindowCommands() throws Exception {
        eval("nv_win active .w.s; nv_win dataset ds; nv_win draw; nv_swin full");
        String full = eval(".w.s ppm x");
        eval("nv_swin zoom in");
        // zoom in on the active window changes the x range that full set.
        assertTrue(!full.equals(eval(".w.s ppm x")));
        eval("canvas .w.c -width 100 -height 100\n"
                + ".w.c newtype spectrum com.eltalix.datachord.cvspectra.SpectrumShape\n"
                + "set id [.w.c create spectrum 0 0 1 1 -transformer frac]; update\n"
                + "nv_win active s.w.c.$id; nv_cwin dataset ds");
        assertEquals("ds", eval("s.w.c.$id dataset"));
    }

    @Test
    public void closedWindowLeavesTheWindowsAndTheActiveOne() throws Exception {
        eval("toplevel .w2; spectrum .w2.s; nv_win active .w2.s");
        SwingUtilities.invokeAndWait(((java.awt.Window) Widgets.getWidgetObject(interp, ".w2"))::dispose);
        SwingUtilities.invokeAndWait(() -> { }); // the closed event, queued by dispose, has been handled
        // An empty active window and -1 show that .w2.s is gone from the list .w.s open returns.
        assertEquals("{} -1", eval("list [nv_win active] [lsearch [.w.s open] .w2.s]"));
    }

    @Test
    public void unknownWindowIsAnError() throws Exception {
        try {
            eval("nv_win active .nosuch");
            // Reached only if the bad path is accepted.
            fail();
        } catch (TclException e) {
            assertEquals("bad window path name \".nosuch\"", interp.getResult().toString());
        }
    }
}
