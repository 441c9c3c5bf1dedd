package com.eltalix.datachord.math;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.ObjectArrayList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.complex.Complex;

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

    public String name;
    public int size;
    /** Columns of a matrix made with two sizes (rows = size / nCols); 0 for a plain vector. */
    public int nCols = 0;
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
    public double firstVal = 0.0;
    public double dwellTime = 1.0;
    public double refValue = 0.0;
    public double centerFreq = 1.0;
    public boolean freqDomain = false;
    double ph0 = 0.0;
    double ph1 = 0.0;

    public VecMat(int size) {
        this(size, null, false);
    }

    public VecMat(int size, String name) {
        this(size, name, false);
    }

    public VecMat(int size, String name, boolean complex) {
        this.name = name;
        resize(size, complex);
        if (name != null) {
            vecmatObjects.put(name, this);
        }
    }

    /** A rows x cols real matrix, stored row by row. */
    public VecMat(int rows, int cols, String name) {
        this(rows * cols, name, false);
        nCols = cols;
    }

    public static VecMat get(String name) {
        return name == null ? null : vecmatObjects.get(name);
    }

    public void resize(int n) {
        resize(n, complex);
    }

    /** Changes size and kind, keeping existing values (converted when the kind changes). */
    public void resize(int n, boolean complex) {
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
            if ((cvec == null) || (cvec.length < n)) {
                Complex[] nv = new Complex[n];
                int m = cvec == null ? 0 : Math.min(size, cvec.length);
                for (int i = 0; i < n; i++) {
                    nv[i] = i < m ? cvec[i] : Complex.ZERO;
                }
                cvec = nv;
            } else {
                for (int i = size; i < n; i++) {
                    cvec[i] = Complex.ZERO;
                }
            }
        } else {
            if ((vec == null) || (vec.length < n)) {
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
        size = n;
    }

    private void makeComplex() {
        Complex[] nv = new Complex[Math.max(size, 1)];
        for (int i = 0; i < size; i++) {
            nv[i] = new Complex(vec == null ? 0.0 : vec[i], 0.0);
        }
        cvec = nv;
        complex = true;
    }

    private void makeReal() {
        double[] nv = new double[Math.max(size, 1)];
        for (int i = 0; i < size; i++) {
            nv[i] = cvec == null ? 0.0 : cvec[i].getReal();
        }
        vec = nv;
        complex = false;
    }

    /** Copies size, kind, values and axis parameters into dest. */
    public void copy(VecMat dest) {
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
        if ((srcPos < 0) || (destPos < 0) || (srcPos + len > size)) {
            throw new VecException("copy range outside vector");
        }
        if (destPos + len > dest.size) {
            dest.resize(destPos + len);
        }
        for (int i = 0; i < len; i++) {
            if (dest.complex) {
                dest.cvec[destPos + i] = complex ? cvec[srcPos + i] : new Complex(vec[srcPos + i], 0.0);
            } else {
                dest.vec[destPos + i] = complex ? cvec[srcPos + i].getReal() : vec[srcPos + i];
            }
        }
    }

    public double getVal(int i) {
        return complex ? cvec[i].getReal() : vec[i];
    }

    public double getVal(int i, boolean imaginary) {
        if (!complex) {
            return imaginary ? 0.0 : vec[i];
        }
        return imaginary ? cvec[i].getImaginary() : cvec[i].getReal();
    }

    public void setVal(int i, double v) {
        if (complex) {
            cvec[i] = new Complex(v, cvec[i].getImaginary());
        } else {
            vec[i] = v;
        }
    }

    public void setVal(int i, double re, double im) {
        if (complex) {
            cvec[i] = new Complex(re, im);
        } else {
            vec[i] = re;
        }
    }

    /** The real values, exactly size long. */
    public double[] getReal() {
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
            c[i] = complex ? cvec[i] : new Complex(vec[i], 0.0);
        }
        return c;
    }

    /** Makes this a complex vector holding a copy of values. */
    public void setComplex(Complex[] values) {
        complex = true;
        size = values.length;
        cvec = values.clone();
    }
}
