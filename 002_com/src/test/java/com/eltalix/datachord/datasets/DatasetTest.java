/*
 * JUnit tests drive the nv_dataset Tcl command. Each test passes script strings to a fresh
 * interpreter from Main.createInterp and compares the text of the result. The tests build small
 * datasets whose values follow a known formula, then check sizes, header layout, point values,
 * referencing, analysis, peak picking and error messages. A VecMat made in Java is reached from
 * scripts by its name, as in -ob row, and VecMat.get finds it again by name, so the vector must
 * exist before a script names it.
 */
package com.eltalix.datachord.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltalix.datachord.Main;
import com.eltalix.datachord.math.VecMat;

import tcl.lang.Interp;

/** nv_dataset, run as the start loads it, on dataset files the tests make. */
public class DatasetTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so file names such as
     * r.nv can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Interp interp;

    @Before
    public void setUp() throws Exception {
        interp = Main.createInterp();
    }

    @After
    public void tearDown() throws Exception {
        // With no arguments nv_dataset open returns the names of the open datasets, so this closes
        // each one. It runs after every test, failed ones included, and before the folder rule
        // deletes the files.
        eval("foreach d [nv_dataset open] {nv_dataset close $d}");
    }

    /**
     * A TclException is not caught here, so a failing script fails the test.
     */
    String eval(String script) throws Exception {
        interp.eval(script);
        return interp.getResult().toString();
    }

    /**
     * The path is pasted unquoted into Tcl scripts, where a backslash would start an escape, so
     * backslashes become forward slashes.
     */
    String file(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath().replace('\\', '/');
    }

    /** A writable 2-D dataset ds of 16 x 8 points holding row*100+column, 1-based. */
    void makeDataset(String f) throws Exception {
        eval("nv_dataset create " + f + " 16 8");
        eval("nv_dataset rename " + f + " ds");
        // Each pass refills the one vector named row, and put -p2 r stores it as row r. For r = 3,
        // index 4 gets 3*100+4+1 = 305, which is read later as column 5.
        VecMat v = new VecMat(16, "row");
        for (int r = 1; r <= 8; r++) {
            for (int c = 0; c < 16; c++) v.setVal(c, r * 100 + c + 1);
            eval("nv_dataset put ds -p2 " + r + " -ob row");
        }
    }

    @Test
    public void registryOpensClosesAndRenames() throws Exception {
        String f = file("a.nv");
        eval("nv_dataset create " + f + " 64 32");
        // exists answers 1 for an open path, and with -file it returns the path itself.
        assertEquals("1", eval("nv_dataset exists " + f));
        assertEquals(f, eval("nv_dataset exists -file " + f));
        eval("nv_dataset close " + f);
        assertEquals("0", eval("nv_dataset exists " + f));
        // Opening without -writable gives a read-only dataset, so writable reports 0.
        assertEquals("a", eval("nv_dataset open -name a " + f));
        assertEquals("0", eval("nv_dataset writable a"));
        // Opening the same file again under the taken name a gives the name a_1, and this handle
        // is writable.
        assertEquals("a_1", eval("nv_dataset open -writable -name a " + f));
        assertEquals("1", eval("nv_dataset writable a_1"));
        eval("nv_dataset rename a_1 b");
        // After the rename, two handles are open on one file, and name b and path a both give that
        // file as their first element.
        assertEquals("a b", eval("nv_dataset open"));
        assertEquals(f, eval("lindex [nv_dataset name b] 0"));
        assertEquals(f, eval("lindex [nv_dataset path a] 0"));
    }

    @Test
    public void headerLayoutIsWrittenAndRead() throws Exception {
        String f = file("h.nv");
        // Right after create the block sizes multiply to 4000 = 100 x 40, so one block covers the
        // whole dataset.
        eval("nv_dataset create " + f + " 100 40");
        assertEquals("2", eval("nv_dataset ndim " + f));
        assertEquals("100", eval("nv_dataset size " + f + " 1"));
        assertEquals("4000", eval("expr {[nv_dataset blksize " + f + " 1]*[nv_dataset blksize " + f + " 2]}"));
        // Sets two dimensions of 30 and 20 points stored in blocks of 8 by 4, and the reopened
        // header reports these values back.
        eval("nv_dataset dims " + f + " 2 30 20 8 4");
        eval("nv_dataset blkheadersize " + f + " 12");
        eval("nv_dataset vsize " + f + " 2 15");
        eval("nv_dataset littleendian " + f + " 1");
        eval("nv_dataset datatype " + f + " 1");
        eval("nv_dataset wrhead " + f);
        // Closing and reopening makes the reads below come from the header that wrhead wrote.
        eval("nv_dataset close " + f);
        eval("nv_dataset open " + f);
        assertEquals("30 20 8 4 15", eval("list [nv_dataset size " + f + " 1] [nv_dataset size " + f + " 2] [nv_dataset blksize " + f + " 1] [nv_dataset blksize " + f + " 2] [nv_dataset vsize " + f + " 2]"));
        assertEquals("2048 12 1 1", eval("list [nv_dataset fileheadersize " + f + "] [nv_dataset blkheadersize " + f + "] [nv_dataset littleendian " + f + " 0] [nv_dataset datatype " + f + "]"));
        // The value goes to 0-based index 9. With 30 points in blocks of 8 there are 4 block
        // columns, and index 9 lies in block column 1 at offset 1.
        new VecMat(30, "v").setVal(9, 42.5);
        // The dataset must be reopened writable because a plain open is read-only. Row 5 is
        // 0-based row 4, which with 4-row blocks is block row 1 at offset 0, so the block number
        // is 1*4+1 = 5.
        eval("nv_dataset close " + f + "; nv_dataset open -writable " + f + "; nv_dataset put " + f + " -p1 1 30 -p2 5 -ob v; nv_dataset close " + f);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(new File(f).toPath()));
        // block (1,1) of 4 x 5, each 12 header bytes + 8 x 4 doubles; point (1,0) in it
        assertEquals(42.5, b.order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble(2048 + 5 * (12 + 32 * 8) + 12 + 8), 0.0);
    }

    @Test
    public void dataGoesInAndOutByVectorPointAndArray() throws Exception {
        String f = file("d.nv");
        makeDataset(f);
        // Made with a single point; get replaces its contents with the 16 points of row 3.
        VecMat v = new VecMat(1, "out");
        eval("nv_dataset get ds -p2 3 -ob out");
        assertEquals(16, v.size);
        assertEquals(305.0, v.getVal(4), 0.0);
        // readpoint takes 1-based points in dimension order, so column 16 of row 7 holds 7*100+16
        // = 716.
        assertEquals("716.0", eval("nv_dataset readpoint ds 16 7"));
        // array returns the variable name and fills the variable with one inner list per
        // dimension-1 point over the dimension-2 range. Column 2 gives {502.0 602.0} for rows 5
        // and 6.
        assertEquals("m", eval("nv_dataset array ds -p1 2 4 -p2 5 6 -ob m"));
        assertEquals("{502.0 602.0} {503.0 603.0} {504.0 604.0}", eval("set m"));
        new VecMat(4, "vec").setVal(2, 7.5);
        // Wraps the in-memory vector as a dataset of the same name. Point 3 is index 2, which
        // holds 7.5.
        eval("nv_dataset vector vec");
        assertEquals("7.5", eval("nv_dataset readpoint vec 3"));
        // After save, the later change to index 3 reaches vec.nv only through flush, and v2 then
        // reads 2.5 at point 4.
        eval("nv_dataset save vec " + file("vec.nv"));
        VecMat.get("vec").setVal(3, 2.5);
        eval("nv_dataset flush vec");
        eval("nv_dataset open -name v2 " + file("vec.nv"));
        assertEquals("4 7.5 2.5", eval("list [nv_dataset size v2 1] [nv_dataset readpoint v2 3] [nv_dataset readpoint v2 4]"));
    }

    @Test
    public void firstPutOfALongerVectorAlongTheSecondDimensionResizesIt() throws Exception {
        String f = file("r.nv");
        eval("nv_dataset create " + f + " 16 8");
        VecMat v = new VecMat(12, "col");
        for (int i = 0; i < 12; i++) v.setVal(i, i + 1);
        // The 12-value vector is written down column 3 with a range of only 8 rows. Dimension 2
        // grows from 8 to 12, and the last value, 12, lands at point 12.
        eval("nv_dataset put " + f + " -p1 3 -p2 1 8 -ob col");
        assertEquals("16 12 12.0", eval("list [nv_dataset size " + f + " 1] [nv_dataset size " + f + " 2] [nv_dataset readpoint " + f + " 3 12]"));
    }

    @Test
    public void layoutWithFewerBlocksIsReadAfterOneWithMore() throws Exception {
        String f = file("b.nv");
        eval("nv_dataset create " + f + " 30 20; nv_dataset dims " + f + " 2 30 20 8 4");
        // This first read runs while the layout has 4 x 5 blocks.
        eval("nv_dataset readpoint " + f + " 30 20");
        // Redefines the same dataset as one block of 30 x 20. The point was never written, so it
        // must read as 0.0.
        eval("nv_dataset dims " + f + " 2 30 20 30 20");
        assertEquals("0.0", eval("nv_dataset readpoint " + f + " 30 20"));
    }

    @Test
    public void referencingConvertsPointsAndPpm() throws Exception {
        String f = file("r.nv");
        eval("nv_dataset create " + f + " 1024 128");
        // 6000 Hz at 600 MHz spans 10 ppm, so each of the 1024 points is 10/1024 ppm, with 4.7 ppm
        // at point 513.
        eval("nv_dataset sw " + f + " 1 6000; nv_dataset sf " + f + " 1 600; nv_dataset ref " + f + " 1 4.7; nv_dataset refpt " + f + " 1 513");
        assertEquals("1H", eval("nv_dataset nucleus " + f + " 1 H1"));
        assertEquals("4.7", eval("nv_dataset pt2ppm " + f + " 1 513"));
        // 615.4 is 102.4 points past 513, and 102.4 * 10/1024 = 1.0 ppm. The shift therefore falls
        // to 3.7 as the point number rises.
        assertEquals(3.7, Double.parseDouble(eval("nv_dataset pt2ppm " + f + " 1 615.4")), 1e-9);
        // The round trip through ppm gives back the point as the integer 300.
        assertEquals("300", eval("nv_dataset ppm2pt " + f + " 1 [nv_dataset pt2ppm " + f + " 1 300]"));
    }

    @Test
    public void metadataSurvivesCloseAndReopen() throws Exception {
        String f = file("m.nv");
        eval("nv_dataset create " + f + " 32 32");
        eval("nv_dataset lvl " + f + " 2.5; nv_dataset posneg " + f + " 3; nv_dataset scale " + f + " 0.5");
        eval("nv_dataset poscolor " + f + " blue; nv_dataset negcolor " + f + " green");
        eval("nv_dataset title " + f + " {HSQC of a protein}; nv_dataset solvent " + f + " D2O; nv_dataset rdims " + f + " 1");
        eval("nv_dataset noise " + f + " 0.25; nv_dataset property " + f + " temp {298 K}; nv_dataset sw " + f + " 2 1234.5");
        eval("nv_dataset close " + f);
        eval("nv_dataset open " + f);
        assertEquals("2.5 3 0.5 blue green {HSQC of a protein} D2O 1 0.25 {298 K} 1234.5",
                eval("list [nv_dataset lvl " + f + "] [nv_dataset posneg " + f + "] [nv_dataset scale " + f + "] [nv_dataset poscolor " + f + "] [nv_dataset negcolor " + f + "] [nv_dataset title " + f + "] [nv_dataset solvent " + f + "] [nv_dataset rdims " + f + "] [nv_dataset noise " + f + "] [nv_dataset property " + f + " temp] [nv_dataset sw " + f + " 2]"));
        // With no arguments, property lists the property names.
        assertTrue(eval("nv_dataset property").contains("temp"));
    }

    @Test
    public void analysisAppliesScriptsAndMeasuresSlices() throws Exception {
        makeDataset(file("an.nv"));
        // The 2 x 2 corner holds 101, 102, 201 and 202. That gives 4 points, sum 606, mean 151.5
        // and a maximum of 202 at point {2 2}.
        String stats = eval("nv_dataset analyze ds -p1 1 2 -p2 1 2");
        assertTrue(stats, stats.startsWith("npts 4 sum 606.0 mean 151.5"));
        assertTrue(stats, stats.contains("max 202.0 maxpt {2 2}"));
        // apply hands this proc a list of values and writes back the list it returns.
        eval("proc double {vals} {set r {}; foreach v $vals {lappend r [expr {2*$v}]}; return $r}");
        // Rows 1 and 2 are doubled, so point (2,2) goes from 202 to 404.
        assertEquals("2", eval("nv_dataset apply ds double 0 1 -p1 1 16 -p2 1 2"));
        assertEquals("404.0", eval("nv_dataset readpoint ds 2 2"));
        eval("nv_dataset slicerms ds measure");
        assertEquals("1", eval("nv_dataset slicerms ds valid"));
        // Row r holds r*100 plus 1 to 16. An undoubled row's deviation about its mean is the
        // population standard deviation of 16 consecutive integers, sqrt(255/12), about 4.61.
        assertEquals(Math.sqrt((16 * 16 - 1) / 12.0), Double.parseDouble(eval("nv_dataset slicerms ds get 1 5")), 1e-6);
        assertEquals(Math.sqrt((16 * 16 - 1) / 12.0), Double.parseDouble(eval("nv_dataset slicerms ds pt 3 5")), 1e-6);
    }

    @Test
    public void peakPickFindsTheKnownPeak() throws Exception {
        String f = file("p.nv");
        eval("nv_dataset create " + f + " 64 32; nv_dataset rename " + f + " pk");
        // 6000 Hz at 600 MHz over 64 points is 10/64 = 0.15625 ppm per point, with 10 ppm at point
        // 1.
        eval("nv_dataset sw pk 1 6000; nv_dataset sf pk 1 600; nv_dataset ref pk 1 10; nv_dataset refpt pk 1 1");
        VecMat v = new VecMat(64, "row");
        for (int r = 0; r < 32; r++) {
            // A Gaussian of height 100 centred on 0-based column 20 and row 10. In the first
            // dimension exp(-x*x/8) has a sigma of 2 points.
            for (int c = 0; c < 64; c++) v.setVal(c, 100.0 * Math.exp(-(c - 20) * (c - 20) / 8.0 - (r - 10) * (r - 10) / 4.0));
            eval("nv_dataset put pk -p2 " + (r + 1) + " -ob row");
        }
        assertEquals("1", eval("nv_dataset peakpick pk -level 10"));
        // Column 20 is point 21, 20 points past the reference, so the shift is 10 - 20*0.15625 =
        // 6.875 ppm.
        assertEquals(10 - 20 * 0.15625, Double.parseDouble(eval("nv_peak elem 1.ppm pk.0")), 1e-6);
        // The full width at half height is 2*sqrt(8 ln 2), about 4.71 points, or 0.736 ppm.
        assertEquals(2 * Math.sqrt(8 * Math.log(2)) * 0.15625, Double.parseDouble(eval("nv_peak elem 1.width pk.0")), 0.05);
        assertEquals("100.0", eval("nv_peak elem intensity pk.0"));
        // All values are positive, so picking negative peaks finds none.
        assertEquals("0", eval("nv_dataset peakpick pk -level 10 -sign neg -list none"));
        // A one-dimensional dataset of 128 points whose sw and sf are never set.
        eval("nv_dataset create " + file("h.nv") + " 128; nv_dataset rename " + file("h.nv") + " h1");
        VecMat h = new VecMat(128, "h");
        // Two Lorentzians, 40/(x*x+4) at 40.3 and 75/(x*x+9) at 90. Their half widths of 2 and 3
        // points give full widths of 4 and 6 points.
        for (int c = 0; c < 128; c++) h.setVal(c, 40.0 / ((c - 40.3) * (c - 40.3) + 4) + 75.0 / ((c - 90) * (c - 90) + 9));
        eval("nv_dataset put h1 -p1 1 128 -ob h");
        assertEquals("2", eval("nv_dataset hpick h1 -level 5"));
        // ppm2pt gives a 1-based point, so 1 is subtracted before comparing with the 0-based
        // centre 40.3.
        assertEquals(40.3, Double.parseDouble(eval("nv_dataset ppm2pt h1 1 [nv_peak elem 1.ppm h1.0]")) - 1, 0.5);
        // The expected width is 6 points times 5000/(500*128) ppm per point, the scale assumed
        // here for unset sw and sf.
        assertEquals(2 * 3 * 5000 / (500.0 * 128), Double.parseDouble(eval("nv_peak elem 1.width h1.1")), 0.01);
    }

    @Test
    public void scanReadsAndWritesEachVector() throws Exception {
        makeDataset(file("s.nv"));
        // Starts with one point; scanget replaces it with each 8-point vector.
        VecMat v = new VecMat(1, "sv");
        // Scanning dimension 2 visits the 16 columns, each a vector of 8 rows.
        eval("nv_dataset scanstart ds 2 sv");
        eval("set n 0; while {[nv_dataset scanget ds]} {incr n; nv_dataset scanput ds}");
        assertEquals("16", eval("set n"));
        // Starting again puts the scan back at column 1.
        eval("nv_dataset scanstart ds 2 sv");
        assertEquals("1", eval("nv_dataset scanget ds"));
        assertEquals(8, v.size);
        // Index 2 is row 3 of column 1. After scanput only that point changes, and column 2 of row
        // 3 keeps 302.
        v.setVal(2, -1.0);
        eval("nv_dataset scanput ds");
        assertEquals("-1.0 302.0", eval("list [nv_dataset readpoint ds 1 3] [nv_dataset readpoint ds 2 3]"));
    }

    @Test
    public void mistakesGiveTclErrors() throws Exception {
        // catch keeps the error from ending the test and stores the message in msg.
        assertTrue(eval("catch {nv_dataset sw nothere 1} msg; set msg").contains("Can't find dataset nothere"));
        assertTrue(eval("catch {nv_dataset bogus} msg; set msg").contains("bad option \"bogus\""));
        assertTrue(eval("catch {nv_dataset open " + file("none.nv") + "} msg; set msg").contains("no such file"));
        eval("nv_dataset create " + file("e.nv") + " 8 8");
        assertTrue(eval("catch {nv_dataset sw " + file("e.nv") + " 3} msg; set msg").contains("Invalid dimension: 3"));
        // Creating a file that is already open fails. Once the dataset is renamed, the message
        // names it as e instead.
        assertTrue(eval("catch {nv_dataset create " + file("e.nv") + " 4} msg; set msg").contains("already open"));
        eval("nv_dataset rename " + file("e.nv") + " e");
        assertTrue(eval("catch {nv_dataset create " + file("e.nv") + " 4} msg; set msg").contains("is open as dataset e"));
    }
}
