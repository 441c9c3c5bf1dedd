/*
 * Drives the vecmat Tcl command through the interpreter from Main.createInterp, with one test per
 * group of subcommands. The groups are creation and filling, arithmetic, spectral processing,
 * prediction and statistics, alignment, I/O and Java handles, plus a test of error messages.
 * Vectors are held by name in the static VecMat.vecmatObjects map, which all interpreters share,
 * so setUp clears it before each test. The helpers turn a Tcl error into a test failure that names
 * the script, parse a numeric result, or expect a Tcl error and return its message.
 */
package com.eltalix.datachord.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;

import tcl.lang.Interp;
import tcl.lang.TclException;

/** vecmat through the start, one test per group of subcommands, plus error paths. */
public class VecMatCmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Interp interp;

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
        // The vector map is static, so vectors made by earlier tests would otherwise still exist.
        VecMat.vecmatObjects.clear();
        // vals reads a vector point by point into a list; a complex point comes back as a {re im}
        // pair.
        eval("package require java; proc vals v {set l {}; for {set i 0} {$i < [vecmat size $v]} {incr i} {lappend l [vecmat get $v $i]}; set l}");
    }

    String eval(String script) throws TclException {
        try {
            interp.eval(script);
        } catch (TclException e) {
            // The failure carries the script and the interpreter's message, which is more useful
            // than the bare TclException.
            throw new AssertionError(script + ": " + interp.getResult());
        }
        return interp.getResult().toString();
    }

    double num(String script) throws TclException {
        return Double.parseDouble(eval(script));
    }

    String error(String script) {
        try {
            interp.eval(script);
        } catch (TclException e) {
            return interp.getResult().toString();
        }
        // Reaching this line means the script succeeded when an error was expected.
        throw new AssertionError("no error from " + script + ": " + interp.getResult());
    }

    @Test
    public void createKeepAndFill() throws Exception {
        // new makes a real vector of 4 zeros and cnew a complex one of 2 points; list2vec fills
        // c's two points as re/im pairs, and range writes 7 into points 2 and 3.
        eval("vecmat new 4 a; vecmat cnew 2 c; vecmat list2vec c {1 2 3 4}; vecmat set a 1 2.5; vecmat range a 2 3 7");
        assertEquals("0.0 2.5 7.0 7.0", eval("vals a"));
        assertEquals("{1.0 2.0} {3.0 4.0}", eval("vals c"));
        assertEquals("c 2 0 2", eval("vecmat status c"));
        eval("vecmat copy a b; vecmat copyrange c d 1 0 1; vecmat split c re im; vecmat resize a 6");
        // d holds c's second point {3.0 4.0}, im holds the imaginary parts 2 and 4 of c, and
        // resize has grown a to 6 points.
        assertEquals("{3.0 4.0}|2.0 4.0|6", eval("join [list [vals d] [vals im] [vecmat size a]] |"));
        eval("vecmat delete re im");
        assertEquals("a b c d", eval("lsort [vecmat list]"));
        eval("vecmat ones b; vecmat zero a; vecmat random c");
        assertEquals("1.0 0.0", eval("list [vecmat get b 3] [vecmat get a 5]"));
        double r = num("lindex [vecmat get c 1] 0");
        assertTrue(r >= 0 && r < 1);
        eval("set arr [java::new {Object[]} 2]; $arr set 0 [java::new Double 2.0]; $arr set 1 [java::new Double 4.0]");
        // The two array values are scaled by 3 and added into points 1 and 2 of the zeroed a: 3·2
        // = 6 and 3·4 = 12.
        eval("vecmat addarray a $arr -start 1 -end 2 -scale 3");
        assertEquals("0.0 6.0 12.0", eval("lrange [vals a] 0 2"));
        // genspec2: amp 1 at 100 ppm, 4 Hz wide, on a 1024 Hz, 1024 point axis: peak at 512 - 100
        eval("vecmat cnew 1024 s; vecmat sw s 1024; vecmat genspec2 s {1.0 100 4}");
        assertEquals("1.0 412", eval("vecmat max s"));
        // At 1 Hz per point, point 410 lies half of the 4 Hz width from the peak, where the line
        // has fallen to half height.
        assertEquals(0.5, num("lindex [vecmat get s 410] 0"), 1e-12);
        eval("vecmat new 3 p; vecmat list2vec p {2 5 2}; vecmat new 9 g; vecmat genspec g p");
        // The parameter vector {2 5 2} places a line of height 2 at point 5 of the real vector g.
        assertEquals("2.0 5", eval("vecmat max g"));
        eval("vecmat cnew 4 f; vecmat gensignal f -f 0.25 -d 0 -a 2");
        // a quarter turn per point: 2, 2i, -2, ...
        assertEquals(2.0, num("lindex [vecmat get f 1] 1"), 1e-12);
        assertEquals(-2.0, num("lindex [vecmat get f 2] 0"), 1e-12);
    }

    @Test
    public void kindsAndArithmetic() throws Exception {
        eval("vecmat cnew 2 z; vecmat list2vec z {3 4 1 -1}");
        // Expected values for z = {3+4i, 1−i}: |3+4i| = 5, |1−i| = √2, the powers are 25 and 2,
        // exchange swaps each pair, and negatepairs flips the imaginary sign.
        String[][] cases = {{"mag", "5.0 1.41421356237"}, {"power", "25.0 2.0"},
            {"imag", "4.0 -1.0"}, {"exchange", "{4.0 3.0} {-1.0 1.0}"}, {"negatepairs", "{3.0 4.0} {-1.0 1.0}"},
            {"real", "3.0 1.0"}};
        for (String[] c : cases) {
            // Each case works on a fresh copy of z, so the operations do not stack.
            eval("vecmat copy z w; vecmat " + c[0] + " w");
            assertEquals(c[0], c[1], eval("vals w"));
        }
        eval("vecmat copy z w; vecmat real w; vecmat merge w; vecmat new 2 r; vecmat complex r");
        // real followed by merge packs the two real values into one complex point {3 1}; complex
        // turns the real vector r complex.
        assertEquals("c 1 {{3.0 1.0}} c", eval("list [lindex [vecmat status w] 0] [vecmat size w] [vals w] [lindex [vecmat status r] 0]"));
        eval("vecmat copy z w; vecmat zv_mlt w z; vecmat divide w z; vecmat deconv w z z");
        // Multiplying by z, dividing by z, and then deconv against z twice together leave w at z's
        // values.
        assertEquals("{3.0 4.0} {1.0 -1.0}", eval("vals w"));
        eval("vecmat new 6 s; vecmat list2vec s {1 2 3 4 5 6}; vecmat new 6 t; vecmat list2vec t {6 5 4 3 2 1}");
        eval("vecmat comb {1 1 2 -1} {s t} {o1 o2}");
        // With coefficients {1 1 2 -1}, o1 = s + t is 7 everywhere, and o2 = 2s − t gives 2−6 = −4
        // at point 0 and 6−4 = 2 at point 2.
        assertEquals("7.0 7.0 -4.0 2.0", eval("list [vecmat get o1 0] [vecmat get o1 5] [vecmat get o2 0] [vecmat get o2 2]"));
        eval("vecmat scale s 2; vecmat add s 1; vecmat addmul s t -1; vecmat reverse s");
        // Traced: 2s+1 gives 3,5,...,13; subtracting t (6..1) gives −3,0,3,6,9,12; reversing gives
        // the expected list.
        assertEquals("12.0 9.0 6.0 3.0 0.0 -3.0", eval("vals s"));
        eval("vecmat shift s 2; vecmat cshift s -1; vecmat trim s -pt1 1 -newsize 4");
        assertEquals("12.0 9.0 6.0 3.0", eval("vals s"));
        eval("vecmat bucket s 2; vecmat integrate s");
        // bucket 2 sums pairs, 12+9 = 21 and 6+3 = 9, and integrate keeps a running sum, giving 21
        // and 30.
        assertEquals("21.0 30.0", eval("vals s"));
        eval("vecmat zf s -factor 2; vecmat new 1000 k; vecmat zf k");
        // -factor 2 doubles 4 points to 8; with no factor, 1000 points are padded up to the next
        // power of two, 1024.
        assertEquals("8 1024", eval("list [vecmat size s] [vecmat size k]"));
        // hft rebuilds the dispersion part from the absorption of a line
        eval("vecmat cnew 1024 l; vecmat sw l 1024; vecmat genspec2 l {1 0 20}; vecmat copy l h; vecmat real h; vecmat hft h");
        // The comparison uses imaginary parts near the line at 0 ppm, which sits at point 512.
        assertEquals(num("lindex [vecmat get l 502] 1"), num("lindex [vecmat get h 502] 1"), 0.02);
    }

    @Test
    public void spectralProcessing() throws Exception {
        // a cosine of 8 Hz sampled at 64 Hz peaks at 8 Hz on both sides of 0 Hz (point 32)
        eval("vecmat cnew 64 f; vecmat sw f 64; for {set i 0} {$i < 64} {incr i} {vecmat set f $i [expr {cos(2*3.141592653589793*8*$i/64.)}]}");
        // f0 keeps the time signal so the inverse transform can be checked against it.
        eval("vecmat copy f f0; vecmat ft f");
        assertEquals(32.0, num("lindex [vecmat max f] 0"), 1e-9);
        assertEquals(32.0, num("lindex [vecmat get f 24] 0"), 1e-9);
        // A unit cosine over 64 points splits into two halves of 64/2 = 32, at 8 points on either
        // side of the centre point 32.
        assertEquals(32.0, num("lindex [vecmat get f 40] 0"), 1e-9);
        eval("vecmat ift f; vecmat addmul f f0 -1");
        // ift undoes ft, so subtracting the original signal leaves nothing.
        assertEquals(0.0, num("lindex [vecmat max f] 0"), 1e-12);
        eval("vecmat new 8 r; vecmat list2vec r {1 0 -1 0 1 0 -1 0}; vecmat rft r");
        // A real cosine with a period of 4 points over 8 points transforms to a peak of 4 at point
        // 1.
        assertEquals("4.0 1", eval("vecmat max r"));
        eval("vecmat cnew 1 p; vecmat set p 0 1 2; vecmat phase p 90 0");
        assertEquals(-2.0, num("lindex [vecmat get p 0] 0"), 1e-12);
        // A zero-order phase of 90° rotates 1+2i to i·(1+2i) = −2+1i.
        assertEquals(1.0, num("lindex [vecmat get p 0] 1"), 1e-12);
        assertEquals(90.0, num("vecmat ph0 p"), 1e-12);
        // autophase finds the 30 degree error of a noisy two line spectrum, and phase -mode flat removes it
        eval("expr srand(7); vecmat cnew 1024 s; vecmat sw s 1024; vecmat genspec2 s {1 100 4 0.5 -150 6}");
        eval("vecmat cnew 1024 n; for {set i 0} {$i < 1024} {incr i} {vecmat set n $i [expr {rand()-0.5}] [expr {rand()-0.5}]}");
        eval("vecmat scale n 0.002; vecmat addmul s n; vecmat phase s 30 0");
        assertEquals(-30.0, num("vecmat autophase s"), 2.0);
        assertEquals(-30.0, num("vecmat autophase s -mode max"), 2.0);
        eval("vecmat copy s s1; vecmat phase s1 0 40");
        // flat01 returns zero- and first-order phases; the second element should undo the 40°
        // first-order error.
        assertEquals(-40.0, num("lindex [vecmat autophase s1 -mode flat01] 1"), 5.0);
        eval("vecmat phase s -mode flat");
        assertEquals(0.0, num("lindex [vecmat get s 412] 1"), 0.05);
        // apodization
        eval("vecmat new 4 a; vecmat ones a; vecmat sw a 4; vecmat expd a -lb 1 -firstpoint 0.5");
        assertEquals(0.5, num("vecmat get a 0"), 1e-12);
        // At a width of 4 Hz, point 1 lies at 0.25 s, so lb 1 gives exp(−π·1·0.25); -firstpoint
        // scales point 0 to 0.5.
        assertEquals(Math.exp(-Math.PI * 0.25), num("vecmat get a 1"), 1e-9);
        eval("vecmat ones a; vecmat trap a -pt1 1 -pt2 2; vecmat sb a -offset 0.5 -end 1 -size 4");
        assertEquals(0.0, num("vecmat get a 3"), 1e-12);
        eval("foreach c {gf gm gmb tri fp} {vecmat ones a; vecmat $c a}");
        // Each window starts from fresh ones, so only the last, fp, shapes the checked values: the
        // first point is halved and the rest are left at 1.
        assertEquals("0.5 1.0", eval("lrange [vals a] 0 1"));
        // baseline: a sloped offset under the lines is removed; regions and integrals are found
        eval("vecmat copy s b; vecmat real b; vecmat new 1024 line; for {set i 0} {$i < 1024} {incr i} {vecmat set line $i [expr {0.1 + 0.0002*$i}]}");
        eval("vecmat addmul b line");
        for (String bc : new String[]{"bcpoly bb -order 1", "bcpoly bb -pts {380 440 630 690}", "bcsine bb", "bcsmooth bb 32 16",
            "bcmed bb 0.1", "bcwhit bb", "esmooth bb -baseline -winsize 32 -lambda 2.5e3", "tdpoly bb", "dc bb", "dcfid bb"}) {
            eval("vecmat copy b bb; vecmat " + bc);
            // tdpoly, dc and dcfid are only run for errors; their results are not checked against
            // the offset-free spectrum.
            if (!bc.startsWith("tdpoly") && !bc.startsWith("dc")) {
                assertEquals(bc, 0.0, num("vecmat get bb 950"), 0.01);
                // Point 950 is off both lines and should be back to zero; point 412 is the top of
                // the height-1 line.
                assertEquals(bc, 1.0, num("vecmat get bb 412"), 0.03);
            }
        }
        eval("vecmat new 1 gb; vecmat genbase b 1 16 gb");
        // The added line at point 1000 is 0.1 + 0.0002·1000 = 0.3, which the generated baseline
        // should follow.
        assertEquals(0.3, num("vecmat get gb 1000"), 0.01);
        assertEquals("0.0", eval("lindex [vecmat idbase b 16] 0"));
        assertEquals("1023.0", eval("lindex [vecmat cwtidbaseline b] end"));
        eval("vecmat bcpoly b -order 1");
        String reg = eval("vecmat idintegrals b 16 8 2 20 10");
        assertEquals(reg, 4, reg.split(" ").length);
        // One start/end pair per line gives four numbers, and the first pair must bracket the line
        // at 412.
        assertTrue(reg, num("lindex {" + reg + "} 0") < 412 && num("lindex {" + reg + "} 1") > 412);
        assertTrue(num("vecmat sdev b 16 4") < 0.002);
        eval("vecmat copy b c; vecmat psmooth c -lambda 10; vecmat cwtd b 4");
        assertTrue(num("vecmat sdev c 16 4") < num("vecmat sdev bb 16 4"));
        assertEquals(0.0, num("vecmat get b 412"), 0.05);
        assertTrue(num("vecmat get b 409") > 0.2);
        assertEquals(0.0, num("vecmat apsl s 412 10 20 0"), 3.0);
    }

    @Test
    public void predictionStatisticsAlignment() throws Exception {
        eval("vecmat cnew 128 f; vecmat sw f 128; vecmat gensignal f -f 10 -d 2; vecmat cnew 128 g; vecmat sw g 128");
        eval("vecmat gensignal g -f -20 -d 3 -a 0.5 -p 30; vecmat addmul f g; vecmat copy f full; vecmat resize f 64");
        // f keeps the first 64 of the 128 points in full and is extended forward to 128 points by
        // prediction. Point 0 is then zeroed and rebuilt by backward prediction, while h holds the
        // same 64 points for the hsvd fit.
        eval("vecmat copy f h; vecmat extend f -predictend 128 -ncoef 8 -mode f; vecmat set f 0 0 0; vecmat extend f -ncoef 8 -mode b");
        eval("vecmat hsvd h -fitend 64 -ns 2 -predictstart 64 -predictend 128");
        for (String v : new String[]{"f", "h"}) {
            for (int i : new int[]{0, 100}) {
                // Both predicted vectors must match the full signal at point 0 (back-predicted)
                // and point 100 (forward-predicted).
                assertEquals(num("lindex [vecmat get full " + i + "] 1"), num("lindex [vecmat get " + v + " " + i + "] 1"), 1e-6);
            }
        }
        eval("vecmat cnew 1024 sp; vecmat sw sp 1024; vecmat genspec2 sp {1.0 100 4 0.5 -150 6}");
        String sig = eval("vecmat wsvd sp -ppms {110 90 -140 -160} -winSize 128");
        assertEquals(sig, 8, sig.split(" ").length);
        // wsvd reports four numbers per line; for the first line, element 0 is its height 1,
        // element 2 its position 512−100 = 412, and element 3 its width 4.
        assertEquals(412.0, num("lindex {" + sig + "} 2"), 0.1);
        assertEquals(1.0, num("lindex {" + sig + "} 0"), 0.01);
        assertEquals(4.0, num("lindex {" + sig + "} 3"), 0.05);
        // The second line sits at 512+150 = 662.
        assertEquals(662.0, num("lindex {" + sig + "} 6"), 0.1);
        eval("vecmat new 3 2 m; vecmat new 2 r; vecmat list2vec r {3 0}; vecmat setrow m r 0; vecmat new 3 c; vecmat list2vec c {0 4 0}");
        eval("vecmat setcolumn m c 1");
        // m has 3 in row 0, column 0 and 4 in row 1, column 1, so its singular values are 4 and 3,
        // largest first.
        assertEquals("4.0 3.0", eval("vecmat svd m"));
        eval("vecmat new 5 s; vecmat list2vec s {1 5 -2 3 0}");
        // For {1 5 -2 3 0}: minimum −2 at point 2, maximum 5 at point 1, sum 7, mean 1.4, sample
        // deviation √(29.2/4) ≈ 2.7018, then the minimum and maximum values.
        assertEquals("-2.0 2|5.0 1|7.0|1.4 2.70185121722 -2.0 5.0", eval("join [list [vecmat min s] [vecmat max s] [vecmat sum s] [vecmat regstats s]] |"));
        // Over {1 0 1 0 0} the weights sum to 2, the weighted mean position is (0+2)/2 = 1, and
        // the spread is ((0−1)² + (2−1)²)/2 = 1.
        assertEquals("2.0 1.0 1.0", eval("vecmat list2vec s {1 0 1 0 0}; vecmat moments s 0 2"));
        eval("vecmat new 5 x; vecmat list2vec x {0 1 2 3 4}; vecmat new 5 y; vecmat list2vec y {1 3 5 7 9}; vecmat new 1 p");
        assertEquals(0.0, num("vecmat poly x y 1 p"), 1e-9);
        // y = 1 + 2x exactly, so the linear fit leaves no residual and the slope in p(1) is 2.
        assertEquals(2.0, num("vecmat get p 1"), 1e-9);
        // alignment: a copy shifted by 5 points
        eval("vecmat cnew 512 t; vecmat genspec2 t {1 0.3 0.02 0.6 -0.1 0.02 0.8 -0.3 0.03}; vecmat real t; vecmat copy t q; vecmat shift q 5");
        assertEquals("5", eval("lindex [vecmat fftcorr q t] 0"));
        assertEquals(1.0, num("vecmat cowcorr q t -m 64 -t 100 -p 105"), 1e-9);
        double before = num("vecmat bincorr q t -s 4");
        String bounds = eval("vecmat cow q t -m 64 -t 8");
        // Only the first element of the returned section boundaries is checked, and it must be 0.
        assertEquals("0", eval("lindex {" + bounds + "} 0"));
        // Warping must raise the correlation above both its value before and 0.99.
        assertTrue(num("vecmat bincorr q t -s 4") > Math.max(before, 0.99));
        eval("vecmat copy sp w; vecmat fdss w -center 412 -start 10 -end 30");
        assertTrue(num("lindex [vecmat get w 412] 0") < 0.05);
        eval("vecmat gapsmooth sp -auto -start 10 -end 30");
        assertTrue(num("lindex [vecmat get sp 412] 0") < 0.05);
        // The sweep width is the reciprocal of the dwell time: 1/0.001 = 1000.
        assertEquals("1000.0", eval("vecmat dwell sp 0.001; vecmat sw sp"));
    }

    @Test
    public void hsvdWithSpareComponentsKeepsTheAmplitudes() throws Exception {
        // lines of height 1 and 0.5 at points 10 and 40, modelled with six components, back to a spectrum
        eval("vecmat new 6 p; vecmat list2vec p {1 10 4 0.5 40 6}; vecmat cnew 64 s; vecmat genspec s p; vecmat ift s");
        eval("vecmat hsvd s -fitend 64 -ns 6; vecmat ft s");
        assertEquals(1.0, num("lindex [vecmat get s 10] 0"), 0.01);
        assertEquals(0.5, num("lindex [vecmat get s 40] 0"), 0.01);
    }

    @Test
    public void ioAndJavaHandles() throws Exception {
        File out = tmp.newFile("v.txt");
        String p = out.getAbsolutePath().replace('\\', '/');
        eval("vecmat new 3 a; vecmat list2vec a {1.5 -2 3}; vecmat dwell a 0.5; vecmat output a " + p);
        // Each output line is a time, point index times the 0.5 dwell, followed by the value;
        // carriage returns are stripped so the check passes on every platform.
        assertEquals("0.0 1.5\n0.5 -2.0\n1.0 3.0\n", new String(Files.readAllBytes(out.toPath())).replace("\r", ""));
        // input with a relative name resolves it against the directory set by Tcl's cd.
        eval("cd " + tmp.getRoot().getAbsolutePath().replace('\\', '/') + "; vecmat new 1 b; vecmat input b v.txt");
        eval("vecmat cnew 1 cb; vecmat input cb " + p + "; vecmat new 1 c0; vecmat input c0 " + p + " 0");
        // A real target reads the value column, a complex target reads each line as a time/value
        // pair, and a trailing 0 selects the time column.
        assertEquals("1.5 -2.0 3.0|{0.0 1.5} {0.5 -2.0} {1.0 3.0}|0.0 0.5 1.0", eval("join [list [vals b] [vals cb] [vals c0]] |"));
        eval("set bin [binary format I2 {7 -300}]; vecmat convert b bin");
        assertEquals("7.0 -300.0", eval("vals b"));
        // The i format is little-endian, so -swap -int is needed to read back the same numbers.
        eval("set bin [binary format i2 {7 -300}]; vecmat convert -swap -int b bin");
        assertEquals("7.0 -300.0", eval("vals b"));
        // S writes big-endian 16-bit shorts, read with -sh; d writes a native double, read with
        // -d.
        eval("set bin [binary format S2 {7 -9}]; vecmat convert -sh b bin; set f [binary format d1 2.5]; vecmat convert -d c0 f");
        assertEquals("7.0 -9.0 2.5", eval("concat [vals b] [vals c0]"));
        eval("set bin [binary format f2 {1.5 -2.25}]; vecmat fconvert b bin");
        assertEquals("1.5 -2.25", eval("vals b"));
        assertEquals("1.0 2.0 3.5", eval("vecmat base64todouble b P/AAAAAAAABAAAAAAAAAAEAMAAAAAAAA; vals b"));
        assertEquals("1.0 -2.5", eval("vecmat base64tofloat b P4AAAMAgAAA=; vals b"));
        eval("vecmat fromasdf b \"100@A1B2C3D4E5F6G7H8\\n108I9\" -xfirst 100 -xlast 109 -npoints 10 -yfactor 2");
        assertEquals("0.0 22.0 44.0 66.0 88.0 110.0 132.0 154.0 198.0 0.0", eval("vals b"));
        eval("vecmat fromasdf b \"1 A0J0J0J0\\n4 D0J0jT\" -ivalues \"1 A0T\\n5 B0\" -xfirst 1 -xlast 7 -npoints 7");
        assertEquals("{10.0 10.0} {20.0 10.0} {30.0 0.0} {40.0 0.0} {50.0 20.0} {49.0 0.0} {48.0 0.0}", eval("vals b"));
        eval("vecmat list2vec a {1 2 3}; set by [vecmat getbytes a]; vecmat swap a");
        // Three doubles take 24 bytes; a is swapped once before and once inside the check, so
        // point 0 is back to 1.0.
        assertEquals("24 1.0", eval("list [$by length] [vecmat get [vecmat swap a] 0]"));
        eval("vecmat list2vec a {1 2 4 5}; catch {vecmat compress a}; vecmat decompress a 1 2 1");
        assertEquals("1.0 2.0 4.0 5.0", eval("vals a"));
        assertEquals("2.0 4", eval("list [[vecmat object a] getVal 1] [[vecmat dalist a] size]"));
        eval("set dm [vecmat dm1d a]; vecmat new 1 d; vecmat dm1d d $dm; set da [java::new cern.colt.list.DoubleArrayList]; foreach v {3 1 2} {$da add $v}");
        // d takes a's 4 values through dm1d, sort returns the index order [1, 2, 0] of {3 1 2} and
        // leaves da as it was, and bytes of abc gives 3 bytes.
        assertEquals("4|[1, 2, 0]|[1.0, 2.0, 3.0]|3", eval("join [list [vecmat size d] [[vecmat sort $da] toString] [$da toString] [[vecmat bytes abc] length]] |"));
    }

    @Test
    public void convertAndBytesTakeTheBytesReadFromAFile() throws Exception {
        String p = tmp.newFile("b.bin").getAbsolutePath().replace('\\', '/');
        eval("set f [open " + p + " w]; fconfigure $f -translation binary; puts -nonewline $f [binary format I2 {7 -300}]; close $f");
        eval("set f [open " + p + "]; fconfigure $f -translation binary; set d [read $f]; close $f; vecmat new 1 v; vecmat convert v d");
        assertEquals("7.0 -300.0", eval("vals v"));
        // fconvert reads the same 8 bytes as two 4-byte floats, so the size is again 2.
        assertEquals("2", eval("vecmat fconvert v d; vecmat size v"));
        // All 8 bytes read through the binary channel reach the byte array.
        assertEquals("8", eval("[vecmat bytes $d] length"));
    }

    @Test
    public void factorizationsFromJava() throws Exception {
        // Row 2 is row 0 plus row 1 and row 3 is row 0 plus row 2, so the matrix has rank 2 and
        // two factors can rebuild it.
        eval("set v [java::call org.apache.commons.math3.linear.MatrixUtils createRealMatrix [java::new {double[][]} {4 4} {{1 2 0 1} {0 1 3 1} {1 3 3 2} {2 5 3 3}}]]");
        eval("set nmf [java::new com.eltalix.datachord.math.NonNegativeMatrixFactorization $v 0.0 0.0 2 1e-12]");
        eval("set wh [[$nmf getW] multiply [$nmf getH]]");
        assertEquals(3.0, num("$wh getEntry 1 2"), 0.01);
        assertEquals(5.0, num("$wh getEntry 3 1"), 0.01);
        // the start is random (clock seeded) and a clamped W can now and then leave a rank deficient solve
        eval("for {set k 0} {$k < 5} {incr k} {if {![catch {java::new com.eltalix.datachord.math.MolecularFactors [$v transpose] 0.0 2 1e-12} mf]} break}");
        eval("set wh [[$mf getW] multiply [$mf getH]]");
        assertEquals(3.0 / 5.0, num("$wh getEntry 1 2"), 0.01);
    }

    @Test
    public void harmlessMistakesAreReported() throws Exception {
        // A missing vector gives the same message whichever subcommand looks it up.
        assertEquals("Vector nosuch doesn't exist", error("vecmat size nosuch"));
        assertEquals("Vector nosuch doesn't exist", error("vecmat autophase nosuch"));
        assertTrue(error("vecmat new 4").startsWith("wrong # args: should be \"vecmat new size ?size2? vectorName\""));
        // c is a prefix of several subcommands, so it is rejected as ambiguous.
        assertTrue(error("vecmat c 1").startsWith("ambiguous option \"c\": must be"));
        eval("vecmat new 4 a");
        // Index 4 is one past the end of a 4-point vector.
        assertEquals("vecmat get: invalid index", error("vecmat get a 4"));
        assertTrue(error("vecmat ft a").contains("not complex"));
        String m = error("vecmat cnew 6 c6; vecmat ft c6");
        assertTrue(m, m.contains("not a power of 2"));
        // A slack of 3 exceeds a quarter of the section length of 8.
        assertEquals("slack greater than section length/4", error("vecmat cow a a -m 8 -t 3"));
    }
}
