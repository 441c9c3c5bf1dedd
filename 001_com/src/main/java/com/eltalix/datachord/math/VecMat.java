/*
 * Keeps real or complex sample vectors, and row-major real matrices made with two sizes, in a
 * static name registry so Tcl commands and comb can look them up. Data enters through text
 * columns, raw bytes of a Tcl variable, base64 floats or doubles, JCAMP ASDF text, or the
 * synthetic generators. It is then changed in place by apodization, Fourier transforms, phasing,
 * baseline correction, smoothing, linear prediction, HSVD modelling and warping, and leaves
 * through outputXY, output or getBytes. Every instance keeps one logical length, size, over arrays
 * that may be longer, and the complex flag chooses whether vec or cvec holds the values. The
 * private helpers c and setC give every arithmetic method one complex view of either kind.
 * dwellTime, centerFreq and refValue tie points to seconds, Hz and ppm, and the transforms set
 * freqDomain, which outputXY reads to choose its x axis.
 */
package com.eltalix.datachord.math;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.ObjectArrayList;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.CombinatoricsUtils;

import tcl.lang.Interp;
import tcl.lang.TclByteArray;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * A named real or complex vector (or, with two sizes, a row-major matrix) kept in a registry so
 * Tcl commands find it by name. vec/cvec may be longer than size; only the first size elements
 * count. Axis: sw = 1/dwellTime (Hz), centerFreq is the spectrometer frequency (MHz) and refValue
 * the ppm at the center point size/2.
 */
public class VecMat {

    /** Every named vector, by name. Unnamed vectors are not registered. */
    public static Map<String, VecMat> vecmatObjects = new ConcurrentHashMap<String, VecMat>();
    /** Index permutation from the last sort. */
    public static int[] swapIndex = new int[0];

    /**
     * Registry key set by the constructor; comb also assigns it to the vectors it registers, and
     * null leaves the vector out of the registry.
     */
    public String name;
    /**
     * Logical length: vec or cvec may be longer, and entries at or beyond size are ignored and
     * zeroed by resize when the vector grows over them again.
     */
    public int size;
    /** Columns of a matrix made with two sizes (rows = size / nCols); 0 for a plain vector. */
    int nCols = 0;
    /**
     * Chooses which array holds the values; only that array is read, and the other may keep stale
     * data from before a kind change.
     */
    public boolean complex = false;
    public double[] vec = null;
    public Complex[] cvec = null;
    public DoubleArrayList dAL = new DoubleArrayList();
    public ObjectArrayList cAL = new ObjectArrayList();
    /** Position found by the last minVal/maxVal. */
    public int index = 0;
    /** Bit patterns (Double.doubleToLongBits) of the value range used by decompress. */
    public long min = 0;
    public long max = 0;
    /**
     * Holds the first value saved by compress, the starting point that decompress adds the decoded
     * differences to.
     */
    public double firstVal = 0.0;
    /**
     * Seconds between points; with the default 1 the time axis, the Hz scale and the apodization
     * rates all work in points.
     */
    public double dwellTime = 1.0;
    public double refValue = 0.0;
    public double centerFreq = 1.0;
    /**
     * Set by apache_fft and apache_rft, cleared by apache_ift and genSignal; outputXY writes ppm
     * when it is set and time otherwise.
     */
    public boolean freqDomain = false;
    /**
     * Running totals of the phase applied by phase, in degrees, with ph0 taken at point 0 and ph1
     * spread across the whole vector.
     */
    double ph0 = 0.0;
    double ph1 = 0.0;

    public VecMat(int size) {
        this(size, null, false);
    }

    public VecMat(int size, String name) {
        this(size, name, false);
    }

    /**
     * Sizes the vector before registering it, so a lookup by name never finds it half built; a
     * name already in use is replaced in the map.
     */
    public VecMat(int size, String name, boolean complex) {
        this.name = name;
        resize(size, complex);
        if (name != null) {
            vecmatObjects.put(name, this);
        }
    }

    /** A rows x cols real matrix, stored row by row. */
    public VecMat(int rows, int cols, String name) {
        // Example: rows 3 and cols 4 give size 12, and element (r, c) sits at r * 4 + c; nCols is
        // set after the delegated constructor.
        this(rows * cols, name, false);
        nCols = cols;
    }

    public static VecMat get(String name) {
        // A null name gives null without touching the map, because ConcurrentHashMap rejects null
        // keys.
        return name == null ? null : vecmatObjects.get(name);
    }

    public void resize(int n) {
        // Keeps the current kind and only changes the length.
        resize(n, complex);
    }

    /** Changes size and kind, keeping existing values (converted when the kind changes). */
    public void resize(int n, boolean complex) {
        // Kind conversion runs first, so the sizing code below always works on the array that
        // belongs to the requested kind.
        if (n < 0) {
            throw new VecException("size must be >= 0");
        }
        if (complex != this.complex) {
            if (complex) {
                makeComplex();
            } else {
                makeReal();
            }
        }
        if (complex) {
            // The array grows only when it is too short; the first min(size, length) live values
            // are copied and every new slot starts as Complex.ZERO.
            if ((cvec == null) || (cvec.length < n)) {
                Complex[] nv = new Complex[n];
                int m = cvec == null ? 0 : Math.min(size, cvec.length);
                for (int i = 0; i < n; i++) {
                    nv[i] = i < m ? cvec[i] : Complex.ZERO;
                }
                cvec = nv;
            } else {
                // Capacity suffices: slots from the old size up to n are zeroed because an earlier
                // shrink may have left values there. Example: size 8, resize(4), then resize(6)
                // gives points 4 and 5 the value 0 and not their old values.
                for (int i = size; i < n; i++) {
                    cvec[i] = Complex.ZERO;
                }
            }
        } else {
            if ((vec == null) || (vec.length < n)) {
                // Same rule for the real array; a fresh double array is already all zeros beyond
                // the copied part.
                double[] nv = new double[n];
                if (vec != null) {
                    System.arraycopy(vec, 0, nv, 0, Math.min(size, vec.length));
                }
                vec = nv;
            } else {
                for (int i = size; i < n; i++) {
                    vec[i] = 0.0;
                }
            }
        }
        // Shrinking only lowers size and leaves the array as it is.
        size = n;
    }

    private void makeComplex() {
        // Length at least 1 so an empty vector still has an array; the real values become real
        // parts with imaginary 0.
        Complex[] nv = new Complex[Math.max(size, 1)];
        for (int i = 0; i < size; i++) {
            nv[i] = new Complex(vec == null ? 0.0 : vec[i], 0.0);
        }
        cvec = nv;
        complex = true;
    }

    private void makeReal() {
        // Keeps only the real parts, and reverses makeComplex when the vector has not changed in
        // between.
        double[] nv = new double[Math.max(size, 1)];
        for (int i = 0; i < size; i++) {
            nv[i] = cvec == null ? 0.0 : cvec[i].getReal();
        }
        vec = nv;
        complex = false;
    }

    /** Copies size, kind, values and axis parameters into dest. */
    public void copy(VecMat dest) {
        // dest takes this vector's kind first, so the point copy below needs no conversion; nCols
        // and the axis and phase parameters follow.
        dest.resize(size, complex);
        copy(0, dest, 0, size);
        dest.nCols = nCols;
        copyPars(dest);
    }

    void copyPars(VecMat dest) {
        dest.dwellTime = dwellTime;
        dest.refValue = refValue;
        dest.centerFreq = centerFreq;
        dest.freqDomain = freqDomain;
        dest.ph0 = ph0;
        dest.ph1 = ph1;
    }

    /** Copies len values from srcPos into dest at destPos, growing dest when needed. */
    public void copy(int srcPos, VecMat dest, int destPos, int len) {
        // Checks the source range only; the destination is grown as needed and keeps its own kind.
        if ((srcPos < 0) || (destPos < 0) || (srcPos + len > size)) {
            throw new VecException("copy range outside vector");
        }
        if (destPos + len > dest.size) {
            dest.resize(destPos + len);
        }
        for (int i = 0; i < len; i++) {
            // Mixed kinds convert per point: a real source gives imaginary 0, and a complex source
            // written into a real destination keeps only the real part.
            if (dest.complex) {
                dest.cvec[destPos + i] = complex ? cvec[srcPos + i] : new Complex(vec[srcPos + i], 0.0);
            } else {
                dest.vec[destPos + i] = complex ? cvec[srcPos + i].getReal() : vec[srcPos + i];
            }
        }
    }

    public double getVal(int i) {
        // Real part for a complex vector.
        return complex ? cvec[i].getReal() : vec[i];
    }

    public double getVal(int i, boolean imaginary) {
        // A real vector reports 0 for every imaginary part.
        if (!complex) {
            return imaginary ? 0.0 : vec[i];
        }
        return imaginary ? cvec[i].getImaginary() : cvec[i].getReal();
    }

    public void setVal(int i, double v) {
        if (complex) {
            // Keeps the existing imaginary part of a complex point and changes only the real part.
            cvec[i] = new Complex(v, cvec[i].getImaginary());
        } else {
            vec[i] = v;
        }
    }

    public void setVal(int i, double re, double im) {
        if (complex) {
            cvec[i] = new Complex(re, im);
        } else {
            // A real vector drops im.
            vec[i] = re;
        }
    }

    /** The real values, exactly size long. */
    public double[] getReal() {
        // The array is exactly size long even when vec is longer, so callers may use its length as
        // the point count.
        double[] r = new double[size];
        for (int i = 0; i < size; i++) {
            r[i] = getVal(i);
        }
        return r;
    }

    /** A copy of the complex values (the real values with imaginary 0 for a real vector). */
    public Complex[] getComplex() {
        Complex[] c = new Complex[size];
        for (int i = 0; i < size; i++) {
            // A new array every call, so callers can change it while reading the vector's own
            // values, as shift and trim do.
            c[i] = complex ? cvec[i] : new Complex(vec[i], 0.0);
        }
        return c;
    }

    /** Makes this a complex vector holding a copy of values. */
    public void setComplex(Complex[] values) {
        complex = true;
        size = values.length;
        // The array is cloned, so later changes to the caller's array do not reach the vector; any
        // earlier vec is kept but no longer read.
        cvec = values.clone();
    }

    Complex c(int i) {
        // Complex view of any point: a real vector gives a fresh Complex with imaginary 0, which
        // lets one arithmetic loop serve both kinds.
        return complex ? cvec[i] : new Complex(vec[i], 0.0);
    }

    void setC(int i, Complex v) {
        // A real vector keeps only the real part, so complex arithmetic on a real vector leaves
        // real results.
        if (complex) {
            cvec[i] = v;
        } else {
            vec[i] = v.getReal();
        }
    }

    void checkComplex() {
        if (!complex) {
            throw new VecException("vector " + name + " not complex");
        }
    }

    // ---------------------------------------------------------------- kind

    /** Makes the vector complex, keeping the values as real parts. */
    public void complex() {
        resize(size, true);
    }

    /** Keeps the real parts. */
    public void real() {
        resize(size, false);
    }

    /** Keeps the imaginary parts, as a real vector. */
    public void imag() {
        // Throws for a real vector; the result replaces the values with a new real array of the
        // same size.
        checkComplex();
        double[] v = new double[size];
        for (int i = 0; i < size; i++) {
            v[i] = cvec[i].getImaginary();
        }
        setReal(v);
    }

    /** Replaces the values by their magnitudes (a real vector). */
    public void mag() {
        // Magnitudes of a real vector are absolute values, so negative points turn positive.
        double[] v = new double[size];
        for (int i = 0; i < size; i++) {
            v[i] = c(i).abs();
        }
        setReal(v);
    }

    /** Replaces the values by their squared magnitudes (a real vector). */
    public void power() {
        double[] v = new double[size];
        for (int i = 0; i < size; i++) {
            double a = c(i).abs();
            v[i] = a * a;
        }
        setReal(v);
    }

    /**
     * Takes the given array itself, without copying, and makes the vector real with size equal to
     * its length.
     */
    void setReal(double[] v) {
        complex = false;
        vec = v;
        size = v.length;
    }

    /**
     * Complex counterpart of setReal, taking the array itself.
     */
    void setCVals(Complex[] v) {
        complex = true;
        cvec = v;
        size = v.length;
    }

    /** Hilbert transform: a real spectrum becomes complex, the imaginary part rebuilt from the real. */
    public void hft() {
        if (complex) {
            throw new VecException("vector " + name + " not real");
        }
        int n = size;
        // m is the smallest power of two that is at least 2n, and at least 2; example n 1000 gives
        // m 2048. The zero padding keeps the circular transform from wrapping the ends of the data
        // into each other.
        int m = 2;
        while (m < 2 * n) {
            m *= 2;
        }
        Complex[] d = new Complex[m];
        for (int i = 0; i < m; i++) {
            d[i] = new Complex(i < n ? vec[i] : 0.0, 0.0);
        }
        d = fft(d, true);
        // Doubling the positive-frequency bins and zeroing the negative ones gives the analytic
        // signal; bin 0 and the bin at m/2 stay as they are.
        for (int k = 1; k < m / 2; k++) {
            d[k] = d[k].multiply(2.0);
        }
        for (int k = m / 2 + 1; k < m; k++) {
            d[k] = Complex.ZERO;
        }
        d = fft(d, false);
        Complex[] r = new Complex[n];
        for (int i = 0; i < n; i++) {
            // The imaginary part of the inverse transform is the Hilbert transform; the real part
            // is taken from the original values, not from the round trip.
            r[i] = new Complex(vec[i], d[i].getImaginary());
        }
        setCVals(r);
    }

    /** Swaps real and imaginary parts. */
    public void exchange(Interp interp) throws TclException {
        // Throws a TclException, where checkComplex would throw a VecException.
        if (!complex) {
            throw new TclException(interp, "vector " + name + " not complex");
        }
        for (int i = 0; i < size; i++) {
            cvec[i] = new Complex(cvec[i].getImaginary(), cvec[i].getReal());
        }
    }

    /** Merges a real vector of interleaved real,imaginary values into a complex one of half the size. */
    public void merge(Interp interp) throws TclException {
        if (complex) {
            throw new TclException(interp, "vector " + name + " already complex");
        }
        // Pairs (vec[2i], vec[2i+1]) become point i; an odd trailing value is dropped, so size 7
        // gives 3 complex points.
        Complex[] r = new Complex[size / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = new Complex(vec[2 * i], vec[2 * i + 1]);
        }
        setCVals(r);
    }

    /** Puts the real parts in re and the imaginary parts in im (both made real, size long). */
    public void split(VecMat re, VecMat im) {
        // Both outputs are made real and resized to this size; a real source leaves im all zeros.
        re.resize(size, false);
        im.resize(size, false);
        for (int i = 0; i < size; i++) {
            re.vec[i] = getVal(i, false);
            im.vec[i] = getVal(i, true);
        }
    }

    /** Negates every other complex point (every other pair of a real vector): shifts by sw/2. */
    public void negatePairs() {
        for (int i = 0; i < size; i++) {
            // Complex vectors negate points 1, 3, 5 and so on; real vectors negate 2, 3, 6, 7 and
            // so on, because i / 2 counts real,imaginary pairs.
            if ((complex ? i : i / 2) % 2 == 1) {
                setC(i, c(i).negate());
            }
        }
    }

    // ---------------------------------------------------------------- fill and arithmetic

    public void zero() {
        // For size 0 the range is 0..-1 and nothing is set.
        range(0, size - 1, 0.0, 0.0);
    }

    public void ones() {
        range(0, size - 1, 1.0, 0.0);
    }

    /** Uniform random values in [0,1). */
    public void rand() {
        for (int i = 0; i < size; i++) {
            // Complex vectors get imaginary parts of 0.
            setVal(i, Math.random(), 0.0);
        }
    }

    public void range(int first, int last, double v) {
        range(first, last, v, 0.0);
    }

    /** Sets points first..last (inclusive, clipped to the vector). */
    public void range(int first, int last, double re, double im) {
        // Both ends are clipped to the vector: range(-5, 3) on a 10 point vector sets points 0..3,
        // and first greater than last sets nothing.
        for (int i = Math.max(first, 0); i <= Math.min(last, size - 1); i++) {
            setVal(i, re, im);
        }
    }

    public void reverse() {
        // Swaps through c and setC so one loop serves both kinds; a middle point of an odd size
        // stays where it is.
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            Complex t = c(i);
            setC(i, c(j));
            setC(j, t);
        }
    }

    public void scale(double f) {
        for (int i = 0; i < size; i++) {
            // Multiplies real and imaginary parts alike; a real vector stays real.
            setC(i, c(i).multiply(f));
        }
    }

    public void add(double v) {
        for (int i = 0; i < size; i++) {
            // Adds a real constant, so on a complex vector only the real parts move.
            setC(i, c(i).add(v));
        }
    }

    public void add(VecMat v2) {
        addmul(v2, 1.0);
    }

    /** this += scale * v2, over the shorter length. */
    public void addmul(VecMat v2, double scale) {
        // Only the overlap is used: a 10 point vector plus a 6 point v2 changes points 0..5 and
        // leaves 6..9 alone. A complex v2 added to a real vector contributes its real parts only.
        for (int i = 0, n = Math.min(size, v2.size); i < n; i++) {
            setC(i, c(i).add(v2.c(i).multiply(scale)));
        }
    }

    /** Point by point product with v2. */
    public void zv_mlt(VecMat v2) {
        for (int i = 0, n = Math.min(size, v2.size); i < n; i++) {
            // Full complex multiplication point by point, over the shorter length.
            setC(i, c(i).multiply(v2.c(i)));
        }
    }

    /** Point by point quotient by denom (a zero denominator gives 0). */
    public void divide(Interp interp, VecMat denom) throws TclException {
        // Unlike addmul, the sizes must match exactly.
        if (denom.size != size) {
            throw new TclException(interp, "vectors must be the same size");
        }
        for (int i = 0; i < size; i++) {
            Complex d = denom.c(i);
            // Only a denominator of exactly zero magnitude gives 0; very small denominators are
            // still divided.
            setC(i, d.abs() == 0.0 ? Complex.ZERO : c(i).divide(d));
        }
    }

    /**
     * Reference deconvolution: multiplies this FID by ideal/measured reference FID, e / r, point by
     * point (points where r is 0 become 0).
     */
    public void deconv(Interp interp, VecMat r, VecMat e) throws TclException {
        // The reference vectors may be longer; only their first size points are used.
        if ((r.size < size) || (e.size < size)) {
            throw new TclException(interp, "reference vectors shorter than vector");
        }
        for (int i = 0; i < size; i++) {
            Complex d = r.c(i);
            // Each point becomes x * e / r, the product taken before the division; r of exactly
            // zero magnitude gives 0.
            setC(i, d.abs() == 0.0 ? Complex.ZERO : c(i).multiply(e.c(i)).divide(d));
        }
    }

    /**
     * Linear combinations: output vector j = sum over i of coef[j * nIn + i] * input i. Missing
     * outputs are created.
     */
    public static void comb(Interp interp, TclObject coefList, TclObject inVecList, TclObject outVecList)
            throws TclException {
        TclObject[] coefs = TclList.getElements(interp, coefList);
        TclObject[] ins = TclList.getElements(interp, inVecList);
        TclObject[] outs = TclList.getElements(interp, outVecList);
        // coefs is row-major by output: output j uses coefs[j * nIn] through coefs[j * nIn + nIn -
        // 1].
        if (coefs.length != ins.length * outs.length) {
            throw new TclException(interp, "number of coefficients must be nIn * nOut");
        }
        VecMat[] inVecs = new VecMat[ins.length];
        for (int i = 0; i < ins.length; i++) {
            // VecMatCmd.getVector resolves each input name through the interpreter.
            inVecs[i] = VecMatCmd.getVector(interp, ins[i].toString());
        }
        VecMat[] outVecs = new VecMat[outs.length];
        for (int j = 0; j < outs.length; j++) {
            // Every output is sized and kinded like the first input and takes its axis parameters;
            // inputs shorter than the first contribute only over their own length.
            VecMat out = new VecMat(inVecs[0].size, null, inVecs[0].complex);
            inVecs[0].copyPars(out);
            for (int i = 0; i < ins.length; i++) {
                // Example with two inputs: output 1 is coefs[2] * input 0 + coefs[3] * input 1.
                out.addmul(inVecs[i], TclDouble.get(interp, coefs[j * ins.length + i]));
            }
            outVecs[j] = out;
        }
        // Outputs are registered only after all are computed, so an output named like an input
        // replaces the registry entry without changing the input object used above.
        for (int j = 0; j < outs.length; j++) {
            outVecs[j].name = outs[j].toString();
            vecmatObjects.put(outVecs[j].name, outVecs[j]);
        }
    }

    /** Moves values n points to the right (left when n < 0), filling with zeros. */
    public void shift(int n) {
        // Reads from a snapshot, so values overwritten earlier in the loop are not read again; n 2
        // zeroes points 0 and 1 and moves point 0 to point 2.
        Complex[] c = getComplex();
        for (int i = 0; i < size; i++) {
            int j = i - n;
            setC(i, (j >= 0) && (j < size) ? c[j] : Complex.ZERO);
        }
    }

    /** Circular shift by n points to the right. */
    public void cshift(int n) {
        Complex[] c = getComplex();
        for (int i = 0; i < size; i++) {
            // floorMod keeps the index in 0..size-1 for either sign of n: size 8, n -1 puts old
            // point 1 at point 0 and old point 0 at point 7.
            setC(i, c[Math.floorMod(i - n, size)]);
        }
    }

    /** Keeps newSize points starting at pt1. */
    public void trim(Interp interp, int pt1, int newSize) throws TclException {
        // The kept window must lie inside the vector; newSize 0 empties it.
        if ((pt1 < 0) || (newSize < 0) || (pt1 + newSize > size)) {
            throw new TclException(interp, "invalid trim range " + pt1 + " " + newSize);
        }
        Complex[] c = getComplex();
        // The snapshot lets the window slide left without overwriting points not yet copied.
        for (int i = 0; i < newSize; i++) {
            setC(i, c[pt1 + i]);
        }
        // Shrinking keeps the array, so a later resize zeroes the dropped tail rather than
        // restoring it.
        resize(newSize);
    }

    /** Sums the vector into nBuckets equal buckets (a trailing remainder is dropped). */
    public void bucket(Interp interp, int nBuckets) throws TclException {
        if ((nBuckets <= 0) || (nBuckets > size)) {
            throw new TclException(interp, "nBuckets must be between 1 and the vector size");
        }
        // Bucket width is size / nBuckets rounded down: size 10 with 3 buckets gives width 3, and
        // point 9 is dropped.
        int w = size / nBuckets;
        Complex[] c = getComplex();
        for (int b = 0; b < nBuckets; b++) {
            Complex s = Complex.ZERO;
            for (int i = 0; i < w; i++) {
                s = s.add(c[b * w + i]);
            }
            // Bucket b is written to point b, and the sums come from the snapshot, so overwritten
            // points do not feed later buckets.
            setC(b, s);
        }
        resize(nBuckets);
    }

    /** Running sum (integral curve) over first..last; points outside are unchanged. */
    public void integrate(int first, int last) {
        Complex s = Complex.ZERO;
        // Points before first keep their values, and the sum starts at first; last beyond the
        // vector stops at the final point.
        for (int i = Math.max(first, 0); i <= Math.min(last, size - 1); i++) {
            s = s.add(c(i));
            setC(i, s);
        }
    }

    /**
     * Adds the numbers of items (Number or numeric strings) at positions spread evenly from start to
     * end (points), times scale. With lb > 0 each item is a Lorentzian of full width lb points;
     * otherwise it is shared linearly between the two nearest points.
     */
    public void add(Object[] items, double start, double end, double scale, double lb) {
        int n = items.length;
        for (int k = 0; k < n; k++) {
            Object o = items[k];
            // Items that are not Numbers are parsed from their string form, and an unparsable item
            // throws NumberFormatException.
            double v = scale * ((o instanceof Number) ? ((Number) o).doubleValue() : Double.parseDouble(o.toString()));
            // Positions are spaced evenly: five items from 10 to 30 land at 10, 15, 20, 25 and 30;
            // a single item sits at start.
            double x = n > 1 ? start + k * (end - start) / (n - 1) : start;
            if (lb > 0) {
                // The line is drawn 20 widths each side of x; with h = lb / 2 the far edge is at
                // 40h, where the height has fallen to about 1/1601 of the peak v.
                int w = (int) Math.ceil(20 * lb);
                double h = lb / 2.0;
                for (int i = Math.max(0, (int) x - w); i <= Math.min(size - 1, (int) x + w); i++) {
                    double d = i - x;
                    // Real Lorentzian of height v at x and half height at x +- h; it is added to
                    // the real part only.
                    setC(i, c(i).add(v * h * h / (d * d + h * h)));
                }
            } else {
                // Example x 3.25: point 3 gets 0.75 v and point 4 gets 0.25 v; a share falling
                // outside the vector is dropped.
                int i = (int) Math.floor(x);
                double f = x - i;
                if ((i >= 0) && (i < size)) {
                    setC(i, c(i).add(v * (1.0 - f)));
                }
                if ((i + 1 >= 0) && (i + 1 < size)) {
                    setC(i + 1, c(i + 1).add(v * f));
                }
            }
        }
    }

    // ---------------------------------------------------------------- axis and synthetic data

    /** Linewidth in Hz to points. */
    public double lwToPtD(double lw) {
        // Points per Hz is size * dwellTime, because the size points span sw = 1 / dwellTime; size
        // 1024 and dwell 1e-4 s give 0.1024 points per Hz.
        return lw * size * dwellTime;
    }

    /** ppm to a fractional point: refValue is at size/2, higher ppm at lower points. */
    public double refToPtD(double ppm) {
        // Example: size 1024, dwell 1e-4, centerFreq 500, refValue 4.7, ppm 5.7: 1 ppm is 500 Hz,
        // or 51.2 points, so the result is 512 - 51.2 = 460.8.
        return size / 2.0 - (ppm - refValue) * centerFreq * size * dwellTime;
    }

    public int refToPt(double ppm) {
        // Rounds to the nearest point and can lie outside 0..size-1.
        return (int) Math.round(refToPtD(ppm));
    }

    double pointToRef(double pt) {
        // Inverse of refToPtD: point 460.8 in the example above maps back to 5.7 ppm.
        return refValue + (size / 2.0 - pt) / (centerFreq * size * dwellTime);
    }

    /**
     * Sets the vector to a sum of Lorentzian lines (frequency and full width in points, amplitude
     * the peak height, phase in degrees). Complex vectors get absorption real and dispersion
     * imaginary, matching the ft of a decaying signal.
     */
    public void fillVec(ArrayList<Signal> signals) {
        for (int i = 0; i < size; i++) {
            // Overwrites every point, so nothing from the old values remains.
            setC(i, line(signals, i));
        }
    }

    static Complex line(ArrayList<Signal> signals, int i) {
        Complex sum = Complex.ZERO;
        for (Signal s : signals) {
            double h = s.decay / 2.0;
            // h / (h + i(f - i)) is a complex Lorentzian: 1 at i = f and (1 - i) / 2 at a distance
            // h, so the real part has half height there and full width 2h = decay.
            Complex l = new Complex(h, 0.0).divide(new Complex(h, s.frequency - i));
            // Scaled by the amplitude, then turned by exp(i * phase) with the phase in degrees
            // converted to radians.
            sum = sum.add(l.multiply(s.amplitude).multiply(Complex.I.multiply(Math.toRadians(s.phase)).exp()));
        }
        return sum;
    }

    /** Like fillVec, with (amplitude frequency width) triples read from parVec, in points. */
    public void genSpec(VecMat parVec) {
        ArrayList<Signal> signals = new ArrayList<Signal>();
        // Triples are read as amplitude, frequency, width, with phase 0; an incomplete trailing
        // triple is ignored.
        for (int i = 0; i + 2 < parVec.size; i += 3) {
            signals.add(new Signal(parVec.getVal(i), 0.0, parVec.getVal(i + 1), parVec.getVal(i + 2)));
        }
        fillVec(signals);
    }

    /**
     * Sets the vector to a decaying signal amp * exp(i phase) * exp((2 pi i freq - pi decay) t),
     * t = point * dwellTime, freq and decay (line width) in Hz, phase in degrees. A real vector
     * gets the real part.
     */
    public void genSignal(double freq, double decay, double amp, double phase) {
        for (int i = 0; i < size; i++) {
            double t = i * dwellTime;
            // Complex(re, im).exp() is e^re * (cos im + i sin im), so the real argument is the
            // decay and the imaginary argument the accumulated phase.
            setC(i, new Complex(-Math.PI * decay * t, 2 * Math.PI * freq * t + Math.toRadians(phase)).exp().multiply(amp));
        }
        freqDomain = false;
    }

    // ---------------------------------------------------------------- Fourier transforms

    static boolean isPow2(int n) {
        // A power of two has one bit set: 8 & 7 is 0, while 12 & 11 is 8; 0 and negative sizes
        // fail the first test.
        return (n > 0) && ((n & (n - 1)) == 0);
    }

    /** Unnormalized forward or (1/n normalized) inverse FFT; n must be a power of two. */
    static Complex[] fft(Complex[] d, boolean forward) {
        if (!isPow2(d.length)) {
            // Vectors whose size is not a power of two must be zero-filled first.
            throw new VecException("size " + d.length + " not a power of 2 (use zf)");
        }
        // With STANDARD normalization the forward transform is unscaled and the inverse divides by
        // n, so a forward then inverse pass returns the input.
        return new FastFourierTransformer(DftNormalization.STANDARD).transform(d,
                forward ? TransformType.FORWARD : TransformType.INVERSE);
    }

    /**
     * Complex FFT. The spectrum runs from +sw/2 at point 0 down through 0 Hz at size/2, so higher
     * frequencies sit at lower points. -negate conjugates the data first (reverses the spectrum).
     */
    public void apache_fft(boolean negate) {
        checkComplex();
        // getComplex gives a copy, so conjugating and transforming leave cvec alone until the
        // reordering loop writes it.
        Complex[] d = getComplex();
        if (negate) {
            for (int i = 0; i < size; i++) {
                d[i] = d[i].conjugate();
            }
        }
        d = fft(d, true);
        for (int i = 0; i < size; i++) {
            // Example size 8: point 0 gets bin 4, the Nyquist bin, point 4 gets bin 0 (0 Hz), and
            // point 5 gets bin 7, the -1 bin, so frequency falls as the point rises.
            cvec[i] = d[Math.floorMod(size / 2 - i, size)];
        }
        freqDomain = true;
    }

    /** Inverse of apache_fft. */
    public void apache_ift() {
        checkComplex();
        Complex[] d = new Complex[size];
        for (int k = 0; k < size; k++) {
            // The map k = size/2 - i is its own inverse, so the same index formula undoes the
            // reordering of apache_fft.
            d[k] = cvec[Math.floorMod(size / 2 - k, size)];
        }
        d = fft(d, false);
        System.arraycopy(d, 0, cvec, 0, size);
        freqDomain = false;
    }

    /** Real FFT: size real points become size/2 complex points, highest frequency first. */
    public void apache_rft() {
        if (complex) {
            throw new VecException("vector " + name + " not real");
        }
        // getComplex gives imaginary parts of 0; size must be a power of two.
        Complex[] d = fft(getComplex(), true);
        Complex[] r = new Complex[size / 2];
        for (int i = 0; i < r.length; i++) {
            // Example size 8: result point 0 gets bin 3 and point 3 gets bin 0, so only the
            // non-negative bins below Nyquist are kept, highest first.
            r[i] = d[r.length - 1 - i];
        }
        setCVals(r);
        freqDomain = true;
    }

    // ---------------------------------------------------------------- phasing

    /** Multiplies point i by exp(i (ph0 + ph1 * i / size)), angles in degrees. */
    public void phase(double ph0, double ph1) {
        // Pivot 0 with relative angles.
        phase(ph0, ph1, 0, false);
    }

    /**
     * Phases about pivot: point i turns by ph0 + ph1 * (i - pivot) / size degrees. NaN means the
     * angle was not given (no change to it). With abs the angles are totals: only the difference
     * from the vector's stored ph0/ph1 is applied. The stored totals are kept for pivot 0.
     */
    public void phase(double ph0, double ph1, int pivot, boolean abs) {
        checkComplex();
        // A NaN ph1 changes nothing; with abs the change is the requested total minus the stored
        // total.
        double d1 = Double.isNaN(ph1) ? 0.0 : (abs ? ph1 - this.ph1 : ph1);
        double d0;
        if (Double.isNaN(ph0)) {
            d0 = 0.0;
        } else if (abs) {
            // With abs the stored phase at the pivot, ph0 + ph1 * pivot / size, is what is
            // subtracted, so ph0 becomes the total phase at the pivot.
            d0 = ph0 - (this.ph0 + this.ph1 * pivot / size);
        } else {
            d0 = ph0;
        }
        // p0 is chosen so that point pivot turns by exactly d0. Example size 1024, pivot 512, ph1
        // 90, ph0 0 relative: p0 is -45, point 0 turns -45 degrees, point 512 turns 0 and the last
        // point nearly 45.
        double p0 = d0 - d1 * pivot / size;
        for (int i = 0; i < size; i++) {
            double a = Math.toRadians(p0 + d1 * i / size);
            cvec[i] = cvec[i].multiply(new Complex(Math.cos(a), Math.sin(a)));
        }
        // The stored totals stay referred to point 0; ph0 is folded into (-180, 180] and ph1 is
        // left unbounded.
        this.ph0 = phaseMin(this.ph0 + p0);
        this.ph1 += d1;
    }

    /** The zero order phase that makes the largest point in first..last (clamped) purely real positive. */
    public double autoPhaseByMax(int first, int last) {
        checkComplex();
        first = Math.max(0, first);
        last = Math.min(last, size - 1);
        // The first point of largest magnitude wins a tie.
        int iMax = first;
        for (int i = first; i <= last; i++) {
            if (cvec[i].abs() > cvec[iMax].abs()) {
                iMax = i;
            }
        }
        // Minus the argument: multiplying the point by exp(i * result) makes it real and positive.
        return phaseMin(-Math.toDegrees(cvec[iMax].getArgument()));
    }

    public void setPH0(double ph) {
        ph0 = ph;
    }

    public double getPH0() {
        return ph0;
    }

    public void setPH1(double ph) {
        ph1 = ph;
    }

    public double getPH1() {
        return ph1;
    }

    /** ph brought into (-180, 180]. */
    public static double phaseMin(double ph) {
        // Java % keeps the sign of ph: 370 gives 10, -190 gives 170, and -180 becomes 180, so the
        // range is (-180, 180].
        double p = ph % 360.0;
        if (p > 180.0) {
            p -= 360.0;
        } else if (p <= -180.0) {
            p += 360.0;
        }
        return p;
    }

    // ---------------------------------------------------------------- apodization (t = point * dwellTime)

    void apodize(java.util.function.IntToDoubleFunction w, double firstPoint) {
        for (int i = 0; i < size; i++) {
            // The window value at point 0 is multiplied again by firstPoint, so every apodization
            // can also scale the first point.
            setC(i, c(i).multiply(w.applyAsDouble(i) * (i == 0 ? firstPoint : 1.0)));
        }
    }

    /** Exponential: exp(-pi lb t). */
    public void expd(double lb, double firstPoint) {
        // Example lb 1 Hz and dwell 0.001 s: point 1000 (1 s) is multiplied by e^-pi, about 0.043.
        apodize(i -> Math.exp(-Math.PI * lb * i * dwellTime), firstPoint);
    }

    /**
     * Sine bell to a power over the first apodSize points (0 beyond): sin(pi * (offset + (end -
     * offset) * i / (apodSize - 1)))^power; the first point is multiplied by c.
     */
    public void sp(double offset, double end, double power, int apodSize, double c) {
        // m guards apodSize 1 against division by zero. Offset 0.5 and end 1 give a cosine falling
        // from 1 at point 0 to 0 at point apodSize - 1.
        int m = Math.max(apodSize - 1, 1);
        apodize(i -> i < apodSize ? Math.pow(Math.sin(Math.PI * (offset + (end - offset) * i / m)), power) : 0.0, c);
    }

    /** Gaussian exp(-((t - gfs) / gf)^2); gf 0 leaves the values (but the first point is scaled). */
    public void gf(double gf, double gfs, double fPoint) {
        // gf 0 means no window, but firstPoint is still applied; gfs moves the Gaussian's centre
        // in seconds.
        apodize(i -> gf == 0.0 ? 1.0 : Math.exp(-Math.pow((i * dwellTime - gfs) / gf, 2)), fPoint);
    }

    /**
     * Lorentz to Gauss: exp(pi g1 t - (0.6 pi g2 (g3 tmax - t))^2), g1 the inverse exponential and g2
     * the Gaussian width in Hz, g3 the position of the maximum as a fraction of the acquisition.
     */
    public void gm(double g1, double g2, double g3, double fPoint) {
        // tMax is the time of the last point, so g3 0.3 puts the Gaussian's centre at 30 percent
        // of the acquisition.
        double tMax = (size - 1) * dwellTime;
        apodize(i -> Math.exp(Math.PI * g1 * i * dwellTime - Math.pow(0.6 * Math.PI * g2 * (g3 * tMax - i * dwellTime), 2)), fPoint);
    }

    /** Gauss multiplication exp(-a t - b t^2), a = pi lb, b = -a / (2 gb taq). */
    public void gmb(double gb, double lb, double fPoint) {
        double a = Math.PI * lb;
        // b is 0 when gb is 0, leaving the pure exponential; size * dwellTime is the acquisition
        // time taq.
        double b = gb == 0.0 ? 0.0 : -a / (2.0 * gb * size * dwellTime);
        apodize(i -> Math.exp(-a * i * dwellTime - b * Math.pow(i * dwellTime, 2)), fPoint);
    }

    /** Trapezoid: rises from 0 to 1 over 0..pt1, 1 to pt2, falls to 0 at the last point. */
    public void trap(int pt1, int pt2) {
        // pt1 0 skips the rise and pt2 at the last point skips the fall; example size 11, pt1 2,
        // pt2 8: the weights run 0, 0.5, 1 ... 1, 0.67, 0.33, 0.
        apodize(i -> i < pt1 ? (double) i / pt1 : (i > pt2 ? (double) (size - 1 - i) / (size - 1 - pt2) : 1.0), 1.0);
    }

    /** Triangle: lHeight at point 0 up to 1 at pt1, down to rHeight at the last point. */
    public void tri(int pt1, double lHeight, double rHeight) {
        // pt1 0 starts at 1 with no rise; example size 11, pt1 5, lHeight 0, rHeight 0.5: point 0
        // gets 0, point 5 gets 1, point 10 gets 0.5.
        apodize(i -> i <= pt1 ? (pt1 == 0 ? 1.0 : lHeight + (1.0 - lHeight) * i / pt1)
                : 1.0 + (rHeight - 1.0) * (i - pt1) / (size - 1 - pt1), 1.0);
    }

    /** Multiplies the first point by f. */
    public void fp(double f) {
        if (size > 0) {
            // Does nothing on an empty vector.
            setC(0, c(0).multiply(f));
        }
    }

    // ---------------------------------------------------------------- statistics

    void checkRange(int first, int last) {
        // Throws a VecException, while moments and regionStats throw a TclException for the same
        // test.
        if ((first < 0) || (last >= size) || (first > last)) {
            throw new VecException("invalid range " + first + " " + last);
        }
    }

    /** Smallest real value in first..last; its point goes to index. */
    public double minVal(int first, int last) {
        checkRange(first, last);
        // Also records the point in the index field, which callers read after the call; the first
        // of equal values wins.
        index = first;
        for (int i = first; i <= last; i++) {
            if (getVal(i) < getVal(index)) {
                index = i;
            }
        }
        return getVal(index);
    }

    /** Largest real value in first..last; its point goes to index. */
    public double maxVal(int first, int last) {
        checkRange(first, last);
        // Same rules as minVal, with the first largest value recorded in index.
        index = first;
        for (int i = first; i <= last; i++) {
            if (getVal(i) > getVal(index)) {
                index = i;
            }
        }
        return getVal(index);
    }

    /** Spectral moments of the real values in first..last: {area centroid variance} (positions in points). */
    public double[] moments(Interp interp, int first, int last) throws TclException {
        if ((first < 0) || (last >= size) || (first > last)) {
            throw new TclException(interp, "invalid range " + first + " " + last);
        }
        double m0 = 0, m1 = 0, m2 = 0;
        // Example values 1, 2, 1 at points 4, 5, 6: area 4, centroid (4 + 10 + 6) / 4 = 5,
        // variance (1 + 0 + 1) / 4 = 0.5.
        for (int i = first; i <= last; i++) {
            m0 += getVal(i);
            m1 += i * getVal(i);
        }
        // Divides by the area, so a region summing to zero gives infinite or NaN moments.
        m1 /= m0;
        for (int i = first; i <= last; i++) {
            m2 += (i - m1) * (i - m1) * getVal(i);
        }
        return new double[]{m0, m1, m2 / m0};
    }

    /** {mean sdev min max} of the real values in first..last. */
    public double[] regionStats(Interp interp, int first, int last) throws TclException {
        if ((first < 0) || (last >= size) || (first > last)) {
            throw new TclException(interp, "invalid range " + first + " " + last);
        }
        DescriptiveStatistics ds = new DescriptiveStatistics();
        for (int i = first; i <= last; i++) {
            ds.addValue(getVal(i));
        }
        // DescriptiveStatistics gives the sample standard deviation, dividing by n - 1.
        return new double[]{ds.getMean(), ds.getStandardDeviation(), ds.getMin(), ds.getMax()};
    }

    public Complex sum() {
        Complex s = Complex.ZERO;
        for (int i = 0; i < size; i++) {
            s = s.add(c(i));
        }
        return s;
    }

    /**
     * Least squares polynomial y = p0 + p1 x + ... of the given order; the coefficients go into pars
     * (resized to order + 1, real). Returns the rms deviation.
     */
    public static double polyFit(Interp interp, VecMat x, VecMat y, int order, VecMat pars) throws TclException {
        // At least order + 1 points are needed for order + 1 coefficients.
        if ((x.size != y.size) || (x.size <= order) || (order < 0)) {
            throw new TclException(interp, "x and y must be the same size, larger than order");
        }
        double[] xs = x.getReal();
        double[] ys = y.getReal();
        double[] p = polyFit(xs, ys, null, order);
        // pars is made real and sized order + 1 before the coefficients go in, lowest order first.
        pars.resize(order + 1, false);
        System.arraycopy(p, 0, pars.vec, 0, order + 1);
        double ss = 0;
        for (int i = 0; i < xs.length; i++) {
            double d = ys[i] - polyVal(p, xs[i]);
            ss += d * d;
        }
        // Root mean square of the residuals over all points; an exact fit returns 0.
        return Math.sqrt(ss / xs.length);
    }

    /** Weighted (w null = 1) least squares polynomial coefficients, lowest order first. */
    static double[] polyFit(double[] x, double[] y, double[] w, int order) {
        // Basis function k is x^k, so the matrix is a Vandermonde matrix in the raw x values.
        return lsq(x.length, order + 1, (i, k) -> Math.pow(x[i], k), y, w);
    }

    static double polyVal(double[] p, double x) {
        double v = 0;
        // Horner's rule from the highest coefficient: p {1, 2, 3} at x 2 gives (3 * 2 + 2) * 2 + 1
        // = 17.
        for (int k = p.length - 1; k >= 0; k--) {
            v = v * x + p[k];
        }
        return v;
    }

    interface Basis {
        double get(int i, int k);
    }

    /** Weighted linear least squares with basis functions f(i, k), solved by SVD. */
    static double[] lsq(int n, int nk, Basis f, double[] y, double[] w) {
        double[][] a = new double[n][nk];
        double[] b = new double[n];
        for (int i = 0; i < n; i++) {
            // Rows are scaled by sqrt(w), so the squared residuals are weighted by w; a weight of
            // 0 removes the row's point from the fit.
            double sw = w == null ? 1.0 : Math.sqrt(w[i]);
            for (int k = 0; k < nk; k++) {
                a[i][k] = sw * f.get(i, k);
            }
            b[i] = sw * y[i];
        }
        // The SVD solver returns the least squares solution; with the false flags the wrapper
        // arrays are used directly without copying.
        return new SingularValueDecomposition(new Array2DRowRealMatrix(a, false)).getSolver()
                .solve(new ArrayRealVector(b, false)).toArray();
    }

    // ---------------------------------------------------------------- baseline, smoothing, regions

    /** Standard deviation of points first..last (complex: of real and imaginary together). */
    double sdevOf(int first, int last) {
        // The complex mean is removed and the squared distances |c - m|^2 are summed, so a complex
        // region counts real and imaginary spread together.
        int n = last - first + 1;
        Complex m = Complex.ZERO;
        for (int i = first; i <= last; i++) {
            m = m.add(c(i));
        }
        m = m.divide(n);
        double ss = 0;
        for (int i = first; i <= last; i++) {
            double a = c(i).subtract(m).abs();
            ss += a * a;
        }
        // Divides by n - 1; a single point gives 0.
        return n > 1 ? Math.sqrt(ss / (n - 1)) : 0.0;
    }

    /** Sdevs of consecutive windows of winSize points, sorted. */
    double[] windowSdevs(int winSize) {
        // Example size 1000 and winSize 64: 15 windows of 66 points, and points 990..999 fall
        // outside every window; a winSize below 2 is treated as 2.
        int nWin = Math.max(1, size / Math.max(winSize, 2));
        int w = size / nWin;
        double[] sd = new double[nWin];
        for (int k = 0; k < nWin; k++) {
            sd[k] = sdevOf(k * w, k * w + w - 1);
        }
        // Sorted ascending, so callers take the quietest windows from the front.
        Arrays.sort(sd);
        return sd;
    }

    /**
     * Noise level: with winSize 0 the sdev of the whole vector, otherwise the mean sdev of the
     * nWindows quietest windows of winSize points.
     */
    public double sdev(Interp interp, int winSize, int nWindows) throws TclException {
        if (size < 2) {
            throw new TclException(interp, "vector too small");
        }
        if (winSize <= 0) {
            return sdevOf(0, size - 1);
        }
        double[] sd = windowSdevs(winSize);
        int n = Math.max(1, Math.min(nWindows, sd.length));
        double sum = 0;
        for (int k = 0; k < n; k++) {
            sum += sd[k];
        }
        return sum / n;
    }

    /**
     * Baseline points: those in windows of winSize points whose sdev is below ratio times the noise
     * (the sdev of the quietest eighth of the windows).
     */
    boolean[] findBase(int winSize, double ratio) {
        double[] sd = windowSdevs(winSize);
        // The window at one eighth of the sorted list sets the noise: with 15 windows it is sd[1],
        // the second quietest.
        double noise = sd[sd.length / 8];
        int nWin = sd.length;
        int w = size / nWin;
        boolean[] base = new boolean[size];
        for (int k = 0; k < nWin; k++) {
            boolean b = sdevOf(k * w, k * w + w - 1) <= ratio * noise;
            // The last window's flag also covers the trailing points not measured by windowSdevs.
            for (int i = k * w; i < (k == nWin - 1 ? size : k * w + w); i++) {
                base[i] = b;
            }
        }
        return base;
    }

    /**
     * Baseline points from the region list (start/end pairs; non-baseline regions, or baseline
     * regions when inverted), or found from the data when the list is empty.
     */
    boolean[] getBase(Interp interp, int winSize, double ratio, ArrayList<Integer> regions, boolean inverted)
            throws TclException {
        boolean[] base;
        if (regions.isEmpty()) {
            base = findBase(winSize, ratio);
        } else {
            base = new boolean[size];
            // Points start as baseline unless inverted; each start/end pair, clipped to the
            // vector, flips its points, so regions mark signal normally and baseline when
            // inverted.
            Arrays.fill(base, !inverted);
            // An odd last entry, without its end, is ignored.
            for (int k = 0; k + 1 < regions.size(); k += 2) {
                for (int i = Math.max(0, regions.get(k)); i <= Math.min(size - 1, regions.get(k + 1)); i++) {
                    base[i] = inverted;
                }
            }
        }
        return base;
    }

    static double[] weights(boolean[] base) {
        double[] w = new double[base.length];
        for (int i = 0; i < w.length; i++) {
            w[i] = base[i] ? 1.0 : 0.0;
        }
        return w;
    }

    /** Least squares fit of nk basis functions to the baseline points of the real part. */
    double[] fitBase(Interp interp, boolean[] base, int nk, Basis f) throws TclException {
        int nb = 0;
        for (boolean b : base) {
            nb += b ? 1 : 0;
        }
        // More baseline points than basis functions are needed for a determined fit.
        if (nb <= nk) {
            throw new TclException(interp, "too few baseline points (" + nb + ")");
        }
        // The fit runs over all points with weights 0 and 1, so only baseline points count, and
        // the result is evaluated at every point.
        double[] p = lsq(size, nk, f, getReal(), weights(base));
        double[] bl = new double[size];
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < nk; k++) {
                bl[i] += p[k] * f.get(i, k);
            }
        }
        return bl;
    }

    void subtractReal(double[] bl) {
        for (int i = 0; i < size; i++) {
            // Subtracting a real number changes only the real parts of a complex vector.
            setC(i, c(i).subtract(bl[i]));
        }
    }

    double xs(int i) {
        // Maps points onto [-1, 1] to keep the polynomial powers moderate: size 5 gives -1, -0.5,
        // 0, 0.5, 1.
        return size > 1 ? 2.0 * i / (size - 1) - 1.0 : 0.0;
    }

    Basis polyBasis() {
        return (i, k) -> Math.pow(xs(i), k);
    }

    /** Subtracts a polynomial of the given order fitted to the baseline points. */
    public void bcpoly(Interp interp, int order, int winSize, double ratio, ArrayList<Integer> regions,
            boolean inverted) throws TclException {
        // order + 1 basis functions, x^0 through x^order, in the scaled coordinate.
        subtractReal(fitBase(interp, getBase(interp, winSize, ratio, regions, inverted), order + 1, polyBasis()));
    }

    /** Subtracts a Fourier series (constant plus order sine/cosine pairs) fitted to the baseline points. */
    public void bcSine(Interp interp, int order, int winSize, double ratio, ArrayList<Integer> regions,
            boolean inverted) throws TclException {
        // With u = (xs + 1) / 2 in [0, 1], odd k gives cos(((k + 1) / 2) pi u) and even k gives
        // sin((k / 2) pi u); integer division makes k 1 and 2 the first cosine and sine pair.
        subtractReal(fitBase(interp, getBase(interp, winSize, ratio, regions, inverted), 2 * order + 1,
                (i, k) -> k == 0 ? 1.0 : (k % 2 == 1 ? Math.cos((k + 1) / 2 * Math.PI * (xs(i) + 1) / 2)
                        : Math.sin(k / 2 * Math.PI * (xs(i) + 1) / 2))));
    }

    /** Writes into bcVec the polynomial fitted to this vector's baseline points. */
    public void genbase(Interp interp, int order, int winSize, double ratio, VecMat bcVec) throws TclException {
        // Baseline points are always found from the data here; no region list is taken.
        double[] bl = fitBase(interp, findBase(winSize, ratio), order + 1, polyBasis());
        // bcVec takes the curve array and becomes real with this vector's size, while this vector
        // is left unchanged.
        bcVec.setReal(bl);
        copyPars(bcVec);
    }

    /**
     * Baseline by smoothing: the moving average (smoothSize points) of the baseline points,
     * interpolated linearly across the signal regions, is subtracted.
     */
    public void bcsmooth(Interp interp, int smoothSize, int winSize, double ratio) throws TclException {
        boolean[] base = findBase(winSize, ratio);
        double[] y = getReal();
        double[] bl = new double[size];
        // Half window; smoothSize 5 averages up to 5 points centred on each baseline point.
        int h = Math.max(smoothSize / 2, 0);
        ArrayList<Integer> pts = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            if (base[i]) {
                double s = 0;
                int n = 0;
                // Only baseline neighbours enter the average, so signal points never pull the
                // curve; the point itself always counts, so n is at least 1.
                for (int j = Math.max(0, i - h); j <= Math.min(size - 1, i + h); j++) {
                    if (base[j]) {
                        s += y[j];
                        n++;
                    }
                }
                bl[i] = s / n;
                pts.add(i);
            }
        }
        if (pts.isEmpty()) {
            throw new TclException(interp, "no baseline points");
        }
        // The curve is known only at baseline points; the gaps are filled by interpolation before
        // subtraction.
        interpolateGaps(bl, base, pts);
        subtractReal(bl);
    }

    /** Fills the non-baseline points of bl linearly from the nearest baseline points pts. */
    static void interpolateGaps(double[] bl, boolean[] base, ArrayList<Integer> pts) {
        int k = 0;
        for (int i = 0; i < bl.length; i++) {
            if (!base[i]) {
                // pts is ascending, so k only moves forward; it stops at the last baseline point
                // before i.
                while ((k < pts.size() - 1) && (pts.get(k + 1) < i)) {
                    k++;
                }
                int a = pts.get(k);
                int b = k + 1 < pts.size() ? pts.get(k + 1) : a;
                // Before the first baseline point, or after the last, the nearest curve value is
                // copied. Example pts 10 and 20, i 15: bl[10] + (bl[20] - bl[10]) * 5 / 10.
                if ((a > i) || (a == b)) {
                    bl[i] = bl[a > i ? a : b];
                } else {
                    bl[i] = bl[a] + (bl[b] - bl[a]) * (i - a) / (b - a);
                }
            }
        }
    }

    /** Median baseline: subtracts the running median over a window of frac * size points. */
    public void bcmed(Interp interp, double frac) throws TclException {
        if ((frac <= 0.0) || (frac >= 1.0)) {
            throw new TclException(interp, "frac must be between 0 and 1");
        }
        double[] y = getReal();
        // Example size 1000 and frac 0.1: h 50, so each median covers up to 101 points, and step 6
        // samples every sixth point.
        int h = Math.max(1, (int) (frac * size / 2));
        int step = Math.max(1, h / 8);
        double[] bl = new double[size];
        boolean[] base = new boolean[size];
        ArrayList<Integer> pts = new ArrayList<Integer>();
        for (int i = 0; i < size; i += step) {
            int a = Math.max(0, i - h);
            int b = Math.min(size, i + h + 1);
            double[] w = Arrays.copyOfRange(y, a, b);
            Arrays.sort(w);
            // For an even window, as at the edges, the upper of the two middle values is taken.
            bl[i] = w[w.length / 2];
            base[i] = true;
            pts.add(i);
        }
        // Only the sampled points are marked, so the points between them are filled linearly.
        interpolateGaps(bl, base, pts);
        subtractReal(bl);
    }

    /** Subtracts the mean of the first and last frac of the points (spectrum offset). */
    public void dc(Interp interp, double frac) throws TclException {
        // Example frac 0.05 and size 1000: n 50, and the mean of points 0..49 and 950..999 is
        // subtracted from every point.
        int n = (int) (frac * size);
        if ((n < 1) || (2 * n > size)) {
            throw new TclException(interp, "invalid fraction " + frac);
        }
        Complex s = Complex.ZERO;
        for (int i = 0; i < n; i++) {
            s = s.add(c(i)).add(c(size - 1 - i));
        }
        s = s.divide(2 * n);
        for (int i = 0; i < size; i++) {
            setC(i, c(i).subtract(s));
        }
    }

    /** Subtracts the mean of the last frac of the points (FID offset). */
    public void dcfid(Interp interp, double frac) throws TclException {
        int n = (int) (frac * size);
        // Example frac 0.1 and size 1000 averages points 900..999.
        if ((n < 1) || (n > size)) {
            throw new TclException(interp, "invalid fraction " + frac);
        }
        Complex s = Complex.ZERO;
        for (int i = size - n; i < size; i++) {
            s = s.add(c(i));
        }
        s = s.divide(n);
        for (int i = 0; i < size; i++) {
            setC(i, c(i).subtract(s));
        }
    }

    /**
     * Time domain solvent suppression: from point start on, subtracts a local polynomial of the given
     * order fitted over winSize points around each point (removes the slowly varying 0 Hz signal).
     */
    public void tdpoly(Interp interp, int order, int winSize, int start) throws TclException {
        if ((winSize <= order + 1) || (start < 0) || (start >= size)) {
            throw new TclException(interp, "winSize must exceed order + 1 and start lie in the vector");
        }
        // Fits read the snapshot, so corrected points never feed the fits of later points.
        Complex[] y = getComplex();
        int h = winSize / 2;
        for (int i = start; i < size; i++) {
            // The window is kept inside start..size-1. Example size 100, winSize 16, start 0: i 3
            // gives 0..15, and i 95 gives 84..99.
            int a = Math.max(start, Math.min(i - h, size - winSize));
            int b = Math.min(size - 1, a + winSize - 1);
            a = Math.max(start, b - winSize + 1);
            int n = b - a + 1;
            double[] xv = new double[n], re = new double[n], im = new double[n];
            for (int j = 0; j < n; j++) {
                // x is measured from i and scaled by h, so the constant coefficient is the fitted
                // value at i itself.
                xv[j] = (double) (a + j - i) / h;
                re[j] = y[a + j].getReal();
                im[j] = y[a + j].getImaginary();
            }
            // The order drops when fewer points than order + 1 lie after start.
            int o = Math.min(order, n - 1);
            double fr = polyFit(xv, re, null, o)[0];
            // Only a complex vector gets an imaginary fit; otherwise that part is 0.
            double fi = complex ? polyFit(xv, im, null, o)[0] : 0.0;
            // Only the fitted slow component at each point is removed, leaving faster oscillations
            // in place.
            setC(i, y[i].subtract(new Complex(fr, fi)));
        }
    }

    /**
     * Zero order phase of the line at center from its flanks start..start+width points out on
     * each side: makes the flanks' real parts match (asym false) or their summed real part largest
     * (asym true). Returns the angle in degrees without applying it.
     */
    public double apsl(Interp interp, int center, int start, int width, boolean asym) throws TclException {
        checkComplex();
        // Both flanks, reaching start + width - 1 points out, must lie inside the vector.
        if ((center - start - width < 0) || (center + start + width >= size) || (width < 1)) {
            throw new TclException(interp, "apsl regions outside vector");
        }
        Complex l = Complex.ZERO, r = Complex.ZERO;
        for (int i = start; i < start + width; i++) {
            l = l.add(cvec[center - i]);
            r = r.add(cvec[center + i]);
        }
        Complex sum = l.add(r);
        // asym turns the summed flanks onto the real axis; otherwise l - r is turned onto the
        // imaginary axis, which makes the real parts of l and r equal.
        double th = asym ? -sum.getArgument() : Math.PI / 2 - l.subtract(r).getArgument();
        // Both choices have a twin 180 degrees away; the one that leaves the summed flanks' real
        // part positive is taken.
        if (sum.multiply(new Complex(Math.cos(th), Math.sin(th))).getReal() < 0) {
            th += Math.PI;
        }
        return phaseMin(Math.toDegrees(th));
    }

    /** Whittaker smoother: minimizes sum w (y - z)^2 + lambda sum (order-th difference of z)^2. */
    static double[] whittaker(double[] y, double[] w, double lambda, int d) {
        int n = y.length;
        double[][] a = new double[n][d + 1];
        double[] z = new double[n];
        double[] cf = new double[d + 1];
        for (int j = 0; j <= d; j++) {
            // Signed binomial weights of the d-th difference: d 2 gives 1, -2, 1.
            cf[j] = ((d - j) % 2 == 0 ? 1 : -1) * CombinatoricsUtils.binomialCoefficientDouble(d, j);
        }
        for (int r = 0; r + d < n; r++) {
            for (int j1 = 0; j1 <= d; j1++) {
                for (int j2 = j1; j2 <= d; j2++) {
                    // Builds lambda * D^T D in upper band storage: a[r][k] holds the entry at row
                    // r, column r + k.
                    a[r + j1][j2 - j1] += lambda * cf[j1] * cf[j2];
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // The 1e-10 ridge keeps the matrix positive definite where weights are 0 and the
            // difference penalty alone leaves it singular.
            a[i][0] += w[i] + 1.0e-10;
            z[i] = w[i] * y[i];
        }
        for (int i = 0; i < n; i++) { // banded Cholesky, L(i+k, i) kept in a[i][k]
            // Factoring top to bottom: row i's diagonal is final once all earlier rows have been
            // subtracted from it.
            a[i][0] = Math.sqrt(a[i][0]);
            for (int k = 1; k <= d && i + k < n; k++) {
                a[i][k] /= a[i][0];
            }
            for (int k = 1; k <= d && i + k < n; k++) {
                for (int m = k; m <= d && i + m < n; m++) {
                    a[i + k][m - k] -= a[i][k] * a[i][m];
                }
            }
        }
        // Forward substitution solves L y = W y in place in z.
        for (int i = 0; i < n; i++) {
            for (int k = 1; k <= d && i - k >= 0; k++) {
                z[i] -= a[i - k][k] * z[i - k];
            }
            z[i] /= a[i][0];
        }
        // Back substitution with L transposed finishes z = (W + lambda D^T D)^-1 W y.
        for (int i = n - 1; i >= 0; i--) {
            for (int k = 1; k <= d && i + k < n; k++) {
                z[i] -= a[i][k] * z[i + k];
            }
            z[i] /= a[i][0];
        }
        return z;
    }

    void whitBase(double[] w, double lambda, int order, boolean baselineOnly) {
        // Weights 1 mark baseline points and 0 the rest, so the curve passes through the baseline
        // and bridges the peaks.
        double[] bl = whittaker(getReal(), w, lambda, order);
        if (baselineOnly) {
            // baselineOnly replaces the vector by the curve itself, which makes a complex vector
            // real.
            setReal(bl);
        } else {
            subtractReal(bl);
        }
    }

    /**
     * Whittaker (Eilers) smoothing. With baseline, a smooth curve through the baseline points
     * (windows of winSize) is subtracted; otherwise the whole real part is smoothed.
     */
    public void esmooth(Interp interp, int winSize, double lambda, int order, boolean baseline) throws TclException {
        if (baseline) {
            // The baseline points come from windows of winSize with the ratio fixed at 10.
            whitBase(weights(findBase(winSize, 10.0)), lambda, order, false);
        } else {
            double[] w = new double[size];
            Arrays.fill(w, 1.0);
            // All weights 1 smooth every point; imaginary parts are kept as they are.
            setRealKeep(whittaker(getReal(), w, lambda, order));
        }
    }

    /** Smooths the real part with a second order Whittaker smoother. */
    public void psmooth(Interp interp, double lambda) throws TclException {
        // Order 2 penalizes curvature; winSize 0 is not used on this path.
        esmooth(interp, 0, lambda, 2, false);
    }

    void setRealKeep(double[] v) {
        for (int i = 0; i < size; i++) {
            setC(i, new Complex(v[i], c(i).getImaginary()));
        }
    }

    /**
     * Baseline correction: a Whittaker curve (lambda, difference order) through the baseline points,
     * found by the wavelet derivative (winSize, minSize, ratio) or given as regions, is subtracted.
     * With baseline, the vector is replaced by the curve itself.
     */
    public void bcCWTWhitaker(Interp interp, int winSize, double lambda, int order, int minSize, double ratio,
            boolean baseline, ArrayList<Integer> regions, boolean inverted) throws TclException {
        // With no regions the wavelet derivative finds the baseline; otherwise the regions decide,
        // as in getBase.
        boolean[] base = regions.isEmpty() ? cwtBase(winSize, minSize, ratio) : getBase(interp, winSize, ratio, regions, inverted);
        whitBase(weights(base), lambda, order, baseline);
    }

    /** Haar wavelet derivative: sum of the w points after minus the w points before, over w. */
    static double[] haar(double[] y, int w) {
        int n = y.length;
        // Prefix sums: cum[i] is the sum of y[0..i-1], so each window sum costs one subtraction.
        double[] cum = new double[n + 1];
        for (int i = 0; i < n; i++) {
            cum[i + 1] = cum[i] + y[i];
        }
        double[] d = new double[n];
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - w), b = Math.min(n - 1, i + w);
            // Both sides use the same number of points, m, cut short near the ends; points 0 and
            // n-1 have m 0 and give 0.
            int m = Math.min(i - a, b - i);
            // Example i 5 and w 3: (y6 + y7 + y8 - y2 - y3 - y4) / 3.
            d[i] = m == 0 ? 0.0 : ((cum[i + m + 1] - cum[i + 1]) - (cum[i] - cum[i - m])) / m;
        }
        return d;
    }

    /** Replaces the vector by its Haar wavelet derivative of half width winSize. */
    public void cwtd(int winSize) {
        if (complex) {
            // Real and imaginary parts are differentiated separately.
            double[] re = haar(getReal(), winSize), im = haar(getImag(), winSize);
            for (int i = 0; i < size; i++) {
                cvec[i] = new Complex(re[i], im[i]);
            }
        } else {
            // The new array replaces vec, with size unchanged.
            vec = haar(getReal(), winSize);
        }
    }

    double[] getImag() {
        double[] r = new double[size];
        for (int i = 0; i < size; i++) {
            r[i] = getVal(i, true);
        }
        return r;
    }

    /**
     * Baseline points by the wavelet derivative: |d| below ratio times its robust noise (median
     * absolute value / 0.6745), in runs of at least minSize points.
     */
    boolean[] cwtBase(int winSize, int minSize, double ratio) {
        // Half width is winSize / 2, at least 1.
        double[] d = haar(getReal(), Math.max(1, winSize / 2));
        double[] ad = new double[size];
        for (int i = 0; i < size; i++) {
            ad[i] = Math.abs(d[i]);
        }
        double[] sorted = ad.clone();
        Arrays.sort(sorted);
        // The median absolute value divided by 0.6745 estimates the noise sdev. Example median 0.2
        // and ratio 3 gives a threshold of about 0.89.
        double thr = ratio * sorted[size / 2] / 0.6745;
        boolean[] base = new boolean[size];
        for (int i = 0; i < size; i++) {
            base[i] = ad[i] <= thr;
        }
        for (int[] r : runs(base, true)) {
            // Baseline runs shorter than minSize are treated as signal.
            if (r[1] - r[0] + 1 < minSize) {
                Arrays.fill(base, r[0], r[1] + 1, false);
            }
        }
        return base;
    }

    /** Runs {start, end} of points where flags equals value. */
    static ArrayList<int[]> runs(boolean[] flags, boolean value) {
        ArrayList<int[]> list = new ArrayList<int[]>();
        for (int i = 0; i < flags.length; i++) {
            // Example flags F, T, T, F, T with value true gives {1, 2} and {4, 4}.
            if (flags[i] == value) {
                int j = i;
                while ((j + 1 < flags.length) && (flags[j + 1] == value)) {
                    j++;
                }
                list.add(new int[]{i, j});
                // The loop resumes after the run, so each run is listed once.
                i = j;
            }
        }
        return list;
    }

    static DoubleMatrix2D toMatrix(ArrayList<double[]> rows, int nCols) {
        // Colt dense matrix with one row per entry; no entries give a 0 x nCols matrix.
        DoubleMatrix2D m = DoubleFactory2D.dense.make(rows.size(), nCols);
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < nCols; j++) {
                m.set(i, j, rows.get(i)[j]);
            }
        }
        return m;
    }

    /**
     * Baseline found from windows of winSize points: rows {start end} of the baseline regions, or,
     * when regionMode is false, rows {point value} of every baseline point.
     */
    public DoubleMatrix2D idBaseline(Interp interp, int winSize, double ratio, boolean regionMode) throws TclException {
        if (winSize < 2) {
            throw new TclException(interp, "winSize must be > 1");
        }
        boolean[] base = findBase(winSize, ratio);
        ArrayList<double[]> rows = new ArrayList<double[]>();
        // Region rows come from runs of baseline points, and point rows hold the real value.
        if (regionMode) {
            for (int[] r : runs(base, true)) {
                rows.add(new double[]{r[0], r[1]});
            }
        } else {
            for (int i = 0; i < size; i++) {
                if (base[i]) {
                    rows.add(new double[]{i, getVal(i)});
                }
            }
        }
        return toMatrix(rows, 2);
    }

    /** Baseline regions {start end} found with the wavelet derivative. */
    public DoubleMatrix2D idBaseline3(Interp interp, int winSize, int minSize, double ratio) throws TclException {
        if (winSize < 1) {
            // winSize 1 gives a wavelet half width of 1 in cwtBase.
            throw new TclException(interp, "winSize must be > 0");
        }
        ArrayList<double[]> rows = new ArrayList<double[]>();
        for (int[] r : runs(cwtBase(winSize, minSize, ratio), true)) {
            rows.add(new double[]{r[0], r[1]});
        }
        return toMatrix(rows, 2);
    }

    /**
     * Integral regions: points above ratio times the noise (sdev of the quietest windows of winSize)
     * form runs; runs closer than joinWidth are joined, those shorter than regionWidth dropped, the
     * rest widened by extend points each side. Rows {start end flag}; flag is 0 when the region's
     * maximum is below minThreshold.
     */
    public DoubleMatrix2D idIntegrals(Interp interp, int winSize, double ratio, int regionWidth, int joinWidth,
            int extend, double minThreshold) throws TclException {
        // The noise is the mean sdev of the quietest eighth of the windows, at least one window.
        double noise = sdev(interp, winSize, Math.max(1, size / Math.max(winSize, 2) / 8));
        boolean[] sig = new boolean[size];
        for (int i = 0; i < size; i++) {
            // Only real values above the threshold count, so negative peaks never start a region.
            sig[i] = getVal(i) > ratio * noise;
        }
        ArrayList<int[]> rs = runs(sig, true);
        ArrayList<int[]> joined = new ArrayList<int[]>();
        for (int[] r : rs) {
            int[] last = joined.isEmpty() ? null : joined.get(joined.size() - 1);
            // Runs separated by at most joinWidth points merge: joinWidth 2, a run ending at 10
            // and one starting at 13 join over the gap 11..12.
            if ((last != null) && (r[0] - last[1] <= joinWidth + 1)) {
                last[1] = r[1];
            } else {
                // Cloned so extending the merged run does not change the list from runs.
                joined.add(r.clone());
            }
        }
        ArrayList<double[]> rows = new ArrayList<double[]>();
        for (int[] r : joined) {
            // regionWidth is tested before the extension.
            if (r[1] - r[0] + 1 >= regionWidth) {
                int a = Math.max(0, r[0] - extend), b = Math.min(size - 1, r[1] + extend);
                // maxVal also moves the index field to the maximum of this region.
                double mx = maxVal(a, b);
                // A negative minThreshold gives every region flag 1.
                rows.add(new double[]{a, b, (minThreshold < 0) || (mx >= minThreshold) ? 1 : 0});
            }
        }
        return toMatrix(rows, 3);
    }

    // ---------------------------------------------------------------- linear prediction, SVD

    /**
     * Least squares a x = b for complex a (rows x cols), through the SVD of its real form; singular
     * values below threshold times the largest are dropped.
     */
    static Complex[] csolve(Complex[][] a, Complex[] b, double threshold) {
        // a x = b is rewritten over the reals as [[Re, -Im], [Im, Re]] times [xr; xi] = [br; bi],
        // which the real SVD can solve.
        int m = a.length, n = a[0].length;
        double[][] r = new double[2 * m][2 * n];
        double[] rb = new double[2 * m];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                r[i][j] = r[i + m][j + n] = a[i][j].getReal();
                r[i][j + n] = -a[i][j].getImaginary();
                r[i + m][j] = a[i][j].getImaginary();
            }
            rb[i] = b[i].getReal();
            rb[i + m] = b[i].getImaginary();
        }
        SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(r, false));
        double[] sv = svd.getSingularValues();
        RealMatrix u = svd.getU(), v = svd.getV();
        double[] x = new double[2 * n];
        for (int k = 0; k < sv.length; k++) {
            // Singular values at or below threshold, and never less than 1e-14, times the largest
            // are dropped; this truncation regularizes rank-deficient systems.
            if (sv[k] > Math.max(threshold, 1.0e-14) * sv[0]) {
                // Each kept component adds (u_k . b / s_k) v_k, the truncated pseudo-inverse
                // applied to b.
                double f = u.getColumnVector(k).dotProduct(new ArrayRealVector(rb, false)) / sv[k];
                for (int j = 0; j < 2 * n; j++) {
                    x[j] += f * v.getEntry(j, k);
                }
            }
        }
        Complex[] cx = new Complex[n];
        for (int j = 0; j < n; j++) {
            // The upper half of the real solution is the real part and the lower half the
            // imaginary part.
            cx[j] = new Complex(x[j], x[j + n]);
        }
        return cx;
    }

    /**
     * Linear prediction: coefficients (ncoef, SVD truncated at threshold) fitted on points
     * fitStart..fitEnd-1. Forward prediction replaces points fitEnd..predEnd-1 (growing the vector);
     * backward prediction replaces points predStart..fitStart-1.
     */
    public void svdPredLP(Interp interp, int fitStart, int fitEnd, int ncoef, double threshold, int predStart,
            int predEnd, boolean backward, boolean forward) throws TclException {
        // Each equation needs ncoef earlier points, so the fit range gives fitEnd - fitStart -
        // ncoef equations, and at least ncoef are required.
        int nRows = fitEnd - fitStart - ncoef;
        if ((fitStart < 0) || (fitEnd > size) || (ncoef < 1) || (nRows < ncoef) || (predStart < 0)) {
            throw new TclException(interp, "invalid fit range " + fitStart + " " + fitEnd + " for " + ncoef
                    + " coefficients");
        }
        Complex[] x = getComplex();
        if (predEnd > size) {
            // Points between the old size and predEnd start at zero and are then filled by forward
            // prediction.
            x = Arrays.copyOf(x, predEnd);
            Arrays.fill(x, size, predEnd, Complex.ZERO);
        }
        // The fits read the data in x, while predictions read out, so each predicted point feeds
        // the next prediction.
        Complex[] out = x.clone();
        Complex[][] a = new Complex[nRows][ncoef];
        Complex[] b = new Complex[nRows];
        if (forward) {
            for (int r = 0; r < nRows; r++) {
                // Row r predicts point n from the ncoef points before it, nearest first.
                int n = fitStart + ncoef + r;
                for (int k = 0; k < ncoef; k++) {
                    a[r][k] = x[n - 1 - k];
                }
                b[r] = x[n];
            }
            Complex[] cf = csolve(a, b, threshold);
            // Points from fitEnd on are replaced; predEnd at or below fitEnd predicts nothing
            // forward.
            for (int n = fitEnd; n < predEnd; n++) {
                Complex v = Complex.ZERO;
                for (int k = 0; k < ncoef; k++) {
                    v = v.add(cf[k].multiply(out[n - 1 - k]));
                }
                out[n] = v;
            }
        }
        if (backward) {
            for (int r = 0; r < nRows; r++) {
                // Backward rows predict point n from the ncoef points after it; a and b from the
                // forward pass are fully overwritten.
                int n = fitStart + r;
                for (int k = 0; k < ncoef; k++) {
                    a[r][k] = x[n + 1 + k];
                }
                b[r] = x[n];
            }
            Complex[] cf = csolve(a, b, threshold);
            // Points predStart..fitStart-1 are filled walking down, each using points already set
            // above it.
            for (int n = fitStart - 1; n >= predStart; n--) {
                Complex v = Complex.ZERO;
                for (int k = 0; k < ncoef; k++) {
                    v = v.add(cf[k].multiply(out[n + 1 + k]));
                }
                out[n] = v;
            }
        }
        // out is at least as long as the vector, so this only grows it.
        resize(out.length);
        for (int i = 0; i < out.length; i++) {
            setC(i, out[i]);
        }
    }

    /** Eigenvalues of a small complex matrix (shifted QR with Givens rotations). */
    static Complex[] ceig(Complex[][] a0) {
        int n = a0.length;
        Complex[][] a = new Complex[n][];
        for (int i = 0; i < n; i++) {
            // Rows are cloned so the caller's matrix is left unchanged.
            a[i] = a0[i].clone();
        }
        Complex[] ev = new Complex[n];
        int hi = n - 1, it = 0;
        while (hi >= 0) {
            double off = 0, nrm = 0;
            for (int j = 0; j < hi; j++) {
                off += a[hi][j].abs();
            }
            for (int j = 0; j <= hi; j++) {
                nrm += a[j][j].abs();
            }
            // The eigenvalue at hi is taken when its subdiagonal row is negligible next to the
            // diagonal, or after 300 tries, and the active block shrinks by one.
            if ((hi == 0) || (off <= 1.0e-13 * nrm) || (it > 300)) {
                ev[hi] = a[hi][hi];
                hi--;
                it = 0;
                continue;
            }
            Complex p = a[hi - 1][hi - 1], q = a[hi - 1][hi], r = a[hi][hi - 1], d = a[hi][hi];
            // Eigenvalues of the trailing 2x2 block, from its trace and determinant.
            Complex tr = p.add(d), disc = tr.multiply(tr).subtract(p.multiply(d).subtract(q.multiply(r)).multiply(4)).sqrt();
            Complex l1 = tr.add(disc).divide(2), l2 = tr.subtract(disc).divide(2);
            // The eigenvalue nearer the corner entry is the shift, which speeds convergence of the
            // last row.
            Complex mu = l1.subtract(d).abs() < l2.subtract(d).abs() ? l1 : l2;
            if (it % 20 == 19) {
                // Every 20th iteration the shift is pushed off by the subdiagonal size to break a
                // stalled cycle.
                mu = mu.add(off);
            }
            int m = hi + 1;
            for (int i = 0; i < m; i++) {
                a[i][i] = a[i][i].subtract(mu);
            }
            ArrayList<Object[]> rots = new ArrayList<Object[]>();
            // Givens rotations from the bottom of each column zero the entries below the diagonal,
            // giving R of the QR step on the active block.
            for (int j = 0; j < m - 1; j++) {
                for (int i = m - 1; i > j; i--) {
                    Complex x = a[i - 1][j], y = a[i][j];
                    double h = Math.hypot(x.abs(), y.abs());
                    if (h == 0) {
                        continue;
                    }
                    Complex cc = x.divide(h), ss = y.divide(h);
                    for (int k = 0; k < m; k++) {
                        Complex u = a[i - 1][k], v = a[i][k];
                        a[i - 1][k] = cc.conjugate().multiply(u).add(ss.conjugate().multiply(v));
                        a[i][k] = cc.multiply(v).subtract(ss.multiply(u));
                    }
                    rots.add(new Object[]{i, cc, ss});
                }
            }
            // The same rotations applied from the right form R Q; adding the shift back keeps the
            // eigenvalues.
            for (Object[] rot : rots) {
                int i = (Integer) rot[0];
                Complex cc = (Complex) rot[1], ss = (Complex) rot[2];
                for (int k = 0; k < m; k++) {
                    Complex u = a[k][i - 1], v = a[k][i];
                    a[k][i - 1] = u.multiply(cc).add(v.multiply(ss));
                    a[k][i] = v.multiply(cc.conjugate()).subtract(u.multiply(ss.conjugate()));
                }
            }
            for (int i = 0; i < m; i++) {
                a[i][i] = a[i][i].add(mu);
            }
            it++;
        }
        return ev;
    }

    /**
     * HSVD of y: nS exponentials y[n] = sum c_k z_k^n from the Hankel matrix's signal subspace
     * (nS <= 0 counts singular values above 1e-3 of the largest). Returns {c, z} pairs.
     */
    static ArrayList<Complex[]> hsvd(Complex[] y, int nS, double relThreshold) {
        int nn = y.length, l = nn / 2, mm = nn - l + 1;
        // Hankel matrix H[i][j] = y[i + j] with l rows, in the real form used by csolve.
        double[][] r = new double[2 * l][2 * mm];
        for (int i = 0; i < l; i++) {
            for (int j = 0; j < mm; j++) {
                Complex h = y[i + j];
                r[i][j] = r[i + l][j + mm] = h.getReal();
                r[i][j + mm] = -h.getImaginary();
                r[i + l][j] = h.getImaginary();
            }
        }
        SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(r, false));
        double[] sv = svd.getSingularValues();
        if (nS <= 0) {
            nS = 0;
            // The real form repeats every complex singular value twice, so only every second one
            // is counted.
            for (int k = 0; k < sv.length; k += 2) {
                nS += sv[k] > relThreshold * sv[0] ? 1 : 0;
            }
        }
        // At least one signal, and at most l - 1, so the shifted subspace below has enough rows.
        nS = Math.max(1, Math.min(nS, l - 1));
        RealMatrix u = svd.getU();
        ArrayList<Complex[]> basis = new ArrayList<Complex[]>();
        // Paired singular vectors give the same complex direction twice; Gram-Schmidt leaves
        // almost nothing of the second, so only vectors keeping a norm above 0.5 join the basis.
        for (int k = 0; (k < 2 * nS + 2) && (k < sv.length) && (basis.size() < nS); k++) {
            Complex[] v = new Complex[l];
            for (int i = 0; i < l; i++) {
                v[i] = new Complex(u.getEntry(i, k), u.getEntry(i + l, k));
            }
            for (Complex[] q : basis) {
                Complex dot = Complex.ZERO;
                for (int i = 0; i < l; i++) {
                    dot = dot.add(q[i].conjugate().multiply(v[i]));
                }
                for (int i = 0; i < l; i++) {
                    v[i] = v[i].subtract(q[i].multiply(dot));
                }
            }
            double norm = 0;
            for (Complex vi : v) {
                norm += vi.abs() * vi.abs();
            }
            if (Math.sqrt(norm) > 0.5) {
                for (int i = 0; i < l; i++) {
                    v[i] = v[i].divide(Math.sqrt(norm));
                }
                basis.add(v);
            }
        }
        nS = basis.size();
        Complex[][] zm = new Complex[nS][nS];
        for (int k = 0; k < nS; k++) {
            Complex[][] a = new Complex[l - 1][nS];
            Complex[] b = new Complex[l - 1];
            // Shift invariance: the basis without its last row, times zm, should equal the basis
            // without its first row; each column is solved by least squares.
            for (int i = 0; i < l - 1; i++) {
                for (int j = 0; j < nS; j++) {
                    a[i][j] = basis.get(j)[i];
                }
                b[i] = basis.get(k)[i + 1];
            }
            Complex[] col = csolve(a, b, 0.0);
            for (int j = 0; j < nS; j++) {
                zm[j][k] = col[j];
            }
        }
        // The eigenvalues of zm are the signal poles z_k.
        Complex[] z = ceig(zm);
        Complex[][] vm = new Complex[nn][nS];
        for (int i = 0; i < nn; i++) {
            for (int k = 0; k < nS; k++) {
                // a growing component's column counts from the last point, so no entry exceeds 1
                vm[i][k] = z[k].pow(z[k].abs() > 1 ? i - nn + 1 : i);
            }
        }
        Complex[] cAmp = csolve(vm, y, 0.0);
        ArrayList<Complex[]> result = new ArrayList<Complex[]>();
        for (int k = 0; k < nS; k++) {
            // A growing component was fitted as a * z^(i - nn + 1), so its amplitude at point 0 is
            // a * z^(1 - nn).
            result.add(new Complex[]{z[k].abs() > 1 ? cAmp[k].multiply(z[k].pow(1 - nn)) : cAmp[k], z[k]});
        }
        return result;
    }

    /**
     * HSVD model of points fitStart..fitEnd-1 with nS signals, written into points
     * predStart..predEnd-1 (the vector grows as needed); with predEnd <= predStart the fit region
     * itself is replaced by the model.
     */
    public void hsvdPred(int fitStart, int fitEnd, int nS, int predStart, int predEnd) {
        if ((fitStart < 0) || (fitEnd > size) || (fitEnd - fitStart < 4)) {
            throw new VecException("invalid fit range " + fitStart + " " + fitEnd);
        }
        if (predEnd <= predStart) {
            // An empty prediction range means replacing the fit region itself with the model.
            predStart = fitStart;
            predEnd = fitEnd;
        }
        // The model is fitted on a copy of the fit region, so its point 0 is fitStart.
        ArrayList<Complex[]> sigs = hsvd(Arrays.copyOfRange(getComplex(), fitStart, fitEnd), nS, 1.0e-3);
        if (predEnd > size) {
            resize(predEnd);
        }
        for (int n = Math.max(0, predStart); n < predEnd; n++) {
            Complex v = Complex.ZERO;
            for (Complex[] sg : sigs) {
                // Powers count from fitStart, so points before the fit region use negative powers.
                v = v.add(sg[0].multiply(sg[1].pow(n - fitStart)));
            }
            setC(n, v);
        }
    }

    /**
     * Windowed HSVD of a spectrum: for each region (start/end pairs) a window of winSize points
     * around it is transformed back and analysed by HSVD (nS from singular values above
     * threshold times the largest). Signals whose position lies in the region and whose width is at
     * least minWidth points (raised to minWidth when constrainWidth) and, with filter > 0, at most
     * filter times the region width are kept, then refined together by a least squares fit of their
     * lines to the region (BOBYQA, at most optStepMultiplier * (4 nSignals + 1)^2 evaluations,
     * stopping at trust region radius stopRadius). Returned: amplitude (peak height), phase
     * (degrees), frequency (point) and decay (full width, points).
     */
    public ArrayList<Signal> wsvd(Interp interp, int winSize, double threshold, double minWidth,
            ArrayList<Integer> regions, double filter, boolean constrainWidth, int optStepMultiplier,
            double stopRadius) throws TclException {
        if (!complex) {
            throw new TclException(interp, "vector " + name + " not complex");
        }
        // w is the largest power of two not above winSize or size, and at least 8: winSize 300
        // gives 256.
        int w = 8;
        while ((w * 2 <= winSize) && (w * 2 <= size)) {
            w *= 2;
        }
        ArrayList<Signal> all = new ArrayList<Signal>();
        for (int k = 0; k + 1 < regions.size(); k += 2) {
            ArrayList<Signal> signals = new ArrayList<Signal>();
            int a = regions.get(k), b = regions.get(k + 1);
            // The window is centred on the region's midpoint and held inside the vector; size
            // below w makes copy throw.
            int st = Math.max(0, Math.min(size - w, (a + b) / 2 - w / 2));
            VecMat win = new VecMat(w, null, true);
            copy(st, win, 0, w);
            // Back to the time domain, where each line is a decaying exponential z^n.
            win.apache_ift();
            for (Complex[] sg : hsvd(win.getComplex(), 0, threshold)) {
                double mod = sg[1].abs();
                // A decay rate of -ln|z| per point: |z| 0.99 gives about 0.01005, and with w 256 a
                // width of about 0.82 points.
                double rate = -Math.log(mod);
                // The pole angle converts back through the apache_fft layout, where 0 Hz lies at w
                // / 2 and higher frequencies at lower points.
                double pos = st + w / 2.0 - sg[1].getArgument() * w / (2 * Math.PI);
                double width = rate * w / Math.PI;
                if (constrainWidth && (width < minWidth)) {
                    width = minWidth;
                }
                // Growing poles (|z| at least 1) and lines centred outside the region are dropped.
                if ((mod < 1.0) && (pos >= a) && (pos <= b) && (width >= minWidth)
                        && ((filter <= 0) || (width <= filter * (b - a + 1)))) {
                    // The line's peak height equals |c| / (1 - |z|), and its phase is the argument
                    // of c.
                    signals.add(new Signal(sg[0].abs() / (1.0 - mod), Math.toDegrees(sg[0].getArgument()), pos, width));
                }
            }
            // The width floor passed to refine is minWidth when constrained, else 0.001 points.
            refine(signals, a, b, constrainWidth ? minWidth : 1.0e-3, optStepMultiplier, stopRadius);
            all.addAll(signals);
        }
        return all;
    }

    /**
     * Least squares refinement of the signals' lines against points a..b. Parameters are relative
     * (amplitude factor, phase change in radians, shift and width factor in units of the width);
     * the best point found is kept even when the evaluations run out.
     */
    void refine(ArrayList<Signal> sigs, int a, int b, double minWidth, int mult, double stopRadius) {
        int n = 4 * sigs.size();
        // Returns when there are no signals, or when mult allows no evaluations, leaving the
        // signals as found.
        if ((n == 0) || (mult <= 0)) {
            return;
        }
        double[] x0 = new double[n], lo = new double[n], hi = new double[n];
        for (int k = 0; k < sigs.size(); k++) {
            // Starting point is no change: amplitude and width factors 1, phase and shift 0.
            x0[4 * k] = x0[4 * k + 3] = 1.0;
            Arrays.fill(lo, 4 * k, 4 * k + 3, -1.0e6);
            Arrays.fill(hi, 4 * k, 4 * k + 4, 1.0e6);
            lo[4 * k] = 0.0;
            // The amplitude factor is held at 0 or more, and the width factor so no width falls
            // below minWidth unless it already does.
            lo[4 * k + 3] = Math.min(1.0, minWidth / sigs.get(k).decay);
        }
        ArrayList<Signal> trial = new ArrayList<Signal>();
        // An array holder lets the lambda record the best point and its sum of squares.
        double[][] best = {x0.clone(), {Double.MAX_VALUE}};
        MultivariateFunction f = x -> {
            trial.clear();
            for (int k = 0; k < sigs.size(); k++) {
                Signal s = sigs.get(k);
                trial.add(new Signal(s.amplitude * x[4 * k], s.phase + Math.toDegrees(x[4 * k + 1]),
                        s.frequency + x[4 * k + 2] * s.decay, s.decay * x[4 * k + 3]));
            }
            double ss = 0;
            // The squared complex residual over a..b, clipped to the vector.
            for (int i = Math.max(0, a); i <= Math.min(b, size - 1); i++) {
                Complex d = c(i).subtract(line(trial, i));
                ss += d.getReal() * d.getReal() + d.getImaginary() * d.getImaginary();
            }
            if (ss < best[1][0]) {
                best[0] = x.clone();
                best[1][0] = ss;
            }
            return ss;
        };
        try {
            // 2n + 1 interpolation points and an initial trust region radius of 0.1; the
            // evaluation limit is mult * (4 nSignals + 1)^2.
            new BOBYQAOptimizer(2 * n + 1, 0.1, stopRadius).optimize(new MaxEval(mult * (n + 1) * (n + 1)),
                    new ObjectiveFunction(f), GoalType.MINIMIZE, new InitialGuess(x0), new SimpleBounds(lo, hi));
        } catch (TooManyEvaluationsException tmE) {
            // keep the best point found so far
        }
        // Evaluating at the best point rebuilds trial from it, and those signals replace the
        // originals.
        f.value(best[0]);
        for (int k = 0; k < sigs.size(); k++) {
            sigs.set(k, trial.get(k));
        }
    }

    void checkMatrix(Interp interp) throws TclException {
        if (nCols <= 0) {
            throw new TclException(interp, "vector " + name + " is not a matrix");
        }
    }

    /** Singular values of the matrix, returned as the interpreter result (largest first). */
    public void svd(Interp interp) throws TclException {
        checkMatrix(interp);
        // Rows are size / nCols; a trailing partial row would make the index overrun the array.
        double[][] m = new double[size / nCols][nCols];
        for (int i = 0; i < size; i++) {
            m[i / nCols][i % nCols] = getVal(i);
        }
        TclObject list = TclList.newInstance();
        for (double v : new SingularValueDecomposition(new Array2DRowRealMatrix(m, false)).getSingularValues()) {
            TclList.append(interp, list, TclDouble.newInstance(v));
        }
        interp.setResult(list);
    }

    public void setRow(Interp interp, VecMat row, int r) throws TclException {
        checkMatrix(interp);
        if ((r < 0) || (r >= size / nCols) || (row.size != nCols)) {
            throw new TclException(interp, "invalid row " + r + " or row size " + row.size);
        }
        for (int j = 0; j < nCols; j++) {
            // Only real values are copied.
            setVal(r * nCols + j, row.getVal(j));
        }
    }

    public void setColumn(Interp interp, VecMat col, int c) throws TclException {
        checkMatrix(interp);
        if ((c < 0) || (c >= nCols) || (col.size != size / nCols)) {
            throw new TclException(interp, "invalid column " + c + " or column size " + col.size);
        }
        // Column c of row i is element i * nCols + c.
        for (int i = 0; i < col.size; i++) {
            setVal(i * nCols + c, col.getVal(i));
        }
    }

    // ---------------------------------------------------------------- alignment, correlation, solvent

    static double corr(double[] a, double[] b, double[] w) {
        double sw = 0, ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            // A null w weights every point 1.
            double wi = w == null ? 1.0 : w[i];
            sw += wi;
            ma += wi * a[i];
            mb += wi * b[i];
        }
        ma /= sw;
        mb /= sw;
        double sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < a.length; i++) {
            double wi = w == null ? 1.0 : w[i];
            sab += wi * (a[i] - ma) * (b[i] - mb);
            saa += wi * (a[i] - ma) * (a[i] - ma);
            sbb += wi * (b[i] - mb) * (b[i] - mb);
        }
        // Either side constant gives 0 rather than a division by zero.
        return (saa == 0 || sbb == 0) ? 0.0 : sab / Math.sqrt(saa * sbb);
    }

    /** Points from..to of y resampled linearly to n points. */
    static double[] resample(double[] y, int from, int to, int n) {
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            double x = n > 1 ? from + (double) i * (to - from) / (n - 1) : from;
            // j is held at length - 2 so that the last point interpolates with fraction 1. Example
            // from 2 to 5 with n 4 samples exactly 2, 3, 4 and 5.
            int j = Math.min((int) x, y.length - 2);
            r[i] = y[j] + (y[j + 1] - y[j]) * (x - j);
        }
        return r;
    }

    /**
     * Correlation of target points tStart..tStart+m with this vector's points
     * pStart..pStart+m+warp stretched to the same length.
     */
    public double cowCorr(Interp interp, VecMat target, int pStart, int sectionLength, int warp, int tStart)
            throws TclException {
        int pEnd = pStart + sectionLength + warp, tEnd = tStart + sectionLength;
        // Both sections include their end points, so the target gives sectionLength + 1 points.
        if ((pStart < 0) || (tStart < 0) || (pEnd >= size) || (tEnd >= target.size) || (pEnd <= pStart)) {
            throw new TclException(interp, "section outside vector");
        }
        return corr(Arrays.copyOfRange(target.getReal(), tStart, tEnd + 1),
                resample(getReal(), pStart, pEnd, sectionLength + 1), null);
    }

    /**
     * Correlation optimized warping onto target: sections of sectionLength points, each boundary
     * free to move by up to slack points, chosen by dynamic programming to maximize the summed
     * section correlations. The vector is replaced by the warped one (target's size); returns the
     * chosen boundaries.
     */
    public int[] cow(Interp interp, VecMat target, int sectionLength, int slack) throws TclException {
        int lt = target.size, lp = size;
        // Sections run along the target; a length below 2 or longer than the target throws.
        int nSec = sectionLength < 2 ? 0 : (lt - 1) / sectionLength;
        if ((nSec < 1) || (lp < 3) || (slack < 0)) {
            throw new TclException(interp, "section length " + sectionLength + " does not fit the vectors");
        }
        double[] t = target.getReal(), p = getReal();
        int[] tb = new int[nSec + 1], pb = new int[nSec + 1];
        for (int j = 0; j <= nSec; j++) {
            // Example lt 101, lp 121, section 25: target boundaries 0, 25, 50, 75, 100 and
            // starting guesses 0, 30, 60, 90, 120.
            tb[j] = j == nSec ? lt - 1 : j * sectionLength;
            pb[j] = (int) Math.round((double) tb[j] * (lp - 1) / (lt - 1));
        }
        int nu = 2 * slack + 1;
        double[][] f = new double[nSec + 1][nu];
        int[][] from = new int[nSec + 1][nu];
        for (double[] row : f) {
            Arrays.fill(row, Double.NEGATIVE_INFINITY);
        }
        // Boundary 0 is fixed at offset 0 (u = slack); -infinity marks unreachable states.
        f[0][slack] = 0.0;
        for (int j = 1; j <= nSec; j++) {
            for (int u = 0; u < nu; u++) {
                int end = pb[j] + u - slack;
                // The final boundary is also held at offset 0, so both ends stay matched.
                if ((j == nSec) && (u != slack)) {
                    continue;
                }
                for (int v = 0; v < nu; v++) {
                    int st = pb[j - 1] + v - slack;
                    // Each source section must start inside the vector, end before lp and span at
                    // least 3 points.
                    if ((f[j - 1][v] == Double.NEGATIVE_INFINITY) || (st < 0) || (end >= lp) || (end - st < 2)) {
                        continue;
                    }
                    double val = f[j - 1][v] + corr(Arrays.copyOfRange(t, tb[j - 1], tb[j] + 1),
                            resample(p, st, end, tb[j] - tb[j - 1] + 1), null);
                    // f[j][u] keeps the best summed correlation with boundary j at pb[j] + u -
                    // slack, and from records which earlier offset gave it.
                    if (val > f[j][u]) {
                        f[j][u] = val;
                        from[j][u] = v;
                    }
                }
            }
        }
        int[] xopt = new int[nSec + 1];
        int u = slack;
        // Backtracking from the fixed end offset recovers each chosen boundary.
        for (int j = nSec; j >= 0; j--) {
            xopt[j] = pb[j] + u - slack;
            u = from[j][u];
        }
        double[] warped = new double[lt];
        for (int j = 1; j <= nSec; j++) {
            // Each section is resampled to the target's section length; neighbours share a
            // boundary point and write the same value there.
            double[] sec = resample(p, xopt[j - 1], xopt[j], tb[j] - tb[j - 1] + 1);
            System.arraycopy(sec, 0, warped, tb[j - 1], sec.length);
        }
        setReal(warped);
        return xopt;
    }

    static double[] binned(double[] y, int binSize, int n) {
        // n / binSize bins; the remainder points are dropped.
        double[] r = new double[n / binSize];
        for (int i = 0; i < r.length * binSize; i++) {
            r[i / binSize] += y[i];
        }
        return r;
    }

    /** Pearson correlation of the two vectors summed in bins of binSize points, weighted by weight's bin sums. */
    public double binnedCorrelation(VecMat target, VecMat weight, int binSize) {
        int b = Math.max(binSize, 1);
        int n = Math.min(size, target.size);
        if (n / b < 2) {
            throw new VecException("too few bins");
        }
        // A weight vector shorter than n gives fewer weight bins than value bins.
        return corr(binned(getReal(), b, n), binned(target.getReal(), b, n),
                weight == null ? null : binned(weight.getReal(), b, Math.min(n, weight.size)));
    }

    /**
     * Shift (points) of this vector relative to target with the largest FFT cross-correlation
     * within +-winSize, after summing bins of binSize points; the value is the normalized
     * correlation at that shift.
     */
    public PositionValue fftCorr(VecMat target, int binSize, int winSize) {
        int b = Math.max(binSize, 1);
        int n = Math.min(size, target.size);
        double[] x = binned(getReal(), b, n), y = binned(target.getReal(), b, n);
        int m = 2;
        // Padding to at least twice the bin count keeps the circular correlation from wrapping
        // lags into each other.
        while (m < 2 * x.length) {
            m *= 2;
        }
        Complex[] fx = new Complex[m], fy = new Complex[m];
        double nx = 0, ny = 0;
        for (int i = 0; i < m; i++) {
            fx[i] = new Complex(i < x.length ? x[i] : 0.0, 0.0);
            fy[i] = new Complex(i < y.length ? y[i] : 0.0, 0.0);
            nx += i < x.length ? x[i] * x[i] : 0;
            ny += i < y.length ? y[i] * y[i] : 0;
        }
        fx = fft(fx, true);
        fy = fft(fy, true);
        for (int i = 0; i < m; i++) {
            // The inverse of X times conj(Y) gives r[k] as the sum of x[i + k] * y[i], so a
            // positive lag means this vector matches the target moved right.
            fx[i] = fx[i].multiply(fy[i].conjugate());
        }
        Complex[] r = fft(fx, false);
        // The lag window is in bins and at most one less than the bin count; the first of equal
        // maxima wins, starting at lag 0.
        int w = Math.min(winSize / b, x.length - 1), best = 0;
        for (int lag = -w; lag <= w; lag++) {
            if (r[Math.floorMod(lag, m)].getReal() > r[Math.floorMod(best, m)].getReal()) {
                best = lag;
            }
        }
        // The shift is returned in points (lag times bin size), and the value is divided by the
        // root of both energies.
        return new PositionValue(best * b, r[Math.floorMod(best, m)].getReal() / Math.sqrt(nx * ny));
    }

    /** Replaces center-start..center+start by a polynomial fitted to the flanks out to end points. */
    int fillGap(int center, int start, int end, int order) {
        // A negative center means the point of largest magnitude.
        if (center < 0) {
            center = 0;
            for (int i = 0; i < size; i++) {
                center = c(i).abs() > c(center).abs() ? i : center;
            }
        }
        int a = center - end, b = center + end;
        if ((a < 0) || (b >= size) || (end <= start)) {
            throw new VecException("solvent region outside vector");
        }
        // The two flanks hold end - start points each, matching the points selected below.
        double[] x = new double[2 * (end - start)], re = new double[x.length], im = new double[x.length];
        int k = 0;
        for (int i = a; i <= b; i++) {
            if (Math.abs(i - center) > start) {
                // x runs from -1 to 1 over the flanks, keeping the powers of the fit moderate.
                x[k] = (double) (i - center) / end;
                re[k] = getVal(i, false);
                im[k++] = getVal(i, true);
            }
        }
        // Real and imaginary parts are fitted separately with the same order.
        double[] pr = polyFit(x, re, null, order), pi = polyFit(x, im, null, order);
        for (int i = center - start; i <= center + start; i++) {
            double xi = (double) (i - center) / end;
            // Points within start of the centre, centre included, are replaced by the fitted
            // curve.
            setVal(i, polyVal(pr, xi), polyVal(pi, xi));
        }
        return center;
    }

    /**
     * Frequency domain solvent suppression: the solvent line within start points of center (-1:
     * the largest point) is replaced by a straight line fitted to the flanks start..end points out.
     * Returns the center used.
     */
    public int fdSolventSuppression(int center, int start, int end) {
        return fillGap(center, start, end, 1);
    }

    /** Like fdSolventSuppression, bridging the gap with a cubic fitted to the flanks. */
    public void gapSmooth(int center, int start, int end) {
        fillGap(center, start, end, 3);
    }

    // ---------------------------------------------------------------- text and binary I/O

    /**
     * Reads one value per line (blank and # lines skipped, words split on blanks or commas): column
     * colNum, or by default the last column (the last two, real and imaginary, for a complex vector).
     */
    public void input(Interp interp, BufferedReader reader, int colNum) throws TclException, IOException {
        ArrayList<Complex> vals = new ArrayList<Complex>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Words split on runs of whitespace or commas.
            String[] f = line.split("[\\s,]+");
            try {
                if (colNum >= 0) {
                    if (colNum >= f.length) {
                        throw new TclException(interp, "no column " + colNum + " in line \"" + line + "\"");
                    }
                    vals.add(new Complex(Double.parseDouble(f[colNum]), 0.0));
                } else if (complex && (f.length > 1)) {
                    vals.add(new Complex(Double.parseDouble(f[f.length - 2]), Double.parseDouble(f[f.length - 1])));
                } else {
                    vals.add(new Complex(Double.parseDouble(f[f.length - 1]), 0.0));
                }
            } catch (NumberFormatException nfE) {
                throw new TclException(interp, "invalid number in line \"" + line + "\"");
            }
        }
        // The vector keeps its kind and takes the number of values read.
        resize(vals.size());
        for (int i = 0; i < size; i++) {
            setC(i, vals.get(i));
        }
    }

    /** Writes "x value ?imaginary?" lines; x is ppm in the frequency domain, else time (s). */
    public void outputXY(Interp interp, BufferedWriter writer) throws IOException {
        for (int i = 0; i < size; i++) {
            // Times are point * dwellTime and ppm comes from pointToRef.
            writer.write((freqDomain ? pointToRef(i) : i * dwellTime) + " " + getVal(i, false)
                    + (complex ? " " + getVal(i, true) : ""));
            writer.newLine();
        }
    }

    /** Prints "point value ?imaginary?" lines to standard output. */
    public void output() {
        for (int i = 0; i < size; i++) {
            // Writes to System.out, not to the interpreter.
            System.out.println(i + " " + getVal(i, false) + (complex ? " " + getVal(i, true) : ""));
        }
    }

    /**
     * Fills the vector from the bytes of a Tcl variable holding numbers of width bytes (big endian
     * unless swap): shorts, ints or doubles, or floats when floating.
     */
    void convertBytes(Interp interp, TclObject var, boolean swap, int width, boolean floating) throws TclException {
        TclObject data = interp.getVar(var.toString(), 0);
        // getLength bounds the wrapped bytes, since the backing array may be longer than the data.
        ByteBuffer bb = ByteBuffer.wrap(TclByteArray.getBytes(interp, data), 0, TclByteArray.getLength(interp, data));
        fromBuffer(bb.order(swap ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN), width, floating);
    }

    /** Fills the vector from the whole numbers of width bytes that remain in bb. */
    void fromBuffer(ByteBuffer bb, int width, boolean floating) {
        // Trailing bytes that do not fill a whole number are ignored.
        double[] v = new double[bb.remaining() / width];
        for (int i = 0; i < v.length; i++) {
            // Width 2 reads shorts, 8 doubles, and any other width 4-byte floats or ints.
            v[i] = width == 2 ? bb.getShort() : (width == 8 ? bb.getDouble() : (floating ? bb.getFloat() : bb.getInt()));
        }
        fromInterleaved(v);
    }

    /** Real values, or interleaved real/imaginary pairs for a complex vector. */
    void fromInterleaved(double[] v) {
        // A complex vector takes half as many points as values; an odd last value is ignored.
        resize(complex ? v.length / 2 : v.length);
        for (int i = 0; i < size; i++) {
            setVal(i, v[complex ? 2 * i : i], complex ? v[2 * i + 1] : 0.0);
        }
    }

    /** Reads the variable's bytes as 32 bit integers. */
    public void convert(Interp interp, TclObject var, boolean swap) throws TclException {
        convertBytes(interp, var, swap, 4, false);
    }

    public void convertFloat(Interp interp, TclObject var, boolean swap) throws TclException {
        convertBytes(interp, var, swap, 4, true);
    }

    public void convertShort(Interp interp, TclObject var, boolean swap) throws TclException {
        convertBytes(interp, var, swap, 2, false);
    }

    public void convertDouble(Interp interp, TclObject var, boolean swap) throws TclException {
        convertBytes(interp, var, swap, 8, false);
    }

    /** Base64 text of big endian floats. */
    public void base64ToFloat(Interp interp, String text) throws TclException {
        fromBuffer(decode64(interp, text), 4, true);
    }

    /** Base64 text of big endian doubles. */
    public void base64ToDouble(Interp interp, String text) throws TclException {
        fromBuffer(decode64(interp, text), 8, false);
    }

    static ByteBuffer decode64(Interp interp, String text) throws TclException {
        try {
            // ByteBuffer.wrap starts big endian; the MIME decoder skips line breaks inside the
            // text.
            return ByteBuffer.wrap(Base64.getMimeDecoder().decode(text.trim()));
        } catch (IllegalArgumentException iaE) {
            throw new TclException(interp, "invalid base64 data: " + iaE.getMessage());
        }
    }

    /** The values as big endian doubles (interleaved real/imaginary for a complex vector). */
    public byte[] getBytes() {
        // 8 bytes per real value, 16 per complex point.
        ByteBuffer bb = ByteBuffer.allocate(size * (complex ? 16 : 8));
        for (int i = 0; i < size; i++) {
            bb.putDouble(getVal(i, false));
            if (complex) {
                bb.putDouble(getVal(i, true));
            }
        }
        return bb.array();
    }

    static double swapDouble(double v) {
        // Raw bits keep NaN payloads as they are while the bytes are reversed.
        return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(v)));
    }

    /** Reverses the byte order of every value (data read with the wrong endianness). */
    public void swapBytes() {
        for (int i = 0; i < size; i++) {
            // On a real vector the swapped imaginary value is dropped by setVal.
            setVal(i, swapDouble(getVal(i, false)), swapDouble(getVal(i, true)));
        }
    }

    /**
     * Replaces the real values by adjacent differences quantized to 0..65535 over their range;
     * the first value goes to firstVal and the range, as double bits, to min and max.
     */
    public void compress() {
        double[] y = getReal();
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        // The range covers adjacent differences, not values.
        for (int i = 1; i < size; i++) {
            lo = Math.min(lo, y[i] - y[i - 1]);
            hi = Math.max(hi, y[i] - y[i - 1]);
        }
        // Fewer than 2 points have no differences, so the range is 0.
        if (size < 2) {
            lo = hi = 0.0;
        }
        firstVal = size > 0 ? y[0] : 0.0;
        min = Double.doubleToLongBits(lo);
        max = Double.doubleToLongBits(hi);
        double[] q = new double[size];
        for (int i = 1; i < size; i++) {
            // Differences map linearly onto 0..65535: lo -2, hi 2 and a difference of 0 give
            // 32767.5, rounded to 32768; point 0 is 0, its value kept in firstVal.
            q[i] = hi == lo ? 0 : Math.round((y[i] - y[i - 1] - lo) / (hi - lo) * 65535.0);
        }
        setReal(q);
    }

    /** Inverse of compress, from firstVal, min and max. */
    public void decompress() {
        double lo = Double.longBitsToDouble(min), hi = Double.longBitsToDouble(max);
        double[] y = getReal();
        double v = firstVal;
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                // Each step decodes to lo + q * (hi - lo) / 65535, so the 32768 above gives about
                // 0.00003 and rounding errors add up along the vector.
                v += lo + y[i] * (hi - lo) / 65535.0;
            }
            y[i] = v;
        }
        setReal(y);
    }

    /** Sorts the list ascending; swapIndex[i] becomes the old position of the i-th sorted value. */
    public static void sort(DoubleArrayList list) {
        int n = list.size();
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        // Only the first n entries of the backing array are sorted.
        double[] v = list.elements();
        // Sorting Integer objects is stable, so equal values keep their original order.
        Arrays.sort(idx, (a, b) -> Double.compare(v[a], v[b]));
        double[] sorted = new double[n];
        int[] sw = new int[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = v[idx[i]];
            sw[i] = idx[i];
        }
        for (int i = 0; i < n; i++) {
            list.set(i, sorted[i]);
        }
        // The static swapIndex is shared by all callers and replaced on every sort.
        swapIndex = sw;
    }

    /**
     * JCAMP-DX ASDF decoding (SQZ, DIF, DUP forms with the abscissa first on each line): nPoints
     * values times yFactor; each line starts at the point its x (times xFactor) gives between xFirst
     * and xLast.
     */
    public void fromASDF(Interp interp, String yValues, double xFirst, double xLast, double xFactor, double yFactor,
            int nPoints) throws TclException {
        resize(nPoints);
        // asdf returns nPoints values, with 0 for points no line reaches.
        double[] y = asdf(interp, yValues, xFirst, xLast, xFactor, nPoints);
        for (int i = 0; i < nPoints; i++) {
            // Imaginary parts of a complex vector are kept.
            setVal(i, y[i] * yFactor, getVal(i, true));
        }
    }

    /** As fromASDF, with imaginary values (times iFactor); the vector becomes complex. */
    public void fromASDF(Interp interp, String re, String im, double xFirst, double xLast, double xFactor,
            double yFactor, double iFactor, int nPoints) throws TclException {
        // The vector becomes complex before both parts are decoded.
        resize(nPoints, true);
        double[] yr = asdf(interp, re, xFirst, xLast, xFactor, nPoints);
        double[] yi = asdf(interp, im, xFirst, xLast, xFactor, nPoints);
        for (int i = 0; i < nPoints; i++) {
            cvec[i] = new Complex(yr[i] * yFactor, yi[i] * iFactor);
        }
    }

    static double[] asdf(Interp interp, String text, double xFirst, double xLast, double xFactor, int nPoints)
            throws TclException {
        double[] y = new double[nPoints];
        boolean lastDif = false;
        for (String line : text.split("\\r?\\n")) {
            ArrayList<Double> vals = new ArrayList<Double>();
            ArrayList<Boolean> dif = new ArrayList<Boolean>();
            // A token is an optional SQZ, DIF or DUP letter, or a sign, followed by digits.
            Matcher m = Pattern.compile("([@A-Ia-i%J-Rj-rS-Zs+\\-]?)(\\d*\\.?\\d*)").matcher(line.trim());
            while (m.find()) {
                String t = m.group(1), d = m.group(2);
                if (t.isEmpty() && d.isEmpty()) {
                    continue;
                }
                char ch = t.isEmpty() ? '0' : t.charAt(0);
                double v = d.isEmpty() ? 0.0 : Double.parseDouble(d.startsWith(".") ? "0" + d : d);
                if ((ch >= 'S' && ch <= 'Z') || ch == 's') {
                    // DUP letters S..Z give counts 1..8 and s gives 9, with the following digits
                    // appended: U gives 3, adding two copies.
                    int cnt = (int) Double.parseDouble((ch == 's' ? "9" : "" + (ch - 'R')) + d);
                    for (int k = 1; k < cnt && !vals.isEmpty(); k++) {
                        boolean isDif = dif.get(dif.size() - 1);
                        // A count after a DIF value repeats the last difference, not the value.
                        vals.add(isDif ? vals.get(vals.size() - 1) + (vals.get(vals.size() - 1) - vals.get(vals.size() - 2)) : vals.get(vals.size() - 1));
                        dif.add(isDif);
                    }
                    continue;
                }
                boolean isDif = (ch == '%') || (ch >= 'J' && ch <= 'R') || (ch >= 'j' && ch <= 'r');
                if (ch == '@' || ch == '%') {
                    v = Double.parseDouble("0" + d);
                } else if (ch >= 'A' && ch <= 'I') {
                    // A SQZ letter supplies the leading digit and sign: A23 reads 123, and b5
                    // reads -25.
                    v = Double.parseDouble((ch - 'A' + 1) + d);
                } else if (ch >= 'a' && ch <= 'i') {
                    v = -Double.parseDouble((ch - 'a' + 1) + d);
                } else if (ch >= 'J' && ch <= 'R') {
                    v = Double.parseDouble((ch - 'J' + 1) + d);
                } else if (ch >= 'j' && ch <= 'r') {
                    v = -Double.parseDouble((ch - 'j' + 1) + d);
                } else if (ch == '-') {
                    v = -v;
                }
                if (isDif) {
                    // A difference needs the abscissa and at least one value before it on the
                    // line.
                    if (vals.size() < 2) {
                        throw new TclException(interp, "ASDF difference without a value: " + line);
                    }
                    v += vals.get(vals.size() - 1);
                }
                vals.add(v);
                dif.add(isDif);
            }
            if (vals.size() < 2) {
                continue;
            }
            // The abscissa, times xFactor, places the line's first value between xFirst and xLast.
            // Example xFirst 0, xLast 100, nPoints 101: x 40 starts at point 40.
            int start = xLast == xFirst ? 0 : (int) Math.round((vals.get(0) * xFactor - xFirst) / (xLast - xFirst) * (nPoints - 1));
            // After a line ending in DIF form, the first value of the next line repeats the last
            // value as a check and is skipped.
            int from = lastDif ? 2 : 1;
            for (int k = from; k < vals.size(); k++) {
                int i = start + k - 1;
                if ((i >= 0) && (i < nPoints)) {
                    y[i] = vals.get(k);
                }
            }
            lastDif = dif.get(dif.size() - 1);
        }
        return y;
    }
}
