/*
 * One JUnit test makes a molecule holding atom A:1.H through the Tcl java package. It then builds
 * two one-peak lists whose H dimensions get linked, and follows nv_resonance through counts,
 * averages, searches, labels, merging, cleanup and atom assignment. The static eval and fails
 * helpers turn Tcl errors into assertion failures, and fails checks the message.
 */
package com.eltalix.datachord.datasets.peaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltalix.datachord.Main;

import org.junit.Test;

import tcl.lang.Interp;
import tcl.lang.TclException;

/** nv_resonance on resonances shared by linked peaks, assigned to an atom of a molecule made here. */
public class ResonanceCmdTest {

    @Test
    public void resonancesFollowLinkedPeaks() throws Exception {
        Interp interp = Main.createInterp();
        // Polymer A gets residue 1 ALA holding atom H, which is the target A:1.H assigned later.
        interp.eval("foreach l [nv_peak lists] {nv_peak remove $l}; package require java\n"
                + "set p com.eltalix.datachord.chemistry\n"
                + "set mol [java::new $p.Molecule res]; set poly [java::new $p.Polymer A]; set r [java::new $p.Residue 1 ALA]\n"
                + "$poly addResidue $r; $mol addEntity $poly res; $r addAtom [java::new $p.Atom H {}]");
        // r1 and r2 each get one peak at N 120, with H at 8.00 and 8.02. Only r2 has condition
        // hot.
        interp.eval("foreach l {r1 r2} d {0 0.02} {nv_peak addlist $l H N; nv_peak add $l;"
                + " nv_peak elem ppm $l.0 [list [expr {8.0+$d}] 120]}; nv_peak sample condition r2 hot");
        interp.eval("nv_resonance clear");
        // After clear there are 4 resonances, one for each of the two dimensions of the two peaks.
        assertEquals("4", eval(interp, "nv_resonance n"));
        eval(interp, "nv_peak link r1.0.H r2.0.H; set res [nv_peak elem H.resonances r1.0]");
        // Linking the H dimensions merges them into one resonance, which leaves 3.
        assertEquals("3", eval(interp, "nv_resonance n"));
        assertEquals("r1.0.H r2.0.H | r2.0.H", eval(interp, "concat [nv_resonance peakdims $res] | [nv_resonance peakdims $res hot]"));
        // 8.00 and 8.02 average 8.01, with deviation 0.01; restricted to hot, only 8.02 counts.
        assertEquals("8.01 8.02 0.01", eval(interp, "format {%.2f %.2f %.2f} [nv_resonance ppmavg $res] [nv_resonance ppmavg $res hot]"
                + " [nv_resonance ppmdev $res]"));
        assertEquals("0 | 3", eval(interp, "concat [nv_resonance search 8.01] | [nv_resonance search 120 hot]"));
        // With 0.005, check reports 0, the id the 8.01 search returned, because its shifts differ
        // by more than that. With 0.05 it reports nothing.
        assertEquals("0 |", eval(interp, "concat [nv_resonance check 0.005] | [nv_resonance check 0.05]"));
        assertEquals("3", eval(interp, "set it [nv_resonance iterator]; set n 0; while {[$it hasNext]} {$it next; incr n}; set n"));
        assertEquals("HN", eval(interp, "nv_resonance label $res HN"));
        eval(interp, "nv_peak add r1; nv_peak elem ppm r1.1 {8.03 121}; nv_resonance label [nv_peak elem H.resonances r1.1] HN");
        // The two HN resonances at 8.01 and 8.03 lie 0.02 apart, within 0.05, so r1.1.H joins
        // $res.
        eval(interp, "nv_resonance merge 0.05");
        assertEquals("r1.0.H r2.0.H r1.1.H", eval(interp, "nv_resonance peakdims $res"));
        eval(interp, "nv_peak delete r1.1; nv_peak compress r1; nv_resonance clean");
        // Removing r1.1 and cleaning brings the count back to 3.
        assertEquals("3", eval(interp, "nv_resonance n"));
        // Assigning the resonance sets the atom on every peak dimension sharing it, r2.0 included;
        // {} clears the assignment.
        assertEquals("A:1.H A:1.H", eval(interp, "list [nv_resonance assign $res A:1.H] [nv_peak elem H.atom r2.0]"));
        assertEquals("", eval(interp, "nv_resonance assign $res {}"));
        fails(interp, "nv_resonance assign $res A:1.XX", "Couldn't find atom A:1.XX");
        fails(interp, "nv_resonance ppmavg $res cold", "No peaks with condition \"cold\"");
        fails(interp, "nv_resonance label 9999", "Couldn't find resonance 9999");
    }

    static String eval(Interp interp, String script) {
        try {
            interp.eval(script);
        } catch (TclException e) {
            throw new AssertionError(script + ": " + interp.getResult(), e);
        }
        return interp.getResult().toString();
    }

    static void fails(Interp interp, String script, String message) {
        try {
            interp.eval(script);
            fail(script + " should fail");
        } catch (TclException e) {
            assertTrue(interp.getResult().toString(), interp.getResult().toString().contains(message));
        }
    }
}
