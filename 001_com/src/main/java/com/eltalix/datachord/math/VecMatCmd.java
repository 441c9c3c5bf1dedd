/*
 * Exposes named numeric vectors and matrices to Tcl scripts as one command with many subcommands.
 * cmdProc hands each call to cmdProc2, which builds an ArgOptions over the words after the
 * subcommand, resolves the subcommand word with getSubCmd and runs the matching SubCmds constant's
 * eval. Nearly every constant fetches its target through getVector or VecMat.get by name, reads
 * positional words and options, calls one VecMat method and sets the interpreter result. Vectors
 * live in the name-keyed VecMat registry, not in this class, so a vector must be created first
 * with new, cnew, resize, copy or split before other subcommands can name it. Other state shared
 * between calls is the static aliasMap of resolved prefixes, the TestBasePoints state kept between
 * multi-vector autophase calls, and VecMat.swapIndex, which sort fills.
 */
package com.eltalix.datachord.math;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.list.ObjectArrayList;
import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.math3.complex.Complex;

import tcl.lang.ArgOptions;
import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclByteArray;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

/**
 * Holds no per-instance fields, so every instance behaves the same. Tcl calls cmdProc, and the
 * enum below holds the per-subcommand logic. The one instance is passed to eval as soptCmd, but
 * the shown subcommands do not use it.
 */
public class VecMatCmd implements Command {

    /**
     * One constant per subcommand. getSubCmd matches the upper-cased constant name against the
     * typed word, ignoring case. Across these evals argv[0] is the command word, argv[1] the
     * subcommand and argv[2] usually the vector name. TclNumArgsException with a count of 2
     * repeats those first two words before the usage text.
     */
    static private enum SubCmds {
        NEW {
            @Override
            void eval(Interp interp, TclObject argv[], VecMatCmd soptCmd,
                    ArgOptions argOptions) throws TclException {
                // Four words give a one-dimensional vector of argv[2] points. Five words give a
                // two-dimensional one, so "new 2 3 m" calls VecMat(2, 3, "m").
                if ((argv.length != 4) && (argv.length != 5))
                    throw new TclNumArgsException(interp, 2, argv,
                            "size ?size2? vectorName");
                int iVal = TclInteger.get(interp, argv[2]);
                if (argv.length == 5) {
                    int jVal = TclInteger.get(interp, argv[3]);
                    VecMat vecMat = new VecMat(iVal, jVal, argv[4].toString());
                } else {
                    VecMat vecMat = new VecMat(iVal, argv[3].toString());
                }
                // In both forms the last word is the name, so the result is the vector name
                // whatever the dimensionality.
                interp.setResult(argv[argv.length - 1].toString());
            }
        },
        CNEW {
            @Override
            void eval(Interp interp, TclObject argv[], VecMatCmd soptCmd,
                    ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                            "size vectorName");
                int iVal = TclInteger.get(interp, argv[2]);
                // Takes only one size. It uses the constructor's boolean variant with true and has
                // no two-dimensional form, unlike NEW.
                VecMat vecMat = new VecMat(iVal, argv[3].toString(), true);
                interp.setResult(argv[argv.length - 1].toString());
            }
        },
        OUTPUT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 3) && (argv.length != 4))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?fileName?");
                // The vector is looked up before any file is opened, so an unknown name raises
                // "doesn't exist" without creating or truncating the output file.
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    try {
                        File file = new File(argv[3].toString());
                        // A relative file name resolves against the interpreter's working
                        // directory, not the JVM's current directory. With working directory D,
                        // "out.txt" is written to D/out.txt.
                        if (!file.isAbsolute()) {
                            file = new File(interp.getWorkingDir(),
                                argv[3].toString());
                        }
                        FileOutputStream foS = new FileOutputStream(file);
                        BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(foS));
                        // Closing the BufferedWriter flushes its buffer into the file. Any
                        // IOException from opening, writing or closing is rethrown as a Tcl error
                        // carrying only the exception message.
                        vecMat.outputXY(interp, writer);
                        writer.close();
                    } catch (IOException ioE) {
                        throw new TclException(interp, ioE.getMessage());
                    }
                } else {
                    // Without a file name the no-argument output method is used instead of
                    // outputXY, and nothing is written through a writer here.
                    vecMat.output();
                }
            }
        },
        INPUT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 4) && (argv.length != 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName fileName ?colNum?");
                // input fills an existing vector and does not create one, so the name must already
                // be registered.
                VecMat vecMat = getVector(interp, argv[2].toString());
                int colNum = -1;
                if (argv.length == 5)
                    colNum = TclInteger.get(interp, argv[4]);
                try {
                    // A relative name resolves against the interpreter's working directory, as in
                    // output. colNum stays -1 when not given.
                    File file = new File(argv[3].toString());
                    FileInputStream fiS = new FileInputStream(file.isAbsolute() ? file
                        : new File(interp.getWorkingDir(), argv[3].toString()));
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(fiS));
                    vecMat.input(interp, reader, colNum);
                    reader.close();
                } catch (IOException ioE) {
                    throw new TclException(interp, ioE.getMessage());
                }
            }
        },
        RANDOM {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Changes the vector in place through rand and sets no result.
                vecMat.rand();
            }
        },
        HFT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // hft accepts only a vector that is not flagged complex. The error names the
                // vector so scripts can tell which argument was rejected.
                if (vecMat.complex)
                    throw new TclException(interp, "Vector "
                        + argv[2].toString() + " not real");
                vecMat.hft();
            }
        },
        COMPLEX {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // complex is called on the vector as is, with no check of its current complex
                // flag.
                vecMat.complex();
            }
        },
        /**
         * POWER, MAG, IMAG and REAL each take only the vector name and call the VecMat method of
         * the same name in place, with no type check and no result.
         */
        POWER {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.power();
            }
        },
        MAG {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.mag();
            }
        },
        IMAG {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.imag();
            }
        },
        REAL {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.real();
            }
        },
        ZERO {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // zero is applied to the existing storage, and the size is left to VecMat.
                vecMat.zero();
            }
        },
        RESIZE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName newSize");
                // Unlike most subcommands, resize does not require the vector to exist. An unknown
                // name creates a new vector of newSize, so resize can be used as a
                // create-or-resize.
                String vecName = argv[2].toString();
                int newSize = TclInteger.get(interp, argv[3]);
                VecMat vecMat = VecMat.get(vecName);
                if (vecMat == null)
                    vecMat = new VecMat(newSize, vecName);
                else
                    vecMat.resize(newSize);
                // The result is the name whether the vector was created or resized, which lets
                // scripts chain the call.
                interp.setResult(vecName);
            }
        },
        ZF {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                // Only three to five words are accepted, so at most one option pair fits: either
                // -factor or -size.
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-factor powerOfTwo -size size?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int factor = 0;
                int newSize = -1;
                factor = argOptions.get("-factor", factor);
                newSize = argOptions.get("-size", newSize);
                // The factor is range checked even when -size is given and the factor is then
                // ignored.
                if (factor < 0)
                    throw new TclException(interp,
                        "zf factor must be >= 0");
                else if (factor > 10)
                    throw new TclException(interp,
                        "zf factor must be <= 10");
                int size = vecMat.size;
                // A negative or absent -size derives the new length as the next power of two at or
                // above size, doubled factor times. For size 1000 and factor 1: log2 1000 is about
                // 9.97, plus 1 is 10.97, the ceiling is 11, giving 2048. With factor 0 the same
                // vector goes to 1024. A zero-length vector gives log(0) = -infinity, so pow
                // returns 0 and the size stays 0.
                if (newSize < 0) {
                    newSize = (int) Math.round(Math.pow(2.0,
                            Math.ceil(Math.log((double) size) / Math.log(2.0)
                                + (double) factor)));
                }
                // Zero filling is left to VecMat.resize. This subcommand only chooses the length.
                vecMat.resize(newSize);
            }
        },
        COPY {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorNameSrc vectorNameDest");
                // The source must exist. The destination is looked up separately so that a missing
                // one can be created instead of raising an error.
                VecMat vecMat1 = getVector(interp, argv[2].toString());
                VecMat vecMat2 = VecMat.get(argv[3].toString());
                if (vecMat2 == null) {
                    vecMat2 = new VecMat(vecMat1.size, argv[3].toString());
                    // The result is set to the destination name only when a new vector was made.
                    // For an existing destination the interpreter result is left as it was.
                    interp.setResult(argv[3].toString());
                }
                // The destination takes both the source's size and its complex flag before copy
                // runs, so copy always fills a vector of the same shape as the source.
                vecMat2.resize(vecMat1.size, vecMat1.complex);
                vecMat1.copy(vecMat2);
            }
        },
        COPYRANGE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 7)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorNameSrc vectorNameDest srcPos destPos"
                            + " length");
                VecMat vecMat1 = getVector(interp, argv[2].toString());
                VecMat vecMat2 = VecMat.get(argv[3].toString());
                int srcPos = TclInteger.get(interp, argv[4]);
                int destPos = TclInteger.get(interp, argv[5]);
                int length = TclInteger.get(interp, argv[6]);
                // reqSize is the smallest destination length that can hold the copied block. For
                // example, destPos 90 and length 20 need 110 points.
                int reqSize = destPos + length;
                if (vecMat2 == null) {
                    vecMat2 = new VecMat(reqSize, argv[3].toString());
                    interp.setResult(argv[3].toString());
                }
                // The destination only grows. It is resized when it is shorter than reqSize or
                // when its complex flag differs from the source. In the 110-point example a
                // 100-point destination becomes 110, while a 200-point one keeps 200 unless its
                // type differs.
                if ((reqSize > vecMat2.size) || (vecMat2.complex != vecMat1.complex)) {
                    vecMat2.resize(Math.max(reqSize, vecMat2.size), vecMat1.complex);
                }
                // Bounds on srcPos and length against the source are left to VecMat.copy. This
                // block only sizes the destination.
                vecMat1.copy(srcPos, vecMat2, destPos, length);
            }
        },
        BUCKET {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName nBuckets");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int nBuckets = TclInteger.get(interp, argv[3]);
                // nBuckets is passed unchecked, and interp is passed so bucket can report its own
                // errors.
                vecMat.bucket(interp, nBuckets);
            }
        },
        PHASE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                // The upper bound of 16 words allows the vector name plus the -abs flag and up to
                // six option pairs.
                if ((argv.length < 5) || (argv.length > 16))
                    throw new TclNumArgsException(interp, 2, argv, ""
                        + "vectorName ph0 ph1\" or"
                        + " \"vecmat phase vectorName "
                        + " ?-abs? ?-ph0 ph0? ?-ph1 ph1?"
                        + " ?-pivot pivot? ?-winsize winsize?"
                        + " ?-ratio ratio? ?-mode mode");
                VecMat vecMat = getVector(interp, argv[2].toString());
                double p0 = 0.0;
                double p1 = 0.0;
                boolean oldStyle = false;
                // Old style is recognised only with exactly five words whose last two both parse
                // as numbers. So "phase v 45 -10" is old style, while "phase v -ph0 45" fails on
                // "-ph0" and falls through to option parsing.
                if (argv.length == 5) {
                    try {
                        p0 = TclDouble.get(interp, argv[3]);
                        p1 = TclDouble.get(interp, argv[4]);
                        oldStyle = true;
                    } catch (TclException phaseE) {
                        oldStyle = false;
                    }
                }
                // The old form calls the two-argument phase with no pivot or absolute flag.
                if (oldStyle) {
                    vecMat.phase(p0, p1);
                } else {
                    boolean phaseAbs = false;
                    // -abs is a flag with no value. Its presence is passed on to phase as the
                    // absolute-mode argument.
                    phaseAbs = argOptions.get("-abs");
                    // NaN marks an angle that was not given, so the applied phase can tell a
                    // missing -ph0 or -ph1 apart from an explicit 0.
                    p0 = argOptions.get("-ph0", Double.NaN);
                    p1 = argOptions.get("-ph1", Double.NaN);
                    int pivot = argOptions.get("-pivot", 0);
                    int winSize = argOptions.get("-winsize", 16);
                    double ratio = argOptions.get("-ratio", 10.0);
                    String mode = argOptions.get("-mode", "");
                    // A manual correction is applied only when at least one angle was given. The
                    // other angle goes through as NaN, together with pivot and the -abs flag.
                    if (!Double.isNaN(p0) || !Double.isNaN(p1)) {
                        vecMat.phase(p0, p1, pivot, phaseAbs);
                    }
                    // Any auto mode runs after the manual correction. The TestBasePoints analysis
                    // therefore sees the already phased vector, and its angles are applied on top,
                    // with the absolute flag false.
                    if (!mode.equals("")) {
                        if (mode.equals("flat")) {
                            TestBasePoints tbPoints = 
                                new TestBasePoints(interp, vecMat, winSize,
                                    ratio);
                            // flat fits only a zero-order angle. phaseResult[0] is applied with
                            // ph1 as NaN, so the first-order term is not set.
                            double[] phaseResult = tbPoints.autoPhaseZero();
                            vecMat.phase(phaseResult[0], Double.NaN, pivot,
                                    false);
                        } else if (mode.equals("flat01")) {
                            TestBasePoints tbPoints = 
                                new TestBasePoints(interp, vecMat, winSize,
                                    ratio);
                            // flat01 fits both angles, and -p1penalty, default 1.0, weights the
                            // first-order term in the fit before autoPhase runs.
                            double p1PenaltyWeight = 1.0;
                            p1PenaltyWeight = argOptions.get("-p1penalty",
                                    p1PenaltyWeight);
                            tbPoints.setP1PenaltyWeight(p1PenaltyWeight);
                            double[] phaseResult = tbPoints.autoPhase();
                            vecMat.phase(phaseResult[0], phaseResult[1], pivot,
                                    false);
                        } else if (mode.equals("max")) {

                            // max searches between -first and -last. The default last of
                            // Integer.MAX_VALUE means "to the end", with clipping to the vector
                            // left to autoPhaseByMax.
                            int first = 0;
                            int last = Integer.MAX_VALUE;
                            first = argOptions.get("-first", first);
                            last = argOptions.get("-last", last);

                            double ph0 = vecMat.autoPhaseByMax(first, last);
                            vecMat.phase(ph0, Double.NaN, pivot, false);
                        } else {
                            throw new TclException(interp,
                                "Invalid phase mode \"" + mode + "\"");
                        }
                    }

                }

                // The result is cleared on every path that reaches the end. This also discards
                // anything the failed TclDouble.get in the old-style test may have left.
                interp.resetResult();
            }
        },
        OBJECT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Wraps the registered instance itself as a Java object handle, so a script can
                // call VecMat methods on the same data that other subcommands change.
                TclObject tObj = ReflectObject.newInstance(interp,
                        VecMat.class, vecMat);
                interp.setResult(tObj);
            }
        },
        STATUS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The status list is: a type letter (c when the complex flag is set, r otherwise),
                // the logical size, then the lengths of the real and complex backing arrays. For
                // example, a real vector of size 100 whose vec array has 128 slots and no cvec
                // reports "r 100 128 0".
                TclObject list = TclList.newInstance();
                if (vecMat.complex) {
                    TclList.append(interp, list, TclString.newInstance("c"));
                } else {
                    TclList.append(interp, list, TclString.newInstance("r"));
                }
                TclList.append(interp, list, TclInteger.newInstance(vecMat.size));
                // A missing array is reported as length 0 rather than raising an error, so status
                // works on a vector in either representation.
                if (vecMat.vec == null) {
                    TclList.append(interp, list, TclInteger.newInstance(0));
                } else {
                    TclList.append(interp, list,
                            TclInteger.newInstance(vecMat.vec.length));
                }

                if (vecMat.cvec == null) {
                    TclList.append(interp, list, TclInteger.newInstance(0));
                } else {
                    TclList.append(interp, list,
                            TclInteger.newInstance(vecMat.cvec.length));
                }
                interp.setResult(list);
            }
        },
        ADDARRAY {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 10))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName array"
                            + " ?-start start -scale scale -lb lb?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                Object[] oArray;
                // argv[3] must be a Java handle to an Object[]. Any other object fails the cast,
                // and cmdProc turns that into a Tcl error.
                oArray = (Object[]) ReflectObject.get(interp, argv[3]);
                // Option lookup is restarted from word 3 before any option is read, because words
                // 2 and 3 are positional here.
                argOptions.start(3);
                double start = 0.0;
                start = argOptions.get("-start", start);
                // The default end covers one unit per array element from start. Five elements with
                // -start 10 give end 14. -end is accepted and overrides this although the usage
                // text does not list it.
                double end = start + (double) oArray.length - 1.0;
                end = argOptions.get("-end", end);
                double lb = 0.0;
                lb = argOptions.get("-lb", lb);
                double scale = 1.0;
                scale = argOptions.get("-scale", scale);
                // The result is the vector's name field rather than argv[2], so a script can nest
                // this call.
                vecMat.add(oArray, start, end, scale, lb);
                interp.setResult(vecMat.name);
            }
        },
        MIN {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?first ?last??");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // first and last default to the whole vector. Explicit values are passed unchecked
                // to minVal.
                int first = 0;
                int last = vecMat.size - 1;
                if (argv.length > 3)
                    first = TclInteger.get(interp, argv[3]);
                if (argv.length > 4)
                    last = TclInteger.get(interp, argv[4]);

                TclObject list = TclList.newInstance();
                // minVal runs inside the first append and stores the position it found in
                // vecMat.index. Reading index in the next statement depends on that order, and the
                // result is the list {value index}.
                TclList.append(
                    interp,
                    list,
                    TclDouble.newInstance(vecMat.minVal(first, last)));
                TclList.append(interp, list,
                        TclInteger.newInstance(vecMat.index));
                interp.setResult(list);
            }
        },
        MAX {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?first ?last??");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int first = 0;
                int last = vecMat.size - 1;
                // An empty vector is rejected before the option words are parsed, so max never
                // runs on size 0.
                if (vecMat.size == 0)
                    throw new TclException(interp, "Vector is Empty");
                if (argv.length > 3)
                    first = TclInteger.get(interp, argv[3]);
                if (argv.length > 4)
                    last = TclInteger.get(interp, argv[4]);
                TclObject list = TclList.newInstance();
                TclList.append(
                    interp,
                    list,
                    TclDouble.newInstance(vecMat.maxVal(first, last)));
                TclList.append(interp, list,
                        TclInteger.newInstance(vecMat.index));
                interp.setResult(list);
            }
        },
        MOMENTS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?first ?last??");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int first = 0;
                int last = vecMat.size - 1;
                if (argv.length > 3)
                    first = TclInteger.get(interp, argv[3]);
                if (argv.length > 4)
                    last = TclInteger.get(interp, argv[4]);
                TclObject list = TclList.newInstance();
                // The number of moments comes from the returned array. Each one becomes a double
                // in the result list, in array order.
                double moments[] = vecMat.moments(interp, first, last);
                for (double moment : moments) {
                    TclList.append(interp, list,
                            TclDouble.newInstance(moment));
                }
                interp.setResult(list);
            }
        },
        REGSTATS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?first ?last??");

                VecMat vecMat = getVector(interp, argv[2].toString());
                int first = 0;
                int last = vecMat.size - 1;
                if (argv.length > 3)
                    first = TclInteger.get(interp, argv[3]);
                if (argv.length > 4)
                    last = TclInteger.get(interp, argv[4]);
                TclObject list = TclList.newInstance();
                // As with moments, the list length is set by regionStats, and first and last
                // default to the full vector.
                double stats[] = vecMat.regionStats(interp, first, last);
                for (double value : stats) {
                    TclList.append(interp, list,
                            TclDouble.newInstance(value));
                }
                interp.setResult(list);
            }
        },
        REVERSE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.reverse();
            }
        },
        SUM {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // sum returns a Complex for both vector types.
                Complex cValue = vecMat.sum();
                // A real vector gives a single number, the real part. A complex vector gives the
                // two-element list {real imaginary}.
                if (vecMat.complex == false) {
                    interp.setResult(cValue.getReal());
                } else {
                    TclObject list = TclList.newInstance();
                    TclList.append(interp, list,
                            TclDouble.newInstance(cValue.getReal()));
                    TclList.append(interp, list,
                            TclDouble.newInstance(cValue.getImaginary()));
                    interp.setResult(list);
                }
            }
        },
        ONES {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // ones writes in place and the result is left empty.
                vecMat.ones();
            }
        },
        EXPD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 7))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-lb lbValue?"
                            + " ?-firstpoint firstPointValue?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Both -lb and -firstpoint default to 1.0. At most two option pairs fit in the
                // seven words allowed.
                double lb = 1.0;
                double fPoint = 1.0;
                lb = argOptions.get("-lb", lb);
                fPoint = argOptions.get("-firstpoint", fPoint);
                vecMat.expd(lb, fPoint);
            }
        },
        SB {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 13))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-offset offset? ?-end end?"
                            + " ?-power power?"
                            + " ?-size size? ?-c c?");
                VecMat vecMat = getVector(interp, argv[2].toString());

                // The defaults are offset 0.5, end 0.95, power 1.0 and c 1.0. The window length
                // defaults to the whole vector, so -size only needs to be given for a shorter
                // window.
                double offset = 0.5;
                double end = 0.95;
                double power = 1.0;
                double c = 1.0;
                int apodSize = vecMat.size;

                offset = argOptions.get("-offset", offset);
                end = argOptions.get("-end", end);
                power = argOptions.get("-power", power);
                apodSize = argOptions.get("-size", apodSize);
                c = argOptions.get("-c", c);

                // The sb subcommand calls VecMat.sp, with arguments in the order offset, end,
                // power, size, c.
                vecMat.sp(offset, end, power, apodSize, c);
            }
        },
        GF {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-gf gf? ?-gfs gfs?"
                            + " ?-firstpoint firstpoint?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // -gf and -gfs default to 0.0 and -firstpoint to 1.0. The three values go to gf in
                // that order.
                double gf = 0.0;
                double gfs = 0.0;
                double fPoint = 1.0;
                gf = argOptions.get("-gf", gf);
                gfs = argOptions.get("-gfs", gfs);
                fPoint = argOptions.get("-firstpoint", fPoint);

                vecMat.gf(gf, gfs, fPoint);
            }
        },
        GM {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-g1 g1? ?-g2 g2? ?-g3 g3?"
                            + " ?-firstpoint firstpoint?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // g1, g2 and g3 default to 0.0 and the first-point factor to 1.0. All four are
                // passed to gm.
                double g1 = 0.0;
                double g2 = 0.0;
                double g3 = 0.0;
                double fPoint = 1.0;
                g1 = argOptions.get("-g1", g1);
                g2 = argOptions.get("-g2", g2);
                g3 = argOptions.get("-g3", g3);
                fPoint = argOptions.get("-firstpoint", fPoint);

                vecMat.gm(g1, g2, g3, fPoint);
            }
        },
        GMB {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-gb gb? ?-lb lb?"
                            + " ?-firstpoint firstpoint?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // -gb and -lb default to 0.0 and -firstpoint to 1.0. They are passed to gmb in
                // that order.
                double gb = 0.0;
                double lb = 0.0;
                double fPoint = 1.0;
                gb = argOptions.get("-gb", gb);
                lb = argOptions.get("-lb", lb);
                fPoint = argOptions.get("-firstpoint", fPoint);

                vecMat.gmb(gb, lb, fPoint);
            }
        },
        TRAP {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 7))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-pt1 pt1? ?-pt2 pt2?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults span the whole vector, from index 0 to size - 1.
                int pt1 = 0;
                int pt2 = vecMat.size - 1;

                pt1 = argOptions.get("-pt1", pt1);
                pt2 = argOptions.get("-pt2", pt2);
                // The clamps keep both points inside the vector with pt1 <= pt2. For size 100,
                // "-pt1 80 -pt2 150" becomes 80 and 99, and "-pt1 120" becomes 99 and 99. For an
                // empty vector pt2 ends at -1 and pt1 follows it to -1.
                if (pt1 < 0) pt1 = 0;
                if (pt2 < 0) pt2 = 0;
                if (pt2 > (vecMat.size - 1)) pt2 = (vecMat.size - 1);
                if (pt1 > pt2) pt1 = pt2;

                vecMat.trap(pt1, pt2);
            }
        },
        TRI {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-pt1 pt1? ?-lheight lheight?"
                            + " ?-rheight rheight?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are pt1 0, left height 1.0 and right height 0.0. pt1 is not clamped
                // here, unlike trap.
                int pt1 = 0;
                double lHeight = 1.0;
                double rHeight = 0.0;

                pt1 = argOptions.get("-pt1", pt1);
                lHeight = argOptions.get("-lheight", lHeight);
                rHeight = argOptions.get("-rheight", rHeight);

                vecMat.tri(pt1, lHeight, rHeight);
            }
        },
        TDPOLY {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-order order -start start"
                            + " -winsize winsize?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are order 4, window 32 points and start 0. The values are passed to
                // tdpoly in the order order, winsize, start.
                int order = 4;
                int winsize = 32;
                int start = 0;

                order = argOptions.get("-order", order);
                start = argOptions.get("-start", start);
                winsize = argOptions.get("-winsize", winsize);

                vecMat.tdpoly(interp, order, winsize, start);
            }
        },
        APSL {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 7)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName center start width asym");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // All four parameters are positional and required. asym is read as a Tcl boolean,
                // so 1, true or yes all select it.
                int iCenter = TclInteger.get(interp, argv[3]);
                int start = TclInteger.get(interp, argv[4]);
                int width = TclInteger.get(interp, argv[5]);
                boolean asym = TclBoolean.get(interp, argv[6]);

                // The Tcl result is whatever apsl returns.
                interp.setResult(vecMat.apsl(interp, iCenter, start, width,
                        asym));
            }
        },
        DC {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-fraction fracValue?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The fraction of points used defaults to 0.05 when -fraction is absent.
                double frac = 0.05;

                frac = argOptions.get("-fraction", frac);

                vecMat.dc(interp, frac);
            }
        },
        BCPOLY {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 11))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-order order? ?-ratio ratio?"
                            + " ?-winsize winsize?  ?-ipts pts?"
                            + " ?-ippm ppms? ?-pts pts? ?-ppms ppms");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are order 2, window 16 and ratio 10.0.
                int order = 2;
                int winSize = 16;
                double ratio = 10.0;

                winSize = argOptions.get("-winsize", winSize);
                order = argOptions.get("-order", order);
                ratio = argOptions.get("-ratio", ratio);

                // getBasePoints fills nonBaseRegions with start/end point pairs taken from -pts,
                // -ipts, -ppms or -ippms. It returns true for the two "i" forms, and bcpoly
                // receives both.
                ArrayList<Integer> nonBaseRegions = new ArrayList<Integer>();
                boolean inverted = getBasePoints(interp, argOptions, vecMat,
                        nonBaseRegions);

                vecMat.bcpoly(interp, order, winSize, ratio, nonBaseRegions,
                        inverted);
            }
        },
        BCSINE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 11))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-order order? ?-ratio ratio?"
                            + " ?-winsize winsize? ?-ipts pts?"
                            + " ?-ippm ppms? ?-pts pts? ?-ppms ppms?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The same option handling as bcpoly, except that the default order is 3 and the
                // fit is bcSine.
                int order = 3;
                int winSize = 16;
                double ratio = 10.0;

                winSize = argOptions.get("-winsize", winSize);
                order = argOptions.get("-order", order);
                ratio = argOptions.get("-ratio", ratio);

                ArrayList<Integer> nonBaseRegions = new ArrayList<Integer>();
                boolean inverted = getBasePoints(interp, argOptions, vecMat,
                        nonBaseRegions);

                vecMat.bcSine(interp, order, winSize, ratio, nonBaseRegions,
                        inverted);
            }
        },
        BCSMOOTH {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 5) || (argv.length > 6))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName smoothSize winSize ?ratio?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // smoothSize and winSize are required positional integers, and ratio is optional
                // with a default of 10.0.
                int smoothSize = TclInteger.get(interp, argv[3]);
                int winSize = TclInteger.get(interp, argv[4]);
                double ratio = 10.0;
                if (argv.length == 6) {
                    ratio = TclDouble.get(interp, argv[5]);
                }

                vecMat.bcsmooth(interp, smoothSize, winSize, ratio);

            }
        },
        BCMED {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName frac");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The one required value is passed to bcmed as the fraction.
                double frac = TclDouble.get(interp, argv[3]);
                vecMat.bcmed(interp, frac);
            }
        },
        SDEV {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?winSize ?nWindows??");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // When omitted, winSize is 0 and nWindows is 1. How sdev treats a zero window is
                // decided in VecMat.
                int winSize, nWindows;
                winSize = nWindows = 0;
                nWindows = 1;
                if (argv.length > 3) {
                    winSize = TclInteger.get(interp, argv[3]);
                }
                if (argv.length == 5) {
                    nWindows = TclInteger.get(interp, argv[4]);
                }
                double sdev = vecMat.sdev(interp, winSize, nWindows);
                interp.setResult(sdev);
            }
        },
        IDBASE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 6))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName winSize ?ratio ?returnPts??");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The window is required. ratio defaults to 8, and the optional boolean regionMode
                // defaults to true.
                int winSize = TclInteger.get(interp, argv[3]);
                double ratio = 8;
                if (argv.length > 4) {
                    ratio = TclDouble.get(interp, argv[4]);
                }
                boolean regionMode = true;
                if (argv.length > 5) {
                    regionMode = TclBoolean.get(interp, argv[5]);
                }
                // Each row of the returned matrix contributes its first two columns, so the result
                // is a flat list {a0 b0 a1 b1 ...} with two numbers per row.
                DoubleMatrix2D bcs = vecMat.idBaseline(interp, winSize, ratio,
                        regionMode);

                TclObject list = TclList.newInstance();
                for (int i = 0; i < bcs.rows(); i++) {
                    TclList.append(interp, list,
                            TclDouble.newInstance(bcs.get(i, 0)));
                    TclList.append(interp, list,
                            TclDouble.newInstance(bcs.get(i, 1)));
                }
                interp.setResult(list);
            }
        },
        IDINTEGRALS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                       "vectorName winSize ?ratio? " 
                            + "?regionWidth? ?joinWidth? ?extend? " 
                            +  "?minThreshold?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int winSize = TclInteger.get(interp, argv[3]);
                double ratio = 8;
                if (argv.length > 4) {
                    ratio = TclDouble.get(interp, argv[4]);
                }
                // The defaults are ratio 8, regionWidth 2, extend 1 and minThreshold -1.0. Each
                // later positional argument can only be given if all earlier ones are.
                int regionWidth = 2;
                if (argv.length > 5) {
                    regionWidth = TclInteger.get(interp, argv[5]);
                }
                // joinWidth follows the actual regionWidth, so giving regionWidth 3 alone also
                // makes joinWidth 3.
                int joinWidth = regionWidth;
                if (argv.length > 6) {
                    joinWidth = TclInteger.get(interp, argv[6]);
                }
                int extend = 1;
                if (argv.length > 7) {
                    extend = TclInteger.get(interp, argv[7]);
                }
                double minThreshold = -1.0;
                if (argv.length > 8) {
                    minThreshold = TclDouble.get(interp, argv[8]);
                }
                DoubleMatrix2D bcs = vecMat.idIntegrals(interp, winSize, ratio,
                        regionWidth, joinWidth, extend, minThreshold);
                TclObject list = TclList.newInstance();
                for (int i = 0; i < bcs.rows(); i++) {
                    // Rows whose third column is 0 are left out of the result. Only rows with a
                    // non-zero flag contribute their two values.
                    if (bcs.get(i, 2) != 0) {
                        TclList.append(interp, list,
                                TclDouble.newInstance(bcs.get(i, 0)));
                        TclList.append(interp, list,
                                TclDouble.newInstance(bcs.get(i, 1)));
                    }
                }
                interp.setResult(list);
            }
        },
        AUTOPHASE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 15))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?options?");

                // The name is kept separately because multi-vector autophase keys its saved state
                // by the vector name, not by the object.
                String vecName = argv[2].toString();
                VecMat vecMat = getVector(interp, vecName);
                if (vecMat.complex == false)
                    throw new TclException(interp,
                        "vecmat autophase: vector not complex");

                String mode = "flat";
                double ratio = 10.0;
                mode = argOptions.get("-mode", mode);
                // Any mode beginning with "flat" takes this branch. Exactly "flat" gives a
                // zero-order fit, and any other flat-prefixed mode, such as flat01, fits both
                // angles.
                if (mode.startsWith("flat")) {
                    int winSize = 16;
                    double p1PenaltyWeight = 1.0;
                    String multiVec = "single";
                    multiVec = argOptions.get("-multiVec", multiVec);
                    // single analyses only this vector. -winsize and -ratio are read only on this
                    // path and on the init and add paths.
                    if (multiVec.equals("single")) {
                        winSize = argOptions.get("-winsize", winSize);
                        ratio = argOptions.get("-ratio", ratio);
                        TestBasePoints tbPoints = 
                            new TestBasePoints(interp, vecMat, winSize, ratio);
                        // The phase is not applied here. The result is ph0 alone, or with -dump
                        // the output of dumpEnds instead of the angle.
                        if (mode.equals("flat")) {
                            double[] phaseResult = tbPoints.autoPhaseZero();
                            boolean dump = argOptions.get("-dump");
                            if (dump) {
                                interp.setResult(tbPoints.dumpEnds());
                            } else {
                                interp.setResult(phaseResult[0]);
                            }
                        } else {
                            // The two-angle fit weights its first-order term by -p1penalty
                            // (default 1.0), and the result is the string "ph0 ph1".
                            p1PenaltyWeight = argOptions.get("-p1penalty",
                                    p1PenaltyWeight);
                            tbPoints.setP1PenaltyWeight(p1PenaltyWeight);
                            double[] phaseResult = tbPoints.autoPhase();
                            interp.setResult(phaseResult[0] + " "
                                + phaseResult[1]);
                        }
                    } else if (multiVec.equals("init")) {
                        p1PenaltyWeight = argOptions.get("-p1penalty",
                                p1PenaltyWeight);
                        winSize = argOptions.get("-winsize", winSize);
                        TestBasePoints tbPoints = 
                            new TestBasePoints(interp, winSize, vecName);
                        tbPoints.setP1PenaltyWeight(p1PenaltyWeight);
                    } else if (multiVec.equals("add")) {
                        // add looks up the state under the same name, so init must come first or
                        // the call fails with "AutoPhase not initialized". Without -useall the
                        // vector is added in max mode, and the result is the running region count.
                        boolean maxMode = (!argOptions.get("-useall"));
                        ratio = argOptions.get("-ratio", ratio);
                        TestBasePoints tbPoints = TestBasePoints.get(vecName);
                        if (tbPoints == null) {
                            throw new TclException(interp,
                                "AutoPhase not initialized");
                        }
                        tbPoints.addVector(interp, vecMat, maxMode, ratio);
                        interp.setResult(tbPoints.getRegionCount());

                    } else if (multiVec.equals("dump")) {
                        // dump reports dumpEnds for the saved state, which must already exist.
                        boolean maxMode = (!argOptions.get("-useall"));
                        TestBasePoints tbPoints = TestBasePoints.get(vecName);
                        if (tbPoints == null) {
                            throw new TclException(interp,
                                "AutoPhase not initialized");
                        }
                        interp.setResult(tbPoints.dumpEnds());
                    } else if (multiVec.equals("calculate")) {
                        TestBasePoints tbPoints = TestBasePoints.get(vecName);
                        if (tbPoints == null) {
                            throw new TclException(interp,
                                "AutoPhase not initialized");
                        }
                        // calculate needs at least one region collected by add, or it fails with
                        // "No AutoPhase regions".
                        if (tbPoints.getRegionCount() == 0) {
                            throw new TclException(interp,
                                "No AutoPhase regions");
                        }
                        // This is the same choice between one and two angles as single mode, but
                        // the fit uses all regions gathered so far.
                        if (mode.equals("flat")) {
                            double[] phaseResult = tbPoints.autoPhaseZero();
                            interp.setResult(phaseResult[0]);
                        } else {
                            double[] phaseResult = tbPoints.autoPhase();
                            interp.setResult(phaseResult[0] + " "
                                + phaseResult[1]);
                        }

                        // The saved state is removed after a successful calculation, so the next
                        // multi-vector round must begin again with init.
                        TestBasePoints.remove(vecName);

                    }
                } else if (mode.equals("max")) {

                    // max mode returns the angle from autoPhaseByMax over -first..-last without
                    // applying it. The defaults mean the whole vector, with clipping left to
                    // VecMat.
                    int first = 0;
                    int last = Integer.MAX_VALUE;
                    first = argOptions.get("-first", first);
                    last = argOptions.get("-last", last);
                    interp.setResult(vecMat.autoPhaseByMax(first, last));
                } else {
                    // Modes other than flat-prefixed ones and max are rejected.
                    throw new TclException(interp,
                        "vecmat autophase: invalid mode");
                }
            }
        },
        ESMOOTH {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 10))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-order order?"
                            + " ?-lambda lambda? ?-winsize winsize?"
                            + " ?-baseline?");

                VecMat vecMat = getVector(interp, argv[2].toString());

                // The defaults are window 256, lambda 5000.0 and order 2. -baseline is a flag and
                // is passed to esmooth as a boolean.
                int winSize = argOptions.get("-winsize", 256);
                double lambda = argOptions.get("-lambda", 5000.0);
                int order = argOptions.get("-order", 2);
                boolean baseline = argOptions.get("-baseline");
                vecMat.esmooth(interp, winSize, lambda, order, baseline);
            }
        },
        GENBASE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 6)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName order winSize bcVecName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int order = TclInteger.get(interp, argv[3]);
                int winSize = TclInteger.get(interp, argv[4]);

                // The baseline-correction vector must already exist. The ratio passed to genbase
                // is fixed at 4.0 and cannot be set from Tcl.
                VecMat bcVec = VecMat.get(argv[5].toString());
                if (bcVec == null) {
                    throw new TclException(interp, "Vector "
                        + argv[5].toString() + " doesn't exist");
                }
                vecMat.genbase(interp, order, winSize, 4.0, bcVec);
            }

        },
        TRIM {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 8))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName"
                            + " ?-left|-right|-middle? ?-pt1 pt1?"
                            + " ?-newsize newSize? ?-fraction fraction?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int pt1 = 0;
                int newSize = vecMat.size;
                // Each of the three flags picks a half-length window: -left keeps the first half,
                // -right starts at size/2, and -middle starts at size/4. Giving more than one is
                // an error.
                boolean left = argOptions.get("-left");
                boolean right = argOptions.get("-right");
                boolean middle = argOptions.get("-middle");
                if (left) {
                    if (right || middle) {
                        throw new TclException(interp, "Can't specify"
                            + " more than one of \"left\","
                            + " \"right\", or \"middle\"");
                    } else {
                        pt1 = 0;
                        newSize = vecMat.size / 2;
                    }
                }
                if (right) {
                    if (left || middle) {
                        throw new TclException(interp, "Can't specify"
                            + " more than one of \"left\","
                            + " \"right\", or \"middle\"");
                    } else {
                        pt1 = vecMat.size / 2;
                        newSize = vecMat.size / 2;
                    }
                }
                if (middle) {
                    if (left || right) {
                        throw new TclException(interp, "Can't specify"
                            + " more than one of \"left\","
                            + " \"right\", or \"middle\"");
                    } else {
                        pt1 = vecMat.size / 4;
                        newSize = vecMat.size / 2;
                    }
                }

                // Explicit -pt1 and -newsize override the values set by the flags. For example,
                // -right with -newsize 100 keeps 100 points starting at the midpoint.
                pt1 = argOptions.get("-pt1", pt1);
                newSize = argOptions.get("-newsize", newSize);
                // newSize is cut so the window ends at the last point. For size 1000, "-pt1 900
                // -newsize 200" keeps 100 points.
                if ((pt1 + newSize) > vecMat.size) {
                    newSize = (vecMat.size - pt1);
                }
                double fraction = 0.0;
                fraction = argOptions.get("-fraction", fraction);
                // A non-zero -fraction replaces both values and trims the same count from each
                // end. For size 1000 and fraction 0.1, pt1 is 100 and newSize is 800. The
                // window-end check above does not run again afterwards.
                if (fraction != 0.0) {
                    pt1 = (int) Math.round((double) vecMat.size * fraction);
                    newSize = vecMat.size - pt1 - pt1;
                }
                vecMat.trim(interp, pt1, newSize);

            }
        },
        SET {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                // Five words set a real value, and six words also give an imaginary part.
                if ((argv.length != 5) && (argv.length != 6))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName index rValue ?iValue?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int ival = TclInteger.get(interp, argv[3]);
                // The index is checked against the logical size before the value is parsed, so an
                // out-of-range index is reported even when the value is also malformed.
                if ((ival < 0) || (ival >= vecMat.size))
                    throw new TclException(interp,
                        "vecmat set: invalid index");
                double value = TclDouble.get(interp, argv[4]);
                // A complex vector given only a real value gets 0.0 as its imaginary part, through
                // the three-argument setVal.
                if (argv.length == 5) {
                    if (vecMat.complex)
                        vecMat.setVal(ival, value, 0.0);
                    else vecMat.setVal(ival, value);
                } else {
                    double iValue = TclDouble.get(interp, argv[5]);
                    // An imaginary value for a real vector is an error, not silently dropped.
                    if (vecMat.complex == false)
                        throw new TclException(interp,
                            "vecmat set: vector not complex");
                    vecMat.setVal(ival, value, iValue);
                }
            }
        },
        GET {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName index");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int ival = TclInteger.get(interp, argv[3]);
                // Only indices 0 to size - 1 are accepted.
                if ((ival < 0) || (ival >= vecMat.size))
                    throw new TclException(interp,
                        "vecmat get: invalid index");
                if (vecMat.complex == false) {
                    interp.setResult(vecMat.getVal(ival));
                } else {
                    // For a complex vector the result is the string of getVal(ival, false) and
                    // getVal(ival, true) joined by a space, matching the two values SET accepts.
                    interp.setResult(vecMat.getVal(ival, false) + " "
                        + vecMat.getVal(ival, true));
                }
            }
        },
        ZV_MLT {
            @Override void eval(Interp interp, TclObject argv[],
                    VecMatCmd soptCmd, ArgOptions argOptions)
                    throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                            "vectorName vectorName2");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMat2 = getVector(interp, argv[3].toString());
                // Both vectors must exist, and the first is changed in place using the second.
                vecMat.zv_mlt(vecMat2);
            }
        },
        CONVERT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 6))
                    throw new TclNumArgsException(interp, 2, argv,
                        "?-swap|-nowswap? ?-short|-float|-int?"
                            + " vectorName tclVar");
                boolean swap = false;
                int mode = 0;

                // Only the words between the subcommand and the last two are flags, and a later
                // flag overrides an earlier one. A word matches when it is a prefix of a flag
                // name. Mode 0 is int (the default), 1 float, 2 short and 3 double.
                for (int i = 2; i < (argv.length - 2); i++) {
                    // The tests run in this order, so "-s" matches -swap before -short is tried,
                    // and -short needs at least "-sh". A word that is a prefix of none of them
                    // raises "invalid option".
                    if ("-swap".startsWith(argv[i].toString())) {
                        swap = true;
                    } else if ("-noswap".startsWith(argv[i].toString())) {
                        swap = false;
                    } else if ("-short".startsWith(argv[i].toString())) {
                        mode = 2;
                    } else if ("-float".startsWith(argv[i].toString())) {
                        mode = 1;
                    } else if ("-double".startsWith(argv[i].toString())) {
                        mode = 3;
                    } else if ("-int".startsWith(argv[i].toString())) {
                        mode = 0;
                    } else {
                        throw new TclException(interp,
                                "invalid option \"" + argv[i].toString() + "\"");
                    }
                }
                // The last two words are always the vector name and the Tcl variable.
                VecMat vecMat =
                    getVector(interp, argv[(argv.length - 2)].toString());
                // Every converter takes the variable's TclObject and the swap flag, and the mode
                // only selects the element width and type.
                if (mode == 0) {
                    vecMat.convert(interp, argv[argv.length - 1], swap);
                } else if (mode == 1) {
                    vecMat.convertFloat(interp, argv[argv.length - 1], swap);
                } else if (mode == 2) {
                    vecMat.convertShort(interp, argv[argv.length - 1], swap);
                } else if (mode == 3) {
                    vecMat.convertDouble(interp, argv[argv.length - 1], swap);
                }
            }
        },
        FCONVERT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName var");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Same as "convert -float" without byte swapping, with the vector name and
                // variable given positionally.
                vecMat.convertFloat(interp, argv[3], false);
            }
        },
        FROMASDF {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 20))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-xfirst xfirst? ?-xlast xlast?"
                            + " ?-xfactor xfactor?"
                            + " ?-yfactor yfactor? ?-npoints npoints?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // argv[3] is read as the string of real values whether or not it looks like an
                // option.
                String rValues = argv[3].toString();
                double xFirst = 0.0;
                double xLast = 1.0;
                double xFactor = 1.0;
                double yFactor = 1.0;
                xFirst = argOptions.get("-xfirst", xFirst);
                xLast = argOptions.get("-xlast", xLast);
                xFactor = argOptions.get("-xfactor", xFactor);
                yFactor = argOptions.get("-yfactor", yFactor);
                // -rfactor is read after -yfactor, so when both are given -rfactor sets the real
                // scale.
                yFactor = argOptions.get("-rfactor", yFactor);
                double iFactor = argOptions.get("-ifactor", 1.0);
                String iValues = argOptions.get("-ivalues", "");
                int nPoints = 1;
                nPoints = argOptions.get("-npoints", nPoints);
                // A non-empty -ivalues selects the overload that also takes imaginary values and
                // -ifactor. Otherwise only the real values are parsed. nPoints defaults to 1.
                if (iValues.length() == 0) {
                    vecMat.fromASDF(interp, rValues, xFirst, xLast, xFactor,
                            yFactor, nPoints);
                } else {
                    vecMat.fromASDF(interp, rValues, iValues, xFirst, xLast,
                            xFactor, yFactor, iFactor, nPoints);
                }
            }
        },
        GETBYTES {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The byte array from getBytes is handed to Tcl as a Java handle of type byte[],
                // not as a Tcl byte string.
                byte[] buffer = vecMat.getBytes();
                TclObject byteObject = ReflectObject.newInstance(interp,
                        buffer.getClass(), buffer);
                interp.setResult(byteObject);
            }
        },
        SVD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "matrixName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The usage names a matrix, but it is looked up through the same vector registry.
                vecMat.svd(interp);
            }
        },
        WSVD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 20))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-first first? ?-last last?"
                            + " ?-winSize winSize?"
                            + " ?-threshold threshold? ?-minWidth minWidth?"
                            + " ?-filter widthMultiplier? ?-maxeval maxEval?"
                            + " ?-stopRadius stopRadius?" 
                            + " ?-pts pts? ?-ppms ppms?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // first and last default to the whole vector. The window defaults to 512 points,
                // threshold to 0.1, minimum width to 1.0 and filter to 0.0. -constrain is a flag.
                int first = 0;
                first = argOptions.get("-first", first);
                int last = vecMat.size - 1;
                last = argOptions.get("-last", last);
                int winSize = 512;
                winSize = argOptions.get("-winSize", winSize);
                double threshold = 0.1;
              threshold = argOptions.get("-threshold", threshold);
                double minWidth = 1.0;
               minWidth = argOptions.get("-minWidth", minWidth);
                double filter = 0.0;
                filter = argOptions.get("-filter", filter);
                boolean constrainWidth = argOptions.get("-constrain");
                ArrayList<Integer> nonBaseRegions = new ArrayList<Integer>();
                // Only the region list filled by getBasePoints is used here, and the inversion
                // flag it returns is not passed on.
                getBasePoints(interp, argOptions, vecMat, nonBaseRegions);
                // With no regions given, a single region from first to last is used, so wsvd
                // always receives at least one pair.
                if (nonBaseRegions.isEmpty()) {
                    nonBaseRegions.add(first);
                    nonBaseRegions.add(last);
                }
               int optStepMultiplier = 30;
               optStepMultiplier = argOptions.get("-maxeval",
                    optStepMultiplier);
               double stopRadius = 0.001;
               stopRadius = argOptions.get("-stopRadius", stopRadius);
                ArrayList<Signal> signals = vecMat.wsvd(interp, winSize,
                        threshold, minWidth, nonBaseRegions, filter,
                        constrainWidth, optStepMultiplier, stopRadius);
                // Each fitted signal adds four numbers in a fixed order: amplitude, phase,
                // frequency, decay. The result length is four times the signal count.
                TclObject result = TclList.newInstance();
                for (Signal signal : signals) {
                    TclList.append(interp, result,
                            TclDouble.newInstance(signal.amplitude));
                    TclList.append(interp, result,
                            TclDouble.newInstance(signal.phase));
                    TclList.append(interp, result,
                            TclDouble.newInstance(signal.frequency));
                    TclList.append(interp, result,
                            TclDouble.newInstance(signal.decay));
                }
                interp.setResult(result);

            }
        },
        SETROW {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 5)
                    throw new TclNumArgsException(interp, 2, argv,
                        "matrixName vectorName row");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The row vector must exist. Bounds checks on row are left to setRow.
                VecMat rowVec = VecMat.get(argv[3].toString());
                if (rowVec == null) {
                    throw new TclException(interp, "Vector "
                        + argv[3].toString() + " doesn't exist");
                }
                int row = TclInteger.get(interp, argv[4]);
                vecMat.setRow(interp, rowVec, row);
            }
        },
        SETCOLUMN {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 5)
                    throw new TclNumArgsException(interp, 2, argv,
                        "matrixName vectorName column");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Mirrors setrow for a column. The column vector must exist before the index is
                // parsed.
                VecMat columnVec = VecMat.get(argv[3].toString());
                if (columnVec == null) {
                    throw new TclException(interp, "Vector "
                        + argv[3].toString() + " doesn't exist");
                }
                int column = TclInteger.get(interp, argv[4]);
                vecMat.setColumn(interp, columnVec, column);
            }
        },
        DALIST {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                TclObject tObj;
                // The vector's Colt list is pointed at its current backing array, and its size is
                // set to the logical size, so the list covers exactly size elements whatever the
                // array's length. The list object returned is the vector's own cAL or dAL field.
                if (vecMat.complex == true) {
                    vecMat.cAL.elements(vecMat.cvec);
                    vecMat.cAL.setSize(vecMat.size);
                    tObj = ReflectObject.newInstance(interp,
                            ObjectArrayList.class, vecMat.cAL);
                } else {
                    vecMat.dAL.elements(vecMat.vec);
                    vecMat.dAL.setSize(vecMat.size);
                    tObj = ReflectObject.newInstance(interp,
                            DoubleArrayList.class, vecMat.dAL);
                }
                interp.setResult(tObj);
            }
        },
        LIST2VEC {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName list");
                VecMat vecMat = getVector(interp, argv[2].toString());
                TclObject[] Argv = TclList.getElements(interp, argv[3]);
                // The vector is resized to the number of values (pairs for a complex vector).
                vecMat.resize(vecMat.complex ? Argv.length / 2 : Argv.length);
                // Elements are read in pairs, with element i as the real part and element i + 1 as
                // the imaginary part of point i / 2.
                if (vecMat.complex) {
                    for (int i = 0; i < Argv.length; i += 2) {
                        vecMat.cvec[i / 2] =
                            new Complex(TclDouble.get(interp, Argv[i]),
                                TclDouble.get(interp, Argv[i + 1]));
                    }
                } else {
                    for (int i = 0; i < Argv.length; i++) {
                        vecMat.vec[i] = TclDouble.get(interp, Argv[i]);
                    }
                }
            }
        },
        DM1D {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 3) && (argv.length != 4))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?dm1dObject?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Only real vectors can be exchanged with a Colt DoubleMatrix1D.
                if (vecMat.complex)
                    throw new TclException(interp, "Vector must be real");
                // Without a fourth word the vector's first size values are copied into a new dense
                // DoubleMatrix1D, which is returned as a Java handle.
                if (argv.length == 3) {
                    DoubleMatrix1D dm1D =
                        DoubleFactory1D.dense.make(vecMat.size);
                    for (int i = 0; i < vecMat.size; i++) {
                        dm1D.set(i, vecMat.vec[i]);
                    }
                    TclObject tObj = ReflectObject.newInstance(interp,
                            DoubleMatrix1D.class, dm1D);
                    interp.setResult(tObj);
                } else {
                    // With a handle given, the vector is resized to the matrix's length and then
                    // filled element by element. Resizing first makes the loop bound match the
                    // matrix.
                    DoubleMatrix1D dm1D = (DoubleMatrix1D)
                        ReflectObject.get(interp, argv[3]);
                    vecMat.resize(dm1D.size());
                    for (int i = 0; i < vecMat.size; i++) {
                        vecMat.vec[i] = dm1D.get(i);
                    }
                }
            }
        },
        DECONV {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 5)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameR vectorNameE");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatR = getVector(interp, argv[3].toString());
                VecMat vecMatE = getVector(interp, argv[4].toString());
                // All three vectors must exist. Their roles follow the argument order of deconv.
                vecMat.deconv(interp, vecMatR, vecMatE);
            }
        },
        DIVIDE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameDenom");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatR = getVector(interp, argv[3].toString());
                // The first vector is divided in place by the second, and both must exist.
                vecMat.divide(interp, vecMatR);
            }
        },
        DCFID {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                // Three to five words are accepted, and -fraction defaults to 0.0625.
                if ((argv.length >= 3) && (argv.length <= 5)) {
                    VecMat vecMat = getVector(interp, argv[2].toString());
                    double dcFrac = 0.0625;
                    dcFrac = argOptions.get("-fraction", dcFrac);
                    vecMat.dcfid(interp, dcFrac);
                } else {
                    throw new TclNumArgsException(interp, 2, argv, 
                        ""+ "vectorName ?-fraction fraction?");
                }
            }
        },
        SPLIT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 5)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameR vectorNameI");
                VecMat vecMatC = getVector(interp, argv[2].toString());

                // Missing real or imaginary destinations are created with the complex vector's
                // size, so split can be the first use of those names.
                VecMat vecMatR = VecMat.get(argv[3].toString());
                if (vecMatR == null) {
                    vecMatR = new VecMat(vecMatC.size, argv[3].toString());
                }
                VecMat vecMatI = VecMat.get(argv[4].toString());
                if (vecMatI == null) {
                    vecMatI = new VecMat(vecMatC.size, argv[4].toString());
                }
                vecMatC.split(vecMatR, vecMatI);
            }
        },
        COMB {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 5)
                    throw new TclNumArgsException(interp, 2, argv,
                        "{coef1...} {inVec1..} {outVec1...}");
                // The three lists are passed unparsed to the static comb, which resolves the
                // coefficients and vector names itself.
                VecMat.comb(interp, argv[2], argv[3], argv[4]);
            }
        },
        EXCHANGE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.exchange(interp);
            }
        },
        MERGE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.merge(interp);
            }
        },
        GENSPEC2 {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName parList");
                VecMat vecMat = getVector(interp, argv[2].toString());
                TclObject pars[] = TclList.getElements(interp, argv[3]);
                // Parameters come as flat triples of amplitude, frequency and linewidth. A list
                // length not divisible by 3 is rejected before any signal is built.
                if ((pars.length % 3) != 0) {
                    throw new TclException(interp, "Parameters must be"
                        + " multiple of 3 in length " + "(amp freq width ...");
                }
                ArrayList<Signal> signals = new ArrayList<Signal>();
                double a, f, lw;
                Signal signal;
                for (int i = 0; i < pars.length; i += 3) {
                    a = TclDouble.get(interp, pars[i]);
                    f = TclDouble.get(interp, pars[i + 1]);
                    lw = TclDouble.get(interp, pars[i + 2]);
                    // Linewidth and frequency are given in reference units and converted to point
                    // units with the vector's own scaling before the Signal is made.
                    lw = vecMat.lwToPtD(lw);
                    f = vecMat.refToPtD(f);
                    // Every generated signal starts with phase 0.0, and the list is written into
                    // the vector by fillVec.
                    signal = new Signal(a, 0.0, f, lw);
                    signals.add(signal);
                }
                vecMat.fillVec(signals);
            }
        },
        GENSPEC {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName parVecName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat parVec = VecMat.get(argv[3].toString());
                if (parVec == null) {
                    throw new TclException(interp, "Vector "
                        + argv[3].toString() + " doesn't exist");
                }
                // The parameters come from another registered vector instead of a Tcl list.
                vecMat.genSpec(parVec);
            }
        },
        POLY {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 6)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorNameX vectorNameY order vectorNamePars");
                // All three vectors are checked for existence before order is parsed, so a bad
                // name is reported ahead of a bad order value.
                VecMat xVector = VecMat.get(argv[2].toString());
                if (xVector == null) {
                    throw new TclException(interp, "Vector "
                        + argv[2].toString() + " doesn't exist");
                }
                VecMat yVector = VecMat.get(argv[3].toString());
                if (yVector == null) {
                    throw new TclException(interp, "Vector "
                        + argv[3].toString() + " doesn't exist");
                }
                VecMat parVector = VecMat.get(argv[5].toString());
                if (parVector == null) {
                    throw new TclException(interp, "Vector "
                        + argv[5].toString() + " doesn't exist");
                }
                int order = TclInteger.get(interp, argv[4]);
                interp.setResult(
                    VecMat.polyFit(interp, xVector, yVector, order, parVector));
            }
        },
        BYTES {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "byteBuffer");
                byte[] buffer;
                // copyOf up to getLength yields an array of exactly the byte object's length,
                // whatever the size of the array getBytes returns.
                buffer = Arrays.copyOf(
                    TclByteArray.getBytes(interp, argv[2]),
                    TclByteArray.getLength(interp, argv[2]));
                TclObject byteObject = ReflectObject.newInstance(interp,
                        buffer.getClass(), buffer);
                interp.setResult(byteObject);
            }
        },
        COMPRESS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                vecMat.compress();
                throw new TclException(interp,
                    "Not supported till adjacent differences reworked");
            }
        },
        DECOMPRESS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 6)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName min max first");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // min and max are stored as the raw long bits of the given doubles, and firstVal
                // as a plain double, before decompress uses them. The result is the vector name.
                vecMat.min = Double.doubleToLongBits(TclDouble.get(interp, argv[3]));
                vecMat.max = Double.doubleToLongBits(TclDouble.get(interp, argv[4]));
                vecMat.firstVal = TclDouble.get(interp, argv[5]);
                vecMat.decompress();
                interp.setResult(argv[2]);
            }
        },
        SORT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions)
                         throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "doubleArrayList");
                DoubleArrayList daList;
                // The argument must be a Java handle to a Colt DoubleArrayList, not a vector name.
                daList = (DoubleArrayList) ReflectObject.get(interp,
                        argv[2]);
                VecMat.sort(daList);
                // VecMat.sort leaves the permutation in the static swapIndex, so it must be read
                // right after the sort and before any other call could refill it.
                IntArrayList iaList = new IntArrayList(VecMat.swapIndex);
                TclObject tObj = ReflectObject.newInstance(interp,
                        IntArrayList.class, iaList);
                interp.setResult(tObj);
            }
        },
        SWAP {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                            "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Bytes are swapped in place, and the vector name is returned for chaining.
                vecMat.swapBytes();
                interp.setResult(argv[2].toString());
            }
        },
        BASE64TOFLOAT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName bytes");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    // The encoded text is decoded into the named vector, and the name is returned.
                    vecMat.base64ToFloat(interp, argv[3].toString());
                } 
                interp.setResult(argv[2].toString());
            }
        },
        BASE64TODOUBLE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName bytes");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    vecMat.base64ToDouble(interp, argv[3].toString());
                } 
                interp.setResult(argv[2].toString());
            }
        },
        INTEGRATE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 3) && (argv.length != 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?firstIndex lastIndex?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int first = 0;
                // The default range is the whole vector. Five words give an explicit first and
                // last index, and four words are rejected by the count check.
                int last = vecMat.size - 1;
                if (argv.length == 5) {
                    first = TclInteger.get(interp, argv[3]);
                    last = TclInteger.get(interp, argv[4]);
                }
                vecMat.integrate(first, last);
                interp.resetResult();
            }
        },
        RANGE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 6) || (argv.length > 7))
                    throw new TclNumArgsException(interp, 2, argv, 
                        "vectorName first last min|max|rValue ?iValue?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int first = TclInteger.get(interp, argv[3]);
                int last = TclInteger.get(interp, argv[4]);
                double rValue;
                // The words "max" and "min" stand for Double.MAX_VALUE and its negation, so a
                // range can be set to the largest or smallest finite double without typing it.
                if (argv[5].toString().equals("max")) {
                    rValue = Double.MAX_VALUE;
                } else if (argv[5].toString().equals("min")) {
                    rValue = -Double.MAX_VALUE;
                } else {
                    rValue = TclDouble.get(interp, argv[5]);
                }
                // For a complex vector a missing imaginary part is 0.0.
                if (vecMat.complex) {
                    double iValue;
                    if (argv.length == 7) {
                        iValue = TclDouble.get(interp, argv[6]);
                    } else {
                        iValue = 0.0;
                    }
                    vecMat.range(first, last, rValue, iValue);
                } else {
                    // A real vector rejects a seventh word instead of ignoring the imaginary
                    // value.
                    if (argv.length == 7) {
                        throw new TclException(interp,
                            "Can't set imaginary value on real vector");
                    }
                    vecMat.range(first, last, rValue);
                }
            }
        },
        SCALE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName scale");
                VecMat vecMat = getVector(interp, argv[2].toString());
                double scaleValue = TclDouble.get(interp, argv[3]);
                // Multiplies the vector in place by one real factor.
                vecMat.scale(scaleValue);
            }
        },
        ADD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName realValue");
                VecMat vecMat = getVector(interp, argv[2].toString());
                double addValue = TclDouble.get(interp, argv[3]);
                // Adds one real constant in place. addmul handles adding another vector.
                vecMat.add(addValue);
            }
        },
        DWELL {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?dwell?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    // A new dwell time must be positive. With or without a new value the current
                    // dwell time is returned.
                    if (value <= 0.0) {
                        throw new TclException(interp,
                            "dwell time must be greater than 0.0");
                    }
                    vecMat.dwellTime = value;
                }
                interp.setResult(vecMat.dwellTime);
            }
        },
        PH0 {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv, 
                        "vectorName ?ph?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    // Optional setter. The zero-order phase is returned after any update.
                    vecMat.setPH0(value);
                }
                interp.setResult(vecMat.getPH0());
            }
        },
        PH1 {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv, 
                        "vectorName ?ph?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    // Same pattern for the first-order phase.
                    vecMat.setPH1(value);
                }
                interp.setResult(vecMat.getPH1());
            }
        },

        SW {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                            "vectorName ?sw?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    if (value <= 0.0) {
                        throw new TclException(interp,
                            "sw must be greater than 0.0");
                    }
                    // The sweep width is stored as its reciprocal in dwellTime, so sw and dwell
                    // share one field. sw 5000 sets a dwell of 0.0002, and reading back gives
                    // 1/dwellTime.
                    vecMat.dwellTime = (1.0 / value);
                }
                interp.setResult(1.0 / vecMat.dwellTime);
            }
        },
        REF {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                            "vectorName ?ref?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    // The reference value is stored as given, with no range check, unlike dwell,
                    // sw and axscale.
                    vecMat.refValue = value;
                }
                interp.setResult(vecMat.refValue);
            }
        },
        AXSCALE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                            "vectorName ?value?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    double value = TclDouble.get(interp, argv[3]);
                    if (value <= 0.0) {
                        throw new TclException(interp,
                            "axis scale  must be greater than 0.0");
                    }
                    // Sets centerFreq, which must be positive, and returns its current value.
                    vecMat.centerFreq = (value);
                }
                interp.setResult(vecMat.centerFreq);
            }
        },
        SIZE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Returns the logical size, not the length of a backing array (see status).
                interp.setResult(vecMat.size);
            }
        },
        LIST {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 2)
                    throw new TclNumArgsException(interp, 2, argv, "");
                TclObject list = TclList.newInstance();
                // Lists every registered vector name in the order the registry's key set iterates.
                Iterator iter = VecMat.vecmatObjects.keySet().iterator();
                while (iter.hasNext()) {
                    String vecName = (String) iter.next();
                    TclList.append(interp, list,
                            TclString.newInstance(vecName));
                }
                interp.setResult(list);
            }
        },
        DELETE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length < 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName1 vectorName2 ...");
                // Each name is removed from the registry without first checking that it exists.
                for (int j = 2; j < argv.length; j++) {
                    VecMat.vecmatObjects.remove(argv[j].toString());
                }
            }
        },
        FREQDOMAIN {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?0|1?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (argv.length == 4) {
                    // The flag is read as a Tcl boolean when given, and its current value is
                    // always returned.
                    vecMat.freqDomain = TclBoolean.get(interp, argv[3]);
                }
                interp.setResult(vecMat.freqDomain);
            }
        },
        HSVD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 13))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-fitstart fitstart? ?-fitend fitend? "
                            + "?-predictstart predictstart? "
                            + "?-predictend predictend? ?-ns ns?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int fitStart = 0;
                // The fit region defaults to the first eighth of the vector. The prediction range
                // and signal count default to 0, and their meaning at 0 is left to hsvdPred.
                int fitEnd = vecMat.size / 8;
                int predictStart = 0;
                int predictEnd = 0;
                int nS = 0;

                fitStart = argOptions.get("-fitstart", fitStart);
                fitEnd = argOptions.get("-fitend", fitEnd);
                predictStart = argOptions.get("-predictstart", predictStart);
                predictEnd = argOptions.get("-predictend", predictEnd);
                nS = argOptions.get("-ns", nS);
                vecMat.hsvdPred(fitStart, fitEnd, nS, predictStart, predictEnd);
            }
        },
        EXTEND {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 17))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-fitstart fitstart? ?-fitend fitend? "
                            + "?-ncoef ncoef?" + " ?-predictstart predictstart? "
                            + "?-predictend predictend?"
                            + " ?-threshold threshold? ?-mode f|b|fb?");

                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults fit from point 1 to the end with size/4 coefficients (256 for a
                // 1024-point vector), predict over the whole vector, and use a singular-value
                // threshold of 1e-4.
                int fitStart = 1;
                int fitEnd = vecMat.size;
                int ncoef = vecMat.size / 4;
                int predictStart = 0;
                int predictEnd = vecMat.size;
                double threshold = 1.e-4;
                String mode = "fb";

                fitStart = argOptions.get("-fitstart", fitStart);
                fitEnd = argOptions.get("-fitend", fitEnd);
                ncoef = argOptions.get("-ncoef", ncoef);
                predictStart = argOptions.get("-predictstart", predictStart);
                predictEnd = argOptions.get("-predictend", predictEnd);
                threshold = argOptions.get("-threshold", threshold);
                mode = argOptions.get("-mode", mode);
                boolean calculateForward = true;
                boolean calculateBackward = true;
                // The mode string maps to two flags: "f" forward only, "b" backward only, "fb"
                // both. Any other mode is an error.
                if (mode.equals("f")) {
                    calculateForward = true;
                    calculateBackward = false;
                } else if (mode.equals("b")) {
                    calculateBackward = true;
                    calculateForward = false;
                } else if (mode.equals("fb")) {
                    calculateForward = true;
                    calculateBackward = true;
                } else {
                    throw new TclException(interp, "Invalid mode \"" + mode
                        + "\"");
                }
                vecMat.svdPredLP(interp, fitStart, fitEnd, ncoef, threshold,
                        predictStart, predictEnd, calculateBackward,
                        calculateForward);
            }
        },
        GENSIGNAL {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 11))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-f freq? ?-d decay? "
                            + "?-p phase? ?-a amplitude?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are frequency 0.7, decay 0.2, phase 0.0 and amplitude 1.0.
                double f = 0.7;
                double d = 0.2;
                double p = 0.0;
                double a = 1.0;
                f = argOptions.get("-f", f);
                d = argOptions.get("-d", d);
                p = argOptions.get("-p", p);
                a = argOptions.get("-a", a);
                // genSignal takes frequency, decay, amplitude and phase in that order, which
                // differs from the option order.
                vecMat.genSignal(f, d, a, p);
            }
        },
        FP {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 3) && (argv.length != 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-fp fpValue?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Only three or five words are allowed, and the first-point value defaults to 0.5.
                double fPoint = 0.5;
                fPoint = argOptions.get("-fp", fPoint);
                vecMat.fp(fPoint);
            }
        },
        CSHIFT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName shift");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int shiftSize = TclInteger.get(interp, argv[3]);
                // The shift count is passed unchecked, and its direction and wrapping are handled
                // in cshift.
                vecMat.cshift(shiftSize);
            }
        },
        CWTD {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName winSize");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int winSize = TclInteger.get(interp, argv[3]);
                // The window size is the only parameter and is required.
                vecMat.cwtd(winSize);
            }
        },
        CWTIDBASELINE {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 9))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-winsize winsize? ?-minsize minsize?"
                            + " ?-ratio ratio?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are window 50, minimum size 3 and ratio 10.0. The result pairs are
                // flattened as in idbase.
                int winSize = 50;
                int minSize = 3;
                double ratio = 10.0;

                winSize = argOptions.get("-winsize", winSize);
                minSize = argOptions.get("-minsize", minSize);
                ratio = argOptions.get("-ratio", ratio);

                DoubleMatrix2D bcs = vecMat.idBaseline3(interp, winSize,
                        minSize, ratio);

                TclObject list = TclList.newInstance();
                for (int i = 0; i < bcs.rows(); i++) {
                    TclList.append(interp, list,
                            TclDouble.newInstance(bcs.get(i, 0)));
                    TclList.append(interp, list,
                            TclDouble.newInstance(bcs.get(i, 1)));
                }
                interp.setResult(list);
            }
        },
        PSMOOTH {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length != 3) && (argv.length != 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-lambda lambda?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The smoothing weight defaults to 5000 when -lambda is absent.
                double lambda = 5000;
                lambda = argOptions.get("-lambda", lambda);
                vecMat.psmooth(interp, lambda);
            }
        },
        BCWHIT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 16))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-order order? ?-lambda lambda?"
                            + " ?-winsize winsize?"
                            + " ?-minsize minsize? ?-ratio ratio?"
                            + " ?-baseline? ?-ipts pts? ?-ippm ppms?"
                            + " ?-pts pts? ?-ppms ppms?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The defaults are window 32, lambda 5000, order 1, minimum size 12 and ratio 4.0.
                // The region list and inversion flag come from getBasePoints, as in bcpoly.
                int winSize = 32;
                double lambda = 5000;
                int order = 1;
                int minSize = 12;
                double ratio = 4.0;

                winSize = argOptions.get("-winsize", winSize);
                lambda = argOptions.get("-lambda", lambda);
                order = argOptions.get("-order", order);
                minSize = argOptions.get("-minsize", minSize);
                ratio = argOptions.get("-ratio", ratio);
                boolean baseline = argOptions.get("-baseline");

                ArrayList<Integer> nonBaseRegions = new ArrayList<Integer>();
                boolean inverted = getBasePoints(interp, argOptions, vecMat,
                        nonBaseRegions);

                vecMat.bcCWTWhitaker(interp, winSize, lambda, order, minSize,
                        ratio, baseline, nonBaseRegions, inverted);
            }
        },
        ADDMUL {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 5))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorName2 ?scale?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMat2 = getVector(interp, argv[3].toString());
                // Both vectors must have the same complex flag before anything is added.
                if (vecMat2.complex != vecMat.complex) {
                    throw new TclException(interp,
                        "vecmat addmul: Vectors must both be "
                            + "real or both complex");
                }
                // A scale word adds the second vector times the scale. Without it the second
                // vector is added unscaled. The first vector's name is returned.
                if (argv.length == 5) {
                    double scale = TclDouble.get(interp, argv[4]);
                    vecMat.addmul(vecMat2, scale);
                } else {
                    vecMat.add(vecMat2);
                }
                interp.setResult(argv[2].toString());
            }
        },
        FDSS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 10))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-center center? ?-start start? "
                            + "?-end end? ?-auto?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // Defaults are derived from the size: for 16384 points the center is 8192, start
                // 64 and end 192.
                int center = vecMat.size / 2;
                int start = vecMat.size / 256;
                int end = start * 3;
                center = argOptions.get("-center", center);
                start = argOptions.get("-start", start);
                end = argOptions.get("-end", end);
                boolean autoCenter = argOptions.get("-auto");
                // -auto replaces any center with -1, which is passed to fdSolventSuppression in
                // place of a position.
                if (autoCenter) {
                    center = -1;
                }
                // end is computed from the default start before options are read. If only a larger
                // -start is given, such as 300 with end still 192, end is reset to three times
                // start, giving 900.
                if (start > end) {
                    end = start * 3;
                }
                // The result is whatever fdSolventSuppression returns.
                interp.setResult(vecMat.fdSolventSuppression(center, start, end));
            }
        },
        GAPSMOOTH {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 10))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-center center? ?-start start? "
                            + "?-end end? ?-auto?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // The same center, start and end handling as fdss, but the result is cleared after
                // gapSmooth.
                int center = vecMat.size / 2;
                int start = vecMat.size / 256;
                int end = start * 3;
                center = argOptions.get("-center", center);
                start = argOptions.get("-start", start);
                end = argOptions.get("-end", end);
                boolean autoCenter = argOptions.get("-auto");
                if (autoCenter) {
                    center = -1;
                }
                if (start > end) {
                    end = start * 3;
                }
                vecMat.gapSmooth(center, start, end);
                interp.resetResult();
            }
        },
        COW {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 8))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameTarget ?-m section? ?-t slack?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatTarget = getVector(interp, argv[3].toString());
                argOptions.start(3);
                // The default section is size/128, and slack is sixteenth of that default. Slack
                // is not recomputed when only -m is given: for 8192 points slack is 4, so "-m 8"
                // fails the check because 4 exceeds 8/4.
                int sectionLength = vecMat.size / 128;
                int slack = sectionLength / 16;
                sectionLength = argOptions.get("-m", sectionLength);
                slack = argOptions.get("-t",  slack);
                if (slack > (sectionLength / 4)) {
                    throw new TclException(interp,
                        "slack greater than section length/4");
                }
                // cow returns an integer array, which is returned as a Tcl list of integers in the
                // same order.
                int[] xopt = vecMat.cow(interp, vecMatTarget, sectionLength,
                       slack);

                TclObject resultList = TclList.newInstance();
                for (int iOpt = 0; iOpt < xopt.length; iOpt++) {
                    TclList.append(interp, resultList,
                            TclInteger.newInstance(xopt[iOpt]));
                }
                interp.setResult(resultList);
            }
        },
        COWCORR {

            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 12))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameTarget ?-m section? ?-t tstart?"
                            + " ?-p pstart? ?-w warp?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatTarget = getVector(interp, argv[3].toString());
                argOptions.start(3);
                int sectionLength = vecMat.size / 128;
                int slack = sectionLength / 16;
                int tStart = 0, pStart = 0, iWarp = 0;
                sectionLength = argOptions.get("-m", sectionLength);
                tStart = argOptions.get("-t", tStart);
                // -p defaults to the -t value already read, not to 0, so giving only -t sets both
                // start positions.
                pStart = argOptions.get("-p", tStart);
                iWarp = argOptions.get("-w", iWarp);

                // The correlation is computed for the single warp index given by -w, default 0.
                double cowCorr = vecMat.cowCorr(interp, vecMatTarget,
                        pStart, sectionLength, iWarp, tStart);
                interp.setResult(cowCorr);
            }
        },
        BINCORR {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 8))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameTarget ?-s binsize?"
                            + " ?-w vectorNameWeight?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatTarget = getVector(interp, argv[3].toString());
                argOptions.start(3);
                // The bin size defaults to size/128. A weight vector is looked up only when -w
                // gives a name, and otherwise null is passed.
                int binSize = vecMat.size / 128;
                String weightVec = "";
    
                binSize = argOptions.get("-s", binSize);
                weightVec = argOptions.get("-w", weightVec);
                VecMat vecMatWeight = null;
                if (!weightVec.equals("")) {
                    vecMatWeight = VecMat.get(weightVec);
                }

                double cowCorr = vecMat.binnedCorrelation(vecMatTarget,
                        vecMatWeight, binSize);
                interp.setResult(cowCorr);
            }
        },
        FFTCORR {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 4) || (argv.length > 8))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName vectorNameTarget ?-s binsize?"
                            + " ?-w winsize?");
                VecMat vecMat = getVector(interp, argv[2].toString());
                VecMat vecMatTarget = getVector(interp, argv[3].toString());
                // Option lookup starts at word 4, past both vector names. The bin size defaults to
                // 0 and the window to half the vector.
                argOptions.start(4);
                int binSize = 0;
                int winSize = vecMat.size / 2;
                binSize = argOptions.get("-s", binSize);
                winSize = argOptions.get("-w", winSize);
                PositionValue fftCorr = vecMat.fftCorr(vecMatTarget, binSize, winSize);

                // The result is the best position and its value, joined by a space.
                interp.setResult(fftCorr.getPosition() + " " + fftCorr.getValue());
            }
        },
        FT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if ((argv.length < 3) || (argv.length > 4))
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName ?-negate?");
                // -negate is a flag passed straight to apache_fft. The transform needs a complex
                // vector.
                boolean negate = argOptions.get("-negate");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (vecMat.complex == false)
                    throw new TclException(interp, "Vector "
                        + argv[2].toString() + " not complex");
                vecMat.apache_fft(negate);
            }
        },
        IFT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (vecMat.complex == false)
                    throw new TclException(interp, "Vector "
                        + argv[2].toString() + " not complex");
                // The inverse transform is likewise limited to complex vectors.
                vecMat.apache_ift();
            }
        },
        RFT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                if (vecMat.complex)
                    throw new TclException(interp, "Vector "
                        + argv[2].toString() + " not real");
                // The real-input transform needs a vector that is not flagged complex.
                vecMat.apache_rft();
            }
        },
        NEGATEPAIRS {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 3)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName");
                VecMat vecMat = getVector(interp, argv[2].toString());
                // negatePairs works in place and sets no result.
                vecMat.negatePairs();
            }
        },
        SHIFT {
            @Override void eval(Interp interp, TclObject argv[],
                VecMatCmd soptCmd, ArgOptions argOptions) throws TclException {
                if (argv.length != 4)
                    throw new TclNumArgsException(interp, 2, argv,
                        "vectorName shift");
                VecMat vecMat = getVector(interp, argv[2].toString());
                int shiftSize = TclInteger.get(interp, argv[3]);
                // The shift count is passed unchecked to shift.
                vecMat.shift(shiftSize);
            }
        };

        /**
         * Fallback eval that does nothing. Each subcommand constant above overrides it with its
         * own handling.
         */
        void eval(Interp interp, TclObject argv[], VecMatCmd soptCmd,
                  ArgOptions argOptions) throws TclException {
            return;
        }
    }

    /**
     * Static, so resolved prefixes are shared by every instance and interpreter. Keys are the
     * words exactly as typed, so "rev" and "Rev" are cached separately.
     */
    private static HashMap<String, SubCmds> aliasMap =
            new HashMap<String, SubCmds>();

    /**
     * Finds the subcommand for a word, ignoring case: first an exact enum name, then a cached
     * prefix, then a fresh prefix scan. An unknown word gives "bad option" listing all
     * subcommands, and a prefix matching several gives "ambiguous option" listing only the
     * matches.
     */
    SubCmds getSubCmd(Interp interp, String name) throws TclException {
        String uName = name.toUpperCase();
        SubCmds subCmd;
        try {
            // An exact name in any case resolves here without touching the cache, so "ph0" selects
            // PH0 even though it is also a prefix of nothing else.
            subCmd = SubCmds.valueOf(uName);
        } catch (IllegalArgumentException iAE) {
            // A cached prefix skips the scan over all constants.
            subCmd = aliasMap.get(name);
            if (subCmd == null) {
                // resolve a unique prefix of a subcommand name and cache it
                int count = 0;
                ArrayList<String> sValues = new ArrayList<String>();
                for (SubCmds testCmd : SubCmds.values()) {
                    if (testCmd.name().startsWith(uName)) {
                        sValues.add(testCmd.name().toLowerCase());
                        subCmd = testCmd;
                        count++;
                    }
                }
                // Count 1 is the only success. For zero matches the list is rebuilt from every
                // subcommand, so the error shows all valid names.
                if (count != 1) {
                    if (count == 0) {
                        sValues.clear();
                        for (SubCmds value : SubCmds.values()) {
                            sValues.add(value.name().toLowerCase());
                        }
                    }

                    // Names are sorted in lower case and joined with ", ", with "or " before the
                    // last. The prefix "ph" matches PH0, PH1 and PHASE and gives "must be ph0,
                    // ph1, or phase".
                    Collections.sort(sValues);
                    StringBuilder valueString = new StringBuilder();
                    int i = 0;
                    for (String value : sValues) {
                        if (i != (sValues.size() - 1)) {
                            valueString.append(value);
                            valueString.append(", ");
                        } else {
                            valueString.append("or ");
                            valueString.append(value);
                        }
                        i++;
                    }
                    if (count == 0) {
                        throw new TclException(interp, "bad option \""
                            + name + "\": must be " + valueString);
                    } else {
                        throw new TclException(interp, "ambiguous option \""
                            + name + "\": must be " + valueString);
                    }

                }
                // Only unique prefixes are cached. Ambiguous or unknown words throw before
                // reaching this line.
                aliasMap.put(name, subCmd);

            }
        }
        return subCmd;
    }

    /**
     * TclExceptions pass through unchanged. Any other exception, such as a cast or index failure
     * inside VecMat, has its stack trace printed and becomes a Tcl error prefixed with the command
     * and subcommand words.
     */
    @Override
    public void cmdProc(Interp interp, TclObject argv[]) throws TclException {
        try {
            cmdProc2(interp,argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TclException(interp,
                    argv[0] + " " + argv[1] + " " + e.getMessage());
        }

    }
    /**
     * At least a subcommand word is required. The ArgOptions is built once per call and shared
     * with the chosen eval.
     */
    public void cmdProc2(Interp interp, TclObject argv[]) throws TclException {

        if (argv.length < 2)
            throw new TclNumArgsException(interp, 1, argv, "option arg ?arg ...?");
        // Options are scanned from word 2 onward. Subcommands with positional words after the
        // vector name call start to move this position.
        ArgOptions argOptions = new ArgOptions(interp, argv, 2);
        SubCmds subCmd = getSubCmd(interp, argv[1].toString());
        subCmd.eval(interp, argv, this, argOptions);

    }

    /**
     * Collects non-baseline regions as flat start/end point pairs into nonBaseRegions, which the
     * caller supplies empty. It returns true when the inverted forms -ipts or -ippms were used.
     */
    static boolean getBasePoints(Interp interp, ArgOptions argOptions,
            VecMat vecMat, ArrayList<Integer> nonBaseRegions)
            throws TclException {
        ArrayList<Double> nonBasePPMs = new ArrayList<Double>();
        boolean usePts = false;
        boolean useIPts = false;
        boolean usePPMs = false;
        boolean useIPPMs = false;
        // Only one source is read, in priority order -pts, -ipts, -ppms, -ippms. Each later option
        // is consulted only when the earlier ones are absent. Point lists are added as given,
        // without ordering or clamping.
        usePts = argOptions.getOptIntList("-pts", nonBaseRegions);
        if (!usePts) {
            useIPts = argOptions.getOptIntList("-ipts", nonBaseRegions);
            if (!useIPts) {
                usePPMs = argOptions.getOptDoubleList("-ppms", nonBasePPMs);
                if (!usePPMs) {
                    useIPPMs = argOptions.getOptDoubleList("-ippms", nonBasePPMs);
                }
            }
        }
        // The call is rejected if both the point list and the ppm list end up with values.
        if ((nonBaseRegions.size() > 0) && (nonBasePPMs.size() > 0)) {
            throw new TclException(interp, "Can only set one of -pts,"
                + "-ipts, -ppms or  -ippms");
        }

        // Both lists must hold whole start/end pairs.
        if ((nonBaseRegions.size() % 2) != 0) {
            throw new TclException(interp,
                "Must specify a list with even number of points");
        }
        if ((nonBasePPMs.size() % 2) != 0) {
            throw new TclException(interp,
                "Must specify a list with even number of ppms");
        }
        boolean inverted;
        if (useIPts || useIPPMs) {
            inverted = true;
        } else {
            inverted = false;
        }

        if (usePPMs || useIPPMs) {
            // Each ppm pair is converted to points, ordered so the smaller index comes first, and
            // clamped to 0..size-1. If a pair maps to 1100 and -5 in a 1024-point vector, the pair
            // added is 0, 1023.
            for (int i = 0; i < nonBasePPMs.size(); i += 2) {
                int pt0 = vecMat.refToPt(nonBasePPMs.get(i));
                int pt1 = vecMat.refToPt(nonBasePPMs.get(i + 1));
                if (pt1 > pt0) {
                    if (pt0 < 0) {
                        pt0 = 0;
                    }
                    if (pt1 >= vecMat.size) {
                        pt1 = vecMat.size - 1;
                    }
                    nonBaseRegions.add(pt0);
                    nonBaseRegions.add(pt1);
                } else {
                    if (pt1 < 0) {
                        pt1 = 0;
                    }
                    if (pt0 >= vecMat.size) {
                        pt0 = vecMat.size - 1;
                    }
                    nonBaseRegions.add(pt1);
                    nonBaseRegions.add(pt0);
                }
            }
        }
        return inverted;
    }

    /**
     * Shared lookup for subcommands that need an existing vector. It turns a missing name into the
     * Tcl error "Vector name doesn't exist" instead of returning null.
     */
    static VecMat getVector(Interp interp, String vecName) throws TclException {
        VecMat vecMat = VecMat.get(vecName);
        if (vecMat == null) {
            throw new TclException(interp, "Vector " + vecName + " doesn't exist");
        }
        return vecMat;
    }

}
