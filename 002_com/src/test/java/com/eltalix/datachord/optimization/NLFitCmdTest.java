/*
 * Exercises the nlfit Tcl command: listing equations, fitting with Tcl lists or vecmat vectors,
 * fixed parameters, Monte-Carlo confidence limits, evaluating an equation with gen, and argument
 * errors. Each test builds its own interpreter from Main.createInterp. Fit results arrive as a
 * flat key/value list, which array set turns into r, read with keys such as A,best or C,isbound.
 */
package com.eltalix.datachord.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;

/** nlfit: equations, fit (lists, vectors, bound parameters, Monte-Carlo limits), gen, errors. */
public class NLFitCmdTest {

	/** x = 0, 0.5, ... 9.5 and y = 10 exp(-0.5 x) + 1 in xs/ys, weights 1 in ws except 0 at an outlier y[3] = 50. */
	static final String DECAY = "set xs {}; set ys {}; set ws {}\n"
			+ "for {set i 0} {$i < 20} {incr i} {set x [expr {$i*0.5}]; lappend xs $x;"
			+ " lappend ys [expr {$i == 3 ? 50.0 : 10.0*exp(-0.5*$x)+1.0}]; lappend ws [expr {$i == 3 ? 0.0 : 1.0}]}";

	static double get(Interp interp, String key) throws Exception {
		// The key is spliced into the script as text, so keys containing commas such as A,best
		// index the array r directly.
		interp.eval("set r($key)".replace("$key", key));
		return Double.parseDouble(interp.getResult().toString());
	}

	static String error(Interp interp, String script) throws Exception {
		// catch turns a Tcl error into its message, so a test can compare error text without
		// handling exceptions.
		interp.eval("catch {" + script + "} msg; set msg");
		return interp.getResult().toString();
	}

	@Test
	public void equationsListsAndDescribes() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval("nlfit equations");
		assertEquals("ExpDecay Lorentzian", interp.getResult().toString());
		interp.eval("nlfit equations ExpDecay");
		assertEquals("equation {y = A*exp(-R*x) + C} parameters {A R C} variables {X Y}", interp.getResult().toString());
	}

	@Test
	public void fitWithListsRecoversParameters() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval(DECAY);
		// The weight 0 at the outlier removes it from the fit, so the remaining points fit exactly
		// and RMS is 0.
		interp.eval("array set r [nlfit fit -equation ExpDecay -x $xs -y $ys -w $ws]");
		assertEquals(10.0, get(interp, "A,best"), 1e-6);
		assertEquals(0.5, get(interp, "R,best"), 1e-6);
		assertEquals(1.0, get(interp, "C,best"), 1e-6);
		assertEquals(0.0, get(interp, "RMS"), 1e-6);
		assertEquals(0.0, get(interp, "C,isbound"), 0);
		// A bound parameter keeps its given value; a given guess is reported as the guess.
		interp.eval("array unset r; array set r [nlfit fit -equation ExpDecay -x $xs -y $ys -w $ws -fixC 1.0 -R 2]");
		assertEquals(1.0, get(interp, "C,best"), 0);
		assertEquals(1.0, get(interp, "C,isbound"), 0);
		// R was given a starting guess of 2 and still converges to 0.5.
		assertEquals(2.0, get(interp, "R,guess"), 0);
		assertEquals(0.5, get(interp, "R,best"), 1e-6);
	}

	@Test
	public void fitWithVecmatVectors() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval("set xs {}; set ys {}; set ws {}\n"
				+ "for {set i 0} {$i < 41} {incr i} {set x [expr {4.0+$i*0.05}]; lappend xs $x;"
				+ " lappend ys [expr {$i == 5 ? 9.0 : 3.0*0.0225/(($x-5.1)*($x-5.1)+0.0225)}]; lappend ws [expr {$i == 5 ? 0 : 1}]}\n"
				+ "foreach v {x y w} {vecmat new 41 ${v}v; vecmat list2vec ${v}v [set ${v}s]}");
		// Vector names in place of lists make the fit read the data from the vecmat vectors.
		interp.eval("array set r [nlfit fit -equation Lorentzian -x xv -y yv -w wv]");
		assertEquals(3.0, get(interp, "A,best"), 1e-6);
		assertEquals(5.1, get(interp, "X0,best"), 1e-6);
		// The width is compared as an absolute value, since the fit may report it with either
		// sign.
		assertEquals(0.3, Math.abs(get(interp, "LW,best")), 1e-6);
	}

	@Test
	public void simulationGivesConfidenceLimits() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval(DECAY);
		// Forty simulated data sets with noise of deviation 0.05 give 95% limits for each
		// parameter that is not fixed.
		interp.eval("array set r [nlfit fit -equation ExpDecay -x $xs -y $ys -w $ws -fixC 1 -nsim 40 -sdev 0.05 -clvl 0.95]");
		for (String p : new String[] {"A", "R"}) {
			double best = get(interp, p + ",best");
			double lower = get(interp, p + ",lower");
			double upper = get(interp, p + ",upper");
			assertTrue(p + " " + lower + " " + best + " " + upper, lower < best && best < upper && upper - lower < 0.5);
		}
		interp.eval("info exists r(C,lower)");
		// C was fixed, so it gets no confidence limits.
		assertEquals("0", interp.getResult().toString());
	}

	@Test
	public void genEvaluatesAtTheGivenParameters() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval("nlfit gen -equation Lorentzian -x {5.0 5.25 4.75} -A 4 -X0 5 -LW 0.5");
		// ±0.25 from the centre is half the 0.5 width, where the height 4 has dropped to 2.
		assertEquals("4.0 2.0 2.0", interp.getResult().toString());
		interp.eval("lindex [nlfit gen -equation ExpDecay -x {0 2} -A 2 -R 0.5 -C 1] 1");
		// At x = 2: 2·exp(−0.5·2) + 1 = 2/e + 1.
		assertEquals(2 * Math.exp(-1) + 1, Double.parseDouble(interp.getResult().toString()), 1e-9);
	}

	@Test
	public void mistakesGiveTclErrors() throws Exception {
		Interp interp = Main.createInterp();
		assertEquals("Equation -> [Cubic] does not exist", error(interp, "nlfit fit -equation Cubic -x {1 2} -y {1 2}"));
		assertEquals("'-equation [eqName]' expected, but found '-x'", error(interp, "nlfit fit -x {1 2} -y {1 2}"));
		// Without -y the equation's variables are not all supplied.
		assertTrue(error(interp, "nlfit fit -equation ExpDecay -x {1 2 3}").startsWith("Function variable mismatch."));
		assertTrue(error(interp, "nlfit fit -equation ExpDecay -x {1 2 3} -y {1 2 3} -X0 1").startsWith("Function parameter mismatch."));
		// Mixing a list for x with a vector name for y is rejected.
		assertEquals("Illegal list/vector usage", error(interp, "nlfit fit -equation ExpDecay -x {1 2 3} -y yv"));
		assertEquals("Data length mismatch", error(interp, "nlfit fit -equation ExpDecay -x {1 2 3} -y {1 2}"));
	}
}
