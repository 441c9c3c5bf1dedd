/*
 * JUnit tests run nv_peak scripts in an interpreter from Main.createInterp and compare the result
 * text. They cover list metadata, peak editing, searches, links and couplings, multiplets, file
 * output, change listeners, titration paths and lineshape fits against a dataset. setUp removes
 * every peak list before defining the Tcl proc mklist, so each test starts from no lists. Peaks
 * are addressed as list.id, one dimension as list.id.dim, and a multiplet as list.idm.
 */
package com.eltalix.datachord.datasets.peaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltalix.datachord.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcl.lang.Interp;
import tcl.lang.TclException;

/** nv_peak jobs run as the start loads them, on lists and datasets made here. */
public class PeakListCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Interp interp;

    /** An HSQC-like list "name" with peaks {H N label} given as a flat list. */
    static final String MKLIST = "proc mklist {name peaks} {\n"
            + " nv_peak addlist $name H N\n"
            + " foreach {h n l} $peaks {set i [nv_peak add $name]; nv_peak elem ppm $name.$i [list $h $n];"
            + " nv_peak elem label $name.$i [list H$l N$l]}\n"
            + "}\n";

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
        // Lists are removed at the start rather than the end, so no test sees lists left by an
        // earlier one. An empty nv_peak lists result depends on this.
        eval("foreach l [nv_peak lists] {nv_peak remove $l}\n" + MKLIST);
    }

    /**
     * Rethrows a Tcl error as an AssertionError carrying the script and the interpreter's message,
     * so callers need no throws clause.
     */
    String eval(String script) {
        try {
            interp.eval(script);
        } catch (TclException e) {
            throw new AssertionError(script + ": " + interp.getResult(), e);
        }
        return interp.getResult().toString();
    }

    /**
     * Passes only if the script raises a TclException whose message contains the text. The
     * AssertionError from fail is not a TclException, so it passes through this catch.
     */
    void fails(String script, String message) {
        try {
            interp.eval(script);
            fail(script + " should fail");
        } catch (TclException e) {
            assertTrue(interp.getResult().toString(), interp.getResult().toString().contains(message));
        }
    }

    @Test
    public void listsKeepTheirMetadata() {
        eval("nv_peak addlist hsqc H N");
        assertEquals("hsqc", eval("nv_peak lists"));
        // add with a count of 3 adds three peaks numbered from 0, so the last id is 2.
        eval("nv_peak idtol hsqc 0.05 0.5; nv_peak add hsqc 3");
        assertEquals("3", eval("nv_peak n hsqc"));
        assertEquals("2", eval("nv_peak idlast hsqc"));
        // Renaming keeps the tolerances, which the new name then reports.
        eval("nv_peak name hsqc new");
        assertEquals("0.05 0.5", eval("nv_peak idtol new"));
        eval("nv_peak remove new");
        assertEquals("", eval("nv_peak lists"));
        fails("nv_peak n new", "doesn't exist");
        fails("nv_peak addlist a H; nv_peak aliasing a x2", "Fold specifier \"x2\" invalid");
    }

    @Test
    public void peaksAreEditedCopiedAndRenumbered() {
        eval("mklist a {8.1 120.5 G1 8.5 118.0 A2 7.2 110.3 S3}");
        // mklist added G1, A2 and S3 as peaks 0, 1 and 2, so a.1 is A2 at 8.5 118.0 with labels
        // HA2 and NA2.
        assertEquals("8.5 118.0", eval("nv_peak elem ppm a.1"));
        // Given a value, elem sets the field and returns it; N.ppm picks the dimension by its
        // label.
        assertEquals("117.0", eval("nv_peak elem N.ppm a.1 117"));
        assertEquals("100.5", eval("nv_peak elem intensity a.1 100.5"));
        assertEquals("a.1 100.5 0.0 0.0 0 compound {} {H HA2 8.5 0.0 0.0 {}} {N NA2 117.0 0.0 0.0 {}}",
                eval("nv_peak getpeak a.1"));
        // Deleting only marks the peak with status -1, and undelete restores status 0.
        eval("nv_peak delete a.1");
        assertEquals("-1", eval("nv_peak status a.1"));
        eval("nv_peak undelete a.1");
        assertEquals("0", eval("nv_peak status a.1"));
        // idnum changes the id of peak 2 to 7, and from then on that peak is reached as a.7.
        assertEquals("7", eval("nv_peak idnum a.2 7"));
        assertEquals("110.3", eval("nv_peak elem 2.ppm a.7"));
        // Dimension 2 now spans 1000 Hz at 100 MHz, a width of 10 ppm, so folding N up moves 110.3
        // to 120.3.
        eval("nv_peak sw a 500 1000; nv_peak sf a 500 100");
        assertEquals("120.3", eval("nv_peak fold a.7.N up"));
        // A peak copied within its list gets 8, one past the highest id, 7.
        assertEquals("8", eval("nv_peak copy a.0"));
        assertEquals("b", eval("nv_peak copy a b"));
        eval("nv_peak addlist c H N");
        eval("nv_peak merge a c");
        assertEquals("4 4", eval("list [nv_peak n b] [nv_peak n c]"));
        eval("nv_peak delete c.0; nv_peak delete c.1");
        // compress removes the two deleted peaks and returns 2; renumber then makes the ids 0 and
        // 1 again.
        assertEquals("2", eval("nv_peak compress c"));
        eval("nv_peak renumber c");
        assertEquals("0 1", eval("list [nv_peak elem id c.0] [nv_peak elem id c.1]"));
        // The checks below read peaks by id, so they hold whatever order sort leaves. a.8 is the
        // copy of a.0, and a.7 keeps its folded 120.3.
        eval("nv_peak sort a 0 1");
        assertEquals("8.1 8.1 8.5 120.3", eval("list [nv_peak elem H.ppm a.0] [nv_peak elem H.ppm a.8]"
                + " [nv_peak elem H.ppm a.1] [nv_peak elem N.ppm a.7]"));
        fails("nv_peak getpeak a.99", "Couldn't find peak a.99");
        fails("nv_peak getpeak a.x", "Invalid peak specifier");
        fails("nv_peak elem foo a.0", "Invalid peak field");
        fails("nv_peak copy a b", "New name already exists");
    }

    @Test
    public void searchFindsPeaksByPositionLabelAndOverlap() {
        eval("mklist a {8.1 120.5 G1 8.5 118.0 A2 7.2 110.3 S3}");
        // The tolerances are 0.05 in H and 0.5 in N, and 8.12 120.6 lies within both of a.0.
        eval("nv_peak idtol a 0.05 0.5");
        assertEquals("a.0", eval("nv_peak find a 8.12 120.6"));
        // inrange returns indices. a.0 and a.1 lie between 8.0/118 and 8.6/121, while a.2 at 7.2
        // does not.
        assertEquals("0 1", eval("nv_peak inrange a {8.0 118} {8.6 121}"));
        assertEquals("a.1", eval("nv_peak closest a 8.45 118.2"));
        assertEquals("a.0 a.1 a.2", eval("nv_peak nearest a {7 9} {100 130}"));
        // The region holds only a.2 at 7.2 110.3. It is marked deleted, so inbox leaves it out
        // until undelregion restores status 0.
        eval("nv_peak delregion a {7 7.5} {100 115}");
        assertEquals("a.0 a.1", eval("nv_peak inbox a {7 9} {100 125}"));
        eval("nv_peak undelregion a {7 7.5} {100 115}");
        assertEquals("0", eval("nv_peak status a.2"));
        // Patterns are matched against labels one dimension at a time. With -regexp, ^H and .*2
        // select a.1, labelled HA2 and NA2.
        assertEquals("a.0", eval("nv_peak match a HG1 *"));
        assertEquals("a.1", eval("nv_peak match -order -regexp a ^H .*2"));
        // With bounds of 0.5 and 3, the gaps of 0.4 and 2.5 ppm between a.0 and a.1 make them the
        // one overlapping pair.
        eval("nv_peak elem bounds a.0 {0.5 3}; nv_peak elem bounds a.1 {0.5 3}");
        assertEquals("{a.0 a.1}", eval("nv_peak overlaps a"));
        eval("nv_peak addlist noe H1 H2");
        // (1.0, 2.0) and (2.01, 1.0) mirror each other across the diagonal within 0.01, while
        // (3.0, 4.0) has no mirror and is marked deleted.
        eval("foreach {x y} {1.0 2.0 2.01 1.0 3.0 4.0} {set k [nv_peak add noe]; nv_peak elem ppm noe.$k [list $x $y]}");
        eval("nv_peak symfilter noe 0.02");
        assertEquals("0 0 -1", eval("list [nv_peak status noe.0] [nv_peak status noe.1] [nv_peak status noe.2]"));
        fails("nv_peak find nolist 8", "Couldn't find peakList nolist");
    }

    @Test
    public void linksCouplingsAndListMatching() {
        eval("mklist a {8.1 120.5 G1 8.5 118.0 A2 7.2 110.3 S3}");
        eval("mklist b {8.13 120.45 x 8.48 118.1 y 9.0 125 z}");
        assertEquals("a.0.H b.0.H", eval("nv_peak link a.0.H b.0.H"));
        // Linked dimensions share one resonance list.
        assertEquals(eval("nv_peak elem H.resonances a.0"), eval("nv_peak elem H.resonances b.0"));
        eval("nv_peak unlink a.0.H");
        assertEquals("a.0.H", eval("nv_peak link a.0.H"));
        // zlink on a also clears the partner side, so b.2.N is left linked only to itself.
        eval("nv_peak link a.2.N b.2.N; nv_peak zlink a");
        assertEquals("b.2.N", eval("nv_peak link b.2.N"));
        // cluster links the close pairs a.0/b.0 and a.1/b.1 and returns 2; b.2 at 9.0 125 matches
        // nothing.
        assertEquals("2", eval("nv_peak cluster a b"));
        assertEquals("a.1.N b.1.N", eval("nv_peak link a.1.N"));
        eval("nv_peak zlink a");
        // maplink links the H dimensions of a's peaks between 8.0 and 8.6 ppm.
        assertEquals("a.0 a.1", eval("nv_peak maplink -w1 8.0 8.6 a"));
        assertEquals("a.0.H a.1.H", eval("nv_peak link a.1.H"));
        assertEquals("a.0.H a.2.H", eval("nv_peak pkcouple a.0.H a.2.H"));
        eval("nv_peak addlist d H");
        eval("foreach {h i} {4.00 10 4.02 10 3.5 -5 3.52 5} {set k [nv_peak add d]; nv_peak elem ppm d.$k $h;"
                + " nv_peak elem intensity d.$k $i}");
        // The 3.5/3.52 pair has intensities -5 and 5, so it forms an antiphase multiplet named
        // after peak 3, and -inphase refuses it.
        assertEquals("d.3m", eval("nv_peak couple -anti -w1 3.4 3.6 d"));
        fails("nv_peak couple -inphase -w1 3.4 3.6 d", "in-phase");
        // With tolerances 0.05 and 0.5, the a.0 to b.0 offsets of 0.03 and 0.05 scale to 0.6 and
        // 0.1, giving sqrt(0.37) = 0.6083. For a.1 to b.1 the score is sqrt(0.16+0.04) = 0.4472.
        assertEquals("{a.0 b.0 0.6083} {a.1 b.1 0.4472}", eval("set r {}; foreach m [nv_peak dmatch {a H~0.05 N~0.5} {b H N}]"
                + " {lappend r [lreplace $m 2 2 [format %.4f [lindex $m 2]]]}; set r"));
        // With -listMatch the second argument is a flat list of H N pairs. Each result pairs a
        // peak with the index of its pair.
        assertEquals("{a.0 0} {a.2 1}", eval("set r {}; foreach m [nv_peak dmatch {a H N} {8.11 120.4 7.21 110.2} -listMatch]"
                + " {lappend r [lrange $m 0 1]}; set r"));
        // N-10 takes 10 from a's N shifts before matching, so 120.5 is compared with 110.4 and
        // 110.3 with 100.2.
        assertEquals("{a.0 0} {a.2 1}", eval("set r {}; foreach m [nv_peak dmatch {a H N-10} {8.11 110.4 7.21 100.2} -listMatch]"
                + " {lappend r [lrange $m 0 1]}; set r"));
        fails("nv_peak dmatch {a H Q} {b H N}", "No dimension \"Q\"");
    }

    @Test
    public void multipletsAndCouplingUpdates() {
        eval("nv_peak addlist d H; nv_peak sf d 500");
        eval("foreach h {4.00 4.02 3.5} {set k [nv_peak add d]; nv_peak elem ppm d.$k $h}");
        // 4.00 and 4.02 form one multiplet and 3.5 stays alone, which makes 2 multiplets.
        assertEquals("d.1m", eval("nv_peak couple -w1 3.99 4.03 d"));
        assertEquals("2", eval("nv_peak multiplet n d"));
        assertEquals("d.1.H", eval("nv_peak multiplet root d.0m"));
        // d marks a doublet, 0.02 ppm at 500 MHz is 10.0 Hz, and 4.01 is the centre. d.0m and d.1m
        // name the same multiplet.
        assertEquals("d 10.0 4.01", eval("list [nv_peak melem mult d.0m] [nv_peak melem couplings d.0m] [nv_peak melem ppm d.0m]"));
        eval("nv_peak updatecouplings start d.0");
        // adjust 0.001 moves each peak 0.001 ppm outwards. 3.999 and 4.021 are 0.022 ppm apart,
        // which is 11.0 Hz.
        eval("nv_peak updatecouplings adjust d.0 0.001");
        assertEquals("11.0 3.999 4.021", eval("list [nv_peak melem couplings d.1m] [format %.3f [nv_peak elem ppm d.0]]"
                + " [format %.3f [nv_peak elem ppm d.1]]"));
        assertEquals("s", eval("nv_peak melem mult d.2m"));
        fails("nv_peak multiplet root d.0", "not valid");
    }

    @Test
    public void writeCarriesEveryPeakField() throws Exception {
        eval("mklist a {8.1 120.5 G1 8.5 118.0 A2}");
        eval("nv_peak elem comment a.1 {second peak}; nv_peak elem intensity a.1 42; nv_peak sample condition a c1");
        File file = tmp.newFile("a.txt");
        String path = file.getAbsolutePath().replace('\\', '/');
        // All three forms go to one channel: the plain list, then write -xml and writexml, each
        // adding one peaklist element.
        eval("set ch [open {" + path + "} w]; nv_peak write a $ch; nv_peak write -xml a $ch; nv_peak writexml a $ch; close $ch");
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.startsWith("peaklist a nDim 2 size 2 dataset {} scale 1.0 sample {} condition c1\nlabel H N\n"));
        assertTrue(text, text.contains("\n1 0 compound 0000000000000000 42.0 0.0 0.0 {second peak} HA2 8.500 0.0 0.0 {} s "));
        assertTrue(text, text.contains("<peak id=\"1\" status=\"0\" type=\"compound\" flag=\"0000000000000000\" intensity=\"42.0\""));
        assertTrue(text, text.contains("<peakdim dim=\"N\" label=\"NA2\" ppm=\"118.0\""));
        // split yields one more piece than there are matches, so the count is 2.
        assertEquals(2, text.split("<peaklist ").length - 1);
        fails("nv_peak write nolist stdout", "peakList doesn't exist");
    }

    @Test
    public void changeTrackingAndListener() {
        eval("mklist a {8.1 120.5 G1}");
        // clear resets the flag and then reports 0, even though mklist has just edited the list.
        assertEquals("0", eval("nv_peak changed a clear"));
        eval("nv_peak elem ppm a.0 {8.2 121}");
        assertEquals("1 1 0", eval("list [nv_peak changed a] [nv_peak changed *] [nv_peak changed * clear]"));
        eval("proc cb {l} {global got; lappend got $l}; set got {}");
        eval("nv_peak changelistener register a cb");
        // The callback does not run during the edit; it runs once update processes pending events.
        eval("nv_peak elem intensity a.0 5");
        assertEquals("", eval("set got"));
        assertEquals("a", eval("update; set got"));
        // After unregister, a further edit and update leave got unchanged.
        eval("nv_peak changelistener unregister a cb; nv_peak elem intensity a.0 6; update");
        assertEquals("a", eval("set got"));
        fails("nv_peak changelistener register nolist cb", "doesn't exist");
    }

    @Test
    public void panelKeepsItsPeak() {
        eval("mklist hsqc {8.1 120.5 G1}");
        // Given a peak, panel stores and returns it; without arguments it returns the stored peak.
        assertEquals("hsqc.0 hsqc.0", eval("list [nv_peak panel hsqc.0] [nv_peak panel]"));
    }

    @Test
    public void titrationPathFollowsTheShiftingPeak() {
        // Every list has x fixed at 7.0 110 and y shifted by f = c/(1+c) for concentrations 0, 1,
        // 2 and 4, which gives 0, 0.5, 0.6667 and 0.8.
        eval("foreach l {t0 t1 t2 t3} f {0 0.5 0.6667 0.8} {mklist $l [list 7.0 110 x [expr {8.0+0.3*$f}] [expr {120+$f}] y]}");
        // Moves t0's x away and adds a stray peak to t2 at 5.0 90, and the filter below marks both
        // deleted.
        eval("nv_peak elem ppm t0.0 {6.0 100}; set k [nv_peak add t2]; nv_peak elem ppm t2.$k {5.0 90}");
        assertEquals("t0.1 t1.1 t2.1 t3.1", eval("nv_peak path scan {t0 t1 t2 t3} {0 1 2 4} {0 0 0 0} {1 0.2} t0.1 1.0 3 2"));
        eval("nv_peak path filter {t0 t1 t2 t3} {0 1 2 4} {0 0 0 0} {1 0.2}");
        assertEquals("-1 -1 0", eval("list [nv_peak status t0.0] [nv_peak status t2.2] [nv_peak status t1.1]"));
        fails("nv_peak path bad {t0 t1} {0 1} {0 0} {1 0.2} x", "Unknown mode");
    }

    /** A 2D dataset of 64 x 32 points, 0.1 and 1 ppm per point, holding one Lorentzian peak. */
    String makeDataset() throws Exception {
        String path = new File(tmp.getRoot(), "fit.nv").getAbsolutePath().replace('\\', '/');
        eval("set ds {" + path + "}; nv_dataset create $ds 64 32");
        // Dimension 1 is 640 Hz at 100 MHz over 64 points, 0.1 ppm per point from 10 ppm.
        // Dimension 2 is 320 Hz at 10 MHz over 32 points, 1 ppm per point from 130.
        eval("nv_dataset sw $ds 1 640; nv_dataset sf $ds 1 100; nv_dataset ref $ds 1 10");
        eval("nv_dataset sw $ds 2 320; nv_dataset sf $ds 2 10; nv_dataset ref $ds 2 130");
        // fill returns a Lorentzian product for the row in the global row and then advances it.
        // The peak has height 1000, is centred at 0-based column 20.3 and row 10.6, and has half
        // widths of 2 and 1.5 points.
        eval("proc fill {vals} {global row; set out {}; set j 0; foreach v $vals {set x [expr {($j-20.3)/2.0}];"
                + " set y [expr {($row-10.6)/1.5}]; lappend out [expr {1000.0/(1+$x*$x)/(1+$y*$y)}]; incr j};"
                + " incr row; return $out}");
        // row must start at 0 because fill advances it on every call from apply.
        eval("set row 0; nv_dataset apply $ds fill 0 0");
        eval("mklist fl {8.0 119.5 p}; nv_peak elem width fl.0 {0.15 2.0}; nv_peak elem bounds fl.0 {1.2 12}");
        return path;
    }

    static String round(String fit) {
        // Removes braces and prints every numeric token with two decimals, leaving tokens such as
        // fl.0 as they are.
        StringBuilder sb = new StringBuilder();
        for (String s : fit.replaceAll("[{}]", "").split(" ")) {
            sb.append(sb.length() == 0 ? "" : " ").append(s.matches("-?[0-9.eE+-]+") ? String.format("%.2f", Double.parseDouble(s)) : s);
        }
        return sb.toString();
    }

    @Test
    public void fitsAgainstADataset() throws Exception {
        makeDataset();
        assertTrue(Double.parseDouble(eval("nv_peak score $ds fl.0")) > 100.0);
        // The fit gives height 1000, centres 10 - 20.3*0.1 = 7.97 and 130 - 10.6 = 119.40, and
        // widths of 4 points * 0.1 = 0.40 and 3 points * 1 = 3.00.
        assertEquals("fl.0 1000.00 7.97 0.40 119.40 3.00", round(eval("nv_peak fit $ds fl.0")));
        assertEquals("7.97 119.40", round(eval("nv_peak elem ppm fl.0")));
        assertTrue(Double.parseDouble(eval("nv_peak score $ds fl.0")) < 1.0e-3);
        // Each fitter starts again from the same off-centre position, and ndfit and lfit also
        // start from intensity 1.
        eval("nv_peak elem ppm fl.0 {8.0 119.5}");
        assertEquals("fl.0 1000.00 7.97 0.40 119.40 3.00", round(eval("nv_peak jfit $ds fl.0")));
        eval("nv_peak elem ppm fl.0 {8.0 119.5}");
        assertEquals("fl.0 1000.00 7.97 0.40 119.40 3.00", round(eval("nv_peak bjfit $ds fl.0")));
        eval("nv_peak elem ppm fl.0 {8.0 119.5}; nv_peak elem intensity fl.0 1");
        assertEquals("fl.0 1000.00 7.97 0.40 119.40 3.00", round(eval("nv_peak ndfit $ds fl.0")));
        eval("nv_peak elem intensity fl.0 1");
        assertEquals("fl.0 1000.00 7.97 0.40 119.40 3.00", round(eval("nv_peak lfit $ds fl.0")));
        assertEquals("913.07 21093.73 7.97 119.41", round(eval("nv_peak analysis $ds fl.0")));
        fails("nv_peak fit nods fl.0", "Can't find dataset nods");
        fails("nv_peak fit $ds fl.9", "Couldn't find peak fl.9");
        // Nothing else closes the dataset in this class.
        eval("nv_dataset close $ds");
    }

    @Test
    public void pressureFitterFitsLinearShifts() {
        eval("package require java; set pf [java::new com.eltalix.datachord.datasets.peaks.PressureFitter 3 2 2 1]");
        // For three points i, index -1 gets p of 0, 1000 or 2000, and indices 0 and 1 get 0.1 and
        // -0.2 times p/1000.
        eval("foreach i {0 1 2} p {0 1000 2000} {$pf addValue -1 $i $p; $pf addValue 0 $i [expr {0.1*$p/1000}];"
                + " $pf addValue 1 $i [expr {-0.2*$p/1000}]}");
        eval("set r [$pf refineCMAES 2000 0.0 1.0 0 false]; set pt [$r getPoint]");
        // The fit recovers the slopes 0.1 and -0.2 with a residual below 1e-6.
        assertEquals("0.100 -0.200", eval("format {%.3f %.3f} [$pt get 0] [$pt get 1]"));
        assertTrue(Double.parseDouble(eval("[java::cast Double [$r getValue]] doubleValue")) < 1.0e-6);
        // With one state each dimension has a linear and a quadratic coefficient.
        eval("set pf [java::new com.eltalix.datachord.datasets.peaks.PressureFitter 3 2 1 1]");
        eval("foreach i {0 1 2} p {0 1000 2000} {$pf addValue -1 $i $p; $pf addValue 0 $i [expr {0.1*$p/1000}];"
                + " $pf addValue 1 $i [expr {-0.2*$p/1000}]}");
        eval("set r [$pf refineCMAES 2000 0.0 1.0 0 false]; set pt [$r getPoint]");
        assertEquals("4 0.100 -0.200", eval("format {%d %.3f %.3f} [$pt length] [$pt get 0] [$pt get 2]"));
    }
}
