/*
 * Checks that ARIARestraintReader turns each ARIA peak contribution into a distance constraint and
 * attaches NOEs to the peak it references. read writes the XML into a temporary file under a
 * restraints root, builds a one-residue SER molecule, makes a two-peak noesy list and clears
 * nv_disCon. It then leaves a reader in the Tcl variable reader, so each test runs "$reader read"
 * and inspects nv_disCon and Noe afterwards.
 */
package com.eltalix.datachord.chemistry;

import static com.eltalix.datachord.chemistry.ConstraintCmdsTest.eval;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcl.lang.Interp;

/** ARIA restraint XML read onto peaks made by nv_peak, the NOEs seen through nv_disCon. */
public class ARIARestraintReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String ATOM = "<atom name=\"%s\" residue=\"1\" segid=\"%s\"/>";

	static String contribution(String atoms1, String atoms2) {
		return "<contribution average_distance=\"3.0\"><spin_system averaging_method=\"sum\">" + atoms1
				+ "</spin_system><spin_system>" + atoms2 + "</spin_system></contribution>";
	}

	/**
	 * The forward-slash replacement keeps a Windows path from being read as Tcl backslash escapes.
	 * Only noesy.0 gets an intensity and a volume, so the Noe values checked later come from that
	 * peak alone.
	 */
	Interp read(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<restraints>" + xml + "</restraints>").getBytes());
		Interp interp = ConstraintCmdsTest.interp();
		eval(interp, "mkmol aria {HA {{0 0 0}} HB1 {{0 0 3}} HB2 {{0 3 0}} C {{1 1 1}}} SER");
		eval(interp, "nv_peak addlist noesy H1 H2; nv_peak add noesy 2; nv_peak elem intensity noesy.0 100");
		eval(interp, "nv_peak elem volume noesy.0 250; nv_disCon clear");
		eval(interp, "set reader [java::new com.eltalix.datachord.chemistry.constraints.ARIARestraintReader"
				+ " [java::getinterp] " + f.getAbsolutePath().replace('\\', '/') + " aria -iupac]");
		return interp;
	}

	@Test
	public void ariaPeaksBecomeNoesOnThePeaks() throws Exception {
		String ha = String.format(ATOM, "HA", "A");
		Interp interp = read("<peak lower_bound=\"1.8\" upper_bound=\"5.0\" distance=\"3.2\">"
				+ "<reference_peak spectrum=\"noesy\" number=\"0\"/>"
				+ contribution(ha, String.format(ATOM, "HB2", "A") + String.format(ATOM, "HB3", "A"))
				+ contribution(String.format(ATOM, "HA", " "), String.format(ATOM, "HB2", "A")) + "</peak>"
				+ "<peak upper_bound=\"4.0\"><reference_peak spectrum=\"noesy\" number=\"1\"/>"
				+ contribution(ha, String.format(ATOM, "HB3", "")) + "</peak>");
		eval(interp, "$reader read");
		// There is one constraint per contribution: two on peak 0 and one on peak 1.
		assertEquals("3", eval(interp, "nv_disCon n"));
		// IUPAC HB3 is XPLOR HB1; both HB are 3 A from HA, so (2 * 3^-6)^(-1/6)
		assertEquals("A:1.HA A:1.HB2,HB1 1.8 5.0 3.2 2.673", eval(interp, "list [nv_disCon elem atoms1 0] [nv_disCon elem atoms2 0]"
				+ " [nv_disCon elem lower 0] [nv_disCon elem upper 0] [nv_disCon elem target 0] [format %.3f [nv_disCon elem mean 0]]"));
		// Peak 1 gives no lower_bound, yet constraint 2 reads 1.8, the same lower bound as peak 0.
		// Its HB3 with an empty segid still becomes A:1.HB1.
		assertEquals("A:1.HB1 1.8 4.0", eval(interp, "list [nv_disCon elem atoms2 2] [nv_disCon elem lower 2] [nv_disCon elem upper 2]"));
		eval(interp, "set noes [java::call com.eltalix.datachord.chemistry.constraints.Noe getPeakList [java::call com.eltalix.datachord.datasets.peaks.PeakList getAPeak noesy.0]]");
		// noesy.0 carries two NOEs, one per contribution. Each takes the volume 250 and the
		// intensity 100 that read set on that peak.
		assertEquals("2 250.0 100.0 A 2", eval(interp, "set noe [java::cast com.eltalix.datachord.chemistry.constraints.Noe [$noes get 1]];"
				+ " list [$noes size] [java::field $noe volume] [java::field $noe intensity] [[$noe getGenType] getShortDescription] [java::field $noe nPossible]"));
	}

	@Test
	public void aMissingPeakStopsTheRead() throws Exception {
		Interp interp = read("<peak><reference_peak spectrum=\"noesy\" number=\"7\"/>"
				+ contribution(String.format(ATOM, "HA", ""), String.format(ATOM, "HB2", "")) + "</peak>");
		// The list has only peaks 0 and 1, so number 7 is missing. read reports it as a Tcl error
		// instead of skipping that peak.
		assertEquals("Can't find peak \"noesy.7\"", eval(interp, "catch {$reader read} m; set m"));
	}
}
