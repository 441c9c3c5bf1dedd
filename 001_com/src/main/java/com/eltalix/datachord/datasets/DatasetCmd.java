/*
 * Implements a Tcl command that gives scripts access to datasets: argv[1] selects a subcommand
 * from validCmds, and the remaining arguments give a dataset name and parameters. cmdProc wraps
 * cmdProc2 so that any exception other than a TclException reaches the interpreter as a
 * TclException. cmdProc2 first handles the subcommands that do not need an open dataset (open,
 * create, exists, close, the global property list and vector). It then looks up the dataset named
 * by argv[2] and dispatches in a switch, mostly by reading or setting Dataset fields and
 * accessors. Region-based subcommands share calcRange, which turns range arguments into 0-based
 * per-dimension bounds, a dimension order and an element count.
 */
package com.eltalix.datachord.datasets;

import com.eltalix.datachord.datasets.peaks.PeakPick;
import com.eltalix.datachord.math.VecMat;
import com.eltalix.datachord.utilities.NvUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.MathArray;
import tcl.lang.TCL;
import tcl.lang.TclArgsException;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclIndex;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclMathArray;
import tcl.lang.TclNumArgsException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Stateless command object: every call works only on its arguments and on datasets and vectors
 * looked up by name through Dataset and VecMat.
 */
public class DatasetCmd implements Command {

    /**
     * Subcommand names. The position of each name must equal the value of its OPT_ constant,
     * because TclIndex.get returns a position that the dispatch compares against those constants.
     * The checks opt <= OPT_WRHEAD and opt >= OPT_SW also depend on this order. Adding a name
     * means inserting it where the range checks expect it and renumbering the constants after it.
     */
    private static final String validCmds[] = { "create", "open", "flush", "close", "wrhead", "writable", "scanstart", "scanget", "scanput", "get", "put", 
        "analyze", "ndim", "lvl", "posneg", "scale", "rdims", "peakpick", "readpoint", "name", "path", "dims",
        "littleendian", "datatype", "solvent", "title", "rename", "fileheadersize", "blkheadersize", "property",
        "poscolor", "negcolor", "hpick", "compress", "slicerms", "noise", "save", "array", "apply", "speedtest", "exists",
        "sw", "sf", "size", "vsize", "complex", "ref", "refunits", "refpt", "label", "dlabel", "ppm2pt", "blksize",
        "vector", "pt2ppm",  "nucleus", "freqdomain", "parsync", "ph0","ph1"};
    /**
     * Indices into validCmds, one for each name in the same order. OPT_SW and every option after
     * it expect a 1-based dimension as argv[3]; cmdProc2 parses that dimension before its switch.
     */
    private static final int OPT_CREATE=0, OPT_OPEN=1, OPT_FLUSH=2, OPT_CLOSE=3, OPT_WRHEAD=4,
        OPT_WRITABLE=5, OPT_SCANSTART=6, OPT_SCANGET=7, OPT_SCANPUT=8, OPT_GET=9, OPT_PUT=10, OPT_ANALYZE=11,
        OPT_NDIM=12, OPT_LVL=13, OPT_POSNEG=14, OPT_SCALE=15, OPT_RDIMS=16, OPT_PEAKPICK=17, OPT_READPOINT=18,
        OPT_NAME=19, OPT_PATH=20, OPT_DIMS=21, OPT_LITTLE_ENDIAN=22, OPT_DATATYPE=23, OPT_SOLVENT=24,
        OPT_TITLE=25, OPT_RENAME=26, OPT_FILEHEADERSIZE=27, OPT_BLKHEADERSIZE=28, OPT_PROPERTY=29,
        OPT_POSCOLOR=30, OPT_NEGCOLOR=31, OPT_HPICK=32, OPT_COMPRESS=33, OPT_SLICERMS=34,
        OPT_NOISE=35, OPT_SAVE=36, OPT_ARRAY=37, OPT_APPLY=38, OPT_SPEEDTEST=39, OPT_EXISTS=40, OPT_SW=41, OPT_SF=42, 
        OPT_SIZE=43, OPT_VSIZE=44, OPT_COMPLEX=45, OPT_REF=46, OPT_REFUNITS=47, OPT_REFPT=48, OPT_LABEL=49, OPT_DLABEL=50, 
        OPT_PPM2PT=51, OPT_BLKSIZE=52, OPT_VECTOR=53, OPT_PT2PPM=54, OPT_NUCLEUS=55, OPT_FREQDOMAIN=56, OPT_PARSYNC=57,
        OPT_PH0=58, OPT_PH1=59;     

    /**
     * Tcl entry point. TclExceptions, including argument-count errors, pass through unchanged. Any
     * other exception, such as a NumberFormatException from calcRange or an I/O error, is printed
     * and rethrown as a TclException whose message starts with the command and subcommand words.
     */
    public void cmdProc(Interp interp, TclObject[] argv) throws TclException {
        try {
            // All parsing and dispatch happens in cmdProc2; this wrapper only converts exceptions.
            cmdProc2(interp, argv);
        } catch (TclException tclE) {
            throw tclE;
        } catch (Exception e) {
            e.printStackTrace();
            // argv[1] exists here because cmdProc2 throws a TclException before doing anything
            // else when fewer than two words are given.
            throw new TclException(interp, argv[0]+" "+argv[1]+" "+e.getMessage());
        }
    }

    /**
     * Dispatch in three stages. Options that do not need an existing dataset return early. Every
     * other option then requires argv[2] to name a dataset known to Dataset.getFile. Options from
     * OPT_SW onward also get a validated 0-based dimension in iDim before the switch runs.
     */
    public void cmdProc2(Interp interp, TclObject[] argv) throws TclException {
        int opt, iDim=0, i, nPeaks;


        if(argv.length < 2) {
            throw new TclNumArgsException(interp,1,argv,"option ?arg arg ...?");
        }
        // Maps argv[1] to its index in validCmds; an unknown name becomes a TclException thrown by
        // TclIndex.
        opt = TclIndex.get(interp, argv[1], validCmds,"option",0);
        // open: with no further words, returns the dataset list. With only a file name, the file
        // is opened read-only under its own name. Otherwise, options come before the file name,
        // which is always the last word.
        if(opt==OPT_OPEN) {          
            boolean writable;
            // The last word is taken as the file name before the argument count is checked, so
            // with exactly two words this is "open" itself, but that value is unused on the
            // listing branch.
            String fileName = argv[argv.length-1].toString();
            String dataName = fileName;

            if(argv.length > 6) {
                throw new TclNumArgsException(interp,2, argv, "? -writable |-readonly -name newName  fileName");
            } else if(argv.length == 2) {
                interp.setResult(Dataset.listDatasets());
            } else if(argv.length == 3) {
                Dataset theFile;
                // The path doubles as the dataset name. The actual name is read back from getName
                // because the Dataset may register it under a different name.
                theFile = new Dataset(interp, argv[2].toString(), argv[2].toString(), false); 
                dataName = theFile.getName();
                // After the Dataset exists, the Tcl procedure readNVParFile is run with the file
                // name and the registered dataset name, each wrapped in braces so spaces survive
                // as single words.
                interp.eval("::nv::data::io::nvj::readNVParFile {"+fileName +"} {"+dataName+"}  1");
                interp.setResult(theFile.getName());                
            } else {
                Dataset theFile;
                writable = false;
                // Scans the option words between "open" and the file name. A word that does not
                // start with "-" is skipped without effect.
                for(i=2; i<(argv.length-1); i++) { // last argument is filename
                    if(argv[i].toString().startsWith("-")) {
                        // Abbreviations are accepted because each option literal is tested to see
                        // if it starts with the typed word, for example "-w" or "-wr" for
                        // -writable. Tests run in the order writable, readonly, name, so a bare
                        // "-" selects -writable.
                        if("-writable".startsWith(argv[i].toString())) {
                            writable = true;
                        } else if("-readonly".startsWith(argv[i].toString())) {
                            writable = false;
                        } else if("-name".startsWith(argv[i].toString())) {
                            // -name needs a value word that is not the file name. With five words
                            // (cmd open -name x file), i=2 and argv.length-3=2, so the check
                            // passes and x becomes the name. With cmd open -w -name file, i=3
                            // exceeds 2 and an error is thrown.
                            if(i > (argv.length-3)) throw new TclNumArgsException(interp,2, argv, "? -writable |-readonly -name newName  fileName");
                            i++;
                            if(argv[i].toString().startsWith("-")) throw new TclException(interp, "new filename can't start with \"-\"");
                            dataName = argv[i].toString();
                        } else {
                            throw new TclException(interp, "invalid option \""+argv[i].toString()+"\"");
                        }
                    }
                }
                theFile = new Dataset(interp, fileName, dataName, writable); 
                dataName = theFile.getName();
                interp.eval("::nv::data::io::nvj::readNVParFile {"+fileName +"} {"+dataName+"}  1");
                interp.setResult(theFile.getName());                
            }
            return;
        } else if(opt==OPT_CREATE) {
            int sizes[];
            if(argv.length < 4) throw new TclNumArgsException(interp,2, argv, "fileName size1 ?size2 size3 ...?");
            sizes = new int[argv.length-3];
            for(i=0; i<(argv.length-3); i++) {
                sizes[i] = TclInteger.get(interp, argv[i+3]);
            }
            new Dataset(interp, argv[2].toString(), argv[2].toString(), sizes);

            return;
        } else if(opt==OPT_EXISTS) {
            if(argv.length != 3 && argv.length != 4) throw new TclNumArgsException(interp,2, argv, "?-file? name");
            if(argv.length == 3) {
                interp.setResult(Dataset.checkExistingName(argv[2].toString()));
            } else {
                if(!argv[2].toString().equals("-file")) {
                    throw new TclException(interp, "Unknown argument "+argv[2].toString());
                }
                ArrayList<String> names = Dataset.checkExistingFile(interp, argv[3].toString());
                TclObject list = TclList.newInstance();
                for(String name : names) {
                    TclList.append(interp, list, TclString.newInstance(name));
                }
                interp.setResult(list);
            }
            return;
        } else if(opt==OPT_CLOSE) {
            Dataset theFile;
            for(i=2; i<argv.length; i++) {
                theFile = Dataset.getFile(argv[i].toString());
                if(theFile == null) {
                } else {
                    theFile.close(interp);
                }
            }
            return;
        } else if(opt==OPT_PROPERTY && argv.length==2) {
            interp.setResult(Dataset.getPropertyNames(interp));
            return;
        } else if(opt==OPT_VECTOR) {
            Dataset theFile;
            if(argv.length != 3) throw new TclNumArgsException(interp,2, argv, "vectorName");
            theFile = Dataset.getFile(argv[2].toString());
            if(theFile == null) {
                theFile = new Dataset(interp, argv[2].toString());
            } else {
                if(theFile.vecMat == null) throw new TclException(interp,"nv_dataset vector: file exists and is not vecmat file");
            }
            return;
        }
        // Only OPT_FLUSH and OPT_WRHEAD reach here with opt <= OPT_WRHEAD, since create, open and
        // close returned above. Both branches require at least a dataset name.
        if(opt <= OPT_WRHEAD) {
            // one arg 
            if(argv.length < 3) throw new TclNumArgsException(interp,2, argv, "fileName");
        } else {
            if(argv.length < 3) throw new TclNumArgsException(interp,2, argv, "fileName ?arg arg ...?");
        }
        Dataset theFile;

        // From here on, every option works on this dataset; a missing name is reported with the
        // command and subcommand words.
        theFile = Dataset.getFile(argv[2].toString());
        if(theFile == null) {
            throw new TclException(interp, argv[0]+" "+argv[1]+": Can't find dataset "+argv[2]);
        }
        int jDim, dim[], pt[][], nElems;
        VecMat vecMat;
        int iPt = 0;
        // Shared parsing for the per-dimension options (sw through ph1). argv[3] is a 1-based
        // dimension converted to 0-based and checked against nDim, so "sw ds 2" works on iDim 1.
        if(opt >= OPT_SW) {
            if(argv.length < 4) throw new TclNumArgsException(interp,3, argv, "iDim ?arg?");
            iDim = TclInteger.get(interp, argv[3])-1;
            if(invalidDimension(theFile, iDim)) throw new TclException(interp, argv[0]+" "+argv[1]+": Invalid dimension: "+(iDim+1));
        }
        switch (opt) {
            // get: fills a named VecMat from a one-dimensional region. calcRange is called with
            // requiredNDims 1, so exactly one dimension may span more than one point, and -ob must
            // name the vector. For example, "get ds -p1 1 512 -p2 5 -ob v" on a 2D dataset gives
            // pt[0]={0,511}, pt[1]={4,4} and nElems 512.
            case OPT_GET:
                if(argv.length < 4) throw new TclNumArgsException(interp,3, argv, " ");
                pt = new int [theFile.nDim][2];
                dim = new int [theFile.nDim];
                StringBuffer vecName = new StringBuffer();
                // Region arguments start at argv[3]. calcRange fills pt and dim and appends the
                // -ob name to vecName.
                nElems = calcRange(interp, theFile, argv, 3, pt, dim, vecName, 1);            
                if(nElems > 0) {

                    if(vecName.toString().equals("")) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" No vector specified");
                    vecMat = VecMat.get(vecName.toString());
                    if(vecMat == null) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" Vector not found");

                    // For a file-backed dataset whose vector dimension is complex, the count of
                    // raw values is halved to a count of complex points, so 512 values become 256
                    // points. A vecMat-backed dataset keeps its count.
                    if(theFile.vecMat == null && theFile.getComplex_r(dim[0])) nElems /= 2;

                    vecMat.resize(nElems, theFile.getComplex_r(dim[0]));
                    try {
                        // The final false argument makes readVector copy from the dataset into
                        // vecMat; the put case makes the same call with true.
                        theFile.readVector(pt, dim, vecMat, false);
                    } catch (IOException ioE) {
                        throw new TclException(interp, ioE.getMessage());
                    }
                }
                break;
            // put: writes a named VecMat into a one-dimensional region. The region and vector are
            // parsed exactly as for get.
            case OPT_PUT:
                if(argv.length < 4) throw new TclNumArgsException(interp,3, argv, " ");
                pt = new int [theFile.nDim][2];
                dim = new int [theFile.nDim];
                vecName = new StringBuffer();
                nElems = calcRange(interp, theFile, argv, 3, pt, dim, vecName, 1);
                if(nElems > 0) {
                    if(vecName.toString().equals("")) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" No vector specified");
                    vecMat = VecMat.get(vecName.toString());
                    if(vecMat == null) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" Vector not found");
                    if(theFile.vecMat == null && theFile.getComplex_r(dim[0])) nElems /= 2;

                    // A length mismatch is allowed only while the dataset has not been written. In
                    // that case the dataset is resized so the vector fits.
                    if(vecMat.size != nElems) {
                        if(theFile.hasBeenWritten) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" Vector length ("+vecMat.size+") not equal to nElems "+nElems);
                        // resize file to fit vector size
                        int []sizes;
                        int dimSize;
                        sizes = new int [theFile.nDim];
                        // pt and dim are in calcRange's reordered form, so each new size is stored
                        // at dim[iDim], the real dimension. The spanning dimension takes the
                        // vector's length and is reset to the full range. For example, a 1D
                        // dataset of 256 points and a 300-point vector give sizes {300} and pt
                        // {0,299}. Single-point dimensions keep their current size.
                        for(iDim=0; iDim<theFile.nDim; iDim++) {
                            dimSize = pt[iDim][1]-pt[iDim][0]+1;
                            if(dimSize != 1) {
                                sizes[dim[iDim]] = vecMat.size;
                                pt[iDim][0] = 0;
                                pt[iDim][1] = vecMat.size-1;                        
                            } else {
                                sizes[dim[iDim]] = theFile.getSize(dim[iDim]);                        
                            }

                        }
                        theFile.resize(interp, sizes);
                    }

                    try {
                        theFile.readVector(pt, dim, vecMat, true);
                    } catch (IOException ioE) {
                        throw new TclException(interp, ioE.getMessage());
                    }
                }

                break;
            case OPT_SCANPUT:
                theFile.scanPut();
                break;
            // poscolor and negcolor share this code and differ only in posMode. With three words
            // the color is returned; with four it is set and no result is produced.
            case OPT_POSCOLOR:
            case OPT_NEGCOLOR:
                if(argv.length < 3 || argv.length > 4) throw new TclNumArgsException(interp,3, argv, "? color ?");
                boolean posMode;
                posMode=true;
                if(opt==OPT_NEGCOLOR) {
                    posMode=false;
                }
                if(argv.length == 3) {
                    interp.setResult(theFile.getColor(posMode));
                } else {
                    if(argv.length == 4) {
                        theFile.setColor(posMode,argv[3].toString());
                    }
                }
                break;
            // hpick and peakpick both build a PeakPick from the words starting at argv[2]. They
            // use the dataset that PeakPick holds, not theFile, and return the peak count from the
            // respective method.
            case OPT_HPICK:
                if(argv.length < 3) throw new TclNumArgsException(interp,3, argv, " ");

                PeakPick peakPick = new PeakPick(interp, argv, 2);
                nPeaks = peakPick.theFile.hsvdPick(interp, peakPick);
                interp.setResult(nPeaks);
                break;
            case OPT_PEAKPICK:
                if(argv.length < 3) throw new TclNumArgsException(interp,3, argv, " ");
                peakPick = new PeakPick(interp, argv, 2);
                nPeaks = peakPick.theFile.peakPick(interp, peakPick);
                interp.setResult(nPeaks);
                break;
            case OPT_COMPRESS:
                if(argv.length != 3) throw new TclNumArgsException(interp,2, argv, "");
                break;
            // slicerms modes: measure (one given 1-based dimension, or each dimension in turn),
            // valid, get, pt and scale. argv[3] must match a mode name exactly; any other word
            // does nothing.
            case OPT_SLICERMS:
                if(argv.length < 4) throw new TclNumArgsException(interp, 3, argv, "mode ?args?");
                if(argv[3].toString().equals("measure")) {
                    if(argv.length > 5) throw new TclNumArgsException(interp, 4, argv, "?iDim?");
                    if(argv.length == 5) {
                        iDim=TclInteger.get(interp, argv[4])-1;
                        if(invalidDimension(theFile, iDim)) throw new TclArgsException(interp, 4, argv, ": Invalid dimension: "+(iDim+1));
                        theFile.measureSliceRMSD(interp, iDim);
                        break;
                    } else {
                        int nDim;
                        nDim = theFile.nDim;
                        for(jDim=0; jDim<nDim; jDim++) {
                            theFile.measureSliceRMSD(interp, jDim);
                        }
                    }
                } else if(argv[3].toString().equals("valid")) {
                    if(argv.length != 4) throw new TclNumArgsException(interp,4, argv, "");
                    interp.setResult(theFile.sliceRMSDValid());
                } else if(argv[3].toString().equals("get")) {
                    // get takes a 1-based dimension, then one 1-based coordinate for each
                    // remaining slice dimension, so nDim+4 words in all. Coordinate jDim is
                    // checked against the size of dimension gDim[jDim]. For a 3D dataset,
                    // "slicerms ds get 1 10 20" gives iDim 0 and gPt {0, 9, 19}; gPt[0] stays 0.
                    if(argv.length != (theFile.nDim+4)) throw new TclNumArgsException(interp,4, argv, "dim1 ... dim"+theFile.nDim);
                    iDim=TclInteger.get(interp, argv[4])-1;
                    if(invalidDimension(theFile, iDim)) throw new TclArgsException(interp, 4, argv, ": Invalid dimension: "+(iDim+1));
                    int gDim[] = theFile.getSliceDims(iDim);                    
                    int gPt[] = new int[theFile.nDim];
                    for(jDim=1; jDim<theFile.nDim; jDim++) {
                        iPt = TclInteger.get(interp, argv[4+jDim])-1;
                        if(iPt < 0 || iPt >= theFile.getSize(gDim[jDim])) throw new TclArgsException(interp, 4, argv, ": Invalid pt: "+(iPt+1));
                        gPt[jDim] = iPt;
                    }
                    Double rmsd = theFile.getSliceRMSD(iDim, gPt);
                    // A null RMSD from the dataset is reported as invalid points rather than
                    // returned as a number.
                    if(rmsd==null) throw new TclArgsException(interp, 4, argv, ": Invalid points");
                    interp.setResult(rmsd.doubleValue());
                } else if(argv[3].toString().equals("pt")) {
                    // pt takes one 1-based coordinate per dimension in natural order. Each is
                    // converted to 0-based and checked against that dimension's size before the
                    // RMSD at that point is looked up.
                    if(argv.length != (theFile.nDim+4)) throw new TclNumArgsException(interp,4, argv, "dim1 ... dim"+theFile.nDim);
                    int gPt[] = new int[theFile.nDim];
                    for(jDim=0; jDim<theFile.nDim; jDim++) {
                        iPt = TclInteger.get(interp, argv[4+jDim])-1;
                        if(iPt < 0 || iPt >= theFile.getSize(jDim)) throw new TclArgsException(interp, 4, argv, ": Invalid pt: "+(iPt+1));
                        gPt[jDim] = iPt;
                    }
                    Double rmsd = theFile.getRMSDAtPoint(gPt);
                    if(rmsd==null) throw new TclArgsException(interp, 4, argv, ": Invalid points");
                    interp.setResult(rmsd.doubleValue());
                } else if(argv[3].toString().equals("scale")) {
                    if(argv.length != 4) throw new TclNumArgsException(interp,4, argv, "");
                }
                break;
            // noise: an optional fourth word sets the noise level. The level is a Double that may
            // be null, in which case the result is left empty instead of holding a number.
            case OPT_NOISE:
                if(argv.length == 4) {
                    theFile.noiseLevel = TclDouble.get(interp, argv[3]);
                }
                if(theFile.noiseLevel == null) {
                    interp.resetResult();
                } else {
                    interp.setResult(theFile.noiseLevel.doubleValue());
                }
                return;
            // save: writes the dataset's vecMat to the file named by argv[3]. Only datasets that
            // have a vecMat are accepted.
            case OPT_SAVE:
                if(argv.length != 4) {
                    throw new TclNumArgsException(interp,2, argv, "outFileName");
                }
                if(theFile.vecMat == null) {
                    throw new TclException(interp, "nv_dataset save only works with vecmat datasets");
                }
                theFile.writeVecMat(interp, argv[3].toString());
                break;
            // array: reads a two-dimensional region into a Tcl math-array object. requiredNDims 2
            // guarantees exactly two spanning dimensions, so size[] cannot overflow.
            case OPT_ARRAY:
                if(argv.length < 4) throw new TclNumArgsException(interp,3, argv, " ");
                pt = new int [theFile.nDim][2];
                dim = new int [theFile.nDim];
                vecName = new StringBuffer();
                nElems = calcRange(interp, theFile, argv, 3, pt, dim, vecName, 2);
                if(nElems > 0) {
                    if (vecName.toString().equals("")) {
                        throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" No object specified");
                    }
                    if(theFile.getComplex_r(dim[0])) nElems /= 2;
                    int size[] = new int[2];
                    jDim = 0;
                    // A dimension spans more than one point exactly when its bounds differ. Its
                    // extent goes into size[] in calcRange's reordered row order, so size[0] is
                    // the vector dimension. For example, pt rows {0,1023} and {0,127} give a
                    // matrix of 1024 by 128.
                    for(iDim=0; iDim<theFile.nDim; iDim++) {
                        if((pt[iDim][1]-pt[iDim][0]) > 0) {
                            size[jDim++] = pt[iDim][1]-pt[iDim][0]+1;
                        }
                    }
                    double [][]matrix = new double[size[0]][size[1]];
                    try {
                        theFile.readMatrix(theFile, pt, dim, matrix);
                    } catch (IOException ioE) {
                        throw new TclException(interp, ioE.getMessage());
                    }
                    Array2DRowRealMatrix realMatrix  = new Array2DRowRealMatrix(matrix);
                    MathArray mathArry = new MathArray(realMatrix);
                    TclObject mathObj = TclMathArray.newInstance(mathArry);
                    // The matrix is wrapped as Array2DRowRealMatrix, then MathArray, then
                    // TclMathArray. It is stored in the global Tcl variable named by -ob, and that
                    // name is returned.
                    interp.setVar(vecName.toString(), mathObj, TCL.GLOBAL_ONLY);
                    interp.setResult(vecName.toString());
                }
                break;
            // analyze: parses an optional region with no object name and no dimension-count
            // requirement. It then passes each row's centre and span to analyzeRegion.
            case OPT_ANALYZE:
                if(argv.length < 3) throw new TclNumArgsException(interp,2, argv, " ");
                pt = new int [theFile.nDim][2];
                int cpt[] = new int[theFile.nDim];
                dim = new int [theFile.nDim];
                double[] width = new double[theFile.nDim];
                nElems = calcRange(interp, theFile, argv, 3, pt, dim, null, 0);
                for(i=0; i<theFile.nDim; i++) {
                    // Integer midpoint and absolute span per row; bounds {10, 20} give cpt 15 and
                    // width 10. A single-point row gives width 0.
                    cpt[i] = (pt[i][0]+pt[i][1])/2;
                    width[i] = Math.abs(pt[i][0]-pt[i][1]);
                }

                theFile.analyzeRegion(interp, theFile, pt, cpt, width, dim);
                break;
            // apply: argv[3] is a script, argv[4] and argv[5] are integer chunk index and chunk
            // count, and region arguments begin at argv[6]. All of these go to applyToRegion.
            case OPT_APPLY:
                if(argv.length < 4) throw new TclNumArgsException(interp,2, argv, "script");
                pt = new int [theFile.nDim][2];
                dim = new int [theFile.nDim];
                calcRange(interp, theFile, argv, 6, pt, dim, null, 0);
                String script = argv[3].toString();
                int iChunk = TclInteger.get(interp, argv[4]);
                int nChunk = TclInteger.get(interp, argv[5]);

                theFile.applyToRegion(interp, pt, dim, iChunk, nChunk, script);

                break;
            case OPT_READPOINT:
                // readpoint needs exactly one 1-based coordinate per dimension. Coordinates are
                // converted to 0-based and passed with an identity dimension order.
                if(argv.length != (theFile.nDim+3)) throw new TclNumArgsException(interp,3, argv, "pt1 ? pt2 ... ?");
                double ptValue;
                int readPt[] = new int[theFile.nDim];
                dim = new int[theFile.nDim];
                for(i=0; i<theFile.nDim; i++) {
                    readPt[i] = TclInteger.get(interp, argv[3+i])-1;
                    dim[i] = i;
                }
                try {
                    ptValue = theFile.readPoint(readPt, dim);
                } catch (Exception e) {
                    throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" "+e.getMessage());
                }
                interp.setResult(ptValue);
                break;
            case OPT_SPEEDTEST:
                try {
                    theFile.speedTest();
                } catch (IOException ioE) {
                    throw new TclException(interp, ioE.getMessage());
                }
                break;
            // pt2ppm: argv[4] is a 1-based, possibly fractional point that is made 0-based before
            // conversion. For example, "pt2ppm ds 1 100" converts point 99.0 in dimension 0.
            case OPT_PT2PPM:
                if(argv.length != 5) throw new TclNumArgsException(interp,2, argv, " ");
                double ptNum;
                ptNum = TclDouble.get(interp, argv[4])-1;
                interp.setResult(theFile.pointToPPM(iDim, ptNum));
                return;
            // ppm2pt: the 0-based point returned by ppmToPoint is made 1-based for the script,
            // mirroring pt2ppm.
            case OPT_PPM2PT:
                if(argv.length != 5) throw new TclNumArgsException(interp,2, argv, " ");
                double ppm;

                ppm = TclDouble.get(interp, argv[4]);
                interp.setResult(theFile.ppmToPoint(iDim, ppm)+1);
                return;

            // ndim: setting a new dimension count also rebuilds the header. The file and block
            // header sizes are saved and restored around newHeader so that they survive the
            // rebuild. The current count is always returned.
            case OPT_NDIM:
                if(argv.length == 4) {
                    theFile.nDim = TclInteger.get(interp, argv[3]);
                    theFile.setNDim();
                    int fSize = theFile.fileHeaderSize;
                    int bSize = theFile.blockHeaderSize;                
                    theFile.newHeader();
                    theFile.fileHeaderSize = fSize;
                    theFile.blockHeaderSize = bSize;
                }
                interp.setResult(theFile.nDim);
                return;
            case OPT_WRHEAD:
                theFile.writeHeader();
                break;
            case OPT_WRITABLE:
                // writable: three words query the write mode. Four words first change it with a
                // Tcl boolean and then report the resulting mode.
                if(argv.length == 3 || argv.length == 4) {
                    if(argv.length == 4) {
                        theFile.changeWriteMode(interp, TclBoolean.get(interp,argv[3]));
                    }
                    interp.setResult(theFile.isWritable());
                } else {
                    throw new TclNumArgsException(interp,2, argv, "dataset ?0|1?");
                }
                break;
            // dims: the words are nDim, then nDim sizes, then nDim block sizes, so 4+2*nDim words
            // in all. For example, "dims ds 2 512 256 64 32" sets sizes 512 and 256 with block
            // sizes 64 and 32.
            case OPT_DIMS:
                if(argv.length < 4) throw new TclNumArgsException(interp,2, argv, " ");
                int nDim = TclInteger.get(interp, argv[3]);              
                if(argv.length != (4+(2*nDim))) throw new TclNumArgsException(interp,3, argv, " ");    
                theFile.nDim = nDim;
                theFile.setNDim();
                // The header is rebuilt as in ndim, keeping both header sizes, before any size is
                // stored. dimDataset runs only after all sizes and block sizes are set.
                int fSize = theFile.fileHeaderSize;
                int bSize = theFile.blockHeaderSize;                
                theFile.newHeader();
                theFile.fileHeaderSize = fSize;
                theFile.blockHeaderSize = bSize;

                for(i=0; i<nDim; i++) {
                    theFile.setSize(i, TclInteger.get(interp, argv[4+i]));
                    theFile.blockSize[i] = TclInteger.get(interp, argv[4+i+nDim]);
                }
                theFile.dimDataset();
                break;
            // size: an optional fifth word sets the dimension's size through setNewSize. The
            // result is the size read back afterwards.
            case OPT_SIZE:
                if(argv.length == 5) {
                    int newSize;
                    newSize = TclInteger.get(interp,argv[4]);
                    theFile.setNewSize(iDim, newSize);
                }
                interp.setResult(theFile.getSize(iDim));
                break;
            // sw: setting also copies the new value into the _r counterpart, so both agree
            // afterwards. The same pattern is used for vsize, freqdomain, complex, ref, refpt, ph0
            // and ph1.
            case OPT_SW:
                if(argv.length == 5) {
                    theFile.setSw(iDim, TclDouble.get(interp, argv[4]));
                    theFile.setSw_r(iDim, theFile.getSw(iDim));
                }
                interp.setResult(theFile.getSw(iDim)); 
                return;
            case OPT_SF:
                if(argv.length == 5) {
                    theFile.setSf(iDim,TclDouble.get(interp, argv[4]));
                }
                interp.setResult(theFile.getSf(iDim)); 
                return;
            case OPT_VSIZE:
                if(argv.length == 5) {
                    int newSize;
                    newSize = TclInteger.get(interp,argv[4]);
                    theFile.setVSize(iDim, newSize);
                    theFile.setVSize_r(iDim, newSize); 
                }
                interp.setResult(theFile.getVSize(iDim)); 
                return;
            case OPT_BLKSIZE:
                if(argv.length == 5) {
                    int newSize;
                    newSize = TclInteger.get(interp,argv[4]);

                    theFile.setBlockSize(iDim, newSize);
                }
                interp.setResult(theFile.blockSize[iDim]); 
                return;
            // freqdomain and complex report their _r value. After a set, that equals the value
            // just stored.
            case OPT_FREQDOMAIN:
                if(argv.length == 5) {
                    theFile.setFreqDomain(iDim, TclBoolean.get(interp,argv[4]));
                    theFile.setFreqDomain_r(iDim, theFile.getFreqDomain(iDim));
                }
                interp.setResult(theFile.getFreqDomain_r(iDim));                 
                return;
            case OPT_COMPLEX:
                if(argv.length == 5) {
                    theFile.setComplex(iDim, TclBoolean.get(interp,argv[4]));
                    theFile.setComplex_r(iDim, theFile.getComplex(iDim));
                }
                interp.setResult(theFile.getComplex_r(iDim)); 
                return;  

            case OPT_REF:
                if(argv.length == 5) {
                    theFile.setRefValue(iDim, TclDouble.get(interp, argv[4]));
                    theFile.setRefValue_r(iDim, theFile.getRefValue(iDim));                    
                }
                interp.setResult(theFile.getRefValue(iDim)); 
                return;
            case OPT_REFUNITS:
                if(argv.length == 5) {
                    theFile.setRefUnits(iDim, TclInteger.get(interp, argv[4]));
                }
                interp.setResult(theFile.getRefUnits(iDim)); 
                return;  
            // refpt: stored 0-based and shown 1-based, so "refpt ds 1 33" stores 32 and returns
            // 33.
            case OPT_REFPT:
                if(argv.length == 5) {
                    theFile.setRefPt(iDim, TclDouble.get(interp, argv[4])-1);
                    theFile.setRefPt_r(iDim, theFile.getRefPt(iDim));                    
                }
                interp.setResult(theFile.getRefPt(iDim)+1); 
                return; 
            // nucleus: takes the nucleus as a string and returns getNameNumber of the stored
            // nucleus.
            case OPT_NUCLEUS:
                if(argv.length == 5) {
                    theFile.setNucleus(iDim, argv[4].toString());
                }
                interp.setResult(theFile.getNucleus(iDim).getNameNumber()); 
                return;  

            // label is stored directly in the label array, unlike dlabel, which goes through its
            // accessor.
            case OPT_LABEL:
                if(argv.length == 5) {
                    theFile.label[iDim] = argv[4].toString();
                }
                interp.setResult(theFile.label[iDim]);
                return;
            case OPT_DLABEL:
                if(argv.length == 5) {
                    theFile.setDlabel(iDim, argv[4].toString());
                }
                interp.setResult(theFile.getDlabel(iDim)); 
                return;  
            // property on a dataset: with no extra word, the property list is returned. With a
            // name, that property's value is returned. With a name and a value, the pair is added
            // and no result is set.
            case OPT_PROPERTY:
                if(argv.length > 5) throw new TclNumArgsException(interp,3, argv, "? propertyName ? ? value?");
                if(argv.length == 3) {
                    interp.setResult(theFile.getPropertyList(interp));
                } else if(argv.length == 4) {
                    interp.setResult(theFile.getProperty(argv[3].toString()));
                } else {
                    theFile.addProperty(argv[3].toString(), argv[4].toString());
                }
                break;

            // datatype: only 0 or 1 may be set; the current type is returned either way.
            case OPT_DATATYPE:
                if(argv.length == 4) {
                    int dataType = TclInteger.get(interp,argv[3]);
                    if((dataType != 0) && (dataType != 1)) {
                        throw new TclException(interp, "Invalid datatype argument \""+dataType+"\"");
                    }
                    theFile.dataType = dataType;
                }
                interp.setResult(theFile.dataType);
                return;
            // littleendian: a new byte-swap flag is taken only while gotByteOrder is false. Once
            // the byte order is known, the request is ignored and the current flag is returned.
            case OPT_LITTLE_ENDIAN:
                if(argv.length == 4 && theFile.gotByteOrder == false ) {
                    theFile.swap = TclBoolean.get(interp,argv[3]);
                }
                interp.setResult(theFile.swap);
                return;
            case OPT_SOLVENT:
                if(argv.length == 4) {
                    theFile.setSolvent(argv[3].toString());
                }
                interp.setResult(theFile.getSolvent()); 
                return;
            case OPT_TITLE:
                if(argv.length == 4) {
                    theFile.setTitle(argv[3].toString());
                }
                interp.setResult(theFile.getTitle()); 
                return;
            case OPT_RENAME:
                if(argv.length != 4) throw new TclNumArgsException(interp,2, argv, "newName");

                theFile.rename(interp, argv[3].toString());    
                interp.resetResult();
                break;
            // name and path both return the absolute path of the backing file in braces, so a path
            // with spaces stays one list element. A dataset with no file gives an empty string.
            case OPT_NAME:
                if(argv.length != 3) {
                    throw new TclNumArgsException(interp,2, argv, " ");
                }
                if(theFile.file == null) {
                    interp.setResult("");
                } else {
                    interp.setResult("{"+theFile.file.getAbsolutePath()+"}");
                }
                break;
            case OPT_PATH:
                if(argv.length != 3) {
                    throw new TclNumArgsException(interp,2, argv, " ");
                }
                if(theFile.file == null) {
                    interp.setResult("");
                } else {
                    interp.setResult("{"+theFile.file.getAbsolutePath()+"}");
                }
                break;
            case OPT_LVL:
                if(argv.length == 4) {
                    theFile.setLvl(TclDouble.get(interp, argv[3]));
                }
                interp.setResult(theFile.getLvl());
                return;
            case OPT_POSNEG:
                if(argv.length == 4) {
                    theFile.setPosneg(TclInteger.get(interp, argv[3]));
                }
                interp.setResult(theFile.getPosneg());
                return;
            case OPT_SCALE:
                if(argv.length == 4) {
                    theFile.setScale(TclDouble.get(interp, argv[3]));
                }
                interp.setResult(theFile.getScale());
                return;
            case OPT_RDIMS:
                if(argv.length == 4) {
                    theFile.rdims = (TclInteger.get(interp, argv[3]));
                }
                interp.setResult(theFile.rdims);
                return;
            case OPT_FILEHEADERSIZE:
                if(argv.length == 4) {
                    theFile.fileHeaderSize = (TclInteger.get(interp, argv[3]));
                }
                interp.setResult(theFile.fileHeaderSize);
                return;
            case OPT_BLKHEADERSIZE:
                if(argv.length == 4) {
                    theFile.blockHeaderSize = (TclInteger.get(interp, argv[3]));
                }
                interp.setResult(theFile.blockHeaderSize);
                return;
            // flush: a vecMat-backed dataset is written out through writeVecMat; other datasets
            // call force on their dataFile.
            case OPT_FLUSH:
                if(theFile.vecMat != null) {
                    theFile.writeVecMat();
                } else {
                    theFile.dataFile.force();
                }
                break;

            // scanstart: the scan dimension is placed first in dim, followed by the other
            // dimensions in ascending order, and each gets its full range. For a 3D dataset with
            // iDim 1, the loop skips j=1 and gives dim {1,0,2}.
            case OPT_SCANSTART:
                if(argv.length != 5) throw new TclNumArgsException(interp,2, argv, " ");
                iDim = TclInteger.get(interp, argv[3])-1;
                pt = new int [theFile.nDim][2];
                dim = new int [theFile.nDim];
                // scan dimension first, then the full range of the remaining dimensions
                dim[0] = iDim;
                pt[0][0] = 0;
                pt[0][1] = theFile.getSize(iDim)-1;
                int j = 0;
                for(i=1; i<theFile.nDim; i++) {
                    if(j == iDim) {
                        j++;
                    }
                    dim[i] = j;
                    pt[i][0] = 0;
                    pt[i][1] = theFile.getSize(dim[i])-1;
                    j++;
                }
                vecMat = VecMat.get(argv[4].toString());
                if(vecMat == null) throw new TclException(interp, argv[0]+" "+argv[1]+" "+argv[2]+" Vector not found");
                theFile.startScan(pt, dim, vecMat);
                break;
            // scanget returns the dataset's scanGet result, the step that follows startScan.
            // scanput above goes through scanPut.
            case OPT_SCANGET: interp.setResult(theFile.scanGet()); break;
            case OPT_PARSYNC:
                if(argv.length != 4) throw new TclNumArgsException(interp,2, argv, "dim ");
                theFile.syncPars(iDim);
                break;
            case OPT_PH0:
                if(argv.length == 5) {
                    theFile.setPh0(iDim, TclDouble.get(interp, argv[4]));
                    theFile.setPh0_r(iDim, theFile.getPh0(iDim)); 
                }
                interp.setResult(theFile.getPh0(iDim)); 
                return;
            case OPT_PH1:
                if(argv.length == 5) {
                    theFile.setPh1(iDim, TclDouble.get(interp, argv[4]));
                    theFile.setPh1_r(iDim, theFile.getPh1(iDim)); 
                }
                interp.setResult(theFile.getPh1(iDim)); 
                return;

            // Reachable only if validCmds and the OPT_ constants fall out of step.
            default:
                throw new TclException(interp, "TclIndex.get() error for arg "+argv[1]);
        }
    }


    /**
     * A 0-based dimension is valid when it lies in 0..nDim-1. Callers subtract 1 from the user's
     * 1-based number before checking.
     */
    static boolean invalidDimension(Dataset theFile, int iDim) {
        if(iDim < 0) return true;
        if(iDim >= theFile.nDim) return true;
        return false;
    }

    /**
     * Parses region words from argv[start] onward into pt (0-based inclusive bounds per row) and
     * dim (the real dimension for each row). It returns the product of the spans of multi-point
     * dimensions. -pN starts point bounds for dimension N, -dN starts bounds in ppm or with a "p"
     * suffix, -sc sets the vector dimension, -ob names the object, and -v limits bounds to the
     * valid size. A nonzero requiredNDims demands exactly that many spanning dimensions.
     */
    static int calcRange(Interp interp, Dataset theFile, TclObject []argv, int start, int [][]pt, int dim[], StringBuffer vecName, int requiredNDims) throws TclException
    {
        int i, iDim=0, j=0, nElems, scanDim;
        boolean ptMode = true;
        boolean validRegionOnly;
        boolean[] iFoundRegion;
        iFoundRegion = new boolean[theFile.nDim];
        int nArgs = argv.length;

        String arg, par;
        int nDims=0;
        int dimSize = 1, bigDim=0, maxSize = 0;

        scanDim = -1;
        if(theFile == null) throw new TclException(interp, "peakPick: dataset "
                +argv[nArgs-1].toString()+" doesn't exist");
        // Defaults: every dimension spans its full size and dim is the identity order. A region
        // with no arguments therefore covers the whole dataset.
        for(i=0; i<theFile.nDim; i++) {
            iFoundRegion[i] = false;
            pt[i][0]=0;
            pt[i][1] = theFile.getSize(i)-1;
            dim[i]=i;
        }
        for(i=start, validRegionOnly = false; i<nArgs;) {
            arg = argv[i++].toString();
            if(arg.regionMatches(0, "-p", 0, 2)) {
                par = arg.substring(2);
                // The dimension number follows the flag directly, as in -p2. A non-numeric suffix
                // throws NumberFormatException, which cmdProc turns into a TclException.
                iDim = Integer.parseInt(par);
                ptMode = true;
            } else if(arg.regionMatches(0, "-d", 0, 2)) {
                par = arg.substring(2);
                iDim = Integer.parseInt(par);
                ptMode = false;
            } else if(arg.regionMatches(0, "-sc", 0, 3)) {
                // -sc and -ob consume the next word and continue with the next flag without
                // reading range bounds. -ob appends to vecName, so a repeated -ob concatenates the
                // names.
                if(i < nArgs) {
                    scanDim =TclInteger.get(interp, argv[i])-1;
                    i++;
                    continue;
                } else {
                    throw new TclException(interp, "parseRange: no parameter for scanDim");
                } 
            } else if(arg.regionMatches(0, "-ob", 0, 3)) {
                if(i < nArgs) {
                    if(vecName == null) throw new TclException(interp, "parseRange: novectorName");
                    vecName.append(argv[i].toString());
                    i++;
                    continue;
                } else {
                    throw new TclException(interp, "parseRange: no parameter for objectName");
                } 
            } else if(arg.regionMatches(0, "-v", 0, 2)) {
                validRegionOnly = true;
                continue;
            } else {
                throw new TclException(interp, "parseRange: unexpected argument "+arg);            
            }
            // N is 1-based and must be within 1..nDim; it becomes a row index after the decrement.
            if(iDim > theFile.nDim || iDim < 1) {
                throw new TclException(interp, "parseRange: dimension out of range "+iDim);
            }
            iDim--;
            // now parse the range
            for(j=0; j<2; j++, i++) {
                if(i < nArgs) {
                    arg = argv[i].toString();

                    if(arg.regionMatches(0, "-d", 0, 2) ||
                            arg.regionMatches(0, "-o", 0, 2)  ||
                            arg.regionMatches(0, "-p", 0, 2)
                      ){
                        break;
                    }
                } else {
                    break;
                }
                // Point mode: 1-based integers are made 0-based, so -p1 1 512 gives {0,511}.
                if(ptMode) {
                    pt[iDim][j]=TclInteger.get(interp, argv[i]);
                    pt[iDim][j]--;
                    iFoundRegion[iDim] = true;
                } else {
                    // In ppm mode, a word such as "10p" is taken as 1-based point 10 and stored as
                    // 9. Any other word is a ppm value converted by ppmToPoint, with no further
                    // adjustment.
                    int pPos = arg.indexOf('p');
                    if(pPos >= 0) {
                        pt[iDim][j] = Integer.parseInt(arg.substring(0,pPos));
                        pt[iDim][j]--;
                    } else {
                        pt[iDim][j]=theFile.ppmToPoint(iDim, TclDouble.get(interp, argv[i]));
                    }
                    iFoundRegion[iDim] = true;
                }
                if(j==0) {
                    pt[iDim][1]=pt[iDim][0];
                }
            }
        }
        // Finalises each row. After NvUtil.swap, both bounds are clamped into 0..size-1. Only rows
        // spanning more than one point count toward nDims and multiply into nElems. -v replaces
        // their upper bound with the valid size minus one.
        for(i=0, nElems = 1; i<theFile.nDim; i++) {
            NvUtil.swap(pt[i]);
            if(pt[i][0] < 0) pt[i][0] = 0;
            if(pt[i][1] < 0) pt[i][1] = 0;
            if(pt[i][0] >= theFile.getSize(i)) pt[i][0] = theFile.getSize(i)-1;
            if(pt[i][1] >= theFile.getSize(i)) pt[i][1] = theFile.getSize(i)-1;
            dimSize = Math.abs(pt[i][1]-pt[i][0])+1;
            if(dimSize > 1) {
                if(validRegionOnly) {
                    pt[i][1] = theFile.getVSize_r(i)-1;
                    dimSize = Math.abs(pt[i][1]-pt[i][0])+1;
                }
                nElems *= dimSize;
                nDims++;
            }
            // bigDim is the row with the largest span. Because the test uses a strict comparison,
            // the first such row wins ties. -sc overrides this choice.
            if(dimSize > maxSize) {
                maxSize = dimSize;
                bigDim = i;
            }
        }
        if(scanDim >= 0) {
            bigDim = scanDim;        
        }
        // Moves the vector dimension to row 0 by swapping dim entries and pt rows, which relies on
        // dim still being the identity. For sizes 128 by 1024 with full ranges, bigDim is 1, dim
        // becomes {1,0} and pt becomes {{0,1023},{0,127}}.
        if(nDims > 0 && bigDim !=0) {
            dim[0] = bigDim;
            dim[bigDim] = 0;
            int hold = pt[bigDim][0];
            pt[bigDim][0] = pt[0][0];
            pt[0][0] = hold;
            hold = pt[bigDim][1];
            pt[bigDim][1] = pt[0][1];
            pt[0][1] = hold;
        }
        // get and put pass 1, array passes 2, and analyze and apply pass 0, which skips the check.
        if(requiredNDims != 0 && nDims != requiredNDims) throw new TclException (interp,"Wrong number of dimensions in region");
        return(nElems);
    }

}
