/*
 * Each test gets a new interpreter and the peak lists from MKLISTS, then drives nv_pkcluster on
 * the cluster set a built over them. The tests cover the set's settings, which peaks a cluster
 * holds and their mean shift, and pruning and overlap matching of i and i-1 carbons. They also
 * link clusters into a fragment that is scored against a sequence read from a STAR entry.
 */
package com.eltalix.datachord.bionmr;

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

/**
 * nv_pkcluster over an HSQC list "hs" (clusters 1 SER, 2 THR, 3 LEU, 4 GLY; id 0 deleted), an
 * HNCACB-like list "cb" (CA positive, CB negative) and a CBCA(CO)NH-like list "co", linked by H.
 */
public class PeakClusterCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Interp interp;

    /**
     * Each foreach group is an H and N shift, pairs of cb carbon shift and intensity sign, and co
     * carbon shifts. cb gets 3, 4, 4 and 3 peaks and co gets 1, 2, 2 and 2, so cluster 4 holds
     * cb.11-13 and co.5-6.
     */
    static final String MKLISTS = "foreach l [nv_peak lists] {nv_peak remove $l}\n"
            + "nv_peak addlist hs H N; nv_peak addlist cb H N C; nv_peak addlist co H N C\n"
            + "nv_peak idtol cb 0.05 0.5 0.3; nv_peak idtol co 0.05 0.5 0.3\n"
            + "nv_peak pattern cb i.H i.N {i,i-1.ca{$intensity>0},cb{$intensity<0}}\n"
            + "nv_peak pattern co i.H i.N i-1.ca,cb\n"
            + "nv_peak delete hs.[nv_peak add hs]; nv_peak compress hs\n"
            + "foreach {h n cbs cos} {8.28 116.3 {58.7 1 63.8 -1 45.44 1} 45.46\n"
            + "  8.24 115.5 {62.2 1 69.7 -1 58.75 1 63.75 -1} {58.7 63.8}\n"
            + "  8.22 121.8 {55.7 1 42.3 -1 62.25 1 69.75 -1} {62.2 69.7}\n"
            + "  8.33 109.7 {45.4 1 53.1 1 19.0 -1} {53.1 19.0}} {\n"
            + " set i [nv_peak add hs]; nv_peak elem ppm hs.$i [list $h $n]\n"
            + " foreach {c s} $cbs {set j [nv_peak add cb]; nv_peak elem ppm cb.$j [list $h $n $c];"
            + " nv_peak elem intensity cb.$j $s; nv_peak link hs.$i.H cb.$j.H}\n"
            + " foreach c $cos {set j [nv_peak add co]; nv_peak elem ppm co.$j [list $h $n $c]; nv_peak link hs.$i.H co.$j.H}\n"
            + "}\nnv_pkcluster new a hs H cb C co C\n";

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
        eval(MKLISTS);
    }

    /**
     * Turns a Tcl error into an AssertionError carrying the script and the message; the last test
     * calls interp.eval itself so it can catch the TclException.
     */
    String eval(String script) {
        try {
            interp.eval(script);
        } catch (TclException e) {
            throw new AssertionError(script + ": " + interp.getResult(), e);
        }
        return interp.getResult().toString();
    }

    @Test
    public void clusterSetsKeepTheirListsAndSettings() {
        // Setters return the new value; sdevmul comes back as a double, and last gives the highest
        // cluster, 4.
        assertEquals("0.001", eval("nv_pkcluster limit a"));
        assertEquals("0.01", eval("nv_pkcluster limit a 0.01"));
        assertEquals("2.0", eval("nv_pkcluster sdevmul a 2"));
        assertEquals("4", eval("nv_pkcluster last a"));
        // Making a second set over other dimensions must not disturb the scores of a.
        eval("nv_pkcluster new b hs N cb N");
        assertEquals("GLY", eval("lindex [nv_pkcluster scoreres a 4 1] 0"));
    }

    @Test
    public void clusterPeaksAndMeanShift() {
        assertEquals("cb.11 cb.12 cb.13 co.5 co.6 hs.4", eval("lsort [nv_pkcluster get a 4]"));
        eval("nv_peak elem N.ppm cb.11 110.4");
        // All six peaks of cluster 4 have N 109.7; moving one to 110.4 lifts the mean by 0.7/6.
        assertEquals(109.7 + 0.7 / 6, Double.parseDouble(eval("nv_pkcluster ppm a 4 N")), 1e-9);
    }

    @Test
    public void glycineClusterScoresBestAsGlycine() {
        eval("nv_pkcluster prune a");
        // In cluster 1, cb.0 (58.7, positive) becomes i.ca and cb.1 (63.8, negative) i.cb, while
        // the positive 45.44 of cb.2 and the 45.46 of co.0 match the i-1 ca pattern.
        assertEquals("i.ca i.cb i-1.ca i-1.ca", eval("list [nv_peak elem C.user cb.0] [nv_peak elem C.user cb.1]"
                + " [nv_peak elem C.user cb.2] [nv_peak elem C.user co.0]"));
        String best = eval("lindex [nv_pkcluster overlap a 4 -1] 0");
        // Cluster 1's i-1 CA shifts 45.44 and 45.46 lie within the 0.3 carbon tolerance of cluster
        // 4's CA 45.4, so the best overlap names cluster 1.
        assertEquals("1", eval("lindex {" + best + "} 0"));
        assertEquals("ca", eval("lindex {" + best + "} 3 0"));
        assertEquals((45.4 * 2 + 45.44 + 45.46) / 4, Double.parseDouble(eval("lindex {" + best + "} 3 1")), 1e-9);
        String scores = eval("nv_pkcluster scoreres a 4 1");
        assertEquals(scores, "GLY", eval("lindex {" + scores + "} 0"));
    }

    @Test
    public void overlapWithPairsInAChainCloserThanTheTolerance() {
        // The i-side shifts 56.0, 56.2 and 56.4 lie 0.2 apart with a tolerance of 0.3, so the
        // middle pair joins the first matcher and the last pair seeds a second one.
        eval("foreach {h n l} {8.10 118.0 cb 8.12 119.0 co} {set i [nv_peak add hs]; nv_peak elem ppm hs.$i [list $h $n]\n"
                + " foreach c {56.0 56.2 56.4} {set j [nv_peak add $l]; nv_peak elem ppm $l.$j [list $h $n $c];"
                + " nv_peak elem intensity $l.$j 1; nv_peak link hs.$i.H $l.$j.H}}\n"
                + "nv_pkcluster new b hs H cb C co C");
        // 56.1 is the mean of the 56.0 and 56.2 pairs; 56.4 stands alone, and its matcher is
        // listed first.
        assertEquals("{ca 56.4} {ca 56.1}",
                eval("set r {}; foreach m [nv_pkcluster overlap b 5 6] {lappend r [lrange [lindex $m 2] 0 1]}; set r"));
    }

    /**
     * A one-chain STAR entry: assembly frag with chain A of entity 1, residues 1 ALA through 8
     * LYS.
     */
    static final String ENTRY = "data_frag\n\nsave_assembly\n   _Assembly.Sf_category assembly\n   _Assembly.Name frag\n"
            + "   loop_\n      _Entity_assembly.ID\n      _Entity_assembly.Entity_assembly_name\n"
            + "      _Entity_assembly.Entity_ID\n      1 A 1\n   stop_\nsave_\n\nsave_entity_1\n"
            + "   _Entity.Sf_category entity\n   _Entity.ID 1\n   _Entity.Type polymer\n   loop_\n"
            + "      _Entity_comp_index.ID\n      _Entity_comp_index.Comp_ID\n"
            + "      1 ALA 2 GLY 3 SER 4 THR 5 LEU 6 VAL 7 GLU 8 LYS\n   stop_\nsave_\n";

    @Test
    public void linkedFragmentFitsAtItsPlaceInTheSequence() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ENTRY.getBytes());
        eval("[star3 open " + file.getAbsolutePath().replace('\\', '/') + "] process");
        // link with two clusters joins them and with one lists its neighbours; fragment orders the
        // chain, and unlink splits it.
        eval("nv_pkcluster link a 1 2; nv_pkcluster link a 2 3");
        assertEquals("1 3", eval("nv_pkcluster link a 2"));
        assertEquals("1 2 3", eval("nv_pkcluster fragment a 2"));
        eval("nv_pkcluster unlink a 2 3");
        assertEquals("1 2", eval("nv_pkcluster fragment a 1"));
        eval("nv_pkcluster link a 2 3");
        String shifts = eval("nv_pkcluster fragshifts a [nv_pkcluster fragment a 3]");
        assertEquals(shifts, "4", eval("llength {" + shifts + "}"));
        String fits = eval("lsort -real -decreasing -index 1 [nv_pkcluster scoreseq a frag A [nv_pkcluster fragment a 3]]");
        assertEquals(fits, "1", eval("lindex {" + fits + "} 0 0"));
        // 2 to 5 are GLY SER THR LEU in ENTRY: the glycine before cluster 1, then clusters 1-3
        // (SER, THR, LEU), matching the four entries of fragshifts.
        assertEquals("2 3 4 5", eval("set r {}; foreach {n s} [lindex {" + fits + "} 0 2] {lappend r $n}; set r"));
    }

    @Test
    public void unknownClusterSetIsAnError() {
        try {
            interp.eval("nv_pkcluster get nosuch 1");
            fail("no error");
        } catch (TclException e) {
            assertEquals("Cluster set \"nosuch\" doesn't exist.", interp.getResult().toString());
        }
    }
}
